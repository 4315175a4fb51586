package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetNotificationUtil
{
    private Logger logger = null;

    /**
     * Returns one map per asset to notify for notifType, covering both expiry and warranty expiry.
     * The list is empty when no NotificationContent row exists for the type or the type is
     * disabled. A null ISENABLED fails on unboxing.
     */
    private ArrayList<HashMap<String, Object>> getAssetListForNotification(String notifType, DataObject notiFields)
        throws Exception
    {
        ArrayList<HashMap<String, Object>> assetList = new ArrayList<HashMap<String, Object>>();
        DataObject assetsDO = null;
        this.logger.log(Level.INFO, " Inside getAssetListForNotification for {0}", new Object[] { notifType });
        Criteria assetNotificationCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifType, 0);
        DataObject assetNotificationDO = DataAccessUtil.getInstance().get("NotificationContent", assetNotificationCriteria);
        if (assetNotificationDO.containsTable("NotificationContent"))
        {
            Row assetNotificationRow = assetNotificationDO.getFirstRow("NotificationContent");
            Long escalateBefore = (Long)assetNotificationRow.get("ESCALATEBEFORE");
            Long escalateAfter = (Long)assetNotificationRow.get("ESCALATEAFTER");
            Long frequency = (Long)assetNotificationRow.get("FREQUENCY");
            Boolean isEnabled = (Boolean)assetNotificationRow.get("ISENABLED");
            if (isEnabled.booleanValue())
            {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
                String[] columns = { "RESOURCEID" };
                sq.addJoin(new Join("Resources", "ContractDetails", columns, columns, 1));
                String[] contractid = { "CONTRACTID" };
                sq.addJoin(new Join("ContractDetails", "MaintenanceContract", contractid, contractid, 1));
                sq.addJoin(new Join("Resources", "AssetNotificationsStatus", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1));
                sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                sq.addSelectColumn(Column.getColumn("Resources", "ENTITY_ID"));
                sq.addSelectColumn(Column.getColumn("ContractDetails", "CDID"));
                sq.addSelectColumn(Column.getColumn("ContractDetails", "CONTRACTID"));
                sq.addSelectColumn(Column.getColumn("ContractDetails", "RESOURCEID"));
                sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTID"));
                sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CUSTOMCONTRACTID"));
                sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTNAME"));
                sq.addSelectColumn(Column.getColumn("MaintenanceContract", "TODATE"));
                sq.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
                // Only the two expiry types set condCol and a status filter. Any other notifType
                // reaches the criteria below with both still null.
                Column condCol = null;
                Criteria notificationStatus = null;
                if ("Notify_Asset_Expiry".equals(notifType))
                {
                    condCol = Column.getColumn("Resources", "EXPIRYDATE");
                    sq.addSelectColumn(condCol);
                    if (!isNotifyPeriodically(notifType).booleanValue())
                    {
                        notificationStatus = new Criteria(Column.getColumn("AssetNotificationsStatus", "ASSETEXPIRYNOTIFICATIONSTATUS"), Boolean.valueOf(false), 0);
                        // The null comparison keeps assets that have no status value stored.
                        notificationStatus = notificationStatus.or(new Criteria(Column.getColumn("AssetNotificationsStatus", "ASSETEXPIRYNOTIFICATIONSTATUS"), null, 0));
                    }
                }
                else if ("Notify_Asset_Warranty_Expiry".equals(notifType))
                {
                    condCol = Column.getColumn("Resources", "WARRANTYEXPIRY");
                    sq.addSelectColumn(condCol);
                    if (!isNotifyPeriodically(notifType).booleanValue())
                    {
                        notificationStatus = new Criteria(Column.getColumn("AssetNotificationsStatus", "WARRANTYEXPIRYNOTIFICATIONSTATUS"), Boolean.valueOf(false), 0);
                        notificationStatus = notificationStatus.or(new Criteria(Column.getColumn("AssetNotificationsStatus", "WARRANTYEXPIRYNOTIFICATIONSTATUS"), null, 0));
                    }
                }
                Date now = new Date();
                now.setHours(0);
                now.setMinutes(0);
                now.setSeconds(0);
                long todaysTime = now.getTime();
                todaysTime -= todaysTime % 1000L;
                long escalationPeriodAfter = todaysTime;
                // The window runs from midnight minus escalateAfter days to midnight plus
                // escalateBefore + 1 days. With escalateBefore 7, the end is midnight + 8 ×
                // 86,400,000 = 691,200,000 ms, which covers the whole seventh day. A null
                // escalateBefore fails on unboxing here.
                long escalationPeriodEndTime = todaysTime + (escalateBefore.longValue() + 1L) * 24L * 60L * 60L * 1000L;
                // With no escalateAfter, the window starts at today's midnight. With escalateAfter
                // 3, it starts 259,200,000 ms earlier.
                if (escalateAfter != null) {
                    escalationPeriodAfter = todaysTime - escalateAfter.longValue() * 24L * 60L * 60L * 1000L;
                }
                Criteria criteria2 = new Criteria(condCol, Long.valueOf(escalationPeriodEndTime), 7);
                criteria2 = criteria2.and(new Criteria(condCol, Long.valueOf(escalationPeriodAfter), 4));
                if (!isNotifyPeriodically(notifType).booleanValue()) {
                    criteria2 = criteria2.and(notificationStatus);
                }
                sq.setCriteria(criteria2);
                JSONArray fields_required = new JSONArray(new String[] { "name", "org_serial_number", "asset_tag", "ip_addresses", "acquisition_date", "site", "location", "user", "department", "product", "barcode", "purchase_cost", "service_tag", "os_name", "expiry_date", "warranty_expiry" });

                HashSet<String> udf_fields = new HashSet<String>();
                if (notiFields.containsTable("NotificationTemplateFields"))
                {
                    Iterator itr = notiFields.getRows("NotificationTemplateFields");
                    while (itr.hasNext())
                    {
                        Row row = (Row)itr.next();
                        String field = (String)row.get("FIELDNAME");
                        String column = (String)row.get("COLUMNNAME");
                        if (column.startsWith("UDF_"))
                        {
                            udf_fields.add(field);
                            field = "udf_fields." + field;
                            fields_required.put(field);
                        }
                    }
                }
                // These three objects are reused for every batch and entity type. Each call
                // overwrites "values", "search_criteria", "row_count" and "list_info", so nothing
                // from an earlier batch survives except fields_required.
                JSONObject input_data = new JSONObject();
                JSONObject search_criteria = new JSONObject();

                search_criteria.put("field", "id");
                search_criteria.put("condition", "in");

                JSONObject list_info = new JSONObject();
                list_info.put("sort_field", "name");
                list_info.put("sort_order", "asc");
                list_info.put("fields_required", fields_required);

                // This result holds the Resources, ContractDetails and MaintenanceContract rows
                // for the whole window. The per-entity and per-asset lookups below filter it in
                // memory and run no further queries.
                assetsDO = DataAccessUtil.getInstance().get(sq);

                // Assets are fetched per entity type so each API call targets the right module
                DataObject productTypeDO = ComponentTypeDO.getInstance().getDataObjectWithAllRecords();
                Iterator entDef = productTypeDO.getRows("EntityDefinition");

                while(entDef.hasNext()){

                    Row entityDefROw = (Row)entDef.next();
                    String entityName = entityDefROw.getString("API_NAME");
                    String entityPluralName = entityDefROw.getString("API_PLURAL_NAME");
                    // Resources are grouped by ENTITY_ID so each list call goes to that entity's
                    // API_NAME. The response array is keyed by its API_PLURAL_NAME.
                    Criteria cri = new Criteria(Column.getColumn("Resources", "ENTITY_ID"),
                            entityDefROw.get("ENTITY_ID"), 0);

                    Iterator resourceItr = assetsDO.getRows("Resources", cri);

                    LinkedList<Long> resourceIds = new LinkedList();

                    while(resourceItr.hasNext()){

                        Row resourceRow = (Row) resourceItr.next();
                        Long resId = (Long) resourceRow.get("RESOURCEID");
                        resourceIds.add(resId);
                        // Call the list API in batches of 100 ids, plus the remainder
                        if(resourceIds.size() == 100 || !resourceItr.hasNext()) {
                            search_criteria.put("values", resourceIds.toArray());
                            list_info.put("search_criteria", search_criteria);
                            // row_count equals the batch size, so one page holds every requested
                            // id.
                            list_info.put("row_count",resourceIds.size() );
                            input_data.put("list_info", list_info);
                            APIResult result = SDPAPIUtil.invokeListAPICall(entityName, input_data, null, null, null, MDHUsers.getInstance().getSystemUser(), Boolean.valueOf(true), Boolean.valueOf(true), null, null, null, Boolean.valueOf(true)).result;
                            JSONArray list = result.getResultJSON(EntityOperation.GET).getJSONArray(entityPluralName);

                            for (int i = 0; i < list.length(); i++) {
                                long endTime = 0L;
                                // This defaults to true, so in non-periodic mode every asset the
                                // list API returns is included. The query criteria alone decide
                                // membership.
                                boolean isAssetExpired = true;
                                JSONObject asset = list.getJSONObject(i);

                                if ("Notify_Asset_Expiry".equals(notifType))
                                    endTime = asset.getJSONObject("expiry_date").getLong("value");
                                else if ("Notify_Asset_Warranty_Expiry".equals(notifType)) {
                                    endTime = asset.getJSONObject("warranty_expiry").getLong("value");
                                }
                                if (isNotifyPeriodically(notifType).booleanValue()) {
                                    isAssetExpired = false;
                                    long initial_notification = endTime - escalateBefore.longValue() * 24L * 60L * 60L * 1000L;
                                    long daysDiff = AssetUtil.getInstance().printDiff(new Date(todaysTime), new Date(initial_notification), null, null);
                                    // The absolute value makes the check the same on either side
                                    // of the first notification day.
                                    long check = Math.abs(daysDiff) % frequency.longValue();
                                    if (check == 0L)
                                        isAssetExpired = true;
                                }
                                if (isAssetExpired) {

                                    HashMap<String, Object> resourceDetails = new HashMap<String, Object>();

                                    long resourceId = asset.getLong("id");

                                    String resource_name = asset.getString("name");
                                    // org.json's isNull is also true for an absent key, so missing
                                    // and null values both become "-".
                                    String org_serial_number = !asset.isNull("org_serial_number") ? asset.getString("org_serial_number") : "-";
                                    String asset_tag = !asset.isNull("asset_tag") ? asset.getString("asset_tag") : "-";
                                    String ip_addresses = asset.has("ip_addresses") ? !asset.isNull("ip_addresses") ? asset.getString("ip_addresses") : "-" : "-";

                                    Long acquisition_date = !asset.isNull("acquisition_date") ? Long.valueOf(asset.getJSONObject("acquisition_date").getLong("value")) : null;
                                    String site_name = !asset.isNull("site") ? asset.getJSONObject("site").getString("name") : "-";
                                    String location = !asset.isNull("location") ? asset.getString("location") : "-";

                                    Long recipient_id = null;
                                    String user_name = "-";
                                    String user_mail_id = "-";
                                    String user_land_line_number = "-";
                                    String user_mobile_number = "-";
                                    String dept_name = "-";

                                    // Without a user or department, the "-" defaults stay and
                                    // RecipientID is left out of the map.
                                    JSONObject user = !asset.isNull("user") ? asset.getJSONObject("user") : null;
                                    JSONObject department = !asset.isNull("department") ? asset.getJSONObject("department") : null;

                                    if (user != null) {
                                        recipient_id = Long.valueOf(user.getLong("id"));
                                        user_name = user.getString("name");
                                        user_mail_id = !user.isNull("email_id") ? user.getString("email_id") : "-";
                                        user_land_line_number = !user.isNull("phone") ? user.getString("phone") : "-";
                                        user_mobile_number = !user.isNull("mobile") ? user.getString("mobile") : "-";
                                    }
                                    if (department != null) {
                                        dept_name = department.getString("name");
                                    }

                                    // product and its all_product_type must be present.
                                    // getJSONObject throws JSONException otherwise, which ends the
                                    // whole run.
                                    JSONObject product = asset.getJSONObject("product");

                                    String product_name = product.getString("name");
                                    String manufacturer_name = product.has("manufacturer") ? !product.isNull("manufacturer") ? product.getString("manufacturer") : "-" : "-";
                                    String product_type = product.getJSONObject("all_product_type").getString("display_name");


                                    String barcode = !asset.isNull("barcode") ? asset.getString("barcode") : "-";
                                    String purchase_cost = !asset.isNull("purchase_cost") ? asset.getString("purchase_cost") : "-";
                                    String service_tag = "";
                                    if (asset.has("service_tag"))
                                        service_tag = !asset.isNull("service_tag") ? asset.getString("service_tag") : "-";
                                    String os_name = "";
                                    if (asset.has("os_name")) {
                                        os_name = !asset.isNull("os_name") ? asset.getString("os_name") : "-";
                                    }

                                    JSONArray contractDetails = new JSONArray();
                                    // Joined rows can repeat a contract, so entries are
                                    // de-duplicated by CONTRACTID. A null id also counts once and
                                    // produces a single placeholder entry.
                                    LinkedList<Long> toRemoveDuplicateContractDetails = new LinkedList();
                                    Criteria contractDetailsCriteria = new Criteria(Column.getColumn("ContractDetails", "RESOURCEID"), Long.valueOf(resourceId), 0);
                                    Iterator itr = assetsDO.getRows("ContractDetails", contractDetailsCriteria);

                                    while (itr.hasNext()) {

                                        Row contractDetailsRow = (Row) itr.next();

                                        if (contractDetailsRow != null) {

                                            Long contractId = (Long) contractDetailsRow.get("CONTRACTID");

                                            if (!toRemoveDuplicateContractDetails.contains(contractId)) {
                                                JSONObject contractTemp = new JSONObject();

                                                if (contractId != null) {

                                                    contractTemp.put("contractID", contractId);

                                                    Criteria maintenanceContractCriteria = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractId, 0);

                                                    Row maintenanceContractRow = assetsDO.getRow("MaintenanceContract", maintenanceContractCriteria);

                                                    String customcontractname = (String) maintenanceContractRow.get("CONTRACTNAME");
                                                    contractTemp.put("contractName", customcontractname);
                                                    Long contractExpiryDate = (Long) maintenanceContractRow.get("TODATE");
                                                    if (contractExpiryDate != null) {
                                                        // Formatted with the default locale and time zone as
                                                        // day, abbreviated month name and four-digit year.
                                                        String datedisplayedFormat = new SimpleDateFormat("dd MMM yyyy").format(new Date(contractExpiryDate.longValue()));
                                                        contractTemp.put("contractExpiryDate", datedisplayedFormat);
                                                    } else {
                                                        contractTemp.put("contractExpiryDate", "-");
                                                    }
                                                    String customContractID = (String) maintenanceContractRow.get("CUSTOMCONTRACTID");
                                                    if ((customContractID != null) && (!customContractID.isEmpty())) {
                                                        contractTemp.put("contractCustomID", customContractID);
                                                    } else {
                                                        contractTemp.put("contractCustomID", "-");
                                                    }
                                                } else {
                                                    contractTemp.put("contractID", 0L);
                                                    contractTemp.put("contractName", "-");
                                                    contractTemp.put("customContractID", "-");
                                                    contractTemp.put("contractExpiryDate", "-");
                                                }
                                                contractDetails.put(contractTemp);
                                                toRemoveDuplicateContractDetails.add(contractId);
                                            }
                                        }
                                    }
                                    // An asset with no contract rows gets null here, not an empty
                                    // array.
                                    resourceDetails.put("contractDetails", !contractDetails.isEmpty() ? contractDetails : null);
                                    resourceDetails.put("resourceName", resource_name);

                                    resourceDetails.put("moduleName", entityPluralName);
                                    resourceDetails.put("resourceId", resourceId);
                                    resourceDetails.put("org_serial_number", org_serial_number);
                                    resourceDetails.put("asset_tag", asset_tag);
                                    resourceDetails.put("ip_addresses", ip_addresses);
                                    resourceDetails.put("acquisition_date", acquisition_date);
                                    // endTime stays 0 for any notifType other than the two expiry
                                    // types.
                                    resourceDetails.put("endTime", Long.valueOf(endTime));
                                    resourceDetails.put("siteName", site_name);
                                    resourceDetails.put("location", location);
                                    resourceDetails.put("userName", user_name);
                                    resourceDetails.put("userMailId", user_mail_id);
                                    resourceDetails.put("userLandLineNumber", user_land_line_number);
                                    resourceDetails.put("userMobileNumber", user_mobile_number);
                                    resourceDetails.put("deptName", dept_name);
                                    resourceDetails.put("product", product_name);
                                    resourceDetails.put("manufacturer", manufacturer_name);
                                    resourceDetails.put("module", product_type);
                                    resourceDetails.put("barcode", barcode);
                                    resourceDetails.put("purchase_cost", purchase_cost);

                                    if (recipient_id != null) {
                                        resourceDetails.put("RecipientID", recipient_id);
                                    }
                                    if (!service_tag.isEmpty()) {
                                        resourceDetails.put("service_tag", service_tag);
                                    }
                                    if (!os_name.isEmpty()) {
                                        resourceDetails.put("operating_system", os_name);
                                    }
                                    // Copies only the template's UDF keys, each as a string.
                                    // Strings and booleans are kept as text. Arrays join each
                                    // element's "name" with ", ", so [{name:A},{name:B}] becomes
                                    // "A, B". Objects use display_value, falling back to name. Any
                                    // other value type yields "".
                                    JSONObject udfFieldObj = asset.has("udf_fields") ? asset.getJSONObject("udf_fields") : new JSONObject();
                                    Iterator<String> keys = udfFieldObj.keys();

                                    while (keys.hasNext()) {
                                        String key = (String) keys.next();

                                        if (udf_fields.contains(key)) {

                                            Object value = udfFieldObj.get(key);
                                            StringBuilder field_value = new StringBuilder();

                                            if (value == null)
                                                field_value = new StringBuilder("-");
                                            else {
                                                if ((value instanceof String)) {
                                                    field_value = new StringBuilder((String) value);
                                                } else if ((value instanceof Boolean)) {
                                                    field_value = new StringBuilder(((Boolean) value).toString());
                                                } else if ((value instanceof JSONArray)) {
                                                    JSONArray array = (JSONArray) value;
                                                    for (int j = 0; j < array.length(); j++) {
                                                        JSONObject obj = array.getJSONObject(j);
                                                        if (j != 0) {
                                                            field_value.append(", ");
                                                        }
                                                        field_value.append(obj.getString("name"));
                                                    }
                                                } else if ((value instanceof JSONObject)) {
                                                    JSONObject obj = (JSONObject) value;
                                                    String val = obj.has("display_value") ? obj.getString("display_value") : obj.getString("name");

                                                    field_value = new StringBuilder(val);
                                                }
                                            }
                                            resourceDetails.put(key, field_value.toString());
                                        }
                                    }
                                    assetList.add(resourceDetails);
                                }
                            }
                            resourceIds = new LinkedList();
                        }
                    }
                }

            }
        }
        return assetList;
    }

    /**
     * Returns {id, name} for each ACTIVE user on the escalation list of the NotificationContent
     * rows matched by assetNotificationName. The results are narrowed by MDHSettings' user
     * criteria and ordered by first name.
     */
    public JSONArray getSelectedTechniciansForNotificationType(String assetNotificationName) throws RemoteException, Exception
    {
        String[] joinCol1 = { "ESCALATETOID" };
        String[] joinCol2 = { "ESCALATETOID" };
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
        sq.addJoin(new Join("NotificationContent", "EscalateToN", joinCol1, joinCol2, 1));
        String[] joinCol4 = { "USERID" };
        String[] joinCol3 = { "USERID" };
        sq.addJoin(new Join("EscalateToN", "SDUser", joinCol4, joinCol3, 1));
        String[] joinCol5 = { "USER_ID" };
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        sq.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
        sq.addJoin(new Join("SDUser", "AaaUser", joinCol3, joinCol5, 1));
        sq.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
        sq.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
        sq.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATETOID"));
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        Criteria searchCri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), assetNotificationName, 2);
        Criteria excludeResignedMembersCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        searchCri = searchCri.and(excludeResignedMembersCriteria);
        searchCri = searchCri.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
        sq.setCriteria(searchCri);
        DataObject useridNamesDO = DataAccessUtil.getInstance().get(sq);
        JSONArray users = new JSONArray();
        // When nothing matches, an empty array is returned.
        if (useridNamesDO != null)
        {
            Iterator usernamesitr = useridNamesDO.getRows("AaaUser");
            while (usernamesitr.hasNext())
            {
                Row row = (Row)usernamesitr.next();
                String firstname = (String)row.get("FIRST_NAME");
                // id is the AaaUser USER_ID, and name is the first name only.
                users.put(new JSONObject().put("id", (Long)row.get("USER_ID")).put("name", firstname));
            }
        }
        return users;
    }

}
