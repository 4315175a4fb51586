/*
 * Adds sync rules through the sync_rule handler and checks the refusals for two module pairs. The
 * first pair is two modules of one category; the second is an asset source with a module of
 * another category and no sub-module. refusal builds the add, runs it, asserts that it failed and
 * returns the first message. The single test seeds two categories and four definitions first.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules a data-sync rule's modules must follow, through the handler pipeline.
 */
public class SyncRuleValidatorTest
{
	/**
	 * Runs one parameterised statement, binding args in order and ignoring any result.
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

	/**
	 * The rule carries only the two module ids, with no name and no sub_module.
	 */
	private static JSONObject refusal(long source, long destination) throws Exception
	{
		Entity entity = Entity.getByName("sync_rule");
		JSONObject rule = new JSONObject().put("source_module", new JSONObject().put("id", source)).put("destination_module", new JSONObject().put("id", destination));
		APIRequest add = APIRequest.getInstance(new InputData(new JSONObject().put("sync_rule", rule), entity, null), null, false, EntityOperation.ADD, false, 1L);
		EntityLocator.getEntityHandler(entity).handleAPICall(add);
		// Fails the test here if the add went through, before the message is read.
		assertFalse(SDPAPIUtil.isAPICallSuccessfull(add));
		return add.result.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
	}

	@Test
	public void modulesOfOneCategoryAndUnsplitAssetSourcesAreRefused() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		sql("INSERT INTO EntityCategories (CATEGORY_ID, NAME) VALUES (994000, 'handlertest_sync_a'), (994100, 'handlertest_sync_b') ON CONFLICT DO NOTHING");
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, DISPLAY_NAME, CATEGORY_ID) VALUES (994001, 'handlertest_sync_one', 'HandlerTest One', 994000), "
			+ "(994002, 'handlertest_sync_two', 'HandlerTest Two', 994000), (994003, 'handlertest_sync_other', 'HandlerTest Other', 994100) ON CONFLICT DO NOTHING");
		// An asset_asset definition in the second category, used as the source that lacks a
		// sub-module.
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, DISPLAY_NAME, CATEGORY_ID) VALUES (994004, 'asset_asset', 'Asset', 994100) ON CONFLICT DO NOTHING");

		try
		{
			// Two modules of one category (ids above the boxed-Long cache) are refused.
			JSONObject sameCategory = refusal(994001L, 994002L);
			assertEquals(4001, sameCategory.getInt("status_code"));
			assertEquals("source_module", sameCategory.getString("field"));

			// The two modules are in different categories, so the refusal here is for the missing
			// sub_module field, with code 4012.
			JSONObject noSubModule = refusal(994004L, 994001L);
			assertEquals(4012, noSubModule.getInt("status_code"));
			assertEquals("sub_module", noSubModule.getString("field"));
		}
		finally
		{
			// Only the asset_asset definition is removed; the other seeded rows stay, and the ON
			// CONFLICT inserts leave them as they are on the next run.
			sql("DELETE FROM EntityDefinition WHERE ENTITY_ID = 994004");
		}
	}
}
