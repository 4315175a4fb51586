/*
 * Records a key against the device and user that received it. On logout it removes the key in two
 * steps: first the device's MobileAuthKey row, then the key's TechnicianKeyDefinition row.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * The API keys handed to mobile devices at sign-in (MobileAuthKey: key, device and user). A
 * device's logout ends its key (the TechnicianKeyDefinition row goes with it).
 */
public class MobileAuthKeyUtil
{
	public static void addMobileAuthKey(String technicianKey, String deviceUid, Long userId)
	{
		// CREATEDTIME is stored as epoch milliseconds at insert.
		CoreDB.update("INSERT INTO MobileAuthKey (TECHNICIAN_KEY, DEVICE_UID, USER_ID, CREATEDTIME) VALUES (?, ?, ?, ?)", technicianKey, deviceUid, userId, System.currentTimeMillis());
	}

	/** Ends the key of the device; false when the key was not given to that device. */
	public static boolean removeMobileAuthKey(String technicianKey, String deviceUid)
	{
		// Both key and device must match, so a key cannot be ended from another device. A null
		// key, or a delete that removes no row, returns false before the definition is touched.
		if (technicianKey == null || CoreDB.update("DELETE FROM MobileAuthKey WHERE TECHNICIAN_KEY = ? AND DEVICE_UID = ?", technicianKey, deviceUid) == 0)
		{
			return false;
		}
		CoreDB.update("DELETE FROM TechnicianKeyDefinition WHERE TECHNICIAN_KEY = ?", technicianKey);
		return true;
	}
}
