/*
 * Stand-in for the maker's persistence API (com.adventnet.persistence.WritableDataObject): the
 * DataObject implementation. Table names are matched case-insensitively.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.CriteriaMatcher;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Rows are kept per lower-cased table alias in insertion order, and every change is an ActionInfo
 * in operations, matched to its row by identity. addRow records an insert. updateRow copies the
 * changed columns onto the held row with the same primary key and records one update unless an
 * insert or update is already pending; with no such row it falls back to updateBlindly. deleteRow
 * drops a pending insert's records instead of recording a delete. Stored rows changed by Row.set
 * are recorded as updates only when getOperations or getUpdatedRows runs, and clearOperations
 * marks every row stored.
 */
public class WritableDataObject implements DataObject
{
	private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
	private ArrayList<ActionInfo> operations = new ArrayList<ActionInfo>();

	private static String key(String tableName)
	{
		return tableName.toLowerCase(Locale.ROOT);
	}

	private List<Row> rows(String tableName)
	{
		List<Row> list = tables.get(key(tableName));
		return list == null ? new ArrayList<Row>() : list;
	}

	public boolean containsTable(String tableName)
	{
		return tableName != null && !rows(tableName).isEmpty();
	}

	public boolean isEmpty()
	{
		for (List<Row> list : tables.values())
		{
			if (!list.isEmpty())
			{
				return false;
			}
		}
		return true;
	}

	/** Rows of the table; -1 when the DataObject never held the table. */
	public int size(String tableName)
	{
		List<Row> list = tables.get(key(tableName));
		return list == null ? -1 : list.size();
	}

	public List<String> getTableNames()
	{
		List<String> names = new ArrayList<String>();
		for (List<Row> list : tables.values())
		{
			if (!list.isEmpty())
			{
				names.add(list.get(0).getTableName());
			}
		}
		return names;
	}

	public Iterator getRows(String tableName)
	{
		return new ArrayList<Row>(rows(tableName)).iterator();
	}

	private List<Row> matching(String tableName, Criteria criteria)
	{
		List<Row> result = new ArrayList<Row>();
		for (Row row : rows(tableName))
		{
			if (criteria == null || CriteriaMatcher.matches(criteria, row))
			{
				result.add(row);
			}
		}
		return result;
	}

	/**
	 * Rows like the condition (its non-null values); for a row of another table, the rows joined to
	 * it by the foreign key between the tables.
	 */
	private List<Row> matching(String tableName, Row condition) throws DataAccessException
	{
		List<Row> result = new ArrayList<Row>();
		if (!condition.getTableName().equalsIgnoreCase(tableName))
		{
			String[][] cols = joinColumns(tableName, condition.getOriginalTableName());
			for (Row row : rows(tableName))
			{
				boolean same = true;
				for (int i = 0; i < cols[0].length && same; i++)
				{
					same = condition.get(cols[1][i]) != null && condition.get(cols[1][i]).equals(row.get(cols[0][i]));
				}
				if (same)
				{
					result.add(row);
				}
			}
			return result;
		}
		for (Row row : rows(tableName))
		{
			boolean same = true;
			for (Map.Entry<String, Object> e : condition.getValues().entrySet())
			{
				if (e.getValue() != null && !(e.getValue() instanceof com.adventnet.persistence.internal.UniqueValueHolder) && !Objects.equals(row.get(e.getKey()), condition.get(e.getKey())))
				{
					same = false;
					break;
				}
			}
			if (same)
			{
				result.add(row);
			}
		}
		return result;
	}

