/*
 * Resolves the database kind once per process and keeps it in a static field, so later calls
 * return it without opening a connection.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Tells which database server the program runs on, so that the callers can pick the SQL dialect
 * ("postgres", "mysql" or "mssql").
 */
public class ConnectionUtil
{
	/**
	 * Null until the first successful look-up; volatile so that a value set by one thread is seen
	 * by the others.
	 */
	private static volatile String activeDBServer;

	/**
	 * The server's kind, read once from the product name that the JDBC driver reports.
	 */
	public static String getActiveDBServer()
	{
		// Read into a local so that the null check and the return see the same value; two threads
		// arriving together may both query, and each stores the same answer.
		String server = activeDBServer;
		if (server == null)
		{
			try (Connection conn = RelationalAPI.getInstance().getConnection())
			{
				String product = conn.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
				if (product.contains("postgres"))
				{
					server = "postgres";
				}
				else if (product.contains("mysql") || product.contains("mariadb"))
				{
					server = "mysql";
				}
				else
				{
					// Any product not recognised as PostgreSQL, MySQL or MariaDB falls through to
					// mssql.
					server = "mssql";
				}
			}
			catch (SQLException ex)
			{
				// Nothing is stored on failure, so the next call tries again.
				throw new IllegalStateException("The database server could not be reached", ex);
			}
			activeDBServer = server;
		}
		return server;
	}
}
