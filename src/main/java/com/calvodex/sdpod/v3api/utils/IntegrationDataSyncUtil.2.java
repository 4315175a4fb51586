package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.IntegrationFieldMapping;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copies integration sync data into destination entities, creates links
 * between instances, and records sync failures.
 */
public class IntegrationDataSyncUtil {
    private static final Logger LOGGER = Logger.getLogger("IntegrationDataSync");
    /**
     * Builds the destination input from the source bean, then updates the given destination
     * instance or, when destinationDeviceID is null, creates one. On success the source is linked
     * to the result; on failure the device is recorded as failed and an SDPAPIException with code
     * 4004 is thrown.
     */
    private void executeIntegrationRule(IntegrationSyncRule integrationRule,JSONObject currentBean, Long destinationDeviceID,Long serviceID,Long deviceTypeID)
            throws Exception
    {
        integrationRule = updateIntegrationSyncRule(integrationRule);
        SDModuleDetail destinationModule = CustomModuleUtil.getModuleDetails(integrationRule.getDestinationModuleID());
        Entity destinationEntity = Entity.getByName(destinationModule.getName());

        // The primary name is set first, so a field mapping that targets the same field replaces
        // it.
        EntityBeanObject inputBean = constructInputData(destinationEntity,currentBean);
        inputBean = copyDataForFieldMapping(inputBean, destinationEntity, currentBean, integrationRule);

        EntityBeanObject bean = null;
        if(destinationDeviceID != null)
            bean = updateInstance(destinationEntity,inputBean,destinationDeviceID,serviceID);
        else
            bean = createInstance(destinationEntity, inputBean,serviceID);

        if(bean != null) {
            createLink(currentBean.getLong("id"),bean,serviceID,deviceTypeID);
        }
        else {
            // Takes the message stored by invokeAPICall and resets it to null before the failure
            // is recorded and thrown.
            String currentErrorMsg = getErrorMsg();
            setErrorMsg(null);

            addSyncFailedDevice(currentBean,currentErrorMsg,deviceTypeID);
            throw  new SDPAPIException(currentErrorMsg, 4004);
        }
    }
    /**
     * Keeps one association row per destination instance and entity. An existing row is reused and
     * only the columns of the matching service are written, so links from other services on that
     * row stay. For a service name not listed here, a new row holds only the instance and entity
     * ids.
     */
    private void createLink(Long sourceId, EntityBeanObject bean, Long serviceID,Long deviceTypeID) throws Exception{
        Long destinationID = bean.getId();
        Long destinationEntityID = bean.getJSONObject("module").getLong("id");
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        final Long serviceActionId = getServiceActionId(serviceID);

        Criteria cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"),destinationID,0);
        cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"),destinationEntityID,0));
        DataObject dObj = DataAccessUtil.getInstance().get("IntegrationEntityInstanceAssociation",cri);
        Row row = null;
        Boolean isAdd =true;
        // When rows already exist, only the first one is updated.
        if(dObj != null && dObj.containsTable("IntegrationEntityInstanceAssociation")){
            row = dObj.getFirstRow("IntegrationEntityInstanceAssociation");
            isAdd = false;
        }else{
            row = new Row("IntegrationEntityInstanceAssociation");
            row.set("INSTANCE_ID",destinationID);
            row.set("ENTITY_ID",destinationEntityID);
        }

        if ("OpManager".equals(serviceName)) {
            row.set("OPM_INSTANCE_ID",sourceId);
            row.set("OPM_DEVICE_TYPE_ID",deviceTypeID);
            row.set("OPM_ACTION_ID",serviceActionId);
        }
        else if ("Applications Manager".equals(serviceName)) {
            row.set("APM_INSTANCE_ID",sourceId);
            row.set("APM_DEVICE_TYPE_ID",deviceTypeID);
            row.set("APM_ACTION_ID",serviceActionId);
        }
        else if ("UEM Products".equals(serviceName)) {
        	row.set("DC_INSTANCE_ID",sourceId);
            row.set("DC_DEVICE_TYPE_ID",deviceTypeID);
            row.set("DC_ACTION_ID",serviceActionId);
        }
        else if ("Site27_7".equals(serviceName)) {
        	row.set("SITE24_7_INSTANCE_ID",sourceId);
            row.set("SITE24_7_DEVICE_TYPE_ID",deviceTypeID);
            row.set("SITE24_7_ACTION_ID",serviceActionId);
        }

        if(isAdd){
            dObj.addRow(row);
        }else{
            dObj.updateRow(row);
        }

        DataAccessUtil.getInstance().update(dObj);
        // Runs only after the association is stored, so the failure record for this source device
        // is cleared only on a successful link.
        deleteIntegrationRuleFailureForDevice(sourceId, deviceTypeID);
        setSDPDeviceID(destinationID);
        setSDPBean(bean);
    }

