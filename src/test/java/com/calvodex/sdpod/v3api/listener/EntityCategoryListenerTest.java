package com.calvodex.sdpod.v3api.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** A new entity category gets its additional-field tables before it is saved. */
public class EntityCategoryListenerTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		CoreDB.update("DROP TABLE IF EXISTS Lst_Cat_001, Lst_Cat_Multi_001, Lst_Own_Table");
	}

	private static EntityBeanObject add(JSONObject category) throws Exception
	{
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(null, category.put("base_table", "DepartmentDefinition").put("pk_column", "DEPTID"));
		EntityEvent event = new EntityEvent(null, null, bean, null);
		event.setType(EventType.ADD);
		new EntityCategoryListener().beforeDBEvent(event);
		return bean;
	}

	@Test
	public void addCreatesTheCategoryTablesAndNamesThemOnTheRecord() throws Exception
	{
		EntityBeanObject bean = add(new JSONObject().put("name", " Lst Cat "));
		assertEquals("Lst_Cat_001", bean.getString("current_table"));
		assertEquals("Lst_Cat_Multi_001", bean.getString("current_multiselect_table"));
		assertNotNull(MetaDataUtil.getTableDefinitionByName("Lst_Cat_001"));
		// the general settings keep chosen options as ids: the multi-select table holds one row per choice
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = ? AND column_name = ?", "lst_cat_multi_001", "field_id"));
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = ? AND column_name = ?", "lst_cat_001", "field_id"));
		// a table named on the record is used as it is
		EntityBeanObject own = add(new JSONObject().put("name", "Lst Own").put("current_table", "Lst_Own_Table"));
		assertEquals("Lst_Own_Table", own.getString("current_table"));
		assertNotNull(MetaDataUtil.getTableDefinitionByName("Lst_Own_Table"));
	}
}
