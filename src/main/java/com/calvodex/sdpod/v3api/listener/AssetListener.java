/*
 * Keeps related data in step when assets are added, updated or deleted. Before a delete it records
 * the asset's directly associated assets in the "associated_assets" transient value, merging them
 * across the records of a bulk request. After the database write, an add may create a loan or
 * notify the new owner and stores the purchase cost. An update decides whether depreciation, total
 * cost, parent cost or bookings must be recomputed. A delete removes the integration link, closes
 * the loan, deletes the barcode and dissociates child assets. Depreciation and cost work runs at
 * once for single requests; for bulk requests it is merged into request transient values that
 * bulkCompletionEvent submits.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetDepreciationBean;
import com.calvodex.sdpod.v3api.bean.BookingFieldBean;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.AssetCostAPIUtil;
import com.calvodex.sdpod.v3api.utils.AssetListenerUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DepreciationApiUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetListener implements EntityListener {

	private static final Logger LOGGER = Logger.getLogger(AssetListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

		EventType eventType = event.getType();

		// The old bean is taken before preProcess runs and is used only for its id in the delete
		// path.
		AssetBean oldBean = (AssetBean) event.old_ro_beanobj;

		// preProcess runs for every event type, before the delete filter below.
		AssetListenerUtil.getInstance().preProcess(event);

		// Continues when either the event type or the request operation is DELETE, and returns for
		// everything else.
		if (!EventType.DELETE.equals(eventType) && !EntityOperation.DELETE.equals(event.request.operation)) {
			return;
		}

		Long resourceId = oldBean.getId();

		List<Long> associatedAsset = AssetApiUtil.getInstance().getImmediateAssociatedResources(resourceId, false);
		// - select assets whose immediate parent is current asset

		if (event.request.isBulkOperation()) {

			// In a bulk delete, earlier records in the same request have already stored their
			// associated assets under this key.
			List<Long> oldAssociations = (List<Long>) event.request.getTransientValue("associated_assets");

			// If both lists hold values, the stored ones are appended to the current list; for
			// example, current [5, 6] and stored [3] give [5, 6, 3]. If the current list is
			// invalid or empty, the stored list replaces it, even when that is null. Otherwise the
			// current list is kept.
			if (CommonUtil.isValid(associatedAsset) && !associatedAsset.isEmpty() && CommonUtil.isValid(oldAssociations)) {

				associatedAsset.addAll(oldAssociations);
			}
			else if (!CommonUtil.isValid(associatedAsset) || associatedAsset.isEmpty()) {

				associatedAsset = oldAssociations;
			}

			event.request.setTransientValue("associated_assets", associatedAsset);
		}
		else {

			event.request.setTransientValue("associated_assets", associatedAsset);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

		AssetBean newBean = (AssetBean) event.new_beanobj;
		AssetBean oldBean = (AssetBean) event.old_ro_beanobj;

		Map<String, FieldDiff> diffMap = event.differingValues;
		APIRequest apiRequest = event.request;
		EntityOperation operation = apiRequest.operation;

		// Uses the new bean's id, or the old bean's id on delete, when no new bean exists.
		Long resID = null;

		if(newBean != null) {
			resID = newBean.getId();
		} else {
			resID = oldBean.getId();
		}

		Long parentId       = null;
		Long oldParentId    = null;

		// This flag adds old and new parent ids to the cost update; the next one adds this asset
		// itself. The third one recomputes depreciation and also turns off update_current_cost.
		boolean isUpdateParentCost = false;
		boolean isUpdateTotalCost = false;
		boolean isHandleDepreciation = false;

		if (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) {

			// Falls back to 0.0 when no purchase cost is set, so the cost calls below never
			// receive null.
			Double purchaseCost = newBean.fetchPurchaseCost(0.0);

			if(EntityOperation.ADD.equals(operation)) {

				boolean isUser = false;

				// The isUser flag is absent unless an earlier step stored it, so it defaults to
				// false.
				if(apiRequest.getTransientValue("isUser") != null) {

					isUser = (Boolean) apiRequest.getTransientValue("isUser");
				}

				//State Modification Starts
				if(isUser) {

					Long userId = (Long) apiRequest.getTransientValue("userId");
					Long resStateID = (Long) apiRequest.getTransientValue("resStateID");
					Long siteId = (Long) apiRequest.getTransientValue("resSiteId");
					Long leaseStart = null;
					Long leaseEnd = null;

					// The loan dates are read from each date object's "value" field. The loan end
					// is read whenever the loan start is valid.
					if(CommonUtil.isValid(newBean.getLoanStart())) {

						leaseStart 	= newBean.getLoanStart().optLong("value");
						leaseEnd   	= newBean.getLoanEnd().optLong("value");
					}

					// A valid loan start creates a loan for this single asset. Without one, the
					// user is only notified as owner.
					if(CommonUtil.isValid(newBean.getLoanStart())) {

						AssetLoanUtil.getInstance().addLoan(new JSONArray().put(resID), resStateID, leaseStart, leaseEnd, userId, siteId, (newBean.getStateComment() == null ? "" : newBean.getStateComment()));
					}
					else {

						Long[] resourceIds = { resID };

						AssetNotificationUtil.getInstance().notifyAssignOwnerInfo(resourceIds, userId);
					}
				}
				//State Modification Ends

				AssetCostAPIUtil.getInstance().addPurchaseCost(resID, purchaseCost);

				// Every add records a purchase cost, so every add also updates the total cost.
				isUpdateTotalCost = true;

				// Depreciation runs when both a valid cost and a valid acquisition date exist, or
				// when depreciation details were supplied.
				if((CommonUtil.isValidDouble(purchaseCost) && CommonUtil.isValidLong(newBean.fetchAcquisitionDate(null))) || CommonUtil.isValid(newBean.fetchDepreciationDetail(null))) {

					isHandleDepreciation = true;
				}
			}
			else if(EntityOperation.UPDATE.equals(apiRequest.operation)) {

				// Both the old and the new parent are kept so that each can have its cost
				// recomputed.
				parentId    = newBean.getUsedByAssetID();
				oldParentId = oldBean.getUsedByAssetID();

				// Any of these field changes triggers depreciation. Only a purchase_cost change
				// also rewrites the stored purchase cost and marks the total cost for update.
				if(diffMap.containsKey("purchase_cost") || diffMap.containsKey("acquisition_date") || diffMap.containsKey("is_asset_depreciation") || diffMap.containsKey("depreciation_detail") || diffMap.containsKey("product")) {

					isHandleDepreciation = true;

					if(diffMap.containsKey("purchase_cost")) {

						AssetCostAPIUtil.getInstance().updatePurchaseCost(resID, purchaseCost);

						isUpdateTotalCost = true;
					}
				}

				// A module change counts only when the asset is used by a parent asset.
				if(diffMap.containsKey("module") && CommonUtil.isValidLong(newBean.fetchUsedByAssetID(null))) {

					isUpdateParentCost = true;
				}

				if(diffMap.containsKey("used_by_asset")) {

					isUpdateParentCost = true;
				}

				// A change to this asset's total cost also flows up to its old and new parents.
				if(isUpdateTotalCost && (oldParentId != null || parentId != null)) {

					isUpdateParentCost = true;
				}

				// Bookings are checked only for assets that were loanable before the update.
				if(oldBean.isLoanable()) {

					boolean checkAndUpdateBooking       = false;
					boolean includeAssetForBooking      = false;

					// A change to these fields triggers a check without including the asset. Any
					// other change is matched against the product type's booking fields. For
					// example, a diff of {site} gives check=true and include=false, while a diff
					// on a booking field's name or group gives both true.
					if(diffMap.containsKey("is_loanable") || diffMap.containsKey("product") || diffMap.containsKey("module") || diffMap.containsKey("product_type") || diffMap.containsKey("asset_type") || diffMap.containsKey("asset_category") || diffMap.containsKey("site")) {

						checkAndUpdateBooking = true;
					}
					else if(!diffMap.isEmpty()) {

						Long productTypeId      = newBean.getModuleID();

						JSONArray bookingImpactFields = AssetBookingUtil.getInstance().getFields(productTypeId, false);

						int length              = bookingImpactFields.length();

						for(int i = 0; i < length; i++) {

							BookingFieldBean field  = (BookingFieldBean) bookingImpactFields.optJSONObject(i);

							String groupName    = field.getGroupName();
							String fieldName    = field.getFieldName();

							if(diffMap.containsKey(groupName) || diffMap.containsKey(fieldName)) {

								checkAndUpdateBooking       = true;
								includeAssetForBooking      = true;

								// The first matching field is enough, so the loop stops there.
								break;
							}
						}
					}

					if(checkAndUpdateBooking) {

						AssetBookingUtil.getInstance().checkAndUpdateBookings(newBean.getId(), true, includeAssetForBooking);
					}
				}
			}
		}

		if(EntityOperation.DELETE.equals(operation)){

			AssetBean oldObject = (AssetBean) event.old_ro_beanobj;

            Long assetId = oldObject.optLong("id");

            // The product type id comes from the old bean's "module" object, and the integration
            // link is removed with it.
            Long productTypeId = oldObject.optJSONObject("module").getLong("id");

            IntegrationDataSyncUtil.getInstance().deleteLink(assetId, productTypeId);

			// The parent id is present only if an earlier step stored it. On delete, oldParentId
			// stays null, so this is the only parent whose cost gets updated.
			if(event.request.getTransientValue("parentId") != null) {

				parentId = (Long) event.request.getTransientValue("parentId");
			}

			// An empty default lets the isEmpty check below work when no associations were
			// recorded.
			List associatedResourceIds = new ArrayList<>();

			String dissociateAssetsComments = null;

			if(event.request.getTransientValue("associated_assets") != null) {

				associatedResourceIds = (List<Long>) event.request.getTransientValue("associated_assets");
			}

			// A failure to close the loan is only printed, so the barcode delete and the
			// dissociation still run.
			try {
			
				Long loanId	= (Long) event.request.getTransientValue("loan_id");

				if(loanId != null) {
				
					AssetLoanUtil.getInstance().checkAndCloseLoan(loanId);
				}
			}
			catch(Exception e) {

				e.printStackTrace();
			}

			isUpdateParentCost = true;

			Long barcodeId = oldBean.fetchBarcodeId(null);

			// The barcode row is deleted by matching BARCODEID to the id stored on the old bean.
			Criteria barcodeCrit = new Criteria(Column.getColumn("Barcodes", "BARCODEID"), barcodeId, QueryConstants.EQUAL);

			ResourcesUtil.getInstance().delete(barcodeCrit);

			dissociateAssetsComments = "After deleting main asset the associated resources are moved to In Store state.";

			// Single deletes dissociate here; bulk deletes dissociate in bulkInitiationEvent.
			if (!event.request.isBulkOperation() && !associatedResourceIds.isEmpty()) {

				AssetApiUtil.getInstance().dissociateAssets(associatedResourceIds, ServiceDeskUtil.getInstance().getUserId(), dissociateAssetsComments);
			}
		}

		if(isHandleDepreciation) {

			// isHandleDepreciation is set only on add or update, so newBean is present here.
			Double purchaseCost         = newBean.fetchPurchaseCost(null);
			Long acquisitionDate  = newBean.fetchAcquisitionDate(null);

			AssetDepreciationBean depreciationBean = newBean.fetchDepreciationDetail(null);

			if(depreciationBean != null) {

				// The detail bean is filled with the asset id, cost and date, so one payload entry
				// describes the whole asset.
				depreciationBean.put("asset_id", resID);
				depreciationBean.put("purchase_cost", purchaseCost);
				depreciationBean.put("acquisition_date", acquisitionDate);

				JSONArray depreciationAssets                 = new JSONArray();
				depreciationAssets.put(depreciationBean);

				JSONArray depreciation_asset_ids             = new JSONArray();
				depreciation_asset_ids.put(resID);

				DepreciationApiUtil depreciationApiUtil      = new DepreciationApiUtil();

				// Single requests calculate at once. Bulk requests merge into a request-wide
				// payload that bulkCompletionEvent submits.
				if(!apiRequest.isBulkOperation()) {

					JSONObject depreciation_calculation_operation = new JSONObject();
					depreciation_calculation_operation.put("depreciation_details",    depreciationAssets);
					depreciation_calculation_operation.put("assets",                  depreciation_asset_ids);

					depreciationApiUtil.depreciationCalculationForAssets(depreciation_calculation_operation);
				}
				else {

					// In a bulk request, an existing payload is reused and extended. For example,
					// assets 11 and 12 in one bulk update give assets [11, 12] and two detail
					// entries, which are submitted once.
					JSONArray assetIds                  = new JSONArray();
					JSONArray depreciationValues        = new JSONArray();

					JSONObject depreciation_calculation_operation = new JSONObject();

					if(apiRequest.getTransientValue("depreciation_calculation_operation") != null) {

						depreciation_calculation_operation = (JSONObject) apiRequest.getTransientValue("depreciation_calculation_operation");

						depreciationValues      = depreciation_calculation_operation.optJSONArray("depreciation_details");
						assetIds                = depreciation_calculation_operation.optJSONArray("assets");
					}

					depreciationValues.put(depreciationBean);
					assetIds.put(resID);

					depreciation_calculation_operation.put("depreciation_details", depreciationValues);
					depreciation_calculation_operation.put("assets", assetIds);

					apiRequest.setTransientValue("depreciation_calculation_operation", depreciation_calculation_operation);
				}
			}
		}

		if(isUpdateParentCost || isUpdateTotalCost) {

			JSONObject updateCostForAssets  = new JSONObject();
			JSONArray assets                = new JSONArray();
			JSONArray components            = new JSONArray();

			// The cost payload is built up the same way across a bulk request, starting from any
			// value stored by earlier records.
			if(apiRequest.getTransientValue("cost_update_operation") != null) {

				updateCostForAssets = (JSONObject) apiRequest.getTransientValue("cost_update_operation");

				assets              = updateCostForAssets.optJSONArray("assets");
				components          = updateCostForAssets.optJSONArray("components");
			}

			if(isUpdateParentCost) {

				// Moving an asset from parent 7 to parent 9 puts both 7 and 9 into assets, so both
				// totals are recomputed.
				if(oldParentId != null) {

					assets.put(oldParentId);
				}

				if(parentId != null) {

					assets.put(parentId);
				}
			}

			if(isUpdateTotalCost) {

				// The product id decides whether this asset is listed as a component or as an
				// asset.
				Long newCompID = newBean.getProductID();

				if(AssetUtil.getInstance().isComponent(newCompID)) {

					components.put(resID);
				}
				else {

					assets.put(resID);
				}
			}

			updateCostForAssets.put("assets", assets);
			updateCostForAssets.put("components", components);
			// update_current_cost is false when depreciation was handled, and
			// update_component_cost is false for adds.
			updateCostForAssets.put("update_current_cost", !isHandleDepreciation);
			updateCostForAssets.put("update_component_cost", !EntityOperation.ADD.equals(event.request.operation));

			apiRequest.setTransientValue("cost_update_operation", updateCostForAssets);

			// A single request submits the payload just stored; bulk requests leave it for
			// bulkCompletionEvent.
			if(!apiRequest.isBulkOperation()) {

				JSONObject cost_update_operation = (JSONObject) apiRequest.getTransientValue("cost_update_operation");

				AssetCostAPIUtil.getInstance().initCostUpdateOperation(cost_update_operation);
			}
		}

		if(EntityOperation.UPDATE.equals(operation)) {

			// This check runs on every update, not only when the state changes: disposed or
			// expired assets have their software licenses deallocated.
			if(ResourceStateInfoUtil.getInstance().isDisposedORExpiredStateId(newBean.getAssetStateID())) {

				AssetUtil.getInstance().handleDeallocateSWLicense(resID);
			}
		}
	}

	@Override
	@ListenerEvent(eventType = EventType.DELETE, policyType = EntityListener.PolicyType.ALL)
	public void bulkInitiationEvent(EntityEvent event) throws Exception {

		// The interface's default handling runs before the bulk dissociation.
		EntityListener.super.bulkInitiationEvent(event);

		if(EntityOperation.DELETE.equals(event.request.operation)){

			// This list is the one that beforeDBEvent built up across the bulk delete.
			List associatedResourceIds = (List) event.request.getTransientValue("associated_assets");

			if (associatedResourceIds != null && !associatedResourceIds.isEmpty()) {

				// Dissociated assets are moved to the In Store state with this comment.
				String dissociateAssetsComments = "After deleting main asset the associated resources are moved to In Store state.";

				AssetApiUtil.getInstance().dissociateAssets(associatedResourceIds, ServiceDeskUtil.getInstance().getUserId(), dissociateAssetsComments);
			}
		}
	}

	@ListenerEvents({@ListenerEvent(eventType = EventType.UPDATE, policyType = PolicyType.ALL),
			@ListenerEvent(eventType = EventType.DELETE, policyType = PolicyType.ALL),
			@ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL)})
	@Override
	public void bulkCompletionEvent(EntityEvent event) throws Exception {

		APIRequest request      = event.request;

		EntityOperation operation = request.operation;

		// Deferred depreciation is submitted before the deferred cost update.
		if(request.getTransientValue("depreciation_calculation_operation") != null) {

			JSONObject depreciation_calculation_operation = (JSONObject) request.getTransientValue("depreciation_calculation_operation");

			DepreciationApiUtil depreciationApiUtil = new DepreciationApiUtil();

			depreciationApiUtil.depreciationCalculationForAssets(depreciation_calculation_operation);
		}

		if(request.getTransientValue("cost_update_operation") != null) {

			JSONObject cost_update_operation = (JSONObject) request.getTransientValue("cost_update_operation");

			AssetCostAPIUtil.getInstance().initCostUpdateOperation(cost_update_operation);
		}
	}
}
