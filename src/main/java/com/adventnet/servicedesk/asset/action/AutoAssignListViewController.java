/*
 * Builds the select query for the workstation auto-assign list view. fetchAndCacheSelectQuery
 * builds the row filter: the owner RESOURCEID compared with null, states other than disposed or
 * expired, and the workstation entity or its children. It also reads the user's
 * suggested_users_only personalization and passes both to getSelectQuery. getSelectQuery starts
 * from the shared asset query and passes a range of 100. It adds the logged-in user, the suggested
 * user and that user's department through left joins. Then it wraps the select columns in a
 * maximum aggregate before returning the rewritten query.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class returns the select query 
 * for Auto Assign of workstation list view
 *
 */

public class AutoAssignListViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(AutoAssignListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		logger.log(Level.INFO,"Fetching select query called.");
		ArrayList stateIds = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
		// Compares ResourceOwner RESOURCEID with null, then excludes every state ID from the
		// disposed and expired list.
		Criteria userCriteria = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), null,QueryConstants.EQUAL);
		userCriteria =userCriteria.and(new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), stateIds.toArray(),QueryConstants.NOT_IN));
		/*Filter by workstation entity and its child entities*/
		AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance();
		Long workstationEntityID = assetModuleEntityUtil.getID("asset_workstation");
		Collection<Long> childIDs = assetModuleEntityUtil.getAllChildrenIDs(workstationEntityID);
		// When the workstation entity has children, the IN list holds every child ID plus the
		// workstation ID itself. For example, children 12 and 13 under 10 give IN (12, 13, 10).
		// With no children, a plain equality on the workstation ID is used.
		if(CommonUtil.isValid(childIDs)) {
			childIDs.add(workstationEntityID);
			userCriteria = userCriteria.and(new Criteria(Column.getColumn("Resources", "ENTITY_ID"), childIDs.toArray(),QueryConstants.IN));
		}
		else {
			userCriteria = userCriteria.and(new Criteria(Column.getColumn("Resources", "ENTITY_ID"), workstationEntityID,QueryConstants.EQUAL));
		}
		// The personalization is stored as a string. Boolean.parseBoolean turns anything other
		// than true (case ignored), including null, into false.
		String suggestedUsersOnly = PersonalizationUtil.getInstance().getUserPersonalization("auto_assign_ws_view", "suggested_users_only"); 
		
		return getSelectQuery(userCriteria,Boolean.parseBoolean(suggestedUsersOnly));
	}
	
	private SelectQuery getSelectQuery(Criteria c, Boolean suggestedUsersOnly) throws Exception
	{
		logger.log(Level.INFO,"Before getting SelectQuery");
		// Takes the shared asset query with null criteria and then sets c as its criteria.
		SelectQuery sq = AssetSelectQueryUtil.getInstance().getSelectQuery((Criteria)null);
		sq.setCriteria(c);
		AssetSelectQueryUtil.getInstance().setRange(sq, 100);
		
		//Logged User joined.
		Column col = Column.getColumn("SystemInfo", "LOGGEDUSER").maximum();
		col.setColumnName("LOGGEDUSER");
		sq.addSelectColumn(col);
				
		col = Column.getColumn("AaaLogin", "USER_ID","userId").maximum();
		col.setColumnName("USER_ID");
		col.setColumnAlias("userId");
		sq.addSelectColumn(col);
				
		col = Column.getColumn("AaaLogin", "NAME").maximum();
		col.setColumnName("NAME");
		col.setColumnAlias("User");
		sq.addSelectColumn(col);
				
		String[] baseCol = {"LOGGEDUSER"};
		String[] refCol = {"NAME"};
			
		// Matches SystemInfo.LOGGEDUSER against AaaLogin.NAME, so the logged-in user is found by
		// login name. LEFT_JOIN keeps workstations that have no match.
		Join j0 = new Join("SystemInfo", "AaaLogin", baseCol, refCol,Join.LEFT_JOIN);
		sq.addJoin(j0);
			
		//Suggested User joined
		col = Column.getColumn("SUGGESTED_AAAUSER", "USER_ID","SuggestedTo").maximum();
		col.setTableAlias("SUGGESTED_AAAUSER");
		col.setColumnName("USER_ID");
		col.setColumnAlias("SuggestedTo");
		sq.addSelectColumn(col);
		col = Column.getColumn("SUGGESTED_AAAUSER", "FIRST_NAME","SuggestedUser").maximum();
		col.setTableAlias("SUGGESTED_AAAUSER");
		col.setColumnName("FIRST_NAME");
		col.setColumnAlias("SuggestedUser");
		sq.addSelectColumn(col);
			
		baseCol = new String[]{"USER_ID"};
		refCol = new String[]{"USER_ID"};
		// Joins AaaLogin to AaaUser under the alias SUGGESTED_AAAUSER. The columns above and the
		// later joins must use this same alias.
		Join j1 = new Join("AaaLogin", "AaaUser", baseCol, refCol, "AaaLogin","SUGGESTED_AAAUSER",Join.LEFT_JOIN);
		sq.addJoin(j1);
				
		// department joined
		col = Column.getColumn("SUGGESTED_USERDEPT", "USERID","Suggested_UserDept_USERID").maximum();
		col.setTableAlias("SUGGESTED_USERDEPT");
		col.setColumnName("USERID");
		col.setColumnAlias("Suggested_UserDept_USERID");
		sq.addSelectColumn(col);
		col = Column.getColumn("SUGGESTED_USERDEPT", "DEPTID","Suggested_UserDept_DEPTID").maximum();
		col.setTableAlias("SUGGESTED_USERDEPT");
		col.setColumnName("DEPTID");
		col.setColumnAlias("Suggested_UserDept_DEPTID");
		sq.addSelectColumn(col);
				
		baseCol = new String[]{"USER_ID"};
		refCol = new String[]{"USERID"};
		// Goes on from SUGGESTED_AAAUSER to its UserDepartment row, aliased SUGGESTED_USERDEPT. A
		// user with no department leaves nulls and does not drop the row.
		Join j2 = new Join("AaaUser", "UserDepartment", baseCol, refCol, "SUGGESTED_AAAUSER","SUGGESTED_USERDEPT",Join.LEFT_JOIN);
		sq.addJoin(j2);
				
		col = Column.getColumn("SUGGESTED_DEPT", "DEPTID","SuggestedDeptId").maximum();
		col.setTableAlias("SUGGESTED_DEPT");
		col.setColumnName("DEPTID");
		col.setColumnAlias("SuggestedDeptId");
		sq.addSelectColumn(col);
		col = Column.getColumn("SUGGESTED_DEPT", "DEPTNAME","SuggestedDept").maximum();
		col.setTableAlias("SUGGESTED_DEPT");
		col.setColumnName("DEPTNAME");
		col.setColumnAlias("SuggestedDept");
		sq.addSelectColumn(col);
				
		baseCol = new String[]{"DEPTID"};
		refCol = new String[]{"DEPTID"};
		// Ends the chain at DepartmentDefinition, aliased SUGGESTED_DEPT, which supplies the
		// SuggestedDept name shown by the transformer.
		Join j3 = new Join("UserDepartment", "DepartmentDefinition", baseCol, refCol, "SUGGESTED_USERDEPT","SUGGESTED_DEPT",Join.LEFT_JOIN);
		sq.addJoin(j3);
				
		// Adds a site criteria, scoped to the current user's ID, only for restricted-access users.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
		ServiceDeskUtil.getInstance().addSiteCriteria(sq,null,ServiceDeskUtil.getInstance().getUserId());
		}
		
		// Adds a not-equal-null test on the suggested user's ID to the criteria already set, site
		// criteria included. The list then keeps only workstations that have a suggestion.
		if(suggestedUsersOnly) {
			Criteria cri = new Criteria(Column.getColumn("SUGGESTED_AAAUSER","USER_ID"), null, QueryConstants.NOT_EQUAL);			
			sq.setCriteria(sq.getCriteria().and(cri));
		}
		
		// After the framework rewrites the query, each select column is removed. Every column
		// except ISVIRTUAL is added back through addMaxAggregateFunction, so ISVIRTUAL ends up out
		// of the select list.
		sq = RelationalAPI.getInstance().getModifiedQuery(sq);
		List colsList = sq.getSelectColumns();
		Iterator itr = colsList.iterator();			
		while(itr.hasNext()){
		Column column = (Column) itr.next();
		sq.removeSelectColumn(column);
		if("ISVIRTUAL".equals(column.getColumnName())){
		continue;
		}
		Column cc1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(column);	
		sq.addSelectColumn(cc1);
		}
		
		// The query goes through getModifiedQuery a second time after the column rework, and that
		// result is returned.
		SelectQuery qry = RelationalAPI.getInstance().getModifiedQuery(sq);

        RelationalAPI.getInstance().getSelectSQL(qry);
        
		return qry;
	}
	
	/**
	 * The view title is the product name.
	 */
	public String getTitle(ViewContext vc)
	{
		return SDDataManager.getInstance().getProductName();
	}
}
