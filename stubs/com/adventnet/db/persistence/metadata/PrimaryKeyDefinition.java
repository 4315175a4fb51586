/*
 * Stand-in for the maker's metadata API (com.adventnet.db.persistence.metadata.PrimaryKeyDefinition).
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements java.io.Serializable
{
	private final List<String> columnList;

	public PrimaryKeyDefinition(List<String> columnList)
	{
		this.columnList = new ArrayList<String>(columnList);
	}

	public List<String> getColumnList()
	{
		return columnList;
	}
}
