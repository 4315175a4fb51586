/*
 * Dispatches software-inventory requests on the "operation" request parameter, or on "action" when
 * "operation" is absent. A role check and a site-access check run first. Each branch then either
 * sets request attributes and returns a named forward for a view, or writes a plain-text, XML or
 * JSON reply straight to the response and returns null. Most branches only parse parameters and
 * shape output, leaving the work to SoftwareUtil, SoftwareAPIUtil, CommonAssetUtil or the v3 API
 * helper. Exceptions that a branch does not catch reach one handler, which rolls back, logs, adds
 * a failure message and returns the "showHomePage" forward.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.form.SoftwareHomeForm;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.LicenseDetails;
import com.adventnet.servicedesk.software.util.SoftwareTypeDetails;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Keeps no per-request state; the only field is the logger, so every request's data lives in
 * execute's locals.
 */
public class SoftwareHomeAction {

	private Logger logger = Logger.getLogger(SoftwareHomeAction.class.getName());

	/**
	 * Returns a forward when a view should render, or null when the branch has already written and
	 * closed the response body; callers must not render anything after a null.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {

		// Access is allowed only in IT-helpdesk mode, and then only to users holding
		// ViewInventoryWS; in any other mode every request ends at AuthError.
		if(MDHSettings.getInstance().isITHelpdesk()) {
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
				return mapping.findForward("AuthError");
			}
		}else {
			return mapping.findForward("AuthError");
		}
		// Default forward, returned after the home-page branch, after an exception caught below,
		// and by any branch that ends without its own return.
		String forward= "showHomePage";
		// Localized failure text, prepared up front so the outer catch can log it and show it
		// without touching the request again.
		String message=ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.asset.software.license.adderror");
		req.setAttribute("tabName","Software");
		String operation		=			req.getParameter("operation");

		if(operation == null) {
			operation				=		req.getParameter("action");
		}

		SDResourceBundle rb = new SDResourceBundle(req);
		// "site" wins over "siteId" when both are sent. Parsing happens before the try, so a
		// non-numeric value throws out of execute instead of reaching the rollback handler.
		String requestSiteId = (req.getParameter("site") == null ? req.getParameter("siteId") : req.getParameter("site"));
		// A site the user may not access is answered with a plain "failure: ..." body and a null
		// forward; no branch below runs.
		if((requestSiteId != null) && (!SoftwareUtil.getInstance().isUserCanAccessSite(Long.parseLong(requestSiteId)))) {
			res.setContentType("text/plain");
			res.setCharacterEncoding("UTF-8");
			PrintWriter out = res.getWriter();

			out.print("failure: "+rb.getString("sdp.common.noprivilege"));
			out.close();
			return null;
		}

		ServiceDeskUtil sdutil					=		ServiceDeskUtil.getInstance();
		SoftwareHomeForm formObj 				=		(SoftwareHomeForm) form;

		try {
			// The left-panel label is set only when the build is not an asset build.
			if(!(sdutil.isAssetBuild())){
				req.setAttribute("leftPanelView", "Software Summary");
			}
			ServiceDeskUtil.getSDAuthorizationUtil();
			// An absent operation is treated the same as "showhomepage".
			if(operation == null || "showhomepage".equals(operation)){
				req.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.software"));

				// Starts at -1 and takes the numeric "site" parameter when one is given.
				Long siteId1 = (long) - 1;
				if(req.getParameter("site") != null) {
					siteId1 = Long.parseLong(req.getParameter("site"));
				}

				if(siteId1 == null) {
					String tmpId = CommonAssetUtil.getInstance().getCookieValue(req, "swlist_siteId");
					if(tmpId != null) {
						siteId1 = Long.valueOf(tmpId);
					}else {
						siteId1 = (long) -1;
					}
				}

				Map userSites =				 new SoftwareUtil().getUserSites();
				// The site selector appears when the user has more than one site, or exactly one
				// site plus the "Resources not in any site" role.
				if((userSites.size() > 1) || ((userSites.size() == 1) && (sdutil.isUserContainsRole("Resources not in any site")))) {
					req.setAttribute("showSiteComponent",Boolean.TRUE);
				}

				// Picks the label from the id: a positive id gives that site's name, -2 gives the
				// nosite resource string, and any other value (for example -1 or 0) gives the
				// all-sites string.
				if(siteId1 > 0) {
					req.setAttribute("selectedSiteName",sdutil.getSiteName(siteId1));
				}else if(siteId1 == -2) {
					req.setAttribute("selectedSiteName",new SDResourceBundle(req).getString("sdp.admin.technician.addtechnician.nosite"));
				}else {
					req.setAttribute("selectedSiteName",new SDResourceBundle(req).getString("sdp.reports.globalview.allsites"));
				}

				req.setAttribute("organizationName",CommonAssetUtil.getInstance().getOrganizationName());

			} else if("fetchunderlicensedsites".equals(operation)){

				// Builds an XML document rooted at <data>, holding one or more compliance elements
				// for the software named by "softwareId".
				res.setContentType("text/xml");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out = res.getWriter();
				Long softwareId	=	Long.valueOf(req.getParameter("softwareId"));
				Long siteId1 = -1L;
				if(req.getParameter("siteId") != null) {
					siteId1	=	Long.valueOf(req.getParameter("siteId"));
					// A siteId of 0 is folded into -1 so both values take the same path below.
					siteId1 =  (siteId1 == 0)? -1:siteId1;
				}

				// Counts are wrapped in this anchor before they are passed as message arguments,
				// so the violation and over-license texts show them as links.
				String aTagStart = "<a href=\"/\" class=\"txt-ul\">";
				String aTagEnd = "</a>";
				out.print("<?xml version=\"1.0\" ?>");
				out.print("<data>");
				Map userSites 												= 		new SoftwareUtil().getUserSites();
				// True means the software's stored overall compliance may be shown in place of a
				// per-site breakdown. Restricted access clears it, and so does an MSP license with
				// an account other than "0".
				boolean overallCompliance									=		true;
				if(sdutil.isRestrictedAccess()){
					overallCompliance = false;
					if(siteId1 != null) {
						// With no site chosen, a restricted user is narrowed to a concrete site.
						// Example: userSites {5: "A"} without the role turns siteId1 into 5, so
						// the per-site branch runs. No sites plus the role turns it into -2.
						if(siteId1 == -1) {
							if((userSites != null) && (userSites.size() == 1) && ( !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) ){
								// With exactly one key the loop leaves siteId1 holding that key.
								Iterator it				=	userSites.keySet().iterator();
								while(it.hasNext()) {
									siteId1	=	(Long) it.next();
								}
							}else if((userSites != null) && (userSites.size() == 0) && (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) ){
								siteId1 = -2L;
							}
						}
					}
				}
				if(ServiceDeskUtil.getInstance().isMSPLicense()){
					String accId = req.getParameter("persistentAccountId");
					// A missing persistentAccountId is null, which is not equal to "0", so it also
					// clears the flag.
					if(!"0".equals(accId)){
						overallCompliance = false;
					}
				}

				// Example: an unrestricted user with one site sends siteId 0, which becomes -1;
				// the flag is still true, so only <overallCompliance> is written.
				if(overallCompliance && (siteId1 != null)  && siteId1 == -1 && (userSites != null) && ((userSites.size() == 1) || (userSites.size() == 0))){

					// Stored type 1, 2 and 3 pick the compliant, underlicensed and overlicensed
					// labels. Null or any other value leaves the element empty.
					Long complianceTypeId	=	 new SoftwareRepository().getSoftwareComplianceTypeId(softwareId);
					String complianceType	=	"";

					if(complianceTypeId != null){
						if(complianceTypeId == 1){
							complianceType	=	rb.getString("sdp.asset.software.compliant");
						}else if(complianceTypeId == 2){
							complianceType	=	rb.getString("sdp.asset.software.underlicensed");
						}else if(complianceTypeId == 3){
							complianceType	=	rb.getString("sdp.asset.software.overlicensed");
						}
					}
					out.print("<overallCompliance>"+complianceType+"</overallCompliance>");

				}else if(siteId1 == -1) {
					// Reached for -1 when the user has several sites or the flag was cleared. The
					// map is keyed by compliance type (1L, 2L, 3L) and holds counts.
					HashMap data = new SoftwareUtil().getSiteBasedCompliance(softwareId,siteId1);

					// The entries for 2L and 3L must be present here, because their values are
					// dereferenced without a null check; a missing one throws into the outer
					// handler.
					String[] args1 = {aTagStart + data.get(2L) + aTagEnd};
					if(Integer.valueOf(data.get(2L).toString()) > 0) {
						out.print("<violation><![CDATA["+rb.getString("ae.software.violation", args1)+"]]></violation>");
					}

					// An over-license message takes precedence. The compliant or overall element
					// is written only when the 3L count is zero and a 1L entry exists.
					String[] args2 = {aTagStart + data.get(3L)  + aTagEnd};
					if(Integer.valueOf(data.get(3L).toString()) > 0) {
						out.print("<overlicense><![CDATA["+rb.getString("ae.software.overlicense", args2)+"]]></overlicense>");
					} else if(data.get(1L) != null) {
						// SDAdmin users get the stored overall type for the software; anyone else
						// gets only the plain compliant label.
						if(sdutil.isUserContainsRole("SDAdmin")){
							Long complianceTypeId = null;
							// Under an MSP license with an account other than "0" the type is
							// fixed at 1, so the element reads compliant.
							if(ServiceDeskUtil.getInstance().isMSPLicense()){
								String accId = req.getParameter("persistentAccountId");
								if(!"0".equals(accId)){
									complianceTypeId = new Long(1);
								}
								else{
									complianceTypeId	=	 new SoftwareRepository().getSoftwareComplianceTypeId(softwareId);
								}
							}
							else{
								complianceTypeId	=	 new SoftwareRepository().getSoftwareComplianceTypeId(softwareId);
							}
							String complianceType	=	"";

							if(complianceTypeId != null){
								if(complianceTypeId == 1){
									complianceType	=	rb.getString("sdp.asset.software.compliant");
								}else if(complianceTypeId == 2){
									complianceType	=	rb.getString("sdp.asset.software.underlicensed");
								}else if(complianceTypeId == 3){
									complianceType	=	rb.getString("sdp.asset.software.overlicensed");
								}
							}
							out.print("<overallCompliance>"+complianceType+"</overallCompliance>");
						} else {
							out.print("<compliant>"+rb.getString("sdp.asset.software.compliant")+"</compliant>");
						}
					}
				}
				else if((siteId1 > 0)  || (siteId1 == (long) -2) ) {
					// For a concrete site or -2, the first positive count in the order 1, 2, 3
					// decides the label. Example: {1: 0, 2: 4, 3: 1} gives underlicensed.
					HashMap data = new SoftwareUtil().getSiteBasedCompliance(softwareId,siteId1);

					String complianceType = "";

					if((data.get(1L) != null) && (Integer.valueOf(data.get(1L).toString()) > 0)) {
						complianceType = rb.getString("sdp.asset.software.compliant");
					} else if((data.get(2L) != null) && (Integer.valueOf(data.get(2L).toString()) > 0)){
						complianceType = rb.getString("sdp.asset.software.underlicensed");
					} else if((data.get(3L) != null) && (Integer.valueOf(data.get(3L).toString()) > 0)) {
						complianceType = rb.getString("sdp.asset.software.overlicensed");
					}

					out.print("<overallCompliance>"+complianceType+"</overallCompliance>");
				}
				// The XML is complete here; returning null keeps the framework from rendering a
				// view over it.
				out.print("</data>");
				out.close();
				return null;
			} else if("removeSoftwareLicenses".equals(operation)){
				res.setContentType("text/plain");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out = res.getWriter();

				// Deleting licenses requires the DeleteInventoryWS permission; without it only the
				// no-access text is written.
				if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "DeleteInventoryWS")){
					// Under restricted access every id in "alllicenses" is checked first. The
					// first denied id ends the request before anything is deleted.
					if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
						Long userId= ServiceDeskUtil.getInstance().getUserId();
						String[] licIds = req.getParameterValues("alllicenses");
						for(String licId : licIds ){
							if(!AssetUtil.getInstance().isUserAllowed(userId, Long.valueOf(licId))){
								req.setAttribute("technicianAllowed","false");
								out.print(rb.getString("sdp.common.noprivilege"));
								out.close();
								return null;
							}
						}
					}
					// The reply is either "success" or a message from handleDeleteLicense.
					String msg = handleDeleteLicense(req);
					out.print(msg);
				}else{
					out.print(rb.getString("sdp.inventory.workstation.scan.err.msg.noaccessgrant"));	
				}

				out.close();
				return null;
			} else if("addsoftwareinstallation".equals(operation)){

				res.setContentType("text/plain");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out = res.getWriter();

				// "softwareId" is required. "workstationId" is optional, and when it is absent a
				// null array is passed on.
				Long[] softwares						=		new Long[]{Long.valueOf(req.getParameter("softwareId"))};
				Long[] workstations						=		null;
				if(req.getParameterValues("workstationId") != null) {
					String[] params						=		req.getParameterValues("workstationId");
					workstations						=		new Long[params.length];
					int i								=		0;
					for(String param : params) {
						workstations[i++]				=		Long.valueOf(param);
						// The access check runs inside the parse loop, so a denied id stops the
						// request before the installation call is made.
						if(sdutil.isRestrictedAccess()){
							boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(sdutil.getUserId(),workstations[i-1]);
							if(!isUserAllowedToViewAsset){
								req.setAttribute("technicianAllowed","false");
								out.print(rb.getString("sdp.common.noprivilege"));
								out.close();
								return null;
							}
						}
					}
				}

				// Failures from the add are reported to the client as "failed : <message>" and
				// never reach the rollback handler.
				try {
					SoftwareAPIUtil.getInstance().addSoftwareInstallations(softwares[0], workstations);

					out.print("success");
				}catch(Exception exp) {
					out.print("failed : "+exp.getMessage());
				}

				out.close();

				return null;
			} 
			else if("allocateLicenseToSite".equals(operation)){
				res.setContentType("text/plain");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out = res.getWriter();

				// Allocating licenses to a site requires CreateInventoryWS.
				if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "CreateInventoryWS")){

					Map userSites = new SoftwareUtil().getUserSites();

					// Defaults to -1. An explicit siteId must pass isUserCanAccessSite, or the
					// reply is "failure: ..." and nothing is allocated.
					Long selectedSiteId = (long) -1;
					if(req.getParameter("siteId") != null) {
						selectedSiteId	= Long.valueOf(req.getParameter("siteId"));
						if(!SoftwareUtil.getInstance().isUserCanAccessSite(selectedSiteId)) {
							out.print("failure: "+rb.getString("sdp.common.noprivilege"));
							out.close();
							return null;
						}
					}

					// Allocation runs only for one of the user's own sites other than -1, or for
					// -2. For any other id the reply body stays empty.
					if(((userSites != null) && (userSites.containsKey(selectedSiteId)) && (selectedSiteId != -1))|| (selectedSiteId == -2)){
						String site = (String) userSites.get(selectedSiteId);
						// An id with no site name in the map (such as -2) is labelled with the
						// orgselectoption text, formatted with the organization name.
						site = (site == null ?  rb.getString("sdp.inventory.swdetails.orgselectoption", new String[]{CommonAssetUtil.getInstance().getOrganizationName()}):site);

						String tmpValues []= req.getParameterValues("alllicenses");
						List licenseIds = new ArrayList(tmpValues.length);
						Boolean isSiteRestricted = sdutil.isRestrictedAccess();
						Long userId = sdutil.getUserId();
						for(String tmpValue : tmpValues){
							// Under restricted access a license the user may not touch ends the
							// request with the AuthError forward instead of a text reply, and
							// nothing is allocated.
							if(isSiteRestricted && !AssetUtil.getInstance().isUserAllowed(userId,Long.valueOf(tmpValue))){
								return mapping.findForward("AuthError");
							}
							licenseIds.add(Long.valueOf(tmpValue));
						}

						// The allocated-to-site message names the site label; a false result
						// writes "failed".
						if(CommonAssetUtil.getInstance().allocateLicenseToSite(licenseIds,selectedSiteId, false)) {
							out.print(rb.getString("sdp.swdetailspage.allocatedtositeinfo", new String[] {site}));
						}else {
							out.print("failed");
						}

					}
				}else{
					out.print(rb.getString("sdp.inventory.workstation.scan.err.msg.noaccessgrant"));	
				}

				out.close();
				return null;
			} 
			else if(("getGraph".equals(operation))){
				// The graph data is sent as a JSON attachment holding either "graphData" or
				// "failure".
				res.setContentType("application/json");
				res.setHeader("Content-disposition","attachment; filename=get_compliance_graph.json");
				res.setCharacterEncoding("UTF-8");
				JSONObject response  = new JSONObject();
				PrintWriter out = res.getWriter();
				// The finally block prints and closes the JSON in both outcomes, including when
				// the catch returns null.
				try{
					HashMap<String,Long> graphData = SoftwareUtil.getInstance().getGraph(req);
					response.put("graphData",new JSONObject(graphData));
				}catch(Exception e){
					response.put("failure",e.getMessage());
					e.printStackTrace();
					return null;
				}finally{
					out.print(response);
					out.close();
				}
				return null;

			} 
			else if("fetchlicensecount".equals(operation)) {
				/** Fetching the unused license count for the particulat Manufacturer **/
				Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
				// Both parameters are required; a missing or non-numeric one throws before the
				// content type is set, which sends control to the outer handler.
				Long siteId = Long.valueOf(req.getParameter("siteId"));
				res.setContentType("text/xml");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out = res.getWriter();
				try{
					Long unusedLicenses = new SoftwareUtil().getUnusedLicenseInformationByMfg(swManufacturer,siteId);
					// The count is written as the "license" attribute of a single empty <unused>
					// element.
					out.print("<unused license='"+unusedLicenses+"'/>");
				}catch(Exception e){
					e.printStackTrace();
					out.print("failed : "+e.getMessage());
					out.close();
				}

