/*
 * Handles allocation of a software license to workstations. The action "view" forwards to the
 * license list page. The action "allocateLicense" checks the license and each workstation, calls
 * SoftwareLicenseFactory.handleAutoAssignLicense with the form, and writes an XML result straight
 * to the response, returning null so no view is rendered. Users without the ModifyInventoryWS
 * permission, and any other action value, are sent to AuthError.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.form.AllocateSWLicenseForm;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AllocateSWLicenseAction {

    public ActionForward execute(ActionMapping map, ActionForm form,
            HttpServletRequest req, HttpServletResponse res) throws Exception {

        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyInventoryWS")) {
            return map.findForward("AuthError");
        }

        AllocateSWLicenseForm formObj = (AllocateSWLicenseForm)form;
        String action = req.getParameter("action");
        if(action!=null && action.equalsIgnoreCase("view")) {
            return map.findForward("showlicenses");
        }
        if(action!=null && action.equalsIgnoreCase("allocateLicense")) {
            SDResourceBundle bnd = new SDResourceBundle(req);
            // The XML response has the shape <result><statuscode/><message/></result>, with 200
            // when allocation succeeded, 201 for any other outcome and -1 when an exception was
            // thrown.
            res.setContentType("text/xml");
            res.setCharacterEncoding("UTF-8");
            PrintWriter out = res.getWriter();
            out.print("<result>");
            try{
                Long[] workstationIds = formObj.getWsId();
                Long licenseId = formObj.getLicenseId();
                // An expired or disposed license ends the request at AuthError, after "<result>"
                // has already been printed.
                if(SoftwareUtil.getInstance().isLicenseExpired(licenseId) || SoftwareUtil.getInstance().isLicenseDisposed(licenseId)){
                    return map.findForward("AuthError");
                }
                // Under restricted access, each workstation and then the license must be reachable
                // by the current user. The first one that is not sets technicianAllowed to "false"
                // and forwards to AuthError.
                if(workstationIds!=null && workstationIds.length!=0 && ServiceDeskUtil.getInstance().isRestrictedAccess()){
                    for(Long wsId : workstationIds){
                        if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId))
                        {
                            req.setAttribute("technicianAllowed", "false");
                            return map.findForward("AuthError");
                        }
                    }
                }
                if(ServiceDeskUtil.getInstance().isRestrictedAccess() && licenseId != null){
                    if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId)){
                        req.setAttribute("technicianAllowed", "false");
                        return map.findForward("AuthError");
                    }
                }
                for(Long wsId : workstationIds){
                    // A disposed or expired workstation prints the unauthorised message. The
                    // exception thrown next lands in the catch, which appends statuscode -1 and
                    // the generic allocation problem message.
                    if(ScanUtil.getInstance().isDisposedORExpired(wsId)){
                        out.print("<message>"+bnd.getString("api.validation.unauthorised")+"</message>");
                        throw new Exception(bnd.getString("api.validation.unauthorised"));
                    }
                }
                DataTransferObject resultObj = new SoftwareLicenseFactory().handleAutoAssignLicense(formObj);
                // The result's status code is mapped through SoftwareConstants to a
                // resource-bundle key, then to localized text wrapped in CDATA.
                if(resultObj.statusCode == SoftwareConstants.ALLOCATION_SUCCESS){
                    out.print("<statuscode>200</statuscode>");
                    out.print("<message><![CDATA["+bnd.getString(SoftwareConstants.getInstance().getStatusMessage(resultObj.statusCode))+"]]></message>");
                }
                else{
                    out.print("<statuscode>201</statuscode>");
                    out.print("<message><![CDATA["+bnd.getString(SoftwareConstants.getInstance().getStatusMessage(resultObj.statusCode))+"]]></message>");
                }
            }catch(Exception e){
                // Any exception in the block still produces a closed result element, with
                // statuscode -1 and the allocation problem message.
                out.print("<statuscode>-1</statuscode>");
                out.print("<message>"+bnd.getString("sdp.swdetailspage.workstation.swallocation.problem")+"</message>");
            }
            out.print("</result>");
            out.close();
            return null;
        }
        return map.findForward("AuthError");
  }
}
