/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.snmp2.SnmpEngineTable): the engine ids
 * learnt from agents, by host and port.
 */
package com.adventnet.snmp.snmp2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SnmpEngineTable
{
	private final Map<String, SnmpEngineEntry> entries = new ConcurrentHashMap<>();

	public void addEntry(SnmpEngineEntry entry)
	{
		entries.put(entry.getHost() + ":" + entry.getPort(), entry);
	}

	public SnmpEngineEntry getEntry(String host, int port)
	{
		return entries.get(host + ":" + port);
	}

	public void removeEntry(SnmpEngineEntry entry)
	{
		if (entry != null)
		{
			entries.remove(entry.getHost() + ":" + entry.getPort());
		}
	}
}
