package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.UnauthorizedAccessException;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class PurchaseRequestFactory implements BusinessObject {
    private PurchaseRequestRepository repository = null;
    private static Logger logger = Logger.getLogger(PurchaseRequestFactory.class.getName());

    /**
	 * Sends the pending approval notification for the first level of the purchase request; failures are only logged.
	 * @throws Exception
	 */
    private void resendApprovalNotification(DataObject dObject) throws Exception {
        try {
            if(dObject.containsTable("PurchaseRequest")) {
                Row rowObj = dObject.getFirstRow("PurchaseRequest");
                PurchaseApprovalForm formObj = new PurchaseApprovalForm();
                formObj.setRequestId((Long) rowObj.get("REQUESTID"));
                // Always targets level 1, so only the first level's approvers are notified.
                formObj.setApprovalLevel(1L);
                formObj.setEnableMailNotify(true);
                new PurchaseFactory("PurchaseRequest").sendApprovalNotification(formObj, "Pending Approval");
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers never see this method throw.
            logger.log(Level.SEVERE, "Error while sending notification to approvers : {0}", e.getMessage());
        }
    }

    public DataTransferObject addAttachments(Long requestId, JSONObject jsonObj) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        try {
            DataObject dObj = new DOManager().getAppendDO(requestId, jsonObj);
            repository.beginTransaction();
            dObj = repository.update(dObj);
            repository.commitTransaction();
            dto.statusCode = PRConstants.SUCCESS;
            dto.message = "success";
        } catch (UnauthorizedAccessException uae) {
            uae.printStackTrace();
            dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
            dto.message = uae.getMessage();
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = dae.getMessage();
            // Rollback keeps a failed update from staying half applied in the open transaction.
            repository.rollbackTransaction();
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
            repository.rollbackTransaction();
        }
        return dto;
    }

    /**
	 * This method is used to reset the level status details of the corresponding purchase request.
	 * @throws Exception
	 */
    public void resetLevelDetails(Long requestId) throws Exception {
        SelectQuery slqId = new SelectQueryImpl(Table.getTable("PR_ApprovalLevel"));
        String[] levelInfoId = new String[] { "LevelID" };
        String[] levelId = new String[] { "id" };
        String[] level = new String[] { "approval_level_id" };
        Join levelInfo = new Join("PR_ApprovalLevel", "ApprovalLevel", levelInfoId, levelId, 2);
        slqId.addJoin(levelInfo);
        Join join1 = new Join("PR_ApprovalLevel", "ApprovalDetails", levelInfoId, level, 2);
        slqId.addJoin(join1);
        slqId.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        slqId.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        Criteria cri = new Criteria(Column.getColumn("PR_ApprovalLevel","EntityID"), requestId, 0);
        slqId.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(slqId);
        // Without approval levels for the request nothing is reset and nothing is written.
        if (dObject.containsTable("ApprovalLevel")) {
            Iterator<?> it = dObject.getRows("ApprovalLevel");
            Long levelinfo = null;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                levelinfo = (Long) row.get("id");
                // The level goes back to the to-be-sent state with its actor and time cleared, as
                // before any action was taken.
                row.set("action_on", null);
                row.set("action_by", null);
                row.set("status_id", MultiLevelApprovalUtil.to_be_sent);
                dObject.updateRow(row);
                if(dObject.containsTable("ApprovalDetails")) {
                    // Finds the details row belonging to this level; a level without one is reset
                    // on its own.
                    Row approvalRow = dObject.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelinfo, 0));
                    if(approvalRow != null) {
                        approvalRow.set("STATUSID", MultiLevelApprovalUtil.to_be_sent);
                        approvalRow.set("ACTION_DATE", null);
                        approvalRow.set("APPROVEDBY", null);
                        approvalRow.set("COMMENTS", null);			
                        dObject.updateRow(approvalRow);
                    }
                }
            }
            // All level and details changes are written together in one update after the loop.
            DataAccessUtil.getInstance().update(dObject);
        }
    }

    /**
	 * Removes the given Purchase Requests from the Purchase Order, reducing or deleting the matching order items.
	 * @throws Exception
	 */
    public DataTransferObject removePurchaseRequestsFromPO(Long purchaseOrderId, Long[] requestIds) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        try {
            // Both roles are required; without them nothing is read or changed and an
            // authorization failure is returned.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder")) {
                PurchaseRepository purchaseRepository = new PurchaseRepository();
                String poStatus = purchaseRepository.getPOStatus(purchaseOrderId);
                // Requests can be removed only while the order is Open or Pending Approval; any
                // other status ends as a general failure with the localized message.
                if(!"Open".equals(poStatus) && !"Pending Approval".equals(poStatus)) {
                    throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.prremoval.error"));
                }
                PurchaseRequestRepository requestRepository = new PurchaseRequestRepository();
                List<Long> pr_List = new ArrayList<>(Arrays.asList(requestIds));
                // Under restricted access, the first request in a site the technician cannot reach
                // aborts the whole removal before any change.
                for(int i = 0; i < pr_List.size(); i++) {
                    if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                        Long siteId = requestRepository.getPurchaseRequestSiteId(pr_List.get(i));
                        if(!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)) {
                            throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.pr.nopermissions"), PRConstants.NO_SITE_PERMISSION.intValue());
                        }
                    }
                }
                DataObject dObject = purchaseRepository.getProducts(requestIds, true);
                if(dObject.containsTable("requested_items")) {
                    DataObject productDO = purchaseRepository.getPOProducts(purchaseOrderId);
                    int totalPOProducts = productDO.size("PurchaseOrderItem");
                    Row rowObj = null;
                    Row searchedRow = null;
                    Criteria criteria = null;
                    int removeProductCount = 0;
                    Iterator<?> it = dObject.getRows("requested_items");
                    while(it.hasNext()) {
                        rowObj = (Row) it.next();
                        // Order items are matched to requested items by ITEMNAME within this order
                        // only, not by any item key.
                        criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "ITEMNAME"), (String) rowObj.get("ITEMNAME"), 0);
                        criteria = criteria.and(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), purchaseOrderId, 0);
                        searchedRow = productDO.getRow("PurchaseOrderItem", criteria);
                        if(searchedRow != null) {
                            // Worked example: the order holds 10 of an item and the request asked
                            // for 4, so 6 remain and the row is kept; a request for 10 or more
                            // deletes the row and counts it. A null quantity on either side fails
                            // on unboxing and ends as a general failure.
                            Double remainingQuantity = (Double) searchedRow.get("QUANTITYORDERED") - (Double) rowObj.get("QUANTITY");
                            if(remainingQuantity > 0.0) {
                                searchedRow.set("QUANTITYORDERED", remainingQuantity);
                                productDO.updateRow(searchedRow);
                                continue;
                            }
                            productDO.deleteRow(searchedRow);
                            removeProductCount++;
                        }
                    }
                    // A purchase order must keep at least one item
                    if(totalPOProducts == removeProductCount) {
                        throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.removeprs.error.message"));
                    }
                    // Order matters: the reduced items are saved first, then the request links are
                    // removed, then the order costs are recomputed from what is left.
                    repository.update(productDO);
                    removePurchaseRequest(purchaseOrderId, requestIds, repository.getPOCustomID(purchaseOrderId));
                    updatePOCostDetails(purchaseOrderId);
                }
                // Also reached when the requests have no requested_items; then nothing is removed,
                // yet success is reported.
                dto.statusCode = PRConstants.SUCCESS;
                dto.message = "success";
            } else {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            // Database failures report a fixed localized message instead of the exception text.
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.to.po");
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
	 * This method is used to remove the associated Service Requests from the Purchase Request, with access check for each Service Request.
	 * @throws Exception
	 */
    public DataTransferObject dissociateSRsFromPR(Long requestId, Long[] serviceRequestIds) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        // Read outside the try, so a failure here reaches the caller as an exception, not as a
        // failure DTO.
        Long purchaseRequestSiteId = repository.getPurchaseRequestSiteId(requestId);
        try {
            HashMap<Long, String> technicianSites = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSiteNamesWithNullSite(MDHUsers.getInstance().getUserId(), false);
            // A site-less record is looked up under key 0 in the technician's site map, which
            // includes the null site.
            if(ServiceDeskUtil.getInstance().isRestrictedAccess() && (purchaseRequestSiteId == null ? !technicianSites.containsKey(0L) : !technicianSites.containsKey(purchaseRequestSiteId))) {
                throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.access.pr.different.site.to.technician"));
            }
            if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !isAllSRsFromSameSite(purchaseRequestSiteId, serviceRequestIds)) {
                throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.detach.different.site.srs.technician"));
            }
            // A closed purchase request blocks detaching any of the service requests.
            if(Arrays.asList(new PurchaseRequestRepository().getPurchaseRequestStatus(new Long[] {requestId})).contains("Closed")) {
                throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.servicerequest.deassociate.failure.message"));
            }
            new PurchaseRepository();
            // Both roles are needed, and the service requests must pass canAssociateSRToPR;
            // otherwise nothing is deleted and an authorization failure is returned.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") && new PurchaseRequestRepository().canAssociateSRToPR(serviceRequestIds)) {
                Criteria criteria = new Criteria(Column.getColumn("WOToPurchaseRequests", "REQUESTID"), requestId, 0);
                // Deletes only the link rows between this purchase request and the listed service
                // requests.
                criteria = criteria.and(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"), serviceRequestIds, 8);
                repository.deleteWithoutNotify(criteria);
                // History is written on both sides for each listed ID, after the delete.
                for(Long serviceRequestId : serviceRequestIds) {
                    WOToPOCommonUtil.getInstance().addEventToWOHistory(serviceRequestId, null, "DETACH_PR", "PRID", String.valueOf(requestId), null);
                    WOToPOCommonUtil.getInstance().addEventToPRHistory(requestId, "DETACH", "SERVICEREQUESTID", serviceRequestId);
                }
                dto.statusCode = PRConstants.SUCCESS;
                dto.message = "success";
            } else {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.to.po");
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
	 * This method is used to remove the associated Purchase Requests from the Service Request, with access check for each Purchase Request.
	 * @throws Exception
	 */
    public DataTransferObject dissociatePurchaseRequestsFromSR(Long serviceRequestId, Long[] requestIds) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        // Read outside the try, so a failure here reaches the caller as an exception, not as a
        // failure DTO.
        Long serviceRequestSiteId = repository.getServiceRequestSiteId(serviceRequestId);
        try {
            // Runs whether or not access is restricted; without restriction it still requires
            // every request ID to exist.
            if(!isAllPRsFromSameSite(serviceRequestSiteId, requestIds, true)) {
                throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.detach.different.site.prs.technician"));
            }
            // If any one of the requests is closed, none of them is detached.
            if(Arrays.asList(new PurchaseRequestRepository().getPurchaseRequestStatus(requestIds)).contains("Closed")) {
                throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.servicerequest.deassociate.failure.message"));
            }
            new PurchaseRepository();
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") && new PurchaseRequestRepository().canAssociateSRToPR(new Long[] {serviceRequestId})) {
                Criteria criteria = new Criteria(Column.getColumn("WOToPurchaseRequests", "REQUESTID"), requestIds, 8);
                criteria = criteria.and(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"), serviceRequestId, 0);
                repository.deleteWithoutNotify(criteria);
                for(Long requestId : requestIds) {
                    WOToPOCommonUtil.getInstance().addEventToWOHistory(serviceRequestId, null, "DETACH_PR", "PRID", String.valueOf(requestId), null);
                    WOToPOCommonUtil.getInstance().addEventToPRHistory(requestId, "DETACH", "SERVICEREQUESTID", serviceRequestId);
                }
                dto.statusCode = PRConstants.SUCCESS;
                dto.message = "success";
            } else {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.to.po");
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
     * Returns true only when every given purchase request is found under the site rules. With
     * fromDetach there is no site filter in the query; instead, under restricted access, each
     * found row's site must be one the technician is mapped to.
     */
    private boolean isAllPRsFromSameSite(Long siteId, Long[] requestIds, Boolean fromDetach) throws Exception {
        HashMap<Long,String> technicianSites = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSiteNamesWithNullSite(MDHUsers.getInstance().getUserId(), false);
        // Throws rather than returning false, so callers see this message when the technician
        // cannot reach the given site.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess() && (siteId == null ? !technicianSites.containsKey(0L) : !technicianSites.containsKey(siteId))) {
            throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.access.sr.different.site.to.technician"));
        }
        Criteria siteCriteria = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
        query.addSelectColumn(Column.getColumn("PurchaseRequest", "REQUESTID"));
        query.addSelectColumn(Column.getColumn("PurchaseRequest", "SITEID"));
        // Outside detach, a site filter is added: the given site alone, widened below by role.
        if(!fromDetach) {
            if (siteId != null) {
                if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !TechSiteMappingUtil.getInstance().getAccessibleSites(ServiceDeskUtil.getInstance().getUserId(),"Assets").contains(siteId)) {
                    return false;
                }
                siteCriteria = new Criteria(Column.getColumn("PurchaseRequest", "SITEID"), siteId, 0);
            }
            // Admins with a site, or holders of "Resources not in any site", also accept requests
            // with no site; with no site and restricted access the technician's site criteria are
            // used; with no site otherwise there is no site filter.
            if ((siteId != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) || (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))) {
                if (siteId != null) {
                    // siteCriteria is set here, because the site check above has already built it.
                    siteCriteria = siteCriteria.or(Column.getColumn("PurchaseRequest", "SITEID"), null, 0);
                } else if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(MDHUsers.getInstance().getUserId(), "PurchaseRequest", "SITEID", true);
                }
            }
        }
        Criteria criteria = new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), requestIds, 8);
        if(siteCriteria != null) {
            // The site filter is added to the ID filter with AND, so IDs outside the allowed sites
            // are left out and the count check fails.
            criteria = criteria.and(siteCriteria);
        }
        query.setCriteria(criteria);
        DataObject dObject = DataAccessUtil.getInstance().get(query);
        if (dObject.containsTable("PurchaseRequest")) {
            if(ServiceDeskUtil.getInstance().isRestrictedAccess() && fromDetach) {
                Iterator<?> prRows = dObject.getRows("PurchaseRequest");
                while (prRows.hasNext()) {
                    Row prRow = (Row) prRows.next();
                    Long prSiteId = prRow.getLong("SITEID");
                    if(prSiteId == null ? !technicianSites.containsKey(0L) : !technicianSites.containsKey(prSiteId)) {
                        return false;
                    }
                }
            }
            // Matches only when every ID came back; IN yields one row per distinct ID, so a list
            // like {5, 5} returns one row and gives false.
            return dObject.size("PurchaseRequest") == requestIds.length;
        }
        // With no matching rows at all the result is false.
        return false;
    }

}
