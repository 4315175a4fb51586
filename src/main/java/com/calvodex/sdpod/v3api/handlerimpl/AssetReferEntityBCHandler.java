/*
 * Serves GET requests for fields referenced from an asset or computer by re-issuing them against
 * other entities and reshaping the answer. handleAPICall maps the referenced field to its newer
 * name and builds a path under asset_assets or asset_computers. It then either runs an
 * allowed_values convenience operation on the mapped entity, or lists software installations
 * through handleSoftwareGetList. Other operations, unmapped fields and a record GET that is not
 * allowed_values throw SDPAPIException 4007. Every served path leaves its answer in
 * apiRequest.result.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.BCAssetConstant;
import com.calvodex.sdpod.v3api.utils.BCUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetReferEntityBCHandler extends DefaultEntityHandler {

	protected static final Logger LOGGER = Logger.getLogger(AssetReferEntityBCHandler.class.getName());
	
	public AssetReferEntityBCHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public void handleAPICall(APIRequest apiRequest) throws Exception
	{
		if(EntityOperation.GET.equals(apiRequest.operation)){
			Long entity_Id = null;
			if(apiRequest.convenienceOperationParam != null){
				// The convenience parameter, when present, is read as the id of one referenced
				// record; a non-numeric value throws NumberFormatException.
				entity_Id = Long.parseLong(apiRequest.convenienceOperationParam);
			}					
			NavigationInfo nav = apiRequest.navigationInfo;				
			String refer_entity = nav.getRefField().getName();
			
			// Old field names are translated first, so every later lookup uses the newer name.
			if(BCAssetConstant.ALLOWED_VALUES_OLD_VS_NEW_FIELD_MAPPING.containsKey(refer_entity)){
				refer_entity = BCAssetConstant.ALLOWED_VALUES_OLD_VS_NEW_FIELD_MAPPING.get(refer_entity);	
			}			
			
			// A parent named "asset" maps to asset_assets and any other parent to asset_computers.
			// For example, parent asset 5 with field product_type gives
			// "asset_assets/5/product_type".
			String parent_entity = "asset".equals(apiRequest.navigationInfo.getParentEntity().getName()) ? "asset_assets": "asset_computers";
			if(nav.getParentId() != null){
				parent_entity = parent_entity+"/"+nav.getParentId();
			}
			String path =  parent_entity+"/"+refer_entity;		
			
			// Only fields with a target entity can be served; the rest fall to the 4007 error.
			if(BCAssetConstant.FIELD_TO_ENTITY_NAME_MAPPING.containsKey(refer_entity)){								
				String entity_name = BCAssetConstant.FIELD_TO_ENTITY_NAME_MAPPING.get(refer_entity);				
				InputData inputData =  apiRequest.inputData;	
				JSONObject listInfo = inputData.getListInfoJSON();	
				if("product_type".equals(refer_entity) && (listInfo != null)) {
					// For product_type, modifyListInfo works on a new JSONObject built from the
					// map, so the request's own list info is not altered.
					listInfo = new JSONObject(listInfo.toMap());
					BCUtil.getInstance().modifyListInfo(listInfo,"product_type");
				}
				ListInfo listInfoObj =  (apiRequest.inputData.getListInfo() == null ) ? new ListInfo() : apiRequest.inputData.getListInfo();
				if(entity_Id != null){
					path =  path+"/"+entity_Id;
				}				
				if("allowed_values".equals(apiRequest.convenienceOperationName)){						
					HashMap transObj = null;						
					// Under an MSP license, a transient flag asks for account names on sites, set
					// to true for mobile and web clients only.
					if(ServiceDeskUtil.isMSPLicense()) {
						transObj = new HashMap();
						transObj.put("appendAccNameToSite",apiRequest.isFromMobileClient() || apiRequest.isFromWebClient());
					}
					APIRequest api = SDPAPIUtil.invokeConvenienceOperation(entity_name, null, path, EntityOperation.GET, new JSONObject().put("list_info", listInfo),apiRequest.userId, "allowed_values", apiRequest.convenienceOperationParam, false, false, false, false, transObj, false);
					String refer_field = nav.getRefField().getName();
					// Without an id, the call returns a list of allowed values; with one, it
					// returns a single record.
					if(entity_Id == null ){											
						if(api.result != null){								
							AllowedValues allowedValues = (AllowedValues) api.result.er;															
							JSONObject resultJson = api.result.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info");	
							// The paging and sort state of the delegated list is copied into the
							// response's list info so the caller sees the real paging.
							listInfoObj.setHasMoreRows(resultJson.optBoolean("has_more_rows"));
							listInfoObj.setStartIndex(resultJson.optInt("start_index"));
							listInfoObj.setRowCount(resultJson.optInt("row_count"));
							listInfoObj.setSortField(resultJson.optString("sort_field"));
							listInfoObj.setAscending("asc".equals(resultJson.optString("sort_order")));
							AllowedValues allowed = new AllowedValues(refer_field,listInfoObj);														
							HashMap<String,String> field_mapping = BCAssetConstant.ASSET_BC_REFER_ENTITY_FIELD.get(refer_entity);
							// The transient flag may be absent, so it is tested for null before
							// being unboxed.
							boolean isFromMobile = apiRequest.getTransientValue("fromMobileClient") != null && (boolean) apiRequest.getTransientValue("fromMobileClient");
							if(field_mapping != null){
							
								List<HashMap<String, Object>> data = allowedValues.get();
								for(HashMap<String, Object> map : data){								
									// Each mapped key has its value moved under the newer name and
									// the old key removed; unmapped keys stay as they are.
									for(String key : field_mapping.keySet()){
										if(map.containsKey(key)){
											map.put(field_mapping.get(key),map.get(key));
											map.remove(key);
										}
									}	
									// Mobile clients listing product types also get
									// is_workstation. It is true when the type's API name is
									// asset_computer or it lies in the computer hierarchy.
									if(isFromMobile && refer_entity.equals("product_type")) {
										Long id = Long.parseLong(map.get("id").toString());
										map.put("is_workstation",AssetModuleAPIUtil.getInstance().getApiName(id).equals("asset_computer") || AssetModuleEntityUtil.getInstance().isComputerHierarchy(id));
									}
								}
								allowed.get().addAll(data);
							}
							else{
								allowed.get().addAll(allowedValues.get());
							}							
							allowed.addMessages(allowedValues.getMessages());
							apiRequest.result = new APIResult(allowed);
						}
						else{							
							EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(refer_field);
							er.addMessages(api.er.getMessages());
							apiRequest.result = new APIResult(er);
						}
					}
					else{
						// A single record may be returned under a different field name than the
						// list form.
						if(BCAssetConstant.ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.containsKey(refer_field)){
							refer_field = BCAssetConstant.ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.get(refer_field);
						}
						EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(refer_field);											
						HashMap<String, String> field_mapping = BCAssetConstant.ASSET_BC_REFER_ENTITY_FIELD.get(refer_entity);						
						if(api.er.getData() != null){
							if(field_mapping != null){															
								JSONObject data = (JSONObject) api.er.getData();								
								// The same key renaming is applied to the single record before it
								// is returned.
								BCUtil.getInstance().postProcessData(data, field_mapping);							
								if(apiRequest.getTransientValue("fromMobileClient") !=null && (boolean) apiRequest.getTransientValue("fromMobileClient") && refer_entity.equals("product_type")) {
									data.put("is_workstation",AssetModuleAPIUtil.getInstance().getApiName(entity_Id).equals("asset_computer") || AssetModuleEntityUtil.getInstance().isComputerHierarchy(entity_Id));
								}
							
								er.setData(data);
							}
							else{											
								er.setData((JSONObject) api.er.getData());
							}
						}							
						er.addMessages(api.er.getMessages());
						apiRequest.result = new APIResult(er);
					}
				}
				else{
					if(apiRequest.entityId != null){
						// A plain GET is only supported as a list; asking for one record this way
						// throws 4007.
						throw new  SDPAPIException(4007);
					}
					else{
						handleSoftwareGetList(apiRequest,path);
					}							
				}								
			}
			else{
				throw new  SDPAPIException(4007);
			}
		}
		else{
			throw new  SDPAPIException(4007);
		}
	}
	
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
		// Returns null, so no rule validator is supplied for these referenced entities.
		return null;
	}
	
	private void handleSoftwareGetList(APIRequest apiRequest,String path) throws Exception{

		JSONObject listInfo = apiRequest.inputData.getListInfoJSON();

		if(listInfo == null){
			// With no list info, an empty ListInfo is installed on the input and an empty JSON is
			// used for the delegated call.
			apiRequest.inputData.listInfoObj =   new ListInfo();
			listInfo = new JSONObject();
		}
		// The list info is adjusted for the referenced field, and fields_required defaults to the
		// software field set only when the caller gave none.
		BCUtil.getInstance().modifyListInfo(listInfo,apiRequest.navigationInfo.getRefField().getName());
		if(listInfo.isNull("fields_required")){
			listInfo.put("fields_required",BCAssetConstant.ASSET_SOFTWARE_BC_FIELDS_REQUIRED);
		}
		// The list is fetched from software_installation under the built path, so it covers the
		// parent asset's installations.
		APIRequest api = SDPAPIUtil.invokeListAPICall("software_installation",listInfo,path, apiRequest.userId, false, false);
		EntityOrRelationshipResponse er = null;
		Boolean hasMoreRows = false;
		int rowCount = 0;
		JSONArray res = new JSONArray();
		// With no data, the response is an empty array with zero rows and no more rows.
		if(api.result.er.getData() != null){				
			hasMoreRows = api.result.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optBoolean("has_more_rows");
			rowCount = api.result.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optInt("row_count");
			JSONObject[] result =(JSONObject[])  api.result.er.getData();
			for(JSONObject data : result){
				// usage is renamed software_usage, and the nested software's type and category are
				// copied up as software_type and software_category.
				if(data.has("usage")){
					data.put("software_usage",data.opt("usage"));
					data.remove("usage");
				}
				if(!data.isNull("software")){
					JSONObject Obj = data.optJSONObject("software");
					if(Obj.has("type")){
						data.put("software_type",Obj.opt("type"));
					}
					if(Obj.has("category")){
						data.put("software_category",Obj.opt("category"));
					}
				}
			}
			res = new JSONArray(Arrays.asList(result));
		}
		// Only the first message of the delegated result is carried into the list response.
		er = new ListResponse(apiRequest.navigationInfo.getRefField().getName(),res, apiRequest.inputData.getListInfo(), api.result.er.getMessages().get(0),rowCount,hasMoreRows);
		apiRequest.result = new APIResult(er);
	}			
}
