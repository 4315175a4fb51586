/*
 * Exercises notification templates and notifications through HandlerTestSupport's call, result and
 * code helpers, with both entities looked up once in setUp. The template test updates a
 * NotificationContent row, reads the variables allowed in a subject, and has a request for an
 * unknown module refused. The notification test blanks the SMTP server and then sets it to
 * localhost, checking the recipient rules and what an SMS keeps of its copies. The last test
 * compares a template list made as from a client with one that is not, and checks the
 * configuration page of catalog notification types.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.call;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.code;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.result;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Notification templates through NotificationTemplateHandler (and the catalog licence's hold on
 * them) and the rules NotificationValidator sets on a notification.
 */
public class NotificationTest
{
	/**
	 * Set in setUp after the server starts and shared by every test.
	 */
	private static Entity templates, notifications;

	@BeforeClass
	public static void setUp() throws Exception
	{
		HandlerTestSupport.start();
		templates = Entity.getByName("notification_template");
		notifications = Entity.getByName("notification");
	}

	private static JSONObject note(JSONObject n)
	{
		return new JSONObject().put("notification", n);
	}

	private static APIRequest send(JSONObject notification) throws Exception
	{
		// Every notification is added under purchase request 1, with that request's notifications
		// path handed to call.
		return call(notifications, EntityOperation.ADD, null, null, new JSONObject().put("notification", notification), 1L, "/purchase_requests/1/notifications");
	}

	private static JSONObject to(String address)
	{
		// A recipient is an object with an email_id; a bare string in the to array is refused with
		// 4012.
		return new JSONObject().put("email_id", address);
	}

	@Test
	public void aTemplateIsEditedAndOffersItsVariables() throws Exception
	{
		long id = sql("INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT, MODULE) VALUES ('PurchaseNotice', 'old', 'text', 'purchase') RETURNING NOTIFICATIONCONTENTID");
		APIRequest update = call(templates, EntityOperation.UPDATE, id, null, new JSONObject().put("notification_template", new JSONObject().put("subject", "new")));
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(update));
		assertEquals(1, sql("SELECT COUNT(*) FROM NotificationContent WHERE NOTIFICATIONCONTENTID = ? AND SUBJECT = 'new'", id));

		// The metainfo for Request lists the variables allowed in a subject, the first being
		// $RequestId.
		JSONObject subject = result(call(templates, EntityOperation.GET, null, "metainfo", new JSONObject().put("for", "Request")), EntityOperation.GET)
			.getJSONObject("metainfo").getJSONObject("fields").getJSONObject("subject");
		assertEquals("$RequestId", subject.getJSONArray("allowed_variables").getJSONObject(0).getString("name"));
		// subject_dollar_variables for a module that does not exist is refused with 4001.
		assertEquals(4001, code(call(templates, EntityOperation.GET, null, "subject_dollar_variables", new JSONObject().put("module", "no_such_module")), EntityOperation.GET));
	}

	@Test
	public void aNotificationNeedsAMailServerAndRecipients() throws Exception
	{
		// With the mail server blank, even a notification with a subject and a recipient is
		// refused with 4001; the server is then set to localhost for the cases that follow.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "");
		assertEquals(4001, code(send(new JSONObject().put("subject", "Purchase update").put("to", new JSONArray().put(to("a@b.c")))), EntityOperation.ADD));
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "localhost");

		// A notification with no to at all, and one whose to holds plain strings, are both refused
		// with 4012.
		assertEquals(4012, code(send(new JSONObject().put("subject", "Purchase update")), EntityOperation.ADD));
		assertEquals(4012, code(send(new JSONObject().put("subject", "Purchase update").put("to", new JSONArray().put("a@b.c"))), EntityOperation.ADD));

		// An SMS carries no copies: they are dropped from a notification that is not the system's.
		APIRequest sms = send(new JSONObject().put("subject", "Purchase update sms").put("mode", "SMS").put("to", new JSONArray().put(to("a@b.c"))).put("cc", new JSONArray().put(to("c@b.c"))));
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(sms));
		// The SMS is added, and no row with its title keeps a CCADDRESS.
		assertEquals(0, sql("SELECT COUNT(*) FROM Notification WHERE TITLE = 'Purchase update sms' AND CCADDRESS IS NOT NULL"));
	}

	private static int typesListed(boolean fromClient) throws Exception
	{
		// Searches templates of type ApproveIfAlreadyApproved, with room for up to 100 rows.
		JSONObject listInfo = new JSONObject().put("row_count", 100).put("search_fields", new JSONObject().put("type", "ApproveIfAlreadyApproved"));
		APIRequest list = APIRequest.getInstance(new InputData(templates, new JSONObject().put("list_info", listInfo)), null, false, EntityOperation.GET, false, 1L);
		// The flag marks the list as coming from a client. APIContext holds the request during the
		// call and is cleared in finally, so later calls on this thread do not see it.
		list.requestPolicy.fromClient = fromClient;
		APIContext.setAPIrequest(list);
		try
		{
			EntityLocator.getEntityHandler(templates).handleAPICall(list);
		}
		finally
		{
			APIContext.removeAPIRequest();
		}
		// Returns how many matching templates the list gave back.
		return result(list, EntityOperation.GET).getJSONArray("notification_templates").length();
	}

	/**
	 * A catalog notification stays hidden from the signed-in administrator while the catalog is not
	 * licensed (the system's own work still reads it), and its page refuses it by its module.
	 */
	@Test
	public void catalogTemplatesStayHiddenWithoutTheCatalogLicence() throws Exception
	{
		// a fresh install has no content of the catalog's types: the page refuses them by their names
		SDTestServer.signIn("administrator");
		// Before any content of these types exists, each configuration page answers with the
		// AuthError forward.
		for (String type : new String[] { "ApproveIfAlreadyApproved", "Auto_IM_RequestWaiting_Requester", "ServiceSLAUpdate_Technician_E-Mail" })
		{
			String refused = SDTestServer.request("GET", "/NotificationConfiguration.do?notifType=" + type, null, null)[1];
			assertTrue(refused, refused.contains("id=\"forward\">AuthError<"));
		}
		// Adds a row of the type only when none exists, so after it the client-side list finds 0
		// templates and the other list finds 1.
		sql("INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT, MODULE) SELECT 'ApproveIfAlreadyApproved', 's', 'c', 'Approval' WHERE NOT EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONTYPE = 'ApproveIfAlreadyApproved')");
		assertEquals(0, typesListed(true));
		assertEquals(1, typesListed(false));

		SDTestServer.signIn("administrator");
		// Signs in again and requests the page, which still answers AuthError now that the content
		// exists.
		String page = SDTestServer.request("GET", "/NotificationConfiguration.do?notifType=ApproveIfAlreadyApproved", null, null)[1];
		assertTrue(page, page.contains("id=\"forward\">AuthError<"));
	}
}
