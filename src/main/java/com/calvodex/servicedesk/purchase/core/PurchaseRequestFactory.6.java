package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchase request operations that touch other records: purchase order links, software entries,
 * notification recipients and reverting edits.
 */
public class PurchaseRequestFactory implements BusinessObject {
	
	private PurchaseRequestRepository repository = null;
	
	
	/**
	 * Saves one SoftwareList row per name in a single transaction and returns the generated
	 * SOFTWAREID for each name, in the order the saved rows come back. If any name has no entry in
	 * manufacturerDetails, the whole batch is rolled back and nothing is saved. Duplicate names
	 * keep only the last ID in the map.
	 */
	private Map<String, Long> createNewSoftware(List<String> softwareNames, Map<String, Long> manufacturerDetails) throws Exception {
		Map<String, Long> softwareDetails = new LinkedHashMap<String, Long>();
		try {
			repository.beginTransaction();
			DataObject dObject = repository.createNewEmptyDataObject();
			String description = "Added by purchase request.";
			Long manufacturerId = null;
			Row row;
			for (String softwareName : softwareNames) {
				row = new Row("SoftwareList");
				row.set("SOFTWARENAME", softwareName);
				row.set("SOFTWARETYPEID", CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"));
				manufacturerId = manufacturerDetails.get(softwareName);
				if (manufacturerId == null) {
					throw new Exception("Manufacturer not found for the software '" + softwareName + "'");
				}
				row.set("SWMANUFACTURERID", manufacturerId);
				row.set("DESCRIPTION", description);
				row.set("SOFTWARECATEGORYID", CommonAssetUtil.getInstance().getSoftwareCategoryId("Others"));
				dObject.addRow(row);
			}
			// SOFTWAREID exists only on the rows returned by add, so the map is built from the
			// result and not from the rows built above.
			dObject = repository.add(dObject);
			repository.commitTransaction();
			if (dObject.containsTable("SoftwareList")) {
				Row rowObj = null;
				Iterator it = dObject.getRows("SoftwareList");
				while (it.hasNext()) {
					rowObj = (Row)it.next();
					softwareDetails.put((String)rowObj.get("SOFTWARENAME"), (Long) rowObj.get("SOFTWAREID"));
				}
			}
			return softwareDetails;
		} catch (Exception exp) {
			exp.printStackTrace();
			repository.rollbackTransaction();
			throw exp;
		}
	}
	
	/**
	 * To associate the purchase request to purchase order . Initial validation is done for purchase request. 
	 * Once validation is done purchase associated id is saved in purchase request relation.
	 * @param purchaseOrderId
	 * @param purchaseRequestIds
	 * @param poCustomId
	 * @param assoicatePRFromNewPO
	 */
	public void associatePurchaseRequest(final Long purchaseOrderId, final Long[] purchaseRequestIds, final String poCustomId, final boolean assoicatePRFromNewPO) throws Exception {
		try {
			// Both roles are required. Otherwise nothing is written and the call throws with a
			// localized message.
			if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder")) {
				DataObject dObject = repository.createNewEmptyDataObject();
				Row rowObj;
				for (Long purchaseRequestId : purchaseRequestIds) {
					rowObj = new Row("PRPOAssociation");
					rowObj.set("PURCHASEORDERID",purchaseOrderId);
					rowObj.set("REQUESTID",purchaseRequestId);
					dObject.addRow(rowObj);
				}
				
				// This fills PRHistoryDiff rows for the new links. Each one is then tagged with
				// the purchase order's custom ID so the request history shows which order it
				// joined.
				new PurchaseRepository().updateHistory(dObject);
				if(dObject.containsTable("PRHistoryDiff")) {
					Iterator it = dObject.getRows("PRHistoryDiff");
					Row historyRow;
					while(it.hasNext()) {
						historyRow = (Row)it.next();
						historyRow.set("RELATIVECOLUMN", "POCUSTOMID");
						historyRow.set("RELATIVECOLUMN_VALUE",poCustomId);
						dObject.updateRow(historyRow);
					}
				}
				
				/* Adding history condition for PO*/
				if(!assoicatePRFromNewPO) {
					addPOHistory(dObject,purchaseOrderId,purchaseRequestIds,true);
				}
				dObject=repository.add(dObject);
				// The COMMENTS update runs after the links are saved, outside any transaction
				// here. If it fails, the links stay saved.
				Criteria cri = new Criteria(Column.getColumn("PurchaseRequest","REQUESTID"), purchaseRequestIds, QueryConstants.IN);
				UpdateQuery updateQuery = new UpdateQueryImpl("PurchaseRequest");
				updateQuery.setCriteria(cri);
				updateQuery.setUpdateColumn("COMMENTS", "ae.purchase.listview.tooltip.open.case5");
				ResourcesUtil.getInstance().update(updateQuery);
			}
			else {
				throw new Exception (new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.po.already.created.warn"));
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			throw exp;
		}
	}
	/**
	* Utility to add a PO history
	*/
	private void addPOHistory(DataObject dObject, Long purchaseOrderId, Long[] requestIds, boolean isRequestAssociated) throws Exception
	{
		// for po history
		Row pohistory =new Row("POHistory");
		pohistory.set("PURCHASEORDERID",purchaseOrderId);
		pohistory.set("OPERATIONOWNERID",ServiceDeskUtil.getInstance().getUserId());
		pohistory.set("OPERATIONTIME",System.currentTimeMillis());
		if(isRequestAssociated) {//No I18N
			pohistory.set("COMMENTS", "purchase request associated");
		}
		else {
			pohistory.set("COMMENTS", "purchase request detached");
		}
		dObject.addRow(pohistory);
		//for po history diff
		for(Long requestId:requestIds)
		{
			Row pohistorydiff = new Row("POHistoryDiff");
			// HISTORYID is read before the history row is saved, so the diff rows must be saved in
			// the same DataObject as that row.
			pohistorydiff.set("HISTORYID", pohistory.get("HISTORYID"));
			pohistorydiff.set("COLUMNNAME","REQUESTID"); //No I18N
			// Associating records the request as CURRENT_VALUE with operation C. Detaching records
			// it as PREV_VALUE with operation D.
			if(isRequestAssociated) {
				pohistorydiff.set("CURRENT_VALUE", requestId);
			}
			else {
				pohistorydiff.set("PREV_VALUE",requestId);
			}
			
			if(isRequestAssociated) {
				pohistorydiff.set("OPERATION","C");//No I18N
			}
			else {
				pohistorydiff.set("OPERATION", "D");//No I18N
			}
			dObject.addRow(pohistorydiff);
		}
	}

	//To enable/disable the new purchase request creation notification
	public DataTransferObject enablePRCreationNotification(Boolean isPRCreationNotificationEnabled) throws Exception {
		DataTransferObject dto = new DataTransferObject();
		try {
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				NotificationFactory.getInstance().setNotificationStatus("PROpenNotification", isPRCreationNotificationEnabled);
				dto.statusCode = PRConstants.SUCCESS;
				dto.message = "success";
			}
			else {	
				dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
				dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			dto.statusCode = PRConstants.GENERAL_FAILURE;
			dto.message = exp.getMessage();
		}
		return dto;
	}
	
	//To enable the PR creation notification for technicians
	public DataTransferObject enablePRNotificationForTechnicians(Long[] technicianIds) throws Exception {
		DataTransferObject dto = new DataTransferObject();
		try {
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				Criteria crit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "PROpenNotification", QueryConstants.EQUAL);
				DataObject dObject = repository.getDataObject("NotificationContent", crit);
				if (dObject.containsTable("NotificationContent")) {
					Row notificationRow = dObject.getFirstRow("NotificationContent");
					String mailId = null;
					if (notificationRow.get("ESCALATETOID") != null) {
						Row escalateRow;
						DataObject notifyDO = repository.getDataObject("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), (Long) notificationRow.get("ESCALATETOID"), QueryConstants.EQUAL));
						if (notifyDO.containsTable("EscalateToN")) {
							for (Long technicianId : technicianIds) {
								mailId = ServiceDeskUtil.getInstance().getUserEMailID(technicianId);
								if (mailId != null) {
									escalateRow = new Row("EscalateToN");
									escalateRow.set("ESCALATETOID", notificationRow.get("ESCALATETOID"));
									escalateRow.set("USERID", technicianId);
									notifyDO.addRow(escalateRow);
								}
							}
							repository.update(notifyDO);
						}
						else {
							notifyDO = repository.createNewEmptyDataObject();
							for (Long technicianId : technicianIds) {
								mailId = ServiceDeskUtil.getInstance().getUserEMailID(technicianId);
								if (mailId != null) {
									escalateRow = new Row("EscalateToN");
									escalateRow.set("ESCALATETOID", notificationRow.get("ESCALATETOID"));
									escalateRow.set("USERID", technicianId);
									notifyDO.addRow(escalateRow);
								}
							}
							repository.add(notifyDO);
						}
					}
					else {
						// No escalation ID exists yet, so a new EscalateToMediator row is created.
						// The EscalateToN rows take its unsaved ESCALATETOID, so they must be
						// saved in the same DataObject.
						DataObject notifyDO = repository.createNewEmptyDataObject();
						Row escalateMedRow = new Row("EscalateToMediator");
						// This row is created even when technicianIds is empty.
						notifyDO.addRow(escalateMedRow);
						Row escalateRow;
						for (Long technicianId : technicianIds) {
							mailId = ServiceDeskUtil.getInstance().getUserEMailID(technicianId);
							if (mailId != null) {
								escalateRow = new Row("EscalateToN");
								escalateRow.set("ESCALATETOID", escalateMedRow.get("ESCALATETOID"));
								escalateRow.set("USERID", technicianId);
								notifyDO.addRow(escalateRow);
							}
						}
						notifyDO = repository.add(notifyDO);
						// The generated ESCALATETOID is copied to the notification only after the
						// add succeeds. This is a separate save, so a failure here leaves the
						// mediator row without a link.
						if (notifyDO.containsTable("EscalateToMediator")) {
							escalateMedRow = notifyDO.getFirstRow("EscalateToMediator");
							notificationRow.set("ESCALATETOID", escalateMedRow.get("ESCALATETOID"));
							dObject.updateRow(notificationRow);
							repository.update(dObject);
						}
					}
					dto.statusCode = PRConstants.SUCCESS;
					dto.message = "success";
					for (Long technicianId : technicianIds) {
						ServiceDeskUtil.getInstance().populateErrorLog("Admin", "New purchase request creation notification is enabled for technician", "[Admin->Purchase Order->Purchase Request Settings] Added technician name is " +ServiceDeskUtil.getInstance().getUserName(technicianId));	
					}
				}
				else {
					dto.statusCode = PRConstants.NO_DATA_FOUND;
					dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.norows.matched.toupdate");
				}
			}
			else {	
				dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
				dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			dto.statusCode = PRConstants.GENERAL_FAILURE;
			dto.message = exp.getMessage();
		}
		return dto;
	}
	
	//To disable the PR creation notification for technicians
	public DataTransferObject disablePRNotificationForTechnicians(Long[] technicianIds) throws Exception {
		DataTransferObject dto = new DataTransferObject();
		try {
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				DataObject dObject = NotificationFactory.getInstance().getNotificationDetails("PROpenNotification");
				if (dObject.containsTable("NotificationContent")) {
					Row notificationRow = dObject.getFirstRow("NotificationContent");
					// When the notification has no escalation ID, nothing is deleted, yet the call
					// still reports success and logs each technician as removed.
					if (notificationRow.get("ESCALATETOID") != null) {
						Criteria deleteCriteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), (Long) notificationRow.get("ESCALATETOID"), QueryConstants.EQUAL);
						deleteCriteria = deleteCriteria.and(Column.getColumn("EscalateToN", "USERID"), technicianIds, QueryConstants.IN);
						repository.delete(deleteCriteria);
					}
					dto.statusCode = PRConstants.SUCCESS;
					dto.message = "success";
					for (Long technicianId : technicianIds) {
						ServiceDeskUtil.getInstance().populateErrorLog("Admin", "New purchase request creation notification is disabled for technician", "[Admin->Purchase Order->Purchase Request Settings] Removed technician name is " +ServiceDeskUtil.getInstance().getUserName(technicianId));
					}
				}
				else {
					dto.statusCode = PRConstants.NO_DATA_FOUND;
					dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.norows.matched.toupdate");
				}
			}
			else {
				dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
				dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			dto.statusCode = PRConstants.GENERAL_FAILURE;
			dto.message = exp.getMessage();
		}
		return dto;
	}
	
