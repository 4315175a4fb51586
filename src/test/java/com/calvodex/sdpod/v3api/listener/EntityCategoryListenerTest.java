/*
 * Adds entity categories through the entity_category handler, using the shared call and record
 * helpers, then checks the tables each category ends up with. A category with no table named gets
 * a generated value table and multi-select table; a category that names its own table keeps it.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.sdpod.v3api.listener.RegisteredListenersTest.call;
import static com.calvodex.sdpod.v3api.listener.RegisteredListenersTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.EntityOperation;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** A new entity category, added through its handler, gets its additional-field tables before it is saved. */
public class EntityCategoryListenerTest
{
	/**
	 * Drops the tables and category rows of earlier runs, so that table names are generated afresh
	 * and the fixed names asserted below hold.
	 */
	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		CoreDB.update("DROP TABLE IF EXISTS Lst_Cat_001, Lst_Cat_Multi_001, Lst_Own_Table");
		CoreDB.update("DELETE FROM EntityCategories WHERE NAME IN ('Lst Cat', 'Lst Own')");
	}

	/**
	 * Mutates the given JSON, pointing it at DepartmentDefinition and DEPTID. It returns the new
	 * category's id and fails the test if the ADD did not succeed.
	 */
	private static long add(JSONObject category) throws Exception
	{
		category.put("base_table", "DepartmentDefinition").put("pk_column", "DEPTID");
		return record(call("entity_category", EntityOperation.ADD, null, category, null), "entity_category").getLong("id");
	}

	@Test
	public void addCreatesTheCategoryTablesAndNamesThemOnTheRecord() throws Exception
	{
		long id = add(new JSONObject().put("name", "Lst Cat"));
		// The generated name is the category name with its space turned into an underscore plus a
		// suffix: 'Lst Cat' gives 'Lst_Cat_001', and the multi-select table 'Lst_Cat_Multi_001'.
		assertEquals("Lst_Cat_001", CoreDB.value("SELECT CURRENT_TABLE FROM EntityCategories WHERE CATEGORY_ID = ?", id));
		assertEquals("Lst_Cat_Multi_001", CoreDB.value("SELECT CURRENT_MULTISELECT_TABLE FROM EntityCategories WHERE CATEGORY_ID = ?", id));
		assertNotNull(MetaDataUtil.getTableDefinitionByName("Lst_Cat_001"));
		// the general settings keep chosen options as ids: the multi-select table holds one row per choice
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = ? AND column_name = ?", "lst_cat_multi_001", "field_id"));
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = ? AND column_name = ?", "lst_cat_001", "field_id"));
		// a table named on the record is used as it is
		long own = add(new JSONObject().put("name", "Lst Own").put("current_table", "Lst_Own_Table"));
		assertEquals("Lst_Own_Table", CoreDB.value("SELECT CURRENT_TABLE FROM EntityCategories WHERE CATEGORY_ID = ?", own));
		assertNotNull(MetaDataUtil.getTableDefinitionByName("Lst_Own_Table"));
	}
}
