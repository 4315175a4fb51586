/* Stand-in for the maker's OAuth sign-in framework (com.zoho.authentication.oauth.OAuthException): the error of an OAuth step. */
package com.zoho.authentication.oauth;

public class OAuthException extends Exception
{
	public OAuthException(String message)
	{
		super(message);
	}

	public OAuthException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
