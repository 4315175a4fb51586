/*
 * Stand-in for the maker's WebClient cell transformer (com.adventnet.client.components.table.web.DefaultTransformer):
 * renders a column's header and cells into the context's rendered attributes. The list-view
 * servlet makes one instance per column and calls checkIfColumnRendererable, renderHeader,
 * initCellRendering and then renderCell for each row.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

public class DefaultTransformer
{
	/** The menu item whose link every cell of the column gets; null when the column names none. */
	private DataObject menuItemData;

	/** Whether a visible column is shown (asked once, with the first row current); by default yes. */
	protected boolean checkIfColumnRendererable(TransformerContext context) throws Exception
	{
		return true;
	}

	/** VALUE is the display name; a column without a visible header gets none. */
	public void renderHeader(TransformerContext context)
	{
		boolean visible = Boolean.TRUE.equals(context.getColumnConfigRow().get("ISHEADERVISIBLE"));
		context.getRenderedAttributes().put("VALUE", visible ? TableUtil.escapeHTML(context.getDisplayName()) : "");
	}

	/** Called once before the column's cells; takes up the column's action (menu item) link. */
	public void initCellRendering(TransformerContext context) throws Exception
	{
		Row columnConfigRow = context.getColumnConfigRow();
		if (columnConfigRow.get("ACTIONNAME") != null)
		{
			initLinkForActionName(context, columnConfigRow);
		}
	}

	protected void initLinkForActionName(TransformerContext context, Row columnConfigRow) throws Exception
	{
		menuItemData = MenuVariablesGenerator.getCompleteMenuItemData((String) columnConfigRow.get("ACTIONNAME"));
	}

	/**
	 * ACTUAL_VALUE and VALUE are the value's text, as it is: a transformer that puts it into markup
	 * encodes it. With an action, LINK is the action's link with each parameter set to the row's
	 * value of the column the parameter names.
	 */
	public void renderCell(TransformerContext context) throws Exception
	{
		HashMap attrs = context.getRenderedAttributes();
		Object value = context.getPropertyValue();
		String text = value == null ? null : String.valueOf(value);
		attrs.put("ACTUAL_VALUE", text);
		attrs.put("VALUE", text);
		if (menuItemData != null)
		{
			StringBuilder link = new StringBuilder((String) menuItemData.getFirstValue("WebMenuItem", "ACTIONLINK"));
			char sep = link.indexOf("?") < 0 ? '?' : '&';
			for (Iterator it = menuItemData.getRows("ACParams"); it.hasNext();)
			{
				Row param = (Row) it.next();
				Object v = context.getAssociatedPropertyValue((String) param.get("VALUE"));
				link.append(sep).append(param.get("NAME")).append('=').append(URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8));
				sep = '&';
			}
			attrs.put("LINK", link.toString());
		}
	}
}
