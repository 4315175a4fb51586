/*
 * Carries the result of a purchase request operation back to the page: the ids it concerns, null
 * until assigned, and a reply JSON object created once per instance.
 */
package com.calvodex.servicedesk.purchase.dto;

import com.calvodex.framework.dto.DataTransferObject;

import org.json.JSONObject;

/**
 * Outcome of a purchase request operation: besides the status, the request (or quote) it concerns
 * and the JSON reply for the page.
 */
public class PRDataTransferObject extends DataTransferObject
{
	private Long requestId;

	private Long quoteId;

	private final JSONObject responseJSON = new JSONObject();

	public Long getRequestId()
	{
		return requestId;
	}

	public void setRequestId(Long requestId)
	{
		this.requestId = requestId;
	}

	public Long getQuoteId()
	{
		return quoteId;
	}

	public void setQuoteId(Long quoteId)
	{
		this.quoteId = quoteId;
	}

	/**
	 * There is no setter; callers fill the reply through this reference.
	 */
	public JSONObject getResponseJSON()
	{
		return responseJSON;
	}
}
