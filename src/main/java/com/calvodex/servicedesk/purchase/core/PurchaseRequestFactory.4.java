package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;

/**
 * Links purchase requests to service requests and purchase orders. It checks roles and site access
 * before writing, and reports the outcome through the DataTransferObject status rather than by
 * throwing.
 */
public class PurchaseRequestFactory implements BusinessObject {

	private PurchaseRequestRepository repository = null;

	private boolean isAllSRsFromSameSite(Long purchaseRequestSiteId, Long[] serviceRequestIds) throws Exception {
		Criteria criteria = null;
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
		if (purchaseRequestSiteId != null) {
			// Under restricted access, a purchase request site outside the user's accessible
			// "Assets" sites fails at once, before any query runs.
			if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !TechSiteMappingUtil.getInstance().getAccessibleSites(ServiceDeskUtil.getInstance().getUserId(), "Assets").contains(purchaseRequestSiteId)){
				return false;
			}
			criteria = new Criteria(Column.getColumn("WorkOrder", "SITEID"), purchaseRequestSiteId, 0);
		} else if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			// With no site on the purchase request, restricted users are limited to the work
			// orders their site mapping allows.
			criteria=TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("WorkOrder", "SITEID");
		}
		if (criteria != null) {
			criteria = criteria.and(Column.getColumn("WorkOrder", "WORKORDERID"), serviceRequestIds, 8);
		} else {
			criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), serviceRequestIds, 8);
		}
		query.setCriteria(criteria);
		DataObject dObject = DataAccessUtil.getInstance().get(query);
		// No WorkOrder table means no id matched, which also covers an empty id array, so empty
		// input is rejected rather than accepted.
		if(dObject.containsTable("WorkOrder")){
			// The row count must equal the number of ids passed, so an unknown id, an id from
			// another site or a repeated id makes this false. For example, ids {5, 5} return one
			// row against a length of 2.
			return dObject.size("WorkOrder") == serviceRequestIds.length;
		}
		return false;
	}


	public DataTransferObject associateServiceRequestsToPR(Long requestId, Long[] serviceRequestIds) throws Exception {

		DataTransferObject dto = new DataTransferObject();

		try {
			// Both roles are required; lacking either one returns AUTHORIZATION_FAILURE instead of
			// throwing.
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") 						//No I18N
					|| !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) { 		//No I18N
				dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
				dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"); //No I18N
				return dto;
			}
		
			PurchaseRequestRepository repository = new PurchaseRequestRepository();
			Long purchaseRequestSiteId = repository.getPurchaseRequestSiteId(requestId);
			HashMap<Long, String> technicianSites = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSiteNamesWithNullSite(MDHUsers.getInstance().getUserId(), false);
			if(ServiceDeskUtil.getInstance().isRestrictedAccess() && 
					(purchaseRequestSiteId == null ? !technicianSites.containsKey(0L) : !technicianSites.containsKey(purchaseRequestSiteId))){
				throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.access.pr.different.site.to.technician"));
			}
			// Every service request must belong to the purchase request's site (or to the
			// technician's sites when it has none); otherwise the error message carries that
			// site's name.
			if(!isAllSRsFromSameSite(purchaseRequestSiteId, serviceRequestIds)){
				throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.associate.different.site.srs.to.pr",new String[]{ServiceDeskUtil.getInstance().getSiteName(purchaseRequestSiteId)}));
			}
			if(!repository.canAssociateSRToPR(serviceRequestIds)) {
				throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.createpr.to.sr"));
			}
			if(!repository.canAssociatePRToSR(new Long[]{requestId})) {
				throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.associatesr.to.pr"));
			}
			
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest", "purchase_orders"); //No I18N
			queryObj.addFields(new String[]{"po_service_request_id"});
			queryObj.addCriteria(new Compare("request_id",requestId, 0));

			DataObject dObj = new DOManager().getDataObject(queryObj);
			if(dObj.containsTable("po_service_request")) {
				// Skip service requests that are already associated
				List<Long> sr_List = new ArrayList<>(Arrays.asList(serviceRequestIds));
				for(Iterator it = dObj.getRows("po_service_request"); it.hasNext();) {
					// The cast to Long makes this List.remove(Object), not remove(int index). Each
					// stored row removes one matching id. For example, ids {3, 7} with 7 already
					// linked leaves only 3.
					sr_List.remove((Long)((Row)it.next()).get("WORKORDERID"));
				}
				serviceRequestIds = sr_List.toArray(new Long[0]);
				// If every id was already linked, nothing new would be written, so this is
				// reported as an error rather than a silent success.
				if(serviceRequestIds.length == 0) {
					throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.invalid.servicerequestassociation.purchaserequest.message.warn")); //No I18N
				}
			}

			new PurchaseRepository();
			DataObject dObject = repository.createNewEmptyDataObject();
			for(Long serviceRequestId : serviceRequestIds){
				Row rowObj = new Row("WOToPurchaseRequests");
				rowObj.set("REQUESTID", requestId);												
				rowObj.set("WORKORDERID", serviceRequestId);											
				dObject.addRow(rowObj);
			}
			repository.addWithoutNotify(dObject);

			// History events are written only after the link rows have been added, so a failed
			// insert leaves no history.
			for(Long serviceRequestId : serviceRequestIds){
			WOToPOCommonUtil.getInstance().addEventToWOHistory(serviceRequestId, null, "ASSOCIATE_PR", "PRID", String.valueOf(requestId), null); //No I18N
			WOToPOCommonUtil.getInstance().addEventToPRHistory(requestId, "C", "SERVICEREQUESTID", serviceRequestId); //No I18N
			}

			dto.statusCode = PRConstants.SUCCESS;
			dto.message = "success";
		} catch (DataAccessException dae) {
			dae.printStackTrace();
			dto.statusCode = PRConstants.DATABASE_FAILURE;
			dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.sr.to.pr"); //No I18N									
		} catch (Exception exp) {
			exp.printStackTrace();
			dto.statusCode = PRConstants.GENERAL_FAILURE;
			dto.message = exp.getMessage();
		}

		return dto;
	}

	public DataTransferObject associatePurchaseRequestsToSR(Long serviceRequestId, Long[] requestIds) throws Exception {
		DataTransferObject dto = new DataTransferObject();
		try {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") 						//No I18N
					|| !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) { 		//No I18N
				dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
				dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"); //No I18N
				return dto;
			}
			PurchaseRequestRepository repository = new PurchaseRequestRepository();
			Long serviceRequestSiteId = repository.getServiceRequestSiteId(serviceRequestId);
			if(!isAllPRsFromSameSite(serviceRequestSiteId, requestIds, false)){
				throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.associate.different.site.prs.to.sr",new String[]{ServiceDeskUtil.getInstance().getSiteName(serviceRequestSiteId)}));
			}
			if(!repository.canAssociateSRToPR(new Long[] {serviceRequestId})) {
				throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.createpr.to.sr"));
			}
			if(!repository.canAssociatePRToSR(requestIds)) {
				throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.associatesr.to.pr"));
			}
			
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest", "purchase_orders"); //No I18N
			queryObj.addFields(new String[]{"po_request_id"});
			queryObj.addCriteria(new Compare("po_service_request_id",serviceRequestId, 0));
			
			DataObject dObj = new DOManager().getDataObject(queryObj);
			if(dObj.containsTable("purchase_orders")) {
				// Skip purchase requests that are already associated
				List<Long> pr_List = new ArrayList<>(Arrays.asList(requestIds));
				for(Iterator it = dObj.getRows("purchase_orders"); it.hasNext();) {
					// Each purchase request already linked to this service request is removed
					// once, so only new links are inserted.
					pr_List.remove((Long)((Row)it.next()).get("REQUESTID"));
				}
				requestIds = pr_List.toArray(new Long[0]);
				if(requestIds.length == 0) {
					throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.invalid.requestassociation.purchaseorder.message.warn")); //No I18N
				}
			}

			new PurchaseRepository();
			DataObject dObject = repository.createNewEmptyDataObject();
			for(Long requestId : requestIds){
				Row rowObj = new Row("WOToPurchaseRequests");
				rowObj.set("REQUESTID", requestId);												
				rowObj.set("WORKORDERID", serviceRequestId);											
				dObject.addRow(rowObj);
			}
			repository.addWithoutNotify(dObject);

			for(Long requestId : requestIds){
			WOToPOCommonUtil.getInstance().addEventToWOHistory(serviceRequestId, null, "ASSOCIATE_PR", "PRID", String.valueOf(requestId), null); //No I18N
			WOToPOCommonUtil.getInstance().addEventToPRHistory(requestId, "C", "SERVICEREQUESTID", serviceRequestId); //No I18N
			}

			dto.statusCode = PRConstants.SUCCESS;
			dto.message = "success";
		} catch (DataAccessException dae) {
			dae.printStackTrace();
			dto.statusCode = PRConstants.DATABASE_FAILURE;
			dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.pr.to.sr"); //No I18N									
		} catch (Exception exp) {
			exp.printStackTrace();
			dto.statusCode = PRConstants.GENERAL_FAILURE;
			dto.message = exp.getMessage();
		}

		return dto;
	}

	public DataTransferObject associatePurchaseRequestsToPO(Long purchaseOrderId, Long[] requestIds) throws Exception {
		DataTransferObject dto = new DataTransferObject();
		try {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") 						//No I18N
					|| !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder")) { 	//No I18N
				dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
				dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"); //No I18N
				return dto;
			}

			// VALIDATE
			if (!repository.canCreatePO(requestIds)) {
				dto.statusCode = PRConstants.GENERAL_FAILURE;
				dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.associate.to.po"); //No I18N
				return dto;
			}

			PurchaseRepository purchaseRepository = new PurchaseRepository();

			DataObject dObject = purchaseRepository.getProducts(requestIds, true);

			// When the requests have no requested items, nothing is written but SUCCESS is still
			// returned.
			if (dObject.containsTable("requested_items")) {
				DataObject productDO = purchaseRepository.getPOProducts(purchaseOrderId);
				purchaseRepository.getPOVendor(purchaseOrderId);

				Row rowObj = null;
				Row searchedRow = null;
				Criteria criteria = null;
				// Item updates, the association and the cost update all run inside this
				// transaction, so the rollback in the catch blocks undoes them together.
				repository.beginTransaction();

				for (Iterator it = dObject.getRows("requested_items"); it.hasNext();) { 	//No I18N
					rowObj = (Row) it.next();

					criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "ITEMNAME"), (String) rowObj.get("ITEMNAME"), 0);				//No I18N
					criteria = criteria.and(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), purchaseOrderId, 0);							//No I18N

					// Items are matched to existing purchase order lines by exact item name within
					// this purchase order.
					searchedRow = productDO.getRow("PurchaseOrderItem", criteria);															//No I18N

					if (searchedRow != null) {
						// Item already on the PO: add to its ordered quantity
						searchedRow.set("QUANTITYORDERED", (Double) (Double.parseDouble(searchedRow.get("QUANTITYORDERED").toString()) + Double.parseDouble(rowObj.get("QUANTITY").toString())));			//No I18N
						productDO.updateRow(searchedRow);
					} else {
						// Sorting by SERIALNO in descending order puts the highest serial first,
						// so getFirstValue returns the current maximum.
						productDO.sortRows("PurchaseOrderItem", new SortColumn[] { new SortColumn(Column.getColumn("PurchaseOrderItem", "SERIALNO"), false) });	//No I18N

						Long serialNumber = (Long) productDO.getFirstValue("PurchaseOrderItem", "SERIALNO");									//No I18N

						searchedRow = new Row("PurchaseOrderItem");																										//No I18N

						searchedRow.set("PURCHASEORDERID", purchaseOrderId); 																							//No I18N
						// The new line takes the next serial. For example, existing serials 1, 2
						// and 4 give 5.
						searchedRow.set("SERIALNO", (Long) (serialNumber + 1L));																						//No I18N
						searchedRow.set("ITEMNAME", (String) rowObj.get("ITEMNAME")); 																					//No I18N
						// The category follows whichever id the requested item carries, checked in
						// order: component, then service, otherwise "Others".
						if (rowObj.get("COMPONENTID") != null) 																											//No I18N
						{
							searchedRow.set("CATEGORYID", new POUtil().getPurchaseCategoryId("Assets")); 																				//No I18N
							searchedRow.set("COMPONENTID", (Long) rowObj.get("COMPONENTID")); 																						//No I18N
						} else if (rowObj.get("SERVICEINFOID") != null) {
							searchedRow.set("CATEGORYID", new POUtil().getPurchaseCategoryId("Services")); 																				//No I18N
							searchedRow.set("SERVICEINFOID", (Long) rowObj.get("SERVICEINFOID")); 																					//No I18N
						} else {
							searchedRow.set("CATEGORYID", new POUtil().getPurchaseCategoryId("Others")); 																				//No I18N
						}
						searchedRow.set("DESCRIPTION", ""); 				//No I18N
						searchedRow.set("QUANTITYORDERED", rowObj.get("QUANTITY"));																						//No I18N
						searchedRow.set("PRICE", rowObj.get("ESTIMATED_COST"));																							//No I18N

						productDO.addRow(searchedRow);
					}
				}

				repository.update(productDO);

				associatePurchaseRequest(purchaseOrderId, requestIds, repository.getPOCustomID(purchaseOrderId), false);

				// Costs are recalculated after the items change and before the commit, so the
				// totals match the lines they summarize.
				updatePOCostDetails(purchaseOrderId);

				repository.commitTransaction();
			}

			dto.statusCode = PRConstants.SUCCESS;
			dto.message = "success";
		} catch (DataAccessException dae) {
			dae.printStackTrace();
			repository.rollbackTransaction();
			dto.statusCode = PRConstants.DATABASE_FAILURE;
			dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.to.po"); //No I18N								
		} catch (Exception exp) {
			exp.printStackTrace();
			repository.rollbackTransaction();
			dto.statusCode = PRConstants.GENERAL_FAILURE;
			dto.message = exp.getMessage();
		}

		return dto;
	}

	/**
	 * The attachments are cleared through the normal quote update, passing an empty "attachments"
	 * list under "quotes".
	 */
	public DataTransferObject deleteQuoteFileAttachments(Long quoteId) throws Exception{ 
		JSONObject inputjson = new JSONObject();
		JSONObject attachments = new JSONObject();
		attachments.put("attachments", new ArrayList());
		inputjson.put("quotes",attachments);
		return updatePurchaseQuote(quoteId , inputjson);
	}

	/**
	 * Same approach for purchase requests: an empty "attachments" list under "purchaserequests" is
	 * sent through updatePurchaseRequest.
	 */
	public DataTransferObject deleteFileAttachments(Long requestId) throws Exception{ 
		JSONObject inputjson = new JSONObject();
		JSONObject attachments = new JSONObject();
		attachments.put("attachments", new ArrayList());
		inputjson.put("purchaserequests",attachments);
		return updatePurchaseRequest(requestId , inputjson);
	}

}
