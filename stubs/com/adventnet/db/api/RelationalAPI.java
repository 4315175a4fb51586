/*
 * Stand-in for the maker's relational API (com.adventnet.db.api.RelationalAPI): JDBC connections
 * to the PostgreSQL database named in the program's settings.
 */
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class RelationalAPI
{
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	private volatile Properties dbProperties;

	public static RelationalAPI getInstance()
	{
		return INSTANCE;
	}

	/** Takes db.url, db.user and db.password; called by the program's startup listener. */
	public void initialize(Properties properties)
	{
		this.dbProperties = properties;
	}

	public Connection getConnection() throws SQLException
	{
		Properties props = dbProperties;
		if (props == null)
		{
			throw new SQLException("The database settings have not been loaded");
		}
		return DriverManager.getConnection(props.getProperty("db.url"), props.getProperty("db.user"), props.getProperty("db.password"));
	}
}
