/*
 * Looks up, with one parameterised query, the hypervisor type id stored in VMHosts for a scanned
 * machine, through one shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * Scanned machines that host virtual machines (VMHosts).
 */
public class VMHostUtil
{
	private static final VMHostUtil INSTANCE = new VMHostUtil();

	public static VMHostUtil getInstance()
	{
		return INSTANCE;
	}

	/** The hypervisor kind (VMServerTypes id) of the machine, or null when it hosts none. */
	public Long getVMHostServerTypeID(Long workstationId)
	{
		// The workstation id is bound as a query parameter, not pasted into the SQL text.
		return CoreDB.longValue("SELECT SERVERTYPEID FROM VMHosts WHERE WORKSTATIONID = ?", workstationId);
	}
}
