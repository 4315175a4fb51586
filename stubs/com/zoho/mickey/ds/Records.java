/*
 * Stand-in for the maker's in-memory record store (com.zoho.mickey.ds.Records): the records of a
 * select query, read over JDBC each time their stream is asked for.
 */
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class Records
{
	private final SelectQuery query;

	private Records(SelectQuery query)
	{
		this.query = query;
	}

	public static Records query(SelectQuery query)
	{
		return new Records(query);
	}

	/** The kind of records to make; this stand-in makes in-memory ones only. */
	public Records type(Record.Type type)
	{
		return this;
	}

	public Stream<Record> stream()
	{
		List<Record> records = new ArrayList<>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, con))
		{
			while (ds.next())
			{
				Map<String, Object> values = new HashMap<>();
				for (int i = 1; i <= ds.getColumnCount(); i++)
				{
					values.put(ds.getColumnName(i), ds.getValue(i));
				}
				records.add(new Record(values));
			}
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		return records.stream();
	}
}
