/*
 * Serves the workstation scan-settings page. It first resolves the target workstation ids, taking
 * them from the wsId parameter or mapping CMDB ciIds to resource ids, and checks that a restricted
 * technician may see each one. It then either saves the submitted settings or loads what the
 * settings page shows. A save goes through DiscoveryUtil and picks a forward: the scan page, the
 * settings page with a success message, or, for a bulk save-and-scan, a redirect to domain
 * discovery. Viewing one workstation reads its agent flag and, when credentials must be asked for,
 * fills device type, network and credential attributes through fillWSScanSettings.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.WsScanSettingsForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no instance state, only the static logger, so all per-request data travels through the
 * form and request attributes.
 */
public class WsScanSettingsAction {

    private static Logger logger = Logger.getLogger(WsScanSettingsAction.class.getName());

    /**
     * The result comes from fwdString, which starts as showWsScanSettings and changes only in the
     * save and agent branches. AuthError returns early for a non-IT-helpdesk setup or a denied
     * workstation, and a bulk save-and-scan returns a new path-based forward instead.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException, Exception {
        // Checked before anything is written to the request, so no page attributes are set on this
        // rejection.
        if (!MDHSettings.getInstance().isITHelpdesk()) {
            return (mapping.findForward("AuthError"));
        }
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        WsScanSettingsForm sForm = (WsScanSettingsForm) form;

        boolean isWS = false;
        // This reads a request attribute, not the parameter read further down. Boolean.valueOf
        // makes any value other than "true" (in any case) false, and a missing attribute leaves
        // isWS false.
        String isWSStr = (String)request.getAttribute("isWorkstation");
        if(isWSStr != null){
            isWS = Boolean.valueOf(isWSStr);
        }
        // For save-and-scan while schedule compliance is running, the settings are still saved but
        // no scan is started. A system log entry is written and compliance_running tells the scan
        // page why. This path uses the wsId already on the form, before any ciId mapping below.
        if(sForm.getSaveandScan()!=null && isWS && ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning())
        {
            // Restricted technicians save the settings only of the workstations they are allowed
            // to view, as in the access check below.
            if(sForm.getWsId() != null && ServiceDeskUtil.getInstance().isRestrictedAccess()){
                Vector wsIdVector = new StringUtil().makeVector(sForm.getWsId(), ";");
                for(int i = 0; i < wsIdVector.size(); i++){
                    if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), Long.parseLong((String)wsIdVector.get(i)))){
                        request.setAttribute("technicianAllowed","false");
                        return (mapping.findForward("AuthError"));
                    }
                }
            }
            DiscoveryUtil.getInstance().saveWsScanSettings(sForm,request); 

            ServiceDeskUtil.getInstance().populateSystemLog("Scan","Workstation scan","Unable to scan, CAUSE : Schedule compliance is running","",2,4);

            request.setAttribute("compliance_running", "true");
            return (mapping.findForward("scanWorkstation"));          
        }
        
        String action = request.getParameter("action");

        // Only connect copies action and rdsId up front; the scan action is matched later, in the
        // agent-installed branch.
        if (action != null && action.equals("connect")) {

            logger.log(Level.FINE, "Form passed is : {0}",action);
            request.setAttribute("action",action);
            request.setAttribute("rdsId",sForm.getRdsId());
        }

        String agentAction = sForm.getAgentAction();

        // A blank or whitespace-only agentAction is not passed on to the page.
        if (agentAction != null && (! "".equals(agentAction.trim())))
            request.setAttribute("agentAction",agentAction);


        String isBulkStr = request.getParameter("isBulk");
        boolean isBulk = false;
        // Only "true" after trimming, matched case-sensitively, enables bulk mode. Bulk mode skips
        // the name lookup, the agent check and per-workstation settings.
        if (isBulkStr != null && "true".equals(isBulkStr.trim())){
            request.setAttribute("isBulk","true");
            isBulk = true;
        }
        String type = request.getParameter("type");
        if (type != null)
            request.setAttribute("type", type);

        String isWorkstation = request.getParameter("isWorkstation");
        // Only an explicit "false" sets isWS for the page; any other value sets nothing.
        if (isWorkstation != null && isWorkstation.equals("false")){
            request.setAttribute("isWS", "false");
        }
        
        String fwdString = "showWsScanSettings";
        String wsId = request.getParameter("wsId");
        String fromCMDBListView = request.getParameter("isFromCMDB");
        String ciId = request.getParameter("ciId");
        StringUtil strUtil = new StringUtil();
        // A ciId list replaces wsId entirely. For example, with ciId "11;12" where only CI 11 has
        // a Resources row, whose RESOURCEID is 501, wsId ends up carrying only 501; CIs without a
        // row are dropped without notice.
        if(ciId != null && !ciId.trim().equals("")){
            Vector ciIdVec = strUtil.makeVector(ciId, ";");
            Vector wsIdVec = new Vector();
            for (Object ci : ciIdVec) {
                Object resId = DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "CIID"), Long.valueOf((String) ci), QueryConstants.EQUAL), "RESOURCEID");
                if (resId != null) {
                    wsIdVec.add(resId.toString());
                }
            }
            String wsId2 = strUtil.makeString(wsIdVec,";");
            logger.log(Level.INFO, ": Selected CIIDs{0} and Respective wsIds{1}", new Object[]{ciId, wsId2});
            wsId = wsId2;
        }
        // Checking technician access for the wsIds
        if(wsId != null && ServiceDeskUtil.getInstance().isRestrictedAccess()){
            Vector wsIdVector = strUtil.makeVector(wsId, ";");
            for(int i = 0; i < wsIdVector.size(); i++){
                long wsIdlong = Long.parseLong((String)wsIdVector.get(i));
                boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsIdlong);
                // One denied id rejects the whole request, so a multi-workstation selection is
                // all-or-nothing.
                if(!isUserAllowedToViewAsset){
                    request.setAttribute("technicianAllowed","false");
                    return (mapping.findForward("AuthError"));
                }
            }
        }
        // The form is overwritten with the resolved values, including a null ciId, so the save
        // below uses the mapped workstation ids rather than the submitted ones.
        sForm.setIsCI("true");
        sForm.setCiId(ciId);
        sForm.setWsId(wsId);
        if(fromCMDBListView != null && fromCMDBListView.equalsIgnoreCase("true")){
            request.setAttribute("isFromCMDB", "true");
        }
        request.setAttribute("wsId", wsId);
        if (wsId != null && !isBulk) {
            try {
                // new Long cannot parse a ";"-joined list of several ids; the exception is caught
                // below and only leaves wsName unset.
                String wsName = AssetUtil.getInstance().getWorkstationName(new Long(wsId));
                if (wsName != null) {
                    request.setAttribute("wsName", wsName);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while gettig wsName : {0}", wsId);
                e.printStackTrace();
            }
        }

        String save = sForm.getSave();
        String saveandScan = sForm.getSaveandScan();
        String saveandInstall = sForm.getSaveandInstall();

        // Any of the three submit buttons triggers the same save; they differ only in where the
        // request goes afterwards.
        if (save != null || saveandScan != null || saveandInstall != null) {
            try {
                DiscoveryUtil.getInstance().saveWsScanSettings(sForm, request);

                if (!isBulk) {
                    // Save-and-scan and save-and-install both hand wsIdStr to the scanWorkstation
                    // forward.
                    if (saveandScan != null) {
                        request.setAttribute("wsIdStr", wsId);
                        fwdString = "scanWorkstation";
                    }
                    else if (saveandInstall != null) {
                        request.setAttribute("wsIdStr", wsId);
                        fwdString = "scanWorkstation";
                    }
                    else {
                        String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsscan.changecredential.successmsg");
                        ServiceDeskUtil.addSuccessMessage(request, msg);

                    }
                }
                else {

                    request.setAttribute("bulkSaveSuccess", "true");
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsscan.changecredential.successmsg");
                    ServiceDeskUtil.addSuccessMessage(request, msg);

                    // In bulk mode only save-and-scan redirects. The type is appended unless it is
                    // missing or the literal "null", so type=router gives
                    // "...isgroupScan=true&type=router". A bulk save-and-install or plain save
                    // stays on the settings page.
                    if (saveandScan != null) {
                        request.setAttribute("isgroupScan", "true");
                        String forwardPath = "/DomainDiscovery.do?action=getwsidtoscan&isgroupScan=true";
                        if (type != null && (!"null".equals(type))) {
                            forwardPath += "&type="+type;
                        }
                        return (new ActionForward(forwardPath));
                    }
                }

            } catch (ServiceDeskException sde) {
                logger.log(Level.SEVERE, "Exception : ",sde);
                // The table supplies the message for the password-encryption error code and a
                // default text, and AssetUtil.handleException receives them together with the
                // exception's error code.
                Hashtable ht = new Hashtable();
                ht.put("ER_PASSWORD_ENCRYPT_FAILED", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.invalid.password"));
                ht.put("Default_Message","Error while update the credentials.");
                AssetUtil.handleException(sde.getErrorCode(), request, ht);

            } catch (Exception e) {
                // Any other failure keeps fwdString as already chosen and only adds a localized
                // failure message.
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsscan.error.settings");
                ServiceDeskUtil.addFailureMessage(request, msg, true);

                e.printStackTrace();
            }
        } else {
            try {
                // Viewing a single workstation; bulk or id-less requests take the else branch
                // below.
                if (wsId != null && !isBulk) {

                    // The criteria compares WORKSTATIONID with the wsId string as given. A null
                    // result, meaning no row or no value, is treated like no agent.
                    Boolean isAgentInstalled = (Boolean) DBUtilities.getInstance().getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL), "ISAGENTINSTALLED");
                    String changecred = request.getParameter("changecred");
                    
                    // An agent machine skips the credential form unless changecred=true forces it.
                    // If none of scan, connect, uninstall or upgrade matches, the page is the
                    // settings page without DeviceTypeList or stored settings.
                    if (isAgentInstalled != null && isAgentInstalled && (changecred == null || (! "true".equalsIgnoreCase(changecred)))) {
                        logger.log(Level.INFO,"Agent installed machine, so proceed without asking credentials.");
                        String isAgent = request.getParameter("isAgent");
                        if(action != null && "scan".equalsIgnoreCase(action.trim())) {

                            request.setAttribute("wsIdStr", wsId);
                            fwdString = "scanWorkstation";
                        }else if(action != null && "connect".equalsIgnoreCase(action.trim())){
                            request.setAttribute("wsIdStr", wsId);
                            fwdString = "rcshowlist";

                        }else if(isAgent != null && (("uninstall".equalsIgnoreCase(isAgent.trim())) || ("upgrade".equalsIgnoreCase(isAgent.trim())))) {

                            request.setAttribute("wsIdStr", wsId);
                            fwdString = "scanWorkstation";
                        }

                    } else {
                        String isAgent = request.getParameter("isAgent");
                        // With neither type nor isAgent given, the page lets the user pick a
                        // device type.
                        if(type == null && isAgent == null){
                            request.setAttribute("showDeviceTypes", "true");
                        } else {

                            DataObject devTypeDO = DiscoveryUtil.getInstance().getDeviceTypeDO();
                            if(type!=null)
                            {
                                // Any non-null type selects the device type whose name matches the
                                // router pattern. isAgent selects the windows pattern only when
                                // type is absent, so type wins when both are present.
                                Long devTypeId = (Long) devTypeDO.getValue("DeviceTypes", "DEVICETYPEID",new Criteria(Column.getColumn("DeviceTypes", "DEVICETYPE"), "*Router*", QueryConstants.LIKE, false));
                                request.setAttribute("DeviceTypeId", devTypeId);
                                request.setAttribute("showDeviceTypes","false");
                            }
                            else if (isAgent != null) {
                                Long devTypeId = (Long) devTypeDO.getValue("DeviceTypes", "DEVICETYPEID",new Criteria(Column.getColumn("DeviceTypes", "DEVICETYPE"), "*windows*", QueryConstants.LIKE, false));
                                request.setAttribute("DeviceTypeId", devTypeId);
                                request.setAttribute("showDeviceTypes","false");
                            }

                        }
                        // This runs after DeviceTypeId is set, so a DEVICETYPEID stored in
                        // DiscoveryDetails for this workstation overwrites the pattern-based
                        // choice.
                        this.fillWSScanSettings(request, wsId, type);
                    }
                } else {
                    // No per-workstation settings are loaded here; a type still preselects the
                    // router device type.
                    if (type != null) {
                        DataObject devTypeDO = DiscoveryUtil.getInstance().getDeviceTypeDO();
                        Long devTypeId = (Long) devTypeDO.getValue("DeviceTypes", "DEVICETYPEID",new Criteria(Column.getColumn("DeviceTypes", "DEVICETYPE"), "*Router*", QueryConstants.LIKE, false));
                        request.setAttribute("DeviceTypeId", devTypeId);
                        request.setAttribute("showDeviceTypes","false");
                    } else {

                        request.setAttribute("showDeviceTypes", "true");
                    }
                    request.setAttribute("DeviceTypeList", DiscoveryUtil.getInstance().getDeviceTypeList());
                }
            } catch (Exception e) {
                // Whatever forward was chosen stays; the page only gains a generic failure
                // message.
                e.printStackTrace();

                String msg = "Exception occured while fetching Workstation scan Settings.";
                ServiceDeskUtil.addFailureMessage(request, msg, true);
            }

        }

        return (mapping.findForward(fwdString));
    }

    /**
     * Puts the device type list into the request and, when DiscoveryDetails has a row for wsId,
     * its network, device type and credential ids. Ids whose column is null leave any existing
     * attribute unchanged.
     */
    public void fillWSScanSettings(HttpServletRequest request, String wsId,String type) throws Exception {

        // for device type
        DataObject devTypeDO = DiscoveryUtil.getInstance().getDeviceTypeDO();
        request.setAttribute("DeviceTypeList", DiscoveryUtil.getInstance().getDeviceTypeList(devTypeDO));

        // for credential
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DiscoveryDetails"));
        sq.addSelectColumn(Column.getColumn("DiscoveryDetails", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("DiscoveryDetails", "RESOURCEID"), wsId, QueryConstants.EQUAL));

        DataObject credDO = DataAccessUtil.getInstance().get(sq);
        Long devTypeId = null;
        // With no matching row the DataObject lacks the table, and NetworkId, DeviceTypeId and
        // Credential_1 are not touched. With several rows only the first one's values are used.
        if (credDO.containsTable("DiscoveryDetails")) {
            Long nwId = (Long) credDO.getFirstValue("DiscoveryDetails", "NETWORKID");
            devTypeId = (Long) credDO.getFirstValue("DiscoveryDetails", "DEVICETYPEID");
            if (nwId != null) {
                request.setAttribute("NetworkId", nwId);
            }
            if (devTypeId != null) {
                request.setAttribute("DeviceTypeId", devTypeId);
            }
            Long credId = (Long) credDO.getFirstValue("DiscoveryDetails", "CREDENTIALID");
            if (credId != null) {
                // The stored credential id is exposed under the name Credential_1.
                request.setAttribute("Credential_1", credId);
            }
        }
        return;
    }
}
