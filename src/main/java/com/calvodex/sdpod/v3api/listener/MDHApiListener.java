/*
 * Enforces and records the side effects of changes to service desk portal (helpdesk instance)
 * entities and their requester associations. beforeDBEvent can veto an edit or deletion. It also
 * applies owner and license changes through MDHFactory, corrects the status when a license is
 * removed or restored, and strips the fields it handled from the bean that gets saved.
 * afterDBEvent writes user audit entries, admin audit history and system-log messages for each
 * changed field, and clears role caches and sessions on status changes. Both work from the same
 * event fields: the old read-only bean, the new bean and the map of differing values, which
 * beforeDBEvent edits in place.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.dto.DTObject;
import com.calvodex.mdh.MDHFactory;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listener for portal and associate_portal_requester entity events. It keeps no state besides the
 * logger, so every decision comes from the event and from MDHSettings lookups.
 */
public class MDHApiListener implements EntityListener  {
	private static Logger logger = Logger.getLogger(MDHApiListener.class.getName()); 
	
	/**
	 * Reacts to an update or delete; events of any other type do nothing. For updates, each
	 * watched field in differingValues is checked separately, so one request that changes name and
	 * status produces two audit entries and two system-log messages. The same userauditlogMap is
	 * reused: module, module_id and action stay fixed, and only its name text is replaced before
	 * each addUserAuditLogs call.
	 */
	public void afterDBEvent(EntityEvent event) throws Exception {
		try {
			Entity entity = event.getEntity();
			JSONObject userauditlogMap = new JSONObject();
			userauditlogMap.put("module", event.getEntity().getName());
			if(EventType.UPDATE.equals(event.getType())) {
				Map<String, FieldDiff> differingValues = event.differingValues;
				JSONObject oldJson = event.old_ro_beanobj;
				JSONObject newJson = event.new_beanobj;
				// The id is taken from the old bean and also serves as the module_id of every
				// audit entry below.
				Long helpdeskID = event.old_ro_beanobj.getId();
				String message = null;
				userauditlogMap.put("module_id", helpdeskID);
				userauditlogMap.put("action", "edit");
				if("portal".equals(entity.getName())) {
					// Looked up once for all fields. It decides whether messages say custom
					// instance or instance, and whether audit texts insert Custom.
					boolean isCustomPortal = MDHSettings.getInstance().isCustomHelpdesk(newJson.getLong("id")); 
					String existingPortalName = oldJson.getString("name");
					
					if (differingValues.containsKey("name")) {
						String helpdeskName = (String) differingValues.get("name").getNewValue();
						if(isCustomPortal) {
							message = existingPortalName + " custom instance 'Name' changed to '" + helpdeskName +"'";
							MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","custom instance",message, "custom instance name changed", "Update",MDHThreadLocal.getUserId());
						}else {
							message = existingPortalName + " instance 'Name' changed to '" + helpdeskName +"'" ;
							MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","servicedesk instance",message, "service desk instance name changed", "Update",MDHThreadLocal.getUserId());
						}
						userauditlogMap.put("name", "The " + (isCustomPortal?"Custom": "") + " portal '" + oldJson.getString("name") + "' has been successfully renamed to '" + newJson.getString("name") + "'.");
						UserAuditUtil.getInstance().addUserAuditLogs(userauditlogMap, null);
					}
					
					if (differingValues.containsKey("status")) {
						String oldStatus = oldJson.getJSONObject("status").getString("internal_name");
						String newStatus = newJson.getJSONObject("status").getString("internal_name");
						
						// Status side effects: License expired to Production only clears the
						// owners' cached roles. Moving to Retired or License expired also ends the
						// sessions of non-owners, and Retired additionally drops the helpdesk's
						// allowed roles. Other transitions are only logged.
						if("Production".equals(newStatus) && "License expired".equals(oldStatus)) {
							//For License Expired To Production
							MDHSettings.getInstance().removeAllOwnersRoleCache(helpdeskID);
						} else if("Retired".equals(newStatus) || "License expired".equals(newStatus)) {
							MDHSettings.getInstance().removeAllOwnersRoleCache(helpdeskID);
							MDHSettings.getInstance().removeNonOwnersActiveSessions(helpdeskID);
							
							if("Retired".equals(newStatus)) {
								MDHSettings.getInstance().removeHelpdeskAllowedRoles(helpdeskID);
							}
						}
						message = existingPortalName + " instance 'Status' changed from '"+oldStatus+ "' to '"+newStatus +"'"; 
						MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","servicedesk instance",message, "service desk instance status has changed", "Update",MDHThreadLocal.getUserId());
						userauditlogMap.put("name", "The status of the " + (isCustomPortal?"Custom": "") + " portal '" + newJson.getString("name") + "' has been successfully updated.");
						UserAuditUtil.getInstance().addUserAuditLogs(userauditlogMap, null);
					}
					
					if (differingValues.containsKey("description")) {
						userauditlogMap.put("name", "The description for the " + (isCustomPortal?"Custom": "") + " portal '" + newJson.getString("name") + "' has been successfully updated.");
						UserAuditUtil.getInstance().addUserAuditLogs(userauditlogMap, null);
						if(isCustomPortal) {
							message = existingPortalName + " custom instance 'description' changed from '"+oldJson.getString("description")+ "' to '"+newJson.getString("description")+"'";
							MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","custom instance",message, "custom instance description has changed", "Update",MDHThreadLocal.getUserId());
						}else {
							message = existingPortalName + " instance 'description' changed from '"+oldJson.getString("description")+ "' to '"+newJson.getString("description")+"'"; 
							MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","servicedesk instance",message, "service desk instance description has changed", "Update",MDHThreadLocal.getUserId());
						}  
					}
					if (differingValues.containsKey("license_details")) {
						String licensename=newJson.getJSONObject("license_details").getString("name");
						ArrayList<FieldDiff> fieldDiffArrayList =new ArrayList<FieldDiff>();
						// NO_LICENSE_ALLOCATED_ followed by the helpdesk id marks a helpdesk
						// without a license, so reaching it means the license was removed. The
						// audit diff then goes from the old edition to an empty string.
						if(licensename.equals("NO_LICENSE_ALLOCATED_"+helpdeskID)) {
							fieldDiffArrayList.add(new FieldDiff("license_details",oldJson.getJSONObject("license_details").getString("edition"),""));
							message = "License removed in " + existingPortalName +" instance";
						}
						else{
							message =  newJson.getJSONObject("license_details").getString("edition") + " edition license assigned as a new license in " + existingPortalName + " instance";
							// Assigning a Standard edition to an IT type helpdesk also turns off
							// scan schedules through ScanUtil.
							if("Standard".equalsIgnoreCase(newJson.getJSONObject("license_details").getString("edition"))  && "IT".equalsIgnoreCase(newJson.getJSONObject("type").getString("name")) ) {
								ScanUtil.getInstance().disableScanScheduleForStd();
							}
							// Builds at most one audit diff. Coming from the placeholder, the diff
							// goes from empty to the new edition. Otherwise an edition change
							// wins, and with the same edition only a technician count change is
							// recorded, for example Standard 5 Tech to Standard 10 Tech. If
							// neither differs, the list stays empty.
							if(oldJson.getJSONObject("license_details").getString("name").startsWith("NO_LICENSE_ALLOCATED_")){
								fieldDiffArrayList.add(new FieldDiff("license_details","",newJson.getJSONObject("license_details").getString("edition")));
							}
							else {
								if(!oldJson.getJSONObject("license_details").getString("edition").equalsIgnoreCase(newJson.getJSONObject("license_details").getString("edition")))
								{
									fieldDiffArrayList.add(new FieldDiff("license_details",oldJson.getJSONObject("license_details").getString("edition"),newJson.getJSONObject("license_details").getString("edition")));
								}
								else
								{
									if(oldJson.getJSONObject("license_details").getLong("no_of_techs") != newJson.getJSONObject("license_details").getLong("no_of_techs")) {
										Long oldTechCount = oldJson.getJSONObject("license_details").getLong("no_of_techs");
										Long newTechcount = newJson.getJSONObject("license_details").getLong("no_of_techs");
										fieldDiffArrayList.add(new FieldDiff("license_details",oldJson.getJSONObject("license_details").getString("edition")+" "+oldTechCount+" Tech",newJson.getJSONObject("license_details").getString("edition")+" "+newTechcount+" Tech"));
									}
								}
							}
						}
						HashMap<String, Object> paramMap = new HashMap<String, Object>();
						paramMap.put("module", event.getEntity().getName());
						paramMap.put("entityId", helpdeskID);
						paramMap.put("operation", "edit");
						paramMap.put("name", "The license details for the " + (isCustomPortal?"Custom": "") + " portal '" + newJson.getString("name") + "' have been successfully updated.");
						// For a Retired helpdesk the admin audit record is attributed to the
						// system user instead of the caller.
						if("Retired".equals(newJson.getJSONObject("status").getString("internal_name"))) {
							paramMap.put("userId", MDHUsers.getInstance().getSystemUser());
						}
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
						MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","servicedesk instance",message, "service desk instance license has changed", "Update",MDHThreadLocal.getUserId());
					}
					if(differingValues.containsKey("owners")) {
						message =  "ServiceDesk instance owners are modified in " + existingPortalName + " instance.\nNew owners are : ";
						JSONArray ownersArray = newJson.getJSONArray("owners");
						// Names are joined as the first name followed by ' ,name' for each further
						// entry, e.g. Ann ,Bob. Both the new and old owner arrays must hold at
						// least one entry.
						String names = ownersArray.getJSONObject(0).getString("name");
						for (int i = 1; i < ownersArray.length(); i++) {
							names += " ," + ownersArray.getJSONObject(i).getString("name");
						}
						message+= names;
						JSONArray existingOwnersArray = oldJson.getJSONArray("owners");
						String existingOwnernames = existingOwnersArray.getJSONObject(0).getString("name");
						for (int k = 1; k < existingOwnersArray.length(); k++) {
							existingOwnernames += " ," + existingOwnersArray.getJSONObject(k).getString("name");
						}
						ArrayList<FieldDiff> fieldDiffArrayList =new ArrayList<FieldDiff>();
						// The old and new joined name lists form the before and after values of a
						// single owners diff.
						fieldDiffArrayList.add(new FieldDiff("owners",existingOwnernames,names));
						HashMap<String, Object> paramMap = new HashMap<String, Object>();
						paramMap.put("module", event.getEntity().getName());
						paramMap.put("entityId", helpdeskID);
						paramMap.put("operation", "edit");
						paramMap.put("name", "The owner of the '" + newJson.getString("name") +"' "+ (isCustomPortal?"Custom": "") + " portal has been successfully updated.");
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
						MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","servicedesk instance",message, "service desk instance owners are changed", "Update",MDHThreadLocal.getUserId());
					}
					// URL changes are logged only for custom portals. Alias and logo changes below
					// get only a user audit entry, with no system-log message.
					if(isCustomPortal && differingValues.containsKey("url")) {
						message = existingPortalName + " custom instance 'URL' changed from '" + oldJson.getString("url") + "' to '"+newJson.getString("url")+"'";
						MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","custom instance",message, "custom instance URL has changed", "Update",MDHThreadLocal.getUserId());
						userauditlogMap.put("name", "the '" + newJson.getString("name") + "' custom portal URL has been updated successfully.");
						UserAuditUtil.getInstance().addUserAuditLogs(userauditlogMap, null);
					}
					
					if(differingValues.containsKey("alias_url")) {
						userauditlogMap.put("name", "The " + (isCustomPortal?"Custom": "") + " portal '" + newJson.getString("name") + "' alias URL has been updated successfully.");
						UserAuditUtil.getInstance().addUserAuditLogs(userauditlogMap, null);
					}
					
					if(differingValues.containsKey("logo_url")) {
						userauditlogMap.put("name", "The " + (isCustomPortal?"Custom": "") + " portal '" + newJson.getString("name") + "' logo has been updated successfully.");
						UserAuditUtil.getInstance().addUserAuditLogs(userauditlogMap, null);
					}
				} else if("associate_portal_requester".equals(entity.getName())&& differingValues.containsKey("is_alluser_as_requester")) {
					String criteriaStr="";
					message = MDHSettings.getInstance().getAllHelpdeskNames().get(helpdeskID) + " instance user's type has changed.\nNew user's list conditions:\n";
					if(newJson.getBoolean("is_alluser_as_requester")) {
						message += "All user as requester";
					} else {
						JSONArray reqConditions = newJson.getJSONArray("requester_conditions");
						for (int i = 0; i < reqConditions.length(); i++) {
							JSONObject criteria = reqConditions.getJSONObject(i);
							// The values array is rendered as JSON text and its outer brackets are
							// cut off, so ["a","b"] becomes "a","b".
							String value = criteria.getJSONArray("values").toString();
							// A logical_operator of '-' is left out, so only the joining operators
							// of later conditions appear in the text.
							if(!criteria.getString("logical_operator").equals("-")) {
								criteriaStr += criteria.getString("logical_operator")+" ";
							}
							criteriaStr += criteria.getString("field") + " " + criteria.getString("condition") + " " + value.substring(1, value.length()-1)+" ";
						}
						message+= criteriaStr;
					}
					MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","servicedesk instance",message, "service desk instance user's type has changed", "Update",MDHThreadLocal.getUserId());
				}
			} else if(EventType.DELETE.equals(event.getType())){
				JSONObject inputJSON = event.old_ro_beanobj;
				// This sets alias_url to JSON null on the event's old bean itself. Saving that
				// bean under a DELETE operation clears the helpdesk's alias URL before the audit
				// entry is written.
				inputJSON.put("alias_url", JSONObject.NULL);
				MDHSettings.getInstance().saveInstanceAliasURL(EntityOperation.DELETE,inputJSON);
				userauditlogMap.put("module_id", event.old_ro_beanobj.getId());
				userauditlogMap.put("action", "Delete");
				// Custom is decided here from the bean's type.internal_name, compared
				// case-insensitively and only when both keys exist.
				if(inputJSON.has("type") && (inputJSON.getJSONObject("type")).has("internal_name") && (inputJSON.getJSONObject("type")).getString("internal_name").equalsIgnoreCase("Custom")){
					userauditlogMap.put("name", "The  Custom portal '" + inputJSON.getString("name") + "' has been successfully deleted.");
				}else{
					userauditlogMap.put("name", "The portal '" + inputJSON.getString("name") + "' has been successfully deleted.");
				}
				UserAuditUtil.getInstance().addUserAuditLogs(userauditlogMap, null);
			}
		} catch (Exception e) {
			// The exception is printed and then rethrown, so a failure in any audit or logging
			// step reaches the caller.
			e.printStackTrace();
			throw e;
		}
	}
 
