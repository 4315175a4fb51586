/*
 * Keeps the server's settings as GlobalConfig entries under one category and wraps the calls made
 * to the server through DCAPIChannel. updateDCServerInfo stores the integration row, the API key
 * and this program's own address; testDCConnection then reads the product details and marks the
 * service up. getServerConfigURL and the shutdown hook report this program's address back to the
 * server. The user sync methods build property sets from the login tables, post them to the
 * technicians path and report a UserCallState, queuing users for the backlog when the server does
 * not answer. Set-up helpers edit the silent-install answer file, build the install command and
 * download the agent installer.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings of the endpoint-management server that the asset scans work with: its parameters
 * (GlobalConfig category DCParameters), its set-up status and its API key.
 */
public class DCBundlingUtil
{
	private static final String CATEGORY = "DCParameters";

	/**
	 * Sent as the User-Agent header of the agent download.
	 */
	public static final String DC_USER_AGENT = "ServiceDesk-DC-Client";

	/**
	 * Values stored under DC_STATUS; getDCStatus falls back to YET_TO_DOWNLOAD when none is
	 * stored.
	 */
	public static final String DC_STATUS_YET_TO_DOWNLOAD = "YET_TO_DOWNLOAD";
	public static final String DC_STATUS_DOWNLOADED = "DOWNLOADED";
	public static final String DC_STATUS_INSTALLING = "INSTALLING";
	public static final String DC_STATUS_INSTALLED = "INSTALLED";

	/** Ports the bundled server needs free before it is installed (parameter REQUIRED_PORTS overrides). */
	public static final List<Integer> DC_DEFAULT_PORTS = Collections.unmodifiableList(Arrays.asList(8020, 8383, 8027, 8031, 8443));
	/** Where the bundled server's installer is downloaded to and installed from. */
	public static final String DC_SETUP_FOLDER = SDDataManager.getInstance().getRootDir() + File.separator + "DC" + File.separator + "setup";
	/** Product name the server reports to the name shown for it (as the remote-control method, for one). */
	public static final Map<String, String> PRODUCT_TO_KEY_MAP;
	/**
	 * Each product name maps to itself. LinkedHashMap keeps the listed order when the map is
	 * iterated, and the wrapper makes the map read-only.
	 */
	static
	{
		Map<String, String> names = new LinkedHashMap<>();
		for (String product : new String[]{"Endpoint Central", "Patch Manager Plus", "Remote Access Plus", "Application Control Plus", "Vulnerability Manager Plus", "Device Control Plus", "UEM Product"})
		{
			names.put(product, product);
		}
		PRODUCT_TO_KEY_MAP = Collections.unmodifiableMap(names);
	}

	/** How a technician's sync to the server ended: done, kept for the backlog sync, or the server refused this program. */
	public enum UserCallState
	{
		SUCCESS, FAILURE_BACKLOG, FAILURE_STOPSYNC
	}

	/**
	 * Created lazily by the synchronized getInstance. The object holds no settings of its own;
	 * every value lives in GlobalConfig.
	 */
	private static DCBundlingUtil dcBundlingUtil = null;
	private static Logger logger = Logger.getLogger(DCBundlingUtil.class.getName());
	/**
	 * Set once by registerShutDown, so repeated calls register no second hook.
	 */
	private static Thread shutdownHook = null;

	public static synchronized DCBundlingUtil getInstance()
	{
		if (dcBundlingUtil == null)
		{
			dcBundlingUtil = new DCBundlingUtil();
		}
		return dcBundlingUtil;
	}

	/** A stored parameter, or null. */
	public String getDCParameter(String name)
	{
		// All parameters share one category, so names such as API_KEY and DC_STATUS must be unique
		// within it.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, CATEGORY);
	}