				return null;
			} else if("agreementexpiryinfo".equals(operation)){
				/** Fetching agreement expiry count for particular Manufacturer **/
				Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
				res.setContentType("text/xml");
				res.setCharacterEncoding("UTF-8");
				res.setHeader("Content-disposition","attachment; filename=agreementexpiryinfo.xml");
				PrintWriter out = res.getWriter();
				try{
					Hashtable hash = new SoftwareUtil().getLicenseAgreementExpiryInformation(swManufacturer);
					// Each attribute takes its value from the named key; a key absent from the
					// table is printed as the text "null".
					out.print("<expiry expired='"+hash.get("expired")+"' expirein7='"+hash.get("expirein7")+"' expirein30='"+hash.get("expirein30")+"'/>");
				}catch(Exception e){
					e.printStackTrace();
					out.print("failed : "+e.getMessage());
					out.close();
				}
				return null;

			} 
			else if("fetchrarelyusedlicensecount".equals(operation)) {
				//Fetching rarely used license count for particular software Manufacturer and site.
				Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
				Long siteId = Long.valueOf(req.getParameter("siteId"));
				res.setContentType("text/xml");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out = res.getWriter();
				try{

					Long rarelyUsedLicenses = new SoftwareUtil().getRarelyUsedLicenseCount(swManufacturer,siteId);
					// Same shape as the unused-license reply, with the count in the "license"
					// attribute of <rarelyused>.
					out.print("<rarelyused license='"+rarelyUsedLicenses+"'/>");

				}catch(Exception e){
					e.printStackTrace();
					out.print("failed : "+e.getMessage());
					out.close();
				}
				return null;


			} else if("showSuiteSoftwares".equals(operation) || "addToSuiteSoftware".equals(operation)){
				// Both operations forward to the view mapped under the operation's own name, with
				// no data prepared.
				return mapping.findForward(operation);
			}
			else if("showSuiteSettingsPage".equals(operation)){
				// Loads the suite's scan rule for the view; "softwareId" must be numeric.
				req.setAttribute("scanRuleId",CommonAssetUtil.getInstance().getSuiteScanRuleValue(Long.valueOf(req.getParameter("softwareId"))));
				return mapping.findForward(operation);
			}else if("saveSuiteScanSettings".equals(operation)){
				try{
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					// Only the first id in the form's software array is used as the suite.
					Long[] suiteSoftwareId = formObj.getSoftwareId();
					Long suiteRuleId= Long.valueOf(req.getParameter("suiteRuleId"));
					Long siteId= Long.valueOf(req.getParameter("siteId"));
					Long[] workstationIds = formObj.getWsId();
					new SoftwareUtil().updateSuiteScanSettings(siteId,suiteSoftwareId[0],suiteRuleId,workstationIds);
					out.print("success");
				}catch(Exception e){
					e.printStackTrace();
					// Inside the catch the writer is fetched again, because the one from the try
					// is out of scope there.
					PrintWriter out = res.getWriter();
					out.print("failed : "+e.getMessage());
					out.close();
				}

				return null;

			} else if("addSuiteInstallation".equals(operation)) {
				try{
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();

					Long[] wsId = formObj.getWsId();

					// An empty workstation list or a missing softwareId skips all work, yet the
					// reply is still "success".
					if((wsId != null) && (wsId.length > 0) && (req.getParameter("softwareId") != null)){
						// All checks finish before any update: access for every workstation first,
						// then the disposed-or-expired check, which throws and produces "failed :
						// <message>".
						if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
							for(Long ws : wsId){
								if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), ws )){
									return mapping.findForward("AuthError");
								}
							}
						}
						for(Long wsi : wsId){
							if(ScanUtil.getInstance().isDisposedORExpired(wsi)){				
								throw new Exception(rb.getString("api.validation.unauthorised"));
							}
						}
						Long softwareId = Long.valueOf(req.getParameter("softwareId"));
						new SoftwareUtil().updateAsSuiteInstallation(softwareId, wsId);
					}

					out.print("success");

				}catch(Exception e){
					e.printStackTrace();
					PrintWriter out = res.getWriter();
					out.print("failed : "+e.getMessage());
					out.close();
				}

				return null;
			} 
			else if("deletefromsuite".equals(operation)){
				res.setContentType("text/plain");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out = res.getWriter();
				Long swId[] = formObj.getSoftwareId();
				Long suiteId = formObj.getSuiteId();
				try{
					// Removes the form's software ids from the form's suite id; every outcome
					// closes the response and returns null.
					SoftwareAPIUtil.getInstance().deleteComponentFromSuite(suiteId,swId);
					out.print("success");
					out.close();
					return null;
				}catch(Exception exp){
					exp.printStackTrace();
					out.print("failed : "+exp.getMessage());
					out.close();
					return null;
				}
			} else if("updateswmanufacturer".equals(operation)){
				res.setContentType("text/plain");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out = res.getWriter();
				try{
					// Changing the manufacturer requires the ModifyInventoryWS role. Without it
					// the reply is a "failed : ..." text and nothing is changed.
					if(sdutil.isUserContainsRole("ModifyInventoryWS")) {
						Long manufacturerId = new Long(req.getParameter("softwareManufacturerId"));
						Long[] softwareIds = formObj.getSoftwareId();	
						SoftwareAPIUtil.getInstance().updateSoftwareManufacturer(manufacturerId, softwareIds);
						out.print(rb.getString("sdp.admin.setup.productyype.updatemsg"));
					}else {
						out.print("failed : "+rb.getString("sdp.api.errormessage.delete.operation.cannotbe.performed"));
					}
				}catch(Exception ex){
					ex.printStackTrace();
					logger.log(Level.SEVERE,ex.getMessage(),ex);
					// The field name is quoted so the generic save-failure message reads, for
					// example, "'Manufacturer'".
					String args[] = new String[]{"'"+rb.getString("sdp.inventory.detailWS.manufacturer")+"'"};
					out.print("failed : "+rb.getString("sdp.admin.common.save.failure.defaulterror",args));
				}	
				out.close();
				return null;
			} else if("changeCategory".equals(operation)){
				res.setContentType("text/plain");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out = res.getWriter();
				Long softwareIds[] = 	formObj.getSoftwareId();	
				try{
					// Without ModifyInventoryWS this branch writes nothing and returns an empty
					// body.
					if(sdutil.isUserContainsRole("ModifyInventoryWS")) {
						Long swCategoryId = Long.valueOf(req.getParameter("softwareCategoryId"));
						SoftwareAPIUtil.getInstance().updateSoftwareCategory(swCategoryId, softwareIds);
						out.print(rb.getString("sdp.admin.setup.productyype.updatemsg"));
					}

				}catch(Exception exp){
					exp.printStackTrace();
					logger.log(Level.SEVERE,exp.getMessage(),exp);
					String args[] = new String[]{"'"+rb.getString("sdp.admin.assetmgt.swcategory")+"'"};
					out.print("failed : "+rb.getString("sdp.admin.common.save.failure.defaulterror",args));
				}
				out.close();

				return null;
			} else if("deleteSoftwares".equals(operation)){
				res.setContentType("text/plain");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out = res.getWriter();
				Long softwareIds[] = 	formObj.getSoftwareId();
				try{

					// The false argument is passed unchanged to deleteSoftwares. A
					// DataAccessException gets the association-specific message; any other
					// exception gets its own message.
					if(sdutil.isUserContainsRole("DeleteInventoryWS")) {
						SoftwareAPIUtil.getInstance().deleteSoftwares(softwareIds, false);
						out.print(rb.getString("sdp.inventory.softwareAction.deletedMsg"));
					}else{
						out.print(rb.getString("sdp.api.errormessage.delete.operation.cannotbe.performed"));
					}
				}catch(DataAccessException dae){
					dae.printStackTrace();
					out.print("Failed : "+rb.getString("sdp.software.request.association.deleteExceptionMsg"));
				}
				catch(Exception exp){
					exp.printStackTrace();
					out.print("Failed : "+exp.getMessage());
				}
				out.close();
				return null;
			} else if("calculatePendingList".equals(operation) || "runCompliance".equals(operation)){
				res.setContentType("text/plain");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out 		= 	res.getWriter();
				Long softwareIds[]  	= 	formObj.getSoftwareId();
				try{
					if(sdutil.isUserContainsRole("ViewInventoryWS")) {
						SoftwareAPIUtil.getInstance().calculateSoftwareCompliance(softwareIds);
						out.print("success");
					}else {
						out.print("unauthorized");
					}
				}catch(Exception e) {
					e.printStackTrace();
					logger.log(Level.SEVERE,e.getMessage(),e);
					out.print(e.getMessage());
				}
				out.close();
				return null;
			} else if("changeSWType".equals(operation)) {
				res.setContentType("text/plain");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out 		= 	res.getWriter();
				Long softwareIds[]  	= 	formObj.getSoftwareId();
				Long swTypeId   		=	formObj.getSwTypeId();
				try{
					// Unlike the role checks in the branches above, this branch asks the
					// authorization util whether the request is permitted for ModifyInventoryWS.
					if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyInventoryWS")) {
						SoftwareAPIUtil.getInstance().updateSoftwareType(swTypeId,softwareIds);
						out.print(rb.getString("sdp.inventory.softwareAction.moveSuccessMsg")); 

					}else {
						out.print(rb.getString("sdp.robo.messages.accessdenied"));
					}
				}catch(Exception exp){
					exp.printStackTrace();
					logger.log(Level.SEVERE,exp.getMessage(),exp);
					out.print("failed : "+rb.getString("sdp.inventory.softwareAction.moveFailMsg"));
				}
				out.close();
				return null;
			} else if("addtosuite".equals(operation)){
				res.setContentType("text/plain");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out = res.getWriter();
				Long suiteId = formObj.getSuiteId();
				Long softwareIds[] = formObj.getSoftwareId();
				Boolean isNewSuite = formObj.isCreateNewSuite();
				try{
					// On success the reply is "success" and null is returned. On failure the
					// finally block closes the reply and control falls past the dispatch to the
					// default forward.
					SoftwareAPIUtil.getInstance().addComponentToSuite(suiteId,softwareIds,isNewSuite);
					out.print("success");
					return null;
				}catch(Exception ex){
					out.print("failed : "+ex.getMessage());
					logger.log(Level.SEVERE,ex.getMessage());
				}finally{
					out.close();
				}
			} else if("saveSoftwareDetails".equals(operation)){
				res.setContentType("text/plain");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out 		= 	res.getWriter();
				Long softwareId			=	Long.valueOf(req.getParameter("softwareId"));
				Long softwareCategoryId	=	null;
				Long softwareTypeId		=	null;
				Long softwareManufacturerId 	=	 null;
				String description		=	null;
				Double cost 			=	null;
				String[] imagesArr 		=	 null;
				
				// Each optional field stays null when its parameter is absent, and the nulls are
				// passed to updateSoftware as they are.
				if(req.getParameter("softwareCategoryId") != null){
					softwareCategoryId = Long.valueOf(req.getParameter("softwareCategoryId"));
				}
				if(req.getParameter("softwareTypeId") != null){
					softwareTypeId = Long.valueOf(req.getParameter("softwareTypeId"));
				}
				if(req.getParameter("softwareManufacturerId") != null){
					softwareManufacturerId = Long.valueOf(req.getParameter("softwareManufacturerId"));
				}
				if(req.getParameter("description") != null){
					description = req.getParameter("description");
				}
				if(req.getParameter("cost") != null){
					cost = Double.valueOf(req.getParameter("cost"));
				}
				// Inline images are handled before the update and outside the inner try, so an
				// error here reaches the rollback handler instead of the "failed:" reply.
				if(req.getParameter("images") != null){
					imagesArr= req.getParameterValues("images");
					SoftwareUtil.getInstance().handleSoftwareInlineImages(imagesArr, softwareId);
				}
				try{
					SoftwareAPIUtil.getInstance().updateSoftware(softwareId, softwareCategoryId, softwareManufacturerId, softwareTypeId, description, cost);
					out.print("success");
					return null;
				}catch(Exception ex){
					out.print("failed:"+ex.getMessage());
					logger.log(Level.SEVERE,ex.getMessage());
				}finally{
					out.close();
				}
			} else if("editSoftwareDetails".equals(operation)){
				Long softwareId = Long.valueOf(req.getParameter("softwareId"));
				// Loads the edit data and the suite-family flag that the edit view uses.
				req.setAttribute("softwareDetails", new SoftwareUtil().getSoftwareDetailsForEdit(softwareId));
				req.setAttribute("isSuiteFamily",CommonAssetUtil.getInstance().isSuiteFamily(softwareId));
				return mapping.findForward(operation);
			} else if("showSuiteInstallations".equals(operation)){
				return mapping.findForward(operation);
			}else if("showSoftwareDetails".equals(operation)){

				Long softwareId = Long.valueOf(req.getParameter("softwareId"));
				Long siteId	=	null;
				// An explicit site must pass the site-access check, or the request ends at
				// AuthError. With no site given, siteId stays null.
				if(req.getParameter("selectedSiteId")	!=	null) {
					siteId	=	Long.valueOf(req.getParameter("selectedSiteId"));
					if(!SoftwareUtil.getInstance().isUserCanAccessSite(siteId)) {
						return mapping.findForward("AuthError");
					}
				}
				java.util.Properties prop = new SoftwareUtil().getSoftwareCount(softwareId,siteId);
				String description = prop.getProperty("DESCRIPTION");
				if(description != null){
					prop.setProperty("DESCRIPTION",description);
				}
				// The modification flag lets the view decide whether to offer editing.
				req.setAttribute("allowModification",ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyInventoryWS"));
				req.setAttribute("softwareId",softwareId);
				req.setAttribute("siteId",siteId);
				req.setAttribute("SW_PROPERTIES",prop);
				req.setAttribute("EXPIRY_DETAILS", new SoftwareUtil().getLicenseAgreementExpiryBySoftware(softwareId));
				return mapping.findForward(operation);
			}else if("showInstallationDetails".equals(operation)){
				Long softwareId = Long.valueOf(req.getParameter("softwareId"));
				Long siteId	=	null;
				if(req.getParameter("selectedSiteId")	!=	null) {
					siteId	=	Long.valueOf(req.getParameter("selectedSiteId"));
				}

				HashMap data = new SoftwareUtil().getSoftwareInstallationDetails(softwareId,siteId);
				String filterBy = req.getParameter("filterBy");
				// The installation view opens on the unlicensed list unless a filter is supplied.
				if(filterBy == null){
					filterBy = "unlicensed";
				}

				req.setAttribute("totalInstallations",data.get("totalInstallations"));
				req.setAttribute("licensed",data.get("licensed"));
				req.setAttribute("unlicensed", data.get("unlicensed"));
				req.setAttribute("filterBy", filterBy);
				return mapping.findForward(operation);
			}else if("showUserDetails".equals(operation)){
				Long softwareId = Long.valueOf(req.getParameter("softwareId"));
				Long siteId	=	null;
				if(req.getParameter("selectedSiteId")	!=	null) {
					siteId	=	Long.valueOf(req.getParameter("selectedSiteId"));
				}

				// The map supplies the user total plus the per-user and per-department data.
				HashMap data = new SoftwareUtil().getSoftwareUserDetails(softwareId,siteId);
				req.setAttribute("totalUsers",data.get("totalUsers"));
				req.setAttribute("user",data.get("user"));
				req.setAttribute("department", data.get("department"));
				return mapping.findForward(operation);
			}else if("showHistoryDetails".equals(operation)){
				Long softwareId = Long.valueOf(req.getParameter("softwareId"));
				Long siteId	=	null;
				if(req.getParameter("selectedSiteId")	!=	null) {
					siteId	=	Long.valueOf(req.getParameter("selectedSiteId"));
				}
				return mapping.findForward(operation);
			}else if("showCompleteLicenseDetails".equals(operation)){
				Long softwareId = Long.valueOf(req.getParameter("softwareId"));
				Long siteId	=	null;
				if(req.getParameter("selectedSiteId")	!=	null) {
					siteId	=	Long.valueOf(req.getParameter("selectedSiteId"));
				}

				// Sums the purchased licenses, using -1 for "Unlimited". Example: base {"X": "10"}
				// plus upgrades {"Y": "5"} gives 15, while any "Unlimited" entry gives
				// "Unlimited".
				HashMap licenseDetail = new SoftwareUtil().getSoftwareLicensesDetails(softwareId,siteId);
				if((licenseDetail != null) && (licenseDetail.size() > 0)){
					String swName = null;
					HashMap baseHash = (HashMap) licenseDetail.get("directLicenseDetails");
					Long totalPurchased =0L;
					Iterator it = baseHash.keySet().iterator();
					// Each pass overwrites the attributes and totalPurchased, so with several base
					// entries the last one iterated is the one kept.
					while(it.hasNext()){
						swName = (String) it.next();
						req.setAttribute("baseSoftwareName",swName);
						req.setAttribute("baseSoftwareLicenseCount",baseHash.get(swName));
						if( ! baseHash.get(swName).toString().equals("Unlimited") ){
							totalPurchased=  Long.valueOf(baseHash.get(swName).toString());
						}else{
							totalPurchased = -1L;
						}
					}
					//total lic purchased

					HashMap upgradeHash = (HashMap) licenseDetail.get("upgradeLicenseDetails");
					Iterator it1 = upgradeHash.keySet().iterator();
					while(it1.hasNext()){
						swName = (String) it1.next();
						// Once totalPurchased is -1 the condition fails for every later entry, so
						// the total stays -1.
						if( !upgradeHash.get(swName).toString().equals("Unlimited") && (totalPurchased >= 0)){
							totalPurchased=  totalPurchased + Long.valueOf(upgradeHash.get(swName).toString());
						}else{
							totalPurchased = -1L;
						}
					}

					if(totalPurchased >= 0){
						req.setAttribute("totalLicenseCount",totalPurchased);
					}else{
						req.setAttribute("totalLicenseCount","Unlimited");
					}
					//upgrade
					if(upgradeHash.size()>0){
						req.setAttribute("upgradedSoftwares",upgradeHash);
						req.setAttribute("upgradedSoftwareDetails", (HashMap) licenseDetail.get("upgradedFromSoftwares"));
					}
					//allocated to software
					HashMap allocatedDetails= new SoftwareUtil().getAllocatdDetails(softwareId,siteId);
					if(allocatedDetails.size() >0){

						HashMap otherSWLicenseAllocated = (HashMap) allocatedDetails.get("otherSWLicenseAllocated");
						if(otherSWLicenseAllocated.size()>0){
							req.setAttribute("otherSWLicenseAllocated", otherSWLicenseAllocated);
							req.setAttribute("allocatedToOtherSoftwares",allocatedDetails.get("allocatedToOtherSoftwares"));
						}

						req.setAttribute("totalAllocated",allocatedDetails.get("totalAllocated"));
						req.setAttribute("baseSoftwareName",allocatedDetails.get("baseSoftwareName"));
						req.setAttribute("allocateBaseSoftwareCount",allocatedDetails.get("allocateBaseSoftwareCount"));

					}
					// Falls back to the software's own name when neither map supplied a base name.
					if(req.getAttribute("baseSoftwareName") == null) {
						req.setAttribute("baseSoftwareName",SoftwareUtil.getInstance().getSoftwareName(softwareId));
					}
				}
				return mapping.findForward(operation);
			}
			else if("showsitebasedcompliance".equals(operation)){
				Long softwareId = Long.valueOf(req.getParameter("softwareId"));

				// The raw "siteFilter" string is passed through, which selects the String overload
				// of getSiteBasedCompliance.
				req.setAttribute("compliancedetails", new SoftwareUtil().getSiteBasedCompliance(softwareId,req.getParameter("siteFilter")));
				return mapping.findForward(operation);
			}
			else if("showautoallocatepage".equals(operation)){

				return mapping.findForward(operation);
			}
			else if("showLicenseDetails".equals(operation)) {
				Long softwareId = Long.valueOf(req.getParameter("softwareId"));
				Long siteId	=	null;
				if(req.getParameter("selectedSiteId")	!=	null) {
					siteId	=	Long.valueOf(req.getParameter("selectedSiteId"));
				}

				// The map is keyed by license type id as a string. The "-4" entry is moved into
				// its own attribute when its count is not "0".
				Map hash = new SoftwareUtil().getLicensesByType(softwareId,siteId);
				LicenseDetails orgLicense = (LicenseDetails) hash.get("-4");
				if((orgLicense != null) && (!"0".equals(orgLicense.licenseCount))) {
					req.setAttribute("companyWideLicenses",orgLicense);
					// When the company-wide licence is unlimited, its count is copied onto the
					// "-1" entry, which must then be present in the map.
					if(orgLicense.isUnlimitedPurchased){
						LicenseDetails siteLicense = (LicenseDetails) hash.get("-1");
						siteLicense.licenseCount = orgLicense.licenseCount;
						hash.put(siteLicense.licenseTypeId, siteLicense);
					}
					hash.remove("-4");
				}
				if(hash.size() > 0) {
					// A "-3" entry whose count is "0" is dropped before the map is handed to the
					// view.
					LicenseDetails obj = (LicenseDetails) hash.get("-3");
					if((obj != null) && ("0".equals(obj.licenseCount))){
						hash.remove(obj.licenseTypeId);
					}
					req.setAttribute("licensesByType",hash);
				}

				Map userSites = new SoftwareUtil().getUserSites();
				// The site list is shown only for more than one site. The organization option is
				// added only for unrestricted users without an MSP license.
				if(userSites.size() > 1) {
					String org = CommonAssetUtil.getInstance().getOrganizationName();
					if(!sdutil.isRestrictedAccess() && !ServiceDeskUtil.isMSPLicense()){ req.setAttribute("orgSelectOption",org); }
					req.setAttribute("usersites",userSites);
				}

				// With no "licenseTypeId" the view opens on type "-1".
				if(req.getParameter("licenseTypeId") != null){
					req.setAttribute("licenseTypeId",req.getParameter("licenseTypeId"));
				}else{
					req.setAttribute("licenseTypeId","-1");
				}

				if(req.getParameter("upgradedFromFilter") != null){
					req.setAttribute("upgradedFromFilter",req.getParameter("upgradedFromFilter"));
				}
				DataObject dObject	=	new SoftwareUtil().getUpgradedFromSoftwares(softwareId);
				// The rows are passed only when the DataObject contains a SoftwareList table.
				if(dObject.containsTable("SoftwareList")) {
					req.setAttribute("upgradedSoftwares",dObject.getRows("SoftwareList"));
				}

				return mapping.findForward(operation);

			}
			else if("fetchsoftwarelist".equals(operation)){
				try{
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");

					Long swManufacturer		=	Long.valueOf(req.getParameter("swManufacturer"));
					// Fetches all managed software for the manufacturer and writes it as XML
					// through convertAsXML; any failure gives a "failed : ..." text.
					DataObject dObj			=	new SoftwareUtil().getAllManagedSoftwaresAsDObject(swManufacturer, Boolean.TRUE, Boolean.TRUE);

					PrintWriter out			=	res.getWriter();
					out.print(convertAsXML(dObj));

					out.close();
					return null;
				}catch(Exception e){
					e.printStackTrace();
					PrintWriter out 	= res.getWriter();
					out.print("failed : "+e.getMessage());
					out.close();
					return null;
				}
			} 
			else if("fetchsoftwarecount".equals(operation)){

				Long swManufacturer		=	Long.valueOf(req.getParameter("swManufacturer"));
				Long siteId	=	Long.valueOf(req.getParameter("siteId"));

				res.setContentType("text/xml");
				res.setCharacterEncoding("UTF-8");

				PrintWriter out = res.getWriter();
				try{
					// Writes one element per software type plus a Total element with id -1. An
					// empty list leaves the body empty.
					ArrayList<SoftwareTypeDetails> list =  new SoftwareUtil().getSoftwareCountByType(swManufacturer,siteId);
					if(list.size() > 0){
						StringBuffer buffer	=	new StringBuffer();
						buffer.append("<data>");
						int total 			= 	0;
						String swType = null;
						for(SoftwareTypeDetails std : list) {
							// Only the type name is XML-encoded, because id and count are numbers.
							swType=XSSEncoder.getInstance().encodeXML(std.softwareType);
							buffer.append("<softwaretype id='"+std.softwareTypeId+"' type='"+swType+"' count='"+std.count+"'/>");
							// The total is kept as an int. Example: counts 3 and 4 give count='7'
							// on the Total element.
							total					=	(int)(total+std.count);
						}
						buffer.append("<softwaretype id='-1' type='Total' count='"+total+"'/>");
						buffer.append("</data>");
						out.print(buffer.toString());
						out.close();
					}
				}catch(Exception e){
					e.printStackTrace();
					out.print("failed : "+e.getMessage());
					out.close();
				}
				return null;
			} else if("validateSoftwareReconcile".equals(operation)) {
				Long[] softwareIds = formObj.getSoftwareId(); 
				res.setContentType("application/json");
				res.setCharacterEncoding("UTF-8");
				JSONObject response = new JSONObject();
				PrintWriter out = res.getWriter();
				try {
					// Validation runs only for exactly two ids. Any other count prints an empty
					// JSON object.
					if((softwareIds !=null) && softwareIds.length == 2) {
						APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("software", softwareIds,
								"softwares/_validate_reconcile",
								EntityOperation.UPDATE, null, ServiceDeskUtil.getInstance().getUserId(), Boolean.valueOf(true), Boolean.valueOf(true),
								"_validate_reconcile", null, Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.FALSE);
						// On API failure, the first message of the first response_status entry
						// becomes the exception text that is sent back as "message".
						if(!(SDPAPIUtil.isAPICallSuccessfull(apiRequest)))
						{
							JSONObject apiResponse = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
							JSONObject responseObject = apiResponse.getJSONArray("response_status").getJSONObject(0).getJSONArray("messages").getJSONObject(0);
							throw new Exception(responseObject.getString("message"));
						}
						// On success the API's "softwares" array is returned under "data" with
						// response "success".
						JSONObject apiResponse = (JSONObject) apiRequest.result.er.getData();
						response.put("data", apiResponse.getJSONArray("softwares"));
						response.put("response", "success");
					}	
				} catch (Exception e) {
					e.printStackTrace();
					response.put("response", "failure");
					response.put("message", e.getMessage());
				}finally {
					out.print(response);
					out.close();
				}
				return null;
			} else if("softwareReconcile".equals(operation)) {
				Long parentSwId = Long.parseLong(req.getParameter("parentId")); 
				Long childSwId = Long.parseLong(req.getParameter("childId"));
				res.setContentType("text/plain");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out = res.getWriter();
				try {
					// The ids go to the reconcile call in the order parent, then child; a failure
					// is reported by its message text alone.
					APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("software", new Long[] {parentSwId, childSwId},"softwares/_reconcile",
							EntityOperation.UPDATE, null, ServiceDeskUtil.getInstance().getUserId(), Boolean.valueOf(true), Boolean.valueOf(true),
							"_reconcile", null, Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.FALSE);
					if(!(SDPAPIUtil.isAPICallSuccessfull(apiRequest)))
					{
						JSONObject apiResponse = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
						JSONObject responseObject = apiResponse.getJSONArray("response_status").getJSONObject(0).getJSONArray("messages").getJSONObject(0);
						throw new Exception(responseObject.getString("message"));
					}
					out.print("success");
				} catch (Exception e) {
					e.printStackTrace();
					out.print(e.getMessage());
				}finally {
					out.close();
				}
				return null;
			}
			else if("getSoftwareUsageGraph".equalsIgnoreCase(operation))
			{
				res.setContentType("application/json");
				res.setCharacterEncoding("UTF-8");
				res.setHeader("Content-Disposition","attachment; filename=softwareDashboardGraph.json");
				PrintWriter out = res.getWriter();
				// Site and manufacturer are optional and are passed as null when absent.
				Long siteId = req.getParameter("site") != null ? Long.valueOf(req.getParameter("site")) : null;
				Long manufacturerId = req.getParameter("manufacturer") != null ? Long.valueOf(req.getParameter("manufacturer")) : null;
				JSONObject resultObj = new JSONObject();
				resultObj.put("graphData",SoftwareAPIUtil.getInstance().getSoftwareUsageGraphData(siteId,manufacturerId));
				out.print(resultObj);
				out.close();
				return null;

			} else if("getLicenseUsageGraph".equalsIgnoreCase(operation)) {

				res.setContentType("application/json");
				res.setCharacterEncoding("UTF-8");
				res.setHeader("Content-Disposition","attachment; filename=licenseDashboardGraph.json");
				PrintWriter out = res.getWriter();
				Long siteId = req.getParameter("site") != null ? Long.valueOf(req.getParameter("site")) : null;
				Long manufacturerId = req.getParameter("manufacturer") != null ? Long.valueOf(req.getParameter("manufacturer")) : null;
				JSONObject resultObj = new JSONObject();
				resultObj.put("graphData",SoftwareAPIUtil.getInstance().getLicenseUsageGraphData(siteId,manufacturerId));
				out.print(resultObj);
				out.close();
				return null;

			} 
			else{
				// Any unrecognized operation ends at AuthError.
				return mapping.findForward("AuthError");
			}
		}
		catch(Exception e){
			// Any exception not caught inside a branch rolls back the current transaction, logs
			// the prepared message and queues it as a failure message for the home page.
			ServiceDeskUtil.rollback("Exception while rolling back transaction, add new sw License form.");
			logger.log(Level.SEVERE,message,e);
			ServiceDeskUtil.addFailureMessage(req, message, true);
		}
		return mapping.findForward(forward);
	}

	/**
	 * Produces <data> with one <software id='N'> element per SoftwareList row, the name inside
	 * CDATA; with no such table the result is just <data></data>.
	 */
	private String convertAsXML(DataObject dObj) throws Exception	{

		StringBuffer buffer				=		new StringBuffer();
		buffer.append("<data>");	
		if(dObj.containsTable("SoftwareList")) {	
			Row row							=		null;
			String nameTagStart				=		"<software id='#DATA#'><![CDATA[";
			String nameTagEnd				=		"]]></software>";
			String idText					=		"#DATA#";
			Iterator it						=		dObj.getRows("SoftwareList");
			while(it.hasNext()) {
				row							=		(Row) it.next();
				// The id comes from the row's SOFTWAREID value and replaces the #DATA# marker. The
				// name is XML-encoded before it goes into the CDATA section.
				buffer.append(nameTagStart.replaceAll(idText, row.get("SOFTWAREID").toString())+XSSEncoder.getInstance().encodeXML(row.getString("SOFTWARENAME"))+nameTagEnd);
			}																							
		}
		buffer.append("</data>");

		return buffer.toString();
	}

	/**
	 * Turns the "alllicenses" values into Longs, deletes them, and returns "success", a localized
	 * message, or the native error text. A non-numeric id throws before any deletion.
	 */
	private String handleDeleteLicense (HttpServletRequest req) throws Exception {
		String[] licIds = req.getParameterValues("alllicenses");
		Long[] licenseIds = new Long[licIds.length];
		int i = 0;
		for(String licId : licIds ){
			licenseIds[i++] = Long.valueOf(licId);
		}
		DataTransferObject resObj = CommonAssetUtil.getInstance().deleteLicenses(licenseIds);
		// A returned message is treated as a resource key. If the lookup fails, the key itself is
		// kept as the reply.
		if(resObj.message != null) {
			try {
				resObj.message = ResourcesUtil.getInstance().getResourceBundle(req).getString(resObj.message);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		} else {
			resObj.message = resObj.nativeErrorMessage;
		}
		// A success status overrides whatever message was set above, so the client can test for
		// the literal "success".
		if(resObj.statusCode == SoftwareConstants.SUCCESS) { resObj.message = "success"; }
		return  resObj.message;
	}
}
