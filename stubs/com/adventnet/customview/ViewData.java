/*
 * Stand-in for the maker's custom-view API (com.adventnet.customview.ViewData): the answer to a
 * CustomViewRequest, holding its table model.
 */
package com.adventnet.customview;

import com.adventnet.model.table.CVTableModel;

public class ViewData
{
	private final CVTableModel model;

	public ViewData(CVTableModel model)
	{
		this.model = model;
	}

	public Object getModel()
	{
		return model;
	}
}
