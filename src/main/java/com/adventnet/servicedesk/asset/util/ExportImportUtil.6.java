package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.DistributedScanLoggerAction;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.File;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Imports users and domains from data exported by a remote server. Users go through the v3 API and
 * domains go straight to persistence.
 */
public class ExportImportUtil {

    private ResourcesUtil persistenceRemote;
    private static Logger logger;
    private static final Properties SECURITY_PROPERTIES = new Properties() {
        {
            // External general and parameter entities are turned off, so the SAX parser does not
            // resolve entity references that point outside the imported XML.
            put("http://xml.org/sax/features/external-general-entities", false);
            put("http://xml.org/sax/features/external-parameter-entities", false);
        }
    };

    /**
     * Reads every "_user_" XML file of a scan. For each AaaUser row other than "System" it updates
     * the matching local user or adds a new one. Returns the number of rows that failed.
     */
    public int importUsers(File file, Long cTime, Long siteId, Long regionId) throws Exception {
        logger.log(Level.INFO, "Starting importUsers");

        // The directory name is "scandata_" followed by this timestamp, so cTime must give the
        // same suffix that was used when the scan data was unpacked.
        String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm_ss_SSS");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        String directory = exportDir + File.separator + "scandata" + "_" + dateTime;
        int failedImportUsersCount = 0;

        System.currentTimeMillis();
        // The given file must be an existing directory. Otherwise listFiles returns null and the
        // loop throws before any user is processed.
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            File completefile = files[i];
            String newFileName = completefile.getName();
            // Only files whose names contain "_user_" are parsed. The XML is read from the
            // timestamped scandata directory under the export root, so a file listed in the given
            // folder must also exist there under the same name.
            if (newFileName.indexOf("_user_") != -1) {
                String filePath = directory + File.separator + newFileName;
                DataObject scannedDO = Xml2DoConverter.transform(filePath, SECURITY_PROPERTIES);
                //Remove System user
                String sysUserName = "System";

                if (scannedDO.containsTable("AaaUser")) {
                    Iterator aaaUserRows = scannedDO.getRows("AaaUser");
                    while (aaaUserRows.hasNext()) {
                        String userName = null;
                        String domainName = null;
                        String emailId = null;
                        try {
                            Row aaaUserRow = (Row) aaaUserRows.next();

                            // The "System" account is matched on FIRST_NAME and never imported.
                            if (sysUserName.equals(aaaUserRow.get("FIRST_NAME"))) {
                                continue;
                            }

                            Object user_Id = aaaUserRow.get("USER_ID");
                            boolean isUserAlreadyAvailable = false;
                            boolean canAddUser = true;
                            Long userId = null;
                            Criteria c3 = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), user_Id, 0);
                            Iterator aaaLoginRows = scannedDO.getRows("AaaLogin", c3);
                            Row aaaloginRow = null;
                            // When several rows match, the last one returned wins. If none match,
                            // the row stays null and the name and domain stay null.
                            while (aaaLoginRows.hasNext()) {//getting aaalogin row of particular user id
                                aaaloginRow = (Row) aaaLoginRows.next();//for particular user
                            }

                            if (aaaloginRow != null) {
                                userName = (String) aaaloginRow.get("NAME");
                                domainName = (String) aaaloginRow.get("DOMAINNAME");
                            }

                            Row aaaUserContactInfoRow = null;
                            Row aaaContactInfoRow = null;
                            Criteria aaaUserConInfoCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), user_Id, 0);
                            Iterator aaaUserConInfoRows = scannedDO.getRows("AaaUserContactInfo", aaaUserConInfoCriteria);
                            while (aaaUserConInfoRows.hasNext()) {//getting aaauser contact info row of particular user_id
                                aaaUserContactInfoRow = (Row) aaaUserConInfoRows.next();
                            }

                            if (aaaUserContactInfoRow != null) {
                                Object contactInfo_Id = aaaUserContactInfoRow.get("CONTACTINFO_ID");
                                aaaContactInfoRow = new Row("AaaContactInfo");
                                aaaContactInfoRow.set("CONTACTINFO_ID", contactInfo_Id);
                                aaaContactInfoRow = scannedDO.findRow(aaaContactInfoRow);
                                if (aaaContactInfoRow != null) {
                                    emailId = (String) aaaContactInfoRow.get("EMAILID");
                                }
                            }

                            // Check if the user is already present in the SQL DB. If yes update the userDetails with Remote Server info
                            userId = UserAdminUtil.getInstance().getUserIdToUpdate(emailId, userName, domainName);

                            logger.log(Level.INFO, "DEBUG :USERIDDDDDDDDDDDDDD : {0}", userId);
                            RequesterDefForm rdf = new RequesterDefForm();
                            // Whether the user already exists decides how the department is looked
                            // up and whether rdf becomes a technician form.
                            if (userId != null) {
                                boolean isTechnician = UserAdminUtil.getInstance().isTechnician(new Long(userId));
                                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                                    if (isTechnician) {
                                        DistributedScanLoggerAction.importLog("Ignoring " + userId + " : Technicians cannot be imported from remote AE");
                                        canAddUser = false;
                                    } else if (!(MSPFactory.getAccountUtil().getAccountForSite(siteId)).equals(MSPFactory.getAccountUtil().getRequesterAccount(userId))) {
                                        DistributedScanLoggerAction.importLog("Failure " + userId + " : Requester doesn't belong to the site used for import");
                                        failedImportUsersCount++;
                                        canAddUser = false;
                                    }
                                }
                                logger.log(Level.INFO, "DEBUG :set isUserAlreadyAvailable as true");
                                isUserAlreadyAvailable = true;

                                if (isTechnician) {
                                    rdf = new TechnicianDefForm();
                                }
                            }

