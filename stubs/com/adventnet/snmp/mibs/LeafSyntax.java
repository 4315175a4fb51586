/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.mibs.LeafSyntax): the SYNTAX clause of
 * a MIB object or textual convention, as written in the MIB ("DisplayString (SIZE (0..255))").
 */
package com.adventnet.snmp.mibs;

public class LeafSyntax
{
	private final String description;

	LeafSyntax(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	@Override
	public String toString()
	{
		return description;
	}
}
