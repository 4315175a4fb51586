/*
 * Stand-in for the maker's custom-view API (com.adventnet.customview.CustomViewManager): runs the
 * SelectQuery of a request over JDBC and returns its rows as a CVTableModelImpl. The query's range
 * selects the rows kept; the rows outside it are only counted (getTotalRecordsCount).
 */
package com.adventnet.customview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.model.table.internal.CVTableModelRow;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class CustomViewManager
{
	public ViewData getData(CustomViewRequest request) throws Exception
	{
		SelectQuery query = RelationalAPI.getInstance().getModifiedQuery(request.getSelectQuery());
		Range range = query.getRange();
		query.setRange(null);
		long skip = range == null ? 0 : range.getOffset();
		long keep = range == null || range.getNumberOfObjects() <= 0 ? Long.MAX_VALUE : range.getNumberOfObjects();
		List<Column> selected = query.getSelectColumns();
		Column[] columns = selected.toArray(new Column[0]);
		List<CVTableModelRow> rows = new ArrayList<CVTableModelRow>();
		long total = 0;
		try (Connection conn = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn))
		{
			while (ds.next())
			{
				if (total >= skip && total - skip < keep)
				{
					List<Object> values = new ArrayList<Object>(columns.length);
					for (int i = 0; i < columns.length; i++)
					{
						Object v = ds.getValue(i + 1);
						// Counts are handed out as Integer, as the callers read them.
						if ("COUNT".equals(columns[i].getFunction()) && v instanceof Number)
						{
							v = Integer.valueOf(((Number) v).intValue());
						}
						values.add(v);
					}
					rows.add(new CVTableModelRow(values));
				}
				total++;
			}
		}
		return new ViewData(new CVTableModelImpl(columns, rows, skip + 1, total));
	}
}
