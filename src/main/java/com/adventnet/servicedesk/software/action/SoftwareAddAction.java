/*
 * Creates a software entry, or a software suite, through SDPAPIUtil's add API from a submitted
 * form; on a plain visit it renders the empty add form. execute checks helpdesk mode and the
 * CreateInventoryWS permission. On a submit it calls handleAdd, marks the chosen or rule-derived
 * workstations as suite installations, and redirects to the new software's workstation list. On a
 * plain visit it fills form defaults and the type, category and manufacturer lists for the page.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.software.form.SoftwareAddForm;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareAddAction {
    private static Logger logger = Logger.getLogger(SoftwareAddAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
      if (MDHSettings.getInstance().isITHelpdesk()) {
        // The permission is checked first, so neither the form nor a submit is reachable without
        // CreateInventoryWS.
        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"CreateInventoryWS")) return mapping.findForward("AuthError");
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.software"));
        request.setAttribute("leftPanelView","New Software");
        SoftwareAddForm userForm = (SoftwareAddForm) form;
        if (userForm.getSwAdd() != null) {
            logger.log(Level.INFO, "Software add invoked*.");
            Long ruleId = userForm.getSuiteRuleId();
            // A suite rule id above 0 is refused when AssetUtil.isRemote is set, before any
            // software is created.
            if(AssetUtil.isRemote && ruleId>0)
            {
                return mapping.findForward("AuthError");
            }
            // handleAdd returns null when the API call fails, and both the suite-installation
            // update and the redirect depend on a non-null id.
            Long softwareId = handleAdd(userForm,request);
            Long[] workstationIds = userForm.getWorkstationIds();
            // When a rule is chosen, the posted workstation ids are replaced by those returned for
            // the suite components under that rule; ruleId 0 keeps the form's ids.
            if(ruleId>0)
            {
                workstationIds = new SoftwareUtil().getSuiteInstallationIds(userForm.getSuitesoftwares(),null,ruleId);
            }

            if(softwareId!=null && workstationIds!=null && workstationIds.length>0){
                new SoftwareUtil().updateAsSuiteInstallation(softwareId,workstationIds);
            }
            // On success the redirect goes to the workstation list with the new id as criteria. A
            // failed add returns to the software list, carrying the failure message that handleAdd
            // added to the request.
            if(softwareId!=null) return new ActionForward("/SWWorkstationListView.do?criteria="+softwareId);
            return mapping.findForward("show_software_list");
        } else if (userForm.getCancel() != null) {
            return mapping.findForward("show_software_list");
        }
        // A fresh form defaults to the type named "Managed" and to a manufacturer looked up by a
        // fixed name.
        userForm.setType(new SoftwareRepository().getSoftwareTypeId("Managed").toString());
        userForm.setSoftwareManufacturer(new SoftwareRepository().getSoftwareManufacturerId("Microsoft Corporation"));
        getSoftwareType(request);
        getSWCategorys(request);
        request.setAttribute("softwareManufacturer",new SoftwareRepository().getSoftwareManufacturerList().getRows("SoftwareManufacturer"));
        return mapping.findForward("software_add_form");
      } else {
            return mapping.findForward("AuthError");
          }
    }

    /**
     * Builds id/name pairs for every software type, sorted by name in ascending order. An empty
     * table gives an empty list, but a query failure is only logged and leaves software_type
     * unset.
     */
    private void getSoftwareType(HttpServletRequest request) {
        ArrayList list = new ArrayList();
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareType"));
            sql.addSelectColumn(Column.getColumn("SoftwareType", "*"));
            Column col = Column.getColumn("SoftwareType", "SOFTWARETYPE");
            SortColumn sortCol = new SortColumn(col, true);
            sql.addSortColumn(sortCol);
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            if (!dObject.isEmpty()) {
                Iterator iterator = dObject.getRows("SoftwareType");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    CommonListForm clf = new CommonListForm();
                    clf.setId(((Long) row.get("SOFTWARETYPEID")).toString());
                    clf.setName((String) row.get("SOFTWARETYPE"));
                    list.add(clf);
                }
            }
            request.setAttribute("software_type", list);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching software type.", e);
        }
    }

    /**
     * Same shape as the type list, except the first entry is a select-category placeholder with id
     * "0". The attribute is set even after a query failure, holding just that placeholder.
     */
    private void getSWCategorys(HttpServletRequest request) throws Exception {
        ArrayList list = new ArrayList();
        CommonListForm clf = new CommonListForm();
        clf.setId("0");
        clf.setName(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addSWAction.selcat"));
        list.add(clf);
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareCategory"));
            sql.addSelectColumn(Column.getColumn("SoftwareCategory", "*"));
            Column col = Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY");
            SortColumn sortCol = new SortColumn(col, true);
            sql.addSortColumn(sortCol);
            DataObject swCategoryDO = DataAccessUtil.getInstance().get(sql);
            if (swCategoryDO.containsTable("SoftwareCategory")) {
                Iterator it = swCategoryDO.getRows("SoftwareCategory");
                while (it.hasNext()) {
                    Row swCategoryRow = (Row) it.next();
                    Long swCategoryId = (Long) swCategoryRow.get("SOFTWARECATEGORYID");
                    String swCategory = (String) swCategoryRow.get("SOFTWARECATEGORY");

                    clf = new CommonListForm();
                    clf.setId(swCategoryId.toString());
                    clf.setName(swCategory);
                    list.add(clf);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching software category.", e);
        }
        request.setAttribute("software_category", list);
    }

    /**
     * Builds the JSON body from the form and posts it as "software_suite" when suite components
     * are given, or as "software" otherwise. Returns the new id, or null if the call failed.
     */
    private Long handleAdd(SoftwareAddForm form,HttpServletRequest request) throws Exception{
        String swName = form.getSoftwareName();
        String version = form.getVersion();
        String type = form.getType();
        String desc = form.getDesc();
        String category = form.getCategory();
        Long swmfg = form.getSoftwareManufacturer();
        Long softwareId = null;
        Double cost = form.getCost();

        APIRequest apiRequest = null;
        JSONObject softwareObject = new JSONObject();

        softwareObject.put("name", swName);
        // The version is left out when null or empty and trimmed otherwise: " 2.0 " becomes "2.0",
        // while a blank "  " is sent as an empty string.
        if(version != null && !version.isEmpty()) {
            softwareObject.put("product_version", version.trim());
        }
        softwareObject.put("type", new JSONObject().put("id", type));
        softwareObject.put("category", new JSONObject().put("id", category));
        softwareObject.put("manufacturer", new JSONObject().put("id", swmfg));
        softwareObject.put("description", desc);
        // Cost is sent only when the ServiceCatalog module is enabled, and it is passed through
        // getDouble2Dec first.
        if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
            softwareObject.put("cost", ServiceDeskUtil.getDouble2Dec(cost));
        }

        Long[] suiteSoftwareIds = form.getSuitesoftwares();
        if(suiteSoftwareIds != null && suiteSoftwareIds.length > 0){
            ArrayList<JSONObject> suiteComponents = new ArrayList<JSONObject>();
            // Each component id is wrapped in its own object, so ids 3 and 7 become
            // [{"id":3},{"id":7}].
            for(Long swId : suiteSoftwareIds){
                JSONObject suiteComponentObject = new JSONObject().put("id", swId);
                suiteComponents.add(suiteComponentObject);
            }
            softwareObject.put("suite_components", new JSONArray(suiteComponents));
            // rule_value is sent only for suites; it is 0 when no rule was chosen.
            if(form.getSuiteRuleId()!=null) {
                softwareObject.put("rule_value", form.getSuiteRuleId());
            }
            apiRequest = SDPAPIUtil.invokeAddAPI("software_suite", null, softwareObject, SDPAPIUtil.getLoggedInUser(), true, false, false, false, null, false, true);
        }else {
            apiRequest = SDPAPIUtil.invokeAddAPI("software", null, softwareObject, SDPAPIUtil.getLoggedInUser(), true, false, false, false, null, false, true);
        }
        // On failure, only the first message in the response status is logged and added as the
        // failure message, and softwareId stays null.
        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
           JSONObject response = apiRequest.er.getResultJSON(EntityOperation.ADD);
           JSONArray responseMessages = response.getJSONObject("response_status").getJSONArray("messages");
           logger.log(Level.SEVERE, responseMessages.getJSONObject(0).getString("message"));
           ServiceDeskUtil.addFailureMessage(request, responseMessages.getJSONObject(0).getString("message"), false);
       }
        else{
            // The new id is read from the returned data and used to attach the inline images
            // posted as "images" parameters before the success message is added.
            JSONObject response = (JSONObject)apiRequest.result.er.getData();
            softwareId = response.getLong("id");
            String[] imagesArr = request.getParameterValues("images");
            SoftwareUtil.getInstance().handleSoftwareInlineImages(imagesArr, softwareId);
            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addSWAction.successMsg");
            ServiceDeskUtil.addSuccessMessage(request,message);
        }
        return softwareId;
    }
}
