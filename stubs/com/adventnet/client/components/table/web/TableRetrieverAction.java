/*
 * Stand-in for the maker's WebClient list controller (com.adventnet.client.components.table.web.TableRetrieverAction):
 * what the list-view servlet asks a view's controller: a last say before rendering, the view's
 * SelectQuery, the criteria added to it, and the title.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewModel;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TableRetrieverAction
{
	private static final Logger LOGGER = Logger.getLogger(TableRetrieverAction.class.getName());

	/**
	 * Called first; may redirect (the servlet then renders nothing) and returns the URL the view
	 * is shown at.
	 */
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception
	{
		return viewUrl;
	}

	/** The query of the view: by default the custom view the view file gives it. */
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
		return getSelectQuery(viewCtx.getModel().getViewConfiguration().getFirstValue("ACTableViewConfig", "CVNAME"), viewCtx);
	}

	/** A new copy of the query of the custom view (a view of the view file with its own query). */
	public SelectQuery getSelectQuery(Object customViewName, ViewContext viewCtx) throws Exception
	{
		ViewModel cv = customViewName == null ? null : ViewModel.getViewModel(customViewName.toString());
		SelectQuery query = cv == null ? null : cv.getCustomViewQuery();
		if (query == null)
		{
			throw new IllegalArgumentException("No custom view " + customViewName + " in " + ViewModel.VIEW_FILE);
		}
		return query;
	}

	/** Adds the view's spot search (TableUtil.spotSearchCriteria) to the query. */
	public void setCriteria(SelectQuery query, ViewContext viewCtx)
	{
		try
		{
			query.setCriteria(TableUtil.spotSearchCriteria(viewCtx, query.getSelectColumns().toArray(new Column[0]), query.getCriteria()));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "The spot search of " + viewCtx.getUniqueId() + " is left out", e);
		}
	}

	public String getTitle(ViewContext viewCtx)
	{
		return viewCtx.getUniqueId();
	}
}
