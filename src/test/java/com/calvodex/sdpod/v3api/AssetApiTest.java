/*
 * Seeds an API key for technician 1, an asset-category entity aa_printer (id 992000) and resource
 * 992001 in the In Use state. It then drives asset entities two ways: over HTTP through
 * SDTestServer with the key as authtoken, and in process by handing an APIRequest to the handler
 * that EntityLocator returns. The HTTP test expects refusals for reads and writes. The in-process
 * tests first set user and helpdesk 1 on MDHThreadLocal, then check the JSON results and the rows
 * a call leaves or does not leave.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The asset entities of the metadata: over HTTP /api/v3/assets reaches AssetHandler and stops at
 * its licence check (reads too); behind the check a product type (an EntityDefinition row of the
 * asset category) takes the asset metadata as its template and AssetHandler lists and reads it.
 */
public class AssetApiTest
{
	private static final String KEY = "asset-api-key";

	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		// ON CONFLICT DO NOTHING on every seed lets the class setup run again against the same
		// database.
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		sql("INSERT INTO EntityCategories (NAME) VALUES ('asset') ON CONFLICT DO NOTHING");
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID) SELECT 992000, 'aa_printer', 'aa_printers', 'AA Printer', CATEGORY_ID FROM EntityCategories WHERE NAME = 'asset' ON CONFLICT DO NOTHING");
		// MIN collapses the In Use states to a single id, so the INSERT ... SELECT yields one row
		// even if several states share that display name.
		sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME, ENTITY_ID, RESOURCESTATEID) SELECT 992001, 'AA Printer 1', 992000, MIN(RESOURCESTATEID) FROM ResourceState WHERE DISPLAYSTATE = 'In Use' ON CONFLICT DO NOTHING");
	}

	/**
	 * Binds args in order to the 1-based placeholders and runs the statement on its own
	 * connection, which is closed when the block ends.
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
	 * Returns the HTTP status as a string in [0] and the body in [1]. The optional input JSON is
	 * URL-encoded into the input_data parameter next to the authtoken.
	 */
	private static String[] api(String method, String path, JSONObject inputData) throws Exception
	{
		String query = "?authtoken=" + KEY + (inputData != null ? "&input_data=" + URLEncoder.encode(inputData.toString(), StandardCharsets.UTF_8.name()) : "");
		return SDTestServer.request(method, "/api/v3/" + path + query, null, null);
	}

	/**
	 * Reads status_code from the first entry of response_status.messages. Like any org.json
	 * getter, it throws if a key is missing, so a body of another shape fails the test.
	 */
	private static int firstCode(String body)
	{
		return new JSONObject(body).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	@Test
	public void httpReachesAssetHandlerAndStopsAtItsLicenceChecks() throws Exception
	{
		String[] list = api("GET", "assets", null);
		// Passing the body as the assertion message shows the whole response when the code
		// differs.
		assertEquals(list[1], 7001, firstCode(list[1]));
		assertEquals(7001, firstCode(api("GET", "assets/992001", null)[1]));
		assertEquals(7001, firstCode(api("GET", "asset_computers", null)[1]));
		// An unknown plural name is refused with 404 before any handler runs.
		assertEquals("404", api("GET", "nosuchassets", null)[0]);
		String[] add = api("POST", "assets", new JSONObject().put("asset", new JSONObject().put("name", "AA Refused")));
		// A write is refused with HTTP 403 and code 4002, while the reads above get 7001.
		assertEquals(add[1], "403", add[0]);
		assertEquals(4002, firstCode(add[1]));
	}

	/**
	 * A null id makes a list request with row_count 100; a non-null id reads that one record. The
	 * id is set both on InputData and on the request. The call asserts success and shows the
	 * result JSON if it fails.
	 */
	private static APIRequest call(Long id) throws Exception
	{
		Entity asset = Entity.getByName("aa_printer");
		InputData data = new InputData(asset, id == null ? new JSONObject().put("row_count", 100) : null);
		data.setEntityId(id);
		APIRequest request = APIRequest.getInstance(data, null, false, EntityOperation.GET, false, 1L);
		request.entityId = id;
		EntityLocator.getEntityHandler(asset).handleAPICall(request);
		assertTrue(request.er.getResultJSON(EntityOperation.GET).toString(), SDPAPIUtil.isAPICallSuccessfull(request));
		return request;
	}

	@Test
	public void behindTheCheckAProductTypeListsAndReadsThroughTheAssetMetadata() throws Exception
	{
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		// List results are keyed by the plural API name, aa_printers.
		JSONArray assets = call(null).er.getResultJSON(EntityOperation.GET).getJSONArray("aa_printers");
		boolean listed = false;
		for (int i = 0; i < assets.length(); i++)
		{
			// The |= keeps listed true once any element has id 992001. With row_count 100, the
			// seeded resource must be among the first 100 rows.
			listed |= assets.getJSONObject(i).getLong("id") == 992001L;
		}
		assertTrue(assets.toString(), listed);
		// A single read is keyed by the singular API name.
		assertEquals("AA Printer 1", call(992001L).er.getResultJSON(EntityOperation.GET).getJSONObject("aa_printer").getString("name"));
	}

	/** Behind the check, an update that gives a user and the In Use state opens the ownership the print view lists. */
	@Test
	public void anUpdateAssigningAUserInUseWritesTheOwnershipHistory() throws Exception
	{
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		// Resource 992002 starts In Store with its own component, so the update is a real change
		// of state and of user.
		sql("INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME) VALUES (992003, 'AA Laser') ON CONFLICT DO NOTHING");
		sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME, ENTITY_ID, COMPONENTID, RESOURCESTATEID) SELECT 992002, 'AA Printer 2', 992000, 992003, MIN(RESOURCESTATEID) FROM ResourceState WHERE DISPLAYSTATE = 'In Store' ON CONFLICT DO NOTHING");
		Entity asset = Entity.getByName("aa_printer");
		// Fields go under the entity's API name: the user is given by id and the state by name.
		JSONObject input = new JSONObject().put("aa_printer", new JSONObject().put("user", new JSONObject().put("id", 1)).put("state", new JSONObject().put("name", "In Use")));
		APIRequest request = APIRequest.getInstance(new InputData(input, asset, 992002L), null, false, EntityOperation.UPDATE, false, 1L);
		request.entityId = 992002L;
		EntityLocator.getEntityHandler(asset).handleAPICall(request);
		JSONObject updated = request.er.getResultJSON(EntityOperation.UPDATE);
		assertTrue(updated.toString(), SDPAPIUtil.isAPICallSuccessfull(request));
		assertEquals("In Use", updated.getJSONObject("aa_printer").getJSONObject("state").getString("name"));
		// The first ResourceOwnerHistory row must belong to user 1 with no ENDTIME, meaning the
		// ownership is still open.
		Row owner = AssetUtil.getInstance().getResourceOwnerHistory(992002L).getFirstRow("ResourceOwnerHistory");
		assertEquals(Long.valueOf(1), owner.get("USERID"));
		assertNull(owner.get("ENDTIME"));
	}

	/** Behind the portal's pre-check, a workstation added In Store meets the licensed number of IT assets: 7001 with the bundle's text of it, and nothing is stored. */
	@Test
	public void anITAssetAddMeetsTheLicensedAssetCount() throws Exception
	{
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Entity workstation = Entity.getByName("asset_workstation");
		JSONObject input = new JSONObject().put("asset_workstation", new JSONObject().put("name", "AA Refused PC").put("state", new JSONObject().put("name", "In Store")));
		// ADD is given a null record id because the record does not exist yet.
		APIRequest request = APIRequest.getInstance(new InputData(input, workstation, null), null, false, EntityOperation.ADD, false, 1L);
		EntityLocator.getEntityHandler(workstation).handleAPICall(request);
		JSONObject refused = request.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status");
		assertEquals(refused.toString(), 7001, refused.getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		assertEquals("The licensed number of IT assets (0) has been reached: no more IT assets can be added.", refused.getJSONArray("messages").getJSONObject(0).getString("message"));
		// Counting rows by name shows that the refused add stored nothing.
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM Resources WHERE RESOURCENAME = 'AA Refused PC'"));
	}
}
