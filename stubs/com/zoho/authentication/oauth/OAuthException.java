/* Stand-in for the maker's OAuth sign-in framework (com.zoho.authentication.oauth.OAuthException): the error of an OAuth step, with its error code (0 when none). */
package com.zoho.authentication.oauth;

public class OAuthException extends Exception
{
	private final int errorCode;

	public OAuthException(String message)
	{
		this(message, 0);
	}

	public OAuthException(String message, Throwable cause)
	{
		super(message, cause);
		errorCode = 0;
	}

	public OAuthException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