	/**
	 * {the table's columns, the other table's columns} of the foreign key between them, else of the
	 * primary key of one whose columns the other has by the same names.
	 */
	private static String[][] joinColumns(String tableName, String otherTable) throws DataAccessException
	{
		TableDefinition td = MetaDataUtil.getCachedDefinition(tableName, null);
		TableDefinition other = MetaDataUtil.getCachedDefinition(otherTable, null);
		if (td == null || other == null)
		{
			throw new DataAccessException("Unknown table " + (td == null ? tableName : otherTable));
		}
		for (TableDefinition[] pair : new TableDefinition[][] { { td, other }, { other, td } })
		{
			for (ForeignKeyDefinition fk : pair[0].getForeignKeyList())
			{
				if (fk.getMasterTableName().equalsIgnoreCase(pair[1].getTableName()))
				{
					List<String> mine = pair[0] == td ? fk.getFKColumns() : fk.getReferencedColumns();
					List<String> theirs = pair[0] == td ? fk.getReferencedColumns() : fk.getFKColumns();
					return new String[][] { mine.toArray(new String[0]), theirs.toArray(new String[0]) };
				}
			}
		}
		for (TableDefinition[] pair : new TableDefinition[][] { { other, td }, { td, other } })
		{
			List<String> pk = pair[0].getPrimaryKey().getColumnList();
			if (!pk.isEmpty() && pair[1].getColumnNames().containsAll(pk))
			{
				String[] cols = pk.toArray(new String[0]);
				return new String[][] { cols, cols };
			}
		}
		throw new DataAccessException("No relation between " + tableName + " and " + otherTable);
	}

	public Iterator getRows(String tableName, Criteria criteria)
	{
		return matching(tableName, criteria).iterator();
	}

	public Iterator getRows(String tableName, Row condition) throws DataAccessException
	{
		return matching(tableName, condition).iterator();
	}

	private List<Row> matching(String tableName, Criteria criteria, Join join)
	{
		boolean base = join.getBaseTableAlias().equalsIgnoreCase(tableName);
		String other = base ? join.getReferencedTableAlias() : join.getBaseTableAlias();
		List<Row> result = new ArrayList<Row>();
		for (Row row : rows(tableName))
		{
			List<Row> joined = new ArrayList<Row>();
			for (Row o : rows(other))
			{
				boolean same = true;
				for (int i = 0; i < join.getNumberOfColumns() && same; i++)
				{
					Object mine = row.get(base ? join.getBaseTableColumn(i) : join.getReferencedTableColumn(i));
					Object theirs = o.get(base ? join.getReferencedTableColumn(i) : join.getBaseTableColumn(i));
					same = mine != null && mine.equals(theirs);
				}
				if (same)
				{
					joined.add(o);
				}
			}
			if (joined.isEmpty())
			{
				joined.add(null);
			}
			for (Row o : joined)
			{
				if (criteria == null || CriteriaMatcher.matches(criteria, col -> other.equalsIgnoreCase(col.getTableAlias()) ? (o == null ? null : o.get(col.getColumnName())) : row.get(col.getColumnName())))
				{
					result.add(row);
					break;
				}
			}
		}
		return result;
	}

	public Iterator getRows(String tableName, Criteria criteria, Join join)
	{
		return matching(tableName, criteria, join).iterator();
	}

	public Row getRow(String tableName, Criteria criteria, Join join)
	{
		return first(matching(tableName, criteria, join));
	}

	public Stream<Row> getRowsAsStream(String tableName)
	{
		return new ArrayList<Row>(rows(tableName)).stream();
	}

	private static Row first(List<Row> list)
	{
		return list.isEmpty() ? null : list.get(0);
	}

	public Row getRow(String tableName)
	{
		return first(rows(tableName));
	}

	public Row getRow(String tableName, Criteria criteria)
	{
		return first(matching(tableName, criteria));
	}

	public Row getRow(String tableName, Row condition) throws DataAccessException
	{
		return first(matching(tableName, condition));
	}

	public Row getFirstRow(String tableName)
	{
		return first(rows(tableName));
	}

