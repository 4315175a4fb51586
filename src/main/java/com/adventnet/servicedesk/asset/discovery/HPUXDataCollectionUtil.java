package com.adventnet.servicedesk.asset.discovery;

import java.util.Hashtable;

/**
 * The commands that an SSH or Telnet scan runs on an HP-UX host, each with the category of
 * data it gives; TelnetHandler runs them and hands back their output under the same keys.
 */
public class HPUXDataCollectionUtil
{
	/** Command line to run, mapped to its category. */
	public Hashtable getCommandTable()
	{
		Hashtable commandTable = new Hashtable();
		commandTable.put("uname -a", "OS_Category");
		commandTable.put("/usr/contrib/bin/machinfo", "Memory_Information");
		commandTable.put("/usr/sbin/swapinfo -tm", "Memory_Information");
		commandTable.put("hostname", "Computer_Information");
		commandTable.put("model", "Computer_Information");
		commandTable.put("getconf MACHINE_SERIAL", "Computer_Information");
		commandTable.put("last | awk '{print $1 \" \" $3}'", "Last_Logged_In_User");
		commandTable.put("/usr/sbin/ioscan -fnkC processor", "CPU_Information");
		commandTable.put("bdf", "Disk_Space");
		commandTable.put("/usr/sbin/lanscan", "NIC_Info");
		commandTable.put("netstat -in", "NIC_Info");
		commandTable.put("/usr/sbin/ioscan -fnkC disk", "HarddrivesInfo");
		return commandTable;
	}
}
