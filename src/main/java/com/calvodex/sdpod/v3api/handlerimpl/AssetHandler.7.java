package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetCopyUtil;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleDetailUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetHandler extends DynamicEntityHandler {
    protected static final Logger LOGGER = Logger.getLogger(AssetHandler.class.getName());

    @Override
    public String getParentNameForGivenModule(SDModuleDetail moduleDetail) {
        try{
            AssetModuleDetailUtil moduleUtil = AssetModuleDetailUtil.getInstance();
            String categoryName = moduleUtil.getCategoryName(moduleDetail);
            if("asset".equals(categoryName)){
                Long id = moduleUtil.getModuleID(moduleDetail);
                String apiName = moduleUtil.getApiName(moduleDetail);
                AssetModuleEntityUtil entityUtil = AssetModuleEntityUtil.getInstance();
                return entityUtil.getTemplateName(id,apiName,AssetAPIRequestUtil.getAPIRequest());
            }
        }
        catch(Exception exception){
            LOGGER.log(Level.SEVERE,"Exception while getting Parent Name For Module.",exception);
        }
        return super.getParentNameForGivenModule(moduleDetail);
    }

    @Override
    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        if(this.entity.getAllTablesForListView().contains("EntityInstanceAssociation")){
            Field idField = this.entity.getIdentifierField();
            try{
                APIRequest apiRequest = APIContext.getAPIRequest();
                ListInfo input = apiRequest.inputData != null?apiRequest.inputData.getListInfo():null;
                if(CMDBApiUtil.getInstance().isLinkedEntityInInput(input)){
                    CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query,this.entity.getName(),idField.getTableName(),idField.getColumnName());
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation","INSTANCEMAPPINGID"));
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation","INSTANCE_ID"));
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation","ENTITY_ID"));
                }
            }
            catch(Exception e){
                
            }
        }
        //Implicitly add the Resources table
        Boolean addResourcesJoin = null;
        List<Table> queryTables = query.getTableList();
        if(CommonUtil.isValidList(queryTables)){
            // Only if the Resources table is not present in the query, then the code block must be executed.
            if(!queryTables.contains(Table.getTable("Resources"))){
                addResourcesJoin = false;
                Iterator<Table> tablesIterator = queryTables.iterator();
                
                Table table;
                String tableName;           
                while(tablesIterator.hasNext()){
                    table = tablesIterator.next();
                    tableName = table.getTableName();
                    try {
                        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                        List<String> columnNames = tableDefinition.getColumnNames();
                        if(columnNames.contains("RESOURCEID")){
                            query.addJoin(new Join(tableName,"Resources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},1));
                            queryTables = query.getTableList();
                            addResourcesJoin = true;
                            break;
                        }
                        else if(columnNames.contains("WORKSTATIONID")){
                            query.addJoin(new Join(tableName,"Resources",new String[]{"WORKSTATIONID"},new String[]{"RESOURCEID"},1));
                            queryTables = query.getTableList();
                            addResourcesJoin = true;
                            break;
                        }
                    } 
                    catch (MetaDataException exception) {
                        LOGGER.log(Level.SEVERE,exception.getMessage(),exception);
                    }
                }
            }
            if(CommonUtil.isValidBoolean(addResourcesJoin)){
                List<String> preRequisiteTableNames = this.getPreRequisiteTables("Resources");
                if(CommonUtil.isValidList(preRequisiteTableNames) && CommonUtil.isValidList(queryTables)){
                    Iterator<String> tableNamesIterator = preRequisiteTableNames.iterator();
                    String tableName;
                    while(tableNamesIterator.hasNext()){
                        tableName = tableNamesIterator.next();
                        if(!queryTables.contains(Table.getTable(tableName))){
                            if("SystemInfo".equals(tableName) || "VMHosts".equals(tableName) || "VMInfo".equals(tableName)){
                                query.addJoin(new Join("Resources",tableName,new String[] {"RESOURCEID"},new String[] {"WORKSTATIONID"},1));
                            }
                            else{
                                query.addJoin(new Join("Resources",tableName,new String[] {"RESOURCEID"},new String[] {"RESOURCEID"},1));
                            }
                        }
                    }
                }
            }
        }
        
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dataObject = super.convertToDO(apiRequest);
        DynamicEntity dynEntity = (DynamicEntity) entity;
        Long moduleId = dynEntity.getSubModuleId() != null ? dynEntity.getSubModuleId() : dynEntity.getModuleId();
        Long assetCategoryId = AssetModuleEntityUtil.getInstance().getAssetCategoryID(moduleId);
        Long assetTypeId = AssetModuleEntityUtil.getInstance().getAssetTypeID(moduleId);
        Row resourceRow = dataObject.getRow("Resources");
        resourceRow.set("RESOURCECATEGORYID",assetCategoryId);
        resourceRow.set("RESOURCETYPEID",assetTypeId);
        Object resourceId = resourceRow.get("RESOURCEID");

        if(apiRequest.getTransientValue("from") != null && apiRequest.getTransientValue("from").equals("CopyOperation")) {
            Row resourceRowClone = (Row)resourceRow.clone();
            DataObject tempDO = DataAccessUtil.getInstance().constructDataObject();
            tempDO.addRow(resourceRowClone);
            tempDO = DataAccessUtil.getInstance().fillGeneratedValues(tempDO);
            resourceRowClone = tempDO.getFirstRow("Resources");
            Object resourceGenId = resourceRowClone.get("RESOURCEID");

            String assetName = resourceRow.getString("RESOURCENAME");
            String assetNewName = assetName + "-" + resourceGenId;
            resourceRow.set("RESOURCENAME", assetNewName);
            dataObject.updateRow(resourceRow);

            if(dataObject.containsTable("SystemInfo")) {
                Row systeminfoRow = dataObject.getFirstRow("SystemInfo");
                systeminfoRow.set("WORKSTATIONNAME",assetNewName);
                dataObject.updateRow(systeminfoRow);
            }
            apiRequest.inputData.getCurrentBeanObject().put("name",assetNewName);
        }

        if(dataObject.containsTable("ResourceAssociation")) {
            Row resourceAssociationRow = dataObject.getRow("ResourceAssociation");
            Object resourceOwnerid = resourceAssociationRow.get("RESOURCEOWNERID");
            if(resourceOwnerid == null) {
                Row resourceOwnerRow = new Row("ResourceOwner");
                resourceOwnerRow.set("RESOURCEID",resourceAssociationRow.get("RESOURCEID"));
                dataObject.addRow(resourceOwnerRow);
                resourceAssociationRow.set("RESOURCEOWNERID",resourceOwnerRow.get("RESOURCEOWNERID"));
                dataObject.updateRow(resourceAssociationRow);
            }

        }

        Long resourceStateId = (Long)resourceRow.get("RESOURCESTATEID");
        DataObject ownerDO = null;
        Long userId = APIContext.getLoggedInUserId() == null ? ServiceDeskUtil.getInstance().getUserId() : APIContext.getLoggedInUserId();
        if(dataObject.containsTable("ResourceOwner")) {
                Row resOwnerRow = dataObject.getFirstRow("ResourceOwner");
                resOwnerRow.get("RESOURCEID");
                Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId);
                if(isOwnershipEnabled){
                    Boolean isOwnerMandatory = ResourceStateInfoUtil.getInstance().isOwnershipMandatory(resourceStateId);
                    ownerDO = AssetApiUtil.getAssetOwnerDetails(apiRequest.inputData,userId,resourceRow);
                    if(isOwnerMandatory && !(ownerDO.containsTable("ResourceOwner"))) {
                        new SDResourceBundle(userId);
                        throw new SDPAPIException(4012, "Asset state has mandated the ownership");
                    }
                    Row resourceOwnerRow = dataObject.getFirstRow("ResourceOwner");
                    dataObject.deleteRow(resourceOwnerRow);
                    if(dataObject.containsTable("ResourceLease") && ownerDO != null){
                        if(ownerDO.containsTable("ResourceLease")){
                        Row resourceLeaseRow = dataObject.getFirstRow("ResourceLease");
                        dataObject.deleteRow(resourceLeaseRow);
                        }
                    }
                    dataObject.merge(ownerDO);
                }

                Row resourceOwner = null;
                resourceOwner = dataObject.getFirstRow("ResourceOwner");  //Getting the changed data object after adding user/group details
                Long resourceOwnerId = (Long)resourceOwner.get("USERID"); 
                Long deptId = (Long)resourceOwner.get("DEPTID");
                if(resourceOwnerId != null) {
                    apiRequest.setTransientValue("isUser", true);
                    apiRequest.setTransientValue("userId", resourceOwnerId);
                    apiRequest.setTransientValue("resStateID", resourceStateId);
                }
            }
            else {
                Row stateHistoryRow = new Row("ResourceStateHistory");
                stateHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                stateHistoryRow.set("RESOURCESTATEID", resourceStateId);
                stateHistoryRow.set("STARTTIME", new Long(System.currentTimeMillis()));
                stateHistoryRow.set("USERID",userId);
                stateHistoryRow.set("COMMENTS",apiRequest.inputData.getCurrentBeanObject().opt("state_history_comments"));
                dataObject.addRow(stateHistoryRow);
        }
        if(dataObject.containsTable("Barcodes")) {
            AssetApiUtil.addBarcodeRowToDO(dataObject,resourceId);
        }
        
        if(dataObject.containsTable("ResourceToCost")) {
            updateCost(dataObject,resourceId,true);
        }
		
        AssetBean bean = (AssetBean) apiRequest.inputData.getCurrentBeanObject();
        AssetApiUtil assetApiUtil = AssetApiUtil.getInstance();
        assetApiUtil.add(bean,dataObject,apiRequest);
        if(ownerDO != null && ownerDO.containsTable("ResourceAssociation"))
        {
        	Row asstRow = ownerDO.getFirstRow("ResourceAssociation");
        	Long asstAssetId = (Long)asstRow.get("ASSTTORESOURCEID");
	        AssetApiUtil.getInstance().updateAssetCosts(dataObject,asstAssetId,true);
        }

        //Update the space of the asset
        if(dataObject.containsTable("SpaceToAssetMapping")) {
            Row spaceRow = dataObject.getRow("SpaceToAssetMapping");
            if(spaceRow.get("SPACEID") == null) {
                dataObject.deleteRow(spaceRow);
            }
        }

        if(bean.has("linked_instance") && bean.has("linked_entity") && bean.get("linked_instance") != null && bean.get("linked_entity") != null){
            Object associatedInstanceId = dataObject.getFirstValue("Resources","RESOURCEID");
            Object associatedEntityId = dataObject.getFirstValue("Resources","ENTITY_ID");
            Object instanceId = bean.getJSONObject("linked_instance").getLong("id");
            Object entityId = bean.getJSONObject("linked_entity").getLong("id");
            CMDBApiUtil.getInstance().updateEntityInstanceAssociationRow(dataObject, instanceId, entityId, associatedInstanceId, associatedEntityId);
        }
        
        return dataObject;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        EntityOperation operation = apiRequest.operation;
        String operationName = apiRequest.convenienceOperationName;
        if(operationName.equals("copy")){
            InputData input = apiRequest.inputData;
            JSONObject inputObj = input.getInputJSON();
            if(inputObj != null){
            	Long userID = AssetAPIRequestUtil.getUserID(apiRequest);
            	AssetBean entityBeanObject = (AssetBean) SDPAPIUtil.getEntityBeanObject(apiRequest.entity.getName(), apiRequest.entityId);
            	Long stateID = entityBeanObject.getAssetStateID();
            	if(!AssetEntityUtil.getInstance().isStateExcludedForLinks(stateID) && (!ServiceDeskUtil.getInstance().isRestrictedAccess("Assets",userID) || (AssetUtil.getInstance().isUserAllowed(userID,apiRequest.entityId))))
            	{
		            int i = Integer.parseInt((String)inputObj.getJSONObject("copy").get("number_copies"));
		
		            if (i <= 0) {
		                EntityMessages em = new EntityMessages();
		                em.addLocalizedSuccessMessage("sdp.security.settings.api.negative.value.errmsg");
		                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("copy_asset",false);
		                er.addMessages(em);
		                return new APIResult(er);
		            }
		
		            Long allowedAssetCount = AssetEntityUtil.getInstance().getAllowedLicenseCount();
		            if(allowedAssetCount != null && MDHSettings.getInstance().isITHelpdesk()) {
		                if(AssetDOUtil.getInstance().isITAsset(entityBeanObject.getAssetCategoryID(),entityBeanObject.getAssetTypeID())){
		                    long assetCount = AssetEntityUtil.getInstance().getLicensedAssetCount(0l);
		                    if(allowedAssetCount < (assetCount + i)) {
		                        throw new SDPAPIException("asset.it.add.license.error",new Object[] {allowedAssetCount},7001,(String) null);
		                    }
		                }
		            }

		            JSONObject metaInfo = this.getMetaInfoFor(apiRequest);
		            JSONObject inpObj = AssetCopyUtil.getInstance().getInputForCopy(metaInfo, entityBeanObject);
		            
		            String apiName = apiRequest.entity.getName();
		            JSONArray arr = new JSONArray();
		            for (int x = 0; x < i; x++) {
		                arr.put(new JSONObject(inpObj.toMap()));
		            }
		
		            HashMap transKeys = AssetCopyUtil.getInstance().getTransKeys(entityBeanObject);
		
		            APIRequest res = SDPAPIUtil.invokeBulkAddAPI(apiName, null, arr, userID, false, false, true, false, (HashMap) transKeys, false, true);
		            if(!res.er.getMessages().isEmpty()) {
				int result_count = 0;
	                	for (EntityMessages message : res.er.getMessages()) {
		                if(message.getMessagesJSON(null,true).get("status").equals(MessageType.SUCCESS.name().toLowerCase())) {
		                    result_count++;
		                }
	                	}
				if(result_count > 0) {
				    entityBeanObject.setHistoryDescription("Number Of Copies : "+ result_count);
				    DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
				    Row assetHistoryRow = new Row("AssetHistory");
                	            fillHistoryRow(assetHistoryRow, apiRequest.convenienceOperationName,userID,this.getHistoryDescription(apiRequest.convenienceOperationName,entityBeanObject),dataObject,null,null,new JSONObject().put("RESOURCEID",apiRequest.entityId));
		                    dataObject.addRow(assetHistoryRow);
				    ResourcesUtil.getInstance().add(dataObject);
				}
				
		            }
		            return new APIResult(res.er);
            	}
            	else
            	{
            		throw new SDPAPIException(4002);
            	}
            }
        } else if ("modify_type".equals(operationName) || "assign_to_department".equals(operationName)) {
           this.edit(apiRequest);
           return new APIResult(apiRequest.er);
        }else if ("scan_info".equals(operationName)) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("scan_info");
            EntityMessages messages = new EntityMessages();
            JSONObject result = AssetApiUtil.getInstance().getScanInfoData();
            JSONArray links = AssetApiUtil.getInstance().getScanInfoLinks(apiRequest);
            er.setLinks(links);
            er.setData(result);
            er.addMessages(messages);
            return new APIResult(er);
        }
	     else if ("state_history".equals(apiRequest.convenienceOperationName)) {
	    	 if(!AssetUtil.getInstance().isUserAllowed(apiRequest.userId,apiRequest.entityId)){
	    		 EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("scan_info");
		         EntityMessages messages = new EntityMessages();
		         SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);
		         messages.addFailure(new SDPAPIException(bnd.getString("api.validation.unauthorised"), 4002));
		         er.addMessages(messages);
		         return new APIResult(er);
	    	 }
	         return getStateHistoryDetails(apiRequest.entityId);
	     }
           else if("get_unknown_devices".equals(apiRequest.convenienceOperationName)) {
            return CMDBApiUtil.getInstance().getUnknownDevices(apiRequest);
             }
        return super.handleOperation(apiRequest);
    }
}
