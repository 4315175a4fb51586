package com.adventnet.servicedesk.setup.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Helpers for editing existing requester and technician accounts from admin forms, self-service
 * edits, and AD, LDAP or CSV imports.
 */
public class UserAdminUtil {

    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

    //To Update User Details
    public DataObject updateUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer, String strDomainName, boolean isFromExporImort, boolean isLog) throws Exception {
        // Updates a requester ("SDUser") or technician ("SDCrew") from the form and returns the
        // loaded user DataObject with the edits applied. The contact info row and approver
        // removals are written straight to the database. Any exception inside the try is rolled
        // back through AssetUtil, written to the system log and rethrown.
        String userID = form.getUserID();
        boolean isSchedulerCall = !MDHThreadLocal.isRequestFromWeb();
        boolean allowCommonField = false;
        boolean allowInstanceField = false;
        // This runs before the try block, so a null or non-numeric user id throws
        // NumberFormatException with no rollback and no failure log entry.
        boolean isRequesterAllowedToEdit = MDHUsers.getInstance().isPortalRequester(Long.valueOf(userID)) && "ShowAndEdit".equals(ServiceDeskUtil.getInstance().getReqDetailOption());

        // From here on strDomainName is never null. userDomain falls back to it below, so
        // userDomain is also never null, and the later userDomain.equals("None") cannot throw.
        if (strDomainName == null) {
            strDomainName = "-";
        }

        StringBuffer updBuf = new StringBuffer();
        String moduleName = "";
        String updateMyDetails = form.getUpdateMyDetails();
        String employeeID = form.getEmployeeID();
        String title = form.getTitle();
        String fullName = form.getFullName();
        String firstName = form.getFirstName();
        String middleName = form.getMiddleName();
        String lastName = form.getLastName();
        String ciName = null;
        String description = null;
        if (description == null) {
            description = form.getDescription();
        }
        String email = form.getEmail();
        String phone = form.getPhone();
        String mobile = form.getMobile();
        String deptName = form.getDeptName();
        String jobTitle = form.getJobTitle();

        String smsID = form.getSmsID();
        String userName = form.getUserName();
        String userPwd = form.getUserPwd();
        String reportingToid = form.getReportingToid();
        form.getAssociatedSites();
        form.getAssociatedQueues();
        String userDomain = form.getUserDomain();
        form.getIsFromAPI().booleanValue();
        form.getApproveLimit();
        form.getApproveLimitValue();
        boolean fromRequestModule = form.getIsFromRequest();
        new Long(System.currentTimeMillis());
        if (strDomainName != null && userDomain == null) {
            userDomain = strDomainName;
        }

        Boolean isPOApprover = form.getCanApprovePO();
        Boolean fromAD = form.getImportFromAD();
        Boolean fromLDAP = form.getImportFromLDAP();
        String ldap_id = form.getLdapId();
        Long ldapId = null;
        // A non-numeric LDAP id throws NumberFormatException here, outside the try block.
        if (ldap_id != null) {
            ldapId = Long.parseLong(ldap_id);
        }
        String userDn = form.getUserDn();

        // The audit text is built from the raw form input before any change is made. Blank values
        // show as "-". The same text is used for both the success and the failure system log
        // entries.
        updBuf.append("UserID:" + userID + " ,userName:" + (userName != null && !userName.trim().equals("") ? userName : "-") + " ,EmployeeID:" + (employeeID != null && !employeeID.trim().equals("") ? employeeID : "-") + " ,Title:" + (title != null && !title.trim().equals("") ? title : "-") + " ,FullName:" + (fullName != null && !fullName.trim().equals("") ? fullName : "-") + " ,FirstName:" + (firstName != null && !firstName.trim().equals("") ? firstName : "-") + " ,MiddleName:" + (middleName != null && !middleName.trim().equals("") ? middleName : "-") + " ,LastName:" + (lastName != null && !lastName.trim().equals("") ? lastName : "-") + " ,ciName:" + ciName + " ,Description:" + (description != null && !description.trim().equals("") ? description : "-") + " ,Email:" + (email != null && !email.trim().equals("") ? email : "-") + " ,Phone:" + (phone != null && !phone.trim().equals("") ? phone : "-") + " ,Mobile:" + (mobile != null && !mobile.trim().equals("") ? mobile : "-") + " ,DeptId:" + (deptName != null && !deptName.trim().equals("") ? deptName : "-") + " ,JobTitle:" + (jobTitle != null && !jobTitle.trim().equals("") ? jobTitle : "-") + " ,FromAD:" + (fromAD == null ? "false" : fromAD) + " ,smsID:" + (smsID != null && !smsID.trim().equals("") ? smsID : "-") + " ,Ldap_Id:" + (ldap_id != null && !ldap_id.trim().equals("") ? ldap_id : "-"));
        // Any user type other than "SDUser" is logged under the TECHNICIAN module.
        if (userType.equals("SDUser")) {
            moduleName = "REQUESTER";
        } else {
            moduleName = "TECHNICIAN";
        }

        Boolean phfromAD = false, mobfromAD = false, emfromAD = false, jofromAD = false, deptfromAD = false;
        DataObject updtDO = null;
        try {
            // Each flag is set only when the domain's AD mapping names a source attribute for that
            // field. On an AD import, only flagged fields are overwritten, so unmapped fields keep
            // their stored values.
            if (fromAD != null && fromAD == true) {
                SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
                Properties mapProps = mapUtil.getSDADMapping(strDomainName);
                String value = mapUtil.getADFieldName("phone", mapProps);
                if (!mapUtil.isNullOrEmpty(value)) {
                    phfromAD = true;
                }
                value = mapUtil.getADFieldName("mobile", mapProps);
                if (!mapUtil.isNullOrEmpty(value)) {
                    mobfromAD = true;
                }
                value = mapUtil.getADFieldName("email", mapProps);
                if (!mapUtil.isNullOrEmpty(value)) {
                    emfromAD = true;
                }
                value = mapUtil.getADFieldName("jobTitle", mapProps);
                if (!mapUtil.isNullOrEmpty(value)) {
                    jofromAD = true;
                }
                value = mapUtil.getADFieldName("department", mapProps);
                if (!mapUtil.isNullOrEmpty(value)) {
                    deptfromAD = true;
                }
                // Department also counts as AD-sourced when only site is mapped.
                if (!deptfromAD) {
                    value = mapUtil.getADFieldName("site", mapProps);
                    if (!mapUtil.isNullOrEmpty(value)) {
                        deptfromAD = true;
                    }
                }
            }
            // Under an MSP license, the department counts as AD-sourced whatever the mapping says.
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                deptfromAD = true;
            }

            // The lookup is limited to this user id and the SDUser criteria from MDH settings. A
            // user outside that scope gets the same "does not exist" error as a missing one.
            Criteria cr = new Criteria(Column.getColumn("AaaUser", "USER_ID"), Long.valueOf(userID), 0);
            cr = cr.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
            SelectQuery sq = ServiceDeskUtil.getInstance().getQueryForSDUserPersonality();
            sq.setCriteria(cr);
            DataObject editUserDO = DataAccessUtil.getInstance().get(sq);

            if (editUserDO.isEmpty()) {
                ServiceDeskException sde = new ServiceDeskException("User does not exist.");
                sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
                throw sde;
            }

            // Only an organization admin may grant the organization admin role.
            if (form.getIsOrgAdmin() && !MDHSettings.getInstance().isOrganizationAdmin()) {
                throw new Exception("You cannot add this role for the user....!");
            }

            boolean isImportedUser = false;
            boolean isFromCSV = form.getImportFromCSV();
            // Imported users (AD, LDAP or CSV) never get their VIP flag, manager role, service
            // request approver or PO approver settings changed below.
            if ((fromAD != null && fromAD) || (fromLDAP != null && fromLDAP) || isFromCSV) {
                isImportedUser = true;
            }

            if (editUserDO.containsTable("AaaUser")) {
                if ((allowCommonField || isRequesterAllowedToEdit)) {
                    if (fullName != null) {
                        // Runs of spaces collapse to one and the ends are trimmed, e.g. "  Jane
                        // Doe " becomes "Jane Doe".
                        fullName = fullName.trim().replaceAll(" +", " ");
                        editUserDO.set("AaaUser", "FIRST_NAME", fullName);
                    }
                    if (description != null) {
                        editUserDO.set("AaaUser", "DESCRIPTION", description);
                    }
                }
            }

            if (editUserDO.containsTable("SDUser")) {
                if (allowCommonField || isRequesterAllowedToEdit) {
                    // "-" and null both mean leave the stored value unchanged. The same holds for
                    // the name, id and SMS fields below.
                    if (employeeID != null && !employeeID.equals("-")) {
                        editUserDO.set("SDUser", "EMPLOYEEID", employeeID);
                    }
                    if (firstName != null && !firstName.equals("-")) {
                        editUserDO.set("SDUser", "FIRSTNAME", firstName);
                    }
                    if (middleName != null && !middleName.equals("-")) {
                        editUserDO.set("SDUser", "MIDDLENAME", middleName);
                    }
                    if (lastName != null && !lastName.equals("-")) {
                        editUserDO.set("SDUser", "LASTNAME", lastName);
                    }
                    // On an AD import the job title is written only when it is mapped and
                    // non-empty, so an empty AD attribute cannot clear the stored title.
                    if (jobTitle != null && !jobTitle.equals("-")) {
                        if (fromAD != null && fromAD == true) {
                            if (fromAD != null && fromAD == true && (jofromAD && !jobTitle.equals(""))) {
                                editUserDO.set("SDUser", "JOBTITLE", jobTitle);
                            }
                        } else {
                            editUserDO.set("SDUser", "JOBTITLE", jobTitle);
                        }
                    }
                    // An empty string clears the reporting manager. "-" or null leaves it
                    // unchanged.
                    if (reportingToid != null && !reportingToid.equals("-")) {
                        if (!reportingToid.equals("")) {
                            editUserDO.set("SDUser", "REPORTINGTO", reportingToid);
                        } else {
                            editUserDO.set("SDUser", "REPORTINGTO", null);
                        }
                    }
                    if (fromLDAP != null && fromLDAP) {
                        if (userDn != null) {
                            editUserDO.set("SDUser", "USER_DN", userDn);
                        }
                        if (ldapId != null) {
                            editUserDO.set("SDUser", "LDAP_ID", ldapId);
                        }
                        if (jofromAD) {
                            editUserDO.set("SDUser", "JOBTITLE", jobTitle);
                        }
                    }
                    if (smsID != null && !smsID.equals("-")) {
                        editUserDO.set("SDUser", "SMSMAILID", smsID);
                    }
                }
                String cost = form.getCost();
                // Cost is skipped for every AD import. LocaleUtil converts the locale-formatted
                // text first, and anything unparseable then fails in new Double, which rolls back
                // the whole update.
                if ((form.getImportFromAD() == null) || (form.getImportFromAD() != null && !form.getImportFromAD() && allowInstanceField)) {
                    if (cost != null && !cost.equals("") && !cost.equals("-")) {
                        cost = LocaleUtil.getInstance().getLocaleValue(cost);
                        editUserDO.set("SDUser", "COSTPERHOUR", new Double(cost));
                    }
                    editUserDO.set("SDUser", "ALLOWEDTOVIEWCOST", form.getAllowedToViewCost());
                }
                if (allowCommonField || isRequesterAllowedToEdit) {
                    // An AD import always resolves the domain. Otherwise "", "-" and "None" do not
                    // count as a domain. The login domain name is stored in upper case, except on
                    // IT360. If no domain id comes back, nothing is set.
                    if ((fromAD != null && fromAD) || (userDomain != null && !"".equals(userDomain) && !"-".equals(userDomain) && !"None".equalsIgnoreCase(userDomain))) {
                        Long domainID = addDomainName(userDomain);
                        if (domainID != null) {
                            editUserDO.set("SDUser", "DOMAIN_ID", domainID);
                            if (!ServiceDeskUtil.isIT360) {
                                editUserDO.set("AaaLogin", "DOMAINNAME", userDomain.toUpperCase());
                            }
                        }
                    } else if (userDomain.equals("None")) {
                        editUserDO.set("SDUser", "DOMAIN_ID", null);
                        editUserDO.set("AaaLogin", "DOMAINNAME", "-");
                    }
                    // The VIP flag changes only from the full admin edit. It is skipped on asset
                    // builds, from the request module, in self-edits (updateMyDetails set) and on
                    // imports.
                    if (!ServiceDeskUtil.getInstance().isAssetBuild() && !fromRequestModule && updateMyDetails == null && !isImportedUser) {
                        boolean isVIPUser = form.getIsVipUser();
                        editUserDO.set("SDUser", "ISVIPUSER", isVIPUser);
                    }
                }
            }

            // Self-edits and imports never change the manager role or approver membership.
            if (!isAssetExplorer && updateMyDetails == null && !isImportedUser) {
                //Update manager role and service request approver details of user
                Integer managerRole = form.getManagerRole();
                if (managerRole != null && allowCommonField) {
                    if (editUserDO.containsTable("UserManager")) {
                        editUserDO.set("UserManager", "MANAGERROLE", managerRole);
                    } else {
                        // A UserManager row is added only when none was loaded with the user.
                        Row umRow = new Row("UserManager");
                        umRow.set("USERID", new Long(userID));
                        umRow.set("MANAGERROLE", managerRole);
                        editUserDO.addRow(umRow);
                    }
                }
                Boolean isServiceApprover = form.getCanApproveSR();
                Boolean isServiceApproverConfiguredInDB = false;
                Row apprRow = new Row("SRApproverDetails", "APPROVER");
                apprRow.set("APPROVER", new Long(userID));
                // Membership is checked against the database, not editUserDO, because the user
                // query does not load approver rows.
                DataObject apprDO = DataAccessUtil.getInstance().get("SRApproverDetails", apprRow);
                if (apprDO.containsTable("SRApproverDetails")) {
                    isServiceApproverConfiguredInDB = true;
                }
                if (allowInstanceField) {
                    // getCanApproveSR must return a non-null value here. A null throws
                    // NullPointerException when it is unboxed.
                    if (isServiceApprover && !isServiceApproverConfiguredInDB) {
                        Row appRow = new Row("SRApproverDetails");
                        appRow.set("APPROVER", new Long(userID));
                        editUserDO.addRow(appRow);
                    } else if (!isServiceApprover && isServiceApproverConfiguredInDB) {
                        List<Long> users = new ArrayList<Long>(1);
                        users.add(new Long(userID));
                        // Removal goes straight to the database through deleteApproverDetails. It
                        // is not staged in editUserDO.
                        deleteApproverDetails(users);
                    }
                }
            }

            //Update the Default Project Role of the User
            if (!isAssetExplorer && (!MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))) {
                // The bridge is loaded by class name at runtime, so that class must be on the
                // classpath. In an MDH setup this step is skipped for organization admins.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                sdpBridge.setUserDefaultProjectRole(form, editUserDO);
            }

            if (updateMyDetails == null && !isImportedUser && allowInstanceField) {
                if (isPOApprover != null && isPOApprover) {
                    String limitType = form.getApproveLimit();
                    // -1 is kept for every limit type other than "LIMITED". "LIMITED" requires a
                    // numeric limit value.
                    Double limitCost = new Double(-1);
                    if ("LIMITED".equals(limitType)) {
                        limitCost = new Double(form.getApproveLimitValue());
                    }
                    // A new approver is always added. An existing approver is updated only when a
                    // limit type was sent, so an absent type keeps the stored limit.
                    if (isPurchaseApprover(new Long(userID)) == false) {
                        POUtil.addApproverDetails(new Long(userID), limitCost, new Long(0), true, "test");
                    } else if (limitType != null) {
                        POUtil.updateApproverDetails(new Long(userID), limitCost, new Long(0), true, "test");
                    }
                } else if (!form.getIsFromExporImort()) {
                    POUtil.updateApproverDetails(new Long(userID), new Double(-1), new Long(0), false, "test");
                }
            }

            //Update The Contact Information 
            Row editContactInfoRow = null;
            Row newRow = null;
            Row oldRow = null;
            Long editContID = null;
            boolean contInfoExists = editUserDO.containsTable("AaaUserContactInfo");
            Boolean moveAssetsAlso = form.getMoveAssetsAlso();

            if (allowCommonField || isRequesterAllowedToEdit) {
                if (contInfoExists) {

                    editContID = (Long) editUserDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
                    if (editContID != null) {
                        Row editContRow = new Row("AaaContactInfo");
                        editContRow.set("CONTACTINFO_ID", editContID);
                        DataObject editContactDO = DataAccessUtil.getInstance().get("AaaContactInfo", editContRow);
                        editContactInfoRow = editContactDO.getFirstRow("AaaContactInfo");
                        oldRow = new Row("AaaContactInfo");

                        // The second fetch gives oldRow its own copy. It keeps the pre-edit values
                        // while editContactInfoRow is changed below.
                        DataObject editContactDO1 = DataAccessUtil.getInstance().get("AaaContactInfo", editContRow);
                        oldRow = editContactDO1.getFirstRow("AaaContactInfo");

                        // Email, phone and mobile follow the same AD rule as job title: mapped and
                        // non-empty, or else any value other than "-".
                        if (email != null && !email.equals("-")) {
                            if (fromAD != null && fromAD == true) {
                                if (fromAD != null && fromAD == true && (emfromAD && !email.equals(""))) {
                                    editContactInfoRow.set("EMAILID", email);
                                }
                            } else {
                                editContactInfoRow.set("EMAILID", email);
                            }
                        }
                        if (phone != null && !phone.equals("-")) {
                            if (fromAD != null && fromAD == true) {
                                if (fromAD != null && fromAD == true && (phfromAD && !phone.equals(""))) {
                                    editContactInfoRow.set("LANDLINE", phone);
                                }
                            } else {
                                editContactInfoRow.set("LANDLINE", phone);
                            }
                        }
                        if (mobile != null && !mobile.equals("-")) {
                            if (fromAD != null && fromAD == true) {
                                if (fromAD != null && fromAD == true && (mobfromAD && !mobile.equals(""))) {
                                    editContactInfoRow.set("MOBILE", mobile);
                                }
                            } else {
                                editContactInfoRow.set("MOBILE", mobile);
                            }
                        }

                        newRow = editContactInfoRow;
                        // The contact row is saved immediately through ResourcesUtil and not
                        // through editUserDO. It stays saved even if a later step fails.
                        editContactDO.updateRow(editContactInfoRow);
                        ResourcesUtil.getInstance().update(editContactDO);
                    }

                } else {
                    //No contact info yet, so create a new row with the values
                    Row r_ed_contact = new Row("AaaContactInfo");
                    // A new contact row skips blank and "-" values. Under an AD import, only
                    // mapped fields are written.
                    if (email != null && !email.trim().equals("") && !email.trim().equals("-")) {
                        if (fromAD != null && fromAD == true) {
                            if (fromAD != null && fromAD == true && (emfromAD)) {
                                r_ed_contact.set("EMAILID", email);
                            }
                        } else {
                            r_ed_contact.set("EMAILID", email);
                        }
                    }
                    if (phone != null && !phone.equals("") && !phone.equals("-")) {
                        if (fromAD != null && fromAD == true) {
                            if (fromAD != null && fromAD == true && (phfromAD)) {
                                r_ed_contact.set("LANDLINE", phone);
                            }
                        } else {
                            r_ed_contact.set("LANDLINE", phone);
                        }
                    }
                    if (mobile != null && !mobile.equals("") && !mobile.equals("-")) {
                        if (fromAD != null && fromAD == true) {
                            if (fromAD != null && fromAD == true && (mobfromAD)) {
                                r_ed_contact.set("MOBILE", mobile);
                            }
                        } else {
                            r_ed_contact.set("MOBILE", mobile);
                        }
                    }
                    editUserDO.addRow(r_ed_contact);

                    Row r_ed_user_contact = new Row("AaaUserContactInfo");
                    r_ed_user_contact.set("USER_ID", new Long(userID));
                    // The link row takes its id from the new contact row, so both rows are added
                    // together in editUserDO.
                    r_ed_user_contact.set("CONTACTINFO_ID", r_ed_contact.get("CONTACTINFO_ID"));
                    editUserDO.addRow(r_ed_user_contact);
                }

                if (email != null && !email.equals("-")) {
                    String emailList = form.getMailList();
                    if (emailList != null) {
                        StringTokenizer emails = new StringTokenizer(emailList, ",");
                        ArrayList newEmails = new ArrayList();
                        ArrayList<String> oldEmails = new ArrayList<String>();
                        HashMap map = new HashMap();
                        while (emails.hasMoreTokens()) {
                            newEmails.add(emails.nextToken());
                        }
                        map.put("newEmails", newEmails);
                        Criteria cri = new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), new Long(userID), 0);
                        DataObject dObj = DataAccessUtil.getInstance().get("RequesterEMailIDs", cri);
                        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("RequesterEMailIDs")) {
                            Iterator itr = dObj.getRows("RequesterEMailIDs");
                            while (itr.hasNext()) {
                                Row row = (Row) itr.next();
                                String emailId = (String) row.get("EMAILID");
                                oldEmails.add(emailId);
                            }
                        }
                        map.put("oldEmails", oldEmails);
                        newEmails = new ArrayList();
                        newEmails.add(map);
                        DataObject historyDO = null;
                        DataObject ciHisDetailsDO = form.getCiHisDetailsDO();
                        if (historyDO != null && !historyDO.isEmpty()) {
                            if (ciHisDetailsDO != null) {
                                ciHisDetailsDO.merge(historyDO);
                                form.setCiHisDetailsDO(ciHisDetailsDO);
                            }
                        }
                    }
                    // This runs even when the mail list is null, as long as the primary email is
                    // neither null nor "-".
                    updateRequesterEmailIdsToDB(editUserDO, emailList, new Long(userID), isImportedUser);
                }

                // && binds tighter than ||. A manual edit updates the department whenever deptName
                // is non-null. An AD or LDAP import updates it only when the department is
                // AD-sourced or the import is from LDAP.
                if ((fromAD == null || !fromAD) && (fromLDAP == null || !fromLDAP) && deptName != null || ((fromAD != null && fromAD) || (fromLDAP != null && fromLDAP)) && (deptfromAD || ((fromLDAP != null && fromLDAP))) && deptName != null) {
                    Criteria cri = new Criteria(Column.getColumn("UserDepartment", "USERID"), new String[]{userID}, 8);
                    DataObject dObj = DataAccessUtil.getInstance().get("UserDepartment", cri);
                    String deprtmtId = deptName;
                    // "None" maps to department id 0. Any other value must parse as a Long, or the
                    // update fails and rolls back.
                    if ("None".equals(deprtmtId)) {
                        deprtmtId = "0";
                    }
                    if (deprtmtId != null) {
                        Long deprtId = Long.valueOf(deprtmtId);
                        if (!dObj.isEmpty()) {
                            Row row = dObj.getFirstRow("UserDepartment");
                            deprtId = (Long) row.get("DEPTID");
                        } else {
                            deprtId = Long.valueOf(0);
                        }
                        Long oldDeprtId = Long.valueOf(deprtmtId);
                        if (!deprtId.equals(oldDeprtId)) {
                            ArrayList array = new ArrayList();
                            array.add(oldDeprtId);
                            array.add(deprtId);
                            DataObject historyDO = null;
                            DataObject ciHisDetailsDO = form.getCiHisDetailsDO();
                            if (historyDO != null && !historyDO.isEmpty()) {
                                if (ciHisDetailsDO != null) {
                                    ciHisDetailsDO.merge(historyDO);
                                    form.setCiHisDetailsDO(ciHisDetailsDO);
                                }
                            }
                        }
                    }
                    // getMoveAssetsAlso must be non-null here, because it is unboxed.
                    updateDeptForUsers(new String[]{userID}, deptName, moveAssetsAlso.booleanValue());
                }

                String provideLogin = null, isAdmin = null;

                if (userType.equals("SDCrew")) {
                    TechnicianDefForm tForm = (TechnicianDefForm) form;
                    provideLogin = tForm.getProvideLogin();
                    isAdmin = tForm.getIsAdmin();

                    //***************UPDATE USER STATUS********************************
                    if (isAssetExplorer && (provideLogin != null && provideLogin.equalsIgnoreCase("on")) && !ServiceDeskUtil.isIT360) {
                        String tomove = tForm.getToMove();
                        if (DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), new Long(userID), 0), "NAME") != null) {
                            logger.log(Level.FINE, "this is testing");
                            if (editUserDO.containsTable("AaaLogin")) {
                                // Blank or "None" domains are stored as "-". This branch
                                // upper-cases the domain, and the other branch stores it as given.
                                if (strDomainName == null || "".equals(strDomainName.trim()) || "None".equals(strDomainName)) {
                                    strDomainName = "-";
                                }
                                Row aaalogin = editUserDO.getFirstRow("AaaLogin");
                                aaalogin.set("DOMAINNAME", strDomainName.toUpperCase());
                                editUserDO.updateRow(aaalogin);
                            }
                        }
                        // A non-null move target stamps the status update time. It adds the status
                        // row when it is missing and updates it otherwise.
                        if (tomove != null) {             //record the status update time

                            Row r_user_status = new Row("AaaUserStatus");
                            r_user_status.set("USER_ID", new Long(userID));
                            Row userStatusRow = editUserDO.findRow(r_user_status);
                            if (userStatusRow == null) {       // Status row is not present
                                r_user_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                                editUserDO.addRow(r_user_status);
                            } else {                      //status row is present
                                userStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                                editUserDO.updateRow(userStatusRow);
                            }
                        }
                    } else {
                        if ((provideLogin != null && provideLogin.equalsIgnoreCase("on")) && editUserDO.containsTable("AaaLogin")) {
                            if (strDomainName == null || "".equals(strDomainName.trim()) || "None".equals(strDomainName)) {
                                strDomainName = "-";
                            }
                            Row aaalogin = editUserDO.getFirstRow("AaaLogin");
                            aaalogin.set("DOMAINNAME", strDomainName);
                            editUserDO.updateRow(aaalogin);
                        }
                    }
                }

                // The login name is reset whenever a user name is given. The password is
                // overwritten only for CSV imports, and only when the CSV_User_Import setting
                // Override_LocalAuth_Password is "true". If that setting cannot be read, it counts
                // as "false".
                if (userName != null && !userName.trim().equals("")) {
                    resetLoginName(form);
                    if (userPwd != null && !userPwd.trim().equals("") && form.isDataFromCSVFile()) {
                        String paramValue = "false";
                        try {
                            paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("Override_LocalAuth_Password", "CSV_User_Import", "false");
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Exception is getting while fetching GlobalConfig table Override_LocalAuth_Password row {0}", ex);
                        }

                        if ("true".equalsIgnoreCase(paramValue)) {
                            AuthUtil.changePasswordForUser(userName, "AdventNetServiceDesk", null, userPwd, strDomainName);
                        }
                    }
                }
                
                // assign SDGuest role to the technician
                if(ServiceDeskUtil.isIT360 && form instanceof TechnicianDefForm){
                    TechnicianDefForm tForm = (TechnicianDefForm)form;

                    provideLogin = tForm.getProvideLogin();
                    
                    int roleLength = 0;
                    String[] assignedRoles = tForm.getAssignedRoles();
                    if(assignedRoles != null){
                        roleLength = assignedRoles.length;
                    }
                    
                    // The role array is two slots longer than the assigned roles, and SDGuest goes
                    // right after them. With 3 roles, the length is 5, SDGuest sits at [3] and [4]
                    // stays null.
                    String[] assignedRoles1 = new String[roleLength+2];
                    for(int j=0;j < roleLength;j++){
                        assignedRoles1[j] = assignedRoles[j];
                    }
                   // Technicians will have SDGuest role always
                    assignedRoles1[roleLength] = getRoleId("SDGuest").toString();
                    tForm.setAssignedRoles(assignedRoles1);
                    
                    // Roles are associated only when the user has an account id.
                    Long accountID =getAccountID(new Long(userID));
                    if(accountID != null){
                      associateRoles(accountID,tForm);
                    }
                    
                }
            }

            JSONObject userUDFJSON = form.getUserUDFJSON();
            // getUserUDFJSON must return non-null. Additional fields are sent through the v3
            // "/usercis" API. A failed status is only logged and does not roll back the update.
            if (userUDFJSON.length() > 0) {
                JSONObject listInfo = new JSONObject();
                listInfo.put("user_udf_fields", userUDFJSON);
                String urlPath = "/usercis";
                NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                JSONObject apiResponse = SDPAPIUtil.getJSONObjectForEntity("user",Long.parseLong(userID), EntityOperation.UPDATE,listInfo,navInfo,false,null);
                String status=(String) ((JSONObject) apiResponse.get("response_status")).get("status");
                if ("success".equals(status)) {
                    logger.log(Level.INFO, "user additional fields updated successfully");
                }
                else {
                    logger.log(Level.SEVERE, "user additional fields updation failed");
                }
            }

            updtDO = editUserDO;
            // Success is logged only when isLog is set. Failures are always logged.
            if (isLog) {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, updBuf.toString(), "", 2, 2);
            }
        } catch (Exception e) {
            // The rollback runs before the log entry, and the original exception is rethrown
            // unchanged.
            AssetUtil.getInstance().rollback();
            e.printStackTrace();
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, "Exception while updating the Requester details - " + updBuf.toString(), e.toString(), 1, 2);
            throw e;
        } finally {
            /* Log the report cache directory of the modified technician. */
            if ("SDCrew".equalsIgnoreCase(userType)) {
                // getRootDir must end with a separator, because "reports" is appended directly.
                // Whether the update succeeds or fails, this block only logs the path and deletes
                // nothing.
                String fileDir = SDDataManager.getInstance().getRootDir() + "reports" + File.separator + userID;
                String logStr = "Going to clear report cache directory for the technician.  Directory to be deleted : " + fileDir;
                logger.log(Level.INFO, logStr);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, logStr, "", 2, 2);
            }
        }
        return updtDO;
    }
}
