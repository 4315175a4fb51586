/*
 * Routes setup-wizard and admin-settings requests to a named forward. execute first rejects the
 * target in forwardTo with an "AuthError" forward on role, license, module and portal checks. It
 * then resolves wizard navigation (first login, exit, previous, next) over the module list from
 * AdminUtil and records the first and last module in the session. After that it applies the
 * site-admin permission check and returns the forward, appending forwardTo to the path for a few
 * targets reached by next or previous. The static lists name the pages site admins and org admins
 * may open.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.setup.form.SetUpWizardForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SetUpWizardAction {

    private static Logger logger = Logger.getLogger(SetUpWizardAction.class.getName());

    protected static ArrayList siteAdminPermitted = new ArrayList();
    private static ArrayList<String> orgAdminPermitted = new ArrayList<>();

    static {
        siteAdminPermitted.add("site");
        siteAdminPermitted.add("ophours");
        siteAdminPermitted.add("holidays");
        siteAdminPermitted.add("department");
        siteAdminPermitted.add("rule");
        siteAdminPermitted.add("requester");
        siteAdminPermitted.add("technician");
        siteAdminPermitted.add("queues");
        siteAdminPermitted.add("home");
        siteAdminPermitted.add("exitWizard");

        orgAdminPermitted.add("orgdetails");
        orgAdminPermitted.add("location");
        orgAdminPermitted.add("PrivacySettings");
        orgAdminPermitted.add("ProxySettings");
        orgAdminPermitted.add("securitysettings");
        orgAdminPermitted.add("backupschedule");
        orgAdminPermitted.add("orgroles");
        orgAdminPermitted.add("announcement-types");
        orgAdminPermitted.add("LDAP");
        orgAdminPermitted.add("sso");
        orgAdminPermitted.add("activeDirectory");
        orgAdminPermitted.add("requesterUDF");
        orgAdminPermitted.add("currencyConfig");

    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        String forwardTo = request.getParameter("forwardTo");
        // True for an MDH setup or when more than one portal is accessible; it is used only for
        // the instancesettings check.
        boolean is_mdh_setup = (MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size() > 1);

        // softwareMetering returns before any role or module check.
        if ("softwareMetering".equals(forwardTo)) {
            return mapping.findForward(forwardTo);
        }

        if ("requester".equals(forwardTo)) {
            String userViewType = request.getParameter("userViewType");
            if (userViewType != null) {
                // Only SDAdmin may open the inactive-users requester view.
                if ("inactiveUsers".equals(userViewType) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    return mapping.findForward("AuthError");
                }
            }
        }

        // An org admin in an MDH setup may open requester and technician pages and bypasses the
        // site-admin check below.
        boolean isOrgAdminInESMSetup = MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");

        // This check uses container roles from the request; a site admin also needs at least one
        // site returned for "ForHeader".
        if (("requester".equals(forwardTo) || "technician".equals(forwardTo)) && !(request.isUserInRole("SDAdmin") || (request.isUserInRole("SDSiteAdmin") && !ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty()) || isOrgAdminInESMSetup)) {
            return mapping.findForward("AuthError");
        }

        if (("changetype".equals(forwardTo) || "risk".equals(forwardTo) || "reasonforchange".equals(forwardTo) || "changeroles".equals(forwardTo) || "changestage".equals(forwardTo) || "stageandstatus".equals(forwardTo) || "changeworkflow".equals(forwardTo) || "changeudf".equals(forwardTo) || "changetemplate".equals(forwardTo) || "changeclosurecode".equals(forwardTo) || "changemanclose".equals(forwardTo) || "changeautoaction".equalsIgnoreCase(forwardTo)) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            // Change pages without the ChangeModule license get a license error message and an
            // empty module attribute for the error page.
            request.setAttribute("ErrorMsg", bnd.getString("sdp.change.license.error"));
            request.setAttribute("module", "");
            return mapping.findForward("AuthError");
        }

        // Each page group below requires its module, and the license pages also require an IT
        // helpdesk.
        if (("licenseudf".equals(forwardTo) || "agreementudf".equals(forwardTo) || "licenseTypes".equals(forwardTo) || "importswlicenses".equals(forwardTo)) && ((!MDHSettings.getInstance().isITHelpdesk()) || (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")))) {
            return mapping.findForward("AuthError");
        } else if (("purchaseudf".equals(forwardTo) || "purchaserequestudf".equals(forwardTo) || "prsettings".equals(forwardTo) || "purDefconfig".equals(forwardTo)) && !ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
            return mapping.findForward("AuthError");
        }else if("contractsUDF".equals(forwardTo) && !ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")){
            return mapping.findForward("AuthError");
        }
        else if ("translations".equals(forwardTo) && !MDHSettings.getInstance().isOrganizationAdmin() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return mapping.findForward("AuthError");
        } else if ("instancesettings".equals(forwardTo) && (!is_mdh_setup || !MDHSettings.getInstance().isPortalOwner())) {
            return mapping.findForward("AuthError");
        }

        String showWizard = null;
        String previousButton = null;
        String nextButton = null;
        String exitButton = null;
        String setUpModule = null;
        String isFirstLogin = null;
        String wizardName = null;

        SetUpWizardForm f = (SetUpWizardForm) form;

        // Precedence is the request parameter, then the form value, then "true".
        showWizard = request.getParameter("showWizard");
        if(showWizard == null || showWizard.equals(""))
            showWizard = f.getShowWizard();

        if(showWizard == null || showWizard.equals(""))
            showWizard = "true";

        previousButton = f.getPreviousButton();
        nextButton = f.getNextButton();
        exitButton = f.getExitButton();
        setUpModule = f.getSetUpModule();
        isFirstLogin = request.getParameter("isFirstLogin");
        wizardName = request.getParameter("wizardName");

        List roles = ServiceDeskUtil.getInstance().getRole();

        ArrayList permitted = new ArrayList();
        permitted.add("site");
        permitted.add("department");
        permitted.add("requester");
        permitted.add("technician");
        permitted.add("home");
        permitted.add("exitWizard");
        siteAdminPermitted = permitted;

        // The ordered module list for wizardName drives previous/next navigation; its first and
        // last names go into the session only when it is non-empty.
        Vector moduleVec = AdminUtil.getInstance().getModules(wizardName,permitted);
        if(!moduleVec.isEmpty()){
            HttpSession session = request.getSession(true);
            session.setAttribute("firstelement", moduleVec.firstElement().toString() );
            session.setAttribute("lastelement", moduleVec.lastElement().toString());
        }

        boolean isHelpdeskConfig = roles.contains("HelpdeskConfig");

        if(wizardName != null && wizardName.equals("reqFromCustom")){
            request.setAttribute("wizardName", "reqFromCustom");
        }

        // Branches take precedence in order: first login, exit, previous, then next.
        if(isFirstLogin != null && isFirstLogin.equals("true")){
            request.setAttribute("isFirstLogin", "true");
             f.setSetIsFirstLogin("true");
            try{
                Criteria c = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"Server_StartUp",QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "ISFIRSTLOGIN" ,QueryConstants.EQUAL));

                // A failure to clear ISFIRSTLOGIN is logged and recorded but does not stop the
                // request.
                DBUtilities.getInstance().updateColumnStatus("GlobalConfig","PARAMVALUE","false",c);
            }catch(Exception e){
                logger.log(Level.SEVERE,"Exception while trying to update ISFIRSTLOGIN as false.",e);
                try{
                    ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk",e.getMessage(),"");
                } catch (Exception se){
                    logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to update ISFIRSTLOGIN as false.",se);
                }
            }
            if(!ServiceDeskUtil.getInstance().isAssetBuild()){
                forwardTo = "home";
            }else{
                forwardTo = "AEGettingStarted";
            }
        } else if(exitButton != null){
            forwardTo = "exitWizard";
            showWizard = "false";
            request.setAttribute("isFirstLogin", "false");
            f.setSetIsFirstLogin("true");
            request.setAttribute("wizardName", (String) null);
        } else if(previousButton != null){
            // Example: with modules [site, department, requester] and setUpModule "department"
            // (index 1), previous gives "site" and next gives "requester". Going previous from
            // index 0, or when setUpModule is absent (index -1), calls get with a negative index
            // and throws ArrayIndexOutOfBoundsException.
            int temp = moduleVec.indexOf(setUpModule);
            forwardTo = (String) moduleVec.get(temp - 1);
        } else if(nextButton != null){
            int temp = moduleVec.indexOf(setUpModule);
            forwardTo = (String) moduleVec.get(temp + 1);
        }

        if(forwardTo == null)
            forwardTo = "exitWizard";

        logger.log(Level.INFO, " forwardTo : {0}" , forwardTo );
        request.setAttribute("setUpModule", forwardTo);
        request.setAttribute("showWizard", showWizard);

        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {

            boolean isSDSiteAdmin = roles.contains("SDSiteAdmin");
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                isSDSiteAdmin &= !roles.contains("SDAccountAdmin");
            }

            // A site admin (excluding account admins under an MSP license) is rejected when the
            // page is outside the six permitted pages or no sites are returned for
            // "AdminSettings". HelpdeskConfig, org admins in ESM and org-admin pages are exempt.
            if (isSDSiteAdmin && (!permitted.contains(forwardTo) || ServiceDeskUtil.getInstance().getSites((Long) null, "AdminSettings").isEmpty()) && !isHelpdeskConfig && !isOrgAdminInESMSetup && !orgAdminPermitted.contains(forwardTo)) {
                return mapping.findForward("AuthError");
            }
        }

        // These checks run after navigation because next or previous can change forwardTo.
        if (forwardTo.equals("servicecatalogudf") && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            return mapping.findForward("AuthError");
        }

        if (forwardTo.equals("PerformanceSettings") && !MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
            return mapping.findForward("AuthError");
        }
        if("servicecatalogudf".equals(forwardTo)) {
           request.setAttribute("forwardName","servicecatalogudf"); 
        }
        request.setAttribute("forwardTo", forwardTo);
        if(nextButton!=null || previousButton!=null){
            if(("changetype".equalsIgnoreCase(forwardTo)) || ("leaveType".equalsIgnoreCase(forwardTo)) || ("priority".equalsIgnoreCase(forwardTo))){
                ActionForward actionForward = mapping.findForward(forwardTo);
                String path = actionForward.getPath();
                // The mapped path is assumed to already carry a query string, since "&forwardTo="
                // is appended directly, for example "...?a=b" becomes
                // "...?a=b&forwardTo=priority".
                path = path+"&forwardTo="+forwardTo;
                ActionForward toActionForward = new ActionForward(path);
                return toActionForward;
            }
        }
        return mapping.findForward(forwardTo);
    }

}
