/*
 * Builds an empty result container by reflection and appends values to it, so helpers can fill
 * whatever collection class or JSON array the caller names. A container made by initialize is then
 * filled by populate, one value per call.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Collection;

import org.json.JSONArray;

/**
 * The base of the API helpers that gather results into a container the caller chooses (a list or
 * a JSON array).
 */
public class CommonAPIUtil
{
	/**
	 * A new, empty container of the class (built with its no-argument constructor when no
	 * arguments are given).
	 */
	public Object initialize(Class<?> resultClass, Object[] args)
	{
		try
		{
			if (args == null || args.length == 0)
			{
				return resultClass.getDeclaredConstructor().newInstance();
			}
			Class<?>[] types = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++)
			{
				// Parameter types are taken from the arguments' runtime classes and must match
				// exactly, so a constructor declared with a supertype or primitive parameter is
				// not found (an Integer argument won't match an int), and a null argument throws
				// NullPointerException.
				types[i] = args[i].getClass();
			}
			return resultClass.getDeclaredConstructor(types).newInstance(args);
		}
		catch (ReflectiveOperationException e)
		{
			// Missing constructors, abstract or inaccessible classes and exceptions thrown by the
			// constructor all surface as this unchecked exception.
			throw new IllegalArgumentException("Cannot create a " + resultClass.getName(), e);
		}
	}

	/**
	 * Adds the value to the container: a JSON array or a collection.
	 */
	@SuppressWarnings("unchecked")
	public void populate(Object value, Object container)
	{
		// A container of any other type is left unchanged.
		if (container instanceof JSONArray)
		{
			((JSONArray) container).put(value);
		}
		else if (container instanceof Collection)
		{
			((Collection<Object>) container).add(value);
		}
	}
}
