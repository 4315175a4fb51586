/*
 * Stand-in for the maker's directory-sync framework engine (com.calvodex.ads.fw.adsync.
 * ADSyncHandler): for each object type, searches the domain's directory (ADSNativeHandler) under
 * the base DN of each of its enabled objects with their settings (a type not enabled or with no
 * filter reads nothing; for user_fromgroup the filter finds the groups, and their members that are
 * users are read) and hands the objects to the sync
 * implementation named in table ADSSyncConfiguration (IMPLEMENTATION_CLASS); each run is recorded
 * in ADSADSynchronization with its status and the directory's USN for the next delta run
 * (ADSADSynchronization: one row per domain; ADSADSyncResults: the runs of its object types);
 * then hands the implementation the results of the run (postNativeUpdation).
 */
package com.calvodex.ads.fw.adsync;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSyncHandler
{
	private static final Logger LOGGER = Logger.getLogger(ADSyncHandler.class.getName());
	/** What a domain controller tells of its users, read when the domain names no attributes for them. */
	private static final String USER_ATTRIBUTES = "objectGUID,distinguishedName,name,cn,sAMAccountName,userPrincipalName,displayName,givenName,sn,mail,telephoneNumber,mobile,title,department,employeeID,manager";

	/** Syncs the object types of the domain (DOMAIN_NAME of the properties); PERFORM_FULL_SYNC "true" forces a full run. */
	public static void synchronizeData(Properties domainProp, String[] objectTypes, boolean isNewlyAdded, boolean isFullSync) throws Exception
	{
		String domainName = domainProp.getProperty("DOMAIN_NAME");
		Properties domain = ADSDomainHandler.getDomainCredentialValues(domainName);
		Long domainId = (Long) domain.get("DOMAIN_ID");
		boolean full = isFullSync || "true".equals(domainProp.getProperty("PERFORM_FULL_SYNC"));
		List<Map<String, Object>> impl = CommonUtil.query("SELECT PARAMVALUE FROM ADSSyncConfiguration WHERE PARAMETER = 'IMPLEMENTATION_CLASS'");
		if (impl.isEmpty())
		{
			throw new IllegalStateException("No sync implementation configured");
		}
		ADSADSyncImpl sync = (ADSADSyncImpl) Class.forName((String) impl.get(0).get("PARAMVALUE")).getDeclaredConstructor().newInstance();
		CommonUtil.update("INSERT INTO ADSADSynchronization (DOMAIN_NAME) VALUES (?) ON CONFLICT (DOMAIN_NAME) DO NOTHING", domainName);
		Long adSyncId = ((Number) CommonUtil.query("SELECT AD_SYNC_ID FROM ADSADSynchronization WHERE DOMAIN_NAME = ?", domainName).get(0).get("AD_SYNC_ID")).longValue();
		sync.initialize(domainName, new ArrayList<>(Arrays.asList(objectTypes)), isNewlyAdded);
		Hashtable results = new Hashtable();
		results.put("IS_FULL_SYNC_ATTEMPT", full);
		for (String objectType : objectTypes)
		{
			List<Map<String, Object>> enabled = CommonUtil.query("SELECT BASE_DN FROM ADSADSyncObjects WHERE DOMAIN_ID = ? AND OBJECT_TYPE = ? AND IS_ENABLED = TRUE ORDER BY OBJECT_ID", domainId, objectType);
			if (enabled.isEmpty())
			{
				// a type not enabled is told to the implementation, and reads nothing
				sync.initialize(objectType, full, null, new ArrayList<>(), domain.getProperty("DEFAULT_NAMING_CONTEXT"));
			}
			for (Map<String, Object> enabledObject : enabled)
			{
				Properties settings = ADSyncUtil.getObjectSettings(domainId, objectType, enabledObject.get("BASE_DN"));
				String baseDN = settings.getProperty("BASE_DN", domain.getProperty("DEFAULT_NAMING_CONTEXT"));
				ArrayList<String> attributes = new ArrayList<>(Arrays.asList(settings.getProperty("ATTRIBUTES", objectType.startsWith("user") ? USER_ATTRIBUTES : "objectGUID,distinguishedName,name,cn,sAMAccountName,ou").split(",")));
				String filter = sync.initialize(objectType, full, settings.getProperty("SEARCH_STRING"), attributes, baseDN);
				String status = "SUCCESS";
				String failure = null;
				String usn = null;
				int count = 0;
				try
				{
					sync.handleDeletedObjects("initial");
					boolean groups = "user_fromgroup".equals(objectType);
					ArrayList found = filter == null ? new ArrayList<>() : ADSNativeHandler.getObjectsWithOutListener(domain, baseDN, groups ? new ArrayList<>(List.of("member")) : attributes, filter);
					for (Object object : groups ? members(domain, found, attributes) : found)
					{
						// each object carries the name of its domain, as a value list like its attributes
						((Properties) object).put("domainName", new ArrayList<>(List.of(domainName)));
						sync.addRow((Properties) object);
						count++;
					}
					usn = ADSNativeHandler.getHighestCommittedUSN(domain);
					sync.handleDeletedObjects("completed");
				}
				catch (Exception ex)
				{
					LOGGER.log(Level.WARNING, "Sync of " + objectType + " in " + domainName + " failed", ex);
					status = "FAILURE";
					failure = ex.getMessage();
					results.putIfAbsent("ERROR_MESSAGE", String.valueOf(ex.getMessage() != null ? failure : ex));
					sync.handleDeletedObjects("error");
				}
				CommonUtil.update("INSERT INTO ADSADSyncResults (AD_SYNC_ID, OBJECT_TYPE, BASE_DN, STATUS, FAILURE, USN_VALUE, OBJECT_COUNT, SYNC_TIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
						adSyncId, objectType, baseDN, status, failure, usn, count, System.currentTimeMillis());
			}
		}
		sync.postNativeUpdation(results);
	}

	/** The users among the members of the groups (their member DNs), each once. */
	private static Collection members(Properties domain, ArrayList groups, ArrayList attributes) throws Exception
	{
		Map<Object, Object> users = new LinkedHashMap<>();
		for (Object group : groups)
		{
			for (Object member : (List) ((Properties) group).getOrDefault("member", new ArrayList<>()))
			{
				for (Object user : ADSNativeHandler.getObjectsWithOutListener(domain, (String) member, attributes, ADSyncUtil.defaultFilter("user")))
				{
					users.putIfAbsent(((List) ((Properties) user).get("distinguishedName")).get(0), user);
				}
			}
		}
		return users.values();
	}

	/** The domain's last run of the object type under the base DN: STATUS, USN_VALUE, OBJECT_COUNT, SYNC_TIME (and FAILURE); empty when none. */
	public static Hashtable getADSyncResults(Long adSyncId, String objectType, String baseDN) throws Exception
	{
		Hashtable results = new Hashtable();
		for (Map<String, Object> row : CommonUtil.query("SELECT STATUS, FAILURE, USN_VALUE, OBJECT_COUNT, SYNC_TIME FROM ADSADSyncResults WHERE AD_SYNC_ID = ? AND OBJECT_TYPE = ?"
				+ " AND (CAST(? AS VARCHAR) IS NULL OR BASE_DN = ?) ORDER BY RESULT_ID DESC LIMIT 1", adSyncId, objectType, baseDN, baseDN))
		{
			for (Map.Entry<String, Object> value : row.entrySet())
			{
				if (value.getValue() != null)
				{
					results.put(value.getKey(), value.getValue());
				}
			}
		}
		return results;
	}
}
