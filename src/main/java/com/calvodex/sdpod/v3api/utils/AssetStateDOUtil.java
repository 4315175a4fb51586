/*
 * Finds asset states (ResourceState) by their display name and reads the per-state flags that
 * govern scanning and ownership. Each method runs one query. States are matched by their stored
 * display text, so a renamed state no longer matches.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;

import java.util.List;

/**
 * Asset states (ResourceState): their ids by name and what each allows.
 */
public class AssetStateDOUtil
{
	private static final AssetStateDOUtil INSTANCE = new AssetStateDOUtil();

	public static AssetStateDOUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The id of the state of that name, or null.
	 */
	public Long getResourceStateID(String name)
	{
		// MIN picks the lowest id if two states share the name, and yields null when none does.
		return CoreDB.longValue("SELECT MIN(RESOURCESTATEID) FROM ResourceState WHERE DISPLAYSTATE = ?", name);
	}

	public Long getResourceStateIDForDisposed()
	{
		return getResourceStateID("Disposed");
	}

	/**
	 * The states an asset leaves its associations in (disposed and expired).
	 */
	public List<Long> getResourceStateIDsForDisposedAndExpired()
	{
		// Both names are bound as parameters. The list is ordered by id and is empty when neither
		// state exists.
		return CoreDB.column("SELECT RESOURCESTATEID FROM ResourceState WHERE DISPLAYSTATE IN (?, ?) ORDER BY RESOURCESTATEID", "Disposed", "Expired");
	}

	public List<Long> getDissociateAssetStates()
	{
		return getResourceStateIDsForDisposedAndExpired();
	}

	/**
	 * The states whose assets are scanned.
	 */
	public List<Long> getScanEnabledStates()
	{
		// IS NOT FALSE counts a null flag as enabled, so only states explicitly marked false are
		// left out.
		return CoreDB.column("SELECT RESOURCESTATEID FROM ResourceState WHERE ISSCANENABLED IS NOT FALSE ORDER BY RESOURCESTATEID");
	}

	/**
	 * Whether an asset in the state may have an owner (user or department).
	 */
	public boolean getIsOwnershipAllowed(Long stateId)
	{
		// A missing row or a null flag reads as not allowed.
		return Boolean.TRUE.equals(CoreDB.value("SELECT MAINTAINOWNERSHIP FROM ResourceState WHERE RESOURCESTATEID = ?", stateId));
	}

	/**
	 * Whether an asset in the state must have an owner.
	 */
	public boolean getIsOwnershipMandatory(Long stateId)
	{
		return Boolean.TRUE.equals(CoreDB.value("SELECT ISOWNERSHIPMANDATORY FROM ResourceState WHERE RESOURCESTATEID = ?", stateId));
	}
}
