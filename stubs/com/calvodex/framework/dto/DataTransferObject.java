/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.dto.DataTransferObject):
 * the outcome of a business operation handed back to the caller: a status code, a message (or a
 * bundle key the caller resolves), the underlying error text, and the rows that were written or read.
 */
package com.calvodex.framework.dto;

import com.adventnet.persistence.DataObject;

public class DataTransferObject
{
	public Integer statusCode;

	public String message;

	public String nativeErrorMessage;

	private DataObject dataObject;

	public DataObject getDataObject()
	{
		return dataObject;
	}

	public void setDataObject(DataObject dataObject)
	{
		this.dataObject = dataObject;
	}
}
