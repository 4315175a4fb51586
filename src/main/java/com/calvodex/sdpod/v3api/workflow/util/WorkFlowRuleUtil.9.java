package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallBuilder;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallResult;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher.NotificationActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher.NotificationAddressType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.NotificationModeType;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil implements WorkFlowConstants {

    private static final Logger LOGGER = Logger.getLogger(WorkFlowRuleUtil.class.getName());
    /**
     * Must hold an entity name before the methods that look up Entity.getByName(module) are used.
     */
    protected String module = "";
    /**
     * Shared across all instances and threads and keyed by (entity, parentEntity). Only found
     * fields are stored, so a pair with no matching field is rescanned on every call.
     */
    protected static final ConcurrentHashMap<Pair<String, String>, Field> PARENT_FIELD_MAP = new ConcurrentHashMap<>();

    /**
     * @param checkForHoliday - whether holidays are also considered
     * @return true if the current time falls within the configured operational hours.
     */
    public boolean checkOperationalTime(long givenTime, Long siteId, boolean checkForHoliday) throws Exception {
        boolean isOperationalTime = true;
        // In an asset build the time always counts as operational and the bridge is not loaded.
        if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
            // The bridge implementation is loaded by name on each call.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            isOperationalTime = sdpBridge.checkOperationalTime(System.currentTimeMillis(), siteId, checkForHoliday, module);
        }
        return isOperationalTime;
    }

    // gets the Parent Field directly from immediate parent entity
    public static Field getParentField(String entity, String parentEntity){
        Field parentField = null;
        if(PARENT_FIELD_MAP.containsKey(Pair.of(entity, parentEntity))){
            parentField = PARENT_FIELD_MAP.get(Pair.of(entity, parentEntity));
        }
        else{
            // If several reference fields point to the parent entity, any one may be picked, and
            // the cache then keeps that choice.
            parentField = EntityFields.getRefEntityFields(Entity.getByName(entity)).stream().filter(field -> field.getRefEntityName().equals(parentEntity)).findAny().orElse(null);
            if (parentField != null) {
                PARENT_FIELD_MAP.put(Pair.of(entity,parentEntity),parentField);
            }
        }
        return parentField;
    }

    /**
     * recursively traverses the parent to get the parent bean for given destination entity / immediate parent entity

     * @param getImmediateParent - if true gets the parent bean of immediate parent
     */
    public static Optional<Pair<String, EntityBeanObject>> getParentEntityAndBean(String entity, EntityBeanObject bean, String toEntity, Boolean getImmediateParent){
        Optional<WorkFlowConfig> workFlowConfig = WorkFlowConfig.getEntityDefaultConf(entity);
        if(workFlowConfig.isPresent() && workFlowConfig.get().getParentEntity() != null){
            String parentEntity = workFlowConfig.get().getParentEntity();
            Field parentField = getParentField(entity, parentEntity);
            EntityBeanObject parentBean = bean.getEntityBeanObject(parentField.getName());
            // getImmediateParent is honoured only on the first level, because the recursive call
            // passes false. For chain A -> B -> C with toEntity C, this returns (C, bean of C).
            // With a null toEntity and false, it walks to the top and returns empty.
            if(parentEntity.equals(toEntity) || getImmediateParent) {
                return Optional.of(Pair.of(parentEntity, parentBean));
            }
            return getParentEntityAndBean(parentEntity, parentBean, toEntity,false);
        }
        return Optional.empty();
    }

    /**
     * Adds the meta info of the parent entity's fields under the parent field of the given meta info, recursively up the parent chain.
     */
    public void getMetaInfoForParentEntity(APIRequest apiRequest, Entity entity, JSONObject metaInfo) {

        if (entity != null) {
            try {
                WorkFlowConfig workFlowConfig = WorkFlowConfig.getEntityDefaultConf(entity.getName()).orElse(null);
                if (workFlowConfig != null && workFlowConfig.getParentEntity() != null) {
                    Entity parentEntity = Entity.getByName(workFlowConfig.getParentEntity());
                    Field parentField = getParentField(entity.getName(), parentEntity.getName());
                    if(parentField!=null) {
                        APIHandler handler = parentEntity.getHandlerInstance();
                        String url = null;
                        NavigationInfo navigationInfo = null;
                        if (handler instanceof WorkFlowInstanceHandler) {
                            url = ((WorkFlowInstanceHandler) handler).getAPIURLPath(ENTITY_OPERATION_TYPE.METAINFO, null);
                            if (url != null) {
                                URIParseResult parseResult = EntityLocator.getURIParseResult(url);
                                navigationInfo = parseResult.navigationInfo;
                            }
                        }

                        // The meta info is fetched with authorization skipped, but with the
                        // caller's input and client flags so the parent sees the same request
                        // context.
                        InternalAPICallResult result = InternalAPICallBuilder.getBuilderForGetAPI(parentEntity, null)
                                .setConvenienceOperation(apiRequest.convenienceOperationName)
                                .setAPIURL(url)
                                .setNavInfo(navigationInfo)
                                .setInputJSONObject(apiRequest.inputData.getInputJSON())
                                .setSkipAuthorization(true)
                                .setSkipBasicValidation(apiRequest.requestPolicy.skipBasicValidation)
                                .setFromClient(apiRequest.requestPolicy.fromClient)
                                .buildAndInvoke();

                        if (result.isAPICallSuccessfull()) {
                            JSONObject parent_metaObj = result.getResultJSON().optJSONObject("metainfo");
                            // Mutates the caller's metaInfo in place. The parent field's meta
                            // loses its href, is flagged parent_entity and receives the parent's
                            // fields.
                            JSONObject parent_field_metaObject = metaInfo.optJSONObject("fields").optJSONObject(parentField.getName());
                            if(parent_field_metaObject.has("href")){
                                parent_field_metaObject.remove("href");
                            }
                            parent_field_metaObject.put("parent_entity", true);
                            // Recurses before attaching, so the parent's own parent field is
                            // already expanded when its fields are nested here.
                            getMetaInfoForParentEntity(apiRequest, parentEntity,  parent_metaObj);
                            parent_field_metaObject.put("fields", parent_metaObj.optJSONObject("fields"));
                        } else {
                            LOGGER.log(Level.SEVERE, "Error occurred while invoking an internal API call to get Meta Info for parent Entity.");
                        }
                    }
            }} catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param entity - Entity of workflow
     * @param newBean - bean with newly updated / added attributes of the entity
     *
     * Fills the partial parent bean by fetching the parent entity through an internal GET API call
     * as the system user, merges the result into it and repeats for the parent's own parent.
     */
    public void populateParentBean(Entity entity, EntityBeanObject newBean){
        try{
            WorkFlowConfig workFlowConfig = WorkFlowConfig.getEntityDefaultConf(entity.getName()).orElse(null);
            if(workFlowConfig != null && workFlowConfig.getParentEntity() != null){
                Entity parentEntity = Entity.getByName(workFlowConfig.getParentEntity());
                Field parentField = getParentField(entity.getName(), parentEntity.getName());
                EntityBeanObject partialParentBean = newBean.getEntityBeanObject(parentField.getName());
                APIHandler handler = parentEntity.getHandlerInstance();
                String url = null;
                NavigationInfo navigationInfo = null;
                if (handler instanceof WorkFlowInstanceHandler) {
                    // The URL is built from the partial bean so it can carry the ids needed to
                    // reach the parent.
                    url = ((WorkFlowInstanceHandler) handler).getAPIURLPath(ENTITY_OPERATION_TYPE.GET, partialParentBean);
                    if(url != null){
                        URIParseResult parseResult = EntityLocator.getURIParseResult(url);
                        navigationInfo = parseResult.navigationInfo;
                    }
                }

                // Fetched as the system user with authorization and basic validation skipped, so
                // filling the bean does not depend on the acting user's permissions.
                InternalAPICallResult result = InternalAPICallBuilder.getBuilderForGetAPI(parentEntity, partialParentBean.getId())
                        .setSkipAuthorization(true)
                        .setAPIURL(url)
                        .setNavInfo(navigationInfo)
                        .setSkipBasicValidation(true)
                        .setUserId(ServiceDeskUtil.getInstance().getSystemUser())
                        .buildAndInvoke();

                if(result.isAPICallSuccessfull()){
                    EntityBeanObject parentBean = (EntityBeanObject) result.getOutputData();
                    // Merges into the bean nested in newBean, so the caller sees the full parent.
                    // Clearing the flags marks it as complete.
                    partialParentBean.merge(parentBean);
                    partialParentBean.setNotFilled(false);
                    partialParentBean.setPartialObject(false);
                    // Continues up the chain with the parent bean now held in newBean.
                    populateParentBean(parentEntity,  newBean.getEntityBeanObject(parentField.getName()));
                }
                else{
                    LOGGER.log(Level.SEVERE, "Error occurred while invoking an internal API call to populate the parent bean.");
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Collects the to and cc addresses of the notification from its users, placeholders and org roles
     */
    public final void getNotificationAddress(NotificationActionDetail notificationActionDetail, EntityDOHolder bindings, WorkFlowExecutionIO workFlowExecutionIO) {
        try {
            // Order is users, then placeholders, then org roles, each for TO then CC. Every step
            // appends to what the earlier ones stored. Placeholder and org role lists are expected
            // non-null; a failure in any step is printed and skips the steps after it.
            List userIds = notificationActionDetail.getToUserList();
            // if to user list is not empty process to address for users
            if (userIds != null && !userIds.isEmpty()) {
                appendUserAddress(userIds, notificationActionDetail.getNotificationMode(), notificationActionDetail, NotificationAddressType.TO);
            }
            userIds = notificationActionDetail.getCcUserList();
            // if cc user list is not empty process cc address for users
            if (userIds != null && !userIds.isEmpty()) {
                appendUserAddress(userIds, notificationActionDetail.getNotificationMode(), notificationActionDetail, NotificationAddressType.CC);
            }

            processNotificationPlaceHolders(notificationActionDetail,  bindings, notificationActionDetail.getToPlaceHolderList(),  NotificationAddressType.TO, workFlowExecutionIO);
            processNotificationPlaceHolders(notificationActionDetail,  bindings, notificationActionDetail.getCcPlaceHolderList(),  NotificationAddressType.CC, workFlowExecutionIO);

            processNotificationOrgRoles(notificationActionDetail,  bindings, notificationActionDetail.getToOrgRolesList(), NotificationAddressType.TO, workFlowExecutionIO);
            processNotificationOrgRoles(notificationActionDetail,  bindings, notificationActionDetail.getCcOrgRolesList(), NotificationAddressType.CC, workFlowExecutionIO);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processNotificationPlaceHolders(NotificationActionDetail notificationActionDetail, EntityDOHolder entityDOHolder, List placeHolders, NotificationAddressType notifyAddressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        List userIDs = null;
        for(Object placeHolderID:placeHolders){
            // Placeholder ids must be Long and are resolved against the new entity object.
            userIDs = getPlaceHoldersAddress((Long) placeHolderID, (EntityBeanObject) entityDOHolder.getNewEntityObject(), notificationActionDetail, notifyAddressType, workFlowExecutionIO);
            if(userIDs!=null && !userIDs.isEmpty()) {
                appendUserAddress(userIDs, notificationActionDetail.getNotificationMode(), notificationActionDetail, notifyAddressType);
            }
        }
    }

    private void processNotificationOrgRoles(NotificationActionDetail notificationActionDetail, EntityDOHolder entityDOHolder, List orgRoles, NotificationAddressType notifyAddressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        List userIDs = null;
        for(Object orgRole : orgRoles){
            userIDs = getAddressesForOrgRole((Long) orgRole, entityDOHolder, notificationActionDetail, notifyAddressType, workFlowExecutionIO);
            if(userIDs!=null && !userIDs.isEmpty()) {
                appendUserAddress(userIDs, notificationActionDetail.getNotificationMode(), notificationActionDetail, notifyAddressType);
            }
        }
    }

    /**
     * Appends to the address already stored for the given type as a comma-separated list, so
     * earlier steps' addresses are kept. For example, stored "A" and users with "B" and "C" give
     * "A,B,C". Null ids and users without contact info are skipped, and duplicates are not
     * removed.
     */
    protected void appendUserAddress(List<Long> userIds, NotificationModeType mode, NotificationActionDetail notificationActionOutput, NotificationAddressType addressType) throws Exception {
        String address = "";
        switch (addressType){
            case TO: {address = notificationActionOutput.getToAddress();
            break;}
            case CC: {address = notificationActionOutput.getCcAddress();
            break;}
            default:break;
        }
        for(Long userId:userIds){
            if(userId == null){
                continue;
            }
            address = address == null ? "" : address;
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
            if (userDO.containsTable("AaaUserContactInfo")) {
                Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");

                if (contID != null) {
                    if (mode == NotificationModeType.E_MAIL) {
                        String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                        if (temp != null && !temp.trim().equals("")) {
                            if (address.trim().equals("")) {
                                address = temp;
                            } else {
                                address = address + "," + temp;
                            }
                        }
                    } else if (mode == NotificationModeType.SMS ) {
                        // For SMS the SMS mail id is the default, but it is only used in a service
                        // desk build; otherwise SMS adds nothing. When an SMS gateway is
                        // configured, the mobile number replaces it even if that number is null or
                        // empty, and then this user adds nothing.
                        String temp = (String) userDO.getFirstValue("SDUser", "SMSMAILID");
                        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                            if (sdpBridge.isSMSGatewayConfigured()) {
                                temp = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
                                if (temp != null && !temp.equals("")) {
                                    // Strips ( ) + _ - and then whitespace, so "(12) 34-56"
                                    // becomes "123456". The trailing '-' in the class is a
                                    // literal.
                                    temp = temp.replaceAll("[()+_-]", "");
                                    temp = temp.replaceAll("\\s", "");
                                }
                            }

                            if (temp != null && !temp.trim().equals("")) {
                                if (address.trim().equals("")) {
                                    address = temp;
                                } else {
                                    address = address + "," + temp;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The stored address is written back only when something is there; an empty result leaves
        // it untouched.
        if(address != null && !"".equals(address)) {
            switch (addressType) {
                case TO: {
                    notificationActionOutput.setToAddress(address);
                    break;
                }
                case CC: {
                    notificationActionOutput.setCCAddress(address);
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * Used by utility methods
     * @return JSONArray formed from Base type array populating only value
     */
    public static JSONArray getArrayFromValue(BaseType[] arr) {
        JSONArray toRet = new JSONArray();

        // One entry per element, in order.
        for (int i = 0; i < arr.length; i++) {
            Object val = arr[i].getValue();
            if (val instanceof JSONObject) {
                JSONObject ob = ((JSONObject) val);
                toRet.put(ob);
            } else {
                toRet.put(val);
            }
        }
        return toRet;
    }

    /**
     * @return JSONArray of the given field's values taken from the JSON object values of the Base type array
     */
    public static JSONArray getFieldArrayFromValue(BaseType[] arr, String fieldName) {
        JSONArray toRet = new JSONArray();

        // Values that are not JSON objects or lack the field are skipped, so the result may be
        // shorter than arr and indices do not line up.
        for (int i = 0; i < arr.length; i++) {
            Object val = arr[i].getValue();
            if (val instanceof JSONObject) {
                JSONObject ob = ((JSONObject) val);
                if (ob.has(fieldName)) {
                    toRet.put(ob.get(fieldName));
                }
            }
        }
        return toRet;
    }

    /**
     * Convinience method to get link when the xpath points into the parent entity
     */
    public String getLinkToReplace(String xpath, EntityBeanObject  entityBeanObject){
        // Limit 2 keeps the rest of the path intact: "a.b.c" gives ["a", "b.c"], and "b.c" is
        // resolved by the parent.
        String[] fields = xpath.split("\\.", 2);
        Field field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), fields[0]);
        WorkFlowConfig entityConfig = (WorkFlowConfig) WorkFlowConfig.getEntityDefaultConf(module).get();

        // Only a field referencing this module's configured parent entity is followed. Otherwise
        // this returns null.
        if(field != null && field.getRefEntity() != null
                    && (entityConfig != null && field.getRefEntity().getName().equals(entityConfig.getParentEntity()))){
            WorkFlowRuleUtil parentUtil = getInstance(entityConfig.getParentEntity()).orElse(null);
            if(parentUtil != null) {
                EntityBeanObject parentBean = (EntityBeanObject) entityBeanObject.getEntityBeanObject(field);
                return parentUtil.getLinkToReplace(fields[1], parentBean);
            }
        }
        return null;
    }

    /**
     * This will return the attatchment url of the given attachment field.
     * @param dollarVar - xpath of the attachment field
     */
    public String getAttachmentURLForDollarVar(String dollarVar, EntityBeanObject  newEntityObject) {
        try {
            String[] fields = dollarVar.split("\\.", 2);
            Field field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), fields[0]);
            WorkFlowConfig entityConfig = (WorkFlowConfig) WorkFlowConfig.getEntityDefaultConf(module).get();
            Entity referEntity = field.getRefEntity();

            // A path into the parent entity is resolved by the parent's util with the parent bean.
            if(referEntity != null && (entityConfig != null && referEntity.getName().equals(entityConfig.getParentEntity()))){
                WorkFlowRuleUtil parentUtil = getInstance(entityConfig.getParentEntity()).orElse(null);
                if(parentUtil != null) {
                    EntityBeanObject parentBean = (EntityBeanObject) newEntityObject.getEntityBeanObject(field);
                    return parentUtil.getAttachmentURLForDollarVar(fields[1], parentBean);
                }
            }
            // The URL is the handler's GET path plus "/" plus dollarVar. Without such a handler,
            // or on SDPAPIException, it falls back to path/id/dollarVar, for example
            // "items/5/files".
            EntityHandler handlerInstance = (EntityHandler) Entity.getByName(module).getHandlerInstance();
            if(handlerInstance instanceof WorkFlowInstanceHandler) {
                return ((WorkFlowInstanceHandler)handlerInstance).getAPIURLPath(ENTITY_OPERATION_TYPE.GET, newEntityObject)+"/"+dollarVar;
            }

        } catch (SDPAPIException e) {
            e.printStackTrace();
        }
        return Entity.getByName(module).getPath() + "/" + newEntityObject.getId() + "/" + dollarVar;
    }

    protected List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean, NotificationActionDetail notificationActionDetail, NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        // The base version only hands over to the immediate parent's rule util with the parent
        // bean. It returns null when there is no parent or no util for it.
        Optional<Pair<String, EntityBeanObject>> entityBeanObjectPair = getParentEntityAndBean(module, bean, null,true);
            if(entityBeanObjectPair.isPresent()){
                Optional<WorkFlowRuleUtil> workFlowRuleUtil = getInstance(entityBeanObjectPair.get().getLeft());
                if(workFlowRuleUtil.isPresent()){
                    return workFlowRuleUtil.get().getPlaceHoldersAddress(placeHolderID, entityBeanObjectPair.get().getRight(), notificationActionDetail, addressType, workFlowExecutionIO);
                }
            }
        return null;
    }
}
