/*
 * Builds an asset list query that leaves out the resources already in a given static group.
 * fetchAndCacheSelectQuery reads the group id, type and state, trying a request parameter, then a
 * request attribute, then view state. It reads the search string from the parameter or attribute
 * only. Each value found is saved in view state. A search string, when present, takes the place of
 * the type and state filters. The group's members are then excluded with NOT IN, and
 * getSelectQuery passes the final criteria to SelectQueryUtil.getAssetSQ.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class fetches all the assets matching the given criteria
 *
 */
public class GroupListViewController extends SDTableRetrieverAction {
	
    private static Logger logger = Logger.getLogger(GroupListViewController.class.getName());    

	/**
	 * This method is used to fetch the SelectQuery
	 * @param viewCtx
	 * @return {@link SelectQuery}
	 * @throws Exception
	 */
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		logger.log(Level.INFO, "Fetching select query called.");
		
		Criteria criteria = null;
		String groupId = viewCtx.getRequest().getParameter("GROUPID");
		
		if(groupId == null) {
			groupId = (String) viewCtx.getRequest().getAttribute("groupId");
		}
		
		if(groupId == null) {
			groupId = (String) viewCtx.getStateParameter("groupId");
		}
		
		if(groupId != null) {
			viewCtx.setStateParameter("groupId", groupId);
		}
		
		// Unlike the other values, the search string is never read back from view state, so it
		// applies only to a request that carries it.
		String searchString = viewCtx.getRequest().getParameter("SEARCHSTRING");
		if(searchString == null) {			
			searchString = (String) viewCtx.getRequest().getAttribute("searchString");
		}
		
		String resourceType = viewCtx.getRequest().getParameter("TYPE");		
		if(resourceType == null) {
			resourceType = (String) viewCtx.getRequest().getAttribute("resourceType");						
		}
		
		if(resourceType == null) {
			resourceType = (String) viewCtx.getStateParameter("resourceType");						
		}
		
		if(resourceType != null) {
			viewCtx.setStateParameter("resourceType", resourceType);
		}
		
		String resourceState = viewCtx.getRequest().getParameter("STATE");		
		if(resourceState == null) {
			resourceState = (String) viewCtx.getRequest().getAttribute("resourceState");			
		}
		
		if(resourceState == null) {
			resourceState = (String) viewCtx.getStateParameter("resourceState");			
		}
		
		if(resourceState != null) {
			viewCtx.setStateParameter("resourceState", resourceState);
		}
		
        // A search and the type/state filters never combine: with a search string present, type
        // and state are still saved to state but not applied.
        if(searchString != null) {        	
        	viewCtx.setStateParameter("searchString", searchString);
        	criteria = getSearchCriteria(searchString);
        }
        else {
        	criteria = getCriteria(resourceType, resourceState);
        }
        
        // Exclusion is applied only when the group has StaticGroup rows. Otherwise getResourceIds
        // returns null and the criteria stay as built, which may be null.
        if(groupId != null) {
        	Long[] resourceIds = getResourceIds(groupId);
        	if(resourceIds != null) {
	        	if(criteria == null) {
	        		criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceIds, QueryConstants.NOT_IN);
	        	}
	        	else {
	        		criteria = criteria.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceIds, QueryConstants.NOT_IN));
	        	}
        	}
        }				
		
		return getSelectQuery(criteria, true);
		
	}
	
	/**
	 * Collects the RESOURCEID of every StaticGroup row for the group, in the order the DataObject
	 * returns them. The array is sized to the row count. It is null when the DataObject holds no
	 * StaticGroup table.
	 */
	private Long[] getResourceIds(String groupId) throws Exception {
		Long[] resourceIds = null;
		
		Criteria criteria = new Criteria(Column.getColumn("StaticGroup", "GROUPID"), new Long(groupId),QueryConstants.EQUAL);
		DataObject staticGroupDO = DataAccessUtil.getInstance().get("StaticGroup", criteria);
		
		if(staticGroupDO.containsTable("StaticGroup")) {
			resourceIds = new Long[staticGroupDO.size("StaticGroup")];
			Iterator staticGroupRows = staticGroupDO.getRows("StaticGroup");
			int count=0;
			while(staticGroupRows.hasNext()) {
				Row staticGroupRow = (Row) staticGroupRows.next();
				Long resourceId = (Long) staticGroupRow.get("RESOURCEID");				
				resourceIds[count] = resourceId;
				count++;				
			}
		}
		
		return resourceIds;
	}
	
	/**
	 * A null argument leaves that filter off. Type "1" selects assets and "2" selects components, while
	 * any other value leaves the type unfiltered. State "0" means every state; any other value
	 * must parse as a Long.
	 */
	private Criteria getCriteria(String resourceType, String resourceState) throws Exception {
		Criteria criteria = null;
		
		if("1".equals(resourceType)) {
			criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", QueryConstants.EQUAL);
		}
		else if("2".equals(resourceType)) {
			criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Component", QueryConstants.EQUAL);
		}
		
		if(resourceState != null && !resourceState.equals("0")) {
			if(criteria == null) {
				criteria = new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), new Long(resourceState), QueryConstants.EQUAL);
			}
			else {
				criteria = criteria.and(new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), new Long(resourceState), QueryConstants.EQUAL));				
			}			
		}
		
		return criteria;
	}
		
    private SelectQuery getSelectQuery(Criteria c, boolean useCriteria) throws Exception{
		logger.log(Level.INFO, "Before getting SelectQuery");	
		
		//query to fetch data from resource table
		SelectQueryUtil sqUtil = SelectQueryUtil.getInstance();
		// The criteria, which may be null, are the only input that varies between calls.
		SelectQuery sq = sqUtil.getAssetSQ(c,null);
		
		SelectQuery qry = RelationalAPI.getInstance().getModifiedQuery(sq);	
		
		RelationalAPI.getInstance().getSelectSQL(qry);
		
		DataAccessUtil.getInstance().get(qry);
		return qry;
    	
    }
    
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}
	
	/**
	 * The term is wrapped as a LIKE pattern and ORed across seven columns. For example, "dell"
	 * becomes "*dell*" and matches when it occurs in the resource name, asset tag, serial number,
	 * barcode, product name, user first name or department name.
	 */
	private Criteria getSearchCriteria(String forwardedFrom){		
		Criteria criteria = null;
		String keyword = "*"+forwardedFrom+"*";
        
		// 	 For Asset Data
		
		Criteria c1 = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), keyword, QueryConstants.LIKE, false);
        criteria = c1;
        
		c1 = new Criteria(Column.getColumn("Resources", "ASSETTAG"), keyword, QueryConstants.LIKE, false);
        criteria = criteria.or(c1); 
        
		c1 = new Criteria(Column.getColumn("Resources", "SERIALNO"), keyword, QueryConstants.LIKE, false);
        criteria = criteria.or(c1);
        
        c1 = new Criteria(Column.getColumn("Barcodes", "BARCODE"), keyword, QueryConstants.LIKE, false);
        criteria = criteria.or(c1);
        
        c1 = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), keyword, QueryConstants.LIKE, false);
        criteria = criteria.or(c1);
        
        c1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), keyword, QueryConstants.LIKE, false);
        criteria = criteria.or(c1);
        
        c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), keyword, QueryConstants.LIKE, false);
        criteria = criteria.or(c1);
        
        return criteria;
	}
	
}
