/*
 * Reads organisational roles from OrgRoles and stores who holds a role for which entity, with one
 * holder table per entity kind (ORG, SITE, REGION, DEPARTMENT, GROUP) picked from HOLDERS by the
 * role's ASSOCIATEDENTITY. getOrgRoleUserFor resolves a user's site, department, region or group
 * and asks getAssociationDetails for the holders. updateAdminEntity and the sheet import replace
 * holders, keeping one user per role and entity by deleting before inserting. Separately,
 * permission roles are expanded through AaaImpliedRole in both directions. The class keeps no
 * state beyond its shared instance.
 */
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Organisational roles (OrgRoles: a role held for an entity such as a site, region, department
 * or group, e.g. "Site manager") and the users holding them (the role association tables of the
 * REST API); the permission roles implied by a user's roles (AaaRole).
 */
public class RoleUtils
{
	private static final RoleUtils INSTANCE = new RoleUtils();

	/** Holder table and entity id column by the role's associated entity. */
	private static final Map<String, String[]> HOLDERS = Map.of("ORG", new String[] {"OrganizationRoleToUserMapping", "ORG_ID"},
		"SITE", new String[] {"SiteRoleToUserMapping", "SITEID"}, "REGION", new String[] {"RegionRoleToUserMapping", "REGIONID"},
		"DEPARTMENT", new String[] {"DeptRoleToUserMapping", "DEPTID"}, "GROUP", new String[] {"QueueRoleToUserMapping", "QUEUEID"});

	public static RoleUtils getInstance()
	{
		return INSTANCE;
	}

	public Map<Long, String> getAllRoleIDVsNameMap()
	{
		Map<Long, String> roles = new LinkedHashMap<>();
		// Ordered by id and kept in a LinkedHashMap, so callers see the roles in id order.
		for (Object[] row : CoreDB.rows("SELECT ORGROLEID, NAME FROM OrgRoles ORDER BY ORGROLEID"))
		{
			roles.put(((Number) row[0]).longValue(), String.valueOf(row[1]));
		}
		return roles;
	}

	/** Id, name, description and associated_entity (ORG, SITE, REGION, DEPARTMENT, GROUP) of a role. */
	public JSONObject getOrgRoleDetails(Long orgRoleId)
	{
		JSONObject role = new JSONObject();
		// An unknown id leaves the object empty; a null description is given as an empty string.
		for (Object[] row : CoreDB.rows("SELECT ORGROLEID, NAME, DESCRIPTION, ASSOCIATEDENTITY FROM OrgRoles WHERE ORGROLEID = ?", orgRoleId))
		{
			role.put("id", row[0]).put("name", row[1]).put("description", row[2] == null ? "" : row[2]).put("associated_entity", row[3]);
		}
		return role;
	}

	/**
	 * Holders of the role for the entity of the role's associated entity kind (an organisation
	 * role with null: any organisation's); each with its user (id, name).
	 */
	public JSONArray getAssociationDetails(Long entityId, Long orgRoleId, Long userId)
	{
		JSONArray holders = new JSONArray();
		// String.valueOf turns an unknown role's null entity into the text null, which has no
		// holder table, so the result is an empty array.
		String[] table = HOLDERS.get(String.valueOf(CoreDB.<String>value("SELECT ASSOCIATEDENTITY FROM OrgRoles WHERE ORGROLEID = ?", orgRoleId)));
		if (table == null)
		{
			return holders;
		}
		// For organisation roles a null entityId matches every holder with an organisation id,
		// since COALESCE falls back to the row's own value; for other kinds IS NOT DISTINCT FROM
		// makes a null entityId match only holder rows whose entity id is null.
		String entityMatch = table[1].equals("ORG_ID") ? "COALESCE(CAST(? AS BIGINT), a.ORG_ID) = a.ORG_ID" : "a." + table[1] + " IS NOT DISTINCT FROM ?";
		// Binds are, in order, the role, the entity id used by entityMatch, and the user id twice;
		// a null user id returns every holder. Example: role 3 of kind SITE, entity 10 and no user
		// give all holders of role 3 at site 10, in mapping order.
		for (Object[] row : CoreDB.rows("SELECT a.USERID, u.FIRST_NAME FROM " + table[0] + " a JOIN AaaUser u ON u.USER_ID = a.USERID WHERE a.ORGROLEID = ? AND " + entityMatch + " AND (CAST(? AS BIGINT) IS NULL OR a.USERID = ?) ORDER BY a.MAPPINGID", orgRoleId, entityId, userId, userId))
		{
			holders.put(new JSONObject().put("org_role", new JSONObject().put("id", orgRoleId)).put("user", new JSONObject().put("id", row[0]).put("name", row[1])));
		}
		return holders;
	}

