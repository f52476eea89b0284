/*
 * Checks that BIR.toBytes and fromBytes round-trip a full record. Absent header, format or
 * signature must come back null, overwriting whatever the target held. A corrupt data or signature
 * size must be reported on standard output, which fromBytesPrints captures by swapping System.out
 * for a buffer.
 */
package com.gs.bioapi;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BIRTest {

	@Test
	public void fullBIRSurvivesToBytesAndFromBytes() {
		BIR bir = new BIR();
		bir.Header = new BIR_HEADER();
		bir.Header.Length = 37;
		bir.Header.HeaderVersion = 1;
		bir.Header.Type = 4;
		bir.Header.Quality = -1;
		bir.Header.PurposeMask = type.BioAPI_PURPOSE_ENROLL;
		bir.Header.FactorsMask = 8;
		bir.Header.Format = new BIR_BIOMETRIC_DATA_FORMAT(0x1234, 0x5678);
		bir.BiometricData = new byte[] {1, 2, 3, 4, 5};
		bir.Signature = new byte[] {9, 8};

		BIR back = new BIR();
		back.fromBytes(bir.toBytes());

		assertEquals(37, back.Header.Length);
		assertEquals(1, back.Header.HeaderVersion);
		assertEquals(4, back.Header.Type);
		assertEquals(-1, back.Header.Quality);
		assertEquals(type.BioAPI_PURPOSE_ENROLL, back.Header.PurposeMask);
		assertEquals(8, back.Header.FactorsMask);
		assertEquals(0x1234, back.Header.Format.FormatOwner);
		assertEquals(0x5678, back.Header.Format.FormatID);
		assertArrayEquals(bir.BiometricData, back.BiometricData);
		assertArrayEquals(bir.Signature, back.Signature);
	}

	@Test
	public void missingPartsComeBackNull() {
		BIR bir = new BIR();
		bir.BiometricData = new byte[] {7};
		BIR back = new BIR();
		// Filled beforehand so the test shows that fromBytes clears fields the bytes leave out,
		// rather than just leaving them at their defaults.
		back.Header = new BIR_HEADER();
		back.Signature = new byte[] {1};
		back.fromBytes(bir.toBytes());
		assertNull(back.Header);
		assertArrayEquals(new byte[] {7}, back.BiometricData);
		assertNull(back.Signature);

		// A header with no Format set checks the nested null apart from the header's own.
		bir.Header = new BIR_HEADER();
		back.fromBytes(bir.toBytes());
		assertNotNull(back.Header);
		assertNull(back.Header.Format);
	}

	@Test
	public void corruptSizesAreReported() {
		BIR bir = new BIR();
		bir.BiometricData = new byte[] {1, 2, 3};
		bir.Signature = new byte[] {4};
		byte[] badData = bir.toBytes();
		badData[2] = 0x7F;	// header flag, data flag, then the data size
		byte[] badSignature = bir.toBytes();
		// Offset 10 follows from one-byte flags and a four-byte size: size at 2 to 5, data at 6 to
		// 8, signature flag at 9.
		badSignature[10] = 0x7F;	// then 3 data bytes, signature flag, signature size

		// Either patched size now claims more bytes than the buffer has left, so it must be
		// refused rather than read.
		assertTrue(fromBytesPrints(new BIR(), badData).contains("Invalid data size"));
		BIR back = new BIR();
		assertTrue(fromBytesPrints(back, badSignature).contains("Invalid signature size"));
		// The data part here is sound, yet none of it is kept once the signature size fails.
		assertNull(back.BiometricData);
		assertNull(back.Signature);
	}

	private static String fromBytesPrints(BIR bir, byte[] bytes) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			bir.fromBytes(bytes);
		} finally {
			// Restored in finally so a throwing fromBytes cannot leave later tests printing into
			// the buffer.
			System.setOut(out);
		}
		return printed.toString();
	}
}
