package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAdminUtil {
	private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());
	

	/**
	 * Returns the account ID of the technician with the given user ID. Throws ServiceDeskException
	 * with ER_NO_DATA_EXISTS when no SDUser is found. Returns null when there is no login or no
	 * account.
	 */
	public Long getAccountID(Long userID) throws Exception {
		// userID: User ID
		Long accountId=null;
		Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0);
		cri = cri.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		SelectQuery sq = ServiceDeskUtil.getInstance().getQueryForSDUserPersonality();
		sq.setCriteria(cri);
		DataObject techDO = DataAccessUtil.getInstance().get(sq);
		
		// The first lookup is limited by the MDH user criteria. This retry fetches the personality
		// by USER_ID alone.
		if (techDO.isEmpty()) {
			Row userRow = new Row("AaaUser");
			userRow.set("USER_ID", userID);
			techDO = ResourcesUtil.getInstance().getForPersonality("SDUser", userRow);
		}
		
		if ( techDO.isEmpty() ) {// technician does not exist
			ServiceDeskException sde = new ServiceDeskException("Technician does not exist."); 
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));			
			throw sde;
		}

		if( techDO.containsTable("AaaLogin") ){
			Long loginID = (Long) techDO.getFirstValue("AaaLogin", "LOGIN_ID");
			Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, 0);
			DataObject acctDO= null;
			acctDO = ResourcesUtil.getInstance().getForPersonality("AccountInfo", acctCrit);
			if(acctDO.containsTable("AaaAccount")){
				accountId = (Long) acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
			}
		}
		return accountId;
	}
	
	private void associateRoles(Long accountID, TechnicianDefForm f)	throws Exception {
		associateRoles(accountID, f,false);
	}
	
	/**
	 * Returns null both when the account has no login and when the query fails. The failure is
	 * only logged.
	 */
	private Long getUserIdForAccount(Long accountId)
	{
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccount"));
			query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
			query.setCriteria(new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, 0));
			DataObject dObject = ResourcesUtil.getInstance().get(query);
			if (!dObject.containsTable("AaaLogin")) {
					return null;
			}
			return (Long)dObject.getFirstRow("AaaLogin").get("USER_ID");
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Error while fetching user ID",ex);
		}
		return null;
	}
 	
	private void associateRoles(Long accountID, TechnicianDefForm f,boolean addDefaultSiteRoles) throws Exception {
		Long sdAdminRole = getRoleId("SDAdmin");
		Long loginTechID   = getUserIdForAccount(accountID);
		String[] assignedRoles = f.getAssignedRoles();
		// A null assigned array leaves roles and sessions untouched.
		if (assignedRoles == null) {
			return;
		}

		String[] availableRoles = f.getAvailableRoles();

		boolean check_to_invalidate_sessions = false;
		// Old roles are read before the delete below, because compareRoles needs them to decide on
		// invalidating sessions.
		Hashtable userRolesOld = getAllRolesForUser(accountID);
		//compare the assigned and old roles in local function and return the status to invalidate any active sessions
		check_to_invalidate_sessions = compareRoles(assignedRoles,userRolesOld);

		// Invalidate sessions if the roles have changed	
		if(check_to_invalidate_sessions)
		{
			invalidateSessions(accountID);	
		}
		// Existing rows are deleted only when the account has roles. The full assigned set is then
		// added, replacing the old set.
		if (!userRolesOld.isEmpty()) {
			Criteria sdCrit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountID,0);
			ResourcesUtil.getInstance().delete(sdCrit);
		}

		DataObject associateRole = ResourcesUtil.getInstance().constructDataObject();
		for (int i = 0; i < assignedRoles.length; i++) {
			if (!assignedRoles[i].equals("") && !"null".equals(assignedRoles[i])) {
				// New rows are built only while a helpdesk is set on the current thread.
				if (MDHThreadLocal.getHelpdesk() != null) {
					Row sdAuthRole = new Row("SDAuthorizedRole");
					sdAuthRole.set("ACCOUNT_ID", accountID);
					// A non-numeric entry makes new Long throw NumberFormatException before any
					// row is added.
					sdAuthRole.set("ROLE_ID", new Long(assignedRoles[i]));
					associateRole.addRow(sdAuthRole);
				}
			}
		}

		/**
		 * Assign the default site roles only when requested.
		 */
		if(addDefaultSiteRoles){
			Long role1 = getRoleId("Resources not in any site");
			Long role2 = getRoleId("ViewRequestsNotInAnySite");
			logger.log(Level.FINE,"associateRoles default roles - \'Resources not in any site\' & \'ViewRequestsNotInAnySite\'.");
			if (MDHThreadLocal.getHelpdesk() != null) {
				Row sdsite = new Row("SDAuthorizedRole");
				sdsite.set("ACCOUNT_ID", accountID);
				sdsite.set("ROLE_ID", role1);
				associateRole.addRow(sdsite);
				
				Row sdsite1 = new Row("SDAuthorizedRole");
				sdsite1.set("ACCOUNT_ID", accountID);
				sdsite1.set("ROLE_ID", role2);
				associateRole.addRow(sdsite1);
			}
		}
		ResourcesUtil.getInstance().add(associateRole);
		
	}

	/**
	 * Compares the old roles with the assigned roles for a user to determine
	 * if the sessions need to be invalidated for that user
	 * @param assignedRoles list of assigned roles as an array
	 * @param userRolesOld (Hashtable)
	 * @return TRUE if the user has roles that are not already assigned to him or
	 * vice versa
	 */
	public boolean compareRoles(String[] assignedRoles, Hashtable userRolesOld) throws Exception
	{
		//checks if session has to be invalidated based on the roles assigned to user
		boolean is_inv_sess = false;

		//get the assigned roles and current roles assigned to user
		ArrayList assigned_roles = new ArrayList(Arrays.asList(assignedRoles));
		ArrayList user_roles = Collections.list(userRolesOld.keys());
		
		// getRoleId returns a Long, so ArrayList.remove(Object) runs here and removes by value,
		// not by index. Stripping the two default site roles keeps them from counting as a change,
		// since associateRoles can add them back on its own.
		user_roles.remove(getRoleId("Resources not in any site"));
		user_roles.remove(getRoleId("ViewRequestsNotInAnySite"));

		//if length is same then compare each element
		if(user_roles.size() == assigned_roles.size())
		{
			for(int r = 0 ; r < user_roles.size(); r++)
			{
				// Old role keys are objects from the ROLE_ID column while the assigned roles are
				// strings, so each key is compared as its string form. For example, old roles {3,
				// 9} plus both default site roles, assigned {"9", "3"}: sizes 2 and 2 match, both
				// are found, and the result is false.
				if(!assigned_roles.contains(String.valueOf(user_roles.get(r))))
				{
					is_inv_sess = true;
					break;
				}
			}
		}
		else  //if length is different no need to compare as definitely some new role is added or removed
		{
			is_inv_sess = true;		
		}

		return is_inv_sess;
	}

	/**
	 * @param accountID
	 * 
	 * This method is used to invalidate current active sessions when the roles of the user changes
	 * @throws Exception
	 */	
	public void invalidateSessions(Long accountID) throws Exception 
	{
		MDHUsers.getInstance().removeAllActiveSessionsForAccount(accountID);
	}

	/**
	 * Same replace-and-invalidate steps as the form variant, but never adds the default site
	 * roles.
	 */
	private void associateRoles(Long accountID, String[] assignedRoles)
			throws Exception {
		// accountID: Account ID, assignedRoles: Roles to be Assigned		
		if (assignedRoles == null) {
			return;
		}
		
		boolean check_to_invalidate_sessions = false;
		Hashtable userRolesOld = getAllRolesForUser(accountID);

		check_to_invalidate_sessions = compareRoles(assignedRoles,userRolesOld);

		// Invalidate sessions if the roles have changed		
		if(check_to_invalidate_sessions)
		{
			invalidateSessions(accountID);	
		}
		if (!userRolesOld.isEmpty()) {
			Criteria sdcrit = new Criteria(Column.getColumn("SDAuthorizedRole",
					"ACCOUNT_ID"), accountID, 0);
			ResourcesUtil.getInstance().delete(sdcrit);
		}
		
		ArrayList roleIDsToBefiltered = new ArrayList();
		DataObject associateRole = ResourcesUtil.getInstance().constructDataObject();
		for (int i = 0; i < assignedRoles.length; i++) {
			if (!assignedRoles[i].equals("") && !assignedRoles[i].equals("null")) {
				if (MDHThreadLocal.getHelpdesk() != null) {
					Row sdAuthRole = new Row("SDAuthorizedRole");
					sdAuthRole.set("ACCOUNT_ID", accountID);
					sdAuthRole.set("ROLE_ID", new Long(assignedRoles[i]));
					associateRole.addRow(sdAuthRole);
				}
			}
		}
		ResourcesUtil.getInstance().add(associateRole);
	}

	/**
	 * Maps ROLE_ID to role NAME for the account. The map is empty when the account has no roles.
	 */
	private Hashtable getAllRolesForUser(Long acctID) throws Exception {
		logger.entering("AssociateRoleAction", "getAllRolesForUser", acctID);
		Hashtable roles = new Hashtable();

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
		Join join = new Join("AaaRole", "SDAuthorizedRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1);

		sq.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), acctID, 0);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));

		DataObject userRoles = DataAccessUtil.getInstance().get(sq);

		Iterator it = userRoles.getRows("AaaRole");
		Row row = null;
		while (it.hasNext()) {
			row = (Row) it.next();
			roles.put(row.get("ROLE_ID"), row.get("NAME"));
		}

		logger.exiting("AssociateRoleAction", "getAllRolesForUser", roles);
		return roles;
	}

	public Long getRoleId(String roleName) throws Exception {
		Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"),roleName, 0);
		Long roleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
		return roleID;
	}

	public String getRoleName(String roleId) throws Exception{
		Criteria roleCrit= new Criteria(Column.getColumn("AaaRole","ROLE_ID"),roleId,0);
		String roleName =(String) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit,"NAME");
		return roleName;
	}
	
	/**
	 * Adds an SDUserProfile row to dobj only when the department has a site and the site has a
	 * time zone. Nothing is written to the database here; the caller persists dobj.
	 */
	public void setSiteTimeZoneToUser(Long deptID, Object userID, DataObject dobj)throws Exception {
		Long siteID = null;
		siteID = (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptID, 0), "SITEID");

		if (siteID != null && !("null").equals(siteID)){
			Long timeZone = null;
			timeZone = (Long) DBUtilities.getInstance().getResultObject("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteID, 0), "TIMEZONEID");
			if (timeZone != null) {
				Row sdUserProfile = new Row("SDUserProfile");
				sdUserProfile.set("USERID", userID);
				sdUserProfile.set("TIMEZONEID", timeZone);
				dobj.addRow(sdUserProfile);
			}
		}
	}
	
	/**
	 * vec holds site IDs, with the string "null" standing for rows whose SITEID is null. techId
	 * holds technician user IDs. An empty vec does nothing.
	 */
	public void clearTechAssociation(Vector vec, Vector techId) throws Exception {

		if (vec.size() != 0) {
			
			/*
			  1.Clear the technician association in Rule_SelectQuery,RuleDefinition.
			  2.Clear the technician association in Queue_Technician, QueueDefinition.
			  3.Clear the technician association in EscalateToN,SLAEscalation,SLADefinition.
			 */
			/*-------------------------Rule_SelectQuery,RuleDefinition-------------------------*/

			logger.log(Level.FINE,"input for clearTechAssociation" + vec +"---"+techId);
			Boolean defaultSite = false;
			//To check whether DefaultSite is involved.
			if (vec.contains("null")) { //NO I18N
				defaultSite=true;
				// This removes "null" from the caller's vector, so the caller sees vec without it
				// afterwards.
				vec.remove("null"); //NO I18N
			}

			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("RuleDefinition"));
			String[] baseTableColumns1 = {"RULEID"};
			String[] referencedTableColumns1 = {"RULEID"};
			Join join1 = new Join("RuleDefinition", "Rule_SelectQuery", baseTableColumns1, referencedTableColumns1, 1);
			sqImpl.addJoin(join1);

			String[] baseTableColumns2 = {"RULEID"};
			String[] referencedTableColumns2 = {"RULEID"};
			Join join2 = new Join("RuleDefinition", "Rule_ActionsMap", baseTableColumns2, referencedTableColumns2, 1);
			sqImpl.addJoin(join2);
	
			Criteria c10 = null;

			if (vec.size() != 0) {
				c10 = new Criteria(Column.getColumn("RuleDefinition", "SITEID"), vec.toArray(), 8);
			}

			if (defaultSite) {
				if (c10 != null) {
					c10 = c10.or(new Criteria(Column.getColumn("RuleDefinition", "SITEID"), null, 0));
				} else {
					c10 = new Criteria(Column.getColumn("RuleDefinition","SITEID"), null, 0);
				}
			}

			sqImpl.setCriteria(c10);
					
			sqImpl.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
			sqImpl.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));

				// Rules are narrowed by the RelationalCriteria subquery only when exactly one
				// technician is given. With several, every rule in the selected sites has its
				// query rewritten.
				if(techId.size()==1){
					SelectQueryImpl subquery1 = new SelectQueryImpl(Table.getTable("RelationalCriteria"));
					Criteria subquerycrit = new Criteria(Column.getColumn("RelationalCriteria", "COLUMNNAME"), ("REQUESTERID"), 0);
				subquerycrit = subquerycrit.and(new Criteria(Column.getColumn("RelationalCriteria", "VALUE"), "!%%!"+techId.firstElement(), 12));
		
				subquery1.setCriteria(subquerycrit);
				subquery1.addSelectColumn(Column.getColumn("RelationalCriteria", "QUERYID"));
				Column dc1 = new DerivedColumn("QUERYID", subquery1);
		
				Criteria sqImplcriteria = c10;
				// c10 is never null here. vec was non-empty on entry, so either some site IDs
				// remain or "null" was removed and the SITEID-null criteria was set.
				sqImplcriteria = sqImplcriteria.and( Column.getColumn("Rule_SelectQuery", "QUERYID"), dc1 ,8);
				sqImpl.setCriteria(sqImplcriteria);
			}
			
			DataObject dob = DataAccessUtil.getInstance().get(sqImpl);
			
			if (dob.containsTable("Rule_SelectQuery")) {
				Iterator itr = dob.getRows("Rule_SelectQuery");	
				while (itr.hasNext()) {
					Row rule_SQL = (Row) itr.next();
					// Each matching rule gets a copy of its select query, with the technicians
					// taken out by processSelectQueryCriteria. The copy is saved as a new query,
					// and the rule is pointed at the new QUERYID.
					SelectQueryImpl sqi = (SelectQueryImpl) QueryUtil.getSelectQuery((Long) rule_SQL.get("QUERYID"));
					sqi.setCriteria(this.processSelectQueryCriteria(sqi.getCriteria(),techId));
					
					DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
					Row tempRow = QueryUtil.addSelectQueryIntoDO(sqi, tempDO);
					ResourcesUtil.getInstance().add(tempDO);
					Long queryID = (Long) tempRow.get("QUERYID");
					rule_SQL.set("QUERYID", queryID);
					dob.updateRow(rule_SQL);
					
				}
			}
			
			// The rule rows are updated in one call after every new query has been added.
			ResourcesUtil.getInstance().update(dob);
			
			/*------------------------Queue_Technician,QueueDefinition-------------------------*/
			SelectQueryImpl queueDefSql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
			queueDefSql.addSelectColumn(Column.getColumn("QueueDefinition","QUEUEID"));
			
			Criteria c11 = null;
			
			if (vec.size() != 0) {
				c11 = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), vec.toArray(), 8);
			}

			if (defaultSite) {
				if (c11 != null) {
					c11 = c11.or(new Criteria(Column.getColumn("QueueDefinition","SITEID"), null, 0));
				} else {
					c11 = new Criteria(Column.getColumn("QueueDefinition","SITEID"), null, 0);
				}
			}

			queueDefSql.setCriteria(c11);
			ArrayList<Long> queueIds = new ArrayList<Long>();
			
			//Fetching all the queueIds, that are present inclusive SITEIDs
			DataObject queueDefDO = DataAccessUtil.getInstance().get(queueDefSql);
			Iterator<Row> queueDefItr = queueDefDO.getRows("QueueDefinition");
			while(queueDefItr.hasNext())
			{
				Row queueDefRow = queueDefItr.next();
				queueIds.add((Long)queueDefRow.get("QUEUEID"));
				
			}
			//Removing the technicians' associations with the above queueIds
			if(queueIds.size() > 0)
			{
				// With no technicians, no queue rows are deleted.
				if(techId.size() > 0)
				{
					// Queue_Technician stores PortalUsers IDs, so the technician user IDs are
					// mapped through PortalUsers. EscalateToN below is matched on the user IDs
					// directly.
					SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
					subQuery.addSelectColumn(Column.getColumn("PortalUsers","ID"));
					subQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), techId.toArray(), 8));
					DerivedColumn dColumnObj = new DerivedColumn("ID",subQuery);
					
					// queueDefSql selects only QUEUEID, which lets it be reused as this subquery.
					// Adding select columns to it would break the IN match. The queueIds list is
					// only used to test for emptiness.
					Column queueIdsColumn = new DerivedColumn("QUEUEID",queueDefSql);
					//Deleting technicians from the QueueTechnician table
					Criteria delGrTechCri=new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueIdsColumn, 8);				
					delGrTechCri = delGrTechCri.and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), dColumnObj,8));
					ResourcesUtil.getInstance().delete(delGrTechCri);	
					
					//Deleting technicians from the EscalationToN table, which is queue related
					SelectQueryImpl queueEscSql = new SelectQueryImpl(Table.getTable("QueueEscalation"));
					queueEscSql.addSelectColumn(Column.getColumn("QueueEscalation", "ESCALATETOID"));
					queueEscSql.setCriteria(new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), queueIdsColumn , 8));
					Column queueEscColumn = new DerivedColumn("ESCALATETOID",queueEscSql);
					
					Criteria delGrEscCri=new Criteria(Column.getColumn("EscalateToN", "USERID"), techId.toArray(), 8);				
					delGrEscCri = delGrEscCri.and(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), queueEscColumn, 8));
					ResourcesUtil.getInstance().delete(delGrEscCri);	
				}				
			}
			
			
			/*--------------------------SLAEscalation,SLADefinition------------------------*/
			SelectQueryImpl sqImpl2 = new SelectQueryImpl(Table.getTable("SLADefinition"));
			
			Join join11 = new Join("SLADefinition", "SLAEscalation", new String[]{"SLAID"}, new String[]{"SLAID"}, 1);
			sqImpl2.addJoin(join11);

			Join join8 = new Join("SLAEscalation", "EscalateToMediator", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, 1);
			sqImpl2.addJoin(join8);

			Join join9 = new Join("EscalateToMediator", "EscalateToN", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, 1);
			sqImpl2.addJoin(join9);

			Join join10 = new Join("EscalateToN", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1);

			sqImpl2.addJoin(join10);
				
			
			Criteria c12 = null;
			
			if (vec.size() != 0) {
				c12 = new Criteria(Column.getColumn("SLADefinition", "SITEID"), vec.toArray(), 8);
			}

			if (defaultSite) {
				if (c12 != null) {
					c12 = c12.or(new Criteria(Column.getColumn("SLADefinition","SITEID"), null, 0));
				} else {
					c12 = new Criteria(Column.getColumn("SLADefinition","SITEID"), null, 0);
				}
			}
			sqImpl2.setCriteria(c12);
						
			sqImpl2.addSelectColumn(Column.getColumn("SLADefinition", "*"));
			sqImpl2.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
			sqImpl2.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
			sqImpl2.addSelectColumn(Column.getColumn("EscalateToN", "*"));
			sqImpl2.addSelectColumn(Column.getColumn("AaaUser", "*"));
			   
			DataObject dob2 = DataAccessUtil.getInstance().get(sqImpl2);
			HashSet hashset = new HashSet();
			if (dob2.containsTable("EscalateToN")) {
				Iterator itr2 = dob2.getRows("EscalateToN");
				while (itr2.hasNext()) {
					Row sla_esc = (Row) itr2.next();
					Object techId1=sla_esc.get("USERID");
					logger.log(Level.FINE,"SLADefinition techId1---->"+techId1);
					// contains relies on equals, so the elements of techId must be of the same
					// type as the USERID values.
					if(techId1 !=null && techId.contains(techId1)) {
						hashset.add(sla_esc.get("ESCALATETOID"));
					}
				}
					
				if (hashset !=null ) {
					// Both the escalation ID and the user are matched, so other users in the same
					// escalation keep their rows.
					Criteria c1 = new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"), hashset.toArray(), 8);
					c1 = c1.and(new Criteria(Column.getColumn("EscalateToN","USERID"),techId.toArray(),8 ));
					ResourcesUtil.getInstance().delete(c1);
				}
			}

		}	
	}

}
