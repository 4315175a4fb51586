/*
 * Builds rows for the ProductTypeHierarchy table, one per product type and ancestor pair, through
 * a shared singleton. The caller makes a row with getRow, sets it with the three setters, and adds
 * it with addRow to a DataObject that it stores itself.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The rows of ProductTypeHierarchy: each product type with each type above it (PARENT_ID) and
 * how many levels above it that one is (HIERARCHY, 1 for the direct parent).
 */
public class ProductTypeHierarchyDO
{
	private static final ProductTypeHierarchyDO INSTANCE = new ProductTypeHierarchyDO();

	public static ProductTypeHierarchyDO getInstance()
	{
		return INSTANCE;
	}

	public Row getRow()
	{
		return new Row("ProductTypeHierarchy");
	}

	public void setParentID(Object parentId, Row row)
	{
		row.set("PARENT_ID", parentId);
	}

	public void setChildID(Object childId, Row row)
	{
		row.set("CHILD_ID", childId);
	}

	/**
	 * The value is the distance in levels. With Workstation under Computer under Asset,
	 * Workstation gets (Computer, 1) and (Asset, 2).
	 */
	public void setHierarchy(int hierarchy, Row row)
	{
		row.set("HIERARCHY", hierarchy);
	}

	/**
	 * The row only joins the given DataObject. Nothing is written until the caller stores that
	 * DataObject.
	 */
	public void addRow(Row row, DataObject dataObject) throws Exception
	{
		dataObject.addRow(row);
	}
}
