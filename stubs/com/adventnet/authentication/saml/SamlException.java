/*
 * Stand-in for the maker's SAML sign-in failure (com.adventnet.authentication.saml.SamlException):
 * a message with the numeric code that the sign-in page shows.
 */
package com.adventnet.authentication.saml;

public class SamlException extends Exception
{
	private final int errorCode;

	public SamlException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
