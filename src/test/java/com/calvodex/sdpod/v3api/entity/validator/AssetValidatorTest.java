/*
 * Checks AssetValidator directly, without the handler, on two asset modules built by setUp: an IT
 * server type and a non-IT chair type. Each is an entity definition in the asset category paired
 * with a component type of the same id. refusal wraps one add: it builds the entity, bean, request
 * and a name-only diff, runs validate and returns the error code the validator throws. setUp must
 * run first, because refusal looks the modules up by name.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetDepreciationBean;
import com.calvodex.sdpod.v3api.bean.AssetStateBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the asset validator refuses on an add: assets of the generic asset module, IT assets beyond
 * the licensed count, and a salvage value not below the cost.
 */
public class AssetValidatorTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		CoreDB.update("INSERT INTO EntityCategories (NAME) VALUES ('asset') ON CONFLICT DO NOTHING");
		long it = category("IT"), nonIT = category("Non-IT");
		// MIN returns NULL over no rows, so a null here means no Asset resource type exists yet,
		// and one is inserted.
		Long asset = CoreDB.longValue("SELECT MIN(RESOURCETYPEID) FROM ResourceType WHERE TYPE = 'Asset'");
		asset = asset != null ? asset : CoreDB.insert("INSERT INTO ResourceType (TYPE) VALUES ('Asset') RETURNING RESOURCETYPEID");
		module(7370001L, "av_server", it, asset);
		module(7370002L, "av_chair", nonIT, asset);
		// Runs after the inserts so that the module lookups in refusal see the two new modules.
		CustomModuleUtil.invalidateEntityMetaCache();
	}

	static long category(String name)
	{
		// Find-or-create: MIN picks one id when several categories share the name, and the insert
		// runs only when none exists.
		Long id = CoreDB.longValue("SELECT MIN(RESOURCECATEGORYID) FROM ResourceCategory WHERE CATEGORY = ?", name);
		return id != null ? id : CoreDB.insert("INSERT INTO ResourceCategory (CATEGORY) VALUES (?) RETURNING RESOURCECATEGORYID", name);
	}

	static void module(long id, String name, long category, long type)
	{
		// The same id is used for the entity definition and the component type; the plural API
		// name is the name plus "s".
		CoreDB.update("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID) SELECT ?, ?, ?, ?, CATEGORY_ID FROM EntityCategories WHERE NAME = 'asset' ON CONFLICT DO NOTHING", id, name, name + "s", name);
		CoreDB.update("INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME, RESOURCECATEGORYID, RESOURCETYPEID) VALUES (?, ?, ?, ?) ON CONFLICT DO NOTHING", id, name, category, type);
	}

	private static int refusal(String module, JSONObject record) throws Exception
	{
		DynamicEntity entity = CustomModuleUtil.getDynamicEntityByModule(CustomModuleUtil.getModuleDetails(module));
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity, record);
		APIRequest request = APIRequest.getInstance(new InputData(record, entity, null), null, false, EntityOperation.ADD, false, 1L);
		Map<String, FieldDiff> diff = new HashMap<>();
		// The diff marks only the name as changed, from null to the record's name.
		diff.put("name", new FieldDiff("name", null, record.get("name")));
		// The request is placed in APIContext for the duration of validate and removed in finally,
		// so it does not stay on the thread after either a refusal or a pass.
		APIContext.setAPIrequest(request);
		try
		{
			new AssetValidator(entity).validate(diff, bean, request);
			// fail throws an AssertionError, which the catch below does not take, so an accepted
			// record ends the test here; the return is never reached.
			fail("accepted " + record);
			return 0;
		}
		catch (SDPAPIException e)
		{
			return e.getErrorCode();
		}
		finally
		{
			APIContext.removeAPIRequest();
		}
	}

	@Test
	public void addsOutsideTheRulesAreRefused() throws Exception
	{
		AssetStateBean inUse = new AssetStateBean();
		inUse.put("id", 1);
		// An IT server added with state id 1 is expected to be refused with 7001.
		assertEquals(7001, refusal("av_server", new JSONObject().put("name", "AV Server 1").put("state", inUse)));

		AssetDepreciationBean depreciation = new AssetDepreciationBean();
		depreciation.put("salvage_value", 500.0);
		// A salvage value of 500 against a purchase cost of 400, with is_asset_depreciation set,
		// is expected to be refused with 4001.
		JSONObject chair = new JSONObject().put("name", "AV Chair 1").put("purchase_cost", 400.0).put("is_asset_depreciation", true).put("depreciation_detail", depreciation);
		assertEquals(4001, refusal("av_chair", chair));
	}
}
