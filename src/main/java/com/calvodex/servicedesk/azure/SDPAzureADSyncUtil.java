/*
 * Extends the Azure AD sync base class to import Microsoft Entra ID users into the service desk.
 * initialize must run first in each sync: it resets the per-run counters and collections and loads
 * the field mapping, the user criteria and the user fields. getDomainDetails decrypts the client
 * secret and caches the domain configuration, which processUserData later uses to get access
 * tokens for group lookups. processUserData runs once per fetched user record: it collects
 * removals, adds values the criteria need, evaluates the criteria and sends matching users to the
 * import API while tallying results. handlePostAzureFetch then applies the manager links, writes
 * summary and notification logs, and processes the collected deletions.
 */
package com.calvodex.servicedesk.azure;

import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.zoho.mickey.azure.AzureADSyncUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAzureADSyncUtil extends AzureADSyncUtil {

	private static final Logger LOGGER = Logger.getLogger(SDPAzureADSyncUtil.class.getName());

	private String domainName, userCriteria;
	/**
	 * Each flag comes from a plain substring test on the raw criteria JSON, so it only detects the
	 * compact form such as "field":"manager" with no whitespace around the colon.
	 */
	private Boolean isManagerCriteriaPresent, isUserTypeCriteriaPresent, isGroupCriteriaPresent;
	/**
	 * These counts are reset in initialize, updated in processUserData and reported in the
	 * handlePostAzureFetch summary.
	 */
	private int addedUsersCount = 0, updatedUsersCount = 0, failedUsersCount = 0, totalUsersCount = 0;
	protected Long domainID;
	private Long domainInfoID;
	/**
	 * Filled through ADUtil.setManagerAssociations with the manager object ID and user ID of each
	 * user that did not fail, and consumed by managerFieldUpdate after the fetch.
	 */
	private LinkedHashMap<String, JSONArray> managerAssociations = new LinkedHashMap<String, JSONArray>();
	private String deleteUserType;
	/**
	 * Holds the object IDs of users reported as removed by the delta response; they are handed to
	 * processDeletedUsers after a successful fetch.
	 */
	private ArrayList deletedUserObjectIDs = new ArrayList();
	/**
	 * Keyed by this run's domain name, with the user principal names of users whose import failed;
	 * it is attached as a CSV to the failure log.
	 */
	private HashMap<String, List<String>> failedUsersMap = new HashMap<String, List<String>>();
	/**
	 * Cached by getDomainDetails with the decrypted client secret, and used to get fresh access
	 * tokens for group lookups.
	 */
	private JSONObject domainConfiguration = new JSONObject();
	private ArrayList<String> userFieldsInSDP = new ArrayList<String>();

	HashMap<String, String> fieldMap;

	@Override
	public void initialize(final String domainName, final Long domainID, final Boolean isFullSync) throws Exception {
		super.initialize(domainName, domainID, isFullSync);
		this.domainName = domainName;
		this.domainID = domainID;

		this.fieldMap = UserSyncUtil.getInstance().getMappingFields(domainID);
		this.userCriteria = UserSyncUtil.getInstance().getAzureCriteria(domainID);
		userFieldsInSDP = UserSyncUtil.getInstance().getUserFields();
		this.isManagerCriteriaPresent = userCriteria == null ? false
				: userCriteria.contains("\"field\":\"manager\"");
		this.isGroupCriteriaPresent = userCriteria == null ? false : userCriteria.contains("\"field\":\"group\"");
		this.isUserTypeCriteriaPresent = userCriteria == null ? false
				: userCriteria.contains("\"field\":\"userType\"");
		addedUsersCount = 0;
		updatedUsersCount = 0;
		failedUsersCount = 0;
		totalUsersCount = 0;
		// domainInfoID is looked up by domain name and is separate from domainID; it is the ID
		// used for the notification and deletion calls.
		domainInfoID = CSVAssetUtil.getInstance().getDomainId(domainName, true);
		managerAssociations = new LinkedHashMap<String, JSONArray>();
		deleteUserType = UserSyncUtil.getInstance().getDeleteUserType();
		deletedUserObjectIDs = new ArrayList();
		// These two are cleared in place rather than replaced, so a reused instance starts each
		// sync with no failures and no cached configuration.
		failedUsersMap.clear();
		domainConfiguration.clear();
	}

	@Override
	public HashMap getDomainDetails(final Long domainID) throws Exception {
		final HashMap domainDetails = super.getDomainDetails(domainID);
		final JSONObject domainConfig = (JSONObject) domainDetails.get("domainConfig");
		// The stored secret is decrypted using the field definition of client_secret on the
		// azure_domain entity, and the plain value replaces it in the config.
		Field secretField = EntityFields.getFieldByName(Entity.getByName("azure_domain"), "client_secret");
		final String clientSecret = ApiInterfaceUtil.getApiInterfaceImpl()
				.decrypt(domainConfig.getString("clientSecret"), secretField);
		domainConfig.put("clientSecret", clientSecret);

		domainDetails.put("domainConfig", domainConfig);
		// Caching this config lets processUserData request access tokens without going back to the
		// domain details.
		domainConfiguration = domainConfig;
		return domainDetails;
	}

	public void processUserData(final JSONObject userObject) throws Exception {
		boolean criteriaMatched = false;
		// Delta responses mark removed users with @removed; a reason of "changed" is ignored, and
		// any other reason queues the user ID for deletion.
		if (userObject.has("@removed")) {
			String deleteStatus = userObject.getJSONObject("@removed").getString("reason");
			if("changed".equals(deleteStatus)){
				return;
			}
			deletedUserObjectIDs.add(userObject.getString("id"));
			return;
		}
		// With no criteria stored, criteriaMatched stays false, so no user is imported or counted.
		if (userCriteria != null) {
			if (isManagerCriteriaPresent) {
				// The manager from manager@delta becomes {"id": ...} so the rule engine can
				// compare it. The internal user ID is used when the object ID is mapped; otherwise
				// the Azure object ID is used.
				final JSONArray managerData = userObject.optJSONArray("manager@delta");
				if (managerData != null) {
					final JSONObject manager = UserSyncUtil.getInstance().getValidManagerObject(managerData);
					if (manager != null) {
						final JSONObject managerJSON = new JSONObject();
						final String managerObjectID = manager.getString("id");
						final Long managerID = UserSyncUtil.getInstance()
								.getUserIDBasedOnUserIDMappingTable(managerObjectID, null);
						if (managerID != null) {
							managerJSON.put("id", (Object) managerID);
						} else {
							managerJSON.put("id", (Object) managerObjectID);
						}
						userObject.put("manager", (Object) managerJSON);
					}
				}
			}
			if (isGroupCriteriaPresent) {
				// A token is fetched and Graph is queried once for every user, so group criteria
				// add two calls per record.
				HashMap latestToken = getLatestAccessToken(domainConfiguration);
				final JSONArray userGroups = UserSyncUtil.getInstance().getUserGroups(userObject.getString("id"),
						(String) latestToken.get("accessToken"));
				userObject.put("group", (Object) userGroups);
			}
			if (isUserTypeCriteriaPresent) {
				// org.json's getString throws when userType is absent. Guest and Member are
				// wrapped as {"id": value}, and any other value becomes an empty object that
				// matches no ID.
				String userType = userObject.getString("userType");
				if ("Guest".equals(userType)) {
					userObject.put("userType", (Object) new JSONObject(("{\"id\":\"Guest\"}")));
				} else if ("Member".equals(userType)) {
					userObject.put("userType", (Object) new JSONObject(("{\"id\":\"Member\"}")));
				} else { // For other values
					userObject.put("userType", (Object) new JSONObject());
				}
			}
			// An empty criteria array "[]" matches every user without building a rule.
			if ("[]".equals(userCriteria)) {
				criteriaMatched = true;
			} else {
				criteriaMatched = isAzureCriteriaMatched(userObject, userCriteria);
		    }
			// The manager object was only added for criteria evaluation, so it is removed before
			// the record reaches the import API.
			userObject.remove("manager");
		} else {
			criteriaMatched = false;
		}
		if (criteriaMatched) {
			totalUsersCount++;
			HashMap<String, String> result = processUserDataAndInvokeAPI(userObject, fieldMap, domainName, domainInfoID,
					userFieldsInSDP);
			// Statuses other than added, updated or failed count only toward totalUsersCount.
			String status = result.get("status");
			if ("added".equals(status)) {
				addedUsersCount++;
			} else if ("updated".equals(status)) {
				updatedUsersCount++;
			} else if ("failed".equals(status)){
				failedUsersCount++;
				if(failedUsersMap.containsKey(domainName)) {
					failedUsersMap.get(domainName).add(result.get("upn"));
				}
				else {
					List<String> ls = new ArrayList<String>();
					ls.add(result.get("upn"));
					failedUsersMap.put(domainName, ls);
				}
			}
			String managerObjectID = result.get("managerObjectID");
			String userID = result.get("userID");
			// A manager link is stored only for users that did not fail and whose result carries
			// both IDs; userID must parse as a long.
			if (!("failed".equals(status)) && (managerObjectID != null && userID != null)) {
				ADUtil.getInstance().setManagerAssociations(managerAssociations, managerObjectID,
						Long.parseLong(userID));
			}
		}

	}

	/**
	 * Runs after the fetch, and every exception is caught and logged, so a failure here never
	 * propagates to the caller.
	 */
	public void handlePostAzureFetch(final String domainName, final Long domainID, final Boolean isFullSync,
			final JSONObject syncResponse, final int noOfUsersProcessed) {
		try {
			String deltaOrFullSync = "Delta sync";

			if (isFullSync) {
				deltaOrFullSync = "Full sync";
			}
			if ("success".equals(syncResponse.getString("status"))) {
				// Manager association flow
				if (!managerAssociations.isEmpty()) {
					LOGGER.log(Level.INFO, "Azure AD:::Manager Processing:::");
					Properties fieldMapProperties = new Properties();
					fieldMapProperties.putAll(fieldMap);
					ADUtil.getInstance().managerFieldUpdate(managerAssociations, new ArrayList<String>(), domainName,
							domainID, fieldMapProperties, "AzureAD");
				}
				// When no users were processed, no summary log and no count notifications are
				// written, but deletions are still handled below.
				if (noOfUsersProcessed != 0) {
					String updatedUsersCountMessage = " (This count includes users whose information has been updated and verified against existing records in Microsoft Entra ID)";
					String duplicatedUsersMessage = "Note: " + "The user count may be higher than the actual number of users in Microsoft Entra ID"
							+ " as the Graph API will fetch duplicate user details.";
					final String message = "Microsoft Entra ID User import results " + "\nDomainName : " + domainName
							+ "\nTotal Users Processed: " + noOfUsersProcessed + "\nTotal Users (Criteria Matched): "
							+ totalUsersCount + " \nAdded: " + addedUsersCount + " \nUpdated: " + updatedUsersCount
							+ updatedUsersCountMessage + " \nFailure: " + failedUsersCount + "\n" + deltaOrFullSync
							+ "\n" + duplicatedUsersMessage;
					final Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin",
							"Microsoft Entra ID User Import", message, "", 2, 4);
					// A full sync always notifies, using the failure variant plus a CSV of failed
					// UPNs when any user failed. A delta sync notifies only on failures, under a
					// separate log entry.
					if (totalUsersCount != 0) {
						if (isFullSync) {
							if(failedUsersCount == 0) {
								ADUtil.getInstance().updateUserOpNotify(errorLogId, domainInfoID, "azure-user-count", totalUsersCount);
							}
							else {
								ADUtil.getInstance().updateUserOpNotify(errorLogId, domainInfoID, "azure-user-count-failure", totalUsersCount);
								ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap, errorLogId, "UserPrincipalName");
							}
						} else {
							if(failedUsersCount != 0) {
								Long errorid = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin",
										"Microsoft Entra ID User Import", "DomainName:" + domainName + "\n" + failedUsersCount
										+ " users got failed during Microsoft Entra ID User import.\n" + deltaOrFullSync, "", 2, 4);
								ADUtil.getInstance().updateUserOpNotify(errorid, domainInfoID, "azure-failed-user-count", failedUsersCount);
								ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap, errorid, "UserPrincipalName");
							}
						}
					}
				}
				// Deleted users flow
				if (!deletedUserObjectIDs.isEmpty()) {
					// Deletions run whenever any were collected, independent of the processed-user
					// count.
					LOGGER.log(Level.INFO, "Azure AD:::Deleted User Processing:::");					
					UserSyncUtil.getInstance().processDeletedUsers(domainName, domainInfoID, deltaOrFullSync, deletedUserObjectIDs, deleteUserType);
				}
			} else {
				// On a failed fetch the Azure error is logged for both sync types, but only a full
				// sync raises a domain-error notification, with a count of 0.
				String errorMessage = UserSyncUtil.getInstance().processDomainFailureErrorFromAzure(syncResponse);
				final Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Microsoft Entra ID User Import", "Microsoft Entra ID User import failed in domain - " + domainName + "\nFailure reason - "
						+ errorMessage + "\n" + deltaOrFullSync, "", 1, 4);
				if (isFullSync) {
					ADUtil.getInstance().updateUserOpNotify(errorLogId, domainInfoID, "azure-domain-error", 0);
				}
			}

		}

		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in Azure import post handling:::", e);
		}
	}

	/**
	 * The criteria JSON is parsed into a Rule on every call and evaluated against the user JSON,
	 * bound as the azure_field entity.
	 */
	private boolean isAzureCriteriaMatched(JSONObject userObject, String criteria) {
		Rule rule = RuleParser.getRule(new JSONArray(criteria));
		EntityDOHolder bindings = new EntityDOHolder(Entity.getByName("azure_field"), null, userObject);
		boolean isMatched = rule.eval(bindings);
		return isMatched;
	}

	/**
	 * Protected so subclasses can replace the import step; it delegates with the final flag set to
	 * true.
	 */
	protected HashMap<String, String> processUserDataAndInvokeAPI(JSONObject userObject,
			HashMap<String, String> fieldMap, String domainName, Long domainInfoID, ArrayList<String> userFieldsInSDP)
			throws Exception {
		return UserSyncUtil.getInstance().processUserDataAndInvokeAPI(userObject, fieldMap, domainName, domainInfoID,
				userFieldsInSDP, true);
	}

}
