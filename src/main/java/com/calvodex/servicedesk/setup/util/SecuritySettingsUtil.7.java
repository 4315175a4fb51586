package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maintains account-lock records, the bad-login status rows kept alongside them, and the
 * technician notifications raised for those locks.
 */
public class SecuritySettingsUtil {

    private static Logger logger = Logger.getLogger(SecuritySettingsUtil.class.getName());

    public void removeAccountLockDetails(ArrayList accountIds) throws Exception {
        try {
            Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountIds.toArray(), 8);
            Criteria accLockCri = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, 0);
            DataObject accountLockDO = DataAccessUtil.getInstance().get("LockedAccountDetails", cri.and(accLockCri));
            if (accountLockDO.containsTable("LockedAccountDetails")) {
                Row rowObj = null;
                Long lockId = null;
                ArrayList<Long> lockIds = new ArrayList<>();
                Iterator it = accountLockDO.getRows("LockedAccountDetails");
                while (it.hasNext()) {
                    rowObj = (Row) it.next();
                    lockIds.add((Long) rowObj.get("LOCK_ID"));
                }
                // When locking is not user-based, only rows still flagged as locked are deleted.
                // Otherwise every LockedAccountDetails row of the given accounts goes, locked or
                // not.
                if (!new LoginUtil().isAccountLockUserBased()) {
                    cri = cri.and(accLockCri);
                }
                ResourcesUtil.getInstance().delete(cri);
                if (lockIds.size() > 0) {
                    deleteAccountLockTechnicianNotification(lockIds);
                }
            }
            // Bad-login rows are cleared for all given accounts, whether or not any lock row was
            // found.
            cri = new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), accountIds.toArray(), 8);
            ResourcesUtil.getInstance().delete(cri);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static boolean hasPermitToViewLockAccountsDetails() throws Exception {
        try {
            // Org admins always qualify. SDAdmin qualifies only in MSP or SCP mode.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") || (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
                return true;
            }
            // Technicians qualify only when listed in NotifyLockedAccountTo. Any other user type
            // is refused.
            if ("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
                Criteria cri = new Criteria(new Column("NotifyLockedAccountTo", "TECHNICIANID"), ServiceDeskUtil.getInstance().getUserId(), 0);
                DataObject dObject = DataAccessUtil.getInstance().get("NotifyLockedAccountTo", cri);
                return dObject.containsTable("NotifyLockedAccountTo");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null on any failure; callers must check before use.
     */
    private static DataObject getUnlockedAccountDO() throws Exception {
        try {
            int update_interval = new LoginUtil().getUnlockIntervalTime();
            SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "LOCK_ID"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IPADDRESS"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "HOST"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"));
            query.addJoin(new Join("LockedAccountDetails", "AaaAccBadLoginStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
            Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, 0);
            // Each chained call wraps the criteria built so far. This reads as (locked or
            // captcha-enabled) and IPADDRESS equal to HOST.
            cri = cri.or(Column.getColumn("LockedAccountDetails", "IS_CAPTCHA_AUTH_ENABLED"), Boolean.TRUE, 0);
            cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), Column.getColumn("AaaAccBadLoginStatus", "HOST"), 0);
            // An interval of zero or less applies no time cutoff at all.
            if (update_interval > 0) {
                // The product is computed in int before widening to long, so intervals above 35791
                // minutes wrap. A 30-minute interval gives 1,800,000 ms.
                Long intervalTime = System.currentTimeMillis() - (update_interval * 60 * 1000);
                // The cutoff here uses comparison code 7, while the two-argument overload uses 5,
                // so the two queries are not interchangeable.
                cri = cri.and(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), intervalTime, 7);
            }
            query.setCriteria(cri);
            return DataAccessUtil.getInstance().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null accountID or ipaddress drops that filter. Captcha-only rows are never returned here,
     * unlike the no-argument overload.
     */
    public static DataObject getUnlockedAccountDO(Long accountID, String ipaddress) throws Exception {
        try {
            int update_interval = new LoginUtil().getUnlockIntervalTime();
            SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "LOCK_ID"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IPADDRESS"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "HOST"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            query.addJoin(new Join("LockedAccountDetails", "AaaAccBadLoginStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
            query.addJoin(new Join("AaaAccBadLoginStatus", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
            query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
            Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, 0);
            cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), Column.getColumn("AaaAccBadLoginStatus", "HOST"), 0);
            if (accountID != null) {
                cri = cri.and(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountID, 0);
            }
            if (ipaddress != null) {
                cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), ipaddress, 1);
            }
            if (update_interval > 0) {
                Long intervalTime = System.currentTimeMillis() - (update_interval * 60 * 1000);
                cri = cri.and(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), intervalTime, 5);
            }
            query.setCriteria(cri);
            return DataAccessUtil.getInstance().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null lockId returns every locked row whose IP matches its bad-login HOST.
     */
    public static DataObject getUnlockedAccountDO(Long lockId) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "LOCK_ID"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IPADDRESS"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "HOST"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"));
            query.addJoin(new Join("LockedAccountDetails", "AaaAccBadLoginStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
            Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, 0);
            if (lockId != null) {
                cri = cri.and(Column.getColumn("LockedAccountDetails", "LOCK_ID"), lockId, 0);
            }
            cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), Column.getColumn("AaaAccBadLoginStatus", "HOST"), 0);
            query.setCriteria(cri);
            return DataAccessUtil.getInstance().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void deleteUnnecessaryLockedDetails() throws Exception {
        try {
            DataObject unlockAccountsDO = getUnlockedAccountDO();
            if (unlockAccountsDO != null) {
                Boolean isAccountLockUserBased = new LoginUtil().isAccountLockUserBased();
                Iterator it = null;
                // accountIds is null unless locking is user-based; every use below sits behind
                // that same flag.
                ArrayList<Long> accountIds = (isAccountLockUserBased) ? new ArrayList<>() : null;
                if (unlockAccountsDO.containsTable("LockedAccountDetails")) {
                    ArrayList lockIds = new ArrayList<>();
                    it = unlockAccountsDO.getRows("LockedAccountDetails");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        lockIds.add((Long) row.get("LOCK_ID"));
                        Long accId = (Long) row.get("ACCOUNT_ID");
                        // Captcha-only rows add their lock id but never their account, so they
                        // cannot widen the user-based delete.
                        if (isAccountLockUserBased && (Boolean) row.get("IS_ACCOUNT_LOCKED") && !accountIds.contains(accId)) {
                            accountIds.add(accId);
                        }
                    }
                    // Notifications are removed before the lock rows, so if this call throws, the
                    // catch skips the lock-row delete and the lock rows survive.
                    deleteAccountLockTechnicianNotification(lockIds);
                    Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "LOCK_ID"), lockIds.toArray(), 8);
                    if (isAccountLockUserBased) {
                        // In user-based mode the delete widens to every lock row of an account
                        // that was truly locked, including rows for other IP addresses.
                        cri = cri.or(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountIds.toArray(), 8);
                    }
                    ResourcesUtil.getInstance().delete(cri);
                }

                if (unlockAccountsDO.containsTable("AaaAccBadLoginStatus")) {
                    // Rows are copied into a list first, so deleting them does not change the row
                    // set while it is being iterated.
                    ArrayList rowObjList = new ArrayList<>();
                    it = unlockAccountsDO.getRows("AaaAccBadLoginStatus");
                    while (it.hasNext()) {
                        rowObjList.add(it.next());
                    }
                    for (int i = 0; i < rowObjList.size(); i++) {
                        unlockAccountsDO.deleteRow((Row) rowObjList.get(i));
                    }
                    if (isAccountLockUserBased) {
                        unlockAccountsDO.deleteRows("AaaAccBadLoginStatus", new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), accountIds.toArray(), 8));
                    }
                    // Persists the row deletions made on the DataObject in this block.
                    DataAccessUtil.getInstance().update(unlockAccountsDO);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void invokeChangeWebServerPort(int webServerPort, String scheme) throws Exception {
        try {
            logger.log(Level.INFO, " #####Inside invokeChangeWebServerPort --->");
            Properties prop = System.getProperties();
            String osName = prop.getProperty("os.name");
            String command = null;
            if (osName != null && osName.startsWith("Windows")) {
                logger.log(Level.FINE, "OS in this system is: {0}", osName);
                command = "changeWebServerPort.bat " + Integer.toString(webServerPort) + " " + scheme + " false true false";
                logger.log(Level.INFO, "Execute command : {0}", command);
            } else {
                logger.log(Level.FINE, "OS in this system is: {0}", osName);
                command = "sh changeWebServerPort.sh " + Integer.toString(webServerPort) + " " + scheme + " false true false";
            }
            // audit the command before it is executed
            SecurityUtil.logRemoteCommand("SecuritySettings", command);
            // exec(String) splits the command on whitespace, so scheme must not contain spaces.
            Process pro = Runtime.getRuntime().exec(command);
            String errorStr = null;
            // Only stderr is read, and the loop runs until the process closes that stream.
            BufferedReader error = new BufferedReader(new InputStreamReader(pro.getErrorStream()));
            while ((errorStr = error.readLine()) != null) {
                logger.log(Level.INFO, "Execute command Error is ---> : {0}", errorStr);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in invoking change web server port ---> ", e);
            e.printStackTrace();

        }
    }

    private static void deleteAccountLockTechnicianNotification(ArrayList lockIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
        query.addSelectColumn(Column.getColumn("DynamicNotifications", "*"));
        query.addSelectColumn(Column.getColumn("UserNotifications", "*"));

        Join joinObj = new Join("DynamicNotifications", "UserNotifications", new String[]{"DYNAMICNOTIFICATIONID"}, new String[]{"DYNAMICNOTIFICATIONID"}, 1);
        query.addJoin(joinObj);

        // Notifications are matched to locks by MODULEID, restricted to the security module's
        // account-locked type.
        Criteria cri = new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), lockIds.toArray(), 8);
        cri = cri.and(Column.getColumn("DynamicNotifications", "MODULE"), "security", 0);
        cri = cri.and(Column.getColumn("DynamicNotifications", "NOTIFY_TYPE"), "account-locked", 0);
        query.setCriteria(cri);

        DataObject dObject = DataAccessUtil.getInstance().get(query);
        // DynamicNotifications rows are deleted only when at least one UserNotifications row
        // joined; with none, the notifications stay in place.
        if (dObject.containsTable("UserNotifications")) {
            Map<Long, Integer> readCountMap = new HashMap<>();
            Row rowObj = null;
            Long userId = null;
            boolean isRead = false;
            Iterator it = dObject.getRows("UserNotifications");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                userId = (Long) rowObj.get("USERID");
                // Only unread rows are counted per user. For example, a user with three unread and
                // one read notification for these locks ends up with a count of 3.
                isRead = Boolean.valueOf(rowObj.get("ISREAD").toString());
                if (!isRead) {
                    int count = 1;
                    if (readCountMap.containsKey(userId)) {
                        count = readCountMap.get(userId);
                        count++;
                    }
                    readCountMap.put(userId, count);
                }
            }
            // Unread counts must be gathered before this delete, because the delete removes the
            // rows they are read from.
            ResourcesUtil.getInstance().delete(cri);
            if (readCountMap.size() > 0) {
                for (Long user_id : readCountMap.keySet()) {
                    TechnicianSpaceUtil.getInstance().updateUserViewTime(user_id, readCountMap.get(user_id));
                }
            }
        }
    }

}
