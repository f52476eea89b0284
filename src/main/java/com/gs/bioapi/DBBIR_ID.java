/*
 * Locates a stored record by a database handle and key bytes.
 */
package com.gs.bioapi;

public class DBBIR_ID {
	public int DbHandle;
	public byte[] KeyValue;
}
