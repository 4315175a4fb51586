/*
 * Wraps one response and works out the HTTP status it is answered with. A status given through
 * setHttpStatusCode wins; otherwise the status comes from the operation and from the failures
 * recorded in the response's messages.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;

import org.json.JSONObject;

/**
 * The result of an API call: its response and the HTTP status it is answered with.
 */
public class APIResult
{
	public EntityOrRelationshipResponse er;
	/**
	 * -1 means unset; any positive value set later is returned unchanged by
	 * getFinalHttpStatusCode.
	 */
	private int httpStatusCode = -1;

	public APIResult(EntityOrRelationshipResponse er)
	{
		this.er = er;
	}

	public JSONObject getResultJSON(EntityOperation operation)
	{
		return er.getResultJSON(operation);
	}

	public void setHttpStatusCode(int httpStatusCode)
	{
		this.httpStatusCode = httpStatusCode;
	}

	/**
	 * The status set by the handler (for example 304), else 201 for a successful add and 200 for the
	 * other successes; a failure answers 403 (4002 unauthorised), 404 (4007 no such resource or
	 * operation), 500 (4004 general error) or 400.
	 */
	public int getFinalHttpStatusCode(EntityOperation operation)
	{
		if (httpStatusCode > 0)
		{
			return httpStatusCode;
		}
		if (er == null || !er.isFailed())
		{
			return operation == EntityOperation.ADD && er != null && !er.isBulk ? 201 : 200;
		}
		// A bulk request in which at least one record succeeded is answered 200 even though others
		// failed.
		if (er.isBulk && er.getMessages().stream().anyMatch(m -> !m.isFailed()))
		{
			return 200;
		}
		// The first message with a code of 4000 or more decides, so for codes 4001 then 4002 the
		// answer is 400, not 403.
		for (EntityMessages em : er.getMessages())
		{
			for (Message m : em.getMessages())
			{
				switch (m.getErrorCode())
				{
					case 4002:
						return 403;
					case 4007:
						return 404;
					case 4004:
						return 500;
					default:
						// A code below 4000 decides nothing; the loop moves on to the next
						// message, and 400 is the fallback when none decides.
						if (m.getErrorCode() >= 4000)
						{
							return 400;
						}
				}
			}
		}
		return 400;
	}
}
