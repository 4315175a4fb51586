/*
 * Callback contract with no state of its own: implementations get one call for each request sent
 * and one for each device's outcome, keyed by name, while run totals, errors, completion and
 * termination are reported through separate calls.
 */
package com.adventnet.servicedesk.asset.discovery;

/**
 * Receives the progress of a network or domain scan: requests sent, each device's result, the
 * total, completion and termination. DomainScanner keeps the counts; the discovery threads and
 * DiscoverNodeListener report to it.
 */
public interface ScanCountUpdater
{
	void upDateRequestCount(String wsName);

	void upDateFailedRequestCount(String wsName, String errStr, String errMsg);

	void upDateSuccessRequestCount(String wsName);

	void upDateExcludedRequestCount(String wsName, boolean isScanDisabled);

	void upDateTotalCount(int requests);

	void actionCompleted(boolean completed);

	void alreadyScanned(String wsName);

	void updateErrors(String errStr);

	void updateScanTermination();
}
