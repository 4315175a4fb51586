package com.calvodex.sdpod.v3api.workflow.util;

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

public class WorkFlowRuleUtil implements WorkFlowConstants {

    private static final Logger LOGGER = Logger.getLogger(WorkFlowRuleUtil.class.getName());

    /**
     * Empty until getInstance assigns the module this instance was created for.
     */
    protected String module = "";

    protected static final ConcurrentHashMap<String, WorkFlowRuleUtil> WORKFLOW_UTIL_OBJECTS = new ConcurrentHashMap<>();

    protected static final ConcurrentHashMap<Pair<String, String>, Field> PARENT_FIELD_MAP = new ConcurrentHashMap<>();
    protected static ServiceDeskUtil serviceDeskUtil = null;

    // Asset builds use ServiceDeskUtil directly; other builds load HdServiceDeskUtil reflectively
    static {
        // If either lookup throws, serviceDeskUtil stays null and the error is only logged.
        try {
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                serviceDeskUtil = ServiceDeskUtil.getInstance();
            } else {
                serviceDeskUtil = (ServiceDeskUtil) Class.forName("com.adventnet.servicedesk.utils.HdServiceDeskUtil").getMethod("getInstance").invoke(null);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while initializing serviceDeskUtil instnace: {0}", new Object[]{e});
            e.printStackTrace();
        }
    }

