/*
 * Exercises the DefaultEntityHandler pipeline on a throwaway entity mapped onto
 * DepartmentDefinition, and the rule lookup and run-through of DataSyncUtil. The first test
 * defines the entity from JSON metadata that names its table, fields and history tables. It
 * subclasses the handler to record every workflow call, maps the history column names, and runs
 * two identical updates: only the first may write history and diff rows, while both must reach the
 * workflow hook. The second test seeds two entity definitions, a sync rule and a source region. It
 * expects the plain run-through to stop at the licence check, then reruns it with write overridden
 * and checks the copy and its association row. Its finally block deletes every seeded row and
 * clears the entity meta cache.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hooks of the handler pipeline (history rows, the workflow call) and the data sync rules.
 */
public class PipelineHooksTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
	}

	/**
	 * Binds the arguments positionally from index 1. When the statement yields a result set, it
	 * returns the first column of the first row, or null if there are no rows; otherwise it
	 * returns null. Callers cast the value, so an INSERT ... RETURNING hands back the new id as a
	 * Long.
	 */
	private static Object sql(String statement, Object... args) throws Exception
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
				return rs.next() ? rs.getObject(1) : null;
			}
			return null;
		}
	}

	@Test
	public void updateWritesHistoryAndDiffRowsAndCallsTheWorkflowHook() throws Exception
	{
		// IF NOT EXISTS keeps reruns working, since the tables are never dropped.
		sql("CREATE TABLE IF NOT EXISTS RestProbeHistory (HISTORYID BIGSERIAL PRIMARY KEY, DEPTID BIGINT, OPERATION VARCHAR(20), OPERATOR BIGINT)");
		sql("CREATE TABLE IF NOT EXISTS RestProbeHistoryDiff (DIFFID BIGSERIAL PRIMARY KEY, HISTORYID BIGINT, FIELD VARCHAR(100), PREV TEXT, CUR TEXT)");
		sql("DELETE FROM DepartmentDefinition WHERE DEPTNAME LIKE 'RestProbe%'");
		// 'RestProbe One' is the value the diff row's PREV column must show after the first
		// update.
		Long id = (Long) sql("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID, ISDELETED) VALUES ('RestProbe One', 2, FALSE) RETURNING DEPTID");
		// id is flagged as the identifier and maps to DEPTID; name maps to DEPTNAME, the only
		// field the updates change.
		JSONObject fields = new JSONObject().put("id", new JSONObject().put("column", "DEPTID").put("type", "long").put("identifier", true))
			.put("name", new JSONObject().put("column", "DEPTNAME").put("type", "string"));
		// history_fk_column is the history table's column that holds the record id, and every
		// history query below filters on DEPTID.
		JSONObject meta = new JSONObject().put("plural_name", "rest_probes").put("table", "DepartmentDefinition").put("fields", fields)
			.put("history_table", "RestProbeHistory").put("history_diff_table", "RestProbeHistoryDiff").put("history_fk_column", "DEPTID");
		// An empty anonymous subclass of Entity, built directly from the metadata above instead of
		// looked up by name.
		Entity probe = new Entity("rest_probe", meta)
		{
		};
		List<EntityOperation> workflows = new ArrayList<>();
		DefaultEntityHandler handler = new DefaultEntityHandler(probe)
		{
			@Override
			protected void invokeWorkFlow(EntityOperation op, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception
			{
				// Records the operation before delegating, so the normal workflow still runs.
				workflows.add(op);
				super.invokeWorkFlow(op, newBean, oldBean);
			}
		};
		// Maps the handler's history keys onto the probe tables: operation and by go to OPERATION
		// and OPERATOR; field, previous_value and current_value go to FIELD, PREV and CUR.
		handler.historyColumns.put("operation", "OPERATION");
		handler.historyColumns.put("by", "OPERATOR");
		handler.historyDiffColumns.put("field", "FIELD");
		handler.historyDiffColumns.put("previous_value", "PREV");
		handler.historyDiffColumns.put("current_value", "CUR");

		// Two updates with the same name: the first changes "RestProbe One" to "RestProbe Two",
		// and the second changes nothing.
		for (String name : new String[]{"RestProbe Two", "RestProbe Two"})
		{
			InputData data = new InputData(new JSONObject().put("name", name), probe, id);
			APIRequest request = APIRequest.getInstance(data, null, false, EntityOperation.UPDATE, false, 1L);
			// The id is set on the request as well as in the InputData.
			request.entityId = id;
			handler.handleAPICall(request);
			assertTrue(request.er.getResultJSON(EntityOperation.UPDATE).toString(), SDPAPIUtil.isAPICallSuccessfull(request));
		}
		// Only one history row, its operation "edit" by user 1, with a diff row whose PREV is the
		// old name.
		assertEquals("an edit that changes nothing writes no history", 1L, sql("SELECT COUNT(*) FROM RestProbeHistory WHERE DEPTID = ?", id));
		assertEquals("edit", sql("SELECT OPERATION FROM RestProbeHistory WHERE DEPTID = ? AND OPERATOR = 1", id));
		assertEquals("RestProbe One", sql("SELECT d.PREV FROM RestProbeHistoryDiff d JOIN RestProbeHistory h ON h.HISTORYID = d.HISTORYID WHERE h.DEPTID = ? AND d.FIELD = 'name'", id));
		// The workflow hook fires for both updates, including the no-change one that wrote no
		// history.
		assertEquals(List.of(EntityOperation.UPDATE, EntityOperation.UPDATE), workflows);
	}

	/**
	 * A rule's run-through stops at the licence check of the copy's write; behind the check (the
	 * write served by the destination's handler, as the pipeline joins it) each source record is
	 * copied and linked to its copy.
	 */
	@Test
	public void syncRulesAreFoundAndTheirRunCopiesAndLinksTheRecordsBehindTheLicenceCheck() throws Exception
	{
		// Fixed ids; ON CONFLICT DO NOTHING lets a rerun proceed, and the finally block removes
		// them.
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, DISPLAY_NAME, IS_ACTIVE) VALUES (995001, 'region', 'Region', TRUE), (995002, 'department', 'Department', TRUE) ON CONFLICT DO NOTHING");
		Long rule = (Long) sql("INSERT INTO DataSync (SOURCE_ENTITY_ID, DESTINATION_ENTITY_ID, IS_ENABLED) VALUES (995001, 995002, TRUE) RETURNING DATASYNC_ID");
		Long region = (Long) sql("INSERT INTO RegionDefinition (REGIONNAME) VALUES ('SyncProbe North') RETURNING REGIONID");
		try
		{
			// The lookup is by source entity: region has a rule, while department appears only as
			// a destination and has none.
			assertTrue(DataSyncUtil.getInstance().isSyncRuleExistsForEntity("region"));
			assertFalse(DataSyncUtil.getInstance().isSyncRuleExistsForEntity("department"));
			try
			{
				// The unmodified run-through must throw an IllegalStateException whose message
				// contains 4002. If it returns normally, the AssertionError fails the test.
				DataSyncUtil.getInstance().handleRunThroughFilter(1L, rule, 1, 7L);
				throw new AssertionError("a licence-expired portal is read-only");
			}
			catch (IllegalStateException e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains("4002"));
			}
			// The failed run left no association rows behind.
			assertEquals(0L, sql("SELECT COUNT(*) FROM EntityInstanceAssociation WHERE ASSOCIATED_ENTITY_ID = 995001"));

			// The override hands each write straight to the destination entity's handler. Checked
			// exceptions are rethrown as AssertionError so that any failure fails the test.
			new DataSyncUtil()
			{
				@Override
				protected APIRequest write(APIRequest request)
				{
					try
					{
						request.entity.getHandlerInstance().handleAPICall(request);
					}
					catch (Exception e)
					{
						throw new AssertionError(e);
					}
					return request;
				}
			}.handleRunThroughFilter(1L, rule, 1, 7L);
			// The copy is found through its association row: ENTITY_ID is the destination, and the
			// ASSOCIATED_* columns name the source region.
			Long copy = (Long) sql("SELECT INSTANCE_ID FROM EntityInstanceAssociation WHERE ENTITY_ID = 995002 AND ASSOCIATED_ENTITY_ID = 995001 AND ASSOCIATED_INSTANCE_ID = ?", region);
			assertEquals("SyncProbe North", sql("SELECT DEPTNAME FROM DepartmentDefinition WHERE DEPTID = ?", copy));
		}
		finally
		{
			// Copies are deleted through their association rows, so this must run before those
			// rows are removed.
			sql("DELETE FROM DepartmentDefinition WHERE DEPTID IN (SELECT INSTANCE_ID FROM EntityInstanceAssociation WHERE ASSOCIATED_ENTITY_ID = 995001)");
			sql("DELETE FROM EntityInstanceAssociation WHERE ASSOCIATED_ENTITY_ID = 995001");
			sql("DELETE FROM RegionDefinition WHERE REGIONID = ?", region);
			sql("DELETE FROM DataSync WHERE DATASYNC_ID = ?", rule);
			sql("DELETE FROM EntityDefinition WHERE ENTITY_ID IN (995001, 995002)");
			// Drops cached metadata that still describes the deleted definitions.
			CustomModuleUtil.invalidateEntityMetaCache();
		}
	}
}
