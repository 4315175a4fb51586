/*
 * Tests the query layer against a seeded PostgreSQL test database. Each criteria case runs twice:
 * once translated to SQL, and once evaluated in memory over rows already fetched. Other tests
 * check aliased joins, sorting with ranges, GROUP BY with HAVING, and the exact SELECT text
 * produced. The expected results fit seed parents Alpha (QTY 5, ACTIVE true), beta (QTY 10, ACTIVE
 * false) and Gamma (no QTY, ACTIVE true). The children go two to PID 1 and one, labelled z, to PID
 * 3. setUp must run first, since every test reads the seeded rows.
 */
package com.adventnet.ds.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DsTestDb;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import org.junit.BeforeClass;
import org.junit.Test;

/** SelectQuery to SQL on PostgreSQL, and the same criteria evaluated in memory. */
public class QueryTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		DsTestDb.init();
		DsTestDb.seed();
	}

	private static Column name()
	{
		return Column.getColumn("DsTestParent", "NAME");
	}

	private static Column qty()
	{
		return Column.getColumn("DsTestParent", "QTY");
	}

	private static List<String> names(Iterator<?> rows)
	{
		List<String> names = new ArrayList<String>();
		while (rows.hasNext())
		{
			names.add(((Row) rows.next()).getString("NAME"));
		}
		return names;
	}

	/**
	 * Results are compared as sorted sets, so row order is ignored, and an empty expected string
	 * means no rows match.
	 */
	private static void check(String expected, Criteria c) throws Exception
	{
		TreeSet<String> want = new TreeSet<String>(expected.isEmpty() ? new ArrayList<String>() : Arrays.asList(expected.split(",")));
		assertEquals("SQL " + c, want, new TreeSet<String>(names(DataAccess.get("DsTestParent", c).getRows("DsTestParent"))));
		// A second fetch of every row, filtered in memory, checks that the in-memory evaluator
		// agrees with SQL for the same criteria.
		DataObject all = DataAccess.get("DsTestParent", (Criteria) null);
		assertEquals("memory " + c, want, new TreeSet<String>(names(all.getRows("DsTestParent", c))));
	}

	@Test
	public void comparatorsAndCaseFlagInSqlAndInMemory() throws Exception
	{
		check("Alpha", new Criteria(name(), "Alpha", QueryConstants.EQUAL));
		// EQUAL is case-sensitive by default; the false flag on the next line turns that off.
		check("", new Criteria(name(), "alpha", QueryConstants.EQUAL));
		check("Alpha", new Criteria(name(), "alpha", QueryConstants.EQUAL, false));
		check("beta,Gamma", new Criteria(name(), "Alpha", QueryConstants.NOT_EQUAL));
		// A null value with NOT_EQUAL matches non-null values, and with EQUAL it matches nulls, as
		// the next check shows.
		check("Alpha,beta", new Criteria(qty(), null, QueryConstants.NOT_EQUAL));
		check("Gamma", new Criteria(qty(), null, QueryConstants.EQUAL));
		// '*' is the wildcard in LIKE patterns.
		check("Gamma", new Criteria(name(), "*amm*", QueryConstants.LIKE));
		check("", new Criteria(name(), "g*", QueryConstants.LIKE));
		check("Gamma", new Criteria(name(), "g*", QueryConstants.LIKE, false));
		check("Alpha,Gamma", new Criteria(name(), "*et*", QueryConstants.NOT_LIKE));
		check("Alpha,beta", new Criteria(qty(), 5L, QueryConstants.GREATER_EQUAL));
		check("beta", new Criteria(qty(), 5L, QueryConstants.GREATER_THAN));
		check("Alpha", new Criteria(qty(), 5L, QueryConstants.LESS_EQUAL));
		check("Alpha", new Criteria(qty(), 10L, QueryConstants.LESS_THAN));
		check("Alpha,beta", new Criteria(qty(), new Long[] { 5L, 10L }, QueryConstants.IN));
		// An empty IN list matches no rows rather than failing.
		check("", new Criteria(qty(), new Long[0], QueryConstants.IN));
		// Gamma's null QTY is excluded by NOT_IN, just as SQL null comparison excludes it.
		check("beta", new Criteria(qty(), new Long[] { 5L }, QueryConstants.NOT_IN));
		check("beta,Gamma", new Criteria(name(), new String[] { "BETA", "gamma" }, QueryConstants.IN, false));
		check("Alpha,Gamma", new Criteria(Column.getColumn("DsTestParent", "ACTIVE"), true, QueryConstants.EQUAL));
		check("Alpha", new Criteria(name(), "Al", QueryConstants.STARTS_WITH));
		check("beta", new Criteria(name(), "et", QueryConstants.CONTAINS));
		check("Gamma", new Criteria(name(), "ma", QueryConstants.ENDS_WITH));
		// BETWEEN includes both ends: QTY 5 and QTY 10 both match.
		check("Alpha,beta", new Criteria(qty(), new Long[] { 5L, 10L }, QueryConstants.BETWEEN));
		check("Alpha,Gamma", new Criteria(qty(), 5L, QueryConstants.EQUAL).or(name(), "Gamma", QueryConstants.EQUAL));
		check("Alpha", new Criteria(qty(), 5L, QueryConstants.EQUAL).and(name(), "Gamma", QueryConstants.NOT_EQUAL));
		SelectQuery sub = new SelectQueryImpl(Table.getTable("DsTestChild"));
		sub.addSelectColumn(Column.getColumn("DsTestChild", "PID"));
		sub.setCriteria(new Criteria(Column.getColumn("DsTestChild", "LABEL"), "z", QueryConstants.EQUAL));
		// The subquery selects the PID of the child labelled z, which is 3, so IN matches only
		// Gamma.
		check("Gamma", new Criteria(Column.getColumn("DsTestParent", "PID"), new DerivedColumn("PID", sub), QueryConstants.IN));
		check("Alpha,beta", new Criteria(Column.getColumn("DsTestParent", "PID"), new DerivedColumn("PID", sub), QueryConstants.NOT_IN));
	}

	/**
	 * The child table is joined under the alias "c", so its rows are filed under that name in the
	 * result.
	 */
	private static SelectQuery parentsWithChildren(int joinType)
	{
		SelectQuery q = new SelectQueryImpl(Table.getTable("DsTestParent"));
		q.addSelectColumn(Column.getColumn("DsTestParent", "*"));
		q.addSelectColumn(Column.getColumn("c", "*"));
		q.addJoin(new Join("DsTestParent", "DsTestChild", new String[] { "PID" }, new String[] { "PID" }, "DsTestParent", "c", joinType));
		q.addSortColumn(new SortColumn(Column.getColumn("DsTestParent", "PID"), true));
		return q;
	}

	@Test
	public void leftAndInnerJoinsFillOneRowPerKey() throws Exception
	{
		DataObject left = DataAccess.get(parentsWithChildren(Join.LEFT_JOIN));
		assertEquals(Arrays.asList("Alpha", "beta", "Gamma"), names(left.getRows("DsTestParent")));
		// Alpha's two children and Gamma's one child give three child rows; beta has no children
		// and adds none.
		assertEquals(3, left.size("c"));
		Row child = left.getRow("c", new Criteria(Column.getColumn("c", "LABEL"), "z", QueryConstants.EQUAL));
		assertEquals("c", child.getTableName());
		assertEquals("DsTestChild", child.getOriginalTableName());
		DataObject inner = DataAccess.get(parentsWithChildren(Join.INNER_JOIN));
		// The lowercase name still finds the table's rows, so table-name lookup here does not
		// depend on case.
		assertEquals(Arrays.asList("Alpha", "Gamma"), names(inner.getRows("dstestparent")));
		Join join = new Join("DsTestParent", "c", new String[] { "PID" }, new String[] { "PID" }, Join.LEFT_JOIN);
		// This joins the fetched rows in memory through the alias; only Alpha has a child labelled
		// y.
		assertEquals(Arrays.asList("Alpha"), names(left.getRows("DsTestParent", new Criteria(Column.getColumn("c", "LABEL"), "y", QueryConstants.EQUAL), join)));
	}

	@Test
	public void sortAndRange() throws Exception
	{
		SelectQuery q = new SelectQueryImpl(Table.getTable("DsTestParent"));
		q.addSelectColumn(Column.getColumn("DsTestParent", "*"));
		q.addSortColumn(new SortColumn(name(), false, false, false));
		// A case-sensitive descending sort would put lowercase "beta" first, so this order shows
		// the sort runs case-insensitive.
		assertEquals(Arrays.asList("Gamma", "beta", "Alpha"), names(DataAccess.get(q).getRows("DsTestParent")));
		q.setRange(new Range(1, 2));
		// Range start 1 and start 0, on the next lines, both mean the first row.
		assertEquals(Arrays.asList("Gamma", "beta"), names(DataAccess.get(q).getRows("DsTestParent")));
		q.setRange(new Range(0, 1));
		assertEquals(Arrays.asList("Gamma"), names(DataAccess.get(q).getRows("DsTestParent")));
		q.setRange(new Range(3, 5));
		// Start 3 is the third row, and a count beyond the end returns only the rows that exist.
		assertEquals(Arrays.asList("Alpha"), names(DataAccess.get(q).getRows("DsTestParent")));
		q.setRange(new Range(1, 0));
		// A count of 0 applies no limit, so all three rows return.
		assertEquals(3, DataAccess.get(q).size("DsTestParent"));
	}

	@Test
	public void groupByWithCountAndHaving() throws Exception
	{
		SelectQuery q = new SelectQueryImpl(Table.getTable("DsTestChild"));
		Column pid = Column.getColumn("DsTestChild", "PID");
		Column count = Column.getColumn("DsTestChild", "CID").count();
		count.setColumnAlias("CHILDREN");
		q.addSelectColumn(pid);
		q.addSelectColumn(count);
		q.setGroupByClause(new GroupByClause(Arrays.asList(pid)));
		Map<Long, Long> counts = new TreeMap<Long, Long>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(q, conn))
		{
			while (ds.next())
			{
				counts.put(ds.getLong("PID"), ds.getLong("CHILDREN"));
			}
		}
		// PID 1 has two children and PID 3 has one.
		assertEquals("{1=2, 3=1}", counts.toString());
		// HAVING keeps only the groups with more than one child, which is PID 1.
		q.setGroupByClause(new GroupByClause(Arrays.asList(pid), new Criteria(Column.getColumn("DsTestChild", "CID").count(), 1L, QueryConstants.GREATER_THAN)));
		String sql = RelationalAPI.getInstance().getSelectSQL(q);
		assertTrue(sql, sql.startsWith("SELECT DsTestChild.PID \"PID\", COUNT(DsTestChild.CID) \"CHILDREN\" FROM DsTestChild GROUP BY DsTestChild.PID HAVING COUNT(DsTestChild.CID) > 1"));
		try (Connection conn = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(q, conn))
		{
			assertTrue(ds.next());
			// Index 1 reads the first selected column, which is PID.
			assertEquals(Long.valueOf(1), ds.getLong(1));
			assertTrue(!ds.next());
		}
	}

	@Test
	public void selectSqlHasTheFormCallersSplit() throws Exception
	{
		SelectQuery q = new SelectQueryImpl(Table.getTable("DsTestParent"));
		q.addSelectColumn(Column.getColumn("DsTestParent", "NAME", "Title"));
		q.setCriteria(new Criteria(name(), "O'Hara", QueryConstants.EQUAL));
		// Callers split the SQL at " WHERE ", so the column alias must be quoted and the single
		// quote in the value doubled.
		String[] parts = RelationalAPI.getInstance().getSelectSQL(q).split(" WHERE ");
		assertEquals("SELECT DsTestParent.NAME \"Title\" FROM DsTestParent", parts[0]);
		assertEquals("DsTestParent.NAME = 'O''Hara'", parts[1]);
		// A query with no range set has a null range, not a default one.
		assertNull(q.getRange());
	}
}
