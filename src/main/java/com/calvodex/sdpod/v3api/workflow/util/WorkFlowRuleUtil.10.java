package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil implements WorkFlowConstants {

	protected String module = "";

	/**
	 * Resolves the user who holds the given org role for the current entity. Returns an empty list
	 * when this module has no default workflow config or no holder is found.
	 */
	public List<Long> getAddressesForOrgRole(Long orgRoleId, EntityDOHolder entityDOHolder, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		List<Long> userIds = new ArrayList();
		Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(module);
		if (entityConfig.isPresent()) {
			HashMap roleUserMap = new HashMap();
			String requester_field = (String) entityConfig.get().getRequester_field_name();
			String site_field = ((WorkFlowConfig) entityConfig.get()).getSiteFieldName();
			String group_field = ((WorkFlowConfig) entityConfig.get()).getGroupFieldName();
			String department_field = ((WorkFlowConfig) entityConfig.get()).getDepartment_field_name();
			String region_field = ((WorkFlowConfig) entityConfig.get()).getRegion_field_name();
			EntityBeanObject requesterBean = (EntityBeanObject) entityDOHolder.getValue(new Variable(requester_field)).getValue();
			// orgRoleId is unboxed here, so a null id throws NullPointerException. Role 1 resolves
			// to the requester's department head and role 2 to the requester's reporting-to user;
			// both are skipped when the head is null.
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
					EntityBeanObject siteBean = (EntityBeanObject)entityDOHolder.getValue(new Variable(((String) site_field))).getValue();
					// Unlike region, department and group, a missing site still queries the
					// associations, passing -1 as the site id.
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

				// Only the first association is used, so the map holds at most one entry and the
				// returned list has zero or one user id.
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

	public void modifyNotificationActionDetail(WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, EntityDOHolder entityDOHolder) {
		WorkFlowConfig entityConfig = (WorkFlowConfig)WorkFlowConfig.getEntityDefaultConf(this.module).orElse(null);
		if (entityConfig != null && entityConfig.getModify_dollar_variable_for_notification() != null) {
			JSONObject modifyDollarVariable = entityConfig.getModify_dollar_variable_for_notification();
			String subject = notificationActionDetail.getSubject();
			String content = notificationActionDetail.getContent();

			// Replacements run in key order, and each one sees the output of the earlier ones. A
			// null subject or content throws here.
			for (String s : modifyDollarVariable.keySet()) {
				subject = subject.replace(s, modifyDollarVariable.getString(s));
				content = content.replace(s, modifyDollarVariable.getString(s));
			}

			notificationActionDetail.setContent(content);
			notificationActionDetail.setSubject(subject);
		}

	}

	/**
	 * Matches placeholders of this module, its base entity and, recursively, every parent entity.
	 * The recursion ends at the first entity whose config has no parent.
	 */
	public Criteria getPlaceHolderCriteria() {
		Criteria moduleCrit = new Criteria(Column.getColumn("PlaceHolders", "MODULE"), this.module, 0, false);
		WorkFlowConfig entityConfig = (WorkFlowConfig)WorkFlowConfig.getEntityDefaultConf(this.module).orElse(null);
		String baseEntity = getBaseWorkFlowEntityName(this.module);
		if (baseEntity != null && !baseEntity.equals(this.module)) {
			moduleCrit = moduleCrit.or(new Criteria(Column.getColumn("PlaceHolders", "MODULE"), baseEntity, 0, false));
		}

		if (entityConfig != null && ((WorkFlowConfig)entityConfig).getParentEntity() != null) {
			WorkFlowRuleUtil parentUtil = (WorkFlowRuleUtil)getInstance(((WorkFlowConfig)entityConfig).getParentEntity()).orElse(null);
			if (parentUtil != null) {
				moduleCrit = moduleCrit.or(parentUtil.getPlaceHolderCriteria());
			}
		}

		return moduleCrit;
	}

	public void handleRuleAuthorizationForExtendedModule(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
	}

	public static JSONObject getMultiSelectUpdateConfigMeta() {
		JSONObject meta = new JSONObject();
		meta.put(WorkFlowConfig.FieldUpdateConfigType.APPEND_VALUE.getUpdateConfigValue(), (new JSONObject()).put("display_name", SDPAPIUtil.getI18NString("sdp.common.value.generic", new Object[]{SDPAPIUtil.getI18NString("sdp.common.append")})));
		meta.put(WorkFlowConfig.FieldUpdateConfigType.REMOVE_VALUE.getUpdateConfigValue(), (new JSONObject()).put("display_name", SDPAPIUtil.getI18NString("sdp.common.value.generic", new Object[]{SDPAPIUtil.getI18NString("sdp.common.remove")})));
		meta.put(WorkFlowConfig.FieldUpdateConfigType.REMOVE_ALL.getUpdateConfigValue(), (new JSONObject()).put("display_name", SDPAPIUtil.getI18NString("sdp.common.value.generic", new Object[]{SDPAPIUtil.getI18NString("common.remove.value", new Object[]{SDPAPIUtil.getI18NString("sdp.requests.common.all")})})));
		meta.put(WorkFlowConfig.FieldUpdateConfigType.SET_VALUE.getUpdateConfigValue(), (new JSONObject()).put("display_name", SDPAPIUtil.getI18NString("sdp.common.value.generic", new Object[]{SDPAPIUtil.getI18NString("admp.fsm.set")})));
		return meta;
	}

	/**
	 * Walks parent links to the topmost ancestor. For a chain A to B to C, A and B give C, while C
	 * gives null rather than itself.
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
	 * Returns null for a null or unknown entity, or when there is no config or parent. Config
	 * lookup failures are printed and also yield null.
	 */
	public static String getWorkFlowParentEntityName(String entityName) {
		if (entityName != null) {
			Entity entity = Entity.getByName(entityName);
			if (entity != null) {
				try {
					Optional<WorkFlowConfig> workFlowConfig = WorkFlowConfig.getEntityDefaultConf(entityName);
					if (workFlowConfig.isPresent() && ((WorkFlowConfig)workFlowConfig.get()).getParentEntity() != null) {
						return ((WorkFlowConfig)workFlowConfig.get()).getParentEntity();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	public void handleBackwardCompatibility(ExternalActionExecutorData externalActionExecutorData, WorkFlowConfig.ActionType actionType, JSONObject returnJSON, JSONObject entityJSON) throws Exception {
		// Delegates to the root parent's util and passes no entity JSON.
		Optional<WorkFlowRuleUtil> workFlowRuleUtil = getInstance(getWorkFlowRootParentEntityName(this.module));
		if (workFlowRuleUtil.isPresent()) {
			((WorkFlowRuleUtil)workFlowRuleUtil.get()).handleBackwardCompatibility(externalActionExecutorData, actionType, returnJSON, (JSONObject)null);
		}

	}

	/**
	 * Without an SCP license, or with AutomationBundle enabled, every action type is allowed.
	 * Otherwise custom function, script, execute class, webhook and timer are rejected.
	 */
	public static boolean isActionTypeApplicableForLicense(WorkFlowConfig.ActionType actionType) throws Exception {
		return !ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle") || !actionType.equals(WorkFlowConfig.ActionType.CUSTOM_FUNCTION) && !actionType.equals(WorkFlowConfig.ActionType.SCRIPT) && !actionType.equals(WorkFlowConfig.ActionType.EXECUTE_CLASS) && !actionType.equals(WorkFlowConfig.ActionType.WEBHOOK) && !actionType.equals(WorkFlowConfig.ActionType.TIMER);
	}

	/**
	 * Narrows returnCrit on the module entity. With an id, it uses the record's stored
	 * extended_module, falling back to moduleId when that value is null. Without an id, it
	 * restricts to the allowed extended module names, but only for an ADD on this entity or an
	 * allowed_values call. Otherwise returnCrit comes back unchanged.
	 */
	public Criteria getExtendedModulesCriteria(Criteria returnCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest, WorkFlowConfig workFlowConfig, Long moduleId, Entity entity) throws Exception {
		Field idFieldInModEntity = EntityFields.getIdentifierField(referEnt);
		Field nameFieldInModEntity = EntityFields.getFieldByName(referEnt, "name");
		Field extModFieldInCurrentEntity = EntityFields.getFieldByName(entity, "extended_module");
		if (id != null) {
			SelectQuery extendedModQuery = new SelectQueryImpl(Table.getTable(extModFieldInCurrentEntity.getTableName()));
			extendedModQuery.addSelectColumn(Column.getColumn(extModFieldInCurrentEntity.getTableName(), "*"));
			// The id criteria below is on the identifier table, so a join is needed whenever
			// extended_module is stored in another table.
			if (!extModFieldInCurrentEntity.getTableName().equals(entity.getIdentifierField().getTableName())) {
				ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(extModFieldInCurrentEntity.getTableName(), entity.getIdentifierField().getTableName());
				QueryConstructor.addJoin(extendedModQuery, extModFieldInCurrentEntity.getTableName(), fkDefn, true);
			}

			extendedModQuery.setCriteria(new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), id, 0));
			DataObject extModuleDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(extendedModQuery);
			// If the record has no row, the table is absent and returnCrit is returned unchanged.
			if (extModuleDO != null && extModuleDO.containsTable(extModFieldInCurrentEntity.getTableName())) {
				Object val = extModuleDO.getFirstValue(extModFieldInCurrentEntity.getTableName(), extModFieldInCurrentEntity.getColumnName());
				if (val != null) {
					Criteria extendedModCriteria = new Criteria(Column.getColumn(idFieldInModEntity.getTableName(), idFieldInModEntity.getColumnName()), Long.valueOf(val.toString()), 0);
					returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, extendedModCriteria);
				} else {
					Criteria moduleCrit = new Criteria(Column.getColumn(idFieldInModEntity.getTableName(), idFieldInModEntity.getColumnName()), moduleId, 0);
					returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, moduleCrit);
				}
			}
		} else if (apiRequest.operation == EntityOperation.ADD && apiRequest.entity.equals(entity) || "allowed_values".equals(apiRequest.convenienceOperationName)) {
			List<String> extModulesList = this.getAllowedExtendedModulesList(workFlowConfig, apiRequest, moduleId);
			if (extModulesList != null && !extModulesList.isEmpty()) {
				// An empty or null allowed list would match nothing, so that case restricts to
				// moduleId instead.
				Criteria extModuleCriteria = new Criteria(Column.getColumn(nameFieldInModEntity.getTableName(), nameFieldInModEntity.getColumnName()), (String[])extModulesList.toArray(new String[0]), 8);
				returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, extModuleCriteria);
			} else {
				Criteria moduleCrit = new Criteria(Column.getColumn(idFieldInModEntity.getTableName(), idFieldInModEntity.getColumnName()), moduleId, 0);
				returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, moduleCrit);
			}
		}

		return returnCrit;
	}

	/**
	 * The handler's list takes precedence. If the handler is not a WorkFlowInstanceHandler or
	 * throws, the config's apply-for-extended list is used. A null from the handler is returned as
	 * is, and the caller then falls back to moduleId.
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

	public int getTimerActionCount(TimerBean timerBean, APIRequest apiRequest) throws Exception {
		int timerCount = 0;
		SelectQuery query = new SelectQueryImpl(Table.getTable("TimerAction"));
		// The count column is renamed and aliased to TIMERID so the result can be read back under
		// that name below.
		Column col = Column.getColumn("TimerAction", "TIMERID").count();
		col.setColumnName("TIMERID");
		col.setTableAlias("TimerAction");
		query.addSelectColumn(col);
		// Counts timer actions for the module, and for the extended module too when one is set.
		Criteria criteria = new Criteria(Column.getColumn("TimerAction", "MODULEID"), timerBean.getModule().getLong("id"), 0);
		if (timerBean.getExtendedModule() != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("TimerAction", "EXTENDED_MODULEID"), timerBean.getExtendedModule().getLong("id"), 0));
		}

		query.setCriteria(criteria);
		DataObject obj = DataAccessUtil.getInstance().get(query);
		// No result row leaves the count at 0.
		if (obj.containsTable("TimerAction")) {
			timerCount = obj.getRow("TimerAction").getInt("TIMERID");
		}

		return timerCount;
	}
}
