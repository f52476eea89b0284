/*
 * Major and minor version pair; the no-argument constructor gives 0.0.
 */
package com.gs.bioapi;

public class VERSION {
	public int Major;
	public int Minor;
	
	public VERSION()
	{
		Minor = 0;
		Major = 0;
	}

	public VERSION(int Major, int Minor)
	{
		this.Major = Major;
		this.Minor = Minor;
	}
}
