/*
 * Part of the stand-in for the maker's persistence API: the Persistence bean over JDBC
 * (RelationalAPI connections; the thread's transaction connection while one is active).
 */
package com.adventnet.persistence.internal;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.SQLBuilder;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

public class PersistenceImpl implements Persistence
{
	private static final PersistenceImpl INSTANCE = new PersistenceImpl();
	private static final List<Consumer<OperationInfo>> LISTENERS = new CopyOnWriteArrayList<Consumer<OperationInfo>>();

	public static PersistenceImpl getInstance()
	{
		return INSTANCE;
	}

	private static DataAccessException error(String what, Exception e, String table)
	{
		return new DataAccessException(what + ": " + e.getMessage(), e, table);
	}

	public DataObject constructDataObject()
	{
		return new WritableDataObject();
	}

	private static final java.util.Set<String> AGGREGATES = java.util.Set.of("COUNT", "SUM", "MAX", "MIN");

	public DataObject get(SelectQuery query) throws DataAccessException
	{
		SQLBuilder sb = SQLBuilder.prepared();
		List<Column> cols = sb.selectColumns(query);
		String sql = sb.select(query);
		WritableDataObject dobj = new WritableDataObject();
		Map<String, LinkedHashMap<Object, Row>> byAlias = new LinkedHashMap<String, LinkedHashMap<Object, Row>>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			RelationalAPI.setParams(ps, sb.getParams());
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					Map<String, Map<String, Object>> values = new LinkedHashMap<String, Map<String, Object>>();
					for (int i = 0; i < cols.size(); i++)
					{
						Column col = cols.get(i);
						if ("DISTINCT".equals(col.getFunction()))
						{
							col = (Column) col.getFunctionArgs()[0];
						}
						// An aggregate over a table's column (COUNT, SUM, MAX, MIN) is kept in that column of the row,
						// as callers read it (by the column's name or index); a count as an Integer.
						boolean aggregate = col.getFunction() != null && AGGREGATES.contains(col.getFunction());
						if ((col.getFunction() == null || aggregate) && !(col instanceof DerivedColumn) && col.getTableAlias() != null && !"*".equals(col.getColumnName()))
						{
							Object value = rs.getObject(i + 1);
							if ("COUNT".equals(col.getFunction()) && value instanceof Long && (Long) value <= Integer.MAX_VALUE)
							{
								value = ((Long) value).intValue();
							}
							values.computeIfAbsent(col.getTableAlias().toLowerCase(Locale.ROOT), k -> new HashMap<String, Object>()).put(col.getColumnName().toUpperCase(Locale.ROOT), value);
						}
					}
					for (Map.Entry<String, Map<String, Object>> e : values.entrySet())
					{
						if (e.getValue().values().stream().allMatch(v -> v == null))
						{
							continue;
						}
						Table t = table(query, e.getKey());
						String alias = t.getTableAlias();
						Row row = Row.fromDatabase(t.getTableName(), alias, e.getValue());
						List<Object> pk = row.getPKValues();
						Object key = pk != null && row.getTableDefinition().getPrimaryKey().getColumnList().stream().allMatch(c -> e.getValue().containsKey(c)) ? pk : e.getValue();
						byAlias.computeIfAbsent(alias.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<Object, Row>()).putIfAbsent(key, row);
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw error("Query failed", e, null);
		}
		for (LinkedHashMap<Object, Row> rows : byAlias.values())
		{
			for (Row row : rows.values())
			{
				dobj.addStoredRow(row);
			}
		}
		return dobj;
	}