	/** Holders of the role for the user: by the user's site, department or the given group, else organisation-wide. */
	public ArrayList<Long> getOrgRoleUserFor(Long userId, Long orgRoleId, Long groupId)
	{
		String entity = CoreDB.value("SELECT ASSOCIATEDENTITY FROM OrgRoles WHERE ORGROLEID = ?", orgRoleId);
		ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
		// The entity id follows the role's kind: the user's site, the user's department, the group
		// passed in, or the region of the user's site; any other kind, ORG included, gives null
		// and so the holders of any organisation.
		Long entityId = "SITE".equals(entity) ? sd.getUserSite(userId) : "DEPARTMENT".equals(entity) ? sd.getUserDeptID(userId) : "GROUP".equals(entity) ? groupId : "REGION".equals(entity) ? CoreDB.longValue("SELECT REGIONID FROM SiteDefinition WHERE SITEID = ?", sd.getUserSite(userId)) : null;
		ArrayList<Long> users = new ArrayList<>();
		JSONArray holders = getAssociationDetails(entityId, orgRoleId, null);
		for (int i = 0; i < holders.length(); i++)
		{
			users.add(holders.getJSONObject(i).getJSONObject("user").getLong("id"));
		}
		return users;
	}

	/** The user's roles together with the roles they imply (AaaImpliedRole: ROLE_ID implies IMPLIED_ROLE_ID). */
	public ArrayList<String> getImpliedRolesForUserId(Long userId)
	{
		// The list grows while it is walked, so chains are followed: with A implying B and B
		// implying C, a user holding A gets [A, B, C]. The contains check stops repeats and
		// cycles.
		ArrayList<String> roles = new ArrayList<>(ServiceDeskUtil.getInstance().getRolesForUser(userId));
		for (int i = 0; i < roles.size(); i++)
		{
			for (String implied : CoreDB.<String>column("SELECT r2.NAME FROM AaaRole r1 JOIN AaaImpliedRole i ON i.ROLE_ID = r1.ROLE_ID JOIN AaaRole r2 ON r2.ROLE_ID = i.IMPLIED_ROLE_ID WHERE r1.NAME = ?", roles.get(i)))
			{
				if (!roles.contains(implied))
				{
					roles.add(implied);
				}
			}
		}
		return roles;
	}

	/** Ids of the roles that hold any of the given roles (themselves or by implication). */
	public Long[] getRolesForImpliedRoles(String[] roleNames)
	{
		List<Long> ids = new ArrayList<>();
		for (String name : roleNames)
		{
			// Each name yields the role itself and the roles with a direct AaaImpliedRole row
			// naming it; unlike getImpliedRolesForUserId, chains are not followed.
			for (Long id : CoreDB.<Long>column("SELECT ROLE_ID FROM AaaRole WHERE NAME = ? UNION SELECT i.ROLE_ID FROM AaaImpliedRole i JOIN AaaRole r ON r.ROLE_ID = i.IMPLIED_ROLE_ID WHERE r.NAME = ?", name, name))
			{
				// A role found through several names appears once, in first-found order.
				if (!ids.contains(id))
				{
					ids.add(id);
				}
			}
		}
		return ids.toArray(new Long[0]);
	}

	/** Sets the holders of roles of an entity (site, region, department) from its JSON: role_associations [{org_role: {id}, user: {id}}]. */
	public void updateAdminEntity(String entity, Long entityId, JSONObject data)
	{
		// The entity is matched in upper case against the HOLDERS kinds.
		String[] table = HOLDERS.get(entity.toUpperCase());
		JSONArray roles = data.optJSONArray("role_associations");
		// Without role_associations no holder changes.
		if (roles == null)
		{
			return;
		}
		for (int i = 0; i < roles.length(); i++)
		{
			JSONObject role = roles.getJSONObject(i);
			long orgRoleId = role.getJSONObject("org_role").getLong("id");
			// Each listed role first loses its current holder for this entity; a user with an id
			// then becomes the new holder, and a missing user leaves the role without one.
			CoreDB.update("DELETE FROM " + table[0] + " WHERE ORGROLEID = ? AND " + table[1] + " = ?", orgRoleId, entityId);
			JSONObject user = role.optJSONObject("user");
			if (user != null && user.has("id"))
			{
				CoreDB.update("INSERT INTO " + table[0] + " (ORGROLEID, " + table[1] + ", USERID) VALUES (?, ?, ?)", orgRoleId, entityId, user.getLong("id"));
			}
		}
	}

