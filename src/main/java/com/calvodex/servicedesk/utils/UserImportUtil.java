/*
 * Turns imported user attributes into a payload for the user API, creates users through that API,
 * and reads or changes the user-defined (UDF) fields that payload carries. getJsonForUserApi
 * builds the payload and passes each UDF value through getProperValueForUDF. That method looks up
 * field metadata through getAttributeInfo and getAttributeProperties, and for pick lists it may
 * create missing options through addPickListValue and updateCIAttribute. addDynamicUser then
 * submits the finished payload. getAdditionalFieldsMeta and getOAuthFieldMapFromCache build
 * display and OAuth mapping metadata and keep it in CacheUtil. Several steps read or write
 * thread-local state held by MSPThreadLocal and MDHThreadLocal.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; the logger is its only field, so no state is shared between calls
 * apart from the caches and thread-locals it touches.
 */
public class UserImportUtil {

    private static final java.util.logging.Logger LOGGER = Logger.getLogger(UserImportUtil.class.getName());

    
    /**
     * Cuts the string to its first length characters; null or shorter strings come back unchanged,
     * e.g. ("abcdef", 4) gives "abcd".
     */
    public static String limitField(String field, int length) {
        if (field != null && field.length() > length) {
            field = field.substring(0, length);
        }
        return field;
    }

    /**
     * Truncates a string member in place; the member must be a string or absent, and for an absent
     * key opt gives null, which org.json put treats as a removal, so the key stays absent.
     */
    public static void limitField(JSONObject json, String fieldName, int length) {
        json.put(fieldName, limitField((String) json.opt(fieldName), length));
    }

