package com.calvodex.sdpod.v3api.listener;

import static org.junit.Assert.assertEquals;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** A new CI type is offered to reports when its report_enabled setting is on. */
public class CITypeListenerTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		CoreDB.update("DELETE FROM Report_Modules WHERE ENTITY_NAME LIKE ?", "lst_ci_%");
	}

	private static void add(long entityId, String name, boolean reportEnabled) throws Exception
	{
		CoreDB.update("INSERT INTO ModuleConfiguration (ENTITY_ID, CONFIG_KEY, CONFIG_VALUE) VALUES (?, ?, ?) ON CONFLICT DO NOTHING", entityId, "report_enabled", String.valueOf(reportEnabled));
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(null, new JSONObject().put("id", entityId).put("name", name).put("display_name", "Lst CI " + entityId)
			.put("parent", new JSONObject().put("name", "cmdb")));
		EntityEvent event = new EntityEvent(null, null, bean, null);
		event.setType(EventType.ADD);
		new CITypeListener().afterDBEvent(event);
	}

	private static Long count(String sql, Object... args)
	{
		return CoreDB.longValue(sql, args);
	}

	@Test
	public void addOffersTheTypeInTabularAndMatrixReports() throws Exception
	{
		add(880001L, "lst_ci_router", true);
		Long module = CoreDB.longValue("SELECT MODULE_ID FROM Report_Modules WHERE ENTITY_NAME = ? AND MODULE_NAME = ? AND IS_API", "lst_ci_router", "Lst CI 880001");
		assertEquals(Long.valueOf(2), count("SELECT COUNT(*) FROM ReportModuleMapping m JOIN ReportType t ON t.TYPE_ID = m.TYPE_ID WHERE m.MODULE_ID = ? AND t.TYPE_NAME IN ('Tabular Reports', 'Matrix Reports')", module));
		assertEquals(Long.valueOf(1), count("SELECT COUNT(*) FROM EntityReportModule WHERE ENTITY_ID = ? AND REPORT_ID = ?", 880001L, module));
		// report_enabled off: no report module
		add(880002L, "lst_ci_switch", false);
		assertEquals(Long.valueOf(0), count("SELECT COUNT(*) FROM Report_Modules WHERE ENTITY_NAME = ?", "lst_ci_switch"));
	}
}
