/*
 * Drives the asset mail paths end to end against an in-process SMTP listener. Class setup starts
 * the test server and a GreenMail listener on a free local port, then points the global MAIL
 * settings at it, so every mail the program sends lands there. Each test triggers one path: a
 * queued notification task, a direct utility call, a booking notice or a servlet form. It then
 * polls the listener through mailWithSubject for a subject made unique with System.nanoTime. Where
 * the program also records the mail, the test polls the database until the row appears.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Asset mails, sent to a mail server on this machine. */
public class AssetMailJobsTest
{
	/**
	 * Shared by the setup, the teardown and every test; its received messages pile up across
	 * tests, which is why lookups go by a unique subject and counts are only compared before and
	 * after within one test.
	 */
	private static GreenMail smtp;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		// Port 0 lets the listener bind any free port; the port actually bound is read back from
		// the running listener for the SMTP_PORT setting below.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// Both settings live under the MAIL category and route all outgoing mail of the program to
		// the local listener.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "127.0.0.1");
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_PORT", "MAIL", String.valueOf(smtp.getSmtp().getPort()));
	}

	@AfterClass
	public static void stopMail()
	{
		// Clears the server setting before the listener stops, so the program is left with no mail
		// server configured rather than one at a closed port.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "");
		smtp.stop();
	}

	/**
	 * Polls the received messages up to 100 times, sleeping 100 ms between rounds (about ten
	 * seconds in all), and returns the first message whose subject equals the given text exactly.
	 * Delivery is asynchronous, so a single look right after triggering would often miss it. It
	 * fails with an AssertionError naming the subject when nothing matches in time.
	 */
	private static MimeMessage mailWithSubject(String subject) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (MimeMessage m : smtp.getReceivedMessages())
			{
				// Calling equals on the expected subject means a message without a subject
				// compares false instead of throwing.
				if (subject.equals(m.getSubject()))
				{
					return m;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no mail " + subject);
	}

	/** The mail worker queued by the owner and loan notices sends the mail and records it with its loan. */
	@Test
	public void queuedAssetMailIsSentAndRecorded() throws Exception
	{
		// nanoTime makes the subject unique both in the shared inbox and in the Notification
		// table, so rows from earlier tests or runs cannot satisfy the lookups below.
		String subject = "Loan 77 extended " + System.nanoTime();
		// The notice JSON is the task's input; its MODULEID 77 is the same number the subject
		// names.
		JSONObject notice = new JSONObject().put("notification_name", "ExtendLoanNotification").put("to", "lender@localhost").put("subject", subject)
				.put("message", "<b>until Friday</b>").put("MODULEID", 77L).put("USERID", 1L).put("TASKUSERID", 1L);
		ResourcesUtil util = ResourcesUtil.getInstance();
		// Hands the notice to the task engine to run the class registered as
		// AssetNotificationTemplate asynchronously, so the call returns before any mail exists and
		// the test has to wait for it.
		util.getTaskEngine().executeAsynchronously(util.getTaskClassName("AssetNotificationTemplate"), 0L, null, null, -1, notice, "AssetNotification");
		MimeMessage mail = mailWithSubject(subject);
		assertEquals("lender@localhost", mail.getAllRecipients()[0].toString());
		// The message was sent as HTML with bold tags, so only the inner words are looked for in
		// the body.
		assertTrue(GreenMailUtil.getBody(mail).contains("until Friday"));
		// The Notification row can be written after the mail goes out, so this waits up to 50 ×
		// 100 ms for it before asserting; the recorded module is AssetLoan although the notice
		// carried only a module id.
		for (int i = 0; i < 50 && CoreDB.value("SELECT MODULE FROM Notification WHERE TITLE = ?", subject) == null; i++)
		{
			Thread.sleep(100);
		}
		assertEquals("AssetLoan", CoreDB.value("SELECT MODULE FROM Notification WHERE TITLE = ?", subject));
	}

	/**
	 * The seeded new-loan mail reaches the borrower with both the loan number ($Loan) and the table of
	 * loaned assets ($Loaned Assets) filled in; a borrower without a mail address gets none.
	 */
	@Test
	public void newLoanMailFillsTheLoanAndItsAssets() throws Exception
	{
		String borrower = "Bea Borrower " + System.nanoTime();
		// custom_id 4711 is the number expected in subject and body; loaned_assets is empty, so
		// the table is filled from no rows, and the borrower has a name and a mail address.
		JSONObject loan = new JSONObject().put("id", 1L).put("custom_id", 4711L).put("loaned_assets", new JSONArray())
				.put("loaned_to", new JSONObject().put("id", 1L).put("name", borrower).put("email_id", "bea@localhost"))
				.put("start_time", new JSONObject().put("display_value", "1 Dec 2026")).put("extended_to", new JSONObject().put("display_value", "24 Dec 2026"));
		AssetNotificationUtil.getInstance().notifyNewLoanInfo(loan);
		// The subject is built from the custom id and the borrower's name, which lets the test
		// find it without reading the template.
		MimeMessage mail = mailWithSubject("Loan 4711: assets lent to " + borrower);
		assertEquals("bea@localhost", mail.getAllRecipients()[0].toString());
		String body = GreenMailUtil.getBody(mail);
		// "$Loan" is a prefix of "$Loaned Assets", so replacing it first would turn the longer
		// placeholder into "4711ed Assets"; finding a table and no "4711ed" shows the longer
		// placeholder was filled as a whole. The body is the failure message.
		assertTrue(body, body.contains("(loan 4711)") && body.contains("<table") && !body.contains("4711ed"));

		// Counted before the second call, which sends the same loan again with a borrower that has
		// a name but no mail address.
		int before = smtp.getReceivedMessages().length;
		// put changes this JSONObject in place and returns it, so loaned_to is replaced on the
		// same loan.
		AssetNotificationUtil.getInstance().notifyNewLoanInfo(loan.put("loaned_to", new JSONObject().put("name", borrower)));
		// Half a second is the grace period for an asynchronous send; an unchanged count
		// afterwards is taken to mean no mail was sent.
		Thread.sleep(500);
		assertEquals(before, smtp.getReceivedMessages().length);
	}

	/** A run of the replenishment task reports a product type whose stock falls below its threshold to the technicians of the notice. */
	@Test
	public void replenishmentMailReportsStockBelowThreshold() throws Exception
	{
		// the seeded notice, to its seeded recipient
		String subject = "Stock low " + System.nanoTime();
		// Exactly one content row of this notice type must exist; giving it a unique subject is
		// what lets the mail be found.
		assertEquals(1, CoreDB.update("UPDATE NotificationContent SET SUBJECT = ? WHERE NOTIFICATIONTYPE = 'notifyThresholdCountCrossover'", subject));
		String typeName = "rep-type-" + System.nanoTime();
		// A new product type with no assets of its own: its count of 0 is below the threshold of 5
		// set in the rule for helpdesk 1.
		Long type = CoreDB.insert("INSERT INTO ComponentType (COMPONENTTYPENAME) VALUES (?) RETURNING COMPONENTTYPEID", typeName);
		Long rule = CoreDB.insert("INSERT INTO AssetReplenishments (PRODUCTTYPEID, THRESHOLDCOUNT, HELPDESKID) VALUES (?, 5, 1) RETURNING ASSETREPLENISHMENTID", type);

		ResourcesUtil util = ResourcesUtil.getInstance();
		// The replenishment task runs without input data and works through the stored rules, this
		// new one among them.
		util.getTaskEngine().executeAsynchronously(util.getTaskClassName("AssetReplenishmentNotificationTask"), 0L, null, null, -1, null, "AssetNotification");
		MimeMessage mail = mailWithSubject(subject);
		// The recipient is the seeded notice's technician, whose address is
		// administrator@localhost.
		assertEquals("administrator@localhost", mail.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mail).contains(typeName));
		// Waits up to 50 × 100 ms for the rule to be flagged as notified; Boolean.TRUE.equals also
		// copes with a null column while the update is pending.
		for (int i = 0; i < 50 && !Boolean.TRUE.equals(CoreDB.value("SELECT ISNOTIFICATIONSENT FROM AssetReplenishments WHERE ASSETREPLENISHMENTID = ?", rule)); i++)
		{
			Thread.sleep(100);
		}
		assertEquals(Boolean.TRUE, CoreDB.value("SELECT ISNOTIFICATIONSENT FROM AssetReplenishments WHERE ASSETREPLENISHMENTID = ?", rule));
	}

	/** The seeded pick-up notice of a booking item reaches the booking's user through the booking mail task (behind the build check of its operation). */
	@Test
	public void bookingReadyForPickUpMailIsSent() throws Exception
	{
		// An Open booking of user 1 with times 0 to 1; the status id is copied from
		// AssetBookingStatus by internal name instead of being written as a number.
		long booking = CoreDB.insert("INSERT INTO AssetBooking (USERID, STATUSID, STARTTIME, ENDTIME, CREATEDON, COMMENTS) SELECT 1, STATUSID, 0, 1, 0, 'mail test' FROM AssetBookingStatus WHERE INTERNAL_NAME = 'Open' RETURNING BOOKINGID");
		// One item of count 1 for the laptop module, whose entity id is looked up by its API name.
		long item = CoreDB.insert("INSERT INTO BookingItem (BOOKINGID, COUNT, STATUSID, PRODUCTTYPEID) SELECT ?, 1, STATUSID, (SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = 'asset_laptop') FROM AssetBookingStatus WHERE INTERNAL_NAME = 'Open' RETURNING ITEMID", booking);
		// The entity API reads the acting user and helpdesk from the thread, so both are set
		// before the item is fetched.
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		// Loads the booking item through a GET of the entity API as the bean the booking
		// notification takes.
		EntityBeanObject bean = (EntityBeanObject) SDPAPIUtil.getJSONObjectForEntity("booking_item", item, EntityOperation.GET, null, null, true, null);
		// The mail goes to the booking's user, user 1, whose address is administrator@localhost.
		AssetBookingUtil.getInstance().sendBookingNotification("Notify_Ready_For_Pickup_Asset", bean);
		// The subject carries the booking id, which makes it unique to this test.
		String subject = "Booking " + booking + ": assets ready for pick-up";
		MimeMessage mail = mailWithSubject(subject);
		assertEquals("administrator@localhost", mail.getAllRecipients()[0].toString());
		// Same wait as for the loan notice: up to 50 × 100 ms for the Notification row, which must
		// be recorded under AssetBooking.
		for (int i = 0; i < 50 && CoreDB.value("SELECT MODULE FROM Notification WHERE TITLE = ?", subject) == null; i++)
		{
			Thread.sleep(100);
		}
		assertEquals("AssetBooking", CoreDB.value("SELECT MODULE FROM Notification WHERE TITLE = ?", subject));
	}

	/** The fields an asset mail's table may show, in their order, with the chosen ones marked. */
	@Test
	public void mailTableFieldsAreListedWithTheirChoice() throws Exception
	{
		// A new notification type, so only this test's template and fields are listed for it.
		String type = "Loan_Fields_" + System.nanoTime();
		Long content = CoreDB.insert("INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES (?, 's', 'c') RETURNING NOTIFICATIONCONTENTID", type);
		// The template's variable name is what the servlet returns as variable.
		Long template = CoreDB.insert("INSERT INTO NotificationTemplate (NOTIFICATIONCONTENTID, VARIABLENAME) VALUES (?, 'Loaned Assets') RETURNING TEMPLATEID", content);
		// The two fields are stored against their display order: barcode has ORDER_BY 2 and is
		// unselected, name has ORDER_BY 1 and is selected; the listing must come back sorted, name
		// first.
		CoreDB.update("INSERT INTO NotificationTemplateFields (TEMPLATEID, FIELDNAME, COLUMNNAME, DISPLAYNAME, ISSELECTED, ORDER_BY) VALUES (?, 'barcode', 'BARCODE', 'sdp.common.barcode', FALSE, 2),"
				+ " (?, 'name', 'RESOURCENAME', 'sdp.common.name', TRUE, 1)", template, template);
		SDTestServer.signIn("administrator");
		// request returns the status at index 0 and the body at index 1; only the body is parsed
		// here.
		JSONObject answer = new JSONObject(SDTestServer.request("GET", "/servlet/AdminApiServlet?action=notification_fields&notifType=" + type, null, null)[1]);
		assertEquals("Loaned Assets", answer.getString("variable"));
		JSONArray fields = answer.getJSONArray("response_data");
		assertEquals("name", fields.getJSONObject(0).getString("field"));
		// is_selected comes back as a string, so it is compared with "true" and "false" rather
		// than booleans.
		assertEquals("true", fields.getJSONObject(0).getString("is_selected"));
		assertEquals("barcode", fields.getJSONObject(1).getString("field"));
		assertEquals("false", fields.getJSONObject(1).getString("is_selected"));
		// hiding the name column is refused, and the choice stays as it was
		String[] hide = SDTestServer.request("POST", "/servlet/AdminApiServlet", "action=get_selected_notification_fields&notifType=" + type
				+ "&showList=%5B%22barcode%22%5D&hideList=%5B%22name%22%5D", "application/x-www-form-urlencoded");
		// The whole answer is the failure message; the status must read failed.
		assertEquals(hide[1], "failed", new JSONObject(hide[1]).getString("status"));
		// The name field still reads selected after the refused request.
		assertEquals(Boolean.TRUE, CoreDB.value("SELECT ISSELECTED FROM NotificationTemplateFields WHERE TEMPLATEID = ? AND FIELDNAME = 'name'", template));
	}

	/** A mail to the users of a software title goes out as written on the form. */
	@Test
	public void softwareUsersAreMailed() throws Exception
	{
		Long sw = CoreDB.insert("INSERT INTO SoftwareList (SOFTWARENAME) VALUES ('mail-sw') RETURNING SOFTWAREID");
		SDTestServer.signIn("administrator");
		String subject = "Please uninstall " + System.nanoTime();
		// Form fields are to, subject with spaces encoded as '+', and desc; the software id goes
		// in the query string.
		String[] page = SDTestServer.request("POST", "/NotifySWUser.do?action=send&swId=" + sw, "to=user1@localhost&subject=" + subject.replace(' ', '+') + "&desc=It+is+prohibited",
				"application/x-www-form-urlencoded");
		// The page reports the forward it chose in an element with id forward; mail_sw_user is the
		// one after sending.
		assertTrue(page[1], page[1].contains("id=\"forward\">mail_sw_user<"));
		MimeMessage mail = mailWithSubject(subject);
		assertEquals("user1@localhost", mail.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mail).contains("It is prohibited"));
	}
}
