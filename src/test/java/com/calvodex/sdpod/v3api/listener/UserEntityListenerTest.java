/*
 * Checks that renaming a user through the v3 API user handler refreshes that user's entry in the
 * USER_PARTIAL_DATA LRU cache. Each test starts the test server, sets the thread-local user and
 * helpdesk, and inserts the rows that make up a user. It then runs an UPDATE request and checks
 * the cache, and deletes its rows in a finally block.
 */
package com.calvodex.sdpod.v3api.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.Test;

/** A changed user: his short form is cached afresh. */
public class UserEntityListenerTest
{
	@Test
	public void aRenamedUserIsCachedWithHisNewName() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		// The generated USER_ID serves as the entity id and as the cache key.
		Long user = CoreDB.insert("INSERT INTO AaaUser (FIRST_NAME, CREATEDTIME) VALUES ('Lst Vip', 0) RETURNING USER_ID");
		CoreDB.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, 'Lst Vip', 'ACTIVE', FALSE)", user);
		// Helpdesk 1 here matches the thread-local helpdesk set above.
		CoreDB.update("INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) VALUES (?, 1, 'ACTIVE')", user);
		try
		{
			Entity entity = Entity.getByName("user");
			// The last argument is the same id as the thread-local user, so the administrator
			// performs this rename.
			APIRequest update = APIRequest.getInstance(new InputData(new JSONObject().put("user", new JSONObject().put("name", "Lst Renamed")), entity, user), null, true, EntityOperation.UPDATE, false, 1L);
			update.entityId = user;
			EntityLocator.getEntityHandler(entity).handleAPICall(update);
			// On failure the message shows the result JSON of the update.
			assertTrue(update.result.getResultJSON(EntityOperation.UPDATE).toString(), SDPAPIUtil.isAPICallSuccessfull(update));
			assertEquals("Lst Renamed", ((EntityBeanObject) CacheUtil.getFromLRUCache("USER_PARTIAL_DATA", user)).getString("name"));
		}
		finally
		{
			// Child rows go first, AaaUser last.
			CoreDB.update("DELETE FROM PortalUsers WHERE USERID = ?", user);
			CoreDB.update("DELETE FROM SDUser WHERE USERID = ?", user);
			CoreDB.update("DELETE FROM AaaUser WHERE USER_ID = ?", user);
		}
	}

	@Test
	public void aRestrictedTechnicianRenamingHimselfLeavesNoCutFormInTheCache() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setHelpdeskId(1L);
		Long tech = CoreDB.insert("INSERT INTO AaaUser (FIRST_NAME, CREATEDTIME) VALUES ('Lst Tech', 0) RETURNING USER_ID");
		CoreDB.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, 'Lst Tech', 'ACTIVE', TRUE)", tech);
		// The PortalUsers ID, not the USER_ID, is the key of the PortalTechnicians row.
		Long portalTech = CoreDB.insert("INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) VALUES (?, 1, 'ACTIVE') RETURNING ID", tech);
		CoreDB.update("INSERT INTO PortalTechnicians (ID) VALUES (?)", portalTech);
		// This row sets RESTRICTED_TYPE 'all' for the Technician user type, so the renaming
		// technician falls under it.
		Long settings = CoreDB.insert("INSERT INTO UserFieldSettings (USER_TYPE, RESTRICTED_TYPE) VALUES ('Technician', 'all') RETURNING ID");
		// The user id is set only after the inserts, so the technician renames himself.
		MDHThreadLocal.setUserId(tech);
		try
		{
			Entity entity = Entity.getByName("user");
			APIRequest update = APIRequest.getInstance(new InputData(new JSONObject().put("user", new JSONObject().put("name", "Lst Renamed")), entity, tech), null, true, EntityOperation.UPDATE, false, tech);
			update.entityId = tech;
			EntityLocator.getEntityHandler(entity).handleAPICall(update);
			assertTrue(update.result.getResultJSON(EntityOperation.UPDATE).toString(), SDPAPIUtil.isAPICallSuccessfull(update));
			// Here the test expects no cache entry at all, rather than a reduced one.
			assertNull(CacheUtil.getFromLRUCache("USER_PARTIAL_DATA", tech));
		}
		finally
		{
			// Restores the administrator as the thread-local user for code run later on this
			// thread.
			MDHThreadLocal.setUserId(1L);
			CoreDB.update("DELETE FROM UserFieldSettings WHERE ID = ?", settings);
			CoreDB.update("DELETE FROM PortalTechnicians WHERE ID = ?", portalTech);
			CoreDB.update("DELETE FROM PortalUsers WHERE USERID = ?", tech);
			CoreDB.update("DELETE FROM SDUser WHERE USERID = ?", tech);
			CoreDB.update("DELETE FROM AaaUser WHERE USER_ID = ?", tech);
		}
	}
}
