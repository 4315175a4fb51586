/*
 * Checks a sync rule between two modules and prepares it before it is saved. validateAndPreProcess
 * finds the source, destination and optional sub-module IDs, either from the bean or by module
 * name from the request JSON. It rejects bad module pairings. On creation it also enforces a
 * per-source rule limit and builds a default name. validate repeats the mandatory-field and
 * duplicate-field checks when mappings change or the rule is being enabled. Both methods hand off
 * to DefaultEntityValidator last, and every rejection is an SDPAPIException carrying a message key
 * and an error code.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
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
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncRuleValidator extends DefaultEntityValidator {
    public SyncRuleValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The cast requires newBean to be a SyncRule; its ID getters can return null when the
        // request identifies modules only by name.
        SyncRule newSyncRuleObj = (SyncRule) newBean;
        Long sourceModuleID = newSyncRuleObj.getSourceModuleID();
        Long destinationModuleID = newSyncRuleObj.getDestinationModuleID();
        Long subModuleID = newSyncRuleObj.getSubModuleId();

        if(sourceModuleID == null) {
            // With no source ID, the request must carry a source_module object with a name, which
            // is turned into an ID.
            String sourceModuleName = newBean.optJSONObject("source_module").getString("name");
            sourceModuleID = CustomModuleUtil.getEntityID(sourceModuleName);
        }

        if(destinationModuleID == null) {
            String destinationModuleName = newBean.optJSONObject("destination_module").getString("name");
            destinationModuleID = CustomModuleUtil.getEntityID(destinationModuleName);
        }

        // The sub-module is optional, so it is only looked up when a sub_module object is present.
        if(subModuleID == null && newBean.optJSONObject("sub_module") != null) {
            String subModuleName = newBean.optJSONObject("sub_module").getString("name");
            subModuleID = CustomModuleUtil.getEntityID(subModuleName);
        }

        SDModuleDetail sourceModule = CustomModuleUtil.getModuleDetails(sourceModuleID);
        SDModuleDetail destinationModule = CustomModuleUtil.getModuleDetails(destinationModuleID);

        // Source and destination must belong to different module categories; this is checked
        // before the identical-ID check.
        if(Objects.equals(sourceModule.getCategoryId(), destinationModule.getCategoryId())) {
            throw new SDPAPIException("sdp.admin.sync.rule.source.destination.not.same.category", 4001, "source_module");
        }
        if(Objects.equals(sourceModuleID, destinationModuleID))
            throw new SDPAPIException("sdp.admin.sync.rule.source.destination.not.same", 4001, "source_module");

        // A given sub-module must be one of the source module's child modules.
        if(subModuleID != null) {
            if(!CustomModuleUtil.getChildModules(sourceModuleID).contains(subModuleID))
                throw new SDPAPIException("sdp.admin.sync.rule.submodule.not.child", 4001, "sub_module");
        }

        // Sources named asset_asset or cmdb cannot sync without a sub-module and fail with code
        // 4012.
        if (("asset_asset".equals(sourceModule.getName()) || "cmdb".equals(sourceModule.getName())) && subModuleID == null)
            throw new SDPAPIException(4012, "sub_module");
        // A null oldBean marks a create, so the limit check and the generated name apply only to
        // new rules; updates keep their existing name.
        if (oldBean == null) {
            checkTupleLimit(sourceModuleID, subModuleID);
            String sourceModuleName = sourceModule.getDisplaySingularName();
            if(subModuleID != null) {
                // The sub-module's display name replaces the source's, giving names such as a
                // sub-module label followed by " to " and the destination label.
                sourceModuleName =  CustomModuleUtil.getModuleDetails(subModuleID).getDisplaySingularName();
            }
            sourceModuleName = SDPAPIUtil.getI18NString(sourceModuleName);
            String destinationModuleName = SDPAPIUtil.getI18NString(destinationModule.getDisplaySingularName());
            String name = sourceModuleName + " to " + destinationModuleName;
            // Names longer than 250 characters are cut, so a 260-character result keeps its first
            // 250.
            name = name.length() > 250 ? name.substring(0 , 250) : name;
            newBean.put("name", name);
        }
        // Rules from the user module always get delete_linked_instance set to true, overriding any
        // value the client sent.
        if ("user".equals(sourceModule.getName())) {
            newBean.put("delete_linked_instance", true);
        }
        // Base validation runs after the name and flag are written, so it sees the final bean.
        super.validateAndPreProcess(oldBean, newBean);

    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The field checks run when there is no diff, when field_mapping changed, or when
        // is_enabled changed and is now true. Toggling other fields skips them.
        if(diff == null || diff.containsKey("field_mapping")  || (diff.containsKey("is_enabled") && currentBean.getBoolean("is_enabled"))) {

            isAllMandatoryFieldMapped(((SyncRule)currentBean).getFieldMappingList(), ((SyncRule)currentBean).getSourceModuleID(), ((SyncRule)currentBean).getDestinationModuleID());
            checkIfDuplicateFieldExists(((SyncRule) currentBean).getFieldMappingList());
        }
        return super.validate(diff, currentBean, apiRequest);
    }

    /*
     *If the fields which are mandatory and not nullable in destination entity is not mapped while enabling the sync rule
     * then throw exception
     */
    private void isAllMandatoryFieldMapped(List<FieldMapping> fieldMappingList, Long sourceModuleId, Long destinationEntityId) throws Exception {
        // The destination's parent modules are gathered together with the destination itself, so
        // required fields from every inherited layout count.
        List<Long> parentModuleList = CustomModuleUtil.getParentModules(destinationEntityId);
        parentModuleList.add(destinationEntityId);
        Entity destinationEntity = Entity.getByName(CustomModuleUtil.getEntityName(destinationEntityId));
        Long categoryId = CustomModuleUtil.getModuleDetails(destinationEntityId).getCategoryId();
        String categoryName = CustomModuleUtil.getCategoryName(categoryId);
        // Layouts are read through ci_type for cmdb destinations and through all_product_type for
        // every other category.
        Entity moduleEntity = "cmdb".equals(categoryName) ? Entity.getByName("ci_type") : Entity.getByName("all_product_type");
        Set<String> fieldNames = new HashSet<>();
        for (Long parentId : parentModuleList) {

            JSONObject parentLayout = CustomModuleUtil.getDefaultLayout(moduleEntity, parentId);
            // Modules without a default layout or sections add no required fields.
            if (parentLayout == null || parentLayout.isNull("sections")) {
                continue;
            }

            for (Object section : parentLayout.getJSONArray("sections")) {
                JSONObject secObj = (JSONObject)section;
                JSONArray fields = secObj.getJSONArray("fields");


                for (Object field : fields) {
                    JSONObject fieldObj = (JSONObject)field;
                    String fieldName = fieldObj.getString("name");
                    Field fieldProp = EntityFields.getFieldByName(destinationEntity, fieldName);
                    // A layout field counts as required only if the destination entity knows it
                    // and it is not nullable. The name field is exempt, and so is account under an
                    // MSP license.
                    if(fieldProp != null && !fieldProp.isNullable() && !"name".equals(fieldName) &&
                            !(ServiceDeskUtil.isMSPLicense() && "account".equals(fieldName))) {
                        fieldNames.add(fieldName);
                    }
                }
            }
        }

        // Each mapped destination field is removed from the required set. For required {a, b} and
        // one mapping to a, b is left over and the rule is rejected.
        for (FieldMapping fieldMapping : fieldMappingList) {
            String destinationField = fieldMapping.getDestinationField();
            if (fieldNames.contains(destinationField)) {
                fieldNames.remove(destinationField);
            }
        }

        if (!fieldNames.isEmpty()) {
            throw new SDPAPIException("sync.mandatory.field.map.error", 4012);
        }
    }

    /**
     * Every source field and every destination field may appear in only one mapping, and the first
     * repeat throws. For mappings x→a and y→a, the second hits the destination check. The
     * destination is tested first, so a row repeating both reports the destination error.
     */
    private void checkIfDuplicateFieldExists(List<FieldMapping> fieldMappingList) throws Exception {
        Set<String> sourceFieldName = new HashSet<>();
        Set<String> destinationFieldName = new HashSet<>();
        for (FieldMapping fieldMapping : fieldMappingList) {
            String destinationField = fieldMapping.getDestinationField();
            String sourceField = fieldMapping.getSourceField();
            if (destinationFieldName.contains(destinationField)) {
                throw new SDPAPIException("sync.duplicate.destination.field.error", 4001);
            }
            if (sourceFieldName.contains(sourceField)) {
                throw new SDPAPIException("sync.duplicate.source.field.error", 4001);
            }
            destinationFieldName.add(destinationField);
            sourceFieldName.add(sourceField);
        }
    }

    /*
     *If the number of sync rules defined for the source module and sub module reaches the limit of 20 then it is not allowed to add another sync rule
     * If limit exceeded then throw exception
     */
    private void checkTupleLimit(Long sourceModuleID, Long subModuleID) throws Exception {
        // The limit applies per pair of source module and sub-module, not per source alone.
        int maxSyncRuleLimit = 20;

        SelectQuery sq = new SelectQueryImpl(Table.getTable("DataSync"));

        sq.addSelectColumn(new Column("DataSync","DATASYNC_ID").count());

        Criteria criteria = new Criteria(new Column("DataSync","SOURCE_ENTITY_ID"), sourceModuleID, QueryConstants.EQUAL).and(new Criteria(new Column("DataSync", "SUB_MODULE"), subModuleID, QueryConstants.EQUAL));

        sq.setCriteria(criteria);

        // This is the number of sync rules already stored for that pair.
        long count = DButilities.getInstance().executeAndGetCountFromDB(sq,1); //Current count

        // The message names the sub-module when there is one, matching how the rule name is built.
        String moduleName = (subModuleID != null) ? CustomModuleUtil.getModuleDetails(subModuleID).getDisplaySingularName() : CustomModuleUtil.getModuleDetails(sourceModuleID).getDisplaySingularName();

        // The test uses >=, so with 20 rules already stored the 21st is refused.
        if(count >= maxSyncRuleLimit)
            throw new SDPAPIException("sync.rule.limit.exceeded", new Object[] {moduleName}, 4018, "sync_rule");
    }
}
