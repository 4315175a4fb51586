/*
 * Serves the admin screen for site definitions through one request entry point. It checks the
 * caller's roles, reads the mode, the id and the multi-select parameters, and then edits, adds,
 * cancels, reactivates or soft-deletes sites, or lists the sites that deleted ones can be
 * associated with. Update and add save through helper utilities, write field-level admin audit
 * history and push org-role associations. Edit loads a site into the shared form, with role
 * associations fetched page by page and per-config settings. The siteassoc and delete modes write
 * JSON straight to the response and return no forward. Every other path loads list data and
 * forwards to the site page.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.form.SiteDefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteDefAction {
	private static Logger logger = Logger.getLogger(SiteDefAction.class.getName());
	/**
	 * Holds the table names whose cached data is evicted as one list after a site is added under
	 * an MSP license.
	 */
	private static final ArrayList TABLES = new ArrayList();
	
	static {
		TABLES.add("UserSiteMapping");
		TABLES.add("SiteDefinition");
	}
		
	/**
	 *
	 * @param mapping 
	 * @param form is the instance of the <code>SiteDefForm</code> object whose values are populated from the UI to the Servrer
	 * @param request is the instance of the <code>HttpServletRequest</code> object which contains the client's request
	 * @param response is the instance of the <code>HttpServletResponse</code> which contains the response to the client
	 * @return the site page forward, the AuthError forward, or null for the siteassoc and delete modes
	 * @throws Exception if processing the request fails
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

	    logger.log(Level.INFO,"Inside SiteDefAction ......... ");
		
	    // Only org admins, admins, or site admins having accessible sites are allowed
	    if(!(request.isUserInRole("SDOrgAdmin") || request.isUserInRole("SDAdmin") || (request.isUserInRole("SDSiteAdmin") && !ServiceDeskUtil.getInstance().getSites((Long)null,"ForHeader").isEmpty()))){
            // Returns before any request attribute is set, so an unauthorised caller never reaches
            // the mode handling or the list loading.
            return mapping.findForward("AuthError");
	    }
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		SiteDefForm f = (SiteDefForm) form;
		f.getUpdateButton();
		String addUpdateAddNewButton = f.getUpdateAndAddNew();
		f.getAddButton();
		String addAddNewButton = f.getAddAndAddNew();
		// The default list view is switched to "detView" by a successful edit, by the
		// add-and-add-new buttons and by most save failures, and it is stored on the form at the
		// end.
		String divToShow = "listView";
		String viewPage="sitePage";

		String siteID = request.getParameter("id");
		String mode = request.getParameter("mode");
        request.getParameter("sitesfrom");
        //For Mutli Select
        String siteIds []=  request.getParameterValues("checkbox");
        // Falls back to a comma-separated "sites" parameter when no checkbox values came in, so
        // "3,7" becomes ["3","7"]; the pieces are not trimmed here, and only the delete mode trims
        // them later.
        if(siteIds == null && request.getParameter("sites")!= null){
            String sites=request.getParameter("sites");
            siteIds = sites.split(",");
        }
		try{
			// Region and time-zone lists are loaded for every mode; a failure only adds a message
			// and the request carries on.
			ServiceDeskUtil.getInstance().getAsArrayList(ServiceDeskUtil.getInstance().getOrgRegion(),request,"regionArrayList");
            request.setAttribute("timeZoneArrayList", ServiceDeskUtil.getInstance().getAllTimeZones());
        }
		catch(Exception dae){
			ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.listregions.failure"),true);
			logger.log(Level.SEVERE, " Exception while trying to get the regions List.",dae);
		}
		// Reactivation does not return, so after it the request goes on into the branches below
		// with the same mode and ends with the site-page forward unless a later check returns
		// AuthError.
		if(mode!=null && "markAsActiveSite".equals(mode))
        {
			if (!"post".equalsIgnoreCase(request.getMethod())) {
	            return mapping.findForward("AuthError");
	        }
            // Outside an MDH setup this needs SDAdmin from the servlet request; inside one it
            // needs SDOrgAdmin through ServiceDeskUtil's role check, so the two setups use
            // different role sources.
            if((!request.isUserInRole("SDAdmin") && !MDHSettings.getInstance().isMDHSetup()) || (MDHSettings.getInstance().isMDHSetup() && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")))){
        	return mapping.findForward("AuthError");
            }
        	// Reads the "siteID" parameter, which is separate from the "id" and "checkbox"
        	// parameters used elsewhere.
        	String siteIDS[] = request.getParameterValues("siteID");
        	// Passing false clears ISDELETED for every listed site, records an audit entry for
        	// each, and drops their SiteAssociation rows.
        	setSitesDeleted(siteIDS, false);
               ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", ("Selected siteid's "+Arrays.toString(siteIDS)+" moved to active state."), "-", 2, 1);	

        }
		// This branch serves update, add and cancel, where the site comes from the form or does
		// not exist yet; the else branch always has a non-null mode plus an id or a selection.
		if( (siteID == null && siteIds == null) || mode == null)
		{
			if(mode != null && "update".equals(mode)) {
				 if (!"post".equalsIgnoreCase(request.getMethod())) {
			            return mapping.findForward("AuthError");
			        }
				 Boolean isAddnew = false;
				 // The site to update comes from the form's item ID, which setSiteInfoInForm fills
				 // when the site is opened in edit mode.
				 siteID = f.getItemID();
				 // "Update and add new" keeps the detail view open on the next page instead of
				 // going back to the list.
				 if(addUpdateAddNewButton != null){
					 divToShow = "detView";
					 viewPage = "nextPage";
					 isAddnew = true;
				 }
					try {
						DataObject depDO = AdminOperationalUtil.getInstance().getSiteDetails(new Long(siteID));
						// The clone is the before-image that the audit diff compares against the
						// saved object, so it must be taken before updateSiteInfo changes
						// anything.
						DataObject depOldDO = (DataObject) depDO.clone();
						if(depDO.containsTable("SDOrganization")){
							request.setAttribute("siteName",(String)depDO.getFirstValue("SDOrganization", "NAME"));
						}
						// The transaction covers the CI-type additions, the site update and the
						// audit history, and it is committed further down; every catch below calls
						// rollback.
						ResourcesUtil.getInstance().getUserTransaction().begin();
                        Long siteId = (Long)depDO.getFirstValue("SiteDefinition", "SITEID");
                        SiteUtil.getInstance().addCITypeForGrp((SiteDefForm)form,siteId,"update");
                        SiteUtil.getInstance().addCITypeForDept((SiteDefForm)form,siteId,"update");
                        logger.log(Level.FINE,"going to invoke AdminOperationalUtil to update the site..");

						// Changes to update site info 
						DataObject dep_saved = AdminOperationalUtil.getInstance().updateSiteInfo(
								(SiteDefForm) form, depDO,request);
						// These keys tell the audit writer which entity changed and how; the same
						// shape is built per site in setSitesDeleted.
						HashMap<String, Object> paramMap = new HashMap<String, Object>();

						paramMap.put("entityId", siteId);
						paramMap.put("module", "site");
						paramMap.put("operation", "edit");
						paramMap.put("isCommonData", true);
						
						Entity entity = Entity.getByName((String) paramMap.get("module"));
						DefaultEntityHandler defaultEntityHandler = (DefaultEntityHandler) entity.getHandlerInstance();
						// Gets the changed fields between the snapshot and the saved object
						// through the site entity's handler; audit history is written only when at
						// least one field differs.
						List<FieldDiff> historyDiffValues = defaultEntityHandler.getFieldDifference(depOldDO, dep_saved);

						if (historyDiffValues != null && historyDiffValues.size() > 0) {
							AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, paramMap);
						}
						
						Row siteRow=dep_saved.getFirstRow("SiteDefinition");
						Long regionId = null;
						if(siteRow.get("REGIONID") != null){
							regionId = (Long)siteRow.get("REGIONID");
						}												
						// The steps after this commit (removing groups, removing technician
						// mappings, the role update) run outside the transaction.
						ResourcesUtil.getInstance().getUserTransaction().commit();
						// A "refer" groups setting makes the site's own custom support groups get
						// deleted.
						if(f.getGroupsSetting()!= null && f.getGroupsSetting().equalsIgnoreCase("refer")){
							SiteUtil.getInstance().deleteCustomSiteSupportGroups(siteId);
						}

						if(f.getAssocTechSetting()!= null && f.getAssocTechSetting().equalsIgnoreCase("refer")){
							// With a "refer" technician setting, every UserSiteMapping row for
							// this site is deleted; the id is parsed as Integer here but as Long
							// elsewhere.
							Criteria c = new Criteria(new Column("UserSiteMapping","SITEID"),new Integer(siteID),QueryConstants.EQUAL);
							DataAccessUtil.getInstance().delete(c);
						}
						ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.savesite.success"));
                       
						// Role associations are pushed only outside asset builds, and in an MDH
						// setup only when the user holds SDOrgAdmin.
						if (!ServiceDeskUtil.getInstance().isAssetBuild() && ((ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) || (!MDHSettings.getInstance().isMDHSetup()))) {
						
							JSONArray inputArr = new JSONArray();
							String roleObj = f.getRoleDetails();
							// The role details are expected as
							// {"orgroles":[{"role_details":[...]}]}; only the first orgroles entry
							// is used, and its role_details array is sent as role_associations.
							JSONObject roleJson = new JSONObject(roleObj);
							inputArr = roleJson.getJSONArray("orgroles");

							if (inputArr.length() > 0) {
								inputArr = inputArr.getJSONObject(0).getJSONArray("role_details");
								JSONObject siteJson = new JSONObject();
								siteJson.put("role_associations", inputArr);
								RoleUtils.getInstance().updateAdminEntity("site", Long.valueOf(siteID), siteJson);
							} else {
								// An empty orgroles array throws here, and the generic catch then
								// reports a save failure, even though the site changes were
								// already committed.
								throw new Exception("Error while updating organization roles assignment.");
							}
                        }
						setFormValueNull(f);
					} catch (ServiceDeskException sde) {
						// Each failure message is looked up by error code in the table built here,
						// and Default_Message is supplied beside the specific codes.
						ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Site : "+siteID);
						Hashtable ht = new Hashtable();
						ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.savesite.failure.nodata"));
						ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.savesite.failure.defaulterror"));
						ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
						logger.log(Level.SEVERE, "Exception while saving the site.", sde);
						divToShow = "detView";
					} catch (DataAccessException dae) {
						ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Site : "+siteID);
						Hashtable ht = new Hashtable();
						ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.savesite.failure.duplicate"));
						ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.savesite.failure.noreference"));
						ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.savesite.failure.nullvalue"));
						ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.savesite.failure.defaulterror"));
						ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
						logger.log(Level.SEVERE, "Exception while saving the site details ",dae);
						// The id goes back on the request so the detail view can reopen the same
						// site after the error.
						request.setAttribute("siteID", siteID);
						divToShow = "detView";
					}catch(Exception e){
						ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Site : "+siteID);
						ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.savesite.failure.defaulterror"),true);
						logger.log(Level.SEVERE, " Exception while saving the site details : ",e);
						request.setAttribute("siteID", siteID);
						divToShow = "detView";
						viewPage = "sitePage";
					}
				// The button values are cleared so that the next submission of this form is not
				// read as an add-new.
				f.setUpdateButton(null);
				f.setUpdateAndAddNew(null);	
			}
				
			else if(mode != null && "add".equals(mode)){
				 if (!"post".equalsIgnoreCase(request.getMethod())) {
			            return mapping.findForward("AuthError");
			        }
				// The logged-in user's ID is passed to addSiteDetails together with the form.
				Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
				DataObject addedCatg = null;
				Boolean isAddnew = false;
				if(addAddNewButton != null){
					divToShow = "detView";
					viewPage = "nextPage";
					isAddnew = true;
				}
				addedCatg = null;
				try {
					addedCatg = SiteUtil.getInstance().addSiteDetails((SiteDefForm)form, userID);
					// The new site's id is the ORG_ID of the SDOrganization row, and it is used
					// below for the role association.
					String itemID = addedCatg.getFirstRow("SDOrganization").get("ORG_ID").toString();
					if(ServiceDeskUtil.isMSPLicense()){ 
						
						// Under an MSP license the cached UserSiteMapping and SiteDefinition data
						// is evicted so that the new site shows up on later reads.
						CacheManager.getCacheRepository().removeCachedData(TABLES);
						
					}
               
					if (!ServiceDeskUtil.getInstance().isAssetBuild() && ((ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) || (!MDHSettings.getInstance().isMDHSetup()))) {
						JSONArray inputArr = new JSONArray();
						String roleObj = f.getRoleDetails();
						JSONObject roleJson = new JSONObject(roleObj);
						inputArr = roleJson.getJSONArray("orgroles");
												
						if (inputArr.length() > 0) {
							inputArr = inputArr.getJSONObject(0).getJSONArray("role_details");
							JSONObject siteJson = new JSONObject();
							siteJson.put("role_associations", inputArr);
							RoleUtils.getInstance().updateAdminEntity("site", Long.valueOf(itemID), siteJson);
						} else {
							throw new Exception("Error while updating organization roles assignment.");
						}
                   }	
					// The success message appears only when addSiteDetails returned a non-empty
					// DataObject.
					if(addedCatg != null && !addedCatg.isEmpty()){
						ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.addsite.success"));
					}
				} catch (DataAccessException dae) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Site.");
					Hashtable ht = new Hashtable();
					ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.addsite.failure.duplicate"));
					ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.addsite.failure.noreference"));
					ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.addsite.failure.nullvalue"));
					ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.addsite.failure.defaulterror"));
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
					logger.log(Level.SEVERE, "Exception while adding the site details ", dae);
					divToShow = "detView";
				} catch (Exception e) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new SIte.");
					ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.addsite.failure.defaulterror"),true);
					logger.log(Level.SEVERE, " Exception while adding the site details : ", e);
					divToShow = "detView";
					viewPage = "sitePage";
					// The failure is also written to the common system log with the exception
					// text.
					ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", ("Add new site : Exception while rolling back transaction"),e.toString(), 1, 1);	
				}
				// The form is cleared whether the add worked or failed; only the add's two button
				// values are reset below.
				setFormValueNull(f);
				f.setAddButton(null);
				f.setAddAndAddNew(null);
			}
			else if(mode != null && "cancel".equals(mode)){
				 if (!"post".equalsIgnoreCase(request.getMethod())) {
			            return mapping.findForward("AuthError");
			        }
				setFormValueNull(f);
			}	
		}
		else
		{
			 // Edit may come in as a GET; the other modes in this branch must be POST.
			 if (!"post".equalsIgnoreCase(request.getMethod()) && !"edit".equals(mode)) {
		            return mapping.findForward("AuthError");
		        }
			// A failed site permission check is ignored under an MSP license; otherwise it ends
			// the request with AuthError.
			if(!ServiceDeskUtil.getInstance().isUserPermittedForSite(siteID,"SITEDEF")) {
					if(!ServiceDeskUtil.getInstance().isMSPLicense()){
						return mapping.findForward("AuthError");
					}
			}
            // mode cannot be null here, because the first branch takes every request with a null
            // mode.
            if(mode.equals("edit"))
            {
				request.setAttribute("siteID",siteID );
				try{
					// On success the detail view is shown; each catch below only adds a message,
					// so the list view stays.
					setSiteInfoInForm(new Long(siteID),form,request);
					divToShow = "detView";
				}catch (ServiceDeskException sde) {
					Hashtable ht = new Hashtable();
					ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.editsite.failure.nodata"));
					ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.editsite.failure.defaulterror"));
					ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
					logger.log(Level.SEVERE, "Exception while fetching the site details ",sde);
				} catch (DataAccessException dae) {
					Hashtable ht = new Hashtable();
					ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.editsite.failure.defaulterror"));
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
					logger.log(Level.SEVERE, "Exception while fetching the site details ",dae);
				}catch (Exception e) {
					ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.editsite.failure.defaulterror"),true);
					logger.log(Level.SEVERE, " Exception while trying to get the site details : ", e);
				}
            }
            else if("siteassoc".equals(mode))
            {
				// The sites that the checked ones can be associated with: the listed sites left unchecked that are not deleted
				Map assocSites = returnAssocConfigSites(request, removeUnselectedSites(request, siteIds));
				// The map is copied into JSON under string keys, for example key "0" for the
				// default entry outside MSP and each ORG_ID for a site.
				JSONObject sitesJson = new JSONObject();
				for (Object key : assocSites.keySet())
				{
					sitesJson.put(String.valueOf(key), assocSites.get(key));
				}
				writeJson(response, sitesJson);
            }
            else if("delete".equals(mode))
            {
				// A multi-select list takes priority; otherwise the single id becomes a
				// one-element array.
				String[] deleteIds = siteIds != null ? siteIds : new String[] {siteID};
				String assocSite = request.getParameter("assocSite");
				JSONObject result = new JSONObject();
				try
				{
					// A missing assocSite, or "0", means no target site (null); "12" becomes 12L.
					Long assocSiteId = assocSite == null || "0".equals(assocSite.trim()) ? null : Long.valueOf(assocSite.trim());
					// Marking the sites deleted first removes their old association rows, so the
					// inserts below replace any earlier association rather than adding a second
					// one.
					setSitesDeleted(deleteIds, true);
					for (String id : deleteIds)
					{
						// Each deleted site id goes into ASSOCIATED_SITEID and the chosen target
						// into SITEID; a site that is not a number throws and sends the failure
						// JSON.
						CoreDB.update("INSERT INTO SiteAssociation (ASSOCIATED_SITEID, SITEID) VALUES (?, ?)", Long.valueOf(id.trim()), assocSiteId);
					}
					ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", ("Selected siteid's " + Arrays.toString(deleteIds) + " moved to deleted state, associated to site " + assocSiteId + "."), "-", 2, 1);
					// Success and failure both answer with {"status":..., "message":...} and a
					// localized message.
					result.put("status", "success").put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.deletesite.success"));
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE, " Exception while deleting the sites : ", e);
					result.put("status", "failure").put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.deletesite.failure"));
				}
				writeJson(response, result);
            }
		}
		// divToShow is set even for the JSON modes, whose response is already written.
		f.setDivToShow(divToShow);
		// The JSON modes return null because the response body has already been written; this
		// check ignores case, but the mode dispatch above does not.
		if(!"siteassoc".equalsIgnoreCase(mode) && !"delete".equalsIgnoreCase(mode)) {
		try{
			if( !ServiceDeskUtil.getInstance().isAssetBuild())
            {
			  // The list of sites to refer to is loaded only outside asset builds; a failure here
			  // or in the view data below only adds a message.
			  SiteUtil.getInstance().setFormReferSiteList(request);
            }
			// Puts the "site" view data on the request before forwarding to the site page.
			AdminUtil.getInstance().setCVToRequest("site", request);
		}
		catch(Exception dae){
			ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.listview.failure"),true);
			logger.log(Level.SEVERE, " Exception while trying to get the sites List.",dae);
		}
		return mapping.findForward("sitePage");
		}
		else {
			return null;
		}
	}
	
	
	/**
     * removeUnselectedSites removes the un selected rows (sites) from the site array
     * @param request
     * @param siteIds
     * @return siteIds
     * @throws Exception
     */
    private String [] removeUnselectedSites(HttpServletRequest request,String siteIds[]) throws Exception
    {
        // The list is copied because Arrays.asList gives a fixed-size list that cannot remove
        // entries.
        ArrayList<String> siteArrayList =new ArrayList<String>(Arrays.asList(siteIds));
        // outputjson maps site-id keys to row objects, and any row that has a CHECKED key,
        // whatever its value, is removed; ["1","2","3"] with {"2":{"CHECKED":true}} gives
        // ["1","3"].
        String outputJson = request.getParameter("outputjson");
        JSONObject jObject = new JSONObject(outputJson.trim());
        Iterator keys = jObject.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            JSONObject siteRow = (JSONObject) jObject.get(key);
            if(siteRow.has("CHECKED")){
                // Keys that are not in the list are ignored by remove.
                siteArrayList.remove(key);
            }
        }
        siteIds=siteArrayList.toArray(new String[siteArrayList.size()]); 
        return siteIds; 
    }

	/**
	 * Fills the form and request attributes for one site: site, address and contact fields,
	 * optional location, paged role associations and, for admins, the per-config settings and
	 * referenced sites.
	 */
	private void setSiteInfoInForm(Long siteID,ActionForm form,HttpServletRequest request) throws Exception{
		logger.entering("SiteDefAction", "setSiteInfoInForm", new Object[] {siteID,form,request});
		SiteDefForm f = (SiteDefForm) form;
		
		// The item ID is set first, even when the site cannot be found, because a later update
		// reads the site id from it.
		f.setItemID(siteID.toString());

		DataObject depDO = AdminOperationalUtil.getInstance().getSiteDetails(siteID);

		// When no site data comes back, only a failure message is added, and the settings section
		// below still runs.
		if(!depDO.isEmpty() && depDO.containsTable("SDOrganization")){
			Row r_org=depDO.getFirstRow("SDOrganization");
			f.setSiteName((String)r_org.get("NAME"));
			f.setDescription((String)r_org.get("DESCRIPTION"));
			if((Long) depDO.getFirstValue("SiteDefinition", "REGIONID") != null){
				f.setRegion(((Long) depDO.getFirstValue("SiteDefinition", "REGIONID")).toString());
			}
			Boolean isDeleted = (Boolean) depDO.getFirstValue("SiteDefinition", "ISDELETED");
			request.setAttribute("sitedelete", isDeleted);
			f.setSiteisDeleted(isDeleted.toString());
			if(depDO.getFirstValue("SiteDefinition", "TIMEZONEID") != null){
				f.setTimeZone(depDO.getFirstValue("SiteDefinition", "TIMEZONEID").toString());
			}
			request.setAttribute("siteName", depDO.getFirstValue("SDOrganization", "NAME"));
			
			if(depDO.containsTable("AaaPostalAddress")){
				Row r_address = depDO.getFirstRow("AaaPostalAddress");
				f.setDoorNumber((String)r_address.get("DOOR_NO"));
				f.setStreet((String)r_address.get("STREET"));
				f.setCity((String)r_address.get("CITY"));
				f.setLandmark((String)r_address.get("LANDMARK"));
				f.setPostalCode((String)r_address.get("POSTALCODE"));
				f.setState((String)r_address.get("STATE"));
				f.setCountry((String)r_address.get("COUNTRY"));
			}
			if(depDO.containsTable("AaaContactInfo")){
				Row r_contact = depDO.getFirstRow("AaaContactInfo");
				f.setOrganizationEmail((String)r_contact.get("EMAILID"));
				f.setOrganizationPhone((String)r_contact.get("LANDLINE"));
				f.setOrganizationFax((String)r_contact.get("FAX"));
				f.setOrganizationUrl((String)r_contact.get("WEB_URL"));
			}
			
			//For location fields
            if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_MAPS_ENABLED) {
                  if(depDO.containsTable("SiteLocation")){
				     Row r_address = depDO.getFirstRow("SiteLocation");
                    if(r_address.get("LATITUDE")!=null && r_address.get("LONGITUDE")!=null){
					  f.setLatitude(new Double(r_address.get("LATITUDE").toString()));
					  f.setLongitude(new Double(r_address.get("LONGITUDE").toString()));	
					}
				}
			}
            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                JSONObject ipJson = new JSONObject();
                Long start_index = 0L;
                APIRequest apiRequest;
                Boolean hasMoreRows = false;
                // The list call filters on site.id equal to this site and asks for 100 rows per
                // page, sorted by org_role.name.
                JSONObject search_criteria = new JSONObject();
                search_criteria.put("field", "site.id");
                search_criteria.put("condition", "is");
                search_criteria.put("value", siteID);

                JSONObject list_info = new JSONObject();
                list_info.put("row_count", 100);
                list_info.put("start_index", start_index);
                list_info.put("search_criteria", search_criteria);
                list_info.put("sort_field", "org_role.name");
                ipJson.put("list_info", list_info);

                JSONArray associationArray = null;
                // Each page moves start_index forward by the row_count it returned, and the loop
                // goes on while has_more_rows is true; for 230 associations the pages start at 0,
                // 100 and 200.
                do {
                    apiRequest = SDPAPIUtil.invokeListAPICall("site_role_association", list_info, null, null, true, false);
                    if (apiRequest.result.er.getFinalStatus() == MessageType.SUCCESS) {

                        // The first page's array is kept and the rows of later pages are appended
                        // to it.
                        if (associationArray == null) {
                            associationArray = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray(apiRequest.entity.getPluralName());
                        } else {
                            JSONArray respArray = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray(apiRequest.entity.getPluralName());
                            for (int i = 0; i < respArray.length(); i++) {
                                associationArray.put(respArray.get(i));
                            }
                        }

                        start_index = start_index + apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getLong("row_count");
                        list_info.put("start_index", start_index);

                        hasMoreRows = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows");
                    } else {
                        // A failed page throws, and the caller's edit handler reports it as a
                        // failure to fetch the site.
                        throw new Exception("Error in fetching role association details");
                    }
                } while (hasMoreRows);
                // If no association array was collected, the form still gets "[]" and the request
                // an empty array, so the view always has a list.
                if (associationArray != null) {
                    f.setRoleDetails(associationArray.toString());
                    request.setAttribute("roleDetails", associationArray);
                } else {
                    f.setRoleDetails("[]");
                    request.setAttribute("roleDetails", new JSONArray());
                }
            }
            
		
		} else {
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.nodata"), false);
		}
			//Site configuration settings, only for admins and MSP account admins
		if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
			// Only SDAdmin, or SDAccountAdmin under an MSP license, gets the config settings;
			// other users return here without them.
			if ((MDHUsers.getInstance().isUserContainsRole("SDAdmin")) || (ServiceDeskUtil.getInstance().isMSPLicense() && MDHUsers.getInstance().isUserContainsRole("SDAccountAdmin"))) {
				// All SiteConfigSettings rows for the site are read once, and each setting below
				// is picked from them in memory by its CONFIGID.
				DataObject siteConfigDO = DataAccessUtil.getInstance().get("SiteConfigSettings", new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteID, QueryConstants.EQUAL));
				f.setRelatedSettings(siteConfigDO.getValue("SiteConfigSettings", "SETTINGDETAIL", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(8), QueryConstants.EQUAL)).toString());
				f.setOperationalHoursSetting(siteConfigDO.getValue("SiteConfigSettings", "SETTINGDETAIL", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(1), QueryConstants.EQUAL)).toString());
				f.setDepartmentsSetting(siteConfigDO.getValue("SiteConfigSettings", "SETTINGDETAIL", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(3), QueryConstants.EQUAL)).toString());
				f.setHolidaysSetting(siteConfigDO.getValue("SiteConfigSettings", "SETTINGDETAIL", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(2), QueryConstants.EQUAL)).toString());
				f.setGroupsSetting(siteConfigDO.getValue("SiteConfigSettings", "SETTINGDETAIL", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(4), QueryConstants.EQUAL)).toString());
				f.setSlaSetting(siteConfigDO.getValue("SiteConfigSettings", "SETTINGDETAIL", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(6), QueryConstants.EQUAL)).toString());
				f.setAssocTechSetting(siteConfigDO.getValue("SiteConfigSettings", "SETTINGDETAIL", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(7), QueryConstants.EQUAL)).toString());

				// The referenced-site ids are read from the rows with CONFIGID 6, 1 and 2, the
				// same rows whose setting details go to the SLA, operational-hours and holidays
				// fields.
				Long setSiteRefer = (Long) (siteConfigDO.getValue("SiteConfigSettings", "REFER_TO_SITE_ID", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(6), QueryConstants.EQUAL)));
				Long setSiteReferOper = (Long) (siteConfigDO.getValue("SiteConfigSettings", "REFER_TO_SITE_ID", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(1), QueryConstants.EQUAL)));
				Long setSiteReferHoli = (Long) (siteConfigDO.getValue("SiteConfigSettings", "REFER_TO_SITE_ID", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(2), QueryConstants.EQUAL)));
				// A site that refers to itself is treated as having no reference.
				if ((setSiteRefer != null) && (setSiteRefer.longValue() == siteID.longValue()))
					setSiteRefer = null;
				if ((setSiteReferOper != null) && (setSiteReferOper.longValue() == siteID.longValue()))
					setSiteReferOper = null;
				if ((setSiteReferHoli != null) && (setSiteReferHoli.longValue() == siteID.longValue()))
					setSiteReferHoli = null;

				// The request attribute keeps a referenced id only when getAllSite(true) does not
				// contain it, while the form always keeps it; with reference 5 and site 5 in that
				// map, the attribute is null and the form holds 5.
				request.setAttribute("setSiteRefer", ((setSiteRefer != null) && (ServiceDeskUtil.getInstance().getAllSite(true).get(setSiteRefer) != null)) ? null : setSiteRefer);
				request.setAttribute("setSiteReferOper", ((setSiteReferOper != null) && (ServiceDeskUtil.getInstance().getAllSite(true).get(setSiteReferOper) != null)) ? null : setSiteReferOper);
				request.setAttribute("setSiteReferHoli", ((setSiteReferHoli != null) && (ServiceDeskUtil.getInstance().getAllSite(true).get(setSiteReferHoli) != null)) ? null : setSiteReferHoli);
				f.setSiteRefer(setSiteRefer);
				f.setSiteReferOper(setSiteReferOper);
				f.setSiteReferHoli(setSiteReferHoli);

			} else {
				logger.exiting("SiteDefAction", "setSiteInfoInForm");
				return;
			}
		}
		logger.exiting("SiteDefAction", "setSiteInfoInForm");
	}	
	
	
	/** Marks the sites deleted or active again, audits the change of each and drops their association to another site. */
	private void setSitesDeleted(String[] siteIds, boolean deleted) throws Exception
	{
		// One UPDATE with an IN criteria sets ISDELETED for all the given ids together.
		UpdateQueryImpl uql = new UpdateQueryImpl("SiteDefinition");
		uql.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteIds, QueryConstants.IN));
		uql.setUpdateColumn("ISDELETED", deleted);
		ResourcesUtil.getInstance().update(uql);
		for (String id : siteIds)
		{
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("entityId", id);
			paramMap.put("module", "site");
			paramMap.put("operation", "edit");
			paramMap.put("isCommonData", true);
			List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
			// The audit diff records the flag's change, so deleting logs false to true and
			// reactivating logs true to false.
			historyDiffValues.add(new FieldDiff("deleted", !deleted, deleted));
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, paramMap);
		}
		// Removes the SiteAssociation rows whose ASSOCIATED_SITEID is one of these sites, whether
		// they are being deleted or reactivated.
		MDHSettings.getInstance().deleteAllHelpdeskData(new Criteria(Column.getColumn("SiteAssociation", "ASSOCIATED_SITEID"), siteIds, QueryConstants.IN));
	}

	private void writeJson(HttpServletResponse response, JSONObject json) throws Exception
	{
		// The content type and encoding are set before getWriter, because the servlet writer takes
		// its encoding when it is obtained.
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(json.toString());
	}

	private void setFormValueNull(SiteDefForm f)
	{
		// Clears only the name, item ID, region and description; all other form fields keep their
		// values.
		f.setSiteName(null);
		f.setItemID(null);
		f.setRegion(null);
		f.setDescription(null);
	}
	
	 /**
     * <code>Map</code> - returnAssocConfig Site.
     *
      * @throws Exception
     */
    private Map returnAssocConfigSites(HttpServletRequest request,String siteIds[])throws Exception{
        // A LinkedHashMap keeps insertion order, so the default entry added outside MSP comes
        // before the sites.
        Map assocConfigSiteMap = new LinkedHashMap();
        DataObject daob = null;
        String accountName="";
        if(ServiceDeskUtil.getInstance().isMSPLicense()){
        	// Under MSP the candidates are the not-deleted sites from MSPFactory, and no default
        	// entry is added.
        	daob = MSPFactory.getMSPDeskUtil().getNotDeletedSites(siteIds);
            String accountId=(String)request.getSession().getAttribute("persistentAccountId");
            // When the session's persistentAccountId is "0", each label is prefixed with "<account
            // name>, ", taking the account of the last id in the array.
            if("0".equals(accountId)){
                accountName=MSPFactory.getAccountUtil().getAccountName(MSPFactory.getAccountUtil().getAccountForSite(new Long(siteIds[siteIds.length-1])))+", "; 
            }
        }else{
            daob = SiteUtil.getInstance().getNotDeletedSites(siteIds);
            
             //adding default configuration entry
             if(ServiceDeskUtil.getInstance().isAssetBuild())
             {
                 // The default entry has key 0 and a different label in asset builds.
                 assocConfigSiteMap.put(new Long("0"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.org.technician.organizationdefault"));
             }
             else
             {
                 assocConfigSiteMap.put(new Long("0"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.defaultsetting"));
             }
             
               
        }
        Iterator siteIter = daob.getRows("SDOrganization");
        StringBuilder sb = new StringBuilder();
        while(siteIter.hasNext()){
            Row row = (Row)siteIter.next();
            sb.append(accountName);
            sb.append(row.get("NAME"));
            // Each entry maps ORG_ID to the account prefix plus NAME, and the builder is reset
            // after each row.
            assocConfigSiteMap.put((Long)row.get("ORG_ID"),sb.toString());
            sb.setLength(0);
        }
        return assocConfigSiteMap;
    }
}
