/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.mibs.MibTC): a TEXTUAL-CONVENTION
 * defined by a MIB module.
 */
package com.adventnet.snmp.mibs;

public class MibTC
{
	private final String name;
	private final LeafSyntax syntax;
	private final String status;
	private final String description;

	MibTC(String name, LeafSyntax syntax, String status, String description)
	{
		this.name = name;
		this.syntax = syntax;
		this.status = status;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public LeafSyntax getSyntax()
	{
		return syntax;
	}

	public String getStatus()
	{
		return status;
	}

	public String getTCDescription()
	{
		return description;
	}
}
