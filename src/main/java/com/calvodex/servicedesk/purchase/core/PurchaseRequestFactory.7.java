package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.UnauthorizedAccessException;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.purchase.dto.PRDataTransferObject;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates purchase request and quote data objects and adds quotes within a repository
 * transaction. Failures are returned as status codes on the result instead of being thrown.
 */
public class PurchaseRequestFactory implements BusinessObject
{

	private PurchaseRequestRepository repository=null;

	private void validatePR(Long requestId, DataObject dObject) throws ValidationException 
	{
		try 
		{
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

			/*
			 * Validation for:
			 * (1) Site (siteID & siteName)
			 * (2) Siteless Requester
			 * (3) Inactive Requester
			 * (4) Technician assigned
			 * (5) Site-based Requester for site-supported technician
			 * (6) Vendor Id
			 */
			Long siteId = (Long) dObject.getFirstRow("PurchaseRequest").get("SITEID");
			// The site name is looked up once and shared by every check below. A null name marks a
			// site id that does not resolve.
			String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
			this.validateSite(siteId, siteName, bnd);

			this.validateRequester(dObject.getFirstRow("PurchaseRequest"), siteId, siteName, bnd);
			this.validateTechnician(dObject.getFirstRow("PurchaseRequest"), siteId, siteName, bnd);
			this.validateVendor((Long)dObject.getFirstRow("PurchaseRequest").get("VENDORID"), bnd);
			this.validateCostCenter(dObject.getFirstRow("PurchaseRequest").get("COSTCENTERID"), siteId, bnd);

			// The closed or canceled check applies only to existing requests, and the status names
			// must match exactly.
			if(requestId != null) {
				String currentstatusName = new PurchaseRequestRepository().getPurchaseRequestStatus(requestId);
				if("Closed".equals(currentstatusName) || ("Canceled").equals(currentstatusName)) {
					throw new ValidationException( bnd.getString("sdp.purchase.request.pr.closed.or.canceled.errormess",new Object[]{currentstatusName}),PRConstants.NO_OPERATION_ALLOWED);
				}
			}

			/*
			 * (7) RequestedItems
			 */
			if( !dObject.containsTable("requested_items") && !dObject.containsTable("PRRequestedItems")){
				// A new request must carry an item table. An update without one fails only if its
				// logged operations include code 3 on PRRequestedItems.
				if(requestId==null) {
					throw new ValidationException( bnd.getString("sdp.purchase.request.error.processing.requestedItems"),PRConstants.NO_DATA_FOUND);
				}else {
					List<ActionInfo> changes=dObject.getOperations();
					if(changes!=null && changes.size()>0) {
						Row rowObj=null;
						String tName=null;
						boolean isExistingItemsDeleted = false;
						for (ActionInfo action : changes) {
							if(action.getOperation()==3){
								if("PRRequestedItems".equals(action.getValue().getOriginalTableName())) {
									isExistingItemsDeleted = true;
									break;
								}
							}
						}
						if(isExistingItemsDeleted) {
							throw new ValidationException( bnd.getString("sdp.purchase.request.error.processing.requestedItems.empty"),PRConstants.NO_DATA_FOUND);
						}
					}
				}
			}

		}
		catch (ValidationException ve) 
		{
			ve.printStackTrace();
			throw ve;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new ValidationException(e.getMessage(), PRConstants.UNKNOWN_ERROR);
		}

	}

	/**
	 * Rejects unknown or duplicate approvers, approvers without a ceiling limit, and approvers
	 * whose limit is below the request total. Any unexpected error becomes GENERAL_FAILURE.
	 */
	private void validateApprovalDetails(Long requestId, DataObject dObject , JSONArray approvalArray) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

