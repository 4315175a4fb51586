/*
 * Answers questions shared across the service desk, each with a small CoreDB query or a value kept
 * in GlobalConfig, and caches nothing. It covers who the thread's user is (the thread-local user
 * first, then the signed-in credential) and which roles that user holds in the thread's helpdesk.
 * It also covers which sites the user may see, and how dates, numbers, messages and error codes
 * are shown to the user. Role answers decide site visibility, and site visibility shapes the site
 * criteria added to list queries. The edition methods return fixed values for the single-site
 * asset build. Most methods read thread state, so call them on the thread that serves the request
 * or task.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service desk's shared answers: the signed-in user, its roles, sites and helpdesk, edition
 * questions, dates in the user's zone, settings and logs.
 */
public class ServiceDeskUtil
{
	private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());

	/** Set once the startup listener has prepared the database; polled by SDServerStatusServlet. */
	public static volatile boolean iS_SERVICE_STARTED = false;

	/** The build is not the IT360 bundle. */
	public static boolean isIT360 = false;
	public static boolean IS_MAPS_ENABLED = false;
	public static boolean IS_MOBILE_APP_REDIRECTION_ENABLED = false;
	public static boolean IS_EMAIL_BASED_FORGOTPASSWORD = false;

	/** Tab last opened by each user (user id to tab name). */
	public static final Map<Long, String> userTabMap = new ConcurrentHashMap<>();

	/** Named error codes of the product, numbered in this order from 1001. */
	private static final List<String> ERROR_NAMES = Arrays.asList("ER_DUP_ENTRY", "ER_NO_REFERENCED_ROW", "ER_ROW_IS_REFERENCED", "ER_BAD_NULL_ERROR", "ER_NO_DATA_EXISTS", "ER_AGENTLESS_NOT_SUPPORTED", "ER_AGENT_DC_GENERAL_FAILURE", "ER_AGENT_DC_TIMEOUT_ERROR", "ER_DC_ACCESS_ERROR", "ER_DC_CONTROL_BLOCK_ERROR", "ER_DC_LOCK_ERROR", "ER_DC_NW_PATH_ERROR", "ER_DC_TIMEOUT_ERROR", "ER_DC_WMI_CONNECTION_ERROR", "ER_DISCOVERY_FAILURE", "ER_GETTING_FROM_ADDRESS", "ER_HTTP_CONNECTION_FAILED", "ER_LICENSE_WSCOUNT_VIOLATION", "ER_NO_AD_SERVER", "ER_NO_AGENT_NOT_AGENTLESS", "ER_NO_RESPONSE_FOR_PING", "ER_OUTGOING_MAILSERVER_NAME", "ER_PARSING_SCANNED_XML", "ER_PASSWORD_ENCRYPT_FAILED", "ER_PRODUCTTYPE_HIDDEN", "ER_PRODUCTTYPE_PRODUCT_MISMATCH", "ER_RUNNING_SCAN_SCRIPT", "ER_SNMP_CONNECTION_FAILED", "ER_SNMP_NEW_MODEL", "ER_SSH_CONNECTION_REFUSED", "ER_STATE_SCAN_DISABLED", "ER_TELNET_CONNECTION_REFUSED", "ER_TELNET_CONNECTION_TIMED_OUT", "ER_TELNET_LOGIN_FAILURE", "ER_TELNET_NULL_RESPONSE", "ER_TELNET_READ_TIMED_OUT", "ER_TELNET_SOCKET_WRITE_ERROR", "ER_VMWARE_CONNECTION_FAILED", "ER_WEBREMOTE_CREDENTIALS_EMPTY", "ER_WEBREMOTE_NOT_RUNNING", "ER_WEBREMOTE_NO_CREDENTIALS", "ER_WRONGLY_FORMATTED_ADDRESS", "ER_WS_EXCLUDED");
	private static final int FIRST_ERROR_CODE = 1001;

	private static final String USER_NAME_SQL = "SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?";
	/**
	 * Binds the user id, then the helpdesk id. Roles whose HELPDESKID is null count in every
	 * helpdesk.
	 */
	private static final String ROLE_SQL = "SELECT r.NAME FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN SDAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE l.USER_ID = ? AND (ar.HELPDESKID IS NULL OR ar.HELPDESKID = ?)";
	/**
	 * A site's name is kept in SDOrganization, under the same id as its SiteDefinition row.
	 */
	private static final String SITE_NAME_SQL = "SELECT o.NAME FROM SiteDefinition s JOIN SDOrganization o ON o.ORG_ID = s.SITEID WHERE s.SITEID = ?";
	/**
	 * Technicians are the active PortalUsers of a helpdesk that also have a PortalTechnicians row.
	 * USER_SQL leaves out that join, so it lists technicians and requesters alike.
	 */
	private static final String TECHNICIAN_SQL = "SELECT pu.USERID, u.FIRST_NAME FROM PortalUsers pu JOIN PortalTechnicians pt ON pt.ID = pu.ID JOIN AaaUser u ON u.USER_ID = pu.USERID WHERE pu.HELPDESKID = ? AND pu.STATUS = 'ACTIVE' ORDER BY u.FIRST_NAME";
	private static final String USER_SQL = "SELECT pu.USERID, u.FIRST_NAME FROM PortalUsers pu JOIN AaaUser u ON u.USER_ID = pu.USERID WHERE pu.HELPDESKID = ? AND pu.STATUS = 'ACTIVE'";

	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance()
	{
		return INSTANCE;
	}

	// ---------------------------------------------------------------- edition and licence

	/** Plain single-site edition: not the multi-account edition. */
	public static boolean isMSPLicense()
	{
		// These edition answers are fixed for this build, so isMSPOrSCP is false as well.
		return false;
	}

	public static boolean isSCPLicense()
	{
		return false;
	}

	public static boolean isMSPOrSCP()
	{
		return isMSPLicense() || isSCPLicense();
	}

	public boolean isMSPBuild()
	{
		return false;
	}

	/** This build is the IT asset edition of the service desk. */
	public boolean isAssetBuild()
	{
		// Fixed to true, which makes isServiceDeskBuild false.
		return true;
	}

	public boolean isServiceDeskBuild()
	{
		return !isAssetBuild();
	}

	/** The licence cannot be had: no licensed device or technician is left. */
	public ConcurrentHashMap<String, String> getLicenseProperties()
	{
		// A new map on each call, so a caller may change it without affecting others.
		ConcurrentHashMap<String, String> props = new ConcurrentHashMap<>();
		props.put("NoOfDevices", "0");
		props.put("NoOfTechnicians", "0");
		props.put("LicenseType", getLicenseType());
		return props;
	}

	/** The plain edition: features of higher editions are refused. */
	public String getLicenseType()
	{
		return "Professional";
	}

	/** No licensed module or count is available. */
	public JSONObject getAvailableLicense()
	{
		// An empty license_details array, so callers find no module listed.
		return new JSONObject().put("license_details", new JSONArray());
	}

	public String getProductName()
	{
		return SDDataManager.getInstance().getProductName();
	}

	/**
	 * Module switches kept in GlobalConfig (category MODULE_ENABLED); a module is on unless switched off.
	 * RemoteDesktop, ChangeModule and ServiceCatalog, whose disabled state the code reports as a
	 * licence failure, answer from the licence instead.
	 */
	public boolean isModuleEnabled(String module)
	{
		// These three modules are decided by the licence alone, whatever GlobalConfig holds.
		if (Arrays.asList("RemoteDesktop", "ChangeModule", "ServiceCatalog").contains(module))
		{
			return com.calvodex.mdh.MDHLicense.getInstance().isModuleLicensed(module);
		}
		// Any stored value other than "false" (in any case) turns the module on, and a missing row
		// reads as "true".
		return !"false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(module, "MODULE_ENABLED", "true"));
	}

	public boolean isPOModuleEnabled()
	{
		return isModuleEnabled("PurchaseOrder");
	}

	public boolean isPurchaseRequestEnabled()
	{
		return isModuleEnabled("PurchaseRequest");
	}

	public boolean isCMDBEnabled(HttpServletRequest request)
	{
		return isModuleEnabled("CMDB");
	}

	public boolean isSiteEnabled()
	{
		// Sites count as enabled once at least one non-deleted SiteDefinition row exists.
		return CoreDB.longValue("SELECT COUNT(*) FROM SiteDefinition WHERE ISDELETED = FALSE") > 0;
	}

	public boolean isRemoteServer()
	{
		// Case-sensitive: only the exact text "true" makes this a remote server.
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_REMOTE_SERVER", "DistributedScan", "false"));
	}

	public boolean isCTIEnabled()
	{
		return isSetting("CTI_ENABLED", "Telephony");
	}

	public boolean isDomainDropDownEnabled()
	{
		return isSetting("DOMAIN_DROPDOWN", "LOGIN");
	}

	public void updateDomainDropDownSettings(Object enabled)
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DOMAIN_DROPDOWN", "LOGIN", String.valueOf(enabled));
	}

	public boolean isDynamicUserAdditionEnabled()
	{
		return isSetting("DYNAMIC_USER_ADDITION", "LOGIN");
	}

	public boolean isEmailIDBasedUserImportEnabled()
	{
		return isSetting("EMAILID_BASED_IMPORT", "USER_IMPORT");
	}

	public boolean isRandomPasswordEnabled()
	{
		return isSetting("RANDOM_PASSWORD", "USER_IMPORT");
	}

	public boolean isHtmlEnabledForNotification()
	{
		// Unlike isSetting, this is on unless the stored text is exactly "false", so a missing row
		// means HTML mail.
		return !"false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("HTML_NOTIFICATION", "NOTIFICATION", "true"));
	}

	public static boolean isUnapprovedRequesterEnabled()
	{
		return INSTANCE.isSetting("UNAPPROVED_REQUESTER", "LOGIN");
	}

	public boolean isDefaultBackupPwdChanged()
	{
		String password = new com.calvodex.servicedesk.tools.BackUpRestorePasswordProvider().getScheduledBackupConfiguredPassword();
		return !com.calvodex.servicedesk.tools.BackUp.getInstance().getDefaultBackupPassword().equals(password);
	}

	public boolean isLoginNotificationEnabled(Long userId)
	{
		return isSetting("LOGIN_NOTIFICATION", "SECURITY");
	}

	public boolean getAssetNotification(String notification)
	{
		return isSetting(notification, "ASSET_NOTIFICATION");
	}

	public String getEmailStatusForSecurityAlert()
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("SECURITY_ALERT_EMAIL", "SECURITY");
	}

	public String hideLoginDetails()
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("HIDE_LOGIN_DETAILS", "LOGIN", "false");
	}

	public String getReqDetailOption()
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("REQUESTER_DETAILS", "SelfService", "ShowOnly");
	}

	public String getAttachmentConfigParamValue(String parameter)
	{
		return CoreDB.value("SELECT PARAMVALUE FROM AttachmentConfig WHERE PARAMETER = ?", parameter);
	}

	public Object getGlobalConfigParamValue(String category, String parameter)
	{
		// Takes the category first and the parameter second, the reverse of GlobalConfigUtil, and
		// swaps them when passing them on.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}

	public static void addOrUpdateGlobalConfig(String category, String parameter, String value)
	{
		// Takes the category before the parameter, the reverse of GlobalConfigUtil's order.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, value);
	}

	public DataObject getGlobalConfigCache() throws Exception
	{
		// Reads the whole GlobalConfig table on each call; the null criteria selects every row.
		return ResourcesUtil.getInstance().get("GlobalConfig", (Criteria) null);
	}

	private boolean isSetting(String parameter, String category)
	{
		// On only for a stored "true" in any case. A missing row, an empty value or any other text
		// counts as off.
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category, "false"));
	}

	public boolean isOutgoingMailConfigured()
	{
		return isOutgoingMailConfigured(null);
	}

	/** The outgoing mail server of the settings (GlobalConfig MAIL/SMTP_SERVER). */
	public boolean isOutgoingMailConfigured(Long accountId)
	{
		// accountId is not read, and a value made only of blanks counts as no server.
		String server = GlobalConfigUtil.getInstance().getGlobalConfigValue("SMTP_SERVER", "MAIL");
		return server != null && !server.trim().isEmpty();
	}

	public boolean isDefaultHelpDeskOutgoingMailConfigured()
	{
		return isOutgoingMailConfigured(null);
	}

	// ---------------------------------------------------------------- the signed-in user

	/** The user of this request or task: the thread's user, else the signed-in credential's. */
	public Long getUserId()
	{
		// A user set on the thread, for tasks and work done on someone's behalf, takes precedence
		// over the signed-in credential. If both are missing the result is null, and
		// isUserContainsRole answers false for a null user.
		Long userId = MDHThreadLocal.getUserId();
		if (userId == null)
		{
			Credential credential = AuthUtil.getUserCredential();
			userId = credential != null ? credential.getUserId() : null;
		}
		return userId;
	}

	public Long getLoggedInUserID(HttpServletRequest request)
	{
		return getUserId();
	}

	public String getLoggedInUserName(HttpServletRequest request)
	{
		return getUserName(getLoggedInUserID(request));
	}

	public Credential getLoggedInUserCredentials()
	{
		return AuthUtil.getUserCredential();
	}

	public Long getUserIdFromAPIContext()
	{
		return getUserId();
	}

	public String getUserTypeFromAPIContext()
	{
		return getUserType();
	}

	public boolean isUserContainsRoleInAPIContext(String role)
	{
		return isUserContainsRole(role);
	}

	/** The system user that owns automatic work: the administrator login. */
	public Long getSystemUser()
	{
		// The login name is matched without regard to case, through getUserID.
		return getUserID("administrator");
	}

	/**
	 * Whether the API request is the system's own work: made in process as the system user, not
	 * the request of a signed-in client (the administrator's included).
	 */
	public boolean isSystemUserInAPI()
	{
		Long userId = getUserId();
		com.calvodex.sdpod.v3api.APIRequest request = com.calvodex.sdpod.v3api.APIContext.getAPIRequest();
		// If no API request is on the thread, the work counts as the system's own whenever the
		// user is the administrator login. A request marked fromClient never counts.
		return userId != null && userId.equals(getSystemUser()) && (request == null || !request.requestPolicy.fromClient);
	}

	public Long getLoginId()
	{
		// Reads the login of the user from getUserId(); a null user matches no row.
		return CoreDB.longValue("SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ?", getUserId());
	}

	public String getLoginName()
	{
		return (String) getLoginNameFor(getUserId());
	}

	public Object getLoginNameFor(Object userId)
	{
		return CoreDB.value("SELECT NAME FROM AaaLogin WHERE USER_ID = ?", toLong(userId));
	}

	public String getLogiNameFromPasswordId(Long passwordId)
	{
		// Follows the password to its account, then the account to its login.
		return CoreDB.value("SELECT l.NAME FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAccPassword p ON p.ACCOUNT_ID = a.ACCOUNT_ID WHERE p.PASSWORD_ID = ?", passwordId);
	}

	public String getDomainNameForUserId(Object userId)
	{
		return CoreDB.value("SELECT DOMAINNAME FROM AaaLogin WHERE USER_ID = ?", toLong(userId));
	}

	/** User id of a login name. */
	public Long getUserID(String loginName)
	{
		// Matches the login name ignoring case. Rows are ordered by USER_ID, so if names differ
		// only in case, the lowest id comes first.
		return CoreDB.longValue("SELECT USER_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) ORDER BY USER_ID", loginName);
	}

	public Long getUserIdFromLoginName(String loginName)
	{
		return getUserID(loginName);
	}

	public Long getUserIdForName(String name)
	{
		// Matches FIRST_NAME exactly, case included.
		return CoreDB.longValue("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ? ORDER BY USER_ID", name);
	}

	public Long getUserIdForMail(String email)
	{
		// The email address is matched ignoring case.
		return CoreDB.longValue("SELECT uc.USER_ID FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE LOWER(c.EMAILID) = LOWER(?) ORDER BY uc.USER_ID", email);
	}

	public String getUserName()
	{
		return getUserName(getUserId());
	}

	public String getUserName(Object userId)
	{
		return CoreDB.value(USER_NAME_SQL, toLong(userId));
	}

	public String getUserEMailID(Object userId)
	{
		return CoreDB.value("SELECT c.EMAILID FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE uc.USER_ID = ?", toLong(userId));
	}

	public Long getUserDeptID(Object userId)
	{
		return CoreDB.longValue("SELECT DEPTID FROM UserDepartment WHERE USERID = ?", toLong(userId));
	}

	public String getDepartmentName(Object deptId)
	{
		return CoreDB.value("SELECT DEPTNAME FROM DepartmentDefinition WHERE DEPTID = ?", toLong(deptId));
	}

	public Long getSiteOfDepartment(Object deptId)
	{
		return CoreDB.longValue("SELECT SITEID FROM DepartmentDefinition WHERE DEPTID = ?", toLong(deptId));
	}

	public Long getUserOrgID(Long userId)
	{
		return getUserSite(userId);
	}

	/** A user's site: the site of the user's department; null when not in any site. */
	public Long getUserSite(Object userId)
	{
		// Follows UserDepartment to DepartmentDefinition.SITEID, so a user with no department row
		// has no site.
		return CoreDB.longValue("SELECT d.SITEID FROM UserDepartment ud JOIN DepartmentDefinition d ON d.DEPTID = ud.DEPTID WHERE ud.USERID = ?", toLong(userId));
	}

	public Long getRequesterSite(Long userId)
	{
		return getUserSite(userId);
	}

	/**
	 * The user's rows as its callers read them: login user and SDUser, contact (address, mobile),
	 * department with its site and head, and the helpdesk memberships (PortalUsers), where the user
	 * has them.
	 */
	public DataObject getUserFromLRUCache(Object userId) throws Exception
	{
		// Builds and runs a new query on each call. The left joins keep the AaaUser row when the
		// user lacks a profile, contact, department or membership. A user in two helpdesks gives
		// two PortalUsers rows.
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUser", "UserDepartment", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUser", "PortalUsers", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		for (String table : new String[] {"AaaUser", "SDUser", "AaaUserContactInfo", "AaaContactInfo", "UserDepartment", "DepartmentDefinition", "PortalUsers"})
		{
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		// userId goes through toLong, so a Long, an Integer or a text of digits all work. A text
		// that is not a number throws NumberFormatException.
		query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), toLong(userId), QueryConstants.EQUAL));
		return ResourcesUtil.getInstance().get(query);
	}

	/** "Technician" when the user is a technician of the thread's helpdesk, else "Requester". */
	public String getUserType()
	{
		return getUserType(getUserId());
	}

	public String getUserType(Long userId)
	{
		// Counts the user's PortalTechnicians memberships in the thread's helpdesk, so the same
		// user can be a technician in one helpdesk and a requester in another. A null count reads
		// as Requester.
		Long count = CoreDB.longValue("SELECT COUNT(*) FROM PortalUsers pu JOIN PortalTechnicians pt ON pt.ID = pu.ID WHERE pu.USERID = ? AND pu.HELPDESKID = ?", userId, getHelpdeskId());
		return count != null && count > 0 ? "Technician" : "Requester";
	}

	public boolean isTechnician()
	{
		return "Technician".equals(getUserType());
	}

	public boolean isLoggedInUserRequester()
	{
		return "Requester".equals(getUserType());
	}

	public static String getMandatoryUser()
	{
		return "Technician";
	}

	public String getUserPassword()
	{
		// Returns a newly generated password on each call, as getUserRandomPassword does.
		return getUserRandomPassword();
	}

	public String getUserExactPassword()
	{
		return getUserRandomPassword();
	}

	/** A random password for a new login. */
	public String getUserRandomPassword()
	{
		// The alphabet has sixty characters and leaves out I, O, l, 0 and 1. Twelve independent
		// picks give about 71 bits of randomness (12 × log2 60).
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789@#$";
		java.security.SecureRandom random = new java.security.SecureRandom();
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < 12; i++)
		{
			password.append(chars.charAt(random.nextInt(chars.length())));
		}
		return password.toString();
	}

	public Object loadTechCredentials(Long userId, String loginName)
	{
		Credential credential = AuthUtil.getUserCredential();
		// Returns the signed-in credential only when it belongs to userId. loginName is not read,
		// and userId must not be null.
		return credential != null && userId.equals(credential.getUserId()) ? credential : null;
	}

	public void toggleDefaultCredentialBanner(boolean show, boolean isAdministrator, Long loginId)
	{
		// The stored flag is the opposite of show: showing the banner records that the password is
		// not yet changed. loginId is not read.
		String parameter = isAdministrator ? "IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED" : "IS_GUEST_ACCOUNT_PASSWORD_CHANGED";
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, "SECURITY", String.valueOf(!show));
	}

	// ---------------------------------------------------------------- roles

	/** Whether the thread's user holds the role. */
	public boolean isUserContainsRole(String role)
	{
		return isUserContainsRole(role, getUserId());
	}

	public boolean isUserContainsRole(String role, Long userId)
	{
		// A null user holds no role. Each call reads the roles from the database again.
		return userId != null && getRolesForUser(userId).contains(role);
	}

	/** The user's roles: those granted everywhere and those granted in the thread's helpdesk. */
	public List<String> getRolesForUser(Long userId)
	{
		// Includes roles granted with no helpdesk as well as those of the thread's helpdesk. A
		// role granted both ways appears twice, which contains() handles without trouble.
		return CoreDB.column(ROLE_SQL, userId, getHelpdeskId());
	}

	/** The names of all roles. */
	public List<String> getRole()
	{
		return CoreDB.column("SELECT NAME FROM AaaRole ORDER BY NAME");
	}

	public List<String> getMandatoryRoles()
	{
		// Arrays.asList gives a fixed-size list, so add or remove on it throws
		// UnsupportedOperationException.
		return Arrays.asList("SDAdmin", "SDSiteAdmin", "SDOrgAdmin", "SDGuest");
	}

	public Long getAaaServiceID()
	{
		return CoreDB.longValue("SELECT MIN(SERVICE_ID) FROM AaaRole");
	}

	public static SDAuthorizationUtil getSDAuthorizationUtil()
	{
		return SDAuthorizationUtil.getInstance();
	}

	/** A technician's view is restricted to the sites associated with him unless he is an SDAdmin. */
	public boolean isRestrictedAccess()
	{
		return isRestrictedAccess(null, getUserId());
	}

	public boolean isRestrictedAccess(String module)
	{
		return isRestrictedAccess(module, getUserId());
	}

	public boolean isRestrictedAccess(String module, Long userId)
	{
		// Access is restricted when the user holds "Restrict site access" without SDAdmin. module
		// is not read, and a null user is unrestricted.
		return userId != null && !isUserContainsRole("SDAdmin", userId) && isUserContainsRole("Restrict site access", userId);
	}

	/** Site admins and organisation admins may change a site; other site admins only their sites. */
	public boolean isUserPermittedForSite(Object siteId, String operation)
	{
		Long userId = getUserId();
		// SDAdmin and SDOrgAdmin may act on any site; operation is not read.
		if (isUserContainsRole("SDAdmin", userId) || isUserContainsRole("SDOrgAdmin", userId))
		{
			return true;
		}
		// For a site admin without the restricting role, getUserSites returns every active site,
		// so any active site passes this check.
		return isUserContainsRole("SDSiteAdmin", userId) && getUserSites(userId).containsKey(toLong(siteId));
	}

	public Hashtable<Long, String> getSDAllAccessTechnicians(Long siteId)
	{
		Hashtable<Long, String> techs = new Hashtable<>();
		// siteId is not read: every technician of the thread's helpdesk who lacks the restricting
		// role is listed.
		for (Object[] row : CoreDB.rows(TECHNICIAN_SQL, getHelpdeskId()))
		{
			Long techId = toLong(row[0]);
			if (!isRestrictedAccess(null, techId))
			{
				techs.put(techId, (String) row[1]);
			}
		}
		return techs;
	}

	// ---------------------------------------------------------------- helpdesk, sites and users

	/** The thread's helpdesk, else the default helpdesk. */
	private Long getHelpdeskId()
	{
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		// With no helpdesk on the thread, the lowest HelpDeskDetails id serves as the default.
		return helpdesk != null ? helpdesk : CoreDB.longValue("SELECT MIN(ID) FROM HelpDeskDetails");
	}

	/** Active technicians of the thread's helpdesk. */
	public Hashtable<Long, String> getAllTechnician()
	{
		Hashtable<Long, String> techs = new Hashtable<>();
		for (Object[] row : CoreDB.rows(TECHNICIAN_SQL, getHelpdeskId()))
		{
			// String.valueOf turns a null name into "null", which Hashtable accepts; it would
			// reject a null value.
			techs.put(toLong(row[0]), String.valueOf(row[1]));
		}
		return techs;
	}

	/** Technicians of a site (-1: all sites). */
	public Hashtable<Long, String> getAllTechnician(Long siteId)
	{
		Hashtable<Long, String> techs = getAllTechnician();
		// siteId != -1L unboxes siteId and compares values. Each technician is then checked
		// through getUserSites, which costs a few queries per technician. An unrestricted
		// technician sees every active site, so he stays for any active siteId.
		if (siteId != null && siteId != -1L)
		{
			techs.keySet().removeIf(techId -> !getUserSites(techId).containsKey(siteId));
		}
		return techs;
	}

	/** Technicians of the thread's helpdesk as AaaUser rows (USER_ID, FIRST_NAME), by name. */
	public Iterator<Row> getAllTechnicianIterator()
	{
		List<Row> techs = new ArrayList<>();
		for (Object[] tech : CoreDB.rows(TECHNICIAN_SQL, getHelpdeskId()))
		{
			Row row = new Row("AaaUser");
			row.set("USER_ID", toLong(tech[0]));
			row.set("FIRST_NAME", tech[1]);
			techs.add(row);
		}
		return techs.iterator();
	}

	public Map<Long, JSONObject> getAllTechBasicDetails()
	{
		Map<Long, JSONObject> techs = new LinkedHashMap<>();
		for (Map.Entry<Long, String> tech : getAllTechnician().entrySet())
		{
			// The email address is read separately for each technician, one query each.
			techs.put(tech.getKey(), new JSONObject().put("id", tech.getKey()).put("name", tech.getValue()).put("email_id", getUserEMailID(tech.getKey())));
		}
		return techs;
	}

	/** Active users of the thread's helpdesk. */
	public Hashtable<Long, String> getAllUser()
	{
		Hashtable<Long, String> users = new Hashtable<>();
		for (Object[] row : CoreDB.rows(USER_SQL, getHelpdeskId()))
		{
			users.put(toLong(row[0]), String.valueOf(row[1]));
		}
		return users;
	}

	public Hashtable<Long, String> getAllUser(Long siteId)
	{
		Hashtable<Long, String> users = getAllUser();
		if (siteId != null && siteId != -1L)
		{
			// Unlike technicians, users are kept by the site of their own department, so a user
			// with no department drops out of any site filter.
			users.keySet().removeIf(userId -> !siteId.equals(getUserSite(userId)));
		}
		return users;
	}

	/** Users of the thread's helpdesk as SDUser rows with their AaaUser rows (site -1: every site). */
	public DataObject getAllActiveUser(Long siteId) throws Exception
	{
		// The ids come from getAllUser, so the same site rule applies; -1 or null keeps every
		// user.
		Long[] ids = getAllUser(siteId).keySet().toArray(new Long[0]);
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
		query.addJoin(new Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), ids, QueryConstants.IN));
		return ResourcesUtil.getInstance().get(query);
	}

	public Map<Long, String> getRequestersForSites(Object[] sites)
	{
		Map<Long, String> users = new HashMap<>();
		List<Object> siteList = Arrays.asList(sites);
		for (Map.Entry<Long, String> user : getAllUser().entrySet())
		{
			// The sites array must hold Long ids: contains() uses equals, and the Integer 3 does
			// not equal the Long 3. Each user costs two queries.
			if (siteList.contains(getUserSite(user.getKey())) && "Requester".equals(getUserType(user.getKey())))
			{
				users.put(user.getKey(), user.getValue());
			}
		}
		return users;
	}

	/** The users an escalation notifies (EscalateToN). */
	public Vector<Long> getNotifyUsers(Long escalationId)
	{
		return new Vector<>(CoreDB.<Long>column("SELECT USERID FROM EscalateToN WHERE ESCALATETOID = ?", escalationId));
	}

	/** Active sites (site id to name) in name order. */
	public Map<Long, String> getAllActiveSites()
	{
		// Ordered by site name; the LinkedHashMap built by siteMap keeps that order.
		return siteMap("SELECT s.SITEID, o.NAME FROM SiteDefinition s JOIN SDOrganization o ON o.ORG_ID = s.SITEID WHERE s.ISDELETED = FALSE ORDER BY o.NAME");
	}

	public Map<Long, String> getAllSite()
	{
		return getAllSite(false);
	}

	/** All sites; with deleted ones too when asked. */
	public Map<Long, String> getAllSite(boolean withDeleted)
	{
		return withDeleted ? siteMap("SELECT s.SITEID, o.NAME FROM SiteDefinition s JOIN SDOrganization o ON o.ORG_ID = s.SITEID ORDER BY o.NAME") : getAllActiveSites();
	}

	public DataObject getAllSiteDoFromCache() throws Exception
	{
		return ResourcesUtil.getInstance().get("SiteDefinition", (Criteria) null);
	}

	/**
	 * Reads any two-column query into an ordered map of id to name text, in the query's row order.
	 * Regions, countries and states use it too.
	 */
	private Map<Long, String> siteMap(String sql, Object... params)
	{
		Map<Long, String> sites = new LinkedHashMap<>();
		for (Object[] row : CoreDB.rows(sql, params))
		{
			sites.put(toLong(row[0]), String.valueOf(row[1]));
		}
		return sites;
	}

	/** Sites a user may see: every site for administrators, else those of UserSiteMapping and his own. */
	public Map<Long, String> getUserSites(Long userId)
	{
		// A null user, or a user without the restricting role, sees every active site.
		if (userId == null || !isRestrictedAccess(null, userId))
		{
			return getAllActiveSites();
		}
		Map<Long, String> sites = siteMap("SELECT s.SITEID, o.NAME FROM UserSiteMapping m JOIN SiteDefinition s ON s.SITEID = m.SITEID JOIN SDOrganization o ON o.ORG_ID = s.SITEID WHERE m.USERID = ? AND s.ISDELETED = FALSE ORDER BY o.NAME", userId);
		// The user's own department site is appended after the mapped sites when it is missing
		// from them.
		Long own = getUserSite(userId);
		if (own != null && !sites.containsKey(own))
		{
			sites.put(own, getSiteName(own));
		}
		return sites;
	}

	/** Sites for a purpose ("Admin", "ForHeader", "AdminSettings"): the user's sites (null: the thread's user). */
	public Vector<Long> getSites(Long userId)
	{
		return getSites(userId, "ForHeader");
	}

	public Vector<Long> getSites(Long userId, String purpose)
	{
		Long user = userId != null ? userId : getUserId();
		// The Admin purposes need SDAdmin or SDSiteAdmin and otherwise return an empty Vector.
		// Every other purpose returns the sites from getUserSites.
		if (("Admin".equals(purpose) || "AdminSettings".equals(purpose)) && !isUserContainsRole("SDAdmin", user) && !isUserContainsRole("SDSiteAdmin", user))
		{
			return new Vector<>();
		}
		return new Vector<>(getUserSites(user).keySet());
	}

	public String getSiteName(Object siteId)
	{
		return siteId == null ? null : CoreDB.value(SITE_NAME_SQL, toLong(siteId));
	}

	public Long getSiteId(String siteName)
	{
		return CoreDB.longValue("SELECT s.SITEID FROM SiteDefinition s JOIN SDOrganization o ON o.ORG_ID = s.SITEID WHERE LOWER(o.NAME) = LOWER(?)", siteName);
	}

	/** Site whose settings of this kind a site uses: itself unless it refers to another. */
	public Long getReferedSiteID(Object siteId, int configId)
	{
		Long site = toLong(siteId);
		// configId is widened to long before binding. With no SiteConfigSettings row, the site
		// stands for itself.
		Long refer = CoreDB.longValue("SELECT REFER_TO_SITE_ID FROM SiteConfigSettings WHERE SITEID = ? AND CONFIGID = ?", site, (long) configId);
		return refer != null ? refer : site;
	}

	/** Comma-separated site ids, each replaced by the site whose technicians it uses. */
	public String replaceReferredSiteIds(String siteIds)
	{
		if (siteIds == null || siteIds.trim().isEmpty())
		{
			return siteIds;
		}
		List<String> replaced = new ArrayList<>();
		for (String site : siteIds.split(","))
		{
			// Only pieces made of digits are looked up, with setting kind 7; other pieces pass
			// through trimmed. A replacement id that is already listed is dropped, so "4, 9",
			// where site 9 refers to site 4, becomes "4".
			Long refer = site.trim().matches("\\d+") ? getReferedSiteID(site.trim(), 7) : null;
			String id = refer != null ? String.valueOf(refer) : site.trim();
			if (!replaced.contains(id))
			{
				replaced.add(id);
			}
		}
		return String.join(",", replaced);
	}

	public Long getAvailableOrganization()
	{
		// Sites are SDOrganization rows too. The organisation is the lowest ORG_ID that no
		// SiteDefinition row uses.
		return CoreDB.longValue("SELECT MIN(ORG_ID) FROM SDOrganization WHERE ORG_ID NOT IN (SELECT SITEID FROM SiteDefinition)");
	}

	/** The organisation's row with its postal address and contact rows, where it has them. */
	public DataObject getOrganizationDO() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		query.addJoin(new Join("SDOrganization", "SDOrgPostalAddr", new String[] {"ORG_ID"}, new String[] {"ORG_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[] {"POSTALADDR_ID"}, new String[] {"POSTALADDR_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("SDOrganization", "SDOrgContactInfo", new String[] {"ORG_ID"}, new String[] {"ORG_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("SDOrgContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		for (String table : new String[] {"SDOrganization", "SDOrgPostalAddr", "AaaPostalAddress", "SDOrgContactInfo", "AaaContactInfo"})
		{
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), getAvailableOrganization(), QueryConstants.EQUAL));
		// The criteria use getAvailableOrganization, so the rows returned are the organisation's,
		// never a site's.
		return ResourcesUtil.getInstance().get(query);
	}

	public Long getOrganizationID(String name)
	{
		return CoreDB.longValue("SELECT ORG_ID FROM SDOrganization WHERE NAME = ?", name);
	}

	/** Name, address and contact of an organisation or site. */
	public Hashtable<String, Object> getOrganizationDetails(Long orgId)
	{
		Hashtable<String, Object> details = new Hashtable<>();
		for (Object[] row : CoreDB.rows("SELECT NAME, DESCRIPTION, EMAILID, PHONE, FAX, URL, DOORNO, STREET, CITY, STATE, COUNTRY, POSTALCODE FROM SDOrganization WHERE ORG_ID = ?", orgId))
		{
			String[] keys = {"NAME", "DESCRIPTION", "EMAILID", "PHONE", "FAX", "URL", "DOORNO", "STREET", "CITY", "STATE", "COUNTRY", "POSTALCODE"};
			for (int i = 0; i < keys.length; i++)
			{
				// Nulls become empty strings because a Hashtable cannot hold null values. No row
				// gives an empty table.
				details.put(keys[i], row[i] == null ? "" : row[i]);
			}
		}
		return details;
	}

	public Hashtable<Long, String> getOrgDepartments()
	{
		return getOrgDepartments(null);
	}

	public Hashtable<Long, String> getOrgDepartments(Long siteId)
	{
		Hashtable<Long, String> depts = new Hashtable<>();
		// A null site lists the non-deleted departments of every site.
		List<Object[]> rows = siteId == null ? CoreDB.rows("SELECT DEPTID, DEPTNAME FROM DepartmentDefinition WHERE ISDELETED = FALSE") : CoreDB.rows("SELECT DEPTID, DEPTNAME FROM DepartmentDefinition WHERE ISDELETED = FALSE AND SITEID = ?", siteId);
		for (Object[] row : rows)
		{
			depts.put(toLong(row[0]), String.valueOf(row[1]));
		}
		return depts;
	}

	public Map<Long, String> getOrgRegion()
	{
		return siteMap("SELECT REGIONID, REGIONNAME FROM RegionDefinition ORDER BY REGIONNAME");
	}

	public JSONObject getSiteDeptModel()
	{
		JSONObject model = new JSONObject();
		for (Map.Entry<Long, String> site : getUserSites(getUserId()).entrySet())
		{
			JSONObject depts = new JSONObject();
			for (Map.Entry<Long, String> dept : getOrgDepartments(site.getKey()).entrySet())
			{
				depts.put(String.valueOf(dept.getKey()), dept.getValue());
			}
			// Keys are ids written as text, as JSON object keys must be. Each site carries its
			// name and a map of department id text to department name.
			model.put(String.valueOf(site.getKey()), new JSONObject().put("name", site.getValue()).put("departments", depts));
		}
		return model;
	}

	/** Up to count sites whose names contain the search text, the selected ones first. */
	public Map<Long, String> getAllSitesToSelect(Long userId, int count, String searchText, Object selectedIds, boolean activeOnly)
	{
		// With a user, only that user's visible sites are offered and activeOnly is not read.
		// Without a user, activeOnly false includes deleted sites.
		Map<Long, String> sites = userId != null ? getUserSites(userId) : getAllSite(!activeOnly);
		return pick(sites, count, searchText, selectedIds);
	}

	public Map<Long, String> getAllSupportGroupsToSelect(Object siteIds, int count, String searchText)
	{
		return getAllSupportGroupsToSelect(siteIds, count, searchText, null, true);
	}

	public Map<Long, String> getAllSupportGroupsToSelect(Object siteIds, int count, String searchText, Object selectedIds, boolean activeOnly)
	{
		Map<Long, String> groups = new LinkedHashMap<>();
		List<Long> sites = new ArrayList<>();
		// siteIds may be a collection or a single id. Null, or an empty collection, means the
		// groups of every site.
		if (siteIds instanceof Collection)
		{
			for (Object site : (Collection<?>) siteIds)
			{
				sites.add(toLong(site));
			}
		}
		else if (siteIds != null)
		{
			sites.add(toLong(siteIds));
		}
		for (Object[] row : CoreDB.rows("SELECT QUEUEID, QUEUENAME, SITEID FROM QueueDefinition ORDER BY QUEUENAME"))
		{
			// Reads every queue and filters by SITEID in memory.
			if (sites.isEmpty() || sites.contains(toLong(row[2])))
			{
				groups.put(toLong(row[0]), String.valueOf(row[1]));
			}
		}
		return pick(groups, count, searchText, selectedIds);
	}

	public Map<Long, JSONObject> getAllUniqueSupportGroupsToSelect()
	{
		Map<Long, JSONObject> groups = new LinkedHashMap<>();
		// Integer.MAX_VALUE and a null search text mean no limit and no filter.
		for (Map.Entry<Long, String> group : getAllSupportGroupsToSelect(null, Integer.MAX_VALUE, null).entrySet())
		{
			groups.put(group.getKey(), new JSONObject().put("id", group.getKey()).put("name", group.getValue()));
		}
		return groups;
	}

	public Map<Long, JSONObject> getUserAssociatedGroups(Long userId)
	{
		Map<Long, JSONObject> groups = new LinkedHashMap<>();
		for (Object[] row : CoreDB.rows("SELECT q.QUEUEID, q.QUEUENAME FROM QueueDefinition q JOIN Queue_Technician qt ON qt.QUEUEID = q.QUEUEID WHERE qt.TECHNICIANID = ? ORDER BY q.QUEUENAME", userId))
		{
			groups.put(toLong(row[0]), new JSONObject().put("id", row[0]).put("name", row[1]));
		}
		return groups;
	}

	public DataObject getAllQueuesDOFromCache() throws Exception
	{
		return ResourcesUtil.getInstance().get("QueueDefinition", (Criteria) null);
	}

	public LinkedHashMap<Long, String> getAllGroupsToSelect(int count, String searchText, Object selectedIds, Object restrictSiteIds, Object selectedSiteIds, boolean activeOnly, String criteria, boolean allGroups)
	{
		// Only restrictSiteIds, count, searchText, selectedIds and activeOnly are passed on; the
		// other arguments are not read.
		return new LinkedHashMap<>(getAllSupportGroupsToSelect(restrictSiteIds, count, searchText, selectedIds, activeOnly));
	}

	public List<JSONObject> getUserSearchOptions()
	{
		List<JSONObject> options = new ArrayList<>();
		for (String field : new String[] {"name", "email_id", "employee_id", "login_name"})
		{
			// Labels come from the keys sdp.user.search.<field> in the user's language; a missing
			// key shows as the key text.
			options.add(new JSONObject().put("id", field).put("name", getI18nMessageUserLocale("sdp.user.search." + field)));
		}
		return options;
	}

	/**
	 * Selected entries come first, whether or not they match the search text, and even past count.
	 * The remaining entries whose name contains searchText, ignoring case, then fill up to count.
	 * selectedIds may be a list or its text; ["3", 5] is stripped of brackets, quotes and spaces
	 * to 3,5. For example, with {1:Alpha, 3:Beta, 5:Gamma, 7:Alphonse}, count 3, search "alph" and
	 * selected 5, the result is 5, 1, 7.
	 */
	private static <V> Map<Long, V> pick(Map<Long, V> all, int count, String searchText, Object selectedIds)
	{
		Map<Long, V> result = new LinkedHashMap<>();
		List<String> selected = new ArrayList<>();
		if (selectedIds != null)
		{
			for (String id : String.valueOf(selectedIds).replaceAll("[\\[\\]\\s\"]", "").split(","))
			{
				selected.add(id);
			}
		}
		for (Map.Entry<Long, V> entry : all.entrySet())
		{
			if (selected.contains(String.valueOf(entry.getKey())))
			{
				result.put(entry.getKey(), entry.getValue());
			}
		}
		for (Map.Entry<Long, V> entry : all.entrySet())
		{
			// An entry that is already selected is put again without moving, and it counts toward
			// count.
			if (result.size() >= count)
			{
				break;
			}
			if (searchText == null || String.valueOf(entry.getValue()).toLowerCase().contains(searchText.toLowerCase()))
			{
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- queries

	/** Joins the table to Resources on the given column so that the asset's site can be checked. */
	public void addSiteTables(SelectQuery query, String column, String table)
	{
		// No join is added when the table is Resources itself, whose SITEID is read directly.
		if (!"Resources".equalsIgnoreCase(table))
		{
			query.addJoin(new Join(table, "Resources", new String[] {column}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));
		}
	}

	public void addSiteCriteria(SelectQuery query, Long siteId)
	{
		addSiteCriteria(query, siteId, getUserId());
	}

	/** Restricts the query to one site, or (site null) to the sites the user may see. */
	public void addSiteCriteria(SelectQuery query, Long siteId, Long userId)
	{
		addSiteCriteria(query, siteId, userId, "Resources", false);
	}

	public void addSiteCriteria(SelectQuery query, Long siteId, Long userId, boolean withNullSite)
	{
		addSiteCriteria(query, siteId, userId, "Resources", withNullSite);
	}

	public void addSiteCriteria(SelectQuery query, Long siteId, Long userId, String table)
	{
		addSiteCriteria(query, siteId, userId, table, false);
	}

	/** The table's SITEID is the site, or one the user may see; rows of no site too when asked or allowed by role. */
	public void addSiteCriteria(SelectQuery query, Long siteId, Long userId, String table, boolean withNullSite)
	{
		String column = "SITEID";
		Criteria site;
		// A positive site id asks for that site alone. Null, 0 or -1 ask for every site the user
		// may see.
		if (siteId != null && siteId > 0)
		{
			site = new Criteria(Column.getColumn(table, column), siteId, QueryConstants.EQUAL);
		}
		else
		{
			Long[] sites = getUserSites(userId).keySet().toArray(new Long[0]);
			site = new Criteria(Column.getColumn(table, column), sites, QueryConstants.IN);
			// Rows with no site are added when asked for, or when the user holds the role
			// "Resources not in any site". The criteria then read SITEID IN (...) OR SITEID =
			// null.
			if (withNullSite || isUserContainsRole("Resources not in any site", userId))
			{
				site = site.or(new Criteria(Column.getColumn(table, column), null, QueryConstants.EQUAL));
			}
		}
		// The site criteria are ANDed onto what the query already holds, so call this after
		// setCriteria; a later setCriteria would drop them.
		Criteria existing = query.getCriteria();
		query.setCriteria(existing == null ? site : existing.and(site));
	}

	/** MAX() of a column, keeping its alias (grouped list views); a column that is a MAX already stays one. */
	public Column addMaxAggregateFunction(Column column)
	{
		Column max = "MAX".equals(column.getFunction()) ? column : column.maximum();
		// The alias falls back to the column name, so the grouped column keeps the key the list
		// view reads.
		max.setColumnAlias(column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName());
		return max;
	}

	/** SDUser joined to AaaUser, AaaLogin and the department: the user "personality". */
	public SelectQuery getQueryForSDUserPersonality()
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
		query.addJoin(new Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUser", "UserDepartment", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("SDUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.addSelectColumn(Column.getColumn("UserDepartment", "*"));
		return query;
	}

	/** A sign-in module (AaaPamModule) with its place in the sign-in chain (SDPamConf) when it is on. */
	public DataObject getLoginModuleDO(String cacheName, String moduleName) throws Exception
	{
		// cacheName is not read. The left join keeps a module that has no SDPamConf row.
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaPamModule"));
		query.addJoin(new Join("AaaPamModule", "SDPamConf", new String[] {"PAMMODULE_ID"}, new String[] {"PAMMODULE_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AaaPamModule", "*"));
		query.addSelectColumn(Column.getColumn("SDPamConf", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaPamModule", "NAME"), moduleName, QueryConstants.EQUAL));
		return ResourcesUtil.getInstance().get(query);
	}

	// ---------------------------------------------------------------- UDFs

	/** Column aliases of an additional-fields table. */
	public DataObject getUDFDO(String tableName) throws Exception
	{
		return ResourcesUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL));
	}

	/** Additional fields of a table: each a Hashtable of COLUMNNAME, ALIASNAME, TYPE. */
	public Vector<Hashtable<String, Object>> getUserDefinedFields(String tableName)
	{
		Vector<Hashtable<String, Object>> fields = new Vector<>();
		for (Object[] row : CoreDB.rows("SELECT COLUMNNAME, ALIASNAME, FIELD_TYPE FROM ColumnAliases WHERE TABLENAME = ? AND IS_UDF = TRUE ORDER BY COLUMNNAME", tableName))
		{
			Hashtable<String, Object> field = new Hashtable<>();
			field.put("COLUMNNAME", row[0]);
			// The alias defaults to the column name, and the type defaults to CHAR.
			field.put("ALIASNAME", row[1] == null ? row[0] : row[1]);
			field.put("TYPE", row[2] == null ? "CHAR" : row[2]);
			fields.add(field);
		}
		return fields;
	}

	public Vector<Hashtable<String, Object>> getUserCustomModuleFields()
	{
		return getUserDefinedFields("UserAdditionalFields");
	}

	/** The fields of a table together with the values of one record (its id column is the table's first). */
	public Vector<Hashtable<String, Object>> getUDFWithValues(String tableName, String id)
	{
		Vector<Hashtable<String, Object>> fields = getUserDefinedFields(tableName);
		if (id != null && !fields.isEmpty())
		{
			for (Hashtable<String, Object> field : fields)
			{
				// Column names are cut down to letters, digits and underscore before they go into
				// the SQL text. id must be digits, or Long.valueOf throws NumberFormatException.
				// Each field costs two queries.
				String column = String.valueOf(field.get("COLUMNNAME")).replaceAll("[^A-Za-z0-9_]", "");
				Object value = firstRowValue(tableName, column, Long.valueOf(id));
				field.put("VALUE", value == null ? "" : value);
			}
		}
		return fields;
	}

	private Object firstRowValue(String tableName, String column, Long id)
	{
		String table = tableName.replaceAll("[^A-Za-z0-9_]", "");
		// information_schema is searched with the lower-cased table name, the form in which it
		// lists unquoted names. Ordering by position puts the table's first column first.
		String idColumn = CoreDB.value("SELECT column_name FROM information_schema.columns WHERE table_name = LOWER(?) ORDER BY ordinal_position", table);
		return idColumn == null ? null : CoreDB.value("SELECT " + column + " FROM " + table + " WHERE " + idColumn + " = ?", id);
	}

	/** Stores the form's values of the additional fields into the record's row. */
	public void setUDFColumValues(String tableName, Vector<?> fields, Long id, Object form) throws Exception
	{
		String table = tableName.replaceAll("[^A-Za-z0-9_]", "");
		String idColumn = CoreDB.value("SELECT column_name FROM information_schema.columns WHERE table_name = LOWER(?) ORDER BY ordinal_position", table);
		for (Object item : fields)
		{
			Hashtable<?, ?> field = (Hashtable<?, ?>) item;
			String column = String.valueOf(field.get("COLUMNNAME")).replaceAll("[^A-Za-z0-9_]", "");
			// The form needs a public getUdf(String) method; reflection failures are passed to the
			// caller. One UPDATE runs per field.
			Object value = form.getClass().getMethod("getUdf", String.class).invoke(form, column);
			CoreDB.update("UPDATE " + table + " SET " + column + " = ? WHERE " + idColumn + " = ?", value, id);
		}
	}

	/** A pick-list value is kept when it is one of the field's values, else null. */
	public String validateAdditionalPickListValue(String tableName, String column, String value, String alias)
	{
		if (value == null || value.isEmpty())
		{
			return value;
		}
		List<String> values = CoreDB.column("SELECT p.VALUE FROM UDF_PickListValues p JOIN ColumnAliases c ON c.COLUMNALIASESID = p.FIELD_ID WHERE c.TABLENAME = ? AND c.COLUMNNAME = ? AND p.IS_DELETED = FALSE", tableName, column);
		// A field with no listed values accepts any text. Null or empty input is returned
		// untouched.
		return values.isEmpty() || values.contains(value) ? value : null;
	}

	public void updateACTableColumns(String tableName)
	{
		// Removes the aliases of columns the table no longer has, comparing names in lower case.
		CoreDB.update("DELETE FROM ColumnAliases WHERE TABLENAME = ? AND LOWER(COLUMNNAME) NOT IN (SELECT column_name FROM information_schema.columns WHERE table_name = LOWER(?))", tableName, tableName);
	}

	// ---------------------------------------------------------------- dates and numbers

	/** Date of a time (ms) in the user's date format and zone; the default text when there is none. */
	/** Date of a time in the thread user's format and zone. */
	public static String getDateAsString(Long time, String defaultValue)
	{
		return getDateAsString(INSTANCE.getUserId(), time, defaultValue);
	}

	/** Date, or date and time, of a time in the user's formats and zone. */
	public static String getDateAsString(Long userId, Long time, String defaultValue, boolean withTime)
	{
		return withTime ? getTimeAsString(userId, time, defaultValue) : getDateAsString(userId, time, defaultValue);
	}

	public static String getDateAsString(Long userId, Long time, String defaultValue)
	{
		return getDateAsString(userId, time, defaultValue, ResourcesUtil.getInstance().getUserDateFormat(userId));
	}

	public static String getDateAsString(Long userId, Long time, String defaultValue, String format)
	{
		// A null, zero or negative time gives the default text, so epoch zero is shown as no date.
		if (time == null || time <= 0)
		{
			return defaultValue;
		}
		SimpleDateFormat formatter = new SimpleDateFormat(format, ResourcesUtil.getInstance().getLocale(userId));
		// TimeZone.getTimeZone returns GMT for an id it does not know, so a bad stored zone shows
		// GMT times instead of failing.
		formatter.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
		return formatter.format(new Date(time));
	}

	/** Date and time of a time in the thread user's formats and zone. */
	public static String getTimeAsString(Long time, String defaultValue)
	{
		return getTimeAsString(INSTANCE.getUserId(), time, defaultValue);
	}

	public static String getTimeAsString(Long userId, Long time, String defaultValue)
	{
		return getDateAsString(userId, time, defaultValue, getTimeFormatForUser(userId));
	}

	/** In the given pattern, else (null) in the user's date and time pattern. */
	public static String getTimeAsString(Long userId, Long time, String defaultValue, String format)
	{
		return getDateAsString(userId, time, defaultValue, format != null ? format : getTimeFormatForUser(userId));
	}

	public static String getTimeOnlyAsString(Long userId, Long time, String defaultValue, String format)
	{
		return getDateAsString(userId, time, defaultValue, format);
	}

	/** The user's date and time pattern (as getTimeAsString writes it): date pattern, then time pattern. */
	public static String getTimeFormatForUser(Long userId)
	{
		String format = CoreDB.value("SELECT TIMEFORMAT FROM SDUserProfile WHERE USERID = ?", userId);
		// With the date pattern dd/MM/yyyy and no stored time pattern, this gives dd/MM/yyyy hh:mm
		// a, a 12-hour clock with AM/PM.
		return ResourcesUtil.getInstance().getUserDateFormat(userId) + " " + (format != null ? format : "hh:mm a");
	}

	/** Parses a date text of the given format in the user's zone. */
	public Long getDateStringAsLong(Long userId, String date, String format) throws java.text.ParseException
	{
		// No locale is given, so month and day names are parsed in the JVM default locale, not the
		// user's. Text that does not match throws ParseException.
		SimpleDateFormat parser = new SimpleDateFormat(format);
		parser.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
		return parser.parse(date).getTime();
	}

	public String getDefaultDateFormat()
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("DATE_FORMAT", "DATE_TIME", "dd/MM/yyyy");
	}

	public List<String> getAllTimeZones()
	{
		// A new, sorted copy of the JVM's time zone ids.
		List<String> zones = new ArrayList<>(Arrays.asList(TimeZone.getAvailableIDs()));
		java.util.Collections.sort(zones);
		return zones;
	}

	public static Double getDouble2Dec(Object value)
	{
		if (value == null || String.valueOf(value).trim().isEmpty())
		{
			return 0.0;
		}
		// Goes through the value's text, so 2.345 rounds half-up to 2.35 without binary rounding
		// error. Text that is not a number throws NumberFormatException.
		return new BigDecimal(String.valueOf(value).trim()).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	public static String getDouble2DecStr(Object value)
	{
		// DecimalFormat uses the JVM default locale's decimal separator, so 2.35 may print as
		// 2,35.
		return new DecimalFormat("0.00").format(getDouble2Dec(value));
	}

	public String getDefaultCurrency()
	{
		return new CurrencyUtil().getBaseCurrencySymbol();
	}

	// ---------------------------------------------------------------- messages and errors

	public static void addSuccessMessage(HttpServletRequest request, String message)
	{
		addMessage(request, "successMessages", message);
	}

	public static void addInfoMessage(HttpServletRequest request, String message)
	{
		addMessage(request, "infoMessages", message);
	}

	/** A failure message for the page; encoded for HTML unless the message already is markup. */
	public static void addFailureMessage(HttpServletRequest request, String message, boolean encode)
	{
		addMessage(request, "failureMessages", encode ? com.calvodex.servicedesk.security.XSSEncoder.getInstance().encodeHTML(message) : message);
	}

	@SuppressWarnings("unchecked")
	private static void addMessage(HttpServletRequest request, String attribute, String message)
	{
		// The list is created on first use and kept on the request, so several messages collect
		// there; StatusMessage holds only the latest one.
		List<String> messages = (List<String>) request.getAttribute(attribute);
		if (messages == null)
		{
			messages = new ArrayList<>();
			request.setAttribute(attribute, messages);
		}
		messages.add(message);
		request.setAttribute("StatusMessage", message);
	}

	/** Failure message for a database error code from the caller's table, else its Default_Message. */
	public void handleException(int errorCode, HttpServletRequest request, Hashtable<?, ?> messages)
	{
		String name = getAdventNetErrorString(errorCode);
		// Code 1001 looks up ER_DUP_ENTRY in the caller's table. An unknown code or a missing
		// entry falls back to Default_Message. If that is missing too, the text "null" is shown.
		Object message = name != null ? messages.get(name) : null;
		addFailureMessage(request, String.valueOf(message != null ? message : messages.get("Default_Message")), true);
	}

	public int getAdventNetErrorCode(String name)
	{
		int index = ERROR_NAMES.indexOf(name);
		// An unknown name gives -1.
		return index < 0 ? -1 : FIRST_ERROR_CODE + index;
	}

	public String getAdventNetErrorString(Integer code)
	{
		// A null code, or one outside 1001 to 1043, gives null.
		int index = code == null ? -1 : code - FIRST_ERROR_CODE;
		return index >= 0 && index < ERROR_NAMES.size() ? ERROR_NAMES.get(index) : null;
	}

	/** The message of a named error, from the bundle (key error.NAME), else the name itself. */
	public String getAdventNetErrorMsg(int code)
	{
		return getAdventNetErrorMsg(getAdventNetErrorString(code));
	}

	public String getAdventNetErrorMsg(String name)
	{
		if (name == null)
		{
			return null;
		}
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(getUserId()));
		// containsKey avoids the MissingResourceException that getString throws for an absent key.
		return bundle.containsKey("error." + name) ? bundle.getString("error." + name) : name;
	}

	public String getI18nMessageUserLocale(String key)
	{
		// Builds a new bundle on each call, in the thread user's language.
		return new SDResourceBundle(getUserId()).getString(key);
	}

	public ResourceBundle getResourceBundleObject(HttpServletRequest request)
	{
		return ResourcesUtil.getInstance().getResourceBundle(request);
	}

	/** Rolls back the transaction of the thread, logging the message when that fails. */
	public static void rollback(String message)
	{
		try
		{
			// Any failure, including having no transaction to roll back, is logged at FINE and not
			// rethrown. This means it can be called from a catch block without hiding the first
			// error.
			ResourcesUtil.getInstance().getUserTransaction().rollback();
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.FINE, message, ex);
		}
	}

	public void populateErrorLog(String module, String error, String comments)
	{
		// The module doubles as the type; level 1 marks an error, and status is 1.
		ErrorLogUtil.getInstance().populateSystemLog(module, module, error, comments, 1, 1);
	}

	public void populateSystemLog(String module, String type, String message, String comments, int level, int status)
	{
		ErrorLogUtil.getInstance().populateSystemLog(module, type, message, comments, level, status);
	}

	public void populateSystemLog(String module, String type, String message, String comments, int level, int status, Long userId)
	{
		// Unlike the six-argument form, this stores the given user instead of the thread's user.
		ErrorLogUtil.getInstance().populateSystemLogRetID(module, type, message, comments, level, status, userId);
	}

	/** An ErrorLog row, not yet stored. */
	public Row getErrorRow(String message, String type, String comments)
	{
		// MODULE, LEVEL, STATUS and USERID are left for the caller to set before storing.
		Row row = new Row("ErrorLog");
		row.set("TYPE", type);
		row.set("MESSAGE", message);
		row.set("COMMENTS", comments);
		row.set("OCCURREDTIME", System.currentTimeMillis());
		return row;
	}

	// ---------------------------------------------------------------- preferences and recent items

	public String getUserPreference(Long accountId, String key)
	{
		return CoreDB.value("SELECT PREFVALUE FROM UserPreference WHERE ACCOUNT_ID = ? AND PREFKEY = ?", accountId, key);
	}

	public void setUserPreference(Long accountId, String key, String value)
	{
		// Inserts the value for (ACCOUNT_ID, PREFKEY), or overwrites it if the pair already
		// exists.
		CoreDB.update("INSERT INTO UserPreference (ACCOUNT_ID, PREFKEY, PREFVALUE) VALUES (?, ?, ?) ON CONFLICT (ACCOUNT_ID, PREFKEY) DO UPDATE SET PREFVALUE = EXCLUDED.PREFVALUE", accountId, key, value);
	}

	/** Removes a preference of every account with that key and value. */
	public void removeUserPreference(String key, String value)
	{
		CoreDB.update("DELETE FROM UserPreference WHERE PREFKEY = ? AND PREFVALUE = ?", key, value);
	}

	public String getUserTabMapValue()
	{
		// ConcurrentHashMap.get rejects a null key, so with no user on the thread or credential
		// this throws NullPointerException.
		return userTabMap.get(getUserId());
	}

	/** Puts the item at the top of the user's recent items. */
	public DataObject updateRecentItemsList(Object itemId, String module, Long userId) throws Exception
	{
		updateRecentItems2Call(itemId, module, userId, null, null, null);
		// Returns every recent item of the user; no order is set here.
		return ResourcesUtil.getInstance().get("RecentItems", new Criteria(Column.getColumn("RecentItems", "USERID"), userId, QueryConstants.EQUAL));
	}

	public void updateRecentItems2Call(Object itemId, String module, Long userId, String url, String title, String image)
	{
		// Deleting before inserting leaves one row per item, with a fresh ACCESSEDTIME. The two
		// statements run separately.
		CoreDB.update("DELETE FROM RecentItems WHERE USERID = ? AND MODULE = ? AND ITEMID = ?", userId, module, toLong(itemId));
		CoreDB.update("INSERT INTO RecentItems (USERID, MODULE, ITEMID, URL, TITLE, IMAGE, ACCESSEDTIME) VALUES (?, ?, ?, ?, ?, ?, ?)", userId, module, toLong(itemId), url, title, image, System.currentTimeMillis());
	}

	public void deleteRecentItems(String module, Object itemIds)
	{
		// Removes the items for every user, not just one.
		for (Object id : toList(itemIds))
		{
			CoreDB.update("DELETE FROM RecentItems WHERE MODULE = ? AND ITEMID = ?", module, toLong(id));
		}
	}

	public void deleteRecentItems(Object itemId, Long userId, String module)
	{
		CoreDB.update("DELETE FROM RecentItems WHERE USERID = ? AND MODULE = ? AND ITEMID = ?", userId, module, toLong(itemId));
	}

	// ---------------------------------------------------------------- notifications

	/** The module of the notification type: its NotificationContent's MODULE, else as its name tells. */
	public static String getNotificationModule(String notificationType)
	{
		if (notificationType == null)
		{
			return null;
		}
		// A configured MODULE wins; among several rows, the lowest NOTIFICATIONCONTENTID decides.
		String module = CoreDB.value("SELECT MODULE FROM NotificationContent WHERE NOTIFICATIONTYPE = ? AND MODULE IS NOT NULL ORDER BY NOTIFICATIONCONTENTID LIMIT 1", notificationType);
		if (module != null)
		{
			return module;
		}
		String type = notificationType.toLowerCase();
		// The checks run in this order, and a name takes the first rule that fits. "POApproval"
		// gives Purchase, "ApprovalRequest" gives Approval, "SLAViolation" gives Request, and a
		// name that fits none gives Asset.
		return type.startsWith("po") || type.contains("purchase") ? "Purchase" : type.contains("contract") ? "Contract" : type.contains("sw") || type.contains("software") || type.contains("license") ? "Software"
			: type.startsWith("approv") ? "Approval" : type.contains("request") || type.contains("sla") ? "Request" : "Asset";
	}

	public void populateNotifyMCForVector(Vector<?> notificationIds, Long contractId)
	{
		for (Object id : notificationIds)
		{
			// Adds one Notify_MC row per notification id, each tied to the same contract.
			CoreDB.update("INSERT INTO Notify_MC (NOTIFICATIONID, CONTRACTID) VALUES (?, ?)", toLong(id), contractId);
		}
	}

	public void populateNotifyPO(Long notificationId, Long purchaseOrderId, boolean isApproval)
	{
		CoreDB.update("INSERT INTO Notify_PO (NOTIFICATIONID, PURCHASEORDERID, ISAPPROVAL) VALUES (?, ?, ?)", notificationId, purchaseOrderId, isApproval);
	}

	/** A column (e.g. NAME) of a placeholder. */
	public String getPlaceHolderName(Long placeHolderId, String column)
	{
		// The column name is cut down to letters, digits and underscore before it enters the SQL
		// text.
		return CoreDB.value("SELECT " + column.replaceAll("[^A-Za-z0-9_]", "") + " FROM PlaceHolders WHERE PLACEHOLDERID = ?", placeHolderId);
	}

	// ---------------------------------------------------------------- server

	public String getServerHomeDir()
	{
		return SDDataManager.getInstance().getRootDir();
	}

	public String getAttachmentPath()
	{
		// The fileAttachments directory under the server home.
		return new File(getServerHomeDir(), "fileAttachments").getPath();
	}

	public String getScheme()
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("SCHEME", "SERVER", "http");
	}

	/** Host and port of the web server, from the settings. */
	public String getSDWebUrl()
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("WEB_URL", "SERVER", "localhost:8080");
	}

	public String getCompanyLogo(String what)
	{
		// "getURL" gives a web address built from the SCHEME and WEB_URL settings; any other
		// argument gives the file path under the server home.
		return "getURL".equals(what) ? getScheme() + "://" + getSDWebUrl() + "/images/logo.png" : getServerHomeDir() + File.separator + "images" + File.separator + "logo.png";
	}

	/** Puts the named task (TaskEngine_Task) on the named schedule, enabled, on the thread pool. */
	public static void scheduleTask(String scheduleName, String taskName, String threadPool) throws Exception
	{
		// The task runs on the given thread pool; the other arguments are passed as the fixed
		// values shown.
		ResourcesUtil.getInstance().getTaskEngine().scheduleTask(scheduleName, taskName, null, 2, 100, -1, threadPool);
	}

	/** Implementations registered for an edition; the plain edition registers none. */
	public static Object getUtilClassInstance(String name, Object argument)
	{
		// Returns null on every call, so callers must handle a missing instance.
		return null;
	}

	/** Config model name (the forwardTo of the setup lists) to {table, id column, name column, description column}. */
	public HashMap<String, String[]> getConfModelDetails()
	{
		// Builds a new map on each call. Each value lists the table, its id column, name column
		// and description column, in that order.
		HashMap<String, String[]> details = new HashMap<>();
		details.put("service", new String[] { "ServiceDefinition", "SERVICEID", "NAME", "DESCRIPTION" });
		details.put("impact", new String[] { "ImpactDefinition", "IMPACTID", "NAME", "DESCRIPTION" });
		details.put("stage", new String[] { "Change_StageDefinition", "WFSTAGEID", "NAME", "DESCRIPTION" });
		return details;
	}

	public HashMap<String, Object> getContactCollectionDetailsDO()
	{
		HashMap<String, Object> details = new HashMap<>();
		String[] columns = {"NAME", "EMAIL", "PHONE", "COUNTRY_ID", "STATE_ID"};
		// A later row overwrites an earlier one, so the map ends up with one row's values. No rows
		// give an empty map.
		for (Object[] row : CoreDB.rows("SELECT NAME, EMAIL, PHONE, COUNTRY_ID, STATE_ID FROM ContactCollection"))
		{
			for (int i = 0; i < columns.length; i++)
			{
				details.put(columns[i], row[i]);
			}
		}
		return details;
	}

	public Map<Long, String> getAvailableCountry()
	{
		return siteMap("SELECT COUNTRYID, NAME FROM CountryDefinition ORDER BY NAME");
	}

	public Map<Long, String> getAvailableStateforUS()
	{
		return siteMap("SELECT STATEID, NAME FROM StateDefinition ORDER BY NAME");
	}

	public String getCountryName(long countryId)
	{
		return CoreDB.value("SELECT NAME FROM CountryDefinition WHERE COUNTRYID = ?", countryId);
	}

	public String getStateName(long stateId)
	{
		return CoreDB.value("SELECT NAME FROM StateDefinition WHERE STATEID = ?", stateId);
	}

	public DataObject getSoftwareManufacturerList() throws Exception
	{
		return ResourcesUtil.getInstance().get("SoftwareManufacturer", (Criteria) null);
	}

	// ---------------------------------------------------------------- collections

	/** The map as a list of id/name forms, put on the request under the name. */
	/** The map (or list, each value its own id and name) as id/name forms, put on the request under the name. */
	public static ArrayList<CommonListForm> getAsArrayList(Object values, HttpServletRequest request, String attribute)
	{
		Map<Object, Object> map = new LinkedHashMap<>();
		if (values instanceof Map)
		{
			// A map keeps its pairs. A list, an array or a single value becomes entries whose id
			// and name are the same value.
			map.putAll((Map<?, ?>) values);
		}
		else
		{
			for (Object value : toList(values))
			{
				map.put(value, value);
			}
		}
		ArrayList<CommonListForm> list = getAsArrayList(map);
		// request must not be null; the list is stored on it under attribute.
		request.setAttribute(attribute, list);
		return list;
	}

	public static ArrayList<CommonListForm> getAsArrayList(Map<?, ?> map)
	{
		ArrayList<CommonListForm> list = new ArrayList<>();
		if (map != null)
		{
			for (Map.Entry<?, ?> entry : map.entrySet())
			{
				CommonListForm form = new CommonListForm();
				form.setId(String.valueOf(entry.getKey()));
				form.setName(String.valueOf(entry.getValue()));
				list.add(form);
			}
		}
		return list;
	}

	public static ArrayList<CommonListForm> getAsArrayListTM(Map<?, ?> map, HttpServletRequest request, String attribute)
	{
		// A TreeMap orders by key, so the keys must be comparable with each other. A null map
		// gives an empty list.
		return getAsArrayList(map == null ? null : new TreeMap<>(map), request, attribute);
	}

	/** The map ordered by its values. */
	public HashMap<Object, Object> getSortedHash(Map<?, ?> map)
	{
		return new LinkedHashMap<>(getSortedMap(map));
	}

	public LinkedHashMap<Object, Object> getSortedMap(Map<?, ?> map)
	{
		List<Map.Entry<?, ?>> entries = new ArrayList<>(map.entrySet());
		// Compares the values' text ignoring case. List.sort is stable, so equal names keep their
		// original order.
		entries.sort((a, b) -> String.valueOf(a.getValue()).compareToIgnoreCase(String.valueOf(b.getValue())));
		LinkedHashMap<Object, Object> sorted = new LinkedHashMap<>();
		for (Map.Entry<?, ?> entry : entries)
		{
			sorted.put(entry.getKey(), entry.getValue());
		}
		return sorted;
	}

	// ---------------------------------------------------------------- conversions

	static Long toLong(Object value)
	{
		// Null and Long values are returned as they are. An Integer 5 becomes 5L, a Double 3.9 is
		// cut to 3, and " 12 " becomes 12. Empty or "null" text becomes null, and any other text
		// throws NumberFormatException.
		if (value == null || value instanceof Long)
		{
			return (Long) value;
		}
		if (value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		String text = String.valueOf(value).trim();
		return text.isEmpty() || "null".equals(text) ? null : Long.valueOf(text);
	}

	static List<Object> toList(Object values)
	{
		// Returns a new list on every call. Null gives an empty list, collections and object
		// arrays are copied, and a primitive array is boxed element by element. Any other value,
		// including a comma-separated String, becomes a one-element list.
		if (values == null)
		{
			return new ArrayList<>();
		}
		if (values instanceof Collection)
		{
			return new ArrayList<>((Collection<?>) values);
		}
		if (values instanceof Object[])
		{
			return new ArrayList<>(Arrays.asList((Object[]) values));
		}
		if (values.getClass().isArray())
		{
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < java.lang.reflect.Array.getLength(values); i++)
			{
				list.add(java.lang.reflect.Array.get(values, i));
			}
			return list;
		}
		return new ArrayList<>(Arrays.asList(values));
	}

	static Locale localeOf(String code)
	{
		// Underscores become hyphens, so "en_US" is read as the tag en-US. Null or empty gives
		// English.
		return code == null || code.isEmpty() ? Locale.ENGLISH : Locale.forLanguageTag(code.replace('_', '-'));
	}
}
