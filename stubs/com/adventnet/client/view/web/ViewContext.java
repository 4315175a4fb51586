/*
 * Stand-in for the maker's WebClient view context (com.adventnet.client.view.web.ViewContext): one
 * list view as seen by the current request. Its state parameters are kept in the HTTP session
 * under the view's unique id, so they survive between requests of the same view.
 */
package com.adventnet.client.view.web;

import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ViewContext
{
	private static final String STATE_PREFIX = "ViewContext.state.";

	private final String uniqueId;
	private final String viewName;
	private final HttpServletRequest request;
	private final Map<String, Object> state;

	@SuppressWarnings("unchecked")
	private ViewContext(String uniqueId, String viewName, HttpServletRequest request)
	{
		this.uniqueId = uniqueId;
		this.viewName = viewName;
		this.request = request;
		HttpSession session = request.getSession(true);
		synchronized (session)
		{
			Map<String, Object> s = (Map<String, Object>) session.getAttribute(STATE_PREFIX + uniqueId);
			if (s == null)
			{
				s = new HashMap<String, Object>();
				session.setAttribute(STATE_PREFIX + uniqueId, s);
			}
			state = s;
		}
	}

	/** The context of the view for this request, with the state the session keeps for uniqueId. */
	public static ViewContext getViewContext(String uniqueId, String viewName, HttpServletRequest request)
	{
		return new ViewContext(uniqueId, viewName, request);
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public String getUniqueId()
	{
		return uniqueId;
	}

	/** The view's configuration from the view file; null when the file names no such view. */
	public ViewModel getModel()
	{
		return ViewModel.getViewModel(viewName);
	}

	public Object getStateParameter(String name)
	{
		synchronized (state)
		{
			return state.get(name);
		}
	}

	/** A null value removes the parameter. */
	public void setStateParameter(String name, Object value)
	{
		synchronized (state)
		{
			if (value == null)
			{
				state.remove(name);
			}
			else
			{
				state.put(name, value);
			}
		}
	}
}