		try{
			SelectQuery slqId = new SelectQueryImpl(Table.getTable("PR_ApprovalLevel"));
			String[] levelInfoId = { "LevelID" }; 
			String[] levelId = { "id" };
			String[] level = { "approval_level_id" };
			Join levelInfo = new Join("PR_ApprovalLevel", "ApprovalLevel", levelInfoId, levelId, 2);
			slqId.addJoin(levelInfo);
			Join join1 = new Join("PR_ApprovalLevel", "ApprovalDetails", levelInfoId, level, 2);
			slqId.addJoin(join1);
			slqId.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
			slqId.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
			Criteria cri = new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"), requestId, 0);
			slqId.setCriteria(cri);
			DataAccessUtil.getInstance().get(slqId);

			ArrayList<Long> approverIds=new ArrayList<>();
			Long approverId=null;
			String approverName=null;
			double totalAmount=0;

			if ( approvalArray.length()!= 0 ) {
				for ( int i=0 ; i< approvalArray.length() ; i++ ) {
					JSONArray approverArray=approvalArray.optJSONObject(i).optJSONArray("approvers");
					for ( int j = 0 ; j < approverArray.length() ; j++ ) {
						approverId=approverArray.optJSONObject(j).optLong("approver");
						approverName=ServiceDeskUtil.getInstance().getUserName(approverId);
						// Every approver id must resolve to a user name. The same id appearing
						// twice, even across different levels, is rejected.
						if(approverName == null) {
							throw new ValidationException(bnd.getString("sdp.purchase.request.error.no.approver", new Object[] {approverId}), PRConstants.APPROVER_NOT_FOUND);
						}else if (approverIds.contains(approverId)){
							throw new ValidationException(bnd.getString("sdp.purchase.request.error.duplicate.approver.association",new Object[] {ServiceDeskUtil.getInstance().getUserName(approverId)}), PRConstants.DUPLICATE_APPROVER);
						}else{
							approverIds.add(approverId);
						}
					}
				}
			}

			String itemTableName = dObject.containsTable("PRRequestedItems")?"PRRequestedItems" : "requested_items";
			Row rowObj = null;
			Iterator it = dObject.getRows(itemTableName);
			while(it.hasNext()) {
				rowObj = (Row) it.next();
				// Total is the sum of estimated cost times quantity over every item row. For
				// example, rows (100 × 3) and (50 × 2) give 400.
				totalAmount += ( (Double)rowObj.get("ESTIMATED_COST") * (Double)rowObj.get("QUANTITY") );
			}
			JSONObject ceilingLimit = new PurchaseRepository().getApproverCeilinglimit(approverIds);
			// A count mismatch means at least one approver has no ceiling-limit entry. For
			// example, approvers [5, 7, 9] with limits only for 5 and 9 list the name of 7. Once
			// any such approver has a null or empty name, the names gathered so far are dropped,
			// and from then on only ids with a null name are listed.
			if(approverIds.size() != ceilingLimit.length()){
				// Approvers without a ceiling limit: list their names, or only the unknown ids once one is found
				StringBuffer approverBuffer = new StringBuffer();
				boolean invalidId = false;
				for (Long techId : approverIds) {
					if(!ceilingLimit.has((techId).toString())){
						String userName = ServiceDeskUtil.getInstance().getUserName(techId);
						if(userName != null && !userName.isEmpty() && !invalidId){
							approverBuffer.append(userName);
							if(approverIds.indexOf(techId)!= approverIds.size()-1){
								approverBuffer.append(",");//no i18n
								approverBuffer.append(" ");//no i18n
							}
						}else{
							if(!invalidId){
								invalidId = true;
								approverBuffer.delete( 0, approverBuffer.capacity() );
							}
							if(userName == null && invalidId){
								approverBuffer.append(techId.toString());
								if(approverIds.indexOf(techId)!= approverIds.size()-1){
									approverBuffer.append(",");//no i18n
									approverBuffer.append(" ");//no i18n
								}
							}
						}
					}
				}
				if (approverBuffer.length() > 0) {
					throw new ValidationException(bnd.getString("ae.purchase.mlApprover.LevelApprover.invalidapprover", new Object[] {approverBuffer.toString()}), PRConstants.IMPROPER_ASSOCIATION);
				}
			}
			for(int i=0;i<approverIds.size();i++){
				double costLimit = Double.parseDouble(ceilingLimit.get(approverIds.get(i).toString()).toString());
				// A limit of zero or less puts no cap on the approver. For example, a limit of 500
				// against a total of 600 rejects the whole approval set.
				if (costLimit > 0 && costLimit < totalAmount) {
					throw new ValidationException(bnd.getString("ae.purchase.mlApprover.LevelApprover.abovecostlimit"), PRConstants.NO_APPROVAL_PERMISSION);
				}
			}
		}
		catch (ValidationException ve) {
			throw ve;
		}
		catch ( Exception e ) {
			e.printStackTrace();
			throw new ValidationException(bnd.getString("sdp.purchase.request.error.processing.approvalDetails"), PRConstants.GENERAL_FAILURE);
		}
	}

	private void validateTechnician(Row rowObj, Long siteId, String siteName,
			SDResourceBundle bnd) throws Exception 
	{	
		{
			Long technicianId = (Long)rowObj.get("TECHNICIANID");
			if(technicianId != null)
			{
				// Inactive technicians are rejected on operation index 1. On index 2 they are
				// rejected only when the technician value differs from the original.
				if ( ( rowObj.getOperationIndex() == 1) && !repository.isActiveUser(technicianId)) {
					throw new ValidationException( bnd.getString("ae.purchase.technician.inactive"),PRConstants.INACTIVE_TECHNICIAN);
				}
				if ( ( rowObj.getOperationIndex() == 2) && (((Long) rowObj.get("TECHNICIANID")) != ((Long) rowObj.getOriginalValue("TECHNICIANID")))&& !repository.isActiveUser(technicianId)) {
					throw new ValidationException( bnd.getString("ae.purchase.technician.inactive"),PRConstants.INACTIVE_TECHNICIAN);
				}
				// The technician must be in the full technician list, whatever the site.
				if (!TechSiteMappingUtil.getInstance().getAllTechnicians().contains(technicianId)) 
				{
					throw new ValidationException( bnd.getString("sdp.purchase.request.error.no.technician"),PRConstants.TECHNICIAN_NOT_FOUND);
				}

				// Site membership is enforced only when the site resolves to a name. It is checked
				// against the technician's sites for the "Asset" module.
				if (siteId != null && siteName != null && !ServiceDeskUtil.getInstance().getSites(technicianId, "Asset").contains(siteId)) {
					String technicianName=ServiceDeskUtil.getInstance().getUserName(technicianId);
					if(technicianName != null) {
						throw new ValidationException( bnd.getString("ae.purchase.mlApprover.LevelApprover.invalidrequester",new Object[] {technicianName,siteName}), PRConstants.IMPROPER_ASSOCIATION);
					}else {
						throw new ValidationException( bnd.getString("ae.purchase.mlApprover.LevelApprover.invalidrequester",new Object[] {technicianId.toString(),siteName}), PRConstants.IMPROPER_ASSOCIATION);
					}
				}
			}
		}
	}

	private void validateRequester(Row rowObj, Long siteId, String siteName,
			SDResourceBundle bnd) throws Exception 
	{
		Long requesterId = (Long) rowObj.get("REQUESTEDBY");
		if ( requesterId != null )
		{
			// Same rule as for technicians: on index 2 the activity check depends on the requester
			// value differing from the original.
			if ( ( rowObj.getOperationIndex() == 1) && !repository.isActiveUser(requesterId)) {
				throw new ValidationException( bnd.getString("ae.purchase.requester.inactive"),PRConstants.INACTIVE_REQUESTER);
			}
			if ( ( rowObj.getOperationIndex() == 2) && ((Long) rowObj.get("REQUESTEDBY") != (Long) rowObj.getOriginalValue("REQUESTEDBY")) && !repository.isActiveUser(requesterId)) {
				throw new ValidationException( bnd.getString("ae.purchase.requester.inactive"),PRConstants.INACTIVE_REQUESTER);
			}

			if (siteId != null && siteName != null) {
				String requesterName = ServiceDeskUtil.getInstance().getUserName(requesterId);
				if (requesterName == null) {
					throw new ValidationException(bnd.getString("sdp.purchase.request.error.no.requester"),PRConstants.NO_DATA_FOUND);
				}
				else if (!ServiceDeskUtil.getInstance().getUserSite(requesterId).equals(siteId)) {
					if(requesterName != null) {
						throw new ValidationException(bnd.getString("ae.purchase.mlApprover.LevelApprover.invalidrequester",new Object[] {requesterName,siteName}), PRConstants.IMPROPER_ASSOCIATION);
					}else {
						throw new ValidationException(bnd.getString("ae.purchase.mlApprover.LevelApprover.invalidrequester",new Object[] {requesterId.toString(),siteName}), PRConstants.IMPROPER_ASSOCIATION);
					}
				}
			}
		}
	}

	private void validateVendor(Long vendorId,SDResourceBundle bnd) throws Exception 
	{
		if (vendorId != null) 
		{
			// The vendor must be among the active vendors. A null vendor skips the check.
			if (!VendorUtil.getInstance().getActiveVendors(null).containsKey(vendorId)) 
			{
				throw new ValidationException( bnd.getString("sdp.purchase.request.error.no.vendor"),PRConstants.VENDOR_NOT_FOUND);
			}
		}
	}

	private void validateCostCenter(Object costCenterId, Long siteId, SDResourceBundle bnd) throws Exception
	{
		// A null site is looked up as -1 so that cost centers not tied to any site apply. A null
		// cost center is always accepted.
		if(siteId == null) {
			siteId = -1L;
		}
		HashMap<String, String> applicableCostCenters = POUtil.getInstance().getSiteBasedCostCenter(siteId, null, null, 0);
		if (costCenterId != null && !applicableCostCenters.containsKey(costCenterId.toString()) ) {
			throw new ValidationException( bnd.getString("sdp.purchase.costcenter.add.errmsg"),PRConstants.INVALID_VALUE);
		}
	}

	private void validateSite(Long siteId, String siteName, SDResourceBundle bnd) throws Exception
	 {
		 // A site id with no name fails as not found before any access check runs.
		 if(siteId != null && siteName == null)
		 {
			 throw new ValidationException( bnd.getString("sdp.purchase.request.error.no.site"),PRConstants.SITE_NOT_FOUND);
		 }
		 // Access is checked even when the site is null. In that case the message says the request
		 // is not in any site.
		 if(!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId))
		 {
			 if ( siteId != null ) {
				 if ( siteName == null ) {
					 siteName = siteId.toString();
				 }
				 throw new ValidationException( bnd.getString("sdp.purchase.request.cannot.add.pr.undersite")+ " "+siteName, PRConstants.NO_SITE_PERMISSION);
			 }
			 throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.pr.undersite") + " " + bnd.getString("sdp.iphone.site.notInAnySite"), PRConstants.NO_SITE_PERMISSION);
		 }
	 }
	 
	 /**
	  * Same checks as the request site check, but with quote-specific messages.
	  */
	 private void validateQuoteSite(Long requestId, Long siteId, String siteName, SDResourceBundle bnd) throws Exception
	 {
		 if(siteId != null && siteName == null)
		 {
			 throw new ValidationException( bnd.getString("sdp.purchase.request.error.no.site"),PRConstants.SITE_NOT_FOUND);
		 }
		 if(!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId))
		 {
			 if ( siteId != null ) {
				 if ( siteName == null ) {
					 siteName = siteId.toString();
				 }
				 throw new ValidationException( bnd.getString("sdp.purchase.request.cannot.add.quote.undersite")+ " "+siteName, PRConstants.NO_SITE_PERMISSION);
			 }
			 throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.quote.undersite") + " " + bnd.getString("sdp.iphone.site.notInAnySite"), PRConstants.NO_SITE_PERMISSION);
		 }
	 }

	 /**
	  * Validation runs before the transaction begins, and history is updated inside it, before the
	  * add.
	  */
	 public PRDataTransferObject addPurchaseQuote(JSONObject jsonObj) throws Exception
	 {
		 PRDataTransferObject dto = new PRDataTransferObject();
		 DataObject dObj=null;
		 try
		 {
			 // The feature switch is checked before parsing, so nothing is read or validated when
			 // purchase requests are disabled.
			 if(!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
				 throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE);
			 }

			 PurchaseRepository purchaseRepository = new PurchaseRepository();

			 DOManager dom=new DOManager();

			 dObj=dom.getDataObject(jsonObj);

			 this.validateQuote(null, dObj);

			 // If no data object is built, nothing is saved and the status fields are left unset.
			 if(dObj != null) {
				 repository.beginTransaction();

				 dObj = repository.updateDefaultInputs(dObj, true);
				 purchaseRepository.updateHistory(dObj);

				 dObj = repository.add(dObj);

				 repository.commitTransaction();
				 dto.setDataObject(dObj);
				 // The quote id is read after the commit, and a failure here is only logged. The
				 // quote stays added and the result still reports success.
				 try {
					 if (dObj.containsTable("PurchaseQuotes")) {
						 dto.setQuoteId((Long)dObj.getFirstRow("PurchaseQuotes").get("QUOTEID"));
						 JSONObject responseJSON = dto.getResponseJSON();
						 responseJSON.put("addedQuoteId", dto.getQuoteId());
					 }
				 }
				 catch (Exception e) {
					 e.printStackTrace();
				 }

				 dto.statusCode=PRConstants.SUCCESS;
				 dto.message="success";
			 }
		 }
		 catch ( UnauthorizedAccessException uae ) {
			 uae.printStackTrace();
			 dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
			 dto.message = uae.getMessage();
		 }
		 catch ( ValidationException ve ) {
			 ve.printStackTrace();
			 dto.statusCode = ve.getErrorCode();
			 dto.message = ve.getMessage();
		 }
		 catch ( DataAccessException dae ) {
			 dae.printStackTrace();
			 // The rollback runs only on database or unexpected errors. Validation and
			 // authorization failures return without it.
			 repository.rollbackTransaction();
			 // Only codes 1004 and 1001 get their own messages. Every other database error passes
			 // its raw message through.
			 if(dae.getErrorCode()==1004) {
				 dto.statusCode=PRConstants.DATABASE_FAILURE;
				 dto.message=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.mandatory.isempty");
			 }else if(dae.getErrorCode()==1001) {		
				 dto.statusCode=PRConstants.QUOTE_ALREADY_EXISTS;
				 dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.quote.already.exists.error");
			 }else {
				 dto.statusCode=PRConstants.DATABASE_FAILURE;
				 dto.message=dae.getMessage();
			 }
		 }
		 catch (Exception exp) {
			 exp.printStackTrace();
			 dto.statusCode = PRConstants.GENERAL_FAILURE;
			 dto.message = exp.getMessage();
			 repository.rollbackTransaction();
		 }

		 return dto;
	 }

}
