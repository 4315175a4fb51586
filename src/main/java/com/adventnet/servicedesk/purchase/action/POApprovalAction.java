/*
 * Serves purchase-order approval links over HTTP, with GET and POST running the same handler. It
 * first turns away retired or license-expired helpdesks with an HTML notice, and may send an
 * unauthenticated view request to a login servlet. It then reads the approver, level and on-behalf
 * approver from the approval record and checks the caller against the approval key or the
 * logged-in user. Module "get" forwards to a print-preview JSP; any other module records an
 * approve or reject decision and answers with HTML or, for widget and home callers, JSON. Any
 * exception ends in an HTML page showing notApproveMsg.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The only field is the shared logger; all per-request state lives in locals and request
 * attributes, so concurrent requests on this one servlet instance do not share data.
 */
public final class POApprovalAction extends HttpServlet
{
	private static Logger logger = Logger.getLogger(POApprovalAction.class.getName());
	public POApprovalAction() throws Exception
	{
	}

	/**
	 * Posted forms and clicked mail links both take the doGet path.
	 */
	public void doPost(HttpServletRequest req,HttpServletResponse res)
	{
		doGet(req,res);
	}

	public void doGet(HttpServletRequest req,HttpServletResponse res)
	{
		// The encoding is set before any getWriter call, because the servlet API ignores it once
		// the writer has been obtained.
		res.setCharacterEncoding("UTF-8");
		PrintWriter pout = null;
		String buildNum=SDDataManager.getInstance().getBuildNumber();
		// Every inline script tag below carries this nonce, so the generated pages pass the
		// content security policy.
		String sdpNonce = SecurityUtil.getInstance().getCSPNonce(req);
		// The writer is fetched inside this try so that the catch can print the restricted notice.
		// The helpdesk check throws into that same catch.
		try{
			pout = res.getWriter();
			if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
				throw new Exception("Restricted access helpdesk exception");
			}
		}catch(Exception e) {
			e.printStackTrace();
			StringBuffer buf = new StringBuffer();
			String msg = "You are trying to access the restricted helpdesk";
			try {
				buf.append("<html>");
				buf.append("<script type=\"text/javascript\" src=\"/scripts/IncludeSDPScripts.js?6\"></script>");
				buf.append("<script nonce=\""+sdpNonce+"\">var fromIframe='false';includeSDPScripts('', true, '5500','en');</script>");
				buf.append("<link rel=\"SHORTCUT ICON\" href=\"/favicon.ico?"+buildNum+"\"/>");
				buf.append("<script nonce=\""+sdpNonce+"\">includeSDPStyle('', '/style/style.css', '5500');</script>");
				buf.append("<div>");
				buf.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"85px\">");
				buf.append("<tr><td>&nbsp;</td></tr>");
				buf.append("<tr>");
				buf.append("<td class=\"leftsideimage\">&nbsp;</td>");
				buf.append("<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">"+msg+"</span></td>");
				buf.append("<td class=\"rightsideimage\">&nbsp;</td>");
				buf.append("</tr>");
				buf.append("</table>");
				buf.append("</div>");
				buf.append("</html>");
			}catch(Exception exp) {
				logger.log(Level.INFO,"Exception occured while constructing the error message");
				exp.printStackTrace();
			}
			// If getWriter itself failed, pout is null, nothing is printed and control falls
			// through to the main flow below.
			if(pout != null) {
				pout.println(buf.toString());
				pout.close();
				return;
			}
		}

		try {
			// Only the view request ("get") is redirected. The full URL with its query string is
			// kept in the session under redirectUrl before the redirect.
			if(req.getParameter("module").equals("get")){
				if(ServiceDeskUtil.getInstance().getUserId() == null){
					if(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"))){
						String urlToRedirect = req.getRequestURL().append("?").append(req.getQueryString()).toString();
						req.getSession().setAttribute("redirectUrl", urlToRedirect);
						res.sendRedirect("/servlet/ApprovalAuthServlet");
						return;
					}
				}
			}
		}catch(Exception ex){
			// A failure while redirecting is only logged, and processing continues into the
			// approval flow.
			logger.log(Level.INFO, "Exception occurs while redirecting non login approval url to Authenticated servlet ## {0}",ex);
		}

