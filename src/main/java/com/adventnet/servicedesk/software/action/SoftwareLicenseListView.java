/*
 * Serves the software license list action. In IT helpdesk mode, a user holding the ViewInventoryWS
 * role either gets the list view forward or, when a delete is requested, a delete of the checked
 * licenses answered as an XML fragment. deleteLicenses runs two permission checks before calling
 * CommonAssetUtil, then turns the result object's message into localized text.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.form.SoftwareLicenseListViewForm;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SoftwareLicenseListView {
    private static Logger logger = Logger.getLogger(SoftwareLicenseListView.class
            .getName());
    
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException, Exception {
        // Outside IT helpdesk mode, every request gets AuthError.
        if(MDHSettings.getInstance().isITHelpdesk())
        {
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")){
                return mapping.findForward("AuthError");
            }
            String action = request.getParameter("action");
            ViewContext.getViewContext(
                    "AllSoftwareLicenceView", "AllSoftwareLicenceView", request);
            // These attributes are set before branching, so both the list view and the delete path
            // carry them.
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.software"));
            request.setAttribute("leftPanelView","Software Licenses");
            SoftwareLicenseListViewForm f = (SoftwareLicenseListViewForm)form;
            String delete = f.getDelete();

            // A delete runs when the form carries a delete value or the action parameter equals
            // delete in any case; the list view is shown only when both are absent.
            if (delete == null && !"delete".equalsIgnoreCase(action)) {
                return mapping.findForward("swLicensesListView");
            } else {
                return deleteLicenses(mapping, f, request, response);
            }
        }
        else
        {
            return mapping.findForward("AuthError");
        }
    }

    private ActionForward deleteLicenses(ActionMapping mapping,
            SoftwareLicenseListViewForm form, HttpServletRequest request,HttpServletResponse res)
            throws Exception {

        Long[] swLicenseIdArr = form.getCheckbox();
        // A null or empty selection skips this check and the per-license check below, and goes
        // straight to the delete call.
        if(swLicenseIdArr!=null && (swLicenseIdArr.length!=0) && SoftwareUtil.getInstance().isLicenseDisposed(swLicenseIdArr)){
        	return mapping.findForward("AuthError");
        }
        // Under restricted access, every selected license must be allowed for the current user;
        // the first refusal sets technicianAllowed to false and returns before anything is
        // deleted.
        if (swLicenseIdArr != null && swLicenseIdArr.length != 0 && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            for (Long licenseId : swLicenseIdArr) {
                if (!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId)) {
                    request.setAttribute("technicianAllowed","false");
                    return mapping.findForward("AuthError");
                }
            }
        }
        
        DataTransferObject resObj = CommonAssetUtil.getInstance().deleteLicenses(swLicenseIdArr);
        // A returned message is treated as a resource key, and the raw key is kept if lookup
        // fails; with no message, the native error text is used instead.
        if (resObj.message != null) {
            try {
            	resObj.message = ResourcesUtil.getInstance().getResourceBundle(request).getString(resObj.message);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        } else {
        	resObj.message = resObj.nativeErrorMessage;
        }
        // A successful status replaces any earlier message with the localized delete confirmation.
        if (resObj.statusCode == SoftwareConstants.SUCCESS) {
        	resObj.message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.softwarelicense.delete");
        }        
        res.setContentType("text/xml");
        res.setCharacterEncoding("UTF-8");
        PrintWriter out = res.getWriter();
        try {
            // For example, status 5 with message Done is written as <result
            // code='5'>Done</result>.
            out.print("<result code='" + resObj.statusCode + "'>" + resObj.message
                    + "</result>");
        } catch (Exception ex) {
            out.print(ex.getMessage());
        }
        out.close();
        // Null means no forward, because the response has already been written and closed.
        return null;
    }
}
