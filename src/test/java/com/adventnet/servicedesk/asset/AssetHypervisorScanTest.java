/*
 * Tests VMWareDataCollectionUtil against a local HTTP server that answers its SOAP calls. The /sdk
 * handler passes each request body to answer. That method picks the operation from the first
 * element in the SOAP body and replies from fixed XML: service content, container views named
 * after the requested type, and property sets looked up in PROPERTIES by object id. One host with
 * one NFS datastore and one virtual machine is served, so the test can check how the collector
 * turns raw values into the inventory it returns. A second login with a wrong password gets a SOAP
 * fault and HTTP 500, which the collector must report as a ServiceDeskException.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.VMWareDataCollectionUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/** The hypervisor scan (what TelnetHandler runs for hypervisor credentials) against a stand-in hypervisor API on this machine. */
public class AssetHypervisorScanTest
{
	/**
	 * Declares the xsi prefix on the envelope so the xsi:type attributes in the property sets are
	 * well-formed XML.
	 */
	private static final String XSI = " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
	/**
	 * Property sets keyed by object id. The container views list host-1 and vm-1, and host-1
	 * refers to datastore ds-1, so collecting properties walks from the views to the host, the
	 * datastore and the VM.
	 */
	private static final Map<String, String> PROPERTIES = Map.of(
			"view-HostSystem", "<propSet><name>view</name><val xsi:type=\"ArrayOfManagedObjectReference\"><ManagedObjectReference type=\"HostSystem\">host-1</ManagedObjectReference></val></propSet>",
			"view-VirtualMachine", "<propSet><name>view</name><val xsi:type=\"ArrayOfManagedObjectReference\"><ManagedObjectReference type=\"VirtualMachine\">vm-1</ManagedObjectReference></val></propSet>",
			"host-1", "<propSet><name>hardware</name><val><systemInfo><vendor>Acme</vendor><model>R1</model><otherIdentifyingInfo><identifierValue>TAG-42</identifierValue>"
					+ "<identifierType><key>ServiceTag</key></identifierType></otherIdentifyingInfo></systemInfo><cpuInfo><numCpuCores>8</numCpuCores></cpuInfo>"
					+ "<cpuPkg><description>Xeon</description><vendor>intel</vendor><hz>2400000000</hz></cpuPkg><cpuPkg><description>Xeon</description><vendor>intel</vendor><hz>2400000000</hz></cpuPkg>"
					+ "<memorySize>68719476736</memorySize><biosInfo><biosVersion>2.1</biosVersion><releaseDate>2015-03-05T00:00:00Z</releaseDate></biosInfo></val></propSet>"
					+ "<propSet><name>config</name><val><product><fullName>Hypervisor 7</fullName><version>7.0</version><build>1</build></product>"
					+ "<network><vnic><spec><mac>00:50:56:aa:bb:cc</mac><ip><ipAddress>10.0.0.5</ipAddress><subnetMask>255.255.255.0</subnetMask></ip></spec></vnic></network></val></propSet>"
					+ "<propSet><name>summary</name><val><hardware><numCpuThreads>16</numCpuThreads></hardware></val></propSet>"
					+ "<propSet><name>datastore</name><val xsi:type=\"ArrayOfManagedObjectReference\"><ManagedObjectReference type=\"Datastore\">ds-1</ManagedObjectReference></val></propSet>",
			"ds-1", "<propSet><name>summary</name><val><name>nas1</name><url>ds:///nas1</url><capacity>1000</capacity><freeSpace>400</freeSpace><type>NFS</type></val></propSet>"
					+ "<propSet><name>info</name><val xsi:type=\"NasDatastoreInfo\"><name>nas1</name><nas><remoteHost>filer</remoteHost><remotePath>/vol/a</remotePath></nas></val></propSet>",
			"vm-1", "<propSet><name>name</name><val>web01</val></propSet><propSet><name>config</name><val><instanceUuid>u-1</instanceUuid><guestFullName>Debian</guestFullName>"
					+ "<hardware><numCPU>2</numCPU></hardware><cpuAllocation><reservation>0</reservation><limit>-1</limit><shares><shares>2000</shares><level>normal</level></shares></cpuAllocation>"
					+ "<memoryAllocation><reservation>0</reservation><limit>4096</limit><shares><shares>40960</shares><level>high</level></shares></memoryAllocation></val></propSet>"
					+ "<propSet><name>summary</name><val><config><memorySizeMB>4096</memorySizeMB></config></val></propSet>"
					+ "<propSet><name>guest</name><val><ipAddress>10.0.0.9</ipAddress></val></propSet>");

