package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and queues e-mail notifications for asset loans from the stored notification templates.
 * Each method reads the template, fills its variables from the loan JSON, and hands the result to
 * the task engine.
 */
public class AssetNotificationUtil {
    private Logger logger = null;

    /**
     * Queues the "NewLoanNotification" mail to the person the loan is made to. Nothing is sent if
     * the template is missing or disabled, if loanJSON is null or has no "loaned_to", or if that
     * user has no e-mail id.
     */
    public void notifyNewLoanInfo(JSONObject loanJSON)throws Exception{
        SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri =new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "NewLoanNotification", 0);
        sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},1));
        sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},1));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        // Template field rows come back in ascending ORDER_BY order, and the whole DataObject is
        // passed to constructTRForAssetData.
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields","ORDER_BY"),true));
        // Only fields marked as selected are fetched. If a template has no selected field, the
        // inner joins return no rows and nothing is sent.
        cri =cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
        sql.setCriteria(cri);
        DataObject dob=DataAccessUtil.getInstance().get(sql);
        // "$table" is the variable that is replaced at the "table" substitution below with the
        // asset rows.
        String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        if(dob.containsTable("NotificationContent")){
            // Only the first matching content row is used, even if more than one row has this
            // notification type.
            Row assetNotificationRow =dob.getFirstRow("NotificationContent");
            Boolean isEnabled =(Boolean)assetNotificationRow.get("ISENABLED");
            // ISENABLED is unboxed here, so the column must not be null.
            if(isEnabled && loanJSON != null && loanJSON.has("loaned_to")){
                // optLong yields 0 when the key is absent, so a loan without "id" or "custom_id"
                // still gets a notification, carrying 0.
                Long loanId = loanJSON.optLong("id");
                Long customLoanId = loanJSON.optLong("custom_id");
                String emailId=loanJSON.optJSONObject("loaned_to").optString("email_id");
                // optString returns "" for a missing "email_id", so this also skips users without
                // an address.
                if(!emailId.isEmpty()){

                    String mesgToUser=(String)assetNotificationRow.get("CONTENT");
                    String subToUser =(String) assetNotificationRow.get("SUBJECT");
                    try{

                        // The name is HTML-encoded because it is inserted into an HTML message and
                        // subject.
                        String user =XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
                        Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");
                          // If "start_time" or "extended_to" is absent, optJSONObject returns null
                          // and the call throws. That leads into the outer catch, and no
                          // notification is queued.
                          String from =loanJSON.optJSONObject("start_time").optString("display_value");
                          String to = loanJSON.optJSONObject("extended_to").optString("display_value");
                          JSONArray assetArray =  loanJSON.optJSONArray("loaned_assets");

                            String populateData = constructTRForAssetData(assetArray,dob);

                            // The asset table must be filled before "Loaned Assets" is
                            // substituted. Otherwise the message would get the bare "$table"
                            // variable.
                            assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Loaned Assets");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from  , "From");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to  , "To");

                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from , "From");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,to , "To");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetData, "Loaned Assets");
                            // "-" stays in the mail when the user lookup fails or returns nothing.
                            String firstName="-";
                            String lastName = "-";
                            String middleName = "-";
                            JSONObject userJSON =  null;
                            // A failed lookup only skips the name variables. The notification is
                            // still queued.
                            try {
                                userJSON = SDPAPIUtil.getJSONObjectForEntity("user",userId, EntityOperation.GET,null,null,true, null);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE,"Exception while trying to get user details for :{0}",new Object[]{userId});
                            }
                            if(userJSON != null){
                                firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
                                middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
                                lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
                            }
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName  , "FirstName");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName  , "MiddleName");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName  , "LastName");

                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName  , "FirstName");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName  , "MiddleName");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName  , "LastName");

                  try {
                            JSONObject notificationObject = new JSONObject();
                            notificationObject.put("notification_name", "NewLoanNotification");
                            notificationObject.put("to", emailId);
                            notificationObject.put("subject", subToUser);
                            notificationObject.put("message", mesgToUser);
                            // MODULEID is the loan's id, TASKUSERID is the user on the current
                            // thread, and USERID is the recipient.
                            notificationObject.put("MODULEID",loanId);
                            notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
                            notificationObject.put("USERID",userId);
                            notificationObject.put("PORTALID",MDHThreadLocal.getHelpdesk());
                            ResourcesUtil resUtil = ResourcesUtil.getInstance();
                            // Sending happens in a background task. Failures there do not reach
                            // this caller. Only errors while queuing are caught here.
                            resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetNotificationTemplate"), 10L, null, null, -1, notificationObject, "AssetNotification");
                        }catch(Exception e){
                            logger.log(Level.SEVERE, "Exception while trying to send Notify_AssetLoan notify users", e);
                        }

                    }catch(Exception fe){
                         logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify Notify_AssetLoan notification. ", fe);
                    }
                }
            }
        }
    }

    /**
     * Queues the "ExtendLoanNotification" mail to the borrower. The skip conditions are the same
     * as for a new loan. In addition, nothing is sent when "loaned_assets" is empty.
     */
    public void notifyExtendLoanInfo(JSONObject loanJSON)throws Exception{
        SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri =new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "ExtendLoanNotification", 0);
        sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},1));
        sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},1));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields","ORDER_BY"),true));
        cri =cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
        sql.setCriteria(cri);
        DataObject dob=DataAccessUtil.getInstance().get(sql);
        String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        if(dob.containsTable("NotificationContent")){
            Row assetNotificationRow =dob.getFirstRow("NotificationContent");
            Boolean isEnabled =(Boolean)assetNotificationRow.get("ISENABLED");
            if(isEnabled && loanJSON != null && loanJSON.has("loaned_to")) {
                // getLong throws if "id" is missing. This is outside the try, so the exception
                // propagates to the caller.
                Long loanId = loanJSON.getLong("id");
                Long customLoanId = loanJSON.optLong("custom_id");
                String emailId=loanJSON.optJSONObject("loaned_to").optString("email_id");
                        if(!emailId.isEmpty()){
                           String mesgToUser=(String)assetNotificationRow.get("CONTENT");
                           String subToUser =(String) assetNotificationRow.get("SUBJECT");
            try{
                String user =XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
                Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");
                String to = loanJSON.optJSONObject("extended_to").optString("display_value");
                // getJSONObject and getString throw when "start_time" or its "display_value" is
                // missing. The outer catch handles it, and no mail is queued.
                String from =loanJSON.getJSONObject("start_time").getString("display_value");
                JSONArray assetArray =  loanJSON.optJSONArray("loaned_assets");
                       // A null "loaned_assets" throws here and ends in the outer catch. An empty
                       // array skips the notification without any error.
                       if(!assetArray.isEmpty()){
                           String populateData = constructTRForAssetData(assetArray,dob);
                           // The asset rows fill "$table" first, so that "Loaned Assets" receives
                           // the complete table.
                           assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
                           mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
                           mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Loaned Assets");
                           mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,user, "User");
                           // For an extension, the "extended_to" value fills "ExtendedTime". There
                           // is no "To" variable in this notification.
                           mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "ExtendedTime");
                           mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from  , "From");
                           subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
                           subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
                           subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetData, "Loaned Assets");
                           subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "ExtendedTime");
                           subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from  , "From");
                           String firstName="-";
                            String lastName = "-";
                            String middleName = "-";
                            // Name variables fall back to "-" when the user lookup fails.
                            JSONObject userJSON =  null;
                            try {
                                userJSON = SDPAPIUtil.getJSONObjectForEntity("user",userId, EntityOperation.GET,null,null,true, null);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE,"Exception while trying to get user details for :{0}",new Object[]{userId});
                            }
                            if(userJSON != null){
                                firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
                                middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
                                lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
                            }
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName  , "FirstName");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName  , "MiddleName");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName  , "LastName");

                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName  , "FirstName");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName  , "MiddleName");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName  , "LastName");

                           try{

                           JSONObject notificationObject = new JSONObject();
                           notificationObject.put("notification_name", "ExtendLoanNotification");
                           notificationObject.put("to", emailId);
                           notificationObject.put("subject", subToUser);
                           notificationObject.put("message", mesgToUser);
                           notificationObject.put("MODULEID",loanId);
                           notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
                           notificationObject.put("USERID",userId);
                           notificationObject.put("PORTALID",MDHThreadLocal.getHelpdesk());
                           ResourcesUtil resUtil =  ResourcesUtil.getInstance();
                            // The message is handed off for background delivery under the same
                            // task name as new-loan notifications.
                            resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetNotificationTemplate"), 10L, null, null, -1, notificationObject, "AssetNotification");


                            }catch(Exception e){
                                logger.log(Level.SEVERE, "Exception while trying to send Notify_Extend_Loan notify users", e);
                            }

                }
            }catch(Exception fe){
                 logger.log(Level.SEVERE,"Exception while fetching EmailIDs to notify Notify_Extend_Loan notification. ", fe);
            }
                    }
            }
        }
    }
}
