/*
 * Holds a forward's name and path, which never change, and a redirect flag that can be changed.
 * Actions use the public constructors to make unnamed forwards, while the mapping loader uses the
 * package constructor to attach names. ActionServlet reads the path and flag to forward or
 * redirect.
 */
package com.calvodex.servicedesk.mvc;

/**
 * Where an action leads: a context-relative path, forwarded to inside the same request or, when
 * redirect is set, sent to the browser as a redirect. Forwards of the mapping file also carry
 * their name.
 */
public class ActionForward
{
	private final String name;
	private final String path;
	private boolean redirect;

	public ActionForward(String path)
	{
		this(null, path, false);
	}

	public ActionForward(String path, boolean redirect)
	{
		this(null, path, redirect);
	}

	ActionForward(String name, String path, boolean redirect)
	{
		this.name = name;
		this.path = path;
		this.redirect = redirect;
	}

	String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * This changes only this object; findForward hands out copies, so the mapping's stored forward
	 * stays as it was.
	 */
	public void setRedirect(boolean redirect)
	{
		this.redirect = redirect;
	}

	boolean getRedirect()
	{
		return redirect;
	}

	@Override
	public String toString()
	{
		return "ActionForward[" + (name == null ? "" : name + " -> ") + path + (redirect ? ", redirect" : "") + "]";
	}
}
