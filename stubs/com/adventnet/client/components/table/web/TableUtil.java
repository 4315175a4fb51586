/*
 * Stand-in for the maker's WebClient table helpers (com.adventnet.client.components.table.web.TableUtil):
 * the spot search of a list view and the escaping of search text.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

public class TableUtil
{
	private TableUtil()
	{
	}

	/**
	 * Adds (AND) to criteria one case-insensitive "contains" condition per searched column. The
	 * search is the view state's SEARCH_COLUMN (column aliases or names, comma-separated) and
	 * SEARCH_VALUE (the values, "#$#"-separated, in the same order); request parameters of those
	 * names replace the state. Columns that are not among columns are left out.
	 */
	public static Criteria spotSearchCriteria(ViewContext viewCtx, Column[] columns, Criteria criteria) throws Exception
	{
		String names = viewCtx.getRequest().getParameter("SEARCH_COLUMN");
		if (names != null)
		{
			viewCtx.setStateParameter("SEARCH_COLUMN", names);
			viewCtx.setStateParameter("SEARCH_VALUE", viewCtx.getRequest().getParameter("SEARCH_VALUE"));
		}
		Object searchColumns = viewCtx.getStateParameter("SEARCH_COLUMN");
		Object searchValues = viewCtx.getStateParameter("SEARCH_VALUE");
		if (searchColumns == null || searchValues == null)
		{
			return criteria;
		}
		String[] cols = searchColumns.toString().split(",");
		String[] values = searchValues.toString().split("#\\$#");
		for (int i = 0; i < cols.length && i < values.length; i++)
		{
			Column col = find(columns, cols[i].trim());
			if (col == null || values[i].isEmpty())
			{
				continue;
			}
			Criteria c = new Criteria(Column.getColumn(col.getTableAlias(), col.getColumnName()), "*" + escapeSpecialCharacters(values[i]) + "*", QueryConstants.LIKE, false);
			criteria = criteria == null ? c : criteria.and(c);
		}
		return criteria;
	}

	private static Column find(Column[] columns, String name)
	{
		for (Column c : columns)
		{
			if (name.equals(c.getColumnAlias()))
			{
				return c;
			}
		}
		for (Column c : columns)
		{
			if (name.equalsIgnoreCase(c.getColumnName()))
			{
				return c;
			}
		}
		return null;
	}

	/** Keeps the query API's LIKE wildcard '*' literal in search text. */
	public static String escapeSpecialCharacters(String text)
	{
		return text == null ? null : text.replace("*", "\\*");
	}

	/** The text with the five HTML-special characters replaced; null stays null. */
	public static String escapeHTML(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
