package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-thread sync state is kept under the thread id as a string. initCurrentSyncObject must run on
 * the current thread before any setter or getter, because they dereference that thread's entry.
 * resetCurrentSyncObject drops the entry.
 */
public class IntegrationDataSyncUtil {
	// Sync state per thread, keyed by the current thread's id
	private JSONObject currentSyncObject = new JSONObject();
	/**
	 * Maps a service name to the names of its ACTION_ID_COLUMN, instance_column and type_column in
	 * IntegrationEntityInstanceAssociation. preDeleteAction and checkIfOtherColumnsExist read it.
	 */
	private HashMap<String,JSONObject> serviceColumnMap = null;
	
	/**
	 * Only the first matching sync rule is read, so the category comes from that rule's
	 * destination module. Returns null when the service has no sync rule.
	 */
	public String getPreviousCategoryConf(Long serviceId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationDataSync"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDataSync", "DATASYNC_ID"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDataSync", "DESTINATION_ENTITY_ID"));
		
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDeviceType", "TYPE_ID"));
		Join join = new Join("IntegrationDataSync", "IntegrationDeviceType", new String[] { "SOURCE_ENTITY_ID" }, new String[] { "TYPE_ID" }, 1);
		Join entityDefJoin  = new Join("IntegrationDataSync", "EntityDefinition", new String[] { "DESTINATION_ENTITY_ID" }, new String[] { "ENTITY_ID" }, 1);
		
		Criteria criteria = new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceId, QueryConstants.EQUAL);
		selectQuery.addJoin(join);
		selectQuery.addJoin(entityDefJoin);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		if(dataObject.isEmpty()){
			return null;
		}
		Row row = dataObject.getFirstRow("IntegrationDataSync");
		Long destinationEntityId = (Long) row.getLong("DESTINATION_ENTITY_ID");
		return (CustomModuleUtil.getModuleDetails(destinationEntityId).getCategoryName());
	}	
	
	/**
	 * Device types are removed only when a previous category exists and differs from syncTo. A
	 * first-time configuration deletes nothing.
	 */
	public void validateSyncTo(String syncTo,String serviceName) throws Exception{
		Long serviceId = IntegrationUtil.getInstance().getServiceID(serviceName);
		String previousCategory = getPreviousCategoryConf(serviceId);
		if(previousCategory != null && !previousCategory.equals(syncTo)){
			deleteAllDeviceTypes(serviceId);
		}
		
	}
	
	private void deleteAllDeviceTypes(Long serviceId) throws Exception{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationDeviceType"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDeviceType", "TYPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"));
		Criteria criteria = new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceId, QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		if(dataObject.isEmpty()){
			return;
		}
		ArrayList<Long> deviceTypeIds = new ArrayList<Long>();
		Iterator itr = dataObject.getRows("IntegrationDeviceType");
		while(itr.hasNext()){
			Row row = (Row) itr.next();
			Long deviceTypeId = (Long) row.getLong("TYPE_ID");
			deviceTypeIds.add(deviceTypeId);
		}
		int size = deviceTypeIds.size();
		int limit = 100;
		// Deletes in batches of 100: 250 ids go as 0-100, 100-200 and 200-250. A failed batch
		// throws, and the batches before it stay deleted.
		for (int count = 0; count < size; ) {
			int end = count + limit;
			if (end > size) {
				end = size;
			}
			List<Long> subList = deviceTypeIds.subList(count, end);
			APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("integration_device_type", subList.toArray(new Long[0]), null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false,null, false);
			if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				throw new SDPAPIException( 4004, "Exception while deleting previous synced devicetypes");
			}
			count = end;
		}

	}
	
	/**
	 * Deletes failure rows for the device only under device types that belong to the same service
	 * as deviceTypeID.
	 */
	public void deleteIntegrationRuleFailureForDevice(Long deviceId, Long deviceTypeID) throws Exception {
		Long serviceId = getServiceID(deviceTypeID);
		DeleteQuery deleteQuery = new DeleteQueryImpl(Table.getTable("IntegrationSyncFailureInfo"));
		deleteQuery.addJoin(new Join("IntegrationSyncFailureInfo", "IntegrationDeviceType", new String[] { "TYPE_ID" }, new String[] { "TYPE_ID" }, 1));
		Criteria criteria = new Criteria(Column.getColumn("IntegrationSyncFailureInfo", "DEVICE_ID"), deviceId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceId, QueryConstants.EQUAL));
		deleteQuery.setCriteria(criteria);
		DeleteUtil.executeDelete(deleteQuery);
	}	

	
	public void initCurrentSyncObject() throws Exception {
		currentSyncObject.put(String.valueOf(Thread.currentThread().getId()), new JSONObject());
	}

	public void resetCurrentSyncObject() {
		currentSyncObject.remove(String.valueOf(Thread.currentThread().getId()));
	}
	
	public void setProbName(String probNameAttr) {
		currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("Prob-Name", probNameAttr);

	}

	/**
	 * getString throws when "Prob-Name" was never set, unlike the getters below that return null
	 * for a missing key.
	 */
	public String getProbName() {
		return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getString("Prob-Name");
	}

	public void setServiceURL(String serviceURLAttr) {
		currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("url", serviceURLAttr);

	}

	public String getServiceURL() {
		return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getString("url");
	}	
	
	public void setErrorMsg(String errorMsg) {
		currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("error_msg", errorMsg);

	}

	public String getErrorMsg() {
		if(currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).has("error_msg")){
		return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getString("error_msg");
		}
		return null;
	}	
	
	public void setSDPDeviceID(Long sdpDeviceID) {
		currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("sdp_device_id", sdpDeviceID);

	}

	public Long getSDPDeviceID() {
		if(currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).has("sdp_device_id")){
		return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getLong("sdp_device_id");
		}
		return null;
	}
	
	public void setSDPBean(EntityBeanObject sdpBean) {
		currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("sdp_bean", sdpBean);

	}

	public EntityBeanObject getSDPBean() {
		if(currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).has("sdp_bean")){
		return (EntityBeanObject) currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).get("sdp_bean");
		}
		return null;
	}
	
	public void setStatusCode(Long statusCode) {
		currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("status_code", statusCode);

	}

	public Long getStatusCode() {
		if(currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).has("status_code")){
		return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getLong("status_code");
		}
		return null;
	}	
	
	public Long getServiceActionId(Long serviceId) throws Exception{
		HashMap<String, Object> serviceConf = getServiceConf(serviceId);
		return (Long) serviceConf.get("ACTION_ID");
	}	
	
	public Long getSourceDeviceTypeIDForSyncRule(Long dataSyncID)throws Exception{
		HashMap<Long,HashMap<String,Long>> syncRulesData =  getAllSyncRuleData();
		return syncRulesData.containsKey(dataSyncID) ? syncRulesData.get(dataSyncID).get("source_module"):null;
	}
	
	/**
	 * Returns null when "service" is absent or JSON null.
	 */
	public Long getServiceIDFromAPIRequest(APIRequest apiRequest) throws Exception{
		JSONObject inputData = apiRequest.inputData.getInputJSON();
		if(!inputData.isNull("service")){
			JSONObject serviceObj=inputData.getJSONObject("service");
			return serviceObj.getLong("id");
		}
		return null;
	}

	/**
	 * Applications Manager needs the CMDB module. OpManager needs CMDB or Assets. Any other
	 * service is never authorized.
	 */
	public boolean isAuthorizedForService(Long serviceID) throws Exception{
		String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		if("Applications Manager".equals(serviceName)){
			return ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule");
		}else if("OpManager".equals(serviceName)){
			return ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") || ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
		}
		return false;
	}
	
	/**
	 * Only GET requests are restricted to the request's service; every other operation gets no
	 * criteria.
	 */
	public Criteria getSourceModuleCriteriaForSyncRule(APIRequest apiRequest) throws Exception {
		if(apiRequest.operation == EntityOperation.GET){
			Long serviceID = getServiceIDFromAPIRequest(apiRequest);
			return new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceID, QueryConstants.EQUAL);
		}
		return null;
	}
	
	/**
	 * Returns null when the add call is not successful.
	 */
	public Long addRelationshipTypeAndGetId(String typeName, String inverseTypeName) throws Exception {
		JSONObject inputData = new JSONObject().put("name", typeName).put("inverse_name", inverseTypeName);
		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("association_type", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);
		if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			JSONObject response = apiRequest.result.getResultJSON(EntityOperation.ADD);
			return (response.optJSONObject("association_type").getLong("id"));
		}else{
			return null;
		}
	}	
	
	/**
	 * Replaces external device ids with device ids in place. Keys are checked in this precedence:
	 * "to_be_deleted", then "source_device", otherwise "device_info". "destination_device" is
	 * expected whenever "source_device" is given.
	 */
	private void validateAndPreprocessInputData(JSONObject inputData,Long serviceID) throws Exception{
		if(inputData.has("to_be_deleted")){
			String moID = inputData.optJSONObject("to_be_deleted").get("id").toString();
			Long deviceId = getOrPopulateDeviceID(moID,serviceID);
			inputData.getJSONObject("to_be_deleted").put("id", deviceId);
			
		}else if(inputData.has("source_device")){
			if(inputData.optJSONObject("source_device").has("id")){
				String moID = inputData.getJSONObject("source_device").getString("id");
				// "*" matches any device and is stored as -1
				if("*".equals(moID)){
					inputData.getJSONObject("source_device").put("id", -1l);
				}else{
					Long deviceId = getOrPopulateDeviceID(moID,serviceID);
					inputData.getJSONObject("source_device").put("id", deviceId);
				}
			}
			if(inputData.optJSONObject("destination_device").has("id")){
				String moID = inputData.getJSONObject("destination_device").getString("id");
				if("*".equals(moID)){
					inputData.getJSONObject("destination_device").put("id", -1l);
				}else{
					Long deviceId = getOrPopulateDeviceID(moID,serviceID);
					inputData.getJSONObject("destination_device").put("id", deviceId);
				}
			
			}
		}else{
			String moID = inputData.getJSONObject("device_info").getString("id");
			Long deviceId = getOrPopulateDeviceID(moID,serviceID);
			inputData.getJSONObject("device_info").put("id", deviceId);
		}
	}
	
	
	/**
	 * For services other than OpManager, the id must parse as a long ("123" becomes 123);
	 * otherwise this throws error 4001 for device_info. For OpManager, an unknown MOID gets a new
	 * mapping row, so the same MOID always resolves to the same device id.
	 */
	private Long getOrPopulateDeviceID(String moID, Long serviceID) throws Exception{
		if(!serviceID.equals(IntegrationUtil.getInstance().getServiceID("OpManager"))){
			try {
				 Long.parseLong(moID);
				
			 }
			 catch(NumberFormatException e) { 
				 throw new SDPAPIException("device_info", 4001);
			 }
			return Long.parseLong(moID);
		}else{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OPMMOIdToDeviceIdMapping"));
			selectQuery.addSelectColumn(Column.getColumn("OPMMOIdToDeviceIdMapping", "DEVICE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("OPMMOIdToDeviceIdMapping", "MOID"), moID, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			if(dataObject.isEmpty()){
				Long deviceId= populateDeviceIDForOPM(moID);
				return deviceId;
			}
			else{
				Row row = dataObject.getFirstRow("OPMMOIdToDeviceIdMapping");
				return row.getLong("DEVICE_ID");
			}
		}
		
	}
	
	
	/**
	 * DEVICE_ID is not set here; it is read back from the data object returned by add.
	 */
	private Long populateDeviceIDForOPM(String moID) throws Exception{
		Row row = new Row("OPMMOIdToDeviceIdMapping");
		row.set("MOID", moID);
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		DataObject addedDataObject = ResourcesUtil.getInstance().add(dataObject); 
		return addedDataObject.getFirstRow("OPMMOIdToDeviceIdMapping").getLong("DEVICE_ID");
	}
	
	/**
	 * Mappings exist only for OpManager, so other services are left untouched.
	 */
	private void deleteOPMMOIdToDeviceIDMapping(Long deviceId, Long serviceID) throws Exception{
		
		if("OpManager".equals(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID))){
			Criteria criteria = new Criteria(Column.getColumn("OPMMOIdToDeviceIdMapping", "DEVICE_ID"), deviceId, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(criteria); 
		}
	}
	
	/**
	 * Collects every sync rule whose destination module is moduleID and bulk-deletes them in
	 * batches of 100. The stop-on-failure behavior is the same as deleteAllDeviceTypes.
	 */
	public void deleteIntegrationSyncRules(Long moduleID) throws Exception {
		ArrayList<Long> assetSyncRuleIDs = new ArrayList<Long>();
		HashMap<Long, HashMap<String, Long>> syncRulesData = getAllSyncRuleData();
		for(Map.Entry<Long, HashMap<String, Long>> entry: syncRulesData.entrySet()){
			
			Long syncRuleID = entry.getKey();
			HashMap<String, Long> syncRuleMap = entry.getValue();
			
			Long destinationModuleID = syncRuleMap.get("destination_module");
			
			if(moduleID.equals(destinationModuleID)){
				assetSyncRuleIDs.add(syncRuleID);
			}
		}
		
		int size = assetSyncRuleIDs.size();
		int limit = 100;
		for (int count = 0; count < size; ) {
			int end = count + limit;
			if (end > size) {
				end = size;
			}
			List<Long> subList = assetSyncRuleIDs.subList(count, end);
			APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("integration_sync_rule", subList.toArray(new Long[0]), null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false,null, false);
			if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				throw new SDPAPIException( 4004, "Exception while deleting integration sync rule");
			}
			count = end;
		}
	}
	
	/**
	 * For OpManager this clears the whole MOID mapping table, not just the rows for this action.
	 * Association rows shared with another service keep their row and lose only this service's
	 * columns. All other rows are deleted. The single update call writes both the updates and the
	 * deletes.
	 */
	public void preDeleteAction(Long serviceID, Long actionID) throws Exception{
		if("OpManager".equals(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID))){
			DeleteQuery deleteQuery = new DeleteQueryImpl("OPMMOIdToDeviceIdMapping");
			DataAccessUtil.getInstance().delete(deleteQuery);
		}
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "*"));
		// The service name must be a key of serviceColumnMap, or the lookup fails before any
		// association row is touched.
		String actionColumn = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("ACTION_ID_COLUMN");
		String instanceColumn = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("instance_column");
		String typeColumn = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("type_column");
		Criteria criteria = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", actionColumn), actionID, QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		ArrayList<Row> rowsTobeDeleted = new ArrayList<Row>();
		Iterator iterator = dataObject.getRows("IntegrationEntityInstanceAssociation");
		while(iterator.hasNext()){
			Row row = (Row) iterator.next();
			boolean isOtherExist = checkIfOtherColumnsExist(row, serviceID);
			// Rows still used by another service only lose this service's columns
			if(isOtherExist){
				row.set(instanceColumn, null);
				row.set(typeColumn, null);
				row.set(actionColumn, null);
				dataObject.updateRow(row);	
			}else{
				rowsTobeDeleted.add(row);
			}
		}
		if(!rowsTobeDeleted.isEmpty()){
			for(Row row : rowsTobeDeleted){
				dataObject.deleteRow(row);
			}
		}
		ResourcesUtil.getInstance().update(dataObject);
		
	}
	
	/**
	 * Returns true if any other service in serviceColumnMap has a non-null instance, type or
	 * action column on this row.
	 */
	private boolean checkIfOtherColumnsExist(Row row, Long serviceID) throws Exception{
		String currentServiceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		for(Map.Entry<String, JSONObject> entry : serviceColumnMap.entrySet()){
			String serviceName =  entry.getKey();
			if(!currentServiceName.equals(serviceName)){
				String instanceColumn = entry.getValue().getString("instance_column");
				String typeColumn = entry.getValue().getString("type_column");
				String actionColumn = entry.getValue().getString("ACTION_ID_COLUMN");
				if(!(row.get(instanceColumn) == null) || (!(row.get(typeColumn) == null) )|| (!(row.get(actionColumn) == null)) ){
					return true;
				}
			}
		}
		return false;
	}
		
		/**
		 * Only "contains" rules with an IPv4 source value can fail here. Every other rule, and any
		 * contains value that is not an IPv4 address, counts as matching.
		 */
		private boolean checkIfBeanMatchingIPAddressWithContainsCondition(JSONArray identificationRuleArray, JSONObject currentBean, JSONObject matchingBean, Entity destinationEntity) throws Exception {
			boolean isMatching = true;
			for(int index = 0;index < identificationRuleArray.length(); index++) {
				boolean currentRuleMatching = true;
				JSONObject ruleObj = identificationRuleArray.getJSONObject(index);
				String condition = ruleObj.getString("condition");
				String logicalOperator = ruleObj.getString("logical_operator");
				if("contains".equals(condition)) {
					String sourceFieldName = ruleObj.getString("source_field");
					Object value = currentBean.has(sourceFieldName) ? currentBean.get(sourceFieldName) : null;
					// A rule whose source value is missing or JSON null is skipped entirely and
					// does not count against the result. If every rule is skipped, the result
					// stays true.
					if(value == null || value == JSONObject.NULL) {
						continue;
					}
					if(isValidIPAddress(value.toString())){
						currentRuleMatching = false;
						String destinationFieldName = ruleObj.getString("destination_field");
						Field destinationField = EntityFields.getFieldByName(destinationEntity, destinationFieldName);
						String matchingString = null;
						if(destinationField.isDynamicField()) {
							DynamicField dynamicField = (DynamicField) destinationField;
							matchingString = matchingBean.optJSONObject(dynamicField.getUdfHolder().getName()).getString(destinationFieldName);
						}
						else {
							matchingString = matchingBean.getString(destinationFieldName);
						}
						
						// The destination field holds a comma separated list of IP addresses
						String[] splittedValue = matchingString.split(",");
						for(String ip : splittedValue){
							if(value.toString().trim().equals(ip.trim())){
								currentRuleMatching = true;
								break;
							}
							else {
								currentRuleMatching =false;
							}
						}
					}
					
				}
				// When a rule has children, the children's combined result replaces the rule's own
				// result, including any result from the contains check above.
				if(ruleObj.optJSONArray("children") !=null && !ruleObj.optJSONArray("children").isEmpty()) {
					currentRuleMatching= checkIfBeanMatchingIPAddressWithContainsCondition(ruleObj.getJSONArray("children"), currentBean, matchingBean, destinationEntity);
				}
				if(index == 0) {
					isMatching = currentRuleMatching;
				}
				else {
					// Rules combine strictly left to right with no operator precedence, so "a or b
					// and c" is evaluated as (a or b) and c. The first rule's logical_operator is
					// ignored.
					isMatching = logicalOperator.equalsIgnoreCase("and") ? isMatching && currentRuleMatching : isMatching || currentRuleMatching;
				}
			}
			return isMatching;
		}

     public boolean isValidIPAddress(String ip) { 

    	    String IPV4_PATTERN = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
    	    Pattern pattern = Pattern.compile(IPV4_PATTERN); 

		if (ip == null) { 
			return false; 
			} 
		 return pattern.matcher(ip).matches(); 
		} 


}
