/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.snmp2.usm.USMUserEntry): an SNMPv3
 * user known for an agent's engine.
 */
package com.adventnet.snmp.snmp2.usm;

public class USMUserEntry
{
	private final String userName;
	private final byte[] engineID;
	private final String host;

	public USMUserEntry(byte[] userName, byte[] engineID, String host)
	{
		this.userName = new String(userName);
		this.engineID = engineID;
		this.host = host;
	}

	public String getUserName()
	{
		return userName;
	}

	public byte[] getEngineID()
	{
		return engineID;
	}

	public String getHost()
	{
		return host;
	}
}
