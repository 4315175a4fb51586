/*
 * Builds and links asset history records for asset API requests. One group of methods finds the
 * asset bean behind a request, whether it is the request's own bean or the parent reached through
 * navigation info, and reads operation, status, identifier and description values from it for a
 * history row. Another group stamps an existing history group and history ID onto every bean a
 * request touches: sub-requests, their parents, navigation parents and input data. The last group
 * filters queued events to those needing sub-entity history and builds the row itself through
 * AssetHistoryDO.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetHistoryGroupBean;
import com.calvodex.sdpod.v3api.bean.AssetOperationCodeBean;
import com.calvodex.sdpod.v3api.bean.AssetOperationDataSourceInfoBean;
import com.calvodex.sdpod.v3api.bean.AssetOperationStatusBean;
import com.calvodex.sdpod.v3api.bean.AssetOperationTriggerBean;
import com.calvodex.sdpod.v3api.bean.AssetSubBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.QEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AssetHistoryUtil {

    protected static final Logger LOGGER = Logger.getLogger(AssetHistoryUtil.class.getName());

    /**
     * Lazily created shared instance returned by getInstance; the class keeps no other instance
     * state, so every caller shares the same stateless helper.
     */
    private static AssetHistoryUtil assetHistoryUtil = null;

    public static AssetHistoryUtil getInstance() {

        if (assetHistoryUtil == null) {
            assetHistoryUtil = new AssetHistoryUtil();
        }

        return assetHistoryUtil;
    }

    /**
     * Resolves the entity field that a diff refers to by its field or column name, so callers can
     * pass the result to fillHistoryFilter.
     */
    public Field getField(Entity entity, FieldDiff fieldDiff) {

        String fieldName = fieldDiff.getFieldOrColName();
        return EntityFields.getFieldByName(entity, fieldName);
    }

    /**
     * Both checks run in sequence, so when an imported ADD request also carries a non-null
     * linked_instance, the sync-rule text overwrites the import text.
     */
    public void fillHistoryDescription(APIRequest apiRequest, AllAssetBean bean) throws Exception {

        if (apiRequest != null && apiRequest.requestPolicy != null && apiRequest.requestPolicy.isImport) {
            bean.setHistoryDescription("Operation done via XLS, CSV, XLSX import");
        }

        if (apiRequest != null && EntityOperation.ADD == apiRequest.operation && bean.has("linked_instance") && bean.get("linked_instance") != null) {
            bean.setHistoryDescription("Asset added via sync rule");
        }
    }

    /**
     * Each value is applied independently: an invalid group leaves the bean's group untouched
     * while a valid ID is still set, and the reverse also holds.
     */
    public void setHistoryDetailsInBean(AssetBean assetBean, AssetHistoryGroupBean assetHistoryGroupBean, Long assetHistoryID) {

        if (CommonUtil.isValidEntityBeanObject(assetHistoryGroupBean)){
            assetBean.setHistoryGroup(assetHistoryGroupBean);
        }
        if (CommonUtil.isValidLong(assetHistoryID)){
            assetBean.setHistoryID(assetHistoryID);
        }
    }

    /**
     * Dispatches on the bean's runtime type; sub-asset beans are handed to AssetSubHistoryUtil,
     * asset beans are stamped here, and any other type or null is silently ignored.
     */
    public void setHistoryDetailsForBeanObject(EntityBeanObject entityBeanObject,  AssetHistoryGroupBean assetHistoryGroupBean, Long assetHistoryID){

        if (entityBeanObject instanceof AssetSubBean){

            AssetSubHistoryUtil.getInstance().setHistoryDetails((AssetSubBean) entityBeanObject, assetHistoryGroupBean, assetHistoryID);
        }
        else if (entityBeanObject instanceof AssetBean){

            setHistoryDetailsInBean ((AssetBean) entityBeanObject, assetHistoryGroupBean, assetHistoryID);
        }
    }

    public void setHistoryDetailsInCurrentBeanObject(APIRequest apiRequest, AssetHistoryGroupBean assetHistoryGroupBean, Long assetHistoryID){

        // Resolves the request's current bean through AssetAPIRequestUtil, then relies on the type
        // dispatch above, so a non-asset bean yields no change.
        EntityBeanObject entityBeanObject = AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
        setHistoryDetailsForBeanObject(entityBeanObject, assetHistoryGroupBean, assetHistoryID);
    }

    /**
     * Stamps the same group and history ID onto every bean in a bulk input; an array that fails
     * the validity check leaves all beans unchanged.
     */
    public void setHistoryDetailsForBulk(InputData inputData, AssetHistoryGroupBean assetHistoryGroupBean, Long assetHistoryID){

        EntityBeanObject[] beanArray = inputData.getBeanObjectArrayInInput();
        if (CommonUtil.isValidArray(beanArray)){

            for (EntityBeanObject entityBeanObject : inputData.getBeanObjectArrayInInput()) {

                setHistoryDetailsForBeanObject(entityBeanObject, assetHistoryGroupBean, assetHistoryID);
            }
        }
    }

    /**
     * Does nothing unless the group bean passes the validity check, so a history ID alone is never
     * pushed into input data here; bulk requests stamp every input bean, others only the single
     * input bean.
     */
    public void setHistoryDetailsInInputData(APIRequest apiRequest, AssetHistoryGroupBean assetHistoryGroupBean, Long assetHistoryID){

        if (assetHistoryGroupBean instanceof AssetHistoryGroupBean && CommonUtil.isValidEntityBeanObject(assetHistoryGroupBean)){

            InputData inputData = apiRequest.inputData;
            if(inputData != null) {

                if (apiRequest.isBulkOperation()) {

                    setHistoryDetailsForBulk(apiRequest.inputData, assetHistoryGroupBean, assetHistoryID);
                } else {

                    EntityBeanObject entityBeanObject = inputData.getBeanObjectInInput();
                    setHistoryDetailsForBeanObject(entityBeanObject, assetHistoryGroupBean, assetHistoryID);
                }
            }
        }
    }

    /**
     * For each sub-request, stamps the request's own bean, the navigation parent when deleting,
     * the parent request's current bean, and finally the input data, so every object later read
     * for history carries the same group and history ID.
     */
    public void historyDetailsForSubRequest(List<APIRequest.SubApiRequest> subRequestList, AssetHistoryGroupBean assetHistoryGroupBean, Long assetHistoryID){

        if (CommonUtil.isValidList(subRequestList)) {

            for (APIRequest.SubApiRequest request : subRequestList){

                setHistoryDetailsInCurrentBeanObject(request, assetHistoryGroupBean, assetHistoryID);

                // Delete sub-requests get the navigation parent stamped as well, presumably
                // because the deleted object itself cannot carry the history link afterwards.
                if (Boolean.TRUE.equals(CommonAPIRequestUtil.isDeleteOperation(request))){

                    setHistoryDetailsInNavigationInfo(request, assetHistoryID, assetHistoryGroupBean);
                }

                APIRequest parentRequest = CommonAPIRequestUtil.getParentAPIRequest(request);

                if(parentRequest != null){

                    setHistoryDetailsInCurrentBeanObject(parentRequest, assetHistoryGroupBean, assetHistoryID);
                }

                setHistoryDetailsInInputData(request, assetHistoryGroupBean, assetHistoryID);

            }
        }
    }

    /**
     * Reads GROUP_ID and HISTORYID from the saved history row and spreads them across all sibling
     * sub-requests; when the group ID is invalid nothing is stamped at all, even if HISTORYID is
     * set.
     */
    public void setHistoryDetailsForSubRequest(APIRequest apiRequest, Row assetHistoryRow) throws Exception {

        Long assetHistoryGroupID = assetHistoryRow.getLong("GROUP_ID");
        Long assetHistoryID = assetHistoryRow.getLong("HISTORYID");

        if (CommonUtil.isValidLong(assetHistoryGroupID)){

            AssetHistoryGroupBean assetHistoryGroupBean = AssetHistoryGroupUtil.getInstance().getTempBean(assetHistoryGroupID);
            List<APIRequest.SubApiRequest> subRequestList=  null;
            // A sub-request looks up its siblings through its parent, while a top-level request
            // uses its own list, so both reach the same list of sub-requests.
            if (apiRequest.isSubRequest()) {

                APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
                subRequestList = parentRequest.subRequest;
            }
            else{
                subRequestList = apiRequest.subRequest;
            }
            historyDetailsForSubRequest(subRequestList, assetHistoryGroupBean, assetHistoryID);
        }
    }

    /**
     * Prefers the parent request's current bean; if that is not an asset bean it falls back to the
     * navigation parent bean of this request, and stamps only when one of them is an AssetBean.
     */
    public void setHistoryDetailsInNavigationInfo(APIRequest apiRequest, Long assetHistoryID, AssetHistoryGroupBean assetHistoryGroupBean){

        APIRequest parentRequest = CommonAPIRequestUtil.getParentAPIRequest(apiRequest);
        EntityBeanObject parentBean = CommonAPIRequestUtil.getCurrentBeanObject(parentRequest);

        if (!(parentBean instanceof AssetBean)){

            parentBean = CommonAPIRequestUtil.getParentBean(apiRequest);
        }

        if (parentBean instanceof AssetBean){

            setHistoryDetailsInBean((AssetBean) parentBean, assetHistoryGroupBean, assetHistoryID);

        }
    }

    /**
     * Loads the history group as a temporary asset_history_group bean using the group ID from the
     * row; if the ID is invalid or the lookup yields another type, the group stays null and only
     * the history ID can be stamped.
     */
    public void setHistoryDetailsInNavigationInfo(APIRequest apiRequest, Row assetHistoryRow) throws Exception {

        Long assetHistoryGroupIDFromRow = AssetHistoryDO.getInstance().getGroupID(assetHistoryRow);
        AssetHistoryGroupBean assetHistoryGroupBean = null;

        Long assetHistoryIDFromRow = assetHistoryRow.getLong("HISTORYID");

        if (CommonUtil.isValidLong(assetHistoryGroupIDFromRow)) {

            EntityBeanObject entityBeanObject = EntityBeanUtil.getTempObject("asset_history_group", assetHistoryGroupIDFromRow);

            if (CommonUtil.isValidEntityBeanObject(entityBeanObject) && entityBeanObject instanceof AssetHistoryGroupBean) {

                assetHistoryGroupBean = (AssetHistoryGroupBean) entityBeanObject;
            }

        }
        setHistoryDetailsInNavigationInfo(apiRequest, assetHistoryIDFromRow, assetHistoryGroupBean);
    }

    /**
     * Maps a field name to a filter category: state gives 1, user, department or used_by_asset
     * give 2, any other valid name gives 3; an invalid field or name gives null.
     */
    private Integer getFilterType(Field field) {

        Integer fieldType = null;
        if (CommonUtil.isValid(field)) {

            String fieldName = field.getName();

            if (CommonUtil.isValidString(fieldName)) {

                if ("state".equals(fieldName)) {

                    fieldType = 1;
                } else if ("user".equals(fieldName) || "department".equals(fieldName) || "used_by_asset".equals(fieldName)) {

                    fieldType = 2;
                }


                if (!CommonUtil.isValidInteger(fieldType)) {
                    fieldType = 3;
                }
            }
        }
        return fieldType;
    }

    /**
     * Only the four filter field names reach getFilterType, so in practice FILTER_TYPE is set to 1
     * or 2 and left unset for every other field; for example a diff on department stores
     * FILTER_TYPE 2.
     */
    public void fillHistoryFilter(Row historyRow, Field field) {

        if (CommonUtil.isValid(field)) {
            String fieldName = field.getName();

            if ("state".equals(fieldName) || "used_by_asset".equals(fieldName) || "user".equals(fieldName) || "department".equals(fieldName)) {

                historyRow.set("FILTER_TYPE", getFilterType(field));

            }
        }

    }

    /**
     * Returns the ID of the asset bean's operation status; when neither the current bean nor the
     * navigation parent is an asset bean, the ID for COMPLETE is used, but an asset bean without a
     * valid status yields null.
     */
    public Long fillOperationStatus(APIRequest apiRequest){

        Long statusID = null;

        if (apiRequest != null){

            EntityBeanObject currentBeanObject =AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
            // Sub-entity requests carry a non-asset current bean, so the asset is reached through
            // the navigation parent; the same fallback is repeated in each fill method below.
            if(!(currentBeanObject instanceof AssetBean) && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))){

                currentBeanObject=  CommonAPIRequestUtil.getParentBean(apiRequest);
            }
            if (currentBeanObject instanceof AssetBean){

                AssetBean assetBean = (AssetBean) currentBeanObject;
                if (CommonUtil.isValidEntityBeanObject(assetBean.fetchOperationStatus(null))){

                    AssetOperationStatusBean statusBeanObject = assetBean.fetchOperationStatus(null);
                    statusID = statusBeanObject.fetchID(null);
                }
            }
            else{

                statusID = AssetOperationStatusEntityUtil.getInstance().getID("COMPLETE");
            }
        }

        return statusID;
    }

    /**
     * Returns the data source info ID from the resolved asset bean, or null for a null request, a
     * non-asset bean, or an invalid data source bean.
     */
    public Long fillOperationDataSourceInfo(APIRequest apiRequest){

        Long dataSourceInfoID = null;

        if (apiRequest != null){

            EntityBeanObject currentBeanObject =AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
            if(!(currentBeanObject instanceof AssetBean) && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))){

                currentBeanObject=  CommonAPIRequestUtil.getParentBean(apiRequest);
            }
            if (currentBeanObject instanceof AssetBean){

                AssetBean assetBean = (AssetBean) currentBeanObject;

                if (CommonUtil.isValidEntityBeanObject(assetBean.fetchDataSourceInfo(null))){

                    AssetOperationDataSourceInfoBean dataSourceInfoBean = assetBean.fetchDataSourceInfo(null);
                    dataSourceInfoID = dataSourceInfoBean.fetchID(null);
                }
            }
        }

        return dataSourceInfoID;
    }

    /**
     * Returns the asset identifier text held on the resolved asset bean, or null when no asset
     * bean can be resolved from the request or its navigation parent.
     */
    public String fillAssetIdentifier(APIRequest apiRequest) {

        String identifier = null;

        if (apiRequest != null){

            EntityBeanObject currentBeanObject =AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
            if(!(currentBeanObject instanceof AssetBean) && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))){

                currentBeanObject=  CommonAPIRequestUtil.getParentBean(apiRequest);
            }
            if (currentBeanObject instanceof AssetBean){

                AssetBean assetBean = (AssetBean) currentBeanObject;
                identifier = assetBean.fetchAssetIdentifier(null);
            }
        }

        return identifier;
    }

    /**
     * Returns the operation identifier held on the resolved asset bean, or null when no asset bean
     * is found.
     */
    public String fillOperationIdentifier(APIRequest apiRequest) {

        String identifier = null;

        if (apiRequest != null){

            EntityBeanObject currentBeanObject =AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
            if(!(currentBeanObject instanceof AssetBean) && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))){

                currentBeanObject=  CommonAPIRequestUtil.getParentBean(apiRequest);
            }
            if (currentBeanObject instanceof AssetBean){

                AssetBean assetBean = (AssetBean) currentBeanObject;
                identifier = assetBean.fetchOperationIdentifier(null);
            }
        }

        return identifier;
    }

    /**
     * Returns the ID of the bean recording what triggered the operation, or null when the asset
     * bean or its trigger bean is missing or invalid.
     */
    public Long fillOperationTriggeredBy(APIRequest apiRequest) {

        Long triggerID = null;

        if (apiRequest != null){

            EntityBeanObject currentBeanObject =AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
            if(!(currentBeanObject instanceof AssetBean) && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))){

                currentBeanObject=  CommonAPIRequestUtil.getParentBean(apiRequest);
            }
            if (currentBeanObject instanceof AssetBean){

                AssetBean assetBean = (AssetBean) currentBeanObject;

                if (CommonUtil.isValidEntityBeanObject(assetBean.fetchOperationTriggeredBy(null))){
                    AssetOperationTriggerBean operationTriggerBean = assetBean.fetchOperationTriggeredBy(null);
                    triggerID = operationTriggerBean.fetchID(null);
                }
            }
        }

        return triggerID;
    }

    /**
     * Returns the ID of the asset's operation status code bean, following the same current-bean
     * then navigation-parent resolution as the other fill methods.
     */
    public Long fillOperationCode(APIRequest apiRequest) {

        Long codeID = null;

        if (apiRequest != null){

            EntityBeanObject currentBeanObject =AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
            if(!(currentBeanObject instanceof AssetBean) && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))){

                currentBeanObject=  CommonAPIRequestUtil.getParentBean(apiRequest);
            }
            if (currentBeanObject instanceof AssetBean){

                AssetBean assetBean = (AssetBean) currentBeanObject;

                if (CommonUtil.isValidEntityBeanObject(assetBean.fetchOperationStatusCode(null))){

                    AssetOperationCodeBean operationCodeBean = assetBean.fetchOperationStatusCode(null);
                    codeID = operationCodeBean.fetchID(null);
                }
            }
        }

        return codeID;
    }

    /**
     * Builds the extra detail JSON for a history entry: ENTITY_ID holds the sub-module ID of the
     * top-level request's entity, and valid entries of additionalInfo are copied after it, so an
     * ENTITY_ID key there overrides the computed one.
     */
    public JSONObject getAssetHistoryDetail(APIRequest apiRequest, JSONObject additionalInfo)
    {
        APIRequest parentRequest=null;
        JSONObject assetHistoryDetails = new JSONObject();
        parentRequest=apiRequest.isSubRequest() ? ((APIRequest.SubApiRequest) apiRequest).getParentRequest() : apiRequest;
        if(parentRequest != null ) {
            // The Asset Operation Details are common for both the main module and the submodule
            // Need to set the appropriate Id as module_id in which the operation done

            Long moduleID = parentRequest.entity.isDynamicEntity()? ((DynamicEntity) parentRequest.entity).getSubModuleId() :null;
            // For a non-dynamic entity moduleID is null, and org.json put with a null value
            // removes the key, so ENTITY_ID is then absent rather than null.
            assetHistoryDetails.put("ENTITY_ID", moduleID);
        }
        if(CommonUtil.isValidJSONObject(additionalInfo)) {
            for (Iterator<?> iterator = additionalInfo.keySet().iterator(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                Object value = additionalInfo.opt(key);

                // Values failing the validity check are skipped, so invalid entries never reach
                // the stored details.
                if (CommonUtil.isValidObject(value)) {
                    assetHistoryDetails.put(key, value);
                }
            }
        }
        return assetHistoryDetails;
    }

    /**
     * Fills the fields every history row needs: the navigation parent ID as resource, the current
     * time in milliseconds, the parent entity's sub-module ID when it is dynamic and valid, and
     * the logged-in user as owner.
     */
    private void setBasicDetails(APIRequest apiRequest, Row row, AssetHistoryDO assetHistoryDO) {

        Long entityID = CommonAPIRequestUtil.getParentID(apiRequest);
        assetHistoryDO.setResourceID(entityID, row);

        assetHistoryDO.setOperationTime(System.currentTimeMillis(), row);

        // The navigation parent entity is dereferenced directly, so the request must carry
        // navigation info that resolves to an entity.
        Entity parentEntity= CommonAPIRequestUtil.getParentEntity(CommonAPIRequestUtil.getNavigationInfo(apiRequest));

        Long parentEntityID =parentEntity.isDynamicEntity()? ((DynamicEntity) parentEntity).getSubModuleId():null;

        if(CommonUtil.isValidLong(parentEntityID)) {
            assetHistoryDO.setEntityID(parentEntityID, row);
        }
        Long userId= APIContext.getLoggedInUserId();
        assetHistoryDO.setOperationOwner(userId, row);

    }

    /**
     * Copies the description set earlier on the asset bean, for example by fillHistoryDescription;
     * an invalid description leaves the row's description unset.
     */
    private void setHistoryDescription(AssetBean assetBean, Row row, AssetHistoryDO assetHistoryDO) {

        String historyDescription = assetBean.fetchHistoryDescription(null);

        if (CommonUtil.isValidString(historyDescription)) {

            assetHistoryDO.setDescription(historyDescription, row);
        }
    }

    /**
     * Stores add, delete or edit as derived by getOperation from the request's operation.
     */
    private void setOperation(APIRequest apiRequest, Row row, AssetHistoryDO assetHistoryDO) {

        String operation = getOperation(apiRequest);
        assetHistoryDO.setOperation(operation, row);
    }

    /**
     * Creates a history row for an operation on a sub-entity of an asset and adds it to the given
     * data object; navigationInfo is dereferenced directly, and when its parent bean is not an
     * asset bean no row is added and null is returned.
     */
    public Row addRow(APIRequest apiRequest, DataObject dataObject) throws DataAccessException {

        AssetHistoryDO assetHistoryDO = AssetHistoryDO.getInstance();
        Row assetHistoryRow = assetHistoryDO.getRow();

        EntityBeanObject parentBean = apiRequest.navigationInfo.getParentBean();

        if (parentBean instanceof AssetBean) {

            AssetBean assetBean = (AssetBean) parentBean;
            setBasicDetails(apiRequest, assetHistoryRow, assetHistoryDO);
            setHistoryDescription(assetBean, assetHistoryRow, assetHistoryDO);
            setOperation(apiRequest, assetHistoryRow, assetHistoryDO);

            dataObject.addRow(assetHistoryRow);
            return assetHistoryRow;
        }
        return null;
    }

    /**
     * Looks for a history ID in order: the current bean if it is an asset or sub-asset bean,
     * otherwise the navigation parent asset bean; null when none applies.
     */
    public Long getHistoryIDForSub(APIRequest apiRequest){
        EntityBeanObject inputObject = CommonAPIRequestUtil.getCurrentBeanObject(apiRequest);
        Long historyID = null;
        if( inputObject instanceof AssetBean){
            historyID = ((AssetBean) inputObject).fetchHistoryID(null);
        }else if (inputObject instanceof AssetSubBean){
            historyID = ((AssetSubBean) inputObject).fetchHistoryID(null);
        }else{
            EntityBeanObject parentBean = CommonAPIRequestUtil.getParentBean(apiRequest);
            if (parentBean instanceof AssetBean){
                historyID = ((AssetBean) parentBean).fetchHistoryID(null);
            }
        }
        return historyID;
    }

    /**
     * Events are queued on the top-level request, so a sub-request reads its parent's list; the
     * returned list is the request's own, not a copy.
     */
    public List<QEvent> getSubQEvents(APIRequest apiRequest) {
        List<QEvent> events;
        if (apiRequest.isSubRequest()) {
            events = ((APIRequest.SubApiRequest) apiRequest).getParentRequest().qEvents;
        } else {
            events = apiRequest.qEvents;
        }
        return events;
    }

    /**
     * Selects events needing sub-entity history: same entity name and operation as the request and
     * the same navigation parent asset, with AssetSubHistoryUtil confirming the bean. A non-ADD
     * event on the parent asset itself is kept aside and appended last, only if at least one sub
     * event was selected.
     */
    public List<QEvent> getHistoryNeededEvents(List<QEvent> events, Entity entityObj, APIRequest apiRequest) {

        List<QEvent> historyNeededEvents = new ArrayList<>();

        if (events != null) {
            QEvent parentEvent = null;

            for (QEvent qEvent : events) {

                EntityBeanObject currentBean = qEvent.getBean();
                EntityBeanObject oldBean = qEvent.getOldBean();

                if (apiRequest.navigationInfo != null){

                    // Example: navigating under asset 5, an edit event whose bean is asset 5
                    // becomes parentEvent, a sub event with parent 5 continues, and one with
                    // parent 7 is skipped.
                    Long assetIDFromNavInfo = apiRequest.navigationInfo.getParentId();
                    Long assetIDFromQEvent = qEvent.getNavInfo() != null ? qEvent.getNavInfo().getParentId() : null;

                    if (currentBean instanceof AllAssetBean || oldBean instanceof AllAssetBean){

                        if (currentBean instanceof AllAssetBean){

                            assetIDFromQEvent = currentBean.getId();
                        }
                        else if (oldBean instanceof AllAssetBean){
                            assetIDFromQEvent = oldBean.getId();
                        }

                        // When several events match the parent asset, each overwrites parentEvent,
                        // so only the last one is appended.
                        if (assetIDFromNavInfo.equals(assetIDFromQEvent) && !qEvent.getOperation().equals(EntityOperation.ADD)){

                            parentEvent = qEvent;
                            continue;
                        }
                    }
                    else if (!Objects.equals(assetIDFromQEvent, assetIDFromNavInfo)){

                        continue;
                    }
                }

                String qEventEntityName = qEvent.getEntity().getName();

                if (CommonUtil.isValidString(qEventEntityName)){

                    String name = entityObj.getName();

                    if (qEventEntityName.equals(name)) {

                        // Operations are compared by identity, so only events with exactly the
                        // request's operation are considered.
                        if ( qEvent.getOperation() == apiRequest.operation) {

                            if (apiRequest.navigationInfo != null){

                                Long assetIDFromNavInfo = apiRequest.navigationInfo.getParentId();
                                Long assetIDFromQEvent = qEvent.getNavInfo() != null ? qEvent.getNavInfo().getParentId() : null;

                                if (!Objects.equals(assetIDFromQEvent, assetIDFromNavInfo)){

                                    continue;
                                }
                            }

                            // The current bean is preferred; the old bean is checked only when the
                            // current bean is null, as for a delete.
                            if (CommonUtil.isValid(currentBean) || CommonUtil.isValid(oldBean)) {

                                Boolean subHistoryNeeded = Boolean.FALSE;
                                if (currentBean != null) {

                                    subHistoryNeeded =AssetSubHistoryUtil.getInstance().isSubHistoryNeeded(currentBean);
                                }
                                else if (oldBean != null) {

                                    subHistoryNeeded =AssetSubHistoryUtil.getInstance().isSubHistoryNeeded(oldBean);
                                }

                                if (Boolean.TRUE.equals(subHistoryNeeded)) {

                                    historyNeededEvents.add(qEvent);
                                }
                            }
                        }
                    }
                }
            }
            if (!historyNeededEvents.isEmpty() && parentEvent != null){

                historyNeededEvents.add(parentEvent);
            }
        }

        return historyNeededEvents;
    }

    /**
     * Maps ADD to add and DELETE to delete; every other operation, including null, yields edit.
     */
    public String getOperation(APIRequest apiRequest) {

        String result= "edit";
        EntityOperation operation=apiRequest.operation;
        if(EntityOperation.ADD == operation) {
            result="add";
        }else if(EntityOperation.DELETE == operation) {
            result="delete";
        }
        return result;
    }
}
