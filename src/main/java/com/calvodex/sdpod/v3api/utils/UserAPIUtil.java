package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.dto.DTObject;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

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
	/** The user fields that SDUser holds beside the name (the names, job title, directory id and DN that an import sends), with their columns. */
	private static final String[][] SDUSER_KEYS = {{"first_name", "FIRSTNAME"}, {"middle_name", "MIDDLENAME"}, {"last_name", "LASTNAME"}, {"jobtitle", "JOBTITLE"}, {"ldap_id", "LDAP_ID"}, {"dn", "USER_DN"}};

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
		// The mail address is kept in the user's contact info, two tables away from the user's row.
		if (allowed.contains("email_id") && userJSON.getId() != null && entity.getFieldByName("email_id") != null)
		{
			userJSON.put("email_id", getUserPartialData(userJSON.getId(), entity.getName()).opt("email_id"));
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
		// then the user itself, as the default handler deletes an entity's row (SDUser goes with it by its foreign key)
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
	}

	/** The users of the request: its id, or the ids it was given. */
	private static List<Long> requestUserIds(APIRequest request)
	{
		List<Long> ids = new ArrayList<>();
		if (request.entityId != null)
		{
			ids.add(request.entityId);
		}
		else if (request.inputData != null && request.inputData.getEntityIDs() != null)
		{
			ids.addAll(Arrays.asList(request.inputData.getEntityIDs()));
		}
		return ids;
	}

	private static JSONObject status(boolean success, String message)
	{
		JSONObject status = new JSONObject().put("status", success ? "success" : "failed").put("status_code", success ? 2000 : 4000);
		return new JSONObject().put("response_status", message == null ? status : status.put("messages", new JSONArray().put(new JSONObject().put("message", message))));
	}

	private static APIResult result(String name, Object data)
	{
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name, false);
		if (data instanceof JSONArray)
		{
			er.setData((JSONArray) data);
		}
		else
		{
			er.setData((JSONObject) data);
		}
		return new APIResult(er);
	}

	private static void requireAdmin() throws SDPAPIException
	{
		if (!isUserAdmin())
		{
			throw new SDPAPIException("sdp.common.noprivilege", 4002);
		}
	}

	/** The helpdesk of the thread, or the default one. */
	private static Long helpdesk()
	{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		return helpdeskId == null ? MDHSettings.getInstance().getDefaultHelpdeskId() : helpdeskId;
	}

	/** The users listed to acknowledge their membership: those associated to the helpdesk and still pending. */
	public Criteria getCriteriaForAssociatedUsers()
	{
		return userIdCriteria(CoreDB.column("SELECT USERID FROM PortalUsers WHERE HELPDESKID = ? AND STATUS = 'PENDING'", helpdesk()), false);
	}

	/** The CI attributes (ci_attributes) are no column of the user tables: they are left out of the fields asked from the query. */
	public List<String> removeCIAttFromFieldsRequired(List<String> fields)
	{
		List<String> kept = new ArrayList<>(fields);
		kept.removeIf(field -> field.startsWith("ci_attributes"));
		return kept;
	}

	/** Leaves out the columns of the tables that the asset build has no use for (see removeTablesForAEbuild). */
	public void removeColumnsForAEBuild(SelectQuery query)
	{
		for (Column column : new ArrayList<>(query.getSelectColumns()))
		{
			String alias = column.getTableAlias();
			if (alias != null && (alias.endsWith("SRApproverDetails") || alias.endsWith("UserManager")))
			{
				query.removeSelectColumn(column);
			}
		}
	}

	/** A new user: created now, his help desk name taken from the account name. */
	public void userAddHandler(DataObject userDO, APIRequest request, Entity entity) throws Exception
	{
		if (userDO.containsTable("AaaUser") && userDO.getFirstRow("AaaUser").get("CREATEDTIME") == null)
		{
			userDO.getFirstRow("AaaUser").set("CREATEDTIME", System.currentTimeMillis());
		}
		EntityBeanObject input = request.inputData.getCurrentBeanObject();
		if (userDO.containsTable("AaaUser") && !userDO.containsTable("SDUser"))
		{
			// the user of the help desk: his SDUser row and his membership of the thread's help desk
			Object userId = userDO.getFirstRow("AaaUser").get("USER_ID");
			Row sdUser = new Row("SDUser");
			sdUser.set("USERID", userId);
			sdUser.set("FIRSTNAME", userDO.getFirstRow("AaaUser").get("FIRST_NAME"));
			sdUser.set("EMPLOYEEID", input == null || input.optString("employee_id").isEmpty() ? null : input.optString("employee_id"));
			sdUser.set("STATUS", input == null || input.optString("status").isEmpty() ? "ACTIVE" : input.optString("status"));
			userDO.addRow(sdUser);
			if (input != null)
			{
				for (String[] key : SDUSER_KEYS)
				{
					if (input.has(key[0]))
					{
						sdUser.set(key[1], value(entity, input, key[0]));
					}
				}
				Object[] contactValues = {value(entity, input, "email_id"), value(entity, input, "phone"), value(entity, input, "mobile")};
				if (contactValues[0] != null || contactValues[1] != null || contactValues[2] != null)
				{
					Row contact = new Row("AaaContactInfo");
					contact.set("EMAILID", contactValues[0]);
					contact.set("LANDLINE", contactValues[1]);
					contact.set("MOBILE", contactValues[2]);
					userDO.addRow(contact);
					Row userContact = new Row("AaaUserContactInfo");
					userContact.set("USER_ID", userId);
					userContact.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
					userDO.addRow(userContact);
				}
				if (input.optJSONObject("department") != null)
				{
					Row department = new Row("UserDepartment");
					department.set("USERID", userId);
					department.set("DEPTID", input.getJSONObject("department").getLong("id"));
					userDO.addRow(department);
				}
			}
			Row portalUser = new Row("PortalUsers");
			portalUser.set("USERID", userId);
			portalUser.set("HELPDESKID", helpdesk());
			portalUser.set("STATUS", "ACTIVE");
			userDO.addRow(portalUser);
		}
		String loginName = input == null ? "" : input.optString("login_name");
		if (!loginName.isEmpty() && userDO.containsTable("AaaUser"))
		{
			refuseLoginInUse(loginName, null);
			// the login of the new user (with its password) in the tables the sign-in reads
			Row login = new Row("AaaLogin");
			login.set("USER_ID", userDO.getFirstRow("AaaUser").get("USER_ID"));
			login.set("NAME", loginName);
			login.set("DOMAINNAME", "-");
			userDO.addRow(login);
			Row account = new Row("AaaAccount");
			account.set("LOGIN_ID", login.get("LOGIN_ID"));
			account.set("SERVICE_ID", CoreDB.longValue("SELECT MIN(SERVICE_ID) FROM AaaAccount"));
			userDO.addRow(account);
			if (!input.optString("password").isEmpty())
			{
				String salt = BCrypt.gensalt(12);
				Row password = new Row("AaaPassword");
				password.set("PASSWORD", AuthUtil.getEncryptedPassword(input.optString("password"), salt, "bcrypt"));
				password.set("SALT", salt);
				password.set("ALGORITHM", "bcrypt");
				password.set("PASSWDPROFILE_ID", CoreDB.longValue("SELECT MIN(PASSWDPROFILE_ID) FROM AaaPasswordProfile"));
				password.set("CREATEDTIME", System.currentTimeMillis());
				userDO.addRow(password);
				Row accountPassword = new Row("AaaAccPassword");
				accountPassword.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
				accountPassword.set("PASSWORD_ID", password.get("PASSWORD_ID"));
				userDO.addRow(accountPassword);
			}
		}
		userUpdateHandler(request, userDO, entity);
	}

	/**
	 * A changed login name or password of an existing user, stored where the sign-in reads them
	 * (AaaLogin; a new AaaPassword of the login's account).
	 */
	private void updateLogin(APIRequest request) throws Exception
	{
		EntityBeanObject input = request.inputData.getCurrentBeanObject();
		Long userId = request.entityId;
		if (input == null || userId == null)
		{
			return;
		}
		if (!input.optString("login_name").isEmpty())
		{
			refuseLoginInUse(input.optString("login_name"), userId);
			CoreDB.update("UPDATE AaaLogin SET NAME = ? WHERE USER_ID = ?", input.optString("login_name"), userId);
		}
		List<Object[]> login = CoreDB.rows("SELECT NAME, DOMAINNAME FROM AaaLogin WHERE USER_ID = ? ORDER BY LOGIN_ID LIMIT 1", userId);
		if (!input.optString("password").isEmpty() && !login.isEmpty())
		{
			// the password-reset link (no one signed in) sets it; others use the change-password operation
			if (!isUserAdmin() && !"true".equals(request.getTransientValue("isForgotPassword")))
			{
				throw new SDPAPIException("sdp.common.noprivilege", 4002);
			}
			AuthUtil.changePasswordForUser((String) login.get(0)[0], "System", null, input.optString("password"), (String) login.get(0)[1]);
		}
	}

	/**
	 * The mail, phone and mobile given (null: left as stored) on the user's contact information,
	 * which is made for him when he has none.
	 */
	public static void setContactInfo(Long userId, Object email, Object phone, Object mobile)
	{
		if (email != null || phone != null || mobile != null)
		{
			Long contactId = CoreDB.longValue("SELECT CONTACTINFO_ID FROM AaaUserContactInfo WHERE USER_ID = ?", userId);
			if (contactId == null)
			{
				contactId = CoreDB.insert("INSERT INTO AaaContactInfo DEFAULT VALUES RETURNING CONTACTINFO_ID");
				CoreDB.update("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?)", userId, contactId);
			}
			CoreDB.update("UPDATE AaaContactInfo SET EMAILID = COALESCE(?, EMAILID), LANDLINE = COALESCE(?, LANDLINE), MOBILE = COALESCE(?, MOBILE) WHERE CONTACTINFO_ID = ?", email, phone, mobile, contactId);
		}
	}

	/**
	 * A login name is one user's: the sign-in finds it by name, whatever its case, so a name that
	 * another user (any user, for a new one) signs in with is refused as a duplicate.
	 */
	private static void refuseLoginInUse(String loginName, Long userId) throws SDPAPIException
	{
		if (CoreDB.longValue("SELECT COUNT(*) FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) AND COALESCE(DOMAINNAME, '-') = '-' AND USER_ID IS DISTINCT FROM CAST(? AS BIGINT)", loginName, userId) > 0)
		{
			throw new SDPAPIException(4008, "login_name");
		}
	}

	/** The value of the field given in the record, as its column stores it; null when not given. */
	private static Object value(Entity entity, EntityBeanObject input, String key)
	{
		return input.isNull(key) ? null : entity.getFieldByName(key).getFieldType().valueOf(entity.getFieldByName(key), input.get(key));
	}

	/**
	 * The fields of an existing user that SDUser, his contact information and his department
	 * hold, as the record gives them (an import's update of a user read again from the directory).
	 */
	private void updateUserDetails(APIRequest request, Entity entity)
	{
		EntityBeanObject input = request.inputData.getCurrentBeanObject();
		Long userId = request.entityId;
		if (input == null || userId == null)
		{
			return;
		}
		for (String[] key : SDUSER_KEYS)
		{
			if (input.has(key[0]))
			{
				CoreDB.update("UPDATE SDUser SET " + key[1] + " = ? WHERE USERID = ?", value(entity, input, key[0]), userId);
			}
		}
		setContactInfo(userId, value(entity, input, "email_id"), value(entity, input, "phone"), value(entity, input, "mobile"));
		if (input.optJSONObject("department") != null)
		{
			CoreDB.update("DELETE FROM UserDepartment WHERE USERID = ?", userId);
			CoreDB.update("INSERT INTO UserDepartment (USERID, DEPTID) VALUES (?, ?)", userId, input.getJSONObject("department").getLong("id"));
		}
	}

	/**
	 * Keeps the help desk name of the user (SDUser.FIRSTNAME) equal to his first name when the
	 * record gives one, else to the account name.
	 */
	public void userUpdateHandler(APIRequest request, DataObject userDO, Entity entity) throws Exception
	{
		if (request.operation == EntityOperation.UPDATE)
		{
			updateLogin(request);
			updateUserDetails(request, entity);
		}
		if (userDO.containsTable("AaaUser") && userDO.containsTable("SDUser"))
		{
			Row sdUser = userDO.getFirstRow("SDUser");
			EntityBeanObject input = request.inputData.getCurrentBeanObject();
			Object name = input != null && input.has("first_name") ? value(entity, input, "first_name") : userDO.getFirstRow("AaaUser").get("FIRST_NAME");
			if (name != null && !name.equals(sdUser.get("FIRSTNAME")))
			{
				sdUser.set("FIRSTNAME", name);
				userDO.updateRow(sdUser);
			}
		}
	}

	/** Marks in the user's JSON whether he is a technician. */
	public void convertTOJSON(EntityBeanObject userJSON, APIRequest request, DataObject userDO, Entity entity)
	{
		if (userJSON != null && userJSON.getId() != null && !isEsmDirectory(entity.getName()))
		{
			userJSON.put("is_technician", UserAdminUtil.getInstance().isTechnician(userJSON.getId()));
		}
	}

	/** Records the addition of the user in the history of his CI; the rows to merge are none. */
	public DataObject handleHistoryForAddOperation(AddCIForm form, Object userId, String name) throws Exception
	{
		CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, Long.valueOf(userId.toString()), "SDUser", 1, System.currentTimeMillis(), new ArrayList<>(Arrays.asList(name + " added", "sdp.history.manual")), null);
		return new WritableDataObject();
	}

	/** The assets (associated_assets) or software licences (software_licenses) owned by the user. */
	public APIResult fetchUserAssociationDetails(String type, APIRequest request) throws Exception
	{
		Long userId = request.entityId;
		if (userId == null)
		{
			throw new SDPAPIException("sdp.api.entity.notfound", 4007);
		}
		String sql = "SELECT r.RESOURCEID, r.RESOURCENAME FROM Resources r JOIN ResourceOwner o ON o.RESOURCEID = r.RESOURCEID WHERE o.USERID = ?"
			+ ("software_licenses".equals(type) ? " AND r.RESOURCEID IN (SELECT RESOURCEID FROM SoftwareLicenses)" : " AND r.RESOURCEID NOT IN (SELECT RESOURCEID FROM SoftwareLicenses)") + " ORDER BY r.RESOURCEID";
		JSONArray items = new JSONArray();
		for (Object[] r : CoreDB.rows(sql, userId))
		{
			items.put(new JSONObject().put("id", r[0].toString()).put("name", r[1]));
		}
		return result(type, items);
	}

	/** The history of the user's CI (the given user, or all users' for an administrator), newest first. */
	public JSONArray getCIHistoryJSON(APIRequest request, Entity entity)
	{
		Long userId = request.inputData == null ? null : request.inputData.getEntityId();
		List<Object[]> rows = userId == null
			? CoreDB.rows("SELECT h.HISTORYID, h.OPERATION, h.OPERATIONTIME, h.OPERATOR, h.TABLENAME, h.DESCRIPTION FROM CIHistory h JOIN SDUser s ON s.CIID = h.CIID ORDER BY h.OPERATIONTIME DESC, h.HISTORYID DESC")
			: CoreDB.rows("SELECT h.HISTORYID, h.OPERATION, h.OPERATIONTIME, h.OPERATOR, h.TABLENAME, h.DESCRIPTION FROM CIHistory h WHERE h.CIID = ? ORDER BY h.OPERATIONTIME DESC, h.HISTORYID DESC", CMDBUtil.getInstance().getCIIDForUser(userId));
		JSONArray history = new JSONArray();
		String[] operations = { "", "add", "update", "delete" };
		for (Object[] r : rows)
		{
			int operation = ((Number) r[1]).intValue();
			history.put(new JSONObject().put("id", r[0].toString()).put("operation", operation > 0 && operation < 4 ? operations[operation] : String.valueOf(operation))
				.put("time", getResultObject(r[2], ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), r[2] == null ? null : ((Number) r[2]).longValue(), "-")))
				.put("by", r[3] == null ? JSONObject.NULL : r[3].toString()).put("table", r[4]).put("description", r[5]));
		}
		return history;
	}

	/** Makes the users technicians of the thread's helpdesk (members first where they are not); administrators only. */
	public APIResult changeAsTechnicianHandler(APIRequest request) throws Exception
	{
		requireAdmin();
		JSONArray changed = new JSONArray();
		for (Long userId : requestUserIds(request))
		{
			CoreDB.update("INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) VALUES (?, ?, 'ACTIVE') ON CONFLICT DO NOTHING", userId, helpdesk());
			CoreDB.update("INSERT INTO PortalTechnicians (ID) SELECT ID FROM PortalUsers WHERE USERID = ? AND HELPDESKID = ? ON CONFLICT DO NOTHING", userId, helpdesk());
			addUserToDCBacklog(userId);
			changed.put(new JSONObject().put("id", userId.toString()).put("is_technician", true));
		}
		return result("users", changed);
	}

	/** Makes the technicians requesters again; administrators only, and not themselves. */
	public JSONObject changeAsUserHandler(APIRequest request) throws Exception
	{
		requireAdmin();
		for (Long userId : requestUserIds(request))
		{
			if (userId.equals(ServiceDeskUtil.getInstance().getUserId()))
			{
				return status(false, "The signed-in user cannot be changed to a requester");
			}
			CoreDB.update("DELETE FROM PortalTechnicians WHERE ID IN (SELECT ID FROM PortalUsers WHERE USERID = ? AND HELPDESKID = ?)", userId, helpdesk());
		}
		return status(true, null);
	}

	/** Gives the users' CIs the CI type of input ci_type.id; administrators only. */
	public JSONObject modifyCIType(APIRequest request) throws Exception
	{
		requireAdmin();
		JSONObject input = request.inputData.getInputJSON();
		JSONObject ciType = input == null ? null : input.optJSONObject("ci_type");
		if (ciType == null || !ciType.has("id"))
		{
			throw new SDPAPIException("sdp.api.field.mandatory", 4012, "ci_type");
		}
		for (Long userId : requestUserIds(request))
		{
			CoreDB.update("UPDATE CI SET ENTITY_ID = ? WHERE CIID = (SELECT CIID FROM SDUser WHERE USERID = ?)", ciType.getLong("id"), userId);
		}
		return status(true, null);
	}

	/** Makes the users owners of the helpdesk of input id; administrators only. */
	public JSONObject associateHelpdeskOwners(APIRequest request) throws Exception
	{
		requireAdmin();
		JSONObject input = request.inputData.getInputJSON();
		Long helpdeskId = input != null && input.has("id") ? input.getLong("id") : helpdesk();
		for (Long userId : requestUserIds(request))
		{
			CoreDB.update("INSERT INTO HelpDeskOwners (HELPDESKID, USERID) VALUES (?, ?) ON CONFLICT DO NOTHING", helpdeskId, userId);
		}
		return status(true, null);
	}

	/** associate_to_instance: the requesters of the input's conditions join the helpdesk of input id; administrators only. */
	public JSONObject associatePortalUsers(APIRequest request) throws Exception
	{
		requireAdmin();
		JSONObject input = request.inputData.getInputJSON();
		if (input == null || !input.has("id"))
		{
			throw new SDPAPIException("sdp.api.field.mandatory", 4012, "id");
		}
		DTObject outcome = associatePortalUsers(input);
		return status(outcome.statusCode == 200, outcome.message);
	}

	/** dissociate_from_instance: the requesters leave the helpdesk of input id (the thread's by default); technicians stay. */
	public APIResult dissociatePortalusers(APIRequest request) throws Exception
	{
		requireAdmin();
		JSONObject input = request.inputData.getInputJSON();
		Long helpdeskId = input != null && input.has("id") ? input.getLong("id") : helpdesk();
		int removed = 0;
		for (Long userId : requestUserIds(request))
		{
			removed += CoreDB.update("DELETE FROM PortalUsers p WHERE p.USERID = ? AND p.HELPDESKID = ? AND NOT EXISTS (SELECT 1 FROM PortalTechnicians t WHERE t.ID = p.ID)", userId, helpdeskId);
		}
		return result("dissociate_from_instance", status(removed > 0, removed > 0 ? null : "No requester was dissociated"));
	}

	/** The users (the signed-in user by default) acknowledge their pending membership of the thread's helpdesk. */
	public APIResult acknowledgeUser(APIRequest request) throws Exception
	{
		List<Long> ids = requestUserIds(request);
		if (ids.isEmpty())
		{
			ids.add(ServiceDeskUtil.getInstance().getUserId());
		}
		else if (!isUserAdmin() && (ids.size() > 1 || !ids.get(0).equals(ServiceDeskUtil.getInstance().getUserId())))
		{
			throw new SDPAPIException("sdp.common.noprivilege", 4002);
		}
		for (Long userId : ids)
		{
			CoreDB.update("UPDATE PortalUsers SET STATUS = 'ACTIVE' WHERE USERID = ? AND HELPDESKID = ? AND STATUS = 'PENDING'", userId, helpdesk());
		}
		return result("acknowledge", status(true, null));
	}

	/** Removes the user's profile picture; administrators and the user himself. */
	public APIResult removeProfilePicture(APIRequest request) throws Exception
	{
		Long userId = request.entityId == null ? ServiceDeskUtil.getInstance().getUserId() : request.entityId;
		if (!isUserAdmin() && !userId.equals(ServiceDeskUtil.getInstance().getUserId()))
		{
			throw new SDPAPIException("sdp.common.noprivilege", 4002);
		}
		CoreDB.update("DELETE FROM UserProfilePic WHERE USERID = ?", userId);
		return result("profile_images", status(true, null));
	}

	/** A password reset token for the user (PasswordResetToken); the link to it is given back (no mail is sent from here). */
	public JSONObject resetPassword(APIRequest request) throws Exception
	{
		requireAdmin();
		Long userId = request.entityId;
		if (userId == null || CoreDB.longValue("SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ? LIMIT 1", userId) == null)
		{
			throw new SDPAPIException("sdp.api.user.nologin", 4000);
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		CoreDB.update("INSERT INTO PasswordResetToken (TOKEN, USER_ID, CREATEDTIME) VALUES (?, ?, ?)", token, userId, System.currentTimeMillis());
		return status(true, null).put("link", "/ResetPassword.do?token=" + token);
	}

	/** A new API key of the signed-in technician, expiring at input expiry_time.value (never when none is given). */
	public JSONObject generateAuthtoken(APIRequest request) throws Exception
	{
		Long userId = request.userId == null ? ServiceDeskUtil.getInstance().getUserId() : request.userId;
		if (userId == null || !UserAdminUtil.getInstance().isTechnician(userId))
		{
			throw new SDPAPIException("sdp.common.noprivilege", 4002);
		}
		JSONObject input = request.inputData == null ? null : request.inputData.getInputJSON();
		JSONObject expiry = input == null ? null : input.optJSONObject("expiry_time");
		Long expiryTime = expiry != null && expiry.has("value") ? expiry.getLong("value") : -1L;
		if (expiryTime != -1L && expiryTime <= System.currentTimeMillis())
		{
			return status(false, "The expiry time has passed");
		}
		String key = UUID.randomUUID().toString().toUpperCase();
		CoreDB.update("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (?, ?, 'active', ?, ?)", userId, key, System.currentTimeMillis(), expiryTime);
		return status(true, null).put("authtoken", new JSONObject().put("key", key).put("expiry_time", expiryTime));
	}

	/** The signed-in user changes his password: input old_password and new_password, the old one checked. */
	public JSONObject changePassword(APIRequest request) throws Exception
	{
		JSONObject input = request.inputData.getInputJSON();
		Long userId = request.userId == null ? ServiceDeskUtil.getInstance().getUserId() : request.userId;
		if (input == null || input.optString("new_password").isEmpty() || !input.has("old_password"))
		{
			throw new SDPAPIException("sdp.api.field.mandatory", 4012, "new_password");
		}
		List<Object[]> login = CoreDB.rows("SELECT NAME, DOMAINNAME FROM AaaLogin WHERE USER_ID = ? LIMIT 1", userId);
		if (login.isEmpty())
		{
			return status(false, "The user has no login");
		}
		try
		{
			AuthUtil.changePasswordForUser((String) login.get(0)[0], "System", input.getString("old_password"), input.getString("new_password"), (String) login.get(0)[1]);
		}
		catch (Exception e)
		{
			return status(false, e.getMessage());
		}
		return status(true, null);
	}

	/** Records the user operation in the administrators' audit history (AdminAuditHistory). */
	public void addUserAuditLogs(APIRequest request, String operation, APIResult result)
	{
		Object data = result == null || result.er == null ? null : result.er.getData();
		CoreDB.update("INSERT INTO AdminAuditHistory (SETTING, OPERATION, NEWVALUE, ENTITYID, USERID, OPERATIONTIME) VALUES ('user', ?, ?, ?, ?, ?)", operation, data == null ? null : data.toString(),
			request.entityId == null ? null : request.entityId.toString(), ServiceDeskUtil.getInstance().getUserId(), System.currentTimeMillis());
	}

	/** The CI attributes are shown when the request asks for them (fields_required: ci_attributes). */
	public boolean isCIAttributeTobeShownInUserAPI(APIRequest request)
	{
		JSONObject listInfo = request.inputData == null ? null : request.inputData.getListInfoJSON();
		JSONArray fields = listInfo == null ? null : listInfo.optJSONArray("fields_required");
		for (int i = 0; fields != null && i < fields.length(); i++)
		{
			if (fields.optString(i).startsWith("ci_attributes"))
			{
				return true;
			}
		}
		return false;
	}

	/** Adds the user's CI (id, name, CI type) as ci_attributes. */
	public void getCIAttributesData(EntityBeanObject userJSON)
	{
		List<Object[]> rows = CoreDB.rows("SELECT c.CIID, c.CINAME, c.ENTITY_ID FROM CI c JOIN SDUser s ON s.CIID = c.CIID WHERE s.USERID = ?", userJSON.getId());
		userJSON.put("ci_attributes", rows.isEmpty() ? JSONObject.NULL : new JSONObject().put("id", rows.get(0)[0].toString()).put("name", rows.get(0)[1])
			.put("ci_type", rows.get(0)[2] == null ? JSONObject.NULL : new JSONObject().put("id", rows.get(0)[2].toString())));
	}

	/** The metadata leaves out the user fields the signed-in technician may not see. */
	public void getMetaData(APIRequest request, JSONObject metaInfo, Entity entity) throws Exception
	{
		JSONObject fields = metaInfo == null ? null : metaInfo.optJSONObject("fields");
		if (fields != null && applyRestrictionFieldProcess(request, false))
		{
			Set<String> allowed = getAllowedAPIKeys();
			for (String key : CONFIGURABLE_KEYS.keySet())
			{
				if (!allowed.contains(key))
				{
					fields.remove(key);
				}
			}
		}
	}

	/**
	 * The criteria of a list of users (or of records of users): resigned users are left out unless
	 * the list asks for them.
	 */
	public Criteria getCriteriaForGetList(SelectQuery query, ListInfo listInfo, NavigationInfo navigationInfo, Object unused, Entity entity)
	{
		if (isResignedStatusListView(listInfo))
		{
			return null;
		}
		return new Criteria(Column.getColumn("SDUser", "STATUS"), "RESIGNED", QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("SDUser", "STATUS"), null, QueryConstants.EQUAL));
	}

	/**
	 * Keeps the user's short form (getUserPartialData) in the users' LRU cache ("USER_PARTIAL_DATA", by id)
	 * when the signed-in user may see all its fields, else drops the user's entry: the cache holds no form cut
	 * to one technician's field restriction.
	 */
	public void addOrUpdateUserPartialDataToUserLRUCache(EntityBeanObject user) throws Exception
	{
		if (user != null && user.getId() != null)
		{
			CacheUtil.addToLRUCache("USER_PARTIAL_DATA", user.getId(), getAllowedAPIKeys().containsAll(CONFIGURABLE_KEYS.keySet()) ? getUserPartialData(user.getId(), "user") : null, java.util.Arrays.asList("AaaUser", "SDUser"));
		}
	}

	/** The users of a portal added to the other portals of an ESM directory; ESM directories are not part of the single-site edition. */
	public void addDynamicUsers(DataObject userDO, EntityEvent event, EntityBeanObject oldUser)
	{
		throw new UnsupportedOperationException("ESM directories are not part of the single-site edition");
	}

	/** Adds the new user's CI to the record given back (ci_attributes). */
	public void addCIAttributesData(EntityBeanObject user)
	{
		getCIAttributesData(user);
	}

	/** The CI type that the request gives the user's CI (ci_attributes.ci_type), or null. */
	public Long getCITypeID(APIRequest request)
	{
		EntityBeanObject input = request.inputData == null ? null : request.inputData.getCurrentBeanObject();
		JSONObject ci = input == null ? null : input.optJSONObject("ci_attributes");
		JSONObject ciType = ci == null ? null : ci.optJSONObject("ci_type");
		return ciType == null || !ciType.has("id") ? null : ciType.getLong("id");
	}

	/** The user's CI takes the CI type the request gives and the user's name. */
	public void updateCIAttributesData(APIRequest request)
	{
		CoreDB.update("UPDATE CI SET ENTITY_ID = ?, CINAME = (SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?) WHERE CIID = (SELECT CIID FROM SDUser WHERE USERID = ?)",
			getCITypeID(request), request.entityId, request.entityId);
	}
}
