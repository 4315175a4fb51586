/*
 * After an update or delete of an entity that has a sync rule, this listener finds the association
 * row in which the record is the associated instance. It then copies that row's instance and
 * entity ids onto the old bean, and onto the new bean when one exists, as "linked_instance" and
 * "linked_entity" references. The event is then handed to DataSyncUtil's module CRUD handler,
 * which sees these added values.
 */
package com.calvodex.sdpod.v3api.listener;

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
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.logging.Logger;

public class SwitchPortSyncRuleListener implements EntityListener {

    private static Logger logger = Logger.getLogger(SwitchPortSyncRuleListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        APIRequest apiRequest=event.request;
        Entity entity = event.getEntity(); // Entity for which the event is being processed
        // Other operations, or entities with no sync rule, skip the lookup and go straight to the
        // shared handler below.
        if ((apiRequest.operation==EntityOperation.UPDATE || apiRequest.operation==EntityOperation.DELETE) && DataSyncUtil.getInstance().isSyncRuleExistsForEntity(entity.getName())) {
            try {
                EntityBeanObject oldBean = event.old_ro_beanobj;
                // The old bean is a read-only snapshot, so it is unlocked here, or the put calls
                // below could not attach the link data.
                oldBean.markreadonly(false);
                EntityBeanObject newBean = event.new_beanobj;

                SelectQuery query = new SelectQueryImpl(Table.getTable("EntityInstanceAssociation"));
                query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
                query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
                query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));

                // The record's id is matched on the associated side, and only for this entity's
                // id, so rows where it is the owning instance are ignored.
                Criteria cri = new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID"), oldBean.getId(), QueryConstants.EQUAL);
                cri = cri.and(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"), CustomModuleUtil.getEntityID(entity.getName()), QueryConstants.EQUAL);

                query.setCriteria(cri);

                DataObject dobj = DataAccessUtil.getInstance().get(query);
                // With no matching row the beans stay unchanged; with several rows only the first
                // is used.
                if(dobj.containsTable("EntityInstanceAssociation")) {
                    Row row = dobj.getFirstRow("EntityInstanceAssociation");
                    Long instanceId = (Long) row.get("INSTANCE_ID");
                    Long entityId = (Long) row.get("ENTITY_ID");

                    oldBean.put("linked_instance", EntityBeanUtil.getTempObject("ci", instanceId));
                    oldBean.put("linked_entity", EntityBeanUtil.getTempObject("module", entityId));

                    // A new bean may be absent, for example on delete, so only the old bean is
                    // always filled.
                    if (newBean != null) {
                        newBean.put("linked_instance", EntityBeanUtil.getTempObject("ci", instanceId));
                        newBean.put("linked_entity", EntityBeanUtil.getTempObject("module", entityId));
                    }
                }
            } catch (Exception e) {
                logger.severe("Error in SwitchPortSyncRuleListener : " + e.getMessage());
                e.printStackTrace();
                // Rethrowing means a failed lookup also skips the sync handler call.
                throw e;
            }
        }

        DataSyncUtil.getInstance().handleModuleCRUDListener(event);

    }

}
