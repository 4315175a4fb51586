/*
 * Runs a Transaction callback under the transaction manager of DataAccess. A local flag records
 * whether this call began the transaction, so nested calls share the outer one. Only the outermost
 * call finishes it.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

/**
 * Runs a unit of work in one database transaction: committed when it ends normally, rolled back
 * when it throws. A transaction already open on the thread is joined, and its owner commits it.
 */
public class SDTxHandler
{
	private static Logger logger = Logger.getLogger(SDTxHandler.class.getName());

	public interface Transaction
	{
		void execute() throws Exception;
	}

	public interface ErrorHandler
	{
		void handle(Exception e);
	}

	public static void runInTransaction(Transaction work) throws Exception
	{
		runInTransaction(work, null);
	}

	/** With an error handler, a failed unit of work is rolled back and handed to it; without one, it is rethrown. */
	public static void runInTransaction(Transaction work, ErrorHandler errorHandler) throws Exception
	{
		TransactionManager tm = DataAccess.getTransactionManager();
		// own is true only for the call that began the transaction, and only that call commits or
		// rolls back.
		boolean own = tm.getTransaction() == null;
		if (own)
		{
			tm.begin();
		}
		try
		{
			work.execute();
			if (own)
			{
				tm.commit();
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Transaction rolled back", ex);
			if (own)
			{
				tm.rollback();
			}
			else
			{
				// A joined transaction is only marked rollback-only, so the outer owner's later
				// commit fails instead of committing partial work.
				tm.setRollbackOnly();
			}
			if (errorHandler == null)
			{
				throw ex;
			}
			// With a handler the exception is not rethrown, so the caller returns normally even
			// though the work was undone.
			errorHandler.handle(ex);
		}
	}
}
