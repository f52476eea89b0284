/*
 * Header fields of a BIR; BIR.toBytes writes them in its own order.
 */
package com.gs.bioapi;

public class BIR_HEADER {
	public int Length;
	public int HeaderVersion;
	public int Type;
	public BIR_BIOMETRIC_DATA_FORMAT Format;
	public int Quality;
	public int PurposeMask;
	public int FactorsMask;
}
