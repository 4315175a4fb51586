/*
 * Exercises the seeded asset mail templates: owner assignment, asset expiry and loan expiry. Class
 * setup starts the test server and a local SMTP listener on a free port, writes its address into
 * the MAIL settings, and sets user and helpdesk 1 on the thread for the entity API calls. The
 * expiry and loan-expiry tests run the real task up to where the asset licence check stops it, and
 * assert that no mail went and nothing was marked. They then call the lower layers the task uses
 * directly, or a private sender through reflection, to check what the mail would hold.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.task.AssetLeaseExpiryNotificationTask;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The seeded asset mail templates: the owner-assign mail to the owner's address, and the expiry and loan-expiry notices up to the asset licence check. */
public class AssetOwnerAndExpiryMailTest
{
	/**
	 * Shared inbox of all tests; lookups go by subject or by counts taken before and after.
	 */
	private static GreenMail smtp;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "127.0.0.1");
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_PORT", "MAIL", String.valueOf(smtp.getSmtp().getPort()));
		// Thread-local values, so they hold for the tests that JUnit runs on the same thread as
		// this setup.
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
	}

	@AfterClass
	public static void stopMail()
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "");
		smtp.stop();
	}

	/** A user given an asset is mailed at his contact address with the seeded template. */
	@Test
	public void ownerIsMailedOnAssignment() throws Exception
	{
		// Builds a user with a service desk profile, membership of helpdesk 1 and a contact row
		// linked through AaaUserContactInfo; the mail address comes from that contact row.
		Long user = CoreDB.insert("INSERT INTO AaaUser (FIRST_NAME, CREATEDTIME) VALUES ('Olga Owner', 0) RETURNING USER_ID");
		CoreDB.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS) VALUES (?, 'Olga Owner', 'ACTIVE')", user);
		CoreDB.update("INSERT INTO PortalUsers (USERID, HELPDESKID) VALUES (?, 1)", user);
		Long contact = CoreDB.insert("INSERT INTO AaaContactInfo (EMAILID) VALUES ('olga@localhost') RETURNING CONTACTINFO_ID");
		CoreDB.update("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?)", user, contact);
		Long asset = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('owned-pc') RETURNING RESOURCEID");

		// Takes an array of asset ids and the new owner's user id.
		AssetNotificationUtil.getInstance().notifyAssignOwnerInfo(new Long[]{asset}, user);
		MimeMessage mail = null;
		// Polls up to 100 times at 100 ms; the inner loop keeps the last message with the expected
		// subject and leaves mail unchanged otherwise.
		for (int i = 0; i < 100 && mail == null; i++)
		{
			for (MimeMessage m : smtp.getReceivedMessages())
			{
				mail = "Assets assigned to Olga Owner".equals(m.getSubject()) ? m : mail;
			}
			Thread.sleep(100);
		}
		assertEquals("olga@localhost", mail.getAllRecipients()[0].toString());
		// The template greets the owner by first name.
		assertTrue(GreenMailUtil.getBody(mail).contains("Dear Olga Owner"));
	}

	/**
	 * The expiry task walks the shipped asset modules, finds the printer that expires within the
	 * seeded 7 days and stops at the asset licence check when it reads it, so no notice goes;
	 * behind the check the printers' list, asked as the task asks it, gives the dates it reads.
	 */
	@Test
	public void expiryTaskReadsExpiringAssetsUpToTheLicenceCheck() throws Exception
	{
		Long module = CoreDB.longValue("SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = 'asset_printer'");
		// Three days ahead, inside the seeded seven-day window: 3 × 24 × 3600 × 1000 = 259,200,000
		// ms, worked out in long arithmetic because of the 1000L.
		long expiry = System.currentTimeMillis() + 3 * 24 * 3600 * 1000L;
		// Warranty expiry is one millisecond later, so the listing below can tell the two dates
		// apart; the state is the lowest id whose display state is In Use.
		Long asset = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, ENTITY_ID, EXPIRYDATE, WARRANTYEXPIRY, RESOURCESTATEID) SELECT 'expiring-printer', ?, ?, ?, MIN(RESOURCESTATEID) FROM ResourceState WHERE DISPLAYSTATE = 'In Use' RETURNING RESOURCEID",
				module, expiry, expiry + 1);
		// Remembers the highest error id so that only errors logged by this run of the task are
		// counted; COALESCE gives 0 on an empty log.
		Long lastError = CoreDB.longValue("SELECT COALESCE(MAX(ERRORLOGID), 0) FROM ErrorLog");
		int mailsBefore = smtp.getReceivedMessages().length;

		// Runs the task synchronously on this thread with an empty context.
		new AssetLeaseExpiryNotificationTask().executeTask(new TaskContext());
		// At least one 'Asset Notification failed.' entry after the mark shows the task reached
		// the notice and failed there.
		assertTrue(CoreDB.longValue("SELECT COUNT(*) FROM ErrorLog WHERE ERRORLOGID > ? AND COMMENTS = 'Asset Notification failed.'", lastError) > 0);
		assertEquals(0, smtp.getReceivedMessages().length - mailsBefore);
		// The asset has exactly one status row, and it reads not notified, so the failed run
		// marked nothing.
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM AssetNotificationsStatus WHERE RESOURCEID = ? AND NOT ASSETEXPIRYNOTIFICATIONSTATUS", asset));

		Entity printer = Entity.getByName("asset_printer");
		// One row, with the three fields the task reads, narrowed by id to this asset.
		JSONObject listInfo = new JSONObject().put("row_count", 1).put("fields_required", new JSONArray().put("name").put("expiry_date").put("warranty_expiry"))
				.put("search_criteria", new JSONObject().put("field", "id").put("condition", "in").put("values", new JSONArray().put(asset)));
		APIRequest request = APIRequest.getInstance(new InputData(printer, listInfo), null, true, EntityOperation.GET, false, 1L);
		printer.getHandlerInstance().handleAPICall(request);
		// The result is keyed by the module's plural name; each date field is an object whose
		// value holds the epoch milliseconds stored above.
		JSONObject listed = request.er.getResultJSON(EntityOperation.GET).getJSONArray("asset_printers").getJSONObject(0);
		assertEquals(expiry, listed.getJSONObject("expiry_date").getLong("value"));
		assertEquals(expiry + 1, listed.getJSONObject("warranty_expiry").getLong("value"));
	}

	/**
	 * Behind the check, the expiring assets the list gave are mailed: the user his reminder, the
	 * notice's technician (the administrator) the seeded template with the table of its fields; the assets are marked notified.
	 */
	@Test
	public void expiryMailOfTheFoundAssets() throws Exception
	{
		// Two days ahead: 2 × 24 × 3600 × 1000 = 172,800,000 ms.
		long expiry = System.currentTimeMillis() + 2 * 24 * 3600 * 1000L;
		Long asset = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('lapsing-scanner') RETURNING RESOURCEID");
		// One asset's entry in the form the private sender takes: id, name, module, end time, and
		// the user's name, mail address and phone numbers.
		HashMap<String, Object> details = new HashMap<>();
		details.put("resourceId", asset);
		details.put("resourceName", "lapsing-scanner");
		details.put("moduleName", "asset_scanners");
		details.put("endTime", expiry);
		details.put("userName", "Ivo Ustinov");
		details.put("userMailId", "ivo@localhost");
		details.put("userLandLineNumber", "-");
		details.put("userMobileNumber", "555-0147");
		// The template of the Notify_Asset_Expiry notice; its field rows decide the columns of the
		// mail's table.
		Long template = CoreDB.longValue("SELECT t.TEMPLATEID FROM NotificationTemplate t JOIN NotificationContent n ON n.NOTIFICATIONCONTENTID = t.NOTIFICATIONCONTENTID WHERE n.NOTIFICATIONTYPE = 'Notify_Asset_Expiry'");
		DataObject fields = DataAccessUtil.getInstance().get("NotificationTemplateFields", new Criteria(Column.getColumn("NotificationTemplateFields", "TEMPLATEID"), template, QueryConstants.EQUAL));
		// A technician group holding user 1 is attached to the notice so that it has someone to
		// mail; the finally block detaches it again.
		Long technicians = CoreDB.insert("INSERT INTO EscalateToMediator DEFAULT VALUES RETURNING ESCALATETOID");
		CoreDB.update("INSERT INTO EscalateToN (ESCALATETOID, USERID) VALUES (?, 1)", technicians);
		CoreDB.update("UPDATE NotificationContent SET ESCALATETOID = ? WHERE NOTIFICATIONTYPE = 'Notify_Asset_Expiry'", technicians);
		try
		{
			// The sender is private, so it is reached through reflection with its exact parameter
			// types; ArrayList, not List, is part of its signature.
			Method send = AssetNotificationUtil.class.getDeclaredMethod("sendAssetNotifications", String.class, boolean.class, DataObject.class, ArrayList.class, String.class, String.class, String.class, String.class);
			send.setAccessible(true);
			// Passes the notice type, true, the field rows, a mutable list holding the one asset,
			// two subject parts and two nulls; the user's reminder comes out with the asset name
			// followed by " expiry reminder".
			send.invoke(AssetNotificationUtil.getInstance(), "Notify_Asset_Expiry", true, fields, new ArrayList<>(List.of(details)), "The asset ", " expiry reminder", null, null);
		}
		finally
		{
			// Runs even when the invocation throws, so the notice is left without technicians
			// either way.
			CoreDB.update("UPDATE NotificationContent SET ESCALATETOID = NULL WHERE NOTIFICATIONTYPE = 'Notify_Asset_Expiry'");
		}
		MimeMessage notice = null;
		MimeMessage reminder = null;
		// Waits for both the technician's notice and the user's reminder, up to 100 × 100 ms.
		for (int i = 0; i < 100 && (notice == null || reminder == null); i++)
		{
			for (MimeMessage m : smtp.getReceivedMessages())
			{
				notice = "Assets nearing their expiry".equals(m.getSubject()) ? m : notice;
				reminder = "lapsing-scanner expiry reminder".equals(m.getSubject()) ? m : reminder;
			}
			Thread.sleep(100);
		}
		assertEquals("administrator@localhost", notice.getAllRecipients()[0].toString());
		// The HTML content is read as text; the table links the asset by entity_id and shows the
		// end time in this JVM's default date format, which the assertion rebuilds with
		// DateFormat.
		String table = String.valueOf(notice.getContent());
		assertTrue(table, table.contains("entity_id=" + asset) && table.contains(DateFormat.getDateInstance().format(new Date(expiry))));
		assertEquals("ivo@localhost", reminder.getAllRecipients()[0].toString());
		// After a successful send the asset's status row reads notified.
		assertTrue(CoreDB.longValue("SELECT COUNT(*) FROM AssetNotificationsStatus WHERE RESOURCEID = ? AND ASSETEXPIRYNOTIFICATIONSTATUS", asset) == 1L);
	}

	/**
	 * Two loans ending tomorrow: the loan-expiry check lists them as it asks (the status "On Loan" as
	 * one value, from start_index 0) and their loaned assets (both loans under one "="), and stops at
	 * the asset licence check when it reads the assets' module for the mail's table, so no mail goes
	 * and the loans stay unescalated; behind the check, the loans and assets it found carry the
	 * borrowers' and creator's addresses and the assets' module.
	 */
	@Test
	public void loanExpiryFindsBothLoansUpToTheLicenceCheck() throws Exception
	{
		// Started five days ago and ending one day ahead.
		long start = System.currentTimeMillis() - 5 * 24 * 3600 * 1000L;
		long end = System.currentTimeMillis() + 24 * 3600 * 1000L;
		Long module = CoreDB.longValue("SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = 'asset_printer'");
		// Three loans: the first two are On Loan with one asset each; the third is Returned and
		// must stay out of the On Loan listing.
		Long[] loans = new Long[3];
		Long[] assets = new Long[2];
		for (int i = 0; i < 3; i++)
		{
			Long user = CoreDB.insert("INSERT INTO AaaUser (FIRST_NAME, CREATEDTIME) VALUES (?, 0) RETURNING USER_ID", "Borrower " + i);
			Long contact = CoreDB.insert("INSERT INTO AaaContactInfo (EMAILID) VALUES (?) RETURNING CONTACTINFO_ID", "borrower" + i + "@localhost");
			CoreDB.update("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?)", user, contact);
			// Custom ids 4900 + i give 4900, 4901 and 4902; end and extended-to are the same time,
			// and user 1 is the creator.
			loans[i] = CoreDB.insert("INSERT INTO Loan (LOANCUSTOMID, USERID, STATUS, STARTTIME, ENDTIME, EXTENDEDTO, CREATEDON, CREATEDBY) VALUES (?, ?, ?, ?, ?, ?, ?, 1) RETURNING LOANID",
					4900L + i, user, i < 2 ? "On Loan" : "Returned", start, end, end, start);
			if (i < 2)
			{
				assets[i] = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, ENTITY_ID, RESOURCESTATEID) VALUES (?, ?, 1) RETURNING RESOURCEID", "lent-printer-" + i, module);
				CoreDB.update("INSERT INTO LoanResources (LOANID, RESOURCEID, STARTTIME, ENDTIME, ISRETURNED) VALUES (?, ?, ?, ?, FALSE)", loans[i], assets[i], start, end);
			}
		}
		List<Object> refused = new ArrayList<>();
		// Collects the parameter of each 'Module {0} is not licensed' record; getMessage returns
		// the pattern before formatting, so it is compared as written.
		Handler licence = new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				if ("Module {0} is not licensed".equals(record.getMessage()))
				{
					refused.add(record.getParameters()[0]);
				}
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		int mailsBefore = smtp.getReceivedMessages().length;
		// Attached only around the check and removed in finally, so the logger keeps no handler
		// from this test.
		Logger.getLogger(SDPAPIUtil.class.getName()).addHandler(licence);
		try
		{
			AssetNotificationUtil.getInstance().checkAndSendLoanExpiryNotification();
		}
		finally
		{
			Logger.getLogger(SDPAPIUtil.class.getName()).removeHandler(licence);
		}
		// "asset" among the refused modules shows the check stopped at the asset licence.
		assertTrue(refused.contains("asset"));
		assertEquals(0, smtp.getReceivedMessages().length - mailsBefore);
		// Both On Loan loans still read not escalated.
		assertEquals(2L, (long) CoreDB.longValue("SELECT COUNT(*) FROM Loan WHERE LOANID IN (?, ?) AND NOT ISESCALATED", loans[0], loans[1]));

		// The list shape the check asks with: up to 100 rows sorted by id ascending, from start
		// index 0.
		JSONObject listInfo = new JSONObject().put("row_count", 100).put("sort_field", "id").put("sort_order", "asc").put("start_index", 0);
		// The status is given as the single value "On Loan", not as an array.
		JSONArray found = AssetLoanUtil.getInstance().getAssetLoans(new JSONObject().put("field", "status").put("condition", "=").put("values", "On Loan"), listInfo).getJSONArray("asset_loans");
		String listed = "";
		for (int i = 0; i < found.length(); i++)
		{
			JSONObject loan = found.getJSONObject(i);
			// Other On Loan loans in the database are skipped; this test's are appended in id
			// order.
			if (Arrays.asList(loans).contains(loan.getLong("id")))
			{
				listed += loan.get("custom_id") + ":" + loan.getJSONObject("loaned_to").getString("email_id") + "/" + loan.getJSONObject("created_by").getString("email_id") + " ";
			}
		}
		// Each loan gives its custom id, the borrower's address and the creator's address,
		// administrator@localhost for user 1; the Returned loan 4902 is absent.
		assertEquals("4900:borrower0@localhost/administrator@localhost 4901:borrower1@localhost/administrator@localhost ", listed);
		// Loaned assets not yet returned, with a child criterion matching both loan ids under one
		// "=", joined by AND.
		JSONObject byLoans = new JSONObject().put("field", "is_returned").put("condition", "=").put("value", false)
				.put("children", new JSONArray().put(new JSONObject().put("field", "asset_loan.id").put("condition", "=").put("values", new JSONArray().put(loans[0]).put(loans[1])).put("logical_operator", "AND")));
		JSONArray lent = AssetLoanUtil.getInstance().getLoanedAssets(byLoans, new JSONObject().put("row_count", 100).put("sort_field", "id").put("start_index", 0)).getJSONArray("loaned_assets");
		// One asset per loan, in id order, each carrying the printer module it was stored with.
		assertEquals(2, lent.length());
		for (int i = 0; i < 2; i++)
		{
			assertEquals(assets[i], (Long) lent.getJSONObject(i).getJSONObject("asset").getLong("id"));
			assertEquals(module, (Long) lent.getJSONObject(i).getJSONObject("asset").getJSONObject("module").getLong("id"));
		}
	}
}
