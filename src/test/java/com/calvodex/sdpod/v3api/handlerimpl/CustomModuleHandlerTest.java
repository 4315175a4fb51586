/*
 * Exercises the custom_module handler in two ways. First, the get_modules convenience operation
 * must list only the entity definitions of type CUSTOM_MODULE. Second, get by id must hand back a
 * copy, so that changing the returned bean leaves later reads unchanged. Two definitions with
 * fixed ids are written straight into EntityDefinition, one of them of type sub_form, before the
 * handler is called.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Custom modules through CustomModuleHandler: the web-tab modules operation and the read of one
 * module by id.
 */
public class CustomModuleHandlerTest
{
	/**
	 * Runs a parameterised statement, binding args from index 1, and ignores any result set or
	 * update count.
	 */
	private static void sql(String statement, Object... args) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(statement))
		{
			for (int i = 0; i < args.length; i++)
			{
				ps.setObject(i + 1, args[i]);
			}
			ps.execute();
		}
	}

	@Test
	public void getModulesListsTheCustomModulesAndAReadGivesACopy() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		// Deleting first lets the fixed ids be inserted again when the test is rerun.
		sql("DELETE FROM EntityDefinition WHERE ENTITY_ID IN (993001, 993002)");
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, ENTITY_TYPE) VALUES (993001, 'hfw_cm_tab', 'hfw_cm_tabs', 'HFW Tab', 'CUSTOM_MODULE'), (993002, 'hfw_cm_form', 'hfw_cm_forms', 'HFW Form', 'sub_form')");
		Entity entity = Entity.getByName("custom_module");
		APIRequest request = APIRequest.getInstance(new InputData(new JSONObject(), entity, null), null, true, EntityOperation.GET, false, 1L);
		request.convenienceOperationName = "get_modules";
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		JSONArray modules = request.result.getResultJSON(EntityOperation.GET).getJSONArray("modules");
		String names = "";
		for (int i = 0; i < modules.length(); i++)
		{
			// Only names with the hfw_cm prefix are kept, so other modules in the database do not
			// change the expected string. The sub_form definition must not appear.
			names += modules.getJSONObject(i).getString("name").startsWith("hfw_cm") ? modules.getJSONObject(i).getString("name") + ";" : "";
		}
		assertEquals("hfw_cm_tab;", names);

		CustomModuleHandler handler = (CustomModuleHandler) EntityLocator.getEntityHandler(entity);
		EntityBeanObject module = handler.get(993001L);
		assertEquals("HFW Tab", module.get("display_name"));
		// The bean returned by get is changed here. The second get must still show the stored
		// name.
		module.put("display_name", "changed");
		assertEquals("HFW Tab", handler.get(993001L).get("display_name"));
	}
}
