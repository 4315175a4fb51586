package com.adventnet.servicedesk.setup.util;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAdminUtil {

    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

    /**
     * The no-argument form counts for the AD module.
     */
    public Long getDeletedTechCountForPortal() {
        return getDeletedTechCountForPortal("AD");
    }

    public Long getDeletedTechCountForPortal(String importFrom) {
        // Any lookup failure is printed and the default of 0 is returned instead of an exception.
        Long techCount = 0L;
        try {
            DataObject dobj = getADConfigTechDeleteCountCache();
            // Filters the cached rows by module only, so the value read is for whichever helpdesk
            // row matches first.
            Criteria criteria = new Criteria(Column.getColumn("ADConfigTechDeleteCount", "MODULE"), importFrom, 0);
            techCount = (Long) dobj.getValue("ADConfigTechDeleteCount", "COUNT", criteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return techCount;
    }

    public DataObject getADConfigTechDeleteCountCache() throws Exception {
        // The cached object holds every ADConfigTechDeleteCount row and is registered against that
        // table. A missing or empty cache entry triggers a reload from the database on each call.
        DataObject dobj = (DataObject) CacheUtil.getFromCache("ADCONFIGTECHDELETECOUNT");
        if (dobj == null || dobj.isEmpty()) {
            dobj = DataAccessUtil.getInstance().get("ADConfigTechDeleteCount", (Criteria) null);
            List tableList = new ArrayList(1);
            tableList.add("ADConfigTechDeleteCount");
            CacheUtil.addToCache("ADCONFIGTECHDELETECOUNT", dobj, tableList);
        }
        return dobj;
    }

    public void updateDeletedUserAndTechCount() throws Exception {
        updateDeletedUserCount("AD");
        updateDeletedTechCount("AD");
    }
    public void updateDeletedUserAndTechCountForAzure() throws Exception {
        updateDeletedUserCount("Azure AD");
        updateDeletedTechCount("Azure AD");
    }

    public void updateDeletedUserCount(String importFrom) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
        Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        // The AD flag is a column on SDUser, compared as the string "false". The Azure flag lives
        // in AzureUserIdMap, so that table is joined for any other source.
        if("AD".equals(importFrom)){
            cri = cri.and(new Criteria(Column.getColumn("SDUser", "IS_IN_AD"), "false", 0));
        }else {
            Join join = new Join("SDUser","AzureUserIdMap",new String[]{"USERID"},new String[]{"USERID"},1);
            sq.addJoin(join);
            cri = cri.and(new Criteria(Column.getColumn("AzureUserIdMap", "IS_IN_AZURE"), false, 0));
        }
        sq.setCriteria(cri);
        Column col = new Column("SDUser","USERID").count();
        col.setColumnAlias("Count");

        sq.addSelectColumn(col);
        sq.setRange(new Range(1, 0));

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;

        try {
            conn = DBUtilities.getInstance().getConnection("Get Deleted User count");
            ds = relapi.executeQuery(sq, conn);
            // A COUNT with no grouping yields exactly one row, so the first row is read without
            // checking.
            ds.next();
            // Only the exact value "AD" updates the AD config. Any other value, including null,
            // writes to the Azure AD config.
            if("AD".equals(importFrom)) {
                ADUtil.getInstance().updateADConfig("DELETED_REQ_COUNT", String.valueOf(ds.getValue(1)));
            }else {
                ADUtil.getInstance().updateAzureADConfig("DELETED_REQ_COUNT", String.valueOf(ds.getValue(1)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(ds);
            DBUtilities.closeQuietly(conn);
        }
    }

    public void updateDeletedTechCount(String importFrom) throws Exception {
        DataObject dobj = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
        // Saved so the caller's helpdesk context can be restored after the loop moves through
        // every portal.
        Long presentHelpDesk = MDHThreadLocal.getHelpdesk();
        if (!dobj.isEmpty()) {
            Iterator iter = dobj.getRows("HelpDeskDetails");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long portalId = (Long) row.get("ID");
                // Retired or license-expired helpdesks are skipped, so their stored count keeps
                // its previous value.
                if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalId)) {
                    // The portal's details are loaded into the thread context first, so the count
                    // and write that follow run against that portal.
                    MDHThreadLocal.loadHelpdeskDetails(portalId);
                    updateDeletedTechCountForPortal(portalId, importFrom);
                }
            }
        }
        // Switching portals in the loop changes the thread's helpdesk context, so the helpdesk
        // saved before the loop is loaded back here.
        MDHThreadLocal.loadHelpdeskDetails(presentHelpDesk);
    }

    public void updateDeletedTechCountForPortal(Long portalId) throws Exception {
        updateDeletedTechCountForPortal(portalId, "AD");
    }

    public void updateDeletedTechCountForPortal(Long portalId, String importFrom) throws Exception {
        try {
            // Validation is skipped only while the count is read and written; the finally block
            // turns it back off even when the update fails.
            MDHThreadLocal.setUserSkipValidation(true);
            Long techCount = getTechCountForPortal(portalId, importFrom);

            Criteria cr = new Criteria(Column.getColumn("ADConfigTechDeleteCount", "HELPDESKID"), portalId, 0);
            cr = cr.and(new Criteria(Column.getColumn("ADConfigTechDeleteCount", "MODULE"), importFrom, 0));
            DataObject dob = DataAccessUtil.getInstance().get("ADConfigTechDeleteCount", cr);
            // Keeps one row per helpdesk and module pair: an existing row is updated in place,
            // otherwise a new one is inserted.
            if (!dob.isEmpty()) {
                UpdateQueryImpl uql = new UpdateQueryImpl("ADConfigTechDeleteCount");
                uql.setCriteria(cr);
                uql.setUpdateColumn("COUNT", techCount);
                ResourcesUtil.getInstance().update((uql));
            } else {
                DataObject globalConfigDO = DataAccessUtil.getInstance().constructDataObject();
                Row adRow = new Row("ADConfigTechDeleteCount");
                adRow.set("COUNT", techCount);
                adRow.set("HELPDESKID", portalId);
                adRow.set("MODULE", importFrom);
                globalConfigDO.addRow(adRow);
                ResourcesUtil.getInstance().add(globalConfigDO);
            }
        }catch(Exception e){
            // Failures are logged and not rethrown, so one failing portal does not stop the others
            // in the calling loop.
            logger.log(Level.SEVERE, "Error while updating deleted technician count");
            e.printStackTrace();
        }finally {
            MDHThreadLocal.setUserSkipValidation(false);
        }
    }

    public Long getTechCountForPortal(Long portalId,String importFrom) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
        Join j1 = new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 2);
        Join j2 = new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2);
        sq.addJoin(j1);
        sq.addJoin(j2);
        Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        if("AD".equals(importFrom)){
            cri = cri.and(new Criteria(Column.getColumn("SDUser", "IS_IN_AD"), "false", 0));
        }else {
            Join join = new Join("SDUser","AzureUserIdMap",new String[]{"USERID"},new String[]{"USERID"},1);
            sq.addJoin(join);
            cri = cri.and(new Criteria(Column.getColumn("AzureUserIdMap", "IS_IN_AZURE"), false, 0));
        }
        // Restricts the count to users with a PortalUsers row in this helpdesk who are also in
        // PortalTechnicians.
        cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), portalId, 0));
        sq.setCriteria(cri);
        Column col = new Column("SDUser","USERID").count();
        col.setColumnAlias("Count");

        sq.addSelectColumn(col);
        sq.setRange(new Range(1, 0));

        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData = cvMgr.getData(new CustomViewRequest(sq));
        CVTableModel model = (CVTableModel) viewData.getModel();
        Long totalCount = 0L;
        if (model != null) {
            // The count comes back as an Integer and is widened through its string form; for
            // example 7 becomes "7" and then 7L. A null model gives 0.
            Integer count = (Integer) model.getValueAt(0, 0);
            totalCount = Long.parseLong(String.valueOf(count));
        }
        return totalCount;
    }

    public void updateDelUsersCount(String citypeName) throws Exception {
        String tableName = "";

        // Any value other than "Technician" queries with "people".
        if ("Technician".equals(citypeName)) {
            tableName = "Technician";
        } else {
            tableName = "people";
        }
        Long ciCount = getADDeletedUserCount(tableName);

        // Only "Technician" and "User" write a config value. Any other name still runs the count
        // query but stores nothing.
        if ("Technician".equals(citypeName)) {
            ADUtil.getInstance().updateADConfig("DELETED_TECH_COUNT", String.valueOf(ciCount));
        } else if ("User".equals(citypeName)) {
            ADUtil.getInstance().updateADConfig("DELETED_REQ_COUNT", String.valueOf(ciCount));
        }
    }

    private Long getADDeletedUserCount(String citype) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
        Join j = new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 2);
        sq.addJoin(j);
        // Counts every user with a PortalUsers row whose IS_IN_AD is "false", regardless of STATUS
        // or helpdesk.
        Criteria cri = new Criteria(Column.getColumn("SDUser", "IS_IN_AD"), "false", 0);
        sq.setCriteria(cri);
        Column col = new Column("SDUser","USERID").count();
        col.setColumnAlias("Count");

        sq.addSelectColumn(col);
        sq.setRange(new Range(1, 0));

        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData = cvMgr.getData(new CustomViewRequest(sq));
        CVTableModel model = (CVTableModel) viewData.getModel();
        Long totalCount = 0L;
        if (model != null) {
            Integer count = (Integer) model.getValueAt(0, 0);
            totalCount = Long.parseLong(String.valueOf(count));
        }
        return totalCount;
    }

    /**
     * This method is used to delete requesters details from database
     *
     * @param delUserID - List of user ids that has to be deleted
     * @return the result of the delete API call
     * @throws Exception
     */

    public JSONObject deleteRequestersFromAD(ArrayList delUserID) throws Exception {
        RememberMeUtil util = new RememberMeUtil();
        SecuritySettingsUtil ssutil = new SecuritySettingsUtil();
        String[] deleteUserIdList = new String[delUserID.size()];
        String[] delUserList = new String[delUserID.size()];
        Long[] delUserIdArray = new Long[delUserID.size()];
        ArrayList<Long> accountIds = new ArrayList<Long>();
        // Each id arrives as a string and must parse as a long, otherwise NumberFormatException
        // ends the call before anything is removed.
        for (int i = 0; i < delUserID.size(); i++) {
            deleteUserIdList[i] = (String) delUserID.get(i);
            delUserList[i] = String.valueOf(CMDBUtil.getInstance().getCIIDForUser(Long.valueOf(Long.parseLong(deleteUserIdList[i]))));
            delUserIdArray[i] = Long.parseLong((String) delUserID.get(i));
        }
        JSONObject status = new JSONObject();
        // An empty list returns an empty JSON object without calling the delete API.
        if (deleteUserIdList.length > 0) {
            // Active sessions and account lock details are cleared before the delete request is
            // sent.
            for (int i = 0; i < deleteUserIdList.length; i++) {
                util.removeAllActiveSessions(new Long(deleteUserIdList[i]));
                logger.log(Level.INFO, "Requester session remove successfully...!!!");
                accountIds.add(util.getAccountID(Long.valueOf(deleteUserIdList[i])));
            }
            if (accountIds.size() > 0) {
                ssutil.removeAccountLockDetails(accountIds);
                logger.log(Level.INFO, "Requester locked details remove successfully...!!!");
            }
            APIRequest apiRequest = null;
            Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
            // In an MDH setup the org-level user entity is deleted, either when the caller has the
            // SDOrgAdmin role or when the call runs as a schedule. Outside MDH the plain user
            // entity is used.
            if ((ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) ||(MDHSettings.getInstance().isMDHSetup() && "true".equals(isSchedule))) {
                apiRequest = SDPAPIUtil.invokeAPICall("orguser", delUserIdArray, EntityOperation.DELETE);
            } else if (!MDHSettings.getInstance().isMDHSetup()) {
                apiRequest = SDPAPIUtil.invokeAPICall("user", delUserIdArray, EntityOperation.DELETE);
            }
            status = apiRequest.er.getResultJSON(EntityOperation.DELETE);
        }
        return status;
    }

    public Long getUserDepartment(Long userId) throws Exception {
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        // Each getter returns the first value of its table from the cached user object, or null
        // when that table is absent.
        if (userDO.containsTable("UserDepartment")) {
            return (Long) userDO.getFirstValue("UserDepartment", "DEPTID");
        }
        return null;
    }

    public Long getUserSite(Long userId) throws Exception {
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        if (userDO.containsTable("DepartmentDefinition")) {
            return (Long) userDO.getFirstValue("DepartmentDefinition", "SITEID");
        }
        return null;
    }

    public Long getUserDepartmentHead(Long userId) throws Exception {
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        if (userDO.containsTable("DepartmentDefinition")) {
            return (Long) userDO.getFirstValue("DepartmentDefinition", "DEPTHEADID");
        }
        return null;
    }

    public Long getReportingTo(Long userId) throws Exception {
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        if (userDO.containsTable("SDUser")) {
            return (Long) userDO.getFirstValue("SDUser", "REPORTINGTO");
        }
        return null;
    }

    public Map<String,Object> getUserDetails(Long userId) throws Exception {
        Map<String,Object> userDetails = null;
        // A null id returns null, not an empty map. Name, email and department are put even when
        // null, so all four keys are always present.
        if (userId != null ) {
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
            Object userName = userDO.getFirstValue("AaaUser", "FIRST_NAME");
            Object deptName=null;
            if(userDO.containsTable("DepartmentDefinition")) {
                deptName = userDO.getFirstValue("DepartmentDefinition", "DEPTNAME");
            }
            Object email=null;
            if(userDO.containsTable("AaaContactInfo")){
                email=userDO.getFirstValue("AaaContactInfo", "EMAILID");
            }
            userDetails = new HashMap<String,Object>();

            userDetails.put("USER_ID", userId);
            userDetails.put("FIRST_NAME",userName);
            userDetails.put("EMAILID",email);
            userDetails.put("DEPTNAME",deptName);
        } 
        return userDetails;
    }

 

    public boolean isActiveUser(Long userID) throws Exception {
        // A null id, a missing cache entry or a missing SDUser table all count as not active.
        if (userID != null) {
            DataObject dob = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            if (dob != null && dob.containsTable("SDUser")) {
                return "ACTIVE".equals((String)dob.getFirstValue("SDUser","STATUS"));
            }
        }
        return false;
    }
    public boolean checkSDUserStatus(Long userID,String status) throws Exception{
    	// The status argument must not be null. An unknown user gives a null status and so returns
    	// false.
    	if(status.equals(getSDUserStatus(userID))) {
    		return true;
    	}
		return false;
    }
    private String getSDUserStatus(Long userID) throws Exception{
    	if (userID != null) {
            DataObject dob=ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            if(dob !=null && dob.containsTable("SDUser")){
                return (String)dob.getFirstValue("SDUser","STATUS");
            }
        }
		return null;
    }
    public Long getSDUserIDForPKValue(Long portalUserPK) throws Exception {
        Long userID = null;
        // A null key returns null without querying.
        if (portalUserPK != null) {
            Criteria crit = new Criteria(Column.getColumn("PortalUsers", "ID"), portalUserPK, 0);
            userID = (Long) DBUtilities.getInstance().getResultObject("PortalUsers", crit, "USERID");
        }
        return userID;
    }

    public boolean isBlockedUser(Long userID) throws Exception {
        return false;
    }

    

    public String getAccMgrNameWithIcon(String reqName, Long userId) throws Exception {
        return null;
    }

    public void removePOCFromDB(Long[] userId) throws Exception {
    }

    public JSONArray getTechniciansWithRole(JSONObject inputObj) throws Exception {
        JSONArray resultArr = new JSONArray();
        JSONObject requiredFields = new JSONObject();
        // required_fields is optional; a name is added only when it contains the key "name".
        if (inputObj.has("required_fields")) {
            requiredFields = inputObj.getJSONObject("required_fields");
        }
        Map sdAdminMap = MDHUtil.getInstance().getSDAdminList();
        // One entry per key of the SD admin map, in that map's iteration order.
        for (Iterator itr = sdAdminMap.keySet().iterator(); itr.hasNext(); ) {
            Long userId = (Long) itr.next();
            JSONObject json = new JSONObject();
            json.put("id", userId);
            if (requiredFields.has("name")) {
                json.put("name", ServiceDeskUtil.getInstance().getUserName(userId));
            }
            resultArr.put(json);
        }
        return resultArr;
    }

    private void deleteDynamicNotification(Long[] moduleIds, String module) throws Exception {
        int len = moduleIds.length;
        Long[] ciIds = new Long[len];
        // Notification rows are keyed by each user's CI id, so user ids are mapped to CI ids
        // before matching.
        for (int i = 0; i < len; i++) {
            Long moduleId = moduleIds[i];
            Long userCIId = CMDBUtil.getInstance().getCIIDForUser(moduleId);
            ciIds[i] = userCIId;
        }
        Criteria crit = new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), ciIds, 8);
        crit = crit.and(new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), module, 0));
        ResourcesUtil.getInstance().delete(crit);
    }

    private void deleteUserEntries(Long[] userIds) throws Exception {

        // Users are not removed; their STATUS is set to RESIGNED.
        Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), userIds, 8);
        UpdateQuery updateQuery = new UpdateQueryImpl("SDUser");
        updateQuery.setCriteria(crit);
        updateQuery.setUpdateColumn("STATUS", "RESIGNED");
        ResourcesUtil.getInstance().update(updateQuery);
    }

    public void addOrUpdateLoginNameforUser(Long userID, String loginName, String domainName) throws Exception {

    }

    public Long getUserIDForSCP(String userName, String domainName) throws Exception {
        return null;
    }

    /**
     * This method is used to find and get the SDUSER.USERID for the given Email Address.
     * If more than one ACTIVE USER's exists for provided mail address, any one USERID will return.
     *
     * @param emailAddress emailAddress using which the SDUser is searched
     * @return Long - If SDUSER found for the given email address
     * null - OtherWise
     * @throws Exception If DB is unavailable or doesn't have proper Data
     */
    public Long findUserByEmailId(String emailAddress) throws Exception {

        Long userId = null;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        Join joinContactMapping = new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
        sq.addJoin(joinContactMapping);
        Join joinSDUser = new Join("AaaUserContactInfo", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1);
        sq.addJoin(joinSDUser);
        // Matches the address exactly as given and only ACTIVE users. When several match, the
        // first row returned is used.
        Criteria criForEmail = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailAddress, 0);
        Criteria criForActiveStatus = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE",0);
        sq.setCriteria(criForEmail.and(criForActiveStatus));
        DataObject result = DataAccessUtil.getInstance().get(sq);
        // No matching active user leaves the result null.
        if (result.containsTable("SDUser")) {
            userId = result.getFirstRow("SDUser").getLong("USERID");
        }

        return userId;
    }


}
