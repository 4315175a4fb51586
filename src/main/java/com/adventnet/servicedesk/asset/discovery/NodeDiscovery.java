package com.adventnet.servicedesk.asset.discovery;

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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Scans one device: checks that it may be scanned (not excluded, scanning not off in its state)
 * and that it answers on the network, then collects its data, and records every outcome in the
 * audit history. Data collection needs a collector for the device (Windows management,
 * SSH/Telnet, SNMP, the hypervisor SDK); none of them is part of this build, so a device that
 * answers is recorded as failed with ER_AGENTLESS_NOT_SUPPORTED.
 */
public class NodeDiscovery
{
	private static final Logger LOGGER = Logger.getLogger(NodeDiscovery.class.getName());

	/** Whether Linux scans collect the installed software too (scan settings page). */
	public static Boolean scan_sw_linux = Boolean.TRUE;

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
		Long siteId = CoreDB.longValue("SELECT SITEID FROM Resources WHERE RESOURCEID = ?", workstationId);
		if (request != null)
		{
			request.setAttribute("wsId", workstationId);
		}
		scanDevice(disObj, null, request, null, siteId, true, auditToken, scanType);
	}

	/**
	 * Scans the device of a network, domain or list-view scan: an unreachable device fails with
	 * ER_NO_RESPONSE_FOR_PING, a reachable one for want of a collector. The failure is recorded
	 * (audit history and the device's audit id) and thrown.
	 */
	public void scanDevice(DiscoveryObject disObj, Properties credential, HttpServletRequest request, Long networkId, Long siteId, boolean isRescan, String auditToken, String scanType) throws Exception
	{
		Long typeId = getDiscoveryTypeConstant(scanType);
		disObj.setScanTypeId(typeId);
		ServiceDeskException sde;
		if (!disObj.isReachable())
		{
			sde = error("ER_NO_RESPONSE_FOR_PING", disObj.getDeviceName() + " does not respond to ping");
		}
		else
		{
			sde = error("ER_AGENTLESS_NOT_SUPPORTED", "No collector for " + disObj.getPingableName() + " in this build");
		}
		addUpdateFailedDevices(disObj, networkId, siteId, request, sde, "FAILED", sde.getMessage(), auditToken, sde.getErrorCode(), typeId, null);
		throw sde;
	}

	/**
	 * Saves the scan document of one computer (a standalone, script or agent audit, or the
	 * document a collector builds): the computer of Computer_Info/Computer (else
	 * Hardware_Info/Computer) updates its asset - disObj's, else the one of that service tag or
	 * name - or, within the licensed asset count, becomes a new asset. Its hardware
	 * (Hardware_Info, XMLUtil.getHardwareInfo) and installed software (Software_Info, or the
	 * package list of a Linux, Unix or Mac scan) are stored by ScanDataAPIHandler.handleScanData,
	 * which records the SUCCESS audit. Sets the device id and audit id of disObj.
	 */
	public void scanDevice(DiscoveryObject disObj, Document xmlDocument, Long siteId, String auditToken, String scanType) throws Exception
	{
		Element computer = firstComputer(xmlDocument, "Computer_Info");
		Element hardware = firstComputer(xmlDocument, "Hardware_Info");
		String name = computer != null ? computer.getAttribute("Name") : hardware != null ? hardware.getAttribute("Name") : null;
		if (name == null || name.trim().isEmpty() || "no_computer_name".equalsIgnoreCase(name))
		{
			throw error("ER_PARSING_SCANNED_XML", "The scan document names no computer");
		}
		name = name.trim();
		if (DiscoveryUtil.getInstance().isExcludeFromScan(name))
		{
			throw error("ER_WS_EXCLUDED", name + " is excluded from scan");
		}
		Long deviceId = disObj.getDeviceId() != null ? disObj.getDeviceId() : DiscoveryUtil.getInstance().getExistingWorkstationId(name, attribute(hardware != null ? hardware : computer, "ServiceTag"), xmlDocument);
		if (deviceId == null && !AssetEntityUtil.getInstance().isLicenseCountAvailable())
		{
			throw error("ER_LICENSE_WSCOUNT_VIOLATION", "The licensed asset count allows no new asset for " + name);
		}
		disObj.setDeviceId(deviceId);
		XMLUtil xmlUtil = XMLUtil.getInstance();
		Hashtable inventory = hardware != null ? xmlUtil.getHardwareInfo(xmlDocument) : isMac(xmlDocument) ? getMacHardware(xmlDocument, name) : new Hashtable();
		if (inventory.get("Computer") == null)
		{
			inventory.put("Computer", xmlUtil.getComputerSystemInfo(xmlUtil.getInfoProperty(hardware != null ? hardware : computer)));
		}
		((ComputerSystemInfo) inventory.get("Computer")).setName(name);
		HashMap<String, Object> props = new HashMap<>();
		props.put("scanType", scanType);
		props.put("siteId", siteId);
		props.put("auditToken", auditToken);
		ScanDataAPIHandler.getInstance().handleScanData(disObj, props, inventory, getScannedSoftware(xmlDocument, name, inventory), null);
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
		if (xmlDocument.getElementsByTagName("Software_Info").getLength() > 0)
		{
			Properties windowsKey = new Properties();
			ArrayList programs = XMLUtil.getInstance().getSoftwareInfo(xmlDocument, windowsKey);
			OperatingSystemInfo os = (OperatingSystemInfo) inventory.get("OperatingSystem");
			if (os != null && windowsKey.getProperty("ProductID") != null)
			{
				os.setProductId(windowsKey.getProperty("ProductID"));
			}
			return programs;
		}
		XMLUtil xmlUtil = XMLUtil.getInstance();
		if (xmlUtil.getOS(xmlDocument) == null || (xmlUtil.getInstalledSW(xmlDocument) == null && xmlUtil.getDebianSW(xmlDocument) == null))
		{
			return null;
		}
		if (isMac(xmlDocument))
		{
			return TelnetHandler.getInstance().getMacSoftwareList(name, null, xmlDocument);
		}
		return scan_sw_linux ? TelnetHandler.getInstance().getSoftwareList(name, xmlDocument) : null;
	}

	/** Whether the document is a Mac's scan (its OS_Category names Darwin or Mac). */
	private boolean isMac(Document xmlDocument) throws Exception
	{
		String os = XMLUtil.getInstance().getOS(xmlDocument);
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
			outputTable.put(command, TelnetHandler.getInstance().convertToVector(name, (String) command, (String) outputs.get(command)));
		}
		MacDataCollectionUtil mac = MacDataCollectionUtil.getInstance();
		Hashtable<String, Object> inventory = new Hashtable<>();
		inventory.put("Computer", mac.getComputerInformation(name, outputTable));
		inventory.put("OperatingSystem", mac.getOSInformation(outputTable));
		inventory.put("CPU", mac.getCPUInformation(outputTable));
		inventory.put("Network", mac.getNICInformation(outputTable));
		Properties monitor = mac.getMonitorInformation(outputTable);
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
		NodeList computers = ((Element) parents.item(0)).getElementsByTagName("Computer");
		return computers.getLength() == 0 ? null : (Element) computers.item(0);
	}

	private static String attribute(Element element, String name)
	{
		String value = element == null ? null : element.getAttribute(name);
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	/**
	 * Records a failed scan of a device in its audit history and sets the device's audit id.
	 * A device that is not an asset yet has no history; returns the device id (or null).
	 */
	public Long addUpdateFailedDevices(DiscoveryObject disObj, Long networkId, Long siteId, HttpServletRequest request, ServiceDeskException sde, String status, String errorMessage, String auditToken, int errorCode, Long discoveryType, Long userId)
	{
		Long deviceId = disObj.getDeviceId();
		if (deviceId == null)
		{
			LOGGER.log(Level.INFO, "Scan of unknown device {0} failed: {1}", new Object[]{disObj.getDeviceName(), errorMessage});
			return null;
		}
		Long auditId = ScanUtil.getInstance().addAudit(deviceId, status, errorMessage, auditToken, errorCode, discoveryType, null, sde != null ? sde.getMessage() : errorMessage);
		disObj.setAuditId(auditId);
		return deviceId;
	}

	/** The assets known to another application (for example "UEM Agent") with their ids there (Resources_OtherAppsMap.OTHERAPPID). */
	public DataObject getResourcesOtherAppDO(String appName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addJoin(new Join("Resources", "Resources_OtherAppsMap", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		query.addSelectColumn(Column.getColumn("Resources_OtherAppsMap", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Resources_OtherAppsMap", "APPNAME"), appName, 0));
		return DataAccess.get(query);
	}

	private static ServiceDeskException error(String errorName, String message)
	{
		ServiceDeskException sde = new ServiceDeskException(message);
		sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode(errorName));
		return sde;
	}
}
