package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Settings of the endpoint-management server that the asset scans work with: its parameters
 * (GlobalConfig category DCParameters), its set-up status and its API key.
 */
public class DCBundlingUtil
{
	private static final String CATEGORY = "DCParameters";

	public static final String DC_USER_AGENT = "ServiceDesk-DC-Client";

	public static final String DC_STATUS_YET_TO_DOWNLOAD = "YET_TO_DOWNLOAD";
	public static final String DC_STATUS_DOWNLOADED = "DOWNLOADED";
	public static final String DC_STATUS_INSTALLING = "INSTALLING";
	public static final String DC_STATUS_INSTALLED = "INSTALLED";

	private static DCBundlingUtil dcBundlingUtil = null;
	private static Logger logger = Logger.getLogger(DCBundlingUtil.class.getName());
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
		if (!testDCConnection())
		{
			return null;
		}
		JSONObject user = DCAPIChannel.getInstance().getUserMeta(getDCAPIKey());
		return String.valueOf(user != null && user.has("name"));
	}

	/** Once the server is up: its product name and build compatibility are read again. */
	public void handleDCSyncForStartUp() throws Exception
	{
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
		DCAPIChannel.getInstance().performHttpPost("/api/" + DCAPIChannel.desktopCentralAPIVersion + "/sdp/technicians", headers,
				new JSONObject().put("userId", userID).put("name", loginName), "application/json");
	}

	/** Stores the chain that the configured https server presents as the trust of the server's API calls. */
	public void updatePKIXTrustManager() throws Exception
	{
		JSONObject conf = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
		if (conf == null || !"https".equals(conf.optString("protocol")))
		{
			return;
		}
		boolean isNew = !PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel");
		PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("false", "DCAPIChannel", conf.get("server").toString(), Integer.parseInt(conf.get("port").toString()), isNew, null);
		setDCParameter("IS_CUSTOM_TRUSTSTORE", "true");
	}

	/**
	 * The server announces itself (parameters server, port, protocol, apiKey): it becomes the
	 * integrated server, and the address it reached this program at is kept for the reply.
	 * True when the server then answers.
	 */
	public boolean updateDCServerInfo(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		String server = req.getParameter("server");
		String port = req.getParameter("port");
		if (server == null || port == null || !port.matches("\\d{1,5}"))
		{
			logger.log(Level.INFO, "Server info without a valid server and port");
			return false;
		}
		JSONObject conf = new JSONObject().put("server", server).put("port", port).put("protocol", "https".equals(req.getParameter("protocol")) ? "https" : "http");
		CoreDB.update("INSERT INTO IntegrationService (NAME, IS_INTEGRATED, CONFIGURATION) VALUES ('UEM Products', TRUE, ?)"
				+ " ON CONFLICT (NAME) DO UPDATE SET IS_INTEGRATED = TRUE, CONFIGURATION = EXCLUDED.CONFIGURATION", conf.toString());
		if (req.getParameter("apiKey") != null)
		{
			setDCParameter("API_KEY", req.getParameter("apiKey"));
		}
		setDCParameter("SDP_PROTOCOL", req.getScheme());
		setDCParameter("SDP_SERVER", req.getServerName());
		setDCParameter("SDP_PORT", String.valueOf(req.getServerPort()));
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
		CoreDB.update("UPDATE IntegrationService SET ISENABLED = ? WHERE NAME = 'UEM Products'", Boolean.parseBoolean(isPluginMode));
	}

	/** Once per process: when this program stops, the server is told so. */
	public synchronized void registerShutDown()
	{
		if (shutdownHook == null)
		{
			shutdownHook = new Thread(() -> {
				try
				{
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
		return new StringBuffer("/api/").append(DCAPIChannel.desktopCentralAPIVersion).append("/sdp/serverconfig?protocol=").append(getDCParameter("SDP_PROTOCOL"))
				.append("&server=").append(getDCParameter("SDP_SERVER")).append("&port=").append(getDCParameter("SDP_PORT"));
	}

	public void updateSDPServerConfigToDC(StringBuffer url) throws Exception
	{
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Authorization", getDCAPIKey());
		DCAPIChannel.getInstance().performHttpPost(url.toString(), headers, null, null);
	}
}
