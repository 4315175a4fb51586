/*
 * Turns one entity object of a version 2 call into an SDRequestWrapper, so code that reads form
 * requests can process API input.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers of the API (v2) executors.
 */
public class SDPAPIV2Util
{
	private static final SDPAPIV2Util INSTANCE = new SDPAPIV2Util();

	public static SDPAPIV2Util getInstance()
	{
		return INSTANCE;
	}

	/** One entity object of a call's input as the request the server logic reads: its fields, and the call's entity id as ID. */
	public SDRequestWrapper getInputAsRequestWrapper(Map<String, Object> entityInput, SDPAPIForm apiForm)
	{
		// The map is copied so that adding ID leaves the caller's map unchanged; a form entity id
		// overwrites any ID field in the input, for example input {"ID": 5} with path id 9 gives
		// ID 9.
		Map<String, Object> parameters = new HashMap<>(entityInput);
		if (apiForm.getEntityID() != null)
		{
			parameters.put("ID", apiForm.getEntityID());
		}
		return new SDRequestWrapper(parameters);
	}
}
