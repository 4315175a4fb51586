/*
 * Scans single devices and saves what they report. The entry points are scanDevice by workstation
 * id (known assets), scanDevice by DiscoveryObject (any device), and scanDevice by scan document
 * (audits arriving as XML, and the documents the shell collectors build here). The object path
 * checks reachability, then collect picks collectors by device type and groups credentials by
 * protocol. It tries SNMP, then IP phone, then each SSH/Telnet/VMware credential in order, and the
 * first success saves and returns. Every failure of the object path passes through
 * addUpdateFailedDevices before it is thrown. The document path matches or creates the asset and
 * hands hardware and software to ScanDataAPIHandler.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetEntityUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Scans one device: checks that it may be scanned (not excluded, scanning not off in its state)
 * and that it answers on the network, then collects its data, and records every outcome in the
 * audit history. Data is collected by the collector of the device's type and credential (SNMP,
 * the IP-phone HTTP interface, SSH/Telnet, the hypervisor SDK); Windows management (WMI) cannot
 * run here, so a Windows device is recorded as failed with ER_AGENTLESS_NOT_SUPPORTED.
 */
public class NodeDiscovery
{
	private static final Logger LOGGER = Logger.getLogger(NodeDiscovery.class.getName());

	/** Whether Linux scans collect the installed software too (scan settings page). */
	public static Boolean scan_sw_linux = Boolean.TRUE;

	/**
	 * Lazily created singleton; the instance keeps no state of its own.
	 */
	private static NodeDiscovery nodeDiscovery = null;

	public static synchronized NodeDiscovery getInstance()
	{
		if (nodeDiscovery == null)
		{
			nodeDiscovery = new NodeDiscovery();
		}
		return nodeDiscovery;
	}

	/** The id of a scan type (Scan now, Schedule scan, Network scan ...), or null. */
	public Long getDiscoveryTypeConstant(String scanType)
	{
		// A null scan type skips the query, so the scan runs with a null type id.
		return scanType == null ? null : CoreDB.longValue("SELECT TYPEID FROM DiscoveryTypeConstants WHERE TYPENAME = ?", scanType);
	}

	/** The name of a scan type id. */
	public String getDiscoveryConstantString(Long typeId)
	{
		return CoreDB.value("SELECT TYPENAME FROM DiscoveryTypeConstants WHERE TYPEID = ?", typeId);
	}

	/**
	 * Scans a known asset (Scan now, a scheduled scan). Throws a ServiceDeskException with the
	 * error code ER_NO_DATA_EXISTS, ER_WS_EXCLUDED, ER_STATE_SCAN_DISABLED or the scan's failure.
	 */
	public void scanDevice(Long workstationId, String auditToken, HttpServletRequest request, String scanType) throws Exception
	{
		// The name is read from Resources; a null name means the id has no row.
		DiscoveryObject disObj = new DiscoveryObject(workstationId, null);
		if (disObj.getDeviceName() == null)
		{
			throw error("ER_NO_DATA_EXISTS", "No asset with id " + workstationId);
		}
		if (DiscoveryUtil.getInstance().isExcludeFromScan(disObj.getDeviceName()))
		{
			throw error("ER_WS_EXCLUDED", disObj.getDeviceName() + " is excluded from scan");
		}
		if (DiscoveryUtil.getInstance().isScanDisabled(workstationId))
		{
			throw error("ER_STATE_SCAN_DISABLED", "Scanning is off in the state of " + disObj.getDeviceName());
		}
		// The asset's own site is used rather than one given by the caller.
		Long siteId = CoreDB.longValue("SELECT SITEID FROM Resources WHERE RESOURCEID = ?", workstationId);
		if (request != null)
		{
			request.setAttribute("wsId", workstationId);
		}
		// Known assets are scanned as a rescan, with no network and with the library's credentials
		// (null credential).
		scanDevice(disObj, null, request, null, siteId, true, auditToken, scanType);
	}

