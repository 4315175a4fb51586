package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the user entity: the user fields a signed-in technician may see (the technicians'
 * field restriction of the security settings, UserFieldSettings: "all" hides every configurable
 * field, "include" hides the listed ones, "exclude" hides all but the listed ones; administrators
 * see every field), role ids, the helpdesks in which users are technicians, a user's
 * membership of a helpdesk (PortalUsers, PortalTechnicians), the users offered by drop-downs
 * and the technicians waiting for the endpoint-management sync.
 */
public class UserAPIUtil
{
	private static final UserAPIUtil INSTANCE = new UserAPIUtil();
	/** The user fields that are always shown. */
	private static final List<String> BASE_KEYS = Arrays.asList("id", "name", "first_name", "last_name", "is_technician", "site", "user_scope");
	/** The user fields that the technicians' field restriction can hide, with their display names. */
	private static final Map<String, String> CONFIGURABLE_KEYS = new LinkedHashMap<>();
	static
	{
		CONFIGURABLE_KEYS.put("email_id", "Email");
		CONFIGURABLE_KEYS.put("employee_id", "Employee ID");
		CONFIGURABLE_KEYS.put("department", "Department");
		CONFIGURABLE_KEYS.put("phone", "Phone");
		CONFIGURABLE_KEYS.put("mobile", "Mobile");
		CONFIGURABLE_KEYS.put("job_title", "Job title");
		CONFIGURABLE_KEYS.put("reporting_to", "Reporting to");
		CONFIGURABLE_KEYS.put("is_vipuser", "VIP user");
		CONFIGURABLE_KEYS.put("profile_pic", "Profile picture");
	}

	public static UserAPIUtil getInstance()
	{
		return INSTANCE;
	}

	/** The configurable user fields (API key to display name); the kind ("techRestrictedFields") names the restriction they serve. */
	public Map<String, String> getConfigurableAPIKeysToDisplayName(String kind)
	{
		return new LinkedHashMap<>(CONFIGURABLE_KEYS);
	}

	/** Every UserFieldSettings row. */
	public DataObject getUserFieldSettingsCacheDo() throws Exception
	{
		return DataAccessUtil.getInstance().get("UserFieldSettings", (Criteria) null);
	}

	/** The user fields that the signed-in user may see. */
	public Set<String> getAllowedAPIKeys() throws Exception
	{
		Set<String> keys = new LinkedHashSet<>(BASE_KEYS);
		keys.addAll(CONFIGURABLE_KEYS.keySet());
		ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
		if (sd.getUserId() == null || !sd.isTechnician() || sd.isUserContainsRole("SDAdmin") || sd.isUserContainsRole("SDOrgAdmin"))
		{
			return keys;
		}
		List<Object[]> rows = CoreDB.rows("SELECT RESTRICTED_TYPE, RESTRICTED_FIELDS FROM UserFieldSettings WHERE USER_TYPE = 'Technician' AND RESTRICTED_TYPE IS NOT NULL ORDER BY ID LIMIT 1");
		if (rows.isEmpty())
		{
			return keys;
		}
		String type = (String) rows.get(0)[0];
		Set<String> listed = new HashSet<>(Arrays.asList(rows.get(0)[1] == null ? new String[0] : ((String) rows.get(0)[1]).split(",")));
		for (String key : CONFIGURABLE_KEYS.keySet())
		{
			if ("all".equals(type) || ("include".equals(type) && listed.contains(key)) || ("exclude".equals(type) && !listed.contains(key)))
			{
				keys.remove(key);
			}
		}
		return keys;
	}

	public boolean isFieldAllowedBasedOnRestriction(String key) throws Exception
	{
		return getAllowedAPIKeys().contains(key);
	}

	public Long getRoleId(String roleName)
	{
		return CoreDB.longValue("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", roleName);
	}

	/** Keeps the technician for the next sync to the endpoint-management server (SDPDCTechnicianSyncBacklog), once. */
	public void addUserToDCBacklog(Long userId)
	{
		CoreDB.update("INSERT INTO SDPDCTechnicianSyncBacklog (USERID) VALUES (?) ON CONFLICT DO NOTHING", userId);
	}

	/** For each user id (as key, always present), the ids of the helpdesks in which the user is an active technician. */
	public JSONObject getPortalTechnicianHelpDeskIDs(List<Long> userIds)
	{
		JSONObject result = new JSONObject();
		for (Long userId : userIds)
		{
			result.put(userId.toString(), new JSONArray());
		}
		if (!userIds.isEmpty())
		{
			for (Object[] row : CoreDB.rows("SELECT p.USERID, p.HELPDESKID FROM PortalUsers p JOIN PortalTechnicians t ON t.ID = p.ID WHERE p.STATUS = 'ACTIVE' AND p.USERID IN (" + CoreDB.marks(userIds.size()) + ") ORDER BY p.HELPDESKID", userIds.toArray()))
			{
				result.getJSONArray(row[0].toString()).put(((Number) row[1]).longValue());
			}
		}
		return result;
	}

	/** The user's stored picture ({"content-url": path}), or null when there is none. */
	public JSONObject getUserProfilePicPath(Long userId, String type)
	{
		String path = CoreDB.value("SELECT FILE_PATH FROM UserProfilePic WHERE USERID = ?", userId);
		return path == null ? null : new JSONObject().put("content-url", path);
	}

	/**
	 * After a user's details were deleted in the thread's helpdesk: a technician is no longer a
	 * technician there, and with isPortalDelete the user leaves the helpdesk altogether.
	 */
	public void handlePortalUserChanges(String userType, Long userId, boolean isPortalDelete)
	{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		if ("Technician".equalsIgnoreCase(userType) || isPortalDelete)
		{
			CoreDB.update("DELETE FROM PortalTechnicians WHERE ID IN (SELECT ID FROM PortalUsers WHERE USERID = ? AND HELPDESKID = ?)", userId, helpdeskId);
		}
		if (isPortalDelete)
		{
			CoreDB.update("DELETE FROM PortalUsers WHERE USERID = ? AND HELPDESKID = ?", userId, helpdeskId);
		}
	}

