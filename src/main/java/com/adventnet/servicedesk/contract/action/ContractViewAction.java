/*
 * Serves the contracts list page and the delete and configure actions posted from it. After
 * checking that the Contracts module is enabled, it stores the tab name, the status view labels
 * and the category list as request attributes. It then either forwards to the contract form, or,
 * for a permitted POST, deletes the checked contracts or updates child contract vendors. When that
 * work finishes without error, it forwards to the list view. Deleting a contract first removes its
 * attachments through the list and delete API calls, then its notifications and its
 * MaintenanceContract row, each inside its own user transaction. getDisplayModel turns a status
 * view key from getAllContractStatus into a criteria and loads the table model for it.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.contract.form.ContractViewForm;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.ContractApiUtil;
import com.calvodex.servicedesk.contract.util.ContractUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContractViewAction {
    private static Logger logger = Logger
            .getLogger(ContractViewAction.class.getName());

    /**
     * Returns the forward named by contractMode. That is contractListView once the request is
     * handled. If the outer catch fires before that point, it is whatever the contractMode request
     * parameter held, possibly null.
     */
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
            final HttpServletResponse response) throws Exception {
        String contractMode = null;
        // A disabled module ends the request here, before any attribute or form state is touched.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")) {
            return mapping.findForward("AuthError");
        }
        try {
            contractMode = request.getParameter("contractMode");
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.contracts"));
            request.setAttribute("searchModule", "Contract");

            ContractViewForm f = (ContractViewForm) form;
            // Maps each status view key to its localized label. The page reads the map as the
            // statusHash attribute.
            final TreeMap hash = this.getAllContractStatus(request);
            final ArrayList categoryList = ContractUtil.getInstance().getAllCategory();
            ServiceDeskUtil.getAsArrayList(categoryList, request, "categoryList");
            request.setAttribute("statusHash", hash);
            String viewName = f.getViewName();
            final String categoryID = f.getCategoryID();
            // When the form carries a view name, the local value becomes Open_Contract. When the
            // form has none, the status request parameter below supplies the view name for both
            // the local value and the form.
            if (viewName == null) {
                f.setViewName(viewName);
            } else {
                viewName = "Open_Contract";
            }

            // Both null and an empty category ID leave SelectedCategoryID null.
            if (categoryID != null && !categoryID.equals("")) {
                request.setAttribute("SelectedCategoryID", categoryID);
            } else {
                request.setAttribute("SelectedCategoryID", (String) null);
            }
            if (viewName == null) {
                final String status = request.getParameter("status");
                if (status != null) {
                    viewName = status;
                    f.setViewName(viewName);
                }
            }

            final String newContract = f.getNewContract();
            // Any non-null value opens the empty contract form. Because this check comes first, it
            // wins over an edit request in the same submission.
            if (newContract != null) {
                request.setAttribute("contractID", null);
                return mapping.findForward("newContract");
            }
            final String editContract = f.getEditContract();
            // Editing reuses the newContract forward and passes the form's contract ID so that
            // page loads the existing contract.
            if (editContract != null) {
                final String contractID = f.getContractID();
                request.setAttribute("contractID", contractID);
                return mapping.findForward("newContract");
            }
            f.getDeleteContract();

            // Deletion needs all three: the deleteContract mode, the DeleteContract permission and
            // a POST. Requests failing any of them fall through to the configure check and then to
            // the list view.
            if (contractMode != null && "deleteContract".equals(contractMode)
                    && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "DeleteContract") && "POST".equalsIgnoreCase(request.getMethod())) {
                if (ServiceDeskUtil.isMSPLicense()) {
                    final String fromAccTab = request.getParameter("fromAccTab");
                    // From the account tab, the conId parameters replace the form's selection as
                    // the IDs to delete.
                    if (fromAccTab != null && fromAccTab.equals("true")) {
                        final String[] delcheckbox = request.getParameterValues("conId");
                        if (delcheckbox != null) {
                            f.setCheckbox(delcheckbox);
                        }
                    }
                }
                // The selection is copied out before the form's checkbox array is reset to empty,
                // so the array is not carried into later requests.
                final String[] checkbox = f.getCheckbox();
                final String[] temp = new String[0];
                f.setCheckbox(temp);
                // Fetches the account IDs mapped to the checked contracts and keeps only those the
                // current user belongs to. Any dropped entry shrinks the list and denies the whole
                // request. Example: contracts on accounts [5, 7] with the user only in 5 leave
                // [5]; 1 differs from 2, so the result is AuthError.
                if (ServiceDeskUtil.isMSPLicense()) {
                    final Vector<String> chkboxVec = new Vector<String>(Arrays.asList(checkbox));
                    final Vector accID = DBUtilities.getInstance().getResultVector("ContractAccountMapping", null, "CONTRACTID", "ACCOUNTID", chkboxVec);
                    final ArrayList userAccounts = MSPFactory.getAccountUtil().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
                    final ArrayList<String> accIDList = new ArrayList<String>(accID);
                    final int size = accIDList.size();
                    accIDList.retainAll(userAccounts);
                    if (accIDList.size() != size) {
                        return mapping.findForward("AuthError");
                    }
                }
                if (checkbox != null) {
                    try {

                        Long contractId1 = null;
                        String contractName = null;
                        String contractCustomid = null;
                        logger.log(Level.INFO, "The selected contract id to delete is {0}", checkbox);
                        // Each contract is committed on its own. If a later contract fails, the
                        // ones committed earlier in the loop stay deleted and the success message
                        // is skipped. A non-numeric ID throws NumberFormatException, which the
                        // generic handler below reports.
                        for (int i = 0; i < checkbox.length; i++) {
                            contractId1 = new Long(checkbox[i]);
                            // Renewal links are handled before the transaction begins, so this
                            // call is not part of it.
                            ContractApiUtil.getInstance().handleRenewedDataForDelete(contractId1);
                            final Criteria criteria = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), new Long(checkbox[i]), QueryConstants.EQUAL);
                            // Name and custom ID are read before the row is deleted so the system
                            // log entry can still name the contract.
                            final Row contractRowDetail = ContractUtil.getInstance().getContractDetails(Long.valueOf(checkbox[i]));
                            if (contractRowDetail != null) {
                                contractName = (String) contractRowDetail.get("CONTRACTNAME");
                                contractCustomid = (String) contractRowDetail.get("CUSTOMCONTRACTID");
                            }

                            // Starting the transaction
                            ResourcesUtil.getInstance().getUserTransaction().begin();
                            // A failed attachment delete throws a ServiceDeskException, which
                            // skips the row delete and the commit for this contract.
                            deleteContractAttachments(new Long(checkbox[i]));
                            ContractApiUtil.getInstance().deleteContractNotification(contractId1);
                            ResourcesUtil.getInstance().delete(criteria);
                            ServiceDeskUtil.getInstance().populateSystemLog("Contract", "", "Contract " + contractName + " with ID " + contractCustomid + " is deleted ", null, 2, 3);
                            // Transaction end here
                            ResourcesUtil.getInstance().getUserTransaction().commit();
                        }
                        String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conViewAct.delSuccess");
                        ServiceDeskUtil.addSuccessMessage(request, message);

                    } catch (final DataAccessException dae) {
                        // The error code from DataAccessException picks one of these messages by
                        // key. Default_Message covers codes not listed.
                        logger.log(Level.SEVERE, "Exception occurred while deletingcontractListView contract.", dae);
                        final Hashtable ht = new Hashtable();
                        ht.put("ER_NO_DATA_EXISTS", "Contract does not exist. Probably it could have been deleted.");
                        ht.put("ER_ROW_IS_REFERENCED", "Contract is being used by a module. Hence cannot delete it.");
                        ht.put("Default_Message", "Error occurred while deleting contract.");
                        AssetUtil.handleException(dae.getErrorCode(), request, ht);
                    } catch (Exception e) {
                        // Exceptions are matched by simple class name. An SDPAPIException shows
                        // its own message, while anything else gets the generic localized failure
                        // text.
                        if ("SDPAPIException".equals(e.getClass().getSimpleName())) {
                            ServiceDeskUtil.addFailureMessage(request, e.getMessage(), false);
                        } else {
                            e.printStackTrace();
                            String fmessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conViewAct.delFailure");
                            ServiceDeskUtil.addFailureMessage(request, fmessage, true);
                        }
                    } finally {
                        ServiceDeskUtil.rollback("Rolling back transaction for contract delete process.");
                    }
                }
            } else if (contractMode != null && "configureContract".equals(contractMode)
                    && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyContract") && "POST".equalsIgnoreCase(request.getMethod())) {
                // The data parameter must be a JSON array. Malformed JSON throws into the outer
                // catch, which then forwards using the configureContract mode.
                String data = request.getParameter("data");
                JSONArray ConfigureData = new JSONArray(data);
                ContractUtil.getInstance().updateChildContractVendor(ConfigureData);

            }
            // Reached only when no exception escaped, so the list view is shown whichever mode was
            // handled.
            contractMode = "contractListView";
            String searchText = (String) request.getAttribute("forwardedFrom");
            request.setAttribute("forwardedFrom", searchText);
        } catch (Exception e) {
            // Any exception from the steps above ends up here as a localized failure message
            // rather than an error page.
            String Fmessage1 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conViewAct.opFailure");
            logger.log(Level.SEVERE, Fmessage1, e);
            ServiceDeskUtil.addFailureMessage(request, Fmessage1, true);
        }
        return mapping.findForward(contractMode);
    }

    /**
     * Builds the six status view keys with their localized labels, in a TreeMap ordered by the
     * CompareImpl comparator. Open_Contract is also the key that execute falls back to.
     */
    private TreeMap getAllContractStatus(final HttpServletRequest request) throws Exception {
        final TreeMap viewList = new TreeMap(new CompareImpl());
        final String sel0 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conViewAct.sel0");
        final String sel1 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conViewAct.sel1");
        final String sel2 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conViewAct.sel2");
        final String sel3 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conViewAct.sel3");
        final String sel4 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conViewAct.sel4");
        final String sel5 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conViewAct.sel5");
        viewList.put("All_Contracts", sel5);
        viewList.put("Open_Contract", sel0);
        viewList.put("All_Expired_Contract", sel1);
        viewList.put("Recent_Expired_Contract", sel2);
        viewList.put("Contract_Expiring_In_7days", sel3);
        viewList.put("Contract_Expiring_In_30days", sel4);
        return viewList;
    }

    /**
     * Returns null for a null status. A key matching none of the branches leaves the criteria
     * null, which is passed to getContractCVModel as is. Each branch looks up the status ID by its
     * STATUSNAME, Active or Expired, before building the criteria.
     */
    public CVTableModelImpl getDisplayModel(final String status) throws Exception {
        Criteria criteria = null;
        if (status == null) {
            return null;
        }
        if (status.equals("Open_Contract")) {
            final Long statusID = (Long) DBUtilities.getInstance().getResultObject("ContractStatus", new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"), "Active", QueryConstants.EQUAL), "STATUSID");
            criteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), statusID, QueryConstants.EQUAL);
        }
        if (status.equals("All_Expired_Contract")) {
            final Long statusID = (Long) DBUtilities.getInstance().getResultObject("ContractStatus", new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"), "Expired", QueryConstants.EQUAL), "STATUSID");
            criteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), statusID, QueryConstants.EQUAL);
        }
        // Expired contracts whose TODATE is later than this moment seven days ago. Calendar.set is
        // lenient: on the 3rd, DATE becomes -4 and rolls back into the previous month. The time of
        // day is kept.
        if (status.equals("Recent_Expired_Contract")) {
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 7);
            final long time = cal.getTimeInMillis();
            final Long statusID = (Long) DBUtilities.getInstance().getResultObject("ContractStatus", new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"), "Expired", QueryConstants.EQUAL), "STATUSID");
            criteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), statusID, QueryConstants.EQUAL);
            final Criteria criteria1 = new Criteria(Column.getColumn("MaintenanceContract", "TODATE"), new Long(time), QueryConstants.GREATER_THAN);
            criteria = criteria.and(criteria1);
        }
        // Active contracts whose TODATE falls before seven days from now. There is no lower bound,
        // so active contracts whose end date has already passed are included too.
        if (status.equals("Contract_Expiring_In_7days")) {
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 7);
            final long time = cal.getTimeInMillis();
            final Long statusID = (Long) DBUtilities.getInstance().getResultObject("ContractStatus", new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"), "Active", QueryConstants.EQUAL), "STATUSID");
            criteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), statusID, QueryConstants.EQUAL);
            final Criteria criteria1 = new Criteria(Column.getColumn("MaintenanceContract", "TODATE"), new Long(time), QueryConstants.LESS_THAN);
            criteria = criteria.and(criteria1);
        }

        // Same as the seven-day view with a 30-day horizon. Adding 30 to DATE rolls into the next
        // month, e.g. the 15th of a 30-day month gives the 15th of the next one.
        if (status.equals("Contract_Expiring_In_30days")) {
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 30);
            final long time = cal.getTimeInMillis();
            final Long statusID = (Long) DBUtilities.getInstance().getResultObject("ContractStatus", new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"), "Active", QueryConstants.EQUAL), "STATUSID");
            criteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), statusID, QueryConstants.EQUAL);
            final Criteria criteria1 = new Criteria(Column.getColumn("MaintenanceContract", "TODATE"), new Long(time), QueryConstants.LESS_THAN);
            criteria = criteria.and(criteria1);
        }
        final CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getContractCVModel(criteria);
        return model;
    }

    /**
     * Lists the contract's attachments through the list API for the current thread's user, then
     * deletes them one by one. With no attachments it only logs and returns, and deletion
     * continues normally.
     */
    private void deleteContractAttachments(Long contractID) throws Exception {
        String reqPath = "/contracts/" + contractID + "/attachments";
        JSONObject resultJSON = SDPAPIUtil.invokeListAPICall("attachment", new ListInfo().getListInfo(), reqPath, MDHThreadLocal.getUserId(), Boolean.TRUE, Boolean.FALSE).er.getResultJSON(EntityOperation.GET);
        JSONArray attachmentList = resultJSON.getJSONArray("attachments");
        if (attachmentList.isEmpty()) {
            logger.log(Level.INFO, "Contract attachment failed to delete, Need to throw exception");
        } else {
            for (int i = 0; i < attachmentList.length(); i++) {
                // optLong yields 0 when an entry has no id field, and that 0 is passed to the
                // delete call.
                Long attachID = attachmentList.optJSONObject(i).optLong("id");
                APIRequest apiRequest = SDPAPIUtil.invokeDeleteAPI("attachment", attachID, null, ServiceDeskUtil.getInstance().getUserId(), false, false, true, null);
                // The first failed delete stops the loop. Attachments deleted before it stay
                // deleted, and the exception carries the message and status_code from the first
                // entry of response_status.messages.
                if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
                    JSONObject errResponse = apiRequest.er.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
                    ServiceDeskException sde = new ServiceDeskException(errResponse.getString("message"));
                    sde.setErrorCode(errResponse.getInt("status_code"));
                    throw sde;
                }
            }
        }

    }
}
