/*
 * Calls DefaultEntityHandler.invokeWorkFlow directly for a department bean, without saving the
 * bean, and checks which of four stored rules run. setUp clears all department rules and creates
 * one per case through rule(). Each rule gets an EXECUTE_CLASS action naming Recorder, so every
 * action that runs appends to Recorder.RAN_ON. The test then expects that list to hold exactly one
 * entry.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Department trigger rules run by the handler pipeline's hook after a save: a rule of the event
 * whose criteria the new record matches runs its action; the others (criteria that fail or cannot
 * be read, another event) don't.
 */
public class WorkFlowRuleTest
{
	/** The java class action of the rules: records the records and actions it ran on. */
	public static class Recorder implements Consumer<ExternalActionExecutorData>
	{
		/**
		 * Static and shared with WorkFlowOnAddTest. Entries look like 'WfRun Finance/matching':
		 * the record's name, then '/', then the action name.
		 */
		static final List<String> RAN_ON = new CopyOnWriteArrayList<>();

		@Override
		public void accept(ExternalActionExecutorData data)
		{
			// getString throws if the record data carries no name.
			RAN_ON.add(data.getDataJSON().getString("name") + "/" + data.actionName);
		}
	}

	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		// Clears every department rule, including any left by other tests, so only the four below
		// can match.
		CoreDB.update("DELETE FROM WFRule WHERE MODULE = ?", "department");
		// 'WfRun Finance' starts with 'WfRun' and matches. It does not equal 'Nobody'. 'near' is
		// not a condition the engine can read. The last rule has no criteria but belongs to the
		// edit event, not create.
		rule("matching", "{field:'name',condition:'sw',value:'WfRun'}", "create");
		rule("other name", "{field:'name',condition:'is',value:'Nobody'}", "create");
		rule("malformed", "{field:'name',condition:'near',value:'WfRun'}", "create");
		rule("on edit only", null, "edit");
	}

	/**
	 * Gives the action the rule's name, so a Recorder entry names the rule that fired.
	 */
	private static void rule(String name, String criteria, String event)
	{
		Long ruleId = CoreDB.insert("INSERT INTO WFRule (NAME, MODULE, RULE_TYPE, CRITERIA) VALUES (?, 'department', 'TRIGGER', ?) RETURNING RULEID", name, criteria);
		CoreDB.update("INSERT INTO WFRule_Event_Map (RULEID, EVENTID) SELECT ?, ID FROM WFEvent WHERE NAME = ?", ruleId, event);
		Long actionId = CoreDB.insert("INSERT INTO WFAction (NAME, TYPE, ACTION_DATA) VALUES (?, 'EXECUTE_CLASS', ?) RETURNING ACTIONID", name, new JSONObject().put("class", Recorder.class.getName()).toString());
		CoreDB.update("INSERT INTO WFRule_Action_Map (RULEID, ACTIONID) VALUES (?, ?)", ruleId, actionId);
	}

	@Test
	public void onlyTheRulesOfTheEventWhoseCriteriaMatchRunTheirActions() throws Exception
	{
		// the engine is in the build once WorkFlowRuleUtil compiles
		Assume.assumeTrue(getClass().getClassLoader().getResource("com/calvodex/sdpod/v3api/workflow/util/WorkFlowRuleUtil.class") != null);
		// Builds an unsaved department bean with a fixed id of 4242; the ADD operation selects the
		// create-event rules.
		Entity department = Entity.getByName("department");
		EntityBeanObject dept = EntityBeanObject.getNewBeanObject(department);
		dept.put("name", "WfRun Finance");
		dept.setId(4242L);
		new DefaultEntityHandler(department).invokeWorkFlow(EntityOperation.ADD, dept, null);
		// Compares the whole list, so it relies on RAN_ON holding no earlier entries;
		// WorkFlowOnAddTest removes its own entries in its finally block.
		assertEquals(List.of("WfRun Finance/matching"), Recorder.RAN_ON);
	}
}
