package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil implements WorkFlowConstants {

	/**
	 * An existing transient object is reused so its other fields survive. A null event is stored
	 * as an empty Optional, and a null map is replaced by a new one.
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

	public static ArrayList<String> getEventNamesAsList(JSONArray events) throws Exception{
		ArrayList<String> eventNames = new ArrayList<String>();
		if(events!=null) {
			for (int i = 0; i < events.length(); i++) {
				if (events.getJSONObject(i) != null) {
					JSONObject eventObj = events.getJSONObject(i);
					// A non-null name wins. Otherwise the name is looked up by id, and getLong
					// throws if "id" is absent.
					String eventName = (eventObj.has("name") && !eventObj.isNull("name")) ? eventObj.getString("name") : getEventName(eventObj.getLong("id"));
					eventNames.add(eventName);
				}
			}
		}
		return eventNames;
	}

	protected String module="";

	/**
	 * Falls back to 50 when the global parameter is unset. A non-numeric value throws
	 * NumberFormatException.
	 */
	public Long getCriteriaLimit() throws  Exception{
		Object val = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rules", "RulesCriteriaLimit");
		if(val != null){
			return Long.valueOf(val.toString());
		}
		return 50L;
	}

	public void invokeWorkFlow(WorkFlowConfig.WorkFlowType workFlowType , WorkFlowConfig.WorkFlowInvocationType flowType, EntityBeanObject newBean, EntityBeanObject oldBean, EntityOperation entityOperation, EntityInternalEvent entityInternalEvent) throws Exception{
		invokeWorkFlow(workFlowType, flowType, newBean, oldBean, entityOperation, entityInternalEvent, null,null,null);
	}
	public void invokeWorkFlow(WorkFlowConfig.WorkFlowType workFlowType , WorkFlowConfig.WorkFlowInvocationType flowType, EntityBeanObject newBean, EntityBeanObject oldBean, EntityOperation entityOperation, EntityInternalEvent entityInternalEvent,  String convenienceOperationName, String convenienceOperationParams, HashMap transientObjectMap) throws Exception{
		boolean isAPIRequestSetToContext = false;
		try {
			// Nothing runs unless the module has a default config and a config for this workflow
			// type.
			Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(module);
			if (entityConfig.isPresent()) {
				Optional<WorkFlowConfig> entityWorkFlowConfigOpt = WorkFlowConfig.getWorkflowConf(module, workFlowType);
				if(entityWorkFlowConfigOpt.isPresent()) {
					WorkFlowConfig entityWorkFlowConfig = entityWorkFlowConfigOpt.get();
					APIRequest apiRequest = APIContext.getAPIRequest();
					if (apiRequest == null) {
						// The returned flag records that this call owns the pushed request, and
						// the finally block uses it to decide whether to remove it.
						isAPIRequestSetToContext = createAndPushNewAPIRequestToAPIContext(Entity.getByName(newBean.getEntityOrRelationName()), newBean);
						apiRequest = APIContext.getAPIRequest();
						apiRequest.operation = entityOperation;
						if (convenienceOperationName != null) {
							apiRequest.convenienceOperationName = convenienceOperationName;
							if (convenienceOperationParams != null) {
								apiRequest.convenienceOperationParam = convenienceOperationParams;
							}
						}
					}
					// Keys are stored by their string form, so two keys with the same toString
					// overwrite each other.
					if (transientObjectMap != null && !transientObjectMap.isEmpty()) {
						for (Object mapKey : transientObjectMap.keySet()) {
							apiRequest.setTransientValue((String) mapKey.toString(), transientObjectMap.get(mapKey));
						}
					}
					getWorkFlowTransientObjFromAPIRequest(apiRequest).fetchValueForWorkFlow = Optional.of(Boolean.TRUE); // Set this to fetch any dynamic value
					WorkFlowExecutionIO workFlowExecutionIO = getWorkFlowExecutionIO(workFlowType, flowType, apiRequest, entityWorkFlowConfig, entityInternalEvent, newBean, oldBean);
					if (workFlowExecutionIO != null) {
						// The snapshot is taken before the executor runs, so the PRE_DB diff below
						// compares the bean before and after the workflows changed it.
						EntityBeanObject clonedBean = (EntityBeanObject) ((EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject()).clone();
						Class workFlowExecutorClass = entityWorkFlowConfig.getWorkFlowExecutorClass();
						WorkFlowExecutor workFlowExecutor = (WorkFlowExecutor) workFlowExecutorClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
						//hook for subclasses to adjust the executor
						workFlowExecutor = modifyWorkFlowExecutor(workFlowExecutor, workFlowExecutionIO);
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
						// This is reassigned after execution so the transient object again points
						// at this invocation's operation info, even if execution replaced it.
						workFlowTransObj.currentWorkFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo().get();
						if (flowType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB && clonedBean != null) {
							EntityBeanObject modifiedBean = (EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject();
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
			// An API request pushed by this call is removed again. A request owned by the caller
			// stays in place, but the fetch flag set before execution is cleared so it does not
			// outlive this invocation.
			if(isAPIRequestSetToContext) {
				APIContext.removeAPIRequest();
			}else {
				getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).fetchValueForWorkFlow = Optional.empty();
			}
		}
	}

	public WorkFlowExecutionIO getWorkFlowExecutionIO(WorkFlowConfig.WorkFlowType workFlowType , WorkFlowConfig.WorkFlowInvocationType flowType, APIRequest apiRequest, WorkFlowConfig entityWorkFlowConfig, EntityInternalEvent entityInternalEvent, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {
		WorkFlowTransientObject workFlowTransObj = getWorkFlowTransientObjFromAPIRequest(apiRequest);
		// At least one of newBean and oldBean must be non-null. A delete-style call passes only
		// oldBean and works on a copy of it.
		if(newBean==null){
			newBean = (EntityBeanObject)oldBean.clone();
		}
		// POST_DB flows work on a copy, so changes made after persistence never reach the caller's
		// bean. AUTHORIZATION and PRE_DB flows edit the caller's bean directly, so their changes
		// are part of what gets saved.
		EntityBeanObject newEntityBeanObject = ((flowType==WorkFlowConfig.WorkFlowInvocationType.POST_DB) ? (EntityBeanObject) newBean.clone() : newBean);
		// With no oldBean, old and new start out equal, so any diff is empty.
		EntityBeanObject oldEntityBeanObject = oldBean!=null? oldBean:(EntityBeanObject) newBean.clone();
		EntityDOHolder bindings = (EntityDOHolder) entityWorkFlowConfig.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(Entity.getByName(newBean.getEntityOrRelationName()), oldEntityBeanObject, newEntityBeanObject);
		Optional<List<WorkFlowEvent>> workflowEvents = getWorkFlowEvents(workFlowType, flowType, apiRequest, entityWorkFlowConfig, bindings, Optional.ofNullable(entityInternalEvent));
		// Null tells invokeWorkFlow to skip execution entirely. The transient object is left
		// unchanged in that case.
		if(!workflowEvents.isPresent()){//No Events to be Executed
			return null;
		}
		workFlowTransObj.entityDOHolder=bindings;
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

	protected Optional<WorkFlowHistory> getWorkFlowHistoryObject(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowConfig entityWorkFlowConfig) throws Exception{
		// One history object is cached per API request and reused by every invocation in it. It is
		// created only when the config names a history class; otherwise the result stays empty.
		WorkFlowTransientObject workFlowTransObj = getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if(!workFlowTransObj.workFlowHistory.isPresent()){
			Class<WorkFlowHistory> workFlowHistoryClass = entityWorkFlowConfig.getWorkFlowHistoryClass();
			if(workFlowHistoryClass!=null){
				WorkFlowHistory wfHistoryObj = (WorkFlowHistory)workFlowHistoryClass.newInstance();
				workFlowTransObj.workFlowHistory=Optional.of(wfHistoryObj);
				return Optional.of(wfHistoryObj);
			}
		}
		return workFlowTransObj.workFlowHistory;
	}

	protected Optional<List<WorkFlowEvent>> getWorkFlowEvents(WorkFlowConfig.WorkFlowType workFlowType , WorkFlowConfig.WorkFlowInvocationType flowType, APIRequest apiRequest, WorkFlowConfig entityWorkFlowConfig, EntityDOHolder bindings, Optional<EntityInternalEvent> entityInternalEvent) throws  Exception{
		WorkFlowEventFactory workFlowEventFactory = getWorkFlowEventFactory();
		if(workFlowEventFactory != null){
			// The last argument is always empty here, so the factory gets no extra filter from
			// this path.
			return workFlowEventFactory.getDefaultWorkFlowEventsForOperation(bindings, apiRequest.operation , apiRequest.convenienceOperationName, workFlowType , entityInternalEvent, Optional.empty());
		}
		return Optional.empty();
	}

	protected WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO workFlowExecutionIO) throws Exception{
		//Subclasses need to override this to customize the output
		return workFlowExecutor;
	}

	/**
	 * Walks up the parent chain, so any entity descending from lifecycle_rule counts. A null
	 * entity, or reaching the top of the chain, gives false.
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
	 * Returns the sub-rule ids of one action with the given sub-action type, ordered by the
	 * sub-rule's ORDERID. An empty list means no match.
	 */
	public static ArrayList<Long> getActionSubRuleIDs(Long actionID, String subActionType) throws Exception {
		ArrayList<Long> subRuleIDs = new ArrayList<Long>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFActionSubRule"));
		selectQuery.addSelectColumn(Column.getColumn("WFActionSubRule", "*"));
		Join join = new Join("WFActionSubRule", "WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
		selectQuery.addJoin(join);
		Join join1 = new Join("WFActionSubRule", "WFRule", new String[]{"SUBRULEID"}, new String[]{"RULEID"}, 1);
		selectQuery.addJoin(join1);
		Criteria actionRuleCrit = new Criteria(Column.getColumn("WFActionSubRule", "ACTIONID"), actionID, 0);
		actionRuleCrit.and(new Criteria(Column.getColumn("WFAction", "subaction_type"), subActionType, 2));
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
	 * Only rows flagged as sub-rules match. Returns null when the id is not a sub-rule or does not
	 * exist.
	 */
	public static String getSubRuleType(Long subRuleID) throws Exception {
		String rule_type = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFRule"));
		selectQuery.addSelectColumn(Column.getColumn("WFRule", "*"));
		Criteria subRuleCrit = new Criteria(Column.getColumn("WFRule", "RULEID"), subRuleID, 0);
		subRuleCrit.and(new Criteria(Column.getColumn("WFRule", "is_subrule"), Boolean.TRUE, 0));
		selectQuery.setCriteria(subRuleCrit);
		DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
		if (dob != null && dob.containsTable("WFRule")) {
			rule_type = (String)dob.getFirstRow("WFRule").getString("RULE_TYPE");
		}
		return rule_type;
	}

	/**
	 * Precedence, lowest first: the generic wfactionsubrule entity, then the rule entity from the
	 * config, then lifecycle_rule for the LIFE_CYCLE type, which overrides both.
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
	 * Every element must be a WFActionBean. Only SUB_RULES actions contribute ids, and ids are not
	 * de-duplicated across actions.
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

}
