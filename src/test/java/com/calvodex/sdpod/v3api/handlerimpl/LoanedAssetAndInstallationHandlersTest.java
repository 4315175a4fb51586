/*
 * Runs loaned-asset, asset-loan and mobile-application-installation requests through their
 * handlers, seeding and checking rows with plain SQL. sql runs any statement on a fresh
 * connection. call starts the test server, sets user and helpdesk 1 on the thread and hands a
 * request straight to the entity's handler, optionally naming a convenience operation such as
 * extend or return. The loan test runs add, edit, extend, return and delete in that order on the
 * same rows, and the installation test counts the asset sub-history rows that each write adds.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Writes and custom operations of loaned assets and mobile application installations, behind the
 * licence check, through handleAPICall.
 */
public class LoanedAssetAndInstallationHandlersTest
{
	/** Runs the statement; a query answers the first column of its first row (-1 for none). */
	private static long sql(String statement, Object... args) throws Exception
	{
		// Connection and statement are closed by try-with-resources whether the statement succeeds
		// or throws.
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(statement))
		{
			for (int i = 0; i < args.length; i++)
			{
				// JDBC parameters are numbered from 1, so argument i binds to placeholder i + 1.
				ps.setObject(i + 1, args[i]);
			}
			// execute answers false when the statement yields an update count and no result set,
			// so plain UPDATE and DELETE statements answer -1, while INSERT ... RETURNING yields a
			// result set and answers the new id.
			if (!ps.execute())
			{
				return -1;
			}
			ResultSet rs = ps.getResultSet();
			// -1 also stands for a query with no rows; a COUNT(*) always has a row and answers 0
			// when nothing matches.
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	private static JSONObject call(String entityName, EntityOperation op, Long id, String convenienceOp, JSONObject input) throws Exception
	{
		SDTestServer.start();
		// User 1, set here and given to the request below, is the user the checks later expect as
		// RETURNEDBY and MODIFIEDBY.
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Entity entity = Entity.getByName(entityName);
		APIRequest request = APIRequest.getInstance(new InputData(input, entity, id), null, false, op, false, 1L);
		// For extend and return the id is null and the assets are named in the input instead.
		request.entityId = id;
		request.convenienceOperationName = convenienceOp;
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		// Whichever of result or er the handler filled is read, so successes and failures both
		// come back as a response whose status can be checked.
		return request.result != null ? request.result.getResultJSON(op) : request.er.getResultJSON(op);
	}

	private static String status(JSONObject result)
	{
		return result.getJSONObject("response_status").getString("status");
	}

	@Test
	public void aLoanedAssetIsAddedEditedExtendedReturnedAndDeleted() throws Exception
	{
		SDTestServer.start();
		// A loan inserted directly, running from 100000 to 200000 and extended to its own end,
		// with user 1 as the borrower.
		long loan = sql("INSERT INTO Loan (STATUS, USERID, STARTTIME, ENDTIME, EXTENDEDTO, COMMENTS) VALUES ('On Loan', 1, 100000, 200000, 200000, 'LoanOps') RETURNING LOANID");
		long asset = sql("INSERT INTO Resources (RESOURCENAME) VALUES ('loanops-asset') RETURNING RESOURCEID");
		JSONObject record = new JSONObject().put("asset_loan", new JSONObject().put("id", loan)).put("asset", new JSONObject().put("id", asset))
			.put("start_time", new JSONObject().put("value", 100000)).put("end_time", new JSONObject().put("value", 200000));
		JSONObject added = call("loaned_asset", EntityOperation.ADD, null, null, new JSONObject().put("loaned_asset", record));
		assertEquals(added.toString(), "success", status(added));
		// The loan carries the custom id and the escalation flag under the names the loan mails and the extend read.
		sql("UPDATE Loan SET LOANCUSTOMID = 4242 WHERE LOANID = ?", loan);
		JSONObject read = call("asset_loan", EntityOperation.GET, loan, null, new JSONObject()).getJSONObject("asset_loan");
		assertEquals(read.toString(), 4242L, read.getLong("custom_id"));
		assertEquals(read.toString(), false, read.getBoolean("is_escalated"));
		// The handler's add created this LoanResources row, and its id is what the edit, extend,
		// return and delete checks use.
		long loaned = sql("SELECT LOANRESOURCEID FROM LoanResources WHERE RESOURCEID = ? AND LOANID = ?", asset, loan);
		// a second asset on the same loan
		long other = sql("INSERT INTO Resources (RESOURCENAME) VALUES ('loanops-asset-2') RETURNING RESOURCEID");
		// A second asset on the loan, not yet returned, so returning only the first asset must
		// leave the loan open.
		sql("INSERT INTO LoanResources (LOANID, RESOURCEID, STARTTIME, ENDTIME, ISRETURNED) VALUES (?, ?, 100000, 200000, FALSE) RETURNING LOANRESOURCEID", loan, other);

		// an edit names the asset of the record, as the loan's own extend and return do
		JSONObject edited = call("loaned_asset", EntityOperation.UPDATE, loaned, null, new JSONObject().put("loaned_asset", new JSONObject().put("comments", "noted").put("asset", new JSONObject().put("id", asset))));
		assertEquals(edited.toString(), "success", status(edited));
		assertEquals(1, sql("SELECT COUNT(*) FROM LoanResources WHERE LOANRESOURCEID = ? AND COMMENTS = 'noted'", loaned));

		// The loan notices (rendered per asset module) are a job of their own: off here.
		String notices = "UPDATE NotificationContent SET ISENABLED = ? WHERE NOTIFICATIONTYPE IN ('ExtendLoanNotification', 'ReturnAssetNotification')";
		sql(notices, false);
		try
		{
			extendAndReturn(loan, asset, other, loaned);
		}
		finally
		{
			sql(notices, true);
		}

		JSONObject deleted = call("loaned_asset", EntityOperation.DELETE, loaned, null, new JSONObject());
		assertEquals(deleted.toString(), "success", status(deleted));
		// A count of 0 shows that the delete removed the row itself, not just a flag on it.
		assertEquals(0, sql("SELECT COUNT(*) FROM LoanResources WHERE LOANRESOURCEID = ?", loaned));
	}

	private static void extendAndReturn(long loan, long asset, long other, long loaned) throws Exception
	{
		JSONArray assets = new JSONArray().put(new JSONObject().put("id", asset)).put(new JSONObject().put("id", other));
		JSONObject extend = new JSONObject().put("asset", assets).put("extend_to", new JSONObject().put("value", 300000)).put("comments", "longer");
		// No record id is given: the extend names both assets in the input, moving each end time
		// to 300000 with the comment longer.
		JSONObject extended = call("loaned_asset", EntityOperation.UPDATE, null, "extend", extend);
		assertEquals(extended.toString(), "success", status(extended));
		assertEquals(300000, sql("SELECT ENDTIME FROM LoanResources WHERE LOANRESOURCEID = ?", loaned));
		// the loan is extended to the earliest end of its assets
		assertEquals(300000, sql("SELECT EXTENDEDTO FROM Loan WHERE LOANID = ?", loan));

		JSONObject giveBack = new JSONObject().put("asset", new JSONArray().put(new JSONObject().put("id", asset))).put("returned_on", new JSONObject().put("value", 250000)).put("comments", "back");
		JSONObject returned = call("loaned_asset", EntityOperation.UPDATE, null, "return", giveBack);
		assertEquals(returned.toString(), "success", status(returned));
		// Returning sets the asset's end time to the returned_on value 250000, marks it returned
		// and records user 1 as the one who returned it.
		assertEquals(250000, sql("SELECT ENDTIME FROM LoanResources WHERE LOANRESOURCEID = ? AND ISRETURNED AND RETURNEDBY = 1", loaned));
		// one of its two assets back: the loan stays open until the other comes back
		assertEquals(0, sql("SELECT COUNT(*) FROM Loan WHERE LOANID = ? AND STATUS = 'Closed'", loan));
		// The same input is reused with only the other asset, and that return closes the loan.
		giveBack.put("asset", new JSONArray().put(new JSONObject().put("id", other)));
		assertEquals("success", status(call("loaned_asset", EntityOperation.UPDATE, null, "return", giveBack)));
		assertEquals(1, sql("SELECT COUNT(*) FROM Loan WHERE LOANID = ? AND STATUS = 'Closed'", loan));
	}

	@Test
	public void anInstallationIsAddedEditedAndDeletedWithItsSubHistory() throws Exception
	{
		SDTestServer.start();
		// The phone takes the lowest state id described as In Use; MIN yields a single row even
		// when several states share that description.
		long device = sql("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) SELECT 'loanops-phone', MIN(RESOURCESTATEID) FROM ResourceState WHERE STATEDESC = 'In Use' RETURNING RESOURCEID");
		// A MODIFIEDTIME of 0 lets the check after the add see that the add stamped a later time
		// and user 1.
		sql("INSERT INTO AssetActivityField (RESOURCEID, MODIFIEDTIME) VALUES (?, 0)", device);
		// The highest history id before the test, or 0 when the table is empty, so the counts
		// below see only rows that this test adds.
		long before = sql("SELECT COALESCE(MAX(HISTORYID), 0) FROM AssetSubHistory");
		long app = sql("INSERT INTO MobileApplications (APPNAME, APPVERSION) VALUES ('LoanOps App', '1.0') RETURNING APPID");
		JSONObject record = new JSONObject().put("asset", new JSONObject().put("id", device)).put("application", app).put("dynamic_size", 10);
		JSONObject added = call("mobile_application_installation", EntityOperation.ADD, null, null, new JSONObject().put("mobile_application_installation", record));
		assertEquals(added.toString(), "success", status(added));
		long installed = sql("SELECT MOBILEAPPINFOID FROM MobileAppInfo WHERE RESOURCEID = ? AND APPID = ? AND DYNAMICSIZE = 10", device, app);
		assertEquals(1, sql("SELECT MODIFIEDBY FROM AssetActivityField WHERE RESOURCEID = ? AND MODIFIEDTIME > 0", device));
		assertEquals(1, sql("SELECT COUNT(*) FROM AssetSubHistory WHERE SUBRESOURCEID = ? AND HISTORYID > ?", installed, before));

		JSONObject edited = call("mobile_application_installation", EntityOperation.UPDATE, installed, null, new JSONObject().put("mobile_application_installation", new JSONObject().put("dynamic_size", 20)));
		assertEquals(edited.toString(), "success", status(edited));
		assertEquals(20, sql("SELECT DYNAMICSIZE FROM MobileAppInfo WHERE MOBILEAPPINFOID = ?", installed));
		// The edit adds a second sub-history row for the same installation.
		assertEquals(2, sql("SELECT COUNT(*) FROM AssetSubHistory WHERE SUBRESOURCEID = ? AND HISTORYID > ?", installed, before));

		JSONObject deleted = call("mobile_application_installation", EntityOperation.DELETE, installed, null, new JSONObject());
		assertEquals(deleted.toString(), "success", status(deleted));
		assertEquals(0, sql("SELECT COUNT(*) FROM MobileAppInfo WHERE MOBILEAPPINFOID = ?", installed));
	}

	/** A loan made for an asset given to a user with loan dates (the asset listener's call) lends each asset over its time; its creator is the request's user. */
	@Test
	public void aLoanIsMadeOfTwoAssets() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		long projector = sql("INSERT INTO Resources (RESOURCENAME) VALUES ('lent-projector') RETURNING RESOURCEID");
		long screen = sql("INSERT INTO Resources (RESOURCENAME) VALUES ('lent-screen') RETURNING RESOURCEID");
		// Two assets lent to user 1 from 500000 to 900000 with the comment for the fair; the other
		// two arguments are null, and the response is read from er.
		APIRequest made = AssetLoanUtil.getInstance().addLoan(new JSONArray().put(projector).put(screen), null, 500000L, 900000L, 1L, null, "for the fair");
		assertEquals("success", status(made.er.getResultJSON(EntityOperation.ADD)));
		long loan = sql("SELECT LOANID FROM Loan WHERE COMMENTS = 'for the fair' AND STATUS = 'On Loan' AND EXTENDEDTO = 900000 AND USERID = 1 AND CREATEDBY = 1");
		// Both assets carry the loan's start and end and are not yet returned.
		assertEquals(2, sql("SELECT COUNT(*) FROM LoanResources WHERE LOANID = ? AND RESOURCEID IN (?, ?) AND STARTTIME = 500000 AND ENDTIME = 900000 AND NOT ISRETURNED", loan, projector, screen));
	}
}
