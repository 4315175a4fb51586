/*
 * The four message kinds, each carrying the lowercase word that is written as the message type in
 * responses.
 */
package com.calvodex.sdpod.v3api.message;

/**
 * The kind of a response message; its name is the "type" of the message in the response.
 */
public enum MessageType
{
	/**
	 * Only FAILED counts as a failure; WARNING and INFO give the same status code as SUCCESS.
	 */
	SUCCESS("success"), FAILED("failed"), WARNING("warning"), INFO("info");

	private final String type;

	MessageType(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	/**
	 * The response status code of a record with this outcome: 4000 when it failed, else 2000.
	 */
	public int getStatusCode()
	{
		return this == FAILED ? 4000 : 2000;
	}
}
