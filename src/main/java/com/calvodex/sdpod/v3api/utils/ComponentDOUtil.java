/*
 * Looks up single facts about a product (a ComponentDefinition row) by id. getComponentTypeID and
 * getComponentName load the row through the private getComponent and read one column, so each call
 * reads the row again. getComponentIDs and getDepreciationID go straight to SQL through CoreDB.
 * getCriteriaForAsset builds a filter by product type for callers that query products themselves.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.CoreDB;

import java.util.List;

/**
 * Products (ComponentDefinition): the product type (ComponentType) and name of a product.
 */
public class ComponentDOUtil
{
	private static final ComponentDOUtil INSTANCE = new ComponentDOUtil();

	public static ComponentDOUtil getInstance()
	{
		return INSTANCE;
	}

	private DataObject getComponent(Long componentId) throws Exception
	{
		// Loads at most the matching row; for an unknown id the DataObject is empty, which both
		// callers check before reading a value.
		return DataAccess.get("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, QueryConstants.EQUAL));
	}

	/**
	 * The product type of the product, or null for an unknown product.
	 */
	public Long getComponentTypeID(Long componentId) throws Exception
	{
		DataObject component = getComponent(componentId);
		return component.isEmpty() ? null : (Long) component.getFirstValue("ComponentDefinition", "COMPONENTTYPEID");
	}

	public String getComponentName(Long componentId) throws Exception
	{
		DataObject component = getComponent(componentId);
		// Uses the same empty check as getComponentTypeID, loading the row again rather than
		// sharing it.
		return component.isEmpty() ? null : (String) component.getFirstValue("ComponentDefinition", "COMPONENTNAME");
	}

	/**
	 * The products of the product type.
	 */
	public List<Long> getComponentIDs(Long componentTypeId)
	{
		// The ORDER BY returns the ids in ascending order.
		return CoreDB.column("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTTYPEID = ? ORDER BY COMPONENTID", componentTypeId);
	}

	/**
	 * The products that assets of the product type (module) may be of: those of the type, or null
	 * when no module is given.
	 */
	public Criteria getCriteriaForAsset(Long moduleId)
	{
		// A null result lets ComponentDO.getIterator return every product row, so a caller without
		// a module is not narrowed.
		return moduleId == null ? null : new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), moduleId, QueryConstants.EQUAL);
	}

	/** The depreciation (DepreciationDetail) the product gives its assets, or null. */
	public Long getDepreciationID(Long componentId)
	{
		return CoreDB.longValue("SELECT DEPRECIATIONID FROM ComponentDefinition WHERE COMPONENTID = ?", componentId);
	}
}
