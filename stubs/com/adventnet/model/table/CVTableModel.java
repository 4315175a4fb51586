/*
 * Stand-in for the maker's custom-view table model (com.adventnet.model.table.CVTableModel): the
 * rows of a query result window, addressed by 0-based row and column within the window.
 */
package com.adventnet.model.table;

import com.adventnet.ds.query.Column;
import java.util.HashMap;

public interface CVTableModel
{
	/** Rows in the shown window. */
	int getRowCount();

	Object getValueAt(int rowIndex, int columnIndex);

	/** The row's values keyed by the selected Column (looked up by table, name and function). */
	HashMap getRow(long rowIndex);

	Column[] getColumns();

	/** 1-based position of the first shown row among all matching rows. */
	long getStartIndex();

	/** 1-based position of the last shown row; getStartIndex() - 1 when no row is shown. */
	long getEndIndex();

	/** All rows that match the query, whatever its range. */
	long getTotalRecordsCount();
}