	/**
	 * Scans the device of a network, domain or list-view scan, or a known asset: an unreachable
	 * device fails with ER_NO_RESPONSE_FOR_PING; a reachable one is handed to the collector of its
	 * device type and credential (DiscoveryDetails, else the credential given, else every scan
	 * credential of the library): SNMP for network devices and printers, HTTP for IP phones, the
	 * hypervisor SDK for VMware hosts, SSH or Telnet for Linux, Mac and Unix hosts, whose output is
	 * stored as a scan document. A Windows device needs WMI, which this server cannot run, and fails
	 * with ER_AGENTLESS_NOT_SUPPORTED. A failure is recorded (audit history and the device's audit
	 * id) and thrown.
	 */
	public void scanDevice(DiscoveryObject disObj, Properties credential, HttpServletRequest request, Long networkId, Long siteId, boolean isRescan, String auditToken, String scanType) throws Exception
	{
		Long typeId = getDiscoveryTypeConstant(scanType);
		disObj.setScanTypeId(typeId);
		ServiceDeskException sde;
		// Reachability is checked before any credential is tried, so an unreachable device never
		// reaches a collector.
		if (!disObj.isReachable())
		{
			sde = error("ER_NO_RESPONSE_FOR_PING", disObj.getDeviceName() + " does not respond to ping");
		}
		else
		{
			try
			{
				collect(disObj, credential, siteId, auditToken, scanType);
				// Success returns here, so only failures reach the audit recording below.
				return;
			}
			catch (ServiceDeskException ex)
			{
				sde = ex;
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.WARNING, "Scan of " + disObj.getPingableName() + " failed", ex);
				// String.valueOf keeps the error built even when the exception has no message; it
				// then reads "null".
				sde = error("ER_DISCOVERY_FAILURE", String.valueOf(ex.getMessage()));
			}
		}
		// Every failure, ping, collector or unexpected, is recorded with its error code before
		// being rethrown.
		addUpdateFailedDevices(disObj, networkId, siteId, request, sde, "FAILED", sde.getMessage(), auditToken, sde.getErrorCode(), typeId, null);
		throw sde;
	}

	/** Collects from a reachable device with the collector of its type and credentials, and stores what it collects. */
	private void collect(DiscoveryObject disObj, Properties credential, Long siteId, String auditToken, String scanType) throws Exception
	{
		Long deviceId = disObj.getDeviceId();
		// Type and credential are known only for devices with an asset and a DiscoveryDetails row.
		// A null type means every collector may be tried.
		String deviceType = deviceId == null ? null : CoreDB.<String>value("SELECT t.DEVICETYPE FROM DiscoveryDetails d JOIN DeviceTypes t ON t.DEVICETYPEID = d.DEVICETYPEID WHERE d.RESOURCEID = ?", deviceId);
		Long credentialId = deviceId == null ? null : CoreDB.longValue("SELECT CREDENTIALID FROM DiscoveryDetails WHERE RESOURCEID = ?", deviceId);
		// A Windows device fails before any credential is tried.
		if ("Windows".equalsIgnoreCase(deviceType))
		{
			throw error("ER_AGENTLESS_NOT_SUPPORTED", disObj.getPingableName() + " is a Windows device: it is scanned over WMI, which this server cannot run");
		}
		HashMap<String, ArrayList<Properties>> byProtocol = new HashMap<String, ArrayList<Properties>>();
		// A credential passed by the caller replaces the library, and a stored CREDENTIALID
		// narrows the library to that one credential.
		for (Properties cred : credential != null ? Collections.singletonList(credential) : scanCredentials(credentialId))
		{
			// A credential without PROTOCOL is grouped as SSH.
			byProtocol.computeIfAbsent(cred.getProperty("PROTOCOL", "SSH"), p -> new ArrayList<Properties>()).add(cred);
		}
		boolean anyType = deviceType == null;
		HashMap<String, Object> props = new HashMap<String, Object>();
		props.put("siteId", siteId);
		props.put("scanType", scanType);
		props.put("auditToken", auditToken);
		// Holds the latest collector error; each later failing collector overwrites it, so the
		// last one tried is what gets thrown.
		ServiceDeskException failure = null;
		ArrayList<Properties> snmp = byProtocol.get("SNMP");
		ArrayList<Properties> snmpV3 = byProtocol.get("SNMP v3");
		// matches tests the whole string case-insensitively, so only a type that is exactly
		// "Network" or "Printer", in any case, gets the SNMP collector.
		if ((snmp != null || snmpV3 != null) && (anyType || deviceType.matches("(?i)Network|Printer")))
		{
			try
			{
				// SSH credentials are handed to the network-device collector as well. A true
				// result means it saved the device.
				if (NetworkEntitiesAuditUtil.getInstance().handleNwEntitiesDiscovery(disObj, snmp, snmpV3, byProtocol.get("SSH"), siteId, props))
				{
					return;
				}
				// A false result with no stored SNMP error still counts as a failure, so the shell
				// collectors below still run.
				failure = disObj.getExInSNMPScan() != null ? disObj.getExInSNMPScan() : error("ER_DISCOVERY_FAILURE", "The SNMP data of " + disObj.getPingableName() + " names no known device type");
			}
			catch (ServiceDeskException ex)
			{
				failure = ex;
			}
		}
		ArrayList<Properties> phone = byProtocol.get("Cisco IP Phone");
		if (phone != null && (anyType || "IP Phone".equalsIgnoreCase(deviceType)))
		{
			try
			{
				// A non-null result means the phone was saved.
				if (CiscoIPPhoneAuditUtil.getInstance().handleCiscoIPPhoneDiscovery(disObj, phone, siteId, props) != null)
				{
					return;
				}
			}
			catch (ServiceDeskException ex)
			{
				failure = ex;
			}
		}
		ArrayList<Properties> shell = new ArrayList<Properties>();
		boolean vmware = "VMware".equalsIgnoreCase(deviceType);
		// Order sets priority: every SSH credential is tried before any Telnet one. A VMware host
		// is tried only with VMware credentials, and an unknown type tries all three.
		for (String protocol : vmware ? new String[]{"VMware"} : anyType ? new String[]{"SSH", "Telnet", "VMware"} : new String[]{"SSH", "Telnet"})
		{
			shell.addAll(byProtocol.getOrDefault(protocol, new ArrayList<Properties>()));
		}
		// Network devices, printers and IP phones never get a shell attempt.
		for (Properties cred : anyType || !deviceType.matches("(?i)Network|Printer|IP Phone") ? shell : new ArrayList<Properties>())
		{
			Document document;
			try
			{
				boolean isVMWare = "VMware".equals(cred.getProperty("PROTOCOL"));
				// The Linux command table is sent even on a VMware connection; the flag tells
				// TelnetHandler which kind of session to open.
				Hashtable output = TelnetHandler.getInstance().connectAndGetData(disObj.getPingableName(), cred, linuxCommandTable(), isVMWare);
				// An empty answer is taken as a failed credential and the next one is tried.
				if (output.isEmpty())
				{
					throw error("ER_DISCOVERY_FAILURE", disObj.getPingableName() + " is not a VMware host");
				}
				// The credential is recorded only once it has produced output.
				disObj.setScannedCredential(cred.getProperty("CREDENTIALID") == null ? null : Long.valueOf(cred.getProperty("CREDENTIALID")));
				document = scanDocument(disObj, output);
			}
			catch (ServiceDeskException ex)
			{
				failure = ex;
				// A failing credential moves on to the next one.
				continue;
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.INFO, "Scan of {0} with credential {1} failed: {2}", new Object[]{disObj.getPingableName(), cred.getProperty("CREDENTIALID"), ex.getMessage()});
				failure = error("ER_DISCOVERY_FAILURE", ex.getMessage());
				continue;
			}
			// Saving sits outside the try, so a save error is not retried with another credential.
			// It propagates to the caller, which records it.
			scanDevice(disObj, document, siteId, auditToken, scanType);
			return;
		}
		// For example, a device of type "Linux" with no SSH, Telnet or VMware credential and no
		// earlier error fails with ER_AGENTLESS_NOT_SUPPORTED, naming the type.
		throw failure != null ? failure : error("ER_AGENTLESS_NOT_SUPPORTED", "No scan credential for " + disObj.getPingableName() + (deviceType == null ? "" : " (" + deviceType + ")"));
	}

	/**
	 * The scan credentials (all of the library, or the one given) as the collectors read them:
	 * CREDENTIALID, PROTOCOL, and per protocol SNMP_COMMUNITY (SNMP), SNMPV3_USERNAME and
	 * SNMPV3_AUTHENTICATIONPWD (SNMP v3), USER_NAME and PASSWORD (SSH, Telnet with IS_TELNET,
	 * VMware, Windows). The remote-control credentials are not scan credentials.
	 */
	private static List<Properties> scanCredentials(Long credentialId)
	{
		String sql = "SELECT c.CREDENTIALID, p.PROTOCOLNAME, c.USERNAME, w.DOMAINPASSWORD FROM Credentials c JOIN Protocols p ON p.PROTOCOLID = c.PROTOCOLID"
				+ " LEFT JOIN PasswordInfo w ON w.PASSWORDID = c.PASSWORDID WHERE p.PROTOCOLNAME <> 'Remote Control'";
		// The whole library comes in ascending id order, which is the order the collectors try the
		// credentials in.
		List<Object[]> rows = credentialId == null ? CoreDB.rows(sql + " ORDER BY c.CREDENTIALID") : CoreDB.rows(sql + " AND c.CREDENTIALID = ?", credentialId);
		List<Properties> credentials = new ArrayList<Properties>();
		for (Object[] row : rows)
		{
			Properties cred = new Properties();
			cred.setProperty("CREDENTIALID", String.valueOf(row[0]));
			String protocol = (String) row[1];
			cred.setProperty("PROTOCOL", protocol);
			// A missing user or password becomes "", so setProperty never receives null.
			String user = row[2] == null ? "" : (String) row[2];
			String password = row[3] == null ? "" : (String) row[3];
			if ("SNMP".equals(protocol))
			{
				// For SNMP, the community string is read from the password column.
				cred.setProperty("SNMP_COMMUNITY", password);
			}
			else if ("SNMP v3".equals(protocol))
			{
				cred.setProperty("SNMPV3_USERNAME", user);
				cred.setProperty("SNMPV3_AUTHENTICATIONPWD", password);
			}
			else
			{
				cred.setProperty("USER_NAME", user);
				cred.setProperty("PASSWORD", password);
				// Stored as the text "true" or "false".
				cred.setProperty("IS_TELNET", String.valueOf("Telnet".equals(protocol)));
			}
			credentials.add(cred);
		}
		return credentials;
	}

	/** The commands of an SSH or Telnet scan of a Linux host, each with the category of data it gives. */
	private static Hashtable<String, String> linuxCommandTable()
	{
		Hashtable<String, String> commands = new Hashtable<String, String>();
		commands.put("hostname", "Computer_Information");
		commands.put("cat /sys/class/dmi/id/sys_vendor", "Computer_Information");
		commands.put("cat /sys/class/dmi/id/product_name", "Computer_Information");
		commands.put("cat /sys/class/dmi/id/product_serial", "Computer_Information");
		commands.put("cat /etc/os-release", "OS_Category");
		commands.put("uname -r", "OS_Category");
		commands.put("uname -m", "OS_Category");
		commands.put("grep MemTotal /proc/meminfo", "Memory_Information");
		commands.put("hostname -I", "NIC_Info");
		// Boolean.TRUE.equals treats a null flag as off.
		if (Boolean.TRUE.equals(scan_sw_linux))
		{
			// The escaped \n reaches dpkg-query as its own format escape, so it prints one
			// package|version pair per line.
			commands.put("dpkg-query -W -f='${Package}|${Version}\\n'", "debian_softwares");
		}
		return commands;
	}

	/**
	 * The scan document of what an SSH, Telnet or hypervisor scan collected: Computer_Info and
	 * Hardware_Info with the computer (name, maker, model, serial number, memory), its operating
	 * system and its addresses, and Software_Info with the installed packages.
	 */
	private static Document scanDocument(DiscoveryObject disObj, Hashtable output) throws Exception
	{
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element) document.appendChild(document.createElement("DocRoot"));
		// Falls back to the device name when hostname gave nothing usable.
		String name = firstLine(output, "hostname");
		name = name != null ? name : disObj.getDeviceName();
		Element computer = document.createElement("Computer");
		computer.setAttribute("Name", name);
		// The shallow clone is taken before the other attributes are set, so Computer_Info carries
		// only Name and Hardware_Info carries the full element.
		root.appendChild(document.createElement("Computer_Info")).appendChild(computer.cloneNode(false));
		Element hardware = (Element) root.appendChild(document.createElement("Hardware_Info"));
		hardware.appendChild(computer);
		setIfKnown(computer, "Manufacturer", firstLine(output, "cat /sys/class/dmi/id/sys_vendor"));
		setIfKnown(computer, "Model", firstLine(output, "cat /sys/class/dmi/id/product_name"));
		setIfKnown(computer, "ServiceTag", firstLine(output, "cat /sys/class/dmi/id/product_serial"));
		// /proc/meminfo gives kB; the scan document carries bytes
		String memory = firstLine(output, "grep MemTotal /proc/meminfo");
		// Strips every non-digit. For example, "MemTotal: 16314908 kB" gives 16314908, times 1024
		// = 16706465792 bytes.
		String kiloBytes = memory == null ? "" : memory.replaceAll("\\D", "");
		setIfKnown(computer, "TotalPhysicalMemory", kiloBytes.isEmpty() ? null : String.valueOf(Long.parseLong(kiloBytes) * 1024));
		Element os = (Element) hardware.appendChild(document.createElement("OperatingSystem"));
		// Uses the OS name TelnetHandler identified when it returned one as a string, else
		// "Linux".
		String osName = output.get("OSIdentified") instanceof String ? (String) output.get("OSIdentified") : "Linux";
		Vector<?> release = (Vector<?>) output.get("cat /etc/os-release");
		for (Object line : release == null ? new Vector<Object>() : release)
		{
			// PRETTY_NAME overrides it, with quotes removed; a later PRETTY_NAME line wins over an
			// earlier one.
			if (String.valueOf(line).startsWith("PRETTY_NAME="))
			{
				osName = String.valueOf(line).substring("PRETTY_NAME=".length()).replace("\"", "");
			}
		}
		os.setAttribute("Name", osName);
		setIfKnown(os, "Version", firstLine(output, "uname -r"));
		setIfKnown(os, "OSArchitecture", firstLine(output, "uname -m"));
		String addresses = firstLine(output, "hostname -I");
		Element network = (Element) hardware.appendChild(document.createElement("Network"));
		// hostname -I prints space-separated addresses, and each becomes its own Adapter.
		for (String address : addresses == null ? new String[0] : addresses.trim().split("\\s+"))
		{
			Element adapter = (Element) network.appendChild(document.createElement("Adapter"));
			adapter.setAttribute("IpAddress", address);
		}
		Element programs = (Element) root.appendChild(document.createElement("Software_Info")).appendChild(document.createElement("InstalledProgramsList"));
		Vector<?> packages = (Vector<?>) output.get("dpkg-query -W -f='${Package}|${Version}\\n'");
		for (Object line : packages == null ? new Vector<Object>() : packages)
		{
			// The limit of 2 keeps any further "|" in the version. For example, "libc6|2.35" gives
			// name libc6 and version 2.35, while lines without "|" or with a blank name are
			// skipped.
			String[] parts = String.valueOf(line).split("\\|", 2);
			if (parts.length == 2 && !parts[0].trim().isEmpty())
			{
				Element program = (Element) programs.appendChild(document.createElement("Software"));
				program.setAttribute("Name", parts[0].trim());
				program.setAttribute("Version", parts[1].trim());
			}
		}
		return document;
	}

	/** The first line of a command's output, or null when there is none or the command failed. */
	private static String firstLine(Hashtable output, String command)
	{
		Vector<?> lines = (Vector<?>) output.get(command);
		String line = lines == null || lines.isEmpty() ? null : String.valueOf(lines.get(0)).trim();
		// Shell error text in the first line is treated like no output, case-insensitively.
		return line == null || line.isEmpty() || line.matches("(?i).*(no such file|permission denied|not found).*") ? null : line;
	}

	private static void setIfKnown(Element element, String attribute, String value)
	{
		if (value != null)
		{
			element.setAttribute(attribute, value);
		}
	}

	/**
	 * Saves the scan document of one computer (a standalone, script or agent audit, or the
	 * document a collector builds): the computer of Computer_Info/Computer (else
	 * Hardware_Info/Computer) updates its asset - disObj's, else the one of that service tag or
	 * name - or, within the licensed asset count, becomes a new asset. Its hardware
	 * (Hardware_Info, XMLUtil.getHardwareInfo) and installed software (Software_Info, or the
	 * package list of a Linux, Unix or Mac scan) are stored by ScanDataAPIHandler.handleScanData,
	 * which records the SUCCESS audit. An agent's scan (UEM Agent) also marks the agent installed
	 * and records the agent's data source, full or delta. Sets the device id and audit id of disObj.
	 */
	public void scanDevice(DiscoveryObject disObj, Document xmlDocument, Long siteId, String auditToken, String scanType) throws Exception
	{
		Element computer = firstComputer(xmlDocument, "Computer_Info");
		Element hardware = firstComputer(xmlDocument, "Hardware_Info");
		// The name from Computer_Info is preferred over the one from Hardware_Info.
		String name = computer != null ? computer.getAttribute("Name") : hardware != null ? hardware.getAttribute("Name") : null;
		// "no_computer_name" is rejected like a blank name, in any case.
		if (name == null || name.trim().isEmpty() || "no_computer_name".equalsIgnoreCase(name))
		{
			throw error("ER_PARSING_SCANNED_XML", "The scan document names no computer");
		}
		name = name.trim();
		if (DiscoveryUtil.getInstance().isExcludeFromScan(name))
		{
			throw error("ER_WS_EXCLUDED", name + " is excluded from scan");
		}
		// A device id already on disObj is kept. Otherwise the asset is matched by name, service
		// tag and document, and null means a new asset.
		Long deviceId = disObj.getDeviceId() != null ? disObj.getDeviceId() : DiscoveryUtil.getInstance().getExistingWorkstationId(name, attribute(hardware != null ? hardware : computer, "ServiceTag"), xmlDocument);
		// The license count is checked only when a new asset would be created.
		if (deviceId == null && !AssetEntityUtil.getInstance().isLicenseCountAvailable())
		{
			throw error("ER_LICENSE_WSCOUNT_VIOLATION", "The licensed asset count allows no new asset for " + name);
		}
		disObj.setDeviceId(deviceId);
		XMLUtil xmlUtil = XMLUtil.getInstance();
		// Hardware_Info is read by XMLUtil. A Mac document without it is read from its command
		// outputs, and anything else starts empty.
		Hashtable inventory = hardware != null ? xmlUtil.getHardwareInfo(xmlDocument) : isMac(xmlDocument) ? getMacHardware(xmlDocument, name) : new Hashtable();
		if (inventory.get("Computer") == null)
		{
			// Without a Computer entry, one is built from the computer element's attributes.
			inventory.put("Computer", xmlUtil.getComputerSystemInfo(xmlUtil.getInfoProperty(hardware != null ? hardware : computer)));
		}
		((ComputerSystemInfo) inventory.get("Computer")).setName(name);
		HashMap<String, Object> props = new HashMap<>();
		props.put("scanType", scanType);
		props.put("siteId", siteId);
		props.put("auditToken", auditToken);
		// A null software list tells the handler to leave the installations as they are.
		ScanDataAPIHandler.getInstance().handleScanData(disObj, props, inventory, getScannedSoftware(xmlDocument, name, inventory), null);
		if ("UEM Agent".equals(scanType))
		{
			// the agent is installed (WsScanSettingsAction), and the scan's data, full or delta, came through the agent's data source (ScheduleWorkstation)
			CoreDB.update("UPDATE SystemInfo SET ISAGENTINSTALLED = TRUE WHERE WORKSTATIONID = ?", disObj.getDeviceId());
			// The delta flag of the document picks the agent's full or delta data source row to
			// record as the last scan source.
			CoreDB.update("UPDATE AssetActivityField SET LAST_SCAN_DATASOURCE_INFO_ID = d.INFO_ID, LAST_SCAN_SUCCESS_DATASOURCE_INFO_ID = d.INFO_ID FROM DataSourceInfo d"
					+ " JOIN Middleware m ON m.MIDDLEWARE_ID = d.MIDDLEWARE_ID WHERE m.DISPLAY_NAME = 'UEM Agent' AND d.IS_DELTA = ? AND AssetActivityField.RESOURCEID = ?",
					xmlUtil.isDeltaData(xmlDocument), disObj.getDeviceId());
		}
		LOGGER.log(Level.INFO, "{0} of {1} saved as asset {2}", new Object[]{scanType, name, disObj.getDeviceId()});
	}

	/**
	 * The programs of a scan document (Properties with Name, Version ...): its Software_Info, or
	 * the package list of a Linux or Unix (OS_Category) or Mac scan; null when it carries none
	 * (the installations stay as they are).
	 * A Windows key of the document goes to the operating system's product id.
	 */
	private ArrayList getScannedSoftware(Document xmlDocument, String name, Hashtable inventory) throws Exception
	{
		// Software_Info wins over the OS_Category package lists.
		if (xmlDocument.getElementsByTagName("Software_Info").getLength() > 0)
		{
			Properties windowsKey = new Properties();
			ArrayList programs = XMLUtil.getInstance().getSoftwareInfo(xmlDocument, windowsKey);
			OperatingSystemInfo os = (OperatingSystemInfo) inventory.get("OperatingSystem");
			// A product id found among the programs goes to the operating system, but only when
			// the inventory has one.
			if (os != null && windowsKey.getProperty("ProductID") != null)
			{
				os.setProductId(windowsKey.getProperty("ProductID"));
			}
			return programs;
		}
		XMLUtil xmlUtil = XMLUtil.getInstance();
		// Without an OS, or without either package list, there is nothing to read.
		if (xmlUtil.getOS(xmlDocument) == null || (xmlUtil.getInstalledSW(xmlDocument) == null && xmlUtil.getDebianSW(xmlDocument) == null))
		{
			return null;
		}
		if (isMac(xmlDocument))
		{
			return TelnetHandler.getInstance().getMacSoftwareList(name, null, xmlDocument);
		}
		// With Linux software scanning off, returns null, so the stored installations stay.
		return scan_sw_linux ? TelnetHandler.getInstance().getSoftwareList(name, xmlDocument) : null;
	}

	/** Whether the document is a Mac's scan (its OS_Category names Darwin or Mac). */
	private boolean isMac(Document xmlDocument) throws Exception
	{
		String os = XMLUtil.getInstance().getOS(xmlDocument);
		// Any OS text containing "darwin" or "mac", in any case, counts as a Mac. For example,
		// "Darwin 22.1.0" does.
		return os != null && (os.toLowerCase().contains("darwin") || os.toLowerCase().contains("mac"));
	}

	/**
	 * The hardware of a Mac's scan document: the command outputs of its Hardware_Info (command,
	 * output) read as MacDataCollectionUtil reads a Mac's answers - computer, operating system,
	 * processors, network adapters and monitor.
	 */
	private Hashtable getMacHardware(Document xmlDocument, String name) throws Exception
	{
		Hashtable<Object, Object> outputs = XMLUtil.getInstance().getHWDataOfLinux(xmlDocument);
		Hashtable<Object, Object> outputTable = new Hashtable<>();
		for (Object command : outputs.keySet())
		{
			// Each command's raw output is split into lines the way TelnetHandler returns live
			// command output, so MacDataCollectionUtil reads both alike.
			outputTable.put(command, TelnetHandler.getInstance().convertToVector(name, (String) command, (String) outputs.get(command)));
		}
		MacDataCollectionUtil mac = MacDataCollectionUtil.getInstance();
		Hashtable<String, Object> inventory = new Hashtable<>();
		inventory.put("Computer", mac.getComputerInformation(name, outputTable));
		inventory.put("OperatingSystem", mac.getOSInformation(outputTable));
		inventory.put("CPU", mac.getCPUInformation(outputTable));
		inventory.put("Network", mac.getNICInformation(outputTable));
		Properties monitor = mac.getMonitorInformation(outputTable);
		// The Monitor entry is added only when a monitor was found.
		if (!monitor.isEmpty())
		{
			ArrayList<Properties> monitors = new ArrayList<>();
			monitors.add(monitor);
			inventory.put("Monitor", monitors);
		}
		return inventory;
	}

	/** The first Computer element under the first element of that name, or null. */
	private static Element firstComputer(Document document, String parent)
	{
		NodeList parents = document.getElementsByTagName(parent);
		if (parents.getLength() == 0)
		{
			return null;
		}
		// getElementsByTagName searches all descendants, so the Computer may sit at any depth
		// under the parent.
		NodeList computers = ((Element) parents.item(0)).getElementsByTagName("Computer");
		return computers.getLength() == 0 ? null : (Element) computers.item(0);
	}

	private static String attribute(Element element, String name)
	{
		String value = element == null ? null : element.getAttribute(name);
		// DOM returns "" for a missing attribute, so blank and missing both give null.
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	/**
	 * Records a failed scan of a device in its audit history and sets the device's audit id.
	 * A device that is not an asset yet has no history; returns the device id (or null).
	 */
	public Long addUpdateFailedDevices(DiscoveryObject disObj, Long networkId, Long siteId, HttpServletRequest request, ServiceDeskException sde, String status, String errorMessage, String auditToken, int errorCode, Long discoveryType, Long userId)
	{
		Long deviceId = disObj.getDeviceId();
		// Without an asset id, there is nowhere to record the failure; it is only logged.
		if (deviceId == null)
		{
			LOGGER.log(Level.INFO, "Scan of unknown device {0} failed: {1}", new Object[]{disObj.getDeviceName(), errorMessage});
			return null;
		}
		// When there is no exception, the error message doubles as the audit's detail.
		Long auditId = ScanUtil.getInstance().addAudit(deviceId, status, errorMessage, auditToken, errorCode, discoveryType, null, sde != null ? sde.getMessage() : errorMessage);
		disObj.setAuditId(auditId);
		return deviceId;
	}

	/** The assets known to another application (for example "UEM Agent") with their ids there (Resources_OtherAppsMap.OTHERAPPID). */
	public DataObject getResourcesOtherAppDO(String appName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		// The inner join returns only assets that have a mapping row.
		query.addJoin(new Join("Resources", "Resources_OtherAppsMap", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		query.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Resources_OtherAppsMap", "APPNAME"), appName, QueryConstants.EQUAL));
		return DataAccess.get(query);
	}

	/** A ServiceDeskException with the error code of the name. */
	static ServiceDeskException error(String errorName, String message)
	{
		ServiceDeskException sde = new ServiceDeskException(message);
		// The error name is turned into its numeric code, which callers read through getErrorCode.
		sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode(errorName));
		return sde;
	}
}
