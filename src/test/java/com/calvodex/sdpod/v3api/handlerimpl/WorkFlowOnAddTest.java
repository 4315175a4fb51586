/*
 * Drives department adds through the entity handler pipeline and checks that workflow trigger
 * rules stored in the database fire on them. Each test inserts a rule tied to the create event, an
 * action and the rule-action link. It then runs add() for one or more names and checks the effect:
 * an entry in WorkFlowRuleTest.Recorder's shared list, or a mail caught by a local SMTP server.
 * The finally blocks remove the rows and recorded entries each test made, because the rule tables
 * and the Recorder list are shared with other tests.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.List;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** A workflow rule with a condition and an action runs when a record is added through the handler pipeline. */
public class WorkFlowOnAddTest
{
	/**
	 * Builds an ADD request for a department with the given name in site 2, acting as user 1, and
	 * passes it to the handler EntityLocator finds for the entity. If the call is not successful,
	 * the test fails with the result JSON as the message.
	 */
	private static void add(String name) throws Exception
	{
		Entity entity = Entity.getByName("department");
		APIRequest add = APIRequest.getInstance(new InputData(new JSONObject().put("department", new JSONObject().put("name", name).put("site", new JSONObject().put("id", 2))), entity, null), null, false, EntityOperation.ADD, false, 1L);
		EntityLocator.getEntityHandler(entity).handleAPICall(add);
		assertTrue(add.er.getResultJSON(EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
	}

	/**
	 * The criteria use 'sw' with the value 'WfAdd Match'. 'WfAdd Matched' starts with that text
	 * and fires the rule, while 'WfAdd Other' does not, so exactly one Recorder entry is expected.
	 */
	@Test
	public void aMatchingAddRunsTheRuleAndAnotherDoesNot() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		// Removes departments left by an earlier run, so the adds start with no WfAdd departments
		// in the table.
		CoreDB.update("DELETE FROM DepartmentDefinition WHERE DEPTNAME LIKE 'WfAdd%'");
		Long ruleId = CoreDB.insert("INSERT INTO WFRule (NAME, MODULE, RULE_TYPE, CRITERIA) VALUES ('on add', 'department', 'TRIGGER', ?) RETURNING RULEID", "{field:'name',condition:'sw',value:'WfAdd Match'}");
		// The rule is linked to the event through the WFEvent row named 'create'. If no such row
		// exists, this insert adds nothing and the rule never fires on add.
		CoreDB.update("INSERT INTO WFRule_Event_Map (RULEID, EVENTID) SELECT ?, ID FROM WFEvent WHERE NAME = 'create'", ruleId);
		// An EXECUTE_CLASS action that names Recorder, so a run of this rule shows up in
		// Recorder.RAN_ON.
		Long actionId = CoreDB.insert("INSERT INTO WFAction (NAME, TYPE, ACTION_DATA) VALUES ('on add', 'EXECUTE_CLASS', ?) RETURNING ACTIONID", new JSONObject().put("class", WorkFlowRuleTest.Recorder.class.getName()).toString());
		CoreDB.update("INSERT INTO WFRule_Action_Map (RULEID, ACTIONID) VALUES (?, ?)", ruleId, actionId);
		try
		{
			add("WfAdd Matched");
			add("WfAdd Other");
			// Recorder.RAN_ON is static and is also filled by WorkFlowRuleTest, so only WfAdd
			// entries are compared. Each entry is the record name and the action name joined by
			// '/'.
			assertEquals(List.of("WfAdd Matched/on add"), WorkFlowRuleTest.Recorder.RAN_ON.stream().filter(r -> r.startsWith("WfAdd")).toList());
		}
		finally
		{
			// Clears this test's Recorder entries as well as its rows, so WorkFlowRuleTest's exact
			// list check is not disturbed.
			WorkFlowRuleTest.Recorder.RAN_ON.removeIf(r -> r.startsWith("WfAdd"));
			CoreDB.update("DELETE FROM WFRule WHERE RULEID = ?", ruleId);
			CoreDB.update("DELETE FROM WFAction WHERE ACTIONID = ?", actionId);
			CoreDB.update("DELETE FROM DepartmentDefinition WHERE DEPTNAME LIKE 'WfAdd%'");
		}
	}

	/** A notification action to a user (id as the rule's JSON holds it) mails the user's contact address at the MAIL settings' server. */
	@Test
	public void aNotificationActionMailsItsUser() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		// Asks for port 0 and reads the bound port back two lines below, so the MAIL settings
		// point at whatever port this server got.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "127.0.0.1");
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_PORT", "MAIL", String.valueOf(smtp.getSmtp().getPort()));
		Long ruleId = CoreDB.insert("INSERT INTO WFRule (NAME, MODULE, RULE_TYPE, CRITERIA) VALUES ('mail on add', 'department', 'TRIGGER', ?) RETURNING RULEID", "{field:'name',condition:'sw',value:'WfMail'}");
		CoreDB.update("INSERT INTO WFRule_Event_Map (RULEID, EVENTID) SELECT ?, ID FROM WFEvent WHERE NAME = 'create'", ruleId);
		// $name in the subject and content is filled from the added record: for 'WfMail Legal' the
		// subject becomes 'Department WfMail Legal added'.
		JSONObject notification = new JSONObject().put("to_users", new JSONArray().put(1)).put("subject", "Department $name added").put("content", "<b>$name</b> is new");
		Long actionId = CoreDB.insert("INSERT INTO WFAction (NAME, TYPE, ACTION_DATA) VALUES ('mail on add', 'NOTIFICATION', ?) RETURNING ACTIONID", notification.toString());
		CoreDB.update("INSERT INTO WFRule_Action_Map (RULEID, ACTIONID) VALUES (?, ?)", ruleId, actionId);
		try
		{
			add("WfMail Legal");
			// Messages are read as soon as add returns, with no waiting, so the test needs the
			// mail delivered within the add call.
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals("Department WfMail Legal added", mails[0].getSubject());
			// User 1, the only id in to_users, is expected to resolve to this address.
			assertEquals("administrator@localhost", mails[0].getAllRecipients()[0].toString());
			assertTrue(GreenMailUtil.getBody(mails[0]).contains("WfMail Legal"));
		}
		finally
		{
			// Only SMTP_SERVER is reset here; SMTP_PORT keeps the port of the stopped test server.
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "");
			smtp.stop();
			CoreDB.update("DELETE FROM WFRule WHERE RULEID = ?", ruleId);
			CoreDB.update("DELETE FROM WFAction WHERE ACTIONID = ?", actionId);
			CoreDB.update("DELETE FROM DepartmentDefinition WHERE DEPTNAME LIKE 'WfMail%'");
		}
	}
}
