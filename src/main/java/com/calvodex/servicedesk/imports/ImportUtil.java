/*
 * Gives import code one shared instance for reading a row's cell by header name, plus a static
 * check of the per-module global setting that decides whether referenced records missing from the
 * program may be created during an import.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.Vector;

/**
 * Helpers of the record import from files: reading a row's cell by its column header, and the
 * module setting whether referenced records named in the file may be created.
 */
public class ImportUtil
{
	private static final ImportUtil INSTANCE = new ImportUtil();

	public static ImportUtil getInstance()
	{
		return INSTANCE;
	}

	/** The cell of the row under the header (trimmed), or null when there is no such column or cell. */
	public String getCellValueFromRow(Vector headers, String header, Vector rowData)
	{
		// A null header, a header not among the headers, a row shorter than that index or a null
		// cell all give null; e.g. headers [a, b], header b and row [x] give index 1, which is not
		// below size 1, so null.
		int index = header == null ? -1 : headers.indexOf(header);
		if (index < 0 || index >= rowData.size() || rowData.get(index) == null)
		{
			return null;
		}
		return rowData.get(index).toString().trim();
	}

	/**
	 * Whether the import into the module may create the sites, departments, users and other
	 * referenced records a file names but this program lacks (GlobalConfig category Import,
	 * parameter <module>_CREATE_REFER_ENTITY); allowed unless switched off.
	 */
	public static boolean isReferEntityCreationEnabled(String module)
	{
		// Only the exact string "false" turns creation off; any other returned value, such as
		// "False", leaves it on.
		return !"false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(module + "_CREATE_REFER_ENTITY", "Import"));
	}
}
