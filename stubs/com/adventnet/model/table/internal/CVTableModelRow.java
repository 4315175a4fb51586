/*
 * Stand-in for the maker's custom-view table model (com.adventnet.model.table.internal.CVTableModelRow):
 * the values of one result row in select-column order.
 */
package com.adventnet.model.table.internal;

import java.util.List;

public class CVTableModelRow
{
	private final List<Object> contents;

	public CVTableModelRow(List<Object> contents)
	{
		this.contents = contents;
	}

	public List<Object> getRowContents()
	{
		return contents;
	}
}
