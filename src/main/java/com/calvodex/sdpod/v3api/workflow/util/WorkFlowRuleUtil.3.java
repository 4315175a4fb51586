package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the executor input for external workflow actions; subclasses set module and may override
 * the protected hooks.
 */
public class WorkFlowRuleUtil  implements WorkFlowConstants
{
    protected String module = "";

    public ExternalActionExecutorData getExecutorData(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction, HashMap additionalProps) throws Exception
    {
        // The request of the triggering event wins; without an execution IO or event the current
        // API context request is used.
        APIRequest apiRequest = (workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().getEvent().isPresent()) ? ((EntityEvent) workFlowExecutionIO.get().getEvent().get()).request : APIContext.getAPIRequest();
        WorkFlowTransientObject workFlowTransientObject = getWorkFlowTransientObjFromAPIRequest(apiRequest);
        Optional<List<String>> userGivenFieldsOpt = getWorkFlowTransientObjFromAPIRequest(apiRequest).getAndResetTrackedUserGivenFields();

        EntityBeanObject newBean = (EntityBeanObject) bindings.getNewEntityObject();
        // The parent bean is filled once per transient object; later actions in the same request
        // find the flag set and skip the fill.
        if (!workFlowTransientObject.isEntityBeanFilled.isPresent()) {
            populateParentBean(bindings.getEntity(), newBean);
            workFlowTransientObject.isEntityBeanFilled = Optional.of(Boolean.TRUE);
        }

        List<String> userGivenFields = userGivenFieldsOpt.isPresent() ? userGivenFieldsOpt.get() : newBean.getTrackedJSONKeys();

        Entity entity = Entity.getByName(module);

        // A reference that holds only its id is partial data and is treated as user given
        EntityFields.getRefEntityFields(entity).forEach((field) -> {
            String fieldName = field.getName();
            Boolean isPartial = Boolean.FALSE;
            // Fields already user given, absent or null are not checked again.
            if (!userGivenFields.contains(fieldName) && newBean.has(fieldName) && !newBean.isNull(fieldName))
            {
                if (field.isCollection())
                {
                    JSONArray array = newBean.getJSONArray(fieldName);
                    // Items are cast to EntityBeanObject; one id-only item is enough to mark the
                    // whole collection field partial.
                    Iterator iterator = array.iterator();
                    while (iterator.hasNext())
                    {
                        Object item = iterator.next();
                        Set<String> keys = ((EntityBeanObject) item).keySet();
                        if (keys.size() == 1 && keys.contains("id"))
                        {
                            isPartial = Boolean.TRUE;
                            break;
                        }
                    }
                }
                else
                {
                    EntityBeanObject fieldObject = newBean.getEntityBeanObject(fieldName);
                    Set<String> keys = fieldObject.keySet();
                    if (keys.size() == 1 && keys.contains("id"))
                    {
                        isPartial = Boolean.TRUE;
                    }
                }
                if (isPartial)
                {
                    userGivenFields.add(fieldName);
                }
            }
        });

        if (userGivenFields != null && userGivenFields.size()>0)
        {
            // The entity comes from the bean's own name, not from module.
            transformPartialDataInJSON(Entity.getByName(newBean.getEntityOrRelationName()),newBean, userGivenFields);
        }

        // Internal fields are stripped from clones only; the diff below reads the beans straight
        // from bindings.
        EntityBeanObject newBeanObj = (EntityBeanObject) newBean.clone();
        removeInternalFieldsAndModifyJSON(newBeanObj);
        EntityBeanObject oldBean = (EntityBeanObject) bindings.getOldEntityObject();
        EntityBeanObject oldBeanObj = null;
        if (oldBean != null)
        {
            oldBeanObj = (EntityBeanObject) oldBean.clone();
            // The clone is made writable only while internal fields are removed, then locked
            // again.
            oldBeanObj.markreadonly(false);
            removeInternalFieldsAndModifyJSON(oldBeanObj);
            oldBeanObj.markreadonly(true);
        }
        // On DELETE the executor gets no old bean, even though one was cleaned above.
        if ((workFlowExecutionIO.isPresent())&&workFlowExecutionIO.get().entityOperation==EntityOperation.DELETE)
        {
            oldBeanObj = null;
        }

        JSONObject diffJSON = null;

        // No diff is built for a DELETE or when either bean is missing, so diffJSON stays null and
        // the udf hook is not called.
        if (bindings.getOldEntityObject() != null && bindings.getNewEntityObject() != null && (!workFlowExecutionIO.isPresent() || workFlowExecutionIO.get().entityOperation != EntityOperation.DELETE)) {
            diffJSON = JSONUtil.getInstance().findDiffJSONObject(bindings.getOldEntityObject(), bindings.getNewEntityObject(), new LinkedList<Boolean>() {{
                add(true);
            }});
            modifyDiffJSONforExternalAction(workFlowExecutionIO, bindings, externalAction, diffJSON);
        }
        // A null props map is replaced by an empty one so later puts always have a map.
        ExternalActionExecutorData externalExecutorData = new ExternalActionExecutorData(additionalProps != null ? additionalProps : new HashMap<>(), newBeanObj,diffJSON, oldBeanObj, null);
        externalExecutorData.useScriptTimeout = true;
        externalExecutorData.externalActionID = externalAction.getId();
        externalExecutorData.actionName = externalAction.getName();

        // Only these four types set a type-specific field; any other type leaves them unset.
        switch (externalAction.getActionType()) {
            case SCRIPT:
                externalExecutorData.scriptName = externalAction.getScriptName();
                break;
            case EXECUTE_CLASS:
                externalExecutorData.executorClass = externalAction.getExecutorClass();
                break;
            case CUSTOM_FUNCTION:
                externalExecutorData.customFunctionID=externalAction.getCustomFunctionID();
                break;
            case WEBHOOK:
                externalExecutorData.webhookID=externalAction.getwebhookID();
                break;
        }

        externalExecutorData.externalActionType=externalAction.getActionType().toString();
        externalExecutorData.entityOperationType = workFlowExecutionIO.isPresent() ? workFlowExecutionIO.get().entityOperation.toString() : null;
        externalExecutorData.module = workFlowExecutionIO.isPresent()? workFlowExecutionIO.get().baseEntityName : bindings.getEntity().getName();
        externalExecutorData.returnOperationToActionDispatcherClassJSON = externalAction.getReturnOperationToActionDispatcherClassJSON();
        externalExecutorData.externalActionEntityName = externalAction.getActionEntityName();

        // "-" stays when there is no execution IO, no login user or the system user; the user type
        // then defaults to the mandatory user.
        String loginName = "-";
        String loginIDStr = "-";
        String loggedInUserName = "-";
        String loggedInUserType = ServiceDeskUtil.getMandatoryUser();
        if (workFlowExecutionIO.isPresent()) {
            WorkFlowExecutionIO wfIO = workFlowExecutionIO.get();
            if (wfIO.loginUserID != null && !wfIO.loginUserID.equals(ServiceDeskUtil.getInstance().getSystemUser())){
                loginName = (String)(ServiceDeskUtil.getInstance().getLoginNameFor(wfIO.loginUserID));
                loginIDStr = wfIO.loginUserID.toString();
                loggedInUserName = ServiceDeskUtil.getInstance().getUserName(wfIO.loginUserID);
                loggedInUserType = ServiceDeskUtil.getInstance().getUserType(wfIO.loginUserID);
            }
        }
        externalExecutorData.loginName = loginName;
        externalExecutorData.loginID = loginIDStr;
        externalExecutorData.loggedInUserName = loggedInUserName;
        externalExecutorData.loggedInUserType = loggedInUserType;
        if (externalAction.getAdditionalInfoForJSONFile() != null)
        {
            externalExecutorData.getAdditionalProps().put("ADDITIONAL_INFO_JSON", externalAction.getAdditionalInfoForJSONFile());
        }

        // For EXECUTE_CLASS the parameter is pointed at the executor's own map, so these entries
        // land in the props the executor carries.
        if (externalAction.getActionType() == WorkFlowConfig.ActionType.EXECUTE_CLASS)
        {
            additionalProps = externalExecutorData.getAdditionalProps();
            additionalProps.put("actionName", externalAction.getName());
            additionalProps.put("LOGIN_NAME",loginName);
            additionalProps.put("LOGGEDIN_USER_NAME",loggedInUserName);
            additionalProps.put("EXECUTOR_MODULE",bindings.getEntity().getName());
            additionalProps.put("EXECUTORTYPE","CLASS");
        }

        // This hook runs before scriptName is read for the temp file check, so an override that
        // changes scriptName changes which executor file is inspected.
        modifyExecutorData(externalExecutorData);

        String parent_module = getWorkFlowRootParentEntityName(module);
        // When the module has no root parent, the executor's module name is used instead.
        externalExecutorData.getAdditionalProps().put("parent_module",parent_module==null ? externalExecutorData.module:parent_module);

        String scriptCommand = null;
        if (CommonUtil.getInstance().isExecutorFileExist(externalExecutorData.scriptName)) {
            scriptCommand = CommonUtil.getInstance().getExecutorFileContent(externalExecutorData.scriptName);
        }
        // The full JSON temp file is built only for a SCRIPT action with an execution IO whose
        // script text references $COMPLETE_V3_JSON_FILE (or $COMPLETE_V3_0_JSON_FILE when the
        // module or its root parent is "request"). A POST_DB invocation also needs
        // execute-in-schedule or a CUSTOM_MENU workflow.
        if (scriptCommand!=null&&externalAction.getActionType()== WorkFlowConfig.ActionType.SCRIPT && workFlowExecutionIO.isPresent() && (scriptCommand.contains("$COMPLETE_V3_JSON_FILE") ||(("request".equals(module)||"request".equals(getWorkFlowRootParentEntityName(module)))&& scriptCommand.contains("$COMPLETE_V3_0_JSON_FILE"))  ) && (workFlowExecutionIO.get().invocationType != WorkFlowConfig.WorkFlowInvocationType.POST_DB||externalAction.isExecuteInSchedule() || workFlowExecutionIO.get().workFlowType== WorkFlowConfig.WorkFlowType.CUSTOM_MENU))
        {
            externalExecutorData.completeJSONFilePath = constructTempFileForScriptInput(workFlowExecutionIO.get(), bindings, externalExecutorData);
        }
        return externalExecutorData;
    }

