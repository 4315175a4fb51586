package com.calvodex.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecuritySettingsUtil {

    private static Logger logger = Logger.getLogger(SecuritySettingsUtil.class.getName());

    /**
     * One entry per user holding the SDOrgAdmin role, with keys id, name and email_id. A missing
     * or empty email is stored as the literal string "null". Exceptions are printed and swallowed,
     * so a failed query yields an empty array.
     */
    private JSONArray getAllNotifyTechncianDetails() throws Exception {
        JSONArray allTechnicians = new JSONArray();
        try {
            SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
            sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            sqImpl.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));

            sqImpl.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
            sqImpl.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
            sqImpl.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));

            sqImpl.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            sqImpl.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));

            // Only holders of the SDOrgAdmin role are listed.
            sqImpl.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDOrgAdmin", 0));
            DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);


            // If any of the three tables is absent from the result, no technician is returned at
            // all.
            if (dObject.containsTable("AaaUser") && dObject.containsTable("AaaUserContactInfo") && dObject.containsTable("AaaContactInfo")) {
                JSONObject technician = null;
                Row rowObj = null;
                Criteria cri = null;
                Long userId = null;
                Long contactInfoID = null;
                String emailID = null;
                Iterator itr = dObject.getRows("AaaUser");
                while (itr.hasNext()) {
                    technician = new JSONObject();
                    rowObj = (Row) itr.next();
                    userId = (Long) rowObj.get("USER_ID");
                    technician.put("id", userId);
                    technician.put("name", (String) rowObj.get("FIRST_NAME"));

                    cri = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0);
                    // These lookups search the already fetched DataObject; they do not query the
                    // database again.
                    rowObj = dObject.getRow("AaaUserContactInfo", cri);
                    if (rowObj != null) {
                        contactInfoID = (Long) rowObj.get("CONTACTINFO_ID");
                        cri = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoID, 0);
                        rowObj = dObject.getRow("AaaContactInfo", cri);
                        if (rowObj != null) {
                            emailID = (String) rowObj.get("EMAILID");
                            if (emailID == null || "".equals(emailID)) {
                                emailID = "null";
                            }
                        }
                    }
                    technician.put("email_id", emailID);
                    allTechnicians.put(technician);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allTechnicians;
    }

    /**
     * Removes the given ids from NotifyLockedAccountTo, touching only ids already stored. An empty
     * table or no matching ids makes this a no-op.
     */
    public void disableAccountLockNotificationForTechnician(Long[] notificationDisabledUserIds) throws Exception {
        ArrayList<Long> existingNotifyTechnicianList = new ArrayList<Long>();
        Row rowObj = null;

        DataObject dObject = DataAccessUtil.getInstance().get("NotifyLockedAccountTo", (Criteria) null);
        if (dObject.containsTable("NotifyLockedAccountTo")) {
            rowObj = null;
            Iterator it = dObject.getRows("NotifyLockedAccountTo");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                existingNotifyTechnicianList.add((Long) rowObj.get("TECHNICIANID"));
            }
        }

        if (existingNotifyTechnicianList.size() > 0) {
            ArrayList<Long> filterUserIDs = new ArrayList<Long>();
            for (Long userID : notificationDisabledUserIds) {
                if (existingNotifyTechnicianList.contains(userID)) {
                    // userID is a Long, so this calls remove(Object) and removes by value.
                    // Unboxing it to int would call remove(int) and remove by index instead.
                    // Because the id leaves the list here, a duplicate id in the input fails the
                    // contains check and is deleted only once.
                    existingNotifyTechnicianList.remove(userID);
                    filterUserIDs.add(userID);
                }
            }

            if (filterUserIDs.size() > 0) {
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("NotifyLockedAccountTo", "TECHNICIANID"), filterUserIDs.toArray(), 8));
                // With no recipients left, both notification channels are switched off.
                if (existingNotifyTechnicianList.size() == 0) {
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EMAIL_NOTIFICATION", "SECURITY_SETTINGS", "false");
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("TECHNICIAN_SPACE_NOTIFICATION", "SECURITY_SETTINGS", "false");
                } else {
                    // Otherwise the email channel stays on only if some recipient's email_id
                    // differs from the localized "no email" text of the current user's bundle. The
                    // technician-space flag is not changed on this path.
                    boolean emailNotify = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("EMAIL_NOTIFICATION", "SECURITY_SETTINGS"));
                    if (emailNotify) {
                        boolean isUserHaveEmailID = false;
                        JSONArray notifyTechnicians = new LoginUtil().getNotifyTechniciansDetails();
                        JSONObject techObj = null;
                        String emailID = null;
                        String commonEmail = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.no.email");

                        for (int i = 0; i < notifyTechnicians.length(); i++) {
                            techObj = notifyTechnicians.getJSONObject(i);
                            emailID = techObj.getString("email_id");
                            if (!commonEmail.equals(emailID)) {
                                isUserHaveEmailID = true;
                                break;
                            }
                        }

                        if (!isUserHaveEmailID) {
                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EMAIL_NOTIFICATION", "SECURITY_SETTINGS", "false");
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets IS_CAPTCHA_AUTH_ENABLED to false on every LockedAccountDetails row whose account id is
     * currently marked locked. The subquery supplies those ids.
     */
    private void disableCaptchaAuthFoLockedUsers() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
        sql.addSelectColumn(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"));
        sql.setCriteria(new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, 0));
        Column dc = new DerivedColumn("ACCOUNT_ID", sql);
        UpdateQueryImpl uQuery = new UpdateQueryImpl("LockedAccountDetails");
        uQuery.setCriteria(new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), dc, 8));
        uQuery.setUpdateColumn("IS_CAPTCHA_AUTH_ENABLED", Boolean.FALSE);
        DataAccessUtil.getInstance().update(uQuery);
    }

    /**
     * Returns a status/message JSON instead of throwing: any exception inside the try becomes
     * status "Failure" with the exception's message. Only the snapshot read on the next line sits
     * outside the try and can throw.
     */
    public JSONObject getUpdatePasswordPolicy(JSONObject pwd_Policy) throws Exception {
        JSONObject oldJSON = getPasswordPolicy();
        JSONObject jsonResponse = new JSONObject();
        boolean isForcePasswordReset = false;
        String status = "Success";
        String message = "Pasword policy configuration updated successully.";
        try {
            String pwdConfValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("Password_Policy", "LocalAuth");
            String errorLogMsg = "Password policy configurations updated.";
            if (pwd_Policy.has("forcePasswordReset")) {
                /* Force password reset systemlog messages */
                String forcePasswordLogMsg = null;
                isForcePasswordReset = pwd_Policy.getBoolean("forcePasswordReset");
                // "Profile 2" must exist. Without it the exception below ends the request as
                // Failure.
                DataObject pwdProfileDO = ResourcesUtil.getInstance().get("AaaPasswordProfile", new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), "Profile 2", 0));
                if (!pwdProfileDO.containsTable("AaaPasswordProfile")) {
                    throw new Exception("Password Profile 2 was not availble in AAAPasswordProfileTable");
                }
                Row row = pwdProfileDO.getRow("AaaPasswordProfile");
                Boolean chpasswd_onfl = (Boolean) row.get("CHPASSWD_ONFL");
                UpdateQuery updateProfile = new UpdateQueryImpl("AaaPasswordProfile");
                updateProfile.setCriteria(new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), "Profile 2", 0));
                // A write and a system log entry happen only when the requested value differs from
                // the stored CHPASSWD_ONFL. Repeating the same value changes nothing.
                if (pwd_Policy.getBoolean("forcePasswordReset") && false == chpasswd_onfl) { // if the value of force password reset sent from UI is true and already false in profile2
                    updateProfile.setUpdateColumn("CHPASSWD_ONFL", true);
                    forcePasswordLogMsg = "Force Password Reset enabled.";
                    ResourcesUtil.getInstance().update(updateProfile);
                } else if (!pwd_Policy.getBoolean("forcePasswordReset") && true == chpasswd_onfl) { // if the value of force password reset sent from UI is false and already true in profile2
                    updateProfile.setUpdateColumn("CHPASSWD_ONFL", false);
                    forcePasswordLogMsg = "Force Password Reset disabled.";
                    ResourcesUtil.getInstance().update(updateProfile);
                }
                if (forcePasswordLogMsg != null) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", forcePasswordLogMsg, "Password Policy", null, 2, 2);
                }
            }

            // Both states are read before anything is written. The flag changes only when the
            // stored value is exactly "false" or "true". "isPwdPolicyEnabled" must be in the
            // payload, otherwise getBoolean throws and the request ends as Failure.
            if (pwd_Policy.getBoolean("isPwdPolicyEnabled") && "false".equals(pwdConfValue)) {
                errorLogMsg = "Password policy enabled.";
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("Password_Policy", "LocalAuth", "true");
            } else if ("true".equals(pwdConfValue) && !pwd_Policy.getBoolean("isPwdPolicyEnabled")) {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("Password_Policy", "LocalAuth", "false");
                // Disabling discards the request payload and writes the defaults below into the
                // rule and profile rows. The force-reset value is copied across so the history
                // entry still records it.
                pwd_Policy = getDefaultPasswordRule();
                pwd_Policy.put("forcePasswordReset", isForcePasswordReset);
                errorLogMsg = "Password policy disabled.";
            }
            if (pwd_Policy.has("min_length")) {
                UpdateQuery updateRule = new UpdateQueryImpl("AaaPasswordRule");
                updateRule.setCriteria(new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), "Normal", 0));
                int min_length = pwd_Policy.getInt("min_length");
                // This early return comes after the force-reset and enable/disable writes have
                // already been saved. It skips the rule, profile, login-name and history updates,
                // so a rejected request can still leave those earlier changes in place.
                if (min_length < 8 && pwd_Policy.getBoolean("isPwdPolicyEnabled")) {
                    jsonResponse.put("status", "warning");
                    jsonResponse.put("message", "Password length should not be less than 8 character.");
                    return jsonResponse;
                }
                if (pwd_Policy.has("numOf_splChar")) {
                    updateRule.setUpdateColumn("NUMOF_SPLCHAR", pwd_Policy.getInt("numOf_splChar"));
                }
                updateRule.setUpdateColumn("MIN_LENGTH", pwd_Policy.getInt("min_length"));
                if (pwd_Policy.has("mixed_case")) {
                    updateRule.setUpdateColumn("REQ_MIXEDCASE", pwd_Policy.getBoolean("mixed_case"));
                }
                ResourcesUtil.getInstance().update(updateRule);
                // password_age is read whenever either key is present, so it must be sent with
                // numOf_oldPass. A missing numOf_oldPass is stored as -1.
                if (pwd_Policy.has("numOf_oldPass") || pwd_Policy.has("password_age")) {
                    UpdateQuery updateProfile = new UpdateQueryImpl("AaaPasswordProfile");
                    updateProfile.setCriteria(new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), "Profile 2", 0));
                    if (pwd_Policy.has("numOf_oldPass")) {
                        updateProfile.setUpdateColumn("NUMOF_OLDPASSWD", pwd_Policy.getInt("numOf_oldPass"));
                    } else {
                        updateProfile.setUpdateColumn("NUMOF_OLDPASSWD", -1);
                    }
                    updateProfile.setUpdateColumn("EXP_AFTER", pwd_Policy.getInt("password_age"));
                    ResourcesUtil.getInstance().update(updateProfile);
                }
                // The system log entry is written only when min_length is present. On disable the
                // default payload always contains it.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", errorLogMsg, "Password Policy", null, 2, 2);
            }
            if (pwd_Policy.has("loginnameindepnt")) {
                UpdateQuery updateRule = new UpdateQueryImpl("AaaPasswordRule");
                updateRule.setCriteria(new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), "Normal", 0));
                if (pwd_Policy.getBoolean("loginnameindepnt")) {
                    updateRule.setUpdateColumn("LOGINNAME_INDEPNDT", true);
                    ResourcesUtil.getInstance().update(updateRule);
                } else {
                    updateRule.setUpdateColumn("LOGINNAME_INDEPNDT", false);
                    ResourcesUtil.getInstance().update(updateRule);
                }
            }
            // Receives the snapshot taken before any write and the final payload. After a disable,
            // that payload is the default rule.
            addHistory(oldJSON, pwd_Policy);
        } catch (Exception ex) {
            message = ex.getMessage();
            status = "Failure";
            logger.log(Level.SEVERE, "Exception is occured while updating the password policy {0}", ex);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Password policy configuration", ex.getMessage(), null, 1, 2);
        }
        jsonResponse.put("status", status);
        jsonResponse.put("message", message);
        return jsonResponse;
    }

    private JSONObject getDefaultPasswordRule() {
        JSONObject defaultJson = new JSONObject();
        defaultJson.put("min_length", 1);
        defaultJson.put("mixed_case", false);
        defaultJson.put("numOf_splChar", -1);
        defaultJson.put("numOf_oldPass", -1);
        defaultJson.put("password_age", -1);
        defaultJson.put("isPwdPolicyEnabled", false);
        defaultJson.put("loginnameindepnt", false);
        return defaultJson;
    }

    /**
     * The rule and profile values are cached under PASSWORD_POLICY, keyed to the two tables. The
     * two flags below are set on every call, so they always reflect the current global config and
     * profile row.
     */
    public static JSONObject getPasswordPolicy() throws Exception {
        JSONObject jsonResponse = null;
        List tableNames = new ArrayList();
        tableNames.add("AaaPasswordRule");
        tableNames.add("AaaPasswordProfile");
        jsonResponse = (JSONObject) CacheUtil.getFromCache("PASSWORD_POLICY", tableNames, false);
        if (jsonResponse == null) {
            jsonResponse = new JSONObject();
            DataObject pwdruleDO = ResourcesUtil.getInstance().get("AaaPasswordRule", new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), "Normal", 0));
            if (!pwdruleDO.isEmpty()) {
                Row row = pwdruleDO.getRow("AaaPasswordRule");
                jsonResponse.put("min_length", (Integer) row.get("MIN_LENGTH"));
                jsonResponse.put("mixed_case", (Boolean) row.get("REQ_MIXEDCASE"));
                jsonResponse.put("loginnameindepnt", (Boolean) row.get("LOGINNAME_INDEPNDT"));
                // -1 in NUMOF_SPLCHAR means no special-character requirement. The default rule
                // writes -1, so after a disable splChar reads false.
                if (((Integer) row.get("NUMOF_SPLCHAR")) != -1) {
                    jsonResponse.put("splChar", true);
                } else {
                    jsonResponse.put("splChar", false);
                }
                jsonResponse.put("numOf_oldPass", (Integer) row.get("NUMOF_SPLCHAR"));
            }
            DataObject pwdPrfoleDO = ResourcesUtil.getInstance().get("AaaPasswordProfile", new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), "Profile 2", 0));
            if (!pwdPrfoleDO.isEmpty()) {
                Row row = pwdPrfoleDO.getRow("AaaPasswordProfile");
                jsonResponse.put("previous_password", (Integer) row.get("NUMOF_OLDPASSWD"));
                jsonResponse.put("password_age", (Integer) row.get("EXP_AFTER"));
            }
            if (jsonResponse != null) {
                CacheUtil.addToCache("PASSWORD_POLICY", jsonResponse, tableNames);
            }
        }
        jsonResponse.put("isPwdPolicyEnabled", isPasswordPolicyEnabled());
        jsonResponse.put("forcePasswordReset", isForcePasswordReset());
        logger.log(Level.FINE, "jsonResponse is calling {0}", jsonResponse);
        return jsonResponse;
    }

    /**
     * Requires the "Profile 2" row to exist and CHPASSWD_ONFL to be non-null. Otherwise the row
     * access or the unboxing throws.
     */
    public static boolean isForcePasswordReset() throws Exception {
        DataObject pwdPrfoleDO = ResourcesUtil.getInstance().get("AaaPasswordProfile", new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), "Profile 2", 0));
        Row row = pwdPrfoleDO.getRow("AaaPasswordProfile");
        boolean isForcePWD = (Boolean) row.get("CHPASSWD_ONFL");
        return isForcePWD;
    }

    public static boolean isPasswordPolicyEnabled() throws Exception {
        String isPwdPolicyEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Password_Policy", "LocalAuth");
        // A missing value, or anything other than "true" in any letter case, counts as disabled.
        return "true".equalsIgnoreCase(isPwdPolicyEnabled);
    }

}
