/*
 * Reads user data from CSV streams and turns each data row into a requester form that is then
 * added or updated. The header reader and the row importer share splitLine for the quoting rules,
 * and the importer picks values with field by the column indexes in the mappings. getDepartmentID
 * resolves or creates each row's department. One run skips the header, then splits, maps and saves
 * line by line, counting outcomes, and ends with one system log entry.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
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
			// A leading byte-order mark survives UTF-8 decoding as U+FEFF and would otherwise
			// stick to the first header name.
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
				// A doubled quote is a literal quote only inside a quoted field; the index then
				// skips the second quote so that it does not toggle the state again.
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
		// The last field has no comma after it, so it is added here, which also means the result
		// is never empty.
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
		// A blank site name leaves siteId null, which matches and creates only departments that
		// have no site.
		Long siteId = null;
		if (siteName != null && !siteName.trim().isEmpty())
		{
			siteId = ServiceDeskUtil.getInstance().getSiteId(siteName.trim());
			// An unknown site name stops here, so a department is never created without its site.
			if (siteId == null)
			{
				LOGGER.log(Level.INFO, "{0}: site {1} not found, department {2} left out", new Object[] { from, siteName, department });
				return null;
			}
		}
		String name = department.trim();
		// Matching ignores case and skips deleted departments, so a soft-deleted department of the
		// same name leads to a new row rather than being reused.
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

	/**
	 * Imports the requesters of a CSV stream (header line first). The mappings give each field's
	 * column index (firstName, middleName, lastName, displayName, empId, emailId, phone, mobile,
	 * department, siteId (the site's name), jobTitle, userName, password, userDomain, none: "-"); a row's
	 * user is found by login and domain, then by email, and updated, else added. A row without a name
	 * or login, or whose saving fails, is skipped and counted. Returns {added, updated, failed}.
	 */
	public int[] importDataFromCSV(InputStream in, Properties mappings, Properties settings) throws Exception
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		// The header line is discarded, and columns are addressed only through the mapped indexes.
		reader.readLine();
		int[] counts = new int[3];
		int lineNo = 1;
		for (String line = reader.readLine(); line != null; line = reader.readLine())
		{
			lineNo++;
			// Blank lines are skipped without being counted in any of the three totals.
			if (line.trim().isEmpty())
			{
				continue;
			}
			List<String> row = splitLine(line);
			RequesterDefForm form = new RequesterDefForm();
			String name = field(row, mappings, "displayName");
			if (name == null)
			{
				// With no display name, the non-null name parts are joined by spaces: first Ann
				// and last Lee give Ann Lee, and no parts give an empty name.
				name = String.join(" ", java.util.stream.Stream.of(field(row, mappings, "firstName"), field(row, mappings, "middleName"), field(row, mappings, "lastName")).filter(v -> v != null).toArray(String[]::new));
			}
			String login = field(row, mappings, "userName");
			// A missing domain is stored and matched as "-".
			String domain = field(row, mappings, "userDomain") == null ? "-" : field(row, mappings, "userDomain");
			String email = field(row, mappings, "emailId");
			if (name.isEmpty() && login == null)
			{
				LOGGER.log(Level.INFO, "CSV import: line {0} has neither name nor login, skipped", lineNo);
				counts[2]++;
				continue;
			}
			// A row with only a login uses the login as the full name.
			form.setFullName(name.isEmpty() ? login : name);
			form.setFirstName(field(row, mappings, "firstName"));
			form.setMiddleName(field(row, mappings, "middleName"));
			form.setLastName(field(row, mappings, "lastName"));
			form.setEmployeeID(field(row, mappings, "empId"));
			form.setEmail(email);
			form.setPhone(field(row, mappings, "phone"));
			form.setMobile(field(row, mappings, "mobile"));
			form.setJobTitle(field(row, mappings, "jobTitle"));
			form.setUserName(login);
			form.setUserPwd(field(row, mappings, "password"));
			form.setUserDomain(domain);
			form.setSite(field(row, mappings, "siteId"));
			// The siteId column holds the site's name, which is used both for the form and to find
			// or create the department under that site.
			form.setDeptName(getDepartmentID(field(row, mappings, "department"), field(row, mappings, "siteId"), null, null, null, "CSVImport"));
			// moveAssetsAlso is read from the mappings, not the settings, and is false when
			// absent.
			form.setMoveAssetsAlso(Boolean.valueOf(mappings.getProperty("moveAssetsAlso")));
			form.setImportFromCSV(Boolean.TRUE);
			// Each row is saved inside its own try, so a failing row is logged and counted while
			// later rows carry on.
			try
			{
				Long userId = UserAdminUtil.getInstance().getUserIdToUpdate(email, login, domain, null, "csv");
				if (userId == null)
				{
					DataObject added = ResourcesUtil.getInstance().add(UserAdminUtil.getInstance().addUserDetails(form, "SDUser", ServiceDeskUtil.getInstance().isAssetBuild(), domain, true));
					// the new requester becomes a member of the helpdesk the import runs in
					ResourcesUtil.getInstance().add(UserAPIUtil.getInstance().addUserCIDetails((Long) added.getFirstValue("AaaUser", "USER_ID"), MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : 1L));
					counts[0]++;
				}
				else
				{
					form.setUserID(userId.toString());
					ResourcesUtil.getInstance().update(UserAdminUtil.getInstance().updateUserDetails(form, "SDUser", ServiceDeskUtil.getInstance().isAssetBuild(), domain, true, true));
					counts[1]++;
				}
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.WARNING, "CSV import: line " + lineNo + " not saved", ex);
				counts[2]++;
			}
		}
		ServiceDeskUtil.getInstance().populateSystemLog("USER IMPORT SCHEDULE", "CSV", "User import from csv file: " + counts[0] + " added, " + counts[1] + " updated, " + counts[2] + " failed.", "", 2, 4);
		return counts;
	}

	/** The row's value of the mapped column, trimmed; null when unmapped or blank. */
	private static String field(List<String> row, Properties mappings, String key)
	{
		String index = mappings.getProperty(key);
		// A mapped value must be a column index or "-". An index past the end of a short row gives
		// null instead of failing.
		if (index == null || "-".equals(index.trim()) || Integer.parseInt(index) >= row.size())
		{
			return null;
		}
		String value = row.get(Integer.parseInt(index)).trim();
		// Values are trimmed and an all-blank value becomes null, so callers need to test only for
		// null.
		return value.isEmpty() ? null : value;
	}
}
