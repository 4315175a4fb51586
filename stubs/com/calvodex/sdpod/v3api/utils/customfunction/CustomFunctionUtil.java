/*
 * Stand-in for the maker's scripting of custom functions
 * (com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil): the script engine that runs
 * a custom function is not part of this program, so every run answers "failed" with the reason.
 */
package com.calvodex.sdpod.v3api.utils.customfunction;

import org.json.JSONObject;

public final class CustomFunctionUtil
{
	private CustomFunctionUtil()
	{
	}

	/** Runs the custom function with the parameters: {result: success|failed, output, errorMessage}. */
	public static JSONObject executeScript(Long functionId, JSONObject params)
	{
		return new JSONObject().put("result", "failed").put("errorMessage", "Custom function " + functionId + " cannot run: no script engine in this program");
	}
}
