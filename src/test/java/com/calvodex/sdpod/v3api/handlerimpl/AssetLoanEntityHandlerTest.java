package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Asset loans listed through AssetLoanEntityHandler: "On Loan - Expired" stands for loans still
 * on loan past their end.
 */
public class AssetLoanEntityHandlerTest
{
	private static void sql(String statement, Object... args) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(statement))
		{
			for (int i = 0; i < args.length; i++)
			{
				ps.setObject(i + 1, args[i]);
			}
			ps.execute();
		}
	}

	private static String loans(String status) throws Exception
	{
		Entity entity = Entity.getByName("asset_loan");
		JSONObject listInfo = new JSONObject().put("sort_field", "comments").put("search_fields", new JSONObject().put("status", status).put("comments", "ApiH"));
		APIRequest list = APIRequest.getInstance(new InputData(new JSONObject().put("list_info", listInfo), entity, null), null, false, EntityOperation.GET, false, 1L);
		EntityLocator.getEntityHandler(entity).handleAPICall(list);
		JSONArray found = list.result.getResultJSON(EntityOperation.GET).getJSONArray("asset_loans");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < found.length(); i++)
		{
			names.append(found.getJSONObject(i).getString("comments")).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void expiredLoansAreThoseStillOnLoanPastTheirEnd() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		long now = System.currentTimeMillis();
		sql("DELETE FROM Loan WHERE COMMENTS LIKE 'ApiH%'");
		sql("INSERT INTO Loan (STATUS, ENDTIME, COMMENTS) VALUES ('On Loan', ?, 'ApiH-A-overdue'), ('On Loan', ?, 'ApiH-B-current'), ('Returned', ?, 'ApiH-C-returned')",
			now - 3600000L, now + 86400000L, now - 3600000L);

		assertEquals("ApiH-A-overdue", loans("On Loan - Expired"));
		assertEquals("ApiH-A-overdue ApiH-B-current", loans("On Loan"));
	}
}
