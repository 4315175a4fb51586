/*
 * Lists the resource groups a user may see and optionally deletes one of them. execute checks the
 * view permission, then loads the visible groups through getAllGroupDetails, already sorted by
 * name. In delete mode it deletes a group only if that group's id is in the loaded list, then
 * removes it from the list. The final list goes to the view as the "groups" request attribute.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ManageGroupsAction {
	
	private Logger logger = Logger.getLogger(ManageGroupsAction.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
        // The view permission is checked before any query runs, so an unpermitted user never
        // triggers a database read.
        if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewInventoryWS")){
			return mapping.findForward("AuthError");
		}

		String delete = request.getParameter("delete");
		String mode = request.getParameter("mode");
		SDResourceBundle bnd = new SDResourceBundle(request);
        Long currentUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		// The groups are loaded before any delete because the same list both decides which ids may
		// be deleted and is what the page shows.
		Vector<HashMap<String, Object>> groups = getAllGroupDetails(currentUser);
		// All four conditions must hold. Without the delete permission the request quietly falls
		// through to the plain listing instead of returning AuthError.
		if("delete".equals(mode) && delete !=null && delete.equals("true") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "DeleteInventoryWS")){
			String groupId = request.getParameter("groupId");
			Boolean isUserAllowedToDelete = false;
			HashMap<String, Object> groupToBeDeleted = null;
			for(HashMap<String, Object> group : groups){
				Long permittedGroupId = (Long)group.get("groupId");
				// Ids are compared as strings, so a group id 42 matches the parameter "42" but not
				// "042". A missing groupId parameter never matches, which leads to AuthError.
				if(permittedGroupId.toString().equals(groupId)){
					isUserAllowedToDelete = true;
					groupToBeDeleted = group;
				}
			}
			if(groupToBeDeleted!=null){
			    // Dropping the entry here lets the page omit the deleted group without querying
			    // again.
			    groups.remove(groupToBeDeleted);
			}
			if(!isUserAllowedToDelete){
			    return mapping.findForward("AuthError");
			}
			// The id equals a Long's toString, so deleteGroup can parse it back to a Long.
			deleteGroup(groupId);
			request.setAttribute("operation_success",bnd.getString("sdp.inventory.creategroups.success.delete"));
		}
		request.setAttribute("groups", groups);
		return mapping.findForward("viewManageGroups");
	}

	private void deleteGroup(String groupId) throws Exception {
    	// Deletes the ResourceGroup rows whose GROUPID equals the parsed id, through
    	// ResourcesUtil.
    	Criteria criteria = new Criteria(Column.getColumn("ResourceGroup", "GROUPID"), new Long(groupId), QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(criteria);
	}

	private Vector<HashMap<String, Object>> getAllGroupDetails(Long loggedUser) throws Exception {
		Vector<HashMap<String, Object>> groups = new Vector<HashMap<String,Object>>();
		DataObject groupDO = null;
        // Filtering applies only when restricted access is on and a user id is known. A null user
        // gets the unfiltered list.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess() && loggedUser != null) {
            // RESTRICTED ACCESS FILTERING 
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceGroup"));
            sql.addSelectColumn(Column.getColumn("ResourceGroup", "*"));
            Column col = Column.getColumn("ResourceGroup", "GROUPNAME");
            SortColumn sortCol = new SortColumn(col, true);
            sql.addSortColumn(sortCol);
            // Keeps groups whose creator is the user, ORed with the criteria TechSiteMappingUtil
            // builds for the same CREATEDBY column.
            Criteria cri = new Criteria(Column.getColumn("ResourceGroup", "CREATEDBY"), loggedUser, QueryConstants.EQUAL).or(TechSiteMappingUtil.getInstance().getLogicalTechForLoggedInTech(loggedUser, "ResourceGroup", "CREATEDBY", true));
            sql.setCriteria(cri);
            groupDO = DataAccessUtil.getInstance().get(sql);
        }
        else {
            // WITHOUT FILTERING
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceGroup"));
            sql.addSelectColumn(Column.getColumn("ResourceGroup", "*"));
            Column col = Column.getColumn("ResourceGroup", "GROUPNAME");
            SortColumn sortCol = new SortColumn(col, true);
            sql.addSortColumn(sortCol);
            // Both branches sort by GROUPNAME ascending, so only the criteria differ.
            groupDO = DataAccessUtil.getInstance().get(sql);
        }
		// When the query finds nothing, the table may be absent from the result, and the method
		// then returns an empty vector.
		if(groupDO.containsTable("ResourceGroup")){
			Iterator resourceGroupRows = groupDO.getRows("ResourceGroup");
			while(resourceGroupRows.hasNext()){
				Row resourceGroupRow = (Row)resourceGroupRows.next();
				Long groupId = (Long)resourceGroupRow.get("GROUPID");
				String groupName = (String)resourceGroupRow.get("GROUPNAME");
				String groupDescription = (String)resourceGroupRow.get("GROUPDESCRIPTION");
				Boolean isStaticGroup = (Boolean)resourceGroupRow.get("ISSTATICGROUP");
				HashMap<String, Object> hm = new HashMap<String, Object>();
				// These map keys are the names the view reads, and execute reads "groupId" as a
				// Long.
				hm.put("groupId", groupId);
				hm.put("groupName", groupName);
				hm.put("isStaticGroup", isStaticGroup);
				hm.put("groupDescription", groupDescription);
				groups.add(hm);
			}
		}
		return groups;
	}
}
