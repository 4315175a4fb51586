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
		return CoreDB.longValue("SELECT TYPE_ID FROM ReportType WHERE TYPE_NAME = ?", typeName);
	}

	public void updateReportModuleName(Long reportModuleId, String moduleName)
	{
		CoreDB.update("UPDATE Report_Modules SET MODULE_NAME = ? WHERE MODULE_ID = ?", moduleName, reportModuleId);
	}

	/** Removes the report module with its type mappings and the link to its entity. */
	public void deleteReportModule(Long reportModuleId)
	{
		CoreDB.update("DELETE FROM ReportModuleMapping WHERE MODULE_ID = ?", reportModuleId);
		CoreDB.update("DELETE FROM EntityReportModule WHERE REPORT_ID = ?", reportModuleId);
		CoreDB.update("DELETE FROM Report_Modules WHERE MODULE_ID = ?", reportModuleId);
	}
}
