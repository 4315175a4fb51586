package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SoftwareUtil extends Repository {
    private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());

    /**
     * Imports one CSV row as a software license. Request parameters map each field name to a CSV
     * header, and csvData maps headers to cell values. A license key already in the database
     * updates that license; otherwise a new one is added. CSV values win, and stored values fill
     * gaps only on update.
     */
    public void addOrUpdateLicense(HashMap csvData, ArrayList csvColumns, HttpServletRequest request, SoftwareLicenseForm f) throws Exception {
        String dateformat = request.getParameter("ACQUISITIONDATE_FORMAT");
        f.getCalLicenseCount();
        f.getProcessorCount();
        String swMfgName = null;
        String licenseTypeName = null;
        f.setLicenseCount(new Integer(1));

        String licenseKey = (String) csvData.get(request.getParameter("LICENSEKEY"));
        Long licenseId = null;
        // A missing or blank key always creates a new license, so keyless rows are never matched
        // to existing ones.
        if (licenseKey != null && !licenseKey.trim().equals("")) {
            licenseId = isLicenseAlreadyAdded(licenseKey);
        }
        f.setLicenseKey(licenseKey);
        DataObject licenseDO = null;
        if (licenseId != null) {
            licenseDO = new SoftwareLicenseRepository().getLicenseDetails(licenseId);
        }
        if (csvColumns.contains("SWMANUFACTURERID")) {
            swMfgName = (String) csvData.get(request.getParameter("SWMANUFACTURERID"));
        }
        if (csvColumns.contains("LICENSETYPEID")) {
            licenseTypeName = (String) csvData.get(request.getParameter("LICENSETYPEID"));
        }
        // Manufacturer and type names may be null when their columns are unmapped; an unresolved
        // type rejects the row.
        Long licenseTypeId = this.getSoftwareLicenseTypeId(swMfgName, licenseTypeName);
        if (licenseTypeId == null) {
            SDResourceBundle bnd = new SDResourceBundle(request);
            throw new Exception(bnd.getString("sdp.software.license.typenotfound"));
        }
        f.setLicenseType(licenseTypeId);
        Long licenseOptionId = null;
        // Option precedence: the CSV value, then 'Others' for new licenses, then the stored
        // option, then 'Others' if none is stored.
        if (csvColumns.contains("LICENSEOPTIONID") && csvData.get(request.getParameter("LICENSEOPTIONID")) != null) {//[If license option is present in data file and value of license option exists in csv file] Take the license option from the data file.
            licenseOptionId = this.getLicenseOptionId(licenseTypeId, (String) csvData.get(request.getParameter("LICENSEOPTIONID")));
        } else if (licenseId == null) {//If license option is not given in data file and license does not exist in the database then hardcode the license option to 'Others'
            licenseOptionId = this.getLicenseOptionId(licenseTypeId, "Others");
        } else if (licenseDO != null) {//If license option is not given in data file, retain the existing license option, else hardcode the license option to 'Others'
            licenseOptionId = (Long) licenseDO.getFirstRow("SoftwareLicenses").get("LICENSEOPTIONID");
            if (licenseOptionId == null) {
                licenseOptionId = this.getLicenseOptionId(licenseTypeId, "Others");
            }

        }
        f.setLicenseOption(licenseOptionId);
        String swName = (String) csvData.get(request.getParameter("COMPONENTID"));
        SDResourceBundle bnd = new SDResourceBundle(request);
        if (swName.equals("")) {
            throw new Exception(bnd.getString("sdp.inventory.newSW.emptySwMsg"));
        }
        Long swId = this.getSoftwareId(swName);
        if (swId == null) {
            swId = this.addSoftwareProduct(swName, swMfgName);
            if (swId == null) {
                throw new Exception(bnd.getString("sdp.software.type.notmanaged"));
            }
        } else {
            // An existing product is switched to the 'Managed' software type; a new product that
            // cannot be added rejects the row.
            SoftwareAPIUtil.getInstance().updateSoftwareType(new SoftwareRepository().getSoftwareTypeId("Managed"), new Long[]{swId});
        }
        f.setComponentID(swId);
        Long vendorId = null;
        if (csvColumns.contains("VENDORID") && csvData.get(request.getParameter("VENDORID")) != null) {
            try {
                String tmp = (String) csvData.get(request.getParameter("VENDORID"));
                if (tmp != null && !tmp.trim().equals("")) {
                    vendorId = VendorUtil.getInstance().getVendorId("asset",tmp);
                    if (vendorId == null) {
                        if (ServiceDeskUtil.getInstance().isUserContainsRole("AddingNewVendor")) {
                            vendorId = VendorUtil.getInstance().addVendorFromModuleImport(tmp);
                        } else {
                            throw new Exception(bnd.getString("sdp.contract.import.addVendor.permission"));
                        }
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
            // Runs after the try, so a deleted vendor always rejects the row even when the lookup
            // above was logged.
            if(VendorUtil.getInstance().isDeletedVendor(vendorId)==true){
                throw new Exception(bnd.getString("ae.admin.vendor.inactive")); // NO I18N
            }
        } else  if (licenseDO != null){
            vendorId = (Long) licenseDO.getFirstRow("Resources").get("VENDORID");
        }
        f.setVendorID(vendorId);
        Long installationCount = null;
        // Blank or unparseable counts stay null without falling back to the stored value, because
        // this branch wins whenever the column is mapped and the cell is non-null. The fallbacks
        // below run only when the column is absent or its cell is null.
        if (csvColumns.contains("INSTALLATIONSCOUNT") && csvData.get(request.getParameter("INSTALLATIONSCOUNT")) != null) {
            String tmp = (String) csvData.get(request.getParameter("INSTALLATIONSCOUNT"));
            if (tmp != null && !tmp.trim().equals("")) {
                try {
                    installationCount = new Long(tmp);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, e.getMessage());
                }
            }
        } else if (installationCount == null && licenseDO != null) {
            installationCount = (Long) licenseDO.getFirstRow("SoftwareLicenses").get("INSTALLATIONSCOUNT");
        } else if(installationCount == null){
            Row swInsRow = DataAccessUtil.getInstance().get("SoftwareLicenseTypes",new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID"),licenseTypeId,0)).getFirstRow("SoftwareLicenseTypes");
            Boolean isPerpetual = (Boolean)swInsRow.get("ISPERPETUAL");
            Boolean isFreeLicense = (Boolean)swInsRow.get("ISFREELICENSE");
            if(!isPerpetual && !isFreeLicense){
                installationCount = 1l;
            }
        }
        f.setInstallationCount(installationCount);
        // CAL count always mirrors the installation count, so the CAL check further down compares
        // usage against this value.
        f.setCalLicenseCount(installationCount);
        Long noOfUsers = null;
        if (csvColumns.contains("NOOFUSERS")) {
            String tmp = (String) csvData.get(request.getParameter("NOOFUSERS"));
            if (tmp != null && !tmp.trim().equals("")) {
                try {
                    noOfUsers = new Long(tmp);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, e.getMessage());
                }
            }
        }
        // Unlike installation count, a blank or unparseable user count still falls back to the
        // stored value.
        if (noOfUsers == null && licenseDO != null && licenseDO.containsTable("UserLicenses")) {
            noOfUsers = (Long) licenseDO.getFirstRow("UserLicenses").get("NOOFUSERS");
        }
        f.setNoOfUsersAllowed(noOfUsers);
        Long acqDate = null;
        if (csvColumns.contains("ACQUISITIONDATE")) {
            String tmp = (String) csvData.get(request.getParameter("ACQUISITIONDATE"));
            // "-1" means no date. One request-wide format, ACQUISITIONDATE_FORMAT, parses
            // acquisition, expiry and UDF dates. A parse failure falls back to the stored date.
            if (tmp != null && !tmp.trim().equals("") && dateformat != null && !tmp.trim().equals("-1")) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
                    acqDate = new Long(sdf.parse(tmp).getTime());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (acqDate == null && licenseDO != null) {
            acqDate = (Long) licenseDO.getFirstRow("Resources").get("ACQUISITIONDATE");
        }
        if (acqDate != null) {
            // Stored on the form as an epoch-millisecond string, e.g. "1700000000000".
            f.setPurchaseDate(acqDate.toString());
        }
        Long expDate = null;
        if (csvColumns.contains("EXPIRYDATE")) {
            String tmp = (String) csvData.get(request.getParameter("EXPIRYDATE"));
            if (tmp != null && !tmp.trim().equals("") && dateformat != null && !tmp.trim().equals("-1")) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
                    expDate = new Long(sdf.parse(tmp).getTime());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (expDate == null && licenseDO != null) {
            expDate = (Long) licenseDO.getFirstRow("Resources").get("EXPIRYDATE");
        }
        if (expDate != null) {
            f.setExpiryDate(expDate.toString());
        }
        Double cost = null;
        if (csvColumns.contains("COST")) {
            try {
                // A missing cell makes new Double(null) throw NullPointerException, which is
                // caught, so the stored cost is used instead.
                cost = new Double((String) csvData.get(request.getParameter("COST")));
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
        if (cost == null && licenseDO != null && licenseDO.containsTable("ResourceCost")) {
            cost = (Double) licenseDO.getFirstRow("ResourceCost").get("COST");
        }
        f.setPurchaseCost(cost);
        // Read regardless of csvColumns, so an unmapped site yields a null lookup and falls back
        // to the stored site.
        String tmp = (String) csvData.get(request.getParameter("SITEID"));
        Long site = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getSiteId(tmp);
        if (site == null && licenseDO != null) {
            site = (Long) licenseDO.getFirstRow("Resources").get("SITEID");
        }
        // Only positive site ids are kept, and only for license types whose installation type is
        // not Unlimited; otherwise the site is cleared.
        if (site != null && site > 0L && !isUnlimitedLicenseType(licenseTypeId)) {
            f.setSite(site);
        } else{
			f.setSite(null);
        }
        String description = null;
        if (csvColumns.contains("DESCRIPTION")) {
            description = (String) csvData.get(request.getParameter("DESCRIPTION"));
        }
        if (description == null && licenseDO != null) {
            description = (String) licenseDO.getFirstRow("SoftwareLicenses").get("DESCRIPTION");
        }
        f.setDescription(description);

        // UDF Mapping
        Class c = f.getClass().getSuperclass();
        Vector licenseUdfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("SoftwareLicense_Fields");
        if (licenseUdfVector.size() > 0) {
            // Defaults are applied first so CSV values below overwrite them and unmapped UDFs
            // still get defaults.
            CommonAssetUtil.getInstance().setAdditionalFields(f, this.getAdditionalFieldDefaultVaues("SoftwareLicense_Fields"));
            Class param_types[] = {Class.forName("java.lang.String")};
            Object param_values[] = new Object[1];

            String udfChar = "UDF_CHAR";
            String udfLong = "UDF_LONG";
            String udfDate = "UDF_DATE";
            String udfCost = "UDF_COST";
            // Positional vectors: entry i-1 describes UDF_CHARi. Index 0 holds types, 1 aliases, 3
            // column names and 5 field types.
            Vector columnAlias=(Vector)licenseUdfVector.get(1);
            Vector typeVec = (Vector) licenseUdfVector.get(0);
            Vector columnVec = (Vector) licenseUdfVector.get(3);
            Vector columnType = (Vector) licenseUdfVector.get(5);

            //CHAR, PICK LIST UDF
            for (int i = 1; i <= 12; i++) {
                if (request.getParameter(udfChar + i) != null) {
                    String cName = (String) columnVec.get(i - 1);
                    String type = (String) typeVec.get(i - 1);
                    param_values[0] = csvData.get(request.getParameter(cName));
                    if ("Pick List".equalsIgnoreCase((String)columnType.get(i-1)) && param_values[0]!=null && !param_values[0].toString().trim().equals("")) {
                            param_values[0] = ServiceDeskUtil.getInstance().validateAdditionalPickListValue("SoftwareLicense_Fields",cName, param_values[0].toString(),((String)columnAlias.get(i-1)));
                    }
                    if (param_values[0] != null && !param_values[0].toString().trim().equals("")) {
                        // The setter number comes from the digits in the column name, not from i.
                        // For example, "UDF_CHAR07" gives setUDF_CHAR7, because parseInt drops
                        // leading zeros.
                        c.getDeclaredMethod("set" + udfChar + Integer.parseInt((String) cName.replaceAll("[^0-9]", "")), param_types).invoke(f, param_values);
                    }
                }
            }

            //LONG UDF
            for (int i = 1; i <= 4; i++) {
                if (request.getParameter(udfLong + i) != null) {
                    param_values[0] = null;
                    try {
                        // Whitespace is trimmed before parsing, e.g. " 42 " is stored as "42".
                        // Missing or non-numeric cells are logged and the field is left unset.
                        Long tmpLong = new Long(((Object)csvData.get(request.getParameter(udfLong + i))).toString().trim());
                        param_values[0] =  tmpLong.toString();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Number parsing error : {0}", new Object[]{e.getMessage()});
                    }
                    if (param_values[0] != null) {
                        c.getDeclaredMethod("set" + udfLong + i, param_types).invoke(f, param_values);
                    }
                }
            }
            //DATE UDF
            Long dateValue = null;
            Object tmpDateString = null;
            for (int i = 1; i <= 4; i++) {
                if (request.getParameter(udfDate + i) != null) {
                    param_values[0] = null;
                    tmpDateString =  csvData.get(request.getParameter(udfDate + i));
                    // Unlike the other UDF types, an unparseable date aborts the whole row. Blank,
                    // "-1" and pre-epoch (non-positive) dates are skipped and leave the field
                    // unset.
                    if (tmpDateString != null && !tmpDateString.toString().trim().equals("") && dateformat!= null && !tmpDateString.toString().trim().equals("-1")) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
                            dateValue = new Long(sdf.parse(tmpDateString.toString()).getTime());
                            if(dateValue > 0L){
                                param_values[0] = dateValue.toString();
                            } else {
                                param_values[0] = null;
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                            throw new Exception("Date parsing error : "+e.getMessage());
                        }
                    }
                    if (param_values[0] != null) {
                        c.getDeclaredMethod("set" + udfDate + i, param_types).invoke(f, param_values);
                    }
                }
            }

            //COST UDF
            Double tmpCostValue = null;
            for (int i = 1; i <= 4; i++) {
                if (request.getParameter(udfCost + i) != null) {
                    param_values[0] = null;
                    try {
                        // Stored in Double form, e.g. "12" becomes "12.0". Bad cells are logged
                        // and skipped.
                        tmpCostValue = new Double(((Object) csvData.get(request.getParameter(udfCost + i))).toString().trim());
                        param_values[0] =  tmpCostValue.toString();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Cost parsing error : {0}", new Object[]{e.getMessage()});
                    }
                    if (param_values[0] != null) {
                        c.getDeclaredMethod("set" + udfCost + i, param_types).invoke(f, param_values);
                    }
                }
            }
        }
        if (licenseId != null) {
            f.setLicenseID(licenseId);
            Row resourceRow = licenseDO.getFirstRow("SoftwareLicenses");

            // Resource Allocation Check
            boolean isLicenseAlreadyAllocated = CommonAssetUtil.getInstance().isLicenseAllocated((Long) resourceRow.get("RESOURCEID"));
            Row swlicensetyperow = licenseDO.getFirstRow("SoftwareLicenseTypes");

            String trackBy = null;
            String swInstallationType = null;

            if (licenseDO.containsTable("SoftwareInstallationTypes")) {
                swInstallationType = (String) licenseDO.getFirstRow("SoftwareInstallationTypes").get("NAME");
            }

            if (licenseDO.containsTable("SoftwareComplianceTracking")) {
                trackBy = (String) licenseDO.getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
            }

            // If the software is not CAL license and the license is allocated
            if (isLicenseAlreadyAllocated && !"CAL".equals(trackBy)) {
                Row swLicensesRow = licenseDO.getFirstRow("SoftwareLicenses");

                //LicenseType Check
                if (!f.getLicenseType().equals((Long) swLicensesRow.get("LICENSETYPEID"))) {
                    throw new Exception(bnd.getString("ae.software.license.edit.licensetype.cannot.alter"));
                }

                //Site Check
                Row resourceSiteRow = licenseDO.getFirstRow("Resources");
                if((f.getSite() != null) && !f.getSite().equals((Long) resourceSiteRow.get("SITEID"))){
                    throw new Exception(bnd.getString("ae.software.license.edit.site.cannot.alter"));
                }

                // If the installation type is single or OEM
                if ("Single".equals(swInstallationType) || "OEM".equals(swInstallationType)) {
                    f.setInstallationCount(1L);
                }// if installation type is multiple
                else if ("Multiple".equals(swInstallationType)) {
                    // check if installation count is less than the current count
                    if (f.getInstallationCount() != null) {
                        Long allocatedWs = this.getAlloctatedWorkstationCount(licenseId);
                        if (allocatedWs > f.getInstallationCount()) {
                            throw new Exception(bnd.getString("ae.software.license.edit.installcount.cannot.alter"));
                        }
                    }
                } // if track by is User based
                else if ("User".equals(trackBy)) {
                    // check if user count is less than the current usage
                    Long userAccessTypeId = (Long) swlicensetyperow.get("USERACCESSTYPEID");
                    // A user access type id of 3 skips the user-count check.
                    if ((f.getNoOfUsersAllowed() != null) && (userAccessTypeId.longValue() != 3L)) {
                        Long allocatedUsers = this.getAllocatedUserCount(licenseId);
                        if (allocatedUsers > f.getNoOfUsersAllowed()) {
                            throw new Exception(bnd.getString("ae.software.license.edit.user.cannot.alter"));
                        }
                    }
                }
            } else if ("CAL".equals(trackBy)) { // if track by is CAL
                if ((f.getCalLicenseCount() != null) && isCALAllocated(licenseId)) { //Check if the CAL is allocated

                    //	check if number of CALS  > the CAL used
                    Long calUsage = CommonAssetUtil.getInstance().getCALUsageCount(licenseId);
                    if (calUsage > f.getCalLicenseCount()) {
                        throw new Exception(bnd.getString("ae.software.license.edit.calcount.cannot.alter"));
                    }
                }
            } else {
                Row swLicensesRow = licenseDO.getFirstRow("SoftwareLicenses");
                if (!f.getLicenseType().equals((Long) swLicensesRow.get("LICENSETYPEID")) && licenseOptionId == null) {
                    f.setLicenseOption(this.getLicenseOptionId(f.getLicenseType(),"Others"));//Reset the license option to 'Others'
                }
            }
            this.updateLicenseDetails(f, licenseDO, false);
        } else {
            new SoftwareLicenseFactory().addSoftwareLicense(f);
        }
        // Clears the shared form so the next row does not inherit this row's values.
        resetFormValues(f);
    }

    public void resetFormValues(SoftwareLicenseForm f) {
        f.setLicenseCount(new Integer(1));
        f.setLicenseKey(null);
        f.setLicenseType(null);
        f.setLicenseOption(null);
        f.setComponentID(null);
        f.setVendorID(null);
        f.setInstallationCount(null);
        f.setCalLicenseCount(new Long(1));
        f.setNoOfUsersAllowed(new Long(1));
        f.setPurchaseDate(null);
        f.setExpiryDate(null);
        f.setPurchaseCost(new Double(0));
        f.setSite(null);
        f.setDescription("-");
        f.setLicenseID(null);
    }

    /**
     * True only when the given type exists and its installation type is Unlimited.
     */
    private boolean isUnlimitedLicenseType(Long licenseTypeId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareLicenseTypes")); //No I18N
        query.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID")); //No I18N
        Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, 0);//No I18N
        criteria = criteria.and(Column.getColumn("SoftwareLicenseTypes", "INSTALLATIONTYPEID"), CommonAssetUtil.getInstance().getInstallationTypeId("Unlimited"), 0);//No I18N
        query.setCriteria(criteria);

        DataObject dObject = DataAccessUtil.getInstance().get(query);
        if (dObject.containsTable("SoftwareLicenseTypes")) {
            return true;
        }
        return false;
    }

    /**
     * Counts usage rows for the license. No rows gives 0. The cast assumes the data layer returns
     * the count as Integer.
     */
    private Long getAllocatedUserCount(Long licenseId) throws Exception {
        Integer count = 0;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("UserLicenseUsageInfo"));//No I18N
        Column col = Column.getColumn("UserLicenseUsageInfo", "USAGEINFOID").count();//No I18N
        col.setColumnName("USAGEINFOID");
        col.setColumnAlias("USAGEINFOID");//No I18N
        col.setTableAlias("UserLicenseUsageInfo");//No I18N
        sql.addSelectColumn(col);
        Criteria cri = new Criteria(Column.getColumn("UserLicenseUsageInfo", "LICENSEID"), licenseId, 0);//No I18N
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("UserLicenseUsageInfo")) {
            count = (Integer) dObj.getFirstRow("UserLicenseUsageInfo").get("USAGEINFOID");
        }
        return new Long((long)count);
    }

    /**
     * Counts SoftwareInfo rows linked to the license, giving 0 when none exist.
     */
    private Long getAlloctatedWorkstationCount(Long licenseId) throws Exception {
        Integer count = 0;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));//No I18N
        Column wscount = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();//No I18N
        wscount.setColumnAlias("SOFTWAREINFOID");
        wscount.setColumnName("SOFTWAREINFOID");
        wscount.setTableAlias("SoftwareInfo");//No I18N
        sql.addSelectColumn(wscount);
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), licenseId, 0);//No I18N
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("SoftwareInfo")) {
            count = (Integer) dObj.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID");
        }
        return new Long((long)count);
    }
    /**
     * Returns the RESOURCEID of the first license with this key, or null when none exists. With
     * duplicate keys only the first row is used.
     */
    public Long isLicenseAlreadyAdded(String licenseKey) throws Exception{
        DataObject dObj=DataAccessUtil.getInstance().get("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses","LICENSEKEY"), licenseKey,0,false));//No I18N
        if(dObj.containsTable("SoftwareLicenses")){
            return (Long)dObj.getFirstRow("SoftwareLicenses").get("RESOURCEID");
        }
        return null;
    }
}
