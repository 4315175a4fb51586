package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Booking operations: rescheduling, cancelling booking items in bulk, building and checking asset
 * search criteria, and refreshing an item's booked and loaned counts.
 */
public class AssetBookingUtil
{
    private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());




    /**
     * Moves a booking to the times in inputJSON. The booking must be open, and the result is
     * reported through the returned messages rather than by throwing.
     */
    public EntityMessages rescheduleBooking(Long entityId, JSONObject inputJSON)
    {
        String comments = inputJSON.optString("comments");
        JSONObject startTimeJSON = (JSONObject) inputJSON.optJSONObject("start_time");
        JSONObject endTimeJSON = (JSONObject) inputJSON.optJSONObject("end_time");
        Long newStartTime = startTimeJSON.optLong("value");
        Long newEndTime = endTimeJSON.optLong("value");

        EntityMessages em = new EntityMessages();
        try
        {
            AssetBookingBean booking = (AssetBookingBean) SDPAPIUtil.getJSONObjectForEntity("asset_booking", 
                    entityId,EntityOperation.GET,null, null,false,null);
            
            if(booking== null)
            {
                throw new SDPAPIException(4001,"id");
            }
            Boolean isRescheduleAllowed = AssetBookingUtil.getInstance().canRescheduleBooking(booking);
            if(!isRescheduleAllowed)
            {
                throw new Exception("Unable to reschedule the booking, as it is not in open state");
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("BookedAssets"));
            query.addSelectColumn(Column.getColumn("BookedAssets", "BOOKEDASSETID"));
            query.addSelectColumn(Column.getColumn("BookedAssets", "ASSETID"));
            query.addSelectColumn(Column.getColumn("BookedAssets", "ITEMID"));
            query.setCriteria(new Criteria(Column.getColumn("BookedAssets", "BOOKINGID"), entityId, 0));
            DataObject dObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);

            Long startTime = booking.getStartTime(); 
            Long endTime = booking.getEndTime(); 
            // When both times are unchanged nothing is written, but the success message below is
            // still added.
            if(!newStartTime.equals(startTime) || !newEndTime.equals(endTime))
            {
                HashMap<Long,Long> newHash = new HashMap<>();
                // Assets are chosen again only when the window widens, by an earlier start or a
                // later end. A narrower window leaves newHash empty, so the current assets stay
                // and no BookedAssets row is written.
                if(newStartTime < startTime || newEndTime > endTime)
                {                    
                    JSONArray bookingItem = booking.getBookingItems();
                    JSONArray bookingItemList = new JSONArray();
                    int bookingItemCount = bookingItem.length();
                    JSONArray excludedAssets = new JSONArray();
                    for (int i = 0; i < bookingItemCount; i++)
                    {
                        BookingItemBean itemBean = (BookingItemBean) bookingItem.optJSONObject(i);

                        // excludedAssets grows across items, so an asset picked for one item of
                        // this booking is not offered again to a later item.
                        itemBean = getAssetAvailabilityWithShuffling(itemBean,booking.getUserID(),newStartTime,newEndTime,excludedAssets);

                        JSONArray bookedAssets = itemBean.optJSONArray("booked_assets");
                        int itemBeanCount = bookedAssets.length();
                        for(int j=0;j<itemBeanCount;j++)
                        {
                            BookedAssetBean bookedAssetBean = (BookedAssetBean) bookedAssets.optJSONObject(j);                        
                            Long bookedAssetId = bookedAssetBean.getId();
                            Long newAssetId = bookedAssetBean.getAssetId();
                            newHash.put(bookedAssetId, newAssetId);
                            excludedAssets.put(newAssetId);
                        }                        
                    }
                }
                
                try 
                {                 
                    // Asset rows are written before the booking update, and a failure here returns
                    // before the times change.
                    if(dObject != null && dObject.containsTable("BookedAssets") && newHash.size() > 0)
                    {
                       Iterator itr = dObject.getRows("BookedAssets");
                       while(itr.hasNext()) 
                       {
                            Row bookedAssetRow = (Row) itr.next();
                            if(bookedAssetRow!=null)
                            {
                                Long bookedAssetId = (Long) bookedAssetRow.getLong("BOOKEDASSETID");
                                // Every BookedAssets row of the booking needs an entry in newHash,
                                // or its ASSETID is set to null.
                                bookedAssetRow.set("ASSETID", newHash.get(bookedAssetId));
                            }
                       }
                       com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dObject);
                    }
                } catch(Exception e)
                {
                    LOGGER.log(Level.INFO,"Exception while rescheduling : {0}",new Object[]{entityId});
                    em.addLocalizedMesasge(MessageType.FAILED, "booking.reschedule.failure");
                    return em;
                }                

                //Update the new start time, new endtime and comments.
                booking.setStartTime(newStartTime);
                booking.setEndTime(newEndTime);
                booking.setComments(comments);
                HashMap transientObj = new HashMap<>();
                transientObj.put("booking_operation", "reschedule");
                APIRequest apiReq = APIContext.getAPIRequest();

                // The entity name comes from the current API request, so this must run inside an
                // API call. The update sends inputJSON as received.
                APIRequest req = SDPAPIUtil.invokeUpdateAPI(apiReq.getEntityOrRelationshipName(), 
                        entityId,null,inputJSON,apiReq.userId,true,false,true, true,transientObj,false,true);
                
                if(!SDPAPIUtil.isAPICallSuccessfull(req))
                {
                    LOGGER.log(Level.INFO,"Exception while rescheduling : {0}",new Object[]{entityId});
                    em.addLocalizedMesasge(MessageType.FAILED, "booking.reschedule.failure");
                    return em;
                }


            }
            em.addLocalizedSuccessMessage("booking.reschedule.success");
        }
        catch(Exception e)
        {
            // Every failure ends in this one failure message, including a missing booking and a
            // booking that is not open.
            em.addLocalizedMesasge(MessageType.FAILED, "booking.reschedule.failure");
            
        }
        return em;
        
    }

    public void cancelAllUserBookings(Long userId, Long helpDeskID) throws Exception
    {
        // The caller's thread-local helpdesk, user and skip-validation flag are saved so the
        // finally block can restore them, even when cancelling fails.
        Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
        Long oldUserId = MDHThreadLocal.getUserId();
        Boolean oldSkipValidation = MDHThreadLocal.skipUserValidation();
        try
        {
            MDHThreadLocal.setHelpdeskId(helpDeskID);
            MDHThreadLocal.setUserSkipValidation(true);
            // Cancellations run as the system user, with user validation skipped and the
            // cancel-booking validation flag set.
            MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
            MDHThreadLocal.setAdditionalInfo("skip_cancel_booking_validation", "true");
            JSONObject listInfo = new JSONObject();
            listInfo.put("get_total_count", true);
            listInfo.put("row_count", 100);
            // Matches items booked by this user whose status is neither Canceled nor Loaned, or
            // that have no status.
            JSONObject searchCri = new JSONObject().put("field", "booking.booked_by.id").put("condition", "=").put("value", userId).put("logical_operator", "AND");
            JSONArray children = new JSONArray();
            JSONObject childCri = new JSONObject().put("field", "status.internal_name").put("condition", "!=").put("values", new JSONArray().put("Canceled").put("Loaned")).put("logical_operator", "AND");   //No I18N
            JSONObject statusCri = new JSONObject().put("field", "status").put("condition", "is").put("value", (String) null).put("logical_operator", "OR"); //No I18N
            children.put(childCri);
            children.put(statusCri);
            searchCri.put("children", children);
            int totalCount = 0;
            String comments = "Booking item has been cancelled, as the user is moved to inactive state / different site.";
            // totalCount starts at 0, so the page at index 0 is always read; later bounds come
            // from each response. Example: a total_count of 250 gives start indices 0, 100 and
            // 200, unless has_more_rows turns false sooner.
            for(int start_index=0;start_index<=totalCount;start_index+=100)
            {
                listInfo.put("start_index", start_index);
                listInfo.put("search_criteria", searchCri);
                JSONObject resultJSON = getBookingItems(listInfo);
                if(resultJSON==null)
                {
                    return;
                }                
                JSONArray assetArray = resultJSON.optJSONArray("booking_items");
                if(assetArray.length() > 0)
                {
                    Long[] entityIds = new Long[assetArray.length()];
                    int len = (int) assetArray.length();
                    for(int i=0;i<len;i++)
                    {
                        BookingItemBean itemBean = (BookingItemBean) assetArray.optJSONObject(i);
                        entityIds[i] = itemBean.getId();
                    }
                    cancelBookingItem(entityIds,comments);
                }
                JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                totalCount = resultListJSON.optInt("total_count");
                if(has_more_rows == false)
                {
                    return;
                }
            }
        }
        catch(Exception e)
        {
        	LOGGER.log(Level.SEVERE,"Exception while cancelling the user bookings - cancelAllUserBookings ",e);
            // Rethrown after logging; the finally block still restores the thread state.
            throw e;
        }
        finally
        {
            MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
            MDHThreadLocal.setUserId(oldUserId);
            MDHThreadLocal.setUserSkipValidation(oldSkipValidation);
            // The cancel validation flag is reset to "false", not to its earlier value.
            MDHThreadLocal.setAdditionalInfo("skip_cancel_booking_validation", "false");
        }
    }
    
    /**
     * Cancels every booking item of the product type whose status is not Canceled or Loaned, or is
     * empty, 100 per request.
     */
    public void cancelBookingInProductType(Long productTypeId) throws Exception
    {
        JSONObject searchCri = new JSONObject().put("field", "product_type.id").put("condition", "=").put("value", productTypeId).put("logical_operator", "AND");
        JSONArray children = new JSONArray();
        JSONObject childCri = new JSONObject().put("field", "status.internal_name").put("condition", "!=").put("values", new JSONArray().put("Canceled").put("Loaned")).put("logical_operator", "AND");   //No I18N
        JSONObject statusCri = new JSONObject().put("field", "status").put("condition", "is").put("value", (String) null).put("logical_operator", "OR"); //No I18N
        children.put(childCri);
        children.put(statusCri);
        searchCri.put("children", children);
        boolean has_more_rows = true;

        String comments = "Booking item has been cancelled, as the associated product type is deleted";
        // No start_index is sent, so every pass reads the first page again. Progress depends on
        // each cancelled item no longer matching the status filter.
        while(has_more_rows)
        {
            JSONObject listInfo = new JSONObject();
            listInfo.put("get_total_count", true);
            listInfo.put("row_count", 100);
            listInfo.put("search_criteria", searchCri);
            JSONObject resultJSON = getBookingItems(listInfo);
            if(resultJSON==null)
            {
                return;
            }
            JSONArray assetArray = resultJSON.optJSONArray("booking_items");
            if(assetArray.length() > 0)
            {
                Long[] entityIds = new Long[assetArray.length()];
                int len = (int) assetArray.length();
                for(int i=0;i<len;i++)
                {
                    BookingItemBean itemBean = (BookingItemBean) assetArray.optJSONObject(i);
                    entityIds[i] = itemBean.getId();
                }
                cancelBookingItem(entityIds,comments);
            }
            JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
            has_more_rows = resultListJSON.optBoolean("has_more_rows");
            if(has_more_rows == false)
            {
                return;
            }
        }
    } 

    public EntityMessages cancelBookingItem(Long bookingItemIds[],String comments) throws Exception
    {
        EntityMessages em = new EntityMessages();
        for(Long entityId : bookingItemIds)
        {
            // Null ids are skipped. A missing item, or one already Canceled or Loaned, throws and
            // stops the loop, and earlier items stay cancelled.
            if(entityId != null)
            {
                BookingItemBean bean = (BookingItemBean) SDPAPIUtil.getJSONObjectForEntity("booking_item", 
                        entityId,EntityOperation.GET,null, null,false,null);   
                if(bean== null)
                {
                    throw new SDPAPIException(4001,"id");
                }
                String status = (String)bean.getStatusName();
                if(status != null)
                {
                    if("Canceled".equals(status) || "Loaned".equals(status))
                    {
                        throw new SDPAPIException(4001,"id");
                    }
                }
                // Only loaned assets stay on the item, and the count follows them. Example: five
                // booked assets with two loaned leave two in booked_assets and a count of 2.
                JSONArray assets = bean.getAssets();
                JSONArray newAssets = new JSONArray();
                int totalcount = 0;
                int assetLength = assets.length();
                for(int j=0;j<assetLength;j++)
                {
                    JSONObject bookedAsset = assets.optJSONObject(j);
                    Boolean isLoaned = bookedAsset.optBoolean("is_loaned");
                    if(isLoaned)
                    {
                        newAssets.put(bookedAsset);
                        totalcount++;
                    }
                }
                bean.setBookedAssets(newAssets);
                bean.setCount(totalcount);
                HashMap transientObj = new HashMap<>();
                transientObj.put("booking_operation", "cancel");
                transientObj.put("COMMENTS",comments);
                // Runs as the user the thread holds; when called from cancelAllUserBookings, that
                // is the system user.
                APIRequest req =  SDPAPIUtil.invokeUpdateAPI("booking_item",
                entityId, null, bean,MDHThreadLocal.getUserId(), false,
                    true,true,true, transientObj,false,false);
                
                if(SDPAPIUtil.isAPICallSuccessfull(req))
                {
                    em.addLocalizedSuccessMessage("booking.cancel.success");
                }
                else
                {
                    // A failed update is reported, but the remaining ids are still processed.
                    em.addLocalizedMesasge(MessageType.FAILED, "booking.cancel.failure");
                }
            }
            
        }
        return em;
        
    }


    public JSONObject constructCriteria(Long productTypeId, Long siteId, JSONObject criteria)
    {
        JSONObject productCriteria = new JSONObject().put("logical_operator", "AND").put("field", "module.id").put("condition", "=").put("value", productTypeId);
        JSONObject siteCriteria = new JSONObject();
        // A null or -1 site selects items with no site, not items of any site.
        if(siteId != null && siteId != -1L)
        {
            siteCriteria = siteCriteria.put("logical_operator", "AND").put("field", "site.id").put("condition", "=").put("value", siteId);
        }
        else
        {
            siteCriteria = siteCriteria.put("logical_operator", "AND").put("field", "site").put("condition", "is").put("value", (String) null);
        }
        JSONArray children = new JSONArray();
        children.put(siteCriteria);
        if(criteria != null)
        {
            // The caller's criteria object is changed in place: its operator is forced to AND, and
            // getValidCriteria may rewrite its conditions.
            criteria.put("logical_operator", "AND");
            // Parts whose fields are unknown for the product type are dropped. If nothing remains,
            // only the site filter applies.
            criteria = getValidCriteria(criteria,productTypeId);
            if(criteria != null)
            {
                children.put(criteria);
            }
        }
        productCriteria.put("children", children);
        return productCriteria;
    }   
    
    public Boolean isValidCriteria(JSONObject criteria,Long productTypeId)
    {
        // A null criteria counts as valid.
        Boolean isValidCriteria = true;
        if(criteria != null)
        {
            try
            {
                String entityName = getEntityNameForProductType(productTypeId);
                // Throws on a rule the entity cannot parse, and the catch turns that into false.
                RuleParser.getRule(criteria, new EntityRuleValidator(Entity.getByName(entityName),null));
                
                //check whether the criteria field is valid
                String criFieldName = criteria.optString("field");
                // "group.field" gives a group and a field; a bare name leaves the group null.
                // Anything after a second dot is ignored, so "a.b.c" checks group a, field b.
                String fieldstr[] = criFieldName.split("\\.");
                String criGroup = null;
                String criField = null;
                if(fieldstr.length == 1)
                {
                    criField = fieldstr[0];
                }
                else
                {
                    criGroup = fieldstr[0];
                    criField = fieldstr[1]; 
                }
                
                //check whether the criteria condition is valid
                ArrayList allowedConditions = new ArrayList();
                allowedConditions.add("=");
                allowedConditions.add("is");
                allowedConditions.add("between");
                allowedConditions.add("lte");
                allowedConditions.add("gte");
                String criCondition = criteria.optString("condition");
                if(allowedConditions.contains(criCondition))
                {
                }
                else
                {
                    return false;
                }
                
                JSONArray searchCri = new JSONArray();
                JSONObject childcri1 = new JSONObject().put("field", "is_enabled").put("value", true).put("condition", "=").put("logical_operator", "AND");
                JSONObject childcri2 = new JSONObject().put("field", "group_name").put("value", criGroup).put("condition", "=").put("logical_operator", "AND");
                JSONObject childcri3 = new JSONObject().put("field", "field_name").put("value", criField).put("condition", "=").put("logical_operator", "AND");
                searchCri.put(childcri1);
                searchCri.put(childcri2);
                searchCri.put(childcri3);

                // The field must exist for the product type and be enabled.
                JSONArray fields = getFields(productTypeId,true,searchCri);
                if(fields.length() == 0)
                {
                    return false;                   
                }
                
                JSONArray children = criteria.optJSONArray("children");
                if(children != null && criteria.has("children") && children.length() > 0)
                {
                    int childCount = children.length();
                    for(int i=0;i<childCount;i++)
                    {
                        JSONObject childCriteria = children.optJSONObject(i);
                        // One invalid child makes the whole criteria invalid.
                        Boolean isValidchild = isValidCriteria(childCriteria,productTypeId);
                        if(isValidchild == false)
                        {
                            return false;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                isValidCriteria =false;   
                LOGGER.log(Level.SEVERE,"Exception while checking the booking criteria: ",e);
            }
        }
        return isValidCriteria;
    }
    
    public JSONObject getValidCriteria(JSONObject criteria,Long productTypeId)
    {
        JSONObject validCri = null;
        if(criteria != null)
        {
           
        //check whether the criteria field is valid
            String criFieldName = criteria.optString("field");
            String fieldstr[] = criFieldName.split("\\.");
            String criGroup = null;
            String criField = null;
            if(fieldstr.length == 1)
            {
                criField = fieldstr[0];
            }
            else
            {
                criGroup = fieldstr[0];
                criField = fieldstr[1];
            }
            
            //check whether the criteria condition is valid            
            String criCondition = criteria.optString("condition");
            ArrayList allowedConditions = new ArrayList();
            allowedConditions.add("=");
            allowedConditions.add("is");
            allowedConditions.add("between");
            allowedConditions.add("lte");
            allowedConditions.add("gte");
            if(allowedConditions.contains(criCondition))
            {
            }
            else
            {
                // Unlike isValidCriteria, an unsupported condition is not rejected here. It is
                // rewritten to "=" on the caller's object.
                criteria.put("condition","=");
            }
            JSONArray searchCri = new JSONArray();
            JSONObject childcri1 = new JSONObject().put("field", "group_name").put("value", criGroup).put("condition", "=").put("logical_operator", "AND");
            JSONObject childcri2 = new JSONObject().put("field", "field_name").put("value", criField).put("condition", "=").put("logical_operator", "AND");
            searchCri.put(childcri1);
            searchCri.put(childcri2);

            // Unlike isValidCriteria, disabled fields are accepted here.
            JSONArray allowedFields = getFields(productTypeId,true,searchCri);
            if(allowedFields.length() > 0)
            {
                validCri = criteria; 
            }
        
            JSONArray validChildren = new JSONArray();
            JSONArray children = criteria.optJSONArray("children");
            if(children != null && children.length() > 0)
            {
                int childCount = children.length();
                for(int i=0;i<childCount;i++)
                {
                    JSONObject childcriteria = children.optJSONObject(i);
                    // Children are checked the same way. When this node's own field was rejected,
                    // the first valid child takes its place and later valid children go under it.
                    // Example: the root field is unknown and children A and B are valid, so A is
                    // returned with children [B].
                    JSONObject child = getValidCriteria(childcriteria,productTypeId);    
                    if(child != null)
                    {
                        if(validCri == null)
                        {
                            validCri = child;
                        }
                        else
                        {
                            validChildren.put(child);
                        }
                    }
                }
            }
            // The node's children list is replaced only when at least one valid child remains.
            if(validCri != null && validChildren.length() > 0)
            {
                validCri.put("children", validChildren);
            }
        }
        return validCri;
    }

    public void updateTotalCount(Long itemId) throws Exception
    {        
        // The first call counts all booked assets of the item; the second counts only those with
        // is_loaned true.
        APIResult result = SDPAPIUtil.invokeConvenienceOperation("booked_asset",null, "/booking_items/" + itemId + "/booked_assets/_total_count",EntityOperation.GET,null,
                null,"_total_count",null,true,true,false,true,null,false).result;
        // getJSONObject throws when the response has no _total_count, which stops the method
        // before the item is updated.
        int totalcount = result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").optInt("booked_assets");
        JSONObject child = new JSONObject().put("field", "is_loaned").put("condition", "=").put("value","true").put("logical_operator", "AND");
        JSONObject new_list_info = new JSONObject();
        new_list_info.put("search_criteria", child);
        JSONObject inputdataJSON = new JSONObject().put("list_info", new_list_info);
        APIResult loanResult = SDPAPIUtil.invokeConvenienceOperation("booked_asset",null, "/booking_items/" + itemId + "/booked_assets/_total_count", EntityOperation.GET, inputdataJSON,
                null,"_total_count",null,true,true,true,true,null,false).result;
        int loanedCount = loanResult.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").optInt("booked_assets");
        JSONObject inputData = new JSONObject().put("total_count", totalcount).put("loaned_count", loanedCount);
        // Loan details set on the current request are passed on to the update; this needs an
        // active API request.
        JSONObject loanDetails = (JSONObject) APIContext.getAPIRequest().getTransientValue("loan_details");
        HashMap loan_data = null;
        if(loanDetails != null)
        {
            loan_data = new HashMap();
            loan_data.put("loan_details", loanDetails);
        }
        APIRequest req = SDPAPIUtil.invokeUpdateAPI("booking_item", itemId,null,inputData,MDHThreadLocal.getUserId(),
                true,true,true,true,loan_data,false,false);
        // A failed update is only logged; the caller is not told.
        if(!SDPAPIUtil.isAPICallSuccessfull(req))
        {
            LOGGER.log(Level.INFO,"Exception while updating the total count of the booking item : {0}",new Object[]{itemId});
        }
    }
}
