/*
 * Sets up a custom asset module with three resources and deletes two of them through its handler.
 * The first delete checks AssetListener's cleanup, and the second checks that a delete stops where
 * attached assets are moved to store.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.sdpod.v3api.listener.RegisteredListenersTest.call;
import static com.calvodex.sdpod.v3api.listener.RegisteredListenersTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.junit.Test;

/**
 * An asset deleted through its product type's handler: AssetListener drops its link to a
 * monitored device and its barcode; the assets attached to it are moved to store through the dispatcher, which
 * refuses writes on a licence-expired portal, so such a delete ends there.
 */
public class AssetListenerTest
{
	@Test
	public void deleteDropsTheDeviceLinkAndStopsWhereAttachedAssetsAreMovedToStore() throws Exception
	{
		SDTestServer.start();
		// Fixed ids and ON CONFLICT DO NOTHING let reruns reuse the category, module and
		// resources.
		CoreDB.update("INSERT INTO EntityCategories (NAME) VALUES ('asset') ON CONFLICT DO NOTHING");
		CoreDB.update("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID) SELECT 7380000, 'al_rack', 'al_racks', 'AL Rack', CATEGORY_ID FROM EntityCategories WHERE NAME = 'asset' ON CONFLICT DO NOTHING");
		// Cleared so the new al_rack module is found by its handler.
		CustomModuleUtil.invalidateEntityMetaCache();
		// Creates resources 7380001 to 7380003 in the lowest-id 'In Use' state. GROUP BY with MIN
		// yields one row per resource even if several states share that display name.
		CoreDB.update("INSERT INTO Resources (RESOURCEID, RESOURCENAME, ENTITY_ID, RESOURCESTATEID) SELECT id, 'AL Rack ' || id, 7380000, MIN(RESOURCESTATEID) FROM ResourceState, (VALUES (7380001), (7380002), (7380003)) v(id) WHERE DISPLAYSTATE = 'In Use' GROUP BY id ON CONFLICT DO NOTHING");
		// Only 7380001 gets a device link and a barcode, and nothing is attached to it.
		CoreDB.update("INSERT INTO IntegrationEntityInstanceAssociation (INSTANCE_ID, ENTITY_ID) VALUES (7380001, 7380000)");
		Long barcode = CoreDB.insert("INSERT INTO Barcodes (BARCODE) VALUES ('AL-7380001') RETURNING BARCODEID");
		CoreDB.update("UPDATE Resources SET BARCODEID = ? WHERE RESOURCEID = 7380001", barcode);
		// Attaches 7380002 to 7380003.
		CoreDB.update("INSERT INTO ResourceAssociation (RESOURCEID, ASSTTORESOURCEID) VALUES (7380002, 7380003) ON CONFLICT DO NOTHING");

		// Deleting 7380001 must succeed and remove both its device link and its barcode row.
		APIRequest delete = call("al_rack", EntityOperation.DELETE, 7380001L, null, null);
		assertTrue(result(delete).toString(), SDPAPIUtil.isAPICallSuccessfull(delete));
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM IntegrationEntityInstanceAssociation WHERE INSTANCE_ID = 7380001"));
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM Barcodes WHERE BARCODEID = ?", barcode));

		// 7380003 has 7380002 attached, so its delete reaches the move to store and fails, and the
		// association row stays.
		assertFalse(SDPAPIUtil.isAPICallSuccessfull(call("al_rack", EntityOperation.DELETE, 7380003L, null, null)));
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM ResourceAssociation WHERE RESOURCEID = 7380002 AND ASSTTORESOURCEID = 7380003"));
	}
}
