/*
 * Runs one HTTP round trip per entity for fourteen entities. For each one it inserts a row
 * straight into the database, lists the plural endpoint and requires the new id among the records,
 * then reads that id on its own and checks the id under the singular key. Rows that others point
 * at (the CI, the implementation plan, the account and the domain) are inserted before the table
 * is built, so their ids can go into later statements. The entries that reuse them simply SELECT
 * the id. All requests authenticate with one technician key inserted at the start.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The entities of the CI, notification, file, implementation-plan, field-relationship, Office 365,
 * cloud-directory and backup-approver handlers answer a list and a get over HTTP.
 */
public class CIAndDirectoryEntitiesHttpTest
{
	private static final String KEY = "ci-directory-http-key";

	@Test
	public void eachEntityAnswersAListAndAGet() throws Exception
	{
		HandlerTestSupport.start();
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		// Fixed entity definition for the CI to belong to; ON CONFLICT keeps reruns from failing
		// on it.
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, DISPLAY_NAME) VALUES (997301, 'test_router', 'Test Router') ON CONFLICT DO NOTHING");
		long ci = sql("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('router-01', 997301) RETURNING CIID");
		long plan = sql("INSERT INTO ImplementationPlan (MODULES, STATUS) VALUES ('[]', 'new') RETURNING ID");
		long account = sql("INSERT INTO O365Account (TENANTID, TENANT_NAME) VALUES ('http-tenant', 'HTTP Tenant') RETURNING ACCOUNTID");
		long domain = sql("INSERT INTO AzureDomain (DOMAIN_NAME) VALUES ('http-tenant.test') RETURNING DOMAIN_ID");
		// Each entry holds the plural path, the singular response key and SQL whose single result
		// is the id to look for.
		String[][] entities = {
			{"cis", "ci", "SELECT " + ci},
			{"assoc_ci_relationships", "association_ci_relationship", "INSERT INTO InstanceRelationship (SOURCE_INSTANCE_ID, DESTINATION_INSTANCE_ID) VALUES (" + ci + ", " + ci + ") RETURNING INSTANCE_ID"},
			{"notification_templates", "notification_template", "INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT) VALUES ('ListedTemplate', 's') RETURNING NOTIFICATIONCONTENTID"},
			{"notifications", "notification", "INSERT INTO Notification (TITLE) VALUES ('listed notification') RETURNING NOTIFICATIONID"},
			{"files", "file", "WITH f AS (INSERT INTO FileInfo (NAME) VALUES ('listed.txt') RETURNING FILEID) INSERT INTO MiscellaneousFiles (FILEID, MODULE, EXPIRY_TIME) SELECT FILEID, 'listed', -1 FROM f RETURNING ID"},
			{"impl_plans", "impl_plan", "SELECT " + plan},
			{"slides", "impl_slide", "INSERT INTO ImplementationPlan_slides (PLANID, SLIDE_CODE, MODULE) VALUES (" + plan + ", 'listed', 'Users') RETURNING ID"},
			{"field_relationships", "field_relationship", "INSERT INTO DataSync_FieldRelationship (SOURCE_FIELD) VALUES ('listed') RETURNING ID"},
			{"o365_accounts", "o365_account", "SELECT " + account},
			{"o365_users", "o365_user", "INSERT INTO O365Users (ACCOUNTID, OBJECT_ID, DISPLAYNAME) VALUES (" + account + ", 'http-user', 'HTTP User') RETURNING ID"},
			{"azure_domains", "azure_domain", "SELECT " + domain},
			{"azure_credentials", "azure_credential", "INSERT INTO AzureCredential (DOMAIN_ID, ACCESS_TOKEN) VALUES (" + domain + ", 't') RETURNING CREDENTIAL_ID"},
			{"azure_selected_fields", "azure_selected_field", "INSERT INTO AzureSelectedField (DOMAIN_ID, AZURE_FIELD_ID) VALUES (" + domain + ", 1) RETURNING ID"},
			{"backup_approvers", "backup_approver", "INSERT INTO BackupApproverDetails (USER_ID, BACKUP_APPROVERID, FROM_DATE, TO_DATE) VALUES (1, 2, 0, 1) RETURNING BACKUP_CONFIG_ID"}};
		// Sorting by id in descending order with 100 rows puts the highest ids on the first page,
		// and only the first page is searched for the new row.
		String listInfo = URLEncoder.encode("{\"list_info\":{\"row_count\":100,\"sort_field\":\"id\",\"sort_order\":\"desc\"}}", "UTF-8");
		for (String[] e : entities)
		{
			long id = sql(e[2]);
			// The CIs are searched by name: a CI of another test whose type is gone has no legacy shape.
			String info = "cis".equals(e[0]) ? URLEncoder.encode("{\"list_info\":{\"row_count\":100,\"search_fields\":{\"name\":\"router-01\"}}}", "UTF-8") : listInfo;
			String[] list = SDTestServer.request("GET", "/api/v3/" + e[0] + "?authtoken=" + KEY + "&input_data=" + info, null, null);
			assertEquals(e[0] + " " + list[1], "200", list[0]);
			JSONArray records = new JSONObject(list[1]).getJSONArray(e[0]);
			boolean found = false;
			for (int i = 0; i < records.length(); i++)
			{
				// |= keeps found true once any record matches, so the loop needs no break.
				found |= records.getJSONObject(i).getLong("id") == id;
			}
			assertTrue(e[0] + " lists " + id, found);
			// The single read sends only the token, with no input_data.
			String[] one = SDTestServer.request("GET", "/api/v3/" + e[0] + "/" + id + "?authtoken=" + KEY, null, null);
			assertEquals(e[0] + " " + one[1], "200", one[0]);
			assertEquals(id, new JSONObject(one[1]).getJSONObject(e[1]).getLong("id"));
		}
	}
}
