/*
 * Describes one internal API call that a workflow action can run in-process, and carries its
 * outcome back. A builder, specialised for bulk, list or single-record (CRUD) calls, fills a
 * scratch InternalAPICallDetail. It does so through chained setters, static factories, or a URL
 * parsed into entity, record id, navigation and convenience operation. build() copies those fields
 * into a fresh detail, fills in a user id and checks that the combination is consistent.
 * buildAndInvoke hands that detail to InternalAPICallActionDispatcher, and addAPIResult stores the
 * outcome as an InternalAPICallResult that reads status, JSON and data from the APIRequest.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import java.util.HashMap;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are made only through the builders below. The no-argument constructor gives each
 * builder a scratch detail to mutate, and build copies it into a separate, validated one.
 */
public class InternalAPICallDetail {
	private boolean isGetListOperation = false;
	private boolean isBulkOperation = false;
	/**
	 * Both skip flags start true, so authorization and security validation are skipped unless a
	 * builder turns them off. Turning security validation off makes apiURL mandatory at build
	 * time.
	 */
	private boolean skipAuthorization = true;
    private boolean skipSecurityValidation = true;
    private Entity entity;
    /**
     * entityID serves single-record calls and entityIDs serves bulk calls; build checks only one
     * of them, depending on isBulkOperation.
     */
    private Long entityID;
    private Long[] entityIDs;
    private EntityOperation entityOperation;
    /**
     * Typed as Object so any payload can be passed, but GetListAPICallBuilder.setListInfo casts it
     * to JSONObject.
     */
    private Object inputJSONObject;
    private NavigationInfo navInfo;
    /**
     * Set from a parsed URL or explicitly. A non-null convenience operation waives the id and
     * input checks in build.
     */
    private String convenienceOperation;
    private String convenienceOperationParam;
    
    private boolean skipBasicValidation = false;
    private boolean fromClient = false;
    
    /**
     * When this is left null, the constructor falls back to the current user, then the system
     * user.
     */
    private Long userId;
    
    private boolean trackKeys = false;
    
    /**
     * Raw map kept by reference from setTransientObj. setEntityInternalEvent keeps a
     * WorkFlowTransientObject in it under the key WORKFLOW_TRANSIENT_OBJECT.
     */
    private HashMap transientObj;
    
    private boolean isImport = false;
    
    /**
     * These three list fields are allowed only when isGetListOperation is true; build rejects them
     * otherwise.
     */
    private JSONObject searchRule;
    private JSONArray fieldsReq;
    private JSONObject listInfo;
    
    private String apiURL;
    
    public boolean isGetListOperation() { return isGetListOperation; }

    public boolean isBulkOperation() { return isBulkOperation; }

    public JSONObject getSearchRule() { return searchRule; }

    public JSONArray getFieldsReq() { return fieldsReq; }

    public JSONObject getListInfo() { return listInfo; }

    public boolean isSkipAuthorization() { return skipAuthorization; }

    public boolean isSkipSecurityValidation() { return skipSecurityValidation; }

    public Entity getEntity() { return entity; }

    public Long getEntityID() { return entityID; }

    public Long[] getEntityIDs() { return entityIDs; }

    public EntityOperation getEntityOperation() { return entityOperation; }

    public Object getInputJSONObject() { return inputJSONObject; }

    public NavigationInfo getNavInfo() { return navInfo; }

    public String getConvenienceOperation() { return convenienceOperation; }

    public String getConvenienceOperationParam() { return convenienceOperationParam; }

    public boolean isSkipBasicValidation() { return skipBasicValidation; }

    public boolean getFromClient() { return fromClient; }

    public Long getUserId() { return userId; }

    public boolean getTrackKeys() { return trackKeys; }

    public HashMap getTransientObj() { return transientObj; }
    
    public boolean getIsImport() { return isImport; }

    public String getAPIURL() {
        return apiURL;
    }

    private InternalAPICallDetail() {}