	public void setDCParameter(String name, String value)
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(name, CATEGORY, value);
	}

	/** The set-up status of the server; yet to download when none is stored. */
	public String getDCStatus()
	{
		String status = getDCParameter("DC_STATUS");
		return status != null ? status : DC_STATUS_YET_TO_DOWNLOAD;
	}

	public void setDCStatus(String status)
	{
		setDCParameter("DC_STATUS", status);
	}

	/** The API key this program uses on the server, or null when none is configured. */
	public static String getDCAPIKey()
	{
		return getInstance().getDCParameter("API_KEY");
	}

	/** The product name of the integrated server as it reported it. */
	public String getIntegProdName()
	{
		return UEMMetaDataUtil.getProductName();
	}

	public String getPluginProdName()
	{
		return getIntegProdName();
	}

	/**
	 * Whether the server answers with its product details under the configured API key; an answer
	 * marks it up (UEMMetaDataUtil), which syncs once after it was down.
	 */
	public boolean testDCConnection()
	{
		// A null from getProductMeta covers no answer, an error status and an exception; each
		// counts as a failed connection.
		JSONObject meta = DCAPIChannel.getInstance().getProductMeta(getDCAPIKey());
		if (meta == null)
		{
			return false;
		}
		UEMMetaDataUtil.notifyUEMServiceUp();
		return true;
	}

	/** "true" when the API key belongs to a user of the server, "false" when not, null when the server does not answer. */
	public String requestValidateAPIKey()
	{
		// The product check runs first, so a server that is down gives null rather than "false".
		if (!testDCConnection())
		{
			return null;
		}
		JSONObject user = DCAPIChannel.getInstance().getUserMeta(getDCAPIKey());
		// A user answer without a name counts as "false"; String.valueOf turns the boolean into
		// its string.
		return String.valueOf(user != null && user.has("name"));
	}

	/** Once the server is up: its product name and build compatibility are read again. */
	public void handleDCSyncForStartUp() throws Exception
	{
		// meta is null when the server does not answer. The stored product name is then kept, and
		// the null is still passed to the compatibility check.
		JSONObject meta = DCAPIChannel.getInstance().getProductMeta(getDCAPIKey());
		if (meta != null && meta.has("productName"))
		{
			UEMMetaDataUtil.setProductName(meta.getString("productName"));
		}
		DCCommonUtil.getInstance().checkDCBuildCompatability(meta);
	}

	/** Creates or updates the technician's account on the server. */
	public void syncTechToDC(Long userID) throws Exception
	{
		String loginName = CoreDB.value("SELECT NAME FROM AaaLogin WHERE USER_ID = ?", userID);
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Authorization", getDCAPIKey());
		// The answer is not checked here; only an exception from the call reaches the caller.
		DCAPIChannel.getInstance().performHttpPost("/api/" + DCAPIChannel.desktopCentralAPIVersion + "/sdp/technicians", headers,
				new JSONObject().put("userId", userID).put("name", loginName), "application/json");
	}

	/** Stores the chain that the configured https server presents as the trust of the server's API calls. */
	public void updatePKIXTrustManager() throws Exception
	{
		JSONObject conf = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
		// Only https integrations need the chain; an http or missing configuration leaves the
		// trust store as it is.
		if (conf == null || !"https".equals(conf.optString("protocol")))
		{
			return;
		}
		// isNew is true when no chain is stored yet under the module name DCAPIChannel, so the
		// store call adds an entry rather than updating one.
		boolean isNew = !PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel");
		// Integer.parseInt throws on a non-numeric port, and IS_CUSTOM_TRUSTSTORE is then not set.
		PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("false", "DCAPIChannel", conf.get("server").toString(), Integer.parseInt(conf.get("port").toString()), isNew, null);
		setDCParameter("IS_CUSTOM_TRUSTSTORE", "true");
	}

	/**
	 * The server announces itself (parameters server, port, protocol, apiKey): it becomes the
	 * integrated server at its address (the URL its pages are framed from), and the address it
	 * reached this program at is kept for the reply.
	 * True when the server then answers.
	 */
	public boolean updateDCServerInfo(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		String server = req.getParameter("server");
		String port = req.getParameter("port");
		// port must be one to five digits: "8443" passes, while "84a3" and an empty string fail.
		if (server == null || port == null || !port.matches("\\d{1,5}"))
		{
			logger.log(Level.INFO, "Server info without a valid server and port");
			return false;
		}
		// Any protocol value other than exactly "https" is stored as http.
		JSONObject conf = new JSONObject().put("server", server).put("port", port).put("protocol", "https".equals(req.getParameter("protocol")) ? "https" : "http");
		// The key is also the access token of the service's action, where DCCommonUtil.getDCApiKey reads it
		JSONArray actions = new JSONArray().put(new JSONObject().put("request_configs", new JSONObject().put("auth_details", new JSONObject().putOpt("accesstoken", req.getParameter("apiKey") != null ? req.getParameter("apiKey") : getDCAPIKey()))));
		CoreDB.update("INSERT INTO IntegrationService (NAME, IS_INTEGRATED, CONFIGURATION, URL, ACTIONS) VALUES ('UEM Products', TRUE, ?, ?, ?)"
				+ " ON CONFLICT (NAME) DO UPDATE SET IS_INTEGRATED = TRUE, CONFIGURATION = EXCLUDED.CONFIGURATION, URL = EXCLUDED.URL, ACTIONS = EXCLUDED.ACTIONS", conf.toString(), conf.getString("protocol") + "://" + server + ":" + port, actions.toString());
		// The stored key is replaced only when the request brings one, so an announcement without
		// a key keeps the old one.
		if (req.getParameter("apiKey") != null)
		{
			setDCParameter("API_KEY", req.getParameter("apiKey"));
		}
		// This program's scheme, host and port as seen on this request; getServerConfigURL sends
		// them back to the server.
		setDCParameter("SDP_PROTOCOL", req.getScheme());
		setDCParameter("SDP_SERVER", req.getServerName());
		setDCParameter("SDP_PORT", String.valueOf(req.getServerPort()));
		// The test reads the key stored just above, so a new key is tried at once.
		return testDCConnection();
	}

	public void markUEMProductAsRunning(String productName)
	{
		UEMMetaDataUtil.setProductName(productName);
		UEMMetaDataUtil.notifyUEMServiceUp();
	}

	/** Whether this program works as the server's plug-in (the integration switched on). */
	public void addOrUpdateDCPluginOption(String isPluginMode)
	{
		// Boolean.parseBoolean is used, so anything but "true" (case ignored) switches the
		// integration off.
		CoreDB.update("UPDATE IntegrationService SET ISENABLED = ? WHERE NAME = 'UEM Products'", Boolean.parseBoolean(isPluginMode));
	}

	/** Once per process: when this program stops, the server is told so. */
	public synchronized void registerShutDown()
	{
		// The null check runs under the method's lock, so two threads cannot both register a hook.
		if (shutdownHook == null)
		{
			shutdownHook = new Thread(() -> {
				try
				{
					// Adds status=down to the usual address query. A failure is only logged, since
					// the process is stopping.
					updateSDPServerConfigToDC(getServerConfigURL().append("&status=down"));
				}
				catch (Exception ex)
				{
					logger.log(Level.INFO, "Server not told of the shutdown: {0}", ex.getMessage());
				}
			}, "DCShutdownNotifier");
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}
	}

	/** The server's path that takes this program's address (as the server reached it). */
	public StringBuffer getServerConfigURL()
	{
		// For example, version 1.4 with stored https, dc01 and 8080 gives
		// "/api/1.4/sdp/serverconfig?protocol=https&server=dc01&port=8080". A parameter that was
		// never stored appears as "null".
		return new StringBuffer("/api/").append(DCAPIChannel.desktopCentralAPIVersion).append("/sdp/serverconfig?protocol=").append(getDCParameter("SDP_PROTOCOL"))
				.append("&server=").append(getDCParameter("SDP_SERVER")).append("&port=").append(getDCParameter("SDP_PORT"));
	}

	public void updateSDPServerConfigToDC(StringBuffer url) throws Exception
	{
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Authorization", getDCAPIKey());
		// Sends no body and does not check the answer; only exceptions reach the caller.
		DCAPIChannel.getInstance().performHttpPost(url.toString(), headers, null, null);
	}

	/** Records why the last set-up step failed (TIMEOUT, ...). */
	public void setDCError(String error)
	{
		setDCParameter("DC_ERROR", error);
	}

	/** The silent-install answer file downloaded to bin, InstallDC.iss, pointed at the set-up folder's target. */
	public void updateISSFile() throws Exception
	{
		File iss = new File(SDDataManager.getInstance().getRootDir() + File.separator + "bin" + File.separator + "InstallDC.iss");
		String target = SDDataManager.getInstance().getRootDir() + File.separator + "DC";
		StringBuilder updated = new StringBuilder();
		for (String line : Files.readAllLines(iss.toPath(), StandardCharsets.UTF_8))
		{
			// Only lines starting with szDir= are rewritten, to the DC folder under the root.
			// Every line ends with CRLF afterwards, whatever ending it had before.
			updated.append(line.startsWith("szDir=") ? "szDir=" + target : line).append("\r\n");
		}
		Files.write(iss.toPath(), updated.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The command that installs the downloaded server silently with the answer file. */
	public String getInstallCommand()
	{
		String root = SDDataManager.getInstance().getRootDir();
		// For setup folder S and root R this gives S/dc_setup.exe /s /f1"R/bin/InstallDC.iss"
		// /f2"S/setup.log", with the answer and log paths quoted so spaces in them survive.
		return DC_SETUP_FOLDER + File.separator + "dc_setup.exe /s /f1\"" + root + File.separator + "bin" + File.separator + "InstallDC.iss\" /f2\"" + DC_SETUP_FOLDER + File.separator + "setup.log\"";
	}

	/** Whether the server is integrated and answers now. */
	public boolean isDCConfigured()
	{
		// && skips the network call when the integration is not switched on.
		return IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products") && testDCConnection();
	}

	/** Asks the server to stop and marks it down. */
	public void stopDCService() throws Exception
	{
		try
		{
			updateSDPServerConfigToDC(new StringBuffer("/api/").append(DCAPIChannel.desktopCentralAPIVersion).append("/sdp/shutdown"));
		}
		finally
		{
			// Runs in finally, so the service is marked down even when the shutdown call throws.
			UEMMetaDataUtil.notifyUEMServiceDown(false);
		}
	}

	/** Downloads the server's agent installer (parameter AGENT_DOWNLOAD_PATH) to DC/agent/agent.exe. */
	public void downloadAgentsFromDC(String apiKey) throws Exception
	{
		File agent = new File(SDDataManager.getInstance().getRootDir() + File.separator + "DC" + File.separator + "agent", "agent.exe");
		// Creates DC/agent when missing, before the output stream is opened.
		agent.getParentFile().mkdirs();
		URLConnection connection = new URL(DCCommonUtil.getInstance().getDCAppURL() + "/api/" + DCAPIChannel.desktopCentralAPIVersion + "/sdp/agentdownload").openConnection();
		connection.setRequestProperty("Authorization", apiKey);
		connection.setRequestProperty("User-Agent", DC_USER_AGENT);
		// Both streams are closed even if the copy fails; an existing agent.exe is overwritten.
		try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(agent))
		{
			in.transferTo(out);
		}
		// Stored only after a complete copy; an exception above leaves the old value in place.
		setDCParameter("AGENT_DOWNLOAD_PATH", agent.getPath());
	}

	/** The login rows (AaaLogin USER_ID, NAME, DOMAINNAME; "-" for no domain) of the users. */
	public List<Row> getSDPLoginName(String[] userIds)
	{
		List<Row> logins = new ArrayList<>();
		for (String userId : userIds)
		{
			// Null ids are skipped; a non-numeric id makes Long.valueOf throw
			// NumberFormatException.
			if (userId == null)
			{
				continue;
			}
			for (Object[] login : CoreDB.rows("SELECT USER_ID, NAME, DOMAINNAME FROM AaaLogin WHERE USER_ID = ?", Long.valueOf(userId)))
			{
				Row row = new Row("AaaLogin");
				row.set("USER_ID", login[0]);
				row.set("NAME", login[1]);
				// A null domain becomes "-", the same placeholder getTechnicianDetailsAsProperties
				// uses.
				row.set("DOMAINNAME", login[2] == null ? "-" : login[2]);
				logins.add(row);
			}
		}
		return logins;
	}

	/** Removes ("delete") or disables ("disableLogin") the users' accounts on the server. */
	public void deleteUserDetails(List userDetails, String action) throws Exception
	{
		for (Object o : userDetails)
		{
			// Each element must be a Row such as getSDPLoginName returns; any other type throws
			// ClassCastException.
			Row login = (Row) o;
			Properties prop = new Properties();
			prop.put("userId", String.valueOf(login.get("USER_ID")));
			// Properties rejects null values, so a row without NAME or DOMAINNAME throws here. The
			// "-" that getSDPLoginName puts in keeps the domain non-null.
			prop.put("userName", login.get("NAME"));
			prop.put("userDomain", login.get("DOMAINNAME"));
			updateSDPUserToDC(action, prop);
		}
	}

	/** A technician as the server's user calls take it: userId, userName, userDomain ("-" for none), firstName, email. */
	public Properties getTechnicianDetailsAsProperties(Long userId)
	{
		Properties prop = new Properties();
		prop.put("userId", String.valueOf(userId));
		// The subquery takes a single email from the user's contact info, if there is one.
		for (Object[] user : CoreDB.rows("SELECT l.NAME, l.DOMAINNAME, u.FIRST_NAME, (SELECT c.EMAILID FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID"
				+ " WHERE uc.USER_ID = u.USER_ID LIMIT 1) FROM AaaUser u JOIN AaaLogin l ON l.USER_ID = u.USER_ID WHERE u.USER_ID = ?", userId))
		{
			prop.put("userName", user[0]);
			prop.put("userDomain", user[1] == null ? "-" : user[1]);
			// The login name stands in when no first name is stored.
			prop.put("firstName", user[2] == null ? user[0] : user[2]);
			if (user[3] != null)
			{
				prop.put("email", user[3]);
			}
		}
		// For an unknown user no row matches, so only userId is set.
		return prop;
	}

	/** The server role for the technician's roles: its administrator, its guest, or a technician. */
	public String getDCroleforSDPRole(ArrayList<String> roles)
	{
		// Administrator wins over guest: roles [DCGuest, SDAdmin] give "Administrator", and a list
		// with neither role gives "Technician".
		if (roles.contains("DCAdmin") || roles.contains("SDAdmin"))
		{
			return "Administrator";
		}
		return roles.contains("DCGuest") ? "Guest" : "Technician";
	}

	public UserCallState updateSDPUserToDC(String action, Properties prop) throws Exception
	{
		return updateSDPUserToDC(action, prop, null);
	}

	/**
	 * Saves ("Save"), deletes ("delete") or disables ("disableLogin") the user's account on the
	 * server, with the extra headers given. No answer keeps the user for the backlog sync; the
	 * server's error 2002 (this program no longer integrated with it) stops the sync.
	 */
	public UserCallState updateSDPUserToDC(String action, Properties prop, HashMap<String, String> extraHeaders) throws Exception
	{
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Authorization", getDCAPIKey());
		if (extraHeaders != null)
		{
			// Extra headers are added after Authorization, so an extra header of that name
			// replaces the stored key.
			headers.putAll(extraHeaders);
		}
		JSONObject user = new JSONObject().put("action", action);
		for (Map.Entry<Object, Object> entry : prop.entrySet())
		{
			// Every value is sent as a string, and a property named action replaces the action set
			// above.
			user.put(entry.getKey().toString(), String.valueOf(entry.getValue()));
		}
		Object answer = null;
		try
		{
			answer = DCAPIChannel.getInstance().performHttpPost("/api/" + DCAPIChannel.desktopCentralAPIVersion + "/sdp/technicians", headers, user, "application/json");
		}
		catch (Exception ex)
		{
			// A failed call is only logged and falls through to the backlog handling below.
			logger.log(Level.INFO, "Server did not take user {0}: {1}", new Object[]{prop.get("userId"), ex.getMessage()});
		}
		// performHttpPost returns null for an empty answer, which is handled like no answer.
		JSONObject reply = answer instanceof JSONObject ? (JSONObject) answer : null;
		if (reply != null && "success".equalsIgnoreCase(reply.optString("status")))
		{
			return UserCallState.SUCCESS;
		}
		if (reply != null && "2002".equals(reply.optString("error_code")))
		{
			return UserCallState.FAILURE_STOPSYNC;
		}
		Object userId = prop.get("userId");
		// Failed deletes and disables are not queued. Any other action, such as Save, puts the
		// user on the backlog when a userId is present.
		if (userId != null && !"delete".equals(action) && !"disableLogin".equals(action))
		{
			UserAPIUtil.getInstance().addUserToDCBacklog(Long.valueOf(userId.toString()));
		}
		// FAILURE_BACKLOG is returned even when nothing was queued.
		return UserCallState.FAILURE_BACKLOG;
	}
}
