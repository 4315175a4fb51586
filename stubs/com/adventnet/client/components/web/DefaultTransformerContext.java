/*
 * Stand-in for the maker's WebClient transformer context (com.adventnet.client.components.web.DefaultTransformerContext):
 * the context the list-view servlet moves along one column, row by row, over the view's table model.
 */
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewModel.ViewColumn;
import com.adventnet.ds.query.Column;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;

/**
 * Gives a cell transformer one view column over a CVTableModelImpl, moved row by row with
 * setRowIndex, which also empties the rendered-attribute map; query columns are found by alias
 * first, then (unaliased only) by name ignoring case, and values are null for an unknown name or a
 * row outside the model, such as the header's -1.
 */
public class DefaultTransformerContext implements TransformerContext
{
	private final ViewContext viewContext;
	private final ViewColumn column;
	private final CVTableModelImpl model;
	private final DataObject columnConfiguration;
	private final HashMap<String, Object> rendered = new HashMap<String, Object>();
	private String displayName;
	private int rowIndex = -1;

	public DefaultTransformerContext(ViewContext viewContext, ViewColumn column, CVTableModelImpl model)
	{
		this.viewContext = viewContext;
		this.column = column;
		this.model = model;
		this.columnConfiguration = column.getColumnConfiguration();
		this.displayName = (String) column.configRow.get("DISPLAYNAME");
	}

	/** Moves to the row (0-based in the model; -1 for the header) and clears the rendered attributes. */
	public void setRowIndex(int rowIndex)
	{
		this.rowIndex = rowIndex;
		rendered.clear();
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public HashMap getRenderedAttributes()
	{
		return rendered;
	}

	public Object getPropertyIndex(String propertyName)
	{
		if (propertyName == null)
		{
			return null;
		}
		Column[] cols = model.getColumns();
		for (int i = 0; i < cols.length; i++)
		{
			if (propertyName.equals(cols[i].getColumnAlias()))
			{
				return Integer.valueOf(i);
			}
		}
		for (int i = 0; i < cols.length; i++)
		{
			if (cols[i].getColumnAlias() == null && propertyName.equalsIgnoreCase(cols[i].getColumnName()))
			{
				return Integer.valueOf(i);
			}
		}
		return null;
	}

	public Object getAssociatedIndexedValue(Object index)
	{
		if (index == null || rowIndex < 0 || rowIndex >= model.getRowCount())
		{
			return null;
		}
		return model.getValueAt(rowIndex, ((Integer) index).intValue());
	}

	public Object getAssociatedPropertyValue(String propertyName)
	{
		return getAssociatedIndexedValue(getPropertyIndex(propertyName));
	}

	public String getPropertyName()
	{
		return getPropertyIndex(column.alias) == null ? null : column.alias;
	}

	public Object getPropertyValue()
	{
		return getAssociatedPropertyValue(column.alias);
	}

	public ViewContext getViewContext()
	{
		return viewContext;
	}

	public HttpServletRequest getRequest()
	{
		return viewContext.getRequest();
	}

	public DataObject getColumnConfiguration()
	{
		return columnConfiguration;
	}

	public Row getColumnConfigRow()
	{
		return column.configRow;
	}

	public HashMap getRendererConfigProps()
	{
		return column.rendererProps;
	}

	public Object getDataModel()
	{
		return model;
	}
}