	/**
	 * Imports role holders from the sheet (first row: headers, as in the sample sheet: role name,
	 * e-mail of the user, site or department, site of the department). The mapping names, for each
	 * field (name, email, site_or_department, department_site, description), the header it is read
	 * from; a field not named is read from the sample sheet's header. Each row's user is made holder
	 * of the role at the organisation (no site or department), at the site, or at the department
	 * (of the given site, else of any site); a role not defined yet is defined for that kind of
	 * entity. Rows that cannot be imported go to importxls/roles/failedRolesListWithErrors.csv (with
	 * the reason) and failedRolesList.xls (to be corrected and imported again). Returns the forward
	 * "step3".
	 */
	public String addRolesFromXLS(HttpServletRequest request, String xlsFile, int sheetNo, Sheet sheet, ArrayList<?> headers, Properties mapping) throws Exception
	{
		// Header texts come from the request's resource bundle, the same texts as the sample
		// sheet.
		SDResourceBundle bnd = new SDResourceBundle(request);
		String[] fields = {"name", "email", "site_or_department", "department_site"};
		String[] headerKeys = {"sdp.admin.orgrole.import.key1", "sdp.admin.orgrole.import.key2", "sdp.admin.orgrole.import.xlsheader3", "sdp.admin.orgrole.import.xlsheader4"};
		String[] columns = new String[fields.length];
		for (int i = 0; i < fields.length; i++)
		{
			// A mapping entry names the sheet header of a field; without one the bundle's sample
			// header is used, and the chosen headers also head both failure files.
			columns[i] = mapping.getProperty(fields[i], bnd.getString(headerKeys[i]));
		}
		int added = 0;
		List<String[]> failed = new ArrayList<>();
		// Row 0 holds the headers, so data starts at row 1.
		for (int r = 1; r < sheet.getRows(); r++)
		{
			String[] row = new String[fields.length];
			for (int i = 0; i < fields.length; i++)
			{
				String value = cell(sheet, headers, columns[i], r);
				// A header not in the sheet, or past its last column, reads as an empty cell.
				row[i] = value == null ? "" : value;
			}
			// an empty row, or the sample sheet's row of help texts
			if (String.join("", row).isEmpty() || row[0].equals(bnd.getString("sdp.admin.orgrole.import.key1help")))
			{
				continue;
			}
			// The description has no default header, so it is read only when the mapping names one
			// and is otherwise null.
			String error = addRoleHolder(row[0], row[1], row[2], row[3], cell(sheet, headers, mapping.getProperty("description"), r));
			if (error != null)
			{
				// A failed row keeps its four fields plus the reason, for the CSV.
				failed.add(new String[] {row[0], row[1], row[2], row[3], error});
			}
			else
			{
				added++;
			}
		}
		File dir = new File(SDDataManager.getInstance().getRootDir(), "importxls" + File.separator + "roles");
		// Both files are rewritten on every import, so they show only this run's failures.
		dir.mkdirs();
		try (PrintWriter out = new PrintWriter(new File(dir, "failedRolesListWithErrors.csv"), "UTF-8"))
		{
			// The CSV has the four chosen headers plus Error, then one line per failure in sheet
			// order.
			out.println(String.join(",", columns) + ",Error");
			for (String[] row : failed)
			{
				out.println(String.join(",", row));
			}
		}
		WritableWorkbook workbook = Workbook.createWorkbook(new File(dir, "failedRolesList.xls"));
		WritableSheet failedSheet = workbook.createSheet("Failed Roles", 0);
		// The sheet gets only the four field columns, not the reason, so it can be corrected and
		// imported again under the same headers.
		for (int c = 0; c < columns.length; c++)
		{
			failedSheet.addCell(new Label(c, 0, columns[c]));
			for (int r = 0; r < failed.size(); r++)
			{
				failedSheet.addCell(new Label(c, r + 1, failed.get(r)[c]));
			}
		}
		workbook.write();
		workbook.close();
		// The result page reads these two counts.
		request.setAttribute("addedCount", added);
		request.setAttribute("failedCount", failed.size());
		return "step3";
	}

