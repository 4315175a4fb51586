/*
 * Prepares the software admin console page. execute reads the site and manufacturer filters,
 * writes them back to the form and the request, and fills request attributes with drop-down lists
 * of compliance types, software types and manufacturers. It then forwards to the view named by the
 * form's console filter. Each private helper builds a list of CommonListForm name/id pairs, and
 * getSoftwareType, which reads the type map from SoftwareRepository, feeds both software-type
 * lists. Any exception while preparing the lists is logged and reported as a failure message, and
 * the page is still forwarded.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.software.form.AdminConsoleForm;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminConsoleAction {

    private static Logger logger = Logger.getLogger(AdminConsoleAction.class.getName());

    /**
     * Returns the forward named by getConsoleFilter whether or not building the attributes failed.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException, Exception {
        // These two attributes are set before the try block, so they are present even when the
        // lists fail to load.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.software"));
        request.setAttribute("leftPanelView", "Software");
        AdminConsoleForm userForm = (AdminConsoleForm) form;
        String attribute = "software";
        try {

            Long siteId = userForm.getSite();
            // A missing site becomes -1, which falls into the "all sites" branch further down.
            if (siteId == null) {
                siteId = -1L;
            }
            Map userSites = new SoftwareUtil().getUserSites();
            // The site chooser is shown only when the user has more than one site.
            if (userSites.size() > 1) {
                request.setAttribute("showSiteComponent", Boolean.TRUE);
            }
            
            Long swTypeId = null;
            String swComplainceType = null;
            Long softwareManufacturer = null;
            // The manufacturer parameter is parsed as a Long. A non-numeric value throws
            // NumberFormatException, which the catch below turns into a failure message.
            if(request.getParameter("softwareManufacturer")!=null){
                softwareManufacturer = new Long(request.getParameter("softwareManufacturer"));
            }
                
            userForm.setSite(siteId);

            userForm.setSoftwareManufacturer(softwareManufacturer);
            
            request.setAttribute("softwareManufacturer", softwareManufacturer);
            request.setAttribute("siteId", siteId);
            request.setAttribute("isFromSoftwareHomePage", request.getParameter("isFromSoftwareHomePage"));
            request.setAttribute("fromRarelyUsedLink", request.getParameter("fromRarelyUsedLink"));
            logger.log(Level.INFO, "Search text is null.");
            addSWComplianceTypes(request);
            // With no excluded type and no search entry, SoftwareType holds the "all software"
            // entry with id 0, followed by each type.
            addSoftwareTypes(request, null, false);
           
            // swTypeId is still null here, so no type is excluded and OtherSoftwareType holds
            // every type.
            addOtherSoftwareTypes(request, swTypeId);
            request.setAttribute("forwardedFrom", "NIL");
            // A positive id shows that site's name, -2 shows the "no site" label, and any other
            // value, including the default -1, shows the "all sites" label.
            if (siteId > 0) {
                request.setAttribute("selectedSiteName", ServiceDeskUtil.getInstance().getSiteName(siteId));
            } else if (siteId == -2) {
                request.setAttribute("selectedSiteName", new SDResourceBundle(request).getString("sdp.admin.technician.addtechnician.nosite"));
            } else {
                request.setAttribute("selectedSiteName", new SDResourceBundle(request).getString("sdp.reports.globalview.allsites"));
            }
            request.setAttribute("swmanufacturers", new SoftwareRepository().getSoftwareManufacturerList().getRows("SoftwareManufacturer"));

        } catch (Exception e) {
            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.softwareAction.listProblemMsg");
            logger.log(Level.SEVERE, message, e);
            ServiceDeskUtil.addFailureMessage(request, message, true);
        }
        return mapping.findForward(userForm.getConsoleFilter());
    }

    /**
     * Puts the "all software" entry with id "0" first, then each type from getSoftwareType. When
     * addSearch is true, a "searched software" entry with id "-1" is added at the end. For
     * example, types A and B give [All(0), A, B], or [All(0), A, B, Searched(-1)] with addSearch.
     */
    private void addSoftwareTypes(HttpServletRequest request, Long excludeType, boolean addSearch) throws Exception {
        
        SDResourceBundle bnd = new SDResourceBundle(request);
        ArrayList list = getSoftwareType(excludeType);
        CommonListForm clf = new CommonListForm();
        clf.setName(bnd.getString("sdp.inventory.common.filter.allsoftware"));
        clf.setId("0");
        list.add(0, clf);
        if (addSearch) {
            clf = new CommonListForm();
            clf.setName(bnd.getString("sdp.inventory.common.filter.searchedsoftware"));
            clf.setId("-1");
            list.add(clf);
        }
        request.setAttribute("SoftwareType", list);
    }
    
    /**
     * Builds an "all" entry with id "0", followed by one entry per SWComplianceType row, named by
     * COMPLIANCETYPE and identified by SWCOMPLIANCETYPEID.
     */
    private void addSWComplianceTypes(HttpServletRequest request) throws Exception {
        
        SDResourceBundle bnd = new SDResourceBundle(request);
        ArrayList list = new ArrayList();
        // A null criteria fetches every row of the table.
        DataObject swComplianceDO = DataAccessUtil.getInstance().get( "SWComplianceType", (Criteria)null);
        CommonListForm clf = new CommonListForm();
        clf.setName(bnd.getString("sdp.inventory.common.filter.all"));
        clf.setId("0");
        list.add(0, clf);
        // When the result holds no such table, the list keeps only the "all" entry.
        if(swComplianceDO.containsTable("SWComplianceType")){
            Iterator it = swComplianceDO.getRows("SWComplianceType");
            while(it.hasNext()){
                Row swComplianceRow = (Row)it.next();
                CommonListForm clf1 = new CommonListForm();
                clf1.setName((String)swComplianceRow.get("COMPLIANCETYPE"));
                clf1.setId((((Long)swComplianceRow.get("SWCOMPLIANCETYPEID")).toString()));
                list.add(clf1);
            }    
        }
        request.setAttribute("SWComplianceType", list);
    }

    private void addOtherSoftwareTypes(HttpServletRequest request, Long excludeType) throws Exception {
        ArrayList list = getSoftwareType(excludeType);
        request.setAttribute("OtherSoftwareType", list);
    }

    /**
     * Turns the type-name-to-id map from SoftwareRepository into name/id entries, in the map's key
     * iteration order. The entry whose id equals excludeType is skipped, and a null excludeType
     * keeps every type.
     */
    private ArrayList getSoftwareType(Long excludeType) throws Exception {
        ArrayList list = new ArrayList();
        Map softwareTypes = new SoftwareRepository().getSoftwareTypes();
        Iterator iterator = softwareTypes.keySet().iterator();
        logger.log(Level.FINE, "Enumerating Software type : ");
        while (iterator.hasNext()) {
            String typeName = (String) iterator.next();
            Long typeId = (Long) softwareTypes.get(typeName);
            // longValue() unboxes both sides, so the ids are compared by value, not by object
            // identity.
            if (excludeType != null && excludeType == typeId.longValue()) {
                continue;
            }
            CommonListForm clf = new CommonListForm();
            clf.setName(typeName);
            clf.setId(typeId.toString());
            list.add(clf);

        }
        return list;
    }

}
