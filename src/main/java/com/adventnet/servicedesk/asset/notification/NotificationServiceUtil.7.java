package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers that scan for suite software installations and that recalculate
 * license and compliance counts for software, sites and base licenses.
 */
public class NotificationServiceUtil {

    private Logger logger = Logger.getLogger(NotificationServiceUtil.class.getName());

// this method is to scan the workstationwise installed suite softwares based on the suite scan rule value
    private void executeSuiteScanRule(Long softwareId, Long workstationId) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), softwareId, 0);
        DataObject suiteDetails = CommonAssetUtil.getInstance().getSuiteDetails(cri);
        int noOfOccurences = 0;
        Long suiteSoftwareId = null;
        Iterator it = suiteDetails.getRows("SuiteSoftwares");
        while (it.hasNext()) {
            // After the loop this holds the last suite id read. It is used only when the count is
            // 1, so it is then the single matching suite.
            suiteSoftwareId = (Long) ((Row) it.next()).get("SUITESOFTWAREID");
            noOfOccurences++;
        }
        if (noOfOccurences == 1) {
            Long suiteScanRuleValue = CommonAssetUtil.getInstance().getSuiteScanRuleValue(suiteSoftwareId);
            Boolean isSuiteAlreadyDiscovered = new SoftwareRepository().isAlreadyDiscovered(suiteSoftwareId, workstationId);
            // A scan rule value of zero or less turns the scan off. Both branches below require it
            // to be above zero.
            if (suiteScanRuleValue > 0 && !isSuiteAlreadyDiscovered) {
// suite rule is more than zero and suite is not yet created. So check whether the suite software count is more than suite scan rule configured
                List<Long> suiteComponentSoftwareIds = new SoftwareRepository().getSuiteComponentSoftwareIds(suiteSoftwareId);
                // Only component installations on this workstation that have no license yet count
                // toward the rule.
                Long installationCount = getInstallationCount(workstationId, suiteComponentSoftwareIds);
                // Example: with a rule value of 3 and three unlicensed components installed, the
                // workstation is recorded as a suite installation of the suite.
                if (installationCount >= suiteScanRuleValue) {
                    new SoftwareUtil().updateAsSuiteInstallation(suiteSoftwareId, new Long[]{workstationId});
                }
            } else if (suiteScanRuleValue > 0 && isSuiteAlreadyDiscovered && suiteSoftwareId.longValue() != softwareId.longValue()) {
// suite rule is configured and the suite is already discovered, so mark its unlicensed components as suite installations
                List<Long> suiteComponentSoftwareIds = new SoftwareRepository().getSuiteComponentSoftwareIds(suiteSoftwareId);
                // This runs when the suite is already discovered on the workstation and the
                // scanned software is not the suite itself. Its unlicensed components there are
                // flagged as part of the suite.
                UpdateQuery update = new UpdateQueryImpl("SoftwareInfo");
                Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentSoftwareIds.toArray(), 8);
                criteria = criteria.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, 0);
                criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 0);
                // Rows already flagged are left out, so only rows that change get touched.
                criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.FALSE, 0);
                update.setCriteria(criteria);
                update.setUpdateColumn("ISSUITEINSTALLATION", true);
                ResourcesUtil.getInstance().update(update);
            }
        } else if (noOfOccurences > 1) {
            logger.log(Level.INFO, "The software id '{0}' is presented more than one suite so automatic suite scan failed.", new Object[]{softwareId});
        }
    }

    /**
     * Counts SoftwareInfo rows on the workstation whose software is one of the given components
     * and whose LICENSEID is null.
     */
    private Long getInstallationCount(Long workstationId, List suiteComponentSoftwareIds) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, 0);
        cri = cri.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentSoftwareIds.toArray(), 8);
        cri = cri.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 0);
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
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        String[] resId = {"RESOURCEID"};
        Join join = new Join("SoftwareLicenses", "OrganizationLicenses", resId, resId, 1);
        sql.addJoin(join);
        Join resjoin = new Join("SoftwareLicenses", "Resources", resId, resId, 1);
        sql.addJoin(resjoin);
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("OrganizationLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"));
        sql.addSelectColumn(Column.getColumn("Resources", "SITEID"));
        sql.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0));
        DataObject dObj = (DataObject) ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        return dObj;
    }
    
