/*
 * Serves API requests for custom-module records. It checks whether the license allows the API and
 * whether a user may act on a record, and it limits which records a query returns. It also moves
 * records to and from trash, deletes them outright, and writes, rewrites and scopes their history.
 * Authorization starts from the superclass result and then applies the module's draft or active
 * state, its creator and its permission setting. Trash and restore stamp times on a cloned
 * DataObject and log history before the update, while history reads turn stored operation keys
 * into name and display-name objects. Several methods read the current request from APIContext, so
 * they expect a request to be bound to the thread.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.CustomPermission;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.SubEntity;
import com.calvodex.servicedesk.utils.tree.ModuleHierarchyTree;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds custom-module rules on top of the dynamic entity handler. It also meets the workflow
 * contract by supplying the module entity, the base entity name, API paths and the modules whose
 * rules may extend the base module.
 */
public class InstanceHandler extends DynamicEntityHandler implements WorkFlowInstanceHandler {

    /**
     * Maps a stored history operation key to the i18n key of its display name.
     * transformHistoryJson checks this map first, and any key missing here that contains an
     * underscore is read as "<entityName>_<operation>".
     */
    protected Map<String, String> historyOperationNames;
    private static final Logger LOGGER = Logger.getLogger(InstanceHandler.class.getName());

    public InstanceHandler(Entity entity) {
        super(entity);
        // Adds the description column to the inherited history column map so history rows keep a
        // description; transformHistoryJson later parses that description for workflow entries.
        this.historyColumns.put("description", "DESCRIPTION");
        this.historyOperationNames = new HashMap<>();
        this.historyOperationNames.put("add", "sdp.history.added");
        this.historyOperationNames.put("edit", "sdp.requests.history.updated");
        this.historyOperationNames.put("move_to_trash", "sdp.tasks.header.requesttrashed");
        this.historyOperationNames.put("restore_from_trash", "sdp.requests.history.restored");
        this.historyOperationNames.put("attachment_add", "sdp.solutions.attachments.addedby");
        this.historyOperationNames.put("attachment_delete", "sdp.solutions.attachments.deletedby");
        this.historyOperationNames.put("comment_add", "sdp.admin.survey.history.comment.added");
        this.historyOperationNames.put("comment_delete", "sdp.admin.survey.history.comment.deleted");
        this.historyOperationNames.put("comment_edit", "sdp.project.executeaction.commentupdated.lvname");
        this.historyOperationNames.put("WORKFLOW_CUSTOM_MENU", "common.custom.menu");
        this.historyOperationNames.put("WORKFLOW_NEGATE", "request.history.operationdenied");
        this.historyOperationNames.put("WORKFLOW_EXTERNAL_ACTION", "external.action");
        this.historyOperationNames.put("WORKFLOW_E_MAIL_NOTIFICATION", "sdp.admin.security.settings.email.notification");
        this.historyOperationNames.put("WORKFLOW_SMS_NOTIFICATION", "notification.sms.action");
        this.historyOperationNames.put("WORKFLOW_TIMER_ACTION", "timer.action");
        this.historyOperationNames.put("WORKFLOW_APPLIED_BUSINESS_RULE", "sdp.requests.history.rule.applied");
        this.historyOperationNames.put("WORKFLOW_APPLIED_CUSTOM_TRIGGER", "request.applied.ct");
        this.historyOperationNames.put("WORKFLOW_WEBHOOK", "common.webhook");
        // The task custom-action keys are listed here on purpose. Without them, the underscore
        // fallback in transformHistoryJson would split "TRIGGER_taskcustomaction" into entity
        // "TRIGGER" and operation "taskcustomaction".
        this.historyOperationNames.put("TRIGGER_taskcustomaction", "sdp.task.history.customtrigger0");
        this.historyOperationNames.put("RESULT_taskcustomaction", "sdp.task.history.customtrigger.result0");
    }

