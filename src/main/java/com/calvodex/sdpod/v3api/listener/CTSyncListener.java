/*
 * When an update changes `display_name`, passes the entity id and new display name to
 * `AssetModuleEntityUtil.updateCTNameAsEntityName`. No other event type or field change triggers
 * it.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CTSyncListener extends ModuleListener {

    private static final Logger LOGGER = Logger.getLogger(CTSyncListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent entityEvent) throws Exception  {

        EventType type = entityEvent.getType();

        if (EventType.UPDATE.equals(type)) {

            Map<String, FieldDiff> differingValues = entityEvent.differingValues;

            if (differingValues != null && differingValues.containsKey("display_name")) {

                JSONObject newJson = entityEvent.new_beanobj;
                // `optLong` returns 0 when the bean has no `id`.
                Long productTypeId = newJson.optLong("id");
                String newProductTypeName = newJson.optString("display_name");

                AssetModuleEntityUtil.getInstance().updateCTNameAsEntityName(productTypeId, newProductTypeName);
            }
        }
    }
}
