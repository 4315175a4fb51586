/*
 * Checks the history that common mail settings and integrations keep, by running each record
 * through add, update and delete and then reading its history with the history convenience
 * operation on the same id. call asserts success on every step, so a refused write fails the test
 * where it happens rather than showing up as a short history.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The history the mail and integration handlers keep in the admin audit tables: written on add,
 * update and delete, and read back through their history hooks (the "history" operation).
 */
public class MailIntegrationHistoryTest
{
	private static JSONObject call(String entityName, EntityOperation op, Long id, String convenienceOp, JSONObject input) throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Entity entity = Entity.getByName(entityName);
		// Built for user 1 with true as its third argument, and the answer is read from
		// request.result, which the success check expects to be set.
		APIRequest request = APIRequest.getInstance(new InputData(input, entity, id), null, true, op, false, 1L);
		request.entityId = id;
		request.convenienceOperationName = convenienceOp;
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		JSONObject result = request.result.getResultJSON(op);
		assertEquals(result.toString(), "success", result.getJSONObject("response_status").getString("status"));
		return result;
	}

	/** Adds a record, changes one field, deletes it and answers its history. */
	private static JSONArray lifeOf(String entityName, JSONObject record, JSONObject change) throws Exception
	{
		JSONObject added = call(entityName, EntityOperation.ADD, null, null, new JSONObject().put(entityName, record));
		long id = added.getJSONObject(entityName).getLong("id");
		call(entityName, EntityOperation.UPDATE, id, null, new JSONObject().put(entityName, change));
		call(entityName, EntityOperation.DELETE, id, null, new JSONObject());
		// The history is read after the delete, by the id of a record that no longer exists, so
		// what comes back is kept apart from the record itself.
		return call(entityName, EntityOperation.GET, id, "history", new JSONObject()).getJSONArray("history");
	}

	@Test
	public void mailSettingsHistoryLabelsTheScheduleAndSkipsTheDelete() throws Exception
	{
		JSONArray history = lifeOf("common_mail_property", new JSONObject().put("sender_name", "Mailhist").put("mail_schedule", true), new JSONObject().put("mail_schedule", false));
		// Only two entries, add and edit: the delete leaves no entry for mail settings.
		assertEquals(history.toString(), 2, history.length());
		JSONObject add = history.getJSONObject(0);
		assertEquals("add", add.getString("operation"));
		// The add's first diff entry is labelled with the entity's display value rather than a
		// field name.
		assertEquals(Entity.getByName("common_mail_property").getDisplayValue(), add.getJSONArray("diff").getJSONObject(0).getJSONObject("field").getString("display_name"));
		JSONObject edit = history.getJSONObject(1);
		assertEquals("edit", edit.getString("operation"));
		JSONObject schedule = edit.getJSONArray("diff").getJSONObject(0);
		assertEquals("mail_schedule", schedule.getJSONObject("field").getString("name"));
		// Setting mail_schedule to false is shown as the localized common.stopped text, and the
		// edit entry carries no previous value.
		assertEquals(SDResourceBundle.getI18nMsg("common.stopped"), schedule.getString("current_value"));
		assertFalse(schedule.has("previous_value"));
	}

	@Test
	public void integrationHistoryShowsTheLocalizedNameAndKeepsItOnTheDelete() throws Exception
	{
		String title = SDPAPIUtil.getI18NString("whatsapp.title");
		String integName = SDPAPIUtil.getI18NString("admin.integration");
		JSONArray history = lifeOf("integration", new JSONObject().put("name", "whatsapp"), new JSONObject().put("url", "https://wa.example"));
		// Three entries here, because an integration's delete is kept in its history.
		assertEquals(history.toString(), 3, history.length());
		JSONArray added = history.getJSONObject(0).getJSONArray("diff");
		assertEquals(integName, added.getJSONObject(0).getJSONObject("field").getString("name"));
		boolean localized = false;
		// Any diff entry of the add may carry the localized title, so each entry is checked in
		// turn.
		for (int i = 0; i < added.length(); i++)
		{
			localized |= title.equals(added.getJSONObject(i).getString("current_value"));
		}
		assertEquals(added.toString(), true, localized);
		JSONObject url = history.getJSONObject(1).getJSONArray("diff").getJSONObject(0);
		assertEquals("url", url.getJSONObject("field").getString("name"));
		assertEquals("https://wa.example", url.getString("current_value"));
		JSONObject delete = history.getJSONObject(2);
		assertEquals("delete", delete.getString("operation"));
		// The delete entry has no diff but still names the entity's localized label and the
		// integration's localized title.
		assertFalse(delete.has("diff"));
		assertEquals(integName, delete.getJSONObject("entity").getString("display_name"));
		assertEquals(title, delete.getJSONObject("integration").getString("name"));
	}
}
