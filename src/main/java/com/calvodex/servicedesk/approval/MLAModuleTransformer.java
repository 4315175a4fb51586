package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * A module's part in shaping approval, level and history output, run by ApprovalTransformer after
 * the shared changes (registered as "approval_transformer"). A status given by id alone gets the
 * name of its ApprovalStatus row, so that lists read without a lookup per row by the client.
 */
public class MLAModuleTransformer
{
	public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception
	{
		JSONObject status = entityJSON.optJSONObject("status");
		if (status != null && status.has("id") && !status.has("name"))
		{
			Row row = DataAccessUtil.getInstance().get("ApprovalStatus", new Criteria(Column.getColumn("ApprovalStatus", "STATUSID"), status.getLong("id"), 0)).getRow("ApprovalStatus");
			if (row != null)
			{
				status.put("name", row.get("STATUSNAME"));
			}
		}
	}
}
