package com.calvodex.servicedesk.sdpapi.v2.form;

/**
 * An API (v2) call as read from its request. Only the operation's qualifier (e.g. reject of an
 * approval) is held so far: the purchase request approval reads it.
 */
public class SDPAPIForm
{
	private String sophisticatedOperation;

	public String getSophisticatedOperation()
	{
		return sophisticatedOperation;
	}

	public void setSophisticatedOperation(String sophisticatedOperation)
	{
		this.sophisticatedOperation = sophisticatedOperation;
	}
}
