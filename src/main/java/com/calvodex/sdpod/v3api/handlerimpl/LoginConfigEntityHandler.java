/*
 * Customizes history for login configuration entries. Records are named by their "parameter"
 * field. fillHistoryRow stamps each history row's MODULE with a name from LoginConfigBean, based
 * on the LOGINCONFIGID. fillHistoryDiffRow then copies that MODULE into the first diff row's
 * COLUMNNAME, so it depends on MODULE already being set on the same history row.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LoginConfigBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LoginConfigEntityHandler extends AdminEntityHandler {

    public LoginConfigEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Field getNameField(Entity entityObj) {
        return EntityFields.getFieldByName(entityObj, "parameter");
    }
    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        historyRow.set("MODULE", LoginConfigBean.getHistoryModuleName(currentOrChildEntityDO.getRow("LoginConfig").getLong("LOGINCONFIGID")));
    }

    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);

        String module = (String)historyRow.get("MODULE");
        // A null or empty MODULE leaves the column name written by the parent unchanged.
        if(module != null && !module.isEmpty()) {
            Row histDiffRow = newDO.getFirstRow(hisDiff);
            histDiffRow.set("COLUMNNAME", module);
        }
    }
}
