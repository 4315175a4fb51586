package com.calvodex.sdpod.v3api.listener;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.SubEntityBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import org.apache.commons.collections4.BidiMap;

/**
 * Database Listener class for Sub entity
 */
public class SubEntityListener implements EntityListener {

    /**
     * Listener method called after database operation
     */
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // Runs only after a delete. beforeDBEvent has already rejected non-removable sub entities
        // and stored the field id to clean up.
        if (event.getType().equals(EventType.DELETE)) {
            //Drop all the objects created in database
            SubEntityBean oldSubEntityBean = (SubEntityBean) event.old_ro_beanobj;
            if (oldSubEntityBean.getRelationalMapping() != null) {
                // relational_mapping is stored as "TABLE.COLUMN_C_REF" by beforeDBEvent, so the
                // part before the first dot is the mapping table name.
                String deleteTableName = oldSubEntityBean.getRelationalMapping().split("\\.")[0];
                //Delete mapping table for sub entity
                CustomModuleUtil.dropTable(deleteTableName);
            }
            // Set by beforeDBEvent only when a relational mapping and a parent id exist and the
            // name was found. Otherwise it is null and the field rows are kept.
            Long fieldId = (Long) event.request.getTransientValue("fieldIdToDelete");
            if(fieldId != null) { //If field id is set then only remove from respective tables
                Criteria criteria = new Criteria(new Column("EntityFieldMapping", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
                DataAccessUtil.getInstance().delete(criteria);

                // ColumnAliases rows are matched on the same field id value.
                criteria = new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"), fieldId, QueryConstants.EQUAL);
                DataAccessUtil.getInstance().delete(criteria);
            }
        }
    }

    /**
     * Method to find an unused mapping table name for sub entity
     * @return - Table name
     * @throws MetaDataException - Exception while getting table definition
     */
    private String getMappingTableName() throws MetaDataException {
        // generate table name from base, incrementing suffix until unique

        int suffix = 1;
        // Returns the lowest free suffix starting at 1. If SUB_ENTITY_MAP_1 and _2 are defined,
        // this yields SUB_ENTITY_MAP_3, and a dropped _1 would be reused.
        String baseName = "SUB_ENTITY_MAP";
        String tableName = baseName + "_" + suffix;
        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
        while (tableDefinition != null) {
            suffix++;
            tableName = baseName + "_" + suffix;
            tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
        }
        return tableName;
    }

    /**
     * Listener method called before database operation
     */
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if (event.getType().equals(EventType.ADD)) {
            Long parentID = event.request.navigationInfo.getParentId();
            SubEntityBean subEntityBean = (SubEntityBean) event.new_beanobj;
            //Get name of entity and field for making mapping table
            String subEntityName = subEntityBean.getSubEntityID() != null ? CustomModuleUtil.getEntityName(subEntityBean.getSubEntityID()) : subEntityBean.getSubEntityName();
            Field parentId = Entity.getByName(CustomModuleUtil.getEntityName(parentID)).getIdentifierField();

            Field childId = Entity.getByName(subEntityName).getIdentifierField();
            String tableName = this.getMappingTableName();
            // Must be set before the insert, because the after-delete step splits this value on
            // "." to find the table to drop.
            subEntityBean.put("relational_mapping", tableName + "." + childId.getColumnName() + "_C_REF");
            //Create mapping table for sub entity
            CustomModuleUtil.createMappingTable(tableName, parentId.getTableName(), childId.getTableName(),
                    parentId.getColumnName() + "_P_REF", childId.getColumnName() + "_C_REF");
        }
        if (event.getType().equals(EventType.DELETE)) {
            SubEntityBean oldSubEntityBean = (SubEntityBean) event.old_ro_beanobj;
            // Checked before anything is dropped, so a refused delete leaves the mapping table and
            // field rows intact.
            if (!oldSubEntityBean.isRemovable()) {
                throw new SDPAPIException("custom.subform.delete", oldSubEntityBean.getName(), 4001, "sub_entities");
            }
            if (oldSubEntityBean.getRelationalMapping() != null) {
               NavigationInfo navigationInfo = event.request.navigationInfo;
                Long parentEntityId = navigationInfo.getParentId();
                if(parentEntityId!= null) { //If parent entity id is set then process field deletion
                    BidiMap<Long, String> fieldIdNameMap = CustomModuleUtil.getFieldIdNameMap(parentEntityId);
                    // getKey returns null when the name is not in the map, which makes the after
                    // step skip field cleanup.
                    Long fieldId = fieldIdNameMap.getKey(oldSubEntityBean.getName());
                    event.request.setTransientValue("fieldIdToDelete", fieldId);
                }
            }
        }
    }

}
