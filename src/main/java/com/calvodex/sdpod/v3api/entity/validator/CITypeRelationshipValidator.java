/*
 * Validates CI type relationships. On update under a parent navigation, when the parent is not the
 * source module, the relationship is not a module-to-itself link and the diff touches display
 * names, criteria or filters, the source and destination values of those three pairs are swapped.
 * On add, a relationship is refused when its source or destination module already has exactly 20
 * relationships. Pre-processing resolves the requested fields, by ID or API name, against
 * published column aliases of the ci_type_association category and replaces the field list with
 * udf_field beans before the parent pre-processing runs.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship.ModuleRelationshipField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CITypeRelationshipValidator extends ModuleRelationshipValidator {
    
    public CITypeRelationshipValidator (Entity entity) {
        
        super(entity);
    
    }

    @Override
    public boolean validate (Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

        // The bean must be a ModuleRelationship; any other type fails the cast with a
        // ClassCastException.
        ModuleRelationship bean = (ModuleRelationship) currentBean;
        if ( EntityOperation.UPDATE.equals(apiRequest.operation) ) {
            NavigationInfo navigationInfo = apiRequest.navigationInfo;
            if ( navigationInfo != null ) {
                Long parentId = navigationInfo.getParentId();
                ModuleRelationshipField.SOURCE_DISPLAY_NAME.getName();
                List<String> formFields = new ArrayList<>(Arrays.asList(ModuleRelationshipField.SOURCE_DISPLAY_NAME.getName(), ModuleRelationshipField.DESTINATION_DISPLAY_NAME.getName(), ModuleRelationshipField.SOURCE_CRITERIA.getName(), ModuleRelationshipField.DESTINATION_CRITERIA.getName(), ModuleRelationshipField.SOURCE_FILTER.getName(), ModuleRelationshipField.DESTINATION_FILTER.getName()));
                // True when at least one changed key is one of the six form fields listed above.
                Boolean isDiffContainsFormFields = diff.keySet().stream().anyMatch(formFields::contains);
                // Example: a relationship with source 10 and destination 20, updated under parent
                // 20 with a changed source_filter, gets its display names, filters and criteria
                // swapped; a 10-to-10 relationship is never swapped.
                if ( !(parentId.equals(bean.getSourceModuleID())) && !(bean.getSourceModuleID().equals(bean.getDestinationModuleID())) && isDiffContainsFormFields) {
                    String temp = bean.getSourceDisplayName();
                    bean.setSourceDisplayName(bean.getDestinationDisplayName());
                    bean.setDestinationDisplayName(temp);

                    temp = bean.getSourceFilter();
                    bean.setSourceFilter(bean.getDestinationFilter());
                    bean.setDestinationFilter(temp);

                    // Criteria are JSONArrays rather than strings, so they need their own
                    // temporary instead of reusing the String temp.
                    JSONArray criteriaObj = bean.getSourceCriteria();
                    bean.setSourceCriteria(bean.getDestinationCriteria());
                    bean.setDestinationCriteria(criteriaObj);
                }
            }
        }

        if ( EntityOperation.ADD.equals(apiRequest.operation) ) {
            // A fixed limit that does not come from configuration.
            Long maxCITypeRelationshipLimit = 20L;
            Long sourceModuleId             = bean.getSourceModuleID();
            Long destinationModuleId        = bean.getDestinationModuleID();
            // The display names are used only to fill in the limit error message.
            String sourceModuleName         = CustomModuleUtil.getModuleDetails(sourceModuleId).getDisplaySingularName();
            String destinationModuleName    = CustomModuleUtil.getModuleDetails(destinationModuleId).getDisplaySingularName();
            
                // size() is an int and the limit a Long, so the comparison unboxes and is numeric;
                // the source module is checked first, so when both modules are at the limit the
                // error names the source.
                if ( AssociationUtil.getInstance().getModRelIdForModule(sourceModuleId).size() == maxCITypeRelationshipLimit ) {
                    throw new SDPAPIException("ae.cmdb.citype.relationship.limit.exceeded", new Object[] {sourceModuleName, maxCITypeRelationshipLimit}, 4018, "relationships");
                }
                
                else if ( AssociationUtil.getInstance().getModRelIdForModule(destinationModuleId).size() == maxCITypeRelationshipLimit ) {
                    throw new SDPAPIException("ae.cmdb.citype.relationship.limit.exceeded", new Object[] {destinationModuleName, maxCITypeRelationshipLimit}, 4018, "relationships");
                }
                
            
        }

        // The parent validation runs only after the swap and the limit checks, and its result is
        // returned.
        return super.validate(diff, currentBean, apiRequest);

    }

    @Override
    public void validateAndPreProcess (EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        ModuleRelationship newBeanObj = (ModuleRelationship)newBean;
        // A missing or empty fields array leaves the bean's fields as they are.
        if ( newBeanObj.getFields() != null && !newBeanObj.getFields().isEmpty() ) {
            JSONArray fields = newBeanObj.getFields();
            JSONArray updatedFields = new JSONArray();
            List<Long> fieldIds = new ArrayList<>();
            List<String> fieldNames = new ArrayList<>();
            for ( int i = 0; i < fields.length() ; i++ ) {
                JSONObject fieldObj = fields.getJSONObject(i);
                // An entry with an id is matched by id alone; a name is used only when there is no
                // id, and entries with neither are ignored.
                if ( fieldObj.has("id") ) {
                    fieldIds.add(fieldObj.getLong("id"));
                }
                else if ( fieldObj.has("name") ) {
                    fieldNames.add(fieldObj.getString("name"));
                }
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
            Criteria criteria = null;
            if ( !fieldIds.isEmpty() ) {
                criteria = SDPAPIUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"), fieldIds.toArray(), QueryConstants.IN));
            }
            if ( !fieldNames.isEmpty() ) {
                criteria = SDPAPIUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("ColumnAliases","API_NAME"),fieldNames.toArray(),QueryConstants.IN),false);
            }
            // Only published fields of the ci_type_association category match, so requested IDs or
            // names outside it are silently dropped rather than rejected.
            criteria = SDPAPIUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("ColumnAliases","STATUS"),AdditionalFieldUtil.getFieldStatusId("published"),QueryConstants.EQUAL));
            criteria = SDPAPIUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("ColumnAliases","CATEGORY_ID"),CustomModuleUtil.getCategoryId("ci_type_association"),QueryConstants.EQUAL));

            selectQuery.setCriteria(criteria);

            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            Iterator iterator = dataObject.getRows("ColumnAliases");
            Entity udfEntity = Entity.getByName("udf_field");
            while ( iterator.hasNext() ) {
                Row row = (Row) iterator.next();
                Long fieldId = row.getLong("COLUMNALIASESID");
                // Each matching alias becomes a temporary udf_field bean, in the order the rows
                // come back rather than the request's order.
                EntityBeanObject entityBeanObject = EntityBeanUtil.getTempObject(udfEntity,fieldId);
                updatedFields.put(entityBeanObject);
            }
            // The resolved list replaces the request's fields entirely, so unmatched entries
            // disappear from the bean.
            newBean.put("fields",updatedFields);
        }
        // The parent pre-processing runs after the rewrite and so sees only the resolved fields.
        super.validateAndPreProcess(oldBean,newBean);
    }

}
