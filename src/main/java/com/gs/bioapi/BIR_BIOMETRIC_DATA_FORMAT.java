/*
 * Pairs an owner code with a format ID; BIR and win32 copy both ints.
 */
package com.gs.bioapi;

public class BIR_BIOMETRIC_DATA_FORMAT {
	public int FormatOwner;
	public int FormatID;

	public BIR_BIOMETRIC_DATA_FORMAT (){}
	public BIR_BIOMETRIC_DATA_FORMAT(int FormatOwner, int FormatID)
	{
		this.FormatOwner = FormatOwner;
		this.FormatID = FormatID;
	}
}
