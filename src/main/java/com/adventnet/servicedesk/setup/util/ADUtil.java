package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Active Directory imports: the settings (GlobalConfig category ActiveDirectory and, per domain,
 * DomainBasedADConfig), the users read from the directory, their managers, the OUs and groups
 * chosen for sync, and the progress and failures of an import.
 */
public class ADUtil
{
	private static final Logger LOGGER = Logger.getLogger(ADUtil.class.getName());
	private static final ADUtil INSTANCE = new ADUtil();
	private static final String CATEGORY = "ActiveDirectory";
	/** Imports running now: name to whether it is in progress. */
	private static final Map<String, Boolean> CURRENT_IMPORTS = new ConcurrentHashMap<>();
	/** Directory attributes read for every user. */
	private static final List<String> BASE_ATTRIBUTES = List.of("sAMAccountName", "userPrincipalName", "displayName", "cn", "givenName", "sn", "mail", "telephoneNumber", "mobile", "title", "department", "employeeID", "manager", "distinguishedName", "objectGUID");

	public static ADUtil getInstance()
	{
		return INSTANCE;
	}

	// ---------------------------------------------------------------- settings

	/** The Active Directory settings: parameter to value. */
	public HashMap<String, String> getADConfigDetails()
	{
		HashMap<String, String> config = new HashMap<>();
		for (Object[] row : CoreDB.rows("SELECT PARAMETER, PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ?", CATEGORY))
		{
			config.put(String.valueOf(row[0]), row[1] == null ? null : String.valueOf(row[1]));
		}
		return config;
	}

