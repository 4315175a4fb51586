/*
 * Writes a user-audit record after entity writes made directly by API callers. afterDBEvent skips
 * retrospective solution imports, internal calls, cascade deletes, mark-as-deleted events and
 * convenience operations. For the rest it takes the action from the HTTP method and builds a JSON
 * record of module, optional sub-module, admin flag and history id. It creates the audit table
 * when missing and passes the record to UserAuditUtil. Any exception is printed and swallowed, so
 * a failed audit does not fail the request.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.AdminEntityHandler;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import org.json.JSONObject;

public class UserAuditListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) {
		try {
			EntityBeanObject entityObj = event.new_beanobj;

			APIRequest request = event.request;
			String entityName = request.entity.getName();

			if (entityName.equalsIgnoreCase("solution") && request.requestPolicy.isRetrospectiveImport) {
				return;
			}

			if (!request.isInternalCall() && !request.requestPolicy.isCascadeDelete && !event.isMarkedAsDeleted()
					&& request.convenienceOperationName == null) {
				EntityOperation action = null;
				action = EntityOperation.getOperationForMethod(request.operation.getHttpMethod());
				// Deletes read the id and name from the old read-only bean.
				if (action != null && action.equals(EntityOperation.DELETE)) {
					entityObj = event.old_ro_beanobj;
				}

				long userAuditId = entityObj.getLong("id");

				String name = UserAuditUtil.getInstance().getEntityName(entityObj);

				boolean isAdminEntity = ((request.entity.getHandlerInstance()) instanceof AdminEntityHandler);

				String tableName = UserAuditUtil.getInstance().getUserAuditTableName();

				TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(tableName);

				// Navigation info marks an entity nested under a parent. The parent then becomes
				// the module and this entity the sub_module, both with their ids.
				boolean isSubEntity = event.getNavigationInfo() != null;

				JSONObject userAudit = new JSONObject();
				userAudit.put("action", action);
				userAudit.put("name", name);

				if (isSubEntity) {
					String parentEntityName = event.getNavigationInfo().getParentEntity().getName();
					if (parentEntityName == null) {
						parentEntityName = event.getNavigationInfo().getParentEntity().getName();
					}
					userAudit.put("module", parentEntityName);
					userAudit.put("module_id", event.getNavigationInfo().getParentId());

					userAudit.put("sub_module", entityName);
					userAudit.put("sub_module_id", userAuditId);
				} else {
					userAudit.put("module", entityName);
					userAudit.put("module_id", userAuditId);
				}
				userAudit.put("isAdminEntity", isAdminEntity);

				// historyId is added only when an earlier step stored a history_UVH transient
				// value on the request.
				UniqueValueHolder historyIdUVHval = (UniqueValueHolder) request.getTransientValue("history_UVH");
				if (historyIdUVHval != null) {
					userAudit.put("historyId", historyIdUVHval.getValue());
				}

				// The audit table is created on demand when no definition exists for it yet.
				if (refTableDef == null) {
					UserAuditUtil.getInstance().createUserAuditDynamicTable(tableName);
				}

				UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
