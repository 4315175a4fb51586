/*
 * Keeps the default value of a pick-list or radio field in step with its options, and passes
 * option events on to the category's AdditionalFieldAgent. bulkInitiationEvent works out an option
 * index for adds and loads the parent UDF field bean. afterDBEvent sets the field's default_value
 * to an option marked default, or clears it when the current default option is unmarked or marked
 * deleted. bulkCompletionEvent updates the field's status when a successful delete leaves the
 * field with no options. Both later events call optionsPostDBOperations: false for each record,
 * true at bulk completion.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public class OptionListener implements EntityListener {
    
    @Override
    @ListenerEvents({
	    @ListenerEvent(eventType=EventType.ADD, policyType=PolicyType.ALL),
	    @ListenerEvent(eventType=EventType.UPDATE, policyType=PolicyType.ALL),
	    @ListenerEvent(eventType=EventType.DELETE, policyType=PolicyType.ALL)
	})
    public void bulkInitiationEvent(EntityEvent event) throws Exception{
	APIRequest apiRequest = event.request;
	// Options sit under their field, so the navigation parent id is the field id.
	Long fieldId = apiRequest.navigationInfo.getParentId();

	// Only adds need an option index, computed from the identifier field's table for this field.
	if(apiRequest.operation == EntityOperation.ADD){
	    String identifierFieldTable = apiRequest.entity.getIdentifierField().getTableName();
	    apiRequest.setTransientValue("option_index", AdditionalFieldUtil.getIndexForOption(identifierFieldTable, fieldId)-1);
	}

	AdditionalFieldUtil.getUdfFieldBean(apiRequest, fieldId);

    }
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception{
	APIRequest apiRequest = event.request;
	// The parent field bean comes from the request's auth info and holds field_type and
	// default_value.
	EntityBeanObject fieldObj = apiRequest.authInfo.parentInfo.getParentBean();
	CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldObj.getString("field_type"));
	// Default handling applies only to pick-list and radio fields; the agent call below runs for
	// every field type.
	if(fieldType.equals(CustomModuleConstants.CustomFieldType.PICK_LIST) || fieldType.equals(CustomModuleConstants.CustomFieldType.RADIO)){
	    Long currentDefaultValue;
	    EntityBeanObject bean = event.new_beanobj;
	    // When "default" is missing or null on an add or update, the field's default is left as it
	    // is.
	    if ((EventType.ADD == event.getType() || EventType.UPDATE == event.getType()) && !bean.isNull("default")) {
		Boolean isDefault = bean.getBoolean("default");
		// Marking an option default points the field's default_value at this option's id, through
		// an update of the parent udf_field.
		if (isDefault) {
		    JSONObject inputData = new JSONObject();
		    inputData.put("default_value", bean.getId());
		    SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null, inputData, apiRequest.userId, true, true,
			    false, false, null, false, Boolean.FALSE);
		} else if (!fieldObj.isNull("default_value")) {
		    // default_value may be a nested object or a plain id; both branches reduce it to a
		    // Long id for the comparison below.
		    if (fieldObj.get("default_value") instanceof JSONObject) {
			currentDefaultValue = fieldObj.getEntityBeanObject("default_value").getId();
		    } else {
			currentDefaultValue = fieldObj.getLong("default_value");
		    }
		    // Clears the default only if this option was it. With a default of 12, unmarking
		    // option 12 sets it to null, while unmarking option 15 changes nothing.
		    if (currentDefaultValue.equals(bean.getId())) {
			SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null,
				new JSONObject().put("default_value", JSONObject.NULL), apiRequest.userId, true, true,
				false, false, null, false, Boolean.FALSE);
		    }
		}
	    } else if (EventType.MARKED_AS_DELETED == event.getType() && !fieldObj.isNull("default_value")) {
		// An option marked as deleted clears the field default only if it was the default, using
		// the same comparison as above.
		if (fieldObj.get("default_value") instanceof JSONObject) {
		    currentDefaultValue = fieldObj.getEntityBeanObject("default_value").getId();
		} else {
		    currentDefaultValue = fieldObj.getLong("default_value");
		}
		if (currentDefaultValue.equals(bean.getId())) {
		    SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null,
			    new JSONObject().put("default_value", JSONObject.NULL), apiRequest.userId, true, true, false,
			    false, null, false, Boolean.FALSE);
		}
	    }

	}
	// The agent is chosen by the name of the parent field's category.
	AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(apiRequest.authInfo.parentInfo.getParentBean().getEntityBeanObject("category").getString("name"));
	udfAgent.optionsPostDBOperations(event, false);
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {}
    
    @Override
    @ListenerEvents({
	    @ListenerEvent(eventType=EventType.ADD, policyType=PolicyType.ALL),
	    @ListenerEvent(eventType=EventType.DELETE, policyType=PolicyType.ALL)
	})
    public void bulkCompletionEvent(EntityEvent event) throws Exception{
	// Runs the interface's default completion handling before the option-specific steps.
	EntityListener.super.bulkCompletionEvent(event);
	
	APIRequest apiRequest = event.request;
	// Here the parent bean comes from navigation info, while afterDBEvent reads it from auth info.
	EntityBeanObject parentBean = apiRequest.navigationInfo.getParentBean();
	
		
	if(apiRequest.operation.equals(EntityOperation.DELETE)){
	    // Status is checked only after a delete request that succeeded.
	    if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
		String tableName = apiRequest.entity.getIdentifierField().getTableName();
		long fieldId = apiRequest.navigationInfo.getParentId();
		long count = AdditionalFieldUtil.getOptionsCountForAField(tableName, fieldId);
		// A count of zero means the delete removed the field's last option.
		if(count == 0){
		    AdditionalFieldUtil.updateFieldStatus(fieldId, true, parentBean);
		}
	    }
	}
	
	String category = parentBean.getEntityBeanObject("category").getString("name");
	AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
	// true marks this call as bulk completion, unlike the per-record call in afterDBEvent.
	udfAgent.optionsPostDBOperations(event, true);

    }
}
