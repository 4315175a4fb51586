/*
 * Reacts to database change notifications and keeps derived data in step with each change. The
 * constructor looks up the persistence bean and hands it to the shared NotificationServiceUtil,
 * and start() reads the compliance switch and subscribes to "PersistenceTopic"; from then on
 * onMessage receives every OperationInfo. Messages whose data object lists table names go through
 * the table-driven branch: compliance details, ZR recording, search indexing, workflow field
 * checks, approval cache and default-account flags. Messages with an empty table list are walked
 * row by row, and only index-3 rows are handled, as deletes. The inner Synchronizer and
 * updateNotificationData share monitor, tempList and isPreviousTransactionCompleted so that
 * compliance updates for one transaction at a time run in beforeCompletion.
 */
package com.adventnet.servicedesk.asset.notification;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.transaction.Synchronization;

/**
 * Lifecycle methods come from NotificationServiceMBean and only log, apart from start(); message
 * handling comes from MessageListener.
 */
public class NotificationService implements NotificationServiceMBean, MessageListener {

    /**
     * Instance logger, shared with the inner Synchronizer, which logs through it.
     */
    private Logger logger = Logger.getLogger(NotificationService.class.getName());

    /**
     * Substrings matched against the current thread name; any match makes onMessage treat the
     * change as coming from a scan or import thread.
     */
    private List<String> threadList = Arrays.asList("Asset", "AssetScan", "ImportWindowsWS");
    private Persistence proxy = null;
    /**
     * Shared util instance that does the real compliance, purchase history and list view work; it
     * is given the persistence proxy in init().
     */
    private NotificationServiceUtil utilObj = null;
    /**
     * Read once in start(); later changes to the compliance setting are not seen until start()
     * runs again.
     */
    private boolean isComplianceCalculationEnabled = true;
    /**
     * Cleared by a Synchronizer that enters the critical section and set again in its
     * afterCompletion, so a second transaction waits in beforeCompletion meanwhile.
     */
    private boolean isPreviousTransactionCompleted = true;
    /**
     * A deleted row counts as a purchase order deletion when its original table name equals either
     * this name or poTableAlias.
     */
    private String poTableName="PRPOAssociation";
    private String poTableAlias="purchase_orders";
    /**
     * Lock taken by Synchronizer.beforeCompletion while it waits for and then claims the slot.
     */
    private Object monitor = new Object();
    /**
     * Holds the names of threads whose transaction has claimed the compliance slot; the list is
     * non-empty while a transaction is between beforeCompletion and afterCompletion.
     */
    private List tempList = new ArrayList();

