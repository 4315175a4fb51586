/*
 * Checked exception with a message and an optional cause, raised when a server call fails.
 */
package com.calvodex.servicedesk.asset.dc;

/** A call to the endpoint-management server that the server refused or answered with a failure. */
public class DCAPIException extends Exception
{
	public DCAPIException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
