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
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.common.DateTime;
import java.util.Hashtable;
import java.util.Vector;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.persistence.cache.CacheManager;
import javax.servlet.http.HttpServletRequest;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import java.text.SimpleDateFormat;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Range;
import com.adventnet.servicedesk.software.repository.LicenseAgreementRepository;
import java.util.Calendar;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.io.File;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.servicedesk.software.util.SoftwareMeteringUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.framework.annotation.Tables;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import com.adventnet.servicedesk.asset.util.DowngradeLicense;
import java.util.Locale;

public class SoftwareUtil extends Repository {
    private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());
    private String underLicensed = "sdp.asset.software.underlicensedsoftware";
    private String overLicensed = "sdp.asset.software.overlicensedsoftware";
    private String compliant = "sdp.asset.software.compliantsoftware";

    /**
     * Read by OSReconcile with lower-cased new OS names as keys and old OS names as values.
     */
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
        Row mfgrow = swmfglist.getRow("SoftwareManufacturer", new Criteria(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"), swManufacturer, QueryConstants.EQUAL));
        boolean fetchDefaultLicenseTypes = false;
        if (mfgrow != null) {
            fetchDefaultLicenseTypes = (Boolean) mfgrow.get("SUPPORTDEFLICENSETYPES");
        }
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareLicenseTypes"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "*"));
        String[] mfgId = new String[]{"SWMANUFACTURERID"};
        Join swmfg = new Join("SoftwareLicenseTypes", "SoftwareManufacturer", mfgId, mfgId, Join.LEFT_JOIN);
        sqImpl.addJoin(swmfg);
        if (swManufacturer != null && swManufacturer > 0) {
            Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "SWMANUFACTURERID"), swManufacturer, QueryConstants.EQUAL);
            if (fetchDefaultLicenseTypes) {
                cri = cri.or(Column.getColumn("SoftwareLicenseTypes", "SWMANUFACTURERID"), null, QueryConstants.EQUAL);
            }
            sqImpl.setCriteria(cri);
        }
        // The license type filter is ANDed onto any manufacturer filter, or used alone when there
        // is none.
        if (licenseTypeId != null && licenseTypeId > 0) {
            Criteria cri = sqImpl.getCriteria();
            if (cri != null) {
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL);
            } else {
                cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL);
            }
            sqImpl.setCriteria(cri);
        }
        // Sorted by license type name in ascending order.
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE"), true));
        return DataAccessUtil.getInstance().get(sqImpl);
    }

    public String getComplianceTrack(Long trackId) throws Exception {
        return (String) DataAccessUtil.getInstance().get("SoftwareComplianceTracking", new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBYID"), trackId, QueryConstants.EQUAL)).getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
    }

    public String getInstallationType(Long installationTypeId) throws Exception {
        return (String) DataAccessUtil.getInstance().get("SoftwareInstallationTypes", new Criteria(Column.getColumn("SoftwareInstallationTypes", "INSTALLATIONTYPEID"), installationTypeId, QueryConstants.EQUAL)).getFirstRow("SoftwareInstallationTypes").get("NAME");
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
        return (Long) DataAccessUtil.getInstance().get("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL)).getFirstRow("SoftwareList").get("SWMANUFACTURERID");
    }

    /**
     * Returns null when the license type has no compliance tracking row.
     */
    public String getTrackBy(Long licenseTypeId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenseTypes"));
        String[] trackbyid = {"TRACKBYID"};
        Join join = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackbyid, trackbyid, Join.LEFT_JOIN);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("SoftwareComplianceTracking", "TRACKBYID"));
        sql.addSelectColumn(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"));
        Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL);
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
            Criteria cri = new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"), mfgName, QueryConstants.EQUAL, false);
            Row row = dObj.getRow("SoftwareManufacturer", cri);
            if (row == null && !swMfgMap.containsKey(mfgName)) {
                try {
                    DataObject obj = this.addSoftwareManufacturer(mfgName, null, "");
                    row = obj.getFirstRow("SoftwareManufacturer");
                } catch (Exception e) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareManufacturer"));
                    query.addSelectColumn(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"));
                    query.setCriteria(new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"), mfgName, QueryConstants.EQUAL, false));
                    DataObject dObject = DataAccessUtil.getInstance().get(query);
                    if (dObject.containsTable("SoftwareManufacturer")) {
                        row = dObject.getFirstRow("SoftwareManufacturer");
                    }
                }
            }
            if (row != null) {
                // putIfAbsent keeps the first ID when several inputs resolve to the same stored
                // name.
                swMfgMap.putIfAbsent(row.getString("NAME"), row.getLong("SWMANUFACTURERID"));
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
        Criteria cri = new Criteria(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"), mfgID, QueryConstants.EQUAL);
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
        DataObject swLicenseType = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL));
        DataObject dObjOld = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL));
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
            Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL);
            DataObject swLicenseOptions = DataAccessUtil.getInstance().get("SoftwareLicenseOptions", cri);
            String tmpOption = null;
            ArrayList<String> list = new ArrayList<String>();
            for (String licenseOption : licenseOptions) {
                tmpOption = licenseOption;
                list.add(tmpOption);
                if (swLicenseOptions.getRow("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME"), tmpOption, QueryConstants.EQUAL)) != null) continue;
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
            Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL);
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
        Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL);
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
        ResourcesUtil.getInstance().delete(new Criteria(new Column("CALUsageInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL));
        ResourcesUtil.getInstance().delete(new Criteria(new Column("ServerCALInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL));
    }

    /*
     * @param licenseOption: if the license option is "Per Seat - device", then
     * wsList should consist of workstation IDs else if the license option is
     * "Per Seat - User", then wsList should consist of User IDs
     */
    public void allocateCAL(Long licenseId, Long softwareId, Long avaiableCAL, String[] wsList, Long licenseOption) throws Exception {
        // Replaces the license's CAL usage rows in one transaction. A non-empty wsList reallocates
        // the license, and a null or empty wsList only clears it. Every delete, add and ALLOCATED
        // update commits together, and any exception undoes all of them.
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            DataObject swProductDO = ResourcesUtil.getInstance().constructDataObject();
            // When the license belongs to a site (a value above zero), every device being
            // allocated must belong to the same site.
            Long siteCheck = AssetUtil.getInstance().getResourceSite(licenseId);
            UpdateQuery query;
            int newIns = 0;
            // Existing usages are deleted before new rows are built, so the new list replaces the
            // old allocation rather than adding to it.
            if (wsList != null && wsList.length > 0) {
                Criteria cri = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL);
                HashSet<String> installedList=new HashSet<String>();
                int otherIns = 0;
                String licOptName = null;
                // With restricted access, only usages on workstations the current user may access
                // are replaced. The rest are kept and counted in otherIns.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    try{
                        String licOptId = null;
                        SelectQuery licSql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
                        licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
                        licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
                        Criteria licCri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL);
                        licSql.setCriteria(licCri);
                        DataObject licDob = DataAccessUtil.getInstance().get(licSql);
                        if(licDob.containsTable("SoftwareLicenses")){
                            Row licRow = licDob.getFirstRow("SoftwareLicenses");
                            licOptId = licRow.get("LICENSEOPTIONID").toString();
                            if(licOptId!= null){
                                licOptName=new SoftwareUtil().getLicenseOptionName(Long.parseLong(licOptId));
                            }
                        }
                    }catch(Exception e){
                        logger.log(Level.INFO, "Error while fetching license option name: {0}", new Object[]{e});
                    }
                    // Only these option names store a WORKSTATIONID, so only they are filtered per
                    // workstation.
                    if(licOptName!=null && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))){
                        SelectQuery calSql=new SelectQueryImpl(Table.getTable("CALUsageInfo"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "LICENSEID"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "WORKSTATIONID"));
                        calSql.setCriteria(cri);
                        DataObject calDob=DataAccessUtil.getInstance().get(calSql);
                        if(calDob.containsTable("CALUsageInfo")){
                            Iterator calIt = calDob.getRows("CALUsageInfo");
                            while(calIt.hasNext()){
                                Row row = (Row)calIt.next();
                                String installedWs=row.get("WORKSTATIONID").toString();
                                if(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),Long.parseLong(installedWs))){
                                    installedList.add(installedWs);
                                }else{
                                    otherIns++;
                                }
                            }
                            // Nothing is deleted when none of the stored workstations are
                            // accessible to the user.
                            if(installedList!=null && installedList.size()>0){
                                String[] installedStr= new String[installedList.size()];
                                int j=0;
                                for(String ele:installedList){
                                    installedStr[j++]=ele;
                                }
                                // Only the usages of workstations the user may access are removed
                                Criteria calCri = cri.and(new Criteria(Column.getColumn("CALUsageInfo", "WORKSTATIONID"), installedStr, QueryConstants.IN));
                                ResourcesUtil.getInstance().delete(calCri);
                            }
                        }
                    }else{
                        ResourcesUtil.getInstance().delete(cri);
                    }
                } else {
                    ResourcesUtil.getInstance().delete(cri);
                }
                boolean licenseAssigned = false;
                List workstationList = new ArrayList();
                // Entries may be "workstationId,clientSoftwareId". For "1201,55", 1201 maps to 55.
                // An entry without a comma leaves CLIENTSOFTWAREID null.
                Map wsswmap = new LinkedHashMap();       // Mapping between the workstation id and the software id
                for (int i = 0; i < wsList.length; i++) {
                    String wsId = wsList[i];
                    if (wsId.indexOf(",") >= 0) {
                        String[] tempIds = wsId.split(",");
                        wsswmap.put(Long.valueOf(tempIds[0]), Long.valueOf(tempIds[1]));
                    }
                    // A non-numeric ID throws here, which rolls back the deletions above.
                    workstationList.add(Long.valueOf(wsList[i].split(",")[0]));
                }
                newIns=workstationList.size();
                // The option name decides whether the IDs are user IDs or workstation IDs.
                String calLicenseOption = (String) DataAccessUtil.getInstance().get("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID"), licenseOption, QueryConstants.EQUAL)).getFirstRow("SoftwareLicenseOptions").get("OPTIONNAME");

                // At most avaiableCAL rows are added, taken in the order given. A zero or negative
                // count adds none.
                for (int i = 0; i < avaiableCAL && workstationList.size() > 0; i++) {
                    Long wsId = (Long) workstationList.get(0);
                    Row calusage = new Row("CALUsageInfo");
                    calusage.set("SOFTWAREID", softwareId);
                    calusage.set("LICENSEID", licenseId);
                    calusage.set("CLIENTSOFTWAREID", (Long) wsswmap.get(wsId));
                    // For "Per Seat - User", the ID is stored as USERID, and the site and access
                    // checks are not applied.
                    if ("Per Seat - User".equals(calLicenseOption)) {
                        calusage.set("USERID", wsId);
                    } else {
                        // A device from another site aborts the whole call, including the rows
                        // already built.
                        if (siteCheck != null && siteCheck > 0) {
                            Long resSite = AssetUtil.getInstance().getResourceSite(wsId);
                            if (!(siteCheck.equals(resSite))) {
                                throw new Exception("Unauthorized asset access");
                            }
                        }
                        // Every device being allocated must be accessible to the current user,
                        // otherwise the call aborts.
                        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                            if (!(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId))) {
                                throw new Exception("Unauthorized asset access");
                            }
                        }
                        calusage.set("WORKSTATIONID", wsId);
                    }
                    swProductDO.addRow(calusage);
                    licenseAssigned = true;
                    // Removing the head moves the next ID to index 0 for the following pass.
                    workstationList.remove(0);
                    if (workstationList.size() == 0) {
                        break;
                    }
                }
                // ALLOCATED is only rewritten when at least one row was added.
                if (licenseAssigned) {
                    swProductDO = ResourcesUtil.getInstance().add(swProductDO);
                    query = new UpdateQueryImpl("SoftwareLicenses");
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        if(licOptName!=null && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))){
                            // Usages the user could not see were kept, so they are included in the
                            // count. For example, 2 kept plus 3 new gives 5.
                            query.setUpdateColumn("ALLOCATED", otherIns+newIns);
                        }else{
                            query.setUpdateColumn("ALLOCATED", newIns);
                        }
                    } else {
                        query.setUpdateColumn("ALLOCATED", newIns);
                    }
                    query.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
                    ResourcesUtil.getInstance().update(query);
                }
            } else {
                Criteria cri = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL);
                HashSet<String> installedList=new HashSet<String>();
                int otherIns = 0;
                int totalIns = 0;
                String licOptName = null;
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    try{
                    String licOptId = null;
                    SelectQuery licSql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
                    licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
                    licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
                    Criteria licCri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL);
                    licSql.setCriteria(licCri);
                    DataObject licDob = DataAccessUtil.getInstance().get(licSql);
                    if(licDob.containsTable("SoftwareLicenses")){
                        Row licRow = licDob.getFirstRow("SoftwareLicenses");
                        licOptId = licRow.get("LICENSEOPTIONID").toString();
                        if(licOptId!= null){
                            licOptName=new SoftwareUtil().getLicenseOptionName(Long.parseLong(licOptId));}
                        }
                    }catch(Exception e){
                        logger.log(Level.INFO, "Error while fetching license option name: {0}", new Object[]{e});
                    }
                    if(licOptName!=null && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))){
                        SelectQuery calSql=new SelectQueryImpl(Table.getTable("CALUsageInfo"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "LICENSEID"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "WORKSTATIONID"));
                        calSql.setCriteria(cri);
                        DataObject calDob=DataAccessUtil.getInstance().get(calSql);
                        if(calDob.containsTable("CALUsageInfo")){
                            Iterator calIt = calDob.getRows("CALUsageInfo");
                            while(calIt.hasNext()){
                                Row row = (Row)calIt.next();
                                String installedWs=row.get("WORKSTATIONID").toString();
                                if(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),Long.parseLong(installedWs))){
                                    installedList.add(installedWs);
                                }else{
                                    otherIns++;
                                }
                            }
                            if(installedList!=null && installedList.size()>0){
                                String[] installedStr= new String[installedList.size()];
                                int j=0;
                                for(String ele:installedList){
                                    installedStr[j++]=ele;
                                }
                                // Only the usages of workstations the user may access are removed
                                Criteria calCri = cri.and(new Criteria(Column.getColumn("CALUsageInfo", "WORKSTATIONID"), installedStr, QueryConstants.IN));
                                ResourcesUtil.getInstance().delete(calCri);
                            }
                        }
                        // After clearing, only the usages hidden from this user remain, so
                        // ALLOCATED equals their count. Otherwise it becomes 0.
                        totalIns=otherIns;
                    }
                    else{
                        ResourcesUtil.getInstance().delete(cri);
                    }
                }
                else{
                    ResourcesUtil.getInstance().delete(cri);
                }
                query = new UpdateQueryImpl("SoftwareLicenses");
                query.setUpdateColumn("ALLOCATED",totalIns);
                query.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
                ResourcesUtil.getInstance().update(query);
            }
            // The commit covers the deletions, the added rows and the ALLOCATED update together.
            ResourcesUtil.getInstance().getUserTransaction().commit();
        } catch (Exception e) {
            // The exception is rethrown after rolling back, so callers still see the failure.
            AssetUtil.getInstance().rollback();
            throw e;
        }
    }

    
    /**
     * Loads the stored details of the form's license and passes them to the three-argument
     * overload with the flag set to true.
     */
    public Long updateLicenseDetails(SoftwareLicenseForm f) throws Exception {
        Long licenseId = f.getLicenseID();
        DataObject licenseDO = new SoftwareLicenseRepository().getLicenseDetails(licenseId);
        return updateLicenseDetails(f, licenseDO, true);
    }

    
    /**
     * Copies form values onto the rows of licenseDO, saves them, and then pushes shared fields to
     * the related downgrade licenses. When updateNullValue is false, blank form fields keep the
     * stored values; when true, they clear them. licenseDO is expected to hold a Resources row and
     * a SoftwareLicenseTypes row, because later steps read both.
     */
    public Long updateLicenseDetails(SoftwareLicenseForm f, DataObject licenseDO, boolean updateNullValue) throws Exception{
        
        Long licenseId = f.getLicenseID();
        Long licenseOption = f.getLicenseOption();
        String calLicenseOption = null;
        try {
	        // A failed lookup leaves calLicenseOption null. None of the option-specific CAL
	        // branches then match: Per Server, Per Processor and Per Seat - User.
	        calLicenseOption = (String) DataAccessUtil.getInstance().get("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID"), licenseOption, QueryConstants.EQUAL)).getFirstRow("SoftwareLicenseOptions").get("OPTIONNAME");
        } catch (Exception e) {
        	e.printStackTrace();
        }
        Long swId = null;
        if( licenseDO.containsTable("SoftwareList") ){
            Row swListRow = licenseDO.getFirstRow("SoftwareList");
            swId = (Long) swListRow.get("SOFTWAREID");
        }
        
        Row resourceRow = null;
        if( licenseDO.containsTable("Resources")) {
            resourceRow = licenseDO.getFirstRow("Resources");
            String resourceName = f.getLicenseName();
            // An empty name always keeps the stored name, even with updateNullValue.
            if( resourceName != null && ! resourceName.equals("")) {
                resourceRow.set("RESOURCENAME", resourceName);
            }
            Long vendorId = f.getVendorID();
            if( vendorId != null && vendorId > 0){
        	// The stored license is reloaded to compare vendors. A deleted vendor is rejected only
        	// when it differs from the stored one; a missing stored vendor counts as a change.
        	DataObject beforeLicenseDO = new SoftwareLicenseRepository().getLicenseDetails(f.getLicenseID());
	    	Long oldVendor=null;
                if(beforeLicenseDO.containsTable("VendorDefinition"))
                {
                Row beforeUpdateLicense = beforeLicenseDO.getFirstRow("VendorDefinition");
                oldVendor = beforeUpdateLicense.getLong("VENDORID");
                }
	    	if(oldVendor == null || !vendorId.equals(oldVendor)){
	    	if(VendorUtil.getInstance().isDeletedVendor(vendorId)){
		    String resourceMsg = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.admin.vendor.inactive");
        	    throw new Exception(resourceMsg);
	          } 
	    	}
	    	 
                resourceRow.set("VENDORID", vendorId);
            }
            else if(updateNullValue){
                resourceRow.set("VENDORID", null);
            }
            String acqDate = f.getPurchaseDate();
            if( acqDate != null && ! acqDate.equals("") ){
                try{
                    // A value that does not parse as yyyy-MM-dd, or parses to zero or less, is
                    // taken as epoch milliseconds. A value that is neither a date nor a number
                    // throws NumberFormatException out of this method.
                    long tmpAcqDate = com.adventnet.servicedesk.common.DateTime.dateInLong(acqDate, "yyyy-MM-dd");
                    if(tmpAcqDate > 0){
                        resourceRow.set("ACQUISITIONDATE",tmpAcqDate);
                    }
                    else{
                        resourceRow.set("ACQUISITIONDATE", Long.parseLong(acqDate));
                    }
                }
                catch(Exception ex){
                    resourceRow.set("ACQUISITIONDATE", Long.parseLong(acqDate));
                }
            }
            else if(updateNullValue){
                resourceRow.set("ACQUISITIONDATE",null);
            }
            String expDate = f.getExpiryDate();
            if( expDate != null && ! expDate.equals("") ){
                try{
                    // The time 23:59 is appended so the license stays Active through the whole
                    // expiry day.
                    long tmpExpDate = com.adventnet.servicedesk.common.DateTime.dateInLong(expDate+" 23:59", "yyyy-MM-dd HH:mm");
                    if(tmpExpDate > 0){
                        resourceRow.set("EXPIRYDATE",tmpExpDate);
                    }
                    else{
                        resourceRow.set("EXPIRYDATE", Long.parseLong(expDate));
                    }
                }
                catch(Exception ex){
                    resourceRow.set("EXPIRYDATE", Long.parseLong(expDate));
                }
            }
            else if(updateNullValue){
                resourceRow.set("EXPIRYDATE",null);
            }
            
            // A positive site pins the license to that site and drops its organization-wide row.
            // With updateNullValue, -1 clears SITEID and makes sure an OrganizationLicenses row
            // exists. Any other non-positive value only adds that row when it is absent, and a
            // null site changes nothing.
            Long siteId = f.getSite();
            if(siteId != null){
                if(siteId > 0){
                    resourceRow.set("SITEID", siteId);
                    if(licenseDO.containsTable("OrganizationLicenses")){
                        licenseDO.deleteRow(licenseDO.getFirstRow("OrganizationLicenses"));
                    }
                }
                else if(siteId == -1 && updateNullValue){
                    resourceRow.set("SITEID", null);
                    Row orgLicenseRow = (licenseDO.containsTable("OrganizationLicenses")) ? licenseDO.getFirstRow("OrganizationLicenses") : new Row("OrganizationLicenses");
                    orgLicenseRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                    if(licenseDO.containsTable("OrganizationLicenses")){
                        licenseDO.updateRow(orgLicenseRow);
                    }
                    else{
                        licenseDO.addRow(orgLicenseRow);
                    }
                }
                else if(updateNullValue && (!licenseDO.containsTable("OrganizationLicenses"))){
                    Row rowObj = new Row("OrganizationLicenses");
                    rowObj.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                    licenseDO.addRow(rowObj);
                }
            }
            licenseDO.updateRow(resourceRow);
        }
        String swInstallationType = null;
        if( licenseDO.containsTable("SoftwareInstallationTypes") ){
            swInstallationType = (String) licenseDO.getFirstRow("SoftwareInstallationTypes").get("NAME");
        }
        String trackBy = null;
        if( licenseDO.containsTable("SoftwareComplianceTracking") ){
            trackBy = (String) licenseDO.getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
        }
        Row swlicensetyperow = licenseDO.getFirstRow("SoftwareLicenseTypes");
        String licenseTypeName = (String) swlicensetyperow.get("LICENSETYPE");
        Row swLicenseRow = null;
       
        if( licenseDO.containsTable("SoftwareLicenses")) {
            swLicenseRow = licenseDO.getFirstRow("SoftwareLicenses");
            String licenseKey = f.getLicenseKey();
            if( licenseKey != null && ! licenseKey.equals("")){
                // A "-" key clears the stored key whatever updateNullValue is.
                if("-".equals(licenseKey)){
                    swLicenseRow.set("LICENSEKEY", null);
                }
                else{
                    swLicenseRow.set("LICENSEKEY", licenseKey);
                }
            }
            else if(updateNullValue){
                swLicenseRow.set("LICENSEKEY", null);
            }
           
            Long licenseType = f.getLicenseType();
            if( licenseType != null && licenseType > 0){
                // On a type change, the installation type, tracking mode and type row are taken
                // from the new type, so every later branch follows the new type rather than the
                // stored one.
                if(licenseType.longValue() != ((Long)swLicenseRow.get("LICENSETYPEID")).longValue()){
                    DataObject swlType = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(licenseType);
                    if( swlType.containsTable("SoftwareInstallationTypes") ){
                        swInstallationType = (String) swlType.getFirstRow("SoftwareInstallationTypes").get("NAME");
                    }
                    if( swlType.containsTable("SoftwareComplianceTracking") ){
                        trackBy = (String) swlType.getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
                    }
                    swlicensetyperow = swlType.getFirstRow("SoftwareLicenseTypes");
                    licenseTypeName = (String) swlicensetyperow.get("LICENSETYPE");
                }
                swLicenseRow.set("LICENSETYPEID", licenseType);
            }
            if(licenseOption != null && licenseOption > 0){
                swLicenseRow.set("LICENSEOPTIONID", licenseOption);
            }
            else if(updateNullValue){
                swLicenseRow.set("LICENSEOPTIONID",null);
            }
            // A null description is stored as a single space, never as null.
            if(f.getDescription() != null){
                swLicenseRow.set("DESCRIPTION",f.getDescription());
            }
            else{
                swLicenseRow.set("DESCRIPTION"," ");
            }
            if(f.getDepartmentName() != null && f.getDepartmentName() > 0){
                swLicenseRow.set("DEPTID",f.getDepartmentName());
            }
            else if(updateNullValue){
                swLicenseRow.set("DEPTID",null);
            }
           
            // Status is derived from the expiry date at save time. When there is no expiry date,
            // STATUSID is left unchanged.
            Long expiryDateInLong = (Long) resourceRow.get("EXPIRYDATE");
            if( expiryDateInLong != null && expiryDateInLong > 0){
                if( System.currentTimeMillis() > expiryDateInLong ){
                    swLicenseRow.set("STATUSID", CommonAssetUtil.getInstance().getLicenseStatusId("Expired"));
                }
                else{
                    swLicenseRow.set("STATUSID", CommonAssetUtil.getInstance().getLicenseStatusId("Active"));
                }
            }
            
            // Single and OEM licenses always allow 1 installation and Unlimited stores none.
            // Multiple takes the form count only when one is given.
            if ("Single".equals(swInstallationType) || "OEM".equals(swInstallationType)) {
                swLicenseRow.set("INSTALLATIONSCOUNT", new Long(1));
            }else if ("Multiple".equals(swInstallationType)) {
                if( f.getInstallationCount() != null ){
                    swLicenseRow.set("INSTALLATIONSCOUNT", f.getInstallationCount());
                }
            }else if ("Unlimited".equals(swInstallationType)){     
                swLicenseRow.set("INSTALLATIONSCOUNT",null); 
            }
                
            // This runs after the installation-type block, so CAL tracking overrides
            // INSTALLATIONSCOUNT. Per Processor clears it, and nothing changes when the form has
            // no CAL count.
            if("CAL".equals(trackBy)){ 
                	if( f.getCalLicenseCount() != null ){ 
                	if(!"Per Processor".equals(calLicenseOption)){
                    swLicenseRow.set("INSTALLATIONSCOUNT", f.getCalLicenseCount());
                	} else{
                		swLicenseRow.set("INSTALLATIONSCOUNT", null);
                	}                
            }
            }
            else if("User".equals(trackBy) ){ 
            	Long userAccessTypeId = (Long)swlicensetyperow.get("USERACCESSTYPEID");
            	if(userAccessTypeId != null && userAccessTypeId == 1 ){
            		// This sets the value on the form itself, so the forced user count reaches the
            		// UserLicenses row and the downgrade licenses further down.
            		f.setNoOfUsersAllowed( new Long(1) );
            	}else if(userAccessTypeId != null && userAccessTypeId == 3){
            		f.setNoOfUsersAllowed( new Long(-1) );
            	}
            }
            licenseDO.updateRow(swLicenseRow);
        }  
        
       
        Double cost = f.getPurchaseCost();
        
        // An existing Purchase Cost entry is updated, or deleted when cost is blank and
        // updateNullValue is set. A new entry is added only when a cost is given and the Purchase
        // Cost factor exists.
        if( licenseDO.containsTable("ResourceCostFactor")){
            Criteria criteria = new Criteria(new Column("ResourceCostFactor","COSTFACTORDESC"),"Purchase Cost",QueryConstants.EQUAL);
            Row resourceCostFactorRow = licenseDO.getRow("ResourceCostFactor",criteria);
            if(resourceCostFactorRow != null){
                Long rCostFactorId = (Long) resourceCostFactorRow.get("RESOURCECOSTFACTORID");
                criteria = new Criteria(new Column("ResourceCost","RESOURCECOSTFACTORID"),rCostFactorId,QueryConstants.EQUAL);
                Row resourceCostRow = licenseDO.getRow("ResourceCost",criteria);
                if(cost != null ){
                    resourceCostRow.set("COST",cost);
                    licenseDO.updateRow(resourceCostRow);
                }else if(updateNullValue){
                    licenseDO.deleteRow(resourceCostRow);
                }
            }
        }
                    
        else if( cost != null ) {
        	Criteria criteria = new Criteria(new Column("ResourceCostFactor","COSTFACTORDESC"),"Purchase Cost",QueryConstants.EQUAL);
            DataObject pcfDO = DataAccessUtil.getInstance().get("ResourceCostFactor",criteria);
            if( pcfDO.containsTable("ResourceCostFactor")){
                Row pcfRow = pcfDO.getFirstRow("ResourceCostFactor");
                Long rcfId = (Long) pcfRow.get("RESOURCECOSTFACTORID");
                Row rCostRow = new Row("ResourceCost");
                rCostRow.set("RESOURCEID",resourceRow.get("RESOURCEID"));
                rCostRow.set("RESOURCECOSTFACTORID",rcfId);
                rCostRow.set("COST",cost);
                rCostRow.set("RESOURCEID", licenseId);
                licenseDO.addRow(rCostRow);
            }
        }
       
            
        // Additional fields are mapped using the form's superclass.
        CommonAssetUtil.getInstance().addAdditionalFields("SoftwareLicense_Fields", "LICENSEID",f,resourceRow.get("RESOURCEID"), licenseDO,false,f.getClass().getSuperclass());
        Row compsw = licenseDO.getFirstRow("ComponentDefinitionSoftware");
       
        /** Check CALTracking **/
        if("CAL".equals(trackBy)) {
            /** Workstation or UserLicence **/
               Criteria cri = new Criteria(Column.getColumn("UserLicenses","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
               ResourcesUtil.getInstance().delete(cri);
               cri = new Criteria(Column.getColumn("NodeLockedLicenses","LICENSEID"),resourceRow.get("RESOURCEID"),QueryConstants.EQUAL);         
               ResourcesUtil.getInstance().delete(cri);
            	/** Fetch software information for the selected workstation and update new row into ServerCALInfo */
               
                Long associatedServer = f.getAssociatedServer();
                // The server link applies only to Per Server and Per Processor licenses. Nothing
                // is linked when the software has no SoftwareInfo row on that workstation.
                if(associatedServer != null && associatedServer >0 && ("Per Server".equals(calLicenseOption) || "Per Processor".equals(calLicenseOption)) ) {
                    if(compsw!=null) {
                        Long softwareId = (Long) compsw.get("SOFTWAREID");
                        Criteria c = new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),associatedServer,QueryConstants.EQUAL);
                        c = c.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);//NO I18N
                        DataObject dObj =  DataAccessUtil.getInstance().get("SoftwareInfo",c);//No I18N
                        if( dObj.containsTable("SoftwareInfo")){
                            Row swInfo = dObj.getFirstRow("SoftwareInfo");
                            if(swInfo !=null) {
                                if(licenseDO.containsTable("ServerCALInfo")){
                                    Row serverCAL = licenseDO.getFirstRow("ServerCALInfo");
                                    serverCAL.set("SOFTWAREINFOID",swInfo.get("SOFTWAREINFOID"));
                                    serverCAL.set("LICENSEID",resourceRow.get("RESOURCEID"));
                                    licenseDO.updateRow(serverCAL);
                                }
                                else{
                                    Row serverCAL = new Row("ServerCALInfo");//No I18n
                                    serverCAL.set("SOFTWAREINFOID",swInfo.get("SOFTWAREINFOID"));
                                    serverCAL.set("LICENSEID",resourceRow.get("RESOURCEID"));
                                    licenseDO.addRow(serverCAL);
                                }
                            }
                        }
                    }
                }
                else if(updateNullValue){
                    // With no valid server, the server link is dropped only when blanks clear
                    // stored values.
                    cri = new Criteria(Column.getColumn("ServerCALInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(cri);
                }
            /** Check For AllocateToWS**/
            String [] wsList = f.getAllocateToWSList();	
            int newIns = 0;
            // Without a site on the form, the license's stored site is used to check each
            // workstation.
            Long siteCheck = f.getSite();
            if(siteCheck == null) {
                siteCheck = AssetUtil.getInstance().getResourceSite(licenseId);
            } 
            if( wsList != null && wsList.length > 0){
                cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                HashSet <String> installedList= new HashSet<String>();
                int otherIns = 0;
                String licOptName = null;
                // Under restricted access, CALs on workstations the current user cannot see are
                // kept. They are counted in otherIns so ALLOCATED still includes them. Only the
                // Per Seat - Device, Per Server and Per Mailbox options get this partial clear;
                // any other option removes every CALUsageInfo row for the license.
                if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                  //get the license option name
                  try{
                     String licOptId=null;
                     SelectQuery licSql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
                     licSql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
                     licSql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"));
                     // The option name is read from the stored license row, not from the form. Any
                     // failure here, including a null LICENSEOPTIONID, is only logged and leaves
                     // licOptName null, which takes the delete-all path.
                     Criteria licCri = new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),licenseId,QueryConstants.EQUAL);
                     licSql.setCriteria(licCri);
                     DataObject licDob = DataAccessUtil.getInstance().get(licSql);
                     if(licDob.containsTable("SoftwareLicenses")){
                        Row licRow=licDob.getFirstRow("SoftwareLicenses");
                        licOptId=licRow.get("LICENSEOPTIONID").toString();
                        if(licOptId!=null){
        			licOptName = new SoftwareUtil().getLicenseOptionName(Long.parseLong(licOptId));
        		}	
                     }
                  }catch(Exception e){
                        logger.log(Level.INFO, "Error while fetching license option name: {0}",new Object[]{e});
        	  }
                 if(licOptName!= null && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName)|| "Per Mailbox".equals(licOptName))){//No i18n
                    SelectQuery calSql= new SelectQueryImpl(Table.getTable("CALUsageInfo"));
                    calSql.addSelectColumn(Column.getColumn("CALUsageInfo","USAGEINFOID"));
                    calSql.addSelectColumn(Column.getColumn("CALUsageInfo","LICENSEID"));
                    calSql.addSelectColumn(Column.getColumn("CALUsageInfo","WORKSTATIONID"));
                    calSql.setCriteria(cri);
                    DataObject calDob=DataAccessUtil.getInstance().get(calSql);
                    if(calDob.containsTable("CALUsageInfo")){
                    	Iterator calIt=calDob.getRows("CALUsageInfo");
                    	while(calIt.hasNext()){
                            Row row=(Row) calIt.next();
                            String installedWs=row.get("WORKSTATIONID").toString();
                            if(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), Long.parseLong(installedWs))){
                                installedList.add(installedWs);
                            }
                            else{
                                otherIns++;
                            }
                    	}
                       if(installedList != null && installedList.size() > 0){
                        String[] installedStr = new String[installedList.size()];
                        int j=0;
                        for(String ele : installedList){
                           installedStr[j++] = ele;
                        }
                         //deallocate the CALs of the workstations the user may access
                        Criteria calCri = (cri).and(new Criteria(Column.getColumn("CALUsageInfo","WORKSTATIONID"),installedStr, QueryConstants.IN));//No I18N 
                        ResourcesUtil.getInstance().delete(calCri);  
                       }
                    }
                  }
                  else{
                     ResourcesUtil.getInstance().delete(cri);
                  } 
                }
                else{
                   ResourcesUtil.getInstance().delete(cri);
                }
                // Per Processor licenses have no workstation allocation, so ALLOCATED is not
                // recomputed for them.
                if(!"Per Processor".equals(calLicenseOption)){
                	List workstationList = new ArrayList();
                	Map wsswmap = new LinkedHashMap();
                    for(int i=0;i<wsList.length;i++){
                			String wsId = wsList[i];
                			// Each entry is either a workstation id or
                			// "workstation,clientSoftware". For example, "12,34" allocates
                			// workstation 12 with CLIENTSOFTWAREID 34, while a plain "12" leaves
                			// CLIENTSOFTWAREID null.
                			if(wsId.indexOf(",") >= 0){
                				String[]tempIds = wsId.split(",");
                				wsswmap.put(Long.valueOf(tempIds[0]),Long.valueOf(tempIds[1]));
                			}
                			workstationList.add(Long.valueOf(wsList[i].split(",")[0]));
                    }
                    // The count covers every entry, so a workstation listed twice is added and
                    // counted twice.
                    newIns = workstationList.size();
                    for(int i=0; i< workstationList.size(); i++) {
                        Long wsId = (Long)workstationList.get(i);
                        Row calusage = new Row("CALUsageInfo"); //No I18N
                        calusage.set("SOFTWAREID", swId);
                        calusage.set("LICENSEID", resourceRow.get("RESOURCEID"));
                        calusage.set("CLIENTSOFTWAREID", (Long)wsswmap.get(wsId));
                        // For Per Seat - User the id is stored as a user and the site and access
                        // checks are skipped.
                        if("Per Seat - User".equals(calLicenseOption)){
                            calusage.set("USERID",wsId);//target WS id as user id
                        }
                        else{
                            // Every workstation must share the license's site and, under
                            // restricted access, be visible to the current user. One mismatch
                            // aborts the whole update with an exception.
                            if(siteCheck != null && siteCheck > 0 ){
                                Long resSite = AssetUtil.getInstance().getResourceSite(wsId);
                                if(!(siteCheck.equals(resSite))){
                                    throw new Exception("Unauthorized asset access");
                                }
                            }
                            if( ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId) ){
                                throw new Exception("Unauthorized asset access");
                            }
                            calusage.set("WORKSTATIONID", wsId);    
                        }
                        
                        licenseDO.addRow(calusage);
                   }
                   if(ServiceDeskUtil.getInstance().isRestrictedAccess() ){       
                       if( licOptName != null && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))){
                           // Hidden allocations are added back to the new ones, e.g. 3
                           // workstations outside the user's access plus 2 selected gives
                           // ALLOCATED 5.
                           swLicenseRow.set("ALLOCATED",  otherIns + newIns);
                       }
                       else{
                           swLicenseRow.set("ALLOCATED", newIns);
                       }
                   }     
                    else{
                        swLicenseRow.set("ALLOCATED", newIns);
                    }
                  licenseDO.updateRow(swLicenseRow);
                }
            }
            else if(updateNullValue){
                // With no workstations submitted, clearing works like the branch above. ALLOCATED
                // falls to the hidden count, or to 0.
                cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                HashSet <String> installedList= new HashSet<String>();
                int otherIns = 0;
                String licOptName = null;
                if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                  //get the license option name
                  try{
                        String licOptId=null;
                        SelectQuery licSql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
                        licSql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
                        licSql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"));
                        Criteria licCri = new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),licenseId,QueryConstants.EQUAL);
                        licSql.setCriteria(licCri);
                        DataObject licDob = DataAccessUtil.getInstance().get(licSql);
                        if(licDob.containsTable("SoftwareLicenses")){
                    	Row licRow=licDob.getFirstRow("SoftwareLicenses");
                    	licOptId=licRow.get("LICENSEOPTIONID").toString();
                    	if(licOptId!=null){
                    		licOptName = new SoftwareUtil().getLicenseOptionName(Long.parseLong(licOptId));
                    	}	
                   	}	
                   }catch(Exception e){
               		logger.log(Level.INFO, "Error while fetching license option name: {0}",new Object[]{e});
        	   }
                   if(licOptName!= null && ( "Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))){//No i18n
                    SelectQuery calSql= new SelectQueryImpl(Table.getTable("CALUsageInfo"));
                    calSql.addSelectColumn(Column.getColumn("CALUsageInfo","USAGEINFOID"));
                    calSql.addSelectColumn(Column.getColumn("CALUsageInfo","LICENSEID"));
                    calSql.addSelectColumn(Column.getColumn("CALUsageInfo","WORKSTATIONID"));
                    calSql.setCriteria(cri);
                    DataObject calDob=DataAccessUtil.getInstance().get(calSql);
                    if(calDob.containsTable("CALUsageInfo")){
                    	Iterator calIt=calDob.getRows("CALUsageInfo");
                    	while(calIt.hasNext()){
                            Row row=(Row) calIt.next();
                            String installedWs=row.get("WORKSTATIONID").toString();
                            if(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), Long.parseLong(installedWs))){
                                installedList.add(installedWs);
                            }
                            else{
                                otherIns++;
                            }
                    	}
                       if(installedList != null && installedList.size() > 0){
                        String[] installedStr = new String[installedList.size()];
                        int j=0;
                        for(String ele : installedList){
                           installedStr[j++] = ele;
                        }
                         //deallocate the CALs of the workstations the user may access
                        Criteria calCri = (cri).and(new Criteria(Column.getColumn("CALUsageInfo","WORKSTATIONID"),installedStr, QueryConstants.IN));//No I18N 
                        ResourcesUtil.getInstance().delete(calCri);
                        
                       }
                    }
                      swLicenseRow.set("ALLOCATED",  otherIns);
                  }
                  else{
                     ResourcesUtil.getInstance().delete(cri);
                     swLicenseRow.set("ALLOCATED", 0);
                  } 
                }
                else{
                   ResourcesUtil.getInstance().delete(cri);
                   swLicenseRow.set("ALLOCATED", 0);
                }
                licenseDO.updateRow(swLicenseRow);
            }
            if(licenseDO.containsTable("ClientAccessLicense")){
                Row calrow = licenseDO.getFirstRow("ClientAccessLicense");  //No I18N
                // Per Processor licenses keep no CAL count. The processor count is changed only
                // when the form supplies one.
                if(f.getCalLicenseCount() != null){
                    if("Per Processor".equals(calLicenseOption)){
                        calrow.set("NOOFCAL", null);
                    }else{
                        calrow.set("NOOFCAL", f.getCalLicenseCount());  //No I18N
                    }
                }
                if(f.getProcessorCount() != null){
                    calrow.set("PROCESSORCOUNT", f.getProcessorCount());  //No I18N
                }
                licenseDO.updateRow(calrow);
            }else if( f.getLicenseOption() != null && f.getLicenseOption() > 0 ){
                Row calrow = new Row("ClientAccessLicense");  //No I18N
                calrow.set("LICENSEID",resourceRow.get("RESOURCEID"));
               
                if("Per Processor".equals(calLicenseOption) && f.getProcessorCount() != null && f.getProcessorCount() > 0){
                    calrow.set("PROCESSORCOUNT", f.getProcessorCount());  //No I18N
                    calrow.set("NOOFCAL", null);
                }else{
                    calrow.set("NOOFCAL", f.getCalLicenseCount());  //No I18N
                }
                licenseDO.addRow(calrow);
          }
        }else if("User".equals(trackBy)){
        	/** Delete usage references related to other licence type **/
                    Criteria cri = new Criteria(Column.getColumn("ClientAccessLicense","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(cri);
                    cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(cri);
                    cri = new Criteria(Column.getColumn("ServerCALInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                   ResourcesUtil.getInstance().delete(cri);
                    cri = new Criteria(Column.getColumn("NodeLockedLicenses","LICENSEID"),resourceRow.get("RESOURCEID"),QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(cri);
                
                /** Update NoOfUsers for UserLicence **/
            Row userLicenses = null;
            // The UserLicenses row is created if missing. NOOFUSERS is left unchanged when the
            // form has no user count.
            if( licenseDO.containsTable("UserLicenses")) {
                userLicenses = licenseDO.getFirstRow("UserLicenses"); //No I18N
            }
            else {
                userLicenses = new Row("UserLicenses"); //No I18N
            }
            userLicenses.set("LICENSEID", resourceRow.get("RESOURCEID"));
            if(f.getNoOfUsersAllowed() != null){
                userLicenses.set("NOOFUSERS", f.getNoOfUsersAllowed() );
            }
            if(licenseDO.containsTable("UserLicenses")) {
                licenseDO.updateRow(userLicenses);
            }
            else {
                licenseDO.addRow(userLicenses);
            } 
            // Delete associated users then reallocate
            if(updateNullValue){
                List<Long> associatedLicenses = getAllRelatedLicenses((Long) resourceRow.get("RESOURCEID"));
                cri = new Criteria(Column.getColumn("UserLicenseUsageInfo","LICENSEID"), associatedLicenses.toArray(), QueryConstants.IN);
                ResourcesUtil.getInstance().delete(cri);
                if( f.getAllocateToUser() != null ){
                    for(Long tmpLicenseId : associatedLicenses){
                        for(Long unlicensedUser : f.getAllocateToUser()){
                            Row uluserRow = new Row("UserLicenseUsageInfo");
                            uluserRow.set("LICENSEID", tmpLicenseId);
                            uluserRow.set("USERID", unlicensedUser);
                            licenseDO.addRow(uluserRow);
                        }
                    }
                }
            }
        }else if ( (swlicensetyperow.get("ISNODELOCKED") != null) && (Boolean) swlicensetyperow.get("ISNODELOCKED")){
            // The node-locked path requires a ComponentDefinitionSoftware row in licenseDO.
            Long softwareId = (Long) compsw.get("SOFTWAREID");
            
            /** Delete usage references related to other licence type **/
            Criteria cri = new Criteria(Column.getColumn("ClientAccessLicense","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(cri);
            cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(cri);
            cri = new Criteria(Column.getColumn("ServerCALInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(cri);
             cri = new Criteria(Column.getColumn("UserLicenses","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(cri);
            
            // The site and access checks run before any node-locked row is written.
            if(f.getAllocateToWorkstation() != null && f.getAllocateToWorkstation() > 0)
            {
                Long siteTest = f.getSite();
                if(siteTest != null && siteTest > 0){
                    Long resSite = AssetUtil.getInstance().getResourceSite(f.getAllocateToWorkstation());
                    if(!(siteTest.equals(resSite))){
                        throw new Exception("Unauthorized asset access");
                    }
                }
                if( ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), f.getAllocateToWorkstation()) ){
                    throw new Exception("Unauthorized asset access");
                }
                if(licenseDO.containsTable("NodeLockedLicenses")) {
                    Row node = licenseDO.getFirstRow("NodeLockedLicenses"); //No I18N
                    Long wsId = (Long) node.get("WORKSTATIONID");
                
                        node.set("LICENSEID", resourceRow.get("RESOURCEID"));
                        node.set("WORKSTATIONID", f.getAllocateToWorkstation());
                        // A "-" OS name or host id means the value is read from the workstation
                        // itself.
                        node.set("OSNAME", ("-".equals(f.getOSName()) ? CommonAssetUtil.getInstance().getOSName( f.getAllocateToWorkstation()) : f.getOSName()));
                        node.set("HOSTID", ("-".equals(f.getHostID()) ? CommonAssetUtil.getInstance().getMACAddress(f.getAllocateToWorkstation()) : f.getHostID()) );
                        licenseDO.updateRow(node);
                    // When the node-locked workstation changes, existing allocations are released
                    // before allocating to the new one. For the same workstation it is only
                    // allocated again.
                    if( wsId != null && (wsId.longValue()) != (f.getAllocateToWorkstation().longValue()) ){
                        new SoftwareLicenseFactory().deAllocateLicenses((Long)resourceRow.get("RESOURCEID"));
                        allocateSoftwareLicense(f.getAllocateToWorkstation(),softwareId,(Long) resourceRow.get("RESOURCEID"));
                    }
                    else{
                        allocateSoftwareLicense(f.getAllocateToWorkstation(),softwareId,(Long) resourceRow.get("RESOURCEID"));
                    }
                }
                else if( f.getAllocateToWorkstation() > 0 ){
                    Row node = new Row("NodeLockedLicenses"); //No I18N
                    node.set("LICENSEID", resourceRow.get("RESOURCEID"));
                    node.set("WORKSTATIONID", f.getAllocateToWorkstation());
                    node.set("OSNAME", ("-".equals(f.getOSName()) ? CommonAssetUtil.getInstance().getOSName( f.getAllocateToWorkstation()) : f.getOSName()));
                    node.set("HOSTID", ("-".equals(f.getHostID()) ? CommonAssetUtil.getInstance().getMACAddress(f.getAllocateToWorkstation()) : f.getHostID()) );
                    licenseDO.addRow(node);
                    allocateSoftwareLicense(f.getAllocateToWorkstation(),softwareId,(Long) resourceRow.get("RESOURCEID"));
                }
            }else if(updateNullValue){
                // The node-locked row is kept with no workstation, and its allocations are
                // released.
                if(licenseDO.containsTable("NodeLockedLicenses")) {
                    Row node = licenseDO.getFirstRow("NodeLockedLicenses"); //No I18N
                    Long licId = (Long) node.get("LICENSEID");
                    node.set("WORKSTATIONID",null);
                    licenseDO.updateRow(node);
                    new SoftwareLicenseFactory().deAllocateLicenses(licId);
                }
            }
        }else{
            	
                   // Other license types keep none of the type-specific usage rows.
                   Criteria cri = new Criteria(Column.getColumn("ClientAccessLicense","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(cri);
                    cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(cri);
                    cri = new Criteria(Column.getColumn("ServerCALInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                   ResourcesUtil.getInstance().delete(cri);
                    cri = new Criteria(Column.getColumn("NodeLockedLicenses","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(cri);
                    cri = new Criteria(Column.getColumn("UserLicenses","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(cri);
        }
        Map downgradeSoftwares = f.getDowngradeSoftwares();
        // Downgrade mappings are applied only to licenses that are not themselves downgrades.
        if(!"downgrade".equals(f.getLicenseCategory())){
            if( downgradeSoftwares != null && downgradeSoftwares.size() > 0 ){
                new SoftwareLicenseFactory().handleStandardDowngradeLicenses(f, licenseDO, downgradeSoftwares, true);
            }
        }
        // licenseDO is replaced with the result of this save, and the final save below stores that
        // object.
        licenseDO = ResourcesUtil.getInstance().update(licenseDO);
        
        // The downgrade ids are read after the first save. The bulk updates below copy dates,
        // vendor, status, option, installation count and user count straight to the database,
        // outside licenseDO.
        List<Long> downgradeLicenses = CommonAssetUtil.getInstance().getDowngradeLicenseIds((Long) resourceRow.get("RESOURCEID"));
        if(downgradeLicenses != null){
            UpdateQuery query = new UpdateQueryImpl("Resources");
            Criteria cri = new Criteria(Column.getColumn("Resources","RESOURCEID"), downgradeLicenses.toArray(), QueryConstants.IN);
            query.setCriteria(cri);
            query.setUpdateColumn("ACQUISITIONDATE", (Long) resourceRow.get("ACQUISITIONDATE"));
            query.setUpdateColumn("EXPIRYDATE", (Long) resourceRow.get("EXPIRYDATE"));
            query.setUpdateColumn("VENDORID", (Long) resourceRow.get("VENDORID"));
            DataAccessUtil.getInstance().update(query);
            query = new UpdateQueryImpl("SoftwareLicenses");
            cri = new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"), downgradeLicenses.toArray(), QueryConstants.IN);
            query.setCriteria(cri);
            Long expiryDateInLong = (Long) resourceRow.get("EXPIRYDATE");
            // This applies the same status rule as the parent license. Without an expiry date
            // STATUSID is left unchanged.
            if( expiryDateInLong != null && expiryDateInLong > 0){
                if( System.currentTimeMillis() > expiryDateInLong ){
                    query.setUpdateColumn("STATUSID", CommonAssetUtil.getInstance().getLicenseStatusId("Expired"));
                }
                else{
                    query.setUpdateColumn("STATUSID", CommonAssetUtil.getInstance().getLicenseStatusId("Active"));
                }
            }
            if( swLicenseRow != null ){
                query.setUpdateColumn("LICENSEOPTIONID", (Long)swLicenseRow.get("LICENSEOPTIONID"));
            }
            if("Multiple".equals(swInstallationType) && f.getInstallationCount() != null){
              query.setUpdateColumn("INSTALLATIONSCOUNT", f.getInstallationCount());
            }
            DataAccessUtil.getInstance().update(query);
            if("User".equals(trackBy) && f.getNoOfUsersAllowed() != null){
                query = new UpdateQueryImpl("UserLicenses");
                cri = new Criteria(Column.getColumn("UserLicenses","LICENSEID"), downgradeLicenses.toArray(), QueryConstants.IN);
                query.setCriteria(cri);
                query.setUpdateColumn("NOOFUSERS", f.getNoOfUsersAllowed());
                DataAccessUtil.getInstance().update(query);
            }
        }
        
        ResourcesUtil.getInstance().update(licenseDO);
        
        // Returns the SOFTWAREID of the SoftwareList row, or null when licenseDO has no
        // SoftwareList table.
        return swId;
    }

	/**
	 * Returns the whole downgrade family of a license. If the license is itself a downgrade, its
	 * base is found first, and the base's downgrade ids are returned with the base added.
	 * Otherwise the license's own downgrade ids are returned with the license itself added.
	 */
	private List getAllRelatedLicenses(Long licenseId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
	    sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
	    sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "BASELICENSEID"));
	    Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"), licenseId, QueryConstants.EQUAL);
	    sql.setCriteria(cri);
	    DataObject dObj = DataAccessUtil.getInstance().get(sql);
	    List licenses = null;
	    if(dObj.containsTable("DowngradeLicenses")){
			// Only the first matching row is used, so a license listed under several bases
			// resolves to one of them.
			Long baseLicenseId = (Long) dObj.getFirstRow("DowngradeLicenses").get("BASELICENSEID");
			licenses = CommonAssetUtil.getInstance().getDowngradeLicenseIds(baseLicenseId);
			// add is called on the returned list, so getDowngradeLicenseIds must return a mutable
			// list.
			licenses.add(baseLicenseId);
		}
		else{
			licenses = CommonAssetUtil.getInstance().getDowngradeLicenseIds(licenseId);
			licenses.add(licenseId);
		}
		return licenses;
	}

	
	/**
	 * Copies a license's stored values into the form. A Hashtable cannot hold null values, so an
	 * absent key reads as null and the unguarded setters below receive null.
	 */
	public void setSWLicenseDetails(Hashtable licenseInfo, SoftwareLicenseForm f) throws Exception {

		if(licenseInfo.get("componentId")!=null){
			f.setComponentID((Long)licenseInfo.get("SoftwareId"));
		}

		String resourceName = (String)licenseInfo.get("ResourceName");
		if (resourceName != null) {
			f.setLicenseName(resourceName);
		}
		
		String acqDate = (String) licenseInfo.get("AcquisitionDate");
		String expiryDate = (String) licenseInfo.get("ExpiryDate");

		if( acqDate != null && !acqDate.equals("-")) {
			if("renew".equals(f.getOperation()) && expiryDate != null && !expiryDate.equals("-")){
				// On renewal the new purchase date is the day after the old expiry. Dates arrive
				// as epoch milliseconds in strings and 86400000 ms is one day, so an expiry at day
				// 365 gives a purchase date of day 366. "-" stands for no date.
				f.setPurchaseDate(DateTime.longdateToString(Long.valueOf(expiryDate)+86400000, "yyyy-MM-dd"));
			} else {
				f.setPurchaseDate(DateTime.longdateToString(Long.valueOf(acqDate), "yyyy-MM-dd"));
			}
		}		
		if( expiryDate != null && !expiryDate.equals("-")) {
			if("renew".equals(f.getOperation()) && acqDate != null && !acqDate.equals("-")){
				// A renewal keeps the old term length. Acquired at day 0 and expiring at day 365,
				// the new expiry is day 365 + 365 = day 730. A non-numeric string here throws
				// NumberFormatException.
				Long diffDate = Long.valueOf(expiryDate) - Long.valueOf(acqDate);
				f.setExpiryDate(DateTime.longdateToString(Long.valueOf(expiryDate)+diffDate, "yyyy-MM-dd"));
			} else {
				f.setExpiryDate(DateTime.longdateToString(Long.valueOf(expiryDate), "yyyy-MM-dd"));
			}
		}
		String activeFromDate = (String) licenseInfo.get("activeFromDate");
		if( activeFromDate != null && !activeFromDate.equals("-")) {
			f.setActiveFromDate(DateTime.longdateToString(new Long(activeFromDate), "yyyy-MM-dd"));
		}
		String activeToDate = (String) licenseInfo.get("activeToDate");
		if( activeToDate != null && !activeToDate.equals("-")) {
			f.setActiveToDate(DateTime.longdateToString(new Long(activeToDate), "yyyy-MM-dd"));
		}

		String softwareName = (String)licenseInfo.get("SoftwareName");
		if(softwareName != null) {
			f.setSoftwareName(softwareName);
		}

		String licenseKey = (String)licenseInfo.get("LicenseKey");
		if(licenseKey != null) {
			f.setLicenseKey(licenseKey);
		}
		
		Long licenseTypeID = (Long)licenseInfo.get("LicenseTypeID");
		
		if(licenseTypeID != null) {							
			f.setLicenseType(licenseTypeID);			
		}

		String licenseCategory = (String) licenseInfo.get("licenseCategory");
		// A missing category defaults to "standard".
		licenseCategory = licenseCategory == null ? "standard" : licenseCategory;
		f.setLicenseCategory(licenseCategory);

		Long licensedSoftware = (Long) licenseInfo.get("upgradedFrom");
		// upgradedFrom wins over downgradedFrom when both are present.
		licensedSoftware = licensedSoftware == null ? (Long) licenseInfo.get("downgradedFrom") : licensedSoftware;
		if(licensedSoftware != null) {
			f.setLicensedSoftware(licensedSoftware);
		}
		
		f.setTrackby(getComplianceTrack((Long)licenseInfo.get("TRACKBYID")));
		String installationType = null;
		// Without an installation type id the local stays null. The form still shows "NA", but the
		// count below then comes from noOfInstallation.
		if(licenseInfo.get("INSTALLATIONTYPEID")!=null) {							
			installationType = getInstallationType((Long)licenseInfo.get("INSTALLATIONTYPEID"));
			f.setInstallationType(installationType);
		} else {
			f.setInstallationType("NA");
		}
		
		f.setIsperpetual((Boolean)licenseInfo.get("ISPERPETUAL"));
		f.setIsfreelicense((Boolean)licenseInfo.get("ISFREELICENSE"));
		f.setIsfreesupport((Boolean)licenseInfo.get("ISFREESUPPORT"));
		f.setIscompanylicense((Boolean)licenseInfo.get("ISCOMPANYWIDE"));
		f.setLicenseTypeName((String) licenseInfo.get("LICENSETYPE"));
		f.setIsnodelockedlicense((Boolean)licenseInfo.get("ISNODELOCKED"));
		f.setUserAccessType((Long)licenseInfo.get("USERACCESSTYPEID"));
		
		String poNumber = (String)licenseInfo.get("poNumber");
		f.setPoNumber(poNumber);
		String description = (String)licenseInfo.get("description");
		f.setDescription(description);
		Double cost = (Double)licenseInfo.get("Cost");
		if(cost != null ) {
			f.setPurchaseCost(cost);
		}
		
		Long vendorId = (Long)licenseInfo.get("VendorId");
		if( vendorId != null ) {
			f.setVendorID(vendorId);
		}

		f.setSite((Long)licenseInfo.get("site"));

		f.setDepartmentName((Long) licenseInfo.get("departmentId"));
				
		String licenseType = (String)licenseInfo.get("LicenseType");
		
		// Single and Unlimited installations always count as 1. Other types take both the
		// installation count and the CAL count from noOfInstallation, and leave them unset when it
		// is absent.
		if("Single".equals(installationType) || "Unlimited".equals(installationType)) {
			f.setInstallationCount(new Long(1));
		} else {
			if(licenseInfo.get("noOfInstallation") != null)	{		
				f.setInstallationCount((Long)licenseInfo.get("noOfInstallation"));
				f.setCalLicenseCount(new Long(licenseInfo.get("noOfInstallation").toString()));
			}
		}
		
		if( licenseInfo.get("licenseOptionId")!= null) {							
			f.setLicenseOption((Long)licenseInfo.get("licenseOptionId"));
		}

		if( licenseInfo.get("softwareManufacturerId")!= null) {
			f.setSoftwareManufacturer((Long)licenseInfo.get("softwareManufacturerId"));
		}

		if( licenseInfo.get("noOfUsersAllowed")!= null) {
			Long usersAllowed = (Long)licenseInfo.get("noOfUsersAllowed");
			// -1 is stored as 1 user allowed.
			if(usersAllowed.longValue() == -1){
				usersAllowed = 1L;
			}
			f.setNoOfUsersAllowed(usersAllowed);
		}

		if( licenseInfo.get("nodeLicenseAllocateTo")!= null) {			
			f.setAllocateToWorkstation((Long)licenseInfo.get("nodeLicenseAllocateTo"));
		}


		if( licenseInfo.get("namedLicenseUsedById")!= null) {
			f.setNamedLicenseUsedBy((Long)licenseInfo.get("namedLicenseUsedById"));
		}
		
		if( licenseInfo.get("nodeLicenseOSName")!= null) {
			f.setOSName((String)licenseInfo.get("nodeLicenseOSName"));
		}

		if( licenseInfo.get("nodeLicenseHostID")!= null) {			
			f.setHostID((String)licenseInfo.get("nodeLicenseHostID"));			
		}
		
		// The processor count is parsed from its string form, so it accepts either a number or a
		// numeric string. "-" means not set.
		if(licenseInfo.get("noofprocessor") != null && !licenseInfo.get("noofprocessor").toString().equals("-")){
			f.setProcessorCount(new Integer(licenseInfo.get("noofprocessor").toString()));
		}
		
		// Notification recipients are read only when a notify-before value exists. The user list
		// is set only if the escalation has at least one user.
		if( licenseInfo.get("notifybefore")!= null) {
			f.setNotifyBefore((Long)licenseInfo.get("notifybefore"));
			Long escalationId = (Long)licenseInfo.get("notifyto");
			if(escalationId != null){
				Vector users = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getNotifyUsers(escalationId);
				if( users != null && users.size() > 0 ) {
					int len = users.size();
					String[] userList = new String[len];
					for(int i=0; i<len; i++) {
						userList[i] = users.get(i).toString();
					}
					f.setUserList(userList);
				}
			}
		}
		
		// Using the softwareInfoId, the workstation of that software info is set as the associated server
		
		if(licenseInfo.get("softwareInfoId") != null){
			// Only the first SoftwareInfo row is used, and an unknown id leaves the associated
			// server unset.
			Criteria cri = new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"), licenseInfo.get("softwareInfoId"), QueryConstants.EQUAL);
			DataObject dObj = DataAccessUtil.getInstance().get("SoftwareInfo", cri);
			if(dObj.containsTable("SoftwareInfo")){
				Row sinfo = dObj.getFirstRow("SoftwareInfo");
				f.setAssociatedServer((Long)sinfo.get("WORKSTATIONID"));
			}
		}
		
		// Runs after all fixed fields are set on the form.
		CommonAssetUtil.getInstance().setAdditionalFields(f,licenseInfo);


		
	}

	/**
	 * Sorts by workstation name, the same as any option other than 2.
	 */
	public HashMap getAllocatedUserAndAsset (Long licenseId) throws Exception{
		return getAllocatedUserAndAsset (licenseId,null);
	}

	
	/**
	 * Maps the id of each workstation or user holding a CAL of this license to its display name.
	 * An empty map means no usage rows.
	 */
	public HashMap getAllocatedUserAndAsset (Long licenseId,Long licenseOption) throws Exception{
		String tmp[]=null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
	    sql.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
	    sql.addSelectColumn(Column.getColumn("CALUsageInfo", "LICENSEID"));
	    sql.addSelectColumn(Column.getColumn("CALUsageInfo", "WORKSTATIONID"));
	    sql.addSelectColumn(Column.getColumn("CALUsageInfo", "USERID"));
	    sql.addSelectColumn(Column.getColumn("CALUsageInfo", "CLIENTSOFTWAREID"));
	    sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
	    sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
	    sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
	    sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
	    String[] sysId = {"WORKSTATIONID"};
	    Join wsList = new Join("CALUsageInfo", "SystemInfo", sysId, sysId, Join.LEFT_JOIN);
	    sql.addJoin(wsList);	    
	    
	    String[] userId1 = {"USER_ID"};
	    String[] userId2 = {"USERID"};
	    Join userList = new Join("CALUsageInfo", "AaaUser", userId2, userId1, Join.LEFT_JOIN);
	    sql.addJoin(userList);
	    Criteria cri = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL);
	    sql.setCriteria(cri);
	    String licOptName = null;
	    // A failure while looking up the option name is only logged. licOptName then stays null
	    // and no workstation is filtered by access.
	    try{
	    	String licOptId=null;
	    	SelectQuery licSql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
	    	licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
	    	licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
	    	Criteria licCri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL);
	    	licSql.setCriteria(licCri);
	    	DataObject licDob = DataAccessUtil.getInstance().get(licSql);
	    	if( licDob.containsTable("SoftwareLicenses")){
	    		Row licRow = licDob.getFirstRow("SoftwareLicenses");	    		   		
	    		licOptId = licRow.get("LICENSEOPTIONID").toString();
				if(licOptId != null){
	    			licOptName = new SoftwareUtil().getLicenseOptionName(Long.parseLong(licOptId));
	    		}
	    	
	    	}
	    }
	    catch(Exception e){
	    	logger.log(Level.INFO, "Error while fetching license option name: {0}", new Object[]{e});
	    }
	    // Option 2 orders the result by user first name. Every other option orders it by
	    // workstation name.
	    if(licenseOption != null && licenseOption.longValue() ==2l){
	    	sql.addSortColumn(new SortColumn(new Column("AaaUser", "FIRST_NAME"), true));
	    }
	    else{
    		sql.addSortColumn(new SortColumn(new Column("SystemInfo", "WORKSTATIONNAME"), true));
	    }
	    DataObject dObj = DataAccessUtil.getInstance().get(sql);
	    HashMap data = new LinkedHashMap();
	 	if(dObj.containsTable("CALUsageInfo")){
			Row row = null;
			Row urow = null;
			Row wsrow = null;
			Long wsId = null;
			Long swId = null;
			Long userId = null;
			Criteria crit = null;
		 	String allocatedId = null;
		 	String allocatedName = null;
	 		Iterator it = dObj.getRows("CALUsageInfo"); 
			while(it.hasNext()) {
				row = (Row) it.next();			
				wsId = (Long) row.get("WORKSTATIONID");
				swId = (Long) row.get("CLIENTSOFTWAREID");
				userId = (Long) row.get("USERID");
				if(wsId != null) {
					crit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL);
					wsrow = dObj.getRow("SystemInfo", crit);			
					if(wsrow != null) {
						// For the device-, server- and mailbox-based options under restricted
						// access, a workstation the current user may not see is skipped by
						// continue. Nothing is put for that row, not even its user.
						if (null != licOptName && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))) {
							if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
								if (AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), Long.parseLong(wsrow.get("WORKSTATIONID").toString()))) {
									allocatedId = wsrow.get("WORKSTATIONID").toString();
									allocatedName = (String) wsrow.get("WORKSTATIONNAME");
								} else {
									continue;
								}
							} else {
								allocatedId = wsrow.get("WORKSTATIONID").toString();
								allocatedName = (String) wsrow.get("WORKSTATIONNAME");
							}
						} else {
							allocatedId = wsrow.get("WORKSTATIONID").toString();
							allocatedName = (String) wsrow.get("WORKSTATIONNAME");
						}
					}
				} 
				// When a row has both a workstation and a user, the user's id and name replace the
				// workstation values, so the entry shows the user.
				if(userId != null) {
					crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
					urow = dObj.getRow("AaaUser", crit);
					if (urow != null ) {
						allocatedId = urow.get("USER_ID").toString();
						allocatedName = (String) urow.get("FIRST_NAME");
					}
				}
				// Keys are id strings, so a repeated workstation or user overwrites its entry. The
				// LinkedHashMap keeps the sort order chosen above.
				data.put(allocatedId,allocatedName);
	 		}
	 	}
		return data;
	}

	
	/**
	 * Sets LICENSEID only on SoftwareInfo rows matching both software and workstation. With no
	 * match, nothing is updated.
	 */
	public void allocateSoftwareLicense(Long workstation, Long softwareId, Long licenseId) throws Exception
	{
	  UpdateQuery uquery = new UpdateQueryImpl("SoftwareInfo");
	  Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
	  cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstation, QueryConstants.EQUAL);
	  uquery.setCriteria(cri);
	  uquery.setUpdateColumn("LICENSEID", licenseId);
	  ResourcesUtil.getInstance().update(uquery);
	}

	/**
	 * This method is used to deallocate all the workstations allotted to a node-locked 
	 * license.
	 * @param licenseId a Long value which is the licenseId.
	 * @throws Exception
	 */
	public void deAllocateNodeLockedLicenses(Long licenseId) throws Exception {
		ResourcesUtil.getInstance().delete(new Criteria(new Column("NodeLockedLicenses", "LICENSEID"), licenseId, QueryConstants.EQUAL));
	}

	
	/**
	 * Removes every UserLicenses row of this license.
	 */
	public void deAllocateUserLicenses(Long licenseId) throws Exception {
		ResourcesUtil.getInstance().delete(new Criteria(new Column("UserLicenses", "LICENSEID"), licenseId, QueryConstants.EQUAL));
	}

	/**
	 * Reuses the license query for a software and site, but swaps its columns for aggregated ones.
	 * Downgraded and disposed licenses are left out.
	 */
	public DataObject getPurchasedLicensesDetails (Long softwareId,Long siteId) throws Exception{
        SelectQuery sq = AssetSelectQueryUtil.getInstance().getAllLicensesForSoftware(softwareId,siteId,null,Boolean.FALSE);
        List<Column> columnList = sq.getSelectColumns();
		// The base query's own columns are dropped so that only the max() columns below are
		// selected.
		for(Column col : columnList) {
			sq.removeSelectColumn(col);
		}
        // Each column is wrapped in maximum(). Names, aliases and table aliases are set again so
        // callers read the result under these aliases.
        Column col1 = Column.getColumn("Resources","RESOURCEID","RESID").maximum();
		col1.setColumnName("RESOURCEID");
		col1.setColumnAlias("RESID");
		col1.setTableAlias("Resources");
		sq.addSelectColumn(col1);
		Column col1a = Column.getColumn("Resources","RESOURCENAME").maximum();
		col1a.setColumnName("RESOURCENAME");
		col1a.setColumnAlias("RESOURCENAME");
		col1a.setTableAlias("Resources");
		sq.addSelectColumn(col1a);
		Column col2 = Column.getColumn("Resources","ACQUISITIONDATE","AcqDate").maximum();
		col2.setColumnName("ACQUISITIONDATE");
		col2.setColumnAlias("AcqDate");
		col2.setTableAlias("Resources");
		sq.addSelectColumn(col2);
		Column col3 = Column.getColumn("Resources","EXPIRYDATE","ExpDate").maximum();
		col3.setColumnName("EXPIRYDATE");
		col3.setColumnAlias("ExpDate");
		col3.setTableAlias("Resources");
		sq.addSelectColumn(col3);
		Column col4 = Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID","LicenseTypeID").maximum();
		col4.setColumnName("LICENSETYPEID");
		col4.setColumnAlias("LicenseTypeID");
		col4.setTableAlias("SoftwareLicenseTypes");
		sq.addSelectColumn(col4);
		Column col4a = Column.getColumn("SoftwareLicenseTypes","DISPLAYNAME","License Type").maximum();
		col4a.setColumnName("DISPLAYNAME");
		col4a.setColumnAlias("License Type");
		col4a.setTableAlias("SoftwareLicenseTypes");
		sq.addSelectColumn(col4a);
		Column col5 = Column.getColumn("SoftwareLicenses","RESOURCEID","ASSETID").maximum();
		col5.setColumnName("RESOURCEID");
		col5.setColumnAlias("ASSETID");
		col5.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col5);
		Column col6 = Column.getColumn("SoftwareLicenses","LICENSEKEY","LicenseKey").maximum();
		col6.setColumnName("LICENSEKEY");
		col6.setColumnAlias("LicenseKey");
		col6.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col6);
		Column col6a = Column.getColumn("SoftwareLicenses","LICENSETYPEID").maximum();
		col6a.setColumnName("LICENSETYPEID");
		col6a.setColumnAlias("LICENSETYPEID");
		col6a.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col6a);
		Column col6d = Column.getColumn("SoftwareLicenses","ALLOCATED").maximum();
		col6d.setColumnName("ALLOCATED");
		col6d.setColumnAlias("ALLOCATED");
		col6d.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col6d);
		Column col6c = Column.getColumn("Resources","SITEID").maximum();
		col6c.setColumnName("SITEID");
		col6c.setColumnAlias("SITEID");
		col6c.setTableAlias("Resources");
		sq.addSelectColumn(col6c);
		Column col7 = new Column("SoftwareLicenses","INSTALLATIONSCOUNT","Installation(s) Allowed").maximum();
		col7.setColumnName("INSTALLATIONSCOUNT");
		// The alias set here, "License Purchased", is the one the result carries, not the alias
		// given at creation.
		col7.setColumnAlias("License Purchased");
		col7.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col7);
		Column col8 = Column.getColumn("SDOrganization","ORG_ID").maximum();
		col8.setColumnName("ORG_ID");
		col8.setColumnAlias("ORG_ID");
		col8.setTableAlias("SDOrganization");
		sq.addSelectColumn(col8);
		
		Column col9 = Column.getColumn("SDOrganization","NAME","Site").maximum();
		col9.setColumnName("NAME");
		col9.setColumnAlias("Site");
		col9.setTableAlias("SDOrganization");
		sq.addSelectColumn(col9);
		// The downgrade filter is applied first, and the disposed filter is ANDed onto whatever
		// criteria result.
		CommonAssetUtil.getInstance().updateCriteriaToIgnoreDowngradedLicenses(sq);
		// exclude disposed licenses from the purchased licenses list
		Criteria existCriteria = sq.getCriteria();
		if(existCriteria != null) {
			// Operator 1 keeps rows whose status differs from the Disposed status id.
			existCriteria = existCriteria.and(Column.getColumn("SoftwareLicenses","STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"),QueryConstants.NOT_EQUAL);
		} else {
			existCriteria = (new Criteria(Column.getColumn("SoftwareLicenses","STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"),QueryConstants.NOT_EQUAL));
		}
		sq.setCriteria(existCriteria);
		
		return DataAccessUtil.getInstance().get(sq);
      }

	/*
	 * Returns the user ids recorded in CALUsageInfo for the given client
	 * software or license.
	 */

	private ArrayList getLicensedClientSWUsers(Long softwareId, Long licenseId) throws Exception {
		ArrayList wslist = new ArrayList();
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
		// If neither id is positive, criteria stays null when set on the query.
		Criteria criteria = null;
		// Rows matching either the software or the license are returned, because the two
		// conditions are OR-ed.
		if (softwareId != null && softwareId > 0) {
			criteria = new Criteria(Column.getColumn("CALUsageInfo", "CLIENTSOFTWAREID"), softwareId,
					QueryConstants.EQUAL);
		}
		// licenseId is unboxed here, so it must not be null. A value of zero or less adds no
		// license clause.
		if (licenseId > 0) {
			if (criteria != null) {
				criteria = criteria.or(new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId,
						QueryConstants.EQUAL));
			} else {
				criteria = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId,
						QueryConstants.EQUAL);
			}
		}
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
		sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "USERID"));

		DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
		if (dObject.containsTable("CALUsageInfo")) {
			Row row = null;
			Iterator it = dObject.getRows("CALUsageInfo");
			while (it.hasNext()) {
				row = (Row) it.next();
				wslist.add(row.get("USERID"));
			}
		}

		return wslist;
	}

	/*
	 * Returns the workstation ids recorded in CALUsageInfo for the given client
	 * software or license.
	 */

	private ArrayList getLicensedClientSWInstallations(Long softwareId, Long licenseId) throws Exception {
		ArrayList wslist = new ArrayList();
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CALUsageInfo"));

		// The software condition is always present, so softwareId is used even when null.
		// licenseId is unboxed at the next check and must not be null.
		Criteria criteria = new Criteria(Column.getColumn("CALUsageInfo", "CLIENTSOFTWAREID"), softwareId,
				QueryConstants.EQUAL);
		if (licenseId > 0) {
			criteria = criteria.or(new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId,
					QueryConstants.EQUAL));
		}
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
		sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "WORKSTATIONID"));

		DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
		if (dObject.containsTable("CALUsageInfo")) {
			Row row = null;
			Iterator it = dObject.getRows("CALUsageInfo");
			while (it.hasNext()) {
				row = (Row) it.next();
				wslist.add(row.get("WORKSTATIONID"));
			}
		}

		return wslist;
	}

	/*
	 * Returns the workstation owners of the client software that hold no license.
	 */

	public DataObject
			getUnLicensedUsers(Long swId, Long siteId) throws Exception {
		return getUnLicensedUsers(swId, null, siteId, null, null, null);
	}

	/*
	 * Returns the workstation owners of the client software that hold no license,
	 * excluding the given users and filtered by site and department.
	 */
	public DataObject getUnLicensedUsers(Long swId, Long deptId, Long siteId, Long licenseId, String searchText,
			ArrayList listofusers) throws Exception {
		// A null siteId becomes {null}, which the siteId[0] != null checks treat as "no site
		// filter".
		return getUnLicensedUsers(swId, deptId, new Long[] { siteId }, licenseId, searchText, listofusers);
	}

	public DataObject getUnLicensedUsers(Long swId, Long deptId, Long[] siteId, Long licenseId, String searchText,
			ArrayList listofusers) throws Exception {

		SelectQueryImpl sqImpl = null;
		// A positive swId lists owners of unlicensed installations of that software. Otherwise,
		// all active users are listed, regardless of software.
		if (swId != null && swId > 0) {
			sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
			String[] softwareId = { "SOFTWAREID" };
			Join join = new Join("SoftwareList", "SoftwareInfo", softwareId, softwareId, Join.INNER_JOIN);
			sqImpl.addJoin(join);
			String[] resourceId = { "RESOURCEID" };
			String[] workstationId = { "WORKSTATIONID" };
			Join join_resource = new Join("SoftwareInfo", "Resources", workstationId, resourceId, Join.INNER_JOIN);
			sqImpl.addJoin(join_resource);

			Join join_resown = new Join("Resources", "ResourceOwner", resourceId, resourceId, Join.INNER_JOIN);
			sqImpl.addJoin(join_resown);
			String[] userId = { "USERID" };
			String[] user_Id = { "USER_ID" };
			Join resown = new Join("ResourceOwner", "AaaUser", userId, user_Id, Join.INNER_JOIN);
			sqImpl.addJoin(resown);
			// A null LICENSEID on SoftwareInfo marks an installation with no license assigned.
			Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null,
					QueryConstants.EQUAL);
			// Added only for a non-empty list, so an empty or null list leaves USER_ID
			// unconstrained.
			if (listofusers != null && listofusers.size() > 0) {
				criteria = criteria.and(Column.getColumn("AaaUser", "USER_ID"), listofusers.toArray(),
						QueryConstants.NOT_IN);
			}
			if (swId != null && swId > 0) {
				criteria = criteria
						.and(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId, QueryConstants.EQUAL));
			}
			// Only the first element decides whether a site filter applies, but the whole array
			// goes into the criterion. For example, {0, 5} adds no site filter at all, while {5,
			// 0} filters on both values.
			if (siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
				criteria = criteria.and(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.IN);
			}
			if (deptId != null && deptId > 0) {
				criteria = criteria.and(Column.getColumn("ResourceOwner", "DEPTID"), deptId, QueryConstants.EQUAL);
			}
			sqImpl.setCriteria(criteria);
			// Grouping by USER_ID gives one row per user even when the user owns several
			// unlicensed installations. Every other selected column must therefore be aggregated.
			List list = new ArrayList(1);
			list.add(Column.getColumn("AaaUser", "USER_ID"));
			GroupByClause gbc = new GroupByClause(list);
			sqImpl.setGroupByClause(gbc);
			sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			Column aau = new Column("AaaUser", "FIRST_NAME");
			aau = aau.maximum();
			// The name, alias and table alias are reset after maximum(), so callers read the
			// aggregate as AaaUser.FIRST_NAME, like a plain column.
			aau.setColumnName("FIRST_NAME");
			aau.setColumnAlias("FIRST_NAME");
			aau.setTableAlias("AaaUser");
			sqImpl.addSelectColumn(aau);
			Column c = new Column("SoftwareInfo", "SOFTWAREINFOID");
			c = c.maximum();
			c.setColumnName("SOFTWAREINFOID");
			c.setColumnAlias("SOFTWAREINFOID");
			c.setTableAlias("SoftwareInfo");
			sqImpl.addSelectColumn(c);
			c = new Column("SoftwareInfo", "SOFTWAREID");
			c = c.maximum();
			c.setColumnName("SOFTWAREID");
			c.setColumnAlias("SOFTWAREID");
			c.setTableAlias("SoftwareInfo");
			sqImpl.addSelectColumn(c);
			// Sorting uses the aggregated column because the plain FIRST_NAME is not grouped.
			sqImpl.addSortColumn(new SortColumn(aau, true));
		} else {
			sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
			String[] userId = { "USERID" };
			String[] user_Id = { "USER_ID" };

			Join resown = new Join("AaaUser", "SDUser", user_Id, userId, Join.LEFT_JOIN);
			sqImpl.addJoin(resown);
			Join ud = new Join("SDUser", "UserDepartment", userId, userId, Join.LEFT_JOIN);
			sqImpl.addJoin(ud);

			Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);

			if (listofusers != null && listofusers.size() > 0) {
				criteria = criteria.and(Column.getColumn("AaaUser", "USER_ID"), listofusers.toArray(),
						QueryConstants.NOT_IN);
			}
			// In this branch the site comes from the user's department, not from a resource, so
			// the department definition is joined only when needed.
			if (siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
				String[] deptIds = { "DEPTID" };
				Join dd = new Join("UserDepartment", "DepartmentDefinition", deptIds, deptIds, Join.LEFT_JOIN);
				sqImpl.addJoin(dd);
				criteria = criteria.and(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.IN);
			}

			if (deptId != null && deptId > 0) {
				criteria = criteria.and(Column.getColumn("UserDepartment", "DEPTID"), deptId, QueryConstants.EQUAL);
			}
			// Only the trimmed text is tested for blank, but the untrimmed text goes into the
			// pattern. For example, " ab " becomes "* ab *".
			if (searchText != null && !searchText.trim().equals("")) {
				criteria = criteria.and(Column.getColumn("AaaUser", "FIRST_NAME"), "*" + searchText + "*",
						QueryConstants.LIKE, false);
			}
			sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

			sqImpl.setCriteria(criteria);
			sqImpl.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		}

		return DataAccessUtil.getInstance().get(sqImpl);
	}

	/*
	 * Returns the workstation owners of the client software that hold no license,
	 * excluding the users already recorded in CALUsageInfo.
	 */

	public DataObject getUnLicensedUsers(	Long swId,
											Long deptId,
											Long siteId,
											Long licenseId,
											String searchText)
			throws Exception {
		return getUnLicensedUsers(swId, deptId, new Long[] { siteId }, licenseId, searchText);
	}

	public DataObject getUnLicensedUsers(	Long swId,
											Long deptId,
											Long[] siteId,
											Long licenseId,
											String searchText)
			throws Exception {
		// The CALUsageInfo lookup unboxes licenseId, so this overload needs a non-null licenseId.
		// The three-argument form passes null through the other chain, which never reads
		// licenseId.
		ArrayList listofusers = getLicensedClientSWUsers(swId, licenseId);
		return getUnLicensedUsers(swId, deptId, siteId, licenseId, searchText, listofusers);
	}

	public Long getSoftwareId(String softwareName) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		Criteria cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareName,
				QueryConstants.EQUAL, false);
		sqImpl.setCriteria(cri);
		DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);

		if (dobj.containsTable("SoftwareList")) {
			// When several rows match the name, only the first row's id is returned. null means no
			// match.
			return (Long) dobj.getFirstRow("SoftwareList").get("SOFTWAREID");
		}
		return null;
	}

	public Long getSoftwareId(Long compId) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
		Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), compId, QueryConstants.EQUAL);
		sqImpl.setCriteria(cri);
		DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);

		if (dobj.containsTable("ComponentDefinitionSoftware")) {
			// Only the first linked software is returned for a component. null means no link.
			return (Long) dobj.getFirstRow("ComponentDefinitionSoftware").get("SOFTWAREID");
		}
		return null;
	}

	public DataObject getUnLicensedInstallations(String softwareName, Long siteId) throws Exception {
		Long softwareId = getSoftwareId(softwareName);

		// If the name matches no software, softwareId is null and the call takes the SystemInfo
		// branch. That branch lists every workstation rather than none. A licenseId of -1 keeps
		// the license clause out of the CALUsageInfo lookup.
		return getUnLicensedInstallations(softwareId, (Long) null, siteId, new Long(-1), null);
	}

	public DataObject getInstalledWorkstations(Long softwareId, Long siteId) throws Exception {
		return getInstalledWorkstations(softwareId, new Long[] { siteId });
	}

	public DataObject getInstalledWorkstations(Long softwareId, Long[] siteId) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
		String[] softId = { "SOFTWAREID" };
		Join join = new Join("SoftwareList", "SoftwareInfo", softId, softId, Join.INNER_JOIN);
		sqImpl.addJoin(join);
		String[] resourceId = { "RESOURCEID" };
		String[] workstationId = { "WORKSTATIONID" };
		Join join_resource = new Join("SoftwareInfo", "Resources", workstationId, resourceId, Join.INNER_JOIN);
		sqImpl.addJoin(join_resource);

		Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId,
				QueryConstants.EQUAL);
		// Installations that came in as part of a suite are excluded.
		criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.FALSE,
				QueryConstants.EQUAL);
		if (siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
			criteria = criteria.and(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.IN);
		}

		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
		return DataAccessUtil.getInstance().get(sqImpl);
	}

	/**
	 * Returns the workstations that have no license for the given software,
	 * excluding those already recorded in CALUsageInfo.
	 * 
	 * @param softwareId
	 * @param deptId
	 * @param siteId
	 * @param licenseId
	 * @param searchText
	 * @return DataObject - Row (Table - "Resources")
	 */

	public DataObject getUnLicensedInstallations(Long softwareId, Long deptId, Long siteId, Long licenseId,
			String searchText) throws Exception {
		return getUnLicensedInstallations(softwareId, deptId, new Long[] { siteId }, licenseId, searchText);
	}

	public DataObject getUnLicensedInstallations(Long softwareId, Long deptId, Long[] siteId, Long licenseId,
			String searchText) throws Exception {
		// Fetched before branching so both query shapes use the same workstation list. licenseId
		// must be non-null here as well.
		ArrayList listofws = getLicensedClientSWInstallations(softwareId, licenseId);
		SelectQuery sqImpl = null;
		if (softwareId != null && softwareId > 0) {
			sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
			String[] softId = { "SOFTWAREID" };
			Join join = new Join("SoftwareList", "SoftwareInfo", softId, softId, Join.INNER_JOIN);
			sqImpl.addJoin(join);
			String[] resourceId = { "RESOURCEID" };
			String[] workstationId = { "WORKSTATIONID" };
			Join join_resource = new Join("SoftwareInfo", "Resources", workstationId, resourceId, Join.INNER_JOIN);
			sqImpl.addJoin(join_resource);

			Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null,
					QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.FALSE,
					QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));

			if (siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
				criteria = criteria.and(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.IN);
			}
			// Added only when CALUsageInfo returned workstations, since an empty array would give
			// an empty comparison list.
			if (listofws.size() > 0) {
				criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), listofws.toArray(),
						QueryConstants.NOT_IN));
			}
			if (deptId != null && deptId > 0) {
				// The owner join is added only for a department filter, so workstations without an
				// owner still appear otherwise.
				Join resOwn = new Join("Resources", "ResourceOwner", resourceId, resourceId, Join.LEFT_JOIN);
				sqImpl.addJoin(resOwn);
				criteria = criteria.and(Column.getColumn("ResourceOwner", "DEPTID"), deptId, QueryConstants.EQUAL);
			}
			// Both branches apply the removed-asset condition.
			criteria = criteria.and(AssetUtil.getInstance().getRemovedAssetCriteria());
			sqImpl.setCriteria(criteria);
			sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
			sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
			sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
		} else {
			// This branch has no base condition, so each filter either starts the criteria or is
			// ANDed onto it.
			Criteria criteria = null;
			sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
			String[] resourceId = { "RESOURCEID" };
			String[] workstationId = { "WORKSTATIONID" };
			Join join_resource = new Join("SystemInfo", "Resources", workstationId, resourceId, Join.LEFT_JOIN);
			sqImpl.addJoin(join_resource);

			if (siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
				criteria = new Criteria(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.IN);
			}

			if (listofws.size() > 0) {
				if (criteria != null) {
					criteria = criteria.and(Column.getColumn("SystemInfo", "WORKSTATIONID"), listofws.toArray(),
							QueryConstants.NOT_IN);
				} else {
					criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), listofws.toArray(),
							QueryConstants.NOT_IN);
				}
			}
			if (deptId != null && deptId > 0) {
				Join resOwn = new Join("Resources", "ResourceOwner", resourceId, resourceId, Join.LEFT_JOIN);
				sqImpl.addJoin(resOwn);
				if (criteria != null) {
					criteria = criteria.and(Column.getColumn("ResourceOwner", "DEPTID"), deptId, QueryConstants.EQUAL);
				} else {
					criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptId, QueryConstants.EQUAL);
				}
			}
			if (searchText != null && !searchText.trim().equals("")) {
				if (criteria != null) {
					criteria = criteria.and(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), "*" + searchText + "*",
							QueryConstants.LIKE, false);
				} else {
					criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), "*" + searchText + "*",
							QueryConstants.LIKE, false);
				}
			}
			// The removed-asset condition is always added, so criteria is never null when set.
			if (criteria != null) {
				criteria = criteria.and(AssetUtil.getInstance().getRemovedAssetCriteria());
			} else {
				criteria = AssetUtil.getInstance().getRemovedAssetCriteria();
			}
			sqImpl.setCriteria(criteria);
			sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		}
		// The user's site restriction applies only when the caller gave no positive site, so an
		// explicit site overrides it. The join puts SystemInfo and Resources in the query before
		// addSiteCriteria runs. The software branch starts at SoftwareList and does not otherwise
		// join SystemInfo.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			if(siteId == null || siteId.length == 0 || siteId[0] == null || siteId[0] <= 0 )
			{
				sqImpl.addJoin(new Join("SystemInfo", "Resources", new String[] { "WORKSTATIONID" }, new String[] { "RESOURCEID" },
						Join.LEFT_JOIN));
				ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
			}
		}
		// The sort applies to both branches, and both select Resources.RESOURCENAME.
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
		return DataAccessUtil.getInstance().get(sqImpl);
	}

	/**
	 * Returns true when clientSWID is among the software linked to component serverSWProduct.
	 */
	public boolean isServerSoftware(Long clientSWID, Long serverSWProduct) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));

		String[] swId = { "SOFTWAREID" };
		Join join_sw = new Join("ComponentDefinitionSoftware", "SoftwareList", swId, swId, Join.LEFT_JOIN);
		sql.addJoin(join_sw);

		Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), serverSWProduct,
				QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWAREID"), clientSWID, QueryConstants.EQUAL);

		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sql.setCriteria(criteria);

		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		Row row = null;

		Iterator it = dObject.getRows("SoftwareList");
		while (it.hasNext()) {
			row = (Row) it.next();
			// The criteria already limit rows to clientSWID, so any returned row gives true.
			if (row.get("SOFTWAREID").equals(clientSWID)) {
				return true;
			}

		}

		return false;
	}

  public SelectQuery getCALUserDetails(Long softwareId , Long selectedSiteId, Long licenseId)throws  Exception{
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
		String [] resourceId = {"RESOURCEID"};
		String [] licId = {"LICENSEID"};
    Join join_resource = new Join("CALUsageInfo", "Resources",licId,resourceId,Join.LEFT_JOIN);
    sql.addJoin(join_resource);
		String [] wsId = {"WORKSTATIONID"};
		Join ws = new Join("CALUsageInfo", "SystemInfo",wsId,wsId,Join.LEFT_JOIN);
    sql.addJoin(ws);
    String [] userId1 = {"USERID"};
    String [] userId2 = {"USER_ID"};
		Join user = new Join("CALUsageInfo", "AaaUser",userId1,userId2,Join.LEFT_JOIN);
    sql.addJoin(user);
    String [] cswId = {"CLIENTSOFTWAREID"};
    String [] swId = {"SOFTWAREID"};
		Join swList = new Join("CALUsageInfo", "SoftwareList",cswId,swId,Join.LEFT_JOIN);
    sql.addJoin(swList);
		Criteria cri = new Criteria(Column.getColumn("CALUsageInfo","SOFTWAREID"),softwareId,QueryConstants.EQUAL);
    // CALUsageInfo.LICENSEID is joined to Resources.RESOURCEID, so the license filter is applied
    // on the Resources side.
    if(licenseId != null){
      cri = cri.and(Column.getColumn("Resources","RESOURCEID"),licenseId, QueryConstants.EQUAL);
    }
    sql.setCriteria(cri);
    sql.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONNAME","Workstation"));
    sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME","User"));
    sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME","Software"));
    sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
    sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
    sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
    sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
    sql.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
    // With restricted access, a null, zero or other non-positive id except -2 limits rows to the
    // current user's sites. Without restricted access, those values add no site filter.
    if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
      ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "CALUsageInfo");
      if(selectedSiteId != null && selectedSiteId > 0){
        ServiceDeskUtil.getInstance().addSiteCriteria(sql, selectedSiteId);
      }
      else if(selectedSiteId != null && selectedSiteId == -2){
        // -2 selects entries that have no site
        Criteria criteria = sql.getCriteria();
        criteria = criteria.and(Column.getColumn("Resources","SITEID"),null, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
      }
      else{
        ServiceDeskUtil.getInstance().addSiteCriteria(sql,null,ServiceDeskUtil.getInstance().getUserId());
      }
    }
    else{
      if(selectedSiteId != null && selectedSiteId > 0){
        ServiceDeskUtil.getInstance().addSiteCriteria(sql, selectedSiteId);
      }
      else if(selectedSiteId != null && selectedSiteId == -2){
        Criteria criteria = sql.getCriteria();
        criteria = criteria.and(Column.getColumn("Resources","SITEID"),null, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
      }
    }
    return sql;
  }

  public SelectQuery getCALSummaryDetails(Long softwareId, Long selectedSiteId)throws  Exception{
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		String [] compId = {"COMPONENTID"};
    Join join_comp = new Join("ComponentDefinitionSoftware", "Resources",compId,compId,Join.LEFT_JOIN);
    sql.addJoin(join_comp);
		String [] resId = {"RESOURCEID"};
    Join join_res = new Join("Resources", "SoftwareLicenses",resId,resId,Join.LEFT_JOIN);
    sql.addJoin(join_res);
    String [] licId = {"LICENSEID"};
    Join join_lic = new Join("SoftwareLicenses", "ClientAccessLicense",resId,licId,Join.INNER_JOIN);
    sql.addJoin(join_lic);
		String [] licOpId = {"LICENSEOPTIONID"};
    Join join_resource = new Join("SoftwareLicenses", "SoftwareLicenseOptions",licOpId,licOpId,Join.LEFT_JOIN);
    sql.addJoin(join_resource);
		Join organ = new Join("SoftwareLicenses", "OrganizationLicenses",resId,resId,Join.LEFT_JOIN);
    sql.addJoin(organ);
    String [] lTypeId = {"LICENSETYPEID"};
		Join ws = new Join("SoftwareLicenses", "SoftwareLicenseTypes",lTypeId,lTypeId,Join.LEFT_JOIN);
    sql.addJoin(ws);
		Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"),softwareId,QueryConstants.EQUAL);
    cri = cri.and(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"),"Client Access License",QueryConstants.EQUAL);
    sql.setCriteria(cri);
    sql.addSelectColumn(Column.getColumn("ClientAccessLicense","LICENSEID"));
    // The same column is selected again under another alias, so it appears as a separate result
    // column.
    sql.addSelectColumn(Column.getColumn("ClientAccessLicense","LICENSEID","CheckBox"));
    sql.addSelectColumn(Column.getColumn("Resources","RESOURCENAME","License Name"));
    sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions","OPTIONNAME","Option"));
    sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEKEY","LicenseKey"));
    // NOOFCAL is selected under three aliases. Each alias is its own result column holding the
    // same stored count.
    sql.addSelectColumn(Column.getColumn("ClientAccessLicense","NOOFCAL","Purchased CAL"));
    sql.addSelectColumn(Column.getColumn("ClientAccessLicense","NOOFCAL","Installed CAL"));
    sql.addSelectColumn(Column.getColumn("ClientAccessLicense","NOOFCAL","Available CAL"));
    sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"));
    sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID"));
    sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"));

    if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
    if(selectedSiteId != null && selectedSiteId > 0){
      ServiceDeskUtil.getInstance().addSiteCriteria(sql, selectedSiteId);
    }
    else if(selectedSiteId != null && selectedSiteId == -2){
      Criteria criteria = sql.getCriteria();
      criteria = criteria.and(Column.getColumn("Resources","SITEID"),null, QueryConstants.EQUAL);
      sql.setCriteria(criteria);
    }
    else{
      ServiceDeskUtil.getInstance().addSiteCriteria(sql,null,ServiceDeskUtil.getInstance().getUserId());
    }
    }
    else{
      if(selectedSiteId != null && selectedSiteId > 0){
        ServiceDeskUtil.getInstance().addSiteCriteria(sql, selectedSiteId);
      }
      else if(selectedSiteId != null && selectedSiteId == -2){
        Criteria criteria = sql.getCriteria();
        criteria = criteria.and(Column.getColumn("Resources","SITEID"),null, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
      }
    }

    // This is appended last as an OR, so these rows bypass the license-type and site conditions
    // built above. Moving the site steps after this line would change which rows they restrict.
    Criteria criteria = sql.getCriteria();
    Criteria swcri = new Criteria(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"),softwareId,QueryConstants.EQUAL);
    swcri = swcri.and(Column.getColumn("OrganizationLicenses","RESOURCEID"),null, QueryConstants.NOT_EQUAL);
    criteria = criteria.or(swcri);
    sql.setCriteria(criteria);
    return sql;
  }

  public DataObject getAdditionalFieldPickValues(String tableName)throws Exception{
    SelectQuery sql = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
    sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
    Criteria cri = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL);
    cri = cri.and(new Criteria(new Column("UDF_PickListValues", "IS_DELETED"), false, QueryConstants.EQUAL));
    sql.setCriteria(cri);
    sql.addSortColumn(new SortColumn("UDF_PickListValues", "VALUE_INDEX", true));
    return DataAccessUtil.getInstance().get(sql);
  }

  public boolean isSiteEnabled()throws Exception{
    Map sites = ServiceDeskUtil.getInstance().getAllSite();
    // Sites count as enabled only when more than one site entry exists.
    return sites.size()>1 ? true : false;
  }

  public Hashtable getAdditionalFieldDefaultVaues(String tableName)throws Exception{
    Hashtable defValues = new Hashtable();
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
    sql.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
    sql.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNNAME"));
    sql.addSelectColumn(Column.getColumn("ColumnAliases","DEFAULT_VALUE"));
    Criteria cri = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),tableName,QueryConstants.EQUAL);
    sql.setCriteria(cri);
    DataObject dObj = DataAccessUtil.getInstance().get(sql);
    if(dObj.containsTable("ColumnAliases")){
      Row row = null;
      Iterator it = dObj.getRows("ColumnAliases");
      while(it.hasNext()){
        row = (Row) it.next();
        // Columns with no default are left out, so the table can be empty. Keys are COLUMNNAME
        // values.
        if(row.get("DEFAULT_VALUE") != null){
          defValues.put(row.get("COLUMNNAME"), row.get("DEFAULT_VALUE"));
        }
      }
    }
    return defValues;
  }

  public Long getLicenseSite(Long licenseId)throws Exception{
    Long siteId = CommonAssetUtil.getInstance().getAssetSiteId(licenseId);
    // -1 stands for "no site". Passed to the query methods here, it matches neither a positive
    // site nor -2, so it falls to their default branch.
    if(siteId == null){
      siteId = -1L;
    }
    return siteId;
  }

  public Long getLicenseSoftware(Long licenseId)throws Exception{
    SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
        String [] compId = {"COMPONENTID"};
    Join cds = new Join("Resources","ComponentDefinitionSoftware",compId,compId, Join.LEFT_JOIN);
    sql.addJoin(cds);
    Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseId, QueryConstants.EQUAL);
    sql.setCriteria(cri);
    sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"));
    sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"));
    DataObject dObj = DataAccessUtil.getInstance().get(sql);
    // Only the first linked row is read. Null is returned when the license has no component link.
    if(dObj.containsTable("ComponentDefinitionSoftware")){
      return(Long) dObj.getFirstRow("ComponentDefinitionSoftware").get("SOFTWAREID");
    }
    return null;
  }

  public void deleteCAL(String[] selectedCALIds)throws Exception {
    // Issues one delete per id. An empty array deletes nothing, and a null array throws
    // NullPointerException.
    for(String calLicenseId : selectedCALIds){
      Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), calLicenseId, QueryConstants.EQUAL);
      ResourcesUtil.getInstance().delete(cri);
    }
  }

  public Boolean isCALAllocated(Long resourceId)throws Exception{
    Criteria cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"),resourceId, QueryConstants.EQUAL);
    DataObject dObj = DataAccessUtil.getInstance().get("CALUsageInfo", cri);
    // Any usage row that references the license counts as allocated.
    if(dObj.containsTable("CALUsageInfo")){
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  public Boolean createNewAdditionalField(HttpServletRequest request)throws Exception{
    Boolean isAdded = Boolean.TRUE;
    String fieldType = request.getParameter("fieldType");
    String tableName = request.getParameter("tableName");
    String columnAlias = request.getParameter("fieldName");
    String columnName = "UDF_CHAR";
    String desc = request.getParameter("description");
    String adminLabel = fieldType;
    // The three text types share the "Text Field" slots and UDF_CHAR columns. An unknown fieldType
    // keeps UDF_CHAR but uses its own name as the admin label, so its slots are counted apart from
    // the text slots.
    if("Single Line".equals(fieldType) || "Multi Line".equals(fieldType) || "Pick List".equals(fieldType)){
      adminLabel = "Text Field";
    }
    else if("Numeric Field".equals(fieldType)){
      columnName = "UDF_LONG";
    }
    else if("Date/Time Field".equals(fieldType)){
      columnName = "UDF_DATE";
    }
    Integer columnIndex = null;
    try{
      columnIndex = getAvailableAdditionalColumnIndex(tableName, adminLabel);
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
    // No free slot means nothing is written and FALSE is returned.
    if(columnIndex == null){
      isAdded = Boolean.FALSE;
    }
    else{
      try{
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("ColumnAliases");
        row.set("TABLENAME", tableName);
        // Example: the third text field gets COLUMNNAME "UDF_CHAR3" and ADMINLABEL "Text Field 3".
        row.set("COLUMNNAME", columnName + columnIndex);
        row.set("ALIASNAME", columnAlias);
        row.set("ADMINLABEL", adminLabel + " " + columnIndex);
        row.set("COLUMNDESC", desc);
        row.set("FIELD_TYPE", fieldType);
        row.set("DEFAULT_VALUE", request.getParameter("defaultValue"));
        dObj.addRow(row);
        ResourcesUtil.getInstance().add(dObj);
        if(!"PurchaseRequest_Fields".equals(tableName)){
          ServiceDeskUtil.getInstance().updateACTableColumns(tableName);
        }

        // The pick values are written in a second add after the alias row. If that add fails, the
        // alias row stays and FALSE is still returned.
        String[] pickValues = request.getParameterValues("picklist");
        if(pickValues != null && pickValues.length > 0){
          dObj = ResourcesUtil.getInstance().constructDataObject();
          int index = 1;
          Row opt;
          for(String optionValue : pickValues){
            opt = new Row("UDF_PickListValues");
            opt.set("TABLENAME", tableName);
            opt.set("COLUMNNAME", columnName + columnIndex);
            opt.set("VALUE", optionValue);
            // VALUE_INDEX starts at 1 and follows request order. getAdditionalFieldPickValues
            // sorts on it to give the options back in that order.
            opt.set("VALUE_INDEX", index);
            dObj.addRow(opt);
            index++;
          }
          ResourcesUtil.getInstance().add(dObj);
        }
      }
      catch(Exception e){
        e.printStackTrace();
        isAdded = Boolean.FALSE;
      }
    }
    return isAdded;
  }

  private Integer getAvailableAdditionalColumnIndex(String tableName, String adminLabel) throws Exception {
    Integer columnIndex = null;
    SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
    sql.addSelectColumn(Column.getColumn("ColumnAliases","*"));
    // Matches every ADMINLABEL of this table that begins with the label, such as "Text Field 1"
    // through "Text Field 12", so the row count equals the number of slots in use.
    Criteria cri= new Criteria(Column.getColumn("ColumnAliases","ADMINLABEL"),adminLabel+"*",QueryConstants.LIKE);
    cri=cri.and(Column.getColumn("ColumnAliases","TABLENAME"),tableName,QueryConstants.EQUAL);
    sql.setCriteria(cri);
    DataObject dObj = DataAccessUtil.getInstance().get(sql);
    // Text fields have 12 slots, numeric and date fields have 4 each. Any other label gets index 1
    // only when no row matches it, and null otherwise.
    if(dObj.containsTable("ColumnAliases")){
      if("Text Field".equals(adminLabel)){
        if(dObj.size("ColumnAliases") < 12){
          columnIndex = getFreeColumn(dObj.getRows("ColumnAliases"), 12);
        }
      }
      else if("Numeric Field".equals(adminLabel)){
        if(dObj.size("ColumnAliases") < 4){
          columnIndex = getFreeColumn(dObj.getRows("ColumnAliases"), 4);
        }
      }
      else if("Date/Time Field".equals(adminLabel)){
        if(dObj.size("ColumnAliases") < 4){
          columnIndex = getFreeColumn(dObj.getRows("ColumnAliases"), 4);
        }
      }
    }
    else{
      columnIndex = new Integer(1);
    }
    return columnIndex;
  }

  private Integer getFreeColumn(Iterator rows, int maxColumnSize) throws Exception {
    Integer columnIndex = null;
    ArrayList<Integer> indexes = new ArrayList<Integer>();
    String columnName = null;
    while(rows.hasNext()){
      columnName = ((Row)rows.next()).get("COLUMNNAME").toString();
      // column names are an 8-character prefix followed by the index
      indexes.add(new Integer(columnName.substring(8, columnName.length())));
    }
    // Returns the lowest index from 1 to maxColumnSize that no row uses, or null when all are
    // taken. With rows UDF_CHAR1 and UDF_CHAR3 the result is 2.
    for(int i=1; i<=maxColumnSize; i++){
      if(!indexes.contains(new Integer(i))){
        columnIndex = new Integer(i);
        break;
      }
    }
    return columnIndex;
  }

  private Long addSoftwareProduct(String softwareName,String manufacturerName)throws Exception{
    DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
    Row componentRow = new Row("SoftwareList");
    componentRow.set("SOFTWARENAME", softwareName);
    componentRow.set("SWMANUFACTURERID", getSoftwareManufacturerId(manufacturerName));
    // A new product is always typed "Managed" and filed under the "Others" category.
    componentRow.set("SOFTWARETYPEID", new SoftwareRepository().getSoftwareTypeId("Managed"));
    componentRow.set("SOFTWARECATEGORYID",getSWCategoryId("Others"));
    dobj.addRow(componentRow);
    dobj = ResourcesUtil.getInstance().add(dobj);
    // The generated SOFTWAREID is read from the DataObject returned by add, not from the row built
    // above.
    if(dobj.containsTable("SoftwareList")){
      return (Long)dobj.getFirstRow("SoftwareList").get("SOFTWAREID");
    }
    return null;
  }

  public String getSWCategoryName(Long swCategoryId) throws Exception {
    java.util.Hashtable swCompTypeHash = getAllSoftwareCategory();
    Object categoryName = null;
    for (Iterator it = swCompTypeHash.keySet().iterator(); it.hasNext();) {
      categoryName = it.next();
      // Scans the name-to-id map linearly, because the map is keyed by name. Null is returned when
      // no category has this id.
      if (java.lang.Long.valueOf(swCompTypeHash.get(categoryName).toString()).longValue() == swCategoryId.longValue()) {
        return categoryName.toString();
      }
    }
    return null;
  }

  public Long getSWCategoryId(String swCategory) throws Exception {
     java.util.Hashtable swCategoryHash = getAllSoftwareCategory();
     Long swCategoryId = null;
     // The map is null when the category table has no rows, and then the id stays null.
     if(swCategoryHash != null) {
       swCategoryId = (Long) swCategoryHash.get(swCategory);
     }
     return swCategoryId;
  }

  public java.util.Hashtable getAllSoftwareCategory() throws Exception {
        java.util.List tableNames = new java.util.ArrayList();
        tableNames.add("SoftwareCategory");
        java.util.Hashtable swCategoryHash = (java.util.Hashtable)com.adventnet.persistence.cache.CacheManager.getCacheRepository().getFromCache("SWCategory_List", tableNames, true);
        // The map is cached under "SWCategory_List" and tied to the SoftwareCategory table. It is
        // built only when that table has rows, so an empty table returns null and is read again on
        // every call.
        if(swCategoryHash == null) {
          DataObject swCategoryDo = DataAccessUtil.getInstance().get("SoftwareCategory", (Criteria) null);
          if (swCategoryDo.containsTable("SoftwareCategory")) {
            swCategoryHash = new java.util.Hashtable();
            Long swCateId = null;
            String swCate = null;
            for (Iterator swCategoryRows = swCategoryDo.getRows("SoftwareCategory");
                 swCategoryRows.hasNext(); ) {
              Row swCategoryRow = (Row) swCategoryRows.next();
              swCateId = (Long) swCategoryRow.get("SOFTWARECATEGORYID");
              swCate = (String) swCategoryRow.get("SOFTWARECATEGORY");
              // If two categories share a name, the id of the one read last wins.
              swCategoryHash.put(swCate,swCateId);
            }
            com.adventnet.persistence.cache.CacheManager.getCacheRepository().addToCache("SWCategory_List", swCategoryHash, tableNames);
          }
      }
      return swCategoryHash;
  }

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
            Row swInsRow = DataAccessUtil.getInstance().get("SoftwareLicenseTypes",new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID"),licenseTypeId,QueryConstants.EQUAL)).getFirstRow("SoftwareLicenseTypes");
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
                        c.getDeclaredMethod("set" + udfChar + Integer.parseInt(cName.replaceAll("[^0-9]", "")), param_types).invoke(f, param_values);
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
                        Long tmpLong = new Long(csvData.get(request.getParameter(udfLong + i)).toString().trim());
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
                        tmpCostValue = new Double(csvData.get(request.getParameter(udfCost + i)).toString().trim());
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
        Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL);//No I18N
        criteria = criteria.and(Column.getColumn("SoftwareLicenseTypes", "INSTALLATIONTYPEID"), CommonAssetUtil.getInstance().getInstallationTypeId("Unlimited"), QueryConstants.EQUAL);//No I18N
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
        Criteria cri = new Criteria(Column.getColumn("UserLicenseUsageInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL);//No I18N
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
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL);//No I18N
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
        DataObject dObj=DataAccessUtil.getInstance().get("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses","LICENSEKEY"), licenseKey,QueryConstants.EQUAL,false));//No I18N
        if(dObj.containsTable("SoftwareLicenses")){
            return (Long)dObj.getFirstRow("SoftwareLicenses").get("RESOURCEID");
        }
        return null;
    }

	
	public String getLicenseOptionName( Long licenseOptionId ) throws Exception{
		// Returns null when no option has this id.
		DataObject dObj = DataAccessUtil.getInstance().get("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions","LICENSEOPTIONID"), licenseOptionId, QueryConstants.EQUAL));
		if(dObj.containsTable("SoftwareLicenseOptions")){
			return (String)dObj.getFirstRow("SoftwareLicenseOptions").get("OPTIONNAME");
		}
		return null;
	}

	
	// Looks up the option by name (case-insensitive) for the license type, creating it when absent.
	private Long getLicenseOptionId(Long licenseTypeId, String licenseOption) throws Exception{
		Long licenseOptionId = null;
		Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions","LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("SoftwareLicenseOptions","OPTIONNAME"), licenseOption, QueryConstants.EQUAL, false);

		// Returns null when no option matches and licenseOption is null; nothing is inserted in
		// that case.
		DataObject dObj = DataAccessUtil.getInstance().get("SoftwareLicenseOptions", cri);
		if(dObj.containsTable("SoftwareLicenseOptions")){
			licenseOptionId = (Long)dObj.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
		}else if(licenseOption != null){
			dObj = ResourcesUtil.getInstance().constructDataObject();
			Row row = new Row("SoftwareLicenseOptions");
			row.set("LICENSETYPEID", licenseTypeId);
			row.set("OPTIONNAME", licenseOption);
			dObj.addRow(row);
			// The returned DataObject is read for LICENSEOPTIONID, which holds the id of the newly
			// added row.
			dObj = ResourcesUtil.getInstance().add(dObj);
			if(dObj.containsTable("SoftwareLicenseOptions")){
				licenseOptionId = (Long)dObj.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
			}
		}
		return licenseOptionId;
	}

	
	private Long getSoftwareLicenseTypeId(String swMfgName, String licenseTypeName) throws Exception{
		Long swMgfId = null;
		Long licenseTypeId = null;
		DataObject dObj = null;
		if(swMfgName != null && !swMfgName.trim().equals("")){
			// Several matching manufacturers resolve to whichever row comes first.
			dObj = DataAccessUtil.getInstance().get("SoftwareManufacturer", new Criteria(Column.getColumn("SoftwareManufacturer","NAME"), swMfgName, QueryConstants.EQUAL, false));
			if(dObj.containsTable("SoftwareManufacturer")){
				swMgfId = (Long)dObj.getFirstRow("SoftwareManufacturer").get("SWMANUFACTURERID"); 
			}
			
			// Unknown manufacturers fall back to "Others"
			if( swMgfId == null ){
				dObj = DataAccessUtil.getInstance().get("SoftwareManufacturer", new Criteria(Column.getColumn("SoftwareManufacturer","NAME"), "Others", QueryConstants.EQUAL, false));
				swMgfId = (Long)dObj.getFirstRow("SoftwareManufacturer").get("SWMANUFACTURERID"); 
			}
			
		}
		// licenseTypeName must not be null here, or this throws a NullPointerException.
		if(licenseTypeName.equalsIgnoreCase("CAL"))
		{
			
			licenseTypeName = "Client Access License";
		}
		// The trailing "*" is appended to the type name; the false argument makes the match
		// case-insensitive, as in getLicenseOptionId.
		Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"), licenseTypeName + "*", QueryConstants.LIKE, false);
		// When no manufacturer name is given, swMgfId stays null, so this and the retry below both
		// look only at unbound types.
		cri = cri.and(Column.getColumn("SoftwareLicenseTypes","SWMANUFACTURERID"), swMgfId, QueryConstants.EQUAL);		
		dObj = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", cri);
		if(dObj.containsTable("SoftwareLicenseTypes")){
			licenseTypeId = (Long)dObj.getFirstRow("SoftwareLicenseTypes").get("LICENSETYPEID");
		}else{
			// Retry with license types not bound to any manufacturer
			cri = new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"), licenseTypeName + "*", QueryConstants.LIKE, false);
			cri = cri.and(Column.getColumn("SoftwareLicenseTypes","SWMANUFACTURERID"), null, QueryConstants.EQUAL);
			dObj = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", cri);
			
			if(dObj.containsTable("SoftwareLicenseTypes")){
				licenseTypeId = (Long)dObj.getFirstRow("SoftwareLicenseTypes").get("LICENSETYPEID");
			}
		}
		return licenseTypeId;
	}

	public void deleteLicenseTypes(String[] licenseTypeId) throws Exception{
		Criteria  cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, QueryConstants.IN);
		
		// Types and their options are read before the delete so that the audit entries below can
		// still record the removed rows.
		DataObject dObj = ResourcesUtil.getInstance().get("SoftwareLicenseTypes", cri);
		
		cri = new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSETYPEID"), licenseTypeId, QueryConstants.IN);
		
		DataObject licenseOptions = ResourcesUtil.getInstance().get("SoftwareLicenseOptions", cri);
		cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, QueryConstants.IN);
		
		ResourcesUtil.getInstance().delete(cri);
		
		// One option audit and one type audit are written per deleted type, using the rows
		// captured before the delete.
		Iterator it = dObj.getRows("SoftwareLicenseTypes");
		while(it.hasNext()){
			Row row = (Row) it.next();
			DataObject licenseOptionsDelDo = licenseOptions.getDataObject("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSETYPEID"), row.getLong("LICENSETYPEID"), QueryConstants.EQUAL));
			if(licenseOptionsDelDo.containsTable("SoftwareLicenseOptions"))
			{
			populateLicenseOptionAuditHistory(licenseOptionsDelDo, "option_delete");
			}
			
			HashMap<String,Object> paraMap = new HashMap<String, Object>();
			paraMap.put("module", "software_license_type");
			paraMap.put("operation", "delete");
			paraMap.put("entityId", row.getLong("LICENSETYPEID"));
			DataObject dObj1 = ResourcesUtil.getInstance().constructDataObject();
			dObj1.addRow(row);
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, dObj1, paraMap);
		}
	}

	
	public SelectQuery getAllAgreements(Long softwareId, Long expirein) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
		// Only the first 25 agreements are fetched.
		Range range = new Range(1,25);
		sql.setRange(range);	
		
		Column dist = new Column("LicenseAgreement", "AGREEMENTID", "AGREEMENTID").distinct();
		dist.setColumnName("AGREEMENTID");
		dist.setColumnAlias("AGREEMENTID");
		dist.setTableAlias("LicenseAgreement");
		sql.addSelectColumn(dist);
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTNUMBER", "AGREEMENTNUMBER"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "ACQUISITIONDATE"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "EXPIRYDATE"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID", "ExpireIn"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "NOTIFYBEFORE"));
		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"));
		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME","Manufacturer"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "POCUSTOMID", "POCUSTOMID"));
		sql.addSelectColumn(Column.getColumn("AgreementStatus", "STATUSID" ));
		sql.addSelectColumn(Column.getColumn("AgreementStatus", "DISPLAYNAME", "DISPLAYNAME"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement_Fields", "*"));
		
		String[] statusId = {"STATUSID"};
		Join join1 = new Join("LicenseAgreement", "AgreementStatus", statusId, statusId, Join.LEFT_JOIN);
		sql.addJoin(join1);
		
		String[] agreeId = {"AGREEMENTID"};
		Join join2 = new Join("LicenseAgreement", "LicenseAgreement_Fields", agreeId, agreeId, Join.LEFT_JOIN);
		sql.addJoin(join2);
		
		String[] mfgId = {"SWMANUFACTURERID"};
		Join join3 = new Join("LicenseAgreement", "SoftwareManufacturer", mfgId, mfgId, Join.LEFT_JOIN);
		sql.addJoin(join3);
		
		// Null or non-positive ids leave the query unfiltered by software.
		if(softwareId != null && softwareId > 0){
			Join join4 = new Join("LicenseAgreement", "LAAssociation", agreeId, agreeId, Join.LEFT_JOIN);
			sql.addJoin(join4);
			
			String[] resId = {"RESOURCEID"};
			String[] licId = {"LICENSEID"};
			Join join5 = new Join("LAAssociation", "Resources", licId, resId, Join.LEFT_JOIN);
			sql.addJoin(join5);
			
			String[] compId = {"COMPONENTID"};
			Join join6 = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, Join.LEFT_JOIN);
			sql.addJoin(join6);
			
			Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
			// This is the first criteria set on the query, so nothing earlier is overwritten.
			sql.setCriteria(cri);
		}

		if(expirein != null && expirein.intValue() > 0){
			// Agreements expiring between now and the end of the day expirein days ahead
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DATE, cal.get(Calendar.DATE) + expirein.intValue());
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			long expirytime = cal.getTimeInMillis();
		    Long timeNow = System.currentTimeMillis();

		    // The software filter, when present, is set first, so the date range is ANDed onto it
		    // rather than replacing it.
		    Criteria criteria = sql.getCriteria();
		    Criteria criteria1 = new Criteria(Column.getColumn("LicenseAgreement", "EXPIRYDATE"), new Long(expirytime), QueryConstants.LESS_THAN);
		    criteria1 = criteria1.and(new Criteria(Column.getColumn("LicenseAgreement", "EXPIRYDATE"), timeNow, QueryConstants.GREATER_EQUAL));
		    if (criteria == null) {
		        criteria = criteria1;
		    }
		    else {
		        criteria = criteria.and(criteria1);
		    }
		    sql.setCriteria(criteria);
		    
		    
		}else if(expirein != null && expirein.intValue() == -1){	//Active Agreements
			Criteria criteria = sql.getCriteria();		
			if(criteria == null){
				criteria = new Criteria(Column.getColumn("AgreementStatus", "STATUSNAME"), "Active",QueryConstants.EQUAL);
			}else{
				criteria = criteria.and(Column.getColumn("AgreementStatus", "STATUSNAME"), "Active",QueryConstants.EQUAL);	
			}
			sql.setCriteria(criteria);
			
		}else if(expirein != null && expirein.intValue() == -2){	//Expired Agreements
			Criteria criteria = sql.getCriteria();	
			if(criteria == null){
				criteria = new Criteria(Column.getColumn("AgreementStatus", "STATUSNAME"), "Expired",QueryConstants.EQUAL);	
			}else{
				criteria = criteria.and(Column.getColumn("AgreementStatus", "STATUSNAME"), "Expired",QueryConstants.EQUAL);	
			}			
			sql.setCriteria(criteria);
		}
		return sql;
	}

	
	/**
	 * Extensions are matched case-insensitively by suffix only, so a name ending in "pdf" without
	 * a dot also gets the PDF icon; attachFileName must not be null.
	 */
	public String getAttachIconName(String attachFileName) throws Exception{
		String imageName = "image_icon.gif";		
		if(attachFileName.toLowerCase().endsWith("pdf")){
			imageName = "acrobatexport.gif";
		}else if(attachFileName.toLowerCase().endsWith("xls")){
			imageName = "excelexport.gif";
		}else if(attachFileName.toLowerCase().endsWith("html") || attachFileName.toLowerCase().endsWith("htm")){
			imageName = "htmlimage.gif";
		}else if(attachFileName.toLowerCase().endsWith("cvs") || attachFileName.toLowerCase().endsWith("txt")){
			imageName = "csvexport.gif";
		}else if(attachFileName.toLowerCase().endsWith("doc")){
			imageName = "word_document_icon.gif";
		}else{
			imageName = "image_icon.gif";
		}
		return imageName;
	}

	
	/**
	 * Returns null, not an empty DataObject, for a null or non-positive manufacturer id.
	 */
	public DataObject getActiveAgreements(Long softwareManufacturerId) throws Exception{
		if(softwareManufacturerId != null && softwareManufacturerId > 0){
			Criteria cri = new Criteria(Column.getColumn("LicenseAgreement","SWMANUFACTURERID"), softwareManufacturerId, QueryConstants.EQUAL);
			// Every agreement of the manufacturer whose status is not "Expired" is returned.
			cri = cri.and(Column.getColumn("LicenseAgreement","STATUSID"), new LicenseAgreementRepository().getAgreementStatusId("Expired"), QueryConstants.NOT_EQUAL);
			return DataAccessUtil.getInstance().get("LicenseAgreement", cri);
		}
		return null;
	}

	
	public HashMap getAllManagedSoftwares() throws Exception{
		return getAllManagedSoftwares( null );
	}

	
	public DataObject getAllManagedSoftwaresAsDObject( Long softwareManufacturerId ) throws Exception{
		return getAllManagedSoftwaresAsDObject(softwareManufacturerId, false,false);
	}

	
	public DataObject getAllManagedSoftwaresAsDObject( Long softwareManufacturerId , Boolean ignoreSuiteSoftwares) throws Exception
	{
		return getAllManagedSoftwaresAsDObject(softwareManufacturerId, ignoreSuiteSoftwares,false);
	}

	/**
	 * The Boolean flags are unboxed, so passing null for either throws a NullPointerException.
	 */
	public DataObject getAllManagedSoftwaresAsDObject( Long softwareManufacturerId , Boolean ignoreSuiteSoftwares,Boolean ignoreSuiteComponentSoftware) throws Exception{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"), true));
		
		Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), QueryConstants.EQUAL);
		if( softwareManufacturerId != null && softwareManufacturerId > 0){
			criteria = criteria.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), softwareManufacturerId, QueryConstants.EQUAL);	
		}
		
		// Exclude suite softwares themselves
		if( ignoreSuiteSoftwares){
		SelectQuery subquery = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
		subquery.addSelectColumn(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"));
		Column queryObj = new DerivedColumn("SUITESOFTWAREID",subquery);
		criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWAREID"), queryObj, QueryConstants.NOT_IN);
		}
		// Exclude softwares that are components of a suite
		if(ignoreSuiteComponentSoftware){
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
			subquery.addSelectColumn(Column.getColumn("SuiteSoftwares", "SOFTWAREID"));
			Column queryObj = new DerivedColumn("SOFTWAREID",subquery);
			criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWAREID"), queryObj, QueryConstants.NOT_IN);
			}
		
		sqImpl.setCriteria(criteria);		
		return DataAccessUtil.getInstance().get(sqImpl);
	}

	
	/**
	 * Counts SoftwareInfo rows already loaded in dObj for the workstation without querying;
	 * returns 0 when none match.
	 */
	private int getInstalledCount(DataObject dObj, Long workstationId) throws Exception{
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL);
		int count = 0;
		Iterator it = dObj.getRows("SoftwareInfo", cri);
		while(it.hasNext()){
			it.next();
			count = count + 1;
		}
		return count;
	}

	
	/**
	 * The returned map keeps the name order of the query, keyed by software id.
	 */
	public HashMap getAllManagedSoftwares( Long softwareManufacturerId ) throws Exception{
		return getAllManagedSoftwares( softwareManufacturerId, false);
	}

	
	public HashMap getAllManagedSoftwares( Long softwareManufacturerId, Boolean ignoreSuiteComponentSoftware ) throws Exception{
		// LinkedHashMap keeps the SOFTWARENAME sort from the query; a plain HashMap would lose it.
		HashMap swHt = new LinkedHashMap();
		
		DataObject softwareDO = null;
		if(ignoreSuiteComponentSoftware){
			softwareDO = getAllManagedSoftwaresAsDObject( softwareManufacturerId, false,true );
		}
		else{
			softwareDO = getAllManagedSoftwaresAsDObject( softwareManufacturerId );
		}
		
		// No managed softwares yields an empty map, never null.
		if(softwareDO.containsTable("SoftwareList")){
			Iterator swListRows = softwareDO.getRows("SoftwareList");	//Get all managed softwares list
			while(swListRows.hasNext()){
				Row swListRow = (Row)swListRows.next();
				Long swId = (Long)swListRow.get("SOFTWAREID");
				String software = (String)swListRow.get("SOFTWARENAME");
				swHt.put(swId, software);				
			}
		}
		return swHt;		
	}

	
	/**
	 * Returns every software whose type is not "Managed", sorted by name, optionally limited to
	 * one manufacturer.
	 */
	public DataObject getAllUnManagedSoftwares( Long softwareManufacturerId) throws Exception
	{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
		
		String[] softwareId = {"SOFTWAREID"};		
		String[] swTypeId = {"SOFTWARETYPEID"};
		Join join = new Join("SoftwareList","SoftwareType", swTypeId, swTypeId, Join.INNER_JOIN );
		sqImpl.addJoin(join);
		
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"), true));
		
		Criteria criteria = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", QueryConstants.NOT_EQUAL);
		if( softwareManufacturerId != null && softwareManufacturerId > 0){
			criteria = criteria.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), softwareManufacturerId, QueryConstants.EQUAL);	
		}
		
		sqImpl.setCriteria(criteria);		
		return DataAccessUtil.getInstance().get(sqImpl);
		
	}

	/**
	 * Sums rarely used, non-free CAL-tracked license installs across software. A null or
	 * non-positive manufacturer means all manufacturers.
	 */
	public Long getRarelyUsedLicenseCount(Long swManufacturer, Long siteId) throws Exception{
		// A siteId of -2 returns 0 without querying the database.
		if(null != siteId && siteId == -2){
			return 0L;
		}
        Connection conn = null; 
        Statement stmt = null;
        ResultSet rs = null;
		Long rarelyUsedLicenses=0L;
        try
        {
            //SELECT COUNT(SoftwareInfo.SOFTWAREINFOID) AS SOFTWAREINFOID FROM ComponentDefinitionSoftware INNER JOIN Resources ON ComponentDefinitionSoftware.COMPONENTID=Resources.COMPONENTID 
            //INNER JOIN SoftwareLicenses ON Resources.RESOURCEID=SoftwareLicenses.RESOURCEID 
            //INNER JOIN SoftwareLicenseTypes ON SoftwareLicenses.LICENSETYPEID=SoftwareLicenseTypes.LICENSETYPEID 
            //INNER JOIN SoftwareComplianceTracking ON SoftwareLicenseTypes.TRACKBYID=SoftwareComplianceTracking.TRACKBYID
            //INNER JOIN SoftwareInfo ON SoftwareLicenses.RESOURCEID=SoftwareInfo.LICENSEID
            //INNER JOIN SWUsageInfo ON SoftwareInfo.SOFTWAREINFOID=SWUsageInfo.SOFTWAREINFOID
            //INNER JOIN SWUsageTypes ON SWUsageInfo.SOFTWAREUSAGETYPEID=SWUsageTypes.TYPEID
            SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
            String[] compId = {"COMPONENTID"};
            Join j1 = new Join("ComponentDefinitionSoftware","Resources",compId,compId,Join.LEFT_JOIN);
            sqImpl.addJoin(j1);
            String[] resId = {"RESOURCEID"};
            Join join1 = new Join("Resources","SoftwareLicenses",resId,resId,Join.LEFT_JOIN);
            sqImpl.addJoin(join1);
            String[] typeId = {"LICENSETYPEID"};
            Join join2 = new Join("SoftwareLicenses","SoftwareLicenseTypes",typeId,typeId,Join.LEFT_JOIN);
            sqImpl.addJoin(join2);
            String[] trackId = {"TRACKBYID"};
            Join trackj = new Join("SoftwareLicenseTypes","SoftwareComplianceTracking",trackId,trackId,Join.LEFT_JOIN);
            sqImpl.addJoin(trackj);
            String[] licId = {"LICENSEID"};
            // SoftwareLicenses.RESOURCEID is matched to SoftwareInfo.LICENSEID.
            Join join3 = new Join("SoftwareLicenses","SoftwareInfo",resId,licId,Join.LEFT_JOIN);
            sqImpl.addJoin(join3);
            String[] swInfo = {"SOFTWAREINFOID"};
            Join j2 = new Join("SoftwareInfo","SWUsageInfo",swInfo,swInfo,Join.LEFT_JOIN);
            sqImpl.addJoin(j2);
            Join j = new Join("SWUsageInfo","SWUsageTypes",new String[]{"SOFTWAREUSAGETYPEID"},new String[]{"TYPEID"},Join.LEFT_JOIN);
            sqImpl.addJoin(j);
           
            Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes","ISFREELICENSE"),Boolean.FALSE,QueryConstants.EQUAL);
            cri = cri.and(Column.getColumn("SoftwareLicenseTypes","INSTALLATIONTYPEID"),CommonAssetUtil.getInstance().getInstallationTypeId("Unlimited"),QueryConstants.NOT_EQUAL);
            cri = cri.and(Column.getColumn("SoftwareComplianceTracking","TRACKBY"),"CAL",QueryConstants.EQUAL);
            cri = cri.and(Column.getColumn("SWUsageTypes","TYPENAME"),"Rarely",QueryConstants.EQUAL);
            // SoftwareList is joined only when a manufacturer filter is applied.
            if(swManufacturer != null && swManufacturer > 0) {
            	String[] swIds = {"SOFTWAREID"};
            	Join j3 = new Join("ComponentDefinitionSoftware","SoftwareList",swIds,swIds,Join.LEFT_JOIN);
            	sqImpl.addJoin(j3);
            	cri = cri.and(Column.getColumn("SoftwareList","SWMANUFACTURERID"),swManufacturer,QueryConstants.EQUAL);
            }
            sqImpl.setCriteria(cri);
            // Without a positive siteId, the query stays unfiltered only when access is
            // unrestricted and the user is not an SDAdmin on an MSP license. An MSP SDAdmin with
            // unrestricted access and no site reaches the else branch but matches neither inner
            // branch, so no site filter is added.
            if( (siteId == null || siteId <= 0) && (!(ServiceDeskUtil.getInstance().isRestrictedAccess()) && !( ServiceDeskUtil.getInstance().isMSPLicense()  && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") ))  )
            {
            	// no site restriction applies
            }
            else
            {
            	if(siteId != null && siteId > 0) {
            		cri = cri.and(new Criteria(Column.getColumn("Resources","SITEID"), siteId,QueryConstants.EQUAL));
                    // and() returns a combined criteria, so it is set on the query again;
                    // otherwise the criteria set above would be used alone.
                    sqImpl.setCriteria(cri);   
            	}  else if( ServiceDeskUtil.getInstance().isRestrictedAccess() ){
                   	ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
                }
            }
            Column c = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID");
            c = c.count();
            c.setColumnName("SOFTWAREINFOID");
            c.setColumnAlias("SOFTWAREINFOID");
            c.setTableAlias("SoftwareInfo");
            sqImpl.addSelectColumn(c);
            ArrayList list = new ArrayList(1);
            list.add(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"));
            GroupByClause gbc = new GroupByClause(list);
            sqImpl.setGroupByClause(gbc);
            // This must run before getSelectSQL, because the SQL string is fixed at that point and
            // later changes to sqImpl do not reach it.
            MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
            String sqlQuery = RelationalAPI.getInstance().getSelectSQL(sqImpl);
        	try
        	{
        		conn = DBUtilities.getInstance().getConnection("Rarely Used License Count");
        		stmt = conn.createStatement();
        		rs = stmt.executeQuery(sqlQuery);
        		// Grouping by SOFTWAREID yields one count per software, and the loop adds them up.
        		// Groups of 3 and 2 give 5; with no matching rows the total stays 0.
        		while(rs.next()){
        			rarelyUsedLicenses = rarelyUsedLicenses + rs.getLong(1);
        		}
        	}
        	finally
        	{
        		DBUtilities.closeQuietly(rs);
        		DBUtilities.closeQuietly(stmt);
        		DBUtilities.closeQuietly(conn);
        	}
        }
        catch(Exception e)
        {
            // Any failure is only printed, and the method returns the total gathered so far, which
            // may be 0.
            e.printStackTrace();
        }
		return rarelyUsedLicenses;
	}

	/**
	 * Builds the unused-license query on either the overall or the per-site compliance table. Both
	 * manufacturer and site filters are optional.
	 */
	private SelectQuery getSQLQueryForUnusedLicenses(Long swManufacturer,Long siteId)
			throws Exception {
		String tableName = "SWComplianceDetails";
		// A positive siteId, -2, restricted access, or an SDAdmin on an MSP license switches the
		// query to the per-site table.
		if ((siteId != null && (siteId > 0 || siteId == -2))
				|| ServiceDeskUtil.getInstance().isRestrictedAccess()
				|| (ServiceDeskUtil.getInstance().isMSPLicense()
						&& ServiceDeskUtil.getInstance().isUserContainsRole(
								"SDAdmin"))) {
			tableName = "SWComplianceBySite";
		}

        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        String purchasedColumn = "PURCHASED";
        // Per-site rows are aggregated per software: the maximum SWCOMPID and the summed
        // AVAILABLE, grouped by SOFTWAREID, which is the only plain column. In this table the
        // purchased count is held in TOTALSITELICENSES instead of PURCHASED.
        if(tableName.equals("SWComplianceBySite")){
        	Column column = Column.getColumn(tableName,"SWCOMPID").maximum();
  			column.setColumnName("SWCOMPID");
  			column.setColumnAlias("SWCOMPID");
  			column.setTableAlias("SWComplianceBySite");
  			sql.addSelectColumn(column);
  			
  			sql.addSelectColumn(Column.getColumn(tableName, "SOFTWAREID"));
  			
  			column = Column.getColumn(tableName,"AVAILABLE").summation();
  			column.setColumnName("AVAILABLE");
  			column.setColumnAlias("AVAILABLE");
  			column.setTableAlias(tableName);
			sql.addSelectColumn(column);
        
	    	purchasedColumn = "TOTALSITELICENSES";
	    	ArrayList group = new ArrayList(1);
	        group.add(Column.getColumn("SWComplianceBySite","SOFTWAREID"));
	        GroupByClause gbc = new GroupByClause(group);
	        sql.setGroupByClause(gbc);
        } else {
        	sql.addSelectColumn(Column.getColumn(tableName, "SOFTWAREID"));
        	sql.addSelectColumn(Column.getColumn(tableName, "AVAILABLE"));
        }
        
        String[] swId = { "SOFTWAREID" };
        Join swList = new Join(tableName, "SoftwareList", swId, swId,
                Join.LEFT_JOIN);
        sql.addJoin(swList);

		Criteria cri = null;
		if (swManufacturer != null && swManufacturer > 0) {
			cri = new Criteria(Column.getColumn("SoftwareList",	"SWMANUFACTURERID"), swManufacturer, QueryConstants.EQUAL);
		}
		if (siteId != null && siteId > 0) {
			if (cri != null) {
				cri = cri.and(Column.getColumn(tableName, "SITEID"), siteId, QueryConstants.EQUAL);
			} else {
				cri = new Criteria(Column.getColumn(tableName, "SITEID"),siteId, QueryConstants.EQUAL);
			}
		}else if (siteId != null && siteId == -2)
		{
			if (cri != null) {
				cri = cri.and(Column.getColumn(tableName, "SITEID"), siteId,QueryConstants.EQUAL);
			} 
			else {
				cri = new Criteria(Column.getColumn(tableName, "SITEID"),siteId, QueryConstants.EQUAL);
			}
		} else if ( (ServiceDeskUtil.getInstance().isRestrictedAccess()) ) {
			// The table name is fixed here. This branch runs only when tableName is
			// SWComplianceBySite, since restricted access always selects that table above.
			Criteria siteRestrictedCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID");
			cri = SDPAPIUtil.mergeCriteria(cri, siteRestrictedCriteria);
		}
		// These conditions go into the WHERE clause, so in the per-site case they filter each site
		// row before AVAILABLE is summed.
		Criteria tmpCri = new Criteria(Column.getColumn(tableName,purchasedColumn), Column.getColumn(tableName,"INSTALLED"), QueryConstants.GREATER_THAN);
		tmpCri = tmpCri.and(Column.getColumn(tableName,"AVAILABLE"), 0L,QueryConstants.GREATER_THAN);
		if (cri != null) {
			cri = cri.and(tmpCri);
		} else {
			cri = tmpCri;
		}
        sql.setCriteria(cri);
		return sql;
	}

	public Long getUnusedLicenseInformationByMfg(Long swManufacturer,Long siteId) throws Exception {
		// A siteId of -2 returns 0 before any query is built.
		if(null != siteId && siteId == -2){
			return 0L;
		}
		String tableName = "SWComplianceDetails";
		String purchasedColumn = "PURCHASED";
		// This table choice must match the one made in getSQLQueryForUnusedLicenses. If the two
		// differ, containsTable finds no rows and the method returns 0.
		if ((siteId != null && siteId > 0) || ServiceDeskUtil.getInstance().isRestrictedAccess() || (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
			tableName = "SWComplianceBySite";
			purchasedColumn = "TOTALSITELICENSES";
		}
		SelectQuery sql = getSQLQueryForUnusedLicenses(swManufacturer,siteId);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		Long unusedLicenses = 0L;
		if(dObj.containsTable(tableName))
		{
			Row row = null;
			Long purchased = null;
			Long allocated = null;
			Long allocatedtodw = null;
			Long available = null;
			Iterator it = dObj.getRows(tableName);
			while(it.hasNext())
			{
				row=(Row)it.next();
				available = row.getLong("AVAILABLE");
				// Only positive AVAILABLE values add to the total. A null AVAILABLE throws
				// NullPointerException when unboxed for the comparison.
				if(available > 0){
					unusedLicenses = unusedLicenses + available;
				}
			}
		}
		return unusedLicenses;
	}

	/**
	 * Returns one SoftwareTypeDetails per software type, holding its software count under the
	 * current manufacturer and site scope.
	 */
	public ArrayList getSoftwareCountByType(Long swManufacturer,Long siteId) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareType"));
		
		Range range = new Range(1, 0);
		sqImpl.setRange(range);
		
        String[] swTypeId = { "SOFTWARETYPEID" };
        Join slist = new Join("SoftwareType", "SoftwareList", swTypeId,
        		swTypeId, Join.LEFT_JOIN);
        sqImpl.addJoin(slist);
        
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE").maximum());

        String[] softwareId = { "SOFTWAREID" };
        Criteria criteria = null;
        if (swManufacturer != null && swManufacturer > 0) {
        	criteria = new Criteria(Column.getColumn("SoftwareList","SWMANUFACTURERID"), swManufacturer, QueryConstants.EQUAL);
    		sqImpl.setCriteria(criteria);
		} 
		if((siteId != null && siteId > 0) || (siteId != null && siteId == -2)|| (ServiceDeskUtil.getInstance().isRestrictedAccess()) ||(!(ServiceDeskUtil.getInstance().isRestrictedAccess()) && ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))  ) 
        {
        	Join j2 = new Join("SoftwareList", "SWComplianceBySite", softwareId,softwareId, Join.LEFT_JOIN);
	        sqImpl.addJoin(j2);
	        // A software can have one SWComplianceBySite row per site, so the distinct count
	        // counts it once. For example, one software present in three sites adds 1, not 3.
	        sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID").distinct().count());
	        if(siteId != null && (siteId > 0 || siteId == -2))
	        {
	        	Long tempSiteId=siteId;
	        	// For -2 the SITEID criterion is built with a null value instead of a site id.
	        	if(siteId == -2){
	        		tempSiteId=null;
	        	}
	        	if(criteria != null){
	        		criteria = criteria.and(Column.getColumn("SWComplianceBySite","SITEID"), tempSiteId,QueryConstants.EQUAL);
	        	}
	        	else {
	        		criteria = new Criteria(Column.getColumn("SWComplianceBySite","SITEID"), tempSiteId,QueryConstants.EQUAL);
	        	}
	        	sqImpl.setCriteria(criteria);  
	        }else if( ServiceDeskUtil.getInstance().isRestrictedAccess() ){
	        	ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId(),"SWComplianceBySite");
	        }
        } else {
        	Join j2 = new Join("SoftwareList", "SWComplianceDetails", softwareId,softwareId, Join.LEFT_JOIN);
	        sqImpl.addJoin(j2);
	        sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID").count());
        }
		// This is the same condition that chose the join above, so these criteria always name the
		// table that was actually joined.
		if((siteId != null && siteId > 0) || (siteId != null && siteId == -2)|| (ServiceDeskUtil.getInstance().isRestrictedAccess()) ||(!(ServiceDeskUtil.getInstance().isRestrictedAccess()) && ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))  )
		{
			// The criteria are read back from the query rather than from the local variable, so
			// whatever earlier steps placed on the query is kept and ANDed with the conditions
			// below.
			Criteria tmpCri = sqImpl.getCriteria();
			Criteria customCri = new Criteria(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"), 0L,QueryConstants.GREATER_THAN);
			customCri = customCri.or(Column.getColumn("SWComplianceBySite", "INSTALLED"), 0L, QueryConstants.GREATER_THAN);
			customCri = customCri.or(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"), -1L, QueryConstants.EQUAL);
			if(tmpCri != null){
				tmpCri = tmpCri.and(customCri);
			} else {
				tmpCri = customCri;
			}
			sqImpl.setCriteria(tmpCri);
    	} else {
    		Criteria tmpCri = sqImpl.getCriteria();
			Criteria customCri = new Criteria(Column.getColumn("SWComplianceDetails", "PURCHASED"), 0L,QueryConstants.GREATER_THAN);
			customCri = customCri.or(Column.getColumn("SWComplianceDetails", "INSTALLED"), 0L, QueryConstants.GREATER_THAN);
			customCri = customCri.or(Column.getColumn("SWComplianceDetails", "PURCHASED"), -1L, QueryConstants.EQUAL);
			if(tmpCri != null){
				tmpCri = tmpCri.and(customCri);
			} else {
				tmpCri = customCri;
			}
			sqImpl.setCriteria(tmpCri);
    	}
		
		ArrayList group = new ArrayList(1);
        group.add(Column.getColumn("SoftwareType","SOFTWARETYPEID"));
        GroupByClause gbc = new GroupByClause(group);
        sqImpl.setGroupByClause(gbc);

        Connection conn = null; 
        Statement stmt = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();
		// This must come before getSelectSQL below, because changes made after the SQL string is
		// built are not reflected in it.
		MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
		try {
			conn = DBUtilities.getInstance().getConnection("Software Count By Type");
			stmt = conn.createStatement();
			rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sqImpl));
			SoftwareTypeDetails std = null;
			while (rs.next()) {
				std = new SoftwareTypeDetails();
				// Columns are read by position (type id, maximum type name, count) in the order
				// the select columns were added. Reordering those additions breaks this mapping.
				std.softwareTypeId = rs.getLong(1);
				std.softwareType = rs.getString(2);
				std.count = rs.getLong(3);
				list.add(std);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return list;
	}

	
	/**
	 * Counts license agreements for one software into expired, expirein7 and expirein30, each
	 * starting at 0. A null or non-positive softwareId counts them across all software.
	 */
	public Hashtable getLicenseAgreementExpiryBySoftware(Long softwareId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "EXPIRYDATE"));
		
		String[] agreementId = {"AGREEMENTID"};
		Join association = new Join("LicenseAgreement","LAAssociation",agreementId, agreementId, Join.LEFT_JOIN);
		sql.addJoin(association);
		
		String[] licenseId = {"LICENSEID"};
		String[] resourceId = {"RESOURCEID"};
		// LAAssociation.LICENSEID is matched to SoftwareLicenses.RESOURCEID, even though the
		// column names differ.
		Join license = new Join("LAAssociation","SoftwareLicenses",licenseId,resourceId,Join.LEFT_JOIN);
		sql.addJoin(license);
		
		Join resource = new Join("SoftwareLicenses","Resources",resourceId,resourceId,Join.LEFT_JOIN);
		sql.addJoin(resource);
		
		String[] componentId = {"COMPONENTID"};
		Join software = new Join("Resources","ComponentDefinitionSoftware",componentId,componentId,Join.LEFT_JOIN);
		sql.addJoin(software);
		Criteria cri = new Criteria(Column.getColumn("LicenseAgreement", "EXPIRYDATE"), null,QueryConstants.NOT_EQUAL);
		if(softwareId != null && softwareId > 0){
			cri = cri.and(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"),softwareId,QueryConstants.EQUAL);
		}
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		Long expired = 0L;
		Long expireInNext7 = 0L;
		Long expireInNext30 = 0L;
		if (dObject.containsTable("LicenseAgreement")){
			Row agree = null;
			Double days = null;
			Iterator it = dObject.getRows("LicenseAgreement");
			while(it.hasNext()) {
				agree = (Row)it.next();
				if(agree.get("EXPIRYDATE") != null){
					// EXPIRYDATE is in epoch milliseconds, and the difference from now becomes
					// fractional days. For example, 36 hours ahead gives 1.5.
					days = new Double((((Long)agree.get("EXPIRYDATE")).longValue() - System.currentTimeMillis())/(1000d*60*60*24));
					if(days <= 0){
						expired++;
					}
					// The 7-day and 30-day buckets overlap: an agreement 5 days from expiry counts
					// in both. One already past counts only as expired.
					if(days > 0 && days <= 7){
						expireInNext7++;
					}
					if(days > 0 && days <= 30){
						expireInNext30++;
					}
				}
			}
		}
		Hashtable hash = new Hashtable();
		hash.put("expired",expired);
		hash.put("expirein7",expireInNext7);
		hash.put("expirein30",expireInNext30);
		return hash;
	}

	
    /**
     * Same counting as getLicenseAgreementExpiryBySoftware, filtered by the agreement's own
     * SWMANUFACTURERID with no joins.
     */
    public Hashtable getLicenseAgreementExpiryInformation(Long swManufacturer) throws Exception{
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
    	sqImpl.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID"));
    	sqImpl.addSelectColumn(Column.getColumn("LicenseAgreement", "EXPIRYDATE"));
    	Criteria cri = new Criteria(Column.getColumn("LicenseAgreement", "EXPIRYDATE"), null,QueryConstants.NOT_EQUAL);
    	if(swManufacturer != null && swManufacturer > 0){
    		cri = cri.and(Column.getColumn("LicenseAgreement", "SWMANUFACTURERID"),swManufacturer,QueryConstants.EQUAL);
    	}
    	sqImpl.setCriteria(cri);
    	DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
    	Long expired = 0L;
    	Long expireInNext7 = 0L;
    	Long expireInNext30 = 0L;
    	if (dObject.containsTable("LicenseAgreement")){
    		Row agree = null;
    		Double days = null;
    		Iterator it = dObject.getRows("LicenseAgreement");
    		while(it.hasNext()) {
    			agree = (Row)it.next();
    			if(agree.get("EXPIRYDATE") != null){
    				days = new Double((((Long)agree.get("EXPIRYDATE")).longValue() - System.currentTimeMillis())/(1000d*60*60*24));
    				if(days <= 0){
    					expired++;
    				}
    				if(days > 0 && days <= 7){
    					expireInNext7++;
    				}
    				if(days > 0 && days <= 30){
    					expireInNext30++;
    				}
    			}
    		}
    	}
    	Hashtable hash = new Hashtable();
    	hash.put("expired",expired);
    	hash.put("expirein7",expireInNext7);
    	hash.put("expirein30",expireInNext30);
    	return hash;
    }	

    
    /**
     * These overloads delegate with pkValue set to null and fetchCost set to false when not given.
     */
    public HashMap getPurchasedLicensesCount(Long site,Long softwareManufacturer , boolean fetchCost) throws Exception{
    	return getPurchasedLicensesCount(site, softwareManufacturer,null,fetchCost);
    }

    
    public HashMap getPurchasedLicensesCount(Long site,Long softwareManufacturer) throws Exception{
    	return getPurchasedLicensesCount(site, softwareManufacturer,null,false);
    }

    
    public HashMap getPurchasedLicensesCount(Long site,Long softwareManufacturer, ArrayList pkValue) throws Exception{
    	return getPurchasedLicensesCount(site, softwareManufacturer,pkValue,false);
    }

    /**
     * Maps software id (Long) to purchased license count (Long), in the order rows arrive. With
     * fetchCost, each id also gets a String key id + "_cost" holding the summed resource cost as a
     * Double, e.g. 42L -> 10L and "42_cost" -> 350.0, so keys are not all of one type. A null or
     * non-positive manufacturer adds no manufacturer filter; a null or empty pkValues adds no id
     * filter.
     */
    public HashMap getPurchasedLicensesCount(Long site, Long softwareManufacturer, ArrayList pkValues, boolean fetchCost) throws Exception {
        HashMap swCountHash = new LinkedHashMap();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
            String[] swIds = {"SOFTWAREID"};
            Join join_swmfg = new Join("ComponentDefinitionSoftware", "SoftwareList", swIds, swIds, Join.LEFT_JOIN);
            sqImpl.addJoin(join_swmfg);
            Column cc = Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID");
            sqImpl.addSelectColumn(cc);
            Criteria criteria = null;
            if ((softwareManufacturer != null) && (softwareManufacturer > 0L)) {
                criteria = new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), softwareManufacturer, QueryConstants.EQUAL);
                sqImpl.setCriteria(criteria);
            }
            String[] softwareId = {"SOFTWAREID"};
            // Unrestricted users with no site read the all-sites totals; everyone else reads
            // per-site rows, and restricted users are limited to their own sites.
            if ((!ServiceDeskUtil.getInstance().isRestrictedAccess()) && ((site == null) || (site <= 0L))) {
                //purchased licenses by all sites
                Join join = new Join("SoftwareList", "SWComplianceDetails", softwareId, softwareId, Join.LEFT_JOIN);
                sqImpl.addJoin(join);
                Column c = Column.getColumn("SWComplianceDetails", "PURCHASED");
                // MAX rather than SUM, so rows repeated by the cost joins do not multiply the
                // count; with several sites in scope the largest site total is kept, not their
                // sum.
                c = c.maximum();
                c.setColumnName("Purchased");
                sqImpl.addSelectColumn(c);
            } else {
                Join join = new Join("SoftwareList", "SWComplianceBySite", softwareId, softwareId, Join.LEFT_JOIN);
                sqImpl.addJoin(join);
                Column c = Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES");
                c = c.maximum();
                c.setColumnName("Purchased");
                sqImpl.addSelectColumn(c);

                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId(),
                            "SWComplianceBySite");
                } else {
                    if(criteria != null){
                        criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), site, QueryConstants.EQUAL);
                    } else {
                        criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), site, QueryConstants.EQUAL);
                    }
                    sqImpl.setCriteria(criteria);
                }
            }
            if (fetchCost) {
                Column c = Column.getColumn("ResourceCost", "COST");
                c = c.summation();
                c.setColumnName("PurchasedCost");
                sqImpl.addSelectColumn(c);
                String[] base = { "COMPONENTID" };
                String[] refer = { "COMPONENTID" };
                Join j0 = new Join("ComponentDefinitionSoftware", "Resources", base, refer, Join.LEFT_JOIN);
                sqImpl.addJoin(j0);
                base = new String[] { "RESOURCEID" };
                Join joinCost = new Join("Resources", "ResourceCost", base, base, Join.LEFT_JOIN);
                sqImpl.addJoin(joinCost);
            }
            // Reads back whatever criteria the branches above left on the query (manufacturer,
            // site or user sites), so the id filter is ANDed onto it rather than replacing it.
            Criteria cri = sqImpl.getCriteria();
            if ((pkValues != null) && (pkValues.size() > 0)) {
                if (cri != null) {
                    cri = cri.and(Column.getColumn("SoftwareList", "SOFTWAREID"), pkValues.toArray(), QueryConstants.IN);
                } else {
                    cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), pkValues.toArray(), QueryConstants.IN);
                }
            }
            sqImpl.setCriteria(cri);
            List list = new ArrayList(1);
            list.add(Column.getColumn("SoftwareList", "SOFTWAREID"));
            GroupByClause gbc = new GroupByClause(list);
            sqImpl.setGroupByClause(gbc);
            sqImpl.setRange(new Range(1, 0));

            Long swId = null;
            Long swCount = null;
            String costtext = "_cost";
            MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
            conn = DBUtilities.getInstance().getConnection("Purchased License Count");
            stmt = conn.createStatement();
            // Columns are read by position: software id, Purchased, then PurchasedCost, in the
            // order they were added. Adding a select column earlier shifts them.
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sqImpl));
            while (rs.next()) {
                swId = rs.getLong(1);
                // getLong returns 0 for SQL NULL, so a software with no purchased value is stored
                // as 0.
                swCount = rs.getLong(2);
                if ((swId != null) && (swCount != null)) {
                    swCountHash.put(swId, swCount);
                }
                if (fetchCost) {
                    swCountHash.put(swId + costtext, rs.getDouble(3));
                }
            }

        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swCountHash;
    }

    public HashMap getInstalledSoftwareCount(Long siteId, Long swManufacturer) throws Exception {
        return getInstalledSoftwareCount(siteId, swManufacturer, false);
    }

    /**
     * Maps software id to installed count, or to "count,name" when fetchSoftwareName is set. The
     * name may itself contain commas, so split only on the first one. Only managed software is
     * included.
     */
    public HashMap getInstalledSoftwareCount(Long siteId, Long swManufacturer, boolean fetchSoftwareName) throws Exception {
        HashMap installed = new LinkedHashMap();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = DBUtilities.getInstance().getConnection("Installed Software Count");
            stmt = conn.createStatement();
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
            String[] swId = { "SOFTWAREID" };
            String tableName = "SWComplianceDetails";
            if ((!ServiceDeskUtil.getInstance().isRestrictedAccess()) && ((siteId == null) || (siteId <= 0L))) {
                //installed licenses by all sites
                Join join = new Join("SoftwareList", "SWComplianceDetails", swId, swId, Join.LEFT_JOIN);
                sql.addJoin(join);
            } else {
                Join join = new Join("SoftwareList", "SWComplianceBySite", swId, swId, Join.LEFT_JOIN);
                sql.addJoin(join);
                sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
                tableName = "SWComplianceBySite";

            }
            sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));

            Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"),
                    new SoftwareRepository().getSoftwareTypeId("Managed"), QueryConstants.EQUAL);
            if ((swManufacturer != null) && (swManufacturer > 0L)) {
                criteria = criteria.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, QueryConstants.EQUAL);
            }
            sql.setCriteria(criteria);

            // Exactly the opposite of the branch above, so the site filter is added only when
            // SWComplianceBySite has been joined.
            if ((ServiceDeskUtil.getInstance().isRestrictedAccess() == true)
                    || ((siteId != null) && (siteId > 0L))) {
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId(),
                            "SWComplianceBySite");
                } else {
                    criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
                    sql.setCriteria(criteria);
                }
            }
            // tableName follows the join chosen above, so INSTALLED comes from the same table the
            // site filter applies to.
            sql.addSelectColumn(Column.getColumn(tableName, "INSTALLED"));
            if (fetchSoftwareName) {
                sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
            }

            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            String sqlQuery = RelationalAPI.getInstance().getSelectSQL(sql);
            rs = stmt.executeQuery(sqlQuery);
            String sep = ",";
            // With per-site rows a software id can repeat; put keeps the last row read for it.
            while (rs.next()) {
                if (!fetchSoftwareName) {
                    installed.put(rs.getLong("SOFTWAREID"), rs.getLong("INSTALLED"));
                } else {
                    installed.put(rs.getLong("SOFTWAREID"), rs.getLong("INSTALLED") + sep + rs.getString("SOFTWARENAME"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return installed;
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return installed;
    }

    /**
     * Both request parameters are required; a missing or non-numeric value throws
     * NumberFormatException before any query runs.
     */
    public HashMap<String, Long> getGraph(HttpServletRequest req) throws Exception {
        Long siteId = Long.valueOf(req.getParameter("siteId"));
        Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
        HashMap<String, Long> graphData = null;

        try {
            graphData = getPieDataset(siteId, swManufacturer);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return graphData;
    }

    /**
     * A null or non-positive siteId means all sites, except -2, which selects rows whose SITEID is
     * null. The per-site table is used for any single site, for restricted users, and for MSP
     * SDAdmin users even across all sites. The result always holds the three keys, each defaulting
     * to 0.
     */
    public HashMap<String, Long> getPieDataset(Long siteId, Long swManufacturer) throws Exception {
        String tableName = "SWComplianceDetails";
        String pkColumn = "SOFTWAREID";
        if (((siteId == null) || (siteId <= 0L && siteId != -2L)) && (!ServiceDeskUtil.getInstance().isRestrictedAccess())) {
            if (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                tableName = "SWComplianceBySite";
            }

        } else {
            tableName = "SWComplianceBySite";
        }
        Long compliant = 0L;
        Long underLicensed = 0L;
        Long overLicensed = 0L;
        // Restricted users viewing all their sites get each figure from a separate distinct count
        // over SWComplianceBySite, because one software can have different statuses at different
        // sites.
        if ((ServiceDeskUtil.getInstance().isRestrictedAccess()) && ((siteId == null) || (siteId == -1L))) {

            Criteria cri = new Criteria(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"), CommonAssetUtil.getInstance().getSWComplianceTypeId("Compliant"), QueryConstants.EQUAL);
            SelectQuery subquery = new SelectQueryImpl(Table.getTable("SWComplianceBySite")); // No I18N
            subquery.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
            Criteria tmpCri = new Criteria(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"), new Long[] { CommonAssetUtil.getInstance().getSWComplianceTypeId("Over Licensed"), CommonAssetUtil.getInstance().getSWComplianceTypeId("Under Licensed") }, QueryConstants.IN);
            subquery.setCriteria(tmpCri);
            Column dc = new DerivedColumn("SOFTWAREID", subquery); // No I18N
            // Compliant rows are further filtered against the subquery of software ids that are
            // over or under licensed at a site.
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), dc, QueryConstants.NOT_IN);
            compliant = getCount(cri, siteId, swManufacturer);
            cri = new Criteria(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"), CommonAssetUtil.getInstance().getSWComplianceTypeId("Under Licensed"), QueryConstants.EQUAL);
            underLicensed = getCount(cri, siteId, swManufacturer);
            cri = new Criteria(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"), CommonAssetUtil.getInstance().getSWComplianceTypeId("Over Licensed"), QueryConstants.EQUAL);
            subquery = new SelectQueryImpl(Table.getTable("SWComplianceBySite")); // No I18N
            subquery.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
            tmpCri = new Criteria(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"), CommonAssetUtil.getInstance().getSWComplianceTypeId("Under Licensed"), QueryConstants.EQUAL);
            subquery.setCriteria(tmpCri);
            dc = new DerivedColumn("SOFTWAREID", subquery); // No I18N
            // Over Licensed rows are likewise filtered against the ids that are under licensed.
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), dc, QueryConstants.NOT_IN);
            overLicensed = getCount(cri, siteId, swManufacturer);
        } else {
            SelectQuery sql = getPieChartQuery(tableName, pkColumn, siteId, swManufacturer);
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            String query = RelationalAPI.getInstance().getSelectSQL(sql);
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            try {
                conn = DBUtilities.getInstance().getConnection("Software Compliance Graph");
                stmt = conn.createStatement();
                rs = stmt.executeQuery(query);
                Long swCompTypeId = null;
                while (rs.next()) {
                    // Column 1 is the distinct count and column 2 the type id, per
                    // getPieChartQuery. Here the type ids are taken as 1 Compliant, 2 Under
                    // Licensed and 3 Over Licensed, while the restricted branch looks them up by
                    // name, so both must stay in step.
                    swCompTypeId = rs.getLong(2);
                    if (swCompTypeId == 1) {
                        compliant = rs.getLong(1);
                    } else if (swCompTypeId == 2) {
                        underLicensed = rs.getLong(1);
                    } else if (swCompTypeId == 3) {
                        overLicensed = rs.getLong(1);
                    }
                }

            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                DBUtilities.closeQuietly(rs);
                DBUtilities.closeQuietly(stmt);
                DBUtilities.closeQuietly(conn);
            }
        }
        HashMap<String, Long> dcd = new HashMap();
        dcd.put("Compliant", compliant);
        dcd.put("Under Licensed", underLicensed);
        dcd.put("Over Licensed", overLicensed);
        return dcd;
    }

    /**
     * Counts distinct managed software ids in SWComplianceBySite that match cri, within the sites
     * the user may see.
     */
    private Long getCount(Criteria cri, Long siteId, Long swManufacturer) throws Exception{
        String tableName ="SWComplianceBySite";
        String pkColumn ="SOFTWAREID";
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        Column column = Column.getColumn(tableName, pkColumn).distinct().count();
        column.setColumnName(pkColumn);
        column.setColumnAlias(pkColumn);
        column.setTableAlias(tableName);
        sql.addSelectColumn(column);
        cri = SDPAPIUtil.mergeCriteria(cri,TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID"));
        String[] swId = { "SOFTWAREID" };
        Join swList = new Join(tableName, "SoftwareList", swId, swId, Join.LEFT_JOIN);
        sql.addJoin(swList);
        if ((swManufacturer != null) && (swManufacturer > 0L)) {
            cri = cri.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, QueryConstants.EQUAL);
        }
        cri = cri.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), QueryConstants.EQUAL);
        // This is the same INSTALLED / TOTALSITELICENSES filter that getPieChartQuery applies to
        // SWComplianceBySite, so both paths count the same rows.
        Criteria zeroCount = new Criteria(Column.getColumn(tableName, "INSTALLED"), 0L, QueryConstants.GREATER_THAN);
        zeroCount = zeroCount.or(Column.getColumn(tableName, "TOTALSITELICENSES"), 0L, QueryConstants.GREATER_THAN);
        zeroCount = zeroCount.or(Column.getColumn(tableName, "TOTALSITELICENSES"), -1L, QueryConstants.EQUAL);
        cri = cri.and(zeroCount);
        sql.setCriteria(cri);
        return getCount(sql);
    }

    private Long getCount(SelectQuery sql) throws Exception {
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        String query = RelationalAPI.getInstance().getSelectSQL(sql);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Long count =0L;
        try {
            conn = DBUtilities.getInstance().getConnection("Software Compliance Graph");
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            // No row leaves the count at 0, and so does a failure.
            if (rs.next()) {
                count = rs.getLong(1);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return count;
    }

    /**
     * Groups by compliance type and counts distinct software ids, so one software at several sites
     * counts once per type. The select order (count, then type id) is what getPieDataset reads by
     * position.
     */
    private SelectQuery getPieChartQuery(String tableName, String pkColumn, Long siteId, Long swManufacturer) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        Column column = Column.getColumn(tableName, pkColumn).distinct().count();
        column.setColumnName(pkColumn);
        column.setColumnAlias(pkColumn);
        column.setTableAlias(tableName);
        sql.addSelectColumn(column);
        sql.addSelectColumn(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"));
        List list = new ArrayList(1);
        list.add(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"));
        GroupByClause gbc = new GroupByClause(list);
        sql.setGroupByClause(gbc);
        Criteria cri = null;
        // In this branch unrestricted users always have SWComplianceDetails as tableName, so its
        // columns are filtered directly. Restricted users have SWComplianceBySite and get only
        // their site restriction here; their INSTALLED filter comes from the block below.
        if (((siteId == null) || (siteId <= 0L && siteId != -2L))
                && !(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                cri = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID");
            } else {
                cri = new Criteria(Column.getColumn("SWComplianceDetails", "INSTALLED"), 0L, QueryConstants.GREATER_THAN);
                cri = cri.or(Column.getColumn("SWComplianceDetails", "PURCHASED"), 0L, QueryConstants.GREATER_THAN);
                cri = cri.or(Column.getColumn("SWComplianceDetails", "PURCHASED"), -1L, QueryConstants.EQUAL);
            }
        } else {
            // -1 adds no site filter; -2 passes null so that only rows without a site match.
            if (siteId != -1L) {
                cri = new Criteria(Column.getColumn(tableName, "SITEID"), siteId == -2L ? null: siteId, QueryConstants.EQUAL);
            }
            Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite", "INSTALLED"), 0L, QueryConstants.GREATER_THAN);
            criteria = criteria.or(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"), 0L, QueryConstants.GREATER_THAN);
            criteria = criteria.or(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"), -1L, QueryConstants.EQUAL);
            if (cri == null) {
                cri = criteria;
            } else {
                cri = cri.and(criteria);
            }
        }
        String[] swId = { "SOFTWAREID" };
        Join swList = new Join(tableName, "SoftwareList", swId, swId, Join.LEFT_JOIN);
        sql.addJoin(swList);
        if ((swManufacturer != null) && (swManufacturer > 0L)) {
            if (cri != null) {
                cri = cri.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, QueryConstants.EQUAL);
            } else {
                cri = new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, QueryConstants.EQUAL);
            }
        }
        if (cri != null) {
            cri = cri.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), QueryConstants.EQUAL);
        } else {
            cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), QueryConstants.EQUAL);
        }
        // Adds the per-site INSTALLED / TOTALSITELICENSES filter to every SWComplianceBySite
        // query, including the restricted all-sites case, which has no other such filter.
        if ("SWComplianceBySite".equals(tableName)) {
            Criteria zeroCount = new Criteria(Column.getColumn(tableName, "INSTALLED"), 0L, QueryConstants.GREATER_THAN);
            zeroCount = zeroCount.or(Column.getColumn(tableName, "TOTALSITELICENSES"), 0L, QueryConstants.GREATER_THAN);
            zeroCount = zeroCount.or(Column.getColumn(tableName, "TOTALSITELICENSES"), -1L, QueryConstants.EQUAL);
            cri = cri.and(zeroCount);
        }
        sql.setCriteria(cri);
        return sql;
    }

    /**
     * Removes entries in file whose names contain "_" + userId or userId + "_". Directories are
     * emptied one level deep first because File.delete fails on a non-empty directory. Deeper
     * content keeps the directory in place, and delete results are not checked.
     */
    private void deleteTempFiles(File file, Long userId) {
        File[] tmp = file.listFiles();
        if (tmp != null) {
            int len = tmp.length;
            for (int i = 0; i < len; i++) {
                if ((tmp[i].getName().indexOf("_" + userId) >= 0) || (tmp[i].getName().indexOf(userId + "_") >= 0)) {
                    if (tmp[i].isFile()) {
                        tmp[i].delete();
                    } else {
                        File[] childs = tmp[i].listFiles();
                        if ((childs != null) && (childs.length > 0)) {
                            for (int j = 0; j < childs.length; j++) {
                                childs[j].delete();
                            }
                        }
                        tmp[i].delete();
                    }
                }
            }
        }
    }

    /**
     * Returns the user ids that hold licenseId, with array length equal to the row count. Returns
     * null, not an empty array, when the data object has no UserLicenseUsageInfo rows.
     */
    public Long[] getLicenseAllocatedUsers(Long licenseId) throws Exception {
        Long[] users = null;
        DataObject dObject = DataAccessUtil.getInstance().get("UserLicenseUsageInfo", new Criteria(Column.getColumn("UserLicenseUsageInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL));
        if (dObject.containsTable("UserLicenseUsageInfo")) {
            int size = dObject.size("UserLicenseUsageInfo");
            int count = 0;
            users = new Long[size];
            Row row = null;
            Iterator it = dObject.getRows("UserLicenseUsageInfo");
            while (it.hasNext()) {
                row = (Row) it.next();
                users[count++] = (Long) row.get("USERID");
            }
        }
        return users;
    }

    /**
     * Name of the base table that every join below starts from.
     */
    private static final String SOFTWARE_LIST = "SoftwareList";

    /**
     * Returns a query that yields at most one row for softwareId, with compliance taken either
     * from the overall totals or from the per-site table, depending on access mode and
     * selectedSiteId.
     */
    private SelectQuery getSoftwareCompleteQuery(Long softwareId, Long selectedSiteId) throws Exception {
        SelectQuery sqImpl = null;
        Criteria criteria = null;
        List groupBy = null;
        GroupByClause gbc = null;
        Range range = null;
        Table tb = Table.getTable(SOFTWARE_LIST);
        sqImpl = new SelectQueryImpl(tb);
        range = new Range(1, 0);
        sqImpl.setRange(range);
        // Every column is wrapped in MAX because the query groups by SOFTWAREID alone. The left
        // joins to suites and per-site compliance can give several rows per software, and MAX
        // folds them into one. For example, with two suites only the higher SWSUITEID comes back.
        ServiceDeskUtil sutil = ServiceDeskUtil.getInstance();

        //Software List
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn(SOFTWARE_LIST, "SOFTWAREID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn(SOFTWARE_LIST, "SOFTWARENAME")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn(SOFTWARE_LIST, "DESCRIPTION")));

        // COST is selected only when ServiceCatalog is enabled, so readers of the result must not
        // expect that column otherwise.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn(SOFTWARE_LIST, "COST")));
        }

        //Software Manufacturer
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareManufacturer", "NAME")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareManufacturer", "LOGO")));

        //Software Type
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareType", "SOFTWARETYPEID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareType", "SOFTWARETYPE")));

        //Compliance Type
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceType", "COMPLIANCETYPE")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceType", "SWCOMPLIANCETYPEID")));

        //Software Category
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY")));

        //Software Suite
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SuiteSoftwares", "SWSUITEID")));

        // Overall totals from SWComplianceDetails are used only when access is not restricted, no
        // particular site is chosen (null, -1 or 0), and the user is not an SDAdmin on an MSP
        // licence. The same condition is repeated for the joins below and must stay identical
        // there, or the selected columns will name a table that is not joined.
        if (!(ServiceDeskUtil.getInstance().isRestrictedAccess()) && ((selectedSiteId == null || selectedSiteId == -1 || selectedSiteId == 0) && !(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))) {
            //compliance columns from SWComplianceDetails
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "SOFTWAREID")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "INSTALLED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "PURCHASED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "ALLOCATEDTODOWNGRADESW")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "ALLOCATED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "AVAILABLE")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "FREQUENTLYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "RARELYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "OCCASIONALLYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "CALCOUNT")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "SWCOMPLIANCETYPEID")));
        } else {
            //compliance columns from SWComplianceBySite
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "SWCOMPID")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "SITEID")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "SOFTWAREID")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "INSTALLED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "ALLOCATED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "AVAILABLE")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "FREQUENTLYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "RARELYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "OCCASIONALLYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "CALCOUNT")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID")));
        }
        // join the tables
        String baseTableName = "SoftwareList";

        String parentTableName = "SoftwareList";
        String childTableName = "SuiteSoftwares";
        String[] parentTableColumns = {"SOFTWAREID"};
        String[] childTableColumns = {"SUITESOFTWAREID"};
        int joinType = Join.LEFT_JOIN;
        Join j1_ext = new Join(parentTableName, childTableName, parentTableColumns, childTableColumns, joinType);


        sqImpl.addJoin(j1_ext);


        // These Resources join columns are assigned but never passed to any join.
        parentTableName = "SoftwareList";
        childTableName = "Resources";
        String[] parentTableColumn = {"COMPONENTID"};
        String[] childTableColumn = {"RESOURCEID"};

        baseTableName = "SoftwareList";
        childTableName = "SoftwareType";
        parentTableColumns = new String[]{"SOFTWARETYPEID"};
        childTableColumns = new String[]{"SOFTWARETYPEID"};
        joinType = Join.LEFT_JOIN;


        Join j2 = new Join(baseTableName, childTableName, parentTableColumns, childTableColumns, joinType);

        sqImpl.addJoin(j2);

        // join the tables
        baseTableName = "SoftwareList";
        childTableName = "SoftwareCategory";
        parentTableColumns = new String[]{"SOFTWARECATEGORYID"};
        childTableColumns = new String[]{"SOFTWARECATEGORYID"};
        joinType = Join.LEFT_JOIN;


        Join j20 = new Join(baseTableName, childTableName, parentTableColumns, childTableColumns, joinType);

        sqImpl.addJoin(j20);

        // Join for Compliance Details.
        if (!(ServiceDeskUtil.getInstance().isRestrictedAccess()) && ((selectedSiteId == null || selectedSiteId == -1 || selectedSiteId == 0) && !(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))) {
            //join SWComplianceDetails
            Join j6 = new Join("SoftwareList", "SWComplianceDetails", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, Join.LEFT_JOIN);
            sqImpl.addJoin(j6);
            // Compliance type hangs off the chosen compliance table rather than SoftwareList, so
            // it follows the same source as the figures. It is added after j6, which brings that
            // table in.
            Join join7 = new Join("SWComplianceDetails", "SWComplianceType", new String[]{"SWCOMPLIANCETYPEID"}, new String[]{"SWCOMPLIANCETYPEID"}, Join.LEFT_JOIN);
            sqImpl.addJoin(join7);
        } else {
            //join SWComplianceBySite
            Join j6 = new Join("SoftwareList", "SWComplianceBySite", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, Join.LEFT_JOIN);
            sqImpl.addJoin(j6);
            // Same pattern as the branch above, but keyed through the per-site table.
            Join join7 = new Join("SWComplianceBySite", "SWComplianceType", new String[]{"SWCOMPLIANCETYPEID"}, new String[]{"SWCOMPLIANCETYPEID"}, Join.LEFT_JOIN);
            sqImpl.addJoin(join7);
        }
        // join the tables
        baseTableName = "SoftwareList";
        childTableName = "SoftwareManufacturer";
        parentTableColumns = new String[]{"SWMANUFACTURERID"};
        childTableColumns = new String[]{"SWMANUFACTURERID"};
        joinType = Join.LEFT_JOIN;
        Join join8 = new Join(baseTableName, childTableName, parentTableColumns, childTableColumns, joinType);
        sqImpl.addJoin(join8);
        // The site filters below always use SWComplianceBySite. This holds because selectedSiteId
        // values above 0 or equal to -2 fail the SWComplianceDetails condition, and restricted
        // access always fails it, so that table is the one joined.
        criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            if (selectedSiteId != null && selectedSiteId > 0) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), selectedSiteId, QueryConstants.EQUAL);
            } else if (selectedSiteId != null && selectedSiteId == -2) {
                // A value of -2 selects compliance rows whose SITEID is null rather than a
                // specific site.
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, QueryConstants.EQUAL);
            } else if (selectedSiteId != null && selectedSiteId == -1) {
                // Under restricted access, -1 narrows the result to the site restriction criteria
                // supplied by TechSiteMappingUtil. Without restricted access, -1 adds no filter
                // and the overall totals are read instead.
                criteria = SDPAPIUtil.mergeCriteria(criteria, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID"));
            }
        } else {
            // Outside restricted access, null, 0 and -1 leave the site unfiltered.
            if (selectedSiteId != null && selectedSiteId > 0) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), selectedSiteId, QueryConstants.EQUAL);
            } else if (selectedSiteId != null && selectedSiteId == -2) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, QueryConstants.EQUAL);
            }
        }
        sqImpl.setCriteria(criteria);

        // Grouping on SOFTWAREID alone is what makes the MAX wrappers above required for every
        // other selected column.
        groupBy = new ArrayList(1);
        groupBy.add(Column.getColumn(SOFTWARE_LIST, "SOFTWAREID"));
        gbc = new GroupByClause(groupBy);
        sqImpl.setGroupByClause(gbc);

        return sqImpl;
    }


    /**
     * Returns the plain software row with overall compliance from SWComplianceDetails, with no
     * site handling, grouping or aggregation. A software in several suites therefore yields one
     * row per suite.
     */
    private SelectQuery getSoftwareBasicQuery(Long softwareId) throws Exception {
        SelectQuery sqImpl = null;
        Criteria criteria = null;

        sqImpl = new SelectQueryImpl(Table.getTable(SOFTWARE_LIST));

        //Software
        sqImpl.addSelectColumn(Column.getColumn(SOFTWARE_LIST, "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn(SOFTWARE_LIST, "SOFTWARENAME"));
        sqImpl.addSelectColumn(Column.getColumn(SOFTWARE_LIST, "DESCRIPTION"));

        // Same ServiceCatalog rule as in the complete query.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            sqImpl.addSelectColumn(Column.getColumn(SOFTWARE_LIST, "COST"));
        }

        //Software Manufacturer
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "LOGO"));

        //Software Type
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"));

        //Software Category
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"));

        //Software Suite
        sqImpl.addSelectColumn(Column.getColumn("SuiteSoftwares", "SWSUITEID"));

        //Compliance Type
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceType", "COMPLIANCETYPE"));
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceType", "SWCOMPLIANCETYPEID"));

        //Software Compliance Details
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "*"));

        // Join the tables
        Join j1_ext = new Join(SOFTWARE_LIST, "SuiteSoftwares", new String[]{"SOFTWAREID"}, new String[]{"SUITESOFTWAREID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(j1_ext);

        Join j2 = new Join(SOFTWARE_LIST, "SoftwareType", new String[]{"SOFTWARETYPEID"}, new String[]{"SOFTWARETYPEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(j2);

        Join j20 = new Join(SOFTWARE_LIST, "SoftwareCategory", new String[]{"SOFTWARECATEGORYID"}, new String[]{"SOFTWARECATEGORYID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(j20);

        Join join8 = new Join(SOFTWARE_LIST, "SoftwareManufacturer", new String[]{"SWMANUFACTURERID"}, new String[]{"SWMANUFACTURERID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join8);

        // Compliance always comes from SWComplianceDetails here, whatever the access mode. Every
        // join is a left join, so a software with no compliance, type, category, manufacturer or
        // suite still returns a row with nulls in those columns.
        Join swComp = new Join(SOFTWARE_LIST, "SWComplianceDetails", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(swComp);
        // This join must follow swComp because it uses SWComplianceDetails as its parent.
        Join swCompType = new Join("SWComplianceDetails", "SWComplianceType", new String[]{"SWCOMPLIANCETYPEID"}, new String[]{"SWCOMPLIANCETYPEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(swCompType);

        criteria = new Criteria(Column.getColumn(SOFTWARE_LIST, "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        sqImpl.setCriteria(criteria);

        return sqImpl;
    }

    /**
     * Builds the detail map for one software. Availability falls back in order: site or compliance
     * counts, then organization-wide licenses, then downgrade licenses for the site, then for site
     * -2. A -1 count is passed on as -1 rather than as a number.
     */
    public Properties getSoftwareCount (Long SOFTWAREID, Long SITEID) throws Exception {
		SelectQuery sqImpl = getSoftwareCompleteQuery(SOFTWAREID,SITEID);
		DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
		Properties prop = new Properties();
		prop.put("ISREMOTESERVER", CommonAssetUtil.getInstance().isRemoteServer());
		if(!dObj.containsTable("SoftwareList")){
			// The basic query's DataObject replaces the complete one, so every later containsTable
			// check, including SuiteSoftwares and SoftwareType, reads the basic result.
			sqImpl = getSoftwareBasicQuery(SOFTWAREID);
			dObj = DataAccessUtil.getInstance().get(sqImpl);
			prop.put("COMPLIANCETYPE", "Compliant");
			prop.put("INSTALLED", 0l);
			prop.put("INSTALLATIONSCOUNT", 0l);
			Long AVAILABLE = getOrganizationLicenseCount(SOFTWAREID);
			if(AVAILABLE != 0){
				if(AVAILABLE == -1){
					// Overrides the 0 set above, so an organization count of -1 also reports
					// INSTALLATIONSCOUNT as -1.
					prop.put("INSTALLATIONSCOUNT", -1l);
				}
				prop.put("AVAILABLE_COMPANYWIDE_LICENSES",AVAILABLE);
			}else{
				Long AVAILABLE_DOWNGRADE = getDowngradeLicenseCount (SOFTWAREID,SITEID);
				// Here the retry with site -2 needs the role "Resources not in any site" and a
				// site other than -2. The compliance branches below retry without either
				// condition.
				if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && AVAILABLE_DOWNGRADE == 0l && SITEID != -2){
					AVAILABLE_DOWNGRADE = getDowngradeLicenseCount (SOFTWAREID,(long) -2);
				}
				if(AVAILABLE_DOWNGRADE != 0){
					if(AVAILABLE_DOWNGRADE == -1){
						prop.put("AVAILABLE_DOWNGRADE", -1l);
					}else{
						prop.put("AVAILABLE_DOWNGRADE", AVAILABLE_DOWNGRADE);
					}
				}else{
					prop.put("AVAILABLE",0l);
				}
			}
		}else{
			if(dObj.containsTable("SWComplianceType")){
				Row scomp= dObj.getFirstRow("SWComplianceType");
				String compType = (String) scomp.get("COMPLIANCETYPE");
				prop.put("COMPLIANCETYPE", compType == null ? "NA" : compType);
			}
			if(dObj.containsTable("SWComplianceDetails")){
				Row swcomp = dObj.getFirstRow("SWComplianceDetails");
				prop.put("INSTALLED", swcomp.get("INSTALLED"));
				prop.put("INSTALLATIONSCOUNT", swcomp.get("PURCHASED"));
				Long AVAILABLE_DOWNGRADE = 0l;
				// AVAILABLE is unboxed for the comparison, so a null value throws
				// NullPointerException.
				if((Long) swcomp.get("AVAILABLE") != 0l){
					prop.put("AVAILABLE", swcomp.get("AVAILABLE"));
				}else{
					AVAILABLE_DOWNGRADE = getDowngradeLicenseCount (SOFTWAREID,SITEID);
					if(AVAILABLE_DOWNGRADE == 0){
						AVAILABLE_DOWNGRADE = getDowngradeLicenseCount (SOFTWAREID,(long) -2);
					}
					if(AVAILABLE_DOWNGRADE != 0){
						if(AVAILABLE_DOWNGRADE == -1){
							prop.put("AVAILABLE_DOWNGRADE", -1l);
						}else{
							prop.put("AVAILABLE_DOWNGRADE", AVAILABLE_DOWNGRADE);
						}
					}else{
						prop.put("AVAILABLE",0l);
					}
				}
			}else if(dObj.containsTable("SWComplianceBySite") ){
				Row swcomp = dObj.getFirstRow("SWComplianceBySite");
				Long AVAILABLE = 0l;
                // With restricted access, or for an MSP SDAdmin, counts are summed over every
                // matching SWComplianceBySite row instead of taken from the first row.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess() || (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
                    Map data = getSoftwareBasicCount(SOFTWAREID,SITEID);
                    prop.put("INSTALLED", data.get("INSTALLED"));
                    prop.put("INSTALLATIONSCOUNT", data.get("TOTALSITELICENSES"));
                    AVAILABLE = (Long) data.get("AVAILABLE");
                } else {
                    prop.put("INSTALLED", swcomp.get("INSTALLED"));
                    prop.put("INSTALLATIONSCOUNT", swcomp.get("TOTALSITELICENSES"));
                    AVAILABLE = (Long) swcomp.get("AVAILABLE");
                }
				// A zero here also covers the unlimited case, because getSoftwareBasicCount
				// returns AVAILABLE 0 whenever any row is unlimited.
				if(AVAILABLE != 0l){
					prop.put("AVAILABLE",AVAILABLE);
				}else{
					AVAILABLE = getOrganizationLicenseCount(SOFTWAREID);
					if(AVAILABLE != 0){
						if(AVAILABLE == -1){
							prop.put("INSTALLATIONSCOUNT", -1l);
						}
						prop.put("AVAILABLE_COMPANYWIDE_LICENSES",AVAILABLE);
					}else{
						Long AVAILABLE_DOWNGRADE = getDowngradeLicenseCount (SOFTWAREID,SITEID);
						if(AVAILABLE_DOWNGRADE == 0){
							AVAILABLE_DOWNGRADE = getDowngradeLicenseCount (SOFTWAREID,(long) -2);
						}
						if(AVAILABLE_DOWNGRADE != 0){
							if(AVAILABLE_DOWNGRADE == -1){
								prop.put("AVAILABLE_DOWNGRADE", -1l);
							}else{
								prop.put("AVAILABLE_DOWNGRADE", AVAILABLE_DOWNGRADE);
							}
						}else{
							prop.put("AVAILABLE",0l);
						}
					}
				}
			}else{
				prop.put("INSTALLED", 0l);
				prop.put("INSTALLATIONSCOUNT", 0l);
				Long AVAILABLE = getOrganizationLicenseCount(SOFTWAREID);
				if(AVAILABLE != 0){
					if(AVAILABLE == -1){
						prop.put("INSTALLATIONSCOUNT", -1l);
					}
					prop.put("AVAILABLE_COMPANYWIDE_LICENSES",AVAILABLE);
				}else{
					Long AVAILABLE_DOWNGRADE = getDowngradeLicenseCount(SOFTWAREID, SITEID);
					if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && AVAILABLE_DOWNGRADE == 0 && SITEID != -2){
						AVAILABLE_DOWNGRADE = getDowngradeLicenseCount (SOFTWAREID,(long) -2);
					}
					// Zero downgrade licenses is reported as AVAILABLE 0, and any other value as
					// AVAILABLE_DOWNGRADE.
					if(AVAILABLE_DOWNGRADE==0 && AVAILABLE_DOWNGRADE!=-1){
						prop.put("AVAILABLE",0l);
					}else if(AVAILABLE_DOWNGRADE == -1){
						prop.put("AVAILABLE_DOWNGRADE", -1l);
					}else{
						prop.put("AVAILABLE_DOWNGRADE", AVAILABLE_DOWNGRADE);
					}
				}
			}
		}
		prop.put("SOFTWAREID", SOFTWAREID);

		prop.put("ISSUITESOFTWARE", Boolean.FALSE);
		// Suite software lists its components. A non-suite software instead reports the suite it
		// belongs to, if getSuiteSoftwareId finds one.
		if(dObj.containsTable("SuiteSoftwares")){
			prop.put("ISSUITESOFTWARE", Boolean.TRUE);
			prop.put("SUITECOMPONENTSOFTWARES", getSuiteSoftwares(SOFTWAREID).getRows("SoftwareList"));
		} else {
			Long suiteId = getSuiteSoftwareId(SOFTWAREID);
			if(suiteId != null){
				prop.put("ISSUITEMEMBER", Boolean.TRUE);
				prop.put("SUITENAME", getSoftwareName(suiteId));
				prop.put("SUITEID", suiteId);
				prop.put("COMPONENTINSTALLEDCOUNT",getComponentSoftwareInstalledCount(SOFTWAREID,SITEID));
			}
		}
		if(dObj.containsTable("SoftwareList")){
			Row slist = dObj.getFirstRow("SoftwareList");
			prop.put("SOFTWARENAME",(String) slist.get("SOFTWARENAME"));
			if(dObj.containsTable("SoftwareManufacturer")){
			Row manufacturerRow = dObj.getFirstRow("SoftwareManufacturer");
			prop.put("SWMANUFACTURERID",(Long) manufacturerRow.get("SWMANUFACTURERID"));
			prop.put("MANUFACTURERNAME",(String) manufacturerRow.get("NAME"));
			// Properties takes no null: a manufacturer without a logo has no LOGO entry.
			if(manufacturerRow.get("LOGO") != null){
			prop.put("LOGO",(String) manufacturerRow.get("LOGO"));
			}
			}
			String description = (String) slist.get("DESCRIPTION");
			// A missing description is shown as "-".
			if(description == null){
				description = "-";
			}
			prop.put("DESCRIPTION",description);
			// COST is left out when the ServiceCatalog module is off, and for an MSP account
			// manager.
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && !(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))) {
                prop.put("COST",CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double)slist.get("COST")));
            }
		}
		if(dObj.containsTable("SoftwareType")){
			Row stype = dObj.getFirstRow("SoftwareType");
			prop.put("SOFTWARETYPEID", stype.get("SOFTWARETYPEID"));
			prop.put("SOFTWARETYPE", stype.get("SOFTWARETYPE"));
		}
		if(dObj.containsTable("SoftwareCategory")){
			Row scat = dObj.getFirstRow("SoftwareCategory");
			prop.put("SOFTWARECATEGORY", scat.get("SOFTWARECATEGORY"));
			prop.put("SOFTWARECATEGORYID", scat.get("SOFTWARECATEGORYID"));
		}
		
		prop.put("LICENCEDCOUNT", getLicensedInstallationsCount(SOFTWAREID, SITEID));

        prop.put("ISRESTRICTEDACCESS", ServiceDeskUtil.getInstance().isRestrictedAccess());
		return prop;
    }

    /**
     * Sums the SWComplianceBySite rows for the software. A negative TOTALSITELICENSES on any row
     * makes the total -1 and AVAILABLE 0. Example: rows (purchased 5, installed 3, available 2)
     * and (-1, 4, 0) give INSTALLED 7, TOTALSITELICENSES -1, AVAILABLE 0.
     */
    private Map getSoftwareBasicCount(Long softwareId, Long selectedSiteId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "INSTALLED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "AVAILABLE"));
        Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        // a site id of -2 selects the entries that belong to no site
        if (selectedSiteId > 0 || selectedSiteId == -2) {
            criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), selectedSiteId == -2 ? null : selectedSiteId, QueryConstants.EQUAL);
        } else {
            criteria = SDPAPIUtil.mergeCriteria(criteria, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID"));
        }
        sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Boolean isUnlimitedLicenseAvailable = Boolean.FALSE;
        Long purchased = 0l;
        Long installed = 0l;
        Long available = 0l;
        if (dObj.containsTable("SWComplianceBySite")) {
            Row row = null;
            Iterator it = dObj.getRows("SWComplianceBySite");
            while (it.hasNext()) {
                row = (Row) it.next();
                Long purchasedCount = (Long) row.get("TOTALSITELICENSES");
                installed += (Long) row.get("INSTALLED");
                if (purchasedCount < 0l) {
                    isUnlimitedLicenseAvailable = Boolean.TRUE;
                } else {
                    purchased += purchasedCount;
                }
                available += (Long) row.get("AVAILABLE");
            }
            if (isUnlimitedLicenseAvailable) {
                available = 0l;
            }
        }
        Map data = new LinkedHashMap<>();
        data.put("INSTALLED",installed);
        if (isUnlimitedLicenseAvailable) {
            data.put("TOTALSITELICENSES",-1l);
        } else {
            data.put("TOTALSITELICENSES",purchased);
        }
        data.put("AVAILABLE",available);
        return data;
    }

    /**
     * Counts SoftwareInfo rows for the software that have a LICENSEID. A positive site id keeps
     * one site, and -2 keeps rows whose resource has no SITEID. Because the join is LEFT, rows
     * with no matching resource also count under -2.
     */
    public Long getLicensedInstallationsCount(Long softwareId, Long selectedSiteId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.NOT_EQUAL);
        // Under restricted access, -1 applies the permitted-site criteria. Null or any other
        // non-positive value adds the join but no site filter.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            sql.addJoin(new Join("SoftwareInfo", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
            if (selectedSiteId != null && selectedSiteId > 0) {
                criteria = criteria.and(Column.getColumn("Resources", "SITEID"), selectedSiteId, QueryConstants.EQUAL);
            } else if (selectedSiteId != null && selectedSiteId == -2) {
                criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL);
            } else if (selectedSiteId != null && selectedSiteId == -1) {
                criteria = SDPAPIUtil.mergeCriteria(criteria, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("Resources", "SITEID"));
            }
        } else {
            // Without restricted access, null or -1 adds no join, so all sites are counted.
            if (selectedSiteId != null && selectedSiteId > 0) {
                sql.addJoin(new Join("SoftwareInfo", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                criteria = criteria.and(Column.getColumn("Resources", "SITEID"), selectedSiteId, QueryConstants.EQUAL);
            } else if (selectedSiteId != null && selectedSiteId == -2) {
                sql.addJoin(new Join("SoftwareInfo", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL);
            }
        }
        sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj.containsTable("SoftwareInfo")){
            return new Long(dObj.size("SoftwareInfo"));
        }
        return 0l;
    }

    /**
     * Returns one SOFTWAREID per licensed SoftwareInfo row of the component, so a software with
     * several licensed installations appears several times. The LICENSEID condition drops
     * components with no SoftwareInfo row despite the LEFT joins.
     */
    public ArrayList getLicensedSoftwares (Long COMPONENTID) throws Exception {
		ArrayList list = new ArrayList();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware","COMPONENTID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREID"));

		String[] swId = {"SOFTWAREID"};
		Join sgm = new Join("ComponentDefinitionSoftware","SoftwareList",swId,swId,Join.LEFT_JOIN);
		sql.addJoin(sgm);
		Join sinf = new Join("SoftwareList","SoftwareInfo",swId,swId,Join.LEFT_JOIN);
		sql.addJoin(sinf);
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo","LICENSEID"),null,QueryConstants.NOT_EQUAL);
		cri = cri.and(Column.getColumn("ComponentDefinitionSoftware","COMPONENTID"),COMPONENTID,QueryConstants.EQUAL);
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj.containsTable("SoftwareInfo")){
			Iterator it = dObj.getRows("SoftwareInfo");
			while(it.hasNext()){
				Row row = (Row) it.next();
				list.add((Long) row.get("SOFTWAREID"));
			}
		}
		return list;
    }

	public Properties getCALInformation(Long softwareId, Long selectedSiteId) throws Exception {
		// Passes null as the third argument of the three-argument overload.
		return getCALInformation(softwareId, selectedSiteId, null);
	}

    /**
     * To get the current CAL details for the given software Id
     * 
     * @param : softwareId The software whose current CAL details is calculated
     * @param : selectedSiteId Details will be returned only in the selected site
     * @param : licenseId The particular license whose details has to be calculated
     * @return : the calculated CAL details in a properties object: purchased and installed CAL counts, the license
     *         option (ex : Per Processor), the component id and the manufacturer id
     */
    public Properties getCALInformation(Long softwareId, Long selectedSiteId, Long licenseId) throws Exception {
        Properties prop = new Properties();

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));

        String[] base = { "COMPONENTID" };
        String[] refer = { "COMPONENTID" };
        Join j0 = new Join("ComponentDefinitionSoftware", "Resources", base, refer, Join.LEFT_JOIN);
        sqImpl.addJoin(j0);

        String[] resId = { "RESOURCEID" };
        Join j_swLicense = new Join("Resources", "SoftwareLicenses", resId, resId, Join.LEFT_JOIN);
        sqImpl.addJoin(j_swLicense);

        String[] licenseTypeId = { "LICENSETYPEID" };
        Join swLicenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, Join.LEFT_JOIN);
        sqImpl.addJoin(swLicenseType);

        String[] trackId = { "TRACKBYID" };
        Join swLicenseTrack = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackId, trackId, Join.LEFT_JOIN);
        sqImpl.addJoin(swLicenseTrack);

        String[] licId = { "LICENSEID" };
        Join cal = new Join("SoftwareLicenses", "ClientAccessLicense", resId, licId, Join.LEFT_JOIN);
        sqImpl.addJoin(cal);

        String[] swLicOptions = { "LICENSEOPTIONID" };
        Join swlicop = new Join("SoftwareLicenses", "SoftwareLicenseOptions", swLicOptions, swLicOptions, Join.LEFT_JOIN);
        sqImpl.addJoin(swlicop);

        Join organ = new Join("SoftwareLicenses", "OrganizationLicenses", resId, resId, Join.LEFT_JOIN);
        sqImpl.addJoin(organ);

        String[] swIds = { "SOFTWAREID" };
        Join slist = new Join("ComponentDefinitionSoftware", "SoftwareList", swIds, swIds, Join.LEFT_JOIN);
        sqImpl.addJoin(slist);

        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId,
        QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", QueryConstants.EQUAL);

        if (licenseId != null) {
            criteria = criteria.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL);
        }

        // site based filter
        sqImpl.setCriteria(criteria);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            // With restricted access, rows are first limited to the current user's sites, and then
            // further to the selected site if one is given.
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
            if (selectedSiteId != null && selectedSiteId > 0L) {
                ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, selectedSiteId);
            } else if (selectedSiteId != null && selectedSiteId == -2L) {
                criteria = sqImpl.getCriteria();
                criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL);
                sqImpl.setCriteria(criteria);
            }
        } else {
            if (selectedSiteId != null && selectedSiteId > 0L) {
                ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, selectedSiteId);
            } else if (selectedSiteId != null && selectedSiteId == -2L) {
                criteria = sqImpl.getCriteria();
                criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL);
                sqImpl.setCriteria(criteria);
            }
        }
        criteria = sqImpl.getCriteria();
        Criteria swcri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId,
        QueryConstants.EQUAL);
        if (licenseId != null) {
            swcri = swcri.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL);
        } else {
            swcri = swcri.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, QueryConstants.NOT_EQUAL);
        }
        swcri = swcri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", QueryConstants.EQUAL);
        // The OR makes organization-wide licenses match even when they fall outside the site
        // filter built above. Without a license id, the second branch needs an
        // OrganizationLicenses row; with one, it matches that license regardless of site.
        criteria = criteria.or(swcri);
        sqImpl.setCriteria(criteria);
        List list = new ArrayList(3);

        list.add(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"));
        // Grouping by license option only when no license is given yields one row per option and
        // CAL license. With a license id, all rows of that license collapse per CAL license.
        if (licenseId == null) {
            list.add(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
        }
        list.add(Column.getColumn("ClientAccessLicense", "LICENSEID"));

        GroupByClause gbc = new GroupByClause(list);
        sqImpl.setGroupByClause(gbc);

        Column cc = Column.getColumn("SoftwareLicenses", "RESOURCEID");
        cc = cc.maximum();
        // Each aggregate gets its original column name, alias and table alias so the DataObject
        // files the result under the real table and column. The reads below use
        // dObject.getRows("ClientAccessLicense") and row.get("NOOFCAL"), and rely on those names.
        cc.setColumnName("RESOURCEID");
        cc.setColumnAlias("RESOURCEID");
        cc.setTableAlias("SoftwareLicenses");
        sqImpl.addSelectColumn(cc);

        cc = Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID");
        cc = cc.maximum();
        cc.setColumnName("LICENSEOPTIONID");
        cc.setColumnAlias("LICENSEOPTIONID");
        cc.setTableAlias("SoftwareLicenseOptions");
        sqImpl.addSelectColumn(cc);

        Column c = Column.getColumn("ClientAccessLicense", "NOOFCAL");
        c = c.summation();
        c.setColumnName("NOOFCAL");
        c.setColumnAlias("NOOFCAL");
        c.setTableAlias("ClientAccessLicense");
        sqImpl.addSelectColumn(c);
        c = Column.getColumn("ClientAccessLicense", "LICENSEID");
        c = c.maximum();
        c.setColumnName("LICENSEID");
        c.setColumnAlias("LICENSEID");
        c.setTableAlias("ClientAccessLicense");
        sqImpl.addSelectColumn(c);
        c = new Column("SoftwareLicenseOptions", "OPTIONNAME").maximum();
        c.setColumnAlias("OPTIONNAME");
        c.setTableAlias("SoftwareLicenseOptions");
        c.setColumnName("OPTIONNAME");
        sqImpl.addSelectColumn(c);

        c = new Column("ComponentDefinitionSoftware", "COMPONENTID").maximum();
        c.setColumnAlias("COMPONENTID");
        c.setTableAlias("ComponentDefinitionSoftware");
        c.setColumnName("COMPONENTID");
        sqImpl.addSelectColumn(c);

        c = new Column("SoftwareList", "SOFTWAREID").maximum();
        c.setColumnName("SOFTWAREID");
        c.setColumnAlias("SOFTWAREID");
        c.setTableAlias("SoftwareList");
        sqImpl.addSelectColumn(c);
        c = new Column("SoftwareList", "SWMANUFACTURERID").maximum();
        c.setColumnName("SWMANUFACTURERID");
        c.setColumnAlias("SWMANUFACTURERID");
        c.setTableAlias("SoftwareList");
        sqImpl.addSelectColumn(c);

        DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
        Row row = null;
        ArrayList licIds = new ArrayList();
        if (dObject.containsTable("ClientAccessLicense")) {
            Long purchasedCAL = new Long(0);
            Iterator it = dObject.getRows("ClientAccessLicense");
            while (it.hasNext()) {
                row = (Row) it.next();
                licIds.add(row.get("LICENSEID"));
                // A CAL license with no NOOFCAL counts as one seat. For example, grouped rows with
                // 10, null and 5 give PURCHASEDCAL 16.
                if (row != null && row.get("NOOFCAL") != null) {
                    purchasedCAL = purchasedCAL + (Long) row.get("NOOFCAL");
                } else {
                    purchasedCAL++;
                }
            }
            // PURCHASEDCAL is set only when ClientAccessLicense rows came back, so callers must
            // allow for it being absent. INSTALLEDCAL, ISPERPROCESSOR and the other flags follow
            // different rules.
            prop.put("PURCHASEDCAL", purchasedCAL);
        }
        // Defaults to false, and stays false when no license option rows are returned.
        prop.put("ISPERPROCESSOR", Boolean.FALSE);

        if (dObject.containsTable("SoftwareLicenseOptions")) {
            row = dObject.getFirstRow("SoftwareLicenseOptions");
            if (row != null && row.get("OPTIONNAME") != null) {
                prop.put("LICENSEOPTIONID", row.get("LICENSEOPTIONID"));
                prop.put("LICENSEOPTION", row.get("OPTIONNAME"));
                // ISPERPROCESSOR becomes true if any returned license option is named "Per
                // Processor", not only the first row.
                Criteria tempCri = new Criteria(Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME"), "Per Processor",
                QueryConstants.EQUAL);
                if (dObject.getRow("SoftwareLicenseOptions", tempCri) != null) {
                    prop.put("ISPERPROCESSOR", Boolean.TRUE);
                }
            } else {
                // "-" marks licenses whose first option row has no name. LICENSEOPTIONID is then
                // left unset.
                prop.put("LICENSEOPTION", "-");
            }
        }
        if (dObject.containsTable("ComponentDefinitionSoftware")) {
            row = dObject.getFirstRow("ComponentDefinitionSoftware");
            if (row != null && row.get("COMPONENTID") != null) {
                prop.put("COMPONENTID", row.get("COMPONENTID"));
            } else {
                // A missing component id is reported as 0 rather than left out.
                prop.put("COMPONENTID", new Long(0));
            }
        }
        if (dObject.containsTable("SoftwareList")) {
            row = dObject.getFirstRow("SoftwareList");
            if (row != null) {
                prop.put("SWMANUFACTURERID", row.get("SWMANUFACTURERID"));
            }
        }

        Integer installedCount = new Integer(0);
        // The usage count runs only when at least one license id was collected, so an IN query
        // with an empty list is never issued. With none, INSTALLEDCAL stays 0.
        if (licIds.size() > 0) {
            // we shud find the no.of installations
            sqImpl = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
            c = Column.getColumn("CALUsageInfo", "USAGEINFOID");
            // This counts usage rows across all collected licenses. Reading the count back under
            // the USAGEINFOID name depends on the alias set just below.
            c = c.count();
            c.setColumnName("USAGEINFOID");
            c.setColumnAlias("USAGEINFOID");
            c.setTableAlias("CALUsageInfo");
            sqImpl.addSelectColumn(c);

            criteria = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licIds.toArray(), QueryConstants.IN);
            sqImpl.setCriteria(criteria);
            dObject = DataAccessUtil.getInstance().get(sqImpl);
            if (dObject.containsTable("CALUsageInfo")) {
                row = dObject.getFirstRow("CALUsageInfo");
                if (row != null && row.get("USAGEINFOID") != null) {
                    installedCount = (Integer) row.get("USAGEINFOID");
                }
            }

        }
        prop.put("INSTALLEDCAL", installedCount);
        return prop;

    }

    // get the SQ for Software
    public SelectQuery getSoftwareSelectQuery(Long swTypeId, String searchString, Long swComplianceType, Long site, Long swManufacturer) throws Exception {
        Table tb = Table.getTable("SoftwareList");
        SelectQuery sqImpl = new SelectQueryImpl(tb);

        // Returns rows 1 to 25 only. Callers needing other pages must reset the range.
        Range range = new Range(1, 25);
        sqImpl.setRange(range);

        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME", "Software"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME", "Manufacturer"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE", "Type"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY", "Category"));
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceType", "COMPLIANCETYPE", "ComplianceType"));

        String[] baseTableColumns = null;
        // Per-site compliance figures (SWComplianceBySite) are used when a site other than -1 is
        // given or access is restricted. Otherwise the overall SWComplianceDetails figures are
        // used. Both branches expose the same column aliases, so callers read Purchased, Installed
        // and so on the same way.
        if ((site != null && (site != null && site != -1)) || ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            String[] softwareId = { "SOFTWAREID" };
            Join j8 = new Join("SoftwareList", "SWComplianceBySite", softwareId, softwareId, Join.LEFT_JOIN);
            sqImpl.addJoin(j8);

            baseTableColumns = new String[] { "SWCOMPLIANCETYPEID" };
            Join j6 = new Join("SWComplianceBySite", "SWComplianceType", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
            sqImpl.addJoin(j6);

            sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES", "Purchased"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "INSTALLED", "Installed"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "ALLOCATED", "Allocated"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "AVAILABLE", "Available"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "FREQUENTLYUSED", "FrequentlyUsed"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "OCCASIONALLYUSED", "OccasionallyUsed"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "RARELYUSED", "RarelyUsed"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW", "AllocatedToOtherSW"));
        } else {
            String[] softwareId = { "SOFTWAREID" };
            Join j8 = new Join("SoftwareList", "SWComplianceDetails", softwareId, softwareId, Join.LEFT_JOIN);
            sqImpl.addJoin(j8);

            baseTableColumns = new String[] { "SWCOMPLIANCETYPEID" };
            Join j6 = new Join("SWComplianceDetails", "SWComplianceType", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
            sqImpl.addJoin(j6);

            sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "PURCHASED", "Purchased"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "INSTALLED", "Installed"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "ALLOCATED", "Allocated"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "AVAILABLE", "Available"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "FREQUENTLYUSED", "FrequentlyUsed"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "OCCASIONALLYUSED", "OccasionallyUsed"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "RARELYUSED", "RarelyUsed"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "ALLOCATEDTODOWNGRADESW", "AllocatedToOtherSW"));
        }

        baseTableColumns = new String[] { "SOFTWARETYPEID" };
        // Sorted by software name, ascending.
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME", "Software"), true));

        Join j2 = new Join("SoftwareList", "SoftwareType", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(j2);

        baseTableColumns = new String[] { "SOFTWARECATEGORYID" };
        Join j4 = new Join("SoftwareList", "SoftwareCategory", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(j4);

        String[] mfgId = { "SWMANUFACTURERID" };
        Join j7 = new Join("SoftwareList", "SoftwareManufacturer", mfgId, mfgId, Join.LEFT_JOIN);
        sqImpl.addJoin(j7);

        Criteria criteria = null;

        if (swTypeId != null) {
            criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), swTypeId, QueryConstants.EQUAL);
        }
        if (searchString != null) {
            // The name is matched anywhere in SOFTWARENAME, using "*" wildcards on both sides.
            Criteria searchCriteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), "*" + searchString + "*", QueryConstants.LIKE, false);
            criteria = criteria != null ? criteria.and(searchCriteria) : searchCriteria;
        }

        if (swManufacturer != null && swManufacturer > 0L) {
            if (criteria != null) {
                criteria = criteria.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, QueryConstants.EQUAL);
            } else {
                criteria = new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, QueryConstants.EQUAL);
            }
        }
        // Restricted users see only rows for sites they are mapped to. This relies on
        // SWComplianceBySite having been joined, which the restricted-access check above
        // guarantees.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            Criteria siteRestrictedCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID");
            criteria = SDPAPIUtil.mergeCriteria(criteria, siteRestrictedCriteria);
        }
        // Only a positive site id filters by site. Other negative values still use the per-site
        // table from the join choice above but add no SITEID condition.
        if (site != null && site > 0L) {
            if (criteria != null) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), site, QueryConstants.EQUAL);
            } else {
                criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), site, QueryConstants.EQUAL);
            }
            // The compliance type filter must target whichever compliance table was joined above.
            // Here that is SWComplianceBySite; in the last branch it is SWComplianceDetails.
            if (swComplianceType != null) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), swComplianceType, QueryConstants.EQUAL);
            }
        } else if ((ServiceDeskUtil.getInstance().isRestrictedAccess()) && (swComplianceType != null)) {
            criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), swComplianceType, QueryConstants.EQUAL);
        } else if (swComplianceType != null) {
            Criteria complianceCriteria = new Criteria(Column.getColumn("SWComplianceDetails", "SWCOMPLIANCETYPEID"), swComplianceType, QueryConstants.EQUAL);
            criteria = criteria != null ? criteria.and(complianceCriteria) : complianceCriteria;
        }
        sqImpl.setCriteria(criteria);

        return sqImpl;
    }

    /**
     * Adds a manufacturer filter to the base agreement query. mfgId must be a decimal number
     * string, otherwise new Long throws NumberFormatException. A null mfgId returns the base query
     * unchanged.
     */
    public SelectQuery getAllAgreements(Long softwareId, Long expirein, String mfgId) throws Exception {
        SelectQuery agreementQuery = getAllAgreements(softwareId, expirein);
        if (mfgId != null) {
            Criteria agreementCriteria = agreementQuery.getCriteria();
            // The base query may carry no criteria, so the manufacturer condition either starts a
            // new criteria or is ANDed onto the existing one.
            if (agreementCriteria == null) {
                agreementCriteria = new Criteria(new Column("LicenseAgreement", "SWMANUFACTURERID"), new Long(mfgId), QueryConstants.EQUAL);
            } else {
                agreementCriteria = agreementCriteria.and(new Criteria(new Column("LicenseAgreement", "SWMANUFACTURERID"), new Long(mfgId), QueryConstants.EQUAL));
            }
            agreementQuery.setCriteria(agreementCriteria);
        }
        return agreementQuery;
    }

    /**
     * Returns software categories as id/name pairs sorted by name, with the id as a string. The
     * list is cached under "SWCategoryList" against the SoftwareCategory table.
     */
    public ArrayList getAllSWCategory() throws Exception {
        ArrayList list = new ArrayList();
        List tableNames = new ArrayList();
        tableNames.add("SoftwareCategory");
        list = (ArrayList) CacheManager.getCacheRepository().getFromCache("SWCategoryList", tableNames, true);
        if (list != null) {
            return list;
        }
        list = new ArrayList();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareCategory"));
        sql.addSelectColumn(Column.getColumn("SoftwareCategory", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"), true));
        DataObject swCategoryDo = DataAccessUtil.getInstance().get(sql);
        if (swCategoryDo.containsTable("SoftwareCategory")) {
            Iterator it = swCategoryDo.getRows("SoftwareCategory");
            while (it.hasNext()) {
                CommonListForm clf = new CommonListForm();
                Row swCategoryRow = (Row) it.next();
                Long swCategoryId = (Long) swCategoryRow.get("SOFTWARECATEGORYID");
                String swCategory = (String) swCategoryRow.get("SOFTWARECATEGORY");
                clf = new CommonListForm();
                clf.setId(swCategoryId.toString());
                clf.setName(swCategory);
                list.add(clf);
            }
            // The list is cached only when the table returned rows. An empty result is therefore
            // queried again on every call.
            CacheManager.getCacheRepository().addToCache("SWCategoryList", list, tableNames);
        }
        return list;
    }

    /**
     * Returns software types as id/name pairs sorted by name, cached under "SWTypeList" against
     * the SoftwareType table. As with categories, an empty result is not cached.
     */
    public ArrayList getAllSWType() throws Exception {
        ArrayList list = new ArrayList();
        List tableNames = new ArrayList();
        tableNames.add("SoftwareType");
        list = (ArrayList) CacheManager.getCacheRepository().getFromCache("SWTypeList", tableNames, true);
        if (list != null) {
            return list;
        }
        list = new ArrayList();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareType"));
        sql.addSelectColumn(Column.getColumn("SoftwareType", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"), true));
        DataObject swTypeDo = DataAccessUtil.getInstance().get(sql);
        if (swTypeDo.containsTable("SoftwareType")) {
            Iterator it = swTypeDo.getRows("SoftwareType");
            while (it.hasNext()) {
                CommonListForm clf = new CommonListForm();
                Row swTypeRow = (Row) it.next();
                Long swTypeId = (Long) swTypeRow.get("SOFTWARETYPEID");
                String swType = (String) swTypeRow.get("SOFTWARETYPE");
                clf = new CommonListForm();
                clf.setId(swTypeId.toString());
                clf.setName(swType);
                list.add(clf);
            }
            CacheManager.getCacheRepository().addToCache("SWTypeList", list, tableNames);
        }
        return list;
    }

    
    public void updateSWLicenseType(Long softwareId, Long manufacturerId)throws Exception
    {
      // Collects every license of the software's installed components, with the license's current
      // type and option, so each one can be moved to a type owned by manufacturerId.
      SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        String[] compIds = {"COMPONENTID"};
        Join join1 = new Join("ComponentDefinitionSoftware","Resources",compIds,compIds,Join.LEFT_JOIN);
        sql.addJoin(join1);
        
        String[] resIds = {"RESOURCEID"};
        Join join2 = new Join("Resources","SoftwareLicenses",resIds,resIds,Join.LEFT_JOIN);
        sql.addJoin(join2);
        
        String[] swLicType = {"LICENSETYPEID"};
        Join join3 = new Join("SoftwareLicenses","SoftwareLicenseTypes",swLicType,swLicType,Join.LEFT_JOIN);
        sql.addJoin(join3);
        
        String[] swLicOption = {"LICENSEOPTIONID"};
        Join join4 = new Join("SoftwareLicenses","SoftwareLicenseOptions",swLicOption,swLicOption,Join.LEFT_JOIN);
        sql.addJoin(join4);
        
        Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"),softwareId,QueryConstants.EQUAL);
        sql.setCriteria(cri);
        
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSETYPEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes","*"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions","LICENSEOPTIONID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions","OPTIONNAME"));
        
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // With no matching licenses the result has no SoftwareLicenses table and nothing is
        // changed.
        if(dObj.containsTable("SoftwareLicenses"))
        {
            // Loaded once and reused for every license row rather than queried per license.
            DataObject mfgLicenseTypes = DataAccessUtil.getInstance().get("SoftwareLicenseTypes",new Criteria(Column.getColumn("SoftwareLicenseTypes","SWMANUFACTURERID"),manufacturerId,QueryConstants.EQUAL));
            Row row = null;
            Iterator it = dObj.getRows("SoftwareLicenses");
            while(it.hasNext())
            {
                row = (Row) it.next();
                // A null id means no usable target type was found, and that license keeps its
                // current type and option.
                Long licenseTypeId = getLicenseTypeId((Long)row.get("LICENSETYPEID"),manufacturerId,mfgLicenseTypes,dObj);
                if(licenseTypeId != null)
                {
                    // This must run before updateLicenseOption, whose update only matches rows
                    // whose LICENSETYPEID already equals the new type id.
                    updateLicenseType((Long)row.get("RESOURCEID"),licenseTypeId);
                    updateLicenseOption((Long)row.get("RESOURCEID"),(Long)row.get("LICENSEOPTIONID"),licenseTypeId,dObj);
                }
            }
        }
    }

    
    /**
     * Maps a license's current type to an equivalent type for the manufacturer. Returns null when
     * the old type is not in allLicenseDetails, or when it is a shared type with no
     * manufacturer-less match.
     */
    private Long getLicenseTypeId(Long licenseTypeId, Long manufacturerId,DataObject mfgLicenseTypes,DataObject allLicenseDetails)throws Exception
    {
        Long typeId = null;
        Row row = allLicenseDetails.getRow("SoftwareLicenseTypes",new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID"),licenseTypeId,QueryConstants.EQUAL));
        // If the manufacturer already owns any types, a type counts as equivalent only when all
        // nine compared attributes match; otherwise a copy is created under the manufacturer.
        if(mfgLicenseTypes != null && mfgLicenseTypes.containsTable("SoftwareLicenseTypes"))
        {
            // The name is compared on LICENSETYPE; DISPLAYNAME is copied on creation but never
            // compared.
            if(row != null)
            {
                Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"),(String)row.get("LICENSETYPE"),QueryConstants.EQUAL,false);
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes","TRACKBYID"),(Long)row.get("TRACKBYID"),QueryConstants.EQUAL);
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes","INSTALLATIONTYPEID"),(Long)row.get("INSTALLATIONTYPEID"),QueryConstants.EQUAL);
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes","USERACCESSTYPEID"),(Long)row.get("USERACCESSTYPEID"),QueryConstants.EQUAL);
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISPERPETUAL"),(Boolean)row.get("ISPERPETUAL"),QueryConstants.EQUAL);
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISFREELICENSE"),(Boolean)row.get("ISFREELICENSE"),QueryConstants.EQUAL);
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISFREESUPPORT"),(Boolean)row.get("ISFREESUPPORT"),QueryConstants.EQUAL);
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISCOMPANYWIDE"),(Boolean)row.get("ISCOMPANYWIDE"),QueryConstants.EQUAL);
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISNODELOCKED"),(Boolean)row.get("ISNODELOCKED"),QueryConstants.EQUAL);
                Row liceneTypeRow = mfgLicenseTypes.getRow("SoftwareLicenseTypes",cri);
                if(liceneTypeRow != null)
                {
                    typeId = (Long)liceneTypeRow.get("LICENSETYPEID");
                }
                else //Need to add new License type for this manufacturer with data taken from 'row'
                {
                    typeId = addLicenseType(row, manufacturerId);
                }
            }
        }
        else
        {
            // The manufacturer owns no types yet. Custom types, those with CREATEDBY set, are
            // copied to the manufacturer, while built-in ones are matched against types that have
            // no manufacturer.
            if(row != null)
            {
                if(row.get("CREATEDBY") != null)//Need to add new custom license type
                {
                   typeId = addLicenseType(row,manufacturerId); 
                }
                else //Need to check is it common to all manufacturer.
                {
                   Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"),(String)row.get("LICENSETYPE"),QueryConstants.EQUAL,false);
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","TRACKBYID"),(Long)row.get("TRACKBYID"),QueryConstants.EQUAL);
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","INSTALLATIONTYPEID"),(Long)row.get("INSTALLATIONTYPEID"),QueryConstants.EQUAL);
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","USERACCESSTYPEID"),(Long)row.get("USERACCESSTYPEID"),QueryConstants.EQUAL);
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISPERPETUAL"),(Boolean)row.get("ISPERPETUAL"),QueryConstants.EQUAL);
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISFREELICENSE"),(Boolean)row.get("ISFREELICENSE"),QueryConstants.EQUAL);
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISFREESUPPORT"),(Boolean)row.get("ISFREESUPPORT"),QueryConstants.EQUAL);
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISCOMPANYWIDE"),(Boolean)row.get("ISCOMPANYWIDE"),QueryConstants.EQUAL);
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISNODELOCKED"),(Boolean)row.get("ISNODELOCKED"),QueryConstants.EQUAL);
                   // Only types with no manufacturer are eligible here. If several match, the
                   // first row returned is used.
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","SWMANUFACTURERID"),null,QueryConstants.EQUAL);
                   DataObject tmpObj = DataAccessUtil.getInstance().get("SoftwareLicenseTypes",cri);
                   if(tmpObj != null && tmpObj.containsTable("SoftwareLicenseTypes"))
                   {
                       typeId = (Long)tmpObj.getFirstRow("SoftwareLicenseTypes").get("LICENSETYPEID");
                   }
                }
            }
        }
        return typeId;
    }

    
    /**
     * Copies the attributes of row into a new type owned by manufacturerId and returns the
     * generated LICENSETYPEID.
     */
    private Long addLicenseType(Row row, Long manufacturerId)throws Exception
    {
        try{
            DataObject ltypeObj = ResourcesUtil.getInstance().constructDataObject();
            Row newRow = new Row("SoftwareLicenseTypes");
            newRow.set("LICENSETYPE",row.get("LICENSETYPE"));
            newRow.set("DISPLAYNAME",row.get("DISPLAYNAME"));
            newRow.set("SWMANUFACTURERID",manufacturerId);
            newRow.set("TRACKBYID",row.get("TRACKBYID"));
            newRow.set("INSTALLATIONTYPEID",row.get("INSTALLATIONTYPEID"));
            newRow.set("USERACCESSTYPEID",row.get("USERACCESSTYPEID"));
            newRow.set("CREATEDBY",row.get("CREATEDBY"));
            newRow.set("ISPERPETUAL",row.get("ISPERPETUAL"));
            newRow.set("ISFREELICENSE",row.get("ISFREELICENSE"));
            newRow.set("ISFREESUPPORT",row.get("ISFREESUPPORT"));
            newRow.set("ISCOMPANYWIDE",row.get("ISCOMPANYWIDE"));
            newRow.set("ISNODELOCKED",row.get("ISNODELOCKED"));
            ltypeObj.addRow(newRow);
            ltypeObj = ResourcesUtil.getInstance().add(ltypeObj);
            return (Long)ltypeObj.getFirstRow("SoftwareLicenseTypes").get("LICENSETYPEID");
        }catch(DataAccessException dae)
        {
          // Error code 1001 is turned into a message asking the user to remove the conflicting
          // custom types. Every other data access error is rethrown unchanged.
          if(dae.getErrorCode() == 1001)
          {
                throw new Exception("Same set of conflicted custom license type(s) is exists for the manufacturer '" + 
                        getSoftwareManufacturerName(manufacturerId) +"'.\nSo Kindly remove the newly created Custom License Type(s) for the manufacturer '" +
                        getSoftwareManufacturerName(manufacturerId) + "' and then try again.");    
          }
          else
          {
            throw dae;
          }
        }
    }

  
     
    /**
     * Moves every SoftwareLicenses row of this resource to the new type, whatever its old type
     * was.
     */
    private void updateLicenseType(Long resourceId,Long licenseTypeId)throws Exception
    {
        UpdateQuery uquery = new UpdateQueryImpl("SoftwareLicenses");
        Criteria cri = new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),resourceId,QueryConstants.EQUAL);
        uquery.setCriteria(cri);
        uquery.setUpdateColumn("LICENSETYPEID",licenseTypeId);
        ResourcesUtil.getInstance().update(uquery);
    }

    
    /**
     * Carries the option over by name. If the new type has an option with the same OPTIONNAME it
     * is reused; otherwise one is created under the new type. A license whose option id is not in
     * allLicenseOptions is left as is.
     */
    private void updateLicenseOption(Long resourceId,Long licenseOptionId,Long licenseTypeId, DataObject allLicenseOptions)throws Exception
    {
        Row row = allLicenseOptions.getRow("SoftwareLicenseOptions",new Criteria(Column.getColumn("SoftwareLicenseOptions","LICENSEOPTIONID"),licenseOptionId,QueryConstants.EQUAL));
        if(row != null)
        {
            String optionName = (String)row.get("OPTIONNAME");
            Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions","OPTIONNAME"),optionName,QueryConstants.EQUAL,false);
            cri = cri.and(Column.getColumn("SoftwareLicenseOptions","LICENSETYPEID"),licenseTypeId,QueryConstants.EQUAL);
            DataObject dObj = DataAccessUtil.getInstance().get("SoftwareLicenseOptions",cri);
            Long newOptionId = null;
            if(dObj != null && dObj.containsTable("SoftwareLicenseOptions")){
                newOptionId = (Long)dObj.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
            }
            else{
                Row myrow = new Row("SoftwareLicenseOptions");
                myrow.set("LICENSETYPEID",licenseTypeId);
                myrow.set("OPTIONNAME",optionName);
                DataObject swLicOption = ResourcesUtil.getInstance().constructDataObject();
                swLicOption.addRow(myrow);
                swLicOption = ResourcesUtil.getInstance().add(swLicOption);
                newOptionId = (Long)swLicOption.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
            }
            if(newOptionId != null){
                UpdateQuery uquery = new UpdateQueryImpl("SoftwareLicenses");
                cri = new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),resourceId,QueryConstants.EQUAL);
                // Matching on the new type id limits this update to rows already moved by
                // updateLicenseType.
                cri = cri.and(Column.getColumn("SoftwareLicenses","LICENSETYPEID"),licenseTypeId,QueryConstants.EQUAL);
                uquery.setCriteria(cri);
                uquery.setUpdateColumn("LICENSEOPTIONID",newOptionId);
                ResourcesUtil.getInstance().update(uquery);
            }
        }
    }

    
    /**
     * Single-suite form that passes no rule id, so softwareIds[0] is treated as the suite.
     */
    public SelectQuery getSuiteInstallations(Long suiteSoftwareId, Long siteId) throws Exception
    {
    	return getSuiteInstallations(new Long[]{suiteSoftwareId},siteId,null);
    }

    
    /**
     * Returns null, not an empty array, when no workstation qualifies.
     */
    public Long[] getSuiteInstallationIds(Long[] softwareIds, Long siteId, Long suiteRuleId) throws Exception
    {
    	SelectQuery sql = getSuiteInstallations(softwareIds,siteId,suiteRuleId);
    	DataObject dObj = DataAccessUtil.getInstance().get(sql);
    	Long[] workstationIds = null;
    	if(dObj.containsTable("SystemInfo"))
    	{
    		workstationIds = new Long[dObj.size("SystemInfo")];
    		int index = 0;
    		Iterator it = dObj.getRows("SystemInfo");
    		while(it.hasNext())
    		{
    			workstationIds[index++] = (Long)((Row)(it.next())).get("WORKSTATIONID");
    		}
    	}
    	return workstationIds;
    }

    
    /**
     * Builds a per-workstation query counting installations that are neither licensed nor already
     * marked as suite installations. With no rule id, or exactly one id, softwareIds[0] is the
     * suite and its members come from SuiteSoftwares. Otherwise softwareIds are member software
     * ids matched directly. In the suite form an empty array fails on softwareIds[0].
     */
    public SelectQuery getSuiteInstallations(Long[] softwareIds,Long siteId,Long suiteRuleId) throws Exception
    {
    	String tableName = "SoftwareList";
    	// The same mode test is repeated below for the joins and criteria, so all three must
    	// change together.
    	if(suiteRuleId == null || softwareIds.length == 1)
    	{
    		tableName = "SuiteSoftwares";
    	}
    	
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        String[] swId = {"SOFTWAREID"};
        
        if(suiteRuleId == null || softwareIds.length == 1)
        {
        	Join join = new Join("SuiteSoftwares","SoftwareList",swId,swId,Join.LEFT_JOIN);
        	sql.addJoin(join);
        }
        
        Join join2 = new Join("SoftwareList","SoftwareInfo",swId,swId,Join.LEFT_JOIN);
        sql.addJoin(join2);
        
        String[] wsId = {"WORKSTATIONID"};
        Join join3 = new Join("SoftwareInfo","SystemInfo",wsId,wsId,Join.LEFT_JOIN);
        sql.addJoin(join3);
        
        String[] resId = {"RESOURCEID"};
        // SoftwareInfo.WORKSTATIONID is joined to ResourceOwner.RESOURCEID, which gives the owner
        // of each workstation.
        Join join4 = new Join("SoftwareInfo","ResourceOwner",wsId, resId,Join.LEFT_JOIN);
        sql.addJoin(join4);
        
        String[] userId = {"USERID"};
        String[] user_Id = {"USER_ID"};
        Join join5 = new Join("ResourceOwner", "AaaUser", userId, user_Id, Join.LEFT_JOIN);
        sql.addJoin(join5);
        
        String[] deptId = {"DEPTID"};
        Join join6 = new Join("ResourceOwner", "DepartmentDefinition", deptId, deptId, Join.LEFT_JOIN);
        sql.addJoin(join6);
        
        Join resLoc = new Join("SystemInfo", "Resources", wsId, resId, Join.LEFT_JOIN);
        sql.addJoin(resLoc);
        
        String[] site = {"SITEID"};
        String[] org = {"ORG_ID"};
        Join siteJoin = new Join("Resources", "SDOrganization", site, org, Join.LEFT_JOIN);
        sql.addJoin(siteJoin);
        
        sql.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONID"));
        // Every column outside the WORKSTATIONID grouping is wrapped in maximum() so it can be
        // selected in a grouped query. The aliases keep the plain column names for readers of the
        // result.
        Column wsName = new Column("SystemInfo","WORKSTATIONNAME").maximum();
        wsName.setColumnName("WORKSTATIONNAME");
        wsName.setColumnAlias("WORKSTATIONNAME");
        wsName.setTableAlias("SystemInfo");
        sql.addSelectColumn(wsName);
        
        // Number of qualifying installations per workstation; it is also the sort key and the
        // having-clause operand.
        Column countColumn = new Column("SoftwareInfo","SOFTWAREINFOID").count();
        countColumn.setColumnAlias("InstalledCount");
        countColumn.setColumnName("SOFTWAREINFOID");
        countColumn.setTableAlias("SoftwareInfo");
        sql.addSelectColumn(countColumn); 
        
        Column userColumn = new Column("AaaUser","FIRST_NAME").maximum();
        userColumn.setColumnAlias("FIRST_NAME");
        userColumn.setColumnName("FIRST_NAME");
        userColumn.setTableAlias("AaaUser");
        sql.addSelectColumn(userColumn); 
        
        Column deptColumn = new Column("DepartmentDefinition","DEPTNAME").maximum();
        deptColumn.setColumnAlias("DEPTNAME");
        deptColumn.setColumnName("DEPTNAME");
        deptColumn.setTableAlias("DepartmentDefinition");
        sql.addSelectColumn(deptColumn);
        
        Column siteColumn = new Column("SDOrganization", "NAME").maximum();
        siteColumn.setColumnAlias("NAME");
        siteColumn.setColumnName("NAME");
        siteColumn.setTableAlias("SDOrganization");
        sql.addSelectColumn(siteColumn);
        
        Criteria cri= null;
        if(suiteRuleId != null && softwareIds.length != 1)
        {
        	cri = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),softwareIds,QueryConstants.IN);
        }
        else
        {
        	cri = new Criteria(Column.getColumn("SuiteSoftwares","SUITESOFTWAREID"),softwareIds[0],QueryConstants.EQUAL);
        }
        
        cri = cri.and(Column.getColumn("SoftwareInfo","ISSUITEINSTALLATION"),Boolean.FALSE,QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("SoftwareInfo","LICENSEID"),null,QueryConstants.EQUAL);
        
        if(suiteRuleId == null || softwareIds.length == 1)
        {
        	// Leave out workstations that already have the suite itself installed
        	SelectQuery subquery = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        	subquery.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
        	Criteria tmpCri = new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREID"),softwareIds[0],QueryConstants.EQUAL);
            subquery.setCriteria(tmpCri);
            
            Column queryObj = new DerivedColumn("WORKSTATIONID", subquery);
            cri = cri.and(Column.getColumn("SoftwareInfo","WORKSTATIONID"),queryObj,QueryConstants.NOT_IN);
        }
        sql.setCriteria(cri);  
        
        updateSiteCriteriaForSoftware(sql, siteId, true);
        
        // Workstations with the most matching installations come first.
        sql.addSortColumn(new SortColumn(countColumn,false)); 
        
        List list = new ArrayList(1);
        list.add(Column.getColumn("SystemInfo","WORKSTATIONID"));
        
        GroupByClause gbc = null;
        // The having clause depends only on suiteRuleId, not on the mode chosen above. A single id
        // with a rule id still gets one.
        if(suiteRuleId == null)
        {
        	gbc = new GroupByClause(list);
        }
        else
        {
        	Criteria havingCriteria = null;
            
            //Setting the having clause
            
            if(suiteRuleId > 0l)
            {
            	havingCriteria = new Criteria(countColumn,suiteRuleId, QueryConstants.GREATER_EQUAL);
            }
            gbc = new GroupByClause(list,havingCriteria);
        }
        
        sql.setGroupByClause(gbc);
        sql.setRange(new Range(1,0));
        
        return sql;
    }

    
	/**
	 * Rejects the whole batch if any workstation fails. The per-user access check runs only under
	 * restricted access; the disposed or expired check runs for every caller.
	 */
	private void authorizeWorkstations(Long[] workstationIds) throws Exception
	{
		Boolean isSiteRestricted = ServiceDeskUtil.getInstance().isRestrictedAccess();
		if(workstationIds != null && isSiteRestricted)
		{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			for(Long wsId: workstationIds)
			{
				if(!AssetUtil.getInstance().isUserAllowed(userId,wsId) )
				{
					throw new Exception( SDPAPIUtil.getI18NString("api.validation.unauthorised") );
				 }
	        }
		}
		
		for(Long wsId: workstationIds)
		{
			if(ScanUtil.getInstance().isDisposedORExpired( wsId ) )
			{
				throw new Exception( SDPAPIUtil.getI18NString("api.validation.unauthorised") );
			}
		}
    }

    
    /**
     * For each software returned by getSuiteSoftwares(swId), flags its unlicensed, not-yet-suite
     * installations on wsIds as suite installations. It then records swId as installed once on
     * each affected workstation.
     */
    public void updateAsSuiteInstallation(Long swId,Long[] wsIds) throws Exception
    {
        // Runs before any write, so a rejected workstation leaves the data untouched.
        authorizeWorkstations(wsIds);
        
        DataObject suiteSWObj = getSuiteSoftwares(swId);
        if(suiteSWObj.containsTable("SoftwareList"))
        {
            Long suiteSwId = null;
            ArrayList<Long> ws = new ArrayList<Long>();
            Iterator its = suiteSWObj.getRows("SoftwareList");
            while(its.hasNext()){
                suiteSwId = (Long)((Row)its.next()).get("SOFTWAREID");
                Criteria cri = new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREID"),suiteSwId,QueryConstants.EQUAL);
                cri = cri.and(Column.getColumn("SoftwareInfo","WORKSTATIONID"),wsIds,QueryConstants.IN);
                cri = cri.and(Column.getColumn("SoftwareInfo","LICENSEID"),null,QueryConstants.EQUAL);
                cri = cri.and(Column.getColumn("SoftwareInfo","ISSUITEINSTALLATION"),Boolean.FALSE,QueryConstants.EQUAL);
            
                DataObject dObj = DataAccessUtil.getInstance().get("SoftwareInfo",cri);
                if(dObj.containsTable("SoftwareInfo")){
                    Row row = null;
                    Long wsId = null;
                    Iterator it = dObj.getRows("SoftwareInfo");
                    while(it.hasNext()){
                        row = (Row)it.next();
                        wsId = (Long)row.get("WORKSTATIONID");
                        // A workstation can match several suite members, but it is collected only
                        // once.
                        if(!ws.contains(wsId))
                        {
                        	if(!isAlreadyInstalled(wsId,swId))//to avoid multiple records for a workstation.
                        	{
                        		ws.add(wsId);
                        	}
                        }
                        // The flag is set even when the workstation is not collected, so that
                        // member installation stops counting as standalone.
                        row.set("ISSUITEINSTALLATION",Boolean.TRUE);
                        dObj.updateRow(row);
                    }
                    ResourcesUtil.getInstance().update(dObj);
                }
            }
            // Nothing is added when every matched workstation was already collected or already had
            // swId installed.
            if(ws.size() > 0)
            {
                Long[] workstationIds = new Long[ws.size()];
                int index=0;
                Iterator<Long> it = ws.iterator();
                while(it.hasNext())
                {
                	workstationIds[index++] = it.next();
                }
                SoftwareAPIUtil.getInstance().addSoftwareInstallations(swId,workstationIds);
            }
        }
    }

  public boolean isAlreadyInstalled(Long workstationId, Long softwareId) throws Exception {
    SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
    query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
    Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL);
    criteria = criteria.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
    query.setCriteria(criteria);
    DataObject dObject = DataAccessUtil.getInstance().get(query);
    // Any matching row means installed. The number of matches does not matter.
    if (dObject.containsTable("SoftwareInfo")) {
      return true;
    }
    return false;
  }

  public DataObject getSuiteInstallationDetails(Long softwareId, Long workstationId) throws Exception {
    DataObject suiteSWObj = getSuiteSoftwares(softwareId);
    Long[] suiteSwIds = null;
    if (suiteSWObj.containsTable("SoftwareList")) {
      // The array is sized to the row count, so every slot gets filled. If the suite has no
      // SoftwareList rows, suiteSwIds stays null and is passed on as null.
      suiteSwIds = new Long[suiteSWObj.size("SoftwareList")];
      int i = 0;
      Iterator its = suiteSWObj.getRows("SoftwareList");
      while (its.hasNext()) {
        suiteSwIds[i++] = (Long)((Row)its.next()).get("SOFTWAREID");
      }
    }
    // When the workstation id is null or not positive, the overload returns null, so the caller
    // gets the suite's SoftwareList rows rather than SoftwareInfo rows. Callers must check which
    // table is present.
    DataObject dObject = getSuiteInstallationDetails(suiteSwIds, workstationId);
    if (dObject == null) {
      dObject = suiteSWObj;
    }
    return dObject;
  }

  public DataObject getSuiteInstallationDetails(Long[] softwareIds, Long workstationId) throws Exception {
    // Only a positive workstation id runs the query. Anything else returns null, which the
    // single-id overload relies on to fall back to the suite list.
    if (workstationId != null && workstationId > 0) {
      SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
      sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
      sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
      sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
      sql.addSelectColumn(Column.getColumn("SoftwareInfo", "FILEVERSION"));
      sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"));
      sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
      sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
      sql.addSelectColumn(Column.getColumn("SoftwareList", "PRODUCTVERSION"));
      sql.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "SOFTWAREINFOID"));
      sql.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTKEY"));
      
      String[] softwareID = { "SOFTWAREID" };
      
      Join slist = new Join("SoftwareInfo","SoftwareList",softwareID,softwareID,Join.LEFT_JOIN);
      sql.addJoin(slist);
      
      String[] swInfoID = { "SOFTWAREINFOID" };
      Join swKeyInfo = new Join("SoftwareInfo","SWInstallationKeyInfo",swInfoID,swInfoID,Join.LEFT_JOIN);
      sql.addJoin(swKeyInfo);

      Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareIds, QueryConstants.IN);
      cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL);
      // LICENSEID is matched against null, so installations already tied to a license are left out
      // of the suite details.
      cri = cri.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.EQUAL);
      sql.setCriteria(cri);
      return DataAccessUtil.getInstance().get(sql);
    }
    return null;
  }

  public Long getSWComplianceTypeId(String swComplianceType) throws Exception {
    return CommonAssetUtil.getInstance().getSWComplianceTypeId(swComplianceType);
  }

  
  /**
   * Collects the installation, its workstation, owner, user and manufacturer for one
   * SOFTWAREINFOID. This is the data handed to sendNotification.
   */
  private DataObject getSoftwareDetailsForNotification(Long softwareInfoId) throws Exception {
    SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));

    String[] swId = { "SOFTWAREID" };
    Join sijoin = new Join("SoftwareList","SoftwareInfo",swId,swId,Join.LEFT_JOIN);
    sql.addJoin(sijoin);
    
    String[] wsId = {"WORKSTATIONID"};
    Join wsjoin = new Join("SoftwareInfo","SystemInfo",wsId,wsId,Join.LEFT_JOIN);
    sql.addJoin(wsjoin);
    
    String[] resId = {"RESOURCEID"};
    // The workstation id is joined to ResourceOwner.RESOURCEID, so ownership is keyed by
    // workstation.
    Join resJoin = new Join("SystemInfo","ResourceOwner",wsId,resId, Join.INNER_JOIN);
    sql.addJoin(resJoin);
    
    String[] userID = {"USERID"};
    String[] user_ID = {"USER_ID"};
    Join resuJoin = new Join("ResourceOwner","AaaUser",userID,user_ID, Join.INNER_JOIN);
    sql.addJoin(resuJoin);

    String[] mfgId = {"SWMANUFACTURERID"};
    Join resMfg = new Join("SoftwareList","SoftwareManufacturer",mfgId,mfgId, Join.INNER_JOIN);
    sql.addJoin(resMfg);

    sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
    sql.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
    sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREID"));
    sql.addSelectColumn(Column.getColumn("SoftwareInfo","LOCATION"));
    sql.addSelectColumn(Column.getColumn("SoftwareInfo","FILEVERSION"));
    sql.addSelectColumn(Column.getColumn("SoftwareInfo","FILECREATEDTIME"));


    sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
    sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
    sql.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONID"));
    sql.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONNAME"));
    sql.addSelectColumn(Column.getColumn("ResourceOwner","RESOURCEOWNERID"));
    sql.addSelectColumn(Column.getColumn("ResourceOwner","RESOURCEID"));
    sql.addSelectColumn(Column.getColumn("ResourceOwner","USERID"));
    sql.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
    sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
    sql.addSelectColumn(Column.getColumn("SoftwareManufacturer","SWMANUFACTURERID"));
    sql.addSelectColumn(Column.getColumn("SoftwareManufacturer","NAME"));

    
    Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), softwareInfoId, QueryConstants.EQUAL);
    sql.setCriteria(cri);
    return DataAccessUtil.getInstance().get(sql);
  }

  
  /**
   * Runs only when the notifyProhibitedSWToUsers asset notification is enabled. Any exception ends
   * the run and is logged, not rethrown. Rows written before the failure stay written.
   */
  public void notifyProhibitedSoftwares() {
    
    try {
      if (ServiceDeskUtil.getInstance().getAssetNotification("notifyProhibitedSWToUsers") ) {

        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
        String[] swId = { "SOFTWAREID" };
        Join sijoin = new Join("SoftwareList","SoftwareInfo",swId,swId,Join.LEFT_JOIN);
        sql.addJoin(sijoin);
    
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
    
        Criteria cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Prohibited"), QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        if (dObject.containsTable("SoftwareInfo")) {
          Long softwareInfoId  = null;
          Long workstationId   = null;
          Long softwareId      = null;
          
          Long userId          = null;
          
          Row row = null;
        
          // SoftwareNotification is read once per run. Installations under NOTIFIED have a
          // notification id and are skipped. Those under NONNOTIFIED already have a row with a
          // null id, so they are updated rather than inserted a second time.
          HashMap allProhibitedInstallations        = getNotifiedProhibitedInstallations();
          ArrayList<Long> alreadyNotifiedSoftwares  = (ArrayList)allProhibitedInstallations.get("NOTIFIED");
          ArrayList<Long> nonNotifiedSoftwares      = (ArrayList)allProhibitedInstallations.get("NONNOTIFIED");

          DataObject descObj = null;
        
          if (dObject.containsTable("SoftwareInfo")) {
            descObj = DataAccessUtil.getInstance().get("NotificationContent",new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "notifyProhibitedSWToUsers", QueryConstants.EQUAL));
          }
          // Without a NotificationContent row for this type, no installation is notified or
          // recorded.
          if (descObj != null && descObj.containsTable("NotificationContent")) {
          
            Iterator it = dObject.getRows("SoftwareInfo");
        
            while (it.hasNext()) {
              row = (Row)it.next();
              softwareInfoId = (Long)row.get("SOFTWAREINFOID");
              if ( alreadyNotifiedSoftwares.contains(softwareInfoId) ) {
                continue;
              }

              workstationId = (Long)row.get("WORKSTATIONID");
            
              DataObject prohibitedSwDetails = getSoftwareDetailsForNotification(softwareInfoId);

              // The owner is found by RESOURCEID equal to the workstation id, matching the
              // SystemInfo to ResourceOwner join in getSoftwareDetailsForNotification.
              Row userRow = prohibitedSwDetails.getRow("ResourceOwner",new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), workstationId,QueryConstants.EQUAL));
              // When the workstation has no ResourceOwner row, nothing is sent and nothing is
              // recorded, so the installation is looked at again on every run.
              if (userRow != null) {       
                userId  = (Long)userRow.get("USERID");
                Vector notificationIDs = NotificationFactory.getInstance().sendNotification("notifyProhibitedSWToUsers",prohibitedSwDetails,userId);
                Long notificationId = null;
                // If no notification id comes back, the row is stored with a null NOTIFICATIONID.
                // It then lands in NONNOTIFIED and is retried and updated on the next run.
                if (notificationIDs.size() > 0) {
                  notificationId = new Long(notificationIDs.get(0).toString());
                }
                if (nonNotifiedSoftwares.contains(softwareInfoId) ) {
                  UpdateQuery uquery = new UpdateQueryImpl("SoftwareNotification");
                  uquery.setCriteria(new Criteria(new Column("SoftwareNotification","SOFTWAREINFOID"),softwareInfoId,QueryConstants.EQUAL));
                  uquery.setUpdateColumn("NOTIFICATIONID", notificationId);
                  ResourcesUtil.getInstance().update(uquery);
                }
                else {
                  DataObject newNotificationObj = ResourcesUtil.getInstance().constructDataObject();
                  Row notiObj = new Row("SoftwareNotification");
                  notiObj.set("SOFTWAREINFOID", softwareInfoId);
                  notiObj.set("NOTIFICATIONID", notificationId);
                  newNotificationObj.addRow(notiObj);
  
                  ResourcesUtil.getInstance().add(newNotificationObj);

                }
              }
            }
          }
        }      
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      try {
        ServiceDeskUtil.getInstance().populateErrorLog("Software",e.getMessage(),"");
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }


  /**
   * A read failure is swallowed and leaves the lists empty or partly filled. Every prohibited
   * installation then counts as never notified, and new rows are added for it.
   */
  private HashMap getNotifiedProhibitedInstallations () {
    HashMap hash = new LinkedHashMap(2);
    ArrayList<Long> alreadyNotifiedSoftwares = new ArrayList();
    ArrayList<Long> nonNotifiedSoftwares     = new ArrayList();

    try {
      DataObject dObject = DataAccessUtil.getInstance().get("SoftwareNotification",(Criteria)null);
      Row row      = null;
      Iterator it = dObject.getRows("SoftwareNotification");

      while (it.hasNext()) {
        row = (Row)it.next();
        if (row.get("NOTIFICATIONID") != null) {
          alreadyNotifiedSoftwares.add((Long)row.get("SOFTWAREINFOID"));
        }
        else {
          nonNotifiedSoftwares.add((Long)row.get("SOFTWAREINFOID"));
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    hash.put("NOTIFIED",alreadyNotifiedSoftwares);
    hash.put("NONNOTIFIED",nonNotifiedSoftwares);

    return hash;
  }

  // Returns the suite software id recorded for the given software, or null if there is none
  private Long getSuiteSoftwareId(Long softwareId) throws Exception {
    Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares","SOFTWAREID"),softwareId,QueryConstants.EQUAL);
    DataObject dObj = DataAccessUtil.getInstance().get("SuiteSoftwares",cri);
    if(dObj.containsTable("SuiteSoftwares")) {
      return (Long)dObj.getFirstRow("SuiteSoftwares").get("SUITESOFTWAREID");
    }
    return null;
  }

  /**
   * Returns "success" or a localized error message. An empty or null selection returns the
   * selection prompt without touching any data.
   */
  public String handleRemoveLicense(Long[] installationIds, HttpServletRequest request) throws Exception {
    String status = "success";
    SDResourceBundle bnd = new SDResourceBundle(request);
    if ( installationIds == null || installationIds.length == 0) {
      return bnd.getString("sdp.inventory.listviewWS&SW.jsSelect");
    }
    try {
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		Criteria criteria = new Criteria(Column
				.getColumn("SoftwareInfo", "SOFTWAREINFOID"), installationIds,
				QueryConstants.IN);
		sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn( "SoftwareInfo", "SOFTWAREINFOID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo","LICENSEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
        DataObject swInfoDO = DataAccessUtil.getInstance().get(sql);
        
        ArrayList deallocatedLicenses = new ArrayList();
        if (swInfoDO.containsTable("SoftwareInfo")) {
			Row deallrow = null;
			Iterator it = swInfoDO.getRows("SoftwareInfo");
			while (it.hasNext()) {
				deallrow = (Row) it.next();
				// LICENSEID may be null for installations that had no license, so the list can
				// hold nulls.
				deallocatedLicenses.add((Long) deallrow.get("LICENSEID"));
			}
			// LICENSEID is cleared on every fetched installation in one update, before node-locked
			// licenses are looked at.
			swInfoDO.set("SoftwareInfo", "LICENSEID", null);
			swInfoDO = ResourcesUtil.getInstance().update(swInfoDO);
        }
        
        if(deallocatedLicenses.size() > 0){
        	DataObject nodeLockedDO = DataAccessUtil
					.getInstance()
					.get(
							"NodeLockedLicenses",
							new Criteria(new Column("NodeLockedLicenses",
									"LICENSEID"), deallocatedLicenses
									.toArray(), QueryConstants.IN));
			if (nodeLockedDO.containsTable("NodeLockedLicenses")) { 
				Row nodeLockedRow = null;
				SoftwareLicenseRepository slRepository = new SoftwareLicenseRepository();
				DataObject downgradeLicensesDO = null;
				
				Iterator it = nodeLockedDO.getRows("NodeLockedLicenses");
				// Each freed node-locked license has its downgrade licenses appended to
				// deallocatedLicenses. The delete below then covers them as well. Only
				// nodeLockedDO is iterated, so growing the list here is fine.
				while (it.hasNext()) {
					nodeLockedRow = (Row) it.next();
					downgradeLicensesDO = CommonAssetUtil.getInstance()
					.getDowngradeLicenses(
							(Long) nodeLockedRow.get("LICENSEID"));
					if (downgradeLicensesDO
							.containsTable("DowngradeLicenses")) {
						Iterator itr = downgradeLicensesDO
								.getRows("DowngradeLicenses");
						while (itr.hasNext()) {
							deallocatedLicenses.add((Long) ((Row) itr.next())
									.get("DOWNGRADEDLICENSEID"));
						}
					}					

				}
				// Removes every NodeLockedLicenses row whose LICENSEID is in the extended list.
				ResourcesUtil.getInstance()
						.delete(
								new Criteria(new Column("NodeLockedLicenses","LICENSEID"),
										deallocatedLicenses.toArray(),QueryConstants.IN));
				
			}
        }
        String msg = bnd.getString("sdp.swdetailspage.workstation.swlicense.deallocate.success");
        AssetUtil.addSuccessMessage(request, msg);
        
    }
    catch(Exception e) {
      String msg = bnd.getString("sdp.swdetailspage.workstation.swdelete.problem");
      status = msg;
      ServiceDeskUtil.getInstance().addFailureMessage(request, msg, true);
    }
        	
    return status;
  }

  
	/**
	 * gets number of installations allocated to the upgrade licenses of a base license
	 * 
	 * @param licenseId
	 * @return Long count
	 */
	public Long getUpgradeLicensesAllocatedCount(Long licenseId)
			throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        Column col = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
        col.setColumnAlias("SOFTWAREINFOID");
        col.setColumnName("SOFTWAREINFOID");
        col.setTableAlias("SoftwareInfo");
		sql.addSelectColumn(col);
		SelectQuery subquery = new SelectQueryImpl(Table
				.getTable("UpgradeLicenses"));
		subquery.addSelectColumn(Column
				.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"));
		Criteria tmpCri = new Criteria(Column.getColumn("UpgradeLicenses",
				"BASELICENSEID"), licenseId, QueryConstants.EQUAL);
		subquery.setCriteria(tmpCri);
		// The subquery lists the upgraded license ids of the base license. Installations whose
		// LICENSEID is among them are counted.
		Column dc = new DerivedColumn("UPGRADEDLICENSEID", subquery);
		
		Criteria criteria = new Criteria(Column
				.getColumn("SoftwareInfo", "LICENSEID"), dc,
				QueryConstants.IN);
		sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("SoftwareInfo")) {
            // Going through toString and parsing accepts whatever numeric type the count comes
            // back as.
            return Long.valueOf(dObj.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID").toString());
        }
		// No result row yields 0 rather than null.
		return 0L;
	}

	
	/**
	 * gets details of downgrade licenses 
	 * @param licenseId
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject getDowngradeLicenseDetails(Long licenseId) throws Exception 
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		Criteria tmpCri = new Criteria(Column.getColumn("DowngradeLicenses","BASELICENSEID"), licenseId, QueryConstants.EQUAL);
		sql.setCriteria(tmpCri);
		
		String[] baseLicenseId = { "DOWNGRADEDLICENSEID" };
		String[] resId = { "RESOURCEID" };
		// DOWNGRADEDLICENSEID is joined to SoftwareLicenses.RESOURCEID, so a downgraded license id
		// is a resource id.
		Join swlicense = new Join("DowngradeLicenses", "SoftwareLicenses", baseLicenseId,resId, Join.LEFT_JOIN);
		sql.addJoin(swlicense);
		
		Join res = new Join( "SoftwareLicenses", "Resources", resId, resId,Join.LEFT_JOIN);
		sql.addJoin(res);
		
		String[] compId = {"COMPONENTID"};
		Join cds = new Join( "Resources", "ComponentDefinitionSoftware", compId, compId,Join.LEFT_JOIN);
		sql.addJoin(cds);
		
		sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware","*"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEKEY"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","ALLOCATED"));
		sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources","COMPONENTID"));
		
		
		return DataAccessUtil.getInstance().get(sql);
	}

	

	/**
	 * gets number of installations allocated to the downgrade licenses of a base license
	 * 
	 * @param licenseId
	 * @return Long count
	 */
	public Long getDowngradeLicensesAllocatedCount(Long licenseId)
			throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        Column col = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
        col.setColumnAlias("SOFTWAREINFOID");
        col.setColumnName("SOFTWAREINFOID");
        col.setTableAlias("SoftwareInfo");
		sql.addSelectColumn(col);
		SelectQuery subquery = new SelectQueryImpl(Table
				.getTable("DowngradeLicenses"));
		subquery.addSelectColumn(Column
				.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
		Criteria tmpCri = new Criteria(Column.getColumn("DowngradeLicenses",
				"BASELICENSEID"), licenseId, QueryConstants.EQUAL);
		subquery.setCriteria(tmpCri);
		// Counts installations whose LICENSEID is among the downgraded license ids of the base
		// license.
		Column dc = new DerivedColumn("DOWNGRADEDLICENSEID", subquery);
		
		Criteria criteria = new Criteria(Column
				.getColumn("SoftwareInfo", "LICENSEID"), dc,
				QueryConstants.IN);
		sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("SoftwareInfo")) {
            return Long.valueOf(dObj.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID").toString());
        }
		return 0L;
	}

	
	/**
	 * Each id is fully removed before the next is checked, so an exception part way through leaves
	 * earlier ids deleted. Metering configurations are removed only after the whole list has gone
	 * through.
	 */
	public void deleteSoftwares(ArrayList<Long> softwareList) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// A null or empty list does nothing.
		if (softwareList != null && softwareList.size() > 0) {
			Criteria cri = null;
			HashMap<Long,String> configIdToSwNameMap = new HashMap<Long,String>();
			for(Long softwareId : softwareList) {
				// A suite component cannot be deleted on its own, and this aborts the call at that
				// id.
				if(CommonAssetUtil.getInstance().isSuiteComponentSoftware(softwareId)) {
					throw new Exception(bnd.getString("sdp.software.suite.component.deleteExceptionMsg"));
				}
				try {
					SoftwareAPIUtil.getInstance().removeSoftwareProduct(softwareId);
				}
				catch (Exception e) {
					e.printStackTrace();
					throw new Exception(bnd.getString("sdp.software.product.deleteExceptionMsg"));
				}
				// The configuration is looked up before the SoftwareList row is deleted. A count
				// of exactly 1 means this software was its only entry, so the configuration is
				// queued for deletion; putIfAbsent keeps the first software's name for the log.
				Long configId = SoftwareMeteringUtil.getInstance().getConfigIdForSoftware(softwareId);
				if(configId != null) {
					Long countOfSoftwaresInConfig = SoftwareMeteringUtil.getInstance().getCountOfSoftwaresInConfig(configId);
					if(countOfSoftwaresInConfig != null && countOfSoftwaresInConfig == 1) {
						configIdToSwNameMap.putIfAbsent(configId, getSoftwareName(softwareId));
					}
				}
				
				cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
				List<Long> suiteComponentSoftwares = null;
				// Component ids are read while the suite still exists and are used after the
				// delete to remove their suite installations.
				if(CommonAssetUtil.getInstance().isSuiteSoftware(softwareId)) {
					suiteComponentSoftwares = new ArrayList();
					DataObject dObject = CommonAssetUtil.getInstance().getSuiteDetails(new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), softwareId, QueryConstants.EQUAL));
					if(dObject.containsTable("SuiteSoftwares")) {
						Row row = null;
						for(Iterator it=dObject.getRows("SuiteSoftwares"); it.hasNext();) {
							row = (Row) it.next();
							suiteComponentSoftwares.add((Long) row.get("SOFTWAREID"));
						}
					}
				}
				ResourcesUtil.getInstance().delete(cri);
				if(suiteComponentSoftwares != null && suiteComponentSoftwares.size() > 0) {
					removeSuiteInstallation(suiteComponentSoftwares);
				}
			}
			if(!configIdToSwNameMap.isEmpty()) {
				for(Map.Entry entry : configIdToSwNameMap.entrySet()) {
					// The log reads the configuration name, so it must run before the delete
					// below.
					ServiceDeskUtil.getInstance().populateSystemLog("Admin" ,"Software Metering" ,"The software metering configuration '"+SoftwareMeteringUtil.getInstance().getConfigNameFromConfigId((Long)entry.getKey())+"' is deleted, since the software (or) software suite '"+(String)entry.getValue()+"' alone was configured in this configuration, which is deleted." ," " , 2, 3);			
				}
				// A single IN delete removes all queued configurations.
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SWMeteringConfiguration", "CONFIGID"), configIdToSwNameMap.keySet().toArray(), QueryConstants.IN));
			}
		}
	}

	/**
	 * Removes only installations flagged as suite installations; standalone installations of the
	 * same component are left. An empty list does nothing.
	 */
	public void removeSuiteInstallation(List<Long> suiteComponentSoftwares) throws Exception {
		if(suiteComponentSoftwares.size() > 0) {
			Criteria criteria = null;
			Iterator it;
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
			criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentSoftwares.toArray(), QueryConstants.IN);
			criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, QueryConstants.EQUAL);
			sql.setCriteria(criteria);
			// One query fetches rows for all ids, and each id is then filtered in memory.
			DataObject softwareInfoDO = DataAccessUtil.getInstance().get(sql);
			for(Long softwareId: suiteComponentSoftwares) {
				it = softwareInfoDO.getRows("SoftwareInfo",new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId , QueryConstants.EQUAL));
				// The two lists stay index-aligned: position i in both comes from the same row.
				List<Long> workstationIds = new ArrayList();
				List<Long> softwareInstallationIds = new ArrayList();
				while(it.hasNext()) {
					Row row = (Row)it.next();
					workstationIds.add(row.getLong("WORKSTATIONID"));
					softwareInstallationIds.add(row.getLong("SOFTWAREINFOID"));
				}
				// Called for every id, with empty arrays when that id has no suite installations.
				SoftwareAPIUtil.getInstance().deleteSoftwareInstallations(softwareId,workstationIds.toArray(new Long[0]),softwareInstallationIds.toArray(new Long[0]));
			}
		}
}

	
	/**
	 * Lists the components of one suite; a null id drops the filter and returns components of
	 * every suite. The left join keeps suite rows without a matching SoftwareList row, though only
	 * SoftwareList columns are selected.
	 */
	public DataObject getSuiteSoftwares(Long softwareId) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
		
		String[] swId = {"SOFTWAREID"};
		Join join = new Join("SuiteSoftwares", "SoftwareList", swId, swId, Join.LEFT_JOIN);
		sql.addJoin(join);
		if(softwareId != null){
			Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"),softwareId,QueryConstants.EQUAL);
			sql.setCriteria(cri);
		}
		
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "FILEVERSION"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "PRODUCTVERSION"));
		return DataAccessUtil.getInstance().get(sql);
	}

	
	/**
	 * Returns 0 when no row matches.
	 */
	private Long getPurchasedCALCount(Long softwareId, Long siteId) throws Exception {
		Long calPurchaseCount = 0L;
		SelectQuery  sql=null;
		DataObject dObject=null;
		Row row = null;
		// -1 under unrestricted access reads the single organization-wide row. Every other case,
		// including -1 under restricted access, sums the per-site rows.
		if(siteId != null && siteId == -1 && !ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
			sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
			sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "CALCOUNT"));
			sql.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
			dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("SWComplianceDetails")) {
				calPurchaseCount  = (Long)dObject.getFirstRow("SWComplianceDetails").get("CALCOUNT");
			}
		}
		else
		{
			// -2 becomes a null SITEID, matching rows that have no site.
			if(siteId != null && siteId == -2) {
				siteId = null;
			}
			sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
			sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
			sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "CALCOUNT"));
			
			Criteria criteria= new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
			if(!ServiceDeskUtil.getInstance().isRestrictedAccess()) {
				criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"),siteId,QueryConstants.EQUAL);
	     	}else if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
	     		// Under restricted access, -1 applies the site restriction criteria from
	     		// TechSiteMappingUtil. A null or positive id matches that site only, and any other
	     		// negative id adds no site filter.
	     		if(siteId!=null && siteId==-1) {
                    criteria = SDPAPIUtil.mergeCriteria(criteria, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID"));
	     		}else if(siteId==null || siteId>0){
	     			criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"),siteId,QueryConstants.EQUAL);
	     		}
	     	}
			sql.setCriteria(criteria);
			dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("SWComplianceBySite")) {
				row = null;
				Long purchasedCount = 0l;
				Boolean isUnlimitedPurchased =Boolean.FALSE;
				for(Iterator it=dObject.getRows("SWComplianceBySite");it.hasNext();) {
					row = (Row) it.next();
					purchasedCount = (Long) row.get("CALCOUNT");
					// -1 marks unlimited, and a single such row makes the whole result -1. For
					// example, rows 5 and 3 give 8, while rows 5 and -1 give -1.
					if(purchasedCount==-1) { // unlimited
						isUnlimitedPurchased = Boolean.TRUE;
						break;
					}
					calPurchaseCount = calPurchaseCount+purchasedCount;
				}
				if(isUnlimitedPurchased) {
					calPurchaseCount = -1L;
				}
					return calPurchaseCount;
			}
		
		}
			
		return calPurchaseCount;
	}

	
	public Map getLicensesByType(Long softwareId, Long siteId) throws Exception{
		// Keys are "-1" total purchased, "-3" available, "-2" other types, "-4" organization
		// count, "-5" downgrade count, "-6" CAL, and otherwise the license type id. A
		// LinkedHashMap keeps insertion order, so put on an existing key keeps its position, while
		// remove followed by put moves the entry to the end.
		Map hash = new LinkedHashMap();
		Long purchasedCount = 0l;
		LicenseDetails ld = null;
		int calPurchaseCount = 0;
		
		  ld = new LicenseDetails();
		  SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		  ld.licenseTypeName = bnd.getString("ae.software.total.license.purchased");
		  ld.licenseCount = "0";
		  ld.licenseTypeId = "-1";
		  hash.put(ld.licenseTypeId, ld);
		  ld = new LicenseDetails();
		  ld.licenseTypeName = bnd.getString("sdp.inventory.software.listView.available");
		  ld.licenseCount = "0";
		  ld.licenseTypeId = "-3";
		  hash.put(ld.licenseTypeId, ld);
		  
		DataObject dObj = null;
		// For a null site or -2 no query runs, so the result falls through to the organization and
		// downgrade fallback below.
		if (siteId != null && siteId != -2) {
			SelectQuery sql = getLicensesByTypeSQL(softwareId, siteId);
			dObj = DataAccessUtil.getInstance().get(sql);
		}
		if(dObj != null && dObj.containsTable("SoftwareLicenses")){
		  Row row = null;
		  Criteria cri = null;
		  Long licenseTypeId = null;
		  Long installationCount = null;
		  Long otherLicenseTypesCount = 0l;
		  Boolean isUnlimitedLicensePurchased = Boolean.FALSE;
		  int totalLicenseTypes = 0;
		  int licenseTypeSummaryCount = 3;
		  Boolean isHavingCAL = Boolean.FALSE;
		  // TRACKBYID 4 marks a CAL license type. Its presence cuts the individually listed types
		  // by one and loads the purchased CAL count, which is shown as its own entry at the end.
		  if(dObj.getRow("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes", "TRACKBYID"), 4L, QueryConstants.EQUAL)) != null){
			  isHavingCAL = Boolean.TRUE;
			  licenseTypeSummaryCount = 2;
			  calPurchaseCount = getPurchasedCALCount(softwareId, siteId).intValue();
		  }
		  Long trackById = null;
		  String unlimitedLicenseType = null;
		  List<Long> otherLicenseTypeList = new ArrayList<Long>();
		  for(Iterator it=dObj.getRows("SoftwareLicenses");it.hasNext();){
			  ld = new LicenseDetails();
			  row = (Row) it.next();
			  licenseTypeId = (Long) row.get("LICENSETYPEID");
			  cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL);
			  installationCount = (Long) row.get("INSTALLATIONSCOUNT");
			  // A null installation count is treated as -1, which means unlimited.
			  installationCount = installationCount == null ? -1 : installationCount;
			  trackById = (Long)dObj.getRow("SoftwareLicenseTypes", cri).get("TRACKBYID");
			  if(trackById!=null && trackById!=4) {// Exclude CAL Purchased
			  if(installationCount == -1){


				  isUnlimitedLicensePurchased = Boolean.TRUE;
				  licenseTypeSummaryCount = 3;
				  // The decrement cancels the increment at the end of the loop, so an unlimited
				  // type takes no slot among the individually listed types.
				  totalLicenseTypes--;
				  unlimitedLicenseType = (String)dObj.getRow("SoftwareLicenseTypes", cri).get("LICENSETYPE"); 
			  }
			  else if(totalLicenseTypes > licenseTypeSummaryCount){
				  otherLicenseTypesCount += installationCount;
				  otherLicenseTypeList.add(licenseTypeId);
			  }
			  else{
				  ld.licenseTypeName = (String) dObj.getRow("SoftwareLicenseTypes", cri).get("LICENSETYPE");
				  ld.licenseCount = installationCount.toString();
				  ld.licenseTypeId = licenseTypeId.toString();
				  hash.put(ld.licenseTypeId, ld);
			  }
			  if(trackById!=null && trackById!=4) { // Exclude CAL from the total purchased count
				  purchasedCount += installationCount;
			  }
			  }
			  totalLicenseTypes++;
		  }
		  // When an unlimited type exists, the total shows that type's name instead of a number.
		  ld = (LicenseDetails)hash.get("-1");
		  if(isUnlimitedLicensePurchased){
			  ld.licenseCount = unlimitedLicenseType;
			  ld.isUnlimitedPurchased = Boolean.TRUE;
		  }
		  else{
			  ld.licenseCount = purchasedCount.toString();
		  }
		  hash.put(ld.licenseTypeId, ld);
 		  if(otherLicenseTypesCount > 0){
			  ld = new LicenseDetails();
			  ld.licenseTypeName = bnd.getString("ae.software.other.license.count");
			  ld.licenseCount = otherLicenseTypesCount.toString();
			  ld.setOtherLicenseTypes(otherLicenseTypeList);
			  ld.licenseTypeId = "-2";
			  hash.put(ld.licenseTypeId, ld);
		   }
		  if(!isUnlimitedLicensePurchased){ //Available shouldn't be computed when the purchased for that site is unlimited
			  // Per-site availability is used for a positive site, for -2, or for any restricted
			  // user. Otherwise, as with -1 under unrestricted access, the organization-wide
			  // figure is read.
			  if(siteId != null && (siteId > 0 || siteId == -2)  || ServiceDeskUtil.getInstance().isRestrictedAccess()){
				  Long availableLicenses =  0l;
				  if(!ServiceDeskUtil.getInstance().isRestrictedAccess()){
					  cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
					  // -2 matches rows with a null SITEID.
					  cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId == -2 ? null : siteId, QueryConstants.EQUAL);
					  dObj = DataAccessUtil.getInstance().get("SWComplianceBySite", cri);
					  if(dObj.containsTable("SWComplianceBySite")){
					 		 availableLicenses = (Long)dObj.getFirstRow("SWComplianceBySite").get("AVAILABLE");
					  }
				 }else{
					 availableLicenses = (Long)getSoftwareBasicCount(softwareId,siteId).get("AVAILABLE");
				 }
				  ld = (LicenseDetails)hash.get("-3");
				  // An available count of -1 means unlimited.
				  if(availableLicenses == -1){
					  ld.licenseCount = "Unlimited";
					  ld.isUnlimitedPurchased = Boolean.TRUE;
				  }
				  else {
					ld.licenseCount = availableLicenses.toString();
				  }
				  // if no SAM license then check for organization wise licenses count  
				  if("0".equals(ld.licenseCount)){
					  Long organizationLicenseCount = getOrganizationLicenseCount(softwareId);
					  if(organizationLicenseCount != 0){
						  hash.remove(ld.licenseTypeId);
						  ld.licenseTypeId = "-4";
						  if(organizationLicenseCount == -1){
							  ld.licenseCount = "Unlimited";
							  ld.isUnlimitedPurchased = Boolean.TRUE;
						  }
						  else{
							  ld.licenseCount = organizationLicenseCount.toString();
						  }	 
					  }
					  else{
						  Long availableDowngrades = getDowngradeLicenseCount(softwareId,siteId);
						  if(availableDowngrades == 0) { // if there is no downgrades at site level then check for organization level
						  	availableDowngrades = getDowngradeLicenseCount(softwareId,-2L);
						  }
						  if(availableDowngrades != 0 || availableDowngrades == -1) {
							  hash.remove(ld.licenseTypeId);
							  ld.licenseTypeId = "-5";
							  if(availableDowngrades == -1){
								  ld.isUnlimitedPurchased = Boolean.TRUE;
								  ld.licenseCount = "Unlimited*";
							  }
							  else{
								  ld.licenseCount = availableDowngrades +"*";
							  }						  
						  }
					  }  
					  hash.put(ld.licenseTypeId, ld);
				  }
			  }
			  else{ // to get available for all sites
				  cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
				  dObj = DataAccessUtil.getInstance().get("SWComplianceDetails", cri);
				  ld = (LicenseDetails)hash.get("-3");
				  if(dObj.containsTable("SWComplianceDetails")){
					 Long availableLicenses = (Long)dObj.getFirstRow("SWComplianceDetails").get("AVAILABLE");
					 if(availableLicenses == -1){
						 ld.isUnlimitedPurchased = Boolean.TRUE;
						 ld.licenseCount = "Unlimited";
					 }
					 else{
						 ld.licenseCount = availableLicenses.toString();
					 }
			      }
				  // if no SAM license then check for downgrade licenses count  
				  if("0".equals(ld.licenseCount)){
					  Long availableDowngrades = getDowngradeLicenseCount(softwareId,siteId);
					  if(availableDowngrades == 0) { // if there is no downgrades at site level then check for organization level
						  	availableDowngrades = getDowngradeLicenseCount(softwareId,-2L);
						 }
					  if(availableDowngrades != 0 || availableDowngrades == -1) {
						  hash.remove(ld.licenseTypeId);
						  ld.licenseTypeId = "-5";
						  if(availableDowngrades == -1){
							  ld.isUnlimitedPurchased = Boolean.TRUE;
							  ld.licenseCount = "Unlimited*";
						  }
						  else{
							  ld.licenseCount = availableDowngrades +"*";
						  }						  
					  }
				  }  
				  hash.put(ld.licenseTypeId, ld);
			  }
		  }
		  else{
			  ld = (LicenseDetails)hash.get("-3");
			  ld.isUnlimitedPurchased = Boolean.TRUE;
			  ld.licenseCount = "Unlimited";
			  hash.put(ld.licenseTypeId, ld);
		  }
		}
		else{
			// No license rows, so total purchased is 0 and availability comes from organization
			// licenses or downgrades. An unlimited organization count also turns a 0 total into
			// "Unlimited".
			ld = (LicenseDetails)hash.get("-1");
			ld.licenseCount = "0";
			hash.put(ld.licenseTypeId, ld);
			Long organizationLicenseCount = getOrganizationLicenseCount(softwareId);
			if(organizationLicenseCount != 0){
				ld = (LicenseDetails)hash.get("-3");
				hash.remove(ld.licenseTypeId);
				ld.licenseTypeId = "-4";
				if(organizationLicenseCount == -1){
					ld.isUnlimitedPurchased = Boolean.TRUE;
					ld.licenseCount = "Unlimited*";
					LicenseDetails obj = (LicenseDetails)hash.get("-1");
					if(obj.licenseCount.equals("0")){
						obj.licenseCount = "Unlimited";
					}
				}
				else {
					ld.licenseCount = organizationLicenseCount +"*";
				}
				hash.put(ld.licenseTypeId, ld);
			}  
			else{
				  Long availableDowngrades = getDowngradeLicenseCount(softwareId,siteId);
				  if(availableDowngrades == 0) { // if there is no downgrades at site level then check for organization level
				  	availableDowngrades = getDowngradeLicenseCount(softwareId,-2L);
				  }
				  if(availableDowngrades != 0 || availableDowngrades == -1) {
					  ld = (LicenseDetails)hash.get("-3");
					  hash.remove(ld.licenseTypeId);
					  ld.licenseTypeId = "-5";
					  if(availableDowngrades == -1){
						  ld.isUnlimitedPurchased = Boolean.TRUE;
						  ld.licenseCount = "Unlimited*";
					  }
					  else{
						  ld.licenseCount = availableDowngrades +"*";
					  }      
					  hash.put(ld.licenseTypeId, ld);						  
				  }
			  }  
		  }
		  // The CAL entry appears only when a CAL type was found and its count is non-zero; -1
		  // shows as "Unlimited".
		  if(calPurchaseCount!=0) {
			  ld = new LicenseDetails();
			  ld.licenseTypeId = "-6";
			  ld.licenseTypeName=bnd.getString( "ae.software.license.filter.option.cal");
			  if(calPurchaseCount==-1) {
				  ld.licenseCount="Unlimited";
			  }else {
			   ld.licenseCount=""+calPurchaseCount;
			  }
			  hash.put(ld.licenseTypeId, ld);
		  }
		  return hash;
	}

    /**
     * Returns -1 when the software has unlimited licenses, either recorded in SWComplianceDetails
     * or as a license with a null or -1 installation count. Otherwise returns purchased minus
     * allocated summed over its non-CAL licenses that are not disposed, or 0 when there are none.
     */
    private Long getOrganizationLicenseCount(Long softwareId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "PURCHASED"));
        Criteria criteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        // A PURCHASED of -1 marks unlimited licenses, so the per-license sum is skipped.
        criteria = criteria.and(Column.getColumn("SWComplianceDetails", "PURCHASED"), -1L, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("SWComplianceDetails")) {
            return -1L;
        }
        sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        String[] componentId = {"COMPONENTID"};
        Join resources = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, Join.LEFT_JOIN);
        sql.addJoin(resources);
        String[] resourceId = {"RESOURCEID"};
        Join softwareLicenses = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, Join.LEFT_JOIN);
        sql.addJoin(softwareLicenses);
        String[] licenseTypeId = {"LICENSETYPEID"};
        Join licenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, Join.LEFT_JOIN);
        sql.addJoin(licenseType);
        String[] trackById = {"TRACKBYID"};
        Join trackBy = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, Join.LEFT_JOIN);
        sql.addJoin(trackBy);
        Join organizationLicense = new Join("SoftwareLicenses", "OrganizationLicenses", resourceId, resourceId, Join.INNER_JOIN);
        sql.addJoin(organizationLicense);
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
        Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", QueryConstants.NOT_EQUAL);
        cri = cri.and(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), QueryConstants.NOT_EQUAL);
        sql.setCriteria(cri);
        CommonAssetUtil.getInstance().updateCriteriaToIgnoreDowngradedLicenses(sql);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("SoftwareLicenses")) {
            Row row = null;
            Long purchased = 0L;
            Long allocated = 0L;
            Long available = 0L;
            for (Iterator it = dObj.getRows("SoftwareLicenses"); it.hasNext();) {
                row = (Row) it.next();
                purchased = (Long) row.get("INSTALLATIONSCOUNT");
                allocated = (Long) row.get("ALLOCATED");
                // One unlimited license makes the whole total unlimited, so the loop stops here.
                if((purchased == null) || purchased == -1L) {
                    return -1L;
                } else {
                    // Licenses of 10 with 4 allocated and 5 with 5 allocated give 6.
                    available = available + (purchased - allocated);
                }
            }
            return available;
        }
        return 0L;
    }

    /**
     * Base query for non-disposed licenses of one software. It is narrowed to siteId by
     * updateSiteCriteriaForSoftware and then passed through
     * updateCriteriaToIgnoreDowngradedLicenses.
     */
    private SelectQuery getSelectQueryForLicenseSummary(Long softwareId, Long siteId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        String[] licTypeId = {"LICENSETYPEID"};
        Join licenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licTypeId, licTypeId, Join.LEFT_JOIN);
        sql.addJoin(licenseType);
        String[] resId = {"RESOURCEID"};
        Join resJoin = new Join("SoftwareLicenses", "Resources", resId, resId, Join.LEFT_JOIN);
        sql.addJoin(resJoin);
        String[] compId = {"COMPONENTID"};
        Join component = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, Join.LEFT_JOIN);
        sql.addJoin(component);
        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), QueryConstants.NOT_EQUAL);
        sql.setCriteria(criteria);
        updateSiteCriteriaForSoftware(sql, siteId);
        CommonAssetUtil.getInstance().updateCriteriaToIgnoreDowngradedLicenses(sql);
        return sql;
    }

    private SelectQuery getLicensesByTypeSQL(Long softwareId, Long siteId) throws Exception {
        SelectQuery sql = getSelectQueryForLicenseSummary(softwareId, siteId);
        // For software without a site (-2), only licenses tracked by Workstation or User are
        // counted.
        if (siteId != null && siteId == -2L){
            String[] trackById = {"TRACKBYID"};
            Join trackBy = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, Join.LEFT_JOIN);
            sql.addJoin(trackBy);
            Criteria criteria = sql.getCriteria();
            criteria = criteria.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), new String[]{"Workstation","User"} , QueryConstants.IN);
            sql.setCriteria(criteria);
        }
        // Grouping is by license type, so every other column is wrapped in MAX and the
        // installation counts are summed.
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenses", "RESOURCEID")));
        Column column = Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT").summation();
        // The sum keeps the INSTALLATIONSCOUNT name and the SoftwareLicenses alias, so grouped
        // rows read like plain license rows.
        column.setColumnName("INSTALLATIONSCOUNT");
        column.setColumnAlias("INSTALLATIONSCOUNT");
        column.setTableAlias("SoftwareLicenses");
        sql.addSelectColumn(column);
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenses", "LICENSETYPEID")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenseTypes", "TRACKBYID")));
        List list = new ArrayList(1);
        list.add(Column.getColumn("SoftwareLicenses", "LICENSETYPEID"));
        GroupByClause gbc = new GroupByClause(list);
        sql.setGroupByClause(gbc);
        return sql;
    }

    /**
     * Lists the per-site compliance rows of one software, each with its difference. filterBy
     * "violatedsites" selects type 2 rows.
     */
    public ArrayList getSiteBasedCompliance(Long softwareId, String filterBy) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SITEID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "INSTALLED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "ALLOCATED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        String[] siteId = {"SITEID"};
        Join siteDef = new Join("SWComplianceBySite", "SiteDefinition", siteId, siteId, Join.LEFT_JOIN);
        sql.addJoin(siteDef);
        String[] orgId = {"ORG_ID"};
        Join org = new Join("SiteDefinition", "SDOrganization", siteId, orgId, Join.LEFT_JOIN);
        sql.addJoin(org);
        
        Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        // Any other filterBy, including null, selects compliance type 3.
        if("violatedsites".equals(filterBy)) {
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), 2L, QueryConstants.EQUAL);
        } else {
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), 3L, QueryConstants.EQUAL);
        }
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            cri = SDPAPIUtil.mergeCriteria(cri, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID"));
        }
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        ArrayList swComplianceDetails = new ArrayList();
        if (dObj.containsTable("SWComplianceBySite")) {
            Row row = null;
            long available = 0;
            for (Iterator it = dObj.getRows("SWComplianceBySite"); it.hasNext();) {
                row = (Row) it.next();
                SiteBasedCompliance obj = new SiteBasedCompliance();
                obj.siteId = (Long) row.get("SITEID");
                if (obj.siteId != null){
                    // The site name comes from the SDOrganization rows fetched by the join,
                    // matched on ORG_ID equal to this row's SITEID.
                    obj.siteName = (String) dObj.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), (Long) row.get("SITEID"), QueryConstants.EQUAL)).get("NAME");
                } else {
                    // -2 marks compliance rows without a site. The two count helpers below turn it
                    // back into null for their SITEID match.
                    obj.siteId = -2L;
                    obj.siteName =  "Not associated to any site";
                }
                obj.purchased = (Long) row.get("TOTALSITELICENSES");
                obj.installed = (Long) row.get("INSTALLED");
                obj.allocated = (Long) row.get("ALLOCATED");
                //organization license allocated agent count is needed to calculate overallocated and under licensed software
                obj.orglicensesallocatedcount = getAllocatedOrganizationLicenseCount(obj.siteId, (Long) row.get("SOFTWAREID"));
                obj.allocatedDowngradeLicenseCount = getAllocatedDowngradeLicenseCount(obj.siteId, (Long) row.get("SOFTWAREID"));
                // difference stays unset when TOTALSITELICENSES is null.
                if (obj.purchased != null) {
                    if("violatedsites".equals(filterBy)) {
                        // For violated sites the difference is allocated minus installed, so 3
                        // allocated against 5 installed gives -2.
                        available = obj.allocated  - obj.installed;
                        obj.difference = available;
                    } else {
                        // Open license count for the site: purchased minus licenses in use, with
                        // installations allocated through organization licenses and through
                        // downgrade licenses taken back out. For example, purchased 10, allocated
                        // 8, allocated to downgrade software 2, organization 3 and downgrade 1
                        // gives 10 - (8 + 2 - 3 - 1) = 4.
                        available = obj.purchased - (obj.allocated + (Long) row.get("ALLOCATEDTODOWNGRADESW") - obj.orglicensesallocatedcount - obj.allocatedDowngradeLicenseCount);
                        obj.difference = available;
                    }
                }
                swComplianceDetails.add(obj);
            }
        }
        return swComplianceDetails;
    }

    
    private Integer getAllocatedDowngradeLicenseCount(Long siteId, Long softwareId) throws Exception{
        Integer allocatedCount = 0;
        // -2 stands for software not associated to any site
        siteId = siteId != null && siteId == -2L ? null : siteId;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
            // COUNT of matching installations, aliased back to SOFTWAREINFOID so the single result
            // row is read under that name.
            Column columnObj = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
            columnObj.setColumnName("SOFTWAREINFOID");
            columnObj.setColumnAlias("SOFTWAREINFOID");
            columnObj.setTableAlias("SoftwareInfo");
            query.addSelectColumn(columnObj);
            String[] resId = {"RESOURCEID"};
            Join swLicense = new Join("SoftwareInfo", "SoftwareLicenses", new String[]{"LICENSEID"}, resId, Join.INNER_JOIN);
            query.addJoin(swLicense);
            
            Join resource = new Join("SoftwareInfo", "Resources", new String[]{"WORKSTATIONID"}, resId, Join.LEFT_JOIN);
            query.addJoin(resource);
            
            Criteria criteria =new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
            // Only installations linked to a license, not part of a suite, on the given site, and
            // whose license is a downgrade license.
            criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null , QueryConstants.NOT_EQUAL);
            criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false , QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("Resources", "SITEID"), siteId , QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), true , QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject dObject = DataAccessUtil.getInstance().get(query);
            if(dObject.containsTable("SoftwareInfo")){
                allocatedCount = (Integer)dObject.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID");
            }
        }catch(Exception exp){
            logger.log(Level.INFO, "Error while fetching org license allocated workstation count : {0}", new Object [] {exp.getMessage()});
        }
        return allocatedCount;
    }

    
    private Integer getAllocatedOrganizationLicenseCount(Long siteId, Long softwareId) throws Exception{
        Integer allocatedCount = 0;
        // -2 stands for software not associated to any site
        siteId = siteId != null && siteId == -2L ? null : siteId;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
            Column columnObj = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
            columnObj.setColumnName("SOFTWAREINFOID");
            columnObj.setColumnAlias("SOFTWAREINFOID");
            columnObj.setTableAlias("SoftwareInfo");
            query.addSelectColumn(columnObj);
            Criteria criteria =new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null , QueryConstants.NOT_EQUAL);
            criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false , QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("Resources", "SITEID"), siteId , QueryConstants.EQUAL);
            // Counts installations linked through an organization license whose software license
            // is not a downgrade license. Downgrade licenses are counted by
            // getAllocatedDowngradeLicenseCount instead.
            criteria = criteria.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"), null , QueryConstants.NOT_EQUAL);
            criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), true , QueryConstants.NOT_EQUAL);
            // Criteria and joins are both set before the query runs, so their order here does not
            // change the result.
            query.setCriteria(criteria);
            String[] resId = {"RESOURCEID"};
            Join orgLicense = new Join("SoftwareInfo", "OrganizationLicenses", new String[]{"LICENSEID"}, resId, Join.INNER_JOIN);
            query.addJoin(orgLicense);
            Join swLicense = new Join("OrganizationLicenses", "SoftwareLicenses", resId, resId, Join.INNER_JOIN);
            query.addJoin(swLicense);
            Join resourceJoin = new Join("SoftwareInfo", "Resources",new String[]{"WORKSTATIONID"}, new String [] {"RESOURCEID"}, Join.LEFT_JOIN);
            query.addJoin(resourceJoin);
            DataObject dObject = DataAccessUtil.getInstance().get(query);
            if(dObject.containsTable("SoftwareInfo")){
                allocatedCount = (Integer)dObject.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID");
            }
        }catch(Exception exp){
            // Any failure is logged and the count falls back to 0.
            logger.log(Level.INFO, "Error while fetching org license allocated workstation count : {0}", new Object [] {exp.getMessage()});
        }
        return allocatedCount;
    }

    public HashMap getSiteBasedCompliance(Long softwareId) throws Exception{
        // -1 stands for all sites in the overload below.
        return getSiteBasedCompliance(softwareId, Long.valueOf(-1L));
    }

    
    /**
     * Counts the sites of one software that are under-licensed (type 2) and over-licensed (type
     * 3).
     */
    public HashMap getSiteBasedCompliance(Long softwareId, Long siteId) throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "INSTALLED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"));
        Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        // A siteId above 0 selects one site and -2 selects rows with no site. Null, -1 or any
        // other value leaves the site unfiltered.
        if(siteId != null && siteId > 0) {
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
        } else if(siteId != null && siteId == -2){
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, QueryConstants.EQUAL);//Criteria is constructed to display the software which has not associated to site
        }
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            cri = SDPAPIUtil.mergeCriteria(cri, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID"));
        }
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        int underLicensed = 0;
        int overLicensed = 0;
        if (dObj.containsTable("SWComplianceBySite")) {
            Long purchased = 0L;
            // Organization wide unlimited licenses are checked for no site, and for all sites unless an MSP admin is viewing
            if(siteId == null || (siteId == -1L && !(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))) {
                cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
                cri = cri.and(Column.getColumn("SWComplianceDetails", "PURCHASED"), -1L, QueryConstants.EQUAL);
                if(DataAccessUtil.getInstance().get("SWComplianceDetails", cri).containsTable("SWComplianceDetails")) {
                    purchased = -1L;
                }
            }
            // When an unlimited organization license exists, both counts stay 0 and the map below
            // gets the compliant entry 1 -> 1.
            if(purchased != -1L) {
                cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
                cri = cri.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), 2L, QueryConstants.EQUAL);
                // These criteria filter the rows already held in dObj. The SOFTWAREID condition
                // repeats the fetch filter, and the type id picks the rows counted as
                // under-licensed.
                for (Iterator it = dObj.getRows("SWComplianceBySite", cri); it.hasNext();) {
                    it.next();
                    underLicensed++;
                }
                cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
                cri = cri.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), 3L, QueryConstants.EQUAL);
                for (Iterator it = dObj.getRows("SWComplianceBySite", cri); it.hasNext();) {
                    it.next();
                    overLicensed++;
                }
            }
           
        }
        // Keys are Long 2 and 3, plus 1 only when both counts are 0, so callers must look them up
        // with Long keys. Values for 2 and 3 are Integer, while the value for 1 is a Long.
        // Insertion order keeps 2 and 3 first.
        HashMap data = new LinkedHashMap(2);
        data.put(2L,underLicensed);
        data.put(3L, overLicensed);
        if(underLicensed == 0 && overLicensed == 0){
            data.put(1L, 1L);
        }
        return data;
    }

	
	public HashMap getSoftwareInstallationDetails(Long softwareID, Long siteId) throws Exception {
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareID, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false, QueryConstants.EQUAL);
		Long disposedId = CommonAssetUtil.getInstance().getAssetStateId("Disposed");
		Long expiredId = CommonAssetUtil.getInstance().getAssetStateId("Expired");
		
		// Installations on assets in the Expired or Disposed state are left out of all three
		// counts.
		cri = cri.and(Column.getColumn("Resources", "RESOURCESTATEID"), new Long[] {expiredId,disposedId} ,QueryConstants.NOT_IN);
		sql.setCriteria(cri);
		
		String[] wsId = {"WORKSTATIONID"};
		Join sysinfo = new Join("SoftwareInfo", "SystemInfo", wsId, wsId, Join.LEFT_JOIN);
		sql.addJoin(sysinfo);
		
		String[] resId = {"RESOURCEID"};
		Join res = new Join("SystemInfo", "Resources", wsId, resId, Join.LEFT_JOIN);
		sql.addJoin(res);
		
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
		
		// Called after setCriteria, since setCriteria would replace a filter added earlier.
		CommonAssetUtil.getInstance().updateSiteCriteria(sql, siteId);
		
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		Long totalCount = 0L, licensed = 0L, unlicensed = 0L;
		Iterator it;
		
		if(dObj.containsTable("SoftwareInfo")) {
			// Every fetched row has LICENSEID either null or not null, so licensed plus unlicensed
			// always equals totalCount.
			totalCount = (long)dObj.size("SoftwareInfo");
			it = dObj.getRows("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.EQUAL));
			while(it.hasNext()) {
				it.next();
				unlicensed++;
			}
			
			it = dObj.getRows("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.NOT_EQUAL));
			while(it.hasNext()) {
				it.next();
				licensed++;
			}
		}
		
		// LinkedHashMap keeps the keys in the order they are put.
		HashMap data = new LinkedHashMap();
		data.put("totalInstallations", totalCount);
		data.put("licensed", licensed);
		data.put("unlicensed", unlicensed);
		
		return data;
	}

	
	public HashMap getSoftwareUserDetails(Long softwareID, Long siteId) throws Exception {
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareID, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false, QueryConstants.EQUAL);
		
		sql.setCriteria(cri);
		
		String[] wsId = {"WORKSTATIONID"};
		Join sysinfo = new Join("SoftwareInfo", "SystemInfo", wsId, wsId, Join.LEFT_JOIN);
		sql.addJoin(sysinfo);
		
		String[] resId = {"RESOURCEID"};
		Join res = new Join("SystemInfo", "Resources", wsId, resId, Join.LEFT_JOIN);
		sql.addJoin(res);
		
		Join resOwner = new Join("Resources", "ResourceOwner", resId, resId, Join.LEFT_JOIN);
		sql.addJoin(resOwner);
		
		sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
		sql.addSelectColumn(Column.getColumn("ResourceOwner", "USERID"));
		sql.addSelectColumn(Column.getColumn("ResourceOwner", "DEPTID"));
		
		CommonAssetUtil.getInstance().updateSiteCriteria(sql, siteId);
		
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		Long totalCount = 0L, userCount = 0L, departmentCount = 0L;
		Iterator it;
		
		if(dObj.containsTable("ResourceOwner")) {
			// Only ResourceOwner rows are counted. An owner row with no USERID is counted as a
			// department assignment, and any other row as a user assignment, so user plus
			// department equals totalUsers.
			totalCount = (long)dObj.size("ResourceOwner");
			it = dObj.getRows("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "USERID"), null, QueryConstants.EQUAL));
			while(it.hasNext()) {
				it.next();
				departmentCount++;
			}
			
			it = dObj.getRows("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "USERID"), null, QueryConstants.NOT_EQUAL));
			while(it.hasNext()) {
				it.next();
				userCount++;
			}
		}
		
		HashMap data = new LinkedHashMap();
		data.put("totalUsers", totalCount);
		data.put("user", userCount);
		data.put("department", departmentCount);
		
		return data;
	}

	
	//To allocate workstations to software license
		public void allocateLicense(Long softwareID, Long licenseId, Long[] wsIds) throws Exception{
			
			Row swInfoRow;
			
			Long licenseSiteId = new SoftwareLicenseRepository().getLicenseSite(licenseId); 
			Map<Long, Long> wsSites = null;
			boolean isCompanyWideLicense = false;
			// A site id of -1 marks a company wide license
			if( licenseSiteId.longValue() == -1L ){
				isCompanyWideLicense = true;
			}
			else{
				wsSites = CommonAssetUtil.getInstance().getAssetsSite(wsIds);
			}
			
			int count=0;
			for (Long workstationId : wsIds) {
				// A company wide license is given to every listed workstation. Otherwise a
				// workstation gets it only when its site equals the license's site. Workstations
				// with no SoftwareInfo row for this software are skipped.
				if( isCompanyWideLicense || wsSites.get(workstationId).equals(licenseSiteId) ){
					Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareID, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL));
					DataObject swInfoDO = DataAccessUtil.getInstance().get("SoftwareInfo", criteria);
					if(swInfoDO.containsTable("SoftwareInfo")) {
						swInfoRow = swInfoDO.getFirstRow("SoftwareInfo");
						swInfoRow.set("LICENSEID", licenseId);
						swInfoDO.updateRow(swInfoRow);
						ResourcesUtil.getInstance().update(swInfoDO);
						count++;
					}
				}
			}
		}

		
		/**
		 * Result keys appear only when base, upgrade or downgrade license rows exist. Otherwise
		 * the map is returned empty.
		 */
		public HashMap getSoftwareLicensesDetails(Long softwareId, Long siteId) throws Exception {
			HashMap licenseDetails = new LinkedHashMap();
			HashMap upgradedFromSoftwares = new LinkedHashMap();
			SelectQuery sql = getSelectQueryForLicenseSummary(softwareId, siteId);
			String[] trackById = {"TRACKBYID"};
			Join trackBy = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, Join.LEFT_JOIN);
			sql.addJoin(trackBy);
			
			Criteria criteria = sql.getCriteria();
			// Only licenses tracked by workstation or by user are summarised.
			criteria = criteria.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), new String[]{"Workstation", "User"}, QueryConstants.IN);
			sql.setCriteria(criteria);
			
			String[] swId = {"SOFTWAREID"};
			Join swList = new Join("ComponentDefinitionSoftware", "SoftwareList", swId, swId, Join.LEFT_JOIN);
			sql.addJoin(swList);
			
			sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
			sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"));
			sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"));
			sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
			sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
			sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			sql.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
			sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
			sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
			sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
			
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			if(dObj.containsTable("SoftwareLicenses")) {
				//A license without an installation count stands for unlimited installations
				
				criteria = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.FALSE, QueryConstants.EQUAL);
				criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, QueryConstants.EQUAL);
				
				boolean isUnlimitedInstallations = false;
				Row row = null;
				Long purchasedCount = 0L;
				Long baseLicenseId = null;
				
				// Only plain base licenses are summed here. The loop stops at the first one with
				// no installation count, so any unlimited base license makes the total
				// "Unlimited". For example, counts 5 and 10 give 15, while 5, null, 10 gives
				// "Unlimited". baseLicenseId is left holding the last row visited and is used only
				// to find the display name.
				Iterator it = dObj.getRows("SoftwareLicenses", criteria);
				while(it.hasNext()) {
					row = (Row)it.next();
					baseLicenseId = (Long)row.get("RESOURCEID");
					Long purchased = (Long)row.get("INSTALLATIONSCOUNT");
					if(purchased == null) {
						isUnlimitedInstallations = true;
						break;
					}else
						purchasedCount += purchased;
				}
				
				// Falls back to looking the name up by softwareId when there is no base license
				// row or the chain from license to software breaks.
				String swName = getSoftwareName(dObj, baseLicenseId);
				if(swName == null) {
					swName = getSoftwareName(softwareId);
				}
				// Every dot in the name becomes "•" before the name is used as a map key, so the
				// returned keys never contain ".".
				swName = swName.replaceAll("\\.", "•");
				
				HashMap data = new LinkedHashMap();
				if(isUnlimitedInstallations)
					data.put(swName, "Unlimited");
				else
					data.put(swName, purchasedCount);

				licenseDetails.put("directLicenseDetails", data);
				
				criteria = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.TRUE, QueryConstants.EQUAL);
				criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, QueryConstants.EQUAL);
				
				isUnlimitedInstallations = false;
				HashMap upgradedSWs = new LinkedHashMap();
				Long upgradedFromSoftwareId = null;
				
				Iterator it1 = dObj.getRows("SoftwareLicenses", criteria);
				while(it1.hasNext()) {
					row = (Row)it1.next();
					baseLicenseId = (Long)row.get("RESOURCEID");
					Long purchased = (Long)row.get("INSTALLATIONSCOUNT");
					Row upgradedFromRow = getUpgradedFromSoftwareRow(baseLicenseId);
					upgradedFromSoftwareId = (Long) upgradedFromRow.get("SOFTWAREID");
					swName = (String) upgradedFromRow.get("SOFTWARENAME");
					swName = swName.replaceAll("\\.", "•");
					
					// Upgrade licenses are merged per source software name. Counts add up until
					// one is unlimited, and after that the entry stays "Unlimited". For example, 3
					// then 4 gives 7, 3 then null gives "Unlimited", and a later 4 after that
					// leaves it unchanged.
					if(upgradedSWs.get(swName) != null && !(upgradedSWs.get(swName).toString().equals("Unlimited")))
					{
						if(purchased == null)
							upgradedSWs.put(swName, "Unlimited");
						else
						{
							purchased += (Long)upgradedSWs.get(swName);
							upgradedSWs.put(swName, purchased);
						}
					}
					else
					{
						if(purchased == null)
							upgradedSWs.put(swName, "Unlimited");
						else
							upgradedSWs.put(swName, purchased);
					}
					// Maps each upgraded-from software name to its id. A later row with the same
					// name overwrites the earlier id.
					upgradedFromSoftwares.put(swName, upgradedFromSoftwareId);
				}
				licenseDetails.put("upgradeLicenseDetails", upgradedSWs);
				licenseDetails.put("upgradedFromSoftwares", upgradedFromSoftwares);
			}
			
			return licenseDetails;
		}

		
		/**
		 * Returns DOWNGRADEDLICENSEID from the first row matching both the base license and the
		 * target software, or null when no row matches.
		 */
		public Long getUpgradedFromLicenseId(Long baseLicenseId, Long upgradedFromSoftwareId) throws Exception {
			
			SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
			
			sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
			sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
			
			Criteria criteria = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), baseLicenseId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"), upgradedFromSoftwareId, QueryConstants.EQUAL);
			
			sql.setCriteria(criteria);
			
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("DowngradeLicenses")) {
				return (Long)dObject.getFirstRow("DowngradeLicenses").get("DOWNGRADEDLICENSEID");
			}
			
			return null;
		}

		/**
		 * Returns the SoftwareList row of the software that the given license upgrades from, or
		 * null when the license has no upgrade entry.
		 */
		public Row getUpgradedFromSoftwareRow(Long baseLicenseId) throws Exception {
			
			SelectQuery sql = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
			
			String[] swId = {"SOFTWAREID"};
			String[] upgradedSWs = {"UPGRADEDFROM"};
			Join swList = new Join("UpgradeLicenses", "SoftwareList", upgradedSWs, swId, Join.LEFT_JOIN);
			sql.addJoin(swList);
			
			sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
			sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
			
			Criteria cri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"), baseLicenseId, QueryConstants.EQUAL);
			sql.setCriteria(cri);
			
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("SoftwareList")) {
				return dObject.getFirstRow("SoftwareList");
			}
			
			return null;
		}

		
		
		/**
		 * Walks Resources, then ComponentDefinitionSoftware, then SoftwareList inside the data
		 * object already fetched, without a new query. Returns null as soon as a link in that
		 * chain has no row.
		 */
		private String getSoftwareName(DataObject dObj, Long baseLicenseId) throws Exception {
			
			Row resRow = dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), baseLicenseId, QueryConstants.EQUAL));
			
			if(resRow != null) {
				Long componentId = (Long)resRow.get("COMPONENTID");
				Row compRow = dObj.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), componentId, QueryConstants.EQUAL));
				
				if(compRow != null) {
					Long softwareId = (Long)compRow.get("SOFTWAREID");
					Row swRow = dObj.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
					
					if(swRow != null) {
						return (String)swRow.get("SOFTWARENAME");
					}
				}
			}
			
			return null;
		}

	
	public HashMap getSoftwareDetailsForEdit(Long softwareId) throws Exception {
		
		HashMap hash = new LinkedHashMap();
		
		SelectQuery query  = new SelectQueryImpl(Table.getTable("SoftwareList"));
		String[] swId = {"SOFTWAREID"};
		Join compliance = new Join("SoftwareList", "SWComplianceDetails", swId, swId, Join.LEFT_JOIN);
		query.addJoin(compliance);

		query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
		query.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
		query.addSelectColumn(Column.getColumn("SWComplianceDetails", "PURCHASED"));
		query.addSelectColumn(Column.getColumn("SWComplianceDetails", "ALLOCATED"));
		
		Criteria cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
		query.setCriteria(cri);
		
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		
		if(dObj.containsTable("SoftwareList")) {
			
			Row swRow = dObj.getFirstRow("SoftwareList");
			String softwareName = (String) swRow.get("SOFTWARENAME");
			
			// A name of 80 or more characters is cut to its first 80 and given " ...". For
			// example, 100 characters become 84, and exactly 80 also gets the suffix.
			if(softwareName.length() >= 80)
				softwareName = softwareName.substring(0, 80) + " ...";
			
			hash.put("SOFTWAREID", (Long)swRow.get("SOFTWAREID"));
			hash.put("SOFTWARENAME", softwareName);
			// A missing description is shown as "-".
			hash.put("DESCRIPTION", (swRow.get("DESCRIPTION") == null) ? "-" : (String)swRow.get("DESCRIPTION"));
			hash.put("SWMANUFACTURERID", (Long)swRow.get("SWMANUFACTURERID"));
			hash.put("SOFTWARECATEGORYID", (Long)swRow.get("SOFTWARECATEGORYID"));
			hash.put("SOFTWARETYPEID", (Long)swRow.get("SOFTWARETYPEID"));
			// COST is present in the map only while the ServiceCatalog module is enabled.
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				hash.put("COST", CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double) swRow.get("COST")));
			}
				
			Row complicenRow = dObj.getRow("SWComplianceDetails", new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), (Long)swRow.get("SOFTWAREID"), QueryConstants.EQUAL));
			Boolean isEdiable = true;
			if(complicenRow != null) {
				
				Long purchased = (Long) complicenRow.get("PURCHASED");
				Long allocated = (Long) complicenRow.get("ALLOCATED");
				
				// The software stays editable only when nothing is purchased (null or 0) and
				// nothing is allocated (null or not above 0).
				if(purchased != null && purchased != 0) {
					isEdiable = false;
				}else if(allocated != null && allocated >0) {
					isEdiable = false;
				}
				 
			}
			
			hash.put("ISEDITABLE", isEdiable);
		}
			
		return hash;
	}

	
	public DataObject getSoftwareCategories() throws Exception {
		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SoftwareCategory"));
		sq.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
		sq.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"));
		// Sorted by category name in ascending order.
		sq.addSortColumn(new SortColumn("SoftwareCategory", "SOFTWARECATEGORY", true));
		
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		
		return dObj;
	}

	/**
	 * Returns a map holding the downgraded targets' ids and allocated counts per name, the total
	 * allocation, the base software name and the base allocation count. The name stays null when
	 * no SoftwareList row matches.
	 */
	public HashMap getAllocatdDetails(Long softwareId, Long siteId) throws Exception {

		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));

		String[] downgradeLicId = { "DOWNGRADEDLICENSEID" };
		String[] resId = { "RESOURCEID" };
		Join swLicense = new Join("DowngradeLicenses", "SoftwareLicenses", downgradeLicId, resId, Join.LEFT_JOIN);
		sql.addJoin(swLicense);

		Join resJoin = new Join("SoftwareLicenses", "Resources", resId, resId, Join.LEFT_JOIN);
		sql.addJoin(resJoin);

		String[] swId = { "SOFTWAREID" };
		String[] downgradeToSw = { "DOWNGRADEDTO" };

		Join downgradeFrom = new Join("DowngradeLicenses", "SoftwareList", downgradeToSw, swId, Join.LEFT_JOIN);
		sql.addJoin(downgradeFrom);

		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));

		Criteria criteria = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"), softwareId,
				QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ALLOCATED"), Long.valueOf(0),
				QueryConstants.GREATER_THAN);

		sql.setCriteria(criteria);

		if (ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
			updateSiteCriteriaForSoftware(sql, siteId, true);
		}
		else {
			updateSiteCriteriaForSoftware(sql, siteId);
		}
		DataObject dObj = DataAccessUtil.getInstance().get(sql);

		HashMap otherSWLicenseAllocated = new LinkedHashMap<>();
		HashMap allocatedToOtherSoftwares = new LinkedHashMap<>();

		Long allocatedToOtherSoftwareCount = 0L;
		if (dObj.containsTable("DowngradeLicenses")) {
			Row row = null;
			Iterator it = dObj.getRows("DowngradeLicenses");

			while (it.hasNext()) {
				row = (Row) it.next();

				Long allocated = (Long) dObj.getRow("SoftwareLicenses",
						new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"),
								(Long) row.get("DOWNGRADEDLICENSEID"), QueryConstants.EQUAL)).get("ALLOCATED");

				String swName = (String) dObj
						.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),
								(Long) row.get("DOWNGRADEDTO"), QueryConstants.EQUAL))
						.get("SOFTWARENAME");
				// Dots in the name become U+2022 bullets before the name is used as a map key. The
				// base name below gets the same substitution, so the two stay comparable.
				swName = swName.replaceAll("\\.", "\u2022");
				// The grand total is added before the per-name merge below, so each row counts
				// once. For example, rows A:3, A:2 and B:4 give a total of 9 and a map of {A:5,
				// B:4}.
				allocatedToOtherSoftwareCount += allocated;

				// Rows for different software ids that share a name are merged under that name;
				// allocatedToOtherSoftwares keeps only the first id seen for it.
				if (otherSWLicenseAllocated.containsKey(swName)) {
					allocated += (Long) otherSWLicenseAllocated.get(swName);
				} else {
					allocatedToOtherSoftwares.put(swName, (Long) row.get("DOWNGRADEDTO"));
				}
				otherSWLicenseAllocated.put(swName, allocated);

			}
		}

		sql = new SelectQueryImpl(Table.getTable("SoftwareList"));

		Join softwareDetails = new Join("SoftwareList", "SoftwareInfo", swId, swId, Join.LEFT_JOIN);
		sql.addJoin(softwareDetails);

		String[] wsId = { "WORKSTATIONID" };
		sql.addJoin(new Join("SoftwareInfo", "Resources", wsId, resId, Join.LEFT_JOIN));

		criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.NOT_EQUAL);
		sql.setCriteria(criteria);

		if (ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
			updateSiteCriteriaForSoftware(sql, siteId, true);
		}
		else {
			updateSiteCriteriaForSoftware(sql, siteId);
		}
		Column countColumn = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
		countColumn.setColumnAlias("SOFTWAREINFOID");
		countColumn.setColumnName("SOFTWAREINFOID");
		countColumn.setTableAlias("SoftwareInfo");

		sql.addSelectColumn(countColumn);
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));

		// The name goes through an aggregate because the query groups by SOFTWAREID; since each
		// group holds one id, the result is still that software's name.
		Column nameColumn = Column.getColumn("SoftwareList", "SOFTWARENAME").maximum();
		nameColumn.setColumnName("SOFTWARENAME");
		nameColumn.setColumnAlias("SOFTWARENAME");
		nameColumn.setTableAlias("SoftwareList");

		sql.addSelectColumn(nameColumn);
		ArrayList list = new ArrayList(1);
		list.add(Column.getColumn("SoftwareList", "SOFTWAREID"));

		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);
		dObj = DataAccessUtil.getInstance().get(sql);

		String baseSoftwareName = null;
		Long allocateBaseSoftwareCount = Long.valueOf(0);
		Long totalAllocated = Long.valueOf(0);

		if (dObj.containsTable("SoftwareList")) {
			baseSoftwareName = (String) dObj.getFirstRow("SoftwareList").get("SOFTWARENAME");
			baseSoftwareName = baseSoftwareName.replaceAll("\\.", "\u2022");
		}

		allocateBaseSoftwareCount = Long.valueOf(0);
		if (dObj.containsTable("SoftwareInfo")) {
			Row row = dObj.getFirstRow("SoftwareInfo");
			allocateBaseSoftwareCount += Long.valueOf(((Integer) row.get("SOFTWAREINFOID")).intValue());
			totalAllocated += Long.valueOf(((Integer) row.get("SOFTWAREINFOID")).intValue());
		}

		// The total is the installations without a license of this software plus the licenses
		// downgraded to other software. For example, 5 + 9 = 14.
		totalAllocated += allocatedToOtherSoftwareCount;

		HashMap hash = new LinkedHashMap<>();
		hash.put("allocatedToOtherSoftwares", allocatedToOtherSoftwares);
		hash.put("otherSWLicenseAllocated", otherSWLicenseAllocated);
		hash.put("totalAllocated", totalAllocated);
		hash.put("baseSoftwareName", baseSoftwareName);
		hash.put("allocateBaseSoftwareCount", allocateBaseSoftwareCount);
		return hash;
	}

	/**
	 * Same filter, with the -2 selection compared against -1 rather than null.
	 */
	private void updateSiteCriteriaForSoftware(SelectQuery sql, Long siteId) throws Exception {
		updateSiteCriteriaForSoftware(sql, siteId, false);
	}

	
	// siteId > 0 selects one site, -2 resources not in any site, -1 all sites the technician may see
	private void updateSiteCriteriaForSoftware(SelectQuery sql, Long siteId,boolean fetchNotInAnySite) throws Exception {
		Criteria criteria = sql.getCriteria();
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
			// Read the criteria again after addSiteCriteria, because that call changes the query's
			// criteria; building on the copy from the start would drop the technician's site
			// filter when the query's criteria are set again at the end.
			criteria = sql.getCriteria();
			if (siteId != null && siteId > 0) {
				criteria = criteria.and(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.EQUAL);
			} else if (siteId != null && siteId == -2) {
				// With the flag, "not in any site" matches resources whose SITEID is null; without
				// it, the filter compares SITEID with -1. Callers choose the flag from the user's
				// role.
				if(fetchNotInAnySite) {
					 criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null,
							 QueryConstants.EQUAL);
				}else {
				 criteria = criteria.and(Column.getColumn("Resources", "SITEID"), ((long) -1), QueryConstants.EQUAL);
				}
			} else if (siteId != null && siteId == -1) {
				criteria = SDPAPIUtil.mergeCriteria(criteria,
						TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("Resources", "SITEID"));
			}
		}
		else {
			if (siteId != null && siteId > 0) {
				criteria = criteria.and(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.EQUAL);
			} else if (siteId != null && siteId == -2) {
				criteria = criteria.and(Column.getColumn("Resources", "SITEID"), ((long) -1), QueryConstants.EQUAL);
			}
		}
		sql.setCriteria(criteria);
	}

	/**
	 * Maps each active downgraded license id to the name of the software it was downgraded from.
	 * Returns null, not an empty map, when no row matches.
	 */
	public Map getAvailableDowngradeLicenseDetails(Long softwareId,Long selectedSiteId) throws Exception {
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		
		String[] swId = {"SOFTWAREID"};
		String[] downgradeSWIds = {"DOWNGRADEDFROM"};
		Join join = new Join("DowngradeLicenses","SoftwareList", downgradeSWIds, swId,Join.LEFT_JOIN);
		sql.addJoin(join);

		String[] resId = {"RESOURCEID"};
		String[] downgradedId = {"DOWNGRADEDLICENSEID"};
		Join swLicense = new Join("DowngradeLicenses", "SoftwareLicenses", downgradedId, resId, Join.LEFT_JOIN);
		sql.addJoin(swLicense);

		String[] statusId = {"STATUSID"};
		Join status = new Join("SoftwareLicenses", "LicenseStatus", statusId, statusId, Join.LEFT_JOIN);
		sql.addJoin(status);

		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));

		Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"), softwareId,
				QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("LicenseStatus", "STATUSNAME"), "Active", QueryConstants.EQUAL,false);

		sql.setCriteria(cri);

		// Resources is joined only when a site filter refers to it. Under restricted access, a
		// positive site also keeps resources with no site, -2 keeps only those, and any other
		// value applies the technician's site criteria.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			sql.addJoin(new Join("SoftwareLicenses","Resources",new String[] { "RESOURCEID" }, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
			if( selectedSiteId != null && selectedSiteId > 0 ) {
			    Criteria criteria = sql.getCriteria();
                Criteria tempCriteria = new Criteria(Column.getColumn("Resources","SITEID"), selectedSiteId ,  QueryConstants.EQUAL);
                tempCriteria = tempCriteria.or(Column.getColumn("Resources","SITEID"),  null ,  QueryConstants.EQUAL);
                criteria = criteria.and(tempCriteria);
                sql.setCriteria(criteria);
                }
			else if(selectedSiteId != null && selectedSiteId==-2) {
	                Criteria criteria = sql.getCriteria();
	                criteria = criteria.and(Column.getColumn("Resources","SITEID"), null, QueryConstants.EQUAL );
	                sql.setCriteria(criteria);
			}
			else {
				ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
			}
		}
		else {
		    if( selectedSiteId != null && selectedSiteId > 0 ) {
                sql.addJoin(new Join("SoftwareLicenses","Resources",new String[] { "RESOURCEID" }, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
                Criteria criteria = sql.getCriteria();
                Criteria tempCriteria = new Criteria(Column.getColumn("Resources","SITEID"), selectedSiteId ,  QueryConstants.EQUAL);
                tempCriteria = tempCriteria.or(Column.getColumn("Resources","SITEID"),  null ,  QueryConstants.EQUAL);
                criteria = criteria.and(tempCriteria);
                sql.setCriteria(criteria);
                }
            else if(selectedSiteId != null && selectedSiteId==-2) {
                     sql.addJoin(new Join("SoftwareLicenses","Resources",new String[] { "RESOURCEID" }, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
                     Criteria criteria = sql.getCriteria();
                     criteria = criteria.and(Column.getColumn("Resources","SITEID"), null, QueryConstants.EQUAL );
                     sql.setCriteria(criteria);
            }
		}

		DataObject dObj = DataAccessUtil.getInstance().get(sql);

		Map licenseDetails = null;

		if (dObj.containsTable("DowngradeLicenses")) {
			licenseDetails = new LinkedHashMap(dObj.size("DowngradeLicenses"));

			Long downgradedLicenseId = null;
			Long downgradedFromSoftwareId = null;
			Row row = null;
			Iterator it = dObj.getRows("DowngradeLicenses");

			while (it.hasNext()) {
				row = (Row) it.next();
				downgradedLicenseId = (Long) row.get("DOWNGRADEDLICENSEID");
				downgradedFromSoftwareId = (Long) row.get("DOWNGRADEDFROM");

				cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), downgradedFromSoftwareId,
						QueryConstants.EQUAL);

				Row softwareRow = dObj.getRow("SoftwareList", cri);

				// A license whose source software row is missing is left out of the map.
				if (softwareRow != null) {
					licenseDetails.put(downgradedLicenseId, softwareRow.get("SOFTWARENAME"));
				}
			}
		}

		return licenseDetails;
	}

	/**
	 * Sums installations minus allocations over the active base licenses of downgrades to this
	 * software.
	 */
	public Long getDowngradeLicenseCount(Long softwareId,Long selectedSiteId) throws Exception {
               SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		
		String [] resId={"RESOURCEID"};
		String [] downgradedId={"BASELICENSEID"};
		// This method joins on BASELICENSEID, while the other downgrade queries join on
		// DOWNGRADEDLICENSEID.
		Join swLicense = new Join("DowngradeLicenses","SoftwareLicenses", downgradedId, resId,Join.LEFT_JOIN);
		sql.addJoin(swLicense);
		
		String [] statusId={"STATUSID"};
		Join status = new Join("SoftwareLicenses","LicenseStatus", statusId, statusId,Join.LEFT_JOIN);
		sql.addJoin(status);
		
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
	        sql.addSelectColumn(Column.getColumn("SoftwareLicenses","INSTALLATIONSCOUNT"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","ALLOCATED"));

		Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"), softwareId,QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("LicenseStatus", "STATUSNAME"), "Active", QueryConstants.EQUAL,false);

		sql.setCriteria(cri);

		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			sql.addJoin(new Join("SoftwareLicenses","Resources",new String[] { "RESOURCEID" }, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
			if( selectedSiteId != null && selectedSiteId > 0 ) {
				   Criteria existingCriteria = sql.getCriteria();
					// The selected site is passed together with null, so licenses on resources
					// with no site are counted too.
					existingCriteria = existingCriteria.and(Column.getColumn("Resources","SITEID"), new Long[]{selectedSiteId,null}, QueryConstants.IN);
				    sql.setCriteria(existingCriteria);
				}
			else if( selectedSiteId != null && selectedSiteId == -2 ) {
				   Criteria criteria = sql.getCriteria();
				   criteria = criteria.and(Column.getColumn("Resources","SITEID"), null, QueryConstants.EQUAL );
				    sql.setCriteria(criteria);
			}
			else {
				    // Here a null or -1 selection merges the technician-site mapping criteria
				    // instead of calling addSiteCriteria.
				    sql.setCriteria(SDPAPIUtil.mergeCriteria(sql.getCriteria(), TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("Resources", "SITEID")));
			}
		}
		else {
		    if( selectedSiteId != null && selectedSiteId > 0 ) {
	                sql.addJoin(new Join("SoftwareLicenses","Resources",new String[] { "RESOURCEID" }, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
	                Criteria existingCriteria = sql.getCriteria();
					existingCriteria = existingCriteria.and(Column.getColumn("Resources","SITEID"), new Long[]{selectedSiteId,null}, QueryConstants.IN);
				    sql.setCriteria(existingCriteria);
                    		}
	            else if( selectedSiteId != null && selectedSiteId == -2 ) {
	                   sql.addJoin(new Join("SoftwareLicenses","Resources",new String[] { "RESOURCEID" }, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
	                   Criteria criteria = sql.getCriteria();
	                   criteria = criteria.and(Column.getColumn("Resources","SITEID"), null, QueryConstants.EQUAL );
	                    sql.setCriteria(criteria);
	                }
		}

		DataObject dObj = DataAccessUtil.getInstance().get(sql);

		Long totalInstallationCount = 0L;
		if (dObj.containsTable("SoftwareLicenses")) {
			Row row = null;
			Iterator it = dObj.getRows("SoftwareLicenses");

			while (it.hasNext()) {
				row = (Row) it.next();
				
				// A license with no installation count ends the loop and returns -1, discarding
				// any partial sum, so callers must handle -1 apart from a real remaining count.
				Long installationCount = (Long) row.get("INSTALLATIONSCOUNT");
				if(installationCount == null){
					totalInstallationCount = -1L;
					return totalInstallationCount;
				}
				// The remaining count can go negative. For example, a license with 10
				// installations and 4 allocated plus one with 5 and 5 gives 6 + 0 = 6; a license
				// with 3 installations and 5 allocated would subtract 2.
				totalInstallationCount += (installationCount - (Long) row.get("ALLOCATED"));
			}
		}
		return totalInstallationCount;
	}

	
	/**
	 * Keeps exactly one SuiteScanRule row per suite software, updating it if present and adding it
	 * otherwise. suiteRuleId must not be null because it is unboxed for the comparison.
	 */
	public void updateSuiteScanSettings(Long siteId,Long suiteSoftwareId,Long suiteRuleId,Long[] workstationIds) throws Exception{
		DataObject dObject = DataAccessUtil.getInstance().get("SuiteScanRule", new Criteria(Column.getColumn("SuiteScanRule", "SOFTWAREID"), suiteSoftwareId,QueryConstants.EQUAL));
		if(dObject.containsTable("SuiteScanRule")){
			Row row = dObject.getFirstRow("SuiteScanRule");
			row.set("RULEVALUE", suiteRuleId);
			dObject.updateRow(row);
			ResourcesUtil.getInstance().update(dObject);
		}else{
			Row row = new Row("SuiteScanRule");
			row.set("SOFTWAREID", suiteSoftwareId);
			row.set("RULEVALUE", suiteRuleId);
			dObject.addRow(row);
			ResourcesUtil.getInstance().add(dObject);
		}
		// A positive rule replaces the caller's workstation ids with the ids computed from the
		// suite's components.
		if (suiteRuleId > 0 ) {
			workstationIds = getSuiteInstallationIds(suiteSoftwareId, null,suiteRuleId);
		}
		if(workstationIds != null && workstationIds.length > 0){
			updateAsSuiteInstallation(suiteSoftwareId, workstationIds);
		}
	}

	
	/**
	 * An empty suite yields an empty array, while a single component is padded with -1, so the
	 * array passed on has length zero or at least two.
	 */
	public Long[] getSuiteInstallationIds(Long suiteSoftwareId,Long siteId,Long suiteRuleId) throws Exception{
		Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"),suiteSoftwareId, QueryConstants.EQUAL);
		DataObject dObj =CommonAssetUtil.getInstance().getSuiteDetails(cri);
		List<Long> tempSuiteComponentIds = new ArrayList<Long>();
		Iterator it = dObj.getRows("SuiteSoftwares");
		while(it.hasNext()){
			Row row = (Row)it.next();
			tempSuiteComponentIds.add((Long)row.get("SOFTWAREID"));
		}
		if (tempSuiteComponentIds.size() == 1) {
			tempSuiteComponentIds.add(-1L); //pads a single component suite with a placeholder id
		}
		Long[] suiteComponentIds = new Long[tempSuiteComponentIds.size()];
		int index = 0;
		for (Long componentId : tempSuiteComponentIds) {
			suiteComponentIds[index++] = componentId;
		}
		return getSuiteInstallationIds(suiteComponentIds, siteId,suiteRuleId);
	}

	/**
	 * Returns the SoftwareList rows that upgrade licenses name as upgraded from the given
	 * software.
	 */
	public DataObject getUpgradedFromSoftwares(Long softwareId) throws Exception {
		SelectQuery sql=new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
		Join software=new Join("UpgradeLicenses","SoftwareList",new String[]{"UPGRADEDFROM"},new String[]{"SOFTWAREID"},Join.LEFT_JOIN);
		sql.addJoin(software);
		sql.setCriteria(new Criteria(Column.getColumn("UpgradeLicenses","UPGRADEDTO"),softwareId,QueryConstants.EQUAL));
		sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
		return DataAccessUtil.getInstance().get(sql);
	}

	public DataObject getUsersList()  throws Exception{

		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		sql.addJoin(new Join("PortalTechnicians","PortalUsers",new String[]{"ID"},new String[]{"ID"},Join.LEFT_JOIN));
		sql.addJoin(new Join("PortalUsers","SDUser",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
		Join sdu=new Join("SDUser","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
		sql.addJoin(sdu);
		Join aau=new Join("AaaUser","AaaUserContactInfo",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
		sql.addJoin(aau);
		Join contact=new Join("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.INNER_JOIN);
		sql.addJoin(contact);
		Criteria cri=new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE",QueryConstants.EQUAL);
		sql.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		cri = cri.and(Column.getColumn("AaaContactInfo","EMAILID"), null,QueryConstants.NOT_EQUAL);
		cri = cri.and(Column.getColumn("AaaContactInfo","EMAILID"), "",QueryConstants.NOT_EQUAL);
		sql.setCriteria(cri);
		// The result holds USER_ID and FIRST_NAME, sorted by first name.
		sql.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"), true));
		return DataAccessUtil.getInstance().get(sql);
	}

	public Map getUserSites() throws Exception {
		Map userSites = null;
		// Restricted users see only their own sites; everyone else gets all active sites.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			userSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
		}else{
			userSites = ServiceDeskUtil.getInstance().getAllActiveSites();
		}
		return userSites;
	}

	public Long getAllocatedLicenseId(Long softwareId,Long workstationId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		Criteria criteria=new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId,QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId,QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.NOT_EQUAL);
		sql.setCriteria(criteria);
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
		// Only the first matching row is read; if several rows match the workstation and software,
		// the licence returned depends on row order.
		DataObject dObject=DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("SoftwareInfo")){
			Row softwareRow = dObject.getFirstRow("SoftwareInfo");
			return (Long) softwareRow.get("LICENSEID");
		}
		// Null when no row matches.
		return null;
	}

	public List<Long> getComplianceCalculatedSoftwareIds() throws Exception{
		return getComplianceCalculatedSoftwareIds(null);
	}

	public List<Long> getComplianceCalculatedSoftwareIds(Long[] softwareIds) throws Exception{
		List<Long> calculatedIds = new ArrayList<Long>();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
		sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
		// A null array means no filter, so every software in SWComplianceDetails is returned.
		if(softwareIds != null){
			sql.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareIds, QueryConstants.IN));
		}
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("SWComplianceDetails")){
			Iterator it = dObject.getRows("SWComplianceDetails");
			while(it.hasNext()){
				Row swRow = (Row)it.next();
				calculatedIds.add((Long) swRow.get("SOFTWAREID"));
			}
		}
		// An empty list when no rows exist.
		return calculatedIds;
	}

	private int getComponentSoftwareInstalledCount(Long softwareId,Long siteId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		String[] wsId =	{"WORKSTATIONID"};
		Join sysinfo = new Join("SoftwareInfo","SystemInfo",wsId,wsId,Join.LEFT_JOIN);
		sql.addJoin(sysinfo);
		String[] resId = {"RESOURCEID"};
		Join res = new Join("SystemInfo","Resources",wsId,resId,Join.LEFT_JOIN);
		sql.addJoin(res);
		// Both aggregates are renamed back to the plain column and table names so the result rows
		// map onto SoftwareInfo and the containsTable check below can find them.
		Column pkColumn = Column.getColumn("SoftwareInfo","SOFTWAREINFOID").maximum();
		pkColumn.setColumnAlias("SOFTWAREINFOID");
		pkColumn.setColumnName("SOFTWAREINFOID");
		pkColumn.setTableAlias("SoftwareInfo");
		sql.addSelectColumn(pkColumn);
		Column countColumn = Column.getColumn("SoftwareInfo","WORKSTATIONID").distinct().count();
		countColumn.setColumnName("WORKSTATIONID");
		countColumn.setColumnAlias("WORKSTATIONID");
		countColumn.setTableAlias("SoftwareInfo");
		sql.addSelectColumn(countColumn);
		Criteria criteria=new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId,QueryConstants.EQUAL);
		// Rows are filtered on resource state against the disposed and expired state list.
		ArrayList expiredAndDisposedStates = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
		criteria = criteria.and(Column.getColumn("Resources", "RESOURCESTATEID"), expiredAndDisposedStates.toArray(),QueryConstants.NOT_IN);
		criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE,QueryConstants.EQUAL);
		sql.setCriteria(criteria);
		CommonAssetUtil.getInstance().updateSiteCriteria(sql, siteId);
		DataObject dObject=DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("SoftwareInfo")){
			Row softwareRow = dObject.getFirstRow("SoftwareInfo");
			// Read by position, so the order in which the two aggregate columns are added must not
			// change.
			return (Integer) softwareRow.get(2);
		}
		// No matching installation gives 0.
		return 0;
	}

	public Object getWorkstationSite(Long wsId) throws Exception
	{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));

		if(wsId != null)
		{
			Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, QueryConstants.EQUAL);
			sqImpl.setCriteria(cri);
		}
		sqImpl.addSelectColumn(new Column("Resources","RESOURCEID"));
		sqImpl.addSelectColumn(new Column("Resources","SITEID"));
		DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);

		return dObj.getFirstValue("Resources","SITEID");
	}

	public DataObject getSoftwareDetails(Long[] softwareIds) throws Exception{

		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));

		Join swInfoJoin = new Join("SoftwareList", "SoftwareInfo", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, Join.LEFT_JOIN);
		sql.addJoin(swInfoJoin);

		Join swSuiteJoin = new Join("SoftwareList", "SuiteScanRule", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, Join.LEFT_JOIN);
		sql.addJoin(swSuiteJoin);

		sql.addSelectColumn(Column.getColumn("SoftwareList", "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
		sql.addSelectColumn(Column.getColumn("SuiteScanRule", "*"));

		// A null array loads every software together with its SoftwareInfo and SuiteScanRule rows.
		if(softwareIds != null){
			Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, QueryConstants.IN);
			sql.setCriteria(criteria);
		}

		return DataAccessUtil.getInstance().get(sql);
	}

	public boolean validationSoftwaresReconcile(Long parentSwId, Long childSwId) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// Null or identical ids return false, while every later rule throws with a localized
		// message.
		if(parentSwId == null || childSwId == null){
			return false;
		}
		//Should be different softwares
		if(parentSwId.equals(childSwId)){
			logger.log(Level.SEVERE, "Validation failed for the given softwares, parent software and child software both are same {0} {1}", new Object[]{parentSwId,childSwId});
			return false;
		}
		//Manufacturer has to be same
		DataObject swDo = getSoftwareDetails(new Long[]{parentSwId, childSwId});
		Row parentSwListRow = swDo.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), parentSwId, QueryConstants.EQUAL));
		Row childSwListRow = swDo.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), childSwId, QueryConstants.EQUAL));
		if(parentSwListRow != null && childSwListRow != null){
			if(!parentSwListRow.get("SWMANUFACTURERID").equals(childSwListRow.get("SWMANUFACTURERID"))){
				throw new Exception(bnd.getString("sdp.software.reconcile.manufacturernotsame.error.message"));
			}
		}
		else{
			throw new Exception(bnd.getString("sdp.software.reconcile.deleted.error.message"));
		}
		//Cannot reconcile suite and non-suite softwares
		if(swDo.containsTable("SuiteScanRule")){
			throw new Exception(bnd.getString("sdp.software.reconcile.suitenonsuite.error.message"));
		}
		//Check for upgradeTo and downgradeTo
		DataObject upDownDo = getUpgradedToFromSoftwares(parentSwId);
		Criteria upDoCri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDFROM"), childSwId, QueryConstants.EQUAL);
		upDoCri = upDoCri.or(new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDTO"), childSwId, QueryConstants.EQUAL));
		Iterator it = upDownDo.getRows("UpgradeLicenses", upDoCri);
		if(it.hasNext()){
			throw new Exception(bnd.getString("sdp.software.reconcile.upgradedlicencesfound.error.message"));
		}
		upDownDo = getDowngradedToFromSoftwares(parentSwId);
		Criteria downDoCri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"), childSwId, QueryConstants.EQUAL);
		downDoCri = downDoCri.or(new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"), childSwId, QueryConstants.EQUAL));
		it = upDownDo.getRows("DowngradeLicenses", downDoCri);
		if(it.hasNext()){
			throw new Exception(bnd.getString("sdp.software.reconcile.downgradedlicencesfound.error.message"));
		}
		return true;
	}

	public boolean softwaresReconcile(Long parentSwId, Long childSwId) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// Validation runs before the transaction starts, so a rejected pair never opens one; a
		// false result is turned into a thrown, localized error.
		if(!getInstance().validationSoftwaresReconcile(parentSwId, childSwId)){
			logger.log(Level.SEVERE, "Validation failed for the given softwares {0} {1}", new Object[]{parentSwId,childSwId});
			throw new Exception(bnd.getString("sdp.software.reconcile.error.message"));
		}
		try{
			// The timeout is set before begin() because it only applies to transactions started
			// afterwards on this thread; the finally block puts it back to 300 even on failure.
			ResourcesUtil.getInstance().getUserTransaction().setTransactionTimeout(3600);
			ResourcesUtil.getInstance().getUserTransaction().begin();
			String parentSwName, childSwName;
			parentSwName = getSoftwareName(parentSwId);
			childSwName = getSoftwareName(childSwId);
			logger.log(Level.INFO, "Software Reconcile : Parent Software : {0}, Child Software : {1}", new Object[]{parentSwName, childSwName});
			Long managedTypeId = new SoftwareRepository().getSoftwareTypeId("Managed");
			DataObject swDo = getSoftwareDetails(new Long[]{parentSwId, childSwId});
			Row parentSwListRow = swDo.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), parentSwId, QueryConstants.EQUAL));
			Row childSwListRow = swDo.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), childSwId, QueryConstants.EQUAL));
			// The child's CAL and upgrade/downgrade rows move only when the child is Managed; the
			// parent is promoted to Managed first so those rows land on a Managed software.
			if(childSwListRow.getLong("SOFTWARETYPEID").equals(managedTypeId)){
				if(!parentSwListRow.getLong("SOFTWARETYPEID").equals(managedTypeId)){
					SoftwareAPIUtil.getInstance().updateSoftwareType(managedTypeId, new Long[]{parentSwId});
					logger.log(Level.INFO, "Software Reconcile :{0} is changed to Managed type", new Object[]{parentSwName});
				}
				updateComponentDefinitionSoftware(parentSwId, childSwId);
				updateSoftwareId(parentSwId, childSwId, "CALUsageInfo", "SOFTWAREID");
				updateSoftwareId(parentSwId, childSwId, "CALUsageInfo", "CLIENTSOFTWAREID");
				updateSoftwareId(parentSwId, childSwId, "UpgradeLicenses", "UPGRADEDFROM");
				updateSoftwareId(parentSwId, childSwId, "UpgradeLicenses", "UPGRADEDTO");
				updateSoftwareId(parentSwId, childSwId, "DowngradeLicenses", "DOWNGRADEDFROM");
				updateSoftwareId(parentSwId, childSwId, "DowngradeLicenses", "DOWNGRADEDTO");
			}
			// The parent keeps its own metering config when it has one; the child's mapping moves
			// only when the parent has none.
			if(SoftwareMeteringUtil.getInstance().getConfigIdForSoftware(parentSwId) == null && SoftwareMeteringUtil.getInstance().getConfigIdForSoftware(childSwId) != null){
				updateSoftwareId(parentSwId, childSwId, "MeteringConfigToSWMapping", "SOFTWAREID");
			}
			updateSuiteInstallation(parentSwId, childSwId);
			updateSoftwareAttachments(parentSwId, childSwId);
			updateSoftwareId(parentSwId, childSwId, "HotFixSoftwareInfo", "SOFTWAREID", "HOTFIXID");
			updateSoftwareId(parentSwId, childSwId, "AgreementProducts", "SOFTWAREID");
			updateSoftwareId(parentSwId, childSwId, "SwInfoHistory", "SOFTWAREID");
			updateSoftwareId(parentSwId, childSwId, "SWMeter", "SOFTWAREID");
			updateSoftwareId(parentSwId, childSwId, "SWMeterHistory", "SOFTWAREID");
			updateSoftwareId(parentSwId, childSwId, "ReconciledSW", "SOFTWAREID");
			// Every reference is moved to the parent before the child is deleted below, so this
			// block must stay ahead of deleteSoftwares.
			updateSoftwareInfo(parentSwId, childSwId);
			// New rows are collected here and written in a single add at the end, inside the same
			// transaction.
			DataObject dObject1 = ResourcesUtil.getInstance().constructDataObject();
			// The child's name is read while the child still exists; a ReconciledSW row mapping
			// that name to the parent is added only if none exists for the name yet.
			if(getReconciledSwId(getSoftwareName(childSwId))==null){
				Row reconciledSWRow = new Row("ReconciledSW");
				reconciledSWRow.set("SOFTWARENAME", getSoftwareName(childSwId));
				reconciledSWRow.set("SOFTWAREID", parentSwId);
				reconciledSWRow.set("HELPDESKID", parentSwListRow.getLong("HELPDESKID"));
				dObject1.addRow(reconciledSWRow);
			}
			ArrayList<Long> swIds = new ArrayList<Long>();
			swIds.add(childSwId);
			try {
				SoftwareAPIUtil.getInstance().deleteSoftwares(swIds.toArray(new Long[swIds.size()]), true);
			} catch (DataAccessException dae) {
				dae.printStackTrace();
				throw new Exception(bnd.getString("sdp.software.reconcile.request.associated.software.error"));
			}
			// The parent is queued for compliance recalculation at most once.
			if (!isSoftwareInPendingList(parentSwId)) {
				Row pendinglist = new Row("CompliancePendingList");
				pendinglist.set("SOFTWAREID", parentSwId);
				dObject1.addRow(pendinglist);
			}
			if(!dObject1.isEmpty()) {
				ResourcesUtil.getInstance().add(dObject1);
			}
			ResourcesUtil.getInstance().getUserTransaction().commit();
		}catch(Exception e){
			// Any failure, including the rethrown ones above, rolls back the whole merge before
			// the original exception is rethrown.
			AssetUtil.rollback();
			e.printStackTrace();
			throw e;
		}
		finally {
			ResourcesUtil.getInstance().getUserTransaction().setTransactionTimeout(300);
		}
		return true;
	}

	/**
	 * The primitive parameter means a null Long argument fails on unboxing.
	 */
	public boolean isSoftwareInPendingList(long parentSwId) throws Exception {
		Criteria c= new Criteria(Column.getColumn("CompliancePendingList", "SOFTWAREID"), Long.valueOf(parentSwId), QueryConstants.EQUAL);
		DataObject dObj = ResourcesUtil.getInstance().get("CompliancePendingList", c);
		if(dObj.containsTable("CompliancePendingList")) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

    /**
     * The child's installations are moved onto the parent, one workstation at a time, keeping
     * whatever the parent already has on that workstation.
     */
    private void updateSoftwareInfo(Long parentSwId, Long childSwId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
        Join swInfoJoin = new Join("SoftwareList", "SoftwareInfo", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, Join.LEFT_JOIN);
        sql.addJoin(swInfoJoin);

        Join resJoin = new Join("SoftwareInfo", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
        sql.addJoin(resJoin);
        
        Join meteringDataJoin = new Join("SoftwareInfo", "SWMeteringData", new String[]{"SOFTWAREINFOID"}, new String[]{"SOFTWAREINFOID"}, Join.LEFT_JOIN);
        sql.addJoin(meteringDataJoin);
        
        sql.addSelectColumn(Column.getColumn("SoftwareList", "*"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
        sql.addSelectColumn(Column.getColumn("Resources", "*"));
        sql.addSelectColumn(Column.getColumn("SWMeteringData","SOFTWAREINFOID"));
        sql.addSelectColumn(Column.getColumn("SWMeteringData","SWMETERID"));

        // Rows for both software ids are fetched in one query and then split in memory by id.
        Criteria criteria
                = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), new Long[]{parentSwId, childSwId}, QueryConstants.IN);
        sql.setCriteria(criteria);
        DataObject swDetails = DataAccessUtil.getInstance().get(sql);

        Row parentSwListRow = swDetails.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), parentSwId, QueryConstants.EQUAL));
        String parentSwName = (String) parentSwListRow.get("SOFTWARENAME");

        DataObject parentSwInfoRows = swDetails.getDataObject("SoftwareInfo", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), parentSwId, QueryConstants.EQUAL));
        Iterator childSwInfoIt = swDetails.getRows("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), childSwId, QueryConstants.EQUAL));
        
        while (childSwInfoIt.hasNext()) {
            Row childSwInfo = (Row) childSwInfoIt.next();

            Long childSwInfoWorkstationId = (Long) childSwInfo.get("WORKSTATIONID");
            
            swDetails.getRow("Resources", childSwInfo);
            DataObject toCheckIsAlreadyInstalled = parentSwInfoRows.getDataObject("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), childSwInfoWorkstationId, QueryConstants.EQUAL));
            // The parent has no installation on this workstation, so the child's installation is
            // reassigned to the parent through the update API. Otherwise the parent's installation
            // is kept and only its license and metering data are filled in from the child.
            if (!toCheckIsAlreadyInstalled.containsTable("SoftwareInfo")) 
            {
            	Long softwareInfoId = childSwInfo.getLong("SOFTWAREINFOID");

                String reqPath = "asset_computers/"+childSwInfoWorkstationId+"/softwares";

                JSONObject inputData = new JSONObject().put("software",new JSONObject().put("id",parentSwId));

                SDPAPIUtil.invokeUpdateAPI("software_installation", softwareInfoId, reqPath, inputData, SDPAPIUtil.getLoggedInUser(),true,false,false,false, null,false,false);
            } 
            else
            {
            	Row parentSwInfoRow = parentSwInfoRows.getRow("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), childSwInfoWorkstationId, QueryConstants.EQUAL));
                // The parent's license wins. The child's license is copied only when the parent
                // installation has none.
                if(parentSwInfoRow.get("LICENSEID")==null&&childSwInfo.get("LICENSEID")!=null)
                {
                	parentSwInfoRow.set("LICENSEID", (Long)childSwInfo.get("LICENSEID"));
                }
                swDetails.updateRow(parentSwInfoRow);
                Row childMeteringRow = swDetails.getRow("SWMeteringData",childSwInfo);
                // The child's metering row is re-pointed only when the parent installation has no
                // metering row of its own. This keeps at most one metering row per installation.
                if (swDetails.getRow("SWMeteringData",parentSwInfoRow) == null && childMeteringRow != null) {
                	childMeteringRow.set("SOFTWAREINFOID",parentSwInfoRow.getLong("SOFTWAREINFOID"));
					swDetails.updateRow(childMeteringRow);
				}
            }
            // The whole data object is written on every pass, so each workstation's changes are
            // saved before the next one is handled.
            DataAccessUtil.getInstance().update(swDetails);
        }
    }

    /**
     * Returns rows where the software is on either side of an upgrade link. The data object is
     * empty when there are none.
     */
    public DataObject getUpgradedToFromSoftwares(Long softwareId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
        Criteria cri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDFROM"), softwareId, QueryConstants.EQUAL);
        cri = cri.or(new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDTO"), softwareId, QueryConstants.EQUAL));
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("UpgradeLicenses", "*"));
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Returns rows where the software is on either side of a downgrade link. The data object is
     * empty when there are none.
     */
    public DataObject getDowngradedToFromSoftwares(Long softwareId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
        Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"), softwareId, QueryConstants.EQUAL);
        cri = cri.or(new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"), softwareId, QueryConstants.EQUAL));
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "*"));
        return DataAccessUtil.getInstance().get(sql);
    }

    private void updateComponentDefinitionSoftware(Long parentSwId, Long childSwId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));

        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));

        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), new Long[]{parentSwId, childSwId}, QueryConstants.IN);
        sql.setCriteria(criteria);

        DataObject swDetails = DataAccessUtil.getInstance().get(sql);
        Row parentSwRow = swDetails.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), parentSwId, QueryConstants.EQUAL));
        Row childSwRow = swDetails.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), childSwId, QueryConstants.EQUAL));

        if (parentSwRow != null && childSwRow != null) {
            Long childComponentId = childSwRow.getLong("COMPONENTID");
            Long parentComponentId = parentSwRow.getLong("COMPONENTID");
            String parentComponentName = AssetUtil.getInstance().getComponentName(parentComponentId);
            String childComponentName = AssetUtil.getInstance().getComponentName(childComponentId);
            // Merging is refused when both products already sit in the same purchase request or
            // purchase order. Repointing the child's lines there would leave that document holding
            // two lines for the parent product.
            if (isBothProductUnderSamePoOrPr(parentComponentId, childComponentId, "PRRequestedItems", "COMPONENTID", "REQUESTID")
                    || isBothProductUnderSamePoOrPr(parentComponentId, childComponentId, "PurchaseOrderItem", "COMPONENTID", "PURCHASEORDERID")) {
                throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.software.reconcile.products.error.message"));
            }
            // Names are rewritten before the ids are moved because updateResourceName and the
            // ITEMNAME updates select rows by childComponentId. Once updateSoftwareId points those
            // rows at the parent component, the child id matches nothing and the names would stay
            // unchanged.
            updateResourceName(childComponentId, childComponentName, parentComponentName);
            updateSoftwareId(parentComponentId, childComponentId, "Resources", "COMPONENTID");
            updateComponentName(parentComponentName, childComponentId, "PRRequestedItems", "COMPONENTID", "ITEMNAME");
            updateSoftwareId(parentComponentId, childComponentId, "PRRequestedItems", "COMPONENTID");

            updateComponentName(parentComponentName, childComponentId, "PurchaseOrderItem", "COMPONENTID", "ITEMNAME");
            updateSoftwareId(parentComponentId, childComponentId, "PurchaseOrderItem", "COMPONENTID");
        } else if (parentSwRow == null && childSwRow != null) {
            Long childComponentId = childSwRow.getLong("COMPONENTID");
            String childComponentName = AssetUtil.getInstance().getComponentName(childComponentId);
            String parentComponentName = updateComponentName(parentSwId, childComponentId);
            updateResourceName(childComponentId, childComponentName, parentComponentName);
            updateComponentName(parentComponentName, childComponentId, "PRRequestedItems", "COMPONENTID", "ITEMNAME");
            updateComponentName(parentComponentName, childComponentId, "PurchaseOrderItem", "COMPONENTID", "ITEMNAME");
            childSwRow.set("SOFTWAREID", parentSwId);
            swDetails.updateRow(childSwRow);
        }
        ResourcesUtil.getInstance().update(swDetails);
    }

    private void updateResourceName(Long componentID, String childComponentName, String parentComponentName) throws Exception {

        SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
        query.addSelectColumn(Column.getColumn("Resources", "*"));

        query.setCriteria(new Criteria(Column.getColumn("Resources", "COMPONENTID"), componentID, QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get(query);
        if (dObj.containsTable("Resources")) {
            Iterator it = dObj.getRows("Resources");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String resourceName = row.getString("RESOURCENAME");
                // Only names starting with the child component name followed by " - ", " (upgrade)
                // - " or " (downgrade) - " are renamed. The first matching form wins, and all
                // other names are left as they are.
                if (resourceName.startsWith(childComponentName + " - ")) {
                    resourceName = resourceName.replace(childComponentName + " - ", parentComponentName + " - ");
                    row.set("RESOURCENAME", resourceName);
                    dObj.updateRow(row);
                } else if (resourceName.startsWith(childComponentName + " (upgrade) - ")) {
                    resourceName = resourceName.replace(childComponentName + " (upgrade) - ", parentComponentName + " (upgrade) - ");
                    row.set("RESOURCENAME", resourceName);
                    dObj.updateRow(row);
                } else if (resourceName.startsWith(childComponentName + " (downgrade) - ")) {
                    resourceName = resourceName.replace(childComponentName + " (downgrade) - ", parentComponentName + " (downgrade) - ");
                    row.set("RESOURCENAME", resourceName);
                    dObj.updateRow(row);
                }
            }
            ResourcesUtil.getInstance().update(dObj);
        }

    }

    /**
     * The child's product definition is renamed after the parent software, and the name that was
     * used is returned.
     */
    private String updateComponentName(Long parentSwId, Long componentId) throws Exception {
        String componentName = getSoftwareName(parentSwId);
        // This finds the first free name. If "Name" is taken, it tries "Name-1", "Name-2" and so
        // on. With "Name" and "Name-1" both in use, the component becomes "Name-2". If "Name" is
        // free, it is used unchanged.
        int i = 1;
        if (CommonAssetUtil.getInstance().getComponentID(componentName) != null) {
            while (CommonAssetUtil.getInstance().getComponentID(componentName + "-" + i) != null) {
                i++;
            }
            componentName = componentName + "-" + i;
        }
        UpdateQuery query = new UpdateQueryImpl("ComponentDefinition");
        query.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, QueryConstants.EQUAL));
        query.setUpdateColumn("COMPONENTNAME", componentName);
        DataAccessUtil.getInstance().update(query);
        return componentName;
    }

    private void updateComponentName(String componentName, Long componentId, String tableName, String componentIDColumn, String componentNameColumn) throws Exception {

        try {
            UpdateQuery query = new UpdateQueryImpl(tableName);
            Criteria criteria = new Criteria(Column.getColumn(tableName, componentIDColumn), componentId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.setUpdateColumn(componentNameColumn, componentName);
            ResourcesUtil.getInstance().update(query);
        } catch (Exception e) {
            // The failure is logged with the table name and rethrown, so the caller's merge stops.
            logger.log(Level.SEVERE, "Exception while updating component Name in {0}", new Object[]{tableName});
            throw e;
        }
    }

    private void updateSuiteInstallation(Long parentSwId, Long childSwId) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        DataObject dObject = CommonAssetUtil.getInstance().getSuiteDetails(new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), new Long[]{parentSwId, childSwId}, QueryConstants.IN));

        Row parentSwIdRow = dObject.getRow("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), parentSwId, QueryConstants.EQUAL));

        Row childSwIdRow = dObject.getRow("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), childSwId, QueryConstants.EQUAL));
        // If both are suite components, they must belong to the same suite. In that case the child
        // is dropped from the suite and the parent's membership stays. A child in a suite the
        // parent is not in has its membership moved to the parent. In all other cases nothing
        // changes.
        if (parentSwIdRow != null && childSwIdRow != null) {
            if (!parentSwIdRow.get("SUITESOFTWAREID").equals(childSwIdRow.get("SUITESOFTWAREID"))) {
                throw new Exception(bnd.getString("sdp.software.reconcile.twocomponentsoftware.error.message"));
            } else {
                Long suiteId = (Long) childSwIdRow.get("SUITESOFTWAREID");
                Long swComId = (Long) childSwIdRow.get("SOFTWAREID");
                SoftwareAPIUtil.getInstance().deleteComponentFromSuite(suiteId, new Long[]{swComId});
            }
        } else if (parentSwIdRow == null && childSwIdRow != null) {
            UpdateQuery query = new UpdateQueryImpl("SuiteSoftwares");
            query.setCriteria(new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), childSwId, QueryConstants.EQUAL));
            query.setUpdateColumn("SOFTWAREID", parentSwId);
            ResourcesUtil.getInstance().update(query);
        }
    }

    /**
     * A null installation id returns null without querying.
     */
    public Long getWsIdForSWInstallation(Long swinstallationID) throws Exception {
        if (swinstallationID != null) {
            return (Long) DataAccessUtil.getInstance().get("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), swinstallationID, QueryConstants.EQUAL)).getFirstRow("SoftwareInfo").get("WORKSTATIONID");
        } else {
            return null;
        }

    }

    /**
     * Access is granted when restriction is off, or for a null site or -1. The value -2 requires
     * the "Resources not in any site" role. Positive ids are checked against the technician's site
     * mapping. Any other value, including 0 and negatives below -2, is refused.
     */
    public boolean isUserCanAccessSite(Long siteId) throws Exception {
        if (!ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            return true;
        } else if (siteId == null) {
            return true;
        } else if (siteId == -1) {
            return true;
        } else if (siteId == -2 && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
            return true;
        } else if (siteId > 0 && TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every row holding childSwId in columnName is switched to parentSwId in one bulk update, even
     * if the parent already has a matching row.
     */
    private void updateSoftwareId(Long parentSwId, Long childSwId, String tableName, String columnName) throws Exception {
        try {
            UpdateQuery query = new UpdateQueryImpl(tableName);
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), childSwId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.setUpdateColumn(columnName, parentSwId);
            ResourcesUtil.getInstance().update(query);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating softwareId in {0}", new Object[]{tableName});
            throw e;
        }
    }

    private void updateSoftwareId(Long parentSwId, Long childSwId, String tableName, String columnName, String commonColumnName) throws Exception {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
            sql.addSelectColumn(Column.getColumn(tableName, "*"));
            sql.setCriteria(new Criteria(Column.getColumn(tableName, columnName), new Long[]{parentSwId, childSwId}, QueryConstants.IN));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);

            Criteria parentSwCriteria = new Criteria(Column.getColumn(tableName, columnName), parentSwId, QueryConstants.EQUAL);
            Criteria childSwCriteria = new Criteria(Column.getColumn(tableName, columnName), childSwId, QueryConstants.EQUAL);
            Iterator childSwRows = dObj.getRows(tableName, childSwCriteria);
            while (childSwRows.hasNext()) {
                Row childSwRow = (Row) childSwRows.next();
                // A child row moves to the parent only if the parent has no row with the same
                // commonColumnName value. Otherwise it is left in place so the parent never holds
                // two rows for one value. For example, if the child has rows with values 7 and 9
                // and the parent already has 7, only the 9 row is moved.
                Criteria parentSwCriteria1 = parentSwCriteria.and(new Criteria(Column.getColumn(tableName, commonColumnName), childSwRow.get(commonColumnName), QueryConstants.EQUAL));
                if (!dObj.getRows(tableName, parentSwCriteria1).hasNext()) {
                    childSwRow.set(columnName, parentSwId);
                    dObj.updateRow(childSwRow);
                }
            }
            ResourcesUtil.getInstance().update(dObj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in updating {0} Table for Software Reconcile", new Object[]{tableName});
            throw e;
        }
    }

    /**
     * The child software's attachments are attached to the parent software. A software with no
     * attachments is skipped.
     */
    private void updateSoftwareAttachments(Long parentSwId, Long childSwId) throws Exception {
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo("/softwares/" + childSwId + "/attachments");
        JSONObject inputData = new JSONObject();
        JSONObject list_info = new JSONObject();
        // The listing asks for 50 rows, which matches the combined limit checked below.
        list_info.put("row_count", 50);
        inputData.put("list_info", list_info);
        APIRequest request = SDPAPIUtil.invokeListAPICall("attachment", inputData, navInfo, "/softwares/" + childSwId + "/attachments", null, userID, true, false, null, null, null, false);
        JSONObject childAttachmentOb= request.er.getResultJSON(EntityOperation.GET);
        
        if (!(childAttachmentOb.optJSONArray("attachments").isEmpty())) {
            SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            Long parentAttach=0L;
            JSONArray attachmentarray = childAttachmentOb.getJSONArray("attachments");
            ArrayList<Long> attachmentIds = new ArrayList<Long>();
            for (int j = 0; j < attachmentarray.length(); j++) {
                attachmentIds.add(attachmentarray.getJSONObject(j).getLong("id"));
            }
            //GET COUNT OF ATTACHMENT IN PARENT SOFTWARE
            String reqpath="/softwares/" + parentSwId + "/attachments/_total_count";
            APIRequest req=SDPAPIUtil.invokeConvenienceOperation("attachment", null, reqpath, EntityOperation.GET, null, userID, "_total_count", null, true, false, false, false,null,false);
            if(SDPAPIUtil.isAPICallSuccessfull(req)){
                JSONObject resultJson=req.result.getResultJSON(EntityOperation.GET);
                parentAttach=resultJson.getJSONObject("_total_count").getLong("attachments");
            }
            // The parent and child together may hold at most 50 attachments. For example, 45 + 6 =
            // 51 is rejected, while 44 + 6 = 50 is allowed. If the count call fails, parentAttach
            // stays 0 and only the child's count is checked.
            if(parentAttach+attachmentIds.size()>50L){
                logger.log(Level.SEVERE,"Software Attachments Limit Exceeded Parent Software attachment count: {0}  Child software attachment count: {1}",new Object[]{parentAttach,attachmentIds.size()});
                throw new Exception(bnd.getString("sdp.software.attachment.limit"));
            }
            logger.log(Level.INFO, "The attachments of child software are: {0}", new Object[]{attachmentIds});
            Entity entity = Entity.getByName("software");
            APIResult apiResult = AttachmentAPIUtil.getInstance().handleAttachments(attachmentIds, (NavigationInfo) null, entity, parentSwId, userID, "attachments");
            List<EntityMessages> entityMessages = apiResult.er.getMessages();
            // Only the first message of each entity is inspected. A FAILED first message aborts
            // the whole merge with a generic error.
            for (int k = 0; k < entityMessages.size(); k++) {
                List<Message> messages = entityMessages.get(k).getMessages();
                if (!messages.isEmpty()) {
                    MessageType messageType = messages.get(0).getMessageType();
                    if (messageType.equals(MessageType.FAILED)) {
                        JSONObject msgJson = messages.get(0).getMessageJSON();
                        logger.log(Level.SEVERE, "Problem while copying software attachments {0}", new Object[]{msgJson.getString("message")});
                        throw new Exception(bnd.getString("sdp.software.attachment.error"));
                    }
                }
            }
        }
    }

    public Long getReconciledSwId(String softwareName) throws Exception {
        SelectQuery reconciledQuery = new SelectQueryImpl(Table.getTable("ReconciledSW"));
        reconciledQuery.addSelectColumn(Column.getColumn("ReconciledSW", "*"));
        reconciledQuery.setCriteria(new Criteria(Column.getColumn("ReconciledSW", "SOFTWARENAME"), softwareName, QueryConstants.EQUAL, false));

        DataObject dObject = DataAccessUtil.getInstance().get(reconciledQuery);
        if (dObject.containsTable("ReconciledSW")) {
            Long swId = dObject.getFirstRow("ReconciledSW").getLong("SOFTWAREID");
            return swId;
        }
        // Returns the id of the first matching row, or null when none matches.
        return null;
    }

    /**
     * Method to fetch the software name mapped in ReconciledSW table along with the original software name
     * @param softwareNames
     * @return the software map with software name in ReconciledSW table as the key and the original software name as the value
     * @throws Exception
     */
    public HashMap<String, String> getReconciledSoftwareMap(ArrayList<String> softwareNames) throws Exception{
        SelectQuery reconciledQuery = new SelectQueryImpl(Table.getTable("ReconciledSW"));
        reconciledQuery.addSelectColumn(Column.getColumn("ReconciledSW", "*"));
        reconciledQuery.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID", "NewSoftwareIDAlias"));
        reconciledQuery.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME","NewSoftwareNameAlias"));
        String[] reconSwID = {"SOFTWAREID"};
        String[] softlSwID = {"SOFTWAREID"};
        Join join = new Join("ReconciledSW", "SoftwareList", reconSwID, softlSwID, Join.LEFT_JOIN);
        reconciledQuery.addJoin(join);
        Criteria cri = new Criteria(Column.getColumn("ReconciledSW","SOFTWARENAME"),softwareNames.toArray(),QueryConstants.IN,false);
        reconciledQuery.setCriteria(cri);

        DataObject dObject = DataAccessUtil.getInstance().get(reconciledQuery);
        HashMap<String, String>softwareMap = new HashMap<>();

        if (dObject.containsTable("ReconciledSW") && dObject.containsTable("SoftwareList")) {
            Iterator it = dObject.getRows("ReconciledSW",cri,join);

            while(it.hasNext()){
                Row reconcileRow = (Row)it.next();
                Long reconciledSoftwareId = reconcileRow.getLong("SOFTWAREID");
                String reconciledSwName = reconcileRow.getString("SOFTWARENAME");

                Row softwareListRow = dObject.getRow("SoftwareList",new Criteria(Column.getColumn("SoftwareList","SOFTWAREID","NewSoftwareIdAlias"),reconciledSoftwareId,QueryConstants.EQUAL));
                String softwareName = softwareListRow.getString("SOFTWARENAME");

                softwareMap.put(reconciledSwName, softwareName);
            }
            return softwareMap;
        }
        // Returns null rather than an empty map when nothing matched. Keys are ReconciledSW names,
        // and values are the SoftwareList names sharing the same SOFTWAREID.
        return null;
    }

    /**
     * Compares new OsInfo and old OsInfo Of the given workstationId to check the difference of softwareName
     * If the names differ only in vendor, edition or architecture words (or are mapped to each other), the software by old OsName will be reconciled with the software by new OsName.
     * @param oldDo
     * @param newDo
     * @param wsId
     * @throws Exception
     */
    public void OSReconcile(DataObject oldDo, DataObject newDo, Long wsId) throws Exception {
        // Nothing happens unless both DataObjects hold an OsInfo row for wsId and the names differ
        // ignoring case. Both rows are expected to carry OSNAME.
        if (wsId != null) {
            Criteria osinfoCriteria = new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL);
            Row oldOsInfoRow = oldDo.getRow("OsInfo", osinfoCriteria);
            Row newOsInfoRow = newDo.getRow("OsInfo", osinfoCriteria);
            if (oldOsInfoRow != null && newOsInfoRow != null) {
                String oldOsName = oldOsInfoRow.getString("OSNAME").trim();
                String newOsName = newOsInfoRow.getString("OSNAME").trim();
                String modifiedOldOsName = null;
                String modifiedNewOsName = null;
                if (!oldOsName.equalsIgnoreCase(newOsName)) {
                    Boolean equal = false;

                    modifiedOldOsName = oldOsName.replaceAll("(?i)"+Pattern.quote("®"),"").trim();
                    modifiedOldOsName = modifiedOldOsName.replaceAll("(?i)"+Pattern.quote("(R)"),"").trim();
                    modifiedOldOsName = modifiedOldOsName.replaceAll("(?i)"+Pattern.quote("microsoft"),"").trim();
                    modifiedOldOsName = modifiedOldOsName.replaceAll("(?i)"+Pattern.quote("(64-bit)"),"").trim();
                    modifiedOldOsName = modifiedOldOsName.replaceAll("\\s{2,}"," ");                              /*To remove the multiple spaces from a String*/
                    
                    modifiedNewOsName = newOsName.replaceAll("(?i)"+Pattern.quote("microsoft"),"").trim();
                    modifiedNewOsName = modifiedNewOsName.replaceAll("(?i)"+Pattern.quote("edition"),"").trim();
                    modifiedNewOsName = modifiedNewOsName.replaceAll("(?i)"+Pattern.quote("(x64)"),"").trim();
                    modifiedNewOsName = modifiedNewOsName.replaceAll("(?i)"+Pattern.quote("x64"),"").trim();

                    modifiedNewOsName = modifiedNewOsName.replaceAll("\\s{2,}"," ");                              /*after removing these words there's chance of having more spaces in the string*/

                    if(modifiedOldOsName.equalsIgnoreCase(modifiedNewOsName)) {
                        equal = true;
                    } else {
                        // Only one side is rewritten, and only when the other side already holds
                        // "pro". Old "Windows 10 Pro" and new "Windows 10 Professional" become
                        // "Windows 10 Pro" and "Windows 10 pro", which match ignoring case.
                        if((modifiedNewOsName.toLowerCase()).contains("professional") && (modifiedOldOsName.toLowerCase()).contains("pro")) {
                            modifiedNewOsName = modifiedNewOsName.replaceAll("(?i)"+Pattern.quote("professional"),"pro").trim();
                        } else if((modifiedOldOsName.toLowerCase()).contains("professional") && (modifiedNewOsName.toLowerCase()).contains("pro")) {
                            modifiedOldOsName = modifiedOldOsName.replaceAll("(?i)"+Pattern.quote("professional"),"pro").trim();
                        }

                        if(modifiedOldOsName.equalsIgnoreCase(modifiedNewOsName)) {
                            equal = true;
                        }
                    }

                    // The mapping lookup uses the raw, untrimmed-of-words names. The key is the
                    // lower-cased new name, and its value is compared to the old name ignoring
                    // case. A mapping hit counts as a match even when the word stripping above
                    // failed.
                    if(swNameMapping.containsKey(newOsName.toLowerCase()) && ((String) swNameMapping.get(newOsName.toLowerCase())).equalsIgnoreCase(oldOsName)) {
                        equal = true;
                    }

                    if(equal) {
                        // Reconciliation runs only when both names resolve to software ids. The
                        // new id goes first and the old id second, the same order as added then
                        // deleted in SwReconcileForSimilarName. A failure is logged and not
                        // rethrown, so the caller carries on.
                        Long newSwId = getSoftwareId(newOsName);
                        Long oldSwId = getSoftwareId(oldOsName);
                        if(newSwId != null && oldSwId != null) {
                            try {
                                softwaresReconcile(newSwId, oldSwId);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE,"Exception on auto-reconcile");
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * To bulk Reconcile the software which differs with their name only at end and edition name like x64, edition
     * For Ex: Consider these two softwares with this data: Microsoft Office Professional 2013 - en-us and Microsoft Office Professional 2013 (x64) - en-us
     * These can be reconciled as they have similar name; if one exists in inventory and the other one as a removed software, these programs are auto reconciled
     * @param addedSw
     * @param deletedSw
     */
    public void SwReconcileForSimilarName(Vector addedSw, Vector deletedSw) throws Exception {
        HashMap<String,Long> deletedSwMap = SoftwareUtil.getInstance().getSoftwareListAsMap(deletedSw); 		                                /* Map with software name of deleted Software as key and its Software id as value to fetch software easily */
        for(int i=0;i<addedSw.size();i++) {
            // The try sits inside the loop, so one failing software is logged and the rest are
            // still processed.
            try {
                Row sw = (Row)addedSw.get(i);
                Long addedSwId = sw.getLong("SOFTWAREID");
				String addedSwName = getSoftwareName(addedSwId);
				String modifiedSwName = addedSwName;
				// The stages are cumulative, and the first stage whose result is an exact key in
				// deletedSwMap wins, so each added software is reconciled at most once. Only the
				// added name is normalised; deleted names are matched as stored, case-sensitively.
				// This step removes a bracketed "[... edition]" suffix, e.g. "Foo 9 [Enterprise
				// Edition]" becomes "Foo 9".
				modifiedSwName = modifiedSwName.replaceAll("(?i)"+Pattern.quote("[")+"[\\w\\s]+"+Pattern.quote(" edition]"),"").trim();		/*to remove the words like [enterprise edition] from software name string , made another variable other than addedSwname as we need to reconcile it with the swid of that corresponding name*/
				if(deletedSwMap.containsKey(modifiedSwName)) {                                                                              /* Checking whether the added software's modified name is present as a key */
				    softwaresReconcile(addedSwId, deletedSwMap.get(modifiedSwName));                                                        /* So the added software with modified name will be auto reconciled with software id of deleted which have the same name */
				} else {
					// "Microsoft Office Professional 2013 (x64) - en-us" becomes "Microsoft Office
					// Professional 2013  - en-us". The next line collapses the double space,
					// giving "Microsoft Office Professional 2013 - en-us".
					modifiedSwName = modifiedSwName.replaceAll("(?i)"+Pattern.quote("(x64)"),"").trim();			                        /* Remove (x64) from the name */
					modifiedSwName = modifiedSwName.replaceAll("\\s{2,}"," ");	                                                            /* after removing (x64) there's chance of having more spaces in the string*/
					if(deletedSwMap.containsKey(modifiedSwName)) {			                                                                /* Checking whether the added software's modified name is present as a key */
						softwaresReconcile(addedSwId, deletedSwMap.get(modifiedSwName));	                                                /* So the added software with modified name will be auto reconciled with software id of deleted which have the same name   */
					} else {
					    modifiedSwName = modifiedSwName.replaceAll("(?i)"+Pattern.quote("(64-bit)"),"").trim();		                    /* Remove (64-bit) from the name */
						modifiedSwName = modifiedSwName.replaceAll("\\s{2,}"," ");	                                                        /* after removing (64-bit) there's chance of having more spaces in the string*/
						if(deletedSwMap.containsKey(modifiedSwName)) {                                                                      /* Checking whether the added software's modified name is present as a key */
						    softwaresReconcile(addedSwId, deletedSwMap.get(modifiedSwName));                                                /* So the added software with modified name will be auto reconciled with software id of deleted which have the same name   */
						}
					}
				}
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception on auto-reconcile");
                e.printStackTrace();
            }

        }
    }

    /**
     * To make the map with the software name as the key and the softwareId as the value of the corresponding software
     * @param swInfo
     */
    public HashMap getSoftwareListAsMap(Vector swInfo) throws Exception {

        HashMap<String,Long> swList = new HashMap<String,Long>();
        for (int i = 0;i < swInfo.size();i++) {
            Row row = (Row)swInfo.get(i);
			Long swId = row.getLong("SOFTWAREID");
			String swName = getSoftwareName(swId);
            // For a repeated name, the first software id is kept. Keys are exact-case names.
            if(!(swList.containsKey(swName))) {
				swList.put(swName,swId);
            }
        }
        return swList;
    }

    private boolean isBothProductUnderSamePoOrPr(Long parentComponentId, Long childComponentId, String tableName, String columnName, String commonColumnName) throws Exception{

        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        Criteria c = new Criteria(Column.getColumn(tableName,columnName), new Long[]{parentComponentId,childComponentId}, QueryConstants.IN);
        sql.setCriteria(c);
        DataObject dObj =  DataAccessUtil.getInstance().get(sql);

        Criteria parentSwCriteria = new Criteria(Column.getColumn(tableName, columnName), parentComponentId, QueryConstants.EQUAL);
        Criteria childSwCriteria = new Criteria(Column.getColumn(tableName, columnName), childComponentId, QueryConstants.EQUAL);

        Iterator childSwRows = dObj.getRows(tableName, childSwCriteria);
        while (childSwRows.hasNext()) {
            Row childSwRow = (Row) childSwRows.next();
            // Both ids are fetched in one query and then checked in memory. The result is true
            // when some row of the child shares its commonColumnName value with a row of the
            // parent. It is false when the child has no rows.
            Criteria parentSwCriteria1 = parentSwCriteria.and(new Criteria(Column.getColumn(tableName, commonColumnName), childSwRow.get(commonColumnName), QueryConstants.EQUAL));
            if (dObj.getRows(tableName,parentSwCriteria1).hasNext()) {
                return true;
            }
        }
        return false;
    }

    public void handleSoftwareInlineImages(String[] imagesArr, Long softwareId) throws Exception {
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && imagesArr != null && imagesArr.length != 0) {                  /* Only handled in ServiceDesk builds */
            JSONObject inputData = new JSONObject();
            JSONArray imageIds = new JSONArray();
            for(int i=0; i<imagesArr.length; i++) {
                JSONObject imageObj = new JSONObject();
                // Empty ids are skipped, but "primary" is tied to index 0, so if the first entry
                // is empty no image is marked primary. An array of only empty strings still sends
                // an empty "software_image" array.
                if(!(imagesArr[i].isEmpty())) {
                    imageObj.put("id", imagesArr[i]);
                    if(i == 0) {
                        imageObj.put("primary", true);
                    }
                    imageIds.put(imageObj);
                }
            }
            inputData.put("software_image", imageIds);
            SDPAPIUtil.invokeUpdateAPI("software",softwareId, null,inputData, ServiceDeskUtil.getInstance().getUserId(), Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE);
        }
    }

    /**
     * This method checks whether any of the given software licenses is disposed
     * @param licenseIds
     * @return true if any of the given licenses is in Disposed status otherwise false
     * @throws Exception
     */
    public boolean isLicenseDisposed(Long [] licenseIds) throws Exception {
        if(licenseIds != null && licenseIds.length != 0) {
            return getLicenseStatus(licenseIds, "Disposed");
        }
        return false;
    }

    /**
     * This method checks whether the given software license is disposed
     * @param licenseId
     * @return true if the license is in Disposed status otherwise false
     * @throws Exception
     */
    public boolean isLicenseDisposed(Long licenseId) throws Exception{
    // A null id is treated as not disposed; otherwise this delegates to the array form.
    if (licenseId != null) {
            Long[] licenseIds = {licenseId};
            return isLicenseDisposed(licenseIds);
        }
        return false;
    }


    /**
     * This method checks whether the  given software license is expired or not.
     * @param licenseId
     * @return true if software license is expired otherwise false
     * @throws Exception
     */
    public boolean isLicenseExpired(Long licenseId) throws Exception{
        if (licenseId != null) {
            Long[] licenseIds = {licenseId};
            return getLicenseStatus(licenseIds, "Expired");
        }
        return false;
    }

    /**
     * Checks whether any of the given software licenses has the given status
     * @param licenseIds
     * @param status
     * @return true if at least one of the licenses has the given status, false otherwise or on null/empty input
     * @throws Exception
     */
    private boolean getLicenseStatus(Long[] licenseIds, String status) throws Exception {
        if(licenseIds == null || licenseIds.length==0 || status==null){
            return false;
        }

        // True when at least one of the given licenses has the status; an unknown status id
        // matches nothing.
        Criteria criteria = new Criteria(new Column("SoftwareLicenses","RESOURCEID"), licenseIds, QueryConstants.IN).and(new Criteria(new Column("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId(status), QueryConstants.EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().get("SoftwareLicenses", criteria);
        return !dataObject.isEmpty();
    }

    public ArrayList getFinalProgramsInfoAsList(Hashtable swResult, Properties osProp) throws Exception {
        ArrayList softwareFinalInformation = null;
        ArrayList softwareInformation = (java.util.ArrayList) swResult.get("InstalledProgramsList");
        Hashtable officeKeyTable = (java.util.Hashtable) swResult.get("MicrosoftOfficeKeys");
        java.util.Properties windowsKeyProp = (java.util.Properties) swResult.get("WindowsKey");
        ArrayList oracleList = (java.util.ArrayList) swResult.get("OracleKey");
        if (windowsKeyProp != null) {
            String prodIDProp = "ProductID";
            String prodKeyProp = "ProductKey";
            String productID = windowsKeyProp.getProperty(prodIDProp);
            String productKey = windowsKeyProp.getProperty(prodKeyProp);
            if (productID != null) {
                osProp.setProperty(prodIDProp, productID);
            }
            if (productKey != null) {
                // A Windows key containing this pattern is not copied into osProp; any other
                // non-null key is.
                if(productKey.toUpperCase().indexOf("BBBBB-BBBBB-BBBBB-BBBBB-BBBBB") == -1){
                    osProp.setProperty(prodKeyProp, productKey);
                }

            }
        }
        if (softwareInformation != null) {
            softwareFinalInformation = new ArrayList();
            String name = null;
            String key = null;
            Properties keyProperty = null;
            Properties propObject = null;
            Hashtable refKey = new Hashtable();
            for (int i = 0; i < softwareInformation.size(); i++) {
                propObject = (Properties) softwareInformation.get(i);
                int swpos = 0;
                name = propObject.getProperty("Name");
                key = propObject.getProperty("Key");
                boolean isrefKey = false;
                boolean isAlreadyExist = false;
                if (name != null) {
                    if (refKey.containsKey(name)) {
                        isAlreadyExist = true;
                        swpos = (Integer) refKey.get(name);
                        Properties refProp = (Properties) softwareFinalInformation.get(swpos);
                        if (refProp.getProperty("productKey") == null || "null".equals(refProp.getProperty("productKey")) || "".equals(refProp.getProperty("productKey"))) {
                            isrefKey = true;
                        }
                    }
                    // Office 2000 is recognised by a name substring and takes its key from the
                    // "Office2000" entry. Every other program uses its own registry "Key" to look
                    // up a key. Found values are written into the input Properties object itself.
                    if (name != null && name.contains("Microsoft Office 2000") && officeKeyTable != null) {
                        keyProperty = (java.util.Properties) officeKeyTable.get("Office2000");
                        if (keyProperty != null) {
                            String productID = keyProperty.getProperty("ProductID");
                            String productKey = keyProperty.getProperty("ProductKey");
                            if (productID != null) {
                                propObject.setProperty("ProductID", productID);
                            }
                            if (productKey != null) {
                                propObject.setProperty("ProductKey", productKey);
                            }
                        }
                    } else if (key != null && (!(key.equals(""))) && officeKeyTable != null) {
                        keyProperty = (java.util.Properties) officeKeyTable.get(key);
                        if (keyProperty != null) {
                            String productID = keyProperty.getProperty("ProductID");
                            String productKey = keyProperty.getProperty("ProductKey");
                            if (productID != null) {
                                propObject.setProperty("ProductID", productID);
                            }
                            if (productKey != null) {
                                propObject.setProperty("ProductKey", productKey);
                            }
                        }
                    }
                    // A repeated name replaces the kept entry at its position only when that entry
                    // has no usable "productKey": null, the text "null", or empty. Otherwise the
                    // first occurrence is kept and the later one is dropped.
                    if (isrefKey) {
                        softwareFinalInformation.set(swpos, propObject);
                        refKey.put(name, swpos);
                    } else {
                        refKey.put(name, softwareFinalInformation.size());
                        if (isAlreadyExist == false) {
                            if (name != null && !name.trim().equals("")) {
                                softwareFinalInformation.add(propObject);
                            }
                        }
                    }
                }
            }
        }
        if (oracleList != null && oracleList.size() > 0) {
            if (softwareFinalInformation == null) {
                softwareFinalInformation = new ArrayList();
            }
            String bundleName = null;
            String groupName = null;
            String homeName = null;
            String homePath = null;
            String name = null;
            String version = null;
            Properties oracleProp = null;
            Properties propObject = null;
            StringTokenizer splitName = null;
            for (int i = 0; i < oracleList.size(); i++) {
                name = null;
                oracleProp = (java.util.Properties) oracleList.get(i);
                if (oracleProp != null) {
                    bundleName = (String) oracleProp.get("bundleName");
                    groupName = (String) oracleProp.get("groupName");
                    homeName = (String) oracleProp.get("homeName");
                    homePath = (String) oracleProp.get("home");
                    version = (String) oracleProp.get("version");
                    propObject = new Properties();
                    // groupName takes priority. Its first "_" token becomes the name, and the
                    // version comes only from the home path, never from the "version" property.
                    // Without groupName, the name is "Oracle " plus the first homeName token, e.g.
                    // "OraDb11g_home1" with version "11.2.0" gives "Oracle OraDb11g 11.2.0".
                    // Entries with neither groupName nor homeName get no name and are dropped.
                    if (groupName != null && !("".equals(groupName.trim()))) {
                        splitName = new StringTokenizer(groupName, "_");
                        name = splitName.nextToken();
                        if (homePath != null && !("".equals(homePath.trim()))) {
                            // If the path has no dotted segment, the version is "", and the name
                            // ends with a trailing space.
                            version = getOracleVersion(homePath);
                            propObject.setProperty("Version", version);
                            name = name + " " + version;
                        }
                        propObject.setProperty("Name", name);
                    } else if (homeName != null && !("".equals(homeName.trim()))) {
                        splitName = new StringTokenizer(homeName, "_");
                        name = "Oracle " + splitName.nextToken();
                        if (version != null) {
                            name = name + " " + version;
                        } else if (homePath != null && !("".equals(homePath.trim()))) {
                            version = getOracleVersion(homePath);
                            propObject.setProperty("Version", version);
                            name = name + " " + version;
                        }
                        propObject.setProperty("Name", name);
                    }
                    if (name != null && !name.trim().equals("")) {
                        softwareFinalInformation.add(propObject);
                    }
                }
            }
        }
        // Returns null when there is neither an installed-program list nor a non-empty Oracle
        // list. Otherwise the Oracle entries follow the deduplicated programs.
        return softwareFinalInformation;
    }

    /**
     * Returns the first path segment containing a dot, or an empty string if there is none
     */
    private String getOracleVersion(String path) throws Exception {
        int k = 1;
        String token = "-";
        StringTokenizer st = null;
        try {
            // Splits on backslashes only. "C:\app\oracle\product\11.2.0\dbhome_1" gives "11.2.0",
            // while a forward-slash path containing any dot is returned whole.
            st = new StringTokenizer(path, "\\");
            while (st.hasMoreTokens()) {
                token = st.nextToken();
                if (token.indexOf(".") != -1) {
                    k = 0;
                    break;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception : {0}", new Object[]{e.getMessage()});
            e.printStackTrace();
        }
        if (k != 0) {
            token = "";
        }
        return token;
    }

    @Tables(read = {"SoftwareList", "ComponentDefinitionSoftware"}, modify = {"ComponentDefinitionSoftware", "ComponentDefinition"})
    public DataObject getComponentDetails(Long softwareId) throws Exception {
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
		String[] softId = {"SOFTWAREID"};
		String[] componentId = {"COMPONENTID"};

		Join componentSoftware = new Join("SoftwareList","ComponentDefinitionSoftware",softId, softId, Join.LEFT_JOIN);
		sql.addJoin(componentSoftware);

		Join componentDefinition = new Join("ComponentDefinitionSoftware","ComponentDefinition",componentId, componentId, Join.LEFT_JOIN);
		sql.addJoin(componentDefinition);

		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));

		Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
		sql.setCriteria(criteria);
		DataObject dObject = getDataObject(sql);
		// A product is created only when the software has no linked ComponentDefinition row.
		if(!dObject.containsTable("ComponentDefinition")) {
			Row softwareRow = dObject.getFirstRow("SoftwareList");
			String softwareName = (String)softwareRow.get("SOFTWARENAME");
			int i = 1;
			// The product name is made unique by suffixing: if "Foo" and "Foo-1" already exist,
			// the new product is named "Foo-2".
			if(CommonAssetUtil.getInstance().getComponentID(softwareName) != null) {
				while(CommonAssetUtil.getInstance().getComponentID(softwareName+"-"+i) != null) {
					i++;
				}
				softwareName = softwareName+"-"+i;
			}
			JSONObject softwareProduct = new JSONObject();
			softwareProduct.put("all_product_type",new JSONObject().put("id",CommonAssetUtil.getInstance().getSoftwareTypeId()));
			softwareProduct.put("software",new JSONObject().put("id",softwareId));
			softwareProduct.put("name",softwareName);
			APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("product", null, softwareProduct, SDPAPIUtil.getLoggedInUser(), Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE);
			// On failure, the first message of the API response is thrown. On success, the created
			// product is added as a row to the returned DataObject, so the caller sees it as if it
			// had been joined.
			if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
				JSONObject response = apiRequest.er.getResultJSON(EntityOperation.ADD);
				JSONObject responseObject = response.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
				throw new Exception(responseObject.getString("message"));
			} else {
				JSONObject response = apiRequest.er.getResultJSON(EntityOperation.ADD);
				Long productId = response.optJSONObject("product").getLong("id");
				String productName = response.optJSONObject("product").getString("name");
				Row productRow = new Row("ComponentDefinition");
				productRow.set("COMPONENTID", productId);
				productRow.set("COMPONENTNAME", productName);
				dObject.addRow(productRow);
			}
		}
		return dObject;
    }

    /**
     * Returns the name of the software with this id, or "-" when no SoftwareList row matches.
     */
    public String getSoftwareName(Long softwareId) throws Exception{
            SelectQueryImpl softwareSQ = new SelectQueryImpl(Table.getTable("SoftwareList"));
            softwareSQ.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
            softwareSQ.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
            Criteria softwareCri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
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
                // A licence bought outside a purchase order has no order: nothing to put.
                if(poID != null){
                licenseHt.put("purchaseOrderId",poID);
                String poCustomNumber = AssetUtil.getInstance().getPOCustomNumber(poID);
                licenseHt.put("poCustomNumber",poCustomNumber != null ? poCustomNumber : "-");
                }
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
                dl.licenseKey = (String)DataAccessUtil.getInstance().get("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), downgradeRow.get("DOWNGRADEDLICENSEID"), QueryConstants.EQUAL)).getFirstRow("SoftwareLicenses").get("LICENSEKEY");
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
                        Criteria cr = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptid,QueryConstants.EQUAL);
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
            Criteria criteria = new Criteria(Column.getColumn("ResourceCostFactor", "COSTFACTORDESC"), "Purchase Cost", QueryConstants.EQUAL);
            Row resourceCostFactorRow = licenseDO.getRow("ResourceCostFactor", criteria);
            if (resourceCostFactorRow != null) {
                Long rCostFactorId = (Long) resourceCostFactorRow.get("RESOURCECOSTFACTORID");
                criteria = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), rCostFactorId, QueryConstants.EQUAL);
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
                                Criteria udfValCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), cName, QueryConstants.EQUAL);
                                sql.setCriteria(udfValCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "SoftwareLicense_Fields", QueryConstants.EQUAL)));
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

    public boolean deleteSoftwareForWs(Long[] workstationIds, Long softwareId)
    {
        // Null or empty input returns false without querying.
        if(workstationIds !=null && softwareId !=null && workstationIds.length != 0) {
           try
           {
               List<Long> swInfoIdList = new ArrayList<Long>();
               // 8 = IN, 0 = EQUAL comparators
               Criteria wsIdCri = new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),workstationIds,QueryConstants.IN);
               Criteria swIdCri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
               Iterator itr = ResourcesUtil.getInstance().get("SoftwareInfo",wsIdCri.and(swIdCri)).get("SoftwareInfo","SOFTWAREINFOID");
               while(itr.hasNext())
               {
                   swInfoIdList.add((Long) itr.next());
               }
               // The SOFTWAREINFOID lookup runs before the transaction begins, so only the delete
               // runs inside it. Any failure rolls back and returns false.
               ResourcesUtil.getInstance().getUserTransaction().begin();

               // removes the software installations of the given workstations
               SoftwareAPIUtil.getInstance().deleteSoftwareInstallations(softwareId, workstationIds, swInfoIdList.toArray(new Long[swInfoIdList.size()]));
               ResourcesUtil.getInstance().getUserTransaction().commit();
                return true;
            }catch(Exception exp)
            {
                AssetUtil.rollback();
                exp.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sends ids to deleteInstalledCount in batches of count, with the remainder in a last call;
     * e.g. 7 ids with count 3 gives batches of 3, 3 and 1. A count of zero or less never matches
     * the size, so all ids go in one final call.
     */
    public void deleteSoftwareForWsByCount(List swIdList, int count)throws Exception
    {
        if(swIdList.size() > 0) {
            ArrayList tempSWInfoIds = new ArrayList();
            for(int i=0;i<swIdList.size();i++) {
                tempSWInfoIds.add((Long)swIdList.get(i));
                if(tempSWInfoIds.size() == count) {
                    AssetUtil.getInstance().deleteInstalledCount(tempSWInfoIds);
                    tempSWInfoIds.clear();
                }
            }
            if(tempSWInfoIds.size() > 0)
                AssetUtil.getInstance().deleteInstalledCount(tempSWInfoIds);
        }
    }

    public DataObject getUsersOfSw (Long softwareId, Long[] workstationIds, Long[] userIds) throws Exception {
        SelectQuery sq = AssetSelectQueryUtil.getInstance().getSelectQueryForSW(softwareId);
        if(workstationIds != null) {
            Criteria cri = sq.getCriteria();
            if(cri!=null)
            {
                cri = cri.and(Column.getColumn("SystemInfo","WORKSTATIONID"),workstationIds,QueryConstants.IN);
            }
            else
            {
                cri = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),workstationIds,QueryConstants.IN);
            }
            sq.setCriteria(cri);

        }
        else if(userIds != null) {
            Criteria cri = sq.getCriteria();
            cri = cri.and(new Criteria(Column.getColumn("PortalUsers","STATUS"),"ACTIVE",QueryConstants.EQUAL));
            cri = cri.and(new Criteria(Column.getColumn("AaaUser","USER_ID"),userIds,QueryConstants.IN));
            sq.setCriteria(cri);
        }
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE,"Software discovered in workstations : {0}", dObject);
        return dObject;
    }

    public DataObject getSWName(Long[] sw) throws Exception {
        logger.log(Level.FINE,"To get the SW names matching the SW ids");
        String tableName = "SoftwareList";
        Criteria c = null;
        // The ids are ORed into one criteria. An empty array leaves c null when it is passed to
        // get.
        for(int i=0;i<sw.length;i++)
        {
            Criteria tempC = new Criteria(Column.getColumn(tableName, "SOFTWAREID"), sw[i], QueryConstants.EQUAL);
            if(c==null)
            {
                c = tempC;
            }
            else
            {
                c = c.or(tempC);
            }
        }
        return DataAccessUtil.getInstance().get(tableName,c);
    }
}
