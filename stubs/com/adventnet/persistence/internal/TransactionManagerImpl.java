/*
 * Part of the stand-in for the maker's persistence API: a javax.transaction TransactionManager
 * over one JDBC connection per thread. While a transaction is active, RelationalAPI.getConnection()
 * and every persistence call of the thread use its connection.
 */
package com.adventnet.persistence.internal;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

public class TransactionManagerImpl implements TransactionManager
{
	private static final Logger LOGGER = Logger.getLogger(TransactionManagerImpl.class.getName());
	private static final TransactionManagerImpl INSTANCE = new TransactionManagerImpl();

	private final ThreadLocal<JdbcTransaction> current = new ThreadLocal<JdbcTransaction>();

	public static TransactionManagerImpl getInstance()
	{
		return INSTANCE;
	}

	/** The physical connection of the thread's active transaction, or null. */
	public Connection getTransactionConnection()
	{
		JdbcTransaction tx = current.get();
		return tx == null ? null : tx.connection;
	}

	public void begin() throws NotSupportedException, SystemException
	{
		if (current.get() != null)
		{
			throw new NotSupportedException("A transaction is already active on this thread");
		}
		try
		{
			Connection conn = RelationalAPI.getInstance().getPooledConnection();
			conn.setAutoCommit(false);
			current.set(new JdbcTransaction(conn));
		}
		catch (SQLException e)
		{
			throw systemException(e);
		}
	}

	private static SystemException systemException(Exception e)
	{
		SystemException se = new SystemException(e.getMessage());
		se.initCause(e);
		return se;
	}

	private JdbcTransaction active() throws IllegalStateException
	{
		JdbcTransaction tx = current.get();
		if (tx == null)
		{
			throw new IllegalStateException("No transaction is active on this thread");
		}
		return tx;
	}

	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException
	{
		JdbcTransaction tx = active();
		current.remove();
		tx.commit();
	}

	public void rollback() throws IllegalStateException, SecurityException, SystemException
	{
		JdbcTransaction tx = active();
		current.remove();
		tx.rollback();
	}

	/**
	 * Rolls back and releases a transaction that a request or run left open on this thread, as an
	 * application server does when a request ends; answers whether there was one.
	 */
	public boolean rollbackLeftOver()
	{
		if (current.get() == null)
		{
			return false;
		}
		LOGGER.warning("Rolling back the transaction left open on this thread");
		try
		{
			rollback();
		}
		catch (SystemException e)
		{
			LOGGER.log(Level.WARNING, "Rolling back the transaction left open failed", e);
		}
		return true;
	}

	public void setRollbackOnly() throws IllegalStateException, SystemException
	{
		active().setRollbackOnly();
	}

	public int getStatus() throws SystemException
	{
		JdbcTransaction tx = current.get();
		return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
	}

	public Transaction getTransaction() throws SystemException
	{
		return current.get();
	}

	public void setTransactionTimeout(int seconds) throws SystemException
	{
		// statements are not timed out by this stand-in
	}

	/** Detaches the thread's transaction (null when none) so that another can begin. */
	public Transaction suspend() throws SystemException
	{
		JdbcTransaction tx = current.get();
		current.remove();
		return tx;
	}

	public void resume(Transaction tx) throws InvalidTransactionException, IllegalStateException, SystemException
	{
		if (current.get() != null)
		{
			throw new IllegalStateException("A transaction is already active on this thread");
		}
		if (tx != null)
		{
			if (!(tx instanceof JdbcTransaction) || ((JdbcTransaction) tx).status != Status.STATUS_ACTIVE && ((JdbcTransaction) tx).status != Status.STATUS_MARKED_ROLLBACK)
			{
				throw new InvalidTransactionException("The transaction cannot be resumed");
			}
			current.set((JdbcTransaction) tx);
		}
	}

	/** One JDBC transaction. */
	static final class JdbcTransaction implements Transaction
	{
		private final Connection connection;
		private final List<Synchronization> synchronizations = new ArrayList<Synchronization>();
		private int status = Status.STATUS_ACTIVE;

		JdbcTransaction(Connection connection)
		{
			this.connection = connection;
		}

		public void commit() throws RollbackException, SystemException
		{
			if (status == Status.STATUS_MARKED_ROLLBACK)
			{
				rollback();
				throw new RollbackException("The transaction was marked for rollback");
			}
			for (Synchronization s : synchronizations)
			{
				s.beforeCompletion();
			}
			try
			{
				connection.commit();
				status = Status.STATUS_COMMITTED;
			}
			catch (SQLException e)
			{
				rollback();
				RollbackException re = new RollbackException(e.getMessage());
				re.initCause(e);
				throw re;
			}
			finally
			{
				end();
			}
		}

		public void rollback() throws SystemException
		{
			try
			{
				connection.rollback();
			}
			catch (SQLException e)
			{
				throw systemException(e);
			}
			finally
			{
				status = Status.STATUS_ROLLEDBACK;
				end();
			}
		}

		private void end()
		{
			try
			{
				connection.close();
			}
			catch (SQLException e)
			{
				LOGGER.log(Level.WARNING, "Closing the transaction connection failed", e);
			}
			for (Synchronization s : synchronizations)
			{
				try
				{
					s.afterCompletion(status);
				}
				catch (RuntimeException e)
				{
					LOGGER.log(Level.WARNING, "A transaction synchronization failed", e);
				}
			}
			synchronizations.clear();
		}

		public void setRollbackOnly()
		{
			status = Status.STATUS_MARKED_ROLLBACK;
		}

		public int getStatus()
		{
			return status;
		}

		public void registerSynchronization(Synchronization sync)
		{
			// Adds the synchronization whatever the status is. A JTA Transaction instead refuses
			// it with RollbackException when the transaction is marked for rollback, and with
			// IllegalStateException when the transaction is no longer active.
			synchronizations.add(sync);
		}

		public boolean enlistResource(XAResource resource)
		{
			// No XA resource is ever enlisted, because all work goes over the one connection, so
			// the answer is always false. A JTA Transaction enlists the resource and answers true
			// when that succeeds.
			return false;
		}

		public boolean delistResource(XAResource resource, int flag)
		{
			// Likewise always false here, where a JTA Transaction delists the resource and answers
			// true on success.
			return false;
		}
	}
}
