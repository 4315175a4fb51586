package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.TabResponse;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.AssetField;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetFieldUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryGroupUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetStateDOUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetHandler extends DynamicEntityHandler
{
	protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception
	{
		JSONObject metadataJson = new JSONObject();

		DynamicEntity dynamicEntity = (DynamicEntity) entity;

		Long moduleId = dynamicEntity.getSubModuleId() != null ? dynamicEntity.getSubModuleId() : dynamicEntity.getModuleId();

		Entity moduleEntity = getModuleEntity();

		ArrayList<Long> parentModuleList = CustomModuleUtil.getParentModules(moduleId);

		APIRequest req = SDPAPIUtil.invokeGetAPI(moduleEntity.getName(), moduleId, moduleEntity.getPath() + "/" + moduleId, null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null);

		//module_details
		if(SDPAPIUtil.isAPICallSuccessfull(req)) 
		{
			// Layouts and fields are dropped from module_details because the layout is built
			// separately below and fields are reported under metainfo.
			JSONObject obj = req.result.getResultJSON(EntityOperation.GET).getJSONObject(moduleEntity.getName());
			obj.remove("layouts");
			obj.remove("fields");

			metadataJson.put("module_details", obj);
		}

		//metainfo
		JSONObject metaInfoObj = getMetaInfoFor(apiRequest);

		metadataJson.put("metainfo", metaInfoObj);

		// If metainfo has no "parents" object, optJSONObject gives null and put leaves "hierarchy"
		// out.
		metadataJson.put("hierarchy", metaInfoObj.optJSONObject("parents"));

		//layout
		JSONArray sections=new JSONArray();

		int sectionRow = 1;

		// The module's own id goes after its parents, so inherited sections come first and the
		// module's own sections come last.
		parentModuleList.add(moduleId);

		for (Long parentId : parentModuleList) {

			JSONObject parentLayout = CustomModuleUtil.getDefaultLayout(moduleEntity, parentId);

			if (parentLayout == null) {
				continue;
			}

			// isNull is true both when "sections" is missing and when it is JSON null, so such
			// layouts add nothing.
			if (parentLayout.isNull("sections")) {
				continue;
			}

			JSONArray sectionsArr = parentLayout.getJSONArray("sections");

			List<JSONObject> jsonObjects = new ArrayList<>();

			for (int i = 0; i < sectionsArr.length(); i++) {

				jsonObjects.add(sectionsArr.getJSONObject(i));
			}

			// Only the order of rows within one layout is kept. Every section must carry
			// position.row, or getJSONObject/getInt throws.
			jsonObjects.sort(Comparator.comparingInt(o -> o.getJSONObject("position").getInt("row")));

			for (JSONObject section : jsonObjects) {

				// Rows are renumbered with one counter shared across all layouts, starting at 1.
				// For example, a parent with rows 3 and 1 and a child with rows 1 and 2 come out
				// as rows 1, 2, 3 and 4. The section objects from the layout are changed in place.
				section.getJSONObject("position").put("row", sectionRow++);

				sections.put(section);
			}
		}

		metadataJson.put("layout", new JSONObject().put("sections", sections));

		//Links
		JSONArray links=new JSONArray();      

		Long entityID = apiRequest.entityId;

		// The error/response holder is wrapped before the links are built. The wrapper replaces
		// apiRequest.er for the rest of this request.
		apiRequest.er = new TabResponse(apiRequest, apiRequest.er);

		// With no entity id, the links are built for the module without a record.
		if (entityID == null) {

			links = getLinks(null, apiRequest, null, true, null);
		}
		else {

			links = getLinks(entityID, apiRequest, EntityBeanUtil.getTempObject(apiRequest.entity, entityID), false, null);
		}

		metadataJson.put("_links", links);
		return metadataJson;
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
	{
		JSONObject metaInfoObject = super.getMetaInfoFor(apiRequest);
		JSONObject fieldsObject = getFieldsObject(metaInfoObject);
		String contextParam = AssetAPIRequestUtil.getContextParam(apiRequest);

		if (CommonUtil.isValidJSONObject(fieldsObject)) {
			JSONObject stateObject = fieldsObject.optJSONObject("state");

			if(CommonUtil.isValidJSONObject(stateObject) && "advanced_filter".equals(contextParam)){
				String href = stateObject.optString("href");

				if(CommonUtil.isValidString(href)){
					// Only in the advanced_filter context does the state lookup exclude the state
					// named Disposed.
					String newHref = href + "?input_data={\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"condition\":\"is not\",\"value\":\"Disposed\"}}}";

					stateObject.put("href", newHref);
				}
			}

			JSONObject biosDateObject = fieldsObject.optJSONObject("bios_date");

			// bios_date is marked unsortable only for entities in the computer hierarchy.
			if(AssetModuleEntityUtil.getInstance().isComputerHierarchy(apiRequest.entity) && CommonUtil.isValidJSONObject(biosDateObject)){
				biosDateObject.put("sortable", false);
			}

			JSONObject siteObject = fieldsObject.optJSONObject("site");

			if(CommonUtil.isValidJSONObject(siteObject)) {

				Long userID = AssetAPIRequestUtil.getUserID(apiRequest);

				// Site becomes mandatory for users with restricted asset access who lack the
				// "Resources not in any site" role.
				if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userID) && 
						!ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){

					siteObject.put("mandatory", true);
				}
			}

			if("sync_rule".equals(contextParam)) 
			{
				ArrayList<String> excludeKeys = new ArrayList<>();

				Set<String> syncRuleSet = AssetFieldUtil.getInstance().getSyncRuleList(entity, apiRequest);

				// The copy keeps later removals from touching the set returned by getSyncRuleList.
				Set<String> list = new HashSet<>(syncRuleSet);

				for(String key : fieldsObject.keySet()) {

					JSONObject field = fieldsObject.optJSONObject(key, null);

					// UDF fields are always kept. Any other field stays only if it is in the sync
					// rule list.
					if(!CommonUtil.isEqual("udf", field.optString("type")) && !AssetField.isSyncRuleField(key, list))
					{
						excludeKeys.add(key);
					}
				}

				//removed fields which are not supported for sync rules
				if(!excludeKeys.isEmpty()) 
				{
					Iterator<String> keyIterator = excludeKeys.iterator();

					while(keyIterator.hasNext()) {

						String key = keyIterator.next();

						fieldsObject.remove(key);									
					}
				}				
			}

			if("reverse_sync_rule".equals(contextParam)) 
			{
				ArrayList<String> excludeKeys = new ArrayList<>();

				Set<String> syncRuleSet = AssetFieldUtil.getInstance().getSyncRuleList(entity, apiRequest);

				// This copy is trimmed below, so the set returned by getSyncRuleList stays
				// unchanged for other callers.
				Set<String> list = new HashSet<>(syncRuleSet);

				if (list != null)
				{
					// These fields may take part in sync rules but are excluded from reverse sync
					// rules.
					list.remove("user");
					list.remove("barcode");
					list.remove("department");
					list.remove("used_by_asset");
					list.remove("virtual_memory");
					list.remove("physical_memory");
					list.remove("module");
					list.remove("state");
					list.remove("vendor");
					list.remove("current_cost");
					list.remove("purchase_cost");
					list.remove("ip_addresses");
				}

				for(String key : fieldsObject.keySet()) {

					JSONObject field = fieldsObject.optJSONObject(key, null);

					if(!CommonUtil.isEqual("udf", field.optString("type")) && !AssetField.isSyncRuleField(key, list))
					{
						excludeKeys.add(key);
					}
				}

				//removed fields which are not supported for reverse sync rules
				if(!excludeKeys.isEmpty()) 
				{
					Iterator<String> keyIterator = excludeKeys.iterator();

					while(keyIterator.hasNext()) {

						String key = keyIterator.next();

						fieldsObject.remove(key);									
					}
				}				
			}
		}

		return metaInfoObject;
	}

	public void constructHistoryDiffJSON(String fieldName,Object previousValue,Object currentValue,String operationName,JSONArray diff,Row diffrow) throws Exception
	{
		Object prevVal=previousValue,curVal=currentValue;	

		boolean isEncrypted = false;

		// isEncrypted is always false here. The transform may return one diff object or an array
		// of them.
		Object transformedObj = transformHistoryDiffRow(diffrow,operationName,fieldName,prevVal,curVal,isEncrypted);

		if (transformedObj instanceof JSONObject){

			JSONObject dr = getJSONForDiffRow(((JSONObject)transformedObj).getString("COLUMNNAME"),((JSONObject)transformedObj).opt("CURRENT_VALUE"),((JSONObject)transformedObj).opt("PREV_VALUE"),diffrow);

			if(CommonUtil.isValidJSONObject(dr)){

				if(dr.has("field") && dr.get("field") instanceof JSONObject){

					if(!dr.getJSONObject("field").has("display_name")){
						dr.getJSONObject("field").put("display_name", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(diffrow.getString("FIELD_DISPLAY_NAME")));
					}

					// Module values are module identifiers, shown here by their display name. If
					// no display name is found, the raw value stays.
					if("module".equals(fieldName)){

						if(CommonUtil.isValidString(previousValue)){

							String previousDisplayValue = AssetModuleAPIUtil.getInstance().getDisplayName(AssetModuleEntityUtil.getInstance().getID(CommonUtil.getString(previousValue)));

							if(CommonUtil.isValidString(previousDisplayValue)){
								dr.put("previous_value", previousDisplayValue);
							}
						}

						if(CommonUtil.isValidString(currentValue)){

							String currentDisplayValue = AssetModuleAPIUtil.getInstance().getDisplayName(AssetModuleEntityUtil.getInstance().getID(CommonUtil.getString(currentValue)));

							if(CommonUtil.isValidString(currentDisplayValue)){
								dr.put("current_value", currentDisplayValue);
							}
						}
					}

					// A value that wraps sec_pk_value is reduced to that value. For add and
					// delete, the label also gets a localized suffix; other operations keep the
					// label as is.
					if(dr.has("current_value") && dr.get("current_value") instanceof JSONObject && ((JSONObject)dr.get("current_value")).has("sec_pk_value")){

						Object secPkValue = ((JSONObject)dr.get("current_value")).get("sec_pk_value");

						dr.put("current_value", secPkValue);

						String display_name =  dr.getJSONObject("field").getString("display_name");

						if("add".equals(operationName)){
							dr.getJSONObject("field").put("display_name", display_name+" "+ServiceDeskUtil.getInstance().getI18nMessageUserLocale("sdp.history.added"));

						}
						else if("delete".equals(operationName)){
							dr.getJSONObject("field").put("display_name", display_name+" "+ServiceDeskUtil.getInstance().getI18nMessageUserLocale("asset.history.deleted"));
						}
					}
				}

				diff.put(dr);
			}

		}else if (transformedObj instanceof JSONArray){
			JSONArray tempArr = (JSONArray) transformedObj;

			for(int i=0;i<tempArr.length();i++){
				JSONObject tempObj = tempArr.getJSONObject(i);
				JSONObject dr = getJSONForDiffRow(tempObj.getString("COLUMNNAME"),tempObj.opt("CURRENT_VALUE"),tempObj.opt("PREV_VALUE"),diffrow);
				if(dr != null){
					if(dr.has("field") && dr.get("field") instanceof JSONObject && !dr.getJSONObject("field").has("display_name")){
						dr.getJSONObject("field").put("display_name", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(diffrow.getString("FIELD_DISPLAY_NAME")));
					}
					diff.put(dr);
				}
			}
		}

	}

	public Row fillHistoryGroupRow(Row assetHistoryRow,APIRequest apiRequest, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
		AssetHistoryGroupUtil assetHistoryGroupUtil = AssetHistoryGroupUtil.getInstance();
		JSONObject assetHistoryGroupDetails = assetHistoryGroupUtil.getAssetHistoryGroupDetail(apiRequest,additionalInfo);
		Row assetHistoryGroupRow = new Row("AssetHistoryGroup");

		// The group details' RESOURCEID overrides the history row's before the group lookup, which
		// reads the history row.
		if (assetHistoryGroupDetails.has("RESOURCEID") && CommonUtil.isValid(assetHistoryGroupDetails.get("RESOURCEID")))
		{
			assetHistoryRow.set("RESOURCEID", assetHistoryGroupDetails.get("RESOURCEID"));
		}

		if(CommonUtil.isValid(assetHistoryGroupDetails.opt("OPERATION_IDENTIFIER"))){
			// A group that already exists for the same operation identifier is reused, and no new
			// group row is added.
			Row group_row = AssetHistoryGroupUtil.getInstance().getExistingGroupRow(assetHistoryRow,assetHistoryGroupDetails.optString("OPERATION_IDENTIFIER"));

			if(group_row != null){
				return group_row;
			}
		}

		assetHistoryGroupRow.set("RESOURCEID",assetHistoryRow.get("RESOURCEID"));

		super.fillHistoryRow(assetHistoryGroupRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap,assetHistoryGroupDetails);

		// The new group row is added to the caller's DataObject and is saved only when that
		// DataObject is saved.
		currentOrChildEntityDO.addRow(assetHistoryGroupRow);

		return assetHistoryGroupRow;
	}

	/**
	 * Records child-entity changes under an asset history entry. The entry is shared by all
	 * sub-entity changes in the same request.
	 */
	private void addHistoryForAssetChildEntity(Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap) throws DataAccessException, Exception
	{
		if(entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded())
		{
			String historyTable = "AssetHistory";
			String diffTable = entity.getHistoryDiffTable();
			Row historyRow = new Row("AssetHistory");
			APIRequest apiRequest = APIContext.getAPIRequest();
			Long historyGroupId = AssetHistoryGroupUtil.getInstance().getGroupID(apiRequest);
			Long historyID = AssetHistoryUtil.getInstance().getHistoryIDForSub(apiRequest);

			// When the request already holds a group and a history id, the diff rows attach to
			// those. No new history row is made.
			if(CommonUtil.isValidLong(historyGroupId) && CommonUtil.isValidLong(historyID)){

				historyRow.set("GROUP_ID", historyGroupId);

				historyRow.set("HISTORYID",historyID);
			}else if(!differingValues.isEmpty()){

				Row assetHistoryRow = new Row(historyTable);		
				fillHistoryRow(assetHistoryRow, "edit", APIContext.getLoggedInUserId(), desc, newdo, null, entityIDMap,fillFKMappingsForChildHistory(operationName, childEntity.getName(), entityIDMap));

				newdo.addRow(assetHistoryRow);

				if(newdo.containsTable("AssetHistory")){						

					historyRow = newdo.getRow("AssetHistory");
					// The row is saved at once so its generated HISTORYID can be stored in the
					// request and reused by later sub-entity changes.
					newdo = DataAccessUtil.getInstance().fillGeneratedValues(newdo);
					DataAccessUtil.getInstance().update(newdo);
					AssetHistoryUtil.getInstance().setHistoryDetailsForSubRequest(apiRequest,historyRow);
					AssetHistoryUtil.getInstance().setHistoryDetailsInNavigationInfo(apiRequest,historyRow);
				}
			}
			// Diff rows need historyRow to carry a HISTORYID, taken either from the request or
			// from the row just saved.
			if (diffTable != null && !differingValues.isEmpty())
			{
				fillHistoryDiffRow(childEntity, differingValues,diffTable, newdo,null, historyRow);				
				DataAccessUtil.getInstance().update(newdo);
			}
		}
	}

	/** 
	 * Gets the fieldsObject from the Metainfo object
	 * @param metaInfoObject
	 * @return fieldsObject
	 * 
	 */	
	public JSONObject getFieldsObject(JSONObject metaInfoObject)
	{
		// Gives null when metaInfoObject is not a valid object, so callers must check the result.
		return CommonUtil.isValidJSONObject(metaInfoObject) ? metaInfoObject.optJSONObject("fields") : null;
	}

	/**
	 * Gives the name of the base asset entity
	 * @return {String}
	 * 
	 */	
	public String getBaseEntityName()
	{
		return "base_asset_template";
	}

	public boolean fetchAssociationFieldsFromDB(SDModuleDetail module)
	{
		return false;
	}

	/**
	 * Routes delete operations on asset_asset to the handler of each asset's own module
	 * @param APIRequest
	 * @return {void}
	 * 
	 */
	@Override
	public void handleAPICall(APIRequest request) throws Exception
	{
		// Only deletes on asset_asset are rerouted. Every other call goes straight to the parent
		// handler.
		if(AssetAPIRequestUtil.isDeleteOperation(request) && entity.getName().equals("asset_asset")){
			if(request.isBulkOperation()){
				Long[] entityIDs = request.inputData.getEntityIDs();

				if(CommonUtil.isValidArray(entityIDs)){
					for(Long id : entityIDs){
						Long moduleID =	AssetDOUtil.getInstance().getEntityID(id);

						String entityName = AssetModuleEntityUtil.getInstance().getApiName(moduleID);

						if(CommonUtil.isValid(entityName)){
							// In a bulk delete, each id is deleted through the API of its own
							// module. The messages from each delete are gathered into this
							// request's response.
							APIRequest newAPIRequest = SDPAPIUtil.invokeDeleteAPI(entityName,id, null,request.userId, false, false, false,null);

							request.er.addMessages(newAPIRequest.er.getMessages());
						}
						else{
							super.handleAPICall(request);
						}
					}
					request.setResult(new APIResult(request.er));
				}else{
					super.handleAPICall(request);
				}
			}
			else if(CommonUtil.isValidLong(request.entityId)){

				Long moduleID =	AssetDOUtil.getInstance().getEntityID(request.entityId);

				String entityName = AssetModuleEntityUtil.getInstance().getApiName(moduleID);

				if(CommonUtil.isValid(entityName)){
					Entity newEntity = Entity.getByName(entityName);

					// The target module's handler must be an AssetHandler, or this cast throws.
					AssetHandler handler = (AssetHandler) newEntity.getHandlerInstance();

					handler.handleAPICall(request);
				}
				else{
					super.handleAPICall(request);
				}
			}
			else{
				super.handleAPICall(request);
			}
		}else{
			super.handleAPICall(request);
		}
	}

	/**
	 * Dissociates or updates the ownership of the associated resources
	 * @param AssetBean newBean, AssetBean oldBean, Map diffMap, Long performedBy
	 * @return {void}
	 * 
	 */
	private void handleAssociatedAssetChanges(AssetBean newBean, AssetBean oldBean, Map<String, FieldDiff> diffMap, Long performedBy) throws Exception
	{
		boolean dissociateAssets = false;
		boolean changeStateForAssociatedAssets = false;
		String dissociateAssetsComments = null;
		String associatedAssetsComments = null;
		Long resourceId = newBean.getId();
		Long newAssetStateId = newBean.getAssetStateID();
		List<Long> disposedAndExpiredStates = AssetStateDOUtil.getInstance().getDissociateAssetStates();
		Long newCompID = newBean.getProductID();

		//Moving to a dissociate state or changing the product to a component dissociates all the associated assets

		if(diffMap.containsKey("state") && disposedAndExpiredStates.contains(newAssetStateId))
		{	
			dissociateAssets = true;
			dissociateAssetsComments = "When main asset is moved to Expired/Disposed state, the associated resources are moved to In Store state.";
		}
		else if(!newCompID.equals(oldBean.getProductID()) && com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isComponent(newCompID)&& !com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isComponent(oldBean.getProductID()))
		{
			dissociateAssets = true;
			dissociateAssetsComments = "After changing the product of the main asset the associated resources are moved to In Store state.";
		}

		if(dissociateAssets)
		{
			AssetApiUtil.getInstance().dissociateAssets(resourceId,performedBy, dissociateAssetsComments);
		}
		else if(!CommonUtil.isEqual(oldBean.getUserID(), newBean.getUserID()) || !CommonUtil.isEqual(oldBean.getDepartmentID(), newBean.getDepartmentID()) || !CommonUtil.isEqual(oldBean.getSiteID(), newBean.getSiteID()))
		{
			associatedAssetsComments = "After changing the owner of main asset the associated resources ownership will be changed";
			AssetApiUtil.getInstance().changeStateForAssociatedResources(resourceId, newBean.getUserID(), newBean.getDepartmentID(), newBean.getSiteID(), newAssetStateId, ServiceDeskUtil.getInstance().getUserId(), associatedAssetsComments);
		}
	}
}
