/*
 * Keeps report modules in step with asset module entities. A new module gets report module entries
 * nested under its parent's report module. A change to `display_name` renames the matching report
 * module. On delete, `beforeDBEvent` stores the module's report ids on the request before the row
 * goes. `afterDBEvent` then removes those report modules, so the two callbacks must run on the
 * same request in that order.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.Map;

public class AssetModuleReportListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent entityEvent) throws Exception {

        EventType eventType = entityEvent.getType();

        if (EventType.ADD.equals(eventType)) {

            AssetModuleBean newBean = (AssetModuleBean) entityEvent.new_beanobj;

            // The parent's id is turned into its API name and then into the parent's report module
            // id, so the new report module is placed under the parent's one.
            Long parentID = newBean.fetchParentID(null);
            String parentAPIName = AssetModuleEntityUtil.getInstance().getApiName(parentID);
            Long parentReportModuleId = CustomModuleUtil.getReportIdForModule(parentAPIName);

            ReportAPI.getInstance().addReportModuleEntries(newBean.getAPIName(), newBean.getDisplayName(), newBean.getId(), parentReportModuleId);
        } else if (EventType.UPDATE.equals(eventType)) {

            Map<String, FieldDiff> diffValues = entityEvent.differingValues;
            EntityBeanObject entityJSON = entityEvent.new_beanobj;

            if (diffValues != null) {

                // This overload takes the entity id and returns a list of report ids; only the
                // first one is renamed.
                Long reportId = CustomModuleUtil.getReportIdForModule(entityJSON.getId()).get(0);

                if (diffValues.containsKey("display_name")) {
                    String displayName = entityJSON.getString("display_name");
                    ReportAPI.getInstance().updateReportModuleName(reportId, displayName);
                }
            }
        } else if (EventType.DELETE.equals(eventType)) {

            // These ids were stored on the request by `beforeDBEvent` while the entity still
            // existed.
            ArrayList<Long> reportModuleIds = (ArrayList<Long>) entityEvent.request.getTransientValue("REPORT_MODULE_ID");

            // Report modules are removed only when the delete succeeded and ids were stored; a
            // failed delete leaves them in place.
            if (entityEvent.isDeleteSuccess() && reportModuleIds != null && !reportModuleIds.isEmpty()) {
                for (Long reportModuleId : reportModuleIds) {
                    ReportAPI.getInstance().deleteReportModule(reportModuleId);
                }
            }
        }
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {

        EventType type = event.getType();

        if (type.equals(EventType.DELETE)) {

            EntityBeanObject entityJSON = event.old_ro_beanobj;
            Long entityId = entityJSON.getId();

            event.request.setTransientValue("REPORT_MODULE_ID", CustomModuleUtil.getReportIdForModule(entityId));
        }
    }
}
