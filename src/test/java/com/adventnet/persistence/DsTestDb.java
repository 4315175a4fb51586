/*
 * Reads connection settings from system properties, falling back to a local PostgreSQL database,
 * and hands them to RelationalAPI. init drops and recreates the three test tables and must run
 * before seed. seed empties the parent and child tables and restarts their key sequences, so every
 * test starts with the same rows and the same ids.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

/** Points the relational API at the test database and creates the tables of the data-layer tests. */
public final class DsTestDb
{
	private DsTestDb()
	{
	}

	public static void init() throws Exception
	{
		Properties p = new Properties();
		// Each setting can be overridden with -D on the JVM command line.
		p.setProperty("db.url", System.getProperty("db.url", "jdbc:postgresql://localhost:5432/sd_datastubs"));
		p.setProperty("db.user", System.getProperty("db.user", "sdpadmin"));
		p.setProperty("db.password", System.getProperty("db.password", "sdpadmin"));
		RelationalAPI.getInstance().initialize(p);
		try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement())
		{
			// IF EXISTS lets the first run succeed on an empty database.
			st.execute("DROP TABLE IF EXISTS DsTestNote, DsTestChild, DsTestParent");
			st.execute("CREATE TABLE DsTestParent (PID BIGSERIAL PRIMARY KEY, NAME VARCHAR(100), QTY BIGINT, ACTIVE BOOLEAN)");
			// ON DELETE CASCADE removes a parent's children together with it.
			st.execute("CREATE TABLE DsTestChild (CID BIGSERIAL PRIMARY KEY, PID BIGINT NOT NULL REFERENCES DsTestParent ON DELETE CASCADE, LABEL VARCHAR(100))");
			// CID has no REFERENCES clause, so no database constraint ties a note to a child.
			st.execute("CREATE TABLE DsTestNote (NID BIGSERIAL PRIMARY KEY, CID BIGINT)");
		}
	}

	/** Parents Alpha (5, active; children x, y), beta (10, inactive), Gamma (no qty, active; child z). */
	public static void seed() throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement())
		{
			// RESTART IDENTITY resets the BIGSERIAL sequences, so the inserts below give Alpha,
			// beta and Gamma the ids 1, 2 and 3, which the child rows and the tests rely on.
			st.execute("TRUNCATE DsTestChild, DsTestParent RESTART IDENTITY");
			st.execute("INSERT INTO DsTestParent (NAME, QTY, ACTIVE) VALUES ('Alpha', 5, true), ('beta', 10, false), ('Gamma', NULL, true)");
			// PIDs 1 and 3 point at Alpha and Gamma; beta has no children.
			st.execute("INSERT INTO DsTestChild (PID, LABEL) VALUES (1, 'x'), (1, 'y'), (3, 'z')");
		}
	}
}
