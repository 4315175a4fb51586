package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.IntegrationDeviceType;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationDataSyncUtil {

	private static final Logger LOGGER = Logger.getLogger("IntegrationDataSync");

	/**
	 * Walks the sync rules of the source module page by page and returns the first rule that
	 * resolves currentBean to a destination record. The result is a map with "instance_id" and
	 * "integration_sync_rule", or null when no rule matches.
	 */
	private HashMap getSyncRuleBasedOnIdentifier(Long sourceModuleID, JSONObject currentBean) throws Exception {
		int start_index = 1;
		Boolean hasMoreRow = false;
		IntegrationSyncRule syncRule = null;
		Long destinationDeviceID = null;
		HashMap toReturnMap = null;
		int syncRuleCount = 0;
		ArrayList<Boolean> hasNullValueFromIdentificationRule = new ArrayList<>();
		do { //List All Sync rule from source module ID.
			JSONObject listInfo = getSearchCriteriaForSyncRule(sourceModuleID, null, start_index);
			Long serviceID = getServiceID(sourceModuleID);
			JSONObject inputData = new JSONObject().put("list_info", listInfo);
			inputData.put("service", new JSONObject().put("id", serviceID));
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("integration_sync_rule", inputData, null, null, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, null, null, null,false).result;
			JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
			hasMoreRow = resultJSON.getJSONObject("list_info").getBoolean("has_more_rows");
			JSONArray syncRuleArray = (JSONArray) resultJSON.get("integration_sync_rules");
			//Get Matching bean
			for (int index = 0; index < syncRuleArray.length(); index++) {
				// Counts every rule examined across all pages, so the check after the loop can
				// tell whether the module has exactly one rule.
				syncRuleCount++;
				syncRule = (IntegrationSyncRule) (Object) syncRuleArray.getJSONObject(index);
				destinationDeviceID = getSdpDeviceIDFromIdentifyRule(syncRule, currentBean, hasNullValueFromIdentificationRule);
				if (destinationDeviceID != null) {
					break;
				}
			}
			// Breaking on a match keeps syncRule pointing at the matching rule. Otherwise paging
			// stops only when the server reports no more rows.
			if (destinationDeviceID != null || !hasMoreRow) {
				break;
			}
			// The next page starts 100 rows later, giving start indexes 1, 101, 201 and so on.
			start_index += 100;
		} while (true);
		if (destinationDeviceID != null) {
			toReturnMap = new HashMap<>();
			toReturnMap.put("instance_id", destinationDeviceID);
			toReturnMap.put("integration_sync_rule", syncRule);
		}
		else if(syncRuleCount == 1 && !hasNullValueFromIdentificationRule.isEmpty() && hasNullValueFromIdentificationRule.get(0)) {
			throw new SDPAPIException("The specified field in the identification rule is empty. Ensure data is available in integrated product or update the rule to use a valid field.",4001);
		}
		return toReturnMap;
	}

	/**
	 * Returns the destination record id for currentBean, or null in four cases: the rule has no
	 * identification criteria, a referenced source field is empty, the list call fails, or no
	 * listed record passes the contains check.
	 */
	private Long getSdpDeviceIDFromIdentifyRule(IntegrationSyncRule integrationSyncRule, JSONObject currentBean, ArrayList<Boolean> hasNullValueFromIdentificationRule) throws Exception {
		JSONArray identificationRule = (JSONArray) integrationSyncRule.getIdentifierRule();
		if(identificationRule == null || identificationRule == JSONObject.NULL || identificationRule.isEmpty()) {
			return (Long) null;
		}
		Entity destinationEntity = Entity.getByName(integrationSyncRule.getDestinationModule().getString("name"));
		ArrayList<String>  nullValueFields = new ArrayList<String>();
		JSONArray searchCriteria = getSearchCriteriaForIdentificationRule((JSONArray) integrationSyncRule.getIdentifierRule(), currentBean, destinationEntity,integrationSyncRule.getSourceModuleID(),nullValueFields);
		// Any empty source field ends matching for this rule. The failure is recorded against the
		// device, and the flag tells the caller why no id was found.
		if(!nullValueFields.isEmpty()) {
			 // Display names are joined with no separator.
			 String errorMsg="The specified field in the identification rule ("+nullValueFields.stream().collect(Collectors.joining())+") is empty. Ensure data is available in integrated product or update the rule to use a valid field.";
		     addSyncFailedDevice(currentBean, errorMsg, integrationSyncRule.getSourceModuleID());
	         hasNullValueFromIdentificationRule.add(true);
			 return (Long) null;
		}
		JSONObject desListInfo = getListInfo(searchCriteria);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(destinationEntity.getName(), desListInfo, null, ServiceDeskUtil.getInstance().getSystemUser(), true, false);
		if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			return (Long) null;
		}
		JSONObject desResultJSON = ((APIResult)apiRequest.result).getResultJSON(EntityOperation.GET);
		JSONArray destinationArray = (JSONArray) desResultJSON.get(destinationEntity.getPluralName());
		// Only the first page of up to 100 candidates is examined. Each candidate is rechecked,
		// and the first one that passes wins.
		if (!destinationArray.isEmpty()) {
			for (int i = 0; i < destinationArray.length(); i++) {
				JSONObject jObj = destinationArray.getJSONObject(i);
				if (checkIfBeanMatchingIPAddressWithContainsCondition(identificationRule, currentBean, jObj, destinationEntity)) {
					return jObj.getLong("id");
				}
			}
		}
		return (Long) null;
	}

	/**
	 * Asks only for ids, sorted by name ascending from the first row, so the first-match choice
	 * above is repeatable.
	 */
	private JSONObject getListInfo(JSONArray searchCriteria) {
		JSONObject searchObj = new JSONObject();
		searchObj.put("row_count", 100);
		searchObj.put("fields_required", new JSONArray().put("id"));
		searchObj.put("sort_field", "name");
		searchObj.put("sort_order", "asc");
		searchObj.put("start_index", 1);
		searchObj.put("search_criteria", searchCriteria);
		return searchObj;
	}

	/**
	 * Turns the identification rule into list search criteria, recursing into children. Empty
	 * source fields are collected by display name in nullValueFields.
	 */
	private JSONArray getSearchCriteriaForIdentificationRule(JSONArray identificationRuleArray, JSONObject currentBean, Entity destinationEntity,Long sourceModuleID,ArrayList<String> nullValueFields) throws Exception {
		JSONArray jsonArray = new JSONArray();
		for (int index = 0; index < identificationRuleArray.length(); index++) {
			JSONObject jObj = new JSONObject();
			JSONObject ruleObj = identificationRuleArray.getJSONObject(index);
			String sourceFieldName = ruleObj.getString("source_field");
			String condition = ruleObj.getString("condition");
			Object value = currentBean.has(sourceFieldName) ? currentBean.get(sourceFieldName) : null;
			if(value == null || value == JSONObject.NULL) {
				// An empty DNS name is left out of the criteria instead of being reported as
				// empty.
				if("sline_dns_name".equals(sourceFieldName)) {
					continue;
				}else {
					nullValueFields.add(getDisplayNameOfDeviceTypeField(sourceFieldName,sourceModuleID));
				}
			}
			String destinationFieldName = ruleObj.getString("destination_field");
			Field destinationField = EntityFields.getFieldByName(destinationEntity, destinationFieldName);
			// A dynamic field has to be qualified with its holder name, giving "holder.field".
			if (destinationField.isDynamicField()) {
				DynamicField dynamicField = (DynamicField) destinationField;
				destinationFieldName = dynamicField.getUdfHolder().getName() + "." + destinationFieldName;
			}
			jObj.put("field", destinationFieldName);
			jObj.put("condition", condition);
			jObj.put("logical_operator", ruleObj.getString("logical_operator"));
			// Criteria built from an empty value are never sent, because the caller stops as soon
			// as nullValueFields is non-empty.
			if(value == null) {
				jObj.put("value",JSONObject.NULL);
				}else {
					jObj.put("values", new JSONArray().put(value));
				}
			if (ruleObj.optJSONArray("children") != null && !ruleObj.optJSONArray("children").isEmpty()) {
				jObj.put("children", getSearchCriteriaForIdentificationRule(ruleObj.getJSONArray("children"), currentBean, destinationEntity,sourceModuleID,nullValueFields));
			}
			jsonArray.put(jObj);
			// A "starts with" rule on name also gets an OR'ed exact-match criterion, so a record
			// whose name equals the value is found as well. This criterion uses the destination
			// field name exactly as stored in the rule.
			if ("name".equals(sourceFieldName) && Operation.Conditions.SW.getKey().equals(condition)) {
				JSONObject equalCondition = new JSONObject();
				equalCondition.put("field", ruleObj.getString("destination_field"));
				equalCondition.put("condition", Operation.Conditions.IS.getKey());
				equalCondition.put("logical_operator", "OR");
				equalCondition.put("value", new JSONArray().put(value));
				jsonArray.put(equalCondition);
			}
		}
		return jsonArray;
	}

	/**
	 * Sets the INDEX of every IntegrationDataSync row of the source module from the order of ids
	 * in "index". For example, [7,3,9] gives 7→1, 3→2, 9→3. The ids must match the module's rows
	 * exactly: an unknown row or a leftover id raises 4001 before anything is written.
	 */
	public void applyReorder(JSONObject inputData)throws Exception {
		Long srcEntId = inputData.getJSONObject("source_module").getLong("id");
		JSONArray index = inputData.getJSONArray("index");
		HashMap<Long, Long> indexMap = new HashMap<Long, Long>();
		Long serviceID = IntegrationDataSyncUtil.getInstance().getServiceID(srcEntId);
		if(!isAuthorizedForService(serviceID)) {
			throw new SDPAPIException(4002);
		}
		for(int i = 0; i < index.length(); i++)
		{
			// A repeated id keeps its later position, because put overwrites the earlier one.
			indexMap.put(index.getLong(i), (long)(i+1));
		}
		Criteria searchCriteria = new Criteria(Column.getColumn("IntegrationDataSync", "SOURCE_ENTITY_ID"),srcEntId, 0);
		DataObject dataObject=DataAccessUtil.getInstance().get("IntegrationDataSync", searchCriteria);
		Iterator iterator = dataObject.getRows("IntegrationDataSync");
		while(iterator.hasNext()) {
			Row currRow = (Row)iterator.next();
			Long dataSyncId = (Long)currRow.getLong("DATASYNC_ID");
			if(!indexMap.containsKey(dataSyncId)) {
				throw new SDPAPIException(4001);
			}
			currRow.set("INDEX", indexMap.get(dataSyncId));
			dataObject.updateRow(currRow);
			// Removing each matched id lets the check below detect ids that belong to no row.
			indexMap.remove(dataSyncId);
		}
		if(!indexMap.isEmpty()) {
			throw new SDPAPIException(4001);
		}
		DataAccessUtil.getInstance().update(dataObject);
	}

	/**
	 * The device type is updated only when its name or its set of fields differs.
	 */
	private void handleMetainfoUpdate(Long deviceTypeID, JSONObject inputData)throws Exception {
		JSONObject newMetaInfo = inputData.getJSONObject("meta_info");
		JSONObject oldMetaInfo = getMetaInfo(deviceTypeID);
		if (isDifferentMetainfo(oldMetaInfo, newMetaInfo)) {
			updateMetaInfo(deviceTypeID, inputData);
		}
	}

	/**
	 * Returns null when the device type data object or its table is absent.
	 */
	public JSONObject getMetaInfo(Long id)throws Exception {
		DataObject deviceTypeDO = getDeviceTypeDO();
		if(deviceTypeDO!=null && deviceTypeDO.containsTable("IntegrationDeviceType")) {
			Row row = deviceTypeDO.getRow("IntegrationDeviceType", new Criteria(Column.getColumn("IntegrationDeviceType", "TYPE_ID"), id,0));
			return new JSONObject(row.getString("META_INFO"));
		}
		return null;
	}

	public String getDeviceAPIName(Long deviceTypeID)throws Exception {
		DataObject deviceTypeDO = getDeviceTypeDO();
		if(deviceTypeDO!=null && deviceTypeDO.containsTable("IntegrationDeviceType")) {
			Row row = deviceTypeDO.getRow("IntegrationDeviceType", new Criteria(Column.getColumn("IntegrationDeviceType", "TYPE_ID"), deviceTypeID,0));
			return row.getString("DEVICE_TYPE");
		}
		return null;
	}

	private void updateMetaInfo(Long deviceTypeID, JSONObject inputData)throws Exception {
		JSONObject metaInfo = inputData.getJSONObject("meta_info");
		JSONObject deviceInputData = new JSONObject();
		deviceInputData.put("name", metaInfo.getString("name"));
		deviceInputData.put("meta_info", metaInfo);
		APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("integration_device_type", deviceTypeID, null, deviceInputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false,false);
		if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			List<EntityMessages> ems= apiRequest.er.getMessages();
			String errormessage="";
			// Only the first message of the first entity is used. If there is none, errormessage
			// stays empty.
			if(ems!=null && ems.get(0)!=null) {
				EntityMessages em=ems.get(0);
				List<Message> msgList = em.getMessages();
				if(msgList!=null && msgList.get(0)!=null) {
					Message emsg = msgList.get(0);
					JSONObject msg=emsg.getMessageJSON();
					errormessage="Field - "+msg.optString("field")+" :  Message - "+msg.optString("message")+" "+msg.optString("status_code");
				}
			}
			// The failure is recorded against the device before 4004 is thrown.
			addSyncFailedDevice(inputData.getJSONObject("device_info"), errormessage, deviceTypeID);
			throw new SDPAPIException(errormessage,4004);
		}
		LOGGER.log(Level.INFO, "Meta info updated for device type : "+getDeviceAPIName(deviceTypeID));
	}

	/**
	 * Prunes mappings for fields gone from the meta info and adds mappings for fields returned by
	 * updateModuleWithFields. It saves only if something changed. It returns the rule from the
	 * update response, or the input bean when nothing changed or the update failed.
	 */
	private IntegrationSyncRule updateIntegrationSyncRule(IntegrationSyncRule bean)throws Exception {
		Long deviceTypeID = bean.getSourceModuleID();
		Long destinationModuleID = bean.getDestinationModuleID();
		Long serviceID = getServiceID(deviceTypeID);
		String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		Map<String, Object> conf = getServiceConf(serviceID);
		Boolean canAddAttribute = (Boolean) conf.get("add_attribute_if_not_exists");
		String syncTo = (String) conf.get("sync_to");
		Boolean isFieldMappingChanged = false;
		JSONObject metaInfo = IntegrationDataSyncUtil.getInstance().getMetaInfo(deviceTypeID);
		isFieldMappingChanged = removeDeletedFieldsFromFieldMapping(bean,metaInfo);
		HashMap<String, String> fieldMap = updateModuleWithFields(metaInfo, serviceName,
				canAddAttribute, syncTo,destinationModuleID);
		if(fieldMap !=null && ! fieldMap.isEmpty() ) {
			JSONArray fieldMapping = (JSONArray) bean.getFieldMapping();
			Set<String> existingFieldsInMapping = new HashSet<>();
			Set<String> existingSDPFieldsInMapping = new HashSet<>();
			if(fieldMapping!=null){
				fieldMapping.forEach(mapField->{
					JSONObject fieldMappingJson = (JSONObject) mapField;
					existingFieldsInMapping.add(fieldMappingJson.optJSONObject("source_field").getString("name"));
					existingSDPFieldsInMapping.add(fieldMappingJson.optJSONObject("destination_field").getString("name"));
				});
			}
			for(String field:fieldMap.keySet()) {
				// A pair is added only when neither its source field nor its destination field is
				// already mapped, so an existing mapping on either side is never duplicated.
				if(!existingFieldsInMapping.contains(field) && !existingSDPFieldsInMapping.contains(fieldMap.get(field))) {
					JSONObject fieldMappingJson = new JSONObject();
					fieldMappingJson.put("source_field", new JSONObject().put("name", field));
					fieldMappingJson.put("destination_field", new JSONObject().put("name", fieldMap.get(field)));
					EntityBeanObject integrationFieldMapping = EntityBeanObject.getNewBeanObject(Entity.getByName("integration_field_mapping"),fieldMappingJson);
					if(fieldMapping == null) {
						fieldMapping = new JSONArray();
					}
					fieldMapping.put(integrationFieldMapping);
					isFieldMappingChanged = true;
				}
			}
			if(isFieldMappingChanged) {
				bean.setFieldMapping(fieldMapping);
			}
		}
		if(isFieldMappingChanged) {
			IntegrationSyncRule syncRuleBean = (IntegrationSyncRule) EntityBeanObject.getNewBeanObject(Entity.getByName("integration_sync_rule"));
			// The sent bean carries only the field mapping, so no other rule attribute is part of
			// the update.
			syncRuleBean.setFieldMapping(modifyInputDataForFieldMapping(bean));
			APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("integration_sync_rule", bean.getId(), null, syncRuleBean, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false,
					null, false,false);//No I18N
			if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				LOGGER.log(Level.INFO, "Field mapping updated for device type : "+getDeviceAPIName(deviceTypeID));
				return (IntegrationSyncRule)((APIResult)apiRequest.result).getResultJSON(EntityOperation.UPDATE).get("integration_sync_rule");
			}
			return bean;
		}
		return bean;
	}

	/**
	 * Removes display_name from both sides and the mapping id from each entry before the mapping
	 * is sent for update.
	 */
	private JSONArray modifyInputDataForFieldMapping(IntegrationSyncRule inputData) {
		JSONArray jsonArray =inputData.getFieldMapping();
		JSONArray toReturnArray = new JSONArray();
		for(int index=0;index<jsonArray.length();index++) {
			JSONObject jObj = jsonArray.getJSONObject(index);
			jObj.getJSONObject("source_field").remove("display_name");
			jObj.remove("id");
			jObj.getJSONObject("destination_field").remove("display_name");
			toReturnArray.put(jObj);
		}
		return toReturnArray;
	}


	/**
	 * Drops mapping entries whose source field is no longer a key of meta_info "fields". Returns
	 * true if any entry was removed.
	 */
	private boolean removeDeletedFieldsFromFieldMapping(IntegrationSyncRule integrationSyncRule, JSONObject metaInfo) throws Exception {
		JSONArray fieldMapping=integrationSyncRule.getFieldMapping();
		int oldFieldMappingLength = fieldMapping != null ? fieldMapping.length() : 0;
		int newFieldMappingLength = oldFieldMappingLength;
		if(fieldMapping!=null) {
			for(int i=0;i<fieldMapping.length();i++) {
				JSONObject fieldMappingJson = fieldMapping.getJSONObject(i);
				String sourceField = fieldMappingJson.getJSONObject("source_field").getString("name");
				if(!metaInfo.getJSONObject("fields").has(sourceField)) {
					fieldMapping.remove(i);
					newFieldMappingLength--;
					// Removal shifts later entries left, so the same index is checked again.
					i--;
				}
			}
			if(newFieldMappingLength!=oldFieldMappingLength) {
				integrationSyncRule.setFieldMapping(fieldMapping);
			}
		}
		return !(oldFieldMappingLength == newFieldMappingLength);
	}

	/**
	 * Field names are compared as "key(display_type)" strings, so a changed display type counts as
	 * a difference. Field order does not matter.
	 */
	private boolean isDifferentMetainfo(JSONObject oldMetaInfo, JSONObject newMetaInfo)throws Exception {
		if(!oldMetaInfo.getString("name").equals(newMetaInfo.getString("name"))) {
			return true;
		}
		List<String> oldFieldNames = getFieldNameFromMetainfo(oldMetaInfo);
		List<String> newFieldNames = getFieldNameFromMetainfo(newMetaInfo);
		if(oldFieldNames.size()!=newFieldNames.size()) {
			return true;
		}
		for(String temp:oldFieldNames) {
			if(!newFieldNames.contains(temp)) {
				return true;
			}
		}
		for(String temp:newFieldNames) {
			if(!oldFieldNames.contains(temp)) {
				return true;
			}
		}
		return false;
	}

	private List<String> getFieldNameFromMetainfo(JSONObject metaInfo)throws Exception {
		List<String> fieldNames = new ArrayList<String>();
		JSONObject fields = metaInfo.getJSONObject("fields");
		for(String key:fields.keySet()) {
			JSONObject field = fields.getJSONObject(key);
			String fieldName =key+"("+field.getString("display_type")+")";
			fieldNames.add(fieldName);
		}
		return fieldNames;
	}

	/**
	 * Adds a default sync rule for the device type from the first IntegrationDefaultConfiguration
	 * row matching its service id and name. Returns null when there is no such row or the add
	 * fails; a failure is only logged.
	 */
	private IntegrationSyncRule getDefaultConfiguration(IntegrationDeviceType deviceType)throws Exception {
		Long deviceTypeID = deviceType.getId();
		String deviceTypeName = deviceType.getName();
		Long serviceId=deviceType.getServiceId();
		Criteria criteria = new Criteria(Column.getColumn("IntegrationDefaultConfiguration", "SERVICEID"), serviceId, 0);
		criteria = criteria.and(Column.getColumn("IntegrationDefaultConfiguration", "SOURCE_DEVICE_NAME"),deviceTypeName,0);
		DataObject dObj = DataAccessUtil.getInstance().get("IntegrationDefaultConfiguration", criteria);
		if(dObj!=null && dObj.containsTable("IntegrationDefaultConfiguration")) {
			Row row=dObj.getFirstRow("IntegrationDefaultConfiguration");
			JSONObject inputData =new JSONObject(row.getString("CONFIG_JSON"));
			inputData = checkIfDestinationModuleExists(inputData, deviceType);
			// Set after checkIfDestinationModuleExists, so the rule always uses this device type
			// as its source, whatever the stored config holds.
			inputData.put("source_module", new JSONObject().put("id", deviceTypeID));
			LOGGER.log(Level.INFO, "Adding default sync rule for device type : "+deviceTypeName);
			APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("integration_sync_rule", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false,false);
			if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				JSONObject resultJSON = ((APIResult)apiRequest.result).getResultJSON(EntityOperation.ADD);
				return (IntegrationSyncRule) (Object) resultJSON.getJSONObject("integration_sync_rule");
			}else {
				LOGGER.log(Level.INFO, "Failed to add default sync rule for "+deviceTypeName);
				LOGGER.log(Level.INFO, "Error : "+apiRequest.result.getResultJSON(EntityOperation.ADD).toString());
			}
		}
		return null;
	}
}
