/*
 * Fetches Resources rows into data objects, by id, by criteria, by product or by product types. It
 * also reads ids back out of them and flips the depreciation flags on the fetched rows. Changes go
 * through the data object: the caller fetches with getDataObject, marks rows with the setters,
 * then calls update to write them.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The Resources rows of assets, fetched by asset, by product or by the product types they belong to.
 */
public class AssetDO
{
	private static final AssetDO INSTANCE = new AssetDO();

	public static AssetDO getInstance()
	{
		return INSTANCE;
	}

	/** The assets of the product (when given), else those belonging to any of the product types. */
	public DataObject getDataObject(Long productId, Collection<Long> productTypeIds) throws Exception
	{
		List<Long> ids;
		// A given product wins: the product types are only consulted when productId is null.
		if (productId != null)
		{
			ids = CoreDB.column("SELECT RESOURCEID FROM Resources WHERE COMPONENTID = ?", productId);
		}
		else if (productTypeIds != null && !productTypeIds.isEmpty())
		{
			// DISTINCT because one asset can belong to several product types; the id values are
			// passed as parameters after the placeholder list, in the collection's own order.
			ids = CoreDB.column("SELECT DISTINCT RESOURCEID FROM ResourceToProductType WHERE ENTITY_ID IN (" + CoreDB.marks(productTypeIds.size()) + ")", productTypeIds.toArray());
		}
		else
		{
			ids = new ArrayList<>();
		}
		// With no ids the method returns an empty data object and runs no IN query at all. This
		// covers a product with no assets as well as a null or empty type collection.
		if (ids.isEmpty())
		{
			return DataAccessUtil.getInstance().constructDataObject();
		}
		return DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), ids.toArray(), QueryConstants.IN));
	}

	public DataObject getDataObject(Object assetId) throws Exception
	{
		// The id goes through its text form, so a Long, an Integer or a numeric String all work. A
		// null or non-numeric id ends in a NumberFormatException from Long.valueOf.
		return DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), Long.valueOf(String.valueOf(assetId)), QueryConstants.EQUAL));
	}

	public Collection<Long> getResourceIDs(DataObject assets) throws Exception
	{
		Collection<Long> ids = new ArrayList<>();
		for (Iterator<?> rows = assets.getRows("Resources"); rows.hasNext();)
		{
			// Casting to Number accepts whatever numeric type the row holds for the id.
			ids.add(((Number) ((Row) rows.next()).get("RESOURCEID")).longValue());
		}
		return ids;
	}

	/** The id of the (first) asset in the data object, or null. */
	public Object getResourceID(DataObject assets) throws Exception
	{
		// An empty data object, such as the one from the empty-ids path, has no Resources table,
		// hence the check before reading.
		return assets.containsTable("Resources") ? assets.getFirstValue("Resources", "RESOURCEID") : null;
	}

	/** The assets whose id compares with the given one by the comparator (QueryConstants). */
	public Criteria getCriteria(int comparator, Long assetId)
	{
		return new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetId, comparator);
	}

	public Criteria getCriteria(Long assetId)
	{
		return getCriteria(QueryConstants.EQUAL, assetId);
	}

	public DataObject getDataObject(Criteria criteria) throws Exception
	{
		return DataAccessUtil.getInstance().get("Resources", criteria);
	}

	/** Sets Resources.ISDEPRECIATIONCALCULATED on the rows of the data object that match the criteria. */
	public void setIsDepreciationCalculated(Boolean calculated, Criteria criteria, DataObject dataObject) throws Exception
	{
		setOnRows("ISDEPRECIATIONCALCULATED", calculated, criteria, dataObject);
	}

	public void setIsDepreciationConfigured(Boolean configured, Criteria criteria, DataObject dataObject) throws Exception
	{
		setOnRows("ISDEPRECIATIONCONFIGURED", configured, criteria, dataObject);
	}

	private void setOnRows(String column, Object value, Criteria criteria, DataObject dataObject) throws Exception
	{
		// The criteria filter the rows already in the data object in memory. updateRow records
		// each change so that update later writes it; nothing reaches the database before then.
		for (Iterator<?> rows = dataObject.getRows("Resources", criteria); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			row.set(column, value);
			dataObject.updateRow(row);
		}
	}

	/** Writes the changed rows (the flag asks for the rows' history, which assets do not keep here). */
	public void update(DataObject dataObject, boolean withHistory) throws Exception
	{
		DataAccessUtil.getInstance().update(dataObject);
	}
}
