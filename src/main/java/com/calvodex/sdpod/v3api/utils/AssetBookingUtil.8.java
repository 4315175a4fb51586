package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.AssetHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBookingUtil {

    
    private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());

    /**
     * Returns RESOURCEID values of assets that can be lent for the given time window, at most 100
     * of them.
     */
    public JSONArray getLoanableAssets(Long userId, Long startTime, Long endTime, Long productTypeId, JSONObject criteria, int requiredCount, Long itemId, JSONArray assetIds, Boolean checkBookedAssetAlone, JSONArray excludeAssets) throws Exception {

        JSONObject listInfoJSON = new JSONObject();
         // Only ids are requested, because only RESOURCEID is read from the result.
         listInfoJSON.put("fields_required", (new JSONArray()).put("id"));
         
        Long siteId = ServiceDeskUtil.getInstance().getUserSite(userId);

        JSONObject searchCri = constructCriteria(productTypeId, siteId, criteria);
        listInfoJSON.put("search_criteria", searchCri);

        String entityName = getEntityNameForProductType(productTypeId);

        JSONArray array = new JSONArray();
        Boolean isComputerProductType = isComputerProductType(productTypeId);
        try {
            Entity entity = Entity.getByName(entityName);
            ListInfo listInfo = new ListInfo(entity, listInfoJSON);
            AssetHandler handler = (AssetHandler) entity.getHandlerInstance();
            APIRequest apiRequest = APIRequest.getInstance(new InputData(entity, listInfoJSON), null, true, EntityOperation.GET, false, MDHUsers.getInstance().getSystemUser());
            // Marks the list request as coming from booking before the handler builds its query.
            apiRequest.setTransientValue("parentInfo", "from_booking");
            SelectQuery query = handler.getSelectQueryForList(listInfo, apiRequest, null);
            List tables = query.getTableList();
            List tablenames = new ArrayList();
            for(Object tableObj : tables) {
                Table table = (Table) tableObj;
                tablenames.add(table.getTableName());
            }

            // The join is added only if SystemInfo is not already in the query, so the table is
            // never joined twice.
            if(isComputerProductType && !tablenames.contains("SystemInfo")){
                query.addJoin(new Join("Resources", "SystemInfo",
                            new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, 2));
            }

            Criteria bookingCri = constructBookingCriteria(startTime, endTime, productTypeId, criteria, siteId, itemId, assetIds, checkBookedAssetAlone, excludeAssets);

            // This replaces the handler's criteria, so all filtering must come from
            // constructBookingCriteria.
            query.setCriteria(bookingCri);

            // requiredCount above zero and below 100 sets the limit, otherwise 100 is used. For
            // example, 5 gives 5, while 0 or 250 gives 100.
            int range = 100;
            if(requiredCount > 0 && requiredCount < 100){
                range = requiredCount;
            }
            query.setRange(new Range(0, range));

            DataObject resultDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
            if (resultDO != null && !resultDO.isEmpty()) {
                String tableName = "Resources";
                String pkColumn = "RESOURCEID";

                Iterator itr = resultDO.getRows(tableName);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    if (row != null) {
                        Long resourceId = (Long) row.getLong(pkColumn);
                        if(resourceId != null){
                            array.put(resourceId);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // The exception is logged and swallowed. The caller receives whatever ids were
            // collected, possibly none.
            LOGGER.log(Level.SEVERE, "Exception while getting Loanable assets: {0}", ex);
        }
        return array;
    }

    /**
     * Lists open, not yet ended bookings made by the entity of the request, with their booking
     * items attached. A convenience parameter, if present, must parse as a Long and narrows the
     * result to that booking.
     */
    public APIResult getActiveBookings(APIRequest apiRequest) throws Exception{

        int start_index = 0, totalCount = 0;
        JSONArray bookings = new JSONArray();
        JSONObject list_info = new JSONObject();
        list_info.put("get_total_count", true);
        list_info.put("row_count", 100);
        list_info.put("sort_field", "id");
        list_info.put("sort_order", "asc");
        list_info.put("fields_required", new JSONArray().put("id").put("status").put("comments").put("start_time").put("end_time").put("display_id"));

        Long bookingIdParam = null;
        if(apiRequest.convenienceOperationParam != null){
            bookingIdParam = Long.valueOf(apiRequest.convenienceOperationParam);
        }

        JSONObject searchCri = new JSONObject().put("field", "booked_by.id").put("condition", "=").put("value", apiRequest.entityId).put("logical_operator", "AND");
        JSONArray children = new JSONArray();
        children.put(new JSONObject().put("field", "status.internal_name").put("condition", "!=").put("values", new JSONArray().put("Loaned").put("Canceled")).put("logical_operator", "AND"));
        // Only bookings whose end time is now or later are kept.
        children.put(new JSONObject().put("field", "end_time").put("condition", "gte").put("value", System.currentTimeMillis()).put("logical_operator", "AND"));

        if(bookingIdParam != null && bookingIdParam > 0){
            children.put(new JSONObject().put("field", "id").put("condition", "=").put("value", bookingIdParam).put("logical_operator", "AND"));
        }

        searchCri.put("children", children);

        // totalCount starts at 0, so the first page is always fetched. Paging stops when
        // has_more_rows is false or the response lacks asset_bookings. For example, a total of 250
        // gives pages at 0, 100 and 200.
        while(start_index <= totalCount){

            list_info.put("start_index", start_index);
            list_info.put("search_criteria", searchCri);
            JSONObject resultJSON = getBookings(list_info);

            JSONArray bookingsJSON = resultJSON.optJSONArray("asset_bookings");
            if(bookingsJSON != null){
                JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                totalCount = resultListJSON.optInt("total_count");
                int bookingCount = bookingsJSON.length();
                for(int i=0;i<bookingCount;i++){
                    JSONObject booking = bookingsJSON.optJSONObject(i);
                    bookings.put(booking);
                }
                if(!has_more_rows){
                    break;
                }
            } else {//response is not proper
                break;
            }
            start_index += 100;
        }

        JSONObject criteriaList = new JSONObject();
        if(bookings.length() > 0){
            JSONObject res_list_info = new JSONObject();
            res_list_info.put("get_total_count", true);
            res_list_info.put("row_count", 100);
            res_list_info.put("sort_field", "id");
            res_list_info.put("sort_order", "asc");

            // The search matches a null status OR a status other than Loaned or Canceled. Without
            // a booking id, items of every booking are fetched. Only those whose booking id
            // matches a collected booking are attached below.
            JSONObject res_list_cri = new JSONObject().put("field", "status").put("condition", "=").put("value", (Object) null).put("logical_operator", "OR");
            JSONArray childCri = new JSONArray();
            childCri.put(new JSONObject().put("field", "status.internal_name").put("condition", "!=").put("values", new JSONArray().put("Loaned").put("Canceled")).put("logical_operator", "OR"));

            String reqPath = null;
            if(bookingIdParam != null && bookingIdParam > 0){
                // With a booking id, items are read through that booking's path and also filtered
                // by booking.id.
                reqPath = "/"+"asset_bookings/"+bookingIdParam+"/booking_items";
                childCri.put(new JSONObject().put("field", "booking.id").put("condition", "=").put("value", bookingIdParam).put("logical_operator", "AND"));
            }
            res_list_cri.put("children", childCri);

            start_index = 0;
            totalCount = 0;
            // Paging works as in the booking loop above. A null response ends it.
            while(start_index <= totalCount){

                res_list_info.put("start_index", start_index);
                res_list_info.put("search_criteria", res_list_cri);
                JSONObject resultJSON = getBookingItems(res_list_info, reqPath);

                if(resultJSON == null){ //response is not proper
                    break;
                }
                JSONArray criteriaArray = resultJSON.optJSONArray("booking_items");
                int criCount = criteriaArray.length();
                for(int i=0;i<criCount;i++){
                    JSONObject bookingItem = criteriaArray.optJSONObject(i);
                    Long itemId = bookingItem.optLong("id");
                     
                    if(itemId != null){
                        // Items are grouped under the booking id as a string, the same key used in
                        // the lookup that attaches items to bookings.
                        String id = bookingItem.optJSONObject("booking").optString("id");
                        JSONArray criteria = new JSONArray();
                        if(criteriaList.has(id)){
                            criteria = criteriaList.optJSONArray(id);
                        }
                        criteria.put(bookingItem);
                        criteriaList.put(id, criteria);
                    }
                }
                JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                totalCount = resultListJSON.optInt("total_count");
                if(!has_more_rows){
                    break;
                }
                start_index += 100;
            }
        }

        int bookingLength = bookings.length();
        for (int i = 0; i < bookingLength; i++) {
            // Each booking must be an AssetBookingBean instance as returned by getBookings, or
            // this cast throws ClassCastException.
            AssetBookingBean booking = (AssetBookingBean) bookings.optJSONObject(i);
            long bookingId = booking.optLong("id");
            JSONArray criteria = criteriaList.optJSONArray(Long.toString(bookingId));
            // Bookings without any matching items get null here.
            booking.setBookingItems(criteria);
        }

        int len = bookings.length();
        JSONObject[] all_bookings = new JSONObject[len];
        for (int i = 0; i < len; i++) {
            all_bookings[i] = (JSONObject) bookings.optJSONObject(i);
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
        er.setData(all_bookings);
        return new APIResult(er);
    }

    /**
     * Cancels booking items whose booking ended at or before now and whose status is null or not
     * Canceled or Loaned. Failures are logged, not thrown.
     */
    public void cancelInactiveBookings(){
        try{
            // Cancellation here skips the booking validation. The finally block resets the flag to
            // "false" so later work on this thread is validated again.
            MDHThreadLocal.setAdditionalInfo("skip_cancel_booking_validation", "true");

            JSONObject listInfo = new JSONObject();
            listInfo.put("get_total_count", true);
            listInfo.put("row_count", 100);

            JSONObject searchCri = new JSONObject().put("field", "booking.end_time").put("condition", "lte").put("value", System.currentTimeMillis()).put("logical_operator", "AND");
            JSONObject childCri = new JSONObject().put("field", "status.internal_name").put("condition", "!=").put("values", new JSONArray().put("Canceled").put("Loaned")).put("logical_operator", "AND");
            JSONObject statusCri = new JSONObject().put("field", "status").put("condition", "is").put("value", (String) null).put("logical_operator", "OR");

            JSONArray children = new JSONArray();
            children.put(childCri);
            children.put(statusCri);

            searchCri.put("children", children);

            int start_index = 0, totalCount = 0;
            // This text is stored as the cancellation comment on every item cancelled here.
            String comments = "Booking item has been cancelled, as the booking is in open state, but end time is less than current date";
            while(start_index <= totalCount){

                listInfo.put("start_index", start_index);
                listInfo.put("search_criteria", searchCri);
                JSONObject resultJSON = getBookingItems(listInfo);

                if(resultJSON == null){//not a proper response, stop trying
                    break;
                }

                JSONArray assetArray = resultJSON.optJSONArray("booking_items");
                if(assetArray.length() > 0){
                    int len = assetArray.length();
                    Long[] entityIds = new Long[len];
                    for (int i = 0; i < len; i++) {
                        // Each item must be a BookingItemBean instance, or this cast throws
                        // ClassCastException.
                        BookingItemBean itemBean = (BookingItemBean) assetArray.optJSONObject(i);
                        entityIds[i] = itemBean.getId();
                    }
                    cancelBookingItem(entityIds, comments);
                }
                
                JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                totalCount = resultListJSON.optInt("total_count");
                if(!has_more_rows){
                    break;
                }
                start_index += 100;
            }
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while cancelling the inactive bookings : {0}", e);
        } finally{
            MDHThreadLocal.setAdditionalInfo("skip_cancel_booking_validation", "false");
        }
    }

    /**
     * Fills display_name and display_value into the given object in place, then does the same for
     * each child. A null productTypeId or criteria returns the input unchanged.
     */
    public JSONObject getCriteriaWithName(Long productTypeId, JSONObject criteria) throws Exception{

        if(productTypeId != null && criteria != null){
            String criFieldName = criteria.optString("field");
            Field f = getFieldDetailsForCriteria(productTypeId, criFieldName);

            String displayName = criteria.optString("display_name");
            // The field's label takes precedence over any display_name already in the criteria.
            if(f != null){
                displayName = SDPAPIUtil.getI18NString(f.getDisplayValue());
            }
            criteria.put("display_name", displayName);

            String valStr = "";
            if(criteria.has("value")){
                valStr = criteria.optString("value");
            } else{
                JSONArray values = criteria.optJSONArray("values");
                Object value = null;
                 // A memory field shows only the first of its values, read as a long. Other fields
                 // pass the whole array.
                 if(f != null && "memory".equalsIgnoreCase(f.getFieldType().getTypeAsStr())){
                    value = values.optLong(0);
                 } else{
                    value = values;
                 }
                valStr = getDisplayValueForCriteria(value, f);
            }
            criteria.put("display_value", valStr);

            if(criteria.has("children")){
                JSONArray children = criteria.optJSONArray("children");
                int childCount = children.length();
                 for(int i=0;i<childCount;i++){
                    JSONObject child = children.optJSONObject(i);
                    // The child is filled in place, so the returned reference is not needed.
                    child = getCriteriaWithName(productTypeId, child);
                }
            }
        }
        return criteria;
    }

    /**
     * Resolves the field in this order: a group holder looks up field_name on the entity; a
     * reference other than product looks it up on the referenced entity; a UDF holder resolves the
     * dynamic field. Otherwise the group field itself is returned. Without a group match,
     * field_name is looked up directly. May return null.
     */
    public Field getFieldDetailsToDisplay(Long productTypeId, String group_name, String field_name){
        String entityName = AssetBookingUtil.getInstance().getEntityNameForProductType(productTypeId);
        Field f = EntityFields.getFieldByName(Entity.getByName(entityName), group_name);
        if(f != null){
            if(f.isGroupHolder()){//scenario: criteria is sent as group name
                f = EntityFields.getFieldByName(Entity.getByName(entityName), field_name);
            } else if(f.getRefEntityName() != null && !"product".equals(f.getRefEntityName())){
                f = EntityFields.getFieldByName(Entity.getByName(f.getRefEntityName()), field_name); //scenario: criteria is sent as a reference entity field
            } else if(f.isUDFFieldHolder()){ //scenario: criteria is sent as udf_field name
                f = UDFValueHandler.getDynamicField(f, field_name);
            }
        } else{//scenario: criteria sent without pre defined group name
            f = EntityFields.getFieldByName(Entity.getByName(entityName), field_name);
        }
        return f;
    }

    /**
     * Returns ASSETID values of booked assets of this booking that are not loaned. Query errors
     * are logged at INFO, and an empty list is returned.
     */
    public ArrayList getActiveAssetsInBooking(Long bookingId) throws Exception{
        ArrayList booked_assets = new ArrayList();

        SelectQueryImpl sQuery=  new SelectQueryImpl(Table.getTable("BookedAssets"));
        Criteria criteria = new Criteria(Column.getColumn("BookedAssets", "ISLOANED"), false, 0);
        criteria = criteria.and(Column.getColumn("BookedAssets", "BOOKINGID"), bookingId, 0);
        sQuery.setCriteria(criteria);
        sQuery.addSelectColumn(Column.getColumn("BookedAssets","BOOKEDASSETID"));
        sQuery.addSelectColumn(Column.getColumn("BookedAssets","ASSETID"));

        try{
            DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sQuery);
            if(!daOb.isEmpty()){
                Iterator itr = daOb.getRows("BookedAssets");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    if (row != null) {
                        booked_assets.add(row.getLong("ASSETID"));
                    }
                }
            }
        } catch(Exception e){
            LOGGER.log(Level.INFO,"Exception while getting booked_assets for the booking{0}", new Object[]{e.getMessage()});
        }
        return booked_assets;
    }

    /**
     * Rejects a loan when any loaned asset is returned by the resource query below, or when any
     * loaned asset is not an active asset of the booking. Does nothing when there are no loaned
     * assets or bookingId is null.
     */
    public void handleBookingValidations(Long bookingId, AssetLoanBean bean) throws Exception{
        JSONArray loaned_assets = bean.getLoanedAssets();
        int len = loaned_assets.length();
        if(len > 0 && bookingId != null){
            ArrayList assetList = new ArrayList(len);
            for (int i = 0; i < len; i++) {
                JSONObject loaned_asset = (JSONObject) loaned_assets.optJSONObject(i);
                if(loaned_asset != null){
                    JSONObject loan_res_JSON = (JSONObject) loaned_asset.optJSONObject("asset");
                    if(loan_res_JSON != null){
                        // optLong yields 0 for a missing id, so those entries are skipped.
                        Long resourceId = loan_res_JSON.optLong("id");
                        if(resourceId != 0){
                            assetList.add(resourceId);
                        }
                    }
                }
            }

            ArrayList booked_assets = new ArrayList();

            SelectQueryImpl sQuery=  new SelectQueryImpl(Table.getTable("Resources"));
            String[] resIds = new String[]{"RESOURCEID"};
            String[] associatedIds = new String[]{"ASSTTORESOURCEID"};
            sQuery.addJoin(new Join("Resources", "ResourceLease", resIds, resIds, 1));
            sQuery.addJoin(new Join("Resources", "ResourceOwner", resIds, resIds, 1));
            sQuery.addJoin(new Join("Resources", "ResourceAssociation", resIds, associatedIds, 1));

            Criteria criteria = new Criteria(Column.getColumn("ResourceLease", "RESOURCEID"), null, 1);
            criteria = criteria.or(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"), null, 1);
            criteria = criteria.or(Column.getColumn("ResourceAssociation", "RESOURCEOWNERID"), null, 1);

            Criteria assetCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetList.toArray(), 8);
            sQuery.setCriteria(assetCriteria.and(criteria));
            sQuery.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
            sQuery.addSelectColumn(Column.getColumn("Resources","RESOURCENAME"));

            try{
                DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sQuery);
                StringBuilder sb = new StringBuilder();
                if(!daOb.isEmpty()){
                    Iterator itr = daOb.getRows("Resources");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        if (row != null) {
                            String resourceName = row.getString("RESOURCENAME");
                            booked_assets.add(resourceName);
                            if(sb.length() > 0){// No I18N
                                sb.append(", ");// No I18N
                            }
                            // Names are HTML-encoded before joining, because they end up inside
                            // the error message. For example, "A, B".
                            sb.append(IAMEncoder.encodeHTML(resourceName));
                        }
                    }
                }

                if(booked_assets.size() > 0){
                    throw new SDPAPIException("booked.asset.not.returned",new String[]{sb.toString()}, 4001, "loaned_assets");
                }
            } catch(SDPAPIException e) {
                throw e;
            } catch(Exception e){
                throw new SDPAPIException("booking.loan.add.failure", 4001, "loaned_assets");
            }

            // Every loaned asset must still be unloaned in the booking; an empty asset list always
            // passes.
            ArrayList assetFromBooking = getInstance().getActiveAssetsInBooking(bookingId);
            if(bookingId != null && !assetFromBooking.containsAll(assetList)){//Assets has been removed from the booked list
                throw new SDPAPIException("booking.loan.add.failure", 4001, "loaned_assets");
            }
        }
    }
}
