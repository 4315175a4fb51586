/*
 * Stand-in for the maker's analytics integration (com.calvodex.zrmeinteg.sdputils.ZRUDFHandler):
 * tells the outside analytics service about additional fields, module titles and deleted records.
 * That service is not part of this program, so each notice is only written to the log.
 */
package com.calvodex.zrmeinteg.sdputils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRUDFHandler
{
	private static final Logger LOGGER = Logger.getLogger(ZRUDFHandler.class.getName());

	private static final ZRUDFHandler INSTANCE = new ZRUDFHandler();

	public static ZRUDFHandler getInstance()
	{
		return INSTANCE;
	}

	/** A record of the module (by its display plural name) was deleted or moved to trash. */
	public void addDeleteRecord(String moduleDisplayName, Long recordId)
	{
		LOGGER.log(Level.FINE, "Analytics: record {0} of {1} deleted", new Object[] {recordId, moduleDisplayName});
	}

	/** An additional field was added, deleted or renamed (operation add / delete / rename). */
	public void updateZRAdditionalFields(String tableName, String columnName, String displayName, boolean isUDF, String fieldType, String operation, String referEntityName, Long fieldId)
	{
		LOGGER.log(Level.FINE, "Analytics: field {0}.{1} ({2}) {3}", new Object[] {tableName, columnName, displayName, operation});
	}

	/** A module's title column (its primary field) was set or renamed. */
	public void updateCustomConfigurationEntriesInXml(String columnName, String moduleName, String tableName, boolean isUpdate)
	{
		LOGGER.log(Level.FINE, "Analytics: module {0} titled by {1}.{2}", new Object[] {moduleName, tableName, columnName});
	}

	/** A module and its table were removed. */
	public void removeCustomConfigurationEntriesInXml(String moduleName, String tableName)
	{
		LOGGER.log(Level.FINE, "Analytics: module {0} ({1}) removed", new Object[] {moduleName, tableName});
	}
}
