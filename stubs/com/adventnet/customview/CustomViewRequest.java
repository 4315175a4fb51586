/*
 * Stand-in for the maker's custom-view API (com.adventnet.customview.CustomViewRequest): a request
 * for the rows of a SelectQuery.
 */
package com.adventnet.customview;

import com.adventnet.ds.query.SelectQuery;

public class CustomViewRequest
{
	private final SelectQuery selectQuery;

	public CustomViewRequest(SelectQuery selectQuery)
	{
		this.selectQuery = selectQuery;
	}

	public SelectQuery getSelectQuery()
	{
		return selectQuery;
	}
}
