/*
 * Checks one field mapping of an integration sync rule, taking the rule from the parent request.
 * The source field must be a key in the source device type's field metadata, and the destination
 * field must exist on the destination module's entity. Their display types must also match unless
 * an exemption applies. Each failure raises 4001 against field_mapping, and on success the base
 * validator runs.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.IntegrationFieldMapping;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Map;

import org.json.JSONObject;

public class IntegrationFieldMappingValidator extends DefaultEntityValidator {

	public IntegrationFieldMappingValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		IntegrationFieldMapping fieldMapping = (IntegrationFieldMapping) currentBean;
		APIRequest apiRequest = ((APIRequest.SubApiRequest)req).getParentRequest();
		IntegrationSyncRule syncRule = (IntegrationSyncRule) apiRequest.inputData.getCurrentBeanObject();
		String srcKey = fieldMapping.getSourceField();
		Long sourceDeviceTypeID = syncRule.getSourceModuleID();
		JSONObject metaInfo = IntegrationDataSyncUtil.getInstance().getMetaInfo(sourceDeviceTypeID);
		// Keys are looked up in the fields object of the device type metadata, and getJSONObject
		// throws if that object is absent.
		if(!metaInfo.getJSONObject("fields").has(srcKey)) {
			throw new SDPAPIException("sdp.cmdb.datasync.fieldmapping.error", 4001 , "field_mapping");
		}
		JSONObject fieldMeta = metaInfo.getJSONObject("fields").getJSONObject(srcKey);
		String desKey = fieldMapping.getDestinationField();
		Long destinationModuleID = syncRule.getDestinationModuleID();
		Entity desEntity = Entity.getByName(CustomModuleUtil.getEntityName(destinationModuleID));
		Field desField = EntityFields.getFieldByName(desEntity, desKey);
		if(desField == null) {
			throw new SDPAPIException("sdp.cmdb.datasync.fieldmapping.error", 4001, "field_mapping");
		}
		String desRefEntity= desField.getRefEntity() != null ? desField.getRefEntity().getName() : null;
		// Destinations referencing product or ci_status, and the description field, skip the
		// comparison. Every other destination must have exactly the display_type string from the
		// source metadata.
		if( !"product".equals(desRefEntity) && !"ci_status".equals(desRefEntity) && !"description".equals(desField.getName()) && !(desField.getDisplayType().equals(fieldMeta.getString("display_type")))) {
			throw new SDPAPIException("sdp.cmdb.datasync.fieldmapping.error", 4001 , "field_mapping");
		}
		return super.validate(diff, currentBean, req);
	}

}
