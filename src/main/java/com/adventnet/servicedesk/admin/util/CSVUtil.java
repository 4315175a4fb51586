package com.adventnet.servicedesk.admin.util;

import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the user imports (CSV file, LDAP, SAML/OAuth sign-up): the column headers of a CSV
 * file and the department of an imported user, created under its site when it is new.
 */
public class CSVUtil
{
	private static final Logger LOGGER = Logger.getLogger(CSVUtil.class.getName());
	private static final CSVUtil INSTANCE = new CSVUtil();

	public static CSVUtil getInstance()
	{
		return INSTANCE;
	}

	/** The fields of the first line of the CSV stream, unquoted, in order. */
	public Vector getHeadersFromCSV(InputStream in) throws Exception
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line = reader.readLine();
		Vector headers = new Vector();
		if (line != null)
		{
			if (line.startsWith("\uFEFF"))
			{
				line = line.substring(1);
			}
			headers.addAll(splitLine(line));
		}
		return headers;
	}

	/** Splits one CSV line; double quotes enclose fields holding commas, "" is a quote. */
	static List<String> splitLine(String line)
	{
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (c == '"')
			{
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"')
				{
					field.append('"');
					i++;
				}
				else
				{
					quoted = !quoted;
				}
			}
			else if (c == ',' && !quoted)
			{
				fields.add(field.toString().trim());
				field.setLength(0);
			}
			else
			{
				field.append(c);
			}
		}
		fields.add(field.toString().trim());
		return fields;
	}

	/** Department id (as text) of an account's import; the account's site stands for the site. */
	public String getDepartmentID(String department, String siteName, String accountId)
	{
		return getDepartmentID(department, siteName, null, null, accountId, "CSVImport");
	}

	/**
	 * The id (as text) of the department of that name under the site (no site: the departments
	 * without a site), created when missing. Null when no department is given or the site is
	 * unknown.
	 */
	public String getDepartmentID(String department, String siteName, String deptHead, String description, String account, String from)
	{
		if (department == null || department.trim().isEmpty())
		{
			return null;
		}
		Long siteId = null;
		if (siteName != null && !siteName.trim().isEmpty())
		{
			siteId = ServiceDeskUtil.getInstance().getSiteId(siteName.trim());
			if (siteId == null)
			{
				LOGGER.log(Level.INFO, "{0}: site {1} not found, department {2} left out", new Object[] { from, siteName, department });
				return null;
			}
		}
		String name = department.trim();
		Long deptId = siteId == null
			? CoreDB.longValue("SELECT DEPTID FROM DepartmentDefinition WHERE LOWER(DEPTNAME) = LOWER(?) AND SITEID IS NULL AND ISDELETED = FALSE", name)
			: CoreDB.longValue("SELECT DEPTID FROM DepartmentDefinition WHERE LOWER(DEPTNAME) = LOWER(?) AND SITEID = ? AND ISDELETED = FALSE", name, siteId);
		if (deptId == null)
		{
			deptId = CoreDB.insert("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID, ISDELETED) VALUES (?, ?, FALSE) RETURNING DEPTID", name, siteId);
			LOGGER.log(Level.INFO, "{0}: department {1} added", new Object[] { from, name });
		}
		return deptId.toString();
	}
}