	/** The table of the query with the alias (in any case); the alias itself when none. */
	private static Table table(SelectQuery query, String alias)
	{
		for (Table t : query.getTableList())
		{
			if (t.getTableAlias().equalsIgnoreCase(alias))
			{
				return t;
			}
		}
		return Table.getTable(alias);
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		List<String> tables = criteriaTables(criteria, new ArrayList<String>(Collections.singletonList(tableName)));
		if (tables.size() > 1)
		{
			// criteria on other tables: those are joined to the table by their foreign keys
			return get(QueryConstructor.get(tables, criteria));
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	public DataObject get(List tableNames, Criteria criteria) throws DataAccessException
	{
		return get(QueryConstructor.get(tableNames, criteria));
	}

	public DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException
	{
		return get(QueryConstructor.getForPersonality(personalityName, criteria));
	}

	public DataObject get(String tableName, Row condition) throws DataAccessException
	{
		return get(tableName, criteria(condition));
	}

	public DataObject getForPersonality(String personalityName, Row condition) throws DataAccessException
	{
		return getForPersonality(personalityName, criteria(condition));
	}

	/** The tables a criteria names, added to tables (case-insensitively once each). */
	private static List<String> criteriaTables(Criteria criteria, List<String> tables)
	{
		if (criteria != null)
		{
			Column column = criteria.getColumn();
			String table = column == null ? null : column.getTableAlias();
			if (table != null && tables.stream().noneMatch(table::equalsIgnoreCase))
			{
				tables.add(table);
			}
			criteriaTables(criteria.getLeftCriteria(), tables);
			criteriaTables(criteria.getRightCriteria(), tables);
		}
		return tables;
	}

	/** Equality on every value set in the row. */
	private static Criteria criteria(Row condition)
	{
		Criteria criteria = null;
		for (Map.Entry<String, Object> e : condition.getValues().entrySet())
		{
			if (e.getValue() != null && !(e.getValue() instanceof UniqueValueHolder))
			{
				Criteria c = new Criteria(Column.getColumn(condition.getOriginalTableName(), e.getKey()), e.getValue(), Criteria.EQUAL);
				criteria = criteria == null ? c : criteria.and(c);
			}
		}
		return criteria;
	}

	public DataObject add(DataObject dataObject) throws DataAccessException
	{
		return write(dataObject);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException
	{
		return write(dataObject);
	}

	/** A connection and whether this call owns its transaction. */
	private interface Work<T>
	{
		T run(Connection conn) throws SQLException, DataAccessException;
	}

	private static <T> T inTransaction(Work<T> work, String table) throws DataAccessException
	{
		boolean own = TransactionManagerImpl.getInstance().getTransactionConnection() == null;
		try (Connection conn = RelationalAPI.getInstance().getConnection())
		{
			if (own)
			{
				conn.setAutoCommit(false);
			}
			try
			{
				T result = work.run(conn);
				if (own)
				{
					conn.commit();
				}
				return result;
			}
			catch (SQLException | DataAccessException | RuntimeException e)
			{
				if (own)
				{
					conn.rollback();
				}
				throw e;
			}
		}
		catch (SQLException e)
		{
			throw error("Write failed", e, table);
		}
	}

	private DataObject write(DataObject dataObject) throws DataAccessException
	{
		List<?> ops = dataObject.getOperations();
		if (ops.isEmpty())
		{
			return dataObject;
		}
		inTransaction(conn -> {
			IdentityHashMap<Row, Boolean> pendingInserts = new IdentityHashMap<Row, Boolean>();
			for (Object o : ops)
			{
				ActionInfo ai = (ActionInfo) o;
				if (ai.getOperation() == Row.INSERT)
				{
					pendingInserts.put(ai.getValue(), Boolean.TRUE);
				}
			}
			for (Object o : ops)
			{
				ActionInfo ai = (ActionInfo) o;
				switch (ai.getOperation())
				{
					case Row.INSERT:
						insert(conn, ai.getValue(), pendingInserts);
						break;
					case Row.UPDATE:
						for (Object v : ai.getValue().getValues().values())
						{
							if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getOwner() != null && pendingInserts.containsKey(((UniqueValueHolder) v).getOwner()))
							{
								insert(conn, ((UniqueValueHolder) v).getOwner(), pendingInserts);
							}
						}
						updateRow(conn, ai.getValue());
						break;
					default:
						deleteRow(conn, ai.getValue());
						break;
				}
			}
			return null;
		}, null);
		List<String> tables = new ArrayList<String>();
		for (Object o : ops)
		{
			tables.add(((ActionInfo) o).getValue().getOriginalTableName());
		}
		invalidate(tables);
		if (!LISTENERS.isEmpty())
		{
			notifyWritten(new OperationInfo((DataObject) dataObject.clone()));
		}
		if (dataObject instanceof WritableDataObject)
		{
			((WritableDataObject) dataObject).clearOperations();
		}
		return dataObject;
	}

	/**
	 * Registers a receiver of every DataObject written (its operations, original values and
	 * generated keys), called after the commit of the thread's transaction or at once without one.
	 */
	public static void addOperationListener(Consumer<OperationInfo> listener)
	{
		LISTENERS.add(listener);
	}

	private static void notifyWritten(OperationInfo info) throws DataAccessException
	{
		try
		{
			Transaction tx = TransactionManagerImpl.getInstance().getTransaction();
			if (tx == null)
			{
				LISTENERS.forEach(l -> l.accept(info));
				return;
			}
			tx.registerSynchronization(new Synchronization()
			{
				public void beforeCompletion()
				{
				}

				public void afterCompletion(int status)
				{
					if (status == Status.STATUS_COMMITTED)
					{
						LISTENERS.forEach(l -> l.accept(info));
					}
				}
			});
		}
		catch (javax.transaction.SystemException | javax.transaction.RollbackException e)
		{
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/** Inserts the row after the pending rows whose generated keys it refers to. */
	private void insert(Connection conn, Row row, IdentityHashMap<Row, Boolean> pending) throws SQLException, DataAccessException
	{
		if (pending.remove(row) == null)
		{
			return;
		}
		List<String> cols = new ArrayList<String>();
		List<Object> params = new ArrayList<Object>();
		List<UniqueValueHolder> own = new ArrayList<UniqueValueHolder>();
		for (Object c : row.getColumns())
		{
			String col = (String) c;
			Object v = row.getValues().get(col);
			if (v instanceof UniqueValueHolder)
			{
				UniqueValueHolder h = (UniqueValueHolder) v;
				if (h.getOwner() == row)
				{
					if (h.getValue() == null)
					{
						own.add(h);
						continue;
					}
				}
				else if (h.getValue() == null)
				{
					if (h.getOwner() != null && pending.containsKey(h.getOwner()))
					{
						insert(conn, h.getOwner(), pending);
					}
					if (h.getValue() == null)
					{
						throw new DataAccessException("The generated value of " + h + " referred to by " + row.getTableName() + "." + col + " is not known", null, row.getOriginalTableName());
					}
				}
				v = h.getValue();
			}
			if (v != null)
			{
				cols.add(SQLBuilder.name(col));
				params.add(v);
			}
		}
		String table = row.getOriginalTableName();
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table);
		if (cols.isEmpty())
		{
			sql.append(" DEFAULT VALUES");
		}
		else
		{
			sql.append(" (").append(String.join(", ", cols)).append(") VALUES (").append(String.join(", ", Collections.nCopies(cols.size(), "?"))).append(')');
		}
		sql.append(" RETURNING *");
		try (PreparedStatement ps = conn.prepareStatement(sql.toString()))
		{
			RelationalAPI.setParams(ps, params);
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					String col = md.getColumnName(i).toUpperCase(Locale.ROOT);
					Object v = rs.getObject(i);
					Object old = row.getValues().get(col);
					if (old instanceof UniqueValueHolder && ((UniqueValueHolder) old).getOwner() == row)
					{
						((UniqueValueHolder) old).setValue(v);
					}
					else if (old == null)
					{
						row.getValues().put(col, v);
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw error("Insert into " + table + " failed", e, table);
		}
	}

	/** WHERE on the primary key (as read), or on every value read when the table has none. */
	private static String whereRow(Row row, List<Object> params)
	{
		TableDefinition td = row.getTableDefinition();
		List<?> keyCols = td == null ? Collections.emptyList() : td.getPrimaryKey().getColumnList();
		if (keyCols.isEmpty())
		{
			keyCols = row.getColumns();
		}
		List<String> conds = new ArrayList<String>();
		for (Object c : keyCols)
		{
			String col = (String) c;
			Object v = row.isStored() ? row.getOriginalValue(col) : row.get(col);
			if (v instanceof UniqueValueHolder)
			{
				v = ((UniqueValueHolder) v).getValue();
			}
			if (v == null)
			{
				conds.add(SQLBuilder.name(col) + " IS NULL");
			}
			else
			{
				conds.add(SQLBuilder.name(col) + " = ?");
				params.add(v);
			}
		}
		return String.join(" AND ", conds);
	}

	private void updateRow(Connection conn, Row row) throws DataAccessException
	{
		if (row.getChangedColumns().isEmpty())
		{
			return;
		}
		List<String> sets = new ArrayList<String>();
		List<Object> params = new ArrayList<Object>();
		for (String col : row.getChangedColumns())
		{
			sets.add(SQLBuilder.name(col) + " = ?");
			Object v = row.getValues().get(col);
			params.add(v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v);
		}
		String table = row.getOriginalTableName();
		String sql = "UPDATE " + table + " SET " + String.join(", ", sets) + " WHERE " + whereRow(row, params);
		execute(conn, sql, params, table);
	}

	private void deleteRow(Connection conn, Row row) throws DataAccessException
	{
		List<Object> params = new ArrayList<Object>();
		String table = row.getOriginalTableName();
		execute(conn, "DELETE FROM " + table + " WHERE " + whereRow(row, params), params, table);
	}

	private static int execute(Connection conn, String sql, List<Object> params, String table) throws DataAccessException
	{
		try (PreparedStatement ps = conn.prepareStatement(sql))
		{
			RelationalAPI.setParams(ps, params);
			return ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw error("Statement on " + table + " failed", e, table);
		}
	}

	private static int execute(String sql, List<Object> params, String table) throws DataAccessException
	{
		int count = inTransaction(conn -> execute(conn, sql, params, table), table);
		invalidate(Collections.singletonList(table));
		return count;
	}

	/** Cached values read from written tables are dropped. */
	private static void invalidate(List<String> tables)
	{
		CacheManager.getCacheRepository().removeCachedData(tables);
	}

	public int update(UpdateQuery query) throws DataAccessException
	{
		SQLBuilder sb = SQLBuilder.prepared();
		return execute(sb.update(query), sb.getParams(), query.getTableName());
	}

	public int add(InsertQueryImpl query) throws DataAccessException
	{
		SQLBuilder sb = SQLBuilder.prepared();
		return execute(sb.insert(query), sb.getParams(), query.getTableName());
	}

	public int delete(Criteria criteria) throws DataAccessException
	{
		Criteria leaf = criteria;
		while (leaf.getOperator() != null)
		{
			leaf = leaf.getLeftCriteria();
		}
		String table = leaf.getColumn().getTableAlias();
		SQLBuilder sb = SQLBuilder.prepared();
		return execute(sb.delete(table, Collections.emptyList(), criteria), sb.getParams(), table);
	}

	public int delete(Row row) throws DataAccessException
	{
		invalidate(Collections.singletonList(row.getOriginalTableName()));
		return inTransaction(conn -> {
			List<Object> params = new ArrayList<Object>();
			String table = row.getOriginalTableName();
			return execute(conn, "DELETE FROM " + table + " WHERE " + whereRow(row, params), params, table);
		}, row.getOriginalTableName());
	}

	public int delete(DeleteQuery query) throws DataAccessException
	{
		SQLBuilder sb = SQLBuilder.prepared();
		return execute(sb.delete(query), sb.getParams(), query.getTableName());
	}

	public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException
	{
		for (Object o : dataObject.getOperations())
		{
			Row row = ((ActionInfo) o).getValue();
			for (Object v : row.getValues().values())
			{
				if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getOwner() == row && ((UniqueValueHolder) v).getValue() == null)
				{
					UniqueValueHolder h = (UniqueValueHolder) v;
					String table = row.getOriginalTableName();
					try (Connection conn = RelationalAPI.getInstance().getConnection();
						PreparedStatement ps = conn.prepareStatement("SELECT nextval(pg_get_serial_sequence(?, ?))"))
					{
						ps.setString(1, table.toLowerCase(Locale.ROOT));
						ps.setString(2, h.getColumnName().toLowerCase(Locale.ROOT));
						try (ResultSet rs = ps.executeQuery())
						{
							rs.next();
							h.setValue(rs.getLong(1));
						}
					}
					catch (SQLException e)
					{
						throw error("Cannot generate " + table + "." + h.getColumnName(), e, table);
					}
				}
			}
		}
		return dataObject;
	}
}
