/*
 * Checks two additional-field listeners. A udf_field added through its handler gets a column in
 * its category's value table, an alias row and a field count. The option listener, called directly
 * with a hand-built event, works out the next index for a new pick-list option and loads its
 * parent field. Both tests share one fixed category id that setUp inserts.
 */
package com.calvodex.sdpod.v3api.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Additional fields: a new field gets its column in its category's table (named after the field)
 * and the category's count of fields; a new option of a field takes the next position.
 */
public class FieldListenersTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		// ON CONFLICT DO NOTHING lets setUp run again on a database that already holds the
		// category.
		CoreDB.update("INSERT INTO EntityCategories (CATEGORY_ID, NAME) VALUES (992800, 'lst_udf_cat') ON CONFLICT DO NOTHING");
	}

	@Test
	public void newFieldGetsItsColumnInTheCategoryTable() throws Exception
	{
		// Rebuilds the value table with only its key, and clears the aliases and config of the
		// category. As a result, the new column, the single alias and a field count of 1 can only
		// come from the ADD below.
		CoreDB.update("DROP TABLE IF EXISTS Lst_Udf_Values");
		CoreDB.update("CREATE TABLE Lst_Udf_Values (ID BIGINT PRIMARY KEY)");
		CoreDB.update("DELETE FROM ColumnAliases WHERE CATEGORY_ID = 992800");
		CoreDB.update("DELETE FROM EntityCategoryConfig WHERE CATEGORY_ID = 992800");
		CoreDB.update("INSERT INTO EntityCategoryConfig (CATEGORY_ID, CURRENT_TABLE) VALUES (992800, 'Lst_Udf_Values')");
		Entity entity = Entity.getByName("udf_field");
		JSONObject field = new JSONObject().put("name", "lst_size").put("display_name", "Size").put("field_type", "Single Line").put("is_udf", true)
			.put("category", new JSONObject().put("id", 992800L).put("name", "lst_udf_cat"));
		APIRequest add = APIRequest.getInstance(new InputData(new JSONObject().put("udf_field", field), entity, null), null, true, EntityOperation.ADD, false, 1L);
		EntityLocator.getEntityHandler(entity).handleAPICall(add);
		assertTrue(add.result.getResultJSON(EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
		// The column takes the field's name in upper case: 'lst_size' becomes 'LST_SIZE'.
		assertEquals("LST_SIZE", CoreDB.value("SELECT COLUMNNAME FROM ColumnAliases WHERE CATEGORY_ID = 992800 AND API_NAME = 'lst_size'"));
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'lst_udf_values' AND column_name = 'lst_size'"));
		// One field because the config row was just recreated with no fields counted.
		assertEquals(Integer.valueOf(1), CoreDB.value("SELECT TOTAL_FIELDS FROM EntityCategoryConfig WHERE CATEGORY_ID = 992800"));
	}

	@Test
	public void newOptionTakesTheNextPositionOfItsField() throws Exception
	{
		Long fieldId = CoreDB.insert("INSERT INTO ColumnAliases (API_NAME, FIELD_TYPE, IS_UDF, CATEGORY_ID) VALUES ('lst_colour', 'Pick List', TRUE, 992800) RETURNING COLUMNALIASESID");
		// The field has two options, at indexes 0 and 1, so the next one should take index 2.
		CoreDB.update("INSERT INTO UDF_PickListValues (FIELD_ID, VALUE, VALUE_INDEX) VALUES (?, 'Red', 0), (?, 'Blue', 1)", fieldId, fieldId);
		// named by class: the listener joins the build with the pom's next exclude list
		EntityListener listener = null;
		// Keeps the last listener whose simple class name matches. If none matches, listener stays
		// null and the call below throws NullPointerException.
		for (EntityListener l : Entity.getByName("option").getListeners())
		{
			listener = l.getClass().getSimpleName().equals("OptionListener") ? l : listener;
		}
		Entity option = Entity.getByName("option");
		NavigationInfo field = new NavigationInfo(Entity.getByName("udf_field"), fieldId, null, null);
		APIRequest add = APIRequest.getInstance(new InputData(new JSONObject(), option, null), field, true, EntityOperation.ADD, false, 1L);
		// The event is built by hand and the listener is called directly, with no handler and no
		// database write.
		EntityEvent event = new EntityEvent(add, null, null, null);
		listener.bulkInitiationEvent(event);
		// The listener leaves its result as a transient value on the request, not in the input.
		assertEquals(2, add.getTransientValue("option_index"));
		// After the call, the navigation info carries the parent field's record, looked up by
		// fieldId.
		assertEquals("lst_colour", add.navigationInfo.getParentBean().getString("name"));
	}
}
