/*
 * Lets a listener implement only the hooks it needs, since all four hooks default to doing
 * nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A listener of an entity's changes, named in the entity metadata. beforeDBEvent and afterDBEvent
 * run for each record, in the request's transaction; bulkInitiationEvent and bulkCompletionEvent
 * run once around a bulk request, for the event types that their ListenerEvent annotations name.
 */
public interface EntityListener
{
	/**
	 * Which records of a bulk request the bulk hooks are for.
	 */
	enum PolicyType
	{
		ALL
	}

	/**
	 * Kept at run time so that a hook's event type and policy can be read by reflection;
	 * ListenerEvents groups several of them on one method.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@interface ListenerEvent
	{
		EventType eventType();

		/**
		 * ALL is the only policy and the default.
		 */
		PolicyType policyType() default PolicyType.ALL;
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@interface ListenerEvents
	{
		ListenerEvent[] value();
	}

	default void beforeDBEvent(EntityEvent event) throws Exception
	{
	}

	default void afterDBEvent(EntityEvent event) throws Exception
	{
	}

	default void bulkInitiationEvent(EntityEvent event) throws Exception
	{
	}

	default void bulkCompletionEvent(EntityEvent event) throws Exception
	{
	}
}
