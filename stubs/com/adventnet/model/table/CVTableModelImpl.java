/*
 * Stand-in for the maker's custom-view table model (com.adventnet.model.table.CVTableModelImpl):
 * the fetched rows of a query window; showRange narrows what is shown to part of them.
 */
package com.adventnet.model.table;

import com.adventnet.ds.query.Column;
import com.adventnet.model.table.internal.CVTableModelRow;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * The constructor shows every fetched row, and showRange clamps the requested 1-based range to the
 * fetched ones. With rows fetched from 11 to 20, showRange(15, 30) shows 15..20, which is six
 * rows, and row 0 reads rows.get(4). A range with no overlap leaves zero rows. The map that getRow
 * returns also finds an equal but distinct Column.
 */
public class CVTableModelImpl implements CVTableModel
{
	private final Column[] columns;
	private final List<CVTableModelRow> rows;
	/** 1-based position of rows.get(0) among all matching rows. */
	private final long fetchStart;
	private final long total;
	private long shownStart;
	private long shownEnd;

	public CVTableModelImpl(Column[] columns, List<CVTableModelRow> rows, long fetchStart, long total)
	{
		this.columns = columns;
		this.rows = rows;
		this.fetchStart = fetchStart;
		this.total = total;
		showRange(fetchStart, fetchStart + rows.size() - 1);
	}

	/** Shows the fetched rows at positions startIndex..endIndex (1-based, inclusive). */
	public void showRange(long startIndex, long endIndex)
	{
		shownStart = Math.max(startIndex, fetchStart);
		shownEnd = Math.min(endIndex, fetchStart + rows.size() - 1);
		if (shownEnd < shownStart)
		{
			shownEnd = shownStart - 1;
		}
	}

	public int getRowCount()
	{
		return (int) (shownEnd - shownStart + 1);
	}

	public CVTableModelRow getCVTableModelRow(int rowIndex)
	{
		if (rowIndex < 0 || rowIndex >= getRowCount())
		{
			throw new IndexOutOfBoundsException("Row " + rowIndex + " of " + getRowCount());
		}
		return rows.get((int) (shownStart - fetchStart) + rowIndex);
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return getCVTableModelRow(rowIndex).getRowContents().get(columnIndex);
	}

	public HashMap getRow(long rowIndex)
	{
		List<Object> values = getCVTableModelRow((int) rowIndex).getRowContents();
		HashMap<Column, Object> map = new ColumnKeyedMap();
		for (int i = 0; i < columns.length; i++)
		{
			map.put(columns[i], values.get(i));
		}
		return map;
	}

	public Column[] getColumns()
	{
		return columns.clone();
	}

	public long getStartIndex()
	{
		return shownStart;
	}

	public long getEndIndex()
	{
		return shownEnd;
	}

	public long getTotalRecordsCount()
	{
		return total;
	}

	/**
	 * Query columns carry no equality of their own: a key is found by an equal Column object too
	 * (same table alias, column name and aggregate function).
	 */
	private static final class ColumnKeyedMap extends LinkedHashMap<Column, Object>
	{
		@Override
		public Object get(Object key)
		{
			Column found = find(key);
			return found == null ? null : super.get(found);
		}

		@Override
		public boolean containsKey(Object key)
		{
			return find(key) != null;
		}

		private Column find(Object key)
		{
			if (super.containsKey(key))
			{
				return (Column) key;
			}
			if (!(key instanceof Column))
			{
				return null;
			}
			Column k = (Column) key;
			for (Column c : keySet())
			{
				if (Objects.equals(c.getTableAlias(), k.getTableAlias()) && Objects.equals(c.getColumnName(), k.getColumnName()) && Objects.equals(c.getFunction(), k.getFunction()))
				{
					return c;
				}
			}
			return null;
		}
	}
}
