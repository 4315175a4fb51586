/*
 * Stand-in for the maker's persistence API (com.adventnet.persistence.DataAccessException).
 * Error codes as the callers test them: 1001 unique key violated, 1002 foreign key violated,
 * 1004 mandatory column empty, 1015 any other database error.
 */
package com.adventnet.persistence;

import java.sql.SQLException;

/**
 * SQLState 23505, 23503 and 23502 of a cause set the unique-key, foreign-key and not-null codes. A
 * wrapped DataAccessException passes on its code and table, and everything else keeps 1015.
 */
public class DataAccessException extends Exception
{
	public static final int UNIQUE_KEY_VIOLATION = 1001;
	public static final int FOREIGN_KEY_VIOLATION = 1002;
	public static final int NOT_NULL_VIOLATION = 1004;
	public static final int UNKNOWN_ERROR = 1015;

	private int errorCode = UNKNOWN_ERROR;
	private String tableName;

	public DataAccessException(String message)
	{
		super(message);
	}

	public DataAccessException(Exception cause)
	{
		this(cause.getMessage(), cause);
	}

	public DataAccessException(String message, Throwable cause)
	{
		super(message, cause);
		if (cause instanceof SQLException && ((SQLException) cause).getSQLState() != null)
		{
			switch (((SQLException) cause).getSQLState())
			{
				case "23505":
					errorCode = UNIQUE_KEY_VIOLATION;
					break;
				case "23503":
					errorCode = FOREIGN_KEY_VIOLATION;
					break;
				case "23502":
					errorCode = NOT_NULL_VIOLATION;
					break;
				default:
					break;
			}
		}
		else if (cause instanceof DataAccessException)
		{
			errorCode = ((DataAccessException) cause).errorCode;
			tableName = ((DataAccessException) cause).tableName;
		}
	}

	public DataAccessException(String message, Throwable cause, String tableName)
	{
		this(message, cause);
		this.tableName = tableName;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getTableName()
	{
		return tableName;
	}
}
