/*
 * Refers to a record by database ID, BIRinBSP int or full BIR, with an int Form.
 */
package com.gs.bioapi;

public class INPUT_BIR {
	public int Form;
	public DBBIR_ID BIRinDb;
	public int BIRinBSP;
	public BIR	BIR;
}
