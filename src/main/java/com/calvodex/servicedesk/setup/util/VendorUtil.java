/*
 * Reads and adds rows of table VendorDefinition through CoreDB, each method issuing its own SQL.
 * The ISDELETED flag separates active vendors from deleted ones, and only some of the look-ups
 * honour it.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.CoreDB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Vendors (VendorDefinition): names, the active ones, and vendors added by imports.
 */
public class VendorUtil
{
	private static final VendorUtil INSTANCE = new VendorUtil();

	public static VendorUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Vendors not deleted: id to name; with an id, that vendor's details (NAME, PHONE, FAX, EMAIL_ID,
	 * CONTACT_PERSON and the parts of its address), empty when it is deleted or unknown.
	 */
	public HashMap getActiveVendors(Long vendorId)
	{
		HashMap vendors = new HashMap();
		if (vendorId != null)
		{
			// The same array builds the SELECT list and maps row[i] back to key i, so a key added
			// here adds both the column and the map entry. Null columns become "" so callers can
			// show them directly.
			String[] keys = {"NAME", "PHONE", "FAX", "EMAIL_ID", "CONTACT_PERSON", "DOORNO", "STREET", "LANDMARK", "CITY", "POSTALCODE", "STATE", "COUNTRY"};
			for (Object[] row : CoreDB.rows("SELECT " + String.join(", ", keys) + " FROM VendorDefinition WHERE ISDELETED IS NOT TRUE AND VENDORID = ?", vendorId))
			{
				for (int i = 0; i < keys.length; i++)
				{
					vendors.put(keys[i], row[i] == null ? "" : row[i]);
				}
			}
			return vendors;
		}
		// Without an id the map is keyed by Long vendor ids with String names, unlike the detail
		// map keyed by column names. Callers must know which shape they asked for.
		for (Object[] row : CoreDB.rows("SELECT VENDORID, NAME FROM VendorDefinition WHERE ISDELETED IS NOT TRUE"))
		{
			vendors.put(((Number) row[0]).longValue(), String.valueOf(row[1]));
		}
		return vendors;
	}

	public HashMap<Long, String> getAllVendors()
	{
		HashMap<Long, String> vendors = new HashMap<>();
		// Unlike getActiveVendors, deleted vendors are included here.
		for (Object[] row : CoreDB.rows("SELECT VENDORID, NAME FROM VendorDefinition"))
		{
			vendors.put(((Number) row[0]).longValue(), String.valueOf(row[1]));
		}
		return vendors;
	}

	public String getVendorName(Long vendorId)
	{
		// There is no ISDELETED filter, so a deleted vendor's name is still returned.
		return CoreDB.value("SELECT NAME FROM VendorDefinition WHERE VENDORID = ?", vendorId);
	}

	/** Names of the vendors, in the order of the ids. */
	public List<String> getVendorNames(Collection<?> vendorIds)
	{
		List<String> names = new ArrayList<>();
		for (Object vendorId : vendorIds)
		{
			// Ids may arrive as numbers or strings. Each goes through its trimmed text form, so "
			// 12" and 12L both look up vendor 12, and non-numeric text throws
			// NumberFormatException.
			names.add(getVendorName(Long.valueOf(String.valueOf(vendorId).trim())));
		}
		return names;
	}

	/** A vendor of the module by name (case ignored), not deleted; null when none. */
	public Long getVendorId(String module, String name)
	{
		// The comparison lowers both sides, and ORDER BY VENDORID puts the lowest id first among
		// names that differ only in case. A null name throws at trim.
		return CoreDB.longValue("SELECT VENDORID FROM VendorDefinition WHERE LOWER(NAME) = LOWER(?) AND ISDELETED IS NOT TRUE ORDER BY VENDORID", name.trim());
	}

	public Long addVendorFromModuleImport(String name)
	{
		// The name is trimmed and the vendor starts not deleted, and RETURNING hands back the
		// generated id. No existing name is checked here, so two calls insert two vendors.
		return CoreDB.insert("INSERT INTO VendorDefinition (NAME, ISDELETED) VALUES (?, FALSE) RETURNING VENDORID", name.trim());
	}

	public boolean isDeletedVendor(Long vendorId)
	{
		// Boolean.TRUE.equals makes an unknown id or a null ISDELETED count as not deleted.
		return Boolean.TRUE.equals(CoreDB.value("SELECT ISDELETED FROM VendorDefinition WHERE VENDORID = ?", vendorId));
	}
}
