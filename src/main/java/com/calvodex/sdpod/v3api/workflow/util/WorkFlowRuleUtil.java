/*
 * Provides per-module workflow support: getInstance caches one instance per module name, built
 * from workflow configuration, and that instance's module field drives most instance methods.
 * Static helpers keep request-scoped transient objects (workflow, rule, action and meta details)
 * in the APIRequest's transient values; bulk operations other than ADD key them by the current
 * entity id. invokeWorkFlow builds a WorkFlowExecutionIO from the beans and events, runs the
 * configured executor for one invocation phase, and records history; the job entry points rebuild
 * the same state from scheduled JSON to fire external or notification actions. Many methods walk
 * the configured parent-entity chain and hand work to the parent module's instance, for dollar
 * variables, criteria fields, links and placeholder addresses. The remaining helpers query rule,
 * action, timer and sub-rule tables, and turn stored criteria and values into display form.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import java.io.File;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.handlerimpl.TimerHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WFRuleHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolder;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.adventnet.ds.query.Range;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.DButilities;
import java.util.Calendar;
import java.util.TimeZone;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallBuilder;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallResult;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher.NotificationActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher.NotificationAddressType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.NotificationModeType;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.rule.Variable;

/**
 * Subclasses are built reflectively through the protected no-arg constructor, and each one serves
 * a single module. Most methods are overridable hooks whose base versions either return defaults
 * or delegate to the util of the parent or root parent module.
 */
public class WorkFlowRuleUtil implements WorkFlowConstants {

    private static final Logger LOGGER = Logger.getLogger(WorkFlowRuleUtil.class.getName());

    /**
     * Name of the module this instance serves. getInstance sets it right after construction, so an
     * instance made any other way keeps the empty string. Config lookups, entity lookups and
     * parent delegation all start from this value.
     */
    protected String module = "";

    /**
     * Holds one instance per requested module name. getInstance fills it lazily, and nothing in
     * this class removes entries.
     */
    protected static final ConcurrentHashMap<String, WorkFlowRuleUtil> WORKFLOW_UTIL_OBJECTS = new ConcurrentHashMap<>();

    /**
     * Cache for getParentField, keyed by the (entity name, parent entity name) pair. Only lookups
     * that found a field are stored, so a pair with no matching reference is searched again on
     * every call.
     */
    protected static final ConcurrentHashMap<Pair<String, String>, Field> PARENT_FIELD_MAP = new ConcurrentHashMap<>();
    /**
     * Set once by the static block below. If that block fails the value stays null, and
     * isHtmlEnabledForNotification then reports false.
     */
    protected static ServiceDeskUtil serviceDeskUtil = null;

