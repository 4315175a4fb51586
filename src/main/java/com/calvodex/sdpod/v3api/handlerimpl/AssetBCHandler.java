/*
 * Serves backward-compatible asset API calls for the workstation and asset entities by reissuing
 * them as internal calls to the asset_computer or asset_asset APIs and reshaping the answers.
 * handleAPICall sets entityName and a matching AssetBCUtil, then dispatches on the operation and
 * convenience operation name to a private handler. Each handler fills or replaces request.er, and
 * the dispatcher wraps it in an APIResult. Add and edit split the input records into groups by
 * target entity through the util, pre-process each record, issue one bulk call per group, then
 * merge and post-process the returned rows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.AssetBCUtil;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.BCAssetConstant;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBCHandler extends DefaultEntityHandler{
	protected static final Logger LOGGER = Logger.getLogger(AssetBCHandler.class.getName());
	/**
	 * Rebuilt on every handleAPICall for the current entityName, so the handlers below depend on
	 * the dispatcher having run first.
	 */
	protected AssetBCUtil util = null;
	/**
	 * Internal entity name that list, delete, metainfo and UDF lookups target; handleMetaInfo may
	 * replace it with a template-specific API name.
	 */
	protected String entityName = null;
	
	public AssetBCHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		EntityOperation operation = request.operation;
		// Only "workstation" maps to asset_computer; every other entity name, asset included, maps
		// to asset_asset.
		this.entityName = "workstation".equals(this.entity.getName()) ? "asset_computer" : "asset_asset";
		this.util = new AssetBCUtil(this.entityName);
		if(operation == EntityOperation.GET) {
			if(request.convenienceOperationName == null) {
				if(request.entityId != null) {
					handleEntityGet(request);
				}
				else {
					handleGetList(request);
				}
			}
			else if("metainfo".equals(request.convenienceOperationName)) {
				handleMetaInfo(request);
			}
			else if(request.convenienceOperationName.matches("udf_pick_[a-z0-9_]+")) {
				handleUDFAllowedValues(request);
			}
			else if("allowed_values".equals(request.convenienceOperationName)) {
				handleAllowedValues(request);
			}
			else {
				throw new SDPAPIException(4007);
			}
		}
		else if(operation == EntityOperation.ADD) {
			// Add, update and delete accept no convenience operation; any name given is rejected
			// with 4007.
			if(request.convenienceOperationName != null) {
				throw new SDPAPIException(4007);
			}
			handleAdd(request);
		}
		else if(operation == EntityOperation.UPDATE) {
			if(request.convenienceOperationName != null) {
				throw new SDPAPIException(4007);
			}
			handleEdit(request);
		}
		else if(operation == EntityOperation.DELETE) {
			if(request.convenienceOperationName != null) {
				throw new SDPAPIException(4007);
			}
			handleDelete(request);
		}
		else {
			throw new SDPAPIException(4007);
		}
		// Must run after dispatch, because the list and UDF handlers replace request.er with a new
		// response object.
		request.setResult(new APIResult(request.er));
	}

	/**
	 * Returns null for every entity, field and rule context.
	 */
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
		return(null);
	}
	
	/**
	 * Concatenates old rows first, then new ones; with 2 old and 3 new rows the result has 5, the
	 * new ones at indexes 2 to 4. Returns null only when both arrays are null.
	 */
	private JSONObject[] getMergedData(JSONObject[] newData, JSONObject[] oldData) {
		if(newData == null && oldData == null) {
			return(null);
		}
		int oldDataLen = oldData == null? 0 : oldData.length;
		int newDataLen = newData == null? 0 : newData.length;
		JSONObject[] toReturn = new JSONObject[oldDataLen+newDataLen];
		for(int i = 0; i < oldDataLen; i++) {
			toReturn[i] = oldData[i];
		}
		for(int i = 0; i < newDataLen; i++) {
			toReturn[i+oldDataLen] = newData[i];
		}
		return(toReturn);
	}
	
	/**
	 * A single AllAssetBean is wrapped in a one-element array; any other data is cast as an array
	 * and would throw ClassCastException if it were not one.
	 */
	private JSONObject[] getResultAsJSONArray(Object data) {
		JSONObject[] result = null;
		if(data instanceof AllAssetBean) {
			result = new JSONObject[] {(JSONObject) data};
		}
		else {
			result = (JSONObject[]) data;
		}
		return(result);
	}
	
	/**
	 * Fetches the allowed values of a reference field through an internal asset_asset convenience
	 * call, either the whole list or, with a convenience parameter, one record.
	 */
	private void handleAllowedValues(APIRequest request) throws Exception {
		NavigationInfo nav = request.navigationInfo;
		String refer_entity = nav.getRefField().getName();
		ListInfo listInfo = (request.inputData.getListInfo() != null) ? request.inputData.getListInfo() : new ListInfo();
		// Parent "asset" maps to asset_assets and any other parent to asset_computers, so parent
		// asset 5 with field "vendor" gives the path "asset_assets/5/vendor".
		String parent_entity = "asset".equals(nav.getParentEntity().getName()) ? 
								"asset_assets" : "asset_computers";
		parent_entity = nav.getParentId() != null ? parent_entity + "/" + nav.getParentId() : parent_entity;
		String path = parent_entity + "/" + refer_entity;
		if(request.convenienceOperationParam != null) {
			path = path + "/" + request.convenienceOperationParam;
		}
		else if(listInfo.getListInfo().isNull("fields_required") || listInfo.getListInfo().getJSONArray("fields_required").isEmpty()) {
			listInfo.getListInfo().put("fields_required", new JSONArray().put("id").put("name"));
		}
		// The list_info is copied through toMap so that modifyListInfoJson works on a fresh
		// object.
		JSONObject input = new JSONObject().put("list_info", util.modifyListInfoJson(new JSONObject(listInfo.getListInfo().toMap())));
		APIRequest api = SDPAPIUtil.invokeConvenienceOperation("asset_asset", null, path, EntityOperation.GET, input, request.userId, "allowed_values", request.convenienceOperationParam, false, false, false, false, null, false);
		// With a parameter the call answers one record, which is post-processed under the entity
		// name resolved from its own id.
		if(request.convenienceOperationParam != null) {
			if(api.er.getData() != null) {
				JSONObject data = (JSONObject) api.er.getData();
				util.postProcessAssetData(data, util.getEntityNameFromResourceId(data.getLong("id")));
				request.er.setData(data);	
			}			 		
			request.er.addMessages(api.er.getMessages());
		}
		else if(api.result != null) {
			AllowedValues allowedValues = (AllowedValues) api.result.er;
			if(allowedValues.get() != null) {
				// The values are read from the response, which keys them by the field name.
				JSONArray data = allowedValues.getResultJSON(EntityOperation.GET).getJSONArray(refer_entity);
				JSONObject[] result = new JSONObject[data.length()];
				for(int i = 0; i < data.length(); i++) {
					JSONObject obj = data.getJSONObject(i);
					util.postProcessAssetData(obj, util.getEntityNameFromResourceId(obj.getLong("id")));
					result[i] = obj;
				}
				request.er.setData(result);
			}
			request.er.addMessages(allowedValues.getMessages());
		}
		else {
			request.er.addMessages(api.er.getMessages());
		}
	}
	
	/**
	 * Creates assets by handing each group of records to the bulk add API of its resolved internal
	 * entity.
	 */
	private void handleAdd(APIRequest request) throws Exception {
		ArrayList<EntityMessages> invalidInputs = new ArrayList<>();
		JSONArray data = null;
		JSONObject[] result = null;
		List<EntityMessages> resultMessages = new ArrayList<>();
		JSONArray entityJSONArr = null;
		JSONObject input_json = request.inputData.getInputJSON(); 
		// Bulk input is read from the plural key; a single create wraps the singular object into a
		// one-element array so both take the same path.
		if(request.isBulkOperation()) {
			entityJSONArr = input_json.getJSONArray(request.entity.getPluralName());
		}
		else {
			entityJSONArr = new JSONArray().put(request.inputData.getInputJSON().optJSONObject(request.entity.getName()));
		}
		// The util groups records by target entity name and puts records it cannot place into
		// invalidInputs, which are reported after the call messages.
		HashMap<String, JSONArray> entityNameVsData = util.getEntityForAdd(entityJSONArr, invalidInputs);
		HashMap<String, Boolean> transObj = new HashMap<>();
		// Passed as transient objects to every internal bulk call.
		transObj.put("FROM_BACKWARD_COMPATIBILITY", true);
		for (String currentEntityName : entityNameVsData.keySet()) {
			data = entityNameVsData.get(currentEntityName);		
			for(int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				util.preProcessAssetData(obj, currentEntityName);
			}
			APIRequest internalAPIRequest = SDPAPIUtil.invokeBulkAddAPI(
					currentEntityName, null, data, request.userId, 
					request.requestPolicy.skipAuthorization, request.requestPolicy.skipBasicValidation, 
					request.requestPolicy.trackInputKeys, request.requestPolicy.fromClient, transObj, request.requestPolicy.isImport, false);
			if(internalAPIRequest.result.er.getData() != null) {
				JSONObject[] currentResult = getResultAsJSONArray(internalAPIRequest.result.er.getData());
				// Rows accumulate across groups, with earlier groups first, so the output order
				// follows the map's key iteration order.
				result = getMergedData(currentResult, result);
			}
			resultMessages.addAll(internalAPIRequest.result.er.getMessages());
		}   
		if(request.isBulkOperation()) {
			if(result != null) {
				for(JSONObject obj : result) {
					util.postProcessAssetData(obj, util.getEntityName(obj));
				}
				request.er.setData(result);
			}		
		}
		else {
			// A single create answers only the first returned row.
			if(result != null) {
				JSONObject resultJSON = result[0];
				util.postProcessAssetData(resultJSON, util.getEntityName(resultJSON));
				request.er.setData(resultJSON);
			}
		}
		resultMessages.addAll(invalidInputs);
		request.er.addMessages(resultMessages);
	}
	
	/**
	 * Updates assets like handleAdd, but through updateAssetProduct and the bulk update API.
	 */
	private void handleEdit(APIRequest request) throws Exception {
		ArrayList<EntityMessages> invalidInputs = new ArrayList<>();
		JSONArray data = null;
		JSONObject[] result = null;
		List<EntityMessages> resultMessages = new ArrayList<>();
		JSONArray entityJSONArr = null;
		JSONObject input_json = request.inputData.getInputJSON();
		if(request.isBulkOperation()) {
			Long[] ids = request.inputData.getEntityIDs();
			if(input_json.has(request.entity.getPluralName())) {
				entityJSONArr = input_json.getJSONArray(request.entity.getPluralName());
			}
			else {
				// With only ids and one shared object, each id gets its own copy; ids 7 and 9 with
				// {name:"x"} give [{name:"x",id:7},{name:"x",id:9}].
				entityJSONArr = new JSONArray();
				JSONObject input = input_json.optJSONObject(request.entity.getName());
				for(int i = 0; i < ids.length; i++) {
					// each id gets its own copy of the shared input
					entityJSONArr.put(new JSONObject(input.toMap()).put("id", ids[i]));
				}
			}
		}
		else {
			entityJSONArr = new JSONArray().put(request.inputData.getInputJSON().optJSONObject(request.entity.getName()));
			// An id from the request path overrides any id in the body.
			if(request.entityId != null) {
				entityJSONArr.optJSONObject(0).put("id", request.entityId);
			}
		}
		HashMap<String, Boolean> transObj = new HashMap<>();
		transObj.put("FROM_BACKWARD_COMPATIBILITY", true);
		HashMap<String, JSONArray> entityNameVsData = util.updateAssetProduct(entityJSONArr, invalidInputs);
		for (String currentEntityName : entityNameVsData.keySet()) {
			data = entityNameVsData.get(currentEntityName);		
			for(int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				util.preProcessAssetData(obj, currentEntityName);
			}
			APIRequest internalAPIRequest = SDPAPIUtil.invokeBulkUpdateAPI(
					currentEntityName, null, data, request.userId, 
					request.requestPolicy.skipAuthorization, request.requestPolicy.skipBasicValidation, 
					request.requestPolicy.trackInputKeys, request.requestPolicy.fromClient, transObj, request.requestPolicy.isImport, false);
			if(internalAPIRequest.result.er.getData() != null) {
				JSONObject[] currentResult = getResultAsJSONArray(internalAPIRequest.result.er.getData());
				result = getMergedData(currentResult, result);
			}
			resultMessages.addAll(internalAPIRequest.result.er.getMessages());
		}   
		if(request.isBulkOperation()) {
			if(result != null) {
				for(JSONObject obj : result) {
					util.postProcessAssetData(obj, util.getEntityName(obj));
				}
				request.er.setData(result);
			}		
		}
		else {
			if(result != null) {
				JSONObject resultJSON = result[0];
				util.postProcessAssetData(resultJSON, util.getEntityName(resultJSON));
				request.er.setData(resultJSON);
			}
		}
		resultMessages.addAll(invalidInputs);
		request.er.addMessages(resultMessages);
	}
	
	/**
	 * Resolves the record's entity id, then the API name for that entity, so a get answers through
	 * the specific asset type's API rather than entityName.
	 */
	private void handleEntityGet(APIRequest request) throws Exception{
		Long id = request.entityId;
		Long entityId = AssetDOUtil.getInstance().getEntityID(id);
		String api = AssetModuleAPIUtil.getInstance().getApiName(entityId);
		APIRequest internalAPIRequest = SDPAPIUtil.invokeGetAPI(api, id, null, 
				request.userId, request.requestPolicy.skipAuthorization, request.requestPolicy.skipBasicValidation, 
				request.requestPolicy.fromClient, BCAssetConstant.TRANSIENT_OBJECTS);
		JSONObject resultJSON = (JSONObject) internalAPIRequest.result.er.getData();
		if(resultJSON != null) {
			util.postProcessAssetData(resultJSON, util.getEntityName(resultJSON));
			request.er.setData(resultJSON);
		}
		request.er.addMessages(internalAPIRequest.result.er.getMessages());
	}
	
	/**
	 * Lists records of entityName and rebuilds the paged response under this entity's plural name.
	 */
	private void handleGetList(APIRequest  request) throws Exception {
		ListInfo list_info = request.inputData.getListInfo();
		if(list_info == null) {
			list_info = new ListInfo();
		}
		// Called before the list_info copy below, so any changes it makes to list_info reach the
		// internal call.
		util.handleCIAttributes(request, list_info);
		JSONObject input = new JSONObject().put("list_info", util.modifyListInfoJson(new JSONObject(list_info.getListInfo().toMap())));
		APIRequest internalAPIRequest = SDPAPIUtil.invokeListAPICall(this.entityName, input, null, null, null, request.userId, 
				request.requestPolicy.skipAuthorization, request.requestPolicy.fromClient, null, null, BCAssetConstant.TRANSIENT_OBJECTS, request.requestPolicy.skipBasicValidation);
		JSONObject[] result = (JSONObject[]) internalAPIRequest.result.er.getData();
		JSONArray rows = new JSONArray();
		if(result != null) {
			for (JSONObject jsonObject : result) {
				// The no-argument getEntityName is used for every row, unlike the per-row lookups
				// in add and edit.
				util.postProcessAssetData(jsonObject, util.getEntityName());
			}
			rows = new JSONArray(Arrays.asList(result));
		}
		JSONObject responseObj = internalAPIRequest.result.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info");
		if(responseObj == null) {
			// A refused internal list (e.g. the asset licence) has no list_info: its messages answer.
			request.er.addMessages(internalAPIRequest.result.er.getMessages());
			return;
		}
		// Takes the first internal message as the response status, so the internal list must
		// answer with at least one message.
		request.er = new ListResponse(request.entity.getPluralName(), 
				rows, list_info, internalAPIRequest.result.er.getMessages().get(0), responseObj.optInt("row_count"), responseObj.optBoolean("has_more_rows"));
	}
	
	/**
	 * Deletes through one bulk delete on entityName; a single delete becomes a one-element id
	 * array, and only messages are passed back.
	 */
	private void handleDelete(APIRequest request) throws Exception{
		Long[] ids = null;
		if(request.isBulkOperation()) {
			ids = request.inputData.getEntityIDs();
		}
		else {
			ids = new Long[] { request.entityId };
		}
		APIRequest internalAPIRequest = SDPAPIUtil.invokeBulkDelete(this.entityName, ids, null, 
				request.userId, request.requestPolicy.skipBasicValidation, request.requestPolicy.skipAuthorization, 
				request.requestPolicy.fromClient, BCAssetConstant.TRANSIENT_OBJECTS, false);
		request.er.addMessages(internalAPIRequest.result.er.getMessages());
	}
	
	/**
	 * Lets the base handler build the metainfo, then adds UDF groups into its fields object in
	 * place.
	 */
	private void handleMetaInfo(APIRequest request) throws Exception{
		super.handleAPICall(request);
		JSONObject metainfo = request.result.er.getResultJSON(EntityOperation.GET).optJSONObject("metainfo").optJSONObject("fields");
		JSONObject temp = request.inputData.getInputJSON();
		// A template object with an id may switch entityName to the template's API name; a null
		// lookup keeps the current name.
		if(temp != null && temp.has("template") && (temp.get("template") instanceof JSONObject) && temp.optJSONObject("template").opt("id") != null) {
			String api = AssetModuleEntityUtil.getInstance().getApiName(temp.optJSONObject("template").optLong("id"));
			if(api != null) {
				this.entityName = api; 	
			}
		}
		JSONObject Obj = util.getUDFForMetaInfo(this.entityName); 
        // Each key becomes a fields entry holding its UDF group; every key except
        // ci_default_fields is also marked as type udf, not partial and not shown in list view.
        Obj.keys().forEachRemaining(key -> {
			JSONObject udf = new JSONObject();
			if(!key.equals("ci_default_fields")) {
				udf.put("type", "udf");
				udf.put("partial_field", false);
				udf.put("list_view", false);
			}
			udf.put("fields", Obj.optJSONObject(key));
			metainfo.put(key, udf);
        });
	}
	
	/**
	 * Serves the allowed values of a UDF pick field after mapping its old API name to the new one.
	 */
	private void handleUDFAllowedValues(APIRequest request) throws Exception{
		String field = request.convenienceOperationName;
		HashMap<String, ArrayList<JSONObject>> udf_mapping = util.getUDFMap();
		ArrayList<JSONObject> udf = new ArrayList<>();
		// For computers the computer mappings are searched before the asset mappings; the first
		// matching old_api_name wins, and an unmatched name is used unchanged.
		if(this.entityName.equals("asset_computer") && udf_mapping.containsKey(this.entityName)) {
			udf.addAll(udf_mapping.get(this.entityName));
		}
		if(udf_mapping.containsKey("asset_asset")) {
			udf.addAll(udf_mapping.get("asset_asset"));	
		}
		for(JSONObject obj : udf) {
			if(obj.optString("old_api_name").equals(field)) {
				field = obj.optString("new_api_name");
				break;
			}
		}
		Entity entity = Entity.getByName(this.entityName);
		Field udf_field = EntityFields.getFieldByName(entity, field); 
		// Only fields that reference asset_option are served; unknown fields and other references
		// get 4007.
		if(udf_field != null && udf_field.getRefEntityName() != null && udf_field.getRefEntityName().equals("asset_option")) {
			// Pluralises by adding "s", so asset_computer with field f gives "asset_computers/f".
			String path = this.entityName + "s/" + field;
			APIRequest api = SDPAPIUtil.invokeConvenienceOperation(udf_field.getRefEntityName(), 
							null, path, EntityOperation.GET, request.inputData.getInputJSON(), 
							request.userId, field, null, false, false, false, false, null, false);
			ListInfo listInfo = (request.inputData.getListInfo() == null) ? new ListInfo() : request.inputData.getListInfo();
			AllowedValues allowedValues = (AllowedValues) api.result.er;
			// The new response keeps the requested old-style name while copying the values and
			// messages of the internal one.
			AllowedValues allowed = new AllowedValues(request.convenienceOperationName, listInfo);
			allowed.get().addAll(allowedValues.get());
			allowed.addMessages(allowedValues.getMessages());
			JSONObject resultJson = api.result.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info");
			// Paging values from the internal list_info are copied onto the listInfo that the new
			// response was built with.
			if(resultJson != null) {
				listInfo.setHasMoreRows(resultJson.optBoolean("has_more_rows"));
				listInfo.setStartIndex(resultJson.optInt("start_index"));
				listInfo.setRowCount(resultJson.optInt("row_count"));
			}
			request.er = allowed;
		}
		else {
			throw new SDPAPIException(4007);
		}
	}
}
