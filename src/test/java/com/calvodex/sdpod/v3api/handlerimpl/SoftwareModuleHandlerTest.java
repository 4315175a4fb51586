/*
 * Checks the software_product entity on both paths. A list run through SDPAPIUtil.execute must
 * answer status 7001, the code the class comment ties to the Assets licence. A delete passed
 * straight to the handler must be refused with 4020 and leave its seeded definition row in place.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;

import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Software product types: served only under the Assets licence, which is not held; behind that
 * check they are never deleted.
 */
public class SoftwareModuleHandlerTest
{
	@Test
	public void refusedByTheLicenceAndNeverDeleted() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		// A fixed-id definition that the delete targets; ON CONFLICT DO NOTHING lets a rerun reuse
		// it.
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, DISPLAY_NAME) VALUES (993001, 'handlertest_office_suite', 'HandlerTest Office Suite') ON CONFLICT DO NOTHING");
		Entity entity = Entity.getByName("software_product");

		APIRequest list = APIRequest.getInstance(new InputData(entity, (JSONObject) null), null, false, EntityOperation.GET, false, 1L);
		// execute runs the whole pipeline, licence check included, whereas the delete below calls
		// the handler directly.
		SDPAPIUtil.execute(list);
		assertEquals(7001, list.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));

		APIRequest delete = APIRequest.getInstance(new InputData(new JSONObject(), entity, 993001L), null, false, EntityOperation.DELETE, false, 1L);
		// The id is set on the request as well as in the InputData.
		delete.entityId = 993001L;
		EntityLocator.getEntityHandler(entity).handleAPICall(delete);
		assertFalse(SDPAPIUtil.isAPICallSuccessfull(delete));
		assertEquals(4020, delete.result.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		// The refused delete removed nothing.
		assertEquals(1, sql("SELECT COUNT(*) FROM EntityDefinition WHERE ENTITY_ID = 993001"));
	}
}
