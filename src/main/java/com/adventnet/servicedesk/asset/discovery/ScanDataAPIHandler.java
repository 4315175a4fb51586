package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * Hands scanned asset data to the asset API. Holds the lookups the scans share: the API
 * module of an asset.
 */
public class ScanDataAPIHandler
{
	private static ScanDataAPIHandler handler = null;

	public static synchronized ScanDataAPIHandler getInstance()
	{
		if (handler == null)
		{
			handler = new ScanDataAPIHandler();
		}
		return handler;
	}

	/**
	 * The API plural name of the asset's product type (its entity), e.g. asset_workstations;
	 * null for an unknown asset.
	 */
	public String getAssetModuleApiPluralName(Long resourceId)
	{
		return CoreDB.value("SELECT e.API_PLURAL_NAME FROM Resources r JOIN ComponentDefinition cd ON cd.COMPONENTID = r.COMPONENTID"
				+ " JOIN EntityDefinition e ON e.ENTITY_ID = cd.COMPONENTTYPEID WHERE r.RESOURCEID = ?", resourceId);
	}
}
