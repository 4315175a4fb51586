/*
 * Stand-in for the maker's security-check failure (com.adventnet.iam.security.IAMSecurityException):
 * carries an error code such as FILE_SIZE_MORE_THAN_ALLOWED_SIZE.
 */
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException
{
	private final String errorCode;

	public IAMSecurityException(String errorCode)
	{
		super(errorCode);
		this.errorCode = errorCode;
	}

	public String getErrorCode()
	{
		return errorCode;
	}
}
