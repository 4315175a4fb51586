/*
 * Keeps the tables, fields and column aliases behind a relationship between two modules in step
 * with that relationship's add, update and delete events. On add, beforeDBEvent stores in the
 * transient "common_tablename" whether an existing association table is reused. afterDBEvent then
 * creates the two non-UDF fields, and creates a new table and its EntityCategoryConfig row only
 * when that value is null. On delete, beforeDBEvent reads the category config bean and the
 * field-sharing flag while the relationship still exists, stores them as transient values for
 * doDeleteOperations, and queues removal of related ColumnAliases rows. On update, a changed
 * source or destination display name is copied into the matching alias.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ModuleRelationshipListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        EventType type = event.getType();

        if (type.equals(EventType.ADD)) {
            // The value is stored even when null; doAddOperations reads a null value as "no table
            // to share" and only then creates a new table.
            String commonTableName = AssociationUtil.getInstance().getTableNameForAssociationMapping((ModuleRelationship) event.new_beanobj);
            event.request.setTransientValue("common_tablename", commonTableName);
        } //end of ADD

        if (type.equals(EventType.DELETE)) {
            // On delete the bean being removed is the read-only old bean; new_beanobj is used only
            // on add and update.
            ModuleRelationship moduleRelationshipBean = (ModuleRelationship) event.old_ro_beanobj;
            Long catId = moduleRelationshipBean.getCategoryId();
            Long entityId = moduleRelationshipBean.getId();
            Boolean isFieldSharable = AssociationUtil.getInstance().isFieldSharable(moduleRelationshipBean);
            // Fetched now, before the row is deleted, because doDeleteOperations later needs its
            // current_table to drop the association table.
            EntityBeanObject configBean = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(catId, entityId);

            event.request.setTransientValue("categoryConfigBean", configBean); // For deleting respective UDF fields in dynamic table
            event.request.setTransientValue("fieldSharable", isFieldSharable); // For checking is respective UDF fields are shared by other association

            /*
             * Deleting related column aliases
             * */
            APIRequest apiRequest = event.request;
            Long sourceModuleId = moduleRelationshipBean.getSourceModuleID();
            Long destinationModuleId = moduleRelationshipBean.getDestinationModuleID();

            // Subquery of every FIELD_ID mapped to either module of the relationship.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
            subQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
            // 8: IN comparator
            Criteria crit = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), new Long[]{sourceModuleId, destinationModuleId}, QueryConstants.IN);
            subQuery.setCriteria(crit);

            // Lets MDHSettings add its helpdesk criteria to the subquery before it is embedded in
            // the delete criteria.
            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);

            DerivedColumn dc = new DerivedColumn("FIELD_ID", subQuery);

            // 8: IN comparator, 0: EQUAL comparator
            Criteria deleteFieldCr = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), dc, QueryConstants.IN);
            deleteFieldCr = deleteFieldCr.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), moduleRelationshipBean.getCategoryId(), QueryConstants.EQUAL));
            deleteFieldCr = deleteFieldCr.and(new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"), moduleRelationshipBean.getId(), QueryConstants.EQUAL));

            // The criteria are queued on the request rather than run here, so the alias removal
            // happens as one of the request's pre-DB operations.
            apiRequest.addToPreDBOperations(deleteFieldCr);
        }
    } //end of beforeDBEvent()


    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EventType type = event.getType();
        // Event types other than ADD, UPDATE and DELETE are ignored after the write.
        switch (type) {
            case ADD:
                this.doAddOperations(event);
                break;
            case UPDATE:
                this.doUpdateOperations(event);
                break;
            case DELETE:
                this.doDeleteOperations(event);
                break;
            default:
                break;
        }
    } //end of afterDBEvent()


    private void doUpdateOperations (EntityEvent event) throws Exception {
        Map<String, FieldDiff> diffValues = event.differingValues;

        // Alias names follow the display names only, so changes to any other property skip the
        // alias update.
        if (diffValues.containsKey("destination_display_name") || diffValues.containsKey("source_display_name")) {
            this.doUpdateColumnAliases(event);
        } //end of outer if

    } //end of doUpdateOperations()


    private void doDeleteOperations (EntityEvent event) throws Exception {
        EntityBeanObject entityJSON = event.old_ro_beanobj;

        JSONArray fields = entityJSON.optJSONArray("fields");
        // Relies on beforeDBEvent having stored this flag for the same request during the DELETE
        // branch.
        Boolean isFieldSharable = (Boolean) event.request.getTransientValue("fieldSharable");
        // UDF fields are removed only when no other association shares them, and only when the old
        // bean lists at least one field.
        if (!isFieldSharable && fields != null && !fields.isEmpty()) {
            /*
             * For deleting respective UDF fields in the module.
             * */
            List<Long> existingFieldIds = new ArrayList<>();
            for (int i=0; i<fields.length(); i++) {
                // Each element of "fields" must be an object that carries a numeric id.
                existingFieldIds.add(fields.optJSONObject(i).getLong("id"));
            }

            if(!existingFieldIds.isEmpty()) {
                Long[] ids = existingFieldIds
                        .toArray(new Long[existingFieldIds.size()]);

                // All collected field ids are deleted in one bulk call on behalf of the requesting
                // user.
                SDPAPIUtil.invokeBulkDelete("udf_field", ids, null, event.request.userId, false, true, false, null, false);
            }
        } //end of inner if

        // Null only when beforeDBEvent found no config bean for this category and relationship.
        if (event.request.getTransientValue("categoryConfigBean") != null) {
            EntityBeanObject configBean = (EntityBeanObject) event.request.getTransientValue("categoryConfigBean");

            String tableName = configBean.optString("current_table");
            // A shared table stays in place because other associations still use it.
            if (!isFieldSharable && tableName != null) {
                CustomModuleUtil.dropTable(tableName);
            }
        } //end of outer if

    } //end of doDeleteOperations()


    /***
     *  To create dynamic udf table
     * */
    private void doAddOperations (EntityEvent event) throws Exception {
        ModuleRelationship moduleRelationshipBean = (ModuleRelationship) event.new_beanobj;

        APIRequest apiRequest = event.request;
        //get module relationship id
        Long modRelId = moduleRelationshipBean.getId();
        // Get source module id
        Long sourceModuleId = moduleRelationshipBean.getSourceModuleID();
        // Get destination module id
        Long destModuleId = moduleRelationshipBean.getDestinationModuleID();
        // Get category Id
        Long categoryId = moduleRelationshipBean.getCategoryId();

        //To create two non-udf fields (source module and destination module)
        createNonUDFFieldsForSourceDestinationModule(moduleRelationshipBean);

        //Get table name
        String udfTable = moduleRelationshipBean.getTableName();

        // Null means beforeDBEvent found no existing table to share. A non-null value reuses that
        // table and its existing config, so no table or config row is created.
        if (apiRequest.getTransientValue("common_tablename") == null) {
            CustomModuleUtil.createDynamicAssociationTable(udfTable,sourceModuleId,destModuleId);

            //To insert into EntityCategoryConfig
            DataObject dob = ResourcesUtil.getInstance().constructDataObject();
            // Links the category and relationship id to the new table. On delete,
            // getEntityCategoryConfigBean finds this row and reads current_table from it.
            Row row = new Row("EntityCategoryConfig");
            row.set("CATEGORY_ID", categoryId);
            row.set("ENTITY_ID", modRelId);
            row.set("CURRENT_TABLE", udfTable);
            row.set("TOTAL_FIELDS", 0);
            row.set("MAX_FIELDS", 90);
            dob.addRow(row);
            ResourcesUtil.getInstance().update(dob);
        }  //end of if

    } //end of doAddOperations()


    /**
     * Both field rows go into one DataObject and are written by a single update call. The same
     * table name, relationship id and category are used for each, while names and the referenced
     * entity differ per side.
     */
    private static void createNonUDFFieldsForSourceDestinationModule(ModuleRelationship moduleRelationshipBean) throws Exception {
        String srcApiName = moduleRelationshipBean.getSourceApiName();
        String srcApiPluralName = moduleRelationshipBean.getSourceApiPluralName();
        String displaySrcApiName = moduleRelationshipBean.getSourceDisplayName();

        String destApiName = moduleRelationshipBean.getDestinationApiName();
        String destApiPluralName = moduleRelationshipBean.getDestinationApiPluralName();
        String displayDestApiName = moduleRelationshipBean.getDestinationDisplayName();

        Long srcRefEntId = moduleRelationshipBean.getSourceModuleID();
        Long destRefEntId = moduleRelationshipBean.getDestinationModuleID();

        Long categoryId = moduleRelationshipBean.getCategoryId();

        Long modRelId = moduleRelationshipBean.getId();

        String tableName = moduleRelationshipBean.getTableName();

        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        AssociationUtil.getInstance().createNonUDFFeild(tableName, srcApiName, srcApiPluralName, displaySrcApiName, srcRefEntId, modRelId, categoryId, dataObject);

        AssociationUtil.getInstance().createNonUDFFeild(tableName, destApiName, destApiPluralName, displayDestApiName, destRefEntId, modRelId, categoryId, dataObject);

        ResourcesUtil.getInstance().update(dataObject);
    } //end of createNonUDFFieldsForSourceDestinationModule()


    /**
     * Both sides are checked separately, so an update that renames the source and the destination
     * runs two alias updates.
     */
    private void doUpdateColumnAliases(EntityEvent event) throws Exception {
        ModuleRelationship bean = (ModuleRelationship) event.new_beanobj;
        Map<String, FieldDiff> diffValues = event.differingValues;
        String displayName = null, apiPluralName = null;

        if (diffValues.containsKey("source_display_name")) {
            displayName = bean.getSourceDisplayName();
            apiPluralName = bean.getSourceApiPluralName();
            // The alias is found by the plural API name of that side, not by the display name
            // being written.
            this.updateColumnAliasesTable(displayName, apiPluralName, bean.getCategoryId());
        } // end of inner if

        if (diffValues.containsKey("destination_display_name")) {
            displayName = bean.getDestinationDisplayName();
            apiPluralName = bean.getDestinationApiPluralName();
            this.updateColumnAliasesTable(displayName, apiPluralName, bean.getCategoryId());
        } //end of inner if

    } //end of doUpdateColumnAliases()


    /**
     * The apiName parameter receives a plural API name from doUpdateColumnAliases. The lookup is
     * scoped to the category, so aliases with the same API name in other categories are untouched.
     */
    private void updateColumnAliasesTable(String displayName, String apiName, Long catId) throws Exception {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "CATEGORY_ID"));

        // 0: EQUAL comparator
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), apiName, QueryConstants.EQUAL);
        criteria = criteria.and(new Column("ColumnAliases", "CATEGORY_ID"), catId, QueryConstants.EQUAL);

        selectQuery.setCriteria(criteria);

        // Reads the matching ColumnAliases rows into a DataObject.
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        // No matching alias means nothing to rename, so the method returns without writing.
        if (dataObject.isEmpty()) return;
        // Only the first matching row is renamed, even if more than one alias has this API name in
        // the category.
        Row row = dataObject.getFirstRow("ColumnAliases");
        row.set("ALIASNAME", displayName);
        dataObject.updateRow(row);
        ResourcesUtil.getInstance().update(dataObject);
    } //end of updateColumnAliasesTable()
    
} //end of class