    /**
     * Looks up the module's own util class first, then the class of its base workflow entity.
     * Returns empty for a null module, when neither has a class, or when instantiation fails.
     */
    public static Optional<WorkFlowRuleUtil> getInstance(String module) {
        try {
            if (module != null) {
                // Instances are cached under the requested module name, not the base name. A
                // module that falls back to its base entity's class gets its own instance with
                // module set to its own name.
                if (WORKFLOW_UTIL_OBJECTS.containsKey(module)) {
                    return Optional.of(WORKFLOW_UTIL_OBJECTS.get(module));
                } else {
                    Class utilClass = WorkFlowConfig.getWorkFlowRuleUtilClass(module) != null ? WorkFlowConfig.getWorkFlowRuleUtilClass(module) : WorkFlowConfig.getWorkFlowRuleUtilClass(getBaseWorkFlowEntityName(module));
                    if (utilClass != null) {
                        WorkFlowRuleUtil util = (WorkFlowRuleUtil) utilClass.newInstance();
                        // Set only after construction, so a subclass constructor still sees the
                        // empty default.
                        util.module = module;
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

    protected WorkFlowRuleUtil() {
    }


    /**
     * Returns the input unchanged unless the entity's handler is a WorkFlowInstanceHandler with a
     * non-null base name. A null name gives null, and handler errors fall back to the input.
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
     * Returns the handler's workflow module name if set, else the entity name. Returns null for a
     * null entity or when getting the handler throws.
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
     * A non-null path from a WorkFlowInstanceHandler wins. Otherwise the entity path is joined to
     * the bean ID with exactly one slash, e.g. "requests" or "requests/" with ID 5 both give
     * "requests/5". Without a bean ID the bare entity path is returned.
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

    public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest apiRequest) {
        WorkFlowTransientObject workFlowTransientObj = null;
        if (apiRequest != null) {
            // Bulk operations other than ADD keep one object per current entity ID in a holder
            // map. Single requests and bulk ADD share one object for the whole request.
            if (apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD) {
                HashMap<Long, WorkFlowTransientObject> holder = (HashMap<Long, WorkFlowTransientObject>) apiRequest.getTransientValue("WORKFLOW_TRANSIENT_OBJECT_HOLDER");
                if (holder == null) {
                    holder = new HashMap();
                    apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT_HOLDER", holder);
                }
                if (!holder.containsKey(apiRequest.inputData.getCurrentEntityID())) {
                    workFlowTransientObj = new WorkFlowTransientObject();
                    holder.put(apiRequest.inputData.getCurrentEntityID(), workFlowTransientObj);
                }
                // Read back from the holder so repeated calls for the same entity ID return the
                // same object.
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

    public static WorkFlowMetaDetails getWorkFlowMetaDetailsObject(APIRequest apiRequest) {
        WorkFlowMetaDetails workFlowMetaDetails = null;
        if (apiRequest != null && isValidEntityForMetaDetails(apiRequest.entity)) {
            Boolean forSubRule = false;
            // forSubRule stays false unless a rule transient object was stored on the request
            // first.
            if (apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT") != null && isRuleEntity(apiRequest.entity)) {
                WFRuleTransientObject ruleTransObj = (WFRuleTransientObject) apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT");
                forSubRule = ruleTransObj.getIsSubRule();
            }
            Field moduleFieldInCurrentEntity = EntityFields.getFieldByName(apiRequest.entity, "module");
            // Rule entities carry their workflow type in rule_type, other entities in type.
            Field workflow_type = isRuleEntity(apiRequest.entity) ? EntityFields.getFieldByName(apiRequest.entity, "rule_type") : EntityFields.getFieldByName(apiRequest.entity, "type");
            if (apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD) {
                HashMap<Long, WorkFlowMetaDetails> holder = (HashMap<Long, WorkFlowMetaDetails>) apiRequest.getTransientValue("WORKFLOW_META_DETAILS_HOLDER");
                if (holder == null) {
                    holder = new HashMap();
                    apiRequest.setTransientValue("WORKFLOW_META_DETAILS_HOLDER", holder);
                }
                // In bulk mode a null result from getMetaDetailsInstance is still stored for this
                // ID, so containsKey stays true and later calls for the same ID return null
                // without retrying.
                if (!holder.containsKey(apiRequest.inputData.getCurrentEntityID()) && moduleFieldInCurrentEntity != null && moduleFieldInCurrentEntity.getDefaultValue() != null && workflow_type.getDefaultValue() != null) {
                    JSONObject extendedModule = getExtendedModuleFromAPIRequest(apiRequest);
                    WorkFlowMetaDetails metaDetails = getMetaDetailsInstance(moduleFieldInCurrentEntity.getDefaultValue(), workflow_type.getDefaultValue(), forSubRule, extendedModule);
                    holder.put(apiRequest.inputData.getCurrentEntityID(), metaDetails);
                }
                workFlowMetaDetails = holder.get(apiRequest.inputData.getCurrentEntityID());
            } else {
                workFlowMetaDetails = (WorkFlowMetaDetails) apiRequest.getTransientValue("WORKFLOW_META_DETAILS");
                // Outside bulk mode a null result is never stored, so each call retries creation
                // until one succeeds.
                if (workFlowMetaDetails == null && moduleFieldInCurrentEntity != null && moduleFieldInCurrentEntity.getDefaultValue() != null && workflow_type.getDefaultValue() != null) {
                    JSONObject extendedModule = getExtendedModuleFromAPIRequest(apiRequest);
                    workFlowMetaDetails = getMetaDetailsInstance(moduleFieldInCurrentEntity.getDefaultValue(), workflow_type.getDefaultValue(), forSubRule, extendedModule);
                    apiRequest.setTransientValue("WORKFLOW_META_DETAILS", workFlowMetaDetails);
                }
            }
        } else if (apiRequest != null && apiRequest.getTransientValue("WORKFLOW_META_DETAILS") != null) {
            workFlowMetaDetails = (WorkFlowMetaDetails) apiRequest.getTransientValue("WORKFLOW_META_DETAILS");
        }
        return workFlowMetaDetails;
    }

    /**
     * Returns the NAME of each event mapped to the rule, one entry per matching row.
     */
    public ArrayList<String> getRuleEvents(Long ruleId) throws Exception {
        ArrayList<String> events = new ArrayList<String>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WFRule_Event_Map"));
        Join j1 = new Join("WFRule_Event_Map", "WFEvent", new String[]{"EVENTID"}, new String[]{"ID"}, 1);
        sql.addJoin(j1);
        sql.addSelectColumn(Column.getColumn("WFEvent", "*"));
        sql.addSelectColumn(Column.getColumn("WFRule_Event_Map", "*"));
        Criteria ruleCrit = new Criteria(Column.getColumn("WFRule_Event_Map", "RULEID"), ruleId, 0);
        sql.setCriteria(ruleCrit);
        DataObject eventsDO = DataAccessUtil.getInstance().get(sql);
        // The table is absent when no rows matched, so an unknown rule gives an empty list.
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
     * Returns null when module or type is null, no config exists, the config is not a RuleConfig,
     * or the meta details class lacks a (String, String) constructor.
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
            RuleConfig ruleConf = (RuleConfig) ruleConfigObj.get();
            WorkFlowMetaDetails workFlowMetaDetails = (WorkFlowMetaDetails) ruleConf.getWorkFlowMetaDetailsClass().getConstructor(String.class, String.class).newInstance(module, workFlowTypeStr);
            // Stores the Optional itself, not the unwrapped config.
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
     * Same per-ID holder scheme as the rule transient object, but only for action entities.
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
	 * Replaces the request in APIContext rather than stacking on it. Navigation info and the
	 * import flag carry over from the current request when there is one. The new request always
	 * runs as the system user with an UPDATE operation, and the method always returns true.
	 */
	public boolean createAndPushNewAPIRequestToAPIContext(Entity entity, EntityBeanObject bean) throws Exception {
        APIRequest currentAPIRequest = APIContext.getAPIRequest();
        JSONObject listInfo = new JSONObject();
        // Built with an empty list info, so the new request carries no listing parameters.
        InputData ip = new InputData(entity, listInfo);
        NavigationInfo navInfo = currentAPIRequest != null ? currentAPIRequest.navigationInfo : null;
        boolean isImport = currentAPIRequest != null ? currentAPIRequest.requestPolicy.isImport : false;
        APIRequest newAPIRequest = APIRequest.getInstance(ip, navInfo, false, EntityOperation.UPDATE, isImport ,ServiceDeskUtil.getInstance().getSystemUser());
        // The workflow request skips authorization checks
        newAPIRequest.requestPolicy.skipAuthorization = true; 
        newAPIRequest.inputData.setCurrentBeanObject(bean);
        // bean must be non-null; its ID becomes the entity ID of the new request.
        newAPIRequest.entityId = bean.getId();
        APIContext.setAPIrequest(newAPIRequest);
        return true;
    }
 }
