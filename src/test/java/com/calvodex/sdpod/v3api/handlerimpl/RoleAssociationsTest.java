/*
 * Tests the role association entities of department, site, region, organization and support group.
 * call builds each request itself, resets the thread's user and helpdesk ids, and returns result,
 * falling back to er. table() and column() map an association name to its mapping table and id
 * column, so tests can seed and check rows directly. The first test expects code 4002 for every
 * list and get over HTTP. The second adds and deletes one holder per kind and checks RoleUtils and
 * the admin audit rows. The third expects a support group role to be refused until the user is a
 * technician of the queue. Each test starts the server itself.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;

import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The department, site, region and organization role associations: over HTTP the asset build
 * refuses them; behind the checks an add and a delete keep the holder and write the admin audit.
 */
public class RoleAssociationsTest
{
	/**
	 * Technician key inserted as active with EXPIRYTIME -1 and sent as the authtoken.
	 */
	static final String KEY = "roles-http-key";

	private static JSONObject call(String entityName, EntityOperation op, Long id, JSONObject input) throws Exception
	{
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Entity entity = Entity.getByName(entityName);
		APIRequest request = APIRequest.getInstance(new InputData(input, entity, id), null, true, op, false, 1L);
		request.entityId = id;
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		// A request carries its answer in either result or er; both give the same JSON shape
		// through getResultJSON(op).
		return request.result != null ? request.result.getResultJSON(op) : request.er.getResultJSON(op);
	}

