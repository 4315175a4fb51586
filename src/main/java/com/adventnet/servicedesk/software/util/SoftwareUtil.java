package com.adventnet.servicedesk.software.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareUtil extends Repository {
    private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());
    private String underLicensed = "sdp.asset.software.underlicensedsoftware";
    private String overLicensed = "sdp.asset.software.overlicensedsoftware";
    private String compliant = "sdp.asset.software.compliantsoftware";
    private Properties swNameMapping = new Properties();
    private static SoftwareUtil softwareUtil = null;

    /**
     * Prefers the instance registered under "SOFTWARE_UTIL". Only the fallback instance created
     * here runs initializeSwNameMapping.
     */
    public static synchronized SoftwareUtil getInstance() throws Exception {
        if (softwareUtil == null) {
            // The return value is discarded; the call only has to run before the lookup below.
            ServiceDeskUtil.getInstance();
            softwareUtil = (SoftwareUtil) ServiceDeskUtil.getUtilClassInstance("SOFTWARE_UTIL", null);
            if (softwareUtil == null) {
                softwareUtil = new SoftwareUtil();
                softwareUtil.initializeSwNameMapping();
            }
        }
        return softwareUtil;
    }

    private void initializeSwNameMapping() {
        // Keys are lower-case names.
        swNameMapping.setProperty("windows 8 (x64)", "microsoft windows 8.x (64-bit)");
    }

    public DataObject getSoftwareLicenseType(Long swManufacturer) throws Exception {
        return getSoftwareLicenseType(swManufacturer, null);
    }

    /**
     * A null or non-positive manufacturer returns license types of every manufacturer. When the
     * manufacturer's SUPPORTDEFLICENSETYPES flag is set, license types with no manufacturer are
     * included as well. An unknown manufacturer ID leaves the flag false.
     */
    public DataObject getSoftwareLicenseType(Long swManufacturer, Long licenseTypeId) throws Exception {
        DataObject swmfglist = new SoftwareRepository().getSoftwareManufacturerList();
        Row mfgrow = swmfglist.getRow("SoftwareManufacturer", new Criteria(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"), swManufacturer, 0));
        boolean fetchDefaultLicenseTypes = false;
        if (mfgrow != null) {
            fetchDefaultLicenseTypes = (Boolean) mfgrow.get("SUPPORTDEFLICENSETYPES");
        }
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareLicenseTypes"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "*"));
        String[] mfgId = new String[]{"SWMANUFACTURERID"};
        Join swmfg = new Join("SoftwareLicenseTypes", "SoftwareManufacturer", mfgId, mfgId, 1);
        sqImpl.addJoin(swmfg);
        if (swManufacturer != null && swManufacturer > 0) {
            Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "SWMANUFACTURERID"), swManufacturer, 0);
            if (fetchDefaultLicenseTypes) {
                cri = cri.or(Column.getColumn("SoftwareLicenseTypes", "SWMANUFACTURERID"), null, 0);
            }
            sqImpl.setCriteria(cri);
        }
        // The license type filter is ANDed onto any manufacturer filter, or used alone when there
        // is none.
        if (licenseTypeId != null && licenseTypeId > 0) {
            Criteria cri = sqImpl.getCriteria();
            if (cri != null) {
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, 0);
            } else {
                cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, 0);
            }
            sqImpl.setCriteria(cri);
        }
        // Sorted by license type name in ascending order.
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE"), true));
        return DataAccessUtil.getInstance().get(sqImpl);
    }

    public String getComplianceTrack(Long trackId) throws Exception {
        return (String) DataAccessUtil.getInstance().get("SoftwareComplianceTracking", new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBYID"), trackId, 0)).getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
    }

    public String getInstallationType(Long installationTypeId) throws Exception {
        return (String) DataAccessUtil.getInstance().get("SoftwareInstallationTypes", new Criteria(Column.getColumn("SoftwareInstallationTypes", "INSTALLATIONTYPEID"), installationTypeId, 0)).getFirstRow("SoftwareInstallationTypes").get("NAME");
    }

    public DataObject getSoftwareUserAccessTypes() throws Exception {
        return DataAccessUtil.getInstance().get("SoftwareUserAccessTypes", (Criteria) null);
    }

    public DataObject getSoftwareInstallationTypeList() throws Exception {
        return DataAccessUtil.getInstance().get("SoftwareInstallationTypes", (Criteria) null);
    }

    public DataObject getSoftwareComplianceTracking() throws Exception {
        return DataAccessUtil.getInstance().get("SoftwareComplianceTracking", (Criteria) null);
    }

    public Long getSoftwareManufacturer(Long softwareId) throws Exception {
        return (Long) DataAccessUtil.getInstance().get("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0)).getFirstRow("SoftwareList").get("SWMANUFACTURERID");
    }

    /**
     * Returns null when the license type has no compliance tracking row.
     */
    public String getTrackBy(Long licenseTypeId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenseTypes"));
        String[] trackbyid = {"TRACKBYID"};
        Join join = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackbyid, trackbyid, 1);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("SoftwareComplianceTracking", "TRACKBYID"));
        sql.addSelectColumn(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"));
        Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, 0);
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("SoftwareComplianceTracking")) {
            return (String) dObj.getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
        }
        return null;
    }

    /**
     * Maps manufacturer names to IDs and creates any manufacturer not yet stored. Names are
     * trimmed, blank or "-" becomes "Others", and names longer than the NAME column are cut. For
     * example, with a column length of 100, a 120-character name keeps its first 100 characters.
     * Null names are not changed. Map keys are the stored NAME values, not the input strings.
     */
    public synchronized HashMap getSoftwareManufacturerMap(ArrayList swMfgNames) throws Exception {
        HashMap<String, Long> swMfgMap = new HashMap<String, Long>();
        DataObject dObj = new SoftwareRepository().getSoftwareManufacturerList();
        Iterator itr = swMfgNames.iterator();
        while (itr.hasNext()) {
            String mfgName = (String) itr.next();
            if (mfgName != null) {
                mfgName = mfgName.trim();
                if (("").equals(mfgName) || ("-").equals(mfgName)) {
                    mfgName = "Others";
                } else {
                    TableDefinition td = MetaDataUtil.getTableDefinitionByName("SoftwareManufacturer");
                    ColumnDefinition cd = td.getColumnDefinitionByName("NAME");
                    int columnLength = cd.getMaxLength();
                    if (mfgName.length() > columnLength) {
                        logger.log(Level.INFO, "Software manufacturer name is {0}, so trim this to {1} charaters", new Object[]{mfgName, columnLength});
                        mfgName = mfgName.substring(0, columnLength);
                    }
                }
            }
            // The false flag makes the name match case-insensitive, so "Adobe" finds a stored
            // "ADOBE" instead of inserting a second row.
            Criteria cri = new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"), mfgName, 0, false);
            Row row = dObj.getRow("SoftwareManufacturer", cri);
            if (row == null && !swMfgMap.containsKey(mfgName)) {
                try {
                    DataObject obj = this.addSoftwareManufacturer(mfgName, null, "");
                    row = obj.getFirstRow("SoftwareManufacturer");
                } catch (Exception e) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareManufacturer"));
                    query.addSelectColumn(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"));
                    query.setCriteria(new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"), mfgName, 0, false));
                    DataObject dObject = DataAccessUtil.getInstance().get(query);
                    if (dObject.containsTable("SoftwareManufacturer")) {
                        row = dObject.getFirstRow("SoftwareManufacturer");
                    }
                }
            }
            if (row != null) {
                // putIfAbsent keeps the first ID when several inputs resolve to the same stored
                // name.
                swMfgMap.putIfAbsent((String) row.getString("NAME"), (Long) row.getLong("SWMANUFACTURERID"));
            }
        }
        return swMfgMap;
    }

    /**
     * Returns the single entry built for this name. An empty map, meaning no row was found or
     * created, makes the index lookup throw.
     */
    public synchronized Long getSoftwareManufacturerId(String mfgName) throws Exception {
        ArrayList mfgname = new ArrayList();
        mfgname.add(mfgName);
        HashMap swmfgName = this.getSoftwareManufacturerMap(mfgname);
        Long swmanId = (Long) swmfgName.get(swmfgName.keySet().toArray()[0]);
        return swmanId;
    }

    /**
     * A null ID gives "-". Names come from the manufacturer list held by SoftwareRepository, not
     * from a new query.
     */
    public String getSoftwareManufacturerName(Long mfgID) throws Exception {
        if (mfgID == null) {
            return "-";
        }
        DataObject dObj = new SoftwareRepository().getSoftwareManufacturerList();
        Criteria cri = new Criteria(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"), mfgID, 0);
        Row row = dObj.getRow("SoftwareManufacturer", cri);
        return (String) row.get("NAME");
    }

    /**
     * The name is trimmed before storing, and a blank description is left unset. CREATEDBY is the
     * current user.
     */
    public DataObject addSoftwareManufacturer(String swMfgName, Long vendor, String description) throws Exception {
        DataObject swmfg = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("SoftwareManufacturer");
        if (swMfgName != null) {
            swMfgName = swMfgName.trim();
        }
        row.set("NAME", (Object) swMfgName);
        if (description != null && !description.trim().equals("")) {
            row.set("DESCRIPTION", (Object) description);
        }
        row.set("CREATEDBY", (Object) ServiceDeskUtil.getInstance().getUserId());
        swmfg.addRow(row);
        return ResourcesUtil.getInstance().add(swmfg);
    }

    /**
     * Reads the license type twice: the first copy is edited and saved, and the second stays
     * untouched as the before-image for diff() and the admin audit. The option list is replaced as
     * a whole: a non-empty array adds the missing names and deletes stored names not in it, while
     * null or an empty array deletes every option of the type. CREATEDBY is reset to the current
     * user on every update.
     */
    public DataObject updateSoftwareLicenseType(Long licenseTypeId, String licenseType, Long swManufacturer, Long swInstallationType, Long userAccessTypeId, Long swComplianceType, Boolean isPerpetual, Boolean isFree, Boolean isNodeLocked, String[] licenseOptions) throws Exception {
        DataObject swLicenseType = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, 0));
        DataObject dObjOld = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, 0));
        Row row = swLicenseType.getFirstRow("SoftwareLicenseTypes");
        row.set("LICENSETYPE", (Object) licenseType);
        row.set("DISPLAYNAME", (Object) licenseType);
        row.set("SWMANUFACTURERID", (Object) swManufacturer);
        row.set("TRACKBYID", (Object) swComplianceType);
        row.set("INSTALLATIONTYPEID", (Object) swInstallationType);
        row.set("CREATEDBY", (Object) ServiceDeskUtil.getInstance().getUserId());
        row.set("ISPERPETUAL", (Object) isPerpetual);
        row.set("ISFREELICENSE", (Object) isFree);
        row.set("ISNODELOCKED", (Object) isNodeLocked);
        row.set("USERACCESSTYPEID", (Object) userAccessTypeId);
        swLicenseType.updateRow(row);
        DataObject licenseOptionAddDO = ResourcesUtil.getInstance().constructDataObject();
        DataObject licenseOptionDelDO = ResourcesUtil.getInstance().constructDataObject();
        if (licenseOptions != null && licenseOptions.length > 0) {
            Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSETYPEID"), licenseTypeId, 0);
            DataObject swLicenseOptions = DataAccessUtil.getInstance().get("SoftwareLicenseOptions", cri);
            String tmpOption = null;
            ArrayList<String> list = new ArrayList<String>();
            for (String licenseOption : licenseOptions) {
                tmpOption = licenseOption;
                list.add(tmpOption);
                if (swLicenseOptions.getRow("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME"), tmpOption, 0)) != null) continue;
                Row rowopt = new Row("SoftwareLicenseOptions");
                rowopt.set("LICENSETYPEID", (Object) licenseTypeId);
                rowopt.set("OPTIONNAME", (Object) tmpOption);
                // Adding the new row to swLicenseOptions as well lets the lookup above find it, so
                // a name given twice in the array is inserted only once.
                swLicenseOptions.addRow(rowopt);
                licenseOptionAddDO.addRow(rowopt);
            }
            Row lrow = null;
            ArrayList<Row> deletedList = new ArrayList<Row>();
            Iterator it = swLicenseOptions.getRows("SoftwareLicenseOptions");
            while (it.hasNext()) {
                lrow = (Row) it.next();
                if (list.contains(lrow.get("OPTIONNAME").toString())) continue;
                deletedList.add(lrow);
            }
            // Rows to delete are gathered first and removed after the iteration, so the DataObject
            // is not changed while its rows are being iterated.
            for (Row delrow : deletedList) {
                swLicenseOptions.deleteRow(delrow);
                licenseOptionDelDO.addRow(delrow);
            }
            ResourcesUtil.getInstance().update(swLicenseOptions);
        } else {
            Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSETYPEID"), licenseTypeId, 0);
            // The options are read before they are deleted so the removed rows can still be
            // written to the audit history below.
            licenseOptionDelDO = DataAccessUtil.getInstance().get("SoftwareLicenseOptions", cri);
            ResourcesUtil.getInstance().delete(cri);
        }
        DataObject returnDo = ResourcesUtil.getInstance().update(swLicenseType);
        if (!licenseOptionAddDO.isEmpty()) {
            this.populateLicenseOptionAuditHistory(licenseOptionAddDO, "option_add");
        }
        if (!licenseOptionDelDO.isEmpty()) {
            this.populateLicenseOptionAuditHistory(licenseOptionDelDO, "option_delete");
        }
        // Field changes on the license type get a full before/after audit entry. If only options
        // changed, a single "Updated" entry is logged for the type instead. Each option row is
        // also audited on its own above.
        DataObject diffDo = swLicenseType.diff(dObjOld);
        if (!diffDo.isEmpty()) {
            HashMap<String, Object> paraMap = new HashMap<String, Object>();
            paraMap.put("module", "software_license_type");
            paraMap.put("operation", "edit");
            paraMap.put("entityId", licenseTypeId);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(swLicenseType, dObjOld, paraMap);
        } else if (!licenseOptionAddDO.isEmpty() || !licenseOptionDelDO.isEmpty()) {
            HashMap<String, Object> paraMap = new HashMap<String, Object>();
            paraMap.put("module", "software_license_type");
            paraMap.put("operation", "edit");
            paraMap.put("entityId", licenseTypeId);
            FieldDiff diff = new FieldDiff("software_license_option", null, "Updated");
            List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
            historyDiffValues.add(diff);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, paraMap);
        }
        return returnDo;
    }

    /**
     * Saves the license type first and then its options, in a separate add. The option rows are
     * also placed in the returned DataObject, so the caller and the audit entry see them.
     */
    public DataObject addSoftwareLicenseType(String licenseType, Long swManufacturer, Long swInstallationType, Long userAccessTypeId, Long swComplianceType, Boolean isPerpetual, Boolean isFree, Boolean isNodeLocked, String[] licenseOptions) throws Exception {
        DataObject swLicenseType = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("SoftwareLicenseTypes");
        row.set("LICENSETYPE", (Object) licenseType);
        row.set("DISPLAYNAME", (Object) licenseType);
        row.set("SWMANUFACTURERID", (Object) swManufacturer);
        row.set("TRACKBYID", (Object) swComplianceType);
        row.set("INSTALLATIONTYPEID", (Object) swInstallationType);
        row.set("CREATEDBY", (Object) ServiceDeskUtil.getInstance().getUserId());
        row.set("ISPERPETUAL", (Object) isPerpetual);
        row.set("ISFREELICENSE", (Object) isFree);
        row.set("ISNODELOCKED", (Object) isNodeLocked);
        row.set("USERACCESSTYPEID", (Object) userAccessTypeId);
        swLicenseType.addRow(row);
        swLicenseType = ResourcesUtil.getInstance().add(swLicenseType);
        DataObject licenseOptionObj = ResourcesUtil.getInstance().constructDataObject();
        if (licenseOptions != null && licenseOptions.length > 0) {
            for (String name : licenseOptions) {
                Row rowOption = new Row("SoftwareLicenseOptions");
                rowOption.set("LICENSETYPEID", row.get("LICENSETYPEID"));
                rowOption.set("OPTIONNAME", (Object) name);
                swLicenseType.addRow(rowOption);
                licenseOptionObj.addRow(rowOption);
            }
        }
        // Called even when no options were given. In that case the option audit loop below writes
        // nothing.
        licenseOptionObj = ResourcesUtil.getInstance().add(licenseOptionObj);
        HashMap<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("module", "software_license_type");
        paraMap.put("operation", "add");
        paraMap.put("entityId", swLicenseType.getFirstRow("SoftwareLicenseTypes").getLong("LICENSETYPEID"));
        paraMap.put("currentValue", licenseType);
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(swLicenseType, null, paraMap);
        this.populateLicenseOptionAuditHistory(licenseOptionObj, "option_add");
        return swLicenseType;
    }

    /**
     * Writes one audit entry per option row, each in its own DataObject. Deleted rows are passed
     * as the old value and added rows as the new value. The entity ID is the license type, not the
     * option.
     */
    private void populateLicenseOptionAuditHistory(DataObject dObj, String operation) throws Exception {
        Iterator it = dObj.getRows("SoftwareLicenseOptions");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            HashMap<String, Object> paraMap = new HashMap<String, Object>();
            paraMap.put("module", "software_license_option");
            paraMap.put("operation", operation);
            paraMap.put("entityId", row.getLong("LICENSETYPEID"));
            DataObject licenseOptionDO = ResourcesUtil.getInstance().constructDataObject();
            licenseOptionDO.addRow(row);
            if (operation.equalsIgnoreCase("option_delete")) {
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, licenseOptionDO, paraMap);
                continue;
            }
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(licenseOptionDO, null, paraMap);
        }
    }

    /**
     * Returns the LICENSEOPTIONID generated by the add.
     */
    public Long addSoftwareLicenseOption(String licenseOption, Long licenseType) throws Exception {
        DataObject option = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("SoftwareLicenseOptions");
        row.set("LICENSETYPEID", (Object) licenseType);
        row.set("OPTIONNAME", (Object) licenseOption);
        option.addRow(row);
        option = ResourcesUtil.getInstance().add(option);
        this.populateLicenseOptionAuditHistory(option, "option_add");
        return (Long) option.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
    }

    public DataObject getSoftwareLicenseOptions(Long licenseTypeId) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSETYPEID"), licenseTypeId, 0);
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareLicenseOptions"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareLicenseOptions", "*"));
        sqImpl.setCriteria(cri);
        // Sorted by option name in ascending order.
        sqImpl.addSortColumn(new SortColumn(new Column("SoftwareLicenseOptions", "OPTIONNAME"), true));
        return DataAccessUtil.getInstance().get(sqImpl);
    }

    /**
     * Removes the CAL usage rows and the server CAL rows that belong to this license.
     */
    public void deAllocateCALLicenses(Long licenseId) throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(new Column("CALUsageInfo", "LICENSEID"), licenseId, 0));
        ResourcesUtil.getInstance().delete(new Criteria(new Column("ServerCALInfo", "LICENSEID"), licenseId, 0));
    }
}
