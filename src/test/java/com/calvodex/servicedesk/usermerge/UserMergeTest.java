/*
 * Runs the duplicate-user merge against a started server in three ways. The first is a full merge
 * requested as the list view does, then polled until done. The second is a direct mergeUsers call
 * that writes CSV success and failure files. The third fetches a user pair for the merge view. The
 * helpers sql and user write fixtures straight through JDBC, and user adds the rows that make an
 * active portal user in helpdesk 1. setUp sets the thread's user and helpdesk to 1 once, before
 * any merge call.
 */
package com.calvodex.servicedesk.usermerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CSVWriteUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The duplicate-user merge: requested as the requester list does, run by the UserMergeTemplate task. */
public class UserMergeTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
	}

	private static long sql(String statement, Object... args) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(statement))
		{
			for (int i = 0; i < args.length; i++)
			{
				ps.setObject(i + 1, args[i]);
			}
			// execute is true when the statement yields a result set, as SELECT and INSERT ...
			// RETURNING do. In that case the first column of the first row is returned, or -1 when
			// there is no row. Otherwise the update count is returned.
			if (ps.execute())
			{
				ResultSet rs = ps.getResultSet();
				return rs.next() ? rs.getLong(1) : -1;
			}
			return ps.getUpdateCount();
		}
	}

	private static long user(String name) throws Exception
	{
		long id = sql("INSERT INTO AaaUser (FIRST_NAME, CREATEDTIME) VALUES (?, 0) RETURNING USER_ID", name);
		sql("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS) VALUES (?, ?, 'ACTIVE')", id, name);
		sql("INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) VALUES (?, 1, 'ACTIVE')", id);
		return id;
	}

	@Test
	public void mergeMovesTheChildsRowsToTheParentAndDeletesTheChild() throws Exception
	{
		long parent = user("Um Parent");
		long child = user("Um Child");
		// active in every helpdesk, so the merge hands back none of the parent's assets
		sql("INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) SELECT ?, ID, 'ACTIVE' FROM HelpDeskDetails ON CONFLICT DO NOTHING", parent);
		long loan = sql("INSERT INTO Loan (USERID, STATUS) VALUES (?, 'Open') RETURNING LOANID", child);
		long asset = sql("INSERT INTO Resources (RESOURCENAME) VALUES ('um-laptop') RETURNING RESOURCEID");
		sql("INSERT INTO ResourceOwner (RESOURCEID, USERID) VALUES (?, ?)", asset, child);
		// Parent and child share site 7; only the child has site 8.
		sql("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, 7), (?, 7), (?, 8)", parent, child, child);
		UserMergeUtil util = UserMergeUtil.getInstance();
		// The request takes the list view's shape: one parentid and an array of childids.
		assertTrue(util.sanitizeAndPersistUserData(new JSONObject().put("parentid", parent).put("childids", new JSONArray().put(child)), "listView"));
		// continueLastMerge is polled every 200 ms for up to 150 tries, about 30 seconds; a false
		// answer is taken as the merge being over.
		for (int i = 0; i < 150 && util.continueLastMerge(); i++)
		{
			Thread.sleep(200);
		}
		assertTrue(util.canAllowMerge());
		// Loan.USERID is found through the catalog's foreign keys, ResourceOwner by the special case
		assertEquals(parent, sql("SELECT USERID FROM Loan WHERE LOANID = ?", loan));
		assertEquals(parent, sql("SELECT USERID FROM ResourceOwner WHERE RESOURCEID = ?", asset));
		assertEquals(0L, sql("SELECT COUNT(*) FROM AaaUser WHERE USER_ID = ?", child));
		// a composite key (USERID, SITEID): only the site the parent lacks moves; the rest goes with the child
		assertEquals(15L, sql("SELECT SUM(SITEID) FROM UserSiteMapping WHERE USERID = ?", parent));
		assertEquals(0L, sql("SELECT COUNT(*) FROM UserSiteMapping WHERE USERID = ?", child));
		JSONObject mergeData = new JSONObject((String) util.getLastRowUserMergeDetails().get("MERGEDATA"));
		// success_users_list holds one [parent, child] array per merged pair.
		assertEquals("[[" + parent + "," + child + "]]", mergeData.getJSONArray("success_users_list").toString());
	}

	@Test
	public void aPairWithAMissingUserIsWrittenToTheFailureFile() throws Exception
	{
		long parent = user("Um Kept");
		UserMergeUtil util = UserMergeUtil.getInstance();
		// The same -1 goes to both CSV files and to mergeUsers below.
		CSVWriteUtil success = util.getCSVUtilObject(-1L, UserMergeUtil.MERGE_SUCCESS, false);
		CSVWriteUtil failure = util.getCSVUtilObject(-1L, UserMergeUtil.MERGE_FAILURE, false);
		// -5 names no user, so this pair cannot merge, yet the call as a whole still reports
		// MERGE_SUCCESS.
		JSONObject mergeData = new JSONObject().put("selected_users", new JSONArray().put(new JSONArray().put(parent).put(-5L)));
		assertEquals(UserMergeUtil.MERGE_SUCCESS, util.mergeUsers(-1L, mergeData, success, failure).get(UserMergeUtil.MERGE_STATUS_STRING));
		assertEquals(1, Files.readAllLines(success.getFile().toPath()).size());
		String failed = String.join("\n", Files.readAllLines(failure.getFile().toPath()));
		// Both users of the failed pair are written, each with its role; the reason appears on the
		// child's line. The parent's row stays in AaaUser.
		assertTrue(failed, failed.contains(parent + ",,,,,,,,,Parent,") && failed.contains("-5,,,,,,,,,Child,User Ids not present in the system"));
		assertEquals(1L, sql("SELECT COUNT(*) FROM AaaUser WHERE USER_ID = ?", parent));
	}

	/** In the merge view a pair of one user without a domain ("None") and one in a domain, sharing a login name, is fetched. */
	@Test
	public void aUserWithoutADomainIsFetchedForTheMergeView() throws Exception
	{
		long parent = user("Um No Domain");
		long child = user("Um In Domain");
		// Only the child is put in the new domain; the parent keeps none.
		long domain = sql("INSERT INTO DomainInfo (DOMAINNAME) VALUES ('um-merge.local') RETURNING DOMAINID");
		sql("UPDATE SDUser SET DOMAIN_ID = ? WHERE USERID = ?", domain, child);
		// Both users share one login name, so the pair differs only in domain.
		sql("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, 'um-twin'), (?, 'um-twin')", parent, child);
		JSONArray pairs = new JSONArray().put(new JSONObject().put("parentid", parent).put("childid", child));
		// Both users, with and without the domain, must come back as SDUser rows.
		DataObject users = UserMergeUtil.getInstance().getUserExistenceDataObject(pairs, null, domain, 0);
		assertNotNull(users.getRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), parent, QueryConstants.EQUAL)));
		assertNotNull(users.getRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), child, QueryConstants.EQUAL)));
	}
}
