package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.io.File;
import java.util.Optional;
import java.util.logging.Level;
import org.json.JSONObject;

public class WorkFlowRuleUtil implements WorkFlowConstants {


    protected String module = "";

    /**
     * Rebuilds workflow execution state from a serialized job and fires the external action
     * dispatcher named by "invokeClass". Every exception is logged and swallowed, so the caller
     * never sees a failure.
     */
    public void executeExternalActionJob(JSONObject jobInputJSONObject) {
        String tempFilePath = null;
        try {
            // JOB_SCHEDULER_FILE_PATH holds JSON text that is parsed directly. If the key is
            // missing, the empty value cannot be parsed and the outer catch handles it.
            JSONObject jobSchedulerInfo = new JSONObject(jobInputJSONObject.optString("JOB_SCHEDULER_FILE_PATH"));
            String executor_module = jobInputJSONObject.optString("EXECUTOR_MODULE");
            String externalActionDispatcherClass = jobInputJSONObject.optString("invokeClass");
            // optLong gives 0 when the key is absent. Any value of 0 or less is replaced by the
            // new bean's id further down.
            Long entityID = jobInputJSONObject.optLong("ENTITY_ID");
            WorkFlowConfig.WorkFlowType workFlowType = WorkFlowConfig.WorkFlowType.getValueForString(jobInputJSONObject.optString("workflow_type"));
            // Without a config for this module and workflow type, the job ends silently and no
            // history is written.
            if(!WorkFlowConfig.getWorkflowConf(executor_module, workFlowType).isPresent()) {
                return;
            }
            Entity entity = Entity.getByName(executor_module);
            WorkFlowConfig entityWorkFlowConfig = WorkFlowConfig.getWorkflowConf(executor_module, workFlowType).get();
            // OPERATION_TYPE is uppercased before valueOf, so "update" resolves to UPDATE. A
            // missing or unknown value throws, and the outer catch handles it.
            EntityOperation entityOperation = EntityOperation.valueOf(jobInputJSONObject.optString("OPERATION_TYPE").toUpperCase());
            ExternalActionExecutorData externalActionExecutorData = ExternalActionExecutorData.getExecutorDataFromJSON(jobSchedulerInfo.optJSONObject("EXECUTOR_DATA"));
            WorkFlowOperationInfo workFlowOperationInfo = new WorkFlowOperationInfo(jobSchedulerInfo.optJSONObject("WORKFLOW_OPERATION_INFO"));
            EntityBeanObject newBean = EntityBeanObject.getNewBeanObject(Entity.getByName(executor_module));
            JSONObject newEntityJSON = externalActionExecutorData.getDataJSON();
            // Both Java null and JSONObject.NULL mean there is no data, and the bean stays empty.
            if(newEntityJSON != null && !newEntityJSON.equals(JSONObject.NULL)) {
                newBean.merge(newEntityJSON);
                // An id from the job input takes precedence. The bean id is used only when the job
                // id is not positive.
                if(entityID <= 0) {
                    entityID = newBean.getId();
                }
            }
            EntityBeanObject oldBean = EntityBeanObject.getNewBeanObject(Entity.getByName(executor_module));
            JSONObject oldEntityJSON = externalActionExecutorData.getOldJSON();
            if(oldEntityJSON != null && !oldEntityJSON.equals(JSONObject.NULL)) {
                oldBean.merge(oldEntityJSON);
            }
            // The holder class must declare a public (Entity, JSONObject, JSONObject) constructor.
            // The beans are passed as the JSONObject arguments.
            EntityDOHolder entityDOHolder = entityWorkFlowConfig.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entity, oldBean, newBean);
            WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(null, executor_module, WorkFlowConfig.WorkFlowInvocationType.POST_DB, entityDOHolder, workFlowType, entityWorkFlowConfig);
            workFlowExecutionIO.baseEntityName = getBaseWorkFlowEntityName(executor_module);
            workFlowExecutionIO.entityID = entityID;
            workFlowExecutionIO.entityOperation = entityOperation;
            // External actions always run as the system user, unlike notification jobs, which
            // honour LOGIN_USERID.
            workFlowExecutionIO.loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
            workFlowExecutionIO.setCurrentWorkFlowEvents(workFlowOperationInfo.getRecentWorkFlowOperation().getWorkFlowEvents());
            workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
            Class<WorkFlowHistory> workFlowHistoryClass = entityWorkFlowConfig.getWorkFlowHistoryClass();
            if (workFlowHistoryClass != null) {
                WorkFlowHistory wfHistoryObj = workFlowHistoryClass.newInstance();
                workFlowExecutionIO.setWorkFlowHistory(wfHistoryObj);
            }
            // This subclass hook runs after history is attached and before the script check, so
            // overrides see a fully built IO.
            workFlowExecutionIO = modifyWorkFlowExecutionIOForExternalAction(workFlowExecutionIO, jobInputJSONObject);
            String scriptCommand = null;
            // The script is read only when the executor file exists. Otherwise scriptCommand stays
            // null and no complete JSON file is built.
            if(CommonUtil.getInstance().isExecutorFileExist(externalActionExecutorData.scriptName)){
                scriptCommand = CommonUtil.getInstance().getExecutorFileContent(externalActionExecutorData.scriptName);
            }
            // Scripts referring to the complete JSON file placeholder need that file built when it is not present yet
            if(scriptCommand != null && WorkFlowConfig.ActionType.getValueForString(externalActionExecutorData.externalActionType) == WorkFlowConfig.ActionType.SCRIPT && (scriptCommand.contains("$COMPLETE_V3_JSON_FILE") || (("request".equals(module) || "request".equals(getWorkFlowRootParentEntityName(module))) && scriptCommand.contains("$COMPLETE_V3_0_JSON_FILE"))) && (externalActionExecutorData.completeJSONFilePath == null || !new File(externalActionExecutorData.completeJSONFilePath).exists())){
                externalActionExecutorData.completeJSONFilePath = constructTempFileForScriptInput(workFlowExecutionIO, entityDOHolder, externalActionExecutorData);
            }
            // The flag stays false until the push succeeds, so the finally block removes only a
            // request that was actually pushed.
            boolean isAPIRequestSetToContext=false;
            try {
                // If the dispatcher cannot be constructed, the failure still goes to the history
                // branch below, and no API request has been pushed.
                ActionDispatcher actionDispatcher = (ActionDispatcher) Class.forName(externalActionDispatcherClass).getConstructor(WorkFlowExecutionIO.class, ExternalActionExecutorData.class).newInstance(workFlowExecutionIO, externalActionExecutorData);
                isAPIRequestSetToContext = createAndPushNewAPIRequestToAPIContext(entity, oldBean);
                actionDispatcher.fire(entityDOHolder);
            } catch (Exception e) {
                WorkFlowRuleUtil.logMessage(WorkFlowRuleUtil.class.getCanonicalName(), Level.SEVERE,e.getMessage());
                e.printStackTrace();
                // A failed ActionResult is recorded only when both a history object and operation
                // info are present. The detail is always built against
                // ExternalActionDispatcher.class, whatever "invokeClass" named.
                if(workFlowExecutionIO.getWorkFlowHistory().isPresent() && workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()){
                    WorkFlowOperationInfo.OperationDetail operationDetail = workFlowExecutionIO.getWorkFlowOperationInfo().get().getRecentWorkFlowOperation();
                    ExternalActionDispatcher.ExternalActionDetail actionDetail = new ExternalActionDispatcher.ExternalActionDetail(externalActionExecutorData, ExternalActionDispatcher.class);
                    ActionResult result = new ActionResult();
                    result.isActionFailed = true;
                    result.actionResultMessage = e.getMessage();
                    workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForAction(entityID, actionDetail, true, result, Optional.of(workFlowExecutionIO), Optional.of(operationDetail));

                }
            }finally {
                if(isAPIRequestSetToContext){
                    APIContext.removeAPIRequest();
                }
            }
        } catch (Exception e) {
            WorkFlowRuleUtil.logMessage(WorkFlowRuleUtil.class.getCanonicalName(), Level.SEVERE,e.getMessage());
            e.printStackTrace();
        }finally {
            if(tempFilePath != null){
                try{
                    File file = new File(tempFilePath);
                    if(file.exists()){
                        file.delete();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the complete JSON handed to a script and returns the path of the file created from
     * it. OPERATION_TYPE is lowercased, so "UPDATE" becomes "update".
     */
    protected String constructTempFileForScriptInput(WorkFlowExecutionIO workFlowExecutionIO,EntityDOHolder bindings,ExternalActionExecutorData externalActionExecutorData) throws Exception {
        JSONObject completeObj = new JSONObject();
        completeObj.put("OPERATION_TYPE", externalActionExecutorData.entityOperationType.toLowerCase());
        WorkFlowConfig workFlowConfig = workFlowExecutionIO.entityWorkFlowConfig;
        // The key defaults to the base entity name. It becomes the current entity name when the
        // config asks for that. Otherwise it is the singular name resolved from the entity's
        // update API URL, and the default is kept when either the URL or the singular name is
        // null.
        String jsonApiKey = workFlowExecutionIO.baseEntityName;
        if (workFlowConfig.getUse_current_entity_name_as_key()) {
            jsonApiKey = workFlowExecutionIO.currentEntityName;
        } else {
            String apiURL = getAPIURLForEntity(Entity.getByName(workFlowExecutionIO.currentEntityName), bindings.getNewEntityObject(), WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.UPDATE);
            if (apiURL != null) {
                URIParseResult uriParseResult = EntityLocator.getURIParseResult(apiURL);
                String tempKey = APIFrameworkUtil.getSingularName(uriParseResult.navigationInfo, Entity.getByName(module), uriParseResult.firstTokenInPath);
                if (tempKey != null) {
                    jsonApiKey = tempKey;
                }
            }
        }
        completeObj.put(jsonApiKey, externalActionExecutorData.getDataJSON());
        // The "diff" key is added only when the diff is non-empty.
        if (externalActionExecutorData.getDiffJSON() != null && externalActionExecutorData.getDiffJSON().length() > 0) {
            completeObj.put("diff", externalActionExecutorData.getDiffJSON());
        }
        completeObj.put("LOGIN_NAME", externalActionExecutorData.loginName);
        completeObj.put("LOGIN_USER_ID", externalActionExecutorData.loginID);
        completeObj.put("LOGGEDIN_USER_NAME", externalActionExecutorData.loggedInUserName);
        completeObj.put("LOGGEDIN_USER_TYPE", externalActionExecutorData.loggedInUserType);
        // The portal id is stored as a string, not a number.
        completeObj.put("PORTALID", String.valueOf(MDHThreadLocal.getHelpdesk()));
        // This hook runs after all standard keys are set, so overrides can add to them or replace
        // them.
        modifyScriptInputJSON(workFlowExecutionIO, externalActionExecutorData, completeObj);
        // A missing entity id is passed on as null rather than the text "null".
        String entityIDStr = workFlowExecutionIO.entityID != null ? workFlowExecutionIO.entityID.toString() : null;
        return JSONUtil.getInstance().createJSONFileForExternalIntegration(entityIDStr, externalActionExecutorData.getDataJSON(), externalActionExecutorData.getDiffJSON(), null, externalActionExecutorData.getAdditionalProps(), completeObj, externalActionExecutorData.module, externalActionExecutorData.entityOperationType, externalActionExecutorData.externalActionID, null);
    }


    // Delegates to the rule util of the module's root parent entity, if one exists
    protected void modifyScriptInputJSON(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData externalActionExecutorData, JSONObject scriptInputJSON) throws Exception {
        // Uses the instance's module field, not the entity in the IO.
        Optional<WorkFlowRuleUtil> workFlowRuleUtil = getInstance(getWorkFlowRootParentEntityName(module));
        if (workFlowRuleUtil.isPresent()) {
            workFlowRuleUtil.get().modifyScriptInputJSON(workFlowExecutionIO, externalActionExecutorData, scriptInputJSON);
        }
    }

    /**
     * By default external action runs persist history. Overrides must return the IO that should be
     * used from here on.
     */
    protected WorkFlowExecutionIO modifyWorkFlowExecutionIOForExternalAction(WorkFlowExecutionIO workFlowExecutionIO, JSONObject jobInputJSONObject) {
        workFlowExecutionIO.persistHistory=true;
        return workFlowExecutionIO;
    }

    /**
     * Returns the execution IO only when the dispatcher fires without throwing. It returns null
     * when no config exists or when any step fails.
     */
    public WorkFlowExecutionIO executeNotificationActionJob(JSONObject jobInputJSONObject)  {

            try {
                
                // JOB_SCHEDULER_DATA is JSON text parsed directly, like the scheduler info in the
                // external action job.
                JSONObject jobSchedulerData = new JSONObject(jobInputJSONObject.optString("JOB_SCHEDULER_DATA"));
                String executor_module = jobInputJSONObject.optString("EXECUTOR_MODULE");
                String notificationActionDispatcherClass = jobInputJSONObject.optString("invokeClass");
                Long entityID = jobInputJSONObject.optLong("ENTITY_ID");
                WorkFlowConfig.WorkFlowType workFlowType = WorkFlowConfig.WorkFlowType.getValueForString(jobInputJSONObject.optString("workflow_type"));
                if(!WorkFlowConfig.getWorkflowConf(executor_module, workFlowType).isPresent()) {
                    return null;
                }

                Entity entity = Entity.getByName(executor_module);
                WorkFlowConfig entityWorkFlowConfig = WorkFlowConfig.getWorkflowConf(executor_module, workFlowType).get();
                // Unlike the external action job, this value is not uppercased and must match the
                // constant name exactly.
                EntityOperation entityOperation = EntityOperation.valueOf(jobInputJSONObject.optString("OPERATION_TYPE"));
                WorkFlowOperationInfo workFlowOperationInfo = new WorkFlowOperationInfo(jobSchedulerData.optJSONObject("WORKFLOW_OPERATION_INFO"));
                WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationDetail = WorkFlowNotificationActionDispatcher.NotificationActionDetail.constructNotificationActionDetailFromJSON(jobInputJSONObject.optJSONObject("NOTIFICATION_JSON"), Class.forName(notificationActionDispatcherClass));
                // The read-only and schedule flags are set before the dispatcher receives the
                // detail.
                notificationDetail.markAsReadOnly(false).setExecuteInSchedule(false);
                // New entity data sits under a key equal to the executor module name, and old data
                // under "old_data".
                JSONObject newEntityJSON = jobSchedulerData.optJSONObject(executor_module);
                JSONObject oldEntityJSON = jobSchedulerData.optJSONObject("old_data");
                EntityBeanObject newBean = EntityBeanObject.getNewBeanObject(Entity.getByName(executor_module));
                if (newEntityJSON != null && !newEntityJSON.equals(JSONObject.NULL)) {
                    newBean.merge(newEntityJSON);
                }
                EntityBeanObject oldBean = EntityBeanObject.getNewBeanObject(Entity.getByName(executor_module));
                if (oldEntityJSON != null && !oldEntityJSON.equals(JSONObject.NULL)) {
                    oldBean.merge(oldEntityJSON);
                }
                EntityDOHolder entityDOHolder = entityWorkFlowConfig.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entity, oldBean, newBean);
                WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(null, executor_module, WorkFlowConfig.WorkFlowInvocationType.POST_DB, entityDOHolder, workFlowType, entityWorkFlowConfig);
                workFlowExecutionIO.baseEntityName = getBaseWorkFlowEntityName(executor_module);
                workFlowExecutionIO.entityID = entityID;
                workFlowExecutionIO.entityOperation = entityOperation;
                workFlowExecutionIO.setCurrentWorkFlowEvents(workFlowOperationInfo.getRecentWorkFlowOperation().getWorkFlowEvents());
                workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
                // Defaults to the system user. LOGIN_USERID is converted through toString, so both
                // numeric and string values work. A non-numeric value throws, and the outer catch
                // handles it.
                Long loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
                if(!jobInputJSONObject.isNull("LOGGED_IN_USER_CREDENTIAL_JSON")){
                    JSONObject loginuserJSON = jobInputJSONObject.getJSONObject("LOGGED_IN_USER_CREDENTIAL_JSON");
                    if(!loginuserJSON.isNull("LOGIN_USERID")){
                        loginUserID = new Long(loginuserJSON.get("LOGIN_USERID").toString());
                    }
                }
                workFlowExecutionIO.loginUserID = loginUserID;
                Class<WorkFlowHistory> workFlowHistoryClass = entityWorkFlowConfig.getWorkFlowHistoryClass();
                if (workFlowHistoryClass != null) {
                    WorkFlowHistory wfHistoryObj = workFlowHistoryClass.newInstance();
                    workFlowExecutionIO.setWorkFlowHistory(wfHistoryObj);
                }
                workFlowExecutionIO = modifyWorkFlowExecutionIOForNotificationAction(workFlowExecutionIO, jobInputJSONObject);
                // The dispatcher is built outside the inner try, so a construction failure skips
                // the history branch and goes to the outer catch.
                ActionDispatcher actionDispatcher = (ActionDispatcher) Class.forName(notificationActionDispatcherClass).getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, notificationDetail);
                boolean isAPIRequestSetToContext=false;
                try {
                    isAPIRequestSetToContext = createAndPushNewAPIRequestToAPIContext(entity, oldBean);
                    actionDispatcher.fire(entityDOHolder);
                    // The return happens inside the try, but the finally block still removes the
                    // pushed API request.
                    return workFlowExecutionIO;
                } catch (Exception e) {
                    WorkFlowRuleUtil.logMessage(WorkFlowRuleUtil.class.getCanonicalName(),Level.SEVERE,e.getMessage());
                    e.printStackTrace();
                    if(workFlowExecutionIO.getWorkFlowHistory().isPresent() && workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()){
                        WorkFlowOperationInfo.OperationDetail operationDetail = workFlowExecutionIO.getWorkFlowOperationInfo().get().getRecentWorkFlowOperation();
                        ActionResult result = new ActionResult();
                        result.isActionFailed = true;
                        result.actionResultMessage = e.getMessage();
                        workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForAction(entityID, notificationDetail, isAPIRequestSetToContext, result, Optional.of(workFlowExecutionIO), Optional.of(operationDetail));

                    }
                }finally {
                    if(isAPIRequestSetToContext){
                        APIContext.removeAPIRequest();
                    }
                }
            } catch (Exception e) {
                WorkFlowRuleUtil.logMessage(WorkFlowRuleUtil.class.getCanonicalName(),Level.SEVERE,e.getMessage());
                e.printStackTrace();
            }
        return null;
    }

    /**
     * By default notification runs persist history. Overrides must return the IO to use.
     */
    protected WorkFlowExecutionIO modifyWorkFlowExecutionIOForNotificationAction(WorkFlowExecutionIO workFlowExecutionIO, JSONObject jobInputJSONObject) {
        workFlowExecutionIO.persistHistory=true;
        return workFlowExecutionIO;
    }

    public ExternalActionExecutorData getExecutorData(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction) throws Exception {
        // Delegates with null as the fourth argument.
        return getExecutorData(workFlowExecutionIO, bindings, externalAction, null);
    }
}
