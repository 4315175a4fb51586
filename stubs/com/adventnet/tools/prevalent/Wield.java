/*
 * Stand-in for the maker's licence reader (com.adventnet.tools.prevalent.Wield). The licence
 * cannot be had and this stand-in holds none, so it names no licence type.
 */
package com.adventnet.tools.prevalent;

public class Wield
{
	private static final Wield INSTANCE = new Wield();

	public static Wield getInstance()
	{
		return INSTANCE;
	}

	/** The type of the installed licence (registered, trial, free): none is installed, so null. */
	public String getUserType()
	{
		return null;
	}
}
