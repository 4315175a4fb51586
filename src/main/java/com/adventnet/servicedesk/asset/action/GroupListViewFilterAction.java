/*
 * Serves the asset group list page and group membership changes. The group id comes from the
 * request parameter, then the form, then a request attribute, and is checked against the map from
 * getGroups before anything else uses it. A submit from the add-to-group dialog creates a static
 * group or adds resources to an existing one, then returns to a message page. Otherwise the
 * request may add, offer the group picker or delete memberships, and then builds a table model of
 * the group's resources. Membership is held as StaticGroup rows (GROUPID, RESOURCEID), and
 * DynamicGroup rows link a group to a stored query id.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.GroupListViewFilterForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class GroupListViewFilterAction {

	private Logger logger = Logger.getLogger(GroupListViewFilterAction.class.getName());
	private StringUtil strUtil = new StringUtil();
	
	/**
	 * Branches run in a fixed order: the dialog submit and the addToGroup picker return early,
	 * while the groupIds add and the delete fall through to the listing. Any exception inside the
	 * try is logged and shown as a failure message, yet the page still forwards to groupListView
	 * with the page-size options set.
	 */
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception{
		request.setAttribute("tabName",com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		GroupListViewFilterForm f = (GroupListViewFilterForm)form;
		request.setAttribute("searchModule","Asset");
		try{	
			String group = request.getParameter("Group");

			// false loads static and dynamic groups alike, so the check below accepts any group
			// the user may see.
			Hashtable groupTable = getGroups(request,false);


			if(group==null)
				group = f.getGroup();
			if(group==null)
				group = (String)request.getAttribute("Group");
		    // The map keys are Long, so the id is parsed before the lookup. A non-numeric id
		    // throws NumberFormatException and lands in the outer catch. Key 0 is the placeholder
		    // entry, so "0" passes this check.
		    if((group != null) && (!groupTable.containsKey(Long.parseLong(group))) ){
                                return mapping.findForward("AuthError");
                            }
			request.setAttribute("leftPanelView", group);
			request.setAttribute("groupId",group);


			String addResourcesToGroup = f.getAddResourcesToGroup();

			// A non-null value marks a submit from the add-to-group dialog. This branch never
			// builds the listing.
			if(addResourcesToGroup != null)
			{
				String groupType = f.getGroupType();


				boolean hasAddOperationFailed = false;

				// groupType must be set on this path, because equals is called on it directly.
				if(groupType.equals("NewGroup"))
				{
					group = f.getNewGroup();
					String groupDescription = f.getNewGroupDescription();

					// An exact-name match stops creation, and in that case none of the selected
					// resources are added.
					if(doesGroupExist(group)) {
						hasAddOperationFailed = true;
					} else {
						addNewGroup(group,groupDescription,f,request);
					}
				} else {
					// The id is read from the form again and checked again, because it can differ
					// from the value authorized above.
					group = f.getGroup();

					if((group != null) && (!groupTable.containsKey(Long.parseLong(group))) ){
						return mapping.findForward("AuthError");
					}

					addResourcesToGroup(f,group);
				}

				if(hasAddOperationFailed)
				{
					request.setAttribute("operation_failed", com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.creategroups.jserrormessage"));
				} else
				{
					request.setAttribute("operation_success", com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assign.resources.group"));
				}
				return mapping.findForward("dispMsgAddToGroup");
			}

			// Despite its name, this holds semicolon-separated resource ids, for example
			// "11;12;13".
			String groupIds = f.getGroupIds();

			String popUp = f.getPopUp();
			if(popUp == null)
				popUp = request.getParameter("popup");
			if(popUp == null)
               	popUp = (String) request.getAttribute("popup");
           	// Any non-empty popup value turns popup mode on. Null or an empty string clears the
           	// attribute.
           	if(popUp != null && !popUp.equals(""))
			{
				request.setAttribute("popup","true");
				f.setPopUp("true");
			} else {
				request.setAttribute("popup",null);
			}

			// Under restricted access an id is kept only when AssetUtil approves it for the
			// current user. For example, "11;12;13" with 12 refused passes [11, 13] to addToGroup.
			// Unlike the dialog submit, this path keeps going and renders the listing in popup
			// mode.
			if( groupIds != null)
			{   
				Vector v = new Vector();
				String tmp[] = groupIds.split(";");
				for(int i=0;i<tmp.length;i++)
				{
					boolean isUserAllowedToViewAsset=true;
					if(ServiceDeskUtil.getInstance().isRestrictedAccess())					
					{
						isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),new Long(tmp[i]));
					}
					if(isUserAllowedToViewAsset)
					{
					v.add(tmp[i]);
				}
				}
				addToGroup(v,group);

				request.setAttribute("popup", "true");
				f.setPopUp("true");

			}
			String addToGroup = request.getParameter("addToGroup");
			if(addToGroup != null)
			{
				// true limits the picker to static groups, because only those take manual members.
				// The list is exposed as "resourceGroups".
				ServiceDeskUtil.getAsArrayList(getGroups(request, Boolean.valueOf(true)), request, "resourceGroups");
				
				f.setGroupType("ExistingGroup");

				return mapping.findForward("addToGroup");
			}

			String delete = f.getDelete();
			if(delete != null)
			{
				// Checked ids are filtered through CMDBUtil.isUserAllowedForCI and copied into an
				// array sized to the kept count.
				String deleteArray[] = f.getCheckbox();
				if(deleteArray!=null)
				{
					Vector v = new Vector();
					for(int i=0;i<deleteArray.length;i++)
					{
						boolean isUserAllowedToViewAsset=true;
						if(ServiceDeskUtil.getInstance().isRestrictedAccess())
						{
							isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(),new Long(deleteArray[i]));
						}
						if(isUserAllowedToViewAsset)
						{
							v.add(deleteArray[i]);
						}
					}
					deleteArray = new String[v.size()];
					for(int i=0;i<v.size();i++)
					{
						deleteArray[i] = (String)v.get(i);
					}
				}
				deleteResourcesFromGroup(deleteArray,group);
			}

			if( group != null)
			{
				request.setAttribute("Group",group);

				String groupName = getGroupName(group);

				request.setAttribute("groupName",groupName);
			}
			SelectQueryUtil sqUtil = SelectQueryUtil.getInstance();

			CVTableModelImpl model = null;
			
			// new Long(group) inside isStaticGroup throws when the group is null, so the outer
			// catch reports the failure.
			if(isStaticGroup(group)) {

			// Static groups list their members through the shared group query, filtered on
			// StaticGroup.GROUPID.
			Criteria cri = new Criteria(Column.getColumn("StaticGroup","GROUPID"), new Long(group), QueryConstants.EQUAL);
			SelectQuery sq = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().createDynamicGroupSQLByGroup();
			sq.setCriteria(cri);
			model = (CVTableModelImpl)sqUtil.getTableModel(sq);
			}
			else {

				// For a dynamic group, only the stored query's criteria are reused. They are read
				// after getModifiedQuery, and the select list is replaced by the shared group
				// query so both group kinds show the same columns.
				Long queryId = getQueryId(group);

				SelectQuery sq = null;

				if(queryId != null) {

					sq = QueryUtil.getSelectQuery(queryId);
					sq =RelationalAPI.getInstance().getModifiedQuery(sq);
					Criteria cri = sq.getCriteria();

					sq = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().createDynamicGroupSQLByGroup();

					// A stored query with no criteria leaves the shared query unfiltered.
					if(cri != null)
						sq.setCriteria(cri);

				}
				else
				{
					// With no DynamicGroup row, a query that matches no resource is used, so the
					// view still gets a model.
					sq = getDataLessSelectQuery();
				}
				model = (CVTableModelImpl)sqUtil.getTableModel(sq);
				// The attribute name is spelled this way on purpose, because the view reads this
				// exact key.
				request.setAttribute( "isDyanmicGroup", "true");

			}
			if(model != null)
			{
				request.setAttribute("groupResources",model);
				// Paging bounds set by a forwarding action take precedence over request
				// parameters. If startIndex is null or empty, the model keeps its own range.
				// Otherwise endIndex must also be numeric.
				String startIndex = (String) request.getAttribute("FROM_INDEX");
				String endIndex   = (String) request.getAttribute("TO_INDEX");
				
				if(startIndex == null)
				{
					startIndex = request.getParameter("fromIndex");
					endIndex   = request.getParameter("toIndex");
				}

				if(startIndex == null || startIndex.equals(""))
					model.showRange( model.getStartIndex() , model.getEndIndex() );
				else
					model.showRange( new Long(startIndex) , new Long(endIndex) );

			}

		} catch (Exception e) {
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListViewAction.problemMsg");
			logger.log(Level.SEVERE, message, e);
			com.adventnet.servicedesk.asset.util.AssetUtil.addFailureMessage(request, message);	
		}



		ArrayList ar = new ArrayList();
		ar.add("25");
		ar.add("50");
		ar.add("100");
		ar.add("200");
		request.setAttribute("optionsList",ar);

		return mapping.findForward("groupListView");
	}

	/**
	 * Builds a GROUPID-to-GROUPNAME map with a "select group" entry under key 0. The static-only
	 * criterion is null when isStaticGroup is false, which loads every group. Under restricted
	 * access, the query also requires groups created by the logged-in user, merged through
	 * SDPAPIUtil.mergeCriteria with the creator criteria from TechSiteMappingUtil.
	 */
	private Hashtable getGroups(HttpServletRequest request,Boolean isStaticGroup)throws Exception{

		Hashtable ht = new Hashtable();
		ht.put(new Long("0"),"--"+com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.selectgroup")+"--");

		DataObject groupDO = null;
		Criteria criteria = null;
            	
			if(isStaticGroup)
            			criteria = new Criteria(Column.getColumn("ResourceGroup","ISSTATICGROUP"), Boolean.valueOf(true), QueryConstants.EQUAL);

		Long loggedUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		 if(ServiceDeskUtil.getInstance().isRestrictedAccess() && loggedUser != null)
        {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceGroup"));
        sql.addSelectColumn(Column.getColumn("ResourceGroup", "*"));
		Criteria cri = SDPAPIUtil.mergeCriteria(new Criteria(Column.getColumn("ResourceGroup","CREATEDBY"), loggedUser,QueryConstants.EQUAL),TechSiteMappingUtil.getInstance().getLogicalTechForLoggedInTech(loggedUser, "ResourceGroup", "CREATEDBY", Boolean.valueOf(true)), false);
		sql .setCriteria(SDPAPIUtil.mergeCriteria(cri, criteria));
		groupDO = DataAccessUtil.getInstance().get(sql);
		}
		else
		groupDO = DataAccessUtil.getInstance().get("ResourceGroup",criteria);

		// containsTable is false when nothing matches, which leaves only the placeholder entry.
		if(groupDO.containsTable("ResourceGroup"))
		{
			Iterator it = groupDO.getRows("ResourceGroup");

			while(it.hasNext()){
				Row groupRow = (Row) it.next();
				Long groupId = (Long)groupRow.get("GROUPID");
				String groupName = (String)groupRow.get("GROUPNAME");
				ht.put(groupId,groupName);
			}
		}
		return ht;
	}
	/**
	 * Adds the given resource ids to a static group and skips pairs that are already stored.
	 * Existing pairs are fetched in one IN query. For example, group 5 that already holds 11, with
	 * v = ["11","12"], gains only (5,12). All new rows are written in one add call.
	 */
	private void addToGroup(Vector v,String groupId)throws Exception {

		DataObject newDO = ResourcesUtil.getInstance().constructDataObject();

		Long grId = new Long(groupId);
		Long resourceId[] = getResourcesArray(v);

		Criteria criteria = new Criteria(Column.getColumn("StaticGroup","GROUPID"), grId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("StaticGroup","RESOURCEID"), resourceId, QueryConstants.IN));

		DataObject groupDO = DataAccessUtil.getInstance().get("StaticGroup",criteria);

		for(int i=0;i<v.size();i++)
		{
			Long rId = new Long((String) v.get(i));

			Row staticGroupRow = new Row("StaticGroup");
			staticGroupRow.set("GROUPID", grId);
			staticGroupRow.set("RESOURCEID",rId);


			// findRow matches on the GROUPID and RESOURCEID values set above.
			Row newRow = groupDO.findRow(staticGroupRow);

			if(newRow == null)
			{
				newDO.addRow(staticGroupRow);
			}
		}
		com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().add(newDO);

	}	
	/**
	 * Converts the string ids in order. A non-numeric entry throws NumberFormatException.
	 */
	private Long[] getResourcesArray(Vector v) {
		Long resourceArray[] = new Long[v.size()];
		for(int i=0; i< v.size(); i++) {
			String resourceId = (String) v.get(i);
			resourceArray[i] = new Long(resourceId);
		}
		return resourceArray;
	}
	/**
	 * Joins the ids with ";" and splits them again through StringUtil.makeVector. It then deletes
	 * one StaticGroup row per id, each by its GROUPID and RESOURCEID pair.
	 */
	private void deleteResourcesFromGroup(String[] deleteArray,String group)throws Exception {

		Long groupId = new Long(group);
		StringUtil strUtil = new StringUtil();
		StringBuffer strbuf = new StringBuffer();
		for(int i=0; i<deleteArray.length; i++) {
			if(i!=0)
				strbuf.append(";");
			strbuf.append(deleteArray[i]);
		}


		Vector resIds = strUtil.makeVector(strbuf.toString(),";");

		for(Object resourceId : resIds) {
			Row staticGroupRow = new Row("StaticGroup");

			staticGroupRow.set("GROUPID", groupId);
			// The element is turned into a string before parsing, because makeVector yields
			// untyped elements.
			staticGroupRow.set("RESOURCEID", new Long(""+resourceId));
	
			com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().delete(staticGroupRow);

		}
	}
	/**
	 * Returns null when no ResourceGroup row has this id.
	 */
	private String getGroupName(String group) throws Exception {
		String groupName = null;
		Long groupId = new Long(group);
		Criteria criteria = new Criteria(Column.getColumn("ResourceGroup","GROUPID"), groupId, QueryConstants.EQUAL);
		DataObject groupDO = DataAccessUtil.getInstance().get("ResourceGroup",criteria);

		if(groupDO.containsTable("ResourceGroup")) {
			Row groupRow = groupDO.getFirstRow("ResourceGroup");
			groupName = (String)groupRow.get("GROUPNAME");
		}

		return groupName;
	}

	/**
	 * Only an exact GROUPNAME match counts as existing.
	 */
	private boolean doesGroupExist(String groupName) throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().get("ResourceGroup",new Criteria(Column.getColumn("ResourceGroup","GROUPNAME"),groupName,QueryConstants.EQUAL));
		if(dObj != null && dObj.containsTable("ResourceGroup"))
			return true;

		return false;
	}

	/**
	 * Builds the group row and its StaticGroup rows in one DataObject and stores them with a
	 * single add. Each membership row takes GROUPID from the new group row. Ids are filtered by
	 * the same per-user check as in execute.
	 */
	private void addNewGroup(String groupName,String groupDescription,GroupListViewFilterForm f,HttpServletRequest request) throws Exception {

		DataObject newGroupDO = ResourcesUtil.getInstance().constructDataObject();

		Row newGroupRow = new Row("ResourceGroup");

		newGroupRow.set("GROUPNAME", groupName);
		newGroupRow.set("GROUPDESCRIPTION",groupDescription);
		// Marking the group static lets isStaticGroup and the getGroups(true) picker pick it up.
		newGroupRow.set("ISSTATICGROUP", new Boolean(true));
		newGroupRow.set("CREATEDBY", ServiceDeskUtil.getInstance().getLoggedInUserID(request));

		newGroupDO.addRow(newGroupRow);

		String groupIds = f.getGroupIds();

		Vector resourcesIDs = new Vector();

		if(groupIds != null)
		{
        	String tmp[] = groupIds.split(";");
	        for(int i=0;i<tmp.length;i++)
			{
				boolean isUserAllowedToViewAsset=true;
				if(ServiceDeskUtil.getInstance().isRestrictedAccess())
				{
					isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),new Long(tmp[i]));
				}
				if(isUserAllowedToViewAsset)
				{
				resourcesIDs.add(tmp[i]);
			}
			}
		}

		for(int i=0; i<resourcesIDs.size(); i++) {

			Long rId = new Long((String) resourcesIDs.get(i));

			Row staticGroupRow = new Row("StaticGroup");
			staticGroupRow.set("GROUPID", newGroupRow.get("GROUPID"));
			staticGroupRow.set("RESOURCEID",rId);
			newGroupDO.addRow(staticGroupRow);
		}

		ResourcesUtil.getInstance().add(newGroupDO);

	}
	
	/**
	 * Returns false when the group row is missing. Otherwise it returns the stored ISSTATICGROUP
	 * flag, which must be non-null for the unboxing to work.
	 */
	private boolean isStaticGroup(String group) throws Exception {

		boolean isStatic = false;
		Criteria criteria = new Criteria(Column.getColumn("ResourceGroup","GROUPID"), new Long(group) , QueryConstants.EQUAL);
		DataObject staticGroupDO = DataAccessUtil.getInstance().get("ResourceGroup",criteria);
		if(staticGroupDO.containsTable("ResourceGroup"))
		{
			Row resourceGroupRow = staticGroupDO.getFirstRow("ResourceGroup");
			isStatic =((Boolean)(resourceGroupRow.get("ISSTATICGROUP"))).booleanValue();
		}

		return isStatic;
	}
	/**
	 * Returns null when the group has no DynamicGroup row. execute treats that as an empty
	 * listing.
	 */
	private Long getQueryId(String group) throws Exception {

		Long queryId = null;
		Criteria criteria = new Criteria(Column.getColumn("DynamicGroup","GROUPID"), new Long(group) , QueryConstants.EQUAL);
		DataObject dynamicGroupDO = DataAccessUtil.getInstance().get("DynamicGroup",criteria);
		if(dynamicGroupDO.containsTable("DynamicGroup"))
		{
			queryId = (Long)dynamicGroupDO.getFirstValue("DynamicGroup","QUERYID");
			
		}

		return queryId;
	}

	/**
	 * Loads every current member of the group, not just the submitted ids. It then adds only the
	 * permitted ids that are not yet members, all in one add call.
	 */
	private void addResourcesToGroup(GroupListViewFilterForm f,String groupId) throws Exception {

		Long groupID = new Long(groupId);

		Criteria criteria = new Criteria(Column.getColumn("StaticGroup","GROUPID"), groupID , QueryConstants.EQUAL);
		DataObject staticGroupDO = DataAccessUtil.getInstance().get("StaticGroup",criteria);

		DataObject groupDO = ResourcesUtil.getInstance().constructDataObject();

		String groupIds = f.getGroupIds();

		Vector resourcesID = new Vector();

		if(groupIds != null) {

        		String tmp[] = groupIds.split(";");

			for(int i=0;i<tmp.length;i++)
			{
				boolean isUserAllowedToViewAsset=true;
				if(ServiceDeskUtil.getInstance().isRestrictedAccess())
				{
					isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),new Long(tmp[i]));
				}
				if(isUserAllowedToViewAsset)
				{
				resourcesID.add(tmp[i]);
			}
			}
		}

		logger.log(Level.FINE, "the resources Vector="+resourcesID.toString());

		for(int i=0; i<resourcesID.size(); i++) {

			Long rId = new Long((String) resourcesID.get(i));

			Row staticGroupRow = new Row("StaticGroup");
			staticGroupRow.set("GROUPID", groupID);
			staticGroupRow.set("RESOURCEID",rId);

			if(staticGroupDO.findRow(staticGroupRow) == null) {
				groupDO.addRow(staticGroupRow);
		}

		}
		ResourcesUtil.getInstance().add(groupDO);

	}
	private SelectQuery getDataLessSelectQuery() throws Exception {

		// Filters on RESOURCEID 0, which gives a model with Resources columns and no rows unless a
		// resource has id 0.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));

		sq.setCriteria(new Criteria( Column.getColumn("Resources","RESOURCEID"), new Long(0), QueryConstants.EQUAL));
		sq.addSelectColumn( Column.getColumn("Resources","*"));

		return sq;
	}
}
