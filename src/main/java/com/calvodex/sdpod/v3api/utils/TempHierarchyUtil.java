package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TempHierarchyUtil {
    private static final Logger LOGGER = Logger.getLogger(TempHierarchyUtil.class.getName());
    private static TempHierarchyUtil util = null;

    /**
     * Lazily creates a single shared instance on first call.
     */
    public static TempHierarchyUtil getInstance(){
        if(util == null){
            util = new TempHierarchyUtil();
        }
        return util;
    }

    /**
     * Removes the mappings of the given layout fields from the child entities where they are marked as removable,
     * and drops those fields from the sections of the child entities' default layouts.
     *
     * @param entityBeanObject the entity bean object containing the product type information
     * @param request the API request object used to manage database operations
     * @throws Exception if an error occurs during the removal process
     */
    public void removeFieldMappingIfMappedToProductType(EntityBeanObject entityBeanObject, APIRequest request) throws Exception {
        Long currentTypeId = entityBeanObject.getId();
        List<Long> childModules = CustomModuleUtil.getChildModules(currentTypeId);
        JSONArray layoutArray = entityBeanObject.optJSONArray("layouts");
        Set<Long> fieldIds = new HashSet<>();
        Set<String> fieldNames = new HashSet<>();
        Criteria deleteCriteria = null;
        for (int i = 0; i < layoutArray.length(); i++) {
            Layout.parse(layoutArray.getJSONObject(i))
                    .getFields()
                    .stream()
                    .forEach(field -> {
                        // Fields with a non-zero id are matched by id; fields with no id or id 0
                        // are matched by API name instead.
                        if (field.getId() != null && field.getId() != 0) {
                            fieldIds.add(field.getId());
                        } else {
                            fieldNames.add(field.getName());
                        }
                    });
        }
        // The OR is built before the two ANDs, so the child-entity and IS_REMOVABLE conditions
        // apply to both the id match and the name match.
        deleteCriteria = new Criteria(new Column("EntityFieldMapping", "FIELD_ID"), fieldIds.toArray(), QueryConstants.IN);
        deleteCriteria = deleteCriteria.or(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldNames.toArray(), QueryConstants.IN));
        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), childModules.toArray(), QueryConstants.IN));
        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "IS_REMOVABLE"), false, QueryConstants.NOT_EQUAL));
        DeleteQuery deleteQuery = new DeleteQueryImpl("EntityFieldMapping");
        // The join is needed because the name alternative tests ColumnAliases.API_NAME, which this
        // table does not hold.
        deleteQuery.addJoin(new Join("EntityFieldMapping", "ColumnAliases", new String[]{"FIELD_ID"}, new String[]{"COLUMNALIASESID"}, Join.LEFT_JOIN));
        deleteQuery.setCriteria(deleteCriteria);
        // The mapping delete is queued before any section update or delete below, so it runs first
        // among these operations.
        request.addToPreDBOperations(deleteQuery);
        HashMap<Long, JSONArray> changedSections = new HashMap<>();
        JSONArray modifiedFieldArray = null, fields, section;
        boolean canUpdate = false;
        // Children without a default layout are skipped, but their mappings are still covered by
        // the delete above.
        for (Long childId : childModules) {
            JSONObject layoutObj = CustomModuleUtil.getDefaultLayout(request.entity, childId);
            if (layoutObj == null) {
                continue;
            }
            JSONArray sections = layoutObj.optJSONArray("sections");
            for (Object section1 : sections) {
                JSONObject sectionObj = (JSONObject) section1;
                // Subform sections are never edited; their fields stay even if they match.
                if (sectionObj.has("is_subform") && sectionObj.getBoolean("is_subform")) {
                    continue;
                }
                // Reset per section so one section's kept fields and flag never leak into the
                // next.
                modifiedFieldArray = new JSONArray();
                canUpdate = false;
                fields = sectionObj.optJSONArray("fields");
                for (Object field : fields) {
                    JSONObject fieldObj = (JSONObject) field;
                    // optLong yields 0 when "id" is absent, so fields without an id fall through
                    // to the name check.
                    if (fieldObj.optLong("id") != 0 && fieldIds.contains(fieldObj.getLong("id"))) {
                        canUpdate = true;
                        continue;
                    } else if (fieldObj.optString("name", null) != null && fieldNames.contains(fieldObj.optString("name"))) {
                        canUpdate = true;
                        continue;
                    }
                    modifiedFieldArray.put(fieldObj);
                }
                // Only sections that lost at least one field are recorded. The map is keyed by
                // section id, so a repeated id keeps the last list built.
                if (canUpdate) {
                    changedSections.put(sectionObj.optLong("id"), modifiedFieldArray);
                }
            }
        }
        UpdateQuery updateQuery = null;
        DeleteQuery deleteSectionQuery = null;
        for (Map.Entry<Long, JSONArray> entry : changedSections.entrySet()) {
            updateQuery = new UpdateQueryImpl("SectionConfig");
            section = entry.getValue();
            // A section left with no fields is deleted rather than saved with an empty field list.
            if (section.isEmpty()) {
                deleteSectionQuery = new DeleteQueryImpl("SectionConfig");
                deleteCriteria = new Criteria(new Column("SectionConfig", "SECTION_ID"), entry.getKey(), QueryConstants.EQUAL);
                deleteSectionQuery.setCriteria(deleteCriteria);
                request.addToPreDBOperations(deleteSectionQuery);
                continue;
            }
            updateQuery.setUpdateColumn("FIELDATTRIBUTES", section.toString());
            updateQuery.setCriteria(new Criteria(new Column("SectionConfig", "SECTION_ID"), entry.getKey(), QueryConstants.EQUAL));
            request.addToPreDBOperations(updateQuery);
        }
    }

    /**
     * Validates the number of user-defined fields (UDFs) and UDF reference fields in a layout.
     *
     * <p>This method checks if the number of fields in the layout exceeds predefined limits for total fields
     * and reference fields. An exception is thrown if the counts exceed the allowed limits.
     *
     * @param currentBean the JSON object representing the current bean that contains the layout information
     * @param request the API request object, which may contain information about the operation being performed
     * @throws Exception if the number of fields or reference fields exceeds the configured limits
     */
    public void validateUdfFieldsLimit(EntityBeanObject currentBean, APIRequest request) throws Exception {
        // The check runs only for add and update requests; other operations skip it.
        if (CommonAPIRequestUtil.isAddOperation(request) || CommonAPIRequestUtil.isUpdateOperation(request)) {
            JSONArray layoutArray = currentBean.optJSONArray("layouts");
            String maxCountOfFieldsObj = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_COUNT_OF_FIELDS_IN_LAYOUT", "asset");
            String maxCountOfReferFieldsObj = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT", "asset");
            // Falls back to 50 fields and 5 refer fields when no config value exists. A
            // non-numeric config value makes Long.valueOf throw.
            Long maxLimitOfFields = maxCountOfFieldsObj != null ? Long.valueOf(maxCountOfFieldsObj) : 50l;
            Long maxLimitOfReferFields = maxCountOfReferFieldsObj != null ? Long.valueOf(maxCountOfReferFieldsObj) : 5l;
            ArrayList<String> referFieldTypes = new ArrayList<>(Arrays.asList("Pick List", "MultiSelect", "Radio", "CheckBox"));
            if (layoutArray != null) {
                // Sets make a field count once even when several layouts contain it, e.g. id 101
                // in two layouts counts as 1.
                Set<Long> fieldIds = new HashSet<>();
                Set<Long> additionalReferFieldIds = new HashSet<>();
                for (int i = 0; i < layoutArray.length(); i++) {
                    JSONObject layout = layoutArray.getJSONObject(i);
                    List<LayoutField> layoutFields = Layout.parse(layout).getFields();
                    for (LayoutField field : layoutFields) {
                        // Fields without an id are resolved by their name
                        Long fieldId = field.getId() != null && field.getId() != 0 ? field.getId() : AssetFieldUtil.getInstance().getFieldIdByName(field.getName());
                        String fieldType = AssetFieldUtil.getInstance().getFieldTypeById(fieldId);
                        Boolean isUDF = AssetFieldUtil.getInstance().isUDFByID(fieldId);
                        // Only UDFs count toward either limit; refer-type UDFs count toward both.
                        if (CommonUtil.isValidBoolean(isUDF)) {
                            if (referFieldTypes.contains(fieldType)) {
                                additionalReferFieldIds.add(fieldId);
                            }
                            fieldIds.add(fieldId);
                        }
                    }
                }
                // The limits are exclusive: 50 fields pass and 51 fail. If both limits are
                // exceeded, only the field-count error is thrown.
                if (fieldIds.size() > maxLimitOfFields) {
                    throw new SDPAPIException("asset.field.limit.exceeded", new Object[]{maxLimitOfFields}, 4018, "fields");
                } else if (additionalReferFieldIds.size() > maxLimitOfReferFields) {
                    throw new SDPAPIException("asset.refer.field.limit.exceeded", new Object[]{maxLimitOfReferFields}, 4018, "fields");
                }
            }
        }
    }

    /**
     * Deletes fields that are not part of the provided layout details from the specified entity ID.
     *
     * <p>This method queries the database to find user-defined fields (UDFs) associated with the entity
     * that are removable and do not match the field names in the given layout. It then marks these fields
     * for deletion and updates the request accordingly.
     *
     * @param request the API request object that holds the operations to be performed
     * @param entityJSON the JSON object containing the entity details, including the ID and layout information
     * @throws Exception if an error occurs during the query or deletion process
     */
    public static void deleteRemovedFieldsFromLayout(APIRequest request, EntityBeanObject entityJSON) throws Exception {
        // Only the first layout is read, so fields named only in later layouts are treated as
        // absent.
        Layout layout = Layout.parse(entityJSON.getJSONArray("layouts").getJSONObject(0));
        List<String> fieldNames = layout.getFieldNames();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        Join j = new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN);
        query.addJoin(j);
        query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        query.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
        query.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));
        Criteria crit = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityJSON.getId(), QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("EntityFieldMapping", "IS_REMOVABLE"), false, QueryConstants.NOT_EQUAL));
        // Selects the entity's UDF mappings whose API names do not appear in that layout.
        crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldNames.toArray(), QueryConstants.NOT_IN));
        crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL));
        query.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        List<Long> removedFields = new ArrayList<>();
        // The table is missing from the result when no row matched, so this guard leaves the list
        // empty.
        if (dobj.containsTable("ColumnAliases")) {
            Iterator<Row> rows = dobj.getRows("ColumnAliases");
            while (rows.hasNext()) {
                Row row = rows.next();
                removedFields.add(row.getLong("COLUMNALIASESID"));
            }
        }
        // Nothing is queued when no field matched.
        if (!removedFields.isEmpty()) {
            Criteria deleteCriteria = new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), removedFields.toArray(), QueryConstants.IN);
            request.addToPreDBOperations(deleteCriteria);
        }
    }
}
