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
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the owner assignment and de-assignment emails from the NotificationContent templates and
 * hands them to the task engine to send asynchronously. Both methods return quietly when the
 * template is missing or disabled, or when the user has no email address.
 */
public class AssetNotificationUtil {


    /**
     * Created once per instance with the user id current at that moment. Non-UDF DISPLAYNAME
     * values are resource keys looked up through this bundle.
     */
    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());


    private Logger logger = null;

    /**
     * Notifies one user that one asset was taken from them. Lookup and queueing failures are
     * logged and not rethrown, so the caller cannot tell whether a notice was queued.
     */
    public void notifyDeAssignOwnerInfo(Long resourceId,Long userId) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "DeAssignOwnerNotification", 0);
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
        sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        // Header cells and the fields list are filled in the same loop in this ascending ORDER_BY
        // order, so the i-th field always lines up with the i-th header column.
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        // Only fields marked as selected on the template become table columns.
        cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), Boolean.valueOf(true), 0));
        sql.setCriteria(cri);

        DataObject dob = DataAccessUtil.getInstance().get(sql);

        ArrayList<String> fields = new ArrayList<String>();
        // $table is replaced only after the header row and asset values have been built.
        String assetDetails = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        // One header cell per field; $field_name receives the display label.
        String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
        StringBuilder populateData = new StringBuilder();

        HashMap<String, String> field_map = new HashMap<String, String>();
        field_map.put("acquisition_date", "display_value");
        field_map.put("warranty_expiry", "display_value");
        field_map.put("expiry_date", "display_value");
        field_map.put("module", "display_name");

        // Only the first NotificationContent row is read, so its CONTENT, SUBJECT and ISENABLED
        // drive the whole notice.
        if (dob.containsTable("NotificationContent"))
        {
            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");

            if (isEnabled)
            {
                if (dob.containsTable("NotificationTemplateFields"))
                {
                    Iterator itr = dob.getRows("NotificationTemplateFields");
                    while (itr.hasNext())
                    {
                        Row row = (Row) itr.next();
                        String field = (String) row.get("FIELDNAME");
                        String column = (String) row.get("COLUMNNAME");
                        String displayName = "";
                        // UDF fields get a "udf_" prefix on the key passed to populateData. Their
                        // DISPLAYNAME is used as stored, not looked up in the bundle.
                        if (column.startsWith("UDF_"))
                        {
                            field = "udf_" + field;
                            displayName = (String) row.get("DISPLAYNAME");
                        }
                        else
                        {
                            displayName = bnd.getString((String) row.get("DISPLAYNAME"));
                        }
                        fields.add(field);
                        populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name"));
                    }
                    // Wraps all header cells in one row. With no selected fields, populateData
                    // stays empty and no header row is added.
                    populateData = new StringBuilder("<tr>" + populateData + "</tr>");
                }
                                               
                JSONObject assetJSON = null;
                JSONObject userJSON = null;
                // If either fetch throws, its JSON stays null, the check below fails, and no
                // notice is sent.
                try {
                    userJSON = SDPAPIUtil.getJSONObjectForEntity("user", 
                            userId, EntityOperation.GET, null, null, true, null);
                    Long entityId = AssetDOUtil.getInstance().getEntityID(resourceId);
                    String entityName =  ProductTypeEntityUtil.getInstance().getApiName(entityId);
                    assetJSON = SDPAPIUtil.getJSONObjectForEntity(entityName, resourceId, 
                                                                    EntityOperation.GET, null, null, false, null);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to get asset list for assign owner notification", e);
                    try {
                        ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "");
                    } catch (Exception se) {
                        logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, on failing to send notification Notify_AssetLoan", se);
                    }
                }
                // Sending needs both the asset and the user, and the email must be present and not
                // JSON null.
                if(assetJSON != null && userJSON != null && userJSON.has("email_id") && !userJSON.isNull("email_id")) {
                    
                    // populateData receives the header row as its base string and returns the full
                    // body for $table.
                    populateData =new StringBuilder(populateData(fields, populateData.toString(), assetJSON));
                    assetDetails = StringUtil.getInstance().replaceNotificationVariable(assetDetails, populateData.toString(), "table");
                    String mesgToUser = assetNotificationRow.getString("CONTENT");
                    String subToUser = assetNotificationRow.getString("SUBJECT");

                    try
                    {
                        String user_mail = userJSON.optString("email_id");
                        // Values from the user record are HTML-encoded because they go into an
                        // HTML message body. The subject gets the same encoded text.
                        String user = XSSEncoder.getInstance().encodeHTML(userJSON.optString("name"));
                        String dept = userJSON.optJSONObject("department")!=null ? XSSEncoder.getInstance().encodeHTML(userJSON.optJSONObject("department").optString("name")) : "";

                        // The asset table is substituted before the name placeholders, so a
                        // placeholder-like text inside asset values can still be replaced by the
                        // later calls.
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetDetails,"Assigned Assets");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user,"User");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, dept,"Department");

                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user,"User");
                        // If the subject template contains the Assigned Assets placeholder, the
                        // subject receives the whole HTML table.
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetDetails,"Assigned Assets");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, dept,"Department");

                         String firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
                        String middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
                        String lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));

                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName,"FirstName");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName,"MiddleName");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName,"LastName");

                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName,"FirstName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName,"MiddleName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName,"LastName");

                        try
                        {
                            JSONObject notificationObject = new JSONObject();

                            notificationObject.put("notification_name", "DeAssignOwnerNotification");
                            notificationObject.put("to", user_mail);
                            notificationObject.put("subject", subToUser);
                            notificationObject.put("message", mesgToUser);
                            // Here ASSETID is a single id. The assign notice sends a JSONArray
                            // under the same key, so the task consuming "AssetNotification" must
                            // accept both forms.
                            notificationObject.put("ASSETID",resourceId);
                            notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
                            notificationObject.put("USERID", userId);
                            notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());

                            ResourcesUtil resUtil = ResourcesUtil.getInstance();
                            // Queued to run asynchronously under the task class registered for
                            // "AssetNotificationTemplate". A failure here is only logged.
                            resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetNotificationTemplate"), 10L, null, null, -1, notificationObject, "AssetNotification");
                        }
                        catch (Exception e)
                        {
                            logger.log(Level.SEVERE, "Exception while trying to send notification for the assetDeAssignOwnerNotification", e);
                        }
                    }
                    catch (Exception fe)
                    {
                        logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify Notify_Extend_Loan notification. ", fe);
                    }
                }
            }
        }
    }

    /**
     * Notifies one user about several newly assigned assets in one message with one table. The
     * header row is built once and the values for each asset are added to it.
     */
    public void notifyAssignOwnerInfo(Long[] resourceIds,Long userId) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "AssignOwnerNotification", 0);
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
        sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), Boolean.valueOf(true), 0));
        sql.setCriteria(cri);

        DataObject dob = DataAccessUtil.getInstance().get(sql);

        ArrayList<String> fields = new ArrayList<String>();
        String assetDetails = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
        StringBuilder populateData = new StringBuilder();

        HashMap<String, String> field_map = new HashMap<String, String>();
        field_map.put("acquisition_date", "display_value");
        field_map.put("warranty_expiry", "display_value");
        field_map.put("expiry_date", "display_value");
        field_map.put("module", "display_name");

        if (dob.containsTable("NotificationContent"))
        {
            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");

            if (isEnabled)
            {
                if (dob.containsTable("NotificationTemplateFields"))
                {
                    Iterator itr = dob.getRows("NotificationTemplateFields");
                    while (itr.hasNext())
                    {
                        Row row = (Row) itr.next();
                        String field = (String) row.get("FIELDNAME");
                        String column = (String) row.get("COLUMNNAME");
                        String displayName = "";
                        if (column.startsWith("UDF_"))
                        {
                            displayName = row.getString("DISPLAYNAME");
                            field = "udf_" + field;
                        }
                        else
                        {
                            displayName = bnd.getString((String) row.get("DISPLAYNAME"));
                        }
                        fields.add(field);
                        populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name"));
                    }
                    populateData = new StringBuilder("<tr>" + populateData + "</tr>");
                }
                                               
                JSONObject assetsJSON = null;
                JSONObject userJSON = null;
                try {
                    // Only the user is fetched up front. Assets are fetched one by one below, so a
                    // failing asset does not block the notice.
                    userJSON = SDPAPIUtil.getJSONObjectForEntity("user", 
                            userId, EntityOperation.GET, null, null, true, null);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to get asset list for assign owner notification", e);
                    try {
                        ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "");
                    } catch (Exception se) {
                        logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, on failing to send notification Notify_AssetLoan", se);
                    }
                }
                // optString never returns null, so this passes whenever the email_id key exists,
                // even if its value is empty.
                if(userJSON != null && userJSON.has("email_id") && userJSON.optString("email_id")!=null) {
                // With an empty array the loop does nothing, and the message still goes out with a
                // table that holds only the header row.
                for(long id : resourceIds) {
                try {
                    Long entityId = AssetDOUtil.getInstance().getEntityID(id);
                    String entityName =  ProductTypeEntityUtil.getInstance().getApiName(entityId);
                    assetsJSON = SDPAPIUtil.getJSONObjectForEntity(entityName, id, EntityOperation.GET, null, null, false, null);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to get asset data for assign owner notification", e);
                }
                    // Each call receives the previous result as its base, so output for each id
                    // builds on the header and the earlier assets, in array order.
                    populateData =new StringBuilder(populateData(fields, populateData.toString(), assetsJSON));
                } 
                // Substituted once, after every asset has been processed.
                assetDetails = StringUtil.getInstance().replaceNotificationVariable(assetDetails, populateData.toString(), "table");
                    String mesgToUser = (String) assetNotificationRow.get("CONTENT");
                    String subToUser = (String) assetNotificationRow.get("SUBJECT");

                    try
                    {
                        String user_mail = userJSON.optString("email_id");
                        String user = XSSEncoder.getInstance().encodeHTML(userJSON.optString("name"));
                        String dept = userJSON.optJSONObject("department")!=null ? XSSEncoder.getInstance().encodeHTML(userJSON.optJSONObject("department").optString("name")) : "";

                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetDetails,"Assigned Assets");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user,"User");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, dept,"Department");

                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user,"User");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetDetails,"Assigned Assets");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, dept,"Department");

                         String firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
                        String middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
                        String lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));

                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName,"FirstName");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName,"MiddleName");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName,"LastName");

                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName,"FirstName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName,"MiddleName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName,"LastName");

                        try
                        {
                            JSONObject notificationObject = new JSONObject();
                            JSONArray assetList = new JSONArray();
                            // Lists every requested id in input order, including ids whose data
                            // could not be fetched.
                            for(Long resourceId : resourceIds) {
                                assetList.put(resourceId);
                            }
                            
                            notificationObject.put("notification_name", "AssignOwnerNotification");
                            notificationObject.put("to", user_mail);
                            notificationObject.put("subject", subToUser);
                            notificationObject.put("message", mesgToUser);
                            notificationObject.put("ASSETID",assetList);
                            notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());
                            notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
                            notificationObject.put("USERID", userId);

                            ResourcesUtil resUtil = ResourcesUtil.getInstance();
                            resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetNotificationTemplate"), 10L, null, null, -1, notificationObject, "AssetNotification");
                        }
                        catch (Exception e)
                        {
                            logger.log(Level.SEVERE, "Exception while trying to send notification for the assetAssignOwnerNotification", e);
                        }
                    }
                    catch (Exception fe)
                    {
                        logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify Notify_Extend_Loan notification. ", fe);
                    }
                }
            }
        }
    }
}
