/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.beans.SnmpTable): the rows of an agent's
 * table, its columns walked through SnmpTarget (SNMP4J). The library's debug trace of the
 * requests is not kept by this stand-in.
 */
package com.adventnet.snmp.beans;

public class SnmpTable extends SnmpTarget
{
	public void setDebug(boolean debug)
	{
	}
}