	public void updateADConfig(String parameter, String value)
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, CATEGORY, value);
	}

	public void updateAzureADConfig(String parameter, String value)
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, "AzureAD", value);
	}

	public void updateADImportTime()
	{
		updateADConfig("LAST_IMPORTED_AT", String.valueOf(System.currentTimeMillis()));
	}

	public void updateADImportUser()
	{
		updateADConfig("LAST_IMPORTED_BY", String.valueOf(ServiceDeskUtil.getInstance().getUserId()));
	}

	/**
	 * Whether the password that an import gives new users (ServiceDeskUtil.getUserExactPassword)
	 * fits the password policy; with random passwords on, each user gets a random one instead.
	 */
	public boolean validPredefinedPassword()
	{
		if (ServiceDeskUtil.getInstance().isRandomPasswordEnabled())
		{
			return true;
		}
		try
		{
			return "success".equals(SecuritySettingsUtil.validateForPasswordRule(null, ServiceDeskUtil.getInstance().getUserExactPassword()));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean isImportEnabled(Long domainId, String parameter)
	{
		return "true".equalsIgnoreCase(CoreDB.value("SELECT PARAMVALUE FROM DomainBasedADConfig WHERE DOMAINID = ? AND PARAMETER = ?", domainId, parameter));
	}

	public void updateDomainBasedADConfigTable(String parameter, String value, Long domainId)
	{
		populateDomainBasedADConfigTableEntries(domainId, parameter, value);
	}

	public void populateDomainBasedADConfigTableEntries(Long domainId, String parameter, String value)
	{
		CoreDB.update("INSERT INTO DomainBasedADConfig (DOMAINID, PARAMETER, PARAMVALUE) VALUES (?, ?, ?) ON CONFLICT (DOMAINID, PARAMETER) DO UPDATE SET PARAMVALUE = EXCLUDED.PARAMVALUE", domainId, parameter, value);
	}

	public DataObject getDomainBasedADConfigCache() throws Exception
	{
		return ResourcesUtil.getInstance().get("DomainBasedADConfig", (Criteria) null);
	}

	public void disableGroupSync(String domainName, Long domainId) throws Exception
	{
		populateDomainBasedADConfigTableEntries(domainId, "GROUP_BASED_IMPORT_ENABLED", "false");
		ADSyncUtil.disableSync(domainId, "user_fromgroup", null);
	}

	public void disableOUSync(String domainName, Long domainId)
	{
		populateDomainBasedADConfigTableEntries(domainId, "OU_BASED_IMPORT_ENABLED", "false");
	}

	/** Chooses the groups (names, comma separated) whose members are imported: the sync's type user_fromgroup reads the members of the groups of those names. */
	public void groupSync(Object groupNames, String domainName, Long domainId) throws Exception
	{
		CoreDB.update("DELETE FROM ADSelectedGroups WHERE DOMAINID = ?", domainId);
		StringBuilder groups = new StringBuilder();
		for (String group : String.valueOf(groupNames).split(","))
		{
			if (!group.trim().isEmpty())
			{
				CoreDB.update("INSERT INTO ADSelectedGroups (DOMAINID, GROUPNAME) VALUES (?, ?)", domainId, group.trim());
				groups.append(groupFilter(group.trim()));
			}
		}
		populateDomainBasedADConfigTableEntries(domainId, "GROUP_BASED_IMPORT_ENABLED", "true");
		ADSyncUtil.enableSync(domainId, "user_fromgroup", null, groups.length() == 0 ? null : "(|" + groups + ")", null, true);
	}

	/** The directory filter of the group of the name. */
	private String groupFilter(String group) throws Exception
	{
		return "(&" + ADSyncUtil.getObjectSettings(null, "group", null).getProperty("SEARCH_STRING") + "(cn=" + escapeLDAPCharacters(group, true, null) + "))";
	}

	/** The chosen groups, comma separated; when asked, only those that the domain's directory lacks. */
	public String getCommaSeparatedSelectedGroups(Long domainId, boolean onlyMissing) throws Exception
	{
		String domainName = CoreDB.value("SELECT DOMAINNAME FROM DomainInfo WHERE DOMAINID = ?", domainId);
		List<String> groups = new ArrayList<>();
		for (String group : CoreDB.<String>column("SELECT GROUPNAME FROM ADSelectedGroups WHERE DOMAINID = ? ORDER BY GROUPNAME", domainId))
		{
			if (!onlyMissing || ADSyncUtil.getObjectUsingSearchString(domainName, groupFilter(group), List.of("cn")) == null)
			{
				groups.add(group);
			}
		}
		return String.join(",", groups);
	}

	/**
	 * Hands the OUs chosen for the import of users (ISUSERSIMPORTED) on to the sync: its type user
	 * reads the users under each chosen OU that is not under another one, and none when the import
	 * is not by OU.
	 */
	public void syncOUAndUpdateOUListToFWTables(String domainName, Long domainId) throws Exception
	{
		ADSyncUtil.disableSync(domainId, "user", null);
		List<String> ous = isImportEnabled(domainId, "OU_BASED_IMPORT_ENABLED") ? CoreDB.column("SELECT DISTINGUISHED_NAME FROM ADOrganizationalUnits WHERE DOMAINID = ? AND ISUSERSIMPORTED", domainId) : List.of();
		for (String ou : ous)
		{
			if (ous.stream().noneMatch(parent -> ou.toLowerCase().endsWith("," + parent.toLowerCase())))
			{
				ADSyncUtil.enableSync(domainId, "user", ou, null, null, true);
			}
		}
	}

	public DataObject getOUDetails(Criteria criteria) throws Exception
	{
		return ResourcesUtil.getInstance().get("ADOrganizationalUnits", criteria);
	}

	/** Stores the domain's connection: its controller, user and password; a port not given keeps the stored one. */
	public void addOrUpdateDomainDetailsInFWTable(String domainName, String userName, String password, String server, String port, Boolean ldaps)
	{
		Long domainId = getDomainIDFromCache(domainName);
		if (domainId == null)
		{
			domainId = CoreDB.insert("INSERT INTO DomainInfo (DOMAINNAME, ISPUBLIC) VALUES (?, TRUE) RETURNING DOMAINID", domainName);
		}
		populateDomainBasedADConfigTableEntries(domainId, "USERNAME", userName);
		populateDomainBasedADConfigTableEntries(domainId, "PASSWORD", com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(password));
		populateDomainBasedADConfigTableEntries(domainId, "SERVER", server);
		if (port != null)
		{
			populateDomainBasedADConfigTableEntries(domainId, "PORT", port);
		}
		populateDomainBasedADConfigTableEntries(domainId, "LDAPS", String.valueOf(Boolean.TRUE.equals(ldaps)));
	}

	public Long getDomainIDFromCache(String domainName)
	{
		return CoreDB.longValue("SELECT DOMAINID FROM DomainInfo WHERE LOWER(DOMAINNAME) = LOWER(?)", domainName);
	}

	public DataObject getPublicDomainDO() throws Exception
	{
		return ResourcesUtil.getInstance().get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "ISPUBLIC"), true, QueryConstants.EQUAL));
	}

	/** Attributes read for each user: the base ones and those chosen for the domain. */
	/** Attributes read for each user: the base ones and those mapped to fields for the domain (field to attribute). */
	public ArrayList<String> getAttributeListForDomain(String domainName, Properties selected)
	{
		ArrayList<String> attributes = new ArrayList<>(BASE_ATTRIBUTES);
		if (selected != null)
		{
			for (Object attribute : selected.values())
			{
				if (!attributes.contains(String.valueOf(attribute)))
				{
					attributes.add(String.valueOf(attribute));
				}
			}
		}
		return attributes;
	}

	// ---------------------------------------------------------------- schedules

	public DataObject getScheduleObject(String scheduleName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
		query.addJoin(new Join("Schedule", "Task_Input", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("Schedule", "*"));
		query.addSelectColumn(Column.getColumn("Task_Input", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
		return ResourcesUtil.getInstance().get(query);
	}

	public Row getTaskInputTableRow(String scheduleName) throws Exception
	{
		DataObject schedule = getScheduleObject(scheduleName);
		return schedule.containsTable("Task_Input") ? schedule.getFirstRow("Task_Input") : null;
	}

	/** The LDAP import schedule: whether on, and its period. */
	public JSONObject getLDAPScheduleDetails() throws Exception
	{
		Row input = getTaskInputTableRow("LDAPUserSyncSchedule");
		JSONObject details = new JSONObject().put("enabled", input != null && Integer.valueOf(3).equals(input.get("ADMIN_STATUS")));
		if (input != null)
		{
			details.put("schedule_time", input.get("SCHEDULE_TIME"));
		}
		return details;
	}

	// ---------------------------------------------------------------- import progress

	public static Map<String, Boolean> getCurrentADProgressList()
	{
		return CURRENT_IMPORTS;
	}

	public static void updateProgressToCurrentADImportList(String importName, boolean running)
	{
		if (running)
		{
			CURRENT_IMPORTS.put(importName, Boolean.TRUE);
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IMPORT_STARTED", CATEGORY, String.valueOf(System.currentTimeMillis()));
		}
		else
		{
			CURRENT_IMPORTS.remove(importName);
		}
	}

	/** Records the count or error of an import on its log entry. */
	public void updateUserOpNotify(Long errorLogId, Long domainId, String kind, int count)
	{
		CoreDB.update("UPDATE ErrorLog SET COMMENTS = COALESCE(COMMENTS, '') || ? WHERE ERRORLOGID = ?", (domainId == null ? "" : "[" + domainId + "] ") + kind + ": " + count + "\n", errorLogId);
	}

	/** Writes the failed users (reason to names) to a CSV file next to the log entry. */
	public void addFailedUsersAsCSV(Map<String, List<String>> failedUsers, Long errorLogId) throws IOException
	{
		addFailedUsersAsCSV(failedUsers, errorLogId, "LoginName");
	}

	public void addFailedUsersAsCSV(Map<String, List<String>> failedUsers, Long errorLogId, String nameHeader) throws IOException
	{
		File dir = new File(SDDataManager.getInstance().getRootDir(), "failedUsers");
		dir.mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, errorLogId + ".csv"))))
		{
			out.println(nameHeader + ",Reason");
			for (Map.Entry<String, List<String>> reason : failedUsers.entrySet())
			{
				for (String user : reason.getValue())
				{
					out.println("\"" + user.replace("\"", "\"\"") + "\",\"" + reason.getKey().replace("\"", "\"\"") + "\"");
				}
			}
		}
	}

	/** Message key of a directory error, by its text or code. */
	public String getErrorMessageKey(String error)
	{
		if (error == null)
		{
			return null;
		}
		String text = error.toLowerCase();
		if (text.contains("52e") || text.contains("invalid credentials"))
		{
			return "sdp.admin.ad.error.invalidcredentials";
		}
		if (text.contains("connection") || text.contains("unreachable") || text.contains("timed out"))
		{
			return "sdp.admin.ad.error.connection";
		}
		if (text.contains("no such object") || text.contains("not found"))
		{
			return "sdp.admin.ad.error.notfound";
		}
		return null;
	}

	public String getErrorMessage(String error)
	{
		String key = getErrorMessageKey(error);
		return key != null ? ServiceDeskUtil.getInstance().getI18nMessageUserLocale(key) : error;
	}

	// ---------------------------------------------------------------- users

	/** Escapes the LDAP filter characters of a value; all of ( ) * \ NUL, or those but * when not asked. */
	public String escapeLDAPCharacters(String value, Boolean escapeAll, Object unused)
	{
		StringBuilder out = new StringBuilder();
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '\\': out.append("\\5c"); break;
				case '(': out.append("\\28"); break;
				case ')': out.append("\\29"); break;
				case '\0': out.append("\\00"); break;
				case '*': out.append(Boolean.TRUE.equals(escapeAll) ? "\\2a" : "*"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	private static String first(Properties props, String attribute)
	{
		Object value = props.get(attribute);
		if (value instanceof List)
		{
			value = ((List<?>) value).isEmpty() ? null : ((List<?>) value).get(0);
		}
		return value == null ? null : String.valueOf(value);
	}

	/** The value of the directory attribute that the domain's mapping gives the field (field name to attribute), else of the default attribute. */
	private static String mapped(Properties user, Properties selectedProps, String field, String attribute)
	{
		String mappedAttribute = selectedProps != null ? selectedProps.getProperty(field, attribute) : attribute;
		return mappedAttribute == null ? null : first(user, mappedAttribute);
	}

	public static HashMap<String, Object> processUserData(Properties user, Long domainId, String domainName, Properties selectedProps)
	{
		return INSTANCE.importUser(user, domainId, domainName, selectedProps);
	}

	/**
	 * Adds (through the user API) or updates the user read from the directory (by login name and
	 * domain), with the fields that the domain's mapping names (email, phone, mobile, jobTitle,
	 * employeeid). The result has userStatus (added, updated or failed), userid and manager_dn.
	 */
	public HashMap<String, Object> importUser(Properties user, Long domainId, String domainName, Properties selectedProps)
	{
		HashMap<String, Object> result = new HashMap<>();
		String login = first(user, "sAMAccountName");
		if (login == null)
		{
			result.put("userStatus", "failed");
			return result;
		}
		String name = first(user, "displayName") != null ? first(user, "displayName") : first(user, "cn") != null ? first(user, "cn") : login;
		String email = mapped(user, selectedProps, "email", null);
		String firstName = mapped(user, selectedProps, "firstName", "givenName");
		String lastName = mapped(user, selectedProps, "lastName", "sn");
		Long userId = CoreDB.longValue("SELECT USER_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) AND LOWER(DOMAINNAME) = LOWER(?)", login, domainName);
		if (userId == null)
		{
			// A new user is added through the user API with the fields it takes; the directory's other fields are stored below.
			JSONObject input = new JSONObject().put("name", name).put("login_name", login.toLowerCase()).put("password", ServiceDeskUtil.getInstance().getUserExactPassword());
			try
			{
				APIRequest apiRequest = addUser(input);
				if (!MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus()))
				{
					throw new Exception("User " + login + " not added: " + apiRequest.er.getResultJSON(EntityOperation.ADD));
				}
				userId = apiRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("user").getLong("id");
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Directory user not imported", e);
				result.put("userStatus", "failed");
				return result;
			}
			CoreDB.update("UPDATE AaaLogin SET DOMAINNAME = ? WHERE USER_ID = ?", domainName, userId);
			CoreDB.update("UPDATE SDUser SET DOMAIN_ID = ? WHERE USERID = ?", domainId, userId);
			result.put("userStatus", "added");
		}
		else
		{
			CoreDB.update("UPDATE AaaUser SET FIRST_NAME = ? WHERE USER_ID = ?", name, userId);
			result.put("userStatus", "updated");
		}
		CoreDB.update("UPDATE SDUser SET FIRSTNAME = ?, LASTNAME = ?, JOBTITLE = ?, EMPLOYEEID = ?, USER_DN = ?, IS_IN_AD = TRUE, LAST_AD_SYNC = ? WHERE USERID = ?", firstName != null ? firstName : name, lastName,
			mapped(user, selectedProps, "jobTitle", null), mapped(user, selectedProps, "employeeid", null), first(user, "distinguishedName"), System.currentTimeMillis(), userId);
		UserAPIUtil.setContactInfo(userId, email, mapped(user, selectedProps, "phone", null), mapped(user, selectedProps, "mobile", null));
		result.put("userid", userId);
		result.put("manager_dn", first(user, "manager"));
		return result;
	}

	/** Serves the new user's add as an internal call, through the in-process API pipeline. */
	protected APIRequest addUser(JSONObject input) throws Exception
	{
		return SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, input, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
	}

	/** Collects the users of each manager (by the manager's DN or id). */
	public void setManagerAssociations(Map<String, JSONArray> associations, Object manager, Long userId)
	{
		associations.computeIfAbsent(String.valueOf(manager), key -> new JSONArray()).put(userId);
	}

	/** Sets the reporting manager of the collected users, once the managers are imported too. */
	public void managerFieldUpdate(Map<String, JSONArray> associations, List<String> attributes, String domainName, Long domainId, Properties selectedProps, String source)
	{
		for (Map.Entry<String, JSONArray> manager : associations.entrySet())
		{
			Long managerId = CoreDB.longValue("SELECT USERID FROM SDUser WHERE USER_DN = ? OR CAST(USERID AS VARCHAR) = ?", manager.getKey(), manager.getKey());
			if (managerId != null)
			{
				for (int i = 0; i < manager.getValue().length(); i++)
				{
					CoreDB.update("UPDATE SDUser SET REPORTINGTO = ? WHERE USERID = ?", managerId, manager.getValue().getLong(i));
				}
			}
		}
	}

	/** Marks the domain's directory users that the last import (since IMPORT_STARTED) did not read as inactive. */
	public void checkDeletedUsersInSDUser(Long domainId, String domainName, boolean mdhSetup, Map<?, ?> config)
	{
		long started = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("IMPORT_STARTED", CATEGORY, "0"));
		int deleted = CoreDB.update("UPDATE SDUser SET STATUS = 'INACTIVE' WHERE DOMAIN_ID = ? AND IS_IN_AD = TRUE AND STATUS = 'ACTIVE' AND (LAST_AD_SYNC IS NULL OR LAST_AD_SYNC < ?)", domainId, started);
		updateADConfig("DELETED_REQ_COUNT", String.valueOf(deleted));
	}

	/** A directory time (yyyyMMddHHmmss.0Z) as the server's date text. */
	public String convertToDateFormat(String value)
	{
		try
		{
			SimpleDateFormat directory = new SimpleDateFormat("yyyyMMddHHmmss");
			directory.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = directory.parse(value.substring(0, 14));
			return new SimpleDateFormat(ServiceDeskUtil.getInstance().getDefaultDateFormat()).format(date);
		}
		catch (Exception ex)
		{
			return value;
		}
	}

	/** The signed-in user's zone offset from UTC, in minutes: of the zone the user's times are shown in (the user's, else the site's, else the server's). */
	public Long getClientTimeZoneOffset()
	{
		return (long) TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId())).getOffset(System.currentTimeMillis()) / 60000;
	}
}
