package com.calvodex.sdpod.v3api.listener;

import static org.junit.Assert.assertEquals;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Before an asset is deleted the listener notes the assets attached to it and the asset it was
 * used by, for the work after the delete.
 */
public class AssetListenerTest
{
	@Test
	public void deleteNotesAttachedAssetsAndTheParent() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		CoreDB.update("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (7380001, 'AL Rack'), (7380002, 'AL Switch'), (7380003, 'AL Room') ON CONFLICT DO NOTHING");
		CoreDB.update("INSERT INTO ResourceAssociation (RESOURCEID, ASSTTORESOURCEID) VALUES (7380002, 7380001) ON CONFLICT DO NOTHING");
		Entity asset = Entity.getByName("asset");
		AllAssetBean room = new AllAssetBean();
		room.put("id", 7380003L);
		EntityBeanObject rack = EntityBeanObject.getNewBeanObject(asset, new JSONObject().put("id", 7380001).put("name", "AL Rack").put("used_by_asset", room));
		APIRequest request = APIRequest.getInstance(new InputData(asset, new JSONObject()), null, false, EntityOperation.DELETE, false, 1L);
		EntityEvent event = new EntityEvent(request, rack, null, null);
		event.setType(EventType.DELETE);

		new AssetListener().beforeDBEvent(event);
		assertEquals(Arrays.asList(7380002L), request.getTransientValue("associated_assets"));
		assertEquals(7380003L, request.getTransientValue("parentId"));
	}
}
