/*
 * Fills in error details for failed jobs in an asset scan GET response. Each job whose status
 * resolves to "FAILED" is checked through its audit id in the asset history tables. A general
 * agent failure code becomes a localized message with a troubleshooting link. Any failed job still
 * without a message gets the discovery-failure message and link. The rebuilt job list then
 * replaces "jobs".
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

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetScanEntityTransformer extends EntityTransformer{

	public AssetScanEntityTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest req = APIContext.getAPIRequest();
		
		if(req.operation == EntityOperation.GET) {
			// GET responses must contain a "jobs" array, because getJSONArray throws when it is
			// absent.
			JSONArray allJobs = entityJSON.getJSONArray("jobs");
			JSONArray allJobsMod = new JSONArray();
			for(int i=0; i<allJobs.length();i++) {
				JSONObject currJob = allJobs.getJSONObject(i);
				// The status id arrives as a number or as numeric text, and must parse as a long,
				// or Long.parseLong throws.
				String statusId = currJob.getJSONObject("status").optString("id");
				if(SDPJobManager.getScanStatusString(Long.parseLong(statusId)).equals("FAILED")) {
					// Jobs without an audit id, or with a null one, skip the history lookup and go
					// straight to the fallback below.
					if(!currJob.isNull("audit_id")) {
						Long auditId = currJob.getLong("audit_id");
						// Left joins run from AssetHistory through AssetHistoryGroup to
						// OperationCode, keyed on the audit id as HISTORYID, to reach the
						// operation code recorded for the failure.
						SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AssetHistory"));
						Join join = new Join("AssetHistory","AssetHistoryGroup",new String[]{"GROUP_ID"},new String[]{"HISTORYID"},Join.LEFT_JOIN);
						selQuery.addJoin(join);
						Join OperationCodeJoin = new Join("AssetHistoryGroup","OperationCode",new String[]{"OPERATION_CODE"},new String[]{"OPERATION_CODE_ID"},Join.LEFT_JOIN);
						selQuery.addJoin(OperationCodeJoin);
						selQuery.addSelectColumn(Column.getColumn("AssetHistory","HISTORYID"));
						selQuery.addSelectColumn(Column.getColumn("AssetHistory","GROUP_ID"));
						selQuery.addSelectColumn(Column.getColumn("AssetHistoryGroup","HISTORYID"));
						selQuery.addSelectColumn(Column.getColumn("AssetHistoryGroup","OPERATION_CODE"));
						selQuery.addSelectColumn(Column.getColumn("OperationCode","OPERATION_CODE_ID"));
						selQuery.addSelectColumn(Column.getColumn("OperationCode","CODE_ID"));
						selQuery.setCriteria(new Criteria(Column.getColumn("AssetHistory","HISTORYID"), auditId, QueryConstants.EQUAL));
						DataObject dObj = DataAccessUtil.getInstance().get(selQuery);
						// Because the joins are left joins, a history row can exist with no
						// matching operation code, so the OperationCode table has to be checked as
						// well.
						if(!dObj.isEmpty() && dObj.containsTable("OperationCode")) {
							Row errorRow = dObj.getFirstRow("OperationCode");
							String errorCode = errorRow.get("CODE_ID").toString();
							// Only the general agent failure code is rewritten. The anchor of the
							// link is the error string for that numeric code.
							if(errorCode.equals(String.valueOf(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_AGENT_DC_GENERAL_FAILURE")))) {
								String errorMessage = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorCode);
								String errorLink = "/asset/Inventory_TroubleShooting.jsp#"+ServiceDeskUtil.getInstance().getAdventNetErrorString(Integer.valueOf(errorCode));
								currJob.remove("error_link");
								currJob.remove("error_message");
								currJob.put("error_message", errorMessage);
								currJob.put("error_link", errorLink);
							}
						}
					}
					
					// isNull is also true when the key is missing, so this fallback covers jobs
					// the lookup left alone and jobs with no audit id. A job that already had a
					// message keeps it.
					if(currJob.isNull("error_message")) {
						String errorMessage = ServiceDeskUtil.getInstance().getAdventNetErrorMsg("ER_DISCOVERY_FAILURE");
						String errorLink = "/asset/Inventory_TroubleShooting.jsp#ER_DISCOVERY_FAILURE";
						currJob.remove("error_link");
						currJob.remove("error_message");
						currJob.put("error_message", errorMessage);
						currJob.put("error_link", errorLink);
					}
				}
				// Every job is copied into the new array, failed or not, so the job order stays
				// the same.
				allJobsMod.put(currJob);
			}
			entityJSON.remove("jobs");
			entityJSON.put("jobs", allJobsMod);
		}
	}
}
