/*
 * Posts forms to the CMDB post-migration servlet over HTTP and checks what it stores in the
 * database and the CMDB flags in the global settings. post returns only
 * response_status.status_code from the JSON body, and flag reads one CMDB-category setting. setUp
 * clears the configuration for source CI type 90001 and resets every CMDB_POST_MIGRATION_ flag to
 * false. The saving test repeats the flag reset itself, because the ignore test sets the completed
 * flag, test order is not fixed, and the poll for completion would otherwise end at once.
 */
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
		// 90001 is the source CI type both tests use; deleting its configuration first lets the
		// first save succeed instead of being refused as a duplicate.
		CoreDB.update("DELETE FROM CMDBMigrationConfig WHERE SOURCE_CITYPE_ID = ?", 90001L);
		CoreDB.update("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE CATEGORY = ? AND PARAMETER LIKE ?", "false", "CMDB", "CMDB_POST_MIGRATION_%");
	}

	private static int post(String form) throws Exception
	{
		String[] reply = SDTestServer.request("POST", URL, form, "application/x-www-form-urlencoded");
		// The HTTP status at index 0 is not checked; a reply whose body is not JSON fails here
		// with a parse error.
		return new JSONObject(reply[1]).getJSONObject("response_status").getInt("status_code");
	}

	private static String flag(String name)
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "CMDB");
	}

	@Test
	public void savesConfigurationOnceAndRefusesDuplicate() throws Exception
	{
		CoreDB.update("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE CATEGORY = ? AND PARAMETER LIKE ?", "false", "CMDB", "CMDB_POST_MIGRATION_%");
		CoreDB.update("DELETE FROM Resources WHERE CIID IN (SELECT CIID FROM CI WHERE ENTITY_ID = ?)", 90001L);
		CoreDB.update("DELETE FROM CI WHERE ENTITY_ID = ?", 90001L);
		// A single CI of type 90001 gives the migration exactly one item to convert.
		Long ci = CoreDB.insert("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('mig-ci-01', ?) RETURNING CIID", 90001L);
		// A form-encoded JSON array with one mapping; its two attributes account for the count of
		// 2 checked below.
		String input = "input_data=" + URLEncoder.encode("[{\"sourceCITypeId\":90001,\"productTypeId\":90002,\"copy_whole_hierarchy\":true,\"attributes\":[\"name\",\"serial_number\"]}]", StandardCharsets.UTF_8);
		assertEquals(200, post(input));
		// Counts attribute rows joined to the saved configuration, so 2 proves one configuration
		// with both attributes and copy_whole_hierarchy set.
		assertEquals(Long.valueOf(2), CoreDB.longValue("SELECT COUNT(*) FROM CMDBConfigAttributes a JOIN CMDBMigrationConfig c ON c.CONFIG_ID = a.CONFIG_ID WHERE c.SOURCE_CITYPE_ID = ? AND c.TARGET_PRODUCT_TYPE = ? AND c.COPY_WHOLE_HIERARCHY", 90001L, 90002L));
		assertEquals("true", flag("CMDB_POST_MIGRATION_CONFIGURED"));
		// the queued migration makes the CI an asset of the product type, linked to it, and marks itself done
		for (int i = 0; i < 100 && !"true".equals(flag("CMDB_POST_MIGRATION_SCHEDULE_COMPLETED")); i++)
		{
			// Waits at most 100 times 100 ms, about ten seconds, for the queued job; if it never
			// finishes, the assertions below fail rather than the loop.
			Thread.sleep(100);
		}
		assertEquals("mig-ci-01", CoreDB.value("SELECT RESOURCENAME FROM Resources WHERE CIID = ? AND ENTITY_ID = ?", ci, 90002L));
		// The association links the CI to the resource made from it.
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM EntityInstanceAssociation a JOIN Resources r ON r.RESOURCEID = a.ASSOCIATED_INSTANCE_ID WHERE a.INSTANCE_ID = ? AND r.CIID = ?", ci, ci));
		// the same CI type and product type again: refused, nothing more saved
		assertEquals(500, post(input));
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM CMDBMigrationConfig WHERE SOURCE_CITYPE_ID = ?", 90001L));
		// A body that is not JSON is also answered with 500.
		assertEquals(500, post("input_data=not-json"));
	}

	@Test
	public void ignoreConfigurationMarksMigrationDone() throws Exception
	{
		assertEquals(200, post("migrationType=ignoreConfiguration"));
		assertEquals("true", flag("CMDB_POST_MIGRATION_SCHEDULE_COMPLETED"));
	}
}
