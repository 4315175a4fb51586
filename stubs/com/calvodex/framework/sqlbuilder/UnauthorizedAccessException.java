/*
 * Stand-in for the maker's query-builder framework (com.calvodex.framework.sqlbuilder.UnauthorizedAccessException):
 * the signed-in user lacks the permission an operation needs.
 */
package com.calvodex.framework.sqlbuilder;

public class UnauthorizedAccessException extends Exception
{
	public UnauthorizedAccessException(String message)
	{
		super(message);
	}
}