	/**
	 * Answers false for this listener whatever the event.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
	/**
	 * Runs before the save and can veto it by throwing SDPAPIException. It can also reshape the
	 * save by editing differingValues, the new bean and the request's current bean object. Asset
	 * builds reject every event up front. Ownership and org-admin rights of the current user are
	 * resolved once, before the try, so failures in those lookups skip the catch's logging.
	 */
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if (MDHSettings.getInstance().isAssetBuild()) {
	    	throw new SDPAPIException("mdh.unsupported.operation", 11002);
		}
		Long helpdeskID = event.old_ro_beanobj.getId();
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		boolean isPortalOwner = MDHSettings.getInstance().isPortalOwnerForHelpdesk(helpdeskID,userID);
		boolean isOrgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
		try{
			JSONObject oldJson = event.old_ro_beanobj;
			if (event.getEntity().getName().equals("portal") && EventType.DELETE.equals(event.getType())) {
				// Custom helpdesks return at once, so none of the checks or the MDHFactory delete
				// below apply to them.
				if(MDHSettings.getInstance().isCustomHelpdesk(oldJson.getLong("id"))) {
					return;
				}
				// IT type helpdesks, and the default helpdesk under an SCP license, are refused
				// deletion with 11243.
				if(oldJson.getJSONObject("type").getString("internal_name").equals("IT") || (MDHLicense.isSCPLicense() && MDHSettings.getInstance().isDefaultHelpdesk(oldJson.getLong("id")))) {
					throw new SDPAPIException("mdh.it.instance.requesters",11243);
				}
				String statusName = oldJson.getJSONObject("status").getString("internal_name");
				String message = oldJson.getString("name") +" instance is deleted";
				DTObject dto = null;
				Long helpdeskId = oldJson.getLong("id");
				// Delete rights depend on status. New needs an organization admin, Production and
				// License expired can't be deleted, and any other status needs a portal owner.
				// Every branch that does not throw sets dto before the result check.
				if ("New".equals(statusName)) {
					if(MDHSettings.getInstance().isOrganizationAdmin()) {
						dto = (new MDHFactory()).deleteHelpdesk(helpdeskId);
					}else {
						throw new SDPAPIException("mdh.instance.operation.privilege",new String[]{"Organization admin","delete",statusName},11111,new ArrayList());
					}
				}
				else if("Production".equals(statusName) || "License expired".equals(statusName)) {
					throw new SDPAPIException("mdh.unsupported.operation", 11002);
				}
				else {
                    if(isPortalOwner) {
                    	dto =  (new MDHFactory()).deleteHelpdesk(helpdeskId);
                    }
                    else {
                    	throw new SDPAPIException("mdh.instance.operation.privilege", new String[]{"servicedesk instance admin", "delete",statusName}, 11113,"status");
                    }
                }
				// A non-200 result becomes an exception carrying the DTO message, or the text of
				// its i18n key when the message is null. The system-log entry is written only on
				// success.
				if(dto.statusCode.intValue() != 200) {
					String msg = dto.message;
					if(msg == null) {
			            msg = SDResourceBundle.getI18nMsg(dto.i18nKey);
			        }
					throw new SDPAPIException(msg, dto.statusCode.intValue());
				}
				else{
					MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","servicedesk instance",message, "service desk instance deletion", "Delete",MDHThreadLocal.getUserId());
				}
			}
			else if(EventType.UPDATE.equals(event.getType())) {
				// currentUpdateObject is the bean the request will save. Fields handled here are
				// removed from it near the end of this branch.
				EntityBeanObject currentUpdateObject  = event.request.inputData.getCurrentBeanObject();
				HashSet<String> fieldsToBeRemoved = new HashSet<String>();
				JSONObject newJson = event.new_beanobj;
				Map<String, FieldDiff> differingValues = event.differingValues;
				Object o = null;
				if("portal".equals(event.getEntity().getName()) && !MDHSettings.getInstance().isCustomHelpdesk((newJson.getLong("id")))) {
					// For non-custom portals, owners and license_details are always stripped from
					// the saved bean. These two fields are applied through
					// MDHFactory.updateHelpDesk instead.
					fieldsToBeRemoved.add("owners");
					fieldsToBeRemoved.add("license_details");
					JSONObject statusJson = newJson.getJSONObject("status");
					// The request may name the new status only by id. internal_name is then filled
					// in from the portal status map so later checks can compare names; with
					// neither key the request fails with 4001.
					if(!statusJson.has("internal_name")) {
						if(!statusJson.has("id")) {
							throw new SDPAPIException(4001, "status");
						}
						statusJson.put("internal_name",(Object) MDHSettings.getInstance().getPortalStatusDetails().get(statusJson.getLong("id")));
					}
					String statusName = oldJson.getJSONObject("status").getString("internal_name");
					FieldDiff licenseDiff = differingValues.containsKey("license_details") ? differingValues.get("license_details") : null;
					String existingLicenseName = null;
					if(licenseDiff != null) {
						// In org.json, JSONObject.NULL equals null. A JSON null new value
						// therefore means the license is being removed, and newLicenseObj stays
						// null.
						JSONObject newLicenseObj = (JSONObject) (licenseDiff.getNewValue().equals(null) ? null : (licenseDiff.getNewValue()));
						existingLicenseName = ((JSONObject)licenseDiff.getOldValue()).getString("name");
						// The license diff is dropped when nothing really changes: either the
						// license name is the same, or a removal is requested on a helpdesk that
						// already holds the NO_LICENSE_ALLOCATED_ placeholder for its id.
						if(newLicenseObj != null ? existingLicenseName.equals(newLicenseObj.getString("name")) : ("NO_LICENSE_ALLOCATED_"+helpdeskID).equals(existingLicenseName)) { //If new license and old license are same, then dont treat as license update
							differingValues.remove("license_details");
							licenseDiff = null;
						}
						if(SDDataManager.getInstance().isDemoBuild() && differingValues.containsKey("license_details")) {
							logger.log(Level.SEVERE, "this feature is not available for demo setup");
							throw new SDPAPIException("sdp.demo.errormsg", 4001);
						}
					}
					// Without an MDH setup, the diff may hold at most two fields and must include
					// logo_url or license_details. For example, a diff of only name fails, while a
					// diff of only logo_url passes.
					if (!MDHSettings.getInstance().isMDHSetup() && (differingValues.size() > 2 || (!differingValues.containsKey("logo_url") && !differingValues.containsKey("license_details")))) {
						throw new SDPAPIException("mdh.unsupported.operation", 11002);
					}

					// A New helpdesk can be edited by a non-org-admin only when the change
					// includes status. The remaining status rules are enforced in
					// validateUpdatePortalData.
					if("New".equals(statusName) && !isOrgAdmin && !differingValues.containsKey("status")) {
						throw new SDPAPIException("mdh.instance.operation.privilege",new String[]{"Organization admin","update",statusName}, 11111, "status");
					} else if("Production".equals(statusName) || "Pre-Production".equals(statusName) || "License expired".equals(statusName)) {
						// In Production, Pre-Production or License expired, a non-owner who sends
						// a license change gets only the license applied. Every other changed
						// field is stripped from the saved bean, the diff map shrinks to
						// license_details, and isLicenseUpdateByOrgAdmin is passed on. An owner
						// who is not an org admin has the license change silently dropped instead.
						if(!isPortalOwner) {
							if(licenseDiff != null) {
								fieldsToBeRemoved.addAll(differingValues.keySet());
								differingValues.clear();
								differingValues.put("license_details",licenseDiff);
								newJson.put("isLicenseUpdateByOrgAdmin",true);
								logger.log(Level.INFO,"Since OrgAdmin update, removing other update operations except license update");
							}
						}
						else if(!isOrgAdmin && licenseDiff != null) {
							differingValues.remove("license_details");
							licenseDiff = null;
						}
					}
					// An owners diff is kept only when checkIfOwnersListModified finds an added or
					// removed owner. Reordering the same owners does not count as an update.
					if(differingValues.get("owners") != null && differingValues.get("owners").getNewValue() != null && !checkIfOwnersListModified(helpdeskID, (JSONArray)differingValues.get("owners").getNewValue())) {
						differingValues.remove("owners");
					}
					if(differingValues.size() > 0) {
						validateUpdatePortalData(newJson, oldJson, differingValues, userID, isPortalOwner,isOrgAdmin);
						// isLicenseAllocated and isOwnersAssigned tell MDHFactory.updateHelpDesk
						// what to apply, and it is called only when one of them is true. Retiring
						// a helpdesk forces the license flag on and removes license_details from
						// the new bean.
						newJson.put("isLicenseAllocated",differingValues.containsKey("license_details") );
						if(differingValues.get("status") != null && "Retired".equals(statusJson.get("internal_name"))) {
							newJson.put("isLicenseAllocated",true);
							newJson.remove("license_details");
						}
						newJson.put("isOwnersAssigned",differingValues.containsKey("owners") && differingValues.get("owners") != null );
						if(newJson.getBoolean("isLicenseAllocated") || newJson.getBoolean("isOwnersAssigned")) {
							o = (new MDHFactory()).updateHelpDesk(newJson);
							if(((DTObject) o).statusCode.intValue() == 200) {
								// After a successful license removal, the status is corrected
								// directly in the table. Production without an explicit status
								// change becomes License expired, and so does Pre-Production that
								// held a real license rather than the placeholder. Any license
								// change on a License expired helpdesk makes it Production again.
								boolean isLicenseRemove = licenseDiff != null && licenseDiff.getNewValue().equals(null);
								boolean canMovePreproductionToExpired = isLicenseRemove && "Pre-Production".equals(statusName) ? !(("NO_LICENSE_ALLOCATED_"+helpdeskID).equals(existingLicenseName)) : false; //Preproduction with no license will be in NO_LICENSE-allocated. So no effect
								boolean canMoveProductionToExpired = isLicenseRemove && "Production".equals(statusName) && !differingValues.containsKey("status");
								if(canMovePreproductionToExpired || canMoveProductionToExpired) {
									// status is taken out of the strip set so that a status sent
									// in the request stays in the saved bean.
									fieldsToBeRemoved.remove("status");
									updateHelpdeskStatus(helpdeskID, "License expired");
								} else if("License expired".equals(statusName) && licenseDiff != null) {
									updateHelpdeskStatus(helpdeskID, "Production");
								}
							}
						}
					}
				}
				else if("associate_portal_requester".equals(event.getEntity().getName())) {
					// Requester associations are applied through UserAPIUtil, and
					// requester_conditions is stripped from the saved bean. The default helpdesk
					// rejects this change with 11098.
					fieldsToBeRemoved.add("requester_conditions");
					if(MDHSettings.getInstance().isDefaultHelpdesk((newJson.getLong("id")))) {
						throw new SDPAPIException("mdh.it.instance.requesters",11098);
					}
					o = UserAPIUtil.getInstance().associatePortalUsers(newJson);
				}
				// Shared failure handling for MDHFactory and UserAPIUtil results. o stays null
				// when no external update ran, which skips this check.
				if(o != null && ((DTObject) o).statusCode.intValue() != 200) {
					String msg = ((DTObject) o).message;
					if(msg == null) {
			            msg = SDResourceBundle.getI18nMsg(((DTObject) o).i18nKey);
			        }
					throw new SDPAPIException(msg, ((DTObject) o).statusCode.intValue());
				}
				for(String field : fieldsToBeRemoved) {//Removing fields that are handled internally
					currentUpdateObject.remove(field);
				}
				// A rename also sets internalname. IT type helpdesks and the default helpdesk
				// under an SCP license get IT Helpdesk; any other helpdesk takes the new name.
				if (differingValues.containsKey("name")) { // Set the internal name along with the portal name
					if(oldJson.getJSONObject("type").getString("internal_name").equals("IT")) {
						currentUpdateObject.put("internalname","IT Helpdesk");
					}else if (!MDHLicense.isSCPLicense() || !MDHSettings.getInstance().isDefaultHelpdesk((newJson.getLong("id")))) {
						currentUpdateObject.put("internalname",newJson.getString("name"));
					} else {
						currentUpdateObject.put("internalname","IT Helpdesk");
					}
				}
				// Writes the pruned bean back to the request so that the save uses it.
				event.request.inputData.setCurrentBeanObject(currentUpdateObject);
			}
		} catch (Exception e) {
			// Error 11007, raised when an owner has no login, is logged at info level without a
			// stack trace. Every exception is rethrown either way.
			int errorCode = (e instanceof SDPAPIException) ? ((SDPAPIException)e).getErrorCode() : -1;
	 		if(errorCode == 11007) {
	 			logger.log(Level.INFO, "Some users do not have login access.");
	 		} else {
	 			e.printStackTrace();
	 		}
			throw e;
		}
	}
	/**
	 * Throws on the first rule the diff breaks, in this order: fields that are never editable, IT
	 * and default helpdesk limits, Retired limits, non-owner limits by status, license validity,
	 * License expired limits, status transitions, and finally owner logins.
	 */
	private void validateUpdatePortalData(JSONObject newJson, JSONObject oldJson, Map<String, FieldDiff> differingValues, Long userID, boolean isPortalOwner,boolean isOrgAdmin) throws Exception {
		String statusName = oldJson.getJSONObject("status").getString("internal_name");
		if(differingValues.containsKey("is_alluser_as_requester")) {
			throw new SDPAPIException("mdh.unsupported.operation", 11002);
		}
		if(differingValues.containsKey("type")) {
			throw new SDPAPIException("mdh.unsupported.operation", 11002);
		}
		if(differingValues.containsKey("isdefault")) {
			throw new SDPAPIException("mdh.unsupported.operation",11002);
		}
		// IT type helpdesks, and the default helpdesk under an SCP license, accept changes only to
		// these six fields. A status change, among others, fails with 4001.
		if(oldJson.getJSONObject("type").getString("internal_name").equals("IT") || (MDHLicense.isSCPLicense() && MDHSettings.getInstance().isDefaultHelpdesk(oldJson.getLong("id")))) {
			ArrayList<String>  validateFields = new ArrayList<String>();
			validateFields.add("name");
			validateFields.add("owners");
			validateFields.add("logo_url");
			validateFields.add("description");
			validateFields.add("license_details");
			validateFields.add("alias_url");
			if(!isUpdateAllowed(differingValues,validateFields)) {
				throw new SDPAPIException("mdh.it.instance.status",4001);
			}
		}
		// A Retired helpdesk accepts only name, description and logo changes.
		if(statusName.equals("Retired")) {
			ArrayList<String>  validateFields = new ArrayList<String>();
			validateFields.add("name");
			validateFields.add("description");
			validateFields.add("logo_url");
			if(!isUpdateAllowed(differingValues,validateFields)) {
				throw new SDPAPIException("mdh.instance.fields.update.privilege", new String[]{"","name and description","Retired"},11000,new ArrayList());
			}
		}
		// Non-owners can change nothing on a Retired helpdesk and only the license by default. New
		// adds name, owners, description, logo and alias URL, while Pre-Production and Production
		// add owners. exceptionMsg names the allowed fields in the error.
		if(!isPortalOwner) {
			ArrayList<String>  validateFields = new ArrayList<String>();
			String exceptionMsg = "";
			if("Retired".equals(statusName)) {
				throw new SDPAPIException("mdh.unsupported.operation",11002);
			}
			exceptionMsg = "'license'";
			validateFields.add("license_details");
			if("New".equals(statusName) ) {
				exceptionMsg = "'name' ,'description' ,'owners' and 'license'";
				validateFields.add("name");
				validateFields.add("owners");
				validateFields.add("description");
				validateFields.add("logo_url");
				validateFields.add("alias_url");
			} else if("Pre-Production".equals(statusName)||"Production".equals(statusName)) {
				exceptionMsg = "'owners' and 'license'";
				validateFields.add("owners");
			}
			if(!isUpdateAllowed(differingValues,validateFields)) {
				throw new SDPAPIException("mdh.instance.fields.update.privilege", new String[]{"Organization admin ",exceptionMsg,statusName},11001,new ArrayList());
			}
		}
		JSONObject allocateLicense = newJson.optJSONObject("license_details");
		if(differingValues.containsKey("license_details")) {
			// A license change of any kind needs an MDH license, checked before the license itself
			// is validated.
			if(!MDHLicense.getInstance().isMDHLicense()) {
				throw new SDPAPIException("mdh.esm.license.apply", 11222);
			}
		}
		if( allocateLicense !=null && differingValues.containsKey("license_details")) {
			String licenseName = allocateLicense.optString("name");
			JSONArray availableLicense = ServiceDeskUtil.getInstance().getAvailableLicense().optJSONArray("license_details");
			// The requested license name must be a key of the first object in the
			// available-license list. An empty name also fails.
			if(licenseName.isEmpty() || (availableLicense.getJSONObject(0).optJSONObject(licenseName) == null)) {
				throw new SDPAPIException("mdh.instance.license.invalid", 11222);
			}
		}
		// A License expired helpdesk accepts either a logo change alone or a license assignment
		// alone. With neither in the diff it fails with 11222; with extra fields alongside one of
		// them it fails with 11000.
		if(statusName.equals("License expired")) {
			ArrayList<String>  validateFields = new ArrayList<String>();
			if(differingValues.containsKey("logo_url")) {
				validateFields.add("logo_url");
			}
			else {
				if(differingValues.containsKey("license_details") && (allocateLicense!=null) ) {
					validateFields.add("license_details");
				}
				else {
					throw new SDPAPIException("mdh.license.expired.license.error",11222);
				}
			}
			if(!isUpdateAllowed(differingValues,validateFields)) {
				throw new SDPAPIException("mdh.instance.fields.update.privilege", new String[]{"","license","License expired"},11000,new ArrayList());
			}
		}
		FieldDiff statusDiff = differingValues.get("status");
		if(statusDiff != null) {
			String newStatus = newJson.getJSONObject("status").getString("internal_name");
			// Allowed transitions: to Retired from any status except New, and to Production only
			// for a portal owner and only from a non-Retired status. Any other target is refused.
			// For example, an owner moving Pre-Production to Production passes, while New to
			// Retired fails.
			if("Retired".equals(newStatus) ? "New".equals(statusName) : !("Production".equals(newStatus ) && !("Retired".equals(statusName)) && isPortalOwner) ){
				throw new SDPAPIException("mdh.unsupported.operation", 11002,"status");
			}
			if("Production".equals(newStatus)) {
				JSONObject existingLicenseObject = oldJson.optJSONObject("license_details");
				Long helpdeskId = newJson.getLong("id");
				// Production needs a license: either an existing license that is not the
				// placeholder, or one assigned in the same request.
				if((existingLicenseObject == null || (existingLicenseObject.getString("name").equals("NO_LICENSE_ALLOCATED_"+helpdeskId))) && !differingValues.containsKey("license_details")) { //Production needs a license
					throw new SDPAPIException("mdh.production.license",11223);
				}
			}
		}
		JSONArray ownedByArray = newJson.getJSONArray("owners");
		if(differingValues.containsKey("owners")) {
			// A New helpdesk may have only one owner. Every owner id must be non-zero (optLong
			// yields 0 when id is missing) and must have a login name; otherwise 11007 names the
			// user.
			if("New".equals(statusName) && ownedByArray.length() > 1 ) {
				throw new SDPAPIException("mdh.unsupported.operation", 11002);
			}
			Long ownedBy = null;
		    for (int i = 0; i < ownedByArray.length(); i++) {
		    	ownedBy = ownedByArray.getJSONObject(i).optLong("id");
		    	if(ownedBy.equals(0L) || ServiceDeskUtil.getInstance().getLoginNameFor(ownedBy)==null) {
		    		throw new SDPAPIException("mdh.instance.owners.no.login",ServiceDeskUtil.getInstance().getUserName(ownedBy), 11007,"owners");
		    	 }
		    }
		}
	}

	/**
	 * True only when every changed field is in validateFields. An empty diff is therefore always
	 * allowed.
	 */
	private boolean isUpdateAllowed(Map differingValues, ArrayList<String> validateFields) {
		for(Object fieldObj : differingValues.keySet()) {
			String fieldname = (String)fieldObj;
			if(!validateFields.contains(fieldname)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true when any new owner id is absent from the current owners, or when the new list
	 * is shorter than the current one. With owners [5, 7]: [5, 9] gives true, [5] gives true, and
	 * [7, 5] gives false.
	 */
	private boolean checkIfOwnersListModified(Long helpdeskId, JSONArray newOwners) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		ArrayList existingOwners = MDHSettings.getInstance().getHelpdeskOwnerIds(helpdeskId);
		boolean isUserOrgAdminOnly = !existingOwners.contains(userId) && MDHSettings.getInstance().isOrganizationAdmin();
		Long newOwnerId=null;
		for (int i = 0; i < newOwners.length(); i++) {
			newOwnerId = newOwners.getJSONObject(i).getLong("id");
			if(!existingOwners.contains(newOwnerId)) {
				return true;
			}
		}
		boolean isNewOwnersValid = existingOwners.size() > newOwners.length();
		return isNewOwnersValid;
	}
	
	/**
	 * Sets STATUSID on the HelpDeskDetails row with this id to the id mapped from statusName. It
	 * writes straight to the table rather than through the event's bean.
	 */
	private void updateHelpdeskStatus(Long helpdeskId, String statusName) throws Exception {
		UpdateQueryImpl uQueryImpl = new UpdateQueryImpl("HelpDeskDetails");
		Criteria cri = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL);
		uQueryImpl.setCriteria(cri);
		uQueryImpl.setUpdateColumn("STATUSID", MDHSettings.getInstance().getPortalStatusId(statusName));
		ResourcesUtil.getInstance().update(uQueryImpl);
	}
}
