/*
 * Stand-in for the maker's metadata API (com.adventnet.db.persistence.metadata.ForeignKeyDefinition):
 * a foreign key of a slave (referring) table to a master (referred) table.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements java.io.Serializable
{
	private final String name;
	private final String slaveTableName;
	private final String masterTableName;
	private final List<String> slaveColumns;
	private final List<String> masterColumns;

	public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName, List<String> slaveColumns, List<String> masterColumns)
	{
		this.name = name;
		this.slaveTableName = slaveTableName;
		this.masterTableName = masterTableName;
		this.slaveColumns = new ArrayList<String>(slaveColumns);
		this.masterColumns = new ArrayList<String>(masterColumns);
	}

	public String getName()
	{
		return name;
	}

	public String getSlaveTableName()
	{
		return slaveTableName;
	}

	public String getMasterTableName()
	{
		return masterTableName;
	}

	public List<String> getFKColumns()
	{
		return slaveColumns;
	}

	public List<String> getReferencedColumns()
	{
		return masterColumns;
	}
}
