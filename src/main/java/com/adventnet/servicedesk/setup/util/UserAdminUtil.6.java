package com.adventnet.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Helpers for user administration: filtering REQUESTERID clauses out of criteria trees, moving
 * users between departments, user and role lookups, and storing the role, site and queue links of
 * new users.
 */
public class UserAdminUtil {

    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

    /**
     * @param crit Criteria
     * @param techId Vector
     * @return Criteria
     * @throws Exception
     */
    public Criteria processSelectQueryCriteria(Criteria crit,Vector techId) throws Exception {

        // A node with an operator is compound and both sides are walked recursively; a node
        // without one is a leaf and goes to processSiteBasedCriteria.
        if (crit != null && crit.getOperator() != null) {

            Criteria right_criteria = crit.getRightCriteria();
            Criteria left_criteria = crit.getLeftCriteria();
            String oper = crit.getOperator();

            if (right_criteria.getOperator() != null) {
                right_criteria = processSelectQueryCriteria(right_criteria, techId);
            }

            else if (right_criteria != null) {

                right_criteria = processSiteBasedCriteria(right_criteria,techId);
            }

            if (left_criteria.getOperator() != null) {
                left_criteria = processSelectQueryCriteria(left_criteria,techId);
            }

            else if (left_criteria != null) {

                left_criteria = processSiteBasedCriteria(left_criteria,techId);
            }

            // A side that comes back null has been dropped, so the other side stands alone, and
            // null for both means no filter at all. Example: (REQUESTERID = 5) AND (STATUS = open)
            // with 5 in techId becomes STATUS = open.
            if (left_criteria == null && right_criteria == null) {
                crit = null;
            }

            else if (left_criteria == null) {
                crit = right_criteria;
            }

            else if (right_criteria == null) {
                crit = left_criteria;
            }

            else if (oper.equalsIgnoreCase(" OR ")) {
                crit = left_criteria.or(right_criteria);
            }

            else {
                crit = left_criteria.and(right_criteria);
            }
        }

        else if (crit != null) {
            crit = processSiteBasedCriteria(crit,techId);
        }

        return crit;
    }

        /**
         * @param crit Criteria
         * @param techId Vector
         * @return Criteria
         * @throws Exception
         */
        private Criteria processSiteBasedCriteria(Criteria crit,Vector techId) throws Exception {

        // Only leaves on a column named REQUESTERID are changed; every other leaf, and any leaf
        // with a null value, is returned unchanged.
        String name = crit.getColumn().getColumnName();

        if (crit.getValue() != null) {

            String value = crit.getValue().toString();

            // For an array value, ids found in techId are removed. Example: {3, 5, 7} with techId
            // {5} gives {3, 7}; if every id is removed, null is returned and the clause
            // disappears.
            if (name.equals("REQUESTERID") && crit.getValue() instanceof Long[]) {
                Long[] oldtechList = (Long[]) crit.getValue();
                    ArrayList arylist = new ArrayList();
                    for(int intPos=0;intPos<oldtechList.length;intPos++){

                    // contains relies on equals, so techId must hold Long objects for any id to
                    // match.
                    if(!techId.contains(oldtechList[intPos])){

                        arylist.add(oldtechList[intPos]);
                    }

                    }

                if(arylist.size()>0){

                        // The rebuilt leaf keeps the column, comparator and case sensitivity, but
                        // its value is now an Object[] instead of a Long[].
                        return new Criteria(crit.getColumn(),arylist.toArray(),crit.getComparator(),crit.isCaseSensitive());
                    }

                    else{

                        return null;
                        }
            }

            else if (name.equals("REQUESTERID") && crit.getValue() instanceof Long && techId.contains(new Long(value)) ) {

                // A single Long value that is in techId drops the whole clause.
                return null;
            }
        }

        return crit;
    }

        /**
         * @param userIds1 String[]
         * @param deptId String
         * @throws Exception
         */
           public void updateDeptForUsers(String[] userIds1, String deptId) throws Exception {

           // The two-argument form always passes true for moveAssetsAlso.
           updateDeptForUsers(userIds1, deptId, true);
           }

