/*
 * Drives replenishment levels through the asset_replenishment entity handler, the same path an API
 * call takes, and checks what its validator accepts and refuses. setUp seeds two product types in
 * the asset category and one product of the Laptops type. The single test then walks one record
 * through an add, a repeated add and two updates, in that order, since the later steps need the id
 * that the successful add leaves in the table. call builds and runs a request, level builds the
 * record, and code reads the status code out of a failed request.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Replenishment levels of products through the handler pipeline: the validator's rules on the
 * product, its product type and repeated levels.
 */
public class AssetReplenishmentValidatorTest
{
	/**
	 * Fixed ids, so that setUp's inserts and deletes hit the same rows on every run; PRODUCT is
	 * seeded under LAPTOPS, so a level naming PRINTERS pairs it with a type it does not belong to.
	 */
	private static final long LAPTOPS = 990001L, PRINTERS = 990002L, PRODUCT = 990011L;

	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		// Clears levels left by a previous run; otherwise the first successful add of the test
		// would be refused as a repeat, just like the second add.
		sql("DELETE FROM AssetReplenishments WHERE PRODUCTTYPEID IN (?, ?)", LAPTOPS, PRINTERS);
		sql("INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME) VALUES (?, 'HandlerTest Laptops'), (?, 'HandlerTest Printers') ON CONFLICT DO NOTHING", LAPTOPS, PRINTERS);
		// product types of the asset category (asset_module refers to those only)
		sql("INSERT INTO EntityCategories (NAME) VALUES ('asset') ON CONFLICT DO NOTHING");
		// The select yields a row only once the asset category exists, which is why the category
		// insert comes first; without that row nothing is inserted.
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, DISPLAY_NAME, CATEGORY_ID) SELECT ?, 'handlertest_laptop', 'HandlerTest Laptop', CATEGORY_ID FROM EntityCategories WHERE NAME = 'asset' ON CONFLICT DO NOTHING", LAPTOPS);
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, DISPLAY_NAME, CATEGORY_ID) SELECT ?, 'handlertest_printer', 'HandlerTest Printer', CATEGORY_ID FROM EntityCategories WHERE NAME = 'asset' ON CONFLICT DO NOTHING", PRINTERS);
		sql("INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME, COMPONENTTYPEID) VALUES (?, 'HandlerTest Book 13', ?) ON CONFLICT DO NOTHING", PRODUCT, LAPTOPS);
	}

	/**
	 * Returns the first column of the first row for statements that yield rows (a SELECT, or an
	 * insert with RETURNING), -1 when they yield none, and the update count otherwise, e.g. 2 for
	 * a DELETE that removed two levels.
	 */
	private static long sql(String statement, Object... args) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(statement))
		{
			for (int i = 0; i < args.length; i++)
			{
				ps.setObject(i + 1, args[i]);
			}
			if (ps.execute())
			{
				ResultSet rs = ps.getResultSet();
				return rs.next() ? rs.getLong(1) : -1;
			}
			return ps.getUpdateCount();
		}
	}

	private static APIRequest call(EntityOperation op, Long id, JSONObject record) throws Exception
	{
		Entity entity = Entity.getByName("asset_replenishment");
		// The record is passed as it is, and the id goes both into the input data and into
		// request.entityId; the request is returned so that callers can read its outcome from er.
		APIRequest request = APIRequest.getInstance(new InputData(record, entity, id), null, false, op, false, 1L);
		request.entityId = id;
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		return request;
	}

	private static JSONObject level(long productType, long threshold)
	{
		return new JSONObject().put("asset_module", new JSONObject().put("id", productType)).put("product", new JSONObject().put("id", PRODUCT))
			.put("threshold_count", threshold);
	}

	private static int code(APIRequest request, EntityOperation op)
	{
		// Asserts the failure first, so a request that succeeded fails the test here rather than
		// on a missing message.
		assertFalse(SDPAPIUtil.isAPICallSuccessfull(request));
		return request.er.getResultJSON(op).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	@Test
	public void productMustBelongToTheTypeAndEachLevelIsSetOnce() throws Exception
	{
		assertEquals(4001, code(call(EntityOperation.ADD, null, level(PRINTERS, 2)), EntityOperation.ADD));

		// A site id of -1 goes with this add; the lookup below expects the level to be stored with
		// no site.
		APIRequest add = call(EntityOperation.ADD, null, level(LAPTOPS, 2).put("site", new JSONObject().put("id", -1)));
		assertTrue(add.er.getResultJSON(EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
		// If no row matches, sql gives -1 and the updates below run against that id.
		long id = sql("SELECT ASSETREPLENISHMENTID FROM AssetReplenishments WHERE PRODUCTID = ? AND SITEID IS NULL", PRODUCT);

		// The threshold differs from the stored 2, so this refusal does not rest on a repeated
		// value but on the same product and type being given a second level.
		assertEquals(4008, code(call(EntityOperation.ADD, null, level(LAPTOPS, 5)), EntityOperation.ADD));

		// The product check applies on update too: moving the stored level to PRINTERS is refused
		// with the same code as the mismatched add.
		assertEquals(4001, code(call(EntityOperation.UPDATE, id, new JSONObject().put("asset_module", new JSONObject().put("id", PRINTERS))), EntityOperation.UPDATE));
		// An update naming neither product nor type passes, and the new threshold is read back
		// from the table.
		APIRequest update = call(EntityOperation.UPDATE, id, new JSONObject().put("threshold_count", 7));
		assertTrue(update.er.getResultJSON(EntityOperation.UPDATE).toString(), SDPAPIUtil.isAPICallSuccessfull(update));
		assertEquals(7, sql("SELECT THRESHOLDCOUNT FROM AssetReplenishments WHERE ASSETREPLENISHMENTID = ?", id));
	}
}
