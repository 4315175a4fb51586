/*
 * Stand-in for the maker's flexible list view (com.calvodex.flexilistview.util.FlexiPreprocess):
 * the pre-processor of a flexible list view. The list-view servlet initializes it with the request
 * and view, lets getModifiedSQL change the view's query, runs it and renders each cell with
 * renderCellValue; an export takes its SQL from getExportSQLString, and the filter data of a
 * column (the values a list filter offers) its query from updateFetchDataSQL.
 */
package com.calvodex.flexilistview.util;

import com.adventnet.client.components.table.web.TableUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;

public class FlexiPreprocess
{
	private HttpServletRequest request;
	private String viewName;

	public void initialize(HttpServletRequest request, String viewName)
	{
		this.request = request;
		this.viewName = viewName;
	}

	protected HttpServletRequest getServletRequest()
	{
		return request;
	}

	protected String getViewName()
	{
		return viewName;
	}

	/** The query the view runs; by default the view's own query unchanged. */
	public SelectQuery getModifiedSQL(SelectQuery query) throws Exception
	{
		return query;
	}

	/**
	 * The query of the filter data that a column of the view offers: tableName names the data asked
	 * for and columnName its column; by default the given query (that column of that table).
	 */
	public SelectQuery updateFetchDataSQL(Long viewId, String tableName, String columnName, SelectQuery sql) throws Exception
	{
		return sql;
	}

	/** The HTML of a cell: by default the value's text, HTML-escaped; "" for null. */
	public String renderCellValue(FlexColumn column, String viewName, Long userId, Object value, DataSet ds) throws Exception
	{
		return value == null ? "" : TableUtil.escapeHTML(String.valueOf(value));
	}

	/**
	 * The SQL of an export: the query's columns are replaced by the exported ones (all but the key
	 * and custom columns), each under its header text.
	 */
	public String getExportSQLString(SelectQuery query, ArrayList<FlexColumn> columns) throws Exception
	{
		for (Column c : new ArrayList<Column>(query.getSelectColumns()))
		{
			query.removeSelectColumn(c);
		}
		for (FlexColumn c : columns)
		{
			if (!c.ispkcolumn && !"custom".equals(c.type))
			{
				query.addSelectColumn(Column.getColumn(c.tablename, c.name, c.display));
			}
		}
		return RelationalAPI.getInstance().getSelectSQL(query);
	}

	/**
	 * Rewrites each selected "table.column" (an epoch-millisecond date followed by its quoted
	 * alias) in the SQL text as the date's text, "yyyy-mm-dd hh24:mi" in the database's time zone;
	 * empty for values of 0 or less.
	 */
	protected String updateSQLDateColumn(String sql, String tableName, String columnName, Long userId)
	{
		Pattern p = Pattern.compile("\\b" + Pattern.quote(tableName + "." + columnName) + "(?= \")", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String col = m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement("(CASE WHEN " + col + " > 0 THEN TO_CHAR(TO_TIMESTAMP(" + col + " / 1000.0), 'YYYY-MM-DD HH24:MI') ELSE '' END)"));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