    /**
     * No-op hook for subclasses; runs after login and type fields are set.
     */
    protected void modifyExecutorData(ExternalActionExecutorData externalExecutorData) throws Exception
    {
    }

    protected void modifyDiffJSONforExternalAction(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction, JSONObject diffJSON) throws Exception
    {
        // An empty udf_fields block in the new side is dropped when the old side has none, so it
        // does not show as a change.
        if(diffJSON.has("new") && diffJSON.getJSONObject("new").has("udf_fields") && diffJSON.getJSONObject("new").getJSONObject("udf_fields").isEmpty() && diffJSON.has("old") && !diffJSON.getJSONObject("old").has("udf_fields"))
        {
            diffJSON.getJSONObject("new").remove("udf_fields");
        }
    }

    /**
     * A null bean is ignored.
     */
    protected void removeInternalFieldsAndModifyJSON(EntityBeanObject eob) throws Exception
    {
        if(eob!=null)
        {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(eob.getEntityOrRelationName(),false);
            er.setData(eob);
            er.removeInternalFields(Entity.getByName(eob.getEntityOrRelationName()));
        }
    }

    /**
     * For each user given reference, date or datetime field, rewrites the value through the entity
     * transformer. Unknown paths are skipped, and a failure on one field is printed without
     * stopping the rest.
     */
    protected void transformPartialDataInJSON(Entity entity, EntityBeanObject entityBeanObject,List<String> userGivenFields)  throws Exception {
        for (String fieldName : userGivenFields) {
            try{
                Field field  =  APIFrameworkUtil.getFieldForXPath(entity, fieldName);
                if(field==null)
                {
                    continue;
                }
                Object val = entityBeanObject.opt(field);
                // JSON null values and fields of other types are left as they are.
                if (!JSONObject.NULL.equals(val) && (field.getRefEntity() != null || field.getFieldType()==FieldType.DATETIME || field.getFieldType()==FieldType.DATE)) {
                        Object valueToBeTransformed = null;
                        // A single reference is reduced to its id; a collection is passed on
                        // whole.
                        if (field.getRefEntity() != null) {
                            if (val instanceof JSONArray) {
                                valueToBeTransformed = val;
                            } else {
                                EntityBeanObject bean = (EntityBeanObject) val;
                                valueToBeTransformed = bean.getId();
                            }
                        } else if ((field.getFieldType()==FieldType.DATETIME||field.getFieldType()==FieldType.DATE) && val instanceof JSONObject)
                        {
                            // A date given as an object carries its time in "value"; optLong gives
                            // 0 when that key is missing.
                            Long dateVal = ((JSONObject) val).optLong("value");
                            valueToBeTransformed = dateVal;
                        }

                        EntityTransformer transformer = entity.getTransformer();
                        if (valueToBeTransformed != null && !valueToBeTransformed.equals(JSONObject.NULL)) {
                            if (field.isCollection()) {
                                JSONArray valArr =  valueToBeTransformed instanceof JSONArray ? (JSONArray) valueToBeTransformed : new JSONArray(valueToBeTransformed.toString());
                                if (valArr.length() > 0)
                                {
                                    // The collection is cleared and rebuilt item by item, each
                                    // item reduced to its id.
                                    entityBeanObject.remove(field);
                                    for (int j = 0; j < valArr.length(); j++)
                                    {
                                        Object valueInArray = valArr.get(j);
                                        if (valueInArray instanceof EntityBeanObject)
                                        {
                                           valueInArray = ((EntityBeanObject) valueInArray).getId();
                                        }
                                        else if(valueInArray instanceof JSONObject && field.getRefEntity()!=null)
                                        {
                                            valueInArray = ((JSONObject) valueInArray).opt("id");
                                        }

                                        if (valueInArray != null) {
                                            transformer.putInJSONArray(entityBeanObject, field, valueInArray, null);
                                        } else {
                                            entityBeanObject.put(field,val);
                                        }
                                    }
                                }
                                else
                                {
                                    // An empty collection stays an empty array, not null.
                                    entityBeanObject.put(field,new JSONArray());
                                }

                            } else {
                                transformer.putInJSONObject(entityBeanObject, field, valueToBeTransformed, null);
                            }
                        } else {
                            entityBeanObject.put(field,JSONObject.NULL);
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null id gives null without a lookup.
     */
    public static String getModuleName(Long moduleID) throws Exception{
        return (String) (moduleID != null ? CustomModuleUtil.getModuleDetails(moduleID).getName() : null);
    }

    public static Long getBaseModuleId(String moduleName) throws Exception{
        return getModuleId(getBaseWorkFlowEntityName(moduleName));
    }

    /**
     * A null name gives null without a lookup.
     */
    public static Long getModuleId(String moduleName) throws Exception{
        return (Long) (moduleName != null ? CustomModuleUtil.getModuleDetails(moduleName).getId() : null);
    }
    /**
     * Returns every reference field of currentEntity that points at refEntity, in field order.
     */
    public static ArrayList<Field> getAllFieldsInCurrentEntityForRefEntity(Entity currentEntity, Entity refEntity) {
        LinkedList<Field> referFields = (LinkedList) EntityFields.getRefEntityFields(currentEntity);
        ArrayList<Field> fields = new ArrayList<>();
        for(Field field: referFields) {
            if(field.getRefEntity().equals(refEntity)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * The first match, or null when none points at refEntity.
     */
    public static Field getFieldInCurrentEntityForRefEntity(Entity currentEntity, Entity refEntity) {
        ArrayList<Field> fields = getAllFieldsInCurrentEntityForRefEntity(currentEntity, refEntity);
        return !fields.isEmpty() ? fields.get(0) : null;
    }

    /**
     * True only when the name equals some action type's API name; null is false.
     */
    public static boolean isActionField(String fieldName) {
        if(fieldName != null) {
            WorkFlowConfig.ActionType[] types = WorkFlowConfig.ActionType.values();
            for(int i=0; i<types.length; i++) {
                if(fieldName.equals(types[i].getActionAPIName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks referenced or selectable values in display_value that are no longer valid as removed,
     * and inactive ones as greyed out.
     */
    public void transformFieldUpdateDetails(EntityBeanObject entityJSON, Field field) throws Exception
    {
        Object displayValue = entityJSON.opt("display_value");
        Object fieldValue = entityJSON.opt("value");
        Entity fieldEntity = Entity.getByName(entityJSON.getJSONObject("entity").getString("name"));

        // Only applies when the field belongs to the entity named in the JSON.
        if (field != null && field.getEntity().equals(fieldEntity))
        {
           if (field.getRefEntity() != null) {
                Field inactiveField = APIFrameworkUtil.getInactiveField(field.getRefEntity());
                if (displayValue == null) {
                    displayValue = new JSONObject();
                    ((JSONObject)displayValue).put("name", "(" + SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField") + ")");
                    ((JSONObject)displayValue).put("is_removed_field", true);
                }
                else if (displayValue instanceof JSONArray) {
                    int displayValLen = ((JSONArray)displayValue).length();
                    // No display entries but some stored ids means every value is gone, so a
                    // single removed placeholder is added.
                    if(displayValLen == 0 && ((ArrayList)fieldValue).size()>0){
                        JSONObject obj = new JSONObject();
                        obj.put("name", "(" + SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField") + ")");
                        obj.put("is_removed_field", true);
                        ((JSONArray)displayValue).put(obj);
                    } else {
                        int fieldValLen = ((ArrayList)fieldValue).size();
                        for(int i=0;i<fieldValLen;i++){
                            Object val = ((ArrayList)fieldValue).get(i);
                            boolean flag = false;
                            JSONObject matchedObj = null;
                            for(int j=0;j<displayValLen;j++){
                                JSONObject obj = ((JSONArray)displayValue).getJSONObject(j);
                                // Stored ids are matched against the identifier field of the
                                // referenced entity.
                                Object id = obj.get(EntityFields.getIdentifierField(field.getRefEntity()).getName());
                                if(val.equals(id)){
                                    flag = true;
                                    matchedObj = obj;
                                    break;
                                }
                            }
                            // Each stored id with no display match gets its own removed
                            // placeholder.
                            if(!flag){
                                JSONObject obj = new JSONObject();
                                obj.put("name", "(" + SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField") + ")");
                                obj.put("is_removed_field", true);
                                ((JSONArray)displayValue).put(obj);
                            } else {
                                // A match is greyed out when its inactive flag equals the inactive
                                // value for that field.
                                if(inactiveField != null && matchedObj.has(inactiveField.getName()) && APIFrameworkUtil.getInactiveValueForField(inactiveField.getName()) == matchedObj.getBoolean(inactiveField.getName())) {
                                    matchedObj.put("is_greyed_out", true);
                                }
                            }
                        }
                    }
                }
                else if(displayValue instanceof JSONObject && inactiveField!=null && ((JSONObject) displayValue).has(inactiveField.getName()) && APIFrameworkUtil.getInactiveValueForField(inactiveField.getName()) == ((JSONObject) displayValue).getBoolean(inactiveField.getName())) {
                    ((JSONObject) displayValue).put("is_greyed_out", true);
                }

            }
            else if(field.isDynamicField() && ((DynamicField) field).isSelectable()){
               // For multi-select, display values missing from the allowed values are replaced in
               // place by the removed label; without allowed values nothing changes.
               if(field.isCollection()){
                   List<Object> allowedValuesList = new ArrayList<Object>();
                   if (((DynamicField) field).getAllowedValues() != null) {
                       for (int i = 0; i < ((DynamicField) field).getAllowedValues().length(); i++) {
                           allowedValuesList.add(((DynamicField) field).getAllowedValues().getJSONObject(i).get("value"));
                       }
                       for (int i = 0; i < ((JSONArray) displayValue).length(); i++) {
                           if (!allowedValuesList.contains(((JSONArray) displayValue).get(i))) {
                               ((JSONArray) displayValue).put(i, "(" + SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField") + ")");
                           }
                       }
                   }
                }
                else {
                   // For single select, a value that fails validation is shown as the removed
                   // label.
                   try {
                       ApiInterfaceUtil.getApiInterfaceImpl().validateDynamicFieldValue((DynamicField) field, displayValue, null);
                   } catch (SDPAPIException sdpAPIEx){
                       displayValue = "(" + SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField") + ")";
                   }
               }
            }
        }
    }
}
