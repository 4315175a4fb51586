package com.calvodex.sdpod.v3api.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.Test;

/**
 * SiteEntityTransformer: a blank site description is stored as an empty text.
 */
public class SiteEntityTransformerTest
{
	@Test
	public void blankDescriptionIsStoredEmpty() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Entity site = Entity.getByName("site");
		APIRequest update = APIRequest.getInstance(new InputData(new JSONObject().put("description", "   "), site, 2L), null, false, EntityOperation.UPDATE, false, 1L);
		update.entityId = 2L;
		EntityLocator.getEntityHandler(site).handleAPICall(update);
		assertTrue(update.result.getResultJSON(EntityOperation.UPDATE).toString(), SDPAPIUtil.isAPICallSuccessfull(update));
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT DESCRIPTION FROM SDOrganization WHERE ORG_ID = 2"))
		{
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("", rs.getString(1));
		}
	}
}
