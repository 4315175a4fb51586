/*
 * Exercises AssetImportAgent without a file. The row helper builds the mapping, header and cell
 * vectors an import would pass, and asks getInputData for the JSON input of an asset_computer. The
 * first test checks how flat columns are regrouped into nested lists. The second feeds that input
 * to preProcessDataBeforeImport as an ADD, where the owner login is looked up among the started
 * server's users.
 */
package com.calvodex.servicedesk.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The asset import agent as the import of a file runs it: a row to the API input of an asset. */
public class AssetImportAgentTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	/**
	 * Takes alternating field names and cell values; each pair gets the header "Column i", where i
	 * is the even index. For example, ("name", "pc-7") maps name to "Column 0", and pc-7 is the
	 * first cell.
	 */
	private static JSONObject row(AssetImportAgent agent, String... mappedCells) throws Exception
	{
		Properties mappings = new Properties();
		Vector<String> headers = new Vector<>();
		Vector<String> cells = new Vector<>();
		for (int i = 0; i < mappedCells.length; i += 2)
		{
			mappings.setProperty(mappedCells[i], "Column " + i);
			headers.add("Column " + i);
			cells.add(mappedCells[i + 1]);
		}
		return agent.getInputData(null, null, Entity.getByName("asset_computer"), mappings, headers, cells, null);
	}

	/** Flat columns of a row become the asset's child records; a disk without a capacity is dropped. */
	@Test
	public void rowColumnsBecomeChildRecords() throws Exception
	{
		AssetImportAgent agent = new AssetImportAgent("asset_computer");
		JSONObject input = row(agent, "name", "pc-7", "ip_address", "10.0.0.7", "mac_address", "aa:bb", "disk_capacity", "500", "hdd_serialno", "S-1",
				"processor_name", "Xeon", "speed", "2.4");
		assertEquals("pc-7", input.getString("name"));
		// similar compares JSON content regardless of key order, so the first adapter must hold
		// exactly these two fields.
		assertTrue(input.toString(), new JSONObject("{\"ip_address\":\"10.0.0.7\",\"mac_address\":\"aa:bb\"}").similar(input.getJSONArray("network_adapters").getJSONObject(0)));
		JSONObject disk = input.getJSONArray("hard_disks").getJSONObject(0);
		// The text "500" becomes an object whose numeric value is 500.0; a delta of 0 demands an
		// exact match.
		assertEquals(500.0, disk.getJSONObject("disk_capacity").getDouble("value"), 0);
		assertEquals("S-1", disk.getString("disk_serial_number"));
		assertEquals(2.4, input.getJSONArray("processors").getJSONObject(0).getDouble("speed"), 0);
		// None of the flat source columns may remain at the top level once they are moved into
		// child records.
		for (String flat : Arrays.asList("ip_address", "disk_capacity", "hdd_serialno", "processor_name", "speed"))
		{
			assertFalse(flat, input.has(flat));
		}
		// An empty capacity drops the whole disk, even though a serial number is given.
		assertFalse(row(agent, "name", "pc-8", "disk_capacity", "", "hdd_serialno", "S-2").has("hard_disks"));
	}

	/** An owner named by login becomes the asset's user, which puts a new asset in use; an unknown login fails the row. */
	@Test
	public void ownerLoginResolvesTheUser() throws Exception
	{
		AssetImportAgent agent = new AssetImportAgent("asset_computer");
		// The login is padded with spaces, so the lookup must trim it.
		JSONObject input = row(agent, "name", "pc-9", "user_login_name", " administrator ");
		JSONObject ready = agent.preProcessDataBeforeImport("asset_computer", input, EntityOperation.ADD, null, new Properties());
		// administrator is expected to be user id 1 in the started server's data.
		assertEquals(1L, ready.getJSONObject("user").getLong("id"));
		assertEquals("In Use", ready.getJSONObject("state").getString("name"));
		// Preprocessing also marks the operation as triggered by csv_import and removes the raw
		// login field.
		assertEquals("csv_import", ready.getJSONObject("operation_triggered_by").getString("name"));
		assertFalse(ready.has("user_login_name"));
		try
		{
			// An unknown login must raise SDPAPIException, and its message must name the login.
			agent.preProcessDataBeforeImport("asset_computer", row(agent, "name", "pc-10", "user_login_name", "nobody-here"), EntityOperation.ADD, null, new Properties());
			fail("an unknown owner login is refused");
		}
		catch (SDPAPIException ex)
		{
			assertTrue(ex.getMessage(), ex.getMessage().contains("nobody-here"));
		}
	}
}
