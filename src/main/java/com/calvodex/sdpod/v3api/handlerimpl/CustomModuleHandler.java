/*
 * Serves API requests for custom module definitions by overriding hooks of the generic module
 * handler, mostly calling the superclass and then narrowing or adding to its result. The hooks
 * cover license and role gating, the allowed-value criteria offered for reference fields, two
 * read-only convenience listings, title and description field mappings kept in step with the
 * edited layout, and the shaping of audit history. Module facts come from CustomModuleUtil lookups
 * by id or name. Beans fetched by id are kept in the CM_CACHE LRU cache, and callers receive
 * clones. On delete, workflow mappings to the module's custom functions are removed before the
 * superclass deletes the module.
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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.custom_module.util.CustomModuleRoleUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.ModuleConfigurationUtil;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomModuleHandler extends ModuleHandler {

    /**
     * Cache name shared by the lookup and the store in get(id); entries are keyed by module id and
     * are registered together with the list of definition tables given there.
     */
    private static final String CM_CACHE = "CM_CACHE";

    public CustomModuleHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected String getCategoryName() {
        return "custom_module";
    }

    @Override
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
        // The license alone decides ADD. Any other operation may still pass through the global
        // switch below when the license check fails.
        boolean isEnabled = SDPAPIUtil.validateLicenseForEntity("custom_module");
        try {
            if (!isEnabled && apiRequest.operation != EntityOperation.ADD) {
                // The switch counts only when it is exactly "true": "TRUE" or a null value leaves
                // the check false. An exception from the config lookup is swallowed, so the
                // license result stands.
                String isCustomModuleEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("CUSTOM_MODULE", "CUSTOM_MODULE");
                isEnabled = isCustomModuleEnabled != null && isCustomModuleEnabled.equals("true");
            }
        } catch (Exception ignored) {
        }
        return isEnabled;
    }

    @Override
    protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        // A custom_permission entity has no ordinary name field, so its history name is the
        // allowed_users column read from the first row of that field's table in the data object.
        if (entityObj.getName().equals("custom_permission")) {
            Field field = EntityFields.getFieldByName(entityObj, "allowed_users");
            Row newRow = dataObject.getRow(field.getTableName());
            return (String) newRow.get(field.getColumnName());
        }
        return super.getNameFieldValueForEntity(entityObj, dataObject, historyDiffValues);
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // Applies only when a workflow rule or group, or a descendant of either, offers choices
        // for its extended_module field. Other referrers get the criteria back unchanged.
        if ((referringEntity.isDescendantOf(Entity.getByName("wfrule")) || referringEntity.isDescendantOf(Entity.getByName("wfgroup"))) && referringField.getName().equals("extended_module")) {
            // Referrers whose entity name contains "business_rule" check the pre-hook setting; all
            // other rules and groups check the post-hook setting.
            String config = referringEntity.getName().contains("business_rule") ? "pre_hook_enabled" : "post_hook_enabled";
            // A module qualifies if it is a web tab that has a module permission and is either
            // active and published, or a draft created by the requesting user. Other users' drafts
            // are never offered.
            Predicate<SDModuleDetail> predicate = m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB && ((m.isActive() && !m.isDraft()) || (m.isDraft() && m.getCreatedBy().equals(apiRequest.userId))) && m.getModulePermission() != null;
            // Boolean.parseBoolean returns false for a null or non-"true" setting, so modules that
            // lack the hook setting are dropped. For example, "pre_hook_enabled" set to "false"
            // excludes the module.
            List<Long> moduleIDs = CustomModuleUtil.getModuleListByPredicate(predicate).stream().filter(module -> Boolean.parseBoolean(module.getModuleConfiguration(config))).map(SDModuleDetail::getId).collect(Collectors.toList());
            Criteria allowedModulesCriteria = new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), moduleIDs.toArray(), QueryConstants.IN);
            crit = SDPAPIUtil.mergeCriteria(crit, allowedModulesCriteria);
        }
        return crit;
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // The superclass criteria come first; every branch below only merges extra restrictions
        // into them.
        Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        // associated_roles may only point at this fixed set of administrative and guest role
        // names. MSP or SCP setups also allow SDAccountAdmin.
        if (referringField.getName().equals("associated_roles")) {
            String[] nameList;
            if (ServiceDeskUtil.isMSPOrSCP()) {
                nameList = new String[]{"SDAdmin", "SDSiteAdmin", "HelpdeskConfig", "SDSpaceAdmin", "SDAccountAdmin", "SDGuest"};
            } else {
                nameList = new String[]{"SDAdmin", "SDSiteAdmin", "HelpdeskConfig", "SDSpaceAdmin", "SDGuest"};
            }
            Criteria crit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), nameList, QueryConstants.IN);
            crit = SDPAPIUtil.mergeCriteria(crit, crit1);
        }
        if (referringField.getName().equals("status")) {
            // With no id the module is still being created, so its status choice is limited to
            // draft.
            if (id == null) {
                Criteria criteria = new Criteria(Column.getColumn("EntityStatusDefinition", "INTERNAL_NAME"), "draft", QueryConstants.EQUAL);
                crit = SDPAPIUtil.mergeCriteria(crit, criteria);
            } else {
                SDModuleDetail module = CustomModuleUtil.getModuleDetails(id);
                // An existing module with no module permission, and a type that is neither sub
                // form nor sub entity, stays limited to draft.
                if (module.getModulePermission() == null && module.getCustomEntityType() != null && (!module.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_FORM) && !module.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_ENTITY))) {
                    Criteria criteria = new Criteria(Column.getColumn("EntityStatusDefinition", "INTERNAL_NAME"), "draft", QueryConstants.EQUAL);
                    crit = SDPAPIUtil.mergeCriteria(crit, criteria);
                } else if (module.getCustomEntityType() != null && (module.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_FORM) || module.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_ENTITY)) && CustomModuleUtil.getDefaultLayout(entity, id) == null) {
                    // A sub form or sub entity with no default layout is limited to draft as well.
                    // A sub form that has a layout, or a module whose type is null, gets no status
                    // restriction.
                    Criteria criteria = new Criteria(Column.getColumn("EntityStatusDefinition", "INTERNAL_NAME"), "draft", QueryConstants.EQUAL);
                    crit = SDPAPIUtil.mergeCriteria(crit, criteria);
                }
            }
        }
        return crit;

    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        // Both convenience GETs are answered here without the superclass pipeline. Each turns the
        // module details into JSON in list order and attaches an empty messages object.
        if ("get_configurations".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("configurations", false);
            List<SDModuleDetail> modules = CustomModuleUtil.getCustomConfigurations();
            JSONObject[] configArray = new JSONObject[modules.size()];
            for (int i = 0, len = modules.size(); i < len; i++) {
                configArray[i] = modules.get(i).getModuleDetailAsJSON();
            }
            er.setData(configArray);
            EntityMessages em = new EntityMessages();
            er.addMessages(em);
            return new APIResult(er);
        }
        // Same response shape as the configurations branch, but listing the web tab modules under
        // the "modules" key.
        if ("get_modules".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("modules", false);
            List<SDModuleDetail> modules = CustomModuleUtil.getWebTabCustomModules();
            JSONObject[] moduleArray = new JSONObject[modules.size()];
            for (int i = 0, len = modules.size(); i < len; i++) {
                moduleArray[i] = modules.get(i).getModuleDetailAsJSON();
            }
            er.setData(moduleArray);
            EntityMessages em = new EntityMessages();
            er.addMessages(em);
            return new APIResult(er);
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
        // Policies that skip authorization or basic validation, or mark an import, bypass every
        // check below unless ROLE_CHECK is explicitly among the validations.
        if (!apiRequest.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK) && (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation || apiRequest.requestPolicy.isImport)) {
            return true;
        }
        // Calls from outside the web client are refused when they are neither a convenience
        // operation nor an internal call, before any role lookup happens.
        if (!apiRequest.isFromWebClient()) {
            if (apiRequest.convenienceOperationName == null && !apiRequest.isInternalCall()) {
                return false;
            }
        }
        boolean isAuthorized = super.isAuthorized(info, definedRoles, bean, apiRequest);
        // A non-admin can pass only on a GET of one specific module. The module must be active,
        // and the custom permission named after it must let this user GET; a draft module is also
        // refused for requester users.
        if (!apiRequest.isUserInRole("SDAdmin") && isAuthorized && (info.originalEntityOperation == EntityOperation.GET) && (bean != null)) {
            SDModuleDetail module = CustomModuleUtil.getModuleDetails(bean.getId());
            isAuthorized &= (module.isActive() && CustomPermissionUtil.isUserAllowed(bean.getString("name"), EntityOperation.GET, null, apiRequest.userId));
            if (module.isDraft() && ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
                isAuthorized &= false;
            }
        } else if (!apiRequest.isUserInRole("SDAdmin")) {
            // A non-admin is refused for any other operation, or for a GET with no bean.
            isAuthorized = false;
        }
        // The checks from here on only AND into the result, so they can revoke access but never
        // grant it. For example, SDAdmin fetching a hidden module from an external call passes
        // super and is then refused here, unless the request is a sub-request or an internal call.
        if(bean != null && bean.has("entity_type")){
            if(bean.getString("entity_type").equals("hidden") && !apiRequest.isSubRequest() && !apiRequest.isInternalCall()){
                isAuthorized&=false;
            }
        }
        // Asset builds expose only sub_form modules; any bean with another entity_type is refused.
        if(ServiceDeskUtil.getInstance().isAssetBuild() && bean != null && bean.has("entity_type")){
            if(!bean.getString("entity_type").equals("sub_form")){
                isAuthorized&=false;
            }
        }
        return isAuthorized;

    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {

        DataObject dobj = super.convertToDO(apiRequest);
        return dobj;
    }

    private void addRoleOfDynamicEntityToDO(String customModuleName, DataObject dataObject) throws Exception {
        EntityOperation[] entityOperations = new EntityOperation[]{EntityOperation.ADD, EntityOperation.DELETE, EntityOperation.GET, EntityOperation.UPDATE};
        Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
        Object addRole = null, editRole = null, deleteRole = null, viewRole = null;

        for (EntityOperation entityOperation : entityOperations) {
            String roleName = CustomModuleRoleUtil.getCMRole(entityOperation, customModuleName);
            Row aaaRoleRow = new Row("AaaRole");
            aaaRoleRow.set("NAME", roleName);
            aaaRoleRow.set("SERVICE_ID", serviceID);
            if (entityOperation == EntityOperation.ADD)
                addRole = aaaRoleRow.get("ROLE_ID");
            else if (entityOperation == EntityOperation.UPDATE)
                editRole = aaaRoleRow.get("ROLE_ID");
            else if (entityOperation == EntityOperation.DELETE)
                deleteRole = aaaRoleRow.get("ROLE_ID");
            else if (entityOperation == EntityOperation.GET)
                viewRole = aaaRoleRow.get("ROLE_ID");

            Row aaaRoleCategoryRow = new Row("AaaRoleCategory");
            aaaRoleCategoryRow.set("NAME", roleName);

            Row aaaRoleToCategoryRow = new Row("AaaRoleToCategory");
            aaaRoleToCategoryRow.set("ROLE_ID", aaaRoleRow.get("ROLE_ID"));
            aaaRoleToCategoryRow.set("CATEGORY_ID", aaaRoleCategoryRow.get("CATEGORY_ID"));

            dataObject.addRow(aaaRoleRow);
            dataObject.addRow(aaaRoleCategoryRow);
            dataObject.addRow(aaaRoleToCategoryRow);
        }

        // Assigning implied role

        Row impliedRow = new Row("AaaImpliedRole");
        impliedRow.set("ROLE_ID", editRole);
        impliedRow.set("IMPLIEDROLE_ID", addRole);
        dataObject.addRow(impliedRow);

        impliedRow = new Row("AaaImpliedRole");
        impliedRow.set("ROLE_ID", editRole);
        impliedRow.set("IMPLIEDROLE_ID", viewRole);
        dataObject.addRow(impliedRow);

        impliedRow = new Row("AaaImpliedRole");
        impliedRow.set("ROLE_ID", deleteRole);
        impliedRow.set("IMPLIEDROLE_ID", addRole);
        dataObject.addRow(impliedRow);

        impliedRow = new Row("AaaImpliedRole");
        impliedRow.set("ROLE_ID", deleteRole);
        impliedRow.set("IMPLIEDROLE_ID", viewRole);
        dataObject.addRow(impliedRow);

        impliedRow = new Row("AaaImpliedRole");
        impliedRow.set("ROLE_ID", addRole);
        impliedRow.set("IMPLIEDROLE_ID", viewRole);
        dataObject.addRow(impliedRow);
    }

    @Override
    protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        // On edit operations, the columns all, add, edit, view, delete, style_properties and
        // attributes get history diff rows with both values null. This check runs before the other
        // branches, so these names never reach them.
        if (operationName.contains("edit") && (fieldOrColumnName.equals("all") || fieldOrColumnName.equals("add") || fieldOrColumnName.equals("edit") || fieldOrColumnName.equals("view") || fieldOrColumnName.equals("delete") || fieldOrColumnName.equals("style_properties") || fieldOrColumnName.equals("attributes")))
            return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, null, null, isEncrypted);
        else if (fieldOrColumnName.equals("tuple_properties"))
            return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue != null ? new JSONObject(previousValue.toString()).get("limit") : null, currentValue != null ? new JSONObject(currentValue.toString()).get("limit") : null, isEncrypted);
        else if (fieldOrColumnName.equals("sections") || (operationName.equals("layout_section_edit") && fieldOrColumnName.equals("name"))) {
            // A section name stored as "-1" is shown as "Untitled" on both sides of the diff. This
            // applies to the sections column and to name changes in layout_section_edit.
            return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue != null && previousValue.equals("-1") ? "Untitled" : previousValue, currentValue != null && currentValue.equals("-1") ? "Untitled" : currentValue, isEncrypted);
        } else if (fieldOrColumnName.equals("fields")) return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, null, null, isEncrypted);
        return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        // The superclass builds the edit data object first; the code below only adds mapping rows
        // to it or deletes them from it.
        super.updateDOForEdit(apiRequest, dobj);
        EntityBeanObject entityJSON = apiRequest.inputData.getCurrentBeanObject();
        // Only the first layout in the request is examined; with no layouts nothing beyond the
        // superclass edit happens.
        Layout layout = entityJSON.has("layouts") && (entityJSON.getJSONArray("layouts").length() > 0) ? Layout.parse(entityJSON.getJSONArray("layouts").getJSONObject(0)) : null;
            // The mapping sync runs only when the layout names title or description; otherwise
            // existing mappings are left untouched.
            if (layout != null && !layout.getFieldNames().isEmpty() && (layout.getFieldNames().contains("title") || layout.getFieldNames().contains("description" ))) {
                List<String> fieldNames = new ArrayList<>();
                fieldNames.add("title");
                fieldNames.add("description");
                Long titleId=null,descriptionId=null;
                boolean isTitleMapped=false,isDescriptionMapped=false;
                List<Long> fieldIds = new ArrayList<>();
                // Looks up the non-UDF column alias ids of title and description within the
                // module's category, so the request bean must carry category.id.
                Criteria criteria = new Criteria(new Column("ColumnAliases", "CATEGORY_ID"), entityJSON.getJSONObject("category").getLong("id"), QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(new Column("ColumnAliases", "IS_UDF"), false, QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(new Column("ColumnAliases", "API_NAME"), fieldNames.toArray(), QueryConstants.IN));
                DataObject dob = DataAccessUtil.getInstance().get("ColumnAliases", criteria);
                if (!dob.isEmpty()) {
                        Iterator<Row> itr = dob.getRows("ColumnAliases");
                        while (itr.hasNext()) {
                            Row row = itr.next();
                            if(row.getString("API_NAME").equals("title")) {
                                titleId = row.getLong("COLUMNALIASESID");
                                fieldIds.add(titleId);
                            }
                            if(row.getString("API_NAME").equals("description")){
                                descriptionId = row.getLong("COLUMNALIASESID");
                                fieldIds.add(descriptionId);
                            }
                        }
                    }

                // Reads the current mappings of those ids for this module to learn which of the
                // two fields are already mapped.
                criteria = new Criteria(new Column("EntityFieldMapping","FIELD_ID"),fieldIds.toArray(),QueryConstants.IN);
                criteria = criteria.and(new Criteria(new Column("EntityFieldMapping","ENTITY_ID"),entityJSON.getId(),QueryConstants.EQUAL));
                dob = DataAccessUtil.getInstance().get("EntityFieldMapping",criteria);
                if (!dob.isEmpty()) {
                    Iterator<Row> itr = dob.getRows("EntityFieldMapping");
                    while (itr.hasNext())
                    {
                        Row row = itr.next();
                        if(row.getLong("FIELD_ID").equals(titleId)){
                            isTitleMapped=true;
                        }
                        if(row.getLong("FIELD_ID").equals(descriptionId)){
                            isDescriptionMapped=true;
                        }
                    }
                }
                // Each field is synced separately. An unmapped field that is now in the layout
                // gets a mapping row, and a mapped field dropped from it loses its row. For
                // example, if the layout keeps title only and both are mapped, title is untouched
                // and description's mapping is deleted.
                if(!isTitleMapped && layout.getFieldNames().contains("title")){      // add
                    Row row = new Row("EntityFieldMapping");
                    row.set("FIELD_ID",titleId);
                    row.set("ENTITY_ID",entityJSON.getId());
                    dobj.addRow(row);
                }
                else if(isTitleMapped && !layout.getFieldNames().contains("title")){  // delete
                    criteria = new Criteria(new Column("EntityFieldMapping","FIELD_ID"),titleId,QueryConstants.EQUAL);
                    criteria=criteria.and(new Criteria(new Column("EntityFieldMapping","ENTITY_ID"),entityJSON.getId(),QueryConstants.EQUAL));
                    dobj.deleteRow(dob.getRow("EntityFieldMapping",criteria));
                }
                if(!isDescriptionMapped && layout.getFieldNames().contains("description")){    //add
                    Row row = new Row("EntityFieldMapping");
                    row.set("FIELD_ID",descriptionId);
                    row.set("ENTITY_ID",entityJSON.getId());
                    dobj.addRow(row);
                }
                else if(isDescriptionMapped && !layout.getFieldNames().contains("description")){   //delete
                    criteria = new Criteria(new Column("EntityFieldMapping","FIELD_ID"),descriptionId,QueryConstants.EQUAL);
                    criteria=criteria.and(new Criteria(new Column("EntityFieldMapping","ENTITY_ID"),entityJSON.getId(),QueryConstants.EQUAL));
                    dobj.deleteRow(dob.getRow("EntityFieldMapping",criteria));
                }
        }
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // With no configurations in the new bean the loop has nothing to compare, so only the
        // superclass history is written.
        JSONArray newConfigurations = newBean != null && newBean.has("configurations") ? (JSONArray) newBean.get("configurations") : new JSONArray();
        Row row = null;
        String configurationName, newConfigurationValue, oldConfigurationValue;
        if (operation.equals("edit")) {
            for (int i = 0, len = newConfigurations.length(); i < len; i++) {
                List<FieldDiff> fieldDiffs = new ArrayList<>();
                JSONObject obj = newConfigurations.getJSONObject(i);
                configurationName = obj.getString("name");
                newConfigurationValue = obj.getString("value");
                // Each incoming setting is compared with the value stored for this module; equal
                // values produce no history.
                oldConfigurationValue = ModuleConfigurationUtil.getModuleConfiguration((Long) id, configurationName);
                if (!newConfigurationValue.equals(oldConfigurationValue)) {
                    // One AdminAuditHistory row is created lazily on the first changed setting and
                    // shared by every later diff in the same edit.
                    if (row == null) {
                        row = new Row("AdminAuditHistory");
                        fillHistoryRow(row, "configuration_edit", APIContext.getLoggedInUserId(), desc, newdo, null, null, null);
                        row.set(entity.getHistoryFKCol(), id);
                        newdo.addRow(row);
                    }
                    // Keeps the name up to and including its last underscore. For example,
                    // "pre_hook_enabled" becomes "pre_hook_", giving "pre_hook_enabled" or
                    // "pre_hook_disabled". A value of "true" reads as enabled, and anything else,
                    // including a missing stored value, reads as disabled.
                    configurationName = configurationName.substring(0, configurationName.lastIndexOf("_") + 1);
                    FieldDiff fieldDiff = new FieldDiff("configurations", configurationName + ("true".equals(oldConfigurationValue) ? "enabled" : "disabled"), configurationName + ("true".equals(newConfigurationValue) ? "enabled" : "disabled"));
                    fieldDiffs.add(fieldDiff);
                    // fieldDiffs is rebuilt on each iteration, so each changed setting writes only
                    // its own diff rows against the shared history row.
                    fillHistoryDiffRow(entity, fieldDiffs, "AdminAuditHistoryDiff", newdo, olddo, row);
                }
            }
        }
        return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
    }

    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        // Configuration children and layout additions get no child history, since configuration
        // changes are already logged by addHistoryForOperation.
        if (childEntity.getName().equals("entity_configuration") || operation.equals("layout_add"))
            return;
        super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
    }

    @Override
    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        if (childEntity.getName().equals("entity_configuration")) return;
        // For a sub_entity_edit with real changes, a diff carrying the sub entity's new name is
        // appended to the caller's list. The entry then identifies which sub entity changed. It is
        // skipped when the new data object lacks the identifier table.
        if (operationName.equals("sub_entity_edit") && (!differingValues.isEmpty()) && newdo.containsTable(childEntity.getIdentifierField().getTableName()))
            differingValues.add(new FieldDiff("sub_entities", null, newdo.getFirstValue(childEntity.getIdentifierField().getTableName(), childEntity.getFieldByName("name").getColumnName())));
        super.addHistoryForChildUpdate(parentId, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
    }

    @Override
    protected JSONObject getDefaultLayout(DynamicEntity dynamicEntity) throws Exception {
        JSONObject defaultLayout = super.getDefaultLayout(dynamicEntity);
        // When the superclass finds no layout, the cm_base module's default layout is used
        // instead. A sub_form module gets an empty layout.
        if (defaultLayout == null || defaultLayout.isEmpty()) {
            defaultLayout = CustomModuleUtil.getDefaultLayout(entity, CustomModuleUtil.getEntityID("cm_base"));
            SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(dynamicEntity.getName());
            if (moduleDetail.getEntityType() != null && moduleDetail.getEntityType().equals("sub_form"))
                defaultLayout = new JSONObject();
        }
        return defaultLayout;
    }

    protected Criteria getCriteriaForHistoryRecords() {
        // Limits history lookups to entity definitions not marked as default.
        return new Criteria(new Column("EntityDefinition", "IS_DEFAULT"), false, QueryConstants.EQUAL);
    }


    protected List<Long> getSubEntitiesCategoryIds() {
        // Collects the category ids of sub entity and sub form modules named cm_task, base_task,
        // comment or attachment, or whose name starts with cm_. Each id is kept once, in
        // first-seen order.
        List<Long> categoryIds = new ArrayList<>();
        List<String> moduleNames = Arrays.asList("cm_task", "base_task", "comment", "attachment");
        Predicate<SDModuleDetail> predicate = m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_ENTITY || m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM;
        List<SDModuleDetail> allModuleListByPredicate = CustomModuleUtil.getAllModuleListByPredicate(predicate);
        for (SDModuleDetail sdModuleDetail : allModuleListByPredicate) {
            if ((moduleNames.contains(sdModuleDetail.getName()) || sdModuleDetail.getName().startsWith("cm_")) && !categoryIds.contains(sdModuleDetail.getCategoryId()))
                categoryIds.add(sdModuleDetail.getCategoryId());
        }
        return categoryIds;
    }

    @Override
    public EntityBeanObject get(Long id) throws Exception {
        // On a cache miss the module's data object is loaded, turned into a bean and stored under
        // its id, along with the tables it was built from.
        EntityBeanObject toRet = (EntityBeanObject) CacheUtil.getFromLRUCache(CM_CACHE, id);
        if (toRet == null) {
            DataObject dobj = getEntityDO(id);
            toRet = get(id, dobj);
            CacheUtil.addToLRUCache(CM_CACHE, id, toRet, Arrays.asList("EntityDefinition", "CustomPermission", "EntityFieldMapping", "EntityLayoutMapping", "EntityConfigurations", "SubEntityMapping", "LayoutConfig", "LayoutSectionMapping", "SectionConfig"));
        }
        // Callers receive toRet.clone() rather than the cached instance itself; a null result
        // stays null.
        EntityBeanObject clonedToRet = toRet != null ? (EntityBeanObject) toRet.clone() : null;
        return clonedToRet;
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        // The subquery selects the ids of custom functions whose MODULE_ID is this module,
        // narrowed by the helpdesk criteria that MDHSettings adds.
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CustomFunctionDetails"));
        subQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"));
        subQuery.setCriteria(new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE_ID"), entityJSON.getId(), QueryConstants.EQUAL));
        MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
        DerivedColumn col = new DerivedColumn("FUNCTIONID", subQuery);
        // Workflow-rule mappings that point at any of those functions are deleted before the
        // superclass removes the module itself.
        Criteria crit = new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), col, QueryConstants.IN);
        DataAccessUtil.getInstance().delete(crit);
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }
}
