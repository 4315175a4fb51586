/*
 * Runs three framework paths in process, with user and helpdesk 1 set on MDHThreadLocal by the
 * class setup. It lists relationship types, updates a site field stored in SDOrganization rather
 * than SiteDefinition, and calls DefaultEntityHandler.searchAndGet with a Rule built by RuleParser
 * from JSON criteria. The sql helper seeds rows and returns either a generated id or a count for
 * the assertions. call sends every request through the handler EntityLocator picks for the named
 * entity.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The framework as the handlers use it: list data handed as JSONObject[], updates of fields on a
 * joined table, and rules turned into criteria.
 */
public class ResponseAndJoinedFieldsTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
	}

	/**
	 * When the statement returns rows (a SELECT or INSERT ... RETURNING), the result is the first
	 * column of the first row, or -1 if there is none. Otherwise it is the update count.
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

	private static APIRequest call(String entityName, EntityOperation op, Long id, JSONObject input) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		APIRequest request = APIRequest.getInstance(new InputData(input, entity, id), null, true, op, false, 1L);
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		return request;
	}

	@Test
	public void relationshipTypesListEachAssociationTypeWithItsInverse() throws Exception
	{
		// A single AssociationType row carries both names, and the list is expected to show it as
		// two entries.
		long id = sql("INSERT INTO AssociationType (TYPE_NAME, INVERSE_TYPE_NAME) VALUES ('RespT Hosts', 'RespT Hosted by') RETURNING ASSOCIATION_TYPEID");
		APIRequest list = call("relationship_type", EntityOperation.GET, null, new JSONObject().put("list_info", new JSONObject().put("row_count", 100).put("sort_field", "id").put("sort_order", "desc")));
		JSONArray records = list.result.getResultJSON(EntityOperation.GET).getJSONArray("relationship_types");
		String found = "";
		for (int i = 0; i < records.length(); i++)
		{
			JSONObject r = records.getJSONObject(i);
			// Both entries match the row's id once Math.abs folds away the sign, so one of them
			// may be listed with the id negated.
			if (Math.abs(Long.parseLong(r.get("id").toString())) == id)
			{
				found += r.getString("name") + "/" + r.getBoolean("is_inverse") + ";";
			}
		}
		// Sorted by id descending, a positive id comes before its negation, so the entry with
		// is_inverse false is listed first.
		assertEquals("RespT Hosts/false;RespT Hosted by/true;", found);
	}

	@Test
	public void siteUpdateWritesTheFieldsOfItsJoinedTable() throws Exception
	{
		long id = sql("INSERT INTO SDOrganization (NAME, DESCRIPTION) VALUES ('RespT Site', 'old') RETURNING ORG_ID");
		// SITEID reuses the new ORG_ID, which links the site to the organization row that holds
		// its description.
		sql("INSERT INTO SiteDefinition (SITEID) VALUES (?)", id);
		APIRequest update = call("site", EntityOperation.UPDATE, id, new JSONObject().put("site", new JSONObject().put("description", "new text")));
		assertEquals(update.er.getResultJSON(EntityOperation.UPDATE).toString(), "new text", ((JSONObject) update.er.getData()).get("description"));
		// Counting in SDOrganization shows the update was written to the joined table, not just
		// echoed back in the result.
		assertEquals(1, sql("SELECT COUNT(*) FROM SDOrganization WHERE ORG_ID = ? AND DESCRIPTION = 'new text'", id));
	}

	@Test
	public void searchAndGetAppliesTheRuleWithItsOrChildren() throws Exception
	{
		// Removing earlier RespT rows leaves exactly the two inserted here for the rule to match.
		sql("DELETE FROM DepartmentDefinition WHERE DEPTNAME LIKE 'RespT%'");
		sql("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID, ISDELETED) VALUES ('RespT One', 2, FALSE), ('RespT Two', 2, FALSE)");
		DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName("department").getHandlerInstance();
		// No department is named "RespT None", so only the OR child can match: "contains T Tw"
		// selects RespT Two.
		JSONObject criteria = new JSONObject().put("field", "name").put("condition", "is").put("value", "RespT None")
			.put("children", new JSONArray().put(new JSONObject().put("field", "name").put("condition", "contains").put("value", "T Tw").put("logical_operator", "or")));
		EntityBeanObject found = handler.searchAndGet(new Rule.Builder().withExpression(RuleParser.fromJSONObject(criteria)).build());
		assertEquals("RespT Two", found.get("name"));
		// With the child changed to AND, both conditions must hold, nothing matches, and
		// searchAndGet returns null.
		criteria.getJSONArray("children").getJSONObject(0).put("logical_operator", "and");
		assertNull(handler.searchAndGet(new Rule.Builder().withExpression(RuleParser.fromJSONObject(criteria)).build()));
	}
}
