/*
 * Enriches each bell notification for the logged-in user. It resolves the helpdesk from the
 * notification's module and checks whether the user owns it. It then builds the display message
 * from the sender, module and type, and formats the time as today, yesterday or a client date,
 * plus a client time. In a multi-helpdesk setup, the helpdesk name is appended to the message for
 * notification types not marked as common. Finally, type-specific values returned with the display
 * message are copied into the JSON.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class UserBellNotificationTransformer extends EntityTransformer {

    public UserBellNotificationTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // optLong yields 0 when module_id is absent, and that 0 is what the helpdesk lookup
        // receives.
        Long moduleId = entityJSON.optLong("module_id");
        String notifyType = entityJSON.getString("type");
        String senderName = "-";
        // Owner may be absent or JSON null, whose text form is "null". In either case the sender
        // stays "-".
        if(entityJSON.has("owner") && entityJSON.get("owner")!=null && !"null".equals(entityJSON.get("owner").toString())){
            senderName = entityJSON.getJSONObject("owner").getString("name");
        }
        Long helpdeskId = MDHSettings.getInstance().getHelpdeskId(moduleId);
        Boolean isHelpdeskOwner = MDHSettings.getInstance().isPortalOwnerForHelpdesk(helpdeskId,userId);
        JSONObject data = TechnicianSpaceUtil.getInstance().getDisplayMessage(senderName,moduleId,notifyType,userId);
        String display_message  = data.getString("display_message");
        // The raw time value from the time object feeds the today/yesterday formatting below.
        JSONObject timeobj = getClientDateTimeObjForUserNotification(entityJSON.getJSONObject("time").getLong("value"));
        JSONObject clientTime = new JSONObject();
        clientTime.put("date", timeobj.getString("date"));
        clientTime.put("time", timeobj.getString("time"));
        JSONObject helpdesk = new JSONObject();
        helpdesk.put("is_owner", isHelpdeskOwner);
        helpdesk.put("name",MDHSettings.getInstance().getHelpdeskName(helpdeskId));
        helpdesk.put("status",MDHSettings.getInstance().getHelpdeskStatus(helpdeskId));
        helpdesk.put("id",helpdeskId);
        entityJSON.put("helpdesk",helpdesk);
        entityJSON.put("client_time", clientTime);
        DataObject notifAttrDO = TechnicianSpaceUtil.getInstance().getNotificationAttributesDO();
        // Finds the attributes row for this notification type. Its ISCOMMONNOTIFICATION flag
        // decides whether the helpdesk name is appended.
        Row notifAtrrRow = notifAttrDO.getRow("NotificationAttributes",new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"),notifyType,QueryConstants.EQUAL));
        if(MDHSettings.getInstance().isMDHSetup() && !notifAtrrRow.getBoolean("ISCOMMONNOTIFICATION")){
            // For example, a message "X" becomes "X - " followed by the helpdesk name.
            display_message +=" - "+ MDHSettings.getInstance().getHelpdeskName(helpdeskId);
        }
        entityJSON.put("display_message",display_message);
        if("account-locked".equals(notifyType)) {
            entityJSON.put("is_account_locked", data.getBoolean("is_account_locked"));
        }
        // Only the four count-type notifications carry a domain_id.
        if("tech-count".equals(notifyType) || "req-count".equals(notifyType) || "azure-req-count".equals(notifyType) || "azure-tech-count".equals(notifyType)){
            entityJSON.put("domain_id", data.get("domain_id"));
        }
        if(data.has("module_id")) {
            // When present, the module_id from the display data replaces the original value as a
            // string.
            entityJSON.put("module_id", data.get("module_id").toString());
        }
    }

    // Shows "today"/"yesterday" or the client date, along with the client time
    public static JSONObject getClientDateTimeObjForUserNotification(Object value) throws Exception{
        JSONObject jsonObject = new JSONObject();
        // Parses the value's text form as a Long. Non-numeric text throws NumberFormatException.
        Long date = new Long(value.toString());
        // date1 and date2 are the lower and upper bounds of today's range, and both bounds are
        // included in the check below.
        Hashtable today = DateTime.determine_From_To_Times("today");
        long todayfromdate = (Long)today.get("date1");
        long todaytodate = (Long)today.get("date2");

        Hashtable yesterday = DateTime.determine_From_To_Times("yesterday");
        long yesterdayfromdate = (Long)yesterday.get("date1");
        long yesterdaytodate = (Long)yesterday.get("date2");
        String formatedDate = "";
        // Today is tested first, so a value inside both ranges would be labelled today.
        if(todayfromdate<=date && date <=todaytodate){
            formatedDate= CustomFilterUtil.getInstance().getI18NValueForPlaceHolders("today");
        }
        else if(yesterdayfromdate<=date && date <=yesterdaytodate){
            formatedDate = CustomFilterUtil.getInstance().getI18NValueForPlaceHolders("yesterday");
        }
        else{
            // Values outside both ranges fall back to the client-formatted calendar date.
            formatedDate = SDPAPIUtil.getClientDate(date);
        }
        jsonObject.put("date",formatedDate);
        // The time part is always formatted, whichever date label was chosen.
        jsonObject.put("time", SDPAPIUtil.getClientTime(new Long(value.toString())));
        return jsonObject;
    }

}
