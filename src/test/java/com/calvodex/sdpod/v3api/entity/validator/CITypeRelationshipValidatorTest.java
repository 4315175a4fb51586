/*
 * Seeds three CI types in the cmdb category and twenty module relationships from the first type to
 * the third. It then adds a relationship from the first type to the second through the
 * ci_type_relationship handler and expects it to be refused with 4018. The single test does its
 * own setup: it starts the server and clears its id range first.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;
import org.junit.Test;

/**
 * CITypeRelationshipValidator: a CI type takes part in at most 20 relationships.
 */
public class CITypeRelationshipValidatorTest
{
	/**
	 * Runs one parameterised statement, binding args in order to the placeholders and ignoring any
	 * result.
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
	public void anAddIsRefusedWhenTheSourceTypeHasTwentyRelationships() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		sql("INSERT INTO EntityCategories (NAME) VALUES ('cmdb') ON CONFLICT DO NOTHING");
		// Relationships in the range are removed before the definitions they name, so the plain
		// inserts below start on an empty range on every run.
		sql("DELETE FROM ModuleRelationship WHERE ENTITY_ID BETWEEN 994000 AND 994999");
		sql("DELETE FROM EntityDefinition WHERE ENTITY_ID BETWEEN 994000 AND 994999");
		for (long id = 994001; id <= 994003; id++)
		{
			sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, DISPLAY_NAME, CATEGORY_ID) VALUES (?, ?, ?, (SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'cmdb'))", id, "hfw_rel_" + id, "HFW Rel " + id);
		}
		// 994100 to 994119 inclusive makes twenty relationships, the count at which a further add
		// for 994001 must be refused.
		for (long id = 994100; id < 994120; id++)
		{
			sql("INSERT INTO ModuleRelationship (ENTITY_ID, SOURCE_MODULEID, DESTINATION_MODULEID) VALUES (?, 994001, 994003)", id);
		}
		Entity entity = Entity.getByName("ci_type_relationship");
		JSONObject input = new JSONObject().put("ci_type_relationship", new JSONObject().put("source_module", new JSONObject().put("id", 994001)).put("destination_module", new JSONObject().put("id", 994002)));
		APIRequest add = APIRequest.getInstance(new InputData(input, entity, null), null, true, EntityOperation.ADD, false, 1L);
		EntityLocator.getEntityHandler(entity).handleAPICall(add);
		// The refusal is read from result, and the whole message is the assertion text, so a wrong
		// code shows its details.
		JSONObject message = add.result.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(message.toString(), 4018, message.getInt("status_code"));
	}
}
