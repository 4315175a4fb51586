package com.calvodex.sdpod.v3api.servlet;

import static org.junit.Assert.assertEquals;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The CMDB post-migration settings servlet, at its URL in web.xml. */
public class CMDBPostMigrationServletTest
{
	private static final String URL = "/servlet/CMDBPostMigrationServlet";

	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		CoreDB.update("DELETE FROM CMDBMigrationConfig WHERE SOURCE_CITYPE_ID = ?", 90001L);
		CoreDB.update("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE CATEGORY = ? AND PARAMETER LIKE ?", "false", "CMDB", "CMDB_POST_MIGRATION_%");
	}

	private static int post(String form) throws Exception
	{
		String[] reply = SDTestServer.request("POST", URL, form, "application/x-www-form-urlencoded");
		return new JSONObject(reply[1]).getJSONObject("response_status").getInt("status_code");
	}

	private static String flag(String name)
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "CMDB");
	}

	@Test
	public void savesConfigurationOnceAndRefusesDuplicate() throws Exception
	{
		String input = "input_data=" + URLEncoder.encode("[{\"sourceCITypeId\":90001,\"productTypeId\":90002,\"copy_whole_hierarchy\":true,\"attributes\":[\"name\",\"serial_number\"]}]", StandardCharsets.UTF_8);
		assertEquals(200, post(input));
		assertEquals(Long.valueOf(2), CoreDB.longValue("SELECT COUNT(*) FROM CMDBConfigAttributes a JOIN CMDBMigrationConfig c ON c.CONFIG_ID = a.CONFIG_ID WHERE c.SOURCE_CITYPE_ID = ? AND c.TARGET_PRODUCT_TYPE = ? AND c.COPY_WHOLE_HIERARCHY", 90001L, 90002L));
		assertEquals("true", flag("CMDB_POST_MIGRATION_CONFIGURED"));
		// the same CI type and product type again: refused, nothing more saved
		assertEquals(500, post(input));
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM CMDBMigrationConfig WHERE SOURCE_CITYPE_ID = ?", 90001L));
		assertEquals(500, post("input_data=not-json"));
	}

	@Test
	public void ignoreConfigurationMarksMigrationDone() throws Exception
	{
		assertEquals(200, post("migrationType=ignoreConfiguration"));
		assertEquals("true", flag("CMDB_POST_MIGRATION_SCHEDULE_COMPLETED"));
	}
}
