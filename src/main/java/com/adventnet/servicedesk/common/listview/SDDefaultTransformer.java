/*
 * Lets DefaultTransformer render each header and cell first, then overwrites the rendered VALUE
 * attribute. Subclasses may set sdf to choose their own date format.
 */
package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableUtil;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the product's list-view cell transformers. Headers show their display name as a
 * resource key of the user's bundle. Cells without a value show "-", and the cells of date
 * columns (DATATYPE "date", epoch milliseconds) show the date in sdf's format.
 */
public class SDDefaultTransformer extends DefaultTransformer
{
	/** Format of date cells; left null, the product's default date format is used. */
	protected SimpleDateFormat sdf = null;

	@Override
	public void renderHeader(TransformerContext tableContext)
	{
		super.renderHeader(tableContext);
		// Only visible headers are replaced; the display name is looked up as a key in the bundle
		// of the request's user, and the text is HTML-escaped.
		if (Boolean.TRUE.equals(tableContext.getColumnConfigRow().get("ISHEADERVISIBLE")))
		{
			String header = new SDResourceBundle(tableContext.getRequest()).getString(tableContext.getDisplayName());
			tableContext.getRenderedAttributes().put("VALUE", TableUtil.escapeHTML(header));
		}
	}

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		super.renderCell(tableContext);
		Object value = tableContext.getPropertyValue();
		// Whitespace-only text also counts as empty and shows "-".
		if (value == null || value.toString().trim().isEmpty())
		{
			tableContext.getRenderedAttributes().put("VALUE", "-");
		}
		else if ("date".equals(tableContext.getColumnConfigRow().get("DATATYPE")) && value instanceof Number)
		{
			// Only Number values of date columns reach this branch; a date column holding any
			// other type keeps what the superclass rendered.
			long time = ((Number) value).longValue();
			// A date of 0 or less was never set.
			if (time <= 0)
			{
				tableContext.getRenderedAttributes().put("VALUE", "-");
			}
			else
			{
				// Without sdf, a new format is built for each cell from the product's default date
				// format.
				SimpleDateFormat format = sdf != null ? sdf : new SimpleDateFormat(ServiceDeskUtil.getInstance().getDefaultDateFormat());
				tableContext.getRenderedAttributes().put("VALUE", TableUtil.escapeHTML(format.format(new Date(time))));
			}
		}
	}
}
