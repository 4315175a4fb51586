/*
 * Serves the booked-asset API entity, which links one booking item to one asset. It adds the
 * asset's own partial data to a booked asset and narrows the asset picker to loanable assets that
 * fit the booking's site, time window and item criteria. It also serves the get_asset_availability
 * operation, which checks a requested window and counts the free assets for each booking item.
 * History hooks rename operations and fields, drop changes that touch only the loan flag, and add
 * item and asset details. Navigation links a booked asset back to its booking.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookedAssetHandler extends DefaultEntityHandler {    
    /**
     * Compared with the request's convenience operation name in handleOperation; only a GET with
     * this name takes the availability path.
     */
    public static final String GET_AVAILABILITY = "get_asset_availability";
    /**
     * A list filter with this name makes the asset picker keep the assets matched by the item's
     * criteria subquery; any other filter name excludes them.
     */
    public static final String FILTER_RECOMMENDED = "recommended";
    /**
     * History label that getOperationNameForHistory puts in place of the raw "edit" operation.
     */
    public static final String UPDATE = "Asset Updated";
    public static final String DELETE = "Asset Deleted";
    /**
     * Maps the description field to its DESCRIPTION column so the inherited history tracking
     * records it.
     */
    public BookedAssetHandler(Entity entity) {
        super(entity);
        historyColumns.put("description","DESCRIPTION");
    }
    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {        
        EntityBeanObject beanObj = super.getPartialData(id);
        BookedAssetBean bean = (BookedAssetBean)beanObj;
        Long assetId = bean.getAssetId();
        AssetBean assetJSON=null;
        if(assetId!=null){           
            try {
                AssetHandler assetHandler = (AssetHandler)EntityLocator.getEntityHandler(Entity.getByName("asset_asset"));
                assetJSON = (AssetBean)assetHandler.getPartialData(assetId);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE,"Exception on getting partial data for the booked_asset : ",ex);
            }            
        }
        beanObj.put("asset", assetJSON);
        return beanObj;
    } 
    /**
     * Returns the stored value unchanged instead of resolving it to a display name.
     */
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {        
        return value;
    }
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles,EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        // Requests whose policy skips authorization are accepted before any role check runs.
        if(apiRequest.requestPolicy.skipAuthorization)
        {
            return true;
        }
        boolean isAuthorized = super.isAuthorized(info,definedRoles,eob,apiRequest);
        // In an asset build, a request that passed the parent role check is still refused, so this
        // entity is reachable only outside that build.
        if(isAuthorized && ServiceDeskUtil.getInstance().isAssetBuild())
        {
            return false;
        }
        return isAuthorized;
    }
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {        
        // Builds on the parent's allowed-value criteria and changes them only when the referenced
        // entity is asset_asset.
        Criteria cri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest); 
        if(referEnt.getName().equals("asset_asset")){
            //Restrict to loanable assets that are available for the booking.
            joins.add(QueryUtil.getJoin("Resources","SystemInfo","RESOURCEID","WORKSTATIONID",Join.LEFT_JOIN));
            Criteria baseCri = QueryUtil.getCriteria("Resources", "ISLOANABLE",true,QueryConstants.EQUAL);
            cri = SDPAPIUtil.mergeCriteria(cri, baseCri);
            // With an id, the booked asset's booking and item limit the choice. Without one, only
            // the current user's site is applied.
            if(id!=null){
                BookedAssetBean bookedAssetBean = (BookedAssetBean)SDPAPIUtil.getEntityBeanObject("booked_asset",id);
                if(bookedAssetBean!=null){
                    BookingItemBean itemBean = bookedAssetBean.getBookingItem();
                    AssetBookingBean bookingBean = bookedAssetBean.getAssetBooking();
                    // The product type gives the entity whose fields the item's stored criteria
                    // refer to.
                    String entityName = AssetBookingUtil.getInstance().getEntityNameForProductType(itemBean.getProductTypeId());
                    JSONArray oldAssociatedAssets = new JSONArray();
                    //To exclude the asset Ids when booking multiple item or booked item.
                    if(itemBean.getAssets()!=null){
                        JSONArray associatedBookedAssets = itemBean.getAssets();
                        int len = associatedBookedAssets.length();
                        for (int i=0; i<len;i++){                    
                            BookedAssetBean bookedasset = (BookedAssetBean)associatedBookedAssets.opt(i);                      
                            if(!bookedasset.isLoaned()){
                                oldAssociatedAssets.put(bookedasset.getAssetId());  
                            }                                                                     
                        }
                    }
                    // The list info can be absent, and then listInfoObj stays null and the
                    // unfiltered branch below is taken.
                    ListInfo input=apiRequest.inputData.getListInfo();
                    JSONObject listInfoObj=null;
                    if(input!=null){
                        listInfoObj=input.getListInfo();
                    }
                    Criteria resourceCri = null;
                    Column derColumn = null;                    
                    if(itemBean.getCriteria()!=null){
                        // The stored criteria are checked against the product type first; if
                        // nothing valid remains, no subquery is built and derColumn stays null.
                        JSONObject validCri = AssetBookingUtil.getInstance().getValidCriteria(itemBean.getCriteria(), itemBean.getProductTypeId());                       
                        if(validCri!=null){
                            Entity entity = Entity.getByName(entityName);
                            DefaultEntityHandler referredEntityHandler = (DefaultEntityHandler)entity.getHandlerInstance();
                            Rule searchRule = RuleParser.getRule(validCri,new EntityRuleValidator(entity,null));
                            // The rule is converted into a query criteria on the product type's
                            // entity so that it can filter Resources rows.
                            Criteria userCriteria = searchRule.getAsCriteria(new AbstractEntityHandler.EntityCriteriaRuleConvertor(referredEntityHandler,entity,null,null));                        
                            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
                            subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                            Boolean isComputerProductType = AssetBookingUtil.getInstance().isComputerProductType(itemBean.getProductTypeId());
                            // Computer product types need the system, OS, memory and processor
                            // tables joined, because their criteria can refer to those columns.
                            // The inner join on SystemInfo keeps only resources that have system
                            // info.
                            if(isComputerProductType){
                                subQuery.addJoin(QueryUtil.getJoin("Resources","SystemInfo","RESOURCEID","WORKSTATIONID",Join.INNER_JOIN));
                                subQuery.addJoin(QueryUtil.getJoin("SystemInfo", "OsInfo","WORKSTATIONID","WORKSTATIONID",Join.LEFT_JOIN));
                                subQuery.addJoin(QueryUtil.getJoin("SystemInfo", "MemoryInfo","WORKSTATIONID","WORKSTATIONID",Join.LEFT_JOIN));
                                subQuery.addJoin(QueryUtil.getJoin("SystemInfo", "ProcessorInfo","WORKSTATIONID","WORKSTATIONID",Join.LEFT_JOIN));
                            }
                            Criteria subCri = QueryUtil.getCriteria("Resources", "ISLOANABLE",true,QueryConstants.EQUAL);                        
                            // The subquery keeps only loanable resources at the booking's site.
                            // For example, a booking at site 5 considers only RESOURCEID values
                            // with SITEID 5 that also match the user criteria.
                            subCri = subCri.and(QueryUtil.getCriteria("Resources", "SITEID",bookingBean.getSiteID(),QueryConstants.EQUAL));
                            subCri = SDPAPIUtil.mergeCriteria(subCri, userCriteria);                        
                            subQuery.setCriteria(subCri);
                            derColumn = new DerivedColumn("RESOURCEID", subQuery);
                        }
                    }
                    // A filter_by object with a name picks one of the two filtered branches;
                    // without one, only the booking criteria apply.
                    if(listInfoObj!=null && !listInfoObj.isNull("filter_by") && !listInfoObj.optJSONObject("filter_by").isNull("name")){
                        JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
                        if(filterBy.optString("name").equals(FILTER_RECOMMENDED)){
                            // The recommended filter keeps resources whose id is IN the criteria
                            // subquery. When derColumn is null, resourceCri stays null and only
                            // the booking criteria are merged.
                            Criteria bookingCri = AssetBookingUtil.getInstance().constructBookingCriteria(bookingBean.getStartTime(), bookingBean.getEndTime(), itemBean.getProductTypeId(), null, bookingBean.getSiteID(), itemBean.getId(), oldAssociatedAssets,false, null,true);
                            if(derColumn!=null){
                                resourceCri = new Criteria(Column.getColumn("Resources", "RESOURCEID"),derColumn, QueryConstants.IN);
                            }
                            resourceCri = SDPAPIUtil.mergeCriteria(bookingCri, resourceCri);
                        }else{
                            // Any other filter name uses the same booking criteria but NOT_IN, so
                            // it lists the assets that fail the item's criteria.
                            Criteria bookingCri = AssetBookingUtil.getInstance().constructBookingCriteria(bookingBean.getStartTime(), bookingBean.getEndTime(), itemBean.getProductTypeId(), null, bookingBean.getSiteID(), itemBean.getId(), oldAssociatedAssets,false, null,true);
                            if(derColumn!=null){
                                resourceCri = new Criteria(Column.getColumn("Resources", "RESOURCEID"),derColumn, QueryConstants.NOT_IN);
                            }
                            resourceCri = SDPAPIUtil.mergeCriteria(bookingCri, resourceCri);
                        }
                    }else{
                        Criteria bookingCri = AssetBookingUtil.getInstance().constructBookingCriteria(bookingBean.getStartTime(), bookingBean.getEndTime(), itemBean.getProductTypeId(), null, bookingBean.getSiteID(), itemBean.getId(), oldAssociatedAssets,false, null,true);
                        resourceCri = SDPAPIUtil.mergeCriteria(bookingCri, resourceCri);
                    }

                    // The booking-based restriction is ANDed onto the loanable and parent criteria
                    // built above.
                    cri = cri.and(resourceCri);
                }
            }else
            {
                // With no booked asset id, the picker is limited to the current user's site.
                Long siteId = ServiceDeskUtil.getInstance().getUserSite(ServiceDeskUtil.getInstance().getUserId());  
                if(siteId == -1L){
                    //A site id of -1 is passed on as null.
                    siteId=null;
                }
                // A null site id from the -1 case is passed as the criteria value.
                cri = cri.and(QueryUtil.getCriteria("Resources", "SITEID",siteId,QueryConstants.EQUAL));
            }       
        }
        return cri;
    }
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception
    {
        APIResult apiResult = null;
        String operationName = apiRequest.convenienceOperationName;
        EntityOperation operation = apiRequest.operation;
        try
        {
            // Other operations, and GETs without this name, go to the parent handler.
            if(operation == EntityOperation.GET && GET_AVAILABILITY.equals(operationName)){
                JSONObject input = apiRequest.inputData.getInputJSON();
                int available_assets = 0;
                // Without booking_items, the input is sent back unchanged with no validation. With
                // them, the same input object is returned carrying an available_count on each
                // item.
                if(input!=null && input.has("booking_items")){
                    JSONObject startTimeJSON = input.optJSONObject("start_time");
                    JSONObject endTimeJSON = input.optJSONObject("end_time");
                    JSONObject userJSON = input.optJSONObject("user");
                    if(startTimeJSON==null)
                    {
                         throw new SDPAPIException("booking.reschedule.date.failure", 4001, "start_time");
                    }
                    if(endTimeJSON==null)
                    {
                         throw new SDPAPIException("booking.reschedule.date.failure", 4001, "end_time");
                    }
                    // The times stay null when "value" is missing.
                    Long startTime=null;
                    Long endTime=null;
                    if(startTimeJSON.has("value")){
                        startTime = startTimeJSON.optLong("value");
                    }
                    if(endTimeJSON.has("value")){
                        endTime = endTimeJSON.optLong("value");
                    }
                    BookingSettingsBean settings = AssetBookingUtil.getInstance().getBookingSettings();
                    String timeZoneCode= ResourcesUtil.getInstance().getUserTimeZone(apiRequest.userId);
                    java.util.TimeZone stm=java.util.TimeZone.getTimeZone(timeZoneCode);
                    ZonedDateTime zdt = ZonedDateTime.now(stm.toZoneId());
                    // now is the current instant in epoch milliseconds. It is compared directly
                    // with the start_time value.
                    long now = zdt.toInstant().toEpochMilli();                    
                    long booking_period = settings.getBookingAllowedHours();
                    long min_time = settings.getPreBookingMinHours();
                    long max_time = settings.getPreBookingMaxHours();
                    //end_time - start_time must not exceed the booking period.
                    if((endTime-startTime)>booking_period) {
                        throw new SDPAPIException("booking.booking_period.exceed", settings.getBookingAllowedDays(), 4001, "end_time");
                    }
                    // A start at or before now is rejected with the same minimum pre-booking
                    // message as a start that is too soon.
                    if(startTime<=now) {
                        throw new SDPAPIException("booking.starttime.min.less", settings.getPreBookingMinDays(), 4001, "start_time");
                    }
                    // Example: with a minimum of 1000 and a start 600 after now, difftime is 600,
                    // so the request fails with the minimum error.
                    long difftime = startTime - now;
                    //start_time must lie between the minimum and maximum pre-booking period from now.
                    if(difftime < min_time) {
                        throw new SDPAPIException("booking.starttime.min.less", settings.getPreBookingMinDays(), 4001, "start_time");
                    }
                    if(difftime > max_time) {
                        throw new SDPAPIException("booking.starttime.max.exceed", settings.getPreBookingMaxDays(), 4001, "start_time");
                    }
                    // The user is chosen as follows: an explicit id first, then a lookup by name,
                    // then the requesting user. A name that resolves to null is rejected just
                    // below.
                    Long userId = apiRequest.userId;
                    if(userJSON!=null && !userJSON.isEmpty()){
                        if(userJSON.has("id")){
                            userId = userJSON.optLong("id");
                        }else if(!userJSON.has("id") && userJSON.has("name")){
                            userId = UserAdminUtil.getInstance().getUserIdForUserName(userJSON.optString("name"));                            
                        }
                    }
                    if(userId == null) {
                        throw new SDPAPIException("sdp.admin.producttype.editproducttype.failure.nodata", 4001,"product_type");
                    }
                    JSONArray items = input.optJSONArray("booking_items");
                    int total_asset_count = 0;
                    JSONObject orderedItems =new JSONObject();
                    // Items are keyed "1" to "n" by their position in the input, so the second
                    // loop reads them back in request order.
                    int len = items.length();
                    for(int i=1; i<=len;i++)
                    {
                        JSONObject itemJSON = items.optJSONObject(i-1);
                        int order = itemJSON.optInt("display_order");
                        int required_count = itemJSON.optInt("required_count");
                        // Each item may ask for at most 100 assets.
                        if(required_count>100){
                            throw new SDPAPIException("booking.item.count.failure", 100, 4001, "booking_item");
                        }
                        total_asset_count = total_asset_count + required_count;
                        if(order <=0 || order >  items.length()) {
                            order = orderedItems.length()+1;
                        }
                        else if (orderedItems.has(""+order)) {
                            order =  orderedItems.length()+1;
                        }
                        orderedItems.put(""+i, itemJSON);
                    }
                    // The sum across items is capped at 400. For example, five items of 90 each
                    // total 450 and are rejected, even though each item is under 100.
                    if(total_asset_count>400) {
                        throw new SDPAPIException("booking.total.count.failure", 400, 4001, "booking_item");
                    }
                    // Holds the asset ids set aside for earlier items. It grows as items are
                    // processed, so the order of items affects the counts.
                    JSONArray excludeAssets = new JSONArray();
                    int itemslen = orderedItems.length();
                    for(int i =1; i<= len; i++)
                    {                           
                        JSONObject itemJSON = orderedItems.optJSONObject(""+i);
                        JSONObject criteria = itemJSON.optJSONObject("criteria");
                        int required_count = itemJSON.optInt("required_count");
                        JSONObject productTypeJSON = itemJSON.optJSONObject("product_type");
                        if(productTypeJSON!=null) {
                            // optLong gives 0 when there is no id. A name lookup is then tried,
                            // and a failed lookup is logged and leaves the value at 0, which is
                            // rejected below.
                            Long productTypeId = productTypeJSON.optLong("id");
                            if(!productTypeJSON.has("id") && productTypeJSON.has("name")){
                                try {
                                    productTypeId = AssetUtil.getInstance().getComponentTypeId(productTypeJSON.optString("name"),false);
                                } catch (Exception e) {
                                    LOGGER.log(Level.SEVERE,"Exception on getting ProductType details: ",e);                           
                                }
                            }   
                            if(productTypeId == null || productTypeId <= 0l) {
                                throw new SDPAPIException("sdp.admin.producttype.editproducttype.failure.nodata", 4001,"product_type");
                            }                            
                            // Each call receives the ids set aside for earlier items in
                            // excludeAssets, along with the user, the window, the product type and
                            // the item's criteria.
                            JSONArray assets = AssetBookingUtil.getInstance().getLoanableAssets(userId, startTime, endTime, productTypeId, criteria, 0, null, (Long) null, false,excludeAssets);
                            available_assets = assets.length();
                            // itemJSON is the same object held in the input array, so this count
                            // shows up in the response returned below.
                            itemJSON.put("available_count", available_assets);                             
                            // The last item sets nothing aside. Earlier items reserve up to
                            // required_count of the returned ids. For example, if an item needs 3
                            // and 5 are free, the first 3 ids are excluded for later items.
                            if(!(i==itemslen) && required_count>0){
                                int excludeAssetCount = Math.min(required_count,assets.length());
                                for(int j=0;j<excludeAssetCount;j++){
                                    Long resId = assets.optLong(j);
                                    excludeAssets.put(resId);                                                
                                }

                            }
                        }
                    }                       
                }
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
                er.setData(input);
                apiResult = new APIResult(er);
            }else{
                apiResult=super.handleOperation(apiRequest);
            }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Exception while invoking booking operation - "+GET_AVAILABILITY+"  ",ex);               
           // SDPAPIException instances pass through unchanged so their message keys reach the
           // caller. Any other failure becomes a generic 4004 error after it is logged.
           if (ex instanceof SDPAPIException){
                throw ex;                    
            }
            throw new SDPAPIException(4004);
        }
        return apiResult;
    }
    @Override
    protected String getOperationNameForHistory(Entity entityObj,String operation, Map<String, Long> entityIDMap)
    {
        // Only "delete" and "edit" are relabeled; any other operation name is returned as given.
        if(operation.equals("delete"))
        {
            operation = DELETE;
        }
        else if(operation.equals("edit"))
        {
            operation = UPDATE;
        }
        return operation;
    }  
    @Override
    protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) {
        // An asset change is labelled with the display name of the asset entity's RESOURCENAME
        // field instead of the raw column name, but only when there is a current value.
        if(fieldOrColumnName.equals("ASSETID") && currentValue!=null)
        {
          fieldOrColumnName = EntityFields.getFieldByColumnName(Entity.getByName("asset_asset"), "RESOURCENAME").getDisplayValue();    
        } 
        Object obj = super.transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
        return obj;
    }
    @Override
    public NavigationInfo modifyNavigationInfo(Long entityId,NavigationInfo info) throws Exception
    {
        // Only top-level requests for a known booked asset, with no navigation already set, get a
        // parent link. That link points to the asset_booking entity identified by the row's
        // BOOKINGID.
        if(!APIContext.getAPIRequest().isSubRequest() && info == null && entityId!=null)
        {
          DataObject daOb=DataAccessUtil.getInstance().get("BookedAssets",new Criteria(Column.getColumn("BookedAssets","BOOKEDASSETID"), entityId, QueryConstants.EQUAL));
          if(!daOb.isEmpty())
          {
            Row row = daOb.getRow("BookedAssets");
            if(row!=null)
            {
              Long bookingId = (Long)row.get("BOOKINGID");
              if(bookingId!=null)
              {
                Entity ent = Entity.getByName("asset_booking");
                info = new NavigationInfo(ent, bookingId, ent.getIdentifierField(), info);
              }
            }
          }
        }
        return info;
    }
       @Override
  protected List<FieldDiff> getDiff(DataObject olddo,DataObject newdo) throws Exception
  {
    // Diffs come from the parent comparison of the old and new data objects and are adjusted
    // afterwards.
    List<FieldDiff> historyDiffValues = super.getDiff(olddo,newdo);
    if(historyDiffValues != null && !historyDiffValues.isEmpty()){  
      FieldDiff diff = historyDiffValues.get(0);
      // A change to the loan flag alone produces an empty list, so toggling ISLOANED leaves no
      // history entry.
      if(historyDiffValues.size() == 1 && diff.getFieldOrColName().equals("ISLOANED"))
      {
        historyDiffValues.remove(0);
        return historyDiffValues;
      }
      else{
        // Every other change gains item id, asset id and asset name entries with a null previous
        // value, so each history row shows which item and asset it concerns. The new object must
        // contain a BookedAssets row.
        Row row = newdo.getRow("BookedAssets");
        historyDiffValues.add(new FieldDiff("ITEMID", null, row.get("ITEMID")));
           historyDiffValues.add(new FieldDiff("ASSETID", null, row.get("ASSETID")));
          historyDiffValues.add(new FieldDiff("asset_display_value", null, AssetUtil.getInstance().getAssetName(row.getLong("ASSETID"))));
     }
    }
    return historyDiffValues;
  }
   @Override
   protected String getHistoryDescription(String operation,EntityBeanObject entityJson)
    {
        String comments = super.getHistoryDescription(operation,entityJson);
        // A COMMENTS transient value set on the current request replaces the parent's description.
        if(APIContext.getAPIRequest().getTransientValue("COMMENTS")!=null){
            comments = (String)APIContext.getAPIRequest().getTransientValue("COMMENTS");
        }
        return comments;
    }
}
