/*
 * Validates one field mapping inside a sync-rule request by resolving the dotted source path and
 * the destination field against the rule's modules, then checking the two are compatible. It runs
 * as a sub-request, reads the parent request's SyncRule bean and attaches it to the mapping under
 * "sync_rule". The source module is the rule's sub-module when one is set, otherwise its source
 * module. Any failure raises 4001 with a message key saying whether the fields were not found, the
 * source field is unsupported or the two do not match.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FieldMapping;
import com.calvodex.sdpod.v3api.bean.SyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FieldMappingValidator extends DefaultEntityValidator {

    public FieldMappingValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
        FieldMapping fieldMapping = (FieldMapping) currentBean;
        String sourceKey = fieldMapping.getSourceField();
        // In a path such as "a.b.c", the last segment is the field name, and the earlier segments
        // are followed as references by getSourceEntity.
        String[] sourceKeys = sourceKey.split("\\.");
        String desKey = fieldMapping.getDestinationField();
        // The request must be a SubApiRequest whose parent holds a SyncRule as its current bean.
        APIRequest parentRequest = ((APIRequest.SubApiRequest) req).getParentRequest();
        SyncRule syncRule = (SyncRule) parentRequest.inputData.getCurrentBeanObject();
        Long sourceModuleID = syncRule.getSourceModuleID();
        if(syncRule.getSubModuleId()!=null) {
            sourceModuleID = syncRule.getSubModuleId();
        }
        currentBean.put("sync_rule", syncRule);
        Long destinationModuleID = syncRule.getDestinationModuleID();
        Entity sourceEntity = getSourceEntity(sourceKey, Entity.getByName(CustomModuleUtil.getEntityName(sourceModuleID)), 0);
        Entity desEntity = Entity.getByName(CustomModuleUtil.getEntityName(destinationModuleID));
        Field sourceField = EntityFields.getFieldByName(sourceEntity, sourceKeys[sourceKeys.length - 1]);
        Field desField = EntityFields.getFieldByName(desEntity, desKey);
        if (sourceField == null || desField == null) {
            throw new SDPAPIException("sdp.cmdb.datasync.fieldmapping.error", 4001, "field_mapping");
        } else if (getSelectableFieldType().contains(sourceField.getDisplayType()) && !"user".equals(sourceEntity.getName()) && (sourceField.getRefEntity() == null || desField.getRefEntity() == null)) {
            throw new SDPAPIException("sdp.cmdb.datasync.fieldmapping.sourcefield", sourceKey, 4001, "source_field");
        } else if (!validateMappingField(sourceField, desField)) {
            throw new SDPAPIException("sdp.cmdb.datasync.fieldmapping.source.destination.not.matching", 4001, "field_mapping");
        }
        return super.validate(diff, currentBean, req);
    }

    /**
     * Walks the path one segment at a time, following each segment's reference entity, and returns
     * the entity in which the last segment should be looked up. If a segment is unknown or not a
     * reference, the walk stops at the current entity. For example, if "a" on the start entity
     * references A and "b" on A references B, "a.b.c" returns B.
     */
    private Entity getSourceEntity(String sourceKey, Entity sourceEntity, int index) {
        String[] sourceKeys = sourceKey.split("\\.");
        String key = sourceKeys[index];
        Field sourceField = EntityFields.getFieldByName(sourceEntity, key);
        if (index == sourceKeys.length - 1) {
            return sourceEntity;
        } else if (sourceField != null && sourceField.getRefEntity() != null) {
            return getSourceEntity(sourceKey, sourceField.getRefEntity(), index + 1);
        }
        return sourceEntity;
    }

    private ArrayList<String> getSelectableFieldType() throws Exception {
        ArrayList<String> fieldTypeList = new ArrayList<>();
        fieldTypeList.add("MultiSelect");
        fieldTypeList.add("CheckBox");
        fieldTypeList.add("Radio");
        fieldTypeList.add("Pick List");
        return fieldTypeList;
    }

    /**
     * Three shortcuts accept a mapping at once: a Single Line string source onto "product" of an
     * asset-category destination, date/datetime onto date/datetime, and int/long onto int/long.
     * Otherwise the field types and display types must match, except that a user Pick List source
     * is refused only when it is a referred field with a different display type. The referenced
     * entities must then agree.
     */
    private Boolean validateMappingField(Field sourceField, Field desField) throws Exception {
        ArrayList<FieldType> dateField = new ArrayList();
        dateField.add(FieldType.DATE);
        dateField.add(FieldType.DATETIME);
        ArrayList<FieldType> intField = new ArrayList();
        intField.add(FieldType.INT);
        intField.add(FieldType.LONG);

        Set<String> collectionTypes = new HashSet<>();
        collectionTypes.add("MultiSelect");
        collectionTypes.add("CheckBox");

        Entity destinationEntity = desField.getEntity();

        SDModuleDetail destinationModule = CustomModuleUtil.getModuleDetails(destinationEntity.getName());

        String category = destinationModule.getCategoryName();

        if ("product".equals(desField.getName()) && "asset".equals(category) && "string".equals(sourceField.getType()) && "Single Line".equals(sourceField.getDisplayType())) {
            return true;
        } else if (dateField.contains(sourceField.getFieldType()) && dateField.contains(desField.getFieldType())) {
            return true;
        } else if (intField.contains(sourceField.getFieldType()) && intField.contains(desField.getFieldType())) {
            return true;
        }
        if ("user".equals(sourceField.getEntity().getName()) && "Pick List".equals(sourceField.getDisplayType())) {
            if (sourceField.getFieldType().equals(FieldType.REFERED_FIELD) && !sourceField.getDisplayType().equals(desField.getDisplayType())) {
                return false;
            }
        } else if (!sourceField.getFieldType().equals(desField.getFieldType()) || sourceField.getDisplayType() == null || desField.getDisplayType() == null || !sourceField.getDisplayType().equals(desField.getDisplayType())) {
            return false;
        }
        if (!isSameEntity(sourceField, desField)) {
            return false;
        }
        // Multi-select or checkbox on either side makes the result false even when every earlier
        // check passed.
        if (!collectionTypes.contains(sourceField.getDisplayType()) && !collectionTypes.contains(desField.getDisplayType())) {
            return true;
        }
        return false;
    }

    private boolean isSameEntity(Field sourceField, Field desField) {
        // A missing reference name becomes "", so two non-reference fields compare equal.
        String sourceEntityName = sourceField.getRefEntityName() == null ? "" : sourceField.getRefEntityName();
        String desEntityName = desField.getRefEntityName() == null ? "" : desField.getRefEntityName();
        HashSet<String> userEntities = new HashSet<>();
        userEntities.add("user");
        userEntities.add("orguser");
        // Any two option entities match each other, and "user" and "orguser" are interchangeable.
        if (sourceEntityName.contains("_option") && desEntityName.contains("_option")) {
            return true;
        } else if (userEntities.contains(sourceEntityName) && userEntities.contains(desEntityName)) {
            return true;
        }
        // A string Pick List source matches only an option-entity destination.
        if ("string".equals(sourceField.getType()) && "Pick List".equals(sourceField.getDisplayType())) {
            if (desEntityName.contains("_option")) {
                return true;
            }
            return false;
        }
        return sourceEntityName.equals(desEntityName);
    }
}
