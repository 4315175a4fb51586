/*
 * Stores the organizational units (OUs) and users that an AD sync delivers, and extends the
 * framework's AD sync with this application's own tables and reports. The framework first calls
 * the domain-level initialize, which resets per-domain counters and loads the mapping. It then
 * calls the object-level initialize for each object type, addRow once per object,
 * handleDeletedObjects at sync stages, and postNativeUpdation when the type is finished. OU rows
 * go into ADOrganizationalUnits with parent links in ADOUsRelationInfo, and each OU is written in
 * its own transaction. User results feed counters, a failed-user map and manager links, which
 * postNativeUpdation turns into log entries, notifications and manager updates.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.asset.OUHandler;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.SDADMappingUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSADSyncImpl;
import com.calvodex.ads.fw.adsync.ADSyncConstants;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-sync state in instance fields between the framework's calls, so one instance must not
 * serve two syncs at the same time.
 */
public class SDPADSyncImpl extends ADSADSyncImpl {

    private static Logger logger = Logger.getLogger(SDPADSyncImpl.class.getName());
    /**
     * Set by the object-level initialize. "organizationalUnit" selects the OU path and any value
     * starting with "user" selects the user path; exactly "user" counts toward the OU counters,
     * while any other user type, such as "user_fromgroup", counts toward the group counters.
     */
    private String objectType = null;
    /**
     * Reset to null for each domain and then read from the cache; it is stamped on every OU row
     * and scopes every IS_DELETED update.
     */
    private Long domainId = null;
    private String domainName, baseDN;
    private boolean isFullSync;

    /**
     * Limits IS_DELETED updates to OUs whose DN contains the sync's base DN; null leaves the whole
     * domain in scope.
     */
    protected Criteria specificCriteria = null;
    private ArrayList objectAttrib = new ArrayList();
    /**
     * Results of the last sync, loaded only for delta OU syncs; its USN_VALUE is the lower bound
     * of the deleted-object search.
     */
    private Hashtable previousSyncResults = null;
    /**
     * Attribute mapping for the domain, loaded only when users are synced and passed to user
     * processing and manager updates.
     */
    private Properties selectedProps = new Properties();
    private Boolean isMDHSetup;

    private int userFromOUOrGroup = 0;
    /**
     * Totals include failed users and users whose processing threw, because the total counter is
     * bumped before processing.
     */
    private int addedUsersCountFromOU = 0;
    private int updatedUsersCountFromOU = 0;
    private int failedUsersCountFromOU = 0;
    private int totalUsersCountFromOU = 0;
    private int addedUsersCountFromGroup = 0;
    private int updatedUsersCountFromGroup = 0;
    private int failedUsersCountFromGroup = 0;
    private int totalUsersCountFromGroup = 0;
    /**
     * Maps a domain name to the sAMAccountNames of users that failed, and is later attached to a
     * log entry as CSV.
     */
    private HashMap<String, List<String>> failedUsersMap = new HashMap<String, List<String>>();
    private ArrayList<String> managerDN = new ArrayList<String>();
    private ArrayList<Long> associatedUser = new ArrayList<Long>();
    /**
     * Collects manager DN to user links while users arrive, so all manager fields are resolved in
     * one pass in postNativeUpdation; insertion order is kept.
     */
    private LinkedHashMap<String, JSONArray> managerAssociations = new LinkedHashMap<String, JSONArray>();