    /**
     * Requires login_name and returns a new object, so putting and removing keys here does not
     * change defaultInputJson's key set; UDF values end up under "user_udf_fields", and domain and
     * department are sent as {"id": ...} objects.
     */
    public static JSONObject getJsonForUserApi(JSONObject defaultInputJson, JSONObject udfInputJson, String from) throws Exception {
        if (!defaultInputJson.has(UserDefaultField.LOGIN_NAME.fieldName())) {
            throw new Exception("login_name is required to add an user");
        }
        JSONObject userApiJson = new JSONObject();
        for(String key: defaultInputJson.keySet()){
            userApiJson.put(key, defaultInputJson.get(key));
        }
        // Falls back to the login name, e.g. login "jdoe" with no display name gives display_name
        // "jdoe"; this 150 cap applies before the login name itself is cut to 100 below.
        String displayName = (String) userApiJson.opt(UserDefaultField.DISPLAY_NAME.fieldName());
        if (displayName == null) {
            displayName = userApiJson.getString(UserDefaultField.LOGIN_NAME.fieldName());
        }
        displayName = limitField(displayName, 150);
        userApiJson.put(UserDefaultField.DISPLAY_NAME.fieldName(), displayName);
        if(userApiJson.opt(UserDefaultField.PASSWORD.fieldName())== null) {
            // Fills in the password from ServiceDeskUtil's getUserPassword only when the input has
            // none.
            userApiJson.put(UserDefaultField.PASSWORD.fieldName(), ServiceDeskUtil.getInstance().getUserPassword());
        }
        // Under the MSP license the account's id is stored under key "1" of the map held by
        // MSPThreadLocal before the domain lookup below runs.
        if(ServiceDeskUtil.getInstance().isMSPLicense()) {
            String accountName = userApiJson.getString("account");
            HashMap previousmap = MSPThreadLocal.get();
            if (accountName != null) {
                String accId = "" + MSPFactory.getAccountUtil().getMSPAccountId(accountName);
                previousmap.put("1", accId);
                MSPThreadLocal.set(previousmap);                   
            }
        }
        limitField(userApiJson, UserDefaultField.LOGIN_NAME.fieldName(), 100);

        // optString yields "" for a missing domain, so this block runs only for a non-empty domain
        // name, which is replaced by an object holding the id from getDomainId.
        if (!userApiJson.optString(UserDefaultField.DOMAIN.fieldName()).isEmpty()) {
            JSONObject domainJSON = new JSONObject();
            String domain = limitField(userApiJson.getString(UserDefaultField.DOMAIN.fieldName()), 100);
            domainJSON.put("id", CSVAssetUtil.getInstance().getDomainId(domain, Boolean.valueOf(true)));
            if(ServiceDeskUtil.getInstance().isMSPLicense()) {
               // The thread-local is cleared only on this path; when no domain is given, the
               // account id set above stays on the thread.
               MSPThreadLocal.remove(); 
            }
            userApiJson.put(UserDefaultField.DOMAIN.fieldName(), domainJSON);
        }

        JSONObject deptJSON = new JSONObject();
        // "None" marks an unresolved department; on the MSP-or-SCP "saml" path without the MSP
        // license no lookup runs, so it stays "None" and no department is sent.
        String departmentID = "None";
        try {
            // Both values are trimmed and capped at 100 and 250 characters, and a blank becomes
            // null before the department lookup.
            String department = limitField(userApiJson.optString(UserDefaultField.DEPARTMENT.fieldName(),"").trim(), 100);
            String site = limitField(userApiJson.optString(UserDefaultField.SITE.fieldName(),"").trim(), 250);
            department = department.isEmpty()?null:department;
            site = site.isEmpty()?null:site;
            if (ServiceDeskUtil.isMSPOrSCP() && "saml".equals(from)) {
                String account = userApiJson.optString(UserDefaultField.ACCOUNT.fieldName());
                if (account != null) {
                    // For "saml" input with no site, the account's default site is used, but only
                    // when the account name resolves to an id.
                    if (site == null) {
                        Long accId = MSPFactory.getAccountUtil().getMSPAccountId(account);
                        if (accId != null) {
                            site = ServiceDeskUtil.getInstance().getSiteName(MSPFactory.getAccountUtil().getDefaultSiteForAccount(accId));
                        }
                    }
                }
                if(ServiceDeskUtil.getInstance().isMSPLicense()){
                    departmentID = CSVUtil.getInstance().getDepartmentID(department, site, null, null, account, from);
                }
                else{
                    // Without the MSP license the account is sent as {"name": account}, or dropped
                    // when empty, and the department id is not looked up.
                    JSONObject accountJSON = new JSONObject();
                    if(account.isEmpty()){
                        userApiJson.remove(UserDefaultField.ACCOUNT.fieldName());
                    }else{
                        accountJSON.put("name", account.isEmpty()?null:account);
                        userApiJson.put(UserDefaultField.ACCOUNT.fieldName(), accountJSON);
                    }
                }
            } else {
                departmentID = CSVUtil.getInstance().getDepartmentID(department, site, null, null, null, from);
            }
        } finally {
            // The raw department and site strings are always removed here, and the account too
            // under the MSP license, so only the department object added below reaches the API.
            userApiJson.remove(UserDefaultField.DEPARTMENT.fieldName());
            userApiJson.remove(UserDefaultField.SITE.fieldName());
            if(ServiceDeskUtil.getInstance().isMSPLicense()) {
                userApiJson.remove(UserDefaultField.ACCOUNT.fieldName());
            }
        }
        if (!"None".equals(departmentID)) {
            deptJSON.put("id", departmentID);
            userApiJson.put(UserDefaultField.DEPARTMENT.fieldName(), deptJSON);
        }
        
        JSONObject udfJson = new JSONObject();
        // Each UDF value is converted on its own; a key that fails is logged and left out, so one
        // bad field does not stop the user from being built.
        for(String key:udfInputJson.keySet()){
            try {
                String value = getProperValueForUDF(key,udfInputJson.getString(key),from);
                udfJson.put(key, value);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while getting proper value for UDF", e);
            }
        }
        userApiJson.put("user_udf_fields", udfJson);
        return userApiJson;
    }
    
    /**
     * Adds the user as "orguser" under an MDH setup, otherwise as "user". If the first add fails,
     * the first error message is logged, the caller's "user_udf_fields" is removed and the add is
     * tried exactly once more. A second failure throws. On success the new id is read from the
     * result under the same entity name.
     */
    public static long addDynamicUser(JSONObject userApiJson) throws Exception{
        userApiJson.put("dataFrom","dynamicUser");
        String entityName = MDHSettings.getInstance().isMDHSetup() ? "orguser" : "user";
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entityName, null, EntityOperation.ADD, userApiJson, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
        if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
            JSONArray message = apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages");
            LOGGER.log(Level.INFO, "Exception occurred while adding dynamic User with udf: {0}", message);
            userApiJson.remove("user_udf_fields");
            apiRequest = SDPAPIUtil.invokeAPICall(entityName, null, EntityOperation.ADD, userApiJson, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
            if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
                message = apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages");
                LOGGER.log(Level.INFO, "Exception occurred while adding dynamic User without udf: {0}", message);
                throw new Exception("Exception occurred while adding dynamic User. So, User cannot be added");
            }
        }
        
