/*
 * Stand-in for the maker's technician API keys (com.calvodex.common.util.TechnicianKeyUtil): the
 * TechnicianKeyDefinition rows of a technician (by his login), added and updated. Keys are kept
 * as given, since requests are matched against the stored key by value; the expiry is epoch ms
 * (-1: never).
 */
package com.calvodex.common.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.mdh.MDHDB;

import java.util.Hashtable;
import java.util.Iterator;

public class TechnicianKeyUtil
{
	private static final TechnicianKeyUtil INSTANCE = new TechnicianKeyUtil();
	private static final String USER_OF_LOGIN = "(SELECT USER_ID FROM AaaLogin WHERE LOGIN_ID = ?)";

	public static TechnicianKeyUtil getInstance()
	{
		return INSTANCE;
	}

	/** The key rows of the technician who signs in with the login. */
	public DataObject getTechnicianKeyInfo(Long loginId)
	{
		WritableDataObject dob = new WritableDataObject();
		for (Row row : MDHDB.rows("TechnicianKeyDefinition", "TechnicianKeyDefinition", "SELECT * FROM TechnicianKeyDefinition WHERE TECHNICIANID = " + USER_OF_LOGIN + " ORDER BY TECHNICIAN_KEY_ID", loginId))
		{
			dob.addStoredRow(row);
		}
		return dob;
	}

	/** The form in which a key is stored: the key itself (trimmed). */
	public String getEncryptedTechKey(String key)
	{
		return key == null ? null : key.trim();
	}

	/** Applies TECHNICIANKEY, STATUS and VALIDITY (expiry, epoch ms or -1) to the key rows. */
	public void updateTechnicianKeyInfo(Hashtable values, DataObject keyDO) throws Exception
	{
		Iterator<?> rows = keyDO.getRows("TechnicianKeyDefinition");
		while (rows.hasNext())
		{
			Long id = ((Row) rows.next()).getLong("TECHNICIAN_KEY_ID");
			if (values.containsKey("TECHNICIANKEY"))
			{
				MDHDB.update("UPDATE TechnicianKeyDefinition SET TECHNICIAN_KEY = ? WHERE TECHNICIAN_KEY_ID = ?", values.get("TECHNICIANKEY"), id);
			}
			if (values.containsKey("STATUS"))
			{
				MDHDB.update("UPDATE TechnicianKeyDefinition SET STATUS = ? WHERE TECHNICIAN_KEY_ID = ?", values.get("STATUS"), id);
			}
			if (values.containsKey("VALIDITY"))
			{
				MDHDB.update("UPDATE TechnicianKeyDefinition SET EXPIRYTIME = ? WHERE TECHNICIAN_KEY_ID = ?", ((Number) values.get("VALIDITY")).longValue(), id);
			}
		}
	}

	/** A new active key for the login's technician; the expiry is epoch ms as text, empty or null for never. */
	public void addTechnicianKeyInfo(String key, String expiry, Long loginId)
	{
		long expiryTime = expiry == null || expiry.trim().isEmpty() ? -1L : Long.parseLong(expiry.trim());
		MDHDB.update("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (" + USER_OF_LOGIN + ", ?, 'active', ?, ?)",
			loginId, getEncryptedTechKey(key), System.currentTimeMillis(), expiryTime);
	}
}