        /**
         * @param userIds1 String[]
         * @param deptId String
         * @param moveAssetsAlso boolean
         * @return Hashtable
         * @throws Exception
         */
        public Hashtable updateDeptForUsers(String[] userIds1, String deptId, boolean moveAssetsAlso) throws Exception {
        // "None" and "0" both mean no department and are treated like null, which takes the
        // delete-only branch below.
        if ( deptId != null && (deptId.equals("None") || deptId.equals("0")) ) {
            deptId = null;
        }

        ArrayList arrayList = new ArrayList();
        for(int i=0; i<userIds1.length; i++){
           // Every id must parse as a long; one bad id throws NumberFormatException before
           // anything is read or deleted.
           arrayList.add(new Long(userIds1[i]));
        }

        Object[] userIds = arrayList.toArray();

        // One criterion over all the given user ids, reused for the read and for every delete.
        Criteria crit = new Criteria(Column.getColumn("UserDepartment", "USERID"), userIds, 8);
        DataObject userDataObject = DataAccessUtil.getInstance().get("UserDepartment", crit);
        Iterator itr = userDataObject.getRows("UserDepartment");

        // Collected before any delete, so the caller gets each user's previous department; users
        // without a department row are absent from the table.
        Hashtable userDept = new Hashtable();
        while(itr.hasNext()){
            Row row = (Row) itr.next();
            userDept.put( row.get("USERID"), row.get("DEPTID") );
        }

        if(deptId != null){

            // Existing department rows for all listed users are removed before the per-user rows
            // are built.
            ResourcesUtil.getInstance().delete(crit);
            if(arrayList.size() > 0){

                for(int i=0; i<arrayList.size(); i++){
                    DataObject userDataObject1 = ResourcesUtil.getInstance().constructDataObject();
                    Row row = new Row("UserDepartment");
                    // A deptId that is not numeric, other than "None" or "0", throws here after
                    // the old rows are already deleted.
                    row.set("DEPTID", new Long(deptId));
                    row.set("USERID", (Long)arrayList.get(i));
                    userDataObject1.addRow(row);

                    CMDBUtil.getInstance().getCIIDForUser((Long)arrayList.get(i));
                    Long deptCiId = null;

                    ResourcesUtil.getInstance().delete(crit);   //Removing user dept relation
                    userDataObject1 = null;
                    ResourcesUtil.getInstance().add(userDataObject1);
                }

            }
        }

        else{

            // With no department given, the department rows of every listed user are removed.
            ResourcesUtil.getInstance().delete(crit);
        }

        return userDept;
    }

    public Long getUserIdForUserName(String userName) throws Exception {
        return getUserIdForUserName(userName, null);
    }

    public Long getUserIdForUserName(String userName, Long accountId) throws Exception {
        // A lone user name is looked up with the domain "-".
        return getUserIdForUserDomainNames(userName, "-", accountId);
    }

    public Long getUserIdForUserDomainNames(String userName,String domainName, Long accountId) throws Exception {
        return com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getUserIdForUserDomainNames(userName, domainName, accountId);
    }
    
    public Long getUserIdForUserDomainNames(String userName,String domainName) throws Exception {
        return com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getUserIdForUserDomainNames(userName, domainName, null);
    }

