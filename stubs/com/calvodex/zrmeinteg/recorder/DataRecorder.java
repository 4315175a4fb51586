/*
 * Stand-in for the maker's analytics integration (com.calvodex.zrmeinteg.recorder.DataRecorder):
 * the recorder of changed data for the outside analytics service. That service is not part of
 * this program, so the changes are kept in a bounded in-memory queue (the latest ones) for it.
 */
package com.calvodex.zrmeinteg.recorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class DataRecorder
{
	private static final int LIMIT = 1000;

	private static final DataRecorder INSTANCE = new DataRecorder();

	/** One recorded change: the tables changed (or the deleted row's table) and the operation. */
	public static final class Change
	{
		public final List<String> tables;
		public final int operation;

		Change(List<String> tables, int operation)
		{
			this.tables = tables;
			this.operation = operation;
		}
	}

	private final Deque<Change> changes = new ArrayDeque<>();

	public static DataRecorder getInstance()
	{
		return INSTANCE;
	}

	/** Records a change: the data object's tables, or the deleted row's table when one is given. */
	public synchronized void recordModifiedZRData(DataObject dataObject, Row row, int operation) throws Exception
	{
		List<String> tables = new ArrayList<>();
		if (row != null)
		{
			tables.add(row.getTableName());
		}
		else if (dataObject != null)
		{
			for (Object table : dataObject.getTableNames())
			{
				tables.add(String.valueOf(table));
			}
		}
		if (changes.size() == LIMIT)
		{
			changes.removeFirst();
		}
		changes.addLast(new Change(tables, operation));
	}

	/** The recorded changes, oldest first. */
	public synchronized List<Change> getChanges()
	{
		return new ArrayList<>(changes);
	}
}
