/*
 * Supplies the service-desk side of the API framework's contract: persistence and cache access,
 * encryption, i18n lookups, request authorization, entity lookup for custom modules, and the value
 * conversions that user-defined fields need. Most methods hand off to platform utilities. The
 * shared state is the per-entity LRU cache, which stores and returns clones of EntityBeanObject
 * values, plus request-scoped stores. Those are the current APIRequest, whose transient values
 * carry the password salt and the set of description fields whose files could not be read, and the
 * APIContext and MDHThreadLocal maps. Pick-list UDF values arrive and leave as id/name JSON but
 * are stored as option text, so transformInputUDFPickListValue converts inbound values and
 * transformOutputUDFPickListValue outbound ones, each batching its lookups into queries on
 * UDF_PickListValues.
 */
package com.calvodex.servicedesk.v3api.impl;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.field.validator.CustomFieldValidator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.APIFieldCustomValidator;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIConstants;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Holds only fixed fields; request-scoped data lives in APIContext, the current APIRequest and
 * MDHThreadLocal, which several methods read or write.
 */
public class ApiImpl implements ApiInterface {

    private static final Logger LOGGER = Logger.getLogger(ApiImpl.class.getName());
    
    /**
     * Path token that, on a retired or license-expired helpdesk, still lets a portal owner run
     * write operations in authorizeOperation.
     */
    private static final String ENTITY_PORTAL = "portals";

