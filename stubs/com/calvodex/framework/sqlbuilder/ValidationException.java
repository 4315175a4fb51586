/*
 * Stand-in for the maker's query-builder framework (com.calvodex.framework.sqlbuilder.ValidationException):
 * input that failed a business rule, with the status code that the caller reports.
 */
package com.calvodex.framework.sqlbuilder;

public class ValidationException extends Exception
{
	private final Integer errorCode;

	public ValidationException(String message)
	{
		this(message, null);
	}

	public ValidationException(String message, Integer errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public Integer getErrorCode()
	{
		return errorCode;
	}
}
