/*
 * Checks AssetHandler's list over a DynamicEntity built in the test rather than one read from
 * stored definitions. Once for the class, setUp seeds product type 991001 with two resources, one
 * in a state shown as 'In Use' and one in a state shown as 'Disposed'. The test searches by name
 * and expects only the in-use asset. The local sql helper runs one statement with positional
 * parameters and returns nothing.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The assets of a product type through AssetHandler: the list leaves out disposed assets.
 */
public class AssetHandlerTest
{
	/**
	 * Used as COMPONENTTYPEID, as ENTITY_ID, and as both ids passed to DynamicEntity.
	 */
	private static final long TABLETS = 991001L;

	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		sql("INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME) VALUES (?, 'AH Tablets') ON CONFLICT DO NOTHING", TABLETS);
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, DISPLAY_NAME) VALUES (?, 'ah_tablet', 'AH Tablet') ON CONFLICT DO NOTHING", TABLETS);
		// MIN picks a single state id when several states share the display name; the RESOURCEID
		// is fixed, so ON CONFLICT makes reruns harmless.
		sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME, ENTITY_ID, RESOURCESTATEID) SELECT 991021, 'AH Tab 1', ?, MIN(RESOURCESTATEID) FROM ResourceState WHERE DISPLAYSTATE = 'In Use' ON CONFLICT DO NOTHING", TABLETS);
		sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME, ENTITY_ID, RESOURCESTATEID) SELECT 991022, 'AH Tab 2', ?, MIN(RESOURCESTATEID) FROM ResourceState WHERE DISPLAYSTATE = 'Disposed' ON CONFLICT DO NOTHING", TABLETS);
	}

	private static void sql(String statement, Object... args) throws Exception
	{
		// try-with-resources closes the statement and the connection even when execute throws;
		// JDBC parameters are bound starting at 1.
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
	public void listLeavesOutDisposedAssets() throws Exception
	{
		// Minimal metadata: table Resources, AssetHandler as handler, id mapped to RESOURCEID as
		// identifier, and name mapped to RESOURCENAME.
		JSONObject meta = new JSONObject().put("plural_name", "ah_tablets").put("table", "Resources")
			.put("handler", AssetHandler.class.getName())
			.put("fields", new JSONObject().put("id", new JSONObject().put("column", "RESOURCEID").put("type", "long").put("identifier", true))
				.put("name", new JSONObject().put("column", "RESOURCENAME")));
		DynamicEntity tablets = new DynamicEntity("ah_tablet", meta, TABLETS, TABLETS);
		// Both seeded names contain 'AH Tab', so the search itself does not separate them; the row
		// limit of 50 leaves room for both.
		APIRequest request = APIRequest.getInstance(new InputData(tablets, new JSONObject().put("row_count", 50).put("search_fields", new JSONObject().put("name", "AH Tab"))), null, false, EntityOperation.GET, false, 1L);
		new AssetHandler(tablets).handleAPICall(request);

		assertTrue(request.er.getResultJSON(EntityOperation.GET).toString(), SDPAPIUtil.isAPICallSuccessfull(request));
		JSONArray rows = request.er.getResultJSON(EntityOperation.GET).getJSONArray("ah_tablets");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++)
		{
			names.add(rows.getJSONObject(i).getString("name"));
		}
		assertTrue(names.toString(), names.contains("AH Tab 1"));
		// indexOf of -1 means the disposed asset is absent from the list.
		assertEquals(names.toString(), -1, names.indexOf("AH Tab 2"));
	}
}