    /**
     * Any exception from the module check is treated as the module being disabled.
     */
    public boolean isModuleEnabled(String module) {
        try {
            return ServiceDeskUtil.getInstance().isModuleEnabled(module);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isDevelopmentBuild() {
        return false;
    }

    /**
     * A credential object is returned only when AuthUtil reports a user credential; otherwise the
     * result is null.
     */
    public ApiCredential getApiCredential() {
        return AuthUtil.getUserCredential()!=null?new ApiCredentialImpl():null;
    }

    /**
     * The key is cast, so it must be a String; the cache segment is not passed on, while the table
     * list goes to CacheUtil with the value.
     */
    public void addToCache(Object key, Object value, String cacheSeg, List tables) throws Exception {
        CacheUtil.addToCache((String)key, value, tables);
    }

    /**
     * Only the key is used and it must be a String; the segment name plays no part in the lookup.
     */
    public Object getFromDOCache(Object key, String cacheSeg) {
        return CacheUtil.getFromCache((String)key);
    }

    /**
     * Looks up the entity's LRU cache by id and hands back a clone, not the cached instance;
     * entities without a cache key, misses and lookup errors all yield null, and errors are only
     * logged.
     */
    public Object getFromCache(Entity entity, Long id){
        EntityBeanObject cachedObj = null;
        String cacheKey = entity.getCacheKey();
        if (cacheKey != null) {
            try {
                EntityBeanObject cachedObject = (EntityBeanObject) CacheUtil.getFromLRUCache(cacheKey, id);
                cachedObj = cachedObject == null ? null : (EntityBeanObject) cachedObject.clone();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error while getting LRU cache of cache key : {0}", cacheKey);
            }
        }
        return cachedObj;
    }

    /**
     * Refreshes the LRU entry for one id after an operation: DELETE drops it, and any other
     * operation stores a clone of the bean with the entity's table list. A null bean or an entity
     * without a cache key changes nothing; DataAccessException from the cache is logged, while
     * other exceptions propagate to the caller.
     */
    @Override
    public void handleCache(Entity entity, Object cacheObj, Long id, EntityOperation operation) throws Exception {
        if (cacheObj == null) {
            return;
        }
        // The cache receives a clone, never the object the caller passed in.
        EntityBeanObject beanObj = (EntityBeanObject)(((EntityBeanObject)cacheObj).clone());
        String cacheKey = entity.getCacheKey();
        List<String> allTables = entity.getAllTables();
        if (cacheKey != null) {
            try {
                if (operation == EntityOperation.DELETE) {
                    CacheUtil.removeFromLRUCache(cacheKey, id);
                } else {
                    CacheUtil.addToLRUCache(cacheKey, id, beanObj, allTables);
                }
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "failed to populate the object in cache : ", e);
            }
        }
    }

    @Override
    public String decrypt(String encrypted) throws Exception {
        return CryptoUtil.decrypt(encrypted);
    }

    /**
     * Produces a salted hash: a fresh bcrypt salt with cost factor 12 is generated on each call,
     * and the algorithm is PBKDF2WithHmacSHA512 when FIPS mode is on and bcrypt otherwise.
     */
    public String encrypt(String object) throws Exception {
        String salt = BCrypt.gensalt(12);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The salt is stored on the current request under SALT, where later code in the same
        // request can read it; outside a request it is not kept anywhere.
        if(apiRequest != null) {
            apiRequest.setTransientValue("SALT",salt);
        }
        String algorithm = FIPSUtil.isFIPSModeEnabled() ? "PBKDF2WithHmacSHA512" : "bcrypt";
        return AuthUtil.getEncryptedPassword(object, salt, algorithm);
    }

    /**
     * Chooses the scheme per field. Dynamic (UDF) fields pass through untouched. Password fields
     * of orguser, user and technician, plus account_manager on MSP or SCP setups, get the salted
     * hash above. Every other field goes through CryptoUtil.encrypt.
     */
    public String encrypt(String valueToEncrypt, Field field) throws Exception {
        String entityName = field.getEntity().getName();
        //Handling only non udf passwords
        if (field.isDynamicField()) {
            return valueToEncrypt;
        }
        if(field.getFieldType() == FieldType.PASSWORD && (entityName.equals("orguser") || entityName.equals("user") || entityName.equals("technician") || (ServiceDeskUtil.isMSPOrSCP() && entityName.equals("account_manager")))) {
            return encrypt(valueToEncrypt);
        }
        return CryptoUtil.encrypt(valueToEncrypt);
    }

    /**
     * Dynamic fields are returned exactly as stored; every other field goes through
     * CryptoUtil.decrypt.
     */
    @Override
    public String decrypt(String encryptedValue, Field field) throws Exception {
        if (field.isDynamicField()) {
            return encryptedValue;
        }
        return CryptoUtil.decrypt(encryptedValue);
    }

    /**
     * DataAccessException from the bean lookup is rethrown unchanged; any other failure, including
     * a failed cast, is wrapped in one, so callers see a single exception type.
     */
    public ReadOnlyPersistence getCachedPersistence() throws Exception {
        try {
            return (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
        } catch (DataAccessException de) {
            throw de;
        } catch (Exception ex) {
            throw new DataAccessException(ex);
        }
    }

    /**
     * Returns a shared static instance rather than looking one up; the try mirrors
     * getCachedPersistence so any failure would surface as DataAccessException.
     */
    public Persistence getPersistence() throws Exception {
        try{
            return SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION;
        } catch (Exception ex){
            throw new DataAccessException(ex);
        } 
    }
    
    public ReadOnlyPersistence getReadOnlyPersistence() throws Exception
    {
        try{
            return SDPersistenceBeanUtil.READONLY_PERSISTENCE;
        } catch (Exception ex){
            throw new DataAccessException(ex);
        }
    }
    
    public DButilities getDBUtilitiesInstance(){
        return DBUtilitiesOP.getInstance();
    }

    @Override
    public String getI18nMsg(String i18NKey) {
        return SDPAPIUtil.getI18NString(i18NKey);
    }

    @Override
    public String getI18nMsg(String i18NKey, Object[] params) {
        return SDPAPIUtil.getI18NString(i18NKey,params);
    }

    /**
     * Answers with the system user's id from ServiceDeskUtil.
     */
    @Override
    public Long getMandatoryUserID() throws Exception{
        return ServiceDeskUtil.getInstance().getSystemUser();
    }

    public Object getDoubleObject(Object value) {
        return SDPAPIUtil.getDoubleObject(value);
    }

    public Object getDateOrDateTimeObject(Object value, Field field) throws Exception {
        return SDPAPIUtil.getDateOrDateTimeObject(value, field);
    }

    public JSONObject getDateTimeObject(Object value) throws Exception {
        return SDPAPIUtil.getDateTimeObject(value);
    }

    public Object getTimeDiffObject(Object value) {
        return SDPAPIUtil.getTimeDiffObject(value);
    }

    /**
     * Fields that reference the media entity never get a placeholder value; for others
     * PlaceHolderUtil fills one in. Any exception is printed and turned into null, so callers
     * cannot tell a failure from an absent value.
     */
    public Object getPlaceHolderReplaceValue(String toReplace, Field field, EntityOperation operation) throws Exception {
        try{
            if(field != null && field.getRefEntity() != null && field.getRefEntity().getName().equals("media")){
                return null;
            }
            return PlaceHolderUtil.autoFill(toReplace, field, operation);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
        return null;
    }

    public void addNotiticationJob( HashMap job) {
    }

    public DynamicField getDynamicField(Field udfHolder, EntityBeanObject udfBean) {
        return null;
    }

    public void deleteHTMLFile( Entity entity, Long id, Field field) throws Exception {
    }
    
    public String extractTextFromHTML(String htmlValue) throws Exception {
        htmlValue = HtmlParser.getInstance().getPlainTextFromHtml(htmlValue);
        return htmlValue;
    }
    
    /**
     * Reads the field's description from its attachment. The attachment id comes from the first
     * row of the field's table, so a table that is present must hold at least one row. The result
     * stays empty when the table is absent, the id is null, the content is empty or the file
     * cannot be read.
     */
    public String getDescriptionFromFile(DataObject dobj, Field field, String dfsModule, String suffix, Long id) throws Exception {
        String description = "";
        if(dobj.containsTable(field.getTableName())) {
            Iterator tmpItr = dobj.getRows(field.getTableName());
            Row tmpRow = (Row)tmpItr.next();
            Long attachID = (Long)tmpRow.get(field.getAttachmetColumnName());
            if (attachID != null) {
                try {
                    String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    if (content.length() > 0) {
                        description = content;
                    }
                } catch (IOException e) {
                    // An unreadable file is not raised as an error. Instead the field name is
                    // added to a set on the request under DESC_HTML_FILE_MISSING, created on first
                    // use, where later steps of the request can find it. Without an active request
                    // the miss is dropped.
                    APIRequest request = APIContext.getAPIRequest();
                    if (request != null) {
                        HashSet<String> missingDescFields = (HashSet<String>)request.getTransientValue("DESC_HTML_FILE_MISSING");
                        if(missingDescFields == null){
                            missingDescFields = new HashSet<>();
                        } 
                        missingDescFields.add(field.getName());
                        request.setTransientValue("DESC_HTML_FILE_MISSING", missingDescFields);
                    }
                }
            }
        }
        return description;
    }

    public Object getFileObject(Object value, Entity entity) {
        return null;
    }

    public String getHTMLContentFromFile(Entity entity, Long id, Field field) throws Exception {
        return null;
    }

    public void storeHTMLContentInFile( Entity entity, Long id, Field field, EntityBeanObject bean) throws Exception {
    }
    
    /**
     * The entity's handler is cast to DefaultEntityHandler, so any other handler type fails here
     * with a ClassCastException.
     */
    public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        Entity entity = udfHolder.getEntity();
        Map<String, Field> dynamicFields = ((DefaultEntityHandler) entity.getHandlerInstance()).getDynamicFields(udfHolder);
        return dynamicFields;
    }
    
    public boolean hasValueForOperation(String placeHolder, EntityOperation oper){
        return PlaceHolderUtil.hasValueForOperation(placeHolder, oper);
    }

    /**
     * Validates a UDF value before saving. URL fields must parse both as a URL and as a URI.
     * Selectable fields that are not references may only use option values that exist and are not
     * deleted. Values already stored are not checked again, so a record keeping an option that was
     * deleted since still passes.
     */
    @Override
    public void validateDynamicFieldValue(DynamicField dynamicField, Object value, Object currentValuesInDB) throws Exception {
        CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(dynamicField.getDisplayType());

        if (cusFieldType.equals(CustomModuleConstants.CustomFieldType.URL)) {
            try {
                URL url = new URL((String) value);
                url.toURI();
            } catch (Exception exception) {
                //validate if the url doesnt contain spaces will throw error
                LOGGER.log(Level.SEVERE, exception, () -> String.format("Invalid value given for url type field :%s", dynamicField.getName()));
                throw new SDPAPIException(4001, dynamicField.getName());
            }
        }
        // The category is the additional-field category name, used below to map the field's table
        // to its UDF table; fields without additional info have none.
        String category = null;
        JSONObject additionalInfo = dynamicField.getAdditionalInfo();
        if (additionalInfo != null) {
            JSONObject categoryObj = additionalInfo.getJSONObject("category");
            category = categoryObj.getString("name");
        }
        
        // Example: a multi-select submits ["A","B","C"] while the record already holds ["A"]. The
        // set left to check is {B, C}, so the query must count exactly 2 live options; if only B
        // exists the count is 1 and 4001 is thrown. Duplicate submitted values collapse in the set
        // and are checked once.
        if (cusFieldType.isSelectable() && dynamicField.getRefEntityName() == null) {
            Set<String> valueList = new HashSet<>();
            // Collections must arrive as a JSONArray of strings and single values as a String; any
            // other shape fails the cast.
            if (dynamicField.isCollection()) {
                JSONArray valArr = (JSONArray) value;
                for (int index = 0; index < valArr.length(); index++) {
                    valueList.add(valArr.getString(index));
                }
            } else {
                valueList.add((String) value);
            }
            // Removing stored values limits the check to newly chosen options. A stored collection
            // is reparsed from its JSON array text, and a single stored value is compared by its
            // string form.
            if (currentValuesInDB != null && currentValuesInDB != JSONObject.NULL) {
                if (dynamicField.isCollection()) {
                    JSONArray currentValuesArray = new JSONArray(currentValuesInDB.toString());
                    for (int index = 0; index < currentValuesArray.length(); index++) {
                        valueList.remove(currentValuesArray.getString(index));
                    }
                } else {
                    valueList.remove(currentValuesInDB.toString());
                }
            }
            // When every submitted value is already stored, no query runs at all.
            if (!valueList.isEmpty()) {
                Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFField(dynamicField);
                String optionTable = optionEntity.getIdentifierField().getTableName();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(optionTable));                
                // Counting rows is enough, since only the number of matching options is compared
                // below.
                selectQuery.addSelectColumn(Column.getColumn(optionTable, "PickListID").count());
                String tableName = dynamicField.getTableName();
                Field udfHolder = dynamicField.getUdfHolder();
                // Fields with a UDF template table keep their options under another table name.
                // With additional info, the name is swapped for the UDF table whose template table
                // equals the field's table, found through the category and the current request's
                // entity, so an active API request is needed here. Without additional info the UDF
                // module name is used. If no map entry matches, the field's own table name stays.
                if (udfHolder.getUdfTemplateTableName() != null) {
                    if (additionalInfo != null) {
                        Map<String,String> udfTableVsTemplateTableMap = AdditionalFieldUtil.getUDFTableVsTemplateTableMap(category, APIContext.getAPIRequest().entity.getName());
                        for (Map.Entry<String,String> entry : udfTableVsTemplateTableMap.entrySet()) {
                            if (tableName.equals(entry.getValue())) {
                                tableName=entry.getKey();
                                break;
                            }
                        }
                    } else {
                        tableName = udfHolder.getUdfModuleName();
                    }
                }
                // For request_maintenance the first character of the table name is dropped before
                // matching, e.g. a name "Xabc" becomes "abc".
                if (udfHolder.getEntity().getName().equals("request_maintenance")) {
                    tableName = tableName.substring(1);
                }
                Criteria criteria = new Criteria(Column.getColumn(optionTable, "TABLENAME"), tableName, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "COLUMNNAME"), dynamicField.getColumnName(), QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "VALUE"), valueList.toArray(), QueryConstants.IN, false));
                criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "IS_DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
                selectQuery.setCriteria(criteria);
                // Any missing, deleted or mismatched value lowers the count below the set size and
                // fails with 4001 naming the field.
                long size = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
                if (size != valueList.size()) {
                    throw new SDPAPIException(4001, dynamicField.getName());
                }
            }
        }
    }

    public FileObject getFileObject(Field field, Object value) throws Exception {
        return null;
    }

    @Override
    public String getDisplayValue(Field field, Object value) throws Exception {
        return SDPAPIUtil.getDisplayValue(field, value);
    }

    public String getContextSpecificSequenceName(String name) {
        return name;
    }

    /**
     * For double fields origValue must be non-null, since its text form is what gets validated;
     * other types get the formatted value back unchanged.
     */
    @Override
    public Object getFormattedValueForValidation(Field field, Object origValue, Object formattedValue) throws SDPAPIException {
        // Double fields are validated against their original text
        if (field.getType().equals("double")) {
            return origValue.toString();
        }
        return formattedValue;
    }

    public String longdateToString(long id, String format) {
        return DateTime.longdateToString(id, format);
    }

    /**
     * The message comes from the i18n key "apicodes." plus the code, e.g. 4001 looks up
     * "apicodes.4001".
     */
    @Override
    public String getMessageForErrorCode(int errorCode) {
        return SDPAPIUtil.getI18NString("apicodes."+errorCode);
    }

    /**
     * Entities whose pick-list UDFs the two transform methods below convert between id/name JSON
     * and stored option text.
     */
    private final List<String> entitiesForUdfPickListConv = Arrays.asList(new String[]{"change", "change_template", "project", "project_template", "worklog", "orguser", "user", "technician", "purchase_order"}); 
    private final List<String> entitiesForTextToId = Arrays.asList(new String[]{});
    
    /**
     * Rewrites pick-list UDF input in place so that each selectable, non-reference field holds
     * option text. A single-select given a name takes that name, one given only an id takes the
     * VALUE stored for that id, and a multi-select array is rebuilt element by element. Ids are
     * gathered during the key loop and resolved afterwards, with at most one query for
     * single-selects and one for multi-selects.
     */
    public void transformInputUDFPickListValue(Field udfHolder, JSONObject inputObj) throws Exception {
        if (entitiesForUdfPickListConv.contains(udfHolder.getEntity().getName())) {
            Map<Field, Long> fieldVsPickListId = new HashMap<Field, Long>();
            Map<Field, List<Long>> fieldVsMultiSelectIds = new HashMap<Field, List<Long>>();
            List<Long> fieldIds = new ArrayList<>();
            List<Long> multiFieldIds = new ArrayList<>();
            // getNames returns null for an empty object, so the empty array lets the loop run zero
            // times instead of failing.
            String[] keys = JSONObject.getNames(inputObj) == null ? new String[0] : JSONObject.getNames(inputObj);
            keyLoop:
            for (String key : keys) {
                // Null values are left in place and are never validated or converted.
                if (inputObj.isNull(key)) {
                    continue;
                }
                Object value = inputObj.get(key);
                DynamicField dynamicField = UDFValueHandler.getDynamicField(udfHolder, key);
                // A key that names no UDF of this holder is rejected with 4011.
                if (dynamicField == null) {
                    throw new SDPAPIException(4011, key);
                }
                if (dynamicField.isSelectable() && dynamicField.getRefEntity() == null) {
                    List<Long> pickListIds = new ArrayList<>();
                    JSONArray jsonArray;
                    // Multi-select and check-box values must already be arrays; any other
                    // selectable value is wrapped in a one-element array so both shapes go through
                    // the same loop.
                    if (dynamicField.getDisplayType().equals("MultiSelect") || dynamicField.getDisplayType().equals("CheckBox")) {
                        jsonArray = (JSONArray) value;
                    } else {
                        jsonArray = new JSONArray();
                        jsonArray.put(value);
                    }
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject jsonObject = null;
                        try {
                            ParameterRule parameterRule = new ParameterRule("input", null);
                            if (dynamicField.getRefEntity() != null){
                                parameterRule.setJSONTemplate(dynamicField.getRefEntityName()+"_unique");
                            }else {
                                parameterRule.setJSONTemplate("IDNameJson");
                            }
                            // Each element is reparsed from its text and checked against the JSON
                            // template; a template violation becomes 4001 for the key.
                            jsonObject = JSONTemplateRule.validateJSONObject(new JSONObject(jsonArray.get(index).toString()), parameterRule);
                        } catch (IAMSecurityException exception) {
                            throw new SDPAPIException(4001, key);
                        } catch (JSONException jsonException){
                            // An element that is not a JSON object leaves this key as given.
                            // Later keys are still converted and collected ids still resolved.
                            continue keyLoop;
                        }
                        // For Pick List and Radio only the first element matters, hence the
                        // breaks: a name replaces the input value at once, while a bare id is
                        // queued for lookup. For multi-select fields only id-only elements are
                        // queued here; named elements are handled in the second pass.
                        if (!jsonObject.isNull("name") && (dynamicField.getDisplayType().equals("Pick List") || dynamicField.getDisplayType().equals("Radio"))) {
                            inputObj.put(key, jsonObject.get("name"));
                            break;
                        } else if (jsonObject.isNull("name") && (dynamicField.getDisplayType().equals("Pick List") || dynamicField.getDisplayType().equals("Radio"))) {
                            fieldVsPickListId.put(dynamicField, jsonObject.getLong("id"));
                            fieldIds.add(dynamicField.getId());
                            break;
                        } else if (jsonObject.isNull("name")) {
                            pickListIds.add(jsonObject.getLong("id"));
                            multiFieldIds.add(dynamicField.getId());
                        }
                    }
                    // Every multi-select or check-box field is recorded, even with no queued ids,
                    // so the second pass also turns its name objects into plain names.
                    if (dynamicField.getDisplayType().equals("MultiSelect") || dynamicField.getDisplayType().equals("CheckBox")) {
                        fieldVsMultiSelectIds.put(dynamicField, pickListIds);
                    }
                }
            }
            // One query fetches rows matching any queued field id and any queued pick-list id.
            // Because the two IN lists are independent it can return extra combinations, so each
            // field's row is picked out again by its own id pair. A missing or failing lookup
            // raises 4001 for that field.
            if (!fieldVsPickListId.isEmpty()) {
                SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
                selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
                Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), fieldIds.toArray(), QueryConstants.IN);
                selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), fieldVsPickListId.values().toArray(), QueryConstants.IN)));
                DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
                for (Map.Entry<Field, Long> entry : fieldVsPickListId.entrySet()) {
                    Field field = entry.getKey();
                    Criteria filterCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), entry.getValue(), QueryConstants.EQUAL);
                    filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), ((DynamicField) entry.getKey()).getId(), QueryConstants.EQUAL));
                    Row row = null;
                    try {
                        row = dataObject.getRow("UDF_PickListValues", filterCriteria);
                        inputObj.put(field.getName(), row.get("VALUE"));
                    } catch (Exception exception) {
                        throw new SDPAPIException(4001, field.getName());
                    }
                }
            }
            // Example: a field sent as [{"id":5},{"name":"Red"}] becomes [the VALUE stored for
            // pick list 5, "Red"], keeping element order. The query runs only when some element
            // carried just an id; otherwise every element has a name and dataObject is never read.
            if (!fieldVsMultiSelectIds.isEmpty()) {
                List<Long> pickListIds = new ArrayList<>();
                fieldVsMultiSelectIds.forEach((k, v) -> pickListIds.addAll(v));
                DataObject dataObject = null;
                if (!pickListIds.isEmpty()) {
                    SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
                    selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
                    Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), multiFieldIds.toArray(), QueryConstants.IN);
                    criteria = criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), pickListIds.toArray(), QueryConstants.IN));
                    selectQuery.setCriteria(criteria);
                    dataObject = DataAccessUtil.getInstance().get(selectQuery);
                }
                for (Map.Entry<Field, List<Long>> entry : fieldVsMultiSelectIds.entrySet()) {
                    Field dynamicField = entry.getKey();
                    JSONArray convertedArray = new JSONArray();
                    JSONArray jsonArray = inputObj.getJSONArray(dynamicField.getName());
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject jsonObject = new JSONObject(jsonArray.get(index).toString());
                        if (!jsonObject.isNull("name")) {
                            convertedArray.put(jsonObject.get("name"));
                        } else {
                            Criteria filterCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), jsonObject.get("id"), QueryConstants.EQUAL);
                            filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), ((DynamicField) entry.getKey()).getId(), QueryConstants.EQUAL));
                            Row row = null;
                            try {
                                row = dataObject.getRow("UDF_PickListValues", filterCriteria);
                                convertedArray.put(row.get("VALUE"));
                            } catch (Exception exception) {
                                throw new SDPAPIException(4001, dynamicField.getName());
                            }
                        }
                    }
                    inputObj.put(dynamicField.getName(), convertedArray);
                }
            }
        }else if (entitiesForTextToId.contains(udfHolder.getEntity().getName())) {
            AdditionalFieldUtil.convertUdfOptionInputToIdNameJSON(udfHolder, inputObj);
        }
    }
    
    /**
     * Reverses the input conversion. Each non-null selectable UDF value, stored as option text, is
     * replaced by an id/name object, or by an array of them for multi-select and check-box fields,
     * using one query over all the values. Any exception, including a key with no matching dynamic
     * field, is logged and ends the conversion, so fields already rewritten keep their new form
     * and the rest stay as stored.
     */
    public void transformOutputUDFPickListValue(Field udfHolder, JSONObject udfHolderData) {
    	if (entitiesForUdfPickListConv.contains(udfHolder.getEntity().getName())) {
	        try {
	            Map<DynamicField, Set<String>> pickListValuesMap = new HashMap<DynamicField, Set<String>>();
	            String[] keys = JSONObject.getNames(udfHolderData) == null ? new String[0] : JSONObject.getNames(udfHolderData);
	            List<Long> fieldIds = new ArrayList<>();
	            List<Long> pickListFieldIds = new ArrayList<>();
	            for (String key : keys) {
	                DynamicField dynamicField = UDFValueHandler.getDynamicField(udfHolder, key);
	                // A single-select must hold a string and a multi-select an array of strings
	                // for getString and getJSONArray to succeed.
	                if (dynamicField.isSelectable() && !udfHolderData.isNull(key)) {
	                    Set<String> pickListValues = new HashSet<>();
	                    if (dynamicField.getDisplayType().equals("MultiSelect") || dynamicField.getDisplayType().equals("CheckBox")) {
	                        JSONArray jsonArray = udfHolderData.getJSONArray(key);
	                        for (int index = 0; index < jsonArray.length(); index++) {
	                            pickListValues.add(jsonArray.getString(index));
	                        }
	                    } else {
	                        pickListValues.add(udfHolderData.getString(key));
	                    }
	                    fieldIds.add(dynamicField.getId());
	                    pickListValuesMap.put(dynamicField, pickListValues);
	                    pickListFieldIds.add(dynamicField.getId());
	                }
	            }
	            if (!pickListValuesMap.isEmpty()) {
	                SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
	                selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
	                Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), fieldIds.toArray(), QueryConstants.IN);
	                List<String> pickListValues = new ArrayList<>();
	                pickListValuesMap.forEach((k, v) -> pickListValues.addAll(v));
	                criteria = criteria.or(Column.getColumn("UDF_PickListValues", "FIELD_ID"), pickListFieldIds.toArray(), QueryConstants.IN);
	                Criteria criteria2 = criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), pickListValues.toArray(), QueryConstants.IN));
	                selectQuery.setCriteria(criteria2);
	                DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
	                // Each field takes only rows carrying its own id and one of its own values. A
	                // single-select takes the row getRow finds, and a failed match ends the
	                // conversion through the catch below. A multi-select gets one object per
	                // matching row, so a stored value with no option row is left out of the output
	                // array.
	                for (Map.Entry<DynamicField, Set<String>> entry : pickListValuesMap.entrySet()) {
	                    DynamicField dynamicField = entry.getKey();
	                    Criteria filterCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), entry.getValue().toArray(), QueryConstants.IN);
	                    filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), entry.getKey().getId(), QueryConstants.EQUAL));
	                    if (!dynamicField.getDisplayType().equals("MultiSelect") && !dynamicField.getDisplayType().equals("CheckBox")) {
	                        Row row = dataObject.getRow("UDF_PickListValues", filterCriteria);
	                        JSONObject jsonObject = new JSONObject();
	                        jsonObject.put("id", row.get("PickListID"));
	                        jsonObject.put("name", row.get("VALUE"));
	                        udfHolderData.put(dynamicField.getName(), (Object) jsonObject);
	                    } else {
	                        Iterator<Row> iterator = dataObject.getRows("UDF_PickListValues", filterCriteria);
	                        JSONArray jsonArray = new JSONArray();
	                        while (iterator.hasNext()) {
	                            Row row = iterator.next();
	                            JSONObject jsonObject = new JSONObject();
	                            jsonObject.put("id", row.get("PickListID"));
	                            jsonObject.put("name", row.get("VALUE"));
	                            jsonArray.put(jsonObject);
	                        }
	                        udfHolderData.put(dynamicField.getName(), (Object) jsonArray);
	                    }
	                }
	            }
	        } catch (Exception exception) {
	            LOGGER.log(Level.SEVERE, "Error occurred in deconversion layer of udf pick list values", exception);
	        }
    	} 
    }

    /**
     * Blank or null names, and names with no module detail, give null; otherwise the entity is
     * built from the custom module's detail.
     */
    public Entity getEntityByName(String name) {
        if(name != null && !name.trim().isEmpty()){
            SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(name);
            return moduleDetail != null ? CustomModuleUtil.getDynamicEntityByModule(moduleDetail) : null;
        }
        return null;
    }

    /**
     * Everything after the first slash is taken as the module's plural API name: "/assets" gives
     * "assets" and "a/b/c" gives "b/c". A path with no slash is used whole, because indexOf
     * returns -1 and the substring starts at 0.
     */
    public Entity getEntityByPath(String path) {
        if(path != null && !path.trim().isEmpty()){
            String pathToken = path.substring(path.indexOf("/") + 1);
            SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetailByApiPluralName(pathToken);
            return moduleDetail != null ? CustomModuleUtil.getDynamicEntityByModule(moduleDetail) : null;
        }
        return null;
    }

    /**
     * The parent entity is not consulted; resolution goes by path alone.
     */
    public  Entity getDynamicEntity(String path, Entity parentEntity) {
        return getEntityByPath(path);
    }
    
    public Map<String, Constraint> getFieldConstraints(Field field) {
        return null;
    }
    
    /**
     * Failures are logged at FINE and give null, so callers must handle a missing portal name.
     */
    public String getCurrentPortalType(){
        String portal = null;
        try{
             portal = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
        }catch(Exception e){
            LOGGER.log(Level.FINE, "Cannot get Portal Type : ", e);
        }
        return portal;        
    }
    
    public String getSecurityFilterContext() throws Exception{
        return SecurityUtil.getContextPath(SecurityUtil.getCurrentRequest());
    }

    /**
     * Pairs an amount already in base currency with the base currency symbol from CurrencyUtil.
     */
    public JSONObject getCostFieldObject(Double valueInBaseCurrency) throws Exception {
        CurrencyUtil util = new CurrencyUtil();
        JSONObject costFieldObject = new JSONObject();
        costFieldObject.put("value", valueInBaseCurrency);
        costFieldObject.put("currency_symbol", util.getBaseCurrencySymbol());
        return costFieldObject;
    }

    /**
     * Returns the amount exactly as given.
     */
    public Double getCostFieldValueInBaseCurrency(Double valueInSecondaryCurrency, APIRequest request) throws Exception {
        return valueInSecondaryCurrency;
    }

    public JSONArray getAllowedValuesForDynamicField(Field udfField) throws Exception {
        return null;
    }

    /**
     * A supported name maps to the CustomFieldValidator constant spelled the same in upper case,
     * e.g. "abc" to ABC; unsupported names give null.
     */
    public APIFieldCustomValidator getCustomFieldValidatorInstance(String value) {
        if (CustomFieldValidator.isCustomValidationSupported(value)) {
            return CustomFieldValidator.valueOf(value.toUpperCase());
        }
        return null;
    }

    /**
     * Checks whether the request may run at all, throwing SDPAPIException with 4002 when it may
     * not. Demo builds allow only the entity and operation pairs that SDPAPIUtil permits. On a
     * retired or license-expired helpdesk, GET always passes. Any other operation passes only when
     * the thread-local IS_ORG_ADMIN_OPERATION_ENABLED flag is true, or when the path starts with
     * portals and MDHSettings reports a portal owner.
     */
    public void authorizeOperation(APIRequest apirequest) throws Exception {
        EntityOperation operation = apirequest.operation;
        Entity entity = apirequest.entity;
        if (SDDataManager.getInstance().isDemoBuild() && !SDPAPIUtil.isAPIAllowedInDemoSetup(entity,operation)) {
            throw new SDPAPIException("sdp.setup.orgdef.demoonline.jserror", 4002);
        }
        
        if (operation != EntityOperation.GET && MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
            // A missing flag counts as false, so only an explicit true enables the override.
            Boolean isOrgAdminOperationEnabled = (MDHThreadLocal.get().get("IS_ORG_ADMIN_OPERATION_ENABLED") == null) ? Boolean.FALSE : (Boolean) MDHThreadLocal.get().get("IS_ORG_ADMIN_OPERATION_ENABLED");
            if(isOrgAdminOperationEnabled || (ENTITY_PORTAL.equals(apirequest.firstTokenInPath) && MDHSettings.getInstance().isPortalOwner())){
                //allowed
            }else{
                throw new SDPAPIException("sdp.api.retiredportal", 4002);
            }
        }
    }

    /**
     * Picks the option entity named by the option_entity setting of the field's additional-field
     * category. Non-dynamic fields, fields without additional info and categories lacking the
     * setting fall back to the entity named option.
     */
    @Override
    public Entity getOptionEntityByUDFField(Field field) {
        if (field instanceof DynamicField && ((DynamicField) field).getAdditionalInfo() != null) {
            String entityName = ((DynamicField) field).getAdditionalInfo().getJSONObject("category").getString("name");
            String optionEntityName = (String) AdditionalFieldUtil.getConfig(entityName, "option_entity");
            if (optionEntityName!=null) {
                return Entity.getByName(optionEntityName);
            }
        }
        return Entity.getByName("option");
    }

    /**
     * Makes the same choice starting from a field id. Names that are found are memoised in the
     * APIContext thread-local map under a per-field key, e.g. field 42 uses
     * udf_field_42_option_entity. The option fallback is not memoised, so those fields repeat the
     * lookup on each call; errors are logged and also fall back to option.
     */
    public Entity getOptionEntityByUDFFieldId(Long fieldId) {
        try {
            Map threadLocal = APIContext.getThreadLocal();
            String threadLocalKey = "udf_field_"+fieldId+"_option_entity";
            if (threadLocal.containsKey(threadLocalKey)) {
                return Entity.getByName((String)threadLocal.get(threadLocalKey));
            }
            String category = AdditionalFieldUtil.getCategoryName(fieldId);
            if (category != null) {
                String optionEntityName = (String) AdditionalFieldUtil.getConfig(category, "option_entity");
                if (optionEntityName != null) {
                    threadLocal.put(threadLocalKey,optionEntityName);
                    return Entity.getByName(optionEntityName);
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, exception, () -> String.format("unexpected error occurred in getting option entity for field Id :%s", fieldId));
        }
        return Entity.getByName("option");
    }
    
    /**
     * Asks the module's additional-field category for the limit that applies to the field type.
     * Any failure, including a module whose detail is null, is logged and gives the default of 25.
     */
    public int getMaxOptionsAllowedToSelect(String entity, String fieldType) {
        SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(entity);
        try {
            AdditionalFieldAgent additionalFieldAgent = AdditionalFieldUtil.getCategoryInstance(sdModuleDetail.getCategoryName());
            return additionalFieldAgent.getMaxOptionsAllowedToSelect(CustomModuleConstants.CustomFieldType.getFieldType(fieldType));
        } catch(Exception exception) {
            LOGGER.log(Level.SEVERE,":::::::::::::::::: Error occurred while fetching category for "+entity+" :::::::::::::::::");
        }
        return 25;
    }

    /**
     * Inbound memory values must be JSON objects, which SDPAPIUtil validates before returning the
     * base value to store; null and JSON null give null.
     */
    public Long getMemoryValueToStore(Object value, Field field) throws Exception {
        if(value == null || value == JSONObject.NULL) {
           return null;
        }
        JSONObject obj = (JSONObject) value;
        return SDPAPIUtil.validateMemoryFieldAndGetBaseValue(obj,field);
    }

    // value is of type base_value (bytes in Long format)
    private final DecimalFormat format = new DecimalFormat("#.###");

    /**
     * Scales the stored byte count by 1024 while the next quotient is at least one, for at most
     * five steps, and takes the unit at that step from MEMORY_ALLOWED_UNITS; zero keeps unit B.
     * Example: 1536 divides once to 1.5, giving value "1.5" and the unit at index 1, and
     * 3221225472 divides three times to 3. Values print with at most three decimals, e.g. 1500
     * gives "1.465".
     */
    public JSONObject getMemoryFieldObject(Object value, Field field) throws Exception {
        if(value == null || value == JSONObject.NULL) {
            return null;
        }
        JSONObject obj = new JSONObject();
        Double result = CommonUtil.getLong(value).doubleValue();
        int unitCounter = 0;
        String unit = "";
        if(Math.floor(result) == 0){
            unit = "B";
        }else {
            while(Math.floor(result / 1024) != 0 && unitCounter != 5){
                result = result / 1024;
                unitCounter++;
            }
            unit = SDPAPIConstants.MEMORY_ALLOWED_UNITS.get(unitCounter);
        }
        obj.put("unit",unit);
        obj.put("value",format.format(result));
        obj.put("base_value",value.toString());
        obj.put("display_value",format.format(result) + " " + unit);
        return obj;
    }

    /**
     * Rechecks every memory field that holds a value in the new bean: SDPAPIUtil validates it, and
     * its base_value is overwritten with the base value returned. Fields left null are skipped.
     */
    public void checkAndUpdateCustomFields(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest, Entity entity) throws Exception {
        List<Field> fields = EntityFields.getMemoryFields(entity);
        for(Field f : fields){
            if(!newBean.isNull(f)){
               Long baseValue = SDPAPIUtil.validateMemoryFieldAndGetBaseValue(newBean.optJSONObject(f),f);
               newBean.optJSONObject(f).put("base_value",baseValue);
            }
        }
    }
}