    /**
     * Stores one object from the sync. An OU is inserted or updated inside its own transaction,
     * and a user is passed to the shared user processing and then counted.
     */
    @Override
    public void addRow(Properties objProp) {
        if ("organizationalUnit".equals(objectType)) {
            try {
                Row oURow = null;
                Row parentRow = null;
                // GUIDs are stored wrapped in braces, matching setOUDetails and the deleted-object
                // lookups, so the lookup by OBJECT_GUID finds earlier rows.
                String objectGUID = "{" + (String)((ArrayList)objProp.get("objectGUID")).get(0) + "}";
                OUHandler ouHandler = new OUHandler();
                ArrayList dnArray = (ArrayList)objProp.get("distinguishedName");
                String dn = (String)dnArray.get(0);
                if (dn == null) {
                    throw new Exception("DistinguishedName returned from AD is null");
                }
                // Escape "/" in the DN before storing it
                if (dn.contains("/")) {
                    // The replacement "\\\\/" yields a backslash before each slash, so
                    // "OU=A/B,DC=x" becomes "OU=A\/B,DC=x". The list is put back into objProp so
                    // setOUDetails stores the escaped DN.
                    dn = dn.replaceAll("/", "\\\\/");
                    dnArray.set(0, dn);
                    objProp.remove("distinguishedName");
                    objProp.put("distinguishedName", dnArray);
                }

                // The parent DN is taken from the escaped DN, so it matches parent rows that were
                // stored escaped.
                String parent_dn = ouHandler.getParentString(dn);
                // Every exit after this point ends either in the commit below or in the rollback
                // in the catch.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                Criteria getOU = new Criteria(Column.getColumn("ADOrganizationalUnits", "OBJECT_GUID"), (Object)objectGUID, QueryConstants.EQUAL);
                Criteria getParent = new Criteria(Column.getColumn("ADOrganizationalUnits", "DISTINGUISHED_NAME"), (Object)parent_dn, QueryConstants.EQUAL);
                // One read fetches both the OU, by GUID, and its parent, by DN, so both rows can
                // be picked from the same DataObject.
                DataObject OUDetails = ADUtil.getInstance().getOUDetails(getOU.or(getParent));
                if (OUDetails != null && OUDetails.containsTable("ADOrganizationalUnits")) {
                    oURow = OUDetails.getRow("ADOrganizationalUnits", getOU);
                    parentRow = OUDetails.getRow("ADOrganizationalUnits", getParent);
                }
                if (oURow != null) {
                    String old_dn = oURow.getString("DISTINGUISHED_NAME");
                    oURow = this.setOUDetails(oURow, objProp);
                    OUDetails.updateRow(oURow);
                    // Only delta syncs keep parent links and child DNs current here; a full sync
                    // just overwrites the row.
                    if (!this.isFullSync) {
                        if (parentRow == null) {
                            throw new Exception("unable to find the parent of the OU ID: " + oURow.get("OUID"));
                        }
                        // A changed DN means a rename or a move. The relation row is repointed
                        // only when the parent part differs; for example, "OU=B,OU=A,DC=x" renamed
                        // to "OU=C,OU=A,DC=x" keeps parent A, and its child "OU=D,OU=B,OU=A,DC=x"
                        // then becomes "OU=D,OU=C,OU=A,DC=x".
                        if (!old_dn.equals(oURow.getString("DISTINGUISHED_NAME"))) {
                            if (!parent_dn.equals(ouHandler.getParentString(old_dn))) {
                                Row oURelRow = OUDetails.getRow("ADOUsRelationInfo", oURow);
                                oURelRow.set("PARENTOUID", parentRow.get("OUID"));
                                OUDetails.updateRow(oURelRow);
                            }
                            // The renamed row is saved before the child update, so the ENDS_WITH
                            // filter on the old DN normally no longer matches the OU itself and
                            // only its descendants change.
                            DataAccessUtil.getInstance().update(OUDetails);
                            this.updateChildOUDN(old_dn, dn);
                        }
                    } else {
                        DataAccessUtil.getInstance().update(OUDetails);
                    }
                } else {
                    // OUDetails is null when neither the OU nor its parent was found, so a fresh
                    // DataObject is used.
                    oURow = this.setOUDetails(new Row("ADOrganizationalUnits"), objProp);
                    OUDetails = OUDetails != null ? OUDetails : new WritableDataObject();
                    OUDetails.addRow(oURow);
                    if (!this.isFullSync) {
                        // In a delta sync, a new OU whose parent is not stored aborts this object
                        // and rolls it back; a full sync stores no relation row at all.
                        if (parentRow == null) {
                            throw new Exception("unable to find the parent of the OU DN: " + SecurityUtil.getInstance().getMaskedContent(oURow.getString("DISTINGUISHED_NAME"), SecurityUtil.MASKING_TYPE.SUFFIX));
                        }
                        Row oURelRow = new Row("ADOUsRelationInfo");
                        oURelRow.set("OUID", oURow.get("OUID"));
                        oURelRow.set("PARENTOUID", parentRow.get("OUID"));
                        OUDetails.addRow(oURelRow);
                    }
                    DataAccessUtil.getInstance().update(OUDetails);
                }
                ResourcesUtil.getInstance().getUserTransaction().commit();
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Error occurred in processing OU info", e);
                try {
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
                catch (Exception exception) {
                    logger.log(Level.SEVERE, "Error in rolling back the changes", e);
                }
            }
        } else if (this.objectType.startsWith("user")) {
            logger.log(Level.INFO, "AD: Processing User Info:");
            try {
                // The framework's own row handling runs first, before the application stores the
                // user.
                super.addRow(objProp);
                this.userFromOUOrGroup = "user".equals(this.objectType) ? this.totalUsersCountFromOU++ : this.totalUsersCountFromGroup++;
                ADUtil.getInstance();
                // The returned map supplies userStatus, manager_dn and userid; any other status
                // than added, updated or failed only counts toward the total.
                HashMap result = ADUtil.processUserData(objProp, this.domainId, this.domainName, this.selectedProps);
                String status = (String)result.get("userStatus");
                if ("added".equals(status)) {
                    this.userFromOUOrGroup = "user".equals(this.objectType) ? this.addedUsersCountFromOU++ : this.addedUsersCountFromGroup++;
                } else if ("updated".equals(status)) {
                    this.userFromOUOrGroup = "user".equals(this.objectType) ? this.updatedUsersCountFromOU++ : this.updatedUsersCountFromGroup++;
                } else if ("failed".equals(status)) {
                    this.userFromOUOrGroup = "user".equals(this.objectType) ? this.failedUsersCountFromOU++ : this.failedUsersCountFromGroup++;
                    // Failures are grouped by the object's own domainName attribute, not by the
                    // domain being initialized.
                    String samAccountName = (String)((List)objProp.get("sAMAccountName")).get(0);
                    String domainName = (String)((List)objProp.get("domainName")).get(0);
                    if (this.failedUsersMap.containsKey(domainName)) {
                        this.failedUsersMap.get(domainName).add(samAccountName);
                    } else {
                        List<String> ls = new ArrayList<String>();
                        ls.add(samAccountName);
                        this.failedUsersMap.put(domainName, ls);
                    }
                }
                String manager_dn = (String)result.get("manager_dn");
                Long userId = (Long)result.get("userid");
                // Only users that did not fail and have both a manager DN and an id get a manager
                // link.
                if (!"failed".equals(status) && manager_dn != null && userId != null) {
                    ADUtil.getInstance().setManagerAssociations(this.managerAssociations, manager_dn, userId);
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Error in processing user imported from AD", e);
            }
        }
    }

    @Override
    public void initialize(String domainName, ArrayList objects, boolean isNewlyAdded) {
        // Counters, failed users and the domain id are reset for each domain, so the summary in
        // postNativeUpdation covers this domain only.
        this.addedUsersCountFromOU = 0;
        this.updatedUsersCountFromOU = 0;
        this.failedUsersCountFromOU = 0;
        this.totalUsersCountFromOU = 0;
        this.addedUsersCountFromGroup = 0;
        this.updatedUsersCountFromGroup = 0;
        this.failedUsersCountFromGroup = 0;
        this.totalUsersCountFromGroup = 0;
        this.failedUsersMap.clear();
        this.domainId = null;
        this.domainName = domainName;
        logger.log(Level.INFO, "AD: Domain Initialization:{0}", SecurityUtil.getInstance().getMaskedContent(domainName));
        try {
            // A call with no current user is marked as a scheduled run in thread-local data;
            // postNativeUpdation removes this mark in its finally block.
            if (ServiceDeskUtil.getInstance().getUserId() == null) {
                MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
            }
            if (this.domainId == null) {
                // When the domain is not in the cache, user sync for it is disabled using the
                // framework's own domain id, and super.initialize still runs afterwards.
                this.domainId = ADUtil.getInstance().getDomainIDFromCache(domainName);
                if (this.domainId == null) {
                    JSONObject domainJson = ADSDomainHandler.getDomainDetails(domainName);
                    Long domainIdInFW = domainJson.getLong("DOMAIN_ID");
                    ADSyncUtil.disableSync(domainIdInFW, "user", null);
                }
            }
            // The mapping and the MDH flag are needed only when users are synced from OUs or
            // groups.
            if (objects.contains("user") || objects.contains("user_fromgroup")) {
                SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
                this.selectedProps = mapUtil.getSDADMapping(domainName);
                this.isMDHSetup = MDHSettings.getInstance().isMDHSetup();
            }
            super.initialize(domainName, objects, isNewlyAdded);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error in domain initialization", e);
        }
    }

    /**
     * Sets the per-type state for one object type and returns the search string to use. Types
     * other than OU get searchString back unchanged and do not reach super.
     */
    @Override
    public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN) {
        Object[] args = new Object[]{objectType, SecurityUtil.getInstance().getMaskedContent(baseDN, SecurityUtil.MASKING_TYPE.SUFFIX)};
        logger.log(Level.INFO, "AD: Object Initialization:{0} baseDN:{1}", args);
        this.isFullSync = isFullSync;
        this.baseDN = baseDN;
        this.objectAttrib = objectAttrib;
        this.objectType = objectType;
        if ("organizationalUnit".equals(objectType)) {
            if (baseDN != null && !baseDN.isEmpty()) {
                // CONTAINS on the DN puts the base OU and everything under it in scope; for
                // example, base "OU=Sales,DC=x" matches "OU=East,OU=Sales,DC=x".
                this.specificCriteria = new Criteria(Column.getColumn("ADOrganizationalUnits", "DISTINGUISHED_NAME"), (Object)baseDN, QueryConstants.CONTAINS);
            }
            // Only delta syncs need the previous USN, because a full sync finds deletions through
            // the UNKNOWN marks instead.
            if (!isFullSync) {
                try {
                    Row aDSyncDetails = this.getADSyncDetails(new String[]{"AD_SYNC_ID"});
                    if (aDSyncDetails != null) {
                        this.previousSyncResults = ADSyncHandler.getADSyncResults(aDSyncDetails.getLong("AD_SYNC_ID"), objectType, baseDN);
                    }
                }
                catch (Exception e) {
                    // On failure, previousSyncResults keeps whatever value it had before.
                    logger.log(Level.WARNING, "Error occurred in fetching previous sync results for the domain: {0}", SecurityUtil.getInstance().getMaskedContent(domainName));
                }
            }
            return super.initialize(objectType, isFullSync, searchString, objectAttrib, baseDN);
        }
        return searchString;
    }

    /**
     * Runs the deletion marks for OUs. In a full sync, "initial" marks in-scope rows UNKNOWN, and
     * each OU seen again is reset to IS_DELETED 0 by setOUDetails; "error" turns UNKNOWN back into
     * NOT_DELETED; any other stage marks the leftover rows DELETED and removes them. A delta sync
     * acts only on "completed".
     */
    public void handleDeletedObjects(String stage) throws Exception {
        if ("organizationalUnit".equals(objectType)) {
            boolean deletedObjExist;
            if (this.isFullSync) {
                if ("initial".equalsIgnoreCase(stage)) {
                    SDPADSyncImpl.updateIsDeleted(this.domainId, ADSyncConstants.NOT_DELETED, ADSyncConstants.UNKNOWN, this.specificCriteria);
                } else if ("error".equalsIgnoreCase(stage)) {
                    SDPADSyncImpl.updateIsDeleted(this.domainId, ADSyncConstants.UNKNOWN, ADSyncConstants.NOT_DELETED, this.specificCriteria);
                } else {
                    // With no base DN, every still-UNKNOWN row in the domain is marked DELETED.
                    // With a base DN, only the GUIDs that AD reports as deleted are marked.
                    deletedObjExist = this.baseDN == null || this.baseDN.isEmpty() ? SDPADSyncImpl.updateIsDeleted(this.domainId, ADSyncConstants.UNKNOWN, ADSyncConstants.DELETED, this.specificCriteria) : this.updateIsDeleted();
                    if (deletedObjExist) {
                        // The delete filters on the IS_DELETED value alone.
                        this.deleteOrganizationalUnits("IS_DELETED", new Integer[]{ADSyncConstants.DELETED});
                    }
                }
            } else if ("completed".equalsIgnoreCase(stage)) {
                deletedObjExist = this.updateIsDeleted();
                if (deletedObjExist) {
                    this.deleteOrganizationalUnits("IS_DELETED", new Integer[]{ADSyncConstants.DELETED});
                }
            }
        }
    }

    /**
     * Moves IS_DELETED from fromStatus to toStatus for the domain's OUs, optionally narrowed by
     * specificCriteria; a null fromStatus matches any status. Returns true only when at least one
     * row changed, and returns false on any error.
     */
    public static boolean updateIsDeleted(Long domainId, Integer fromStatus, Integer toStatus, Criteria specificCriteria) {
        boolean rowsUpdated = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), (Object)domainId, QueryConstants.EQUAL);
            if (fromStatus != null) {
                criteria = criteria.and(Column.getColumn("ADOrganizationalUnits", "IS_DELETED"), (Object)fromStatus, QueryConstants.EQUAL);
            }
            if (specificCriteria != null) {
                criteria = criteria.and(specificCriteria);
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("ADOrganizationalUnits");
            updateQuery.setUpdateColumn("IS_DELETED", (Object)toStatus);
            updateQuery.setCriteria(criteria);
            rowsUpdated = CommonUtil.getPersistence(new boolean[0]).update(updateQuery) > 0;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in SDPADSyncImpl.updateIsDeleted()", e);
        }
        return rowsUpdated;
    }

    /**
     * Collects the GUIDs of OUs deleted in AD and marks the matching rows DELETED in batches.
     * Returns true when any GUID was found, even if no row was changed, and false on error, so the
     * caller then skips the delete.
     */
    private boolean updateIsDeleted() {
        List<String> deletedObjGUIDS = new ArrayList<String>();
        boolean deletedObjExist = false;
        try {
            HashMap adConfig = ADUtil.getInstance().getADConfigDetails();
            if (this.isFullSync) {
                // A full sync asks the framework about the base DNs of rows still UNKNOWN; no such
                // rows means nothing is looked up.
                List baseDNList = ADSyncUtil.getUnknownObjectsBaseDN("ADOrganizationalUnits", "DISTINGUISHED_NAME", this.baseDN);
                if (!baseDNList.isEmpty()) {
                    deletedObjGUIDS = ADSyncUtil.getDeletedObjectsGUIDs(this.domainName, baseDNList);
                }
            } else {
                Properties domainProp = ADSDomainHandler.getDomainCredentialValues(this.domainName);
                // The configured filter is ANDed with a USN lower bound; for example, USN 5000
                // gives "(&<filter>(usnChanged>=5000))".
                String searchString = "(&" + adConfig.get("OU_DELETE_SYNC_SEARCH_STR") + "(usnChanged>=" + previousSyncResults.get("USN_VALUE") + "))";
                ArrayList attributes = new ArrayList(){
                    {
                        this.add("objectGUID");
                    }
                };
                ArrayList deletedObjects = ADSNativeHandler.GetDeletedObjectsWithOutListener(domainProp, attributes, searchString);
                Iterator itr = deletedObjects.iterator();
                while (itr.hasNext()) {
                    Properties deletedObject = (Properties)itr.next();
                    List<String> objectGUID = (List)deletedObject.get("objectGUID");
                    // Braces are added to match the stored OBJECT_GUID format.
                    deletedObjGUIDS.add("{" + objectGUID.get(0) + "}");
                }
            }
            deletedObjExist = !deletedObjGUIDS.isEmpty();
            if (deletedObjExist) {
                // Mark the deleted OUs in batches of the configured size
                Integer fromInd = 0;
                // UPD_ISDELETED_BATCH_COUNT must be a positive number. For example, a limit of 100
                // with 250 GUIDs gives batches [0,100), [100,200) and [200,250), the last end
                // clamped to the size.
                Integer limit = Integer.parseInt((String)adConfig.get("UPD_ISDELETED_BATCH_COUNT"));
                Integer toInd = limit;
                // A full sync converts only UNKNOWN rows, so OUs seen in this sync keep their
                // status; a delta sync marks matches whatever their status.
                Integer fromStatus = this.isFullSync ? ADSyncConstants.UNKNOWN : null;
                Integer toStatus = ADSyncConstants.DELETED;
                Integer deletedObjLen = deletedObjGUIDS.size();
                while (fromInd < deletedObjLen) {
                    Criteria criteria = new Criteria(Column.getColumn("ADOrganizationalUnits", "OBJECT_GUID"), (Object)deletedObjGUIDS.subList(fromInd, toInd > deletedObjLen ? deletedObjLen : toInd).toArray(), QueryConstants.IN);
                    SDPADSyncImpl.updateIsDeleted(this.domainId, fromStatus, toStatus, criteria);
                    fromInd = toInd;
                    toInd = fromInd + limit;
                }
            }
        }
        catch (Exception e) {
            deletedObjExist = false;
            logger.log(Level.SEVERE, "Exception in SDPADSyncImpl:updateIsDeleted", e);
        }
        return deletedObjExist;
    }

    /**
     * Reports the end of one object type. For users, it writes an error log entry or a count
     * summary with notifications and then applies the manager links; for OUs, it hands any
     * framework error to OUHandler. The isSchedule mark is always removed.
     */
    public void postNativeUpdation(Hashtable syncResults) {
        try {
            if (this.objectType.startsWith("user")) {
                Boolean isFullSyncOnDomain = (Boolean)syncResults.get("IS_FULL_SYNC_ATTEMPT");
                String deltaOrFullSync = "Delta sync";
                // IS_FULL_SYNC_ATTEMPT is unboxed here; if it is missing, the catch below is
                // reached and manager processing is skipped.
                if (isFullSyncOnDomain) {
                    deltaOrFullSync = "Full sync";
                }
                if (syncResults.get("ERROR_MESSAGE") != null) {
                    String errorMessage = ADUtil.getInstance().getErrorMessage((String)syncResults.get("ERROR_MESSAGE"));
                    Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", "AD import failed in domain - " + this.domainName + "\n Failure reason - " + errorMessage + "\n" + deltaOrFullSync, "", 1, 4);
                    if (isFullSyncOnDomain) {
                        // Only full sync attempts send a domain-error notification.
                        ADUtil.getInstance().updateUserOpNotify(errorLogId, this.domainId, "domain-error", 0);
                    }
                } else {
                    int totalUsersCount = this.totalUsersCountFromOU + this.totalUsersCountFromGroup;
                    int failed = this.failedUsersCountFromOU + this.failedUsersCountFromGroup;
                    String invalidGroups = "";
                    if (ADUtil.getInstance().isImportEnabled(this.domainId, "GROUP_BASED_IMPORT_ENABLED")) {
                        invalidGroups = ADUtil.getInstance().getCommaSeparatedSelectedGroups(this.domainId, true);
                    }
                    // A summary is written only if some user was seen or some selected group is
                    // missing from AD.
                    if (totalUsersCount != 0 || !"".equals(invalidGroups)) {
                        String message = "Active Directory import records detail \nDomainName : " + this.domainName;
                        String helpTextForUpdCnt = " (This count represents users whose data was supplemented with new information and reaffirmed with existing information from AD)";
                        if (this.totalUsersCountFromOU != 0) {
                            message = message + "\nUsers from selected OU - Total: " + this.totalUsersCountFromOU + " \nAdded: " + this.addedUsersCountFromOU + " \nUpdated: " + this.updatedUsersCountFromOU + helpTextForUpdCnt + " \nFailure: " + this.failedUsersCountFromOU;
                        }
                        if (this.totalUsersCountFromGroup != 0) {
                            message = message + "\nUsers from selected Group - Total: " + this.totalUsersCountFromGroup + "\nAdded: " + this.addedUsersCountFromGroup + " \nUpdated: " + this.updatedUsersCountFromGroup + helpTextForUpdCnt + " \nFailure: " + this.failedUsersCountFromGroup;
                        }
                        if (!"".equals(invalidGroups)) {
                            message = message + "\nThe following groups are not present in the Active Directory: " + invalidGroups;
                        }
                        message = message + "\n" + deltaOrFullSync;
                        Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", message, "", 2, 4);
                        // A delta sync with failures gets its own log entry, notification and CSV;
                        // a full sync attaches the CSV to the summary entry instead.
                        if (failed != 0 && !isFullSyncOnDomain) {
                            Long errorid = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", "DomainName:" + this.domainName + "\n" + failed + " users got failed during AD import.\n" + deltaOrFullSync, "", 2, 4);
                            ADUtil.getInstance().updateUserOpNotify(errorid, this.domainId, "failed-user-count", failed);
                            ADUtil.getInstance().addFailedUsersAsCSV(this.failedUsersMap, errorid);
                        }
                        if (isFullSyncOnDomain) {
                            // For example, a full sync with 40 users and no failures or missing
                            // groups sends "user-count" with 40; with 2 failures it sends
                            // "user-count-with-failure" with 40 and attaches the CSV.
                            if (failed == 0 && "".equals(invalidGroups)) {
                                ADUtil.getInstance().updateUserOpNotify(errorLogId, this.domainId, "user-count", totalUsersCount);
                            } else {
                                ADUtil.getInstance().updateUserOpNotify(errorLogId, this.domainId, "user-count-with-failure", totalUsersCount);
                                if (failed != 0) {
                                    ADUtil.getInstance().addFailedUsersAsCSV(this.failedUsersMap, errorLogId);
                                }
                            }
                        }
                        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                            // The bridge is loaded by reflection, and only in service-desk builds.
                            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                            sdpBridge.msSubscriptionAction("reupdate");
                        }
                    }
                }
                // Manager links are applied whether or not the sync reported an error.
                if (!this.managerAssociations.isEmpty()) {
                    logger.log(Level.INFO, "AD: Manager Processing:");
                    ADUtil.getInstance().managerFieldUpdate(this.managerAssociations, this.objectAttrib, this.domainName, this.domainId, this.selectedProps, "AD");
                }
            } else if ("organizationalUnit".equalsIgnoreCase(this.objectType)) {
                String fWResponse = (String)syncResults.get("ERROR_MESSAGE");
                if (fWResponse != null) {
                    String sDErrorMessage = ADUtil.getInstance().getErrorMessage(fWResponse);
                    HashMap<String, String> statusMsgMap = new HashMap<String, String>();
                    // The translated message is used when one exists, otherwise the framework's
                    // raw message; the throw sends it to the log below.
                    statusMsgMap.put("FAILURE", sDErrorMessage != null ? sDErrorMessage : fWResponse);
                    OUHandler.setOusyncresult(statusMsgMap);
                    throw new Exception(statusMsgMap.get("FAILURE"));
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error in postNativeUpdation", e);
        }
        finally {
            MDHThreadLocal.removeAdditionalInfo("isSchedule");
        }
    }

    /**
     * Copies the first value of each attribute list into the row. ADSPATH gets the same DN, and
     * IS_DELETED is reset to 0, which clears any full-sync mark. A missing attribute makes this
     * throw, and addRow then rolls back that object.
     */
    public Row setOUDetails(Row oURow, Properties oUProps) throws Exception {
        oURow.set("DOMAINID", this.domainId);
        oURow.set("OUNAME", (String)((ArrayList)oUProps.get("name")).get(0));
        oURow.set("DISTINGUISHED_NAME", (String)((ArrayList)oUProps.get("distinguishedName")).get(0));
        oURow.set("ADSPATH", (String)((ArrayList)oUProps.get("distinguishedName")).get(0));
        oURow.set("OBJECT_GUID", ("{" + (String)((ArrayList)oUProps.get("objectGUID")).get(0) + "}"));
        oURow.set("IS_DELETED", Integer.valueOf(0));
        return oURow;
    }

    /**
     * Rewrites the DN and ADSPATH of every row whose DN ends with the old DN, using a REPLACE run
     * by the database. Type 12 is java.sql.Types.VARCHAR, so the function results are treated as
     * strings.
     */
    public void updateChildOUDN(String oldParentDN, String newParentDN) throws Exception {
        UpdateQuery updateChildOUDN = new UpdateQueryImpl("ADOrganizationalUnits");
        Column modifyDN = Column.createFunction("REPLACE", new Object[]{Column.getColumn("ADOrganizationalUnits", "DISTINGUISHED_NAME"), oldParentDN, newParentDN});
        modifyDN.setType(12);
        Column modifyADSPath = Column.createFunction("REPLACE", new Object[]{Column.getColumn("ADOrganizationalUnits", "ADSPATH"), oldParentDN, newParentDN});
        modifyADSPath.setType(12);
        updateChildOUDN.setUpdateColumn("DISTINGUISHED_NAME", (Object)modifyDN);
        updateChildOUDN.setUpdateColumn("ADSPATH", (Object)modifyADSPath);
        updateChildOUDN.setCriteria(new Criteria(Column.getColumn("ADOrganizationalUnits", "DISTINGUISHED_NAME"), (Object)oldParentDN, QueryConstants.ENDS_WITH));
        DataAccessUtil.getInstance().update(updateChildOUDN);
    }

    /**
     * Reads the requested columns of the first ADSADSynchronization row for this domain name, or
     * returns null when there is none.
     */
    private Row getADSyncDetails(String[] columns) throws Exception {
        Row result = null;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSADSynchronization"));
        for (String column : columns) {
            sq.addSelectColumn(Column.getColumn("ADSADSynchronization", column));
        }
        sq.setCriteria(new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), (Object)this.domainName, QueryConstants.EQUAL));
        DataObject details = DataAccessUtil.getInstance().get(sq);
        if (details != null && !details.isEmpty()) {
            result = details.getFirstRow("ADSADSynchronization");
        }
        return result;
    }

    /**
     * Deletes every ADOrganizationalUnits row whose given column holds one of the values; no other
     * filter is applied.
     */
    private void deleteOrganizationalUnits(String column, Object[] value) throws Exception {
        Criteria deleteOUs = new Criteria(Column.getColumn("ADOrganizationalUnits", column), (Object)value, QueryConstants.IN);
        DataAccessUtil.getInstance().delete(deleteOUs);
    }
}