		POUtil putil = new POUtil();
		String notApproveMsg = "";
		String closeTxt = "";
		JSONObject approvalRes = new JSONObject();
		// fromWidget ends up as exactly "yes" or "no". FROM of HOME or allApprovals forces "yes",
		// and "yes" later selects the JSON reply.
		String fromWidget = req.getParameter("fromWidget");
		if(fromWidget == null || !fromWidget.equals("yes")){
				fromWidget = "no";
		}
		if((req.getParameter("FROM") != null && (req.getParameter("FROM").equals("HOME") || req.getParameter("FROM").equals("allApprovals")))){
			fromWidget = "yes";
		}
		try
		{
			// The default notApproveMsg is the generic error text. Some checks overwrite it with a
			// specific message just before throwing, and the catch block prints whatever it holds
			// at that point.
			ResourceBundle bnd 	= ResourcesUtil.getInstance().getResourceBundle(req);
			notApproveMsg = bnd.getString("sdp.purchase.approve.errmsg");
			closeTxt = bnd.getString("sdp.common.close");
			res.setContentType("text/html");
			pout = res.getWriter();
			
			
			String poId = null;
			String approverId = null;
			String partiallyReceived = null;
			String approvalLevel = null;
			Long oboApproverId = null;	
			String fromModule = req.getParameter("FROM");
			String key = req.getParameter("KEY");
			MDHThreadLocal.setUserSkipValidation(true);
			
			// The literal text "null" counts as absent. With approval_id present, the caller is
			// treated as nonLogin, and the order's approver, on-behalf approver, level and
			// partial-receipt flag come from getPOApprovalData.
			if(req.getParameter("approval_id") != null && !"null".equals(req.getParameter("approval_id"))){
				 fromModule = "nonLogin";
				 String approval_id = req.getParameter("approval_id");
				 poId = req.getParameter("id");
				 req.setAttribute("approval_id", approval_id);
				 req.setAttribute("KEY", key);
				 HashMap poApprovalData = getPOApprovalData(Long.valueOf(poId), Long.valueOf(approval_id));
				 approverId = (String)poApprovalData.get("approverId");
				 String oboApprover = (String)poApprovalData.get("oboApprId");
				 // getPOApprovalData stores String.valueOf of the on-behalf column, so an empty
				 // value arrives as the text "null". Only a real id is parsed.
				 if(!oboApprover.equals("null")){
					 oboApproverId = Long.valueOf(oboApprover);
				 }
				 approvalLevel =(String)poApprovalData.get("approvalLevel") ;
				 partiallyReceived = (String)poApprovalData.get("partiallyReceived") ;
				 // Without a key, the logged-in id must match approverId as text (user 42 against
				 // "42"). Otherwise the request is forwarded to AuthError and stops here.
				 if(key == null || "null".equals(key)){
					 Long loggedUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
					 if(loggedUserId == null || !loggedUserId.toString().equals(approverId)){
						 RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
						 rd.forward(req, res);
						 return ;
					 }
					 if(req.getParameter("approval_level_id") != null && !"null".equals(req.getParameter("approval_level_id")) ){
						 Long approval_level_id = Long.valueOf(req.getParameter("approval_level_id"));
						 req.setAttribute("approval_level_id", approval_level_id);
					 }
				 }
			 }
			// When approval_id was absent, poId is still null. Long.valueOf(null) on the next
			// statement then throws NumberFormatException, and the catch shows the generic
			// message.
			req.setAttribute("POID",poId);
			req.setAttribute("approverId",approverId);
			req.setAttribute("approvalLevel",approvalLevel);
			req.setAttribute("oboApprId", oboApproverId);
			req.setAttribute("fromWidget",fromWidget);
			
			DataObject poDataObject = putil.getPODataObject(Long.valueOf(poId));
			boolean isPartial = false;
			if( partiallyReceived != null && partiallyReceived.equals("true")){
				isPartial = true;
			}
			Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
			// With a key, the key must belong to this approval_id row. After that, a missing login
			// fails only when RequiresLogin is set, and a logged-in user fails when they are
			// neither the approver nor the key's owner.
			if(key != null && !"null".equals(key)){
				Long keyUser = getUserFromKey(key);
				if(!isKeyForApproval(key, Long.valueOf(req.getParameter("approval_id")))){
					throw new Exception(notApproveMsg);
				}
				 if(loggedInUserId == null && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"))){
					 notApproveMsg = bnd.getString("sdp.auth.approver.notloggedin");
					 throw new Exception(bnd.getString("sdp.auth.approver.notloggedin"));
				 }else if (loggedInUserId != null && !loggedInUserId.equals(Long.valueOf(approverId)) && !loggedInUserId.equals(keyUser) ){
					 notApproveMsg = bnd.getString("sdp.auth.invalid.approver.loggedin");
					 throw new Exception(bnd.getString("sdp.auth.invalid.approver.loggedin"));
				 }
			}else if (loggedInUserId != null && !loggedInUserId.equals(Long.valueOf(approverId)) && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"))  ){
					 notApproveMsg = bnd.getString("sdp.auth.invalid.approver.loggedin");
					 throw new Exception(bnd.getString("sdp.auth.invalid.approver.loggedin"));
			}
			if(req.getParameter("module").equals("get")){
				
				// validatePOApproval reports problems through an "errorcode" entry. Codes 60007,
				// 60000 and 60002 abort, and 60006 only flags the page. Any other code is passed
				// to the page together with its status, and the preview still renders.
				HashMap<String, Object> validationResult = putil.validatePOApproval(Long.valueOf(approvalLevel), Long.valueOf(poId), Long.valueOf(approverId), oboApproverId);
				Integer errorCode = (Integer)validationResult.get("errorcode");
				if(errorCode != null){
					if(errorCode == 60007){
						logger.log(Level.INFO,"PO Owner as Approver has disabled in Purchase Default Values.");
						throw new Exception(bnd.getString("sdp.purchase.cannot.approve.errormessage"));
					}
					else if(errorCode == 60000 || errorCode == 60002 ){
						// Of the aborting codes, only this branch sets notApproveMsg. Code 60007
						// therefore throws the cannot-approve text, but the page still shows the
						// generic error message.
						logger.log(Level.INFO,"Might be approver is approving PO by old Link");
						notApproveMsg = bnd.getString("ae.purchase.approval.oldLinkMessage");
						throw new Exception(bnd.getString("ae.purchase.approval.oldLinkMessage"));
					}
					else if(errorCode == 60006){
						req.setAttribute("APPROVER_EXCEEDS_LIMIT", "true");
					}
					else{
						req.setAttribute("errorcode", errorCode);
						req.setAttribute("approvalstatus", validationResult.get("status"));
					}
				}
				// The owner's address comes first, followed by the approvers' addresses joined by
				// commas. With owner O and approvers [A, B], the result is "O,A,B". A blank owner
				// address leaves just "A,B".
				Row poRow = poDataObject.getFirstRow("PurchaseOrder");
				String ownerMailId = null;
				Object owner = poRow.get("OWNERID");
				if(owner != null){
					ownerMailId = putil.getUserMailID(owner.toString());
				}
				ArrayList mailIds = putil.getPOApproverMailIDs(Long.valueOf(poId), Long.valueOf(approvalLevel));
				if(mailIds.size() > 0){
					String notifyto = null;
					int size = mailIds.size();
					for(int i=0; i<size; i++){
						if(notifyto == null){
							notifyto = mailIds.get(i).toString();
						}else{
							notifyto = notifyto+ ","+mailIds.get(i).toString();
						}
					}
					if(notifyto != null){
						if(ownerMailId == null || ownerMailId.trim().equals("")){
							ownerMailId = notifyto;
						}else{
							ownerMailId = ownerMailId+","+notifyto;
						}
					}
				}
				if(ownerMailId != null){
					req.setAttribute("PO_OWNER_MAILIDS",ownerMailId);
				}
				String shippingAddress	= (String)poRow.get("SHIPTO");
				String billingAddress	= (String)poRow.get("BILLTO");
				req.setAttribute("shippingAddress",shippingAddress);
				req.setAttribute("billingAddress",billingAddress);
				req.setAttribute("pageFrom","mailView");
				req.setAttribute("mode","view");
				req.setAttribute("currency",ServiceDeskUtil.getInstance().getDefaultCurrency());
				// The PO details are loaded in view mode, keyed to this approver's id.
				putil.setPODetails(req, poId, null, "view", Long.valueOf(approverId));
				putil.setAdditionalFields(req, "view");
												
				// Each organization contact field passes through checkEmptyValue. The address is
				// built by getOrgAddress using "##" as its separator.
				Long orgID = ServiceDeskUtil.getInstance().getAvailableOrganization();
				Hashtable org = ServiceDeskUtil.getInstance().getOrganizationDetails(orgID);
				req.setAttribute("ORG_NAME",putil.checkEmptyValue(org.get("NAME")));
				req.setAttribute("ORG_ADDRESS",putil.checkEmptyValue(putil.getOrgAddress(org, "##")));
				req.setAttribute("EMAILID",putil.checkEmptyValue(org.get("EMAILID")));

				req.setAttribute("LOCATION",putil.checkEmptyValue(org.get("CITY")));
				req.setAttribute("LANDLINE",putil.checkEmptyValue(org.get("LANDLINE")));
				req.setAttribute("MOBILE",putil.checkEmptyValue(org.get("MOBILE")));
				req.setAttribute("FAX",putil.checkEmptyValue(org.get("FAX")));
				req.setAttribute("WEB_URL",putil.checkEmptyValue(org.get("WEB_URL")));
				req.setAttribute("showDashBoardAndMenu", "true");
				req.setAttribute("mailRecepientId",approverId);
				Long poStatusID =(Long) poRow.get("STATUSID");
				String poStatusName = putil.getStatusName(poStatusID);
				if(fromModule != null){
					req.setAttribute("FROM",fromModule);
				}
				req.setAttribute("APPROVEDBY",putil.getRequesterName(Long.valueOf(approverId)));
				// The approved and rejected mail subjects are built only while the status name is
				// "Pending Approval". Element [0] of each notification content array has $Link
				// replaced by a view URL made from the request scheme and the configured web URL.
				// The dollar sign is escaped because replaceAll takes a regex.
				if ("Pending Approval".equals(poStatusName)) {
					String protocol = req.getScheme();
					String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
					String mailSubjectApproved = NotificationFactory.getInstance().getNotificationContent("POApprovedNotification", putil.getPurchaseOrderDetails(new Long(poId)))[0].replaceAll("\\$Link", protocol+"://"+webUrl+"/PurchaseOrder.do?module=view&poID="+poId);
					String mailSubjectRejected = NotificationFactory.getInstance().getNotificationContent("PORejectedNotification", putil.getPurchaseOrderDetails(new Long(poId)))[0].replaceAll("\\$Link", protocol+"://"+webUrl+"/PurchaseOrder.do?module=view&poID="+poId);
																		
					req.setAttribute("mailSubjectApproved", mailSubjectApproved);
					req.setAttribute("mailSubjectRejected", mailSubjectRejected);
					boolean isPendingApproval = true;
					req.setAttribute("isPendingApproval", isPendingApproval);
				}
				// Forwarding finishes the view branch. The pout.close() after the if/else still
				// runs once the JSP returns.
				RequestDispatcher rd= req.getRequestDispatcher("/purchase/POPrintPreview.jsp");
				rd.forward(req,res);
			}
			else{
				// An approval id is looked up only for on-behalf approvals; otherwise
				// updatePOStatus receives null.
				Long approvalId = null;
				if(oboApproverId != null){
					approvalId = POUtil.getInstance().getApprovalId(Long.valueOf(poId), Long.valueOf(approverId), oboApproverId);
				}
				// The key path checks login earlier, but requests without a key reach this branch
				// unchecked, so the RequiresLogin test is applied here.
				if(loggedInUserId == null && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"))){
					notApproveMsg = bnd.getString("sdp.auth.approver.notloggedin");
					throw new Exception(bnd.getString("sdp.auth.approver.notloggedin"));
				}
				String currentStatusName = putil.getPurchaseOrderStatus(Long.valueOf(poId));
				Boolean isMandatecomment = putil.isPurchaseApprovalCommentMandatory();
				String comments = req.getParameter("description");
				// A canceled order is not updated, but a reply is still sent carrying the canceled
				// notice.
				if(!"Canceled".equals(currentStatusName)) {
					// Any approval_status other than "reject" (after trimming) is handled as an
					// approval. A rejection always needs a non-blank description. An approval
					// needs one only when the comment-mandatory setting is on, and it also needs
					// canApprovePO to pass.
					if("reject".equals(req.getParameter("approval_status").trim())) {
						if(comments.trim().length()==0) {
							throw new Exception(bnd.getString("sdp.purchase.cannot.approve.errormessage"));
						}
						putil.updatePOStatus(Long.valueOf(poId), "Rejected",req, Long.valueOf(approverId),true,Long.valueOf(approvalLevel),approvalId);
					}
					else {
						if(isMandatecomment && comments.trim().length()==0) {
							throw new Exception(bnd.getString("sdp.purchase.cannot.approve.errormessage"));
						}
						if(putil.canApprovePO(poId,Long.valueOf(approverId))) {
							putil.updatePOStatus(Long.valueOf(poId), "Approved",req, Long.valueOf(approverId),true,Long.valueOf(approvalLevel),approvalId);
						}
						else{
	                                                logger.log(Level.SEVERE, "Cannot approve the PO , Owner has not enough permission to approve the PO, check the http://localhost:8080/AssetDefaultConfigDef.do page");
							throw new Exception(bnd.getString("sdp.purchase.cannot.approve.errormessage"));
						}
					}
				}
				// The JSON body holds either successmessage or failuremessage and is sent with an
				// attachment disposition named poresponse.json.
				if(fromWidget.equals("yes")){
					PrintWriter poutAsJson = res.getWriter();
					res.setContentType("application/json");
                    res.setHeader("Content-disposition","attachment;filename=poresponse.json");
					String msg = "";
					if(!"Canceled".equals(currentStatusName)) {
						msg = bnd.getString("ae.purchase.approval.nonLogin.thankingmessage");
						approvalRes.put("successmessage",msg);
					}
					else {
						msg = bnd.getString("sdp.purchase.status.canceled.information");
						approvalRes.put("failuremessage",msg);
					}
					
					poutAsJson.print(approvalRes);
					poutAsJson.close();
				}
				else{
					// The HTML reply uses the same layout as the error pages, with either the
					// thank-you text or the canceled notice in the centre cell.
					StringBuffer buf = new StringBuffer();
					buf.append("<html>");
					buf.append("<script type=\"text/javascript\" src=\"/scripts/IncludeSDPScripts.js?6\"></script>");
					buf.append("<script nonce=\""+sdpNonce+"\">var fromIframe='false';includeSDPScripts('', true, '5500','en');</script>");
					buf.append("<link rel=\"SHORTCUT ICON\" href=\"/favicon.ico?"+buildNum+"\"/>");
					buf.append("<script nonce=\""+sdpNonce+"\">var isMSP='false';includeSDPStyle('', '/style/style.css', '5500');</script>");
					buf.append("<div>");
					buf.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"85px\">");
					buf.append("<tr><td>&nbsp;</td></tr>");
					buf.append("<tr>");
					buf.append("<td class=\"leftsideimage\">&nbsp;</td>");
					if(!"Canceled".equals(currentStatusName)) {
						buf.append("<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">"+bnd.getString("ae.purchase.approval.nonLogin.thankingmessage")+"</span></td>");
					}
					else {
						buf.append("<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">"+bnd.getString("sdp.purchase.status.canceled.information")+"</span></td>");
					}
					buf.append("<td class=\"rightsideimage\">&nbsp;</td>");
					buf.append("</tr>");
					buf.append("</table>");
					buf.append("</div>");
					buf.append("</html>");
					pout.println(buf.toString());
				}
			}	
			// A single close covers both the forward branch and the decision branch.
			pout.close();
		}
		catch (Exception e)
		{
			// The exception's own message is never shown; only notApproveMsg reaches the page. If
			// the bundle failed to load, notApproveMsg is still "" and pout may be null, so
			// nothing is written.
			e.printStackTrace();
			StringBuffer buf = new StringBuffer();
			try{
				buf.append("<html>");
				buf.append("<script type=\"text/javascript\" src=\"/scripts/IncludeSDPScripts.js?6\"></script>");
				buf.append("<script nonce=\""+sdpNonce+"\">var fromIframe='false';includeSDPScripts('', true, '5500','en');</script>");
				buf.append("<link rel=\"SHORTCUT ICON\" href=\"/favicon.ico?"+buildNum+"\"/>");
				buf.append("<script nonce=\""+sdpNonce+"\">includeSDPStyle('', '/style/style.css', '5500');</script>");
				buf.append("<div>");
				buf.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"85px\">");
				buf.append("<tr><td>&nbsp;</td></tr>");
				buf.append("<tr>");
				buf.append("<td class=\"leftsideimage\">&nbsp;</td>");
				buf.append("<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">"+notApproveMsg+"</span></td>");
				buf.append("<td class=\"rightsideimage\">&nbsp;</td>");
				buf.append("</tr>");
				buf.append("</table>");
				buf.append("</div>");
				buf.append("</html>");
			} catch(Exception exp) {
				exp.printStackTrace();
			}
			if(pout != null) {
				pout.println(buf.toString());
				pout.close();
			}
		}
	}
	/**
	 * Splits a query string on "&" and then "=" into an insertion-ordered map, so "a=1&b=2" gives
	 * {a=1, b=2}. A pair without "=" throws ArrayIndexOutOfBoundsException, and a value containing
	 * "=" is cut at its second "=".
	 */
	private Map getParameters(String url) throws Exception {
		Map parameters = new LinkedHashMap ();
		String[] params = url.split("&");
		for(String param : params) {
				String[] temp = param.split("=");
				parameters.put(temp[0], temp[1]);
		}
		return parameters;
	}
	