	/**
	 * Makes the user of the e-mail holder of the role at the organisation, site or department;
	 * the reason when it cannot, else null.
	 */
	private String addRoleHolder(String name, String email, String siteOrDept, String deptSite, String description)
	{
		// Checks run in order and the first failing one returns its message before any change to
		// the database.
		if (name.isEmpty() || email.isEmpty())
		{
			return "Role name and e-mail are mandatory";
		}
		Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(email);
		if (userId == null)
		{
			return "No user with the e-mail " + email;
		}
		String entity = "ORG";
		// The default entity is the lowest organisation id that is not also a site, used when the
		// row names no site or department.
		Long entityId = CoreDB.longValue("SELECT MIN(o.ORG_ID) FROM SDOrganization o WHERE NOT EXISTS (SELECT 1 FROM SiteDefinition s WHERE s.SITEID = o.ORG_ID)");
		if (!siteOrDept.isEmpty())
		{
			String siteSql = "SELECT MIN(s.SITEID) FROM SiteDefinition s JOIN SDOrganization o ON o.ORG_ID = s.SITEID WHERE LOWER(o.NAME) = LOWER(?) AND s.ISDELETED IS NOT TRUE";
			// The name is tried as a site only when no department site is given; with one, the
			// name must be a department.
			Long site = deptSite.isEmpty() ? CoreDB.longValue(siteSql, siteOrDept) : null;
			if (site != null)
			{
				entity = "SITE";
				entityId = site;
			}
			else
			{
				// A department site that names no live site fails the row instead of searching all
				// sites.
				Long deptSiteId = deptSite.isEmpty() ? null : CoreDB.longValue(siteSql, deptSite);
				if (!deptSite.isEmpty() && deptSiteId == null)
				{
					return "No site named " + deptSite;
				}
				entity = "DEPARTMENT";
				// The site id is bound twice: null searches the departments of every site,
				// otherwise only that site's, and the lowest matching id wins. Example: "IT" with
				// department site Main finds IT of Main; with no department site and no site
				// called IT, the first IT department of any site.
				entityId = CoreDB.longValue("SELECT MIN(DEPTID) FROM DepartmentDefinition WHERE LOWER(DEPTNAME) = LOWER(?) AND (CAST(? AS BIGINT) IS NULL OR SITEID = ?)", siteOrDept, deptSiteId, deptSiteId);
				if (entityId == null)
				{
					return "No site or department named " + siteOrDept;
				}
			}
		}
		// Role names match case-insensitively; an unknown role is created with this row's
		// description and entity kind, so the first row naming a role fixes its kind.
		Long roleId = CoreDB.longValue("SELECT MIN(ORGROLEID) FROM OrgRoles WHERE LOWER(NAME) = LOWER(?)", name);
		if (roleId == null)
		{
			roleId = CoreDB.insert("INSERT INTO OrgRoles (NAME, DESCRIPTION, ASSOCIATEDENTITY) VALUES (?, ?, ?) RETURNING ORGROLEID", name, description, entity);
		}
		else if (!entity.equals(CoreDB.value("SELECT ASSOCIATEDENTITY FROM OrgRoles WHERE ORGROLEID = ?", roleId)))
		{
			// An existing role must be of the kind this row resolved to, e.g. a site role given
			// with a department name fails here.
			return "The role " + name + " is not a role of a " + entity.toLowerCase();
		}
		String[] table = HOLDERS.get(entity);
		// Deleting before inserting keeps one holder per role and entity: a second row for the
		// same role and site replaces the first.
		CoreDB.update("DELETE FROM " + table[0] + " WHERE ORGROLEID = ? AND " + table[1] + " = ?", roleId, entityId);
		CoreDB.update("INSERT INTO " + table[0] + " (ORGROLEID, " + table[1] + ", USERID) VALUES (?, ?, ?)", roleId, entityId, userId);
		return null;
	}

	private static String cell(Sheet sheet, ArrayList<?> headers, String header, int row)
	{
		// No header, an unknown header or a column past the sheet's width all give null; found
		// cells are trimmed.
		int column = header == null ? -1 : headers.indexOf(header);
		return column < 0 || column >= sheet.getColumns() ? null : sheet.getCell(column, row).getContents().trim();
	}

	/** The sample sheet of the single-account edition needs no account column. */
	public WritableSheet modifySampleXLSSheet(WritableSheet sheet)
	{
		// Returned unchanged.
		return sheet;
	}
}
