package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import com.calvodex.servicedesk.software.util.SoftwareUsageTypesUtil;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationServiceUtil {

    private Logger logger = Logger.getLogger(NotificationServiceUtil.class.getName());


    public void updateComplianceForSoftwareInstallation(Row softwareRow,Row swUsageRow,Long workstationSiteId,boolean isInstalled) throws Exception
    {
        updateComplianceForSoftwareInstallation((Long) softwareRow.get("SOFTWAREID"),(Long) softwareRow.get("WORKSTATIONID"), workstationSiteId, (Long) softwareRow.get("LICENSEID"),(Boolean) softwareRow.get("ISSUITEINSTALLATION"),swUsageRow,isInstalled );

    }
    
    /**
     * Adjusts compliance counts for one install or uninstall. A suite component's counts are kept
     * against its suite, and a null softwareId after the suite handling means the counts are left
     * alone.
     */
    private void updateComplianceForSoftwareInstallation (Long softwareId,Long allocatedWorkstationId,Long workstationSiteId,Long allocatedLicenseId,Boolean isSuiteComponentInstallation,Row swUsageRow , boolean isInstalled) throws Exception
    {
        try
        {
            // 0 = equal, 8 = in, 5 = greater than
            Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), softwareId, 0);
            // Matches rows where the software is either the suite or a component, so suiteDetails
            // has a row in both cases.
            cri = cri.or(new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), softwareId, 0));
            DataObject suiteDetails = CommonAssetUtil.getInstance().getSuiteDetails(cri);

            if(isSuiteComponentInstallation != null && isSuiteComponentInstallation == true){
                Row tmpRow = suiteDetails.getRow("SuiteSoftwares");
                if(tmpRow != null) {
                    softwareId = (Long) tmpRow.get("SUITESOFTWAREID"); // if its a suite component then use the suite id for the counts
                    if (!isInstalled) { // only on uninstallation of the component
                        List otherSuiteSoftwareIds = new SoftwareRepository().getSuiteComponentSoftwareIds(softwareId);
                        if (otherSuiteSoftwareIds != null && otherSuiteSoftwareIds.size() > 0) {
                            cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), otherSuiteSoftwareIds.toArray(), 8);
                            cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), allocatedWorkstationId, 0);
                            cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, 0);
                            DataObject tmpObj = ResourcesUtil.getInstance().getPersistenceLite().get("SoftwareInfo", cri);
                            // Some component of the suite is still installed as part of the suite
                            // on this workstation, so the suite stays installed. The suite counts
                            // are skipped, but the license block below still runs with the
                            // component's license.
                            if (tmpObj.containsTable("SoftwareInfo")) {
                                softwareId = null;
                            } else {
                                // From here the license is the one allocated to the suite on this
                                // workstation, not the component row's LICENSEID.
                                Long l1 = new SoftwareUtil().getAllocatedLicenseId(softwareId, allocatedWorkstationId);
                                allocatedLicenseId = l1;
                                cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, 0);
                                cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), allocatedWorkstationId, 0);
                                DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SoftwareInfo", cri);
                                if (dObj.containsTable("SoftwareInfo")) {
                                    Long softwareInstallationId = dObj.getFirstRow("SoftwareInfo").getLong("SOFTWAREINFOID");
                                    // The last suite component is gone, so the suite's own
                                    // installation on this workstation is deleted as well.
                                    SoftwareAPIUtil.getInstance().deleteSoftwareInstallations(softwareId, new Long[]{allocatedWorkstationId}, new Long[]{softwareInstallationId});
                                } else {
                                    // No suite installation exists on this workstation, so there
                                    // is nothing to decrement.
                                    softwareId = null;
                                }
                            }
                        }
                    }
                }
            }else if (!isInstalled) { // if its a suite then delete the entries of its components installed as part of the suite in the given workstation
                Row tmpRow = suiteDetails.getRow("SuiteSoftwares");
                if(tmpRow != null) {
                    List otherSuiteSoftwareIds = new SoftwareRepository().getSuiteComponentSoftwareIds(softwareId);
                    if (otherSuiteSoftwareIds != null && otherSuiteSoftwareIds.size() > 0) {
                        cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), otherSuiteSoftwareIds.toArray(), 8);
                        cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), allocatedWorkstationId, 0);
                        cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, 0);
                        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SoftwareInfo", cri);
                        if (dObj.containsTable("SoftwareInfo")) {
                            // Deletes only component rows flagged as installed through the suite
                            // on this workstation. The containsTable check avoids issuing a delete
                            // when none match.
                            ResourcesUtil.getInstance().getPersistenceLite().delete(cri);
                        }
                    }
                }
            }

            // The allocated license count below is still updated when softwareId is null.
            if(softwareId != null) {
                Criteria criteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);
                DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", criteria);
                // Without an SWComplianceDetails row neither the global nor the site compliance is
                // touched.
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


                    // Installed is floored at zero, so an uninstall with INSTALLED at 0 leaves it
                    // at 0.
                    if (isInstalled) {
                        installed++;
                    } else if (installed > 0){
                        installed--;
                    }

                    // Allocated moves only when the installation used a license, and is floored at
                    // zero on uninstall.
                    if (allocatedLicenseId != null && !isInstalled) {
                        if(allocated>0)
                            allocated--;
                    } else if(allocatedLicenseId != null && isInstalled) {
                        allocated++;
                    }

                    Long availableLicenses=null; //available is updated only when an allocated license is released
                    if(!isInstalled && allocatedLicenseId!=null){
                        DataObject tmpObj=getLicenseDetails(allocatedLicenseId);
                         if(tmpObj.containsTable("SoftwareLicenses")){
                            Boolean isDowngradeLicense= (Boolean) tmpObj.getRow("SoftwareLicenses").get("ISDOWNGRADELICENSE");
                            // A downgrade license keeps AVAILABLE as it is. Otherwise one license
                            // is freed, e.g. AVAILABLE 4 becomes 5.
                            if(isDowngradeLicense){  // available should not be modified
                                availableLicenses=existingAvailable;
                            }else{
                                availableLicenses=existingAvailable + 1;
                            }
                        }
                    }
                    updateSoftwareComplianceType(-1L ,softwareId, purchased, installed, allocated, allocatedToOtherSW, frequentlyUsedCount, occasionallyUsedCount, rarelyUsedCount, availableLicenses);

                    // Site compliance is only updated when the workstation is known.
                    if (allocatedWorkstationId != null) {
                        updateSiteComplianceForInstallChanges(workstationSiteId, softwareId, allocatedWorkstationId, allocatedLicenseId, swUsageRow, isInstalled);
                    }
                }
            }
            if(allocatedLicenseId != null) {
                // The allocated count goes +1 on install and -1 on uninstall.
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
                    // A license with no INSTALLATIONSCOUNT allows unlimited installations.
                    if(licenseRow.get("INSTALLATIONSCOUNT")==null){
                        isUnlimitedInstallationAllowed= true;
                    }
                    // A downgrade license also counts against its base license. The base
                    // compliance is adjusted only when both the base license and its software are
                    // found.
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
            // Exceptions are logged and not rethrown, so callers do not see a failed compliance
            // update.
            exp.printStackTrace();
            logger.log(Level.SEVERE, "Error while updating software compliance : {0} {1}", new Object[]{exp.getMessage(), exp});
        }
    }

    /**
     * Keeps SWComplianceDetails and SWComplianceBySite in step with SoftwareList changes, handling
     * each row by its operation index. New compliance rows are gathered in tmpObj and added in one
     * call at the end.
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
                // Only types with compliance calculation get a compliance type and a place in the
                // cache. Otherwise SWCOMPLIANCETYPEID stays unset.
                if(CommonAssetUtil.getInstance().isComplianceCalculationEnabledForType((Long) row.get("SOFTWARETYPEID"))){
                    scrow.set("SWCOMPLIANCETYPEID",getCompliantId());
                    CommonAssetUtil.getInstance().addSoftwareIdToCache(softwareId);
                }
                tmpObj.addRow(scrow);
            }else if(row.getOperationIndex()==2){//UPDATE
                Long orginalTypeId=(Long)row.getOriginalValue("SOFTWARETYPEID");
                Long currentTypeId=(Long)row.get("SOFTWARETYPEID");
                // On a software type change the license counts are reset to zero and INSTALLED is
                // kept. The compliance type is then derived from INSTALLED alone.
                if(orginalTypeId != currentTypeId){
                    UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                    update.setUpdateColumn("PURCHASED",0L);
                    update.setUpdateColumn("AVAILABLE",0L);
                    update.setUpdateColumn("ALLOCATED",0L);
                    update.setUpdateColumn("ALLOCATEDTODOWNGRADESW",0L);
                    update.setUpdateColumn("CALCOUNT",0L);
                    Criteria softwareCriteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);

                    if(CommonAssetUtil.getInstance().isComplianceCalculationEnabledForType(currentTypeId)) {
                        // The same UpdateQuery is reused. setCriteria replaces the criteria and
                        // the second setUpdateColumn replaces the type value, so rows with
                        // INSTALLED 0 become compliant and rows with INSTALLED above 0 become
                        // violated.
                        update.setCriteria(softwareCriteria.and(Column.getColumn("SWComplianceDetails", "INSTALLED"), Integer.valueOf(0), 0));
                        update.setUpdateColumn("SWCOMPLIANCETYPEID",getCompliantId());
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);
                        update.setCriteria(softwareCriteria.and(Column.getColumn("SWComplianceDetails", "INSTALLED"), Integer.valueOf(0), 5));
                        update.setUpdateColumn("SWCOMPLIANCETYPEID",getViolatedId());
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);
                        CommonAssetUtil.getInstance().addSoftwareIdToCache(softwareId);
                    }else{
                        // For a type without compliance calculation, every row of this software
                        // loses its compliance type and leaves the cache.
                        update.setCriteria(softwareCriteria);
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", null);
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);
                        CommonAssetUtil.getInstance().removeSoftwareIdFromCache(softwareId);
                    }
                    // Site rows get the same reset and compliance rules as the global row.
                    update = new UpdateQueryImpl("SWComplianceBySite");
                    update.setUpdateColumn("TOTALSITELICENSES",0L);
                    update.setUpdateColumn("ALLOCATED",0L);
                    update.setUpdateColumn("ALLOCATEDTODOWNGRADESW",0L);
                    update.setUpdateColumn("AVAILABLE",0L);
                    update.setUpdateColumn("CALCOUNT",0L);
                    softwareCriteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
                    // This check takes the software id, not the type id, and runs after the cache
                    // was updated above.
                    if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
                        update.setCriteria(softwareCriteria.and(Column.getColumn("SWComplianceBySite", "INSTALLED"), Integer.valueOf(0), 0));
                        update.setUpdateColumn("SWCOMPLIANCETYPEID",getCompliantId());
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);
                        update.setCriteria(softwareCriteria.and(Column.getColumn("SWComplianceBySite", "INSTALLED"), Integer.valueOf(0), 5));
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
                // Only the cache entry is dropped on delete; no compliance rows are changed here.
                CommonAssetUtil.getInstance().removeSoftwareIdFromCache(softwareId);
            }
        }
        // Skips the add when no inserted rows were found.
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
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ClientAccessLicense"));
        String[] resId = {"RESOURCEID"};
        String[] licId = {"LICENSEID"};
        Join join1 = new Join("ClientAccessLicense", "SoftwareLicenses", licId, resId, 1);
        sql.addJoin(join1);

        Join join2 = new Join("SoftwareLicenses", "Resources", resId, resId, 1);
        sql.addJoin(join2);

        String[] compId = {"COMPONENTID"};
        Join join3 = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, 1);
        sql.addJoin(join3);

        Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);

        if (siteId != null) {
             // A site id of -1 becomes a null criteria value, so it matches licenses without a
             // site.
             siteId = siteId == -1 ? null : siteId;
            cri = cri.and(Column.getColumn("Resources", "SITEID"), siteId, 0);
        }
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "LICENSEID"));
        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "NOOFCAL"));
        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "PROCESSORCOUNT"));

        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);


        // With no matching licenses the result is 0, unlike the null returned when a CAL count is
        // missing. For example, NOOFCAL 10 and 5 gives 15, while 10 and null gives null.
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
        // A null site id covers licenses of all sites.
        return getPurchasedAndAvailableCount(null,componentId,false);
    }


}
