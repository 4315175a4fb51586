/*
 * After the base transform, and only on GET requests, adds display fields to a scan job's JSON
 * based on its status. For a FAILED job with an audit id, it runs a history query joined through
 * the history group to the operation code and adds an error message and troubleshooting link when
 * the stored code is the general agent failure code. For a FAILED job without an audit id, it adds
 * a fixed no-ping-response message and link. A separate check adds a success message when the
 * status object reports SUCCESS.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.util.SDPJobManager;

import java.util.Map;

import org.json.JSONObject;

public class ScanJobsEntityTransformer extends EntityTransformer {


    public ScanJobsEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        APIRequest req = APIContext.getAPIRequest();
        // Other operations keep the JSON exactly as the base transformer produced it.
        if(req.operation == EntityOperation.GET) {
            // The status id may arrive as a number or as numeric text; any other text makes
            // Long.parseLong throw.
            String statusID = entityJSON.getJSONObject("status").optString("id");
            // Maps the numeric status id to a status name, which is then compared against FAILED.
            String statusName = SDPJobManager.getScanStatusString(Long.parseLong(statusID));
            if(statusName.equals("FAILED")) {
                // A missing or JSON-null audit_id skips the history lookup and goes to the
                // no-ping-response branch.
                if(!entityJSON.isNull("audit_id")) {
                    Long auditID = entityJSON.getLong("audit_id");
                    SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AssetHistory"));
                    // A left join, so the history row is still returned when it has no matching
                    // group row.
                    Join join = new Join("AssetHistory", "AssetHistoryGroup", new String[]{"GROUP_ID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN);
                    selQuery.addJoin(join);
                    // Also a left join. The OperationCode table holds the CODE_ID that is compared
                    // below.
                    Join OperationCodeJoin = new Join("AssetHistoryGroup", "OperationCode", new String[]{"OPERATION_CODE"}, new String[]{"OPERATION_CODE_ID"}, Join.LEFT_JOIN);
                    selQuery.addJoin(OperationCodeJoin);
                    selQuery.addSelectColumn(Column.getColumn("AssetHistory", "HISTORYID"));
                    selQuery.addSelectColumn(Column.getColumn("AssetHistory", "GROUP_ID"));
                    selQuery.addSelectColumn(Column.getColumn("AssetHistoryGroup", "HISTORYID"));
                    selQuery.addSelectColumn(Column.getColumn("AssetHistoryGroup", "OPERATION_CODE"));
                    selQuery.addSelectColumn(Column.getColumn("OperationCode", "OPERATION_CODE_ID"));
                    selQuery.addSelectColumn(Column.getColumn("OperationCode", "CODE_ID"));
                    // Restricts the result to the single history row whose HISTORYID equals the
                    // job's audit id.
                    selQuery.setCriteria(new Criteria(Column.getColumn("AssetHistory", "HISTORYID"), auditID, QueryConstants.EQUAL));
                    DataObject dObj = DataAccessUtil.getInstance().get(selQuery);
                    // Because of the left joins, a history row can come back without any
                    // OperationCode row, so the table is checked before its first row is read.
                    if(!dObj.isEmpty() && dObj.containsTable("OperationCode")) {
                        Row errorRow = dObj.getFirstRow("OperationCode");
                        String errorCode = errorRow.get("CODE_ID").toString();
                        // The comparison is done as text, with the looked-up code converted to a
                        // string. Any other failure code adds no error fields.
                        if(errorCode.equals(String.valueOf(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_AGENT_DC_GENERAL_FAILURE")))) {
                            String errorMessage = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorCode);
                            // The link anchor is the error's name, looked up from the numeric
                            // code. Integer.valueOf throws if CODE_ID is not integer text.
                            String errorLink = "/asset/Inventory_TroubleShooting.jsp#"+ServiceDeskUtil.getInstance().getAdventNetErrorString(Integer.valueOf(errorCode));
                            entityJSON.put("error_message",errorMessage);
                            entityJSON.put("error_link",errorLink);
                        }
                    }
                }
                else {
                    String errorMessage = ServiceDeskUtil.getInstance().getAdventNetErrorMsg("ER_NO_RESPONSE_FOR_PING");
                    // The anchor is the same key used to look up the message.
                    String errorLink = "/asset/Inventory_TroubleShooting.jsp#ER_NO_RESPONSE_FOR_PING";
                    entityJSON.put("error_message",errorMessage);
                    entityJSON.put("error_link",errorLink);
                }
            }
            // Runs on every GET, whether or not the failure branch ran, and reads the status
            // object's own status text rather than the mapped name.
            if(((JSONObject) entityJSON.get("status")).getString("status").equals("SUCCESS")) {
                entityJSON.put("message", "Asset Scanned Successfully");
            }

        }
    }
}
