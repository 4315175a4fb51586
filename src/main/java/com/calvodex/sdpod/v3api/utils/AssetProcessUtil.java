/*
 * Runs entity-specific adjustments on an asset bean before it is saved, using the bean being
 * written (newBean) and, on updates, the stored one (oldBean). preProcess resolves the closest
 * template API name for the entity, picks a handler for it, and lets the handler edit or reject
 * fields based on the operation in the current APIRequest. Shared rules live in
 * DefaultAssetProcessUtilImp and run in a fixed order: department reassignment, disposal cleanup,
 * restricted-access pruning, then empty-value checks. Requests flagged FROM_SCAN get a further
 * scan step afterwards.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;

public class AssetProcessUtil {
	protected static final Logger LOGGER = Logger.getLogger(AssetProcessUtil.class.getName());

	/**
	 * Created lazily by getInstance and reused afterwards.
	 */
	private static AssetProcessUtil util = null;

	public static AssetProcessUtil getInstance(){
		if(util == null){
			try {
				util = new AssetProcessUtil();
			}
			catch (Exception e) {}
		}
		return util;
	}

	public void preProcess(AllAssetBean oldBean, AllAssetBean newBean)throws Exception{
		String apiName = newBean.getEntityOrRelationName();
		// Resolves to a template name so that entities derived from a template share its handler.
		String parentApiName = AssetModuleEntityUtil.getInstance().getApiNameOfClosestTemplate(apiName, null);
		DefaultAssetProcessUtil assetProcessUtil =  getAssetProcessUtil(parentApiName);
		if(assetProcessUtil != null){
			assetProcessUtil.preProcess(oldBean, newBean);
		}

		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null){
			// The transient FROM_SCAN value is turned into a Boolean before the check on the next
			// line.
			Boolean isScan = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_SCAN")));
			if(CommonUtil.isValidBoolean(isScan)){
				preProcessForScan(oldBean, newBean);
			}
		}
	}

	public void preProcessForScan(AllAssetBean oldBean, AllAssetBean newBean)throws Exception{

	}


	/**
	 * Only "asset_computer" gets its own handler; any other name, including null, falls back to
	 * CustomAssetProcessUtil, so this never returns null.
	 */
	public DefaultAssetProcessUtil getAssetProcessUtil(String apiName){
		DefaultAssetProcessUtil assetProcessUtil = null;
		if(apiName != null){
			switch(apiName){
				case "asset_computer" :
					assetProcessUtil = new ComputerAssetProcessUtil();
					break;
			}
		}
		if(assetProcessUtil == null){
			assetProcessUtil = new CustomAssetProcessUtil();
		}
		return assetProcessUtil;
	}

	public interface DefaultAssetProcessUtil{
		public void preProcess(AllAssetBean oldBean,AllAssetBean newBean)throws Exception;
	}

	public abstract class DefaultAssetProcessUtilImp implements DefaultAssetProcessUtil{
		//Reject empty values for these fields when adding an asset
		private void removeEmptyFields(AssetBean oldBean,AssetBean newBean)throws Exception{
			APIRequest apiRequest = APIContext.getAPIRequest();
			EntityOperation op = apiRequest != null ? apiRequest.operation : null;
			if(EntityOperation.ADD.equals(op)){
				List fieldsToRemove = new ArrayList(Arrays.asList("loan_start"));
				fieldsToRemove.add("loan_end");
				fieldsToRemove.add("user");
				fieldsToRemove.add("department");
				fieldsToRemove.add("used_by_asset");
				for(Iterator<String> iterator = fieldsToRemove.iterator(); iterator.hasNext();){
					String fieldName = iterator.next();
					if(newBean.has(fieldName)){
						if(!CommonUtil.isValid(newBean.opt(fieldName))){
							throw new SDPAPIException(4001, fieldName);
						}
					}
				}
				
				// barcode goes through the string check rather than the general value check.
				List stringFieldsToRemove = new ArrayList(Arrays.asList("barcode"));
				for(Iterator<String> iterator = stringFieldsToRemove.iterator(); iterator.hasNext();){
					String fieldName = iterator.next();
					if(newBean.has(fieldName)){
						if(!CommonUtil.isValidStringValue(newBean.optString(fieldName))){
							throw new SDPAPIException(4001, fieldName);
						}
					}
				}
			}
		}
		
		private void preProcessForAssignToDepartment(AssetBean oldBean,AssetBean newBean)throws Exception{
			// The user and the used-by asset are both compared against this department.
			Long departmentID = newBean.fetchDepartmentID(null);
			//Clear user and loan details when the user is not in the assigned department
			if(newBean.getUser() != null && !CommonUtil.isEqual(departmentID, ServiceDeskUtil.getInstance().getUserDeptID(newBean.getUserID()))){
				newBean.setUser(null);
				newBean.setLoanable(Boolean.FALSE);
				newBean.setLoanStart(null);
				newBean.setLoanEnd(null);
			}
			if(newBean.getUsedByAsset() != null && !CommonUtil.isEqual(departmentID, newBean.getUsedByAsset().fetchDepartmentID(null))){
				newBean.setUsedByAssetID(null);
			}
			if(CommonUtil.isValidBoolean(newBean.isLoanable())){
				newBean.setLoanable(Boolean.FALSE);
			}
		}
		
		/**
		 * Runs only on the change into the disposed state. Network adapters and the loanable flag
		 * are reset only when the client did not send them itself.
		 */
		private void preProcessForDisposedAsset(AssetBean oldBean,AssetBean newBean)throws Exception{
			List<String> trackedJSONKeys = newBean.getTrackedJSONKeys();
			if(!trackedJSONKeys.contains("network_adapters")){
				if(newBean.has("network_adapters")){
					newBean.setNetworkInfo(new JSONArray());
				}
			}
			if(!trackedJSONKeys.contains("is_loanable")){
				if(newBean.has("is_loanable")){
					newBean.setLoanable(Boolean.FALSE);
				}
			}
		}
		
		public void preProcess(AllAssetBean oldBean,AllAssetBean newBean)throws Exception{
			APIRequest apiRequest = APIContext.getAPIRequest();
			String operationName = apiRequest != null ? apiRequest.convenienceOperationName : null;
			if("assign_to_department".equals(operationName)){
				preProcessForAssignToDepartment(oldBean, newBean);
			}
			Long disposedStateId = AssetStateDOUtil.getInstance().getResourceStateIDForDisposed();
			List<String> trackedJSONKeys = newBean.getTrackedJSONKeys();
			// Requires oldBean, so this never runs on an add; the state must change from not
			// disposed to disposed.
			if(oldBean != null && !disposedStateId.equals(oldBean.getAssetStateID()) && disposedStateId.equals(newBean.getAssetStateID())){
				preProcessForDisposedAsset(oldBean, newBean);
			}
			// Under restricted access, a request that names a user keeps the department the server
			// derives instead of the client's. The key is removed from both the bean and the
			// tracked keys so the two stay consistent.
			if(newBean.hasUser() && newBean.getUser() != null && trackedJSONKeys.contains("department") && ServiceDeskUtil.getInstance().isRestrictedAccess()){
				newBean.remove("department");
				trackedJSONKeys.remove("department");
			}
			if(newBean.hasUsedByAsset() && newBean.getUsedByAsset() != null && trackedJSONKeys.contains("user") && ServiceDeskUtil.getInstance().isRestrictedAccess()){
				newBean.remove("user");
				trackedJSONKeys.remove("user");
			}

			// Runs last so that fields removed above are not checked. For example, a dropped
			// department cannot trigger error 4001.
			removeEmptyFields(oldBean, newBean);

		}
	}

	public class CustomAssetProcessUtil extends DefaultAssetProcessUtilImp{

	}

	public class ComputerAssetProcessUtil extends DefaultAssetProcessUtilImp{
		public void preProcess(AllAssetBean oldBean,AllAssetBean newBean)throws Exception{
			super.preProcess(oldBean, newBean);
		}
	}
		
}
