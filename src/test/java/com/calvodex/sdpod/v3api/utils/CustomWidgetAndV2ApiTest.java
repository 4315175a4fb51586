/*
 * Calls two server-side entry points reflectively with the test server started: the custom-widget
 * request helper and the purchase-order executor of the v2 API. The widget test expects a call
 * aimed at the loopback address to be refused with error code 4001. run fills an SDPAPIForm with
 * operation, entity, id and sub-entity, runs the executor on it and returns the first operational
 * status; the user it runs as is whichever one MDHThreadLocal holds beforehand.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A custom widget's call to another server may not reach an internal address; the API (v2) of
 * purchase orders serves only a read by id, to users who may view purchase orders.
 */
public class CustomWidgetAndV2ApiTest
{
	@Test
	public void widgetCallsToInternalAddressesAreRefused() throws Exception
	{
		SDTestServer.start();
		try
		{
			// called by name: the class joins the build with the pom's next exclude list
			Class<?> util = Class.forName("com.calvodex.sdpod.v3api.utils.CustomWidgetUtil");
			// Invoked through reflection, so the SDPAPIException the method throws arrives wrapped
			// in InvocationTargetException.
			util.getMethod("doAjax", JSONObject.class, Long.class).invoke(util.getMethod("getInstance").invoke(null),
				new JSONObject().put("input_data", new JSONObject().put("url", "http://127.0.0.1:8080/api/v3/users").put("for", "request")), 1L);
			// fail throws AssertionError, which the catch below does not take, so an accepted call
			// ends the test as failed.
			fail();
		}
		catch (InvocationTargetException e)
		{
			// The cast fails if the cause is any other exception type.
			assertEquals(4001, ((SDPAPIException) e.getCause()).getErrorCode());
		}
	}

	private static JSONObject run(String operation, Long id, String subEntity) throws Exception
	{
		SDPAPIForm form = new SDPAPIForm();
		form.setOperationName(operation);
		form.setEntity("purchaseorders");
		form.setEntityID(id);
		// The sub-entity name goes in as the form's sophisticated operation; null asks for the
		// purchase order itself.
		form.setSophisticatedOperation(subEntity);
		Class<?> executor = Class.forName("com.calvodex.servicedesk.sdpapi.v2.executor.purchaseorder.PurchaseOrderExecutor");
		executor.getMethod("performOperation").invoke(executor.getConstructor(SDPAPIForm.class).newInstance(form));
		// Only the first status entry is read.
		return form.getOperationalStatus().get(0);
	}

	@Test
	public void purchaseOrdersAreOnlyReadByIdAndOnlyByTheirViewers() throws Exception
	{
		SDTestServer.start();
		// the administrator may view purchase orders; a sub-entity of one asked for with no filter answers empty
		MDHThreadLocal.setUserId(1L);
		// Purchase order 5 with sub-entity vendor; success is read from the first message's type.
		assertEquals("success", run("GET", 5L, "vendor").getJSONArray("message").getJSONObject(0).getString("type"));
		// User 2 stays set for both following calls.
		MDHThreadLocal.setUserId(2L);
		JSONObject add = run("add", null, null);
		assertEquals("error", add.getJSONArray("message").getJSONObject(0).getString("type"));
		// the thread's user holds no role to view purchase orders
		JSONObject get = run("GET", 5L, null);
		assertEquals("error", get.getJSONArray("message").getJSONObject(0).getString("type"));
	}
}