	private static String answer(String request)
	{
		// The name of the first element in the SOAP body is the operation called, e.g.
		// <soapenv:Body><Login> gives Login.
		String method = request.replaceAll("(?s).*<soapenv:Body><(\\w+)>.*", "$1");
		// Only the password secret logs in; any other password gets a fault.
		if (method.equals("Login") && !request.contains("<password>secret</password>"))
		{
			return "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>Cannot complete login</faultstring></soapenv:Fault>";
		}
		String result = "";
		if (method.equals("RetrieveServiceContent"))
		{
			result = "<returnval><rootFolder type=\"Folder\">ha-folder-root</rootFolder><propertyCollector type=\"PropertyCollector\">ha-pc</propertyCollector>"
					+ "<viewManager type=\"ViewManager\">ViewManager</viewManager><sessionManager type=\"SessionManager\">ha-sm</sessionManager>"
					+ "<about><fullName>Hypervisor 7</fullName><productLineId>embeddedEsx</productLineId></about></returnval>";
		}
		else if (method.equals("CreateContainerView"))
		{
			// The view id echoes the requested type, e.g. HostSystem gives view-HostSystem, which
			// is a key of PROPERTIES.
			result = "<returnval type=\"ContainerView\">view-" + request.replaceAll("(?s).*<type>(\\w+)</type>.*", "$1") + "</returnval>";
		}
		else if (method.equals("RetrievePropertiesEx"))
		{
			// The object id inside the obj element selects the property set.
			result = "<returnval><objects>" + PROPERTIES.get(request.replaceAll("(?s).*<obj type=\"\\w+\">([\\w-]+)</obj>.*", "$1")) + "</objects></returnval>";
		}
		// Every operation is wrapped in a response element named after it in the urn:vim25
		// namespace; a successful Login gets an empty one.
		return "<" + method + "Response xmlns=\"urn:vim25\">" + result + "</" + method + "Response>";
	}

	@Test
	public void hypervisorInventoryAndRefusedLogin() throws Exception
	{
		SDTestServer.start();
		// Port 0 lets the system pick a free port, which reaches the collector through the PORT
		// credential.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/sdk", exchange -> {
			String body = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"" + XSI + "><soapenv:Body>"
					+ answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) + "</soapenv:Body></soapenv:Envelope>";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Every reply sets the same session cookie, whatever the call.
			exchange.getResponseHeaders().add("Set-Cookie", "vmware_soap_session=abc; Path=/");
			// A fault is answered with status 500, any other reply with 200.
			exchange.sendResponseHeaders(body.contains("<soapenv:Fault>") ? 500 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		try
		{
			Properties cred = new Properties();
			// The credential properties the collector reads: plain HTTP on the server's port, user
			// root, password secret.
			cred.setProperty("PROTOCOL", "http");
			cred.setProperty("PORT", String.valueOf(server.getAddress().getPort()));
			cred.setProperty("USER_NAME", "root");
			cred.setProperty("PASSWORD", "secret");
			VMWareDataCollectionUtil util = VMWareDataCollectionUtil.getInstance();
			assertTrue(util.isVMWareHost("localhost", cred));

			Hashtable data = util.getData("localhost", cred);
			ComputerSystemInfo computer = (ComputerSystemInfo) data.get("Computer");
			assertEquals("Acme", computer.getManufacturer());
			// releaseDate 2015-03-05 is expected as 3-5-2015, month-day-year without leading
			// zeros. The logical CPU count is expected to be numCpuThreads, 16.
			assertEquals("3-5-2015", computer.getBiosDate());
			assertEquals("TAG-42", computer.getServiceTag());
			assertEquals(16L, (long) computer.getLogicalCPUCount());
			Properties cpu = (Properties) ((ArrayList) data.get("CPU")).get(0);
			// The 8 cores spread over two cpuPkg entries give 4 per CPU; hz 2400000000 is expected
			// as 2400, in MHz.
			assertEquals("4", cpu.get("NumberOfCores"));
			assertEquals("2400", cpu.get("CPUSpeed"));
			Properties drive = (Properties) ((ArrayList) data.get("LogicDrive")).get(0);
			// The only datastore is the NFS one, so it becomes a logical drive with its remote
			// host, and the hard disk list stays empty.
			assertEquals("filer", drive.get("RemoteHost"));
			assertTrue(((ArrayList) data.get("HardDisk")).isEmpty());
			Properties vm = (Properties) ((ArrayList) data.get("VirtualMachines")).get(0);
			assertEquals("10.0.0.9", vm.get("Name"));
			assertEquals("Unlimited", vm.get("CPULimit"));
			assertEquals("HIGH", vm.get("MemorySharesLevel"));
			assertEquals("00:50:56:aa:bb:cc", ((NetworkInfo) ((ArrayList) data.get("Network")).get(0)).getMacAddress());

			// Same server with a wrong password, so the Login call now gets the fault.
			cred.setProperty("PASSWORD", "wrong");
			try
			{
				util.isVMWareHost("localhost", cred);
				fail("a refused login must not pass as a hypervisor");
			}
			catch (ServiceDeskException expected)
			{
				// The test expects the exception message to mention productLineId.
				assertTrue(expected.getMessage().contains("productLineId"));
			}
		}
		finally
		{
			// Stops the HTTP server with no delay, even when an assertion failed.
			server.stop(0);
		}
	}
}
