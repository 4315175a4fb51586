/*
 * Feeds scan data into the running test server from the outside: agent and mobile posts to
 * ScanDataServlet, script scans to WsDiscoveryServlet, IP phones read through a local HttpServer,
 * and distributed scans moved between a remote and a central server. The distributed tests make
 * this one program both sides: CentralServerSettings points at its own base URL, and a
 * GlobalConfig flag or a ClientUtilServlet call switches it to remote and back in finally blocks.
 * Scheduled work such as UpdateRemoteData and ScannedXMLDataTask is run directly with a new
 * TaskContext. The SNMP tests call SnmpConfigurationUtil with SDPAPIForm inputs and read the
 * forms' output. Names carry System.nanoTime so rows left by earlier runs do not collide, and the
 * results are read back through CoreDB queries.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.CiscoIPPhoneAuditUtil;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.ScanDataAPIHandler;
import com.adventnet.servicedesk.asset.task.ScannedXMLDataTask;
import com.adventnet.servicedesk.asset.task.UpdateRemoteData;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.setup.util.SnmpConfigurationUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scans that reach the program from outside (agent and mobile-device data, IP phones), the
 * distributed scan between a remote and its central server, and the pages around them.
 */
public class ScanChainTest
{
	/**
	 * Base URL of the running server, set once in startProgram; its host and port are what the
	 * settings write as the central server.
	 */
	private static URL base;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		// start answers with the server's base URL as a string.
		base = new URL(SDTestServer.start());
	}

	/**
	 * Takes alternating names and values: only the values are URL-encoded, the names go in as they
	 * are. For example, form("a", "x y", "b", "1") gives "a=x+y&b=1". An odd count of arguments
	 * throws on pairs[i + 1].
	 */
	private static String form(String... pairs) throws Exception
	{
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
		{
			// The '&' goes before every pair but the first, so the body has no leading separator.
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return body.toString();
	}

	/**
	 * Creates a product "Model <name>", a Resources row pointing to it and a SystemInfo row keyed
	 * by the same id, so the resource id also serves as the workstation id; that id is returned.
	 */
	private static Long workstation(String name) throws Exception
	{
		Long product = CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME) VALUES (?) RETURNING COMPONENTID", "Model " + name);
		Long id = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, COMPONENTID) VALUES (?, ?) RETURNING RESOURCEID", name, product);
		CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, ?)", id, name);
		return id;
	}

	/**
	 * A remote server's scheduled UpdateRemoteData exports its scans and pushes them to the central
	 * server (this program); the central server's run imports what it received as distributed scans.
	 */
	@Test
	public void remotePushesScansAndCentralImportsThem() throws Exception
	{
		// The nanoTime suffix keeps the computer name unique across runs.
		Long pc = workstation("dist-" + System.nanoTime());
		CoreDB.update("INSERT INTO NetworkInfo (WORKSTATIONID, NICNAME, IPADDRESS, MACADDRESS, IS_DHCP) VALUES (?, 'eth0', '10.0.0.7', '00:11:22:33:44:55', FALSE)", pc);
		// The administrator gets a fresh technician key, and the central settings point at this
		// same server with that key, so the push below reaches this program.
		Long admin = CoreDB.longValue("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'");
		String key = "KEY-" + System.nanoTime();
		CoreDB.update("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS) VALUES (?, ?, 'active')", admin, key);
		CoreDB.update("INSERT INTO CentralServerSettings (SERVERNAME, SERVERPORT, APIKEY) VALUES (?, ?, ?)", base.getHost(), (long) base.getPort(), key);
		GlobalConfigUtil config = GlobalConfigUtil.getInstance();
		// The program acts as a remote server with its push schedule enabled only until the
		// finally block turns the flag off.
		config.addOrUpdateGlobalConfig("IsRemoteServer", "IsRemoteServer", "true");
		config.addOrUpdateGlobalConfig("STATUS", "RemoteDataSchedule", "enabled");
		try
		{
			// As remote, the run exports and pushes; the push is logged as Success on the remote
			// side and the receipt as Received on the central side.
			new UpdateRemoteData().executeTask(new TaskContext());
			assertEquals("Success", CoreDB.value("SELECT DATAPUSHSTATUS FROM RemoteDataInfo ORDER BY REMOTEDATAID DESC LIMIT 1"));
			assertEquals("Received", CoreDB.value("SELECT IMPORTSTATUS FROM CentralDataInfo ORDER BY CENTRALDATAID DESC LIMIT 1"));
		}
		finally
		{
			// Switching back to central and clearing the settings makes the next run import
			// instead of push.
			config.addOrUpdateGlobalConfig("IsRemoteServer", "IsRemoteServer", "false");
			CoreDB.update("DELETE FROM CentralServerSettings");
		}
		// This run, now as central, imports what was received.
		new UpdateRemoteData().executeTask(new TaskContext());
		// other tests' computers without a product fail their import: "Partially Imported" then
		String status = CoreDB.value("SELECT IMPORTSTATUS FROM CentralDataInfo ORDER BY CENTRALDATAID DESC LIMIT 1");
		// endsWith accepts both "Imported" and "Partially Imported".
		assertTrue(status, status.endsWith("Imported"));
		assertEquals("SUCCESS", CoreDB.value("SELECT h.AUDITSTATUS FROM AuditHistory h JOIN DiscoveryTypeConstants t ON t.TYPEID = h.DISCOVERYTYPEID"
				+ " WHERE h.WORKSTATIONID = ? AND t.TYPENAME = 'Distributed asset Scan'", pc));
		// The imported network row keeps the address set before the export.
		assertEquals("10.0.0.7", CoreDB.value("SELECT IPADDRESS FROM NetworkInfo WHERE WORKSTATIONID = ?", pc));
	}

	/**
	 * Posts a hand-built multipart/form-data body to the central import page: one part named file
	 * carrying the given file name and bytes as application/zip, then the closing boundary
	 * "--XyZ--", with CRLF line ends. The body is returned after a 200 status is asserted.
	 */
	private static String uploadToCentralPage(String fileName, byte[] content) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(base, "/ExportImport.do?submit=Import&site=-1").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = con.getOutputStream())
		{
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(content);
			out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, con.getResponseCode());
		return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A central server imports a remote's zip uploaded on its distributed-scan page; a file that is no zip fails its import. */
	@Test
	public void centralServerImportsAnUploadedZip() throws Exception
	{
		Long pc = workstation("upload-" + System.nanoTime());
		// exportDevices answers with the zip's file name in the exportimport folder; the root
		// directory string is joined to "exportimport" without a separator, so it must end with
		// one.
		String zip = ExportImportUtil.getInstance().exportDevices();
		byte[] data = Files.readAllBytes(Paths.get(SDDataManager.getInstance().getRootDir() + "exportimport", zip));
		try (ZipFile exported = new ZipFile(Paths.get(SDDataManager.getInstance().getRootDir() + "exportimport", zip).toFile()))
		{
			assertTrue("the users go with the devices", exported.stream().anyMatch(e -> e.getName().contains("scandata_user_")));
		}
		// The upload runs after the administrator has signed in.
		SDTestServer.signIn("administrator");
		String page = uploadToCentralPage(zip, data);
		// A successful import forwards back to the ExportImport page.
		assertTrue(page, page.contains("id=\"forward\">/jsp/asset/ExportImport.jsp?task=ExportImport<"));
		String last = "SELECT IMPORTSTATUS FROM CentralDataInfo ORDER BY CENTRALDATAID DESC LIMIT 1";
		String status = CoreDB.value(last);
		assertTrue(status, status.endsWith("Imported"));
		assertEquals("SUCCESS", CoreDB.value("SELECT h.AUDITSTATUS FROM AuditHistory h JOIN DiscoveryTypeConstants t ON t.TYPEID = h.DISCOVERYTYPEID"
				+ " WHERE h.WORKSTATIONID = ? AND t.TYPENAME = 'Distributed asset Scan'", pc));

		// Bytes that are no zip still get a 200 page; the failure shows only in the latest
		// CentralDataInfo row.
		uploadToCentralPage("broken.zip", "no zip".getBytes(StandardCharsets.UTF_8));
		assertEquals("FAILED", CoreDB.value(last));
	}

	/** A distributed scan of a computer the central server does not know would add an asset: the licence count refuses it. */
	@Test
	public void distributedScanOfNewComputerMeetsTheLicence() throws Exception
	{
		ComputerSystemInfo computer = new ComputerSystemInfo();
		computer.setName("dist-new-" + System.nanoTime());
		Hashtable<String, Object> sections = new Hashtable<>();
		sections.put("Computer", computer);
		HashMap<String, Object> props = new HashMap<>();
		props.put("scanType", "Distributed asset Scan");
		try
		{
			// The computer has only a name and no id, so it is new to the central server.
			ScanDataAPIHandler.getInstance().handleScanData(new DiscoveryObject(computer.getName()), props, sections, new ArrayList<>(), null);
			// AssertionError is an Error, so the ServiceDeskException catch below does not swallow
			// it.
			throw new AssertionError("a new asset was added past the licence count");
		}
		catch (ServiceDeskException refused)
		{
			assertEquals(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_LICENSE_WSCOUNT_VIOLATION"), refused.getErrorCode());
		}
		// The refusal leaves no Resources row under the scanned name.
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM Resources WHERE RESOURCENAME = ?", computer.getName()));
	}

	/**
	 * Just behind the licence count, a computer new to a scan becomes an asset In Store, as a new
	 * asset starts, and its scanned installations count in the compliance of their software.
	 */
	@Test
	public void newComputerOfAScanIsAddedInStore() throws Exception
	{
		String name = "scan-new-" + System.nanoTime();
		// addDevice with only a name answers with the new resource id.
		Long id = ScanDataAPIHandler.getInstance().addDevice(name, null, null);
		assertEquals("In Store", CoreDB.value("SELECT s.STATEDESC FROM Resources r JOIN ResourceState s ON s.RESOURCESTATEID = r.RESOURCESTATEID WHERE r.RESOURCEID = ?", id));
		// A managed software entry named like the scanned program; after DataAccess.add the same
		// Row is read for its SOFTWAREID, so the add must fill in the generated key.
		Row software = new Row("SoftwareList");
		software.set("SOFTWARENAME", "Tool " + name);
		software.set("SOFTWARETYPEID", CoreDB.longValue("SELECT SOFTWARETYPEID FROM SoftwareType WHERE SOFTWARETYPE = 'Managed'"));
		DataObject managed = DataAccess.constructDataObject();
		managed.addRow(software);
		DataAccess.add(managed);
		ComputerSystemInfo computer = new ComputerSystemInfo();
		computer.setName(name);
		Hashtable<String, Object> sections = new Hashtable<>();
		sections.put("Computer", computer);
		// The scanned program carries the managed software's name, so its installation counts
		// toward that software's compliance.
		Properties program = new Properties();
		program.setProperty("Name", "Tool " + name);
		program.setProperty("Version", "1.0");
		ArrayList<Properties> programs = new ArrayList<>();
		programs.add(program);
		HashMap<String, Object> props = new HashMap<>();
		props.put("scanType", "Network scan");
		// This time the DiscoveryObject carries the id, so the scan updates the device just added.
		ScanDataAPIHandler.getInstance().handleScanData(new DiscoveryObject(id, name), props, sections, programs, null);
		assertEquals(1L, (long) CoreDB.longValue("SELECT INSTALLED FROM SWComplianceDetails WHERE SOFTWAREID = ?", software.getLong("SOFTWAREID")));
	}

	/** The central server refuses a call whose key no technician holds (406); a remote server reads the reason it sends. */
	@Test
	public void centralServerRefusesUnknownKey() throws Exception
	{
		// An unknown apiKey gives status 406 on an empty text/plain body.
		String[] reply = SDTestServer.request("POST", "/discoveryServlet/RemoteDataServlet?operation=GetSites&apiKey=nobody", "", "text/plain");
		assertEquals("406", reply[0]);
		// The remote settings point at this server with the same unknown key, so the remote side
		// meets the 406.
		CoreDB.update("INSERT INTO CentralServerSettings (SERVERNAME, SERVERPORT, APIKEY) VALUES ('127.0.0.1', ?, 'nobody')", new URL(SDTestServer.start()).getPort());
		try
		{
			// The call must throw, and the exception message carries the reason the central server
			// sent.
			ExportImportUtil.getInstance().getSNMPCentralSyncData();
			throw new AssertionError("the central server took an unknown key");
		}
		catch (Exception refused)
		{
			assertEquals("Central server refused the request: Authentication Failed", refused.getMessage());
		}
		finally
		{
			// Clearing the settings in finally keeps later tests from pushing to this server.
			CoreDB.update("DELETE FROM CentralServerSettings");
		}
	}

	/**
	 * The central-server page of a remote server stores the server it pushes to, a port typed after
	 * its name left out of the name; on a central server the page is refused.
	 */
	@Test
	public void centralServerPageSavesSettingsOnRemoteOnly() throws Exception
	{
		SDTestServer.signIn("administrator");
		// The server is central at first, so the page answers with "Not permitted".
		String[] refused = SDTestServer.request("POST", "/CentralServerDetails.do", form("fetch", "false", "serverName", "central.invalid", "serverPort", "8080"), "application/x-www-form-urlencoded");
		assertTrue(refused[1], refused[1].contains("Not permitted"));
		// ClientUtilServlet switches this server to remote, which the finally block reverts.
		SDTestServer.request("POST", "/servlet/ClientUtilServlet", form("mode", "changeServerType", "changeServerType", "true"), "application/x-www-form-urlencoded");
		try
		{
			String[] saved = SDTestServer.request("POST", "/CentralServerDetails.do", form("fetch", "false", "serverName", "central.invalid", "serverPort", "8080", "serverProtocol", "http"), "application/x-www-form-urlencoded");
			assertEquals(saved[1], "200", saved[0]);
			// Protocol http is stored as ISHTTPS false, with the port as a number.
			assertEquals(8080L, (long) CoreDB.longValue("SELECT SERVERPORT FROM CentralServerSettings WHERE SERVERNAME = 'central.invalid' AND ISHTTPS = FALSE"));
			// The name carries ":8443"; the next query looks up the bare name, so it finds the row
			// only when that suffix is left out of the stored name.
			SDTestServer.request("POST", "/CentralServerDetails.do", form("fetch", "false", "serverName", "central.invalid:8443", "serverPort", "8443", "serverProtocol", "http"), "application/x-www-form-urlencoded");
			assertEquals(8443L, (long) CoreDB.longValue("SELECT SERVERPORT FROM CentralServerSettings WHERE SERVERNAME = 'central.invalid'"));
		}
		finally
		{
			SDTestServer.request("POST", "/servlet/ClientUtilServlet", form("mode", "changeServerType", "changeServerType", "false"), "application/x-www-form-urlencoded");
			CoreDB.update("DELETE FROM CentralServerSettings");
		}
	}

	/** The distributed-scan page of a remote server schedules the export-and-push task. */
	@Test
	public void remoteSchedulesItsPushes() throws Exception
	{
		SDTestServer.signIn("administrator");
		SDTestServer.request("POST", "/servlet/ClientUtilServlet", form("mode", "changeServerType", "changeServerType", "true"), "application/x-www-form-urlencoded");
		try
		{
			// Days, hours, minutes and a start date give the schedule; the remote switch above is
			// what lets the page save it.
			String[] page = SDTestServer.request("POST", "/ExportImport.do", form("submit", "Save", "remoteScheduleStatus", "enabled", "days", "2", "hours", "9", "minutes", "30",
					"remoteScheduleStartDate", "2030-01-01", "mailto", "admin@example.invalid"), "application/x-www-form-urlencoded");
			assertEquals(page[1], "200", page[0]);
			// The RemoteDataProcessorSchedule schedule must run the task named ExportImportTask.
			assertEquals("ExportImportTask", CoreDB.value("SELECT t.TASK_NAME FROM Task_Input i JOIN Schedule s ON s.SCHEDULE_ID = i.SCHEDULE_ID JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID"
					+ " WHERE s.SCHEDULE_NAME = 'RemoteDataProcessorSchedule'"));
			assertEquals("enabled", GlobalConfigUtil.getInstance().getGlobalConfigValue("STATUS", "RemoteDataSchedule"));
		}
		finally
		{
			SDTestServer.request("POST", "/servlet/ClientUtilServlet", form("mode", "changeServerType", "changeServerType", "false"), "application/x-www-form-urlencoded");
			// Removing the RemoteDataSchedule config leaves the schedule status unset for later
			// runs.
			CoreDB.update("DELETE FROM GlobalConfig WHERE CATEGORY = 'RemoteDataSchedule'");
		}
	}

	/**
	 * An agent's full scan of a known computer, posted to ScanDataServlet, is audited as that
	 * agent's scan, an automatic one, whose data came through the agent, so the computer is scanned
	 * without credentials; a scan under a new name that carries the computer's service tag updates the
	 * same asset and renames it; an unknown computer is refused by the licence.
	 */
	@Test
	public void agentScanUpdatesKnownComputerOnly() throws Exception
	{
		String name = "agent-" + System.nanoTime();
		String tag = "TAG-" + name;
		Long pc = workstation(name);
		// "%<s" reuses the previous argument, so String.format(scan, name, tag) puts the name in
		// both Computer elements and the tag in ServiceTag.
		String scan = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DocRoot><ScanAgentInfo Agent=\"DC Agent\"/><Computer_Info><Computer Name=\"%s\"/></Computer_Info>"
				+ "<Hardware_Info><Computer Name=\"%<s\" ServiceTag=\"%s\" Manufacturer=\"Maker\" Model=\"M9\"/></Hardware_Info></DocRoot>";
		// machineId names the known workstation the agent reports for.
		SDTestServer.request("POST", "/servlet/ScanDataServlet?action=postSuccessData&machineId=" + pc, String.format(scan, name, tag), "text/xml");
		assertEquals("SUCCESS", CoreDB.value("SELECT h.AUDITSTATUS FROM AuditHistory h JOIN DiscoveryTypeConstants t ON t.TYPEID = h.DISCOVERYTYPEID WHERE h.WORKSTATIONID = ? AND t.TYPENAME = 'UEM Agent'", pc));
		assertEquals(tag, CoreDB.value("SELECT SERVICETAG FROM SystemInfo WHERE WORKSTATIONID = ?", pc));
		// The last successful scan is recorded with the automatic_scan trigger.
		assertEquals("automatic_scan", CoreDB.value("SELECT o.NAME FROM AssetActivityField a JOIN OperationTrigger o ON o.TRIGGER_ID = a.LAST_SCAN_SUCCESS_TRIGGER_ID WHERE a.RESOURCEID = ?", pc));
		assertEquals(Boolean.TRUE, CoreDB.value("SELECT ISAGENTINSTALLED FROM SystemInfo WHERE WORKSTATIONID = ?", pc));
		// The data source of the last full (non-delta) success is the 'UEM Agent' middleware.
		assertEquals("UEM Agent", CoreDB.value("SELECT m.DISPLAY_NAME FROM AssetActivityField a JOIN DataSourceInfo d ON d.INFO_ID = a.LAST_SCAN_SUCCESS_DATASOURCE_INFO_ID"
				+ " JOIN Middleware m ON m.MIDDLEWARE_ID = d.MIDDLEWARE_ID WHERE a.RESOURCEID = ? AND NOT d.IS_DELTA", pc));
		// A scan of this computer from its settings page is forwarded to scanWorkstation.
		assertTrue(SDTestServer.request("GET", "/WsScanSettings.do?action=scan&wsId=" + pc, null, null)[1].contains("id=\"forward\">scanWorkstation<"));

		String renamed = "renamed-" + name;
		// Same machine id and service tag under a new name: the existing asset is updated and
		// renamed rather than a second one created.
		SDTestServer.request("POST", "/servlet/ScanDataServlet?action=postSuccessData&machineId=" + pc, String.format(scan, renamed, tag), "text/xml");
		assertEquals(renamed, CoreDB.value("SELECT WORKSTATIONNAME FROM SystemInfo WHERE WORKSTATIONID = ?", pc));
		// Two successful audits of the same workstation, one per post.
		assertEquals(2L, (long) CoreDB.longValue("SELECT COUNT(*) FROM AuditHistory WHERE WORKSTATIONID = ? AND AUDITSTATUS = 'SUCCESS'", pc));
		assertEquals(renamed, CoreDB.value("SELECT RESOURCENAME FROM Resources WHERE RESOURCEID = ?", pc));

		// An unknown machine id with an unknown tag is refused; the code is read from the first
		// message's statuscode.
		String[] refused = SDTestServer.request("POST", "/servlet/ScanDataServlet?action=postSuccessData&machineId=77", String.format(scan, "unknown-" + name, "TAG-0"), "text/xml");
		assertEquals(refused[1], 4010L, new JSONObject(refused[1]).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getLong("statuscode"));
	}

	/**
	 * An agent's failure report, here with an error code the server does not map, completes each
	 * failed job and keeps its error.
	 */
	@Test
	public void agentFailureReportOfUnmappedCodeCompletesTheJob() throws Exception
	{
		// nanoTime gives job ids no other row uses; the report covers job and job + 1.
		long job = System.nanoTime();
		String failure = "\"error_kb\":\"kb\",\"error_message\":\"failed\",\"error_code\":\"9999\",\"workstation_name\":\"localhost\",\"workstation_id\":1}";
		// The shared tail closes each object, so the body becomes
		// {"failed_asset_info":[{"jobId":J,...,"workstation_id":1},{"jobId":J+1,...}]}.
		String report = "{\"failed_asset_info\":[{\"jobId\":" + job + "," + failure + ",{\"jobId\":" + (job + 1) + "," + failure + "]}";
		SDTestServer.request("POST", "/servlet/ScanDataServlet?action=postFailureData", report, "application/json");
		// Both jobs must be ended and keep their unmapped code '9999'.
		assertEquals(2L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SDPJobsInfo WHERE DCJOBID IN (?, ?) AND ENDTIME IS NOT NULL AND DCERRORCODE = '9999'", job, job + 1));
	}

	/**
	 * Builds a script scan for the name: the fixed tag TAG-S, 8589934592 bytes of memory (8 ×
	 * 1024³), one OS, one adapter and the given hardware fragment inside Hardware_Info, then one
	 * Program element per name with version 1.0 and vendor Maker. The name, hardware and program
	 * names go in as they are.
	 */
	private static String scriptScan(String name, String hardware, String... programs)
	{
		StringBuilder list = new StringBuilder();
		for (String program : programs)
		{
			list.append("<Program Name=\"").append(program).append("\" Version=\"1.0\" Vendor=\"Maker\"/>");
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DocRoot><Computer_Info><Computer Name=\"" + name + "\"/></Computer_Info>"
				+ "<Hardware_Info><Computer Name=\"" + name + "\" ServiceTag=\"TAG-S\" TotalPhysicalMemory=\"8589934592\"/>"
				+ "<OperatingSystem Name=\"Windows 10 Pro\" Version=\"10.0.19045\" TotalVirtualMemorySize=\"12582912\"/>"
				+ "<Network><Adapter Name=\"eth0\" MACAddress=\"00:AA:BB:CC:DD:01\" IpAddress=\"10.0.0.9\" DHCPEnabled=\"false\"/></Network>" + hardware + "</Hardware_Info>"
				+ "<Software_Info><InstalledProgramsList>" + list + "</InstalledProgramsList></Software_Info></DocRoot>";
	}

	/**
	 * A computer's script posts its scan to WsDiscoveryServlet, which keeps it for the scheduled
	 * ScannedXMLDataTask; the task's run stores it as a script scan of the computer: its operating
	 * system, memory, network adapter and programs. A second scan with one program removed and one
	 * added keeps the install and uninstall history, and the computer's page shows it all; the
	 * installation of a managed software counts in its compliance. Its hard disk, keyboard, mouse,
	 * printer and hotfix are stored; the printer the second scan lacks is removed and audited.
	 */
	@Test
	public void postedScriptScanStoresTheComputersInventory() throws Exception
	{
		String name = "script-" + System.nanoTime();
		Long pc = workstation(name);
		String editor = "Editor " + name;
		// Only the editor is made managed software, so it alone is checked for compliance.
		Row software = new Row("SoftwareList");
		software.set("SOFTWARENAME", editor);
		software.set("SOFTWARETYPEID", CoreDB.longValue("SELECT SOFTWARETYPEID FROM SoftwareType WHERE SOFTWARETYPE = 'Managed'"));
		DataObject managedSoftware = DataAccess.constructDataObject();
		managedSoftware.addRow(software);
		DataAccess.add(managedSoftware);
		Long managed = software.getLong("SOFTWAREID");
		// Disk, keyboard, mouse and a hotfix named after the computer are in both scans; the
		// printer is added only to the first.
		String hardware = "<HardDisk><Disk HDModel=\"SSD 870\" HDSize=\"500107862016\" HDSerialNumber=\"S1\"/></HardDisk><KeyBoard Name=\"Standard 101\"/>"
				+ "<Mouse Name=\"HID mouse\" ButtonsCount=\"3\"/><HotFix><HotFix HotFixID=\"KB-" + name + "\" Description=\"Update\" InstalledBy=\"admin\"/></HotFix>";
		// First scan: a printer and three programs, editor, viewer and player.
		String[] reply = SDTestServer.request("POST", "/discoveryServlet/WsDiscoveryServlet?computerName=" + name,
				scriptScan(name, hardware + "<Printer><Printer Name=\"Laser\" Network=\"Local\"/></Printer>", editor, "Viewer " + name, "Player " + name), "text/xml");
		assertEquals(reply[1], "200", reply[0]);
		// The servlet only keeps the scan; this run of the task is what stores it.
		new ScannedXMLDataTask().executeTask(new TaskContext());
		assertEquals("SUCCESS", CoreDB.value("SELECT h.AUDITSTATUS FROM AuditHistory h JOIN DiscoveryTypeConstants t ON t.TYPEID = h.DISCOVERYTYPEID WHERE h.WORKSTATIONID = ? AND t.TYPENAME = 'Script scan'", pc));
		assertEquals("TAG-S", CoreDB.value("SELECT SERVICETAG FROM SystemInfo WHERE WORKSTATIONID = ?", pc));
		assertEquals(3L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareInfo WHERE WORKSTATIONID = ?", pc));
		assertEquals(1L, (long) CoreDB.longValue("SELECT INSTALLED FROM SWComplianceDetails WHERE SOFTWAREID = ?", managed));
		// Joins one row from each hardware table on WORKSTATIONID, so the value exists only when
		// every part was stored.
		assertEquals("SSD 870 500107862016 Standard 101 HID mouse 3 Laser Local KB-" + name + " Update admin", CoreDB.value("SELECT d.MODELNUMBER || ' ' || d.CAPACITY || ' ' || k.KEYBOARDTYPE"
				+ " || ' ' || m.MOUSETYPE || ' ' || m.MOUSEBUTTONS || ' ' || p.PRINTERNAME || ' ' || p.PRINTERTYPE || ' ' || l.HOTFIXNAME || ' ' || l.DESCRIPTION || ' ' || h.INSTALLEDBY"
				+ " FROM HardDiskInfo d JOIN KeyboardInfo k USING (WORKSTATIONID) JOIN MouseInfo m USING (WORKSTATIONID) JOIN PrinterInfo p USING (WORKSTATIONID)"
				+ " JOIN SystemHotFixInfo h USING (WORKSTATIONID) JOIN HotFixList l ON l.HOTFIXID = h.HOTFIXID WHERE d.WORKSTATIONID = ?", pc));

		// Second scan: an empty Printer element, player removed, reader added.
		SDTestServer.request("POST", "/discoveryServlet/WsDiscoveryServlet?computerName=" + name, scriptScan(name, hardware + "<Printer/>", editor, "Viewer " + name, "Reader " + name), "text/xml");
		new ScannedXMLDataTask().executeTask(new TaskContext());
		// Entries later than the workstation's earliest AUDITTIME leave out the first scan's
		// installs. ORDER BY 1 sorts by the joined text, so the player comes before the reader;
		// the numbers are each entry's OPERATION value.
		assertEquals("Player " + name + " 3, Reader " + name + " 1", String.join(", ", CoreDB.<String>column("SELECT l.SOFTWARENAME || ' ' || h.OPERATION FROM SwInfoHistory h"
				+ " JOIN SoftwareList l ON l.SOFTWAREID = h.SOFTWAREID WHERE h.WORKSTATIONID = ? AND h.AUDITTIME > (SELECT MIN(AUDITTIME) FROM SwInfoHistory WHERE WORKSTATIONID = ?) ORDER BY 1", pc, pc)));
		// The player has a compliance row that counts no installation once it is gone.
		assertEquals(0L, (long) CoreDB.longValue("SELECT d.INSTALLED FROM SWComplianceDetails d JOIN SoftwareList l ON l.SOFTWAREID = d.SOFTWAREID WHERE l.SOFTWARENAME = ?", "Player " + name));
		// The latest audit's comments must list both the uninstalled program and the removed
		// printer.
		String comments = CoreDB.value("SELECT COMMENTS FROM AuditHistory WHERE WORKSTATIONID = ? ORDER BY AUDITID DESC LIMIT 1", pc).toString();
		assertTrue(comments, comments.contains("Software uninstalled: Player " + name) && comments.contains("Removed PrinterInfo: Laser"));
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM PrinterInfo WHERE WORKSTATIONID = ?", pc));
		// The hotfix, present in both scans, stays at one row.
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SystemHotFixInfo WHERE WORKSTATIONID = ?", pc));
		SDTestServer.signIn("administrator");
		String page = SDTestServer.request("GET", "/ViewWSDetails.do?wsId=" + pc, null, null)[1];
		// "8 GB" is the 8589934592 bytes of memory; the other strings join the OS name and
		// version, the adapter and the reader's version, and the player is shown as uninstalled.
		for (String shown : new String[]{"Windows 10 Pro 10.0.19045", "8 GB", "eth0 10.0.0.9 00:AA:BB:CC:DD:01", "Reader " + name + " 1.0", "Player " + name + " uninstalled"})
		{
			assertTrue(shown + " in " + page, page.contains(shown));
		}
		// The removed player must not also be shown as installed.
		assertTrue(page, !page.contains("Player " + name + " 1.0"));
	}

	/** Mobile-device data of a device not yet known is refused while the asset licence is exhausted. */
	@Test
	public void mobileScanOfNewDeviceIsRefusedByLicence() throws Exception
	{
		// A fresh UDID makes the device unknown to the server.
		String udid = "U-" + System.nanoTime();
		String mobile = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DocRoot><MobilePlatform Type=\"iOS\" UDID=\"" + udid + "\"/>"
				+ "<DeviceInfo NAME=\"Tab\" UDID=\"" + udid + "\" IMEI=\"I-" + udid + "\" PRODUCT_NAME=\"iPad\"/></DocRoot>";
		String[] reply = SDTestServer.request("POST", "/servlet/ScanDataServlet?action=postSuccessData", mobile, "text/xml");
		assertEquals(reply[1], "failure", new JSONObject(reply[1]).getJSONObject("response_status").getString("status"));
	}

	private static Exception phoneScanFailure(int port) throws Exception
	{
		Properties credential = new Properties();
		credential.setProperty("CISCO_HTTP_PORT", String.valueOf(port));
		credential.setProperty("CISCO_TIMEOUT", "5");
		ArrayList<Properties> credentials = new ArrayList<>();
		credentials.add(credential);
		HashMap<String, Object> props = new HashMap<>();
		props.put("scanType", "Network scan");
		try
		{
			CiscoIPPhoneAuditUtil.getInstance().handleCiscoIPPhoneDiscovery(new DiscoveryObject("127.0.0.1"), credentials, null, props);
		}
		catch (Exception ex)
		{
			return ex;
		}
		throw new AssertionError("the phone scan should fail");
	}

	/**
	 * Only for ServiceDeskException; any other type throws ClassCastException at the cast.
	 */
	private static String errorName(Exception ex)
	{
		return ServiceDeskUtil.getInstance().getAdventNetErrorString(((ServiceDeskException) ex).getErrorCode());
	}

	/**
	 * An IP phone is read over HTTP (DeviceInformationX). A phone not yet an asset is refused by the
	 * exhausted asset licence; a known one (by its MAC) goes on to its asset's update, which the API
	 * refuses on the licence-expired portal, and nothing of the scan is kept. A port where no phone
	 * answers fails the connection.
	 */
	@Test
	public void ipPhoneScanReadsThePhoneAndMeetsTheLicence() throws Exception
	{
		Long phoneType = CoreDB.longValue("SELECT COMPONENTTYPEID FROM ComponentType WHERE INTERNALNAME = 'Cisco IP Phone'");
		HttpServer phone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		phone.createContext("/", exchange -> {
			// Only the DeviceInformationX path gets the phone's XML with MAC, host name and model;
			// every other path gets "<html/>".
			byte[] body = exchange.getRequestURI().getPath().equals("/DeviceInformationX")
				? "<DeviceInformation><MACAddress>0A1B2C3D4E5F</MACAddress><HostName>SEP0A1B2C3D4E5F</HostName><modelNumber>CP-7945G</modelNumber></DeviceInformation>".getBytes(StandardCharsets.UTF_8)
				: "<html/>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		phone.start();
		int port = phone.getAddress().getPort();
		try
		{
			// No asset has the phone's MAC yet, so the scan would add one and is refused by the
			// licence.
			assertEquals("ER_LICENSE_WSCOUNT_VIOLATION", errorName(phoneScanFailure(port)));

			Long scanSource = CoreDB.longValue("SELECT SOURCEID FROM OperationSource WHERE NAME = 'SCAN'");
			// The known asset has the phone's product type, set from the scan source.
			Long known = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, ENTITY_ID, PRODUCT_TYPE_LAST_MODIFIED_SOURCE) VALUES ('desk phone', ?, ?) RETURNING RESOURCEID", phoneType, scanSource);
			// The MAC is stored colon-separated while the phone reports twelve bare hex digits;
			// the scan still reaches this asset's update, as the next assertion shows.
			CoreDB.update("INSERT INTO NetworkInfo (WORKSTATIONID, MACADDRESS, IS_DHCP) VALUES (?, '0A:1B:2C:3D:4E:5F', FALSE)", known);
			Exception refused = phoneScanFailure(port);
			assertTrue(String.valueOf(refused), refused instanceof SDPAPIException && ((SDPAPIException) refused).getErrorCode() == 4002);
			// The refused update keeps neither a scan token nor an audit entry.
			assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM ScanToken"));
			assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM AuditHistory WHERE WORKSTATIONID = ?", known));
		}
		finally
		{
			phone.stop(0);
		}
		// After stop nothing answers on the port, so the scan fails on the connection.
		assertEquals("ER_HTTP_CONNECTION_FAILED", errorName(phoneScanFailure(port)));
	}

	/** The product pick list of a vendor's products (Select2Servlet) lists the vendor's products of the type. */
	@Test
	public void productPickListShowsVendorProducts() throws Exception
	{
		SDTestServer.signIn("administrator");
		Long type = CoreDB.insert("INSERT INTO ComponentType (COMPONENTTYPENAME) VALUES (?) RETURNING COMPONENTTYPEID", "S2 type " + System.nanoTime());
		Long vendor = CoreDB.insert("INSERT INTO VendorDefinition (NAME) VALUES (?) RETURNING VENDORID", "S2 vendor " + System.nanoTime());
		Long product = CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES (?, ?) RETURNING COMPONENTID", "S2 router", type);
		CoreDB.update("INSERT INTO ComponentVendor (COMPONENTID, VENDORID) VALUES (?, ?)", product, vendor);
		// The vendor and type ids go in the params JSON, which is URL-encoded into the query.
		String params = new JSONObject().put("module", "product").put("vendorID", vendor).put("componentTypeId", type).toString();
		String[] reply = SDTestServer.request("GET", "/servlet/Select2Servlet?module=product&callback=cb&params=" + URLEncoder.encode(params, "UTF-8"), null, null);
		assertEquals(reply[1], "200", reply[0]);
		// The callback name wraps the answer, so it starts with "cb".
		assertTrue(reply[1], reply[1].startsWith("cb") && reply[1].contains("S2 router"));
	}

	/** The manufacturer pick list of the SNMP settings offers the seeded makers, filtered by the search text. */
	@Test
	public void snmpManufacturerPickListOffersTheSeededMakers() throws Exception
	{
		SDTestServer.signIn("administrator");
		String params = URLEncoder.encode(new JSONObject().put("module", "snmpManufacturer").toString(), "UTF-8");
		String[] all = SDTestServer.request("GET", "/servlet/Select2Servlet?module=snmpManufacturer&callback=cb&params=" + params, null, null);
		assertEquals(all[1], "200", all[0]);
		assertTrue(all[1], all[1].contains("\"text\":\"Cisco\"") && all[1].contains("\"text\":\"HP\""));
		// searchText "cis" must keep Cisco and drop HP.
		String[] found = SDTestServer.request("GET", "/servlet/Select2Servlet?module=snmpManufacturer&callback=cb&searchText=cis&params=" + params, null, null);
		assertTrue(found[1], found[1].contains("Cisco") && !found[1].contains("HP"));
	}

	/** The SNMP settings list a router type's own scanned attributes (flash and NVRAM size) beside its OIDs. */
	@Test
	public void snmpSettingsListTheDeviceTypesOwnAttributes() throws Exception
	{
		Long router = CoreDB.longValue("SELECT COMPONENTTYPEID FROM ComponentType WHERE INTERNALNAME = 'Router'");
		JSONArray oids = SnmpConfigurationUtil.getInstance().getSnmpInventoryOIDs(new JSONObject().put("product_type.id", router)).getJSONArray("snmpinventoryoids");
		java.util.Set<String> columns = new java.util.HashSet<>();
		for (int i = 0; i < oids.length(); i++)
		{
			// Only RouterAsset rows are kept, so the set holds the router type's own scanned
			// columns and no others.
			if ("RouterAsset".equals(oids.getJSONObject(i).optString("table_name")))
			{
				columns.add(oids.getJSONObject(i).getString("column_name"));
			}
		}
		// Set equality: exactly FLASHSIZE and NVRAMSIZE, no more and no fewer.
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("FLASHSIZE", "NVRAMSIZE")), columns);
	}

	/** A device model needs no model OID; the model list pages over all its matches, and a model's id shows that model alone. */
	@Test
	public void snmpDeviceModelsNeedNoModelOidAndListByPageAndId() throws Exception
	{
		SnmpConfigurationUtil snmp = SnmpConfigurationUtil.getInstance();
		String model = "Edge " + System.nanoTime();
		Long router = CoreDB.longValue("SELECT COMPONENTTYPEID FROM ComponentType WHERE INTERNALNAME = 'Router'");
		Long cisco = CoreDB.longValue("SELECT VENDORID FROM NetworkDevicesVendor WHERE VENDOR = 'Cisco'");
		Long second = null;
		for (int i = 1; i <= 2; i++)
		{
			SDPAPIForm add = new SDPAPIForm();
			add.setAPIInputData(new JSONObject().put("snmp_device_identification", new JSONObject().put("model", model + i).put("product_type", router).put("manufacturer", cisco)
				.put("sysoid", ".1.3.6.1.4.1.9.1." + model.substring(5) + i)));
			snmp.addOidTypeData(add);
			assertEquals(add.getOperationalStatus().toString(), 1, add.getOutput().length());
			// After the loop this holds the id of the second model.
			second = add.getOutput().getJSONObject(0).getJSONArray("snmp_device_identification").getJSONObject(0).getLong("id");
		}
		SDPAPIForm page = new SDPAPIForm();
		// Two models match the search; one row from index 1 leaves a second, so has_more_rows must
		// be true.
		page.setAPIInputData(new JSONObject().put("list_info", new JSONObject().put("start_index", 1).put("row_count", 1).put("search_fields", new JSONObject().put("model", model))));
		snmp.viewDeviceIdentification(page);
		assertTrue(page.getListInfoJson().toString(), page.getListInfoJson().getBoolean("has_more_rows"));
		SDPAPIForm one = new SDPAPIForm();
		// With the entity id set, the list must show that model alone, though the row count allows
		// 10.
		one.setEntityID(second);
		one.setAPIInputData(new JSONObject().put("list_info", new JSONObject().put("start_index", 1).put("row_count", 10).put("search_fields", new JSONObject().put("model", model))));
		snmp.viewDeviceIdentification(one);
		JSONArray shown = one.getOutput().getJSONObject(0).getJSONArray("snmp_device_identification");
		// A length other than one gives null, so the assertion fails with the whole array as its
		// message.
		assertEquals(shown.toString(), model + 2, shown.length() == 1 ? shown.getJSONObject(0).getString("model") : null);
	}

	/** An unknown OID whose OID a device model already has is not associated again: the check uses the stored OID when the body names none. */
	@Test
	public void snmpUnknownOidOfAKnownModelIsNotAssociatedTwice() throws Exception
	{
		SnmpConfigurationUtil snmp = SnmpConfigurationUtil.getInstance();
		String oid = ".1.3.6.1.4.1.9.1." + System.nanoTime();
		Long router = CoreDB.longValue("SELECT COMPONENTTYPEID FROM ComponentType WHERE INTERNALNAME = 'Router'");
		Long cisco = CoreDB.longValue("SELECT VENDORID FROM NetworkDevicesVendor WHERE VENDOR = 'Cisco'");
		// The OID already belongs to a model before the unknown entry is associated.
		CoreDB.update("INSERT INTO OIDType (OID, TYPE, COMPONENTTYPEID, VENDORID) VALUES (?, ?, ?, ?)", oid, "Known " + oid, router, cisco);
		Long unknown = CoreDB.insert("INSERT INTO UnknownTypeOID (OID, DEVICENAME) VALUES (?, 'edge-1') RETURNING UNKNOWNTYPEOIDID", oid);
		SDPAPIForm associate = new SDPAPIForm();
		// The body gives the unknown entry's id but no OID, so the check takes the OID stored with
		// that entry.
		associate.setAPIInputData(new JSONObject().put("snmp_unknowntype_oids", new JSONObject().put("id", unknown).put("model", "Again " + oid).put("product_type", router).put("manufacturer", cisco)));
		snmp.associateUnknownTypeOID(associate);
		// The stored OID stays at one OIDType row.
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM OIDType WHERE OID = ?", oid));
	}

	/** An unknown OID that a scheduled sync sends names its manufacturer, found by name among the SNMP manufacturers. */
	@Test
	public void snmpUnknownOidFromSyncTakesItsManufacturerByName() throws Exception
	{
		SDPAPIForm add = new SDPAPIForm();
		// The manufacturer name sits beside the snmp_unknowntype_oids object, not inside it, and
		// is given in lower case.
		add.setAPIInputData(new JSONObject().put("snmp_unknowntype_oids", new JSONObject().put("oid", ".1.3.6.1.4.1.11.2." + System.nanoTime())).put("manufacturer_from_sync_schedule", "hp"));
		SnmpConfigurationUtil.getInstance().addUnknowTypeOID(add);
		JSONObject added = add.getOutput().getJSONObject(0).getJSONArray("snmp_unknowntype_oids").getJSONObject(0);
		// No manufacturer gives null, so the assertion message shows the added entry.
		assertEquals(added.toString(), "HP", added.optJSONObject("manufacturer") == null ? null : added.getJSONObject("manufacturer").getString("name"));
	}
}
