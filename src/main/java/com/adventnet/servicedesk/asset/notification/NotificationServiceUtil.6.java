package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps software license compliance in step with persisted changes to workstation states, software
 * installations and software types. One instance holds suite-installation state in
 * suiteInstallations, so its handlers share that list.
 */
public class NotificationServiceUtil {

    private Logger logger = Logger.getLogger(NotificationServiceUtil.class.getName());
    /**
     * SOFTWAREINFOID values of installations flagged ISSUITEINSTALLATION. It stays null until
     * loadSuiteInstalltions runs, and the suite checks below need it loaded first.
     * handleSoftwareInstallation adds to it and removes from it as the flag changes.
     */
    public List<Long> suiteInstallations = null;

    /**
     * Only an open state row (operation index 1, no ENDTIME) counts. Moving between Expired and
     * Disposed changes nothing. Leaving both re-installs compliance for every installation on the
     * workstation, and entering either removes it.
     */
    public void handleWorkstationStateChanges(DataObject dObj) {
        try {
            // Read once per call. When it is set, changed software is only queued for the
            // scheduled recalculation instead of being recomputed here.
            boolean isScheduledUpdate = ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled();
            Long expired = CommonAssetUtil.getInstance().getAssetStateId("Expired");
            Long disposed = CommonAssetUtil.getInstance().getAssetStateId("Disposed");
            List operations = dObj.getOperations();
            for (Object obj : operations) {
                ActionInfo actinfo = (ActionInfo) obj;
                Row involvedRow = actinfo.getValue();
                if ("ResourceStateHistory".equals(involvedRow.getOriginalTableName()) && involvedRow.getOperationIndex() == 1 && involvedRow.get("ENDTIME") == null) {
                    Long previousStateId = (Long) involvedRow.get("PREVRESOURCESTATEID");
                    // -1 stands in for a missing previous state so the comparisons below never
                    // unbox null. It matches neither Expired nor Disposed unless one of those ids
                    // is -1.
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
                            1);
                        sql.addJoin(join);
                        sql.addSelectColumn(Column.getColumn("SoftwareInfo", swInfoID));
                        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"));
                        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
                        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
                        sql.addSelectColumn(Column.getColumn("SWUsageInfo", swInfoID));
                        sql.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREUSAGETYPEID"));
                        sql.setCriteria(new Criteria(Column.getColumn("SoftwareInfo",
                                "WORKSTATIONID"), (Long) involvedRow.get("RESOURCEID"), 0));
                        DataObject swInstallObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
                        // A workstation with no installations is skipped entirely, including the
                        // expired-computers list update.
                        if (swInstallObj.containsTable("SoftwareInfo")) {
                            // Handle unlicensed software
                            ComplianceCalculationUtil.getInstance().removeExpiredComputersList((Long) involvedRow.get("RESOURCEID"));
                            Row rowObj = null;
                            // Every row here has the same WORKSTATIONID because of the criteria
                            // above, so one site lookup serves the whole loop.
                            Long workstationSiteId = getSiteId(swInstallObj.getFirstRow("SoftwareInfo").getLong("WORKSTATIONID"));
                            for (final Iterator it = swInstallObj.getRows("SoftwareInfo"); it.hasNext();) {
                                rowObj = (Row) it.next();
                                if (isScheduledUpdate) {
                                    addSoftwareToModifiedList((Long) rowObj.get("SOFTWAREID"));
                                } else {
                                    Row swUsageRow = null;
                                    // SWUsageInfo may be absent, in which case the installation is
                                    // updated with a null usage row.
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
                            1);
                        sql.addJoin(join);
                        sql.addSelectColumn(Column.getColumn("SoftwareInfo", swInfoID));
                        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"));
                        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
                        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
                        sql.addSelectColumn(Column.getColumn("SWUsageInfo", swInfoID));
                        sql.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREUSAGETYPEID"));
                        sql.setCriteria(new Criteria(Column.getColumn("SoftwareInfo",
                                "WORKSTATIONID"), (Long) involvedRow.get("RESOURCEID"), 0));
                        DataObject swInstallObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
                        if (swInstallObj.containsTable("SoftwareInfo")) {
                            // Handle unlicensed software
                            ComplianceCalculationUtil.getInstance().addExpiredComputersList((Long) involvedRow.get("RESOURCEID"));
                            Row rowObj = null;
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
            // One failing operation ends processing of all remaining operations, and the failure
            // is only logged.
            logger.log(Level.SEVERE, exp.getMessage(), exp);
        }
    }

    public void handleSoftwareChanges(DataObject dObj) {
        try {
            // Exactly one handler runs per DataObject, picked in this order. A DataObject with
            // SoftwareList never reaches the installation or type handlers.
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
     * Rows with operation index 1 install compliance, index 3 remove it, and index 2 carry
     * original values that are compared for suite and license changes. Only rows of active
     * computers are handled.
     */
    public void handleSoftwareInstallation(DataObject dObj) throws Exception {

        List involvedTables = dObj.getTableNames();
        // The site of the first row's workstation is used for every row in this DataObject.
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
                        swUsageRow = dObj.getRow("SWUsageInfo", new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"), softwareInfoId, 0));
                    }
                    // A changed SOFTWAREID removes compliance for the old software under the old
                    // license and installs it for the new software under the current license. Both
                    // calls use the current suite flag, and the operation-index handling below is
                    // skipped.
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
                            if (isPreviouslySuiteInstalled != isCurrentlySuiteInstalled) {
                                // Null flags were mapped to false above, so a missing value counts
                                // as not part of a suite.
                                if (isCurrentlySuiteInstalled) {
                                    // Installation became part of a suite: remove its own compliance
                                    updateComplianceForSoftwareInstallation((Long) row.get("SOFTWAREID"), (Long) row.get("WORKSTATIONID"), workstationSiteId, (Long) row.get("LICENSEID"), false, swUsageRow, false);
                                    suiteInstallations.add(softwareInfoId);
                                } else {
                                    // Installation is no longer part of a suite: install its own compliance
                                    updateComplianceForSoftwareInstallation((Long) row.get("SOFTWAREID"), (Long) row.get("WORKSTATIONID"), workstationSiteId, (Long) row.get("LICENSEID"), false, swUsageRow, true);
                                    // softwareInfoId is a Long, so this is List.remove(Object),
                                    // which drops only the first matching entry.
                                    suiteInstallations.remove(softwareInfoId);
                                }
                            }
                            Long allocatedLicenseId = (Long) row.get("LICENSEID");
                            Long oldLicenseId = (Long) row.getOriginalValue("LICENSEID");
                            Long[] allocatedArray = null;
                            Long[] deAllocatedArray = null;
                            // A license swap becomes two passes: a release, then an allocation.
                            // For example, old 5 and new 7 give allocated [null, 7] and
                            // deallocated [5, null], so pass 0 releases 5 and pass 1 allocates 7.
                            // This also happens when both ids are equal. With one id null there is
                            // a single pass, and with both null nothing happens.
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
                                if (allocatedLicenseId != null && oldLicenseId == null) {
                                    //License allocated. Have to update compliance now
                                    DataObject licObj = getLicenseDetails(allocatedLicenseId);
                                    // A license that no longer exists leaves compliance unchanged.
                                    if (licObj.containsTable("SoftwareLicenses")) {
                                        Row licenseRow = licObj.getFirstRow("SoftwareLicenses");
                                        Long workstationId = (Long) row.get("WORKSTATIONID");
                                        Long softwareId = (Long) row.get("SOFTWAREID");
                                        Long installationsAllowed = (Long) licenseRow.get("INSTALLATIONSCOUNT");
                                        // A null INSTALLATIONSCOUNT means unlimited installations,
                                        // passed on as true.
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
            // The suite scan runs only after every row's compliance has been updated, and only for
            // newly installed installations that are not suite components.
            if (validInstallDetails.size() > 0) {
                for (Row rowObj : validInstallDetails) {
                    executeSuiteScanRule((Long) rowObj.get("SOFTWAREID"), (Long) rowObj.get("WORKSTATIONID"));
                }
            }
        } else {
            // With no tables present, the changes are read from the recorded operations. Only
            // deletions of SoftwareInfo on active computers are handled, and the usage row is
            // looked up among the same operations.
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
     * Compliance is recalculated for a software type only when an update flips
     * ENABLESOFTWARECOMPLIANCE. The call is made once per changed type.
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
     * Linear search over the loaded list. It fails on a null list, so loadSuiteInstalltions must
     * have run first.
     */
    private boolean isSuiteComponentInstallation(Long softwareInfoId) throws Exception {
        return suiteInstallations.contains(softwareInfoId);
    }

    /**
     * Always replaces the list first. If the query fails, the list stays empty rather than null,
     * and every installation is then treated as not part of a suite.
     */
    private void loadSuiteInstalltions() {
        suiteInstallations = new ArrayList<>();
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
            sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
            Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, 0);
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
}
