package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.DiscoverDetails;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.calvodex.servicedesk.software.util.SoftwareUsageTypesUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import java.util.ArrayList;
import com.adventnet.ds.query.DerivedColumn;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.TableDetails;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Used as one shared object: the constructor is private and callers obtain it through getInstance,
 * so the cached type ids and the suite installation list below are shared by every caller.
 */
public class NotificationServiceUtil {

    private Logger logger = Logger.getLogger(NotificationServiceUtil.class.getName());
    /**
     * The three compliance type ids are filled on first use by their getters through SoftwareUtil
     * and then reused; a lookup that returns null is not cached, so it is tried again on the next
     * call.
     */
    private Long compliantId = null;
    private Long violatedId = null;
    private Long overLicenseId = null;

    /**
     * SOFTWAREINFOID values of installations whose ISSUITEINSTALLATION is true. It is null until
     * updateModifiedDetails loads it once, and handleSoftwareInstallation then adds or removes ids
     * when an installation joins or leaves a suite.
     */
    public List<Long> suiteInstallations = null;
    /**
     * Set after the first load of suiteInstallations, so later calls skip that query.
     */
    private Boolean  isCacheDataLoaded = Boolean.FALSE;
    private Persistence proxy = null;
    private static NotificationServiceUtil nsutil = null;
    private static String isSoftwareUpdated = "IS_SOFTWARE_UPDATED";

    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private NotificationServiceUtil() {

    }

    /**
     * Creates the object on the first call and returns that same object on every later call.
     */
    public static NotificationServiceUtil getInstance() {
        if (nsutil == null) {
            nsutil = new NotificationServiceUtil();
        }
        return nsutil;
    }

    public void setPersistenceObject (Persistence proxy) {
        this.proxy = proxy;
    }

    /**
     * Id of the "Compliant" type, used when allocations cover installations with no spare licenses
     * and for unlimited purchases.
     */
    private Long getCompliantId () throws Exception {
        if (compliantId == null) {
            compliantId = new SoftwareUtil().getSWComplianceTypeId("Compliant");
        }
        return compliantId;
    }

    /**
     * Id of the "Under Licensed" type; the code uses it wherever installed exceeds allocated.
     */
    private Long getViolatedId () throws Exception {
         if (violatedId == null) {
            violatedId = new SoftwareUtil().getSWComplianceTypeId("Under Licensed");
        }
        return violatedId;
    }
    /**
     * Id of the "Over Licensed" type; the code uses it when licenses remain available beyond the
     * installations they cover.
     */
    private Long getOverLicenseId () throws Exception {
         if (overLicenseId == null) {
            overLicenseId = new SoftwareUtil().getSWComplianceTypeId("Over Licensed");
        }
        return overLicenseId;
    }

