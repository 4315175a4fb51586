/*
 * Keeps an asset's product links in the database. Rows of ResourceToProductType are added or
 * deleted per asset and product type, Resources gets a stamp when those links change, and
 * COMPONENTID and ENTITY_ID of Resources take a new product and product type. Every change is a
 * direct SQL statement keyed by asset id. The DataObject parameters are passed along but never
 * read, so callers may pass whatever they hold. The single-asset overloads delegate to the
 * collection forms or loop over the types.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The asset tables: which ones an asset's list needs, and the asset's links to its product types
 * (ResourceToProductType) and to its product (Resources.COMPONENTID / ENTITY_ID) as they change. The
 * data object the callers fetched before a change is not needed: the rows are changed by asset id.
 */
public class AssetTableUtil
{
	private static final AssetTableUtil INSTANCE = new AssetTableUtil();

	public static AssetTableUtil getInstance()
	{
		return INSTANCE;
	}

	/** The tables joined before any other of an asset of that template: its Resources row. */
	public List<String> getPreRequisiteTables(String templateApiName)
	{
		// A new list is built on each call, so callers may add to it. The template name does not
		// change the result.
		List<String> tables = new ArrayList<>();
		tables.add("Resources");
		return tables;
	}

	/** Whether the asset details show their sub-forms in the order set by the administrator. */
	public Boolean reorderSubform()
	{
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("REORDER_SUBFORMS", "ASSET"));
	}

	/**
	 * Each asset is handled by the per-asset overload, which issues one statement per product
	 * type. An empty collection of either kind changes nothing.
	 */
	public void removeAssociationWithProductType(Collection<Long> assetIds, Collection<Long> productTypeIds, DataObject assets)
	{
		for (Long asset : assetIds)
		{
			removeAssociationWithProductType(asset, productTypeIds, assets);
		}
	}

	public void removeAssociationWithProductType(Object assetId, Collection<Long> productTypeIds, DataObject assets)
	{
		for (Long type : productTypeIds)
		{
			// A pair that has no link row deletes nothing and raises no error.
			CoreDB.update("DELETE FROM ResourceToProductType WHERE RESOURCEID = ? AND ENTITY_ID = ?", id(assetId), type);
		}
	}

	public void addAssociationWithProductType(Collection<Long> assetIds, Collection<Long> productTypeIds, DataObject assets)
	{
		for (Long asset : assetIds)
		{
			addAssociationWithProductType(asset, productTypeIds, assets);
		}
	}

	public void addAssociationWithProductType(Object assetId, Collection<Long> productTypeIds, DataObject assets)
	{
		for (Long type : productTypeIds)
		{
			// A row that would conflict with an existing one under a unique constraint is skipped
			// rather than raising an error.
			CoreDB.update("INSERT INTO ResourceToProductType (RESOURCEID, ENTITY_ID) VALUES (?, ?) ON CONFLICT DO NOTHING", id(assetId), type);
		}
	}

	/** Stamps the time the assets' product types changed, when any was attached or detached. */
	public void updateAssociationWithProductType(Collection<Long> assetIds, Collection<Long> attached, Collection<Long> detached, DataObject assets)
	{
		// When both collections are empty, no statement is issued and the stamp keeps its old
		// value.
		if (!attached.isEmpty() || !detached.isEmpty())
		{
			for (Long asset : assetIds)
			{
				// Each asset reads the clock separately, so the stamps of one call may differ by a
				// few milliseconds.
				CoreDB.update("UPDATE Resources SET PRODUCT_TYPE_LAST_MODIFIED_TIME = ? WHERE RESOURCEID = ?", System.currentTimeMillis(), asset);
			}
		}
	}

	public void updateAssociationWithProductType(Long assetId, Collection<Long> attached, Collection<Long> detached, DataObject assets)
	{
		updateAssociationWithProductType(Collections.singleton(assetId), attached, detached, assets);
	}

	/**
	 * Puts the new product and product type (each when given and changed) on the assets. The asset
	 * type and category follow from the product type (ComponentType) and are not kept per asset.
	 */
	public void updateAssetWithProduct(Collection<Long> assetIds, Long newProductId, Long oldProductId, Long newProductTypeId, Long oldProductTypeId, Long assetTypeId, Long assetCategoryId, DataObject assets)
	{
		for (Long asset : assetIds)
		{
			// A null new id leaves the column as it is, and so does a new id equal to the old one.
			// For example, new 7 and old 7 writes nothing, while new 7 and old 5 sets COMPONENTID
			// to 7.
			if (newProductId != null && !newProductId.equals(oldProductId))
			{
				CoreDB.update("UPDATE Resources SET COMPONENTID = ? WHERE RESOURCEID = ?", newProductId, asset);
			}
			// Same rule for ENTITY_ID, checked independently, so the product may change while the
			// product type stays.
			if (newProductTypeId != null && !newProductTypeId.equals(oldProductTypeId))
			{
				CoreDB.update("UPDATE Resources SET ENTITY_ID = ? WHERE RESOURCEID = ?", newProductTypeId, asset);
			}
		}
	}

	public void updateAssetWithProduct(Long assetId, Long newProductId, Long oldProductId, Long newProductTypeId, Long oldProductTypeId, DataObject assets)
	{
		// The asset type and category are passed as null; the collection form does not use them.
		updateAssetWithProduct(Collections.singleton(assetId), newProductId, oldProductId, newProductTypeId, oldProductTypeId, null, null, assets);
	}

	private static Long id(Object assetId)
	{
		// A Number is taken by value and anything else by its string form. A non-numeric string,
		// or null (read as "null"), makes Long.valueOf throw NumberFormatException.
		return assetId instanceof Number ? ((Number) assetId).longValue() : Long.valueOf(String.valueOf(assetId));
	}
}
