/*
 * Adds installations of the selected software to one workstation. When the form's add value is set
 * and action is "add", execute records an installation for each selected software id through
 * SoftwareAPIUtil and shows a success message. In every other case, and after a failure, it shows
 * the association form. Users without the ModifyInventoryWS permission go to AuthError.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.servicedesk.software.form.AssociateSWToWSForm;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class AssociateSWToWSAction {

    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) {
            return mapping.findForward("AuthError");
        }

        request.setAttribute("tabName", new SDResourceBundle(request).getString("sdp.header.software"));
        AssociateSWToWSForm formObj = (AssociateSWToWSForm)form;

        
        String action= request.getParameter("action");
       
        if ((formObj.getAdd()!=null) && "add".equalsIgnoreCase(action)) {
            try {
                Long[] softwareIds = formObj.getSelectedList();
                // Makes one call per selected software id, each installing on the single
                // workstation taken from the form.
                for (int i=0;i<softwareIds.length;i++) {
                    SoftwareAPIUtil.getInstance().addSoftwareInstallations(softwareIds[i],new Long[]{formObj.getWsId()});
                }
                request.removeAttribute("swArrayList");
                ServiceDeskUtil.addSuccessMessage(request, new SDResourceBundle(request).getString("sdp.inventory.assocSWAction.swAddedMsg"));

                return mapping.findForward("showAssociateForm");

            } catch (Exception e) {
                e.printStackTrace();
                String msg = new SDResourceBundle(request).getString("sdp.inventory.assocSWAction.problemAdding");
                ServiceDeskUtil.addFailureMessage(request, msg, true);
            }
        }

        return (mapping.findForward("showAssociateForm"));
    }
}
