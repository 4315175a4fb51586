package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.utils.AuditReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetNotificationUtil {

    private Logger logger = null;

    /**
     * Clears the per-resource "already notified" flag so the asset or warranty expiry notification
     * can fire again. Only resources whose date column is set, whose flag is true and whose date
     * compares against the current time are touched.
     */
    public static void updateAssetNotifStatus(String notificationName) throws Exception {
        UpdateQuery uq = new UpdateQueryImpl("AssetNotificationsStatus");
        uq.addJoin(new Join("AssetNotificationsStatus", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 2));
        Criteria cr = null;
        Long presentDate = System.currentTimeMillis();
        // Only these two names set a criteria and an update column. Any other name reaches the
        // update call with neither.
        if ("Notify_Asset_Expiry".equals(notificationName)) {
            cr = new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), null, 1);
            cr = cr.and(new Criteria(Column.getColumn("AssetNotificationsStatus", "ASSETEXPIRYNOTIFICATIONSTATUS"), true,
                0));
            cr = cr.and(new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), presentDate, 5));
            uq.setCriteria(cr);
            uq.setUpdateColumn("ASSETEXPIRYNOTIFICATIONSTATUS", false);
        }
        else if ("Notify_Asset_Warranty_Expiry".equals(notificationName)) {
            cr = new Criteria(Column.getColumn("Resources", "WARRANTYEXPIRY"), null, 1);
            cr = cr.and(new Criteria(Column.getColumn("AssetNotificationsStatus", "WARRANTYEXPIRYNOTIFICATIONSTATUS"), true,
                0));
            cr = cr.and(new Criteria(Column.getColumn("Resources", "WARRANTYEXPIRY"), presentDate, 5));
            uq.setCriteria(cr);
            uq.setUpdateColumn("WARRANTYEXPIRYNOTIFICATIONSTATUS", false);
        }
        ResourcesUtil.getInstance().update(uq);
    }

    /**
     * Mails the audit-change report for the given token to everyone configured for
     * Notify_Audit_Changes. A null or blank token, or an empty recipient list, returns before any
     * report is built.
     */
    public void notifyAuditChanges(String auditToken) throws Exception {
        if (auditToken == null || "".equals(auditToken.trim())) {
            logger.log(Level.INFO, "Audit Token  is empty");
            return;
        }
        String toMailID = fetchEmailIdsToNotify("Notify_Audit_Changes");
        if ("".equals(toMailID)) {
            logger.log(Level.INFO, "Mail ID list is empty");
            return;
        }
        // The report is generated only after recipients are known, so nothing is rendered when no
        // mail can go out.
        ByteArrayOutputStream byteArrayOutputStream = generateReport(auditToken);

        String mailSubject = SDDataManager.getInstance().getProductName() + " Alert - Inventory Audit Changes.";
        // A random name is used for the attachment, so each mail's PDF has a name distinct from
        // earlier sends.
        String attachedFileName = UUID.randomUUID().toString();

        String message = null;
        // A null or empty stream means the report had no content. A plain message goes out instead
        // of an empty PDF.
        if (byteArrayOutputStream == null || byteArrayOutputStream.size() == 0) {
            message = "Dear Administrator, \n\n No changes identified during the recent audit.";
            NotificationFactory.getInstance().sendMailNotification(toMailID, mailSubject, message, null, null, null);
        }
        else {
            message = "Dear Administrator, \n\n The Inventory changes identified during the recent audit is attached as pdf.";
            ReportUtil.getInstance().sendMailNotification(toMailID, mailSubject, message, "text/plain", new ArrayList(Arrays.asList(attachedFileName)), 
                new ArrayList(Arrays.asList(byteArrayOutputStream)), "pdf");
        }

    }

    //Notification for Audit based on UEM schedule

     public void notifyAuditChangesforUEMSched(String auditToken) throws Exception {
        if (auditToken == null || "".equals(auditToken.trim())) {
            logger.log(Level.INFO, "Audit Token  is empty");
            return;
        }
        String toMailID = fetchEmailIdsToNotify("Notify_Audit_Changes");
        if ("".equals(toMailID)) {
            logger.log(Level.INFO, "Mail ID list is empty");
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = generateReport(auditToken);   

        String mailSubject = SDDataManager.getInstance().getProductName() + " Alert - Inventory Audit Changes for UEM agent-based devices.";
        String message = null;
        if (byteArrayOutputStream == null || byteArrayOutputStream.size() == 0) {
            message = "Dear Administrator, \n\n No changes identified during the recent UEM agent-based schedule scan.";
            NotificationFactory.getInstance().sendMailNotification(toMailID, mailSubject, message, null, null, null);
        }
        else {
            message = "Dear Administrator, \n\n The Inventory changes identified during the recent UEM  is attached as pdf.";
            // This variant passes the subject text as the attachment name instead of a random one.
            ReportUtil.getInstance().sendMailNotification(toMailID, mailSubject, message, "text/plain", new ArrayList(Arrays.asList(mailSubject)), 
                new ArrayList(Arrays.asList(byteArrayOutputStream)), "pdf");
        }

    }

    /**
     * Renders the audit report as PDF under the system user. The report is looked up by its stored
     * name and filtered by the audit token.
     */
    private ByteArrayOutputStream generateReport(String auditToken) throws Exception {
        Long reportId = (Long) DBUtilities.getInstance().getResultObject("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORT_NAME"), "sdp.folder.auditreport.byWS", 0, true),
            "REPORTID");
        Long userId = ServiceDeskUtil.getInstance().getSystemUser();
        String reportFormat = "PDF";
        Properties prop = new Properties();
        prop.setProperty("user_id", "" + userId);
        prop.setProperty("reportId", "" + reportId);
        prop.setProperty("report_type", reportFormat);
        prop.setProperty("auditToken", auditToken);
        String icon = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
        prop.setProperty("logo", icon);

        AuditReportUtil autil = new AuditReportUtil(userId);
        ByteArrayOutputStream byteArrayOutputStream = autil.generateCompiledReport(null, prop);
        // Clears the properties held for the system user once the stream is produced, so the next
        // report does not pick up these settings.
        ReportUtil.getInstance().clearUserProperties(userId);
        return byteArrayOutputStream;
    }

    /**
     * Builds a comma-separated recipient list for one notification type. It holds the email of
     * each active technician linked to it, then the free-form EMAILIDS text of the first matching
     * NotificationContent row. Example: users a@x and b@x with EMAILIDS "c@x" give "a@x,b@x,c@x".
     * With no EMAILIDS the trailing comma is dropped, giving "a@x,b@x". It returns "" when nothing
     * is found.
     */
    private String fetchEmailIdsToNotify(String notificationName) throws RemoteException, DataAccessException, Exception {
        String emailIds = "";
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
        String[] columns = new String[] { "ESCALATETOID" };
        Join join1 = new Join("NotificationContent", "EscalateToN", columns, columns, 1);
        String[] SDUserCols = new String[] { "USERID" };
        String[] EscalateToCols = new String[] { "USERID" };
        Join join2 = new Join("EscalateToN", "SDUser", EscalateToCols, SDUserCols, 1);
        String[] AaaUserCols = new String[] { "USER_ID" };
        Join join3 = new Join("SDUser", "AaaUser", SDUserCols, AaaUserCols, 1);
        String[] scols = new String[] { "USER_ID" };
        Join join4 = new Join("AaaUser", "AaaUserContactInfo", AaaUserCols, scols, 1);
        String[] AaaContactInfoCols = new String[] { "CONTACTINFO_ID" };
        Join join5 = new Join("AaaUserContactInfo", "AaaContactInfo", AaaContactInfoCols, AaaContactInfoCols, 1);
        sq.addJoin(join1);
        sq.addJoin(join2);
        sq.addJoin(join3);
        sq.addJoin(join4);
        sq.addJoin(join5);
        Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, 0);
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        DataObject technicianContactInfoDO = DataAccessUtil.getInstance().get(sq);
        // Status and the MDH user criteria are applied to the fetched rows in memory, not in the
        // query.
        Criteria activeUsersCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        activeUsersCriteria=activeUsersCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
        StringBuffer emailsBuff = new StringBuffer();
        if(technicianContactInfoDO.containsTable("SDUser")){
            Iterator activeSdUserRows = technicianContactInfoDO.getRows("SDUser", activeUsersCriteria);
            while (activeSdUserRows.hasNext()) {
                Row activeSdUserRow = (Row) activeSdUserRows.next();
                Long userId = (Long) activeSdUserRow.get("USERID");
                // Each hop to the contact email is checked for a missing table, row or value. A
                // technician without a usable email is skipped instead of failing the whole list.
                if (userId != null && technicianContactInfoDO.containsTable("AaaUserContactInfo")) {
                    Criteria aaaUserContactInfoCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0);
                    Row aaaUserContactInfoRow = technicianContactInfoDO.getRow("AaaUserContactInfo", aaaUserContactInfoCriteria);
                    if (aaaUserContactInfoRow != null) {
                        Long aaaUserContactInfoID = (Long) aaaUserContactInfoRow.get("CONTACTINFO_ID");
                        if (aaaUserContactInfoID != null && technicianContactInfoDO.containsTable("AaaContactInfo")) {
                            Criteria aaaContactInfoCriteria = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), aaaUserContactInfoID, 0);
                            Row aaaContactInfoRow = technicianContactInfoDO.getRow("AaaContactInfo", aaaContactInfoCriteria);
                            if (aaaContactInfoRow != null) {
                                String emailID = (String) aaaContactInfoRow.get("EMAILID");
                                if (emailID != null) {
                                    emailID = emailID.trim();
                                    if (!"".equals(emailID)) {
                                        emailsBuff.append(emailID);
                                        emailsBuff.append(",");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if(technicianContactInfoDO.containsTable("NotificationContent")){
            // Only the first NotificationContent row contributes extra addresses, and its text is
            // appended unchanged.
            Row row = technicianContactInfoDO.getFirstRow("NotificationContent");
            if (row.get("EMAILIDS") != null) {
                emailsBuff.append((String) row.get("EMAILIDS"));
            }
        }
        emailIds = emailsBuff.toString();
        // Strips the separator left by the last technician email. It only matters when EMAILIDS
        // added nothing.
        if (emailIds.length() > 0 && emailIds.endsWith(",")) {
            emailIds = emailIds.substring(0, emailIds.length() - 1);
        }

        return emailIds;
    }

    /**
     * Adds a status row for each resource that has none yet and whose expiry or warranty date
     * compares against now. The new rows are written in batches rather than in one call.
     */
    public void populateAssetNotificationsStatus() throws Exception {
        Long presentDate = System.currentTimeMillis();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sq.addJoin(new Join("Resources", "AssetNotificationsStatus", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1));
        // A null RESOURCEID on the joined status table selects resources with no status row. This
        // relies on the join keeping unmatched Resources rows.
        Criteria cr = new Criteria(Column.getColumn("AssetNotificationsStatus", "RESOURCEID"), null, 0);
        Criteria cr2 = new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), presentDate, 4);
        cr2 = cr2.or(new Criteria(Column.getColumn("Resources", "WARRANTYEXPIRY"), presentDate, 4));
        sq.setCriteria(cr.and(cr2));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        if (dObj != null && dObj.containsTable("Resources")) {
            Iterator it = dObj.getRows("Resources");
            DataObject statusObject = DataAccessUtil.getInstance().constructDataObject();
            int rowCount = 0;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long resId = (Long) row.get("RESOURCEID");
                Row statusRow = new Row("AssetNotificationsStatus");
                statusRow.set("RESOURCEID", resId);
                statusObject.addRow(statusRow);
                // The counter is checked before it is incremented, so a batch is flushed when its
                // 501st row has been added. Each batch therefore holds 501 rows.
                if (rowCount == 500) {
                    DataAccessUtil.getInstance().add(statusObject);
                    statusObject = DataAccessUtil.getInstance().constructDataObject();
                    rowCount = 0;
                }
                else {
                    rowCount++;
                }
            }
            // Writes the final partial batch. An empty object is skipped.
            if (statusObject != null && statusObject.containsTable("AssetNotificationsStatus")) {
                DataAccessUtil.getInstance().add(statusObject);
            }
        }
    }

    /**
     * Sends one HTML mail per recipient, listing replenishment rows per site that the recipient
     * may see. After a successful send, the matching AssetReplenishments rows are marked as
     * notified, excluding sites withheld from that recipient.
     */
    public void sendReplenishmentNotifications(HashMap<Long, ArrayList<HashMap<Long, String>>> replenishmentInfo, Object[] repIds) throws Exception {
        String notificationName = "notifyThresholdCountCrossover";
        String mailSubject = NotificationFactory.getInstance().getNotificationConfigEntry(notificationName, "SUBJECT");
        String techMailIDs = fetchEmailIdsToNotify(notificationName);
        String messageId = null;
        if(techMailIDs != null && !"".equals(techMailIDs))
        {
            String[] mailIDs = techMailIDs.split(",");
            for (int ind = 0; ind < mailIDs.length; ind++)
            {
                ArrayList<Long> restrictedSites = new ArrayList();
                String mailID = mailIDs[ind];
                String replenishmentStr = "";
                // An address with no matching user leaves userId null. That recipient skips the
                // portal and site checks and gets every site.
                Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(mailID);
                String mailContent = NotificationFactory.getInstance().getNotificationConfigEntry(notificationName, "CONTENT");
                Iterator replenishmentItr = replenishmentInfo.keySet().iterator();
                try {
                    while (replenishmentItr.hasNext()) {
                        Long siteId = (Long) replenishmentItr.next();
                        ArrayList<HashMap<Long, String>> repData = replenishmentInfo.get(siteId);
                        boolean isFirstRow = true;
                        int rowCount = 1;
                        for (int index = 0; index < repData.size(); index++) {
                            HashMap<Long, String> repInfo = repData.get(index);
                            Long portalId = MDHThreadLocal.getHelpdesk();
                            // Each row holds HTML keyed by portal. Only the current thread's
                            // portal is rendered, and only if the user can access it.
                            if(!MDHSettings.getInstance().isMDHSetup()|| userId == null || MDHSettings.getInstance().getAccessiblePortals(userId).containsKey(portalId)){
                                if(userId != null) {
                                    // Rows with no site need the SDAdmin role or the "Resources
                                    // not in any site" role. Otherwise the null site is recorded
                                    // as restricted.
                                    if(siteId == null) {
                                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", userId)) {
                                            if(!restrictedSites.contains(siteId)) {
                                                restrictedSites.add(siteId);
                                            }
                                            continue;
                                        }
                                    }
                                    else if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) && !TechSiteMappingUtil.getInstance().getAccessibleSites(userId, "Assets").contains(siteId)) {
                                        if(!restrictedSites.contains(siteId)) {
                                            restrictedSites.add(siteId);
                                        }
                                        continue;
                                    }
                                }
                                String siteRepData = repInfo.get(portalId);
                                // The site heading and table header are emitted once per site,
                                // before its first visible row. The closing tag below is added
                                // only if that happened.
                                if(isFirstRow){
                                    if(ServiceDeskUtil.isMSPLicense()) {
                                        Long accountId = MSPFactory.getAccountUtil().getAccountForSite(siteId);
                                        String accountName = MSPFactory.getAccountUtil().getAccountName(accountId);
                                        replenishmentStr += "<b>Site : " + accountName + ", " + (siteId != null ?
                                                ServiceDeskUtil.getInstance().getSiteName(siteId) : "-") + "</b><br><br>";
                                    }
                                    else {
                                        replenishmentStr += "<b>Site : " +( siteId != null ?
                                                ServiceDeskUtil.getInstance().getSiteName(siteId) : "Not associated to any site") + "</b><br><br>";
                                    }
                                    replenishmentStr += "<table cellpadding=\"1\" cellspacing=\"0\" border=\"1\" style=\"width: 100%; font-family: &quot;PT Sans&quot;, Arial, Helvetica, sans-serif; color: black;\"><tr>"
                                        + "<td style=\"border-bottom:solid 1px #eee;vertical-align: top;\"><b>S. No.</b></td>"
                                        + "<td style=\"border-bottom:solid 1px #eee;vertical-align: top;\"><b>Product Type</b></td>"
                                        + "<td style=\"border-bottom:solid 1px #eee;vertical-align: top;\"><b>Product</b></td>"
                                        + "<td style=\"border-bottom:solid 1px #eee;vertical-align: top;\"><b>Threshold Count</b></td>"
                                        + "<td style=\"border-bottom:solid 1px #eee;vertical-align: top;\"><b>Inventory Count</b></td>"
                                        + "</tr>";
                                    isFirstRow = false;
                                }
                                // Serial numbers restart at 1 for each site.
                                String serialNumber = "<td style=\"border-bottom:solid 1px #eee;vertical-align: top;\">"+rowCount++ +"</td>";//No I18N
                                replenishmentStr += "<tr>" + serialNumber + siteRepData + "</tr>";//No I18N
                            }
                        }
                        if(!isFirstRow){
                            replenishmentStr += "</table><br>";
                        }
                    }
                }
                catch (Exception ex) {
                    // A failure while building the content is only logged. Whatever was built so
                    // far is still sent below.
                    logger.log(Level.SEVERE, "Exception was thrown", ex);
                }
                mailContent = StringUtil.getInstance().replaceNotificationVariable(mailContent, replenishmentStr, "ReplenishmentInfo");//No I18n
            try
            {
                // Recipients who can see no rows get no mail, and no rows are marked on their
                // behalf.
                if(!"".equals(replenishmentStr)) {
                    messageId = NotificationFactory.getInstance().sendMailNotification(mailID, mailSubject, mailContent, null, "text/html"); //No I18N
                    // A null message id means nothing was sent, so no rows are marked.
                    if(messageId != null)
                    {
                        NotificationFactory.getInstance().populateNotificationTable(null, null, mailSubject, mailContent, notificationName, messageId, mailID, null);
                        SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetReplenishments"));//No I18N
                        sq.addSelectColumn(Column.getColumn("AssetReplenishments", "*"));//No I18N
                        Criteria c = new Criteria(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"), repIds, 8);//No I18N
                        // Rows from sites hidden from this recipient stay unmarked, so they can
                        // still be reported to others. A list criterion never matches a null
                        // SITEID, so null-site rows are added back explicitly unless the null site
                        // itself is restricted.
                        if(restrictedSites!= null && restrictedSites.size()>0) {
                            Criteria siteCri = new Criteria(Column.getColumn("AssetReplenishments", "SITEID"), restrictedSites.toArray(), 9);//No I18n
                            if (!restrictedSites.contains(null)) {
                                siteCri = siteCri.or(new Criteria(Column.getColumn("AssetReplenishments", "SITEID"), null, 0));
                            }
                            c = c.and(siteCri);
                        }
                        sq.setCriteria(c);
                        // Rows are marked in pages of 100. The loop ends when a fetch returns no
                        // AssetReplenishments rows.
                        sq.setRange(new Range(0, 100));
                        for (DataObject notifSuccessDO = DataAccessUtil.getInstance().get(sq); notifSuccessDO.containsTable("AssetReplenishments"); notifSuccessDO = DataAccessUtil.getInstance().get(sq))//No I18N
                        {
                            Iterator it = notifSuccessDO.getRows("AssetReplenishments");//No I18N
                            while (it.hasNext())
                            {
                                Row assetRepRow = (Row) it.next();
                                assetRepRow.set("ISNOTIFICATIONSENT", true);//No i18N
                                notifSuccessDO.updateRow(assetRepRow);
                            }
                            ResourcesUtil.getInstance().update(notifSuccessDO);
                            // From the second pass on, only unmarked rows are fetched. Each pass
                            // therefore moves to the next page, and the loop depends on the update
                            // above storing ISNOTIFICATIONSENT as true.
                            Criteria cri = new Criteria(Column.getColumn("AssetReplenishments", "ISNOTIFICATIONSENT"), false, 0);//No I18N
                            cri = cri.and(new Criteria(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"), repIds, 8));//No I18N
                            if(restrictedSites!= null && restrictedSites.size()>0) {
                                Criteria siteCri = new Criteria(Column.getColumn("AssetReplenishments", "SITEID"), restrictedSites.toArray(), 9);//No I18n
                                if (!restrictedSites.contains(null)) {
                                    siteCri = siteCri.or(new Criteria(Column.getColumn("AssetReplenishments", "SITEID"), null, 0));//No I18n
                                }
                                cri = cri.and(siteCri);
                            }
                            sq.setCriteria(cri);
                        }
                    }
                    else
                    {
                        logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sent{0}", new Object[]
                            {
                                notificationName
                            });
                    }
                }
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Exception while trying to send {0} notify technicians", new Object[]
                    {
                        notificationName
                    });
            }
        }
    }
  }
}
