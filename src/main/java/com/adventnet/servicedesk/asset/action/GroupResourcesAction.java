/*
 * Handles the web requests that create, edit and fill groups of assets: static groups hold a
 * picked list of resource ids, and dynamic groups are defined by a saved query. execute checks the
 * inventory permission, picks a branch from the mode parameter and the form's button fields,
 * checks the group against the logged-in user with isGroupAllowedForUser, fills request attributes
 * and forwards to a named page. Dynamic rules travel as up to 20 form rows shaped
 * "property,value,value"; getGroupSelectQuery and getRuleCriteria turn them into a Criteria that
 * is stored as a query. setGroupResourcesFormValues reads a stored Criteria back into rows through
 * getCriteriaContents and setRowValues. Those two share the instance fields below, which
 * intializeValues must reset before each read.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.GroupResourcesForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GroupResourcesAction
{
	private Logger logger = Logger.getLogger(GroupResourcesAction.class.getName());
	private ServiceDeskUtil sdUtil = null;
	private StringUtil strUtil = new StringUtil();
	private AssetUtil assetUtil = null;

	/**
	 * Values read from a stored dynamic group query by getCriteriaContents, one vector per column
	 * name, each value kept as a string; setGroupResourcesFormValues turns each non-empty vector
	 * into one form row.
	 */
	private Vector userVec, deptVec, componentTypeVec, componentVec, vendorVec, stateVec, regionVec, siteVec;
	private Vector categoryVec, levelVec, priorityVec, wsVec, modeVec, modelVec, domainVec, ramVec, osVec, cpuVec, cpuSpeedVec, monitorVec, mouseVec, keyboardVec, manufacturerVec;
	private Vector ipaddress;
	private int ipaddressOper = -1;

	private String emailValue, toValue, ccValue, titleValue, descValue;

	private Vector char1Value, char2Value, char3Value, char4Value, char5Value, char6Value, char7Value, char8Value, char9Value, char10Value, char11Value, char12Value;
	private  String long1Value, long2Value, long3Value, long4Value; 
	/**
	 * Becomes true once any inner node of the stored criteria tree joins its sides with AND; it is
	 * shown on the page as andor "on".
	 */
	private boolean logicalOper;
	/**
	 * Comparator of the last leaf seen for each column during the criteria walk; -1 means no leaf
	 * for that column was found.
	 */
	private int userOper = -1, deptOper = -1, componentTypeOper = -1, componentOper = -1, vendorOper = -1, stateOper = -1, regionOper = -1, siteOper = -1, toOper = -1, ccOper = -1, titleOper = -1, descOper = -1, priorityOper = -1, levelOper = -1, modeOper = -1, wsOper = -1, emailOper = -1, categoryOper = -1, modelOper = -1, domainOper = -1, ramOper = -1, osOper = -1, cpuOper = -1, cpuSpeedOper = -1, monitorOper = -1, mouseOper = -1, keyboardOper = -1, manufacturerOper = -1;

	private int char1Oper = -1, char2Oper = -1, char3Oper = -1, char4Oper = -1, char5Oper = -1, char6Oper = -1, char7Oper = -1, char8Oper = -1, char9Oper = -1, char10Oper = -1, char11Oper = -1, char12Oper = -1;
	private int long1Oper = -1, long2Oper = -1, long3Oper = -1, long4Oper = -1;

    Vector udfVec = new Vector();

	public GroupResourcesAction() throws Exception
	{
		assetUtil = AssetUtil.getInstance(); 
		sdUtil = ServiceDeskUtil.getInstance();
	}

	/**
	 * Branches are tested in a fixed order, and the first one that matches returns; a later branch
	 * is reached only when no earlier mode and form-field pair matched. Each branch that works on
	 * an existing group parses groupId and runs isGroupAllowedForUser before touching data. A
	 * failed dynamic-group save does not return inside its branch, so it ends at the default
	 * forward to viewCreateGroup.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception
	{

    	// Either the modify or the create inventory permission is enough for every branch below.
    	if(!(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ModifyInventoryWS") || 
    	ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"CreateInventoryWS")))
		{
			return mapping.findForward("AuthError");
		}

		GroupResourcesForm mrf = (GroupResourcesForm )form;
		CVTableModelImpl model = null;

		String mode = null;

		String createGroup = mrf.getCreateGroup();
		mode = request.getParameter("mode");

		String groupName, groupDesc, groupType, groupId;		

		// Needs both mode=add and a non-null createGroup field; mode alone falls through to the
		// later checks and, failing those, to the create page.
		if("add".equals(mode) && createGroup != null)
		{
			groupName = mrf.getGroupName();
			if(groupName != null)
				mrf.setGroupName(groupName);

			groupDesc = mrf.getGroupDescription();
			if(groupDesc != null)
				mrf.setGroupDescription(groupDesc);				
			else
				mrf.setGroupDescription("-");				

			groupType = mrf.getGroupType();
			if(groupType != null)
				mrf.setGroupType(groupType);				

			// A group name already in use is reused instead of creating a second group with that
			// name, if the user may access that group. In that case fetchGroupIdIfPresent has already filled the group attributes on
			// the request. The page to forward to still follows the type submitted on the form.
			Long groupId3 = fetchGroupIdIfPresent(groupName,request,mrf);
			if(groupId3!=null && !isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),groupId3)){
				return mapping.findForward("AuthError");
			}
			if(groupId3==null)
			{
				// Only a name not yet in use creates a new row; addNewGroup also puts the new
				// group's name, description and type label on the request.
				groupId3 = addNewGroup(groupName,groupDesc,groupType,request);
			}
			
			mrf.setGroupId(groupId3.toString());
			request.setAttribute("groupId", groupId3.toString());
			
			// A new group opens the picker on all assets (resource type "1" in setResourceTypes)
			// in the In Use state.
			Long inUseStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
			request.setAttribute("resourceType", "1");
			request.setAttribute("resourceState", inUseStateId.toString());
			mrf.setResourceType("1");
			mrf.setResourceState(inUseStateId.toString());
			
			setResourceTypes(request);
			setResourceStates(request);
				
			// A static group goes to the resource picker; any other submitted type goes to the
			// rule editor.
			if(groupType.equals("DynamicGroup")){	
				return mapping.findForward("dynamicGroup");	
			}						

			return mapping.findForward("pickResources");
		}

		String isEdit = request.getParameter("isEdit");
		// isEdit must be exactly the string "true"; any other value falls through to the later
		// branches.
		if("showeditpage".equals(mode) && isEdit != null && isEdit.equals("true"))
		{
			groupId = request.getParameter("groupId");
			mrf.setGroupId(groupId);
			if(!isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),Long.parseLong(groupId))){
				return mapping.findForward("AuthError");
			}	

			request.setAttribute("groupId", groupId);
			request.setAttribute("isEdit", "true");
			
			// The stored ISSTATICGROUP flag picks the page. An id with no ResourceGroup row counts
			// as dynamic, and setGroupResourcesFormValues then reports the missing group as a
			// failure message.
			boolean isStaticGroup=isStaticGroup(groupId);
			if(isStaticGroup){
				Long inUseStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
				request.setAttribute("resourceType", "1");
				request.setAttribute("resourceState", inUseStateId.toString());
				mrf.setResourceType("1");
				mrf.setResourceState(inUseStateId.toString());
			
				setResourceTypes(request);
				setResourceStates(request);
				setGroupDetails(request, groupId);
				return mapping.findForward("pickResources");	
			}
			else{			
				// Loads the saved rule into the form rows so the rule editor opens already filled
				// in.
				setGroupResourcesFormValues(new Long(groupId), mrf, request);	
				setGroupDetails(request, groupId);	
				return mapping.findForward("dynamicGroup");	
			}
		}

		String editGroup = mrf.getEditGroup();
		// Renames an existing group; editGroupDetails writes the change, then setGroupDetails
		// reloads what the database now holds for the page.
		if("updateGroup".equals(mode) && editGroup != null)
		{
			groupId = mrf.getGroupId();
			mrf.setGroupId(groupId);
			if(!isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),Long.parseLong(groupId))){
				return mapping.findForward("AuthError");
			}	

			request.setAttribute("groupId", groupId);
			request.setAttribute("isEdit", "true");

			groupName = mrf.getGroupName();
			if(groupName != null)
				mrf.setGroupName(groupName);

			groupDesc = mrf.getGroupDescription();
			if(groupDesc != null)
				mrf.setGroupDescription(groupDesc);			
			
			// editGroupDetails turns its own failures into a failure message, so this branch still
			// forwards to pickResources2 whether or not the update worked.
			editGroupDetails(groupName, groupDesc, groupId, request);

			setGroupDetails(request, groupId);

			return mapping.findForward("pickResources2");			
		}
		
		String handleTypeOrStateChange = mrf.getHandleTypeOrStateChange();
		// Runs whenever the form flag is "true", whatever the mode parameter says.
		if( handleTypeOrStateChange!=null && handleTypeOrStateChange.equals("true")){
			groupId = mrf.getGroupId();
			if(!isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),Long.parseLong(groupId))){
				return mapping.findForward("AuthError");
			}
			String resourceType =mrf.getResourceType();
			String resourceState =mrf.getResourceState();
			
			mrf.setGroupId(groupId);
			request.setAttribute("groupId", groupId);
			
			mrf.setResourceType(resourceType);
			mrf.setResourceState(resourceState);
			request.setAttribute("resourceType", resourceType);
			request.setAttribute("resourceState", resourceState);
			
			setResourceTypes(request);
			setResourceStates(request);
			
			setGroupDetails(request, groupId);
			
			// Clearing the search string and the change flag keeps the next submit from being
			// treated as another type or state change, and it makes the picker list by the chosen
			// type and state instead of an old search.
			mrf.setSearchString(null);
			mrf.setHandleTypeOrStateChange(null);
			request.setAttribute("action","handleTypeOrStateChange");
			return mapping.findForward("pickResources1");
		}		

		String addResources = mrf.getAddResources();

		if("saveOrSearch".equals(mode) && addResources != null)
		{
			groupId = mrf.getGroupId();
			if(!isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),Long.parseLong(groupId))){
				return mapping.findForward("AuthError");
			}	
			
			String resourceType =mrf.getResourceType();
			String resourceState =mrf.getResourceState();
			String searchString =mrf.getSearchString();
			mrf.setGroupId(groupId);
			request.setAttribute("groupId",groupId);
			mrf.setResourceType(resourceType);
			mrf.setResourceState(resourceState);
			// A non-empty search string takes precedence: only it goes on the request, so the page
			// filters by text rather than by type and state.
			if(searchString == null || searchString.equals(""))
			{
				request.setAttribute("resourceType", resourceType);
				request.setAttribute("resourceState", resourceState);
			}
			else{
				request.setAttribute("searchString",searchString);
			}
			
			setResourceTypes(request);
			setResourceStates(request);
			
			// The count is the number of checked ids that passed the access filter, including ids
			// that were already members.
			int resourcesAdded = addResourcesToGroup(mrf,groupId);
			request.setAttribute("resourcesAdded", String.valueOf(resourcesAdded));

			setGroupDetails(request, groupId);
			request.setAttribute("action","addResources");
			return mapping.findForward("pickResources1");
		}

		String deleteResources = mrf.getDeleteResources();

		if("delete".equals(mode) && deleteResources != null)
		{
			groupId = mrf.getGroupId();
			if(!isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),Long.parseLong(groupId))){
				return mapping.findForward("AuthError");
			}			
			String searchString =mrf.getSearchString();
			mrf.setGroupId(groupId);
			request.setAttribute("groupId",groupId);
			
			// Without a search string, the picker goes back to the default filter of all assets in
			// the In Use state.
			if(searchString!= null && !searchString.equals(""))
				request.setAttribute("searchString",searchString);
			else{
				Long inUseStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
				request.setAttribute("resourceType", "1");
				request.setAttribute("resourceState", inUseStateId.toString());
				mrf.setResourceType("1");
				mrf.setResourceState(inUseStateId.toString());
			}
			
			setResourceTypes(request);
			setResourceStates(request);
			
			int resourcesDeleted = deleteResourcesFromGroup(mrf,groupId);
			request.setAttribute("resourcesDeleted", String.valueOf(resourcesDeleted));

			setGroupDetails(request, groupId);
			request.setAttribute("action","deleteResources");
			return mapping.findForward("pickResources1");
		}

		String search = mrf.getSearch();

		// Any non-null search field starts this branch, whatever the mode is.
		if(search != null)
		{
			groupId = mrf.getGroupId();
			if(!isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),Long.parseLong(groupId))){
				return mapping.findForward("AuthError");
			}
			mrf.setGroupId(groupId);
			request.setAttribute("groupId",groupId);
			String searchString = mrf.getSearchString();
			request.setAttribute("searchString",searchString);

			
			setResourceTypes(request);
			setResourceStates(request);
			
			setGroupDetails(request, groupId);
			request.setAttribute("action","search");
			return mapping.findForward("pickResources1");			
		}

		String addDynamicGroup = mrf.getAddDynamicGroup();
		// Both save branches share mode saveDynamicGroup, and the add and edit form fields tell
		// them apart. If both fields are set and this branch fails, the edit branch below still
		// runs.
		if("saveDynamicGroup".equals(mode) && addDynamicGroup != null)
		{
			groupId = mrf.getGroupId();
			if(!isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),Long.parseLong(groupId))){
				return mapping.findForward("AuthError");
			}	

			mrf.setGroupId(groupId);
			request.setAttribute("groupId",groupId);

			try
			{					
				// A null query means no form row produced a criterion; nothing is stored then, but
				// the success message is still shown.
				SelectQueryImpl sqi = getGroupSelectQuery(mrf);
				DataObject groupDO = ResourcesUtil.getInstance().constructDataObject();

				if(sqi != null)
				{
					DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
					// Stores the query as rows in a fresh DataObject; the QUERYID of the returned
					// row is the key the DynamicGroup row will point to.
					Row row = QueryUtil.addSelectQueryIntoDO(sqi,dataobject);
					ResourcesUtil.getInstance().add(dataobject);
					Long queryID = (Long)row.get("QUERYID");

					SelectQueryImpl sqiRule = createGroupSelectQuery(new Long(groupId));
					
					DataObject gDO = DataAccessUtil.getInstance().get(sqiRule);
					
					// A group that already has a rule gets its DynamicGroup row pointed at the new
					// query instead of gaining a second row.
					if(gDO.containsTable("DynamicGroup"))
                    {
						Row dynamicGroupRow = gDO.getFirstRow("DynamicGroup");
						dynamicGroupRow.set("QUERYID", queryID);
						gDO.updateRow(dynamicGroupRow);	
						ResourcesUtil.getInstance().getUserTransaction().begin();
						ResourcesUtil.getInstance().update(gDO);
						ResourcesUtil.getInstance().getUserTransaction().commit();
					}					
					else
                    {
						Row dynamicGroupRow = new Row("DynamicGroup");
						dynamicGroupRow.set("GROUPID", new Long(groupId));
						dynamicGroupRow.set("QUERYID", queryID);
						groupDO.addRow(dynamicGroupRow);	
						ResourcesUtil.getInstance().getUserTransaction().begin();
						ResourcesUtil.getInstance().add(groupDO);
						ResourcesUtil.getInstance().getUserTransaction().commit();
					}					
				}

				ServiceDeskUtil.addSuccessMessage(request, "Dynamic Group addition successful");
				setGroupResourcesFormValues(new Long(groupId), mrf, request);
				return mapping.findForward("dynamicGroup1");
			}
			catch(DataAccessException dae)
			{
				// After the rollback, the error code and this table of messages keyed by database
				// error names, plus Default_Message, go to handleException to choose the text
				// shown.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Dynamic Group.");
				logger.log(Level.SEVERE, " Excpetion while trying to add new Dynamic Group.", dae);
				Hashtable ht = new Hashtable();
				ht.put("ER_DUP_ENTRY", "Dynamic Group with same name already exists.  Please provide different value for Dynamic Group Name.");
				ht.put("ER_NO_REFERENCED_ROW", "One of the value with which the Dynamic Group is added depends on another Object which does not exist.  Hence cannot add this Dynamic Group.");
				ht.put("ER_BAD_NULL_ERROR", "One of the value for the Dynamic Group which is mandatory is set as NULL.  Hence cannot add this Dynamic Group.");
				ht.put("Default_Message", "Database exception while trying to add Dynamic Group.");
				sdUtil.handleException(dae.getErrorCode(), request, ht);
			}
			catch(Exception dae)
			{
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Dynamic Group.");
				String message = "Excpetion while trying to add new Dynamic Group.";
				logger.log(Level.SEVERE, message, dae);
				ServiceDeskUtil.addFailureMessage(request, message, true);
			}
		}

		String editDynamicGroup = mrf.getEditDynamicGroup();
		if("saveDynamicGroup".equals(mode) && editDynamicGroup != null)
		{			
			groupId = mrf.getGroupId();
			if(!isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),Long.parseLong(groupId))){
				return mapping.findForward("AuthError");
			}	
			mrf.setGroupId(groupId);
			request.setAttribute("groupId",groupId);

			try
			{
				SelectQueryImpl sqiRule = createGroupSelectQuery(new Long(groupId));
				DataObject groupDO = DataAccessUtil.getInstance().get(sqiRule);
				// Goes on only if the group row still exists; otherwise the failure message below
				// is added and execute falls through to the default page.
				if(groupDO.containsTable("ResourceGroup"))
                {					
					// The transaction begins before the new query is stored, and the single commit
					// below comes after both the query insert and the DynamicGroup update.
					ResourcesUtil.getInstance().getUserTransaction().begin();
					SelectQueryImpl sqi = getGroupSelectQuery(mrf);
					Long queryID=null;
					if(sqi != null)
					{
						DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
						Row row = QueryUtil.addSelectQueryIntoDO(sqi,dataobject);
						ResourcesUtil.getInstance().add(dataobject);
						queryID = (Long)row.get("QUERYID");
					}

					Row dynamicGroupRow=null;
					// There are four cases. An existing rule and a new query repoint the row. An
					// existing rule and no query delete the row, leaving the group with no rule.
					// No rule and a new query add a row. No rule and no query change nothing.
					if(groupDO.containsTable("DynamicGroup"))
                    {
						dynamicGroupRow = groupDO.getFirstRow("DynamicGroup");
						if(queryID != null)
                        {
							dynamicGroupRow.set("QUERYID", queryID);
							groupDO.updateRow(dynamicGroupRow);	
						}
						else
							groupDO.deleteRow(dynamicGroupRow);
					}
					else if(queryID != null)
                    {
						dynamicGroupRow = new Row("DynamicGroup");
						dynamicGroupRow.set("GROUPID", new Long(groupId));
						dynamicGroupRow.set("QUERYID", queryID);
						groupDO.addRow(dynamicGroupRow);
					}

					ResourcesUtil.getInstance().update(groupDO);
					ResourcesUtil.getInstance().getUserTransaction().commit();
					
					ServiceDeskUtil.addSuccessMessage(request, "Dynamic Group modification successful");
					setGroupResourcesFormValues(new Long(groupId), mrf, request);
					return mapping.findForward("dynamicGroup1");
				}
				else
                {
					String msg = "Problem while retrieving Dynamic Group configuration details. Dynamic Group being updated is not available in the system.";
					logger.log(Level.SEVERE, msg);
					ServiceDeskUtil.addFailureMessage(request, msg, false);
				}
			}
			catch(DataAccessException dae)
			{
                dae.printStackTrace();
				ServiceDeskUtil.rollback("Exception while rolling back transaction, update Dynamic Group.");
				Hashtable ht = new Hashtable();
				ht.put("ER_NO_DATA_EXISTS", "Dynamic Group does not exists in the system. Probably it could have been deleted. Click on Save, if you wish to add the Dynamic Group again.");
				ht.put("ER_DUP_ENTRY", "Dynamic Group with same name already exists.  Please provide different value for Dynamic Group Name.");
				ht.put("ER_NO_REFERENCED_ROW", "One of the value with which the Dynamic Group is updated depends on another Object which does not exist.  Hence cannot update this Dynamic Group.");
				ht.put("ER_BAD_NULL_ERROR", "One of the value for the Dynamic Group which is mandatory is set as NULL.  Hence cannot update this Dynamic Group.");
				ht.put("Default_Message", "Database exception while trying to update Dynamic Group.");
				sdUtil.handleException(dae.getErrorCode(), request, ht);
			}
			catch(Exception dae)
			{
				ServiceDeskUtil.rollback("Exception while rolling back transaction, update Dynamic Group.");
				String message = "Excpetion while trying to update Dynamic Group.";
				logger.log(Level.SEVERE, message, dae);
				ServiceDeskUtil.addFailureMessage(request, message, true);				
			}
		}

		// Default for any request that no branch returned from, failed dynamic-group saves
		// included: show the create page with the static type preselected.
		mrf.setGroupType("StaticGroup");
		return mapping.findForward("viewCreateGroup");
	}

	/**
	 * Adds StaticGroup membership rows for the checked resource ids and returns how many ids
	 * remain after filtering. Under restricted access, an id is kept only if isUserAllowed accepts
	 * it for the current user. Ids that are already members are skipped. Example: ids 10, 11 and
	 * 12 are checked, all are allowed, and 11 is already a member; rows for 10 and 12 are added
	 * and 3 is returned.
	 */
	private int addResourcesToGroup(GroupResourcesForm f, String groupId) throws Exception
	{
		Long groupID = new Long(groupId);
		Criteria criteria = new Criteria(Column.getColumn("StaticGroup", "GROUPID"), groupID, QueryConstants.EQUAL);
		DataObject staticGroupDO = DataAccessUtil.getInstance().get("StaticGroup", criteria);
		DataObject groupDO = ResourcesUtil.getInstance().constructDataObject();

        String[] selectedList = f.getCheckbox();
        if(selectedList != null && selectedList.length != 0){
        	Vector v = new Vector();
            for(int i=0; i<selectedList.length; i++){
            	boolean isUserAllowedToViewAsset = true;
            	
            	// The access check runs once per id, so each checked resource is judged on its
            	// own.
            	if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            		isUserAllowedToViewAsset = com.calvodex.sdpod.v3api.utils.AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),  new Long(selectedList[i]));
            	}
            	
            	if(isUserAllowedToViewAsset){
            		v.add(selectedList[i]);
            	}
            }
            // Rebuilds the array from the kept ids, so the loop and the returned count below see
            // only permitted ids.
            selectedList= new String[v.size()];
            for (int i=0; i< v.size(); i++){
            	selectedList[i]= (String) v.get(i);
            }
                
        }
        
		for(int i=0; i<selectedList.length; i++)
		{
			Row staticGroupRow = new Row("StaticGroup");
			staticGroupRow.set("GROUPID", groupID);
			staticGroupRow.set("RESOURCEID", new Long(selectedList[i]));
			// findRow looks for a loaded row matching this GROUPID and RESOURCEID; a match means
			// the resource is already a member and no second row is added.
			if(staticGroupDO.findRow(staticGroupRow)==null)
				groupDO.addRow(staticGroupRow);
		}
		// One add call writes every new membership row gathered in groupDO.
		ResourcesUtil.getInstance().add(groupDO);
		return selectedList.length;
	}

	/**
	 * Removes membership rows for the checked ids after the same restricted-access filter as
	 * addResourcesToGroup. It issues one delete per id, keyed by GROUPID and RESOURCEID, and
	 * returns the number of ids passed to delete.
	 */
	private int deleteResourcesFromGroup(GroupResourcesForm f, String groupId) throws Exception
	{
		Long groupID = new Long(groupId);
        String[] selectedList = f.getCheckbox();
        if(selectedList != null && selectedList.length !=0){
        	Vector v = new Vector();
            for(int i=0; i<selectedList.length; i++){
            	boolean isUserAllowedToViewAsset = true;
            	
            	if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            		isUserAllowedToViewAsset = com.calvodex.sdpod.v3api.utils.AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),  new Long(selectedList[i]));
            	}
            	
            	if(isUserAllowedToViewAsset){
            		v.add(selectedList[i]);
            	}
            }
            selectedList= new String[v.size()];
            for (int i=0; i< v.size(); i++){
            	selectedList[i]= (String) v.get(i);
            }
        }
		for(int i=0; i<selectedList.length; i++)
		{
			Row staticGroupRow = new Row("StaticGroup");
			staticGroupRow.set("GROUPID", groupID);
			staticGroupRow.set("RESOURCEID", new Long(selectedList[i]));
			ResourcesUtil.getInstance().delete(staticGroupRow);
		}
		return selectedList.length;
	}

	/**
	 * Looks up a group by exact name. When one exists and the user may access it, the request and
	 * form are filled as for editing it. A dynamic group also gets its rule rows loaded. Returns the group id, or null
	 * when no group has this name.
	 */
	private Long fetchGroupIdIfPresent(String groupName, HttpServletRequest request,GroupResourcesForm grf) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceGroup"));
		sq.addSelectColumn(Column.getColumn("ResourceGroup", "*"));
		sq.addSelectColumn(Column.getColumn("StaticGroup", "*"));
		// The left join keeps a group with no StaticGroup rows in the result, so the name is found
		// whether or not the group has members.
		sq.addJoin(new Join("ResourceGroup","StaticGroup",new String[]{"GROUPID"},new String[]{"GROUPID"},Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("ResourceGroup", "GROUPNAME"), groupName, QueryConstants.EQUAL));

		DataObject dObj = DataAccessUtil.getInstance().get(sq);

		if(dObj != null && dObj.containsTable("ResourceGroup"))
        {
		SDResourceBundle bnd= new SDResourceBundle((ServiceDeskUtil.getInstance()).getUserId());
			Row groupRow = dObj.getFirstRow("ResourceGroup");
			Long grpId = (Long) groupRow.get("GROUPID");
			// Returns before filling the request or form; execute sees the id, repeats the
			// permission check and forwards to AuthError.
			if(!isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),grpId))
				return grpId;
			String grpName = (String) groupRow.get("GROUPNAME");
			String grpDesc = (String) groupRow.get("GROUPDESCRIPTION");
			boolean isStaticGroup =(Boolean)  groupRow.get("ISSTATICGROUP");
			request.setAttribute("groupId", grpId.toString());
			request.setAttribute("isEdit", "true");
			grf.setGroupId(grpId.toString());
			// A static group gets displayGroup set even with no members, while setGroupDetails
			// sets it only when a StaticGroup row exists.
			if(isStaticGroup)
				request.setAttribute("displayGroup", "true");
			else
				setGroupResourcesFormValues(new Long(grpId.longValue()), grf, request);	
			
			request.setAttribute("groupName", grpName);
			if(grpDesc == null)
				request.setAttribute("groupDescription", "-");
			else
				request.setAttribute("groupDescription", grpDesc);

			if(isStaticGroup)
				request.setAttribute("groupType", bnd.getString("sdp.inventory.creategroups.staticgroup"));
			else
				request.setAttribute("groupType", bnd.getString("sdp.inventory.creategroups.dynamicgroup"));
			return grpId;
		}
		return null;
	}

	/**
	 * Inserts a ResourceGroup row with the given name, created by the logged-in user. It returns
	 * the GROUPID read back from the DataObject the add call returns, or null if that object has
	 * no ResourceGroup table. Any groupType other than "StaticGroup" creates a dynamic group. It
	 * also puts groupName, groupDescription ("-" when null) and the localized type label on the
	 * request for the next page.
	 */
	private Long addNewGroup(String groupName, String groupDescription, String groupType, HttpServletRequest request) throws Exception
	{
		Long groupId = null;
		String grType="";
		ResourceBundle bnd = null;
		try	{
			bnd = ResourcesUtil.getInstance().getResourceBundle(request); 
		}
		catch(Exception ex)
	    {
	    	logger.log(Level.SEVERE, "Exception while getResourceBundle.", ex );
	    }

		DataObject newGroupDO = ResourcesUtil.getInstance().constructDataObject();
		Row newGroupRow = new Row("ResourceGroup");
		newGroupRow.set("GROUPNAME", groupName);
		newGroupRow.set("CREATEDBY",ServiceDeskUtil.getInstance().getLoggedInUserID(request));
		if(groupDescription != null)
			newGroupRow.set("GROUPDESCRIPTION", groupDescription);

		if(groupType.equals("StaticGroup")){
			grType=bnd.getString("sdp.inventory.creategroups.staticgroup");
			newGroupRow.set("ISSTATICGROUP", new Boolean(true));
		}
		else{
			grType=bnd.getString("sdp.inventory.creategroups.dynamicgroup");
			newGroupRow.set("ISSTATICGROUP", new Boolean(false));
		}

		newGroupDO.addRow(newGroupRow);
		// The GROUPID is read from the DataObject returned by add, not from newGroupRow.
		newGroupDO = ResourcesUtil.getInstance().add(newGroupDO);
		if(newGroupDO.containsTable("ResourceGroup"))
        {
			Row groupRow = newGroupDO.getFirstRow("ResourceGroup");
			groupId = (Long) groupRow.get("GROUPID");
		}

		request.setAttribute("groupName", groupName);
		if(groupDescription == null)
			request.setAttribute("groupDescription", "-");
		else
			request.setAttribute("groupDescription", groupDescription);

		request.setAttribute("groupType", grType);
	
		return groupId;
	}

	/**
	 * Puts the group's name, description ("-" when null) and localized static or dynamic label on
	 * the request. An unknown id sets none of these.
	 */
	private void setGroupDetails(HttpServletRequest request, String groupId) throws Exception
	{
		ResourceBundle bnd = null;
		try	{
			bnd = ResourcesUtil.getInstance().getResourceBundle(request); 
		}
		catch(Exception ex)
	    {
	    	logger.log(Level.SEVERE, "Exception while getResourceBundle.", ex );
	    }

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceGroup"));
		String[] gId = {"GROUPID"};
		// Through the left join, the StaticGroup table shows up only when the group has at least
		// one member; displayGroup below depends on that.
		Join join = new Join("ResourceGroup","StaticGroup",gId,gId,Join.LEFT_JOIN);
		sqImpl.addJoin(join);
		Criteria criteria = new Criteria(Column.getColumn("ResourceGroup", "GROUPID"), new Long(groupId), QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("ResourceGroup", "*"));
		sqImpl.addSelectColumn(Column.getColumn("StaticGroup", "*"));

		DataObject resourceGroupDO = DataAccessUtil.getInstance().get(sqImpl);
		if(resourceGroupDO.containsTable("ResourceGroup"))
        {
			Row resourceGroupRow  = resourceGroupDO.getFirstRow("ResourceGroup");
			String groupName = (String) resourceGroupRow.get("GROUPNAME");
			String groupDescription = (String)resourceGroupRow.get("GROUPDESCRIPTION");
			Boolean isStaticCategory = (Boolean)resourceGroupRow.get("ISSTATICGROUP");
			request.setAttribute("groupName", groupName);
			if(groupDescription == null)
				request.setAttribute("groupDescription", "-");
			else
				request.setAttribute("groupDescription", groupDescription);

			if(isStaticCategory)
				request.setAttribute("groupType", bnd.getString("sdp.inventory.creategroups.staticgroup"));
			else
				request.setAttribute("groupType", bnd.getString("sdp.inventory.creategroups.dynamicgroup"));
		}
		
		if(resourceGroupDO.containsTable("StaticGroup")){
			request.setAttribute("displayGroup", "true");
		}
	}
	/**
	 * Builds the two-entry type list for the picker: id "1" for all assets and id "2" for all
	 * asset components. execute and its branches default the form's resource type to "1".
	 */
	private void setResourceTypes(HttpServletRequest request) throws Exception{
		ResourceBundle bnd = null;
		try	{
			bnd = ResourcesUtil.getInstance().getResourceBundle(request); 
		}
		catch(Exception ex)
	    {
	    	logger.log(Level.SEVERE, "Exception while getResourceBundle.", ex );
	    }
	    
		ArrayList list = new ArrayList(3);
		CommonListForm clf = new CommonListForm();
		
			clf = new CommonListForm();
			clf.setId("1");
			clf.setName(bnd.getString("sdp.inventory.assets.all"));
			list.add(clf);
		
			clf = new CommonListForm();
			clf.setId("2");
			clf.setName(bnd.getString("sdp.assets.group.allassetcomponents"));
			list.add(clf);
		
		request.setAttribute("resourceTypeList", list);
	}
	/**
	 * Builds the state list for the picker from ResourceStateInfoUtil's rows, using each row's id
	 * and display name.
	 */
	private void setResourceStates(HttpServletRequest request)throws Exception{
		ArrayList list = new ArrayList(3);
		
		DataObject resourceStateDO = ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
		CommonListForm clf = new CommonListForm();
		// Id "0" comes first as the all-states entry; with no ResourceState rows, it is the only
		// entry.
		clf.setId("0");
		clf.setName("All States");
		list.add(clf);
		if(resourceStateDO.containsTable("ResourceState"))
        {
	        Iterator resourceStateRows = resourceStateDO.getRows("ResourceState");
	        while(resourceStateRows.hasNext())
            {
	           Row resourceStateRow = (Row)resourceStateRows.next();
	           Long resourceStateId = (Long)resourceStateRow.get("RESOURCESTATEID");
	           String state = (String)resourceStateRow.get("DISPLAYSTATE");
	           clf = new CommonListForm();
	           clf.setId(resourceStateId.toString());
	           clf.setName(state);
	           list.add(clf);
	           
	        }
		}
		request.setAttribute("resourceStateList", list);
	}

	/**
	 * Renames the group and, when groupDesc is not null, replaces its description; a null
	 * description leaves the stored one unchanged. An id with no row changes nothing and reports
	 * nothing.
	 */
	private void editGroupDetails(String groupName, String groupDesc, String groupId, HttpServletRequest request) throws Exception
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ResourceGroup", "GROUPID"), new Long(groupId), QueryConstants.EQUAL);
			DataObject groupDO = DataAccessUtil.getInstance().get("ResourceGroup", criteria);
			if(groupDO.containsTable("ResourceGroup"))
            {
				Row groupRow = groupDO.getFirstRow("ResourceGroup");
				groupRow.set("GROUPNAME", groupName);
                // A null description is skipped, so a rename alone keeps the stored description.
                if(groupDesc != null)
					groupRow.set("GROUPDESCRIPTION", groupDesc);

                groupDO.updateRow(groupRow);
                ResourcesUtil.getInstance().update(groupDO);
			}
		}
		catch(Exception e)
		{
			// Any failure is printed and turned into a localized failure message instead of being
			// thrown back to execute.
			e.printStackTrace();
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.group.update.exception");
			ServiceDeskUtil.addFailureMessage(request, message, true);
		}
	}

	/**
	 * Resets every criteria field to an empty vector, null, false or -1. The fields live on the
	 * instance and getCriteriaContents only appends to them, so without this reset a second read
	 * would mix in the previous group's values.
	 */
	private void intializeValues() 
	{
        userVec = new Vector();
        deptVec = new Vector();
        wsVec = new Vector(); 
        priorityVec = new Vector(); 
        categoryVec = new Vector(); 
        levelVec = new Vector(); 
        modeVec = new Vector(); 	
        componentTypeVec = new Vector();
		componentVec = new Vector();
		vendorVec = new Vector();
		stateVec = new Vector();
		regionVec = new Vector();
		siteVec = new Vector();
        modelVec = new Vector();
        domainVec = new Vector();
        ramVec = new Vector();
        osVec = new Vector();
        cpuVec = new Vector();
        cpuSpeedVec = new Vector();
        monitorVec = new Vector();
        mouseVec = new Vector();
        keyboardVec = new Vector();
        manufacturerVec = new Vector();
        ipaddress = new Vector();
        
        emailValue = null;
        toValue = null;
        ccValue = null;
        titleValue =  null;    
        descValue = null;
        logicalOper = false;

        char1Value = new Vector();
	    char2Value = new Vector();
	    char3Value = new Vector();
	    char4Value = new Vector();
	    char5Value = new Vector();
	    char6Value = new Vector();
	    char7Value = new Vector();
	    char8Value = new Vector();
	    char9Value = new Vector();
	    char10Value = new Vector();
	    char11Value = new Vector();
	    char12Value = new Vector();
	    long1Value = null;
	    long2Value = null;
	    long3Value = null;
	    long4Value = null;
	    
        userOper = -1;
        deptOper = -1;
        wsOper = -1;
        priorityOper = -1;
        levelOper = -1;
        categoryOper = -1;
        modeOper = -1;
       	emailOper = -1;
        toOper = -1;
        ccOper = -1;
        titleOper = -1;
        descOper = -1;
        modelOper = -1;
        domainOper = -1;
        ramOper = -1;
        osOper = -1;
        cpuOper = -1;
        cpuSpeedOper = -1;
        monitorOper = -1;
        mouseOper = -1;
        keyboardOper = -1;
        manufacturerOper = -1;
        ipaddressOper = -1;
   
       	char1Oper = -1;
	    char2Oper = -1;
	    char3Oper = -1;
	    char4Oper = -1;
	    char5Oper = -1;
	    char6Oper = -1;
	    char7Oper = -1;
	    char8Oper = -1;
	    char9Oper = -1;
	    char10Oper = -1;
	    char11Oper = -1;
	    char12Oper = -1;
	    long1Oper = -1;
	    long2Oper = -1;
	    long3Oper = -1;
	    long4Oper = -1;
    }

	/**
	 * Loads a group with its optional DynamicGroup row and copies the name, description ("" when
	 * null) and id into the form. When a rule is stored, it loads the query by QUERYID and turns
	 * its criteria into numbered form rows. Returns true when the group row exists, with or
	 * without a rule. A missing group or any exception adds a failure message and returns false.
	 */
	private boolean setGroupResourcesFormValues(Long groupID, GroupResourcesForm f, HttpServletRequest request) throws Exception
	{
		request.setAttribute("groupID", groupID);

		intializeValues();

		try
		{
			SelectQueryImpl sqiRule = createGroupSelectQuery(groupID);
    	    DataObject groupDO = DataAccessUtil.getInstance().get(sqiRule);
    	    if(groupDO.containsTable("ResourceGroup"))
            {
				Row groupRow = groupDO.getFirstRow("ResourceGroup");
				String groupName = (String) groupRow.get("GROUPNAME");
				String groupDesc = (String) groupRow.get("GROUPDESCRIPTION");
				if(groupDesc == null)
					groupDesc = "";
				f.setGroupName(groupName);
				f.setGroupDescription(groupDesc);
				f.setGroupId(groupID.toString());
				request.setAttribute("groupName", groupName);

				if(groupDO.containsTable("DynamicGroup"))
                {
					// Reads the first DynamicGroup row; execute repoints an existing row rather
					// than adding another one for the same group.
					Long queryID = (Long) groupDO.getFirstValue("DynamicGroup", "QUERYID");
					SelectQuery sq = QueryUtil.getSelectQuery(queryID);
					Criteria queryCriteria = sq.getCriteria();

					if(queryCriteria != null)
					{
						// Fills the criteria fields from the stored tree; every size and null
						// check below reads those fields.
						getCriteriaContents(queryCriteria);
						// Sets andor to "on" when any joining operator in the tree was AND.
						if(logicalOper)
							request.setAttribute("andor","on");
						else
							request.setAttribute("andor","off");

						// rowCount numbers the form rows from 1 in the fixed order of the blocks
						// below, not in the order the rules were entered; setRowValues stores only
						// rows 1 to 20.
						int rowCount = 1;
						String componentTypeStr=null;
						if(componentTypeVec.size() > 0)
						{
							componentTypeStr = strUtil.makeString(componentTypeVec);
							// Builds the "property,values" shape that getRuleCriteria parses; 1 is
							// component type in its switch, and each block below uses its own
							// property number the same way.
							componentTypeStr = 1 + "," + componentTypeStr;
							Vector componentTypeName = DBUtilities.getInstance().getResultVector("ComponentType", null, "COMPONENTTYPEID", "COMPONENTTYPENAME", componentTypeVec);
							// Ids become display names for the row label. The names are joined
							// with the bundle text for sdp.admin.common.or (any &#39; entity
							// turned into an apostrophe) between quotes, then wrapped in quotes,
							// so names A and B show as "A" <or> "B".
							String componentTypeNameStr = strUtil.makeSeparatedString(componentTypeName, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							componentTypeNameStr = "\"" + componentTypeNameStr + "\"";

							setRowValues(rowCount++, 1, componentTypeStr, componentTypeNameStr, componentTypeOper, f, request);
						}

						String componentStr = null;
						if(componentVec.size() > 0)
						{
							componentStr = strUtil.makeString(componentVec);
							componentStr = 2 + "," + componentStr;
							Vector componentName = DBUtilities.getInstance().getResultVector("ComponentDefinition", null, "COMPONENTID", "COMPONENTNAME", componentVec);
							String componentNameStr = strUtil.makeSeparatedString(componentName, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							componentNameStr = "\"" + componentNameStr + "\"";
							setRowValues(rowCount++, 2, componentStr, componentNameStr, componentOper, f, request);
						}

						String vendorStr = null;
						if(vendorVec.size() > 0)
						{
							vendorStr = strUtil.makeString(vendorVec);
							vendorStr = 3 + "," + vendorStr;
							// Vendor names come from VendorUtil instead of a table lookup.
							Vector vendorName = new Vector(VendorUtil.getInstance().getVendorNames(new ArrayList(vendorVec)));
							String vendorNameStr = strUtil. makeSeparatedString(vendorName, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							vendorNameStr = "\"" + vendorNameStr + "\"";
							setRowValues(rowCount++, 3, vendorStr, vendorNameStr, vendorOper, f, request);
						}

						String stateStr = null;
						if(stateVec.size() > 0)
						{
							stateStr = strUtil.makeString(stateVec);
							stateStr = 4 + "," + stateStr;
							Vector stateName = DBUtilities.getInstance().getResultVector("ResourceState", null, "RESOURCESTATEID", "DISPLAYSTATE", stateVec);
							String stateNameStr = strUtil.makeSeparatedString(stateName, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							stateNameStr = "\"" + stateNameStr + "\"";
							setRowValues(rowCount++, 4, stateStr, stateNameStr, stateOper, f, request);
						}

						String regionStr = null;
						if(regionVec.size() > 0)
						{
							regionStr = strUtil.makeString(regionVec);
							regionStr = 5 + "," + regionStr;
							Vector regionName = DBUtilities.getInstance().getResultVector("RegionDefinition", null, "REGIONID", "REGIONNAME", regionVec);
							String regionNameStr = strUtil. makeSeparatedString(regionName, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							regionNameStr = "\"" + regionNameStr + "\"";
							setRowValues(rowCount++, 5, regionStr, regionNameStr, regionOper, f, request);
						}

						String siteStr = null;
						if(siteVec.size() > 0)
						{
							siteStr = AssetUtil.getInstance().makeString(siteVec);
							siteStr = 6 + "," + siteStr;
							Vector siteName = DBUtilities.getInstance().getResultVector("SDOrganization", null, "ORG_ID", "NAME", siteVec);
							// Under an MSP license, the site ids and names are replaced by the
							// keys and values of the map getSiteNames returns, so the null count
							// below works on those keys.
							if(ServiceDeskUtil.getInstance().isMSPLicense()){
								Long[] siteIds = StringUtil.getAsLongArray(siteVec);
								Map sitesMap = MSPFactory.getAccountUtil().getSiteNames(siteIds, true);
								siteVec.removeAllElements();
								siteVec.addAll(sitesMap.keySet());
								siteName = new Vector(sitesMap.values());
							}
							// A null site value comes either from a None choice (kept as -1 and
							// turned into a null test) or from the null half getRuleCriteria adds
							// to each excluded id. For siteOper 1, which setRowValues shows as is
							// not, each real id brings one null. "Is not 5 and None" gives null,
							// 5, null: two nulls to one value, so None is shown. For other
							// operators, one null means None was picked: "is 5 and None" gives 5,
							// null. Showing None appends -1, which getRuleCriteria reads back as
							// the null test.
							if(siteVec.contains(null))
							{		
							    int nullValueCount = 0, ValueCount = 0;
		
							    for(int i=0;i<siteVec.size();i++)
							    {
							    	if(siteVec.get(i) == null)
							    		nullValueCount++;
							    	else
							    		ValueCount++;
							    }
		
							    if(siteOper == 1)
							    {
							    	if (nullValueCount>ValueCount)
							    	{		
								    	siteStr = siteStr+"-1";
								    	siteName.add("None");
								    }
		    					}
							    else if (nullValueCount == 1)
							    {
							    	siteStr = siteStr+"-1";
							    	siteName.add("None");
							    }
							}
	
							String siteNameStr = strUtil.makeSeparatedString(siteName, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							siteNameStr = "\"" + siteNameStr + "\"";
							setRowValues(rowCount++, 6, siteStr, siteNameStr, siteOper, f, request);
						}

						String userStr = null;
						if(userVec.size() > 0)
						{
							userStr = strUtil.makeString(userVec);
							userStr = 7 + "," + userStr;
							Vector userName = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", userVec);
							String userNameStr = strUtil.makeSeparatedString(userName, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							userNameStr = "\"" + userNameStr + "\"";
							setRowValues(rowCount++, 7, userStr, userNameStr, userOper, f, request);
						}

						String deptStr = null;
						if(deptVec.size() > 0)
						{
							deptStr = strUtil.makeString(deptVec);
							deptStr = 8 + "," + deptStr;
							Vector deptName = DBUtilities.getInstance().getResultVector("DepartmentDefinition", null, "DEPTID", "DEPTNAME", deptVec);
							String deptNameStr = strUtil.makeSeparatedString(deptName, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							deptNameStr = "\"" + deptNameStr + "\"";
							setRowValues(rowCount++, 8, deptStr, deptNameStr, deptOper, f, request);
						}

						String modelStr = null;
						if(modelVec.size() > 0)
						{
							modelStr = strUtil.makeString(modelVec);
							modelStr = 9 + "," + modelStr;
							// Model, RAM, OS, CPU, speed, monitor, mouse, keyboard, manufacturer
							// and IP rules hold plain text or numbers, so the values also serve as
							// display names without a lookup.
							String modelNameStr = strUtil.makeSeparatedString(modelVec, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							modelNameStr = "\"" + modelNameStr + "\"";
							setRowValues(rowCount++, 9, modelStr, modelNameStr, modelOper, f, request);
						}

						String domainStr = null;
						if(domainVec.size() > 0)
						{
							domainStr = strUtil.makeString(domainVec);
							domainStr = 10 + "," + domainStr;
							Vector domainName = DBUtilities.getInstance().getResultVector("DomainInfo", null, "DOMAINID", "DOMAINNAME", domainVec);
							String domainNameStr = strUtil.makeSeparatedString(domainName, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							domainNameStr = "\"" + domainNameStr + "\"";
							setRowValues(rowCount++, 10, domainStr, domainNameStr, domainOper, f, request);
						}

						String ramStr = null;
						if(ramVec.size() > 0)
						{
							ramStr = strUtil.makeString(ramVec);
							ramStr = 11 + "," + ramStr;
							// RAM values have already been divided back by getCriteriaContents, so
							// the row shows the number as typed, for example 512.
							String ramNameStr = strUtil.makeSeparatedString(ramVec, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							ramNameStr = "\"" + ramNameStr + "\"";
							setRowValues(rowCount++, 11, ramStr, ramNameStr, ramOper, f, request);
						}

						String osStr = null;
						if(osVec.size() > 0)
						{
							osStr = strUtil.makeString(osVec);
							osStr = 12 + "," + osStr;
							String osNameStr = strUtil.makeSeparatedString(osVec, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							osNameStr = "\"" + osNameStr + "\"";
							setRowValues(rowCount++, 12, osStr, osNameStr, osOper, f, request);
						}

						String cpuStr = null;
						if(cpuVec.size() > 0)
						{
							cpuStr = strUtil.makeString(cpuVec);
							cpuStr = 13 + "," + cpuStr;
							String cpuNameStr = strUtil.makeSeparatedString(cpuVec, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							cpuNameStr = "\"" + cpuNameStr + "\"";
							setRowValues(rowCount++, 13, cpuStr, cpuNameStr, cpuOper, f, request);
						}

						String cpuSpeedStr = null;
						if(cpuSpeedVec.size() > 0)
						{
							cpuSpeedStr = strUtil.makeString(cpuSpeedVec);
							cpuSpeedStr = 14 + "," + cpuSpeedStr;
							// Speed values have already been divided by 1000 in
							// getCriteriaContents, so a stored 2400.0 shows as 2.4.
							String cpuSpStr = strUtil.makeSeparatedString(cpuSpeedVec, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							cpuSpStr = "\"" + cpuSpStr + "\"";
							setRowValues(rowCount++, 14, cpuSpeedStr, cpuSpStr, cpuSpeedOper, f, request);
						}

						String monitorStr = null;
						if(monitorVec.size() > 0)
						{
							monitorStr = strUtil.makeString(monitorVec);
							monitorStr = 15 + "," + monitorStr;
							String moniStr = strUtil.makeSeparatedString(monitorVec, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							moniStr = "\"" + moniStr + "\"";
							setRowValues(rowCount++, 15, monitorStr, moniStr, monitorOper, f, request);
						}

						String mouseStr = null;
						if(mouseVec.size() > 0)
						{
							mouseStr = strUtil.makeString(mouseVec);
							mouseStr = 16 + "," + mouseStr;
							String moStr = strUtil.makeSeparatedString(mouseVec, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							moStr = "\"" + moStr + "\"";
							setRowValues(rowCount++, 16, mouseStr, moStr, mouseOper, f, request);
						}

						String keyboardStr = null;
						if(keyboardVec.size() > 0)
						{
							keyboardStr = strUtil.makeString(keyboardVec);
							keyboardStr = 17 + "," + keyboardStr;
							String keyStr =  strUtil.makeSeparatedString(keyboardVec, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							keyStr = "\"" + keyStr + "\"";
							setRowValues(rowCount++, 17, keyboardStr, keyStr, keyboardOper, f, request);
						}

						String manufacturerStr = null;
						if(manufacturerVec.size() > 0)
						{
							manufacturerStr = strUtil.makeString(manufacturerVec);
							manufacturerStr = 18 + "," + manufacturerStr;
							String manuStr =  strUtil.makeSeparatedString(manufacturerVec, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							manuStr = "\"" + manuStr + "\"";
							setRowValues(rowCount++, 18, manufacturerStr, manuStr, manufacturerOper, f, request);
						}
						
						String ipaddressStr = null;
						if(ipaddress.size() > 0)
						{
							ipaddressStr = strUtil.makeString(ipaddress);
							ipaddressStr = 19 + "," + ipaddressStr;
							// The "or" word here comes from ResourceBundle.getBundle with
							// ResourcesUtil.BUNDLE and the request locale, not from
							// getResourceBundle(request).
							String manuStr =  strUtil.makeSeparatedString(ipaddress, "\" "+ResourceBundle.getBundle(ResourcesUtil.BUNDLE, request.getLocale()).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							manuStr = "\"" + manuStr + "\"";							
							setRowValues(rowCount++, 19, ipaddressStr, manuStr, ipaddressOper, f, request);
						}
						

						String wsStr = null;
						if(wsVec.size() > 0)
						{
							wsStr = strUtil.makeString(wsVec);
							wsStr = 8 + "," + wsStr;
							Vector wsName = DBUtilities.getInstance().getResultVector("SystemInfo", null, "WORKSTATIONID", "WORKSTATIONNAME", wsVec);
							String wsNameStr = strUtil.makeSeparatedString(wsName, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							wsNameStr = "\"" + wsNameStr + "\"";
							setRowValues(rowCount++, 8, wsStr, wsNameStr, wsOper, f, request);
						}

						if(emailValue != null)
							setRowValues(rowCount++, 1, 1 + "," + emailValue, emailValue, emailOper, f, request);

						if(toValue != null)
							setRowValues(rowCount++, 2, 2 + "," + toValue, toValue, toOper, f, request);

						if(ccValue != null)
							setRowValues(rowCount++, 3, 3 + "," +ccValue, ccValue, ccOper, f, request);

						if(titleValue != null)
							setRowValues(rowCount++, 4, 4 + "," +titleValue, titleValue, titleOper, f, request);

						if(descValue != null)
							setRowValues(rowCount++, 5, 5 + "," +descValue, descValue, descOper, f, request);	

						String char1Str = null;
						if(char1Value.size() > 0)
						{
							char1Str = strUtil.makeString(char1Value);
							char1Str = 16 + "," + char1Str;							
							String char1StrName = strUtil.makeSeparatedString(char1Value, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							char1StrName = "\"" + char1StrName + "\"";
							setRowValues(rowCount++, 16, char1Str, char1StrName, char1Oper, f, request);
						}

						String char2Str = null;
						if(char2Value.size() > 0)
						{
							char2Str = strUtil.makeString(char2Value);
							char2Str = 17 + "," + char2Str;
							String char2StrName = strUtil.makeSeparatedString(char2Value, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							char2StrName = "\"" + char2StrName + "\"";
							setRowValues(rowCount++, 17, char2Str, char2StrName, char2Oper, f, request);
						}

						String char3Str = null;
						if(char3Value.size() > 0)
						{
							char3Str = strUtil.makeString(char3Value);
							char3Str = 18 + "," + char3Str;
							String char3StrName = strUtil.makeSeparatedString(char3Value, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							char3StrName = "\"" + char3StrName + "\"";
							setRowValues(rowCount++, 18, char3Str, char3StrName, char3Oper, f, request);
						}

						String char4Str = null;
						if(char4Value.size() > 0)
						{
							char4Str = strUtil.makeString(char4Value);
							char4Str = 19 + "," + char4Str;
							String char4StrName = strUtil.makeSeparatedString(char4Value, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							char4StrName = "\"" + char4StrName + "\"";
							setRowValues(rowCount++, 19, char4Str, char4StrName, char4Oper, f, request);
						}

						String char5Str = null;
						if(char5Value.size() > 0)
						{
							char5Str = strUtil.makeString(char5Value);
							char5Str = 20 + "," + char5Str;
							String char5StrName = strUtil.makeSeparatedString(char5Value, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							char5StrName = "\"" + char5StrName + "\"";
							setRowValues(rowCount++, 20, char5Str, char5StrName, char5Oper, f, request);
						}

						String char6Str = null;
						if(char6Value.size() > 0)
						{
							char6Str = strUtil.makeString(char6Value);
							char6Str = 21 + "," + char6Str;
							String char6StrName = strUtil.makeSeparatedString(char6Value, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							char6StrName = "\"" + char6StrName + "\"";
							setRowValues(rowCount++, 21, char6Str, char6StrName, char6Oper, f, request);
						}

						String char7Str = null;
						if(char7Value.size() > 0)
						{
							char7Str = strUtil.makeString(char7Value);
							char7Str = 22 + "," + char7Str;
							String char7StrName = strUtil.makeSeparatedString(char7Value, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							char7StrName = "\"" + char7StrName + "\"";
							setRowValues(rowCount++, 22, char7Str, char7StrName, char7Oper, f, request);
						}

						String char8Str = null;
						if(char8Value.size() > 0)
						{
							char8Str = strUtil.makeString(char8Value);
							char8Str = 23 + "," + char8Str;
							String char8StrName = strUtil.makeSeparatedString(char8Value, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							char8StrName = "\"" + char8StrName + "\"";
							setRowValues(rowCount++, 23, char8Str, char8StrName, char8Oper, f, request);
						}

						String char9Str = null;
						if(char9Value.size() > 0)
						{
							char9Str = strUtil.makeString(char9Value);
							char9Str = 24 + "," + char9Str;
							String char9StrName = strUtil.makeSeparatedString(char9Value, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							char9StrName = "\"" + char9StrName + "\"";
							setRowValues(rowCount++, 24, char9Str, char9StrName, char9Oper, f, request);
						}

						String char10Str = null;
						if(char10Value.size() > 0)
						{
							char10Str = strUtil.makeString(char10Value);
							char10Str = 25 + "," + char10Str;
							String char10StrName = strUtil.makeSeparatedString(char10Value, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							char10StrName = "\"" + char10StrName + "\"";
							setRowValues(rowCount++, 25, char10Str, char10StrName, char10Oper, f, request);
						}

						String char11Str = null;
						if(char11Value.size() > 0)
						{
							char11Str = strUtil.makeString(char11Value);
							char11Str = 26 + "," + char11Str;
							String char11StrName = strUtil.makeSeparatedString(char11Value, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							char11StrName = "\"" + char11StrName + "\"";
							setRowValues(rowCount++, 26, char11Str, char11StrName, char11Oper, f, request);
						}

						String char12Str = null;
						if(char12Value.size() > 0)
						{
							char12Str = strUtil.makeString(char12Value);
							char12Str = 27 + "," + char12Str;
							String char12StrName = strUtil.makeSeparatedString(char12Value, "\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'")+" \"");
							char12StrName = "\"" + char12StrName + "\"";
							setRowValues(rowCount++, 27, char12Str, char12StrName, char12Oper, f, request);
						}

						if(long1Value != null)
							setRowValues(rowCount++, 28, 28 + "," +long1Value, long1Value, long1Oper, f, request);

						if(long2Value != null)
							setRowValues(rowCount++, 29, 29 + "," +long2Value, long2Value, long2Oper, f, request);

						if(long3Value != null)
							setRowValues(rowCount++, 30, 30 + "," +long3Value, long3Value, long3Oper, f, request);

						if(long4Value != null)
							setRowValues(rowCount++, 31, 31 + "," +long4Value, long4Value, long4Oper, f, request);
					}
				}
				return true;
		    }
			else
            {
				String msg = "Problem while retrieving Dynamic Group configuration details. Dynamic Group being viewed is not available in the system.";
				logger.log(Level.SEVERE, msg);
				ServiceDeskUtil.addFailureMessage(request, msg, false);
			}
		}
		catch(Exception e)
		{
			// The group id goes into both the log and the failure message; execute ignores the
			// false return and still forwards to the rule page with any rows filled before the
			// failure.
			String message = "Exception while trying to retrieve data for Dynamic Group : "+groupID.toString();
			logger.log(Level.SEVERE, message, e);
			ServiceDeskUtil.addFailureMessage(request, message, true);
		}

		return false;
	}

	/**
	 * Walks a Criteria tree depth first, left side before right. Only a node with no children is
	 * read as a rule; unknown column names are skipped. The walk can only append to the fields and
	 * set flags, which is why intializeValues must run first.
	 */
	private void getCriteriaContents(Criteria custom_view_criteria)
	{
		Criteria right_criteria = custom_view_criteria.getRightCriteria();
		Criteria left_criteria = custom_view_criteria.getLeftCriteria();

		// For a leaf, the value is appended as a string to the vector for its column, and the
		// comparator is stored in the matching Oper field, so the last leaf for a column decides
		// its operator.
		if(left_criteria == null && right_criteria == null)
		{
			String name = custom_view_criteria.getColumn().getColumnName();
			String value = null;

			if(custom_view_criteria.getValue()!=null)
				value = custom_view_criteria.getValue().toString();				

			if(value != null)
			{
			    if(name.equals("COMPONENTTYPEID"))
				{
					componentTypeOper = custom_view_criteria.getComparator();
					componentTypeVec.add(value);
				}
				else if(name.equals("COMPONENTID"))
				{
					componentOper = custom_view_criteria.getComparator();
					componentVec.add(value);
				}		
				else if(name.equals("VENDORID"))
				{
					vendorOper = custom_view_criteria.getComparator();
					vendorVec.add(value);
				}		
				else if(name.equals("RESOURCESTATEID"))
				{
					stateOper = custom_view_criteria.getComparator();
					stateVec.add(value);
				}		
				else if(name.equals("REGIONID"))
				{
					regionOper = custom_view_criteria.getComparator();
					regionVec.add(value);
				}		
				else if(name.equals("SITEID"))
				{
					siteOper = custom_view_criteria.getComparator();
					siteVec.add(value);
				}		
				else if(name.equals("USER_ID"))
				{		
					userOper = custom_view_criteria.getComparator();
					userVec.add(value);
				}		
				else if(name.equals("DEPTID"))
				{		
					deptOper = custom_view_criteria.getComparator();
					deptVec.add(value);
				}		
				else if(name.equals("MODEL"))
				{		
					modelOper = custom_view_criteria.getComparator();
					modelVec.add(value);
				}
				else if(name.equals("DOMAINID"))
				{		
					domainOper = custom_view_criteria.getComparator();
					domainVec.add(value);
				}
				else if(name.equals("TOTALMEMORY"))
				{		
					// getRuleCriteria stores the form value times 1024 * 1024; dividing by 1048576
					// restores it, so 536870912 becomes 512.
					ramOper = custom_view_criteria.getComparator();
					long valueLong = new Long(value).longValue();
					valueLong = valueLong/(1048576/1);
					value = String.valueOf(valueLong);
					ramVec.add(value);
				}
				else if(name.equals("OSNAME"))
				{		
					osOper = custom_view_criteria.getComparator();
					osVec.add(value);
				}
				else if(name.equals("CPUNAME"))
				{		
					cpuOper = custom_view_criteria.getComparator();
					cpuVec.add(value);
				}
				else if(name.equals("MONITORTYPE"))
				{		
					monitorOper = custom_view_criteria.getComparator();
					monitorVec.add(value);
				}
				else if(name.equals("MOUSETYPE"))
				{		
					mouseOper = custom_view_criteria.getComparator();
					mouseVec.add(value);
				}
				else if(name.equals("KEYBOARDTYPE"))
				{		
					keyboardOper = custom_view_criteria.getComparator();
					keyboardVec.add(value);
				}
				else if(name.equals("MANUFACTURER"))
				{		
					manufacturerOper = custom_view_criteria.getComparator();
					manufacturerVec.add(value);
				}
				else if(name.equals("IPADDRESS"))
				{		
					ipaddressOper = custom_view_criteria.getComparator();
					ipaddress.add(value);
				}
				else if(name.equals("SPEED"))
				{		
					// getRuleCriteria stores the form value times 1000; dividing restores it, so
					// 2400.0 becomes 2.4.
					cpuSpeedOper = custom_view_criteria.getComparator();						
					double valueDouble = new Double(value).doubleValue();
					valueDouble = valueDouble/(1000/1);
					value = String.valueOf(valueDouble);				
					cpuSpeedVec.add(value);
				}
			}
			else if(value == null)
			{
		        // A leaf with a null value is kept only for SITEID, where it marks a None choice
		        // or the null half of an exclusion; null leaves on other columns are dropped.
		        if(value == null && name.equals("SITEID"))
		        {
		            siteOper = custom_view_criteria.getComparator();
		            siteVec.add(value);
		        }
		    }
		}
		else if(left_criteria != null)
		{
			// An inner node recurses into its left side here and into its right side below, so
			// leaves are met in the order the rules were joined.
			getCriteriaContents(left_criteria);
		}

		if(left_criteria != null && right_criteria != null)
		{
			Column left_column = left_criteria.getColumn();
			Column right_column = right_criteria.getColumn();

			if(left_column != null && right_column != null)
			{
				String left_name = left_column.getColumnName();
				String left_value = null;

				if(left_criteria.getValue() != null)
					left_value = left_criteria.getValue().toString();

				String right_name = right_column.getColumnName();
				String right_value = null;

				if(right_criteria.getValue() != null)
					right_value = right_criteria.getValue().toString();
			}
		}

		// logicalOper is taken from inner nodes; once true it stays true for the rest of the walk,
		// so one AND anywhere marks the whole rule as AND.
		if(right_criteria != null)
		{
			if(!logicalOper)
			{
				String logical_operator = custom_view_criteria.getOperator();

				if( logical_operator.trim().equals("AND") )
					logicalOper = true;
			}

			getCriteriaContents(right_criteria);
		}
	}
	/**
	 * Builds a query for one ResourceGroup row left-joined to DynamicGroup, so the result holds
	 * the DynamicGroup table only when the group has a stored rule. A null groupID leaves the
	 * query without a filter.
	 */
	private SelectQueryImpl createGroupSelectQuery(Long groupID)
	{
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ResourceGroup"));
		Criteria criteria = new Criteria(Column.getColumn("ResourceGroup", "GROUPID"), groupID, QueryConstants.EQUAL);
		String[] joinCol11 = new String[]{"GROUPID"};
		Join join1 = new Join("ResourceGroup","DynamicGroup",joinCol11,joinCol11,Join.LEFT_JOIN);
		sqi.addJoin(join1);

		sqi.addSelectColumn(Column.getColumn("ResourceGroup", "*"));
		sqi.addSelectColumn(Column.getColumn("DynamicGroup", "*"));

		if(groupID != null && criteria != null)
			sqi.setCriteria(criteria);

		return sqi;
	}

	/**
	 * Reads the 20 value and condition pairs from the form and folds them in row order through
	 * getRuleCriteria. Returns null when no row yields a criterion, which the save branches treat
	 * as having no rule. Otherwise the base query from createDynamicGroupSQL is given this
	 * criteria.
	 */
	private SelectQueryImpl getGroupSelectQuery(GroupResourcesForm f) throws Exception
	{
		Criteria queryCriteria= null;

		String comp = f.getAndor();
			
		boolean isAnd = false;
			
		// Only the exact value "and" joins rows with AND; anything else, null included, joins them
		// with OR.
		if(comp != null && comp.equals("and"))
			isAnd = true;

		String val1 = f.getRowVal1(); 
		String val2= f.getRowVal2(); 
		String val3 = f.getRowVal3(); 
		String val4 = f.getRowVal4(); 
		String val5 = f.getRowVal5(); 
		String val6 = f.getRowVal6(); 
		String val7 = f.getRowVal7(); 
		String val8 = f.getRowVal8(); 
		String val9 = f.getRowVal9(); 
		String val10 = f.getRowVal10(); 
		String val11 = f.getRowVal11(); 
		String val12 = f.getRowVal12(); 
		String val13 = f.getRowVal13(); 
		String val14 = f.getRowVal14(); 
		String val15 = f.getRowVal15(); 
		String val16 = f.getRowVal16(); 
		String val17 = f.getRowVal17(); 
		String val18 = f.getRowVal18(); 
		String val19 = f.getRowVal19(); 
		String val20 = f.getRowVal20(); 

		String condVal1 = f.getRowCondVal1();
		String condVal2 = f.getRowCondVal2(); 
		String condVal3 = f.getRowCondVal3(); 
		String condVal4 = f.getRowCondVal4(); 
		String condVal5 = f.getRowCondVal5(); 
		String condVal6 = f.getRowCondVal6(); 
		String condVal7 = f.getRowCondVal7(); 
		String condVal8 = f.getRowCondVal8(); 
		String condVal9 = f.getRowCondVal9(); 
		String condVal10 = f.getRowCondVal10(); 
		String condVal11 = f.getRowCondVal11(); 
		String condVal12 = f.getRowCondVal12(); 
		String condVal13 = f.getRowCondVal13(); 
		String condVal14 = f.getRowCondVal14(); 
		String condVal15 = f.getRowCondVal15(); 
		String condVal16 = f.getRowCondVal16(); 
		String condVal17 = f.getRowCondVal17(); 
		String condVal18 = f.getRowCondVal18(); 
		String condVal19 = f.getRowCondVal19(); 
		String condVal20 = f.getRowCondVal20(); 

		// Each call returns the running criteria with this row joined on, or unchanged when the
		// row is empty, so blank rows leave gaps without effect.
		queryCriteria = getRuleCriteria(val1, queryCriteria, isAnd, condVal1);
		queryCriteria = getRuleCriteria(val2, queryCriteria, isAnd, condVal2);
		queryCriteria = getRuleCriteria(val3, queryCriteria, isAnd, condVal3);
		queryCriteria = getRuleCriteria(val4, queryCriteria, isAnd, condVal4);
		queryCriteria = getRuleCriteria(val5, queryCriteria, isAnd, condVal5);
		queryCriteria = getRuleCriteria(val6, queryCriteria, isAnd, condVal6);
		queryCriteria = getRuleCriteria(val7, queryCriteria, isAnd, condVal7);
		queryCriteria = getRuleCriteria(val8, queryCriteria, isAnd, condVal8);
		queryCriteria = getRuleCriteria(val9, queryCriteria, isAnd, condVal9);
		queryCriteria = getRuleCriteria(val10, queryCriteria, isAnd, condVal10);
		queryCriteria = getRuleCriteria(val11, queryCriteria, isAnd, condVal11);
		queryCriteria = getRuleCriteria(val12, queryCriteria, isAnd, condVal12);
		queryCriteria = getRuleCriteria(val13, queryCriteria, isAnd, condVal13);
		queryCriteria = getRuleCriteria(val14, queryCriteria, isAnd, condVal14);
		queryCriteria = getRuleCriteria(val15, queryCriteria, isAnd, condVal15);
		queryCriteria = getRuleCriteria(val16, queryCriteria, isAnd, condVal16);
		queryCriteria = getRuleCriteria(val17, queryCriteria, isAnd, condVal17);
		queryCriteria = getRuleCriteria(val18, queryCriteria, isAnd, condVal18);
		queryCriteria = getRuleCriteria(val19, queryCriteria, isAnd, condVal19);
		queryCriteria = getRuleCriteria(val20, queryCriteria, isAnd, condVal20);

		if(queryCriteria == null)
			return null;

		SelectQueryImpl sqi =  AssetUtil.getInstance().createDynamicGroupSQL();
            
	    sqi.setCriteria(queryCriteria);
				
		return sqi;
	}

	/**
	 * Turns one form row into a Criteria and joins it onto the running one. The property number
	 * picks the column and value type, and condVal picks the comparison. Example: "4,2,3" with
	 * condition "3" gives RESOURCESTATEID = 2 OR = 3; with an earlier criteria C and isAnd true,
	 * the result is C AND (that).
	 */
	private Criteria getRuleCriteria(String str, Criteria criteria, boolean isAnd, String condVal)
	{
		logger.log(Level.INFO, " inside getRuleCriteria ");

		logger.log(Level.INFO, " criteria {0}", criteria);
		logger.log(Level.INFO, " isAnd {0}", new Boolean(isAnd));
		logger.log(Level.INFO, " condVal {0}", condVal);

		Vector vec = new Vector();
		int prop = -1;
		Criteria locCriteria = null;
		Criteria addCriteria = null;
		Column column = null;

		// An empty row, the text "null", or a row holding only a property id returns criteria
		// unchanged.
		if(str != null && !str.equals("") && !str.equals("null"))
		{
			vec = strUtil.makeVector(str, ",");

			// the first element is the criteria property id, the rest are the values
			if(vec.size() > 1)
			{
				prop = new Long((String) vec.get(0)).intValue();
				vec.remove(0);
			}

			// A property of 0 or less, or no values left after the id, adds nothing; a property
			// outside 1 to 19 leaves column null and also adds nothing.
			if(prop > 0 && vec.size() > 0)
			{
				String type = "long";

				switch (prop) 
				{
					case 1:	
					{
						column = Column.getColumn("ComponentType", "COMPONENTTYPEID"); 
						type = "int";
						break;
					}
					case 2:	
					{
						column = Column.getColumn("ComponentDefinition", "COMPONENTID"); 
						type = "int";
						break;
					}
					case 3:	
					{
						column = Column.getColumn("VendorDefinition", "VENDORID"); 
						type = "long";
						break;
					}
					case 4:	
					{
						column = Column.getColumn("ResourceState", "RESOURCESTATEID"); 								
						type = "int";
						break;
					}
					case 5:	
					{
						column = Column.getColumn("RegionDefinition", "REGIONID"); 
						type = "int";
						break;
					}
					case 6:	
					{		
						column = Column.getColumn("SiteDefinition", "SITEID"); 
						type = "int";
						break;
					}
					case 7:	
					{
						column = Column.getColumn("AaaUser", "USER_ID"); 
						type = "long";
						break;
					}
					case 8:	
					{
						column = Column.getColumn("DepartmentDefinition", "DEPTID"); 
						type = "int";
						break;
					}
					case 9:	
					{
						column = Column.getColumn("SystemInfo", "MODEL"); 
						type = "str";
						break;
					}
					case 10:	
					{
						column = Column.getColumn("DomainInfo", "DOMAINID"); 
						type = "int";
						break;
					}
					case 11:	
					{
						column = Column.getColumn("MemoryInfo", "TOTALMEMORY");
						// RAM is entered as a number that is multiplied by 1024 * 1024 before
						// comparing, so 512 becomes 536870912; getCriteriaContents divides it back
						// for display.
						long value = new Long((String) vec.get(0)).longValue();
						value = value * 1024 * 1024;
						vec.setElementAt(String.valueOf(value),0);
						type = "long";
						break;
					}
					case 12:	
					{
						column = Column.getColumn("OsInfo", "OSNAME");
						type = "str";
						break;
					}
					case 13:	
					{
						column = Column.getColumn("ProcessorInfo", "CPUNAME");
						type = "str";
						break;
					}
					case 14:	
					{
						column = Column.getColumn("ProcessorInfo", "SPEED");
			    		// Speed is entered in the unit getCriteriaName labels as GHz and
			    		// multiplied by 1000, so 2.4 becomes 2400.0; getCriteriaContents divides
			    		// it back.
			    		double value = (new Double((String) vec.get(0))).doubleValue();
						value = value * 1000;
						vec.setElementAt(String.valueOf(value),0);
						type = "double";
						break;
					}
					case 15:	
					{
						column = Column.getColumn("MonitorInfo", "MONITORTYPE");
						type = "str";
						break;
					}
					case 16:	
					{
						column = Column.getColumn("MouseInfo", "MOUSETYPE");
						type = "str";
						break;
					}
					case 17:	
					{
						column = Column.getColumn("KeyboardInfo", "KEYBOARDTYPE");
						type = "str";
						break;
					}
					case 18:	
					{
						column = Column.getColumn("SystemInfo", "MANUFACTURER");
						type = "str";
						break;
					}
					case 19:	
					{
						column = Column.getColumn("NetworkInfo", "IPADDRESS");
						type = "str";
						break;
					}
				}

				logger.log(Level.INFO, " type {0}", type);
				logger.log(Level.INFO, " prop {0}", new Long(prop));
				logger.log(Level.INFO, " column {0}", column);
				logger.log(Level.INFO, " vec {0}", vec);			

				// Each value of the row gives one criterion, built by the branch that matches the
				// column's type.
				if(column != null)
				{
					for(int i=0; i<vec.size(); i++)
					{
						Criteria c = null;
						if(type.equals("long"))
						{
							// Numeric columns have no wildcard form. The text conditions 1, 3, 5
							// and 6 all become EQUAL here. Conditions 2 and 4 become NOT_EQUAL,
							// and 7 and 8 become GREATER_THAN and LESS_THAN, which
							// setRowValues shows as "Greater than" and "Less than".
							if(condVal != null && (condVal.equals("1") || condVal.equals("3") || condVal.equals("5") || condVal.equals("6")))
								c = new Criteria(column, new Long((String) vec.get(i)), QueryConstants.EQUAL);
							else if(condVal != null && condVal.equals("7"))
								c = new Criteria(column, new Long((String) vec.get(i)), QueryConstants.GREATER_THAN);
							else if(condVal!=null && condVal.equals("8"))
								c = new Criteria(column, new Long((String) vec.get(i)), QueryConstants.LESS_THAN);
							else if(condVal!=null && (condVal.equals("2") || condVal.equals("4")))
								c = new Criteria(column, new Long((String) vec.get(i)), QueryConstants.NOT_EQUAL);
						}
						else if(type.equals("double"))
						{
							// Uses the same condition mapping as the long branch, with values
							// parsed as Double so decimal speeds compare correctly.
							if(condVal != null && (condVal.equals("1") || condVal.equals("3") || condVal.equals("5") || condVal.equals("6")))
								c = new Criteria(column, new Double((String) vec.get(i)), QueryConstants.EQUAL);
							else if(condVal != null && condVal.equals("7"))
								c = new Criteria(column, new Double((String) vec.get(i)), QueryConstants.GREATER_THAN);
							else if(condVal!=null && condVal.equals("8"))
								c = new Criteria(column, new Double((String) vec.get(i)), QueryConstants.LESS_THAN);
							else if(condVal!=null && (condVal.equals("2") || condVal.equals("4")))
								c = new Criteria(column, new Double((String) vec.get(i)), QueryConstants.NOT_EQUAL);
						}
						else if(type.equals("int"))
						{
							// For int columns, -1 stands for no value: conditions 1, 3, 5 and 6
							// give a null EQUAL test, and 2 and 4 give a null NOT_EQUAL test.
							// Conditions 7 and 8 give no criterion for these columns.
							if(condVal != null && (condVal.equals("1") || condVal.equals("3") || condVal.equals("5") || condVal.equals("6")))
							{
								if((vec.get(i) != null) && (new Long((String) vec.get(i)).longValue() != -1))
									c = new Criteria(column, new Long((String) vec.get(i)), QueryConstants.EQUAL);
								else
									c = new Criteria(column, null, QueryConstants.EQUAL);
							}
							else if(condVal !=null && (condVal.equals("2") || condVal.equals("4")))
							{
								if((vec.get(i) != null) && (new Long((String) vec.get(i)).longValue() != -1))
								{
									c = new Criteria(column, new Long((String) vec.get(i)), QueryConstants.NOT_EQUAL);

									// Excluding a real id also lets through rows where the column
									// is null: "is not 5" becomes column null OR column <> 5.
									// getCriteriaContents relies on these null leaves when it
									// counts site values.
									Criteria c1 = new Criteria(column, null, QueryConstants.EQUAL);
	
									c = c1.or(c);
								}
								else
									c = new Criteria(column, null, QueryConstants.NOT_EQUAL);
							}
						}
						else if(type.equals("str"))
						{
							// Text columns go through getNewCriteria, which returns null for an
							// unknown condition, so that value is skipped.
							c = getNewCriteria(column, (String) vec.get(i), condVal);
						}	

						if(c != null)
						{
							if( locCriteria== null)
								locCriteria = c;
							else
							{
								// Exclusions are ANDed so a resource must differ from every listed
								// value; inclusions are ORed so matching any one value is enough.
								if(condVal != null && (condVal.equals("2") || condVal.equals("4")))
									locCriteria = locCriteria.and(c);
								else
									locCriteria = locCriteria.or(c);
							}
						}

						if(locCriteria != null && addCriteria != null)
							locCriteria = locCriteria.and(addCriteria);
					}
				}
			}
			
			if(locCriteria != null) 
			{
				// The first row with a criterion starts the chain; each later row is joined on the
				// right with AND or OR from isAnd.
				if(criteria != null)
				{
					if(isAnd)
						criteria = criteria.and(locCriteria);
					else
						criteria = criteria.or(locCriteria);
				}
				else
					criteria = locCriteria;
			}
		}
		return criteria;
	}

	/**
	 * Maps a text condition code to a comparison: 1 and 2 use LIKE and NOT_LIKE with * on both
	 * sides, 3 and 4 are equal and not equal, 5 adds a trailing * ("abc" becomes "abc*"), 6 a
	 * leading *, and 7 and 8 are greater and less than. setRowValues reads these star positions
	 * back to recover the condition. A null, empty or other code returns null.
	 */
	private  Criteria getNewCriteria(Column column, String val, String cond) 
	{
		if(cond != null && !cond.equals(""))
		{
			if(cond.equals("1"))
			{
				return new Criteria(column, "*"+val+"*", QueryConstants.LIKE,false);
			}
			else if(cond.equals("2"))
			{
				return new Criteria(column, "*"+val+"*", QueryConstants.NOT_LIKE,false);
			}
			else if(cond.equals("3"))
			{
				return new Criteria(column, val, QueryConstants.EQUAL,false);
			}
			else if(cond.equals("4"))
			{
				return new Criteria(column, val, QueryConstants.NOT_EQUAL,false);
			}
			else if(cond.equals("5"))
			{
				return new Criteria(column, val+"*", QueryConstants.LIKE,false);
			}
			else if(cond.equals("6"))
			{
				return new Criteria(column, "*"+val, QueryConstants.LIKE,false);
			}
			else if(cond.equals("7"))
			{
				return new Criteria(column, val, QueryConstants.GREATER_THAN,false);
			}
			else if(cond.equals("8"))
			{
				return new Criteria(column, val, QueryConstants.LESS_THAN,false);
			}
		}
		return (Criteria)null;
	}

	/**
	 * Returns the localized label for a property number, using the same numbering as
	 * getRuleCriteria's switch; 0 and unknown numbers give null, and 14 gives the fixed text
	 * "Processor Speed (in GHz)".
	 */
	private String getCriteriaName(int criteria, HttpServletRequest request) throws Exception
	{
		String criteriaName = null;

		switch(criteria)
		{
			case 0:
				break;
			case 1:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.viewAssets.listView.prodType");
				break;
			case 2:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.GreportInventoryLeft.Aproduct");
				break;
			case 3:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor");
				break;
			case 4:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.detailAsset.state");								
				break;
			case 5:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstation.listview.region");
				break;
			case 6:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstation.listview.site");		
				break;
			case 7:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.resource.state.user");
				break;
			case 8:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.dept");
				break;
			case 9:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.model");
				break;
			case 10:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.GreportInventoryLeft.WSDomain");
				break;
			case 11:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.detailWS.ram");
				break;
			case 12:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.GreportInventoryLeft.WSOS");
				break;
			case 13:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.dynamicgroups.processortype");
				break;
			case 14:	
				criteriaName = "Processor Speed (in GHz)";
				break;
			case 15:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsDetailView.hw.monitorType");
				break;
			case 16:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsDetailView.hw.mouseType");
				break;
			case 17:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsDetailView.hw.kbType");
				break;
			case 18:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.GreportInventoryLeft.WSmanufact");
				break;
			case 19:	
				criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.asset.routerinfo.ipaddress");
				break;				
		}
		return criteriaName;
	}

	/**
	 * Writes one decoded rule into form row number row: the value string, the display names, a
	 * condition code and a label made of the property name and the condition text. The condition
	 * code is recovered from the comparator and from where * appears in names, the reverse of
	 * getNewCriteria. Row numbers outside 1 to 20 are not stored.
	 */
	private void setRowValues(int row, int criteria, String values, String names, int oper, GroupResourcesForm f, HttpServletRequest request) throws Exception
	{
		String condVal = null;
		String condName = null;

		String criteriaName = getCriteriaName(criteria, request);

		int firstPerInd = names.indexOf("*");
		int lastPerInd = names.lastIndexOf("*");
		int valLength = names.length();

		// Stars on both sides mean contains or does not contain. Example: names "*abc*" with its
		// quotes has stars at 1 and 5, so the substring gives abc.
		if(firstPerInd != -1 && lastPerInd != -1 && firstPerInd != lastPerInd)
		{
			if(oper == 2 )
			{
				condVal = "1";
				condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.contains").replaceAll("&#39;", "'");
			}
			else if(oper == 3)
			{
				condVal = "2";
				condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.dncontain").replaceAll("&#39;", "'");
			}
			names = names.substring(firstPerInd+1, lastPerInd);
		}					
		else if(firstPerInd == -1 && lastPerInd == -1)
		{
			// No star means a plain is or is not, chosen by comparator 0 or 1; the quoted names
			// are kept as they are.
			if(oper == 0)
			{
				condVal = "3";
				condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.is").replaceAll("&#39;", "'");
			}
			else if(oper == 1)
			{
				condVal = "4";
				condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.isnot").replaceAll("&#39;", "'");
			}
		}
		else if(firstPerInd == valLength-2 && oper==2 && firstPerInd==lastPerInd)
		{
			// A single star just before the closing quote means begins with. Example: "abc*" with
			// quotes has length 6 and a star at 4, and substring(1, 4) gives abc.
			condVal = "5";
			condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.begins").replaceAll("&#39;", "'");
			names = names.substring(1, firstPerInd);
		}
		else if(firstPerInd == 1 && oper==2 && firstPerInd==lastPerInd)
		{
			// A single star just after the opening quote means ends with. Example: "*abc" with
			// quotes has a star at 1, and substring(2, 5) gives abc.
			condVal = "6";
			condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.ends").replaceAll("&#39;", "'");
			names = names.substring(2, valLength-1);
		}

		// The part after the first comma is replaced with the trimmed name, so "12,*abc*" becomes
		// "12,abc", the value as typed, and getNewCriteria can add the stars again on save.
		if(values.indexOf("*") != -1)
			values = values.substring(0, values.indexOf(",")+1)+names;

		// Comparators 5 and 7 map to conditions 7 and 8 only when no star rule has already set a
		// condition; getRuleCriteria turns those back into GREATER_THAN and LESS_THAN.
		if(condVal == null && oper == 5)
		{
			condVal = "7";
			condName = "Greater than";
		}

		if(condVal == null && oper==7)
		{
			condVal = "8";
			condName = "Less than";
		}
		condName = criteriaName+" "+condName;

		// Each case fills the four fields of one row; on save, getGroupSelectQuery reads the value
		// and condition fields of the same row numbers.
		switch(row)
		{
			case 1:
				f.setRowVal1(values);
				f.setRowName1(names);
				f.setRowCond1(condName);
				f.setRowCondVal1(condVal);
				break;
			case 2:
				f.setRowVal2(values);
				f.setRowName2(names);
				f.setRowCond2(condName);
				f.setRowCondVal2(condVal);
				break;
			case 3:
				f.setRowVal3(values);
				f.setRowName3(names);
				f.setRowCond3(condName);
				f.setRowCondVal3(condVal);
				break;
			case 4:
				f.setRowVal4(values);
				f.setRowName4(names);
				f.setRowCond4(condName);
				f.setRowCondVal4(condVal);
				break;
			case 5:
				f.setRowVal5(values);
				f.setRowName5(names);
				f.setRowCond5(condName);
				f.setRowCondVal5(condVal);
				break;
			case 6:
				f.setRowVal6(values);
				f.setRowName6(names);
				f.setRowCond6(condName);
				f.setRowCondVal6(condVal);
				break;
			case 7:
				f.setRowVal7(values);
				f.setRowName7(names);
				f.setRowCond7(condName);
				f.setRowCondVal7(condVal);
				break;
			case 8:
				f.setRowVal8(values);
				f.setRowName8(names);
				f.setRowCond8(condName);
				f.setRowCondVal8(condVal);
				break;
			case 9:
				f.setRowVal9(values);
				f.setRowName9(names);
				f.setRowCond9(condName);
				f.setRowCondVal9(condVal);
				break;
			case 10:
				f.setRowVal10(values);
				f.setRowName10(names);
				f.setRowCond10(condName);
				f.setRowCondVal10(condVal);
				break;
			case 11:
				f.setRowVal11(values);
				f.setRowName11(names);
				f.setRowCond11(condName);
				f.setRowCondVal11(condVal);
				break;
			case 12:
				f.setRowVal12(values);
				f.setRowName12(names);
				f.setRowCond12(condName);
				f.setRowCondVal12(condVal);
				break;
			case 13:
				f.setRowVal13(values);
				f.setRowName13(names);
				f.setRowCond13(condName);
				f.setRowCondVal13(condVal);
				break;
			case 14:
				f.setRowVal14(values);
				f.setRowName14(names);
				f.setRowCond14(condName);
				f.setRowCondVal14(condVal);
				break;
			case 15:
				f.setRowVal15(values);
				f.setRowName15(names);
				f.setRowCond15(condName);
				f.setRowCondVal15(condVal);
				break;
			case 16:
				f.setRowVal16(values);
				f.setRowName16(names);
				f.setRowCond16(condName);
				f.setRowCondVal16(condVal);
				break;
			case 17:
				f.setRowVal17(values);
				f.setRowName17(names);
				f.setRowCond17(condName);
				f.setRowCondVal17(condVal);
				break;
			case 18:
				f.setRowVal18(values);
				f.setRowName18(names);
				f.setRowCond18(condName);
				f.setRowCondVal18(condVal);
				break;
			case 19:
				f.setRowVal19(values);
				f.setRowName19(names);
				f.setRowCond19(condName);
				f.setRowCondVal19(condVal);
				break;
			case 20:
				f.setRowVal20(values);
				f.setRowName20(names);
				f.setRowCond20(condName);
				f.setRowCondVal20(condVal);
				break;
		}
	}
	
	/**
	 * Allows every group unless restricted access is on and a logged-in user id is known. In that
	 * case the group is looked up by id, with its creator tested against the user together with
	 * the criteria TechSiteMappingUtil returns for that user, combined through mergeCriteria.
	 */
	private Boolean isGroupAllowedForUser(Long loggedUser, Long groupId) throws Exception{
		if(ServiceDeskUtil.getInstance().isRestrictedAccess() && loggedUser != null){
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceGroup"));
            sql.addSelectColumn(Column.getColumn("ResourceGroup", "GROUPID"));
            
            Criteria cri = new Criteria(Column.getColumn("ResourceGroup","CREATEDBY"), loggedUser, QueryConstants.EQUAL);
            cri = SDPAPIUtil.mergeCriteria(cri, TechSiteMappingUtil.getInstance().getLogicalTechForLoggedInTech(loggedUser,"ResourceGroup","CREATEDBY",Boolean.valueOf(true)) , false);
			cri = cri.and(new Criteria(Column.getColumn("ResourceGroup", "GROUPID"), groupId, QueryConstants.EQUAL));
			sql.setCriteria(cri);
			
			DataObject groupDO = DataAccessUtil.getInstance().get(sql);
			// No matching row means the user may not use this group.
			if(!groupDO.containsTable("ResourceGroup")){
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns true only when the group exists and its ISSTATICGROUP flag is true. A missing group
	 * returns false, which execute's edit branch handles as a dynamic group.
	 */
	private boolean isStaticGroup(String groupId) throws Exception{
		Criteria criteria = new Criteria(Column.getColumn("ResourceGroup", "GROUPID"), groupId, QueryConstants.EQUAL);
		DataObject resourceGroupDO = DataAccessUtil.getInstance().get("ResourceGroup", criteria);
		if(resourceGroupDO.containsTable("ResourceGroup")){
			Row resourceGroupRow  = resourceGroupDO.getFirstRow("ResourceGroup");
			Boolean isStaticGroup = (Boolean)resourceGroupRow.get("ISSTATICGROUP");
			if(isStaticGroup)
				return true;
		}
		return false;
	}
	
}
