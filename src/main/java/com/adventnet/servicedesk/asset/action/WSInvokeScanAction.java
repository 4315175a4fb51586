/*
 * Decides where a scan request for one resource goes: the scan list, the credential form or an
 * authorization error. Only users with the Scan Now permission in IT-helpdesk mode get past the
 * first check, and restricted-access users must also be allowed to see the resource. Stored
 * credentials, a running schedule-compliance job and an installed agent choose the forward. The
 * request attributes set along the way tell the target page which case applies.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSInvokeScanAction {
    private static Logger logger = Logger.getLogger(WSInvokeScanAction.class.getName());

    /**
     * Returns AuthError for a missing permission or missing site access, and getCredentials when
     * no credentials are stored for the resource. Otherwise it returns showlist, including when a
     * compliance run blocks the scan.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
    
    	request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "Scan Now") && MDHSettings.getInstance().isITHelpdesk()) {
            String fwdString = "showlist";
            boolean isCredAvble = false;
            String wsIdStr = request.getParameter("wsId");
            try {
                logger.log(Level.INFO, "Workstation Id in Invoker for scanning : {0}", wsIdStr);
                // A missing or non-numeric wsId throws here and ends in the catch, which forwards
                // to showlist with a failure message.
                Long wsId = new Long(wsIdStr);
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId);
                    if (!isUserAllowedToViewAsset) {
                        request.setAttribute("technicianAllowed", "false");
                        return mapping.findForward("AuthError");
                    }
                }
                boolean isWS = AssetUtil.getInstance().isWorkstation(wsId);
                request.setAttribute("isWorkstation", Boolean.toString(isWS));
                isCredAvble = DiscoveryUtil.getInstance().isCredentialAvailable(wsId,false);
                if (isCredAvble) {
                    // A workstation scan is refused while schedule compliance is running. The
                    // refusal is written to the system log, and compliance_running tells the list
                    // page why.
                    if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning() && isWS) {
                        ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Workstation scan", "Unable to scan, CAUSE : Schedule compliance is running", "", 2, 4);
                        request.setAttribute("compliance_running", "true");
                        return mapping.findForward(fwdString);
                    }
                    request.setAttribute("wsIdStr", wsIdStr);
                } else {
                    if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning() && isWS ) {
                        // Without credentials, the compliance refusal applies only when an agent
                        // is installed on the named machine; otherwise the user is sent to enter
                        // credentials.
                        if(ScanUtil.getInstance().isAgentInstalled(request.getParameter("wsName"))) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Workstation scan", "Unable to scan, CAUSE : Schedule compliance is running", "", 2, 4);
                            request.setAttribute("compliance_running", "true");
                            return mapping.findForward(fwdString);
                        }
                    }
                    logger.log(Level.INFO, "No Login for Ws : {0}   Hence fwd to get scan settings.", wsIdStr);
                    fwdString = "getCredentials";
                    request.setAttribute("wsId", wsIdStr);
                    request.setAttribute("getCredentials", "true");
                }
                request.setAttribute("wsName", request.getParameter("wsName"));
                String agentAction = request.getParameter("isAgent");
                if (agentAction != null && !"".equals(agentAction)) {
                    request.setAttribute("agentAction", agentAction);
                }
                if (!isWS) {
                    request.setAttribute("isWS", "false");
                }
            } catch (Exception e) {
                // fwdString may already be getCredentials when a later step fails, so the request
                // still forwards to whichever target was chosen before the exception.
                logger.log(Level.SEVERE, "Exception while fetching Logininfo for ws : {0}", wsIdStr);
                e.printStackTrace();
                String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.fetch.scan.credentials.failed");
                ServiceDeskUtil.addFailureMessage(request, errMsg, true);
            }
            return mapping.findForward(fwdString);
        }
        return mapping.findForward("AuthError");
    }
}
