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
 * see every field), role ids, the helpdesks in which users are technicians, and a user's
 * membership of a helpdesk (PortalUsers, PortalTechnicians).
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
}
