package com.calvodex.sdpod.v3api.workflow.util;

/**
 * What a request on a workflow action record carries (transient value
 * "WFACTION_TRANSIENT_OBJECT"), one for each action record of a bulk request.
 */
public class WFActionTransientObject
{
}