    /**
     * Any exception from the lookup is printed and treated as "not a technician".
     */
    public boolean isTechnician(Long userID) {
        try {
            return MDHUsers.getInstance().isPortalTechnician(userID);
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * A requester is anyone who is not a technician, so a failed technician lookup yields true
     * here.
     */
    public boolean isRequester(Long userID) {
        return !(isTechnician(userID));
    }


    public boolean isUserHasRole(Long userId, String role) throws Exception {


            // Walks AaaLogin to AaaAccount to SDAuthorizedRole to AaaRole and returns true when at
            // least one login of the user has a role with that name.
            SelectQueryImpl query = new SelectQueryImpl(new Table("AaaLogin"));
            Join loginAccount = new Join("AaaLogin","AaaAccount",new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2);
            query.addJoin(loginAccount);
            Join accountAuthorizedRole = new Join("AaaAccount","SDAuthorizedRole",new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 2);
            query.addJoin(accountAuthorizedRole);
            Join roleAuthorizedRole = new Join("SDAuthorizedRole","AaaRole",new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2);
            query.addJoin(roleAuthorizedRole);

            Criteria roleCriteria = new Criteria(Column.getColumn("AaaRole","NAME"), role, 0);
            Criteria userCriteria = new Criteria(Column.getColumn("AaaLogin","USER_ID"), userId, 0);
            query.setCriteria(roleCriteria.and(userCriteria));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            if(dataObject.getRows("AaaLogin").hasNext()){
                return true;
            }
            else{
                return false;
            }

    }

     public ArrayList getUsersWithRole(String role) throws Exception {
        DataObject roles = null;
        // Results are cached per role name; a null from the cache is a miss and triggers the
        // query.
        ArrayList array = (ArrayList)CacheUtil.getFromCache("USERS_FOR_ROLE", role);
        if(array==null){
            SelectQueryImpl sqImpl = getUserSiteMappingSelectQuery();
            Criteria criteria = new Criteria(Column.getColumn("AaaRole","NAME"),role,0);
            // A user matches when the role name is found either on AaaRole or on the AAAROLE1
            // alias.
            criteria = criteria.or(new Criteria(Column.getColumn("AAAROLE1","NAME"),role,0));
        sqImpl.setCriteria(criteria);
            sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            roles = DataAccessUtil.getInstance().get(sqImpl);
            List tableNames = new ArrayList();
            // When neither table comes back, array stays null and null is returned to the caller.
            // A user matched through both tables is listed twice, and ids are stored as strings.
            if(roles.containsTable("AaaLogin") || roles.containsTable("AAAROLE1")){
                array = new ArrayList();
                if(roles.containsTable("AaaLogin")){
                Iterator rows = roles.getRows("AaaLogin");
                while(rows.hasNext()){
                    array.add(((Row)rows.next()).get("USER_ID").toString());
                }
            }
            if(roles.containsTable("AAAROLE1")){
                Iterator rows = roles.getRows("AAAROLE1");
                while(rows.hasNext()){
                array.add(((Row)rows.next()).get("USER_ID").toString());
                }
            }
            }
            // These table names are handed to the cache along with the entry.
            tableNames.add("AaaRole");
            tableNames.add("AaaLogin");
            tableNames.add("AaaAccount");
            tableNames.add("SDAuthorizedRole");
            tableNames.add("AaaImpliedRole");
            CacheUtil.addToCache("USERS_FOR_ROLE", role, array, tableNames);
        }
        return array;
    }

    /**
     * @param req req
     * @param disableLogin login id
     * @return boolean
     * @throws Exception
     */
    public boolean toRemoveLoginDetail(HttpServletRequest req, String disableLogin) throws Exception {
        // Returns true only when the delete succeeds. Failures are caught here; with a null
        // request they are silent and only false is returned.
        boolean status = false;
        Row loginRow = new Row("AaaLogin");
        loginRow.set("LOGIN_ID",new Long(disableLogin));
        try{
            ResourcesUtil.getInstance().delete(loginRow);
            status = true;
        }
        catch (DataAccessException dae) {
            if (req != null) {
                Hashtable ht = new Hashtable();
                ht.put("ER_ROW_IS_REFERENCED",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.deletelogin.failure.referenced"));
                ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.deletelogin.failure.defaulterror"));
                // The error code selects between the "row is referenced" message and the default
                // message.
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),req,ht);
                logger.log(Level.SEVERE, "Exception while deleting the Technician Login details ",dae);
            }
        }
        catch(Exception e) {
            if (req != null) {
                logger.log(Level.SEVERE, "Exception while deleting the Technician's Login details ",e);
                ServiceDeskUtil.addFailureMessage(req,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.deletelogin.failure.defaulterror"),true);
            }
        }

        return status;
    }

    /**
     * <b>setDeptAndSiteListInRequest:</b>Sets the value of Department and site list
     * @param request Httprequest
     * @throws Exception
     */
    public void setDeptAndSiteListInRequest(HttpServletRequest request) throws Exception {
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();

        List deptArrList = new ArrayList();
        // Requesters, except organisation admins on an MDH setup, get their own site and a flat
        // department list. Technicians with associated sites get the site/department model
        // instead.
        if( !ServiceDeskUtil.getInstance().getUserType().equals("Technician") && !(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) ){
            request.setAttribute("RequesterSite", ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID));
            deptArrList = populateDepartment(true);
        }else {
            if(TechSiteMappingUtil.getInstance().getAssociatedSites().size() > 0 ){
                JSONObject sdModel = ServiceDeskUtil.getInstance().getSiteDeptModel();
                request.setAttribute("siteDeptModel", sdModel);
            }else {
                deptArrList = populateDepartment(true);
            }
        }
        // departmentList is set only when at least one department was found.
        if (deptArrList.size() > 0) {
            request.setAttribute("departmentList", deptArrList);
        }
    }

    /**
     * <b>addUserRoleDetails:</b>Adds user roles details of a new added requester/user
     * @param form the requester form
     * @param userType String
     * @param addUserDO the user add dataobject
     * @return DataObject
     * @throws Exception
     */
    public DataObject addUserRoleDetails(RequesterDefForm form, String userType , DataObject addUserDO) throws Exception{
        boolean isAssetExplorer = ServiceDeskUtil.getInstance().isAssetBuild();
        String[] associatedSites = form.getAssociatedSites();
        String[] associatedQueues = form.getAssociatedQueues();
        DataObject sitedObj = null;

        String isAdmin=null;
        StringBuffer userIdStrBuf = new StringBuffer();
        String moduleName="";
        String employeeId = form.getEmployeeID() ;
        String title = form.getTitle();
        String fullname = form.getFullName();
        String description = form.getDescription();
        String email_id = form.getEmail();
        String phone = form.getPhone();
        String mobile = form.getMobile();
        String dept = form.getDeptName();
        String jobTitle = form.getJobTitle();
        String smsId = form.getSmsID();
        String username = form.getUserName();
        String password = form.getUserPwd();
        Boolean fromAD = form.getImportFromAD();
        String  userdomain = form.getUserDomain();
        Boolean isFromLDAP = form.getImportFromLDAP();
        Boolean isPOApprover = form.getCanApprovePO();
        Long accountID=null;


        if(userType.equals("SDUser")) {
            moduleName="Requesters";
        }

        if(userType.equals("SDCrew") || userType.equals("Technician")) {
            moduleName="Technicians";
            // For SDCrew and Technician the form must be a TechnicianDefForm, or this cast throws.
            isAdmin = ((TechnicianDefForm)form).getIsAdmin();
        }


        if(userType.equals("SDCrew") || userType.equals("Technician")) {
            if(isAssetExplorer) {
                String[] assignedRoles = ((TechnicianDefForm)form).getAssignedRoles();
                ArrayList siteRoles = new ArrayList();
                if(addUserDO.containsTable("AaaUser") && !addUserDO.isEmpty()) {
                    Long createdID = (Long)addUserDO.getFirstRow("AaaUser").get("USER_ID");
                    if((associatedSites != null) && (associatedSites.length > 0)) {
                        int sitesLength = associatedSites.length;
                        // Sized to all entries, so each "NoSite" entry leaves a trailing null
                        // slot. Example: {"NoSite", "A", "B"} gives {"A", "B", null}.
                        String[] newAssociatedSites = new String[sitesLength];
                        boolean siteRestrictionRoleAdded=false;
                        int sitesCount = 0;
                        for(int i=0; i<sitesLength; i++)
                        {
                            String siteName = associatedSites[i];
                            if(siteName.equals("NoSite")) {
                                Long noSiteRoleId = getRoleId("Resources not in any site");
                                siteRoles.add(noSiteRoleId);
                            } else {
                                Long restrictSiteRoleId = getRoleId("Restrict site access");
             
                                // The restrict-site role is added once, however many real sites
                                // are listed.
                                if(!siteRestrictionRoleAdded){
                                    siteRoles.add(restrictSiteRoleId);
                                    siteRestrictionRoleAdded=true;//to add the role only once
                                }
                                newAssociatedSites[sitesCount] = siteName;
                                sitesCount++;
                            }
                        }

                        sitedObj = setSiteAssociation(newAssociatedSites, isAdmin, createdID,isAssetExplorer);
                        if(sitedObj != null) {
                            ResourcesUtil.getInstance().add(sitedObj);
                        }
                    }
                }

                if(assignedRoles != null) {
                    int assignedRolesCount = assignedRoles.length;
                    int siteRolesCount = siteRoles.size();
                    int totalRolesCount = assignedRolesCount + siteRolesCount;
                    Long adminRoleId = getRoleId("SDAdmin");
                    // Assigned roles come first, followed by the site roles.
                    String[] totalRoles = new String[totalRolesCount];
                    for(int i=0; i<assignedRolesCount; i++)
                      {
                        totalRoles[i] = assignedRoles[i];
                        // When any site role was added, the SDAdmin role is swapped for
                        // SDSiteAdmin. Example: assigned {SDAdmin id} plus one site role gives
                        // {SDSiteAdmin id, site role id}.
                        if(adminRoleId!=null && adminRoleId.toString().equals(assignedRoles[i]) && siteRolesCount > 0) {
                            totalRoles[i] = getRoleId("SDSiteAdmin").toString();
                    }
                    }
                    for(int i=0; i<siteRolesCount; i++) {
                        totalRoles[(assignedRolesCount+i)] = siteRoles.get(i).toString();
                    }
                    accountID = getAccountID((Long)addUserDO.getFirstValue("AaaUser","USER_ID"));
                    if((accountID != null) && (totalRoles.length > 0)) {
                        associateRoles(accountID, totalRoles);
                    }
                }
            }
            else
            {
                TechnicianDefForm techForm = ((TechnicianDefForm)form);
                String[] assignedRoles = techForm.getAssignedRoles();

                if(addUserDO.containsTable("AaaUser") && !addUserDO.isEmpty()) {

                    Long createdID = (Long)addUserDO.getFirstRow("AaaUser").get("USER_ID");

                     if(associatedSites == null )
                    {
                        // Null sites become the literal string "null", which is what triggers the
                        // not-in-any-site roles below.
                        associatedSites = new String[]{"null"};
                    }

                    if( associatedSites != null && associatedSites.length > 0 ) {
                    try{
      /* Resources not in any site*/
         if( assignedRoles != null && assignedRoles.length > 0){
                for(int i = 0; i < associatedSites.length; i++){
                    if(associatedSites[i].equals("null") && getAccountID(createdID) != null){
                     // Two extra slots are needed for the two not-in-any-site roles.
                     String[] assignedRoles1 = new String[assignedRoles.length+2];

                        for (int j = 0; j < assignedRoles.length; j++) {
                        assignedRoles1[j]= assignedRoles[j];
                   }
                    assignedRoles1[assignedRoles.length]= getRoleId("Resources not in any site").toString();
                    assignedRoles1[assignedRoles.length+1]= getRoleId("ViewRequestsNotInAnySite").toString();
                    // The enlarged array is stored on the form because associateRoles(accountID,
                    // techForm) reads the roles from it. The local assignedRoles keeps the old
                    // array and is used only for the null and length check.
                    techForm.setAssignedRoles(assignedRoles1);
                    // The extra roles are appended only once, even if "null" occurs more than
                    // once.
                    break;
                        }
                        }
                          }
                        }
                        catch(ServiceDeskException e){
                        // A ServiceDeskException from the account lookup skips the extra roles,
                        // and site association still runs.
                        logger.log(Level.INFO,"Login for the user is not present so no need to associate the not in anysite roles.");
               }
                        sitedObj = setSiteAssociation(associatedSites, isAdmin, createdID,isAssetExplorer);
                    }

                    if(sitedObj != null) {
                        ResourcesUtil.getInstance().add(sitedObj);
                    }

                    if(associatedQueues != null) {
                        DataObject queueObj = setQueueAssociation(associatedQueues, createdID);
                    }
                }

                accountID = getAccountID((Long)addUserDO.getFirstValue("AaaUser","USER_ID"));
                if((accountID != null) && (assignedRoles != null) && assignedRoles.length > 0) {
                    associateRoles(accountID, techForm);
                }
            }
        }


        if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
            if(form.getIsOrgAdmin() && !MDHSettings.getInstance().isOrganizationAdmin()) {
                // On an MDH setup, only an organisation admin may give the org-admin role.
                throw new Exception("You cannot add this role for the user....!");
            }

            if(accountID == null && addUserDO.containsTable("AaaAccount") ) {
                // accountID is taken from the new account row when no roles were assigned above.
                accountID = (Long)addUserDO.getFirstRow("AaaAccount").get("ACCOUNT_ID");
            }
        }
        // Add approver limit details for user.
        if(isPOApprover != null && isPOApprover) {
            String limitType = form.getApproveLimit();
            // -1 is passed for every limit type other than LIMITED.
            Double limitCost = new Double(-1);
            if("LIMITED".equals(limitType)){
                // A missing or non-numeric limit value throws here.
                limitCost = new Double(form.getApproveLimitValue());
            }
            else{
                limitCost = new Double(-1);
            }
            Row aaaRow = addUserDO.getFirstRow("AaaUser");
            Long user_id = (Long)aaaRow.get("USER_ID");
            POUtil.addApproverDetails(user_id, limitCost, null, true, "test");
        }

        return addUserDO;
    }

