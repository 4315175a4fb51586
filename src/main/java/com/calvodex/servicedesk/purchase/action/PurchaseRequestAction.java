/*
 * Handles the purchase-request web operations, choosing one by the task parameter. The single
 * execute method first checks the remote-server and license conditions against the request and its
 * PurchaseRequestForm. Each branch then either writes a JSON, plain-text or XML body straight to
 * the response and returns null, or sets request attributes and returns a named forward to a view.
 * Reads go through PurchaseRequestRepository and writes through PurchaseRequestFactory, both
 * created fresh inside the branch that needs them. Private helpers unpack the numbered itemName_i
 * parameters sent by create_product into maps keyed by item name, and one shared catch turns any
 * exception into a 500 JSON body.
 */
package com.calvodex.servicedesk.purchase.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;
import com.calvodex.servicedesk.purchase.dto.PRDataTransferObject;
import com.calvodex.servicedesk.purchase.form.PurchaseRequestForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state: the logger is the only field, and every branch builds its own
 * repository and factory objects.
 */
public final class PurchaseRequestAction {

  
	/**
	 * Only the updatePR branch writes to this logger.
	 */
	private Logger logger = Logger.getLogger(PurchaseRequestAction.class.getName());  

    /**
     * Returns null when a branch has already written the response body, and a forward when a view
     * must render. Branches that end without a return fall through to the final
     * findForward(operation), and so do exceptions caught by the shared catch.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Set before any check, so the tab label is present even when the call ends in AuthError.
        req.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.purchase"));
        // On a remote server every task is refused before the task parameter is even read.
        if(CommonAssetUtil.getInstance().isRemoteServer()) {
              return mapping.findForward("AuthError");
        }
        // Selects the branch below, and is reused as the forward name for branches that do not
        // return themselves.
        String operation = req.getParameter("task");
        PurchaseRequestForm formObj = (PurchaseRequestForm) form;
        // Under an MSP license the form must pass the POUtil validation for this request before
        // any task runs; a failure returns AuthError.
        if(ServiceDeskUtil.isMSPLicense() && !POUtil.getInstance().validatePurchaseRequestFormObjForMSP(req, formObj)){
        	return mapping.findForward("AuthError");
        }
       
        // Covers every branch, so an exception that a branch does not catch itself reaches the
        // catch at the end and produces the 500 body.
        try {
            if ("addPR".equals(operation)) {
                // input_data must be JSON text; if it is missing or malformed, the constructor
                // throws and the shared catch reports it.
                JSONObject inputJson = new JSONObject(req.getParameter("input_data"));
                PRDataTransferObject dto = new PurchaseRequestFactory().addPurchaseRequest(inputJson);
                res.setCharacterEncoding("UTF-8");
                res.setContentType("text/plain");
                PrintWriter out = res.getWriter();
                // Only status 200 returns the new request id. Any other code echoes the code and
                // the message; JSONObject.quote escapes quotes and newlines in the message, and
                // String.valueOf turns a null message into the text null.
                if(dto.statusCode==200) {
                    out.print("{\"status\":\"200\", \"request_id\" : \""+dto.getRequestId()+"\"}");
                }
                else{
                    out.print("{\"status\" : \""+dto.statusCode+"\", \"errorMessage\" : "+JSONObject.quote(String.valueOf(dto.message))+"}");
                }
                out.close();
                // Null tells the framework the response is complete and no view should render.
                return null;
            } else if ("newPR".equals(operation)) {
                // A new PR starts with site -1, the same default editPR uses when the stored PR
                // has no site.
                req.setAttribute("siteId", -1l);
                POUtil.getInstance().setApprovers(req);
                // The active vendors are exposed to the view as vendorObj.
                HashMap vendorHash = VendorUtil.getInstance().getActiveVendors(null);
                req.setAttribute("vendorObj", vendorHash);
                // The path from the Service Request page depends on the ServiceCatalog module, not
                // on isPurchaseRequestEnabled.
                if("true".equals(req.getParameter("fromRequestPage"))){//For SR-PR --->user creating PR from Service Request page.
                    if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                        // woID is parsed with Long.valueOf, so a missing or non-numeric id throws.
                        // When the SR cannot be linked, only an operation_failed message is set,
                        // and the newPRForSR view is still shown.
                        if(!(new PurchaseRequestRepository().canAssociateSRToPR(new Long[]{Long.valueOf(req.getParameter("woID"))}))){
                            req.setAttribute("operation_failed", new SDResourceBundle(req).getString("sdp.purchase.requests.cannot.createpr.to.sr"));
                        }
                        return mapping.findForward("newPRForSR");
                    }
                    else{
                        return mapping.findForward("AuthError");
                    }
                }
                else if(!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()){
                   return mapping.findForward("AuthError");             
                }
                else{
                    // The forward name is the task itself, newPR.
                    return mapping.findForward(operation);
                }
            }
            else if("showAssociatedSRPRs".equals(operation)){
                // Forwarded with no module or permission check.
                return mapping.findForward(operation);
            }
            else if("showUnAssociatedPRs".equals(operation)){
                if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                    return mapping.findForward(operation);
                }
            			else {
                	return mapping.findForward("AuthError");
                }
            }
            else if("showUnassociatedSRs".equals(operation)){
                // Besides the ServiceCatalog build and module checks, this view needs the
                // ViewRequests permission.
                if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ViewRequests")){
                    return mapping.findForward(operation);
                }
            			else {
                	return mapping.findForward("AuthError");
                }
            }
            else if("prsettings".equals(operation)) {
                return mapping.findForward(operation);
            }
            else if ("editPR".equals(operation)) {
                // The edit page needs four things: whether a PO exists, whether items were
                // received, the PR status, and the PR details.
                Long requestId = formObj.getRequestId();
                PurchaseRequestRepository repository = new PurchaseRequestRepository();
                JSONObject jsonObj = null;
                // When a PO was already raised from this PR, an info message and the isPOCreated
                // flag are set. isItemReceived is then set from the received state of that PO, and
                // any positive state counts as received.
                if(repository.isPOAlreadyCreated(requestId)){
                    ServiceDeskUtil.addInfoMessage(req, new SDResourceBundle(req).getString("sdp.purchase.request.po.already.created.edit.pr"));
                    req.setAttribute("isPOCreated", Boolean.TRUE);
                    Long poId = new PurchaseRepository().getPurchaseOrderId(requestId);
                    int itemReceivedStatus = new POUtil().getPOReceivedState(poId);
                    if(itemReceivedStatus > 0){
                        req.setAttribute("isItemReceived", Boolean.TRUE);
                    }
                    else{
                        req.setAttribute("isItemReceived", Boolean.FALSE);
                    }
                }
                else{
                    req.setAttribute("isPOCreated", Boolean.FALSE);
                }
                String statusName = repository.getPurchaseRequestStatus(requestId);
                // A Closed or Canceled PR cannot be edited. The request gets a failure message and
                // the response is sent as a 404 error, so null is returned and nothing else is
                // written.
                if("Closed".equals(statusName) || "Canceled".equals(statusName)){
                    String errormessage = new SDResourceBundle(req).getString("sdp.purchase.request.pr.closed.or.canceled.warn");
                    ServiceDeskUtil.addFailureMessage(req,errormessage,false);                       
                    res.sendError(HttpServletResponse.SC_NOT_FOUND, errormessage);
                    return null;
                }
                // A second repository instance of the same class; the one created above could
                // serve equally.
                PurchaseRequestRepository requestRepository = new PurchaseRequestRepository();               
                try{
                	jsonObj = requestRepository.getPurchaseRequestDetails(requestId);
                }
        			catch(ValidationException e){
    					return mapping.findForward("AuthError");
    				}       
                // An empty purchaserequests object means no such PR, so norequestfound is shown. A
                // response without the key makes get throw, and the shared catch handles it.
                if (((JSONObject) jsonObj.get("purchaserequests")).length() > 0) {
                    //For SR-PR
                    if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                        // The linked SR ids are added to the JSON only when at least one exists,
                        // so the view must treat a missing associatedSRsForPR as none.
                        Long[] associatedSRsForPR = requestRepository.getAssociatedServiceRequests(requestId);
                        if (associatedSRsForPR.length > 0) {
                            jsonObj.put("associatedSRsForPR", associatedSRsForPR);
                        }
                    }
                    
                    req.setAttribute("jsonObject", jsonObj);
                    Long siteId = -1l;
                    POUtil.getInstance().setApprovers(req);                    
                    JSONObject purchaseDetails = (JSONObject) jsonObj.get("purchaserequests");
                    // The site id replaces -1 only when site is present, is not JSON null and is
                    // not an empty string. For example, site "" keeps -1, while site {"id":12L}
                    // gives 12. The cast requires the id to be stored as a Long.
                    if (purchaseDetails.has("site") && purchaseDetails.get("site") != JSONObject.NULL && !purchaseDetails.get("site").equals("")) {
                        siteId = (Long) (((JSONObject) purchaseDetails.get("site")).get("id"));
                    }
                    req.setAttribute("siteId", siteId);
                  	if (ServiceDeskUtil.isMSPLicense()){
                      	// The MSP account is resolved from the site id stored for the PR, read by
                      	// a separate query, not from siteId above.
                      	Long siteId1 = new PurchaseRequestRepository().getPurchaseRequestSiteId(requestId);
                      	req.setAttribute("account", MSPFactory.getAccountUtil().getAccountForSite(siteId1));
                  	}
                } else {
                    return mapping.findForward("norequestfound");
                }        
            } 
            else if ("getSimilarPurchaseRequest".equals(operation)) {
                // This branch finds PRs that share a product or a vendor. Without a requestId the
                // no-argument repository lookups are used; with one, the PR's own products and
                // vendor id are queried with the flag set to true.
                String prId = req.getParameter("requestId");
                JSONObject similarRequest = new JSONObject();
                PurchaseRequestRepository repository = new PurchaseRequestRepository();
                JSONObject sameProduct = null , sameVendor = null;
                if(prId == null){
                    sameProduct = repository.getRequestsRaisedForItems();
                    sameVendor = repository.getRequestsRaisedForVendor();
                }
                else{
                    // A non-numeric requestId throws NumberFormatException, which the shared catch
                    // reports.
                    Long requestId = Long.parseLong(prId);
                    sameProduct = repository.getRequestsRaisedForItems(repository.getProductsForPR(requestId), true);
                    sameVendor = repository.getRequestsRaisedForVendor(repository.getPurchaseRequestVendorId(requestId), true);
                }
                // Both lists must be non-empty; if either is empty the result is norequestfound.
                if (sameVendor.length() == 0 || sameProduct.length() == 0) {
                    return mapping.findForward("norequestfound");
                }
                similarRequest.put("requestForSameVendor",sameVendor);
                similarRequest.put("requestForSameProduct",sameProduct);
                // The result goes out as a JSON attachment. This branch has no return, so after
                // the body is written control reaches the final forward for this task.
                res.setContentType("application/json");
                res.setHeader("Content-disposition", "attachment; filename=response.json");
                res.setCharacterEncoding("UTF-8");
                PrintWriter out =  res.getWriter();
                out.print(similarRequest.toString());                
                out.close();
            }
            else if ("showList".equals(operation)) {
                // The list is queried only when input_data carries list_info. Otherwise jsonObj
                // stays null and the failure body with status_code 10001 is written instead.
                JSONObject inputJson = new JSONObject(req.getParameter("input_data"));
                JSONObject jsonObj = null;
                if (inputJson.has("list_info")) {
    							try{
    								jsonObj = new PurchaseRequestRepository().getPurchaseRequestList(inputJson);
    							}
    							catch(ValidationException e){
    								// A ValidationException from the list query becomes AuthError,
    								// not the failure JSON.
    								return mapping.findForward("AuthError");
    							}
                }
                res.setCharacterEncoding("UTF-8");
                res.setContentType("application/json");
                res.setHeader("Content-disposition", "attachment; filename=response.json");
                PrintWriter out = res.getWriter();
                if (jsonObj != null) {
                    JSONObject responseObj = new JSONObject();
                    responseObj.put("status", "success");
                    responseObj.put("status_code", "200");
                    // The success status is attached to the list result itself under
                    // response_status.
                    jsonObj.put("response_status", responseObj);
                    out.print(jsonObj);
                } else {
                    // The resource text is placed inside the JSON string as is.
                    out.print("{ \"response_status\" : { \"status\" : \"failure\", \"status_code\" : \"10001\", \"messages\" : [{\"message\" : \""+new SDResourceBundle(req).getString("sdp.requests.viewrequest.noconversations")+"\"}] } }");
                }
                out.close();
                return null;
            }
            else if ("similarrequest".equals(operation) ) {                       
                res.setCharacterEncoding("UTF-8");
                res.setContentType("text/plain");
                PrintWriter out = res.getWriter();
                // Writes the similar-request data as text and then, having no return, reaches the
                // final forward.
                out.print(new PurchaseRequestRepository().getSimilarRequests().toString());
            }
            else if ("printView".equals(operation) || "viewPR".equals(operation)) {
                JSONObject jsonObj = null;
					 try{
						// printView and viewPR share one details lookup with all three flags set
						// to true. The PR is then recorded as a recent item; this happens only
						// when the lookup did not throw.
						jsonObj = new PurchaseRequestRepository().getPurchaseRequestDetails(formObj.getRequestId(), true, true, true);	
						new PurchaseRequestFactory().updateRecentItem(formObj.getRequestId());
					}
							catch(ValidationException e){
								// A ValidationException from either call becomes AuthError.
								return mapping.findForward("AuthError");
							}
				   // Whether the user may delete attachments
                Boolean candeleteAttach = ServiceDeskUtil.getInstance().isUserContainsRole("CreatePR")
                        || ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR");
                // Either of the two roles named above is enough.
                jsonObj.put("candeleteAttach", candeleteAttach);
                JSONObject purchaseDetails = (JSONObject) jsonObj.get("purchaserequests");
                String isSimilarRequest = req.getParameter("issimilarrequest");
                // A null or empty purchaserequests object leads to norequestfound.
                if (purchaseDetails != null && purchaseDetails.length() > 0) {
                    // The print view only sets isprintview to true. The normal view also adds the
                    // current user's id, wrapped in a loggedUserId object.
                    if ("printView".equals(operation)) {
                        jsonObj.put("isprintview", Boolean.TRUE);
                    } else {
                        jsonObj.put("isprintview", Boolean.FALSE);
                        JSONObject loggedInUser = new JSONObject();
                        loggedInUser.put("id", ServiceDeskUtil.getInstance().getUserId());
                        jsonObj.put("loggedUserId", loggedInUser);
                    }
                    // The similar-request banner is considered only on viewPR, and only for users
                    // with the CreatePurchaseOrder role.
                    if ("viewPR".equals(operation) && ServiceDeskUtil.getInstance().isUserContainsRole("CreatePurchaseOrder")) {
                        // When issimilarrequest is true (Boolean.valueOf ignores case), the banner
                        // is shown without any query. Otherwise it needs a request_status of Open
                        // or Approved and a positive hasSimilarRequests check; for example, a
                        // Closed PR never shows it.
                        if (isSimilarRequest != null && Boolean.valueOf(isSimilarRequest)) {
                            ServiceDeskUtil.addInfoMessage(req,new SDResourceBundle(req).getString("sdp.purchase.request.similar.found.url", new Long[]{formObj.getRequestId()}));
                            req.setAttribute("showSimilarPR", true);
                        } else if(purchaseDetails.has("request_status")){
                            JSONObject requestStatus = (JSONObject)purchaseDetails.get("request_status");
                            if (("Open".equals(requestStatus.get("name")) || "Approved".equals(requestStatus.get("name")))
                                    && new PurchaseRequestRepository().hasSimilarRequests(formObj.getRequestId())) {
                                ServiceDeskUtil.addInfoMessage(req,new SDResourceBundle(req).getString("sdp.purchase.request.similar.found.url", new Long[]{formObj.getRequestId()}));
                                req.setAttribute("showSimilarPR", true);
                            }
                        }
                    }
                    req.setAttribute("jsonObject", jsonObj);
                  	// Under MSP, the account for the PR's stored site is added for the view.
                  	if (ServiceDeskUtil.isMSPLicense()){
                      	Long siteId = new PurchaseRequestRepository().getPurchaseRequestSiteId(formObj.getRequestId());
                      	req.setAttribute("account", MSPFactory.getAccountUtil().getAccountForSite(siteId));
                      }
                  	// Both printView and viewPR end at one of these two forward names: viewPR for
                  	// a section load, otherwise reloadViewPR. The name is chosen here and used by
                  	// the final findForward.
                  	if(formObj.isSectionLoad()){
                        operation = "viewPR";
                    } else {
                        operation = "reloadViewPR";
                    }
                } else {
                    return mapping.findForward("norequestfound");
                }
            }
            else if ("disableNotificationForTech".equals(operation)) {
                // The three notification-setting tasks accept only POST; any other method gets
                // AuthError before anything is written.
                if(!"POST".equals(req.getMethod())){
                    return mapping.findForward("AuthError");
                }
                res.setCharacterEncoding("UTF-8");
                res.setContentType("application/json");
                res.setHeader("Content-disposition", "attachment; filename=response.json");
                // The form's technician ids are passed to the factory, and sendResponse formats
                // its status.
                DataTransferObject dto = new PurchaseRequestFactory().disablePRNotificationForTechnicians(formObj.getTechnicianIds());
                PrintWriter out = res.getWriter();
                sendResponse(out, dto);
                out.close();
                return null;
            }
            else if ("updatePRCreationNotification".equals(operation)) {
                if(!"POST".equals(req.getMethod())){
                    return mapping.findForward("AuthError");
                }
                res.setCharacterEncoding("UTF-8");
                res.setContentType("application/json");
                res.setHeader("Content-disposition", "attachment; filename=response.json");
                // The form's single boolean switches PR-creation notifications on or off.
                DataTransferObject dto =  new PurchaseRequestFactory().enablePRCreationNotification(formObj.isPRCreationNotificationEnabled());           
                PrintWriter out = res.getWriter();
                sendResponse(out, dto);
                out.close();
                return null;
            }
            else if ("enableNotificationForTech".equals(operation)) {
                if(!"POST".equals(req.getMethod())){
                    return mapping.findForward("AuthError");
                }
                res.setCharacterEncoding("UTF-8");
                res.setContentType("application/json");
                res.setHeader("Content-disposition", "attachment; filename=response.json");
                DataTransferObject dto =  new PurchaseRequestFactory().enablePRNotificationForTechnicians(formObj.getTechnicianIds());            
                PrintWriter out = res.getWriter();
                sendResponse(out, dto);
                out.close();
                return null;
            } //For SR-PR
            else if ("detachSRsFromPR".equals(operation)) {
                // Unlinking SRs from a PR needs the ServiceCatalog module, and the factory's
                // message is written as plain text.
                if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") ){
                    res.setCharacterEncoding("UTF-8");
                    res.setContentType("text/plain");
                    DataTransferObject dto = new PurchaseRequestFactory().dissociateSRsFromPR(formObj.getRequestId(), formObj.getServiceRequestIds());
                    PrintWriter out = res.getWriter();
                    out.print(dto.message);
                    out.close();
                    return null;
                }
                else{
                    return mapping.findForward("AuthError");
                }
            } else if ("dissociatePRsFromSR".equals(operation)) {
                // Unlike detachSRsFromPR, this direction has no module check here.
                res.setCharacterEncoding("UTF-8");
                res.setContentType("text/plain");
                DataTransferObject dto = new PurchaseRequestFactory().dissociatePurchaseRequestsFromSR(formObj.getServiceRequestId(), formObj.getRequestIds());
                PrintWriter out = res.getWriter();
                out.print(dto.message);
                out.close();
                return null;
            }
            else if ("associateSRsToPR".equals(operation)) {
                // Linking SRs to a PR needs the ServiceCatalog module, and the factory's message
                // is written as plain text.
                if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")  ){
                    res.setCharacterEncoding("UTF-8");
                    res.setContentType("text/plain");
                    DataTransferObject dto = new PurchaseRequestFactory().associateServiceRequestsToPR( formObj.getRequestId(), formObj.getServiceRequestIds());
                    PrintWriter out = res.getWriter();
                    out.print(dto.message);
                    out.close();
                    return null;
                }
                else{
                    return mapping.findForward("AuthError");
                }
            } else if ("associatePRsToSR".equals(operation)) {
                // Unlike associateSRsToPR, this direction has no module check here.
                res.setCharacterEncoding("UTF-8");
                res.setContentType("text/plain");
                DataTransferObject dto = new PurchaseRequestFactory().associatePurchaseRequestsToSR( formObj.getServiceRequestId(), formObj.getRequestIds());
                PrintWriter out = res.getWriter();
                out.print(dto.message);
                out.close();
                return null;
            }
            else if ("addRequestsToPO".equals(operation)) {
                // Adding PRs to a PO happens in three stages: ids the repository returns for this
                // PO are dropped, site access is checked for every id left, and PRs with products
                // lacking a vendor block the whole call.
                res.setCharacterEncoding("UTF-8");
                res.setContentType("text/plain" );
                PrintWriter out = res.getWriter();
                PurchaseRequestRepository requestRepository = new PurchaseRequestRepository();
                
                // Exclude the request ids returned for this PO from the requested list
                if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                    // On service desk builds, the rows returned in WOToPurchaseRequests are
                    // removed from the form's ids. For example, the form sends [4, 7, 9] and a row
                    // has REQUESTID 7, so the form keeps [4, 9].
                    DataObject dObj = requestRepository.getPRIdsNotAssociatedToSR(formObj.getPurchaseOrderId());
                    
                    if(dObj.containsTable("WOToPurchaseRequests")){
                        List<Long> pr_List = new ArrayList<>(Arrays.asList(formObj.getRequestIds()));
                        Iterator it = dObj.getRows("WOToPurchaseRequests");
                        while (it.hasNext()) {
                            // The Long argument makes this remove(Object), which matches by value,
                            // and only the first match is removed when an id appears twice.
                            pr_List.remove((Long) ((Row)it.next()).get("REQUESTID")); 
                        }
                        // The filtered ids are written back to the form, so every later step in
                        // this branch sees the reduced array.
                        formObj.setRequestIds(pr_List.toArray(new Long[0]));
                        // No request ids left to add
                        if(formObj.getRequestIds().length == 0){
                            // When nothing is left, the warning is printed, but execution
                            // continues to the checks below with an empty array.
                            out.print(new SDResourceBundle(req).getString("sdp.purchase.invalid.requestassociation.purchaseorder.message.warn"));
                        }
                    } 
                }
                
                //Site based Validation
                List<Long> pr_List = new ArrayList<>(Arrays.asList(formObj.getRequestIds()));
                // Every remaining PR must be on a site the technician can reach. The first one
                // that is not throws ValidationException, and the shared catch appends the 500
                // body after anything already printed.
                for(int i=0;i<pr_List.size();i++){
                    if(!TechSiteMappingUtil.getInstance().siteTechAccessibility(requestRepository.getPurchaseRequestSiteId(pr_List.get(i)))){
                      SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                      throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.pr.nopermissions"),PRConstants.NO_SITE_PERMISSION);
                    }
                }
                
                // If any PR has products with no vendor, its ids are printed after the warning, as
                // in "[12, 15]", and no PR is added to the PO. Only when there are none does the
                // factory make the association.
                DataObject productsWithoutVendor = requestRepository.getProductsWithoutVendor(formObj.getRequestIds());
                if (productsWithoutVendor.containsTable("PurchaseRequest")) {
                    List ids = new ArrayList<>();
                    Iterator it = productsWithoutVendor.getRows("PurchaseRequest");
                    while (it.hasNext()) {
                        ids.add(((Row) it.next()).get("REQUESTID"));
                    }
                    out.print(new SDResourceBundle(req).getString("sdp.purchase.request.similar.pr.withoutvendor.warn") + ids.toString());
                }
                else{
                    DataTransferObject dto = new PurchaseRequestFactory().associatePurchaseRequestsToPO(formObj.getPurchaseOrderId(), formObj.getRequestIds());
                    out.print(dto.message);
                }
                out.close();
                return null;
            }
            else if ("removeRequestsFromPO".equals(operation)) {
                res.setCharacterEncoding("UTF-8");
                res.setContentType("text/plain" );
                PrintWriter out = res.getWriter();
                // Removal runs only when the purchase-request feature is enabled; otherwise the
                // no-privilege text is written in place of a factory message.
                if(ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()){
                    DataTransferObject dto = new PurchaseRequestFactory().removePurchaseRequestsFromPO(formObj.getPurchaseOrderId(), formObj.getRequestIds());
                    out.print(dto.message);
                }
                else{
                    out.println(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.common.noprivilege"));
                }
                out.close();
                return null;
            }
            else if ("associate_requests".equals(operation)) {
                    return mapping.findForward(operation);
            }
            else if ("associated_purchase_details".equals(operation)) {
            	// workOrderID is parsed before the module check. A missing or non-numeric value
            	// therefore throws and reaches the shared catch even when the module is disabled.
            	req.setAttribute("workorderId",Long.valueOf(req.getParameter("workOrderID")));
            	if(!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            		return mapping.findForward("AuthError");
            	}
            	else {
            		// isarchivedRequest is set only for the exact string true.
            		if("true".equals(req.getParameter("isarchived"))) {
            			req.setAttribute("isarchivedRequest", "true");
            		}
            		return mapping.findForward(operation);
            	}
            }
            else if ("getRequestRaisedForVendor".equals(operation)) {
                res.setCharacterEncoding("UTF-8");
                res.setContentType("application/json");
                res.setHeader("Content-disposition", "attachment; filename=response.json");
                // The vendor lookup uses the false flag, whereas getSimilarPurchaseRequest uses
                // true.
                JSONObject jsonObj = new PurchaseRequestRepository().getRequestsRaisedForVendor(formObj.getVendorId(), false);
                PrintWriter out = res.getWriter();
                out.print(jsonObj.toString());
                out.close();
                return null;
            }
            else if ("getRequestRaisedForItem".equals(operation)) {
                res.setCharacterEncoding("UTF-8");
                res.setContentType("application/json");
                res.setHeader("Content-disposition", "attachment; filename=response.json");
                // The item lookup takes the form's item names and also uses the false flag.
                JSONObject jsonObj = new PurchaseRequestRepository().getRequestsRaisedForItems(formObj.getItemNames(), false);
                PrintWriter out = res.getWriter();
                out.print(jsonObj.toString());
                out.close();
                return null;
            }
                else if("showAssociatedSR".equals(operation)){
                    if(!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                        return mapping.findForward("AuthError");
                    }
                    else {
                        // Forwarded only when the ServiceCatalog module is on.
                        return mapping.findForward(operation);
                    }
                }
            else if ("showHistory".equals(operation)) {
                res.setContentType("application/json");
                res.setHeader("Content-disposition", "attachment; filename=response.json");
                
    			// History is returned only when the technician can reach the PR's site. Otherwise
    			// a ValidationException goes to the shared catch before any history is read.
    			if(!TechSiteMappingUtil.getInstance().siteTechAccessibility(new PurchaseRequestRepository().getPurchaseRequestSiteId(formObj.getRequestId()))){
    	    			      SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    	    			      throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.pr.nopermissions"),PRConstants.NO_SITE_PERMISSION);
    	    			 }
    			
                JSONObject jsonObj = new PurchaseRequestRepository().getPurchaseHistoryDetails(formObj.getRequestId());
                PrintWriter out = res.getWriter();
                out.print(jsonObj.toString());
                out.close();
                return null;
            }
            else if ("deletePR".equals(operation)) {
                res.setCharacterEncoding("UTF-8");
                res.setContentType("text/plain");
                PrintWriter out = res.getWriter();
                DataTransferObject dto = new DataTransferObject();
                try {
                	// Deletion has three steps: the SR links are collected, the PRs are deleted
                	// inside a user transaction, and then one DELETE_PR history event is written
                	// to each linked SR.
                	Map prToSRMap = new HashMap();
                    if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){//for SR-PR
                        // The SR ids are read before the delete, while the links can still be
                        // queried, and are kept per PR id in prToSRMap.
                        for(Long requestId : formObj.getRequestIds()){
                            Long[] serviceRequestIds = new PurchaseRequestRepository().getAssociatedServiceRequests(requestId);
                            prToSRMap.put(requestId, serviceRequestIds);
                        }                        
                    }
                    // The transaction wraps only the factory delete, so the history events below
                    // are written after the commit.
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    dto = new PurchaseRequestFactory().deletePR(formObj.getRequestIds());
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){//for SR-PR
                        for(Long requestId : formObj.getRequestIds()){
                            Long[] serviceRequestIds = (Long[]) prToSRMap.get(requestId);
                            // A PR with no linked SRs must map to an empty array here; it is
                            // always filled on service desk builds, the only case that reads it.
                            for(Long serviceRequestId : serviceRequestIds){
                                WOToPOCommonUtil.getInstance().addEventToWOHistory(serviceRequestId,null,"DELETE_PR","PRID",String.valueOf(requestId),null);
                            }
                        }
                    }
                } catch (Exception e) {
                    // This catch handles every failure in the branch itself. It rolls back and
                    // returns null with an empty body, so the shared 500 JSON is never written for
                    // deletePR.
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete Purchase Request.");
                    e.printStackTrace();
                    return null;
                }
                out.print(dto.message);
                out.close();
                return null;
            } else if ("updatePR".equals(operation)) {
                res.setCharacterEncoding("UTF-8");
                res.setContentType("application/json");
                res.setHeader("Content-disposition", "attachment; filename=response.json");
                JSONObject json = new JSONObject(req.getParameter("input_data"));
                // input_data must contain a purchaserequests object, or get throws and the shared
                // catch reports it.
                JSONObject purchaseRequestJSON = (JSONObject)json.get("purchaserequests");
                // Convert date strings in the purchase request JSON to long values
                logger.log(Level.INFO,"####: Going to update the date string in milliseconds in UPDATE operation :####");  
            		// Date strings are converted in place inside purchaseRequestJSON. That object
            		// is nested in json, so the factory receives the converted values.
            		new DOManager().getLongValueforDateData(purchaseRequestJSON);
                PRDataTransferObject dto = new PurchaseRequestFactory().updatePurchaseRequest(formObj.getRequestId(), json);
                // A missing redirectToNewPOPage parameter gives false.
                boolean redirectToNewPOPage = Boolean.valueOf(req.getParameter("redirectToNewPOPage"));
                PrintWriter out = res.getWriter();
                if(dto.statusCode == 200){
                    JSONObject successJSON = new JSONObject();
                    // createNewPO is set only when a redirect was asked for, the vendor value is
                    // not null, and canCreatePO accepts this single PR id. Otherwise a different
                    // key is put.
                    if(redirectToNewPOPage && (purchaseRequestJSON.get("vendor") != null) && new PurchaseRequestRepository().canCreatePO(new Long[]{formObj.getRequestId()})){
                        successJSON.put("status", 200).put("request_id", dto.getRequestId()).put("createNewPO", "true");
                    }
                    else{
                        successJSON.put("status", 200).put("request_id", dto.getRequestId()).put("createNewP0", "true");
                    }
                    out.print(successJSON);
                }                
                else{
                    JSONObject errorJSON = new JSONObject();
                    // Failures return the factory's status code and message as JSON.
                    errorJSON.put("status", dto.statusCode).put("errorMessage", dto.message);
                    out.print(errorJSON);
                }
                out.close();
                return null;
            }
            else if ("getVendorCurrency".equals(operation)) {
                res.setCharacterEncoding("UTF-8");
                res.setContentType("text/plain");
                // Long.valueOf requires a numeric vendorId. When the vendor has no currency
                // symbol, the default currency is used, and either way the value is HTML-encoded
                // before it is written.
                String symbol = new CurrencyUtil().getVendorCurrencySymbol(Long.valueOf(req.getParameter("vendorId")));
                if(symbol == null){
                    symbol = ServiceDeskUtil.getInstance().getDefaultCurrency();
                }
                PrintWriter out = res.getWriter();
                out.print(XSSEncoder.getInstance().encodeHTML(symbol));
                out.close();
                return null;
            }
            else if ("isSoftwareType".equals(operation)) {
                res.setCharacterEncoding("UTF-8");
                res.setContentType("text/plain");
                Long productTypeId = formObj.getProductTypeId();
                Boolean isSoftwareProductType = Boolean.FALSE;
                // A null or non-positive product type answers false without a query; for example,
                // 0 gives false.
                if(productTypeId != null && productTypeId > 0){
                    isSoftwareProductType = new PurchaseRequestRepository().isSoftwareType(productTypeId);
                }
                PrintWriter out = res.getWriter();
                out.print(isSoftwareProductType);
                out.close();
                return null;
            }
             else if ("check_for_newly_added_products".equals(operation)) {
                // This check runs in two stages. PRs whose products lack a vendor are reported
                // first. Only if there are none are unknown products looked up, and those open the
                // page that creates them, using the categories set here.
                req.setAttribute("purchaseCategoryItr", new POUtil().getAllPurchaseCategoryItr());
                res.setCharacterEncoding("UTF-8");
                res.setContentType("text/plain");
                Long[] requestIds = formObj.getRequestIds();
                PrintWriter out = res.getWriter();
                DataObject productsWithoutVendor = new PurchaseRequestRepository().getProductsWithoutVendor(requestIds);
                if (productsWithoutVendor.containsTable("PurchaseRequest")) {
                    List ids = new ArrayList<>();
                    Iterator it = productsWithoutVendor.getRows("PurchaseRequest");
                    while (it.hasNext()) {
                        ids.add(((Row) it.next()).get("REQUESTID"));
                    }
                    // The ids print as a list such as [3, 8]. This path has no return, so control
                    // leaves the branch chain and reaches the final forward.
                    out.print(ids);
                }
                 else{
                        DataObject unknownProducts = new PurchaseRequestRepository().getUnknownProducts(requestIds);
                        if(unknownProducts.containsTable("requested_items")){
                            // The unknown items go to the page along with the component types and
                            // software manufacturers, each set only when its table is present.
                            req.setAttribute("unknownProducts", unknownProducts.getRows("requested_items"));
                            DataObject productTypes = CommonAssetUtil.getInstance().getAllComponentTypes();
                            if(productTypes.containsTable("ComponentType")){
                                req.setAttribute("productTypes", productTypes.getRows("ComponentType"));
                            }
                            DataObject manufacturerDO =  CommonAssetUtil.getInstance().getSoftwareManufacturerList();
		        if (manufacturerDO.containsTable("SoftwareManufacturer")){
		            req.setAttribute("swmanufacturer", manufacturerDO.getRows("SoftwareManufacturer"));
                          }
                            return mapping.findForward("unknown_product_page");
                       }
                       else{
                           // Plain text for the case where every requested product is already
                           // known.
                           out.print("No unknown products");
                            out.close();
                            return null;
                       }
                 }
            }
            else if ("create_product".equals(operation)) {
                // The six maps all come from the same numbered parameters, run from 0 to noOfInput
                // minus 1, and are keyed by itemName_i, so the factory can match them by item
                // name.
                Map productDetails = getProductAndTypeDetails(req);
                Map softwareDetails = getSoftwareAndManufacturerDetails(req);
                Map modifiedProductDetails = getModifiedProductDetails(req);
                Map requestDetails = getRequestDetails(req);
                Map categoryDetails = getCategoryDetails(req);
                Map serviceDetails = getServiceAndTypeDetails(req);
                DataTransferObject dto = new PurchaseRequestFactory().addProducts(productDetails,softwareDetails,modifiedProductDetails,requestDetails,categoryDetails,serviceDetails);
                res.setContentType("text/xml");
                res.setCharacterEncoding("UTF-8");
                res.setHeader("Content-disposition", "attachment; filename=response.xml");
                PrintWriter out = res.getWriter();
                out.print("<result>");
                // The XML result carries the status code and the HTML-encoded message; a null
                // message becomes the text null.
                out.print("<status>" + dto.statusCode + "</status>");
                out.print("<message>" + XSSEncoder.getInstance().encodeHTML(String.valueOf(dto.message)) + "</message>");
                out.print("</result>");
                out.close();
                return null;
            }
            else if ("getEstimatedCostforProduct".equals(operation)) {
                res.setCharacterEncoding("UTF-8");
                res.setContentType("application/json");
                res.setHeader("Content-disposition", "attachment; filename=response.json");
                PrintWriter out = res.getWriter();
                // vendorid is passed as a raw string, and productName must be JSON array text or
                // the constructor throws.
                out.println(new POUtil().getProductEstimatedCost(req.getParameter("vendorid"), new JSONArray(req.getParameter("productName"))));
                out.close();
                return null;
            }
            else if ("getAssociatedPrsForSR".equals(operation)) {
                PrintWriter out = res.getWriter();
                res.setCharacterEncoding("UTF-8");
                res.setContentType("text/plain");
                // serviceRequestId must be numeric. The ids are sent as a comma list, so [5, 9]
                // becomes "5, 9", an empty array gives an empty line, and a null array gives null.
                Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(Long.valueOf(req.getParameter("serviceRequestId")));
				out.println(Arrays.toString(purchaseRequestIds).replace("[", "").replace("]", ""));
                out.close();
                return null;
            }
            else {
                // An unknown or missing task ends in AuthError.
                return mapping.findForward("AuthError");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            ServiceDeskUtil.addFailureMessage(req, e.getMessage(), true);
            PrintWriter out = res.getWriter();
            out.print("{\"status\" : \"500\", \"errorMessage\" : "+JSONObject.quote(XSSEncoder.getInstance().encodeHTML(String.valueOf(e.getMessage())))+"}");
        }
        
        // Reached by editPR, printView and viewPR (under the rewritten name),
        // getSimilarPurchaseRequest, similarrequest and the vendorless case of
        // check_for_newly_added_products, and after the shared catch.
        return mapping.findForward(operation);
    }

    /**
     * Formats factory results for the notification settings. 200 gives a success status; any other
     * code gives failure with the fixed status_code 10001 and the factory message quoted as JSON.
     */
    private void sendResponse(PrintWriter out, DataTransferObject dto) throws Exception {
        if (dto.statusCode == 200) {
            out.print("{ \"response_status\" : { \"status\" : \"success\", \"status_code\" : \"200\"}}");
        } else {
            out.print("{ \"response_status\" : { \"status\" : \"failure\", \"status_code\" : \"10001\", \"messages\" : [{\"message\" : "+JSONObject.quote(String.valueOf(dto.message))+"}] } }");
        }
    }
    
