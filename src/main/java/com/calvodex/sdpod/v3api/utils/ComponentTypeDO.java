/*
 * Works on product types held in a DataObject. getDataObjectWithAllRecords loads every
 * ComponentType and EntityDefinition row into one object. getIterator and getAsTable hand the
 * reading of such an object to ComponentDO, and the other methods check, read or set fields of its
 * first ComponentType row. Call isValid before getFirstRow or getID, since those two read the
 * table without any check.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
		// merge adds the module rows to the same object, so one DataObject answers lookups on both
		// tables.
		all.merge(DataAccessUtil.getInstance().get("EntityDefinition", (Criteria) null));
		return all;
	}

	/** The rows of the table in the data object that match the criteria (all of them without one). */
	public java.util.Iterator getIterator(String table, Criteria criteria, DataObject dataObject) throws Exception
	{
		// Delegates to ComponentDO, keeping its empty-iterator result for a null object or a
		// missing table.
		return ComponentDO.getInstance().getIterator(table, criteria, dataObject);
	}

	/** Key column value to value column value of each row. */
	public java.util.Hashtable getAsTable(String keyColumn, String valueColumn, java.util.Iterator rows)
	{
		return ComponentDO.getInstance().getAsTable(keyColumn, valueColumn, rows);
	}

	/** The product types not in the trash. */
	public Criteria getCriteria()
	{
		// INACTIVE false keeps only types not in the trash; use it with getIterator on the
		// ComponentType table.
		return new Criteria(Column.getColumn("ComponentType", "INACTIVE"), Boolean.FALSE, QueryConstants.EQUAL);
	}

	public boolean isValid(DataObject dataObject) throws Exception
	{
		// This is the guard that getFirstRow and getID rely on, since both assume the
		// ComponentType table is present.
		return dataObject != null && dataObject.containsTable("ComponentType");
	}

	public Row getFirstRow(DataObject dataObject) throws Exception
	{
		return dataObject.getFirstRow("ComponentType");
	}

	/** The id of the (first) product type in the data object: a key still to be generated for a new one. */
	public Object getID(DataObject dataObject) throws Exception
	{
		// Only the first ComponentType row is read; any further rows are ignored.
		return getFirstRow(dataObject).get("COMPONENTTYPEID");
	}

	public void setComponentTypeName(String name, Row row)
	{
		// Changes the row in memory only; the caller must write the DataObject for the change to
		// persist.
		row.set("COMPONENTTYPENAME", name);
	}

	public void setDescription(String description, Row row)
	{
		row.set("DESCRIPTION", description);
	}
}
