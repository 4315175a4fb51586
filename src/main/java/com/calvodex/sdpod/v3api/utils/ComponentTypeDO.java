package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Product types: their ComponentType rows together with their module rows (EntityDefinition).
 */
public class ComponentTypeDO
{
	private static final ComponentTypeDO INSTANCE = new ComponentTypeDO();

	public static ComponentTypeDO getInstance()
	{
		return INSTANCE;
	}

	/** Every ComponentType row and every EntityDefinition row in one data object. */
	public DataObject getDataObjectWithAllRecords() throws Exception
	{
		DataObject all = DataAccessUtil.getInstance().get("ComponentType", (Criteria) null);
		all.merge(DataAccessUtil.getInstance().get("EntityDefinition", (Criteria) null));
		return all;
	}
}
