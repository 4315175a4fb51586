/*
 * Lists the shell commands an AIX scan runs, each keyed by its exact command line so that its
 * output can come back under the same key and be sorted by the category it maps to. Several
 * commands share one category, and every call builds a new table.
 */
package com.adventnet.servicedesk.asset.discovery;

import java.util.Hashtable;

/**
 * The commands that an SSH or Telnet scan runs on an AIX host, each with the category of
 * data it gives; TelnetHandler runs them and hands back their output under the same keys.
 */
public class AIXDataCollectionUtil
{
	/** Command line to run, mapped to its category. */
	public Hashtable getCommandTable()
	{
		// Because the key is the command line, a second entry with the same command would replace
		// the first, while any number of commands may share one category value.
		Hashtable commandTable = new Hashtable();
		commandTable.put("uname -a", "OS_Category");
		commandTable.put("oslevel -s", "OS_Category");
		commandTable.put("lsattr -El sys0 -a realmem", "Memory_Information");
		commandTable.put("lsps -s", "Memory_Information");
		commandTable.put("hostname", "Computer_Information");
		commandTable.put("lsattr -El sys0 -a systemid", "Computer_Information");
		commandTable.put("uname -M", "Computer_Information");
		// The awk step keeps only the first and third whitespace-separated fields of each line
		// that last prints.
		commandTable.put("last | awk '{print $1 \" \" $3}'", "Last_Logged_In_User");
		commandTable.put("lsdev -Cc processor", "CPU_Information");
		commandTable.put("prtconf -s", "CPU_Information_2");
		commandTable.put("df -k", "Disk_Space");
		commandTable.put("ifconfig -a", "NIC_Info");
		commandTable.put("lsdev -Cc disk", "HarddrivesInfo");
		return commandTable;
	}
}
