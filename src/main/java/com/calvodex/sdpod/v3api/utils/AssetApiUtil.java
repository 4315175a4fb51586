/*
 * Reads and writes asset records for the v3 asset API and pushes changes that cascade from one
 * asset or user to the assets linked to it. Direct reads and writes go through DataAccessUtil and
 * ResourcesUtil queries. Cascades are sent back through SDPAPIUtil update calls, mostly as bulk
 * batches of 100 payloads. State and ownership history is kept as open and closed time ranges:
 * populateAssetStateHistory closes the open state row and returns the new row's id, which
 * populateAssetOwnerAndAssociationHistory stamps on the owner history row. Cost helpers compute
 * the cost figures and merge ResourceToCost rows into the caller's DataObject. Methods that act
 * for the system user in another helpdesk swap MDHThreadLocal values and restore them in finally
 * blocks.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetApiUtil {

    /**
     * Shared logger for refused site access, failed cascades, missing audit operations and the
     * search limit cap.
     */
    protected static final Logger LOGGER = Logger.getLogger(AssetApiUtil.class.getName());
    private static String baseTable = "SystemInfo";
    
    /**
     * Resource state names as stored in ResourceState. The cascades refer to states by these names
     * in JSON payloads: IN_STORE for detached children, TO_BE_RETURNED when an owner loses assets,
     * and IN_REPAIR in the owner history rule.
     */
    public static final String IN_STORE = "In Store";
    public static final String IN_USE = "In Use";
    public static final String IN_REPAIR = "In Repair";
    public static final String EXPIRED = "Expired";
    public static final String DISPOSED = "Disposed";
    public static final String TO_BE_RETURNED = "To Be Returned";  
    /**
     * Category and type names compared with ResourceType.TYPE and product type fields in queries
     * and search criteria. COMPONENT_TYPE marks resources that are parts of another asset rather
     * than assets in their own right.
     */
    public static final String IT_CATEGORY = "IT";
    public static final String NON_IT_CATEGORY = "Non-IT";
    public static final String ASSET_TYPE = "Asset";
    public static final String COMPONENT_TYPE = "Component";
    public static final String SOFTWARE_TYPE = "Software";
    public static final String ASSET_MODULE_NAME = "Assets";
    public static final String TYPE_WS = "Workstation";
    public static final String TYPE_PRINTER = "Printer";
    public static final String TYPE_SWITCH = "Switch";
    public static final String TYPE_ROUTER = "Router";
    public static final String TYPE_SERVERS = "Server";
    public static final String TYPE_AP = "Access Point";
    public static final String TYPE_SOFTWARE = "Software";
    public static final String TYPE_VM = "VM";
    public static final String CONSUMABLE_TYPE = "Consumable";
    public static final String TYPE_HOST_SERVER = "VMHOST";
    private static final String UNLIMITED = "Unlimited";
    private static final String CAL = "CAL";
    private static final String INSTALLATIONTYPEID = "INSTALLATIONTYPEID";

    /**
     * Maps the API names of a workstation's child sections to the inventory tables that hold them.
     * hasRefFieldName tests only key membership, so a section added here becomes recognised there.
     */
    private static final HashMap<String,String> WORKSTATION_REF_ENTITY = new HashMap<>();
    static {
        WORKSTATION_REF_ENTITY.put("processors","ProcessorInfo");
        WORKSTATION_REF_ENTITY.put("memory_modules","MemoryModuleInfo");
        WORKSTATION_REF_ENTITY.put("network_adapters","NetworkInfo");
        WORKSTATION_REF_ENTITY.put("hard_disks","HardDiskInfo");
        WORKSTATION_REF_ENTITY.put("logical_drives","DriveInfo");
        WORKSTATION_REF_ENTITY.put("physical_drives","PhysicalDriveInfo");
        WORKSTATION_REF_ENTITY.put("mouse","MouseInfo");
        WORKSTATION_REF_ENTITY.put("multimedias","MultiMediaInfo");
        WORKSTATION_REF_ENTITY.put("ports","PortInfo");
        WORKSTATION_REF_ENTITY.put("usb_controllers","UsbInfo");
        WORKSTATION_REF_ENTITY.put("printer_details", "PrinterInfo"); 
    }

    /**
     * Lazily created shared instance handed out by getInstance. The class has no instance fields,
     * so every caller works with equivalent behaviour whatever object it holds.
     */
    private static AssetApiUtil util;

    /**
     *@return AssetApiUtil Instance of AssetApiUtil
     */
    public static AssetApiUtil getInstance() {
        // Creates the instance on the first call and returns the same reference on later calls.
        if (util == null) {
            util = new AssetApiUtil();
        }
        return util;
    }
    
    /**
     *@return ArrayList returns the replenishment states
     *@exception Exception in case of any exception in the method
     */
    private static ArrayList<Long> fetchReplenishmentStates() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("AssetReplenishmentStates");
        // The replenishment states are served from the named cache region, keyed by the table
        // list. On a miss every AssetReplenishmentStates row is queried and the resulting data
        // object is stored, so later calls can be answered from the cache.
        DataObject repStatesDO = (DataObject) CacheManager.getCacheRepository().getFromCache("ASSETREPENISHMENTSTATESCACHE", tableNames, true);
        if (repStatesDO == null) {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("AssetReplenishmentStates"));
            sql.addSelectColumn(Column.getColumn("AssetReplenishmentStates", "*"));
            repStatesDO = DataAccessUtil.getInstance().get(sql);
            //Add to cache
            CacheManager.getCacheRepository().addToCache("ASSETREPENISHMENTSTATESCACHE", repStatesDO, tableNames);
        }

        //Get all the replenishment resourcestates
        ArrayList<Long> replenishmentStates = new ArrayList<>();
        // A null data object yields an empty list. Otherwise each row contributes its
        // RESOURCESTATEID, and these are the states whose assets fetchCurrentInventoryCount counts
        // as stock.
        if (repStatesDO != null) {
            Iterator it=repStatesDO.getRows("AssetReplenishmentStates");
            while (it.hasNext()) {
                Row row=(Row)it.next();
                replenishmentStates.add((Long) row.get("RESOURCESTATEID"));
            }
        }
        return replenishmentStates;
    }
    
    /**
     *@param Long siteId
     *@param Long productTypeId
     *@param Long productId
     *@return Long returns the inventory count of the param passed
     *@exception Exception in case of any exception in the method
     */
    public static Long fetchCurrentInventoryCount(Long siteId, Long productTypeId, Long productId) throws Exception {
        //Get all the components under the module
        Collection<Long> productIds = null;
        // A given product narrows the count to that single id. Without one, every component id
        // under the product type is counted, so a type holding products 11 and 12 counts the
        // assets of both.
        if(productId!=null) {
            productIds = new ArrayList<Long>();
            productIds.add(productId);
        } else {
            productIds = ComponentDOUtil.getInstance().getComponentIDs(productTypeId);
        }
        // The replenishment states are read on each call; the cache lookup inside keeps this cheap
        // after the first load.
        Collection<Long> replenishmentStateIDs=fetchReplenishmentStates();

        //Get the count of asset in the given state
        Long inventoryCount=AssetDOUtil.getInstance().getCount(siteId,replenishmentStateIDs,productIds,null);

        //Inventory fetched successfully
        if(inventoryCount==null){
            inventoryCount=0L;
        }
        return inventoryCount;
    }
    

    /**
     *@param Long parentAssetId
     *@param Long operationUserId
     *@param String comments
     *@exception Exception in case of any exception in the method
     */
    public void dissociateAssets(Long parentAssetId,Long operationUserId,String comments) throws Exception {
           
           // Finds the children of the parent through ResourceAssociation rows whose
           // ASSTTORESOURCEID is the parent, joined to Resources to get each child's id.
           SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
           sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
           sql.addSelectColumn(Column.getColumn("Resources","RETAINUSERSITE"));
           sql.addJoin(new Join("ResourceAssociation", "Resources",new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
           Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation","ASSTTORESOURCEID"), parentAssetId, QueryConstants.EQUAL);
           sql.setCriteria(criteria);
           DataObject resourceAssociationDO=DataAccessUtil.getInstance().get(sql);
           
           // A null comment falls back to a fixed text. That text is written both as the state
           // history comment and as the history description.
           if(comments==null){
                comments="Dissociated from the parent asset state/owner changes";
           }
           //Update the states of the associated assets
           if(resourceAssociationDO.containsTable("Resources")){
               Iterator it=resourceAssociationDO.getRows("Resources");
               // The transient value 'from' = 'parent_asset' travels with every bulk call, the
               // same marker changeStateForAssociatedResources sends when the change does not come
               // from a user deletion.
               HashMap transient_values = new HashMap();
               transient_values.put("from","parent_asset");
               int totalassets=0;
               JSONArray assetList = new JSONArray();
               int actualAssets=resourceAssociationDO.size("Resources");
               while(it.hasNext()){
                   Row row=(Row)it.next();
                   totalassets++;
                   Long assetId = row.getLong("RESOURCEID");
                   // Each child is set In Store with user, department, parent link and loan period
                   // cleared; together these detach it from the parent.
                   JSONObject inputData = new JSONObject();
                   inputData.put("state",new JSONObject().put("name", IN_STORE));
                   inputData.put("user",JSONObject.NULL);
                   inputData.put("department",JSONObject.NULL);
                   inputData.put("used_by_asset",JSONObject.NULL);
                   inputData.put("loan_start",JSONObject.NULL);
                   inputData.put("loan_end",JSONObject.NULL);
                   inputData.put("id",assetId);
                   inputData.put("state_history_comments",comments);
                   inputData.put("history_description",comments);
                   assetList.put(inputData);
                   
                   //Bulk update
                   if(assetList.length()==100 || totalassets==actualAssets){
                        APIRequest req=SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", null, assetList, operationUserId, true, true, true, true, transient_values, false, false);
                      //make sure all the atpi calls were successfull
                        if(!SDPAPIUtil.isAPICallSuccessfull(req)){
                           throw new Exception("Exception while dissociating the associated assets : "+assetList.toString());
                       }
                       // A fresh array starts the next batch.
                       assetList = new JSONArray();
                    }
               }
            }//check for the associated assets 
    }
    
    /**
     *@param List<Long> assetIds
     *@param Long operationUserId
     *@param String comments
     *@exception Exception in case of any exception in the method
     */
    public void dissociateAssets(List<Long> assetIds,Long operationUserId,String comments) throws Exception {
            // Same payload and batching as the parent-based overload, but over a caller-supplied
            // list. An empty list returns at once, and the list must not be null.
            if(!assetIds.isEmpty()){
            if(comments==null){
                comments="Dissociated from the parent asset state/owner changes";
            }
            //Update the states of the associated assets
                HashMap transient_values = new HashMap();
                transient_values.put("from","parent_asset");
                int totalassets=0;
                JSONArray assetList = new JSONArray();
                int actualAssets=assetIds.size();
                for(int i=0;i< assetIds.size();i++){
                    totalassets++;
                    Long assetId=assetIds.get(i);
                    JSONObject inputData = new JSONObject();
                    inputData.put("state",new JSONObject().put("name", IN_STORE));
                    inputData.put("user",JSONObject.NULL);
                    inputData.put("department",JSONObject.NULL);
                    inputData.put("used_by_asset",JSONObject.NULL);
                    inputData.put("loan_start",JSONObject.NULL);
                    inputData.put("loan_end",JSONObject.NULL);
                    inputData.put("id",assetId);
                    inputData.put("state_history_comments",comments);
                    inputData.put("history_description",comments);
                    assetList.put(inputData);
                    
                    //Bulk update
                    if(assetList.length()==100 || totalassets==actualAssets){
                         APIRequest req=SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", null, assetList, operationUserId, true, true, true, true, transient_values, false, false);
                       //make sure all the atpi calls were successfull
                        if(!SDPAPIUtil.isAPICallSuccessfull(req)){
                            throw new Exception("Exception while dissociating the associated assets : "+assetList.toString());
                        }
                        assetList = new JSONArray();
                     }
            }
        }//check for the associated assets 
    }
    
    /**
     *@param Long parentAssetId
     *@param Long userId
     *@param Long deptId
     *@param Long siteId
     *@param Long resourceStateId
     *@param Long operationUserId
     *@param String comments
     *@exception Exception in case of any exception in the method
     */
    public void changeStateForAssociatedResources(Long parentAssetId,Long userId, Long deptId,Long siteId,Long resourceStateId,Long operationUserId,String comments) throws Exception {
           
           // Finds the children of the parent as dissociateAssets does, and also reads
           // RETAINUSERSITE so each child's site can follow the parent's owner.
           SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
           sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
           sql.addSelectColumn(Column.getColumn("Resources","RETAINUSERSITE"));
           sql.addJoin(new Join("ResourceAssociation", "Resources",new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
           Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation","ASSTTORESOURCEID"), parentAssetId, QueryConstants.EQUAL);
           sql.setCriteria(criteria);
           DataObject resourceAssociationDO=DataAccessUtil.getInstance().get(sql);
           
           //Update the states of the associated assets
           if(resourceAssociationDO.containsTable("Resources")){
               Iterator it=resourceAssociationDO.getRows("Resources");
               HashMap transient_values = new HashMap();
               // The current API request's 'from' marker is forwarded: a cascade started by a user
               // deletion stays tagged 'user_deletion', and any other cascade becomes
               // 'parent_asset'. An API request must be bound to APIContext when this runs.
               String fromModule=(String)APIContext.getAPIRequest().getTransientValue("from");
               if("user_deletion".equals(fromModule)){
                    transient_values.put("from","user_deletion");
               }
               else{
               transient_values.put("from","parent_asset");
               }
               int totalassets=0;
               JSONArray assetList = new JSONArray();
               int actualAssets=resourceAssociationDO.size("Resources");
               while(it.hasNext()){
                   Row row=(Row)it.next();
                   totalassets++;
                   // RETAINUSERSITE decides below whether the child's site is touched at all.
                   boolean retainSite=row.getBoolean("RETAINUSERSITE");
                   Long assetId = row.getLong("RESOURCEID");
                   // Children inherit the parent's user and department, get the parent as
                   // used_by_asset and lose any loan period.
                   JSONObject inputData = new JSONObject();
                   inputData.put("used_by_asset",new JSONObject().put("id",parentAssetId));
                   inputData.put("user",new JSONObject().put("id",userId));
                   inputData.put("department",new JSONObject().put("id",deptId));
                   inputData.put("loan_start",JSONObject.NULL);
                   inputData.put("loan_end",JSONObject.NULL);
                   inputData.put("id",assetId);
                   inputData.put("history_description", comments);
                   // Only children that follow their owner's site get a site. When
                   // CommonUtil.isValidLong rejects siteId, an empty string is sent in place of an
                   // id object.
                   if(retainSite){
                        if(CommonUtil.isValidLong(siteId)){
                            JSONObject siteJSON =new JSONObject().put("id", siteId);
                            inputData.put("site",siteJSON);
                        }
                        else{
                            inputData.put("site","");
                        }
                   }
                   //clear the owner fields when the parent asset has none
                   if(userId==null){
                        inputData.put("user",JSONObject.NULL);
                   }
                   if(deptId==null){
                        inputData.put("department",JSONObject.NULL);
                   }
                   assetList.put(inputData);
                   
                   //Bulk update
                   if(assetList.length()==100 || totalassets==actualAssets){
                       APIRequest req=SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", null, assetList, operationUserId, true, true, true, true, transient_values, false, false);
                      //make sure all the atpi calls were successfull
                       if(!SDPAPIUtil.isAPICallSuccessfull(req)){
                           throw new Exception("Exception while changing the state of the associated assets : "+assetList.toString());
                       }
                       assetList = new JSONArray();
                    }
               }
            }//check for the associated assets 
    }

    /**
     *This method updates the ResourceStateHistory table to capture live changes in asset state.
     *@param Long resourceId
     *@param Long currentStateId
     *@param Long prevStateId
     *@param Long userId
     *@param String comment
     *@return Object returns the history id
     *@exception Exception in case of any exception in the method
     */
    
    public Object populateAssetStateHistory(Long resourceId, Long currentStateId, Long prevStateId, Long userId, String comment) throws Exception {
        // One timestamp both closes the open history row and starts the new one, so the two
        // periods meet exactly.
        Long time=System.currentTimeMillis();
        Object stHistoryId=null;
       //Close the previous state if any
       Criteria criteria = new Criteria(Column.getColumn("ResourceStateHistory","RESOURCEID"), resourceId, QueryConstants.EQUAL);
       criteria=criteria.and(new Criteria(Column.getColumn("ResourceStateHistory","ENDTIME"), null, QueryConstants.EQUAL));
       DataObject resoStHistoryDO=DataAccessUtil.getInstance().get("ResourceStateHistory",criteria);
       if(resoStHistoryDO.containsTable("ResourceStateHistory")){
            Row stHisRow=resoStHistoryDO.getRow("ResourceStateHistory");
            // When the caller reports an unchanged state, the open row stays open and its id is
            // returned. Nothing is written.
            if(prevStateId!=null && prevStateId.equals(currentStateId)){
                return stHisRow.getLong("STATEHISTORYID");
            }
            else{
                // Otherwise the open row is closed at the shared timestamp. The change is held in
                // the data object and saved together with the new row below.
                stHisRow.set("ENDTIME", time);
                resoStHistoryDO.updateRow(stHisRow);
            }
            // Without a caller-supplied previous state, the state of the row being closed becomes
            // the previous state. For example, closing a row in state 3 gives PREVRESOURCESTATEID
            // 3.
            if(prevStateId==null){
                prevStateId=(Long) stHisRow.get("RESOURCESTATEID");
            }
       }
        
       //Make an entry in the ResourceStateHistory table
       Row row=new Row("ResourceStateHistory");
       row.set("RESOURCEID", resourceId);
       row.set("RESOURCESTATEID", currentStateId);
       row.set("PREVRESOURCESTATEID", prevStateId);
       row.set("USERID",userId);
       row.set("STARTTIME", time);
       row.set("COMMENTS",comment);
       resoStHistoryDO.addRow(row);
       //update the dataobject
       resoStHistoryDO=ResourcesUtil.getInstance().update(resoStHistoryDO);
       //get the newly added row
       row=resoStHistoryDO.getRow("ResourceStateHistory",row);
       stHistoryId=row.get("STATEHISTORYID");
        return stHistoryId;
    }
    
    /**
     *@param Object stateHistoryId
     *@param APIRequest apiRequest
     *@param AssetBean newBean
     *@param AssetBean oldBean
     *@exception Exception in case of any exception in the method
     */
    public void populateAssetOwnerAndAssociationHistory(Object stateHistoryId, APIRequest apiRequest, AssetBean newBean, AssetBean oldBean) throws Exception {
        // All owner values come from the updated bean. stateHistoryId is normally the id returned
        // by populateAssetStateHistory for the same change, and it links the owner history to the
        // state history.
        Long currentTime=System.currentTimeMillis();
        Long userId=newBean.getUserID();
        Long deptId=newBean.getDepartmentID();
        Long usedByAssetId=newBean.getUsedByAssetID();
        String comment=newBean.getStateComment();
        Long resourceStateId=newBean.getAssetStateID();
        Long taskUserId=apiRequest.userId;
        Long resourceId=newBean.getId();
        // Owner assignment notices are suppressed when the update comes from a user deletion
        // cascade.
        boolean toNotify= apiRequest.getTransientValue("from")==null  || !(apiRequest.getTransientValue("from").equals("user_deletion")) ;
        // An asset counts as loaned only when both loan_start and loan_end are set. A loan on the
        // old bean suppresses the deassign notice, and a loan on the new bean suppresses the
        // assign notice.
        boolean isLoaned = !(newBean.isNull("loan_start")) && !(newBean.isNull("loan_end"));
        boolean isPreviouslyLoaned=!(oldBean.isNull("loan_start")) && !(oldBean.isNull("loan_end"));
        //close the old ownership
        Criteria ownerCriteria = new Criteria(Column.getColumn("ResourceOwnerHistory","RESOURCEID"), resourceId, QueryConstants.EQUAL);
        ownerCriteria=ownerCriteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory","ENDTIME"), null, QueryConstants.EQUAL));
        DataObject dObj=DataAccessUtil.getInstance().get("ResourceOwnerHistory",ownerCriteria);
        //Check if this state is one among the states need you to retain the old ResourceOwnerHistory
        Boolean retainOldOwnerHistoryChanges=false;
        // In Repair, when that state does not keep ownership, leaves the owner history open, so a
        // repair does not end the owner's record. If the recorded owner is no longer active, the
        // row is closed as usual. resourceStateId must be non-null here.
        if(! ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId) && resourceStateId.equals(CommonAssetUtil.getInstance().getAssetStateId(IN_REPAIR))) {
            retainOldOwnerHistoryChanges=true;
            //if the existing old ResourceOwnerHistory row user not in active users, change the retainOldOwnerHistoryChanges to false.
            if(dObj!=null && dObj.containsTable("ResourceOwnerHistory")){
                Row existingRow=dObj.getFirstRow("ResourceOwnerHistory");
                Long oldUserId=existingRow.getLong("USERID");
                if(oldUserId != null && !isActiveUser(oldUserId)) {
                    retainOldOwnerHistoryChanges=false;
                }
            }
        }
        // Closes the open owner row at the current time. The old owner gets a deassign notice only
        // when they are active and the asset was not on loan before.
        if(dObj!=null && dObj.containsTable("ResourceOwnerHistory") && !retainOldOwnerHistoryChanges){
            Row existingRow=dObj.getFirstRow("ResourceOwnerHistory");
            existingRow.set("ENDTIME", currentTime);
            Long oldUserId=existingRow.getLong("USERID");
            if(oldUserId != null && !isPreviouslyLoaned && isActiveUser(oldUserId) ) {
                AssetNotificationUtil.getInstance().notifyDeAssignOwnerInfo(resourceId, oldUserId);
            }
            dObj.updateRow(existingRow);
            ResourcesUtil.getInstance().update(dObj);
            // When no state history id was passed in, the id is taken from the row being closed,
            // so the new owner row still points at a state history entry.
            if(stateHistoryId==null){
                stateHistoryId=existingRow.getLong("STATEHISTORYID");
            }
        }
        //Notify the new owner
        if(userId != null && !isLoaned && usedByAssetId == null && toNotify) {
            AssetNotificationUtil.getInstance().notifyAssignOwnerInfo(new Long[]{resourceId}, userId);
        }
        // A new owner history row is written only when the state keeps ownership and some owner is
        // present. For example, a move to a state without ownership closes the old row and adds
        // nothing.
        if(ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId)  && (userId!=null || deptId!=null || usedByAssetId!=null)){
            // A separate data object holds the new rows, so this insert stays apart from the close
            // saved above.
            DataObject dataObject=DataAccessUtil.getInstance().constructDataObject();
            Row row=new Row("ResourceOwnerHistory");
            row.set("RESOURCEID", resourceId);
            row.set("STATEHISTORYID", stateHistoryId);
            row.set("STARTTIME",currentTime);
            row.set("ISLEASED",isLoaned);
            row.set("TASKUSERID",taskUserId);
            row.set("USERID", userId);
            row.set("DEPTID",deptId);
            row.set("COMMENTS", comment);
            dataObject.addRow(row);
            // An asset attached to another asset also gets a ResourceAssociationHistory row. It
            // carries the owner history row's RESOURCEOWNERID value, and both rows are added in
            // one call.
            if(usedByAssetId!=null){
                Row resoAssoHistoryRow=new Row("ResourceAssociationHistory");
                resoAssoHistoryRow.set("RESOURCEOWNERID",row.get("RESOURCEOWNERID"));
                resoAssoHistoryRow.set("RESOURCEID",row.get("RESOURCEID"));
                resoAssoHistoryRow.set("ASSTTORESOURCEID",usedByAssetId);
                resoAssoHistoryRow.set("COMMENTS", comment);
                dataObject.addRow(resoAssoHistoryRow);
            }
            ResourcesUtil.getInstance().add(dataObject);
        }
    }
    
    /**
     * Returns if the given IP Address is IPv6
     * @param String address
     * @return boolean true, if the address is version 6
     */
    public static boolean isIpv6Address(String address) {
        try {
            InetAddress inetAddr = InetAddress.getByName(address);
            if (inetAddr instanceof Inet6Address) {
                return true;
            } else {
                return false;
            }
        } catch (Exception exp) {
            
        }
        return false;
    }
    
    /**
     *@param JSONArray inputArray
     *@param Long id
     *@return JSONObject returns the input json
     *@exception Exception in case of any exception in the method
     */
    public static JSONObject getInputJSONForBulkOp(JSONArray inputArray, Long id) throws Exception {
        // Returns the entry whose id equals the given id; optLong reads a missing or non-numeric
        // id as 0. When nothing matches, the loop runs to the end and returns the last element
        // examined, which is null if that slot is not an object. An empty array returns a new
        // empty object.
        JSONObject inputObject = new JSONObject();
        for(int ind=0;ind<inputArray.length();ind++) {
            inputObject = inputArray.optJSONObject(ind);
            if((inputObject!=null) && (id!=null) && (id.equals(inputObject.optLong("id")))) {
                break;
            }
        }
        return inputObject;
    }
    
    /**
     * Returns the Costs associated with the corresponding asset
     * @param Long assetId
     * @return HashMap<String, Double>  Cost Details
     */
    public static HashMap<String, Double> getAssetCosts(Long assetId) throws Exception {
        
        // All six keys are always put, with null for any figure that could not be derived. A null
        // assetId returns all six mapped to null.
        HashMap<String, Double> costs = new HashMap<String, Double>();
        Double purchaseCost = null;
        Double operationalCost = null;
        Double componentCost = null;
        Double disposalCost = null;
        Double currentCost = null;
        Double totalCost = null;
        //Initializing the ResourceCost DO
        DataObject resCostDO = null;
        
        if(assetId!=null){
            //Getting the Resource Costs for the Asset
            resCostDO = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getResourceCosts(assetId);
            if(resCostDO != null && resCostDO.containsTable("ResourceCost")){
                  //Getting Cost Factor ID for Purchase Cost and Disposal Cost
                  Long purchaseCostFactor = null;
                  Long disposalCostFactor = null;
        
                  // Cost factor ids are resolved by name. Purchase and disposal are single
                  // factors, and every other factor counts as operational.
                  purchaseCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
                  disposalCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Disposal Cost");
        
                  //Generating Criteria for purchase cost, Operational Cost (Which includes Maintenance cost) and Disposal Cost
                  Criteria purchaseCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), purchaseCostFactor, QueryConstants.EQUAL);
                  Long[] costFactors = new Long[2];
                  costFactors[0] = purchaseCostFactor;
                  costFactors[1] = disposalCostFactor;
                  // NOT_IN over the two ids makes operational cost the sum of every remaining
                  // factor row of the asset.
                  Criteria operationalCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactors, QueryConstants.NOT_IN);
                  Criteria disposalCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), disposalCostFactor, QueryConstants.EQUAL);

                  //Getting Iterators for operational and disposal cost rows
                  Iterator<?> operationalCostRows = resCostDO.getRows("ResourceCost", operationalCostCri);
                  Iterator<?> disposalCostRows = resCostDO.getRows("ResourceCost", disposalCostCri);
        
                  //Getting the purchase cost row
                  Row purchaseCostRow = resCostDO.getRow("ResourceCost", purchaseCostCri);
                  if(purchaseCostRow != null) {
                      Double purCost = (Double) purchaseCostRow.get("COST");
                      if(purCost!=null){
                          purchaseCost = ServiceDeskUtil.getDouble2Dec(purCost);
                      }
                  }
                  //Iterating through all the operational cost component to fetch the total operational cost
                  while(operationalCostRows.hasNext()) {
                      Row opCostRow=(Row) operationalCostRows.next();
                      Double opCost = (Double) opCostRow.get("COST");
                      if(opCost!=null){
                        if(operationalCost == null){
                              operationalCost = ServiceDeskUtil.getDouble2Dec(opCost);
                        } else {
                              operationalCost += ServiceDeskUtil.getDouble2Dec(opCost);
                        }
                      }
                  }
                  //Iterating through all the disposal cost components to fetch the total disposal cost
                  while(disposalCostRows.hasNext()) {
                      Row dispCostRow=(Row) disposalCostRows.next();
                      Double dispCost = (Double) dispCostRow.get("COST");
                      if(dispCost!=null){
                        if(disposalCost == null){
                              disposalCost = ServiceDeskUtil.getDouble2Dec(dispCost);
                        }else{
                              disposalCost += ServiceDeskUtil.getDouble2Dec(dispCost);
                        }
                      }
                  }
            }
            // Current cost is computed only when a purchase cost exists. Component cost and the
            // total are requested from AssetCostUtil for every non-null assetId. The total is
            // built from purchase, operational, disposal and component cost, any of which may be
            // null.
            if(purchaseCost != null){
                  currentCost = AssetCostUtil.getInstance().getCurrentCost(assetId);
            }
            componentCost = AssetCostUtil.getInstance().getComponentCost(assetId);
            totalCost = AssetCostUtil.getInstance().getTotalCost(purchaseCost, operationalCost, disposalCost, componentCost);
        }
        costs.put("PurchaseCost", purchaseCost);
        costs.put("OperationalCost", operationalCost);
        costs.put("DisposalCost", disposalCost);
        costs.put("CurrentCost", currentCost);
        costs.put("ComponentCost", componentCost);
        costs.put("TotalCost", totalCost);
        return costs;
    }
    
    /**
     *@param DataObject dObj
     *@param Object resourceID
     *@return DataObject returns the DO after adding the bar code row
     *@exception Exception in case of any exception in the method
     */
    public static DataObject addBarcodeRowToDO(DataObject dObj, Object resourceID) throws Exception {
        new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

        // dObj must already hold both a Barcodes row and a Resources row. Copying BARCODEID points
        // the resource at the barcode, and the caller saves both rows together.
        Row barcodeRow = dObj.getRow("Barcodes");
        Row resourceRow = dObj.getRow("Resources");

        String barcode=(String)barcodeRow.get("BARCODE");
        resourceRow.set("BARCODEID", barcodeRow.get("BARCODEID"));
        dObj.updateRow(resourceRow);        
        return dObj;
    }
    
    /**
     *@param Long vendorID
     *@return DataObject returns the vendor details
     *@exception Exception in case of any exception in the method
     */
    public static DataObject getVendorDetails(Long vendorID) throws Exception {
        // Looks up the vendor through the OrganizationInfo personality keyed on
        // SDOrganization.ORG_ID. An empty result without SDOrganization rows throws a
        // ServiceDeskException carrying the no-data error code.
        Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), vendorID, QueryConstants.EQUAL);
        DataObject vendorDO=ResourcesUtil.getInstance().getForPersonality("OrganizationInfo", criteria);
        if(vendorDO.isEmpty() && !vendorDO.containsTable("SDOrganization")){
            ServiceDeskException  sde = new ServiceDeskException("Vendor does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        return vendorDO;
    }
    
    public String getVendorName(Long vendorID) throws Exception {
        // An unknown vendor has already thrown in getVendorDetails, so the first SDOrganization
        // row is present when NAME is read.
        DataObject dobj=getVendorDetails(vendorID);
        Row row=dobj.getFirstRow("SDOrganization");
        return row.getString("NAME");
    }
    
    /**
     *@param Long resourceId
     *@param Long loanId
     *@exception Exception in case of any exception in the method
     */
    public void returnLoanedAssetWithoutChangingState(Long resourceId, Long loanId) throws Exception {
        // Marks as returned only the entry of this resource in this loan. The asset's state and
        // owner are left unchanged, and a missing loan row is ignored.
        Criteria cri=new Criteria(Column.getColumn("LoanResources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        cri=cri.and(Column.getColumn("LoanResources", "LOANID"), loanId, QueryConstants.EQUAL);
        DataObject dObj=DataAccessUtil.getInstance().get("LoanResources",cri);
        if((dObj!=null) && (dObj.containsTable("LoanResources"))) {
            Row loanRow=dObj.getFirstRow("LoanResources");
            loanRow.set("ISRETURNED", true);
            
            dObj.updateRow(loanRow);
            DataAccessUtil.getInstance().update(dObj);
        }
    }
    
    /**
     *@param boolean maintainOwnershipOnly
     *@return ArrayList return the owner mondatory states
     *@exception Exception in case of any exception in the method
     */
    public static ArrayList<Long> getOwnerMandatoryStates(boolean maintainOwnershipOnly) throws Exception {
        // false selects states where an owner is mandatory. true selects states that keep
        // ownership without requiring it, so the two lists never overlap.
        Criteria cri=null;
        if(!maintainOwnershipOnly)
            cri=new Criteria(Column.getColumn("ResourceState", "ISOWNERSHIPMANDATORY"), true,QueryConstants.EQUAL);
        else {
            cri=new Criteria(Column.getColumn("ResourceState", "MAINTAINOWNERSHIP"), true,QueryConstants.EQUAL);
            cri=cri.and(new Criteria(Column.getColumn("ResourceState", "ISOWNERSHIPMANDATORY"), false,QueryConstants.EQUAL));
        }
        
        DataObject dob=DataAccessUtil.getInstance().get("ResourceState", cri);
        ArrayList<Long> mandatoryOwnerList=new ArrayList<Long>();
        if(dob!=null) {
            Iterator it=dob.getRows("ResourceState");
            while(it.hasNext()) {
                Row row=(Row)it.next();
                mandatoryOwnerList.add((Long)row.get("RESOURCESTATEID"));
            }
        }
        return mandatoryOwnerList;
    }
    /**
     *@param Long vendorId
     *@param Long componentId
     *@return Double
     *@exception Exception in case of any exception in the method
     */
    public static Double getPriceForVendor(Long vendorId, Long componentId) throws Exception {
        // Returns the COMPONENTPRICE of the vendor-product mapping, or 0 when the vendor does not
        // supply the product. A mapping row with no price gives null.
        Criteria cri=new Criteria(Column.getColumn("ComponentVendor", "VENDORID"),vendorId,QueryConstants.EQUAL);
        cri=cri.and(new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), componentId, QueryConstants.EQUAL));
        DataObject priceObj=DataAccessUtil.getInstance().get("ComponentVendor", cri);
        if((priceObj!=null) && (priceObj.containsTable("ComponentVendor"))) {
            Row priceRow=priceObj.getFirstRow("ComponentVendor");
            return ((Double) priceRow.get("COMPONENTPRICE"));
        }
        return 0D;
    }
    
    /**
     * This Method is used to find the immediate Child Assets directly associated to a parent asset
     * @param Long resourceId - Parent Asset ID
     * @param boolean excludeComponent - Set as true to exclude components and false to include components
     * @return List - Returns a list of associated Resources for the asset
     */
    public List<Long> getImmediateAssociatedResources(Long resourceId, boolean excludeComponent) throws Exception {
      // Returns only direct children, the rows whose ASSTTORESOURCEID is the parent. The joins
      // through ComponentDefinition, ComponentType and ResourceType let the component filter test
      // the child's resource type.
      List<Long>  associatedResources = new ArrayList<Long>();
      SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
      sql.addSelectColumn(Column.getColumn(null, "*"));
      sql.addJoin(new Join("ResourceAssociation","Resources",new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
      sql.addJoin(new Join("Resources","ComponentDefinition",new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.LEFT_JOIN));
      sql.addJoin(new Join("ComponentDefinition","ComponentType",new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.LEFT_JOIN));
      sql.addJoin(new Join("ComponentType","ResourceType",new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, Join.LEFT_JOIN));
      Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation","ASSTTORESOURCEID"),resourceId,QueryConstants.EQUAL);
      // With excludeComponent, children typed Component are dropped and only asset children
      // remain.
      if(excludeComponent){
          criteria = criteria.and(new Criteria(Column.getColumn("ResourceType","TYPE"),COMPONENT_TYPE, QueryConstants.NOT_EQUAL));
      }

      sql.setCriteria(criteria);
      DataObject resourceAssociationDO=DataAccessUtil.getInstance().get(sql);

        if(resourceAssociationDO.containsTable("ResourceAssociation")){
            Iterator<Row> it=resourceAssociationDO.getRows("ResourceAssociation");
            while (it.hasNext()) {
                   Row resourceAssociationRow=it.next();
                   Long rId=(Long) resourceAssociationRow.get("RESOURCEID");
                   associatedResources.add(rId);
               }
        }
        return associatedResources;
    }

    /**
     * <p>
     * Checks whether the given reference field name maps to a workstation entity
     * </p>
     *@param refFieldName
     *@return boolean
     */
    public static boolean hasRefFieldName(String refFieldName){
        boolean criteria = false;
        // True only for the keys of WORKSTATION_REF_ENTITY: 'processors' matches, 'ProcessorInfo'
        // does not.
        if(WORKSTATION_REF_ENTITY.containsKey(refFieldName)){
            criteria = true;
        }
        return criteria;
    }

    /**
     * <p>
     * Returns the DO containing Owner details along with the corresponding Resource State History
     * </p>
     *@param inputData
     *@param userID
     *@param resourceRow
     *@return DataObject dataObject
     *@exception Exception in case of any exception in the method
     */

    public static DataObject getAssetOwnerDetails(InputData inputData,Long userID,Row resourceRow) throws Exception {

        // Builds unsaved rows only, and the caller persists the returned object. When the bean
        // names no user, department or parent asset, the object comes back empty.
        DataObject ownerDO = ResourcesUtil.getInstance().constructDataObject();


        AssetBean currentBean=(AssetBean) inputData.getCurrentBeanObject();
        String isLeased=null;
        // A lease is detected from loan_start alone; loan_end is then read as well, so both must
        // be present together.
        if(!(currentBean.isNull("loan_start"))){
            isLeased="on";	
        }
        boolean isLease=false;
        Long leaseStartLong = null;
        Long leaseEndLong = null;
        String assignedType=null;
        // An asset with used_by_asset is handled as an association to that asset, otherwise as a
        // direct assignment.
        if(!(currentBean.isNull("used_by_asset"))){
            assignedType="Associate";	
        }
        else{
            assignedType="Assign";
        }
        String user=null;
        String department=null;
        if(!(currentBean.isNull("user"))){
            JSONObject userObj=currentBean.optJSONObject("user");
            user=userObj.optString("id");	
        }
        if(!(currentBean.isNull("department"))){
            JSONObject deptObj=currentBean.optJSONObject("department");
            department=deptObj.optString("id");	
        }
        Long resourceStateId=(Long) resourceRow.get("RESOURCESTATEID");
        Long ownerUserId=null;
        Long deptId=null;
        // Ids arrive as strings from optString and are parsed to Long. An empty or non-numeric id
        // throws NumberFormatException.
        if(user != null){
            ownerUserId=new Long(user);
        }
        if(department != null) {
            deptId=new Long(department);
        }

        //Getting the Start and End date and time for leased assets
        if(isLeased != null){
            JSONObject startTime=currentBean.optJSONObject("loan_start");
            JSONObject endTime=currentBean.optJSONObject("loan_end");
            leaseStartLong=startTime.optLong("value");
            leaseEndLong=endTime.optLong("value");
            isLease=true;
        }

        String asset=null;
        if(!(currentBean.isNull("used_by_asset"))){
            JSONObject assetObj=currentBean.optJSONObject("used_by_asset");
            asset=assetObj.optString("id");
        }

        //Insert into OwnerHistory and StateHistory if there is any change in the owner details 
        if((ownerUserId != null) || (deptId != null) || (asset != null)){
                        Long time=System.currentTimeMillis();
        
                        Row resourceStateHistoryRow=new Row("ResourceStateHistory");
                        resourceStateHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                        resourceStateHistoryRow.set("RESOURCESTATEID", resourceStateId);
                        resourceStateHistoryRow.set("STARTTIME",time);
                        resourceStateHistoryRow.set("USERID",userID);
                        resourceStateHistoryRow.set("COMMENTS", currentBean.getStateComment());
                        ownerDO.addRow(resourceStateHistoryRow);

                        // Leased assets also get a ResourceLease row holding the loan period read
                        // from the bean's 'value' fields.
                        if(isLease){
                            Row rlRow=new Row("ResourceLease");
                            rlRow.set("RESOURCEID",resourceRow.get("RESOURCEID"));
                            rlRow.set("STARTTIME", leaseStartLong);
                            rlRow.set("ENDTIME", leaseEndLong);
                            ownerDO.addRow(rlRow);
                        }
                        Row row=new Row("ResourceOwner");
                        row.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                        Row assetOwnerHistoryRow=new Row("ResourceOwnerHistory");
                        assetOwnerHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                        assetOwnerHistoryRow.set("STARTTIME",time);
                        assetOwnerHistoryRow.set("STATEHISTORYID",resourceStateHistoryRow.get("STATEHISTORYID")); 
                        assetOwnerHistoryRow.set("ISLEASED", isLease);
                        assetOwnerHistoryRow.set("TASKUSERID", userID); 
                        assetOwnerHistoryRow.set("COMMENTS", currentBean.getStateComment());  
                        // For a direct assignment, the ResourceOwner and ResourceOwnerHistory rows
                        // are added only when a user or department is given. For example, an asset
                        // assigned to department 7 alone gets DEPTID 7 and a null USERID.
                        if(assignedType.equals("Assign")){
                            if((ownerUserId != null) || (deptId != null)){
                                row.set("USERID", ownerUserId);
                                row.set("DEPTID",deptId);
                                assetOwnerHistoryRow.set("USERID",ownerUserId);
                                assetOwnerHistoryRow.set("DEPTID",deptId);
                                ownerDO.addRow(row);
                                ownerDO.addRow(assetOwnerHistoryRow);
                            }
                        }
                        //Updating the ResourceOwner table if the asset is associated to other asset
                        if(assignedType.equals("Associate")){
                            Row resoAssoRow=new Row("ResourceAssociation");
                            resoAssoRow.set("RESOURCEOWNERID", row.get("RESOURCEOWNERID"));
                            resoAssoRow.set("RESOURCEID",resourceRow.get("RESOURCEID"));
                            resoAssoRow.set("ASSTTORESOURCEID",new Long(asset));
                            ownerDO.addRow(resoAssoRow);

                            //get the associated asset owner details
                            DataObject associatedOwnerDO=DataAccessUtil.getInstance().get("ResourceOwner",new Criteria(Column.getColumn("ResourceOwner","RESOURCEID"),new Long(asset),QueryConstants.EQUAL));
                            if(!associatedOwnerDO.isEmpty()){
                                Row assoOwnerRow=associatedOwnerDO.getFirstRow("ResourceOwner");
                                Long assoOwnerId=(Long)assoOwnerRow.get("USERID");
                                Long assoDeptId=(Long)assoOwnerRow.get("DEPTID");
                                row.set("USERID", assoOwnerId);
                                row.set("DEPTID",assoDeptId);
                                assetOwnerHistoryRow.set("USERID",assoOwnerId);
                                assetOwnerHistoryRow.set("DEPTID",assoDeptId);
                            }
                            //insert into the resourceassociationhistory 
                            Row asOwnerHisRow=new Row("ResourceAssociationHistory");
                            asOwnerHisRow.set("RESOURCEOWNERID",assetOwnerHistoryRow.get("RESOURCEOWNERID"));
                            asOwnerHisRow.set("RESOURCEID",resourceRow.get("RESOURCEID"));
                            asOwnerHisRow.set("ASSTTORESOURCEID",new Long(asset));
                            ownerDO.addRow(asOwnerHisRow);
                            ownerDO.addRow(row);
                            ownerDO.addRow(assetOwnerHistoryRow);
                        }
        }
            return ownerDO;
    }

    /**
     *@param componentTypeID
     *@return returns the resource type of the product type id
     *@exception Exception in case of any exception in the method
     */
    public static String getResourceTypeForComponentTypeId(Long componentTypeID) throws Exception {
        String returnValue=null;
        Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL);
        // Resolved in memory from the product type data object returned by AssetUtil, which must
        // hold both ComponentType and ResourceType rows. The product type's RESOURCETYPEID is read
        // first, then that type's TYPE name. Null is returned when no ResourceType row matches.
        DataObject resourceTypeDO=com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getComponentTypes(); 
        Object resourceTypeID=resourceTypeDO.getValue("ComponentType","RESOURCETYPEID", criteria);
        Criteria resTypeCri=new Criteria(Column.getColumn("ResourceType","RESOURCETYPEID"),resourceTypeID,QueryConstants.EQUAL);
        DataObject resourcetypeDO = resourceTypeDO.getDataObject("ResourceType", resTypeCri);
        if(resourcetypeDO.containsTable("ResourceType")) {
            Row resourceTypeRow=resourcetypeDO.getFirstRow("ResourceType");
            returnValue  =(String)resourceTypeRow.get("TYPE");
        }
        return returnValue ;
    }

    /**
     * <p>
     * Returns the ComponentID, the product ID for a given Resource ID.
     * </p>
     *@param Long resourceID
     *@return Long
     *@exception Exception in case of any exception in the method
     */
    public static Long getComponentID(Long resourceID) throws Exception{ 
 
        // Returns the product id of the resource, or null when no such resource exists.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
        sql.addSelectColumn(Column.getColumn("Resources","COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
        Criteria c=new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceID,QueryConstants.EQUAL);
        sql.setCriteria(c);
        DataObject dob=DataAccessUtil.getInstance().get(sql);

        if(!dob.isEmpty()){
            Row resourceRow=dob.getRow("Resources");
            return (Long)resourceRow.get("COMPONENTID");
        }
        else
            return null;  
    }
    

     /**
      * <p>
      * Returns true if the Resource is a Component, false if it is Asset.
      * </p>
      *@param Long resourceId
      *@return boolean
      *@exception Exception in case of any exception in the method
      */
     public static boolean isComponentByResourceId(Long resourceId) throws Exception{
        // Follows Resources to ComponentDefinition, ComponentType and ResourceType with left
        // joins. A resource whose chain has no ResourceType row is reported as not a component.
        String[] componentId = {"COMPONENTID"};
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
        Join join = new Join("Resources","ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
        sqImpl.addJoin(join);
        String[] componentTypeId = {"COMPONENTTYPEID"};
        Join join_componentType = new Join("ComponentDefinition","ComponentType", componentTypeId, componentTypeId,Join.LEFT_JOIN);
        sqImpl.addJoin(join_componentType);
        String[] resourceTypeId = {"RESOURCETYPEID"};
        Join join_resourceType = new Join("ComponentType","ResourceType", resourceTypeId, resourceTypeId,Join.LEFT_JOIN);
        sqImpl.addJoin(join_resourceType);
        Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        sqImpl.setCriteria(c);
        sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
        DataObject dO =  DataAccessUtil.getInstance().get(sqImpl);
        if(dO.containsTable("ResourceType")){
          Row resourceTypeRow=dO.getFirstRow("ResourceType");
          String resourceType  =(String)resourceTypeRow.get("TYPE"); 
          if(resourceType.equals(COMPONENT_TYPE))
          {
            return true;
          }
        } 
        return false;
    }

    /**
     *@return count
     *@exception Exception in case of any exception in the method
     */
    public static int networkAdapterCount(long resId) throws Exception{
    // Counts the workstation's NetworkInfo rows by walking them. The count is zero when there are
    // none.
    SelectQuery sq = new SelectQueryImpl(Table.getTable("NetworkInfo"));
    sq.addSelectColumn(Column.getColumn("NetworkInfo","NETWORKID"));
    sq.setCriteria(new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resId, QueryConstants.EQUAL));
    DataObject dObj=DataAccessUtil.getInstance().get(sq);
            int adapterCount=0;
        if(dObj.containsTable("NetworkInfo")){
            Iterator it=dObj.getRows("NetworkInfo");

            while(it.hasNext()){
            adapterCount++;
                     it.next();
            
         }
        }
    return adapterCount; 
    } 
    
    /**
     * <p>
     * Get corresponding month name for integer 
     * </p>
     *@param int
     *@return String 
     *@exception Exception in case of any exception in the method 
     */
    public static String getMonth(int num) throws Exception {
        // The month index is zero-based, as in java.util.Calendar: 0 gives 'Jan' and 11 gives
        // 'Dec'. Any other number, such as 12 or -1, gives null.
        HashMap<Integer,String> monthMapping = new HashMap<Integer,String>();
        monthMapping.put(0,"Jan"); 
        monthMapping.put(1,"Feb");
        monthMapping.put(2,"Mar"); 
        monthMapping.put(3,"Apr"); 
        monthMapping.put(4,"May"); 
        monthMapping.put(5,"Jun");
        monthMapping.put(6,"Jul"); 
        monthMapping.put(7,"Aug");
        monthMapping.put(8,"Sep"); 
        monthMapping.put(9,"Oct"); 
        monthMapping.put(10,"Nov");
        monthMapping.put(11,"Dec");
        return monthMapping.get(num); 
    } 

    /** 
     *@param resourceid 
     *@return HashMap
     *@exception Exception in case of any exception in the method
     */
    public static HashMap<Long, String> getResourceStateAsMap(Long resourceid) throws Exception{ 

        // The inner join drops a resource without a matching state. The map therefore holds at
        // most one entry, resourceid to its STATEDESC, and is empty when the resource or its state
        // is missing.
        HashMap<Long, String> resState = new HashMap<Long, String>();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
        sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources","RESOURCESTATEID"));

        sql.addSelectColumn(Column.getColumn("ResourceState","RESOURCESTATEID"));
        sql.addSelectColumn(Column.getColumn("ResourceState","STATEDESC"));
        sql.setCriteria(new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceid,QueryConstants.EQUAL));
        sql.addJoin(new Join("Resources","ResourceState",new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, Join.INNER_JOIN));
        DataObject dob=DataAccessUtil.getInstance().get(sql);
        if(dob!=null && !dob.isEmpty())
        {
            Row resRow=dob.getRow("ResourceState");
            resState.put(resourceid,(String)resRow.get("STATEDESC"));
        }
        return resState;
    }
    
    /** 
     *Deletes the scan audit history of the given workstations
     *@param workstationIds 
     *@exception Exception in case of any exception in the method
     */
    public static void removeAuditHistory(ArrayList<Long> workstationIds) throws Exception {
    
    //fetchScanSourceId

        Long scanSourceId = (Long)DataAccessUtil.getInstance().get("OperationSource",
                                                new Criteria(Column.getColumn("OperationSource", "NAME"),"SCAN",QueryConstants.EQUAL)).getFirstRow("OperationSource").get("SOURCEID");
        // Targets history rows of the given workstations that came from the operation source named
        // SCAN, whose id is looked up first by name.
        SelectQuery sq= new SelectQueryImpl(Table.getTable("AssetHistory"));
        sq.addJoin(new Join("AssetHistory","AssetHistoryGroup",new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("AssetHistory","HISTORYID"));
        sq.addSelectColumn(Column.getColumn("AssetHistoryGroup","HISTORYID"));
        sq.addSelectColumn(Column.getColumn("AssetHistoryGroup","SOURCE"));
        Criteria cri=new Criteria(Column.getColumn("AssetHistory","RESOURCEID"),workstationIds.toArray(),QueryConstants.EQUAL);
        cri=cri.and(new Criteria(Column.getColumn("AssetHistory","SOURCE"),scanSourceId,QueryConstants.EQUAL));
        sq.setCriteria(cri);
        // Each pass reads up to 100 matching history ids and deletes them by id. Deleted rows no
        // longer match, so the next pass reads the next 100, and the loop ends when a read returns
        // no AssetHistory table. For example, 230 rows go in passes of 100, 100 and 30.
        sq.setRange(new Range(1, 100));
        while(true)
        {
                DataObject dObj= DataAccessUtil.getInstance().get(sq);
                List auditList=new ArrayList();
                if(!dObj.containsTable("AssetHistory")) 
                    return;
                Iterator it = dObj.getRows("AssetHistory");
                    while(it.hasNext())
                    { 
                      Row row1=(Row)it.next();        
                        Long auditId=(Long)row1.get("HISTORYID");
                        auditList.add(auditId);
                    }
                Criteria delCri=new Criteria(Column.getColumn("AssetHistory","HISTORYID"),auditList.toArray(),QueryConstants.IN);
                DataAccessUtil.getInstance().delete(delCri);
                
       }
    }

    /**
     *This local method returns the value of the DataObject passed as parameter. <br>
     *If an existing DataObject is passed, then a new CI History Details row is merged.
     *@param Long ciId
     *@param Long operationTime Date when the operation is performed
     *@param JSONObject dataObject Object whose before and after image has to be stored
     *@param String tableName Name of the table, the change in which has to be added to CI History
     *@param DataObject existingHistoryDO DataObject which points to an existing CI History 
     *@param String operationName 
     *@return DataObject 
     *@exception Exception in case of any exception in the method
     */
    public static DataObject populateCiHistory(Long ciId,Long operationTime, JSONObject dataObject, String tableName, DataObject existingHistoryDO, String operationName) throws Exception {
        //getting ResourcesUtil Instance
        DataObject   dObj=ResourcesUtil.getInstance().constructDataObject();
        
              //Getting operation ID
           DataObject operationDO=ResourcesUtil.getInstance().get("AuditOperation", new Criteria(Column.getColumn("AuditOperation","OPERATIONSTRING"),operationName,QueryConstants.EQUAL)); 
          // The operation name must exist in AuditOperation. Its OPERATION id is stored on the
          // detail row, and a missing one is logged and aborts with an exception.
          Long operationId=null;
              if(operationDO.containsTable("AuditOperation")){
            operationId=(Long)operationDO.getFirstRow("AuditOperation").get("OPERATION");
          }
          if(operationId==null){
            LOGGER.log(Level.SEVERE,"Data inconsistency detected in the database in the table AuditOperation. There is no row corresponding to the operation string: Delete");
            throw new Exception("Data inconsistency detected in the database.");
          }
        // Without a logged-in user, the header records user id 0 and name '-'. The edit mode is a
        // fixed resource key.
        String editMode="sdp.admin.api.key.head";
        Long userId= ServiceDeskUtil.getInstance().getUserId();
        String userName="-";
        if(userId==null){
             userId=0L;
        }
        else{
            userName= ServiceDeskUtil.getInstance().getUserName(userId);
        }
        Row row=null;
        // A header row is created only when no existing history with a CIHISTORY row is passed in.
        // Otherwise the detail joins the existing header's HISTORYID, so several items recorded in
        // one operation can share one header across calls.
        if(existingHistoryDO==null || !existingHistoryDO.containsTable("CIHISTORY")){
            row=new Row("CIHISTORY");
            row.set("CIID",ciId);
            row.set("OPERATIONTIME", operationTime);
            row.set("EDITMODE",editMode);
            row.set("USERID",userId);
            row.set("USERNAME",userName);
        }
        
        Row historyRow=new Row("CIHISTORYDETAILS");
        if(existingHistoryDO!=null && existingHistoryDO.containsTable("CIHISTORY")){
            historyRow.set("HISTORYID",existingHistoryDO.getFirstRow("CIHISTORY").get("HISTORYID"));
        }
        else{
            historyRow.set("HISTORYID",row.get("HISTORYID"));
        }
        String attribute="";
        String additionalInfo="";
        String primaryKey="";
        // Each supported table sets a label, a primary key for the detail and a readable summary.
        // Unknown table names leave all three empty. Extraction errors are printed and keep
        // whatever was read before the failure.
        if("NetworkInfo".equals(tableName)){
            attribute="Network";
            String macAddr = "";
            String ipAddr = "";
            String nic = "" ;
            String gateway = "";
            String dhcpServer = "";
            if(dataObject!=null){
                try {
                    macAddr = (String) dataObject.get("mac_address");
                    ipAddr = (String) dataObject.get("ip_address");
                    nic = (String) dataObject.get("name");
                    gateway = (String) dataObject.get("gateway");
                    dhcpServer = (String) dataObject.get("dhcp_server");
                    // The MAC address identifies the adapter in the history.
                    primaryKey = macAddr;
                    additionalInfo = "IP Address - "+ipAddr+",Mac Address - "+macAddr+",NIC - "+nic+",Default Gateway - "+gateway+", DHCP Server - "+dhcpServer;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if("ProcessorInfo".equals(tableName)){
            attribute="Processor";
            String processorName="";
            String manufacturer="";
            String cpu_Speed ="";
            String coreCount = "";
            Double cpuSpeed=null;
            if(dataObject!=null){
                try {
                    processorName = (String) dataObject.get("name");
                    manufacturer = (String) dataObject.get("manufacturer");
                    // Speed is divided by 1000 and shown with a GHz label. For example, 2400
                    // becomes '2.4 GHz'.
                    cpuSpeed = (Double) dataObject.getDouble("speed");
                    if(cpuSpeed != null){
                        Double cpuSpeedInGHz=cpuSpeed/1000;
                        cpu_Speed = cpuSpeedInGHz.toString();
                    }
                    // A null core count is shown as '-'.
                    if(!(dataObject.isNull("number_of_cores"))){
                        coreCount = (String) dataObject.get("number_of_cores");
                    } else {
                        coreCount = "-";
                    }
                    primaryKey = processorName;
                    additionalInfo = "Processor Name - "+processorName+",Manufacturer - "+manufacturer+",CPU Speed - "+cpu_Speed+" GHz"+" ,Number of Cores - "+coreCount;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if("MotherBoardInfo".equals(tableName)){
            attribute="Motherboard";
            String serialNumber="";
            String manufacturer="";
            String product="";
            String model="";
            String version="";
            String partNo="";
            String primaryBusType="";
            String secondaryBusType="";
            String deviceStatus="";
            String description="";
            if(dataObject!=null){
                try {
                    // Each motherboard field falls back to an empty string when null, and the
                    // product name serves as the primary key.
                    serialNumber = !(dataObject.isNull("serial_number")) ? (String) dataObject.get("serial_number"): "";
                    manufacturer = !(dataObject.isNull("manufacturer")) ? (String) dataObject.get("manufacturer"): "";
                    product = !(dataObject.isNull("product")) ? (String) dataObject.get("product"): "";
                    model = !(dataObject.isNull("model")) ? (String) dataObject.get("model"): "";
                    version = !(dataObject.isNull("version")) ? (String) dataObject.get("version"): "";
                    partNo = !(dataObject.isNull("part_number")) ? (String) dataObject.get("part_number"): "";
                    primaryBusType = !(dataObject.isNull("primary_bus_type")) ? (String) dataObject.get("primary_bus_type"): "";
                    secondaryBusType = !(dataObject.isNull("secondary_bus_type")) ? (String) dataObject.get("secondary_bus_type"): "";
                    deviceStatus = !(dataObject.isNull("device_status")) ? (String) dataObject.get("device_status"): "";
                    description = !(dataObject.isNull("description")) ? (String) dataObject.get("description"): "";
                    primaryKey = product;
                    additionalInfo = "Product - "+product+",Serial No - "+serialNumber+",Manufacturer - "+manufacturer+",Model - "+model+",Version - "+version+",Part Number - "+partNo+",PrimaryBusType - "+primaryBusType+",SecondaryBusType - "+secondaryBusType+",Device Status - "+deviceStatus+",Description - "+description;
                } catch (Exception e) {
                    e.printStackTrace();
                    LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
                }
            }
        }
        else if("HardDiskInfo".equals(tableName)){
            attribute="HardDisk";
            String model="";
            String serialNo="";
            Long capacity=null;
            if(dataObject!=null){
                try {
                    model = (String) dataObject.get("model");
                    serialNo = (String) dataObject.get("serial_number");
                    capacity = (Long) dataObject.getLong("capacity");
                    // Capacity is divided by 1024^3 to give GB. For example, 500107862016 gives
                    // about 465.76 GB.
                    Float capacityInGB=capacity/(float)(1024*1024*1024);
                    primaryKey = model;
                    additionalInfo = "Model -"+model+" ,Serial Number -"+serialNo+" ,Capacity -"+capacityInGB.toString()+" GB";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if("MonitorInfo".equals(tableName)){
            attribute="Monitor";
            String monitorType="";
            String serialNo="";
            String manufacturer="";
            if(dataObject!=null){
                try {
                    monitorType = (String) dataObject.get("monitor_type");
                    serialNo = (String) dataObject.get("serial_number");
                    manufacturer = (String) dataObject.get("manufacturer");
                    primaryKey = monitorType;
                    additionalInfo = "Monitor Type -"+monitorType+" ,Serial Number -"+serialNo+" ,Manufacturer -"+manufacturer;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if("MouseInfo".equals(tableName)){
            attribute="Mouse";
            String mouseType="";
            String serialNo="";
            String manufacturer="";
            if(dataObject!=null){
                try {
                    mouseType = (String) dataObject.get("mouse_type");
                    serialNo = (String) dataObject.get("mouse_serial_number");
                    manufacturer = (String) dataObject.get("mouse_manufacturer");
                    primaryKey = mouseType;
                    additionalInfo = "Mouse Type -"+mouseType+" ,Serial Number -"+serialNo+" ,Manufacturer -"+manufacturer;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if("SoftwareInfo".equals(tableName)){
            attribute="Software";
            if(dataObject!=null){
                try {
                    // Software details carry only the nested software name. No primary key is set.
                    JSONObject swObject=(JSONObject)dataObject.get("software");
                    String swName = (String) swObject.get("name");
                    additionalInfo = swName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if("PortInfo".equals(tableName))  { 
            attribute="Port";
            if(dataObject!=null) {
                try { 
                    // Ports are described by name alone, with no primary key.
                    additionalInfo = (String)dataObject.get("name");
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        //Insert the values into the Row
        historyRow.set("ATTRIBUTE",attribute);
        // Old and new values are fixed as '-', so the change is described only through ATTRIBUTE,
        // PRIMARYKEY and ADDITIONALINFO.
        historyRow.set("CONVERSIONTYPE","-");
        historyRow.set("NEWVALUE", "-");
        historyRow.set("OLDVALUE", "-");
        historyRow.set("PRIMARYKEY",primaryKey);
        historyRow.set("OPERATION",operationId);
        historyRow.set("ADDITIONALINFO", additionalInfo);
        // Only a newly created header is added here. An existing header arrives through the merge
        // below.
        if(row!=null){
            dObj.addRow(row);
        }

        dObj.addRow(historyRow);
        //Merge new DO with the existing DO
        if(existingHistoryDO!=null){
            // Merging carries the existing header and earlier details into the returned object, so
            // one save writes them all.
            dObj.merge(existingHistoryDO);
        }
        return dObj;
    }

    /** 
     *Delete all recent items associated with removed assets 
     *@param resourceIds 
     *@exception Exception in case of any exception in the method 
     */
    public static void removeRecentItems(ArrayList<Long> resourceIds) throws Exception {

        // Finds the RecentItems rows linked to the assets through AssetRI. Only those RecentItems
        // rows are deleted, and all of them go in one update call.
        SelectQuery sq= new SelectQueryImpl(Table.getTable("AssetRI"));
        sq.addSelectColumn(Column.getColumn("AssetRI","ASSETID"));
        sq.addSelectColumn(Column.getColumn("RecentItems","ITEMID"));
        Join join = new Join("AssetRI","RecentItems",new String[]{"ITEMID"}, new String[]{"ITEMID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        sq.setCriteria(new Criteria(Column.getColumn("AssetRI", "ASSETID"),resourceIds.toArray(),QueryConstants.IN));
        DataObject dObj= DataAccessUtil.getInstance().get(sq);
        if (dObj != null && dObj.containsTable("RecentItems")) {
            Iterator it = dObj.getRows("RecentItems");
            while (it.hasNext()) {
                Row row=(Row)it.next();
                dObj.deleteRow(row);
            }
            DataAccessUtil.getInstance().update(dObj);
        }
    }

    /**
     *@param defaultDropdownData
     *@param dropdownLength
     *@param pagesToSkip
     *@param searchText
     *@param isAssetsAlone
     *@param params
     *@return JSONArray
     *@exception Exception in case of any exception in the method
     */
    public static JSONArray getProductTypesToSelect(JSONObject defaultDropdownData, int dropdownLength, int pagesToSkip, String searchText, Boolean isAssetsAlone, JSONObject params)throws Exception{
        // params must be non-null, and a missing isITCategory key reads as false.
        Boolean isITCategory=params.optBoolean("isITCategory");
        JSONObject list_info=new JSONObject();
        JSONObject search_criteria=new JSONObject();
        JSONArray children_criteria=new JSONArray();
        JSONObject childrenJSON=null;
        /*is_visible*/
        search_criteria.put("field","is_visible");
        search_criteria.put("value","true");
        search_criteria.put("condition","is");
        // isAssetsAlone must be non-null, since it is unboxed here.
        if(isAssetsAlone){
            childrenJSON=new JSONObject();
            childrenJSON.put("field","type.name");
            childrenJSON.put("value",ASSET_TYPE);
            childrenJSON.put("condition","is");
            childrenJSON.put("logical_operator","AND");
            children_criteria.put(childrenJSON);
        }
        if(searchText!=null && !"".equals(searchText.trim())){
            childrenJSON=new JSONObject();
            childrenJSON.put("field","name");
            childrenJSON.put("value",searchText);
            childrenJSON.put("condition","like");
            childrenJSON.put("logical_operator","AND");
            children_criteria.put(childrenJSON);
        }
        if(isITCategory){
            /* category.name is "IT" */
            childrenJSON=new JSONObject();
            childrenJSON.put("field","category.name");
            childrenJSON.put("value",IT_CATEGORY);
            childrenJSON.put("condition","is");
            childrenJSON.put("logical_operator","AND");
            children_criteria.put(childrenJSON);
        }

        // Each excluded name is converted with getEditedProductType and then excluded by exact
        // name, one child per entry.
        if(!(params.isNull("Exclude_List"))){
            JSONArray exclude_List=params.getJSONArray("Exclude_List");
            for(int index=0;index<exclude_List.length();index++){
                String editedProductTypeName=com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getEditedProductType(exclude_List.getString(index));
                childrenJSON=new JSONObject();
                childrenJSON.put("field","name");
                childrenJSON.put("value",editedProductTypeName);
                childrenJSON.put("condition","is not");
                childrenJSON.put("logical_operator","AND");
                children_criteria.put(childrenJSON);
            }
        }

        if(children_criteria.length()>0){
            search_criteria.put("children",children_criteria);
        }
        list_info.put("search_criteria",search_criteria);
        list_info.put("row_count",dropdownLength);
        list_info.put("sort_field","name");
        // Paging is one-based. With 20 rows per page and 2 pages skipped, start_index is 41; on
        // the first page no start_index is sent.
        if(pagesToSkip>0){
            list_info.put("start_index",(dropdownLength*pagesToSkip)+1);
        }
        // Only id and name are requested, enough for a dropdown entry.
        JSONArray fieldsReq= new JSONArray().put("id").put("name");
        list_info.put("fields_required",fieldsReq);
        /* Get product type JSONArray For product type entity */
        JSONArray result =SDPAPIUtil.getJSONArrayForEntity("product_type", list_info, null, true, true);
        /**  Process the result array by iterating twice, first add default dropdown data and remaining result data */
        JSONArray product_types=new JSONArray();
        // The caller's default entry goes first, and only on the first page, so it is not repeated
        // while paging. Without a default entry the API result is returned as is.
        if(defaultDropdownData!=null){
            if(pagesToSkip==0){
                product_types.put(defaultDropdownData);
            }
            for(int i=0;i<result.length();i++){
                product_types.put(result.optJSONObject(i));
            }
        }else {
            product_types=result;
        }
        return product_types;
    }

    /**
     *@param defaultDropdownData
     *@param componentTypeId
     *@param dropdownLength
     *@param pagesToSkip
     *@param searchText
     *@param isAssetsAlone
     *@return JSONArray
     *@exception Exception in case of any exception in the method
     */
    public static JSONArray getProductsToSelect(JSONObject defaultDropdownData, Long componentTypeId, int dropdownLength, int pagesToSkip, String searchText, Boolean isAssetsAlone)throws Exception{
        JSONObject search_criteria=null;
        // A null or zero product type means no type filter. Otherwise products are matched through
        // all_product_type.id.
        if(componentTypeId!=null && componentTypeId!=0 && componentTypeId!=0L){
            /* all_product_type is the new joined table to get all sub module products */  
            search_criteria =new JSONObject().put("field", "all_product_type.id").put("condition", "=").put("value", componentTypeId);
        }
        // Filters chain: the first filter present becomes the root criterion, and later ones are
        // appended to its children with AND. For example, type 4 plus search 'Dell' gives a root
        // of all_product_type.id = 4 with a child of name like 'Dell'.
        if(isAssetsAlone){
            JSONObject isAssetCri=new JSONObject().put("field","all_product_type.asset_type.name").put("condition","=").put("value",ASSET_TYPE);
            if(search_criteria==null){
                search_criteria=isAssetCri;
            }
            else{
                isAssetCri.put("logical_operator","AND");
                search_criteria.put("children",(new JSONArray()).put(isAssetCri));
            }
        }
        if(searchText!=null && !"".equals(searchText.trim())){
            JSONObject isAssetCri=new JSONObject().put("field","name").put("condition","like").put("value",searchText);
            if(search_criteria==null){
                search_criteria=isAssetCri;
            }
            else{
                isAssetCri.put("logical_operator","AND");
                JSONArray children=new JSONArray();
                if(search_criteria.has("children")){
                    children=search_criteria.optJSONArray("children");
                }
                search_criteria.put("children",children.put(isAssetCri));
            }
        }
        JSONArray fieldsReq= new JSONArray().put("id").put("name");
        JSONObject list_info=new JSONObject().put("row_count", dropdownLength);
        // Same one-based paging as getProductTypesToSelect. When no filter applies,
        // search_criteria is null and org.json leaves the key out of list_info.
        if(pagesToSkip>0){
            list_info.put("start_index", (dropdownLength*pagesToSkip)+1);
        }
        list_info.put("search_criteria",search_criteria);
        list_info.put("fields_required",fieldsReq);
        /* Get product JSONArray For product entity */
        JSONArray result =SDPAPIUtil.getJSONArrayForEntity("product", list_info, null, true, true);
        /**  Process the result array by iterating twice, first add default dropdown data and remaining result data */
        JSONArray products=new JSONArray();
        if(defaultDropdownData!=null){
            if(pagesToSkip==0){
                products.put(defaultDropdownData);
            }
            for(int i=0;i<result.length();i++){
                products.put(result.optJSONObject(i));
            }
        } else {
            products=result;
        }
        return products;
    }
    
    /**
     *@param resourceId 
     *@return String
     *@exception Exception in case of any exception in the method
     */
    private String getOsName(Long resourceId) throws Exception{
        // Returns the OS name from the workstation's OsInfo row, or null when there is none.
        DataObject dob = DataAccessUtil.getInstance().get("OsInfo",new Criteria(Column.getColumn("OsInfo","WORKSTATIONID"),resourceId,QueryConstants.EQUAL));
        if(dob!=null && dob.containsTable("OsInfo")){
            return dob.getFirstRow("OsInfo").getString("OSNAME");
        }
        return null;
    }

   /**
     *@return boolean
     *@exception Exception in case of any exception in the method
     */
    public boolean checkGlobalRemoteRole() throws Exception {

        // GlobalConfig is taken from the cache. When missing or empty, the whole table is read and
        // cached again.
        DataObject glbDO = (DataObject) CacheUtil.getFromCache("GLOBALCONFIG");
        if (glbDO==null || glbDO.isEmpty()) {
            glbDO= DataAccessUtil.getInstance().get("GlobalConfig",(Criteria) null);
            ArrayList tableLst = new ArrayList();
            tableLst.add("GlobalConfig");
            CacheUtil.addToCache("GLOBALCONFIG", glbDO, tableLst);
            }

        // Remote control is allowed unless the 'Allow Remote Control Access' role parameter holds
        // something other than 'true' (case-insensitive). A null value means allowed. The row
        // itself must exist.
        Criteria crit11 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "Role", QueryConstants.EQUAL);
        Criteria crit22 = crit11.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "Allow Remote Control Access", QueryConstants.EQUAL));
        Row rowRol =glbDO.getRow("GlobalConfig",crit22);
        String rda= (String) rowRol.get("PARAMVALUE");
        boolean rdaCtrl=true;
        if (rda!=null){
            rdaCtrl=Boolean.parseBoolean(rda);
            }
        return rdaCtrl;
        }

    /**
     * Retrieves the resource state description given the resource state id
     * @param stateId
     * @return String : Corresponding description of the resource state id given, null if not found
     * @throws Exception
     */
    public static String getAssetStateDesc ( Long stateId) throws Exception{
      String stateDesc = null;
      // Filters the cached list of all states in memory. An unknown id returns null.
      DataObject dataObject = ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
      Criteria criDefaultTypes = new Criteria(new Column("ResourceState", "RESOURCESTATEID"), stateId, QueryConstants.EQUAL);
      Iterator iterator = dataObject.getRows("ResourceState", criDefaultTypes);
      if(iterator.hasNext()) {
        Row row = (Row)iterator.next();
        stateDesc = (String) row.get("STATEDESC");
      }
      return stateDesc;
    }
    
    /**
     * The API method returns the number of assets in the inventory
     * @param inputJSON
     * @return APIResult : Number of assets in the inventory
     * @throws Exception
     */
    public APIResult fetchReplenishmentInventoryCount(JSONObject inputJSON) throws Exception {
      EntityMessages em = new EntityMessages();
      EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("inventory_count", false);
      // Failures, including the permission and validation errors thrown below, are caught and
      // reported as failure messages. The method therefore returns a result for them instead of
      // throwing.
      try {
        //Get the site info
        JSONObject siteObj= inputJSON.optJSONObject("site");
        Long siteId=null;
        if(siteObj!=null){
          siteId=siteObj.optLong("id");
        }
        // Site id -1 asks for assets that belong to no site and is turned into null before the
        // permission check and the count.
        if(siteId!=null && siteId==-1L) {//To get for sites not associated with any site
          siteId=null;
        }
        Long userId= ServiceDeskUtil.getInstance().getUserId();
        // A site the user may not see is refused with error 4001 on site.id, and the log records
        // the user and the site.
        Boolean isUserAllowedToViewSite=isUserAllowedForSite(userId, siteId);
        if(!isUserAllowedToViewSite){
          LOGGER.log(Level.SEVERE, "userID: {0} can't view site with siteId: {1}", new Object[]{userId.toString(),(siteId!=null)?siteId.toString():"null"});
          throw new SDPAPIException(4001, "site.id");
        }
        
        //Get the asset module or the product
        JSONObject productTypeObj= inputJSON.optJSONObject("asset_module");
        JSONObject productObj= inputJSON.optJSONObject("product");
        Long productTypeId=null;
        Long productId=null;
        if(productTypeObj!=null){
          productTypeId=productTypeObj.optLong("id");
        }
        if(productObj!=null){
          productId=productObj.optLong("id");
        }
        // optLong turns a present asset_module without a usable id into 0. Only a missing
        // asset_module object reaches the 4012 error.
        if(productTypeId==null){ //we need to check if the product type is available or not;
          throw new SDPAPIException(4012, "asset_module.id");
        }
        //Fetch inventory count
        Long count=AssetApiUtil.fetchCurrentInventoryCount(siteId,productTypeId,productId);
        er.setData(new JSONObject().put("assets_count", count));
        em.addLocalizedSuccessMessage("sdp.inventory.wsDetails.auditHistory.success");
        er.addMessages(em);
      } 
      catch (Exception e) {
        em.addFailure(e);
        er.addMessages(em); 
      }
      APIResult  result  =new APIResult(er);
      return result;
    }

  /**
   * The API method returns Links for the asset_state_for_replenishment
   * @param linksObj
   * @param req
   * @exception Exception in case of any exception in the method
   */
  public void getLinksForReplenishments(APIResult linksObj, APIRequest req) throws Exception {
    // The current links are the result's data as a JSONObject array. For SDAdmin users, a new
    // array one longer is built with the replenishment states link last, so 3 links become 4.
    // Other users keep the links unchanged.
    JSONObject[] linksArr = (JSONObject[]) linksObj.er.getData();
    boolean isSDAdmin=ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", req.userId);
        if(isSDAdmin) {
          JSONObject repStateObj=new JSONObject();
          repStateObj.put("method","get");
          repStateObj.put("name","asset_state_for_replenishment");
          repStateObj.put("href","/asset_replenishment_states");
          JSONObject[] linksArray = new JSONObject[linksArr.length+1];
          for(int ind = 0; ind < linksArr.length; ind++) {
            linksArray[ind] = linksArr[ind];
          }
          linksArray[linksArr.length]=repStateObj;
          linksObj.er.setData(linksArray);
        }
    }
    /**
     * The method returns the product type name.
     * @param productTypeId
     * @return String
     * @exception Exception in case of any exception in the method
     */
    public static String getProductType(Long productTypeId) throws Exception {
        // Reads COMPONENTTYPENAME from the first matching ComponentType row.
        return (String) DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeId, QueryConstants.EQUAL)).getFirstRow("ComponentType").get("COMPONENTTYPENAME");
    }
    /**
     * API returns the count of products and assets of the given entity
     * @param apiRequest
     * @return APIResult
     * @exception Exception in case of any exception in the method
     */
    public APIResult getAssociatedProductsAssetCount(APIRequest apiRequest) throws Exception {
        new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_dependencies_count", false);
        Long ciTypeId=null;
        JSONObject popupJSON=null;
        int assetCount=popupJSON.getInt("ci");
        Map<String, String> productList = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getProductsMap(apiRequest.entityId);
        JSONObject jsonObj =new JSONObject();
        jsonObj.put("products", productList.size());
        jsonObj.put("assets", assetCount);
        er.setData(jsonObj);
        return new APIResult(er);
    }
    
    /**
     *@param jArray
     *@return ArrayList
     */
    public static ArrayList convertJSONArrayToList(JSONArray jArray) 
    {
    ArrayList toReturn = null;
        // An empty array returns null, not an empty list. Elements are added as raw JSON values,
        // so nested objects stay JSONObject. jArray must be non-null.
        if (jArray.length()>0) 
        {
        toReturn = new ArrayList();
            for(int i=0;i<jArray.length();i++) 
            {
                toReturn.add(jArray.get(i));
            }
        }
    return toReturn; 
    }
    
    /**
     * Either this method will update costs of asset if it has any cost detail or
     * it will add all costs of the asset.
     * @param dobj
     * @param assetId
     * @throws Exception
     */
    public void updateAssetCosts(DataObject dobj, Long assetId, Boolean updateAllCosts) throws Exception {
        // A null assetId does nothing. Assets with already computed costs get their ResourceToCost
        // row updated, and others get a new row. Either way the rows are merged into dobj, and
        // nothing is saved here.
        if(assetId !=null ){
            if(AssetCostUtil.getInstance().isCostCalculated(assetId)){
                updateCostsOfAsset(dobj, assetId, updateAllCosts);
            } else {
                addCostsOfAsset(dobj, assetId);
            }
        }
    }

    /**
     * This method will check and update all costs of the asset if updateAllCosts is true 
     * it will update only currentCost in case of false and will do nothing if asset doesn't have 
     * any cost details
     * @param dobj
     * @param assetId
     * @param updateAllCosts
     * @throws Exception
     */
    private void updateCostsOfAsset(DataObject dobj, Long assetId, Boolean updateAllCosts) throws Exception {

        if(assetId != null){
            // A ResourceToCost row is expected to exist for the asset, as reported by
            // isCostCalculated.
            SelectQuery sQuery = new SelectQueryImpl(new Table("ResourceToCost"));
            sQuery.addSelectColumn(Column.getColumn("ResourceToCost", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), assetId, QueryConstants.EQUAL);
            sQuery.setCriteria(criteria);
            DataObject costObj= DataAccessUtil.getInstance().get(sQuery);        
            Row costRow=costObj.getFirstRow("ResourceToCost");

            // A full update recomputes everything through getAssetCosts. Null or invalid figures
            // become 0, and a missing total falls back to the purchase cost. For example, a
            // purchase of 800 with no total gives TOTALCOST 800.
            if(updateAllCosts){
                HashMap<String, Double> costs = getAssetCosts(assetId);
                Double purchaseCost = CommonUtil.isValidDouble(costs.get("PurchaseCost"))?costs.get("PurchaseCost"):(Double) 0D;
                Double operationalCost = CommonUtil.isValidDouble(costs.get("OperationalCost"))?costs.get("OperationalCost"):(Double) 0D;
                Double currentCost = CommonUtil.isValidDouble(costs.get("CurrentCost"))?costs.get("CurrentCost"):(Double) 0D;
                Double totalCost = CommonUtil.isValidDouble(costs.get("TotalCost"))?costs.get("TotalCost"):purchaseCost;

                costRow.set("PURCHASECOST",purchaseCost);
                costRow.set("OPERATIONALCOST",operationalCost);
                costRow.set("CURRENTCOST",currentCost);
                costRow.set("TOTALCOST",totalCost);

            } else {              
                //Calculating costs and adding the costs into the ResourceToCost Row 
                Double currentCost = AssetCostUtil.getInstance().getCurrentCost(assetId);
                currentCost = CommonUtil.isValidDouble(currentCost)?currentCost:(Double) 0D;
                costRow.set("CURRENTCOST",currentCost);
            }
            costObj.updateRow(costRow);
            dobj.merge(costObj);
            // For a component, a full update moves on to its parent and updates the parent's costs
            // through updateAssetCosts, so the component's change is reflected in the parent's
            // figures.
            Boolean isAsset=com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isAsset(assetId);
            //update the parent asset's costs as well for components
            if(!isAsset && updateAllCosts){
                Long parentId=com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getParentResourceID(assetId);
                if(parentId != null ){
                    updateAssetCosts(dobj, parentId,true);
                }
            }

        }
    }

    /**
     * To Add all costs of a Asset
     * @param dobj
     * @param assetId
     * @throws Exception
     */
    private void addCostsOfAsset(DataObject dobj, Long assetId) throws Exception {
        // Creates a ResourceToCost row from getAssetCosts and stores the figures as computed,
        // nulls included. The full update path replaces such nulls with 0.
        HashMap<String, Double> costs = getAssetCosts(assetId);
        Double purchaseCost = costs.get("PurchaseCost");
        Double operationalCost = costs.get("OperationalCost");
        Double currentCost = costs.get("CurrentCost");
        Double totalCost = costs.get("TotalCost");

        DataObject costObj= ResourcesUtil.getInstance().constructDataObject();	
        Row costRow=new Row("ResourceToCost");
        costRow.set("RESOURCEID",assetId);
        costRow.set("PURCHASECOST",purchaseCost);
        costRow.set("OPERATIONALCOST",operationalCost);
        costRow.set("CURRENTCOST",currentCost);
        costRow.set("TOTALCOST",totalCost);
        costObj.addRow(costRow);
        dobj.merge(costObj);
    }


    /**
     *@param jsonArray
     *@param key
     *@return long
     */
    public long getTotal(JSONArray jsonArray, String key){
        // Sums the key across the objects, skipping explicit JSON nulls. Values are converted
        // through their string form, so numbers and numeric strings both work: 3, null and '4'
        // give 7.
        long total =0L;
        for(int i=0; i<jsonArray.length();i++){
            
            if(((JSONObject)jsonArray.get(i)).opt(key) != JSONObject.NULL) {
                total += Long.valueOf(((JSONObject)jsonArray.get(i)).opt(key).toString());
            }
        }
        return  total;
    }
    /**
     * @param processorList - List should have non null objects
     * @return
     */
    public ArrayList<String> getUniqueProcessorList(ArrayList<String> processorList) {
    
        // Without duplicates, the distinct names are returned in hash-set order. With duplicates,
        // each name is counted and repeated names get their count appended, e.g. ['i5','i5','i7']
        // gives 'i5 (2)' and 'i7'. The output follows hash-set order, not input order.
        Set<String> uniqueProcessorSet = new HashSet<String>(processorList);
        int defaultCount = 1;
        ArrayList<String> uniqueProcessorList = new ArrayList<String>();
        if(processorList.size() != uniqueProcessorSet.size()) {
        
          HashMap<String,Integer> duplicateProcessors = new HashMap<String,Integer>();
          uniqueProcessorSet = new HashSet<String>();
          for(String processorName:processorList) {
  
         if(uniqueProcessorSet.add(processorName)) {
              duplicateProcessors.put(processorName,defaultCount);
          } else {
              int count=duplicateProcessors.get(processorName);
              duplicateProcessors.put(processorName,count+1);
          }
      }
      for(String processorName:uniqueProcessorSet) {
  
         int count=duplicateProcessors.get(processorName);
         if(count!=1) {
  
            uniqueProcessorList.add((processorName+" ("+count+")").toString());
         } else {
  
           uniqueProcessorList.add(processorName);
         }
      }
    } else {
  
      uniqueProcessorList = new ArrayList<String>(uniqueProcessorSet);
    }
    return uniqueProcessorList;
    }
    
    /**
     * Returns the error message for the asset; currently always null.
     *@param assetId
     *@param isErrorString boolean value true or false
     *@return String the error message for the asset
     *@exception Exception in case of any exception in the method
     */

    public String getErrorMessage(Long assetId, Boolean isErrorString) throws Exception {
            return null;
    }
    
    /**
     * <p>This method return the discoveryType name for given type id</p>
     *@param id
     *@return String
     *@exception Exception in case of any exception in the method
    */
    public String getDiscoveryTypeName(Long id) throws Exception{
    // Returns the discovery type name from the first matching row.
    DataObject discoveryObject=DataAccessUtil.getInstance().get("DiscoveryTypeConstants",new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPEID"),id,QueryConstants.EQUAL));
    Row typeRow=discoveryObject.getFirstRow("DiscoveryTypeConstants");
    String name=typeRow.getString("TYPENAME");
    return name;
    }

    /**
     * <p>   Returns the Resource category ,eg: IT hardware, IT software   for a given Component Type ID</p>
     *@param componentTypeID
     *@return java.lang.String
     *@exception Exception in case of any exception in the method 
     */
    public static String getResourceCategoryForComponentType(Long componentTypeID) throws Exception {
        // The inner join keeps only product types that have a category. Null is returned when the
        // type is unknown or has no category.
        String returnValue = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
        String[] resourceCategoryId = {"RESOURCECATEGORYID"};
        Join join_ResourceType = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, Join.INNER_JOIN);
        sqImpl.addJoin(join_ResourceType);
        Criteria criteria =new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL);
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
        DataObject resourceCategoryDO= DataAccessUtil.getInstance().get(sqImpl);
        if (resourceCategoryDO.containsTable("ResourceCategory")) {
            Row categoryRow = resourceCategoryDO.getFirstRow("ResourceCategory");
            returnValue  =(String) categoryRow.get("CATEGORY");
        }
        return returnValue;
    }

    /**
     * Delete the SoftwareInfo and its corresponding count
     * @param resourceIds
     * @throws Exception
     */
    public void deleteInstalledSoftwares(ArrayList<Long> resourceIds) throws Exception {
        try{
            // Exceptions are printed here and not passed on to the caller.
            LOGGER.log(Level.INFO,"Delete software List, WorkStation id is -----> {0}", new Object[]{resourceIds});
            SelectQuery query= new SelectQueryImpl(Table.getTable("SoftwareInfo"));
            query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
            query.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
            query.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), resourceIds.toArray(), QueryConstants.EQUAL));
            DataObject dObject =  DataAccessUtil.getInstance().get(query);

            if(dObject.containsTable("SoftwareInfo")){
                ArrayList swInfoIds = new ArrayList();
                Row rowObj=null;
                Iterator it =dObject.getRows("SoftwareInfo");
                while(it.hasNext()){
                    rowObj=(Row)it.next();
                    swInfoIds.add((Long)rowObj.get("SOFTWAREINFOID"));
                }

                if(swInfoIds.size()>0){
                    //delete the installed counts in batches of 100
                    ArrayList tempSWInfoIds=new ArrayList();
                    // Installed counts are deleted in groups of 100 with a final partial group.
                    // For example, 250 SoftwareInfo ids go as 100, 100 and 50.
                    for(int i=0; i <swInfoIds.size(); i++){
                        tempSWInfoIds.add((Long)swInfoIds.get(i));
                        if(tempSWInfoIds.size()==100){
                            com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().deleteInstalledCount(tempSWInfoIds);
                            tempSWInfoIds.clear();
                        }
                    }
                    if(tempSWInfoIds.size()>0){
                        com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().deleteInstalledCount(tempSWInfoIds);
                    }
                }
            }
        }

        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    //to check if software info table contains row with respect to given ws id
    public boolean isSoftwarePresent(Long wsId)throws Exception{
         // True when AssetUtil returns any software data for the workstation.
         DataObject dob=com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getSoftwareForWS(wsId);
         if(dob.isEmpty()){
              return false;
         }
         else{
              return true;
         }
    }
    
    /**
     *@param fieldName
     *@param tableName
     *@param columnName
     *@return JSONObject
     *@exception Exception in case of any exception in the method
     */
    public JSONObject getUDFConstraints(String fieldName,String tableName,String columnName) throws Exception{
      JSONObject constraintObj = new JSONObject();
      // Single-line and numeric fields read their ColumnAliases row. A FIXED_LENGTH other than -1
      // becomes number_only with that length; otherwise single-line fields get max_length 3500. A
      // single-line field marked numeric-only then gets number_only true, replacing any length.
      // Multi-line fields get max_length 3500, and other names give an empty object.
      if(fieldName.startsWith("udf_sline_") || fieldName.startsWith("udf_long_")){
            DataObject udfDO= ServiceDeskUtil.getInstance().getUDFDO(tableName);
            if(udfDO.containsTable("ColumnAliases")){
                  Criteria udfCriteria=new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
                  Row udfRow=udfDO.getRow("ColumnAliases",udfCriteria);
                  if(udfRow != null){						
                        int fixed_length = (Integer)udfRow.get("FIXED_LENGTH");
                        Boolean onlyNumeric = (Boolean)udfRow.get("ONLY_NUMERIC");
                        if(fixed_length!=-1){
                            constraintObj.put("number_only",String.valueOf(fixed_length));
                          }
                        else{
                            if(fieldName.startsWith("udf_sline_")){
                                constraintObj.put("max_length","3500");
                             }
                         }
                        if(fieldName.startsWith("udf_sline_") && onlyNumeric){
                            constraintObj.put("number_only",onlyNumeric);
                          }
                      }
                }
          }
      
      if(fieldName.startsWith("udf_mline_")){
       constraintObj.put("max_length","3500");
       }
      return constraintObj;
    }
        
    /**
     *
     *@param fieldType
     *@param columnAliasesId
     *@return String
     *@exception Exception in case of any exception in the method
     */
    public String getDynamicFieldName(String fieldType, Long columnAliasesId) throws Exception{
      // Maps the field type label to a prefixed name by its leading words. For example, 'Numeric
      // Field' with id 42 gives 'udf_long_42'. Unmatched types get plain 'udf_' plus the id.
      String fieldName ="udf_"+columnAliasesId;
      if(fieldType.startsWith("Single Line")) {
            fieldName=  "udf_sline_"+columnAliasesId;
      }
      else if(fieldType.startsWith("Multi Line")) {
            fieldName = "udf_mline_"+columnAliasesId;
      }
      else if(fieldType.startsWith("Pick List")) {
           fieldName =  "udf_pick_"+columnAliasesId;
      }
      else if(fieldType.startsWith("Numeric")) {
           fieldName = "udf_long_"+columnAliasesId;
      }
      else if(fieldType.startsWith("Date/Time")) {
           fieldName =  "udf_date_"+columnAliasesId;
      }
      return fieldName;
    }
    
    /**
     *This method is used to validate the product.
     * @param componentTypeID
     * @return boolean
     */
    public boolean isVisibleProduct(Long componentTypeID) {
        try {
            // A product type is visible when it exists and INACTIVE is false. Lookup errors are
            // printed and count as not visible.
            DataObject dob= DataAccessUtil.getInstance().get("ComponentType",
            new Criteria(new Column("ComponentType", "COMPONENTTYPEID"),componentTypeID,QueryConstants.EQUAL));
            if(dob.isEmpty()){
                return false;
            }
            else{
                return !dob.getFirstRow("ComponentType").getBoolean("INACTIVE");
            }
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     *This method is used to get first product.
     * @return String
     */
    public String getFirstComponentID() {
    try {
       // Returns, as a string, the id of the first active product type in the result, with no sort
       // order applied. Returns null when there is none or the lookup fails.
       DataObject dob= DataAccessUtil.getInstance().get("ComponentType",
                  new Criteria(new Column("ComponentType", "INACTIVE"),false,QueryConstants.EQUAL));
        if(dob==null||dob.isEmpty()){
              return null;
        }
        else{
              Row row=dob.getFirstRow("ComponentType");
              return row.get("COMPONENTTYPEID").toString();
        }
       } catch(Exception e) {
            return null;
           }
       }
        /**
         *This method is used to add Component Names in the list.
         * @param typeId
         * @return String[] the product ids
         * @exception Exception in case of any exception in the method
         */
        public static String[] getProductsMap(Long typeId) throws Exception{
                // Works on the data object of all components from AssetUtil. A null or
                // non-positive typeId applies no type criterion; otherwise only components of that
                // type are taken. Ids are returned as strings.
                DataObject componentDO = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getAllComponentsDO();
                Criteria cr=null;
                if(typeId!=null && typeId>0){
                    cr=new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),typeId,QueryConstants.EQUAL);
                }
                Iterator iter2= componentDO.getRows("ComponentDefinition",cr);
                ArrayList<String> products=new ArrayList<String>();
                while(iter2.hasNext()){
                    Row comRow= (Row)iter2.next();
                    Long key= (Long)comRow.get("COMPONENTID");
                    products.add(key.toString());
                }
                String[] productIds=products.toArray(new String[products.size()]);
                return productIds;
            }
    /**
     * API returns the products which are not associated to the given vendor
     * @param apiRequest
     * @return APIResult
     */
    public APIResult getUnassociatedProductsforVendor(APIRequest apiRequest) throws Exception {
        new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_unassociated_products", false);
        Long vendorId=null;
        String vendorName = null;
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        // The vendor is identified by id when given, otherwise by name.
        if (inputData.has("vendor") && inputData.get("vendor")!=JSONObject.NULL) {
           JSONObject vendor = inputData.getJSONObject("vendor"); 
           if (vendor.has("id") && vendor.get("id")!=JSONObject.NULL) {
                vendorId = inputData.getJSONObject("vendor").getLong("id");
           }
           if(vendor.has("name") && vendor.get("name")!=JSONObject.NULL){
             vendorName = (String) inputData.getJSONObject("vendor").get("name");
           }
        }
       JSONArray productIdsList = new JSONArray();
       JSONObject resultObject=null;
       Long start_index = 1L;
        // Pages through the vendor's product associations 100 at a time, sorted by id, collecting
        // every associated product id. start_index advances by 100 while the list reports more
        // rows: 1, 101, 201.
        do{
            JSONObject listinfo=new JSONObject();
            listinfo.put("fields_required",new JSONArray().put("product"));
            listinfo.put("start_index",start_index).put("sort_order","asc").put("sort_field","id").put("row_count",100);
            APIResult apiResult= null;
            if(vendorId!=null){
                listinfo.put("search_criteria",new JSONObject().put("field","vendor.id").put("condition","is").put("values", new JSONArray().put(vendorId)));
                apiResult= SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo, null, null, true, false).result;
            }
            else if(vendorName != null){
              listinfo.put("search_criteria",new JSONObject().put("field","vendor.name").put("condition","=").put("values", new JSONArray().put(vendorName)));
              apiResult= SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo, null, null, true, false).result;
            }
            resultObject=apiResult.getResultJSON(EntityOperation.GET);
            JSONArray productList=resultObject.getJSONArray("product_vendor_associations");
            for(int count=0;count<productList.length();count++){
                JSONObject productObj=productList.getJSONObject(count).getJSONObject("product");
                productIdsList.put(productObj.getLong("id"));
            }
            if(resultObject.getJSONObject("list_info").getBoolean("has_more_rows")){
                start_index=start_index+100;
            }
        }while(resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));
       
        //productIdsList holds all the products associated with the vendor
        JSONObject listInfo=new JSONObject();
        // The caller's list_info is reused for paging and sorting, but its search_criteria is
        // replaced by an exclusion of the collected product ids.
        if(inputData.has("list_info") && inputData.get("list_info") != JSONObject.NULL){
          listInfo = inputData.getJSONObject("list_info");
        }
        listInfo.put("search_criteria", new JSONObject().put("field", "id").put("condition", "is not").put("values", productIdsList));
        APIResult apiResult = SDPAPIUtil.invokeListAPICall("product", listInfo, null, null, true, false).result;
        JSONObject productObject=apiResult.getResultJSON(EntityOperation.GET);
        er.setData(productObject);
        return new APIResult(er);
    }
    /**
     * API returns the vendors which are not associated to the given product
     * @param apiRequest
     * @return APIResult
     */
    public APIResult getUnassociatedVendorsforProduct(APIRequest apiRequest) throws Exception {
        new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_unassociated_vendors", false);
        Long productId=null;
        String productName = null;
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        // Mirror of getUnassociatedProductsforVendor with product and vendor swapped. The product
        // is identified by id when given, otherwise by name.
        if (inputData.has("product") && inputData.get("product")!=JSONObject.NULL) {
           JSONObject vendor = inputData.getJSONObject("product"); 
           if (vendor.has("id") && vendor.get("id")!=JSONObject.NULL) {
                productId = inputData.getJSONObject("product").getLong("id");
           }
           if(vendor.has("name") && vendor.get("name")!=JSONObject.NULL){
             productName = (String) inputData.getJSONObject("product").get("name");
           }
        }
       JSONArray vendorIdsList = new JSONArray();
       JSONObject resultObject=null;
       Long start_index = 1L;
        // Collects every vendor associated with the product, 100 associations per page, advancing
        // start_index by 100 while more rows remain.
        do{
            JSONObject listinfo=new JSONObject();
            listinfo.put("fields_required",new JSONArray().put("vendor"));
            listinfo.put("start_index",start_index).put("sort_order","asc").put("sort_field","id").put("row_count",100);
            APIResult apiResult= null;
            if(productId!=null){
                listinfo.put("search_criteria",new JSONObject().put("field","product.id").put("condition","is").put("values", new JSONArray().put(productId)));
                apiResult= SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo, null, null, true, false).result;
            }
            else if(productName != null){
              listinfo.put("search_criteria",new JSONObject().put("field","product.name").put("condition","=").put("values", new JSONArray().put(productName)));
              apiResult= SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo, null, null, true, false).result;
            }
            resultObject=apiResult.getResultJSON(EntityOperation.GET);
            JSONArray vendorList=resultObject.getJSONArray("product_vendor_associations");
            for(int count=0;count<vendorList.length();count++){
                JSONObject vendorObj=vendorList.getJSONObject(count).getJSONObject("vendor");
                vendorIdsList.put(vendorObj.getLong("id"));
            }
            if(resultObject.getJSONObject("list_info").getBoolean("has_more_rows")){
                start_index=start_index+100;
            }
        }while(resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));
        //vendorIdsList holds all the vendors associated with the product
        JSONObject listInfo=new JSONObject();
        if(inputData.has("list_info") && inputData.get("list_info") != JSONObject.NULL){
          listInfo = inputData.getJSONObject("list_info");
        }
        // Besides excluding the associated vendors, deleted vendors are filtered out by an AND
        // child.
        JSONObject serCrit =new JSONObject().put("field", "id").put("condition", "is not").put("values", vendorIdsList);
        serCrit.put("children",(new JSONArray()).put(new JSONObject().put("field","deleted").put("condition","is").put("value","false").put("logical_operator","AND")));
        listInfo.put("search_criteria", serCrit);
        APIResult apiResult = SDPAPIUtil.invokeListAPICall("vendor", listInfo, null, null, true, false).result;
        JSONObject vendorObject=apiResult.getResultJSON(EntityOperation.GET);
        er.setData(vendorObject);
        return new APIResult(er);
    }

    /**
     *@return Integer
     */
    private static int getMaxCountForSearch(){
        // Reads the global search limit from configuration. A missing or unreadable value leaves
        // 0, and anything above 1000 is capped with a warning, so '2500' gives 1000.
        Integer allowedCount = 0;
        Object value=null;
        try {
            value=ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Asset_Workstation_Global_Search","searchLimit");
            if(value!=null){
                allowedCount =Integer.valueOf((String)value);
             }
            } 
        catch (Exception e) {
            e.printStackTrace();
        }
        if(allowedCount>1000){
            allowedCount =1000;
            LOGGER.log(Level.WARNING, "we can't have global search limit more than 1000 so we are keeping it as 1000");
        }
        return allowedCount;
    }
    
     /**
      *checks if asset is loanable
      *@param resourceId
      *@return boolean
     */
    public static boolean isLoanableAsset(Long resourceId) {
        // True only when the resource exists with ISLOANABLE set. Query errors are printed and
        // reported as false.
        Boolean isLoanableAsset=false;
        SelectQuery sq=new SelectQueryImpl(Table.getTable("Resources"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        Criteria crit=new Criteria(Column.getColumn("Resources", "ISLOANABLE"), true, QueryConstants.EQUAL);
        crit=crit.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
        sq.setCriteria(crit);
        try {
            DataObject dObj=DataAccessUtil.getInstance().get(sq);
            if(dObj!=null && dObj.containsTable("Resources")){
                isLoanableAsset=true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isLoanableAsset;
    }
    
    /**
     * checks if logged in site tech were allowed to user
     * @param userID
     * @return
     * @throws Exception
     */
    public Boolean isLoggedUserAllowedForUser(Long userID) throws Exception {
        // Access is refused only under restricted access, when the logged-in technician shares no
        // site with the user and is also not valid for the user's site. Every other case returns
        // true.
        if((ServiceDeskUtil.getInstance().isRestrictedAccess()
                && !TechSiteMappingUtil.getInstance().isCommonSiteExistWithLoggedInTech(userID)
                && !TechSiteMappingUtil.getInstance().validateLoggedInSiteTech(ServiceDeskUtil.getInstance().getUserSite(userID))))
        return false;
        return true;
    }

    /**
     * Adds the product type details of the newly added asset
     * @param bean
     * @param dataObject
     * @param apiRequest
     * @throws Exception
     */
    public void add(AssetBean bean, DataObject dataObject, APIRequest apiRequest) throws Exception {

    Long moduleId = null;
    // The product type comes from the dynamic entity's sub module. Without an entity, null is
    // passed as the module.
    DynamicEntity entity = (DynamicEntity) (Object) apiRequest.entity;
    if (entity != null) {
      moduleId = entity.getSubModuleId();
    }

        // The new asset's id is read from the data object being added, and the product type
        // details go into that same object.
        Object assetId = AssetDO.getInstance().getResourceID(dataObject);
        AssetUtil assetUtil = AssetUtil.getInstance();
        assetUtil.addAssetWithProductType(assetId, null, moduleId, dataObject);
        }

    /**
     * Updates the product type and product details of the asset
     * @param newBean
     * @param oldBean
     * @param diffMap
     * @param dataObject
     * @param apiRequest
     * @throws Exception
     */
    public void update(AssetBean newBean, AssetBean oldBean, Map<String, FieldDiff> diffMap, DataObject dataObject, APIRequest apiRequest) throws Exception {
    Long productId = null;
    Long moduleId = null;
    Long oldProductId = null;
    Long oldModuleId = null;

   // Module and product changes are read from the field diff map. Fields absent from the map leave
   // both old and new values null.
   Long assetId = apiRequest.inputData.getCurrentEntityID();

    if (diffMap.containsKey("module")) {
      FieldDiff moduleDiff = diffMap.get("module");
      oldModuleId = (Long) moduleDiff.getOldValue();
      moduleId = (Long) moduleDiff.getNewValue();
    }
    if (diffMap.containsKey("product")) {
      FieldDiff productDiff = diffMap.get("product");
      oldProductId = (Long) productDiff.getOldValue();
      productId = (Long) productDiff.getNewValue();
    }

        AssetUtil assetUtil = AssetUtil.getInstance();

    // A module change updates the module and, when the product changed too, the product in the
    // same call. Without a module change only a product change is applied.
    if (moduleId != null && moduleId != oldModuleId) {
      if (productId != null && productId != oldProductId) {
        assetUtil.updateAssetWithProductType(assetId, productId, oldProductId, moduleId, oldModuleId, dataObject);
            } else {
        assetUtil.updateAssetWithProductType(assetId, null, null, moduleId, oldModuleId, dataObject);
      }
    } else {
      if (productId != null && productId != oldProductId) {
        assetUtil.updateAssetWithProduct(assetId, productId, oldProductId, dataObject);
      }
    }
        }

  /**
   * This method returns the child fields to be used while importing assets return the child field flag for the resource
   * @return
   */
  public HashMap<String, List> getChildFieldsForImport(){
    HashMap<String, List> entityFieldsMap = new HashMap<>();
    // Lists, for each child section, the fields an import row can supply. A new map is built on
    // every call.
    entityFieldsMap.put("network_adapters", Arrays.asList("ip_address", "mac_address")); //No I18N
    entityFieldsMap.put("processors", Arrays.asList("name", "speed")); //No I18N
    entityFieldsMap.put("hard_disks", Arrays.asList("disk_model", "disk_serial_number", "disk_capacity")); //No I18N
    entityFieldsMap.put("mouse_devices", Arrays.asList("type")); //No I18N
    entityFieldsMap.put("keyboards", Arrays.asList("type")); //No I18N
    return entityFieldsMap;
  }

    /**
     * To Retrieve the list of components based on Product Type ID
     * @param typeIDs The Collection of Product Type IDs
     * @return Hashtable They key ie the Product ID,Value is the Product Name

     * @throws Exception
     */
    public Hashtable getAllComponent(Collection<Long> typeIDs) throws Exception {
        // Maps product id to name for all products under the given type ids. The query sorts by
        // name, but a Hashtable keeps no order.
        Hashtable ht = new Hashtable();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinition"));

        sqImpl.setCriteria(new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),typeIDs.toArray(),QueryConstants.IN));
        sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTID"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTNAME"));
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), true));

        DataObject compDO= DataAccessUtil.getInstance().get(sqImpl);
        if(compDO.containsTable("ComponentDefinition")) {
            Iterator rows=compDO.getRows("ComponentDefinition");
            while(rows.hasNext()) {
                Row row= (Row) rows.next();
                Long compId=(Long) row.get("COMPONENTID");
                String componentName=(String) row.get("COMPONENTNAME");
                ht.put(compId,componentName);
          }
      }
      return ht;
    }

  /**
   * API method returns the boolean for the given userId and siteId. If user is allowed to view that site returns true otherwise false;
   * @param userId
   * @param siteId
   * @return
   * @throws Exception
   */
  public boolean isUserAllowedForSite(Long userId, Long siteId) throws Exception {
    // A userId of 0 means the current user, and userId must not be null.
    userId=(userId.longValue()!=0)?userId: ServiceDeskUtil.getInstance().getUserId();
    Boolean isUserAllowed=true;
    // Without restricted access every site is allowed. Under restriction, a null site needs the
    // 'Resources not in any site' role, and any other site must be among the user's sites; a user
    // of sites 1 and 2 may see site 2 but not site 3.
    if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
      isUserAllowed=false;
      Map siteDetails= ServiceDeskUtil.getInstance().getUserSites(userId);
      /*site is null returns true if user contains the role 'Resources not in any site' otherwise returns false.*/
      if(((siteId==null)&& ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) ||
          ((siteId!=null)&&(siteDetails.containsKey(siteId)))) {
        isUserAllowed=true;
      }
    }
    return isUserAllowed;
  }
  /**
   * Filters asset ids down to those the current user may see by site. Ids not found in Resources
   * are dropped.
   */
  public ArrayList<Long> allowedAssets(JSONArray assets) throws Exception{
    ArrayList<Long> allowedAssets= new ArrayList<Long>();
    ArrayList<Long> asset_Ids=new ArrayList<Long>();
    for(int i=0;i<assets.length();i++){
      Long asset=null;
      // Entries may be objects with an id or plain numbers. optLong reads anything else as 0, and
      // 0 is then looked up like any other id.
      if((assets.optJSONObject(i)!=null)&&(assets.optJSONObject(i)).has("id")){
        asset=(assets.optJSONObject(i)).optLong("id");
        asset_Ids.add(asset);
      }
      else{
        asset=assets.optLong(i);
        asset_Ids.add(asset);
      }
    }
    SelectQuery selQuery= new SelectQueryImpl(Table.getTable("Resources"));
    selQuery.addSelectColumn(Column.getColumn("Resources","SITEID"));
    selQuery.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
    Criteria c=new Criteria(Column.getColumn("Resources", "RESOURCEID"), asset_Ids.toArray(), QueryConstants.IN);
    selQuery.setCriteria(c);
    DataObject site_Ids=ResourcesUtil.getInstance().get(selQuery);
    Long userId= ServiceDeskUtil.getInstance().getUserId();
    boolean isSystemUser = false;
    // A missing user or the system user skips the site check.
    if(userId==null || userId.equals(ServiceDeskUtil.getInstance().getSystemUser())){
      isSystemUser=true;
    }

    if(site_Ids!=null){
      Iterator itr=site_Ids.getRows("Resources");
      while(itr.hasNext()){
        Row r=(Row)itr.next();
        Long resourceid=r.getLong("RESOURCEID");
        Long curSiteId=r.getLong("SITEID");
        if(isSystemUser || isUserAllowedForSite(userId, curSiteId)){
          allowedAssets.add(resourceid);
        }
      }
    }
    return allowedAssets;
  }

  public Object getTotal(JSONArray jsonArray, String fieldName, Field field) throws Exception{
    Long total = 0L;
    // Each value is converted through the field's type and added as a Long, with null counting as
    // 0. The total is returned in the field's display form when CommonUtil.isValidLong accepts it,
    // otherwise as null.
    FieldType f = field.getFieldType();
    for(int i=0; i<jsonArray.length();i++){
      total += getLongValue(f.valueOf(field,(((JSONObject)jsonArray.get(i)).opt(fieldName))));
    }
    if(CommonUtil.isValidLong(total)) {
      return f.getValueToDisplay(total, field);
    }
    return null;
  }

  public Long getLongValue(Object value){
    // Null maps to 0. Anything else is parsed from its string form, so '12' and 12 both give 12
    // and a non-numeric value throws.
    if(value == null){
      return 0l;
    }
    return Long.valueOf(value.toString());
  }

  /**
   * returns a JSONArray of custom links that is to be rendered with in scan_info/scan_trigger response.
   * @param apiRequest
   * @return
   * @throws Exception
   */
  public JSONArray getScanInfoLinks(APIRequest apiRequest) throws Exception {
    JSONArray links = new JSONArray();
    try {
      // ScanDataAPIUtil fills the array in place, and any exception from it is rethrown unchecked.
      ScanDataAPIUtil.getInstance().getScanInfoLinks(apiRequest, links);
    } catch (Exception e){
      throw new RuntimeException(e);
    }
    return links;
  }
  /**
   * returns the scan_info that is to be rendered in the response of scan_info/scan_trigger entity
   * @return
   * @throws Exception
   */

  public JSONObject getScanInfoData() throws Exception  {
     JSONObject result = new JSONObject();
    return result;
  }

  /**
   * returns the JSONARray with custom links if required
   * @param apiRequest
   * @param links
   * @return
   */
  public JSONArray processLinks(APIRequest apiRequest, JSONArray links){
    return links;
  }

  public void retainUserSiteChange(Long userId,Long deptId, Long siteId, Long helpDeskID)  throws Exception {
    // Pushes a user's new department and site, within one helpdesk, to the assets the user owns
    // directly. Owned assets are found through the user's ResourceOwner rows, and RETAINUSERSITE
    // is read from Resources.
    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceOwner"));
    String[] resourceId = {"RESOURCEID"};
    Join resJoin=new Join("ResourceOwner","Resources", resourceId,resourceId,Join.LEFT_JOIN);
    sqImpl.addJoin(resJoin);

    Criteria criteria =new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, QueryConstants.EQUAL);
    sqImpl.setCriteria(criteria);
    sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
    sqImpl.addSelectColumn(Column.getColumn("Resources", "RETAINUSERSITE"));
    sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
    sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "USERID"));

    // The thread's helpdesk, user and validation flag are saved first and restored in finally. The
    // updates run as the system user in the target helpdesk, and this keeps that context from
    // staying on the caller's thread.
    Long oldHelpDeskID =MDHThreadLocal.getHelpdesk();
    Long oldUserId=MDHThreadLocal.getUserId();
    Boolean oldSkipValidation=MDHThreadLocal.skipUserValidation();
    Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();

    String comments ="Asset's department/site is changed as the associated user's department/site is changed";
    HashMap transient_values = new HashMap();
    // The 'parent_user' marker travels with each bulk call, next to the fixed history text above.
    transient_values.put("from","parent_user");
    try{
      MDHThreadLocal.setHelpdeskId(helpDeskID);
      MDHThreadLocal.setUserId(systemUser);
      MDHThreadLocal.setUserSkipValidation(true);

      DataObject resourceOwnerDO=DataAccessUtil.getInstance().get(sqImpl);

      if (resourceOwnerDO.containsTable("Resources")) {
        Iterator itr=resourceOwnerDO.getRows("Resources");
        JSONArray assetList = new JSONArray();
        int totalassets = 0;
        int actualAssets = resourceOwnerDO.size("Resources");
        while (itr.hasNext()) {
          Row row=(Row)itr.next();
          totalassets++;
          boolean retainSite=row.getBoolean("RETAINUSERSITE");
          Long assetId = row.getLong("RESOURCEID");
          JSONObject inputData = new JSONObject();
          inputData.put("id",assetId);
          inputData.put("history_description", comments);
            // The department is written for every asset, as JSON null when deptId is not valid.
            // The site is written only for assets that follow their owner's site.
            if(CommonUtil.isValidLong(deptId)){
            inputData.put("department",new JSONObject().put("id", deptId));
          } else{
            inputData.put("department",JSONObject.NULL);
          }
          if(retainSite){
            if(CommonUtil.isValidLong(siteId)){
              inputData.put("site",new JSONObject().put("id", siteId));
            } else{
              inputData.put("site",JSONObject.NULL);
            }
          }
          assetList.put(inputData);
          // Batches of 100 plus a final flush at the last asset. A failed call is logged and
          // rethrown, and the thread context is still restored.
          if(assetList.length()==100 || totalassets==actualAssets){
            APIRequest req = SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", null, assetList,systemUser, true, false, true, true,transient_values,false,false);
            if(!SDPAPIUtil.isAPICallSuccessfull(req)){
              throw new Exception("Exception while changing the associated assets : "+assetList.toString());
            }
            assetList = new JSONArray();
          }
        }
      }
    } catch(Exception e){
      LOGGER.log(Level.SEVERE,"Exception while moving the associated assets ",e);
      throw e;
    }finally{
      MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
      MDHThreadLocal.setUserId(oldUserId);
      MDHThreadLocal.setUserSkipValidation(oldSkipValidation);
    }
  }

  public void deAssignOwnership(Long userId,Long helpdeskId, boolean isUserDeletion) throws Exception {
    HashMap transient_values = new HashMap();
    transient_values.put("from","user_deletion");
    // Selects the assets the user owns directly. The NOT IN subquery on ResourceAssociation
    // excludes owner rows that come through a parent asset.
    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceOwner"));
    sqImpl.addJoin(new Join("ResourceOwner","Resources", new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
    Criteria criteria =new Criteria(Column.getColumn("ResourceOwner", "USERID"),userId,QueryConstants.EQUAL);
    sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
    sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
    sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "USERID"));
    sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
    sqImpl.addSelectColumn(Column.getColumn("Resources", "RETAINUSERSITE"));

    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
    sql.addSelectColumn(Column.getColumn("ResourceAssociation","RESOURCEOWNERID"));
    DerivedColumn col = new DerivedColumn("RESOURCEOWNERID",sql);
    criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"), col, QueryConstants.NOT_IN));
    sqImpl.setCriteria(criteria);

    Long oldHelpDeskID =MDHThreadLocal.getHelpdesk();
    Long oldUserId=MDHThreadLocal.getUserId();
    Boolean oldSkipValidation=MDHThreadLocal.skipUserValidation();
    // Runs as the system user in the given helpdesk with user validation skipped, and restores the
    // previous thread values in finally.
    try{
      MDHThreadLocal.setHelpdeskId(helpdeskId);
      MDHThreadLocal.setUserSkipValidation(true);
      MDHThreadLocal.setUserId( ServiceDeskUtil.getInstance().getSystemUser());
      DataObject resourceOwnerDO=DataAccessUtil.getInstance().get(sqImpl);
      if (resourceOwnerDO.containsTable("ResourceOwner")) {
        Iterator itr=resourceOwnerDO.getRows("ResourceOwner");
        while (itr.hasNext()) {
          Row row=(Row)itr.next();
          Long resId = row.getLong("RESOURCEID");
          JSONObject inputData = new JSONObject();
          // Each asset moves to To Be Returned, keeps the user and loses its loan period.
          inputData.put("state",new JSONObject().put("name",TO_BE_RETURNED));
          inputData.put("user",new JSONObject().put("id",userId));
                // RETAINUSERSITE for this resource is read from the joined Resources rows of the
                // same result.
                boolean isRetainUserSite=resourceOwnerDO.getRow("Resources", new Criteria(Column.getColumn("Resources","RESOURCEID"),resId,QueryConstants.EQUAL)).getBoolean("RETAINUSERSITE");
          // On deletion the department is cleared, and the site too for assets that follow their
          // owner's site. Otherwise both are set to the user's current department and that
          // department's site, or null when missing.
          if(isUserDeletion){
            inputData.put("department",JSONObject.NULL);
            if(isRetainUserSite){
                    inputData.put("site",JSONObject.NULL);
            }
          } else {
            Long deptId =ServiceDeskUtil.getInstance().getUserDeptID(userId);
              inputData.put("department", deptId!=null ?new JSONObject().put("id",deptId) :JSONObject.NULL);
              if(isRetainUserSite){
                  Long siteId=null;
                  if(deptId != null) {
                siteId = ServiceDeskUtil.getInstance().getSiteOfDepartment(deptId);
                  }
                    inputData.put("site", siteId!=null ?new JSONObject().put("id",siteId): JSONObject.NULL);
              }
          }
          inputData.put("loan_start",JSONObject.NULL);
          inputData.put("loan_end",JSONObject.NULL);
          inputData.put("id",resId);
          inputData.put("state_history_comments","Asset property is changed due to the change in associated user.");
          inputData.put("history_description","Asset property is changed due to the change in associated user.");
          // Assets are updated one request at a time, and the first failure stops the loop.
          APIRequest api = SDPAPIUtil.invokeUpdateAPI("asset_asset", resId, null,inputData, ServiceDeskUtil.getInstance().getSystemUser(), true, true, true, true, transient_values, false, false);
          if(!SDPAPIUtil.isAPICallSuccessfull(api)){
            throw new Exception("Exception while updating asset state : "+inputData.toString());
          }
        }
      }
    } catch(Exception e){
      LOGGER.log(Level.SEVERE,"Exception while moving the associated assets ",e);
      throw e;
    }finally {
      MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
      MDHThreadLocal.setUserId(oldUserId);
      MDHThreadLocal.setUserSkipValidation(oldSkipValidation);
    }
  }
    /*
    * Modify the site association for the given department
    */
  public void modifySiteAssociation(String[] siteIds, Long newSiteId) throws Exception{
    // Moves assets off the given old sites onto newSiteId in two passes. Both passes exclude
    // software and send bulk updates of 100 as the current user.
    Long userId=ServiceDeskUtil.getInstance().getUserId();
    Criteria crt = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),siteIds,QueryConstants.IN);
    // usersDO holds the departments of the old sites, and chgusersDO the departments of the new
    // site that they are matched against by name.
    DataObject usersDO = DataAccessUtil.getInstance().get("DepartmentDefinition",crt);
    Criteria chgcrt = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),newSiteId,QueryConstants.EQUAL);
    DataObject chgusersDO = DataAccessUtil.getInstance().get("DepartmentDefinition",chgcrt);
    SelectQuery resSq = new SelectQueryImpl(Table.getTable("Resources"));
    resSq.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
    resSq.addSelectColumn(Column.getColumn("Resources","SITEID"));
    resSq.addSelectColumn(Column.getColumn("ResourceType","RESOURCETYPEID"));
    resSq.addSelectColumn(Column.getColumn("Resources","RETAINUSERSITE"));
    resSq.addSelectColumn(Column.getColumn("ResourceOwner","RESOURCEOWNERID"));
    resSq.addSelectColumn(Column.getColumn("ResourceOwner","RESOURCEID"));
    resSq.addSelectColumn(Column.getColumn("ResourceOwner","DEPTID"));
    resSq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
    resSq.addSelectColumn(Column.getColumn("DepartmentDefinition","SITEID"));
    resSq.addJoin(new Join("Resources","ResourceOwner",new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
    resSq.addJoin(new Join("Resources","ResourceType",new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, Join.LEFT_JOIN));
    resSq.addJoin(new Join("ResourceOwner","DepartmentDefinition",new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));


        Criteria softwareCri = new Criteria(Column.getColumn("ResourceType","TYPE"),"Software",QueryConstants.NOT_EQUAL);
    Criteria cri=new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),siteIds,QueryConstants.IN);

    cri=softwareCri.and(cri);
    resSq.setCriteria(cri);
    DataObject resDO=DataAccessUtil.getInstance().get(resSq);

    // First pass: for each department of an old site, a department with the same name at the new
    // site is looked up. When one is found, assets owned by the old department move to it, and
    // their site follows for site-retaining assets. For example, 'Finance' at site 3 maps to
    // 'Finance' at site 9.
    Iterator prevdeptIter= usersDO.getRows("DepartmentDefinition");

    JSONArray assetList = new JSONArray();

    while(prevdeptIter.hasNext()){
      Row prevdept = (Row)prevdeptIter.next();
      Criteria deptCrit =new Criteria(Column.getColumn("DepartmentDefinition","DEPTNAME"),prevdept.get("DEPTNAME").toString(),QueryConstants.EQUAL);
      Row currdeptRow = chgusersDO.getRow("DepartmentDefinition",deptCrit);
      Long deptId = null;
      // A department with no same-name counterpart at the new site leaves its assets to the second
      // pass.
      if(currdeptRow != null){
        deptId = new Long(currdeptRow.get("DEPTID").toString());
      }

      if(deptId!=null){
        Iterator resIter=resDO.getRows("ResourceOwner",new Criteria(Column.getColumn("ResourceOwner","DEPTID"),prevdept.get("DEPTID"),QueryConstants.EQUAL));
        while(resIter.hasNext()){
          Row resOwnerRow = (Row)resIter.next();
          Long resourceId=(Long)resOwnerRow.get("RESOURCEID");
          Row resRow=resDO.getRow("Resources",new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceId,QueryConstants.EQUAL));
          if(resRow!=null && resRow.get("RESOURCEID") != null){
            Boolean retainUserSite =(Boolean)resRow.get("RETAINUSERSITE");
            JSONObject assetReqObj=new JSONObject();
            assetReqObj.put("id",resourceId);
            if(CommonUtil.isValidLong(deptId)){
                assetReqObj.put("department", new JSONObject().put("id", deptId));
            } else{
                assetReqObj.put("department",JSONObject.NULL);
            }
            if(retainUserSite){
              if(CommonUtil.isValidLong(newSiteId)){
                assetReqObj.put("site",new JSONObject().put("id",newSiteId));
              } else{
                assetReqObj.put("site",JSONObject.NULL);
              }
            }
            assetList.put(assetReqObj);
            if(assetList.length()==100){
              APIRequest req=SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", null, assetList,userId, true, true, true, true, null,false,false);
              if(!SDPAPIUtil.isAPICallSuccessfull(req)){
                throw new Exception("Exception while changing the associated assets : "+assetList.toString());
              }
              assetList = new JSONArray();
            }
          }
        }
      }
    }
    // Second pass: the same select is rerun with a new criterion. Every non-software asset whose
    // own SITEID is an old site gets newSiteId, or null when newSiteId is not valid.
    cri=new Criteria(Column.getColumn("Resources","SITEID"),siteIds,QueryConstants.IN);
    cri=softwareCri.and(cri);
    resSq.setCriteria(cri);
    resDO=DataAccessUtil.getInstance().get(resSq);
    Iterator resIter=resDO.getRows("Resources");
    while(resIter.hasNext()){
      Row resRow=(Row)resIter.next();
      Long resourceId=(Long)resRow.get("RESOURCEID");
      JSONObject assetReqObj=new JSONObject();
      assetReqObj.put("id",resourceId);
      if(CommonUtil.isValidLong(newSiteId)){
        assetReqObj.put("site",new JSONObject().put("id",newSiteId));
      } else{
        assetReqObj.put("site",JSONObject.NULL);
      }
      assetList.put(assetReqObj);
      if(assetList.length()==100){
        APIRequest req=SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", null, assetList,userId, true, true, true, true, null,false,false);
        if(!SDPAPIUtil.isAPICallSuccessfull(req)){
          throw new Exception("Exception while changing the associated assets : "+assetList.toString());
        }
        assetList = new JSONArray();
      }
    }

    // The remainder, fewer than 100 payloads, is sent in a last call. For example, 230 payloads go
    // as 100, 100 and 30.
    if(!assetList.isEmpty()){
      APIRequest req=SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", null, assetList,userId, true, true, true, true, null,false,false);
      if(!SDPAPIUtil.isAPICallSuccessfull(req)){
        throw new Exception("Exception while changing the associated assets : "+assetList.toString());
      }
    }
  }
  public String getDepartmentNameFromLRUCache(Long deptId) throws Exception{
    return DepartmentApiUtil.getInstance().getDepartmentNameFromLRUCache(deptId);
  }
  public String getDepartmentSiteName(Long deptId) throws Exception{
    return DepartmentApiUtil.getInstance().getDepartmentSiteName(deptId);
  }

  public APIRequest deleteAsset(String entityName,final Long assetId) throws Exception {
    final HashMap<String, String> transientMap = new HashMap<>();
    transientMap.put("isMergeOperation","true");
    // Deletes through the API as the current user with isMergeOperation set. A failed call throws
    // with the asset id.
    final APIRequest apiReq=SDPAPIUtil.invokeDeleteAPI(entityName, assetId, null, ServiceDeskUtil.getInstance().getUserId(), false, false, true, transientMap);
    if(!SDPAPIUtil.isAPICallSuccessfull(apiReq)){
      throw new Exception("Exception while deleting the asset : "+assetId);
    }
    return apiReq;
  }

  /**
   * To change the LuceneConf based On the Asset Modification(Add/Modify/Delete).
   * @param EntityEvent event , String module
   */
  public void updateLuceneConf(EntityEvent event, String module) {
    try {
      EventType type = event.getType();
      //Add Resource
      if(type.equals(EventType.ADD) && AssetConstants.ASSET_UDF_FOR_LUCENE.contains(event.new_beanobj.optString("field_type"))) {
        EntityBeanObject bean=event.new_beanobj;
        JSONArray columnArray = new JSONArray();
        JSONArray tableArray = new JSONArray();
        String base_table=module.equals("asset_asset")?"Resources":"CI";
        JSONObject columnObj=null;
        JSONObject tableObj=null;
        String field_type=bean.optString("field_type");
        String table_name=bean.getString("table_name");
        String column_name=bean.getString("column_name");
        String api_name=bean.getString("name");
        columnObj=new JSONObject();
        columnObj.put("validcolumn",column_name);
        // Pick-list and radio fields use the raw column as display name here. A second column from
        // the value table, added below, carries the API name.
        if((field_type.equals("Pick List")) || (field_type.equals("Radio"))) {
          columnObj.put("displayname",column_name);
        } else {
          columnObj.put("displayname",api_name);
        }
        columnObj.put("columnname",column_name);
        columnObj.put("tablename",table_name);
        columnObj.put("tablealias",table_name);
        columnArray.put(columnObj);
        tableObj=new JSONObject();
        tableObj.put("parenttablealias",base_table);
        tableObj.put("name",table_name);
        tableObj.put("alias",table_name);
        tableArray.put(tableObj);
        String refEntity=null;
        // Pick-list and radio fields join a value table: UDF_PickListValues by default, or the
        // primary field's table of the referenced entity. Aliases append the column and helpdesk
        // id; column UDF_CHAR1 in helpdesk 5 gives 'UDF_PickListValues_UDF_CHAR1_5', unique for
        // each field and helpdesk.
        if(field_type.equals("Pick List") || field_type.equals("Radio")) {
          String referring_table="UDF_PickListValues";
          String referring_column="VALUE";
          if(!(bean.isNull("reference_entity"))) {
            refEntity=bean.optJSONObject("reference_entity").getString("name");
            Entity entity=Entity.getByName(refEntity);
            referring_table = ((DefaultEntityHandler)entity.getHandlerInstance()).getPrimaryField().getTableName();
            referring_column = ((DefaultEntityHandler)entity.getHandlerInstance()).getPrimaryField().getColumnName();
          }
          // A site reference is joined through SiteDefinition first, and the value table hangs off
          // its SITEID.
          if((refEntity!=null)&& (refEntity.equals("site"))) {
            tableObj=new JSONObject();
            tableObj.put("parenttablealias",table_name);
            tableObj.put("joinwith",column_name);
            tableObj.put("name","SiteDefinition");
            tableObj.put("alias","SiteDefinition_"+column_name+"_"+ MDHThreadLocal.getHelpdesk());
            tableArray.put(tableObj);
            tableObj=new JSONObject();
            tableObj.put("parenttablealias","SiteDefinition_"+column_name+"_"+MDHThreadLocal.getHelpdesk());
            tableObj.put("joinwith","SITEID");
            tableObj.put("name",referring_table);
            tableObj.put("alias",referring_table+"_"+column_name+"_"+MDHThreadLocal.getHelpdesk());
            tableArray.put(tableObj);
          } else {
            tableObj=new JSONObject();
            tableObj.put("parenttablealias",table_name);
            tableObj.put("joinwith",column_name);
            tableObj.put("name",referring_table);
            tableObj.put("alias",referring_table+"_"+column_name+"_"+MDHThreadLocal.getHelpdesk());
            tableArray.put(tableObj);
          }
          columnObj=new JSONObject();
          columnObj.put("validcolumn",referring_column);
          columnObj.put("displayname",api_name);
          columnObj.put("columnname",referring_column);
          columnObj.put("tablename",referring_table);
          columnObj.put("tablealias",referring_table+"_"+column_name+"_"+MDHThreadLocal.getHelpdesk());
          columnArray.put(columnObj);
        }
        JSONObject conf=new JSONObject();
        conf.put("IndexColumn",columnArray);
        conf.put("IndexTable",tableArray);
        LuceneIndexUtil.getInstance().updateSearchModule(conf,module);
      } else if(type.equals(EventType.DELETE) && AssetConstants.ASSET_UDF_FOR_LUCENE.contains(event.old_ro_beanobj.optString("field_type"))) {
        EntityBeanObject bean=event.old_ro_beanobj;
        String table_name=bean.optString("table_name");
        String table_alias=null;
        String column_name=bean.optString("column_name");
        String helpdeskID = MDHThreadLocal.getHelpdesk().toString();
        String field_type=bean.optString("field_type");
        if((field_type.equals("Pick List")) || (field_type.equals("Radio"))) {
          String refEntity=null;
          String childTable="UDF_PickListValues";
          if(!(bean.isNull("reference_entity"))) {
             refEntity=bean.optJSONObject("reference_entity").getString("name");
            Entity entity=Entity.getByName(refEntity);
            childTable = ((DefaultEntityHandler) entity.getHandlerInstance()).getPrimaryField().getTableName();
          }
          if((refEntity!=null)&&(refEntity.equals("site"))) {
            LuceneIndexUtil.getInstance().removeIndexTable(module, "SiteDefinition_"+column_name+"_"+helpdeskID);
          }
          table_alias=childTable+"_"+column_name+"_"+helpdeskID;
          LuceneIndexUtil.getInstance().removeIndexTable(module, table_alias);
        }
        LuceneIndexUtil.getInstance().removeIndexColumnName(module, table_name, new String[]{column_name});
      }
    } catch(Exception e) {
        // Errors are printed and not passed on to the event caller.
        e.printStackTrace();
    }
  }

  /**
   * <p> Handles the assets of a user whose department or site has changed. </p>
   *  The user's asset bookings are cancelled and the department/site of the user's assets
   *  are updated in every helpdesk.
   *
   * @param oldBean---user object before changes.
   * @param newBean---user object after changes.
   */
  public void handleUserChangesForAsset(EntityBeanObject oldBean, EntityBeanObject newBean) {
    boolean cancelBooking=false;
    boolean handleAssociatedAssets=false;
    Long newSiteId = null;
    Long oldDeptId =null;
    Long newDeptId =null;
    Long oldSiteId =null;
    // Department and site ids are read from the nested department objects of the new and old user.
    // Absent parts stay null.
    if((newBean!=null)&&(newBean.has("department"))&&(newBean.optJSONObject("department")!=null)&&((newBean.optJSONObject("department")).has("id"))){
      newDeptId = newBean.optJSONObject("department").optLong("id");
      JSONObject newDeptJSON = newBean.optJSONObject("department");
      if(newDeptJSON != null && newDeptJSON.has("site")){
        JSONObject newSiteJSON = newDeptJSON.optJSONObject("site");
        if(newSiteJSON != null) {
          newSiteId = newSiteJSON.optLong("id");
        }
      }
    }
    if((oldBean!=null)&&oldBean.has("department")&&oldBean.optJSONObject("department")!=null&&(oldBean.optJSONObject("department")).has("id")){
      oldDeptId = oldBean.optJSONObject("department").optLong("id");
      JSONObject oldDeptJSON = oldBean.optJSONObject("department");
      if(oldDeptJSON != null && oldDeptJSON.has("site")){
        JSONObject oldSiteJSON = oldDeptJSON.optJSONObject("site");
        if(oldSiteJSON != null) {
          oldSiteId = oldSiteJSON.optLong("id");
        }
      }
    }
    // Any department change, including gaining or losing one, sets both booking cancellation and
    // the asset update.
    if((newDeptId != null && oldDeptId == null) || (newDeptId == null && oldDeptId != null) || (!CommonUtil.isEqual(newDeptId,oldDeptId))){
      cancelBooking=true;
      handleAssociatedAssets=true;
    }
    // With a department on both sides, a site change alone also sets them; for example, the same
    // department moved from site 2 to site 4.
    if((newDeptId != null && oldDeptId != null )) {
      if((oldSiteId == null && newSiteId != null) || (oldSiteId != null && newSiteId == null) || (oldSiteId != null && newSiteId != null) && (!oldSiteId.equals(newSiteId))) {
        cancelBooking=true;
        handleAssociatedAssets=true;
      }
    }
    try {
        // Bookings are cancelled only in service desk builds, once for each helpdesk in the cached
        // helpdesk list.
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            if(cancelBooking) {
              DataObject helpDeskDO= MDHSettings.getInstance().getHelpDeskDetailsDOCache();
              Iterator itr=helpDeskDO.getRows("HelpDeskDetails");
              while (itr.hasNext()) {
                Row row=(Row)itr.next();
                Long helpDeskID=(Long)row.get("ID");
                AssetBookingUtil.getInstance().cancelAllUserBookings(newBean.getId().longValue(),helpDeskID);
              }
            }
        }
    } catch(Exception e) {
        e.printStackTrace();
        LOGGER.log(Level.SEVERE, "Exception while canceling the user bookings  : {0} ", e);
    }
    try {
        // The asset update runs for each cached helpdesk through retainUserSiteChange, which
        // switches to that helpdesk itself. Each block logs its own failure, so an error in one
        // does not stop the other.
        if(handleAssociatedAssets) {
          DataObject helpDeskDO= MDHSettings.getInstance().getHelpDeskDetailsDOCache();
          Iterator itr=helpDeskDO.getRows("HelpDeskDetails");
          while (itr.hasNext()) {
            Row row=(Row)itr.next();
            Long helpDeskID=(Long)row.get("ID");
            AssetApiUtil.getInstance().retainUserSiteChange(newBean.getId(), newDeptId, newSiteId, helpDeskID);
          }
        }
    } catch(Exception e) {
        e.printStackTrace();
        LOGGER.log(Level.SEVERE, "Exception while handling the site/dept changes of the associated assets : {0} ", e);
    }
  }

    /**
     * Checks whether the given user is active. When the user is cached, only the current helpdesk is considered.
     * @param userId
     * @return true , if the user is an active user
     * @exception Exception in case of any exception in the method
     */
    public boolean isActiveUser(Long userId) throws Exception{
      // A cached user is checked only against the PortalUsers rows of the current helpdesk. An
      // uncached user is looked up in PortalUsers with no helpdesk condition. Either way the
      // status must be ACTIVE.
      DataObject userObj=ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);

      Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL);
      cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));

      if(userObj==null) {
        DataObject userDO=DataAccessUtil.getInstance().get("PortalUsers",cri);
        return !userDO.isEmpty() && userDO.containsTable("PortalUsers");
      }

      cri=cri.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
      DataObject userDO=userObj.getDataObject("PortalUsers",cri);

      return !userDO.isEmpty() && userDO.containsTable("PortalUsers");
    }
  /**
   * For the given asset, find the corresponding asset owner from the ResourceOwner Table, It could be null if no owner
   * @param assetId
   * @return Asset Owner ID
   * @exception Exception in case of any exception in the method
   */
  public Long getAssetOwnerId(Long assetId) throws Exception{
    // Returns the USERID of the asset's ResourceOwner row. It is null when there is no row or when
    // the owner is a department only.
    SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable("ResourceOwner"));
    sqImpl.addSelectColumn(Column.getColumn("ResourceOwner","RESOURCEOWNERID"));
    sqImpl.addSelectColumn(Column.getColumn("ResourceOwner","USERID"));
    sqImpl.setCriteria(new Criteria(Column.getColumn("ResourceOwner","RESOURCEID"),assetId, QueryConstants.EQUAL));
    DataObject resOwnerDO=DataAccessUtil.getInstance().get(sqImpl);

    if(resOwnerDO.containsTable("ResourceOwner")) {
      Row row=resOwnerDO.getRow("ResourceOwner");
      return row.getLong("USERID");
    }
    return null;
  }
}
