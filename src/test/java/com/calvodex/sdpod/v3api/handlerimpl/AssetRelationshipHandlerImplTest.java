/*
 * Attaches one asset to another through the asset_attachment handler, with the parent asset taken
 * from the navigation path assets/<id>/asset_attachments. setUp inserts three resources, the third
 * in the Disposed state, and attach builds the request with NavigationInfo and runs handleAPICall.
 * refusal from AssetModuleHandlerTest reads the expected failures.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.AssetModuleHandlerTest.refusal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Assets attached to an asset (asset_attachment, the relationship of assets/<id>/asset_attachments).
 */
public class AssetRelationshipHandlerImplTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		// Fixed ids with ON CONFLICT let reruns reuse the rows; 7360003 takes the lowest Disposed
		// state id so it can act as a disposed parent.
		CoreDB.update("INSERT INTO Resources (RESOURCEID, RESOURCENAME, RESOURCESTATEID) VALUES (7360001, 'AR Rack', 1), (7360002, 'AR Switch', 1), (7360003, 'AR Old Rack', (SELECT MIN(RESOURCESTATEID) FROM ResourceState WHERE STATEDESC = 'Disposed')) ON CONFLICT DO NOTHING");
	}

	private static APIRequest attach(long parent, long child) throws Exception
	{
		Entity asset = Entity.getByName("asset");
		Entity attachment = Entity.getByName("asset_attachment");
		// The navigation info names the parent asset and its asset_attachments field, matching the
		// request path.
		NavigationInfo nav = new NavigationInfo(asset, parent, asset.getFieldByName("asset_attachments"), null);
		// The parent is also sent in the body, so the body and the path agree on the parent.
		APIRequest request = APIRequest.getInstance(new InputData(new JSONObject().put("parent_asset", new JSONObject().put("id", parent)).put("child_asset", new JSONObject().put("id", child)), attachment, null), nav, false, EntityOperation.ADD, false, 1L);
		((AssetRelationshipHandlerImpl) attachment.getHandlerInstance()).handleAPICall(request);
		return request;
	}

	@Test
	public void anAssetIsAttachedToTheAssetOfThePath() throws Exception
	{
		APIRequest add = attach(7360001L, 7360002L);
		assertTrue(add.er.getResultJSON(EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
		// The relation is stored with the parent in ASSTTORESOURCEID and the child in RESOURCEID.
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM ResourceAssociation WHERE ASSTTORESOURCEID = 7360001 AND RESOURCEID = 7360002"));

		// An asset attached to itself is refused with 4001 and no field, hence the trailing space.
		assertEquals("4001 ", refusal(attach(7360001L, 7360001L), EntityOperation.ADD));
		// A disposed parent is refused with 4002.
		assertEquals("4002 ", refusal(attach(7360003L, 7360002L), EntityOperation.ADD));
	}
}
