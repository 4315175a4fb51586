/*
 * Validates integration sync rules that copy records from an external device type into a
 * destination module. On creation, validateAndPreProcess names the rule from the device type and
 * the destination module and rejects inactive asset modules. validate runs the base checks first,
 * then checks identifier rules and conditions against the device type's field metadata. When
 * mappings change or the rule is enabled, it also requires every mandatory destination field to be
 * mapped and no source or destination field to be used twice. Failures raise SDPAPIException,
 * which stops the request.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.IntegrationFieldMapping;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityDOUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationSyncRuleValidator extends DefaultEntityValidator {

	public IntegrationSyncRuleValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// A null old bean means the rule is being created; the generated name, such as Router to
		// Laptop, replaces any name given in the input.
		if(oldBean == null) {
			IntegrationSyncRule newSyncRuleObj = (IntegrationSyncRule) newBean;
			Long sourceModuleID = newSyncRuleObj.getSourceModuleID();
			Long destinationModuleID = newSyncRuleObj.getDestinationModuleID();
			SDModuleDetail destinationModule = CustomModuleUtil.getModuleDetails(destinationModuleID);
			String name = IntegrationDataSyncUtil.getInstance().getDeviceTypeName(sourceModuleID)+" to "+destinationModule.getDisplaySingularName();
			newBean.put("name", name);
			// Only modules in the asset category are checked for being active; modules in other
			// categories pass.
			if("asset".equals(destinationModule.getCategoryName()) && !AssetModuleEntityDOUtil.getInstance().isActive(destinationModuleID)){
				throw new SDPAPIException("sync.asset.module.inactive.error", 4001);
			}
		}
		super.validateAndPreProcess(oldBean, newBean);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// A false result from the base checks skips every rule-specific check.
		boolean isValid = super.validate(diff, currentBean, apiRequest);
		if(!isValid) {
			return false;
		}
		// Identifier rules are checked on every call, whereas conditions are checked only on add
		// or when condition changed.
		validateIdentificationRuleField(diff, (IntegrationSyncRule)currentBean, apiRequest);
		validateConditionField(diff, (IntegrationSyncRule)currentBean, apiRequest);
		// Mappings are checked when there is no diff, when field_mapping changed, or when
		// is_enabled changed and is now true, so enabling a rule rechecks mappings saved earlier.
		if(diff == null || diff.containsKey("field_mapping") || (diff.containsKey("is_enabled") && currentBean.getBoolean("is_enabled"))) {
			isAllMandatoryFieldMapped(((IntegrationSyncRule)currentBean).getFieldMappingList(),((IntegrationSyncRule)currentBean).getSourceModuleID(),((IntegrationSyncRule)currentBean).getDestinationModuleID());
			checkIfDuplicateFieldExists(((IntegrationSyncRule)currentBean).getFieldMappingList());
		}
		return true;
	}

	private void validateIdentificationRuleField(Map<String, FieldDiff> diff, IntegrationSyncRule bean, APIRequest apiRequest) throws Exception {
		Long sourceModuleId = bean.getSourceModuleID();
		Long destinationModuleId = bean.getDestinationModuleID();
		JSONObject metaInfo = IntegrationDataSyncUtil.getInstance().getMetaInfo(sourceModuleId);
		// A missing identifier rule is treated as an empty array, so there is nothing to check.
		JSONArray identificationRules  = bean.getIdentifierRule() != null ? (JSONArray) bean.getIdentifierRule() :new JSONArray();
		for(Object identificationRule: identificationRules) {
			validateIdentifierRuleObject((JSONObject) identificationRule, metaInfo, destinationModuleId);
		}
	}

	/**
	 * Checks one rule node and then each child recursively with the same metadata and module; a
	 * missing source_field, destination_field or condition key makes getString throw.
	 */
	private void validateIdentifierRuleObject(JSONObject identificationRule, JSONObject metaInfo, Long destinationModuleId) throws Exception {
		String sourceField = identificationRule.getString("source_field");
		if(!metaInfo.getJSONObject("fields").has(sourceField)) {
			throw new SDPAPIException(4001, "identifier_rule");
		}
		String destinationField = identificationRule.getString("destination_field");
		String destinationModule = CustomModuleUtil.getEntityName(destinationModuleId);
		if(EntityFields.getFieldByName(Entity.getByName(destinationModule), destinationField) == null) {
			throw new SDPAPIException(4001, "identifier_rule");
		}
		// Identifier rules accept only the IS, SW, EW and LIKE condition keys.
		HashSet<String> allowedConditionsForIdentificationRule = new HashSet<>(Arrays.asList(Operation.Conditions.IS.getKey(), Operation.Conditions.SW.getKey(), Operation.Conditions.EW.getKey(), Operation.Conditions.LIKE.getKey()));
		String condition = identificationRule.getString("condition");
		if(!allowedConditionsForIdentificationRule.contains(condition)) {
			throw new SDPAPIException(4001, "identifier_rule");
		}
		if(identificationRule.optJSONArray("children") != null && identificationRule.optJSONArray("children").length() > 0) {
			JSONArray children = identificationRule.getJSONArray("children");
			for(Object child: children) {
				validateIdentifierRuleObject((JSONObject) child, metaInfo, destinationModuleId);
			}
		}
	}

	private void validateConditionField(Map<String, FieldDiff> diff, IntegrationSyncRule bean,APIRequest apiRequest) throws Exception {
		if(EntityOperation.ADD.equals(apiRequest.operation) || (EntityOperation.UPDATE.equals(apiRequest.operation) && diff.containsKey("condition"))) {
			Long deviceTypeID = bean.getSourceModuleID();
			JSONObject metaInfo = IntegrationDataSyncUtil.getInstance().getMetaInfo(deviceTypeID);
			// Each entry names a metadata field and an operator key; an unknown field or an
			// operator that its field type does not allow gives 4001 on condition.
			JSONArray condition = bean.getCondition() != null ? (JSONArray) bean.getCondition() : new JSONArray();
			for(Object conditionObject:condition) {
				JSONObject conditionObjectJson = (JSONObject) conditionObject; 
				String field = conditionObjectJson.getString("field");
				if(!metaInfo.getJSONObject("fields").has(field)){
					throw new SDPAPIException(4001, "condition");
				}
				JSONObject fieldMeta = metaInfo.getJSONObject("fields").getJSONObject(field);
				// The field key is written into its metadata as name before a Field is built from
				// that metadata.
				fieldMeta.put("name", field);
				Operation conditions = Operation.Conditions.getConditions(conditionObjectJson.getString("condition")).createNewInstance();
				boolean isValidOp = isOperatorValid(conditions, fieldMeta);
				if(!isValidOp) {
					throw new SDPAPIException(4001,"condition");
				}
			}
		}
	}

	private boolean isOperatorValid(Operation operator,JSONObject fieldMeta) throws Exception {
		// Allowed operator symbols per field type. Boolean and reference fields allow only = and
		// !=, and types not listed in the switch allow only =. For example, a DATE field with like
		// returns false.
		List<String> NUMERIC_SYMBOLS = Arrays.asList("=", "!=", ">", "<", "gt", "lt", "between", "not between", ">=", "<=");
		List<String> DATE_SYMBOLS = Arrays.asList("=", "!=", ">", "<", "between", "not between", ">=", "<=","lt","gt");
		List<String> BOOLEAN_SYMBOLS = Arrays.asList("=", "!=");
		List<String> TEXT_SYMBOLS = Arrays.asList("=", "!=", "like", "nl", "sw", "ew");
		List<String> REFERENCE_SYMBOLS = Arrays.asList("=", "!=");
		Field field = new Field(fieldMeta);
		if(field == null) {
			return false;
		}
		FieldType fieldType = field.getFieldType();
		String opSymbol = operator.getSymbol();
		switch (fieldType) {
		case INT:
		case FLOAT:
		case DOUBLE:
		case LONG:
		case SEQUENCE_NUMBER:
		case COST:
		case MEMORY:
			return NUMERIC_SYMBOLS.contains(opSymbol);
			
		case BOOLEAN:
			return BOOLEAN_SYMBOLS.contains(opSymbol);

		case STRING:
		case I18N_STRING:
		case EMAIL:
		case MULTI_SELECT:
		case COLOR:
		case HTML:
		case PASSWORD:
		case IP_ADDRESS:
			return TEXT_SYMBOLS.contains(opSymbol);
		case DATE:
		case DATETIME:
			return DATE_SYMBOLS.contains(opSymbol);
		case REFERED_FIELD:
			return REFERENCE_SYMBOLS.contains(opSymbol);
		default:
			return (opSymbol.equals("="));
		}
	}

	/**
	 * Collects mandatory fields from the default layouts of the destination module and each of its
	 * parents, then removes every mapped destination field; any field left over raises 4012.
	 */
	private void isAllMandatoryFieldMapped(List<IntegrationFieldMapping> fieldMappingList,Long deviceTypeID,Long destinationEntityId) throws Exception {
		List<Long> parentModuleList = CustomModuleUtil.getParentModules(destinationEntityId);
		parentModuleList.add(destinationEntityId);
		Entity destinationEntity = Entity.getByName(CustomModuleUtil.getEntityName(destinationEntityId));
		String syncTo = IntegrationDataSyncUtil.getInstance().getSyncToByDeviceTypeID(deviceTypeID);
		// Layouts are read under all_product_type for device types that sync to asset, and under
		// ci_type otherwise.
		Entity moduleEntity = "asset".equals(syncTo) ? Entity.getByName("all_product_type"): Entity.getByName("ci_type");
		Set<String> fieldNames = new HashSet<>();
		for (Long parentId : parentModuleList) {
			JSONObject parentLayout = CustomModuleUtil.getDefaultLayout(moduleEntity, parentId);
			if (parentLayout != null && !parentLayout.isNull("sections")) {
				for (Object section : parentLayout.getJSONArray("sections")) {
					JSONObject secObj = (JSONObject) section;
					JSONArray fields = secObj.getJSONArray("fields");
					for (Object field : fields) {
						JSONObject fieldObj = (JSONObject) field;
						String fieldName = fieldObj.getString("name");
						Field fieldProp = EntityFields.getFieldByName(destinationEntity, fieldName);
						// A field is mandatory only if it exists on the destination entity, is not
						// nullable, and an MSP license is active; name, account and, for asset
						// syncs, state are never required. Without that license the set stays
						// empty and the check passes.
						if ((fieldProp != null) && (!fieldProp.isNullable()) && (!"name".equals(fieldName))&& ServiceDeskUtil.isMSPLicense() && (!"account".equals(fieldName)) && !("asset".equals(syncTo) && ( "state".equals(fieldName) ))) {
							fieldNames.add(fieldName);
						}
					}
				}
			}
		}
		for (IntegrationFieldMapping fieldMapping : fieldMappingList) {
			String destinationField = fieldMapping.getDestinationField();
			if (fieldNames.contains(destinationField)) {
				fieldNames.remove(destinationField);
			}
		}
		// For example, if the layouts require serial_number and owner but only serial_number is
		// mapped, owner is left over and the check fails.
		if (!fieldNames.isEmpty()) {
			throw new SDPAPIException("sync.mandatory.field.map.error", 4012);
		}
	}

	/**
	 * Fails on the first repeat in list order, and the destination check comes first. Mappings a
	 * to x then b to x report a destination duplicate, and a to x then a to y report a source
	 * duplicate. An entry that repeats both reports the destination.
	 */
	private void checkIfDuplicateFieldExists(List<IntegrationFieldMapping> fieldMappingList) throws Exception {
		Set<String> sourceFieldName = new HashSet<>();
		Set<String> destinationFieldName = new HashSet<>();
		for(IntegrationFieldMapping fieldMapping: fieldMappingList) {
			String destinationField = fieldMapping.getDestinationField();
			String sourceField = fieldMapping.getSourceField();
			if(destinationFieldName.contains(destinationField)) {
				throw new SDPAPIException("sync.duplicate.destination.field.error",4001);
			}
			else if (sourceFieldName.contains(sourceField)) {
				throw new SDPAPIException("sync.duplicate.source.field.error",4001);
			}
			destinationFieldName.add(destinationField);
			sourceFieldName.add(sourceField);
		}
	}
}
