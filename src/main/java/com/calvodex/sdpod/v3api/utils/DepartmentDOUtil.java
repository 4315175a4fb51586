/*
 * Answers department questions for the service desk API: ID lookup by name and organization,
 * site-restricted visibility, whether other records still reference a department, and per-portal
 * logging and notices. Queries are built with SelectQueryImpl joins and criteria and run through
 * DataAccessUtil. The multi-portal methods walk the cached HelpDeskDetails rows and point
 * MDHThreadLocal at each portal in turn, so the same query or log call runs against that portal.
 * Those methods save the thread-local helpdesk ID, and some also save the user and validation
 * flags, then restore them in finally blocks so the caller's context survives. getSiteCriteria is
 * shared by the visibility check and may be used on its own by callers that need the same site
 * filter.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class DepartmentDOUtil {

    /**
     * Shared logger; notifyPortalAdmins writes its failure message here before rethrowing.
     */
    protected static final Logger LOGGER = Logger.getLogger(DepartmentDOUtil.class.getName());

    /**
     * Lazily created single instance returned by getInstance; it holds no per-call state, so every
     * method works on its arguments and the thread-local context.
     */
    private static DepartmentDOUtil util = null;

    /**
     * Creates the instance on first call and returns the same object afterwards.
     */
    public static DepartmentDOUtil getInstance() {
        if (util == null) {
            util = new DepartmentDOUtil();
        }
        return util;
    }

    /**
     * Delegates to CommonDO for the entity data object registered under the name "department".
     */
    public DataObject getDepartmentDO() throws Exception {
        return CommonDO.getInstance().getEntityDOFromName("department");
    }

    /**
     * Finds a department's ID from its name and the name of the organization its site belongs to;
     * returns null when no row matches.
     */
    public Long getDepartmentID(String deptName, String siteName) throws Exception {
        Long deptId = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));

        String[] siteIdd = {"SITEID"};
        String[] Dept_Site_Id = {"SITEID"};
        // Department.SITEID is joined to SiteDefinition.SITEID; both key arrays name the same
        // column.
        Join join1 = new Join("DepartmentDefinition", "SiteDefinition", Dept_Site_Id, siteIdd, Join.LEFT_JOIN);
        sqImpl.addJoin(join1);

        String[] siteId = {"SITEID"};
        String[] org_Id = {"ORG_ID"};
        // Site IDs are joined to SDOrganization.ORG_ID, so a site row and its organization row
        // share one ID value; this link is what lets siteName be matched against the
        // organization's NAME column.
        Join join2 = new Join("SiteDefinition", "SDOrganization", siteId, org_Id, Join.LEFT_JOIN);
        sqImpl.addJoin(join2);

        // The trailing false makes both name comparisons case-insensitive, so "HR" matches a
        // stored "hr".
        Criteria cr1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL, false);
        Criteria cr2 = new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL, false);

        Criteria cr = cr1.and(cr2);
        sqImpl.setCriteria(cr);

        DataObject deptDO = DataAccessUtil.getInstance().get(sqImpl);
        if (deptDO != null && deptDO.containsTable("DepartmentDefinition")) {
            // With several matching rows, only the first one's DEPTID is returned.
            deptId = deptDO.getFirstRow("DepartmentDefinition").getLong("DEPTID");
        }
        return deptId;
    }

    /**
     * Returns true only when the department exists and, for site-restricted users, lies in a site
     * they may see; userId does not enter the query, so the check is made for whoever is logged
     * into the API context.
     */
    public boolean isUserAllowedToViewDepartment(Long userId, Long departmentId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));

        Criteria departmentCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), departmentId, QueryConstants.EQUAL);
        // A null result means the user has no site restriction, so only the department ID is
        // filtered.
        Criteria siteCriteria = getSiteCriteria("DepartmentDefinition", "SITEID");
        if (siteCriteria != null) {
            sq.setCriteria(departmentCriteria.and(siteCriteria));
        } else {
            sq.setCriteria(departmentCriteria);
        }
        boolean isUserAllowed = false;
        DataObject departmentDO = DataAccessUtil.getInstance().get(sq);
        if (departmentDO != null && departmentDO.containsTable("DepartmentDefinition")) {
            Row departmentRow = departmentDO.getFirstRow("DepartmentDefinition");
            // A DEPTID on the fetched row is what proves the department passed both filters.
            if (departmentRow.get("DEPTID") != null) {
                isUserAllowed = true;
            }
        }

        return isUserAllowed;
    }

    /**
     * Builds a filter on the given table and site column that limits rows to the logged-in user's
     * sites, or returns null when no filter applies. It only filters users who lack SDAdmin but
     * hold "Restrict site access". The IN list is the sites linked to the user through
     * TechSiteMappingUtil. Users who also hold "Resources not in any site" additionally see rows
     * whose site column is null.
     */
    public static Criteria getSiteCriteria(String critTableName, String critSiteColumn) throws Exception {
        Criteria siteCriteria = null;
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")) {
            ArrayList<Long> siteIDs = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(APIContext.getLoggedInUserId());
            // ArrayList.remove(Object) drops the first null entry, so that null does not go into
            // the IN value list.
            siteIDs.remove(null);
            siteCriteria = new Criteria(Column.getColumn(critTableName, critSiteColumn), siteIDs.toArray(), QueryConstants.IN);
            if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                if (siteCriteria != null) {
                    // ORing a null-equality test lets site-less rows through; for sites {5, 7} the
                    // filter becomes SITEID IN (5, 7) OR SITEID IS NULL.
                    siteCriteria = siteCriteria.or(new Criteria(Column.getColumn(critTableName, critSiteColumn), null, QueryConstants.EQUAL));
                } else {
                    siteCriteria = new Criteria(Column.getColumn(critTableName, critSiteColumn), null, QueryConstants.EQUAL);
                }
            }
        }
        return siteCriteria;
    }

    /**
     * Reports whether any records in the listed tables still point at the department, which
     * decides whether it may be deleted in the current portal. Every table is left-joined on the
     * department key. The check relies on a joined table appearing in the resulting DataObject
     * only when matching rows exist.
     */
    public Boolean checkAssociationOnDelRestrictEntities(Long deptId) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));

        Join j1 = new Join("DepartmentDefinition", "ResourceOwner", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN);
        Join j2 = new Join("DepartmentDefinition", "LicenseAllocationHistory", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN);
        Join j3 = new Join("DepartmentDefinition", "Loan", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN);
        Join j4 = new Join("DepartmentDefinition", "PurchaseCCDepartment", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN);
        Join j5 = new Join("DepartmentDefinition", "SoftwareLicenses", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN);

        sql.addJoin(j1);
        sql.addJoin(j2);
        sql.addJoin(j3);
        sql.addJoin(j4);
        sql.addJoin(j5);

        sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
        sql.addSelectColumn(Column.getColumn("LicenseAllocationHistory", "HISTORYID"));
        sql.addSelectColumn(Column.getColumn("Loan", "LOANID"));
        sql.addSelectColumn(Column.getColumn("PurchaseCCDepartment", "CCID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        // In service desk builds, requests, user criteria, projects, share lists and custom module
        // spaces also block deletion; their joins and result checks run only in that build.
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            Join j6 = new Join("DepartmentDefinition", "WorkOrder", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN);
            // Here the department key matches UserCriteriaDepartmentValues.VALUEID, and the
            // ProjectDetails and CustomModuleInstanceSpace joins below use DEPARTMENTID and
            // DEPARTMENT instead of DEPTID.
            Join j7 = new Join("DepartmentDefinition", "UserCriteriaDepartmentValues", new String[]{"DEPTID"}, new String[]{"VALUEID"}, Join.LEFT_JOIN);
            Join j8 = new Join("DepartmentDefinition", "ProjectDetails", new String[]{"DEPTID"}, new String[]{"DEPARTMENTID"}, Join.LEFT_JOIN);
            Join j9 = new Join("DepartmentDefinition", "Department_Share_List", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN);
            Join j10 = new Join("DepartmentDefinition", "CustomModuleInstanceSpace", new String[]{"DEPTID"}, new String[]{"DEPARTMENT"}, Join.LEFT_JOIN);
            sql.addJoin(j6);
            sql.addJoin(j7);
            sql.addJoin(j8);
            sql.addJoin(j9);
            sql.addJoin(j10);
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("UserCriteriaDepartmentValues", "ID"));
            sql.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
            sql.addSelectColumn(Column.getColumn("Department_Share_List", "SHAREID"));
            sql.addSelectColumn(Column.getColumn("CustomModuleInstanceSpace", "CUSTOMMODULEINSTANCEID"));
        }
        sql.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL));
        DataObject deptDO = DataAccessUtil.getInstance().get(sql);
        if (deptDO.containsTable("ResourceOwner") || deptDO.containsTable("ResourceOwnerHistory")
                || deptDO.containsTable("LicenseAllocationHistory") || deptDO.containsTable("Loan") || deptDO.containsTable("PurchaseCCDepartment") || deptDO.containsTable("SoftwareLicenses")) {
            return Boolean.TRUE;
        }
        // The build flag is checked again so that these tables count only when they were actually
        // joined above.
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && (deptDO.containsTable("WorkOrder") || deptDO.containsTable("UserCriteriaDepartmentValues") || deptDO.containsTable("ProjectDetails") || deptDO.containsTable("Department_Share_List") || deptDO.containsTable("CustomModuleInstanceSpace"))) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Splits all portals into those where the department is still referenced ("usedPortals") and
     * those where it is not ("unUsedPortals"), both lists of helpdesk IDs.
     */
    public HashMap<String, ArrayList> getPortalUsageStatusMap(Long deptId) throws Exception {
        HashMap<String, ArrayList> portalUsageStatusMap = new HashMap<>();
        ArrayList<Long> usedPortalIdsList = new ArrayList<>();
        ArrayList<Long> unUsedPortalIdsList = new ArrayList<>();
        Boolean userSkipValidation = MDHThreadLocal.skipUserValidation();
        // User validation is skipped while queries run across portals; the caller's flag and
        // helpdesk ID are saved first and put back in finally.
        MDHThreadLocal.setUserSkipValidation(true);
        Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
            if (dObject.containsTable("HelpDeskDetails")) {
                Row rowObj = null;
                Long helpdeskID = null;
                Iterator it = dObject.getRows("HelpDeskDetails");
                while (it.hasNext()) {
                    rowObj = (Row) it.next();
                    helpdeskID = (Long) rowObj.get("ID");
                    // Setting the thread-local helpdesk makes the association query below run in
                    // that portal's context.
                    MDHThreadLocal.setHelpdeskId(helpdeskID);
                    Boolean isAssociated = DepartmentDOUtil.getInstance().checkAssociationOnDelRestrictEntities(deptId);
                    if (isAssociated) {
                        usedPortalIdsList.add(helpdeskID);
                    } else {
                        unUsedPortalIdsList.add(helpdeskID);
                    }
                }
                // The keys are written only after the loop finishes; if the cache has no
                // HelpDeskDetails table or a query throws, the printed exception is swallowed and
                // an empty map is returned.
                portalUsageStatusMap.put("usedPortals", usedPortalIdsList);
                portalUsageStatusMap.put("unUsedPortals", unUsedPortalIdsList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
                MDHThreadLocal.setUserSkipValidation(userSkipValidation);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return portalUsageStatusMap;
    }

    /**
     * Returns true when at least one row of tableName refers to the department named by
     * request.entityId through columnName. With no entity ID, it instead looks for rows tied to
     * departments flagged ISDELETED.
     */
    public boolean checkForAssociatedEntriesInTable(String tableName, String columnName, APIRequest request) throws Exception {
        Long deptId = request.entityId;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        Join join = new Join(tableName, "DepartmentDefinition", new String[]{columnName}, new String[]{"DEPTID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(join);
        selectQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        // ResourceOwner has RESOURCEOWNERID as its key column; every other table passed in is
        // expected to have an ID column.
        selectQuery.addSelectColumn(Column.getColumn(tableName, ("ResourceOwner".equalsIgnoreCase(tableName) ? "RESOURCEOWNERID" : "ID")));
        if (deptId != null) {
            selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnName), deptId, QueryConstants.EQUAL));
        } else {
            selectQuery.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), true, QueryConstants.EQUAL));
        }

        // Only one matching row is fetched, which is enough to prove that a reference exists.
        selectQuery.setRange(new Range(0, 1));

        DataObject entityDO = DataAccessUtil.getInstance().get(selectQuery);
        if (entityDO != null && !entityDO.isEmpty() && entityDO.containsTable(tableName)) {
            return true;
        }
        return false;
    }

    /**
     * Reports whether the current API request's user works under site restriction; a user without
     * the "Restrict site access" role gives false.
     */
    public boolean isSiteRestrictedAccess() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        boolean isRestricedAccess = false;
        if (apiRequest.isUserInRole("SDOrgAdmin") && !apiRequest.isUserInRole("SDOrgAdmin")
                || !apiRequest.isUserInRole("Restrict site access")) {
            return isRestricedAccess;
        }
        return true;
    }
    
    /**
     * True when at least one UserDepartment row links a user to the department; the range caps the
     * fetch at one row.
     */
    public boolean isDepartmentAssociatedForUsers(Long deptId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserDepartment"));
        query.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        query.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        query.setCriteria(new Criteria(Column.getColumn("UserDepartment", "DEPTID"), deptId, QueryConstants.EQUAL));
        query.setRange(new Range(0, 1));
        DataObject userDeptDO = DataAccessUtil.getInstance().get(query);
        if (userDeptDO != null && userDeptDO.containsTable("UserDepartment")) {
            return true;
        }
        return false;
    }

    /**
     * Raises a system log entry and a "dept-association" user notification in each listed portal,
     * telling admins that the deleted department is still used there. It runs as the system user
     * with user validation skipped, and restores the caller's helpdesk, user and validation flag
     * in finally. A null deptId does nothing, and any failure is logged and rethrown.
     */
    public void notifyPortalAdmins(final ArrayList notifyPortals, final Long deptId) throws Exception {
        Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
        Boolean userSkipValidation = MDHThreadLocal.skipUserValidation();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        try {
            if (deptId != null) {
                Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
                MDHThreadLocal.setUserSkipValidation(true);
                MDHThreadLocal.setUserId(systemUserId);
                for (Object helpdeskid : notifyPortals) {
                    try {
                        MDHThreadLocal.setHelpdeskId((Long) helpdeskid);
                        StringBuffer message = new StringBuffer("The below listed departments have been deleted and will not be listed under instances.");
                        message.append("\n" + deptId.toString());
                        message.append("\nThese department(s) are being used in this instance. ");
                        message.append("Move the pending configurations to another department.");
                        message.append("\nBulk Movement can be performed from Department list view");
                       
                        // The returned log ID is passed on to updateUserOpNotify, so the
                        // notification points at the entry just written.
                        Long errorLogId = ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "Department", message.toString(), "Unable to delete " + deptId + " since its being used inside the instances", 2,
                                3, ServiceDeskUtil.getInstance().getUserId());

                        ADUtil.getInstance().updateUserOpNotify(errorLogId, null, "dept-association", ServiceDeskUtil.getInstance().getUserId().intValue());
                    } finally {
                        // Restoring the original helpdesk after each portal means a failure in one
                        // portal cannot leave the thread pointed at it.
                        MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.severe("Error in notifyPortalAdmins : " + e.getMessage());
            e.printStackTrace();
            throw e;
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
            MDHThreadLocal.setUserId(userId);
            MDHThreadLocal.setUserSkipValidation(userSkipValidation);
        }
    }
    
    /**
     * Returns the API names of department additional fields that are defined globally, that is,
     * alias rows with no HELPDESKID.
     */
    public ArrayList<String> getDepartmentESMAPIFields() throws Exception {
    	   	
    	List<String> tableNames = new ArrayList<>();
        tableNames.add("ColumnAliases");
        
        // The cache key is tied to the ColumnAliases table list passed with it; on a miss, the
        // aliases are loaded from the database and cached for later calls.
        DataObject columnAliasesDo = (DataObject) CacheUtil.getFromCache("COLUMNALIASES_DEPARTMENT_UDF_DO",tableNames, true);
        
        if(columnAliasesDo == null) {
        	SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        	sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        	sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
        	sql.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
        	sql.addSelectColumn(Column.getColumn("ColumnAliases", "HELPDESKID"));
        	
        	// The query and the cache hold aliases for every portal; the portal-wide filter is
        	// applied in memory below, so one cached object serves every call.
        	Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "DepartmentAdditionalFields", QueryConstants.EQUAL);
        	sql.setCriteria(criteria);
        	
        	columnAliasesDo = DataAccessUtil.getInstance().get(sql);
        	
        	CacheUtil.addToCache("COLUMNALIASES_DEPARTMENT_UDF_DO", columnAliasesDo, tableNames);
        }
                	
        ArrayList<String> esmAPIFields = new ArrayList<>();
        if(columnAliasesDo != null && columnAliasesDo.containsTable("ColumnAliases") && !columnAliasesDo.isEmpty()) {
        	// Rows with a HELPDESKID are skipped; if none remain, the result is an empty list
        	// rather than null.
        	Iterator itr = columnAliasesDo.getRows("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases","HELPDESKID"),null, QueryConstants.EQUAL));
        	while(itr.hasNext()) {
        		Row columnAliasesRow = (Row)itr.next();
        		esmAPIFields.add(columnAliasesRow.getString("API_NAME"));
        	}
        }
        return esmAPIFields;
    }
    
	
	/**
	 * Writes one "Admin"/"Department" system log entry per portal for a department add or delete.
	 * Failures are printed and not thrown, and the caller's helpdesk ID is restored in finally.
	 */
	public void addSystemLogEntries(Long deptId, String deptName, EntityOperation oper) {
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		try {
		 DataObject helpdeskDetails = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
		    if(helpdeskDetails.containsTable("HelpDeskDetails")) {
		        Row rowObj = null;
		        Long helpdeskID = null;
		        String message=null;
		        int action = 0;
		        // DELETE logs the ID with action 1 swapped for 3; any other operation is logged as
		        // an add using the name, so an update would also read "Adding department".
		        if(oper == EntityOperation.DELETE) {
		        	message = "Department id " + deptId.toString() + " deleted";
		        	action = 3;
		        }
		        else
		        {
		        	message = "Adding department " + deptName;
		        	action = 1;
		        }
		        Iterator it = helpdeskDetails.getRows("HelpDeskDetails");
		        while(it.hasNext()) {
		            rowObj = (Row) it.next();
		            helpdeskID = (Long)  rowObj.get("ID");
		            // Switching the thread-local helpdesk before each write files the log entry
		            // under that portal.
		            MDHThreadLocal.setHelpdeskId(helpdeskID);
		            ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "Department", message, "-", 2,
		            		action, ServiceDeskUtil.getInstance().getUserId());
		        }
		     }
		  }
		  catch(Exception e) {
		  e.printStackTrace();
		  }
		  finally {
		  MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
		  }
		
	}
	

}
