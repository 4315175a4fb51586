/*
 * Maintains the report configuration tables by plain SQL: report modules, the report types each is
 * offered in, their sub-modules (joined tables) and the columns of each sub-module. Building goes
 * top down: create the module and its type mappings, then sub-modules, then columns, with
 * getSubModuleID and getMaximumOrderIdForModule supplying the ids and the current highest order
 * for later additions; deleteReportModule removes the dependent mapping and link rows before the
 * module row.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * The report modules (Report_Modules): the modules whose records reports can be made of, each
 * offered in report types (ReportModuleMapping to ReportType).
 */
public class ReportAPI
{
	private static final ReportAPI INSTANCE = new ReportAPI();

	public static ReportAPI getInstance()
	{
		return INSTANCE;
	}

	/** The id of a report type by its name ("Tabular Reports", "Matrix Reports"), or null. */
	public Long getReportType(String typeName)
	{
		// Returns null when no type has that name.
		return CoreDB.longValue("SELECT TYPE_ID FROM ReportType WHERE TYPE_NAME = ?", typeName);
	}

	public void updateReportModuleName(Long reportModuleId, String moduleName)
	{
		CoreDB.update("UPDATE Report_Modules SET MODULE_NAME = ? WHERE MODULE_ID = ?", moduleName, reportModuleId);
	}

	/** Removes the report module with its type mappings and the link to its entity. */
	public void deleteReportModule(Long reportModuleId)
	{
		// Mappings and the entity link are removed before the module row so none is left naming a
		// removed module id.
		CoreDB.update("DELETE FROM ReportModuleMapping WHERE MODULE_ID = ?", reportModuleId);
		CoreDB.update("DELETE FROM EntityReportModule WHERE REPORT_ID = ?", reportModuleId);
		CoreDB.update("DELETE FROM Report_Modules WHERE MODULE_ID = ?", reportModuleId);
	}

	/**
	 * Offers a module's records to reports: a report module below the parent's (when given), in
	 * tabular and matrix reports, linked to the module (EntityReportModule);
	 * its id.
	 */
	public Long addReportModuleEntries(String apiName, String displayName, Long entityId, Long parentReportModuleId)
	{
		// Marked IS_API, unlike modules from addReportModule; the display name goes to MODULE_NAME
		// and the API name to ENTITY_NAME.
		Long moduleId = CoreDB.insert("INSERT INTO Report_Modules (MODULE_NAME, ENTITY_NAME, PARENT_ID, IS_API) VALUES (?, ?, ?, TRUE) RETURNING MODULE_ID", displayName, apiName, parentReportModuleId);
		for (String type : new String[]{"Tabular Reports", "Matrix Reports"})
		{
			// The type id is looked up by name on each pass, one query per type.
			CoreDB.update("INSERT INTO ReportModuleMapping (TYPE_ID, MODULE_ID) VALUES (?, ?)", getReportType(type), moduleId);
		}
		CoreDB.update("INSERT INTO EntityReportModule (ENTITY_ID, REPORT_ID) VALUES (?, ?)", entityId, moduleId);
		return moduleId;
	}

	/**
	 * A report module over a main table (restricted by the criteria), under a parent module or
	 * none, offered in the report type; its base sub-module is the main table. The module's id.
	 */
	public Long addReportModule(String moduleName, Long parentReportId, String displayName, String tableName, String tableAlias, String criteria, String joinType, String reportType)
	{
		Long moduleId = CoreDB.insert("INSERT INTO Report_Modules (MODULE_NAME, ENTITY_NAME, PARENT_ID) VALUES (?, ?, ?) RETURNING MODULE_ID", displayName, moduleName, parentReportId);
		// INSERT ... SELECT adds the mapping only if a type of that name exists; an unknown
		// reportType leaves the module offered in no type, without error.
		CoreDB.update("INSERT INTO ReportModuleMapping (TYPE_ID, MODULE_ID) SELECT TYPE_ID, ? FROM ReportType WHERE TYPE_NAME = ?", moduleId, reportType);
		// The base sub-module gets a null name, which is how getSubModuleID finds it.
		addSubModule(moduleId, null, tableName, tableAlias, criteria, joinType);
		return moduleId;
	}

	/** A table joined into a report module (by the criteria), under a name; the sub-module's id. */
	public Long addSubModule(Long reportModuleId, String subModuleName, String tableName, String tableAlias, String criteria, String joinType)
	{
		return CoreDB.insert("INSERT INTO Report_SubModules (MODULE_ID, SUBMODULE_NAME, TABLE_NAME, TABLE_ALIAS, CRITERIA, JOIN_TYPE) VALUES (?, ?, ?, ?, ?, ?) RETURNING SUBMODULE_ID",
			reportModuleId, subModuleName, tableName, tableAlias, criteria, joinType);
	}

	/** The sub-module of a report module by its name; with no name, the module's base sub-module. */
	public Long getSubModuleID(Long reportModuleId, String subModuleName)
	{
		// Two queries are needed because SQL's = NULL is never true, so the base sub-module must
		// be matched with IS NULL.
		return subModuleName == null ? CoreDB.longValue("SELECT SUBMODULE_ID FROM Report_SubModules WHERE MODULE_ID = ? AND SUBMODULE_NAME IS NULL", reportModuleId)
			: CoreDB.longValue("SELECT SUBMODULE_ID FROM Report_SubModules WHERE MODULE_ID = ? AND SUBMODULE_NAME = ?", reportModuleId, subModuleName);
	}

	/**
	 * A column of a sub-module offered to reports, in the given order: shown or hidden, of a data
	 * type (a Java class name), mapped to the sub-module that gives its readable value (-1 none).
	 */
	public void addReportColumnDetails(Long subModuleId, String columnName, String columnAlias, String displayName, String description, boolean isPrimaryKey, boolean displayStatus, Long map2SubModuleId, String dataType, Long orderId, boolean isReferenceName, String format)
	{
		CoreDB.update("INSERT INTO Report_ColumnDetails (SUBMODULE_ID, COLUMN_NAME, DISPLAY_NAME, DISPLAY_STATUS, MAP2SUBMODULE, DATA_TYPE, ORDER_ID) VALUES (?, ?, ?, ?, ?, ?, ?)",
			subModuleId, columnName, displayName, displayStatus, map2SubModuleId, dataType, orderId);
	}

	public void deleteColumnDetails(Long subModuleId, String columnName)
	{
		// Every row with that column name in the sub-module is removed.
		CoreDB.update("DELETE FROM Report_ColumnDetails WHERE SUBMODULE_ID = ? AND COLUMN_NAME = ?", subModuleId, columnName);
	}

	/** Removes a named sub-module of a report module with its columns. */
	public void deleteSubmodule(Long reportModuleId, String subModuleName)
	{
		// A null name matches nothing here, since = NULL is never true, so the base sub-module
		// cannot be removed this way.
		CoreDB.update("DELETE FROM Report_SubModules WHERE MODULE_ID = ? AND SUBMODULE_NAME = ?", reportModuleId, subModuleName);
	}

	/** The highest column order of a report module's sub-modules (0 when it has none). */
	public Long getMaximumOrderIdForModule(Long reportModuleId)
	{
		// Orders are compared across all sub-modules of the module: orders 1 to 4 in one and 1 to
		// 7 in another give 7; COALESCE turns the empty case's null into 0.
		return CoreDB.longValue("SELECT COALESCE(MAX(c.ORDER_ID), 0) FROM Report_ColumnDetails c JOIN Report_SubModules s ON s.SUBMODULE_ID = c.SUBMODULE_ID WHERE s.MODULE_ID = ?", reportModuleId);
	}
}