        /**
     * <b>updateUserGroupDetails:</b>updates the queues associated with a user.
     * If the user is imported from AD, LDAP or CSV the queues are not updated.
     * @param form the requester form
     * @param updtDO update dataObject
     * @throws Exception
     */
    public void updateUserGroupDetails(RequesterDefForm form,DataObject updtDO) throws Exception{
        Boolean isImportFromCSV = form.getImportFromCSV();
        Boolean fromAD = form.getImportFromAD();;
        Boolean isFromLDAP = form.getImportFromLDAP();
        /* The queues to be associated*/
        String[] associatedQueues = form.getAssociatedQueues();
        if(updtDO.containsTable("AaaUser") && !updtDO.isEmpty() ) {
            Long createdID = (Long)updtDO.getFirstRow("AaaUser").get("USER_ID");
            // Queues are updated only when none of the AD, CSV or LDAP import flags is set; a null
            // flag counts as not set.
            boolean isUpdateGroups = (((fromAD == null || !fromAD)) && ((isImportFromCSV == null || !isImportFromCSV)) && ((isFromLDAP == null || !isFromLDAP)));
            if (isUpdateGroups) {
                setQueueAssociation(associatedQueues, createdID);
            }
        }
    }

    public void updateUserRoleDetails(RequesterDefForm form,String userType , DataObject updtDO) throws Exception
    {
        // Delegates with addDefaultSiteRoles set to false.
        this.updateUserRoleDetails(form,userType,updtDO,false);
    }

    /**
     * @param form the requester form
     * @param userType String
     * @param updtDO update dataObject
     * @param addDefaultSiteRoles boolean
     * @throws Exception
     */
    public void updateUserRoleDetails(RequesterDefForm form,String userType , DataObject updtDO,boolean addDefaultSiteRoles) throws Exception
    {

    }
}
