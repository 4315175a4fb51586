/*
 * Validates and prepares CI type beans. Pre-processing sets a report_enabled configuration on
 * every call; on add it rejects a parent already at the maximum child level and stores the field
 * IDs of the default layouts of the parent and its ancestors as the request's transient
 * parent_layout_fields. Validation rebuilds layout checks, requires a parent for every type except
 * the one named cmdb, caps the total number of CI types, and caps distinct fields and choice-type
 * fields across layouts using global configuration or defaults. preProcess gives an added type
 * with no layouts one layout named after its display name.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.CIType;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CITypeValidator extends ModuleValidator {
    
    public CITypeValidator (Entity entity) {
        
        super (entity);
    
    }
    
    public String getPrefixForCategory() {
        return "cmdb";
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        CIType ciType = (CIType)newBean;
        // The report_enabled configuration is set on add and update alike, whatever the request
        // sent.
        EntityBeanObject reportConfig = EntityBeanObject.getNewBeanObject(Entity.getByName("entity_configuration"));
        reportConfig.put("name", "report_enabled");
        reportConfig.put("value", "true");
        ciType.setConfigurations(reportConfig);

        // Add is detected here by a missing old bean, not by the request operation.
        Boolean isAddOperation=(oldBean==null);
        if(isAddOperation && ciType.getParent()!=null){
            Long parentId=ciType.getParentId();
            if(parentId==null) {
                String parentCITypeName=ciType.getParent().getName();
                parentId= CustomModuleUtil.getEntityID(parentCITypeName);
            }

            HashMap<Long,Long> ciTypeLevelMap= CMDBApiUtil.getInstance().getChildLevelForCITypes();
            Long maxChildLevel = CMDBApiUtil.getInstance().getMaxChildLevelForCIType();
            // A parent absent from the level map counts as level 0; with a maximum of 5, a parent
            // at level 5 is refused and one at level 4 allowed; if no parent ID can be found the
            // check is skipped.
            if(parentId!=null && ciTypeLevelMap.getOrDefault(parentId,0L)>=maxChildLevel){
                throw new SDPAPIException("ae.cmdb.child.level.exceeded",new Object[]{maxChildLevel}, 4018,"parent");
            }
        }

        if(oldBean == null){
            Long parentId = null;
            if(newBean.optJSONObject("parent") != null){
                // optLong gives 0 when the parent has no id, and 0 makes the parent be looked up
                // by name instead.
                parentId = ((newBean.getJSONObject("parent").optLong("id") != 0) ? newBean.getJSONObject("parent").getLong("id") : CustomModuleUtil.getEntityID(newBean.getJSONObject("parent").getString("name")));
                JSONArray parentLayouts = new JSONArray();
                ArrayList<Long> parentModules = CustomModuleUtil.getParentModules(parentId);
                // The parent itself is added to its ancestors so its own default layout is
                // included; modules without a default layout are skipped.
                parentModules.add(parentId);
                for(int i = 0, size = parentModules.size();i<size;i++){
                    JSONObject parentLayout = CustomModuleUtil.getDefaultLayout(entity,parentModules.get(i));
                    if(parentLayout!=null) {
                        parentLayout.put("entity",SDPAPIUtil.getRefEntityPartialData(entity,parentModules.get(i)));
                        parentLayouts.put(parentLayout);
                    }
                }
                List<Long> ids = new ArrayList<>();
                for(int len=parentLayouts.length(), i=0; i<len; i++){
                    // Collected into a List, so a field present in several parent layouts appears
                    // once per layout.
                    ids.addAll(Layout.parse(parentLayouts.getJSONObject(i)).getFields().stream().map(field->field.getId()).collect(Collectors.toList()));
                }
                APIRequest apiRequest = APIContext.getAPIRequest();
                // Kept as a transient value on the current request so later steps of the same
                // request can read the parent layout field IDs.
                apiRequest.setTransientValue("parent_layout_fields", ids);
            }
        }

        super.validateAndPreProcess(oldBean, newBean);
    }

    @Override
    public boolean validate (Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        
        EntityOperation operation = apiRequest.operation;
	    CIType bean = (CIType) currentBean;

        // Runs for every operation, before the parent and limit checks.
        CMDBApiUtil.getInstance().checkFieldsAndConstructLayout(diff,currentBean);

	    if (operation.equals(EntityOperation.ADD)) {
	    	// Only the type named cmdb may be added without a parent; any other add without one
	    	// fails with error 4012 on parent.
	    	if(!bean.getName().equals("cmdb") && bean.isNull("parent"))
						throw new SDPAPIException(4012,"parent");
	    }

		String count = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_COUNT_OF_CITYPE","CMDB");
		// Defaults to 300 when the setting is absent; a non-numeric value throws
		// NumberFormatException.
		Long maxCountOfCIType = count != null? Long.valueOf(count):300;
		if(operation.equals(EntityOperation.ADD)){
			// An add is refused once the existing count has reached the maximum: with a maximum of
			// 300 and 300 types present, the next add fails.
			if(CMDBApiUtil.getInstance().getNumberOfCITypes().compareTo(maxCountOfCIType)>=0){
				throw new SDPAPIException(entity.getErrorCode("tuple_properties").intValue());
			}
		}

	    if(operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.UPDATE)){
            JSONArray layoutArray = currentBean.optJSONArray("layouts");
            String count2 = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_COUNT_OF_FIELDS_IN_LAYOUT","CMDB");
            String count3 = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT","CMDB");
            Long maxLimitOfFields = count2 != null? Long.valueOf(count2):50;
            Long maxLimitOfReferFields = count3 != null? Long.valueOf(count3):10;
            // Fields of these types count toward the separate choice-field limit as well as the
            // total field limit.
            ArrayList<String> referFieldTypes = new ArrayList<>(Arrays.asList("Pick List","MultiSelect","Radio","Checkbox"));
            if(layoutArray != null){
                // Sets make a field placed in several layouts count once: field 12 in two layouts
                // adds 1 to each count.
                Set<Long> fieldIds = new HashSet<>();
                Set<Long> referFieldIds = new HashSet<>();
                for(int i=0;i<layoutArray.length();i++){
                    JSONObject layout = layoutArray.getJSONObject(i);
                    List<LayoutField> layoutFields = Layout.parse(layout).getFields();
                    for(LayoutField field:layoutFields){
                        // An ID of 0 means the field is identified by name and resolved to its ID
                        // first.
                        Long fieldId = field.getId()!=0? field.getId(): CMDBApiUtil.getInstance().getFieldIdByName(field.getName());
                        String fieldType = CMDBApiUtil.getInstance().getFieldTypeById(fieldId);
                        if(referFieldTypes.contains(fieldType)){
                            referFieldIds.add(fieldId);
                        }
                        fieldIds.add(fieldId);
                    }
                }
                // Strictly greater than, so with the default 50 a layout set with 50 distinct
                // fields passes and 51 fails.
                if(fieldIds.size()>maxLimitOfFields){
                    throw new SDPAPIException("ae.cmdb.field.limit.exceeded",new Object[]{maxLimitOfFields}, 4018,"fields");
                }
                if(referFieldIds.size()>maxLimitOfReferFields){
                    throw new SDPAPIException("ae.cmdb.refer.field.limit.exceeded",new Object[]{maxLimitOfReferFields}, 4018,"fields");
                }
            }
        }

        // Base validation runs only after all CI type checks pass.
        return super.validate(diff, currentBean, apiRequest);

    }

    @Override
    public void preProcess (Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        // Parent pre-processing runs before the default layout is added.
        super.preProcess(diff, currentBean);
        APIRequest apiRequest = APIContext.getAPIRequest();
	    EntityOperation operation = apiRequest.operation;
	    CIType bean = (CIType) currentBean;
        // A missing, null, non-array or empty layouts value on add is replaced by a single layout
        // named after the type's display name.
        if(EntityOperation.ADD.equals(operation) && (!bean.has("layouts") || bean.isNull("layouts") || bean.optJSONArray("layouts") == null || bean.optJSONArray("layouts").length() == 0)){
            EntityBeanObject thisLayout = EntityBeanObject.getNewBeanObject(Entity.getByName("layout"));
            thisLayout.put("name", bean.getDisplayName());
            currentBean.put("layouts", new JSONArray().put(thisLayout));
        }
    }

    /**
     * Reports every display name as unique, whatever the bean holds.
     */
    protected boolean isDisplayNameUniqueInCategory(EntityBeanObject currentBean){
        return true;
    }
}