    /**
     * A failed lookup is only printed, so the object is still built, with proxy and utilObj left
     * null.
     */
    public NotificationService() {
        try {
            init();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The null check on proxy makes repeat calls do nothing once the lookup has succeeded; utilObj
     * is wired to the same proxy in the same step.
     */
    private void init() throws Exception {
        if (proxy == null) {
            proxy = (Persistence) BeanUtil.lookup("Persistence");
            utilObj = NotificationServiceUtil.getInstance();
            utilObj.setPersistenceObject(proxy);
        }
    }

    /**
     * Exceptions from the compliance lookup or the subscription are printed and swallowed, so
     * start() never fails to its caller.
     */
    public void start() {
        logger.log(Level.INFO, "Inside Notification Service");
        try {
            isComplianceCalculationEnabled = ComplianceCalculationUtil.getInstance().getComplianceCalculationStatus();
            logger.log(Level.INFO, "*AUTOMATIC SOFTWARE COMPLIANCE CALCULATION* : {0}", isComplianceCalculationEnabled);
            registerListener();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void stop() {
        logger.log(Level.INFO, "Inside stopService");
    }

    public void create(DataObject serviceDO) {
        logger.log(Level.INFO, "Inside createService");
    }

    public void destory() {
        logger.log(Level.INFO, "Inside destoryService");
    }

    /**
     * The throws clause is not reached in practice, because every exception from subscribe is
     * caught and printed here.
     */
    private void registerListener() throws NamingException {
        try {
            Messenger.subscribe("PersistenceTopic", this, true, null);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @Override
    public void onMessage(Object message) {
        try {
            // Example: a thread named "AssetScan-3" contains "Asset", so the loop sets the flag on
            // the first entry and stops.
            boolean isScanThread = false;
            String currentThreadName = Thread.currentThread().getName();
            for (String threadName : threadList) {
                if(currentThreadName.contains(threadName)){
                    isScanThread = true;
                    break;
                }
            }
            OperationInfo notificationOInfo = (OperationInfo) message;
            
            DataObject dObj = notificationOInfo.getDataObject();
            // Events with no data object or no operations do nothing, and both branches below rely
            // on a non-empty operation list.
            if (dObj == null || dObj.getOperations().isEmpty()) {
                return;
            }
            
            List involvedTables = dObj.getTableNames();
            
            // A non-empty table list takes the table-driven path; an empty list falls to the else
            // branch, which works on the individual operation rows.
            if (involvedTables.size() > 0) {
                if (isComplianceCalculationEnabled) {
                    // The null arguments for row, operations and site id select the whole-object
                    // form of updateModifiedDetails, the same call updateNotificationData makes.
                    utilObj.updateModifiedDetails(dObj, involvedTables, null, null, isScanThread, null);
                }
                DataRecorder.getInstance().recordModifiedZRData(dObj, null, ZRMEHandlerConstant.OPERATION_UPDATE);
                // Asset builds index every changed object; the non-asset path below filters out
                // system notifications first.
                if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                    LuceneIndexUtil.getInstance().addToIndexRecord(dObj);
                }
                
                if (!com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isAssetBuild()) {
                    // The bridge is loaded by class name and a new instance is made for each
                    // message, so this class compiles without a direct reference to it.
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)(Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")).newInstance();

                    // Work order assessment, FCR status and technician timers are skipped while a
                    // help desk is being deleted.
                    if(!MDHSettings.getInstance().isHelpDeskDeletionInProcess()) {
                        sdpBridge.workOrderAssessment(dObj);
                        sdpBridge.unmarkFCRStatus(dObj);
                        //Update the technician timer when the work order state changes
                        if (involvedTables.contains("WorkOrderStates")) {
                            utilObj.techTimerUpdate(dObj);     
                        }
                    }
                    if (dObj.containsTable("RequestNotification")) {
                        // Only the row returned by getRow is checked; the cast to boolean unboxes
                        // IS_SYSTEM_NOTIFICATION, so a null value would throw and end up in the
                        // catch below.
                        Row woNotificationRow = dObj.getRow("RequestNotification");
                        boolean isSystemNotification = (boolean) woNotificationRow.get("IS_SYSTEM_NOTIFICATION");
                        if(!isSystemNotification) {
                            LuceneIndexUtil.getInstance().addToIndexRecord(dObj);
                        }
                    } else {
                        LuceneIndexUtil.getInstance().addToIndexRecord(dObj);
                    }
                    // Each block hands one configuration table to the same bridge call, with the
                    // workflow field name, the table, its key column and its display column;
                    // several blocks can fire for one object.
                    if (involvedTables.contains("CategoryDefinition")) {
                        sdpBridge.checkAndHandleInactiveFieldForWF("category", dObj, "CategoryDefinition", "CATEGORYID","CATEGORYNAME");
                    }
                    if (involvedTables.contains("SubCategoryDefinition")) {
                        sdpBridge.checkAndHandleInactiveFieldForWF("subcategory", dObj, "SubCategoryDefinition", "SUBCATEGORYID","NAME");                               
                    }
                    if (involvedTables.contains("ImpactDefinition")) {
                        sdpBridge.checkAndHandleInactiveFieldForWF("impact", dObj, "ImpactDefinition", "IMPACTID","NAME");                             
                    }
                    if (involvedTables.contains("UrgencyDefinition")) {
                        sdpBridge.checkAndHandleInactiveFieldForWF("urgency", dObj, "UrgencyDefinition", "URGENCYID","NAME");                             
                    }
                    if (involvedTables.contains("PriorityDefinition")) {
                        sdpBridge.checkAndHandleInactiveFieldForWF("priority", dObj, "PriorityDefinition", "PRIORITYID","PRIORITYNAME");
                    }
                    if (involvedTables.contains("ChangeTypeDefinition")) {
                        sdpBridge.checkAndHandleInactiveFieldForWF("change_type", dObj, "ChangeTypeDefinition", "CHANGETYPEID","NAME");                               
                    }
                    if (involvedTables.contains("Change_ClosureCode")) {
                        sdpBridge.checkAndHandleInactiveFieldForWF("change_closure_code", dObj, "Change_ClosureCode", "ID","NAME");                               
                    }
                    if (involvedTables.contains("SDOrganization")) {
                        sdpBridge.checkAndHandleInactiveFieldForWF("site", dObj, "SDOrganization", "ORG_ID","NAME"); 
                    }
                    if (involvedTables.contains("QueueDefinition")) {
                        sdpBridge.checkAndHandleInactiveFieldForWF("support_group", dObj, "QueueDefinition", "QUEUEID","QUEUENAME"); 
                    }
                    if (involvedTables.contains("ItemDefinition")) {
                        sdpBridge.checkAndHandleInactiveFieldForWF("item", dObj, "ItemDefinition", "ITEMID","NAME"); 
                    }
                    if (involvedTables.contains("RiskDefinition")) {
                        sdpBridge.checkAndHandleInactiveFieldForWF("risk", dObj, "RiskDefinition", "RISKID","NAME"); 
                    }
                    if (involvedTables.contains("ReasonForChangeDetails")) {
                        sdpBridge.checkAndHandleInactiveFieldForWF("reason_for_change", dObj, "ReasonForChangeDetails", "ID","NAME"); 
                    }
                    if (involvedTables.contains("ServiceDefinition")) {
                        sdpBridge.checkAndHandleInactiveFieldForWF("service_category", dObj, "ServiceDefinition", "SERVICEID","NAME"); 
                    }
                    if (involvedTables.contains("Change_StageDefinition")) {
                        sdpBridge.checkAndHandleInactiveFieldForWF("change_stage", dObj, "Change_StageDefinition", "WFSTAGEID","NAME"); 
                    }
                    if (involvedTables.contains("ChangeTemplate")) {
                        sdpBridge.checkAndHandleInactiveFieldForWF("change_template", dObj, "ChangeTemplate", "TEMPLATEID","NAME"); 
                    }
                    if (involvedTables.contains("ClosureCode")) {
                        sdpBridge.checkAndHandleInactiveFieldForWF("closure_code", dObj, "ClosureCode", "CLOSURECODEID","CLOSURECODENAME"); 
                    }
                    // Zia notifications are removed whenever work orders, changes, purchase orders
                    // or purchase requests change.
                    if (involvedTables.contains("WorkOrder") || involvedTables.contains("ChangeDetails") || involvedTables.contains("PurchaseOrder") || involvedTables.contains("PurchaseRequest")) {
                        sdpBridge.deleteZiaNotification(dObj);
                    }    

                    if (involvedTables.contains("WorkOrder") || involvedTables.contains("WorkOrderHistory") || involvedTables.contains("WorkOrderStates") || involvedTables.contains("ReleaseDetails") || involvedTables.contains("ReleaseHistory") || involvedTables.contains("ChangeDetails") || involvedTables.contains("ChangeHistory") || involvedTables.contains("PurchaseOrder") || involvedTables.contains("PurchaseRequest")) {//to update the pending approvals count cache
                        sdpBridge.updatePendingApprovalsCountCache(dObj); 
                    }
                }
                // When either password table is present, the password checks run and the AaaLogin
                // rename check in the else branch is skipped, even if AaaLogin is also in the
                // object.
                if (involvedTables.contains("currentPass") || involvedTables.contains("AaaPassword")) {
                    /* Check whether the existing default accounts password is changed or not */
                    List operations = dObj.getOperations();
                    for(Object obj : operations) {
                        ActionInfo actinfo = (ActionInfo) obj;
                        Row involvedRow = actinfo.getValue();
                        if (involvedRow.getOriginalTableName().equals("AaaPassword")) {
                            String loginName = null;
                            Row passwordRow = null;
                            // For index 2 the login name is found from the PASSWORD_ID of the
                            // currentPass row; for index 1 it is read from an AaaLogin row carried
                            // in the same object.
                            if (involvedRow.getOperationIndex() == 2) {
                                if (dObj.containsTable("currentPass")) {
                                    passwordRow = dObj.getFirstRow("currentPass");
                                    loginName = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getLogiNameFromPasswordId((Long)passwordRow.get("PASSWORD_ID"));
                                }
                            } else if (involvedRow.getOperationIndex() == 1) {
                                if (dObj.containsTable("AaaLogin")) {
                                    Row loginRow = dObj.getRow("AaaLogin");
                                    loginName = (String) loginRow.get("NAME");
                                }
                                if (dObj.containsTable("AaaPassword")) {
                                    passwordRow = dObj.getRow("AaaPassword");
                                }
                            }
                            // The flag is only touched when both the login name and the password
                            // row were found; otherwise this operation is passed over.
                            if (loginName != null && passwordRow !=null) {
                                String passwordFromDb = (String) passwordRow.get("PASSWORD");
                                String salt = (String) passwordRow.get("SALT");
                                String algorithm = (String) passwordRow.get("ALGORITHM");
                                // The literal default password is encrypted with the row's own
                                // salt and algorithm; a match means the account still uses its
                                // default password, so the flag becomes "false", and otherwise it
                                // becomes "true".
                                if ("guest".equals(loginName)) {
                                    String guestEncPassword = AuthUtil.getEncryptedPassword("guest", salt, algorithm);
                                    if (passwordFromDb.equals(guestEncPassword)) {
                                        // The value is written only when it differs, so repeated
                                        // events for the same state cause no extra writes.
                                        if (GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY").equals("true")) {
                                            GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "false");
                                        }
                                    } else {
                                        if (GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY").equals("false")) {
                                            GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "true");
                                        }
                                    }
                                } else if ("administrator".equals(loginName)) {
                                    String adminEncPassword = AuthUtil.getEncryptedPassword("administrator", salt, algorithm);
                                    if (passwordFromDb.equals(adminEncPassword)) {
                                        if (GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY").equals("true")) {
                                            GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "false");
                                        }
                                    } else {
                                        if (GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY").equals("false")) {
                                            GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "true");
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if(involvedTables.contains("AaaLogin")) {
                    // Only reached for AaaLogin changes that carry no password table.
                    checkDefaultAccountsLogin(dObj);
                }
                if (involvedTables.contains("ColumnAliases")) {
                    utilObj.updateAdditionalFieldsInListview(dObj);
                }      
                if (involvedTables.contains("SDAuthorizedRole")) {
                    MDHUsers.getInstance().updateUserDynamicRoles(dObj);
                }
            } else {
                // Rows are handled one by one here, and only index-3 rows (recorded below as
                // deletes) are acted on.
                List operations = dObj.getOperations();
                // Caches site ids per workstation for this message only; for example two
                // SoftwareInfo deletes with WORKSTATIONID 42 call getSiteId once and reuse the
                // value.
                HashMap<Long,Long> workstationSiteMap = new HashMap<>();
                for (Object obj : operations) {
                    ActionInfo actinfo = (ActionInfo) obj;
                    Row involvedRow = actinfo.getValue();
                    if (involvedRow.getOperationIndex() == 3) {
                        String involvedTable = involvedRow.getOriginalTableName();
                        // Workflow cleanup for deleted rows runs only outside asset builds and
                        // while no help desk deletion is in progress.
                        if (!MDHSettings.getInstance().isHelpDeskDeletionInProcess() && !ServiceDeskUtil.getInstance().isAssetBuild()) {
                            if (involvedRow.getOriginalTableName().equals("WorkOrder_Queue")) {
                                // Deleting a WorkOrder_Queue row triggers a group assessment for
                                // its WORKORDERID before the general deleted-field check.
                                Long woId = (Long) involvedRow.get("WORKORDERID");
                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)(Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")).newInstance();
                                sdpBridge.updateGroupInfoAssessment(woId);
                            }

                            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)(Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")).newInstance();
                            sdpBridge.checkAndHandleDeletedFieldForWF(involvedTable, involvedRow);
                        }
                        if (isComplianceCalculationEnabled) {
                            // siteId stays null for every table other than SoftwareInfo.
                            Long siteId = null;
                            if (involvedRow.getOriginalTableName().equals("SoftwareInfo")) {
                                Long workstationId = involvedRow.getLong("WORKSTATIONID");
                                if(workstationSiteMap.containsKey(workstationId)) {
                                    siteId = workstationSiteMap.get(workstationId);
                                } else {
                                    siteId = NotificationServiceUtil.getInstance().getSiteId(workstationId);
                                    workstationSiteMap.put(workstationId, siteId);
                                }
                            }
                            // This call passes the row together with the full operation list,
                            // unlike the whole-object call in the other branch.
                            utilObj.updateModifiedDetails(null, null, involvedRow, operations, isScanThread, siteId);
                        }
                        boolean isAdditionalFieldChanges = involvedTable.equals("ColumnAliases");
                        boolean isPODeleted = involvedTable.equals(poTableAlias)
                                || involvedTable.equals(poTableName);
                        if ("SDAuthorizedRole".equals(involvedTable)) {
                            MDHUsers.getInstance().removeUserRolesFromLRU((Long)involvedRow.get("ACCOUNT_ID"), (Long)involvedRow.get("HELPDESKID"));
                        } else if ("AaaAuthorizedRole".equals(involvedTable)) {
                            // Outside an MDH setup the roles are cleared for the default help
                            // desk; with MDH, null is passed instead of a help desk id.
                            if (!MDHSettings.getInstance().isMDHSetup()) {
                                MDHUsers.getInstance().removeUserRolesFromLRU((Long)involvedRow.get("ACCOUNT_ID"), MDHSettings.getInstance().getDefaultHelpdeskId());
                            } else {
                                MDHUsers.getInstance().removeUserRolesFromLRU((Long)involvedRow.get("ACCOUNT_ID"), null);
                            }
                        }
                        if (isPODeleted) {
                            utilObj.updatePurchaseRequestHistory(involvedRow);
                        }
                        if (isAdditionalFieldChanges) {
                            utilObj.updateAdditionalFieldsInListview(involvedRow);
                        }
                        // Each deleted row is recorded separately, along with the whole data
                        // object.
                        DataRecorder.getInstance().recordModifiedZRData(dObj, involvedRow, ZRMEHandlerConstant.OPERATION_DELETE);
                        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                            LuceneIndexUtil.getInstance().deleteFromIndexRecord(involvedRow);
                        } else {
                            LuceneIndexUtil.getInstance().deleteFromIndexRecord(involvedRow);
                        }
                        /* A deleted default account is treated as a changed password */
                        if (involvedTable.equals("AaaLogin")) {
                            String loginName = (String) involvedRow.get("NAME");
                            if (loginName != null) {
                                if ("guest".equals(loginName) && GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY").equals("false")) {
                                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "true");
                                } else if ("administrator".equals(loginName) && GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY").equals("false")) {
                                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "true");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exc) {
            // Logged, then rethrown, so the messaging layer sees the failure instead of it being
            // swallowed.
            exc.printStackTrace();
            logger.log(Level.WARNING, exc.getMessage(), exc);
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }

    /**
     * Transaction hook: beforeCompletion runs the compliance update inside the transaction, and
     * afterCompletion releases the slot so the next transaction can enter.
     */
    private class Synchronizer implements Synchronization {
        private DataObject dObj = null;

        public Synchronizer(DataObject dObj) {
            this.dObj = dObj;
        }

        @Override
        public void beforeCompletion() {
            // A thread that already holds the slot runs its update at once, with no wait, and
            // skips the monitor.
            if (tempList.contains(Thread.currentThread().getName())) {
                try {
                    logger.log(Level.WARNING, "Instant compliance calculation is disabled for all format of scan.");
                    updateNotificationData(dObj, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            try {
                synchronized (monitor) {
                    // Wait until the previous transaction has completed
                    while (!isPreviousTransactionCompleted || tempList.size() > 0) {
                        Thread.sleep(200L);
                    }
                    isPreviousTransactionCompleted = false;
                    tempList.add(Thread.currentThread().getName());
                    updateNotificationData(dObj, true);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }

        @Override
        public void afterCompletion(int status) {
            // Only the thread that claimed the slot releases it, whatever the status value is;
            // other threads leave the shared state unchanged.
            if (tempList.contains(Thread.currentThread().getName())) {
                tempList.remove(Thread.currentThread().getName());
                isPreviousTransactionCompleted = true;
            }
        }
    }

    /**
     * Repeats onMessage's compliance step alone, with the given scan flag and a null site id in
     * both the whole-object form and the per-row form.
     */
    private void updateNotificationData(DataObject dObj, boolean isScanThread) throws Exception {
        List involvedTables = dObj.getTableNames();
        if (involvedTables.size() > 0) {
            utilObj.updateModifiedDetails(dObj, involvedTables, null, null, isScanThread, null);
        } else {
            List operations = dObj.getOperations();
            for (Object obj : operations) {
                ActionInfo actinfo = (ActionInfo) obj;
                Row involvedRow = actinfo.getValue();
                // As in onMessage, only index-3 rows are passed on, each with the full operation
                // list.
                if (involvedRow.getOperationIndex() == 3) {
                    utilObj.updateModifiedDetails(null, null, involvedRow, operations, isScanThread, null);
                }
            }
        }
    }

    public void destroy() throws Exception {}

    /**
     * Handles renames of login rows: a row is acted on only when NAME differs from its original
     * value, and a null iterator means no updated AaaLogin rows.
     */
    private void checkDefaultAccountsLogin(DataObject dObj) {
        Iterator<Row> it = dObj.getUpdatedRows("AaaLogin");
        if (it != null) {
            try {
                String guest = "guest";
                String admin = "administrator";
                ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
                while (it.hasNext()) {
                    Row row = it.next();
                    String userName = (String) row.get("NAME");
                    String oldUserName = (String) row.getOriginalValue("NAME");
                    if (!oldUserName.equals(userName)) {
                        // Renaming a login to guest turns the banner on for that LOGIN_ID, and
                        // renaming guest to another name turns it off; the second argument is true
                        // for guest and false for administrator.
                        if (guest.equals(userName)) {
                            sdutil.toggleDefaultCredentialBanner(true, true, (Long) row.get("LOGIN_ID"));
                        } else if (guest.equals(oldUserName)) {
                            sdutil.toggleDefaultCredentialBanner(false, true, null);
                        }
                        // Checked separately from guest, so one rename can update both banners,
                        // for example from guest to administrator.
                        if (admin.equals(userName)) {
                            sdutil.toggleDefaultCredentialBanner(true, false, (Long) row.get("LOGIN_ID"));
                        } else if (admin.equals(oldUserName)) {
                            sdutil.toggleDefaultCredentialBanner(false, false, null);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
