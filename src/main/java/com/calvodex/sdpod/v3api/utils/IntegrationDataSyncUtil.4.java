package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.IntegrationDeviceType;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationDataSyncUtil {

	private static final Logger LOGGER = Logger.getLogger("IntegrationDataSync");

	private JSONObject checkIfDestinationModuleExists(JSONObject inputData,IntegrationDeviceType deviceType) throws Exception {
		String destinationModuleName = inputData.optJSONObject("destination_module").optString("name");
		Long destinationModuleId = null;
		// The conf must hold a Boolean under add_attribute_if_not_exists; a missing value throws
		// on unboxing.
		HashMap<String,Object> conf = getFirstServiceConf(deviceType.getServiceId());
		String syncTo = (String) conf.get("sync_to");
		Boolean canAddAttribute = (Boolean) conf.get("add_attribute_if_not_exists");

		// For Applications Manager, the module is named after the device type instead of the
		// requested destination.
		if("Applications Manager".equals(deviceType.getServiceName())){
			destinationModuleName = deviceType.getDeviceType();
		}


		destinationModuleId = getOrCreateModule(destinationModuleName,deviceType.getServiceName(),conf,new JSONObject(deviceType.getMetaInfo()));

		if(canAddAttribute) {
			HashMap<String,String> fieldMap = updateModuleWithFields(new JSONObject(deviceType.getMetaInfo()),deviceType.getService().getString("name"),canAddAttribute,syncTo,destinationModuleId);
			if(fieldMap!=null && !fieldMap.isEmpty()) {
				JSONArray fieldMapping = new JSONArray();
				JSONArray identifierRule = inputData.getJSONArray("identifier_rule");
				for(String field : fieldMap.keySet()){
					JSONObject fieldMappingJson = new JSONObject();
					fieldMappingJson.put("source_field",new JSONObject().put("name",field));
					fieldMappingJson.put("destination_field",new JSONObject().put("name",fieldMap.get(field)));
					EntityBeanObject integrationFieldMapping = EntityBeanObject.getNewBeanObject(Entity.getByName("integration_field_mapping"),fieldMappingJson);
					if(fieldMapping == null){
						fieldMapping = new JSONArray();
					}
					fieldMapping.put(integrationFieldMapping);
				}
				// update the fields in the identifier rule as well which have changed name
				for(int i=0;i<identifierRule.length();i++){
					String oldFieldName = identifierRule.getJSONObject(i).getString("source_field");
					boolean isNameField = identifierRule.getJSONObject(i).getString("destination_field").equals("name");
					if(fieldMap.containsKey(oldFieldName) && !isNameField){
						identifierRule.getJSONObject(i).put("destination_field",fieldMap.get(oldFieldName));
					}
				}
				inputData.put("field_mapping",fieldMapping);
			}
		}
		// The destination module is replaced by an object holding only the resolved id.
		inputData.put("destination_module",new JSONObject().put("id",destinationModuleId));
		return inputData;
	}

	private Long getOrCreateModule(String searchModuleName, String serviceName, HashMap<String, Object> conf, JSONObject metaInfo) throws Exception {
		JSONObject searchCriteria = new JSONObject();
		searchCriteria.put("field", "display_name");
		searchCriteria.put("value", searchModuleName);
		searchCriteria.put("condition", "is");
		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria", searchCriteria);
		String entityName = null;
		String entityPluralName = null;

		String syncTo = (String) conf.get("sync_to");

		if("cmdb".equals(syncTo)) {
			entityName = "ci_type";
			entityPluralName = "ci_types";
		} else {
			entityName = "asset_module";
			entityPluralName = "asset_modules";
		}
		APIResult apiResult = SDPAPIUtil.invokeListAPICall(entityName, listInfo, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false).result;
		JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
		// Lookup is by exact display name, and the first match's id is taken.
		JSONArray destinationArray = (JSONArray) resultJSON.get(entityPluralName);
		if(destinationArray.length() > 0) {
			JSONObject jObj = destinationArray.getJSONObject(0);
			return jObj.getLong("id");
		}

		// This is mutually recursive with createDestinationModuleEquivalentToDeviceType, so each
		// parent named in metaInfo is found or created before its child.
		return createDestinationModuleEquivalentToDeviceType(metaInfo,serviceName,conf,searchModuleName);
	}

	private Long createDestinationModuleEquivalentToDeviceType(JSONObject metaInfo,String serviceName, HashMap<String, Object> conf, String destinationModuleName) throws Exception {
		SDModuleDetail parentModule = null;
		String prefix = null;
		String entityName = null;
		String pluralName = null;
		Object syncTo = conf.get("sync_to");
		// The default parent is the cmdb root or the asset root, and the module category is taken
		// from the parent actually used.
		if("cmdb".equals(syncTo)) {
			parentModule = CustomModuleUtil.getModuleDetails("cmdb");
			prefix = "cmdb_";
			entityName = "ci_type";
			pluralName = "ci_types";
		}else{
			parentModule = CustomModuleUtil.getModuleDetails("asset_asset");
			prefix = "custom_asset_";
			entityName = "asset_module";
			pluralName = "asset_modules";
		}

		String parentModuleName = metaInfo.has("parent") ? metaInfo.getJSONObject("parent").getString("name") : null;

		if(parentModuleName != null){
			Long moduleID = getOrCreateModule(parentModuleName,serviceName,conf,metaInfo.optJSONObject("parent"));
			parentModule = CustomModuleUtil.getModuleDetails(moduleID);
		}

		String category = parentModule.getCategoryName();
		JSONObject inputData = new JSONObject();

		// Non-alphanumeric characters become underscores. For example, "Cisco Router!" becomes
		// "cmdb_cisco_router" after collapsing.
		String trimmedName = RegExUtils.replaceAll(destinationModuleName.trim().toLowerCase(), "[^a-z0-9_]", "_");
		String trimmedServiceName = RegExUtils.replaceAll(serviceName.toLowerCase().trim(), "[^a-z0-9_]", "_");
		String name = getAvailableNameValue("API_NAME", prefix+trimmedName, "cmdb", category, trimmedServiceName, 'a', false, null, false);
		String apiPluralName = getAvailableNameValue("API_PLURAL_NAME", prefix+trimmedName, "cmdb", category, trimmedServiceName, 'a', false, null, true);
		String displayName = getAvailableNameValue("DISPLAY_NAME", destinationModuleName, "cmdb", category, serviceName, 'a', true, null, false);
		String displayPluralName = getAvailableNameValue("DISPLAY_PLURAL_NAME", destinationModuleName, "cmdb", category, serviceName, 'a', true, null, true);

		inputData.put("name", name);
		inputData.put("api_plural_name", apiPluralName);
		inputData.put("display_name", displayName);
		inputData.put("display_plural_name", displayPluralName);

		inputData.put("parent",new JSONObject().put("id",parentModule.getId()));
		if(parentModule.getIcon() != null) {
			inputData.put("icon", new JSONObject().put("id", parentModule.getIcon()));
		}

		// Asset type and category are set only when sync_to is exactly "asset", not for every
		// non-cmdb value.
		if("asset".equals(syncTo)){
			inputData.put("asset_type", new JSONObject().put("name","Asset"));
			inputData.put("asset_category", new JSONObject().put("name","IT"));
		}

		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(entityName, pluralName, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false,false, false, null, false,false);
		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			throw new SDPAPIException(4001, "destination_module");
		}
		JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.ADD);
		return resultJSON.getJSONObject(entityName).getLong("id");
    }

	/**
	 * Returns the UDF name only when it still has to be attached to the module. Returns null when
	 * it already belongs to parentEntity or maps to the built-in description. This method is
	 * synchronized so that the lookup-then-create sequence of one instance cannot add the same
	 * field twice.
	 */
	private synchronized String checkIfFieldExistsInCategory(JSONObject field, String category, String serviceName, Entity parentEntity, HashMap<String, String> fieldMapping) throws Exception {
		String name = field.getString("display_name");

		// A device field labelled "Description" is mapped to the module's own description field
		// and is never created as a UDF.
		if("Description".equals(name)) {
			fieldMapping.put(field.getString("name"), "description");
			return null;
		}

		JSONObject nameCriteria = new JSONObject();
		nameCriteria.put("field", "display_name");
		nameCriteria.put("value", name);
		nameCriteria.put("condition", "is");
		nameCriteria.put("logical_operator", "AND");

		JSONObject typeCriteria = new JSONObject();
		typeCriteria.put("field", "field_type");
		typeCriteria.put("value", field.getString("display_type"));
		typeCriteria.put("condition", "is");
		typeCriteria.put("logical_operator", "AND");

		JSONArray searchCriteria = new JSONArray();
		searchCriteria.put(nameCriteria);
		searchCriteria.put(typeCriteria);
		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria", searchCriteria);
		JSONObject inputData = new JSONObject();
		inputData.put("list_info", listInfo);
		inputData.put("category", new JSONObject().put("name",category));

		APIResult udfResult = SDPAPIUtil.invokeListAPICall("udf_field", inputData, null, null, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, null, null, null, false).result;
		JSONObject resultJSON = udfResult.getResultJSON(EntityOperation.GET);
		JSONArray udfArray = (JSONArray) resultJSON.get("udf_fields");

		// A match needs both display name and field type; the first match wins.
		if(udfArray.length() > 0) {
			JSONObject jObj = udfArray.getJSONObject(0);
			String fieldName = jObj.getString("name");
			fieldMapping.put(field.getString("name"), fieldName);

			if(EntityFields.getFieldByName(parentEntity, fieldName) != null) {
				return null;
			}
			return fieldName;
		}

		// The field is recorded in fieldMapping only when it still has to be attached; an existing
		// module field returns before the map is updated.
		String fieldName = createFieldInCategory(field,category,serviceName);
		if(EntityFields.getFieldByName(parentEntity, fieldName) != null) {
			return null;
		}
		fieldMapping.put(field.getString("name"), fieldName);
		return fieldName;
	}

    private String createFieldInCategory(JSONObject field, String category, String serviceName) throws Exception {
    	JSONObject inputData = new JSONObject();
		String trimmedServiceName = RegExUtils.replaceAll(serviceName.toLowerCase().trim(), "[^a-z0-9_]", "_");
		String fieldType = field.getString("display_type");
		String displayName = getAvailableNameValue("ALIASNAME", field.getString("display_name"), "udf_field", category, serviceName, 'a', true, fieldType, false);
		// "APINameReturned_" holds no other underscore, so the text after the first one is the
		// existing API name.
		if(displayName.startsWith("APINameReturned_")) {
			return displayName.substring(displayName.indexOf('_')+1);
		}
		String fieldName = field.getString("name");
    	// The part up to the first underscore is dropped before "udf_" is added. For example,
    	// "sline_cpu" becomes "udf_cpu". A name with no underscore is kept whole.
    	fieldName = fieldName.substring(fieldName.indexOf('_')+1);
    	fieldName = "udf_"+fieldName;
    	String udfFieldName = getAvailableNameValue("API_NAME", fieldName, "udf_field", category, trimmedServiceName, 'a', false, null, false);
    	// The "udf_" prefix is used only for the uniqueness lookup; the name sent to the API is
    	// the remainder.
    	udfFieldName = udfFieldName.substring(udfFieldName.indexOf('_')+1);

		inputData.put("display_name", displayName);
		inputData.put("field_type", fieldType);
		inputData.put("name", udfFieldName);
		inputData.put("category", new JSONObject().put("name",category));

		APIRequest udfRequest = SDPAPIUtil.invokeAddAPI("udf_field", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false,false);
		if (SDPAPIUtil.isAPICallSuccessfull(udfRequest)) {
			JSONObject resultJSON = udfRequest.result.getResultJSON(EntityOperation.ADD);
			return resultJSON.getJSONObject("udf_field").getString("name");
		}
		// On failure this returns null after logging the error result.
		LOGGER.log(Level.INFO,"Failed to add field : "+field.getString("display_name"));
		LOGGER.log(Level.INFO,"Error : "+udfRequest.result.getResultJSON(EntityOperation.ADD).toString());
		return null;
	}

    /**
     * Returns the first name for this column that is unused within the category, recursing until
     * the lookup finds no row. Non-display names get "_service", then "_service_a", "_service_b"
     * and so on. Display names get " Service", then " Service A" and so on. For example, with
     * service "opm", a taken "cmdb_router" becomes "cmdb_router_opm", then "cmdb_router_opm_a".
     * For a UDF display name whose existing row has the same field type, it returns
     * "APINameReturned_" plus that row's API_NAME instead of a new name.
     */
    private String getAvailableNameValue(String field, String value, String entity, String category, String serviceName, char i, boolean isDisplayName, String fieldType, boolean isPluralName) throws Exception {
    	String tableName = null;
		String pkColumn = null;
		String categoryColumn = null;
		boolean checkingForUDF = false;
		// Limits are 50 for display names and 25 for API names, or 2000 and 50 for UDF fields.
		int maxLenOfString = isDisplayName ? 50 : 25;

    	if("udf_field".equals(entity)) {
    		checkingForUDF = true;
			maxLenOfString = isDisplayName ? 2000 : 50;
    		tableName = "ColumnAliases";
    		pkColumn = "COLUMNALIASESID";
    		categoryColumn = "CATEGORY_ID";
    	} else {
        	tableName = "EntityDefinition";
    		pkColumn = "ENTITY_ID";
    		categoryColumn = "CATEGORY_ID";
    	}

    	Long categoryId = CustomModuleUtil.getCategoryId(category);
    	SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
    	sql.addSelectColumn(Column.getColumn(tableName, pkColumn));
    	sql.addSelectColumn(Column.getColumn(tableName, field));
    	if(checkingForUDF) {
    		sql.addSelectColumn(Column.getColumn(tableName, "API_NAME"));
			sql.addSelectColumn(Column.getColumn(tableName, "FIELD_TYPE"));
    	}

    	value = value.length() > maxLenOfString ? value.substring(0, Math.min(value.length(), maxLenOfString)) : value;
		// This runs on every recursive call as well, so the value handed back in must already
		// carry its suffix handling.
		if(isPluralName){
			// if the value is already at the max length, replace its last character with the trailing 's'
			value = value.length() == maxLenOfString ? value.substring(0, maxLenOfString - 1) + "s" : value + "s";
		}
		// Sanitised names can hold runs of underscores and a trailing one, as in "cisco_router__"
		// becoming "cisco_router".
		if(!isDisplayName && value.contains("_")){
			value = value.replaceAll("_+", "_");
		}
		if(!isDisplayName && value.endsWith("_")){
			value = value.substring(0,(value.length()) - 1);
		}

    	sql.setCriteria(new Criteria(Column.getColumn(tableName, field), value, 0).and(new Criteria(Column.getColumn(tableName, categoryColumn), categoryId, 0)));
    	DataObject dObj = DataAccessUtil.getInstance().get(sql);
    	if(dObj != null && dObj.containsTable(tableName)) {
			if(!isDisplayName) {
				// Once the service suffix is present, everything after it is cut and a letter is
				// appended, so retries replace "_a" with "_b" rather than stacking suffixes.
				if (value.contains("_" + serviceName)) {
					value = appendAndTrimToMaxLen(value.substring(0, value.indexOf("_" + serviceName) + 1 + serviceName.length()), "_" + Character.toLowerCase(i), maxLenOfString);
					i++;
				} else {
					value = appendAndTrimToMaxLen(value, "_" + serviceName, maxLenOfString);
				}
			} else {
				if (checkingForUDF) {
					String fieldTypeValue = dObj.getRow(tableName).getString("FIELD_TYPE");
					if (fieldTypeValue.equals(fieldType)) {
						// since the field type is also same, return the name of the UDF field from UDF Table, since it means, both name & type are same
						return "APINameReturned_" + dObj.getFirstRow("ColumnAliases").getString("API_NAME");
					}
				}
				if (value.contains(" " + serviceName)) {
					value = appendAndTrimToMaxLen(value.substring(0, value.indexOf(" " + serviceName) + 1 + serviceName.length()), " " + Character.toUpperCase(i), maxLenOfString);
					i++;
				} else {
					value = appendAndTrimToMaxLen(value, " " + serviceName, maxLenOfString);
				}
			}
    		return getAvailableNameValue(field, value, entity, category, serviceName,i, isDisplayName, fieldType, isPluralName);
    	}
		return value;
    }

	/**
	 * Room is made only when value already fills maxLenOfString exactly. For example, with max 25
	 * and append "_opm", 21 characters are kept, a trailing underscore is dropped, and the suffix
	 * is added.
	 */
	private String appendAndTrimToMaxLen(String value, String valueToAppend, int maxLenOfString) throws Exception {
		if(value.length() == maxLenOfString){
			int lenToReduce = valueToAppend.length();
			value = value.substring(0, maxLenOfString - lenToReduce);
			if(value.endsWith("_")){
				value = value.substring(0,(value.length()) - 1);
			}
		}
		return value+valueToAppend;
	}

	private HashMap<String,Object> getFieldsArrayForCIType(JSONObject metaInfo, String category, String serviceName, Entity parentEntity) throws Exception {
    	HashMap<String,Object> toReturnMap = new HashMap<>();
    	HashSet<String> fieldsTobeAdded = new HashSet<>();
		JSONArray fieldArrayForCIType = new JSONArray();
		JSONObject fields = metaInfo.getJSONObject("fields");
		HashMap<String,String> fieldMapping = new HashMap<>();
		for(String key : fields.keySet()){
			// The "name" key is skipped and never created as a UDF.
			if("name".equals(key)) {
				continue;
			}
			if ("asset".equals(category) && "sline_product_name".equals(key)) {
					fieldMapping.put(key, "product");
					continue;
			}else if("cmdb".equals(category) && "sline_product_name".equals(key)){
				// map to the module's own product field when it has one
				String productFieldApiName = getCMDBProductFieldApiName(parentEntity);
				if(productFieldApiName != null){
					fieldMapping.put(key, productFieldApiName);
					continue;
				}
			}
			JSONObject field = fields.getJSONObject(key);
			// The map key is copied into the field object because checkIfFieldExistsInCategory
			// reads the source name from it.
			field.put("name", key);

			String fieldName = checkIfFieldExistsInCategory(field, category, serviceName, parentEntity, fieldMapping);
			if(fieldName != null){
				// Different source fields can resolve to one UDF, so each name is added to the
				// update only once.
				if(!fieldsTobeAdded.contains(fieldName)){
					fieldArrayForCIType.put(new JSONObject().put("name", fieldName));
					fieldsTobeAdded.add(fieldName);
				}
			}
		}
		toReturnMap.put("fields",fieldArrayForCIType);
		toReturnMap.put("DEVICE_VS_MODULE_FIELDS_MAP",fieldMapping);
		return toReturnMap;
	}

	@SuppressWarnings("unchecked")
	public HashMap<String,String> updateModuleWithFields(JSONObject metaInfo,String serviceName,Boolean canAddAttribute,String syncTo,Long destinationModuleId) throws Exception {
		String entityName = null, reqPath = "", category = null;
		HashMap<String,String> fieldMap = null;
		SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(destinationModuleId);

		if("cmdb".equals(syncTo)) {
			entityName = "ci_type";
			reqPath = "ci_types";
			category = "cmdb";
		} else {
			entityName = "asset_module";
			reqPath = "asset_modules";
			category = "asset";
		}
		JSONArray fieldArrayForCIType = new JSONArray();
		if(canAddAttribute) {
			HashMap<String,Object> fieldConf = getFieldsArrayForCIType(metaInfo, category, serviceName, Entity.getByName(moduleDetail.getName()));
			fieldArrayForCIType = (JSONArray) fieldConf.get("fields");
			fieldMap = (HashMap<String,String>) fieldConf.get("DEVICE_VS_MODULE_FIELDS_MAP");
		}

		// No update call is made when nothing needs attaching. A failed update is only logged, and
		// the mapping is still returned.
		if(!fieldArrayForCIType.isEmpty()) {
			JSONObject inputData = new JSONObject();
			inputData.put("id", destinationModuleId);
			inputData.put("fields",fieldArrayForCIType);

			APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(entityName, destinationModuleId, reqPath, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false,false);
			if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				LOGGER.log(Level.SEVERE,"Error while updating module with fields");
			}
		}
		return fieldMap;
	}

	public String getDisplayNameOfDeviceTypeField(String sourceFieldName, Long deviceTypeID) throws Exception {
	    	JSONObject metaInfo = getMetaInfo(deviceTypeID);
	    	if(metaInfo.optJSONObject("fields").optJSONObject(sourceFieldName) != null)
			return metaInfo.optJSONObject("fields").optJSONObject(sourceFieldName).optString("display_name");
	    	return null;
	}
}