	/** The rows that make the user a member of the helpdesk (a new active PortalUsers row), to be added by the caller. */
	public DataObject addUserCIDetails(Long userId, Long helpdeskId) throws Exception
	{
		WritableDataObject dob = new WritableDataObject();
		Row row = new Row("PortalUsers");
		row.set("USERID", userId);
		row.set("HELPDESKID", helpdeskId);
		row.set("STATUS", "ACTIVE");
		dob.addRow(row);
		return dob;
	}

	/**
	 * Takes the user out of the thread's helpdesk again (the membership that addUserCIDetails
	 * gave); userTable names the user table (SDUser) and deleteCount the number of users asked for.
	 */
	public void deleteUserDetails1(Long userId, String userTable, Long deleteCount, boolean isTechnician)
	{
		handlePortalUserChanges(isTechnician ? "Technician" : "Requester", userId, true);
	}

	/**
	 * Active users for a drop-down: {id, name, email, employeeId, deptName} (fields the signed-in
	 * user may not see left out), ordered by name, perPage from pagesToSkip pages on. ids: only
	 * these users; searchTerm: name, or the fields named in searchOptions (email, employee_id);
	 * siteId / deptId: users of that site / department; excludeTech: requesters only;
	 * addLoggedInTech: the signed-in user first. The access, site-filter and parent-entity
	 * arguments narrow nothing in the single-site edition.
	 */
	public JSONArray getAllUserToSelect(String[] ids, String searchTerm, int perPage, int pagesToSkip, Long siteId, Long deptId, boolean restrictAccess, String siteFilterBehaviour,
		List<String> searchOptions, boolean excludeTech, String entityName, String parentEntityName, Long parentEntityId, boolean addLoggedInTech) throws Exception
	{
		StringBuilder sql = new StringBuilder("SELECT u.USER_ID, u.FIRST_NAME, (SELECT MIN(c.EMAILID) FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE uc.USER_ID = u.USER_ID),"
			+ " s.EMPLOYEEID, d.DEPTNAME FROM AaaUser u JOIN SDUser s ON s.USERID = u.USER_ID LEFT JOIN UserDepartment ud ON ud.USERID = u.USER_ID LEFT JOIN DepartmentDefinition d ON d.DEPTID = ud.DEPTID"
			+ " WHERE COALESCE(s.STATUS, 'ACTIVE') = 'ACTIVE'");
		List<Object> params = new java.util.ArrayList<>();
		if (ids != null && ids.length > 0)
		{
			sql.append(" AND u.USER_ID IN (").append(CoreDB.marks(ids.length)).append(')');
			for (String id : ids)
			{
				params.add(Long.valueOf(id.trim()));
			}
		}
		if (searchTerm != null && !searchTerm.trim().isEmpty())
		{
			String like = "%" + searchTerm.trim().toLowerCase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
			sql.append(" AND (LOWER(u.FIRST_NAME) LIKE ?");
			params.add(like);
			if (searchOptions != null && searchOptions.contains("email") && isFieldAllowedBasedOnRestriction("email_id"))
			{
				sql.append(" OR EXISTS (SELECT 1 FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE uc.USER_ID = u.USER_ID AND LOWER(c.EMAILID) LIKE ?)");
				params.add(like);
			}
			if (searchOptions != null && searchOptions.contains("employee_id") && isFieldAllowedBasedOnRestriction("employee_id"))
			{
				sql.append(" OR LOWER(s.EMPLOYEEID) LIKE ?");
				params.add(like);
			}
			sql.append(')');
		}
		if (siteId != null)
		{
			sql.append(" AND d.SITEID = ?");
			params.add(siteId);
		}
		if (deptId != null)
		{
			sql.append(" AND ud.DEPTID = ?");
			params.add(deptId);
		}
		if (excludeTech)
		{
			sql.append(" AND NOT EXISTS (SELECT 1 FROM PortalUsers p JOIN PortalTechnicians t ON t.ID = p.ID WHERE p.USERID = u.USER_ID)");
		}
		Long me = ServiceDeskUtil.getInstance().getUserId();
		if (addLoggedInTech && me != null)
		{
			sql.append(" ORDER BY CASE WHEN u.USER_ID = ? THEN 0 ELSE 1 END, LOWER(u.FIRST_NAME), u.USER_ID");
			params.add(me);
		}
		else
		{
			sql.append(" ORDER BY LOWER(u.FIRST_NAME), u.USER_ID");
		}
		sql.append(" LIMIT ? OFFSET ?");
		params.add(perPage);
		params.add(Math.max(pagesToSkip, 0) * perPage);
		Set<String> allowed = getAllowedAPIKeys();
		JSONArray users = new JSONArray();
		Set<Object> seen = new HashSet<>();
		for (Object[] r : CoreDB.rows(sql.toString(), params.toArray()))
		{
			if (!seen.add(r[0]))
			{
				continue;
			}
			JSONObject user = new JSONObject().put("id", r[0]).put("name", r[1]);
			if (allowed.contains("email_id"))
			{
				user.put("email", r[2] == null ? JSONObject.NULL : r[2]);
			}
			if (allowed.contains("employee_id"))
			{
				user.put("employeeId", r[3] == null ? JSONObject.NULL : r[3]);
			}
			if (allowed.contains("department"))
			{
				user.put("deptName", r[4] == null ? JSONObject.NULL : r[4]);
			}
			users.put(user);
		}
		return users;
	}
}
