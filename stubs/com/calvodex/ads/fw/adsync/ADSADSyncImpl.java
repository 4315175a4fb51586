/*
 * Stand-in for the maker's directory-sync framework's base of a sync implementation
 * (com.calvodex.ads.fw.adsync.ADSADSyncImpl): ADSyncHandler initialises it for the domain and for
 * each object type, hands it every object found and tells it the stages of the deletion
 * handling ("initial", "completed", "error"), and once the domain's types are synced, hands it
 * the results (postNativeUpdation). The product's subclass stores the objects.
 */
package com.calvodex.ads.fw.adsync;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class ADSADSyncImpl
{
	public void initialize(String domainName, ArrayList objects, boolean isNewlyAdded)
	{
	}

	/** Returns the search filter to use for the object type. */
	public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN)
	{
		return searchString;
	}

	public void addRow(Properties objProp)
	{
	}

	public void handleDeletedObjects(String stage) throws Exception
	{
	}

	/** The results of the run: IS_FULL_SYNC_ATTEMPT, and ERROR_MESSAGE when the directory could not be read. */
	public void postNativeUpdation(Hashtable syncResults)
	{
	}
}
