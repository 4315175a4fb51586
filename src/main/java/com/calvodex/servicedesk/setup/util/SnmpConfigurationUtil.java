/*
 * Serves the SNMP administration API and its sync jobs: device models (OIDType rows keyed by
 * system OID and model OID), manufacturers, unknown OIDs reported by scans, inventory OIDs mapped
 * to asset fields, and a MIB browser that loads MIB files and queries devices. Methods taking an
 * SDPAPIForm read its entity input and call a JSON-level helper that queries or writes through
 * DataAccessUtil or ResourcesUtil. They then add an operation status and output to the same form.
 * Inventory types form a hierarchy of general type, product type, and product type plus
 * manufacturer, and inventory OID lookups fall back up that chain. The two sync methods pull from
 * or push to another server over HTTP and reconcile local tables, while MIB and SNMP calls share
 * the instance's MibOperations, so a MIB is loaded before its OID names are resolved.
 */
package com.calvodex.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.snmp.mibs.MibOperations;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.client.components.table.web.TableUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashMap;
import java.util.Iterator;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.snmp.mibs.MibModule;
import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibTC;
import com.adventnet.snmp.mibs.MibTrap;
import java.io.File;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.snmp.beans.ErrorMessages;
import com.adventnet.snmp.beans.SnmpTable;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.adventnet.servicedesk.asset.discovery.ScanDataAPIHandler;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import java.util.HashSet;
import java.util.Set;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.UploadedFileItem;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import org.apache.commons.io.FilenameUtils;
import com.adventnet.ds.query.Range;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class SnmpConfigurationUtil {
    /**
     * getInstance overwrites this field on every call and hands the same object back, so it holds
     * whichever instance was created last.
     */
    private static SnmpConfigurationUtil util = null;
    /**
     * Root directory cached per instance by getHomeDir; MIB paths are built from it as root plus
     * snmp, mibs and the file name.
     */
    private String homeDir = null;

	private static Logger logger = Logger.getLogger(SnmpConfigurationUtil.class.getName());
    /**
     * Shared by loadMib, snmpGet and snmpTable: a MIB is loaded through this object, and later
     * getSnmpOID and getMibNode calls on the same object resolve names from it, so the load must
     * come first within one instance.
     */
    private MibOperations mibOps = new MibOperations();

    /**
     * Synchronized only around the assignment; since each caller gets its own object, homeDir and
     * mibOps are never shared between callers.
     */
    public static synchronized SnmpConfigurationUtil getInstance() throws Exception {
        //Returns a new instance on every call.
        util = new SnmpConfigurationUtil();
        return util;
    }

    protected SnmpConfigurationUtil() throws Exception {
        logger = Logger.getLogger(SnmpConfigurationUtil.class.getName());
    }

    /**
     * Reads the root directory once from SDDataManager and reuses it. Callers append "snmp"
     * directly to the value, so it is expected to end with a path separator.
     */
    private String getHomeDir() {
        if (homeDir == null) {
            homeDir = SDDataManager.getInstance().getRootDir();
        }
        return homeDir;
    }

    /**
     * Lists unknown OIDs, or a single one when the form carries an entity id, under
     * snmp_unknowntype_oids. Any failure, including one while counting, ends as an error status on
     * the form rather than being thrown to the caller.
     */
    public void viewUnknownTypeOIDs (SDPAPIForm apiForm)throws Exception
    {
        try
        {
            JSONObject jObj = new JSONObject();
            // With the form passed in, getUnknownTypeOIDList puts the list-info range, search and
            // sort on the query, and the entity id then filters the rows already fetched.
            JSONArray outputJSONArray = getUnknownTypeOIDList(apiForm.getEntityID(),apiForm);
            // Page navigation takes the number of matching rows as the total, and row_count is
            // then set to the number of rows returned.
            JSONObject navJson = getPageNavigationJObj(apiForm.getListInfoJson(), apiForm.getEntityID() != null ? outputJSONArray.length() : getCount("UnknownTypeOID", apiForm.getListInfoJson()));
            navJson.put("row_count",outputJSONArray.length());
            apiForm.setListInfoJson(navJson);
            jObj.put("snmp_unknowntype_oids",outputJSONArray);
            apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success", "sdp.api.getall.success"));
            apiForm.addOutput(jObj);

        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception occurred while getting unknown type oids data");
            e.printStackTrace();
            apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.device.identification.listview.error"));
        }
    }
    /**
     * Turns unknown OIDs into device models. associateUnknownTypeOIDs adds an error status for
     * each entry it skips, so the success status is added only when no status was recorded; with
     * some entries skipped and others saved, the form carries only the error statuses.
     */
    public void associateUnknownTypeOID (SDPAPIForm apiForm)throws Exception
    {
        try
        {
            JSONObject  jObj = associateUnknownTypeOIDs(apiForm);
            if(apiForm.getOperationalStatus().isEmpty()) {
                apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.unknown.oid.associating.success"));
            }
            apiForm.addOutput(jObj);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception occurred while associating unknown type oid");
            e.printStackTrace();
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.unknown.oid.associating.error"));
        }
    }

    /**
     * Lists device models with their product type and manufacturer. A single entity input object
     * becomes the filter object; list info and the entity id are added to it, and getOidTypeData
     * turns them into range, search, sort and id criteria.
     */
    public void viewDeviceIdentification (SDPAPIForm apiForm)throws Exception
    {
        try
        {
            JSONArray jArray = apiForm.getEntityInputArray();
            JSONObject input_data = new JSONObject();
            JSONObject jObj = new JSONObject();
            JSONObject list_info = apiForm.getListInfoJson();
            if(jArray.length()==1) {
                input_data = jArray.getJSONObject(0);
                // A sync caller sets from_sync_schedule in the API input. Copying it into
                // list_info is what makes getSearchFieldsCriteria match oid, sysoid and modeloid
                // exactly instead of with CONTAINS.
                if(apiForm.getAPIInputData().has("from_sync_schedule")&&apiForm.getAPIInputData().getBoolean("from_sync_schedule")) {
                    list_info.put("from_sync_schedule",true);
                }
            }
            if(apiForm.getEntityID() != null ){
                // An entity id narrows the query to one OIDTYPEID through setCriteria, and the
                // total for page navigation is then just the number of rows returned.
                input_data.put("id", apiForm.getEntityID());
            }
            input_data.put("list_info",list_info);
            JSONArray outputJSONArray = getOidTypeData(input_data);
            // Page navigation is built only when list info was supplied, and it uses the number of
            // matching rows as the total.
            if (apiForm.getListInfoJson() != null) {
                JSONObject navJson = getPageNavigationJObj(apiForm.getListInfoJson(), apiForm.getEntityID() != null ? outputJSONArray.length() : getCount(apiForm.getListInfoJson()));
                navJson.put("row_count", outputJSONArray.length()); //No I18N
                apiForm.setListInfoJson(navJson);
            }
            jObj.put("snmp_device_identification",outputJSONArray);
            apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success", "sdp.api.getall.success"));
            apiForm.addOutput(jObj);

        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception occurred while getting device identification list");
            e.printStackTrace();
            apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.device.identification.listview.error"));
        }
    }
    /*
     *Updates information in oid type form
     */
    public void updateOidTypeData(SDPAPIForm apiForm) throws Exception {
        // Validates before writing. The model name must not already be used under a different
        // product type, and no other model may share the sysoid and modeloid pair. Either clash
        // adds an error status and returns with nothing changed.
        try {
            JSONArray jArray = apiForm.getEntityInputArray();
            JSONObject input_data = jArray.getJSONObject(0);
            Long producttypeid = input_data.getLong("product_type");
            String model = (String)input_data.get("model");
            if(isModelPresent(producttypeid,model)){
                apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.new.model.exists.failure"));
                return;
            }
            String sysOid = input_data.optString("sysoid");
            // optString yields an empty string for a missing key, so a request without modeloid
            // checks for rows whose model OID is null or empty, since checkOidMoidPair compares
            // through COALESCE.
            String modelOid = input_data.optString("modeloid");
            input_data.put("id", apiForm.getEntityID());
            // Passing the entity id excludes the row being edited, so saving a model with its own
            // unchanged OIDs is not reported as a clash.
            if (checkOidMoidPair(sysOid, modelOid, apiForm.getEntityID())) {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.oid.moid.present"));
                return;
            }
            JSONObject jObj = updateOidTypeData(input_data);
            apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.new.model.success"));
            apiForm.addOutput(jObj);
            // When AssetUtil.isRemote is false, the CENTRAL_SNMP_MODEL value is stamped with the
            // current time in milliseconds for the current helpdesk; the add, delete and
            // association paths for models set the same stamp.
            if(!AssetUtil.isRemote) {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("CENTRAL_SNMP_MODEL", "SNMP_SYNC", String.valueOf(Calendar.getInstance().getTimeInMillis()),MDHThreadLocal.getHelpdesk());
            }
        } 
        catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while updating oid typedata");
            e.printStackTrace();
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.new.model.failure"));
        }
    }
    /**
     * Add OIDType Data to the OIDType Table and also check if the model information is already present
     *
     */
    public void addOidTypeData(SDPAPIForm apiForm) throws Exception {
        // Runs the same checks as the update path, with no row excluded from the OID pair check.
        // Models for the Workstation and Server product types return early with neither a status
        // nor an output.
        try {
            JSONArray jArray = apiForm.getEntityInputArray();
            JSONObject input_data = jArray.getJSONObject(0);
            Long producttypeid = input_data.getLong("product_type");
            String model = (String)input_data.get("model");
            if(isModelPresent(producttypeid,model)){
                apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.new.model.exists.failure"));
                return;
            }
            // Both ids come from getComponentTypeId with true, and equals is used, so a null id
            // from either lookup matches no product type.
            Long wsComponentId = AssetUtil.getInstance().getComponentTypeId("Workstation", true);
            Long srComponentId = AssetUtil.getInstance().getComponentTypeId("Server", true);
            if(producttypeid != null && (producttypeid.equals(wsComponentId) || producttypeid.equals(srComponentId))){
                return;
            }
            String sysOid = input_data.optString("sysoid");
            String modelOid = input_data.optString("modeloid");
            if (checkOidMoidPair(sysOid, modelOid, null)) {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.oid.moid.present"));
                return;
            }
            JSONObject jObj = addOidTypeData(input_data);
            apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.new.model.success"));
            apiForm.addOutput(jObj);
            if(!AssetUtil.isRemote) {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("CENTRAL_SNMP_MODEL", "SNMP_SYNC", String.valueOf(Calendar.getInstance().getTimeInMillis()),MDHThreadLocal.getHelpdesk());
            }
        } 
        catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while adding new oid type data");
            e.printStackTrace();
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.new.model.failure"));
        }
    }
    /**
     * True when the trimmed model name is already used by a row of a different product type; the
     * same name under the same product type is allowed. Example: model X stored under product type
     * 5 gives false for (5, X) and true for (6, X).
     */
    private boolean isModelPresent(Long producttypeid, String model) throws Exception {
        // model must not be null, since trim is called on it before the criteria is built.
        model = model.trim();
        
        Criteria modelCri = new Criteria(Column.getColumn("OIDType", "TYPE"), model, QueryConstants.EQUAL);
        modelCri = modelCri.and(new Criteria(Column.getColumn("OIDType", "COMPONENTTYPEID"), producttypeid, QueryConstants.NOT_EQUAL));
        DataObject oidObj = DataAccessUtil.getInstance().get("OIDType", modelCri);
        if(!oidObj.isEmpty()){
            return true;
        } else {
            return false;
        }
    }
    /**
     * Deletes the entity id plus any ids from getEntityIDs; the single id is appended to that same
     * list. An empty list gives an error status and no delete.
     */
    public void deleteSnmpModel(SDPAPIForm apiForm) throws Exception {
        try {
            Long entityID = apiForm.getEntityID();
            List entityIDS = apiForm.getEntityIDs();
            if (entityID != null) {
                entityIDS.add(entityID);
            }
            if (entityIDS.size() > 0) {
                deleteSnmpModel(entityIDS);
                apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success", "ae.cmdb.success.deleted"));
                if(!AssetUtil.isRemote) {
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("CENTRAL_SNMP_MODEL", "SNMP_SYNC", String.valueOf(Calendar.getInstance().getTimeInMillis()),MDHThreadLocal.getHelpdesk());
                }
            } else {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error",   "sdp.admin.snmp.delete.error.message"));
            }
        } 
        catch (Exception e) {
           logger.log(Level.INFO, "Exception occurred while deleting the oidtype data");
           e.printStackTrace();
          apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.delete.error.message"));
        }
    }

    /**
     * Serves two callers. The scheduled sync reads a page of raw inventory OID rows through
     * getDOOFInventoryOIDs(int, int). The admin view lists the OIDs resolved for one inventory
     * type, product type or manufacturer through getSnmpInventoryOIDs.
     */
    public void getAllSnmpInventoryOIDs (SDPAPIForm apiForm) throws Exception {
        try {
            JSONObject sync = apiForm.getAPIInputData();
            // The sync path adds only the page as output, with no operation status.
            if (sync != null && !sync.isEmpty() && sync.has("from_sync_schedule") && sync.getBoolean("from_sync_schedule")) {
                JSONObject list_info = apiForm.getListInfoJson();
                int start = list_info.getInt("start_index");
                int count = list_info.getInt("row_count");
                JSONObject jObj = getDOOFInventoryOIDs(start, count);
                apiForm.addOutput(jObj);
            } else {
                JSONObject input_data = apiForm.getListInfoJson();
                // Without list info, the entity id is taken as the inventory type id.
                if (input_data == null) {
                    input_data = new JSONObject();
                    input_data.put("snmpInventoryTypeId", apiForm.getEntityID());
                } else {
                    JSONArray jArray = apiForm.getEntityInputArray();
                    // An empty input object with search fields lets the search keys, such as
                    // product_type.id, act as the filter directly.
                    if (jArray.getJSONObject(0).length() == 0 && input_data.has("search_fields")) {
                        input_data = input_data.getJSONObject("search_fields");
                    } else {
                        input_data = jArray.getJSONObject(0);
                        // Renames product_type and manufacturer to the product_type.id and
                        // manufacturer.id keys that getSnmpInventoryOIDs reads; remove returns the
                        // old value, so the move happens in one step.
                        input_data.put("product_type.id", input_data.remove("product_type"));
                        if (input_data.has("manufacturer"))
                            input_data.put("manufacturer.id", input_data.remove("manufacturer"));
                    }
                }
                JSONObject jObj = getSnmpInventoryOIDs(input_data);
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.api.getall.success"));
                apiForm.addOutput(jObj);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while getting snmp inventory oid list");
            e.printStackTrace();
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.device.inventory.listview.error"));
        }
    }
    /**
     * Map the oid with an asset field
     */
    public void updateSnmpInventoryOID(SDPAPIForm apiForm) throws Exception {
        // Input without product_type is taken as the attribute object itself and wrapped as
        // configure_oid, the shape configureOIDToAttribute reads; the entity id then names the
        // inventory type directly.
        try {
            JSONArray jArray = apiForm.getEntityInputArray();
            JSONObject input_data = jArray.getJSONObject(0);
            if (!input_data.has("product_type")) {
                JSONObject temp = input_data;
                input_data = new JSONObject();
                input_data.put("configure_oid", temp);
            }
            if (apiForm.getEntityID() != null) {
                input_data.put("snmpInvTypeId", apiForm.getEntityID());
            }
            JSONObject jObj = configureOIDToAttribute(input_data);
            // configureOIDToAttribute reports a delete with a result key and a failed delete with
            // an error key, each holding a message key. Any other reply is the saved mapping and
            // is returned as output.
            if (jObj.has("result")) {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", jObj.getString("result")));
            } else if (jObj.has("error")) {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", jObj.getString("error")));
            } else {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.save.attribute.success"));
                apiForm.addOutput(jObj);
            }
        } 
        catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while updating given oid");
            e.printStackTrace();
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.save.attribute.failure"));
        }
    }

    /**
     * Adds a NetworkDevicesVendor row from the name in the first input object. A duplicate-entry
     * database error is reported with the manufacturer-exists message instead of the generic add
     * error.
     */
    public void addNewManufacturer(SDPAPIForm apiForm) throws Exception {
        try {
            JSONArray jArray = apiForm.getEntityInputArray();
            JSONObject jObj = jArray.getJSONObject(0);
            jObj = addNetworkDeviceManufacturer(jObj);
            JSONObject toReturn = new JSONObject();
            toReturn.put("networkdevicemanufacturer",jObj);
            apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.add.manufacturer.success"));
            apiForm.addOutput(toReturn);
        } 
        catch(DataAccessException e){
            logger.log(Level.INFO, "DataAccessException occurred while adding new manufacturer");
            e.printStackTrace();
            // The numeric error code is turned into a symbolic name, and the duplicate case is
            // found by comparing that name with ER_DUP_ENTRY.
            String message = ServiceDeskUtil.getInstance().getAdventNetErrorString(e.getErrorCode());  
            if("ER_DUP_ENTRY".equals(message)) {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.manufacturer.exist"));
            }
            else{
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.add.manufacturer.error"));
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while adding new manufacturer");
            e.printStackTrace();
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.add.manufacturer.error"));
        }
    }

    /**
     * Renames the manufacturer given by the entity id. The reply echoes the input with the id
     * added rather than a row read back from the table.
     */
    public void updateNetworkDeviceManufacturerInfo(SDPAPIForm apiForm) throws Exception {
        try {
            JSONArray jArray = apiForm.getEntityInputArray();
            JSONObject jObj = jArray.getJSONObject(0);
            jObj.put("id", apiForm.getEntityID());
            jObj = updateNetworkDeviceManufacturer(jObj);
            JSONObject toReturn = new JSONObject();
            toReturn.put("networkdevicemanufacturer",jObj);
            apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.manufacturer.update.success"));
            apiForm.addOutput(toReturn);
        } 
        catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while updating new manufacturer info");
            e.printStackTrace();
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.manufacturer.update.error"));
        }
    }

    /**
     * getNetworkDeviceManufacturer returns null when the result has no vendor table, so an empty
     * array stands in before counting and output.
     */
    public void getNetworkDeviceManufacturer(SDPAPIForm apiForm) throws Exception{
        try{
            JSONArray jArray = getNetworkDeviceManufacturer(apiForm.getEntityID(),apiForm);
            if (jArray == null) {
                jArray = new JSONArray();
            }
            JSONObject toReturn = new JSONObject();
            // The total counts NetworkDevicesVendor rows under the same search filter; the search
            // keys manufacturer and name both map to VENDOR in getTableNameWithColumnName.
            JSONObject navJson = getPageNavigationJObj(apiForm.getListInfoJson(), apiForm.getEntityID() != null ? jArray.length() : getCount("NetworkDevicesVendor", apiForm.getListInfoJson()));
            navJson.put("row_count",jArray.length());
            apiForm.setListInfoJson(navJson);
            toReturn.put("networkdevicemanufacturer",jArray);
            apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success", "sdp.api.getall.success"));
            apiForm.addOutput(toReturn);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while getting manufacturer list");
            e.printStackTrace();
            apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.manufacturer.listview.error"));
        }
    }
    /**
     * Deletes the entity id and any listed ids with one IN criteria. Unlike deleteSnmpModel, no
     * empty-list check is made and no sync stamp is set.
     */
    public void deleteNetworkDeviceManufacturer(SDPAPIForm apiForm) throws Exception{
        try{
        Long manuID = apiForm.getEntityID();
        List manuIDs = apiForm.getEntityIDs();
        if (manuID != null) {
            manuIDs.add(manuID);
        }
        deleteNetworkDeviceManufacturer(manuIDs);
        apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.manufacturer.delete.success"));
        }
        
        catch (Exception e) {
            e.printStackTrace();
            apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.manufacturer.delete.error"));
        }
    }
    /**
     * Loads the named MIB from the server's MIB directory and returns its node tree, textual
     * conventions and traps under mibbrowser. List info is cleared, so the reply carries no page
     * navigation.
     */
    public void readMIBFile(SDPAPIForm apiForm) throws Exception {
        String mibName = null;
        try {
            JSONArray jArray = apiForm.getEntityInputArray();
            mibName = jArray.getJSONObject(0).getString("mib_name");

            JSONArray jObj = getJSONObjectForMIB(mibName);
            JSONObject toReturn = new JSONObject();
            toReturn.put("mib_name",mibName);
            toReturn.put("mib",jObj);
            JSONObject result = new JSONObject();
            result.put("mibbrowser",toReturn);
            apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.mibbrowser.load.success"));
            apiForm.addOutput(result);
            apiForm.setListInfoJson(null);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while reading the mib file");
            e.printStackTrace();
            String msg = e.getMessage();
            // A failed IMPORTS message means a MIB that this one imports is not in the directory.
            // The message and MIB name are HTML-encoded and passed to the dependent-MIB message,
            // while any other failure passes the raw message.
            if (msg != null && msg.contains("IMPORTS failed: Could not find the file")) { //No I18N
                apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.exception.loading.mib.dependentmib.upload", null, new ArrayList<>(Arrays.asList(IAMEncoder.encodeHTML(msg),IAMEncoder.encodeHTML(mibName)))));
            } else { 
                apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.exception.loading.mib", new Object[]{msg}));
            }
        }
    }

	/**
	 * Runs an SNMP Get or table fetch against a device using either a stored credential (by id) or
	 * credential fields in the request. Demo builds are refused before any network call.
	 */
	public void getValuesForOID(SDPAPIForm apiForm) throws Exception {
		try {
			if (SDDataManager.getInstance().isDemoBuild()) {
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.setup.orgdef.demoonline.jserror"));
				return;
			}
			JSONArray jArray = apiForm.getEntityInputArray();
			JSONObject credentialJSON = jArray.getJSONObject(0);
			JSONObject jObj = null;
			try {
				// Any operation_name other than Get, compared without case, is treated as a table
				// fetch.
				if ("Get".equalsIgnoreCase(credentialJSON.getString("operation_name"))) {
					jObj = snmpGet(credentialJSON, null);
				} else {
					jObj = snmpTable(credentialJSON, null);
				}
			} catch (Exception e1) {
				String protocol = "";
				if (credentialJSON.has("id")) {
					// For a stored credential the protocol comes from the credential entity, since
					// the request then carries only its id.
					JSONObject credentialSubJSON = SDPAPIUtil.getJSONObjectForEntity("credential", credentialJSON.getLong("id"), EntityOperation.GET, null, null, true, null);
					protocol = credentialSubJSON.getJSONObject("protocol").getString("name");
				} else {
					protocol = credentialJSON.getJSONObject("protocol").getString("name");
				}
				if ("SNMP V3".equals(protocol)) {
					e1.printStackTrace();
					throw e1;
				} else {
					logger.log(Level.INFO, "Going to try with V2c");
					if ("Get".equalsIgnoreCase(credentialJSON.getString("operation_name"))) {
						jObj = snmpGet(credentialJSON, 1);
					} else {
						jObj = snmpTable(credentialJSON, 1);
					}
				}
			}

			logger.log(Level.INFO, "Fetching value for oid successful");
			JSONObject toReturn = new JSONObject();
			toReturn.put("snmp", jObj);
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.mibbrowser.oid.value.success"));
			apiForm.addOutput(toReturn);
			apiForm.setListInfoJson(null);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while reading the mib file");
			e.printStackTrace();
			apiForm.setListInfoJson(null);
			// The exception message is used as the message key; snmpGet and snmpTable throw with
			// keys from getErrorStringForCode or with fixed keys, so their messages are resource
			// keys.
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", e.getMessage()));
		}
	}

	/**
	 * Reads OIDType rows with their product type, entity API name and manufacturer and turns each
	 * into a JSON object. Filters, range and sort come from setCriteria. Rows are emitted only
	 * when the result holds the OIDType, ComponentType and NetworkDevicesVendor tables, and each
	 * row then finds its own product type, entity and vendor rows by id in the returned
	 * DataObject.
	 */
	private JSONArray getOidTypeData(JSONObject input_data) throws Exception {
		JSONArray toReturn = new JSONArray();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OIDType"));
		Join join1 = new Join("OIDType", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN);
		sql.addJoin(join1);
		Join join2 = new Join("OIDType", "NetworkDevicesVendor", new String[] { "VENDORID" }, new String[] { "VENDORID" }, Join.LEFT_JOIN);
		sql.addJoin(join2);
		// A ComponentType id doubles as an EntityDefinition ENTITY_ID, which yields the api_name
		// of the product type when such an entity exists.
		Join join3 = new Join("ComponentType", "EntityDefinition", new String[] { "COMPONENTTYPEID" }, new String[] { "ENTITY_ID" }, Join.LEFT_JOIN);
		sql.addJoin(join3);

		sql.addSelectColumn(Column.getColumn("OIDType", "OIDTYPEID"));
		sql.addSelectColumn(Column.getColumn("OIDType", "TYPE"));
		sql.addSelectColumn(Column.getColumn("OIDType", "MODELOID"));
		sql.addSelectColumn(Column.getColumn("OIDType", "OID"));
		sql.addSelectColumn(Column.getColumn("OIDType", "VENDORID"));
		sql.addSelectColumn(Column.getColumn("OIDType", "COMPONENTTYPEID"));
		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		sql.addSelectColumn(Column.getColumn("ComponentType", "INTERNALNAME"));
		sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "VENDORID"));
		sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "VENDOR"));
		sql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
		sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
		setCriteria(sql, input_data);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj != null && !dObj.isEmpty() && dObj.containsTable("OIDType") && dObj.containsTable("ComponentType") && dObj.containsTable("NetworkDevicesVendor")) {
			Iterator itr = dObj.getRows("OIDType");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Row comRow = dObj.getRow("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), (Long) row.get("COMPONENTTYPEID"), QueryConstants.EQUAL));
				Row netRow = dObj.getRow("NetworkDevicesVendor", new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"), (Long) row.get("VENDORID"), QueryConstants.EQUAL));
				// The entity row is optional, so api_name is added only when it was found.
				Row entRow = dObj.getRow("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), (Long) row.get("COMPONENTTYPEID"), QueryConstants.EQUAL));
				JSONObject jObj = new JSONObject();
				JSONObject compTypeJson = new JSONObject();
				JSONObject manuJson = new JSONObject();
				jObj.put("id", (Long) row.get("OIDTYPEID"));
				jObj.put("sysoid", (String) row.get("OID"));
				jObj.put("model", (String) row.get("TYPE"));
				jObj.put("modeloid", (String) row.get("MODELOID"));
				compTypeJson.put("id", (Long) comRow.get("COMPONENTTYPEID"));
				compTypeJson.put("name", (String) comRow.get("COMPONENTTYPENAME"));
				if (comRow.get("INTERNALNAME") != null) {
					compTypeJson.put("internal_name", (String) comRow.get("INTERNALNAME"));
				}
				if (entRow != null) {
					compTypeJson.put("api_name", (String) entRow.get("API_NAME"));
				}
				jObj.put("product_type", compTypeJson);
				manuJson.put("id", (Long) netRow.get("VENDORID"));
				manuJson.put("name", (String) netRow.get("VENDOR"));
				jObj.put("manufacturer", manuJson);
				toReturn.put(jObj);
			}
		}
		return toReturn;
	}

	/**
	 * Builds the WHERE clause from the filter object: list-info search criteria first
	 * (getListInfoCriteria also sets range and sort on sql), then a single id or else an ids
	 * array, all joined with AND. With none of these present the query is left unfiltered.
	 */
	private void setCriteria(SelectQuery sql, JSONObject input_data) throws Exception {
		Criteria toReturn = null;
		if (input_data.has("list_info")) {
			Criteria cri = getListInfoCriteria(sql, input_data.getJSONObject("list_info"), "OIDType", "TYPE");
			if (toReturn != null) {
				toReturn = toReturn.and(cri);
			} else {
				toReturn = cri;
			}
		}
		if (input_data.has("id")) {
			if (toReturn != null) {
				toReturn = toReturn.and(new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), input_data.getLong("id"), QueryConstants.EQUAL));
			} else {
				toReturn = new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), input_data.getLong("id"), QueryConstants.EQUAL);
			}
		} else if (input_data.has("ids")) {
			JSONArray ids = input_data.getJSONArray("ids");
			Long[] oidTypeIds = new Long[ids.length()];
			for (int i = 0; i < ids.length(); i++) {
				// Each element must be a Long for this cast; getAssociatedOIDTypeData fills the
				// array from OIDTYPEID column values.
				oidTypeIds[i] = (Long) ids.get(i);
			}
			if (toReturn != null) {
				toReturn = toReturn.and(new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), oidTypeIds, QueryConstants.IN));
			} else {
				toReturn = new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), oidTypeIds, QueryConstants.IN);
			}
		}
		if (toReturn != null) {
			sql.setCriteria(toReturn);
		}
	}

	/**
	 * ANDs one criterion per key of search_fields. Each value is escaped by TableUtil, and each
	 * key is mapped to a table and column by getTableNameWithColumnName. Example: {"model": "ab",
	 * "manufacturer.id": "7"} gives TYPE CONTAINS ab and VENDORID = 7.
	 */
	private Criteria getSearchFieldsCriteria(JSONObject rowData) throws Exception {
		Criteria toReturn = null;
		Boolean syncSchedule = false;
		// from_sync_schedule is read from the same list-info object, where
		// viewDeviceIdentification and getUnknownTypeOIDList copy it.
		if (rowData.has("from_sync_schedule") && rowData.getBoolean("from_sync_schedule")) {
			syncSchedule = true;
		}
		JSONObject searchJSON = rowData.getJSONObject("search_fields");
		Iterator itr = searchJSON.keys();
		while (itr.hasNext()) {
			String colName = (String) itr.next();
			String searchText = searchJSON.optString(colName);
			// Escaping is applied to every value, including id and exact-match values.
			searchText = TableUtil.escapeSpecialCharacters(searchText);
			HashMap<String, String> tableInfo = getTableNameWithColumnName(colName);
			if (toReturn != null) {
				// Keys ending in ".id" are id filters, so they use EQUAL instead of the
				// text comparator CONTAINS.
				if (colName.endsWith(".id")) {
					toReturn = toReturn.and(new Criteria(Column.getColumn(tableInfo.get("tableName"), tableInfo.get("columnName")), searchText, QueryConstants.EQUAL));
				} else if (syncSchedule && (colName.equals("oid") || colName.equals("sysoid") || colName.equals("modeloid"))) {
					// An empty modeloid is passed to the criteria as null rather than as an empty
					// string.
					if (colName.equals("modeloid") && searchText.equals("")) {
						searchText = null;
					}
					toReturn = toReturn.and(new Criteria(Column.getColumn(tableInfo.get("tableName"), tableInfo.get("columnName")), searchText, QueryConstants.EQUAL, false));
				} else {
					toReturn = toReturn.and(new Criteria(Column.getColumn(tableInfo.get("tableName"), tableInfo.get("columnName")), searchText, QueryConstants.CONTAINS, false));
				}
		    } else {
		    		// The first term starts the chain and uses the same three cases as the AND
		    		// branch above.
		    		if (colName.endsWith(".id")) {
		    			toReturn = new Criteria(Column.getColumn(tableInfo.get("tableName"), tableInfo.get("columnName")), searchText, QueryConstants.EQUAL);
		    		} else if (syncSchedule && (colName.equals("oid") || colName.equals("sysoid") || colName.equals("modeloid"))) {
					if (colName.equals("modeloid") && searchText.equals("")) {
						searchText = null;
					}
		    			toReturn = new Criteria(Column.getColumn(tableInfo.get("tableName"), tableInfo.get("columnName")), searchText, QueryConstants.EQUAL, false);
		    		} else {
		    			toReturn = new Criteria(Column.getColumn(tableInfo.get("tableName"), tableInfo.get("columnName")), searchText, QueryConstants.CONTAINS, false);
		    		}
		    }
		}
		return toReturn;
	}

	/**
	 * Maps an API field name, compared without case, to the table and column used in search and
	 * sort. An unknown name gives a map holding null for both entries.
	 */
	private HashMap<String, String> getTableNameWithColumnName(String fieldName) {
		String tableName = null;
		String columnName = null;
		HashMap<String, String> toReturn = new HashMap<String, String>();
		if ("product_type".equalsIgnoreCase(fieldName)) {
			tableName = "ComponentType";
			columnName = "COMPONENTTYPENAME";
		} else if ("manufacturer".equalsIgnoreCase(fieldName) || "name".equalsIgnoreCase(fieldName)) {
			tableName = "NetworkDevicesVendor";
			columnName = "VENDOR";
		} else if ("sysoid".equalsIgnoreCase(fieldName)) {
			tableName = "OIDType";
			columnName = "OID";
		} else if ("modeloid".equalsIgnoreCase(fieldName)) {
			tableName = "OIDType";
			columnName = "MODELOID";
		} else if ("model".equalsIgnoreCase(fieldName)) {
			tableName = "OIDType";
			columnName = "TYPE";
		} else if ("product_type.id".equalsIgnoreCase(fieldName)) {
			tableName = "OIDType";
			columnName = "COMPONENTTYPEID";
		} else if ("manufacturer.id".equalsIgnoreCase(fieldName)) {
			tableName = "OIDType";
			columnName = "VENDORID";
		} else if ("oid".equalsIgnoreCase(fieldName)) {
			tableName = "UnknownTypeOID";
			columnName = "OID";
		}
		toReturn.put("tableName", tableName);
		toReturn.put("columnName", columnName);
		return toReturn;
	}

	/**
	 * Builds the list_info reply. Example: start 1, row_count 10 and total 25 give 11 <= 25, so
	 * has_more_rows is true and end_index is 10. With total 10, 11 > 10, so has_more_rows is false
	 * and end_index is the total, 10.
	 */
	private JSONObject getPageNavigationJObj(JSONObject naviJSON, int total_count) throws Exception {
		JSONObject toReturn = new JSONObject();
		int start_index = naviJSON.getInt("start_index");
		int row_count = naviJSON.getInt("row_count");
		int end_index = 0;
		Boolean hasMoreData = false;
		if ((start_index + row_count) <= total_count) {
			hasMoreData = true;
			end_index = start_index + row_count - 1;
		} else {
			hasMoreData = false;
			end_index = total_count;
		}
		// search_fields and the sort settings are copied from the request into the reply.
		if (naviJSON.has("search_fields") && naviJSON.get("search_fields").toString() != "") {
			toReturn.put("search_fields", naviJSON.getJSONObject("search_fields"));
		}
		// When nothing matched, start_index is reported as 0 instead of the requested start.
		if (total_count == 0 && end_index == 0) {
			start_index = 0;
		}
		if (naviJSON.has("sort_order")) {
			String order = naviJSON.getString("sort_order");
			// Only "D" means descending; any other sort_order value is reported as asc.
			if ("D".equals(order)) {
				order = "desc";
			} else {
				order = "asc";
			}
			toReturn.put("sort_order", order);
			if (naviJSON.has("sort_field")) {
				toReturn.put("sort_field", naviJSON.getString("sort_field"));
			}
		}
		toReturn.put("has_more_rows", hasMoreData);
		toReturn.put("start_index", start_index);
		toReturn.put("end_index", end_index);
		toReturn.put("row_count", row_count);
		toReturn.put("total_count", total_count);
		return toReturn;
	}

	/**
	 * Counts OIDType rows matching the search fields by fetching them with the same joins as
	 * getOidTypeData and taking the size. No range is set, so all matches are loaded. The joins
	 * let product type and manufacturer names be searched.
	 */
	private int getCount(JSONObject rowData) throws Exception {
		int toReturn = 0;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OIDType"));
		Join join1 = new Join("OIDType", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN);
		sql.addJoin(join1);
		Join join2 = new Join("OIDType", "NetworkDevicesVendor", new String[] { "VENDORID" }, new String[] { "VENDORID" }, Join.LEFT_JOIN);
		sql.addJoin(join2);

		sql.addSelectColumn(Column.getColumn("OIDType", "OIDTYPEID"));
		sql.addSelectColumn(Column.getColumn("OIDType", "TYPE"));
		sql.addSelectColumn(Column.getColumn("OIDType", "OID"));
		sql.addSelectColumn(Column.getColumn("OIDType", "MODELOID"));
		sql.addSelectColumn(Column.getColumn("OIDType", "VENDORID"));
		sql.addSelectColumn(Column.getColumn("OIDType", "COMPONENTTYPEID"));
		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "*"));
		if (rowData.has("search_fields") && rowData.get("search_fields").toString() != "") {
			sql.setCriteria(getSearchFieldsCriteria(rowData));
		}
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj != null && !dObj.isEmpty() && dObj.containsTable("OIDType")) {
			toReturn = dObj.size("OIDType");
		}
		return toReturn;
	}

	/** Counts the rows of one table that match the search filter of the list info. */
	private int getCount(String tableName, JSONObject listInfo) throws Exception {
		// Only this table is selected, so its search keys should map to its own columns: oid for
		// UnknownTypeOID, manufacturer or name for NetworkDevicesVendor.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, "*"));
		if (listInfo.has("search_fields") && !"".equals(listInfo.get("search_fields").toString())) {
			sql.setCriteria(getSearchFieldsCriteria(listInfo));
		}
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		return dObj.containsTable(tableName) ? dObj.size(tableName) : 0;
	}

	/**
	 * Inserts one device model from product_type, manufacturer, model, sysoid and an optional
	 * modeloid, linked to the inventory type for that product type and manufacturer, which is
	 * created with its hierarchy when missing. Returns the inserted row read back through
	 * getOidTypeData under snmp_device_identification. The API path and syncSNMPModels both call
	 * it; the duplicate checks live only in the API path.
	 */
	public JSONObject addOidTypeData(JSONObject jObj) throws Exception {
		JSONObject toReturn = new JSONObject();
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Long productTypeId = jObj.getLong("product_type");
		Long manufacturerId = jObj.getLong("manufacturer");
		Row row = new Row("OIDType");
		row.set("TYPE", jObj.get("model"));
		row.set("COMPONENTTYPEID", productTypeId);
		row.set("VENDORID", manufacturerId);
		row.set("OID", jObj.get("sysoid"));
		// optString with a null default leaves MODELOID unset when the key is absent, while an
		// empty string is stored as given.
		String modelOid = jObj.optString("modeloid", null);
		if (modelOid != null) {
			row.set("MODELOID", modelOid);
		}

		Long snmpInvTypeId = getSnmpInventoryTypeId(productTypeId, manufacturerId);
		if (snmpInvTypeId == null) { //Check if we have already have SNMPINVENTORYTYPE created or not.
			snmpInvTypeId = addSnmpInvType(productTypeId, manufacturerId);
			logger.log(Level.INFO, "SNMPINVENTORYTYPEID created for : producttypeid {0} and manufacturerId {1}", new Object[] { productTypeId, manufacturerId });
		}
		row.set("SNMPINVENTORYTYPEID", snmpInvTypeId);

		dObj.addRow(row);
		// ResourcesUtil returns the added DataObject, and its row carries the generated OIDTYPEID
		// used for the read-back.
		DataObject addDO = ResourcesUtil.getInstance().add(dObj);
		Row addRow = addDO.getFirstRow("OIDType");
		JSONObject addjObj = new JSONObject();
		addjObj.put("id", addRow.get("OIDTYPEID"));
		toReturn.put("snmp_device_identification", getOidTypeData(addjObj));
		return toReturn;
	}

	/**
	 * Rewrites one OIDType row by id with the same fields and inventory-type lookup as the insert,
	 * then returns the row read back. MODELOID changes only when the key is present, so leaving it
	 * out keeps the stored value.
	 */
	public JSONObject updateOidTypeData(JSONObject oidTypeData) throws Exception {
		JSONObject toReturn = new JSONObject();
		Long id = oidTypeData.getLong("id");
		UpdateQuery up = new com.adventnet.ds.query.UpdateQueryImpl("OIDType");
		up.setCriteria(new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), id, QueryConstants.EQUAL));
		up.setUpdateColumn("TYPE", oidTypeData.get("model"));
		up.setUpdateColumn("OID", oidTypeData.get("sysoid"));
		String modelOid = oidTypeData.optString("modeloid", null);
		if (modelOid != null) {
			up.setUpdateColumn("MODELOID", modelOid);
		}
		Long productTypeId = oidTypeData.getLong("product_type");
		Long manufacturerId = oidTypeData.getLong("manufacturer");
		up.setUpdateColumn("COMPONENTTYPEID", productTypeId);
		up.setUpdateColumn("VENDORID", manufacturerId);

		Long snmpInvTypeId = getSnmpInventoryTypeId(productTypeId, manufacturerId);
		if (snmpInvTypeId == null) { //Check if we have already have SNMPINVENTORYTYPE created or not.
			snmpInvTypeId = addSnmpInvType(productTypeId, manufacturerId);
			logger.log(Level.INFO, "SNMPINVENTORYTYPEID created for : producttypeid {0} and manufacturerId {1}", new Object[] { productTypeId, manufacturerId });
		}
		up.setUpdateColumn("SNMPINVENTORYTYPEID", snmpInvTypeId);

		ResourcesUtil.getInstance().update(up);
		oidTypeData = new JSONObject();
		oidTypeData.put("id", id);
		toReturn.put("snmp_device_identification", getOidTypeData(oidTypeData));
		return toReturn;
	}

	/**
	 * Removes the OIDType rows whose ids are in the list; syncSNMPModels also calls it to clear
	 * rows before adding a model again.
	 */
	public void deleteSnmpModel(List idToDel) throws Exception {
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), idToDel.toArray(), QueryConstants.IN));
	}

	/**
	 * Inserts a vendor by name and returns the generated id with the stored name.
	 */
	public JSONObject addNetworkDeviceManufacturer(JSONObject jObj) throws Exception {
		JSONObject toReturn = new JSONObject();
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("NetworkDevicesVendor");
		row.set("VENDOR", jObj.getString("name"));
		dObj.addRow(row);
		dObj = ResourcesUtil.getInstance().add(dObj);
		row = dObj.getFirstRow("NetworkDevicesVendor");
		toReturn.put("id", row.get("VENDORID"));
		toReturn.put("name", row.get("VENDOR"));
		return toReturn;
	}

	/**
	 * Returns vendors as id and name objects, or null when the result has no vendor table. With a
	 * form, getListInfoCriteria sets range and sort and returns any search criteria. With an id,
	 * the id criteria is set afterwards and replaces the search criteria, while range and sort
	 * stay.
	 */
	public JSONArray getNetworkDeviceManufacturer(Long manufacturerID, SDPAPIForm apiForm) throws Exception {
		JSONArray toReturn = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NetworkDevicesVendor"));
		sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "*"));
		if (apiForm != null) {
			sql.setCriteria(getListInfoCriteria(sql, apiForm.getListInfoJson(), "NetworkDevicesVendor", "VENDOR"));
		}
		if (manufacturerID != null) {
			sql.setCriteria(new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"), manufacturerID, QueryConstants.EQUAL));
		}
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj != null && dObj.containsTable("NetworkDevicesVendor")) {
			toReturn = new JSONArray();
			Iterator itr = dObj.getRows("NetworkDevicesVendor");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject jObj = new JSONObject();
				jObj.put("id", row.get("VENDORID"));
				jObj.put("name", row.get("VENDOR"));
				toReturn.put(jObj);
			}
		}
		return toReturn;
	}

	/**
	 * Sets VENDOR to the given name on the row with the given id and returns the input object
	 * unchanged.
	 */
	public JSONObject updateNetworkDeviceManufacturer(JSONObject input_data) throws Exception {
		UpdateQueryImpl up = new UpdateQueryImpl("NetworkDevicesVendor");
		up.setCriteria(new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"), input_data.getLong("id"), QueryConstants.EQUAL));
		up.setUpdateColumn("VENDOR", input_data.get("name").toString());
		ResourcesUtil.getInstance().update(up);
		return input_data;
	}

    public void deleteNetworkDeviceManufacturer(List manufacturerIDs) throws Exception {
        ResourcesUtil.getInstance()
                .delete(new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"), manufacturerIDs.toArray(), QueryConstants.IN));
    }

    /**
     * Finds the inventory type for a product type and vendor pair and returns the first match's
     * id, or null. Callers pass a null vendor to reach the product-type level and null for both to
     * reach the general type, relying on these EQUAL criteria to match those rows.
     */
    public Long getSnmpInventoryTypeId(Long componentTypeId, Long manufacturerID) throws Exception {
        Long toReturn = null;
        Criteria cri = new Criteria(Column.getColumn("SnmpInventoryType", "COMPONENTTYPEID"), componentTypeId,
                QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("SnmpInventoryType", "VENDORID"), manufacturerID, QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get("SnmpInventoryType", cri);
        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("SnmpInventoryType")) {
            Row row = dObj.getFirstRow("SnmpInventoryType");
            toReturn = (Long) row.get("SNMPINVENTORYTYPEID");
        }
        return toReturn;
    }

    /**
     * Builds id and inventory_type_name, plus product_type and manufacturer objects when those
     * joined rows exist. A general type has neither, so only id and name come back; an id with no
     * row gives an empty object.
     */
    public JSONObject getSnmpInventoryTypeDetails(Long snmpInventoryTypeId) throws Exception {
        JSONObject toReturn = new JSONObject();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SnmpInventoryType"));
        Join join = new Join("SnmpInventoryType", "ComponentType",
                new String[] {
                    "COMPONENTTYPEID"
                }, new String[] {
                    "COMPONENTTYPEID"
                }, Join.LEFT_JOIN);
        sql.addJoin(join);
        Join join2 = new Join("SnmpInventoryType", "NetworkDevicesVendor",
                new String[] {
                    "VENDORID"
                }, new String[] {
                    "VENDORID"
                }, Join.LEFT_JOIN);
        sql.addJoin(join2);
        sql.addSelectColumn(Column.getColumn("SnmpInventoryType", "*"));
        sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("SnmpInventoryType", "SNMPINVENTORYTYPEID"), snmpInventoryTypeId,
                QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj != null && dObj.containsTable("SnmpInventoryType")) {
            Row row = dObj.getFirstRow("SnmpInventoryType");
            toReturn.put("id", row.get("SNMPINVENTORYTYPEID"));
            toReturn.put("inventory_type_name", row.get("INVENTORYTYPE"));

            Row comTypeRow = dObj.getRow("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), row.get("COMPONENTTYPEID"), QueryConstants.EQUAL));
            if (comTypeRow != null) {
                JSONObject comTypeJSON = new JSONObject();
                comTypeJSON.put("id", comTypeRow.get("COMPONENTTYPEID"));
                comTypeJSON.put("name", comTypeRow.get("COMPONENTTYPENAME"));
                toReturn.put("product_type", comTypeJSON);
            }
            Row manuRow = dObj.getRow("NetworkDevicesVendor",
                    new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"), row.get("VENDORID"), QueryConstants.EQUAL));
            if (manuRow != null) {
                JSONObject manuJSON = new JSONObject();
                manuJSON.put("id", manuRow.get("VENDORID"));
                manuJSON.put("name", manuRow.get("VENDOR"));
                toReturn.put("manufacturer", manuJSON);
            }
        }
        return toReturn;
    }

    /**
     * Returns up to noOfRecord vendors as an id-to-name map, ordered by name, from a cached
     * DataObject. searchText filters the cached rows in memory with LIKE, the text wrapped in
     * asterisks; for example abc becomes *abc*.
     */
    public Map getSNMPDeviceManufacurerMap(String searchText, Integer noOfRecord) throws Exception {
        
        Map hMap = null;
        List tableNames = new ArrayList();
        tableNames.add("NetworkDevicesVendor");
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("SNMPDEVICE_MANUFACTURERDO",
                tableNames, true);
        if (dObj == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NetworkDevicesVendor"));
            sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "*"));
            sql.addSortColumn(new SortColumn(new Column("NetworkDevicesVendor", "VENDOR"), true));
            // On a cache miss the sorted query result is stored under SNMPDEVICE_MANUFACTURERDO,
            // tied to the vendor table, so later calls reuse it and its order.
            dObj = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("SNMPDEVICE_MANUFACTURERDO", dObj, tableNames);
        }

        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("NetworkDevicesVendor")) {
            hMap = new LinkedHashMap();
            Iterator itr = null;
            if (searchText != null) {
                itr = dObj.getRows("NetworkDevicesVendor", new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDOR"),
                        "*" + searchText + "*", QueryConstants.LIKE, false));
            } else {
                itr = dObj.getRows("NetworkDevicesVendor");
            }
            // rowCount starts at 1 and is tested before it is incremented, so at most noOfRecord
            // rows are taken; 3 admits rows while rowCount is 1, 2 and 3. noOfRecord must not be
            // null, since it is unboxed in the comparison.
            int rowCount = 1;
            while (itr.hasNext() && rowCount <= noOfRecord) {
                rowCount++;
                Row row = (Row) itr.next();
                hMap.put(row.get("VENDORID"), row.get("VENDOR"));
            }
        }

        // Null when the vendor table is empty.
        return hMap;
    }

    /**
     * Returns the Asset resource type id and the IT category id, or on failure an errorStr in the
     * user's language instead of throwing.
     */
    public JSONObject getResourceTypeAndCategoryID() throws Exception {
        JSONObject toReturn = new JSONObject();
        try {
            toReturn.put("Asset", AssetUtil.getInstance().getResourceTypeId("Asset"));
            toReturn.put("IT", AssetUtil.getInstance().getCategoryId("IT"));
        } catch (Exception e) {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            logger.log(Level.INFO, "Exception occurred while getting resource type and category id");
            e.printStackTrace();
            toReturn.put("errorStr", bnd.getString("sdp.admin.snmp.resourcetype.category.id"));
        }
        return toReturn;
    }

    /**
     * Loads a MIB file from root/snmp/mibs into mibOps and returns the module, which may be null.
     * The name is resolved against that directory and rejected when its canonical path falls
     * outside it; for example ../x resolves to the parent of mibs and throws
     * IllegalArgumentException.
     */
    public MibModule loadMib(String fileName) throws Exception {
        try {
            String mibDir = getHomeDir() + "snmp" + File.separator + "mibs" + File.separator;
            String url = mibDir + fileName;
            File baseDir = new File(mibDir).getCanonicalFile();
            File mibFile = new File(url).getCanonicalFile();
            if (!mibFile.toPath().startsWith(baseDir.toPath())) {
                throw new IllegalArgumentException("Invalid mib file name: " + fileName);
            }
            // The load goes through the shared mibOps, so snmpGet and snmpTable on this instance
            // can resolve OIDs by name from this MIB afterwards.
            MibModule mod = mibOps.loadMibModule(url);
            if (mod == null) {
                logger.log(Level.INFO, "Unable to load mib file");
            }
            return mod;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while loading the mib file");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns every entry name in the MIB directory as both key and value under resultStr. A
     * missing directory gives an empty object, and a failure gives a localized errorStr.
     */
    public JSONObject getMibList() throws Exception {
        JSONObject toReturn = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        try {
            JSONObject mibList = new JSONObject();
            String homeDir = getHomeDir() + "snmp" + File.separator + "mibs" + File.separator;
            File file = new File(homeDir);
            if (file.exists()) {
                String[] names = file.list();
                for (String name : names) {
                    mibList.put(name, name);
                }
            }
            toReturn.put("resultStr", mibList);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while getting the mib list");
            e.printStackTrace();
            toReturn.put("errorStr", bnd.getString("sdp.admin.snmp.mibbrowser.mibfile.list"));
        }
        return toReturn;
    }

    /**
     * Fills obj with the node tree of a MIB. With trCount 0, obj first receives the node's own
     * details and an empty children array, and trCount becomes 1, so recursive calls only append
     * children. Each child gets label, syntax, status, description, OID, icon and type, a
     * checkNumeric flag, and an empty children array when it has children; recursion then fills
     * that array.
     */
    private void getMIBNodeData(MibModule mod, MibNode node, JSONObject obj, int trCount)
            throws Exception {
        JSONArray childArray = new JSONArray();
        if (trCount == 0) {
            String syntax = "--";
            obj.put("text", node.getLabel());
            obj.put("Is scalar", node.isScalar());
            if (node.getSyntax() != null) {
                syntax = node.getSyntax().getDescription();
            }
            obj.put("syntax", syntax);
            obj.put("status", node.getStatus());
            obj.put("Description", node.getDescription());
            obj.put("Numbered OID", node.getNumberedOIDString());
            obj.put("Is table", node.isTable());
            if (!node.isTable()) {
                // checkNumeric is false only for syntax descriptions starting with DisplayString;
                // a node without syntax keeps "--" and so gets true.
                boolean checkNumeric = !syntax.startsWith("DisplayString");
                obj.put("checkNumeric", checkNumeric);
            }
            String[] imgStr = getIconSource(node);
            obj.put("icon", imgStr[1]);
            obj.put("nodeType", imgStr[0]);
            
            obj.put("children", childArray);
            trCount++;
        }
        Vector list = node.getChildList();
        for (int i = 0; i < list.size(); i++) {
            String syntax = "--";
            MibNode childNode = (MibNode) list.get(i);
            JSONObject childObj = new JSONObject();
            childObj.put("text", childNode.getLabel());
            childObj.put("Is scalar", childNode.isScalar());
            if (childNode.getSyntax() != null) {
                syntax = childNode.getSyntax().getDescription();
                childObj.put("syntax", syntax);
            }
            childObj.put("status", childNode.getStatus());
            childObj.put("Description", childNode.getDescription());
            childObj.put("Number OID", childNode.getNumberedOIDString());
            childObj.put("is table", childNode.isTable());
            String[] imgStr = getIconSource(childNode);
            childObj.put("icon", imgStr[1]);
            childObj.put("nodeType", imgStr[0]);
            if (!childNode.isTable()) {
                boolean checkNumeric = !syntax.startsWith("DisplayString");
                childObj.put("checkNumeric", checkNumeric);
            }
            if (childNode.getChildList() != null && !childNode.getChildList().isEmpty()) {
                childObj.put("children", new JSONArray());
            }
            // Children that getMibNodeByName cannot find in this module are left out of the tree
            // and not descended into.
            if (mod.getMibNodeByName(childNode.getLabel()) == null) {
                trCount = 1;
            } else {
                ((JSONArray) obj.get("children")).put(childObj);
                getMIBNodeData(mod, childNode, childObj, trCount);
            }
        }
    }

    /**
     * Returns a pair: index 0 is the node type key and index 1 the image path from getTreeIcons.
     * Leaves are tested in order: imported, listed among the parent's index names, writable,
     * readable, else BACK. Non-leaves are TABLE, ENTRY, FOLDER_CLOSED when they have children,
     * else DOT. Example: a writable leaf that is also an index column gets INDEX, because that
     * test comes first.
     */
    public String[] getIconSource(MibNode x) {
        String[] toRet = new String[2];
        if (x.isLeaf()) {
            MibNode y = x.getParent();
            Vector v = new Vector();
            // The INDEX test allows getIndexNames to return null.
            v = y.getIndexNames();
            if (x.isImportedNode()) {
                toRet[0] = "EXT_INDEX";
                toRet[1] = getTreeIcons().getProperty("EXT_INDEX_IMAGE");
            } else if ((v != null) && (v.contains(x.getLabel()))) {
                toRet[0] = "INDEX";
                toRet[1] = getTreeIcons().getProperty("INDEX_IMAGE");
            } else if (x.isWriteable()) {
                toRet[0] = "LEAF";
                toRet[1] = getTreeIcons().getProperty("LEAF_IMAGE");
            } else if (x.isReadable()) {
                toRet[0] = "RESTRICTED";
                toRet[1] = getTreeIcons().getProperty("RESTRICTED_IMAGE");
            } else {
                toRet[0] = "BACK";
                toRet[1] = getTreeIcons().getProperty("BACK_IMAGE");
            }
        } else if (x.isTable()) {
            toRet[0] = "TABLE";
            toRet[1] = getTreeIcons().getProperty("TABLE_IMAGE");
        } else if (x.isTableEntry()) {
            toRet[0] = "ENTRY";
            toRet[1] = getTreeIcons().getProperty("ENTRY_IMAGE");
        } else {
            Vector v = x.getChildList();
            if ((v != null) && (v.size() > 0)) {
                toRet[0] = "FOLDER_CLOSED";
                toRet[1] = getTreeIcons().getProperty("FOLDER_CLOSED_IMAGE");
            } else {
                toRet[0] = "DOT";
                toRet[1] = getTreeIcons().getProperty("DOT_IMAGE");
            }
        }
        return toRet;
    }

    /**
     * Builds a new map of icon keys to paths under /images/ on every call; getIconSource reads one
     * entry for each node.
     */
    public Properties getTreeIcons() {
        Properties treeImages = new Properties();
        String imgDir = "/images/";
        treeImages.put("DOT_IMAGE", imgDir + "mib_directory.gif");
        treeImages.put("BACK_IMAGE", imgDir + "goback.png");
        treeImages.put("FOLDER_CLOSED_IMAGE", imgDir + "folder_1.gif");
        treeImages.put("EXT_INDEX_IMAGE", imgDir + "mib_extkey.gif");
        treeImages.put("INDEX_IMAGE", imgDir + "mib_key.gif");
        treeImages.put("LEAF_IMAGE", imgDir + "mib_node.gif");
        treeImages.put("RESTRICTED_IMAGE", imgDir + "mib_Nonode.gif");
        treeImages.put("TABLE_IMAGE", imgDir + "mib_table.gif");
        treeImages.put("ENTRY_IMAGE", imgDir + "mib_entry.gif");
        treeImages.put("TRAP_LIST_IMAGE", imgDir + "mib_trap.gif");
        treeImages.put("TC_LIST_IMAGE", imgDir + "mib_textcon.gif");

        return treeImages;
    }

    /**
     * Loads the MIB and returns an array of up to three objects: the node tree built from the
     * module's root nodes, the TEXTUALCONVENTION group and the TRAP group. Each part is added only
     * when it is not empty.
     */
    public JSONArray getJSONObjectForMIB(String fileName) throws Exception {
        JSONObject toReturn = new JSONObject();
        MibModule mod = null;
        int trCount = 0;
        JSONObject parentJson = new JSONObject();
        JSONObject tcJSON = new JSONObject();
        JSONObject trapJson = new JSONObject();
        mod = loadMib(fileName);
        Enumeration enumer2 = mod.getRootNodes().elements();
        while (enumer2.hasMoreElements()) {
            MibNode node = (MibNode) enumer2.nextElement();
            // Every root node is passed with trCount 0 and the same parentJson object.
            getMIBNodeData(mod, node, parentJson, trCount);
        }
        tcJSON = getAllTCChildren(mod);
        trapJson = getAllTrapChildren(mod);
        JSONArray jArray = new JSONArray();
        if (parentJson != null && parentJson.length() > 0) {
            jArray.put(parentJson);
        }
        if (tcJSON != null) {
            jArray.put(tcJSON);
        }
        if (trapJson != null) {
            jArray.put(trapJson);
        }
        return jArray;
    }

    /**
     * Lists the module's textual conventions under a TEXTUALCONVENTION node, using "--" for a
     * missing syntax, status or description. Returns null when the module defines none, so the
     * caller leaves the group out.
     */
    private JSONObject getAllTCChildren(MibModule mod)
            throws Exception {
        JSONArray jArray = new JSONArray();
        JSONObject toReturn = new JSONObject();
        Enumeration en = mod.getDefinedTCs();

        while (en.hasMoreElements()) {
            MibTC node = (MibTC) en.nextElement();
            String syntax = "--";
            String status = "--";
            String description = "--";
            String text = "";

            if (node.getSyntax() != null) {
                syntax = node.getSyntax().toString();
            }
            if (node.getStatus() != null) {
                status = node.getStatus();
            }
            if (node.getTCDescription() != null) {
                description = node.getTCDescription();
            }
            if (node.getName() != null) {
                text = node.getName();
            }
            JSONObject jObj = new JSONObject();
            jObj.put("text", text);
            jObj.put("Syntax", syntax);
            jObj.put("Status", status);
            jObj.put("Description", description);
            jObj.put("ObjectID", "--");
            jObj.put("icon", "/images/spacer.gif");
            jArray.put(jObj);
        }
        if (jArray != null && jArray.length() != 0) {
            toReturn.put("text", "TEXTUALCONVENTION");
            toReturn.put("children", jArray);
            toReturn.put("icon", "icon-textualconvention");
        } else {
            toReturn = null;
        }
        
        return toReturn;
    }

    /**
     * Same shape for traps under a TRAP node. The enterprise string fills Syntax, Status is filled
     * with "--", and null comes back when no traps are defined.
     */
    private JSONObject getAllTrapChildren(MibModule mod)
            throws Exception {
        JSONArray jArray = new JSONArray();
        JSONObject toReturn = new JSONObject();
        Enumeration en = mod.getDefinedTraps();
        while (en.hasMoreElements()) {
            MibTrap node = (MibTrap) en.nextElement();
            String syntax = "--";
            String status = "--";
            String description = "--";
            String text = "";
            if (node.getEnterpriseString() != null) {
                syntax = node.getEnterpriseString();
            }
            if (node.getDescription() != null) {
                description = node.getDescription();
            }
            if (node.getName() != null) {
                text = node.getName();
            }
            JSONObject jObj = new JSONObject();
            jObj.put("text", text);
            jObj.put("Syntax", syntax);
            jObj.put("Status", status);
            jObj.put("Description", description);
            jObj.put("icon", "/images/spacer.gif");
            jArray.put(jObj);
        }
        if (jArray != null && jArray.length() != 0) {
            toReturn.put("text", "TRAP");
            toReturn.put("children", jArray);
            toReturn.put("icon", "icon-trap");
        } else {
            toReturn = null;
        }

        return toReturn;
    }

    /**
     * Fetches every row of an SNMP table from a host and returns it as an HTML table under
     * snmp_table. host_name, oid and mib_name are read before a stored credential replaces
     * credentialJSON, so a stored credential supplies only protocol settings and secrets. The MIB
     * is loaded first, so the OID name can be resolved.
     */
    public JSONObject snmpTable(JSONObject credentialJSON, Integer version) throws Exception {
        String hostName = credentialJSON.getString("host_name");
        String selectedOID = credentialJSON.getString("oid");
        String mibName = credentialJSON.getString("mib_name");

        SnmpTable table = new SnmpTable();
        JSONObject toReturn = new JSONObject();

        if (credentialJSON.has("id")) {
            JSONObject entityJSON = SDPAPIUtil.getJSONObjectForEntity("snmp_credential", credentialJSON.getLong("id"), EntityOperation.GET, null, null, true, null);
            credentialJSON = entityJSON;
        }

        loadMib(mibName);

        table.setTargetHost(hostName);
        table.setDebug(true);
        // SNMP V3 takes user name, port, retries and timeout from the snmpv3_ fields; any other
        // protocol value takes the community path below.
        if ("SNMP V3".equals((credentialJSON).getJSONObject("protocol").getString("name"))) {
            table.setPrincipal(credentialJSON.getString("snmpv3_username"));
            table.setSnmpVersion(3);
            table.setTargetPort(credentialJSON.getInt("snmpv3_port_number"));
            table.setRetries(credentialJSON.getInt("snmpv3_retries"));
            table.setTimeout(credentialJSON.getInt("snmpv3_time_out"));
            // Authentication is set only when the protocol value is present and is not the text
            // null: MD5 sets 21 and any other value 22. A stored credential's password is read by
            // password_id from PasswordInfo, and a request credential's password is decrypted with
            // SecurityUtil's RSA decryption.
            if (credentialJSON.get("snmpv3_authentication_protocol").toString() != null && !"null".equals(credentialJSON.get("snmpv3_authentication_protocol").toString())) {
                if ((credentialJSON).getString("snmpv3_authentication_protocol").equals("MD5")) {
                    table.setAuthProtocol(21);
                } else {
                    table.setAuthProtocol(22);
                }
                if (credentialJSON.has("id")) {
                    table.setAuthPassword(getPasswordById(credentialJSON.getJSONObject("snmpv3_auth_password_info").getLong("password_id")));
                } else {
                    table.setAuthPassword(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmpv3_auth_password_info").getString("password")));
                }
            }
            // Privacy follows the same rule: DES sets 50, AES-192 sets 48, AES-256 sets 47, and
            // any other value sets 49.
            if (credentialJSON.get("snmpv3_encryption_protocol").toString() != null && !"null".equals(credentialJSON.get("snmpv3_encryption_protocol").toString())) {
                if ("DES".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
                    table.setPrivProtocol(50);
                } else if ("AES-192".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
                    table.setPrivProtocol(48);
                } else if ("AES-256".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
                    table.setPrivProtocol(47);
                } else {
                    table.setPrivProtocol(49);
                }
                if (credentialJSON.has("id")) {
                    table.setPrivPassword(getPasswordById(credentialJSON.getJSONObject("snmpv3_encryption_password_info").getLong("password_id")));
                } else {
                    table.setPrivPassword(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmpv3_encryption_password_info").getString("password")));
                }
            }
            // get throws for a missing key, so snmpv3_contextname and both protocol keys must be
            // present even when empty. The context name is set only when it is not empty and not
            // the text null.
            String contextName = credentialJSON.get("snmpv3_contextname").toString();
            if (contextName != null && !"".equals(contextName) && !"null".equals(contextName)) {
                table.setContextName(contextName);
            }
            // create_v3_tables is called last, after user, authentication and privacy settings are
            // in place.
            table.create_v3_tables();
        } else {
            // The version is set only for the retry from getValuesForOID; otherwise the SnmpTable
            // default stays.
            if (version != null) {
                table.setSnmpVersion(version);
            }
            if (credentialJSON.has("id")) {
                table.setCommunity(getPasswordById(credentialJSON.getJSONObject("snmp_password_info").getLong("password_id")));
            } else {
                table.setCommunity(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmp_password_info").getString("password")));
            }
            table.setTargetPort(credentialJSON.getInt("snmp_port_number"));
            table.setRetries(credentialJSON.getInt("snmp_retries"));
            table.setTimeout(credentialJSON.getInt("snmp_time_out"));
        }

        SnmpOID oid = mibOps.getSnmpOID(selectedOID);

        MibNode node = mibOps.getMibNode(oid);
        // The OID must name a table. A table node without column items falls back to its parent's
        // items, and if those are empty too the not.table key is thrown. A node that is not a
        // table, or is unknown, gives the enter.table.oid key.
        if (node != null && node.isTable()) {
            Vector column = node.getTableItems();
            if (column == null || column.size() == 0) {
                node = node.getParent();
                column = node.getTableItems();
                if (column == null || column.size() == 0) {
                    throw new Exception("adp.admin.snmp.errormessage.not.table");
                }
            }

            SnmpOID snmpOids[] = new SnmpOID[column.size()];
            for (int i = 0; i < column.size(); i++) {
                snmpOids[i] = mibOps.getSnmpOID((String) column.elementAt(i));
            }
            table.setSnmpOIDList(snmpOids);

            // Returns one array of bindings per table row, or null on failure, in which case the
            // table's error code picks the message key.
            SnmpVarBind result[][] = table.snmpGetAllVariableBindings();
            if (result != null) {
                StringBuffer buf = new StringBuffer();

                buf.append("<div class=\"listview\">");

                buf.append("<div class=\"tablelist\">");

                buf.append("<table class=\"tableComponent\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" >");
                // Header cells hold the column names; each data cell holds the value formatted by
                // mibOps, trimmed and HTML-encoded.
                for (int i = 0; i < column.size(); i++) {
                    buf.append("<th>");
                    buf.append("<div>");
                    buf.append(column.elementAt(i));
                    buf.append("</div>");

                    buf.append("</th>");
                }
                for (int i = 0; i < result.length; i++) {
                    buf.append("<tr>");
                    for (int j = 0; j < result[i].length; j++) {
                        buf.append("<td>");
                        buf.append("<div>");
                        buf.append(XSSEncoder.getInstance().encodeHTML(mibOps.toString(result[i][j].getVariable(), result[i][j].getObjectID()).trim()));
                        buf.append("</div>");
                        buf.append("</td>");
                    }
                    buf.append("</tr>");

                }
                buf.append("</table>");
                buf.append("</div>");
                buf.append("</div>");
                toReturn.put("snmp_table", buf.toString());
            } else {
                throw new Exception(getErrorStringForCode(table.getErrorCode()));
            }
        } else {
            throw new Exception("sdp.admin.snmp.errormessage.enter.table.oid");
        }
        return toReturn;
    }

    /**
     * Reads one OID, or all bindings under it, and returns text under snmp_get in the form
     * oid-->value, one line per binding in the multi-value case. mib_name is optional; when given,
     * the MIB is loaded so its names resolve. As in snmpTable, a stored credential replaces
     * credentialJSON after host and OID are read.
     */
    public JSONObject snmpGet(JSONObject credentialJSON, Integer version) throws Exception {
        JSONObject toReturn = new JSONObject();

        String hostName = credentialJSON.getString("host_name");
        String selectedOID = credentialJSON.getString("oid");
        String mibName = credentialJSON.has("mib_name") ? credentialJSON.getString("mib_name") : null;

        com.adventnet.snmp.snmp2.SnmpVarBind result[][] = null;
        com.adventnet.snmp.snmp2.SnmpVarBind resultVarBind = null;
        String instance = "none";

        if (credentialJSON.has("id")) {
            JSONObject entityJSON = SDPAPIUtil.getJSONObjectForEntity("snmp_credential", credentialJSON.getLong("id"), EntityOperation.GET, null, null, true, null);
            credentialJSON = entityJSON;
        }

        if (mibName != null && !"".equals(mibName)) {
            loadMib(mibName);
        }

        SnmpTarget target = getSnmpTarget(credentialJSON, hostName);

        com.adventnet.snmp.snmp2.SnmpOID oid = mibOps.getSnmpOID(selectedOID);

        com.adventnet.snmp.mibs.MibNode node = mibOps.getMibNode(oid);
        target.setSnmpOID(oid);
        if (version != null) {
            target.setSnmpVersion(version);
        }
        // For a known node, an OID with an instance suffix is read directly. A scalar without one
        // is read as given and, if that returns nothing, again with .0 appended; any other node is
        // read with getAll. Example: a scalar a.b that answers only at a.b.0 is satisfied by the
        // second read.
        if (node != null) {
            instance = mibOps.getInstanceString(oid);
            if (instance != null && !"".equals(instance)) {
                resultVarBind = target.snmpGetVariableBinding();
            } else {
                if (node.isScalar()) {
                    oid = mibOps.getSnmpOID(selectedOID);
                    target.setSnmpOID(oid);
                    resultVarBind = target.snmpGetVariableBinding();

                    if (resultVarBind == null) {
                        selectedOID = selectedOID + ".0";
                        oid = mibOps.getSnmpOID(selectedOID);
                        target.setSnmpOID(oid);
                        resultVarBind = target.snmpGetVariableBinding();
                    }
                } else {
                    result = target.snmpGetAllVariableBindings();
                }
            }
        } else {
            // For an unknown node, both a single read and a getAll are made, and the single read
            // is retried with .0 when it returns nothing.
            target.setSnmpOID(oid);
            resultVarBind = target.snmpGetVariableBinding();
            result = target.snmpGetAllVariableBindings();
            if (resultVarBind == null) {
                oid = mibOps.getSnmpOID(selectedOID + ".0");
                target.setSnmpOID(oid);
                resultVarBind = target.snmpGetVariableBinding();
            }
        }
        // Precedence: a single binding first; otherwise, with no getAll result either, the
        // target's error code becomes the thrown key; otherwise one line per getAll binding.
        if (resultVarBind != null) {
            // The cleaning may escape the "-->" separator, so "--&gt;" is turned back into "-->".
            toReturn.put("snmp_get", resultVarBind.getObjectID() + "-->" + StringUtil.getInstance().getCleanHTML(mibOps.toString(resultVarBind)).replace("--&gt;", "-->"));
        } else if (result == null) {
            throw new Exception(getErrorStringForCode(target.getErrorCode()));
        } else {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < result.length; i++) {
                for (int j = 0; j < result[i].length; j++) {
                    buf.append(result[i][j].getObjectID() + "-->" + StringUtil.getInstance().getCleanHTML(mibOps.toString(result[i][j])).replace("--&gt;", "-->") + "\n");
                }
            }
            toReturn.put("snmp_get", buf.toString());
        }
        return toReturn;
    }

    /**
     * Maps an SNMP error code to a message key. Codes 49 and 52 share the time-out key, 41 and 42
     * the context key, and 24 and 26 the empty-data key. Unlisted codes log the library's error
     * text and return the discover-failed key, the same key as code 51.
     */
    private String getErrorStringForCode(int errorCode) throws Exception {
        String toReturn = null;
        if (errorCode == 51) {
            toReturn = "sdp.admin.snmp.errormessage.discover.failed";
        } else if (errorCode == 52) {
            toReturn = "sdp.admin.snmp.errormessage.time.out";
        } else if (errorCode == 49) {
            toReturn = "sdp.admin.snmp.errormessage.time.out";
        } else if (errorCode == 46) {
            toReturn = "sdp.admin.snmp.errormessage.uknown.username.error";
        } else if (errorCode == 26 || errorCode == 24) {
            toReturn = "sdp.admin.snmp.errormessage.empty.data";
        } else if (errorCode == 33) {
            toReturn = "sdp.admin.snmp.errormessage.illegal.arg";
        } else if (errorCode == 42) {
            toReturn = "sdp.admin.snmp.errormessage.invalid.contextid";
        } else if (errorCode == 41) {
            toReturn = "sdp.admin.snmp.errormessage.invalid.contextid";
        } else if (errorCode == 39) {
            toReturn = "sdp.admin.snmp.errormessage.invalid.table.oid";
        } else if (errorCode == 35) {
            toReturn = "sdp.admin.snmp.errormessage.ipaddr.not.specified";
        } else if (errorCode == 30) {
            toReturn = "sdp.admin.snmp.errormessage.mibnode.unavail";
        } else if (errorCode == 53) {
            toReturn = "sdp,admin.snmp.errormessage.wrong.privpassword";
        } else if (errorCode == 22) {
            toReturn = "sdp.admin.snmp.errormessage.req.timeoud";
        } else {
            logger.log(Level.INFO, "Error message @#: {0}", new Object[]{ErrorMessages.getErrorString(errorCode)});
            toReturn = "sdp.admin.snmp.errormessage.discover.failed";
        }

        return toReturn;
    }

    /**
     * Configures an SnmpTarget for the host from a credential object with the same rules as
     * snmpTable: V3 fields or community, auth 21 for MD5 else 22, privacy 50, 48, 47 or 49. A
     * password is read from PasswordInfo when the credential has an id and RSA-decrypted from the
     * request otherwise.
     */
    private SnmpTarget getSnmpTarget(JSONObject credentialJSON, String hostName) throws Exception {
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost(hostName);

        if ("SNMP V3".equals((credentialJSON).getJSONObject("protocol").getString("name"))) {
            target.setSnmpVersion(3);
            target.setPrincipal((credentialJSON).getString("snmpv3_username"));

            target.setTargetPort((credentialJSON).getInt("snmpv3_port_number"));
            target.setRetries(credentialJSON.getInt("snmpv3_retries"));
            target.setTimeout(credentialJSON.getInt("snmpv3_time_out"));
            if (credentialJSON.get("snmpv3_authentication_protocol").toString() != null && !"null".equals(credentialJSON.get("snmpv3_authentication_protocol").toString())) {
                if ((credentialJSON).getString("snmpv3_authentication_protocol").equals("MD5")) {
                    target.setAuthProtocol(21);
                } else {
                    target.setAuthProtocol(22);
                }
                if (credentialJSON.has("id")) {
                    target.setAuthPassword(getPasswordById(credentialJSON.getJSONObject("snmpv3_auth_password_info").getLong("password_id")));
                } else {
                    target.setAuthPassword(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmpv3_auth_password_info").getString("password")));
                }
            }
            if (credentialJSON.get("snmpv3_encryption_protocol").toString() != null && !"null".equals(credentialJSON.get("snmpv3_encryption_protocol").toString())) {
                if ("DES".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
                    target.setPrivProtocol(50);
                } else if ("AES-192".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
                    target.setPrivProtocol(48);
                } else if ("AES-256".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
                    target.setPrivProtocol(47);
                } else {
                    target.setPrivProtocol(49);
                }
                if (credentialJSON.has("id")) {
                    target.setPrivPassword(getPasswordById(credentialJSON.getJSONObject("snmpv3_encryption_password_info").getLong("password_id")));
                } else {
                    target.setPrivPassword(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmpv3_encryption_password_info").getString("password")));
                }
            }
            // As in snmpTable, the context name key must exist, and it is applied only when not
            // empty and not the text null.
            String contextName = credentialJSON.get("snmpv3_contextname").toString();
            if (contextName != null && !"".equals(contextName) && !"null".equals(contextName)) {
                target.setContextName(contextName);
            }
            target.create_v3_tables();
        } else {
            // The community string is handled like a password: read by id for a stored credential,
            // decrypted for an inline one.
            if (credentialJSON.has("id")) {
                target.setCommunity(getPasswordById(credentialJSON.getJSONObject("snmp_password_info").getLong("password_id")));
            } else {
                target.setCommunity(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmp_password_info").getString("password")));

            }

            target.setTargetPort((credentialJSON).getInt("snmp_port_number"));
            target.setRetries((credentialJSON).getInt("snmp_retries"));
            target.setTimeout((credentialJSON).getInt("snmp_time_out"));
        }

        return target;
    }

    /**
     * Whether a device model other than excludeId already has this system OID and model OID (any
     * model OID when modelOid is null). A blank system OID identifies nothing and is never taken.
     */
    public boolean checkOidMoidPair(String sysOid, String modelOid, Long excludeId) throws Exception {
        // Example: sysOid " 1.2.3 " with modelOid "" counts rows with OID 1.2.3 whose MODELOID is
        // null or empty; with excludeId 9, row 9 is left out of the count.
        if (sysOid == null || sysOid.trim().isEmpty()) {
            return false;
        }
        // Each optional value is bound twice: once in a CAST ... IS NULL test that turns its
        // condition off when the value is null, and once in the comparison itself.
        return com.adventnet.servicedesk.utils.CoreDB.longValue("SELECT COUNT(*) FROM OIDType WHERE OID = ? AND (CAST(? AS VARCHAR) IS NULL OR COALESCE(MODELOID, '') = ?)"
                + " AND (CAST(? AS BIGINT) IS NULL OR OIDTYPEID <> ?)", sysOid.trim(), modelOid, modelOid == null ? null : modelOid.trim(), excludeId, excludeId) > 0;
    }

    /** The id of the manufacturer (NetworkDevicesVendor) of that name, any case; null when there is none. */
    public Long checkNetworkManufacturer(String name) throws Exception {
        // addUnknowTypeOID and syncSNMPModels use it to turn a vendor name received from the other
        // server into a local id.
        return com.adventnet.servicedesk.utils.CoreDB.longValue("SELECT MIN(VENDORID) FROM NetworkDevicesVendor WHERE LOWER(VENDOR) = LOWER(?)", name == null ? null : name.trim());
    }

    /** The id of the product type with that internal name, else with that display name (any case); null when neither exists. */
    public Long checkProductType(String internalName, String name) throws Exception {
        // The internal name is tried first. When it matches nothing, as for a null internal name,
        // the display name is tried without case.
        Long id = com.adventnet.servicedesk.utils.CoreDB.longValue("SELECT MIN(COMPONENTTYPEID) FROM ComponentType WHERE INTERNALNAME = ?", internalName);
        return id != null ? id : com.adventnet.servicedesk.utils.CoreDB.longValue("SELECT MIN(COMPONENTTYPEID) FROM ComponentType WHERE LOWER(COMPONENTTYPENAME) = LOWER(?)", name);
    }

    /**
     * A page of the inventory OIDs (start is 1-based) for the scheduled sync:
     * {"snmp_inventory_oids": [{id, oid, label, units, table_name, column_name}], "list_info": {start_index, row_count, has_more_rows}}.
     */
    public JSONObject getDOOFInventoryOIDs(int start, int count) throws Exception {
        JSONArray oids = new JSONArray();
        // Fetches count + 1 rows to learn whether another page exists without a COUNT query.
        // Example: start 1 and count 250 bind LIMIT 251 OFFSET 0; if 251 rows come back, 250 are
        // emitted and has_more_rows is true. A start below 1 is read as 1.
        List<Object[]> rows = com.adventnet.servicedesk.utils.CoreDB.rows("SELECT SNMPINVENTORYOIDDATAID, OID, LABEL, UNITS, TABLENAME, COLUMNNAME FROM SnmpInventoryOIDData ORDER BY SNMPINVENTORYOIDDATAID LIMIT ? OFFSET ?",
                count + 1, Math.max(start, 1) - 1);
        for (int i = 0; i < rows.size() && i < count; i++) {
            Object[] r = rows.get(i);
            // Null columns become JSONObject.NULL because org.json's put with a null value removes
            // the key, so each object keeps all six keys.
            oids.put(new JSONObject().put("id", r[0]).put("oid", r[1]).put("label", r[2] == null ? JSONObject.NULL : r[2]).put("units", r[3] == null ? JSONObject.NULL : r[3])
                    .put("table_name", r[4] == null ? JSONObject.NULL : r[4]).put("column_name", r[5] == null ? JSONObject.NULL : r[5]));
        }
        // start_index echoes the request, and row_count is the number of rows actually returned.
        JSONObject listInfo = new JSONObject().put("start_index", start).put("row_count", oids.length()).put("has_more_rows", rows.size() > count);
        return new JSONObject().put("snmp_inventory_oids", oids).put("list_info", listInfo);
    }

    /**
     * Loads the inventory OIDs that apply to one inventory type. Hierarchy rows of that type point
     * to each parent type, itself included, and the joins bring each parent's type data, OID data,
     * alias label and type name. The type id is looked up from product type and vendor when it is
     * not given.
     */
    public DataObject getDOOFInventoryOIDs(Long productTypeId, Long manufacturerId, Long snmpInvTypeId) throws Exception {
        if (snmpInvTypeId == null) {
            snmpInvTypeId = getSnmpInventoryTypeId(productTypeId, manufacturerId);
        }
        DataObject dObj = null;

        if (snmpInvTypeId != null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SnmpInventoryTypeHierarchy"));

            Join join1 = new Join("SnmpInventoryTypeHierarchy", "SnmpInventoryTypeData", new String[]{"PARENTSNMPINVENTORYTYPEID"}, new String[]{"SNMPINVENTORYTYPEID"}, Join.LEFT_JOIN);
            sql.addJoin(join1);

            Join join2 = new Join("SnmpInventoryTypeData", "SnmpInventoryOIDData", new String[]{"SNMPINVENTORYDATAID"}, new String[]{"SNMPINVENTORYDATAID"}, Join.LEFT_JOIN);
            sql.addJoin(join2);

            Join join4 = new Join("SnmpInventoryOIDData", "ColumnAliases", new String[]{"ADDITIONALFIELDID"}, new String[]{"COLUMNALIASESID"}, Join.LEFT_JOIN);
            sql.addJoin(join4);

            Join join5 = new Join("SnmpInventoryTypeHierarchy", "SnmpInventoryType", new String[]{"PARENTSNMPINVENTORYTYPEID"}, new String[]{"SNMPINVENTORYTYPEID"}, Join.LEFT_JOIN);
            sql.addJoin(join5);

            sql.setCriteria(new Criteria(Column.getColumn("SnmpInventoryTypeHierarchy", "SNMPINVENTORYTYPEID"), snmpInvTypeId, QueryConstants.EQUAL));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryTypeHierarchy", "*"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryTypeData", "SNMPINVENTORYDATAID"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryTypeData", "SNMPINVENTORYTYPEID"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "SNMPINVENTORYOIDDATAID"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "SNMPINVENTORYDATAID"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "OID"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "TABLENAME"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "COLUMNNAME"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "LABEL"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "UNITS"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "ADDITIONALFIELDID"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryType", "SNMPINVENTORYTYPEID"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryType", "INVENTORYTYPE"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "ADMINLABEL"));

            dObj = DataAccessUtil.getInstance().get(sql);
        }
        if (dObj == null || dObj.isEmpty() || !dObj.containsTable("SnmpInventoryTypeHierarchy")) {
            // With both ids, the retry keeps the product type and drops the manufacturer. Any
            // other combination retries with all three ids null, unless the global type was just tried.
            if (productTypeId != null && manufacturerId != null) { //we are finding support for global inv type in case there is no support for model specific inv type.
                // Example: product 5 with vendor 7 finds nothing, so (5, null, null) is tried. If
                // the product level is also empty, productTypeId is non-null there and (null,
                // null, null) loads the general type, whose own call stops because its id equals
                // the general id.
                dObj = getDOOFInventoryOIDs(productTypeId, null, null);
            } else if (productTypeId != null || manufacturerId != null || (snmpInvTypeId != null && !snmpInvTypeId.equals(getSnmpInventoryTypeId(null, null)))) {
                dObj = getDOOFInventoryOIDs(null, null, null); //now searching the fallback global support
            }
        }
        return dObj;
    }

	
	/**
	 * Lists the attribute mappings in force for an inventory type: one entry per configured
	 * attribute, the mapping from the hierarchy type with the largest id winning, followed by CI
	 * fields and additional fields not yet mapped. Input keys are product_type.id, manufacturer.id
	 * and snmpInventoryTypeId; a given inventory type id replaces the other two with its own
	 * product type and vendor.
	 */
	public JSONObject getSnmpInventoryOIDs(JSONObject dataObj) throws Exception {
		
		Long componentTypeID = null;
		Long manufacturerID = null;
		Long snmpInventoryTypeId = null;
		
		JSONObject toReturn = new JSONObject();
		
		if (dataObj.has("product_type.id") && !"".equals(dataObj.get("product_type.id").toString())) {
			componentTypeID = dataObj.getLong("product_type.id");
		}
		if (dataObj.has("manufacturer.id") && !"".equals(dataObj.get("manufacturer.id").toString())) {
			manufacturerID = dataObj.getLong("manufacturer.id");
		}
		if (dataObj.has("snmpInventoryTypeId") && !"".equals(dataObj.get("snmpInventoryTypeId").toString())) {
			snmpInventoryTypeId = dataObj.getLong("snmpInventoryTypeId");

			JSONObject snmpInvTypeJson = getSnmpInventoryTypeDetails(snmpInventoryTypeId);
			toReturn.put("snmpinventorytype", snmpInvTypeJson);

			if (snmpInvTypeJson.has("product_type")) {
				componentTypeID = snmpInvTypeJson.getJSONObject("product_type").getLong("id");
			}
			if (snmpInvTypeJson.has("manufacturer")) {
				manufacturerID = snmpInvTypeJson.getJSONObject("manufacturer").getLong("id");
			}
		}
		
		DataObject dObj = getDOOFInventoryOIDs(componentTypeID, manufacturerID, snmpInventoryTypeId);
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		ArrayList<Long> additionalFieldIds = new ArrayList<Long>();
		
		JSONArray jArray = new JSONArray();
		JSONObject jObj = null;
		Long maxSnmpInvTypeId = -1L;
		Map<String, Set<String>> ciAttributeData = new HashMap<>();
		
		String ctName=AssetUtil.getInstance().getComponentTypeByName(componentTypeID);
		// The product type together with all its parent modules; additional fields mapped to any
		// of them belong to this type.
		List<Long> parentCts = CustomModuleUtil.getParentModules(componentTypeID);
		parentCts.add(componentTypeID);
		
		if (dObj != null && !dObj.isEmpty() && dObj.containsTable("SnmpInventoryTypeData") && dObj.containsTable("SnmpInventoryOIDData")) {
			
			Row typeHierachyRow = dObj.getFirstRow("SnmpInventoryTypeHierarchy");
			
			// All hierarchy rows share the queried type id, so the first gives the type actually
			// used, which after a fallback is the product-level or general type.
			snmpInventoryTypeId = (Long) typeHierachyRow.get("SNMPINVENTORYTYPEID");
			
			Iterator itr = dObj.getRows("SnmpInventoryOIDData");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				
				Criteria cri = null;
				String fieldType = null;
				String dataType = bnd.getString("sdp.admin.customfields.text"); //default type - Text field
				
				// Rows are grouped by attribute: by ADDITIONALFIELDID for additional fields, and
				// by TABLENAME and COLUMNNAME for built-in columns. A row with neither gets no
				// group and is passed over.
				if (row.get("ADDITIONALFIELDID") != null) {
					Long eTypeId = null;
					Long eType = null;
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
					sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
					sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));
					sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
					Join join1 = new Join("ColumnAliases", "EntityFieldMapping", new String[] { "COLUMNALIASESID" }, new String[] { "FIELD_ID" }, Join.LEFT_JOIN);
					sql.addJoin(join1);
					Criteria criUdf = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), row.getLong("ADDITIONALFIELDID"), QueryConstants.EQUAL);
					criUdf = criUdf.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), parentCts.toArray(), QueryConstants.IN));
					sql.setCriteria(criUdf);
					DataObject udfDO = DataAccessUtil.getInstance().get(sql);
					// Of the entity mappings found, the smallest ENTITY_ID names the field type;
					// mappings to 12 and 40 give the name of 12.
					for (Iterator etRows = udfDO.getRows("EntityFieldMapping"); etRows.hasNext();) {
						Row etRow = (Row) etRows.next();
						eType = etRow.getLong("ENTITY_ID");
						if (eTypeId == null) {
							eTypeId = eType;
							continue;
						}
						if (eTypeId > eType) {
							eTypeId = eType;
						}
					}
					if (eTypeId != null) {
						ctName = AssetUtil.getInstance().getComponentTypeByName(eTypeId);
					}

					cri = new Criteria(Column.getColumn("SnmpInventoryOIDData", "ADDITIONALFIELDID"), row.get("ADDITIONALFIELDID"), QueryConstants.EQUAL);
					fieldType = ctName + " " + bnd.getString("sdp.csvimportforcis.assetadditionalfields"); // Component Type Name +" Additional fields"
				} else if (row.get("TABLENAME") != null && row.get("COLUMNNAME") != null) {
					cri = new Criteria(Column.getColumn("SnmpInventoryOIDData", "TABLENAME"), row.get("TABLENAME"), QueryConstants.EQUAL);
					cri = cri.and(new Criteria(Column.getColumn("SnmpInventoryOIDData", "COLUMNNAME"), row.get("COLUMNNAME"), QueryConstants.EQUAL));
					// Resources columns get the plain default-attribute label. Other tables are CI
					// tables: their component type comes from the table name, and their columns
					// are recorded so getAssociatedCIfields leaves them out.
					if (!"Resources".equals(row.getString("TABLENAME"))) { // consider only CI fields, not default resource fields
						
						String ciTable = row.getString("TABLENAME");
						String ciColumn = row.getString("COLUMNNAME");
						
						Long parentCiType = null;
						
						// Each listed CI table name maps to its component type by name; any other
						// table keeps the current ctName.
						if ("PrinterAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Printer", true);
						}else if ("SwitchAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Switch", true);
						} else if ("RouterAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Router", true);
						} else if ("FirewallAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Firewall", true);
						} else if ("VideoEncoderAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Video Encoder", true);
						} else if ("IPSAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("IPS", true);
						} else if ("NTPAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("NTP", true);
						} else if ("RackAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Rack", true);
						} else if ("UPSAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Ups", true);
						} else if ("StorageDeviceAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Storage Device", true);
						} else if ("RoomSensorAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Room Sensor", true);
						}
						if (parentCiType != null) {
							ctName = AssetUtil.getInstance().getComponentTypeByName(parentCiType);
						}

						fieldType = ctName + " " + bnd.getString("sdp.admin.snmp.default.attribute"); // Component Type Name +"	Specific Attribute"
						
						if (ciAttributeData.containsKey(ciTable)) {
							Set<String> tableColumns = ciAttributeData.get(ciTable);
							tableColumns.add(ciColumn);
							ciAttributeData.put(ciTable, tableColumns);
						} else {
							Set<String> tableColumns = new HashSet<>();
							tableColumns.add(ciColumn);
							ciAttributeData.put(ciTable, tableColumns);
						}
						
					} else {
						fieldType = bnd.getString("sdp.admin.snmp.default.attribute");
					}
					
				}
				if (cri != null) {
					
					// Every row of the group is scanned, and the one whose type data has the
					// largest SNMPINVENTORYTYPEID is kept. Example: an attribute mapped on general
					// type 1 and on vendor type 30 yields the type 30 row, with oid_configured_for
					// built from the all-prefix text and type 30's name.
					Iterator oidItr =  dObj.getRows("SnmpInventoryOIDData", cri);
					
					while (oidItr.hasNext()) {
						Row oidRow = (Row) oidItr.next();
						Long snmpInvDataId = (Long) oidRow.get("SNMPINVENTORYDATAID");
						Row snmpDataRow = dObj.getRow("SnmpInventoryTypeData",
								new Criteria(Column.getColumn("SnmpInventoryTypeData", "SNMPINVENTORYDATAID"), snmpInvDataId, QueryConstants.EQUAL));
						Long newSnmpInvTypeId = (Long) snmpDataRow.get("SNMPINVENTORYTYPEID");
						if (newSnmpInvTypeId > maxSnmpInvTypeId) {
							maxSnmpInvTypeId = newSnmpInvTypeId;
							
							jObj = new JSONObject();
							jObj.put("oid", oidRow.get("OID"));
							jObj.put("field", oidRow.get("LABEL"));
							jObj.put("unit", oidRow.get("UNITS"));
							jObj.put("table_name", oidRow.get("TABLENAME"));
							jObj.put("column_name", oidRow.get("COLUMNNAME"));
							jObj.put("field_type", fieldType);
							jObj.put("oid_configured_for", bnd.getString("sdp.inventory.assetListViewAction.all") + " "
									+ dObj.getValue("SnmpInventoryType", "INVENTORYTYPE",
											new Criteria(Column.getColumn("SnmpInventoryType", "SNMPINVENTORYTYPEID"), maxSnmpInvTypeId, QueryConstants.EQUAL)));
							jObj.put("snmpinventory_oid_data_id", oidRow.get("SNMPINVENTORYOIDDATAID"));
							
						}
						
					}
					
					if (jObj != null) {
						// Additional fields also record their id, in the entry and in the
						// exclusion list for getAssociatedAdditionalFields. They take data_type
						// from the alias admin label: Date/Time Field gives date-time, Numeric
						// Field gives number, anything else text.
						if (fieldType.contains(bnd.getString("sdp.csvimportforcis.assetadditionalfields"))) {
							Long aFieldId = (Long) row.get("ADDITIONALFIELDID");
							jObj.put("additional_field_id", aFieldId);
							additionalFieldIds.add(aFieldId);
							
							Row colRow = dObj.getRow("ColumnAliases",
									new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), aFieldId, QueryConstants.EQUAL));
							if (colRow.get("ADMINLABEL") != null) {
								dataType = (String) colRow.get("ADMINLABEL");
								dataType = dataType.contains("Date/Time Field") ? bnd.getString("sdp.admin.customfields.datetime") : dataType.contains("Numeric Field") ? bnd.getString("ae.cmdb.newCIType.number") : bnd.getString("sdp.admin.customfields.text");
							}
						}
						jObj.put("data_type", dataType);
						jArray.put(jObj);
						// The whole group is removed from the in-memory DataObject and the
						// iterator restarted, so the next row taken belongs to a group not yet
						// handled; the loop ends when only rows without a group remain.
						dObj.deleteRows("SnmpInventoryOIDData", cri);
						itr = dObj.getRows("SnmpInventoryOIDData");
					}
					
					// Below values make sure to consider all OIDs that are present in the highest
					// inventory type
					// 1. fetch one OID based on precedence and delete it from dobj
					// 2. fetch next precedence OIDs
					// 3. so on..
					maxSnmpInvTypeId = -1L;
					jObj = null;
				}
			}
		}
		
		// Unmapped fields are appended after the mapped ones and carry no oid.
		getAssociatedCIfields(ciAttributeData, jArray, componentTypeID);
		getAssociatedAdditionalFields(additionalFieldIds, jArray, componentTypeID);
		
		// When the input named no inventory type, the details of the type found through the
		// hierarchy are added here.
		if (!toReturn.has("snmpinventorytype")) {
			toReturn.put("snmpinventorytype", getSnmpInventoryTypeDetails(snmpInventoryTypeId));
		}
		toReturn.put("snmpinventoryoids", jArray);
		return toReturn;
		
	}

	
	/**
	 * Adds the built-in CI columns that no OID maps yet. The first of eleven component types,
	 * checked in a fixed order among the product type and its parents, picks the field map from
	 * ScanDataAPIHandler and the CI table; with none found nothing is added. Each entry gets
	 * table_name, column_name, a field type of the type name plus the default-attribute text, and
	 * field and data_type resolved from the map's display and type keys.
	 */
	private void getAssociatedCIfields(Map<String, Set<String>> ciAttributeData, JSONArray jArray, Long componentTypeID) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		
		Map<String, Map<String, String>> ciMap = new HashMap<>();
		
		String tableName = null;
		String fieldType = null;
		Long baseParentComponentTypeID = null;

		
		Long componentTypeIdPrinter = AssetUtil.getInstance().getComponentTypeId("Printer", true);
		Long componentTypeIdSwitch = AssetUtil.getInstance().getComponentTypeId("Switch", true);
		Long componentTypeIdRouter = AssetUtil.getInstance().getComponentTypeId("Router", true);
		Long componentTypeIdFirewall = AssetUtil.getInstance().getComponentTypeId("Firewall", true);
		Long componentTypeIdVideoencoder = AssetUtil.getInstance().getComponentTypeId("Video Encoder", true);
		Long componentTypeIdIps = AssetUtil.getInstance().getComponentTypeId("IPS", true);
		Long componentTypeIdNtp = AssetUtil.getInstance().getComponentTypeId("NTP", true);
		Long componentTypeIdRack = AssetUtil.getInstance().getComponentTypeId("Rack", true);
		Long componentTypeIdUps = AssetUtil.getInstance().getComponentTypeId("Ups", true);
		Long componentTypeIdStoragedevice = AssetUtil.getInstance().getComponentTypeId("Storage Device", true);
		Long componentTypeIdRoomsensor = AssetUtil.getInstance().getComponentTypeId("Room Sensor", true);
		
		List<Long> parentCts = CustomModuleUtil.getParentModules(componentTypeID);
		parentCts.add(componentTypeID);
		
		if (parentCts.contains(componentTypeIdPrinter)) {
			ciMap = ScanDataAPIHandler.getInstance().printerUI;
			tableName = "PrinterAsset";
			baseParentComponentTypeID = componentTypeIdPrinter;
		} else if(parentCts.contains(componentTypeIdSwitch)) {
			ciMap = ScanDataAPIHandler.getInstance().switchUI;
			tableName = "SwitchAsset";
			baseParentComponentTypeID = componentTypeIdSwitch;
		} else if (parentCts.contains(componentTypeIdRouter)) {
			ciMap = ScanDataAPIHandler.getInstance().routerUI;
			tableName = "RouterAsset";
			baseParentComponentTypeID = componentTypeIdRouter;
		} else if (parentCts.contains(componentTypeIdFirewall)) {
			ciMap = ScanDataAPIHandler.getInstance().firewallUI;
			tableName = "FirewallAsset";
			baseParentComponentTypeID = componentTypeIdFirewall;
		} else if (parentCts.contains(componentTypeIdVideoencoder)) {
			ciMap = ScanDataAPIHandler.getInstance().videoEncoderUI;
			tableName = "VideoEncoderAsset";
			baseParentComponentTypeID = componentTypeIdVideoencoder;
		} else if (parentCts.contains(componentTypeIdIps)) {
			ciMap = ScanDataAPIHandler.getInstance().ipsUI;
			tableName = "IPSAsset";
			baseParentComponentTypeID = componentTypeIdIps;
		} else if (parentCts.contains(componentTypeIdNtp)) {
			ciMap = ScanDataAPIHandler.getInstance().ntpUI;
			tableName = "NTPAsset";
			baseParentComponentTypeID = componentTypeIdNtp;
		} else if (parentCts.contains(componentTypeIdRack)) {
			ciMap = ScanDataAPIHandler.getInstance().rackUI;
			tableName = "RackAsset";
			baseParentComponentTypeID = componentTypeIdRack;
		} else if (parentCts.contains(componentTypeIdUps)) {
			ciMap = ScanDataAPIHandler.getInstance().upsUI;
			tableName = "UPSAsset";
			baseParentComponentTypeID = componentTypeIdUps;
		} else if (parentCts.contains(componentTypeIdStoragedevice)) {
			ciMap = ScanDataAPIHandler.getInstance().storageDeviceUI;
			tableName = "StorageDeviceAsset";
			baseParentComponentTypeID = componentTypeIdStoragedevice;
		} else if (parentCts.contains(componentTypeIdRoomsensor)) {
			ciMap = ScanDataAPIHandler.getInstance().roomSensorUI;
			tableName = "RoomSensorAsset";
			baseParentComponentTypeID = componentTypeIdRoomsensor;
		}
		
		if(baseParentComponentTypeID == null) {
			return;
		}

		fieldType = AssetUtil.getInstance().getComponentTypeByName(baseParentComponentTypeID) + " "
				+ bnd.getString("sdp.admin.snmp.default.attribute"); // Component Type Name +" Specific Attribute"
		
		for (Map.Entry<String, Map<String, String>> ciMapEntry : ciMap.entrySet()) {
			
			String columnName = ciMapEntry.getKey();
			
			boolean excludeIt = false;
			
			// A column is skipped when getSnmpInventoryOIDs recorded it as already mapped for this
			// table.
			if (ciAttributeData.containsKey(tableName) && ciAttributeData.get(tableName).contains(columnName)) {
				excludeIt = true;
			}
			
			if (excludeIt) {
				continue;
			}
			
			JSONObject jObj = new JSONObject();
			jObj.put("table_name", tableName);
			jObj.put("column_name", columnName);
			jObj.put("field_type", fieldType);
			
			Map<String, String> fieldData = ciMapEntry.getValue();
			for (Map.Entry<String, String> fieldDataEntry : fieldData.entrySet()) {
				String fieldDataEntryKey = fieldDataEntry.getKey();
				String fieldDataEntryValue = fieldDataEntry.getValue();
				if ("display".equals(fieldDataEntryKey)) {
					jObj.put("field", bnd.getString(fieldDataEntryValue));
				} else if ("type".equals(fieldDataEntryKey)) {
					jObj.put("data_type", bnd.getString(fieldDataEntryValue));
				}
			}
			
			jArray.put(jObj);
			
		}
		
		
	}

	
	/**
	 * Adds user-defined additional fields of the product type or its parents that no OID maps yet,
	 * limited to Single Line, Numeric and Date/Time field types. Each entry has
	 * additional_field_id, field, data_type from the admin label, and a field type naming the
	 * component type of the smallest mapped entity id.
	 */
	public void getAssociatedAdditionalFields(ArrayList<Long> additionalFieldIds, JSONArray jArray, final Long componentTypeID ) throws Exception {
		
		String dataType = null;
		
		List<Long> parentCts = CustomModuleUtil.getParentModules(componentTypeID);
		parentCts.add(componentTypeID);
		
		String ctName = AssetUtil.getInstance().getComponentTypeByName(componentTypeID);
		
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));

		Join join1 = new Join("ColumnAliases", "EntityFieldMapping", new String[] { "COLUMNALIASESID" },new String[] { "FIELD_ID" }, Join.LEFT_JOIN);
		sql.addJoin(join1);

		Criteria cri = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), parentCts.toArray(), QueryConstants.IN);
		// Mapped ids are excluded with NOT_IN, so a field appears either as a mapped entry or
		// here, not in both places.
		cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), additionalFieldIds.toArray(), QueryConstants.NOT_IN));

		Criteria cri1 = new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), "Single Line", QueryConstants.EQUAL);
		cri1 = cri1.or(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), "Numeric", QueryConstants.EQUAL));
		cri1 = cri1.or(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), "Date/Time", QueryConstants.EQUAL));

		// Only aliases flagged IS_UDF are offered.
		Criteria cri2 = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL);
		cri = cri.and(cri1.and(cri2));
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "ADMINLABEL"));
		sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));
		sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));

		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj != null && !dObj.isEmpty() && dObj.containsTable("ColumnAliases")) {
			Iterator itr = dObj.getRows("ColumnAliases");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				if (row.get("ADMINLABEL") != null) {
					dataType = (String) row.get("ADMINLABEL");
					dataType = dataType.contains("Date/Time Field") ? bnd.getString("sdp.admin.customfields.datetime") : dataType.contains("Numeric Field") ? bnd.getString("ae.cmdb.newCIType.number") : bnd.getString("sdp.admin.customfields.text");
				}

				JSONObject jObj = new JSONObject();
				jObj.put("additional_field_id", row.get("COLUMNALIASESID"));
				jObj.put("field", row.getString("ALIASNAME"));
				jObj.put("data_type", dataType);

				Long eTypeId = null;
				Long eType = null;
				// getRows with the alias row returns the mapping rows joined to it; as in
				// getSnmpInventoryOIDs, the smallest ENTITY_ID names the field type.
				for(Iterator etRows = dObj.getRows("EntityFieldMapping", row);etRows.hasNext();) {
					Row etRow =(Row) etRows.next();
					eType = etRow.getLong("ENTITY_ID");
					if(eTypeId == null) {
						eTypeId = eType;
						continue;
					}
					if(eTypeId > eType) {
						eTypeId = eType;
					}
				}
				if(eTypeId != null) {
					ctName = AssetUtil.getInstance().getComponentTypeByName(eTypeId);
				}

				jObj.put("field_type", ctName + " " + bnd.getString("sdp.csvimportforcis.assetadditionalfields"));
				jArray.put(jObj);
			}
		}
	}

	/**
	 * Method to get dataobject contains SnmpInventoryTypeData, SnmpInventoryOIDData details
	 * @param snmpInvTypeId
	 * @return
	 * @throws Exception
	 */
	public DataObject getDOForSnmpInvOIDData(Long snmpInvTypeId) throws Exception {
		// Selects only the hierarchy row where the type is its own parent, so the result holds OID
		// data configured directly on this type and none inherited from parent types.
		// configureOIDToAttribute depends on this to edit or delete only mappings the type owns.
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("SnmpInventoryTypeHierarchy"));
		Join join1=new Join("SnmpInventoryTypeHierarchy","SnmpInventoryTypeData",new String[]{"PARENTSNMPINVENTORYTYPEID"},new String[]{"SNMPINVENTORYTYPEID"},Join.LEFT_JOIN);
        sql.addJoin(join1);
        Join join2=new Join("SnmpInventoryTypeData","SnmpInventoryOIDData",new String[]{"SNMPINVENTORYDATAID"},new String[]{"SNMPINVENTORYDATAID"},Join.LEFT_JOIN);
        sql.addJoin(join2);
        sql.addSelectColumn(Column.getColumn("SnmpInventoryTypeHierarchy", "*"));
        sql.addSelectColumn(Column.getColumn("SnmpInventoryTypeData", "*"));
        sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "*"));
        Criteria cri	= new Criteria(Column.getColumn("SnmpInventoryTypeHierarchy","SNMPINVENTORYTYPEID"),snmpInvTypeId,QueryConstants.EQUAL);
        cri		= cri.and(new Criteria(Column.getColumn("SnmpInventoryTypeHierarchy","PARENTSNMPINVENTORYTYPEID"),snmpInvTypeId,QueryConstants.EQUAL));
        sql.setCriteria(cri);
        DataObject dObj 	= DataAccessUtil.getInstance().get(sql);
        return dObj;
	}

	
	/**
	 * Adds, edits or deletes the OID configured for an attribute of an snmp inventory type
	 * @param jObj
	 * @return
	 * @throws Exception
	 */
	public JSONObject configureOIDToAttribute(JSONObject jObj) throws Exception{
		// Resolves the inventory type, creating it with its hierarchy for a new product type and
		// vendor pair, then edits, deletes or adds the OID given in configure_oid. The result is
		// the saved mapping, a result key after a delete, or an error key when nothing matched.
		Long productTypeId 	= jObj.has("product_type") ? jObj.getLong("product_type") : null;
		Long manufacturerId	= jObj.has("manufacturer") ? jObj.getLong("manufacturer") : null;
		
		Long snmpInvTypeId 	= jObj.has("snmpInvTypeId") ? jObj.getLong("snmpInvTypeId") : null;
		//If no snmp inventory type is given, get it from product type and manufacturer. If no data presents, create new one.
		if(snmpInvTypeId == null && productTypeId != null){
			snmpInvTypeId		= getSnmpInventoryTypeId(productTypeId,manufacturerId);
			if(snmpInvTypeId == null){
				snmpInvTypeId	= addSnmpInvType(productTypeId, manufacturerId); //add new entry for snmpInventoryType in SnmpInventoryType table
			}
		}
		JSONObject snmpInvTypeJson	= getSnmpInventoryTypeDetails(snmpInvTypeId);
		jObj.put("snmpinventorytype", snmpInvTypeJson);
		if(snmpInvTypeJson.has("product_type")){
			productTypeId = snmpInvTypeJson.getJSONObject("product_type").getLong("id");
		}
		if(snmpInvTypeJson.has("manufacturer")){
			manufacturerId = snmpInvTypeJson.getJSONObject("manufacturer").getLong("id");
		}
		
		SDResourceBundle bnd	= new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		//Configuring new/existing OIDs to attribute
		JSONObject attrJSON			= new JSONObject(jObj.get("configure_oid").toString());
		// configure_oid was parsed just above from its text form, which accepts either an object
		// or a JSON string. oid and snmpinventory_oid_data_id then choose between edit, delete and
		// add.
		String givenOID				= attrJSON.has("oid") ? attrJSON.getString("oid") : null;
		Long snmpInvOIDdataID		= attrJSON.has("snmpinventory_oid_data_id") ? attrJSON.getLong("snmpinventory_oid_data_id") : null;
		Boolean isUpdated			= false;
		JSONObject toReturn			= new JSONObject();
		DataObject dObj				= getDOForSnmpInvOIDData(snmpInvTypeId);
		//get oid id to check for edit or delete action for that oid data in the same snmpinventory type
		if(snmpInvOIDdataID != null && dObj != null && !dObj.isEmpty() && dObj.containsTable("SnmpInventoryOIDData")){
			// The id is looked up only among this type's own OID rows. An inherited mapping is not
			// found here, so a new OID for it is added below as an override on this type.
			Row row	= dObj.getRow("SnmpInventoryOIDData", new Criteria(Column.getColumn("SnmpInventoryOIDData", "SNMPINVENTORYOIDDATAID"), snmpInvOIDdataID, QueryConstants.EQUAL));
			if(row != null){
				if(givenOID != null && !"-".equals(givenOID)){ //edit action
					row.set("OID", givenOID);
					// Leaving out unit clears the stored units rather than keeping them.
					if(attrJSON.has("unit")){
						row.set("UNITS", attrJSON.getString("unit"));
					}else{
						row.set("UNITS", null);
					}
					dObj.updateRow(row);
					DataAccessUtil.getInstance().update(dObj);
					toReturn	= getConfiguredOIDInfo(row,jObj);
				}else{	//delete action
					// An oid of "-" or no oid deletes the SnmpInventoryTypeData row that owns this
					// OID data.
					DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SnmpInventoryTypeData", "SNMPINVENTORYDATAID"), (Long)row.get("SNMPINVENTORYDATAID"), QueryConstants.EQUAL));
					toReturn.put("result", "sdp.admin.snmp.delete.oid");
				}
				isUpdated	= true;
			}
		}
		if(!isUpdated && givenOID != null && !"-".equals(givenOID)){ //new entry for oid
			toReturn	= addNewEntryForAttribute(snmpInvTypeId, jObj, bnd);
			isUpdated	= true;
		}
		// Reached when nothing was edited, deleted or added, for example a delete request naming
		// an inherited OID id.
		if(!isUpdated){
			toReturn.put("error", "sdp.admin.snmp.delete.parent.error");
		}else if(!AssetUtil.isRemote)  {
			// The CENTRAL_SNMP_FIELD stamp marks field mappings as changed, separate from the
			// CENTRAL_SNMP_MODEL stamp used for models.
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("CENTRAL_SNMP_FIELD","SNMP_SYNC", String.valueOf(Calendar.getInstance().getTimeInMillis()), MDHThreadLocal.getHelpdesk());
		}
		return toReturn;
	}

	private JSONObject addNewEntryForAttribute(Long snmpInvTypeId, JSONObject jObj, SDResourceBundle bnd) throws Exception{
		return addNewEntryForAttribute(snmpInvTypeId,jObj,bnd,null,null);
	}

	/**
	 * Adds one Scalar type-data row under the inventory type and an OID data row linked to it,
	 * both in one DataObject. A field type containing the default-attribute text stores table and
	 * column; any other field type stores the additional field id.
	 */
	private JSONObject addNewEntryForAttribute(Long snmpInvTypeId, JSONObject jObj, SDResourceBundle bnd,Boolean sync,String field) throws Exception{
		JSONObject attrJSON		= jObj.getJSONObject("configure_oid");
		String fieldType			= attrJSON.getString("field_type");
		DataObject newdObj = DataAccessUtil.getInstance().constructDataObject();
		Row typeDataRow	= new Row("SnmpInventoryTypeData");
		typeDataRow.set("SNMPINVENTORYTYPEID", snmpInvTypeId);
		typeDataRow.set("TYPE", "Scalar");
		newdObj.addRow(typeDataRow);
		Row snmpOIDDataRow	= new Row("SnmpInventoryOIDData");
		// The OID data row takes SNMPINVENTORYDATAID from the type-data row before either is
		// saved, so both rows go into newdObj and are added together.
		snmpOIDDataRow.set("SNMPINVENTORYDATAID", typeDataRow.get("SNMPINVENTORYDATAID"));
		snmpOIDDataRow.set("OID", attrJSON.getString("oid"));
		if(attrJSON.has("unit")){
			snmpOIDDataRow.set("UNITS", attrJSON.getString("unit"));
		}else{
			snmpOIDDataRow.set("UNITS", null);
		}
		snmpOIDDataRow.set("LABEL", attrJSON.getString("field"));
		if(fieldType.contains(bnd.getString("sdp.admin.snmp.default.attribute"))){
			snmpOIDDataRow.set("TABLENAME", attrJSON.getString("table_name"));
			snmpOIDDataRow.set("COLUMNNAME",attrJSON.getString("column_name"));
		}else{
			snmpOIDDataRow.set("ADDITIONALFIELDID", attrJSON.getLong("additional_field_id"));
		}
		newdObj.addRow(snmpOIDDataRow);
		newdObj = DataAccessUtil.getInstance().add(newdObj);
		Row newRow	= newdObj.getFirstRow("SnmpInventoryOIDData");
		JSONObject toReturn	= getConfiguredOIDInfo(newRow,jObj);
		return toReturn;
	}

	/**
	 * Shapes a mapping row for the reply. jObj must hold configure_oid with field_type and
	 * snmpinventorytype with inventory_type_name, which configureOIDToAttribute adds before
	 * calling. A null row gives an empty object.
	 */
	private JSONObject getConfiguredOIDInfo(Row row, JSONObject jObj) throws Exception{
		JSONObject toReturn	= new JSONObject();
		if(row != null){
			JSONObject snmpInvOID	= new JSONObject();
			snmpInvOID.put("oid", row.get("OID"));
			snmpInvOID.put("field", row.get("LABEL"));
			snmpInvOID.put("unit", row.get("UNITS"));
			snmpInvOID.put("table_name", row.get("TABLENAME"));
			snmpInvOID.put("column_name", row.get("COLUMNNAME"));
			snmpInvOID.put("additional_field_id", row.get("ADDITIONALFIELDID"));
			snmpInvOID.put("field_type", jObj.getJSONObject("configure_oid").getString("field_type"));
			snmpInvOID.put("oid_configured_for", jObj.getJSONObject("snmpinventorytype").getString("inventory_type_name"));
			snmpInvOID.put("snmpinventory_oid_data_id", row.get("SNMPINVENTORYOIDDATAID"));

			toReturn.put("snmpinventorytype", jObj.getJSONObject("snmpinventorytype"));
			toReturn.put("snmpinventoryoid", snmpInvOID);
		}
		return toReturn;
	}

	/**
	 *  Create inventory template hierarchy
	 * @param productTypeId
	 * @param manufacturerId
	 * @param snmpInvTypeId
	 * @throws Exception 
	 */
	public void addSnmpTypeHierarchy(Long productTypeId, Long manufacturerId, Long snmpInvTypeId) throws Exception {
		//maps parent snmp inventory type id to snmpInvTypeId
		HashMap<Long, Long> hMap	= new HashMap<Long, Long>();
		// Keys are parent ids, so a repeated parent collapses into one row. Example: type 30 for
		// product 5 and vendor 7, with general type 1 and product level 20, gets rows (30, 1),
		// (30, 20) and (30, 30); type 20, added with a null vendor, gets (20, 1) and (20, 20).
		hMap.put(getSnmpInventoryTypeId(null, null), snmpInvTypeId); //general
		
		// The product-type parent is linked only for a vendor-level type.
		if(productTypeId != null && manufacturerId != null){
			hMap.put(getSnmpInventoryTypeId(productTypeId, null), snmpInvTypeId); //product type	
		}
		hMap.put(snmpInvTypeId, snmpInvTypeId); //self
		DataObject dObj	= DataAccessUtil.getInstance().constructDataObject();
		for (Map.Entry<Long, Long> entry : hMap.entrySet()) {
			Row row	= new Row("SnmpInventoryTypeHierarchy");
			row.set("SNMPINVENTORYTYPEID", entry.getValue());
			row.set("PARENTSNMPINVENTORYTYPEID", entry.getKey());
			dObj.addRow(row);
		}
		DataAccessUtil.getInstance().add(dObj);
	}

	/**
	 * add manufacturer with producttype data
	 * @param productTypeId
	 * @param manufacturerID
	 * @throws Exception
	 */
	public Long addSnmpInvType(Long productTypeId, Long manufacturerID) throws Exception {
		// Creates the missing inventory type levels for a product type and returns the most
		// specific id. Without a vendor, one product-level row is made. With a vendor, one vendor
		// row is made when the product level exists, otherwise two rows: the product level first,
		// then the vendor level. The vendor row's name is the vendor name followed by the
		// component type name.
		Boolean isParentTypeIdExist	= false;
		Long toReturn				= null;
		int len						= 1;
		String componentTypeName	= AssetUtil.getInstance().getComponentTypeByName(productTypeId);
		String manufacturerName		= null;
		if(manufacturerID != null){
			manufacturerName 		= getSnmpManufacturerName(manufacturerID);
			if(getSnmpInventoryTypeId(productTypeId, null) != null){
				isParentTypeIdExist	= true;
			}else{
				len	= 2;
			}
		}
		DataObject dObj	= DataAccessUtil.getInstance().constructDataObject();
		for(int i=0; i<len; i++){
			Row row	= new Row("SnmpInventoryType");
			if(!isParentTypeIdExist){ //General & product type entry
				row.set("INVENTORYTYPE", componentTypeName);
				row.set("VENDORID", null);
			}else{ //manufacturer entry
				row.set("INVENTORYTYPE", (manufacturerName != null ? (manufacturerName + " ") : "")+componentTypeName);
				row.set("VENDORID", manufacturerID);
			}
			row.set("COMPONENTTYPEID", productTypeId);
			dObj.addRow(row);
			// After the first row, every further row is a vendor row.
			isParentTypeIdExist	= true;
		}
		DataAccessUtil.getInstance().add(dObj);
		// Hierarchy rows are added after the types exist, so their ids can be read back. In the
		// two-row case the product level is linked first, since the vendor level lists it as a
		// parent.
		for(int i=0; i<len; i++){
			if(len == 2 && i == 0){
				toReturn	= getSnmpInventoryTypeId(productTypeId, null);
				addSnmpTypeHierarchy(productTypeId, null, toReturn);
			}else{
				toReturn	= getSnmpInventoryTypeId(productTypeId, manufacturerID);
				addSnmpTypeHierarchy(productTypeId, manufacturerID, toReturn);
			}
		}
		return toReturn;
	}

	/**
	 * get manufacturer name
	 * @param manufacturerId
	 * @return
	 * @throws Exception 
	 */
	public String getSnmpManufacturerName(Long manufacturerId) throws Exception{
		// Null when the vendor id has no row; addSnmpInvType then names the type by component type
		// alone.
		String manufacturerName			= null;
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("NetworkDevicesVendor"));
		sql.setCriteria(new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"),manufacturerId,QueryConstants.EQUAL));
		sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "*"));
		DataObject dObj 				= DataAccessUtil.getInstance().get(sql);
		if(dObj != null && !dObj.isEmpty()){
			Row row						= dObj.getFirstRow("NetworkDevicesVendor");
			manufacturerName			= row.get("VENDOR").toString();
		}
		return manufacturerName;
	}

	/**
	 * Copies an uploaded MIB into the MIB directory and records its name in UploadedMIB.
	 * FilenameUtils.getName drops any directory part of the client's name, so the copy lands in
	 * that directory. An existing file, or an extension other than .mib, .txt, .my, .mi2 or none
	 * (case ignored), returns errorStr without writing. Exceptions during the copy come back as
	 * errorStr instead of being thrown.
	 */
	public JSONObject uploadMIBFile(UploadedFileItem fileItem) throws Exception{
		JSONObject toReturn	= new JSONObject();
		InputStream is			= null;
    	OutputStream os			= null;
    	try{
    		File file					= fileItem.getUploadedFile();
    		SDResourceBundle bnd	= new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    	    String fileName			= FilenameUtils.getName(fileItem.getFileName());
    	    String filePath				= getHomeDir()+"snmp" +File.separator+"mibs"+File.separator+fileName;
    	    if(new File(filePath).exists()){
    	    	toReturn.put("errorStr", bnd.getString("sdp.admin.snmp.mib.already.exist"));
    	    }else{
    	    	if(fileName.toLowerCase().endsWith(".mib") || fileName.toLowerCase().endsWith(".txt")
    	    			|| fileName.toLowerCase().endsWith(".my") || fileName.toLowerCase().endsWith(".mi2")
    	    			|| "".equals(FilenameUtils.getExtension(fileName))){
	    	    	is						= new FileInputStream(file);
			    	os						= new FileOutputStream(filePath);
			    	byte[] buffer 			= new byte[1024]; 
			        int length;
			        // Copies in 1 KB chunks; read returns -1 at the end of the stream, which stops
			        // the loop.
			        while ((length = is.read(buffer)) > 0) {
			            os.write(buffer, 0, length);
			        }
	    	    	toReturn.put("resultStr", bnd.getString("sdp.admin.snmp.mib.uploaded.success"));
	    	    	toReturn.put("fileName", fileName);
	    	    	// The name is recorded only after the copy finished, so a failed copy adds no
	    	    	// UploadedMIB row.
	    	    	addMIBNameInTable(fileName);
    	    	}else{
    	    		toReturn.put("errorStr", bnd.getString("sdp.admin.snmp.mib.upload.extension"));
    	    	}
    	    }
    	}catch(Exception e){
    		e.printStackTrace();
    		toReturn.put("errorStr", e.getMessage());
    	}finally {
    		if (is!= null){
    			is.close();
    		}
    		if (os != null) {
    			os.close();
            }
        }
    	return toReturn;
	}

	private void addMIBNameInTable(String mibName) throws Exception{
		Row row = new Row("UploadedMIB");
		row.set("MIBNAME", mibName);
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		dObj.addRow(row);
		DataAccessUtil.getInstance().add(dObj);
	}

	/**
	 * Lists unknown OIDs with id, oid, identified_in (device name), model (model OID), an optional
	 * manufacturer object, and sysdescription, which is "-" when unset. With a form, the query
	 * gets the list-info range, search and sort; an id is then matched among the fetched rows.
	 */
	public JSONArray getUnknownTypeOIDList(Long unknownTypeOIDID,SDPAPIForm apiForm) throws Exception {
		JSONArray toReturn					= new JSONArray();
		ArrayList<String> productSearchColumns	= new ArrayList<>();
		SelectQuery sq	= new SelectQueryImpl(Table.getTable("UnknownTypeOID"));
		sq.addSelectColumn(Column.getColumn("UnknownTypeOID", "*"));
		if(apiForm != null) {
			JSONObject list_info = apiForm.getListInfoJson();
			JSONObject input_data = apiForm.getAPIInputData();
			// Copies the sync flag into list_info, so a search on oid is an exact match.
			if(input_data.has("from_sync_schedule") && input_data.getBoolean("from_sync_schedule")) {
				 list_info.put("from_sync_schedule", true);
			}
			sq.setCriteria(getListInfoCriteria(sq, list_info,"UnknownTypeOID","OID"));
		}
		DataObject invalidTypeOIDDO	= DataAccessUtil.getInstance().get(sq);
		if(invalidTypeOIDDO != null && invalidTypeOIDDO.containsTable("UnknownTypeOID")){
			Iterator invalidTypeOIDRows	= null;
			if(unknownTypeOIDID != null){
				invalidTypeOIDRows	= invalidTypeOIDDO.getRows("UnknownTypeOID",new Criteria(Column.getColumn("UnknownTypeOID", "UNKNOWNTYPEOIDID"), unknownTypeOIDID, QueryConstants.EQUAL));
			}
			else{
				invalidTypeOIDRows	= invalidTypeOIDDO.getRows("UnknownTypeOID");
			}
			while(invalidTypeOIDRows.hasNext()){
				Row invalidTypeOIDRow	= (Row) invalidTypeOIDRows.next();
				JSONObject unknownOID	= new JSONObject();
				unknownOID.put("id", (Long)invalidTypeOIDRow.get("UNKNOWNTYPEOIDID"));
				unknownOID.put("oid", (String)invalidTypeOIDRow.get("OID"));
				unknownOID.put("identified_in", (String)invalidTypeOIDRow.get("DEVICENAME"));
				unknownOID.put("model", (String)invalidTypeOIDRow.get("MODELOID"));
				if(invalidTypeOIDRow.get("VENDORID") != null){
					Long vendorId	= (Long)invalidTypeOIDRow.get("VENDORID");
					JSONArray vendors = getNetworkDeviceManufacturer(vendorId, null);
					if(vendors != null && vendors.length() > 0){
						unknownOID.put("manufacturer", vendors.getJSONObject(0));
					}
				}
				Object sysDescr	= invalidTypeOIDRow.get("SYSDESCR");
				if(sysDescr == null){
					sysDescr	= "-";
				}
				unknownOID.put("sysdescription", sysDescr.toString());
				toReturn.put(unknownOID);
			}
		}
		return toReturn;
	}

	/**
	 * For each input object with id, model, product_type and manufacturer, creates an OIDType row
	 * carrying the unknown OID's OID and system description, then deletes the unknown OIDs that
	 * were used. Entries failing the model or OID checks add an error status and are skipped.
	 * Returns the new rows through getAssociatedOIDTypeData, or null when none was added.
	 */
	public JSONObject associateUnknownTypeOIDs(SDPAPIForm apiForm) throws Exception{
		JSONArray jArray	= apiForm.getEntityInputArray();
		if(jArray.length() > 0){
			DataObject dObj				= null;
			DataObject outputDobj		= null;
			ArrayList<Long> deleteOIDs	= new ArrayList<Long>();
			dObj	= DataAccessUtil.getInstance().constructDataObject();
			for(int i=0; i<jArray.length(); i++){
				JSONObject jObj			= jArray.getJSONObject(i);
				// Passing null for the form loads all unknown OIDs and filters by id; an id with
				// no row makes getJSONObject(0) throw, failing the whole request before anything
				// is saved.
				JSONObject unknownTypeJobj = getUnknownTypeOIDList(jObj.getLong("id"), null).getJSONObject(0);
				String model			= jObj.getString("model");
				Long producttypeid		= jObj.getLong("product_type");
				if(isModelPresent(producttypeid, model)){
					apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.new.model.exists.failure"));
					continue;
				}
				// The unknown OID that becomes the new row's OID is checked. The new row carries no
				// model OID, so a missing modeloid stays empty.
				String sysOid			= unknownTypeJobj.getString("oid");
				String modelOid			= jObj.optString("modeloid");
				if(checkOidMoidPair(sysOid,modelOid,null)){
					apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.oid.moid.present"));
					continue;
				}
				Long manufacturerId	= jObj.getLong("manufacturer");
				Row row	= new Row("OIDType");
				row.set("OID", unknownTypeJobj.getString("oid"));
				row.set("SYSDESCR", unknownTypeJobj.getString("sysdescription"));
				row.set("COMPONENTTYPEID", producttypeid);
				row.set("TYPE", jObj.getString("model"));
				row.set("VENDORID", manufacturerId);
				Long snmpInvTypeId	= getSnmpInventoryTypeId(producttypeid, manufacturerId);
				
				if(snmpInvTypeId == null){
					snmpInvTypeId	= addSnmpInvType(producttypeid, manufacturerId);
					logger.log(Level.INFO,"SNMPINVENTORYTYPEID created for : producttypeid {0} and manufacturerId {1}",new Object[]{producttypeid,manufacturerId});
				}
				row.set("SNMPINVENTORYTYPEID", snmpInvTypeId);
				dObj.addRow(row);
				deleteOIDs.add(jObj.getLong("id"));
			}
			
			// All new rows are added in one call, and the unknown OIDs are deleted only after that
			// add returns.
			if(dObj.containsTable("OIDType")){
				if(!AssetUtil.isRemote) {
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("CENTRAL_SNMP_MODEL","SNMP_SYNC", String.valueOf(Calendar.getInstance().getTimeInMillis()), MDHThreadLocal.getHelpdesk());
				}
				outputDobj	= ResourcesUtil.getInstance().add(dObj);
				
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UnknownTypeOID", "UNKNOWNTYPEOIDID"), deleteOIDs.toArray(), QueryConstants.IN));
				return getAssociatedOIDTypeData(outputDobj);
			}
		}
		return null;
	}

	/**
	 * Collects the generated OIDTYPEID values and reads those rows back through getOidTypeData's
	 * ids filter, returned under snmp_unknowntype_oids.
	 */
	public JSONObject getAssociatedOIDTypeData(DataObject dObj) throws Exception{
		JSONObject toReturn				= new JSONObject();
		JSONObject input_data 			= new JSONObject();
		Iterator itr					= dObj.getRows("OIDType");
		JSONArray ids					= new JSONArray();
		while(itr.hasNext()){
			Row row	= (Row)itr.next();
			ids.put(row.get("OIDTYPEID"));
		}
		input_data.put("ids", ids);
		toReturn.put("snmp_unknowntype_oids", getOidTypeData(input_data));
		return toReturn;
	}

    
    /**
     * Returns the PasswordInfo row's DOMAINPASSWORD as stored, or null when the id has no row.
     */
    private String getPasswordById(final Long passwordId) throws Exception {
        String password = null;
        final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("PasswordInfo"));
        query.addSelectColumn(Column.getColumn("PasswordInfo", "PASSWORDID"));
        query.addSelectColumn(Column.getColumn("PasswordInfo", "DOMAINPASSWORD"));
        final Criteria cr1 = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), (Object)passwordId, QueryConstants.EQUAL);
        query.setCriteria(cr1);
        final DataObject dObj = DataAccessUtil.getInstance().get(query);
        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("PasswordInfo")) {
            final Row row = dObj.getFirstRow("PasswordInfo");
            password = (String)row.get("DOMAINPASSWORD");
        }
        return password;
    }

    
    /**
     * Inserts one UnknownTypeOID row per input object and returns the saved rows with manufacturer
     * objects. When the sync job posts, the vendor comes from manufacturer_from_sync_schedule, a
     * vendor name resolved through checkNetworkManufacturer and applied to every row; otherwise
     * from a non-zero manufacturer id. A duplicate row gives the exists message.
     */
    public void addUnknowTypeOID(final SDPAPIForm apiForm) throws Exception {
        try {
            final JSONArray jArray = apiForm.getEntityInputArray();
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            final JSONArray toReturn = new JSONArray();
            String sync = null;
            if (apiForm.getAPIInputData().has("manufacturer_from_sync_schedule")) {
                sync = apiForm.getAPIInputData().getString("manufacturer_from_sync_schedule");
            }
            for (int i = 0; i < jArray.length(); ++i) {
                final JSONObject jObj = jArray.getJSONObject(i);
                final Row row = new Row("UnknownTypeOID");
                row.set("OID", (Object)jObj.getString("oid"));
                row.set("SYSDESCR", (Object)jObj.optString("sysdescription"));
                row.set("DEVICENAME", (Object)jObj.optString("identified_in"));
                row.set("MODELOID", (Object)jObj.optString("model"));
                if (sync != null) {
                    row.set("VENDORID", (Object)checkNetworkManufacturer(sync));
                }
                else if (jObj.optLong("manufacturer") != 0L) {
                    // optLong gives 0 for a missing or non-numeric manufacturer, so 0 means no
                    // vendor is set.
                    row.set("VENDORID", (Object)Long.valueOf(jObj.optLong("manufacturer")));
                }
                dObj.addRow(row);
            }
            dObj = ResourcesUtil.getInstance().add(dObj);
            final Iterator it = dObj.getRows("UnknownTypeOID");
            while (it.hasNext()) {
                final JSONObject res = new JSONObject();
                final Row row = (Row)it.next();
                res.put("id", row.get("UNKNOWNTYPEOIDID"));
                res.put("oid", row.get("OID"));
                res.put("sysdescription", row.get("SYSDESCR"));
                res.put("identified_in", row.get("DEVICENAME"));
                res.put("model", row.get("MODELOID"));
                if (row.get("VENDORID") != null) {
                    final Long vendorId = (Long)row.get("VENDORID");
                    final JSONArray vendors = this.getNetworkDeviceManufacturer(vendorId, null);
                    if (vendors != null && vendors.length() > 0) {
                        res.put("manufacturer", vendors.getJSONObject(0));
                    }
                }
                toReturn.put((Object)res);
            }
            final JSONObject res2 = new JSONObject().put("snmp_unknowntype_oids", (Object)toReturn);
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.add.unknowntypeoid.success"));
            apiForm.addOutput(res2);
        }
        catch (DataAccessException e) {
            SnmpConfigurationUtil.logger.log(Level.INFO, "DataAccessException occurred while adding new unknown OID");
            e.printStackTrace();
            final String message = ServiceDeskUtil.getInstance().getAdventNetErrorString(e.getErrorCode());
            if ("ER_DUP_ENTRY".equals(message)) {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.add.unknowntypeoid.exists.error"));
            }
            else {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.add.unknowntypeoid.error"));
            }
        }
        catch (Exception e2) {
            SnmpConfigurationUtil.logger.log(Level.INFO, "Exception occurred while adding new unknown OID");
            e2.printStackTrace();
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.add.unknowntypeoid.error"));
        }
    }

    
    /**
     * Applies paging and sort to sql directly and returns only the search criteria, or null, for
     * the caller to set. The range is start_index and row_count. A sort_field is mapped through
     * getTableNameWithColumnName and sorted descending only for sort_order D; without one the
     * default column sorts ascending. Null list info changes nothing.
     */
    private Criteria getListInfoCriteria(final SelectQuery sql, final JSONObject listInfo, final String defaultSortTable, final String defaultSortColumn) throws Exception {
        Criteria toReturn = null;
        if (listInfo != null) {
            final Range range = new Range(listInfo.getInt("start_index"), listInfo.getInt("row_count"));
            sql.setRange(range);
            if (listInfo.has("search_fields") && !"".equals(listInfo.get("search_fields").toString())) {
                toReturn = this.getSearchFieldsCriteria(listInfo);
            }
            if (listInfo.has("sort_field") && !"".equals(listInfo.get("sort_field"))) {
                Boolean isAsc = true;
                if ("D".equals(listInfo.get("sort_order"))) {
                    isAsc = false;
                }
                final HashMap<String, String> tableInfo = this.getTableNameWithColumnName(listInfo.getString("sort_field"));
                sql.addSortColumn(new SortColumn(new Column(tableInfo.get("tableName"), tableInfo.get("columnName")), (boolean)isAsc));
            }
            else {
                sql.addSortColumn(new SortColumn(new Column(defaultSortTable, defaultSortColumn), true));
            }
        }
        return toReturn;
    }

    
    /**
     * Pushes each local unknown OID to the other server and deletes it locally once it is known
     * there. A local model with that system OID deletes the row at once. Otherwise the remote
     * device list is searched by exact sysoid with an empty modeloid, then the remote unknown list
     * by exact oid, and finally the row is posted with its vendor name. A match or a successful
     * post deletes the row, and an error on one row is logged before the next row continues.
     */
    public void syncSNMPUnknownOIDs() {
        try {
            final SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("UnknownTypeOID"));
            sql.addSelectColumn(Column.getColumn("UnknownTypeOID", "UNKNOWNTYPEOIDID"));
            sql.addSelectColumn(Column.getColumn("UnknownTypeOID", "OID"));
            sql.addSelectColumn(Column.getColumn("UnknownTypeOID", "DEVICENAME"));
            sql.addSelectColumn(Column.getColumn("UnknownTypeOID", "SYSDESCR"));
            sql.addSelectColumn(Column.getColumn("UnknownTypeOID", "MODELOID"));
            sql.addSelectColumn(Column.getColumn("UnknownTypeOID", "VENDORID"));
            final DataObject dob = DataAccessUtil.getInstance().get(sql);
            if (dob != null && dob.containsTable("UnknownTypeOID")) {
                final Iterator iter = dob.getRows("UnknownTypeOID");
                while (iter.hasNext()) {
                    Boolean delUEntry = false;
                    final Row r = (Row)iter.next();
                    if (r == null) {
                        continue;
                    }
                    final Long uOIDId = (Long)r.get("UNKNOWNTYPEOIDID");
                    final String uOID = (String)r.get("OID");
                    try {
                        // A null model OID lets any model OID count, so an OID already identified
                        // under any local model needs no sync.
                        if (this.checkOidMoidPair(uOID, null, null)) {
                            delUEntry = true;
                        }
                        else {
                            HttpURLConnection connection = null;
                            String message = null;
                            BufferedReader bstream = null;
                            int resp = 0;
                            final Properties serverProps = ExportImportUtil.getInstance().getServerProps(false);
                            JSONObject search = new JSONObject();
                            search.put("sysoid", (Object)uOID);
                            search.put("modeloid", (Object)"");
                            JSONObject list = new JSONObject();
                            list.accumulate("search_fields", (Object)search);
                            JSONObject input = new JSONObject();
                            // from_sync_schedule sits at the top of input_data. The remote
                            // viewDeviceIdentification copies it into list_info, which makes the
                            // sysoid and modeloid search exact and passes the empty modeloid as
                            // null.
                            input.put("from_sync_schedule", true);
                            input.accumulate("list_info", (Object)list);
                            String urlString = "/api/v3/snmp_device_identification";
                            urlString = urlString + "?input_data=" + URLEncoder.encode(input.toString());
                            urlString = urlString.replaceAll(" ", "%20");
                            connection = ExportImportUtil.getInstance().getHttpConnection(serverProps, "syncConfiguration", (String)null, "false", urlString);
                            connection.setRequestMethod("GET");
                            message = connection.getResponseMessage();
                            resp = connection.getResponseCode();
                            SnmpConfigurationUtil.logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
                            bstream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            // Only the first response line is parsed, so the reply is expected as
                            // single-line JSON.
                            JSONObject res = new JSONObject(bstream.readLine());
                            if (res.has("snmp_device_identification") && res.getJSONArray("snmp_device_identification").length() >= 1) {
                                SnmpConfigurationUtil.logger.log(Level.SEVERE, "Available as configured OID in central server");
                                delUEntry = true;
                            }
                            else {
                                search = new JSONObject();
                                search.put("oid", (Object)uOID);
                                list = new JSONObject();
                                list.accumulate("search_fields", (Object)search);
                                input = new JSONObject();
                                input.put("from_sync_schedule", true);
                                input.accumulate("list_info", (Object)list);
                                urlString = "/api/v3/snmp_unknowntype_oids";
                                urlString = urlString + "?input_data=" + URLEncoder.encode(input.toString());
                                urlString = urlString.replaceAll(" ", "%20");
                                connection = ExportImportUtil.getInstance().getHttpConnection(serverProps, "syncConfiguration", (String)null, "false", urlString);
                                connection.setRequestMethod("GET");
                                message = connection.getResponseMessage();
                                resp = connection.getResponseCode();
                                SnmpConfigurationUtil.logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
                                bstream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                res = new JSONObject(bstream.readLine());
                                if (res.has("snmp_unknowntype_oids") && res.getJSONArray("snmp_unknowntype_oids").length() >= 1) {
                                    SnmpConfigurationUtil.logger.log(Level.SEVERE, "Available as UNKNOWNOID in central server");
                                    delUEntry = true;
                                }
                                else {
                                    final String device = (String)r.get("DEVICENAME");
                                    final String desc = (String)r.get("SYSDESCR");
                                    final String model = (String)r.get("MODELOID");
                                    final Long manId = (Long)r.get("VENDORID");
                                    final String man = this.getSnmpManufacturerName(manId);
                                    search = new JSONObject();
                                    search.put("oid", (Object)uOID);
                                    search.put("identified_in", (Object)device);
                                    search.put("sysdescription", (Object)desc);
                                    search.put("model", (Object)model);
                                    input = new JSONObject();
                                    // The vendor travels by name, since the remote
                                    // addUnknowTypeOID resolves manufacturer_from_sync_schedule to
                                    // its own id.
                                    input.put("manufacturer_from_sync_schedule", (Object)man);
                                    input.accumulate("snmp_unknowntype_oids", (Object)search);
                                    new StringEntity(input.toString(), ContentType.APPLICATION_JSON);
                                    urlString = "/api/v3/snmp_unknowntype_oids";
                                    urlString = urlString + "?input_data=" + URLEncoder.encode(input.toString());
                                    urlString = urlString.replaceAll(" ", "%20");
                                    connection = ExportImportUtil.getInstance().getHttpConnection(serverProps, "syncConfiguration", (String)null, "false", urlString);
                                    connection.setRequestMethod("POST");
                                    message = connection.getResponseMessage();
                                    resp = connection.getResponseCode();
                                    SnmpConfigurationUtil.logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
                                    bstream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                    final JSONObject res2 = new JSONObject(bstream.readLine());
                                    if (res2.has("snmp_unknowntype_oids") && res2.getJSONArray("snmp_unknowntype_oids").length() >= 1) {
                                        SnmpConfigurationUtil.logger.log(Level.SEVERE, "added as UNKNOWNOID in central server");
                                        delUEntry = true;
                                    }
                                    else {
                                        SnmpConfigurationUtil.logger.log(Level.SEVERE, "add operation for UNKNOWNOID failed in central server: " + uOID);
                                        delUEntry = false;
                                    }
                                }
                            }
                        }
                        // A row is deleted only when the OID is known locally as a model, or known
                        // on or saved to the other server; otherwise it stays for the next run.
                        if (delUEntry) {
                            final Criteria criteria = new Criteria(Column.getColumn("UnknownTypeOID", "UNKNOWNTYPEOIDID"), (Object)uOIDId, QueryConstants.EQUAL);
                            DataAccessUtil.getInstance().delete(criteria);
                            SnmpConfigurationUtil.logger.log(Level.SEVERE, "deleted unknown OID: " + uOID);
                        }
                        else {
                            SnmpConfigurationUtil.logger.log(Level.SEVERE, "unknown OID not deleted: " + uOID);
                        }
                    }
                    catch (Exception e) {
                        SnmpConfigurationUtil.logger.log(Level.SEVERE, "Exception during sync of an unknown OID, skipping and proceeding into next entry :" + uOID);
                        e.printStackTrace();
                    }
                }
            }
            else {
                SnmpConfigurationUtil.logger.log(Level.SEVERE, "no new UNKNOWNTYPEOID found in remote server to sync with central server");
            }
        }
        catch (Exception e2) {
            SnmpConfigurationUtil.logger.log(Level.SEVERE, "fAILED TO RUN THE SYNC UNKNOWNOID SCHEDULER PROPERLY");
        }
    }

    
    /**
     * Mirrors the other server's device models into OIDType. Remote models are read in pages of
     * 250, and each is matched to local rows by names and OIDs, then kept, updated or added, with
     * its id recorded in updatedOid. At the end every local OIDType row whose id was not recorded
     * is deleted. Models whose vendor or product type has no local match are collected by name and
     * skipped.
     */
    public void syncSNMPModels() throws Exception {
        final HashSet<String> probMan = new HashSet<String>();
        final HashSet<String> probProT = new HashSet<String>();
        final HashSet<String> probMod = new HashSet<String>();
        final HashSet<Long> updatedOid = new HashSet<Long>();
        final Properties serverProps = ExportImportUtil.getInstance().getServerProps(false);
        final Long threshold = 250L;
        Long start = 1L;
        Boolean proceed = true;
        HttpURLConnection connection = null;
        String message = null;
        BufferedReader bstream = null;
        do {
            final JSONObject fields = new JSONObject();
            // Example: start 1 fetches rows 1 to 250 and start becomes 251. A page whose list_info
            // row_count is not 250 ends the loop, as do a non-success status and a missing array
            // or list_info.
            fields.put("row_count", (Object)threshold);
            fields.put("start_index", (Object)start);
            final JSONObject input = new JSONObject();
            input.accumulate("list_info", (Object)fields);
            final String input_data = input.toString();
            String urlString = "/api/v3/snmp_device_identification";
            urlString = urlString + "?input_data=" + URLEncoder.encode(input_data);
            urlString = urlString.replaceAll(" ", "%20");
            connection = ExportImportUtil.getInstance().getHttpConnection(serverProps, "syncConfiguration", (String)null, "false", urlString);
            connection.setRequestMethod("GET");
            message = connection.getResponseMessage();
            final int resp = connection.getResponseCode();
            SnmpConfigurationUtil.logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
            bstream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            final JSONObject response = new JSONObject(bstream.readLine());
            if (response != null && response.has("response_status")) {
                final JSONObject rs = response.optJSONObject("response_status");
                // continue in a do-while jumps to the while test, so with proceed false the loop
                // ends.
                if (rs == null || !rs.has("status") || !"success".equals(rs.optString("status"))) {
                    proceed = false;
                    continue;
                }
                start += threshold;
                if (response.has("snmp_device_identification")) {
                    final JSONArray oidArr = response.optJSONArray("snmp_device_identification");
                    for (int i = 0; i < oidArr.length(); ++i) {
                        final JSONObject eo = oidArr.getJSONObject(i);
                        final String model = eo.optString("model");
                        String pt = eo.optJSONObject("product_type").optString("name");
                        String ipt = eo.optJSONObject("product_type").optString("internal_name");
                        final String man = eo.optJSONObject("manufacturer").optString("name");
                        final String sOid = eo.optString("sysoid");
                        final String mOid = eo.optString("modeloid");
                        // Vendors match by name without case, and product types by internal name
                        // and then display name; a null or 0 id counts as missing.
                        final Long manId = this.checkNetworkManufacturer(man);
                        if (manId == null || manId.equals(0L)) {
                            probMan.add(man);
                        }
                        else {
                            final Long proId = this.checkProductType(ipt, pt);
                            if (proId == null || proId.equals(0L)) {
                                if (ipt != null && !ipt.trim().equals("")) {
                                    probProT.add(ipt);
                                }
                                if (pt != null && !pt.trim().equals("")) {
                                    probProT.add(pt);
                                }
                            }
                            else {
                                final SelectQuery oidCheck = (SelectQuery)new SelectQueryImpl(Table.getTable("OIDType"));
                                oidCheck.addSelectColumn(Column.getColumn("OIDType", "OIDTYPEID"));
                                oidCheck.addSelectColumn(Column.getColumn("OIDType", "TYPE"));
                                oidCheck.addSelectColumn(Column.getColumn("OIDType", "COMPONENTTYPEID"));
                                oidCheck.addSelectColumn(Column.getColumn("OIDType", "VENDORID"));
                                oidCheck.addSelectColumn(Column.getColumn("OIDType", "OID"));
                                oidCheck.addSelectColumn(Column.getColumn("OIDType", "MODELOID"));
                                // c1 to c5 together find a local row identical to the remote
                                // model, with the text columns compared with the case flag false.
                                // A full match is kept unchanged.
                                final Criteria c1 = new Criteria(Column.getColumn("OIDType", "TYPE"), (Object)model, QueryConstants.EQUAL, false);
                                final Criteria c2 = new Criteria(Column.getColumn("OIDType", "COMPONENTTYPEID"), (Object)proId, QueryConstants.EQUAL);
                                final Criteria c3 = new Criteria(Column.getColumn("OIDType", "VENDORID"), (Object)manId, QueryConstants.EQUAL);
                                final Criteria c4 = new Criteria(Column.getColumn("OIDType", "OID"), (Object)sOid, QueryConstants.EQUAL, false);
                                final Criteria c5 = new Criteria(Column.getColumn("OIDType", "MODELOID"), (Object)mOid, QueryConstants.EQUAL, false);
                                oidCheck.setCriteria(c1.and(c2).and(c3).and(c4).and(c5));
                                final DataObject dObj = DataAccessUtil.getInstance().get(oidCheck);
                                if (dObj != null && !dObj.isEmpty() && dObj.containsTable("OIDType")) {
                                    final Row uRow = dObj.getFirstRow("OIDType");
                                    final Long uId = Long.valueOf(uRow.get("OIDTYPEID").toString());
                                    updatedOid.add(uId);
                                }
                                else {
                                    JSONObject in_data = new JSONObject();
                                    JSONObject return_data = new JSONObject();
                                    in_data.put("model", (Object)model);
                                    in_data.put("product_type", (Object)proId);
                                    in_data.put("manufacturer", (Object)manId);
                                    in_data.put("sysoid", (Object)sOid);
                                    in_data.put("modeloid", (Object)mOid);
                                    // Otherwise rows with the same model name are examined, then
                                    // narrowed in memory by product type (c2) and then by vendor
                                    // (c3).
                                    oidCheck.setCriteria(c1);
                                    final DataObject dObj1 = DataAccessUtil.getInstance().get(oidCheck);
                                    // No local row uses the model name, so the model is added.
                                    if (dObj1 == null || dObj1.isEmpty() || !dObj1.containsTable("OIDType")) {
                                        return_data = this.addOidTypeData(in_data);
                                    }
                                    else {
                                        final DataObject dObj2 = dObj1.getDataObject("OIDType", c2);
                                        // The name exists only under other product types. Those
                                        // rows are deleted and the model added, unless one of them
                                        // was already recorded in this run; then the product type
                                        // name is noted and nothing changes.
                                        if (dObj2 == null || dObj2.isEmpty() || !dObj2.containsTable("OIDType")) {
                                            Boolean doDel = true;
                                            final ArrayList<Long> delList = new ArrayList<Long>();
                                            final Iterator it = dObj1.getRows("OIDType");
                                            while (it.hasNext()) {
                                                final Row rowObj = (Row)it.next();
                                                final Long dId = (Long)rowObj.get("OIDTYPEID");
                                                if (updatedOid.contains(dId)) {
                                                    doDel = false;
                                                    probMod.add(pt);
                                                    break;
                                                }
                                                delList.add(dId);
                                            }
                                            if (doDel) {
                                                this.deleteSnmpModel(delList);
                                                return_data = this.addOidTypeData(in_data);
                                            }
                                        }
                                        else {
                                            final DataObject dObj3 = dObj2.getDataObject("OIDType", c3);
                                            // Same product type but a different vendor: a new row
                                            // is added beside the existing ones.
                                            if (dObj3 == null || dObj3.isEmpty() || !dObj3.containsTable("OIDType")) {
                                                return_data = this.addOidTypeData(in_data);
                                            }
                                            else {
                                                final Row uRow = dObj3.getFirstRow("OIDType");
                                                final Long uId = Long.valueOf(uRow.get("OIDTYPEID").toString());
                                                in_data.put("id", (Object)uId);
                                                // Same product type and vendor: the first row is
                                                // overwritten with the remote values, unless it was
                                                // already recorded in this run, in which case
                                                // another row is added so both remote models remain.
                                                if (!updatedOid.contains(uId)) {
                                                    return_data = this.updateOidTypeData(in_data);
                                                }
                                                else {
                                                    return_data = this.addOidTypeData(in_data);
                                                }
                                            }
                                        }
                                    }
                                    if (return_data == null || !return_data.has("snmp_device_identification")) {
                                        continue;
                                    }
                                    // The added or updated id is recorded, so the final delete
                                    // keeps it and later remote models do not overwrite it.
                                    final JSONObject rOid = return_data.optJSONArray("snmp_device_identification").getJSONObject(0);
                                    final Long rId = rOid.optLong("id");
                                    updatedOid.add(rId);
                                }
                            }
                        }
                    }
                }
                else {
                    proceed = false;
                }
                if (response.has("list_info")) {
                    final JSONObject rs2 = response.optJSONObject("list_info");
                    if (rs2 == null || !rs2.has("row_count") || threshold.equals(rs2.optLong("row_count"))) {
                        continue;
                    }
                    proceed = false;
                }
                else {
                    proceed = false;
                }
            }
            else {
                proceed = false;
            }
        } while (proceed);
        // Rows not recorded in this run are deleted, so the local table ends holding only rows
        // that matched or came from the pages read.
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), updatedOid.toArray(), QueryConstants.NOT_IN));
    }
}