        LOGGER.log(Level.INFO, "User is successfully created");
        return apiRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject(entityName).getLong("id");
    }

    /**
     * Trims the value and turns a blank into null, then adjusts it by the field type from
     * getAttributeInfo. Date-time and multi-line values throw for "saml" input. Digit-only date
     * values are converted by ADUtil and other date values are returned unchanged. Multi-line text
     * gets CRLF replaced by LF, e.g. "a\r\nb" becomes "a\nb". Pick-list values may add a new
     * option first.
     */
    public static String getProperValueForUDF(String key, String value, String from) throws Exception {
        JSONObject fieldInfoJson = getAttributeInfo(key);
        if (value != null) {
            value = value.trim();
            if("".equals(value)){
                value = null;
            }
        }
        String fieldType = fieldInfoJson.getString("fieldType");
        if("date-time".equals(fieldType)){
            if("saml".equals(from)){
                throw new Exception("date-time not supported in SAML");
            }
            if(value == null || !value.matches("\\d*")) {
                return value;
            }
            value = ADUtil.getInstance().convertToDateFormat(value);
        }
        // The option is added as a side effect and the value itself is returned unchanged.
        if("pick-list".equals(fieldType)){
            addPickListValue(value, fieldInfoJson.optLong("id"), fieldInfoJson);
        }
        if("multi-line".equals(fieldType) && value != null){
            if("saml".equals(from)){
                throw new Exception("multi-line is not supported in SAML");
            }
            value = value.replace("\r\n", "\n");
        }
        return value;
    }

    /**
     * Reads the existing options from the String[] that getAttributeProperties stores under
     * "values"; a non-null value not among them is handed to updateCIAttribute as addPick. Because
     * addPick is split on commas, "red,blue" creates the two options "red" and "blue". Failures
     * are only logged, so the caller still returns the value.
     */
    public static void addPickListValue(String value, Long attributeId, JSONObject fieldInfoJson) {
        try {
            ArrayList<String> pickListValues = new ArrayList(Arrays.asList((String[]) fieldInfoJson.get("values")));
            if (!pickListValues.contains(value) && value != null) {
                HashMap<String, String> map = new HashMap();
                map.put("templateId", String.valueOf(fieldInfoJson.get("templateId")));
                map.put("attributeId", String.valueOf(attributeId));
                map.put("attName", String.valueOf(fieldInfoJson.get("fieldName")));
                map.put("attDefaultValue", String.valueOf(fieldInfoJson.get("defaultValue")));
                map.put("fieldType", String.valueOf(fieldInfoJson.get("fieldType")));
                map.put("encryptValue", String.valueOf(fieldInfoJson.get("encryptValue")));
                map.put("addPick", value);
                Long uid = updateCIAttribute(map);
                if(uid == -1){
                    LOGGER.log(Level.INFO, "Failed while updating the picklist");
                }
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while handling picklist field", e);
        }
    }
    
    /**
     * Pairs element 0 (field names) with element 1 (aliases) by index, e.g. [udf_a] and ["Alias
     * A"] give {udf_a: "Alias A"}; a null or empty field vector gives an empty map.
     */
    public static Map<String, String> getUdfAliasMap() throws Exception {
        Vector userCustomModuleFields = ServiceDeskUtil.getInstance().getUserCustomModuleFields();
        Vector<String> fieldVector = (Vector)userCustomModuleFields.get(0);
        Vector<String> aliasVector = (Vector)userCustomModuleFields.get(1);
        Map<String, String> map = new HashMap<>();
        if (fieldVector != null && fieldVector.size() > 0) {
            for (int i = 0; i < fieldVector.size(); i++) {
                map.put(fieldVector.get(i), aliasVector.get(i));
            }
        }
        return map;
    }
    
    /**
     * Finds the ColumnAliases row whose API_NAME equals key in the "UserAdditionalFields" UDF data
     * object; returns null when that object is empty or no row matches.
     */
    public static Long getAttributeId(String key) throws Exception{
        Long attributeId = null;
        DataObject dObject = ServiceDeskUtil.getInstance().getUDFDO("UserAdditionalFields");
        if(dObject!=null && !dObject.isEmpty()){
            Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), key, QueryConstants.EQUAL);
            Row row = dObject.getRow("ColumnAliases", crit);
            if(row!=null){
                attributeId = (Long) row.get("COLUMNALIASESID");
            }
        }
        return attributeId;
    }
    
    /**
     * Same lookup as getAttributeId but returns FIELD_TYPE, or null when there is no match.
     */
    public static String getFieldType(String key) throws Exception{
        String fieldType = null;
        DataObject dObject = ServiceDeskUtil.getInstance().getUDFDO("UserAdditionalFields");
        if(dObject!=null && !dObject.isEmpty()){
            Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), key, QueryConstants.EQUAL);
            Row row = dObject.getRow("ColumnAliases", crit);
            if(row!=null){
                fieldType = (String) row.get("FIELD_TYPE");
            }
        }
        return fieldType;
    }
    
    /**
     * Uses "orguser" under an MDH setup, otherwise "user"; any failure is logged and null is
     * returned instead of thrown.
     */
    public static JSONObject getAttributeInfo(String attribute) throws Exception{
        Entity entity = Entity.getByName(MDHSettings.getInstance().isMDHSetup() ? "orguser" : "user");
        JSONObject fieldAttributeJson = null;
        try {
            fieldAttributeJson = getAttributeProperties(attribute, entity);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error obtained while getting the picklist values", ex);
        }
        return fieldAttributeJson;
    }
    
    /**
     * Updates the UDF field's definition first and touches options only if that update succeeds.
     * For pick lists it then bulk-adds the comma-split addPick names and bulk-deletes the
     * removePick names. Additions run before deletions, and a failed addition returns before any
     * deletion. Returns the field id on success, and -1 on any failed call or exception.
     */
    public static Long updateCIAttribute(HashMap<String, String> props){
        Long fieldId = Long.valueOf(props.get("attributeId"));
        String templateId = props.get("templateId");
        String fieldName = props.get("attName");
        String description = props.get("attDescription");
        String defaultValue = props.get("attDefaultValue");
        String isPii = props.get("isPii");
        JSONArray pickListItems = new JSONArray();
        ArrayList delerePickListItems = new ArrayList();
        JSONObject inputData2 = new JSONObject();
        try {

            if ("pick-list".equals(props.get("fieldType"))) {
                String list = props.get("addPick");
                if (list != null && list != "") {
                    // Empty segments are skipped, e.g. "a,,b" adds options "a" and "b" only.
                    String[] items = list.split(",");

                    for(int index = 0; index < items.length; ++index) {
                        if (items[index] != null && !"".equals(items[index])) {
                            JSONObject jObj = new JSONObject();
                            jObj.put("name", items[index]);
                            pickListItems.put(jObj);
                        }
                    }
                }

                list = props.get("removePick");
                if (list != null && list != "") {
                    String[] items = list.split(",");

                    for(int index = 0; index < items.length; ++index) {
                        if (items[index] != null && !"".equals(items[index])) {
                            delerePickListItems.add(items[index]);
                        }
                    }

                    // Names are turned into PickListID values before any API call; a name with no
                    // stored option is dropped.
                    delerePickListItems = getPickListOptionIDs(delerePickListItems, fieldId);
                }
            }

            // The string "null" counts as no default, since callers build these props with
            // String.valueOf.
            if(defaultValue!=null && !"null".equals(defaultValue)) {
                inputData2.put("default_value", defaultValue);
            }
            inputData2.put("display_name", fieldName);
            // is_pii is sent only when given; Boolean.parseBoolean turns anything except "true"
            // (any case) into false.
            if(isPii!=null && isPii != JSONObject.NULL) {
                inputData2.put("is_pii", Boolean.parseBoolean(isPii));
            }
            inputData2.put("description", description);
            APIRequest apiRequest = null;
            Long techID = CustomModuleUtil.getEntityID("technician");
            // Sets the "user_add" flag outside MDH when the template is not the technician entity,
            // or under MDH when the current user has the SDOrgAdmin role.
            if ((!MDHSettings.getInstance().isMDHSetup() && !templateId.equals(techID.toString())) || (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))) {
                MDHThreadLocal.setAdditionalInfo("user_add", "true");
            }
            Boolean skipAuthorization = false;
            // Only an "isSchedule" entry equal to "true" on the current thread makes the update
            // and the option additions skip authorization.
            Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
            if(isSchedule != null && "true".equals(isSchedule)) {
                skipAuthorization = true;
            }
            apiRequest = SDPAPIUtil.invokeAPICall("udf_field", fieldId, EntityOperation.UPDATE, inputData2, null, null, null, skipAuthorization, false, false, null, true, null, false);

            if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                if ("pick-list".equals(props.get("fieldType"))) {
                    if (pickListItems.length() > 0) {
                        String urlPath = "/udf_fields/" + fieldId + "/options";
                        apiRequest = SDPAPIUtil.invokeBulkAddAPI("option", urlPath, pickListItems, MDHThreadLocal.getUserId(), skipAuthorization, false, false, false, null, false, Boolean.FALSE);
                        if (!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                            LOGGER.log(Level.INFO, "Allowed values additional failed for pick list");
                            return -1L;
                        }

                        LOGGER.log(Level.INFO, "Allowed values has been added successfully for pick list");
                    }

                    if (delerePickListItems.size() > 0) {
                        String urlPath = "/udf_fields/" + fieldId + "/options";
                        Long[] ids = new Long[delerePickListItems.size()];
                        int index = 0;

                        for(Object itr : delerePickListItems) {
                            // The list holds PickListID values from getPickListOptionIDs, which
                            // are converted to Long through their string form.
                            ids[index++] = Long.valueOf(itr.toString());
                        }
                        apiRequest = SDPAPIUtil.invokeBulkDelete("option", ids, urlPath, MDHThreadLocal.getUserId(), false, false, false, null, Boolean.FALSE);
                        if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                            LOGGER.log(Level.INFO, "Allowed values has been deleted successfully for pick list");
                        } else {
                            LOGGER.log(Level.INFO, "Allowed values deletion has failed for pick list");
                            return -1L;
                        }
                    }
                }
            } else {
                return -1L;
            }

            return fieldId;
            
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception when updating attribute " + fieldId + " for CI Type " + templateId, e);
            fieldId = -1L;
        }
        return fieldId;
    }
    
    /**
     * Runs one query for options of this field whose VALUE is in the given names and returns their
     * PickListID values; names with no row are absent, so the result can be shorter than the
     * input.
     */
    public static ArrayList getPickListOptionIDs(ArrayList options, Long fieldID) throws Exception {
        ArrayList toReturnList = new ArrayList();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
        sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "FIELD_ID"));
        sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID"));
        sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));
        Criteria cri = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), fieldID, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), options.toArray(), QueryConstants.IN));
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj != null && dObj.containsTable("UDF_PickListValues")) {
            Iterator itr = dObj.getRows("UDF_PickListValues");

            while(itr.hasNext()) {
                Row row = (Row)itr.next();
                toReturnList.add(row.get("PickListID"));
            }
        }
        return toReturnList;
    }
    
    /**
     * Maps display types to API types: "Single Line", "Multi Line" and "Pick List" become
     * single-line, multi-line and pick-list with data type String, "Numeric" becomes
     * numeric/Number, and "Date/Time" becomes date-time/DateTime. Any other display type is kept
     * as is with a null data type. The attribute must name a dynamic field of the entity.
     */
    public static JSONObject getAttributeProperties(String attribute, Entity entity) throws Exception{
        JSONObject jsonObject = new JSONObject();
        DynamicField field = (DynamicField)EntityFields.getFieldByName(entity, attribute);
        String fieldType = field.getDisplayType();
        String dataType = null;
        Long attributeId = field.getId();
        Long entityId = CustomModuleUtil.getEntityID(entity.getName());
        if (fieldType != null && ("Single Line".equals(fieldType) || "Multi Line".equals(fieldType) || "Pick List".equals(fieldType))) {
            dataType = "String";
            if ("Single Line".equals(fieldType)) {
                fieldType = "single-line";
            } else if ("Multi Line".equals(fieldType)) {
                fieldType = "multi-line";
            } else if ("Pick List".equals(fieldType)) {
                fieldType = "pick-list";
            }
        } else if (fieldType != null && "Numeric".equals(fieldType)) {
            dataType = "Number";
            fieldType = "numeric";
        } else if (fieldType != null && "Date/Time".equals(fieldType)) {
            dataType = "DateTime";
            fieldType = "date-time";
        }
        jsonObject.put("fieldName", field.getDisplayKey());
        jsonObject.put("description", field.getDescription());
        jsonObject.put("ciTypeId", 4);
        jsonObject.put("fieldType", fieldType);
        jsonObject.put("dataType", dataType);
        String[] pickListValues;
        // Options are loaded only for published pick lists; otherwise "values" is empty, so
        // addPickListValue sees any non-null value as a new option.
        if (field.getDisplayType().equals("Pick List") && "published".equals(field.getStatus())) {
            JSONArray pickListValuesJSONArray = getAllowedValuesForPL(field.getName(), entityId);
            pickListValues = new String[pickListValuesJSONArray.length()];

            for(int i = 0; i < pickListValuesJSONArray.length(); ++i) {
                JSONObject item = (JSONObject)pickListValuesJSONArray.get(i);
                pickListValues[i] = (String)item.get("name");
            }

            jsonObject.put("values", pickListValues);
        } else {
            pickListValues = new String[0];
            jsonObject.put("values", pickListValues);
        }

        String defaultValue = (String)field.getDefaultValue();
        // A missing default is stored as JSONObject.NULL; addPickListValue turns it into "null"
        // via String.valueOf, which updateCIAttribute then ignores.
        jsonObject.put("defaultValue", field.getDefaultValue() == null ? JSONObject.NULL : defaultValue);
        jsonObject.put("encryptValue", field.isEncrypted());
        jsonObject.put("isPii", field.isPIIField());
        // templateId carries the entity id, which getAllowedValuesForPL and updateCIAttribute's
        // technician check compare against.
        jsonObject.put("templateId", entityId);
        jsonObject.put("id", attributeId);
        return jsonObject;
    }
    
    /**
     * Picks the entity and its UDF holder field by comparing templateID with the ids of orguser,
     * user, technician and, only for MSP or SCP, Account. The holder defaults to
     * "user_udf_fields". It then pages through the field's non-deleted options, 100 per request,
     * and collects every returned option object.
     */
    public static JSONArray getAllowedValuesForPL(String name, Long templateID) throws Exception {
        Long orgUserID = CustomModuleUtil.getEntityID("orguser");
        Long userID = CustomModuleUtil.getEntityID("user");
        Long techID = CustomModuleUtil.getEntityID("technician");
        String holderName = "user_udf_fields";
        String entityName = "";
        if (orgUserID.equals(templateID)) {
            entityName = "orguser";
        } else if (userID.equals(templateID)) {
            entityName = "user";
        } else if (techID.equals(templateID)) {
            entityName = "technician";
            holderName = "technician_udf_fields";
        } else if (ServiceDeskUtil.getInstance().isMSPOrSCP() && CustomModuleUtil.getEntityID("Account").equals(templateID)) {
            entityName = "account";
            holderName = "accountudf_fields";
        }

        JSONArray valueArray = new JSONArray();
        int row_count = 100;
        int start_index = 0;
        JSONObject jObj = new JSONObject();
        jObj.put("row_count", row_count);
        // The first request starts at 1; after each page start_index grows by 100 from 0, so later
        // requests use 100, 200 and so on.
        jObj.put("start_index", 1);
        jObj.put("search_criteria", (new JSONObject()).put("field", "deleted").put("condition", "is").put("value", false));

        while(true) {
            DynamicField field = UDFValueHandler.getDynamicField(EntityFields.getFieldByName(Entity.getByName(entityName), holderName), name);
            String reqPath = "/udf_fields/" + field.getId() + "/options";
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("option", jObj, reqPath, null, false, false);
            JSONObject pickJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
            // A failed call adds no options, but the loop still reads list_info from the result to
            // decide whether to go on.
            if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                JSONArray jArray = pickJSON.getJSONArray("options");
                for(int index = 0; index < jArray.length(); ++index) {
                    JSONObject option = jArray.getJSONObject(index);
                    valueArray.put(option);
                }
            }

            // Paging stops only when list_info reports no more rows.
            if (!pickJSON.getJSONObject("list_info").getBoolean("has_more_rows")) {
                return valueArray;
            }

            start_index += 100;
            jObj.put("start_index", start_index);
        }
    }
    
    /**
     * Builds the metadata once and caches it under "UDF_META", registered against the
     * ColumnAliases table. default_fields covers every UserDefaultField except PASSWORD and
     * ACCOUNT, and skipped fields use no display_index, so the indexes stay consecutive.
     * user_defined_fields maps each UDF name to its alias. Date-time and multi-line UDFs are left
     * out, as are UDFs whose type lookup throws.
     */
    public static JSONObject getAdditionalFieldsMeta() throws Exception{
        JSONObject meta = (JSONObject) CacheUtil.getFromCache("UDF_META");
        if(meta == null){
            meta = new JSONObject();
            JSONObject defaultFields = new JSONObject();
            int i = 0;
            for(UserDefaultField field: UserDefaultField.values()){
                if(field.equals(UserDefaultField.PASSWORD)){
                    continue;
                }
                if(field.equals(UserDefaultField.ACCOUNT)){
                    continue;
                }
                JSONObject fieldData = new JSONObject();
                fieldData.put("display_key", field.displayKey());
                fieldData.put("display_index", i++);
                defaultFields.put(field.fieldName(), fieldData);
            }
            meta.put("default_fields", defaultFields);
            
            JSONObject udfJson = new JSONObject();
            Map<String, String> udfAliasMap = getUdfAliasMap();
            for(String fieldName: udfAliasMap.keySet()){
                try{
                    String fieldType = getFieldType(fieldName);
                    if(CustomModuleConstants.CustomFieldType.DATE_TIME.getFieldName().equals(fieldType) || CustomModuleConstants.CustomFieldType.MULTI_LINE.getFieldName().equals(fieldType)){
                        continue;
                    }
                }catch(Exception e){
                    LOGGER.log(Level.SEVERE,"Exception occurred while getting udf",e);
                    continue;
                }
                JSONObject fieldData = new JSONObject();
                fieldData.put("display_name", udfAliasMap.get(fieldName));
                udfJson.put(fieldName,fieldData);
            }
            meta.put("user_defined_fields", udfJson);
            
            CacheUtil.addToCache("UDF_META", meta, Arrays.asList(new String[]{"ColumnAliases"}));
        }
        return meta;
    }
    
    /**
     * Expects "section.field", e.g. "user_defined_fields.udf_a" gives that field's alias and
     * "default_fields.x" gives the localized display_key. An unknown field gives the part after
     * the dot, and null or empty names are returned unchanged.
     */
    public static String getUdfDisplayName(String fieldName) throws Exception{
        if(fieldName == null || fieldName.isEmpty()){
            return fieldName;
        }
        JSONObject udfMeta = getAdditionalFieldsMeta();
        String[] splits = fieldName.split("\\.");
        JSONObject fieldJson = udfMeta.getJSONObject(splits[0]).optJSONObject(splits[1], new JSONObject());
        return fieldJson.has("display_name")?fieldJson.getString("display_name"):fieldJson.has("display_key")?SDPAPIUtil.getI18NString(fieldJson.getString("display_key")):splits[1];
    }
    
    /**
     * Caches each provider's mapping under its provider id, registered against the OAuthFieldMap
     * table. Each row becomes SDFIELDNAME → {id, value: OAUTHFIELDNAME, import}. Rows naming a
     * "udf_" field that no longer exists in the alias map are skipped, and for a repeated
     * SDFIELDNAME the later row wins.
     */
    public static JSONObject getOAuthFieldMapFromCache(Long providerId) throws Exception {
        JSONObject finalJson = (JSONObject) CacheUtil.getFromCache("OAUTH_FIELD_MAP_ENTRIES", providerId);
        if (finalJson == null) {
            try {
                finalJson = new JSONObject();
                Set<String> udfFieldNames = getUdfAliasMap().keySet();
                Criteria idpIdCriteria = new Criteria(Column.getColumn("OAuthFieldMap", "OAUTHPROVIDER"), providerId, QueryConstants.EQUAL);
                DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("OAuthFieldMap", idpIdCriteria);
                Iterator iterator = dataObject.getRows("OAuthFieldMap");
                while (iterator.hasNext()) {
                    Row fieldRow = (Row) iterator.next();
                    String fieldName = fieldRow.getString("SDFIELDNAME");
                    if(fieldName.startsWith("udf_") && !udfFieldNames.contains(fieldName)){
                        continue;
                    }
                    JSONObject fieldJson = new JSONObject();
                    fieldJson.put("id", fieldRow.getLong("ID"));
                    fieldJson.put("value", fieldRow.getString("OAUTHFIELDNAME"));
                    fieldJson.put("import", fieldRow.getBoolean("IMPORT"));
                    finalJson.put(fieldName, fieldJson);
                }
                CacheUtil.addToCache("OAUTH_FIELD_MAP_ENTRIES", providerId, finalJson, Collections.singletonList("OAuthFieldMap"));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while getting oauthfieldmap from cache", e);
                throw e;
            }
        }
        return finalJson;
    }
}
