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

/**
 * REST-facing handlers for SNMP device identification, inventory OIDs, manufacturers and MIB
 * browsing. Each handler reports its outcome through operation statuses on the form and does not
 * rethrow.
 */
public class SnmpConfigurationUtil {
    private static SnmpConfigurationUtil util = null;
    private String homeDir = null;
    private static Logger logger;
    private MibOperations mibOps = new MibOperations();

    public static synchronized SnmpConfigurationUtil getInstance() throws Exception {
        //Returns a new instance on every call.
        util = new SnmpConfigurationUtil();
        return util;
    }

    /**
     * The static logger is assigned in the constructor. Every method here is an instance method,
     * so it is always set before use.
     */
    protected SnmpConfigurationUtil() throws Exception {
        logger = Logger.getLogger(SnmpConfigurationUtil.class.getName());
    }

    /**
     * The root directory is looked up once per instance and then cached. Since getInstance builds
     * a new instance each time, each caller triggers its own lookup.
     */
    private String getHomeDir() {
        if (homeDir == null) {
            homeDir = SDDataManager.getInstance().getRootDir();
        }
        return homeDir;
    }

    public void viewUnknownTypeOIDs (SDPAPIForm apiForm)throws Exception
    {
        try
        {
            JSONObject jObj = new JSONObject();
            JSONArray outputJSONArray = getUnknownTypeOIDList(apiForm.getEntityID(),apiForm);
            // Page navigation is derived from the number of rows returned, and row_count is then
            // set to that same number.
            JSONObject navJson = getPageNavigationJObj(apiForm.getListInfoJson(),outputJSONArray.length());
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
    public void associateUnknownTypeOID (SDPAPIForm apiForm)throws Exception
    {
        try
        {
            JSONObject  jObj = associateUnknownTypeOIDs(apiForm);
            // A success status is added only when associateUnknownTypeOIDs has not already
            // recorded one, so a status it set is neither replaced nor doubled.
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

    public void viewDeviceIdentification (SDPAPIForm apiForm)throws Exception
    {
        try
        {
            JSONArray jArray = apiForm.getEntityInputArray();
            JSONObject input_data = new JSONObject();
            JSONObject jObj = new JSONObject();
            JSONObject list_info = apiForm.getListInfoJson();
            // Input is read as a filter only when exactly one object is sent. Otherwise the filter
            // starts empty. The from_sync_schedule flag reaches list_info only in the
            // single-object case.
            if(jArray.length()==1) {
                input_data = jArray.getJSONObject(0);
                if(apiForm.getAPIInputData().has("from_sync_schedule")&&apiForm.getAPIInputData().getBoolean("from_sync_schedule")) {
                    list_info.put("from_sync_schedule",true);
                }
            }
            // A path entity id overrides any id given in the body.
            if(apiForm.getEntityID() != null ){
                input_data.put("id", apiForm.getEntityID());
            }
            input_data.put("list_info",list_info);
            JSONArray outputJSONArray = getOidTypeData(input_data);
            // Page navigation is built only when list info was supplied, and it uses the number of
            // rows returned.
            if (apiForm.getListInfoJson() != null) {
                JSONObject navJson = getPageNavigationJObj(apiForm.getListInfoJson(), outputJSONArray.length());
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
        try {
            JSONArray jArray = apiForm.getEntityInputArray();
            JSONObject input_data = jArray.getJSONObject(0);
            Long producttypeid = input_data.getLong("product_type");
            String model = (String)input_data.get("model");
            // The model-name check runs before the sysoid/modeloid pair check. Either one stops
            // the update before anything is written.
            if(isModelPresent(producttypeid,model)){
                apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.new.model.exists.failure"));
                return;
            }
            String sysOid = input_data.optString("sysoid");
            String modelOid = input_data.optString("modeloid");
            // The path id is placed into the payload so the data-level update knows which row to
            // change.
            input_data.put("id", apiForm.getEntityID());
            // Update passes its own entity id into the pair check, where add passes null.
            if (checkOidMoidPair(sysOid, modelOid, apiForm.getEntityID())) {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.oid.moid.present"));
                return;
            }
            JSONObject jObj = updateOidTypeData(input_data);
            apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.new.model.success"));
            apiForm.addOutput(jObj);
            // The sync timestamp is refreshed only on a local install and only after a successful
            // update. Early returns and exceptions leave it unchanged. The stored value is epoch
            // milliseconds as a string.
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
        try {
            JSONArray jArray = apiForm.getEntityInputArray();
            JSONObject input_data = jArray.getJSONObject(0);
            Long producttypeid = input_data.getLong("product_type");
            String model = (String)input_data.get("model");
            if(isModelPresent(producttypeid,model)){
                apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.new.model.exists.failure"));
                return;
            }
            Long wsComponentId = AssetUtil.getInstance().getComponentTypeId("Workstation", true);
            Long srComponentId = AssetUtil.getInstance().getComponentTypeId("Server", true);
            // Workstation and Server product types end the call here without adding any operation
            // status or output.
            if(producttypeid != null && (producttypeid.equals(wsComponentId) || producttypeid.equals(srComponentId))){
                return;
            }
            // optString yields an empty string when sysoid or modeloid is missing, so the pair
            // check always receives non-null values.
            String sysOid = input_data.optString("sysoid");
            String modelOid = input_data.optString("modeloid");
            if (checkOidMoidPair(sysOid, modelOid, null)) {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.oid.moid.present"));
                return;
            }
            JSONObject jObj = addOidTypeData(input_data);
            apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.new.model.success"));
            apiForm.addOutput(jObj);
            // The sync timestamp is written only after the new model is stored, and only on a
            // local install.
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
    private boolean isModelPresent(Long producttypeid, String model) throws Exception {
        // The model name is trimmed before lookup, so names that differ only in surrounding spaces
        // count as the same model. Any matching row counts as present.
        model = model.trim();
        
        Criteria modelCri = new Criteria(Column.getColumn("OIDType", "TYPE"), model, 0);
        modelCri = modelCri.and(new Criteria(Column.getColumn("OIDType", "COMPONENTTYPEID"), producttypeid, 1));
        DataObject oidObj = DataAccessUtil.getInstance().get("OIDType", modelCri);
        if(!oidObj.isEmpty()){
            return true;
        } else {
            return false;
        }
    }
    public void deleteSnmpModel(SDPAPIForm apiForm) throws Exception {
        try {
            Long entityID = apiForm.getEntityID();
            List entityIDS = apiForm.getEntityIDs();
            // The path entity id is appended to the list of bulk ids, so both forms of request go
            // through one delete call. If both are empty, an error status is returned instead.
            if (entityID != null) {
                entityIDS.add(entityID);
            }
            if (entityIDS.size() > 0) {
                deleteSnmpModel(entityIDS);
                apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success", "ae.cmdb.success.deleted"));
                // The timestamp is touched only when at least one id was passed to the delete.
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

    public void getAllSnmpInventoryOIDs (SDPAPIForm apiForm) throws Exception {
        try {
            JSONObject sync = apiForm.getAPIInputData();
            // The scheduled-sync path returns a raw page of inventory OIDs and adds no operation
            // status. start_index and row_count must be present in list info, or getInt throws and
            // the catch reports a list-view error.
            if (sync != null && !sync.isEmpty() && sync.has("from_sync_schedule") && sync.getBoolean("from_sync_schedule")) {
                JSONObject list_info = apiForm.getListInfoJson();
                int start = list_info.getInt("start_index");
                int count = list_info.getInt("row_count");
                JSONObject jObj = getDOOFInventoryOIDs(start, count);
                apiForm.addOutput(jObj);
            } else {
                JSONObject input_data = apiForm.getListInfoJson();
                // Without list info, the filter is only the inventory type id taken from the path.
                if (input_data == null) {
                    input_data = new JSONObject();
                    input_data.put("snmpInventoryTypeId", apiForm.getEntityID());
                } else {
                    JSONArray jArray = apiForm.getEntityInputArray();
                    // An empty first input object together with search_fields makes the search
                    // fields the filter. Otherwise the input object is the filter, with its keys
                    // renamed to the dotted form. If product_type is absent, remove returns null
                    // and putting null stores no product_type.id key.
                    if (jArray.getJSONObject(0).length() == 0 && input_data.has("search_fields")) {
                        input_data = input_data.getJSONObject("search_fields");
                    } else {
                        input_data = jArray.getJSONObject(0);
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
        try {
            JSONArray jArray = apiForm.getEntityInputArray();
            JSONObject input_data = jArray.getJSONObject(0);
            // A payload without product_type is treated as a single OID mapping and wrapped under
            // configure_oid for configureOIDToAttribute.
            if (!input_data.has("product_type")) {
                JSONObject temp = input_data;
                input_data = new JSONObject();
                input_data.put("configure_oid", temp);
            }
            if (apiForm.getEntityID() != null) {
                input_data.put("snmpInvTypeId", apiForm.getEntityID());
            }
            JSONObject jObj = configureOIDToAttribute(input_data);
            // The helper signals its outcome through a result or error message key. Output is
            // attached only when neither key is present.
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

    public void updateNetworkDeviceManufacturerInfo(SDPAPIForm apiForm) throws Exception {
        try {
            JSONArray jArray = apiForm.getEntityInputArray();
            JSONObject jObj = jArray.getJSONObject(0);
            // The id from the path overrides any id in the body before the update.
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

    public void getNetworkDeviceManufacturer(SDPAPIForm apiForm) throws Exception{
        try{
            JSONArray jArray = getNetworkDeviceManufacturer(apiForm.getEntityID(),apiForm);
            JSONObject toReturn = new JSONObject();
            JSONObject navJson = getPageNavigationJObj(apiForm.getListInfoJson(),jArray.length());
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
    public void readMIBFile(SDPAPIForm apiForm) throws Exception {
        // Declared outside the try so the catch can still name the MIB. It stays null if reading
        // the input failed.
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
            // List info is cleared so no page-navigation block is attached to a MIB browser
            // response.
            apiForm.setListInfoJson(null);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while reading the mib file");
            e.printStackTrace();
            String msg = e.getMessage();
            // The missing-import case is detected from the exception text and gets a message
            // naming the dependent MIB. Both values are HTML-encoded because they are shown in the
            // response.
            if (msg.contains("IMPORTS failed: Could not find the file")) { //No I18N
                apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.exception.loading.mib.dependentmib.upload", null, new ArrayList<>(Arrays.asList(IAMEncoder.encodeHTML(msg),IAMEncoder.encodeHTML(mibName)))));
            } else { 
                apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.exception.loading.mib", new Object[]{msg}));
            }
        }
    }
}
