package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.IntegrationFieldMapping;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationDataSyncUtil {

    private static final Logger LOGGER = Logger.getLogger("IntegrationDataSync");

    /**
     * Must be filled before getLinkedDevice or isMappedToOtherThanCurrentService runs. Each entry,
     * keyed by service name, needs "type_column", "instance_column" and "ACTION_ID_COLUMN".
     */
    private HashMap<String, JSONObject> serviceColumnMap = null;

    /**
     * Modifies the CI type or asset module of an existing instance.
     */
    private void modifyType(Long currentInstanceId, Long currentEntityId, Long newEntityId, Long serviceID, JSONObject deviceInfoObj, IntegrationSyncRule integrationSyncRule) throws Exception {
        SDModuleDetail currentModule = CustomModuleUtil.getModuleDetails(currentEntityId);
        SDModuleDetail newModule = CustomModuleUtil.getModuleDetails(newEntityId);
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        HashMap transientMap = new HashMap();
        // "data_from" records which integration made the change.
        transientMap.put("data_from",serviceName);
        APIRequest apiRequest = null;
        // A CMDB instance changes its CI type through the single-instance modify_ci_type
        // operation. An asset changes module through a bulk update that also carries the product.
        if ("cmdb".equals(currentModule.getCategoryName())) {
            JSONObject inputData = new JSONObject().put("ci_type", new JSONObject().put("id", newModule.getId()));
            // For an API plural name p, the URL is "/p/_modify_ci_type".
            String url = "/" + currentModule.getApiPluralName() + "/_modify_ci_type";            
            apiRequest = SDPAPIUtil.invokeConvenienceOperation(currentModule.getName(), currentInstanceId, url, EntityOperation.UPDATE, inputData, ServiceDeskUtil.getInstance().getSystemUser(), "modify_ci_type", null, false, false,false,false, transientMap,false);
        } else {
            // The product is resolved from the rule's field mapping against the new module, since
            // the product field belongs to the destination module.
            Object product = getProductId(integrationSyncRule, deviceInfoObj, newModule.getName());
            JSONObject inputData = new JSONObject();
            inputData.put("module", new JSONObject().put("id", newModule.getId()));            
            inputData.put("product", product);
            // Adds the input and transient entries needed to record the change in asset history.
            updateInputForAssetHistory(inputData, transientMap, serviceName);
            // The bulk overload takes an ID array, so the single instance is wrapped in a
            // one-element Long array.
            apiRequest = SDPAPIUtil.invokeConvenienceOperation(currentModule.getName(), Arrays.asList(currentInstanceId).toArray(new Long[0]), null, EntityOperation.UPDATE, inputData, ServiceDeskUtil.getInstance().getSystemUser(), true, true, "modify_type", null, false,false,transientMap,Boolean.FALSE);
        }
        // A failed call is logged with the API result and then raised as error 4004.
        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            LOGGER.log(Level.SEVERE, "Error in API call while modifying type.");
            LOGGER.log(Level.SEVERE, apiRequest.er.getResultJSON(EntityOperation.UPDATE).toString());
            throw new SDPAPIException("Error while modifying type", 4004);
        }
    }

    /**
     * Returns the mapped source value for the "product" destination field. It returns null when
     * there are no mappings or no product mapping.
     */
    private Object getProductId(IntegrationSyncRule integrationSyncRule, JSONObject deviceObj, String destinationModuleName) throws Exception {
        List<IntegrationFieldMapping> fieldMappingList = integrationSyncRule.getFieldMappingList();
        Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
        if (fieldMappingList != null && !fieldMappingList.isEmpty()) {
            Field destinationField = EntityFields.getFieldByName(Entity.getByName(destinationModuleName), "product");
            Object sourceValue = null;
            for (IntegrationFieldMapping fieldMapping : fieldMappingList) {
                if ("product".equals(fieldMapping.getDestinationField())) {
                    sourceValue = getSourceFieldValue(deviceObj, fieldMapping.getSourceField(), 0, destinationField, integrationSyncRule.canAddReferEntity(), systemUserId, integrationSyncRule.getSourceModuleID());
                    // Only the first mapping to "product" is used.
                    break;
                }
            }
            return sourceValue;
        }
        return null;
    }

    /**
     * Delete DataSync Rule Link
     */
    public void deleteLink(Long instanceId, Long entityId) throws Exception {
        // Removes only the link between this instance and this entity. Links of the same instance
        // to other entities stay.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"), entityId, QueryConstants.EQUAL)));
    }

    /**
     * Update DataSync Rule Link
     */
    public void updateLink(Long instanceId, Long currentEntityId, Long newEntityId) throws Exception {
        // Repoints the instance's association from the old entity to the new one after a type
        // change.
        UpdateQuery updateQuery = new UpdateQueryImpl("IntegrationEntityInstanceAssociation");
        updateQuery.setUpdateColumn("ENTITY_ID", newEntityId);
        updateQuery.setCriteria(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"), currentEntityId, QueryConstants.EQUAL)));
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Get the instance ID, entity ID and device type the device is mapped to
     */
    private HashMap<String, Long> getLinkedDevice(Long deviceID, Long serviceID) throws Exception {
        HashMap<String, Long> toReturnMap = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCEMAPPINGID"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"));
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        // The type column name comes from the per-service entry in serviceColumnMap, the same one
        // that is read again at the row lookup below.
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", serviceColumnMap.get(serviceName).getString("type_column")));
        Long serviceActionID = getServiceActionId(serviceID);
        Criteria cri = null;
        if (serviceColumnMap.containsKey(serviceName)) {
            String instanceColumn = serviceColumnMap.get(serviceName).getString("instance_column");
            String actionIDColumn = serviceColumnMap.get(serviceName).getString("ACTION_ID_COLUMN");
            cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", instanceColumn), deviceID, QueryConstants.EQUAL);
            // Filtering on the service's action ID keeps an equal device ID from a different
            // service or action from matching.
            cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", actionIDColumn), serviceActionID, QueryConstants.EQUAL));
            sql.setCriteria(cri);
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if (dObj != null && dObj.containsTable("IntegrationEntityInstanceAssociation")) {
                toReturnMap = new HashMap<>();
                // Only the first matching row is used, even if the device has several association
                // rows for the action.
                Row row = dObj.getFirstRow("IntegrationEntityInstanceAssociation");
                Long instanceId = row.getLong("INSTANCE_ID");
                Long entityId = row.getLong("ENTITY_ID");
                Long deviceType = row.getLong(serviceColumnMap.get(serviceName).getString("type_column"));
                // If any of the three values is null, the method returns null and callers treat
                // the device as not linked. An empty map is never returned for a found row.
                if(instanceId == null || entityId == null || deviceType == null){
                    return null;
                }
                toReturnMap.put("instance_id",instanceId);
                toReturnMap.put("entity_id",entityId);
                toReturnMap.put("device_type",deviceType);
            }
            return toReturnMap;
        } else {
            throw new SDPAPIException("Unknown Service", 4001);
        }
    }

    private boolean isMappedToOtherThanCurrentService(Long instanceId, Long entityId, Long serviceId) throws Exception {
        String currentServiceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
        selectQuery.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCEMAPPINGID"));
        Criteria criteria = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation","INSTANCE_ID"),instanceId,QueryConstants.EQUAL);
        criteria = SDPAPIUtil.mergeCriteria(criteria,new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation","ENTITY_ID"),entityId,QueryConstants.EQUAL));
        Criteria instanceCriteria = null;
        for(String serviceName : serviceColumnMap.keySet()){
            if(!currentServiceName.equals(serviceName)) {
                String instanceColumn = serviceColumnMap.get(serviceName).getString("instance_column");
                // Adds one "not null" test per other service's instance column. The current
                // service is skipped so its own link does not count.
                instanceCriteria = SDPAPIUtil.mergeCriteria(instanceCriteria, new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", instanceColumn), null, QueryConstants.NOT_EQUAL), false);
            }
        }
        criteria = SDPAPIUtil.mergeCriteria(criteria,instanceCriteria);
        selectQuery.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(selectQuery);
        // Any matching association row means another service still references the instance.
        return !dObj.isEmpty();
    }

    private List<HashMap<String,Object>> handleDelete(JSONObject inputData,Long serviceId) throws Exception {
        Long deviceId = null;
        // "to_be_deleted" may be a single object or an array. optJSONObject yields null for an
        // array, which sends it to the loop branch.
        if(inputData.optJSONObject("to_be_deleted") != null){
            // optLong gives 0 when "id" is absent, so a missing id is looked up as device 0.
            deviceId = inputData.optJSONObject("to_be_deleted").optLong("id");
            JSONObject response = deleteInstance(deviceId,serviceId);
            if(response != null) {
                // The device mapping is removed only when deleteInstance found a linked instance.
                deleteOPMMOIdToDeviceIDMapping(deviceId, serviceId);
                HashMap<String, Object> toReturnMap = new HashMap<>();
                // The single-object form always reports 2000. The array form copies "status_code"
                // from each response, so each response must carry that key.
                toReturnMap.put("status_code", 2000l);
                toReturnMap.put("sdp_device_id", response.getLong("id"));
                toReturnMap.put("response", response);
                toReturnMap.put("id", deviceId);
                return Arrays.asList(toReturnMap);
            } else {
                HashMap<String, Object> toReturnMap = new HashMap<>();
                toReturnMap.put("status_code", IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
                toReturnMap.put("id", deviceId);
                return Arrays.asList(toReturnMap);
            }
        } else {
            JSONArray array = inputData.optJSONArray("to_be_deleted");
            List<HashMap<String,Object>> toReturnList = new ArrayList<>();
            for(Object obj: array){
                deviceId = ((JSONObject)obj).optLong("id");
                JSONObject response = deleteInstance(deviceId,serviceId);
                if(response != null) {
                    deleteOPMMOIdToDeviceIDMapping(deviceId, serviceId);
                    HashMap<String, Object> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", response.getLong("status_code"));
                    toReturnMap.put("sdp_device_id", response.getLong("id"));
                    toReturnMap.put("id", deviceId);
                    toReturnMap.put("response", response);
                    toReturnList.add(toReturnMap);
                } else {
                    HashMap<String, Object> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
                    toReturnMap.put("id", deviceId);
                    toReturnList.add(toReturnMap);
                }
            }
            return toReturnList;
        }
    }

    private JSONObject deleteInstance(Long deviceId, Long serviceId) throws Exception {
        HashMap<String, Long> linkedDevice = getLinkedDevice(deviceId, serviceId);
        if (linkedDevice != null) {
            Long instanceId = linkedDevice.get("instance_id");
            Long entityId = linkedDevice.get("entity_id");
            // An instance that is still linked through another service's instance column is not
            // deleted. It is only delinked and its state updated, so the other integration keeps
            // its record.
            if (isMappedToOtherThanCurrentService(instanceId, entityId, serviceId)) {
                return handleDelinkAndStateUpdate(deviceId, serviceId);
            } else {
                String entityName = CustomModuleUtil.getEntityName(entityId);
                HashMap transientMap = new HashMap();
                transientMap.put("data_from", IntegrationUtil.getInstance().getIntegrationServiceName(serviceId));
                // The GET must run before the DELETE. Its response is the only copy of the record
                // that is returned, and handleDelete reads "id" from it. If the two calls are
                // swapped, the record is gone before it can be read.
                JSONObject deleteResponse = invokeAPICall(Entity.getByName(entityName), null, EntityOperation.GET, instanceId, false,serviceId);
                invokeAPICall(Entity.getByName(entityName), null, EntityOperation.DELETE, instanceId, false,serviceId);
                return deleteResponse;
            }
        }
        return null;
    }

    /**
     * Criteria for the destination modules available to a sync rule of the device type
     */
    public Criteria getDestinationModuleCriteriaForSyncRule(APIRequest apiRequest) throws Exception {
        Long deviceTypeId = null;
        Long serviceID = null;
        // A GET takes the device type from the list filter. Other operations take it from the sync
        // rule bean being saved.
        if(apiRequest.operation == EntityOperation.GET) {
            deviceTypeId = getFilterID(apiRequest);
            serviceID = getServiceIDFromAPIRequest(apiRequest);
            // Without a service ID, no criteria are returned.
            if(serviceID == null){
                return null;
            }
        } else {
            IntegrationSyncRule syncRule = (IntegrationSyncRule) apiRequest.inputData.getCurrentBeanObject();
            deviceTypeId = syncRule.getSourceModuleID();
            serviceID = getServiceID(deviceTypeId);
        }
        Criteria criteria = getModuleCriteria(serviceID);
        ArrayList<Long> destinationModuleIDs = getAssociatedDestinationModuleIDs(deviceTypeId);
        // NOT_IN is added only for a non-empty list, so an empty list leaves the module criteria
        // unchanged.
        if (destinationModuleIDs.size() != 0) {
            // Excludes destination modules already used by any sync rule of this device type. Each
            // destination module is therefore offered once per source type.
            return criteria.and(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), destinationModuleIDs.toArray(), QueryConstants.NOT_IN));
        }
        return criteria;
    }

    /**
     * get filter ID
     */
    public Long getFilterID(APIRequest apiRequest) throws Exception {
        if (apiRequest.inputData == null || apiRequest.inputData.getInputJSON() == null) {
            return null;
        }
        // "list_info" must be present. getJSONObject throws JSONException otherwise.
        JSONObject inputJSON = apiRequest.inputData.getInputJSON().getJSONObject("list_info");
        if(inputJSON.has("filter_by") && inputJSON.getJSONObject("filter_by").has("id")){
            return inputJSON.getJSONObject("filter_by").getLong("id");
        }
        return null;
    }

    /**
     * get Destination module IDs
     */
    public ArrayList<Long> getAssociatedDestinationModuleIDs(Long deviceTypeId) throws Exception {
        ArrayList<Long> toReturnIDs = new ArrayList<>();
        HashMap<Long, HashMap<String, Long>> syncRulesData = getAllSyncRuleData();
        for (Long dataSyncId : syncRulesData.keySet()) {
            HashMap<String, Long> syncRule = syncRulesData.get(dataSyncId);
            // Enabled and disabled rules both count here, because "is_enabled" is not checked.
            if (syncRule.get("source_module").equals(deviceTypeId)) {
                toReturnIDs.add(syncRule.get("destination_module"));
            }
        }
        return toReturnIDs;
    }

    /**
     * get All SyncRuleData Cached
     */
    public HashMap<Long, HashMap<String, Long>> getAllSyncRuleData() throws Exception {
        HashMap<Long, HashMap<String, Long>> syncRuleData = (HashMap<Long, HashMap<String, Long>>) CacheUtil.getFromCache("INTEGRATION_SYNC_RULE_DATA");
        if (syncRuleData == null) {
            syncRuleData = new HashMap<Long, HashMap<String, Long>>();
            SelectQuery sql = new SelectQueryImpl(Table.getTable("IntegrationDataSync"));
            sql.addSelectColumn(Column.getColumn("IntegrationDataSync", "DATASYNC_ID"));
            sql.addSelectColumn(Column.getColumn("IntegrationDataSync", "SOURCE_ENTITY_ID"));
            sql.addSelectColumn(Column.getColumn("IntegrationDataSync", "DESTINATION_ENTITY_ID"));
            sql.addSelectColumn(Column.getColumn("IntegrationDataSync", "IS_ENABLED"));
            DataObject syncDO = DataAccessUtil.getInstance().get(sql);
            Iterator iterator = syncDO.getRows("IntegrationDataSync");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long sourceEntityID = row.getLong("SOURCE_ENTITY_ID");
                Long destinationEntityID = row.getLong("DESTINATION_ENTITY_ID");
                Long dataSyncId = row.getLong("DATASYNC_ID");
                Boolean isEnabled = row.getBoolean("IS_ENABLED");
                HashMap<String, Long> syncRule = new HashMap<>();
                syncRule.put("source_module", sourceEntityID);
                syncRule.put("destination_module", destinationEntityID);
                // The map holds Long values, so the flag is stored as 1 for true and 0 for false.
                syncRule.put("is_enabled", isEnabled ? 1L : 0l);
                syncRuleData.put(dataSyncId, syncRule);
            }
            ArrayList<String> tableNames = new ArrayList<>();
            tableNames.add("IntegrationDataSync");
            // The map is cached together with the table it was built from.
            CacheUtil.addToCache("INTEGRATION_SYNC_RULE_DATA", syncRuleData, tableNames);
        }
        return syncRuleData;
    }

    /**
     * Service ID of the device type
     */
    public Long getServiceID(Long deviceTypeId) throws Exception {
        DataObject deviceTypeDO = getDeviceTypeDO();
        Criteria criteria = new Criteria(Column.getColumn("IntegrationDeviceType","TYPE_ID"),deviceTypeId,QueryConstants.EQUAL);
        Row row = deviceTypeDO.getRow("IntegrationDeviceType",criteria);
        // An unknown device type ends in error 4001 rather than a null service ID.
        if(row == null){
            throw new SDPAPIException("device_type", 4001);
        }
        return row.getLong("SERVICE_ID");
    }

    /**
     * Get module criteria
     */
    private Criteria getModuleCriteria(Long serviceID) throws Exception {
        // Only the first action of the service decides the target category.
        HashMap<String, Object> serviceConf = getFirstServiceConf(serviceID);
        Long catId = null;
        Long baseEntityId = null;
        // The base entity of the category is excluded below, so only its child modules match. If
        // sync_to is neither "asset" nor "cmdb", both IDs stay null.
        if ("asset".equals(serviceConf.get("sync_to"))) {
            catId = CustomModuleUtil.getCategoryId("asset");
            baseEntityId = CustomModuleUtil.getEntityID("asset_asset");
        } else if ("cmdb".equals(serviceConf.get("sync_to"))) {
            catId = CustomModuleUtil.getCategoryId("cmdb");
            baseEntityId = CustomModuleUtil.getEntityID("cmdb");
        }
        Criteria moduleCri = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
        moduleCri = SDPAPIUtil.mergeCriteria(moduleCri, new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), baseEntityId, QueryConstants.NOT_EQUAL));
        return moduleCri;
    }

    /**
     * Gets Service Conf
     */
    public HashMap<String, Object> getServiceConf(Long serviceID) throws Exception {
        JSONObject serviceData = IntegrationUtil.getInstance().getFullServiceData(serviceID);
        JSONArray actions = serviceData.getJSONArray("actions");
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        for (Object action : actions) {
            JSONObject actionObj = (JSONObject) action;
            JSONObject requestConf = actionObj.getJSONObject("request_configs").getJSONObject("request_params");
            String url = requestConf.getString("url");
            // The trailing slash is trimmed before comparing, so "/api/v1/" and "/api/v1" are
            // treated as the same URL.
            if (url.endsWith("/")) {
                url = url.substring(0, url.lastIndexOf("/"));
            }
            String actionName = actionObj.getString("name");
            // An action is skipped only when both its name and its URL differ, so a match on
            // either one selects it. The first matching action wins. If none match, the method
            // returns null.
            if (!actionName.equalsIgnoreCase(getProbName()) && !url.equals(getServiceURL())) {
                continue;
            }
            String syncTo = null;
            // The service named by this literal is always synced to cmdb, whatever its sync_to
            // setting is.
            if ("Applications Manager".equals(serviceName)) {
                syncTo = "cmdb";
            } else {
                // A missing sync_to becomes an empty string, which matches neither "asset" nor
                // "cmdb" later.
                syncTo = requestConf.optJSONObject("sync_to") != null ? requestConf.optJSONObject("sync_to").getString("name") : "";
            }
            // "delete_instance" and "add_attribute_if_not_exists" must be present. getBoolean
            // throws otherwise.
            Boolean deleteInstance = requestConf.getBoolean("delete_instance");
            Boolean canAddAttribute = requestConf.getBoolean("add_attribute_if_not_exists");
            // The asset state is read only when syncing to assets without deleting instances, and
            // is null otherwise.
            Long assetStateId = ("asset".equals(syncTo) && !deleteInstance) ? requestConf.optJSONObject("asset_state").optLong("id") : null;
            HashMap<String, Object> serviceConf = new HashMap<>();
            serviceConf.put("ACTION_ID", actionObj.getLong("id"));
            serviceConf.put("sync_to", syncTo);
            serviceConf.put("delete_instance", deleteInstance);
            serviceConf.put("asset_state", assetStateId);
            serviceConf.put("add_attribute_if_not_exists",canAddAttribute);
            return serviceConf;
        }
        return null;
    }

    /**
     * Get First Service Conf
     */
    public HashMap<String, Object> getFirstServiceConf(Long serviceID) throws Exception {
        JSONObject serviceData = IntegrationUtil.getInstance().getFullServiceData(serviceID);
        JSONArray actions = serviceData.getJSONArray("actions");
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        // No actions means no configuration, so the method returns null.
        if (actions.isEmpty()) {
            return null;
        }
        // The first action supplies every value, including "ACTION_ID".
        JSONObject requestConf = actions.getJSONObject(0).getJSONObject("request_configs").getJSONObject("request_params");
        String syncTo = null;
        if ("Applications Manager".equals(serviceName)) {
            syncTo = "cmdb";
        } else {
            syncTo = requestConf.optJSONObject("sync_to") != null ? requestConf.optJSONObject("sync_to").getString("name") : "";
        }
        Boolean deleteInstance = requestConf.getBoolean("delete_instance");
        Boolean canAddAttribute = requestConf.getBoolean("add_attribute_if_not_exists");
        Long assetStateId = ("asset".equals(syncTo) && !deleteInstance) ? requestConf.optJSONObject("asset_state").optLong("id") : null;
        HashMap<String, Object> serviceConf = new HashMap<>();
        serviceConf.put("ACTION_ID", actions.getJSONObject(0).getLong("id"));
        serviceConf.put("sync_to", syncTo);
        serviceConf.put("delete_instance", deleteInstance);
        serviceConf.put("asset_state", assetStateId);
        serviceConf.put("add_attribute_if_not_exists",canAddAttribute);
        return serviceConf;
    }
}
