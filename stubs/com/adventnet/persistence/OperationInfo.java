/*
 * Stand-in for the maker's persistence API (com.adventnet.persistence.OperationInfo): the
 * DataObject of a persistence operation.
 */
package com.adventnet.persistence;

public class OperationInfo implements java.io.Serializable
{
	private final DataObject dataObject;

	public OperationInfo(DataObject dataObject)
	{
		this.dataObject = dataObject;
	}

	public DataObject getDataObject()
	{
		return dataObject;
	}
}
