package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DowngradeLicense;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareUtil extends Repository{
    private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());
    /**
     * Returns the name of the software with this id, or "-" when no SoftwareList row matches.
     */
    public String getSoftwareName(Long softwareId) throws Exception{
            SelectQueryImpl softwareSQ = new SelectQueryImpl(Table.getTable("SoftwareList"));
            softwareSQ.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
            softwareSQ.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
            Criteria softwareCri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
            softwareSQ.setCriteria(softwareCri);
            DataObject dO = DataAccessUtil.getInstance().get(softwareSQ);
            if (dO.containsTable("SoftwareList")) {
                return (String)dO.getFirstRow("SoftwareList").get("SOFTWARENAME");
            }
            return "-";
    }
    
     /**
     * Gets all the SoftwareName in DataObject format.
     * @param cri Criteria
     * @return DataObject
     * @throws Exception
     */
    public DataObject getAllSoftware(Criteria cri) throws Exception {
        return CommonAssetUtil.getInstance().getAllSoftware(cri);
    }
     
    /**
     * Builds a flat table of display values for the license resource rId, one section per table
     * present in the license DataObject. Sections for absent tables add nothing, and several
     * fields fall back to "-" or -1. Hashtable rejects null values, so an optional column must be
     * null-checked or replaced before it is put. When isEdit is true, additional-field defaults
     * are filled in and pick-list values are validated.
     */
    public Hashtable getLicenseInformation(Long rId, boolean isEdit) throws Exception{
        DataObject licenseDO = new SoftwareLicenseRepository().getLicenseDetails(rId);
                
        Hashtable licenseHt = new Hashtable();
        String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
        // Currency is always present, whatever tables the license has.
        licenseHt.put("Currency", currency);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
       // Adding from resources table.
        if (licenseDO.containsTable("Resources")) {
            Row resourceRow = licenseDO.getFirstRow("Resources");
                String resourceName = (String) resourceRow.get("RESOURCENAME");
                String resourceTag = (String) resourceRow.get("ASSETTAG");
                Long acqDate = (Long) resourceRow.get("ACQUISITIONDATE");
                Long expDate = (Long) resourceRow.get("EXPIRYDATE");
                // "-" is the placeholder used throughout this table for a missing value.
                if (resourceTag == null) {
                    resourceTag = "-";
                }
                licenseHt.put("RESOURCEID", resourceRow.get("RESOURCEID"));
                licenseHt.put("ResourceName", resourceName);
                licenseHt.put("ResourceTag", resourceTag);
                licenseHt.put("componentId", (Long)resourceRow.get("COMPONENTID"));
                if(acqDate != null){
                    // The date is stored as the Long's decimal string, not formatted, with "-"
                    // when absent.
                    licenseHt.put("AcquisitionDate", acqDate.toString());
                }else{
                    licenseHt.put("AcquisitionDate", "-");
                }
                if(expDate != null){
                    licenseHt.put("ExpiryDate", expDate.toString());
                }else{
                    licenseHt.put("ExpiryDate", "-");
                }
                Long poID = AssetUtil.getInstance().getPONumber((Long) resourceRow.get("RESOURCEID"));
                licenseHt.put("purchaseOrderId",poID);
                licenseHt.put("poCustomNumber",AssetUtil.getInstance().getPOCustomNumber(poID));
        }
        if (licenseDO.containsTable("LicenseStatus")) {
            Row statusRow = licenseDO.getFirstRow("LicenseStatus");
            licenseHt.put("STATUSNAME",(String)statusRow.get("STATUSNAME"));
            licenseHt.put("DISPLAYNAME",(String)statusRow.get("DISPLAYNAME"));
            //If the license status is disposed then check's that whether the current license have been upgraded to any other license.
            if("Disposed".equals(statusRow.get("STATUSNAME").toString()))
            {
                // Upgrade details are looked up only for a disposed license. ISUPGRADED is put
                // only when an upgrade row exists; it is never stored as FALSE.
                Row upgradedLicenseRow = CommonAssetUtil.getInstance().getUpgradedLicenseRow(rId);
                if(upgradedLicenseRow != null)
                {
                    licenseHt.put("ISUPGRADED", Boolean.TRUE);
                    licenseHt.put("UPGRADEDLICENSEID",(Long)upgradedLicenseRow.get("UPGRADEDLICENSEID"));//Upgraded To License Id
                    licenseHt.put("UPGRADEDTO",(Long) upgradedLicenseRow.get("UPGRADEDTO"));//Upgraded To Software Id
                }
            }
        }
        if (licenseDO.containsTable("UpgradeLicenses")) {
            Row upgradeLicense = licenseDO.getFirstRow("UpgradeLicenses");
            // Upgrade keys are filled only when UPGRADEDFROM is set, so a row without a source
            // software adds nothing.
            if(upgradeLicense.get("UPGRADEDFROM")!=null){
            licenseHt.put("upgradedTo",(Long) upgradeLicense.get("UPGRADEDTO"));
            licenseHt.put("upgradedFromLicenseId",(Long) upgradeLicense.get("BASELICENSEID"));
            }
        }
        if(licenseDO.containsTable("isDowngraded"))
        {
            Row downgradeLicense = licenseDO.getFirstRow("isDowngraded");
            // The isHavingDowngradeLicenses flag looks only at the first row, but the loop below
            // walks every row. The key is never set to FALSE; absence means no downgrade license.
            if(downgradeLicense.get("DOWNGRADEDLICENSEID")!=null){
                licenseHt.put("isHavingDowngradeLicenses", Boolean.TRUE);
            }
            Map downgradedSoftwareDetails = new LinkedHashMap();
            Long downgradedTo = null;
            Row downgradeRow = null;
            Iterator it = licenseDO.getRows("isDowngraded"); 
            while(it.hasNext())
            {
                downgradeRow = (Row) it.next();
                downgradedTo = (Long)downgradeRow.get("DOWNGRADEDTO");
                DowngradeLicense dl = new DowngradeLicense();
                dl.licenseId = (Long)downgradeRow.get("DOWNGRADEDLICENSEID");
                dl.licenseKey = (String)DataAccessUtil.getInstance().get("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), downgradeRow.get("DOWNGRADEDLICENSEID"), 0)).getFirstRow("SoftwareLicenses").get("LICENSEKEY");
                dl.isLicenseAllocated = CommonAssetUtil.getInstance().isLicenseAllocated(dl.licenseId);
                // Keyed by DOWNGRADEDTO in a LinkedHashMap, so entries keep row order. Two rows
                // with the same DOWNGRADEDTO leave only the later row's license.
                downgradedSoftwareDetails.put(downgradedTo,dl);
            }
            licenseHt.put("downgradedSoftwareDetails", downgradedSoftwareDetails);
        }
        
        if (licenseDO.containsTable("LicenseAgreement")) {
            licenseHt.put("agreementNumber",licenseDO.getFirstRow("LicenseAgreement").get("AGREEMENTNUMBER"));
        }
        //Adding from Software list table.
        if (licenseDO.containsTable("SoftwareList")) {
            Row swListRow = licenseDO.getFirstRow("SoftwareList");
            String swName = (String) swListRow.get("SOFTWARENAME");
            licenseHt.put("SoftwareName", swName);
            licenseHt.put("SoftwareId", swListRow.get("SOFTWAREID"));
        }
        // Adding from Software Licenses table.
        if (licenseDO.containsTable("SoftwareLicenses")) {
                Row swLicensesRow = licenseDO.getFirstRow("SoftwareLicenses");
                // The upgrade flag is tested before the downgrade flag, so a row with both set is
                // treated as an upgrade license.
                if((Boolean)swLicensesRow.get("ISUPGRADELICENSE")){
                    licenseHt.put("licenseCategory","upgrade");
                    Long upgradedFromSoftwareId = CommonAssetUtil.getInstance().getUpgradedFromSoftware(rId);
                    licenseHt.put("upgradedFromId", upgradedFromSoftwareId);
                    
                    licenseHt.put("upgradedFrom",CommonAssetUtil.getInstance().getUpgradedFromSoftware(rId));
                    // This runs after the UpgradeLicenses block, so a non-null id here replaces
                    // the upgradedFromLicenseId put there. A null result keeps the earlier value.
                    Long upgradedFromLicenseId = CommonAssetUtil.getInstance().getUpgradedFromLicenseId(rId, upgradedFromSoftwareId);
                    if(upgradedFromLicenseId != null)
                        licenseHt.put("upgradedFromLicenseId", upgradedFromLicenseId);
                }else if((Boolean)swLicensesRow.get("ISDOWNGRADELICENSE")){
                    licenseHt.put("licenseCategory","downgrade");
                    Long baseLicenseId = CommonAssetUtil.getInstance().getDowngradeBaseLicenseId(rId);

                    //to check whether the downgrade base license's software is upgraded here only
                    Row upgradedInfo = CommonAssetUtil.getInstance().getUpgradedFromSoftwareRow(baseLicenseId);
                    Boolean isUpgraded=Boolean.FALSE;
                    if(upgradedInfo != null){
                        Long upgradedFromSoftwareId = (Long) upgradedInfo.get("UPGRADEDFROM");
                        // This reads the SoftwareId put by the SoftwareList block above, so that
                        // block must keep running first. Moving it below this one leaves the key
                        // unset here.
                        Long licenseSoftwareId = Long.valueOf(licenseHt.get("SoftwareId").toString());
                        if(upgradedFromSoftwareId.longValue()==licenseSoftwareId.longValue()){
                           isUpgraded = Boolean.TRUE;
                           licenseHt.put("upgradedTo", (Long) upgradedInfo.get("UPGRADEDTO"));
                        }
                    }     
                    if(!isUpgraded){
                        Long downgradedFrom = CommonAssetUtil.getInstance().getDowngradedFromSoftware(rId);
                        if(downgradedFrom != null)
                            licenseHt.put("downgradedFrom",downgradedFrom);       
                    }

                    if(baseLicenseId != null)
                        licenseHt.put("baseLicenseId",baseLicenseId);
                    
                }else{
                    licenseHt.put("licenseCategory","standard");
                }
                String licenseKey = (String) swLicensesRow.get("LICENSEKEY");
                if (licenseKey != null) {
                    licenseHt.put("LicenseKey", licenseKey);
                } else {
                    licenseHt.put("LicenseKey", "-");
                }
                Long deptid = (Long) swLicensesRow.get("DEPTID");
                if (deptid != null) {
                    // A null name for a non-null id means the department is no longer in the
                    // active list. The name is then read straight from DepartmentDefinition, and
                    // deletedDeptId marks it as such.
                    if(ServiceDeskUtil.getInstance().getDepartmentName(deptid) == null){
                        SelectQuery sq = new SelectQueryImpl(new Table("DepartmentDefinition"));
                        sq.addSelectColumn(new Column("DepartmentDefinition", "DEPTID"));
                        sq.addSelectColumn(new Column("DepartmentDefinition", "DEPTNAME"));
                        Criteria cr = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptid,0);
                        sq.setCriteria(cr);
                        DataObject deptDO = DataAccessUtil.getInstance().get(sq);
                        Row deptRow = deptDO.getFirstRow("DepartmentDefinition");
                        String deptName = (String)deptRow.get("DEPTNAME");
                        licenseHt.put("department",deptName);
                        licenseHt.put("deletedDeptId",deptid);
                    } else {
                        licenseHt.put("department", ServiceDeskUtil.getInstance().getDepartmentName(deptid));
                    }
                    licenseHt.put("departmentId", deptid);
                }
                // The count is copied only when set. An "Unlimited" installation type later
                // replaces it with -1.
                if (swLicensesRow.get("INSTALLATIONSCOUNT") != null) {
                    licenseHt.put("noOfInstallation", (Long) swLicensesRow.get("INSTALLATIONSCOUNT"));

                }
                if (swLicensesRow.get("DESCRIPTION") != null) {
                    licenseHt.put("description", (String) swLicensesRow.get("DESCRIPTION"));

                } else {
                    licenseHt.put("description", "-");
                }
        }
        if (licenseDO.containsTable("UserLicenses")) {
            Row concurrent = licenseDO.getFirstRow("UserLicenses");
            licenseHt.put("noOfUsersAllowed", concurrent.get("NOOFUSERS"));
        }
       
        if (licenseDO.containsTable("NodeLockedLicenses")) {
            Row nodelocked = licenseDO.getFirstRow("NodeLockedLicenses");
            // -1 stands for a node-locked license that is not allocated to any workstation.
            licenseHt.put("nodeLicenseAllocateTo", nodelocked.get("WORKSTATIONID")==null?new Long(-1):nodelocked.get("WORKSTATIONID"));
            licenseHt.put("nodeLicenseOSName" , nodelocked.get("OSNAME"));
            licenseHt.put("nodeLicenseHostID" , nodelocked.get("HOSTID"));
            if (licenseDO.containsTable("AllocatedTo")) {
                Row alloc = licenseDO.getFirstRow("AllocatedTo");
                licenseHt.put("nodeLicenseAllocateToWS" , alloc.get("WORKSTATIONNAME")==null?"-":alloc.get("WORKSTATIONNAME"));
            }
        }
        if (licenseDO.containsTable("SoftwareManufacturer")) {
            Row swMfg = licenseDO.getFirstRow("SoftwareManufacturer");
            licenseHt.put("softwareManufacturerId", swMfg.get("SWMANUFACTURERID"));
            licenseHt.put("softwareManufacturer",swMfg.get("NAME"));
        }
        if (licenseDO.containsTable("SoftwareLicenseTypes")) {
            Row swLicenseType = licenseDO.getFirstRow("SoftwareLicenseTypes");
            String licenseType = (String) swLicenseType.get("LICENSETYPE");
            licenseHt.put("LicenseType", licenseType);
            licenseHt.put("displayLicenseType",(String) swLicenseType.get("DISPLAYNAME"));
            licenseHt.put("LicenseTypeID", (Long) swLicenseType.get("LICENSETYPEID"));
            if (licenseDO.containsTable("SoftwareInstallationTypes")) {
                String insType = (String) licenseDO.getFirstRow("SoftwareInstallationTypes").get("NAME");
                // This block runs after the SoftwareLicenses block on purpose. For an "Unlimited"
                // installation type it overwrites any noOfInstallation count stored there with -1,
                // so -1 means unlimited rather than a real count.
                if ("Unlimited".equals(insType)) {
                    licenseHt.put("noOfInstallation", -1L);
                }
            }
            if(licenseDO.containsTable("SoftwareComplianceTracking")){
                licenseHt.put("TRACKBY", (String) licenseDO.getFirstRow("SoftwareComplianceTracking").get("TRACKBY"));
            }
            licenseHt.put("TRACKBYID",swLicenseType.get("TRACKBYID"));
            if(swLicenseType.get("INSTALLATIONTYPEID")!=null)
                licenseHt.put("INSTALLATIONTYPEID", swLicenseType.get("INSTALLATIONTYPEID"));
            
            licenseHt.put("ISPERPETUAL", swLicenseType.get("ISPERPETUAL"));
            licenseHt.put("ISFREELICENSE",swLicenseType.get("ISFREELICENSE"));
            licenseHt.put("ISFREESUPPORT", swLicenseType.get("ISFREESUPPORT"));
            licenseHt.put("ISCOMPANYWIDE",swLicenseType.get("ISCOMPANYWIDE"));
            licenseHt.put("LICENSETYPE",swLicenseType.get("LICENSETYPE"));
            if(swLicenseType.get("ISNODELOCKED")!=null)
                licenseHt.put("ISNODELOCKED", swLicenseType.get("ISNODELOCKED"));
            if(swLicenseType.get("USERACCESSTYPEID")!=null)
                licenseHt.put("USERACCESSTYPEID", swLicenseType.get("USERACCESSTYPEID"));
        }
        if (licenseDO.containsTable("ResourceCostFactor")) {
            // Only the cost factor described as "Purchase Cost" is used. Its id selects the
            // matching ResourceCost row. With no such factor row, Cost is left out.
            Criteria criteria = new Criteria(Column.getColumn("ResourceCostFactor", "COSTFACTORDESC"), "Purchase Cost", 0);
            Row resourceCostFactorRow = licenseDO.getRow("ResourceCostFactor", criteria);
            if (resourceCostFactorRow != null) {
                Long rCostFactorId = (Long) resourceCostFactorRow.get("RESOURCECOSTFACTORID");
                criteria = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), rCostFactorId, 0);
                Row resourceCostRow =licenseDO.getRow("ResourceCost", criteria);
                Double cost = (Double) resourceCostRow.get("COST");
                licenseHt.put("Cost", cost);
            }
        }
        if(licenseDO.containsTable("VendorDefinition")){
            Row vendorRow = licenseDO.getFirstRow("VendorDefinition");
            Long vendorId = (Long) vendorRow.get("VENDORID");
            String vendorName = (String)vendorRow.get("NAME");
            licenseHt.put("Vendor",vendorName);
            licenseHt.put("VendorId",vendorId);
        }
        Vector licenseUdfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("SoftwareLicense_Fields");
        // Additional fields are read only when some are defined for SoftwareLicense_Fields and the
        // license has a row for them.
        if (licenseUdfVector.size() > 0 && licenseDO.containsTable("SoftwareLicense_Fields")) {
            Hashtable defaultValues = SoftwareUtil.getInstance().getAdditionalFieldDefaultVaues("SoftwareLicense_Fields");
            Vector columnAlias = (Vector) licenseUdfVector.get(1);
                Vector typeVec = (Vector) licenseUdfVector.get(0);
                Vector columnVec = (Vector) licenseUdfVector.get(3);
                Vector columnType = (Vector) licenseUdfVector.get(5);
                Row addf = licenseDO.getFirstRow("SoftwareLicense_Fields");
                if (addf != null) {
                    String udfChar = "UDF_CHAR";
                    String udfLong = "UDF_LONG";
                    String udfDate = "UDF_DATE";
                    String udfCost = "UDF_COST";
                    // Character fields run UDF_CHAR1 to UDF_CHAR12. Long, date and cost fields
                    // below run 1 to 4 each. Only non-null values are copied.
                    for (int i = 1; i <= 12; i++) {
                        String value = (String) addf.get(udfChar + i);
                        // In edit mode the default goes in first so that a stored non-null value
                        // below replaces it. A null stored value leaves the default in place.
                        if(defaultValues.containsKey(udfChar + i) && isEdit)
                            licenseHt.put(udfChar+i,defaultValues.get(udfChar+i));
                        if (value != null) {
                            String cType = null;
                            String cAliases = null;
                            String cName = (udfChar+i);
                                SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                                sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
                                sql.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
                                sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
                                sql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
                                sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
                                // Looks up the alias and field type of this column for
                                // SoftwareLicense_Fields. Pick-list validation below needs both.
                                Criteria udfValCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), cName, 0);
                                sql.setCriteria(udfValCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "SoftwareLicense_Fields", 0)));
                                DataObject dDob = DataAccessUtil.getInstance().get(sql);
                                if (dDob != null && dDob.containsTable("ColumnAliases")) {
                                    Row udfValRow = dDob.getFirstRow("ColumnAliases");
                                    cAliases = (udfValRow.get("ALIASNAME").toString());
                                    cType = (udfValRow.get("FIELD_TYPE").toString());
                                }
                            // Pick-list values are validated only in edit mode. In view mode, or
                            // when no alias row is found, the stored value is put as is.
                            if (cType != null && cAliases != null && "Pick List".equalsIgnoreCase(cType) && isEdit) {
                                try {
                                    value = ServiceDeskUtil.getInstance().validateAdditionalPickListValue("SoftwareLicense_Fields", cName, value, cAliases);
                                    licenseHt.put(udfChar + i, value);
                                } catch (Exception e) {
                                    // Only a validation failure whose message starts with "Value "
                                    // is tolerated. It is logged at INFO and the stored value is
                                    // not put, so the key keeps the edit-mode default if one was
                                    // put above, or stays absent. Any other exception propagates
                                    // to the caller.
                                    if (!e.getMessage().startsWith("Value ")) {
                                        throw e;
                                    }
                                    logger.log(Level.INFO, e.getMessage());
                                }
                            } else {
                                licenseHt.put(udfChar + i, value);
                            }

                        }

                    }
                    for (int i = 1; i <= 4; i++) {
                        if (addf.get(udfLong + i) != null) {
                            licenseHt.put(udfLong + i, addf.get(udfLong + i));
                        }
                    }
                    for (int i = 1; i <= 4; i++) {
                        if (addf.get(udfDate + i) != null) {
                            licenseHt.put(udfDate + i, addf.get(udfDate + i));
                        }
                    }
                     for (int i = 1; i <= 4; i++) {
                        if (addf.get(udfCost + i) != null) {
                            licenseHt.put(udfCost + i, addf.get(udfCost + i));
                        }
                    }
                }
            }
        if(licenseDO.containsTable("SoftwareLicenses")){
            // InstalledIn is put only for a positive count, so its absence covers both zero and a
            // null count.
            Long allocatedLicenseCount = CommonAssetUtil.getInstance().getAllocatedCount(rId);
            if(allocatedLicenseCount != null && allocatedLicenseCount > 0)
                licenseHt.put("InstalledIn", allocatedLicenseCount);
        }
        if (licenseDO.containsTable("Resources")) {
            // -1 stands for a resource with no site.
            Long siteId = licenseDO.getFirstValue("Resources", "SITEID") != null ? ((Long)licenseDO.getFirstValue("Resources", "SITEID")).longValue() : -1;
                licenseHt.put("site", siteId);
        }   
        // licenseOption is always present, either the option name or "-" when the table or the
        // name is missing.
        if(licenseDO.containsTable("SoftwareLicenseOptions"))
        {
            Row licenseOption = licenseDO.getFirstRow("SoftwareLicenseOptions");
            if(licenseOption.get("OPTIONNAME")!=null)
            {
                licenseHt.put("licenseOptionId", (Long)licenseOption.get("LICENSEOPTIONID"));
                licenseHt.put("licenseOption", licenseOption.get("OPTIONNAME"));
            }
            else
            {
                licenseHt.put("licenseOption", "-");
            }
        }
        else
        {
            licenseHt.put("licenseOption", "-");
        }
            
        // noofprocessor is "-" when the row or its PROCESSORCOUNT is missing.
        if (licenseDO.containsTable("ClientAccessLicense")) {
            Row calprop = licenseDO.getFirstRow("ClientAccessLicense");
            if (calprop != null) {
                if (calprop.get("PROCESSORCOUNT") != null) {
                    licenseHt.put("noofprocessor", calprop.get("PROCESSORCOUNT"));
                } else {
                    licenseHt.put("noofprocessor", "-");
                }
            } else {
                licenseHt.put("noofprocessor", "-");
            }
            if (licenseDO.containsTable("ServerCALInfo")) {
                Row serverCal = licenseDO.getFirstRow("ServerCALInfo");
                if (serverCal != null) {
                    licenseHt.put("softwareInfoId", serverCal.get("SOFTWAREINFOID"));
                }
            }
        }
           
            
        return licenseHt;
    }
    
 
}
