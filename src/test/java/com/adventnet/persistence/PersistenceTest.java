/*
 * Exercises the data layer against the tables DsTestDb builds: they are created once per class and
 * reseeded before each test, so generated keys and counts in the assertions are fixed. Writes go
 * through the Persistence bean or DataAccess, and count checks the result with plain SQL through
 * RelationalAPI. The last test builds a DataObject in memory only and never touches the database.
 */
package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import javax.transaction.Status;
import javax.transaction.TransactionManager;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** DataObject writes, generated keys, queries by criteria, transactions and metadata on PostgreSQL. */
public class PersistenceTest
{
	private final Persistence persistence;

	public PersistenceTest() throws Exception
	{
		// JUnit makes a new instance per test, so this lookup runs before every test.
		persistence = (Persistence) BeanUtil.lookup("Persistence");
	}

	@BeforeClass
	public static void setUpClass() throws Exception
	{
		DsTestDb.init();
	}

	@Before
	public void setUp() throws Exception
	{
		DsTestDb.seed();
	}

	/**
	 * Returns the first column of the first row as a long, for COUNT(*) and for single values such
	 * as QTY alike; the query must return at least one row, as the result of rs.next() is not
	 * checked.
	 */
	private static long count(String sql) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			rs.next();
			return rs.getLong(1);
		}
	}

	private static Criteria byName(String name)
	{
		return new Criteria(Column.getColumn("DsTestParent", "NAME"), name, QueryConstants.EQUAL);
	}

	@Test
	public void generatedKeysAreCarriedToReferringRows() throws Exception
	{
		DataObject dobj = persistence.constructDataObject();
		// The parent gets no PID; the value read from it at the next step is what the child holds
		// until the write, and afterwards the test expects the child to carry the generated key.
		Row parent = new Row("DsTestParent");
		parent.set("NAME", "Delta");
		Row child = new Row("DsTestChild");
		child.set("PID", parent.get("PID"));
		child.set("LABEL", "d1");
		// The child is added before its parent, so the write has to order the inserts by
		// reference, not by the order rows were added.
		dobj.addRow(child);
		dobj.addRow(parent);
		persistence.add(dobj);
		Long pid = (Long) dobj.getFirstValue("DsTestParent", "PID");
		// The seed used ids 1 to 3, so the first generated PID is 4.
		assertEquals(Long.valueOf(4), pid);
		assertEquals(pid, child.get("PID"));
		assertEquals(1, count("SELECT COUNT(*) FROM DsTestChild WHERE PID = 4 AND LABEL = 'd1'"));
		// A successful add leaves no pending operations in the DataObject.
		assertTrue(dobj.getOperations().isEmpty());
	}

	@Test
	public void unresolvedKeyOfAnotherDataObjectFailsTheWholeWrite() throws Exception
	{
		// This parent is never added to any DataObject, so the child's PID can't be resolved; the
		// add must fail, and the row Epsilon from the same call must not remain.
		Row parent = new Row("DsTestParent");
		DataObject dobj = persistence.constructDataObject();
		Row other = new Row("DsTestParent");
		other.set("NAME", "Epsilon");
		dobj.addRow(other);
		Row child = new Row("DsTestChild");
		child.set("PID", parent.get("PID"));
		dobj.addRow(child);
		try
		{
			persistence.add(dobj);
			fail();
		}
		catch (DataAccessException e)
		{
			assertEquals(0, count("SELECT COUNT(*) FROM DsTestParent WHERE NAME = 'Epsilon'"));
		}
	}

	@Test
	public void changesRecordedInADataObjectAreWritten() throws Exception
	{
		// A null criteria fetches every row of the table.
		DataObject dobj = persistence.get("DsTestParent", (Criteria) null);
		Row alpha = dobj.getRow("DsTestParent", byName("Alpha"));
		// The value is given as a String while QTY is BIGINT; the count at the end reads it back
		// as 7.
		alpha.set("QTY", "7");
		dobj.updateRow(alpha);
		// The original Long 5 is kept until the write.
		assertEquals(Long.valueOf(5), alpha.getOriginalValue("QTY"));
		// Column indices count from 1 in table order PID, NAME, QTY, ACTIVE, so 3 is QTY and
		// get(2) is NAME.
		assertEquals(Arrays.asList(3), alpha.getChangedColumnIndices());
		assertEquals("Alpha", alpha.get(2));
		dobj.deleteRow(dobj.getRow("DsTestParent", byName("beta")));
		// Operations are recorded in the order of the calls.
		assertEquals(Arrays.asList(Row.UPDATE, Row.DELETE), Arrays.asList(dobj.getOperations().get(0).getOperation(), dobj.getOperations().get(1).getOperation()));
		persistence.update(dobj);
		assertEquals(7, count("SELECT QTY FROM DsTestParent WHERE NAME = 'Alpha'"));
		assertEquals(0, count("SELECT COUNT(*) FROM DsTestParent WHERE NAME = 'beta'"));

		DataObject fresh = persistence.get("DsTestParent", (Criteria) null);
		// Cloned so that fresh keeps its own unchanged row until updateRow; before that, the diff
		// against dobj, which now matches the database, finds no operation.
		Row gamma = fresh.getRow("DsTestParent", byName("Gamma")).clone();
		gamma.set("QTY", 3L);
		DataObject diff = dobj.diff(fresh);
		assertEquals(0, diff.getOperations().size());
		fresh.updateRow(gamma);
		// After the update is recorded in fresh, the diff carries the new QTY of 3.
		assertEquals(Long.valueOf(3), dobj.diff(fresh).getFirstValue("DsTestParent", "QTY"));
	}

	@Test
	public void updateAndDeleteByCriteria() throws Exception
	{
		UpdateQuery uq = new UpdateQueryImpl("DsTestParent");
		uq.setUpdateColumn("QTY", 42L);
		// Values of differing types are both accepted: a Long for QTY and the String "false" for
		// the boolean column.
		uq.setUpdateColumn("ACTIVE", "false");
		// The fourth argument false makes the match ignore case, so ALPHA and BETA find Alpha and
		// beta: 2 rows.
		uq.setCriteria(new Criteria(Column.getColumn("DsTestParent", "NAME"), new String[] { "ALPHA", "BETA" }, QueryConstants.IN, false));
		assertEquals(2, persistence.update(uq));
		assertEquals(2, count("SELECT COUNT(*) FROM DsTestParent WHERE QTY = 42 AND NOT ACTIVE"));

		DeleteQueryImpl dq = new DeleteQueryImpl("DsTestChild");
		// The criteria names a parent column, so the join to DsTestParent is what selects
		// children; Alpha's children x and y are deleted.
		dq.addJoin(new com.adventnet.ds.query.Join("DsTestChild", "DsTestParent", new String[] { "PID" }, new String[] { "PID" }, 2));
		dq.setCriteria(byName("Alpha"));
		assertEquals(2, DeleteUtil.executeDelete(dq));
		// beta now has QTY 42, so both conditions hold for beta only; afterwards Alpha and Gamma
		// remain with the single child z.
		assertEquals(1, DataAccess.delete(new Criteria(Column.getColumn("DsTestParent", "QTY"), 10L, QueryConstants.GREATER_EQUAL).and(byName("beta"))));
		assertEquals(1, count("SELECT COUNT(*) FROM DsTestChild"));
		assertEquals(2, count("SELECT COUNT(*) FROM DsTestParent"));
	}

	@Test
	public void rolledBackTransactionUndoesItsWrites() throws Exception
	{
		// The test expects every write below, made through Persistence, DataAccess and a plain
		// JDBC connection, to join this transaction, because one rollback must undo all of them.
		TransactionManager tm = DataAccess.getTransactionManager();
		tm.begin();
		try
		{
			DataObject dobj = persistence.constructDataObject();
			Row row = new Row("DsTestParent");
			row.set("NAME", "Zeta");
			dobj.addRow(row);
			persistence.add(dobj);
			DataAccess.delete(byName("Alpha"));
			try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement())
			{
				st.executeUpdate("UPDATE DsTestParent SET QTY = 1");
			}
			assertEquals(Status.STATUS_ACTIVE, tm.getTransaction().getStatus());
			// Alpha deleted leaves beta, Gamma and Zeta, all with QTY 1: the separate count
			// connection sees the uncommitted writes, so it shares the transaction.
			assertEquals(3, count("SELECT COUNT(*) FROM DsTestParent WHERE QTY = 1"));
		}
		finally
		{
			tm.rollback();
		}
		// After rollback no transaction is bound to the thread any more.
		assertNull(tm.getTransaction());
		assertEquals(0, count("SELECT COUNT(*) FROM DsTestParent WHERE NAME = 'Zeta' OR QTY = 1"));
		assertEquals(1, count("SELECT COUNT(*) FROM DsTestParent WHERE NAME = 'Alpha'"));
	}

	@Test
	public void metadataIsReadLiveAndCaseInsensitive() throws Exception
	{
		// A mixed-case table name still resolves, read from the live schema.
		TableDefinition td = MetaDataUtil.getTableDefinitionByName("dstestPARENT");
		assertEquals(Arrays.asList("PID", "NAME", "QTY", "ACTIVE"), td.getColumnNames());
		assertEquals(Arrays.asList("PID"), td.getPrimaryKey().getColumnList());
		// Column names are matched without case too; VARCHAR(100) gives the maximum length of 100.
		assertEquals("BIGINT", td.getColumnDefinitionByName("qty").getDataType());
		assertEquals(100, td.getColumnDefinitionByName("NAME").getMaxLength());
		// An unknown table gives null instead of an exception.
		assertNull(MetaDataUtil.getTableDefinitionByName("DsTestMissing"));
		assertNotNull(QueryConstructor.getSuitableFK("DsTestParent", "DsTestChild"));
		// Criteria on the parent also select the joined children: Alpha's two.
		DataObject both = persistence.get(Arrays.asList("DsTestParent", "DsTestChild"), byName("Alpha"));
		assertEquals(2, both.size("DsTestChild"));
		assertFalse(both.containsTable("DsTestMissing"));
	}

	/**
	 * Values alternate column name and value; an odd number of values fails with an index out of
	 * bounds.
	 */
	private static Row row(DataObject d, String table, Object... values) throws Exception
	{
		Row r = new Row(table);
		for (int i = 0; i < values.length; i += 2)
		{
			r.set((String) values[i], values[i + 1]);
		}
		d.addRow(r);
		return r;
	}

	@Test
	public void rowsOfAnotherTableAreThoseJoinedToIt() throws Exception
	{
		// Built only in memory: nothing here reaches the database.
		DataObject d = new WritableDataObject();
		Row p1 = row(d, "DsTestParent", "PID", 1L);
		Row p2 = row(d, "DsTestParent", "PID", 2L);
		row(d, "DsTestChild", "CID", 1L, "PID", 1L);
		row(d, "DsTestChild", "CID", 2L, "PID", 1L);
		Row c3 = row(d, "DsTestChild", "CID", 3L, "PID", 2L);
		Row note = row(d, "DsTestNote", "NID", 1L, "CID", 3L);
		// Children are found by matching their PID to p1's PID, in the order they were added.
		Iterator children = d.getRows("DsTestChild", p1);
		assertEquals(1L, ((Row) children.next()).get("CID"));
		assertEquals(2L, ((Row) children.next()).get("CID"));
		assertFalse(children.hasNext());
		// Lookups go both ways along a reference; for DsTestNote, whose CID has no REFERENCES
		// clause, the test still expects the note and child to be related both ways.
		assertTrue(p2 == d.getRow("DsTestParent", c3));
		assertTrue(note == d.getRow("DsTestNote", c3));
		assertTrue(c3 == d.getRow("DsTestChild", note));
		try
		{
			// Notes and parents are not directly related, so the lookup throws instead of
			// returning null.
			d.getRow("DsTestNote", p1);
			fail("no relation");
		}
		catch (DataAccessException e)
		{
		}
	}
}
