/*
 * Answers licence questions from asset states and modules. A state counts as in use unless it is
 * disposed or expired, and a module counts if it is an IT asset module. getLicensedAssetCount
 * combines both, counting in-use assets of licensed modules. The state and module lists are read
 * afresh on every call.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Asset questions of the licence and of the asset states: which states take an asset out of use
 * (disposed, expired) and how many IT assets count against the licensed number.
 * The maker's licence can't be had: no licensed number is available, so every check that asks
 * for room under it refuses.
 */
public class AssetEntityUtil
{
	private static final AssetEntityUtil INSTANCE = new AssetEntityUtil();

	public static AssetEntityUtil getInstance()
	{
		return INSTANCE;
	}

	/** Disposed and expired assets show no links and take no operations that need an asset in use. */
	public boolean isStateExcludedForLinks(Long stateId)
	{
		// A null state is never treated as excluded.
		return stateId != null && AssetStateDOUtil.getInstance().getResourceStateIDsForDisposedAndExpired().contains(stateId);
	}

	public Boolean isOperationRestrictedAssetStateID(Long stateId)
	{
		return isStateExcludedForLinks(stateId);
	}

	/** Assets in use count against the licence; disposed and expired ones don't. */
	public boolean isLicensedState(Long stateId)
	{
		// A null state is not licensed, so isNonLicensedState(null) is true.
		return stateId != null && !isStateExcludedForLinks(stateId);
	}

	public boolean isNonLicensedState(Long stateId)
	{
		return !isLicensedState(stateId);
	}

	/** IT asset modules count against the licence. */
	public boolean isLicensedModule(Long moduleId)
	{
		// Each call asks AssetModuleEntityUtil again; a null module is never licensed.
		return moduleId != null && CommonUtil.isValidBoolean(AssetModuleEntityUtil.getInstance().isITAsset(moduleId));
	}

	public boolean isLicensedAsset(Long assetId)
	{
		return assetId != null && isLicensedModule(AssetDOUtil.getInstance().getEntityID(assetId));
	}

	/** The licensed number of IT assets: none, as no licence can be had. */
	public Long getAllowedLicenseCount()
	{
		return 0L;
	}

	public boolean isLicenseCountAvailable()
	{
		// The count adds up COUNT(*) values and is at least 0, so with an allowance of 0 the test
		// is 0 < 0 or larger, and it is false.
		return getLicensedAssetCount(0L) < getAllowedLicenseCount();
	}

	/** The IT assets in use, leaving out the given asset (0 for none). */
	public long getLicensedAssetCount(long excludedAssetId)
	{
		List<Long> outOfUse = AssetStateDOUtil.getInstance().getResourceStateIDsForDisposedAndExpired();
		List<Object> params = new ArrayList<>(outOfUse);
		params.add(excludedAssetId);
		// With no out-of-use states the NOT IN clause is dropped, since an empty IN list is not
		// valid SQL; the excluded id is then the only parameter.
		String states = outOfUse.isEmpty() ? "" : "RESOURCESTATEID NOT IN (" + CoreDB.marks(outOfUse.size()) + ") AND ";
		long count = 0;
		// Grouping by module means isLicensedModule runs once per module rather than once per
		// asset. Rows with a null module are skipped.
		for (Object[] row : CoreDB.rows("SELECT ENTITY_ID, COUNT(*) FROM Resources WHERE " + states + "RESOURCEID <> ? GROUP BY ENTITY_ID", params.toArray()))
		{
			if (row[0] != null && isLicensedModule(((Number) row[0]).longValue()))
			{
				count += ((Number) row[1]).longValue();
			}
		}
		return count;
	}
}
