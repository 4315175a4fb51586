/*
 * Writes remote-session rows straight into the database and reads them back through the
 * remote_session_history API entity, both over HTTP with a technician key and by calling the
 * entity handler directly. session starts the server, creates a new in-use workstation and one
 * RdsSummary row for user 1 with the given tool, outcome, reason and start time, and returns its
 * SUMMARYID, which is also the history record's id. The first test adds a recording to that
 * session and looks for its id in the list and in the single record's status; the second checks
 * the HTML escaping and the split start time of a failed session.
 */
package com.calvodex.sdpod.v3api.transformer;

import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The remote-session history of a workstation (RdsSummary rows as the web remote writes them) through
 * RemoteSessionHistoryTransformer.
 */
public class RemoteSessionHistoryTest
{
	/**
	 * Fixed technician key used as the authtoken; inserted with ON CONFLICT DO NOTHING, so
	 * repeated runs reuse it.
	 */
	static final String KEY = "rds-http-key";

	/** A session on a new workstation by the administrator with the named remote-control tool. */
	private static long session(String tool, boolean success, String comments, long start) throws Exception
	{
		SDTestServer.start();
		// The workstation takes the smallest RESOURCESTATEID described as In Use; each call adds
		// another workstation named rds-ws.
		long ws = sql("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) SELECT 'rds-ws', MIN(RESOURCESTATEID) FROM ResourceState WHERE STATEDESC = 'In Use' RETURNING RESOURCEID");
		// RDSID comes from the RdsMethods row named by tool; USERCOMMENT always carries angle
		// brackets so the escaping can be checked.
		return sql("INSERT INTO RdsSummary (USERID, RDSID, WORKSTATIONID, STARTTIME, ISSUCCESS, COMMENTS, USERCOMMENT) SELECT 1, RDSID, ?, ?, ?, ?, 'checked <disk>' FROM RdsMethods WHERE NAME = ? RETURNING SUMMARYID",
			ws, start, success, comments, tool);
	}

	@Test
	public void aRecordedSessionIsListedAndReadWithItsPlayLink() throws Exception
	{
		long id = session("Web Remote", true, "-", 1700000000000L);
		// The recording row for the session is what the status text links to as auditId.
		long recording = sql("INSERT INTO RDPSessionRecordInfo (SUMMARYID, PROTOCOL, FILENAME) VALUES (?, 'rdp', 'rds-session.rec') RETURNING RDPSESSIONRECORDID", id);
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		String[] list = SDTestServer.request("GET", "/api/v3/remote_session_histories?authtoken=" + KEY, null, null);
		assertEquals(list[1], "200", list[0]);
		JSONArray records = new JSONObject(list[1]).getJSONArray("remote_session_histories");
		boolean found = false;
		for (int i = 0; i < records.length(); i++)
		{
			// The |= keeps found true once any record has the session id, without stopping the
			// loop.
			found |= records.getJSONObject(i).getLong("id") == id;
		}
		assertTrue(list[1], found);
		String[] one = SDTestServer.request("GET", "/api/v3/remote_session_histories/" + id + "?authtoken=" + KEY, null, null);
		assertEquals(one[1], "200", one[0]);
		JSONObject history = new JSONObject(one[1]).getJSONObject("remote_session_history");
		assertEquals("Remote Session Taken", history.getString("display_operation_name"));
		// The second diff entry holds the status; the trailing quote in the check keeps auditId=12
		// from matching a link to 123.
		String status = history.getJSONArray("diff").getJSONObject(1).getString("current_value");
		assertTrue(status, status.contains("Success") && status.contains("auditId=" + recording + "'"));
	}

	@Test
	public void aFailedSessionShowsItsEscapedReasonAndTheSplitStartTime() throws Exception
	{
		long start = 1700000000000L;
		long id = session("UEM Product", false, "no <credential>", start);
		// No HTTP login happens here, so the user and helpdesk the handler reads come from the
		// thread locals.
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Entity entity = Entity.getByName("remote_session_history");
		APIRequest request = APIRequest.getInstance(new InputData(new JSONObject(), entity, id), null, false, EntityOperation.GET, false, 1L);
		// The id is also set on the request itself, besides the one passed in InputData.
		request.entityId = id;
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		JSONObject history = request.result.getResultJSON(request.operation).getJSONObject("remote_session_history");
		JSONArray diff = history.getJSONArray("diff");
		// Three entries: tool, status with reason, and user comment, in that order.
		assertEquals(3, diff.length());
		assertTrue(diff.getJSONObject(0).getString("current_value").contains("UEM Product"));
		String status = diff.getJSONObject(1).getString("current_value");
		// A failed session shows its reason escaped after the Failed label and, having no
		// recording, no play link.
		assertTrue(status, status.contains("Failed - </span>no &lt;credential&gt;") && !status.contains("Play Video"));
		assertTrue(diff.getJSONObject(2).getString("current_value").contains("checked &lt;disk&gt;"));
		JSONObject time = history.getJSONObject("time");
		// The expected strings use the JVM's default time zone and US month and AM/PM names.
		assertEquals(new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(start)), time.getString("date"));
		assertEquals(new SimpleDateFormat("hh:mm a", Locale.US).format(new Date(start)), time.getString("time"));
		// value keeps the raw milliseconds, as a string.
		assertEquals(String.valueOf(start), time.getString("value"));
		// The raw columns are not passed through beside the formatted fields.
		assertFalse(history.has("start_time") || history.has("comments") || history.has("rds_methods"));
	}
}
