/*
 * Serves the v3 API for the software_product module. Allowed-value lookups are narrowed to that
 * category and, per referring field, to the Software asset type, the IT asset category or parents
 * that allow children. Deletes are refused, access is gated on the Assets license, and non-read
 * links are hidden on a remote server. A "new_form" request is answered here without reaching the
 * base handler. getAllowedValues first tries the base implementation and rebuilds the list itself
 * from getList if any step throws.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetCategoryEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonDO;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.utils.CustomModuleCategoryUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareModuleHandler extends ModuleHandler{	
	public SoftwareModuleHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Returns true to drop an operation link. The link's "method" is used when present, otherwise
	 * its "name", so on a remote server a link with no method is kept only if its name equals the
	 * GET HTTP method.
	 */
	protected boolean excludeLink(JSONObject oper) {
		String method=oper.optString("method");
		String name=oper.optString("name");

		String method_name=method.isEmpty()?name:method;

		try {
			// On a remote server only read operations are linked
			if(ServiceDeskUtil.getInstance().isRemoteServer() && !EntityOperation.GET.getHttpMethod().equals(method_name)) {
				return true;
			}
			if("view_history".equals(name)) {
				String showProductTypeHistory = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_PRODUCT_TYPE_HISTORY", "asset");
				// Boolean.valueOf is case-insensitive, so only a value of "true" in any case gives
				// TRUE. A missing setting becomes false before the isValidBoolean check decides
				// whether the history link is dropped.
				Boolean showHistory=showProductTypeHistory!=null ? Boolean.valueOf(showProductTypeHistory) : false;
				return !CommonUtil.isValidBoolean(showHistory);
			}
		}catch(Exception e) {
			// Checked exceptions from the server and config lookups are rethrown unchecked because
			// this method declares none.
			throw new RuntimeException(e);
		}
		return false;
	}
	
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity,Field referringField, Long referringEntityId, Object thisEntityData,Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception{
		// The category comes from getCategoryName, so a subclass overriding it changes this filter
		// too. The filter is merged into the incoming crit before the base class adds its own
		// conditions.
		Criteria criteria = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"),CustomModuleCategoryUtil.getEntityCategoryID(getCategoryName()),QueryConstants.EQUAL);
		crit = SDPAPIUtil.mergeCriteria(crit, criteria);
		return super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField,  referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
	}
	
	@Override
	protected void handleDelete(DataObject entityDO,APIRequest apiRequest,EntityBeanObject entityJSON) throws DataAccessException,Exception 
	{
		// Deletion is refused with error 4020 for every record, before anything in entityDO is
		// touched.
		throw new SDPAPIException(4020);
	}

	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		// The license is checked against the "Assets" module rather than this entity's own name.
		return SDPAPIUtil.validateLicenseForEntity("Assets");
	}

	@Override
	public AllowedValues getAllowedValues(Entity referringEntity,Field referringField,Long referringEntityId,JSONObject params, Object currentValueInDB,ListInfo listInfo) throws SDPAPIException {
		try{
			// The criteria built in these steps are not handed to the base call. Any exception
			// while building them, or from the base call itself, switches to the fallback in the
			// catch block.
			Criteria criteria = propagateAllowedValuesCriteria(referringEntity,referringField,referringEntityId,null,currentValueInDB,APIContext.getAPIRequest(),null);

			if(listInfo!=null) {
				Criteria searchCriteria = getSearchCriteria(listInfo, null);
				if( searchCriteria != null ){
					criteria = SDPAPIUtil.mergeCriteria(criteria, searchCriteria);
				}
			}
			if(criteria.getLeftCriteria() != null && criteria.getRightCriteria() != null) {
				// The returned table name is discarded; only the call's side effects or exceptions
				// matter here.
				CommonDO.getTableName(criteria);
			}
			return super.getAllowedValues(referringEntity, referringField, referringEntityId, params, currentValueInDB, listInfo);
		}catch(Exception e){
			String[] fields = getFieldsForAllowedValues();
			AllowedValues allowedValuesList = null;
			APIRequest request = APIContext.getAPIRequest();
			try{
				// The fallback builds the list by hand through getList. When no list info was
				// given, a new ListInfo(1,100) is used.
				if(listInfo == null){
					listInfo = new ListInfo(1,100);
				}
				// The allowed-value fields replace the requested ones when none were requested, or
				// for the allowed_values_for_fields operation.
				if( listInfo.getRequiredFields() == null || request.convenienceOperationName.equals("allowed_values_for_fields") ){
					listInfo.setFieldsRequired( Arrays.asList(fields));
				}
				listInfo.setAllowedValuesInfo(referringEntity, referringField, referringEntityId, currentValueInDB);
				allowedValuesList = new AllowedValues(referringField.getName(),listInfo);
				ListResponse getListResponse = this.getList(listInfo,request);
				JSONObject resp = getListResponse.getResultJSON(EntityOperation.GET);

				// Records are read from the key named by the plural name. If that key is absent,
				// the list stays empty, but appendAllowedValues still runs.
				String respName = getPluralName(request.navigationInfo);
				if(resp.has(respName)){
					JSONArray tempArr = resp.getJSONArray(respName);
					for(int i=0;i<tempArr.length();i++){
						HashMap<String,Object> tempMap = new HashMap<>();
						JSONObject tempObj = tempArr.optJSONObject(i);
						// Copies each record's top-level keys into a map; nested objects are kept
						// as their JSON values.
						Iterator iterator = tempObj.keySet().iterator();
						while( iterator.hasNext() ){
							String fieldName = (String)iterator.next();
							tempMap.put(fieldName,tempObj.opt(fieldName));
						}
						allowedValuesList.add(tempMap);
					}
				}
				appendAllowedValues(referringEntity,referringField,allowedValuesList,listInfo);
				return allowedValuesList;
			}catch(Exception ex){
				LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
				// A failure in the fallback is logged and reported as error 4004. The exception
				// that triggered the fallback is not logged.
				throw new SDPAPIException(4004);
			}
		}
	}

	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception{
		// No scoping rules are applied for software products
	}

	@Override
	protected String getCategoryName() {
		return "software_product";
	}

	protected List<Long> getSubEntitiesCategoryIds() {  
		List<Long> categoryIds=new ArrayList<Long>();  
		// The category name is written out here instead of calling getCategoryName, so a subclass
		// overriding that method does not change this list.
		categoryIds.add(CustomModuleUtil.getCategoryId("software_product"));
		return categoryIds;
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException,Exception 
	{
		// new_form returns a skeleton with an empty name and empty udf_fields. When entityId is
		// set, the record is fetched through the GET API and attached as module_details only if
		// that call ends in SUCCESS; otherwise the key is simply absent.
		if("new_form".equals(apiRequest.convenienceOperationName)) {
			EntityOrRelationshipResponse er=new EntityOrRelationshipResponse("new_form", false);
			
			JSONObject inputJSON=apiRequest.inputData.getInputJSON();
			JSONObject payload=inputJSON!=null ? inputJSON.optJSONObject("new_form"):null;
			
			JSONObject metaInfo=new JSONObject();
			JSONObject returnJson=new JSONObject();
			returnJson.put("name", "");
			returnJson.put("meta_info", metaInfo);
			
			JSONObject udfFieldObject=new JSONObject();
			udfFieldObject.put("fields", new JSONObject());
			metaInfo.put("udf_fields", udfFieldObject);
			
			if(apiRequest.entityId!=null) {
				APIRequest getRequest=SDPAPIUtil.invokeGetAPI(entity.getName(), apiRequest.entityId, null, apiRequest.userId, false, false, true , null);
				if(getRequest.er.getFinalStatus()==MessageType.SUCCESS ) {
					JSONObject moduleObj=getRequest.er.getResultJSON(EntityOperation.GET).optJSONObject(entity.getName());
					returnJson.put("module_details", moduleObj);
				}
			}
			er.setData(returnJson);
			er.addMessages(new EntityMessages());
			
			return new APIResult(er);
		}
		return super.handleOperation(apiRequest);
	} 

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCriteria,Entity referEnt,Long id,Field referringField,Object referEntData,Object currentValueInDB,ArrayList<Join> joins,APIRequest apiRequest) throws Exception{
		// Field names are distinct, so at most one branch below matches, and it ANDs one filter
		// onto baseCriteria. For example, "asset_type" adds ResourceType.RESOURCETYPEID equal to
		// the Software type's ID. An unmatched field, or a category ID that fails isValidLong,
		// returns baseCriteria unchanged, possibly null.
		Criteria criteria = baseCriteria;
		if( "category".equalsIgnoreCase(referringField.getName())){
			Long categoryID = getCategoryID();
			if( CommonUtil.isValidLong(categoryID)){
				Criteria tempCriteria = new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"),categoryID,QueryConstants.EQUAL);
				criteria = (baseCriteria==null)?tempCriteria:(baseCriteria.and(tempCriteria));
			}
		}
		if( "parent".equalsIgnoreCase(referringField.getName())){
			Criteria tempCriteria = new Criteria(Column.getColumn("ComponentType", "IS_CHILD_ALLOWED"),true,QueryConstants.EQUAL);
			criteria = (baseCriteria==null)?tempCriteria:(baseCriteria.and(tempCriteria));
		}
		if( "asset_type".equalsIgnoreCase(referringField.getName()) ){
			Criteria tempCriteria = new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"),AssetTypeEntityUtil.getInstance().getID("Software"),QueryConstants.EQUAL);
			criteria = (baseCriteria==null)?tempCriteria:(baseCriteria.and(tempCriteria));
		}
		if( "asset_category".equalsIgnoreCase(referringField.getName()) ){
			Criteria tempCriteria = new Criteria(Column.getColumn("ResourceCategory", "RESOURCECATEGORYID"),AssetCategoryEntityUtil.getInstance().getIDForIT(),QueryConstants.EQUAL);
			criteria = (baseCriteria==null)?tempCriteria:(baseCriteria.and(tempCriteria));
		}
		return criteria;
	}
	
	/**
	 * Resolved through ProductTypeEntityUtil, unlike the EntityDefinition filter in
	 * getBaseCriteriaForAllowedValues, which uses CustomModuleCategoryUtil.
	 */
	protected Long getCategoryID() {
		return ProductTypeEntityUtil.getInstance().getCategoryID(getCategoryName());
	}
}