    private EntityBeanObject createInstance(Entity destinationEntity,EntityBeanObject inputData,Long serviceID){
        return invokeAPICall(destinationEntity,inputData,EntityOperation.ADD,null,false,serviceID);
    }

    private EntityBeanObject updateInstance(Entity destinationEntity,EntityBeanObject inputData, Long destinationDeviceID,Long serviceID){
        return invokeAPICall(destinationEntity,inputData,EntityOperation.UPDATE,destinationDeviceID,false,serviceID);
    }

    /**
     * Returns the response bean only when the call succeeds and the result holds an object under
     * the entity name; otherwise it returns null. API failures store the error message and status
     * code and write a system log entry. Exceptions are logged and also give null, without setting
     * an error message.
     */
    private EntityBeanObject invokeAPICall(Entity entity, EntityBeanObject beanObj,EntityOperation operation,Long entityID,Boolean skipFromSyncRule,Long serviceID){
        APIRequest request = null;

        try {
            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
            final HashMap transientMap = new HashMap();
            // createInstance and updateInstance pass false, so their calls always carry this flag.
            if(!skipFromSyncRule) {
                transientMap.put("fromIntegrationRule", "true");
            }
            transientMap.put("skip_layout_validation", true);
            transientMap.put("data_from",serviceName);

            // Asset history input is added only for adds and updates in modules of the asset
            // category.
            if((operation == EntityOperation.ADD || operation == EntityOperation.UPDATE) && beanObj != null){
                SDModuleDetail sdmd = CustomModuleUtil.getModuleDetails(entity.getName());
                String category = sdmd.getCategoryName();
                if("asset".equals(category)){
                    updateInputForAssetHistory(beanObj, transientMap, serviceName);
                }
            }

            if (operation == EntityOperation.ADD) {
                request = SDPAPIUtil.invokeAddAPI(entity.getName(), null, beanObj, ServiceDeskUtil.getInstance().getSystemUser(), false,false, false,false, transientMap,false,false);
            } else if (operation == EntityOperation.UPDATE) {
                request = SDPAPIUtil.invokeUpdateAPI(entity.getName(), entityID, null, beanObj, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false,false, transientMap,false,false);
            } else if (operation == EntityOperation.DELETE) {
                request = SDPAPIUtil.invokeDeleteAPI(entity.getName(), entityID, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, transientMap);
            } else if (operation == EntityOperation.GET) {
                request = SDPAPIUtil.invokeGetAPI(entity.getName(), entityID, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, transientMap);
            }

            if (request.er.getFinalStatus() == MessageType.SUCCESS) {
                JSONObject obj = request.result.er.getResultJSON(request.operation);
                JSONObject responseObj = obj.optJSONObject(entity.getName());
                // The status code is recorded even when the response lacks the entity object and
                // null is returned.
                setStatusCode((long)request.er.getFinalStatus().getStatusCode());
                if(responseObj != null)
                    return (EntityBeanObject) responseObj;
            }
            else {
                String errormessage = null;
                List<EntityMessages> ems = request.er.getMessages();
                // Only the first message of the first entity message goes into the error text.
                if(ems != null && ems.get(0) != null) {
                    EntityMessages em = ems.get(0);
                    List<Message> msgList = em.getMessages();
                    if(msgList != null && msgList.get(0) != null) {
                        Message emsg = msgList.get(0);
                        JSONObject msg = emsg.getMessageJSON();
                        // optString gives an empty string for absent keys, so missing parts leave
                        // gaps rather than failing.
                        errormessage = "Field - " + msg.optString("field") + " :  " + "Message - " + msg.optString("message") + " " + msg.optString("status_code");
                    }
                }
                String errorMessage = "Unable to " + operation.name() + " instance for entity :" + entity.getName() + " : " + "Message : - " + errormessage;
                LOGGER.log(Level.INFO, errorMessage);

                setErrorMsg(errorMessage);
                setStatusCode((long)request.er.getFinalStatus().getStatusCode());
                ServiceDeskUtil.getInstance().populateSystemLog("integration_sync_rules", "-", errorMessage, "-", 2, 1);
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO, "Unable to add/update/delete instance for entity :" + entity.getName() + " : " + "Message :  " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * The primary field is "name", with "title" as the fallback. getString throws when the source
     * bean has no "name".
     */
    private EntityBeanObject constructInputData(Entity destinationEntity,JSONObject currentBean) throws Exception{
        EntityBeanObject toReturnBean = destinationEntity.getNewBeanObject();
        Field destinationPrimaryField = destinationEntity.getFieldByName("name");
        if(destinationPrimaryField == null)
            destinationPrimaryField = destinationEntity.getFieldByName("title");

        toReturnBean.put(destinationPrimaryField.getName(),currentBean.getString("name"));
        return toReturnBean;
    }

    /**
     * A mapping is skipped when its destination field is not found, or when the source value is
     * null or prints as "null". Dynamic fields go into their UDF holder object, which is created
     * on first use. Two dynamic fields with the same holder therefore end up side by side inside
     * one object.
     */
    private EntityBeanObject copyDataForFieldMapping(EntityBeanObject inputData, Entity destinationEntity,JSONObject currentBean,IntegrationSyncRule syncRule)
            throws Exception
    {
        List<IntegrationFieldMapping> fieldMappingList = syncRule.getFieldMappingList();
        Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
        if(fieldMappingList != null && fieldMappingList.size() > 0){
            Field destinationField = null;
            String destinationHolderName=null;JSONObject jObj;Object sourceValue=null;
            for(IntegrationFieldMapping fieldMapping : fieldMappingList){
                destinationField = EntityFields.getFieldByName(destinationEntity,fieldMapping.getDestinationField());
                if(destinationField != null){
                    sourceValue = getSourceFieldValue(currentBean, fieldMapping.getSourceField(),0, destinationField,syncRule.canAddReferEntity(),systemUserId,syncRule.getSourceModuleID());
                    if(sourceValue != null && !"null".equals(sourceValue.toString())) {
                        if(destinationField.isDynamicField()){
                            destinationHolderName = ((DynamicField)destinationField).getUdfHolder().getName();
                            if(!inputData.has(destinationHolderName)){
                                inputData.put(destinationHolderName, new JSONObject());
                            }
                            jObj = inputData.getJSONObject(destinationHolderName);
                            jObj.put(destinationField.getName(),sourceValue);
                            inputData.put(destinationHolderName,jObj);
                        } else {
                            inputData.put(destinationField.getName(),sourceValue);
                        }
                    }
                }
            }
        }
        return inputData;
    }

    /**
     * Walks the dotted sourceKey one segment per call. For "a.b" at index 0 it reads
     * currentBean.a, then recurses with index 1 and reads b from that object. Keys starting with
     * "pick_" take the "name" of the nested object.
     */
    private Object getSourceFieldValue(JSONObject currentBean, String sourceKey,int index, Field field,Boolean canAddReferEntity,Long userId,Long sourceDeviceTypeID)
            throws Exception
    {
        String[] sourceKeys = sourceKey.split("\\.");
        String key = sourceKeys[index];
        Object sourceValue = null;
        if(key.startsWith("pick_")) {
            sourceValue = currentBean.getJSONObject(key).get("name");
        }
        else
        {
            sourceValue = currentBean.opt(key);
        }

        // Stops at the last segment, or early when the value is null or prints as "null". Only at
        // that point can a reference be resolved.
        if ( index == ( sourceKeys.length - 1 ) || sourceValue == null || "null".equals(sourceValue.toString())) {
            if ( field.getRefEntity() != null && sourceValue != null )
            {
                // Single reference values become {"id": ...} when found or created, and {"name":
                // ...} otherwise.
                if(!field.isCollection()){
                    Long refEntityId = getRefEntityId(field, sourceValue.toString());
                    // A missing referenced record is created only when the rule allows it.
                    if(refEntityId == null && canAddReferEntity){
                        JSONObject referEntityJSON = new JSONObject().put("name",sourceValue.toString());
                        Boolean isAssetFieldProductField = "asset".equals(CustomModuleUtil.getModuleDetails(field.getEntity().getName()).getCategoryName());
                        if("product".equals(field.getRefEntity().getName())){
                            Long entityID = CustomModuleUtil.getEntityID(field.getEntity().getName());
                            // When the field's entity is not an asset, the product type comes from
                            // the source device type's display name. For devices of the service
                            // checked below, asset_computer is used instead.
                            if(!isAssetFieldProductField){
                                String deviceTypeName = getDeviceTypeName(sourceDeviceTypeID);
                                entityID = AssetModuleEntityDOUtil.getInstance().getIDFromDisplayName(deviceTypeName);
                                if (IntegrationUtil.getInstance().getServiceID("Applications Manager").equals(getServiceID(sourceDeviceTypeID))) {
                                    entityID = CustomModuleUtil.getEntityID("asset_computer");
                                }
                            }

                            // Without a product type no product is created, and the value is
                            // passed on by name only.
                            if(entityID == null)
                                return new JSONObject().put("name",sourceValue.toString());
                            referEntityJSON.put("all_product_type", new JSONObject().put("id", entityID));
                        }
                        refEntityId = createRefEntityAndGetId(field.getRefEntity(),field,referEntityJSON,userId);
                    }

                    if(refEntityId == null)
                        sourceValue = new JSONObject().put("name", sourceValue.toString());
                    else
                        sourceValue = new JSONObject().put("id", refEntityId);
                }else{
                    //Ignoring collection types
                }
            }
        }
        else {
            // Assumes every intermediate segment holds a JSONObject.
            return getSourceFieldValue((JSONObject) sourceValue, sourceKey,index+1, field,canAddReferEntity,userId,sourceDeviceTypeID);
        }
        return sourceValue;
    }

    /**
     * Looks up the referenced record by name and returns the id of the first match, parsing it
     * from the string form in the response.
     */
    private Long getRefEntityId(Field field,String value) throws Exception {
        Entity parentEntity = field.getEntity();
        Entity referEntity = field.getRefEntity();
        String refEntityPluralName = CustomModuleUtil.getModuleDetails(referEntity.getName()).getApiPluralName();
        field.getName();
        Long refEntityId = null;
        JSONObject criteriaObject = getRuleToSearchReferEntity(parentEntity, referEntity, "name", value,field);

        JSONObject inputData = new JSONObject();
        inputData.put("list_info",new JSONObject().put("search_criteria",criteriaObject));

        APIResult result = SDPAPIUtil.invokeListAPICall(referEntity.getName(), new JSONObject().put("search_criteria",criteriaObject), null, ServiceDeskUtil.getInstance().getSystemUser(), false, false).result;

        JSONObject resultJSON = result.getResultJSON(EntityOperation.GET);
        JSONArray resultArray = (JSONArray)resultJSON.get(refEntityPluralName);
        if(resultArray.length() > 0){
            refEntityId = Long.parseLong((String) resultArray.getJSONObject(0).get("id"));
        }
        return refEntityId;
    }

    private JSONObject getRuleToSearchReferEntity(Entity parentEntity, Entity referEntity, String fieldName, String value, Field field) {
        // An empty value gives no criteria.
        if(value.isEmpty()) {
            return null;
        }
        JSONObject search = RuleParser.getCriteriaObject(fieldName, value, 0);
        // For users, a status condition on RESIGNED is added with AND.
        if("user".equals(referEntity.getName())) {
            RuleParser.combine(search, RuleParser.getCriteriaObject("status", "RESIGNED", 1), " AND ".trim());
        }
        try {
            // Option lookups are narrowed to the field's own id, so an equal name in another pick
            // list does not match. Any exception here leaves the criteria with the name condition
            // only.
            if(referEntity.getName().equals("option") || referEntity.isDescendantOf(Entity.getByName("option"))){
                Long selectableFieldId = ((DynamicField)EntityFields.getFieldByName(parentEntity, field.getName())).getId();
                RuleParser.combine(search, RuleParser.getCriteriaObject("field", selectableFieldId, 0), " AND ".trim());
            }
        }catch (Exception ignored){}
        return search;
    }

    /**
     * Creates only options, through the field's options path, and products. Every other entity
     * gives null. The id is read only for status 200 or 201.
     */
    public Long createRefEntityAndGetId(Entity referEntity,Field field,JSONObject referEntityJSON,Long userId) throws Exception {
        Long refEntityId = null;
        String reqPath = null;
        Entity optionEntity = Entity.getByName("option");
        if((referEntity.getName().equals("option") || referEntity.isDescendantOf(optionEntity))){
            // Assumes the field is a DynamicField.
            reqPath = "udf_fields/"+((DynamicField)field).getId()+"/options";
        }
        else if("product".equals(referEntity.getName())) {

        } else {
            return null;
        }

        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(referEntity.getName(), reqPath, referEntityJSON, userId, false, false, true,false, null,false,false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
            APIResult result = new APIResult(apiRequest.er);
            JSONObject response = result.getResultJSON(EntityOperation.ADD);
            if(result.getFinalHttpStatusCode(EntityOperation.ADD) == 200 ||   result.getFinalHttpStatusCode(EntityOperation.ADD) == 201){
                // Removes response_status so that the first remaining key names the created
                // record.
                response.remove("response_status");
                refEntityId = Long.parseLong((String)response.getJSONObject((String)response.keys().next()).get("id"));
            }
        }else {
            LOGGER.log(Level.INFO,"Unable to create refer entity for entity :" + referEntity.getName() + " : " + "Message :  " + apiRequest.result.getResultJSON(EntityOperation.ADD));
        }
        return refEntityId;
    }

    private void handleSyncFailure(Long sourceModuleID, Long serviceID, JSONObject currentBean)
            throws Exception
    {
            // The failure reason depends on whether any rule is configured for the source module.
            if (isRuleConfigured(sourceModuleID)) {
                addSyncFailedDevice(currentBean, IntegrationSyncRuleConstants.RULE_CRITERIA_NOT_MATCHING, sourceModuleID);
                setStatusCode(IntegrationSyncRuleConstants.RULE_CRITERIA_NOT_MATCHING);
            } else {
                addSyncFailedDevice(currentBean, IntegrationSyncRuleConstants.RULE_NOT_AVAILBLE, sourceModuleID);
                setStatusCode(IntegrationSyncRuleConstants.RULE_NOT_AVAILBLE);
            }
            // The unknown device type is added once, and only when no rule is configured.
            if (!isUnknownDeviceTypeAdded(sourceModuleID) && !isRuleConfigured(sourceModuleID)) {
                addUnknownDeviceType(sourceModuleID);
            }
    }


    /**
     * Pages through the sync rules of the source module's service, starting at index 1. Returns
     * the first rule whose condition matches the bean, or null when none matches.
     */
    private IntegrationSyncRule getSyncRuleBasedOnFilter(Long sourceModuleID,JSONObject currentBean)
            throws Exception
    {
        IntegrationSyncRule syncRule = null;
        String deviceType = getDeviceTypeName(sourceModuleID);

        Boolean isValid = false;
        Boolean hasMoreRow =false;

        int start_index=1;

        do{
            JSONObject listInfo = getSearchCriteriaForSyncRule(sourceModuleID,null,start_index);

            Long serviceID = getServiceID(sourceModuleID);
            JSONObject inputData = new JSONObject().put("list_info", listInfo);
            inputData.put("service", new JSONObject().put("id",serviceID));

            APIResult apiResult = SDPAPIUtil.invokeListAPICall("integration_sync_rule", inputData, null, null, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, null, null, null, false).result;
            JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);

            hasMoreRow = resultJSON.getJSONObject("list_info").getBoolean("has_more_rows");
            JSONArray syncRuleArray = (JSONArray)resultJSON.get("integration_sync_rules");

            for(int index = 0; index < syncRuleArray.length() ;index++){
                IntegrationSyncRule bean = (IntegrationSyncRule) syncRuleArray.getJSONObject(index);
                syncRule = bean;
                // syncRule holds the candidate and is reset to null after a miss, so it is
                // non-null at the end only for a match.
                isValid = isBeanMatchingForFilter((JSONArray) bean.getCondition(), currentBean, deviceType);

                if(isValid) {
                    break;
                }
                else {
                    syncRule = null;
                }
            }
        }while (!isValid && hasMoreRow);

        return syncRule;
    }

    private Boolean isBeanMatchingForFilter(JSONArray condition,JSONObject currentBean,String deviceType) throws Exception{
        Boolean isValid=false;

        // A null or empty condition matches every bean.
        if(condition == null || condition == JSONObject.NULL || condition.length()  <= 0) {
            isValid = true;
        }
        else
        {
            IntegrationEntityDOHolder holder = new IntegrationEntityDOHolder(deviceType, null,currentBean);
            Rule rule = RuleParser.getRule(condition);
            if (rule.eval(holder)) {
                isValid = true;
            }
        }
        return isValid;
    }
}
