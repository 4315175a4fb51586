/*
 * Drives the global_personalization and purchase_request handlers in process against the started
 * test server. Each APIRequest is built by hand and passed to the handler that EntityLocator
 * resolves for the entity. setUp removes rows left by earlier runs, matched by the 'handlertest'
 * and 'HandlerTest' prefixes, and the exact counts and subject strings asserted later depend on
 * that. One test adds a personalization entry, finds its row in the current year's audit table and
 * reads it back through a key search. The other seeds three purchase requests by SQL and compares
 * the space-joined subjects that each list filter returns.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;

import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The global personalization entries (answered by key, their writes audited) and the purchase
 * request list filters, through their handlers.
 */
public class PersonalizeAndPurchaseHandlersTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		// The handlers are called on this thread, so the user and helpdesk ids are set once here
		// for every test in the class.
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		sql("DELETE FROM GlobalPersonalize WHERE KEY LIKE 'handlertest%'");
		sql("DELETE FROM PurchaseRequest WHERE SUBJECT LIKE 'HandlerTest%'");
	}

	/**
	 * Wraps the input with a null record id, so it serves only ADD and list GET. The request
	 * itself is returned so the caller can read either result or er after the handler has filled
	 * it.
	 */
	private static APIRequest call(String entityName, EntityOperation op, JSONObject input) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		APIRequest request = APIRequest.getInstance(new InputData(input, entity, null), null, false, op, false, 1L);
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		return request;
	}

	/**
	 * Runs a list GET with a single search rule, key is the given value, and returns the
	 * global_personalization object of the answer. For a key with no entry the test expects an
	 * empty object, not a failure.
	 */
	private static JSONObject byKey(String key) throws Exception
	{
		JSONObject rule = new JSONObject().put("field", "key").put("condition", "is").put("value", key);
		Entity entity = Entity.getByName("global_personalization");
		APIRequest get = APIRequest.getInstance(new InputData(new JSONObject().put("list_info", new JSONObject().put("search_criteria", rule)), entity, null), null, false, EntityOperation.GET, false, 1L);
		EntityLocator.getEntityHandler(entity).handleAPICall(get);
		return get.result.getResultJSON(EntityOperation.GET).getJSONObject("global_personalization");
	}

	@Test
	public void personalizationIsAnsweredByKeyAndItsWritesAreAudited() throws Exception
	{
		JSONObject entry = new JSONObject().put("key", "handlertest_theme").put("data", "{\"colour\":\"teal\"}");
		APIRequest add = call("global_personalization", EntityOperation.ADD, new JSONObject().put("global_personalization", entry));
		assertTrue(add.er.getResultJSON(EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
		// The audit table name ends in the current calendar year, and the count must find exactly
		// one ADD row for this key there.
		assertEquals(1, sql("SELECT COUNT(*) FROM UserAuditLog_" + Calendar.getInstance().get(Calendar.YEAR) + " WHERE MODULE = 'global_personalization' AND NAME = 'handlertest_theme' AND ACTION = 'ADD'"));

		assertEquals("{\"colour\":\"teal\"}", byKey("handlertest_theme").getString("data"));
		assertTrue(byKey("handlertest_unknown").isEmpty());
	}

	/**
	 * Lists the purchase requests whose subject matches HandlerTest, sorted by subject, under the
	 * named filter when one is given. It returns their subjects joined by single spaces with the
	 * trailing space trimmed, so an empty list gives "".
	 */
	private static String subjects(String filter) throws Exception
	{
		JSONObject listInfo = new JSONObject().put("sort_field", "subject").put("search_fields", new JSONObject().put("subject", "HandlerTest"));
		if (filter != null)
		{
			listInfo.put("filter_by", new JSONObject().put("name", filter));
		}
		APIRequest list = call("purchase_request", EntityOperation.GET, new JSONObject().put("list_info", listInfo));
		JSONArray found = list.result.getResultJSON(EntityOperation.GET).getJSONArray("purchase_requests");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < found.length(); i++)
		{
			names.append(found.getJSONObject(i).getString("subject")).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void purchaseRequestFiltersSelectByStatusAndRequiredDate() throws Exception
	{
		// One day ago in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
		long past = System.currentTimeMillis() - 86400000L;
		// A is Open and due yesterday, B is Approved with DATEREQUIRED 0, and C is Rejected and
		// due yesterday. The two placeholders both take past.
		sql("INSERT INTO PurchaseRequest (SUBJECT, STATUSID, DATEREQUIRED) VALUES ('HandlerTest A-open-late', (SELECT STATUSID FROM POStatus WHERE STATUSNAME = 'Open'), ?), "
			+ "('HandlerTest B-approved', (SELECT STATUSID FROM POStatus WHERE STATUSNAME = 'Approved'), 0), ('HandlerTest C-rejected-late', (SELECT STATUSID FROM POStatus WHERE STATUSNAME = 'Rejected'), ?)", past, past);

		assertEquals("HandlerTest A-open-late HandlerTest B-approved HandlerTest C-rejected-late", subjects(null));
		// allActivePRs keeps the Open and Approved rows and drops the Rejected one.
		assertEquals("HandlerTest A-open-late HandlerTest B-approved", subjects("allActivePRs"));
		// Only A is overdue. B's zero date does not count as late, and C is excluded although its
		// date is past.
		assertEquals("HandlerTest A-open-late", subjects("overduePRs"));
		assertEquals("HandlerTest C-rejected-late", subjects("Rejected"));
		// A status name that matches nothing must return none of the seeded rows.
		assertFalse(subjects("No Such Status").contains("HandlerTest"));
	}
}
