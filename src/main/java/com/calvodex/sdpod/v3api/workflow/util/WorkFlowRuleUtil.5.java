package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolder;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil implements WorkFlowConstants {

	protected String module = "";

	protected static ServiceDeskUtil serviceDeskUtil = null;

	/**
	 * A configured list for xPath wins, even if empty. Without one, only "name" is allowed.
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
	 * Adds ${RuleName} and ${ProductName}. Each goes through transformDollarVariableJSON, and a
	 * null result leaves that variable out.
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
	 * Hook for subclasses. Returning null drops the variable from the response.
	 */
	protected JSONObject transformDollarVariableJSON(JSONObject dollarVariable, Field field, Field holder,
			APIRequest apiRequest, String xPath) {
		return dollarVariable;
	}

	protected boolean includeFieldAsDollarVariable(Field field, Field holder, APIRequest apiRequest, String xPath)
			throws Exception {
		return true;
	}

	protected void setDollarVarJSONForField(Field field, Field holder, APIRequest apiRequest, String path,
												  String displayName, EntityOrRelationshipResponse response)
			throws Exception {
		if (field.isGroupHolder() || field.isInternal() || field.isEncrypted() || field.isStandaloneCRUD()) {
			return;
		}

		// The holder name goes between the parent path and the field, e.g. "requester" +
		// "udf_fields" + "udf_sline_1" gives "requester.udf_fields.udf_sline_1".
		if((holder != null && holder.isUDFFieldHolder()) || field.getGroup() != null) {
			path = "".equals(path) ? holder.getName() : path + "." + holder.getName();
		}

		path = "".equals(path) ? field.getName() : path + "." + field.getName();
		// Dynamic selectable reference fields resolve to their name, so the variable ends in
		// ".name".
		if (field.isDynamicField() && field.isSelectable() && field.getRefEntity() != null) {
			path = path + "." + "name";
		}

		// A "name" sub-field keeps its parent's label, e.g. "Requester" rather than "Requester
		// Name". Every other field appends its own label to the parent's.
		if (!displayName.isEmpty() && "name".equals(field.getName())) {
			// If current field is name then merge name field display value with its parent refField
		}
		else {
			// Prepend new field display value with parent
			displayName = "".equals(displayName) ? field.getDisplayValue() : displayName + " " + field.getDisplayValue();
		}

		JSONObject module = new JSONObject().put("name", this.module).put("display_name",
				Entity.getByName(this.module).getDisplayValue());
		// A label that is the literal text "null" produces no variable.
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
	 * Denies by default, so a module must override this to grant access.
	 */
	public boolean isNotificationTemplateAuthorized(AuthInfo info, JSONArray definedRoles,
			NotificationTemplateBean eob, APIRequest apiRequest) throws Exception {
		return false;
	}

	public boolean isNotificationDollarVariableOperationAuthorized() throws Exception{
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
	}
	
	public boolean isNotificationForParamIsAllowedForModule(String forParam) {
		return true;
	}

	/**
	 * When the resolved field belongs to another entity, the path is walked one segment at a time
	 * so the result is the field itself, or the nearest reference field before a trailing
	 * identifier; a path that does not resolve is retried through the configured parent entity.
	 */
	public Field getField(String fieldName, Entity fieldEntity, Entity ruleModuleEntity) {
		Field field = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
		if (field != null && !field.getEntity().equals(fieldEntity)) {
			String[] tokens = fieldName.split("\\.");
			StringBuilder token = new StringBuilder();
			Field tempField = null;
			// A leading "old" or "new" segment is skipped. A UDF holder segment is kept and joined
			// with the next segment. For "requester.id" the identifier is dropped and the
			// requester reference field is returned.
			for (int i = 0; i < tokens.length; i++) {
				if (i == 0 && ("old".equals(tokens[i]) || "new".equals(tokens[i]))) {
					continue;
				}
				token.append(tokens[i]);
				field = APIFrameworkUtil.getFieldForXPath(fieldEntity, token.toString());
				if (field.isUDFFieldHolder()) {
					token.append(".");
				} else if (i == tokens.length - 1) {
					return field.isIdentifier() ? tempField : field;
				} else {
					tempField = field.getRefEntity() != null && !field.isStandaloneCRUD() ? field : tempField;
					token.append(".");
				}
			}
		} else if (field == null) {
			// Only the first segment is checked against the rule module. If it references the
			// parent entity, the rest of the path is resolved by the parent's util, e.g.
			// "request.subject" becomes "subject" on the parent.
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
				// Fallback when the first segment is not a parent reference: the whole path is
				// resolved against the rule module.
				return APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), fieldName);
			}
		}
		return field;
	}
	
	protected Class getDefaultNotificationActionDispatcherClass() {
		return WorkFlowNotificationActionDispatcher.class;
	}

	public WorkFlowNotificationActionDispatcher.NotificationActionDetail replaceDollarVariablesInNotificationString(String subject, String content,
			EntityBeanObject entityBean, String mode) {
		return replaceDollarVariablesInNotificationString(subject, content, entityBean,
				getDefaultNotificationActionDispatcherClass(), mode);
	}
	
	/**
	 * Returns null when the module has no workflow config or when any step throws. Callers must
	 * handle null.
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
			// Only "SMS" (any case) selects SMS. Any other non-null mode selects e-mail, and null
			// keeps the detail's default.
			if (mode != null) {
				actionDetail.setNotificationMode(
						"SMS".equalsIgnoreCase(mode) ? WorkFlowConfig.NotificationModeType.SMS : WorkFlowConfig.NotificationModeType.E_MAIL);
			}
			WorkFlowConfig wfConfig = WorkFlowConfig.getEntityDefaultConf(module).get();
			// The entity holder class must declare an (Entity, JSONObject, JSONObject)
			// constructor. The bean goes in as the third argument.
			EntityDOHolder bindings = wfConfig.getEntityHolderClass()
					.getConstructor(Entity.class, JSONObject.class, JSONObject.class)
					.newInstance(Entity.getByName(module), null, entityBean);
			WorkFlowExecutionIO wfExecutionIO = new WorkFlowExecutionIO(module,
					WorkFlowConfig.WorkFlowInvocationType.POST_DB, bindings, wfConfig);
			wfExecutionIO.entityOperation = EntityOperation.GET;
			// The dispatcher class must declare a (WorkFlowExecutionIO, ActionDetail) constructor
			// and extend WorkFlowNotificationActionDispatcher, or the cast fails.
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

			// Expected format is "ActionType##argument". With any other number of parts a warning
			// is logged, but the detail is still built with a null command or id.
			String[] values = value.split("##");
			WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(values[0]);
			String command = null;
			Long dreID = null;
			if(actionType == null) {
				logWarningMessage(this, "ActionType not provided for external action pre hook for notification template : " + notificationTemplateID);
				return null;
			}
			if(values.length == 2) {
				switch(actionType) {
					// SCRIPT falls through to EXECUTE_CLASS because both take the second part as
					// the command.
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
			// The pre hook is returned read-only.
			return externalActionPreHook.markAsReadOnly(true);
		}
		catch(Exception e) {
			logSevereMessage(this, "Exception while constructing external action pre hook for notification template : " + notificationTemplateID);
			e.printStackTrace();
		}
		return null;
	}

	public Object getDisplayValueForRule(Field field, String inputFieldName, Object fieldValue) throws Exception {
		return getDisplayValue(field, fieldValue);
	}


	/**
	 * Null or JSONObject.NULL yields JSONObject.NULL, never Java null.
	 */
	public static Object getDisplayValue(Field field, Object fieldValue) throws Exception {
		Object displayValue = null;
		EntityTransformer transformer = field.getEntity().getTransformer();
		if (fieldValue != null && !JSONObject.NULL.equals(fieldValue)) {
			// A "$(x)" value is a placeholder. The text between the brackets, e.g. "x" from
			// "$(x)", is looked up as an i18n value instead of being transformed.
			if (fieldValue.toString().startsWith("$(") && fieldValue.toString().endsWith(")")) {
				String placeHolder = fieldValue.toString()
						.substring(fieldValue.toString().indexOf("$(") + 2, fieldValue.toString().length() - 1);
				displayValue = CustomFilterUtil.getInstance().getI18NValueForPlaceHolders(placeHolder);
			} else if (field.getRefEntity() != null) {
				if (field.isCollection()) {
					// Reference collections arrive as a JSON array string and are transformed
					// element by element in place.
					displayValue = new JSONArray(fieldValue.toString());
					for (int i = 0; i < ((JSONArray) displayValue).length(); i++) {
						((JSONArray) displayValue).put(i, getTransformedDisplayValue(((JSONArray) displayValue).get(i), field, transformer));
					}
				} else {
					displayValue = getTransformedDisplayValue(fieldValue, field, transformer);
				}
			} else {
				// Date and datetime values are returned as their string form without
				// transformation.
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
	 * The value may be a JSON object carrying "alias_entity" and "id", or a plain value. A parse
	 * failure is ignored, so plain values fall through to the transformer unchanged.
	 */
	public static Object getTransformedDisplayValue(Object value, Field field, EntityTransformer transformer) throws Exception{
		String alias_entity = null;
		Object aliasEntityValue = null;
		JSONObject val = null;
		try {
			val = new JSONObject(value.toString());
			alias_entity = val.optString("alias_entity");
			aliasEntityValue = val.opt("id");
		} catch (Exception e) {
		}
		if (alias_entity != null && !"".equals(alias_entity)) {
			try {
				// The record is fetched from the aliased entity by id. A missing record becomes a
				// "(removed)" name object that still carries alias_entity.
				if(Entity.getByName(alias_entity) != null && aliasEntityValue != null){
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
				// Only error 4001 maps to the removed placeholder. Any other SDPAPIException
				// leaves value as passed in.
				if (e.getErrorCode() == 4001) {
					value = new JSONObject().put("name",
					"(" + SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField") + ")");
					((JSONObject) value).putOpt("alias_entity", alias_entity);
				}
			}
		} else {
			try {
				// For reference fields given as a JSON object, only its id is passed to the
				// transformer.
				value = transformer.getTransformedValue(field, field.getRefEntity() != null && val != null && val.has("id") ? val.opt("id") : value,
				null);
				// An empty object from the transformer is treated the same as null: the record is
				// gone.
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
	 * Values compare by String.valueOf, so 5 matches "5". With a key, every element must be an
	 * object holding that key or a JSONException is thrown. A null array gives false.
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
	 * True only for the module's technician field and a CURRENT_USER placeholder. Any exception
	 * gives false.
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
	
	public Object replaceDollarVarForFieldUpdate(WorkFlowExecutionIO workFlowExecutionIO, Field field, String dollarVariable) throws Exception{
		if(isValidDollarVarForFieldUpdate(field, dollarVariable) && 
				field.getName().equals(WorkFlowConfig.getEntityDefaultConf(module).get().getTechnician_field().getName()) && 
				PlaceHolder.CURRENT_USER == PlaceHolderUtil.getHolder(dollarVariable)) {
				
			// A requester login gets null instead of itself. Every other variable is returned
			// unchanged.
			if(("Requester").equalsIgnoreCase(serviceDeskUtil.getUserType(workFlowExecutionIO.loginUserID))){				
				return null;				
			}
			return PlaceHolderUtil.autoFill(dollarVariable, field, workFlowExecutionIO.entityOperation);				
		}
		return dollarVariable;				
	}
	
	public static boolean isRuleEntity(Entity entity){
		return isChildEntity(entity, Entity.getByName("wfrule"));
	}
	
	public static boolean isActionEntity(Entity entity){
		return isChildEntity(entity, Entity.getByName("wfaction"));
	}

	/**
	 * Returns null for a null id, a missing event or a null name. The handler must be a
	 * PreDefaultEntityHandler.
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
}