    @Override
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
        // The license check for the custom_module entity is tried first. Only when it fails is the
        // global CUSTOM_MODULE setting read, and that setting counts only when it is exactly
        // "true". An exception while reading the config is swallowed, which leaves the license
        // result (false) in place.
        boolean isEnabled = SDPAPIUtil.validateLicenseForEntity("custom_module");
        try {
            if (!isEnabled) {
                String isCustomModuleEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("CUSTOM_MODULE", "CUSTOM_MODULE");
                isEnabled = isCustomModuleEnabled != null && isCustomModuleEnabled.equals(Boolean.TRUE.toString());
            }
        } catch (Exception ex) {

        }
        return isEnabled;
    }

    @Override
    public void applyEntityScope(SelectQuery query) {
        // The superclass scope is applied first, and the creator filter below is merged into
        // whatever criteria it set. With no API request in context, no extra filter is added.
        super.applyEntityScope(query);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest == null) {
            return;
        }
        SDModuleDetail module = CustomModuleUtil.getModuleDetails(this.entity.getName());
        CustomPermission perm = module.getModulePermission();
        // If the lookup fails, systemUserId stays null. The equality test below then treats every
        // caller as an ordinary user, so the creator filter can still apply.
        Long systemUserId = null;
        try{
            systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "system user not found");
        }
        // Filters only when all of these hold: the caller is not the system user, the module
        // permission limits access to "Associated" users, and the caller did not create the
        // module. For example, user 42 on a module created by user 7 sees only instances whose
        // CREATED_BY is 42.
        if (!apiRequest.userId.equals(systemUserId) && perm != null && perm.getAllowedUsers().equals("Associated") && !module.getCreatedBy().equals(apiRequest.userId)) {
            Criteria assocCriteria = new Criteria(Column.getColumn("CustomModuleInstance", "CREATED_BY"), apiRequest.userId, QueryConstants.EQUAL);
            query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), assocCriteria));
        }
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, final APIRequest apiRequest) throws Exception {
        // Internal calls made as the system user skip every later check.
        if (apiRequest.isInternalCall() && apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
            return true;
        }
        // For a record reached under a parent, the decision is left to the superclass. Adding into
        // a sub-form module tells the parent check to test the ADD operation instead of its
        // default.
        if (info.parentInfo != null && info.parentInfo.getParentEntity() != null) {
            if (null != CustomModuleUtil.getModuleDetails(apiRequest.entity.getName()) && CustomModuleUtil.getModuleDetails(apiRequest.entity.getName()).getCustomEntityType() != null
                    && CustomModuleUtil.getModuleDetails(apiRequest.entity.getName()).getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_FORM) && apiRequest.operation.equals(EntityOperation.ADD)) {
                info.parentOpertionToCheck = apiRequest.operation;
            }
            return super.isAuthorized(info, definedRoles, eob, apiRequest);
        }
        // Allows the request without checks when its policy skips authorization or basic
        // validation and does not demand a role check, and also for any "_links" operation.
        if ((!apiRequest.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK)
                && (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation)) || "_links".equals(info.operationName)) {
            return true;
        }
        // The superclass result is taken first so the module checks below can only narrow it. The
        // one exception is metainfo for an SDAdmin user, which returns true regardless.
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        SDModuleDetail module = CustomModuleUtil.getModuleDetails(this.entity.getName());
        if ("metainfo".equals(info.operationName) && apiRequest.isUserInRole("SDAdmin")) {
            return true;
        } else if(module.isDraft()) {
            isAuthorized &= module.getCreatedBy().equals(apiRequest.userId);
        } else if(!module.isDraft() && !module.isActive() && info.originalEntityOperation == EntityOperation.GET){
            isAuthorized &= module.getCreatedBy().equals(apiRequest.userId);
        } else if (!module.isActive()) {
            return false;
        } else if(module.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.CONFIGURATION) && ServiceDeskUtil.getInstance().isLoggedInUserRequester() && !apiRequest.operation.equals(EntityOperation.GET)) {
            return false;
        }
        /*
         * if user have create permission credentials for the corresponding module
         * user can get, update and delete the created record
         * based on allowed user option user can get, update and delete the other record
         * */
        if (isAuthorized) {
            // The value computed above is replaced here. The module creator passes when a module
            // permission exists; otherwise CustomPermissionUtil decides from the operation, the
            // record's creator and the caller.
            CustomPermission customPermission = module.getModulePermission();
            isAuthorized = module.getCreatedBy().equals(apiRequest.userId) && customPermission != null;
            Long createdBy = null;
            // The record creator is taken from the incoming bean first, then from the old bean. It
            // stays null when neither has created_by.
            if (null != eob && !eob.isNull("created_by")) {
                createdBy = eob.getEntityBeanObject("created_by").getId();
            } else if (null != info.oldBean && !info.oldBean.isNull("created_by")) {
                createdBy = info.oldBean.getEntityBeanObject("created_by").getId();
            }
            isAuthorized = isAuthorized || CustomPermissionUtil.isUserAllowed(this.entity.getName(), info.originalEntityOperation, createdBy, apiRequest.userId);
            if ("upload".equals(info.operationName)) {
                // An upload without parameters is allowed only when the module supports
                // attachments. That means either attachment is one of its sub-entities, or one of
                // its refer-entity UDF fields points at the attachment entity.
                if (apiRequest.inputData == null || apiRequest.inputData.getParams() == null || apiRequest.inputData.getParams().isEmpty()) {
                    Long attachmentId = CustomModuleUtil.getEntityID("attachment");
                    List<SubEntity> subEntities = module.getSubEntities();
                    boolean isAttachmentSupported = false;
                    for (SubEntity subEntity : subEntities) {
                        if (attachmentId.equals(subEntity.getSubEntityObj().getLong("id"))) {
                            isAttachmentSupported = true;
                            break;
                        }
                    }
                    if (!isAttachmentSupported) {
                        List<Field> referEntityUDFFields = UDFValueHandler.getReferEntityUDFFields(this.entity);
                        for (Field field : referEntityUDFFields) {
                            if (field.getRefEntityName().equals("attachment")) {
                                isAttachmentSupported = true;
                                break;
                            }
                        }
                    }
                    isAuthorized &= isAttachmentSupported;
                } else {
                    // When parameters are present, the permission result above stands. The "for"
                    // parameter is read as a String array and only its first value is compared.
                    Map params = apiRequest.inputData.getParams();
                    if (null != params && !params.isEmpty() && params.get("for") != null) {
                        String[] value = (String[]) params.get("for");
                        if(value != null && value.length > 0 && value[0].equals("import") && Boolean.parseBoolean(module.getModuleConfiguration("import_enabled"))) {
                            isAuthorized &= true;
                        }
                    }
                }
            }
            if ("import".equals(info.operationName)) {
                // Boolean.parseBoolean returns false for null or for any text other than "true"
                // (case ignored), so import stays denied unless import_enabled is explicitly true.
                isAuthorized &= Boolean.parseBoolean(module.getModuleConfiguration("import_enabled"));
            }
        }
        return isAuthorized;
    }

    /**
     * Custom-module instances always support trash; handleTrash and the trash criteria rely on
     * this.
     */
    protected boolean isTrashable() {
        return true;
    }

    /**
     * If the bean already carries deleted_time, a non-null value means the record is trashed.
     * Otherwise, when the bean has an id, DELETED_TIME is read from the identifier field's table,
     * converted for display and stored in the bean. Without an id, or when the query fails, the
     * result is false.
     */
    protected boolean isTrashedInstance(EntityBeanObject ebo) {
        if (ebo != null && ebo.has("deleted_time")) {
            return !ebo.isNull("deleted_time");
        }
        if (ebo != null && ebo.has("id")) {
            boolean isTrash = false;
            try {
                Field idField = this.entity.getIdentifierField();
                String idTable = idField.getTableName();
                Criteria isTrashCriteria = new Criteria(Column.getColumn(idTable, idField.getColumnName()), ebo.getId(), QueryConstants.EQUAL);
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(idTable));
                sql.addSelectColumn(Column.getColumn(idTable, idField.getColumnName()));
                sql.addSelectColumn(Column.getColumn(idTable, "DELETED_TIME"));
                sql.setCriteria(isTrashCriteria);
                DataObject dobj = DataAccessUtil.getInstance().get(sql);
                Object value = dobj.getFirstValue(idTable, "DELETED_TIME");
                Field field = this.entity.getFieldByName("deleted_time");
                // A missing DELETED_TIME is passed to the converter as 0. The record counts as
                // trashed only when the converted value is not JSONObject.NULL.
                Object dateobj = field.getFieldType().getValueToDisplay(value == null ? 0 : value, field);
                isTrash = !JSONObject.NULL.equals(dateobj);
                ebo.put(field, dateobj);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            return isTrash;
        }
        return false;
    }

    @Override
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        Criteria superCriteria = super.getCriteriaForTrashEntities(excludeTrashCriteria);
        Criteria currentCriteria = null;
        // With excludeTrashCriteria true, the criteria matches DELETED_TIME equal to null, i.e.
        // live records. With false, it matches non-null, i.e. trashed records. The result is
        // merged with the superclass criteria.
        int comparator = excludeTrashCriteria ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL;
        Field deletedTimeField = this.entity.getFieldByName("deleted_time");
        currentCriteria = new Criteria(Column.getColumn(deletedTimeField.getTableName(), deletedTimeField.getColumnName()), null, comparator);
        return SDPAPIUtil.mergeCriteria(superCriteria, currentCriteria);
    }

    /**
     * Trashes or restores each id in entityData. A failure for one id is added to that id's
     * EntityMessages and the loop moves on, so entitymesages needs an entry for every id being
     * processed.
     */
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest request, boolean moveToTrash) throws Exception {
        Field deletedTimeField = this.entity.getFieldByName("deleted_time");
        Field updatedTimeField = this.entity.getFieldByName("updated_time");
        for (Long id : entityData.keySet()) {
            try {
                // The update is made on a clone so the loaded DataObject keeps the old values that
                // the history diff compares against.
                DataObject oldDO = (DataObject) ((Pair) entityData.get(id)).getRight(), newDO = (DataObject) oldDO.clone();
                Row instanceRow = newDO.getRow(deletedTimeField.getTableName());
                String operation;
                if (moveToTrash) {
                    // All associations are removed before the record is stamped as deleted.
                    // Deleted time and updated time are then both set to the current millisecond
                    // clock.
                    AssociationUtil.getInstance().dissociateAllAssociations(this.entity, id);
                    instanceRow.set(deletedTimeField.getColumnName(), System.currentTimeMillis());
                    instanceRow.set(updatedTimeField.getColumnName(), System.currentTimeMillis());
                    SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(request.entity.getName());
                    // Modules that support reports also queue a delete record under their plural
                    // display name, so the reporting side drops the instance.
                    if (moduleDetail.isReportSupported()) {
                        ZRUDFHandler zRUDFHandler = ZRUDFHandler.getInstance();
                        zRUDFHandler.addDeleteRecord(moduleDetail.getDisplayPluralName(), id);
                    }
                    operation = "move_to_trash";
                } else {
                    // Restoring clears the deleted time but still refreshes the updated time.
                    instanceRow.set(deletedTimeField.getColumnName(), null);
                    instanceRow.set(updatedTimeField.getColumnName(), System.currentTimeMillis());
                    operation = "restore_from_trash";
                }
                newDO.updateRow(instanceRow);
                // History is written before the update. If writing history throws, the catch
                // records a failure and the record keeps its old state.
                this.addHistoryForOperation(id, operation, null, newDO, oldDO, request.navigationInfo, null, null);
                DataAccessUtil.getInstance().update(newDO);
            } catch (Exception e) {
                EntityMessages entityMessages = entitymesages.get(id);
                entityMessages.addFailure(e);
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        JSONObject toRet = super.transformHistoryJson(historyJson, rowData);
        String operation = toRet.getString("operation");
        // For a workflow operation whose description is a JSON object string, the parsed
        // description is expanded into the diff array by populateWorkFlowHistory. The raw
        // description is then removed from the history JSON.
        if (operation.startsWith("WORKFLOW_")) {
            String desc = historyJson.getString("description");
            if (JSONUtil.isJSONObjectString(desc)) {
                JSONObject descJson = new JSONObject(desc);
                populateWorkFlowHistory(operation, descJson, historyJson.getJSONArray("diff"));
                historyJson.remove("description");
            }

        }
        // Known keys become an object holding the stored name and the localized display name taken
        // from historyOperationNames.
        if (this.historyOperationNames.containsKey(operation)) {
            JSONObject oper = new JSONObject();
            oper.put("name", toRet.getString("operation"));
            oper.put("display_name", SDPAPIUtil.getI18NString(this.historyOperationNames.get(toRet.getString("operation"))));
            toRet.put("operation", oper);
        } else if (operation != null && operation.contains("_")){
            String entityName = operation.substring(0, operation.lastIndexOf("_"));
            String operationName = operation.substring(operation.lastIndexOf("_") + 1);
            SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(entityName);
            // Uses the module's singular display name when the module exists, else the raw entity
            // name. Either value is then passed through i18n lookup.
            String displayName = moduleDetail != null ? moduleDetail.getDisplaySingularName() : entityName;
            displayName = SDPAPIUtil.getI18NString(displayName);
            if(moduleDetail != null && "Association".equals(moduleDetail.getEntityType())){
                ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(moduleDetail.getId());
                // For an association module, the label comes from the side of the relationship
                // this entity sits on. A self-association shows both labels joined by a slash.
                if(this.entity.getName().equals(moduleRelationshipBean.getSourceModule().getString("name"))){
                    displayName = moduleRelationshipBean.getSourceDisplayName();
                }else{
                    displayName = moduleRelationshipBean.getDestinationDisplayName();
                }
                if(AssociationUtil.getInstance().isSelfAssociation(moduleRelationshipBean)){
                    displayName = displayName + "/" + moduleRelationshipBean.getDestinationDisplayName();
                }
                JSONObject oper = new JSONObject();
                oper.put("name", toRet.getString("operation"));
                if (operationName.equals("add")) {
                    oper.put("display_name", SDPAPIUtil.getI18NString("association.history.added", new String[]{displayName}));
                } else if (operationName.equals("edit")) {
                    oper.put("display_name", SDPAPIUtil.getI18NString("association.history.updated", new String[]{displayName}));
                } else {
                    oper.put("display_name", SDPAPIUtil.getI18NString("association.history.deleted", new String[]{displayName}));
                }
                toRet.put("operation", oper);
            }else{
                JSONObject oper = new JSONObject();
                oper.put("name", toRet.getString("operation"));
                if (operationName.equals("add")) {
                    oper.put("display_name", SDPAPIUtil.getI18NString("custom.history.added", new String[]{displayName}));
                } else if (operationName.equals("edit")) {
                    oper.put("display_name", SDPAPIUtil.getI18NString("custom.history.updated", new String[]{displayName}));
                } else {
                    oper.put("display_name", SDPAPIUtil.getI18NString("custom.history.deleted", new String[]{displayName}));
                }
                toRet.put("operation", oper);
            }
        }
        return toRet;
    }

    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        // Prefixes a child entity's operation with its name unless it is this entity or the name
        // is already there. For example, "add" on comment becomes "comment_add", which matches a
        // key in historyOperationNames.
        if (!entityObj.equals(this.entity) && !operation.startsWith(entityObj.getName())) {
            return entityObj.getName() + "_" + operation;
        }
        return operation;
    }

    @Override
    protected String getColumnNameForHistoryDiff(Field field) {
        // Diffs from the comment entity are filed under the single "comments" column.
        if ("comment".equals(field.getEntity().getName())) {
            return "comments";
        }
        return super.getColumnNameForHistoryDiff(field);
    }

    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        // For comment children, each FieldDiff becomes a diff row with its old and new values and
        // the field name "comments". The row is linked to the history row's id and added to newDO,
        // so it is saved together with that DataObject.
        if ("comment".equals(entityObj.getName()) && historyDiffValues != null) {
            for (FieldDiff fieldDiff : historyDiffValues) {
                Row diffRow = new Row(hisDiff);
                Object oldVal = fieldDiff.getOldValue();
                Object newVal = fieldDiff.getNewValue();
                diffRow.set(this.historyDiffColumns.get("old_value"), oldVal);
                diffRow.set(this.historyDiffColumns.get("new_value"), newVal);
                diffRow.set(this.historyDiffColumns.get("field"), "comments");
                diffRow.set(this.historyColumns.get("id"), historyRow.get(this.historyColumns.get("id")));
                newDO.addRow(diffRow);
            }
        } else {
            super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
        }
    }

    @Override
    public Entity getModuleEntity() {
        // Workflow configuration for these instances is kept against the custom_module entity.
        return Entity.getByName("custom_module");
    }

    @Override
    public String getBaseEntityName() {
        return "cm_base";
    }

    @Override
    public String getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean) {
        // Builds the entity path and adds "/" and the id when the bean has one. METAINFO still
        // returns null even though the path was built.
        String url = this.entity.getPath();
        if (null != bean && bean.getId() != null) {
            url += "/" + bean.getId();
        }
        if (WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.METAINFO.equals(operationType)) {
            return null;
        }
        return url;
    }

    @Override
    protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo navigationInfo){
        JSONObject customAttr = new JSONObject();
        // Requires apiRequest.inputData to be set. Only collection fields in the business-rule
        // field-update context get the multi-select update_config metadata; everything else gets
        // an empty object.
        String contextParam = apiRequest.inputData.getContextParam();
        if("custom_module_business_rule.field_update".equalsIgnoreCase(contextParam) && f.isCollection()){
            customAttr.put("update_config", WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
        }
        return customAttr;
    }

    protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
        try {
            // Builds an absolute details link from the configured scheme, the web address, the
            // plural entity name, the record id and the current helpdesk portal. If building it
            // fails, it falls back to a relative details path without the portal parameter.
            String proto = ServiceDeskUtil.getInstance().getScheme();
            String webAddr = ServiceDeskUtil.getInstance().getSDWebUrl();
            String url = proto + "://" + webAddr;
            return url + "/ui/custom_module?module=" + this.entity.getPluralName() + "&mode=details&entity_id=" + id + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "/ui/custom_module?module=" + this.entity.getPluralName() + "&mode=details&entity_id=" + id;
        }
    }

    /**
     * Finds the API name of the entity that owns an instance id by left-joining
     * CustomModuleInstance to EntityDefinition on ENTITY_ID. It returns null when no instance
     * matches or when the query throws.
     */
    public static String getEntityNameOfCustomModuleRecord(Long recordID) {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("CustomModuleInstance"));
            sql.addSelectColumn(Column.getColumn("CustomModuleInstance", "INSTANCE_ID"));
            sql.addSelectColumn(Column.getColumn("CustomModuleInstance", "ENTITY_ID"));
            sql.setCriteria(new Criteria(Column.getColumn("CustomModuleInstance", "INSTANCE_ID"), recordID, QueryConstants.EQUAL));
            Join join = new Join("CustomModuleInstance", "EntityDefinition", new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, Join.LEFT_JOIN);
            sql.addJoin(join);
            sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
            sql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if (dObj.isEmpty()) {
                return null;
            }
            Row row = dObj.getFirstRow("EntityDefinition");
            return row.getString("API_NAME");

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occured while fetching entity name for the record ID :{0} ", recordID);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        // When the module has a default layout, metainfo fields are pruned to that layout's
        // fields. Without a layout, the superclass metainfo is returned unchanged.
        JSONObject layoutJSON = CustomModuleUtil.getDefaultLayout(Entity.getByName("custom_module"), CustomModuleUtil.getEntityID(this.entity.getName()));
        if (layoutJSON != null) {
            Layout layout = Layout.parse(layoutJSON);
            List<String> layoutFields = layout.getFieldNames();
            JSONObject metaInfoFieldsObj = metaInfo.optJSONObject("fields");
            modifyFields(metaInfoFieldsObj, layoutFields, apiRequest.inputData.getContextParam());
        }
        return metaInfo;
    }

    /**
     * Removes fields in place and recurses into nested field groups. The form_customizer context
     * returns at once so the customizer sees every field.
     */
    private void modifyFields(JSONObject metaFields, List<String> layoutFields, String cxtParam) throws Exception {
        if ("form_customizer".equals(cxtParam)) {
            return;
        }
        // Iterates over a copy of the key set because entries are removed from metaFields inside
        // the loop.
        Set<String> keySet = new HashSet<>(metaFields.keySet());
        for (String key : keySet) {
            if (key.startsWith("assoc_")) continue;
            JSONObject field = metaFields.getJSONObject(key);
            String type = field.getString("type");
            // Keeps a field if it has nested fields, is read-only, is the identifier, or appears
            // in the layout. Keys starting with "assoc_" are never removed.
            if (!(field.has("fields") || field.optBoolean("read_only") || field.optBoolean("identifier") || layoutFields.contains(key))) {
                metaFields.remove(key);
            } else if (field.has("fields")) {
                // A lookup into a sub-form module is pruned against that sub-form's own default
                // layout. UDF groups are pruned against the parent's layout list.
                if (type.equals("lookup") && CustomModuleUtil.getModuleDetails(field.getString("lookup_entity")) != null) {
                    SDModuleDetail module = CustomModuleUtil.getModuleDetails(field.getString("lookup_entity"));
                    if (module.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM) {
                        // The entity used to fetch the sub-form layout comes from the sub-form's
                        // handler when that handler is dynamic. Otherwise this handler's module
                        // entity is used.
                        Entity moduleEntity = (Entity.getByName(module.getName()).getHandlerInstance() instanceof DynamicEntityHandler) ? ((DynamicEntityHandler) Entity.getByName(module.getName()).getHandlerInstance()).getModuleEntity() : getModuleEntity();
                        JSONObject layoutJSON = CustomModuleUtil.getDefaultLayout(moduleEntity, CustomModuleUtil.getEntityID(field.getString("lookup_entity")));
                        if (layoutJSON != null) {
                            Layout layout = Layout.parse(layoutJSON);
                            modifyFields(field.getJSONObject("fields"), layout.getFieldNames(), cxtParam);
                        }
                    }
                } else if (type.equals("udf")) {
                    modifyFields(field.getJSONObject("fields"), layoutFields, cxtParam);
                }
            }
        }
    }

    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		// Standalone-CRUD fields that are added after the parent include their child fields,
		// except for the attachments field.
		if (f.isStandaloneCRUD() && f.getAddRefEntity() != null && f.getAddRefEntity().equals("after")) {
			if (!f.getName().equals("attachments")) {
				return true;
			}
		}
        return super.includeChildFields(f, childfield, inputData);
    }

    /**
     * Hard-deletes one instance in this order: mark its files deleted, collect its attachments,
     * delete the instance row by id, then remove UDF data, HTML content and recent items. History
     * attachment files are deleted from disk last, after the database steps succeed.
     */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		try {
			markAssociatedFilesAsDeleted(apiRequest.inputData.getCurrentEntityID(), entity);
			Field idField = EntityFields.getIdentifierField(entity);
			Long id = apiRequest.inputData.getCurrentEntityID();
			ArrayList<Long> htmlAttachments = new ArrayList<Long>();
            ArrayList<File> historyAttachments = new ArrayList<File>();
            try {
                // Attachments are collected while the rows still exist. If collecting fails, the
                // error is logged and the delete goes ahead with whatever was gathered.
                getAttachmentstoDelete(htmlAttachments, historyAttachments);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
			Criteria delCrit = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, QueryConstants.EQUAL);
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(delCrit);
			UDFValueHandler.deleteUDFData(this.entity,id);
			deleteHTMLContent(id, apiRequest, htmlAttachments);
			deleteRecentItems(id, this.entity);
            for (File file: historyAttachments) {
                file.delete();
            }
            return;
		}
		catch(DataAccessException daex) 
		{
			// When the exception has no cause, the text "null" is used, so the foreign-key text
			// test below is simply false.
			String er_message = (daex.getCause() != null)?daex.getCause().getMessage():"null";
			
			int errorCode =  daex.getErrorCode();
			// Error code 1016, or a cause message about a failed foreign key constraint, becomes
			// the API error custom.record.delete with code 4001. Any other data access error is
			// rethrown unchanged.
			if(errorCode == 1016 || (er_message != null && er_message.contains("a foreign key constraint fails")))
				{
					throw new SDPAPIException("custom.record.delete", 4001);
				}
			else
			{
				throw daex;
			}
		}
	}
    
    @Override
    public List<String> getAllowedExtendedModulesList(WorkFlowConfig workFlowConfig) throws Exception {
    	ArrayList<String> list = new ArrayList<String>();
    	ModuleHierarchyTree moduleTree = ModuleHierarchyTree.getModuleHierarchyTree();
    	// Walks every module below cm_base in the module hierarchy. It keeps the name of each
    	// module whose rule configuration is enabled for this workflow type.
    	ArrayList<SDModuleDetail> childrenList = moduleTree.getModuleNode(CustomModuleUtil.getModuleDetails("cm_base").getId()).getAllChildren();
		for (SDModuleDetail module : childrenList) {
			if (CustomModuleUtil.isCustomModuleRuleConfigEnabled(module.getName(), workFlowConfig.getWorkFlowType().toString())) {
				list.add(module.getName());
            }			
		}
    	return list;
    }
    
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		FieldType type = field.getFieldType();
		// The is_trashed field never appears in metainfo.
		if (field.getName().equals("is_trashed")) {
			return false;
		} else {
			String contextParam = (inputData != null && inputData.getContextParam() != null) ? inputData.getContextParam() : null;
			// The first matching branch decides. In the business-rule field-update context, date
			// and datetime, color, HTML, email, phone and URL displays, attachments, collections
			// and added-after fields are all hidden.
			if ("custom_module_business_rule.field_update".equalsIgnoreCase(contextParam) && ((FieldType.DATETIME == type || FieldType.DATE == type)
					|| (FieldType.COLOR == type) || (FieldType.HTML == type) || ("Email".equalsIgnoreCase(field.getDisplayType()))
					|| ("Phone".equalsIgnoreCase(field.getDisplayType())) || ("Url".equalsIgnoreCase(field.getDisplayType()))
					|| ("attachment".equals(field.getRefEntityName())) || field.isCollection()
					|| (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after")))) { 

			return false;							
			} else if (("custom_module_business_rule.criteria".equalsIgnoreCase(contextParam) || "custom_module_custom_trigger.criteria".equalsIgnoreCase(contextParam)) && (field.isIdentifier()
					|| FieldType.COLOR == type || FieldType.HTML == type || ("Email".equalsIgnoreCase(field.getDisplayType()))
					|| ("Phone".equalsIgnoreCase(field.getDisplayType())) || ("Url".equalsIgnoreCase(field.getDisplayType()))
					|| ("attachment".equals(field.getRefEntityName())) || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after"))
					|| field.getName().startsWith("assoc_"))) { 

			return false;			
			} else if(("import".equalsIgnoreCase(contextParam) || "associations".equals(contextParam)) && (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after"))){
				return false;
			} else if(!"udf_refer_entity_fields".equalsIgnoreCase(contextParam) && field.isStandaloneCRUD() && field.getAddRefEntity() != null && field.getAddRefEntity().equals("after")){
				return true;
			}
			return super.includeFieldInMetainfo(field, inputData, parentInfo);
		}
	}
	
	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
		// Sub-form children produce no diff values, so their operations add nothing to the
		// parent's diff.
		if(childEntity.isDynamicEntity()&& CustomModuleUtil.getModuleDetails(childEntity.getName()).getCustomEntityType()==CustomModuleConstants.CustomEntityType.SUB_FORM) {
			return new ArrayList<>();
		}
		// A sub-entity child is diffed against an empty DataObject, so every field in the partial
		// bean is recorded as a new value. UDF holders are expanded into their dynamic fields.
		if(childEntity.isDynamicEntity()&& CustomModuleUtil.getModuleDetails(childEntity.getName()).getCustomEntityType()==CustomModuleConstants.CustomEntityType.SUB_ENTITY){
			List<FieldDiff> historyDiffValues = new ArrayList<>();
			DataObject olddo = DataAccessUtil.getInstance().constructDataObject();
			 Iterator<?> iterator = partialObj.keys(); 
			 while (iterator.hasNext())
			    {
			      String key = (String)iterator.next();
			      partialObj.get(key);
			      Field field = childEntity.getFieldByName(key);
			        if (field.isUDFFieldHolder())
			        {
			          Map<String, Field> fields = UDFValueHandler.getDynamicFields(field);
			          for (Map.Entry<String, Field> fieldEntry : fields.entrySet()) {
			            // A UDF entry is skipped when its holder is HTML or standalone CRUD, or
			            // when the partial bean has no value for that entry.
			            if (field.isHtml() || field.isStandaloneCRUD() || partialObj.isNull(fieldEntry.getValue())) {
			              continue;
			            }
			            addDiffForField(olddo, childDO, fieldEntry.getValue(), field, historyDiffValues);
			          }
			        }
			        else
			        {
			        addDiffForField(olddo, childDO, field, null, historyDiffValues);
			      }
			    }
			return historyDiffValues;
		}
		return super.getHistoryDiffValuesForChildOperation(childEntity, partialObj, childDO);
	}
	
	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// History for a whole list (no entity id) is limited to rows whose foreign key is any
		// instance of this module. When the module has no instances, the superclass scope is used
		// instead.
		if(apiRequest.entityId == null){
			String historyTable=null;
			String hisDiff = null;
			// History tables come from the navigation-specific map when there is one, else from
			// the entity's own history tables.
			Map<String, String> historyTablesMap = getHistoryTables(navigationInfo);
			if (historyTablesMap != null) {
				historyTable = historyTablesMap.get("historyTable");
				hisDiff = historyTablesMap.get("historyDiffTable");
			} else {
				historyTable = this.entity.getHistoryTable();
				hisDiff = this.entity.getHistoryDiffTable();
			}
			
			Long entityId = CustomModuleUtil.getEntityID(this.entity.getName());
			
			Criteria criteria = new Criteria(Column.getColumn("CustomModuleInstance", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
			DataObject dobj = DataAccessUtil.getInstance().get("CustomModuleInstance", criteria);
			List<Long> instanceIds = new ArrayList<>();
			if(!dobj.isEmpty()) {
				Iterator<Row> rows = dobj.getRows("CustomModuleInstance");
				rows.forEachRemaining(row -> instanceIds.add(row.getLong("INSTANCE_ID")));
			}
			if(!instanceIds.isEmpty()) {
				return new Criteria(Column.getColumn(historyTable, entity.getHistoryFKCol()), instanceIds.toArray(), QueryConstants.IN);
			}
		}
		return super.getHistoryScopeCriteria(navigationInfo);
	}

	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// Sends history to the parent only when the parent keeps both its own history and
		// sub-entity history. It then propagates for a ref field added after the parent, or for
		// add and delete under a dynamic parent.
		if (info != null && info.getParentEntity() != null && (info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()))
		{
			Field refField = info.getRefField();
			if(refField != null && (refField.isAddRefEntityEnabled() && refField.getAddRefEntity().equals("after")) || ((operation.equals("add") || operation.equals("delete"))&& info.getParentEntity().isDynamicEntity())){
				super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
			}
		}
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
			DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// This is the counterpart of propagateHistoryToParent. Under a parent that keeps
		// sub-entity history, added-after children and add or delete operations write no history
		// of their own. Only other operations under a dynamic parent are recorded on the child.
		if (info != null && info.getParentEntity() != null && (info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()))
		{	
			Field refField = info.getRefField();
			if(refField != null && (refField.isAddRefEntityEnabled() && refField.getAddRefEntity().equals("after"))){
				return new ArrayList<>();
			}
			if(!operation.equals("add") && !operation.equals("delete") && info.getParentEntity().isDynamicEntity()){
				return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
			}else{
				return new ArrayList<>();
			}
				
		}
		return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
	}
	
	@Override
	protected EntityBeanObject getPartialFieldsForParentHistory (DataObject newdo) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(this.entity.getName());
		// Applies only to add or delete on a sub-entity module. When the primary field is not
		// title and has a value, title is dropped so the parent's history shows the primary field.
		if(this.entity.isDynamicEntity() && (apiRequest.operation.equals(EntityOperation.ADD) ||
				  apiRequest.operation.equals(EntityOperation.DELETE)) && moduleDetail != null && moduleDetail.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_ENTITY)){
			String primaryFieldName = moduleDetail.getPrimaryField();	
			EntityBeanObject partialObj = super.getPartialFieldsForParentHistory(newdo);
			Field primaryField = EntityFields.getFieldByName(this.entity, primaryFieldName);
			if(!partialObj.isNull(primaryField) && !primaryFieldName.equals("title")){
				partialObj.remove("title");
			}
			return partialObj;
		} else{
			return super.getPartialFieldsForParentHistory (newdo);
		}
	}
	
	@Override
	protected boolean diffEntryNeeded(Entity childEntity){
		APIRequest apiRequest = APIContext.getAPIRequest();
		// For sub-form children, an update needs a diff entry only when the old bean and the
		// current bean differ. An error while comparing counts as no change, and other operations
		// always need one.
		if (null != CustomModuleUtil.getModuleDetails(childEntity.getName()) && CustomModuleUtil.getModuleDetails(childEntity.getName()).getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM) {
			if(apiRequest.operation.equals(EntityOperation.UPDATE)){
				try{
				Map<String, FieldDiff> fieldDiff = EntityBeanUtil.getDiff(apiRequest.authInfo.oldBean, apiRequest.inputData.getCurrentBeanObject());
				if (fieldDiff.isEmpty()) {
					return false;
				}else{
					return true;
				}
				}catch(Exception e) {
					return false;
				}
			}
			return true;
		} else{
			return super.diffEntryNeeded(childEntity);
		}
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria cri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		// Under an MSP license, allowed values for created_by are narrowed to requester accounts
		// mapped to the current MSP organization.
		if(ServiceDeskUtil.isMSPLicense() && "created_by".equals(referringField.getName())) {
			cri = cri.and(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), MSPFactory.getAccountUtil().getMSPOrganization(), QueryConstants.EQUAL));
		}
		return cri;
	}
	
	//Always true
	public boolean fetchFieldsFromDB(SDModuleDetail module) {
		return true;
	}
}
