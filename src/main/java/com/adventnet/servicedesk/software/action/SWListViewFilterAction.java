/*
 * Prepares filter state for the software list view after the help-desk mode and ViewInventoryWS
 * checks. A swId parameter short-circuits to the workstation list. Otherwise the site and
 * manufacturer filters are each resolved from a request parameter, then a cookie, then -1; they
 * are checked against site restrictions and stored on the form and request. The search text
 * decides which type lists are built, and the helper methods each put a list of CommonListForm
 * name/id pairs on the request. Any failure during setup posts a failure message but still
 * forwards to the list view.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.software.form.SWListViewFilterForm;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Class called when the list of software is seen. It prepares the site,
 * manufacturer, software type and compliance type filters for the software
 * list view, or forwards to the workstation list for a given software.
 * </p>
 * 
 * 
 * @see com.adventnet.servicedesk.software.util.SoftwareUtil
 */
public class SWListViewFilterAction {

	private static Logger logger = Logger.getLogger(SWListViewFilterAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, Exception {
		// The searchText parameter is stored as the forwardedFrom attribute and read back below,
		// so it takes precedence over a forwardedFrom parameter. Only when it is absent is the
		// parameter used.
		request.setAttribute("forwardedFrom", request.getParameter("searchText"));
		if (MDHSettings.getInstance().isITHelpdesk()) {
			if(!(ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")))
			{
				return mapping.findForward("AuthError");
			}
			// This only flags a scheduled compliance run that is in progress; the listing goes on
			// either way.
			if (ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()) {
				request.setAttribute("compliance_running", "true");
			}
			request.setAttribute("tabName", (ResourcesUtil.getInstance()
					.getResourceBundle(request).getString("sdp.header.software")));
			request.setAttribute("leftPanelView", "Software");
			SWListViewFilterForm userForm = (SWListViewFilterForm) form;
			String attribute = "software";
			String swIdStr = request.getParameter("swId");
			// A swId parameter skips all filter setup and forwards straight to the workstation
			// list, with the raw ID string as the criteria.
			if (swIdStr != null) {
				try {
					request.setAttribute("swcriteria", swIdStr);
					return mapping.findForward("showListviewWS");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				String searchText = (String) request
						.getAttribute("forwardedFrom");
				if (searchText == null) {
					searchText = request.getParameter("forwardedFrom");
				}
				userForm.setForwardedFrom(searchText);

				// setting site id
				Long siteId = null;
				// Site order is the site parameter, then the swlist_siteId cookie, then -1. A
				// cookie that is not a number also gives -1; for example, no parameter and cookie
				// "abc" yield -1. A non-numeric site parameter is not caught here and reaches the
				// outer catch.
				if(request.getParameter("site")!=null)
				{
					siteId = new Long(request.getParameter("site"));
				}

				if (siteId == null) {
					String tmpId = CommonAssetUtil.getInstance().getCookieValue(request, "swlist_siteId");
					if(tmpId != null) {
						try {
							siteId = Long.valueOf(tmpId);
						}
						catch (Exception exp) {
							siteId = -1L;
						}
					}
					else {
						siteId = -1L;
					}
				}
				// Under restricted access, site -2 (shown below with the no-site label) needs the
				// "Resources not in any site" role. A positive site must be one the technician can
				// access, while -1 passes both checks.
				if ((siteId != null) && (siteId==-2) && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
					return mapping.findForward("AuthError");
				}
				if(ServiceDeskUtil.getInstance().isRestrictedAccess() && (siteId != null) && (siteId>0) && !(TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId))){
					return mapping.findForward("AuthError");
				}
				
				// The site component appears for more than one user site, or for exactly one site
				// plus the role for resources in no site. For example, two sites show it, and one
				// site without that role hides it.
				Map userSites = new SoftwareUtil().getUserSites();
				if(userSites.size()>1||(userSites.size()==1 && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))){
					request.setAttribute("showSiteComponent", Boolean.TRUE);
				}
				
				// Setting software type
				Long swTypeId = null;
				
				/*
				 * Setting SW Compliance Type
				 */
				String swComplainceType = null;
				
				// Setting software manufacturer
				Long softwareManufacturer = null;
				// The manufacturer is resolved in the same order as the site: parameter, then the
				// swlist_softwareManufacturer cookie, then -1 for a missing or non-numeric cookie.
				if(request.getParameter("softwareManufacturer")!=null){
					softwareManufacturer = new Long(request.getParameter("softwareManufacturer"));
				}

				if(softwareManufacturer == null) {
					String tmpId = CommonAssetUtil.getInstance().getCookieValue(request, "swlist_softwareManufacturer");
					if(tmpId != null) {
						try {
							softwareManufacturer = Long.valueOf(tmpId);
						}
						catch (Exception exp) {
							softwareManufacturer = -1L;
						}
					}
					else {
						softwareManufacturer = -1L;
					}
				}
				
				// Without search text, the manufacturer and home-page flags go on the form and
				// request, the type list has no search entry, and forwardedFrom becomes "NIL".
				// With search text, the manufacturer is not stored, the type is forced to "-1" to
				// match the appended searched-software entry, and the text is kept.
				if (searchText == null){
					userForm.setSite(siteId);
					userForm.setSoftwareManufacturer(softwareManufacturer);
					request.setAttribute("softwareManufacturer", softwareManufacturer);
					request.setAttribute("siteId", siteId);
					request.setAttribute("isFromSoftwareHomePage", request.getParameter("isFromSoftwareHomePage"));
					request.setAttribute("fromRarelyUsedLink", request.getParameter("fromRarelyUsedLink"));
					logger.log(Level.INFO, "Search text is null.");
					addSWComplianceTypes(request);
					addSoftwareTypes(request , null,false);
					addOtherSoftwareTypes(request, swTypeId);
					request.setAttribute("forwardedFrom", "NIL");
				} else {
					userForm.setSite(siteId);
					request.setAttribute("siteId", siteId);
					userForm.setSwType("-1");
					addSWComplianceTypes(request);
					addSoftwareTypes(request, null, true);
					addOtherSoftwareTypes(request, null);
					request.setAttribute("forwardedFrom", searchText);
				}
				// To display value in the site component
				if(siteId>0){
					request.setAttribute("selectedSiteName", ServiceDeskUtil.getInstance().getSiteName(siteId));
				}else if(siteId == -2){
					request.setAttribute("selectedSiteName", new SDResourceBundle(request).getString("sdp.admin.technician.addtechnician.nosite"));
				}
				else {
					request.setAttribute("selectedSiteName", new SDResourceBundle(request).getString("sdp.reports.globalview.allsites"));
				}
				// Manufacturer -1 gets the generic filter label and a positive ID gets its
				// looked-up name; 0 or other negatives set no name.
				if(softwareManufacturer == -1){
					request.setAttribute("selectedMfgName", new SDResourceBundle(request).getString("sdp.software.license.listview.swmfg.filter"));
				}else if(softwareManufacturer>0){
					request.setAttribute("selectedMfgName", new SoftwareRepository().getSoftwareManufacturerName(softwareManufacturer));
				}

				logger.log(Level.INFO, "Going to fetch sw for the params : attribute : {0}, sw type : {1}, search : {2}", new Object[] { attribute, swTypeId, searchText });
			} catch (Exception e) {
				String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.softwareAction.listProblemMsg");
				logger.log(Level.SEVERE, message, e);
				ServiceDeskUtil.addFailureMessage(request, message, true);
			}
			return mapping.findForward("showList" + attribute);
		}
		return mapping.findForward("AuthError");
	}

	/**
	 * The SoftwareType list has an "all software" entry with id "0" first, then the repository
	 * types minus excludeType. With addSearch, a final "searched software" entry with id "-1" is
	 * added.
	 */
	private void addSoftwareTypes(HttpServletRequest request, Long excludeType,
			boolean addSearch) throws Exception {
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
	
	/*
	 * Adds SW Compliance Types dynamically
	 */
	private void addSWComplianceTypes(HttpServletRequest request) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(request);
		ArrayList list = new ArrayList();
		
		// A null criteria fetches every compliance type row. When none exist, containsTable is
		// false and the list holds only the "all" entry with id "0".
		DataObject swComplianceDO = DataAccessUtil.getInstance().get("SWComplianceType", (Criteria) null);
		
		CommonListForm clf = new CommonListForm();
		clf.setName(bnd.getString("sdp.inventory.common.filter.all"));
		clf.setId("0");
		list.add(0, clf);
		
		if(swComplianceDO.containsTable("SWComplianceType"))
		{
			Iterator it = swComplianceDO.getRows("SWComplianceType");
			while(it.hasNext())
			{
				Row swComplianceRow = (Row)it.next();
				CommonListForm clf1 = new CommonListForm();
				clf1.setName((String)swComplianceRow.get("COMPLIANCETYPE"));
				clf1.setId(((Long)swComplianceRow.get("SWCOMPLIANCETYPEID")).toString());
				
				list.add(clf1);
			}
		}
		request.setAttribute("SWComplianceType", list);
	}

	/**
	 * OtherSoftwareType holds the same types without the added "all" or "searched" entries.
	 */
	private void addOtherSoftwareTypes(HttpServletRequest request,
			Long excludeType) throws Exception {
		ArrayList list = getSoftwareType(excludeType);
		request.setAttribute("OtherSoftwareType", list);
	}

	/**
	 * Converts the repository's name-to-ID map into name/id pairs in the map's iteration order,
	 * skipping any type whose ID equals excludeType; null excludes nothing. Each call returns a
	 * new list, so the entries addSoftwareTypes inserts never appear in OtherSoftwareType.
	 */
	private ArrayList getSoftwareType(Long excludeType) throws Exception {
		ArrayList list = new ArrayList();
		Map softwareTypes = new SoftwareRepository().getSoftwareTypes();
		Iterator iterator = softwareTypes.keySet().iterator();
		while (iterator.hasNext()) {
			String typeName = (String) iterator.next();
			Long typeId = (Long) softwareTypes.get(typeName);
			if ((excludeType != null) && (excludeType.longValue() == typeId.longValue())) {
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
