/*
 * Checks over HTTP that five admin entities answer a list and a get, and that the support-group
 * role associations list is refused in this build. Both tests start the server and register the
 * same technician API key, which every request passes as authtoken.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;

import com.adventnet.servicedesk.test.SDTestServer;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The admin entities named for the contact, integration and mail handlers, and the records they
 * refer to, answer a list and a get.
 */
public class AdminEntitiesHttpTest
{
	static final String KEY = "admin-entities-http-key";

	@Test
	public void eachEntityAnswersAListAndAGet() throws Exception
	{
		SDTestServer.start();
		// Registers KEY for technician 1; ON CONFLICT keeps a rerun from failing on the existing
		// key.
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		// Each row gives the plural and singular entity names and an insert that returns the id of
		// a record to read back; the integration name is new on each run.
		String[][] entities = {
			{"contact_collections", "contact_collection", "INSERT INTO ContactCollection (NAME, EMAIL) VALUES ('Help desk', 'helpdesk@example.com') RETURNING CONTACTID"},
			{"integrations", "integration", "INSERT INTO IntegrationService (NAME) VALUES ('Integration ' || md5(random()::text)) RETURNING SERVICEID"},
			{"common_mail_properties", "common_mail_property", "INSERT INTO CommonMailProperty (SENDER_NAME, MAIL_SCHEDULE) VALUES ('Help desk', TRUE) RETURNING PROPERTYID"},
			{"support_groups", "support_group", "INSERT INTO QueueDefinition (QUEUENAME) VALUES ('Network team') RETURNING QUEUEID"},
			{"org_roles", "org_role", "INSERT INTO OrgRoles (NAME, ASSOCIATEDENTITY) VALUES ('Team lead', 'GROUP') RETURNING ORGROLEID"}};
		HandlerTestSupport.assertListedAndRead(KEY, entities);
		// Removes every contact collection, not only the one added above.
		sql("DELETE FROM ContactCollection");
	}

	@Test
	public void roleAssociationsAreRefusedInTheAssetBuild() throws Exception
	{
		SDTestServer.start();
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		// The HTTP status comes back at index 0 and the body at index 1; the body also serves as
		// the failure message.
		String[] list = SDTestServer.request("GET", "/api/v3/support_group_role_associations?authtoken=" + KEY, null, null);
		assertEquals(list[1], 4002, new JSONObject(list[1]).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
	}
}