                            JSONObject userInputData = new JSONObject();

                            userInputData.put("name", (String) aaaUserRow.get("FIRST_NAME"));

                            // A missing or empty description is sent as "-".
                            if (aaaUserRow.get("DESCRIPTION") != null && !"".equals((String) aaaUserRow.get("DESCRIPTION"))) {
                                userInputData.put("description", (String) aaaUserRow.get("DESCRIPTION"));
                            } else {
                                userInputData.put("description", "-");
                            }

                            if (aaaContactInfoRow != null) {
                                userInputData.put("email_id", (String) aaaContactInfoRow.get("EMAILID"));
                                userInputData.put("phone", (String) aaaContactInfoRow.get("LANDLINE"));
                                userInputData.put("mobile", (String) aaaContactInfoRow.get("MOBILE"));
                            }

                            Long userDeptId = getDepartmentId(scannedDO, siteId, user_Id, isUserAlreadyAvailable);

                            // The department is sent only when one was resolved.
                            if (userDeptId != null) {
                                JSONObject deptJSON = new JSONObject();
                                deptJSON.put("id", userDeptId.toString());
                                userInputData.put("department", deptJSON);
                            }

                            // SDUser is matched on USERID, not on USER_ID like the Aaa tables.
                            Row sduser = scannedDO.getRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), user_Id, 0));
                            if (sduser != null) {
                                userInputData.put("employee_id", (String) sduser.get("EMPLOYEEID"));
                                userInputData.put("jobtitle", (String) sduser.get("JOBTITLE"));
                                userInputData.put("first_name", (String) sduser.get("FIRSTNAME"));
                                userInputData.put("middle_name", (String) sduser.get("MIDDLENAME"));
                                userInputData.put("last_name", (String) sduser.get("LASTNAME"));
                                userInputData.put("sms_mail_id", (String) sduser.get("SMSMAILID"));
                            }

                            Criteria c = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), user_Id, 0);
                            Iterator aaaloginRows = scannedDO.getRows("AaaLogin", c);
                            Row aaalogin = null;
                            while (aaaloginRows.hasNext()) {//getting aaalogin row of particular user id
                                aaalogin = (Row) aaaloginRows.next();//for particular user
                            }

                            if (aaalogin != null) {

                                userInputData.put("login_name", (String) aaalogin.get("NAME"));

                                String userPassword = null;
                                String salt = null;

                                Criteria accountCri = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), (Object) aaalogin.get("LOGIN_ID"), 0);
                                Iterator aaaAccountRows = scannedDO.getRows("AaaAccount", accountCri);
                                Row aaaAccount = null;
                                while (aaaAccountRows.hasNext()) {
                                    aaaAccount = (Row) aaaAccountRows.next();
                                }
                                if (aaaAccount != null) {
                                    Criteria accountPassCri = new Criteria(Column.getColumn("AaaAccPassword", "ACCOUNT_ID"), (Object) aaaAccount.get("ACCOUNT_ID"), 0);
                                    Iterator aaaAccPasswordRows = scannedDO.getRows("AaaAccPassword", accountPassCri);
                                    Row aaaAccPassword = null;
                                    while (aaaAccPasswordRows.hasNext()) {
                                        aaaAccPassword = (Row) aaaAccPasswordRows.next();
                                    }
                                    if (aaaAccPassword != null) {

                                        Criteria passCri = new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), (Object) aaaAccPassword.get("PASSWORD_ID"), 0);
                                        Iterator AaaPasswordRows = scannedDO.getRows("AaaPassword", passCri);
                                        Row AaaPassword = null;
                                        while (AaaPasswordRows.hasNext()) {
                                            AaaPassword = (Row) AaaPasswordRows.next();
                                        }

                                        if (AaaPassword != null) {
                                            userPassword = (String) AaaPassword.get("PASSWORD");
                                            salt = (String) AaaPassword.get("SALT");
                                        }

                                    }
                                }

                                // This is reached only when a login row exists. The AaaLogin,
                                // AaaAccount, AaaAccPassword and AaaPassword chain must be
                                // complete and carry a salt. Otherwise this throws, the catch
                                // below counts the row as failed, and no API call is made. A user
                                // with no login row skips the credential fields altogether.
                                if (userPassword == null || salt == null) {
                                    throw new Exception("Password has not been set");
                                }
                                userInputData.put("isFrom", "REMOTEDATA");
                                userInputData.put("password", userPassword);
                                userInputData.put("salt", salt);

                                String domainNameStr = (String) aaalogin.get("DOMAINNAME");

                                JSONObject domainJSON = new JSONObject();
                                // A domain of "-" is treated the same as no domain and is sent as
                                // JSON null.
                                if (domainNameStr != null && !domainNameStr.equals("-")) {
                                    Long domainID = CSVAssetUtil.getInstance().getDomainId(domainNameStr, true);
                                    domainJSON.put("id", domainID);
                                    domainJSON.put("name", domainNameStr);
                                    userInputData.put("domain", domainJSON);
                                } else if (domainNameStr == null || domainNameStr.equals("-")) {
                                    userInputData.put("domain", JSONObject.NULL);
                                }
                            }

                            // Check if the user is already present in the SQL DB. If yes update the userDetails with Remote Server info
                            userId = UserAdminUtil.getInstance().getUserIdToUpdate(emailId, userName, domainName);
                            logger.log(Level.INFO, "DEBUG : USERID ExportImport : {0}", userId);
                            userInputData.put("dataFrom", "RemoteServer");
                            // The isSchedule flag is set only when no user is bound to the thread.
                            // The finally block removes it under the same test, so the flag does
                            // not carry over to later rows handled on this thread.
                            if (MDHThreadLocal.getUserId() == null) {
                                MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
                            }
                            if (userId != null) {
                                logger.log(Level.INFO, "User Already Exists");

                                boolean isTechnician = UserAdminUtil.getInstance().isTechnician(new Long(userId));
                                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                                    if (isTechnician) {
                                        DistributedScanLoggerAction.importLog("Ignoring " + userId + " : Technicians cannot be imported from remote AE");
                                        canAddUser = false;
                                    } else if (!(MSPFactory.getAccountUtil().getAccountForSite(siteId)).equals(MSPFactory.getAccountUtil().getRequesterAccount(userId))) {
                                        DistributedScanLoggerAction.importLog("Failure " + userId + " : Requester doesn't belong to the site used for import");
                                        failedImportUsersCount++;
                                        canAddUser = false;
                                    }

                                    // Under an MSP license, a matching technician or a requester
                                    // from another account is not updated. The skip is written to
                                    // the system log, and continue moves to the next row while the
                                    // finally block still runs.
                                    if (!canAddUser) {
                                        StringBuffer addBuf = new StringBuffer();
                                        addBuf.append("UserName:" + ((rdf.getUserName() != null && !rdf.getUserName().trim().equals("")) ? rdf.getUserName() : "-") + " ,EmployeeID:" + ((rdf.getEmployeeID() != null && !rdf.getEmployeeID().trim().equals("")) ? rdf.getEmployeeID() : "-") + " ,Title:" + ((rdf.getTitle() != null && !rdf.getTitle().trim().equals("")) ? rdf.getTitle() : "-") + " ,FullName:" + ((rdf.getFullName() != null && !rdf.getFullName().trim().equals("")) ? rdf.getFullName() : "-") + " ,Email:" + ((rdf.getEmail() != null && !rdf.getEmail().trim().equals("")) ? rdf.getEmail() : "-") + " ,Phone:" + ((rdf.getPhone() != null && !rdf.getPhone().trim().equals("")) ? rdf.getPhone() : "-") + " ,Mobile:" + ((rdf.getMobile() != null && !rdf.getMobile().trim().equals("")) ? rdf.getMobile() : "-") + " ,DeptId:" + ((rdf.getDeptName() != null && !rdf.getDeptName().trim().equals("")) ? rdf.getDeptName() : "-") + " ,JobTitle:" + ((rdf.getJobTitle() != null && !rdf.getJobTitle().trim().equals("")) ? rdf.getJobTitle() : "-") + " ,FromAD:" + ((rdf.getImportFromAD() == null) ? "false" : rdf.getImportFromAD()) + " ,UserDomain:" + ((rdf.getUserDomain() != null && !rdf.getUserDomain().trim().equals("")) ? rdf.getUserDomain() : "-") + " ,smsID:" + ((rdf.getSmsID() != null && !rdf.getSmsID().trim().equals("")) ? rdf.getSmsID() : "-") + " ,Ldap_Id:" + ((rdf.getLdapId() != null && !rdf.getLdapId().trim().equals("")) ? rdf.getLdapId() : "-"));
                                        if (isTechnician) {
                                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "REQUESTERS", addBuf.toString() + " has not been imported as this user is already present as a technician.", "", 1, 1);
                                        } else {
                                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "REQUESTERS", addBuf.toString() + " has not been imported as this user is already present in a different account.", "", 1, 1);
                                        }
                                        continue;
                                    }
                                }

                                Long userCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getCIIDForUser(userId));
                                userInputData.put("citype_id", userCITypeId);

                                APIRequest apiRequest = null;
                                Object loginName = ServiceDeskUtil.getInstance().getLoginNameFor(userId);

                                // A recorded login name means the requester has already signed in
                                // here. The imported password and salt are dropped and the
                                // existing credentials stay.
                                if (loginName != null) { //Means the requester already logged into SDP, so we should avoid the MIGRATION of password/salt from AE
                                    userInputData.remove("password");
                                    userInputData.remove("salt");
                                }
                                // In an MDH setup the record goes through the "orguser" entity,
                                // otherwise through "user".
                                if (MDHSettings.getInstance().isMDHSetup()) {
                                    apiRequest = SDPAPIUtil.invokeAPICall("orguser", userId, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
                                } else {
                                    apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
                                }
                                // Any final status other than success counts the row as failed,
                                // and the message list of the first message is logged.
                                if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                                    logger.log(Level.INFO, "user Updated Successfully using API while processing Remote Data");
                                } else {
                                    logger.log(Level.INFO, "user Update failed using API while processing Remote Data");
                                    logger.log(Level.INFO, "Error while updating user :{0}", ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"));
                                    failedImportUsersCount++;
                                    DistributedScanLoggerAction.importLog("User : " + userName + " DomainName : " + domainName + " EmailId : " + emailId);
                                }
                            } else {
                                APIRequest apiRequest = null;
                                if (MDHSettings.getInstance().isMDHSetup()) {
                                    apiRequest = SDPAPIUtil.invokeAPICall("orguser", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
                                } else {
                                    apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
                                }
                                if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                                    logger.log(Level.INFO, "user Imported Successfully using API while processing Remote Data");
                                } else {
                                    logger.log(Level.INFO, "user Imported failed using API while processing Remote Data");
                                    logger.log(Level.INFO, "Error while addding user :{0}", ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"));
                                    failedImportUsersCount++;
                                    DistributedScanLoggerAction.importLog("User : " + userName + " DomainName : " + domainName + " EmailId : " + emailId);
                                }
                            }

                        } catch (Exception e) {
                            failedImportUsersCount++;
                            DistributedScanLoggerAction.importLog("User : " + userName + " DomainName : " + domainName + " EmailId : " + emailId, e);
                        } finally {
                            if (MDHThreadLocal.getUserId() == null) {
                                MDHThreadLocal.removeAdditionalInfo("isSchedule");
                            }
                        }
                    }

                }

            }
        }

        // The count covers failed rows only. Skipped System rows and ignored technicians are not
        // included, but requesters rejected for belonging to another account are.
        return failedImportUsersCount;
    }

    /**
     * Copies each domain whose name is not yet stored, together with its OUs and their relation
     * rows. A domain that is already present is skipped along with all of its OUs.
     */
    private void addDomainInfo(DataObject domainDO, Long siteID) throws Exception {
        Criteria domainCriteria = null;
        DataObject allDomainDO = persistenceRemote.constructDataObject();

        Iterator domainRows = domainDO.getRows("DomainInfo");
        while (domainRows.hasNext()) {
            Row domainRow = (Row) domainRows.next();
            String domainName = (String) domainRow.get("DOMAINNAME");
            domainCriteria = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), (Object) domainName, 0, false);
            DataObject available_domainDO = persistenceRemote.get("DomainInfo", domainCriteria);
            if (!available_domainDO.containsTable("DomainInfo")) {
                allDomainDO.addRow(domainRow);

                Object domainId = domainRow.get("DOMAINID");

                // Under an MSP license, each new domain is also mapped to the site, with the site
                // id stored as ACCOUNTID.
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    Row damRow = new Row("DomainAccountMapping");
                    damRow.set("DOMAINID", domainId);
                    damRow.set("ACCOUNTID", siteID);
                    allDomainDO.addRow(damRow);
                }

                domainCriteria = new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainId, 0);
                Iterator adOrgUnitRows = domainDO.getRows("ADOrganizationalUnits", domainCriteria);
                while (adOrgUnitRows.hasNext()) {
                    Row adOrgUnitRow = (Row) adOrgUnitRows.next();
                    allDomainDO.addRow(adOrgUnitRow);

                    Object ouid = adOrgUnitRow.get("OUID");

                    Row adOUsRelationInfoRow = new Row("ADOUsRelationInfo");
                    adOUsRelationInfoRow.set("OUID", ouid);
                    // findRow gives at most one relation row per OU. When there is none, the OU is
                    // added without one.
                    adOUsRelationInfoRow = domainDO.findRow(adOUsRelationInfoRow);

                    if (adOUsRelationInfoRow != null) {
                        allDomainDO.addRow(adOUsRelationInfoRow);
                    }
                }
            }
        }
        // Nothing is written when every domain already existed.
        if (allDomainDO.containsTable("DomainInfo")) {
            persistenceRemote.add(allDomainDO);
        }
    }

}
