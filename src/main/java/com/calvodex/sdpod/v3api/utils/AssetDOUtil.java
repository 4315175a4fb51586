/*
 * Answers asset questions for the API beans with single-value queries on Resources, mostly by id.
 * It also builds the Criteria that asset list queries combine: asset-only, excluded ids, states,
 * not disposed, depreciation worked out. Some criteria embed subqueries, so the filtering happens
 * in the database when the list query runs. Category, type and state ids come from the sibling
 * entity utils on every call.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.CoreDB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Asset (Resources) look-ups of the API beans.
 */
public class AssetDOUtil
{
	private static final AssetDOUtil INSTANCE = new AssetDOUtil();

	public static AssetDOUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The id of the asset of the name (case-insensitive), or null for none or no name.
	 */
	public Long getResourceID(String name)
	{
		// A null name skips the query.
		if (name == null)
		{
			return null;
		}
		try
		{
			// If several assets share the name, ignoring case, the first row's id is returned.
			DataObject dobj = DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCENAME"), name, QueryConstants.EQUAL, false));
			return dobj.containsTable("Resources") ? dobj.getFirstRow("Resources").getLong("RESOURCEID") : null;
		}
		catch (Exception e)
		{
			// Lookup failures surface as an unchecked exception, so callers need no throws clause.
			throw new IllegalStateException("Cannot read the asset " + name, e);
		}
	}

