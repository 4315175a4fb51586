/*
 * Carries directory users into the program's users during a sync. processUserDataAndInvokeAPI
 * builds a user from the fields mapped in AzureFieldMap, adds or updates that user through the
 * API, and records the link in AzureUserIdMap. processDeletedUsers walks those links backwards to
 * flag, deactivate or delete users that left the directory. Sync settings and counts are read and
 * written in GlobalConfig under the AzureAD category, and OAuth error codes from the directory
 * become readable messages. The one shared instance keeps no state between calls.
 */
package com.calvodex.servicedesk.azure;

import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.mickey.azure.GraphClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Users of the cloud directory (Microsoft Entra ID) kept as users of the program: the directory
 * fields that a domain reads (AzureSelectedField) and maps to user fields (AzureFieldMap), its
 * user criteria, the link of each imported user to his directory object (AzureUserIdMap) and the
 * settings of the sync (GlobalConfig category AzureAD).
 */
public class UserSyncUtil
{
	private static final Logger LOGGER = Logger.getLogger(UserSyncUtil.class.getName());

	private static final String CATEGORY = "AzureAD";

	/** The directory fields a domain may read, by id (the ids of azure_field). */
	public static final Map<Long, String> SUPPORTEDFIELDLIST;

	/** The directory fields every domain reads. */
	public static final List<String> DEFAULTFIELDS = Collections.unmodifiableList(Arrays.asList("id", "userPrincipalName", "displayName", "mail"));

	/**
	 * Ids are positions counted from 1: id is 1, userPrincipalName is 2, and so on up to group at
	 * 15. The LinkedHashMap keeps that order, and the map cannot be changed after this block.
	 */
	static
	{
		Map<Long, String> fields = new LinkedHashMap<>();
		String[] names = {"id", "userPrincipalName", "displayName", "mail", "givenName", "surname", "jobTitle", "department", "mobilePhone",
			"businessPhones", "employeeId", "officeLocation", "userType", "manager", "group"};
		for (int i = 0; i < names.length; i++)
		{
			fields.put(Long.valueOf(i + 1), names[i]);
		}
		SUPPORTEDFIELDLIST = Collections.unmodifiableMap(fields);
	}

	private static final Map<String, String> DOMAIN_ERRORS = new HashMap<>();

	/**
	 * The keys are standard OAuth 2.0 error codes. Any other code falls back to a generic message
	 * in getDomainErrorMessage.
	 */
	static
	{
		DOMAIN_ERRORS.put("invalid_client", "The client secret is not valid for the application.");
		DOMAIN_ERRORS.put("unauthorized_client", "The application is not found in the directory.");
		DOMAIN_ERRORS.put("invalid_request", "The tenant or the token address is not valid.");
		DOMAIN_ERRORS.put("invalid_grant", "The application is not allowed to read the directory.");
	}

	private static final UserSyncUtil INSTANCE = new UserSyncUtil();

	public static UserSyncUtil getInstance()
	{
		return INSTANCE;
	}

	/** The domain's map of user fields (API names) to directory fields. */
	public HashMap<String, String> getMappingFields(Long domainId)
	{
		HashMap<String, String> map = new HashMap<>();
		// One row per mapped user field. If SDP_FIELD appears twice, the later row's directory
		// field replaces the earlier one.
		for (Object[] row : CoreDB.rows("SELECT SDP_FIELD, AZURE_FIELD FROM AzureFieldMap WHERE DOMAIN_ID = ?", domainId))
		{
			map.put((String) row[0], (String) row[1]);
		}
		return map;
	}

	/** The domain's user criteria (JSON text of rule criteria), or null. */
	public String getAzureCriteria(Long domainId)
	{
		return CoreDB.value("SELECT CRITERIA_JSON FROM AzureDomain WHERE DOMAIN_ID = ?", domainId);
	}

	/** The fields (API names) of a user of the program. */
	public ArrayList<String> getUserFields()
	{
		ArrayList<String> names = new ArrayList<>();
		for (Field field : Entity.getByName("user").getFields())
		{
			names.add(field.getName());
		}
		return names;
	}