	/**
	 * Every PRPOAssociation row returned for these requests is deleted. purchaseOrderId is not
	 * checked against those rows and is used only for the PO history entry.
	 */
	public void removePurchaseRequest(final Long purchaseOrderId, final Long[] purchaseRequestIds, final String poCustomId) throws Exception {
		try {
			if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder")) {
				repository.beginTransaction();
				DataObject dObject = repository.getAssociatedPO(purchaseRequestIds);
				if (dObject.containsTable("PRPOAssociation")) {
					// Rows are copied out first so that deleting does not disturb the iterator
					// over the same table.
					List<Row> deletedRows = new ArrayList<Row>(dObject.size("PRPOAssociation"));
					Iterator it = dObject.getRows("PRPOAssociation");
					while(it.hasNext()) {
						deletedRows.add((Row) it.next());
					}
					for (Row deletedRow : deletedRows) {
						dObject.deleteRow(deletedRow);
					}
				}
				/* Adding history condition for PO*/
				addPOHistory(dObject,purchaseOrderId,purchaseRequestIds,false);
				dObject=repository.update(dObject);
				repository.commitTransaction();
			}
			else {
				throw new Exception (new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"));
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			repository.rollbackTransaction();
			throw exp;
		}
	}
	
	/**
	 * To reset the old value if value is not modified and if item is used for PO and GRN also
	 * @param dObj
	 * @param isItemReceived
	 */
	public void resetUnModifiedData(DataObject dObj, boolean isItemReceived) throws Exception {
		List<ActionInfo> changes = dObj.getOperations();
		if (changes != null && changes.size() > 0) {
			Row rowObj = null;
			String tName = null;
			for (ActionInfo action : changes) {
				// Operation 2 is handled as a modification. The comments below mark 1 as an added
				// row and 3 as a deleted row.
				if (action.getOperation() == 2) {
					rowObj = action.getValue();
					tName = rowObj.getOriginalTableName();
					if ("PurchaseRequest".equals(tName)) {
						rowObj.set("VENDORID", rowObj.getOriginalValue("VENDORID"));
						rowObj.set("DATEREQUIRED", rowObj.getOriginalValue("DATEREQUIRED"));
						rowObj.set("COSTCENTERID", rowObj.getOriginalValue("COSTCENTERID"));
						if (isItemReceived) {
							rowObj.set("SITEID", rowObj.getOriginalValue("SITEID"));
						}
					}
					else if ("PRRequestedItems".equals(tName)) {
						rowObj.set("ITEMNAME", rowObj.getOriginalValue("ITEMNAME"));
						rowObj.set("QUANTITY", rowObj.getOriginalValue("QUANTITY"));
						rowObj.set("ESTIMATED_COST", rowObj.getOriginalValue("ESTIMATED_COST"));
					}
					dObj.updateRow(rowObj);
				}
				//Undo newly added requested items
				if(action.getOperation()==1){
					rowObj = action.getValue();
					tName = rowObj.getOriginalTableName();
					if ("PRRequestedItems".equals(tName)) {
						dObj.deleteRow(rowObj);
					} 
				}
				//Restore deleted requested items
				if(action.getOperation() == 3) {
					rowObj = action.getValue();
					tName = rowObj.getOriginalTableName();
					if ("PRRequestedItems".equals(tName)) {
						// The row is added back and then marked as updated so the restore is saved
						// as an update of the existing row.
						dObj.addRow(rowObj);
						dObj.updateRow(rowObj);
					}
				}
			}
		}
	}
	
	/**
	 * Matches each requested item to a product by exact name. Unmatched items are left as they
	 * are. A match also sets the category to Assets.
	 */
	private void setProductDetails(DataObject dObj) throws Exception {
		if (dObj.containsTable("PRRequestedItems")) {
			DataObject componentDO = CommonAssetUtil.getInstance().getAllProducts();
			Row rowObj = null;
			Row comRowObj = null;
			Iterator it = dObj.getRows("PRRequestedItems");
			while (it.hasNext()) {
				rowObj = (Row)it.next();
				comRowObj = componentDO.getRow("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), (String)rowObj.get("ITEMNAME"), QueryConstants.EQUAL));
				if (comRowObj != null) {
					rowObj.set("COMPONENTID", (Long)comRowObj.get("COMPONENTID"));
					rowObj.set("COMPONENTTYPEID", (Long)comRowObj.get("COMPONENTTYPEID"));
					rowObj.set("PARTNO", (String)comRowObj.get("PARTNO"));
					rowObj.set("CATEGORYID",new POUtil().getPurchaseCategoryId("Assets"));
					dObj.updateRow(rowObj);
				}
			}
		}
	}
	/**
	 * Same as setProductDetails but for services, setting the category to Services. If both run on
	 * the same item, the later call's PARTNO and CATEGORYID remain.
	 */
	private void setServiceDetails(DataObject dObj) throws Exception {
		if (dObj.containsTable("PRRequestedItems")) {
			DataObject componentDO = VendorServicesUtil.getInstance().getAllServicesInfo();
			Row rowObj = null;
			Row serviceRowObj = null;
			Iterator it = dObj.getRows("PRRequestedItems");
			while (it.hasNext()) {
				rowObj = (Row)it.next();
				serviceRowObj = componentDO.getRow("ServiceInfo", new Criteria(Column.getColumn("ServiceInfo", "SERVICENAME"), (String)rowObj.get("ITEMNAME"), QueryConstants.EQUAL));
				if (serviceRowObj != null) {
					rowObj.set("SERVICEINFOID", (Long)serviceRowObj.get("SERVICEINFOID"));
					rowObj.set("PARTNO", (String)serviceRowObj.get("PARTNO"));
					rowObj.set("CATEGORYID",new POUtil().getPurchaseCategoryId("Services"));
					dObj.updateRow(rowObj);
				}
			}
		}
	}

}
