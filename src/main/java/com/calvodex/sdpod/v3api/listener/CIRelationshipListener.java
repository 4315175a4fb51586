/*
 * After a CI relationship changes, passes the relationship's id and its source and destination CI
 * ids to `CMDBApiUtil.updateBusinessViews`.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

public class CIRelationshipListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent entityEvent) throws Exception  {

        // A delete event reads the pre-delete snapshot; add and update events read the new bean.
        EntityBeanObject bean = EventType.DELETE.equals(entityEvent.getType()) ? entityEvent.old_ro_beanobj : entityEvent.new_beanobj;

        Long instanceRelId = bean.getId();
        Long sourceCIID = bean.optJSONObject("source").getLong("id");
        Long targetCIID = bean.optJSONObject("destination").getLong("id");

        CMDBApiUtil.getInstance().updateBusinessViews(sourceCIID, targetCIID, instanceRelId);
    }
}
