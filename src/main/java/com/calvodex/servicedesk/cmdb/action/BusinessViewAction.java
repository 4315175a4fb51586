/*
 * Handles the CMDB business view page and its AJAX calls, dispatching on the "operation" request
 * parameter. Every request first requires the ViewCI role and an enabled CMDB module; otherwise it
 * goes to AuthError. Without an operation, or for users still in the new state, the action picks
 * between the list view and the dashboard, using the stored "businessView" preference. Data
 * operations write JSON or a text status straight to the response and return null. The rest set a
 * forward name that the mapping resolves at the end.
 */
package com.calvodex.servicedesk.cmdb.action;

import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.cmdb.util.BusinessViewUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.zoho.authentication.AuthenticationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessViewAction{
    private Logger logger = Logger.getLogger(BusinessViewAction.class.getName());
    /**
     * Returns null whenever the response body has already been written; otherwise it returns the
     * mapping's forward for the chosen name.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        request.setAttribute("tabName",bnd.getString("sdp.header.cmdb"));
        String forward=null;
        String operation = request.getParameter("operation");
        // reorderViewsPost is handled the same as reorderViews, and openBusinessView is treated
        // like no operation, so it lands on the default view.
        if(operation != null && "reorderViewsPost".equals(operation)) {
            operation = "reorderViews";
        }else if(operation != null && "openBusinessView".equals(operation)) {
            operation = null;
        }
        Long userId = (Long)(request.getSession().getAttribute("userID"));
        if((ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI", userId)) && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
            long accountId = AuthenticationUtil.getAccountID();
            String userPreference = ServiceDeskUtil.getInstance().getUserPreference(accountId, "businessView");
            Boolean isNewState = BusinessViewUtil.getInstance().isNewState(userId);
            String businessViewPopUpPreference = ServiceDeskUtil.getInstance().getUserPreference(accountId, "skipBusinessViewPopUp");
            // New-state users asking for no operation, listView or dashboard always get listView
            // without their preference being saved. newState stays true until a
            // skipBusinessViewPopUp preference exists, which skipTour sets.
            if(isNewState && (operation==null || (operation != null && (operation.equals("listView") || operation.equals("dashboard"))))) {
                forward="listView";
                if(businessViewPopUpPreference == null) {
                    request.setAttribute("newState", true);
                }else {
                    request.setAttribute("newState", false);
                }
            }else if(operation == null) {
                if(userPreference != null) {
                    forward=userPreference;
                }else {
                    forward="listView";
                }
            }else {
                // skipTour only records the preference; forward is left null.
                if(operation.equals("skipTour")) {
                    ServiceDeskUtil.getInstance().setUserPreference(accountId, "skipBusinessViewPopUp","true");
                }else if(operation.equals("listView")) {
                    // Saving the choice makes a later request with no operation open the same
                    // view.
                    ServiceDeskUtil.getInstance().setUserPreference(accountId, "businessView","listView");
                    forward="listView";
                }else if(operation.equals("dashboard")) {
                    ServiceDeskUtil.getInstance().setUserPreference(accountId, "businessView","dashboard");
                    forward="dashboard";
                }else if(operation.equals("getListOfViews")) {
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=getListOfViews.json");
                    // Writes the views this user may see as a JSON download; no forward is used.
                    response.getWriter().write(BusinessViewUtil.getInstance().getUserPermittedViews(userId, null).toString());
                    return null;
                }else if(operation.equals("getWidgets")) {
                    JSONArray cards = BusinessViewUtil.getInstance().getCards(userId);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=getWidgets.json");
                    response.getWriter().write(cards.toString());
                    return null;
                }else if(operation.equals("save")) {
                    forward="save";
                }else if(operation.equals("edit")){
                    // viewId must be numeric; Long.parseLong throws for a missing or bad value.
                    // The view opens for editing only if isAllowed passes.
                    Long viewId = Long.parseLong(request.getParameter("viewId"));
                    request.setAttribute("viewId", viewId);
                    request.setAttribute("edit", true);
                    if(BusinessViewUtil.getInstance().isAllowed(userId, viewId)) {
                        forward="edit";
                    }else {
                        forward="AuthError";
                    }
                }else if(operation.equals("getViewDetails")) {
                    Long viewId = Long.parseLong(request.getParameter("viewId"));
                    if(BusinessViewUtil.getInstance().isAllowed(userId, viewId)) {
                        JSONObject data = BusinessViewUtil.getInstance().getViewDetails(viewId);
                        response.setContentType("application/json");
                        response.setCharacterEncoding("UTF-8");
                        response.setHeader("Content-disposition", "attachment; filename=getViewDetails.json");
                        response.getWriter().write(data.toString());
                        return null;
                    }else {
                        forward="AuthError";
                    }
                }else if(operation.equals("editViewDetails")) {
                    // Only the owner may edit view details. Visibility defaults to private, and
                    // public is kept only for SDAdmin users.
                    Long viewId = Long.parseLong(request.getParameter("viewId"));
                    String viewName = request.getParameter("viewName");
                    String description = request.getParameter("description");
                    String visibility = request.getParameter("visibility");
                    Boolean isEditable = true;
                    String[] site = null;
                    if(visibility == null ) {
                        visibility = "private";
                    }
                    if(visibility.equals("public") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
                        visibility = "private";
                    }
                    if(BusinessViewUtil.getInstance().isOwner(userId, viewId)) {
                        if(visibility!=null && visibility.equals("public")) {
                            if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
                                visibility = "private";
                            }else {
                                // The editable flag is true only for the checkbox value "on".
                                // Sites arrive comma-separated, so "3,5" becomes {"3","5"}; an
                                // empty or missing value leaves site null.
                                isEditable = "on".equals(request.getParameter("editable"));
                                if(request.getParameter("sites") != null && !request.getParameter("sites").equals("")) {
                                    site = request.getParameter("sites").split(",");
                                }
                            }
                        }
                        // A blank name or the literal text "null" is rejected with the plain-text
                        // reply viewnameempty before anything is saved.
                        if(viewName == null || viewName.equals("null") || viewName.trim().equals("")){
                            response.setContentType("application/text");
                            response.setCharacterEncoding("UTF-8");
                            response.getWriter().write("viewnameempty");
                            return null;
                        }
                        BusinessViewUtil.getInstance().updateView(viewId, viewName, description, visibility, isEditable, site, userId);
                        response.setContentType("application/text");
                        response.setCharacterEncoding("UTF-8");
                        response.getWriter().write("success");
                        return null;
                    }else {
                        forward="AuthError";
                    }
                }else if(operation.equals("saveView")) {
                    // A new view is saved only if its base CI is active and, under restricted
                    // access, the user may access that CI; otherwise the request goes to
                    // AuthError.
                    boolean duplicate = false;
                    String viewName = request.getParameter("viewName");
                    JSONObject viewData = new JSONObject(request.getParameter("viewData"));
                    String description = request.getParameter("description");
                    String visibility = request.getParameter("visibility");
                    Long baseCiid = Long.parseLong(request.getParameter("baseCiid"));
                    Boolean isEditable = true;
                    String[] site = null;
		    Boolean isActiveCI = CMDBApiUtil.getInstance().isActiveCI(baseCiid);
                    if(baseCiid != null && ServiceDeskUtil.getInstance().isRestrictedAccess() && !CMDBUtil.getInstance().isUserAllowedForCI(userId, baseCiid)) {
                        forward="AuthError";
		    }else if(!isActiveCI){
                        forward="AuthError";
		    }else{
			// The same visibility, editable and sites rules as editViewDetails apply here to a new
			// view.
			if(visibility == null) {
				visibility = "private";
			}
			if(visibility.equals("public")) {
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
					visibility = "private";
				}else {
					isEditable = "on".equals(request.getParameter("editable"));
					if(request.getParameter("sites") != null && !request.getParameter("sites").equals("")) {
						site = request.getParameter("sites").split(",");
					}
				}
			}
			if(viewName == null || viewName.equals("null") || viewName.trim().equals("")){
			    response.setContentType("application/text");
			    response.setCharacterEncoding("UTF-8");
			    response.getWriter().write("viewnameempty");
			    return null;
			}
			// The reply includes the new view's ID and name and a refreshed list of permitted
			// views, so the client can update its view list in one round trip.
			Long viewId = BusinessViewUtil.getInstance().saveView(viewName, viewData, baseCiid, description, visibility, isEditable, site,userId);
			request.setAttribute("operation_success_simple", "Saved successfully");
			JSONObject result= new JSONObject();
			result.put("viewId", viewId);
			result.put("viewName", viewName);
			result.put("listOfViews",BusinessViewUtil.getInstance().getUserPermittedViews(userId,null));
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition", "attachment; filename=saveView.json");
			response.getWriter().write(result.toString());
			return null;
		    }
                }else if(operation.equals("updateView")) {
                    // Under restricted access, the base CI permission check comes first. Map data
                    // is saved only if the view is editable for this user or the SDAdmin role
                    // check passes, and nothing is written to the response.
                    Long viewId = Long.parseLong(request.getParameter("viewId"));
                    Long baseCI = Long.parseLong(request.getParameter("baseCiid"));
                    if((ServiceDeskUtil.getInstance().isRestrictedAccess()) && !CMDBUtil.getInstance().isUserAllowedForCI(userId, baseCI)){
                        forward="AuthError";
                    }
                    else if(BusinessViewUtil.getInstance().isEditable(userId, viewId) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                        JSONObject viewData = new JSONObject(request.getParameter("viewData"));
                        BusinessViewUtil.getInstance().updateMapData(viewId, viewData, baseCI, userId);
                    }
                }else if(operation.equals("deleteView")) {
                    String views = request.getParameter("views");
                    // The views parameter is a JSON array of IDs; for example "[12,15]" becomes
                    // {12L, 15L}, which is passed with the user ID for deletion.
                    JSONArray viewsArr = new JSONArray(views);
                    Long viewIds[] = new Long[viewsArr.length()];
                    for(int i = 0; i < viewsArr.length(); i++) {
                        viewIds[i] = viewsArr.getLong(i);
                    }
                    BusinessViewUtil.getInstance().deleteViews(viewIds, userId);
                    return null;
                }else if(operation.equals("reorderViews")) {
                    String views = request.getParameter("reorderedList");
                    // With no reordered list, the reorder popup is shown. Otherwise the list is
                    // parsed and applied, and any parse or save error is logged and answered with
                    // FAILED instead of being thrown.
                    if(views == null || views.equals("") || views.equals("null")) {
                        forward="showReorderPopup";
                    }else {
                        response.setContentType("application/text");
                        response.setCharacterEncoding("UTF-8");
                        try {
                        	JSONArray viewsArr = new JSONArray(views);
                            BusinessViewUtil.getInstance().reorderViews(userId,viewsArr);
                            response.getWriter().write("SUCCESS");
                        }catch(Exception e) {
                        	logger.log(Level.INFO,"Reorder business views failed for user {0}",new Object[] {userId});
                            response.getWriter().write("FAILED");
                        }
                        return null;
                    }
                }else if(operation.equals("showMoreInfo")) {
                    // The encoding and content type are set before forwarding so the included page
                    // renders as UTF-8 HTML.
                    response.setCharacterEncoding("UTF-8");
                    response.setContentType("text/html");
                    forward="showMoreInfo";
                }else if(operation.equals("getCIDistribution")) {
                    Long viewId = Long.parseLong(request.getParameter("viewId"));
                    // CI distribution data is returned only for views that pass the same isAllowed
                    // check as getViewDetails.
                    if(BusinessViewUtil.getInstance().isAllowed(userId, viewId)) {
                        JSONObject data = BusinessViewUtil.getInstance().getCIDistribution(viewId);
                        response.setContentType("application/json");
                        response.setCharacterEncoding("UTF-8");
                        response.setHeader("Content-disposition", "attachment; filename=getCIDistribution.json");
                        response.getWriter().write(data.toString());
                        return null;
                    }else {
                        forward="AuthError";
                    }  
                }
            }
        }else {
            // Users without the ViewCI role, or with the CMDB module disabled, never reach any
            // operation.
            return mapping.findForward("AuthError");
        }
        // The forward name chosen above is resolved here; branches that set no name pass null to
        // findForward.
        return mapping.findForward(forward);
    }
}
