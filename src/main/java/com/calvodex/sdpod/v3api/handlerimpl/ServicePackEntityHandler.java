/*
 * Serves service pack records held against resources. Queries exclude resources in the Disposed or
 * Expired state and, under restricted access, are limited to the user's sites. Authorization also
 * requires the Assets module and, under restricted access, one of two view roles. History goes to
 * AssetSubHistory/AssetSubHistoryDiff keyed by the sub-resource id, and the resulting history id
 * is placed on the bean as sub_history_id. get can be short-circuited through a SKIP_GET transient
 * value on the current request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.AssetOperationSourceEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetStateDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryDO;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServicePackEntityHandler extends DefaultEntityHandler {

    public ServicePackEntityHandler(Entity entity) {
        super(entity);
    }

    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {

        // The site criteria are added first, so the state filter below is ANDed onto them instead
        // of replacing them.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteCriteria(query, null, ServiceDeskUtil.getInstance().getUserId());
        }

        // State ids are looked up by name on every call; NOT_IN drops rows whose RESOURCESTATEID
        // matches either id.
        Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), new long[]{AssetStateDOUtil.getInstance().getResourceStateID("Disposed").longValue(), AssetStateDOUtil.getInstance().getResourceStateID("Expired").longValue()}, QueryConstants.NOT_IN);
        cri = query.getCriteria() != null ? query.getCriteria().and(cri) : cri;

        query.setCriteria(cri);

    }

    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        // Checks run in order: the parent's decision, then the Assets module, then the roles. The
        // first failure returns false.
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (!isAuthorized) {
            return isAuthorized;
        }

        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            return false;
        }

        // A restricted user with either ViewInventoryWS or ViewSoftware passes; a restricted user
        // with neither is refused.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewSoftware")) {
            return false;
        }

        return isAuthorized;
    }


    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        Long userId = APIContext.getLoggedInUserId();
        String historyTable = "AssetSubHistory";
        String hisdiff = "AssetSubHistoryDiff";
        List<FieldDiff> historyDiffValues = null;
        // A diff is computed only for non-delete operations and only when this entity or the
        // navigation parent records history. Deletes therefore return null and write a history row
        // without diff values.
        if (!operation.equals("delete") && (this.entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded()))) {
            historyDiffValues = getDiff(olddo, newdo);
            getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
        }
        if (newdo != null) {
            Row row = null;
            Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
            // An edit that changed nothing, or had no diff computed, writes no history row. Every other operation always
            // writes one, with diff rows filled from whatever diff was computed.
            if (operation.equals("edit")) {
                if (historyDiffValues != null && !historyDiffValues.isEmpty()) {
                    row = new Row(historyTable);
                    fillHistoryRow(row, getOperationNameForHistory(this.entity, operation, entityIDMap), userId, desc, newdo, null, entityIDMap, null);
                    row.set("SUBRESOURCEID", id);
                    newdo.addRow(row);
                    // hisdiff is a fixed non-null table name here, so the diff rows are always
                    // filled whenever a history row is written.
                    if (hisdiff != null) {
                        fillHistoryDiffRow(this.entity, historyDiffValues, hisdiff, newdo, olddo, row);
                    }
                }
            } else {

                row = new Row(historyTable);
                fillHistoryRow(row, getOperationNameForHistory(this.entity, operation, entityIDMap), userId, desc, newdo, null, entityIDMap, null);
                row.set("SUBRESOURCEID", id);
                newdo.addRow(row);
                if (hisdiff != null) {
                    fillHistoryDiffRow(this.entity, historyDiffValues, hisdiff, newdo, olddo, row);
                }

            }
        }

        // The history id is read from the DataObject returned by fillGeneratedValues, after the
        // history row has been added.
        newdo = DataAccessUtil.getInstance().fillGeneratedValues(newdo);
        Long subHistoryID = (Long) AssetSubHistoryDO.getInstance().getHistoryID(newdo);

        // A delete has no new bean, so the id goes on oldBean. The chosen bean must be non-null or
        // put throws.
        EntityBeanObject beanObject = operation.equals("delete") ? oldBean : newBean;
        beanObject.put("sub_history_id", subHistoryID);

        return historyDiffValues;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {

        // When the request includes SystemHotFixInfo, the first such row's workstation has its
        // AssetActivityField row stamped with the source, user and current time. The row is merged
        // into the returned DataObject through updateBlindly.
        DataObject entityDO = super.convertToDO(apiRequest);
        if (entityDO.containsTable("SystemHotFixInfo")) {
            Row row = entityDO.getFirstRow("SystemHotFixInfo");

            Long workstationId = row.getLong("WORKSTATIONID");

            // Uses the servicedesk DataAccessUtil (a direct read), not the v3api DataAccessUtil
            // imported above.
            DataObject workstationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("AssetActivityField", new Criteria(Column.getColumn("AssetActivityField", "RESOURCEID"), workstationId, QueryConstants.EQUAL));
            if (workstationDO.containsTable("AssetActivityField")) {

                Row assetActivityFieldRow = workstationDO.getFirstRow("AssetActivityField");

                assetActivityFieldRow.set("LAST_MODIFIED_SOURCE", new AssetOperationSourceEntityUtil().getId(apiRequest));
                assetActivityFieldRow.set("MODIFIEDBY", apiRequest.userId);
                assetActivityFieldRow.set("MODIFIEDTIME", System.currentTimeMillis());

                entityDO.updateBlindly(assetActivityFieldRow);
            }
        }

        return entityDO;
    }


    public void constructHistoryDiffJSON(String parentFieldDisplayName, String secPKValue, String fieldName, Object previousValue, Object currentValue, String operationName, JSONArray diff, Row diffrow) throws Exception {

        // Passed as false, so diff values are never treated as encrypted here.
        boolean isEncrypted = false;
        // The transform may return one column change as a JSONObject or several as a JSONArray.
        // Any other result adds nothing to diff.
        Object transformedObj = this.transformHistoryDiffRow(diffrow, operationName, fieldName, previousValue, currentValue, isEncrypted);

        if (transformedObj instanceof JSONObject) {
            JSONObject dr = this.getJSONForDiffRow(((JSONObject) transformedObj).getString("COLUMNNAME"), ((JSONObject) transformedObj).opt("CURRENT_VALUE"), ((JSONObject) transformedObj).opt("PREV_VALUE"), diffrow);
            // Entries that getJSONForDiffRow turns into invalid JSON are skipped; valid ones get
            // the parent field's display name and secondary key appended.
            if (CommonUtil.isValidJSONObject(dr)) {
                dr = AssetHistoryDiffUtil.getInstance().appendParentDisplayName(diffrow, dr, parentFieldDisplayName, secPKValue);
                diff.put(dr);
            }
        } else if (transformedObj instanceof JSONArray) {
            JSONArray tempArr = (JSONArray) transformedObj;

            for (int i = 0; i < tempArr.length(); ++i) {
                JSONObject tempObj = tempArr.getJSONObject(i);
                JSONObject dr = this.getJSONForDiffRow(tempObj.getString("COLUMNNAME"), tempObj.opt("CURRENT_VALUE"), tempObj.opt("PREV_VALUE"), diffrow);
                if (CommonUtil.isValidJSONObject(dr)) {
                    dr = AssetHistoryDiffUtil.getInstance().appendParentDisplayName(diffrow, dr, parentFieldDisplayName, secPKValue);
                    diff.put(dr);
                }
            }
        }

    }

    public EntityBeanObject get(Long id) throws Exception {

        APIRequest apiRequest = APIContext.getAPIRequest();

        // An absent SKIP_GET counts as false. A present value must be a Boolean or the cast
        // throws.
        Boolean skipGet = apiRequest.getTransientValue("SKIP_GET") != null ? (Boolean) apiRequest.getTransientValue("SKIP_GET") : false;

        if (skipGet) {
            // Returns an empty service_pack_installation bean without reading the id, so callers
            // that set SKIP_GET get no stored data.
            return EntityBeanObject.getNewBeanObject(Entity.getByName("service_pack_installation"));
        }

        return super.get(id);
    }

}
