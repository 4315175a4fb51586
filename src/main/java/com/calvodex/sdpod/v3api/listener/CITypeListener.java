/*
 * Keeps report modules, child CI types and child layouts in step with changes to a CI type. Before
 * a delete, the callbacks store the type's report module ids (when reports are supported) and its
 * direct child types on the request. Before an update that carries layouts, they queue pre-DB
 * operations. These drop mappings of custom fields that left the layout and strip this type's
 * fields from its child types' mappings and default layouts. After the database write, the add,
 * update and delete handlers create, rename or remove report modules and delete child types, and
 * the entity meta cache is then cleared.
 */
package com.calvodex.sdpod.v3api.listener;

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
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.CIType;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.ModuleConfigurationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CITypeListener implements EntityListener {

    private static final Logger LOGGER = Logger.getLogger(CITypeListener.class.getName());

    /**
     * Built once when the class loads from the server root directory, and ends with a file
     * separator.
     */
    public static final String DOCUMENT_PATH = SDDataManager.getInstance().getRootDir() + "webapps" + File.separator +
            "ROOT" + File.separator + "doctool" + File.separator + "client_data" + File.separator + "entities" + File.separator;

    @Override
    public void beforeDBEvent(EntityEvent entityEvent) throws Exception  {

        EventType type = entityEvent.getType();

        if (type.equals(EventType.DELETE)) {

            EntityBeanObject entityJSON = entityEvent.old_ro_beanobj;
            Long entityId = entityJSON.getId();

            SDModuleDetail moduleDetails = CustomModuleUtil.getModuleDetails(entityId);

            // Ids are stored only for report-supported types; otherwise the transient value stays
            // unset and `doDeleteOperations` deletes no report modules.
            if (moduleDetails.isReportSupported()) {
                entityEvent.request.setTransientValue("REPORT_MODULE_ID", CustomModuleUtil.getReportIdForModule(entityId));
            }

            // Matches only modules whose parent id is this type's id, so only direct children are
            // collected here.
            Predicate<SDModuleDetail> predicate = (module) -> entityId.equals(module.getParentId());
            List<SDModuleDetail> childModules = CustomModuleUtil.getModuleListByPredicate(predicate);

            // Collected before the delete so that `deleteChildCIType` can read the list in
            // `afterDBEvent`.
            entityEvent.request.setTransientValue("childCITypes", childModules);
        }

        if (type.equals(EventType.UPDATE) && entityEvent.new_beanobj.optJSONArray("layouts") != null) {

            // Both calls only queue pre-DB operations on the request. Nothing is deleted until the
            // update itself runs. An update without layouts changes no fields, so nothing is queued.
            deleteRemovedFieldsFromLayout(entityEvent.request, entityEvent.new_beanobj);
            removeFieldMappingIfMappedToCIType(entityEvent.new_beanobj, entityEvent.request);
        }
    }

    @Override
    public void afterDBEvent(EntityEvent entityEvent) throws Exception  {

        EventType type = entityEvent.getType();

        switch (type) {
            // Event types without a case do nothing here, but still reach the cache invalidation
            // below.
            case ADD : doAddOperations(entityEvent);
                break;

            case UPDATE : doUpdateOperations(entityEvent);
                break;

            case DELETE : doDeleteOperations(entityEvent);
                break;
        }

        // Runs after every event, whichever branch ran, so later reads of entity metadata pick up
        // the change.
        CustomModuleUtil.invalidateEntityMetaCache();
    }

    /**
     * For report-supported types, writes a `Report_Modules` row, a tabular-report mapping and an
     * `EntityReportModule` link in one `DataObject`, then adds a matrix-report mapping.
     */
    private void doAddOperations(EntityEvent entityEvent) throws Exception {

        EntityBeanObject ebo = entityEvent.new_beanobj;

        boolean isReportSupported = ModuleConfigurationUtil.isReportSupported(ebo.getId());

        if (isReportSupported) {

            DataObject dob = DataAccessUtil.getInstance().constructDataObject();
            Row reportRow = new Row("Report_Modules");
            reportRow.set("MODULE_NAME", ebo.getString("display_name"));

            reportRow.set("ENTITY_NAME", ebo.getString("name"));

            // Only a CI type with a parent has its report module placed under the parent's one; a
            // top-level type gets a report module with no parent.
            if (!ebo.isNull("parent")) {
                // The parent's report module is looked up by the parent type's name.
                Long parentReport = CustomModuleUtil.getReportIdForModule(ebo.getEntityBeanObject("parent").getString("name"));
                reportRow.set("PARENT_ID", parentReport);
            }
            reportRow.set("IS_API", true);

            Row reportModuleMapping = new Row("ReportModuleMapping");
            reportModuleMapping.set("TYPE_ID", Long.valueOf(ReportAPI.getInstance().getReportType("Tabular Reports")));
            // `MODULE_ID` is read from the report row before `fillGeneratedValues` runs; both rows
            // sit in the same `DataObject` and are added together.
            reportModuleMapping.set("MODULE_ID", reportRow.get("MODULE_ID"));

            dob.addRow(reportRow);
            dob.addRow(reportModuleMapping);

            // After generated values are filled, the report row is fetched again so its
            // `MODULE_ID` can be stored in the entity link row.
            DataAccessUtil.getInstance().fillGeneratedValues(dob);

            reportRow = dob.getFirstRow("Report_Modules");
            Long moduleId = reportRow.getLong("MODULE_ID");
            Row entityReportModuleRow = new Row("EntityReportModule");
            entityReportModuleRow.set("ENTITY_ID", ebo.getId());
            entityReportModuleRow.set("REPORT_ID", moduleId);
            dob.addRow(entityReportModuleRow);

            // All three rows are persisted in this single add call.
            ResourcesUtil.getInstance().add(dob);

            // Runs after the add above, because it looks up the stored `Report_Modules` row by
            // `ENTITY_NAME`.
            addMatricReportForCIType(ebo);
        }
    }

    /**
     * Renames the type's report module when `display_name` is among the changed fields; other
     * changes and unsupported types are ignored.
     */
    private void doUpdateOperations(EntityEvent entityEvent) throws Exception {

        Map<String, FieldDiff> diffValues = entityEvent.differingValues;
        EntityBeanObject entityJSON = entityEvent.new_beanobj;

        boolean isReportSupported = ModuleConfigurationUtil.isReportSupported(entityJSON.getId());

        if (isReportSupported && diffValues != null) {

            // This overload looks the report module up by the type's `name`, not its display name.
            Long reportId = CustomModuleUtil.getReportIdForModule(entityJSON.getString("name"));

            if (diffValues.containsKey("display_name")) {
                String displayName = entityJSON.getString("display_name");
                ReportAPI.getInstance().updateReportModuleName(reportId, displayName);
            }
        }
    }

    /**
     * Child types are deleted first, whether or not the parent delete succeeded. Report modules
     * are removed only after a successful delete with stored ids.
     */
    private void doDeleteOperations(EntityEvent entityEvent) throws Exception {

        deleteChildCIType(entityEvent);

        ArrayList<Long> reportModuleIds = (ArrayList<Long>) entityEvent.request.getTransientValue("REPORT_MODULE_ID");

        if (entityEvent.isDeleteSuccess() && reportModuleIds != null && !reportModuleIds.isEmpty()) {
            for (Long reportModuleId : reportModuleIds) {
                ReportAPI.getInstance().deleteReportModule(reportModuleId);
            }
        }
    }


    private void addMatricReportForCIType(EntityBeanObject ebo) throws Exception {

        DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
        Row reportModuleMapping = new Row("ReportModuleMapping");
        reportModuleMapping.set("TYPE_ID", Long.valueOf(ReportAPI.getInstance().getReportType("Matrix Reports")));
        // Finds the report module written in `doAddOperations` by matching `ENTITY_NAME` to the
        // type's `name`.
        Long moduleId = DataAccessUtil.getInstance().get("Report_Modules", new Criteria(new Column("Report_Modules", "ENTITY_NAME"), ebo.getString("name"), QueryConstants.EQUAL)).getRow("Report_Modules").getLong("MODULE_ID");
        reportModuleMapping.set("MODULE_ID", moduleId);
        dObj.addRow(reportModuleMapping);

        ResourcesUtil.getInstance().add(dObj);
    }

    /**
     * Deletes each stored child type through the `ci_type` delete API as the current user.
     */
    private void deleteChildCIType(EntityEvent entityEvent) throws Exception {

        EntityBeanObject ebo = entityEvent.old_ro_beanobj;
        CIType ciType  = (CIType) (Object) ebo;

        List<SDModuleDetail> childModules = (List<SDModuleDetail>) entityEvent.request.getTransientValue("childCITypes");

        for (SDModuleDetail childModule : childModules) {
            APIRequest deleteRequest = SDPAPIUtil.invokeDeleteAPI("ci_type", childModule.getId(), null, ServiceDeskUtil.getInstance().getUserId(),
                                                    false, false, false, null);

            // The first failed child delete throws error 4004 with this type's name, and any later
            // children are not attempted.
            if (!SDPAPIUtil.isAPICallSuccessfull(deleteRequest)) {
                throw new SDPAPIException(4004, ciType.getName());
            }
        }
    }

    /**
     * Queues removal of mappings for custom fields that this type's first layout no longer holds.
     * For example, if the layout lists fields `a` and `b` while the type maps removable custom
     * fields `a`, `b` and `c`, only `c`'s id is queued.
     */
    private void deleteRemovedFieldsFromLayout(APIRequest request, EntityBeanObject entityJSON) throws Exception {

        Layout layout = Layout.parse(entityJSON.getJSONArray("layouts").getJSONObject(0));
        // Only the first entry of `layouts` is read here.
        List<String> fieldNames = layout.getFieldNames();

        SelectQuery query  = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        Join join = new Join("ColumnAliases","EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[] {"FIELD_ID"},Join.LEFT_JOIN);
        query.addJoin(join);
        query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        query.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
        query.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));

        Criteria crit  = new Criteria(Column.getColumn("EntityFieldMapping","ENTITY_ID"), entityJSON.getId(), QueryConstants.EQUAL);
        // Mappings flagged as not removable are excluded, so they are never queued.
        crit = crit.and(new Criteria(Column.getColumn("EntityFieldMapping","IS_REMOVABLE"), Boolean.valueOf(false), QueryConstants.NOT_EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("ColumnAliases","API_NAME"), fieldNames.toArray(), QueryConstants.NOT_IN));
        crit = crit.and(new Criteria(Column.getColumn("ColumnAliases","IS_UDF"), true, QueryConstants.EQUAL));

        query.setCriteria(crit);

        DataObject dobj = DataAccessUtil.getInstance().get(query);

        List<Long> removedFields = new ArrayList<>();

        // A query with no matching rows returns no `ColumnAliases` table, which leaves the list
        // empty.
        if (dobj.containsTable("ColumnAliases")) {
            Iterator<Row> rows = dobj.getRows("ColumnAliases");

            while (rows.hasNext()) {
                Row row = rows.next();
                removedFields.add(row.getLong("COLUMNALIASESID"));
            }
        }

        // Nothing is queued when no field was removed.
        if (!removedFields.isEmpty()) {
            Criteria deleteCriteria = new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), removedFields.toArray(), QueryConstants.IN);
            request.addToPreDBOperations(deleteCriteria);
        }
    }

    /**
     * Takes every field in this type's layouts and queues deletion of the same fields' mappings on
     * its child types, along with matching edits to the children's default layout sections. Fields
     * are matched by id when they have one, and by name otherwise.
     */
    private void removeFieldMappingIfMappedToCIType(EntityBeanObject entityBeanObject, APIRequest request) throws Exception {

        Long currentTypeId = entityBeanObject.getId();

        List<Long> childModules =  CustomModuleUtil.getChildModules(currentTypeId);

        // Collect the fields of the current type's layouts
        JSONArray layoutArray = entityBeanObject.optJSONArray("layouts");
        Set<Long> fieldIds =  new HashSet<>();
        Set<String> fieldNames =  new HashSet<>();
        Criteria deleteCriteria = null;

        for (int i =0; i< layoutArray.length(); i++)
        {
            Layout.parse(layoutArray.getJSONObject(i)).getFields().stream()
                    .forEach(layoutField -> {
                        // A missing or zero id means the field is matched by its name instead.
                        if (layoutField.getId() != null && layoutField.getId() != 0L)
                        {
                            fieldIds.add(layoutField.getId());
                        } else {
                            fieldNames.add(layoutField.getName());
                        }
                    });

        }

        // Id and name matches are OR-ed, then narrowed by AND to child-type mappings that are not
        // flagged as non-removable.
        deleteCriteria = new Criteria(new Column("EntityFieldMapping", "FIELD_ID"), fieldIds.toArray(), QueryConstants.IN);
        deleteCriteria = deleteCriteria.or(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldNames.toArray(), QueryConstants.IN));
        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), childModules.toArray(), QueryConstants.IN));
        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "IS_REMOVABLE"), false, QueryConstants.NOT_EQUAL));

        DeleteQuery deleteQuery = new DeleteQueryImpl("EntityFieldMapping");
        // The left join to `ColumnAliases` makes the `API_NAME` condition usable in this delete.
        deleteQuery.addJoin(new Join("EntityFieldMapping", "ColumnAliases", new String[]{"FIELD_ID"},
                new String[]{"COLUMNALIASESID"}, Join.LEFT_JOIN));

        deleteQuery.setCriteria(deleteCriteria);

        request.addToPreDBOperations(deleteQuery);

        HashMap<Long, JSONArray> changedSections = new HashMap<>();
        JSONArray modifiedFieldArray = null;
        boolean canUpdate = false;

        // Drop those fields from the child modules' default layouts
        for (Long childId : childModules) {

            // Child types without a default layout are skipped.
            JSONObject layoutObj = CustomModuleUtil.getDefaultLayout(request.entity, childId);

            if(layoutObj == null)
                continue;

            JSONArray sections = layoutObj.optJSONArray("sections");

            for (Object section : sections) {
                // Reset for each section, so one section's result cannot carry over to the next.
                modifiedFieldArray = new JSONArray();
                canUpdate = false;
                JSONObject sectionObj = (JSONObject) section;
                JSONArray fields = sectionObj.optJSONArray("fields");

                for (Object field : fields) {
                    JSONObject fieldObj = (JSONObject) field;
                    // `optLong` yields 0 when `id` is absent, so such a field falls through to the
                    // name check.
                    if (fieldObj.optLong("id") != 0 && fieldIds.contains(fieldObj.getLong("id"))) {
                        canUpdate = true;
                        continue;
                    } else if (fieldObj.optString("name") != null && fieldNames.contains(fieldObj.getString("name"))) {
                        canUpdate = true;
                        continue;
                    }

                    // Fields that match neither set are kept in the section's rebuilt field list.
                    modifiedFieldArray.put(fieldObj);
                }

                if (canUpdate) {
                    // Only sections that lost a field are recorded, keyed by section id; a later
                    // section with the same id replaces the earlier entry.
                    changedSections.put(sectionObj.optLong("id"), modifiedFieldArray);
                }
            }
        }

        UpdateQuery updateQuery = null;
        DeleteQuery sectionDeleteQuery =  null;

        for (Map.Entry<Long, JSONArray> entry : changedSections.entrySet()) {
            updateQuery  = new UpdateQueryImpl("SectionConfig");
            JSONArray section = entry.getValue();
            // A section left with no fields is deleted. Otherwise its `FIELDATTRIBUTES` is set to
            // the remaining fields, so a section holding matched `x` and unmatched `y` becomes
            // `[y]`.
            if(section.isEmpty())
            {
                sectionDeleteQuery  = new DeleteQueryImpl("SectionConfig");
                deleteCriteria = new Criteria(new Column("SectionConfig", "SECTION_ID"),entry.getKey(), QueryConstants.EQUAL);
                sectionDeleteQuery.setCriteria(deleteCriteria);
                request.addToPreDBOperations(sectionDeleteQuery);
            } else {
                updateQuery.setUpdateColumn("FIELDATTRIBUTES",section.toString());
                updateQuery.setCriteria(new Criteria(new Column("SectionConfig", "SECTION_ID"),entry.getKey(), QueryConstants.EQUAL));
                request.addToPreDBOperations(updateQuery);
            }
        }
    }
}
