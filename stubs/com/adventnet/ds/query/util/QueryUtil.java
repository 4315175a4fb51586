/*
 * Stand-in for the maker's query utilities (com.adventnet.ds.query.util.QueryUtil): SelectQuery
 * objects stored in the SelectQuery table (QUERYID, the serialized query) and read back by id.
 */
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class QueryUtil
{
	private QueryUtil()
	{
	}

	/** Adds a new SelectQuery row holding the query; its QUERYID is generated when the DataObject is added. */
	public static Row addSelectQueryIntoDO(SelectQueryImpl query, DataObject dataObject) throws DataAccessException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(query);
		}
		catch (IOException e)
		{
			throw new DataAccessException("Cannot store the query", e);
		}
		Row row = new Row("SelectQuery");
		row.set("QUERY", bytes.toByteArray());
		dataObject.addRow(row);
		return row;
	}

	/** The stored query, or null when there is none with the id. */
	public static SelectQuery getSelectQuery(Long queryId) throws DataAccessException
	{
		DataObject dobj = DataAccess.get("SelectQuery", new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, Criteria.EQUAL));
		if (dobj.isEmpty())
		{
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) dobj.getFirstValue("SelectQuery", "QUERY"))))
		{
			return (SelectQuery) in.readObject();
		}
		catch (IOException | ClassNotFoundException e)
		{
			throw new DataAccessException("Cannot read the stored query " + queryId, e);
		}
	}
}
