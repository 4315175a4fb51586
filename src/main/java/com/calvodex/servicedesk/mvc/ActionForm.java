/*
 * An empty serializable base type that every form class named in the mapping must extend, because
 * ActionServlet casts each new form to it.
 */
package com.calvodex.servicedesk.mvc;

import java.io.Serializable;

/**
 * Base of the form beans. ActionServlet creates the form class that the mapping names for each
 * request and fills its bean properties from the request parameters before the action runs.
 */
public class ActionForm implements Serializable
{
	private static final long serialVersionUID = 1L;
}
