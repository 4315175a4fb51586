/*
 * Drives the v3 API over HTTP against the test server, authenticating with a technician key seeded
 * for technician 1. The first test makes or picks one row for each entity in a table and hands the
 * table to HandlerTestSupport.assertListedAndRead. The second test checks that the integration
 * entities answer status code 7001. Both tests insert the key with ON CONFLICT DO NOTHING, so
 * either can run first and a rerun does not fail on the existing key.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;

import com.adventnet.servicedesk.test.SDTestServer;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Every entity served by the handlers of this area answers a list and a get over HTTP.
 */
public class ApiHandlersHttpTest
{
	/**
	 * Sent as the authtoken query parameter; each test seeds it for technician 1 with status
	 * 'active' and EXPIRYTIME -1.
	 */
	private static final String KEY = "api-handlers-http-key";

	@Test
	public void eachEntityAnswersAListAndAGet() throws Exception
	{
		SDTestServer.start();
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		sql("INSERT INTO EntityCategories (NAME) VALUES ('cmdb') ON CONFLICT DO NOTHING");
		// Clearing the 992000–992999 range first lets the fixed ENTITY_ID inserts below succeed on
		// a rerun instead of colliding with rows left by an earlier run.
		sql("DELETE FROM EntityDefinition WHERE ENTITY_ID BETWEEN 992000 AND 992999");
		sql("DELETE FROM ModuleRelationship WHERE ENTITY_ID BETWEEN 992000 AND 992999");
		// CI type 992001 must exist before the next insert and before the relationship row,
		// because it is both the product's COMPONENTTYPEID and the source and destination module
		// of that relationship.
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, DISPLAY_NAME, CATEGORY_ID) VALUES (992001, 'http_ci_type', 'Http CI Type', (SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'cmdb'))");
		sql("INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME, COMPONENTTYPEID) VALUES (992011, 'HandlerTest Http Product', 992001) ON CONFLICT DO NOTHING");
		// Each row holds the plural API name, the singular name and a SQL statement whose single
		// result is the id to fetch. A SELECT of a literal reuses a row seeded above, RETURNING
		// creates a fresh row, and md5(random()) gives the unique-keyed names a new value on every
		// run.
		String[][] entities = {
			{"global_variable_groups", "global_variable_group", "INSERT INTO GlobalVariableGroup (NAME) VALUES ('HandlerTest Http Group') RETURNING GROUPID"},
			{"login_configs", "login_config", "SELECT LOGINCONFIGID FROM LoginConfig WHERE CATEGORY = 'OAUTH_SSO' AND PARAMETER = 'ENABLED'"},
			{"asset_replenishments", "asset_replenishment", "INSERT INTO AssetReplenishments (PRODUCTID, PRODUCTTYPEID, THRESHOLDCOUNT) VALUES (992011, 992001, 3) RETURNING ASSETREPLENISHMENTID"},
			{"products", "product", "SELECT 992011"},
			{"global_personalizations", "global_personalization", "INSERT INTO GlobalPersonalize (KEY, DATA) VALUES ('handlertest_http_' || md5(random()::text), 'x') RETURNING ID"},
			{"purchase_requests", "purchase_request", "INSERT INTO PurchaseRequest (SUBJECT) VALUES ('HandlerTest Http PR') RETURNING REQUESTID"},
			{"ci_types", "ci_type", "SELECT 992001"},
			{"association_types", "association_type", "INSERT INTO AssociationType (TYPE_NAME, INVERSE_TYPE_NAME) VALUES ('HandlerTest Http ' || md5(random()::text), 'HandlerTest Http inverse') RETURNING ASSOCIATION_TYPEID"},
			{"ci_type_relationships", "ci_type_relationship", "INSERT INTO ModuleRelationship (ENTITY_ID, SOURCE_MODULEID, DESTINATION_MODULEID) VALUES (992002, 992001, 992001) RETURNING ENTITY_ID"},
			{"asset_loans", "asset_loan", "INSERT INTO Loan (STATUS, COMMENTS) VALUES ('Returned', 'HandlerTest Http') RETURNING LOANID"}};
		HandlerTestSupport.assertListedAndRead(KEY, entities);
	}

	@Test
	public void integrationEntitiesStopAtTheirEditionCheck() throws Exception
	{
		SDTestServer.start();
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		// Each plural is listed with no input_data, and the first message of every answer must
		// carry status_code 7001.
		for (String plural : new String[]{"integration_device_types", "integration_unknown_device_types", "integration_sync_rules", "integration_sync_failures", "asset_modules"})
		{
			String[] list = SDTestServer.request("GET", "/api/v3/" + plural + "?authtoken=" + KEY, null, null);
			// list[1] is the response body; the HTTP status in list[0] is not checked here.
			JSONObject status = new JSONObject(list[1]).getJSONObject("response_status");
			assertEquals(plural + " " + list[1], 7001, status.getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		}
	}
}