    /**
     * Marks a software for the scheduled compliance run. If ComplianceCalculationUtil already
     * holds DiscoverDetails for the id, only its lastScanTime moves to now. Otherwise new
     * DiscoverDetails stamped now are registered with the flag true. Any exception is printed and
     * swallowed, so callers looping over many rows carry on with the next id.
     */
    private void addSoftwareToModifiedList(Long softwareId) throws Exception {
        try {
                Map modifiedSoftwareList = ComplianceCalculationUtil.getInstance().getModifiedSoftwareList();
                DiscoverDetails discoverDetails = (DiscoverDetails) modifiedSoftwareList.get(softwareId);
                if (discoverDetails != null) {
                    discoverDetails.lastScanTime = System.currentTimeMillis();
                }
                else {
                    discoverDetails = new DiscoverDetails(System.currentTimeMillis());
                    ComplianceCalculationUtil.getInstance().addSoftwareToModifiedList(softwareId, discoverDetails, true);
                }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }
     /**
      * Deferred form used when scheduled calculation is on: nothing is counted here, software ids
      * are only marked through addSoftwareToModifiedList. Every SoftwareList row marks its
      * software. A SoftwareInfo row marks its software only when its computer is not in the
      * expired list.
      */
     private void  addToSchedule(DataObject dObj) throws Exception {
            if(dObj.containsTable("SoftwareList")){
                Iterator it = dObj.getRows("SoftwareList");
                Row row = null;
                ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
                while(it.hasNext()){
                    row = (Row)it.next();
                    addSoftwareToModifiedList((Long) row.get("SOFTWAREID"));
                }
            }
            if(dObj.containsTable("SoftwareInfo")){
                List involvedTables = dObj.getTableNames();
                if(involvedTables.size() > 0){
                    Iterator it = dObj.getRows("SoftwareInfo");
                    Row row = null;
                    while(it.hasNext()){
                        row = (Row)it.next();
                        if(isActiveComputer((Long)row.get("WORKSTATIONID"))){
                            Long oldSoftwareId = (Long)row.getOriginalValue("SOFTWAREID");
                            Long currentSoftwareId = (Long) row.get("SOFTWAREID");
                            // operation index: 1 = insert, 3 = delete, 2 = update
                            if(row.getOperationIndex() == 1 || row.getOperationIndex() == 3 || row.getOperationIndex() == 2){
                                addSoftwareToModifiedList(currentSoftwareId);
                                // A row whose SOFTWAREID changed marks both ids, so both software
                                // entries are recalculated. For example a row moved from software
                                // 10 to 12 marks 12 above and 10 here. A new row has no original
                                // id, so only its current software is marked.
                                if(oldSoftwareId != null && currentSoftwareId.longValue() != oldSoftwareId.longValue()){
                                    addSoftwareToModifiedList(oldSoftwareId);
                                }
                            }

                        }
                    }
                }else{
                    // When the DataObject reports no table names, the changed rows are read from
                    // its operation list instead, and only SoftwareInfo deletions on active
                    // computers are marked.
                    List operations = dObj.getOperations();
                    Iterator internalIt = operations.iterator();
                    while (internalIt.hasNext()) {
                        ActionInfo actinfo = (ActionInfo) internalIt.next();
                        Row involvedRow = actinfo.getValue();
                        if(involvedRow.getOperationIndex() == 3 && involvedRow.getTableName().equals("SoftwareInfo")){
                            if(isActiveComputer((Long)involvedRow.get("WORKSTATIONID"))){
                            addSoftwareToModifiedList((Long)involvedRow.get("SOFTWAREID"));
                            }
                        }
                    }
                }
            }

     }

    /**
     * Single-row form used by updateModifiedDetails when it receives a row rather than a
     * DataObject; marks the row's software only for a SoftwareInfo row of an active computer.
     */
    private void addToSchedule(Row involvedRow) throws Exception {
       String involvedTable = involvedRow.getOriginalTableName();
       if(involvedTable.equals("SoftwareInfo") && isActiveComputer((Long)involvedRow.get("WORKSTATIONID"))){
            addSoftwareToModifiedList((Long)involvedRow.get("SOFTWAREID"));
       } 
    }
    /**
     * Called with either involvedTables and dObj, or involvedRow and operations; the table list
     * wins when it is non-empty. In the list form the table tests run in a fixed order and only
     * the first match is handled, so a DataObject holding both SoftwareInfo and SoftwareLicenses
     * is treated only as a software change. siteId is used only for a single SoftwareInfo row.
     * isScanThread only decides whether installation changes are deferred to the scheduled run.
     */
    public void updateModifiedDetails(DataObject dObj, List involvedTables, Row involvedRow, List operations, boolean isScanThread, Long siteId) throws Exception {

        // The suite list must exist before any handler reaches isSuiteComponentInstallation, which
        // reads it directly.
        if(!isCacheDataLoaded){
            loadSuiteInstalltions();
            isCacheDataLoaded = Boolean.TRUE;
        }
        boolean isScheduledUpdate = ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled();
        if (involvedTables != null && involvedTables.size() > 0) {
            // Installation changes coming from a scan are only marked for the scheduled run, and
            // the method returns at once. Changes from other threads still go through the normal
            // handlers below, even with scheduling enabled.
            if(isScheduledUpdate && involvedTables.contains("SoftwareInfo") && isScanThread){
               addToSchedule(dObj);
               return;
            }
            boolean isSoftwareChanges = (involvedTables.contains("SoftwareList") || involvedTables.contains("SoftwareInfo") || involvedTables.contains("SoftwareType")) ? true : false;
            boolean isLicenseChanges = involvedTables.contains("SoftwareLicenses") ? true : false;
            boolean isWorkstationChanges = involvedTables.contains("SystemInfo") ? true : false;
            boolean isWorkstationStateChanges = involvedTables.contains("ResourceStateHistory") ? true : false;
            boolean isSiteChanges = involvedTables.contains("Resources") ? true : false;
            boolean isCALInstallationChanges = involvedTables.contains("CALUsageInfo") ? true : false;

            //Software changes
            if (isSoftwareChanges) {
                handleSoftwareChanges(dObj);
            } else if (isLicenseChanges) {
                handleLicenseChanges(dObj);
            } else if (isWorkstationChanges) {
                // A SystemInfo change counts as a site change only when Resources changed in the
                // same DataObject; a SystemInfo change alone only logs.
                if(isSiteChanges){
                    updateSiteChanges(dObj);
                }else{
                    logger.log(Level.INFO, "No need to do anything, this block will get called if any new workstation/server is added.");
                }
            } else if (isWorkstationStateChanges) {
                handleWorkstationStateChanges(dObj);
            } else if (isSiteChanges) {
                updateSiteChanges(dObj);
            } else if (isCALInstallationChanges) {
                updateCALAllocationDetails(dObj);
            }

        } else if (involvedRow != null) {

            // The single-row path uses the table the row was read from and looks only at
            // SoftwareList, SoftwareInfo, SoftwareLicenses, CALUsageInfo and SystemInfo.
            String involvedTable = involvedRow.getOriginalTableName();
            if(isScheduledUpdate && involvedTable.equals("SoftwareInfo") && isScanThread){
                addToSchedule(involvedRow);
                return;
            } 
            boolean isSoftwareChanges = (involvedTable.equals("SoftwareList") || involvedTable.equals("SoftwareInfo")) ? true : false;
            boolean isLicenseChanges = (involvedTable.equals("SoftwareLicenses")) ? true : false;
            boolean isWorkstationChanges = (involvedTable.equals("SystemInfo")) ? true : false;
            boolean isCALInstallationChanges = involvedTable.equals("CALUsageInfo") ? true : false;
            // lastUpdatedId is local and starts at -1. Within one call the check below therefore
            // only skips a null license id or an id of -1, and nothing carries over to the next
            // call.
            Long lastUpdatedId = -1L;
            if (isSoftwareChanges) {
                if (involvedTable.equals("SoftwareList")) {
                    logger.log(Level.FINE, "No need to do any action");
                } else if (involvedTable.equals("SoftwareInfo")) {
                    // The usage row of the installation is taken from the SWUsageInfo deletions in
                    // the same operation list, and the installation is always counted as removed
                    // here.
                    if(isActiveComputer((Long)involvedRow.get("WORKSTATIONID"))){
                        Row swUsageRow = getSoftwareUsageInformation(involvedRow, operations);
                        updateComplianceForSoftwareInstallation(involvedRow, swUsageRow, siteId, false);
                    }
                }

            } else if (isLicenseChanges) {
                // A single SoftwareLicenses row is always handled as a deletion. It counts as a
                // CAL when the operation list holds a ClientAccessLicense row with the same
                // LICENSEID. Its Resources and OrganizationLicenses rows come from the same list,
                // so either may be null.
                Long licenseId = (Long) involvedRow.get("RESOURCEID");
                Row calRow = getTableRow(operations, "ClientAccessLicense", "LICENSEID", licenseId);
                boolean isCAL = false;
                if(calRow != null){
                    isCAL = true;
                }
                Row resourceRow = getTableRow(operations, "Resources", "RESOURCEID", licenseId);
                Row orgLicenseRow = getTableRow(operations, "OrganizationLicenses", "RESOURCEID", licenseId);
                handleDeleteSoftwareLicenses(involvedRow, resourceRow, orgLicenseRow, isCAL);
            } else if (isCALInstallationChanges) {
                // A single CALUsageInfo row sets the whole ALLOCATED count of its license to zero.
                Long calLicenseId = (Long) involvedRow.get("LICENSEID");
                if (calLicenseId != null && calLicenseId.longValue() != lastUpdatedId.longValue()) {
                    updateCALDeAllocationDetails(calLicenseId);
                    lastUpdatedId = calLicenseId;
                }
            } else if (isWorkstationChanges) {
                logger.log(Level.FINE, "Yet to implement");
            }

        }
    }

    /**
     * Scans the recorded operations in order and returns the first row of tableName whose
     * compareColumnName value equals licenseId, or null when none matches. A row of that table
     * with a null value in the column throws on the unboxing comparison, and so does a null
     * licenseId once a row of the table is reached.
     */
    public Row getTableRow(List operations, String tableName, String compareColumnName, Long licenseId) {
        Iterator internalIt = operations.iterator();
        while (internalIt.hasNext()) {
            ActionInfo actinfo = (ActionInfo) internalIt.next();
            Row row = actinfo.getValue();
            if (tableName.equals(row.getOriginalTableName())) {
                Long columnValue = (Long) row.get(compareColumnName);
                if (licenseId.longValue() == columnValue.longValue()) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Handles every SoftwareLicenses row of the DataObject in turn. A license counts as a CAL when
     * a ClientAccessLicense row with its id is in the same DataObject, or when its type tracks by
     * "CAL" and LICENSETYPEID did not change in this operation. Inserts go to
     * handleAddSoftwareLicenses, except renewals, which become an update of the license they
     * renew. Updates and deletes go to their own handlers. Any exception is logged and ends the
     * loop, so later rows stay unprocessed.
     */
    public void handleLicenseChanges(DataObject dObj) {
        try {
            if (dObj.containsTable("SoftwareLicenses")) {
                Iterator it = dObj.getRows("SoftwareLicenses");
                Row row = null;
                Row resourceRow = null;
                Row orgLicenseRow = null;
                Row calRow = null;
                Row licenseSiteRow = null;

                while (it.hasNext()) {
                    row = (Row) it.next();
                    Long licenseId = (Long) row.get("RESOURCEID");

                    calRow = dObj.getRow("ClientAccessLicense", new Criteria(Column.getColumn("ClientAccessLicense", "LICENSEID"), licenseId, QueryConstants.EQUAL));
                    boolean isCAL = false;
                    if (calRow != null) {
                        isCAL = true;
                    } else {
                        // A type that has just changed into a CAL type leaves isCAL false here;
                        // handleUpdateSoftwareLicenses detects the type change itself and runs a
                        // second time as a CAL.
                        String trackBy = new SoftwareUtil().getTrackBy((Long) row.get("LICENSETYPEID"));
                        if ("CAL".equals(trackBy)) {
                            if (((Long) row.get("LICENSETYPEID")).longValue() == ((Long) row.getOriginalValue("LICENSETYPEID")).longValue()) {
                                isCAL = true;
                            }
                        }
                    }

                    resourceRow = dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
                    // Without an OrganizationLicenses table orgLicenseRow stays null, which the
                    // handlers read as a license that is not organization-wide.
                    if (dObj.containsTable("OrganizationLicenses")) {
                        orgLicenseRow = dObj.getRow("OrganizationLicenses", new Criteria(Column.getColumn("OrganizationLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
                    }

                    // operation index: 1 = insert, 2 = update, 3 = delete
                    if (row.getOperationIndex() == 1) {

                        // A renewal is not counted as a new purchase: the license it renews is
                        // loaded with the renewal's INSTALLATIONSCOUNT and passed to the update
                        // handler, which compares current and original counts.
                        if (((Boolean) row.get("ISRENEWED")).booleanValue()) {
                            Row oldLicenseRow = getRenewedFromLicenseRow(row);

                            handleUpdateSoftwareLicenses(oldLicenseRow, resourceRow, orgLicenseRow, isCAL);
                        } else {
                            handleAddSoftwareLicenses(row, resourceRow, orgLicenseRow, isCAL);
                        }

                    } else if (row.getOperationIndex() == 2) {
                        handleUpdateSoftwareLicenses(row, resourceRow, orgLicenseRow, isCAL);
                    } else if (row.getOperationIndex() == 3) {
                        handleDeleteSoftwareLicenses(row, resourceRow, orgLicenseRow, isCAL);
                    }
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, exp.getMessage(), exp);
        }
    }

    /**
     * Loads the license that rowObj renews, found through LicenseRenewalHistory, and puts the
     * renewal's INSTALLATIONSCOUNT on it. The change is made only on the fetched DataObject; this
     * method writes nothing to the database. When no base license row is found, the renewal row
     * itself is returned.
     */
    private Row getRenewedFromLicenseRow(Row rowObj) throws Exception {
        DataObject dObject = new SoftwareLicenseRepository().getBasicSoftwareLicenseDetails(getRenewedFromLicenseId((Long) rowObj.get("RESOURCEID")));
        if (dObject.containsTable("SoftwareLicenses")) {
            Row oldLicenseRow = dObject.getFirstRow("SoftwareLicenses");
            Long previousLicenseCount = (Long) oldLicenseRow.get("INSTALLATIONSCOUNT");
            Long latestLicenseCount = (Long) rowObj.get("INSTALLATIONSCOUNT");

            oldLicenseRow.set("INSTALLATIONSCOUNT", latestLicenseCount);
            dObject.updateRow(oldLicenseRow);
            return oldLicenseRow;
        }
        return rowObj;
    }

    /**
     * Returns BASELICENSEID of the first LicenseRenewalHistory row whose RENEWEDLICENSEID is
     * licenseId, or null when the license is not a renewal.
     */
    private Long getRenewedFromLicenseId(Long licenseId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("LicenseRenewalHistory"));
        sql.addSelectColumn(Column.getColumn("LicenseRenewalHistory", "HISTORYID"));
        sql.addSelectColumn(Column.getColumn("LicenseRenewalHistory", "BASELICENSEID"));
        sql.setCriteria(new Criteria(Column.getColumn("LicenseRenewalHistory", "RENEWEDLICENSEID"), licenseId, QueryConstants.EQUAL));

        DataObject dObject = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        if (dObject.containsTable("LicenseRenewalHistory")) {
            return (Long) dObject.getFirstRow("LicenseRenewalHistory").get("BASELICENSEID");
        }
        return null;
    }

    /**
     * Adds a newly inserted license to the compliance figures. The software comes from the
     * license's component, and the site from the Resources row with a fallback lookup by license
     * id. CAL licenses change CALCOUNT. Other licenses change PURCHASED and AVAILABLE: downgrade
     * licenses are ignored, and upgrade licenses first recompute the base software's figures.
     * resourceRow must not be null, since its COMPONENTID is read first.
     */
    public void handleAddSoftwareLicenses(Row licenseRow, Row resourceRow, Row orgLicenseRow, boolean isCAL) throws Exception {
        Long componentId = (Long) resourceRow.get("COMPONENTID");
        Long softwareId = getSoftwareId(componentId);
        Long licenseId = null;
        if (resourceRow != null) {
            licenseId = (Long) resourceRow.get("RESOURCEID");
        } else if (licenseRow != null) {
            licenseId = (Long) licenseRow.get("RESOURCEID");
        }
        
       

        Long siteId = null;
        // SITEID comes from the row when it is set. Otherwise Resources is queried by license id,
        // which can still give null for a license with no site.
        if(resourceRow.get("SITEID") != null){
            siteId = (Long) resourceRow.get("SITEID");
            if(siteId == null && orgLicenseRow == null){
                siteId = getSiteId(licenseId);
            }
        }else{
            siteId = getSiteId(licenseId);
        }
        
        if (isCAL && softwareId != null) {
            String licenseOptionName = new SoftwareUtil().getLicenseOptionName((Long) licenseRow.get("LICENSEOPTIONID"));
            // A "Per Processor" CAL sets CALCOUNT to -1 (unlimited) on the overall and site rows.
            // Any other option adds the license's INSTALLATIONSCOUNT to CALCOUNT.
            if ("Per Processor".equals(licenseOptionName)) {
                updateComplianceForUnlimitedCAL(softwareId, siteId);
            } else {
                updateComplianceForAddCALLicense(softwareId, resourceRow, licenseRow, orgLicenseRow);
            }
        } else if (!isCAL && softwareId != null) {

            Boolean isUpgradeLicense = (Boolean) licenseRow.get("ISUPGRADELICENSE");
            Boolean isDowngradeLicense = (Boolean) licenseRow.get("ISDOWNGRADELICENSE");

            Long baseLicenseId = null;
            // Downgrade licenses add nothing to purchases here, and getPurchasedAndAvailableCount
            // also leaves them out of its sums.
            if (isDowngradeLicense) {
                return;
            }
            // For an upgrade, the base software's overall and site figures are recomputed from its
            // stored licenses through getPurchasedAndAvailableCount. allocatedToOtherSW is passed
            // as 0, and updateComplianceDetails subtracts it from the stored
            // ALLOCATEDTODOWNGRADESW, so that column keeps its value.
            if (isUpgradeLicense) {//For upgrade
                DataObject baseSWDetails = getBaseLicenseForUpgrade(licenseId);
                Long baseSoftwareId = null;
                if (baseSWDetails.containsTable("SoftwareLicenses")) {
                    Row baselinceRow = baseSWDetails.getFirstRow("SoftwareLicenses");
                    baseLicenseId = (Long) baselinceRow.get("RESOURCEID");
                }

                if (baseSWDetails.containsTable("ComponentDefinitionSoftware")) {
                    Row basesoftwareRow = baseSWDetails.getFirstRow("ComponentDefinitionSoftware");
                    baseSoftwareId = (Long) basesoftwareRow.get("SOFTWAREID");
                }
                if (baseSoftwareId != null && baseLicenseId != null) {
                    Map data = getPurchasedAndAvailableCount(null, baseSoftwareId, true);
                    Long purchasedCount = (Long) data.get("PURCHASED");
                    // A PURCHASED of -1 means the base software holds an unlimited license, so its
                    // figures are left as they are.
                    if(purchasedCount != -1){
                        Long allocatedToOtherSW = 0L;
                        updateComplianceDetails(baseSoftwareId, purchasedCount, (Long) data.get("AVAILABLE"), allocatedToOtherSW);

                        // A limited upgrade license with a site recomputes only that site's row of
                        // the base software.
                        if (siteId != null && licenseRow.get("INSTALLATIONSCOUNT") != null) {
                            data = getPurchasedAndAvailableCount(siteId, baseSoftwareId, true);
                            updateSoftwareSiteCompliance(siteId, baseSoftwareId, (Long) data.get("PURCHASED"), (Long) data.get("AVAILABLE"), allocatedToOtherSW);
                        }
                        // An unlimited upgrade license zeroes the base software's row with no
                        // site, then recomputes the row of every active site.
                        if(licenseRow.get("INSTALLATIONSCOUNT") == null){
                            updateSoftwareSiteCompliance(null, baseSoftwareId, 0L, 0L, 0L);
                            Map allsites = ServiceDeskUtil.getInstance().getAllActiveSites();
                            Long tempSiteId = null;
                            Iterator it = allsites.keySet().iterator();
                            while(it.hasNext()){
                                tempSiteId = (Long) it.next();
                                data = getPurchasedAndAvailableCount(tempSiteId, baseSoftwareId, true);
                                updateSoftwareSiteCompliance(tempSiteId, baseSoftwareId, (Long) data.get("PURCHASED"), (Long) data.get("AVAILABLE"), 0L);
                            }
                        }
                    }
                    }
                }
            // The license's own software then gets either the unlimited marking (PURCHASED -1) or
            // INSTALLATIONSCOUNT added to its purchased and available counts.
            if(licenseRow.get("INSTALLATIONSCOUNT") == null){//For Infinite license case
               updateUnlimitedInstallationPurchase(softwareId);
            }else{
                updateLicensePurchaseCount(siteId, softwareId, baseLicenseId, (Long) licenseRow.get("INSTALLATIONSCOUNT"));
            }
            
        } else {
            // Reached when the component maps to no software; the license then changes no
            // compliance figure.
            logger.log(Level.INFO, "No software found for the product [ {0} ]", new Object[]{resourceRow.get("COMPONENTID")});
        }

    }
        
        
        /**
         * Marks the software's CAL purchases as unlimited: CALCOUNT -1 on the overall row, and on
         * the site rows through set mode (isPurchasedCalulated true), so -1 replaces the stored
         * count instead of being added to it.
         */
        private void updateComplianceForUnlimitedCAL(Long softwareId, Long siteId) throws Exception{
                UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
                update.setUpdateColumn("CALCOUNT", -1L);
                ResourcesUtil.getInstance().getPersistenceLite().update(update);
                updateComplianceBySiteForCALChange(siteId, softwareId, -1L, true);

                
        }
                /**
                 * An unlimited installation license makes the software compliant everywhere. The
                 * overall row gets PURCHASED -1 and AVAILABLE 0. Every site row of the software
                 * gets TOTALSITELICENSES -1 and AVAILABLE 0, since the second update filters by
                 * software only.
                 */
                private void updateUnlimitedInstallationPurchase(Long softwareId) throws Exception{
                    UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                    update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
                    update.setUpdateColumn("SWCOMPLIANCETYPEID", getCompliantId());
                    update.setUpdateColumn("PURCHASED",-1L);
                    update.setUpdateColumn("AVAILABLE",0L);
                    ResourcesUtil.getInstance().getPersistenceLite().update(update);
                    update = new UpdateQueryImpl("SWComplianceBySite");
                    Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
                    update.setCriteria(cri);
                    update.setUpdateColumn("SWCOMPLIANCETYPEID", getCompliantId());
                    update.setUpdateColumn("TOTALSITELICENSES",-1L);
                    update.setUpdateColumn("AVAILABLE", 0L);
                    ResourcesUtil.getInstance().getPersistenceLite().update(update);
            }

    // Edit CAL License
    private void updateComplianceForEditCALLicense(Long softwareID, Long modifiedLicenseCount, Long licenseId) throws Exception {
        // Applies the change of one CAL license's count as a delta. For example CALCOUNT 20 with a
        // license raised from 5 to 8 becomes 23, while an unlimited -1 stays. The same delta is
        // added to the row of the license's site when it has one; unsited licenses change only the
        // overall row.
        Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareID, QueryConstants.EQUAL);
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);
        if (dObj.containsTable("SWComplianceDetails")) {
            Long totalPurchasedCount = (Long) dObj.getFirstValue("SWComplianceDetails", "CALCOUNT");
            if (totalPurchasedCount != -1) {
                totalPurchasedCount = totalPurchasedCount + modifiedLicenseCount;
            }
            UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
            update.setCriteria(cri);
            update.setUpdateColumn("CALCOUNT", totalPurchasedCount);
            ResourcesUtil.getInstance().getPersistenceLite().update(update);
            Long siteId = getSiteId(licenseId);
            if (siteId != null) {
                updateComplianceBySiteForCALChange(siteId, softwareID, modifiedLicenseCount);
            }
        }
    }

    
    // Edit Install License
    private void updateComplianceForEditLicense(Long softwareID, Long modifiedLicenseCount, Long licenseId) throws Exception {
        // Applies a count change of one installation license as a delta to PURCHASED and
        // AVAILABLE; for example 10 and 4 with a license raised from 5 to 8 become 13 and 7, and
        // an unlimited -1 is left alone. siteId -1 makes updateSoftwareComplianceType write the
        // overall row. The same delta then goes to the license's site row, which
        // updateComplianceBySiteForLicenseChange skips when the license has no site.
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareID, QueryConstants.EQUAL));
        if (dObj.containsTable("SWComplianceDetails")) {
            Long installed = (Long) dObj.getFirstValue("SWComplianceDetails", "INSTALLED");
            Long purchased = (Long) dObj.getFirstValue("SWComplianceDetails", "PURCHASED");
            Long allocated = (Long) dObj.getFirstValue("SWComplianceDetails", "ALLOCATED");
            Long availabe = (Long) dObj.getFirstValue("SWComplianceDetails", "AVAILABLE");
            Long allocatedToOtherSW = (Long) dObj.getFirstValue("SWComplianceDetails", "ALLOCATEDTODOWNGRADESW");

            if (purchased != -1) {
                purchased = purchased + modifiedLicenseCount;
                availabe = availabe + modifiedLicenseCount;
            }
            updateSoftwareComplianceType(-1L, softwareID, purchased, installed, allocated, allocatedToOtherSW, null, null, null, availabe);
            updateComplianceBySiteForLicenseChange(getSiteId(licenseId), softwareID, modifiedLicenseCount);
        }
    }

    
    // CAL Installation Insert Flow
    private void updateComplianceForAddCALLicense(Long softwareID, Row resourceRow, Row licenseRow, Row orgLicenseRow) throws Exception {
        // Adds a new limited CAL license to CALCOUNT; when CALCOUNT is already -1 nothing changes
        // at all. The site row is updated only for licenses that are not organization-wide, with
        // the site looked up from the license's own resource id.
        Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareID, QueryConstants.EQUAL);
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);
        if (dObj.containsTable("SWComplianceDetails")) {
            Long caCount = (Long) dObj.getFirstValue("SWComplianceDetails", "CALCOUNT");
            if (caCount != -1l) {
                caCount = caCount + (Long) licenseRow.get("INSTALLATIONSCOUNT");
                UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                update.setCriteria(cri);
                update.setUpdateColumn("CALCOUNT", caCount);
                ResourcesUtil.getInstance().getPersistenceLite().update(update);
                if (orgLicenseRow == null) {
                    Long workstationId = (Long) resourceRow.get("RESOURCEID");
                    Long siteId = getSiteId(workstationId);
                    updateComplianceBySiteForCALChange(siteId, softwareID, (Long) licenseRow.get("INSTALLATIONSCOUNT"));
                }
            }
        }
    }

    
    /**
     * Inserts a new SWComplianceBySite row for a software and site, with a null purchase count
     * taken as -1. For a positive site and a nonzero count the row gets TOTALSITELICENSES and, if
     * calculation is enabled, a type: over licensed when limited and available is null or nonzero,
     * else compliant. AVAILABLE is then set again to purchasedCount after that choice. A null site
     * with an unlimited count becomes a compliant row with AVAILABLE 0 and TOTALSITELICENSES -1.
     * Any other case inserts only SOFTWAREID and SITEID.
     */
    private void addSiteCompliance(Long siteId, Long softwareID, Long purchasedCount, Long available) throws Exception {
        purchasedCount = (purchasedCount == null) ? -1 : purchasedCount;
        DataObject siteObj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
        Row siteRow = new Row("SWComplianceBySite");
        siteRow.set("SOFTWAREID", softwareID);
        siteRow.set("SITEID", siteId);
        if (siteId != null && siteId > 0l && purchasedCount != null && purchasedCount != 0) {
            siteRow.set("TOTALSITELICENSES", purchasedCount);
            if (available != null) {
                siteRow.set("AVAILABLE", available);
            }
            if (CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareID)) {
                if (purchasedCount != -1 && (available == null || available != 0)) {
                    siteRow.set("SWCOMPLIANCETYPEID", getOverLicenseId());
                } else {
                    siteRow.set("SWCOMPLIANCETYPEID", getCompliantId());
                }
            }
            siteRow.set("AVAILABLE", purchasedCount);
        } else if (siteId == null && purchasedCount == -1) {
            siteRow.set("AVAILABLE", 0l);
            siteRow.set("TOTALSITELICENSES", -1l);
            if (CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareID)) {
                siteRow.set("SWCOMPLIANCETYPEID", getCompliantId());
            }
        }
        siteObj.addRow(siteRow);
        ResourcesUtil.getInstance().getPersistenceLite().add(siteObj);
    }

    /**
     * Reads the overall row only when PURCHASED is not -1, so for unlimited software the result is
     * empty and updateLicensePurchaseCount changes nothing.
     */
    private DataObject getComplianceRow(Long softwareId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "PURCHASED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "AVAILABLE"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "ALLOCATEDTODOWNGRADESW"));
        Criteria criteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SWComplianceDetails", "PURCHASED"), ((long) -1), QueryConstants.NOT_EQUAL);
        sql.setCriteria(criteria);
        return ResourcesUtil.getInstance().getPersistenceLite().get(sql);
    }

    
    /**
     * Reads the row of one software and site; an empty result makes updateLicensePurchaseCount
     * insert a new site row.
     */
    private DataObject getSiteComplianceRow(Long softwareId, Long siteId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "AVAILABLE"));
        Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        return ResourcesUtil.getInstance().getPersistenceLite().get(sql);
    }

    /**
     * Adds a new limited license count to the software's figures. PURCHASED gains the count and
     * AVAILABLE gains the count floored at 0; for example PURCHASED 10 and AVAILABLE 3 with a new
     * license of 5 become 15 and 8. Software with unlimited purchases is skipped, because
     * getComplianceRow returns nothing for it. The same addition is then made on the site row, or
     * a site row is created when none exists.
     */
    private void updateLicensePurchaseCount(Long siteId, Long softwareId, Long baseLicenseId, Long purchasedCount) throws Exception {

        try {
            Long available = purchasedCount;
            available = (available < 0) ? 0 : available;
            DataObject dObject = getComplianceRow(softwareId);
            if (dObject.containsTable("SWComplianceDetails")) {
                Row complianceRow = dObject.getFirstRow("SWComplianceDetails");
                Long purchased = (Long) complianceRow.get("PURCHASED");
                Long existingAvailable = (Long) complianceRow.get("AVAILABLE");
                complianceRow.set("PURCHASED", purchased + purchasedCount);
                complianceRow.set("AVAILABLE", existingAvailable + available);
                dObject.updateRow(complianceRow);
                ResourcesUtil.getInstance().getPersistenceLite().update(dObject);

                // With calculation enabled, the type becomes over licensed only on rows where
                // licenses were bought and nothing is installed, or where allocations match
                // installations and licenses are still available. A row matching neither keeps its
                // type.
                UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                if (CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
                    update.setUpdateColumn("SWCOMPLIANCETYPEID", getOverLicenseId());
                }
                Criteria firstCriteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
                Criteria secondCriteria = new Criteria(Column.getColumn("SWComplianceDetails", "PURCHASED"), ((long) 0), QueryConstants.GREATER_THAN);
                secondCriteria = secondCriteria.and(Column.getColumn("SWComplianceDetails", "INSTALLED"), ((long) 0), QueryConstants.EQUAL);
                Criteria thirdCriteria = new Criteria(Column.getColumn("SWComplianceDetails", "ALLOCATED"), Column.getColumn("SWComplianceDetails", "INSTALLED"), QueryConstants.EQUAL);
                thirdCriteria = thirdCriteria.and(Column.getColumn("SWComplianceDetails", "AVAILABLE"), ((long) 0), QueryConstants.GREATER_THAN);
                secondCriteria = secondCriteria.or(thirdCriteria);
                firstCriteria = firstCriteria.and(secondCriteria);
                update.setCriteria(firstCriteria);
                ResourcesUtil.getInstance().getPersistenceLite().update(update);

                /*
                *To update ComplianceStatus at SiteLevel
                */

                if (siteId != null && siteId == -1) {
                    // -1 stands for no site here and becomes null, which skips the site step.
                    siteId = null;
                }
                if (siteId != null) {
                    dObject = getSiteComplianceRow(softwareId, siteId);
                    if (dObject.containsTable("SWComplianceBySite")) {
                        Row siteComplianceRow = dObject.getFirstRow("SWComplianceBySite");
                        purchased = (Long) siteComplianceRow.get("TOTALSITELICENSES");
                        existingAvailable = (Long) siteComplianceRow.get("AVAILABLE");
                        // A site row whose total is unlimited (-1) or missing is left alone.
                        if (purchased != null && purchased != -1l) {
                            siteComplianceRow.set("TOTALSITELICENSES", purchased + purchasedCount);
                            siteComplianceRow.set("AVAILABLE", existingAvailable + available);

                            dObject.updateRow(siteComplianceRow);
                            ResourcesUtil.getInstance().getPersistenceLite().update(dObject);

                            update = new UpdateQueryImpl("SWComplianceBySite");
                            if (CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
                                update.setUpdateColumn("SWCOMPLIANCETYPEID", getOverLicenseId());
                            }
                            firstCriteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
                            firstCriteria = firstCriteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
                            secondCriteria = new Criteria(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"), ((long) 0), QueryConstants.GREATER_THAN);
                            secondCriteria = secondCriteria.and(Column.getColumn("SWComplianceBySite", "INSTALLED"), ((long) 0), QueryConstants.EQUAL);
                            thirdCriteria = new Criteria(Column.getColumn("SWComplianceBySite", "ALLOCATED"), Column.getColumn("SWComplianceBySite", "INSTALLED"), QueryConstants.EQUAL);
                            thirdCriteria = thirdCriteria.and(Column.getColumn("SWComplianceBySite", "AVAILABLE"), ((long) 0), QueryConstants.GREATER_THAN);
                            secondCriteria = secondCriteria.or(thirdCriteria);
                            firstCriteria = firstCriteria.and(secondCriteria);
                            update.setCriteria(firstCriteria);
                            ResourcesUtil.getInstance().getPersistenceLite().update(update);
                        }
                    } else {
                        //There is no row inserted for the site for the particular software. So make an entry for new site
                        addSiteCompliance(siteId, softwareId, purchasedCount, available);
                    }
                }

            }
        } catch (Exception e) {
            // The catch only rethrows, so any failure reaches the caller unchanged.
            throw e;
        }
    }

    /**
     * Add mode: calCount is added to the stored site CALCOUNT.
     */
    public void updateComplianceBySiteForCALChange(Long siteID, Long softwareID, Long calCount) throws Exception {
        updateComplianceBySiteForCALChange(siteID, softwareID, calCount, false);
    }

    // CAL Purchase Flow
    public void updateComplianceBySiteForCALChange(Long siteId, Long softwareID, Long calCount, Boolean isPurchasedCalulated) throws Exception {

        // Sets or adjusts a site's CAL count. A site of -1 means no site and a null calCount means
        // -1. For a positive site with a row, calCount is added to CALCOUNT in add mode (a stored
        // -1 stays) or replaces it in set mode, and 0 always gives 0; for example a stored 8 plus
        // 4 gives 12. A positive site without a row gets a new one. Any other site touches only
        // rows with no site, or every row of the software when calCount is -1.
        if (siteId != null && siteId == -1) {
            siteId = null;
        }

        calCount = (calCount == null) ? -1 : calCount;
        if (siteId != null && siteId > 0l) {
            Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareID, QueryConstants.EQUAL);
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
            DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", cri);
            if (dObj.containsTable("SWComplianceBySite")) {
                dObj.getRow("SWComplianceBySite");
                Long totalPurchasedCount = (Long) dObj.getFirstValue("SWComplianceBySite", "CALCOUNT");
                if (!isPurchasedCalulated) {
                    if (totalPurchasedCount != -1) {
                        totalPurchasedCount = totalPurchasedCount + calCount;
                    }
                } else {
                    totalPurchasedCount = calCount;
                }
                if (calCount == 0) {
                    totalPurchasedCount = 0l;
                }
                UpdateQuery update = new UpdateQueryImpl("SWComplianceBySite");
                cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareID, QueryConstants.EQUAL);
                // siteId is positive in this branch, so only the total matters: a total of -1
                // drops the site filter and writes -1 on every site row of the software.
                if ((siteId == null || siteId > 0l) && totalPurchasedCount != -1) {
                    cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
                }
                update.setCriteria(cri);
                update.setUpdateColumn("CALCOUNT", totalPurchasedCount);
                ResourcesUtil.getInstance().getPersistenceLite().update(update);
            } else {
                // A new site row takes CALCOUNT -1 when the overall row already has an unlimited
                // CAL. It is marked compliant with TOTALSITELICENSES -1 when an unlimited
                // installation license exists.
                DataObject siteObj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
                Row siteRow = new Row("SWComplianceBySite");
                siteRow.set("SOFTWAREID", softwareID);
                siteRow.set("SITEID", siteId);
                if (isPerProcessorCALPurchased(softwareID)) {
                    siteRow.set("CALCOUNT", -1L);
                } else {
                    siteRow.set("CALCOUNT", calCount);
                }
                if(new SoftwareRepository().isUnlimitedInstallationPurchased(softwareID)){
                    siteRow.set("TOTALSITELICENSES", -1L);
                    siteRow.set("SWCOMPLIANCETYPEID", getCompliantId());
                }
                siteObj.addRow(siteRow);
                ResourcesUtil.getInstance().getPersistenceLite().add(siteObj);
            }
        } else {
            // With no positive site, a count of -1 writes unlimited on every site row of the
            // software. Any other count sets only the row with no site to 0, and in add mode only
            // when that row is not already -1.
            UpdateQuery update = new UpdateQueryImpl("SWComplianceBySite");
            Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareID, QueryConstants.EQUAL);
            if (calCount != -1) {
                cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, QueryConstants.EQUAL);
                if (!isPurchasedCalulated) {
                    cri = cri.and(Column.getColumn("SWComplianceBySite", "CALCOUNT"), -1L, QueryConstants.NOT_EQUAL);
                }
            }
            update.setCriteria(cri);
            if (calCount == -1) {
                update.setUpdateColumn("CALCOUNT", -1l);
            } else {
                update.setUpdateColumn("CALCOUNT", 0l);
            }
            ResourcesUtil.getInstance().getPersistenceLite().update(update);
        }

    }

    /**
     * True when the software's overall row has CALCOUNT -1, the value
     * updateComplianceForUnlimitedCAL writes for per-processor or unlimited CALs.
     */
    private boolean isPerProcessorCALPurchased(Long softwareID) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareID, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("SWComplianceDetails", "CALCOUNT"), -1l, QueryConstants.EQUAL);
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);
        if (dObj.containsTable("SWComplianceDetails")) {
            return true;
        }
        return false;
    }

    /**
     * Delegates with no explicit available count.
     */
    private void updateComplianceBySiteForLicenseChange(Long siteId, Long softwareID, Long purchasedCount) throws Exception {
        updateComplianceBySiteForLicenseChange(siteId, softwareID, purchasedCount, null);
    }

    /**
     * Adds purchasedCount to one positive site's license totals and recomputes its type; a null or
     * non-positive site is ignored. An existing row gains the count on TOTALSITELICENSES and
     * AVAILABLE unless its total is -1; for example 6 and 2 with +4 become 10 and 6, and a count
     * of 0 forces the total to 0. With no row, a nonzero count creates one with both totals equal
     * to the count, typed over licensed, or compliant for -1, when calculation is enabled.
     */
    private void updateComplianceBySiteForLicenseChange(Long siteId, Long softwareID, Long purchasedCount, Long availableCount) throws Exception {
        if (siteId != null && siteId > 0l) {

            purchasedCount = (purchasedCount == null) ? 0 : purchasedCount;
            Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareID, QueryConstants.EQUAL);
            DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", cri);
            if (dObj.containsTable("SWComplianceBySite")) {
                dObj.getRow("SWComplianceBySite");
                Long installed = (Long) dObj.getFirstValue("SWComplianceBySite", "INSTALLED");
                Long purchased = (Long) dObj.getFirstValue("SWComplianceBySite", "TOTALSITELICENSES");
                Long allocated = (Long) dObj.getFirstValue("SWComplianceBySite", "ALLOCATED");
                Long available = (Long) dObj.getFirstValue("SWComplianceBySite", "AVAILABLE");
                Long allocatedToOtherSW = (Long) dObj.getFirstValue("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW");
                if (purchased != -1) {
                    purchased = purchased + purchasedCount;
                    available = available + purchasedCount;
                }
                if (purchasedCount == 0) {
                    purchased = 0l;
                }
                if (siteId != null && siteId == -1) {
                    siteId = null;
                }
                updateSoftwareComplianceType(siteId, softwareID, purchased, installed, allocated, allocatedToOtherSW, null, null, null, available);
            } else if (purchasedCount != null && purchasedCount != 0) {
                Long complianceType = getOverLicenseId();
                if (purchasedCount == -1) {
                    complianceType = getCompliantId();
                }
                DataObject siteObj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
                Row siteRow = new Row("SWComplianceBySite");
                siteRow.set("SOFTWAREID", softwareID);
                siteRow.set("SITEID", siteId);
                siteRow.set("TOTALSITELICENSES", purchasedCount);
                siteRow.set("AVAILABLE", purchasedCount);
                if (CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareID)) {
                    siteRow.set("SWCOMPLIANCETYPEID", complianceType);
                }
                siteObj.addRow(siteRow);
                ResourcesUtil.getInstance().getPersistenceLite().add(siteObj);
            }
        }

    }

    /**
     * Moves one installation into or out of a site row; a site of -1 selects the row with no site.
     * updateInstalled true adds one installation, one usage count of its usage type, and one
     * allocation when licenseId is given; false removes them, never going below 0. On a licensed
     * removal, AVAILABLE is passed on unchanged for a downgrade or unsited license and one higher
     * otherwise; in all other cases null is passed and updateSoftwareComplianceType works it out.
     * Without an existing row, only an installation creates one.
     */
    public void updateSiteComplianceForInstallChanges(Long siteId, Long softwareId, Long resourceId, Long licenseId, Row usageTypeRow, Boolean updateInstalled) throws Exception {
    	if(siteId!=null && siteId==-1){
			siteId = null;
		}
        Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", cri);
        if (dObj.containsTable("SWComplianceBySite")) {
            Row row = dObj.getRow("SWComplianceBySite");
            Long installed = (Long) dObj.getFirstValue("SWComplianceBySite", "INSTALLED");
            Long purchased = (Long) dObj.getFirstValue("SWComplianceBySite", "TOTALSITELICENSES");
            Long allocated = (Long) dObj.getFirstValue("SWComplianceBySite", "ALLOCATED");
            Long allocatedToOtherSW = (Long) dObj.getFirstValue("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW");
			Long existingAvailable = (Long) dObj.getFirstValue("SWComplianceBySite", "AVAILABLE");
            Long frequentlyUsedCount = (Long) row.get("FREQUENTLYUSED");
            Long rarelyUsedCount = (Long) row.get("RARELYUSED");
            Long occasionallyUsedCount = (Long) row.get("OCCASIONALLYUSED");
            // The usage type name of the installation decides which of the three usage counters
            // moves; any other name moves none.
            if (usageTypeRow != null) {
                String swUsage = SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeName(usageTypeRow.getLong("SOFTWAREUSAGETYPEID"));
                if ("Frequently".equalsIgnoreCase(swUsage)) {
                    if(updateInstalled){
                        frequentlyUsedCount ++;
                    }
                    else if(frequentlyUsedCount>0){
                        frequentlyUsedCount--;
                    }
                } else if ("Occasionally".equals(swUsage)) {
                    if(updateInstalled){
                        occasionallyUsedCount ++;
                    }
                    else if(occasionallyUsedCount>0){
                        occasionallyUsedCount--;
                    }
                } else if ("Rarely".equals(swUsage)) {
                    if(updateInstalled){
                        rarelyUsedCount ++;
                    }
                    else if(rarelyUsedCount>0){
                        rarelyUsedCount--;
                    }
                }
            }
            // A null updateInstalled leaves installed and allocated unchanged.
            if (updateInstalled != null) {
                if (updateInstalled) {
                    installed ++;
                } else if(installed > 0){
                    installed --;
                }
                if(licenseId != null){
                    if(updateInstalled) {
                        allocated ++;
                    }
                    else if(allocated > 0){
                        allocated --;
                    }
                }
            }
			if(siteId!=null && siteId == -1){
				siteId =  null;
			}
			// Example: removing a licensed installation from a site row showing AVAILABLE 2, with
			// a non-downgrade license that has a site, passes 3.
			Long availableLicenseForSite = null;
			if(updateInstalled != null && !updateInstalled && licenseId != null) {
				Long licenseSiteID = getSiteId(licenseId);
				if(licenseSiteID != null) {
					DataObject tmpObj = getLicenseDetails(licenseId);
					if(tmpObj.containsTable("SoftwareLicenses")) {
						Boolean downgrade = (Boolean) tmpObj.getRow("SoftwareLicenses").get("ISDOWNGRADELICENSE");
						if(downgrade) {
							availableLicenseForSite = existingAvailable;
						}
						else {
							availableLicenseForSite = existingAvailable + 1;
						}
					}
				}
				else {
					availableLicenseForSite = existingAvailable;
				}
			}
            updateSoftwareComplianceType(siteId, softwareId, purchased, installed, allocated, allocatedToOtherSW, frequentlyUsedCount, occasionallyUsedCount, rarelyUsedCount,availableLicenseForSite);
        } else {
            // With no row for this site, a new one is built only for an installation: installed 1,
            // plus allocated 1 and compliant when a license is given, otherwise under licensed. A
            // removal with no row writes nothing.
            Long complianceType = getViolatedId();
            Long installed = 0L;
            Long allocated = 0L;
            if (updateInstalled) {
                installed ++;
            }
            if(licenseId != null){
                if(updateInstalled) {
                    allocated ++;
                    complianceType = getCompliantId();
                }
                else if(allocated > 0){
                    allocated --;
                }
            }
			Long availableLicenseForSite = 0L;
			Long frequentlyUsedCount = 0L;
			Long rarelyUsedCount = 0L;
			Long occasionallyUsedCount = 0L;
			if (usageTypeRow != null && updateInstalled) {
				String swUsage = SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeName(usageTypeRow.getLong("SOFTWAREUSAGETYPEID"));
				if ("Frequently".equalsIgnoreCase(swUsage)) {
					frequentlyUsedCount ++;
				} else if ("Occasionally".equalsIgnoreCase(swUsage)) {
					occasionallyUsedCount ++;
				} else if ("Rarely".equalsIgnoreCase(swUsage)) {
					rarelyUsedCount ++;
				}
			}
			if(installed > 0) {
				DataObject siteObj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
				Row siteRow = new Row("SWComplianceBySite");
				siteRow.set("SOFTWAREID", softwareId);
				siteRow.set("SITEID", siteId);
				siteRow.set("INSTALLED", installed);
				siteRow.set("ALLOCATED", allocated);
				siteRow.set("FREQUENTLYUSED", frequentlyUsedCount);
				siteRow.set("RARELYUSED", rarelyUsedCount);
				siteRow.set("OCCASIONALLYUSED", occasionallyUsedCount);
				// An unlimited installation license makes the new row compliant with
				// TOTALSITELICENSES -1 whether or not calculation is enabled. Otherwise the chosen
				// type is set only when calculation is enabled. A software with an unlimited CAL
				// also gets CALCOUNT -1 on the new row.
				if (new SoftwareRepository().isUnlimitedInstallationPurchased(softwareId)) {
					siteRow.set("TOTALSITELICENSES", -1L);
					siteRow.set("SWCOMPLIANCETYPEID", getCompliantId());
				} else if (CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
					siteRow.set("SWCOMPLIANCETYPEID", complianceType);
				}
				if (isPerProcessorCALPurchased(softwareId)) {
					siteRow.set("CALCOUNT", -1L);
				}
				siteObj.addRow(siteRow);
				ResourcesUtil.getInstance().getPersistenceLite().add(siteObj);
			}
        }
    }

    
    /**
     * SITEID of the resource, or null when the resource has no row or no site.
     */
    public Long getSiteId(Long resourceID) throws Exception{
    	DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceID, QueryConstants.EQUAL));
    	if(dObj.containsTable("Resources")){
    		return dObj.getFirstValue("Resources", "SITEID") != null ? (Long)dObj.getFirstValue("Resources", "SITEID") : null;
    	}
    	return null;
    }

    
    
    /**
     * Recomputes the compliance type and writes the counts to one row. A null or positive siteId
     * selects SWComplianceBySite, where null means the row with no site; any other value, such as
     * -1, selects SWComplianceDetails. The type is written only when one was chosen and
     * calculation is enabled. Usage counts that are null or negative are left as stored.
     */
    public void updateSoftwareComplianceType(Long siteId, Long softwareId, Long purchased, Long installed, Long allocated, Long allocatedToOtherSW, Long frequentlyUsedCount, Long occasionallyUsedCount, Long rarelyUsedCount,Long availableLicenseCount) throws Exception {
        Long complianceTypeId = null;
        String tableName = "SWComplianceDetails";
        if (siteId == null || siteId > 0) {
            tableName = "SWComplianceBySite";
        }
        // AVAILABLE is the explicit value when one is given. Otherwise it is purchased minus
        // allocations and allocations to downgrade software, when that is positive, for the
        // overall row or a positive site, else 0. Example: purchased 10, allocated 7 and
        // allocatedToOtherSW 1 give 2.
        Long available = 0L;
        if(availableLicenseCount != null) {
        	available = availableLicenseCount;
        }else if (purchased != null && purchased > (allocated + allocatedToOtherSW) && ("SWComplianceDetails".equals(tableName) || (siteId != null && siteId > 0))) {
            available = purchased - (allocated + allocatedToOtherSW);
        }
        // Limited purchases whose allocations differ from installations: fewer allocations than
        // installations is under licensed. More allocations is compliant when every purchased
        // license is allocated, over licensed otherwise. For example purchased 10, installed 8,
        // allocated 6 is under licensed, and purchased 10, installed 4, allocated 10 is compliant.
        if (purchased != null && purchased != -1 && (allocated == null || allocated.longValue() != installed.longValue())) {//Compliance//Violated//OverLicensed
            if (tableName.equals("SWComplianceBySite")) {
                if (allocated != null && allocated < installed) {
                    complianceTypeId = getViolatedId();
                } else if(allocated != null && allocated.longValue() == installed.longValue() && purchased > allocated ){
                	 complianceTypeId = getOverLicenseId();
                }else if( allocated != null && allocated.longValue() == installed.longValue()){
                	 complianceTypeId = getCompliantId();
                }else if (allocated > installed) {
                    if ((purchased - allocated) == 0) {
                        complianceTypeId = getCompliantId();
                    } else {
                        complianceTypeId = getOverLicenseId();
                    }
                }
            } else {

                  if (allocated != null && allocated < installed) {
                        complianceTypeId = getViolatedId();
                   } else if(allocated != null && allocated.longValue() == installed.longValue() && purchased > allocated ){
                   	  complianceTypeId = getOverLicenseId();
                   }else if( allocated != null && allocated.longValue() == installed.longValue()){
                   	  complianceTypeId = getCompliantId();
                   }else if (allocated > installed) {
                       if ((purchased - allocated) == 0) {
                           complianceTypeId = getCompliantId();
                       } else {
                           complianceTypeId =getOverLicenseId();
                       }
                   }

            }
        } else if ((purchased == null || purchased == -1) && installed == 0) {//unlimited or no compliance
            // Unlimited or unknown purchases with nothing installed are compliant.
            complianceTypeId = getCompliantId();
        } else {
            if ((purchased != null && purchased > 0 && installed == 0)) {
                complianceTypeId =  getOverLicenseId(); 
            } else if ((purchased != null && purchased > 0) && available > 0) {
                complianceTypeId =  getOverLicenseId(); 
            }
            else {
                complianceTypeId = getCompliantId();
            }
        }
        UpdateQuery update = new UpdateQueryImpl(tableName);
        Criteria cri = new Criteria(Column.getColumn(tableName, "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        // The site table also filters by SITEID, so only the row of that software and site is
        // written; the overall row is chosen by software alone.
        if(siteId == null || siteId > 0){
        	cri = cri.and(Column.getColumn(tableName, "SITEID"), siteId, QueryConstants.EQUAL);
		}
        update.setCriteria(cri);
        if (complianceTypeId != null && CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
            update.setUpdateColumn("SWCOMPLIANCETYPEID", complianceTypeId);
        }
        update.setUpdateColumn("INSTALLED", installed);
        // The purchase total goes to TOTALSITELICENSES for a positive site and to PURCHASED for
        // the overall row, with null stored as -1. The row with no site gets neither, and it gets
        // no AVAILABLE below either.
        if (siteId != null && siteId > 0) {
            update.setUpdateColumn("TOTALSITELICENSES", (purchased == null ? -1L : purchased.longValue()));
        } else if (tableName.equals("SWComplianceDetails")) {
            update.setUpdateColumn("PURCHASED", (purchased == null ? -1L : purchased.longValue()));
        }
        if (frequentlyUsedCount != null && frequentlyUsedCount >= 0) {
            update.setUpdateColumn("FREQUENTLYUSED", frequentlyUsedCount);
        }
        if (occasionallyUsedCount != null && occasionallyUsedCount >= 0) {
            update.setUpdateColumn("OCCASIONALLYUSED", occasionallyUsedCount);
        }
        if (rarelyUsedCount != null && rarelyUsedCount >= 0) {
            update.setUpdateColumn("RARELYUSED", rarelyUsedCount);
        }
        if (siteId != null && siteId > 0) {
            update.setUpdateColumn("AVAILABLE", available);
        } else if (tableName.equals("SWComplianceDetails")) {
            update.setUpdateColumn("AVAILABLE", available);
        }
        update.setUpdateColumn("ALLOCATED", allocated);
        ResourcesUtil.getInstance().getPersistenceLite().update(update);
    }

    
    /**
     * SOFTWAREID of the first ComponentDefinitionSoftware row of the component, or null when the
     * component maps to no software.
     */
    private Long getSoftwareId(Long componentId) throws Exception{
    	DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), componentId, QueryConstants.EQUAL));
    	Long softwareId = null;
    	if(dObj.containsTable("ComponentDefinitionSoftware")){
    		softwareId = (Long)dObj.getFirstValue("ComponentDefinitionSoftware", "SOFTWAREID");
    	}
    	return softwareId;
    }

   
    /**
     * Takes a deleted license out of the figures by recounting stored licenses rather than
     * subtracting its count; downgrade licenses are skipped. For a CAL, CALCOUNT is recounted for
     * the software; a limited CAL with a site then recounts that site, while an unlimited CAL
     * zeroes the row with no site and recounts every active site. A null recount (a CAL without a
     * count) becomes -1 and writes nothing. For other licenses, purchased and available are
     * recounted and passed to updateComplianceForDeleteLicense.
     */
    public void handleDeleteSoftwareLicenses(Row licenseRow, Row resourceRow, Row orgLicenseRow, boolean isCAL) throws Exception {
    	Boolean isDowngradeLicense = (Boolean) licenseRow.get("ISDOWNGRADELICENSE");
		if(isDowngradeLicense){
			return ;
		}
    	Long softwareId = getSoftwareId((Long)resourceRow.get("COMPONENTID"));
        if (isCAL && softwareId != null) {
        	DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
        	if(dObj.containsTable("SWComplianceDetails")) {
	            Long calCount = getPurchasedCALLicenseCount(null, softwareId);
	            calCount = calCount == null ? -1L : calCount;
	            if (calCount != -1) {
	            	UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
	            	update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
	            	update.setUpdateColumn("CALCOUNT", calCount);
	    			ResourcesUtil.getInstance().getPersistenceLite().update(update);
	    			Long siteId = null;
					if (resourceRow.get("SITEID") != null) {
						siteId = (Long) resourceRow.get("SITEID");
					}
					if (siteId != null && licenseRow.get("INSTALLATIONSCOUNT") != null) {
						calCount = getPurchasedCALLicenseCount(siteId, softwareId);
						update = new UpdateQueryImpl("SWComplianceBySite");
						Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
						cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
						update.setCriteria(cri);
						update.setUpdateColumn("CALCOUNT", calCount);
						ResourcesUtil.getInstance().getPersistenceLite().update(update);
					} else if (licenseRow.get("INSTALLATIONSCOUNT") == null) {
						update = new UpdateQueryImpl("SWComplianceBySite");
						Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
						cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, QueryConstants.EQUAL);
						update.setCriteria(cri);
						update.setUpdateColumn("CALCOUNT", 0L);
						ResourcesUtil.getInstance().getPersistenceLite().update(update);
						// For all Sites
						Map allsites = ServiceDeskUtil.getInstance().getAllActiveSites();
						Long tempSiteId = null;
						for (Iterator it=allsites.keySet().iterator(); it.hasNext();) {
							tempSiteId = (Long) it.next();
							calCount = getPurchasedCALLicenseCount(tempSiteId, softwareId);
							update = new UpdateQueryImpl("SWComplianceBySite");
							cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
							cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), tempSiteId, QueryConstants.EQUAL);
							update.setCriteria(cri);
							update.setUpdateColumn("CALCOUNT", calCount);
							ResourcesUtil.getInstance().getPersistenceLite().update(update);
						}
					}
	            
	            }
        	}
        }
        else if(!isCAL && softwareId != null){
        	// The recount is keyed on the license's component. The license counts as
        	// organization-wide when it has an OrganizationLicenses row or no site.
        	Map data = getPurchasedAndAvailableCount((Long)resourceRow.get("COMPONENTID"));
            Long purchased = (Long)data.get("PURCHASED");
            if(purchased != null){
            	Long siteId = null;
				if (resourceRow.get("SITEID") != null) {
					siteId = (Long) resourceRow.get("SITEID");
				}
				Boolean isCompanyWideLicense = Boolean.FALSE;
				if(orgLicenseRow != null || siteId == null) {
					isCompanyWideLicense = Boolean.TRUE;
				}
				updateComplianceForDeleteLicense(siteId,softwareId, purchased, (Long)data.get("AVAILABLE"), (Long)licenseRow.get("INSTALLATIONSCOUNT"), isCompanyWideLicense);
            }
        }

    }

	
	/**
	 * Writes the recounted totals to the overall row, then fixes site rows. An unlimited license
	 * that is organization-wide or unsited zeroes the row with no site and recounts every active
	 * site. Otherwise a license with a site takes its INSTALLATIONSCOUNT off that site's
	 * TOTALSITELICENSES and AVAILABLE, floored at 0, and the type is recomputed. For example 10
	 * and 4 minus a license of 5 give 5 and 0, and with 4 installed and allocated the row becomes
	 * over licensed, since 5 exceeds 4. A missing site row is recounted and inserted; an unsited
	 * limited license changes only the overall row.
	 */
	private void updateComplianceForDeleteLicense(Long siteId, Long softwareId, Long purchased, Long available, Long installationsAllowed, Boolean isCompanyWideLicense) throws Exception  {
		try{
			updateComplianceDetails(softwareId, purchased, available, 0l);
			if((isCompanyWideLicense || siteId == null) && installationsAllowed == null){
				updateSoftwareSiteCompliance(null, softwareId, 0L,0L, 0L);
				Iterator it = null;
				Map allsites= ServiceDeskUtil.getInstance().getAllActiveSites();
				Long tempSiteId= null;
				for(it=allsites.keySet().iterator();it.hasNext();){
					tempSiteId = (Long)it.next();
					Map data = getPurchasedAndAvailableCount(tempSiteId, softwareId, true);
					purchased = (Long) data.get("PURCHASED");
					updateSoftwareSiteCompliance(tempSiteId, softwareId, purchased, (Long) data.get("AVAILABLE"), 0l);
				}
			}else{
				if(siteId != null){
					Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
					criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
					DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", criteria);
					if(dObj.containsTable("SWComplianceBySite")){
						Row row = dObj.getFirstRow("SWComplianceBySite");
						Long alreadyPurchased = (Long)row.get("TOTALSITELICENSES");
						Long installed = (Long)row.get("INSTALLED");
						Long allocated = (Long)row.get("ALLOCATED");
						// Site totals of -1 (unlimited) are left as they are.
						if(alreadyPurchased != -1) {
							
							Long totalLicenses = alreadyPurchased - installationsAllowed;
							totalLicenses = totalLicenses < 0 ? 0 : totalLicenses;
							row.set("TOTALSITELICENSES",totalLicenses);
							
							Long availableLicenses = (Long)row.get("AVAILABLE") - installationsAllowed;
							availableLicenses = availableLicenses < 0 ? 0 : availableLicenses;
							
							Long complianceTypeId = null;
							if(installed>allocated ){
								complianceTypeId = getViolatedId();
							}else if(allocated.longValue()==installed.longValue()){
								complianceTypeId = getCompliantId();
								if(totalLicenses>installed){
									complianceTypeId = getOverLicenseId();
								}
							}else if(allocated>installed){
								if(availableLicenses==0){
									complianceTypeId = getCompliantId();
								}else{
									complianceTypeId = getOverLicenseId();
								}
							}
							if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
								row.set("SWCOMPLIANCETYPEID", complianceTypeId);
							}
							row.set("AVAILABLE", availableLicenses);
							
							dObj.updateRow(row);
							ResourcesUtil.getInstance().getPersistenceLite().update(dObj);
						}
					}else{
						Map data = getPurchasedAndAvailableCount(siteId, softwareId, true);
						purchased = (Long) data.get("PURCHASED");
						available = (Long) data.get("AVAILABLE");
						addSiteCompliance(siteId, softwareId, purchased, available);
					}
				}
			}
		}catch(Exception e) {
			// Rethrows, so callers see the failure.
			throw e;
		}
	}

	
	/**
	 * Overwrites one site row with recounted purchased and available figures and recomputes its
	 * type; a null purchased becomes -1. allocatedToOtherSW is subtracted from the stored
	 * ALLOCATEDTODOWNGRADESW and floored at 0, so callers passing 0 keep the stored value. A
	 * positive site gets the three totals written; the row with no site gets 0 in all three. With
	 * no row, addSiteCompliance inserts one.
	 */
	private void updateSoftwareSiteCompliance(Long siteId, Long softwareId, Long purchased , Long available, Long allocatedToOtherSW)throws Exception{
		purchased = purchased == null ? -1l:purchased;
		Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite","SOFTWAREID"),softwareId,QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
		DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", cri);
		if(dObj.containsTable("SWComplianceBySite")){
			Row swcompliancerow = dObj.getFirstRow("SWComplianceBySite");
			Long installed = (Long)swcompliancerow.get("INSTALLED");
			Long allocated = (Long)swcompliancerow.get("ALLOCATED");
			allocatedToOtherSW = (Long)swcompliancerow.get("ALLOCATEDTODOWNGRADESW") - allocatedToOtherSW;
			allocatedToOtherSW = allocatedToOtherSW <=0 ?0:allocatedToOtherSW;
			available = available <=0 ?0:available;
			Long complianceTypeId = null;
			// More installations than allocations is under licensed. Equal counts are compliant
			// unless purchased exceeds installed or licenses remain available. More allocations is
			// compliant only when nothing is available. Example: purchased 5, installed 3,
			// allocated 3, available 2 is over licensed.
			if(installed>allocated ){
				complianceTypeId = getViolatedId();
			}else if(allocated.longValue()==installed.longValue()){
				complianceTypeId = getCompliantId();
				if((purchased>installed  || available>0)){
					complianceTypeId = getOverLicenseId();
				}
			}else if(allocated>installed){
				if(available==0){
					complianceTypeId = getCompliantId();
				}else {
					complianceTypeId = getOverLicenseId();
				}
			}
			UpdateQuery upObj = new UpdateQueryImpl("SWComplianceBySite");
			upObj.setCriteria(cri);
			if(siteId != null && siteId > 0) {
				upObj.setUpdateColumn("AVAILABLE", available);
				upObj.setUpdateColumn("TOTALSITELICENSES", purchased);
				upObj.setUpdateColumn("ALLOCATEDTODOWNGRADESW", allocatedToOtherSW);
			}else {
				upObj.setUpdateColumn("AVAILABLE", 0L);
				upObj.setUpdateColumn("TOTALSITELICENSES",0L);
				upObj.setUpdateColumn("ALLOCATEDTODOWNGRADESW", 0L);
			}
			if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
				upObj.setUpdateColumn("SWCOMPLIANCETYPEID", complianceTypeId);
			}
			ResourcesUtil.getInstance().getPersistenceLite().update(upObj);
		}else {
			addSiteCompliance(siteId, softwareId, purchased ,available);
		}
	}

	
	/**
	 * Applies the same type rule to the overall row from the given figures, using purchased minus
	 * allocated when allocations exceed installations. It writes PURCHASED and AVAILABLE floored
	 * at 0 and leaves INSTALLED and ALLOCATED as stored. Example: purchased 8, allocated 8,
	 * installed 5 is compliant.
	 */
	private void updateSoftwareCompliance(Long softwareId, Long purchased , Long installed, Long allocated, Long available)throws Exception{
		Long complianceTypeId = null;
		if(installed>allocated ){
			complianceTypeId = getViolatedId();
		}else if(allocated.longValue()==installed.longValue()){
			complianceTypeId = getCompliantId();
			if(purchased>installed){
				complianceTypeId = getOverLicenseId();
			}
		}else if(allocated>installed){
			if(purchased-allocated==0){
				complianceTypeId = getCompliantId();
			}else {
				complianceTypeId = getOverLicenseId();
			}
		}
		Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails","SOFTWAREID"),softwareId,QueryConstants.EQUAL);
		UpdateQuery upObj = new UpdateQueryImpl("SWComplianceDetails");
		upObj.setCriteria(cri);
		if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
			upObj.setUpdateColumn("SWCOMPLIANCETYPEID", complianceTypeId);
		}
		upObj.setUpdateColumn("PURCHASED", purchased);
		available = available<=0?0:available;
		upObj.setUpdateColumn("AVAILABLE", available);
		ResourcesUtil.getInstance().getPersistenceLite().update(upObj);
	}

	
	/**
	 * Overall counterpart of updateSoftwareSiteCompliance. Installed and allocated come from the
	 * stored row, and PURCHASED and AVAILABLE (floored at 0) are written from the arguments.
	 * ALLOCATEDTODOWNGRADESW becomes the stored value minus allocatedToOtherSW, floored at 0.
	 * Nothing is written when the software has no overall row.
	 */
	private void updateComplianceDetails(Long softwareId, Long purchased , Long available, Long allocatedToOtherSW) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails","SOFTWAREID"),softwareId,QueryConstants.EQUAL);
		DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);
		if(dObj.containsTable("SWComplianceDetails")){
			Row swcompliancerow = dObj.getFirstRow("SWComplianceDetails");
			Long installed = (Long)swcompliancerow.get("INSTALLED");
			Long allocated = (Long)swcompliancerow.get("ALLOCATED");
			allocatedToOtherSW = (Long)swcompliancerow.get("ALLOCATEDTODOWNGRADESW") - allocatedToOtherSW;
			allocatedToOtherSW = allocatedToOtherSW <=0 ?0:allocatedToOtherSW;
			available = available <=0 ?0:available;
			Long complianceTypeId = null;
			if(installed>allocated ){
				complianceTypeId = getViolatedId();
			}else if(allocated.longValue()==installed.longValue()){
				complianceTypeId = getCompliantId();
				if(purchased>installed){
					complianceTypeId = getOverLicenseId();
				}
			}else if(allocated>installed){
				if(available==0){
					complianceTypeId = getCompliantId();
				}else {
					complianceTypeId = getOverLicenseId();
				}
			}
			UpdateQuery upObj = new UpdateQueryImpl("SWComplianceDetails");
			upObj.setCriteria(cri);
			if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
				upObj.setUpdateColumn("SWCOMPLIANCETYPEID", complianceTypeId);
			}
			upObj.setUpdateColumn("PURCHASED", purchased);
			upObj.setUpdateColumn("AVAILABLE", available);
			upObj.setUpdateColumn("ALLOCATEDTODOWNGRADESW", allocatedToOtherSW);
			ResourcesUtil.getInstance().getPersistenceLite().update(upObj);
		}
	}

	
	/**
	 * Applies an edited license by comparing the current and original INSTALLATIONSCOUNT and
	 * LICENSETYPEID. CAL licenses change CALCOUNT and others change PURCHASED and AVAILABLE. The
	 * change is applied either by the count difference or, when the previous count was unlimited
	 * or the CAL status changed, by recounting every license. A null current count means
	 * unlimited.
	 */
	public void handleUpdateSoftwareLicenses(Row licenseRow, Row resourceRow, Row orgLicenseRow, boolean isCAL) throws Exception
	{
		Long latestCount = (Long) licenseRow.get("INSTALLATIONSCOUNT");
		Long previousCount = (Long)licenseRow.getOriginalValue("INSTALLATIONSCOUNT");
		Long licenseTypeId = (Long)licenseRow.get("LICENSETYPEID");
		Long previousLicenseTypeId = (Long)licenseRow.getOriginalValue("LICENSETYPEID");
		// When a CAL license changes type, a move to another CAL type takes the previous count as
		// 0, so the whole new count is added. A move out of CAL sets the previous count to null,
		// which forces a recount, and a null new count becomes 0.
		if(isCAL && (licenseTypeId.longValue() != previousLicenseTypeId.longValue())){
			String trackBy = new SoftwareUtil().getTrackBy(licenseTypeId);
			if("CAL".equals(trackBy)){
				previousCount = 0L;
			}else{
				previousCount = null;
				if(latestCount == null){
					latestCount = 0L;
				}
			}
		}
		
		Long componentId = null;
		Long licenseId = null;
		// Without a Resources row, the component is read from the database by the license id.
		if(resourceRow != null){
			componentId = (Long)resourceRow.get("COMPONENTID");
			licenseId = (Long)resourceRow.get("RESOURCEID");
		}else{
			componentId = (Long)ResourcesUtil.getInstance().getPersistenceLite().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseRow.get("RESOURCEID"), QueryConstants.EQUAL)).getFirstValue("Resources", "COMPONENTID");
			licenseId = (Long)licenseRow.get("RESOURCEID");
		}
		
		Long softwareId = getSoftwareId(componentId);
		if(isCAL && (softwareId != null)){
			Long siteId = null;
			// Same site rule as for added licenses: the row's SITEID when set, else a lookup by
			// license id.
			if(resourceRow != null && resourceRow.get("SITEID") != null){
				siteId = (Long)resourceRow.get("SITEID");
				if(siteId == null && orgLicenseRow == null){
					siteId = getSiteId(licenseId);
				}
			}else{
				siteId = getSiteId(licenseId);
			}
			
			// An unlimited CAL count marks the software and its sites as unlimited; an unchanged
			// count does nothing.
			if(latestCount == null){
				updateComplianceForUnlimitedCAL(softwareId, siteId);
			} else if(!Objects.equals(latestCount, previousCount)){
				// Without a previous count, the CAL count is recalculated for the software and for every site
				Long notInAnySite = null;
				// Without a previous count the totals are recounted: the overall row gets the sum,
				// the row with no site is set to 0, and each active site gets its own sum, while a
				// null sum (some CAL without a count) leaves everything unchanged. With a previous
				// count only the difference is applied, for example 4 for a CAL raised from 10 to
				// 14.
				if(previousCount == null){
					Long calCount = getPurchasedCALLicenseCount(notInAnySite, softwareId);
					if(calCount != null){
						// update total cal count in software level
						UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
						update.setUpdateColumn("CALCOUNT", calCount);
						update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
						ResourcesUtil.getInstance().getPersistenceLite().update(update);
						// update total cal count in site level for null value
						updateComplianceBySiteForCALChange(notInAnySite, softwareId, 0L, true);
						// update total cal count in site level
						Iterator itr = null;
						Map allsites= ServiceDeskUtil.getInstance().getAllActiveSites();
						Long tempSiteId= null;
						for(itr=allsites.keySet().iterator();itr.hasNext();){
							tempSiteId = (Long)itr.next();
							Long purchasedCALCount = getPurchasedCALLicenseCount(tempSiteId, softwareId);
							updateComplianceBySiteForCALChange(tempSiteId, softwareId, purchasedCALCount, true);
						}
					}
				} else {
					updateComplianceForEditCALLicense(softwareId, (latestCount - previousCount), licenseId);
				}
			}
		}else if(!isCAL && (softwareId != null))
		{
			Boolean isUpgradeLicense = (Boolean) licenseRow.get("ISUPGRADELICENSE");
			Boolean isDowngradeLicense = (Boolean) licenseRow.get("ISDOWNGRADELICENSE");
			// Installation licenses are applied only for software that already has an overall
			// compliance row.
			DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
			if(dObj.containsTable("SWComplianceDetails")){
				boolean isChangesInCAL = false;
				String trackBy = null;
				// isChangesInCAL is true when the type moves into or out of a CAL type; trackBy
				// stays null when the type is unchanged.
				if(licenseTypeId.longValue() != previousLicenseTypeId.longValue()){
					trackBy = new SoftwareUtil().getTrackBy(licenseTypeId);
					if("CAL".equals(trackBy)){
						isChangesInCAL = true;
					}else{
						String preTrackBy = new SoftwareUtil().getTrackBy(previousLicenseTypeId);
						if("CAL".equals(preTrackBy)){
							isChangesInCAL = true;
						}
					}
				}
				Long purchased = null;
				Long available = null;
				// Downgrade licenses, and rows with a null ISDOWNGRADELICENSE, change no purchase
				// counts.
				if(isDowngradeLicense != null && !isDowngradeLicense){
					// A null current count, with the new type not tracked by CAL, marks the
					// software as unlimited.
					if(!"CAL".equals(trackBy) && latestCount == null){
						updateUnlimitedInstallationPurchase(softwareId);
					}else if(!Objects.equals(latestCount, previousCount) || isChangesInCAL){
						// A previously unlimited license, or a move into or out of CAL, recounts
						// every stored license, and nothing is written while an unlimited license
						// remains (PURCHASED -1). Otherwise the difference is applied, for example
						// 3 for a license raised from 5 to 8.
						if(previousCount == null || isChangesInCAL){
							Map data = getPurchasedAndAvailableCount(null, softwareId, true);
							purchased = (Long) data.get("PURCHASED");
							available = (Long) data.get("AVAILABLE");
							if(purchased != -1){
								Long installed = (Long)dObj.getFirstValue("SWComplianceDetails", "INSTALLED");
								Long allocated = (Long)dObj.getFirstValue("SWComplianceDetails", "ALLOCATED");
								// recalculate overall compliance for the software, then per-site compliance for every active site
								updateSoftwareCompliance(softwareId, purchased, installed, allocated, available);
								// The row with no site is zeroed before each active site is
								// recounted.
								updateSoftwareSiteCompliance(null, softwareId, 0L,0L, 0L);
								Iterator itr = null;
								Map allsites= ServiceDeskUtil.getInstance().getAllActiveSites();
								Long tempSiteId= null;
								for(itr=allsites.keySet().iterator();itr.hasNext();){
									tempSiteId = (Long)itr.next();
									data = getPurchasedAndAvailableCount(tempSiteId, softwareId, true);
									purchased = (Long) data.get("PURCHASED");
									updateSoftwareSiteCompliance(tempSiteId, softwareId, purchased ,(Long) data.get("AVAILABLE"), 0l);
								}
							}
						} else {
							updateComplianceForEditLicense(softwareId, (latestCount - previousCount), licenseId);
						}
					}
				}
				// A move into or out of CAL is also run as a CAL update; that call takes the CAL
				// branch, so it does not come back here.
				if(isChangesInCAL){
					handleUpdateSoftwareLicenses(licenseRow, resourceRow, orgLicenseRow, true);
				}
			}
		}else{
			logger.log(Level.INFO, "No software found for the product [ {0} ]", new Object[]{componentId});
		}
	}

	
	/*
	 * Resets the ALLOCATED count of the given license to zero.
	 */
	public void updateCALDeAllocationDetails(Long licenseId) throws Exception{
		// Failures are printed and logged here and not rethrown, so the single-row path in
		// updateModifiedDetails goes on.
		try{
			UpdateQuery update = new UpdateQueryImpl("SoftwareLicenses");
			update.setUpdateColumn("ALLOCATED", 0L);
			update.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
			ResourcesUtil.getInstance().getPersistenceLite().update(update);
		}catch(Exception exp){
			exp.printStackTrace();
			logger.log(Level.SEVERE, "Error while updating CAL allocation count : {0} {1}", new Object[]{exp.getMessage(),exp});
		}
	}

	
	/*
	 * Sets the ALLOCATED count of the license to the number of its CALUsageInfo entries.
	 */
	public void updateCALAllocationDetails(DataObject dObject) throws Exception{
		// Only the license of the first CALUsageInfo row is recounted, and the count is read from
		// the database, so it covers every stored usage of that license; for example three stored
		// rows set ALLOCATED to 3. Errors are printed and logged, not rethrown.
		try{
			if(dObject.containsTable("CALUsageInfo")){
				Long licenseId = (Long)dObject.getFirstRow("CALUsageInfo").get("LICENSEID");
				Criteria c = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL);
				DataObject calUsage = ResourcesUtil.getInstance().getPersistenceLite().get("CALUsageInfo", c);
				int allocated = calUsage.size("CALUsageInfo");
				UpdateQuery update = new UpdateQueryImpl("SoftwareLicenses");
				update.setUpdateColumn("ALLOCATED", (long)allocated);
				update.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
				ResourcesUtil.getInstance().getPersistenceLite().update(update);
			}
		}catch(Exception exp){
			exp.printStackTrace();
			logger.log(Level.SEVERE, "Error while updating CAL allocation count : {0} {1}", new Object[]{exp.getMessage(),exp});
		}
	}

     /**
      * Looks at each Resources operation whose SITEID differs from its original value, for an
      * asset not in the expired list. A workstation moves its installations between site rows, and
      * a non-downgrade license moves its purchase counts; other resources are ignored. An insert
      * without a site is skipped; an update passes both sites, and a delete passes no new site. A
      * failure is logged and stops the remaining operations.
      */
     public void updateSiteChanges(DataObject dObj) {
    	// On site add / change / removal of a computer or a license, the site compliance is updated.
	    try{	    	
	    	List operations = dObj.getOperations();
			for(Object obj : operations)
			{
				ActionInfo actinfo = (ActionInfo)obj;
				Row	involvedRow = actinfo.getValue();
				
				// Objects.equals treats two nulls as equal, so a row that had no site and still
				// has none is skipped.
				if("Resources".equals(involvedRow.getOriginalTableName()) && isActiveComputer((Long)involvedRow.get("RESOURCEID")) && !Objects.equals(involvedRow.get("SITEID"), involvedRow.getOriginalValue("SITEID"))){
					
					Long assetId = (Long)involvedRow.get("RESOURCEID");
					Long newSiteId = involvedRow.get("SITEID")==null ? null : (Long)involvedRow.get("SITEID");
					Long oldSiteId = involvedRow.getOriginalValue("SITEID")==null ? null : (Long)involvedRow.getOriginalValue("SITEID");
					
					
					boolean isWorkstation = AssetUtil.getInstance().isWorkstation(assetId);
					boolean isStandardSoftwareLicense = false;
					// The license check runs only for assets that are not workstations.
					if(!isWorkstation){
						isStandardSoftwareLicense = isStandardLicense(assetId);
					}
					
					if(isWorkstation){
						if(involvedRow.getOperationIndex() == 1){
							//Just Assigned with Site
							if(newSiteId == null){
								logger.log(Level.FINE, "No need to do any action");
								continue;
							}else{
								updateComplianceForWorkstationSiteChanges(assetId,newSiteId,null);
							}
						}else if(involvedRow.getOperationIndex()== 2){
							//Site is updated from one site to another site
							updateComplianceForWorkstationSiteChanges(assetId,newSiteId,oldSiteId);
						}else if(involvedRow.getOperationIndex() == 3){
							//Site unassigned for computer
							updateComplianceForWorkstationSiteChanges(assetId,null,oldSiteId);
						}	
					}else if(isStandardSoftwareLicense){
						if(involvedRow.getOperationIndex() == 1){
							//Just Assigned with Site
							if(newSiteId == null){
								logger.log(Level.FINE, "No need to do any action");
								continue;
							}else{
								updateComplianceForLicenseSiteChanges(assetId,newSiteId,null);
							}
						}else if(involvedRow.getOperationIndex()== 2){
							//Site is updated from one site to another site
							updateComplianceForLicenseSiteChanges(assetId,newSiteId,oldSiteId);
						}else if(involvedRow.getOperationIndex() == 3){
							//Site unassigned for license
							updateComplianceForLicenseSiteChanges(assetId,null,oldSiteId);
						}
						
					}
					
				}
							
			}
	    	
	    }catch(Exception exp){
		  logger.log(Level.SEVERE, "Error while updating compliance type - updateSiteChanges() : {0} {1}", new Object[]{exp.getMessage(),exp});
	    }
    }

    
    /**
     * True only for a SoftwareLicenses row with this id whose ISDOWNGRADELICENSE is false; other
     * resources and downgrade licenses give false.
     */
    private boolean isStandardLicense(Long licenseId) throws Exception{
    	SelectQuery query =  new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
    	query.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
    	Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"),licenseId,QueryConstants.EQUAL);
    	criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"),Boolean.FALSE,QueryConstants.EQUAL);
    	query.setCriteria(criteria);
    	DataObject dObject = ResourcesUtil.getInstance().getPersistenceLite().get(query);
    	if(dObject.containsTable("SoftwareLicenses")){
    		return true;
    	}
    	return false;
    }

    
    /**
     * Fetches the license count and the software of the license's component; the left joins keep
     * the license row even when no software is mapped.
     */
    private DataObject getSoftwareLicenseDetails(Long licenseId) throws Exception{
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
		String[] resId = { "RESOURCEID" };
		Join res = new Join("SoftwareLicenses", "Resources", resId, resId, Join.LEFT_JOIN);
		sql.addJoin(res);
		String [] compId = {"COMPONENTID"};
		Join comp = new Join("Resources","ComponentDefinitionSoftware",compId,compId,Join.LEFT_JOIN);
		sql.addJoin(comp);
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
		return ResourcesUtil.getInstance().getPersistenceLite().get(sql);
    }

    
    /**
     * A license counts as a CAL when a ClientAccessLicense row refers to it.
     */
    private boolean isCALLicense(Long licenseId) throws Exception{
    	DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("ClientAccessLicense", new Criteria(Column.getColumn("ClientAccessLicense", "LICENSEID"), licenseId, QueryConstants.EQUAL));
    	  if(dObj.containsTable("ClientAccessLicense")){
    		  return true;
    	  }else{
    		  return false;
    	  }
    }

    
    /**
     * Moves a limited license's count from its old site to its new one; unlimited licenses are
     * only logged. Missing sites end up null after the -1 round trip. A CAL adds its count to the
     * new site through updateComplianceBySiteForCALChange, which for a null new site sets the row
     * with no site to 0 instead, and subtracts it from the old site. Other licenses add to the new
     * site and subtract from the old, each only when that site is set; a license of 5 moved from
     * site A to B gives B +5 and A -5.
     */
    private void updateComplianceForLicenseSiteChanges(Long licenseId,Long newSiteId,Long oldSiteId) throws Exception{
    	newSiteId = newSiteId==null ? -1L : newSiteId ;
    	oldSiteId = oldSiteId==null ? -1L : oldSiteId ;
    	DataObject dObj = getSoftwareLicenseDetails(licenseId);
    	if(dObj.containsTable("SoftwareLicenses")){
    		Long installationsAllowed = (Long)dObj.getFirstValue("SoftwareLicenses","INSTALLATIONSCOUNT");
    		Long swId = (Long)dObj.getFirstValue("ComponentDefinitionSoftware","SOFTWAREID");
    		
    		oldSiteId = oldSiteId == -1L ? null : oldSiteId;
	    	newSiteId = newSiteId == -1L ? null : newSiteId;
	    	
	    	if(installationsAllowed!=null){
	    		boolean isCAL = isCALLicense(licenseId);
	    		if(isCAL){
	    			updateComplianceBySiteForCALChange(newSiteId,swId, installationsAllowed);
	    			if(oldSiteId != null){
	    		    	updateComplianceBySiteForCALChange(oldSiteId,swId, (installationsAllowed*-1));
	    	    	}
	    		}else{
	    			if(newSiteId != null){
			    		updateComplianceBySiteForLicenseChange(newSiteId,swId, installationsAllowed);
			    	}
			    	if(oldSiteId != null){
			    		updateComplianceBySiteForLicenseChange(oldSiteId,swId, (installationsAllowed*-1));
			    	}
	    		}
	    	}else{
	    		logger.log(Level.FINE,"Need to handle");
	    	}		
    	}
    	
    }

    
    /**
     * Moves every installation of a workstation from its old site row to its new one. The query
     * returns each installation with its usage type, its license and any organization-wide license
     * row. With scheduled calculation on, each software is only marked for the later run.
     * Otherwise each non-suite installation leaves one site row and joins the other, and its
     * license is handled. A limited site license is released, while an organization-wide or
     * unlimited license is released at the old site and allocated again at the new.
     */
    private void updateComplianceForWorkstationSiteChanges(Long workstationId,Long newSiteId,Long oldSiteId) throws Exception{
    	SelectQuery sql= new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		String[] swInfoID = { "SOFTWAREINFOID" };
		Join join = new Join("SoftwareInfo", "SWUsageInfo", swInfoID, swInfoID, Join.LEFT_JOIN);
		sql.addJoin(join);
		
		String[] resId = { "RESOURCEID" };
		String[] licId = {"LICENSEID"};
		Join licenseJoin = new Join("SoftwareInfo","SoftwareLicenses",licId,resId,Join.LEFT_JOIN);
		sql.addJoin(licenseJoin);
		Join orgLicenseJoin = new Join("SoftwareLicenses","OrganizationLicenses",resId,resId,Join.LEFT_JOIN);
		sql.addJoin(orgLicenseJoin);
		

		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"));
		sql.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREUSAGETYPEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
		sql.addSelectColumn(Column.getColumn("OrganizationLicenses","*"));
		sql.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL));
		
		DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
		if(dObj.containsTable("SoftwareInfo"))
		{
			Row swInfo = null;
			Row swUsageRow = null;
			Long swId = null;
			Long swInfoId = null;
			Long usedCompanyWideLicense = null;
			Long allocatedLicenseId = null;
			
			// -1 stands for no site so the cases below can compare numbers. Passed on, -1 selects
			// the row with no site in updateSiteComplianceForInstallChanges, and the allocation
			// helpers turn it into null.
			newSiteId = newSiteId==null ? -1L : newSiteId ;
			oldSiteId = oldSiteId==null ? -1L : oldSiteId ;
			
			boolean isScheduledUpdate = ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled();
			
			if(isScheduledUpdate){
				Row row = null;
				Iterator it =dObj.getRows("SoftwareInfo");
				while(it.hasNext()){
					row = (Row)it.next();
					addSoftwareToModifiedList((Long)row.get("SOFTWAREID"));
				}
			}else{
				
				Iterator it =dObj.getRows("SoftwareInfo");
				while(it.hasNext()){
					swInfo = (Row)it.next();
	
	    			 // Suite component installations are counted under their suite, so the loop
	    			 // skips them instead of moving them.
	    			 swId = (Long)swInfo.get("SOFTWAREID");
	    			allocatedLicenseId = (Long)swInfo.get("LICENSEID");
	    			
	    			//Suite installations are skipped
	    			if((Boolean)swInfo.get("ISSUITEINSTALLATION")){
	    				continue;
	    			}
	    			
	    			swUsageRow = dObj.getRow("SWUsageInfo", swInfo);
	    			
	    			Boolean isUnlimitedInstallationAllowed = Boolean.FALSE;
	    			Boolean isOrganizationLicenseAllocated = Boolean.FALSE;
	    			
	    			// An unlimited license (null INSTALLATIONSCOUNT) is treated like an
	    			// organization-wide one, so the installation keeps it after the move.
	    			if(dObj.containsTable("SoftwareLicenses")){
	    				Row tmpRow = dObj.getRow("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), allocatedLicenseId, QueryConstants.EQUAL));
	    				if(tmpRow != null && tmpRow.get("INSTALLATIONSCOUNT")==null){
	    					isUnlimitedInstallationAllowed = Boolean.TRUE;
	    					isOrganizationLicenseAllocated = Boolean.TRUE;
	    				}else{
	    					tmpRow = dObj.getRow("OrganizationLicenses", new Criteria(Column.getColumn("OrganizationLicenses", "RESOURCEID"), allocatedLicenseId, QueryConstants.EQUAL));
	    					if(tmpRow !=null){
	    						isOrganizationLicenseAllocated = Boolean.TRUE;
	    					}
	    				}
	    			}
	    			
	    			
	    			// From no site to a site: the installation leaves the row with no site first,
	    			// its license is handled, and it then joins the new site. The install calls
	    			// pass no license id, so only INSTALLED and usage counts move there;
	    			// allocations move through the allocation helpers.
	    			if(oldSiteId.longValue() == -1L && newSiteId>0){
	    				//Handle New Site Addition for the Workstation
	    				
	    				updateSiteComplianceForInstallChanges(oldSiteId,swId,workstationId,null,swUsageRow,false);
	    				
	    				if(allocatedLicenseId !=null){
	    					if(!isOrganizationLicenseAllocated){
		    					//If allocatedLicenseId belongs to SoftwareLicenses table, deallocate those licenses...
			    				new SoftwareLicenseFactory().deAllocateLicenses(workstationId, swId, allocatedLicenseId);
			    				updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId,swId,isUnlimitedInstallationAllowed);
			    				updateSiteComplianceForInstallChanges(newSiteId,swId,workstationId,null,swUsageRow,true);
	    					}else{	    						
		    					updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId,swId,isUnlimitedInstallationAllowed);
		    					updateSiteComplianceForInstallChanges(newSiteId,swId,workstationId,null,swUsageRow,true);
		    					updateComplianceForLicenseAllocation(newSiteId, allocatedLicenseId, workstationId, swId, isUnlimitedInstallationAllowed);
	    					}
	    				}else{
	    					updateSiteComplianceForInstallChanges(newSiteId,swId,workstationId,null,swUsageRow,true);
	    				}
	    				
	    			}else if(oldSiteId > 0 && newSiteId.longValue() == -1L){
	    				//Site is removed from the workstation.
	    				
	    				updateSiteComplianceForInstallChanges(newSiteId,swId,workstationId,null,swUsageRow,true);
	    				// The installation has just joined the row with no site; its license is
	    				// now handled at the old site, and the old site row loses the installation
	    				// last in both branches.
	    				if(allocatedLicenseId !=null){
	    					if(!isOrganizationLicenseAllocated){
		    					//If allocatedLicenseId belongs to SoftwareLicenses table, deallocate those licenses...
			    				new SoftwareLicenseFactory().deAllocateLicenses(workstationId, swId, allocatedLicenseId);
			    				updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId,swId,isUnlimitedInstallationAllowed);
	    					}else{
		    					updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId,swId,isUnlimitedInstallationAllowed);
	    						updateComplianceForLicenseAllocation(newSiteId, allocatedLicenseId, workstationId, swId, isUnlimitedInstallationAllowed);
	    					}
	    					updateSiteComplianceForInstallChanges(oldSiteId,swId,workstationId,null,swUsageRow,false);
	    				}else{
	    					updateSiteComplianceForInstallChanges(oldSiteId,swId,workstationId,null,swUsageRow,false);
	    				}
	    				
	    			}else if(oldSiteId > 0 && newSiteId > 0){
	    				//Site is changed from old site to new site.
	    				
	    				updateSiteComplianceForInstallChanges(newSiteId,swId,workstationId,null,swUsageRow,true);
	    				
	    				// The installation has just joined the new site; its license is now
	    				// handled, and the old site row loses the installation last, as in the
	    				// removal case.
	    				if(allocatedLicenseId !=null){
	    					if(!isOrganizationLicenseAllocated){
		    					//If allocatedLicenseId belongs to SoftwareLicenses table, deallocate those licenses...
			    				new SoftwareLicenseFactory().deAllocateLicenses(workstationId, swId, allocatedLicenseId);
			    				updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId,swId,isUnlimitedInstallationAllowed);
	    					}else{
		    					updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId,swId,isUnlimitedInstallationAllowed);
	    						updateComplianceForLicenseAllocation(newSiteId, allocatedLicenseId, workstationId, swId, isUnlimitedInstallationAllowed);
	    					}
	    					updateSiteComplianceForInstallChanges(oldSiteId,swId,workstationId,null,swUsageRow,false);
	    				}else{
	    					updateSiteComplianceForInstallChanges(oldSiteId,swId,workstationId,null,swUsageRow,false);
	    				}
	    				
	    			}
	    			
				} //While Loop End
				
			}
    		
		}
    }

    /**
     * Reacts to new current-state entries of computers: only inserted ResourceStateHistory rows
     * without ENDTIME count. Expired and Disposed are the inactive states, and a missing previous
     * state counts as active. Moving from inactive to active takes the computer off the expired
     * list and counts each installation again; moving to inactive puts it on the list and removes
     * each installation's counts. Moves within the active or within the inactive states change
     * nothing. Errors are logged and stop the remaining operations.
     */
    public void handleWorkstationStateChanges(DataObject dObj) {
        try {
            boolean isScheduledUpdate = ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled();
            Long expired = CommonAssetUtil.getInstance().getAssetStateId("Expired");
            Long disposed = CommonAssetUtil.getInstance().getAssetStateId("Disposed");
            List operations = dObj.getOperations();
            for (Object obj : operations) {
                ActionInfo actinfo = (ActionInfo) obj;
                Row involvedRow = actinfo.getValue();
                if ("ResourceStateHistory".equals(involvedRow.getOriginalTableName()) && involvedRow.getOperationIndex() == 1 && involvedRow.get("ENDTIME") == null) {
                    Long previousStateId = (Long) involvedRow.get("PREVRESOURCESTATEID");
                    previousStateId = previousStateId == null ? -1L : previousStateId.longValue();
                    Long currentStateId = (Long) involvedRow.get("RESOURCESTATEID");
                    if ((previousStateId.longValue() == expired.longValue() || previousStateId.longValue() == disposed.longValue()) && (currentStateId.longValue() == expired.longValue() || currentStateId.longValue() == disposed.longValue())) {
                        //DO nothing
                    } else if ((previousStateId.longValue() == expired.longValue() || previousStateId.longValue() == disposed.longValue()) && (currentStateId.longValue() != expired.longValue()) && (currentStateId.longValue() != disposed.longValue())) {
                        //Workstation changed from Disposed or Expired to a different state
                        //Workstation is happy now. So install the rules
                        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
                        final String swInfoID = "SOFTWAREINFOID";
                        Join join = new Join("SoftwareInfo", "SWUsageInfo", new String[] {
                            swInfoID }, new String[] {
                            swInfoID },
                            Join.LEFT_JOIN);
                        sql.addJoin(join);
                        sql.addSelectColumn(Column.getColumn("SoftwareInfo", swInfoID));
                        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"));
                        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
                        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
                        sql.addSelectColumn(Column.getColumn("SWUsageInfo", swInfoID));
                        sql.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREUSAGETYPEID"));
                        sql.setCriteria(new Criteria(Column.getColumn("SoftwareInfo",
                                "WORKSTATIONID"), (Long) involvedRow.get("RESOURCEID"), QueryConstants.EQUAL));
                        DataObject swInstallObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
                        if (swInstallObj.containsTable("SoftwareInfo")) {
                            // Handle unlicensed software
                            ComplianceCalculationUtil.getInstance().removeExpiredComputersList((Long) involvedRow.get("RESOURCEID"));
                            Row rowObj = null;
                            // All rows belong to one workstation, so the site is read once from
                            // the first row; the expired list has already been updated before any
                            // installation is counted.
                            Long workstationSiteId = getSiteId(swInstallObj.getFirstRow("SoftwareInfo").getLong("WORKSTATIONID"));
                            for (final Iterator it = swInstallObj.getRows("SoftwareInfo"); it.hasNext();) {
                                rowObj = (Row) it.next();
                                if (isScheduledUpdate) {
                                    addSoftwareToModifiedList((Long) rowObj.get("SOFTWAREID"));
                                } else {
                                    Row swUsageRow = null;
                                    if (swInstallObj.containsTable("SWUsageInfo")) {
                                        swUsageRow = swInstallObj.getRow("SWUsageInfo", rowObj);
                                    }
                                    updateComplianceForSoftwareInstallation(rowObj, swUsageRow, workstationSiteId, true);
                                }
                            }
                        }
                    } else if ((previousStateId.longValue() != expired.longValue()) && (previousStateId.longValue() != disposed.longValue()) && (currentStateId.longValue() == expired.longValue() || currentStateId.longValue() == disposed.longValue())) {
                        //Workstation is to be moved to unhappy state (disposed or expired)
                        //Uninstall compliance and remove the entry
                        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
                        final String swInfoID = "SOFTWAREINFOID";
                        Join join = new Join("SoftwareInfo", "SWUsageInfo", new String[] {
                            swInfoID }, new String[] {
                            swInfoID },
                            Join.LEFT_JOIN);
                        sql.addJoin(join);
                        sql.addSelectColumn(Column.getColumn("SoftwareInfo", swInfoID));
                        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"));
                        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
                        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
                        sql.addSelectColumn(Column.getColumn("SWUsageInfo", swInfoID));
                        sql.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREUSAGETYPEID"));
                        sql.setCriteria(new Criteria(Column.getColumn("SoftwareInfo",
                                "WORKSTATIONID"), (Long) involvedRow.get("RESOURCEID"), QueryConstants.EQUAL));
                        DataObject swInstallObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
                        if (swInstallObj.containsTable("SoftwareInfo")) {
                            // Handle unlicensed software
                            ComplianceCalculationUtil.getInstance().addExpiredComputersList((Long) involvedRow.get("RESOURCEID"));
                            Row rowObj = null;
                            // The computer is already on the expired list when its installations
                            // are removed, so isActiveComputer reports it inactive from here on.
                            Long workstationSiteId = getSiteId(swInstallObj.getFirstRow("SoftwareInfo").getLong("WORKSTATIONID"));
                            for (final Iterator it = swInstallObj.getRows("SoftwareInfo"); it.hasNext();) {
                                rowObj = (Row) it.next();
                                if (isScheduledUpdate) {
                                    addSoftwareToModifiedList((Long) rowObj.get("SOFTWAREID"));
                                } else {
                                    Row swUsageRow = null;
                                    if (swInstallObj.containsTable("SWUsageInfo")) {
                                        swUsageRow = swInstallObj.getRow("SWUsageInfo", rowObj);
                                    }
                                    updateComplianceForSoftwareInstallation(rowObj, swUsageRow, workstationSiteId, false);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, exp.getMessage(), exp);
        }
    }

    /**
     * Only the first matching table is handled: SoftwareList, else SoftwareInfo, else
     * SoftwareType. Errors are printed, logged and swallowed.
     */
    public void handleSoftwareChanges(DataObject dObj) {
        try {
            if (dObj.containsTable("SoftwareList")) {
                handleSoftware(dObj);
            } else if (dObj.containsTable("SoftwareInfo")) {
                handleSoftwareInstallation(dObj);
            } else if (dObj.containsTable("SoftwareType")) {
                handleSoftwareType(dObj);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            logger.log(Level.SEVERE, "ERROR WHILE UPDATING THE SOFTWARE INSTALLATION... {0} {1}", new Object[] {
                exp.getMessage(), exp });
        }
    }

    /**
     * Applies a batch of installation rows. The site is read once from the workstation of the
     * first SoftwareInfo row and used for every row, and rows of expired computers are skipped. A
     * row whose software changed is removed from the old software with its old license and added
     * to the new one. Inserts are counted unless the installation is a known suite component,
     * deletes are uncounted, and updates handle changes of suite membership and of the allocated
     * license. New installations then run the suite scan rule.
     */
    public void handleSoftwareInstallation(DataObject dObj) throws Exception {

        List involvedTables = dObj.getTableNames();
        Long workstationSiteId = getSiteId(dObj.getFirstRow("SoftwareInfo").getLong("WORKSTATIONID"));
        if (involvedTables.size() > 0) {
            List<Row> validInstallDetails = new ArrayList<>();
            for (final Iterator it = dObj.getRows("SoftwareInfo"); it.hasNext();) {
                Row row = (Row) it.next();
                if (isActiveComputer((Long) row.get("WORKSTATIONID"))) {
                    Long oldSoftwareId = (Long) row.getOriginalValue("SOFTWAREID");
                    Long currentSoftwareId = (Long) row.get("SOFTWAREID");
                    Long softwareInfoId = (Long) row.get("SOFTWAREINFOID");
                    Row swUsageRow = null;
                    if (dObj.containsTable("SWUsageInfo")) {
                        swUsageRow = dObj.getRow("SWUsageInfo", new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"), softwareInfoId, QueryConstants.EQUAL));
                    }
                    // Example: a row moved from software 10 to 12, with license 7 replaced by 9,
                    // removes one installation and license 7 from software 10, then adds one
                    // installation with license 9 to software 12.
                    if (oldSoftwareId != null && (oldSoftwareId.longValue() != currentSoftwareId.longValue())) {
                        // Software has been changed. Remove the compliance for the old software and install for the new one
                        Long existingLicenseId = (Long) row.get("LICENSEID");
                        Long oldLicenseId = (Long) row.getOriginalValue("LICENSEID");
                        updateComplianceForSoftwareInstallation(oldSoftwareId, (Long) row.get("WORKSTATIONID"), workstationSiteId, oldLicenseId, (Boolean) row.get("ISSUITEINSTALLATION"), swUsageRow, false);
                        updateComplianceForSoftwareInstallation(currentSoftwareId, (Long) row.get("WORKSTATIONID"), workstationSiteId, existingLicenseId, (Boolean) row.get("ISSUITEINSTALLATION"), swUsageRow, true);
                    } else {
                        if (row.getOperationIndex() == 1) {
                            // Install software compliance for the installation
                            if (!isSuiteComponentInstallation(softwareInfoId)) {
                                updateComplianceForSoftwareInstallation(row, swUsageRow, workstationSiteId, true);
                                validInstallDetails.add(row);
                            }
                        } else if (row.getOperationIndex() == 3) {
                            updateComplianceForSoftwareInstallation(row, swUsageRow, workstationSiteId, false);
                        } else if (row.getOperationIndex() == 2) {
                            Boolean isPreviouslySuiteInstalled = (Boolean) row.getOriginalValue("ISSUITEINSTALLATION");
                            isPreviouslySuiteInstalled = isPreviouslySuiteInstalled == null ? Boolean.FALSE : isPreviouslySuiteInstalled;
                            Boolean isCurrentlySuiteInstalled = (Boolean) row.get("ISSUITEINSTALLATION");
                            isCurrentlySuiteInstalled = isCurrentlySuiteInstalled == null ? Boolean.FALSE : isCurrentlySuiteInstalled;
                            // A change of suite membership moves the counts. Joining a suite
                            // removes the installation's own counts and records its id; leaving a
                            // suite counts it again and drops the id. The suite flag is passed as
                            // false so the counts apply to the software itself.
                            if (isPreviouslySuiteInstalled != isCurrentlySuiteInstalled) {
                                if (isCurrentlySuiteInstalled) {
                                    // Installation became part of a suite: remove its own compliance
                                    updateComplianceForSoftwareInstallation((Long) row.get("SOFTWAREID"), (Long) row.get("WORKSTATIONID"), workstationSiteId, (Long) row.get("LICENSEID"), false, swUsageRow, false);
                                    suiteInstallations.add(softwareInfoId);
                                } else {
                                    // Installation is no longer part of a suite: install its own compliance
                                    updateComplianceForSoftwareInstallation((Long) row.get("SOFTWAREID"), (Long) row.get("WORKSTATIONID"), workstationSiteId, (Long) row.get("LICENSEID"), false, swUsageRow, true);
                                    suiteInstallations.remove(softwareInfoId);
                                }
                            }
                            Long allocatedLicenseId = (Long) row.get("LICENSEID");
                            Long oldLicenseId = (Long) row.getOriginalValue("LICENSEID");
                            Long[] allocatedArray = null;
                            Long[] deAllocatedArray = null;
                            // A license swap becomes two steps, release of the old license and
                            // then allocation of the new one; otherwise there is one step with
                            // whichever side is set. License 7 replaced by 9 gives the pairs (new
                            // null, old 7) then (new 9, old null).
                            if (allocatedLicenseId != null && oldLicenseId != null) {
                                allocatedArray = new Long[2];
                                deAllocatedArray = new Long[2];
                                allocatedArray[0] = null;
                                deAllocatedArray[0] = oldLicenseId;
                                allocatedArray[1] = allocatedLicenseId;
                                deAllocatedArray[1] = null;
                            } else {
                                allocatedArray = new Long[] {
                                    allocatedLicenseId };
                                deAllocatedArray = new Long[] {
                                    oldLicenseId };
                            }
                            for (int i = 0; i < allocatedArray.length; i++) {
                                allocatedLicenseId = allocatedArray[i];
                                oldLicenseId = deAllocatedArray[i];
                                // An allocated license with no INSTALLATIONSCOUNT is unlimited,
                                // which keeps AVAILABLE unchanged in updateComplianceDetails.
                                if (allocatedLicenseId != null && oldLicenseId == null) {
                                    //License allocated. Have to update compliance now
                                    DataObject licObj = getLicenseDetails(allocatedLicenseId);
                                    if (licObj.containsTable("SoftwareLicenses")) {
                                        Row licenseRow = licObj.getFirstRow("SoftwareLicenses");
                                        Long workstationId = (Long) row.get("WORKSTATIONID");
                                        Long softwareId = (Long) row.get("SOFTWAREID");
                                        Long installationsAllowed = (Long) licenseRow.get("INSTALLATIONSCOUNT");
                                        if (installationsAllowed == null) {
                                            //Unlimited installations allowed
                                            updateComplianceForLicenseAllocation(workstationSiteId, allocatedLicenseId, workstationId, softwareId, true);
                                        } else {
                                            //Limited installations allowed
                                            updateComplianceForLicenseAllocation(workstationSiteId, allocatedLicenseId, workstationId, softwareId, false);
                                        }
                                    }
                                } else if (allocatedLicenseId == null && oldLicenseId != null) {
                                    //License has been disassociated. Update the compiance accordingly
                                    DataObject licObj = getLicenseDetails(oldLicenseId);
                                    if (licObj.containsTable("SoftwareLicenses")) {
                                        Row licenseRow = licObj.getFirstRow("SoftwareLicenses");
                                        Long installationsAllowed = (Long) licenseRow.get("INSTALLATIONSCOUNT");
                                        Long workstationId = (Long) row.get("WORKSTATIONID");
                                        Long softwareId = (Long) row.get("SOFTWAREID");
                                        if (installationsAllowed == null) {
                                            //Unlimited installations allowed
                                            updateComplianceForLicenseDeAllocation(workstationSiteId, oldLicenseId, workstationId, softwareId, true);
                                        } else {
                                            //Limited installations allowed
                                            updateComplianceForLicenseDeAllocation(workstationSiteId, oldLicenseId, workstationId, softwareId, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
            // The suite rule runs only after every row of the batch has been applied.
            if (validInstallDetails.size() > 0) {
                for (Row rowObj : validInstallDetails) {
                    executeSuiteScanRule((Long) rowObj.get("SOFTWAREID"), (Long) rowObj.get("WORKSTATIONID"));
                }
            }
        } else {
            // With no table names, SoftwareInfo deletions are read from the operation list, and
            // the usage type comes from the matching SWUsageInfo deletion.
            List operations = dObj.getOperations();
            for (Object obj : operations) {
                ActionInfo actinfo = (ActionInfo) obj;
                Row involvedRow = actinfo.getValue();
                if (involvedRow.getOperationIndex() == 3 && involvedRow.getTableName().equals("SoftwareInfo") && isActiveComputer((Long) involvedRow.get("WORKSTATIONID"))) {
                    Row swUsageRow = getSoftwareUsageInformation(involvedRow, operations);
                    updateComplianceForSoftwareInstallation(involvedRow, swUsageRow, workstationSiteId, false);
                }
            }
        }
    }


    /**
     * Only updates that flip ENABLESOFTWARECOMPLIANCE matter; CommonAssetUtil receives the type id
     * and its new setting. Inserts and deletes of software types are ignored.
     */
    public void handleSoftwareType(DataObject dObj) throws Exception {
        Iterator it = dObj.getRows("SoftwareType");
        Row row = null;
        ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
        while (it.hasNext()) {
            row = (Row) it.next();
            if (row.getOperationIndex() == 2) {
                boolean currentIsComplianceCalculation = (Boolean) row.get("ENABLESOFTWARECOMPLIANCE");
                boolean originalIsComplianceCalculation = (Boolean) row.getOriginalValue("ENABLESOFTWARECOMPLIANCE");
                if (Boolean.valueOf(originalIsComplianceCalculation).compareTo(Boolean.valueOf(currentIsComplianceCalculation)) != 0) {
                    List swTypeIdArray = new ArrayList();
                    swTypeIdArray.add((Long) row.get("SOFTWARETYPEID"));
                    CommonAssetUtil.getInstance().updateComplianceCalculationForSWType(swTypeIdArray, currentIsComplianceCalculation);
                }
            }
        }
    }


    /**
     * Relies on suiteInstallations having been loaded by updateModifiedDetails.
     */
    private boolean isSuiteComponentInstallation(Long softwareInfoId) throws Exception {
        return suiteInstallations.contains(softwareInfoId);
    }

    /**
     * Replaces the list with the SOFTWAREINFOID of every installation flagged as a suite
     * installation. A failure is printed and leaves the list empty or partly filled.
     */
    private void loadSuiteInstalltions() {
        suiteInstallations = new ArrayList<>();
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
            sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
            Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, QueryConstants.EQUAL);
            sql.setCriteria(criteria);
            DataObject dObject = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
            if (dObject.containsTable("SoftwareInfo")) {
                Iterator it = dObject.getRows("SoftwareInfo");
                while (it.hasNext()) {
                    suiteInstallations.add((Long) ((Row) it.next()).get("SOFTWAREINFOID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

// this method is to scan the workstationwise installed suite softwares based on the suite scan rule value
    private void executeSuiteScanRule(Long softwareId, Long workstationId) throws Exception {
        // Acts only when the software belongs to exactly one suite; several suites are only
        // logged, and no suite means nothing is done. With a positive rule value and the suite not
        // yet found on the workstation, the suite is recorded once the workstation has at least
        // that many unlicensed component installations; a value of 3 with 4 such components
        // records it. If the suite is already found and the software is not the suite itself,
        // unlicensed components not yet flagged become suite installations.
        Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        DataObject suiteDetails = CommonAssetUtil.getInstance().getSuiteDetails(cri);
        int noOfOccurences = 0;
        Long suiteSoftwareId = null;
        Iterator it = suiteDetails.getRows("SuiteSoftwares");
        while (it.hasNext()) {
            suiteSoftwareId = (Long) ((Row) it.next()).get("SUITESOFTWAREID");
            noOfOccurences++;
        }
        if (noOfOccurences == 1) {
            Long suiteScanRuleValue = CommonAssetUtil.getInstance().getSuiteScanRuleValue(suiteSoftwareId);
            Boolean isSuiteAlreadyDiscovered = new SoftwareRepository().isAlreadyDiscovered(suiteSoftwareId, workstationId);
            if (suiteScanRuleValue > 0 && !isSuiteAlreadyDiscovered) {
// suite rule is more than zero and suite is not yet created. So check whether the suite software count is more than suite scan rule configured
                List<Long> suiteComponentSoftwareIds = new SoftwareRepository().getSuiteComponentSoftwareIds(suiteSoftwareId);
                Long installationCount = getInstallationCount(workstationId, suiteComponentSoftwareIds);
                if (installationCount >= suiteScanRuleValue) {
                    new SoftwareUtil().updateAsSuiteInstallation(suiteSoftwareId, new Long[]{workstationId});
                }
            } else if (suiteScanRuleValue > 0 && isSuiteAlreadyDiscovered && suiteSoftwareId.longValue() != softwareId.longValue()) {
// suite rule is configured and the suite is already discovered, so mark its unlicensed components as suite installations
                List<Long> suiteComponentSoftwareIds = new SoftwareRepository().getSuiteComponentSoftwareIds(suiteSoftwareId);
                UpdateQuery update = new UpdateQueryImpl("SoftwareInfo");
                Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentSoftwareIds.toArray(), QueryConstants.IN);
                criteria = criteria.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL);
                criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.EQUAL);
                criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.FALSE, QueryConstants.EQUAL);
                update.setCriteria(criteria);
                update.setUpdateColumn("ISSUITEINSTALLATION", true);
                ResourcesUtil.getInstance().update(update);
            }
        } else if (noOfOccurences > 1) {
            logger.log(Level.INFO, "The software id '{0}' is presented more than one suite so automatic suite scan failed.", new Object[]{softwareId});
        }
    }

    /**
     * Counts the workstation's installations of the given components that have no license.
     */
    private Long getInstallationCount(Long workstationId, List suiteComponentSoftwareIds) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentSoftwareIds.toArray(), QueryConstants.IN);
        cri = cri.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.EQUAL);
        return (long) ResourcesUtil.getInstance().getPersistenceLite().get("SoftwareInfo", cri).size("SoftwareInfo");
    }

    /**
    * Fetches the license with its organization-wide and site details,
    * so their values can be used in updateComplianceDetails to calculate SWCompliance values.
    * 
    * @param licenseId
    * @return DataObject - It is the dataObject of license
    * @throws Exception 
    */
    private DataObject getLicenseDetails(Long licenseId) throws Exception{
        // The left joins keep the license even without an organization or Resources row. Callers
        // read a present OrganizationLicenses table as organization-wide and Resources SITEID as
        // the license's own site.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        String[] resId = {"RESOURCEID"};
        Join join = new Join("SoftwareLicenses", "OrganizationLicenses", resId, resId, Join.LEFT_JOIN);
        sql.addJoin(join);
        Join resjoin = new Join("SoftwareLicenses", "Resources", resId, resId, Join.LEFT_JOIN);
        sql.addJoin(resjoin);
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("OrganizationLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"));
        sql.addSelectColumn(Column.getColumn("Resources", "SITEID"));
        sql.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        return dObj;
    }

    
/**
 * Update all fields when licenses are allocated
 * @param allocatedLicenseId
 * @throws Exception
 */
    private void updateComplianceForLicenseAllocation(Long workstationSiteId, Long allocatedLicenseId, Long allocatedWorkstationId,Long softwareId,Boolean isUnlimitedInstallationAllowed) throws Exception {
        // A negative site such as -1 is passed on as null, and the allocation adds one.
        workstationSiteId = workstationSiteId != null && workstationSiteId < 0 ? null : workstationSiteId;
        updateComplianceDetails(workstationSiteId, allocatedLicenseId, allocatedWorkstationId, softwareId,isUnlimitedInstallationAllowed,1L,true);
    }

/**
 * Update all fields when licenses are de allocated
 * @param allocatedLicenseId
 * @throws Exception
 */
    private void updateComplianceForLicenseDeAllocation(Long workstationSiteId, Long allocatedLicenseId, Long allocatedWorkstationId, Long softwareId,Boolean isUnlimitedInstallationAllowed) throws Exception {
        // Same as allocation, but subtracts one.
        workstationSiteId = workstationSiteId != null && workstationSiteId < 0 ? null : workstationSiteId;
        updateComplianceDetails(workstationSiteId, allocatedLicenseId, allocatedWorkstationId, softwareId,isUnlimitedInstallationAllowed,-1L,true);
    }

    
    /**
     * Moves allocatedCount allocations of a license for one software through the overall row, the
     * workstation's site row, the base software of a downgrade and the license itself.
     * updateAllocatedColumn true moves ALLOCATED; false moves ALLOCATEDTODOWNGRADESW instead,
     * which is how a downgrade's base software is charged. AVAILABLE drops by the count unless the
     * license is a downgrade, disposed or unlimited. Example: ALLOCATED 4, AVAILABLE 6 and
     * INSTALLED 5 with one allocation become 5 and 5, and the type becomes over licensed.
     */
    private void updateComplianceDetails(Long workstationSiteId, Long allocatedLicenseId, Long allocatedWorkstationId, Long softwareId,Boolean isUnlimitedInstallationAllowed,Long allocatedCount,Boolean updateAllocatedColumn) throws Exception {
        Boolean isDowngradeLicense = Boolean.FALSE;
        Boolean isCompanyWideLicense = Boolean.FALSE;
        DataObject licDetails = getLicenseDetails(allocatedLicenseId);
        // Default status used when the license row is not found.
        Long licenseStatusId = CommonAssetUtil.getInstance().getLicenseStatusId("Active");
        if(licDetails.containsTable("SoftwareLicenses")){
            Row row = licDetails.getFirstRow("SoftwareLicenses");
            isDowngradeLicense = (Boolean)row.get("ISDOWNGRADELICENSE");
            licenseStatusId = (Long)row.get("STATUSID");
        }
        ArrayList<Long> sites = new ArrayList<Long>();
        // The list holds only the workstation's site, so the site loop runs once.
        sites.add(workstationSiteId);
        Long licenseSiteId = null;
        if(licDetails.containsTable("OrganizationLicenses")){
            isCompanyWideLicense = Boolean.TRUE;
        }else if(licDetails.containsTable("Resources")){
            licenseSiteId = licDetails.getFirstRow("Resources").get("SITEID") != null ? licDetails.getFirstRow("Resources").getLong("SITEID") : null;
        }
        Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);
        if(dObj.containsTable("SWComplianceDetails")){
            Row row = dObj.getFirstRow("SWComplianceDetails");
            UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
            update.setCriteria(cri);
            Long allocated = (Long)row.get("ALLOCATED");
            if(updateAllocatedColumn){
                allocated += allocatedCount;
            }
            // A negative result is floored at 0 and allocatedCount is zeroed too, so the site row,
            // the base software and the license itself are then not moved by the count.
            if(allocated < 0){
                allocated = 0L;
                allocatedCount = 0L;
            }
            Long allocatedtodowngradesw = (Long)row.get("ALLOCATEDTODOWNGRADESW");
            Long available = (Long)row.get("AVAILABLE");
            if(!isDowngradeLicense && !CommonAssetUtil.getInstance().getLicenseStatusId("Disposed").equals(licenseStatusId) && !isUnlimitedInstallationAllowed){
                available -= allocatedCount;
            }
            if(available < 0){
                available = 0L;
            }
            Long installed = (Long)row.get("INSTALLED");
            Long purchased = (Long)row.get("PURCHASED");
            // With unlimited purchases (-1) or calculation disabled, the type is left unchanged.
            if(purchased != -1 && CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){//If purchased contain -1 then there is no need for compliance calculation
                if(installed > allocated){
                    update.setUpdateColumn("SWCOMPLIANCETYPEID", getViolatedId());
                }else if((installed.longValue() == allocated.longValue()) && available > 0){
                    update.setUpdateColumn("SWCOMPLIANCETYPEID", getOverLicenseId());
                }else if(installed.longValue() == allocated.longValue()){
                    update.setUpdateColumn("SWCOMPLIANCETYPEID", getCompliantId());
                }else if(allocated > installed){
                    if(available == 0){
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", getCompliantId());
                    }else{
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", getOverLicenseId());
                    }
                }
            }
            if(updateAllocatedColumn){
                update.setUpdateColumn("ALLOCATED", allocated);
            }else{
                allocatedtodowngradesw += allocatedCount;
                allocatedtodowngradesw = allocatedtodowngradesw < 0 ? 0 : allocatedtodowngradesw;
                update.setUpdateColumn("ALLOCATEDTODOWNGRADESW", allocatedtodowngradesw);
            }
            if(!isDowngradeLicense && !isUnlimitedInstallationAllowed && !CommonAssetUtil.getInstance().getLicenseStatusId("Disposed").equals(licenseStatusId)){
                update.setUpdateColumn("AVAILABLE", available);
            }
            ResourcesUtil.getInstance().getPersistenceLite().update(update);
        }
        for(Long siteId:sites){
            cri = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
            dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", cri);
            if(dObj.containsTable("SWComplianceBySite")){
                Row row = dObj.getFirstRow("SWComplianceBySite");
                UpdateQuery update = new UpdateQueryImpl("SWComplianceBySite");
                update.setCriteria(cri);
                Long allocated = (Long)row.get("ALLOCATED");
                if(updateAllocatedColumn){
                    allocated += allocatedCount;
                }
                if(allocated < 0){
                    allocated = 0L;
                    allocatedCount = 0L;
                }
                Long allocatedtodowngradesw = (Long)row.get("ALLOCATEDTODOWNGRADESW");
                Long available = (Long)row.get("AVAILABLE");
                // Organization-wide licenses do not lower the site's AVAILABLE, and the value is
                // written below only when the license belongs to this very site.
                if(!isDowngradeLicense && !isUnlimitedInstallationAllowed && !CommonAssetUtil.getInstance().getLicenseStatusId("Disposed").equals(licenseStatusId) && !isCompanyWideLicense){
                    available -= allocatedCount;
                }
                if(available < 0){
                    available = 0L;
                }
                Long installed = (Long)row.get("INSTALLED");
                Long purchased = (Long)row.get("TOTALSITELICENSES");
                // A site with no purchased licenses always shows nothing available.
                if(purchased != null && purchased == 0L){
                    available = 0L;
                }
                if(purchased != -1 && CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
                    if(installed > allocated){
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", getViolatedId());
                    }else if((installed.longValue() == allocated.longValue()) && available > 0){
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", getOverLicenseId());
                    }else if(installed.longValue() == allocated.longValue()){
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", getCompliantId());
                    }else if(allocated > installed){
                        if(available == 0){
                            update.setUpdateColumn("SWCOMPLIANCETYPEID", getCompliantId());
                        }else{
                            update.setUpdateColumn("SWCOMPLIANCETYPEID", getOverLicenseId());
                        }
                    }
                } 
                available = available <= 0 ? 0 : available;
                Boolean updateAvailableCount = Boolean.FALSE;
                if(licenseSiteId != null && siteId != null && licenseSiteId.longValue() == siteId.longValue()){
                    updateAvailableCount = Boolean.TRUE;
                }
                if(!isDowngradeLicense && !isUnlimitedInstallationAllowed && updateAvailableCount){
                    update.setUpdateColumn("AVAILABLE", available);
                }
                if(updateAllocatedColumn){
                    update.setUpdateColumn("ALLOCATED", allocated);
                }else{
                    if(licenseSiteId != null){
                        allocatedtodowngradesw += allocatedCount;
                        allocatedtodowngradesw = allocatedtodowngradesw < 0 ? 0 : allocatedtodowngradesw;
                        update.setUpdateColumn("ALLOCATEDTODOWNGRADESW", allocatedtodowngradesw);
                    }
                }
                // The site row is written only when a column other than the type was set, so a
                // downgrade base with no license site leaves the row as it was.
                if(updateAllocatedColumn || licenseSiteId != null || (!isDowngradeLicense && !isUnlimitedInstallationAllowed && updateAvailableCount)){
                    ResourcesUtil.getInstance().getPersistenceLite().update(update);
                }
            }
        }
        Long baseLicenseId = null;
        Long baseSoftwareId = null;
        // For a downgrade license the same count is charged to the base software's
        // ALLOCATEDTODOWNGRADESW, and that call's final step moves the base license's own
        // ALLOCATED as well.
        if(isDowngradeLicense){
            DataObject baseSWDetails = getBaseLicenseForDowngrade(allocatedLicenseId);
            if(baseSWDetails.containsTable("SoftwareLicenses")){
                baseLicenseId = (Long)baseSWDetails.getFirstRow("SoftwareLicenses").get("RESOURCEID");
            }
            if(baseSWDetails.containsTable("ComponentDefinitionSoftware")){
                baseSoftwareId = (Long)baseSWDetails.getFirstRow("ComponentDefinitionSoftware").get("SOFTWAREID");
            }
            if((baseSoftwareId != null) && (baseLicenseId != null)){
                updateComplianceDetails(workstationSiteId, baseLicenseId, allocatedWorkstationId, baseSoftwareId,isUnlimitedInstallationAllowed,allocatedCount,false);
            }
        }
        // The license's own ALLOCATED moves last.
        updateAllocatedCount(allocatedLicenseId,allocatedCount);
    }

    
    /**
     * Changes a license's ALLOCATED by allocatedCount, floored at 0, but never past
     * INSTALLATIONSCOUNT; unlimited licenses are always updated. For example a license of 5 with 5
     * allocated ignores another allocation but accepts a release to 4. A license whose ALLOCATED
     * already exceeds its count is not touched.
     */
    private void updateAllocatedCount(Long allocatedLicenseId,Long allocatedCount) throws Exception{
        Criteria cri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), allocatedLicenseId, QueryConstants.EQUAL);
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SoftwareLicenses", cri);
        if(dObj.containsTable("SoftwareLicenses")){
            Row row = dObj.getFirstRow("SoftwareLicenses");
            Long allocated = (Long)row.get("ALLOCATED");
            Long purchased = (Long)row.get("INSTALLATIONSCOUNT");
            if(purchased == null || (purchased != null && purchased >= allocated)){
                allocated += allocatedCount;
                if(allocated < 0){
                    allocated = 0L;
                }
                if(purchased == null || allocated <= purchased){
                    UpdateQuery update = new UpdateQueryImpl("SoftwareLicenses");
                    update.setCriteria(cri);
                    update.setUpdateColumn("ALLOCATED", allocated);
                    ResourcesUtil.getInstance().getPersistenceLite().update(update);
                }
            }
        }
    }

    
    /**
     * Fetches the base licenses that UpgradeLicenses links to the upgrade license, with the
     * software of each.
     */
    private DataObject getBaseLicenseForUpgrade(Long upgradeLicenseId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        String[] resId = {"RESOURCEID"};
        Join resJoin = new Join("SoftwareLicenses", "Resources", resId, resId, Join.LEFT_JOIN);
        sql.addJoin(resJoin);
        String[] compId = {"COMPONENTID"};
        Join cds = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, Join.LEFT_JOIN);
        sql.addJoin(cds);
        SelectQuery subquery = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
        subquery.addSelectColumn(Column.getColumn("UpgradeLicenses", "BASELICENSEID")); 
        Criteria tmpCri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"), upgradeLicenseId, QueryConstants.EQUAL);
        subquery.setCriteria(tmpCri);
        Column dc = new DerivedColumn("UPGRADEDLICENSEID", subquery);
        Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), dc, QueryConstants.IN);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
        DataObject dbFetch = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        return dbFetch;
    } 

    
    /**
     * Same lookup through DowngradeLicenses for a downgrade license.
     */
    private DataObject getBaseLicenseForDowngrade(Long downgradeLicenseId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        String[] resId = {"RESOURCEID"};
        Join resJoin = new Join("SoftwareLicenses", "Resources", resId, resId, Join.LEFT_JOIN);
        sql.addJoin(resJoin);
        String[] compId = {"COMPONENTID"};
        Join cds = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, Join.LEFT_JOIN);
        sql.addJoin(cds);
        SelectQuery subquery = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
        subquery.addSelectColumn(Column.getColumn("DowngradeLicenses", "BASELICENSEID")); 
        Criteria tmpCri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"), downgradeLicenseId, QueryConstants.EQUAL);
        subquery.setCriteria(tmpCri);
        Column dc = new DerivedColumn("DOWNGRADEDLICENSEID", subquery);
        Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), dc, QueryConstants.IN);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
        DataObject dbFetch = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        return dbFetch;
    }


    /**
     * Row form: reads software, workstation, license and suite flag from the installation row.
     */
    public void updateComplianceForSoftwareInstallation(Row softwareRow,Row swUsageRow,Long workstationSiteId,boolean isInstalled) throws Exception
    {
        updateComplianceForSoftwareInstallation((Long) softwareRow.get("SOFTWAREID"),(Long) softwareRow.get("WORKSTATIONID"), workstationSiteId, (Long) softwareRow.get("LICENSEID"),(Boolean) softwareRow.get("ISSUITEINSTALLATION"),swUsageRow,isInstalled );

    }

    
    /**
     * Adds or removes one installation in the overall and site counts and moves its license
     * allocation. Suite component installations are counted under their suite. Removing a suite
     * also deletes the suite installations of its components on the workstation. Failures are
     * printed and logged, not rethrown.
     */
    private void updateComplianceForSoftwareInstallation (Long softwareId,Long allocatedWorkstationId,Long workstationSiteId,Long allocatedLicenseId,Boolean isSuiteComponentInstallation,Row swUsageRow , boolean isInstalled) throws Exception
    {
        try
        {
            // 0 = equal, 8 = in, 5 = greater than
            Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), softwareId, QueryConstants.EQUAL);
            // Suite rows where the software is the suite or one of its components.
            cri = cri.or(new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
            DataObject suiteDetails = CommonAssetUtil.getInstance().getSuiteDetails(cri);

            // On removal of a component, nothing is counted while any component of the suite is
            // still a suite installation on the workstation. Once none is, the suite's own
            // installation on the workstation is deleted through SoftwareAPIUtil and counted as
            // removed, together with the suite's allocated license. If the suite has no
            // installation there, nothing is counted.
            if(isSuiteComponentInstallation != null && isSuiteComponentInstallation == true){
                Row tmpRow = suiteDetails.getRow("SuiteSoftwares");
                if(tmpRow != null) {
                    softwareId = (Long) tmpRow.get("SUITESOFTWAREID"); // if its a suite component then use the suite id for the counts
                    if (!isInstalled) { // only on uninstallation of the component
                        List otherSuiteSoftwareIds = new SoftwareRepository().getSuiteComponentSoftwareIds(softwareId);
                        if (otherSuiteSoftwareIds != null && otherSuiteSoftwareIds.size() > 0) {
                            cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), otherSuiteSoftwareIds.toArray(), QueryConstants.IN);
                            cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), allocatedWorkstationId, QueryConstants.EQUAL);
                            cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, QueryConstants.EQUAL);
                            DataObject tmpObj = ResourcesUtil.getInstance().getPersistenceLite().get("SoftwareInfo", cri);
                            if (tmpObj.containsTable("SoftwareInfo")) {
                                softwareId = null;
                            } else {
                                Long l1 = new SoftwareUtil().getAllocatedLicenseId(softwareId, allocatedWorkstationId);
                                allocatedLicenseId = l1;
                                cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
                                cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), allocatedWorkstationId, QueryConstants.EQUAL);
                                DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SoftwareInfo", cri);
                                if (dObj.containsTable("SoftwareInfo")) {
                                    Long softwareInstallationId = dObj.getFirstRow("SoftwareInfo").getLong("SOFTWAREINFOID");
                                    SoftwareAPIUtil.getInstance().deleteSoftwareInstallations(softwareId, new Long[]{allocatedWorkstationId}, new Long[]{softwareInstallationId});
                                } else {
                                    softwareId = null;
                                }
                            }
                        }
                    }
                }
            }else if (!isInstalled) { // if its a suite then delete the entries of its components installed as part of the suite in the given workstation
                // Removing a software that is not flagged as a suite component, when it is a
                // suite, deletes every component installation on the workstation that is flagged
                // as part of a suite.
                Row tmpRow = suiteDetails.getRow("SuiteSoftwares");
                if(tmpRow != null) {
                    List otherSuiteSoftwareIds = new SoftwareRepository().getSuiteComponentSoftwareIds(softwareId);
                    if (otherSuiteSoftwareIds != null && otherSuiteSoftwareIds.size() > 0) {
                        cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), otherSuiteSoftwareIds.toArray(), QueryConstants.IN);
                        cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), allocatedWorkstationId, QueryConstants.EQUAL);
                        cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, QueryConstants.EQUAL);
                        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SoftwareInfo", cri);
                        if (dObj.containsTable("SoftwareInfo")) {
                            ResourcesUtil.getInstance().getPersistenceLite().delete(cri);
                        }
                    }
                }
            }

            // Example: overall INSTALLED 8 and ALLOCATED 6 with a licensed installation added
            // become 9 and 7; removals floor both at 0.
            if(softwareId != null) {
                Criteria criteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
                DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", criteria);
                if (dObj.containsTable("SWComplianceDetails")) {
                    Row row = dObj.getRow("SWComplianceDetails");
                    Long purchased = (Long) row.get("PURCHASED");
                    Long installed = (Long) row.get("INSTALLED");
                    Long allocated = (Long) row.get("ALLOCATED");
                    Long existingAvailable = (Long) row.get("AVAILABLE");
                    Long allocatedToOtherSW = (Long) row.get("ALLOCATEDTODOWNGRADESW");
                    Long frequentlyUsedCount = (Long) row.get("FREQUENTLYUSED");
                    Long rarelyUsedCount = (Long) row.get("RARELYUSED");
                    Long occasionallyUsedCount = (Long) row.get("OCCASIONALLYUSED");

                    // update the usage counts
                    if (swUsageRow != null) {
                        String swUsage =  SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeName(swUsageRow.getLong("SOFTWAREUSAGETYPEID"));
                        if ("Frequently".equalsIgnoreCase(swUsage)) {
                            if(isInstalled)
                                frequentlyUsedCount++;
                            else if (frequentlyUsedCount > 0 )
                                frequentlyUsedCount--;
                        }else if ("Occasionally".equalsIgnoreCase(swUsage)){
                            if (isInstalled)
                                occasionallyUsedCount++;
                            else if (occasionallyUsedCount > 0 )
                                occasionallyUsedCount--;
                        }else if ("Rarely".equalsIgnoreCase(swUsage)){
                            if (isInstalled)
                                rarelyUsedCount++;
                            else if (rarelyUsedCount > 0 )
                                rarelyUsedCount--;
                        }
                    }


                    if (isInstalled) {
                        installed++;
                    } else if (installed > 0){
                        installed--;
                    }

                    if (allocatedLicenseId != null && !isInstalled) {
                        if(allocated>0)
                            allocated--;
                    } else if(allocatedLicenseId != null && isInstalled) {
                        allocated++;
                    }

                    Long availableLicenses=null; //available is updated only when an allocated license is released
                    // A released non-downgrade license adds one to AVAILABLE and a downgrade
                    // license leaves it; in every other case updateSoftwareComplianceType derives
                    // it.
                    if(!isInstalled && allocatedLicenseId!=null){
                        DataObject tmpObj=getLicenseDetails(allocatedLicenseId);
                         if(tmpObj.containsTable("SoftwareLicenses")){
                            Boolean isDowngradeLicense= (Boolean) tmpObj.getRow("SoftwareLicenses").get("ISDOWNGRADELICENSE");
                            if(isDowngradeLicense){  // available should not be modified
                                availableLicenses=existingAvailable;
                            }else{
                                availableLicenses=existingAvailable + 1;
                            }
                        }
                    }
                    // -1 selects the overall row.
                    updateSoftwareComplianceType(-1L ,softwareId, purchased, installed, allocated, allocatedToOtherSW, frequentlyUsedCount, occasionallyUsedCount, rarelyUsedCount, availableLicenses);

                    // The site row gets the same change when a workstation is known.
                    if (allocatedWorkstationId != null) {
                        updateSiteComplianceForInstallChanges(workstationSiteId, softwareId, allocatedWorkstationId, allocatedLicenseId, swUsageRow, isInstalled);
                    }
                }
            }
            // The license's own ALLOCATED moves even when no software row was counted. A downgrade
            // license also charges its base software's ALLOCATEDTODOWNGRADESW and the base
            // license's ALLOCATED.
            if(allocatedLicenseId != null) {
                Long allocatedCount=-1L;
                if (isInstalled) {
                    allocatedCount=1L;
                }
                updateAllocatedCount(allocatedLicenseId,allocatedCount);

                DataObject dObject=getLicenseDetails(allocatedLicenseId);
                if(dObject.containsTable("SoftwareLicenses")){
                    Long baseSoftwareId=null;
                    Long baseLicenseId=null;
                    Boolean isDowngradeLicense=false;
                    Boolean isUnlimitedInstallationAllowed = false;

                    Row licenseRow=dObject.getFirstRow("SoftwareLicenses");
                    isDowngradeLicense= (Boolean) licenseRow.get("ISDOWNGRADELICENSE");
                    if(licenseRow.get("INSTALLATIONSCOUNT")==null){
                        isUnlimitedInstallationAllowed= true;
                    }
                    if(isDowngradeLicense){
                        DataObject baseSWDetails=getBaseLicenseForDowngrade(allocatedLicenseId);
                        if(baseSWDetails.containsTable("SoftwareLicenses")){
                            baseLicenseId=((Long) baseSWDetails.getFirstRow("SoftwareLicenses").get("RESOURCEID"));
                        }
                        if(baseSWDetails.containsTable("ComponentDefinitionSoftware")){
                            baseSoftwareId= ((Long) baseSWDetails.getFirstRow("ComponentDefinitionSoftware").get("SOFTWAREID"));
                        }
                        if(baseSoftwareId !=null && baseLicenseId !=null){
                            updateComplianceDetails(workstationSiteId, baseLicenseId, allocatedWorkstationId, baseSoftwareId, isUnlimitedInstallationAllowed, allocatedCount, false);
                        }
                    }

                }

            }
        } catch(Exception exp) {
            exp.printStackTrace();
            logger.log(Level.SEVERE, "Error while updating software compliance : {0} {1}", new Object[]{exp.getMessage(), exp});
        }
    }

    /**
     * Keeps the overall rows in step with the software list. Each insert gets a new
     * SWComplianceDetails row, typed compliant and cached when its software type enables
     * calculation; all new rows are added together at the end. A change of software type resets
     * the purchase, availability, allocation and CAL counts to 0 on the overall and site rows. A
     * delete only drops the software from the cache.
     */
    public void handleSoftware(DataObject dObj) throws Exception{
        java.util.Iterator it=dObj.getRows("SoftwareList");
        Row row = null;
        DataObject tmpObj=ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
        while(it.hasNext()){
            row=(Row)it.next();
            Long softwareId=(Long)row.get("SOFTWAREID");
        	if(row.getOperationIndex()==1){//INSERT
                Row scrow=new Row("SWComplianceDetails");
                scrow.set("SOFTWAREID",softwareId);
                if(CommonAssetUtil.getInstance().isComplianceCalculationEnabledForType((Long) row.get("SOFTWARETYPEID"))){
                    scrow.set("SWCOMPLIANCETYPEID",getCompliantId());
                    CommonAssetUtil.getInstance().addSoftwareIdToCache(softwareId);
                }
                tmpObj.addRow(scrow);
            }else if(row.getOperationIndex()==2){//UPDATE
                Long orginalTypeId=(Long)row.getOriginalValue("SOFTWARETYPEID");
                Long currentTypeId=(Long)row.get("SOFTWARETYPEID");
                // After a type change with calculation enabled, rows with no installations become
                // compliant and rows with installations become under licensed. Otherwise the type
                // is cleared and the software leaves the cache.
                if(!Objects.equals(orginalTypeId, currentTypeId)){
                    UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                    update.setUpdateColumn("PURCHASED",0L);
                    update.setUpdateColumn("AVAILABLE",0L);
                    update.setUpdateColumn("ALLOCATED",0L);
                    update.setUpdateColumn("ALLOCATEDTODOWNGRADESW",0L);
                    update.setUpdateColumn("CALCOUNT",0L);
                    Criteria softwareCriteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);

                    if(CommonAssetUtil.getInstance().isComplianceCalculationEnabledForType(currentTypeId)) {
                        // The same update object runs twice, with new criteria and a new type each
                        // time.
                        update.setCriteria(softwareCriteria.and(Column.getColumn("SWComplianceDetails", "INSTALLED"), Integer.valueOf(0), QueryConstants.EQUAL));
                        update.setUpdateColumn("SWCOMPLIANCETYPEID",getCompliantId());
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);
                        update.setCriteria(softwareCriteria.and(Column.getColumn("SWComplianceDetails", "INSTALLED"), Integer.valueOf(0), QueryConstants.GREATER_THAN));
                        update.setUpdateColumn("SWCOMPLIANCETYPEID",getViolatedId());
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);
                        CommonAssetUtil.getInstance().addSoftwareIdToCache(softwareId);
                    }else{
                        update.setCriteria(softwareCriteria);
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", null);
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);
                        CommonAssetUtil.getInstance().removeSoftwareIdFromCache(softwareId);
                    }
                    update = new UpdateQueryImpl("SWComplianceBySite");
                    update.setUpdateColumn("TOTALSITELICENSES",0L);
                    update.setUpdateColumn("ALLOCATED",0L);
                    update.setUpdateColumn("ALLOCATEDTODOWNGRADESW",0L);
                    update.setUpdateColumn("AVAILABLE",0L);
                    update.setUpdateColumn("CALCOUNT",0L);
                    softwareCriteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
                    // Site rows get the same reset; here the enabled check is made by software id
                    // rather than by type.
                    if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
                        update.setCriteria(softwareCriteria.and(Column.getColumn("SWComplianceBySite", "INSTALLED"), Integer.valueOf(0), QueryConstants.EQUAL));
                        update.setUpdateColumn("SWCOMPLIANCETYPEID",getCompliantId());
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);
                        update.setCriteria(softwareCriteria.and(Column.getColumn("SWComplianceBySite", "INSTALLED"), Integer.valueOf(0), QueryConstants.GREATER_THAN));
                        update.setUpdateColumn("SWCOMPLIANCETYPEID",getViolatedId());
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);
                    }else{
                        update.setCriteria(softwareCriteria);
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", null);
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);
                    }
                }
            }else if(row.getOperationIndex()==3){//DELETE
            	logger.log(Level.FINE,"No need to do any action");
                CommonAssetUtil.getInstance().removeSoftwareIdFromCache(softwareId);
            }
        }
        if(tmpObj.containsTable("SWComplianceDetails")){
            ResourcesUtil.getInstance().getPersistenceLite().add(tmpObj);
        }
    }


    /**
     * Sums the CAL counts of the client access licenses of the given software.
     * @param siteId site of the licenses, -1 for licenses without a site, null for all sites
     * @param softwareId
     * @return the purchased count, null if any license has no CAL count
     * @throws Exception
     */
    private Long getPurchasedCALLicenseCount(Long siteId,Long softwareId) throws  Exception{
        // Adds up NOOFCAL over the CAL licenses of the software; a site of -1 limits the sum to
        // licenses with no site. No matching license gives 0, and counts of 10 and 25 give 35.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ClientAccessLicense"));
        String[] resId = {"RESOURCEID"};
        String[] licId = {"LICENSEID"};
        Join join1 = new Join("ClientAccessLicense", "SoftwareLicenses", licId, resId, Join.LEFT_JOIN);
        sql.addJoin(join1);

        Join join2 = new Join("SoftwareLicenses", "Resources", resId, resId, Join.LEFT_JOIN);
        sql.addJoin(join2);

        String[] compId = {"COMPONENTID"};
        Join join3 = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, Join.LEFT_JOIN);
        sql.addJoin(join3);

        Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);

        if (siteId != null) {
             siteId = siteId == -1 ? null : siteId;
            cri = cri.and(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.EQUAL);
        }
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "LICENSEID"));
        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "NOOFCAL"));
        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "PROCESSORCOUNT"));

        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);


        if (dObj.containsTable("Resources")) {
            Long purchased=0L;
            Long calCount=null;
            java.util.Iterator it=dObj.getRows("ClientAccessLicense");
            while(it.hasNext()){
                Row row=(Row)it.next();
                calCount=(Long)row.get("NOOFCAL");
                // without a CAL count the total can not be found
                if(calCount==null){
                    purchased=null;
                    break;
                }
                purchased+=(Long) row.get("NOOFCAL");
            }
            return purchased;

            }
            return 0L;
    }

    /**
     *
     * @param componentId
     * @return the purchased and available counts
     *
     * @throws Exception
     */
    private Map<String, Long> getPurchasedAndAvailableCount( Long componentId) throws Exception {
        // Recounts by the component's software over all sites.
        return getPurchasedAndAvailableCount(null,componentId,false);
    }

    
    /**
     * Recounts purchased and available installations for a software, given by component id unless
     * isSoftware is true. Only licenses that are not disposed, not tracked by CAL and not
     * downgrades count. A positive siteId keeps that site, -1 keeps unsited licenses and null
     * keeps all. If any license is of the "Unlimited" installation type, PURCHASED is -1.
     * Otherwise the counts are summed, and available adds count minus allocated per license;
     * licenses of 10 with 4 allocated and 5 with 5 allocated give 15 and 6. No license gives 0 and
     * 0.
     */
    private Map<String,Long> getPurchasedAndAvailableCount(Long siteId, Long componentId, boolean isSoftware) throws Exception{
        Map data = new LinkedHashMap();
        Long softwareId = null;
        Long purchased = 0L;
        Long available = 0L;
        if(isSoftware){
            softwareId = componentId;
        }
        else {
            softwareId = getSoftwareId(componentId);
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        String[] resId = {"RESOURCEID"};
        Join join1 = new Join("SoftwareLicenses", "Resources", resId, resId , Join.LEFT_JOIN);
        sql.addJoin(join1);
        String[] licenseTypeId = {"LICENSETYPEID"};
        Join join2 = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId , Join.LEFT_JOIN);
        sql.addJoin(join2);
        String[] installationTypeId = {"INSTALLATIONTYPEID"};
        Join join3 = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId, installationTypeId , Join.LEFT_JOIN);
        sql.addJoin(join3);
        String[] trackById = {"TRACKBYID"};
        Join trackBy = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById , Join.LEFT_JOIN);
        sql.addJoin(trackBy);
        String[] compId = {"COMPONENTID"};
        Join join4 = new Join("Resources", "ComponentDefinitionSoftware", compId, compId , Join.LEFT_JOIN);
        sql.addJoin(join4);
        Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), QueryConstants.NOT_EQUAL);
        if(siteId != null && siteId > 0){
            cri = cri.and(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.EQUAL);
        }
        else if(siteId != null && siteId == -1){
            cri = cri.and(Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL);
        }
        cri = cri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"),"CAL", QueryConstants.NOT_EQUAL);
        cri = cri.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInstallationTypes", "INSTALLATIONTYPEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInstallationTypes", "NAME"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        if (dObj.containsTable("Resources")) {
            Row insType = dObj.getRow("SoftwareInstallationTypes", new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", QueryConstants.EQUAL));
            if (insType == null) {
                for (Iterator it = dObj.getRows("SoftwareLicenses"); it.hasNext();) {
                    Row row = (Row) it.next();
                    Long liceInstallCount = (Long) row.get("INSTALLATIONSCOUNT");
                    Long liceAllocated = (Long) row.get("ALLOCATED");
                    if (liceInstallCount != null)
                        purchased = purchased + liceInstallCount;
                    if (liceInstallCount != null && liceAllocated != null) {
                        available = available + (liceInstallCount - liceAllocated);
                    }
                }
                data.put("PURCHASED", purchased);
                data.put("AVAILABLE", available);
            } else {
                data.put("PURCHASED", -1L);
                data.put("AVAILABLE", available);
            }
        } else {
            data.put("PURCHASED", purchased);
            data.put("AVAILABLE", available);
        }
        return data;
    }

    
    /**
     * Finds, among the deletions in the operation list, the SWUsageInfo row of the same
     * installation; callers use it on deletions to learn which usage count to lower. Returns null
     * when none matches or on error.
     */
    public Row getSoftwareUsageInformation(Row swInfoRow, List operations){
        try {
            Long swInfoId = (Long) swInfoRow.get("SOFTWAREINFOID");

            for (Object obj : operations) {
                ActionInfo actinfo = (ActionInfo) obj;
                Row involvedRow = actinfo.getValue();
                if (involvedRow.getOperationIndex() == 3) {
                    String involvedTable = involvedRow.getOriginalTableName();
                    if ("SWUsageInfo".equals(involvedTable)) {
                        Long usageSwInfoID = involvedRow.getLong("SOFTWAREINFOID");
                        if (usageSwInfoID.longValue() == swInfoId.longValue()) {
                            return involvedRow;
                        }
                    }
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            logger.log(Level.SEVERE, "Error while getting software usage information : {0} {1}", new Object[]{exp.getMessage(),exp});
        }
        return null;
    }

    
    /**
     * Records that a purchase request was detached from a purchase order. It adds a PRHistory row
     * by the current user with a localized comment and a PRHistoryDiff row with operation "R"
     * holding the order id and its custom id. Errors are printed and swallowed.
     */
    public void updatePurchaseRequestHistory(Row involvedRow) throws Exception{
        try {
            DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
            Row prhistory = new Row("PRHistory");
            prhistory.set("REQUESTID", involvedRow.get("REQUESTID"));
            prhistory.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
            prhistory.set("OPERATIONTIME", System.currentTimeMillis());
            prhistory.set("COMMENTS", new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.history.detached.frompo", new Long[] {involvedRow.getLong("PURCHASEORDERID")}));
            dObj.addRow(prhistory);
            Row prhistorydiff = new Row("PRHistoryDiff");
            prhistorydiff.set("HISTORYID", prhistory.get("HISTORYID"));
            prhistorydiff.set("COLUMNNAME", "PURCHASEORDERID");
            prhistorydiff.set("CURRENT_VALUE", involvedRow.get("PURCHASEORDERID"));
            prhistorydiff.set("OPERATION", "R");
            prhistorydiff.set("RELATIVECOLUMN", "POCUSTOMID");
            prhistorydiff.set("RELATIVECOLUMN_VALUE", getPOCustomID((Long) involvedRow.get("PURCHASEORDERID")));
            dObj.addRow(prhistorydiff);
            ResourcesUtil.getInstance().getPersistenceLite().add(dObj);
        } catch(Exception exp) {
            exp.printStackTrace();
        }
    }

    
    /**
     * POCUSTOMID of the order, or null when the order does not exist.
     */
    private String getPOCustomID(Long purchaseOrderId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        query.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
        query.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID"));
        query.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, QueryConstants.EQUAL));
        DataObject dObject = ResourcesUtil.getInstance().getPersistenceLite().get(query);
        if(dObject.containsTable("PurchaseOrder")) {
            return (String)dObject.getFirstRow("PurchaseOrder").get("POCUSTOMID");
        }
        return null;
    }

    
    /**
     * A deleted alias of a PurchaseQuotes custom field removes its lower-cased column name from
     * the quotes module's udf_fields; other tables are ignored.
     */
    public void updateAdditionalFieldsInListview(Row deletedRow) throws Exception {
        if ("ColumnAliases".equals(deletedRow.getTableName())) {
            Row row = null;
            String tableName = (String) deletedRow.get("TABLENAME");
            if("PurchaseQuotes".equals(tableName)) {
                AQBManager.getInstance().removeColumn("quotes", "udf_fields", ((String) deletedRow.get("COLUMNNAME")).toLowerCase());
            }
            
        }
    }

    
    public void updateFrameworkCache(Row deletedRow) throws Exception {
    }

    
    /**
     * Refreshes list view columns for purchase request or quote custom fields. A single alias row
     * is added as one column, while several rows replace the whole udf_fields list after every
     * existing column is removed. Columns whose ADMINLABEL contains "Date" get the date type.
     * Errors are printed and swallowed.
     */
    public void updateFrameworkCache(DataObject dObj) throws Exception {
        try {
            Row row = null;
            String tableName = (String) dObj.getFirstRow("ColumnAliases").get("TABLENAME");
            if("PurchaseRequest_Fields".equals(tableName) || "PurchaseQuotes".equals(tableName)) {
                String moduleName = "PurchaseRequest_Fields".equals(tableName) ? "purchaseRequest" : "quotes";
                List addedColumns = new ArrayList();
                if(dObj.size("ColumnAliases") == 1) {
                    row = dObj.getFirstRow("ColumnAliases");
                    ColumnDetails colObj = new ColumnDetails();
                    colObj.name = (String)row.get("COLUMNNAME");
                    colObj.alias = colObj.name.toLowerCase();
                    colObj.displayname = (String)row.get("ALIASNAME");
                    colObj.inputField = colObj.alias;
		    if (row.get("ADMINLABEL").toString().indexOf("Date") >= 0) {
                        colObj.type = "date";
                    }
                    addedColumns.add(colObj);
                }
                else {
                    TableDetails tableObj  = ((AQBManager.getInstance().getModuleDetails(moduleName)).tableDetails).get("udf_fields");
                    if(tableObj.columns != null) {
                        ColumnDetails columnObj = null;
                        // The column names are copied into a new map before removal, so the loop
                        // does not iterate the table's own column map while columns are removed.
                        LinkedHashMap new_hash_map = new LinkedHashMap();
                        new_hash_map.putAll(tableObj.columns);
                        Iterator itr = new_hash_map.keySet().iterator();
                        while(itr.hasNext()) {
                            AQBManager.getInstance().removeColumn(moduleName, "udf_fields", (String)itr.next());
                        }
                    }
                    for (Iterator it = dObj.getRows("ColumnAliases"); it.hasNext();) {
                        row = (Row) it.next();
                        ColumnDetails colObj = new ColumnDetails();
                        colObj.name = (String) row.get("COLUMNNAME");
                        colObj.alias = colObj.name.toLowerCase();
                        colObj.displayname = (String) row.get("ALIASNAME");
                        colObj.inputField = colObj.alias;
                        if (row.get("ADMINLABEL").toString().indexOf("Date") >= 0) {
                            colObj.type = "date";
                        }
                        addedColumns.add(colObj);
                    }
                }
                if(addedColumns.size() > 0) {
                    AQBManager.getInstance().addNewColumn(moduleName, "udf_fields", addedColumns);
                }
                
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Builds the latest name-to-alias map of the custom fields and syncs the list view columns
     * with it. A single purchase request field change starts from all stored aliases of the table,
     * so the map still lists every field, and rows of the change then overwrite their entries.
     */
    public void updateAdditionalFieldsInListview(DataObject dObj) throws Exception {
        Row row = null;
        String tableName = (String) dObj.getFirstRow("ColumnAliases").get("TABLENAME");
        HashMap<String, String> latestColumns = new LinkedHashMap<String, String>(dObj.size("ColumnAliases"));
        if ("PurchaseRequest_Fields".equals(tableName) && dObj.size("ColumnAliases") == 1) {
            DataObject existingDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
            for (Iterator it = existingDO.getRows("ColumnAliases"); it.hasNext();) {
                row = (Row) it.next();
                latestColumns.put((String) row.get("COLUMNNAME"), (String) row.get("ALIASNAME"));
            }
        }
        for (Iterator it = dObj.getRows("ColumnAliases"); it.hasNext();) {
            row = (Row) it.next();
            latestColumns.put((String) row.get("COLUMNNAME"), (String) row.get("ALIASNAME"));
        }
        updateModifiedColumns(tableName, latestColumns);
    }

    /**
     * Syncs the FlexiColumn rows of each FlexiTable with that name to latestColumns. A known
     * column with a new alias is renamed, one with the same alias is kept, and a column not in the
     * map is deleted. Names matched by no column are added to every table as hidden columns, not
     * searchable and marked as dates when the name contains "DATE", with hidden entries for each
     * personalized user. All changes are written in one update.
     */
    private void updateModifiedColumns(String tableName, HashMap<String, String> latestColumns) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("FlexiTable"));
        String[] flexiTableId = {"FLEXITABLEID"};
        Join column = new Join("FlexiTable", "FlexiColumn", flexiTableId, flexiTableId , Join.LEFT_JOIN);
        sql.addJoin(column);
        Criteria cri = new Criteria(Column.getColumn("FlexiTable", "NAME"), tableName, QueryConstants.EQUAL, false);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("FlexiTable", "FLEXITABLEID"));
        sql.addSelectColumn(Column.getColumn("FlexiTable", "VIEWID"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "FLEXICOLUMNID"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "FLEXITABLEID"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "NAME"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "DISPLAYNAME"));
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        if (dObj.containsTable("FlexiTable")) {
           Long tableId = null;
           Long viewId = null;
           String columnName = null;
           String displayName = null;
           Row row = null;

           ArrayList<String> updatedColumns = new ArrayList<String>();
           for (Iterator it = dObj.getRows("FlexiTable"); it.hasNext();) {
              row = (Row) it.next();
              tableId = (Long) row.get("FLEXITABLEID");
              viewId = (Long) row.get("VIEWID");
              cri = new Criteria(Column.getColumn("FlexiColumn", "FLEXITABLEID"), tableId, QueryConstants.EQUAL);
              for (Iterator itObj = dObj.getRows("FlexiColumn", cri); itObj.hasNext();) {
                 row = (Row) itObj.next();
                 columnName = (String) row.get("NAME");
                 displayName = (String) row.get("DISPLAYNAME");
                 if (latestColumns != null && latestColumns.containsKey(columnName) && (!latestColumns.get(columnName).toString().equals(displayName))) {
                     row.set("DISPLAYNAME", latestColumns.get(columnName));
                     dObj.updateRow(row);
                     if (!updatedColumns.contains(columnName)) {
                         updatedColumns.add(columnName);
                     }
                 } else if (latestColumns != null && latestColumns.containsKey(columnName)) {
                     if (!updatedColumns.contains(columnName)) {
                         updatedColumns.add(columnName);
                     }
                 } else {
                     dObj.deleteRow(row);
                 }
              }
           }

           // After this only new columns remain in latestColumns. For example a map of A, B and C
           // against stored A and D keeps A, deletes D and adds B and C.
           for (String name : updatedColumns) {
               latestColumns.remove(name);
           }

           if (latestColumns != null && latestColumns.size() > 0) {
              // viewId holds the VIEWID of the last FlexiTable row read above.
              ArrayList<Long> personalizedUsers = getPersonalizedUsers(viewId);
              for (Iterator it = dObj.getRows("FlexiTable"); it.hasNext();) {
                 row = (Row) it.next();
                 tableId = (Long) row.get("FLEXITABLEID");
                 for (Iterator itr = latestColumns.keySet().iterator(); itr.hasNext();) {
                      columnName = (String) itr.next();
                      displayName = latestColumns.get(columnName);
                      Row rowObj = new Row("FlexiColumn");
                     rowObj.set("FLEXITABLEID", tableId);
                      rowObj.set("NAME", columnName);
                      rowObj.set("DISPLAYNAME", displayName);
                      if (columnName.indexOf("DATE") >=0) {
                          rowObj.set("SEARCHABLE", Boolean.FALSE);
                          rowObj.set("ISDATECOLUMN", Boolean.TRUE);
                      }
                      rowObj.set("ISVISIBLE", Boolean.FALSE);
                      dObj.addRow(rowObj);
                      if (personalizedUsers != null) {
                          for (Long personalizedUserId : personalizedUsers) {
                              addToPersonalizedColumn(dObj, rowObj, viewId, personalizedUserId, columnName, displayName);
                          }
                      }
                  }
               }
           }
           ResourcesUtil.getInstance().update(dObj);
        }
    }

    
    /**
     * USERIDs with column settings in the view, one per user through the grouping; null when there
     * are none, which the caller checks.
     */
    private ArrayList getPersonalizedUsers(Long viewId) throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("DisplayColumnDetails"));
        Column userColumn = Column.getColumn("DisplayColumnDetails", "USERID");
        sql.addSelectColumn(userColumn);
        Column column = Column.getColumn("DisplayColumnDetails", "PKCOLUMNID").maximum();
        column.setColumnName("PKCOLUMNID");
        column.setColumnAlias("PKCOLUMNID");
        column.setTableAlias("DisplayColumnDetails");
        sql.setCriteria(new Criteria(Column.getColumn("DisplayColumnDetails", "VIEWID"), viewId, QueryConstants.EQUAL));
        sql.addSelectColumn(column);
        sql.addGroupByColumn(userColumn);
        DataObject dObj =  ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        ArrayList usersList = null;
        if(dObj.containsTable("DisplayColumnDetails")) {
            usersList = new ArrayList(dObj.size("DisplayColumnDetails"));
            for(Iterator it = dObj.getRows("DisplayColumnDetails"); it.hasNext();){
                usersList.add(((Row) it.next()).get("USERID"));
            }
        }
        return usersList;
    }

    
    /**
     * Adds a hidden DisplayColumnDetails entry for the user that points at the new FlexiColumn
     * row.
     */
    private void addToPersonalizedColumn(DataObject dObj ,Row rowObj, Long viewId, Long userId, String columnName, String displayName) throws Exception {
        Row row = new Row("DisplayColumnDetails");
        row.set("VIEWID", viewId);
        row.set("USERID", userId);
        row.set("COLUMNID", rowObj.get("FLEXICOLUMNID"));
        row.set("ISVISIBLE", Boolean.FALSE);
        dObj.addRow(row);
    }

    
    /**
     * A computer counts as active unless ComplianceCalculationUtil lists it as expired;
     * handleWorkstationStateChanges keeps that list.
     */
    public Boolean isActiveComputer(Long workstationId) throws Exception{
        return !ComplianceCalculationUtil.getInstance().getExpiredComputersList().contains(workstationId);
    }

    /**
     * For an update to WorkOrderStates, stops the technician timer of each WorkOrderStates row
     * that has a status, through a bridge loaded by class name. The row iterator is shared across
     * operations, so the rows are handled once, by the first matching operation.
     */
    public void techTimerUpdate(DataObject dObj) throws Exception{
        List operations = dObj.getOperations();
        Iterator iter = dObj.getRows("WorkOrderStates");
        for (Object obj : operations) {
            ActionInfo actinfo = (ActionInfo) obj;
            Row involvedRow = actinfo.getValue();
            if (involvedRow.getOperationIndex() == 2) {
                String involvedTable = involvedRow.getOriginalTableName();
                if (involvedTable.equals("WorkOrderStates")) {
                     AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                     while(iter.hasNext()) {
                                Row workorderStatesRow=(Row)iter.next();
                                Long statusId = (Long) workorderStatesRow.get("STATUSID");
                                if(statusId!=null){
                                    Long reqId = (Long)workorderStatesRow.get("WORKORDERID");
                                    sdpBridge.stopTechMarkTimer(reqId,statusId);
                                }
                    }
                }
            }
        }
    }
    }
