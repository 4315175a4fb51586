package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.AssetField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetActivityUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstant;
import com.calvodex.sdpod.v3api.utils.AssetConstants;
import com.calvodex.sdpod.v3api.utils.AssetDetailApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetFieldUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryConstant;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryGroupUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryDiffDO;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryMappingDO;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.CommonAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetHandler extends DynamicEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(AssetHandler.class.getName());

    @Override
    protected boolean includeFieldInMetainfo(Field field,InputData inputData, NavigationInfo parentInfo){
        // Fields that fail the validity check skip every rule below and are decided by the parent
        // alone.
        if(CommonUtil.isValid(field)) {

            // Internal fields are hidden in every context.
            if (field.isInternal()) {
                return false;
            }
            
        	String context = AssetAPIRequestUtil.getContextParam(inputData);
            // Import lists only writable fields that have a display key. Static boolean fields are
            // left out, and so are mobile device network adapters. Child fields used for import
            // are always kept.
            if ("import".equals(context)) {
                if (field.isReadOnly()) {
                    return false;
                }
                if (field.getDisplayKey() == null) {
                    return false;
                }
                if(FieldType.BOOLEAN.equals(field.getFieldType()) && !field.isDynamicField()){
                    return false;
                }
                if (entity!=null && "asset_mobile_devices".equalsIgnoreCase(entity.getName()) && "network_adapters".equalsIgnoreCase(field.getName())) {
                    return false;
                }
                HashMap<String, List> childEntityFieldsMap = AssetApiUtil.getInstance().getChildFieldsForImport();
                if(childEntityFieldsMap.containsKey(field.getName())) {
                    return true;
                }
            }else if("advanced_filter".equals(context)) {

                if(AssetConstant.FIELDS_NOT_NEEDED_IN_ADVANCED_FILTER.contains(field.getName())){
                    return false;
                }
                if(field.isUDFFieldHolder()){
                    return true;
                }

                if(field.isAddRefEntityEnabled() && field.isCollection()){
                    return true;
                }
                if(field.isIdentifier() || field.isDummyColumn() || field.isEncrypted()){
                    return false;
                }
                // A column that is not searchable stays filterable only when it is a date,
                // datetime, double or memory field.
                if(!field.isSearchableColumn()){
                    return FieldType.DATE.equals(field.getFieldType()) || FieldType.DATETIME.equals(field.getFieldType()) || FieldType.DOUBLE.equals(field.getFieldType()) || FieldType.MEMORY.equals(field.getFieldType());
                }

            }else if("history".equals(context)){
                // History decides here and never reaches the parent: a field is shown if it
                // belongs to the list view or the detail view.
                return AssetField.includedForView(field, "for_list_view", AssetFieldUtil.getInstance().getListViewFieldList(entity, AssetAPIRequestUtil.getAPIRequest())) || AssetField.includedForView(field, "for_detail_view", AssetDetailApiUtil.DETAILS_VIEW_FIELDS);
            }else if("reports".equalsIgnoreCase(context)){
                // Reports drop fields without a display key, collections, identifiers and the
                // listed fields.
                if (field.getDisplayKey() == null) {
                    return false;
                }
                if (field.isCollection()) {
                    return false;
                }
                if (field.isIdentifier()) {
                    return false;
                }
                if(AssetConstant.FIELDS_NOT_NEEDED_IN_REPORTS.contains(field.getName())){
                    return false;
                }
            }else if("udf_refer_entity_fields".equalsIgnoreCase(context)){
                // For UDF reference fields, only the required asset fields are listed, and the
                // parent is not asked.
                ArrayList REQUIRED_FIELDS = AssetConstants.ASSET_UDF_REQUIRED_FIELDS;
                String fieldName = field.getName();
                if(REQUIRED_FIELDS.contains(fieldName)){
                    return true;
                }
                return false;
            }
			else if (field.isCollection() && field.isAddRefEntityEnabled()) {
                return true;
            }


            String fieldName = field.getName();
            // Linked instance fields need the ViewAssociatedCI role, a license other than
            // Professional and the CMDB module. Any error while checking hides the field.
            if((fieldName.equals("linked_instance")||fieldName.equals("linked_entity"))){
                try {

                    Boolean isLinkedInstancesAllowed = (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedCI")) && !ServiceDeskUtil.getInstance().getLicenseType().equals("Professional") && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule");
                    if(!isLinkedInstancesAllowed) {
                        return false;
                    }
                } catch(Exception e){
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    return false;
                }
            }
        }
        return super.includeFieldInMetainfo(field,inputData,parentInfo);
    }

    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {

        Field idField = EntityFields.getIdentifierField(entity);
        Long id = apiRequest.inputData.getCurrentEntityID();

        ArrayList<Long> htmlAttachments = new ArrayList<>();
        // Attachments are collected before any row is deleted; a failure here is only logged, and
        // the delete still goes ahead.
        ArrayList<File> historyAttachments = new ArrayList<>();

        try {
            // get the attachment before deleting
            getAttachmentstoDelete(htmlAttachments, historyAttachments);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        // Entities with a personality name are removed by deleting one row per table from the
        // loaded DataObject and saving it. No system log or UDF cleanup runs on this path.
        if (entity.getPersonalityName() != null) {
            List<String> tableNames = entityDO.getTableNames();
            for(String table: tableNames){
                Row rowToBeDeleted = entityDO.getRow(table);
                if(rowToBeDeleted != null){
                    entityDO.deleteRow(rowToBeDeleted);
                }
            }
            ResourcesUtil.getInstance().update(entityDO);
        }
        else {
            new Row(idField.getTableName());
            Criteria cri = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), new Long[]{id}, 8);
            ResourcesUtil.getInstance().delete(cri);

            UDFValueHandler.deleteUDFData(entity, id);

            // This is the only delete path that writes a system log, and the override below logs
            // nothing but DELETE.
            populateSystemLog(entityJSON, EntityOperation.DELETE);
        }
        // Cacheable entities are dropped from the cache on both delete paths.
        if (entity.isCacheable()) {
            ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, entityJSON, id, EntityOperation.DELETE); // to support the cachable entity to remove from cache
        }

        deleteHTMLContent(id, apiRequest, htmlAttachments);

        this.deleteRecentItems(id, entity);

        Long entityInstace = id;
        Long[] temp = new Long[]{entityInstace};
        // CMDB associations that point at this instance are removed for both delete paths.
        CMDBApiUtil.getInstance().deleteEntityInstanceAssociation(temp, CustomModuleUtil.getEntityID(entity.getName()), false);
    }

    @Override
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldOrColDiff) {
        if(operation.equals(EntityOperation.DELETE)) {
            super.populateSystemLog(resultJSON, operation, fieldOrColDiff);
        }
    }

    @Override
    protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalinfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();

        // Fill the generated values of the history row
        DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
        tempDO.addRow(r);
        tempDO = DataAccessUtil.getInstance().fillGeneratedValues(tempDO);

        // A group ID already held for this request is reused, so every history row in the request
        // shares one group. Otherwise a new group row is built.
        Long historyGroupId = AssetHistoryGroupUtil.getInstance().getGroupID(apiRequest);
        Row groupRow = new Row("AssetHistoryGroup");
        if (historyGroupId != null) {
            groupRow.set("HISTORYID", historyGroupId);
        } else {
            groupRow = fillHistoryGroupRow(r, apiRequest, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalinfo);
        }

        JSONObject assetHistoryDetails = AssetHistoryUtil.getInstance().getAssetHistoryDetail(apiRequest, additionalinfo);
        // The group ID reaches the parent only through these details; the caller's additionalinfo
        // is not passed on as is.
        assetHistoryDetails.put("GROUP_ID", groupRow.get("HISTORYID"));

        super.fillHistoryRow(r, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, assetHistoryDetails);
    }

    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        APIRequest apiReq = APIContext.getAPIRequest();
        SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(entityObj.getName());
        if(CommonUtil.isValidCollection(historyDiffValues)) {
            // When the sub history diff applies, no diff rows are written here at all.
            if(AssetHistoryDiffUtil.getInstance().isSubHistoryDiff(moduleDetail, entityObj)) { // returns on detecting the sub_history_diff
                return;
            }
            Field parent_field = CommonAPIRequestUtil.getParentField(apiReq);
            for (FieldDiff fieldDiff : historyDiffValues) {
                Field field = AssetHistoryUtil.getInstance().getField(entityObj, fieldDiff);
                // Fields listed in ASSET_HISTORY_FIELDS are left out of the filter and the diff.
                if(CommonUtil.isValid(field) && !AssetHistoryConstant.ASSET_HISTORY_FIELDS.contains(field.getName())) {
                    if(newDO.containsTable("AssetHistory")){
                        AssetHistoryUtil.getInstance().fillHistoryFilter(newDO.getFirstRow("AssetHistory"), field);
                    }

                    // Under a parent field, only the first identifier field is recorded, against
                    // the parent field, and the loop stops there. Without one, every remaining
                    // field gets its own diff row.
                    if (CommonUtil.isValid(parent_field)) {
                        if (field.isIdentifier()) {
                            AssetHistoryDiffUtil.getInstance().getAssetHistoryDiff(historyRow, apiReq, newDO, parent_field, entity.getHistoryDiffTable(), fieldDiff.getOldValue(), fieldDiff.getNewValue());
                            break;
                        }
                    } else {
                        AssetHistoryDiffUtil.getInstance().getAssetHistoryDiff(historyRow, apiReq, newDO, field, entity.getHistoryDiffTable(), fieldDiff.getOldValue(), fieldDiff.getNewValue());
                    }
                }
            }
        }
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        Long userId = APIContext.getLoggedInUserId();
        String hisdiff = entity.getHistoryDiffTable();
        List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
        // The diff is also computed when only the parent entity keeps history, so the caller gets
        // it back. A history row below is written only when this entity keeps history itself.
        if(!operation.equals("delete") && (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded()))) {
            // For delete the list stays empty, so a delete still writes a history row but never
            // any diff rows.
            historyDiffValues = getDiff(olddo, newdo);
            getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
        }
        if (entity.isHistoryNeeded() && newdo != null) {
            Row row = null;
            Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);

            // An edit without any difference adds no history
            if (!operation.equals("edit") || !historyDiffValues.isEmpty()) {
                row = new Row("AssetHistory");
                row.set(entity.getHistoryFKCol(), id);
                fillHistoryRow(row, getOperationNameForHistory(entity, operation, entityIDMap), userId, desc, newdo, null, entityIDMap, null);
                newdo.addRow(row);

                // Generated values are filled right after the row is added, so the row has its ID
                // before it is handed to the sub request details and the diff rows.
                newdo = DataAccessUtil.getInstance().fillGeneratedValues(newdo);

                APIRequest apiRequest = APIContext.getAPIRequest();
                AssetHistoryUtil.getInstance().setHistoryDetailsForSubRequest(apiRequest, row);
                if (CommonUtil.isValidString(hisdiff)) {
                    fillHistoryDiffRow(entity, historyDiffValues, hisdiff, newdo, olddo, row);
                }
            }
        }

        // Space history applies only to edits on a service desk build with the Space module
        // enabled and a helpdesk portal named "facility". Both beans must be present for an edit.
        if (operation.equals("edit") && ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("Space") && ("facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk()))) {
            Long oldSpaceId = null;
            Long newSpaceId = null;
            // A missing or JSON-null space leaves the ID null, so both assigning and removing a
            // space are passed on.
            if (oldBean.has("space") && !oldBean.isNull("space")) {
                oldSpaceId = Long.parseLong(oldBean.getJSONObject("space").get("id").toString());
            }
            if (newBean.has("space") && !newBean.isNull("space")) {
                newSpaceId = Long.parseLong(newBean.getJSONObject("space").get("id").toString());
            }
            // The bridge is loaded by class name at run time; a missing class fails the whole
            // history call.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            sdpBridge.addHistoryForSpaceAssetAsso(oldSpaceId, newSpaceId, id);
        }
        return historyDiffValues;
    }

    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Child history is skipped while the parent asset is still being added. The cast holds
        // because only sub requests reach it.
        if(apiRequest.isSubRequest() && EntityOperation.ADD.equals(((APIRequest.SubApiRequest) apiRequest).getParentRequest().operation)){
            return;
        }
        List<FieldDiff> differingValues = getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO);
        // Attachment changes also mark the asset as modified in its activity.
        if(childEntity.getName().equals("attachment")){
            AssetActivityUtil.getInstance().updateForModify(APIContext.getAPIRequest());
        }
        addHistoryForAssetChildEntity(childEntity, operation, desc, differingValues, childDO, entityIDMap);
    }

    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalinfo) throws Exception {
        addHistoryForAssetChildEntity(childEntity, operationName, desc, differingValues, newdo, entityIDMap);
    }

    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
        // Each key of the partial object becomes one diff: ADD gives (null, value), DELETE gives
        // (value, null). Any other operation yields an empty list.
        List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
        Iterator<?> iterator = partialObj.keys();
        APIRequest apiRequest = APIContext.getAPIRequest();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value = partialObj.get(key);
            Field field = childEntity.getFieldByName(key);
            String fieldOrColName = getColumnNameForHistoryDiff(field);
            // Reference values are recorded by name rather than by ID.
            if(CommonUtil.isValid(value) && field.getRefEntityName() != null){
                value = getNameForReferEntity(value, field);
            }
            EntityOperation operation = apiRequest.operation;
            if (EntityOperation.ADD.equals(operation)) {
                historyDiffValues.add(new FieldDiff(fieldOrColName, null, value));
            } else if (EntityOperation.DELETE.equals(operation)) {
                historyDiffValues.add(new FieldDiff(fieldOrColName, value, null));
            }
        }
        return historyDiffValues;
    }
    @Override
    protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {
        // The sub history tables are appended to the caller's list before the parent builds the
        // query, so the caller's list grows too.
        tableList.add("AssetSubHistoryMapping");
        tableList.add("AssetSubHistory");
        tableList.add("AssetSubHistoryDiff");
        SelectQuery selectQuery = super.buildHistorySelectQuery(tableList,navigationInfo);
        selectQuery.addSelectColumns(AssetSubHistoryMappingDO.getInstance().getSubHistoryDiffViewColumns());
        selectQuery.addSelectColumns(AssetSubHistoryDiffDO.getInstance().getSubHistoryDiffViewColumns());
        return selectQuery;
    }

    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception
    {
        APIRequest apiRequest = APIContext.getAPIRequest();

        // In a sub request under an IT asset, the parent asset's ID is taken for the matching reference field
        if(apiRequest.isSubRequest() && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest) ) ) {
            Entity parentEntity = CommonAPIRequestUtil.getParentEntity(apiRequest);
            String parentEntityName = parentEntity.getName();
            String referringFieldName = referringField.getName();
            Long referEntityID = CommonAPIRequestUtil.getParentID(apiRequest);
            AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance();

            if(CommonUtil.isValidString(parentEntityName) && CommonUtil.isValidString(referringFieldName) && CommonUtil.isValidLong(referEntityID) && assetModuleEntityUtil.isITAsset(parentEntityName)) {
                // "asset" matches under any IT asset parent, whatever its hierarchy.
                if ("asset".equals(referringFieldName)) {
                    return referEntityID;
                } else if (assetModuleEntityUtil.isComputerHierarchy(parentEntity) && "computer".equals(referringFieldName)) {
                    return referEntityID;
                } else if (assetModuleEntityUtil.isMobileDeviceHierarchy(parentEntity) && "mobile_device".equals(referringFieldName)) {
                    return referEntityID;
                } else if (assetModuleEntityUtil.isPrinterHierarchy(parentEntity) && "printer".equals(referringFieldName)) {
                    return referEntityID;
                } else if (assetModuleEntityUtil.isRoomSensorHierarchy(parentEntity) && "room_sensor".equals(referringFieldName)) {
                    return referEntityID;
                } else if (assetModuleEntityUtil.isRouterHierarchy(parentEntity) && "router".equals(referringFieldName)) {
                    return referEntityID;
                } else if (assetModuleEntityUtil.isStorageDeviceHierarchy(parentEntity) && "storage_device".equals(referringFieldName)) {
                    return referEntityID;
                } else if (assetModuleEntityUtil.isSwitchHierarchy(parentEntity) && "switch".equals(referringFieldName)) {
                    return referEntityID;
                } else if (assetModuleEntityUtil.isVideoEncoderHierarchy(parentEntity) && "video_encoder".equals(referringFieldName)) {
                    return referEntityID;
                }
            }
        }

        return super.checkAllowedValueAndGetID(referringEntity, referringField,referringEntityId,  thisEntityJSON, currentValueInDB);
    }

    @Override
    protected Criteria hierarchyScopingCriteria()
    {
        String filterByName = AssetAPIRequestUtil.getAssetFilterByName();

        // For the "all_asset_entity" filter a non-dynamic entity is not scoped at all. A dynamic
        // one is limited to resources whose ENTITY_ID is the asset_asset module or one of its
        // child modules.
        if ("all_asset_entity".equals(filterByName)) {
            if (!entity.isDynamicEntity()) {
                return null;
            }
            Long moduleID = AssetModuleEntityUtil.getInstance().getID("asset_asset");
            ArrayList<Long> childrensList = CustomModuleUtil.getChildModules(moduleID);
            // The module itself is added, since the child list holds only its children.
            childrensList.add(moduleID);
            return new Criteria(Column.getColumn("Resources", "ENTITY_ID"), childrensList.toArray(), 8);
        }

        return super.hierarchyScopingCriteria();
    }

    public boolean fetchFieldsFromDB(SDModuleDetail module)
    {
        return false;
    }

    @Override
    public Entity getModuleEntity(){
        return Entity.getByName("asset_module");
    }

}
