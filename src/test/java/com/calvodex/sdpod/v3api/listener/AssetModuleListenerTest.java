package com.calvodex.sdpod.v3api.listener;

import static org.junit.Assert.assertEquals;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A shipped product type is only hidden when deleted; its replenishment levels go with it.
 */
public class AssetModuleListenerTest
{
	@Test
	public void deletingAShippedTypeDropsItsReplenishmentLevels() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		CoreDB.update("INSERT INTO AssetReplenishments (PRODUCTTYPEID, THRESHOLDCOUNT) VALUES (7390001, 4), (7390002, 4)");
		Entity module = Entity.getByName("asset_module");
		EntityBeanObject printers = EntityBeanObject.getNewBeanObject(module, new JSONObject().put("id", 7390001).put("name", "aml_printer").put("is_default", true));
		APIRequest request = APIRequest.getInstance(new InputData(null, module, 7390001L), null, false, EntityOperation.DELETE, false, 1L);
		request.entityId = 7390001L;
		EntityEvent event = new EntityEvent(request, printers, null, null);
		event.setType(EventType.DELETE);

		new AssetModuleListener().afterDBEvent(event);
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM AssetReplenishments WHERE PRODUCTTYPEID = 7390001"));
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM AssetReplenishments WHERE PRODUCTTYPEID = 7390002"));
	}
}
