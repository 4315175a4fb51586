/*
 * One action of a rule, run by calling fire with the bindings of the record that met the
 * condition.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

/**
 * Carries out an action of a rule whose condition held, on the record of the bindings.
 */
public interface ActionDispatcher
{
	void fire(EntityDOHolder bindings) throws Exception;
}
