/*
 * Shows the workstations that have one software entry installed, and handles the actions posted
 * from that page. execute checks the view role and helpdesk mode, then works out the site scope
 * and the software id from the form and the request. Before it loads counts and expiry details
 * into request attributes, it can remove one workstation's license, auto-assign licenses to
 * checked workstations, or recalculate compliance. handleDeassignSWLicense detaches the license
 * from one workstation's install and frees the node-locked license it held. Any failure inside the
 * main try is logged and shown as one message, and the list view is still rendered.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.form.AllocateSWLicenseForm;
import com.adventnet.servicedesk.software.form.SWWorkstationForm;
import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SWWorkstationAction
{
    private static Logger logger = Logger.getLogger(SWWorkstationAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws IOException, ServletException, Exception
    {
        // The user needs both the ViewInventoryWS role and IT helpdesk mode; otherwise they get
        // the authorization error page.
        if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") && MDHSettings.getInstance().isITHelpdesk())
        {
            SDResourceBundle bnd = new SDResourceBundle(req);
            req.setAttribute("tabName",bnd.getString("sdp.header.software"));
            SWWorkstationForm userForm = (SWWorkstationForm) form;
            try {
                ServiceDeskUtil.getInstance().getLoggedInUserID(req);
                // The site scope starts at -1. MSP licensing replaces it with the form's account
                // id, and it becomes 0 when neither sites nor the asset build are enabled.
                Long selectedSiteId = new Long(-1);
                if (ServiceDeskUtil.isMSPLicense()) {
                    selectedSiteId = new Long(userForm.getAccountId());
                }
                if(!ServiceDeskUtil.getInstance().isSiteEnabled() && !ServiceDeskUtil.getInstance().isAssetBuild()){
                    selectedSiteId = (long) 0;
                }
                // An explicit selectedSite parameter wins if the technician can access that site.
                // The value -2 is accepted without any access check, so selectedSite=-2 always
                // sets the scope to -2.
                if (req.getParameter("selectedSite") != null) {
                    Long siteId = new Long(req.getParameter("selectedSite"));
                    if(TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId) || siteId.equals(new Long(-2))){
                        selectedSiteId = siteId;
                    }
                }

                Map userSites = new SoftwareUtil().getUserSites();
                // The site picker is shown to users with more than one site, or with one site plus
                // the "Resources not in any site" role. Its label is the site name for ids above
                // 0, the no-site text for -2, and the all-sites text for 0 or -1.
                if(userSites.size()>1 || (userSites.size()==1 && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))){
                    req.setAttribute("showSiteComponent",Boolean.TRUE);
                    if(selectedSiteId>0){
                        req.setAttribute("selectedSiteName",ServiceDeskUtil.getInstance().getSiteName(selectedSiteId));
                    }
                    else if(selectedSiteId == -2){
                        req.setAttribute("selectedSiteName",bnd.getString("sdp.admin.technician.addtechnician.nosite"));
                    }else{
                        req.setAttribute("selectedSiteName",bnd.getString("sdp.reports.globalview.allsites"));
                    }
                }

                // The software id comes from the first source that has one: the row's criteria in
                // delete mode, then the criteria parameter, then the value kept on the form. For
                // example, mode=delete&criteria=42 detaches the license and then shows software
                // 42.
                String criteria = null;
                String mode = req.getParameter("mode");
                if (mode != null && mode.equals("delete")) {
                    // Deleting needs DeleteInventoryWS in addition to the view role checked above.
                    if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "DeleteInventoryWS")) return mapping.findForward("AuthError");

                    String workstationId = req.getParameter("resourceId");
                    String softwareId = req.getParameter("criteria");
                    handleDeassignSWLicense(workstationId, softwareId, req);
                    criteria = softwareId;
                    userForm.setCriteria(criteria);
                    req.setAttribute("criteria", criteria);
                }
                if (criteria == null) {
                    criteria = req.getParameter("criteria");
                    if (criteria != null) {
                        userForm.setCriteria(criteria);
                        req.setAttribute("criteria", criteria);
                    }
                }
                if (criteria == null) {
                    criteria = userForm.getCriteria();
                    req.setAttribute("criteria", criteria);
                }
                Long swId = null;
                if (criteria != null) {
                    // A non-numeric criteria throws here and ends in the generic failure message
                    // below.
                    swId = new Long(criteria);
                }
                if (swId != null) {
                    userForm.setSwId(swId.toString());
                    req.setAttribute("swId",""+swId);
                }
                // A non-null showWS marks a submit of checked workstations and needs
                // ModifyInventoryWS. The license id is left null and the selected site is passed
                // in, so SoftwareLicenseFactory chooses the assignment. showWS and the checkboxes
                // are cleared afterwards.
                if (userForm.getShowWS() != null) {
                    if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyInventoryWS")) return mapping.findForward("AuthError");

                    userForm.setShowWS(null);
                    AllocateSWLicenseForm formObj = new AllocateSWLicenseForm();
                    formObj.setWsId(userForm.getCheckbox());
                    formObj.setLicenseId(null);
                    formObj.setSiteId(selectedSiteId);
                    formObj.setSoftwareId(Long.valueOf(userForm.getCriteria()));
                    new SoftwareLicenseFactory().handleAutoAssignLicense(formObj);
                    userForm.setCheckbox(null);
                }
                if (swId != null) {
                    Map modifiedSoftwareIds = ComplianceCalculationUtil.getInstance().getModifiedSoftwareList();
                    // Compliance is recalculated for this software only, and only when it is in
                    // the modified-software map or the request sets calculateCompliance=true.
                    // While a scheduled compliance run is in progress, the page gets a
                    // compliance_running flag instead of a second calculation.
                    if ((modifiedSoftwareIds != null && modifiedSoftwareIds.size() > 0 && modifiedSoftwareIds.containsKey(swId)) || "true".equals(req.getParameter("calculateCompliance"))) {

                        if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()){
                            req.setAttribute("compliance_running","true");
                        }
                        else{
                            new CalculateCompliance().calculate(new Long[]{swId});
                        }
                    }
                }
                req.setAttribute("softwareId",swId);
                req.setAttribute("siteId",selectedSiteId);
                // The counts, software name and description all come from one Properties lookup,
                // limited to the resolved site.
                Properties prop = new SoftwareUtil().getSoftwareCount(swId,selectedSiteId);
                String description = prop.getProperty("DESCRIPTION");
                if(description!=null) prop.setProperty("DESCRIPTION",description);
                req.setAttribute("softwareName",prop.getProperty("SOFTWARENAME"));
                // This permission is computed on every request, separately from the check above,
                // which runs only on a submit.
                req.setAttribute("allowModification",ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyInventoryWS"));
                req.setAttribute("SW_PROPERTIES",prop);
                req.setAttribute("EXPIRY_DETAILS",new SoftwareUtil().getLicenseAgreementExpiryBySoftware(swId));
            }
            catch (Exception e){
                String message = ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.inventory.wsAction.swDetails.problemFetchingMsg");
                logger.log(Level.SEVERE,message,e);
                ServiceDeskUtil.addFailureMessage(req,message,true);
            }
            return mapping.findForward("showListws");
        }
        else {
            return mapping.findForward("AuthError");
        }
    }

    /**
     * Looks up the SoftwareInfo row that matches both the workstation and the software, and clears
     * its LICENSEID. If a license was set, it also clears WORKSTATIONID on that NodeLockedLicenses
     * row and sets OSNAME and HOSTID to "-". Both ids are parsed before the try, so bad ids
     * propagate to execute. If no row matches, nothing changes but the success message is still
     * added.
     */
    private void handleDeassignSWLicense(String workstationId, String softwareId, HttpServletRequest req) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(req);
        Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),new Long(workstationId),QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREID"),new Long(softwareId),QueryConstants.EQUAL));
        try {
            DataObject swInfoDO = DataAccessUtil.getInstance().get("SoftwareInfo", criteria);
            if (swInfoDO.containsTable("SoftwareInfo")) {
                Row swInfoRow = swInfoDO.getFirstRow("SoftwareInfo");
                // The license id is captured before the column is cleared, because it is needed
                // afterwards to free the node-locked license.
                Long licenseId = (Long) swInfoRow.get("LICENSEID");
                swInfoRow.set("LICENSEID",null);
                swInfoDO.updateRow(swInfoRow);
                ResourcesUtil.getInstance().update(swInfoDO);
                if(licenseId!=null) {
                    UpdateQuery uquery = new UpdateQueryImpl("NodeLockedLicenses");
                    uquery.setCriteria(new Criteria(new Column("NodeLockedLicenses", "LICENSEID"), licenseId, QueryConstants.EQUAL));
                    uquery.setUpdateColumn("WORKSTATIONID", null);
                    uquery.setUpdateColumn("OSNAME", "-");
                    uquery.setUpdateColumn("HOSTID", "-");
                    ResourcesUtil.getInstance().update(uquery);
                    ResourcesUtil.getInstance().update(uquery);
                }
            }
        }
        catch (Exception e){
            String message = bnd.getString("sdp.swdetailspage.workstation.disassociation");
            logger.log(Level.SEVERE,message,e);
            ServiceDeskUtil.addFailureMessage(req,message,true);
            // Returning here skips the success message.
            return;
        }
        String msg = bnd.getString("sdp.swdetailspage.workstation.disassociated");
        ServiceDeskUtil.addSuccessMessage(req,msg);
    }
}
