/*
 * Handles returns and extensions of loaned assets. On an update, beforeDBEvent spots a change of
 * the returned flag or of the loan end date, validates it, and may push a matching asset update.
 * It then records "return" or "extend" as the request's transient operation. afterDBEvent reads
 * that value to close or extend the loan and, unless skipNotification is true, sends the matching
 * notification. Only top-level requests take this after-save step.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.LoanResourceBean;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;

import java.util.Date;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoanResourceEntityListener implements EntityListener {

	private static final Logger LOGGER = Logger.getLogger(LoanResourceEntityListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		LoanResourceBean newBean = (LoanResourceBean) event.new_beanobj;
		LoanResourceBean oldBean = (LoanResourceBean) event.old_ro_beanobj;

		EntityOperation operation = event.request.operation;
		if (operation == EntityOperation.UPDATE) {
			
			JSONObject assetJSON = newBean.getAsset();
			Long resourceId = newBean.getAsset().optLong("id");
			Long inRepairStateId=CommonAssetUtil.getInstance().getAssetStateId("In Repair"); 
			
			String comments = newBean.getComments();
			
			// A change of the returned flag is handled as a return and takes precedence over a
			// change of the end date.
			if(newBean.getIsReturned() != oldBean.getIsReturned())
			{
				// A loan that is already returned cannot be set back to not returned; this fails
				// with code 4001 on loaned_assets.
				if(oldBean.getIsReturned())
				{
					throw new SDPAPIException("sdp.asset.loan.return.failure", 4001, "loaned_assets");
				}
				
				// The asset goes to the "In Store" state unless the incoming asset JSON names a
				// state with a nonzero id.
				Long resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
				JSONObject stateJSON = assetJSON.optJSONObject("state");
				
				if(stateJSON != null && stateJSON.optLong("id")!=0)
				{
					resourceStateId = stateJSON.optLong("id");
				}
				// By default the return is credited to the person the loan was made to, and a
				// returned_by in the new bean overrides that.
				Long returned_by = oldBean.getLoan().optJSONObject("loaned_to").optLong("id");
				
				if(newBean.optJSONObject("returned_by") != null)	{
					returned_by = newBean.optJSONObject("returned_by").optLong("id");
				}
				
				Date loanStartDate = new Date(newBean.getLoanStartDateValue());
				Date loanEndDate = new Date(newBean.getLoanEndDateValue());
				int loanedDays = AssetUtil.getInstance().printDiff(loanStartDate, loanEndDate, null, null);
				// A loan of zero days is not added to the asset's loan frequency.
				if(loanedDays != 0) {
						AssetLoanUtil.getInstance().addLoanFrequency(resourceId, loanedDays);	
				}
				
				String fromModule = null;
				if(event.request.getTransientValue("from_module")!=null) {
					fromModule = (String) event.request.getTransientValue("from_module");
				}
				
				// Updates coming from the asset_loan module skip this asset update, and the
				// transient operation is still set to "return" below.
				if(!"asset_loan".equals(fromModule)) {
					comments = "Asset State changed as Asset Loan is returned";
					JSONArray assetArray = new JSONArray();
					JSONObject assetBean = new JSONObject(); 
					assetBean.put("id", resourceId);
					assetBean.put("state", new JSONObject().put("id", resourceStateId));
					// The asset's user and department are cleared unless the target state is In
					// Repair or the state keeps ownership.
					if(!resourceStateId.equals(inRepairStateId) && !ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId)){
						assetBean.put("user", JSONObject.NULL);
						assetBean.put("deparment", JSONObject.NULL);
					}
					assetBean.put("loan_start", JSONObject.NULL);
					assetBean.put("loan_end", JSONObject.NULL);
					assetBean.put("state_history_comments", comments);
					assetArray.put(assetBean);
					event.request.setTransientValue("operation","return");
					AssetLoanUtil.getInstance().invokeAssetUpdateAPI(assetArray, returned_by, comments);
				}
				String internal_operation= "return";
				
				event.request.setTransientValue("operation",internal_operation);
			}
			else if(!newBean.getLoanEndDateValue().equals(oldBean.getLoanEndDateValue())) {
				Long startTime = oldBean.getLoanStartDateValue();
				Long endTime = newBean.getLoanEndDateValue();
				// The new end is compared with the stored start; an end before it fails with code
				// 4001 on end_time.
				if(endTime < startTime) {
					throw new SDPAPIException("sdp.inventory.assignownertoWS.leaseend.error", 4001, "end_time");
				}
				event.request.setTransientValue("operation","extend");
				String fromModule = null;
				if(event.request.getTransientValue("from_module")!=null) {
					fromModule = (String) event.request.getTransientValue("from_module");
				}
				// No asset update for changes from the asset_loan module or for loans that are
				// already returned, though the transient operation stays "extend".
				if(!"asset_loan".equals(fromModule) && !oldBean.getIsReturned() && endTime >= startTime) {
					comments = "Asset Loan extended";
					JSONArray assetArray = new JSONArray();
					JSONObject assetBean = new JSONObject();
					assetBean.put("id", resourceId);
					assetBean.put("loan_end", new JSONObject().put("value", endTime));
					assetArray.put(assetBean);
					AssetLoanUtil.getInstance().invokeAssetUpdateAPI(assetArray, event.request.userId, comments);
				}
				
			}

		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		
		EntityOperation operation = event.request.operation;
		// Sub-requests and non-update operations do nothing here.
		if(!event.request.isSubRequest() && operation == EntityOperation.UPDATE) {

			LoanResourceBean oldBean = (LoanResourceBean) event.old_ro_beanobj;
			Long loanId = oldBean.getLoan().getLong("id");

			String internal_operation = (String) event.request.getTransientValue("operation");
			// True only when the transient value is set and is Boolean true; a missing value means
			// notifications are sent.
			Boolean skipNotification = event.request.getTransientValue("skipNotification") != null
					&& (Boolean) event.request.getTransientValue("skipNotification");
			
			LoanResourceBean beanJSON = (LoanResourceBean) event.new_beanobj;
			
			if("extend".equals(internal_operation))
			{
				// Any other or missing transient operation leads to no loan change and no
				// notification.
				AssetLoanUtil.getInstance().checkAndExtendLoan(loanId);
				if(!skipNotification) {
					JSONArray assetLoanArr = new JSONArray();
					assetLoanArr.put(beanJSON);
					AssetNotificationUtil.getInstance().notifyAssetLoanExtendInfo(assetLoanArr);	
				}
			}
			else if("return".equals(internal_operation))
			{
				AssetLoanUtil.getInstance().checkAndCloseLoan(loanId);
				if(!skipNotification) {
					JSONArray assetLoanArr = new JSONArray();
					assetLoanArr.put(beanJSON);
					AssetNotificationUtil.getInstance().notifyReturnAssets(assetLoanArr);
				}
			}
		}
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

	@Override
	public void bulkInitiationEvent(EntityEvent event) throws Exception {
	}
}
