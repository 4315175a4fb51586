/*
 * Holds one action's configuration from the mapping file and resolves forward names for it. The
 * servlet keeps one shared instance per path and builds a per-request copy with the copy
 * constructor. Only that copy has a growable list of missing forward names, which findForward
 * fills and the servlet checks after the action returns or throws. The forward maps are shared
 * among all copies and are never written here.
 */
package com.calvodex.servicedesk.mvc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One entry of the mapping file: the .do path, the action class, its form class, the request
 * parameter that names the method of a dispatch action, and the forwards of the action. The
 * dispatcher hands each request its own copy, which records every forward name the action asked
 * for and the mapping lacks, so that the dispatcher can report it.
 */
public class ActionMapping
{
	private static final Logger logger = Logger.getLogger(ActionMapping.class.getName());

	private final String path;
	private final String type;
	private final String formType;
	private final String parameter;
	private final Map<String, ActionForward> forwards;
	private final Map<String, ActionForward> globalForwards;
	/**
	 * In the shared instance this list is empty and cannot grow, so adding a miss throws
	 * UnsupportedOperationException; only per-request copies can record misses.
	 */
	private final List<String> missingForwards;

	ActionMapping(String path, String type, String formType, String parameter, Map<String, ActionForward> forwards, Map<String, ActionForward> globalForwards)
	{
		this.path = path;
		this.type = type;
		this.formType = formType;
		this.parameter = parameter;
		this.forwards = forwards;
		this.globalForwards = globalForwards;
		this.missingForwards = Collections.emptyList();
	}

	/** The copy for one request. */
	ActionMapping(ActionMapping config)
	{
		this.path = config.path;
		this.type = config.type;
		this.formType = config.formType;
		this.parameter = config.parameter;
		this.forwards = config.forwards;
		this.globalForwards = config.globalForwards;
		this.missingForwards = new ArrayList<>();
	}

	/**
	 * The forward of this action with the given name, else the global forward of that name. A
	 * name that neither has is recorded and answers null. A null name is an action that has
	 * answered itself: it answers null, and the dispatcher renders nothing.
	 */
	public ActionForward findForward(String name)
	{
		if (name == null)
		{
			return null;
		}
		// A forward of the action hides a global forward of the same name.
		ActionForward forward = forwards.get(name);
		if (forward == null)
		{
			forward = globalForwards.get(name);
		}
		if (forward == null)
		{
			logger.log(Level.SEVERE, "Forward \"{0}\" is not in the mapping of {1}.do", new Object[] { name, path });
			missingForwards.add(name);
			return null;
		}
		// A copy is returned, so a caller's setRedirect cannot change the forward stored in the
		// mapping.
		return new ActionForward(forward.getName(), forward.getPath(), forward.getRedirect());
	}

	String getPath()
	{
		return path;
	}

	String getType()
	{
		return type;
	}

	String getFormType()
	{
		return formType;
	}

	String getParameter()
	{
		return parameter;
	}

	List<String> getMissingForwards()
	{
		return missingForwards;
	}
}
