/*
 * Customizes workflow rule handling for approval entities by overriding four hooks of
 * WorkFlowRuleUtil; each override either handles the approval-specific case itself or hands the
 * call on to the superclass unchanged. Placeholder resolution turns the "approver" placeholder
 * into the approver's user ID taken from the bean. Both authorization checks look only at the
 * current user's roles. Field filtering hides approval-level comments and values from dollar
 * variables, and partial-data transformation drops the "approvals" field.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalWorkFlowRuleUtil extends WorkFlowRuleUtil {
	/**
	 * approver specific place holder logic
	 */

	@Override
	protected List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		String placeHolder = ServiceDeskUtil.getInstance().getPlaceHolderName(new Long(placeHolderID.toString()),"NAME");
		List<Long> userIDs = new ArrayList<>();
		// Matches only when the placeholder is "approver" and the inherited module field names
		// "approval" or an entity descending from it; Entity.getByName(module) runs only when the
		// module is not "approval" itself.
		if(placeHolder.equals("approver") && (module.equals("approval") || Entity.getByName(module).isDescendantOf(Entity.getByName("approval")))) {
			JSONObject approver = bean.optJSONObject("approver");
			if(approver != null){
				userIDs.add(approver.getLong("id"));
			}
		}
		// The list is empty when the placeholder is not "approver", the module does not qualify,
		// or the bean has no "approver" object, so the generic superclass resolution takes over.
		if(userIDs.isEmpty()){
			return super.getPlaceHoldersAddress(placeHolderID, bean, notificationActionDetail, addressType, workFlowExecutionIO);
		}
		return userIDs;
	}
	
	@Override
	public boolean isNotificationTemplateAuthorized(AuthInfo info, JSONArray definedRoles, NotificationTemplateBean eob, APIRequest apiRequest) throws Exception {
		// Ignores every parameter and passes for users with the HelpdeskConfig role or for the
		// system user.
		return ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig") || ServiceDeskUtil.getInstance().isSystemUserInAPI();
	}
	
	@Override
	public boolean isNotificationDollarVariableOperationAuthorized()throws Exception{
		return ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig");
	}

	
	@Override
	protected boolean includeFieldAsDollarVariable(Field field,Field holder,APIRequest apiRequest, String xPath) throws Exception{
		Boolean isApprovalLevelEntity = field.getEntity().isDescendantOf(com.calvodex.sdpod.v3api.entity.Entity.getByName("approval_level"));
		// Comments and values of approval-level entities return false before the superclass check
		// runs; other fields of those entities still go through it.
		if(isApprovalLevelEntity && (field.getName().equals("comments") || field.getName().equals("value"))) {
			return false;
		}
		return super.includeFieldAsDollarVariable(field,holder,apiRequest, xPath);
	}
	
	@Override
    protected void transformPartialDataInJSON(Entity entity, EntityBeanObject entityBeanObject, List<String> userGivenFields) throws Exception{
        // Removes "approvals" from the caller's list itself, so the superclass and the caller both
        // see the shortened list.
        if(entity.isDescendantOf(Entity.getByName("approval_level"))){
            userGivenFields.remove("approvals");
        }
        super.transformPartialDataInJSON(entity, entityBeanObject, userGivenFields);
    }
	
}