	/**
	 * Returns the status_code of the first message; this throws if the answer has no messages
	 * array.
	 */
	private static int code(JSONObject result)
	{
		return result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	@Test
	public void theAssetBuildRefusesEachListAndGet() throws Exception
	{
		SDTestServer.start();
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		for (String name : new String[]{"department", "site", "region", "organization"})
		{
			// A mapping with entity id, role and user all 1. Both the list path "" and the single
			// path "/id" are checked for it.
			long id = sql("INSERT INTO " + table(name) + " (" + column(name) + ", ORGROLEID, USERID) VALUES (1, 1, 1) RETURNING MAPPINGID");
			for (String path : new String[]{"", "/" + id})
			{
				String[] answer = SDTestServer.request("GET", "/api/v3/" + name + "_role_associations" + path + "?authtoken=" + KEY, null, null);
				assertEquals(name + path + " " + answer[1], 4002, code(new JSONObject(answer[1])));
			}
			// Each mapping row is removed straight after its checks.
			sql("DELETE FROM " + table(name) + " WHERE MAPPINGID = ?", id);
		}
	}

	@Test
	public void anAddAndADeleteAreAuditedUnderTheAssociatedEntity() throws Exception
	{
		SDTestServer.start();
		long site = sql("INSERT INTO SDOrganization (NAME) VALUES ('Roles site') RETURNING ORG_ID");
		sql("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (?, FALSE)", site);
		// Indexes follow names: the department, the site, the region, and the site again for
		// organization, since the site was created as an SDOrganization row. The random suffix
		// keeps the region name new on every run.
		long[] ids = {sql("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES ('Roles dept', ?) RETURNING DEPTID", site), site,
			sql("INSERT INTO RegionDefinition (REGIONNAME) VALUES ('Roles region ' || md5(random()::text)) RETURNING REGIONID"), site};
		String[] names = {"department", "site", "region", "organization"};
		for (int i = 0; i < names.length; i++)
		{
			// Organization uses "organization_detail" as both the key of the input object and the
			// audit ENTITY; other kinds use their own name. For example, i = 1 gives entity
			// "site_role_association" and historyEntity "site".
			String name = names[i], entity = name + "_role_association", historyEntity = i == 3 ? "organization_detail" : name;
			// The role's ASSOCIATEDENTITY is "ORG" for organization and the upper-cased name
			// otherwise, e.g. "REGION".
			long role = sql("INSERT INTO OrgRoles (NAME, ASSOCIATEDENTITY) VALUES (?, ?) RETURNING ORGROLEID", "Roles " + name, i == 3 ? "ORG" : name.toUpperCase());
			JSONObject holder = new JSONObject().put(entity, new JSONObject().put(historyEntity, new JSONObject().put("id", ids[i]))
				.put("org_role", new JSONObject().put("id", role)).put("user", new JSONObject().put("id", 1)));
			JSONObject added = call(entity, EntityOperation.ADD, null, holder);
			assertEquals(added.toString(), "success", added.getJSONObject("response_status").getString("status"));
			long mapping = sql("SELECT MAPPINGID FROM " + table(name) + " WHERE ORGROLEID = ? AND " + column(name) + " = ? AND USERID = 1", role, ids[i]);
			// Workflow and approval lookups (RoleUtils) see the holder added through the API.
			assertEquals(name, 1, RoleUtils.getInstance().getAssociationDetails(i == 3 ? null : ids[i], role, null).getJSONObject(0).getJSONObject("user").getLong("id"));
			// The audit operation is the entity name, "_add_" and the role id, and ENTITYID is
			// compared as a string.
			assertEquals(name, 1, sql("SELECT COUNT(*) FROM AdminAuditHistory WHERE ENTITY = ? AND ENTITYID = ? AND OPERATION = ?", historyEntity, String.valueOf(ids[i]), entity + "_add_" + role));

			// The delete is addressed by the mapping id read back above, with an empty input
			// object.
			JSONObject deleted = call(entity, EntityOperation.DELETE, mapping, new JSONObject());
			assertEquals(deleted.toString(), "success", deleted.getJSONObject("response_status").getString("status"));
			assertEquals(0, sql("SELECT COUNT(*) FROM " + table(name) + " WHERE MAPPINGID = ?", mapping));
			// An organization delete carries no entity object, so it is filed under entity id 1.
			long audit = sql("SELECT AUDITID FROM AdminAuditHistory WHERE ENTITY = ? AND ENTITYID = ? AND OPERATION = ?", historyEntity, i == 3 ? "1" : String.valueOf(ids[i]), entity + "_delete_" + role);
			// The delete diff records the user column going from '1' to NULL.
			assertEquals(name, 1, sql("SELECT COUNT(*) FROM AdminAuditHistoryDiff WHERE HISTORYID = ? AND COLUMNNAME = 'user' AND PREV_VALUE = '1' AND CURRENT_VALUE IS NULL", audit));
		}
	}

	@Test
	public void aSupportGroupRoleGoesOnlyToATechnicianOfTheGroup() throws Exception
	{
		SDTestServer.start();
		long queue = sql("INSERT INTO QueueDefinition (QUEUENAME) VALUES ('Roles queue ' || md5(random()::text)) RETURNING QUEUEID");
		long role = sql("INSERT INTO OrgRoles (NAME, ASSOCIATEDENTITY) VALUES ('Roles group', 'QUEUE') RETURNING ORGROLEID");
		JSONObject holder = new JSONObject().put("support_group_role_association", new JSONObject().put("support_group", new JSONObject().put("id", queue))
			.put("group_role", new JSONObject().put("id", role)).put("user", new JSONObject().put("id", 1)));
		// User 1 is not yet a technician of the new queue, so the add is refused with 4001 on
		// field USER.
		JSONObject refused = call("support_group_role_association", EntityOperation.ADD, null, holder);
		assertEquals(refused.toString(), 4001, code(refused));
		assertEquals("USER", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));

		// Once user 1 belongs to the queue, the same holder is accepted and its mapping row is
		// written.
		sql("INSERT INTO Queue_Technician (QUEUEID, TECHNICIANID) VALUES (?, 1)", queue);
		JSONObject added = call("support_group_role_association", EntityOperation.ADD, null, holder);
		assertEquals(added.toString(), "success", added.getJSONObject("response_status").getString("status"));
		assertEquals(1, sql("SELECT COUNT(*) FROM QueueRoleToUserMapping WHERE QUEUEID = ? AND ORGROLEID = ? AND USERID = 1", queue, role));
	}

	/**
	 * department → DeptRoleToUserMapping; any other name is capitalised, e.g. "site" →
	 * "SiteRoleToUserMapping".
	 */
	private static String table(String name)
	{
		return name.equals("department") ? "DeptRoleToUserMapping" : Character.toUpperCase(name.charAt(0)) + name.substring(1) + "RoleToUserMapping";
	}

	/**
	 * department → DEPTID, organization → ORG_ID, otherwise the upper-cased name plus ID, e.g.
	 * "region" → "REGIONID".
	 */
	private static String column(String name)
	{
		return name.equals("department") ? "DEPTID" : name.equals("organization") ? "ORG_ID" : name.toUpperCase() + "ID";
	}
}
