/*
 * Checks that a Repository subclass writes an agreement, its mediator row and its recipients in
 * one transaction. AgreementRepository links the rows through the mediator's id before they are
 * stored, adds them in one call, and can throw after the add to force a rollback. The tests
 * confirm three things: the new key reaches the rows that refer to it, a failure leaves no rows
 * behind, and a repository running inside a caller's transaction joins it. In that last case, the
 * repository's rollback dooms the caller's commit.
 */
package com.calvodex.framework.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.test.SDTestServer;

import java.util.Iterator;

import javax.transaction.RollbackException;
import javax.transaction.TransactionManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A repository's writes in one transaction, as the license agreement repository makes them: an
 * agreement with its notification recipients, all tied to one new mediator row.
 */
public class RepositoryTest
{
	static class AgreementRepository extends Repository
	{
		/** Adds an agreement notifying the users; fails after the add when asked to. */
		DataObject addAgreement(String number, Long[] users, boolean fail) throws Exception
		{
			// The rows are collected in one DataObject so a single add stores them all.
			DataObject dObject = createNewEmptyDataObject();
			try
			{
				// The transaction begins before any row is built, so everything up to the commit
				// or rollback belongs to it.
				beginTransaction();
				Row agreement = new Row("LicenseAgreement");
				agreement.set("AGREEMENTNUMBER", number);
				Row mediator = new Row("EscalateToMediator");
				dObject.addRow(mediator);
				for (Long user : users)
				{
					Row recipient = new Row("EscalateToN");
					// The mediator's id is read before it is stored, and each recipient refers to
					// that same id.
					recipient.set("ESCALATETOID", mediator.get("ESCALATETOID"));
					recipient.set("USERID", user);
					dObject.addRow(recipient);
				}
				agreement.set("NOTIFYTOID", mediator.get("ESCALATETOID"));
				dObject.addRow(agreement);
				// add returns the stored DataObject, which the method hands back to the caller.
				dObject = add(dObject);
				if (fail)
				{
					// The failure comes after the add, so the rollback must undo rows the database
					// has already received.
					throw new IllegalStateException("failed after the add");
				}
				commitTransaction();
			}
			catch (Exception ex)
			{
				// Every exception, including the forced one, rolls back before being rethrown to
				// the caller.
				rollbackTransaction();
				throw ex;
			}
			return dObject;
		}
	}

	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	private static DataObject agreement(String number) throws Exception
	{
		// Reads the agreement rows with the given number. An empty DataObject means none exist.
		return new AgreementRepository().getDataObject("LicenseAgreement", new Criteria(Column.getColumn("LicenseAgreement", "AGREEMENTNUMBER"), number, QueryConstants.EQUAL));
	}

	@Test
	public void newKeysReachTheRowsThatReferToThem() throws Exception
	{
		new AgreementRepository().addAgreement("LA-keys", new Long[]{5L, 6L}, false);
		Long notifyTo = (Long) agreement("LA-keys").getFirstValue("LicenseAgreement", "NOTIFYTOID");
		assertNotNull(notifyTo);
		DataObject recipients = new AgreementRepository().getDataObject("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), notifyTo, QueryConstants.EQUAL));
		// Both recipients carry the id the agreement stores, so the key reached all rows.
		assertEquals(2, recipients.size("EscalateToN"));
	}

	@Test
	public void failureRollsBackEveryRowOfTheTransaction() throws Exception
	{
		try
		{
			new AgreementRepository().addAgreement("LA-undone", new Long[]{5L}, true);
			fail("the add should have failed");
		}
		catch (IllegalStateException expected)
		{
		}
		// The agreement was added and then rolled back, so none is found.
		assertTrue(agreement("LA-undone").isEmpty());
	}

	@Test
	public void rollbackInsideTheCallersTransactionUndoesItAtItsCommit() throws Exception
	{
		TransactionManager tm = DataAccess.getTransactionManager();
		// Starts a transaction before the repository does, so the repository's begin and commit
		// run inside it.
		tm.begin();
		new AgreementRepository().addAgreement("LA-outer", new Long[]{7L}, false);
		try
		{
			new AgreementRepository().addAgreement("LA-inner", new Long[]{8L}, true);
		}
		catch (IllegalStateException expected)
		{
		}
		// The repository joined the caller's transaction: its commit left the rows pending.
		assertEquals(1, agreement("LA-outer").size("LicenseAgreement"));
		try
		{
			tm.commit();
			// The inner rollback marked the shared transaction, so the outer commit must fail.
			fail("a transaction marked for rollback must not commit");
		}
		catch (RollbackException expected)
		{
		}
		// The outer agreement, which was never committed on its own, is undone with the rest.
		assertTrue(agreement("LA-outer").isEmpty());
	}
}
