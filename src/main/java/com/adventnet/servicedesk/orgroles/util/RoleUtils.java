package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.CoreDB;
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
import jxl.write.WritableSheet;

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
		String[] table = HOLDERS.get(String.valueOf(CoreDB.<String>value("SELECT ASSOCIATEDENTITY FROM OrgRoles WHERE ORGROLEID = ?", orgRoleId)));
		if (table == null)
		{
			return holders;
		}
		String entityMatch = table[1].equals("ORG_ID") ? "COALESCE(CAST(? AS BIGINT), a.ORG_ID) = a.ORG_ID" : "a." + table[1] + " IS NOT DISTINCT FROM ?";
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
			for (Long id : CoreDB.<Long>column("SELECT ROLE_ID FROM AaaRole WHERE NAME = ? UNION SELECT i.ROLE_ID FROM AaaImpliedRole i JOIN AaaRole r ON r.ROLE_ID = i.IMPLIED_ROLE_ID WHERE r.NAME = ?", name, name))
			{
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
		String[] table = HOLDERS.get(entity.toUpperCase());
		JSONArray roles = data.optJSONArray("role_associations");
		if (roles == null)
		{
			return;
		}
		for (int i = 0; i < roles.length(); i++)
		{
			JSONObject role = roles.getJSONObject(i);
			long orgRoleId = role.getJSONObject("org_role").getLong("id");
			CoreDB.update("DELETE FROM " + table[0] + " WHERE ORGROLEID = ? AND " + table[1] + " = ?", orgRoleId, entityId);
			JSONObject user = role.optJSONObject("user");
			if (user != null && user.has("id"))
			{
				CoreDB.update("INSERT INTO " + table[0] + " (ORGROLEID, " + table[1] + ", USERID) VALUES (?, ?, ?)", orgRoleId, entityId, user.getLong("id"));
			}
		}
	}

	/**
	 * Imports roles from the sheet (first row: headers). The mapping names, for each role field
	 * (name, description, associated_entity), the header it is read from. Rows that cannot be
	 * added go to importxls/roles/failedRolesList.csv. Returns the forward "step4".
	 */
	public String addRolesFromXLS(HttpServletRequest request, String xlsFile, int sheetNo, Sheet sheet, ArrayList<?> headers, Properties mapping) throws Exception
	{
		int added = 0;
		List<String> failed = new ArrayList<>();
		for (int r = 1; r < sheet.getRows(); r++)
		{
			String name = cell(sheet, headers, mapping.getProperty("name"), r);
			String description = cell(sheet, headers, mapping.getProperty("description"), r);
			String entity = cell(sheet, headers, mapping.getProperty("associated_entity"), r);
			entity = entity == null || entity.isEmpty() ? "ORG" : entity.toUpperCase();
			if (name == null || name.isEmpty() || CoreDB.longValue("SELECT COUNT(*) FROM OrgRoles WHERE LOWER(NAME) = LOWER(?)", name) > 0 || !List.of("ORG", "SITE", "REGION", "DEPARTMENT", "GROUP").contains(entity))
			{
				failed.add(name + "," + entity);
				continue;
			}
			CoreDB.update("INSERT INTO OrgRoles (NAME, DESCRIPTION, ASSOCIATEDENTITY) VALUES (?, ?, ?)", name, description, entity);
			added++;
		}
		File dir = new File(SDDataManager.getInstance().getRootDir(), "importxls" + File.separator + "roles");
		dir.mkdirs();
		try (PrintWriter out = new PrintWriter(new File(dir, "failedRolesList.csv"), "UTF-8"))
		{
			out.println("Name,Associated Entity");
			failed.forEach(out::println);
		}
		request.setAttribute("addedCount", added);
		request.setAttribute("failedCount", failed.size());
		return "step4";
	}

	private static String cell(Sheet sheet, ArrayList<?> headers, String header, int row)
	{
		int column = header == null ? -1 : headers.indexOf(header);
		return column < 0 || column >= sheet.getColumns() ? null : sheet.getCell(column, row).getContents().trim();
	}

	/** The sample sheet of the single-account edition needs no account column. */
	public WritableSheet modifySampleXLSSheet(WritableSheet sheet)
	{
		return sheet;
	}
}
