package com.calvodex.sdpod.v3api.workflow.action;

/**
 * The description of a workflow action that a dispatcher carries out.
 */
public interface ActionDetail
{
}
