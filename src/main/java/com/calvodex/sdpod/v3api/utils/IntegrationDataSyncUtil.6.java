package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationDataSyncUtil {


    private HashMap<String, JSONObject> serviceColumnMap = null;

    /**
     * Synchronized on this object, so the lookup of an existing relationship and the following add
     * or delete cannot interleave with another call on the same instance. One result map is added
     * per input entry that fails or finishes.
     */
    public synchronized List<HashMap<String, Long>> handleRelationshipCRUDOperation(JSONObject inputData, Long serviceId, String operation) throws Exception {
        JSONArray inputArray = new JSONArray();
        List<HashMap<String, Long>> toReturnList = new ArrayList<>();
        // The key may hold one object or an array. A single object is wrapped so that the loop
        // treats both forms the same way.
        if (inputData.optJSONArray("integration_relationship") != null) {
            inputArray = inputData.getJSONArray("integration_relationship");
        } else {
            inputArray.put(inputData.getJSONObject("integration_relationship"));
        }
        for (Object input : inputArray) {
            JSONObject inputObj = (JSONObject) input;
            // optLong yields 0 when ciid is absent, so 0 means "resolve by device id" below. The
            // destination ciid is only read as a ciid when the source ciid is nonzero.
            Long sourceCIID = inputObj.getJSONObject("source_device").optLong("ciid");
            Long destinationCIID = inputObj.getJSONObject("destination_device").optLong("ciid");
            HashMap<String, Long> sourceLinkedDevice = null;
            HashMap<String, Long> destinationLinkedDevice = null;

            Long sourceDeviceId = null;
            Long destinationDeviceId = null;

            if (sourceCIID.longValue() == 0) {
                // ciid not passed in input data
                validateAndPreprocessInputData(inputObj, serviceId);

                // After preprocessing, both device ids must be present, since getLong throws
                // otherwise. An id of -1 marks a side with no device; that side stays null and
                // matching later uses the other side alone.
                sourceDeviceId = inputObj.getJSONObject("source_device").getLong("id");
                destinationDeviceId = inputObj.getJSONObject("destination_device").getLong("id");

                if (sourceDeviceId != -1) {
                    // get the SDP instance corresponding to this device id and service
                    sourceLinkedDevice = getLinkedDevice(sourceDeviceId, serviceId);
                }
    
                if (destinationDeviceId != -1) {
                    // get the SDP instance corresponding to this device id and service
                    destinationLinkedDevice = getLinkedDevice(destinationDeviceId, serviceId);
                }

                // With both sides at -1 there is nothing to match, so the entry is reported as
                // failed and skipped.
                if (sourceDeviceId == -1 && destinationDeviceId == -1) {
                    HashMap<String, Long> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_FAILURE);
                    toReturnList.add(toReturnMap);
                    continue;
                }
            } else {
                // ciid passed in input data
                sourceLinkedDevice = new HashMap<>();
                sourceLinkedDevice.put("instance_id", sourceCIID);

                // Each ciid must resolve to a CI type. The source is checked first, so when both
                // are unknown only the source ciid is reported.
                Long ciTypeID = CMDBApiUtil.getInstance().getEntityIDForCIID(sourceCIID);
                if (ciTypeID == null) {
                    HashMap<String, Long> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
                    toReturnMap.put("id", sourceCIID);
                    toReturnList.add(toReturnMap);
                    continue;
                }
                sourceLinkedDevice.put("entity_id", ciTypeID);

                //For destination
                destinationLinkedDevice = new HashMap<>();
                destinationLinkedDevice.put("instance_id", destinationCIID);
                ciTypeID = CMDBApiUtil.getInstance().getEntityIDForCIID(destinationCIID);
                if (ciTypeID == null) {
                    HashMap<String, Long> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
                    toReturnMap.put("id", destinationCIID);
                    toReturnList.add(toReturnMap);
                    continue;
                }
                destinationLinkedDevice.put("entity_id", ciTypeID);
            }

            String relationshipType = inputObj.getJSONObject("relationship_type").getString("name");
            String inverseRelationshipType = inputObj.getJSONObject("relationship_type").optString("inverse_name");

            // A side with no linked device gives null ids here. The relationship lookup then
            // matches on the known side only, and delete removes every relationship of this type
            // on that side.
            Long sourceInstanceId = sourceLinkedDevice != null ? sourceLinkedDevice.get("instance_id") : null;
            Long sourceEntityId = sourceLinkedDevice != null ? sourceLinkedDevice.get("entity_id") : null;
            Long destinationInstanceId = destinationLinkedDevice != null ? destinationLinkedDevice.get("instance_id") : null;
            Long destinationEntityId = destinationLinkedDevice != null ? destinationLinkedDevice.get("entity_id") : null;

            JSONObject response = null;

            // Type lookup uses both names. When no type matches and an inverse name is given, a
            // new type is created. With no inverse name, a missing type makes the entry fail.
            HashMap<String, Object> relationshipTypeObj = getRelationshipTypeDetails(relationshipType, inverseRelationshipType);
            Long relationshipTypeId = null;

            if (relationshipTypeObj != null) {
                relationshipTypeId = (Long) relationshipTypeObj.get("id");
            } else if (inverseRelationshipType != null && !inverseRelationshipType.isEmpty()) {
                relationshipTypeId =  addRelationshipTypeAndGetId(inverseRelationshipType, relationshipType);
            }

            if (relationshipTypeId == null) {
                //Neither relationship nor inverserelationship type was available and was not able to add inverse
                HashMap<String, Long> toReturnMap = new HashMap<>();
                toReturnMap.put("status_code", 4007L);
                toReturnList.add(toReturnMap);
                continue;
            }

            // This match ignores direction, so an existing relationship from destination to source
            // also counts here.
            Long currentRelationshipId = getRelationshipId(sourceInstanceId, destinationInstanceId, relationshipTypeId);

            if ("delete".equals(operation)) {
                if (currentRelationshipId == null) {
                    HashMap<String, Long> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", 4007L);
                    toReturnList.add(toReturnMap);
                    continue;
                }

                if(sourceInstanceId == null) {
                    response = deleteAllRelationship(destinationInstanceId, destinationEntityId, relationshipTypeId, serviceId);
                } else if(destinationInstanceId == null) {
                    response = deleteAllRelationship(sourceInstanceId, sourceEntityId, relationshipTypeId, serviceId);
                } else
                {
                    response = deleteRelationship(sourceInstanceId, sourceEntityId, currentRelationshipId, serviceId);
                }

                if (response.getLong("status_code") != 2000) {
                    HashMap<String, Long> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", response.getLong("status_code"));
                    toReturnMap.put("id", currentRelationshipId);
                    toReturnList.add(toReturnMap);
                    continue;
                }
            } else {
                if (currentRelationshipId != null) {
                    // Relationship already present, do not proceed further. Send response error.
                    HashMap<String, Long> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_AVAILABLE);
                    toReturnMap.put("id", currentRelationshipId);
                    toReturnList.add(toReturnMap);
                    return toReturnList;
                } else {
                    // With different relationshipTypeId also we need to check whether the relation is available
                    currentRelationshipId = getRelationshipId(sourceInstanceId, destinationInstanceId, null);
                    if (currentRelationshipId != null) {
                        // Delete it and do further action
                        JSONObject deleteResponse = deleteRelationship(sourceInstanceId, sourceEntityId, currentRelationshipId, serviceId);
                        if (deleteResponse.getLong("status_code") != 2000) {
                            HashMap<String, Long> toReturnMap = new HashMap<>();
                            toReturnMap.put("status_code", deleteResponse.getLong("status_code"));
                            toReturnMap.put("id", currentRelationshipId);
                            toReturnList.add(toReturnMap);
                            continue;
                        }
                    }
                    response = addRelationship(sourceInstanceId, sourceEntityId, destinationInstanceId, destinationEntityId, relationshipType, inverseRelationshipType, serviceId);
                    handleVMRelationship(sourceInstanceId, destinationInstanceId, relationshipType, serviceId);
                }
            }

            // Device ids are set only for entries resolved by device id. For ciid entries they
            // stay null.
            HashMap<String, Long> toReturnMap = new HashMap<>();
            toReturnMap.put("status_code", response.getLong("status_code"));
            toReturnMap.put("source_instance_id",sourceInstanceId);
            toReturnMap.put("destination_instance_id",destinationInstanceId);
            toReturnMap.put("source_device_id",sourceDeviceId);
            toReturnMap.put("destination_device_id",destinationDeviceId);
            if (response.has("id")) {
                toReturnMap.put("id", response.getLong("id"));
            }
            toReturnList.add(toReturnMap);
        }
        return toReturnList;
    }

    /**
     * Builds (source = S and destination = D) merged with (source = D and destination = S), so the
     * pair is found in either orientation. A null side is dropped from each half. For example, S =
     * 10 and D = null checks source = 10 together with destination = 10. Only the INSTANCE_ID of
     * the first returned row is used.
     */
    private Long getRelationshipId(Long sourceInstanceID, Long destinationInstanceID, Long relationshipTypeID) throws Exception {
        // Need to check with both source and destination
        Criteria cri = sourceInstanceID != null ? new Criteria(Column.getColumn("InstanceRelationship","SOURCE_INSTANCE_ID"), sourceInstanceID, 0) : null;
        cri = SDPAPIUtil.mergeCriteria(cri, destinationInstanceID != null?new Criteria(Column.getColumn("InstanceRelationship","DESTINATION_INSTANCE_ID"), destinationInstanceID, 0):null);


        Criteria criteria = destinationInstanceID != null ? new Criteria(Column.getColumn("InstanceRelationship","SOURCE_INSTANCE_ID"), destinationInstanceID, 0) : null;
        criteria = SDPAPIUtil.mergeCriteria(criteria, sourceInstanceID != null ? new Criteria(Column.getColumn("InstanceRelationship","DESTINATION_INSTANCE_ID"), sourceInstanceID, 0) : null);

        cri = SDPAPIUtil.mergeCriteria(criteria, cri, false);

        if (relationshipTypeID != null) {
            cri = cri.and(new Criteria(Column.getColumn("InstanceRelationship","ASSOCIATION_TYPEID"), relationshipTypeID, 0));
        }

        DataObject dataObject = DataAccessUtil.getInstance().get("InstanceRelationship", cri);

        if (dataObject.isEmpty()) {
            return null;
        }

        Row row = dataObject.getFirstRow("InstanceRelationship");

        return row.getLong("INSTANCE_ID");
    }

    private HashMap<String, Object> getRelationshipTypeDetails(String typeName, String inverseName) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AssociationType"));
        selectQuery.addSelectColumn(Column.getColumn("AssociationType", "ASSOCIATION_TYPEID"));
        selectQuery.addSelectColumn(Column.getColumn("AssociationType", "TYPE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("AssociationType", "INVERSE_TYPE_NAME"));

        Criteria criteria = new Criteria(Column.getColumn("AssociationType", "TYPE_NAME"), typeName, 0);

        if (inverseName != null && !inverseName.isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("AssociationType", "INVERSE_TYPE_NAME"), inverseName, 0));
        } else {
            // With no inverse name, a type stored with this name in its inverse column also
            // matches. For example, a type stored as "Runs on" with inverse "Hosts", requested as
            // "Hosts", is found and gets isInverse true. When an inverse name is given, both
            // columns must match, so isInverse is always false.
            criteria = criteria.or(new Criteria(Column.getColumn("AssociationType", "INVERSE_TYPE_NAME"), typeName, 0));
        }

        criteria = criteria.and(new Criteria(Column.getColumn("AssociationType", "IS_DELETED"), false, 0));

        selectQuery.setCriteria(criteria);

        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

        if (dataObject.isEmpty()) {
            return null;
        }

        Row row = dataObject.getFirstRow("AssociationType");
        Long typeId = row.getLong("ASSOCIATION_TYPEID");
        HashMap<String, Object> toReturnMap = new HashMap<>();
        toReturnMap.put("id", typeId);
        if (typeName.equals(row.getString("TYPE_NAME"))) {
            toReturnMap.put("isInverse", false);
        } else {
            toReturnMap.put("isInverse", true);
        }
        return toReturnMap;
    }

    /**
     * Posts under the source instance's module with the destination and type id. The data_from
     * value tags the change with the integration service name. Returns response_status, with id
     * and both instance ids added on success.
     */
    private JSONObject addRelationship(Long sourceInstanceId, Long sourceEntityId, Long destinationInstanceId, Long destinationEntityId, String relationshipType, String inverseRelationshipType, Long serviceID ) throws Exception {
        // The type is resolved again by name here, not taken from the caller's lookup. If it is
        // missing and an inverse name is given, a new type is created. With no inverse name,
        // nothing is added and null is returned.
        HashMap<String, Object> relationshipMap =  getRelationshipTypeDetails(relationshipType, inverseRelationshipType);
        Long relationshipTypeId = null;
        Boolean isInverse = false;
        if (relationshipMap != null) {
            relationshipTypeId = (Long) relationshipMap.get("id");
            isInverse = (Boolean) relationshipMap.get("isInverse");
        } else if (relationshipMap == null && inverseRelationshipType != null && !inverseRelationshipType.isEmpty()) {
            relationshipTypeId = addRelationshipTypeAndGetId(relationshipType, inverseRelationshipType);
        }

        if (relationshipTypeId != null) {
            JSONObject inputData = new JSONObject();
            inputData.put("destination", new JSONObject().put("id", destinationInstanceId));
            inputData.put("relationship_type", new JSONObject().put("id", relationshipTypeId));
            // is_inverse is sent only when the type was matched through its inverse name, so the
            // stored relationship reads in the requested direction.
            if (isInverse) {
                inputData.put("is_inverse", true);
            }
            String url = "/" + CustomModuleUtil.getModuleDetails(sourceEntityId).getApiPluralName() + "/" + sourceInstanceId + "/assoc_ci_relationships";

            HashMap transientMap = new HashMap<>();
            transientMap.put("data_from", IntegrationUtil.getInstance().getIntegrationServiceName(serviceID));
            APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("association_ci_relationship",url,inputData,ServiceDeskUtil.getInstance().getSystemUser(),false,false,false,false, transientMap,false,false);
            if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                JSONObject response = apiRequest.result.getResultJSON(EntityOperation.ADD);
                Long id = response.getJSONObject("assoc_ci_relationships").getLong("id");
                JSONObject resultJSON = response.getJSONObject("response_status");
                resultJSON.put("source_instance_id", sourceInstanceId);
                resultJSON.put("destination_instance_id", destinationInstanceId);
                resultJSON.put("relationship_type_id", relationshipTypeId);
                resultJSON.put("id", id);
                return resultJSON;
            } else {
                JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.ADD);
                return resultJSON.getJSONObject("response_status");
            }
        }

        return null;
    }

    /**
     * The relationship is addressed under the given source instance's module URL. Only
     * response_status from the delete result is returned.
     */
    private JSONObject deleteRelationship(Long sourceInstanceId, Long sourceEntityId, Long relationshipId, Long serviceID) throws Exception {
        String url = "/" + CustomModuleUtil.getModuleDetails(sourceEntityId).getApiPluralName() + "/" + sourceInstanceId + "/assoc_ci_relationships/" + relationshipId;

        HashMap transientMap = new HashMap<>();
        transientMap.put("data_from", IntegrationUtil.getInstance().getIntegrationServiceName(serviceID));
        APIResult deleteResult = SDPAPIUtil.invokeDeleteAPI("association_ci_relationship", relationshipId, url, ServiceDeskUtil.getInstance().getSystemUser(),false,false,false, transientMap).result;
        JSONObject resultJSON = deleteResult.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status");
        return resultJSON;
    }
    /**
     *
     * @param deviceTypeId ASSET or CI Device type ID
     * @return sync to value for the given service
     */
    public String getSyncToByDeviceTypeID(Long deviceTypeId) throws Exception {
        Long serviceID = getServiceID(deviceTypeId);
        HashMap<String, Object> serviceConf = getFirstServiceConf(serviceID);
        return (String) serviceConf.get("sync_to");
    }

    /**
     * Remove the device mapping and handle the state change (in case of ASSET).
     * For every device that is not available, the error info is added to the returned list
     * and the iteration continues.
     */
    private List<HashMap<String, Object>> removeMappingAndHandleStateChange(JSONObject inputData, Long serviceId) throws Exception {

        //Input can be either a JSONObject or a JSONArray

        Long deviceId = null;
        // optJSONObject is null when the value is an array, so a single object is handled here and
        // returned as a one-element list.
        if (inputData.optJSONObject("to_be_deleted") != null) {
            deviceId = inputData.optJSONObject("to_be_deleted").optLong("id");
            // The device mapping is removed only after the delink succeeds. An exception from the
            // state update ends the whole call, so results for array entries handled earlier are
            // not returned.
            JSONObject response = handleDelinkAndStateUpdate(deviceId, serviceId);
            if (response != null) {
                //if response is null then the respective entry is not available in the database so no need to delete
                deleteOPMMOIdToDeviceIDMapping(deviceId, serviceId);
                HashMap<String, Object> toReturnMap = new HashMap<>();
                toReturnMap.put("status_code",2000L);
                toReturnMap.put("sdp_device_id",response.getLong("id"));
                toReturnMap.put("id",deviceId);
                toReturnMap.put("response",response);
                toReturnMap.put("message","Deleted in "+ IntegrationUtil.getInstance().getIntegrationServiceName(serviceId) +" but not in SDP");
                // Arrays.asList returns a fixed-size list, so callers cannot add to it.
                return Arrays.asList(toReturnMap);
            } else {
                HashMap<String, Object> toReturnMap = new HashMap<>();
                toReturnMap.put("status_code",IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
                toReturnMap.put("id",deviceId);
                return Arrays.asList(toReturnMap);
            }
        } else {
            JSONArray array = inputData.optJSONArray("to_be_deleted");

            List<HashMap<String, Object>> toReturnList = new ArrayList<>();
            for (Object obj : array) {
                deviceId = ((JSONObject) obj).optLong("id");
                JSONObject response = handleDelinkAndStateUpdate(deviceId, serviceId);
                if (response != null) {
                    //if response is null then the respective entry is not available in the database so no need to delete
                    deleteOPMMOIdToDeviceIDMapping(deviceId, serviceId);
                    HashMap<String, Object> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code",2000L);
                    toReturnMap.put("sdp_device_id",response.getLong("id"));
                    toReturnMap.put("id",deviceId);
                    toReturnMap.put("message","Deleted in "+ IntegrationUtil.getInstance().getIntegrationServiceName(serviceId) +" but not in SDP");
                    toReturnMap.put("response",response);
                    toReturnList.add(toReturnMap);
                } else {
                    //If response is null then not available in the database so not able to update product type or state
                    HashMap<String, Object> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code",IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
                    toReturnMap.put("id",deviceId);
                    toReturnList.add(toReturnMap);
                }
            }
            return toReturnList;
        }
    }

    /**
     * Returns null when the device has no linked instance for this service. Otherwise it delinks
     * the instance, records a sync failure, and returns the updated or fetched record.
     */
    private JSONObject handleDelinkAndStateUpdate(Long deviceId, Long serviceID) throws Exception {
        HashMap<String, Long> linkedDevice = getLinkedDevice(deviceId,serviceID);
        if(linkedDevice == null){
            return null;
        }
        Long instanceId = linkedDevice.get("instance_id");
        Long entityId = linkedDevice.get("entity_id");

        // If the instance is also mapped for another service, only this service's three columns
        // are cleared so the other mapping stays. Otherwise the whole association row is deleted.
        if(isMappedToOtherThanCurrentService(instanceId,entityId,serviceID)) {
            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);

            UpdateQuery updateQuery = new UpdateQueryImpl("IntegrationEntityInstanceAssociation");

            updateQuery.setUpdateColumn(serviceColumnMap.get(serviceName).getString("instance_column"), null);
            updateQuery.setUpdateColumn(serviceColumnMap.get(serviceName).getString("type_column"), null);
            updateQuery.setUpdateColumn(serviceColumnMap.get(serviceName).getString("ACTION_ID_COLUMN"),null);
            Criteria criteria =  new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"), instanceId, 0);
            criteria =  criteria.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"), entityId, 0));
            updateQuery.setCriteria(criteria);
            ResourcesUtil.getInstance().update(updateQuery);
        } else {
            Criteria toDeleteMapping = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation","INSTANCE_ID"), instanceId, 0);
            toDeleteMapping = toDeleteMapping.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation","ENTITY_ID"), entityId, 0));
            ResourcesUtil.getInstance().delete(toDeleteMapping);
        }

        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);

        // The instance id is used as the device name
        addSyncFailedDevice(new JSONObject().put("id", deviceId).put("name", instanceId.toString()),"Deleted in "+ serviceName +" product not in SDP",linkedDevice.get("device_type"));

        HashMap<String, Object> serviceConf = getServiceConf(serviceID);
        String syncTo = (String) serviceConf.get("sync_to");

        String entityName = CustomModuleUtil.getEntityName(entityId);
        Entity entity = Entity.getByName(entityName);

        // Only sync_to "asset" changes the state, setting it to the configured asset_state. Any
        // other value just fetches the record so the caller still gets its id.
        if(syncTo.equals("asset")) {
            Long assetStateId = (Long) serviceConf.get("asset_state");

            JSONObject stateUpdateData = new JSONObject();
            stateUpdateData.put("state", new JSONObject().put("id", assetStateId));
            EntityBeanObject productTypeUpdate = EntityBeanObject.getNewBeanObject(entity, stateUpdateData);

            JSONObject response = invokeAPICall(entity, productTypeUpdate, EntityOperation.UPDATE, instanceId, true, serviceID);
            if (response == null) {
                // The message is read and then cleared so it does not carry over into the result
                // for a later device.
                String currentErrorMsg = getErrorMsg();
                setErrorMsg(null);
                addSyncFailedDevice(new JSONObject().put("id", deviceId).put("name", instanceId.toString()),currentErrorMsg,linkedDevice.get("device_type"));
                // Stop processing further devices when the state update fails
                throw new SDPAPIException(currentErrorMsg, 4004);
            }
            return response;
        } else {
            return invokeAPICall(entity, null, EntityOperation.GET, instanceId, true, serviceID);
        }

    }


}
