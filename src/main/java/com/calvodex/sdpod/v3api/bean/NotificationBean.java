/*
 * Reads a notification's recipient lists and flattens the to and cc lists into comma-separated
 * address text. Mode and attachments also have setters.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A notification (mail or SMS) sent from a record: its recipients (to, cc, bcc as lists of
 * {email_id}), mode, attachments and draft flag.
 */
public class NotificationBean extends EntityBeanObject
{
	public JSONArray getEmailTO()
	{
		return optJSONArray("to");
	}

	public JSONArray getEmailCC()
	{
		return optJSONArray("cc");
	}

	public JSONArray getEmailBCC()
	{
		return optJSONArray("bcc");
	}

	public String getEmailTOAsString()
	{
		return addresses(getEmailTO());
	}

	public String getEmailCCAsString()
	{
		return addresses(getEmailCC());
	}

	/** The addresses of the list, comma separated; null for no list. */
	private static String addresses(JSONArray list)
	{
		if (list == null)
		{
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.length(); i++)
		{
			JSONObject recipient = list.optJSONObject(i);
			if (recipient != null && recipient.has("email_id"))
			{
				// Entries that are not objects or lack email_id are skipped without leaving an
				// empty slot: [{email_id:a},{},{email_id:b}] gives "a,b". An empty list, or one
				// where every entry is skipped, gives the empty string, not null.
				text.append(text.length() > 0 ? "," : "").append(recipient.getString("email_id"));
			}
		}
		return text.toString();
	}

	public String getMode()
	{
		// A missing mode and a JSON-null mode both give null.
		return isNull("mode") ? null : optString("mode");
	}

	public void setMode(String mode)
	{
		put("mode", mode);
	}

	public JSONArray getAttachments()
	{
		return optJSONArray("attachments");
	}

	public void setAttachments(JSONArray attachments)
	{
		put("attachments", attachments);
	}

	public boolean getIsDraft()
	{
		// A missing or non-boolean flag counts as not a draft.
		return optBoolean("is_draft");
	}
}
