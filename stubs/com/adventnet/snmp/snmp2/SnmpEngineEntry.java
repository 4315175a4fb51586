/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.snmp2.SnmpEngineEntry): the SNMPv3
 * engine id learnt from an agent.
 */
package com.adventnet.snmp.snmp2;

public class SnmpEngineEntry
{
	private final String host;
	private final int port;
	private final byte[] engineID;

	public SnmpEngineEntry(String host, int port, byte[] engineID)
	{
		this.host = host;
		this.port = port;
		this.engineID = engineID;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public byte[] getEngineID()
	{
		return engineID;
	}
}
