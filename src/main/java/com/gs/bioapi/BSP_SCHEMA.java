/*
 * Describes one module as filled by win32.BioAPI_EnumModules: a 16-byte module ID, names,
 * versions, supported formats, masks, timeouts and limits.
 */
package com.gs.bioapi;

public class BSP_SCHEMA {
	public byte[] ModuleId;
	public int DeviceId;
	public String BSPName;
	public VERSION SpecVersion;
	public VERSION ProductVersion;
	public String Vendor;
	/**
	 * Left null when the module reports no formats.
	 */
	public BIR_BIOMETRIC_DATA_FORMAT BspSupportedFormats[];
	public int FactorsMask;
	public int Operations;
	public int Options;
	public int PayloadPolicy;
	public int MaxPayloadSize;
	public int DefaultVerifyTimeout;
	public int DefaultIdentifyTimeout;
	public int DefaultCaptureTimeout;
	public int DefaultEnrollTimeout;
	public int MaxBspDbSize;
	public int MaxIdentify;
	public String Description;
	public String Path;
}
