/*
 * Turns a biometric record of header, data and signature into one byte array and back, using
 * DataOutputStream's big-endian ints. Each of the three parts is preceded by a presence boolean,
 * and so is the header's format pair, so null parts survive the round trip. Data and signature are
 * each written as an int length followed by the bytes. fromBytes must read fields in exactly the
 * order toBytes writes them.
 */
package com.gs.bioapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BIR {
	public BIR_HEADER Header;
	public byte[] BiometricData;
	public byte[] Signature;

	/**
	 * Returns null if a write fails. For example, no header, 3 data bytes and no signature give 1
	 * + (1 + 4 + 3) + 1 = 10 bytes.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			if (Header != null) {
				dos.writeBoolean(true);
				dos.writeInt(Header.Length);
				dos.writeInt(Header.HeaderVersion);
				dos.writeInt(Header.Type);
				dos.writeInt(Header.Quality);
				dos.writeInt(Header.PurposeMask);
				dos.writeInt(Header.FactorsMask);
				if (Header.Format != null) {
					dos.writeBoolean(true);
					dos.writeInt(Header.Format.FormatOwner);
					dos.writeInt(Header.Format.FormatID);
				}
				else
					dos.writeBoolean(false);
			}
			else
				dos.writeBoolean(false);

			if (BiometricData != null) {
				dos.writeBoolean(true);
				dos.writeInt(BiometricData.length);
				dos.write(BiometricData);
			}
			else
				dos.writeBoolean(false);


			if (Signature != null) {
				dos.writeBoolean(true);
				dos.writeInt(Signature.length);
				dos.write(Signature);
			}
			else
				dos.writeBoolean(false);
		} catch (IOException e) {
			return null;
		}


		return  bos.toByteArray();
	}

	public void fromBytes(byte[] bBIR)
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(bBIR);
		DataInputStream dis = new DataInputStream(bis);
		try
		{
			if (dis.readBoolean())
			{
				Header = new BIR_HEADER();
				Header.Length = dis.readInt();
				Header.HeaderVersion = dis.readInt();
				Header.Type = dis.readInt();
				Header.Quality = dis.readInt();
				Header.PurposeMask = dis.readInt();
				Header.FactorsMask = dis.readInt();
				if (dis.readBoolean())
				{
					Header.Format = new BIR_BIOMETRIC_DATA_FORMAT();
					Header.Format.FormatOwner = dis.readInt();
					Header.Format.FormatID = dis.readInt();
				}
				else
					Header.Format = null;
			}
			else
				Header = null;

			if (dis.readBoolean())
			{
				int dataSize = dis.readInt();
				// Checking against available() rejects a negative or oversized length before
				// allocating, so a length of 1000 with 10 bytes left throws instead.
				if (dataSize < 0 || dataSize > dis.available())
					throw new IOException("Invalid data size: " + dataSize);
				BiometricData = new byte[dataSize];
				dis.read(BiometricData, 0, dataSize);
			}
			else
				BiometricData = null;

			if (dis.readBoolean())
			{
				int dataSize = dis.readInt();
				if (dataSize < 0 || dataSize > dis.available())
					throw new IOException("Invalid signature size: " + dataSize);
				Signature = new byte[dataSize];
				dis.read(Signature, 0, dataSize);
			}
			else
				Signature = null;
		}
		catch (IOException io)
		{
			// Any failure, including input cut short, clears all three fields so no partly read
			// record remains.
			System.out.println("Cannot recover BIR from byteStream. " + io);
			Header = null;
			BiometricData = null;
			Signature = null;
		}
	}
}