	/**
	 * Returns string values taken from one approval info DataObject. The approval row that matches
	 * approvalId supplies approverId, oboApprId and the level id. That level id selects the
	 * ApprovalLevel row whose number becomes approvalLevel. Any PurchaseOrderItem that has a
	 * PurchaseLot makes partiallyReceived "true". If no approval row matches, approverId and
	 * approvalLevel stay null and oboApprId is not set at all.
	 */
	private HashMap getPOApprovalData(Long poId, Long approvalId) throws Exception
	{
		HashMap<String,String> hm = new HashMap();
		DataObject poData = new POUtil().getPOApprovalInfo(poId);
		
		Long levelInfoId = null;
		String approverId = null;
		String approvalLevel = null;
		String partiallyReceived = "false";
		Criteria cri = null;
		if(poData.containsTable("ApprovalDetails"))
		{
			cri = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL);
			Row approvalRow = poData.getRow("ApprovalDetails",cri);
			if(approvalRow != null)
			{
				approverId = ((Long)approvalRow.get("APPROVERID")).toString();
				hm.put("oboApprId", String.valueOf(approvalRow.get("OBO_APPROVERID")));
				// This level id links the approval row to its ApprovalLevel row below. It stays
				// null when no approval row matched.
				levelInfoId = (Long)approvalRow.get("approval_level_id");
			}
		}
		if(poData.containsTable("ApprovalLevel"))
		{
			cri = new Criteria(Column.getColumn("ApprovalLevel","id"), levelInfoId, QueryConstants.EQUAL);
			Row levelRow = poData.getRow("ApprovalLevel",cri);
			if(levelRow != null)
			{
				// The level is stored as an Integer and returned as text; doGet parses it back
				// with Long.valueOf.
				approvalLevel = Integer.toString((Integer)levelRow.get("level"));
			}
		}
		if(poData.containsTable("PurchaseOrderItem"))
        	{
	            Iterator rows = poData.getRows("PurchaseOrderItem");
	            while(rows.hasNext())
	            {
	                Row row = (Row) rows.next();
                cri = new Criteria(Column.getColumn("PurchaseLot","PURCHASEORDERITEMID"),row.get("PURCHASEORDERITEMID"),QueryConstants.EQUAL);
                // The lookup uses the current item's PURCHASEORDERITEMID. A single match is
                // enough, and the flag is never reset to "false".
                Row purLot = poData.getRow("PurchaseLot",cri);
                if(purLot != null)
                {
                	partiallyReceived = "true";
		}
		}
		}
		hm.put("approverId", approverId);
		hm.put("approvalLevel", approvalLevel);
        hm.put("partiallyReceived",partiallyReceived);
		return hm;
	}
    
	/**
	 * Reads only the key column and returns APPROVERID from the first ApprovalDetails row whose
	 * APPROVAL_KEY equals approvalKey. doGet compares that id with the logged-in user.
	 */
	private Long getUserFromKey(String approvalKey) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
                sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
                sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
		sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		return (Long)dObj.getFirstRow("ApprovalDetails").get("APPROVERID");		
	}

	/**
	 * Both criteria are ANDed, so the key must sit on the very row named by approvalId. The result
	 * is judged by whether the returned DataObject contains the ApprovalDetails table.
	 */
	private boolean isKeyForApproval(String approvalKey, Long approvalId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
		Criteria keyCri = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, QueryConstants.EQUAL);
		sql.setCriteria(keyCri.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL)));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		return dObj.containsTable("ApprovalDetails");
	}
}
