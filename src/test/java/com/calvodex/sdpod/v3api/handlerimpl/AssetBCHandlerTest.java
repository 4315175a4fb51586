/*
 * Exercises the workstation entity through its handler directly rather than over HTTP. Once for
 * the class, setUp seeds asset-category entity 7350010 with one UDF mapped to it, two resources of
 * that entity, and one software row linked to both. Each test builds requests through
 * workstations, which dispatches either to the workstation entity or, when navigation is given, to
 * the entity behind the navigated reference field. The thread-local user and helpdesk ids set in
 * setUp must be in place before any of these calls.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The earlier asset API: workstations re-issued to the asset entities with the earlier names, and the
 * references below a workstation (asset_bc_reference).
 */
public class AssetBCHandlerTest
{
	/**
	 * Id of the SoftwareList row inserted in setUp; the second test expects it as the only
	 * software listed below workstation 7350001.
	 */
	static long software;

	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		CoreDB.update("INSERT INTO EntityCategories (NAME) VALUES ('asset') ON CONFLICT DO NOTHING");
		CoreDB.update("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID) SELECT 7350010, 'bc_desktop', 'bc_desktops', 'BC Desktop', CATEGORY_ID FROM EntityCategories WHERE NAME = 'asset' ON CONFLICT DO NOTHING");
		// The entity meta cache is invalidated after the definition is inserted, so that later
		// entity lookups and the metainfo call can see 7350010.
		CustomModuleUtil.invalidateEntityMetaCache();
		// This UDF alias on UDF_CHAR7 is what the metainfo test reads back as field udf_char7 with
		// display name 'Cost Centre'.
		long udf = CoreDB.insert("INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME, ALIASNAME, FIELD_TYPE, IS_UDF, API_NAME) VALUES ('BC_Desktop_Fields', 'UDF_CHAR7', 'Cost Centre', 'CHAR', TRUE, 'txt_bc_cost_centre') RETURNING COLUMNALIASESID");
		CoreDB.update("INSERT INTO EntityFieldMapping (ENTITY_ID, FIELD_ID) VALUES (7350010, ?)", udf);
		CoreDB.update("INSERT INTO Resources (RESOURCEID, RESOURCENAME, ENTITY_ID, RESOURCESTATEID) VALUES (7350001, 'BC Desk 1', 7350010, 1), (7350002, 'BC Desk 2', 7350010, 1) ON CONFLICT DO NOTHING");
		software = CoreDB.insert("INSERT INTO SoftwareList (SOFTWARENAME) VALUES ('BC Editor') RETURNING SOFTWAREID");
		CoreDB.update("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID) VALUES (?, 7350001), (?, 7350002)", software, software);
	}

	/**
	 * Builds and runs one request. With nav null the target is the workstation entity; otherwise
	 * it is the entity referenced by nav's ref field, as for the software rows below a
	 * workstation. entityId and convenienceOperationName are set after getInstance and before
	 * handleAPICall. The caller reads the outcome from er or result.
	 */
	private static APIRequest workstations(EntityOperation op, Long id, NavigationInfo nav, String operation, JSONObject input) throws Exception
	{
		Entity entity = nav != null ? nav.getRefField().getRefEntity() : Entity.getByName("workstation");
		APIRequest request = APIRequest.getInstance(new InputData(input, entity, null), nav, false, op, false, 1L);
		request.entityId = id;
		request.convenienceOperationName = operation;
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		return request;
	}

	@Test
	public void workstationsAreServedByTheComputerEntityUnderTheirEarlierNames() throws Exception
	{
		// Metainfo for template 7350010 groups the UDFs under udf_fields, whose type is 'udf'.
		JSONObject fields = workstations(EntityOperation.GET, null, null, "metainfo", new JSONObject().put("template", new JSONObject().put("id", 7350010))).er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");
		JSONObject udfs = fields.getJSONObject("udf_fields");
		assertEquals("udf", udfs.getString("type"));
		assertEquals("Cost Centre", udfs.getJSONObject("fields").getJSONObject("udf_char7").getString("display_name"));

		// a workstation is read through the entity of its product type, whose API stops at the asset licence
		JSONObject status = workstations(EntityOperation.GET, 7350001L, null, null, new JSONObject()).er.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
		assertEquals(7001, status.getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		// The copy convenience operation on ADD must throw SDPAPIException with code 4007 rather
		// than return a result, so reaching fail() means the call went through.
		try
		{
			workstations(EntityOperation.ADD, null, null, "copy", new JSONObject());
			fail();
		}
		catch (SDPAPIException e)
		{
			assertEquals(4007, e.getErrorCode());
		}
	}

	@Test
	public void referencesBelowAWorkstationListItsSoftware() throws Exception
	{
		Entity workstation = Entity.getByName("workstation");
		// Navigates from workstation 7350001 into its software field; setUp linked exactly one
		// SoftwareInfo row to this workstation, hence the expected length of 1.
		NavigationInfo nav = new NavigationInfo(workstation, 7350001L, workstation.getFieldByName("software"), null);
		JSONArray rows = workstations(EntityOperation.GET, null, nav, null, new JSONObject()).result.getResultJSON(EntityOperation.GET).getJSONArray("software");
		assertEquals(rows.toString(), 1, rows.length());
		assertEquals(software, rows.getJSONObject(0).getJSONObject("software").getLong("id"));
		// UPDATE through the same navigation must throw with code 4007.
		try
		{
			workstations(EntityOperation.UPDATE, null, nav, null, new JSONObject());
			fail();
		}
		catch (SDPAPIException e)
		{
			assertEquals(4007, e.getErrorCode());
		}
	}
}
