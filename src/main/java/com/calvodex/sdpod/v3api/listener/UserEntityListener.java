/*
 * Runs the follow-up work after a user entity is added or updated through the API, optionally
 * inside its own transaction. afterDBEvent drives the sequence: it refreshes the user cache, syncs
 * dynamic users and org-admin role caches when MDHSettings reports an MDH setup, sends login mails
 * on add, updates chat and telephony membership, updates CI attribute data and triggers module
 * data sync. handleDisableLoginForTech and handleAfterDBEventForAdd are steps called from it, and
 * sendMailForLogin builds its data through getUserDetailsMap. State is shared through
 * MDHThreadLocal: the org-admin flag, helpdesk id, skip-validation flag and additional info are
 * each set and then restored around the work that needs them.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.UserUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONObject;

public class UserEntityListener implements EntityListener {

	private	static Logger logger = Logger.getLogger(UserEntityListener.class.getName());
	   
	/**
	 * Success is tracked in dto.statusCode rather than a return value: 200 is set only when every
	 * step completes, and the finally block commits or rolls back based on it.
	 */
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
			DataObject userDO = null;
			APIRequest apiRequest = event.request;
			String entityName = event.getEntity().getName();

			// Portal user add and update apply only to the "user" entity, while isEsmDirectory
			// covers the other directory entity names checked below.
			Boolean isPortalUserAdd = "user".equals(entityName) && apiRequest.operation == EntityOperation.ADD;
			Boolean isPortalUserUpdate = "user".equals(entityName) && apiRequest.operation == EntityOperation.UPDATE;
			// The current flag is captured so the finally block can put it back after a portal
			// user add forces it to true.
			Boolean isOrgAdminOpEnabled = MDHThreadLocal.isOrgAdminOperationEnabled();
			
			DataTransferObject dto = new DataTransferObject();
			Boolean canBeginTxn = apiRequest.beginNewTxn;
			TransactionManager txnMgr = null;
			// A transaction manager is fetched only when the request asks for a new transaction;
			// otherwise the caller's transaction is used and this method never commits or rolls
			// back.
			if(canBeginTxn) {
				txnMgr = ResourcesUtil.getInstance().getUserTransaction();
			}
			try {
			
				if(canBeginTxn) {
					txnMgr.begin();
				}
				
				// The cache is refreshed from the new bean first, before any later step reads user
				// data.
				if(apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) {
					UserAPIUtil.getInstance().addOrUpdateUserPartialDataToUserLRUCache(event.new_beanobj);
				}
				if(apiRequest.getTransientValue("userDO") != null) {
					userDO = (DataObject) APIContext.getAPIRequest().getTransientValue("userDO");
				}
				// Org-admin operation mode stays enabled for the rest of this call and is reset in
				// the finally block.
				if(isPortalUserAdd) {
					MDHThreadLocal.setOrgAdminOperation(true);
				}
				if(userDO != null && MDHSettings.getInstance().isMDHSetup() 
						&& (UserAPIUtil.getInstance().isEsmDirectory(entityName) || isPortalUserAdd || isPortalUserUpdate)) {
					
					// On add there are no old values, so the bean passed on stays empty; on update
					// it is a writable copy of the read-only old bean.
					EntityBeanObject userOldBean = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
					if(event.old_ro_beanobj != null && !event.old_ro_beanobj.isEmpty()) {
						
						for(String key : event.old_ro_beanobj.keySet()) {
							userOldBean.put(key, event.old_ro_beanobj.get(key));
						}
					}
					UserAPIUtil.getInstance().addDynamicUsers(userDO, event, userOldBean);
				}
				// Only updates to directory entities reach this block, so both event beans hold
				// previous and new values here.
				if(MDHSettings.getInstance().isMDHSetup() && UserAPIUtil.getInstance().isEsmDirectory(entityName) && apiRequest.operation == EntityOperation.UPDATE) {
					handleDisableLoginForTech(apiRequest);
					UserBean oldBean = (UserBean)event.old_ro_beanobj;
					UserBean inputJSON = (UserBean)event.new_beanobj;
					// The cached roles are cleared only when the org-admin flag changed and userDO
					// holds both the AaaUser and AaaAccount rows that supply the two ids.
					if(!oldBean.isOrgAdmin().equals(inputJSON.isOrgAdmin()) && userDO.containsTable("AaaUser") && userDO.containsTable("AaaAccount")) {
						
						MDHUsers.getInstance().removeUserRolesFromLRUForOrgAdmin((Long)userDO.getFirstRow("AaaUser").get("USER_ID"), (Long)userDO.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
					}
				}
				if(apiRequest.operation == EntityOperation.ADD) {
					handleAfterDBEventForAdd(apiRequest, entityName, userDO, (UserBean)event.new_beanobj);
				}
				
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
					Entity entity = apiRequest.entity;

					String entity_name = entity.getName();		
					UserBean oldBean = (UserBean)event.old_ro_beanobj;
					UserBean newBean = (UserBean)event.new_beanobj;

					// Both beans are wrapped together so the bridge can compare previous and new
					// state when adding or removing the user from chats and telephony.
					JSONObject userBeanObj = new JSONObject();
					userBeanObj.put("oldBean",oldBean);
					userBeanObj.put("newBean",newBean);

					
					// The bridge implementation is loaded by class name through reflection, and a
					// new instance is created on each call.
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					sdpBridge.addOrRemoveUserFromChats(userBeanObj,apiRequest,entity_name);

					if(IntegrationUtil.getInstance().isZohoTelephonyIntegrated() && ServiceDeskUtil.getInstance().isCTIEnabled()){
						// Getting the boolean value from Global Config
						Boolean conisderZTParam = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("TELEPHONY_ENABLED_for_ZT", "ZOHOTELEPHONY"));
							
						// if conisderZTParam is true, check whether telephony is enabled for this user
						Boolean update_info = conisderZTParam ? sdpBridge.isTelephonyEnabled(apiRequest.entityId): true;

						// When the config value is false, update_info is always true, so the
						// per-user telephony check only applies when that value is true.
						if(update_info){
							sdpBridge.addOrRemoveUsersForZohoTelephony(userBeanObj,apiRequest,entityName,event);
						}	
						else{
							logger.log(Level.INFO,"############## [ZohoTelephony] Telephony disabled for User : {0}", new Object[]{apiRequest.entityId});
						}					
					}
				}
				// Both branches read USER_ID from userDO, so they rely on the AaaUser row having
				// been placed in the request's transient values.
				if(apiRequest.operation == EntityOperation.ADD) {
					 UserUtil.getInstance().addUser(event.new_beanobj, entityName, (Long)userDO.getFirstValue("AaaUser", "USER_ID"));
					 if(!UserAPIUtil.getInstance().isEsmDirectory(event.getEntity().getName()) && UserAPIUtil.getInstance().isCIAttributeTobeShownInUserAPI(apiRequest)){
					     UserAPIUtil.getInstance().addCIAttributesData(event.new_beanobj);
					 }
				}else if(apiRequest.operation == EntityOperation.UPDATE) {
					UserUtil.getInstance().updateUser(event.new_beanobj, event.old_ro_beanobj, entityName, (Long)userDO.getFirstValue("AaaUser", "USER_ID"));
					Long ciTypeID = UserAPIUtil.getInstance().getCITypeID(apiRequest); 
					Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
					// CI attributes are updated only for non-directory entities with a CI type id
					// while the CMDB module is enabled, and either the current user type is not
					// "Requester" or the isSchedule info equals the string "true".
					if(!UserAPIUtil.getInstance().isEsmDirectory(event.getEntity().getName()) && UserAPIUtil.getInstance().isCIAttributeTobeShownInUserAPI(apiRequest)
						&& (ciTypeID != null) && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType()) || ((isSchedule != null) && (isSchedule.equals("true"))))){
						 UserAPIUtil.getInstance().updateCIAttributesData(apiRequest);
					}
				}
				// Outside an MDH setup the sync always runs; inside one it runs only when the
				// request's isChangeAsTech transient value is Boolean.TRUE.
				if(!MDHSettings.getInstance().isMDHSetup() || (MDHSettings.getInstance().isMDHSetup() && Boolean.TRUE.equals(apiRequest.getTransientValue("isChangeAsTech")))) {
					DataSyncUtil.getInstance().handleModuleCRUDListener(event);
				}
				dto.statusCode =200;
			} catch (Exception e) {
				e.printStackTrace();
				// The exception is rethrown after the error status is set, so the caller sees the
				// failure and the finally block rolls back.
				dto.statusCode = 11001;
				dto.message = new SDResourceBundle(MDHThreadLocal.getUserId()).getString("mdh.instance.requesters.error");
				throw e;
			} finally {
				try {
					if(isPortalUserAdd) {
						MDHThreadLocal.setOrgAdminOperation(isOrgAdminOpEnabled);
					}
					// A failed body rolls back only a transaction this method began; the message
					// becomes "success" even when no transaction was started.
					if(dto.statusCode != 200 && canBeginTxn) {
						txnMgr.rollback();
					} else {
						if(canBeginTxn) {
							txnMgr.commit();
						}
						dto.message = "success";
					}
				} catch(Exception e) {
					e.printStackTrace();
					// Errors from commit or rollback are rethrown only when the body succeeded, so
					// a rollback failure does not hide the original exception.
					if(dto.statusCode == 200) {
						throw e;
					}
				}
		
			}
		
	}
	/**
	 * Runs only when login moves from enabled to disabled. For each helpdesk in the cached
	 * HelpDeskDetails where the user is a portal technician, it moves the user's scheduled reports
	 * to the requesting user, removes registered devices and deletes timer entries, and in IT
	 * helpdesks it also deletes user details.
	 */
	private void handleDisableLoginForTech(APIRequest apiRequest) throws Exception{
				UserBean bean = (UserBean) apiRequest.inputData.getCurrentBeanObject();
				// The previous state is read from the request's auth info, not from the event's
				// old bean.
				UserBean oldBean = (UserBean) apiRequest.authInfo.oldBean;
				if(!bean.isLoginEnabled() && oldBean.isLoginEnabled()){
					Long userID = bean.getId();
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					String[] techArray = new String[]{userID.toString()};
					// The caller's helpdesk id and skip-validation flag are saved so the finally
					// block can restore them after the loop overwrites them per helpdesk.
					Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
					Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
					try{
						
						
						DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
						Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
						while (itr.hasNext()) {
							Row row = (Row) itr.next();
							Long helpDeskID = (Long)row.get("ID");
							MDHThreadLocal.setHelpdeskId(helpDeskID);
							MDHThreadLocal.setUserSkipValidation(true);
							if (MDHUsers.getInstance().isPortalTechnician(userID, helpDeskID)) {
								sdpBridge.moveScheduledReportsOwnership( new Long[] {userID}, apiRequest.userId);
								sdpBridge.removeRegisteredDevices(techArray);
								sdpBridge.deleteTimerEntriesForTechnicians(techArray);		
							
								if (MDHSettings.getInstance().isITHelpdesk(helpDeskID)) {
									// The list stays empty unless the DC plugin check passes, but
									// sdpBridge.deleteUserDetails is still called with it.
									List<Row> userDetailsList = new ArrayList<Row>();
									if (DCPluginUtil.getInstance().isDCSeverAndPluginEnabled()) {
										Row aaalogin = new Row("AaaLogin");
										aaalogin.set("USER_ID", userID);
										aaalogin.set("NAME", oldBean.getLoginName());
										String domainName = oldBean.getDomainName();
										// A missing domain name is stored as "-" in the AaaLogin
										// row.
										if (domainName == null) {
											aaalogin.set("DOMAINNAME", "-");
										} else {
											aaalogin.set("DOMAINNAME", domainName);
										}
										userDetailsList.add(aaalogin);
										DCBundlingUtil.getInstance().deleteUserDetails(userDetailsList, "disableLogin");
									}
									sdpBridge.deleteUserDetails(userDetailsList);
								}
							}
						}
					}catch(Exception e){
						e.printStackTrace();
						throw e;
					}finally {
						MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
						MDHThreadLocal.setUserSkipValidation(skipUserValidation);
					}
				}
		
	}
	
	/**
	 * Sends the login mail only for the "orguser" and "user" entities, and only when login
	 * notification is enabled for the new user id.
	 */
	protected void handleAfterDBEventForAdd(APIRequest apiRequest, String entityName, DataObject addDO, UserBean inputJSON) throws Exception{
		Long userID = (Long)addDO.getFirstValue("AaaUser", "USER_ID");
		if(("orguser".equals(entityName)||"user".equals(entityName)) && ServiceDeskUtil.getInstance().isLoginNotificationEnabled(userID)) {
			sendMailForLogin(inputJSON, userID);
		}
	}
	
	/**
	 * isCommonNotification is set only in an MDH setup when the current user holds the SDOrgAdmin
	 * role, and it is always removed in the finally block. Any failure is rethrown as a plain
	 * Exception that carries only the original message.
	 */
	public void sendMailForLogin(EntityBeanObject inputJSON, Long userID) throws Exception {
		try{
			
			if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
				MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
			}
			HashMap userMap = getUserDetailsMap(userID, inputJSON);
			NotificationStringParser.getInstance().mailRequesterOnLoginInfo(inputJSON, userMap);
			
		}catch(Exception ex){
			throw new Exception(ex.getMessage());
		} finally {
			MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
		}
	}
	/**
	 * Collects the id and input values the login mail needs, including the password value from the
	 * input bean, keyed by the names the mail parser receives.
	 */
	private HashMap getUserDetailsMap(Long userId, EntityBeanObject inputJSON){
		HashMap ht = new HashMap();
		
		ht.put("userID", userId);
		ht.put("email",inputJSON.optString("email_id"));
		ht.put("userName", inputJSON.optString("login_name"));
		ht.put("userPwd", inputJSON.optString("password"));
		ht.put("fullName", inputJSON.optString("name"));
				
		return ht;
	}
	

}
