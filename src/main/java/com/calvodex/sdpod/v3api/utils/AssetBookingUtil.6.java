package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBookingUtil {

    private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());

    public void sendBookingReminderNotification(String notificationName) throws Exception{

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate",new String[] { "NOTIFICATIONCONTENTID" },new String[] {"NOTIFICATIONCONTENTID"}, 1));
        sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, 1));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "NOTIFICATIONTEMPLATEFIELDID"));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "FIELDNAME"));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "DISPLAYNAME"));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ISSELECTED"));        
        sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));
          sql.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATEBEFORE"));
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        Criteria assetNotificationCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),notificationName,0);
	assetNotificationCriteria = assetNotificationCriteria.and(new Criteria(Column.getColumn("NotificationTemplateFields","ISSELECTED"), true, 0));
        sql.setCriteria(assetNotificationCriteria);

        DataObject assetNotificationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        // Only the first NotificationContent row is read for the enabled flag and the lead time.
        if(assetNotificationDO.containsTable("NotificationContent")){
            Row assetNotificationRow = assetNotificationDO.getFirstRow("NotificationContent");
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
              Long escalateBefore = (Long) assetNotificationRow.get("ESCALATEBEFORE");
        // Unboxing a null ISENABLED would throw here.
        if (isEnabled) {
            // Current time truncated to whole seconds, plus the configured lead time in hours
            long todaysTime = System.currentTimeMillis();
            // Drops the milliseconds so the cutoff falls on a whole second, e.g. 1,000,000,123
            // becomes 1,000,000,000.
            todaysTime = todaysTime - (todaysTime%1000);
            // ESCALATEBEFORE is in hours: a value of 24 adds 24*60*60*1000 = 86,400,000 ms. The
            // long arithmetic unboxes it, so a null value throws here.
            long escalateTime = todaysTime + (escalateBefore*60*60*1000);

            int start_index = 0;
            int totalCount = 0;
            JSONArray bookingIds = new JSONArray();
            JSONArray bookings = new JSONArray();            
            JSONObject list_info = new JSONObject();
            list_info.put("get_total_count", true);
            list_info.put("row_count", 100);
            list_info.put("sort_field", "id");
            list_info.put("sort_order","asc");

            // Picks bookings that start at or before the cutoff. Bookings that have already
            // started still match unless their status is excluded below.
            JSONObject search_cri = new JSONObject().put("field","start_time").put("condition", "lte").put("value", escalateTime).put("logical_operator", "AND");
            JSONArray child_cri = new JSONArray();
            // Canceled and Loaned bookings are left out.
            child_cri.put(new JSONObject().put("field", "status.internal_name").put("condition", "!=").put("values",new JSONArray().put("Canceled").put("Loaned")).put("logical_operator", "AND"));
            // Keeps only bookings that still have a booked asset slot with no asset assigned, so
            // they still need allocation.
            child_cri.put(new JSONObject().put("field", "booked_assets.asset").put("condition", "=").put("value", (String) null).put("logical_operator", "AND"));
            search_cri.put("children", child_cri);

            do {
                list_info.put("start_index", start_index);
                list_info.put("search_criteria", search_cri);
                JSONObject resultJSON = getBookings(list_info);

                JSONArray bookingsJSON = resultJSON.optJSONArray("asset_bookings");

                if (bookingsJSON == null || bookingsJSON.length() <= 0) {
                    break;
                }
                int bookingCount = bookingsJSON.length();
                for (int i = 0; i < bookingCount; i++) {
                    JSONObject assetBooking = bookingsJSON.optJSONObject(i);
                    Long bookingId = assetBooking.optLong("id");
                    bookingIds.put(bookingId);
                    bookings.put(assetBooking);
                }

                JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                totalCount = resultListJSON.optInt("total_count");
                if (!has_more_rows) {
                    break;
                }
                // Pages advance by row_count. With total_count 250, pages start at 0, 100 and 200,
                // and the loop ends when has_more_rows is false or start_index passes the total.
                start_index += list_info.optInt("row_count");
            } while (start_index <= totalCount);
    
            JSONObject bookingItemList = new JSONObject();
            JSONArray bookingItemIds = new JSONArray();
            JSONObject bookingAssetList = new JSONObject();
            
            if(bookingIds.length() > 0){
                JSONObject criListInfo = new JSONObject();
                criListInfo.put("get_total_count", true);
                criListInfo.put("row_count", 100);
                criListInfo.put("sort_field", "id");
                criListInfo.put("sort_order","asc");

                JSONObject res_search_cri = new JSONObject().put("field","booked_assets.is_loaned").put("condition", "=").put("value", false).put("logical_operator", "AND");
                JSONArray res_child_cri = new JSONArray();
                // Restricts items to the bookings collected above; this whole block is skipped
                // when none were found, so an empty id list is never sent.
                res_child_cri.put(new JSONObject().put("field", "booking.id").put("condition", "=").put("values",bookingIds).put("logical_operator", "AND"));
                res_child_cri.put(new JSONObject().put("field", "booked_assets.asset").put("condition", "=").put("value", (String) null).put("logical_operator", "AND"));
                res_search_cri.put("children", res_child_cri);
                start_index = 0;
                totalCount = 0;

                do {
                    criListInfo.put("start_index", start_index);
                    criListInfo.put("search_criteria", res_search_cri);

                    JSONObject resultJSON = getBookingItems(criListInfo);

                    if (resultJSON == null) {
                        break;
                    }

                    JSONArray bookingItemArray = resultJSON.optJSONArray("booking_items");
                    int bookingItemCount = bookingItemArray.length();
                    for (int i = 0; i < bookingItemCount; i++) {
                        // The cast only compiles because BookingItemBean extends JSONObject; it
                        // holds only while the list call hands back bean instances, and a plain
                        // JSONObject here would throw ClassCastException.
                        BookingItemBean bookingItem = (BookingItemBean) bookingItemArray.optJSONObject(i);
                        Long itemId = bookingItem.optLong("id");
                        String itemIdStr = bookingItem.optString("id");

                        if(itemId != null){
                            bookingItemIds.put(itemId);

                            String bookingId = bookingItem.optJSONObject("booking").optString("id");
                            JSONArray criArray = new JSONArray();
                            // Groups items by their booking id string, so one booking's items end
                            // up in one array and one mail.
                            if(bookingItemList.has(bookingId)){
                                criArray = (JSONArray) bookingItemList.optJSONArray(bookingId);
                            }
                            criArray.put(bookingItem);
                            bookingItemList.put(bookingId,criArray);
                            // Each item starts at zero here; the booked-asset pass below then adds
                            // one per unloaned, unassigned asset of that item.
                            bookingAssetList.put(itemIdStr, 0);
                        }
                    }

                    JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                    boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                    totalCount = resultListJSON.optInt("total_count");
                    if (!has_more_rows) {
                        break;
                    }
                    start_index += criListInfo.optInt("row_count");
                } while (start_index <= totalCount);

                JSONObject assetListInfo = new JSONObject();
                assetListInfo.put("get_total_count", true);
                assetListInfo.put("row_count", 100);
                assetListInfo.put("sort_field", "id");
                assetListInfo.put("sort_order","asc");

                JSONObject assetSearchCri = new JSONObject().put("field","is_loaned").put("condition", "=").put("value", false).put("logical_operator", "AND");
                JSONArray assetChildCri = new JSONArray();
                assetChildCri.put(new JSONObject().put("field", "booking.id").put("condition", "=").put("values",bookingIds).put("logical_operator", "AND"));
                assetChildCri.put(new JSONObject().put("field", "asset").put("condition", "=").put("value", (String) null).put("logical_operator", "AND"));
                assetSearchCri.put("children", assetChildCri);
                start_index = 0;
                totalCount = 0;

                do{
                    assetListInfo.put("start_index", start_index);                    
                    assetListInfo.put("search_criteria", assetSearchCri);
                    JSONObject resultJSON = getBookedAssets(assetListInfo);

                    if (resultJSON == null) {
                        break;
                    }

                    JSONArray bookedAssetCri = resultJSON.optJSONArray("booked_assets");
                    int bookingAssetCount = bookedAssetCri.length();
                    for (int i = 0; i < bookingAssetCount; i++) {
                        BookedAssetBean bookingItem = (BookedAssetBean) bookedAssetCri.optJSONObject(i);
                        String itemId = bookingItem.optJSONObject("booking_item").optString("id");

                        if(itemId != null){
                            int count = bookingAssetList.optInt(itemId);
                            count++;
                            bookingAssetList.put(itemId,count);
                        }
                    }

                    JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                    boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                    totalCount = resultListJSON.optInt("total_count");
                    if (!has_more_rows) {
                        break;
                    }
                    start_index += assetListInfo.optInt("row_count");
                } while (start_index <= totalCount);

                // Maps each site id, plus -1 for no site, to its technicians' mail string and user
                // ids.
                HashMap<Long,HashMap<String,Object>> siteUsers = getBookingTechMailIds();
                int bookingLength = bookings.length();
                for (int i = 0; i < bookingLength; i++) {
                    
                    // Same rule as the item loop: the stored booking must be an AssetBookingBean
                    // for the display id, time and site getters to work.
                    AssetBookingBean bookingJSON = (AssetBookingBean) bookings.optJSONObject(i);
                    // The booker's name is HTML-encoded because it is placed inside the HTML mail
                    // body.
                    String user = IAMEncoder.encodeHTML(bookingJSON.optJSONObject("booked_by").optString("name"));
                    String bookingId = bookingJSON.optString("id");
                    Long customId = bookingJSON.getDisplayId();
                    String from = bookingJSON.getStartTimeDisplay();
                    String to = bookingJSON.getEndTimeDisplay();
                    // A booking with no site maps to -1, the same key getBookingTechMailIds uses
                    // for technicians not tied to any site.
                    Long siteId = bookingJSON.getSiteID();
                    if(siteId == null){
                        siteId = -1L;
                    }   
                    ArrayList<String> fields = new ArrayList<String>();
                    // $table_header and $table are placeholders filled later by
                    // replaceNotificationVariable; $field_name in the cell template takes each
                    // display name.
                    String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" >$table_header<tbody>$table</tbody></table>";
                    String table = "<th style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></th>";
                    String headerData = "";   
                    // Only template fields with ISSELECTED true were fetched, in ascending
                    // ORDER_BY. The header cells and the fields list are filled in that same
                    // order, so data columns line up with the headers.
                    if(assetNotificationDO.containsTable("NotificationTemplateFields")){
                        Iterator itr = assetNotificationDO.getRows("NotificationTemplateFields");
                        while (itr.hasNext()) {
                            Row row = (Row) itr.next();
                            String field = (String) row.get("FIELDNAME");
                            // Display names are resolved through the current user's resource
                            // bundle, one lookup per template field.
                            com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                            String displayName = (String) bnd.getString((String) row.get("DISPLAYNAME"));
                            fields.add(field);
                            headerData = new StringBuilder(headerData).append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name")).toString();
                        }
                        headerData = "<thead>"+ new StringBuilder(headerData).append("</thead>");
                    }

                    HashMap<String,Object> userDetails = siteUsers.get(siteId);
                    // All technician addresses for the site arrive as one comma-separated string.
                    // An empty string means no technician in the site has an email id, and the
                    // booking is only logged.
                    String mailTo = (String) userDetails.get("userMail");
                    if(mailTo == null || "".equals(mailTo)){
                        LOGGER.log(Level.SEVERE, "Exception while trying to send notification to booking technician as toAddress is null");
                    } else{
                    ArrayList techIds = (ArrayList) userDetails.get("id");
                    JSONArray criArray = bookingItemList.optJSONArray(bookingId);
                    String itemdata = "";
                    // A booking with no matching unassigned items gets no mail.
                    if(criArray != null && criArray.length() > 0){
                        int criLength = criArray.length();
                        for(int j=0; j<criLength; j++){
                            BookingItemBean criBean = (BookingItemBean) criArray.optJSONObject(j);
                            itemdata = populateBookingItemData(fields,itemdata,criBean);
                        }
                        assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, headerData, "table_header");
                        assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, itemdata, "table");

                        String mesgToUser = NotificationFactory.getInstance().getNotificationConfigEntry(notificationName, "CONTENT");

                        String subToUser = NotificationFactory.getInstance().getNotificationConfigEntry(notificationName, "SUBJECT");

                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customId, "BookingId");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "BookedBy");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Booked Assets");

                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customId, "BookingId");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "BookedBy");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");

                        // Failures are caught per booking, so one failed queueing does not stop
                        // the rest.
                        try {
                            JSONObject notificationObject = new JSONObject();
                            notificationObject.put("notification_name", notificationName);
                            notificationObject.put("booking_id", bookingId);
                            notificationObject.put("to", mailTo);
                            notificationObject.put("subject", subToUser);
                            notificationObject.put("message", mesgToUser);
                            // bookingItemIds holds item ids gathered across every booking in this
                            // run, not only the current booking.
                            notificationObject.put("booking_items", bookingItemIds);
                            notificationObject.put("booking_technicians", techIds);
                            notificationObject.put("send_dynamic_notification", true);
                            notificationObject.put("custom_id", customId);
                            // The portal id is passed along because the task runs later, outside
                            // this thread's context.
                            notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());

                            ResourcesUtil resUtil = ResourcesUtil.getInstance();
                            resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetBookingNotificationTemplate"), 10L, null, null, -1, notificationObject, "AssetNotification");
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception while trying to send notification to booking technician to allocate assets", e);
                        }
                    } 
                    }
                }
            }
        }
       }
    }

    public JSONObject getBookings(JSONObject list_info) throws Exception {
        APIRequest assets = SDPAPIUtil.invokeListAPICall("asset_booking", list_info, null, null, Boolean.TRUE, Boolean.TRUE);
        return assets.result.getResultJSON(EntityOperation.GET);
    }

    public JSONObject getBookingItems(JSONObject list_info) throws Exception {
        return getBookingItems(list_info, null);
    }

    /**
     * The public overload passes a null request path.
     */
    private JSONObject getBookingItems(JSONObject list_info, String reqPath) throws Exception {
        APIRequest assets = SDPAPIUtil.invokeListAPICall("booking_item", list_info, reqPath, null, Boolean.TRUE, Boolean.TRUE);
        return assets.result.getResultJSON(EntityOperation.GET);
    }

    private JSONObject getBookedAssets(JSONObject list_info) throws Exception {
        APIRequest assets = SDPAPIUtil.invokeListAPICall("booked_asset", list_info, null, null, Boolean.TRUE, Boolean.TRUE);
        return assets.result.getResultJSON(EntityOperation.GET);
    }

    /**
     * Builds, for -1 and every site, the technicians matched by the role criteria below and having
     * an email id. The map holds "userMail", a comma-joined string of unique addresses, and "id",
     * the list of technician ids.
     */
    private HashMap getBookingTechMailIds(){
        HashMap<Long,HashMap<String,Object>> siteUsers = new HashMap<Long,HashMap<String,Object>>();
            try{
                String[] roles = {"BookingTechnician"};
                Long[] roleIds = (Long[]) RoleUtils.getInstance().getRolesForImpliedRoles(roles);
                Map sites = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getAllSites();
                ArrayList siteIds = new ArrayList();
                // -1 stands for technicians that are not in any site
                siteIds.add(Long.valueOf(-1));
                for(Long site: (java.util.Set<Long>)sites.keySet()){
                    siteIds.add(site);
                }
                for(Object siteId: siteIds){
                    JSONObject list_info = new JSONObject();
                    list_info.put("get_total_count", true);
                    list_info.put("row_count", 100);
                    list_info.put("sort_field", "id");
                    list_info.put("sort_order","asc");
    
                    int start_index = 0;
                    int totalCount = 0;
                    Long site = (Long) siteId;
                    JSONObject search_cri = new JSONObject().put("field","email_id").put("condition", "!=").put("value", (String) null);
                    HashMap<String,Object> userDetails = new HashMap<String,Object>();
                    JSONArray child_cri = new JSONArray();
                    JSONObject siteCriteria = new JSONObject();
                    // site unboxes for this comparison; siteIds only ever holds -1 and the keys of
                    // the site map.
                    if(site == -1){
                        siteCriteria = new JSONObject().put("field", "associated_roles.name").put("condition", "=").put("value", "Resources not in any site").put("logical_operator", "AND");
                    } else{
                        siteCriteria = new JSONObject().put("field", "associated_sites").put("condition", "=").put("value", site).put("logical_operator", "AND");
                    }
                    child_cri.put(new JSONObject().put("field", "associated_roles.name").put("condition", "=").put("values","SDAdmin").put("logical_operator", "AND"));
                    // The role-id condition is OR-ed with the earlier admin-role condition, and
                    // the site condition is nested under it.
                    child_cri.put(new JSONObject().put("field", "associated_roles.id").put("condition", "=").put("values",roleIds).put("logical_operator", "OR").put("children",new JSONArray().put(siteCriteria)));
                    search_cri.put("children", child_cri);
                    String mailIds = "";
                    ArrayList userIds = new ArrayList();
                    ArrayList<String> userEmailIds = new ArrayList<String>();
        
                    do {
                        list_info.put("start_index", start_index);
                        list_info.put("search_criteria", search_cri);
                        list_info.put("fields_required", new JSONArray().put("email_id"));
                        // Runs as the system user and asks only for email_id, so the listing does
                        // not depend on the caller's own access.
                        APIRequest technicians = SDPAPIUtil.invokeListAPICall("technician", list_info, null, MDHUsers.getInstance().getSystemUser(), Boolean.TRUE, Boolean.FALSE);
                          JSONObject resultJSON = technicians.result.getResultJSON(EntityOperation.GET);
                        JSONArray techJSONArray = resultJSON.optJSONArray(technicians.entity.getPluralName());
                          if (techJSONArray == null) {
                            break;
                          }
                        int techCount = techJSONArray.length();
                        for (int j = 0; j < techCount; j++) {
                            UserBean techJSON = (UserBean) techJSONArray.optJSONObject(j);
                            userIds.add(techJSON.getId());
                            String emailId = techJSON.getEmail();
                            // Blank and repeated addresses are dropped so a technician listed
                            // twice is mailed once. User ids are added without this check.
                            if(emailId != null && !"".equals(emailId) && !userEmailIds.contains(emailId)){
                                userEmailIds.add(emailId);
                            }
                        }
    
                        JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                        boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                        if (!has_more_rows) {
                            break;
                        }
                        start_index += list_info.optInt("row_count");
                    } while (start_index <= totalCount);

                    StringBuilder userMailIds = new StringBuilder();

                    for(Object userEmailId: userEmailIds){
                        if (userMailIds.length() > 0) {
                            userMailIds.append(",");
                        }
                        userMailIds.append(userEmailId);
                    }
                    userDetails.put("userMail", userMailIds.toString());
                    userDetails.put("id", userIds);
                    siteUsers.put(site,userDetails);
                }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting booking tech mailIds: ", e);
        }
        return siteUsers;
    }

}
