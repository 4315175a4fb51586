/*
 * Handles a request for the value picker of a dynamic group rule. It reads a numeric criterion
 * code from the form and, for codes 1 to 19, sets a localized title, a criterion label and a
 * numeric flag. For some codes it also loads the candidate values into a table or map. If any
 * values were loaded, they are published as the "itemArrayList" request attribute and the
 * "selectBox" view is chosen; otherwise the "textBox" view is used. Finally it builds a new
 * forward whose path carries the title, the criterion and the echoed request parameters as a query
 * string.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.form.DynamicGroupPopUpForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.ComponentDO;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDO;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.util.VendorUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Builds the value pop up for a dynamic group criteria and forwards
 * to either a text box or a select box view.
 */
public class DynamicGroupPopUpAction  {
    /**
     * Shared by all instances; used to log the chosen code and any lookup failure.
     */
    private static Logger logger = Logger.getLogger(DynamicGroupPopUpAction.class.getName());
    /**
     * Cached helper; only the department lookup (code 8) reads it, and the other cases fetch the
     * singleton again.
     */
    private ServiceDeskUtil sdUtil = null;
    private AssetUtil assetUtil = null;

    /**
     * Both helpers are fetched once per action instance, so any exception from their getInstance
     * calls stops construction.
     */
    public DynamicGroupPopUpAction() throws  Exception{
    	assetUtil = AssetUtil.getInstance();
    	sdUtil = ServiceDeskUtil.getInstance();
    }
    public ActionForward execute(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws Exception{
    	
        DynamicGroupPopUpForm f = ( DynamicGroupPopUpForm ) form;
        String selVal=f.getSelVal();
        String criteria=null;
        String title=null;
        // Stays "false" except for RAM (code 11) and processor speed (code 14), which take a
        // number instead of a listed value.
        String numeric="false";
        // Holds the forward name used later; it only becomes "selectBox" when a non-empty table or
        // map of values was produced.
        String popup="textBox";
        
        String element1=request.getParameter("element1");
    	String element2=request.getParameter("element2");
    	String from=request.getParameter("from");
    	String mode=request.getParameter("mode");
    	String resourceType=request.getParameter("resourceType");
    	// Each value goes through encodeParam, which applies String.valueOf first, so an absent
    	// parameter is sent as the text "null" (for example "&element1=null"). The string begins
    	// with "&" because it is only ever appended after the criteria part of the query.
    	String urlStr= "&element1="+encodeParam(element1)+"&element2="+encodeParam(element2)+"&from="+encodeParam(from)+"&mode="+encodeParam(mode)+"&selVal="+encodeParam(selVal)+"&resourceType="+encodeParam(resourceType);
    	
		try{
			// Used only by the restricted-access lookups, which limit regions, sites, users and
			// departments to those of this user.
			Long userId=ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			if(selVal!=null && !selVal.equals("")){
				// A non-numeric value throws here; the catch below logs it, and the forward is
				// built with the defaults: textBox, no title and no criteria.
				int selValInt = (new Integer(selVal)).intValue();
				        logger.log(Level.INFO," selValInt : {0}",new Integer(selValInt));
				        // Starts empty, so codes that load no values (9 and 11 to 19) fall through
				        // to the text box.
				        Hashtable hash = new Hashtable();
				        // Only the vendor (3) and site (6) lookups return a Map instead of a
				        // Hashtable.
				        Map hashmap=null;
					// Codes outside 1 to 19 leave title and criteria null, so the forward path
					// gets no query string at all.
					if (selValInt > 0 && selValInt < 20) {
						if(selValInt == 1) {
						   criteria = "Product Type";
						   title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.inventory.viewAssets.listView.prodType");
						   
							ComponentTypeDO componentTypeDO = ComponentTypeDO.getInstance();
							DataObject dataObject = componentTypeDO.getDataObjectWithAllRecords();
							// Drops component types whose HIERARCHY_LEVEL equals 1 from the
							// product type list.
							Criteria hierarchyCriteria = new Criteria(new Column("ComponentType","HIERARCHY_LEVEL"), new Long(1L), QueryConstants.NOT_EQUAL);
							Iterator iterator = componentTypeDO.getIterator("ComponentType", hierarchyCriteria, dataObject);
							// The table is keyed by component type id and its values are the type
							// names.
							Hashtable productTypeHashtable = componentTypeDO.getAsTable("COMPONENTTYPEID", "COMPONENTTYPENAME", iterator);
							hash = productTypeHashtable;
						}
					   else if (selValInt == 2) {
							ComponentDO componentDO = ComponentDO.getInstance();
							
							DataObject dataObject = AssetUtil.getInstance().getAllComponentsDO();
							Iterator iterator = componentDO.getIterator("ComponentDefinition", null, dataObject);
							// Keyed by component id, with the component name as value.
							Hashtable productHashtable = componentDO.getAsTable("COMPONENTID", "COMPONENTNAME", iterator);
							hash = productHashtable;
							criteria="Product";
							title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.reports.GreportInventoryLeft.Aproduct");
						}
					    else if(selValInt == 3){
						          // Vendor, state and region (codes 3 to 5) set no criteria, so
						          // the path built below carries only the title and none of the
						          // echoed parameters.
						          hashmap = VendorUtil.getInstance().getAllVendors();
						          title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.header.newvendor");
					    }
					    else if(selValInt == 4) {
						   hash = AssetUtil.getInstance().getAllStates();
						   title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.inventory.detailAsset.state");
					    }
					    else if(selValInt == 5) {
						   if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
						      hash = AssetUtil.getInstance().getUserRegions(userId);
					        }
					        else{
						      hash = AssetUtil.getInstance().getAllRegions();
						       }
						   title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.admin.site.listview.location");
					    }
					    else if(selValInt == 6) {
					    	   if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
						          hashmap = ServiceDeskUtil.getInstance().getUserSites (userId);
					    	   }
					    	   else{
						          hashmap = ServiceDeskUtil.getInstance ().getAllActiveSites ();
					    	   }
						   criteria = "Site";
						   title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.requests.common.site");
					    }
					    else if(selValInt == 7) {
						   ServiceDeskUtil.getInstance();
						   // Without the MSP license, the user list comes from getSiteUsersList,
						   // scoped to this user only under restricted access. With it and without
						   // restricted access, the list is built from the requesters of every
						   // site.
						   if (!ServiceDeskUtil.isMSPLicense()) {
						      if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
						        hash = AssetUtil.getInstance().getSiteUsersList (userId);
				            	}
				        		else{
				        			hash = AssetUtil.getInstance().getSiteUsersList((Long)null);
				        		     }
				                }else {
				        	if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
				        	    hash = AssetUtil.getInstance().getSiteUsersList (userId);
				        	}
				        	else{
				        	    // Collects the keys of the all-site map and asks for the
				        	    // requesters of those sites. The result is then copied entry by
				        	    // entry into the shared table.
				        	    Object[] sites = (ServiceDeskUtil.getInstance().getAllSite ()).keySet().toArray();
				        	    Map usersMap = ServiceDeskUtil.getInstance().getRequestersForSites (sites);
				        	    Iterator userIds = usersMap.keySet().iterator();
				        	    Long uid = null;
		                                     while(userIds.hasNext()) {
		                                	uid=(Long)userIds.next();
		                                	hash.put(uid, usersMap.get(uid));
		                                   }
					              }
						   }
						   criteria = "User";
						   title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.requests.viewrequest.notesuser");
					    }
					    else if(selValInt == 8) {
						   // Each department is labelled "site, department". For example,
						   // department 5 named "HR" in a site named "Site A" becomes 5 → "Site A,
						   // HR".
						   Hashtable deptHash = new Hashtable();
					   	   if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
						      deptHash = AssetUtil.getInstance().getUserSiteDepartments(userId);
					   	    }
					   	    else{
					   	      deptHash = sdUtil.getOrgDepartments();
					   	    }
					          // Caches site names per site id, so departments of the same site
					          // look up the name only once.
					          HashMap cacheSites = new HashMap();
					          Iterator deptIds = deptHash.keySet().iterator();
					          Long deptId = null,siteId = null;
					          String siteName = null,deptName = null;
					          while(deptIds.hasNext()){
					          	deptId = (Long) deptIds.next();
					          	siteId = AssetUtil.getInstance().getSiteIdForDepartment(deptId);
						          	siteName =(String) cacheSites.get(siteId);
						          	// A missing entry, or one holding the literal text "null", is
						          	// fetched again and overwrites the cache entry.
						          	if(siteName==null || ("null").equals(siteName)){
					          		siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
					          		cacheSites.put(siteId, siteName);
						          	}
					          	deptName = (String) deptHash.get(deptId);
					          	// A department with no site keeps its bare name, and is only
					          	// listed when there is no MSP license; under that license it is
					          	// left out.
					          	if(siteId!=null){
					             	    hash.put(deptId,siteName+", "+deptName);
					            	}else if(  siteId == null ){
					          		ServiceDeskUtil.getInstance();
								if(!ServiceDeskUtil.isMSPLicense()){
					           	          hash.put(deptId,deptName);
					          		 }		         
					          	 }
					      	    }
					          cacheSites = null;
					          criteria = "Department";
					          title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.admin.technician.listview.department");
					    }
					  else if(selValInt == 9) {
						   criteria = "Model";
						   title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.inventory.workstations.listview.modelFilter");
					    }
					     else if(selValInt == 10) {
						   criteria = "Domain";
						   title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.inventory.workstations.listview.domainFilter");
						   hash = ScanUtil.getInstance().getAllDomains();
					  }
					  else if(selValInt == 11) {
						  criteria = "RAM (in MB)";
						  title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.inventory.workstations.listview.ramFilter");
						  numeric="true";
					  }
					  else if(selValInt == 12) {
						  title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.inventory.workstations.listview.os");
						   criteria = "OS";
					  }
					  else if(selValInt == 13) {
						   criteria = "Processor Type";
						   title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.inventory.dynamicgroups.processortype");
					  }
					  else if(selValInt == 14) {
					       criteria = "Processor Speed (in GHz)";
					       title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.inventory.dynamicgroups.processorspeed");
					       numeric="true";
					  }
					  else if(selValInt == 15) {
					     criteria = "Monitor Type";
					     title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.inventory.wsDetailView.hw.monitorType");
					  }
					  else if(selValInt == 16) {
						  title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.inventory.wsDetailView.hw.mouseType");
						  criteria = "Mouse Type";
					   }
					   else if(selValInt == 17) {
						   title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.inventory.wsDetailView.hw.kbType");
						   criteria = "Keyboard Type";
					    }
					   else if(selValInt == 18) {
						   title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.reports.GreportInventoryLeft.WSmanufact");
						   criteria = "Manufacturer";
					    }
					   else if(selValInt == 19) {
						   title = ResourcesUtil.getInstance().getResourceBundle (request) .getString("sdp.inventory.workstations.listview.ipAddressFilter");
						   criteria = "IP Address";
					    }
					    // The Hashtable is checked first; the map from vendor or site lookups is
					    // only used when the table stayed empty.
					    if(hash.size()>0) {
					      popup="selectBox";
					      // Converts the table into a list and stores it under "itemArrayList";
					      // the code below reads that attribute back as an ArrayList.
					      ServiceDeskUtil.getAsArrayList(hash,request,"itemArrayList");
					      if(selValInt ==6) {
					           ArrayList arrayList= (ArrayList)request.getAttribute("itemArrayList");
				                   // Here the "None" entry is added only when the user holds both
				                   // roles.
				                   if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
				                	CommonListForm clf = new CommonListForm();
				                	clf.setName("None");
				                	clf.setId("-1");
				                	arrayList.add(clf);
				                	}
				                 request.setAttribute("itemArrayList",arrayList);
					       } 
					     }
					      else if((hashmap!=null) && (hashmap.size() > 0)) {
					          popup="selectBox";
					          ServiceDeskUtil.getAsArrayList(hashmap,request,"itemArrayList");
					          // For the site list, a "None" choice with id -1 is appended when the
					          // user holds either the SDAdmin role or the "Resources not in any
					          // site" role.
					          if(selValInt ==6) {
						       ArrayList arrayList= (ArrayList)request.getAttribute("itemArrayList");
			                              if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
			                        	CommonListForm clf = new CommonListForm();
			                        	clf.setName("None");
			                        	clf.setId("-1");
			                        	arrayList.add(clf);
			            	              }
			                           // Stores the list again so the view sees the appended
			                           // entry.
			                           request.setAttribute("itemArrayList",arrayList);
					          }
					    }
				    }
	        }
		 } catch(Exception e) {
			// Any failure in the lookups ends up here. Whatever title, criteria and numeric values
			// were set before it are still used to build the path below.
			String message = "Error occured while trying to get " + criteria + "list.";
			logger.log(Level.SEVERE, message, e);
		 }
    	 // The forward name is either "textBox" or "selectBox", as chosen above.
    	 ActionForward af = mapping.findForward(popup);
         String path = af.getPath();
         boolean addAmp = false;
         // The title opens the query with "?"; a later criteria part then joins with "&" instead.
         if(title!=null) {
         	path = path + "?title=" + title;
         	addAmp = true;
            }
         if(criteria!=null) {
         	if(addAmp) {
         		path = path + "&";
         	 }
         	else {
         		path = path + "?";
         	 }
         	// For example, base path "/p.jsp" with title "Model" and criteria "Model" gives
         	// "/p.jsp?title=Model&criteria=Model&numeric=false&element1=…". Only the values in
         	// urlStr are URL-encoded here; the title and criteria are appended as they are.
         	path = path + "criteria=" + criteria+"&numeric="+numeric+urlStr;
         }
         // A new forward is returned, so the path stored in the mapping's own forward is left
         // unchanged.
         ActionForward newAF = new ActionForward(path);
       return newAF;
  }

    /**
     * Encodes as UTF-8. A null value becomes "null" through String.valueOf before encoding.
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

}
