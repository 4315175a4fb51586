/*
 * Adds two custom operations, test_domain_connection and get_access_token, to the Azure domain
 * entity and passes every other operation to AdminEntityHandler. Both operations first fetch the
 * domain through an internal GET by entityId and wrap the response as a bean.
 * test_domain_connection always asks AzureADUtil to add or update the domain credentials.
 * get_access_token returns the stored token while it is still valid and otherwise delegates to the
 * same utility. The handler also returns no name value for four Azure configuration entities.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AzureADUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AzureDomainEntityHandler extends AdminEntityHandler {


	private static final Logger LOGGER = Logger.getLogger(AzureDomainEntityHandler.class.getName());

	public AzureDomainEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected String getNameFieldValueForEntity(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception{
		// For these four entity names, null is returned instead of the inherited name lookup.
		if("azure_credential".equals(entityObject.getName()) || "azure_field_map".equals(entityObject.getName()) || "azure_selected_field".equals(entityObject.getName()) || "azure_sync_detail".equals(entityObject.getName())){
	    	return null;
	    }
		return super.getNameFieldValueForEntity(entityObject, dataObject, historyDiffValues);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operationName = apiRequest.convenienceOperationName;
		if("test_domain_connection".equals(operationName) || "get_access_token".equals(operationName) ){
			EntityMessages errorMessages = new EntityMessages();
			APIResult result = new APIResult(new EntityOrRelationshipResponse(operationName));
			
			// The domain is read fresh by entityId, so the operations work on stored data rather
			// than on the request body.
			APIRequest apiRequestNew = SDPAPIUtil.invokeGetAPI("azure_domain",apiRequest.entityId, null, null, true, true, false, null);
			JSONObject respObj = apiRequestNew.er.getResultJSON(EntityOperation.GET);
			EntityBeanObject entityJSON = EntityBeanObject.getNewBeanObject(Entity.getByName("azure_domain"),respObj.getJSONObject("azure_domain"));
			JSONObject apiResult = new JSONObject();

		    if("test_domain_connection".equals(operationName)) {
		    	apiResult = AzureADUtil.getInstance().addOrUpdateDomainCredentials(entityJSON,operationName);	    	
		    }else if("get_access_token".equals(operationName)) {
				// A missing credential arrives as JSONObject.NULL and falls through to
				// AzureADUtil.
				if(entityJSON.get("azure_credential")!=JSONObject.NULL) {
					JSONObject credJSON = entityJSON.getJSONObject("azure_credential");
					String accessToken = credJSON.getString("access_token");
					Long accessTokenExpiry = credJSON.getLong("access_token_expiry");
					// The expiry is compared with the current time in milliseconds. For example,
					// if the expiry is 60000 ms ahead, the cached token is returned with
					// status_code "2000"; once that time has passed, the credentials are
					// refreshed.
					if(System.currentTimeMillis()<accessTokenExpiry) {
						apiResult.put("access_token", accessToken);
						apiResult.put("access_token_expiry", accessTokenExpiry);
						apiResult.put("status", "success");
						apiResult.put("status_code","2000");
					}else {
						apiResult = AzureADUtil.getInstance().addOrUpdateDomainCredentials(entityJSON,operationName);
					}
			    }else {
			    	apiResult = AzureADUtil.getInstance().addOrUpdateDomainCredentials(entityJSON,operationName);
			    }
				// Only get_access_token attaches the domain bean to the result.
				apiResult.put("azure_domain", entityJSON);
		    }
	
		    result.er.setData(apiResult);
		    return result;
		}else{
			return super.handleOperation(apiRequest);
		}
	}
}
