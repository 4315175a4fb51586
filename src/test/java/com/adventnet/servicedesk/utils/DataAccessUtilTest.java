/*
 * Runs the product's database helper classes against the program's PostgreSQL database. The checks
 * cover single-value lookups, ordered name lists, counts and aggregates, updates and deletes by
 * criteria, and callback-based queries. Before any test, the class clears the chassis table and a
 * fixed range of manufacturer ids, then inserts known rows, so every assertion starts from the
 * same data. Each test writes through one helper and reads back through another, which shows the
 * helpers agree on the same table contents.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The product's data wrappers over the persistence stand-in, on the program's PostgreSQL database. */
public class DataAccessUtilTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		// Removes leftovers from earlier runs before inserting, so fixed ids such as 900101 never
		// hit a duplicate key.
		sql("DELETE FROM ChassisTypes", "DELETE FROM SoftwareManufacturer WHERE SWMANUFACTURERID IN (900101, 900102, 900103)",
				"INSERT INTO ChassisTypes (NAME, WMIWINDOWSCHASSISID) VALUES ('Laptop', 9), ('Desktop', 3)",
				"INSERT INTO SoftwareManufacturer (SWMANUFACTURERID, NAME) VALUES (900101, 'Acme'), (900102, 'Globex'), (900103, 'Initech')");
	}

	/**
	 * Runs each statement in order on one statement object. A failing statement stops the rest and
	 * propagates the exception.
	 */
	private static void sql(String... statements) throws Exception
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement())
		{
			for (String s : statements)
			{
				stmt.executeUpdate(s);
			}
		}
	}

	@Test
	public void chassisIdIsFoundByNameWhateverItsCase() throws Exception
	{
		// The padded, upper-case name still finds 'Laptop', so the lookup trims and ignores case.
		// The id comes back as text.
		assertEquals("9", ComputerGroupAssigner.getIdBasedOnChassisTypeInString(" LAPTOP "));
		// A name with no row gives null, not an empty string.
		assertNull(ComputerGroupAssigner.getIdBasedOnChassisTypeInString("Tablet"));
	}

	@Test
	public void activeServerIsPostgres()
	{
		assertEquals("postgres", ConnectionUtil.getActiveDBServer());
	}

	@Test
	public void singleValuesAndNameListsFollowTheGivenIds() throws Exception
	{
		DBUtilities db = DBUtilities.getInstance();
		assertEquals("Globex", db.getResultObject("SoftwareManufacturer", new Criteria(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"), 900102L, QueryConstants.EQUAL), "NAME"));
		// No row matches, so the lookup returns null.
		assertNull(db.getResultObject("SoftwareManufacturer", new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"), "Umbrella", QueryConstants.EQUAL), "NAME"));
		// Ids as the request gives them (text), one without a row: names come in the ids' order.
		Vector names = db.getResultVector("SoftwareManufacturer", null, "SWMANUFACTURERID", "NAME", new Vector<>(Arrays.asList("900103", "999", "900101")));
		// Id 999 has no row and is left out rather than leaving a null gap, and the names follow
		// the order of the ids given.
		assertEquals(Arrays.asList("Initech", "Acme"), names);
	}

	@Test
	public void countsAndValueRowsOfQueries() throws Exception
	{
		SelectQuery count = new SelectQueryImpl(Table.getTable("SoftwareManufacturer"));
		count.addSelectColumn(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID").count());
		count.setCriteria(new Criteria(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"), 900102L, QueryConstants.GREATER_EQUAL));
		// Ids 900102 and 900103 are at or above the bound, so the count is 2.
		assertEquals(2L, DButilities.getInstance().executeAndGetCountFromDB(count, 1));

		SelectQuery max = new SelectQueryImpl(Table.getTable("SoftwareManufacturer"));
		max.addSelectColumn(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID").maximum());
		max.setCriteria(new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"), "Nobody", QueryConstants.EQUAL));
		// MAX over no rows is SQL NULL, and the helper turns it into 0.
		assertEquals(0L, DButilities.getInstance().executeAndGetCountFromDB(max, 1));

		SelectQuery rows = new SelectQueryImpl(Table.getTable("ChassisTypes"));
		rows.addSelectColumn(Column.getColumn("ChassisTypes", "NAME"));
		rows.addSelectColumn(Column.getColumn("ChassisTypes", "WMIWINDOWSCHASSISID"));
		rows.setCriteria(new Criteria(Column.getColumn("ChassisTypes", "NAME"), "Desktop", QueryConstants.EQUAL));
		List<Object[]> values = DButilities.getInstance().executeAndGetValueFromDB(rows, false);
		assertEquals(1, values.size());
		// Each row is an Object array in select order, with the id column returned as a Long.
		assertEquals(Arrays.asList("Desktop", 3L), Arrays.asList(values.get(0)));
	}

	@Test
	public void updatesAndDeletesByCriteria() throws Exception
	{
		sql("INSERT INTO ChassisTypes (NAME, WMIWINDOWSCHASSISID) VALUES ('Rack', 1), ('Rack', 2), ('Tower', 7)");
		Criteria rack = new Criteria(Column.getColumn("ChassisTypes", "NAME"), "Rack", QueryConstants.EQUAL);
		// Both 'Rack' rows change to 23, and the helper returns the number of rows it updated.
		assertEquals(2, DBUtilities.getInstance().updateColumnStatus("ChassisTypes", "WMIWINDOWSCHASSISID", 23L, rack));
		// The same two rows are renamed, selected now by their new id.
		assertEquals(2, SDQueryExecutor.execUpdate("UPDATE ChassisTypes SET NAME = 'Main System Chassis' WHERE WMIWINDOWSCHASSISID = 23"));
		// The lower-case pattern must match 'Main System Chassis' for the delete to remove both
		// rows, so this criteria compares without case.
		Criteria moved = new Criteria(Column.getColumn("ChassisTypes", "NAME"), "main system*", QueryConstants.LIKE, false);
		DBUtilities.getInstance().deleteRecord(moved);

		SelectQuery left = new SelectQueryImpl(Table.getTable("ChassisTypes"));
		left.addSelectColumn(Column.getColumn("ChassisTypes", "WMIWINDOWSCHASSISID"));
		// Ids 1 and 2 no longer exist after the update, and 23 is gone after the delete, so only
		// 'Tower' (7) can remain.
		left.setCriteria(new Criteria(Column.getColumn("ChassisTypes", "WMIWINDOWSCHASSISID"), new Long[]{1L, 2L, 23L, 7L}, QueryConstants.IN));
		// The callback walks the result set and returns the id only when exactly one row came
		// back, otherwise null.
		Long tower = SDQueryExecutor.execQuery(left, ds -> {
			Long only = null;
			int n = 0;
			while (ds.next())
			{
				only = ds.getLong("WMIWINDOWSCHASSISID");
				n++;
			}
			return n == 1 ? only : null;
		});
		assertEquals(Long.valueOf(7L), tower);
	}
}
