/*
 * Stand-in for the maker's directory-sync framework settings (com.calvodex.ads.fw.adsync.
 * ADSyncUtil): which object types of a domain are synced (table ADSADSyncObjects: type, base DN,
 * search filter, attributes, enabled; one object a type and base DN), single look-ups in the
 * directory and the deletion book-keeping of synced objects.
 */
package com.calvodex.ads.fw.adsync;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ADSyncUtil
{
	/** Whether any of the object types is enabled for sync in the domain. */
	public static boolean isSyncConfigured(Long domainId, String[] objectTypes) throws Exception
	{
		for (String type : objectTypes)
		{
			if (!CommonUtil.query("SELECT OBJECT_ID FROM ADSADSyncObjects WHERE DOMAIN_ID = ? AND OBJECT_TYPE = ? AND IS_ENABLED = TRUE", domainId, type).isEmpty())
			{
				return true;
			}
		}
		return false;
	}

	/** Enables (adds or updates) the sync of the object type under the base DN (none: the domain's naming context) with the filter. */
	public static void enableSync(Long domainId, String objectType, String baseDN, String searchString, Object attributes, boolean fullSync) throws Exception
	{
		if (CommonUtil.update("UPDATE ADSADSyncObjects SET IS_ENABLED = TRUE, SEARCH_STRING = ? WHERE DOMAIN_ID = ? AND OBJECT_TYPE = ? AND BASE_DN IS NOT DISTINCT FROM CAST(? AS VARCHAR)", searchString, domainId, objectType, baseDN) == 0)
		{
			CommonUtil.update("INSERT INTO ADSADSyncObjects (DOMAIN_ID, OBJECT_TYPE, BASE_DN, SEARCH_STRING, IS_ENABLED) VALUES (?, ?, ?, ?, TRUE)", domainId, objectType, baseDN, searchString);
		}
	}

	public static void disableSync(Long domainId, String objectType, Object baseDN) throws Exception
	{
		CommonUtil.update("UPDATE ADSADSyncObjects SET IS_ENABLED = FALSE WHERE DOMAIN_ID = ? AND OBJECT_TYPE = ?", domainId, objectType);
	}

	/**
	 * The sync settings of the object type under the base DN, when given (SEARCH_STRING, BASE_DN,
	 * ATTRIBUTES); the framework's filter when the domain has none, and none for the members of
	 * groups until the type is enabled with the groups' filter.
	 */
	public static Properties getObjectSettings(Long domainId, String objectType, Object baseDN) throws Exception
	{
		Properties settings = new Properties();
		settings.put("OBJECT_TYPE", objectType);
		if (!"user_fromgroup".equals(objectType))
		{
			settings.put("SEARCH_STRING", defaultFilter(objectType));
		}
		if (domainId != null)
		{
			for (Map<String, Object> row : CommonUtil.query("SELECT SEARCH_STRING, BASE_DN, ATTRIBUTES FROM ADSADSyncObjects WHERE DOMAIN_ID = ? AND OBJECT_TYPE = ?"
					+ " AND (CAST(? AS VARCHAR) IS NULL OR BASE_DN = ?)", domainId, objectType, baseDN, baseDN))
			{
				for (Map.Entry<String, Object> value : row.entrySet())
				{
					if (value.getValue() != null)
					{
						settings.put(value.getKey(), value.getValue());
					}
				}
			}
		}
		return settings;
	}

	static String defaultFilter(String objectType)
	{
		switch (objectType)
		{
			case "organizationalUnit":
				return "(objectClass=organizationalUnit)";
			case "computer":
				return "(objectCategory=Computer)";
			case "group":
				// a domain controller's groups, and those of a plain LDAP directory
				return "(|(objectClass=group)(objectClass=groupOfNames))";
			default:
				return "(&(objectClass=user)(objectCategory=person))";
		}
	}

	/** The first object of the domain that matches the filter; null when none, ERROR_MESSAGE when the directory cannot be searched. */
	public static Properties getObjectUsingSearchString(String domainName, String filter, List attributes)
	{
		try
		{
			Properties domain = ADSDomainHandler.getDomainCredentialValues(domainName);
			ArrayList found = ADSNativeHandler.getObjectsWithOutListener(domain, domain.getProperty("DEFAULT_NAMING_CONTEXT"), new ArrayList(attributes), filter);
			return found.isEmpty() ? null : (Properties) found.get(0);
		}
		catch (Exception ex)
		{
			Properties error = new Properties();
			error.put("ERROR_MESSAGE", String.valueOf(ex.getMessage()));
			return error;
		}
	}

	/** The attributes read for the sync objects. */
	public static void updateObjectAttributes(List<Long> objectIds, List<String> attributes) throws Exception
	{
		for (Long objectId : objectIds)
		{
			CommonUtil.update("UPDATE ADSADSyncObjects SET ATTRIBUTES = ? WHERE OBJECT_ID = ?", String.join(",", attributes), objectId);
		}
	}

	/** The DNs (column) of the synced rows (table) still in the unknown state under the base DN. */
	public static List getUnknownObjectsBaseDN(String tableName, String column, String baseDN) throws Exception
	{
		if (!tableName.matches("\\w+") || !column.matches("\\w+"))
		{
			throw new IllegalArgumentException("Bad table or column " + tableName + "." + column);
		}
		List<String> dns = new ArrayList<>();
		for (Map<String, Object> row : CommonUtil.query("SELECT " + column + " FROM " + tableName + " WHERE IS_DELETED = ? AND (CAST(? AS VARCHAR) IS NULL OR " + column + " LIKE ?)",
				ADSyncConstants.UNKNOWN, baseDN, "%" + baseDN))
		{
			dns.add((String) row.get(column.toUpperCase()));
		}
		return dns;
	}

	/** The GUIDs of the directory's deleted objects whose last parent was one of the DNs. */
	public static List<String> getDeletedObjectsGUIDs(String domainName, List baseDNs) throws Exception
	{
		StringBuilder filter = new StringBuilder("(|");
		for (Object dn : baseDNs)
		{
			filter.append("(lastKnownParent=").append(dn).append(')');
		}
		List<String> guids = new ArrayList<>();
		ArrayList attributes = new ArrayList<>(List.of("objectGUID"));
		for (Object object : ADSNativeHandler.GetDeletedObjectsWithOutListener(ADSDomainHandler.getDomainCredentialValues(domainName), attributes, filter.append(')').toString()))
		{
			guids.add((String) ((List) ((Properties) object).get("objectGUID")).get(0));
		}
		return guids;
	}
}
