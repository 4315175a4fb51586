package com.adventnet.servicedesk.setup.util;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAdminUtil {

    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

    /**
     * Stores the form's API key for the given login, and does nothing when the key is null or
     * empty. An existing key row is updated with the encrypted key and status "active". Otherwise
     * the raw key and expiry string are passed on to addTechnicianKeyInfo.
     */
    public void setTechnicianKeyInfo(RequesterDefForm form, Long loginID) throws Exception {
        try {
            String techAPIKey = form.getSdpAPIKey();
            if (techAPIKey != null && !techAPIKey.equals("")) {
                String apiExpiryTime = form.getApiKeyExpiry();
                DataObject techKeyDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);
                if (techKeyDO != null && !techKeyDO.isEmpty()) {
                    Hashtable updateHash = new Hashtable();
                    updateHash.put("TECHNICIANKEY", TechnicianKeyUtil.getInstance().getEncryptedTechKey(techAPIKey));
                    updateHash.put("STATUS", "active");
                    // A missing or empty expiry stores -1 as validity. A non-numeric expiry makes
                    // new Long throw NumberFormatException, which is rethrown below.
                    if (apiExpiryTime != null && !apiExpiryTime.equals("")) {
                        updateHash.put("VALIDITY", new Long(apiExpiryTime));
                    } else {
                        updateHash.put("VALIDITY", new Long("-1"));
                    }
                    logger.log(Level.FINE, "Key already present for technician. Updating");
                    TechnicianKeyUtil.getInstance().updateTechnicianKeyInfo(updateHash, techKeyDO);
                } else {
                    logger.log(Level.FINE, "Key not present for technician. Adding");
                    TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(techAPIKey, apiExpiryTime, loginID);
                }
            }
        } catch (Exception e) {
            // The trace is printed but the exception still reaches the caller.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns domains sorted by getSortedMap. With an MSP license and a non-null accountID, only
     * domains mapped to that account are returned; otherwise all are. Rows are keyed by DOMAINID,
     * so the same domain returned twice appears once.
     */
    public ArrayList getDomains(Long accountID) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(new Table("DomainInfo"));
        query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
        if (ServiceDeskUtil.getInstance().isMSPLicense() && accountID != null) {
            query.addSelectColumn(Column.getColumn("DomainAccountMapping", "*"));
            Join domainAccountMapping = new Join("DomainInfo", "DomainAccountMapping", new String[] { "DOMAINID" }, new String[] { "DOMAINID" }, 2);
            Criteria selectCriteria = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), accountID, 0);
            query.addJoin(domainAccountMapping);
            query.setCriteria(selectCriteria);
        }
        DataObject domainsDO = DataAccessUtil.getInstance().get(query);
        Iterator iterator = domainsDO.getRows("DomainInfo");
        HashMap list = new HashMap();
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String domainName = (String) row.get("DOMAINNAME");
            Long domainId = (Long) row.get("DOMAINID");
            list.put(domainId, domainName);
        }
        LinkedHashMap sortedMap = ServiceDeskUtil.getInstance().getSortedMap(list);
        return ServiceDeskUtil.getAsArrayList(sortedMap);
    }

    public Long getUserIdToUpdate(String emailAddress, String loginName, String domainName) throws Exception {
        return getUserIdToUpdate(emailAddress, loginName, domainName, null);
    }

    public Long getUserIdToUpdate(String emailAddress, String loginName, String domainName, Long accountID) throws Exception {
        return getUserIdToUpdate(emailAddress, loginName, domainName, accountID, null, null);
    }

    public Long getUserIdToUpdate(String emailAddress, String loginName, String domainName, Long accountID, String isFrom) throws Exception {
        return getUserIdToUpdate(emailAddress, loginName, domainName, accountID, isFrom, null);
    }

    /**
     * Lookup order is login and domain name first, then email, then login name with a null domain.
     * The email step runs only for a non-blank address, and only when email-based import is on or
     * isFrom is "csv". For "AD", findUserByEmailId is used, which is not given accountID. Other
     * sources search within accountID.
     */
    public Long getUserIdToUpdate(String emailAddress, String loginName, String domainName, Long accountID, String isFrom, String userType) throws Exception {
        Long userId = getInstance().getUserIdForUserDomainNames(loginName, domainName, accountID);
        if (userId == null) {
            boolean isEmailIDBased = ServiceDeskUtil.getInstance().isEmailIDBasedUserImportEnabled();
            if(!isEmailIDBased) {
            	// "csv" only counts when the global email-based setting is off.
            	isEmailIDBased = ((isFrom!=null)?("csv").equals(isFrom):false);
            }
            if (isEmailIDBased && (emailAddress != null) && (!"".equals(emailAddress.trim()))) {
                if(!"AD".equals(isFrom)) {
                	userId = getInstance().getUserId(emailAddress, accountID);
                	}
                else{
                	userId = getInstance().findUserByEmailId(emailAddress);
                }
            }
            if (userId == null) {
                userId = getInstance().getUserIdForUserDomainNames(loginName, null, accountID);
            }
        }
        return userId;
    }

    /**
     * Returns the role's rows joined through account and login to user, sorted by first name
     * ascending. Both key columns of each join are selected so the rows of each table carry the
     * keys that link them.
     */
    public DataObject getTechniciansWithRole(Long roleId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), roleId, 0);
        String[] joinCol1 = { "ACCOUNT_ID" };
        String[] joinCol2 = { "ACCOUNT_ID" };
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
        Join j1 = new Join("SDAuthorizedRole", "AaaAccount", joinCol1, joinCol2, 1);
        sq.addJoin(j1);

        String[] joinCol21 = { "LOGIN_ID" };
        String[] joinCol22 = { "LOGIN_ID" };
        Join j2 = new Join("AaaAccount", "AaaLogin", joinCol21, joinCol22, 1);
        sq.addJoin(j2);

        String[] joinCol31 = { "USER_ID" };
        String[] joinCol32 = { "USER_ID" };
        Join j3 = new Join("AaaLogin", "AaaUser", joinCol31, joinCol32, 1);
        sq.addJoin(j3);

        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));
        sq.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
        sq.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        DataObject techDO = DataAccessUtil.getInstance().get(sq);
        return techDO;
    }

    /**
     * An empty list throws. Approver rows for the users are deleted first. Then their EscalateToN
     * rows are deleted, limited to escalation ids present in ServiceApproverMapping.
     */
    public static void deleteApproverDetails(List<Long> users) throws Exception {
        if (users.isEmpty()) {
            throw new Exception("No Users selected to delete!!!");
        }
        Criteria criteria = new Criteria(Column.getColumn("SRApproverDetails", "APPROVER"), users.toArray(), 8);
        ResourcesUtil.getInstance().delete(criteria);
        SelectQuery serviceApproverSelect = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
        serviceApproverSelect.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
        serviceApproverSelect.addSelectColumn(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"));
        DataObject escalateToIdsData = DataAccessUtil.getInstance().get(serviceApproverSelect);
        ArrayList<Long> escalateToIds = new ArrayList<>();
        Iterator it = escalateToIdsData.getRows("ServiceApproverMapping");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            escalateToIds.add((Long) r.get("ESCALATETOID"));
        }
        // With no mapping rows there is nothing to match, so only the first delete happens.
        if (escalateToIds.size() == 0) {
            return;
        }
        Criteria delCriteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToIds.toArray(), 8);
        delCriteria = delCriteria.and(new Criteria(Column.getColumn("EscalateToN", "USERID"), users.toArray(), 8));
        ResourcesUtil.getInstance().delete(delCriteria);
    }

    /**
     * Site mappings are always removed. In the asset build, user status, sessions and roles are
     * also removed, and with maps enabled under MSP or SCP, the user's location is removed too.
     */
    public void moveTechToRequester(Long userId) throws Exception {
        TechSiteMappingUtil.getInstance().deleteAssociatedSites(userId);
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            Criteria crt = new Criteria(new Column("AaaUserStatus", "USER_ID"), userId, 0);
            ResourcesUtil.getInstance().delete(crt);
            // Roles are keyed by account id, not user id, so the account is looked up first. No
            // role delete happens when the user has no account.
            Long accId = getAccountIdForUser(userId);
            invalidateSessions(accId);
            if (accId != null) {
                crt = new Criteria(new Column("SDAuthorizedRole", "ACCOUNT_ID"), accId, 0);
                ResourcesUtil.getInstance().delete(crt);
            }
        }
        if (ServiceDeskUtil.isMSPOrSCP()) {
            if (ServiceDeskUtil.getInstance().IS_MAPS_ENABLED) {
                Criteria crt = new Criteria(new Column("UserLocation", "USERID"), userId, 0);
                ResourcesUtil.getInstance().delete(crt);
            }
        }
    }

    /**
     * Sites are replaced only when the user is not imported from AD, CSV or LDAP, the data object
     * holds a non-empty AaaUser table, and an API call sends at least one site. The old site list
     * is captured first. After the new mapping is added, the sites that were dropped are passed to
     * clearTechAssociation.
     */
    public void updateUserSiteDetails(RequesterDefForm form, DataObject updtDO) throws Exception {
        Boolean isImportFromCSV = form.getImportFromCSV();
        Boolean fromAD = form.getImportFromAD();
        Boolean isFromLDAP = form.getImportFromLDAP();
        String userID = form.getUserID();
        String[] associatedSites = form.getAssociatedSites();
        String isAdmin = null;
        String moduleName = "";
        boolean isFromApi = form.getIsFromAPI();
        boolean isAssetExplorer = ServiceDeskUtil.getInstance().isAssetBuild();
        // sites are not touched for users imported from AD, CSV or LDAP
        boolean isUpdateSite = (((fromAD == null) || (!fromAD)) && ((isImportFromCSV == null) || (!isImportFromCSV)) && ((isFromLDAP == null) || (!isFromLDAP)));

        if (updtDO.containsTable("AaaUser")) {
            if (!updtDO.isEmpty() && (!isFromApi || associatedSites.length!=0) && isUpdateSite) {
                Vector pre_asso_sites = new Vector();
                ArrayList sites = TechSiteMappingUtil.getInstance().getAssociatedSites(new Long(userID));
                Iterator it = sites.iterator();

                while (it.hasNext()) {
                    Long siteID = (Long) it.next();
                    if (siteID == null) {
                        // A missing site id is stored as the string "null" so it compares equal to
                        // the form's "null" entry.
                        pre_asso_sites.add("null");
                    } else {
                        pre_asso_sites.add(siteID.toString());
                    }
                }
                logger.log(Level.FINE, "pre_asso_sites before 33--->" + pre_asso_sites);
                // The snapshot must be taken before this delete, or there would be nothing left to
                // compare the new sites with.
                TechSiteMappingUtil.getInstance().deleteAssociatedSites(new Long(userID));
                Long createdID = (Long) updtDO.getFirstRow("AaaUser").get("USER_ID");
                DataObject sitedObj = null;
                // An absent site list is treated as the single "null" (no site) entry.
                if (associatedSites == null) {
                    associatedSites = new String[] { "null" };
                }
                if ((associatedSites != null) && (associatedSites.length > 0)) {
                    if (form instanceof TechnicianDefForm) {
                        TechnicianDefForm form2 = (TechnicianDefForm) form;
                        String[] assignedRoles = form2.getAssignedRoles();
                        if (assignedRoles != null) {
                            try {
                                if (!createdID.equals(ServiceDeskUtil.getInstance().getUserId())) {
                                    for (int i = 0; i < associatedSites.length; i++) {
                                        // Picking the "null" site for a user with an account adds
                                        // two role ids to the form's roles. For example, ["3","5"]
                                        // becomes ["3","5", id of "Resources not in any site", id
                                        // of "ViewRequestsNotInAnySite"], so the array is two
                                        // longer.
                                        if (associatedSites[i].equals("null") && (getAccountID(createdID) != null)) {
                                            if (assignedRoles == null) {
                                                throw new Exception("No Roles Assigned for this user");
                                            }
                                            String[] assignedRoles1 = new String[assignedRoles.length + 2];
                                            for (int j = 0; j < assignedRoles.length; j++) {
                                                assignedRoles1[j] = assignedRoles[j];
                                            }
                                            assignedRoles1[assignedRoles.length] = getRoleId("Resources not in any site").toString();
                                            assignedRoles1[assignedRoles.length + 1] = getRoleId("ViewRequestsNotInAnySite").toString();
                                            form2.setAssignedRoles(assignedRoles1);
                                        }
                                        logger.log(Level.FINE, "pre_asso_sites before 1--->" + pre_asso_sites);
                                        // Sites the user keeps are removed from the snapshot,
                                        // leaving only the ones being dropped.
                                        if (pre_asso_sites.contains(associatedSites[i].toString())) {
                                            pre_asso_sites.remove(associatedSites[i]);
                                        }
                                    }
                                } else {
                                    // A user editing their own record (createdID equals the
                                    // current user id) gets an empty snapshot, so no technician
                                    // association is cleared.
                                    pre_asso_sites.removeAllElements();
                                }
                            } catch (ServiceDeskException sde) {
                                logger.log(Level.WARNING, "Login for the user is not present so no need to associate the not in anysite roles.");
                            } catch (Exception ge) {
                                logger.log(Level.SEVERE, "Exception occurred while trying to associate roles to the user", ge);
                            }
                        }
                    }
                    sitedObj = setSiteAssociation(associatedSites, isAdmin, createdID, isAssetExplorer);
                }

                if (sitedObj != null) {
                    ResourcesUtil.getInstance().add(sitedObj);
                }

                if (isUpdateSite) {
                    Vector techVector = new Vector();
                    techVector.add(new Long(userID));
                    // Clears the technician association only for sites the user no longer has.
                    clearTechAssociation(pre_asso_sites, techVector);
                }
            }
        }
    }

    public Long getAccountIdForUser(Long userId) throws Exception {
        return new RememberMeUtil().getAccountID(userId);
    }

    public String[] getUserIDList(String[] ciIDArray) throws Exception {
        return null;
    }

    public Long[] getUserCiidArray(String[] userIds) throws Exception {
        return null;
    }

    /**
     * Every exception is logged and swallowed, so callers never see a failure.
     */
    public void updateUserDetails(String userID, Map requestParameterMap) {
        try {
            logger.log(Level.FINE, "Update - user {0} attributes being updated", new String[] { userID });
            TechnicianDefForm tdf = new TechnicianDefForm();
            tdf.setUserID(userID);
            Long userCiId = CMDBUtil.getInstance().getCIIDForUser(new Long(userID));
            Long userCITypeId = CMDBUtil.getInstance().getCITypeId(userCiId);
            tdf.setCiTypeId(userCITypeId.toString());
            HashMap<String, String> additionalFieldReturnMap = new HashMap<>();
            String[] userName = (String[]) requestParameterMap.get("REQUESTERID");
            // Only the first value of each parameter array is read, and an empty string counts as
            // absent.
            if ((userName != null) && (!"".equals(userName[0]))) {
                tdf.setFullName(userName[0]);
                additionalFieldReturnMap.put("CI_CI_CINAME", userName[0]);
            }
            String[] email = (String[]) requestParameterMap.get("EMAILID");
            if ((email != null) && (!"".equals(email[0]))) {
                tdf.setEmail(email[0]);
            }
            String[] contactNum = (String[]) requestParameterMap.get("CONTACTNUMBER");
            if ((contactNum != null) && (!"".equals(contactNum[0]))) {
                tdf.setPhone(contactNum[0]);
            }
            String[] mobileNum = (String[]) requestParameterMap.get("MOBILENO");
            if ((mobileNum != null) && (!"".equals(mobileNum[0]))) {
                tdf.setMobile(mobileNum[0]);
            }
            String[] deptID = (String[]) requestParameterMap.get("DEPARTMENTID");
            if ((deptID != null) && (!"".equals(deptID[0]))) {
                tdf.setDeptName(deptID[0]);
            }
            String[] module = (String[]) requestParameterMap.get("FROM");
            if ((module != null) && (!"".equals(module[0]))) {
                if ("INLINE".equals(module[0])) {
                    tdf.setIsFromRequest(true);
                }
            }
            Iterator keyItr = requestParameterMap.keySet().iterator();
            while (keyItr.hasNext()) {
                String parameter = (String) keyItr.next();
                String[] valueArr = (String[]) requestParameterMap.get(parameter);
                String value = "";
                if (valueArr != null) {
                    value = valueArr[0];
                }
                if(parameter.contains("IMPACT") && !MDHSettings.getInstance().isOrganizationAdmin() || (!parameter.startsWith("ATTRIBUTE_") && parameter.contains("IMPACT"))) {
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during user Update - user {0}", new String[] { userID });
            e.printStackTrace();
        }
    }

    /**
     * Clears REPORTINGTO on every SDUser row whose manager is one of the given ids, then saves all
     * the changed rows in one update.
     */
    public void updateReportingto(Object[] userid) throws Exception {
        logger.log(Level.FINE, "Going to delete reporting to user !!::{0}", userid.toString());
        Criteria reportingCrit = new Criteria(Column.getColumn("SDUser", "REPORTINGTO"), userid, 8);
        DataObject reportingToDo = DataAccessUtil.getInstance().get("SDUser", reportingCrit);
        Iterator it = reportingToDo.getRows("SDUser");
        Row report_row = null;
        while (it.hasNext()) {
            report_row = (Row) it.next();
            report_row.set("REPORTINGTO", (Long) null);
            reportingToDo.updateRow(report_row);
        }
        ResourcesUtil.getInstance().update(reportingToDo);
    }
    /**
     * The VIP span is used only when isVIP is true and the current user type is "Technician". The
     * name is escaped on both paths. A null name is appended as the text "null".
     */
    public String getRequesterNameWithVIPIcon(String reqName, Boolean isVIP) throws Exception {
        if ((isVIP != null) && isVIP && ("Technician".equals(ServiceDeskUtil.getInstance().getUserType()))) {
            StringBuffer value = new StringBuffer();
            value.append("<span class=\"vip-name-xs\" title=\"VIP user\">");
            value.append(escapeHtml(reqName));
            value.append("</span>");
            return value.toString();
        }
        StringBuffer value = new StringBuffer();
        value.append("<span>");
        value.append(escapeHtml(reqName));
        value.append("</span>");
        return value.toString();
    }

    /**
     * Escapes the five HTML-special characters and returns null for null input. For example, a<b &
     * "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void setVIPIconWithName (TransformerContext tableContext) throws Exception {
        setVIPIconWithName(tableContext,null);
    }

    /**
     * Does nothing unless "is_vipuser" is among the allowed API keys.
     */
    public void setVIPIconWithName (TransformerContext tableContext,String propName) throws Exception {
    	if ((UserAPIUtil.getInstance().getAllowedAPIKeys().contains("is_vipuser"))) {
            Boolean isVIPUser = (Boolean) tableContext.getAssociatedPropertyValue("ISVIPUSER");
            if(propName != null) {
            	Boolean isOnBehalfVIPUser = (Boolean) tableContext.getAssociatedPropertyValue("ONBEHALFOFVIP"); 
            	// Requester columns take the on-behalf VIP flag only when it is true. On-behalf
            	// columns take that flag as is, even when it is null.
            	if(("Requester".equals(propName) || "REQUESTER_NAME".equals(propName)) && ((isOnBehalfVIPUser != null) && (isOnBehalfVIPUser))) {
            		isVIPUser = isOnBehalfVIPUser;	
            	} else if("OnBehalfOf".equals(propName) || "OBOUSER_NAME".equals(propName)) {
            		isVIPUser = isOnBehalfVIPUser;
            	}
            }
            String reqName = (String) tableContext.getRenderedAttributes().get("VALUE");
            String attrKey = "VALUE";
            // When VALUE is the empty string, TRIMMED_VALUE is decorated instead, and the result
            // is written back under the same key it was read from.
            if ("".equals(reqName)) {
                reqName = (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
                attrKey = "TRIMMED_VALUE";
            }
            String value = getRequesterNameWithVIPIcon(reqName, isVIPUser);
            tableContext.getRenderedAttributes().put(attrKey, value);
        }
    }
    /**
     * This method is used to get userid basedon the objectguid
     * of the user
     * @param objectGUID
     * @return Long user id based on the objectguid
     * @throws Exception
     */
    public static Long getUserIdBasedOnObjectGUID(String objectGUID) throws Exception {
        // Only active users passing the MDHSettings user criteria match. The USERID of the first
        // matching row is returned, or null when none match.
        Long userid = null;
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDUser"));
        sq.addSelectColumn(Column.getColumn("ADUserProps", "*"));
        sq.addSelectColumn(Column.getColumn("SDUser", "*"));
        Join j = new Join("SDUser", "ADUserProps", new String[] { "USERID" }, new String[] { "USERID" }, 1);
        sq.addJoin(j);
        Criteria crit = new Criteria(Column.getColumn("ADUserProps", "OBJECTGUID"), objectGUID, 0);
        crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
        crit = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
        sq.setCriteria(crit);
        DataObject getUserIDForGUID = DataAccessUtil.getInstance().get(sq);
        if(!getUserIDForGUID.isEmpty() && getUserIDForGUID.containsTable("ADUserProps"))
        {
            Row r1 = getUserIDForGUID.getFirstRow("ADUserProps");
            userid = (Long)r1.get("USERID");
        }
        return userid;
    }
}