	/** What happens to users removed from the directory: "delete", "deactivate" or "none". */
	public String getDeleteUserType()
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("DELETE_USER_TYPE", CATEGORY, "none");
	}

	/** A setting of the sync (GlobalConfig category AzureAD); counts default to "0". */
	public String getAzureConfigData(String parameter)
	{
		// Parameters ending in _COUNT, such as DELETED_REQ_COUNT, default to "0" so that callers
		// can parse them as numbers. Any other missing setting gives null.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, CATEGORY, parameter.endsWith("_COUNT") ? "0" : null);
	}

	/** The manager of a user's delta entries: the first that is not removed. */
	public JSONObject getValidManagerObject(JSONArray managerData)
	{
		// Delta entries marked @removed are manager links that were dropped, and entries without
		// an id cannot be linked. Skipping both leaves the current manager, or null when none
		// remains.
		for (int i = 0; i < managerData.length(); i++)
		{
			JSONObject manager = managerData.optJSONObject(i);
			if (manager != null && manager.has("id") && !manager.has("@removed"))
			{
				return manager;
			}
		}
		return null;
	}

	/** The user imported from the directory object, or null. */
	public Long getUserIDBasedOnUserIDMappingTable(String objectId, Long domainInfoId)
	{
		// When domainInfoId is null the CAST test is true and the lookup spans every domain;
		// otherwise it is limited to that domain. The id is passed twice because each placeholder
		// takes its own value.
		return CoreDB.longValue("SELECT USERID FROM AzureUserIdMap WHERE OBJECT_ID = ? AND (CAST(? AS BIGINT) IS NULL OR DOMAINID = ?)", objectId, domainInfoId, domainInfoId);
	}

	/** The groups of the directory user, as {id, name}. */
	public JSONArray getUserGroups(String userObjectId, String accessToken) throws Exception
	{
		JSONArray groups = new JSONArray();
		// Graph answers with its entries in the value array. A missing array gives an empty result
		// instead of an exception.
		JSONArray memberOf = GraphClient.getInstance().get("/users/" + userObjectId + "/memberOf", accessToken).optJSONArray("value");
		for (int i = 0; memberOf != null && i < memberOf.length(); i++)
		{
			JSONObject group = memberOf.getJSONObject(i);
			// optString gives an empty text when a group has no id or displayName.
			groups.put(new JSONObject().put("id", group.optString("id")).put("name", group.optString("displayName")));
		}
		return groups;
	}

	/** The message for a user of the directory's error code. */
	public String getDomainErrorMessage(String error)
	{
		// An unknown code is still shown to the user: "invalid_scope" becomes "The directory
		// refused the credentials: invalid_scope".
		return DOMAIN_ERRORS.getOrDefault(error, "The directory refused the credentials: " + error);
	}

	/** The reason a sync of the domain failed, from the directory's answer. */
	public String processDomainFailureErrorFromAzure(JSONObject syncResponse)
	{
		Object message = syncResponse.opt("message");
		// The message may itself be a JSON error body held as text. If it has an error code, that
		// code is translated; otherwise error_description is used; otherwise the raw text is
		// returned.
		if (message instanceof String && ((String) message).trim().startsWith("{"))
		{
			JSONObject error = new JSONObject((String) message);
			return error.has("error") ? getDomainErrorMessage(error.optString("error")) : error.optString("error_description", (String) message);
		}
		// A message that is not text is shown through String.valueOf, and a missing one as
		// "Unknown error".
		return message == null ? "Unknown error" : String.valueOf(message);
	}

	/**
	 * Users removed from the directory: their links are marked as no longer in the directory, and
	 * by the delete type they are deleted or deactivated (or left); the count of removed users
	 * (DELETED_REQ_COUNT) is refreshed.
	 */
	public void processDeletedUsers(String domainName, Long domainInfoId, String deltaOrFullSync, ArrayList objectIds, String deleteUserType) throws Exception
	{
		for (Object objectId : objectIds)
		{
			// Object ids without a link are skipped, because they were never imported for this
			// domain.
			Long userId = getUserIDBasedOnUserIDMappingTable(String.valueOf(objectId), domainInfoId);
			if (userId == null)
			{
				continue;
			}
			// The link is flagged before any action on the user, so even with the type "none" the
			// user counts as gone from the directory.
			CoreDB.update("UPDATE AzureUserIdMap SET IS_IN_AZURE = FALSE WHERE USERID = ?", userId);
			if ("delete".equals(deleteUserType))
			{
				// Deletion goes through the API layer, while deactivation below writes SDUser
				// directly.
				SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.DELETE, new JSONObject(), null, null, null, true, true, false, null, false, null, false);
			}
			else if ("deactivate".equals(deleteUserType))
			{
				CoreDB.update("UPDATE SDUser SET STATUS = 'INACTIVE' WHERE USERID = ?", userId);
			}
		}
		// The count covers every flagged link in every domain and from earlier syncs as well. With
		// 3 links flagged before and 2 now, DELETED_REQ_COUNT becomes 5.
		Long removed = CoreDB.longValue("SELECT COUNT(*) FROM AzureUserIdMap WHERE IS_IN_AZURE = FALSE");
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DELETED_REQ_COUNT", CATEGORY, String.valueOf(removed));
		// The logged number is every object id received, including the skipped ones.
		LOGGER.log(Level.INFO, "Azure AD:::{0}: {1} users removed from domain {2}", new Object[] {deltaOrFullSync, objectIds.size(), domainName});
	}

	/**
	 * Adds the directory user as a user of the program, or updates the user imported from him
	 * before: the mapped fields that users have are copied. Answers status (added, updated,
	 * failed), upn, userID and the managerObjectID of his manager.
	 */
	public HashMap<String, String> processUserDataAndInvokeAPI(JSONObject userObject, HashMap<String, String> fieldMap, String domainName, Long domainInfoId, ArrayList<String> userFields, boolean isAzure) throws Exception
	{
		HashMap<String, String> result = new HashMap<>();
		String objectId = userObject.getString("id");
		result.put("upn", userObject.optString("userPrincipalName"));
		JSONObject user = new JSONObject();
		// A mapping is copied only if its user field exists in userFields and the directory object
		// has the mapped field. A multi-valued field gives its first element, so ["a", "b"] gives
		// "a".
		for (Map.Entry<String, String> mapping : fieldMap.entrySet())
		{
			Object value = userObject.opt(mapping.getValue());
			if (value != null && userFields.contains(mapping.getKey()))
			{
				user.put(mapping.getKey(), value instanceof JSONArray ? ((JSONArray) value).optString(0) : value);
			}
		}
		// A user needs a name. Without a mapped one, displayName is used, then userPrincipalName,
		// then an empty text.
		if (!user.has("name"))
		{
			user.put("name", userObject.optString("displayName", userObject.optString("userPrincipalName")));
		}
		JSONArray manager = userObject.optJSONArray("manager@delta");
		// Only the manager's object id is reported in the result; this method does not link the
		// manager to the user.
		JSONObject managerObject = manager == null ? null : getValidManagerObject(manager);
		if (managerObject != null)
		{
			result.put("managerObjectID", managerObject.getString("id"));
		}
		// An existing link decides between add and update, so a user imported before is updated in
		// place and not added a second time.
		Long userId = getUserIDBasedOnUserIDMappingTable(objectId, domainInfoId);
		APIRequest request = userId == null
			? SDPAPIUtil.invokeAddAPI("user", null, user, null, true, true, false, false, null, true, true)
			: SDPAPIUtil.invokeUpdateAPI("user", userId, null, user, null, true, true, false, false, null, true, true);
		// On failure the link table is left alone and no userID is returned. The result then holds
		// only upn, status and perhaps managerObjectID.
		if (!SDPAPIUtil.isAPICallSuccessfull(request))
		{
			result.put("status", "failed");
			return result;
		}
		if (userId == null)
		{
			// The new user's id comes from the add response. The link is written only after the
			// add has succeeded, and it is marked as present in the directory.
			userId = request.result.getResultJSON(EntityOperation.ADD).getJSONObject("user").getLong("id");
			CoreDB.update("INSERT INTO AzureUserIdMap (USERID, OBJECT_ID, DOMAINID, IS_IN_AZURE) VALUES (?, ?, ?, TRUE)", userId, objectId, domainInfoId);
			result.put("status", "added");
		}
		else
		{
			// Setting IS_IN_AZURE back to TRUE means a user who returned to the directory no
			// longer counts as removed.
			CoreDB.update("UPDATE AzureUserIdMap SET IS_IN_AZURE = TRUE WHERE USERID = ?", userId);
			result.put("status", "updated");
		}
		result.put("userID", String.valueOf(userId));
		return result;
	}
}
