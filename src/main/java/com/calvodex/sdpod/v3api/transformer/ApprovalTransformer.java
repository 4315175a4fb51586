/*
 * Shapes each approval or approval-level JSON row of the v3 API before it is returned, running the
 * parent transformation first and then approval-specific rules. For the all-approvals listing,
 * marked by the FOR_ALL_APPROVALS transient value, initListRendering bulk-loads clarification data
 * into request transient values. transformJSON then reads that data back per row, tags the row
 * with its linked module, records that module's id in a shared Module_Id_Map and strips the other
 * module keys. Other rows get level, history or approver handling and are then passed to the
 * module-specific transformer registered in MultiLevelApprovalUtil.allInstances. All state shared
 * across rows lives in transient values of the current API request.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ApprovalTransformer extends EntityTransformer {

    private static final Logger LOGGER = Logger.getLogger(ApprovalTransformer.class.getName());

    public ApprovalTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // The base transformation runs before the approval rules, so those rules act on its output
        // and may overwrite it.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        String entityName = entity.getName();
        this.transformJSON(entityJSON, listInfo, additionalInfo, navInfo, entityName);
    }

    private void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception {

        // All-approvals path. The module is the first non-null key in the fixed order request,
        // change, purchase_order, release, purchase_request. When any module is set,
        // populateMissingModules has already added the absent module keys as JSON null, so each
        // level.get below finds its key.
        if(APIContext.getAPIRequest().getTransientValue("FOR_ALL_APPROVALS") != null){
            populateMissingModules(entityJSON);
            JSONObject level = entityJSON.getJSONObject("approval_level");
            String module = null;

            if(!level.get("request").toString().equals("null")){
                module = "request";
                // Clarification data is added only for request approvals, and only when the list
                // request names a filter. The two maps come from initListRendering and are keyed
                // by approval id.
                if(APIContext.getAPIRequest().inputData.getListInfo().getFilterName() != null){
                    Long approvalId = entityJSON.getId();
                    Long  approvalStatusId = entityJSON.getJSONObject("status").getLong("id");
                    HashMap<Long, Integer> pendingClrCountMap = (HashMap<Long, Integer>) APIContext.getAPIRequest().getTransientValue("Pending_Clarifications_Count_Map");
                    HashMap<Long, Boolean> hasClarificationMap = (HashMap<Long, Boolean>) APIContext.getAPIRequest().getTransientValue("Has_Clarifications");

                    entityJSON.put("clarifications_raised", hasClarificationMap.get(approvalId));
                    // The pending count is added only while the approval's status id matches the
                    // pending-clarification status. For example, an approval in that status with
                    // two unresolved clarifications gets pending_clarification_count 2.
                    if(approvalStatusId.equals(MultiLevelApprovalUtil.pending_clarification)){//No i18n
                        int pending_clarif_count = pendingClrCountMap.get(approvalId);
                        entityJSON.put("pending_clarification_count", pending_clarif_count);//No i18n
                    }
                }
            }else if(!level.get("change").toString().equals("null")){
                module = "change";
            }else if(!level.get("purchase_order").toString().equals("null")){
                module = "purchase_order";
            }else if(!level.get("release").toString().equals("null")){
                module = "release";
            }else if(!level.get("purchase_request").toString().equals("null")){
                module = "purchase_request";
            }

            // Once a module is found, the row is finished here, so the generic handling and the
            // per-module transformer below are skipped. A row with no module set falls through to
            // them.
            if(module != null){
                entityJSON.put("associated_entity", module);
                this.updateModuleIdMapInAPIRequest(level, module);
                this.removeOtherModuleAttributes(level, module);
                return;
            }
        }

        APIRequest apiRequest = APIContext.getAPIRequest();
        // The module comes from the request's approval_module transient value, or else from
        // MultiLevelApprovalUtil. If that lookup throws, module stays null.
        String module = apiRequest.getTransientValue("approval_module") != null ? (String) apiRequest.getTransientValue("approval_module") : null;

        try {
            module = module == null ? MultiLevelApprovalUtil.getInstance().getModule() : module;
        } catch (Exception e) {

        }

        if (entityName.contains("approval_level") || entityName.contains("approval_levels")) {
            Long moduleId = null;

            // The loop reassigns module to each supported module in turn and stops at the first
            // one present with a non-null value, taking its id. If none matches, module ends as
            // the last listed module and moduleId stays null.
            for (int i = 0; i < MultiLevelApprovalUtil.mla_supported_modules.size(); i++) {
                module = MultiLevelApprovalUtil.mla_supported_modules.get(i);
                if (entityJSON.has(module) && !(entityJSON.get(module).toString().equals("null"))) {
                    moduleId =  entityJSON.getJSONObject(module).getLong("id");////No i18n
                    break;
                }
            }

            List<String> fieldsRequired = null;
            if (listInfo != null) {
                fieldsRequired = listInfo.getRequiredFields();
            }

            // A null required-field list means every field is wanted. The level's value is then
            // sent as a string, with type fixed to percent.
            if (fieldsRequired == null || fieldsRequired.contains("value")) {
                Object value = entityJSON.get(Entity.getByName("approval_level").getFieldByName("value"));
                entityJSON.put(Entity.getByName("approval_level").getFieldByName("value"), value.toString());
                entityJSON.put(Entity.getByName("approval_level").getFieldByName("type"), "percent");
            }

            // The current level id is computed once and cached in the CURRENT_APPROVAL_LEVEL_ID
            // transient value, so later rows of the same request reuse it instead of asking
            // MultiLevelApprovalUtil again. A row is current when its own id equals that id.
            if (listInfo == null || listInfo.getRequiredFields() == null || listInfo.getRequiredFields().contains("is_current")) {
                Long currentLevelId = null;
                if (APIContext.getAPIRequest().getTransientValue("CURRENT_APPROVAL_LEVEL_ID") != null) {
                    currentLevelId = (Long) APIContext.getAPIRequest().getTransientValue("CURRENT_APPROVAL_LEVEL_ID");
                } else {
                    currentLevelId = MultiLevelApprovalUtil.getInstance().getCurrentLevelId(moduleId, module, (Long) APIContext.getAPIRequest().getTransientValue("stageid"));
                    apiRequest.setTransientValue("CURRENT_APPROVAL_LEVEL_ID", currentLevelId);//No i18n
                }
                entityJSON.put(Entity.getByName("approval_level").getFieldByName("is_current"), entityJSON.getId().equals(currentLevelId));
            }

            if (entityJSON.has("rule") && !entityJSON.get("rule").toString().equals("null")) {
                MultiLevelApprovalUtil.getInstance().addDisplayNameForApprovalRule(entityJSON);
            }

        } else if (entityName.equals("approval_history")) {
            // History rows get the stage of their approval level from LEVEL_STAGE_MAP, keyed by
            // level id. This happens only when the module's handler reports a stage column.
            MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");//No i18n
            if (mlaModuleHandler.getStageColumn() != null) {
                HashMap<Long, JSONObject> level_stage_map = (HashMap<Long, JSONObject>) APIContext.getAPIRequest().getTransientValue("LEVEL_STAGE_MAP");
                JSONObject stageJSON = level_stage_map.get(entityJSON.optJSONObject("approval_level").optLong("id"));
                entityJSON.put("stage", stageJSON);//No i18n
            }
        } else {
            // For other approval rows, key is kept only when the requesting user is the approver.
            // Objects.equals tolerates a null request user id, and a missing approver id reads as
            // 0.
            JSONObject approverJSON = entityJSON.optJSONObject("approver");
            if (approverJSON != null) {
                Long userId = approverJSON.optLong("id");//No i18n
                if (!Objects.equals(APIContext.getAPIRequest().userId, userId)) {
                    entityJSON.remove("key");
                }
            }
        }

        // Finally the row is handed to the transformer registered for the module, when one exists,
        // so module-specific fields are applied last.
        MLAModuleTransformer mlaModuleTransformer = (module != null && MultiLevelApprovalUtil.allInstances.get(module) != null) ?
                (MLAModuleTransformer) MultiLevelApprovalUtil.allInstances.get(module).get("approval_transformer") : null;//No i18n
        if (mlaModuleTransformer != null) {
            mlaModuleTransformer.transformJSON(entityJSON, listInfo, additionalInfo, navInfo, entityName);
        }
    }

    /**
     * Leaves only the chosen module's key in the level JSON and drops change_stage unless the
     * module is change. For requests, it hides total_cost when service_cost_viewable is None, or
     * when the cost equals the string 0.00; an unset service_cost_viewable defaults to Approvers.
     */
    private void removeOtherModuleAttributes(JSONObject level, String module) throws Exception {
        for (int i = 0; i < MultiLevelApprovalUtil.mla_supported_modules.size(); i++) {
            String supported_module = MultiLevelApprovalUtil.mla_supported_modules.get(i);
            if(!supported_module.equals(module)){    //No i18n
                level.remove(supported_module);
            }
        }
        if(!module.equals("change")){
            level.remove("change_stage");
        }
        if (module.equals("request")) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            String usersTypeAllowed = apiRequest.getTransientValue("service_cost_viewable") != null ? (String) apiRequest.getTransientValue("service_cost_viewable") : "Approvers";//No i18n
            if ("None".equals(usersTypeAllowed) || (level.getJSONObject("request").has("total_cost") && "0.00".equals(level.getJSONObject("request").get("total_cost"))) ){
                level.getJSONObject("request").remove("total_cost");
            }
        }
    }

    /**
     * Appends this row's module id to that module's list in the request's Module_Id_Map, creating
     * the map and the list on first use. For example, request rows with ids 5 then 9 leave
     * {request: [5, 9]}. Storing the map back keeps it for later rows of the same request.
     */
    private void updateModuleIdMapInAPIRequest(JSONObject levelJSON, String module) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        HashMap<String, ArrayList<Long>> moduleIdMap = (HashMap<String, ArrayList<Long>>) apiRequest.getTransientValue("Module_Id_Map");
        moduleIdMap = moduleIdMap == null ? new HashMap<>() : moduleIdMap;
        Long module_id = levelJSON.getJSONObject(module).getLong("id");
        moduleIdMap.computeIfAbsent(module, k->new ArrayList<>()).add(module_id); //No i18n
        apiRequest.setTransientValue("Module_Id_Map", moduleIdMap);    //No i18n
    }

    @Override
    public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
        // After the default reference handling, a request reference that has an id value is
        // replaced by the temporary request bean for that id.
        super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);
        if (refEntity.getName().equals("request") && fieldInRefEntity.isIdentifier() && value != null) {
            EntityBeanObject woBean = EntityBeanUtil.getTempObject(refEntity, (Long) value);
            entityJSON.put(currentField.getName(), woBean);
        }
    }

    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {

        // Runs only for the all-approvals listing. Approval ids are the result keys with 0
        // removed.
        if(apiRequest.getTransientValue("FOR_ALL_APPROVALS") != null){
            ArrayList<Long> approvalIds = new ArrayList<>(resultObj.keySet());
            approvalIds.remove(Long.valueOf(0L));

            HashMap<Long, Integer> pendingClrCountMap = new HashMap<>();
            HashMap<Long, Boolean> hasClarificationMap = new HashMap<>();

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalClarification"));//No i18n
            sql.addSelectColumn(Column.getColumn("ApprovalClarification", "APPROVALID"));//No i18n
            sql.addSelectColumn(Column.getColumn("ApprovalClarification", "IS_RESOLVED"));//No i18n
            sql.addSelectColumn(Column.getColumn("Comments", "COMMENTID"));//No i18n
            sql.addSelectColumn(Column.getColumn("ApprovalClarification", "COMMENTID"));//No i18n

            // One query fetches the clarifications of all listed approvals, left-joined to their
            // comments and kept only where the comment's PARENTID is null. The loop below then
            // splits the fetched rows per approval in memory.
            Join approvalClarificationJoin = new Join("ApprovalClarification", "Comments", new String[]{"COMMENTID"},new String[]{"COMMENTID"},Join.LEFT_JOIN);//No i18n
            sql.addJoin(approvalClarificationJoin);

            Criteria commentCrit = new Criteria(Column.getColumn("Comments", "PARENTID"), null, QueryConstants.EQUAL);//No i18n
            Criteria idCrit = new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), approvalIds.toArray(), QueryConstants.IN);//No i18n
            sql.setCriteria(commentCrit.and(idCrit));

            DataObject dObj = DataAccessUtil.getInstance().get(sql);

            // Every listed approval gets an entry in both maps, even with no clarifications. For
            // example, three clarification rows with one IS_RESOLVED false give true and 1, while
            // no rows give false and 0.
            for(int i=0; i<approvalIds.size(); i++){

                Criteria appCrit = new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), approvalIds.get(i), QueryConstants.EQUAL);//No i18n
                Iterator itr = dObj.getRows("ApprovalClarification", appCrit);//No i18n

                Boolean hasClarification = false;
                Integer pendingClarifCount = 0;

                while(itr.hasNext()){
                    hasClarification = true;
                    Row clarifRow = (Row)itr.next();
                    if(!(Boolean) clarifRow.get("IS_RESOLVED")){      //No i18n
                        pendingClarifCount++;
                    }
                }
                pendingClrCountMap.put(approvalIds.get(i), pendingClarifCount);
                hasClarificationMap.put(approvalIds.get(i), hasClarification);
            }
            // transformJSON reads these maps back for each row of the same request.
            apiRequest.setTransientValue("Pending_Clarifications_Count_Map", pendingClrCountMap);//No i18n
            apiRequest.setTransientValue("Has_Clarifications", hasClarificationMap);//No i18n
        }
    }

    /**
     * Absent module keys are added as JSON null only when at least one supported module key holds
     * a non-null value. Existing keys are left as they are, and a level with no set module is put
     * back unchanged. The same bean is returned.
     */
    public EntityBeanObject populateMissingModules(EntityBeanObject entityJSON) {
        JSONObject level = entityJSON.getJSONObject("approval_level");
        boolean hasNonNullModule = false;
        for (String module : MultiLevelApprovalUtil.mla_supported_modules) {
            if (level.has(module) && !level.isNull(module)) {
                hasNonNullModule = true;
                break;
            }
        }

        if (hasNonNullModule) {
            for (String module : MultiLevelApprovalUtil.mla_supported_modules) {
                if (!level.has(module)) {
                    level.put(module, JSONObject.NULL);
                }
            }
        }

        entityJSON.put("approval_level", level); //No i18n
        return  entityJSON;
    }

}
