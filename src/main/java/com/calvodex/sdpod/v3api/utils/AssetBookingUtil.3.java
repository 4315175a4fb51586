package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingFieldBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps booking and booking item statuses in line with the loan state of their assets. Status
 * names are matched as exact internal names.
 */
public class AssetBookingUtil {
    private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());

    /**
     * Handles a single id from the request path or a batch of ids. Any exception stops the batch
     * and reports one failure message. Items handled before the failure keep their new status and
     * notifications.
     */
    public EntityMessages markAsReadyForPickUp(APIRequest apiRequest){
        Long[] entityIds = apiRequest.inputData.getEntityIDs();
        if(entityIds == null) {
            entityIds = new Long[1];
            entityIds[0] = apiRequest.entityId;
        }
        EntityMessages em = new EntityMessages();
        try {
            for(Long id : entityIds) {
                BookingItemBean bookingItem = (BookingItemBean) SDPAPIUtil.getJSONObjectForEntity(apiRequest.entity.getName(), id, EntityOperation.GET, null, null, false, null);
                if(bookingItem == null) {
                    throw new SDPAPIException(4001, "id");
                }
                String status = bookingItem.getStatusName();
                // Items that are Canceled, Ready For Pickup or Loaned are rejected the same way as
                // a missing item.
                if(status != null && ("Canceled".equals(status) || "Ready For Pickup".equals(status) || "Loaned".equals(status))) {
                    throw new SDPAPIException(4001, "id");
                }
                boolean changestatus = true;
                boolean sendNotification = false;
                JSONArray assets = bookingItem.getAssets();
                // Any asset sends the notification, even when the status is left unchanged because
                // one asset is loaned. An item with no assets sends nothing but still changes
                // status.
                for(int j=0,assetLength=assets.length(); j<assetLength; j++) {
                    BookedAssetBean asset = (BookedAssetBean) assets.optJSONObject(j);
                    sendNotification = true;
                    if(asset.isLoaned()) {
                        //some of the assets are already checked out so don't change status
                        changestatus = false;
                        break;
                    }
                }
                if(sendNotification) {
                    sendBookingNotification("Notify_Ready_For_Pickup_Asset", bookingItem);
                }
                if(changestatus) {
                    // Set before changeStatus, which reads transient values from the request in
                    // APIContext rather than from this request.
                    apiRequest.setTransientValue("booking_operation", "Ready For Pickup");
                    changeStatus(apiRequest.entity.getName(), id, "Ready For Pickup");
                }
            }
            em.addLocalizedSuccessMessage("booking.ready.success");
        }
        catch(Exception e) {
            em.addLocalizedMesasge(MessageType.FAILED, "booking.ready.failure");
            LOGGER.log(Level.SEVERE, "Exception while marking the booking item status as ready for pickup : ",e);
        }
        return em;
    }

    /**
     * Failures are only logged and never reach the caller, so callers cannot tell whether the
     * status changed. With a null status name the transient map stays empty.
     */
    private void changeStatus(String entityname, Long id, String statusname){
        try{
            JSONObject statusJSON = new JSONObject().put("status",new JSONObject().put("internal_name", statusname));
            HashMap transient_values = new HashMap();
            if (statusname != null){
                transient_values.put("booking_operation",statusname);
                // COMMENTS and canceled_booking_item come from the request bound to the current
                // context, not from the entity being updated.
                String comments = (String) APIContext.getAPIRequest().getTransientValue("COMMENTS");
                transient_values.put("canceled_booking_item",APIContext.getAPIRequest().getTransientValue("canceled_booking_item"));
                transient_values.put("COMMENTS",comments);
            }
            APIRequest req = SDPAPIUtil.invokeUpdateAPI(entityname,id,null,statusJSON, null, true, true,true,true,transient_values,false,false);
            if(!SDPAPIUtil.isAPICallSuccessfull(req)){
                LOGGER.log(Level.INFO,"Exception while changing status of the booking item : {0}",new Object[]{id});
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while change the status of booking item: ", e);
        }
    }

    /**
     * Works out the item status from the distinct is_loaned flags of its assets, then always
     * rechecks the parent booking.
     */
    public void checkAndUpdateBookingItemStatus(BookingItemBean bean) throws Exception{
        boolean updateStatus = false;
        JSONArray assets = bean.getAssets();
        bean.getBookingID();
        AssetBookingBean bookingBean = bean.getBooking();
        ArrayList<Boolean> statusList = new ArrayList<Boolean>();
        for(int i=0; i<assets.length(); i++){
            JSONObject asset = assets.optJSONObject(i);
            if(asset != null){
                // optBoolean gives false for a missing key, so an asset without is_loaned counts
                // as not loaned.
                Boolean status = asset.optBoolean("is_loaned");
                if(!statusList.contains(status)){
                    statusList.add(status);
                }
            }
        }
        String oldStatus = bean.getInternalStatusName();
        String newStatus = oldStatus;
        // One distinct flag: all loaned gives Loaned, none loaned gives null, which leaves the
        // status alone. Both flags give Partially Loaned.
        if(statusList.size() == 1){
            Boolean status = statusList.get(0);
            if(status){
                newStatus = "Loaned";
            }
            else{
                newStatus = null;
            }
        }
        else{
            newStatus = "Partially Loaned";
        }
        // An item with no assets is canceled, whatever the loop found.
        if(assets.length() == 0){
            newStatus = "Canceled";
        }
        if(newStatus != null){
            // Case is ignored here, so a stored status that differs only in case is not rewritten.
            if(!newStatus.equalsIgnoreCase(oldStatus)){
                updateStatus = true;
            }
        }
        if(updateStatus){
            changeStatus("booking_item", bean.getId(), newStatus);
        }
        // Runs even when the item status did not change.
        AssetBookingUtil.getInstance().checkAndUpdateBookingStatus(bookingBean);
    }

    /**
     * Derives the booking status from the distinct statuses of its items. Canceled items only
     * count when nothing else is left.
     */
    public void checkAndUpdateBookingStatus(AssetBookingBean bean) throws Exception{
        JSONArray criteria = bean.getBookingItems();
        ArrayList<String> statusList = new ArrayList<String>();
        for(int i=0,criteriaCount=criteria.length(); i<criteriaCount; i++){
            BookingItemBean cri = (BookingItemBean) criteria.optJSONObject(i);
            if(cri != null){
                String status = cri.getInternalStatusName();
                // An item with no status counts as Open.
                if(status == null){
                    status = "Open";
                }
                if(status != null && !statusList.contains(status)){
                    statusList.add(status);
                }
            }
        }
        String bookingStatusName = null;
        if(statusList.size() == 1){
            bookingStatusName = statusList.get(0);
        }
        else if(statusList.size() == 2 && statusList.contains("Canceled")){
            statusList.remove("Canceled");
            bookingStatusName = statusList.get(0);
        }
        else if(statusList.size() == 0){
            bookingStatusName = "Canceled";
        }
        else{
            statusList.remove("Canceled");
            boolean isPartiallyLoaned = false;
            boolean isOpenCriteria = false;
            for(String s : statusList){
                bookingStatusName = s;
                if("Loaned".equals(bookingStatusName)){
                    isPartiallyLoaned = true;
                }
                else if("Open".equals(bookingStatusName)){
                    isOpenCriteria = true;
                }
            }
            if(isPartiallyLoaned){
                bookingStatusName = "Partially Loaned";
            }
            else if(isOpenCriteria){
                bookingStatusName = "Open";
            }
        }
        // Unlike the item check, this comparison is case sensitive.
        if(bookingStatusName != null && !bookingStatusName.equals(bean.getInternalStatusName())){
            changeStatus("asset_booking", bean.getId(), bookingStatusName);
        }
    }

    /**
     * asset_asset is returned only when the lookup throws. A null from the lookup is passed
     * through.
     */
    public String getEntityNameForProductType(Long id){
        String entity = "asset_asset";
        try{
            entity = CustomModuleUtil.getEntityName(id);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception while getting entity name for the producttype: ",e);
        }
        return entity;
    }

    public JSONArray getFields(Long id, Boolean includeDefaultFields){
        return getFields(id, includeDefaultFields, null);
    }

    /**
     * Fetches every booking field of a product type, 100 per call. includeDefaultFields must not
     * be null because it is unboxed. Extra criteria are appended as children as given.
     */
    private JSONArray getFields(Long id, Boolean includeDefaultFields, JSONArray otherCri){
        JSONArray allFields = new JSONArray();
        JSONObject listInfo = new JSONObject();
        listInfo.put("get_total_count",true);
        listInfo.put("row_count",100);
        JSONObject searchCri = new JSONObject().put("field","product_type.id").put("condition","=").put("value",id);
        JSONArray children = new JSONArray();
        if(!includeDefaultFields){
            JSONObject childCri = new JSONObject().put("field","udf_field").put("value",(String) null).put("condition","is").put("logical_operator","AND");
            children.put(childCri);
        }
        if(otherCri != null && otherCri.length() > 0){
            for(int i=0,otherCriCount=otherCri.length(); i<otherCriCount; i++){
                children.put(otherCri.optJSONObject(i));
            }
        }
        if(children.length() > 0){
            searchCri.put("children",children);
        }
        try{
            int totalCount = 0;
            int start_index = 0;
            // totalCount starts at 0, so the first page is always fetched. Example: 250 fields are
            // read at start_index 0, 100 and 200, and has_more_rows ends the loop.
            while(start_index <= totalCount){
                listInfo.put("start_index", start_index);
                listInfo.put("search_criteria",searchCri);
                APIRequest assets = SDPAPIUtil.invokeListAPICall("booking_field",listInfo,null,null,true,false);
                JSONObject resultJSON = assets.result.getResultJSON(EntityOperation.GET);
                JSONArray fields = resultJSON.optJSONArray(assets.entity.getPluralName());
                if(fields == null){
                    return allFields;
                }
                for(int i=0,fieldLength=fields.length(); i<fieldLength; i++){
                    JSONObject fieldJSON = fields.optJSONObject(i);
                    allFields.put(fieldJSON);
                }
                JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                totalCount = resultListJSON.optInt("total_count");
                start_index += 100;
                if(!has_more_rows){
                    break;
                }

            }
        }
        catch(Exception e){
            // Fields gathered before the error are still returned.
            LOGGER.log(Level.SEVERE, "Exception while getting booking field for the producttype {0}", new Object[]{id});
        }
        return allFields;
    }

    public void addBookingFields(Long productTypeId) throws Exception{

    }

    /**
     * With an entity id, returns one page of values for that field. Without one, returns a preview
     * of values for every field of the product type given in the input.
     */
    public ListResponse getBookingFieldValues(APIRequest apiRequest) throws Exception{
        JSONObject inputJSON = new JSONObject();
        Long startTime = null, endTime = null;
        JSONObject userCriteria = null;
        Long productTypeId = null;
        ListInfo listinfo = new ListInfo();
        if(apiRequest.inputData != null && apiRequest.inputData.getListInfo() != null) {
            listinfo = apiRequest.inputData.getListInfo();
        }
        if(apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null) {
            inputJSON = apiRequest.inputData.getInputJSON();
        }
        JSONArray fieldBeans = new JSONArray();
        if(apiRequest.entityId != null){
            BookingFieldBean beanObj = (BookingFieldBean) SDPAPIUtil.getJSONObjectForEntity(apiRequest.getEntityOrRelationshipName(), apiRequest.entityId, EntityOperation.GET, null, null, true,null);
            fieldBeans.put(beanObj);
            productTypeId = beanObj.getProductTypeId();
        }
        else{
            JSONObject product_type = inputJSON.optJSONObject("product_type");
            // Without an entity id, the input must contain product_type, or this throws.
            productTypeId = inputJSON.optJSONObject("product_type").optLong("id");
            boolean isAdminSettingsPage = false;
            // Disabled fields are listed only for BookingAdmin users on the booking_settings
            // filter. Everyone else sees only enabled fields.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin")) {
                JSONObject listInfoObj = listinfo.getListInfo();
                if(listInfoObj != null && !listInfoObj.isNull("filter_by") && !listInfoObj.optJSONObject("filter_by").isNull("name")) {
                    JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
                    if(filterBy != null && "booking_settings".equals(filterBy.optString("name"))) {
                        isAdminSettingsPage = true;
                    }
                }
            }
            JSONArray searchCri = null;
            if(!isAdminSettingsPage) {
                searchCri = new JSONArray();
                JSONObject childcri1 = new JSONObject().put("field", "is_enabled").put("value", true).put("condition", "=").put("logical_operator", "AND");
                searchCri.put(childcri1);
            }
            fieldBeans = getFields(product_type.optLong("id"),true, searchCri);
            // One row more than the 10 shown, so an extra row shows that more values exist.
            listinfo.setRowCount(11);
        }
        if(inputJSON != null){
            JSONObject start_time = inputJSON.optJSONObject("start_time");
            JSONObject end_time = inputJSON.optJSONObject("end_time");
            // The time range is used only when both start and end are given.
            if(start_time != null && end_time != null){
                startTime = start_time.optLong("value");
                endTime = end_time.optLong("value");
            }
            userCriteria = inputJSON.optJSONObject("criteria");
            userCriteria = getValidCriteria(userCriteria, productTypeId);
        }

        JSONArray criteriaArray = new JSONArray();
        ArrayList<String> criteriaNames = new ArrayList<String>();
        // Only the top-level criteria field name goes into criteriaNames.
        if(userCriteria != null && userCriteria.has("field")){
            JSONObject criObj = new JSONObject();
            criteriaNames.add(userCriteria.optString("field"));
            criObj.put("field",userCriteria.optString("field")).put("values",userCriteria.optJSONArray("values"));
            criteriaArray.put(criObj);
            if(userCriteria.has("children")){
                JSONArray children = userCriteria.optJSONArray("children");
                for(int i=0,childCount=children.length(); i<childCount; i++){
                    criObj = new JSONObject();
                    criObj.put("field",children.optJSONObject(i).optString("field")).put("values",children.optJSONObject(i).optJSONArray("values"));
                    criteriaArray.put(criObj);
                }
            }
        }
        JSONArray newArray = new JSONArray();
        ListResponse response;
        if(fieldBeans.length() >= 1){
            for(int i=0,fieldCount=fieldBeans.length(); i<fieldCount; i++){
                BookingFieldBean bean = (BookingFieldBean) fieldBeans.optJSONObject(i);
                Field field = getFieldDetailsForQuery(bean.getProductTypeId(), bean.getGroupName(), bean.getFieldName());
                if(field != null){
                    String fieldName = bean.getFieldName();
                    // Static fields are keyed as group.field so they match criteria field names.
                    // Dynamic fields use the bare name.
                    if(!field.isDynamicField()){
                        fieldName = bean.getGroupName()+"."+fieldName;
                    }
                    int criteriaIndex = criteriaNames.indexOf(fieldName);
                    // A field already in the user criteria is not queried. It shows only the first
                    // chosen value.
                    if(criteriaArray.length() > 0 && criteriaIndex != -1){
                        JSONArray values = new JSONArray();
                        JSONObject valueJSON = new JSONObject();
                        // Memory values are read as a number.
                        if(field.getType().equals("memory")){
                            valueJSON = getDisplayJSON(criteriaArray.optJSONObject(criteriaIndex).optJSONArray("values").optLong(0));
                        }
                        else{
                            valueJSON = getDisplayJSON(criteriaArray.optJSONObject(criteriaIndex).optJSONArray("values").opt(0));
                        }
                        values.put(valueJSON);
                        bean.put("values",values);
                        newArray.put(bean);
                    }
                    else{
                        // physical_memory fetches up to 20 rows, but only 10 are shown. With an
                        // entity id the requested row count is used and no extra row is read.
                        int actualRowCount = 10;
                        if(apiRequest.entityId == null){
                            if ("physical_memory".equals(field.getName())) {
                                listinfo.setRowCount(20);
                            } else {
                                listinfo.setRowCount(11);
                            }
                        }
                        else{
                            actualRowCount = listinfo.getRowCount();
                        }
                        SelectQueryImpl sQuery = getFieldSelectQuery(bean, listinfo, startTime, endTime, userCriteria);
                        DataObject resDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sQuery);
                        JSONArray values = new JSONArray();
                        ArrayList valuesList = new ArrayList();
                        boolean hasMoreRows = false;
                        int rowCount = 0;
                        if(field != null){
                            String tableName = field.getTableName();
                            String colName = field.getColumnName();
                            if(field.isDynamicField()){
                                // Dynamic field values live in the UDF pick list table.
                                tableName = "UDF_PickListValues";
                                colName = "VALUE";
                            }
                            if(!resDO.isEmpty() && resDO.containsTable(tableName)){
                                Iterator itr= resDO.getRows(tableName);
                                while(itr.hasNext()){
                                    Row row = (Row) itr.next();
                                    // Reading the row after the limit only sets hasMoreRows and is
                                    // never added.
                                    if (++rowCount > actualRowCount) {
                                        hasMoreRows = true;
                                        break;
                                    }
                                    if(row != null & row.get(colName) != null){
                                        Object value = row.get(colName);
                                        if(field.isDynamicField()){
                                            // Pick list values carry their primary key as value
                                            // and the text as display_value.
                                            String primarykey = (String) MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0);
                                            JSONObject pickvalue = new JSONObject();
                                            pickvalue.put("display_value", value);
                                            Long id =  row.getLong(primarykey);
                                            pickvalue.put("value", id);
                                            value = pickvalue;
                                        }
                                        String display_value = getDisplayValue(value,field);
                                        // Blank display values are skipped, and duplicates are
                                        // dropped by display text.
                                        if(!"".equals(display_value.trim()) && !valuesList.contains(display_value)){
                                            JSONObject valueJSON = getDisplayJSON(value);
                                            values.put(valueJSON);
                                            valuesList.add(display_value);
                                        }
                                    }
                                }
                            }
                            if(apiRequest.entityId != null){
                                // Index of the last row on this page. Example: start 1 and 10 rows
                                // gives 10, so a total of 25 means more rows.
                                int rowcount = listinfo.getStartIndex() + listinfo.getRowCount() - 1;

                                CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sQuery);
                                long totalCount = cvt.getTotalRecordsCount();
                                listinfo.setTotalCount(totalCount);
                                hasMoreRows = totalCount>rowcount;
                                response = new ListResponse(apiRequest.convenienceOperationName,values,listinfo,new EntityMessages(),values.length(),hasMoreRows);
                                // With an entity id only one bean exists, so its values are
                                // returned directly as a paged list.
                                return response;
                            }
                        }
                        bean.put("values",values);
                        bean.put("hasMoreRows",hasMoreRows);
                        bean.put("rowCount",actualRowCount);
                        newArray.put(bean);
                    }
                }
            }
        }
        response = new ListResponse(apiRequest.convenienceOperationName,newArray,listinfo,new EntityMessages(),newArray.length(),false);
        return response;
    }

    /**
     * Resolves the field in order: group (or field if there is no group), then the field inside a
     * group holder, then the field on a referenced entity, then the dynamic field inside a UDF
     * holder.
     */
    private Field getFieldDetailsForQuery(Long productTypeId, String group_name, String field_name) {
        String entityName = getEntityNameForProductType(productTypeId);
        Field f = null;
        if(group_name != null && !"".equals(group_name)){
            f = EntityFields.getFieldByName(Entity.getByName(entityName),group_name);
        }
        else{
            f = EntityFields.getFieldByName(Entity.getByName(entityName),field_name);
        }
        if(f != null){
            if(f.isGroupHolder()){
                f = EntityFields.getFieldByName(Entity.getByName(entityName),field_name);
            }
            if(f.getRefEntityName() != null){
                f = EntityFields.getFieldByName(Entity.getByName(f.getRefEntityName()),field_name);
            }
            if(f.isUDFFieldHolder()){
                f = UDFValueHandler.getDynamicField(f, field_name);
            }
        }
        return f;
    }

    public Field getFieldDetailsForCriteria(Long productTypeId, String field_str){
        // Only group.field splits into two parts. A name with no dot, or more than one, is used
        // whole as the group and fieldname stays null.
        String[] nameArr = field_str.split("[.]");
        String groupname = null;
        String fieldname = null;
        if(nameArr.length == 2){
            groupname = nameArr[0];
            fieldname = nameArr[1];
        }
        else{
            groupname = field_str;
        }
        Field f = getFieldDetailsToDisplay(productTypeId,groupname,fieldname);
        return f;
    }

    public Boolean isComputerProductType(Long productTypeId){
        SDModuleDetail rootModuleObj = null;
        List<Long> parentModulesList = CustomModuleUtil.getParentModules(productTypeId);
        if(!parentModulesList.isEmpty() && parentModulesList.size()>=2) {
            // Takes the module at index 1 as the root when there are at least two parent modules.
            // Otherwise the product type is checked itself.
            Long rootModuleID = parentModulesList.get(1);//root module id is taken from index 1 of the parent modules
            rootModuleObj = CustomModuleUtil.getModuleDetails(rootModuleID);
        }
        else{
            rootModuleObj = CustomModuleUtil.getModuleDetails(productTypeId);
        }

        if(rootModuleObj != null && "asset_computer".equals(rootModuleObj.getApiSingularName())){
            return true;
        }
        return false;
    }
}
