/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.mibs.MibTrap): a trap of a MIB module
 * (SMIv1 TRAP-TYPE with its ENTERPRISE, or SMIv2 NOTIFICATION-TYPE under its parent).
 */
package com.adventnet.snmp.mibs;

public class MibTrap
{
	private final String name;
	private final String enterprise;
	private final String description;

	MibTrap(String name, String enterprise, String description)
	{
		this.name = name;
		this.enterprise = enterprise;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public String getEnterpriseString()
	{
		return enterprise;
	}

	public String getDescription()
	{
		return description;
	}
}
