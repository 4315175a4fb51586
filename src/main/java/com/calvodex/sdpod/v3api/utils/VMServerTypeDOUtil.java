/*
 * Looks up a hypervisor type id by its server type name in VMServerTypes, through one shared
 * instance, for callers that hold only the name.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * Kinds of hypervisor (VMServerTypes: HyperV, VMware, ...).
 */
public class VMServerTypeDOUtil
{
	private static final VMServerTypeDOUtil INSTANCE = new VMServerTypeDOUtil();

	public static VMServerTypeDOUtil getInstance()
	{
		return INSTANCE;
	}

	/** The id of the hypervisor kind of that name, or null. */
	public Long getVMServerTypeID(String serverType)
	{
		// The name is bound as a query parameter; it must equal the stored SERVERTYPE value as the
		// database compares it.
		return CoreDB.longValue("SELECT TYPEID FROM VMServerTypes WHERE SERVERTYPE = ?", serverType);
	}
}
