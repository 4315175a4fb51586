/*
 * Wraps the server's REST API. Each call builds its path from "/api/", the shared API version and
 * a fixed path, sends the API key as the Authorization header, and hands the request to
 * DCCommonUtil.fetchRemoteResponse. GET calls go through get, which unwraps message_response only
 * on a success status and turns every failure into null. POST calls go through performHttpPost,
 * which returns the whole answer and lets exceptions reach the caller. The static
 * desktopCentralAPIVersion is shared by every path built here and in DCBundlingUtil, so
 * getDesktopCentralAPIVersion must run before calls aimed at an older build.
 */
package com.calvodex.servicedesk.asset.dc;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The REST calls this program makes on the endpoint-management server configured in the UEM
 * integration (address, port and protocol from its settings, the API key in the Authorization
 * header). Every answer is a JSON object {"status": "success"|"error", "message_response": {...}}.
 */
public class DCAPIChannel
{
	private static Logger logger = Logger.getLogger(DCAPIChannel.class.getName());
	/**
	 * Created eagerly when the class loads; getInstance always returns this one object, which
	 * keeps no per-call state.
	 */
	private static DCAPIChannel instance = new DCAPIChannel();

	/** Whether the built-in administrator has been synced to the server in this process. */
	public static boolean isAdminSynched = false;
	/** Version part of the server's API paths; builds from 10.0.353 on speak 1.4. */
	public static String desktopCentralAPIVersion = "1.4";

	public static DCAPIChannel getInstance()
	{
		return instance;
	}

	public static String getDesktopCentralAPIVersion(int buildNumber)
	{
		// Overwrites the shared static version as a side effect, so every later call in the
		// process uses it. For example, build 100352 gives "1.3" and build 100353 gives "1.4".
		desktopCentralAPIVersion = buildNumber >= 100353 ? "1.4" : "1.3";
		return desktopCentralAPIVersion;
	}

	/** Product name, edition, build number and add-ons of the server, or null when it does not answer. */
	public JSONObject getProductMeta(String apiKey)
	{
		// Goes through get, so no answer, an error status and an exception all come back as null.
		return get("/sdp/productmeta", apiKey);
	}

	/** Name and roles of the user that the API key belongs to, or null. */
	public JSONObject getUserMeta(String apiKey)
	{
		return get("/sdp/usermeta", apiKey);
	}

	/** The API key configured for this program on the server. */
	public String getAPIKeyOfDCForUser() throws Exception
	{
		// Reads the stored API_KEY parameter; it is the same key for every caller and null when
		// none is stored.
		return DCBundlingUtil.getDCAPIKey();
	}

	/** Asks the server to delete the computers; the answer tells which were retained. */
	public JSONObject deleteWorkstationinDC(List<Long> resourceIds, String apiKey) throws Exception
	{
		// JSONArray turns the ids into a JSON array of numbers, e.g. [101, 102].
		JSONObject body = new JSONObject().put("resourceIds", new JSONArray(resourceIds));
		JSONObject answer = post("/sdp/deleteworkstations", apiKey, body);
		// An empty answer (null) and any status other than success both end in DCAPIException, so
		// a failed call never returns quietly. A success without message_response still returns
		// null.
		if (answer == null || !"success".equalsIgnoreCase(answer.optString("status")))
		{
			throw new DCAPIException("The server did not delete the computers: " + answer, null);
		}
		return answer.optJSONObject("message_response");
	}

	/** The server's inventory scan schedule (taskID, nextRunTime, schedulerDisabled), or null. */
	public JSONObject getScheduleInfo() throws Exception
	{
		return get("/sdp/schedule", DCBundlingUtil.getDCAPIKey());
	}

	/** The job that the server's schedule last ran, or null. */
	public Long getJobIDForSchedule(Long scheduleID) throws Exception
	{
		// scheduleID is appended to the query string as given, so null becomes scheduleId=null.
		JSONObject job = get("/sdp/schedulejob?scheduleId=" + scheduleID, DCBundlingUtil.getDCAPIKey());
		// A missing answer and an answer without jobID both give null; a non-numeric jobID makes
		// getLong throw.
		return job == null || !job.has("jobID") ? null : job.getLong("jobID");
	}

	/** Posts to a path of the server (relative to its root); the whole answer, or null. */
	public Object performHttpPost(String servletURL, HashMap<String, String> headers, JSONObject body, String contentType) throws Exception
	{
		// A null body sends a POST without an entity.
		StringEntity entity = body == null ? null : new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
		String response = DCCommonUtil.getInstance().fetchRemoteResponse(servletURL, headers, entity, "POST");
		// Unlike get, the status is not checked and message_response is not unwrapped. A non-JSON
		// answer throws while parsing, and that exception reaches the caller.
		return response == null || response.isEmpty() ? null : new JSONObject(response);
	}

	/** Trusts, besides the JDK's authorities, the server's chain stored for the module. */
	public void setSSLHandshakeToHttpClient(HttpClientBuilder clientBuilder, String module) throws Exception
	{
		// Without a chain stored for the module, the builder keeps its default SSL context.
		if (PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(module))
		{
			clientBuilder.setSSLContext(PKIXPathUtil.getInstance().getSSLContextForModule(module));
		}
	}

	private JSONObject get(String path, String apiKey)
	{
		try
		{
			HashMap<String, String> headers = new HashMap<>();
			headers.put("Authorization", apiKey);
			// For example, path "/sdp/usermeta" with version "1.4" becomes
			// "/api/1.4/sdp/usermeta".
			String response = DCCommonUtil.getInstance().fetchRemoteResponse("/api/" + desktopCentralAPIVersion + path, headers, null, "GET");
			if (response == null || response.isEmpty())
			{
				return null;
			}
			JSONObject answer = new JSONObject(response);
			// An error status gives null, like an empty answer does, and so does a success without
			// message_response.
			return "success".equalsIgnoreCase(answer.optString("status")) ? answer.optJSONObject("message_response") : null;
		}
		catch (Exception ex)
		{
			// Every failure, unparsable JSON included, is logged at INFO and becomes null, so
			// callers cannot tell a down server from a refused key.
			logger.log(Level.INFO, "No answer from the server for {0}: {1}", new Object[]{path, ex.getMessage()});
			return null;
		}
	}

	private JSONObject post(String path, String apiKey, JSONObject body) throws Exception
	{
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Authorization", apiKey);
		// The cast holds because performHttpPost returns either a JSONObject or null.
		return (JSONObject) performHttpPost("/api/" + desktopCentralAPIVersion + path, headers, body, "application/json");
	}
}