    /**
     * Maps each new item name to its old name. A missing or non-numeric noOfInput throws. When the
     * same new name appears twice, put keeps the last old name, while LinkedHashMap keeps the
     * position of the first.
     */
    private Map getModifiedProductDetails(HttpServletRequest req) throws Exception{
        Map productDetails = new LinkedHashMap();
        Long noOfProduct = Long.valueOf(req.getParameter("noOfInput"));
        for(int i=0;i<noOfProduct;i++){
            productDetails.put(req.getParameter("itemName_"+i),req.getParameter("oldItemName_"+i));
        }
        return productDetails;
    }

    /**
     * Only items that sent unknownItemMfg_i are included, with the manufacturer id parsed as a
     * Long.
     */
    private Map getSoftwareAndManufacturerDetails(HttpServletRequest req) throws Exception {
        Map productDetails = new LinkedHashMap();
        Long noOfProduct = Long.valueOf(req.getParameter("noOfInput"));
        for (int i = 0; i < noOfProduct; i++) {
            if (req.getParameter("unknownItemMfg_" + i) != null) {
                productDetails.put(req.getParameter("itemName_"+i), Long.valueOf(req.getParameter("unknownItemMfg_"+i)));
            }
        }
        return productDetails;
    }

    /**
     * Groups request ids by item name. A name seen once maps to a single Long; on the second
     * sighting the value becomes a List. For example, Mouse with id 4 and then Mouse with id 9
     * gives Mouse mapped to [4, 9].
     */
    private Map getRequestDetails(HttpServletRequest req) throws Exception {
        Map productDetails = new LinkedHashMap();
        Long noOfProduct = Long.valueOf(req.getParameter("noOfInput"));
        Long requestId = null;
        for (int i = 0; i < noOfProduct; i++) {
            // itemRequestId_i is required for every index; a missing value throws
            // NumberFormatException.
            requestId = Long.valueOf(req.getParameter("itemRequestId_"+i));
                if(!productDetails.containsKey(req.getParameter("itemName_"+i))){
                    productDetails.put(req.getParameter("itemName_"+i) ,requestId);
                }
                else{
                    Object existingData = productDetails.get(req.getParameter("itemName_"+i));
                    List tempData = null;
                    if(existingData instanceof List){
                        tempData = (List)existingData;
                    }
                    else{
                        // The single Long stored earlier becomes the first element of the new
                        // list, so no id is lost when the value changes type.
                        tempData = new ArrayList();
                        tempData.add((Long)existingData);
                    }
                    tempData.add(requestId);
                    productDetails.put(req.getParameter("itemName_"+i) ,tempData);
                }
        }
        return productDetails;
    }

