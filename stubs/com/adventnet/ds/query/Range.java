/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.Range): a row window. Start 0 and 1
 * both mean the first row; a count of 0 means no limit.
 */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable
{
	private final int startIndex;
	private final int numberOfObjects;

	public Range(int startIndex, int numberOfObjects)
	{
		this.startIndex = startIndex;
		this.numberOfObjects = numberOfObjects;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getNumberOfObjects()
	{
		return numberOfObjects;
	}

	/** Rows to skip before the window. */
	public int getOffset()
	{
		return Math.max(startIndex - 1, 0);
	}
}
