/*
 * Sets the columns of AssetHistoryGroup rows through one shared instance; each group gathers the
 * history entries of one change to an asset. The asset is named by id, module and identifier. The
 * group also records the operation with its owner, time and description, plus source, status,
 * trigger, data source and outcome code. The caller supplies the row and persists it.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.Row;

/**
 * The history groups of assets (AssetHistoryGroup rows): one per request that changed an asset,
 * with where it came from (source, trigger, data source), its status and outcome code.
 */
public class AssetHistoryGroupDO
{
	private static final AssetHistoryGroupDO INSTANCE = new AssetHistoryGroupDO();

	public static AssetHistoryGroupDO getInstance()
	{
		return INSTANCE;
	}

	public void setResourceId(Object value, Row row)
	{
		// The group's RESOURCEID and ENTITY_ID should match those set on its AssetHistory entries.
		row.set("RESOURCEID", value);
	}

	public void setEntityID(Object value, Row row)
	{
		row.set("ENTITY_ID", value);
	}

	public void setAssetIdentifier(Object value, Row row)
	{
		row.set("ASSET_IDENTIFIER", value);
	}

	public void setOperation(String value, Row row)
	{
		row.set("OPERATION", value);
	}

	public void setOperationIdentifier(Object value, Row row)
	{
		row.set("OPERATION_IDENTIFIER", value);
	}

	public void setOperationOwner(Object value, Row row)
	{
		row.set("OPERATIONOWNERID", value);
	}

	public void setOperationTime(Object value, Row row)
	{
		row.set("OPERATIONTIME", value);
	}

	public void setDescription(String value, Row row)
	{
		row.set("DESCRIPTION", value);
	}

	public void setSource(Object value, Row row)
	{
		row.set("SOURCE", value);
	}

	public void setStatus(Object value, Row row)
	{
		row.set("STATUS", value);
	}

	public void setTriggeredBy(Object value, Row row)
	{
		row.set("TRIGGERED_BY", value);
	}

	public void setDataSourceInfo(Object value, Row row)
	{
		// Takes the id of a data source info record, stored in DATASOURCE_INFO_ID.
		row.set("DATASOURCE_INFO_ID", value);
	}

	public void setOperationCode(Object value, Row row)
	{
		row.set("OPERATION_CODE", value);
	}
}