    /**
     * Component types are taken only for items that sent componentTypeSelect_i, which lets items
     * without a type be left out.
     */
    private Map getProductAndTypeDetails(HttpServletRequest req) throws Exception {
        Map productDetails = new LinkedHashMap();
        Long noOfProduct = Long.valueOf(req.getParameter("noOfInput"));
        for (int i = 0; i < noOfProduct; i++) {
            if(req.getParameter("componentTypeSelect_"+i) != null){
                productDetails.put(req.getParameter("itemName_"+i) , Long.valueOf(req.getParameter("componentTypeSelect_"+i)));
            }
        }
        return productDetails;
    }

    private Map getCategoryDetails(HttpServletRequest req) throws Exception {
        Map categoryDetails = new LinkedHashMap();
        Long noOfProduct = Long.valueOf(req.getParameter("noOfInput"));
        for (int i = 0; i < noOfProduct; i++) {
            // Every item gets an entry, holding the category id POUtil returns for
            // unknownItemCategory_i, even when that parameter is absent.
            categoryDetails.put(req.getParameter("itemName_"+i), new POUtil().getPurchaseCategoryId(req.getParameter("unknownItemCategory_"+i)));
        }
        return categoryDetails;
    }

    private Map getServiceAndTypeDetails(HttpServletRequest req) throws Exception {
        Map serviceDetails = new LinkedHashMap();
        Long noOfProduct = Long.valueOf(req.getParameter("noOfInput"));
        for (int i = 0; i < noOfProduct; i++) {
            // Service types are taken only for items that sent serviceTypeSelect_i.
            if(req.getParameter("serviceTypeSelect_"+i) != null){
                serviceDetails.put(req.getParameter("itemName_"+i) , Long.valueOf(req.getParameter("serviceTypeSelect_"+i)));
            }
        }
        return serviceDetails;
    }
}
