/*
 * Builds the criteria and checks that callers use on EntityDefinition rows, the modules of the
 * asset product types. The include and exclude criteria over the same module ids are complements.
 * isValid guards getFirstRow on a data object that may hold no rows.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Collection;

/**
 * The module rows (EntityDefinition) of the asset product types.
 */
public class AssetEntityDefinitionDO
{
	private static final AssetEntityDefinitionDO INSTANCE = new AssetEntityDefinitionDO();

	public static AssetEntityDefinitionDO getInstance()
	{
		return INSTANCE;
	}

	public Criteria getCriteria(Collection<Long> moduleIds)
	{
		// The collection must not be null; it is turned into an array for the IN list.
		return new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), moduleIds.toArray(), QueryConstants.IN);
	}

	public Criteria getExcludeCriteria(Collection<Long> moduleIds)
	{
		return new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), moduleIds.toArray(), QueryConstants.NOT_IN);
	}

	public boolean isValid(DataObject dataObject) throws Exception
	{
		// A null data object and one without EntityDefinition rows are both invalid.
		return dataObject != null && dataObject.containsTable("EntityDefinition");
	}

	public Row getFirstRow(DataObject dataObject) throws Exception
	{
		// Call isValid first: this method does no check of its own.
		return dataObject.getFirstRow("EntityDefinition");
	}
}