    // Asset builds use ServiceDeskUtil directly; other builds load HdServiceDeskUtil reflectively
    static {
        try {
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                serviceDeskUtil = ServiceDeskUtil.getInstance();
            } else {
                // The class is loaded by name, so this file compiles without it on the class path.
                // Its static getInstance is invoked with a null receiver, and the result is cast
                // to ServiceDeskUtil.
                serviceDeskUtil = (ServiceDeskUtil) Class.forName("com.adventnet.servicedesk.utils.HdServiceDeskUtil").getMethod("getInstance").invoke(null);
            }
        } catch (Exception e) {
            // The failure is logged and swallowed, which leaves serviceDeskUtil null for the life
            // of the class.
            LOGGER.log(Level.SEVERE, "Error occurred while initializing serviceDeskUtil instnace: {0}", new Object[]{e});
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached instance or builds one from the util class configured for the module
     * itself, falling back to the class configured for its base workflow entity. A null module, no
     * configured class, or any construction failure gives an empty Optional; a failure is also
     * logged.
     */
    public static Optional<WorkFlowRuleUtil> getInstance(String module) {
        try {
            if (module != null) {
                if (WORKFLOW_UTIL_OBJECTS.containsKey(module)) {
                    return Optional.of(WORKFLOW_UTIL_OBJECTS.get(module));
                } else {
                    // The lookup runs in two steps. A module with no class of its own, but whose
                    // handler reports a base entity, reuses that base entity's class, while the
                    // new instance's module field still holds the name that was asked for.
                    Class utilClass = WorkFlowConfig.getWorkFlowRuleUtilClass(module) != null ? WorkFlowConfig.getWorkFlowRuleUtilClass(module) : WorkFlowConfig.getWorkFlowRuleUtilClass(getBaseWorkFlowEntityName(module));
                    if (utilClass != null) {
                        WorkFlowRuleUtil util = (WorkFlowRuleUtil) utilClass.newInstance();
                        util.module = module;
                        // The instance is stored under the requested name, so a module and its
                        // base entity get separate instances even when they share a class.
                        WORKFLOW_UTIL_OBJECTS.put(module, util);
                        return Optional.of(util);
                    }
                }
            }
        } catch (Exception e) {
            logMessage(WorkFlowRuleUtil.class.getCanonicalName(), Level.SEVERE, e.getMessage());
            e.printStackTrace();
        }
        return Optional.empty();
    }

    /**
     * Protected so that instances come from getInstance, which is also what sets module.
     */
    protected WorkFlowRuleUtil() {
    }


    /**
     * Asks the entity's handler for a base entity name when that handler is a
     * WorkFlowInstanceHandler. An unknown entity, another handler type, a null base name or a
     * handler error all return the given name unchanged, and null stays null.
     */
    public static String getBaseWorkFlowEntityName(String entityName) {
        String baseEntityName = entityName;
        if (entityName != null) {
            Entity entity = Entity.getByName(entityName);
            if (entity != null) {
                try {
                    APIHandler entityHandler = entity.getHandlerInstance();
                    if (entityHandler instanceof WorkFlowInstanceHandler) {
                        baseEntityName = ((WorkFlowInstanceHandler) entityHandler).getBaseEntityName();
                        if (baseEntityName == null) {
                            return entityName;
                        } else {
                            return baseEntityName;
                        }
                    } else {
                        return entityName;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return entityName;
                }
            }
        }
        return entityName;
    }

    /**
     * Prefers the module name reported by a WorkFlowInstanceHandler and otherwise falls back to
     * the entity's own name. A null entity, or an exception while getting the handler, gives null.
     */
    public static String getWorkFlowModule(Entity entity) {
        if (entity != null) {
            try {
                APIHandler entityHandler = entity.getHandlerInstance();
                if (entityHandler instanceof WorkFlowInstanceHandler) {
                    String workFlowModuleName = ((WorkFlowInstanceHandler) entityHandler).getWorkFlowModuleName();
                    if (workFlowModuleName != null) {
                        return workFlowModuleName;
                    }
                }
                return entity.getName();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * The handler's path for the operation wins when it is non-null. Otherwise the bean id is
     * appended to the entity path, adding a slash only when the path lacks one: path 'requests'
     * with id 5 gives 'requests/5', and 'requests/' gives the same. Handler errors are printed and
     * fall through to this default.
     */
    public static String getAPIURLForEntity(Entity entity, EntityBeanObject bean, WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE operationType) {
        try {
            APIHandler entityHandler = entity.getHandlerInstance();
            if (entityHandler instanceof WorkFlowInstanceHandler) {
                String apiurlPath = ((WorkFlowInstanceHandler) entityHandler).getAPIURLPath(operationType, bean);
                 if (apiurlPath != null) {
            	 	return apiurlPath;
			    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Default path when the handler gives none
        if (bean != null && bean.getId() != null) {
            return entity.getPath() + (entity.getPath().endsWith("/") ? bean.getId() : ("/" + bean.getId()));
        } else {
            return entity.getPath();
        }
    }

    /**
     * Returns the request's WorkFlowTransientObject, creating and storing it on first use. Bulk
     * operations other than ADD keep one object per current entity id in a HashMap holder, so each
     * record of a bulk update gets its own state. Every other request shares a single object
     * stored under one key. A null request gives null.
     */
    public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest apiRequest) {
        WorkFlowTransientObject workFlowTransientObj = null;
        if (apiRequest != null) {
            if (apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD) {
                HashMap<Long, WorkFlowTransientObject> holder = (HashMap<Long, WorkFlowTransientObject>) apiRequest.getTransientValue("WORKFLOW_TRANSIENT_OBJECT_HOLDER");
                if (holder == null) {
                    holder = new HashMap();
                    apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT_HOLDER", holder);
                }
                // The holder is keyed by getCurrentEntityID, so the current entity must be set on
                // the input data before this call for each record to get its own object.
                if (!holder.containsKey(apiRequest.inputData.getCurrentEntityID())) {
                    workFlowTransientObj = new WorkFlowTransientObject();
                    holder.put(apiRequest.inputData.getCurrentEntityID(), workFlowTransientObj);
                }
                workFlowTransientObj = holder.get(apiRequest.inputData.getCurrentEntityID());
            } else {
                workFlowTransientObj = (WorkFlowTransientObject) apiRequest.getTransientValue("WORKFLOW_TRANSIENT_OBJECT");
                if (workFlowTransientObj == null) {
                    workFlowTransientObj = new WorkFlowTransientObject();
                    apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", workFlowTransientObj);
                }
            }
        }
        return workFlowTransientObj;
    }

    /**
     * Follows the same scheme as the workflow transient object, but creates objects only for rule
     * entities, meaning wfrule or any entity whose parent chain reaches it. For other entities it
     * returns an existing single-key object if one is present, else null, and it never consults
     * the bulk holder in that case.
     */
    public static WFRuleTransientObject getWFRuleTransientObjFromAPIRequest(APIRequest apiRequest) {
        WFRuleTransientObject wfRuleTransientObj = null;
        if (apiRequest != null && isRuleEntity(apiRequest.entity)) {
            if (apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD) {
                HashMap<Long, WFRuleTransientObject> holder = (HashMap<Long, WFRuleTransientObject>) apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT_HOLDER");
                if (holder == null) {
                    holder = new HashMap();
                    apiRequest.setTransientValue("WFRULE_TRANSIENT_OBJECT_HOLDER", holder);
                }
                if (!holder.containsKey(apiRequest.inputData.getCurrentEntityID())) {
                    wfRuleTransientObj = new WFRuleTransientObject();
                    holder.put(apiRequest.inputData.getCurrentEntityID(), wfRuleTransientObj);
                }
                wfRuleTransientObj = holder.get(apiRequest.inputData.getCurrentEntityID());
            } else {
                wfRuleTransientObj = (WFRuleTransientObject) apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT");
                if (wfRuleTransientObj == null) {
                    wfRuleTransientObj = new WFRuleTransientObject();
                    apiRequest.setTransientValue("WFRULE_TRANSIENT_OBJECT", wfRuleTransientObj);
                }
            }
        } else if (apiRequest != null && apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT") != null) {
            wfRuleTransientObj = (WFRuleTransientObject) apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT");
        }
        return wfRuleTransientObj;
    }

    /**
     * Builds meta details only for rule and timer entities. The inputs are the default value of
     * the entity's 'module' field, the default of its 'rule_type' field (rules) or 'type' field
     * (timers), the sub-rule flag and the extended module. Results are cached in the request like
     * the transient objects. When either default is null, nothing is created.
     */
    public static WorkFlowMetaDetails getWorkFlowMetaDetailsObject(APIRequest apiRequest) {
        WorkFlowMetaDetails workFlowMetaDetails = null;
        if (apiRequest != null && isValidEntityForMetaDetails(apiRequest.entity)) {
            Boolean forSubRule = false;
            // The sub-rule flag counts only if a rule transient object is already stored under the
            // single key; otherwise it stays false.
            if (apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT") != null && isRuleEntity(apiRequest.entity)) {
                WFRuleTransientObject ruleTransObj = (WFRuleTransientObject) apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT");
                forSubRule = ruleTransObj.getIsSubRule();
            }
            Field moduleFieldInCurrentEntity = EntityFields.getFieldByName(apiRequest.entity, "module");
            Field workflow_type = isRuleEntity(apiRequest.entity) ? EntityFields.getFieldByName(apiRequest.entity, "rule_type") : EntityFields.getFieldByName(apiRequest.entity, "type");
            if (apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD) {
                HashMap<Long, WorkFlowMetaDetails> holder = (HashMap<Long, WorkFlowMetaDetails>) apiRequest.getTransientValue("WORKFLOW_META_DETAILS_HOLDER");
                if (holder == null) {
                    holder = new HashMap();
                    apiRequest.setTransientValue("WORKFLOW_META_DETAILS_HOLDER", holder);
                }
                // In bulk mode an entry is created only when both defaults exist, so the following
                // get returns null for a record whose entity lacks them.
                if (!holder.containsKey(apiRequest.inputData.getCurrentEntityID()) && moduleFieldInCurrentEntity != null && moduleFieldInCurrentEntity.getDefaultValue() != null && workflow_type.getDefaultValue() != null) {
                    JSONObject extendedModule = getExtendedModuleFromAPIRequest(apiRequest);
                    WorkFlowMetaDetails metaDetails = getMetaDetailsInstance((String) moduleFieldInCurrentEntity.getDefaultValue(), (String) workflow_type.getDefaultValue(), forSubRule, extendedModule);
                    holder.put(apiRequest.inputData.getCurrentEntityID(), metaDetails);
                }
                workFlowMetaDetails = holder.get(apiRequest.inputData.getCurrentEntityID());
            } else {
                workFlowMetaDetails = (WorkFlowMetaDetails) apiRequest.getTransientValue("WORKFLOW_META_DETAILS");
                if (workFlowMetaDetails == null && moduleFieldInCurrentEntity != null && moduleFieldInCurrentEntity.getDefaultValue() != null && workflow_type.getDefaultValue() != null) {
                    JSONObject extendedModule = getExtendedModuleFromAPIRequest(apiRequest);
                    workFlowMetaDetails = getMetaDetailsInstance((String) moduleFieldInCurrentEntity.getDefaultValue(), (String) workflow_type.getDefaultValue(), forSubRule, extendedModule);
                    apiRequest.setTransientValue("WORKFLOW_META_DETAILS", workFlowMetaDetails);
                }
            }
        } else if (apiRequest != null && apiRequest.getTransientValue("WORKFLOW_META_DETAILS") != null) {
            workFlowMetaDetails = (WorkFlowMetaDetails) apiRequest.getTransientValue("WORKFLOW_META_DETAILS");
        }
        return workFlowMetaDetails;
    }

    /**
     * Lists the names of events mapped to the rule through WFRule_Event_Map, left-joined to
     * WFEvent. The list is empty when nothing is mapped. Its order follows the DataObject's row
     * order, since no sort is applied.
     */
    public ArrayList<String> getRuleEvents(Long ruleId) throws Exception {
        ArrayList<String> events = new ArrayList<String>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WFRule_Event_Map"));
        Join j1 = new Join("WFRule_Event_Map", "WFEvent", new String[]{"EVENTID"}, new String[]{"ID"}, Join.LEFT_JOIN);
        sql.addJoin(j1);
        sql.addSelectColumn(Column.getColumn("WFEvent", "*"));
        sql.addSelectColumn(Column.getColumn("WFRule_Event_Map", "*"));
        Criteria ruleCrit = new Criteria(Column.getColumn("WFRule_Event_Map", "RULEID"), ruleId, QueryConstants.EQUAL);
        sql.setCriteria(ruleCrit);
        DataObject eventsDO = DataAccessUtil.getInstance().get(sql);
        if (eventsDO.containsTable("WFEvent")) {
            Iterator itr = eventsDO.getRows("WFEvent");
            while (itr.hasNext()) {
                Row eventRow = (Row) itr.next();
                events.add(eventRow.getString("NAME"));
            }
        }
        return events;
    }

    /**
     * Instantiates the meta details class named by the rule config for (module, type), through its
     * (String, String) constructor, then attaches the config, the sub-rule flag and the extended
     * module. A null argument, no config, or any reflective failure gives null.
     */
    public static WorkFlowMetaDetails getMetaDetailsInstance(String module, String workFlowTypeStr, Boolean forSubRule, JSONObject extendedModule) {
        try {
            if (module == null || workFlowTypeStr == null) {
                return null;
            }
            Optional<WorkFlowConfig> ruleConfigObj = WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.getValueForString(workFlowTypeStr));
            if (!ruleConfigObj.isPresent()) {
                return null;
            }
            // The cast requires the workflow config registered for this type to be a RuleConfig;
            // any other class ends in the catch and returns null.
            RuleConfig ruleConf = (RuleConfig) ruleConfigObj.get();
            WorkFlowMetaDetails workFlowMetaDetails = (WorkFlowMetaDetails) ruleConf.getWorkFlowMetaDetailsClass().getConstructor(String.class, String.class).newInstance(module, workFlowTypeStr);
            workFlowMetaDetails.setRuleConfigObj(ruleConfigObj);
            workFlowMetaDetails.setForSubRule(forSubRule);
            workFlowMetaDetails.setExtendedModule(extendedModule);
            return workFlowMetaDetails;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same request-scoped caching as the rule transient object, limited to action
     * entities: wfaction or any entity whose parent chain reaches it.
     */
    public static WFActionTransientObject getWFActionTransientObjFromAPIRequest(APIRequest apiRequest) {
        WFActionTransientObject wfActionTransientObj = null;
        if (apiRequest != null && isActionEntity(apiRequest.entity)) {
            if (apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD) {
                HashMap<Long, WFActionTransientObject> holder = (HashMap<Long, WFActionTransientObject>) apiRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT_HOLDER");
                if (holder == null) {
                    holder = new HashMap();
                    apiRequest.setTransientValue("WFACTION_TRANSIENT_OBJECT_HOLDER", holder);
                }
                if (!holder.containsKey(apiRequest.inputData.getCurrentEntityID())) {
                    wfActionTransientObj = new WFActionTransientObject();
                    holder.put(apiRequest.inputData.getCurrentEntityID(), wfActionTransientObj);
                }
                wfActionTransientObj = holder.get(apiRequest.inputData.getCurrentEntityID());
            } else {
                wfActionTransientObj = (WFActionTransientObject) apiRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT");
                if (wfActionTransientObj == null) {
                    wfActionTransientObj = new WFActionTransientObject();
                    apiRequest.setTransientValue("WFACTION_TRANSIENT_OBJECT", wfActionTransientObj);
                }
            }
        } else if (apiRequest != null && apiRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT") != null) {
            wfActionTransientObj = (WFActionTransientObject) apiRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT");
        }
        return wfActionTransientObj;
    }
	/**
	 * Installs a fresh UPDATE request in APIContext that runs as the system user with
	 * authorization skipped, carries the bean as its current bean and uses the bean's id as entity
	 * id. Navigation info and the import flag are taken from the current request when there is
	 * one. The method can only return true; callers keep that result to know they must remove the
	 * request afterwards.
	 */
	public boolean createAndPushNewAPIRequestToAPIContext(Entity entity, EntityBeanObject bean) throws Exception {
        APIRequest currentAPIRequest = APIContext.getAPIRequest();
        JSONObject listInfo = new JSONObject();
        InputData ip = new InputData(entity, listInfo);
        NavigationInfo navInfo = currentAPIRequest != null ? currentAPIRequest.navigationInfo : null;
        boolean isImport = currentAPIRequest != null ? currentAPIRequest.requestPolicy.isImport : false;
        APIRequest newAPIRequest = APIRequest.getInstance(ip, navInfo, false, EntityOperation.UPDATE, isImport ,ServiceDeskUtil.getInstance().getSystemUser());
        // The workflow request skips authorization checks
        newAPIRequest.requestPolicy.skipAuthorization = true; 
        newAPIRequest.inputData.setCurrentBeanObject(bean);
        newAPIRequest.entityId = bean.getId();
        // Replaces whatever request the context held, so every caller pairs this with
        // APIContext.removeAPIRequest in a finally block.
        APIContext.setAPIrequest(newAPIRequest);
        return true;
    }

    /**
     * Runs a deferred external action from scheduled job JSON. It rebuilds the old and new beans
     * from the executor data, then builds an entity holder and a POST_DB WorkFlowExecutionIO that
     * runs as the system user, and fires the dispatcher class named by invokeClass. If no workflow
     * config matches the module and type, the job returns quietly. A dispatcher failure is
     * recorded in history as a failed action when history and operation info exist; every other
     * failure is only logged.
     */
    public void executeExternalActionJob(JSONObject jobInputJSONObject) {
        String tempFilePath = null;
        try {
            // The JOB_SCHEDULER_FILE_PATH value is parsed directly as JSON text, and the executor
            // data and operation info are read from it.
            JSONObject jobSchedulerInfo = new JSONObject(jobInputJSONObject.optString("JOB_SCHEDULER_FILE_PATH"));
            String executor_module = jobInputJSONObject.optString("EXECUTOR_MODULE");
            String externalActionDispatcherClass = jobInputJSONObject.optString("invokeClass");
            // optLong gives 0 when ENTITY_ID is absent. The non-positive check below then takes
            // the id from the merged new bean instead.
            Long entityID = jobInputJSONObject.optLong("ENTITY_ID");
            WorkFlowConfig.WorkFlowType workFlowType = WorkFlowConfig.WorkFlowType.getValueForString(jobInputJSONObject.optString("workflow_type"));
            if(!WorkFlowConfig.getWorkflowConf(executor_module, workFlowType).isPresent()) {
                return;
            }
            Entity entity = Entity.getByName(executor_module);
            WorkFlowConfig entityWorkFlowConfig = WorkFlowConfig.getWorkflowConf(executor_module, workFlowType).get();
            // The operation name is upper-cased before valueOf, so 'update' maps to UPDATE. An
            // empty or unknown name throws and ends the job in the outer catch.
            EntityOperation entityOperation = EntityOperation.valueOf(jobInputJSONObject.optString("OPERATION_TYPE").toUpperCase());
            ExternalActionExecutorData externalActionExecutorData = ExternalActionExecutorData.getExecutorDataFromJSON(jobSchedulerInfo.optJSONObject("EXECUTOR_DATA"));
            WorkFlowOperationInfo workFlowOperationInfo = new WorkFlowOperationInfo(jobSchedulerInfo.optJSONObject("WORKFLOW_OPERATION_INFO"));
            EntityBeanObject newBean = EntityBeanObject.getNewBeanObject(Entity.getByName(executor_module));
            JSONObject newEntityJSON = externalActionExecutorData.getDataJSON();
            // Missing data, or a JSON null, leaves the new bean empty, and in that case the id is
            // not read from it.
            if(newEntityJSON != null && !newEntityJSON.equals(JSONObject.NULL)) {
                newBean.merge(newEntityJSON);
                if(entityID <= 0) {
                    entityID = newBean.getId();
                }
            }
            EntityBeanObject oldBean = EntityBeanObject.getNewBeanObject(Entity.getByName(executor_module));
            JSONObject oldEntityJSON = externalActionExecutorData.getOldJSON();
            if(oldEntityJSON != null && !oldEntityJSON.equals(JSONObject.NULL)) {
                oldBean.merge(oldEntityJSON);
            }
            // The holder class must offer an (Entity, JSONObject, JSONObject) constructor that
            // takes the old bean and then the new bean.
            EntityDOHolder entityDOHolder = entityWorkFlowConfig.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entity, oldBean, newBean);
            WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(null, executor_module, WorkFlowConfig.WorkFlowInvocationType.POST_DB, entityDOHolder, workFlowType, entityWorkFlowConfig);
            workFlowExecutionIO.baseEntityName = getBaseWorkFlowEntityName(executor_module);
            workFlowExecutionIO.entityID = entityID;
            workFlowExecutionIO.entityOperation = entityOperation;
            workFlowExecutionIO.loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
            // getRecentWorkFlowOperation is used without a check, so the stored operation info
            // needs at least one recorded operation.
            workFlowExecutionIO.setCurrentWorkFlowEvents(workFlowOperationInfo.getRecentWorkFlowOperation().getWorkFlowEvents());
            workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
            Class<WorkFlowHistory> workFlowHistoryClass = entityWorkFlowConfig.getWorkFlowHistoryClass();
            if (workFlowHistoryClass != null) {
                WorkFlowHistory wfHistoryObj = workFlowHistoryClass.newInstance();
                workFlowExecutionIO.setWorkFlowHistory(wfHistoryObj);
            }
            // This subclass hook can replace the IO; the base version only turns on history
            // persistence.
            workFlowExecutionIO = modifyWorkFlowExecutionIOForExternalAction(workFlowExecutionIO, jobInputJSONObject);
            String scriptCommand = null;
            // The script file is read only when it exists. Non-script actions and absent scripts
            // therefore leave scriptCommand null and skip the file build below.
            if(CommonUtil.getInstance().isExecutorFileExist(externalActionExecutorData.scriptName)){
                scriptCommand = CommonUtil.getInstance().getExecutorFileContent(externalActionExecutorData.scriptName);
            }
            // Scripts referring to the complete JSON file placeholder need that file built when it is not present yet
            if(scriptCommand != null && WorkFlowConfig.ActionType.getValueForString(externalActionExecutorData.externalActionType) == WorkFlowConfig.ActionType.SCRIPT && (scriptCommand.contains("$COMPLETE_V3_JSON_FILE") || (("request".equals(module) || "request".equals(getWorkFlowRootParentEntityName(module))) && scriptCommand.contains("$COMPLETE_V3_0_JSON_FILE"))) && (externalActionExecutorData.completeJSONFilePath == null || !new File(externalActionExecutorData.completeJSONFilePath).exists())){
                externalActionExecutorData.completeJSONFilePath = constructTempFileForScriptInput(workFlowExecutionIO, entityDOHolder, externalActionExecutorData);
            }
            // Becomes true only after the request is pushed, so the finally block removes only a
            // request that this method installed.
            boolean isAPIRequestSetToContext=false;
            try {
                ActionDispatcher actionDispatcher = (ActionDispatcher) Class.forName(externalActionDispatcherClass).getConstructor(WorkFlowExecutionIO.class, ExternalActionExecutorData.class).newInstance(workFlowExecutionIO, externalActionExecutorData);
                // The request is pushed with the old bean as its current bean. This happens after
                // the dispatcher is constructed and before it fires.
                isAPIRequestSetToContext = createAndPushNewAPIRequestToAPIContext(entity, oldBean);
                actionDispatcher.fire(entityDOHolder);
            } catch (Exception e) {
                WorkFlowRuleUtil.logMessage(WorkFlowRuleUtil.class.getCanonicalName(), Level.SEVERE,e.getMessage());
                e.printStackTrace();
                // A failure entry is written only when both a history object and operation info
                // exist; otherwise the exception is only logged.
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
     * Builds the complete JSON for a script: the lower-cased operation type, the entity data under
     * an API key, the diff when non-empty, login details and the portal id. modifyScriptInputJSON
     * may then adjust it. JSONUtil writes the file, and its return value is what callers store as
     * completeJSONFilePath.
     */
    protected String constructTempFileForScriptInput(WorkFlowExecutionIO workFlowExecutionIO,EntityDOHolder bindings,ExternalActionExecutorData externalActionExecutorData) throws Exception {
        JSONObject completeObj = new JSONObject();
        completeObj.put("OPERATION_TYPE", externalActionExecutorData.entityOperationType.toLowerCase());
        WorkFlowConfig workFlowConfig = workFlowExecutionIO.entityWorkFlowConfig;
        String jsonApiKey = workFlowExecutionIO.baseEntityName;
        // The config can ask for the current entity name as key. Otherwise the key is the singular
        // name derived from the entity's UPDATE API URL, with the base entity name as fallback
        // when no singular name results.
        if (workFlowConfig.getUse_current_entity_name_as_key()) {
            jsonApiKey = workFlowExecutionIO.currentEntityName;
        } else {
            String apiURL = getAPIURLForEntity(Entity.getByName(workFlowExecutionIO.currentEntityName), (EntityBeanObject) bindings.getNewEntityObject(), WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.UPDATE);
            if (apiURL != null) {
                URIParseResult uriParseResult = EntityLocator.getURIParseResult(apiURL);
                // The singular name is resolved against this instance's module entity, with
                // navigation info and first path token from the parsed URL.
                String tempKey = APIFrameworkUtil.getSingularName(uriParseResult.navigationInfo, Entity.getByName(module), uriParseResult.firstTokenInPath);
                if (tempKey != null) {
                    jsonApiKey = tempKey;
                }
            }
        }
        completeObj.put(jsonApiKey, externalActionExecutorData.getDataJSON());
        // An empty diff object is left out instead of being written as {}.
        if (externalActionExecutorData.getDiffJSON() != null && externalActionExecutorData.getDiffJSON().length() > 0) {
            completeObj.put("diff", externalActionExecutorData.getDiffJSON());
        }
        completeObj.put("LOGIN_NAME", externalActionExecutorData.loginName);
        completeObj.put("LOGIN_USER_ID", externalActionExecutorData.loginID);
        completeObj.put("LOGGEDIN_USER_NAME", externalActionExecutorData.loggedInUserName);
        completeObj.put("LOGGEDIN_USER_TYPE", externalActionExecutorData.loggedInUserType);
        // The portal id comes from the helpdesk held in the calling thread's MDHThreadLocal.
        completeObj.put("PORTALID", String.valueOf(MDHThreadLocal.getHelpdesk()));
        modifyScriptInputJSON(workFlowExecutionIO, externalActionExecutorData, completeObj);
        String entityIDStr = workFlowExecutionIO.entityID != null ? workFlowExecutionIO.entityID.toString() : null;
        return JSONUtil.getInstance().createJSONFileForExternalIntegration(entityIDStr, externalActionExecutorData.getDataJSON(), externalActionExecutorData.getDiffJSON(), null, externalActionExecutorData.getAdditionalProps(), completeObj, externalActionExecutorData.module, externalActionExecutorData.entityOperationType, externalActionExecutorData.externalActionID, null);
    }


    // Delegates to the rule util of the module's root parent entity, if one exists
    protected void modifyScriptInputJSON(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData externalActionExecutorData, JSONObject scriptInputJSON) throws Exception {
        // For a module with no workflow parent, the root name is null and getInstance returns
        // empty, so the base version adds nothing. A root module's util can override this method
        // to add its own keys.
        Optional<WorkFlowRuleUtil> workFlowRuleUtil = getInstance(getWorkFlowRootParentEntityName(module));
        if (workFlowRuleUtil.isPresent()) {
            workFlowRuleUtil.get().modifyScriptInputJSON(workFlowExecutionIO, externalActionExecutorData, scriptInputJSON);
        }
    }

    /**
     * Subclass hook for adjusting the state rebuilt from job JSON. The base version only sets
     * persistHistory, so the action's history is saved.
     */
    protected WorkFlowExecutionIO modifyWorkFlowExecutionIOForExternalAction(WorkFlowExecutionIO workFlowExecutionIO, JSONObject jobInputJSONObject) {
        workFlowExecutionIO.persistHistory=true;
        return workFlowExecutionIO;
    }

    /**
     * Notification counterpart of executeExternalActionJob. New data comes from JOB_SCHEDULER_DATA
     * under the module name, old data from 'old_data', and the notification detail from
     * NOTIFICATION_JSON. The job runs as the logged-in user stored in the job when one is given,
     * else as the system user. It returns the execution IO after a successful fire, and null when
     * no config matches or anything fails.
     */
    public WorkFlowExecutionIO executeNotificationActionJob(JSONObject jobInputJSONObject)  {

            try {
                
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
                // Unlike the external-action job, OPERATION_TYPE is not upper-cased here, so it
                // must already match an EntityOperation constant exactly.
                EntityOperation entityOperation = EntityOperation.valueOf(jobInputJSONObject.optString("OPERATION_TYPE"));
                WorkFlowOperationInfo workFlowOperationInfo = new WorkFlowOperationInfo(jobSchedulerData.optJSONObject("WORKFLOW_OPERATION_INFO"));
                WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationDetail = WorkFlowNotificationActionDispatcher.NotificationActionDetail.constructNotificationActionDetailFromJSON(jobInputJSONObject.optJSONObject("NOTIFICATION_JSON"), Class.forName(notificationActionDispatcherClass));
                notificationDetail.markAsReadOnly(false).setExecuteInSchedule(false);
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
                Long loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
                if(!jobInputJSONObject.isNull("LOGGED_IN_USER_CREDENTIAL_JSON")){
                    JSONObject loginuserJSON = jobInputJSONObject.getJSONObject("LOGGED_IN_USER_CREDENTIAL_JSON");
                    if(!loginuserJSON.isNull("LOGIN_USERID")){
                        // The user id is read through toString, so numeric and string JSON values
                        // both parse. A non-numeric value throws and ends in the outer catch.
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
                // The dispatcher class needs a (WorkFlowExecutionIO, ActionDetail) constructor.
                ActionDispatcher actionDispatcher = (ActionDispatcher) Class.forName(notificationActionDispatcherClass).getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, notificationDetail);
                boolean isAPIRequestSetToContext=false;
                try {
                    isAPIRequestSetToContext = createAndPushNewAPIRequestToAPIContext(entity, oldBean);
                    actionDispatcher.fire(entityDOHolder);
                    // The method returns from inside the try, and the finally block still removes
                    // the pushed request.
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
        // Reached after a dispatcher failure that was handled above, or after any setup failure.
        return null;
    }

    /**
     * Subclass hook for notification jobs; the base version only turns on history persistence.
     */
    protected WorkFlowExecutionIO modifyWorkFlowExecutionIOForNotificationAction(WorkFlowExecutionIO workFlowExecutionIO, JSONObject jobInputJSONObject) {
        workFlowExecutionIO.persistHistory=true;
        return workFlowExecutionIO;
    }

    /**
     * Convenience overload without extra properties; the full form then creates an empty map.
     */
    public ExternalActionExecutorData getExecutorData(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction) throws Exception {
        return getExecutorData(workFlowExecutionIO, bindings, externalAction, null);
    }

    /**
     * Prepares executor data for an external action. It fills parent beans once per request,
     * treats reference fields that carry only an id as user given, and transforms user-given
     * fields into full form. It strips internal fields from clones of both beans and computes the
     * old-to-new diff, except for DELETE. It then copies action-type details and login info, and
     * may write the complete JSON file. The request comes from the workflow event when present,
     * else from APIContext.
     */
    public ExternalActionExecutorData getExecutorData(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction, HashMap additionalProps) throws Exception
    {
        APIRequest apiRequest = (workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().getEvent().isPresent()) ? workFlowExecutionIO.get().getEvent().get().request : APIContext.getAPIRequest();
        WorkFlowTransientObject workFlowTransientObject = getWorkFlowTransientObjFromAPIRequest(apiRequest);
        // getAndResetTrackedUserGivenFields clears the tracking, so a later action in the same
        // request falls back to the keys tracked on the bean.
        Optional<List<String>> userGivenFieldsOpt = getWorkFlowTransientObjFromAPIRequest(apiRequest).getAndResetTrackedUserGivenFields();

        EntityBeanObject newBean = (EntityBeanObject) bindings.getNewEntityObject();
        // Parent beans are fetched only on the first call for a transient object; later actions in
        // the same request reuse the filled bean.
        if (!workFlowTransientObject.isEntityBeanFilled.isPresent()) {
            populateParentBean(bindings.getEntity(), newBean);
            workFlowTransientObject.isEntityBeanFilled = Optional.of(Boolean.TRUE);
        }

        List<String> userGivenFields = userGivenFieldsOpt.isPresent() ? userGivenFieldsOpt.get() : newBean.getTrackedJSONKeys();

        // Reference fields are listed from this instance's module entity, while their values are
        // read from the new bean.
        Entity entity = Entity.getByName(module);

        // A reference that holds only its id is partial data and is treated as user given
        EntityFields.getRefEntityFields(entity).forEach((field) -> {
            String fieldName = field.getName();
            Boolean isPartial = Boolean.FALSE;
            if (!userGivenFields.contains(fieldName) && newBean.has(fieldName) && !newBean.isNull(fieldName))
            {
                if (field.isCollection())
                {
                    JSONArray array = newBean.getJSONArray(fieldName);
                    Iterator iterator = array.iterator();
                    while (iterator.hasNext())
                    {
                        Object item = iterator.next();
                        Set<String> keys = ((EntityBeanObject) item).keySet();
                        // For example, [{id:3},{id:4,name:'x'}] counts as partial because its
                        // first item has only an id.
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

        // Transformation runs only when at least one field is user given.
        if (userGivenFields != null && userGivenFields.size()>0)
        {
            transformPartialDataInJSON(Entity.getByName(newBean.getEntityOrRelationName()),newBean, userGivenFields);
        }

        // The clones carry the internal-field removal, so the beans held by the bindings stay as
        // they were for the rest of the workflow.
        EntityBeanObject newBeanObj = (EntityBeanObject) newBean.clone();
        removeInternalFieldsAndModifyJSON(newBeanObj);
        EntityBeanObject oldBean = (EntityBeanObject) bindings.getOldEntityObject();
        EntityBeanObject oldBeanObj = null;
        if (oldBean != null)
        {
            oldBeanObj = (EntityBeanObject) oldBean.clone();
            // The old clone is made writable only for the removal and is marked read-only again
            // afterwards.
            oldBeanObj.markreadonly(false);
            removeInternalFieldsAndModifyJSON(oldBeanObj);
            oldBeanObj.markreadonly(true);
        }
        // For DELETE no old data is passed, and the guard below also skips the diff.
        if ((workFlowExecutionIO.isPresent())&&workFlowExecutionIO.get().entityOperation==EntityOperation.DELETE)
        {
            oldBeanObj = null;
        }

        JSONObject diffJSON = null;

        if (bindings.getOldEntityObject() != null && bindings.getNewEntityObject() != null && (!workFlowExecutionIO.isPresent() || workFlowExecutionIO.get().entityOperation != EntityOperation.DELETE)) {
            // The diff is computed on the original beans held by the bindings, not on the stripped
            // clones.
            diffJSON = JSONUtil.getInstance().findDiffJSONObject(bindings.getOldEntityObject(), bindings.getNewEntityObject(), new LinkedList<Boolean>() {{
                add(true);
            }});
            modifyDiffJSONforExternalAction(workFlowExecutionIO, bindings, externalAction, diffJSON);
        }
        // A caller's additionalProps map is used as is, so any entries put below are added to the
        // caller's map.
        ExternalActionExecutorData externalExecutorData = new ExternalActionExecutorData(additionalProps != null ? additionalProps : new HashMap<>(), newBeanObj,diffJSON, oldBeanObj, null);
        externalExecutorData.useScriptTimeout = true;
        externalExecutorData.externalActionID = externalAction.getId();
        externalExecutorData.actionName = externalAction.getName();

        // Only these four action types copy a specific target; other types leave all four targets
        // unset.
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
        // The operation type stays null when there is no execution IO; the script file below is
        // built only when an IO is present.
        externalExecutorData.entityOperationType = workFlowExecutionIO.isPresent() ? workFlowExecutionIO.get().entityOperation.toString() : null;
        externalExecutorData.module = workFlowExecutionIO.isPresent()? workFlowExecutionIO.get().baseEntityName : bindings.getEntity().getName();
        externalExecutorData.returnOperationToActionDispatcherClassJSON = externalAction.getReturnOperationToActionDispatcherClassJSON();
        externalExecutorData.externalActionEntityName = externalAction.getActionEntityName();

        // Login details default to '-' and the mandatory user type. They are replaced only when
        // the IO has a user set and that user is not the system user.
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

        // EXECUTE_CLASS actions also get the action name, login info, executor module and a CLASS
        // marker in their additional properties.
        if (externalAction.getActionType() == WorkFlowConfig.ActionType.EXECUTE_CLASS)
        {
            additionalProps = externalExecutorData.getAdditionalProps();
            additionalProps.put("actionName", externalAction.getName());
            additionalProps.put("LOGIN_NAME",loginName);
            additionalProps.put("LOGGEDIN_USER_NAME",loggedInUserName);
            additionalProps.put("EXECUTOR_MODULE",bindings.getEntity().getName());
            additionalProps.put("EXECUTORTYPE","CLASS");
        }

        // Subclass hook that runs after the common fields are set and before parent_module and the
        // script file are added; the base version does nothing.
        modifyExecutorData(externalExecutorData);

        String parent_module = getWorkFlowRootParentEntityName(module);
        // parent_module falls back to the executor data's module when this module has no workflow
        // parent.
        externalExecutorData.getAdditionalProps().put("parent_module",parent_module==null ? externalExecutorData.module:parent_module);

        String scriptCommand = null;
        if (CommonUtil.getInstance().isExecutorFileExist(externalExecutorData.scriptName)) {
            scriptCommand = CommonUtil.getInstance().getExecutorFileContent(externalExecutorData.scriptName);
        }
        // The file is built here only when a script refers to it, and only for pre-DB or
        // authorization invocations, scheduled actions or custom-menu workflows. The
        // $COMPLETE_V3_0_JSON_FILE placeholder counts only for 'request' or for modules rooted in
        // it.
        if (scriptCommand!=null&&externalAction.getActionType()== WorkFlowConfig.ActionType.SCRIPT && workFlowExecutionIO.isPresent() && (scriptCommand.contains("$COMPLETE_V3_JSON_FILE") ||(("request".equals(module)||"request".equals(getWorkFlowRootParentEntityName(module)))&& scriptCommand.contains("$COMPLETE_V3_0_JSON_FILE"))  ) && (workFlowExecutionIO.get().invocationType != WorkFlowConfig.WorkFlowInvocationType.POST_DB||externalAction.isExecuteInSchedule() || workFlowExecutionIO.get().workFlowType== WorkFlowConfig.WorkFlowType.CUSTOM_MENU))
        {
            externalExecutorData.completeJSONFilePath = constructTempFileForScriptInput(workFlowExecutionIO.get(), bindings, externalExecutorData);
        }
        return externalExecutorData;
    }

    /**
     * Subclass hook for adding fields to the executor data; the base version changes nothing.
     */
    protected void modifyExecutorData(ExternalActionExecutorData externalExecutorData) throws Exception
    {
    }

    /**
     * Drops an empty udf_fields object from the new side when the old side has none, so the diff
     * does not show a change that only created an empty holder. Example: new {udf_fields:{}} with
     * old {} leaves new as {}.
     */
    protected void modifyDiffJSONforExternalAction(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction, JSONObject diffJSON) throws Exception
    {
        if(diffJSON.has("new") && diffJSON.getJSONObject("new").has("udf_fields") && diffJSON.getJSONObject("new").getJSONObject("udf_fields").isEmpty() && diffJSON.has("old") && !diffJSON.getJSONObject("old").has("udf_fields"))
        {
            diffJSON.getJSONObject("new").remove("udf_fields");
        }
    }

    /**
     * Wraps the bean in a response and lets it remove the fields that are internal to the bean's
     * entity. The bean is changed in place, which is why callers pass clones. Null is ignored.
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
     * For each user-given field path that resolves to a field, rewrites reference, DATE and
     * DATETIME values through the entity transformer. References are rewritten by id, and dates
     * given as objects by their 'value' member. Collections are rebuilt item by item from ids, and
     * an empty collection becomes []. An error on one field is printed and the loop goes on to the
     * next.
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
                // Only reference and date fields with a non-null value are touched; all other
                // values stay as given.
                if (!JSONObject.NULL.equals(val) && (field.getRefEntity() != null || field.getFieldType()==FieldType.DATETIME || field.getFieldType()==FieldType.DATE)) {
                        Object valueToBeTransformed = null;
                        if (field.getRefEntity() != null) {
                            if (val instanceof JSONArray) {
                                valueToBeTransformed = val;
                            } else {
                                EntityBeanObject bean = (EntityBeanObject) val;
                                valueToBeTransformed = bean.getId();
                            }
                        } else if ((field.getFieldType()==FieldType.DATETIME||field.getFieldType()==FieldType.DATE) && val instanceof JSONObject)
                        {
                            // optLong gives 0 when the date object has no 'value' member.
                            Long dateVal = ((JSONObject) val).optLong("value");
                            valueToBeTransformed = dateVal;
                        }

                        EntityTransformer transformer = entity.getTransformer();
                        if (valueToBeTransformed != null && !valueToBeTransformed.equals(JSONObject.NULL)) {
                            if (field.isCollection()) {
                                // A collection value that is not already a JSONArray is parsed
                                // from its string form.
                                JSONArray valArr =  valueToBeTransformed instanceof JSONArray ? (JSONArray) valueToBeTransformed : new JSONArray(valueToBeTransformed.toString());
                                if (valArr.length() > 0)
                                {
                                    // The old value is removed first so that putInJSONArray
                                    // appends to a fresh array.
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
                                    entityBeanObject.put(field,new JSONArray());
                                }

                            } else {
                                transformer.putInJSONObject(entityBeanObject, field, valueToBeTransformed, null);
                            }
                        } else {
                            // A value that yields nothing to transform is stored as JSON null.
                            entityBeanObject.put(field,JSONObject.NULL);
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null id gives null; otherwise the custom module details supply the name.
     */
    public static String getModuleName(Long moduleID) throws Exception{
        return moduleID != null ? CustomModuleUtil.getModuleDetails(moduleID).getName() : null;
    }

    /**
     * The base workflow entity is resolved first, so a derived module maps to its base module's
     * id.
     */
    public static Long getBaseModuleId(String moduleName) throws Exception{
        return getModuleId(getBaseWorkFlowEntityName(moduleName));
    }

    /**
     * A null name gives null; otherwise the custom module details supply the id.
     */
    public static Long getModuleId(String moduleName) throws Exception{
        return moduleName != null ? CustomModuleUtil.getModuleDetails(moduleName).getId() : null;
    }

    /**
     * Collects every reference field of currentEntity that points at refEntity, in the order
     * EntityFields lists them. The cast requires that list to be a LinkedList.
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
     * Returns the first matching reference field, or null when none matches.
     */
    public static Field getFieldInCurrentEntityForRefEntity(Entity currentEntity, Entity refEntity) {
        ArrayList<Field> fields = getAllFieldsInCurrentEntityForRefEntity(currentEntity, refEntity);
        return !fields.isEmpty() ? fields.get(0) : null;
    }

    /**
     * True when the name equals any action type's API name; a null name gives false.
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
     * Marks a field-update entry's display value for removed or inactive choices, but only when
     * the field belongs to the entity named in the entry. For references, a missing display value
     * becomes a removed-field placeholder. In display arrays, each stored value without a match
     * gets a placeholder, and a match whose inactive flag is set is greyed out; a single display
     * object is greyed out the same way. For selectable dynamic fields, values outside the allowed
     * list, or that fail validation, become the placeholder text.
     */
    public void transformFieldUpdateDetails(EntityBeanObject entityJSON, Field field) throws Exception
    {
        Object displayValue = entityJSON.opt("display_value");
        Object fieldValue = entityJSON.opt("value");
        Entity fieldEntity = Entity.getByName(entityJSON.getJSONObject("entity").getString("name"));

        if (field != null && field.getEntity().equals(fieldEntity))
        {
           if (field.getRefEntity() != null) {
                Field inactiveField = APIFrameworkUtil.getInactiveField(field.getRefEntity());
                if (displayValue == null) {
                    displayValue = new JSONObject();
                    ((JSONObject)displayValue).put("name", "(" + SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField") + ")");
                    ((JSONObject)displayValue).put("is_removed_field", true);
                    entityJSON.put("display_value", displayValue);
                }
                else if (displayValue instanceof JSONArray) {
                    int displayValLen = ((JSONArray)displayValue).length();
                    // An empty display array with stored values gets one placeholder in total, not
                    // one per value.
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
                                // Matching uses equals between the stored value and the display
                                // object's identifier-field value, so both must have the same Java
                                // type to match.
                                Object id = obj.get(EntityFields.getIdentifierField(field.getRefEntity()).getName());
                                if(val.equals(id)){
                                    flag = true;
                                    matchedObj = obj;
                                    break;
                                }
                            }
                            if(!flag){
                                JSONObject obj = new JSONObject();
                                obj.put("name", "(" + SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField") + ")");
                                obj.put("is_removed_field", true);
                                ((JSONArray)displayValue).put(obj);
                            } else {
                                // An entry is greyed out when its inactive field holds the value
                                // APIFrameworkUtil reports as meaning inactive.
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
               // For multi-select fields, display items that are not among the allowed 'value'
               // entries are replaced in place. When the field has no allowed values, nothing
               // changes.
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
                   try {
                       // Single values are validated, and a validation exception is what marks the
                       // value as no longer allowed.
                       ApiInterfaceUtil.getApiInterfaceImpl().validateDynamicFieldValue((DynamicField) field, displayValue, null);
                   } catch (SDPAPIException sdpAPIEx){
                       displayValue = "(" + SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField") + ")";
                       entityJSON.put("display_value", displayValue);
                   }
               }
            }
        }
    }

	
	
	/**
	 * Returns workflow event factory instance for the module.
	 * @return WorkFlowEventFactory instance
	 * @throws Exception if instance creation fails
	 */
	public WorkFlowEventFactory getWorkFlowEventFactory() throws Exception {
		// Returns null when the module has no default config or no factory class. The factory
		// needs a (String) constructor, and a new one is built on every call.
		if (WorkFlowConfig.getEntityDefaultConf(module).isPresent() ) {
			Class<WorkFlowEventFactory> factoryClass = WorkFlowConfig.getEntityDefaultConf(module).get().getWorkFlowEventFactoryClass();
			if (factoryClass != null) {
				return factoryClass.getConstructor(String.class).newInstance(module);
			}
		}
		return null;
	}

	
	/**
	 * Returns entity internal event instance for the given event string.
	 * @param entityInternalEventStr entity internal event string
	 * @return EntityInternalEvent instance
	 */
	public EntityInternalEvent getEntityInternalEventForString(String entityInternalEventStr) {
		
			try {
				// The string is first tried as JSON. If it names a class_name, that class is built
				// from the JSON. Plain event names fail to parse, and they, like reflective
				// errors, fall through to the stock lookup, which receives the raw string as both
				// name arguments.
				JSONObject entityInternalEventAsJSON = new JSONObject(entityInternalEventStr);
					if (!entityInternalEventAsJSON.isNull("class_name")) {
						String className = entityInternalEventAsJSON.getString("class_name");
						//For custom event
						return (EntityInternalEvent) Class.forName(className).getConstructor(JSONObject.class).newInstance(entityInternalEventAsJSON);
					}
			}catch(Exception e) {
				e.printStackTrace();
			}
		return EntityInternalEvent.getEntityInternalEventObject(entityInternalEventStr,entityInternalEventStr,null);
	}

	
	/**
	 * Returns {@code true} if html notifications are enabled.
	 * @return If it is enabled, true, else false.
	 */
	public boolean isHtmlEnabledForNotification() {
		try {
			// A null serviceDeskUtil, or any error from it, counts as HTML being disabled.
			return serviceDeskUtil != null ? serviceDeskUtil.isHtmlEnabledForNotification()  : false;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * Logs warning message with module/operation context.
	 * @param callingObject caller instance used to derive class name
	 * @param logMessage log message.
	 */
	public static void logWarningMessage(Object callingObject, String logMessage) {
		String callingClassName = callingObject != null ? callingObject.getClass().getCanonicalName() : null;
		logMessage(callingClassName, Level.WARNING, logMessage);
	}

	
	/**
	 * Logs severe message with module/operation context.
	 * @param callingObject caller instance used to derive class name
	 * @param logMessage log message.
	 */
	public static void logSevereMessage(Object callingObject, String logMessage) {
		String callingClassName = callingObject != null ? callingObject.getClass().getCanonicalName() : null;
		logMessage(callingClassName, Level.SEVERE, logMessage);
	}

	
	/**
	 * Logs info message with module/operation context.
	 * @param callingObject caller instance used to derive class name
	 * @param logMessage log message.
	 */
	public static void logInfoMessage(Object callingObject, String logMessage) {
		String callingClassName = callingObject != null ? callingObject.getClass().getCanonicalName() : null;
		logMessage(callingClassName, Level.INFO, logMessage);
	}

	
	/**
	 * Logs fine message with module/operation context.
	 * @param callingObject caller instance used to derive class name
	 * @param logMessage log message.
	 */
	public static void logFineMessage(Object callingObject, String logMessage) {
		String callingClassName = callingObject != null ? callingObject.getClass().getCanonicalName() : null;
		logMessage(callingClassName, Level.FINE, logMessage);
	}

	
	/**
	 * Logs message with module/operation context. If logger level is null sets it to Level.FINE by default.
	 * @param callingClassName class name where the log message is coming from
	 * @param loggerLevel level of log message
	 * @param logMessage log message.
	 */
	public static void logMessage(String callingClassName, Level loggerLevel, String logMessage) {
		// Null messages are dropped. Context is prefixed in a fixed order: module, operation,
		// entity id when set, then user id. The user id falls back from the request's user to the
		// util's current user and then to the system user. Errors while gathering context are
		// logged, and the message is still written with whatever context was collected.
		if(logMessage != null) {
			StringBuilder messageBuilder = new StringBuilder();
			loggerLevel = loggerLevel == null ? Level.FINE : loggerLevel;
			try {
				Long loggedInUserID = null;
				APIRequest apiRequest = APIContext.getAPIRequest();
				if(apiRequest != null) {
					messageBuilder.append("Module : ").append(apiRequest.entity.getName()).append(". ");
					EntityOperation operation = apiRequest.operation;
					messageBuilder.append("Operation : ").append(operation.name()).append(". ");
					if(apiRequest.entityId != null) {
						messageBuilder.append("Entity Id : ").append(apiRequest.entityId).append(". ");
					}
					loggedInUserID = apiRequest.userId;
				}
				if(loggedInUserID == null) {
					loggedInUserID = serviceDeskUtil.getUserId();
					if(loggedInUserID == null) {
						loggedInUserID = serviceDeskUtil.getSystemUser();
					}
				}
				messageBuilder.append("User Id : ").append(loggedInUserID).append(". ");
			}catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Error occurred while printing log message: {0}", new Object[]{e});
				e.printStackTrace();
			}
			messageBuilder.append("Message : ").append(logMessage);
			if(callingClassName!=null) {
				messageBuilder.append(" | Invocation Class : ").append(callingClassName);
			}
			LOGGER.log(loggerLevel, messageBuilder.toString());
		}
	}

	
	
	/**
	 * Returns rule ids for the provided group.
	 * @param groupId group id.
	 * @param wfype workflow type.
	 * @return rule ids
	 * @throws Exception in case of failure.
	 */
	public ArrayList<Long> getRuleDetailsForGroup(Long groupId,WorkFlowConfig.WorkFlowType wfype) throws Exception {
		// Reads the ids of top-level rules in the group from the rule entity's identifier table.
		// This works only when the group field lives in that same table. Returns null when the
		// module is null, the config or group field is missing, the field lies in another table,
		// or the query returns no rule table.
		if (module != null) {
				Optional<WorkFlowConfig> wfConf = WorkFlowRuleUtil.getWorkFlowConfig(module, wfype.name());
				if (wfConf.isPresent()) {
					Entity ruleEntity = wfConf.get().getRuleEntity();
					String ruleTable = ruleEntity.getIdentifierField().getTableName();
					String ruleColumn = ruleEntity.getIdentifierField().getColumnName();
					Field groupField = EntityFields.getFieldByName(ruleEntity, "group");
					if (groupField != null && groupField.getTableName().equals(ruleTable)) {
						SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable(ruleTable));
						ruleQuery.addSelectColumn(Column.getColumn(ruleTable, ruleColumn));
						Criteria grpCrit = new Criteria(Column.getColumn(groupField.getTableName(), groupField.getColumnName()), groupId, QueryConstants.EQUAL);
						// IS_SUBRULE false keeps sub-rules out of the result.
						Criteria ruleCrit = new Criteria(Column.getColumn(ruleTable, "IS_SUBRULE"), false, QueryConstants.EQUAL);
						grpCrit = grpCrit.and(ruleCrit);
						ruleQuery.setCriteria(grpCrit);
						DataObject dob = DataAccessUtil.getInstance().get(ruleQuery);
						if (dob != null && dob.containsTable(ruleTable)) {
							ArrayList<Long> ruleList = new ArrayList<>();
							Iterator itr = dob.getRows(ruleTable);
							while (itr.hasNext()) {
								Row r = (Row) itr.next();
								Long ruleId = r.getLong(ruleColumn);
								ruleList.add(ruleId);
							}
							return ruleList;
						}
					}

				}
		}
		return null;
	}

	
	/**
	 * Returns select query for entity (optionally filtered by ids).
	 * @param entity entity instance
	 * @param ids record ids filter
	 * @return SelectQuery object
	 * @throws Exception if query construction fails
	 */
	public static final SelectQuery getSelectQueryForEntity(Entity entity, Long[] ids) throws Exception {
		Criteria crit = null;
		List<String> allTables = entity.getAllTablesForGetOperation();
		List<String> allTables1 = new ArrayList<>();
		// A copy of the entity's table list is passed to QueryConstructor, with every table marked
		// as a left join.
		allTables1.addAll(allTables);
		boolean[] isLeftJoins = new boolean[allTables1.size()];
		Arrays.fill(isLeftJoins, true);
		// Null ids means no criteria, so all rows; a non-null array always builds an IN criteria
		// on the identifier column.
		if(ids != null) {
			Field field = EntityFields.getIdentifierField(entity);
			String tableName = field.getTableName();
			String colName = field.getColumnName();
			crit = new Criteria(Column.getColumn(tableName, colName), ids, QueryConstants.IN);
		}
		SelectQuery query = QueryConstructor.get(allTables1, isLeftJoins, crit);
		return query;
	}

	
	/**
	 * Builds id-to-order map from request JSON array.
	 * @param arrObj request array of id/order objects
	 * @return map of id to order
	 * @throws Exception if request format is invalid
	 */
	public static final HashMap<Long, Long> getIdAndOrderMap(JSONArray arrObj) throws Exception {
		// Both ids and orders must be unique: [{id:1,order:1},{id:2,order:1}] fails on 'order'. A
		// missing id is reported before a missing order. A null array gives an empty map.
		HashMap<Long, Long> idOrderMap = new HashMap<>();
		if (arrObj != null) {
			for (int i = 0; i < arrObj.length(); i++) {
				JSONObject obj = arrObj.getJSONObject(i);
				if (obj != null && (obj.isNull("id") || obj.isNull("order"))) {
					throw new SDPAPIException(4012, obj.isNull("id") ? "id" : "order");
				}
				Long grpId = obj.getLong("id");
				Long orderID = obj.getLong("order");
				if (idOrderMap.containsKey(grpId)) {
					throw new SDPAPIException("sdp.admin.api.duplicate.input", 4001, "id");
				}
				if (idOrderMap.containsValue(orderID)) {
					throw new SDPAPIException("sdp.admin.api.duplicate.input", 4001, "order");
				}
				idOrderMap.put(grpId, orderID);
			}
		}
		return idOrderMap;
	}

	/**
	 * Builds workflow related meta details based on the request entity and operation.
	 * @param apiRequest api request.
	 * @throws Exception if any error occurs while building meta details.
	 */
	public void buildWorkFlowMeta(APIRequest apiRequest) throws Exception {
		// Fills the request's meta details. For each CRITERIA field, criteria meta comes from the
		// rule or timer handler, against the extended module when set, else the module. Then, for
		// the first reference field that points at an action entity, one action meta is added per
		// supported action type. This needs meta details to exist for the request.
		APIHandler handler = apiRequest.entity.getHandlerInstance();
		WorkFlowMetaDetails metaDetails = getWorkFlowMetaDetailsObject(apiRequest);
		List<Field> criteriafields = EntityFields.getFieldsByType(apiRequest.entity,FieldType.CRITERIA);
		if(criteriafields != null){
			for (Field field:criteriafields) {
				if(isRuleEntity(apiRequest.entity)) {
					JSONObject inputData = ((WFRuleHandler) handler).getInputDataForEntityMeta(apiRequest, field,"criteria", null);
					Entity criteriaRefEntity = metaDetails.getExtendedModule() != null ? Entity.getByName(metaDetails.getExtendedModuleName()) : Entity.getByName(metaDetails.getModuleName());
					metaDetails.setCriteriaMetaDetails(criteriaRefEntity, inputData);
				}else if(isChildEntity(apiRequest.entity, Entity.getByName("timer"))) {
						JSONObject inputData = ((TimerHandler) handler).getInputDataForEntityMeta(apiRequest, field, "criteria");
						Entity criteriaRefEntity = metaDetails.getExtendedModule() != null ? Entity.getByName(metaDetails.getExtendedModuleName()) : Entity.getByName(metaDetails.getModuleName());
						metaDetails.setCriteriaMetaDetails(criteriaRefEntity, inputData);
					}
			}
		}
		if(metaDetails.getRuleConfigObj().isPresent() && EntityFields.getRefEntityFields(apiRequest.entity) !=null) {
			RuleConfig ruleConf = (RuleConfig) metaDetails.getRuleConfigObj().get();
			ArrayList<WorkFlowConfig.ActionType> types = new ArrayList<>(ruleConf.getSupportedActions());
			Stream<Field> actionFields = EntityFields.getRefEntityFields(apiRequest.entity).stream().filter(field -> isActionEntity(field.getRefEntity()));
			// findFirst means only one action field is used, even when several fields reference
			// action entities.
			Optional<Field> actField = actionFields != null ? actionFields.findFirst() : Optional.empty();
			if(actField.isPresent()){
				Field actionField = actField.get() ;
				for (WorkFlowConfig.ActionType type: types) {
					// Action meta is added only for rule entities; for timers the loop runs but
					// adds nothing.
					if(isRuleEntity(apiRequest.entity)) {
						JSONObject inputData = ((WFRuleHandler) handler).getInputDataForEntityMeta(apiRequest, actionField, type.getActionAPIName(), type);
						if (inputData != null) {
							if (type == WorkFlowConfig.ActionType.CUSTOM_FUNCTION) {
								Entity custom_func_entity = actionField.getRefEntity().getFieldByName("custom_function").getRefEntity();
								//Custom function meta is keyed by the custom function entity's path.
								metaDetails.addActionMetaDetails(type, custom_func_entity.getPath(), inputData);
								continue;
							}
							// Custom function meta is keyed by the custom function entity's path,
							// above. Every other type is keyed by the extended module entity when
							// its name resolves, else by the module entity.
							Entity metaEntity = metaDetails.getExtendedModule() != null && Entity.getByName(metaDetails.getExtendedModuleName()) != null  ? Entity.getByName(metaDetails.getExtendedModuleName()) : Entity.getByName(metaDetails.getModuleName());
							metaDetails.addActionMetaDetails(type, metaEntity, inputData);
						}
					}
				}
			}
		}
	}

	
	/**
	 * Builds the dollar-variable list for the module. It adds field variables from
	 * handleDollarVariableOperation, then configured extra notification variables filtered by
	 * operation flag and 'for', then attachment variables for content_dollar_variables only, and
	 * finally rule name and product name. Exceptions become failure messages on the response
	 * instead of propagating.
	 */
	public  APIResult populateDollarVariable(APIRequest apiRequest) throws Exception {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
		Entity entity =  Entity.getByName(this.module);
		try {
			if(WorkFlowConfig.getEntityDefaultConf(this.module).isPresent()) {

				WorkFlowConfig entityConfig =  WorkFlowConfig.getEntityDefaultConf(this.module).get();
				WorkFlowTransientObject workFlowTransientObject = getWorkFlowTransientObjFromAPIRequest(apiRequest);
				// Stored here so getAllowedSubFieldNames can read the config during the recursive
				// field walk.
				workFlowTransientObject.entityConfig = Optional.ofNullable(entityConfig);
				handleDollarVariableOperation(apiRequest, "",response);		
				JSONArray additionalNotificationDollarVarArr = entityConfig.getAdditionalNotificationDollarVariables();
				if (additionalNotificationDollarVarArr != null) {
					for (int i = 0; i < additionalNotificationDollarVarArr.length(); i++) {
						JSONObject json = additionalNotificationDollarVarArr.getJSONObject(i);
						String name = json.getString("name");
						// An entry holding a key equal to the convenience operation name, set to
						// false, is skipped for that operation.
						if(json.has(apiRequest.convenienceOperationName) && !json.getBoolean(apiRequest.convenienceOperationName)) {
							continue;
						}
						JSONObject inputJson = apiRequest.inputData.getInputJSON();
						// Filtering by 'for' applies only when both the entry lists allowed_for
						// and the input has 'for'. The module must accept the value, and the value
						// must appear in allowed_for.
						if(json.has("allowed_for") && inputJson.has("for")) {
							JSONArray allowedFor = json.getJSONArray("allowed_for");
							String forString = inputJson.getString("for");
							if(!this.isNotificationForParamIsAllowedForModule(forString)) {
								continue;
							}
							boolean isAllowed = false;
							for(int count = 0; count < allowedFor.length(); count++) {
								if(forString.equals(allowedFor.getString(count))) {
									isAllowed = true;
									break;
								}
							}
							if(!isAllowed) {
								continue;
							}
						}
						// When HTML notifications are off, entries that carry a plain_text_name
						// use it instead.
						if(json.has("plain_text_name") && !isHtmlEnabledForNotification()) {
							name = json.getString("plain_text_name");
						}
						JSONObject dollarVarJSON = new JSONObject();
						dollarVarJSON.put("name", name);
						dollarVarJSON.put("display_name",SDPAPIUtil.getI18NString(json.getString("display_name")));
						// The module object names the entry's own module when it has one, else
						// this module.
						JSONObject module = new JSONObject().put("name", json.has("module") ? json.getString("module") : entity.getName())
								.put("display_name", json.has("module") ? Entity.getByName(json.getString("module")).getDisplayValue() : entity.getDisplayValue());
						dollarVarJSON.put("module", module);
						response.setData(dollarVarJSON);
					}
				}
				JSONArray attachmentDollarVarArr = entityConfig.getAttachmentDollarVariables();
				if (attachmentDollarVarArr != null && (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("content_dollar_variables"))) {
					for (int i = 0; i < attachmentDollarVarArr.length(); i++) {
						JSONObject json = attachmentDollarVarArr.getJSONObject(i);
						JSONObject dollarVarJSON = new JSONObject();
						dollarVarJSON.put("name", json.getString("name"));
						dollarVarJSON.put("display_name",SDPAPIUtil.getI18NString(json.getString("display_name")));
						JSONObject module = new JSONObject().put("name", json.has("module") ? json.getString("module") : entity.getName())
								.put("display_name", json.has("module") ? Entity.getByName(json.getString("module")).getDisplayValue() : entity.getDisplayValue());
						dollarVarJSON.put("module", module);
						response.setData(dollarVarJSON);
					}
				}

			}
			// These run even when the module has no default config.
			handleRuleSpecificDollarVariables(entity,apiRequest,response);
		}catch(Exception e) {
			e.printStackTrace();
			em.addFailure(e);
		}finally {
			response.addMessages(em);
		}
		return new APIResult(response);
	}

	
	/**
	 * Builds dollar variable details for provided xpath and calls the builder on related/mapped entity 
	 * fields.
	 * @param apiRequest the api request.
	 * @param xpath path for which dollar variables need to be built.
	 * @param response the response
	 * @throws Exception if any exception occurs while building dollar variable.
	 */
	protected void handleDollarVariableOperation(APIRequest apiRequest,String xpath, EntityOrRelationshipResponse response) throws Exception {
		// Starts the field walk at this module with its configured parent entity, so fields that
		// point at the parent are handed to the parent's util. Does nothing without a default
		// config.
		if (WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
			WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).get();
			Entity parentEntity = entityConfig.getParentEntity() != null ? Entity.getByName(entityConfig.getParentEntity()) : null;
			handleDollarVariableForEntity(Entity.getByName(module), parentEntity, apiRequest, xpath, "", response, null);
		}
	}

	/**
	 * Builds dollar variable for the entity's fields in provided xpath and calls the builder on related/mapped 
	 * entity fields.
	 * @param apiRequest the api request.
	 * @param entity the entity whose fields are to be considered.
	 * @param parentEntity the parent entity of the given entity, or null.
	 * @param xPath the xpath for which dollar variable needs to be built for the entity's fields.
	 * @param displayName the display name.
	 * @param response the response
	 * @param allowedSubField the list allowed sub field names
	 * @throws Exception if any exception occurs while building dollar variable.
	 */
	protected void handleDollarVariableForEntity(Entity entity, Entity parentEntity, APIRequest apiRequest, String xPath, 
												 String displayName, EntityOrRelationshipResponse response, List<String> allowedSubField) throws Exception {
		List<Field> allFields = EntityFields.getFields(entity);
		for (Field f : allFields) {
			String fieldDisplayName = displayName;
			// At the top level each field goes through includeFieldAsDollarVariable. Under a
			// reference, only the allowed sub-field names are taken, and the include hook is not
			// consulted for them.
			if ((allowedSubField == null && includeFieldAsDollarVariable(f, null, apiRequest, xPath)) || (allowedSubField != null && allowedSubField.contains(f.getName()))) {
				// UDF holders expand to their dynamic fields. Each goes through the include hook
				// with the holder passed along, so the holder's name ends up in the path.
				if(f.isUDFFieldHolder()) {
					Map<String, Field> udfFieldsMap = UDFValueHandler.getDynamicFields(f);
					for(Field udfField : udfFieldsMap.values()) {
						if(includeFieldAsDollarVariable(udfField, f, apiRequest, xPath)) {
							setDollarVarJSONForField(udfField, f, apiRequest, xPath, fieldDisplayName, response);
						}
					}
				}else if (!f.isUDFFieldHolder() && !f.isGroupHolder() && !f.isCollection() && f.getRefEntity() != null) {
					Field holder = f.getGroup() != null ? EntityFields.getFieldByName(entity, f.getGroup()) : null;
					String entityPath = xPath;
					/** the holder field's name is prefixed to the xpath of grouped fields */
					if (holder != null) {
						entityPath = "".equals(entityPath) ? holder.getName() : entityPath + "." + holder.getName();
					}
					Entity referEntity = f.getRefEntity();
					// Example: xPath '' with holder 'grp' and field 'site' gives 'grp.site'; with
					// xPath 'a' it gives 'a.grp.site'.
					entityPath = "".equals(entityPath) ? f.getName() : entityPath + "." + f.getName();
					//Field referring to the parent entity: delegate to the parent module's rule util.
					if (parentEntity != null && referEntity.getName().equals(parentEntity.getName())) {
						WorkFlowRuleUtil parentRuleUtil = getInstance(parentEntity.getName()).orElse(null);
						if (parentRuleUtil != null) {
							// The parent util restarts from its own module, using the path built
							// so far as prefix, and the reference field itself is not added as a
							// variable.
							parentRuleUtil.handleDollarVariableOperation(apiRequest, entityPath,response);
						}
						continue;						
					}
					// References with no display value are not expanded. The recursion passes no
					// parent entity, so the parent check applies only at the module's own level.
					if (f.getDisplayValue() != null) {
						handleDollarVariableForEntity(referEntity, null, apiRequest, entityPath, 
									fieldDisplayName + " " + f.getDisplayValue(), response, 
									getAllowedSubFieldNames(f, entity, apiRequest, entityPath)
						);
					}
				} else {
					Field holder = f.getGroup() != null ? EntityFields.getFieldByName(entity, f.getGroup()) : null;
					setDollarVarJSONForField(f, holder, apiRequest, xPath, fieldDisplayName, response);
				}
			}
		}
	}

	/**
	 * Returns the sub-fields listed under this xpath in the entity config's
	 * allowed_sub_fields_for_notification, else just 'name'. The config must already be stored on
	 * the transient object, as populateDollarVariable does; otherwise the default applies. Entries
	 * are cast to String.
	 */
	protected List<String> getAllowedSubFieldNames(Field field, Entity entity, APIRequest apiRequest, String xPath) {
		List<String> fields = new ArrayList<>();
		WorkFlowTransientObject workFlowTransientObject = getWorkFlowTransientObjFromAPIRequest(apiRequest);
		if (workFlowTransientObject.entityConfig.isPresent()) {
			JSONObject allowedSubFields = workFlowTransientObject.entityConfig.get()
					.getAllowed_sub_fields_for_notification();
			if (allowedSubFields != null && allowedSubFields.has(xPath)) {
				allowedSubFields.optJSONArray(xPath).forEach(allowedField -> {
					fields.add((String) allowedField);
				});
				return fields;
			}
		}

		fields.add("name");

		return fields;
	}

	/**
	 * Adds ${RuleName} and ${ProductName}, labelled with this module entity. Each one passes
	 * through transformDollarVariableJSON with no field and is dropped when that returns null.
	 */
	protected void handleRuleSpecificDollarVariables(Entity moduleEntity, APIRequest request,
			EntityOrRelationshipResponse response) {
		JSONObject dollarVarJSON = new JSONObject();
		dollarVarJSON.put("name", "${" + "RuleName" + "}");
		dollarVarJSON.put("display_name",
				SDPAPIUtil.getI18NString("sdp.admin.rule.addrule.name"));
		JSONObject module = new JSONObject().put("name", moduleEntity.getName()).put("display_name",
				moduleEntity.getDisplayValue());
		dollarVarJSON.put("module", module);
		dollarVarJSON = transformDollarVariableJSON(dollarVarJSON, null, null, request, null);
		if(dollarVarJSON != null){
			response.setData(dollarVarJSON);
		}

		dollarVarJSON = new JSONObject();
		dollarVarJSON.put("name", "${" + "ProductName" + "}");
		dollarVarJSON.put("display_name",
				SDPAPIUtil.getI18NString("sdp.admin.notificationrules.customize.notify.template.productname"));
		module = new JSONObject().put("name", moduleEntity.getName()).put("display_name",
				moduleEntity.getDisplayValue());
		dollarVarJSON.put("module", module);
		dollarVarJSON = transformDollarVariableJSON(dollarVarJSON, null, null, request, null);
		if(dollarVarJSON != null){
			response.setData(dollarVarJSON);
		}
	}

	/**
	 * Hook that can rewrite a variable, or drop it by returning null, before it is added; the base
	 * version returns it unchanged.
	 */
	protected JSONObject transformDollarVariableJSON(JSONObject dollarVariable, Field field, Field holder,
			APIRequest apiRequest, String xPath) {
		return dollarVariable;
	}

	/**
	 * Hook that decides which fields become variables; the base version includes every field.
	 */
	protected boolean includeFieldAsDollarVariable(Field field, Field holder, APIRequest apiRequest, String xPath)
			throws Exception {
		return true;
	}

	/**
	 * Adds one ${path} variable for a field, skipping group holders and internal, encrypted and
	 * standalone-CRUD fields. The holder's name joins the path for UDF holders and grouped fields.
	 * Example: path '' with holder 'udf_fields' and field 'udf_x' gives ${udf_fields.udf_x}.
	 */
	protected void setDollarVarJSONForField(Field field, Field holder, APIRequest apiRequest, String path,
												  String displayName, EntityOrRelationshipResponse response)
			throws Exception {
		if (field.isGroupHolder() || field.isInternal() || field.isEncrypted() || field.isStandaloneCRUD()) {
			return;
		}

		if((holder != null && holder.isUDFFieldHolder()) || field.getGroup() != null) {
			path = "".equals(path) ? holder.getName() : path + "." + holder.getName();
		}

		path = "".equals(path) ? field.getName() : path + "." + field.getName();
		// Selectable dynamic references point the variable at the referenced record's name, for
		// example 'udf_fields.udf_x.name'.
		if (field.isDynamicField() && field.isSelectable() && field.getRefEntity() != null) {
			path = path + "." + "name";
		}

		// Example: under the label 'Site', a field named 'name' keeps 'Site', while a field
		// labelled 'City' becomes 'Site City'.
		if (!displayName.isEmpty() && "name".equals(field.getName())) {
			// If current field is name then merge name field display value with its parent refField
		}
		else {
			// Prepend new field display value with parent
			displayName = "".equals(displayName) ? field.getDisplayValue() : displayName + " " + field.getDisplayValue();
		}

		// The module object names the util that emits the variable, so variables reached through a
		// parent's util are labelled with the parent module.
		JSONObject module = new JSONObject().put("name", this.module).put("display_name",
				Entity.getByName(this.module).getDisplayValue());
		// A null label, or the literal text 'null', is skipped.
		if (displayName != null && !"null".equalsIgnoreCase(displayName)) {
			JSONObject dollarVariable = new JSONObject();
			dollarVariable.put("name", "${" + path + "}");
			dollarVariable.put("display_name", displayName.trim());
			dollarVariable.put("module", module);
			dollarVariable = transformDollarVariableJSON(dollarVariable, field, holder, apiRequest, path);
			if (dollarVariable != null) {
				response.setData(dollarVariable);
			}
		}
	}

	
	/**
	 * The base version denies; subclasses decide authorization for notification templates.
	 */
	public boolean isNotificationTemplateAuthorized(AuthInfo info, JSONArray definedRoles,
			NotificationTemplateBean eob, APIRequest apiRequest) throws Exception {
		return false;
	}

	/**
	 * Unless overridden, listing is allowed for users who hold the SDAdmin role.
	 */
	public boolean isNotificationDollarVariableOperationAuthorized() throws Exception{
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
	}

	
	/**
	 * The base version accepts every 'for' value.
	 */
	public boolean isNotificationForParamIsAllowedForModule(String forParam) {
		return true;
	}

	/**
	 * Resolves a criteria field path to the Field its values should be rendered with. When the
	 * path resolves into another entity, the tokens are walked (skipping a leading 'old' or 'new')
	 * and the last field is returned. When the path does not resolve, a leading reference to the
	 * configured parent is handed to the parent's util with the rest of the path.
	 */
	public Field getField(String fieldName, Entity fieldEntity, Entity ruleModuleEntity) {
		Field field = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
		if (field != null && !field.getEntity().equals(fieldEntity)) {
			String[] tokens = fieldName.split("\\.");
			StringBuilder token = new StringBuilder();
			Field tempField = null;
			for (int i = 0; i < tokens.length; i++) {
				if (i == 0 && ("old".equals(tokens[i]) || "new".equals(tokens[i]))) {
					continue;
				}
				token.append(tokens[i]);
				field = APIFrameworkUtil.getFieldForXPath(fieldEntity, token.toString());
				// UDF holders are joined with the next token before the path is resolved again.
				if (field.isUDFFieldHolder()) {
					token.append(".");
				} else if (i == tokens.length - 1) {
					// For an identifier leaf the last non-standalone reference field before it is
					// returned, so 'site.id' renders as a site instead of a raw id.
					return field.isIdentifier() ? tempField : field;
				} else {
					tempField = field.getRefEntity() != null && !field.isStandaloneCRUD() ? field : tempField;
					token.append(".");
				}
			}
		} else if (field == null) {
			String[] fields = fieldName.split("\\.", 2);
			Field tempField = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), fields[0]);

			WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).get();
			if (tempField != null) {

				if (entityConfig != null && entityConfig.getParentEntity() != null && tempField.getRefEntity() != null
						&& tempField.getRefEntity().getName().equals(entityConfig.getParentEntity())) {
					WorkFlowRuleUtil parentUtil = WorkFlowRuleUtil.getInstance(entityConfig.getParentEntity())
							.orElse(null);
					if (parentUtil != null) {
						return parentUtil.getField(fields[1], Entity.getByName(entityConfig.getParentEntity()),
								ruleModuleEntity);
					}
				}
				// When the first token is not a parent reference, the full path is resolved
				// against the module and may still be null.
				return APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), fieldName);
			}
		}
		return field;
	}

	
	/**
	 * Dispatcher used by the shorter overload below; subclasses can supply their own class.
	 */
	protected Class getDefaultNotificationActionDispatcherClass() {
		return WorkFlowNotificationActionDispatcher.class;
	}

	public WorkFlowNotificationActionDispatcher.NotificationActionDetail replaceDollarVariablesInNotificationString(String subject, String content,
			EntityBeanObject entityBean, String mode) {
		return replaceDollarVariablesInNotificationString(subject, content, entityBean,
				getDefaultNotificationActionDispatcherClass(), mode);
	}

	
	/**
	 * Builds a temporary notification detail and a POST_DB execution IO with a GET operation over
	 * the bean, with no old bean. The dispatcher replaces dollar variables in the detail, and the
	 * detail is returned. 'SMS' in any case picks SMS, any other non-null mode picks e-mail, and
	 * null keeps the detail's default. Returns null without a default config or on any failure.
	 */
	public WorkFlowNotificationActionDispatcher.NotificationActionDetail replaceDollarVariablesInNotificationString(String subject, String content,
			EntityBeanObject entityBean, Class notificationActionDispatcherClass, String mode) {
		try {
			if (!WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
				return null;
			}
			WorkFlowNotificationActionDispatcher.NotificationActionDetail actionDetail = new WorkFlowNotificationActionDispatcher.NotificationActionDetail(module,
					notificationActionDispatcherClass);
			actionDetail.setSubject(subject).setContent(content);
			if (mode != null) {
				actionDetail.setNotificationMode(
						"SMS".equalsIgnoreCase(mode) ? WorkFlowConfig.NotificationModeType.SMS : WorkFlowConfig.NotificationModeType.E_MAIL);
			}
			WorkFlowConfig wfConfig = WorkFlowConfig.getEntityDefaultConf(module).get();
			EntityDOHolder bindings = wfConfig.getEntityHolderClass()
					.getConstructor(Entity.class, JSONObject.class, JSONObject.class)
					.newInstance(Entity.getByName(module), null, entityBean);
			WorkFlowExecutionIO wfExecutionIO = new WorkFlowExecutionIO(module,
					WorkFlowConfig.WorkFlowInvocationType.POST_DB, bindings, wfConfig);
			wfExecutionIO.entityOperation = EntityOperation.GET;
			WorkFlowNotificationActionDispatcher action = (WorkFlowNotificationActionDispatcher) notificationActionDispatcherClass
					.getConstructor(WorkFlowExecutionIO.class, ActionDetail.class)
					.newInstance(wfExecutionIO, actionDetail);
			action.replaceDollarVariablesInNotificationString(actionDetail);
			return actionDetail;
		} catch (Exception e) {
			logSevereMessage(this, "Exception while replacing dollar variables in notification string");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads a per-template global config value of the form TYPE##payload and turns it into a
	 * read-only external action detail. SCRIPT and EXECUTE_CLASS take the payload as command, and
	 * CUSTOM_FUNCTION takes it as a numeric id. A null template id, no value, no default config,
	 * an unknown type or any exception gives null.
	 */
	public ExternalActionDispatcher.ExternalActionDetail getExternalActionDetailPreHookForNotification(WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationDetail, Long notificationTemplateID) {
		try {
			if(notificationTemplateID == null) {
				return null;
			}

			GlobalConfigUtil configUtil = GlobalConfigUtil.getInstance();

			String value = configUtil.getGlobalConfigValue(notificationTemplateID.toString(), "notification_external_action_pre_hook");
			if(value == null || !WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
				return null;
			}

			String[] values = value.split("##");
			WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(values[0]);
			String command = null;
			Long dreID = null;
			if(actionType == null) {
				logWarningMessage(this, "ActionType not provided for external action pre hook for notification template : " + notificationTemplateID);
				return null;
			}
			// Any other number of '##' parts only logs a warning, and the detail is still built
			// with no command or id.
			if(values.length == 2) {
				switch(actionType) {
					case SCRIPT:
						// external action pre hook value contains ActionType##{command to be executed}
					case EXECUTE_CLASS:
						// external action pre hook value contains ActionType##{java class to be invoked}
						command = values[1];
						break;
					case CUSTOM_FUNCTION:
						// external action pre hook value contains ActionType##{id of the custom function to be invoked}
						dreID = new Long(values[1]);
						break;
				}
			}
			else {
				logWarningMessage(this, "Provide proper values for external action pre hook for notification template : " + notificationTemplateID);
			}
			// The detail is built from the raw config value and the module's default external
			// action class.
			ExternalActionDispatcher.ExternalActionDetail externalActionPreHook = new ExternalActionDispatcher.ExternalActionDetail(value, actionType, WorkFlowConfig.getEntityDefaultConf(module).get().getDefaultExternalActionClass());
			switch(actionType) {
				case SCRIPT:
					externalActionPreHook.setScriptActionDetail(null,null, null, command);
					break;
				case EXECUTE_CLASS:
					externalActionPreHook.setJavaClassActionDetail(null,null, null, command);
					break;
				case CUSTOM_FUNCTION:
					externalActionPreHook.setCustomFunctionActionDetail(null,null,null,dreID);
					break;
			}
			return externalActionPreHook.markAsReadOnly(true);
		}
		catch(Exception e) {
			logSevereMessage(this, "Exception while constructing external action pre hook for notification template : " + notificationTemplateID);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Hook for rendering a rule field value; the base version delegates to getDisplayValue.
	 */
	public Object getDisplayValueForRule(Field field, String inputFieldName, Object fieldValue) throws Exception {
		return getDisplayValue(field, fieldValue);
	}


	/**
	 * Turns a stored rule value into display form. $(...) placeholders become their i18n text.
	 * Reference values, single or JSON array text, go through getTransformedDisplayValue item by
	 * item. Date values are returned as strings, and other arrays and values are transformed
	 * element by element. Null and JSON null give JSON null.
	 */
	public static Object getDisplayValue(Field field, Object fieldValue) throws Exception {
		Object displayValue = null;
		EntityTransformer transformer = field.getEntity().getTransformer();
		if (fieldValue != null && !JSONObject.NULL.equals(fieldValue)) {
			if (fieldValue.toString().startsWith("$(") && fieldValue.toString().endsWith(")")) {
				// The wrapper is stripped before the i18n lookup, so '$(abc)' looks up 'abc'.
				String placeHolder = fieldValue.toString()
						.substring(fieldValue.toString().indexOf("$(") + 2, fieldValue.toString().length() - 1);
				displayValue = CustomFilterUtil.getInstance().getI18NValueForPlaceHolders(placeHolder);
			} else if (field.getRefEntity() != null) {
				if (field.isCollection()) {
					displayValue = new JSONArray(fieldValue.toString());
					for (int i = 0; i < ((JSONArray) displayValue).length(); i++) {
						((JSONArray) displayValue).put(i, getTransformedDisplayValue(((JSONArray) displayValue).get(i), field, transformer));
					}
				} else {
					displayValue = getTransformedDisplayValue(fieldValue, field, transformer);
				}
			} else {
				if (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) {
					return !JSONObject.NULL.equals(fieldValue) ? String.valueOf(fieldValue) : JSONObject.NULL;
				}
				if (fieldValue instanceof JSONArray) {
					displayValue = new JSONArray();
					for (int i = 0; i < ((JSONArray) fieldValue).length(); i++) {
						((JSONArray) displayValue).put(i, getTransformedDisplayValue(((JSONArray) fieldValue).get(i), field, transformer));
					}
				} else {
					displayValue = getTransformedDisplayValue(fieldValue, field, transformer);
				}
			}
		} else {
			displayValue = JSONObject.NULL;
		}
		return displayValue;
	}

	/**
	 * Values that parse as JSON with an alias_entity are resolved to partial data of that entity
	 * by their id. Everything else goes through the field's transformer, using the id member for
	 * references given as JSON. A missing result, an empty {}, or an SDPAPIException with code
	 * 4001 becomes a removed-field placeholder. Other SDPAPIExceptions leave the value as passed
	 * in.
	 */
	public static Object getTransformedDisplayValue(Object value, Field field, EntityTransformer transformer) throws Exception{
		String alias_entity = null;
		Object aliasEntityValue = null;
		JSONObject val = null;
		try {
			// Plain ids and strings fail to parse, which leaves alias_entity and val null and
			// sends them down the transformer branch.
			val = new JSONObject(value.toString());
			alias_entity = val.optString("alias_entity");
			aliasEntityValue = val.opt("id");
		} catch (Exception e) {
		}
		if (alias_entity != null && !"".equals(alias_entity)) {
			try {
				if(Entity.getByName(alias_entity) != null && aliasEntityValue != null){
					// The alias id is parsed as a Long from its text form.
					value = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(alias_entity), Long.parseLong(aliasEntityValue.toString()));
				}
				else {
					value = null;
				}
				if (value == null) {
					value = new JSONObject().put("name", "(" + SDPAPIUtil.getI18NString(
					"sdp.requests.fieldFormRules.listview.removedField") + ")");
				}
				((JSONObject) value).putOpt("alias_entity", alias_entity);
			} catch (SDPAPIException e) {
				if (e.getErrorCode() == 4001) {
					value = new JSONObject().put("name",
					"(" + SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField") + ")");
					((JSONObject) value).putOpt("alias_entity", alias_entity);
				}
			}
		} else {
			try {
				value = transformer.getTransformedValue(field, field.getRefEntity() != null && val != null && val.has("id") ? val.opt("id") : value,
				null);
				if (value == null || String.valueOf(value).equals("{}")) {
					value = new JSONObject().put("name",
					"(" + SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField") + ")");
				}
			} catch (SDPAPIException e) {
				if (e.getErrorCode() == 4001) {
					value = new JSONObject().put("name",
					"(" + SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField") + ")");
					((JSONObject) value).putOpt("alias_entity", alias_entity);
				}
			}
		}
		return value;
	}

	/**
	 * Compares by String.valueOf, so 5 and '5' match. With a key, every element must be an object
	 * holding that key, or get throws. A null array gives false.
	 */
	public static boolean matches(Object value, JSONArray valArr, String key) throws Exception {
		if (valArr != null) {
			for (int j = 0; j < valArr.length(); j++) {
				Object val = key != null ? valArr.getJSONObject(j).get(key) : valArr.get(j);
				if (String.valueOf(val).equals(String.valueOf(value))) {
					return true;
				}
			}
		}
		return false;
	}

	
	/**
	 * True only for the module's configured technician field combined with the current-user
	 * placeholder; any error gives false.
	 */
	public boolean isValidDollarVarForFieldUpdate(Field field, String dollarVariable){		
		try {
			if(!WorkFlowConfig.getEntityDefaultConf(this.module).isPresent() || !field.getName().equals(WorkFlowConfig.getEntityDefaultConf(module).get().getTechnician_field().getName())) {
				return false;
			}
			return (PlaceHolder.CURRENT_USER == PlaceHolderUtil.getHolder(dollarVariable));
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}

	
	/**
	 * Fills the technician field's current-user placeholder through PlaceHolderUtil.autoFill, but
	 * returns null when the logged-in user is a requester. Any other variable is returned as
	 * given.
	 */
	public Object replaceDollarVarForFieldUpdate(WorkFlowExecutionIO workFlowExecutionIO, Field field, String dollarVariable) throws Exception{
		if(isValidDollarVarForFieldUpdate(field, dollarVariable) && 
				field.getName().equals(WorkFlowConfig.getEntityDefaultConf(module).get().getTechnician_field().getName()) && 
				PlaceHolder.CURRENT_USER == PlaceHolderUtil.getHolder(dollarVariable)) {
				
			if(("Requester").equalsIgnoreCase(serviceDeskUtil.getUserType(workFlowExecutionIO.loginUserID))){				
				return null;				
			}
			return PlaceHolderUtil.autoFill(dollarVariable, field, workFlowExecutionIO.entityOperation);				
		}
		return dollarVariable;				
	}

	
	/**
	 * True for wfrule and for any entity whose parent chain reaches it.
	 */
	public static boolean isRuleEntity(Entity entity){
		return isChildEntity(entity, Entity.getByName("wfrule"));
	}

	
	/**
	 * True for wfaction and for any entity whose parent chain reaches it.
	 */
	public static boolean isActionEntity(Entity entity){
		return isChildEntity(entity, Entity.getByName("wfaction"));
	}

	/**
	 * Looks up the wfevent through its handler's partial data, so that handler must be a
	 * PreDefaultEntityHandler. A null id, a missing event or a null name gives null.
	 */
	public static String getEventName(Long eventID) throws Exception{
		if (eventID != null) {
			APIHandler handler = Entity.getByName("wfevent").getHandlerInstance();
			EntityBeanObject eob = ((PreDefaultEntityHandler) handler).getPartialData(eventID);
			if (eob != null && eob.has("name") && !eob.isNull("name")) {
				return eob.getString("name");
			}
		}
		return null;
	}

	
	public static HashMap setInternalEventInTransientObject(EntityInternalEvent entityInternalEvent){
		return setInternalEventInTransientObject(entityInternalEvent, null);
	}

	/**
	 * Stores the event, or an empty Optional, on the map's WORKFLOW_TRANSIENT_OBJECT, creating the
	 * map and the object as needed. The map is returned so it can be passed to invokeWorkFlow as
	 * transientObjectMap, which copies it into the request.
	 */
	public static HashMap setInternalEventInTransientObject(EntityInternalEvent entityInternalEvent, HashMap transientObjectMap){
		WorkFlowTransientObject wfTransObj=null;
		if(transientObjectMap==null){
			transientObjectMap = new HashMap();
		}
		if(transientObjectMap.containsKey("WORKFLOW_TRANSIENT_OBJECT")) {
			wfTransObj = (WorkFlowTransientObject) transientObjectMap.get("WORKFLOW_TRANSIENT_OBJECT");
		}else {
			wfTransObj = new WorkFlowTransientObject();
		}
		wfTransObj.entityInternalEvent = Optional.ofNullable(entityInternalEvent);
		transientObjectMap.put("WORKFLOW_TRANSIENT_OBJECT", wfTransObj);
		return transientObjectMap;
	}

	/**
	 * Uses each event's name when present and otherwise looks it up by id; an entry with neither
	 * throws on getLong.
	 */
	public static ArrayList<String> getEventNamesAsList(JSONArray events) throws Exception{
		ArrayList<String> eventNames = new ArrayList<String>();
		if(events!=null) {
			for (int i = 0; i < events.length(); i++) {
				if (events.getJSONObject(i) != null) {
					JSONObject eventObj = events.getJSONObject(i);
					String eventName = (eventObj.has("name") && !eventObj.isNull("name")) ? eventObj.getString("name") : getEventName(eventObj.getLong("id"));
					eventNames.add(eventName);
				}
			}
		}
		return eventNames;
	}

	/**
	 * Reads RulesCriteriaLimit from the Rules global config and defaults to 50 when it is unset.
	 */
	public Long getCriteriaLimit() throws  Exception{
		Object val = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rules", "RulesCriteriaLimit");
		if(val != null){
			return Long.valueOf(val.toString());
		}
		return 50L;
	}

	/**
	 * Convenience overload with no convenience operation and no transient values.
	 */
	public void invokeWorkFlow(WorkFlowConfig.WorkFlowType workFlowType , WorkFlowConfig.WorkFlowInvocationType flowType, EntityBeanObject newBean, EntityBeanObject oldBean, EntityOperation entityOperation, EntityInternalEvent entityInternalEvent) throws Exception{
		invokeWorkFlow(workFlowType, flowType, newBean, oldBean, entityOperation, entityInternalEvent, null,null,null);
	}

	/**
	 * Runs one invocation phase of a workflow type for the module. With no request in context, it
	 * pushes one for the new bean and removes it at the end. It copies transient values into the
	 * request, turns on dynamic value fetching, builds the execution IO, runs the executor,
	 * records operation info and persists history. SDPAPIExceptions propagate, including ones
	 * wrapped in a WorkFlowException; other failures are logged.
	 */
	public void invokeWorkFlow(WorkFlowConfig.WorkFlowType workFlowType , WorkFlowConfig.WorkFlowInvocationType flowType, EntityBeanObject newBean, EntityBeanObject oldBean, EntityOperation entityOperation, EntityInternalEvent entityInternalEvent,  String convenienceOperationName, String convenienceOperationParams, HashMap transientObjectMap) throws Exception{
		boolean isAPIRequestSetToContext = false;
		try {
			Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(module);
			if (entityConfig.isPresent()) {
				Optional<WorkFlowConfig> entityWorkFlowConfigOpt = WorkFlowConfig.getWorkflowConf(module, workFlowType);
				if(entityWorkFlowConfigOpt.isPresent()) {
					WorkFlowConfig entityWorkFlowConfig = entityWorkFlowConfigOpt.get();
					APIRequest apiRequest = APIContext.getAPIRequest();
					if (apiRequest == null) {
						// The entity is taken from the new bean, so newBean must be non-null when
						// no request is active.
						isAPIRequestSetToContext = createAndPushNewAPIRequestToAPIContext(Entity.getByName(newBean.getEntityOrRelationName()), newBean);
						// Read again so the steps below use the request that was just pushed.
						apiRequest = APIContext.getAPIRequest();
						apiRequest.operation = entityOperation;
						if (convenienceOperationName != null) {
							apiRequest.convenienceOperationName = convenienceOperationName;
							if (convenienceOperationParams != null) {
								apiRequest.convenienceOperationParam = convenienceOperationParams;
							}
						}
					}
					if (transientObjectMap != null && !transientObjectMap.isEmpty()) {
						for (Object mapKey : transientObjectMap.keySet()) {
							// Keys are stored as strings. For non-bulk requests, a map from
							// setInternalEventInTransientObject therefore replaces the workflow
							// transient object already on the request.
							apiRequest.setTransientValue(mapKey.toString(), transientObjectMap.get(mapKey));
						}
					}
					// For a request that was already present, only this flag is cleared in the
					// finally block; a pushed request is removed as a whole.
					getWorkFlowTransientObjFromAPIRequest(apiRequest).fetchValueForWorkFlow = Optional.of(Boolean.TRUE); // Set this to fetch any dynamic value
					WorkFlowExecutionIO workFlowExecutionIO = getWorkFlowExecutionIO(workFlowType, flowType, apiRequest, entityWorkFlowConfig, entityInternalEvent, newBean, oldBean);
					if (workFlowExecutionIO != null) {
						// Snapshot of the bean taken before the executors run, used for the pre-DB
						// diff.
						EntityBeanObject clonedBean = (EntityBeanObject) ((EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject()).clone();
						Class workFlowExecutorClass = entityWorkFlowConfig.getWorkFlowExecutorClass();
						WorkFlowExecutor workFlowExecutor = (WorkFlowExecutor) workFlowExecutorClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
						//hook for subclasses to adjust the executor
						workFlowExecutor = modifyWorkFlowExecutor(workFlowExecutor, workFlowExecutionIO);
						// Other invocation types build the executor but run nothing.
						switch (flowType) {
							case AUTHORIZATION:
								workFlowExecutor.executeAuthorizationFlows();
								break;
							case PRE_DB:
								workFlowExecutor.executePreDBFlows();
								break;
							case POST_DB:
								workFlowExecutor.executePostDBFlows();
								break;
						}
						WorkFlowTransientObject workFlowTransObj = getWorkFlowTransientObjFromAPIRequest(apiRequest);
						// Operation info is always set by getWorkFlowExecutionIO before this
						// point.
						workFlowTransObj.currentWorkFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo().get();
						if (flowType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB && clonedBean != null) {
							EntityBeanObject modifiedBean = (EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject();
							// Pre-DB workflows act on the caller's bean, so the diff between the
							// snapshot and that bean records what they changed.
							workFlowTransObj.currentWorkFlowOperationInfo.addDifferingValuesForAppliedWorkFlow(workFlowType, EntityBeanUtil.getDiff(clonedBean, modifiedBean));
						}
						if (workFlowExecutionIO.getWorkFlowHistory().isPresent()) {
							workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForWorkFlow(workFlowExecutionIO, workFlowExecutionIO.getWorkFlowOperationInfo().get());
							//Right place to persist accumulated history changes.
							workFlowExecutionIO.getWorkFlowHistory().get().persistAccumulatedHistoryEntries(workFlowExecutionIO);
						}
					}
				}else{
					logInfoMessage(this,"WorkFlowConfig object not found for "+workFlowType.getWorkFlowName());
				}
			}
		}catch (SDPAPIException sdpAPIException){
			throw sdpAPIException;
		}
		catch (WorkFlowException wfe){
			// A WorkFlowException that carries an SDPAPIException to throw surfaces that API
			// error; other wrapped errors are printed.
			if(wfe.hasExceptionToBeThrown() && wfe.getException().get() instanceof SDPAPIException){
				throw (SDPAPIException)wfe.getException().get();
			}
			logSevereMessage(this,"Exception occured while executing Post DB workflows");
			wfe.getException().ifPresent(ex->ex.printStackTrace());
			wfe.printStackTrace();
		}
		catch (Exception e){
			logSevereMessage(this,"Exception occured while executing Post DB workflows");
			e.printStackTrace();
		}
		finally {
			if(isAPIRequestSetToContext) {
				APIContext.removeAPIRequest();
			}else {
				// For an existing request only the dynamic-fetch flag is reset, and the rest of
				// the transient state is kept for later phases.
				WorkFlowTransientObject transientObj = getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
				if (transientObj != null) {
					transientObj.fetchValueForWorkFlow = Optional.empty();
				}
			}
		}
	}

	/**
	 * Builds the execution state. A missing new bean is cloned from the old one, and a missing old
	 * bean from the new one. POST_DB works on a clone of the new bean, while other phases work on
	 * the caller's bean so their changes reach it. Returns null when no events apply. Otherwise it
	 * stores the bindings and new operation info on the transient object and attaches history.
	 */
	public WorkFlowExecutionIO getWorkFlowExecutionIO(WorkFlowConfig.WorkFlowType workFlowType , WorkFlowConfig.WorkFlowInvocationType flowType, APIRequest apiRequest, WorkFlowConfig entityWorkFlowConfig, EntityInternalEvent entityInternalEvent, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {
		WorkFlowTransientObject workFlowTransObj = getWorkFlowTransientObjFromAPIRequest(apiRequest);
		if(newBean==null){
			newBean = (EntityBeanObject)oldBean.clone();
		}
		EntityBeanObject newEntityBeanObject = ((flowType==WorkFlowConfig.WorkFlowInvocationType.POST_DB) ? (EntityBeanObject) newBean.clone() : newBean);
		EntityBeanObject oldEntityBeanObject = oldBean!=null? oldBean:(EntityBeanObject) newBean.clone();
		EntityDOHolder bindings = (EntityDOHolder) entityWorkFlowConfig.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(Entity.getByName(newBean.getEntityOrRelationName()), oldEntityBeanObject, newEntityBeanObject);
		Optional<List<WorkFlowEvent>> workflowEvents = getWorkFlowEvents(workFlowType, flowType, apiRequest, entityWorkFlowConfig, bindings, Optional.ofNullable(entityInternalEvent));
		if(!workflowEvents.isPresent()){//No Events to be Executed
			return null;
		}
		workFlowTransObj.entityDOHolder=bindings;
		// The transient object's operation chain is passed in, linking this operation to earlier
		// ones in the request.
		WorkFlowOperationInfo workFlowOperationInfo  = new WorkFlowOperationInfo(((EntityBeanObject)bindings.getNewEntityObject()).getId(), newBean.getEntityOrRelationName(), apiRequest.operation, Optional.ofNullable(entityInternalEvent), workFlowTransObj.workFlowOperationInfoChain);
		if(apiRequest.convenienceOperationName != null){
			workFlowOperationInfo.setAPIConvenienceOperation(apiRequest.convenienceOperationName, apiRequest.convenienceOperationParam);
		}
		workFlowTransObj.currentWorkFlowOperationInfo = workFlowOperationInfo;
		WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(module, flowType, bindings, entityWorkFlowConfig);
		workFlowExecutionIO.setCurrentWorkFlowEvents(workflowEvents);
		workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
		workFlowExecutionIO.setWorkFlowHistory(getWorkFlowHistoryObject(workFlowType, flowType, entityWorkFlowConfig));
		//History is persisted for POST_DB flows and for move-to-trash operations
		workFlowExecutionIO.persistHistory = (flowType==WorkFlowConfig.WorkFlowInvocationType.POST_DB || PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH.toString().equalsIgnoreCase(apiRequest.convenienceOperationName));
		return workFlowExecutionIO;
	}

	/**
	 * Keeps one history object per request. It is created from the config's class on first use and
	 * reused afterwards, even if a later config names another class. Returns empty when none
	 * exists and the config has no class.
	 */
	protected Optional<WorkFlowHistory> getWorkFlowHistoryObject(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowConfig entityWorkFlowConfig) throws Exception{
		WorkFlowTransientObject workFlowTransObj = getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if(!workFlowTransObj.workFlowHistory.isPresent()){
			Class<WorkFlowHistory> workFlowHistoryClass = entityWorkFlowConfig.getWorkFlowHistoryClass();
			if(workFlowHistoryClass!=null){
				WorkFlowHistory wfHistoryObj = workFlowHistoryClass.newInstance();
				workFlowTransObj.workFlowHistory=Optional.of(wfHistoryObj);
				return Optional.of(wfHistoryObj);
			}
		}
		return workFlowTransObj.workFlowHistory;
	}

	/**
	 * Delegates to the module's event factory for the request's operation and convenience
	 * operation; returns empty when there is no factory.
	 */
	protected Optional<List<WorkFlowEvent>> getWorkFlowEvents(WorkFlowConfig.WorkFlowType workFlowType , WorkFlowConfig.WorkFlowInvocationType flowType, APIRequest apiRequest, WorkFlowConfig entityWorkFlowConfig, EntityDOHolder bindings, Optional<EntityInternalEvent> entityInternalEvent) throws  Exception{
		WorkFlowEventFactory workFlowEventFactory = getWorkFlowEventFactory();
		if(workFlowEventFactory != null){
			return workFlowEventFactory.getDefaultWorkFlowEventsForOperation(bindings, apiRequest.operation , apiRequest.convenienceOperationName, workFlowType , entityInternalEvent, Optional.empty());
		}
		return Optional.empty();
	}

	protected WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO workFlowExecutionIO) throws Exception{
		//Subclasses need to override this to customize the output
		return workFlowExecutor;
	}

	/**
	 * True for lifecycle_rule and for entities whose parent chain reaches it; null gives false.
	 */
	public static Boolean isLifeCycleRuleEntity(Entity entity) {
		if(entity != null && "lifecycle_rule".equals(entity.getName())){ // No i18n
			return true;
		}
		else if(entity != null && entity.getParentEntityName() != null){
			return isLifeCycleRuleEntity(Entity.getByName(entity.getParentEntityName()));
		}
		return false;
	}

	/**
	 * Returns the sub-rule ids linked to the action in WFActionSubRule, sorted by the linked
	 * rule's ORDERID ascending, or an empty list when there are none.
	 */
	public static ArrayList<Long> getActionSubRuleIDs(Long actionID, String subActionType) throws Exception {
		ArrayList<Long> subRuleIDs = new ArrayList<Long>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFActionSubRule"));
		selectQuery.addSelectColumn(Column.getColumn("WFActionSubRule", "*"));
		Join join = new Join("WFActionSubRule", "WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, Join.LEFT_JOIN);
		selectQuery.addJoin(join);
		Join join1 = new Join("WFActionSubRule", "WFRule", new String[]{"SUBRULEID"}, new String[]{"RULEID"}, Join.LEFT_JOIN);
		selectQuery.addJoin(join1);
		Criteria actionRuleCrit = new Criteria(Column.getColumn("WFActionSubRule", "ACTIONID"), actionID, QueryConstants.EQUAL);
		actionRuleCrit.and(new Criteria(Column.getColumn("WFAction", "subaction_type"), subActionType, QueryConstants.LIKE));
		selectQuery.setCriteria(actionRuleCrit);
		SortColumn column = new SortColumn(Column.getColumn("WFRule", "ORDERID"), true);
		selectQuery.addSortColumn(column);
		DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
		if (dob != null && dob.containsTable("WFActionSubRule")) {
			Iterator itr = dob.getRows("WFActionSubRule");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				Long ruleId = r.getLong("SUBRULEID");
				subRuleIDs.add(ruleId);
			}
		}
		return subRuleIDs;
	}

	/**
	 * Returns the RULE_TYPE of the rule with that id only when it is flagged as a sub-rule, and
	 * null otherwise.
	 */
	public static String getSubRuleType(Long subRuleID) throws Exception {
		String rule_type = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFRule"));
		selectQuery.addSelectColumn(Column.getColumn("WFRule", "*"));
		Criteria subRuleCrit = new Criteria(Column.getColumn("WFRule", "RULEID"), subRuleID, QueryConstants.EQUAL);
		subRuleCrit = subRuleCrit.and(new Criteria(Column.getColumn("WFRule", "is_subrule"), Boolean.TRUE, QueryConstants.EQUAL));
		selectQuery.setCriteria(subRuleCrit);
		DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
		if (dob != null && dob.containsTable("WFRule")) {
			rule_type = dob.getFirstRow("WFRule").getString("RULE_TYPE");
		}
		return rule_type;
	}

	/**
	 * Chooses the entity for a sub-rule type: wfactionsubrule by default, the configured rule
	 * entity when the type has a config, and lifecycle_rule for LIFE_CYCLE whatever the config
	 * says.
	 */
	public Entity getSubRuleEntity(String ruleType){
		Entity subRuleEntity = Entity.getByName("wfactionsubrule");
		Optional<WorkFlowConfig> wfconf = WorkFlowRuleUtil.getWorkFlowConfig(this.module, ruleType);
		if(wfconf.isPresent()){
			subRuleEntity = wfconf.get().getRuleEntity();
		}
		if(WorkFlowConfig.WorkFlowType.getValueForString(ruleType) == WorkFlowConfig.WorkFlowType.LIFE_CYCLE){
			subRuleEntity = Entity.getByName("lifecycle_rule");
		}
		return subRuleEntity;
	}

	/**
	 * Collects the sub-rule ids of every SUB_RULES action in the array. Entries must be
	 * WFActionBean instances, or the cast fails.
	 */
	public static ArrayList<Long> getSubRuleIDsToDelete(JSONArray actions)throws Exception{
		ArrayList<Long> subRuleIDSToDelete = new ArrayList<Long>();
		for(int i=0; i<actions.length(); i++){
			WFActionBean actionBean = (WFActionBean)actions.getJSONObject(i);
			ArrayList<Long> subRuleIds = null;
			if(WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType()) == WorkFlowConfig.ActionType.SUB_RULES)
			{
				subRuleIds = WorkFlowRuleUtil.getActionSubRuleIDs(actionBean.getId(), actionBean.getSubActionType());
				subRuleIDSToDelete.addAll(subRuleIds);
			}
		}
		return subRuleIDSToDelete;
	}

	/**
	 * Finds the sub-rules' actions through WFRule_Action_Map and lets deleteDependentActions clean
	 * up. It then deletes those actions, and deletes the rules last.
	 */
	public void deleteSubRules(ArrayList<Long> subRuleIDs) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFRule_Action_Map"));
		selectQuery.addSelectColumn(Column.getColumn("WFRule_Action_Map", "*"));

		Criteria subRuleCrit = new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), subRuleIDs.toArray(new Long[0]), QueryConstants.IN);
		selectQuery.setCriteria(subRuleCrit);

		DataObject dob = DataAccessUtil.getInstance().get(selectQuery);

		ArrayList<Long> actionIds = new ArrayList<Long>();
		if (dob != null && dob.containsTable("WFRule_Action_Map")) {
			Iterator itr = dob.getRows("WFRule_Action_Map");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				Long actionId = r.getLong("ACTIONID");
				actionIds.add(actionId);
			}
		}

		deleteDependentActions(actionIds);

		Criteria actionCrit = new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionIds.toArray(new Long[0]), QueryConstants.IN);
		DataAccessUtil.getInstance().delete(actionCrit);

		Criteria ruleCrit = new Criteria(Column.getColumn("WFRule", "RULEID"), subRuleIDs.toArray(new Long[0]), QueryConstants.IN);
		DataAccessUtil.getInstance().delete(ruleCrit);
	}

	/**
	 * Hook called with the action ids before they are deleted; the base version does nothing.
	 */
	public void deleteDependentActions(List<Long> actionIds) {
	}

	/**
	 * Loads the type, sub type and module id of each action from the action entity's identifier
	 * table, keyed by id. Null or empty ids, or no rows, give null. The bean class for the entity
	 * must be WFActionBean.
	 */
	public HashMap<Long, WFActionBean> getActionAttributes(ArrayList<Long> ids, Entity actionEntity) throws Exception {
		if (ids != null && !ids.isEmpty()) {
			String tableName = actionEntity.getIdentifierField().getTableName();
			String columnName = actionEntity.getIdentifierField().getColumnName();

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));

			Criteria actionIdsCrit = new Criteria(Column.getColumn(tableName, columnName), ids.toArray(new Long[0]), QueryConstants.IN);
			selectQuery.setCriteria(actionIdsCrit);

			DataObject dob = DataAccessUtil.getInstance().get(selectQuery);

			if (dob != null && dob.containsTable(tableName)) {
				Iterator itr = dob.getRows(tableName);
				HashMap<Long, WFActionBean> actionMap = new HashMap<Long, WFActionBean>();
				while (itr.hasNext()) {
					Row row = (Row) itr.next();

					WFActionBean actionBean = (WFActionBean) EntityBeanObject.getNewBeanObject(actionEntity);
					Long actionId = row.getLong(columnName);
					actionBean.setId(actionId);

					Field actionTypeField = EntityFields.getFieldByName(actionEntity, "type");
					String actionType = row.getString(actionTypeField.getColumnName());
					actionBean.setActionType(actionType);

					Field subActionTypeField = EntityFields.getFieldByName(actionEntity, "sub_type");
					String subActionType = row.getString(subActionTypeField.getColumnName());
					actionBean.setSubActionType(subActionType);

					Field moduleField = EntityFields.getFieldByName(actionEntity, "module");
					Long moduleId = row.getLong(moduleField.getColumnName());
					actionBean.setModuleId(moduleId);

					actionMap.put(actionId, actionBean);
				}
				return actionMap;
			}
			return null;
		}
		return null;
	}

	/**
	 * Runs each builder in order and puts its output at the builder's list index, so null builders
	 * leave gaps. The first failed call throws an SDPAPIException carrying its first message JSON
	 * under 'sub_rules'. Calls that completed before it are not reverted by this method.
	 */
	public JSONArray invokeSubRulesOperation(ArrayList<InternalAPICallDetail.CRUDAPICallBuilder> apiBuilderList) throws Exception {
		if (apiBuilderList == null || apiBuilderList.isEmpty()) {
			return null;
		}

		JSONArray subRulesProcessed = new JSONArray();
		for (int i = 0; i < apiBuilderList.size(); i++) {
			InternalAPICallDetail.CRUDAPICallBuilder builder = apiBuilderList.get(i);
			if (builder != null) {
				InternalAPICallDetail.InternalAPICallResult result = builder.buildAndInvoke();
				subRulesProcessed.put(i, result.getOutputData());
				if (!result.isAPICallSuccessfull()) {
					JSONObject errJSONObject = result.getApiRequest().er.getMessages().get(0).getMessagesJSON(result.getApiRequest().operation, false);
					throw new SDPAPIException(4001, "sub_rules", errJSONObject);
				}
			}
		}

		return subRulesProcessed;
	}

	/**
	 * True when any of the actions is mapped to a rule other than ruleId, or to any rule when
	 * ruleId is null.
	 */
	public static boolean checkIfActionsAreUsed(ArrayList<Long> actionIds, Long ruleId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFRule_Action_Map"));
		selectQuery.addSelectColumn(Column.getColumn("WFRule_Action_Map", "*"));

		Criteria actionCrit = new Criteria(Column.getColumn("WFRule_Action_Map", "ACTIONID"), actionIds.toArray(new Long[0]), QueryConstants.IN);
		if (ruleId != null) {
			actionCrit = actionCrit.and(new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleId, QueryConstants.NOT_EQUAL));
		}
		selectQuery.setCriteria(actionCrit);

		DataObject dob = DataAccessUtil.getInstance().get(selectQuery);

		if (dob != null && dob.containsTable("WFRule_Action_Map")) {
			return true;
		}

		return false;
	}

	/**
	 * For modules with timer actions, loads every timer schedule mapped to this entity id. Each
	 * schedule fires as a validate-type timer after the hook sets the IO's workflow type from its
	 * row, and accumulated history is persisted afterwards. The local module is the IO's base
	 * entity name, not this instance's field.
	 */
	public void validateAndModifyTimerAutomatically(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		String module = workFlowExecutionIO.baseEntityName;
		if(WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).isPresent()) {
			EntityDOHolder bindings = workFlowExecutionIO.bindings;
			Long entityID = ((EntityBeanObject) bindings.getNewEntityObject()).getId();

			TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).get();
			String entityTimerScheduleTable = timerConfig.getTimerScheduleMappingTable();
			SelectQuery timerScheduleSelectQuery = new SelectQueryImpl(Table.getTable("TimerSchedule"));
			String[] ruleDefRuleIdCol = new String[]{"SCHEDULE_ID"};
			Join rule_actionMapJoin = new Join("TimerSchedule", entityTimerScheduleTable, ruleDefRuleIdCol, ruleDefRuleIdCol, Join.INNER_JOIN);
			timerScheduleSelectQuery.addJoin(rule_actionMapJoin);

			timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "*"));

			Criteria scheduleCrit = new Criteria(Column.getColumn(entityTimerScheduleTable, "ENTITY_ID"), entityID, QueryConstants.EQUAL);
			timerScheduleSelectQuery.setCriteria(scheduleCrit);
			RelationalAPI.getInstance().getSelectSQL(timerScheduleSelectQuery);

			DataObject timerSchedulerDO = DataAccessUtil.getInstance().get(timerScheduleSelectQuery);

			if (timerSchedulerDO != null && timerSchedulerDO.containsTable("TimerSchedule")) {
				Iterator rowsIterator = timerSchedulerDO.getRows("TimerSchedule");
				getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
				while (rowsIterator.hasNext()) {
					Row timerScheduleRow = (Row) rowsIterator.next();
					WorkFlowConfig.WorkFlowType.getValueForId(timerScheduleRow.getInt("WORKFLOW_TYPE"));

					timerScheduleRow.getLong("TIMER_ID");

					// The hook sets workFlowType per row, so each schedule fires under its own
					// workflow type.
					modifyWorkFlowExecutionIOForTimerAction(workFlowExecutionIO, timerSchedulerDO, timerScheduleRow);
					new TimerActionDispatcher.TimerExecutionDetail(module).setScheduleDetails(timerScheduleRow).setValidateTimerAsType().fire(workFlowExecutionIO);
				}

				if (workFlowExecutionIO.getWorkFlowHistory().isPresent()) {
					workFlowExecutionIO.getWorkFlowHistory().get().persistAccumulatedHistoryEntries(workFlowExecutionIO);
				}
			}
		}
	}

	/**
	 * Subclasses may adjust more state per schedule row; the base version sets workFlowType from
	 * WORKFLOW_TYPE.
	 */
	protected WorkFlowExecutionIO modifyWorkFlowExecutionIOForTimerAction(WorkFlowExecutionIO workFlowExecutionIO, DataObject timerSchedulerDO, Row timerScheduleRow) {
		workFlowExecutionIO.workFlowType = WorkFlowConfig.WorkFlowType.getValueForId(timerScheduleRow.getInt("WORKFLOW_TYPE"));
		return workFlowExecutionIO;
	}

	/**
	 * Uses the IO's base entity name and the id of the new bean.
	 */
	public void markScheduledEntityTimersAsTrashed(WorkFlowExecutionIO workFlowExecutionIO, EntityDOHolder bindings, boolean isTrashed) {
		markScheduledEntityTimersAsTrashed(workFlowExecutionIO.baseEntityName, ((EntityBeanObject) bindings.getNewEntityObject()).getId(), isTrashed);
	}

	/**
	 * Sets IS_ENTITY_TRASHED on all TimerSchedule rows mapped to the entity. An IN subquery
	 * restricted to the current helpdesk selects them. Modules without timer config are left
	 * alone, and errors are printed instead of thrown.
	 */
	public void markScheduledEntityTimersAsTrashed(String module, Long entityID, boolean isTrashed) {
		if (WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).isPresent()) {
			try {
				TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).get();
				String entityTimerScheduleTable = timerConfig.getTimerScheduleMappingTable();
				UpdateQueryImpl timerScheduleUpdateQuery = new UpdateQueryImpl("TimerSchedule");
				timerScheduleUpdateQuery.setUpdateColumn("IS_ENTITY_TRASHED", isTrashed);

				SelectQuery subQuery = new SelectQueryImpl(Table.getTable(entityTimerScheduleTable));
				subQuery.addSelectColumn(Column.getColumn(entityTimerScheduleTable, "SCHEDULE_ID"));
				subQuery.setCriteria(new Criteria(Column.getColumn(entityTimerScheduleTable, "ENTITY_ID"), entityID, QueryConstants.EQUAL));
				MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
				Column derColumn = new DerivedColumn("SCHEDULE_ID", subQuery);
				Criteria updateCrit = new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), derColumn, QueryConstants.IN);
				timerScheduleUpdateQuery.setCriteria(updateCrit);

				DataAccessUtil.getInstance().update(timerScheduleUpdateQuery);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The base version treats no instance as trashed.
	 */
	public boolean isTrashedInstance(EntityDOHolder bindings) throws Exception {
		return false;
	}

	/**
	 * Resolves the type string first as a workflow type and then as an action type. A null
	 * argument or an unknown string gives empty.
	 */
	public static Optional<WorkFlowConfig> getWorkFlowConfig(String module, String ruleType) {
		if (ruleType != null && module != null) {
			if (WorkFlowConfig.WorkFlowType.getValueForString(ruleType) != null) {
				return WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.getValueForString(ruleType));
			} else if (WorkFlowConfig.ActionType.getValueForString(ruleType) != null) {
				Optional<WorkFlowConfig.ActionConfig> acConf = WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.getValueForString(ruleType));
				return acConf.isPresent() ? Optional.of(acConf.get()) : Optional.empty();
			}
		}
		return Optional.empty();
	}

	/**
	 * Joins TimerSchedule to the module's schedule mapping table on SCHEDULE_ID and selects the
	 * schedule, module and helpdesk columns plus all mapping columns. No criteria is set, and the
	 * module needs timer config.
	 */
	public SelectQuery getTimerScheduleBaseQuery() throws Exception {
		TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).get();
		String entityTimerScheduleTable = timerConfig.getTimerScheduleMappingTable();
		SelectQuery timerScheduleSelectQuery = new SelectQueryImpl(Table.getTable("TimerSchedule"));
		String[] ruleDefRuleIdCol = new String[]{"SCHEDULE_ID"};
		Join rule_actionMapJoin = new Join("TimerSchedule", entityTimerScheduleTable, ruleDefRuleIdCol, ruleDefRuleIdCol, Join.INNER_JOIN);
		timerScheduleSelectQuery.addJoin(rule_actionMapJoin);
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "SCHEDULE_ID"));
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "MODULE_ID"));
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "HELPDESKID"));
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn(entityTimerScheduleTable, "*"));
		return timerScheduleSelectQuery;
	}

	/**
	 * Turns one stored criteria value into display form, and the order of checks matters. Null
	 * passes through, and $(...) placeholders become {id, name}. Date objects holding a
	 * placeholder id get a name. ${...} variables and unknown fields pass through, and
	 * non-reference values go through getDisplayValueForRule. Reference ids are resolved to
	 * display data after the rule and lifecycle transient objects are flagged.
	 */
	protected Object getTransformedValueInCriteria(Field field, String inputFieldName, Object valueObj, Entity module, Entity ruleModule) throws Exception {
		if (valueObj == null || JSONObject.NULL.equals(valueObj)) {
			return valueObj;
		}


		if (String.valueOf(valueObj).startsWith("$(")) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", String.valueOf(valueObj));
			jsonObject.put("name", CustomFilterUtil.getInstance().getI18NValueForPlaceHolders(removeParenthesis(String.valueOf(valueObj))));
			return jsonObject;
		}

		if (field != null && (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) && String.valueOf(valueObj).startsWith("{") && new JSONObject(String.valueOf(valueObj)).has("id") && String.valueOf(new JSONObject(String.valueOf(valueObj)).get("id")).startsWith("$(")) {
			JSONObject jsonObject = new JSONObject(String.valueOf(valueObj));
			if (!jsonObject.has("name") ||  jsonObject.get("name") == null) {
				jsonObject.put("name", CustomFilterUtil.getInstance().getI18NValueForPlaceHolders(removeParenthesis(String.valueOf(jsonObject.get("id")))));
			}
			return jsonObject;
		}

		// Unknown fields and ${...} variables are returned as stored, and only after the
		// placeholder checks above.
		if (field == null || (String.valueOf(valueObj).startsWith("${"))) {
			return valueObj;
		}
		field.getEntity().getTransformer();
		Object newVal = null;
		Object inputObject = valueObj;
		if (field.getRefEntity() == null) {
			if (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) {
				// A date arrives as {value: ...} or as plain number text; non-numeric text throws
				// NumberFormatException.
				inputObject = String.valueOf(valueObj).startsWith("{") ? new JSONObject(String.valueOf(valueObj)).getLong("value") : Long.parseLong(String.valueOf(valueObj));
			}
			newVal = getDisplayValueForRule(field, inputFieldName, inputObject);
			return newVal;
		}

		// The reference id comes from the object's id member or from the raw value, so {id: 7} and
		// 7 both give '7'.
		String referEntityIdStr = String.valueOf(valueObj).startsWith("{") ? String.valueOf(new JSONObject(String.valueOf(valueObj)).opt("id")) : String.valueOf(valueObj);

		WFRuleTransientObject wfRuleTransientObject = getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
		LifeCycleTransientObject lifeCycleTransientObject = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());

		if (wfRuleTransientObject != null) {
			wfRuleTransientObject.setInvokedFromWorkFlowForTransformValue(true);
		}
		if (lifeCycleTransientObject != null) {
			lifeCycleTransientObject.setInvokedFromLifeCycleForTransformValue(true);
		}

		// A missing or removed reference id keeps the stored value.
		if (!"null".equals(referEntityIdStr) && !"".equals(referEntityIdStr) && !"(Removed)".equalsIgnoreCase(referEntityIdStr)) {
			Long referEntityId = Long.parseLong(referEntityIdStr);
			// A collection field gets a one-element array, and the first element of the result is
			// taken.
			inputObject = field.isCollection() ? (new JSONArray().put(referEntityId)) : referEntityId;
			newVal = getDisplayValueForRule(field, inputFieldName, inputObject);
			newVal = (newVal instanceof JSONArray) ? ((JSONArray) newVal).get(0) : newVal;
			return newVal;
		}
		else if ("(Removed)".equalsIgnoreCase(referEntityIdStr) && String.valueOf(valueObj).startsWith("{")) {
			return new JSONObject(String.valueOf(valueObj));
		}
		else {
			return valueObj;
		}
	}

	/**
	 * Strips leading path segments that point at the configured parent, moving up one module each
	 * time, then transforms with the util of the module reached. Example: in a module whose parent
	 * is 'request', the field 'request.site' is handled by the request util as 'site'.
	 */
	public void transformCriteria(JSONObject criteria, Entity module, Entity ruleModule) throws Exception {
		if (criteria == null || JSONObject.NULL.equals(criteria)) {
			return;
		}

		String fieldString = criteria.getString("field");

		// Walk up to the parent entity while the leading field of the path refers to it.
		String tempString = fieldString;
		String tempModule = this.module;
		while (true) {
			String[] fields = tempString.split("\\.", 2);
			Field tempField = APIFrameworkUtil.getFieldForXPath(Entity.getByName(tempModule), fields[0]);
			Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(tempModule);
			if (entityConfig.isPresent() && entityConfig.get().getParentEntity() != null && tempField != null && tempField.getRefEntity() != null && tempField.getRefEntity().getName().equals(entityConfig.get().getParentEntity())) {
				tempString = fields[1];
				tempModule = entityConfig.get().getParentEntity();
			} else {
				break;
			}
		}

		// Falls back to this util when the module reached has none.
		WorkFlowRuleUtil ruleUtil = tempModule.equals(this.module) ? this : getInstance(tempModule).orElse(this);

		ruleUtil.transformCriteria(criteria, tempString, Entity.getByName(tempModule), ruleModule);
	}

    /**
     * Resolves the field once, then transforms every entry of 'values', or the single 'value', in
     * place. Criteria with neither key are left alone.
     */
    protected void transformCriteria(JSONObject criteria, String fieldString, Entity module, Entity ruleModule) throws Exception {
        Field field = getField(removeParenthesis(fieldString), module, ruleModule);
        if (criteria.has("values")) {
            JSONArray values = criteria.getJSONArray("values");
            JSONArray newValues = new JSONArray();
            for (int i = 0; i < values.length(); i++) {
                Object value = values.get(i);
                Object newVal = getTransformedValueInCriteria(field, fieldString, value, module, ruleModule);
                newValues.put(newVal);
            }
            criteria.put("values", newValues);
        } else if (criteria.has("value")) {
            Object value = criteria.get("value");
            Object newVal = getTransformedValueInCriteria(field, fieldString, value, module, ruleModule);
            criteria.put("value", newVal);
        }
    }

    /**
     * Transforms a criteria node and all its nested 'children' recursively, in place.
     */
    public void transformRuleCriteria(JSONObject criteria, Entity fieldEntity, Entity ruleModuleEntity) throws Exception {
        if (criteria != null && !JSONObject.NULL.equals(criteria)) {
            transformCriteria(criteria, fieldEntity, fieldEntity);
            if (criteria.has("children")) {
                JSONArray nestedCriteria = criteria.getJSONArray("children");
                for (int j = 0; j < nestedCriteria.length(); j++) {
                    JSONObject criterion = nestedCriteria.getJSONObject(j);
                    transformRuleCriteria(criterion, fieldEntity, ruleModuleEntity);
                }
            }
        }
    }

    /**
     * Strips a $(...) or ${...} wrapper by dropping the last character as the closer, so
     * '${subject}' gives 'subject'. Other strings are returned unchanged.
     */
    public static String removeParenthesis(String vname) {
        if (vname.startsWith("$(")) {
            vname = vname.substring(vname.indexOf("$(") + 2, vname.length() - 1);
        } else if (vname.startsWith("${")) {
            vname = vname.substring(vname.indexOf("${") + 2, vname.length() - 1);
        }
        return vname;
    }

    /**
     * Hook for SLA details; the base version provides none.
     */
    public Optional<HashMap> getSLADetails(EntityBeanObject bean, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        return null;
    }

    /**
     * Walks the parent-entity chain upward from entity, comparing names with parent. It returns
     * true on a match, and false at the top of the chain or for null arguments.
     */
    public static boolean isChildEntity(Entity entity, Entity parent) {
        if (entity != null && parent != null && parent.getName().equals(entity.getName())) {
            return true;
        }
        if ((entity != null) && (entity.getParentEntityName() != null) && (parent != null)) {
            return WorkFlowRuleUtil.isChildEntity(Entity.getByName(entity.getParentEntityName()), parent);
        }
        return false;
    }

    /**
     * Meta details apply to rule and timer entities, including their child entities.
     */
    public static boolean isValidEntityForMetaDetails(Entity entity) {
        return isRuleEntity(entity) || isChildEntity(entity, Entity.getByName("timer"));
    }

    /**
     * Checks a dotted field name against nested field meta by growing a token one segment at a
     * time. A meta entry at the last segment returns the field with that meta, and nested 'fields'
     * recurse on the remaining segments. Example: 'site.id' with meta {site:{}} returns the id
     * field with site's meta, because id is an identifier. Returns null when nothing matches or
     * the field does not resolve.
     */
    public static Pair<Field, JSONObject> validateFieldBasedOnMeta(String currentName, String fieldName, Entity fieldEntity, JSONObject fieldMeta) {
        String[] tokens = currentName.split("\\.");
        StringBuilder token = new StringBuilder();

        for (int i = 0; i < tokens.length; i++) {
            token.append(tokens[i]);
            if (fieldMeta.has(token.toString())) {
                JSONObject metaObject = fieldMeta.getJSONObject(token.toString());
                if (i == tokens.length - 1) {
                    Field field = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
                    return field != null ? Pair.of(field, metaObject) : null;
                } else {
                    JSONObject subMeta = fieldMeta.getJSONObject(token.toString());
                    if (subMeta.has("fields") && subMeta.getJSONObject("fields") != null) {
                        StringBuilder newToken = new StringBuilder();
                        for (int j = i + 1; j < tokens.length; j++) {
                            // Rejoins the remaining segments with dots; tokens a.b.c at i=0 give
                            // 'b.c'.
                            newToken.append(j == tokens.length - 1 ? tokens[j] : tokens[j] + '.');
                        }

                        return validateFieldBasedOnMeta(newToken.toString(), fieldName, fieldEntity, subMeta.getJSONObject("fields"));
                    } else if (i == tokens.length - 2) {
                        // identifier fields match on their parent's meta; others go on to the next token
                        Field field = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
                        if (field != null) {
                            if (field.isIdentifier()) {
                                return Pair.of(field, metaObject);
                            }
                            token.append('.');
                            continue;
                        }
                        return null;
                    }
                }
            }
            token.append('.');
        }

        return null;
    }

    /**
     * The base version treats every instance as running.
     */
    public boolean isTicketInRunningStatus(EntityDOHolder bindings) {
        return true;
    }

    /**
     * Counts the distinct timer-stage mappings for the rule into {timer_action: n}. A query
     * failure is logged and rethrown as SDPAPIException 4004.
     */
    public JSONObject getRelatedWorkflowCountForPrePostRules(Long ruleID, String module, String type) throws Exception {
        JSONObject related_workflow_count = new JSONObject();
        Long count = 0L;
        SelectQuery query = getTimerToRuleMapQuery(ruleID, module, type);
        try {
            count = DButilities.getInstance().executeAndGetCountFromDB(query, 1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
        related_workflow_count.put("timer_action", count);
        return related_workflow_count;
    }

    protected SelectQuery getTimerToRuleMapQuery(Long ruleID, String module, String type) throws Exception {
        // 'pre_rules' reads the during-stage map; any other type reads the after-stage map.
        String ruleMapTable = type.equals("pre_rules") ? "TimerStageDuringRuleMap" : "TimerStageAfterRuleMap";
        SelectQuery query = new SelectQueryImpl(Table.getTable(ruleMapTable));
        Join actionMap = new Join(ruleMapTable, "WFRule", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.INNER_JOIN);
        query.addJoin(actionMap);

        Criteria criteria = new Criteria(Column.getColumn("WFRule", "RULE_TYPE"), type, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "IS_SUBRULE"), false, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "RULEID"), ruleID, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        // Selects COUNT(DISTINCT MAPID), which executeAndGetCountFromDB reads back.
        query.addSelectColumn(Column.getColumn(ruleMapTable, "MAPID").distinct().count());
        return query;
    }

    /**
     * Pages the timer stages that use the rule, each with its timer's id, name and description,
     * sorted by timer id and then stage number. One extra row is fetched to detect more pages: a
     * row count of 10 asks for 11, and if 11 come back the last is dropped and hasMoreRows is set.
     */
    public static ListResponse getAssociatedWorkflows(Long ruleID, String module, String ruleType, ListInfo listInfo) throws Exception {
        int listLength = 0;
        boolean hasMoreRows = false;
        Range range = new Range(listInfo.getStartIndex(), listInfo.getRowCount() + 1);
        String ruleMapTable = ruleType.equals("pre_rules") ? "TimerStageDuringRuleMap" : "TimerStageAfterRuleMap";
        SelectQuery query = new SelectQueryImpl(Table.getTable("TimerAction"));
        Join stageJoin = new Join("TimerAction", "TimerStages", new String[]{"TIMERID"}, new String[]{"TIMERID"}, Join.INNER_JOIN);
        query.addJoin(stageJoin);
        Join ruleMapTableJoin = new Join("TimerStages", ruleMapTable, new String[]{"ID"}, new String[]{"STAGEID"}, Join.INNER_JOIN);
        query.addJoin(ruleMapTableJoin);
        Join ruleTableJoin = new Join(ruleMapTable, "WFRule", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.LEFT_JOIN);
        query.addJoin(ruleTableJoin);
        Criteria criteria = new Criteria(Column.getColumn("WFRule", "RULE_TYPE"), ruleType, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "IS_SUBRULE"), false, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "RULEID"), ruleID, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("TimerAction", "*"));
        query.addSelectColumn(Column.getColumn("TimerStages", "*"));
        ArrayList sortColumnList = new ArrayList();
        SortColumn timerSortColumn = new SortColumn(Column.getColumn("TimerAction", "TIMERID"), true);
        SortColumn timerStageSortColumn = new SortColumn(Column.getColumn("TimerStages", "STAGE_NO"), true);
        sortColumnList.add(timerSortColumn);
        sortColumnList.add(timerStageSortColumn);
        query.addSortColumns(sortColumnList);
        query.setRange(range);
        RelationalAPI.getInstance().getSelectSQL(query);
        DataObject workflowDO = DataAccessUtil.getInstance().get(query);
        JSONArray workflow_array = new JSONArray();
        if (workflowDO.containsTable("TimerStages")) {
            Iterator iter = workflowDO.getRows("TimerStages");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                JSONObject stageJSON = new JSONObject();
                stageJSON.put("id", row.get("ID").toString());
                stageJSON.put("name", (String) row.get("NAME"));
                stageJSON.put("stage_number", (Long) row.get("STAGE_NO"));
                // The timer row is found in the same DataObject by the stage's TIMERID.
                Criteria timerCrit = new Criteria(Column.getColumn("TimerStages", "TIMERID"), (Long) row.get("TIMERID"), QueryConstants.EQUAL);
                Row timerRow = workflowDO.getRow("TimerAction", timerCrit);
                JSONObject timerJSON = new JSONObject();
                timerJSON.put("id", timerRow.get("TIMERID").toString());
                timerJSON.put("name", (String) timerRow.get("NAME"));
                timerJSON.put("description", (String) timerRow.get("DESCRIPTION"));
                stageJSON.put("timer", timerJSON);
                workflow_array.put(stageJSON);
            }
        }
        int limit = range.getNumberOfObjects();
        listLength = workflow_array.length();
        if (listLength == limit) {
            hasMoreRows = true;
            workflow_array.remove(listLength - 1);
            listLength--;
        }
        EntityMessages messages = new EntityMessages();
        return new ListResponse("associated_workflows", workflow_array, listInfo, messages, listLength, hasMoreRows);
    }

    /**
     * Builds a new array with each top-level criterion rewritten by modifyFieldCriteria against
     * this module's entity.
     */
    public JSONArray modifyRuleCriteria(JSONArray ruleCriteria) {
        JSONArray critToRet = new JSONArray();
        int ruleLen = ruleCriteria.length();
        for (int i = 0; i < ruleLen; i++) {
            JSONObject fieldCrit = ruleCriteria.getJSONObject(i);
            critToRet.put(modifyFieldCriteria(fieldCrit, Entity.getByName(module)));
        }
        return critToRet;
    }

    /**
     * Rewrites day-level date conditions into exact millisecond bounds in the server's default
     * time zone. 'on' and 'not on' become (not) between the day's start and end. 'after' and 'on
     * or before' compare with the day's end, 'before' and 'on or after' with its start. Between
     * conditions widen to the first day's start and the second day's end. Other criteria are
     * copied, children recurse, and any error returns the original object.
     */
    public JSONObject modifyFieldCriteria(JSONObject fieldCrit, Entity entity) {
        JSONObject toRet = null;
        try {
            String fieldname = removeParenthesis(fieldCrit.getString("field"));
            Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldname);
            String condition = fieldCrit.getString("condition");
            if (field != null && FieldType.isDate(field.getFieldType())) {
                Long startTime;
                Long dateInMillis = null, dateInMillis2 = null;
                if (fieldCrit.opt("values") != null && (fieldCrit.opt("values") instanceof JSONArray)) {
                    JSONArray values = fieldCrit.optJSONArray("values");
                    if (values.opt(0) instanceof JSONObject) {
                        JSONObject dateValueObject = values.optJSONObject(0);
                        if (!JSONObject.NULL.equals(dateValueObject) && dateValueObject.has("id") && dateValueObject.opt("id") != null &&
                                dateValueObject.optString("id").startsWith("$(") && dateValueObject.optString("id").endsWith(")")) {
                            values.put(0, dateValueObject.opt("id"));
                        }
                    }
                    // optString gives '' for a missing index, so a one-value array leaves the
                    // second bound null.
                    if (!values.optString(0).equals("")) {
                        dateInMillis = Long.valueOf(values.optString(0));
                    }
                    if (!values.optString(1).equals("")) {
                        dateInMillis2 = Long.valueOf(values.optString(1));
                    }
                } else if ((fieldCrit.opt("value") != null) && !fieldCrit.optString("value").equals("")) {
                    dateInMillis = Long.valueOf(fieldCrit.optString("value"));
                }
                // Example: 'after' at noon of some day becomes a comparison with 23:59:59.999 of
                // that day, so only later days match.
                if (dateInMillis != null && Arrays.asList("on", "not on", "after", "before", "on or after", "on or before").contains(condition)) {
                    Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
                    startTime = getDayStartTime(dateInMillis, userId);
                    Long endTime = getDayEndTime(dateInMillis, userId);
                    JSONObject modifiedCrit = new JSONObject();
                    modifiedCrit.put("field", fieldCrit.getString("field"));
                    modifiedCrit.put("logical_operator", fieldCrit.getString("logical_operator"));
                    modifiedCrit.put("condition", condition);
                    // 'on' becomes a between range so the whole day matches, not just the exact
                    // instant.
                    if (Arrays.asList("on", "not on").contains(condition)) {
                        modifiedCrit.put("condition", "on".equals(condition) ? Operation.Conditions.BETWEEN.getKey() : Operation.Conditions.NOT_BETWEEN.getKey());
                        modifiedCrit.put("values", new JSONArray().put(startTime.toString()).put(endTime.toString()));
                    } else if (Arrays.asList("after", "on or before").contains(condition)) {
                        modifiedCrit.put("value", endTime);
                    } else if (Arrays.asList("before", "on or after").contains(condition)) {
                        modifiedCrit.put("value", startTime);
                    }
                    toRet = modifiedCrit;
                } else if (dateInMillis != null && dateInMillis2 != null && Arrays.asList(Operation.Conditions.BETWEEN.getKey(), Operation.Conditions.NOT_BETWEEN.getKey()).contains(condition)) {

                    Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
                    JSONObject modifiedCrit = new JSONObject();
                    modifiedCrit.put("field", fieldCrit.getString("field"));
                    modifiedCrit.put("logical_operator", fieldCrit.getString("logical_operator"));
                    modifiedCrit.put("condition", condition);
                    startTime = getDayStartTime(dateInMillis, userId);
                    Long endTime = getDayEndTime(dateInMillis2, userId);
                    modifiedCrit.put("values", new JSONArray().put(startTime.toString()).put(endTime.toString()));

                    toRet = modifiedCrit;

                } else {
                    // Date conditions that are not rewritten are deep-copied through a string
                    // round trip.
                    toRet = new JSONObject(fieldCrit.toString());
                }
            } else {
                toRet = new JSONObject(fieldCrit.toString());
            }
            // Children are rebuilt recursively on the copy and replace any children it copied.
            if (fieldCrit.has("children") && fieldCrit.optJSONArray("children") != null) {
                JSONArray childCrit = fieldCrit.getJSONArray("children");
                JSONArray childrenToRet = new JSONArray();
                int childCritLen = childCrit.length();
                for (int i = 0; i < childCritLen; i++) {
                    childrenToRet.put(modifyFieldCriteria(childCrit.getJSONObject(i), entity));
                }
                toRet.put("children", childrenToRet);
            }
            return toRet;
        } catch (Exception e) {
            return fieldCrit;
        }
    }

    /**
     * Returns the epoch time of the start of the day holding the given time,
     * in the server's default time zone. The user id is not used.
     */
    private static Long getDayStartTime(Long dateInMillis, Long userId) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(dateInMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Returns the epoch time of the last millisecond of the day holding the given
     * time, in the server's default time zone. The user id is not used.
     */
    private static Long getDayEndTime(Long dateInMillis, Long userId) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(dateInMillis);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis();
    }

    /**
     * For rule and timer requests with an entity id, reads EXTENDED_MODULEID from the stored row
     * and returns it as {id: "..."}. Otherwise takes extended_module from the bean on ADD, or from
     * the input JSON: an object is used as is, and a string becomes {name: ...}. Returns null when
     * nothing applies or the lookup fails.
     */
    private static JSONObject getExtendedModuleFromAPIRequest(APIRequest apiRequest) {
        JSONObject extendedModule = null;
        if ((isRuleEntity(apiRequest.entity) || isChildEntity(apiRequest.entity, Entity.getByName("timer"))) && (
                (apiRequest.inputData.getCurrentEntityID() != null) || (apiRequest.entityId != null))) {
            try {
                apiRequest.entity.getHandlerInstance();
                Long entityId = apiRequest.inputData.getCurrentEntityID() != null ? apiRequest.inputData.getCurrentEntityID() : apiRequest.entityId;
                Long extModId = getExtModuleForEntityId(apiRequest.entity, entityId);
                if (extModId != null) {
                    extendedModule = new JSONObject().put("id", String.valueOf(extModId));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (apiRequest.inputData != null && (
                (EntityOperation.ADD == apiRequest.operation && apiRequest.inputData.getCurrentBeanObject() != null && apiRequest.inputData.getCurrentBeanObject().has("extended_module"))
                        || (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("extended_module")))) {
            Object extendedMod = EntityOperation.ADD == apiRequest.operation ? apiRequest.inputData.getCurrentBeanObject().get("extended_module") : apiRequest.inputData.getInputJSON().get("extended_module");
            if (extendedMod != null && !JSONObject.NULL.equals(extendedMod)) {
                if (extendedMod instanceof JSONObject) {
                    extendedModule = (JSONObject) extendedMod;
                } else if (extendedMod instanceof String) {
                    extendedModule = new JSONObject().put("name", String.valueOf(extendedMod));
                }
            }
        }
        return extendedModule;
    }

    /**
     * Reads EXTENDED_MODULEID from the first row with that id in the entity's identifier table;
     * returns null when there is no row.
     */
    private static Long getExtModuleForEntityId(Entity entity, Long entityID) throws Exception {
        String tableName = entity.getIdentifierField().getTableName();
        String identifierColumn = entity.getIdentifierField().getColumnName();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
        Criteria idCrit = new Criteria(Column.getColumn(tableName, identifierColumn), entityID, QueryConstants.EQUAL);
        selectQuery.setCriteria(idCrit);
        DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
        if (dob != null && dob.containsTable(tableName)) {
            Long extModId = dob.getFirstRow(tableName).getLong("EXTENDED_MODULEID");
            return extModId;
        }
        return null;
    }

    /**
     * The base version denies action authorization.
     */
    public Boolean checkActionAuthorization(AuthInfo authInfo, EntityBeanObject actionBean, APIRequest apiRequest) throws Exception {
        return false;
    }

    /**
     * The base version supplies no transient map.
     */
    public HashMap getTransientMapForTimerDuringRulesUpdate(WorkFlowExecutionIO workFlowExecutionIO, EntityDOHolder bindings) {
        return null;
    }

    /**
     * @param checkForHoliday - whether holidays are also considered
     * @return true if the current time falls within the configured operational hours.
     */
    public boolean checkOperationalTime(long givenTime, Long siteId, boolean checkForHoliday) throws Exception {
        // Asset builds always count as operational. Other builds ask a bridge class, loaded by
        // name, for this module.
        boolean isOperationalTime = true;
        if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            isOperationalTime = sdpBridge.checkOperationalTime(System.currentTimeMillis(), siteId, checkForHoliday, module);
        }
        return isOperationalTime;
    }

    // gets the Parent Field directly from immediate parent entity
    public static Field getParentField(String entity, String parentEntity){
        // Returns the first reference field whose referenced entity name equals parentEntity. The
        // result is cached per pair, and misses are not cached.
        Field parentField = null;
        if(PARENT_FIELD_MAP.containsKey(Pair.of(entity, parentEntity))){
            parentField = PARENT_FIELD_MAP.get(Pair.of(entity, parentEntity));
        }
        else{
            parentField = EntityFields.getRefEntityFields(Entity.getByName(entity)).stream().filter(field -> field.getRefEntityName().equals(parentEntity)).findAny().orElse(null);
            if (parentField != null) {
                PARENT_FIELD_MAP.put(Pair.of(entity,parentEntity),parentField);
            }
        }
        return parentField;
    }

    /**
     * recursively traverses the parent to get the parent bean for given destination entity / immediate parent entity

     * @param getImmediateParent - if true gets the parent bean of immediate parent
     */
    public static Optional<Pair<String, EntityBeanObject>> getParentEntityAndBean(String entity, EntityBeanObject bean, String toEntity, Boolean getImmediateParent){
        // Follows each entity's configured parent together with the bean nested under its parent
        // field. It stops when the parent equals toEntity, or on the first step when
        // getImmediateParent is set; the recursion passes false. Unless getImmediateParent is set,
        // toEntity must be in the chain for a non-empty result.
        Optional<WorkFlowConfig> workFlowConfig = WorkFlowConfig.getEntityDefaultConf(entity);
        if(workFlowConfig.isPresent() && workFlowConfig.get().getParentEntity() != null){
            String parentEntity = workFlowConfig.get().getParentEntity();
            Field parentField = getParentField(entity, parentEntity);
            EntityBeanObject parentBean = bean.getEntityBeanObject(parentField.getName());
            if(parentEntity.equals(toEntity) || getImmediateParent) {
                return Optional.of(Pair.of(parentEntity, parentBean));
            }
            return getParentEntityAndBean(parentEntity, parentBean, toEntity,false);
        }
        return Optional.empty();
    }

    /**
     * Adds the meta info of the parent entity's fields under the parent field of the given meta info, recursively up the parent chain.
     */
    public void getMetaInfoForParentEntity(APIRequest apiRequest, Entity entity, JSONObject metaInfo) {

        if (entity != null) {
            try {
                WorkFlowConfig workFlowConfig = WorkFlowConfig.getEntityDefaultConf(entity.getName()).orElse(null);
                if (workFlowConfig != null && workFlowConfig.getParentEntity() != null) {
                    Entity parentEntity = Entity.getByName(workFlowConfig.getParentEntity());
                    Field parentField = getParentField(entity.getName(), parentEntity.getName());
                    if(parentField!=null) {
                        APIHandler handler = parentEntity.getHandlerInstance();
                        String url = null;
                        NavigationInfo navigationInfo = null;
                        if (handler instanceof WorkFlowInstanceHandler) {
                            url = ((WorkFlowInstanceHandler) handler).getAPIURLPath(ENTITY_OPERATION_TYPE.METAINFO, null);
                            if (url != null) {
                                URIParseResult parseResult = EntityLocator.getURIParseResult(url);
                                navigationInfo = parseResult.navigationInfo;
                            }
                        }

                        // Parent meta comes from an internal GET that passes the current
                        // convenience operation and input, skips authorization, and uses the
                        // parent handler's METAINFO URL when there is one.
                        InternalAPICallResult result = InternalAPICallBuilder.getBuilderForGetAPI(parentEntity, null)
                                .setConvenienceOperation(apiRequest.convenienceOperationName)
                                .setAPIURL(url)
                                .setNavInfo(navigationInfo)
                                .setInputJSONObject(apiRequest.inputData.getInputJSON())
                                .setSkipAuthorization(true)
                                .setSkipBasicValidation(apiRequest.requestPolicy.skipBasicValidation)
                                .setFromClient(apiRequest.requestPolicy.fromClient)
                                .buildAndInvoke();

                        if (result.isAPICallSuccessfull()) {
                            JSONObject parent_metaObj = result.getResultJSON().optJSONObject("metainfo");
                            JSONObject parent_field_metaObject = metaInfo.optJSONObject("fields").optJSONObject(parentField.getName());
                            // The parent field's href is removed and the field is flagged
                            // parent_entity. The parent's own parent is expanded before the
                            // parent's fields are attached under it.
                            if(parent_field_metaObject.has("href")){
                                parent_field_metaObject.remove("href");
                            }
                            parent_field_metaObject.put("parent_entity", true);
                            getMetaInfoForParentEntity(apiRequest, parentEntity,  parent_metaObj);
                            parent_field_metaObject.put("fields", parent_metaObj.optJSONObject("fields"));
                        } else {
                            LOGGER.log(Level.SEVERE, "Error occurred while invoking an internal API call to get Meta Info for parent Entity.");
                        }
                    }
            }} catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param entity - Entity of workflow
     * @param newBean - bean with newly updated / added attributes of the entity
     *
     * Fills the partial parent bean by fetching the parent entity through an internal GET API call
     * as the system user, merges the result into it and repeats for the parent's own parent.
     */
    public void populateParentBean(Entity entity, EntityBeanObject newBean){
        try{
            WorkFlowConfig workFlowConfig = WorkFlowConfig.getEntityDefaultConf(entity.getName()).orElse(null);
            if(workFlowConfig != null && workFlowConfig.getParentEntity() != null){
                Entity parentEntity = Entity.getByName(workFlowConfig.getParentEntity());
                Field parentField = getParentField(entity.getName(), parentEntity.getName());
                // The parent bean nested in newBean is filled in place, so callers see the full
                // parent through newBean, and the recursion continues from that same nested
                // object.
                EntityBeanObject partialParentBean = newBean.getEntityBeanObject(parentField.getName());
                APIHandler handler = parentEntity.getHandlerInstance();
                String url = null;
                NavigationInfo navigationInfo = null;
                if (handler instanceof WorkFlowInstanceHandler) {
                    url = ((WorkFlowInstanceHandler) handler).getAPIURLPath(ENTITY_OPERATION_TYPE.GET, partialParentBean);
                    if(url != null){
                        URIParseResult parseResult = EntityLocator.getURIParseResult(url);
                        navigationInfo = parseResult.navigationInfo;
                    }
                }

                // The parent is fetched by the partial bean's id, as the system user, with
                // authorization and basic validation skipped.
                InternalAPICallResult result = InternalAPICallBuilder.getBuilderForGetAPI(parentEntity, partialParentBean.getId())
                        .setSkipAuthorization(true)
                        .setAPIURL(url)
                        .setNavInfo(navigationInfo)
                        .setSkipBasicValidation(true)
                        .setUserId(ServiceDeskUtil.getInstance().getSystemUser())
                        .buildAndInvoke();

                if(result.isAPICallSuccessfull()){
                    EntityBeanObject parentBean = (EntityBeanObject) result.getOutputData();
                    partialParentBean.merge(parentBean);
                    // Clearing these flags marks the merged bean as complete.
                    partialParentBean.setNotFilled(false);
                    partialParentBean.setPartialObject(false);
                    populateParentBean(parentEntity,  newBean.getEntityBeanObject(parentField.getName()));
                }
                else{
                    LOGGER.log(Level.SEVERE, "Error occurred while invoking an internal API call to populate the parent bean.");
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Collects the to and cc addresses of the notification from its users, placeholders and org roles
     */
    public final void getNotificationAddress(NotificationActionDetail notificationActionDetail, EntityDOHolder bindings, WorkFlowExecutionIO workFlowExecutionIO) {
        try {
            List userIds = notificationActionDetail.getToUserList();
            // if to user list is not empty process to address for users
            if (userIds != null && !userIds.isEmpty()) {
                appendUserAddress(userIds, notificationActionDetail.getNotificationMode(), notificationActionDetail, NotificationAddressType.TO);
            }
            userIds = notificationActionDetail.getCcUserList();
            // if cc user list is not empty process cc address for users
            if (userIds != null && !userIds.isEmpty()) {
                appendUserAddress(userIds, notificationActionDetail.getNotificationMode(), notificationActionDetail, NotificationAddressType.CC);
            }

            // Addresses accumulate: each step appends to the detail's current to or cc string.
            // Users, placeholders and org roles therefore add to any address that was already set.
            processNotificationPlaceHolders(notificationActionDetail,  bindings, notificationActionDetail.getToPlaceHolderList(),  NotificationAddressType.TO, workFlowExecutionIO);
            processNotificationPlaceHolders(notificationActionDetail,  bindings, notificationActionDetail.getCcPlaceHolderList(),  NotificationAddressType.CC, workFlowExecutionIO);

            processNotificationOrgRoles(notificationActionDetail,  bindings, notificationActionDetail.getToOrgRolesList(), NotificationAddressType.TO, workFlowExecutionIO);
            processNotificationOrgRoles(notificationActionDetail,  bindings, notificationActionDetail.getCcOrgRolesList(), NotificationAddressType.CC, workFlowExecutionIO);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resolves each placeholder id to user ids against the new bean and appends their addresses.
     */
    private void processNotificationPlaceHolders(NotificationActionDetail notificationActionDetail, EntityDOHolder entityDOHolder, List placeHolders, NotificationAddressType notifyAddressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        List userIDs = null;
        for(Object placeHolderID:placeHolders){
            userIDs = getPlaceHoldersAddress((Long) placeHolderID, (EntityBeanObject) entityDOHolder.getNewEntityObject(), notificationActionDetail, notifyAddressType, workFlowExecutionIO);
            if(userIDs!=null && !userIDs.isEmpty()) {
                appendUserAddress(userIDs, notificationActionDetail.getNotificationMode(), notificationActionDetail, notifyAddressType);
            }
        }
    }

    /**
     * Resolves each org role id to user ids against the bindings and appends their addresses.
     */
    private void processNotificationOrgRoles(NotificationActionDetail notificationActionDetail, EntityDOHolder entityDOHolder, List orgRoles, NotificationAddressType notifyAddressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        List userIDs = null;
        for(Object orgRole : orgRoles){
            userIDs = getAddressesForOrgRole((Long) orgRole, entityDOHolder, notificationActionDetail, notifyAddressType, workFlowExecutionIO);
            if(userIDs!=null && !userIDs.isEmpty()) {
                appendUserAddress(userIDs, notificationActionDetail.getNotificationMode(), notificationActionDetail, notifyAddressType);
            }
        }
    }

    /**
     * Appends comma-separated addresses for the users to the detail's to or cc address. E-mail
     * uses AaaContactInfo EMAILID. SMS uses SDUser SMSMAILID, or the cleaned mobile number when an
     * SMS gateway is configured, and is added only in service desk builds. Null ids and users
     * without contact info are skipped.
     */
    protected void appendUserAddress(List<Long> userIds, NotificationModeType mode, NotificationActionDetail notificationActionOutput, NotificationAddressType addressType) throws Exception {
        String address = "";
        switch (addressType){
            case TO: {address = notificationActionOutput.getToAddress();
            break;}
            case CC: {address = notificationActionOutput.getCcAddress();
            break;}
            default:break;
        }
        for(Long userId:userIds){
            if(userId == null){
                continue;
            }
            // A null starting address is treated as empty.
            address = address == null ? "" : address;
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
            if (userDO.containsTable("AaaUserContactInfo")) {
                Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");

                if (contID != null) {
                    if (mode == NotificationModeType.E_MAIL) {
                        String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                        if (temp != null && !temp.trim().equals("")) {
                            if (address.trim().equals("")) {
                                address = temp;
                            } else {
                                address = address + "," + temp;
                            }
                        }
                    } else if (mode == NotificationModeType.SMS ) {
                        String temp = (String) userDO.getFirstValue("SDUser", "SMSMAILID");
                        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                            if (sdpBridge.isSMSGatewayConfigured()) {
                                temp = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
                                if (temp != null && !temp.equals("")) {
                                    // Brackets, plus, underscore, dash and whitespace are removed,
                                    // so '(12) 34-56' becomes '123456'.
                                    temp = temp.replaceAll("[()+_-]", "");
                                    temp = temp.replaceAll("\\s", "");
                                }
                            }

                            if (temp != null && !temp.trim().equals("")) {
                                if (address.trim().equals("")) {
                                    address = temp;
                                } else {
                                    address = address + "," + temp;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only a non-empty result is written back, so a detail with no address and no matches is
        // left untouched.
        if(address != null && !"".equals(address)) {
            switch (addressType) {
                case TO: {
                    notificationActionOutput.setToAddress(address);
                    break;
                }
                case CC: {
                    notificationActionOutput.setCCAddress(address);
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * Used by utility methods
     * @return JSONArray formed from Base type array populating only value
     */
    public static JSONArray getArrayFromValue(BaseType[] arr) {
        JSONArray toRet = new JSONArray();

        for (int i = 0; i < arr.length; i++) {
            Object val = arr[i].getValue();
            if (val instanceof JSONObject) {
                JSONObject ob = ((JSONObject) val);
                toRet.put(ob);
            } else {
                toRet.put(val);
            }
        }
        return toRet;
    }

    /**
     * @return JSONArray of the given field's values taken from the JSON object values of the Base type array
     */
    public static JSONArray getFieldArrayFromValue(BaseType[] arr, String fieldName) {
        JSONArray toRet = new JSONArray();

        for (int i = 0; i < arr.length; i++) {
            Object val = arr[i].getValue();
            if (val instanceof JSONObject) {
                JSONObject ob = ((JSONObject) val);
                if (ob.has(fieldName)) {
                    toRet.put(ob.get(fieldName));
                }
            }
        }
        return toRet;
    }

    /**
     * Convinience method to get link when the xpath points into the parent entity
     */
    public String getLinkToReplace(String xpath, EntityBeanObject  entityBeanObject){
        String[] fields = xpath.split("\\.", 2);
        Field field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), fields[0]);
        WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).get();

        if(field != null && field.getRefEntity() != null
                    && (entityConfig != null && field.getRefEntity().getName().equals(entityConfig.getParentEntity()))){
            WorkFlowRuleUtil parentUtil = getInstance(entityConfig.getParentEntity()).orElse(null);
            if(parentUtil != null) {
                EntityBeanObject parentBean = entityBeanObject.getEntityBeanObject(field);
                return parentUtil.getLinkToReplace(fields[1], parentBean);
            }
        }
        return null;
    }

    /**
     * This will return the attatchment url of the given attachment field.
     * @param dollarVar - xpath of the attachment field
     */
    public String getAttachmentURLForDollarVar(String dollarVar, EntityBeanObject  newEntityObject) {
        try {
            String[] fields = dollarVar.split("\\.", 2);
            Field field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), fields[0]);
            WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).get();
            Entity referEntity = field.getRefEntity();

            if(referEntity != null && (entityConfig != null && referEntity.getName().equals(entityConfig.getParentEntity()))){
                WorkFlowRuleUtil parentUtil = getInstance(entityConfig.getParentEntity()).orElse(null);
                if(parentUtil != null) {
                    EntityBeanObject parentBean = newEntityObject.getEntityBeanObject(field);
                    return parentUtil.getAttachmentURLForDollarVar(fields[1], parentBean);
                }
            }
            EntityHandler handlerInstance = (EntityHandler) Entity.getByName(module).getHandlerInstance();
            if(handlerInstance instanceof WorkFlowInstanceHandler) {
                return ((WorkFlowInstanceHandler)handlerInstance).getAPIURLPath(ENTITY_OPERATION_TYPE.GET, newEntityObject)+"/"+dollarVar;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return Entity.getByName(module).getPath() + "/" + newEntityObject.getId() + "/" + dollarVar;
    }

    /**
     * The base version resolves placeholders through the immediate parent's util, passing the
     * parent bean. It returns null when there is no parent or no util.
     */
    protected List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean, NotificationActionDetail notificationActionDetail, NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        Optional<Pair<String, EntityBeanObject>> entityBeanObjectPair = getParentEntityAndBean(module, bean, null,true);
            if(entityBeanObjectPair.isPresent()){
                Optional<WorkFlowRuleUtil> workFlowRuleUtil = getInstance(entityBeanObjectPair.get().getLeft());
                if(workFlowRuleUtil.isPresent()){
                    return workFlowRuleUtil.get().getPlaceHoldersAddress(placeHolderID, entityBeanObjectPair.get().getRight(), notificationActionDetail, addressType, workFlowExecutionIO);
                }
            }
        return null;
    }

	/**
	 * Resolves one org role to at most one user. Role id 1 maps to the requester's department head
	 * and 2 to the person the requester reports to. Other roles use their associated organization,
	 * site, region, department or group, read from the bindings, and take the first associated
	 * user. The list is empty without a default config or a match.
	 */
	public List<Long> getAddressesForOrgRole(Long orgRoleId, EntityDOHolder entityDOHolder, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		List<Long> userIds = new ArrayList();
		Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(module);
		if (entityConfig.isPresent()) {
			// The map is keyed by role id, so it holds at most one user per call.
			HashMap roleUserMap = new HashMap();
			String requester_field = entityConfig.get().getRequester_field_name();
			String site_field = entityConfig.get().getSiteFieldName();
			String group_field = entityConfig.get().getGroupFieldName();
			String department_field = entityConfig.get().getDepartment_field_name();
			String region_field = entityConfig.get().getRegion_field_name();
			EntityBeanObject requesterBean = (EntityBeanObject) entityDOHolder.getValue(new Variable(requester_field)).getValue();
			if (orgRoleId == 1 && requesterBean != null) {
				Long roleUserID = UserAdminUtil.getInstance().getUserDepartmentHead(requesterBean.getId());
				if (roleUserID != null) {
					roleUserMap.put(orgRoleId, roleUserID);
				}

			} else if (orgRoleId == 2 && requesterBean != null) {
				Long roleUserID = UserAdminUtil.getInstance().getReportingTo(requesterBean.getId());
				if (roleUserID != null) {
					roleUserMap.put(orgRoleId, roleUserID);
				}

			} else {
				JSONObject orgRole = RoleUtils.getInstance().getOrgRoleDetails(orgRoleId);
				String entityType = orgRole.getString("associated_entity");
				JSONArray roleArray = new JSONArray();
				switch(entityType) {
				case "ORG":
					roleArray = RoleUtils.getInstance().getAssociationDetails((Long)null, orgRole.getLong("id"), (Long)null);
					break;
				case "SITE":
					EntityBeanObject siteBean = (EntityBeanObject)entityDOHolder.getValue(new Variable(site_field)).getValue();
					// A missing site is looked up with -1, while region, department and group are
					// skipped when missing.
					roleArray = RoleUtils.getInstance().getAssociationDetails(siteBean == null ? -1L : siteBean.getId(), orgRole.getLong("id"), (Long)null);
					break;
				case "REGION":
					EntityBeanObject regionBean = (EntityBeanObject)entityDOHolder.getValue(new Variable(region_field)).getValue();
					if (regionBean != null) {
						roleArray = RoleUtils.getInstance().getAssociationDetails(regionBean.getId(), orgRole.getLong("id"), (Long)null);
					}
					break;
				case "DEPARTMENT":
					EntityBeanObject departmentBean = (EntityBeanObject)entityDOHolder.getValue(new Variable(department_field)).getValue();
					if (departmentBean != null) {
						roleArray = RoleUtils.getInstance().getAssociationDetails(departmentBean.getId(), orgRole.getLong("id"), (Long)null);
					}
					break;
				case "GROUP":
					EntityBeanObject groupBean = (EntityBeanObject)entityDOHolder.getValue(new Variable(group_field)).getValue();
					if (groupBean != null) {
						roleArray = RoleUtils.getInstance().getAssociationDetails(groupBean.getId(), orgRole.getLong("id"), (Long)null);
					}
				}

				if (roleArray != null && roleArray.length() > 0) {
					JSONObject roleObj = roleArray.getJSONObject(0);
					JSONObject userJSON = roleObj.getJSONObject("user");
					roleUserMap.put(orgRole.getLong("id"), userJSON.getLong("id"));
				}

			}

			if (roleUserMap != null && roleUserMap.values().size() > 0) {
				Iterator userIdsIter = roleUserMap.values().iterator();

				while(userIdsIter.hasNext()) {
					Long userId = (Long)userIdsIter.next();
					userIds.add(userId);
				}
			}

			return userIds;
		} else {
			return userIds;
		}
	}

	/**
	 * Applies the config's literal text replacements, key to value, to both subject and content;
	 * does nothing without that config.
	 */
	public void modifyNotificationActionDetail(WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, EntityDOHolder entityDOHolder) {
		WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(this.module).orElse(null);
		if (entityConfig != null && entityConfig.getModify_dollar_variable_for_notification() != null) {
			JSONObject modifyDollarVariable = entityConfig.getModify_dollar_variable_for_notification();
			String subject = notificationActionDetail.getSubject();
			String content = notificationActionDetail.getContent();

			for (String s : modifyDollarVariable.keySet()) {
				subject = subject.replace(s, modifyDollarVariable.getString(s));
				content = content.replace(s, modifyDollarVariable.getString(s));
			}

			notificationActionDetail.setContent(content);
			notificationActionDetail.setSubject(subject);
		}

	}

	/**
	 * Matches PlaceHolders.MODULE against this module, its base entity when different, and,
	 * recursively, each workflow parent's criteria, all OR-ed together.
	 */
	public Criteria getPlaceHolderCriteria() {
		Criteria moduleCrit = new Criteria(Column.getColumn("PlaceHolders", "MODULE"), this.module, QueryConstants.EQUAL, false);
		WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(this.module).orElse(null);
		String baseEntity = getBaseWorkFlowEntityName(this.module);
		if (baseEntity != null && !baseEntity.equals(this.module)) {
			moduleCrit = moduleCrit.or(new Criteria(Column.getColumn("PlaceHolders", "MODULE"), baseEntity, QueryConstants.EQUAL, false));
		}

		if (entityConfig != null && entityConfig.getParentEntity() != null) {
			WorkFlowRuleUtil parentUtil = getInstance(entityConfig.getParentEntity()).orElse(null);
			if (parentUtil != null) {
				moduleCrit = moduleCrit.or(parentUtil.getPlaceHolderCriteria());
			}
		}

		return moduleCrit;
	}

	/**
	 * Hook with nothing to do in the base version.
	 */
	public void handleRuleAuthorizationForExtendedModule(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
	}

	/**
	 * Maps each multi-select update mode (append, remove, remove all, set) to an i18n display name
	 * built from the generic value message.
	 */
	public static JSONObject getMultiSelectUpdateConfigMeta() {
		JSONObject meta = new JSONObject();
		meta.put(WorkFlowConfig.FieldUpdateConfigType.APPEND_VALUE.getUpdateConfigValue(), (new JSONObject()).put("display_name", SDPAPIUtil.getI18NString("sdp.common.value.generic", new Object[]{SDPAPIUtil.getI18NString("sdp.common.append")})));
		meta.put(WorkFlowConfig.FieldUpdateConfigType.REMOVE_VALUE.getUpdateConfigValue(), (new JSONObject()).put("display_name", SDPAPIUtil.getI18NString("sdp.common.value.generic", new Object[]{SDPAPIUtil.getI18NString("sdp.common.remove")})));
		meta.put(WorkFlowConfig.FieldUpdateConfigType.REMOVE_ALL.getUpdateConfigValue(), (new JSONObject()).put("display_name", SDPAPIUtil.getI18NString("sdp.common.value.generic", new Object[]{SDPAPIUtil.getI18NString("common.remove.value", new Object[]{SDPAPIUtil.getI18NString("sdp.requests.common.all")})})));
		meta.put(WorkFlowConfig.FieldUpdateConfigType.SET_VALUE.getUpdateConfigValue(), (new JSONObject()).put("display_name", SDPAPIUtil.getI18NString("sdp.common.value.generic", new Object[]{SDPAPIUtil.getI18NString("admp.fsm.set")})));
		return meta;
	}

	/**
	 * Climbs configured parents until none remains and returns the last one; a module with no
	 * parent gives null. Example: a to b to c returns c.
	 */
	public static String getWorkFlowRootParentEntityName(String entityName) {
		String rootParentEntity = null;

		while (entityName != null) {
			entityName = getWorkFlowParentEntityName(entityName);
			if (entityName != null) {
				rootParentEntity = entityName;
			}
		}

		return rootParentEntity;
	}

	/**
	 * Returns the configured parent entity, or null for null, unknown or parentless entities and
	 * on errors.
	 */
	public static String getWorkFlowParentEntityName(String entityName) {
		if (entityName != null) {
			Entity entity = Entity.getByName(entityName);
			if (entity != null) {
				try {
					Optional<WorkFlowConfig> workFlowConfig = WorkFlowConfig.getEntityDefaultConf(entityName);
					if (workFlowConfig.isPresent() && workFlowConfig.get().getParentEntity() != null) {
						return workFlowConfig.get().getParentEntity();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * The base version delegates to the root parent module's util and does nothing when there is
	 * none.
	 */
	public void handleBackwardCompatibility(ExternalActionExecutorData externalActionExecutorData, WorkFlowConfig.ActionType actionType, JSONObject returnJSON, JSONObject entityJSON) throws Exception {
		Optional<WorkFlowRuleUtil> workFlowRuleUtil = getInstance(getWorkFlowRootParentEntityName(this.module));
		if (workFlowRuleUtil.isPresent()) {
			workFlowRuleUtil.get().handleBackwardCompatibility(externalActionExecutorData, actionType, returnJSON, (JSONObject)null);
		}

	}

	/**
	 * Allowed unless the SCP license applies without the AutomationBundle module. In that case
	 * custom function, script, execute-class, webhook and timer actions are barred.
	 */
	public static boolean isActionTypeApplicableForLicense(WorkFlowConfig.ActionType actionType) throws Exception {
		return !ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle") || !actionType.equals(WorkFlowConfig.ActionType.CUSTOM_FUNCTION) && !actionType.equals(WorkFlowConfig.ActionType.SCRIPT) && !actionType.equals(WorkFlowConfig.ActionType.EXECUTE_CLASS) && !actionType.equals(WorkFlowConfig.ActionType.WEBHOOK) && !actionType.equals(WorkFlowConfig.ActionType.TIMER);
	}

	/**
	 * Narrows a module lookup criteria. For an existing record it matches the stored extended
	 * module id, or moduleId when none is set. For an ADD on this entity, or the allowed_values
	 * operation, it matches the allowed extended module names, or moduleId when the list is empty.
	 * Otherwise returnCrit comes back unchanged.
	 */
	public Criteria getExtendedModulesCriteria(Criteria returnCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest, WorkFlowConfig workFlowConfig, Long moduleId, Entity entity) throws Exception {
		Field idFieldInModEntity = EntityFields.getIdentifierField(referEnt);
		Field nameFieldInModEntity = EntityFields.getFieldByName(referEnt, "name");
		Field extModFieldInCurrentEntity = EntityFields.getFieldByName(entity, "extended_module");
		if (id != null) {
			SelectQuery extendedModQuery = new SelectQueryImpl(Table.getTable(extModFieldInCurrentEntity.getTableName()));
			extendedModQuery.addSelectColumn(Column.getColumn(extModFieldInCurrentEntity.getTableName(), "*"));
			// When extended_module lives in a secondary table, that table is joined to the
			// identifier table through a suitable foreign key.
			if (!extModFieldInCurrentEntity.getTableName().equals(entity.getIdentifierField().getTableName())) {
				ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(extModFieldInCurrentEntity.getTableName(), entity.getIdentifierField().getTableName());
				QueryConstructor.addJoin(extendedModQuery, extModFieldInCurrentEntity.getTableName(), fkDefn, true);
			}

			extendedModQuery.setCriteria(new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), id, QueryConstants.EQUAL));
			// This lookup goes through the v3 utilities' DataAccessUtil, not the one imported at
			// the top.
			DataObject extModuleDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(extendedModQuery);
			if (extModuleDO != null && extModuleDO.containsTable(extModFieldInCurrentEntity.getTableName())) {
				Object val = extModuleDO.getFirstValue(extModFieldInCurrentEntity.getTableName(), extModFieldInCurrentEntity.getColumnName());
				if (val != null) {
					Criteria extendedModCriteria = new Criteria(Column.getColumn(idFieldInModEntity.getTableName(), idFieldInModEntity.getColumnName()), Long.valueOf(val.toString()), QueryConstants.EQUAL);
					returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, extendedModCriteria);
				} else {
					Criteria moduleCrit = new Criteria(Column.getColumn(idFieldInModEntity.getTableName(), idFieldInModEntity.getColumnName()), moduleId, QueryConstants.EQUAL);
					returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, moduleCrit);
				}
			}
		} else if (apiRequest.operation == EntityOperation.ADD && apiRequest.entity.equals(entity) || "allowed_values".equals(apiRequest.convenienceOperationName)) {
			List<String> extModulesList = this.getAllowedExtendedModulesList(workFlowConfig, apiRequest, moduleId);
			if (extModulesList != null && !extModulesList.isEmpty()) {
				Criteria extModuleCriteria = new Criteria(Column.getColumn(nameFieldInModEntity.getTableName(), nameFieldInModEntity.getColumnName()), extModulesList.toArray(new String[0]), QueryConstants.IN);
				returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, extModuleCriteria);
			} else {
				Criteria moduleCrit = new Criteria(Column.getColumn(idFieldInModEntity.getTableName(), idFieldInModEntity.getColumnName()), moduleId, QueryConstants.EQUAL);
				returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, moduleCrit);
			}
		}

		return returnCrit;
	}

	/**
	 * Uses the handler's list for the module when its handler is a WorkFlowInstanceHandler;
	 * otherwise, or on a handler error, uses the config's apply-for list.
	 */
	protected List<String> getAllowedExtendedModulesList(WorkFlowConfig workFlowConfig, APIRequest apiRequest, Long moduleId) throws Exception {
		String entityName = getModuleName(moduleId);
		if (entityName != null) {
			Entity entity = Entity.getByName(entityName);
			if (entity != null) {
				try {
					APIHandler entityHandler = entity.getHandlerInstance();
					if (entityHandler instanceof WorkFlowInstanceHandler) {
						return ((WorkFlowInstanceHandler)entityHandler).getAllowedExtendedModulesList(workFlowConfig);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return workFlowConfig.getApplyForExtendedEntities();
	}

	/**
	 * Counts TimerAction rows for the bean's module, and for its extended module when set. The
	 * count is aliased as TIMERID so it reads back from that column, and the result is 0 when no
	 * row comes back.
	 */
	public int getTimerActionCount(TimerBean timerBean, APIRequest apiRequest) throws Exception {
		int timerCount = 0;
		SelectQuery query = new SelectQueryImpl(Table.getTable("TimerAction"));
		Column col = Column.getColumn("TimerAction", "TIMERID").count();
		col.setColumnName("TIMERID");
		col.setTableAlias("TimerAction");
		query.addSelectColumn(col);
		Criteria criteria = new Criteria(Column.getColumn("TimerAction", "MODULEID"), timerBean.getModule().getLong("id"), QueryConstants.EQUAL);
		if (timerBean.getExtendedModule() != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("TimerAction", "EXTENDED_MODULEID"), timerBean.getExtendedModule().getLong("id"), QueryConstants.EQUAL));
		}

		query.setCriteria(criteria);
		DataObject obj = DataAccessUtil.getInstance().get(query);
		if (obj.containsTable("TimerAction")) {
			timerCount = obj.getRow("TimerAction").getInt("TIMERID");
		}

		return timerCount;
	}
 }
