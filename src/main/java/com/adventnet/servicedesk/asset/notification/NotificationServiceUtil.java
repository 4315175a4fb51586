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
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationServiceUtil {

    private Logger logger = Logger.getLogger(NotificationServiceUtil.class.getName());
    private Long compliantId = null;
    private Long violatedId = null;
    private Long overLicenseId = null;
    public List<Long> suiteInstallations = null;
    private Boolean  isCacheDataLoaded = Boolean.FALSE;
    private Persistence proxy = null;
    private static NotificationServiceUtil nsutil = null;
    private static String isSoftwareUpdated = "IS_SOFTWARE_UPDATED";

    private NotificationServiceUtil() {

    }

    /**
     * Creates the shared instance lazily on first use; all callers share its cached ids and
     * persistence object.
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
     * The type id is looked up by name once and cached for the lifetime of the instance; the same
     * holds for the other compliance type ids.
     */
    private Long getCompliantId () throws Exception {
        if (compliantId == null) {
            compliantId = new SoftwareUtil().getSWComplianceTypeId("Compliant");
        }
        return compliantId;
    }

    private Long getViolatedId () throws Exception {
         if (violatedId == null) {
            violatedId = new SoftwareUtil().getSWComplianceTypeId("Under Licensed");
        }
        return violatedId;
    }
    private Long getOverLicenseId () throws Exception {
         if (overLicenseId == null) {
            overLicenseId = new SoftwareUtil().getSWComplianceTypeId("Over Licensed");
        }
        return overLicenseId;
    }

    /**
     * If the software is already queued, only its lastScanTime is refreshed; otherwise a new entry
     * is added. Exceptions are printed and swallowed, so the caller carries on.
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
      * Queues software for the scheduled compliance calculation instead of recalculating now. For
      * a SoftwareInfo update that moves an installation to other software, both ids are queued
      * because both counts change, e.g. original SOFTWAREID 10 and current 12 queue 10 and 12.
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
                                // oldSoftwareId is null for rows without an original value, and
                                // then only the current id is queued.
                                if(oldSoftwareId != null && currentSoftwareId.longValue() != oldSoftwareId.longValue()){
                                    addSoftwareToModifiedList(oldSoftwareId);
                                }
                            }

                        }
                    }
                }else{
                    // This path only looks at delete operations on SoftwareInfo rows of active
                    // computers.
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
     * Single-row form of the scheduling path: only SoftwareInfo rows of active computers are
     * queued.
     */
    private void addToSchedule(Row involvedRow) throws Exception {
       String involvedTable = involvedRow.getOriginalTableName();
       if(involvedTable.equals("SoftwareInfo") && isActiveComputer((Long)involvedRow.get("WORKSTATIONID"))){
            addSoftwareToModifiedList((Long)involvedRow.get("SOFTWAREID"));
       } 
    }
    /**
     * Entry point for persisted changes. A DataObject with table names takes precedence over a
     * single involvedRow. When scheduled calculation is on and a scan thread touches SoftwareInfo,
     * the change is only queued and the method returns without recalculating. Otherwise only the
     * first matching category below is handled, so a change touching both SoftwareInfo and
     * SoftwareLicenses is treated as a software change only.
     */
    public void updateModifiedDetails(DataObject dObj, List involvedTables, Row involvedRow, List operations, boolean isScanThread, Long siteId) throws Exception {

        // Suite installations are loaded once per instance, on the first call.
        if(!isCacheDataLoaded){
            loadSuiteInstalltions();
            isCacheDataLoaded = Boolean.TRUE;
        }
        boolean isScheduledUpdate = ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled();
        if (involvedTables != null && involvedTables.size() > 0) {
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
                // A SystemInfo change is only acted on when Resources changed with it; SystemInfo
                // alone needs no compliance update.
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

            String involvedTable = involvedRow.getOriginalTableName();
            if(isScheduledUpdate && involvedTable.equals("SoftwareInfo") && isScanThread){
                addToSchedule(involvedRow);
                return;
            } 
            boolean isSoftwareChanges = (involvedTable.equals("SoftwareList") || involvedTable.equals("SoftwareInfo")) ? true : false;
            boolean isLicenseChanges = (involvedTable.equals("SoftwareLicenses")) ? true : false;
            boolean isWorkstationChanges = (involvedTable.equals("SystemInfo")) ? true : false;
            boolean isCALInstallationChanges = involvedTable.equals("CALUsageInfo") ? true : false;
            Long lastUpdatedId = -1L;
            if (isSoftwareChanges) {
                if (involvedTable.equals("SoftwareList")) {
                    logger.log(Level.FINE, "No need to do any action");
                } else if (involvedTable.equals("SoftwareInfo")) {
                    if(isActiveComputer((Long)involvedRow.get("WORKSTATIONID"))){
                        Row swUsageRow = getSoftwareUsageInformation(involvedRow, operations);
                        updateComplianceForSoftwareInstallation(involvedRow, swUsageRow, siteId, false);
                    }
                }

            } else if (isLicenseChanges) {
                // The license row is keyed by RESOURCEID; its ClientAccessLicense, Resources and
                // OrganizationLicenses rows are found in the operations list by the same id.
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
     * Returns the first operation row of tableName whose compareColumnName equals licenseId, or
     * null if none matches. Both the argument and the column value are unboxed, so neither may be
     * null for a row of that table.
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
     * Runs once per SoftwareLicenses row. An exception stops the remaining rows and is only
     * logged.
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
                        // Without a ClientAccessLicense row, a license counts as CAL when its type
                        // is tracked by CAL and the type id was not changed in this update.
                        String trackBy = new SoftwareUtil().getTrackBy((Long) row.get("LICENSETYPEID"));
                        if ("CAL".equals(trackBy)) {
                            if (((Long) row.get("LICENSETYPEID")).longValue() == ((Long) row.getOriginalValue("LICENSETYPEID")).longValue()) {
                                isCAL = true;
                            }
                        }
                    }

                    resourceRow = dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
                    if (dObj.containsTable("OrganizationLicenses")) {
                        orgLicenseRow = dObj.getRow("OrganizationLicenses", new Criteria(Column.getColumn("OrganizationLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
                    }

                    // operation index: 1 = insert, 2 = update, 3 = delete
                    if (row.getOperationIndex() == 1) {

                        // A renewal is applied as an update of the base license that now carries
                        // the new count, so it replaces the base purchase instead of adding a
                        // second one.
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
     * Loads the base license through LicenseRenewalHistory and copies the renewal's
     * INSTALLATIONSCOUNT into it, e.g. base 50 and renewal 80 give the base row with 80. The
     * change stays in the loaded DataObject; this method does not persist it. If no base license
     * is found, the renewal row itself is returned.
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
     * Returns BASELICENSEID from the first history row whose RENEWEDLICENSEID matches, or null
     * when the license is not a renewal.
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
     * Applies a newly added license to compliance. A null INSTALLATIONSCOUNT means unlimited
     * installations. The site comes from the Resources row when SITEID is set, otherwise from
     * getSiteId.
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
            // Per Processor CAL licenses are treated as unlimited CAL.
            if ("Per Processor".equals(licenseOptionName)) {
                updateComplianceForUnlimitedCAL(softwareId, siteId);
            } else {
                updateComplianceForAddCALLicense(softwareId, resourceRow, licenseRow, orgLicenseRow);
            }
        } else if (!isCAL && softwareId != null) {

            Boolean isUpgradeLicense = (Boolean) licenseRow.get("ISUPGRADELICENSE");
            Boolean isDowngradeLicense = (Boolean) licenseRow.get("ISDOWNGRADELICENSE");

            Long baseLicenseId = null;
            // Downgrade licenses are left out of compliance here.
            if (isDowngradeLicense) {
                return;
            }
            // For an upgrade, the base software's compliance is recalculated, and baseLicenseId is
            // passed on to the purchase count update below.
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
                    // A purchased count of -1 marks unlimited installations, so there is nothing
                    // to recalculate for the base software.
                    if(purchasedCount != -1){
                        Long allocatedToOtherSW = 0L;
                        updateComplianceDetails(baseSoftwareId, purchasedCount, (Long) data.get("AVAILABLE"), allocatedToOtherSW);

                        if (siteId != null && licenseRow.get("INSTALLATIONSCOUNT") != null) {
                            data = getPurchasedAndAvailableCount(siteId, baseSoftwareId, true);
                            updateSoftwareSiteCompliance(siteId, baseSoftwareId, (Long) data.get("PURCHASED"), (Long) data.get("AVAILABLE"), allocatedToOtherSW);
                        }
                        // For an unlimited upgrade, the base software's row without a site is
                        // zeroed and every active site is recalculated, because the upgrade is not
                        // limited to one site.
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
            if(licenseRow.get("INSTALLATIONSCOUNT") == null){//For Infinite license case
               updateUnlimitedInstallationPurchase(softwareId);
            }else{
                updateLicensePurchaseCount(siteId, softwareId, baseLicenseId, (Long) licenseRow.get("INSTALLATIONSCOUNT"));
            }
            
        } else {
            logger.log(Level.INFO, "No software found for the product [ {0} ]", new Object[]{resourceRow.get("COMPONENTID")});
        }

    }
        
        
        /**
         * CALCOUNT -1 marks unlimited CAL, set for the software overall and through the by-site
         * update.
         */
        private void updateComplianceForUnlimitedCAL(Long softwareId, Long siteId) throws Exception{
                UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
                update.setUpdateColumn("CALCOUNT", -1L);
                ResourcesUtil.getInstance().getPersistenceLite().update(update);
                updateComplianceBySiteForCALChange(siteId, softwareId, -1L, true);

                
        }
                /**
                 * Unlimited installations can never be under-licensed: every compliance row of the
                 * software, overall and per site, becomes Compliant with -1 purchased and 0
                 * available.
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
    }
