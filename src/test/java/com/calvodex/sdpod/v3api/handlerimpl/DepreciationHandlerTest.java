/*
 * Tests the depreciation handler as a child list of an asset and through its metainfo and annual
 * operations. setUp inserts two resources and three monthly value rows, two of which belong to
 * resource 7330001, so a list navigated from that asset must return exactly two rows. The list
 * helper builds a GET request with the given navigation, list_info and convenience operation, then
 * runs a new DepreciationHandler on it directly.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.AssetModuleHandlerTest.refusal;
import static org.junit.Assert.assertEquals;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monthly depreciation values of an asset (depreciation, under assets/<id>/depreciations).
 */
public class DepreciationHandlerTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		CoreDB.update("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (7330001, 'DH Server'), (7330002, 'DH Other') ON CONFLICT DO NOTHING");
		CoreDB.update("INSERT INTO ResourceDepreciationValue (RESOURCEID, YEAR, MONTH, BOOKVALUE, DEPRECIATIONVALUE) VALUES (7330001, 2025, 2, 900, 100), (7330001, 2025, 3, 800, 100), (7330002, 2025, 2, 50, 5)");
	}

	private static APIRequest list(NavigationInfo nav, JSONObject listInfo, String operation) throws Exception
	{
		Entity entity = Entity.getByName("depreciation");
		// list_info is wrapped under the list_info key of the input. The navigation may be null
		// for calls made outside an asset.
		APIRequest request = APIRequest.getInstance(new InputData(entity, new JSONObject().put("list_info", listInfo)), nav, false, EntityOperation.GET, false, 1L);
		request.convenienceOperationName = operation;
		new DepreciationHandler(entity).handleAPICall(request);
		return request;
	}

	@Test
	public void anAssetsValuesComeWithTheirMonth() throws Exception
	{
		Entity asset = Entity.getByName("asset");
		// Navigating from asset 7330001 through its depreciations field limits the rows to that
		// resource. Without that limit, the other resource's row would make three.
		APIRequest request = list(new NavigationInfo(asset, 7330001L, asset.getFieldByName("depreciations"), null), new JSONObject().put("row_count", 10).put("sort_field", "month"), null);
		JSONArray rows = request.er.getResultJSON(EntityOperation.GET).getJSONArray("depreciations");
		assertEquals(rows.toString(), 2, rows.length());
		// The month field is an object carrying both a display_value and a numeric id.
		assertEquals("Mar", rows.getJSONObject(0).getJSONObject("month").getString("display_value"));
		assertEquals(3, rows.getJSONObject(1).getJSONObject("month").getInt("id"));

		// With no navigation and the metainfo operation, the handler describes its fields instead
		// of listing rows.
		JSONObject fields = list(null, new JSONObject(), "metainfo").er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");
		assertEquals("JSONObject", fields.getJSONObject("month").getString("type"));
		assertEquals("string", fields.getJSONObject("remaining_life").getString("type"));
	}

	@Test
	public void annualValuesNeedTheAsset() throws Exception
	{
		// Without navigation there is no resource id, so the annual_depreciation filter is refused
		// with code 4001 and this message.
		assertEquals("4001 The resource ID is mandatory for calculating the annual depreciation", refusal(list(null, new JSONObject().put("filter_by", new JSONObject().put("name", "annual_depreciation")), null), EntityOperation.GET));
	}
}