    /**
     * Copies every field from the builder's scratch detail by reference. Arrays, JSON objects and
     * the transient map therefore stay shared between builder and built detail, so edits inside
     * those objects show up in both. skipValidation is true only for clone, which must be able to
     * copy an incomplete builder.
     */
    private InternalAPICallDetail(InternalAPICallBuilder apiBuilder, boolean skipValidation) {
        isGetListOperation = apiBuilder.apiDetail.isGetListOperation;
        isBulkOperation = apiBuilder.apiDetail.isBulkOperation;
        skipSecurityValidation = apiBuilder.apiDetail.skipSecurityValidation;
        skipAuthorization = apiBuilder.apiDetail.skipAuthorization;
        entity = apiBuilder.apiDetail.entity;
        entityID = apiBuilder.apiDetail.entityID;
        entityIDs = apiBuilder.apiDetail.entityIDs;
        entityOperation = apiBuilder.apiDetail.entityOperation;
        inputJSONObject = apiBuilder.apiDetail.inputJSONObject;
        navInfo = apiBuilder.apiDetail.navInfo;
        convenienceOperation = apiBuilder.apiDetail.convenienceOperation;
        convenienceOperationParam = apiBuilder.apiDetail.convenienceOperationParam;
        skipBasicValidation = apiBuilder.apiDetail.skipBasicValidation;
        fromClient = apiBuilder.apiDetail.fromClient;
        userId = apiBuilder.apiDetail.userId;
        // Fallback order for the acting user: the explicit id, then the current user from
        // ServiceDeskUtil, then its system user. Failures are printed and swallowed, so userId can
        // still end up null.
        if(userId == null){
            try {
                userId = ServiceDeskUtil.getInstance().getUserId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(userId == null){
                try {
                    userId = ServiceDeskUtil.getInstance().getSystemUser();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        trackKeys = apiBuilder.apiDetail.trackKeys;
        transientObj = apiBuilder.apiDetail.transientObj;
        isImport = apiBuilder.apiDetail.isImport;
        searchRule = apiBuilder.apiDetail.searchRule;
        fieldsReq = apiBuilder.apiDetail.fieldsReq;
        listInfo = apiBuilder.apiDetail.listInfo;
        apiURL = apiBuilder.apiDetail.apiURL;

        // Checks run in this order and stop at the first rule that fails, each throwing
        // WorkFlowException.
        if(!skipValidation) {
            if (entityOperation == null) {
                throw new WorkFlowException("Entity Operation not set");
            }
            if (entity == null) {
                throw new WorkFlowException("Entity is mandatory");
            }
            // Security validation needs the URL, so setSkipSecurityValidation(false) fails here
            // unless setAPIURL or a URL-based constructor supplied one.
            if(!skipSecurityValidation && apiURL == null){
            	throw new WorkFlowException("apiURL is mandatory for Security validation");
            }
            // A list call must use GET, which is why every GetListAPICallBuilder factory sets GET.
            if(this.isGetListOperation){
                if(entityOperation != EntityOperation.GET){
                    throw new WorkFlowException("Wrong Entity Operation is set for GET LIST operation");
                }
            } else{
                if(searchRule != null || fieldsReq != null || listInfo != null){
                    throw new WorkFlowException("SearchRule, FieldsRequired, ListInfo are supported only for GET LIST operation");
                }

                // Bulk calls need an id array unless a convenience operation is named, whatever
                // the operation. For example, a bulk DELETE with entityIDs {5, 6} passes, while
                // one with neither ids nor a convenience operation throws.
                if(isBulkOperation){
                    if(entityIDs == null && convenienceOperation == null){
                        throw new WorkFlowException("Entity IDs array is mandatory for this entityOperation");
                    }
                } else{
                    // For single-record calls only UPDATE demands an id; GET, ADD and DELETE pass
                    // without one here.
                    if(entityID == null && entityOperation == EntityOperation.UPDATE && convenienceOperation == null){
                        throw new WorkFlowException("Entity ID is mandatory for this entityOperation");
                    }
                }
                // Applies to bulk and single-record UPDATE alike: an UPDATE with no payload and no
                // convenience operation is rejected.
                if(inputJSONObject == null && entityOperation == EntityOperation.UPDATE && convenienceOperation == null){
                    throw new WorkFlowException("Input Data is mandatory for UPDATE Operation");
                }
            }
        }
    }

    /**
     * Self-typed so that inherited setters return the concrete builder V, keeping subclass methods
     * reachable in a chain such as getBuilderForGetListAPI(...).setSearchRule(...). Each setter
     * first calls checkAndThrowReadOnlyError, so a builder marked read-only refuses changes.
     */
    public static class InternalAPICallBuilder<V extends InternalAPICallBuilder<V>> extends AbstractActionDetail<V> {
        protected InternalAPICallDetail apiDetail = new InternalAPICallDetail();

        /**
         * Reached by subclasses through an implicit super(); it tags the action as an internal API
         * call without a module or dispatcher class.
         */
        private InternalAPICallBuilder() {
            actionType = WorkFlowConfig.ActionType.INTERNAL_API_CALL_ACTION;
        }
        
        public InternalAPICallBuilder(String module, Class actionDispatcherClass) {
        	super(module, WorkFlowConfig.ActionType.INTERNAL_API_CALL_ACTION, actionDispatcherClass);
        }

        // Builds an API call from the given URL
        public InternalAPICallBuilder(String url){
            try {
                // If parsing throws, the exception is printed and every field, apiURL included,
                // keeps its default. The entity then stays null, so a later build fails
                // validation.
                URIParseResult uriParseResult = EntityLocator.getURIParseResult(url);
                apiDetail.apiURL = url;
                apiDetail.entity = uriParseResult.entity;
                apiDetail.entityID = uriParseResult.entityId;
                apiDetail.navInfo = uriParseResult.navigationInfo;
                apiDetail.convenienceOperation = uriParseResult.convenienceOperationName;
                apiDetail.convenienceOperationParam = uriParseResult.convenienceOperationParam;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * super.clone copies fields shallowly, so without a new apiDetail the clone and the
         * original would mutate the same detail. The copy is made with validation skipped, which
         * lets half-filled builders be cloned. The clone is unlocked even if the original was
         * read-only, but it still shares the detail's arrays, JSON objects and transient map.
         */
        @Override
        public V clone() throws CloneNotSupportedException {
            V clone = (V) super.clone();
            clone.apiDetail = new InternalAPICallDetail(this, true);
            clone.markAsReadOnly(false);
            return clone;
        }

        /**
         * Each call produces a new, validated detail, so the builder can keep being changed and
         * built again.
         */
        public InternalAPICallDetail build() {
            return new InternalAPICallDetail(this, false);
        }

        /**
         * Validation errors from build propagate as WorkFlowException before any dispatch happens.
         */
        public InternalAPICallResult buildAndInvoke() {
            return InternalAPICallActionDispatcher.invokeInternalAPICall(build());
        }
        
        public InternalAPICallResult buildAndInvoke(Optional<WorkFlowExecutionIO> workFlowExecutionIO) {
            return InternalAPICallActionDispatcher.invokeInternalAPICall(build(), workFlowExecutionIO);
        }

        // Sets whether authorization should be checked / skipped. Defaults to true
        public V setSkipAuthorization(boolean skipAuthorization){
            checkAndThrowReadOnlyError();
            apiDetail.skipAuthorization = skipAuthorization;
            return (V)this;
        }

        public V setSkipSecurityValidation(boolean skipSecurityValidation){
            checkAndThrowReadOnlyError();
            apiDetail.skipSecurityValidation = skipSecurityValidation;
            return (V)this;
        }
        
        public V setEntity(Entity entity){
            checkAndThrowReadOnlyError();
            apiDetail.entity = entity;
            return (V)this;
        }
        
        public V setEntityName(String entityName){
            checkAndThrowReadOnlyError();
            apiDetail.entity = Entity.getByName(entityName);
            return (V)this;
        }
        
        public V setEntityOperation(EntityOperation entityOperation){
            checkAndThrowReadOnlyError();
            apiDetail.entityOperation = entityOperation;
            return (V)this;
        }

        public V setInputJSONObject(Object inputJSONObject){
            checkAndThrowReadOnlyError();
            apiDetail.inputJSONObject = inputJSONObject;
            return (V)this;
        }

        public V setNavInfo(NavigationInfo navInfo){
            checkAndThrowReadOnlyError();
            apiDetail.navInfo = navInfo;
            return (V)this;
        }

        public V setConvenienceOperation(String convenienceOperation){
            checkAndThrowReadOnlyError();
            apiDetail.convenienceOperation = convenienceOperation;
            return (V)this;
        }

        public V setConvenienceOperationParam(String convenienceOperationParam){
            checkAndThrowReadOnlyError();
            apiDetail.convenienceOperationParam = convenienceOperationParam;
            return (V)this;
        }

        public V setSkipBasicValidation(boolean skipBasicValidation){
            checkAndThrowReadOnlyError();
            apiDetail.skipBasicValidation = skipBasicValidation;
            return (V)this;
        }
        
        /**
         * Takes a Boolean but stores it into a primitive field, so null throws
         * NullPointerException on unboxing; setTrackKeys and setIsImport behave the same way.
         */
        public V setFromClient(Boolean fromClient){
            checkAndThrowReadOnlyError();
            apiDetail.fromClient = fromClient;
            return (V)this;
        }

        public V setUserId(Long userId){
            checkAndThrowReadOnlyError();
            apiDetail.userId = userId;
            return (V)this;
        }

        public V setTrackKeys(Boolean trackKeys){
            checkAndThrowReadOnlyError();
            apiDetail.trackKeys = trackKeys;
            return (V)this;
        }

        /**
         * Creates the transient map lazily. If a map was set earlier through setTransientObj, it
         * is written into directly, so the caller's own map gains the entry.
         */
        public V setTransientValue(Object key,Object value) {
            checkAndThrowReadOnlyError();
            if(apiDetail.transientObj==null) {
                apiDetail.transientObj = new HashMap<>();
            }
            apiDetail.transientObj.put(key,value);
            return (V)this;
        }

        /**
         * Guarantees a WorkFlowTransientObject under WORKFLOW_TRANSIENT_OBJECT: a new map gets one
         * at once, and an existing map lacking the key gets one added. A null event is stored as
         * an empty Optional rather than skipped. The cast throws ClassCastException if the key
         * holds another type.
         */
        public V setEntityInternalEvent(EntityInternalEvent value) {
            checkAndThrowReadOnlyError();
            if(apiDetail.transientObj==null) {
                apiDetail.transientObj = new HashMap<>();
                apiDetail.transientObj.put("WORKFLOW_TRANSIENT_OBJECT",new WorkFlowTransientObject());
            }
            WorkFlowTransientObject wfObj = (WorkFlowTransientObject)apiDetail.transientObj.get("WORKFLOW_TRANSIENT_OBJECT");
            if(wfObj==null) {
            	wfObj = new WorkFlowTransientObject();
            	apiDetail.transientObj.put("WORKFLOW_TRANSIENT_OBJECT", wfObj);
            }
            wfObj.entityInternalEvent = Optional.ofNullable(value);
            return (V)this;
        }

        /**
         * A null argument is ignored, so this cannot clear a map set before. The given map is kept
         * by reference, not copied.
         */
        public V setTransientObj(HashMap transientObj){
            checkAndThrowReadOnlyError();
            if(transientObj!=null) {
                apiDetail.transientObj = transientObj;
            }
            return (V)this;
        }
        
        public V setIsImport(Boolean isImport){
            checkAndThrowReadOnlyError();
            apiDetail.isImport = isImport;
            return (V)this;
        }
        
        public V setAPIURL(String apiURL){
            checkAndThrowReadOnlyError();
            apiDetail.apiURL = apiURL;
            return (V)this;
        }
        
        public String getAPIURL(){
        	return apiDetail.apiURL;
        }
        
        /**
         * Assigns the flag without checkAndThrowReadOnlyError, so it can also unlock a read-only
         * builder, which clone relies on.
         */
        @Override
        public V markAsReadOnly(boolean readonly){
            this.readOnly = readonly;
            return (V)this;
        }
        
        /**
         * Strips the query string: "requests/12?ids=1" becomes "requests/12". A null URL or one
         * without '?' comes back unchanged.
         */
        private static String getPathInfo(String url) throws Exception {
            if(url != null && url.contains("?")){
                return url.substring(0, url.indexOf("?"));
            }
            return url;
        }

        // Collects the ids and input_data query parameters of the URL
        private static HashMap<String, Object> getParamsMap(String url) throws Exception {
            // Only the first '?' separates path from query, and parameters are split on '&' with
            // no URL decoding. For example, "x?ids=3,4" yields ids mapped to Long[]{3, 4};
            // parameter names other than ids and input_data are ignored.
            HashMap<String, Object> paramsMap = new HashMap();
            if(url != null && url.contains("?")){
                String inputPartOfUrl = url.substring(url.indexOf("?") + 1);
                String[] params = inputPartOfUrl.split("&");
                for (String param : params) {
                    // A parameter with no '=', or with '=' as its first character, ends parsing;
                    // the map gathered so far is returned and later parameters are dropped.
                    if(param.indexOf("=") <= 0){
                        return paramsMap;
                    }
                    String paramName = param.substring(0, param.indexOf("="));
                    String paramValue = param.substring(param.indexOf("=") + 1);
                    switch(paramName){
                        // Each comma-separated id goes through Long.valueOf, so a non-numeric or
                        // empty entry such as in "ids=3,,4" throws NumberFormatException out of
                        // the calling factory.
                        case "ids":
                            String[] entityIdArr = paramValue.split(",");
                            Long[] entityIds = new Long[entityIdArr.length];
                            for(int i=0;i<entityIdArr.length;i++){
                                entityIds[i] = Long.valueOf(entityIdArr[i]);
                            }
                            paramsMap.put(paramName, entityIds);
                            break;
                        // The value must be JSON text. A nested list_info is also stored under its
                        // own key and must be an object, or getJSONObject throws; the factories in
                        // this class read only ids and input_data.
                        case "input_data": JSONObject inputData = new JSONObject(paramValue);
                            if(inputData.has("list_info")){
                                JSONObject listInfo = inputData.getJSONObject("list_info");
                                paramsMap.put("list_info", listInfo);
                            }
                            paramsMap.put("input_data", inputData);
                                break;
                    }
                }
            }
            return paramsMap;
        }
        
       	/**
       	 * entityID may be null here, since build requires an id only for UPDATE.
       	 */
       	public static CRUDAPICallBuilder getBuilderForGetAPI(Entity entity, Long entityID){
           return new CRUDAPICallBuilder(entity, entityID, null).setEntityOperation(EntityOperation.GET);
        }

        /**
         * Parses the query before stripping it, so the builder's URL parse sees only the path
         * while input_data, if present, becomes the input payload.
         */
        public static CRUDAPICallBuilder getBuilderForGetAPI(String url) throws Exception{
            HashMap<String, Object> paramsMap = getParamsMap(url);
            url = getPathInfo(url);
            if(paramsMap.containsKey("input_data")){
                JSONObject inputJSONObject = (JSONObject) paramsMap.get("input_data");
                return getCRUDAPIBuilder(url, EntityOperation.GET,inputJSONObject);
            }
            return getCRUDAPIBuilder(url, EntityOperation.GET,null);
        }
        
        public static CRUDAPICallBuilder getBuilderForAddAPI(Entity entity, JSONObject inputJSONObject){
            return new CRUDAPICallBuilder(entity, null, inputJSONObject).setEntityOperation(EntityOperation.ADD);
        }
        
        public static CRUDAPICallBuilder getBuilderForUpdateAPI(Entity entity, Long entityID, JSONObject inputJSONObject){
            return new CRUDAPICallBuilder(entity, entityID, inputJSONObject).setEntityOperation(EntityOperation.UPDATE);
        }
        
        public static CRUDAPICallBuilder getBuilderForDeleteAPI(Entity entity, Long entityID){
            return new CRUDAPICallBuilder(entity, entityID, null).setEntityOperation(EntityOperation.DELETE);
        }
        
        public static GetListAPICallBuilder getBuilderForGetListAPI(Entity entity, JSONObject listInfo){
            return new GetListAPICallBuilder(entity, listInfo).setEntityOperation(EntityOperation.GET);
        }
        
        /**
         * Wraps the criteria array as the search_criteria member of a new list_info object.
         */
        public static GetListAPICallBuilder getBuilderForGetListAPI(Entity entity, JSONArray searchCriteria){
            JSONObject listInfo = new JSONObject();
            listInfo.put("search_criteria", searchCriteria);
            return new GetListAPICallBuilder(entity, listInfo).setEntityOperation(EntityOperation.GET);
        }

        public static GetListAPICallBuilder getBuilderForGetListAPI(Entity entity, JSONObject searchCriteria, JSONArray fieldsReq, JSONObject listInfo){
            return new GetListAPICallBuilder(entity, searchCriteria, fieldsReq, listInfo).setEntityOperation(EntityOperation.GET);
        }

        /**
         * Any list_info inside input_data is picked up by the URL-based GetListAPICallBuilder
         * constructor, not from the separate paramsMap entry.
         */
        public static GetListAPICallBuilder getBuilderForGetListAPI(String url) throws Exception{
            HashMap<String, Object> paramsMap = getParamsMap(url);
            url = getPathInfo(url);
            JSONObject input_data = null;
            if(paramsMap.containsKey("input_data")){
                input_data = (JSONObject) paramsMap.get("input_data");
            }
            return new GetListAPICallBuilder(url, input_data).setEntityOperation(EntityOperation.GET);
        }
        
        /**
         * The constructor already stores the operation; setEntityOperation stores it again and
         * returns the typed builder for chaining.
         */
        public static BulkAPICallBuilder getBuilderForBulkAPI(Entity entity, EntityOperation entityOperation, Long[] entityIDs, JSONObject inputJSONObject){
            return new BulkAPICallBuilder(entity, entityOperation, entityIDs, inputJSONObject).setEntityOperation(entityOperation);
        }

        public static BulkAPICallBuilder getBuilderForBulkAPI(String url, EntityOperation entityOperation, Long[] entityIDs, JSONObject inputJSONObject){
            return new BulkAPICallBuilder(url, entityOperation, entityIDs, inputJSONObject).setEntityOperation(entityOperation);
        }

        /**
         * When the URL has no ids parameter the array is null, and build then accepts the call
         * only if the URL parse found a convenience operation.
         */
        public static BulkAPICallBuilder getBuilderForBulkAPI(String url, EntityOperation entityOperation) throws Exception{
            HashMap<String, Object> paramsMap = getParamsMap(url);
            url = getPathInfo(url);
            Long[] entityIds = (Long[]) paramsMap.get("ids");
            JSONObject inputJSONObject = null;
            if(paramsMap.containsKey("input_data")){
                inputJSONObject = (JSONObject) paramsMap.get("input_data");
            }
            return getBuilderForBulkAPI(url, entityOperation, entityIds, inputJSONObject);
        }

        /**
         * Entity, record id and navigation come from the URL path, while operation and input come
         * from the caller.
         */
        public static CRUDAPICallBuilder getCRUDAPIBuilder(String url, EntityOperation operation, JSONObject inputJSONObject){
            return new CRUDAPICallBuilder(url, inputJSONObject).setEntityOperation(operation);
        }

        /**
         * Returns an empty builder; entity and operation must be set before build succeeds.
         */
        public static CRUDAPICallBuilder getCRUDAPIBuilder(){
            return new CRUDAPICallBuilder();
        }
    }

    /**
     * Every constructor sets isBulkOperation, so details built here are checked against entityIDs
     * rather than entityID.
     */
    public static class BulkAPICallBuilder extends InternalAPICallBuilder<BulkAPICallBuilder>{
        private BulkAPICallBuilder(Entity entity, EntityOperation entityOperation, Long[] entityIDs, Object inputJSONObject){
            apiDetail.isBulkOperation = true;
            apiDetail.entity = entity;
            apiDetail.entityOperation = entityOperation;
            apiDetail.entityIDs = entityIDs;
            apiDetail.inputJSONObject = inputJSONObject;
        }
        
        public BulkAPICallBuilder(String module, Class actionDispatcherClass) {
        	super(module, actionDispatcherClass);
            apiDetail.isBulkOperation = true;
        }

        private BulkAPICallBuilder(String url, EntityOperation operation, Long[] entityIds, Object inputJSONObject){
            super(url);
            this.apiDetail.entityOperation = operation;
            this.apiDetail.isBulkOperation = true;
            this.apiDetail.entityIDs = entityIds;
            this.apiDetail.inputJSONObject = inputJSONObject;
        }

        public BulkAPICallBuilder setEntityIDsForBulkAPI(Long[] entityIDs){
            checkAndThrowReadOnlyError();
            apiDetail.entityIDs = entityIDs;
            return this;
        }
    }

    /**
     * Every constructor sets isGetListOperation, which makes GET the only operation build accepts
     * and allows the list fields.
     */
    public static class GetListAPICallBuilder extends InternalAPICallBuilder<GetListAPICallBuilder>  {
        private GetListAPICallBuilder(Entity entity, JSONObject listInfo){
            apiDetail.isGetListOperation = true;
            apiDetail.entity = entity;
            apiDetail.listInfo = listInfo;
        }

        private GetListAPICallBuilder(Entity entity, JSONObject searchRule, JSONArray fieldsReq, JSONObject listInfo){
            apiDetail.isGetListOperation = true;
            apiDetail.entity = entity;
            apiDetail.searchRule = searchRule;
            apiDetail.fieldsReq = fieldsReq;
            apiDetail.listInfo = listInfo;
        }

        private GetListAPICallBuilder(String url, JSONObject inputJSONObject){
            super(url);
            apiDetail.isGetListOperation = true;
            apiDetail.inputJSONObject = inputJSONObject;
            // list_info is copied only when it is present and is a JSON object. optJSONObject
            // yields null for any other value, so a non-object list_info leaves listInfo unset.
            if(inputJSONObject != null && !JSONObject.NULL.equals(inputJSONObject) && inputJSONObject.has("list_info") && !JSONObject.NULL.equals(inputJSONObject.optJSONObject("list_info"))) {
                apiDetail.listInfo = inputJSONObject.optJSONObject("list_info");
            }
        }
        
        public GetListAPICallBuilder(String module, Class actionDispatcherClass) {
        	super(module, actionDispatcherClass);
            apiDetail.isGetListOperation = true;
        }

        public GetListAPICallBuilder setSearchRule(JSONObject searchRule) throws SDPAPIException{
            checkAndThrowReadOnlyError();
            apiDetail.searchRule = searchRule;
            return this;
        }

        public GetListAPICallBuilder setFieldsRequired(JSONArray fieldsReq) throws SDPAPIException{
            checkAndThrowReadOnlyError();
            apiDetail.fieldsReq = fieldsReq;
            return this;
        }

        /**
         * Keeps listInfo and the list_info member of the input payload in step. The cast assumes
         * the payload is a JSONObject, as the URL-based constructor sets it.
         */
        public GetListAPICallBuilder setListInfo(JSONObject listInfo){
            checkAndThrowReadOnlyError();
            apiDetail.listInfo = listInfo;
            if(apiDetail.inputJSONObject != null && !JSONObject.NULL.equals(apiDetail.inputJSONObject)) {
                ((JSONObject)apiDetail.inputJSONObject).put("list_info",listInfo);
            }
            return this;
        }

        public JSONObject getListInfo(){
            return apiDetail.listInfo;
        }

        /**
         * For example, constructSearchCriteria("status", c, "Open") returns a new array holding
         * {field: status, condition: c.getKey(), value: Open, logical_operator: and}. The
         * JSONArray overloads store the values under values instead of value.
         */
        public static JSONArray constructSearchCriteria(String fieldName, Operation.Conditions condition, Object value) {
            return constructSearchCriteria(fieldName,condition,value,null,"and",false,"value");
        }

        public static JSONArray constructSearchCriteria(String fieldName, Operation.Conditions condition, JSONArray values) {
            return constructSearchCriteria(fieldName,condition,values,null,"and",false,"values");
        }

        public static JSONArray constructSearchCriteria(String fieldName, Operation.Conditions condition, Object value, JSONArray previousSearchCriteria, String logicalOperator, boolean addAsChildToLastCriteria) {
            return constructSearchCriteria(fieldName,condition,value,previousSearchCriteria,logicalOperator,addAsChildToLastCriteria,"value");
        }

        public static JSONArray constructSearchCriteria(String fieldName, Operation.Conditions condition, JSONArray values, JSONArray previousSearchCriteria, String logicalOperator, boolean addAsChildToLastCriteria) {
            return constructSearchCriteria(fieldName,condition,values,previousSearchCriteria,logicalOperator,addAsChildToLastCriteria,"values");
        }

        /**
         * Appends to previousSearchCriteria in place and returns that same array, or a new one
         * when it is null. With addAsChildToLastCriteria, the criterion goes into the children
         * array of the last element instead, creating children if absent. That needs a non-empty
         * array, because an empty one makes getJSONObject(-1) throw JSONException.
         */
        private static JSONArray constructSearchCriteria(String fieldName, Operation.Conditions condition, Object values, JSONArray previousSearchCriteria, String logicalOperator, boolean addAsChildToLastCriteria, String valuesKey) {
            JSONArray searchCriteria = previousSearchCriteria;
            JSONObject criteria = new JSONObject()
                    .put("field", fieldName)
                    .put("condition", condition.getKey())
                    .put(valuesKey,values)
                    .put("logical_operator", logicalOperator);
            if(searchCriteria == null){
                searchCriteria = new JSONArray();
            }
            if(addAsChildToLastCriteria){
                JSONObject prevSearchCrit = searchCriteria.getJSONObject(searchCriteria.length() - 1);
                JSONArray children = prevSearchCrit.has("children") ? prevSearchCrit.getJSONArray("children") : new JSONArray();
                children.put(criteria);
                prevSearchCrit.put("children",children);
            }else{
                searchCriteria.put(criteria);
            }
            return searchCriteria;
        }
    }

    /**
     * Used for GET, ADD, UPDATE and DELETE on one record. Neither the bulk nor the list flag is
     * set, so build applies the single-record id and input rules.
     */
    public static class CRUDAPICallBuilder extends InternalAPICallBuilder<CRUDAPICallBuilder> {

        private CRUDAPICallBuilder(){
        }

        private CRUDAPICallBuilder(Entity entity, Long entityID, Object inputJSONObject){
            apiDetail.entity = entity;
            apiDetail.entityID = entityID;
            apiDetail.inputJSONObject = inputJSONObject;
        }

        private CRUDAPICallBuilder(String url, Object inputJSONObject){
            super(url);
            apiDetail.inputJSONObject = inputJSONObject;
        }
        
        public CRUDAPICallBuilder(String module, Class actionDispatcherClass) {
        	super(module, actionDispatcherClass);
        }

        public CRUDAPICallBuilder setEntityID(Long entityID){
            checkAndThrowReadOnlyError();
            apiDetail.entityID = entityID;
            return this;
        }
    }
    
    /**
     * Each overload replaces any earlier result, so getAPIResult returns only the last recorded
     * outcome, or null if none was recorded.
     */
    protected void addAPIResult(APIRequest request) {
        internalAPIResult = new InternalAPICallResult(request);
    }
    
    protected void addAPIResult(IAMSecurityException iamException, String exceptionMessage) {
        internalAPIResult = new InternalAPICallResult(iamException, exceptionMessage);
    }
    
    protected void addAPIResult(Exception anyException, String exceptionMessage) {
        internalAPIResult = new InternalAPICallResult(anyException, exceptionMessage);
    }
    
    private InternalAPICallResult internalAPIResult;
    
    public InternalAPICallResult getAPIResult() {
        return internalAPIResult;
    }

    /**
     * Holds either a completed APIRequest or the exception that stopped the call; both exception
     * forms set resultType to FAILED.
     */
    public static class InternalAPICallResult {
        private APIRequest apiRequest;
        private APIResult apiResult;
        private MessageType resultType;
        private JSONObject resultJSON;
        private IAMSecurityException iamException;
        private Exception otherException;
        private String exceptionMessage;
        private Object outputData;
        
        /**
         * Takes the status from apiRequest.result.er, falling back to apiRequest.er only when
         * result is null. If result exists but has no er, resultType stays null and
         * isAPICallSuccessfull returns false.
         */
        public InternalAPICallResult(APIRequest apiRequest) {
            this.apiRequest = apiRequest;
            if (apiRequest != null) {
				if(apiRequest.result != null) {
					this.apiResult = apiRequest.result;
					if(apiRequest.result.er != null) {
						resultType = apiRequest.result.er.getFinalStatus();
					}
				} else {
					if(apiRequest.er != null) {
						resultType = apiRequest.er.getFinalStatus();
					}
				}
            }
        }
        
        public InternalAPICallResult(IAMSecurityException iamException, String exceptionMessage) {
            this.iamException = iamException;
            this.exceptionMessage = exceptionMessage;
            resultType = MessageType.FAILED;
        }
        
        public InternalAPICallResult(Exception otherExceptions, String exceptionMessage) {
            this.otherException = otherExceptions;
            this.exceptionMessage = exceptionMessage;
            resultType = MessageType.FAILED;
        }

        public APIRequest getApiRequest() {
            return apiRequest;
        }

        public APIResult getApiResult() {
            return apiResult;
        }

        public IAMSecurityException getIamException() {
            return iamException;
        }

        public Exception getOtherException() {
            return otherException;
        }

        public String getExceptionMessage() {
            return exceptionMessage;
        }

        public MessageType getResultType() {
            return resultType;
        }
        
        /**
         * Only SUCCESS counts; FAILED, null and every other MessageType give false.
         */
        public boolean isAPICallSuccessfull() {
            return resultType != null && resultType == MessageType.SUCCESS;
        }

        /**
         * Computed once from the same er that decides the status, then cached, so later changes to
         * the request are not reflected. Needs a non-null apiRequest, which the exception
         * constructors leave null; dereferencing it there throws NullPointerException.
         */
        public JSONObject getResultJSON() {
            if(resultJSON == null) {
            	if(apiRequest.result != null && apiRequest.result.er != null) {
            		resultJSON = apiRequest.result.er.getResultJSON(apiRequest.operation);
            	} else if(apiRequest.er != null) {
            		resultJSON = apiRequest.er.getResultJSON(apiRequest.operation);
        		}
            }
            return resultJSON;
        }
        
        /**
         * Not cached: each call re-reads er when it is present, and otherwise returns the last
         * value, initially null. For the allowed_values and udf_allowed_values convenience
         * operations, er is cast to AllowedValues and must be of that type.
         */
        public Object getOutputData() {
			if (apiRequest.result != null && apiRequest.result.er != null) {
				// Allowed values operations return their values as JSON
				if ("allowed_values".equals(apiRequest.convenienceOperationName)
						|| "udf_allowed_values".equals(apiRequest.convenienceOperationName)) {
					outputData = ((AllowedValues) apiRequest.result.er).getAllowedValuesAsJSON();
				} else {
					outputData = apiRequest.result.er.getData();
				}
			}
			return outputData;
		}

    }
}
