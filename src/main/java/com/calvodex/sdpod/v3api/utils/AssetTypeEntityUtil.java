/*
 * Looks up the ids of asset types (ResourceType rows) by their TYPE name, with shortcuts for the
 * Asset and Component types. Every call runs a fresh query; nothing is cached.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Asset types (ResourceType: Asset, Software, Component, ...).
 */
public class AssetTypeEntityUtil
{
	private static final AssetTypeEntityUtil INSTANCE = new AssetTypeEntityUtil();

	public static AssetTypeEntityUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The id of the asset type of that name, or null.
	 */
	public Long getID(String type)
	{
		return CoreDB.longValue("SELECT RESOURCETYPEID FROM ResourceType WHERE TYPE = ?", type);
	}

	/**
	 * The id of the "Asset" type (as against software, components, ...).
	 */
	public Long getIDForAsset()
	{
		return getID("Asset");
	}

	public Long getIDForComponent()
	{
		return getID("Component");
	}

	public boolean isComponent(Long assetTypeId)
	{
		// A null id is never a component. Each check queries the Component id again.
		return assetTypeId != null && assetTypeId.equals(getIDForComponent());
	}

	/**
	 * The asset types an asset product type may be of: Asset and Component.
	 */
	public List<Long> getIDsForAssetCategory()
	{
		List<Long> ids = new ArrayList<>();
		// A type name with no row is skipped, so the list holds up to two ids, Asset first.
		for (Long id : new Long[]{getIDForAsset(), getIDForComponent()})
		{
			if (id != null)
			{
				ids.add(id);
			}
		}
		return ids;
	}
}
