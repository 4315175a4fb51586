/*
 * Authorizes, scopes and runs API operations on backup approver configurations, each of which
 * pairs a user with a backup user and has a from time. isAuthorized checks add, update, delete and
 * the _cancel operation against the caller's permission, the caller's access to both users, the
 * record's cancelled flag and its from time. For callers with both the org admin and SDAdmin
 * roles, on add or update it also saves the helpdesk id as a request transient value and clears
 * the thread-local helpdesk context. List queries go through applyScopeInQuery, which narrows rows
 * by site or department according to the caller's role, the filter view in the request and the
 * Backup_User_Listing setting. handleOperation serves check_availability and _cancel, which
 * authorizes against the stored record and then issues a nested UPDATE.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupApproverHandler extends DefaultEntityHandler
{
	/**
	 * Singleton utilities fetched once in the static block below and shared by every instance of
	 * this handler.
	 */
	private static ServiceDeskUtil sdUtil;
	private static BackupApproverUtil bkAppUtil;

	static
	{
		try
		{
			sdUtil = ServiceDeskUtil.getInstance();
			bkAppUtil = BackupApproverUtil.getInstance();
		}
		catch (Exception ex)
		{
			// Only the exception message is logged; any field whose getInstance call did not
			// complete keeps its default null value.
			LOGGER.log(Level.SEVERE, "Error while getting instance of utils: {0}",ex.getMessage());
		}
	}

	public BackupApproverHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * Runs the base check first, then the backup-approver rules, returning false on the first rule
	 * that fails; a delete of a record that has already started throws SDPAPIException 4001
	 * instead of returning false. As a side effect it may change thread-local helpdesk state for
	 * combined admins.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		// The base handler decides general role access, and none of the rules below run if it
		// denies.
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (!isAuthorized)
		{
			return false;
		}
		// Kept so the access checks below can compare the caller with the record's user and backup
		// user ids.
		Long loggedInUserId = apiRequest.userId;
		if (!bkAppUtil.hasBackupApprovalPermission())
		{
			return false;
		}

		Long configId = apiRequest.entityId;
		EntityOperation operation = apiRequest.operation;
		String operationName = apiRequest.convenienceOperationName;
		// Per-record user checks run only when a specific record is addressed and the caller lacks
		// the combined org admin and SDAdmin roles; those admins skip them entirely.
		if(configId!=null && !bkAppUtil.hasOrgAdminAndSDAdminRoles())
		{
			//Check for cancel convenience operation.
			if(EntityOperation.UPDATE == operation || (operationName!=null && "_cancel".equals(operationName)))
			{	
				//In case of update operation check if this current user can only update the config, 
				//by user and backup_user.
					
				//Check for oldBean.
				eob = apiRequest.authInfo.oldBean;
			}

			// For update and _cancel the ids come from the stored old bean set just above, so the
			// check covers the users already saved; for the other operations they come from eob. A
			// user or backup_user object without an id makes getLong throw.
			Long userId = ((JSONObject) eob.get("user")).getLong("id");
			Long backupUserId = ((JSONObject) eob.get("backup_user")).getLong("id");
			// Callers always have access to themselves, so only other users are passed to
			// canAccessUser along with the field name. Example: caller 5 on a record with user 5
			// and backup_user 9 needs only the backup_user lookup for id 9 to pass.
			boolean isUserAccessible = !Objects.equals(loggedInUserId, userId) ? bkAppUtil.canAccessUser(loggedInUserId, "user", userId) : true;
			if(!isUserAccessible)
			{
				LOGGER.log(Level.WARNING, "No permission to access the user of id: {0}",userId);
				return false;
			}
			boolean isBackupUserAccessible = !Objects.equals(loggedInUserId, backupUserId) ? bkAppUtil.canAccessUser(loggedInUserId, "backup_user", backupUserId) : true;
			if(!isBackupUserAccessible)
			{
				LOGGER.log(Level.WARNING, "No permission to access the backup_user of id: {0}",backupUserId);
				return false;
			}
		}
	
		//Already cancelled backup approver config records cannot be updated again
		EntityBeanObject oldBean = info.oldBean;
		// info.oldBean is the stored record; in the cancel flow it is the bean loaded in
		// handleOperation. A stored record already flagged is_cancelled blocks any operation whose
		// auth info carries it.
		if (oldBean != null && oldBean.has("is_cancelled")
				&& Boolean.TRUE.equals(oldBean.getBoolean("is_cancelled")))
		{
			LOGGER.log(Level.WARNING,"Already cancelled backup approver config records cannot be updated again");
			return false;
		}
		
		//Already cancelled backup approver config records cannot be added / updated again.
		if (EntityOperation.ADD == operation && eob != null
				&& eob.has("is_cancelled")
				&& Boolean.TRUE.equals(eob.getBoolean("is_cancelled")))
		{
			LOGGER.log(Level.WARNING,"Already cancelled backup approver config records cannot be added / updated again");
			return false;
		}

		//Backup Approver Config which is already active or expired cannot be deleted.
		if (EntityOperation.DELETE == operation)
		{
			// Delete is allowed only before the config starts. With from at 1000 and now at 1500,
			// fromTime <= currentTime holds and the call fails with 4001 on id; a from of 2000
			// lets it through. Throwing reports a field error to the caller instead of a plain
			// denial.
			Long fromTime = eob.getDateTimeValue("from");
			Long currentTime = System.currentTimeMillis();
			if (fromTime <= currentTime)
			{
				throw new SDPAPIException(4001, "id");
			}
		}
		/**
		 * For Org_Admin with SDAdmin role on add / update, remember the current
		 * helpdesk and clear the helpdesk context.
		 */
		if ( (EntityOperation.ADD == operation || EntityOperation.UPDATE == operation) && bkAppUtil.hasOrgAdminAndSDAdminRoles()
				&& apiRequest.getTransientValue("current_helpdesk_id") == null)
		{
			// The id is saved as a transient value before the thread-local is cleared, so later
			// steps such as the transMap in the cancel flow can still read it. The null check on
			// the transient value stops a second authorization pass from overwriting it with the
			// already cleared null.
			Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
			apiRequest.setTransientValue("current_helpdesk_id", currentHelpdeskID);
			// Clearing the helpdesk and user ids and turning on skip-validation lets these admins
			// act across helpdesks for the rest of this thread's work.
			MDHThreadLocal.setHelpdeskId(null);
			MDHThreadLocal.setUserId(null);
			MDHThreadLocal.setUserSkipValidation(true);
		}

		return true;
	}

	private boolean allowedToViewBackupApprovalConfig(Long entityId, Long userId)throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("BackupApproverDetails"));
		sql.setCriteria(new Criteria(Column.getColumn("BackupApproverDetails", "BACKUP_CONFIG_ID"), entityId, QueryConstants.EQUAL));
		this.applyScopeInQuery(sql, userId);

		sql.addSelectColumn(Column.getColumn("BackupApproverDetails","BACKUP_CONFIG_ID"));
		DataObject dob = DataAccessUtil.getInstance().get(sql);

		return !dob.isEmpty();
	}

	/**
	 * Scoping depends only on the caller id from the request; the filter view is read separately
	 * from APIContext inside applyScopeInQuery.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		Long userId = apiRequest.userId;
		this.applyScopeInQuery(query, userId);
	}

	/**
	 * Adds the joins and criteria that restrict rows for the caller, then ANDs them onto any
	 * criteria the query already has. System users in API mode and callers with the combined org
	 * admin and SDAdmin roles get no restriction at all.
	 */
	private void applyScopeInQuery(SelectQuery query, Long loggedInUserId) throws Exception
	{
		if(sdUtil.isSystemUserInAPI() || bkAppUtil.hasOrgAdminAndSDAdminRoles())
		{
			//do nothing
		}
		else
		{
			Criteria restrictionCriteria = null;
			// The view comes from the raw request body in APIContext, namely
			// list_info.filter_by.name; if list_info or filter_by is absent the view stays
			// fetchAllRecords.
			JSONObject listInfo = APIContext.getAPIRequest().inputData.getInputJSON().optJSONObject("list_info");
			String filterViewType = "fetchAllRecords";
			if(listInfo!=null && listInfo.has("filter_by"))
			{
				//filterViewType. 3 possible cases -- 1. fetchAllRecords, 2. fetchMyRecords, 3. fetchMyBackupRecords.
				String filterBy = APIContext.getAPIRequest().inputData.getInputJSON().getJSONObject("list_info").getJSONObject("filter_by").getString("name");
				// Example: myexpired_backup_approvers maps to fetchMyRecords,
				// backup_approver_assignments maps to fetchMyBackupRecords, and any other name
				// leaves fetchAllRecords.
				if (filterBy.equals("myactive_backup_approvers") || filterBy.equals("myexpired_backup_approvers") || filterBy.equals("mycanceled_backup_approvers"))
				{
					filterViewType = "fetchMyRecords";
				}
				else if (filterBy.equals("backup_approver_assignments"))
				{
					filterViewType = "fetchMyBackupRecords";
				}
			}

			String requesterBackupConfig = null;
			// Only requesters read the listing setting; for everyone else it stays null, so the
			// requester Site and Department branches below never match them.
			if(ServiceDeskUtil.getInstance().isLoggedInUserRequester())
			{
				//Get the Approval Config for show to Backup Approvers in Selection page.
				requesterBackupConfig = ApprovalConfigUtil.getInstance().getApprovalConfigValue(
						"Backup_User_Listing", "Backup_Approval_Config");
			}
			// These are inner joins, so for non-admins a record whose user or backup approver has
			// no SDUser row is dropped even when no criteria end up applied.
			Join userAAAUser = new Join("BackupApproverDetails", "SDUser",
					new String[]
					{
							"USER_ID"
					}, new String[]
					{
							"USERID"
					}, "BackupApproverDetails", "SDUSER_user", Join.INNER_JOIN);

			Join backupUserAAAUser = new Join("BackupApproverDetails", "SDUser",
					new String[]
					{
							"BACKUP_APPROVERID"
					}, new String[]
					{
							"USERID"
					}, "BackupApproverDetails", "SDUSER_backup_approver", Join.INNER_JOIN);

			Criteria userCri = null;
			Criteria backupUserCri = null;
			query.addJoin(userAAAUser);
			query.addJoin(backupUserAAAUser);
			// Site scoping applies to restricted-site technicians who are neither SDCo-ordinator
			// nor SDAdmin, and to requesters whose listing setting is Site. Because && binds
			// tighter than ||, the first five checks form one group and the requester test is the
			// alternative.
			if(sdUtil.isSiteEnabled() && sdUtil.isRestrictedAccess() && ServiceDeskUtil.getInstance().isTechnician() // Restricted To Site Check(->Normal Technician)
					&& !sdUtil.isUserContainsRole("SDCo-ordinator") && !sdUtil.isUserContainsRole("SDAdmin")
				|| (ServiceDeskUtil.getInstance().isLoggedInUserRequester() && "Site".equalsIgnoreCase(requesterBackupConfig)) )
			{
				// Department joins are left joins chained from each SDUser alias, so a user
				// without a department still reaches the criteria, where the OR with the
				// technician mapping can still admit them.
				Join userDept = new Join("SDUser", "UserDepartment", new String[]
						{
								"USERID"
						}, new String[]
						{
								"USERID"
						}, "SDUSER_user", "USERDEPARTMENT_user", Join.LEFT_JOIN);

				// One array serves both sides of these joins because the column is named DEPTID in
				// both tables.
				String[] userDeptId = new String[]
						{
								"DEPTID"
						};
				Join userDepDef = new Join("UserDepartment", "DepartmentDefinition", userDeptId, userDeptId, "USERDEPARTMENT_user",
						"DEPARTMENTDEFINITION_user", Join.LEFT_JOIN);

				Join backupUserDept = new Join("SDUser", "UserDepartment", new String[]
						{
								"USERID"
						}, new String[]
						{
								"USERID"
						}, "SDUSER_backup_approver", "USERDEPARTMENT_backup_approver", Join.LEFT_JOIN);

				Join backupUserDepDef = new Join("UserDepartment", "DepartmentDefinition", userDeptId, userDeptId, "USERDEPARTMENT_backup_approver",
						"DEPARTMENTDEFINITION_backup_approver", Join.LEFT_JOIN);

				//Criteria for technicians.
				Criteria userTechsCri = null;
				Criteria backupUserTechsCri = null;
				
				/**
				 * Site Specific Criteria for both Technician and Requester
				 *  1.UserDepartmentSiteCriteria 2.LTSiteCriteria
				 */
				Criteria userDeptSiteCri = null;
				Criteria backupUserDeptSiteCri = null;
				// A requester is scoped to the site of their own department: each side must have a
				// department on that site or match the technician site mapping for it.
				if(ServiceDeskUtil.getInstance().isLoggedInUserRequester())
				{
					//APIContext.getLoggedInUserId()->portal userId, deptID->depid of portal user
					Long deptID = ServiceDeskUtil.getInstance().getUserDeptID(APIContext.getLoggedInUserId());
					//Site Id of Portal Department
					Long siteIdOfDept = deptID!=null?ServiceDeskUtil.getInstance().getSiteOfDepartment(deptID):null;
					//Site criteria for user and backup user department.
					userDeptSiteCri = new Criteria(Column.getColumn("DEPARTMENTDEFINITION_user", "SITEID"), siteIdOfDept, QueryConstants.EQUAL);
					backupUserDeptSiteCri = new Criteria(Column.getColumn("DEPARTMENTDEFINITION_backup_approver", "SITEID"), siteIdOfDept, QueryConstants.EQUAL);
					
					//Get LT site Criteria for Requester site.
					userTechsCri = TechSiteMappingUtil.getInstance().getTechRestrictedCriteria(siteIdOfDept, "BackupApproverDetails", "USER_ID");
					backupUserTechsCri = TechSiteMappingUtil.getInstance().getTechRestrictedCriteria(siteIdOfDept, "BackupApproverDetails", "BACKUP_APPROVERID");
				}
				else
				{	
					//Site criteria for user and backup user department of technician.
					userDeptSiteCri = UserAPIUtil.getInstance().getSiteRestrictedAccessCriteriaForNonTechnicianEntity("DEPARTMENTDEFINITION_user","SITEID");
					// Technicians instead get the site criteria for the sites they may access and
					// the logical technician mapping for their own id.
					backupUserDeptSiteCri = UserAPIUtil.getInstance().getSiteRestrictedAccessCriteriaForNonTechnicianEntity("DEPARTMENTDEFINITION_backup_approver", "SITEID");
					
					//Get LT site Criteria for the logged in Technician.
					userTechsCri = TechSiteMappingUtil.getInstance().getLogicalTechForLoggedInTech(APIContext.getLoggedInUserId(), "BackupApproverDetails", "USER_ID", true);
					backupUserTechsCri = TechSiteMappingUtil.getInstance().getLogicalTechForLoggedInTech(APIContext.getLoggedInUserId(), "BackupApproverDetails", "BACKUP_APPROVERID", true);
				}

				//Range of Views according to the filterViewType selected by the user in the list_info.
				switch (filterViewType)
				{
					// Because the two ORs are later ANDed, a row is kept only when both the user
					// and the backup user each pass either the department site test or the
					// technician mapping.
					case "fetchAllRecords" :
						//All backup records. Both user and backup user site criteria.
						query.addJoin(userDept);
						query.addJoin(userDepDef);
						query.addJoin(backupUserDept);
						query.addJoin(backupUserDepDef);
						userCri = userDeptSiteCri.or(userTechsCri);
						backupUserCri = backupUserDeptSiteCri.or(backupUserTechsCri);

						break;
					// userCri stays null here, so only the backup user side reaches the combining
					// step below.
					case "fetchMyRecords" :
						//Records of the user's own backup approvers. Only backup user site criteria.
						query.addJoin(backupUserDept);
						query.addJoin(backupUserDepDef);
						backupUserCri = backupUserDeptSiteCri.or(backupUserTechsCri);
						break;
					// backupUserCri stays null here, so only the user side's site test is applied.
					case "fetchMyBackupRecords" :
						//Backup approver assignments. Only user site criteria.
						query.addJoin(userDept);
						query.addJoin(userDepDef);
						userCri = userDeptSiteCri.or(userTechsCri);
						break;
				}
			}
			else if(ServiceDeskUtil.getInstance().isLoggedInUserRequester() && "Department".equalsIgnoreCase(requesterBackupConfig))
			{
				// Department mode compares DEPTID with the department of the caller id passed in,
				// not the id held in APIContext.
				Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedInUserId);
				Criteria deptCrit = new Criteria(Column.getColumn("department_DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL);
				//Range of Views according to the filterViewType selected by the user in the list_info.
				switch (filterViewType)
				{
					// For the fetchAllRecords view both the user and the backup user are limited to
					// the requester's department.
					case "fetchMyRecords" :
						//Backup records where the logged in user is the user. Only backup user dept criteria.
						userCri = new Criteria(Column.getColumn("BackupApproverDetails", "USER_ID"), loggedInUserId, QueryConstants.EQUAL);
						// Together with the user id criterion above, this keeps the caller's own
						// configs whose backup user is in the caller's department.
						Join backupUserDept = new Join("PortalUsers", "UserDepartment", new String[]
								{
										"USERID"
								}, new String[]
								{
										"USERID"
								}, "SDUSER_backup_approver", "USERDEPARTMENT_backup_approver", Join.LEFT_JOIN);
						query.addJoin(backupUserDept);

						String[] userDeptId = new String[]
								{
										"DEPTID"
								};
						Join backupUserDepDef = new Join("UserDepartment", "DepartmentDefinition", userDeptId, userDeptId, "USERDEPARTMENT_backup_approver",
								"DEPARTMENTDEFINITION_backup_approver", Join.LEFT_JOIN);
						query.addJoin(backupUserDepDef);
						backupUserCri = new Criteria(Column.getColumn("DEPARTMENTDEFINITION_backup_approver", "DEPTID"), deptId, QueryConstants.EQUAL);
						break;
					// Mirror of the previous case: the caller must be the backup approver, and the
					// config's user must be in the caller's department.
					case "fetchMyBackupRecords" :
						userDeptId = new String[]
								{
										"DEPTID"
								};

						Join userDept = new Join("PortalUsers", "UserDepartment", new String[]
								{
										"USERID"
								}, new String[]
								{
										"USERID"
								}, "SDUSER_user", "USERDEPARTMENT_user", Join.LEFT_JOIN);

						query.addJoin(userDept);

						Join userDepDef = new Join("UserDepartment", "DepartmentDefinition", userDeptId, userDeptId, "USERDEPARTMENT_user",
								"DEPARTMENTDEFINITION_user", Join.LEFT_JOIN);
						query.addJoin(userDepDef);

						//Backup records where the logged in user is the backup approver. Only user dept criteria.
						userCri = new Criteria(Column.getColumn("DEPARTMENTDEFINITION_user", "DEPTID"), deptId, QueryConstants.EQUAL);
						backupUserCri = new Criteria(Column.getColumn("BackupApproverDetails", "BACKUP_APPROVERID"), loggedInUserId, QueryConstants.EQUAL);
						break;
					// Both sides are joined and both must be in the requester's department.
					// Example: with deptId 7, a config whose user is in 7 and whose backup user is
					// in 8 is excluded.
					case "fetchAllRecords" :
						//All backup records. Both user and backup user dept criteria.
						userDeptId = new String[]
								{
										"DEPTID"
								};
						userDept = new Join("PortalUsers", "UserDepartment", new String[]
								{
										"USERID"
								}, new String[]
								{
										"USERID"
								}, "SDUSER_user", "USERDEPARTMENT_user", Join.LEFT_JOIN);
						query.addJoin(userDept);
						userDepDef = new Join("UserDepartment", "DepartmentDefinition", userDeptId, userDeptId, "USERDEPARTMENT_user",
								"DEPARTMENTDEFINITION_user", Join.LEFT_JOIN);
						query.addJoin(userDepDef);
						backupUserDept = new Join("PortalUsers", "UserDepartment", new String[]
								{
										"USERID"
								}, new String[]
								{
										"USERID"
								}, "SDUSER_backup_approver", "USERDEPARTMENT_backup_approver", Join.LEFT_JOIN);
						query.addJoin(backupUserDept);
						backupUserDepDef = new Join("UserDepartment", "DepartmentDefinition", userDeptId, userDeptId, "USERDEPARTMENT_backup_approver",
								"DEPARTMENTDEFINITION_backup_approver", Join.LEFT_JOIN);
						query.addJoin(backupUserDepDef);
						userCri = new Criteria(Column.getColumn("DEPARTMENTDEFINITION_user", "DEPTID"), deptId, QueryConstants.EQUAL);
						backupUserCri = new Criteria(Column.getColumn("DEPARTMENTDEFINITION_backup_approver", "DEPTID"), deptId, QueryConstants.EQUAL);
						break;
				}
			}


			//Restriction criteria according to the filterViewType selected by the user in the list_info.
			if (userCri != null && backupUserCri != null)
			{
				// When both sides exist, a row must satisfy both.
				restrictionCriteria = userCri.and(backupUserCri);
			}
			else
			{
				// Otherwise whichever side exists is used; if neither exists, for example for a
				// technician outside restricted-site mode, no criteria are added and only the
				// joins remain.
				restrictionCriteria = userCri != null ? userCri : (backupUserCri != null ? backupUserCri : null);
			}
			 
			//Apply Approval Roles scoping and Site criteria.
			//Get the current existing criteria and add them.
			Criteria baseCrit = query.getCriteria();
			// Criteria already on the query, such as framework filters, are kept by ANDing rather
			// than replaced.
			if(restrictionCriteria!=null)
			{
				if (baseCrit != null)
				{
					query.setCriteria(baseCrit.and(restrictionCriteria));
				}
				else
				{
					query.setCriteria(restrictionCriteria);
				}
			}
		}
	}

	/**
	 * For requesters this keeps users in a department on the requester's site that is not deleted,
	 * or users matched by the technician mapping for that site. For technicians it is the
	 * site-restricted criteria ORed with the logical technician mapping for userId.
	 */
	private Criteria getSiteCriteriaForUser(Long userId) throws Exception
	{
		Criteria restrictionCriteria = null;
		if (ServiceDeskUtil.getInstance().isLoggedInUserRequester())
		{
			Long deptID = ServiceDeskUtil.getInstance().getUserDeptID(userId);
			Long siteIdOfDept = deptID != null ? ServiceDeskUtil.getInstance().getSiteOfDepartment(deptID) : null;
			restrictionCriteria = new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), siteIdOfDept, QueryConstants.EQUAL);
			// ISDELETED may be false or null, so both count as not deleted. The site and deleted
			// tests are ANDed before the technician mapping is ORed, giving (site AND not deleted)
			// OR mapped.
			Criteria delCri = new Criteria(Column.getColumn("department_DepartmentDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
			delCri = delCri.or(new Criteria(Column.getColumn("department_DepartmentDefinition", "ISDELETED"), null, QueryConstants.EQUAL));
			restrictionCriteria = restrictionCriteria.and(delCri);

			restrictionCriteria = restrictionCriteria.or(
					TechSiteMappingUtil.getInstance().getTechRestrictedCriteria(siteIdOfDept, "SDUser", "USERID"));
		}
		else
		{
			restrictionCriteria = UserAPIUtil.getInstance().getSiteRestrictedAccessCriteriaForNonTechnicianEntity("department_DepartmentDefinition","SITEID");
			//Get LT site Criteria for the logged in Technician.
			restrictionCriteria = restrictionCriteria.or(TechSiteMappingUtil.getInstance().getLogicalTechForLoggedInTech(userId, "SDUser", "USERID", true));
		}
		return restrictionCriteria;
	}

	/**
	 * Narrows the users offered for the user and backup_user reference fields. Callers with the
	 * combined org admin and SDAdmin roles get baseCrit back unchanged unless site restriction is
	 * on and they hold SDSiteAdmin.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		if(!bkAppUtil.hasOrgAdminAndSDAdminRoles() || 
				(sdUtil.isSiteEnabled() && sdUtil.isRestrictedAccess() 
			     && sdUtil.isUserContainsRole("SDSiteAdmin")))//Site Admin role also be handle so check for SDSiteAdmin also(Site Based Changes)
		{	
			Long loggedInUserId = apiRequest.userId;
			// Non-admins choosing the user field are limited to themselves. Requesters choosing
			// backup_user are limited to their department, or to their site when the listing
			// setting is Site. Any other case adds no user criteria before the helpdesk step.
			Criteria userCriteria = null;
			// For site admins who also hold SDCo-ordinator or the combined admin roles, baseCrit
			// is replaced with active-user criteria, discarding what it held; for a single record
			// the id from referEntJSON is matched as well.
			if(bkAppUtil.hasAdminRole())
			{
				/*Case: Site admin is enabled(GlobalAccess-role will be false) - Users active in any site in the environment should be 
				 displayed both for approver and backup approver.(this context also handle for Restrict to Site)*/
				if(sdUtil.isSiteEnabled() && sdUtil.isRestrictedAccess() && sdUtil.isUserContainsRole("SDSiteAdmin")//Site Admin role also be handle so check for SDSiteAdmin also(Site Based Changes)
				   && ( sdUtil.isUserContainsRole("SDCo-ordinator") || bkAppUtil.hasOrgAdminAndSDAdminRoles() ))
				{
					//Case: Get list option
					if(referEntJSON == null)
					{
						baseCrit = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
					}
					//Case: Get record option - To identify the selected user is active or not. else inactive user is not in backup approval option.
					else if(referEntJSON.get("id") != null)
					{
						baseCrit = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);					
						Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), referEntJSON.get("id"), QueryConstants.EQUAL);
						baseCrit = baseCrit.and(userCrit);
					}
				}
				// users of all departments should be displayed both for approver and backup approver.
				if(bkAppUtil.hasOrgAdminAndSDAdminRoles())
				{
					// Returning here skips the active PortalUsers restriction below, which other
					// admins still go through.
					return baseCrit;
				}
			}
			else if("user".equals(referringField.getName()))
			{
				// for `user` show only logged in technician
				userCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), loggedInUserId, QueryConstants.EQUAL);

			}
			else if("backup_user".equals(referringField.getName()) && ServiceDeskUtil.getInstance().isLoggedInUserRequester())
			{
				String config = ApprovalConfigUtil.getInstance().getApprovalConfigValue(
						"Backup_User_Listing", "Backup_Approval_Config");
				Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedInUserId);
				Criteria backupUserCrit = new Criteria(Column.getColumn("department_DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL);
				// Site mode replaces the department test outright instead of adding to it.
				if("Site".equalsIgnoreCase(config))
				{
					backupUserCrit = getSiteCriteriaForUser(loggedInUserId);
				}

				userCriteria = backupUserCrit;

			}
			// When MDHSettings reports an MDH setup, candidates are limited through an IN subquery
			// to ids of active PortalUsers rows, after updateHelpdeskCriteria has applied its
			// helpdesk filter to that subquery.
			if(MDHSettings.getInstance().isMDHSetup()){
				SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PortalUsers"));
				sq.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
				sq.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
				MDHSettings.getInstance().updateHelpdeskCriteria(sq);
				Column dc = new DerivedColumn("USERID", sq);
				Criteria portalCrit = new Criteria(Column.getColumn("SDUser", "USERID"), dc, QueryConstants.IN);
				userCriteria = userCriteria == null ? portalCrit : userCriteria.and(portalCrit);
            }
			if(userCriteria !=null)
			{
				// Any earlier baseCrit, including the active-user criteria set for site admins, is
				// kept and ANDed with the user criteria.
				baseCrit = baseCrit == null ? userCriteria : baseCrit.and(userCriteria);
			}
		}
		
		return baseCrit;
	}

	/**
	 * Dispatches on the convenience operation name, which must not be null. Names other than
	 * check_availability and _cancel return the result without data.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{
		APIResult result = new APIResult(apiRequest.er);
		String convenienceOperation = apiRequest.convenienceOperationName;

		if(convenienceOperation.equals("check_availability"))
		{
			JSONObject availabiltyDetails = new JSONObject();
			// list of approvers for whom it is required to know availability
			JSONArray approversJSON = apiRequest.inputData.getInputJSON().getJSONArray("approvers");

			// An empty approvers array is rejected with 4001 on approvers before any lookup is
			// made.
			int approversCount = approversJSON.length();
			if(approversCount <= 0)
			{
				throw new SDPAPIException(4001, "approvers");
			}
			Long[] approverIds = new Long[approversCount];

			for(int i = 0; i < approversCount; i++)
			{
				// optLong returns 0 for an entry without a numeric id, so such an entry is looked
				// up as id 0 instead of being rejected.
				approverIds[i] = ((JSONObject) approversJSON.get(i)).optLong("id");
			}

			// result arrays
			ArrayList<String> unavailableApproversNames = new ArrayList<>();
			ArrayList<String> backupApproversNoEmail = new ArrayList<>();

			// map with approver Id as key and their backup approver's details as values
			HashMap<Long, JSONObject> approverToBackupApproverMap = bkAppUtil.getApproverToBackupApproverMapAPI(apiRequest,approverIds);

			// populate approver and backup approver info from the map

			for(int i = 0; i < approverIds.length; i++)
			{
				// An approver counts as unavailable exactly when the map has an entry for them.
				// Example: with approvers 3 and 4 and only 3 in the map, is_approver_available is
				// false with one name; if 3's backup has a blank email_id, that backup's name is
				// listed too.
				if(approverToBackupApproverMap.containsKey(approverIds[i]))
				{
					JSONObject backupApproverJSON = approverToBackupApproverMap.get(approverIds[i]);
					String email = backupApproverJSON.optString("email_id");

					// optString gives an empty string for a missing key, so the trim check catches
					// both missing and whitespace-only emails.
					if(email == null || "".equals(email.trim()))
					{
						// add the name of backup approver who does not have email
						String backupApproverName = backupApproverJSON.optString("name");
						backupApproversNoEmail.add(backupApproverName);
					}
					// add the name of the unavailable approver
					String approverName = sdUtil.getUserName(approverIds[i]);
					unavailableApproversNames.add(approverName);
				}
			}

			// add info to json response object
			if(unavailableApproversNames.isEmpty())
			{
				availabiltyDetails.put("is_approver_available", Boolean.TRUE);
			}
			else
			{
				availabiltyDetails.put("is_approver_available", Boolean.FALSE);
				availabiltyDetails.put("unavailable_approvers_info", unavailableApproversNames);
			}

			// These keys are added only when at least one backup lacks an email, whatever the
			// availability flag says.
			if(!backupApproversNoEmail.isEmpty())
			{
				availabiltyDetails.put("no_email_for_backup_approver", true);
				availabiltyDetails.put("backup_approvers_no_email_info", backupApproversNoEmail);
			}

			result.er.setData(availabiltyDetails);
		} 
		else if(convenienceOperation.equals("_cancel"))
		{

			// The cancel flow builds its own AuthInfo and loads the stored record as oldBean, so
			// isAuthorized takes its _cancel path and checks the stored users and the cancelled
			// flag.
			AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity,
					apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);

			if (apiRequest.entityId != null)
			{
				authInfo.oldBean = SDPAPIUtil.getEntityBeanObject("backup_approver", apiRequest.entityId);
			}
			authInfo.parentOpertionToCheck = EntityOperation.GET;
			apiRequest.authInfo = authInfo;
			// Check authorization
			if (!this.isAuthorized(authInfo, null, authInfo.oldBean, apiRequest))
			{
				// A denial is reported as error 4002 instead of an empty result.
				throw new SDPAPIException(4002);
			}

			// The request body must contain a backup_approver object; the cancel fields are
			// written into it and it becomes the body of the nested update.
			JSONObject input_data = apiRequest.inputData.getInputJSON();
			JSONObject backupApproverObj = input_data.getJSONObject("backup_approver");

			backupApproverObj.put("is_cancelled", true);

			JSONObject cancelledByObj = new JSONObject();
			cancelledByObj.put("id", apiRequest.userId);
			backupApproverObj.put("cancelled_by", cancelledByObj);
			// Cancel time is recorded in epoch milliseconds from the system clock.
			backupApproverObj.put("cancelled_time", new Long(System.currentTimeMillis()));

			HashMap transMap = null;
			// Passes on the helpdesk id saved on this request, if any, because the thread-local
			// copy may already have been cleared.
			if (apiRequest.getTransientValue("current_helpdesk_id") != null)
			{
				transMap = new HashMap<>();
				transMap.put("current_helpdesk_id", apiRequest.getTransientValue("current_helpdesk_id"));
			}
			// Runs the cancellation as an UPDATE of the same record on behalf of the same user,
			// with the edited body and the transient map.
			APIRequest cancelApiRequest = SDPAPIUtil.invokeAPICall("backup_approver", apiRequest.entityId, EntityOperation.UPDATE, backupApproverObj, apiRequest.navigationInfo, null, null, false, false, true, apiRequest.userId,false,transMap,false);

			JSONObject responseObj = cancelApiRequest.result.er.getResultJSON(EntityOperation.UPDATE)
					.optJSONObject("response_status");

			// A 2000 status code writes a cancel entry to the user audit log. A failed status
			// copies the nested request's messages into this result so the caller sees the reason.
			if (responseObj.optLong("status_code") == 2000)
			{
				JSONObject userAudit = new JSONObject();
				userAudit.put("action", "cancel");
				userAudit.put("module", "backup_approver");
				userAudit.put("module_id", apiRequest.entityId);
				UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
			}
			else if (cancelApiRequest != null && responseObj.optString("status").equals("failed"))
			{
				result.er.addMessages(cancelApiRequest.er.getMessages());
			}
			else if (cancelApiRequest == null)
			{
				LOGGER.log(java.util.logging.Level.SEVERE, "Cancelling approver failed!");
			}


		}
		// For _cancel the result carries no data of its own, only any messages copied from the
		// nested update.
		return result;
	}
}
