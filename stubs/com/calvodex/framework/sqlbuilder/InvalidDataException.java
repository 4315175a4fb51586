/*
 * Stand-in for the maker's query-builder framework (com.calvodex.framework.sqlbuilder.InvalidDataException):
 * a field value that does not fit its column (type, format or pattern).
 */
package com.calvodex.framework.sqlbuilder;

public class InvalidDataException extends Exception
{
	public InvalidDataException(String message)
	{
		super(message);
	}
}
