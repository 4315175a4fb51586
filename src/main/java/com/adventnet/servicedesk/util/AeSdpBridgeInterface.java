/*
 * Declares the calls that the asset code makes into the help-desk side. Every method throws
 * Exception, so the implementation's failures pass straight to the caller. Many parameters and
 * results are typed Object, raw Map or HashMap, so the interface names no help-desk class. Callers
 * must therefore cast what comes back to the types the implementation actually returns. The
 * interface itself holds no state and fixes no order of calls.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * What the asset side asks of the help-desk side (requests, changes, releases, chats, bots) when
 * both run in one server. The implementation, com.adventnet.servicedesk.utils.AeSdpBridgeImpl,
 * belongs to the help-desk edition and is loaded by name; this edition has none.
 */
public interface AeSdpBridgeInterface
{
	/**
	 * The two integration-configuration calls receive the whole servlet request rather than parsed
	 * values, so a caller needs an HttpServletRequest at hand.
	 */
	void addAPMIntegrationConf(HttpServletRequest request) throws Exception;

	void addOPMIntegrationConf(HttpServletRequest request) throws Exception;

	void addHistoryForChildEntity(Object operation, Object description, DataObject childDO) throws Exception;

	void addHistoryForSpaceAssetAsso(Long oldSpaceId, Long newSpaceId, Long assetId) throws Exception;

	void addOrRemoveUserFromChats(Object userBean, Object apiRequest, String entityName) throws Exception;

	void addOrRemoveUsersForZohoTelephony(Object userBean, Object apiRequest, String entityName, Object event) throws Exception;

	/**
	 * The work order id is typed Object while the user id is a Long; notify is a primitive flag,
	 * and the result is a boxed Long the caller may need to check before unboxing.
	 */
	Long addWorkOrderNotes(Object workOrderId, String notes, Long userId, String isPublic, Object notesTime, boolean notify) throws Exception;

	void attachSReqAndTaskInput(Long parentId, DataObject result) throws Exception;

	void checkAndHandleDeletedFieldForWF(String table, Row row) throws Exception;

	void checkAndHandleInactiveFieldForWF(String field, DataObject data, String table, String idColumn, String nameColumn) throws Exception;

	/**
	 * The time is a primitive long, so it cannot be null, while siteId is a boxed Long.
	 */
	boolean checkOperationalTime(long time, Long siteId, boolean checkForHoliday, String module) throws Exception;

	boolean checkUserAccessPersmission(Object requestId) throws Exception;

	void deleteOrphanEntriesForRequester(Long userId) throws Exception;

	void deleteTimerEntriesForTechnicians(Object technicianIds) throws Exception;

	void deleteUserDetails(Object userDetails) throws Exception;

	void deleteZiaBotAction(Object actionId) throws Exception;

	void deleteZiaNotification(DataObject data) throws Exception;

	/**
	 * Returns a typed String-to-String map, unlike getAppendColumns and getExcludeColumns, whose
	 * raw maps the caller must cast.
	 */
	Map<String, String> getActiveChangeRolesVariables() throws Exception;

	/**
	 * Raw HashMap result; callers cast its keys and values themselves.
	 */
	java.util.HashMap getAllUserAssets() throws Exception;

	Map getAppendColumns(String baseTable) throws Exception;

	Map getExcludeColumns(String baseTable) throws Exception;

	/**
	 * Takes the current time from the caller as a primitive long rather than reading the clock,
	 * and returns a boxed Long.
	 */
	Long getApprovalReminderTime(long currentTime, Long siteId) throws Exception;

	Long[] getAssociatedASSETIDs(Object workOrderId) throws Exception;

	Long getChangeStageID(String stageName) throws Exception;

	JSONObject getCustomFunctionUsedInBot(Object customFunctionId) throws Exception;

	List<String> getImageSupportedNotifyTypeFromRules() throws Exception;

	JSONObject getLocationObject(String spaceId) throws Exception;

	Map<String, String> getReleaseVariables(Long userId, String module, boolean forModule) throws Exception;

	Long getSiteIDForQueueID(Long queueId) throws Exception;

	Object getSpaceIDForImport(Object space, String module) throws Exception;

	/**
	 * Here the request and the response are typed Object, unlike the HttpServletRequest of the
	 * integration calls.
	 */
	Map getUIPermissionsForChange(Object request, Object response, Object changeId, Long stageId, Long userId) throws Exception;

	String getZiaParserInfoContentForDollarVariable(boolean isHtml) throws Exception;

	java.util.HashMap<String, String> getZiaParserSupportedFields(boolean forRequest) throws Exception;

	/**
	 * A nested map: each outer key maps to its own map of String to Object.
	 */
	Map<String, Map<String, Object>> getZiaParserSupportedActionsMap() throws Exception;

	void handleSpecialCasesForUserMerge(Long parentId, Long childId, Object childPortalId) throws Exception;

	boolean isApprovalReminderEnabled() throws Exception;

	boolean isSMSGatewayConfigured() throws Exception;

	boolean isSuperUserInChange(String userId, Object changeId) throws Exception;

	/**
	 * Returns a boxed Boolean, unlike the other is-methods, so a caller that unboxes it must allow
	 * for null.
	 */
	Boolean isTelephonyEnabled(Long userId) throws Exception;

	boolean isUserPermittedTo(String permission) throws Exception;

	boolean isZiaApprovalEnabled() throws Exception;

	/**
	 * Takes an array of source users, so several users' scheduled reports move to one user in a
	 * single call.
	 */
	void moveScheduledReportsOwnership(Long[] fromUserIds, Long toUserId) throws Exception;

	void msSubscriptionAction(String action) throws Exception;

	void reloadChatCacheOnUsermerge(Long userId) throws Exception;

	void removeRegisteredDevices(Object technicianIds) throws Exception;

	boolean renderReleaseTabCIAssoc(Object ciId) throws Exception;

	void setUserDefaultProjectRole(Object form, DataObject user) throws Exception;

	void stopTechMarkTimer(Long requestId, Long statusId) throws Exception;

	boolean toAccessReleaseModule() throws Exception;

	void unmarkFCRStatus(DataObject data) throws Exception;

	void updateGroupInfoAssessment(Long workOrderId) throws Exception;

	void updateHasPRForWorkOrder(Long workOrderId, boolean hasPR) throws Exception;

	void updatePendingApprovalsCountCache(DataObject data) throws Exception;

	void updateWOTablesOnAssetDeletion(Object assetIds) throws Exception;

	void updateZiaBotAction(Object customFunction) throws Exception;

	void workOrderAssessment(DataObject data) throws Exception;
}
