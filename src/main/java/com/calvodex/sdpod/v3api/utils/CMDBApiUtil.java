package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.ListInfo;

import java.util.List;

/**
 * CMDB helpers of the API handlers: the configuration items linked to records of other entities
 * (EntityInstanceAssociation).
 */
public class CMDBApiUtil
{
	private static final CMDBApiUtil INSTANCE = new CMDBApiUtil();

	public static CMDBApiUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Whether the list asks for the linked CI fields (linked_entity, linked_instance).
	 */
	public boolean isLinkedEntityInInput(ListInfo input)
	{
		List<String> fields = input != null ? input.getRequiredFields() : null;
		return fields != null && (fields.contains("linked_entity") || fields.contains("linked_instance"));
	}

	/**
	 * Left-joins the CI association of the records: EntityInstanceAssociation.INSTANCE_ID is the
	 * record's id.
	 */
	public void addEntityIntsanceAssociationJoinToBaseQuery(SelectQuery query, String entityName, String tableName, String columnName)
	{
		query.addJoin(new Join(tableName, "EntityInstanceAssociation", new String[]{columnName}, new String[]{"INSTANCE_ID"}, Join.LEFT_JOIN));
	}
}
