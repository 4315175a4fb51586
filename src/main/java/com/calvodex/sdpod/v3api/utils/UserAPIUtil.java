package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.dto.DTObject;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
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

	/** The user's department (UserDepartment), or null. */
	public Long getDeptIDForUser(Long userId)
	{
		return CoreDB.longValue("SELECT DEPTID FROM UserDepartment WHERE USERID = ? ORDER BY DEPTID LIMIT 1", userId);
	}

	/** The department's site, or null for a department of no site. */
	public Long getSiteIDForDepartment(Long deptId)
	{
		return CoreDB.longValue("SELECT SITEID FROM DepartmentDefinition WHERE DEPTID = ?", deptId);
	}

	/**
	 * The user's short form as a bean of the entity (user, orguser ...): id, name, and of email_id,
	 * phone, mobile, department and is_vipuser those the signed-in user may see; null for no user.
	 */
	public EntityBeanObject getUserPartialData(Long userId, String entityName) throws Exception
	{
		List<Object[]> rows = CoreDB.rows("SELECT u.FIRST_NAME, c.EMAILID, c.LANDLINE, c.MOBILE, d.DEPTID, d.DEPTNAME, s.ISVIPUSER FROM AaaUser u LEFT JOIN SDUser s ON s.USERID = u.USER_ID"
			+ " LEFT JOIN AaaUserContactInfo uc ON uc.USER_ID = u.USER_ID LEFT JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID LEFT JOIN UserDepartment ud ON ud.USERID = u.USER_ID"
			+ " LEFT JOIN DepartmentDefinition d ON d.DEPTID = ud.DEPTID WHERE u.USER_ID = ? ORDER BY c.CONTACTINFO_ID LIMIT 1", userId);
		if (rows.isEmpty())
		{
			return null;
		}
		Object[] r = rows.get(0);
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName(entityName));
		bean.setId(userId);
		bean.put("name", r[0]);
		Set<String> allowed = getAllowedAPIKeys();
		String[] keys = { "email_id", "phone", "mobile" };
		for (int i = 0; i < keys.length; i++)
		{
			if (allowed.contains(keys[i]))
			{
				bean.put(keys[i], r[i + 1] == null ? JSONObject.NULL : r[i + 1]);
			}
		}
		if (allowed.contains("department"))
		{
			bean.put("department", r[4] == null ? JSONObject.NULL : new JSONObject().put("id", r[4].toString()).put("name", r[5]));
		}
		if (allowed.contains("is_vipuser"))
		{
			bean.put("is_vipuser", Boolean.TRUE.equals(r[6]));
		}
		bean.setPartialObject(true);
		return bean;
	}

	/** The fields of the help desk's users that this asset build does not keep (costs, project roles, request approvals). */
	public void removeUnwantedFieldForAEBuild(EntityBeanObject userJSON, String entityName, APIRequest request)
	{
		for (String key : new String[] { "cost_per_hour", "project_roles", "service_request_approver", "sms_mail_id", "is_sdp_approver" })
		{
			userJSON.remove(key);
		}
	}

	/** For a GET: leaves out the fields the signed-in user may not see and adds the profile picture. */
	public void transformEntityJSONForGet(APIRequest request, EntityBeanObject userJSON, Entity entity, ListInfo listInfo) throws Exception
	{
		Set<String> allowed = getAllowedAPIKeys();
		for (String key : CONFIGURABLE_KEYS.keySet())
		{
			if (!allowed.contains(key))
			{
				userJSON.remove(key);
			}
		}
		if (allowed.contains("profile_pic") && userJSON.getId() != null)
		{
			JSONObject picture = getUserProfilePicPath(userJSON.getId(), "thumbnail");
			userJSON.put("profile_pic", picture == null ? JSONObject.NULL : picture);
		}
	}

	/** Whether the list asks for the resigned users (a search of status RESIGNED). */
	public boolean isResignedStatusListView(ListInfo listInfo)
	{
		if (listInfo == null)
		{
			return false;
		}
		JSONObject info = listInfo.getListInfo();
		JSONObject fields = info.optJSONObject("search_fields");
		if (fields != null && "RESIGNED".equalsIgnoreCase(fields.optString("status")))
		{
			return true;
		}
		Object criteria = info.opt("search_criteria");
		JSONArray list = criteria instanceof JSONArray ? (JSONArray) criteria : new JSONArray().put(criteria == null ? new JSONObject() : criteria);
		for (int i = 0; i < list.length(); i++)
		{
			JSONObject c = list.optJSONObject(i);
			if (c != null && "status".equals(c.optString("field")) && "RESIGNED".equalsIgnoreCase(String.valueOf(c.opt("value"))))
			{
				return true;
			}
		}
		return false;
	}

	/** The time as the user's date text (defaultValue when there is none). */
	public String getTimeAsString(Long userId, Long time, String defaultValue, String format)
	{
		return ServiceDeskUtil.getTimeAsString(userId, time, defaultValue, format);
	}

	/** A value as the API gives dates: {value, display_value}. */
	public JSONObject getResultObject(Object value, String displayValue)
	{
		return new JSONObject().put("value", String.valueOf(value)).put("display_value", displayValue);
	}

	/**
	 * Makes the active requesters members of the helpdesk "id" (PortalUsers): all of them, or
	 * those matching requester_conditions, a list of {field: site or department, values: [ids]}.
	 */
	public DTObject associatePortalUsers(JSONObject input)
	{
		StringBuilder sql = new StringBuilder("INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) SELECT DISTINCT s.USERID, ?, 'ACTIVE' FROM SDUser s LEFT JOIN UserDepartment ud ON ud.USERID = s.USERID"
			+ " LEFT JOIN DepartmentDefinition d ON d.DEPTID = ud.DEPTID WHERE s.STATUS = 'ACTIVE' AND NOT EXISTS (SELECT 1 FROM PortalUsers p JOIN PortalTechnicians t ON t.ID = p.ID WHERE p.USERID = s.USERID)");
		List<Object> params = new ArrayList<>();
		params.add(input.getLong("id"));
		JSONArray conditions = input.optJSONArray("requester_conditions");
		for (int i = 0; conditions != null && i < conditions.length(); i++)
		{
			JSONObject condition = conditions.getJSONObject(i);
			String column = "site".equals(condition.optString("field")) ? "d.SITEID" : "department".equals(condition.optString("field")) ? "ud.DEPTID" : null;
			JSONArray values = condition.optJSONArray("values");
			if (column == null || values == null || values.isEmpty())
			{
				return new DTObject(400, "Unknown requester condition: " + condition, null);
			}
			sql.append(i == 0 ? " AND (" : " OR ").append(column).append(" IN (").append(CoreDB.marks(values.length())).append(')');
			for (int j = 0; j < values.length(); j++)
			{
				params.add(values.getLong(j));
			}
		}
		sql.append(conditions != null && !conditions.isEmpty() ? ")" : "").append(" ON CONFLICT DO NOTHING");
		CoreDB.update(sql.toString(), params.toArray());
		return new DTObject(200, null, null);
	}

	/** Rows of the signed-in user's accessible sites, by the site column of the table alias. */
	public Criteria getSiteRestrictedAccessCriteriaForNonTechnicianEntity(String tableAlias, String siteColumn)
	{
		List<Long> sites = TechSiteMappingUtil.getInstance().getAccessibleSites(ServiceDeskUtil.getInstance().getUserId(), null);
		return new Criteria(Column.getColumn(tableAlias, siteColumn), sites.isEmpty() ? new Long[] { -1L } : sites.toArray(new Long[0]), QueryConstants.IN);
	}

	/** Whether the entity is the organization-wide user directory (orguser) rather than a helpdesk's users. */
	public boolean isEsmDirectory(String entityName)
	{
		return "orguser".equals(entityName);
	}

	/** Whether the field (or the field a dotted path such as department.name starts with) may be seen. */
	public boolean isFieldNameExistInAllowedAPIKeys(Set<String> allowedKeys, String fieldName)
	{
		return fieldName != null && allowedKeys.contains(fieldName.split("\\.")[0]);
	}

	/** Whether the technicians' field restriction applies to the signed-in user (a technician who is no administrator, with a restriction set). */
	public boolean applyRestrictionFieldProcess(APIRequest request, boolean forAllowedValues) throws Exception
	{
		return getAllowedAPIKeys().size() < BASE_KEYS.size() + CONFIGURABLE_KEYS.size();
	}

	/** Leaves out of a user in a response the configurable fields that are not allowed. */
	public void removeRestrictedFieldsFromResponse(JSONObject user, boolean forAllowedValues, Set<String> allowedKeys, APIRequest request)
	{
		for (String key : CONFIGURABLE_KEYS.keySet())
		{
			if (!allowedKeys.contains(key))
			{
				user.remove(key);
			}
		}
	}

	/** Collects the columns that the criteria (and its parts) compare. */
	public void getCriteriaList(Criteria criteria, List<Column> columns)
	{
		if (criteria == null)
		{
			return;
		}
		if (criteria.getOperator() != null)
		{
			getCriteriaList(criteria.getLeftCriteria(), columns);
			getCriteriaList(criteria.getRightCriteria(), columns);
		}
		else if (criteria.getColumn() != null)
		{
			columns.add(criteria.getColumn());
		}
	}

	private static boolean isUserAdmin()
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
	}

	private static boolean isOwnRecord(EntityBeanObject user, Long userId)
	{
		return user != null && userId != null && userId.equals(user.getId());
	}

	/** Technicians may read any user (and a user's history); others only their own record. */
	public boolean isAuthorizedForGet(EntityBeanObject user, Entity entity, String operationName)
	{
		return ServiceDeskUtil.getInstance().isTechnician() || (!"history".equals(operationName) && isOwnRecord(user, ServiceDeskUtil.getInstance().getUserId()));
	}

	/** Administrators may delete users, but not themselves. */
	public boolean isAuthorizedForDelete(AuthInfo info, Long userId, Entity entity)
	{
		return isUserAdmin() && !userId.equals(ServiceDeskUtil.getInstance().getUserId());
	}

	/** Administrators may edit any user, everybody his own record. */
	public boolean isAuthorizedForUpdate(EntityBeanObject user, Long userId, AuthInfo info, APIRequest request)
	{
		return isUserAdmin() || isOwnRecord(user, userId);
	}

	public boolean isAuthorizedForAdd(AuthInfo info)
	{
		return isUserAdmin();
	}

	/** A user picked in another record's user field: technicians may pick anybody, requesters themselves. */
	public boolean validateAllowedValueCall(EntityBeanObject user, Long userId, AuthInfo info, String entityName)
	{
		return ServiceDeskUtil.getInstance().isTechnician() || user == null || isOwnRecord(user, userId);
	}

	/** Attachments of a user may be changed by administrators and by the user himself. */
	public boolean validateRoleForAttachment(EntityBeanObject user, APIRequest request, Long userId, AuthInfo info, String entityName) throws SDPAPIException
	{
		if (!isUserAdmin() && !isOwnRecord(user, userId))
		{
			throw new SDPAPIException("sdp.common.noprivilege", 4002);
		}
		return true;
	}

	/** Marks the history form with the source the user data came from (csv, ad, azure). */
	public void setOperationMode(AddCIForm form, String dataFrom)
	{
		if ("csv".equalsIgnoreCase(dataFrom))
		{
			form.setDataFromCSVFile(true);
		}
		else if ("ad".equalsIgnoreCase(dataFrom))
		{
			form.setDataFromADImport(true);
		}
		else if ("azure".equalsIgnoreCase(dataFrom))
		{
			form.setDataFromAzureADImport(true);
		}
	}

	/** Leaves out the help desk tables that this asset build has no use for (request approvers, managers). */
	public void removeTablesForAEbuild(List<?> tables)
	{
		tables.removeIf(table -> "SRApproverDetails".equals(table) || "UserManager".equals(table));
	}

	/** The users of the thread's helpdesk (AaaUser rows); the organization directory (orguser) holds everybody. */
	private static Criteria helpdeskUsers(Entity entity, Criteria criteria)
	{
		if (entity != null && "orguser".equals(entity.getName()))
		{
			return criteria;
		}
		Criteria users = MDHSettings.getInstance().getUserCriteria("AaaUser");
		return criteria == null ? users : criteria.and(users);
	}

	/** The users a user field may take: the helpdesk's users. */
	public Criteria getBaseCriteriaForAllowedValues(Criteria criteria, Entity referringEntity, Field referringField, ArrayList<Join> joins, Object thisEntityData, APIRequest request, Entity entity)
	{
		return helpdeskUsers(entity, criteria);
	}

	/** Lists of users cover the helpdesk's users. */
	public void applyScopingRulesForSelectQuery(SelectQuery query, Entity entity, APIRequest request)
	{
		query.setCriteria(helpdeskUsers(entity, query.getCriteria()));
	}

	/** A single user is read from the helpdesk's users too. */
	public Criteria modifyGetQuery(Criteria criteria, SelectQuery query, List<String> tables, Entity entity, EntityOperation operation)
	{
		return helpdeskUsers(entity, criteria);
	}

	/** Users suggested for a user field: the active users of the helpdesk. */
	public Criteria getCriteriaForUserSuggestion()
	{
		return helpdeskUsers(null, null);
	}

	/** Users by a further mail address: equal to the value (not equal: the others), or containing it (like, contains). */
	public Criteria getCriteriaForSecondaryEmailIDs(Object value, int comparator, Entity entity)
	{
		boolean partial = comparator == QueryConstants.LIKE || comparator == QueryConstants.CONTAINS || comparator == QueryConstants.NOT_LIKE;
		List<Long> users = CoreDB.column("SELECT DISTINCT USERID FROM RequesterEMailIDs WHERE LOWER(EMAILID) " + (partial ? "LIKE" : "=") + " LOWER(?)", partial ? "%" + value + "%" : String.valueOf(value));
		return userIdCriteria(users, comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_LIKE);
	}

	/** Users by a role of their account (role name or id); not equal: the users without it. */
	public Criteria getCriteriaForAssociatedRoles(Object value, int comparator, Field field)
	{
		List<Long> users = CoreDB.column("SELECT DISTINCT l.USER_ID FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN SDAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID"
			+ " JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE r.NAME = ? OR CAST(r.ROLE_ID AS VARCHAR) = ?", String.valueOf(value), String.valueOf(value));
		return userIdCriteria(users, comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_IN);
	}

	private static Criteria userIdCriteria(List<Long> users, boolean negate)
	{
		Long[] ids = users.isEmpty() ? new Long[] { -1L } : users.toArray(new Long[0]);
		return new Criteria(Column.getColumn("AaaUser", "USER_ID"), ids, negate ? QueryConstants.NOT_IN : QueryConstants.IN);
	}

	/** Deletes the user (a technician as technician) with his rows in the thread's helpdesk. */
	public void deleteUser(DataObject userDO, APIRequest request, Entity entity) throws Exception
	{
		Long userId = (Long) userDO.getFirstValue("AaaUser", "USER_ID");
		UserAdminUtil.getInstance().deleteUserDetails(userId, UserAdminUtil.getInstance().isTechnician(userId) ? "SDCrew" : "SDUser");
	}
}
