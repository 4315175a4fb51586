/*
 * Stand-in for the maker's WebClient transformer context (com.adventnet.client.components.web.TransformerContext):
 * what a cell transformer sees of the header or cell being rendered, and the attributes it renders
 * into (VALUE, LINK, CSSCLASS, ACTUAL_VALUE, NOLINK, ...).
 */
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;

public interface TransformerContext
{
	/** The attributes rendered for the current header or cell. */
	HashMap getRenderedAttributes();

	/** The value of the named query column (by alias, else by column name) in the current row. */
	Object getAssociatedPropertyValue(String propertyName);

	/** The query column this view column shows; null when the query has none of that name. */
	String getPropertyName();

	/** The value of getPropertyName() in the current row. */
	Object getPropertyValue();

	/** Index of the named query column (for getAssociatedIndexedValue); null when absent. */
	Object getPropertyIndex(String propertyName);

	Object getAssociatedIndexedValue(Object index);

	ViewContext getViewContext();

	HttpServletRequest getRequest();

	/** A DataObject holding the column's ACColumnConfiguration row. */
	DataObject getColumnConfiguration();

	Row getColumnConfigRow();

	String getDisplayName();

	/** Renderer properties of the column from the view file; null when it has none. */
	HashMap getRendererConfigProps();

	/** The table model of the rows being rendered. */
	Object getDataModel();
}
