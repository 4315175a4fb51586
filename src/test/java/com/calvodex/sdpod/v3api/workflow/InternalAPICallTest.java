/*
 * Runs workflow API calls built with InternalAPICallDetail's builders against a started server and
 * checks their results and refusals. setUp clears departments named WfDept%, adds two in site 2,
 * keeps the first one's id in deptId, and sets user 1 and helpdesk 1 on the thread for the invoked
 * calls. The first test reads one department, lists both by a name prefix, and checks a missing id
 * and a refused add; the second checks that an incomplete or read-only builder throws
 * WorkFlowException.
 */
package com.calvodex.sdpod.v3api.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallBuilder;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The API calls that workflow actions make, described with InternalAPICallDetail's builders. */
public class InternalAPICallTest
{
	/**
	 * Id of WfDept One, set once in setUp and read by both tests.
	 */
	private static Long deptId;

	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		// Deleting earlier rows keeps the prefix search at exactly two matches.
		CoreDB.update("DELETE FROM DepartmentDefinition WHERE DEPTNAME LIKE ?", "WfDept%");
		deptId = CoreDB.insert("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID, ISDELETED) VALUES (?, 2, FALSE) RETURNING DEPTID", "WfDept One");
		CoreDB.update("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID, ISDELETED) VALUES (?, 2, FALSE)", "WfDept Two");
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
	}

	@Test
	public void getAndSearchCallsRunThroughTheApi()
	{
		Entity department = Entity.getByName("department");
		InternalAPICallResult one = InternalAPICallBuilder.getBuilderForGetAPI(department, deptId).buildAndInvoke();
		assertTrue(one.isAPICallSuccessfull());
		assertEquals("WfDept One", one.getResultJSON().getJSONObject("department").getString("name"));

		JSONObject rule = new JSONObject().put("field", "name").put("condition", "starts with").put("value", "WfDept");
		// Sorting by name puts WfDept One before WfDept Two, so the second result is Two.
		InternalAPICallResult list = InternalAPICallBuilder.getBuilderForGetListAPI(department, rule, new JSONArray().put("name"), new JSONObject().put("sort_field", "name")).buildAndInvoke();
		JSONArray found = list.getResultJSON().getJSONArray("departments");
		assertEquals(2, found.length());
		assertEquals("WfDept Two", found.getJSONObject(1).getString("name"));

		// 987654321 is expected to match no department, so the get reports failure instead of
		// throwing.
		assertFalse(InternalAPICallBuilder.getBuilderForGetAPI(department, 987654321L).buildAndInvoke().isAPICallSuccessfull());
		// a write stops at the licence check, as it does over HTTP
		assertFalse(InternalAPICallBuilder.getBuilderForAddAPI(department, new JSONObject().put("name", "WfDept Refused")).buildAndInvoke().isAPICallSuccessfull());
		// longValue yields null when the query finds no row, which shows the refused add stored
		// nothing.
		assertEquals(null, CoreDB.longValue("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ?", "WfDept Refused"));
	}

	@Test
	public void incompleteOrReadOnlyCallsAreRefused()
	{
		Entity department = Entity.getByName("department");
		try
		{
			// Calling build alone validates; the update without an entity id throws before any
			// call is made.
			InternalAPICallBuilder.getBuilderForUpdateAPI(department, null, new JSONObject()).build();
			fail();
		}
		catch (WorkFlowException expected)
		{
			assertEquals("Entity ID is mandatory for this entityOperation", expected.getMessage());
		}
		try
		{
			// Setting a URL on a builder marked read-only throws; the catch is empty because only
			// the exception type matters.
			InternalAPICallBuilder.getBuilderForGetAPI(department, deptId).markAsReadOnly(true).setAPIURL("/api/v3/departments");
			fail();
		}
		catch (WorkFlowException expected)
		{
		}
	}
}
