/*
 * Builds, on every call, a table from each command line to the category its output belongs to, so
 * several commands can feed one category.
 */
package com.adventnet.servicedesk.asset.discovery;

import java.util.Hashtable;

/**
 * The commands that an SSH or Telnet scan runs on a Solaris host, each with the category of
 * data it gives; TelnetHandler runs them and hands back their output under the same keys.
 */
public class SolarisDataCollectionUtil
{
	/** Command line to run, mapped to its category. */
	public Hashtable getCommandTable()
	{
		// A new Hashtable is made per call, so a caller that adds or removes entries never changes
		// what the next caller gets. Hashtable keeps no insertion order, so iterating it yields
		// the commands in no fixed order.
		Hashtable commandTable = new Hashtable();
		commandTable.put("uname -a", "OS_Category");
		commandTable.put("cat /etc/release", "OS_Category");
		commandTable.put("/usr/sbin/prtconf | grep Memory", "Memory_Information");
		commandTable.put("/usr/sbin/swap -s", "Memory_Information");
		commandTable.put("hostname", "Computer_Information");
		commandTable.put("domainname", "Computer_Information");
		commandTable.put("/usr/sbin/prtdiag", "Computer_Information");
		// The awk step cuts each line of last output down to its first and third fields, joined by
		// one space.
		commandTable.put("last | awk '{print $1 \" \" $3}'", "Last_Logged_In_User");
		commandTable.put("/usr/sbin/psrinfo -v", "CPU_Information");
		commandTable.put("df -k", "Disk_Space");
		commandTable.put("/sbin/ifconfig -a", "NIC_Info");
		commandTable.put("/usr/sbin/iostat -En", "HarddrivesInfo");
		return commandTable;
	}
}
