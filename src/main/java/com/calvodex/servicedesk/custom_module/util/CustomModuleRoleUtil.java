/*
 * Builds the name of the role that grants an operation on a custom module's records, by putting a
 * verb chosen from the operation before the module's name.
 */
package com.calvodex.servicedesk.custom_module.util;

import com.calvodex.sdpod.v3api.EntityOperation;

/**
 * The roles that grant the operations on a custom module's records. They are named like the
 * product's other roles (ViewInventoryWS, CreateInventoryWS, ...): the operation's verb followed by
 * the module's name.
 */
public class CustomModuleRoleUtil
{
	public static String getCMRole(EntityOperation operation, String customModuleName)
	{
		String verb;
		switch (operation)
		{
			case ADD:
				verb = "Create";
				break;
			case UPDATE:
				verb = "Modify";
				break;
			case DELETE:
				verb = "Delete";
				break;
			// Any operation other than add, update or delete falls here, so for a module Assets it
			// yields ViewAssets.
			default:
				verb = "View";
		}
		return verb + customModuleName;
	}
}