	public Row getLastRow(String tableName)
	{
		List<Row> list = rows(tableName);
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/** The row of this DataObject that is the given row or has its primary key. */
	public Row findRow(Row row)
	{
		List<Object> pk = row.getPKValues();
		for (Row r : rows(row.getTableName()))
		{
			if (r == row || (pk != null && pk.equals(r.getPKValues())))
			{
				return r;
			}
		}
		return null;
	}

	public Object getFirstValue(String tableName, String columnName)
	{
		Row row = getFirstRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	public Object getFirstValue(String tableName, int columnIndex)
	{
		Row row = getFirstRow(tableName);
		return row == null ? null : row.get(columnIndex);
	}

	public Object getValue(String tableName, String columnName, Criteria criteria)
	{
		Row row = getRow(tableName, criteria);
		return row == null ? null : row.get(columnName);
	}

	public Object getValue(String tableName, String columnName, Row condition) throws DataAccessException
	{
		Row row = getRow(tableName, condition);
		return row == null ? null : row.get(columnName);
	}

	public Iterator get(String tableName, String columnName)
	{
		List<Object> values = new ArrayList<Object>();
		for (Row row : rows(tableName))
		{
			values.add(row.get(columnName));
		}
		return values.iterator();
	}

	public void set(String tableName, String columnName, Object value)
	{
		set(tableName, columnName, value, null);
	}

	public void set(String tableName, String columnName, Object value, Criteria criteria)
	{
		for (Row row : matching(tableName, criteria))
		{
			row.set(columnName, value);
			updateRow(row);
		}
	}

	private void record(int operation, Row row)
	{
		row.setOperationIndex(operation);
		operations.add(new ActionInfo(operation, row));
	}

	private boolean hasOperation(Row row, int operation)
	{
		for (ActionInfo ai : operations)
		{
			if (ai.getValue() == row && ai.getOperation() == operation)
			{
				return true;
			}
		}
		return false;
	}

	private void removeOperations(Row row)
	{
		operations.removeIf(ai -> ai.getValue() == row);
	}

	public void addRow(Row row)
	{
		tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<Row>()).add(row);
		record(Row.INSERT, row);
	}

	/** Adds a row read from the database, recording no change. */
	public void addStoredRow(Row row)
	{
		tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<Row>()).add(row);
	}

	public void updateRow(Row row)
	{
		Row found = findRow(row);
		if (found == null)
		{
			updateBlindly(row);
			return;
		}
		if (found != row)
		{
			for (String col : row.getChangedColumns())
			{
				found.set(col, row.getValues().get(col));
			}
		}
		if (!hasOperation(found, Row.INSERT) && !hasOperation(found, Row.UPDATE) && !found.getChangedColumns().isEmpty())
		{
			record(Row.UPDATE, found);
		}
	}

