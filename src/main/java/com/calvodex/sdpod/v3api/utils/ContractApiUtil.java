/*
 * Removes the rows tied to a contract when the contract is deleted, using plain SQL through
 * CoreDB; the caller deletes the contract row itself.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * Contract steps shared by the contract pages and the API: what deleting a contract must undo
 * besides its own row.
 */
public class ContractApiUtil
{
	private static final ContractApiUtil INSTANCE = new ContractApiUtil();

	public static ContractApiUtil getInstance()
	{
		return INSTANCE;
	}

	/** When a renewal is deleted, the contracts it renewed are main contracts again and no longer renewed. */
	public void handleRenewedDataForDelete(Long contractID)
	{
		// Must run before the delete below, because it finds the renewed contracts through the
		// very ContractRenewal rows that the delete removes.
		CoreDB.update("UPDATE MaintenanceContract SET ISMAINCONTRACT = TRUE WHERE CONTRACTID IN (SELECT OLDCONTRACTID FROM ContractRenewal WHERE NEWCONTRACTID = ?)", contractID);
		// Removes links in both directions, whether the contract was the renewal or the contract
		// being renewed.
		CoreDB.update("DELETE FROM ContractRenewal WHERE NEWCONTRACTID = ? OR OLDCONTRACTID = ?", contractID, contractID);
	}

	/** Removes the contract's notification days and the record of the notifications sent for it. */
	public void deleteContractNotification(Long contractID)
	{
		CoreDB.update("DELETE FROM ContractNotificationSettings WHERE CONTRACTID = ?", contractID);
		CoreDB.update("DELETE FROM Notify_MC WHERE CONTRACTID = ?", contractID);
	}
}
