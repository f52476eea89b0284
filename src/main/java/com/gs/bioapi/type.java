/*
 * Int codes for purposes, then for the forms an input record can take. Purpose values run 0x01 to
 * 0x06 in sequence rather than as single bits, so compare them by equality, not bit masks.
 */
package com.gs.bioapi;

public class type {
    //BioAPI_PURPOSE_TYPE
    public final static int BioAPI_PURPOSE_VERIFY = 0x01;
    public final static int BioAPI_PURPOSE_IDENTIFY = 0x02;
    public final static int BioAPI_PURPOSE_ENROLL = 0x03;
    public final static int BioAPI_PURPOSE_ENROLL_FOR_VERIFICATION_ONLY = 0x04;
    public final static int BioAPI_PURPOSE_ENROLL_FOR_IDENTIFICATION_ONLY = 0x05;
    public final static int BioAPI_PURPOSE_AUDIT = 0x06;

	//BioAPI_INPUT_BIR_FORM_TYPE
    public final static int BioAPI_DATABASE_ID_INPUT = 0x01;
    public final static int BioAPI_BIR_HANDLE_INPUT = 0x02;
    public final static int BioAPI_FULLBIR_INPUT = 0x03;

}
