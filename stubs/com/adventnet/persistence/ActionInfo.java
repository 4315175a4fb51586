/*
 * Stand-in for the maker's persistence API (com.adventnet.persistence.ActionInfo): one recorded
 * change of a DataObject: 1 insert, 2 update, 3 delete, with its Row.
 */
package com.adventnet.persistence;

public class ActionInfo implements java.io.Serializable
{
	private final int operation;
	private final Row row;

	public ActionInfo(int operation, Row row)
	{
		this.operation = operation;
		this.row = row;
	}

	public int getOperation()
	{
		return operation;
	}

	public Row getValue()
	{
		return row;
	}
}