	/**
	 * The name of the asset of the id, or null for none or no id.
	 */
	public String getResourceName(Long id)
	{
		if (id == null)
		{
			return null;
		}
		try
		{
			DataObject dobj = DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), id, QueryConstants.EQUAL));
			return dobj.containsTable("Resources") ? dobj.getFirstRow("Resources").getString("RESOURCENAME") : null;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot read the asset " + id, e);
		}
	}

	/**
	 * The product type (module) of the asset, or null.
	 */
	public Long getEntityID(Long resourceId)
	{
		return CoreDB.longValue("SELECT ENTITY_ID FROM Resources WHERE RESOURCEID = ?", resourceId);
	}

	/**
	 * The site of the asset, or null.
	 */
	public Long getSiteId(Long resourceId)
	{
		return CoreDB.longValue("SELECT SITEID FROM Resources WHERE RESOURCEID = ?", resourceId);
	}

	/**
	 * The number of assets in any of the states and of any of the products, on the site when one is
	 * given and of any of the product types when they are given.
	 */
	public Long getCount(Long siteId, Collection<Long> stateIds, Collection<Long> productIds, Collection<Long> productTypeIds)
	{
		// No state or no product means nothing can match, so 0 is returned without a query. A null
		// stateIds or productIds throws a NullPointerException here.
		if (stateIds.isEmpty() || productIds.isEmpty())
		{
			return 0L;
		}
		// Parameters must follow the placeholder order: states, products, then the site, then the
		// types. For example, states {1, 2}, product {7} and site 5 give params [1, 2, 7, 5].
		List<Object> params = new ArrayList<>(stateIds);
		params.addAll(productIds);
		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM Resources WHERE RESOURCESTATEID IN (" + CoreDB.marks(stateIds.size()) + ") AND COMPONENTID IN (" + CoreDB.marks(productIds.size()) + ")");
		if (siteId != null)
		{
			sql.append(" AND SITEID = ?");
			params.add(siteId);
		}
		if (productTypeIds != null && !productTypeIds.isEmpty())
		{
			sql.append(" AND ENTITY_ID IN (").append(CoreDB.marks(productTypeIds.size())).append(")");
			params.addAll(productTypeIds);
		}
		return CoreDB.longValue(sql.toString(), params.toArray());
	}

	/** Assets (not components or consumables): those whose product type is of the asset type. */
	public Criteria getCriteriaForAsset()
	{
		// This subquery lists the product types (ComponentType rows) whose resource type is the
		// asset type.
		SelectQuery assetTypes = new SelectQueryImpl(Table.getTable("ComponentType"));
		assetTypes.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		assetTypes.setCriteria(new Criteria(Column.getColumn("ComponentType", "RESOURCETYPEID"), AssetTypeEntityUtil.getInstance().getIDForAsset(), QueryConstants.EQUAL));
		// Using a derived column keeps the type ids inside the SQL as a subquery instead of
		// loading them first.
		return new Criteria(Column.getColumn("Resources", "ENTITY_ID"), new DerivedColumn("COMPONENTTYPEID", assetTypes), QueryConstants.IN);
	}

	public Criteria getExcludeCriteria(Long resourceId)
	{
		return new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.NOT_EQUAL);
	}

	public Criteria getExcludeCriteria(Long[] resourceIds)
	{
		return new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceIds, QueryConstants.NOT_IN);
	}

	public Criteria getStateCriteria(Long stateId)
	{
		return new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), stateId, QueryConstants.EQUAL);
	}

	public Criteria getStateCriteria(List<Long> stateIds)
	{
		return new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), stateIds.toArray(), QueryConstants.IN);
	}

	/** Assets in use: not disposed (a disposed asset is listed only by its own filter). */
	public Criteria getExcludeStateCriteria()
	{
		// The disposed state id is looked up again each time the criterion is built.
		return new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), AssetStateDOUtil.getInstance().getResourceStateIDForDisposed(), QueryConstants.NOT_EQUAL);
	}

	/** Assets whose depreciation values have (TRUE) or have not (FALSE) been worked out. */
	public Criteria getDepreciationCalculatedCriteria(Boolean calculated)
	{
		SelectQuery depreciated = new SelectQueryImpl(Table.getTable("ResourceDepreciationValue"));
		depreciated.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"));
		// The subquery lists every asset that has depreciation value rows. TRUE selects those;
		// FALSE and null both select the rest, since Boolean.TRUE.equals(null) is false.
		return new Criteria(Column.getColumn("Resources", "RESOURCEID"), new DerivedColumn("RESOURCEID", depreciated), Boolean.TRUE.equals(calculated) ? QueryConstants.IN : QueryConstants.NOT_IN);
	}

	/** Whether an asset of the category and type is an IT asset (not a component, not non-IT). */
	public boolean isITAsset(Long assetCategoryId, Long assetTypeId)
	{
		// Both ids must be non-null and equal the looked-up ids. A null from either lookup makes
		// the result false.
		return assetCategoryId != null && assetCategoryId.equals(AssetCategoryEntityUtil.getInstance().getIDForIT()) && assetTypeId != null && assetTypeId.equals(AssetTypeEntityUtil.getInstance().getIDForAsset());
	}

	/** Marks the assets' depreciation values as worked out or not (Resources.ISDEPRECIATIONCALCULATED). */
	public void setIsDepreciationCalculated(boolean calculated, Collection<Long> resourceIds) throws Exception
	{
		// Unlike the in-memory path in AssetDO, this writes straight to the database in one update
		// for all the ids.
		UpdateQuery uq = new UpdateQueryImpl("Resources");
		uq.setUpdateColumn("ISDEPRECIATIONCALCULATED", calculated);
		uq.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceIds.toArray(), QueryConstants.IN));
		DataAccess.update(uq);
	}

	/** Whether the asset has a depreciation of its own (else its product's applies). */
	public Boolean isAssetDepreciation(Long resourceId)
	{
		// Never returns null: a missing asset and an asset without its own depreciation both give
		// false.
		return getDepreciationID(resourceId) != null;
	}

	/** The asset's own depreciation (DepreciationDetail), or null. */
	public Long getDepreciationID(Long resourceId)
	{
		return CoreDB.longValue("SELECT DEPRECIATIONID FROM Resources WHERE RESOURCEID = ?", resourceId);
	}

	/** The product of the asset. */
	public Long getComponentId(Long resourceId)
	{
		return CoreDB.longValue("SELECT COMPONENTID FROM Resources WHERE RESOURCEID = ?", resourceId);
	}

	/** The state of the asset (Resources.RESOURCESTATEID), or null. */
	public Long getAssetStateID(Long assetId)
	{
		return CoreDB.longValue("SELECT RESOURCESTATEID FROM Resources WHERE RESOURCEID = ?", assetId);
	}
}
