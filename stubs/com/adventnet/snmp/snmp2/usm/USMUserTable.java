/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.snmp2.usm.USMUserTable): the SNMPv3
 * users set up for agents, by user name and host; removing one makes the next request localise
 * its keys again.
 */
package com.adventnet.snmp.snmp2.usm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class USMUserTable
{
	private final Map<String, USMUserEntry> entries = new ConcurrentHashMap<>();

	public void addEntry(USMUserEntry entry)
	{
		entries.put(entry.getUserName() + "@" + entry.getHost(), entry);
	}

	public USMUserEntry getEntry(byte[] userName, byte[] engineID, String host)
	{
		// engineID is ignored in this stub, unlike the library, which matches the engine id too.
		return entries.get(new String(userName) + "@" + host);
	}

	public void removeEntry(USMUserEntry entry)
	{
		if (entry != null)
		{
			entries.remove(entry.getUserName() + "@" + entry.getHost());
		}
	}
}