	public void updateBlindly(Row row)
	{
		tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<Row>()).add(row);
		if (row.getChangedColumns().isEmpty())
		{
			for (Object col : row.getColumns())
			{
				if (row.getValues().get(col) != null)
				{
					row.getChangedColumns().add((String) col);
				}
			}
		}
		record(Row.UPDATE, row);
	}

	public void deleteRow(Row row)
	{
		Row found = findRow(row);
		Row target = found == null ? row : found;
		if (found != null)
		{
			rows(row.getTableName()).remove(found);
		}
		boolean pendingInsert = hasOperation(target, Row.INSERT);
		removeOperations(target);
		if (!pendingInsert)
		{
			record(Row.DELETE, target);
		}
	}

	public void deleteRows(String tableName, Criteria criteria)
	{
		for (Row row : matching(tableName, criteria))
		{
			deleteRow(row);
		}
	}

	public DataObject getDataObject(String tableName, Criteria criteria)
	{
		WritableDataObject result = new WritableDataObject();
		for (Row row : matching(tableName, criteria))
		{
			result.addStoredRow(row);
		}
		return result;
	}

	public void merge(DataObject other)
	{
		WritableDataObject o = (WritableDataObject) other;
		for (List<Row> list : o.tables.values())
		{
			for (Row row : list)
			{
				if (findRow(row) == null)
				{
					addStoredRow(row);
				}
			}
		}
		for (ActionInfo ai : o.operations)
		{
			if (!hasOperation(ai.getValue(), ai.getOperation()))
			{
				operations.add(ai);
			}
		}
	}

	public DataObject diff(DataObject newDataObject)
	{
		WritableDataObject n = (WritableDataObject) newDataObject;
		WritableDataObject result = new WritableDataObject();
		for (List<Row> list : n.tables.values())
		{
			for (Row row : list)
			{
				Row old = findRow(row);
				if (old == null)
				{
					result.addRow(row);
				}
				else
				{
					Row changed = old.clone();
					for (Object col : row.getColumns())
					{
						if (!Objects.equals(old.get((String) col), row.get((String) col)))
						{
							changed.set((String) col, row.get((String) col));
						}
					}
					if (!changed.getChangedColumns().isEmpty())
					{
						result.addStoredRow(changed);
						result.record(Row.UPDATE, changed);
					}
				}
			}
		}
		for (List<Row> list : tables.values())
		{
			for (Row row : list)
			{
				if (n.findRow(row) == null)
				{
					result.record(Row.DELETE, row);
				}
			}
		}
		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sortRows(String tableName, SortColumn[] sortColumns)
	{
		Comparator<Row> cmp = null;
		for (SortColumn sc : sortColumns)
		{
			Column col = sc.getColumn();
			Comparator<Row> c = Comparator.comparing(r -> (Comparable) r.get(col.getColumnName()), Comparator.nullsFirst(Comparator.naturalOrder()));
			if (!sc.isAscending())
			{
				c = c.reversed();
			}
			cmp = cmp == null ? c : cmp.thenComparing(c);
		}
		if (cmp != null)
		{
			rows(tableName).sort(cmp);
		}
	}

	public Iterator getUpdatedRows(String tableName)
	{
		recordChangedRows();
		List<Row> result = new ArrayList<Row>();
		for (ActionInfo ai : operations)
		{
			if (ai.getOperation() == Row.UPDATE && ai.getValue().getTableName().equalsIgnoreCase(tableName))
			{
				result.add(ai.getValue());
			}
		}
		return result.iterator();
	}

	public List<ActionInfo> getOperations()
	{
		recordChangedRows();
		return new ArrayList<ActionInfo>(operations);
	}

	/** A stored row of this DataObject changed by set, with no change recorded yet, is an update. */
	private void recordChangedRows()
	{
		for (List<Row> list : tables.values())
		{
			for (Row row : list)
			{
				if (row.isStored() && !row.getChangedColumns().isEmpty() && row.getOperationIndex() == 0)
				{
					record(Row.UPDATE, row);
				}
			}
		}
	}

	/** Forgets the recorded changes once they are written; the rows count as stored. */
	public void clearOperations()
	{
		for (List<Row> list : tables.values())
		{
			for (Row row : list)
			{
				row.markStored();
			}
		}
		operations.clear();
	}

	@Override
	public Object clone()
	{
		WritableDataObject copy = new WritableDataObject();
		IdentityHashMap<Row, Row> copies = new IdentityHashMap<Row, Row>();
		for (Map.Entry<String, List<Row>> e : tables.entrySet())
		{
			List<Row> list = new ArrayList<Row>();
			for (Row row : e.getValue())
			{
				Row c = row.clone();
				copies.put(row, c);
				list.add(c);
			}
			copy.tables.put(e.getKey(), list);
		}
		for (ActionInfo ai : operations)
		{
			Row c = copies.get(ai.getValue());
			copy.operations.add(new ActionInfo(ai.getOperation(), c == null ? ai.getValue().clone() : c));
		}
		return copy;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("<DataObject>");
		for (List<Row> list : tables.values())
		{
			for (Row row : list)
			{
				sb.append("\n  ").append(row);
			}
		}
		return sb.append("\n</DataObject>").toString();
	}
}
