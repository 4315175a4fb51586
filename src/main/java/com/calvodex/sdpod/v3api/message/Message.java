/*
 * A single response message holding its type, numeric code and the JSON sent to the client, all
 * final.
 */
package com.calvodex.sdpod.v3api.message;

import org.json.JSONObject;

/**
 * One message of response_status.messages: its type, status code and text (and the field it
 * concerns, when any).
 */
public class Message
{
	private final MessageType messageType;
	private final int errorCode;
	private final JSONObject json;

	public Message(MessageType messageType, int errorCode, JSONObject json)
	{
		this.messageType = messageType;
		this.errorCode = errorCode;
		this.json = json;
	}

	public Message(MessageType messageType, String text)
	{
		// The code is derived from the type (4000 for FAILED, 2000 otherwise) and written both to
		// errorCode and into the JSON, so the two agree; the shape matches what
		// EntityMessages.addMessage builds.
		this(messageType, messageType == MessageType.FAILED ? 4000 : 2000, new JSONObject().put("status_code", messageType == MessageType.FAILED ? 4000 : 2000).put("type", messageType.getType()).put("message", text));
	}

	public MessageType getMessageType()
	{
		return messageType;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public JSONObject getMessageJSON()
	{
		return json;
	}
}