/**
 * Update all fields when licenses are allocated
 * @param allocatedLicenseId
 * @throws Exception
 */
    private void updateComplianceForLicenseAllocation(Long workstationSiteId, Long allocatedLicenseId, Long allocatedWorkstationId,Long softwareId,Boolean isUnlimitedInstallationAllowed) throws Exception {
        // A negative site id is treated as "no site" (null) for the site-level update below.
        workstationSiteId = workstationSiteId != null && workstationSiteId < 0 ? null : workstationSiteId;
        // An allocation adds 1 to the allocated counts and subtracts 1 from the available ones.
        updateComplianceDetails(workstationSiteId, allocatedLicenseId, allocatedWorkstationId, softwareId,isUnlimitedInstallationAllowed,1L,true);
    }

/**
 * Update all fields when licenses are de allocated
 * @param allocatedLicenseId
 * @throws Exception
 */
    private void updateComplianceForLicenseDeAllocation(Long workstationSiteId, Long allocatedLicenseId, Long allocatedWorkstationId, Long softwareId,Boolean isUnlimitedInstallationAllowed) throws Exception {
        workstationSiteId = workstationSiteId != null && workstationSiteId < 0 ? null : workstationSiteId;
        // A deallocation is the same update with a delta of -1.
        updateComplianceDetails(workstationSiteId, allocatedLicenseId, allocatedWorkstationId, softwareId,isUnlimitedInstallationAllowed,-1L,true);
    }
    
    /**
     * Applies a license allocation delta to the software's organization-wide compliance row, then
     * to its row for the workstation site. For a downgrade license it recurses onto the base
     * license's software, and it ends with the license's own ALLOCATED count. When
     * updateAllocatedColumn is false, as in that recursion, ALLOCATEDTODOWNGRADESW changes instead
     * of ALLOCATED.
     */
    private void updateComplianceDetails(Long workstationSiteId, Long allocatedLicenseId, Long allocatedWorkstationId, Long softwareId,Boolean isUnlimitedInstallationAllowed,Long allocatedCount,Boolean updateAllocatedColumn) throws Exception {
        Boolean isDowngradeLicense = Boolean.FALSE;
        Boolean isCompanyWideLicense = Boolean.FALSE;
        DataObject licDetails = getLicenseDetails(allocatedLicenseId);
        // If no license row is found, the license is treated as an Active, non-downgrade license.
        Long licenseStatusId = CommonAssetUtil.getInstance().getLicenseStatusId("Active");
        if(licDetails.containsTable("SoftwareLicenses")){
            Row row = licDetails.getFirstRow("SoftwareLicenses");
            isDowngradeLicense = (Boolean)row.get("ISDOWNGRADELICENSE");
            licenseStatusId = (Long)row.get("STATUSID");
        }
        ArrayList<Long> sites = new ArrayList<Long>();
        // The list only ever holds the workstation's site, which may be null.
        sites.add(workstationSiteId);
        Long licenseSiteId = null;
        // An OrganizationLicenses row marks a company-wide license, which has no site of its own.
        if(licDetails.containsTable("OrganizationLicenses")){
            isCompanyWideLicense = Boolean.TRUE;
        }else if(licDetails.containsTable("Resources")){
            licenseSiteId = licDetails.getFirstRow("Resources").get("SITEID") != null ? licDetails.getFirstRow("Resources").getLong("SITEID") : null;
        }
        Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);
        DataObject dObj = (DataObject) ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);
        if(dObj.containsTable("SWComplianceDetails")){
            Row row = dObj.getFirstRow("SWComplianceDetails");
            UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
            update.setCriteria(cri);
            Long allocated = (Long)row.get("ALLOCATED");
            if(updateAllocatedColumn){
                allocated += allocatedCount;
            }
            // The floor also sets the delta to zero. That zero carries into the site update, the
            // downgrade recursion and updateAllocatedCount, so none of them apply the delta again.
            if(allocated < 0){
                allocated = 0L;
                allocatedCount = 0L;
            }
            Long allocatedtodowngradesw = (Long)row.get("ALLOCATEDTODOWNGRADESW");
            Long available = (Long)row.get("AVAILABLE");
            // Downgrade, disposed and unlimited-installation licenses never change AVAILABLE.
            // Example: AVAILABLE 3 becomes 2 on allocation, or 4 on deallocation.
            if(!isDowngradeLicense && !CommonAssetUtil.getInstance().getLicenseStatusId("Disposed").equals(licenseStatusId) && !isUnlimitedInstallationAllowed){
                available -= allocatedCount;
            }
            if(available < 0){
                available = 0L;
            }
            Long installed = (Long)row.get("INSTALLED");
            Long purchased = (Long)row.get("PURCHASED");
            // The compliance type is decided from installed versus allocated. More installed than
            // allocated means violated. Equal counts with spare licenses means over-licensed, and
            // equal counts with no spare licenses means compliant. More allocated than installed
            // means compliant only when AVAILABLE is 0. Example: installed 5, allocated 5,
            // available 2 gives over-licensed.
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
                // In the downgrade recursion the base software counts the allocation here instead
                // of in ALLOCATED, floored at 0.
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
            cri = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
            dObj = (DataObject) ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", cri);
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
                // A company-wide license never draws from a site's AVAILABLE count.
                if(!isDowngradeLicense && !isUnlimitedInstallationAllowed && !CommonAssetUtil.getInstance().getLicenseStatusId("Disposed").equals(licenseStatusId) && !isCompanyWideLicense){
                    available -= allocatedCount;
                }
                if(available < 0){
                    available = 0L;
                }
                Long installed = (Long)row.get("INSTALLED");
                Long purchased = (Long)row.get("TOTALSITELICENSES");
                // A site with zero site licenses is always held at zero available.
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
                // Site AVAILABLE is written only when the license belongs to this same site.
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
                // The site row is written only when one of these holds. A compliance type computed
                // alone is not saved.
                if(updateAllocatedColumn || licenseSiteId != null || (!isDowngradeLicense && !isUnlimitedInstallationAllowed && updateAvailableCount)){
                    ResourcesUtil.getInstance().getPersistenceLite().update(update);
                }
            }
        }
        Long baseLicenseId = null;
        Long baseSoftwareId = null;
        // A downgrade allocation is also counted against its base license and base software. If
        // the base license is itself a downgrade, the recursion continues down the chain.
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
        // Runs at every recursion level, so each license in a downgrade chain gets the delta.
        updateAllocatedCount(allocatedLicenseId,allocatedCount);
    }
    
    /**
     * Adds the delta to the license's ALLOCATED count, floored at 0. Nothing is written if the
     * license is already over its INSTALLATIONSCOUNT or the new value would exceed it. A null
     * INSTALLATIONSCOUNT means no limit. Example: with 10 purchased and 10 allocated, +1 gives 11
     * and is not stored, while -1 stores 9.
     */
    private void updateAllocatedCount(Long allocatedLicenseId,Long allocatedCount) throws Exception{
        Criteria cri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), allocatedLicenseId, 0);
        DataObject dObj = (DataObject) ResourcesUtil.getInstance().getPersistenceLite().get("SoftwareLicenses", cri);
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
     * Finds the base license of an upgrade license through UpgradeLicenses. The component join
     * supplies the base license's SOFTWAREID.
     */
    private DataObject getBaseLicenseForUpgrade(Long upgradeLicenseId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        String[] resId = {"RESOURCEID"};
        Join resJoin = new Join("SoftwareLicenses", "Resources", resId, resId, 1);
        sql.addJoin(resJoin);
        String[] compId = {"COMPONENTID"};
        Join cds = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, 1);
        sql.addJoin(cds);
        SelectQuery subquery = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
        subquery.addSelectColumn(Column.getColumn("UpgradeLicenses", "BASELICENSEID")); 
        Criteria tmpCri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"), upgradeLicenseId, 0);
        subquery.setCriteria(tmpCri);
        Column dc = new DerivedColumn("UPGRADEDLICENSEID", subquery);
        // Matches licenses whose id is among the BASELICENSEID values recorded for the given
        // upgraded license.
        Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), dc, 8);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
        DataObject dbFetch = (DataObject) ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        return dbFetch;
    } 
    
    /**
     * Same lookup through DowngradeLicenses. The caller reads the first row for the base license
     * and its software.
     */
    private DataObject getBaseLicenseForDowngrade(Long downgradeLicenseId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        String[] resId = {"RESOURCEID"};
        Join resJoin = new Join("SoftwareLicenses", "Resources", resId, resId, 1);
        sql.addJoin(resJoin);
        String[] compId = {"COMPONENTID"};
        Join cds = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, 1);
        sql.addJoin(cds);
        SelectQuery subquery = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
        subquery.addSelectColumn(Column.getColumn("DowngradeLicenses", "BASELICENSEID")); 
        Criteria tmpCri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"), downgradeLicenseId, 0);
        subquery.setCriteria(tmpCri);
        Column dc = new DerivedColumn("DOWNGRADEDLICENSEID", subquery);
        Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), dc, 8);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
        DataObject dbFetch = (DataObject) ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        return dbFetch;
    }
    

}
