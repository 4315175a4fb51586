/*
 * Answers the get_variables_list GET with a flat list of variable-and-group pairs taken from the
 * joined global-variable DataObject, and passes every other request to AdminEntityHandler. Only
 * non-internal groups are walked, and encrypted variables are left out unless the input JSON sets
 * "for" to webhooks. An audit entry is written only when the join holds at least one group row.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalVariableGroupHandler extends AdminEntityHandler {
	
	public GlobalVariableGroupHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		

		EntityOperation operation = apiRequest.operation;
		String operationName = apiRequest.convenienceOperationName;
		EntityOrRelationshipResponse response = null;
		EntityMessages message = new EntityMessages();

		if (EntityOperation.GET.equals(operation)) {

			JSONArray variablesList = new JSONArray();
			DataObject gvJoinDO = GlobalVariablesUtil.getGVJoinDataObj();
			// The name match ignores case; any other GET convenience name goes to the base
			// handler.
			if ("get_variables_list".equalsIgnoreCase(operationName)) {
				// With no group rows the audit is skipped, but an empty list response is still
				// returned below.
				if (gvJoinDO.size("GlobalVariableGroup") > 0) {

					Iterator groupIter = gvJoinDO.getRows("GlobalVariableGroup",new Criteria(Column.getColumn("GlobalVariableGroup","ISINTERNAL"),false, QueryConstants.EQUAL));
					while (groupIter.hasNext()) {
						Row currentGroupRow = (Row) groupIter.next();

						String currentGroupStr = (String) currentGroupRow.get("NAME");
						Long currentGroupId = ((Long) currentGroupRow.get("GROUPID")).longValue();

						// By default a group's encrypted variables are excluded.
						Iterator gvIter = gvJoinDO.getRows("GlobalVariable", new Criteria(Column.getColumn("GlobalVariable", "GROUPID"), currentGroupId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("GlobalVariable","IS_ENCRYPTED"), false, QueryConstants.EQUAL)));

						// webhooks also list the encrypted variables
						if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().optString("for").equalsIgnoreCase("webhooks")){
							// Replaces the filtered iterator with one over all of the group's
							// variables; optString yields an empty string when "for" is absent, so
							// only a "webhooks" value in any case reaches this.
							gvIter = gvJoinDO.getRows("GlobalVariable", new Criteria(Column.getColumn("GlobalVariable", "GROUPID"), currentGroupId, QueryConstants.EQUAL));
						}

						while (gvIter.hasNext()) {
							Row currentVariableRow = (Row) gvIter.next();
							String currentVariableStr = (String) currentVariableRow.get("VARIABLEKEY");
							// Each variable becomes its own object, so a group with three
							// variables adds three entries, each repeating the group name.
							JSONObject gv = new JSONObject();
							gv.put("variable", currentVariableStr);
							gv.put("group", currentGroupStr);
							variablesList.put(gv);
						}
					}
					//userAuditLog
					JSONObject userAuditObject= new JSONObject();
					userAuditObject.put("module",entity.getName());
					userAuditObject.put("action",operationName);
					userAuditObject.put("mode","application");
					UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject,null);
				}
				// The total is the list length and a fresh ListInfo is passed, so the list is
				// returned whole, without paging.
				response = new ListResponse("global_variables_list", variablesList, new ListInfo(), message,variablesList.length(), false);
				return new APIResult(response);
			}
		}
		return super.handleOperation(apiRequest);
	}
}
