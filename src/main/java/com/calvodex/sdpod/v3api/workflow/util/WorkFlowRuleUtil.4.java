package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.TimerHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WFRuleHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil implements WorkFlowConstants {
	
	private static final Logger LOGGER = Logger.getLogger(WorkFlowRuleUtil.class.getName());

	protected String module = "";
	/**
	 * Shared by every instance and never set in this class. When a log call carries no request
	 * user id, logMessage calls it without a null check; if it is null, the catch there still lets
	 * the message be logged, just without a user id.
	 */
	protected static ServiceDeskUtil serviceDeskUtil;
	
	
	/**
	 * Returns workflow event factory instance for the module.
	 * @return WorkFlowEventFactory instance
	 * @throws Exception if instance creation fails
	 */
	public WorkFlowEventFactory getWorkFlowEventFactory() throws Exception {
		// Returns null when the module has no default config or no factory class. The factory
		// needs a public constructor taking the module name.
		if (WorkFlowConfig.getEntityDefaultConf(module).isPresent() ) {
			Class<WorkFlowEventFactory> factoryClass = ((WorkFlowConfig) WorkFlowConfig.getEntityDefaultConf(module).get()).getWorkFlowEventFactoryClass();
			if (factoryClass != null) {
				return (WorkFlowEventFactory) factoryClass.getConstructor(String.class).newInstance(module);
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
				JSONObject entityInternalEventAsJSON = new JSONObject(entityInternalEventStr);
					// A class_name marks a custom event. That class needs a public constructor
					// taking a JSONObject. Any failure here, including unparseable input, is
					// printed and falls through to the default lookup.
					if (!entityInternalEventAsJSON.isNull("class_name")) {
						String className = entityInternalEventAsJSON.getString("class_name");
						//For custom event
						return (EntityInternalEvent) Class.forName(className).getConstructor(JSONObject.class).newInstance(entityInternalEventAsJSON);
					}
			}catch(Exception e) {
				e.printStackTrace();
			}
		// Reached when there is no class_name or reflection failed. The raw string is passed as
		// both arguments.
		return EntityInternalEvent.getEntityInternalEventObject(entityInternalEventStr,entityInternalEventStr,null);
	}
	
	/**
	 * Returns {@code true} if html notifications are enabled.
	 * @return If it is enabled, true, else false.
	 */
	public boolean isHtmlEnabledForNotification() {
		try {
			// False when the util is unset or throws.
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
		// A null message logs nothing. A null caller or a class without a canonical name, such as
		// an anonymous class, just drops the "Invocation Class" suffix.
		if(logMessage != null) {
			StringBuilder messageBuilder = new StringBuilder();
			loggerLevel = loggerLevel == null ? Level.FINE : loggerLevel;
			// A failure while gathering context still logs the message with whatever context was
			// appended so far.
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
				// The user id is taken from the request first, then the current user, then the
				// system user.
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
			// The result reads like "Module : m. Operation : o. Entity Id : 5. User Id : 7.
			// Message : text | Invocation Class : a.B".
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
		// Returns null, not an empty list, when the module, config or group field is missing, or
		// when the result holds no rule table.
		if (module != null) {
				Optional<WorkFlowConfig> wfConf = WorkFlowRuleUtil.getWorkFlowConfig(module, wfype.name());
				if (wfConf.isPresent()) {
					Entity ruleEntity = wfConf.get().getRuleEntity();
					String ruleTable = ruleEntity.getIdentifierField().getTableName();
					String ruleColumn = ruleEntity.getIdentifierField().getColumnName();
					Field groupField = EntityFields.getFieldByName(ruleEntity, "group");
					// The group field must live in the rule table itself, since the query selects
					// from that table alone with no joins.
					if (groupField != null && groupField.getTableName().equals(ruleTable)) {
						SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable(ruleTable));
						ruleQuery.addSelectColumn(Column.getColumn(ruleTable, ruleColumn));
						// The group and IS_SUBRULE conditions are combined with and. The rule
						// table must have an IS_SUBRULE column.
						Criteria grpCrit = new Criteria(Column.getColumn(groupField.getTableName(), groupField.getColumnName()), groupId, 0);
						Criteria ruleCrit = new Criteria(Column.getColumn(ruleTable, "IS_SUBRULE"), false, 0);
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
		// A copy is passed on, so the entity's own table list is not handed to the query builder.
		List<String> allTables1 = new ArrayList<>();
		allTables1.addAll(allTables);
		boolean[] isLeftJoins = new boolean[allTables1.size()];
		// Every table is marked for a left join.
		Arrays.fill(isLeftJoins, true);
		// Null ids add no criteria, so the query covers all records.
		if(ids != null) {
			Field field = EntityFields.getIdentifierField(entity);
			String tableName = field.getTableName();
			String colName = field.getColumnName();
			crit = new Criteria(Column.getColumn(tableName, colName), ids, 8);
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
		HashMap<Long, Long> idOrderMap = new HashMap<>();
		if (arrObj != null) {
			for (int i = 0; i < arrObj.length(); i++) {
				JSONObject obj = arrObj.getJSONObject(i);
				// A missing id is reported before a missing order.
				if (obj != null && (obj.isNull("id") || obj.isNull("order"))) {
					throw new SDPAPIException(4012, obj.isNull("id") ? "id" : "order");
				}
				Long grpId = obj.getLong("id");
				Long orderID = obj.getLong("order");
				// Ids and orders must both be unique. For example, [{id:1,order:1},{id:2,order:1}]
				// fails on "order".
				if (idOrderMap.containsKey(grpId)) {
					throw new SDPAPIException("sdp.admin.api.duplicate.input", 4001, "id");
				}
				if (idOrderMap.containsValue(orderID)) {
					throw new SDPAPIException("sdp.admin.api.duplicate.input", 4001, "order");
				}
				idOrderMap.put(grpId, orderID);
			}
		}
		// A null array gives an empty map, not null.
		return idOrderMap;
	}

	/**
	 * Builds workflow related meta details based on the request entity and operation.
	 * @param apiRequest api request.
	 * @throws Exception if any error occurs while building meta details.
	 */
	public void buildWorkFlowMeta(APIRequest apiRequest) throws Exception {
		// The handler is cast to WFRuleHandler for rule entities and to TimerHandler for timer
		// children. A handler of another type throws ClassCastException.
		APIHandler handler = apiRequest.entity.getHandlerInstance();
		WorkFlowMetaDetails metaDetails = getWorkFlowMetaDetailsObject(apiRequest);
		List<Field> criteriafields = EntityFields.getFieldsByType(apiRequest.entity,FieldType.CRITERIA);
		if(criteriafields != null){
			for (Field field:criteriafields) {
				// The rule entity check wins over the timer child check. Other entities add no
				// criteria meta.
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
			// Only the first reference field whose entity is an action entity is used.
			Stream<Field> actionFields = EntityFields.getRefEntityFields(apiRequest.entity).stream().filter(field -> isActionEntity(field.getRefEntity()));
			Optional<Field> actField = actionFields != null ? actionFields.findFirst() : Optional.empty();
			if(actField.isPresent()){
				Field actionField = actField.get() ;
				for (WorkFlowConfig.ActionType type: types) {
					// Only rule entities add action meta; timer children get criteria meta only.
					if(isRuleEntity(apiRequest.entity)) {
						JSONObject inputData = ((WFRuleHandler) handler).getInputDataForEntityMeta(apiRequest, actionField, type.getActionAPIName(), type);
						if (inputData != null) {
							if (type == WorkFlowConfig.ActionType.CUSTOM_FUNCTION) {
								Entity custom_func_entity = actionField.getRefEntity().getFieldByName("custom_function").getRefEntity();
								//Custom function meta is keyed by the custom function entity's path.
								metaDetails.addActionMetaDetails(type, custom_func_entity.getPath(), inputData);
								// Skips the module keyed entry below, so a custom function gets
								// only the path keyed entry.
								continue;
							}
							// The extended module is used only when its name resolves to an
							// entity; otherwise the base module is used.
							Entity metaEntity = metaDetails.getExtendedModule() != null && Entity.getByName(metaDetails.getExtendedModuleName()) != null  ? Entity.getByName(metaDetails.getExtendedModuleName()) : Entity.getByName(metaDetails.getModuleName());
							metaDetails.addActionMetaDetails(type, metaEntity, inputData);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds the dollar variable list in this order: field based variables, then additional
	 * notification variables, then attachment variables, then rule specific ones. Any exception is
	 * recorded as a failure message instead of being thrown, and the messages are attached in the
	 * finally block, so a result is always returned.
	 */
	public  APIResult populateDollarVariable(APIRequest apiRequest) throws Exception {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
		Entity entity =  Entity.getByName(this.module);
		try {
			if(WorkFlowConfig.getEntityDefaultConf(this.module).isPresent()) {

				WorkFlowConfig entityConfig =  (WorkFlowConfig) WorkFlowConfig.getEntityDefaultConf(this.module).get();
				WorkFlowTransientObject workFlowTransientObject = getWorkFlowTransientObjFromAPIRequest(apiRequest);
				workFlowTransientObject.entityConfig = Optional.ofNullable(entityConfig);
				// An empty xpath marks the module root, so paths start without a leading dot.
				handleDollarVariableOperation(apiRequest, "",response);		
				JSONArray additionalNotificationDollarVarArr = entityConfig.getAdditionalNotificationDollarVariables();
				if (additionalNotificationDollarVarArr != null) {
					for (int i = 0; i < additionalNotificationDollarVarArr.length(); i++) {
						JSONObject json = additionalNotificationDollarVarArr.getJSONObject(i);
						String name = json.getString("name");
						// An entry flagged false for the current operation name is skipped.
						// Entries without that key are kept.
						if(json.has(apiRequest.convenienceOperationName) && !json.getBoolean(apiRequest.convenienceOperationName)) {
							continue;
						}
						JSONObject inputJson = apiRequest.inputData.getInputJSON();
						// The allowed_for filter applies only when the input carries "for". The
						// value must be allowed for this module and also appear in the entry's
						// list. Entries without allowed_for are never filtered.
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
						if(json.has("plain_text_name") && !isHtmlEnabledForNotification()) {
							name = json.getString("plain_text_name");
						}
						JSONObject dollarVarJSON = new JSONObject();
						dollarVarJSON.put("name", name);
						dollarVarJSON.put("display_name",SDPAPIUtil.getI18NString(json.getString("display_name")));
						// A module name that does not resolve to an entity throws here. The outer
						// catch then records a failure, and later variables are not added.
						JSONObject module = new JSONObject().put("name", json.has("module") ? json.getString("module") : entity.getName())
								.put("display_name", json.has("module") ? Entity.getByName(json.getString("module")).getDisplayValue() : entity.getDisplayValue());
						dollarVarJSON.put("module", module);
						response.setData(dollarVarJSON);
					}
				}
				JSONArray attachmentDollarVarArr = entityConfig.getAttachmentDollarVariables();
				// Attachment variables are added only for the content_dollar_variables operation.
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
			// Runs even when the module has no default config.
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
		// Nothing is added when the module has no default config.
		if (WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
			WorkFlowConfig entityConfig = (WorkFlowConfig) WorkFlowConfig.getEntityDefaultConf(module).get();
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
			// With no allowedSubField list, includeFieldAsDollarVariable decides for each field.
			// With a list, only the listed names are taken and that check is bypassed for the
			// field itself, though UDF sub fields are still checked one by one.
			if ((allowedSubField == null && includeFieldAsDollarVariable(f, null, apiRequest, xPath)) || (allowedSubField != null && allowedSubField.contains(f.getName()))) {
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
						// Grouped fields get their holder's name in the path. With xPath "" and
						// holder "grp", field "site" becomes "grp.site"; with xPath "req" it
						// becomes "req.grp.site".
						entityPath = "".equals(entityPath) ? holder.getName() : entityPath + "." + holder.getName();
					}
					Entity referEntity = f.getRefEntity();
					entityPath = "".equals(entityPath) ? f.getName() : entityPath + "." + f.getName();
					//Field referring to the parent entity: delegate to the parent module's rule util.
					if (parentEntity != null && referEntity.getName().equals(parentEntity.getName())) {
						WorkFlowRuleUtil parentRuleUtil = getInstance(parentEntity.getName()).orElse(null);
						if (parentRuleUtil != null) {
							parentRuleUtil.handleDollarVariableOperation(apiRequest, entityPath,response);
						}
						continue;						
					}
					// Reference fields without a display value are not expanded. The nested call
					// passes a null parent, so delegation to a parent only happens at the top
					// level of a module. Display names build up with a space, so "" and "Site"
					// give " Site".
					if (f.getDisplayValue() != null) {
						handleDollarVariableForEntity(referEntity, null, apiRequest, entityPath, 
									fieldDisplayName + " " + f.getDisplayValue(), response, 
									getAllowedSubFieldNames(f, entity, apiRequest, entityPath)
						);
					}
				} else {
					Field holder = f.getGroup() != null ? EntityFields.getFieldByName(entity, f.getGroup()) : null;
					// A non-reference field is emitted with its group holder, if any, as its
					// holder.
					setDollarVarJSONForField(f, holder, apiRequest, xPath, fieldDisplayName, response);
				}
			}
		}
	}

}
