/*
 * Keeps reports, field records, stored files and generated API documentation in step with changes
 * to custom module definitions. Before a database write, beforeDBEvent checks deletes and status
 * changes and throws SDPAPIException with code 4001 to stop them. For deletes it also saves data
 * the delete will remove, storing it on the request as transient values. After the write,
 * afterDBEvent dispatches on the event type: adds build a report module and its columns, updates
 * diff the field list by id to change report columns, and deletes use the stored values to drop
 * tables, remove field rows and flag files as deleted. The delete path needs both methods to run
 * on the same request, in that order.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.ModuleConfigurationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleListener implements EntityListener {

    private static final Logger LOGGER = Logger.getLogger(ModuleListener.class.getName());
    /**
     * Directory under the server root that holds the generated API documentation. It ends with a
     * separator, so file names such as RestApi.txt or a module's name plus ".txt" are appended
     * directly. generateAPIDoc, updateAPIDoc and deleteAPIDoc all build their paths from it.
     */
    public static final String DOCUMENT_PATH = SDDataManager.getInstance().getRootDir() + "webapps" + File.separator + "ROOT" + File.separator + "doctool" + File.separator + "client_data" + File.separator + "entities" + File.separator;

    /**
     * Runs before the change is written. For DELETE it first refuses deletes that other records
     * still depend on, then reads everything the post-delete cleanup needs while the rows still
     * exist. For UPDATE it only checks status changes. Other event types pass through untouched.
     */
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        EventType type = event.getType();
        if (type.equals(EventType.DELETE)) {
            // The read-only state of the module as it was before the delete; the category, id,
            // name and primary field all come from it.
            EntityBeanObject entityJSON = event.old_ro_beanobj;
            // Storing the category config bean for dropping the module tables later
            EntityBeanObject categoryBean = entityJSON.getEntityBeanObject("category");
            Long catId = categoryBean.getId();
            Long entityId = entityJSON.getId();
            // Stored even when fields are shareable; doDeleteOperations reads its current_table
            // and current_multiselect_table keys, but only when the category's field_shareable
            // setting is false.
            EntityBeanObject configBean = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(catId, entityId);
            event.request.setTransientValue("categoryConfigBean", configBean);

            // If the fields are shared with the category then the field records for that field in the category config tables will not be removed on module deletion
            Boolean fieldShareable = (Boolean) AdditionalFieldUtil.getConfig(categoryBean.getString("name"), "field_shareable");
            // Only an explicit false runs this block. A null setting is treated like shareable, so
            // no field ids are stored and doDeleteOperations skips field deletion.
            if (Boolean.FALSE.equals(fieldShareable)) {
                // Taking the records of module fields which are going to be removed and storing the field ids in the transient value
                List<String> fieldNames = Arrays.asList("title", "description");
                Criteria criteria = new Criteria(new Column("ColumnAliases", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(new Column("ColumnAliases", "IS_UDF"), false, QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(new Column("ColumnAliases", "API_NAME"), fieldNames.toArray(), QueryConstants.IN));

                DataObject dobj = DataAccessUtil.getInstance().get("ColumnAliases", criteria);
                Iterator<Row> columnAliasRows = dobj.getRows("ColumnAliases");
                List<Long> fieldIdstoIgnore = new ArrayList<>();
                columnAliasRows.forEachRemaining(columnAliasRow -> {
                    fieldIdstoIgnore.add(columnAliasRow.getLong("COLUMNALIASESID"));
                });

                // Every field mapped to this entity except the title and description aliases is
                // gathered. doDeleteOperations later uses these FIELD_ID values to delete rows
                // both from EntityFieldMapping and from ColumnAliases by COLUMNALIASESID.
                criteria = new Criteria(new Column("EntityFieldMapping", "FIELD_ID"), fieldIdstoIgnore.toArray(), QueryConstants.NOT_IN);
                criteria = criteria.and(new Criteria(new Column("EntityFieldMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL));

                dobj = DataAccessUtil.getInstance().get("EntityFieldMapping", criteria);
                Iterator<Row> efmRows = dobj.getRows("EntityFieldMapping");
                List<Long> fieldIds = new ArrayList<>();
                efmRows.forEachRemaining(efmRow -> {
                    fieldIds.add(efmRow.getLong("FIELD_ID"));
                });
                event.request.setTransientValue("fieldIdsToDelete", fieldIds);
            }
            SDModuleDetail moduleDetails = CustomModuleUtil.getModuleDetails(entityId);
            // Sub-form and sub-entity modules cannot be deleted while any SubEntityMapping row
            // still names this entity as its sub entity.
            if(moduleDetails.getEntityType() != null && (moduleDetails.getEntityType().equals("sub_form") || moduleDetails.getEntityType().equals("sub_entity")) ) {
                if(moduleDetails != null && moduleDetails.getEntityType() != null && (moduleDetails.getEntityType().equals("sub_entity")||moduleDetails.getEntityType().equals("sub_form")) ){
                    Criteria criteria = new Criteria(new Column("SubEntityMapping","SUB_ENTITY_ID"), entityId, QueryConstants.EQUAL);
                    DataObject dataObject = DataAccessUtil.getInstance().get("SubEntityMapping", criteria);
                    if(!dataObject.isEmpty()){
                        throw new SDPAPIException("custom.config.delete", 4001);
                    }
                }
            }
            // Configuration and sub-form modules cannot be deleted while any field alias points to
            // this entity through REFERENCE_ENTITY_ID. A sub-form module therefore has to pass
            // both this check and the one above.
            if(moduleDetails != null && moduleDetails.getEntityType() != null && (moduleDetails.getEntityType().equals("configuration") || moduleDetails .getEntityType().equals("sub_form"))){
                Criteria criteria = new Criteria(new Column("ColumnAliases","REFERENCE_ENTITY_ID"), entityId, QueryConstants.EQUAL);
                DataObject dataObject = DataAccessUtil.getInstance().get("ColumnAliases",criteria);
                if(!dataObject.isEmpty()){
                    throw new SDPAPIException("custom.config.delete", 4001);
                }
            }
            // The primary field's table name is kept because the field can no longer be resolved
            // once the module is gone. doDeleteOperations uses it only for configuration modules.
            if (!entityJSON.isNull("primary_field")) {
                Field primaryField = EntityFields.getFieldByName(Entity.getByName(entityJSON.getString("name")), entityJSON.getString("primary_field"));
                event.request.setTransientValue("aPlusTableName", primaryField.getTableName());
            }
            // The list of report ids is stored; doDeleteOperations deletes each report module, but
            // only if the delete itself succeeded.
            if (moduleDetails.isReportSupported()) {
                event.request.setTransientValue("REPORT_MODULE_ID", CustomModuleUtil.getReportIdForModule(entityId));
            }
            // storing UDF and Inline image file recordids to delete in  transient value.
            Entity entity = Entity.getByName(entityJSON.getString("name"));
            List<String> fileUploadColumnNames = new ArrayList<>();
            // Takes the first UDF holder field of the module's entity, so the entity must have at
            // least one; its dynamic fields describe the module's additional fields.
            Field holderField = EntityFields.getUDFHolderFields(entity).get(0);
            Map<String,Field> dynamicFields = UDFValueHandler.getDynamicFields(holderField);
            String tableName = null;
            List<Long> udfFileIdsToDelete = new ArrayList<>();
            if(dynamicFields != null && !dynamicFields.isEmpty())
            {
                for(Map.Entry<String, Field> entry : dynamicFields.entrySet())
                {
                    DynamicField field = (DynamicField) entry.getValue();
                    // Only dynamic fields that reference the attachment entity hold uploaded
                    // files. tableName keeps the table of the last matching field, and every
                    // collected column is read from that one table.
                    if(field.getRefEntityName() != null && field.getRefEntityName().equals("attachment"))
                    {
                        fileUploadColumnNames.add(field.getColumnName());
                        tableName = field.getTableName();

                    }
                }
                // When no field references attachments, tableName stays null, no query runs, and
                // the stored list is empty.
                if(tableName != null)
                {
                    // Only rows that belong to this module's instances are read. Null file columns
                    // are skipped below.
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                    for(String columnName : fileUploadColumnNames)
                    {
                        selectQuery.addSelectColumn(new Column(tableName,columnName));
                    }
                    // INSTANCE_ID is selected because it is the join key to CustomModuleInstance,
                    // whose ENTITY_ID restricts the rows to this module.
                    selectQuery.addSelectColumn(new Column(tableName,"INSTANCE_ID"));
                    selectQuery.addJoin(new Join(tableName,"CustomModuleInstance",new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"},Join.LEFT_JOIN));
                    selectQuery.setCriteria(new Criteria(new Column("CustomModuleInstance","ENTITY_ID"),entityId,QueryConstants.EQUAL));
                    DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
                    if (!dataObject.isEmpty()) {
                        Iterator<Row> rows = dataObject.getRows(tableName);
                        while (rows.hasNext()) {
                            Row row = rows.next();
                            for(String columnName : fileUploadColumnNames)
                            {
                                // Each non-null file column value is an attachment id. For
                                // example, two file columns over three rows with one empty cell
                                // yield five ids.
                                if(row.getLong(columnName)!=null) {
                                    udfFileIdsToDelete.add(row.getLong(columnName));
                                }
                            }
                        }
                    }
                }
            }
            // Set even when empty, so doDeleteOperations always finds a list here and decides by
            // its size.
            event.request.setTransientValue("UDF_FILE_IDS_TO_DELETE",udfFileIdsToDelete);
            // Collects the MEDIAID of every inline image stored against this module's instances;
            // doDeleteOperations flags these ids as deleted in MediaDetails.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomModuleInstanceImages"));
            selectQuery.addSelectColumn(new Column("CustomModuleInstanceImages","MEDIAID"));
            Join join = new Join("CustomModuleInstanceImages","CustomModuleInstance",new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"},Join.LEFT_JOIN);
            selectQuery.setCriteria(new Criteria(new Column("CustomModuleInstance","ENTITY_ID"),entityId,QueryConstants.EQUAL));
            selectQuery.addJoin(join);
            List<Long> inlineImageIdsToDelete = new ArrayList<>();
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("CustomModuleInstanceImages");
                rows.forEachRemaining(inlineImageRow -> {
                    inlineImageIdsToDelete.add(inlineImageRow.getLong("MEDIAID"));
                });
            }
            event.request.setTransientValue("INLINE_IMAGE_IDS_TO_DELETE",inlineImageIdsToDelete);
        }
        // For updates, an active configuration module cannot have its status changed while any
        // field alias still references it. Edits that leave status alone pass, because the check
        // requires a status entry in differingValues.
        if (type.equals(EventType.UPDATE)){

            EntityBeanObject entityJSON  = event.new_beanobj;
            Long entityId = entityJSON.getId();
            SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(entityId);
            if(moduleDetail != null && moduleDetail.getEntityType() != null && moduleDetail.getEntityType().equals("configuration") && moduleDetail.isActive() && event.differingValues.containsKey("status")){
                Criteria criteria = new Criteria(new Column("ColumnAliases","REFERENCE_ENTITY_ID"), entityId, QueryConstants.EQUAL);
                DataObject dataObject = DataAccessUtil.getInstance().get("ColumnAliases",criteria);
                if(!dataObject.isEmpty()){
                    throw new SDPAPIException("custom.config.status", 4001);
                }
            }
        }
}

    /**
     * Runs after the write. Deletes read the old bean and every other type reads the new one.
     * Event types without a case here do nothing.
     */
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EventType type = event.getType();
        EntityBeanObject entityBeanObject = type != EventType.DELETE ? event.new_beanobj : event.old_ro_beanobj;
        entityBeanObject.getString("display_name");
        entityBeanObject.getString("name");
        entityBeanObject.getString("api_plural_name");
        // entity_type is null when the bean lacks the key; only the delete path uses it, comparing
        // it with "configuration".
        String entityType = entityBeanObject.has("entity_type") ? entityBeanObject.getString("entity_type") : null;
        switch (type) {
            case ADD:
                doAddOperations(event);
                break;

            case UPDATE:
                doUpdateOperations(event);
                break;

            case DELETE:
                doDeleteOperations(event, entityType);
                break;

            case MARKED_AS_DELETED:
                doMarkedAsDeleteOperations(event);
                break;

        }
    }

    /**
     * Creates the category config for modules whose fields are not shareable, then, when reports
     * are supported, a report module with its columns and a mapping row. Configuration modules are
     * also registered with ZRUDFHandler.
     */
    private void doAddOperations(EntityEvent event) throws Exception {
        EntityBeanObject ebo = event.new_beanobj;
        boolean isReportSupported = ModuleConfigurationUtil.isReportSupported(ebo.getId());
        Long catId = ebo.getEntityBeanObject("category").getId();
        EntityBeanObject categoryBean = SDPAPIUtil.getEntityBeanObject("entity_category", catId);
        Boolean fieldShareable = (Boolean) AdditionalFieldUtil.getConfig(categoryBean.getString("name"), "field_shareable");
        // A null entity id asks for the category-wide config, used when fields are shareable or
        // the setting is unset. When the setting is false, the entity id is passed and a
        // per-entity config is created below, replacing the bean that was looked up.
        Long entityId = !Boolean.FALSE.equals(fieldShareable) ? null : ebo.getId();
        EntityBeanObject configBean = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(catId, entityId);
        if (Boolean.FALSE.equals(fieldShareable)) {
            configBean = CustomModuleUtil.addAndGetEntityCategoryConfig(ebo.getString("name"), entityId, categoryBean);
        }
        if (isReportSupported) {
            // current_table of the config is the table that holds the module's additional field
            // values; it becomes the additional fields submodule.
            String tableName = configBean.getString("current_table");
            Entity templateEntity = Entity.getByName(ebo.getString("name"));
            Field templateIdField = templateEntity.getIdentifierField();
            String mainTable = templateIdField.getTableName();
            String mainColumn = templateIdField.getColumnName();
            String name = ebo.getString("display_name");
            Long parentReportId = null;
            Long parentSubModuleId = null;
            if (!ebo.isNull("parent")) {
                // For a child module, the first report id of the parent module and its base
                // submodule are fetched, so the id column can be tied to the parent's submodule.
                parentReportId = CustomModuleUtil.getReportIdForModule(ebo.getEntityBeanObject("parent").getId()).get(0);
                parentSubModuleId = ReportAPI.getInstance().getSubModuleID(parentReportId, null);
            }
            Long moduleId = ebo.getId();
            // Filters the report to rows of this module. For example, main table T, module column
            // M and module id 42 give "(T.M = 42)".
            String crit = "(" + mainTable + "." + templateEntity.getFieldByName("module").getColumnName() + " = " + moduleId + ")";
            Long reportId = ReportAPI.getInstance().addReportModule(name, parentReportId, name, mainTable, mainTable, crit, "LEFT", "Tabular Reports");
            // The submodule joins the additional fields table to the main table on the identifier
            // column. doUpdateOperations looks it up by this exact name, "Report_" + reportId + "
            // Additional Fields", so the two must stay identical.
            Long addlFieldsSubModule = ReportAPI.getInstance().addSubModule(reportId, "Report_" + reportId + " Additional Fields", tableName, tableName, mainTable + "." + mainColumn + "=" + tableName + "." + mainColumn, "LEFT");
            // A null submodule name returns the report's base submodule, the one built on the main
            // table.
            Long subModuleId = ReportAPI.getInstance().getSubModuleID(reportId, null);
            // The identifier column gets order 1 and maps to the additional fields submodule.
            ReportAPI.getInstance().addReportColumnDetails(subModuleId, mainColumn, null, templateIdField.getDisplayKey(), null, false, false, addlFieldsSubModule, Long.class.getName(), 1L, false, null);
            addModuleFieldsToReportColumns(templateEntity, ebo.getJSONArray("fields"), reportId, subModuleId, addlFieldsSubModule, parentSubModuleId);
            DataObject dob = DataAccessUtil.getInstance().constructDataObject();
            // Links the module to its new report in EntityReportModule.
            Row mappingRow = new Row("EntityReportModule");
            mappingRow.set("ENTITY_ID", moduleId);
            mappingRow.set("REPORT_ID", reportId);
            dob.addRow(mappingRow);
            ResourcesUtil.getInstance().add(dob);
        }
        // Configuration modules register their TITLE column of CustomModuleInstance with
        // ZRUDFHandler; the false flag differs from the true passed when the primary field changes
        // in doUpdateOperations.
        if (CustomModuleConstants.CustomEntityType.CONFIGURATION.equals(CustomModuleUtil.getModuleDetails(ebo.getString("name")).getCustomEntityType())) {
            ZRUDFHandler zRUDFHandler = ZRUDFHandler.getInstance();
            zRUDFHandler.updateCustomConfigurationEntriesInXml("TITLE", ebo.getString("name"), "CustomModuleInstance", false);
        }
    }

    /**
     * Adds report columns for the identifier, each module field and the created_by and
     * created_time fields, numbering them through orderId. Any exception is logged and swallowed,
     * so the module add still completes even if columns are missing.
     */
    private void addModuleFieldsToReportColumns(Entity templateEntity, JSONArray jsonArray, Long reportModuleId, Long baseSubModuleId, Long addlSubModuleId, Long parentSubModuleId) {
        try {
            Long orderId = 1L;
            int len = jsonArray.length();
            Field idField = EntityFields.getIdentifierField(templateEntity);
            if (parentSubModuleId == null) {
                // With no parent report, -1 is passed as the submodule mapping of the identifier
                // column, the same value used for columns with no mapping.
                parentSubModuleId = -1L;
            }
            ReportAPI.getInstance().addReportColumnDetails(baseSubModuleId, idField.getColumnName(), null, idField.getDisplayKey(), null, false, true, parentSubModuleId, Long.class.getName(), orderId++, false, null);
            for (int i = 0; i < len; i++) {
                EntityBeanObject udfEbo = ((EntityBeanObject)jsonArray.getJSONObject(i));
                // The notFilled and partialObject flags are set on the clone rather than on the
                // element of the event's fields array.
                EntityBeanObject udfBean = (EntityBeanObject)udfEbo.clone();
                udfBean.setNotFilled(true);
                udfBean.setPartialObject(true);
                orderId = addReportColumnsForEntityBean(udfBean, templateEntity, orderId, reportModuleId, baseSubModuleId, addlSubModuleId);
                // The helper returns the last order it used, so this step moves past it. For
                // example, after the identifier takes 1, a pick list field gets 2 for its
                // reference column and 3 for itself, returns 3, and the next field starts at 4.
                orderId++;
            }
            // These two standard fields are added after all module fields; a field that references
            // another entity also gets its own reference submodule.
            List<String> defaultFields = Arrays.asList("created_by", "created_time");
            for (String fieldName : defaultFields) {
                Field field = templateEntity.getFieldByName(fieldName);
                String reportType = CustomModuleUtil.getReportDataType(field.getFieldType());
                Long map2SubModule = -1L;
                if (field.getRefEntityName() != null) {
                    String displayKey = field.getDisplayKey();
                    String tableName = field.getTableName();
                    String columnName = field.getColumnName();
                    Entity refEntity = field.getRefEntity();
                    map2SubModule = addReportColumnForReferEntity(reportModuleId, displayKey, tableName, columnName, refEntity, orderId++);
                }
                // Display is true only for plain fields; for reference fields the visible column
                // is the one added to the reference submodule.
                ReportAPI.getInstance().addReportColumnDetails(baseSubModuleId, field.getColumnName(), null, field.getDisplayKey(), null, false, field.getRefEntityName() == null ? true : false, map2SubModule, reportType, orderId, false, null);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Template entity fields Report column creation failed", e);
        }
    }

    /**
     * Adds one field's report columns and returns the last order id used. Non-UDF fields come from
     * the template entity and go to the base submodule. UDFs go to the additional fields
     * submodule.
     */
    private Long addReportColumnsForEntityBean(EntityBeanObject udfBean, Entity templateEntity, Long orderId, Long reportModuleId, Long baseSubModuleId, Long addlSubModuleId) throws Exception {
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(udfBean.getString("field_type"));
        if (!udfBean.getBoolean("is_udf")) {
            Field field = EntityFields.getFieldByName(templateEntity, udfBean.getString("name"));
            // Holder, standalone, collection and internal fields, together with module and
            // description, get no report column.
            if (!(field.isUDFFieldHolder() || field.isStandaloneCRUD() || field.isCollection() || field.isInternal() || field.getName().equals("module") || field.getName().equals("description"))) {
                String reportType = CustomModuleUtil.getReportDataType(field.getFieldType());
                Long map2SubModule = -1L;
                if (field.getRefEntityName() != null) {
                    String displayKey = field.getDisplayKey();
                    String tableName = field.getTableName();
                    String columnName = field.getColumnName();
                    Entity refEntity = field.getRefEntity();
                    map2SubModule = addReportColumnForReferEntity(reportModuleId, displayKey, tableName, columnName, refEntity, orderId++);
                }
                ReportAPI.getInstance().addReportColumnDetails(baseSubModuleId, field.getColumnName(), null, field.getDisplayKey(), null, false, field.getRefEntityName() == null ? true : false, map2SubModule, reportType, orderId, false, null);
            }
        } else {
            Boolean displayStatus = true;
            Long map2submodule = -1L;
            // Multi-select and checkbox UDFs get no column, and the order id is returned
            // unchanged.
            if (fieldType == CustomModuleConstants.CustomFieldType.MULTI_SELECT || fieldType == CustomModuleConstants.CustomFieldType.CHECK_BOX) {
                return orderId;
            }
            if (fieldType == CustomModuleConstants.CustomFieldType.PICK_LIST || fieldType == CustomModuleConstants.CustomFieldType.RADIO) {
                // Pick lists and radios join to their reference entity, or to the option entity
                // when none is set. Their own column is hidden, and the joined name column is
                // shown instead.
                Entity refEnt = !udfBean.isNull("reference_entity") ? Entity.getByName(udfBean.getJSONObject("reference_entity").getString("name")) : Entity.getByName("option");
                String referenceDisplayName = udfBean.getString("display_name");
                String referenceTableName = udfBean.getString("table_name");
                String referenceColumnName = udfBean.getString("column_name");
                map2submodule = addReportColumnForReferEntity(reportModuleId, referenceDisplayName, referenceTableName, referenceColumnName, refEnt, orderId++);
                displayStatus = false; // For Single Select Dropdown
            }
            // The API type, upper-cased, must name a FieldType constant, otherwise valueOf throws
            // IllegalArgumentException. Types with no API type report as REFERED_FIELD.
            FieldType type = fieldType.getApiType() != null ? FieldType.valueOf(fieldType.getApiType().toUpperCase()) : FieldType.REFERED_FIELD;
            String reportType = CustomModuleUtil.getReportDataType(type);
            ReportAPI.getInstance().addReportColumnDetails(addlSubModuleId, udfBean.getString("column_name"), null, udfBean.getString("display_name"), null, false, displayStatus, map2submodule, reportType, orderId, false, null);
        }
        return orderId;
    }

    /**
     * Creates a submodule that joins a referenced entity's table and adds its name column,
     * visible, as the displayed column. The reference entity must have a name field. The returned
     * submodule id lets the caller map the raw column to this join.
     */
    private Long addReportColumnForReferEntity(Long reportModuleId, String displayName, String tableName, String columnName, Entity refEnt, Long orderId) throws Exception {
        String refTable = refEnt.getIdentifierField().getTableName();
        // The alias includes the referencing column, so two fields pointing at the same table get
        // separate joins.
        String refTableAlias = refTable + "_" + columnName;
        String refIdColumn = refEnt.getIdentifierField().getColumnName();
        String refColumn = refEnt.getFieldByName("name").getColumnName();
        // For example, table T, column C, reference table R and id column ID give "T.C=R_C.ID".
        String criteria = tableName + "." + columnName + "=" + refTableAlias + "." + refIdColumn;
        // Named "Report_" + reportModuleId + "_" + columnName; doUpdateOperations deletes a
        // removed pick list's submodule by this same name.
        Long map2submodule = ReportAPI.getInstance().addSubModule(reportModuleId, "Report_" + reportModuleId + "_" + columnName, refTable, refTableAlias, criteria, "LEFT");
        ReportAPI.getInstance().addReportColumnDetails(map2submodule, refColumn, null, displayName, null, false, true, -1L, String.class.getName(), orderId, true, null);
        return map2submodule;
    }

    /**
     * Syncs the report with the updated module: it renames the report and removes or adds columns
     * for fields whose ids appear or disappear. Primary field changes on configuration modules are
     * passed on to ZRUDFHandler.
     */
    private void doUpdateOperations(EntityEvent event) throws Exception {
        Map<String, FieldDiff> diffValues = event.differingValues;
        EntityBeanObject entityJSON = event.new_beanobj;
        Boolean isFieldSharable = (Boolean) AdditionalFieldUtil.getConfig(entityJSON.getEntityBeanObject("category").getString("name"), "field_shareable");
        boolean isReportSupported = ModuleConfigurationUtil.isReportSupported(entityJSON.getId());
        if (isReportSupported && diffValues != null) {

            // Uses only the first report mapped to the module.
            Long reportId = CustomModuleUtil.getReportIdForModule(entityJSON.getId()).get(0);
            if (diffValues.containsKey("display_name")) {
                String displayName = entityJSON.getString("display_name");
                ReportAPI.getInstance().updateReportModuleName(reportId, displayName);
            }
            if (diffValues.containsKey("fields")) {
                FieldDiff diff = diffValues.get("fields");
                JSONArray oldArray = (JSONArray) diff.getOldValue();
                JSONArray newArray = (JSONArray) diff.getNewValue();
                // Fields are matched by id. Old ids [1,2,3] and new ids [2,3,4] make 1 deleted and
                // 4 added; field 2 or 3 changing in place affects no column.
                JSONArray deletedArray = getDiffArray(oldArray, newArray);
                JSONArray addedArray = getDiffArray(newArray, oldArray);
                Long baseSubModuleId = ReportAPI.getInstance().getSubModuleID(reportId, null);
                Long addlSubModuleId = ReportAPI.getInstance().getSubModuleID(reportId, "Report_" + reportId + " Additional Fields");
                for (int i = 0; i < deletedArray.length(); i++) {
                    EntityBeanObject fieldBean = (EntityBeanObject) deletedArray.getJSONObject(i);
                    fieldBean.setNotFilled(true);
                    fieldBean.setPartialObject(true);
                    CustomModuleConstants.CustomFieldType type = CustomModuleConstants.CustomFieldType.getFieldType(fieldBean.getString("field_type"));
                    String columnName = fieldBean.getString("column_name");
                    // Pick lists and radios also own a reference submodule, created by
                    // addReportColumnForReferEntity, which is removed by name.
                    if (type == CustomModuleConstants.CustomFieldType.PICK_LIST || type == CustomModuleConstants.CustomFieldType.RADIO) {
                        ReportAPI.getInstance().deleteSubmodule(reportId, "Report_" + reportId + "_" + columnName);
                    }
                    // The column is removed from the submodule it was added to: the additional
                    // fields submodule for UDFs, the base one otherwise.
                    ReportAPI.getInstance().deleteColumnDetails(fieldBean.getBoolean("is_udf") ? addlSubModuleId : baseSubModuleId, columnName);
                }
                // New columns continue numbering from the highest order id already in the report.
                Long orderId = ReportAPI.getInstance().getMaximumOrderIdForModule(reportId);
                entityJSON.getEntityBeanObject("category");
                Entity templateEntity = Entity.getByName(entityJSON.getString("name"));
                for (int i = 0; i < addedArray.length(); i++) {
                    EntityBeanObject udfBean = (EntityBeanObject) addedArray.getJSONObject(i);
                    udfBean.setNotFilled(true);
                    udfBean.setPartialObject(true);
                    orderId = addReportColumnsForEntityBean(udfBean, templateEntity, orderId, reportId, baseSubModuleId, addlSubModuleId);
                    orderId++;
                }
            }
        }

        // Runs when a primary field was already set, or when it is first set to anything other
        // than title. Setting it from null to title is skipped; any other change updates
        // ZRUDFHandler for configuration modules, with the new field's column and table.
        if (diffValues.containsKey("primary_field")) {
            if (((diffValues.get("primary_field").getOldValue() != JSONObject.NULL) ||
                    (diffValues.get("primary_field").getOldValue() == JSONObject.NULL && !diffValues.get("primary_field").getNewValue().equals("title")))) {
                Field primaryField = EntityFields.getFieldByName(Entity.getByName(entityJSON.getString("name")), entityJSON.getString("primary_field"));
                if (CustomModuleConstants.CustomEntityType.CONFIGURATION.equals(CustomModuleUtil.getModuleDetails(entityJSON.getString("name")).getCustomEntityType())) {
                    ZRUDFHandler zRUDFHandler = ZRUDFHandler.getInstance();
                    zRUDFHandler.updateCustomConfigurationEntriesInXml(primaryField.getColumnName(), entityJSON.getString("name"), primaryField.getTableName(), true);
                }
            }
        }


    }

    /**
     * Returns the elements of array1 whose id is not in array2, in array1's order, by a nested
     * scan. Each element must have an id, otherwise getLong throws.
     */
    private JSONArray getDiffArray(JSONArray array1, JSONArray array2) {
        JSONArray diffArray = new JSONArray();
        for (int index = 0; index < array1.length(); index++) {
            JSONObject bean = array1.getJSONObject(index);
            boolean isInNewArray = isIDInArray(bean.getLong("id"), array2);
            if (!isInNewArray) {
                diffArray.put(bean);
            }
        }
        return diffArray;
    }

    /**
     * Ids are compared with Long.equals, so equal values match even as separate objects.
     */
    private boolean isIDInArray(Long oldId, JSONArray newArray) {
        for (int newIndex = 0; newIndex < newArray.length(); newIndex++) {
            Long newId = newArray.getJSONObject(newIndex).getLong("id");
            if (oldId.equals(newId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cleans up after a module delete using the transient values set by beforeDBEvent on the same
     * request. Each step checks for its own value, so a missing value skips only that step.
     */
    private void doDeleteOperations(EntityEvent event, String  entityType) throws Exception {
        ArrayList<Long> reportModuleIds = (ArrayList<Long>) event.request.getTransientValue("REPORT_MODULE_ID");
        // Report modules are deleted only when the module delete succeeded and at least one report
        // id was stored.
        if (event.isDeleteSuccess() && reportModuleIds != null && !reportModuleIds.isEmpty()) {
            for (Long reportModuleId : reportModuleIds) {
                ReportAPI.getInstance().deleteReportModule(reportModuleId);
            }
        }
        EntityBeanObject entityJSON = event.old_ro_beanobj;
        entityJSON.optJSONArray("fields");
        Boolean isFieldSharable = (Boolean) AdditionalFieldUtil.getConfig(entityJSON.getEntityBeanObject("category").getString("name"), "field_shareable");
        // Only an explicit false drops tables. The table names come from the config bean stored
        // before the delete, since the config may be gone by now.
        if (isFieldSharable != null && !isFieldSharable) {
            EntityBeanObject configBean = (EntityBeanObject) event.request.getTransientValue("categoryConfigBean");
            String tableName = configBean.getString("current_table");
            String multiselectTable = configBean.getString("current_multiselect_table");
            CustomModuleUtil.dropTable(tableName);
            CustomModuleUtil.dropTable(multiselectTable);
        }
        if (event.request.getTransientValue("fieldIdsToDelete") != null) { // Deleting module fields which are not shared.
            List<Long> fieldIds = (List<Long>) event.request.getTransientValue("fieldIdsToDelete");
            // The same ids are removed from EntityFieldMapping and from ColumnAliases; an empty
            // list skips both deletes.
            if (!fieldIds.isEmpty()) {
                Criteria criteria = new Criteria(new Column("EntityFieldMapping", "FIELD_ID"), fieldIds.toArray(), QueryConstants.IN);
                DataAccessUtil.getInstance().delete(criteria);
                criteria = new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"), fieldIds.toArray(), QueryConstants.IN);
                DataAccessUtil.getInstance().delete(criteria);
            }
        }
        // The XML entries are removed only for modules whose entity_type is configuration, using
        // the table name stored before the delete.
        if (!entityJSON.isNull("primary_field") && event.request.getTransientValue("aPlusTableName") != null) {
            String aPlusTableName = (String) event.request.getTransientValue("aPlusTableName");
            if ("configuration".equals(entityType)) {
                ZRUDFHandler zRUDFHandler = ZRUDFHandler.getInstance();
                zRUDFHandler.removeCustomConfigurationEntriesInXml(entityJSON.getString("name"), aPlusTableName);
            }
        }
        if (event.request.getTransientValue("UDF_FILE_IDS_TO_DELETE") != null) { // Deleting module udfields of type filefield
            List<Long> recordIds = (List<Long>) event.request.getTransientValue("UDF_FILE_IDS_TO_DELETE");
            if(!recordIds.isEmpty()) {
                // Ids are updated in batches of at most 1000. For example, 2500 ids give three
                // updates: [0,1000), [1000,2000) and [2000,2500).
                int maxSublistSize = 1000;
                for (int i = 0; i < recordIds.size(); i += maxSublistSize) {
                    int toIndex = Math.min(i + maxSublistSize, recordIds.size());
                    List<Long> sublist = recordIds.subList(i, toIndex);
                    UpdateQuery updateQuery = new UpdateQueryImpl("SDeskAttachment");
                    updateQuery.setCriteria(new Criteria(new Column("SDeskAttachment","ATTACHMENTID"),sublist.toArray(),QueryConstants.IN));
                    // Attachments are flagged through ISDELETED rather than having their rows
                    // removed.
                    updateQuery.setUpdateColumn("ISDELETED", true);
                    DataAccessUtil.getInstance().update(updateQuery);
                }
            }
        }
        if(event.request.getTransientValue("INLINE_IMAGE_IDS_TO_DELETE")!=null) { // Deleting module udfields of type inline image
            List<Long> recordIds = (List<Long>) event.request.getTransientValue("INLINE_IMAGE_IDS_TO_DELETE");
            if(!recordIds.isEmpty()) {
                int maxSublistSize = 1000;
                for (int i = 0; i < recordIds.size(); i += maxSublistSize) {
                    int toIndex = Math.min(i + maxSublistSize, recordIds.size());
                    List<Long> sublist=recordIds.subList(i,toIndex);
                    UpdateQuery updateQuery = new UpdateQueryImpl("MediaDetails");
                    updateQuery.setCriteria(new Criteria(new Column("MediaDetails", "MEDIAID"), sublist.toArray(), QueryConstants.IN));
                    // Inline images are likewise flagged as deleted in MediaDetails, in the same
                    // batch sizes.
                    updateQuery.setUpdateColumn("ISDELETED", true);
                    DataAccessUtil.getInstance().update(updateQuery);
                }
            }
        }
    }

    private void doMarkedAsDeleteOperations(EntityEvent event) throws Exception {
        EntityBeanObject entityJSON = event.old_ro_beanobj;
        Boolean isFieldSharable = (Boolean) AdditionalFieldUtil.getConfig(entityJSON.getEntityBeanObject("category").getString("name"), "field_shareable");

    }

    /**
     * Adds a module entry to the RestApi.txt index and creates an empty per-module file. The index
     * is first renamed to RestApi.json; only if that rename succeeds is it read, changed and
     * rewritten as RestApi.txt, after which the temporary file is deleted. Any exception is logged
     * at INFO, and no entry is added.
     */
    public void generateAPIDoc(String description, String entityType, String displayName, String name) {
        File mainFile = new File(DOCUMENT_PATH + "RestApi.txt");
        File tempFile = new File(DOCUMENT_PATH + "RestApi.json");

        if (mainFile.renameTo(tempFile)){

                try {
                    JSONObject restApiObj = APIFrameworkUtil.getJSONObjectFromFile(tempFile);
                    JSONObject json = new JSONObject();

                    json.put("fileName", name);
                    json.put("basetable", "");
                    json.put("entityDesc", description);
                    json.put("inOD", "true");
                    // Spaces become underscores, so "Asset Tracker" becomes "Asset_Tracker";
                    // deleteAPIDoc matches entries by the same replacement.
                    json.put("entityName", StringUtils.replace(displayName, " ", "_"));
                    json.put("noDiff", "false");
                    json.put("isReleased", "true");
                    json.put("inOP", "true");


                    JSONArray mainObject = new  JSONArray().put(0, json);
                    // A web_tab module gets its own key under entities, holding a one-element
                    // array. All other modules are appended to the shared Admin array.
                    if (entityType != null && entityType.equals("web_tab")) {
                        restApiObj.getJSONObject("entities").put(displayName, mainObject);
                    }else {
                    restApiObj.getJSONObject("entities").getJSONArray("Admin").put(json);
                    }
                    FileWriter fileWriter = new FileWriter(DOCUMENT_PATH + "RestApi.txt");
                    // Written with an indent of 4; the FileWriter is closed here, before the
                    // temporary file is deleted.
                    fileWriter.write(restApiObj.toString(4));
                    fileWriter.close();
                    tempFile.delete();

                    File newFile = new File(DOCUMENT_PATH + name + ".txt");
                    // createNewFile returns false when the file already exists, so only a new file
                    // is logged. updateAPIDoc fills this file, and deleteAPIDoc acts only when it
                    // exists.
                    if (newFile.createNewFile()) {
                        LOGGER.log(Level.INFO, "API Documentation for :{0} has been created successfully.", name);
                    }

                } catch (Exception e) {
                    LOGGER.log(Level.INFO , e.getMessage());
                }

        }
    }
    /**
     * Writes the documentation file for one module. It fetches the module's new_form metadata
     * through a GET convenience call as the logged-in user, then builds sample input and attribute
     * descriptions from the fields. It also builds five operation entries. If the call fails or
     * returns no data, nothing is written.
     */
    public void updateAPIDoc(EntityEvent event, String pluralName, String displayName, String name) {
        EntityBeanObject  entityBeanObject = event.new_beanobj;
        Long id = event.new_beanobj.getId();

        JSONArray fields = entityBeanObject.getJSONArray("fields");
        String reqPath = event.getEntity().getPath() + "/" + id + "/" + "new_form";

        APIRequest apiRequest = null;
        JSONObject newFormData = null;

        try {
            apiRequest = SDPAPIUtil.invokeConvenienceOperation(event.getEntity().getName(), id, reqPath, EntityOperation.GET, null, APIContext.getLoggedInUserId(), "new_form", null, true, true, false, false, null, false);
            newFormData = (JSONObject) apiRequest.result.er.getData();

        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage());
        }
        if (newFormData != null) {

            JSONArray attributes = new JSONArray();
            JSONArray multiSelect = new JSONArray();
            JSONObject pickListOptions = new JSONObject().put("name", "Open");
            multiSelect.put(pickListOptions);
            // Sample values keyed by field type. A type not listed yields null, and org.json's put
            // with a null value leaves the key out, so such fields are missing from the sample
            // input.
            Map<String, Object> map = new HashMap<>();
            map.put("Single Line", "You've successfully added the record");
            map.put("Multi Line", "Custom modules enable you to design an entire module according to your preferences.");
            map.put("Numeric", 1);
            map.put("CheckBox", multiSelect);
            map.put("Radio", pickListOptions);
            map.put("Color", "#ef1616");
            map.put("Decimal", "12.4");
            map.put("Pick List", pickListOptions);
            map.put("MultiSelect", multiSelect);
            // The sample date is the time the document is generated.
            map.put("Date/Time", new JSONObject().put("value", System.currentTimeMillis()));


            JSONObject defaultFields = new JSONObject();
            JSONObject cmFields = new JSONObject();
            JSONObject metaInfo = null;

            int len = fields.length();
            for (int i = 0; i < len; i++) {
                String fieldName = fields.getJSONObject(i).getString("name");
                Object value = map.get(fields.getJSONObject(i).getString("field_type"));
                // Title and description go at the top level of the sample and take their type from
                // meta_info. Other fields go under cm_fields and take their type from
                // meta_info.cm_fields.fields.
                if (fieldName.equals("title") || fieldName.equals("description")) {
                    metaInfo = newFormData.getJSONObject("meta_info");
                    defaultFields.put(fieldName, value);
                } else {
                    metaInfo = newFormData.getJSONObject("meta_info").getJSONObject("cm_fields").getJSONObject("fields");
                    cmFields.put(fieldName, value);
                }
                // The layout entry is taken at the same index i as the field, so the first
                // section's field order has to match the fields array.
                JSONObject section = newFormData.getJSONObject("default_layout").getJSONArray("sections").getJSONObject(0).getJSONArray("fields").getJSONObject(i);

                String fieldType = metaInfo.getJSONObject(fieldName).getString("type");
                // A lookup type becomes Object, and any other type is capitalized, for example
                // "string" to "String".
                fieldType = fieldType.equals("lookup") ? "Object" : fieldType.substring(0, 1).toUpperCase() + fieldType.substring(1);
                Field field = EntityFields.getFieldByName(Entity.getByName(name), fieldName);
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("name", fieldName);
                jsonObject.put("type", fieldType);
                jsonObject.put("desc", section.optString("help_text"));
                jsonObject.put("inOP", "true");
                jsonObject.put("inOD", "true");
                jsonObject.put("isReleased", "true");
                jsonObject.put("isMandatory", section.optString("mandatory"));
                jsonObject.put("graphView", "");
                // The column is written as table and column joined by a colon.
                jsonObject.put("column",field.getTableName()+":"+field.getColumnName());

                attributes.put(jsonObject);
            }
            defaultFields.put("cm_fields", cmFields);

            // The sample is a string that wraps the fields under the module name. For a module
            // named x, this gives {"x":{...,"cm_fields":{...}}}.
            JSONObject inputObject = new JSONObject().put("name", "input_data")
                    .put("sample", "{\"" + name + "\":" + defaultFields + "}");

            JSONObject sampleOutput = new JSONObject().put("sample", "{ \"response_status\": { \"status_code\": 2000, \"status\": \"success\" }}");

            JSONObject getAllInputObject = new JSONObject();
            getAllInputObject.put("name", "input_data");
            getAllInputObject.put("sample", "{\"list_info\":{\"row_count\":20,\"start_index\":1,\"sort_order\":\"asc\",\"get_total_count\":\"true\"}}");


            JSONObject postObject = new JSONObject();

            postObject.put("name", "");
            postObject.put("method", "POST");
            postObject.put("path", new JSONArray().put("/api/v3/" + pluralName));
            postObject.put("desc", "This operation helps you to add new " + displayName);
            postObject.put("disp_desc", "Add " + displayName);
            postObject.put("isReleased", "true");
            postObject.put("workflow", "");
            postObject.put("input", inputObject);
            postObject.put("output", sampleOutput);
            postObject.put("defaultAttributes", "[]");
            postObject.put("excludedAttributes", "[]");
            postObject.put("inOP", "true");
            postObject.put("inOD", "true");


            JSONObject putObject = new JSONObject();

            putObject.put("name", "");
            putObject.put("method", "PUT");
            // The record path uses the module name plus _id as its placeholder; for module x this
            // is /api/v3/<plural>/{x_id}.
            putObject.put("path", new JSONArray().put("/api/v3/" + pluralName + "/{" + name + "_id}"));
            putObject.put("desc", "This operation helps you to update the " + displayName);
            putObject.put("disp_desc", "Update " + displayName);
            putObject.put("isReleased", "true");
            putObject.put("workflow", "");
            putObject.put("input", inputObject);
            putObject.put("output", sampleOutput);
            putObject.put("defaultAttributes", "[]");
            putObject.put("excludedAttributes", "[]");
            putObject.put("inOP", "true");
            putObject.put("inOD", "true");


            JSONObject getObject = new JSONObject();

            getObject.put("name", "");
            getObject.put("method", "GET");
            getObject.put("path", new JSONArray().put("/api/v3/" + pluralName + "/{" + name + "_id}"));
            getObject.put("desc", "This operation helps you to view the " + displayName + " details by the unique " + displayName + " id.");
            getObject.put("disp_desc", "View " + displayName);
            getObject.put("isReleased", "true");
            getObject.put("workflow", "");
            getObject.put("output", sampleOutput);
            getObject.put("inOP", "true");
            getObject.put("inOD", "true");


            JSONObject deleteObject = new JSONObject();

            deleteObject.put("name", "");
            deleteObject.put("method", "DELETE");
            deleteObject.put("path", "/api/v3/" + pluralName + "/{" + name + "_id}");
            deleteObject.put("desc", "This operation helps you to delete " + displayName);
            deleteObject.put("disp_desc", "Delete " + displayName);
            deleteObject.put("isReleased", "true");
            deleteObject.put("workflow", "");
            deleteObject.put("output", sampleOutput);
            deleteObject.put("defaultAttributes", "[]");
            deleteObject.put("excludedAttributes", "[]");
            deleteObject.put("inOP", "true");
            deleteObject.put("inOD", "true");


            JSONObject getAllObject = new JSONObject();

            getAllObject.put("name", "");
            getAllObject.put("method", "GET");
            getAllObject.put("path", "/api/v3/" + pluralName);
            getAllObject.put("desc", "This operation lets you to view the details of all the " + displayName);
            getAllObject.put("disp_desc", "View all " + displayName);
            getAllObject.put("isReleased", "true");
            getAllObject.put("workflow", "");
            getAllObject.put("input", getAllInputObject);
            getAllObject.put("output", sampleOutput);
            getAllObject.put("inOP", "true");
            getAllObject.put("inOD", "true");


            // Operations are listed in a fixed order: add, update, view, view all, delete.
            JSONArray operationObject = new JSONArray();
            operationObject.put(0, postObject);
            operationObject.put(1, putObject);
            operationObject.put(2, getObject);
            operationObject.put(3, getAllObject);
            operationObject.put(4, deleteObject);

            JSONObject entityJson = new JSONObject();
            entityJson.put("operations", operationObject);
            entityJson.put("attributes", attributes);


            File cmDoc = new File(DOCUMENT_PATH + name + ".txt");
            // Overwrites the per-module file; write failures are logged at INFO.
            try (FileOutputStream fileOutPutStream = new FileOutputStream(cmDoc)) {
                fileOutPutStream.write(entityJson.toString(4).getBytes());
            } catch (IOException e) {
                LOGGER.log(Level.INFO, e.getMessage());
            }
        }
    }

    /**
     * Removes a module's entry from the RestApi.txt index and deletes its per-module file. This
     * happens only when the per-module file exists and the index can be renamed to RestApi.json,
     * using the same rename, rewrite and delete sequence as generateAPIDoc.
     */
    public void deleteAPIDoc(String entityType,String displayName, String name){
        File mainFile = new File(DOCUMENT_PATH+"RestApi.txt");
        File tempFile = new File(DOCUMENT_PATH+"RestApi.json");
        File cmDocFile = new File(DOCUMENT_PATH+name+".txt");

        if(cmDocFile.exists() &&  mainFile.renameTo(tempFile)){
                try {
                    JSONObject restApiObj = APIFrameworkUtil.getJSONObjectFromFile(tempFile);

                    if (entityType != null && entityType.equals("web_tab")) {
                        // web_tab modules are removed by their display name key under entities.
                        restApiObj.getJSONObject("entities").remove(displayName);
                    }else {
                        JSONArray adminArray = restApiObj.getJSONObject("entities").getJSONArray("Admin");
                        // Removing through the iterator drops every Admin entry whose entityName
                        // matches, with no skipped elements. Each entry must be an object with an
                        // entityName, otherwise the exception is logged and the index is not
                        // rewritten.
                        Iterator<Object> iterator = adminArray.iterator();
                        while (iterator.hasNext()) {
                            String removeItem = ((JSONObject) iterator.next()).getString("entityName");
                            if (removeItem.equals(StringUtils.replace(displayName, " ", "_"))) {
                                iterator.remove();
                            }
                        }
                    }

                    FileWriter restApiFile = new FileWriter(DOCUMENT_PATH+"RestApi.txt");
                    restApiFile.write(restApiObj.toString(4));
                    restApiFile.close();
                    tempFile.delete();

                    // The per-module file is deleted last, after the index has been rewritten.
                    if (cmDocFile.delete()) {
                        LOGGER.log(Level.INFO, "API Documentation for :{0} has been deleted successfully.", name);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO , e.getMessage());
                }


        }
    }

}
