/*
 * Gates the agent scan settings page. With IT helpdesk mode and the Assets module both enabled, it
 * sets the admin tab title and forwards to "AgentScanDef"; otherwise it forwards to "AuthError".
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentScanDefAction {

    private static Logger logger = Logger.getLogger(AgentScanDefAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        if (MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            logger.log(Level.INFO, "agentsettings configuration invoked.");
            // The "tabName" attribute holds the localized "sdp.header.admin" text, the same
            // attribute the other admin actions set before forwarding.
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
            String fwdStr = "AgentScanDef";
            return mapping.findForward(fwdStr);
        } else {
            return mapping.findForward("AuthError");
        }
    }

}
