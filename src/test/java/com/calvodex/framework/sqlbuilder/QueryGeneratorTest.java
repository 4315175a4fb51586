/*
 * Builds module queries from API field names with QueryGenerator, then runs them through DOManager
 * or DButilities. The setup stores two agreements: QG-1 is Active with two recipients linked
 * through a mediator row, and QG-2 is Expired with none. The tests check fields from joined
 * tables, chained conditions, one-to-many fields returned as rows or as a JSON array, and grouped
 * counts.
 */
package com.calvodex.framework.sqlbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.sdpod.v3api.utils.DButilities;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Module queries written with API field names (definition: test resource aqb/licenseAgreement.json). */
public class QueryGeneratorTest
{
	@BeforeClass
	public static void agreementWithTwoRecipients() throws Exception
	{
		SDTestServer.start();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement())
		{
			// Removes earlier copies of the two agreements so each run starts with exactly these
			// rows.
			stmt.executeUpdate("DELETE FROM LicenseAgreement WHERE AGREEMENTNUMBER IN ('QG-1', 'QG-2')");
			// One statement chains the mediator insert, the two recipients 11 and 12, and QG-1,
			// all sharing the mediator's new id.
			stmt.executeUpdate("WITH m AS (INSERT INTO EscalateToMediator DEFAULT VALUES RETURNING ESCALATETOID),"
					+ " n AS (INSERT INTO EscalateToN (ESCALATETOID, USERID) SELECT ESCALATETOID, u FROM m, (VALUES (11), (12)) v(u))"
					+ " INSERT INTO LicenseAgreement (AGREEMENTNUMBER, STATUSID, NOTIFYTOID)"
					+ " SELECT 'QG-1', (SELECT STATUSID FROM AgreementStatus WHERE STATUSNAME = 'Active'), ESCALATETOID FROM m");
			// QG-2 has no NOTIFYTOID, so it has no recipients.
			stmt.executeUpdate("INSERT INTO LicenseAgreement (AGREEMENTNUMBER, STATUSID) SELECT 'QG-2', STATUSID FROM AgreementStatus WHERE STATUSNAME = 'Expired'");
		}
	}

	@Test
	public void fieldsOfJoinedTablesAndChainedConditions() throws Exception
	{
		QueryGenerator query = new QueryGenerator("licenseAgreement");
		query.addFields(new String[]{"agreement_number", "status_name"});
		// Both numbers pass the IN, and the chained condition drops QG-2 because its status is
		// Expired.
		query.addCriteria(new Compare("agreement_number", new String[]{"QG-1", "QG-2"}, QueryConstants.IN).and("status_name", "Expired", QueryConstants.NOT_EQUAL));
		DataObject rows = new DOManager().getDataObject(query);
		assertEquals(1, rows.size("LicenseAgreement"));
		assertEquals("QG-1", rows.getFirstValue("LicenseAgreement", "AGREEMENTNUMBER"));
		// The status name is read from the joined table under the name agreement_status.
		assertEquals("Active", rows.getFirstValue("agreement_status", "STATUSNAME"));
	}

	/** A one-to-many table's fields are rows of their own when the query names the table, else an array in each record's JSON. */
	@Test
	public void oneToManyFieldsAsRowsOrAsAnArrayOfTheRecord() throws Exception
	{
		QueryGenerator plain = new QueryGenerator("licenseAgreement");
		plain.addFields(new String[]{"agreement_number", "user_id"});
		plain.addCriteria(new Compare("agreement_number", "QG-1", QueryConstants.EQUAL));
		// Without a table named, the query yields one record per agreement, under the key
		// "licenseagreements".
		org.json.JSONArray records = new DOManager().getJSONObject(plain).getJSONArray("licenseagreements");
		assertEquals(1, records.length());
		String recipients = records.getJSONObject(0).getJSONArray("notify_to").toString();
		assertEquals(recipients, 2, records.getJSONObject(0).getJSONArray("notify_to").length());
		// Each recipient becomes an object inside the notify_to array of the single record.
		assertTrue(recipients, recipients.contains("{\"user_id\":11}") && recipients.contains("{\"user_id\":12}"));
		QueryGenerator query = new QueryGenerator("licenseAgreement", "notify_to");
		query.addFields(new String[]{"user_id"});
		query.addCriteria(new Compare("agreement_number", "QG-1", QueryConstants.EQUAL));
		DataObject rows = new DOManager().getDataObject(query);
		// With notify_to named, each recipient is a row of its own, and its column is USERID.
		assertEquals(2, rows.size("notify_to"));
		assertNotNull(rows.getRow("notify_to", new Criteria(Column.getColumn("notify_to", "USERID"), 12L, QueryConstants.EQUAL)));
	}

	@Test
	public void groupedCounts() throws Exception
	{
		QueryGenerator query = new QueryGenerator("licenseAgreement", "notify_to");
		query.addGroupFields(new String[]{"agreement_number"});
		query.addAggregateFields(Collections.singletonList(new AggregateColumn("user_id", "COUNT")));
		// Every agreement whose number starts with "QG-" passes the LIKE.
		query.addCriteria(new Compare("agreement_number", "QG-*", QueryConstants.LIKE).or("agreement_number", null, QueryConstants.EQUAL));
		// false sorts descending, which is why QG-2 comes before QG-1 below.
		query.addSortFields(Collections.singletonList(new SortDetails("agreement_number", false)));
		List<Object[]> counts = DButilities.getInstance().executeAndGetValueFromDB(query.getSelectQuery(), false);
		assertEquals(2, counts.size());
		assertEquals("QG-2", counts.get(0)[0]);
		// QG-2 still appears, with a count of 0, so the grouping keeps agreements that have no
		// notify_to rows.
		assertEquals(0L, ((Number) counts.get(0)[1]).longValue());
		// QG-1 counts its two recipients, 11 and 12.
		assertEquals(2L, ((Number) counts.get(1)[1]).longValue());
	}
}
