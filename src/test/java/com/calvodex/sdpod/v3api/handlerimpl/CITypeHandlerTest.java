/*
 * Exercises the ci_type API handler directly, without HTTP, on a small type tree seeded once for
 * the class. The tree has a root cmdb type, a server type below it and a linux type below that,
 * which holds one CI, plus an uncategorised type that is not a CI type. All seeded ids lie in
 * 991000–991999, so setup and teardown can clear leftover rows by range, and the maximum child
 * level is set to 2. call builds and dispatches an APIRequest, and code reads the status code of a
 * failed one. Tests that add types delete them again in finally blocks.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CI types through CITypeHandler and CITypeValidator: the types listed, the depth of the type
 * tree and the types that cannot be deleted.
 */
public class CITypeHandlerTest
{
	/**
	 * Fixed ids for the seeded rows: ROOT, SERVER and LINUX form a chain three levels deep, and
	 * OTHER has no category.
	 */
	private static final long ROOT = 991001L, SERVER = 991002L, LINUX = 991003L, CATEGORY = 991000L, OTHER = 991009L;

	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		// User 1 in helpdesk 1 is set on the thread and acts for every call in this class.
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		// The category is inserted only when missing, so its id is then read back by name and may
		// differ from CATEGORY.
		sql("INSERT INTO EntityCategories (CATEGORY_ID, NAME) VALUES (?, 'cmdb') ON CONFLICT DO NOTHING", CATEGORY);
		long cmdb = sql("SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'cmdb'");
		// CIs are removed before the types they reference; clearing rows left by an earlier run
		// keeps the inserts below from clashing.
		sql("DELETE FROM CI WHERE ENTITY_ID BETWEEN 991000 AND 991999");
		sql("DELETE FROM EntityDefinition WHERE ENTITY_ID BETWEEN 991000 AND 991999");
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, DISPLAY_NAME, CATEGORY_ID, PARENT_ID) VALUES (?, 'cmdb', 'CMDB', ?, NULL), (?, 'handlertest_server', 'HandlerTest Server', ?, ?), "
			+ "(?, 'handlertest_linux', 'HandlerTest Linux', ?, ?), (?, 'handlertest_not_a_ci_type', 'HandlerTest Other', NULL, NULL)", ROOT, cmdb, SERVER, cmdb, ROOT, LINUX, cmdb, SERVER, OTHER);
		// A CI of the linux type puts that type in use.
		sql("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('handlertest-web-01', ?)", LINUX);
		// The upsert sets the limit to 2 whatever value was stored before.
		sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('CMDB', 'MAX_CHILD_LEVEL_OF_CITYPE', '2') ON CONFLICT (CATEGORY, PARAMETER) DO UPDATE SET PARAMVALUE = '2'");
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		sql("DELETE FROM CI WHERE ENTITY_ID BETWEEN 991000 AND 991999");
		sql("DELETE FROM EntityDefinition WHERE ENTITY_ID BETWEEN 991000 AND 991999");
		sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'CMDB' AND PARAMETER = 'MAX_CHILD_LEVEL_OF_CITYPE'");
	}

	private static APIRequest call(EntityOperation op, Long id, String convenienceOp, JSONObject input) throws Exception
	{
		Entity entity = Entity.getByName("ci_type");
		// The input is wrapped with the ci_type entity and the id. The id and the convenience
		// operation, such as max_child_level, are also set on the request before the entity's
		// handler runs it.
		APIRequest request = APIRequest.getInstance(new InputData(input, entity, id), null, false, op, false, 1L);
		request.entityId = id;
		request.convenienceOperationName = convenienceOp;
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		return request;
	}

	private static int code(APIRequest request, EntityOperation op)
	{
		assertFalse(SDPAPIUtil.isAPICallSuccessfull(request));
		// Reads the status_code of the first message in the failed response, for example 4018 for
		// a type nested too deep.
		return request.result.getResultJSON(op).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	@Test
	public void listShowsOnlyTheCITypesAndTheDepthLimitIsReported() throws Exception
	{
		JSONObject listInfo = new JSONObject().put("row_count", 100).put("search_fields", new JSONObject().put("display_name", "HandlerTest"));
		// The search "HandlerTest" matches the server, linux and other types by display name, but
		// only the two in the cmdb category come back; the root, shown as CMDB, does not match.
		JSONArray types = call(EntityOperation.GET, null, null, new JSONObject().put("list_info", listInfo)).result.getResultJSON(EntityOperation.GET).getJSONArray("ci_types");
		assertEquals(2, types.length());
		for (int i = 0; i < types.length(); i++)
		{
			assertTrue(types.getJSONObject(i).getString("name").startsWith("handlertest_linux") || types.getJSONObject(i).getString("name").equals("handlertest_server"));
		}

		// The max_child_level convenience operation reports the configured limit.
		JSONObject limit = call(EntityOperation.GET, null, "max_child_level", null).result.getResultJSON(EntityOperation.GET);
		assertEquals(2, limit.getJSONObject("max_child_level").getInt("max_child_level_of_ci_type"));
	}

	@Test
	public void aTypeIsNotAddedBelowTheDeepestLevel() throws Exception
	{
		JSONObject child = new JSONObject().put("name", "handlertest_debian").put("display_name", "HandlerTest Debian").put("parent", new JSONObject().put("id", LINUX));
		// LINUX already sits two levels below the root, which is the limit, so a child of it is
		// refused with 4018 and no row is written.
		assertEquals(4018, code(call(EntityOperation.ADD, null, null, new JSONObject().put("ci_type", child)), EntityOperation.ADD));
		assertEquals(0, sql("SELECT COUNT(*) FROM EntityDefinition WHERE API_NAME = 'handlertest_debian'"));
	}

	/** A new type is added with its report_enabled configuration on (CITypeValidator), so CITypeListener offers it to reports. */
	@Test
	public void aNewTypeWithReportsOnIsOfferedInTabularAndMatrixReports() throws Exception
	{
		JSONObject router = new JSONObject().put("name", "lst_ci_router").put("display_name", "Lst CI Router").put("parent", new JSONObject().put("id", ROOT));
		APIRequest add = call(EntityOperation.ADD, null, null, new JSONObject().put("ci_type", router));
		// Stays -1 if the add fails, so the cleanup's DELETE then matches no row.
		long next = -1;
		try
		{
			assertTrue(add.result.getResultJSON(EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
			next = add.result.getResultJSON(EntityOperation.ADD).getJSONObject("ci_type").getLong("id");
			assertEquals(1, sql("SELECT COUNT(*) FROM ModuleConfiguration WHERE ENTITY_ID = ? AND CONFIG_KEY = 'report_enabled' AND CONFIG_VALUE = 'true'", next));
			// The new type's report module is an API module named after the type; the next two
			// checks map it to both tabular and matrix reports and link it back to the type.
			long module = sql("SELECT MODULE_ID FROM Report_Modules WHERE ENTITY_NAME = 'lst_ci_router' AND MODULE_NAME = 'Lst CI Router' AND IS_API");
			assertEquals(2, sql("SELECT COUNT(*) FROM ReportModuleMapping m JOIN ReportType t ON t.TYPE_ID = m.TYPE_ID WHERE m.MODULE_ID = ? AND t.TYPE_NAME IN ('Tabular Reports', 'Matrix Reports')", module));
			assertEquals(1, sql("SELECT COUNT(*) FROM EntityReportModule WHERE ENTITY_ID = ? AND REPORT_ID = ?", next, module));
		}
		finally
		{
			sql("DELETE FROM EntityDefinition WHERE ENTITY_ID = ?", next);
		}
	}

	/** The top-level type (the root "cmdb", the only type added without a parent) is offered to reports too, below no other module. */
	@Test
	public void aNewTopLevelTypeIsOfferedInTabularAndMatrixReports() throws Exception
	{
		// Frees the name cmdb held by the seeded root so a new top-level type can take it; the
		// finally block gives the name back.
		sql("UPDATE EntityDefinition SET API_NAME = 'handlertest_cmdb' WHERE ENTITY_ID = ?", ROOT);
		long next = -1;
		try
		{
			// No parent is given, which makes this a top-level type.
			JSONObject root = new JSONObject().put("name", "cmdb").put("display_name", "HandlerTest CMDB");
			APIRequest add = call(EntityOperation.ADD, null, null, new JSONObject().put("ci_type", root));
			assertTrue(add.result.getResultJSON(EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
			next = add.result.getResultJSON(EntityOperation.ADD).getJSONObject("ci_type").getLong("id");
			long module = sql("SELECT MODULE_ID FROM Report_Modules WHERE ENTITY_NAME = 'cmdb' AND MODULE_NAME = 'HandlerTest CMDB' AND PARENT_ID IS NULL AND IS_API");
			assertEquals(2, sql("SELECT COUNT(*) FROM ReportModuleMapping m JOIN ReportType t ON t.TYPE_ID = m.TYPE_ID WHERE m.MODULE_ID = ? AND t.TYPE_NAME IN ('Tabular Reports', 'Matrix Reports')", module));
			assertEquals(1, sql("SELECT COUNT(*) FROM EntityReportModule WHERE ENTITY_ID = ? AND REPORT_ID = ?", next, module));
		}
		finally
		{
			// Cleanup removes the report module and the added type, then restores the root's name.
			sql("DELETE FROM Report_Modules WHERE ENTITY_NAME = 'cmdb'");
			sql("DELETE FROM EntityDefinition WHERE ENTITY_ID = ?", next);
			sql("UPDATE EntityDefinition SET API_NAME = 'cmdb' WHERE ENTITY_ID = ?", ROOT);
		}
	}

	/** A type renamed without its layouts is saved, and its report module takes the new name. */
	@Test
	public void aRenamedTypeKeepsItsReportModuleInStep() throws Exception
	{
		JSONObject switchType = new JSONObject().put("name", "lst_ci_switch").put("display_name", "Lst CI Switch").put("parent", new JSONObject().put("id", ROOT));
		APIRequest add = call(EntityOperation.ADD, null, null, new JSONObject().put("ci_type", switchType));
		long next = -1;
		try
		{
			assertTrue(add.result.getResultJSON(EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
			next = add.result.getResultJSON(EntityOperation.ADD).getJSONObject("ci_type").getLong("id");
			// Only display_name is sent, with no layouts.
			APIRequest rename = call(EntityOperation.UPDATE, next, null, new JSONObject().put("ci_type", new JSONObject().put("display_name", "Lst CI Core Switch")));
			assertTrue(rename.result.getResultJSON(EntityOperation.UPDATE).toString(), SDPAPIUtil.isAPICallSuccessfull(rename));
			assertEquals(1, sql("SELECT COUNT(*) FROM EntityDefinition WHERE ENTITY_ID = ? AND DISPLAY_NAME = 'Lst CI Core Switch'", next));
			// The report module linked to the type now carries the new display name.
			assertEquals(1, sql("SELECT COUNT(*) FROM Report_Modules m JOIN EntityReportModule e ON e.REPORT_ID = m.MODULE_ID WHERE e.ENTITY_ID = ? AND m.MODULE_NAME = 'Lst CI Core Switch'", next));
		}
		finally
		{
			// The report module is found by its entity name, which the rename leaves unchanged.
			sql("DELETE FROM Report_Modules WHERE ENTITY_NAME = 'lst_ci_switch'");
			sql("DELETE FROM EntityDefinition WHERE ENTITY_ID = ?", next);
		}
	}

	@Test
	public void theRootTypeAndTypesInUseAreNotDeleted() throws Exception
	{
		// Both the root and SERVER, which has LINUX below it, are refused with 4002.
		assertEquals(4002, code(call(EntityOperation.DELETE, ROOT, null, null), EntityOperation.DELETE));
		assertEquals(4002, code(call(EntityOperation.DELETE, SERVER, null, null), EntityOperation.DELETE));
		// Both rows are still present after the refused deletes.
		assertEquals(2, sql("SELECT COUNT(*) FROM EntityDefinition WHERE ENTITY_ID IN (?, ?)", ROOT, SERVER));
	}
}
