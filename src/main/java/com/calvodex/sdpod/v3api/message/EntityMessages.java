/*
 * Collects the messages of one record and turns them into its response_status JSON. Callers add
 * failures from exceptions, plain or localized texts, or prebuilt JSON; getMessagesJSON then
 * derives the record's overall status from whether any message is FAILED, so one failure among
 * successes marks the whole record as failed. The id goes into the output only when the caller
 * asks for it and one has been set.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages of one record of a response (a failure ends the record as failed). Bulk responses
 * carry one EntityMessages per record, tagged with the record's id.
 */
public class EntityMessages
{
	private static final Logger LOGGER = Logger.getLogger(EntityMessages.class.getName());

	/**
	 * Kept in the order added, which becomes the order of the messages array; getMessages hands
	 * out this same list, so anything added through it counts too.
	 */
	private final List<Message> messages = new ArrayList<>();
	private Long id;

	public EntityMessages()
	{
	}

	public EntityMessages(Long id)
	{
		this.id = id;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public void setEntityID(Long id)
	{
		this.id = id;
	}

	public List<Message> getMessages()
	{
		return messages;
	}

	/**
	 * Stops at the first FAILED message; an empty list counts as success.
	 */
	public boolean isFailed()
	{
		for (Message m : messages)
		{
			if (m.getMessageType() == MessageType.FAILED)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * An SDPAPIException gives its own code, text and field; any other exception is logged and
	 * answered with the general error 4004.
	 */
	public void addFailure(Exception e)
	{
		SDPAPIException apiEx;
		if (e instanceof SDPAPIException)
		{
			apiEx = (SDPAPIException) e;
		}
		else
		{
			LOGGER.log(Level.SEVERE, "Error while serving the API request", e);
			// The cause is kept only in the log; the client sees just the general error.
			apiEx = new SDPAPIException(4004);
		}
		messages.add(new Message(MessageType.FAILED, apiEx.getErrorCode(), apiEx.getMessageJSON()));
	}

	public void addLocalizedSuccessMessage(String key)
	{
		addLocalizedMesasge(MessageType.SUCCESS, key);
	}

	public void addLocalizedMesasge(MessageType type, String key)
	{
		addMessage(type, SDPAPIUtil.getI18NString(key));
	}

	public void addLocalizedMesasge(MessageType type, String key, Object args)
	{
		// args may be an Object[] of several format arguments or a single value, which is wrapped
		// in a one-element array; a null args becomes a one-element array holding null.
		addMessage(type, SDPAPIUtil.getI18NString(key, args instanceof Object[] ? (Object[]) args : new Object[]{args}));
	}

	public void addMessageObject(MessageType type, int code, JSONObject json)
	{
		// put changes the given json itself, so the caller's object gains status_code and type,
		// and any status_code already in it is overwritten.
		messages.add(new Message(type, code, json.put("status_code", code).put("type", type.getType())));
	}

	public void addMessageObj(Message message)
	{
		messages.add(message);
	}

	public void addMessage(MessageType type, String text)
	{
		// Every type except FAILED gets 2000, WARNING and INFO included.
		int code = type == MessageType.FAILED ? 4000 : 2000;
		JSONObject json = new JSONObject().put("status_code", code).put("type", type.getType()).put("message", text);
		messages.add(new Message(type, code, json));
	}

	/**
	 * The response_status of this record (for the operation, may be null): {status_code 2000|4000,
	 * status, messages[, id]}.
	 */
	public JSONObject getMessagesJSON(EntityOperation operation, boolean includeId)
	{
		boolean failed = isFailed();
		JSONObject status = new JSONObject();
		status.put("status_code", failed ? 4000 : 2000);
		status.put("status", failed ? "failed" : "success");
		// With no messages the key is left out entirely rather than written as an empty array.
		if (!messages.isEmpty())
		{
			JSONArray arr = new JSONArray();
			for (Message m : messages)
			{
				arr.put(m.getMessageJSON());
			}
			status.put("messages", arr);
		}
		// Both conditions must hold: a record with no id set gets no id even when includeId is
		// true.
		if (includeId && id != null)
		{
			status.put("id", id);
		}
		return status;
	}
}
