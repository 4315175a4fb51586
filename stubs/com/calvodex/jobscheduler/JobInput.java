/*
 * Stand-in for the maker's job scheduler (com.calvodex.jobscheduler.JobInput): the JSON input of a
 * one-time job, stored with the job in the JobQueue table.
 */
package com.calvodex.jobscheduler;

import org.json.JSONObject;

public class JobInput
{
	private final JSONObject input;

	public JobInput(JSONObject input)
	{
		this.input = new JSONObject(input.toString());
	}

	public JSONObject toJSONObject()
	{
		return new JSONObject(input.toString());
	}
}
