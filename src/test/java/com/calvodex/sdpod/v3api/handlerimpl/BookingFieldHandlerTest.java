/*
 * Checks the booking_field entity for a product type created in setUp. The normal handler path is
 * expected to refuse both a plain get and the get_values operation. An APIRequest built by hand
 * and passed to the handler directly returns the field together with its product type's name.
 * setUp sets the user and helpdesk on the thread before any insert, and invalidates the entity
 * metadata cache after adding the entity definition and component type.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.AssetModuleHandlerTest.call;
import static com.calvodex.sdpod.v3api.handlerimpl.AssetModuleHandlerTest.refusal;
import static org.junit.Assert.assertEquals;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fields of a product type that bookings ask for (booking_field).
 */
public class BookingFieldHandlerTest
{
	/**
	 * BOOKINGFIELDID of the row inserted in setUp; both the refused calls and the direct get use
	 * it.
	 */
	static long fieldId;

	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		CoreDB.update("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME) VALUES (7340001, 'bf_projector', 'bf_projectors', 'BF Projector') ON CONFLICT DO NOTHING");
		CoreDB.update("INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME) VALUES (7340001, 'BF Projector') ON CONFLICT DO NOTHING");
		// Runs after both inserts, so any entity metadata it caches is rebuilt with the new
		// definition.
		CustomModuleUtil.invalidateEntityMetaCache();
		fieldId = CoreDB.insert("INSERT INTO BookingField (PRODUCTTYPEID, GROUP_NAME, FIELD_NAME) VALUES (7340001, 'asset', 'name') RETURNING BOOKINGFIELDID");
	}

	@Test
	public void valuesWaitForBookingAndFieldsShowTheirProductType() throws Exception
	{
		// the asset edition offers no bookings: the fields are refused to every user
		assertEquals("4002 ", refusal(call("booking_field", EntityOperation.GET, fieldId, null, null), EntityOperation.GET));
		// refusal joins the status code and the operation name with a space. The plain get above
		// has no operation, which is why its expected value ends in a space.
		assertEquals("4007 get_values", refusal(call("booking_field", EntityOperation.GET, null, new JSONObject().put("product_type", new JSONObject().put("id", 7340001)), "get_values"), EntityOperation.GET));

		// behind that check (as an internal call, past the authorisation) a field is read with its product type
		Entity entity = Entity.getByName("booking_field");
		// Built for user 1 with no input body. entityId is also set on the request itself, as the
		// call helpers in the other tests do.
		APIRequest get = APIRequest.getInstance(new InputData(null, entity, fieldId), null, true, EntityOperation.GET, false, 1L);
		get.entityId = fieldId;
		EntityLocator.getEntityHandler(entity).handleAPICall(get);
		JSONObject field = get.result.getResultJSON(EntityOperation.GET).getJSONObject("booking_field");
		assertEquals(field.toString(), "bf_projector", field.getJSONObject("product_type").getString("name"));
		assertEquals("name", field.getString("field_name"));
	}
}
