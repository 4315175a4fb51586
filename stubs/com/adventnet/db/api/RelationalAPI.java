/*
 * Stand-in for the maker's relational API (com.adventnet.db.api.RelationalAPI): JDBC connections
 * to the PostgreSQL database named in the program's settings (pooled; inside a transaction the
 * thread's transaction connection), and the SQL of SelectQuery objects.
 */
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.internal.TransactionManagerImpl;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedDeque;

public class RelationalAPI
{
	private static final RelationalAPI INSTANCE = new RelationalAPI();
	private static final int MAX_IDLE = 16;

	private volatile Properties dbProperties;
	private final ConcurrentLinkedDeque<Connection> idle = new ConcurrentLinkedDeque<Connection>();

	public static RelationalAPI getInstance()
	{
		return INSTANCE;
	}

	/** Takes db.url, db.user and db.password; called by the program's startup listener. */
	public void initialize(Properties properties)
	{
		this.dbProperties = properties;
		Connection c;
		while ((c = idle.poll()) != null)
		{
			closeQuietly(c);
		}
	}

	/**
	 * A connection; inside a transaction the thread's transaction connection, on which close,
	 * commit, rollback and setAutoCommit are left to the transaction.
	 */
	public Connection getConnection() throws SQLException
	{
		Connection tx = TransactionManagerImpl.getInstance().getTransactionConnection();
		if (tx != null)
		{
			return wrap(tx, true);
		}
		return getPooledConnection();
	}

	/** A connection of the pool (outside any transaction); close() gives it back. */
	public Connection getPooledConnection() throws SQLException
	{
		Connection physical;
		while ((physical = idle.poll()) != null)
		{
			if (physical.isValid(2))
			{
				return wrap(physical, false);
			}
			closeQuietly(physical);
		}
		Properties props = dbProperties;
		if (props == null)
		{
			throw new SQLException("The database settings have not been loaded");
		}
		Properties conn = new Properties();
		conn.setProperty("user", props.getProperty("db.user", ""));
		conn.setProperty("password", props.getProperty("db.password", ""));
		// Untyped string parameters let PostgreSQL convert them to the column's type.
		conn.setProperty("stringtype", "unspecified");
		return wrap(DriverManager.getConnection(props.getProperty("db.url"), conn), false);
	}

	private static void closeQuietly(Connection c)
	{
		try
		{
			c.close();
		}
		catch (SQLException e)
		{
			// already unusable
		}
	}

	private void release(Connection physical) throws SQLException
	{
		if (physical.isClosed())
		{
			return;
		}
		if (!physical.getAutoCommit())
		{
			physical.rollback();
			physical.setAutoCommit(true);
		}
		if (idle.size() < MAX_IDLE)
		{
			idle.push(physical);
		}
		else
		{
			physical.close();
		}
	}

	private Connection wrap(Connection physical, boolean inTransaction)
	{
		boolean[] closed = new boolean[1];
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "close":
					if (!closed[0])
					{
						closed[0] = true;
						if (!inTransaction)
						{
							release(physical);
						}
					}
					return null;
				case "isClosed":
					return closed[0] || physical.isClosed();
				case "commit":
				case "rollback":
				case "setAutoCommit":
					if (inTransaction)
					{
						return null;
					}
					break;
				case "unwrap":
					if (args[0] == Connection.class)
					{
						return physical;
					}
					break;
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					break;
			}
			if (closed[0])
			{
				throw new SQLException("The connection is closed");
			}
			try
			{
				return method.invoke(physical, args);
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
		});
	}

	/** SELECT Table.COL "Alias", ... FROM ... WHERE ..., with the values written inline. */
	public String getSelectSQL(SelectQuery query)
	{
		return SQLBuilder.inline().select(query);
	}

	/** The query with every Table.* column replaced by the table's columns. */
	public SelectQuery getModifiedQuery(SelectQuery query)
	{
		SelectQuery copy = (SelectQuery) query.clone();
		List<Column> cols = SQLBuilder.inline().selectColumns(query);
		for (Object c : query.getSelectColumns())
		{
			copy.removeSelectColumn((Column) c);
		}
		copy.addSelectColumns(cols);
		return copy;
	}

	/** Runs the query on the connection; the caller closes the DataSet. */
	public DataSet executeQuery(SelectQuery query, Connection conn) throws SQLException
	{
		SQLBuilder sb = SQLBuilder.prepared();
		PreparedStatement ps = conn.prepareStatement(sb.select(query));
		try
		{
			setParams(ps, sb.getParams());
			return new DataSet(ps.executeQuery(), ps);
		}
		catch (SQLException e)
		{
			ps.close();
			throw e;
		}
	}

	public static void setParams(PreparedStatement ps, List<Object> params) throws SQLException
	{
		for (int i = 0; i < params.size(); i++)
		{
			Object v = params.get(i);
			if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp || v instanceof java.sql.Date || v instanceof java.sql.Time))
			{
				v = new java.sql.Timestamp(((java.util.Date) v).getTime());
			}
			ps.setObject(i + 1, v);
		}
	}
}
