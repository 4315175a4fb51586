/*
 * Shared helpers for the handler tests. start readies the test server and sets user 1 and help
 * desk 1 on the thread. The call overloads funnel into the last one, which sets the thread user,
 * builds the request with optional parent navigation and runs the entity's own handler; result and
 * code then read the JSON it produced. sql runs raw statements for test data and answers a single
 * number, and assertListedAndRead checks records over HTTP through the REST paths.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls of a handler's handleAPICall as the administrator (user 1), behind the licence check,
 * and plain SQL for the data the tests make.
 */
public final class HandlerTestSupport
{
	private HandlerTestSupport()
	{
	}

	public static void start() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
	}

	/** Runs the operation (a convenience operation when op name is given) on the entity. */
	public static APIRequest call(Entity entity, EntityOperation op, Long id, String convenienceOp, JSONObject input) throws Exception
	{
		return call(entity, op, id, convenienceOp, input, 1L);
	}

	/** The same as the user of that id. */
	public static APIRequest call(Entity entity, EntityOperation op, Long id, String convenienceOp, JSONObject input, Long userId) throws Exception
	{
		return call(entity, op, id, convenienceOp, input, userId, null);
	}

	/** The same under the parent record of the path (e.g. "/purchase_requests/5/notifications"). */
	public static APIRequest call(Entity entity, EntityOperation op, Long id, String convenienceOp, JSONObject input, Long userId, String parentPath) throws Exception
	{
		// The thread's user is set to the same id passed to the request, so both the handler and
		// the request see one user.
		MDHThreadLocal.setUserId(userId);
		MDHThreadLocal.setHelpdeskId(1L);
		NavigationInfo navigation = parentPath == null ? null : SDPAPIUtil.getNavigationInfo(parentPath);
		// A null input becomes an empty JSON object, so the handler is never given null input.
		APIRequest request = APIRequest.getInstance(new InputData(input == null ? new JSONObject() : input, entity, id), navigation, false, op, false, userId);
		// reqPath keeps the parent path as given, alongside the navigation parsed from it.
		request.reqPath = parentPath;
		request.entityId = id;
		request.convenienceOperationName = convenienceOp;
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		return request;
	}

	/** The result of a finished call. */
	public static JSONObject result(APIRequest request, EntityOperation op)
	{
		return request.result.getResultJSON(op);
	}

	/** The status code of the first message of a refused call. */
	public static int code(APIRequest request, EntityOperation op)
	{
		return result(request, op).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	/** Runs the statement; a query answers the first column of its first row (-1 for none). */
	public static long sql(String statement, Object... args) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(statement))
		{
			for (int i = 0; i < args.length; i++)
			{
				ps.setObject(i + 1, args[i]);
			}
			// execute returns true only when the statement yields a result set, so INSERT ...
			// RETURNING answers the new id. Plain updates answer their row count; for example,
			// inserting two rows without RETURNING answers 2.
			if (ps.execute())
			{
				ResultSet rs = ps.getResultSet();
				// An empty result answers -1, which keeps "no row" apart from a COUNT of 0.
				return rs.next() ? rs.getLong(1) : -1;
			}
			return ps.getUpdateCount();
		}
	}

	/**
	 * For each entity {plural, singular, insert statement}: the record that the statement makes is
	 * listed, newest first, and read by its id over HTTP with the given authentication key.
	 */
	public static void assertListedAndRead(String key, String[][] entities) throws Exception
	{
		// The list_info is URL-encoded because it travels as the input_data query parameter.
		// Sorting by id descending with 100 rows is meant to put the new record on the first page.
		String listInfo = URLEncoder.encode("{\"list_info\":{\"row_count\":100,\"sort_field\":\"id\",\"sort_order\":\"desc\"}}", "UTF-8");
		for (String[] e : entities)
		{
			// e[2] must answer the new id, for example INSERT ... RETURNING, since sql gives back
			// the first column.
			long id = sql(e[2]);
			String[] list = SDTestServer.request("GET", "/api/v3/" + e[0] + "?authtoken=" + key + "&input_data=" + listInfo, null, null);
			assertEquals(e[0] + " " + list[1], "200", list[0]);
			JSONArray records = new JSONObject(list[1]).getJSONArray(e[0]);
			boolean found = false;
			for (int i = 0; i < records.length(); i++)
			{
				// All listed rows are scanned, not just the first, so other records listed ahead
				// of the new one do not fail the check.
				found |= records.getJSONObject(i).getLong("id") == id;
			}
			assertTrue(e[0] + " lists " + id, found);
			String[] one = SDTestServer.request("GET", "/api/v3/" + e[0] + "/" + id + "?authtoken=" + key, null, null);
			assertEquals(e[0] + " " + one[1], "200", one[0]);
			// The single read answers the record under the singular key e[1].
			assertEquals(id, new JSONObject(one[1]).getJSONObject(e[1]).getLong("id"));
		}
	}
}
