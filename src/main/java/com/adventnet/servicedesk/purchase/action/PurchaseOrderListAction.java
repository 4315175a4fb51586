/*
 * Routes entry to the purchase tab and builds purchase-order list models filtered by status.
 * execute sends the user to AuthError, to purchaseHomePage when the kinds they may see have no
 * records, or else to purchaseOrderListView. Along the way it sets assetRole and the home-page
 * status filter as request attributes. getDisplayModel turns a status name into a Criteria on
 * PurchaseOrder and asks SelectQueryUtil for the matching list model.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class PurchaseOrderListAction  {

    private static Logger logger = Logger.getLogger(PurchaseOrderListAction.class.getName());

    public PurchaseOrderListAction() {
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response)
      throws Exception
    {
      try {
        logger.log(Level.INFO," inside PurchaseOrderListAction start."); 
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.purchase"));
        SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
        // This flag comes from whether purchase requests are enabled, not from a user permission
        // check.
        boolean isUserPermittedForPR = ServiceDeskUtil.getInstance().isPurchaseRequestEnabled();
        boolean isUserPermittedForPO = sdAuthUtil.isUserPermitted(request, "ViewPurchaseOrder");

        // Authorization fails only when purchase requests and the PO module are both disabled. For
        // example, with requests disabled and the PO module enabled, a user without
        // ViewPurchaseOrder falls through to the list view with no assetRole.
        if(!isUserPermittedForPR && !ServiceDeskUtil.getInstance().isPOModuleEnabled()){
          return mapping.findForward("AuthError");
        }
        // A plain tab entry, with neither module nor task, may go to the home page when there is
        // nothing to list.
        if (request.getParameter("module") == null && request.getParameter("task")==null) {
          // When both kinds are allowed, the home page is shown only if neither purchase requests
          // nor purchase orders exist.
          if (isUserPermittedForPR && isUserPermittedForPO) {
            PurchaseRepository repository = new PurchaseRepository();
            if (!repository.hasPurchaseRequestCount() && !repository.hasPurchaseOrderCount()){
              return mapping.findForward("purchaseHomePage");
            }
          } else if (isUserPermittedForPR) {
            PurchaseRepository repository = new PurchaseRepository();
            request.setAttribute("assetRole","PurchaseRequest");
            if (!repository.hasPurchaseRequestCount()){
              return mapping.findForward("purchaseHomePage");
            }
          } else if (isUserPermittedForPO) {
            PurchaseRepository repository = new PurchaseRepository();
            request.setAttribute("assetRole","PurchaseOrder");
            if (!repository.hasPurchaseOrderCount()){
              return mapping.findForward("purchaseHomePage");
            }
          }
        }else  {
          // assetRole is set only when exactly one flag is true. When both or neither are true it
          // stays unset.
          if (!isUserPermittedForPR || !isUserPermittedForPO) {
            if (isUserPermittedForPR ) {
              request.setAttribute("assetRole","PurchaseRequest");
            } else if (isUserPermittedForPO) {
              request.setAttribute("assetRole","PurchaseOrder");
            }
          }
        }
        // The status filter is passed on only when it is non-empty and the user may view purchase
        // orders.
        if(request.getParameter("status") != null && !"".equals(request.getParameter("status")) && isUserPermittedForPO) {
		request.setAttribute("homePageFilterRequest",request.getParameter("status"));
        }
      } catch (Exception e) {
        // Any failure adds a localized error message, and the request still forwards to the list
        // view.
        String Emessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.puchase.POListAct.OPFail");
        logger.log(Level.SEVERE,Emessage,e); 
        ServiceDeskUtil.addFailureMessage(request, Emessage, true);
      }
      return mapping.findForward("purchaseOrderListView");
    }


    /** Returns the PO list model filtered by the given PO status type.
     * 
     * @param status the status filter name
     * @return the list model, or null when status is null
     */

    public CVTableModelImpl getDisplayModel(String status) throws Exception {

      POUtil poutil = new POUtil();
      Criteria criteria = null;

      // The status names below are distinct, so at most one block matches. An unknown name leaves
      // criteria null, and that null is passed to getPOListCVModel.
      if(status==null) {
        return null;
      }
      if( status.equals("POPendingApproval")) {
        // Each fixed status name maps to a status id through POUtil and filters on STATUSID
        // equality.
        Long statusID = poutil.getPOStatusId("Pending Approval");
        criteria =  new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      if(status.equals("CanceledPOs")) {
        Long statusID = poutil.getPOStatusId("Canceled");
        criteria =  new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      if(status.equals("ApprovedPOPendingPurchase")) {
        Long statusID = poutil.getPOStatusId("Approved");
        criteria =  new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      if(status.equals("RejectedPOs")) {
        Long statusID = poutil.getPOStatusId("Rejected");
        criteria =  new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      if(status.equals("PartiallyReceivedPOs")) {
        Long statusID = poutil.getPOStatusId("Partially Received");
        criteria =  new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      if(status.equals("ClosedPOs")) {
        Long statusID = poutil.getPOStatusId("Closed");
        criteria =  new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      if(status.equals("OverduePOs")) {
        // Overdue means POUtil's base criteria AND a DATEREQUIRED before the current time.
        criteria = poutil.getCriteria();
        Criteria criteria1 = new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"), new Long(System.currentTimeMillis()), QueryConstants.LESS_THAN);
        criteria = criteria.and(criteria1);
      }
      if(status.equals("PODueFor7days")) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Calendar.set is lenient, so adding 7 days rolls over the month. For example, day 28 of a
        // 30-day month becomes day 5 of the next month. The resulting window is [now, now plus 7
        // days).
        cal.set(java.util.Calendar.DATE, cal.get(java.util.Calendar.DATE)+7);
        long time = cal.getTimeInMillis();
        java.lang.Long timeNow = System.currentTimeMillis();
        criteria = poutil.getCriteria();
        Criteria criteria1 = new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"), new Long(time), QueryConstants.LESS_THAN);
        criteria1 = criteria1.and(new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"), timeNow, QueryConstants.GREATER_EQUAL));
        criteria = criteria.and(criteria1);
      }
      if(status.equals("PODueFor30days")) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // This uses the same window as the 7-day case, but 30 days ahead.
        cal.set(java.util.Calendar.DATE, cal.get(java.util.Calendar.DATE)+30);
        long day = cal.getTimeInMillis();
        java.lang.Long timeNow = System.currentTimeMillis();
        criteria = poutil.getCriteria();
        Criteria criteria1 = new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"), new Long(day), QueryConstants.LESS_THAN);
        criteria1 = criteria1.and(new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"), timeNow, QueryConstants.GREATER_EQUAL));
        criteria = criteria.and(criteria1);
      }
      // The model comes from whatever criteria were built, which may be null.
      CVTableModelImpl model = (CVTableModelImpl)SelectQueryUtil.getInstance().getPOListCVModel(criteria);
      return model;
    }
}
