/*
 * Writes the results of discovery scans into the asset tables through a lazily built shared
 * instance. handleScanData turns the sections of a computer scan into column maps and passes each
 * through saveRows, which rewrites the stored rows and collects modified, added and removed rows
 * for AuditUtil; saveSoftware then reconciles the installations, and recordAudit stores a SUCCESS
 * audit whose id goes back into the DiscoveryObject. handleSnmpScan picks the stored columns of
 * each scanned table from the public mapping fields and replaces the device's rows outright. Both
 * first resolve the asset through saveDevice, which refuses before any write. Scan tokens follow
 * getOrGenerateToken, fillResourceIdForScanTokens for a new asset, then updateLastScanHistory.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.asset.util.AuditUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetEntityUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands scanned asset data to the asset API. Holds the lookups the scans share: the API
 * module of an asset.
 */
public class ScanDataAPIHandler
{
	private static final Logger LOGGER = Logger.getLogger(ScanDataAPIHandler.class.getName());

	/**
	 * The one instance getInstance hands out; it is created on the first call and never replaced.
	 */
	private static ScanDataAPIHandler handler = null;

	/*
	 * The scanned columns of each table of an SNMP scan that are kept, each with the column it is
	 * stored in (in the table of the same name, keyed by RESOURCEID; NetworkInfo by WORKSTATIONID;
	 * Resources updates the asset's row). An empty mapping keeps nothing of that table.
	 */
	public final HashMap<String, String> snmpResources = mapping("IPADDRESSES", "SERIALNO");
	public final HashMap<String, String> snmpNetworksInfo = mapping("IPADDRESS", "IPNETMASK", "MACADDRESS", "NICNAME", "GATEWAY");
	public final HashMap<String, String> routerAsset = mapping("FLASHSIZE", "NVRAMSIZE");
	public final HashMap<String, String> snmpRouterInterfaces = mapping("ADDRESS", "NETMASK", "IFINDEX", "IFDESCR", "IFTYPE", "IFSPEED", "IFPHYADDR", "IFADMINSTATUS", "IFOPERSTATUS");
	public final HashMap<String, String> switchAsset = mapping("NUMPORTS", "FLASHSIZE", "NVRAMSIZE");
	/**
	 * An "A=B" entry stores the scanned key on the left in the column on the right:
	 * "INDEX=PORTINDEX" maps INDEX to PORTINDEX, while "DESCRIPTION" splits into one part and maps
	 * to itself.
	 */
	public final HashMap<String, String> snmpSwitchPorts = mapping("INDEX=PORTINDEX", "DESCRIPTION", "SPEED", "OPERATIONALSTATE", "ADMINSTATE", "TYPE=PORTTYPE");
	public final HashMap<String, String> printerAsset = mapping("MEMORY_CAPACITY", "MEMORY_TYPE");
	public final HashMap<String, String> snmpPrinterInput = mapping("INPUTINDEX", "INPUTNAME", "INPUTTYPE", "INPUTVENDORNAME", "INPUTCAPACITY", "INPUTCURRENTLEVEL");
	public final HashMap<String, String> snmpPrinterOutput = mapping("OUTPUTINDEX", "OUTPUTNAME", "OUTPUTTYPE", "OUTPUTVENDORNAME", "OUTPUTCAPACITY", "OUTPUTCURRENTLEVEL");
	public final HashMap<String, String> snmpPrinterMarker = mapping("MARKERINDEX", "MARKERTECH", "MARKERLIFECOUNT");
	public final HashMap<String, String> snmpPrinterMarkerSupply = mapping("MARKERSUPPINDEX", "MARKERSUPPTYPE", "MARKERSUPPDESC", "MARKERSUPPSUPPLYUNIT", "MARKERSUPPMAXCAPACITY", "MARKERSUPPLEVEL");
	/**
	 * tableMapping returns none of these empty mappings, so within this class they only feed the
	 * settings-page maps below, each of which comes out empty.
	 */
	public final HashMap<String, String> firewallAsset = mapping();
	public final HashMap<String, String> ipsAsset = mapping();
	public final HashMap<String, String> ntpAsset = mapping();
	public final HashMap<String, String> rackAsset = mapping();
	public final HashMap<String, String> upsAsset = mapping();
	public final HashMap<String, String> storageDeviceAsset = mapping();
	public final HashMap<String, String> videoEncoderAsset = mapping();

	/*
	 * The device-specific columns of each network-device type as the SNMP settings page lists
	 * them: column to its label and data type (message keys). Types with no table of their own
	 * list none.
	 */
	public final Map<String, Map<String, String>> printerUI = columnsUI(printerAsset, "MEMORY_CAPACITY");
	/**
	 * Only NUMPORTS is typed as a number here; FLASHSIZE and NVRAMSIZE come out as text, as they
	 * do in routerUI, which names no numeric column.
	 */
	public final Map<String, Map<String, String>> switchUI = columnsUI(switchAsset, "NUMPORTS");
	public final Map<String, Map<String, String>> routerUI = columnsUI(routerAsset);
	public final Map<String, Map<String, String>> firewallUI = columnsUI(firewallAsset);
	public final Map<String, Map<String, String>> videoEncoderUI = columnsUI(videoEncoderAsset);
	public final Map<String, Map<String, String>> ipsUI = columnsUI(ipsAsset);
	public final Map<String, Map<String, String>> ntpUI = columnsUI(ntpAsset);
	public final Map<String, Map<String, String>> rackUI = columnsUI(rackAsset);
	public final Map<String, Map<String, String>> upsUI = columnsUI(upsAsset);
	public final Map<String, Map<String, String>> storageDeviceUI = columnsUI(storageDeviceAsset);
	public final Map<String, Map<String, String>> roomSensorUI = columnsUI(new HashMap<String, String>());

	/*
	 * The other hardware sections of a computer's scan, each stored in its table as the distributed
	 * scan exports and imports it: section (several, comma-separated, share a table), table, the
	 * column that tells its rows apart (null: one row a computer), then each scanned value with its
	 * column. NUMBER_COLUMNS hold whole numbers.
	 */
	private static final String[][] SECTIONS = {
		{"HardDisk", "HardDiskInfo", "MODELNUMBER", "HDModel=MODELNUMBER", "HDSize=CAPACITY", "HDSerialNumber=SERIALNUMBER", "HDManufacturer=MANUFACTURER"},
		{"PhysicalDrive", "PhysicalDriveInfo", "DRIVENAME", "Name=DRIVENAME", "Description=DRIVE_TYPE", "Manufacturer=MANUFACTURER", "Driver=DRIVERVERSION"},
		{"LogicDrive", "DriveInfo", "DRIVENAME", "Name=DRIVENAME", "Type=DRIVETYPE", "Size=CAPACITY", "FreeSpace=FREESPACE", "SerialNumber=SERIALNUMBER", "FileSystem=FILESYSTEM",
				"RemoteHost=REMOTEHOST", "RemotePath=REMOTEPATH"},
		{"Printer", "PrinterInfo", "PRINTERNAME", "Name=PRINTERNAME", "ServerName=SERVERNAME", "Network=PRINTERTYPE", "Default=ISDEFAULTPRINTER", "Model=PRINTERMODEL", "Location=PRINTERLOCATION"},
		{"KeyBoard", "KeyboardInfo", "KEYBOARDTYPE", "Name=KEYBOARDTYPE"},
		{"Mouse", "MouseInfo", "MOUSETYPE", "Name=MOUSETYPE", "ButtonsCount=MOUSEBUTTONS", "Manufacturer=MOUSEMANUFACTURER"},
		{"VideoCard", "MultiMediaInfo", "VIDOECARDCHIPSET", "VideoCardName=VIDOECARDNAME", "VideoCardChipset=VIDOECARDCHIPSET", "VideoCardMemory=VIDEOCARDMEMORY"},
		{"SoundCard", "SoundCardInfo", "SOUNDCARDNAME", "SoundCardName=SOUNDCARDNAME"},
		{"MotherBoard", "MotherBoardInfo", null, "Product=PRODUCT", "Manufacturer=MANUFACTURER", "SerialNumber=SERIALNUMBER", "Model=MODEL", "Version=VERSION", "InstalledDate=INSTALLEDDATE",
				"PartNumber=PARTNUMBER", "PrimaryBusType=PRIMARYBUSTYPE", "SecondaryBusType=SECONDARYBUSTYPE", "DeviceStatus=DEVICESTATUS", "Description=DESCRIPTION"},
		{"SerialPort,ParallelPort", "PortInfo", "PORTNAME", "Name=PORTNAME", "Status=PORTSTATUS"},
		{"USB", "UsbInfo", "USBNAME", "Name=USBNAME"},
		{"MemoryModule", "MemoryModuleInfo", "NAME", "Name=NAME", "Name=MODULETAG", "Capacity=CAPACITY", "DeviceLocator=SOCKETLABEL", "BankLabel=BANKLABEL", "Speed=FREQUENCY"}};
	/**
	 * Values bound for these columns go through number(), so "512.5" is stored as 512, and text
	 * that is not a plain decimal becomes null, which leaves the column out of the row.
	 */
	private static final List<String> NUMBER_COLUMNS = Arrays.asList("CAPACITY", "FREESPACE", "MOUSEBUTTONS", "VIDEOCARDMEMORY", "INSTALLEDDATE", "FREQUENCY");

	/**
	 * Synchronized so that two threads asking at the same time still share a single instance.
	 */
	public static synchronized ScanDataAPIHandler getInstance()
	{
		if (handler == null)
		{
			handler = new ScanDataAPIHandler();
		}
		return handler;
	}

	/**
	 * The API plural name of the asset's product type (its entity), e.g. asset_workstations;
	 * null for an unknown asset.
	 */
	public String getAssetModuleApiPluralName(Long resourceId)
	{
		// The asset's product leads to its type, whose id is the entity id; because the joins are
		// inner joins, an asset without a product matches no row.
		return CoreDB.value("SELECT e.API_PLURAL_NAME FROM Resources r JOIN ComponentDefinition cd ON cd.COMPONENTID = r.COMPONENTID"
				+ " JOIN EntityDefinition e ON e.ENTITY_ID = cd.COMPONENTTYPEID WHERE r.RESOURCEID = ?", resourceId);
	}

	/**
	 * Saves the scan data of one computer: the Computer section (a ComputerSystemInfo) becomes an
	 * asset, or updates the asset of that name (disObj's asset when it has one), with its name,
	 * service tag, maker, model and user (a name the scan changes renames the asset); the operating system, memory, processors (CPU), monitors
	 * and network adapters (NetworkInfo of each, its addresses comma-separated), the other hardware
	 * of SECTIONS and the installed hotfixes (SystemHotFixInfo, a hotfix not known yet added to
	 * HotFixList) replace the stored ones of each section the scan carries; softwareList (one
	 * Properties a program: Name, Version, Vendor, Location, InstallDate) replaces its
	 * installations (see saveSoftware). A SUCCESS audit
	 * of props' scanType (in the run of props' auditToken) is recorded, its comments the hardware
	 * and software changes of the scan (AuditUtil), which the audit-change mail reports. Sets the
	 * device id and audit id of disObj. An excluded name or a state with scanning off is refused, and
	 * so is a new asset when the licensed asset count is exhausted.
	 */
	public void handleScanData(DiscoveryObject disObj, HashMap props, Hashtable hashTable, ArrayList softwareList, Hashtable swMeteringHash) throws Exception
	{
		ComputerSystemInfo computer = (ComputerSystemInfo) hashTable.get("Computer");
		OperatingSystemInfo os = (OperatingSystemInfo) hashTable.get("OperatingSystem");
		// The computer section's trimmed name wins over the name discovery gave; saveDevice trims
		// and checks it again.
		String name = computer != null && computer.getName() != null ? computer.getName().trim() : disObj.getDeviceName();
		// The asset is resolved first because every row below needs its id, and so that the
		// exclusion, scan-state and licence refusals throw before anything of this scan is
		// written.
		Long deviceId = saveDevice(disObj, name, null, (Long) props.get("siteId"));
		// Shared by every saveRows call below and read once, after all sections, to build the
		// audit comments.
		ArrayList<ActionInfo> modified = new ArrayList<>();
		ArrayList<Row> added = new ArrayList<>();
		ArrayList<Row> removed = new ArrayList<>();
		if (computer != null)
		{
			// SystemInfo holds one row per computer (no key column); columns() drops null and
			// empty values, so a scan that lacks, say, the service tag keeps the stored one.
			saveRows("SystemInfo", null, deviceId, Arrays.asList(columns("WORKSTATIONNAME", name, "SERVICETAG", computer.getServiceTag(), "MANUFACTURER", computer.getManufacturer(),
					"MODEL", computer.getModel(), "LOGGEDUSER", computer.getUserName(), "BIOSDATE", computer.getBiosDate())), modified, added, removed);
			// IS DISTINCT FROM makes the rename write only when the stored name differs, a stored
			// null included.
			CoreDB.update("UPDATE Resources SET RESOURCENAME = ? WHERE RESOURCEID = ? AND RESOURCENAME IS DISTINCT FROM ?", name, deviceId, name);
		}
		if (os != null)
		{
			saveRows("OsInfo", null, deviceId, Arrays.asList(columns("OSNAME", os.getName(), "VERSION", os.getVersion(), "BUILDNUMBER", os.getBuildNumber(),
					"SERVICEPACK", os.getServicePackMajor(), "PRODUCTID", os.getProductId())), modified, added, removed);
		}
		if (computer != null || os != null)
		{
			// The computer's physical memory is preferred, else the operating system's; e.g. with
			// no Computer section and an OS value of "8589934592", 8589934592 is stored.
			Long total = number(computer != null && computer.getTotalPhysicalMemory() != null ? computer.getTotalPhysicalMemory() : os == null ? null : os.getTotalPhysicalMemory());
			// When neither memory value parses, columns() gives an empty map and saveRows returns
			// without touching MemoryInfo.
			saveRows("MemoryInfo", null, deviceId, Arrays.asList(columns("TOTALMEMORY", total, "VIRTUALMEMORY", os == null ? null : number(os.getTotalVirtualMemory()))), modified, added, removed);
		}
		if (hashTable.get("CPU") != null)
		{
			List<Map<String, Object>> cpus = new ArrayList<>();
			for (Object cpu : (List<?>) hashTable.get("CPU"))
			{
				Properties p = (Properties) cpu;
				// Speed is parsed as a whole number and divided by 1000: "2400" stores 2.4, and an
				// unparsable speed is left out.
				Long speed = number(text(p, "CPUSpeed"));
				cpus.add(columns("CPUNAME", text(p, "CPUName") != null ? text(p, "CPUName") : text(p, "Name"), "CPUVENDORINFO", text(p, "Manufacturer"), "VENDOR", text(p, "CPUManufacturer"),
						"SPEED", speed == null ? null : speed / 1000.0, "NUMBEROFCORES", number(text(p, "NumberOfCores"))));
			}
			// Processors are matched to stored rows by name; because each matched stored row is
			// taken out of the candidates, two processors of the same name pair one-to-one with
			// two stored rows.
			saveRows("ProcessorInfo", "CPUNAME", deviceId, cpus, modified, added, removed);
		}
		if (hashTable.get("Monitor") != null)
		{
			List<Map<String, Object>> monitors = new ArrayList<>();
			for (Object monitor : (List<?>) hashTable.get("Monitor"))
			{
				Properties p = (Properties) monitor;
				monitors.add(columns("MONITORTYPE", text(p, "MonitorType"), "MANUFACTURER", text(p, "Manufacturer"), "MAXRESOLUTION", text(p, "Resolution"), "SERIALNUMBER", text(p, "SerialNumber")));
			}
			// A monitor with no type carries no MONITORTYPE, so it matches a stored row whose type
			// is null.
			saveRows("MonitorInfo", "MONITORTYPE", deviceId, monitors, modified, added, removed);
		}
		if (hashTable.get("Network") != null)
		{
			List<Map<String, Object>> adapters = new ArrayList<>();
			for (Object adapter : (List<?>) hashTable.get("Network"))
			{
				NetworkInfo nic = (NetworkInfo) adapter;
				// Address lists become comma-separated text, and an empty list becomes null;
				// IS_DHCP is always present because it comes from a primitive boolean.
				adapters.add(columns("NICNAME", nic.getName(), "MACADDRESS", nic.getMacAddress(), "IPADDRESS", joined(nic.getIpAddress()), "IPNETMASK", joined(nic.getSubnet()),
						"GATEWAY", joined(nic.getGateway()), "DHCPSERVER", nic.getDhcpServer(), "IS_DHCP", Boolean.valueOf(nic.getDhcpEnabled())));
			}
			// Adapters are told apart by MAC address, so a renamed adapter counts as modified
			// while a new MAC counts as added.
			saveRows("NetworkInfo", "MACADDRESS", deviceId, adapters, modified, added, removed);
			// the asset's addresses, which the site-by-address task reads
			CoreDB.update("UPDATE Resources SET IPADDRESSES = (SELECT STRING_AGG(IPADDRESS, ',') FROM NetworkInfo WHERE WORKSTATIONID = ? AND IPADDRESS <> '') WHERE RESOURCEID = ?", deviceId, deviceId);
		}
		for (String[] section : SECTIONS)
		{
			List<Object> items = new ArrayList<>();
			boolean carried = false;
			// SerialPort and ParallelPort both fill PortInfo; the section counts as carried if
			// either is in the scan.
			for (String sectionName : section[0].split(","))
			{
				Object scannedSection = hashTable.get(sectionName);
				carried |= scannedSection != null;
				// A list contributes its items, a single object becomes one item, and an absent
				// section contributes none.
				items.addAll(scannedSection instanceof List ? (List<?>) scannedSection : scannedSection == null ? Arrays.asList() : Arrays.asList(scannedSection));
			}
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Object item : items)
			{
				Map<String, Object> values = new LinkedHashMap<>();
				// Pairs start at index 3, after section, table and key column; one scanned key may
				// fill two columns, as MemoryModule's Name fills both NAME and MODULETAG.
				for (int i = 3; i < section.length; i++)
				{
					String[] pair = section[i].split("=");
					// Each item must be a Properties; the cast fails on anything else.
					Object value = NUMBER_COLUMNS.contains(pair[1]) ? number(text((Properties) item, pair[0])) : text((Properties) item, pair[0]);
					if (value != null)
					{
						values.put(pair[1], value);
					}
				}
				// An item with no mapped value is dropped, so it neither adds a row nor keeps a
				// stored one.
				if (!values.isEmpty())
				{
					rows.add(values);
				}
			}
			// A carried keyed section is saved even with no rows, which removes all stored rows of
			// that table; a one-row table needs at least one row, because saveRows reads its first
			// element. An absent section leaves its table untouched.
			if (carried && (section[2] != null || !rows.isEmpty()))
			{
				saveRows(section[1], section[2], deviceId, rows, modified, added, removed);
			}
		}
		if (hashTable.get("HotFix") != null)
		{
			List<Map<String, Object>> hotfixes = new ArrayList<>();
			for (Object hotfix : (List<?>) hashTable.get("HotFix"))
			{
				Properties p = (Properties) hotfix;
				// Hotfixes are matched by name without regard to case, the lowest id winning; a
				// hotfix with no HotFixID looks up null and is skipped.
				Long hotfixId = CoreDB.longValue("SELECT HOTFIXID FROM HotFixList WHERE LOWER(HOTFIXNAME) = LOWER(?) ORDER BY HOTFIXID LIMIT 1", text(p, "HotFixID"));
				if (hotfixId == null && text(p, "HotFixID") != null)
				{
					// An unknown hotfix is added to HotFixList with its description, and its new
					// id is used.
					hotfixId = CoreDB.insert("INSERT INTO HotFixList (HOTFIXNAME, DESCRIPTION) VALUES (?, ?) RETURNING HOTFIXID", text(p, "HotFixID"), text(p, "Description"));
				}
				if (hotfixId != null)
				{
					// INSTALLEDON keeps only a plain number; a date written any other way is left
					// out.
					hotfixes.add(columns("HOTFIXID", hotfixId, "INSTALLEDBY", text(p, "InstalledBy"), "INSTALLEDON", number(text(p, "InstalledOn"))));
				}
			}
			// a changed hotfix row stays out of the audit: AuditUtil reads the key of a changed row as text
			saveRows("SystemHotFixInfo", "HOTFIXID", deviceId, hotfixes, new ArrayList<>(), added, removed);
		}
		List<String> changes = new ArrayList<>();
		// Modifications carry no prefix, while additions and removals get "Added " or "Removed "
		// in front of the category.
		changes.addAll(describe("", AuditUtil.getInstance().processHWModification(modified)));
		changes.addAll(describe("Added ", AuditUtil.getInstance().processHWAdditionRemoval(new ArrayList<Object>(added))));
		changes.addAll(describe("Removed ", AuditUtil.getInstance().processHWAdditionRemoval(new ArrayList<Object>(removed))));
		// A null list means the scan carried no software, and the installations stay; an empty
		// list removes them all.
		if (softwareList != null)
		{
			changes.addAll(saveSoftware(deviceId, softwareList));
		}
		String scanType = (String) props.get("scanType");
		// When no change is found, the audit comment is just the scan type; otherwise it is the
		// change texts joined by "; ".
		recordAudit(disObj, deviceId, scanType, (String) props.get("auditToken"), changes.isEmpty() ? scanType : String.join("; ", changes));
	}

	/**
	 * Saves the SNMP scan of a network device: specialParams Device_Name names the asset (found
	 * by name or added), Product_Name with Component_Type_Id its product (added when new); each
	 * table of snmpJson with a mapping replaces the device's rows of that table (an object is one
	 * row, an array several), only the mapped columns kept. Records a SUCCESS audit.
	 */
	public void handleSnmpScan(DiscoveryObject disObj, JSONObject snmpJson, JSONObject specialParams, HashMap props) throws Exception
	{
		Long productId = null;
		String productName = specialParams.optString("Product_Name", null);
		// A product is resolved only when both its name and its type id are given; the lookup
		// matches the exact name within that type, and a missing product is added.
		if (productName != null && specialParams.has("Component_Type_Id"))
		{
			Long typeId = specialParams.getLong("Component_Type_Id");
			productId = CoreDB.longValue("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTNAME = ? AND COMPONENTTYPEID = ?", productName, typeId);
			if (productId == null)
			{
				productId = CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES (?, ?) RETURNING COMPONENTID", productName, typeId);
			}
		}
		// Device_Name falls back to the discovery name when it is absent.
		Long deviceId = saveDevice(disObj, specialParams.optString("Device_Name", disObj.getDeviceName()), productId, (Long) props.get("siteId"));
		for (String table : snmpJson.keySet())
		{
			// Resources and NetworkInfo have fixed mappings; any other table goes through
			// tableMapping, which gives null for an unknown table.
			Map<String, String> columns = "Resources".equals(table) ? snmpResources : "NetworkInfo".equals(table) ? snmpNetworksInfo : tableMapping(table);
			Object data = snmpJson.get(table);
			// Unknown tables, empty mappings and values that are neither objects nor arrays are
			// skipped without touching stored rows.
			if (columns == null || columns.isEmpty() || !(data instanceof JSONObject || data instanceof JSONArray))
			{
				continue;
			}
			// A single object is wrapped so that one loop serves both shapes.
			JSONArray rows = data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data);
			if ("Resources".equals(table))
			{
				// The asset's own row is updated in place from the first object only, and only for
				// scanned values that are present and not JSON null; column names come from the
				// mapping, never from the scan.
				for (Map.Entry<String, String> column : columns.entrySet())
				{
					Object value = rows.getJSONObject(0).opt(column.getKey());
					if (value != null && value != JSONObject.NULL)
					{
						CoreDB.update("UPDATE Resources SET " + column.getValue() + " = ? WHERE RESOURCEID = ?", value, deviceId);
					}
				}
				continue;
			}
			// NetworkInfo is keyed by WORKSTATIONID and the device tables by RESOURCEID; all rows
			// of the device are deleted first, so rows the scan no longer carries disappear, with
			// no audit of them.
			String key = "NetworkInfo".equals(table) ? "WORKSTATIONID" : "RESOURCEID";
			CoreDB.update("DELETE FROM " + table + " WHERE " + key + " = ?", deviceId);
			for (int i = 0; i < rows.length(); i++)
			{
				// An element that is not an object gives row null, so only the key is collected
				// and the element is skipped below.
				JSONObject row = rows.optJSONObject(i);
				StringBuilder names = new StringBuilder(key);
				List<Object> values = new ArrayList<>();
				values.add(deviceId);
				for (Map.Entry<String, String> column : columns.entrySet())
				{
					Object value = row == null ? null : row.opt(column.getKey());
					if (value != null && value != JSONObject.NULL)
					{
						names.append(", ").append(column.getValue());
						values.add(value);
					}
				}
				// More than the key alone means at least one mapped value was found; e.g. a port
				// that carries only unmapped keys inserts nothing.
				if (values.size() > 1)
				{
					CoreDB.update("INSERT INTO " + table + " (" + names + ") VALUES (" + CoreDB.marks(values.size()) + ")", values.toArray());
				}
			}
		}
		// No run token is passed, and the comment is the scan type alone.
		recordAudit(disObj, deviceId, (String) props.get("scanType"), null, (String) props.get("scanType"));
	}

	/**
	 * The scan token of one asset's scan: the one already made for this asset in the same scan run
	 * (auditToken), else a new one. A new asset has none yet (resourceId null); its token gets it
	 * after the save (fillResourceIdForScanTokens).
	 */
	public Long getOrGenerateToken(Long resourceId, String auditToken, String scanType)
	{
		// An unknown or null run token gives no run id, so the token is neither shared nor tied to
		// a run.
		Long auditTokenId = auditToken == null ? null : CoreDB.longValue("SELECT TOKENID FROM AuditTokens WHERE AUDITTOKEN = ?", auditToken);
		// Reuse needs both the asset and the run: two scans of one asset in one run share the
		// lowest token id, while a new asset (resourceId null) always gets a fresh token.
		if (resourceId != null && auditTokenId != null)
		{
			Long tokenId = CoreDB.longValue("SELECT SCANTOKENID FROM ScanToken WHERE RESOURCEID = ? AND AUDITTOKENID = ? ORDER BY SCANTOKENID LIMIT 1", resourceId, auditTokenId);
			if (tokenId != null)
			{
				return tokenId;
			}
		}
		// The scan type's constant and the creation time are stored; AUDITID is filled in later by
		// updateLastScanHistory.
		return CoreDB.insert("INSERT INTO ScanToken (RESOURCEID, AUDITTOKENID, SCANTYPEID, CREATEDTIME) VALUES (?, ?, ?, ?) RETURNING SCANTOKENID",
				resourceId, auditTokenId, NodeDiscovery.getInstance().getDiscoveryTypeConstant(scanType), System.currentTimeMillis());
	}

	/** Gives the token of a new asset's scan the asset saved by it. */
	public void fillResourceIdForScanTokens(Long scanTokenId, Long resourceId)
	{
		CoreDB.update("UPDATE ScanToken SET RESOURCEID = ? WHERE SCANTOKENID = ?", resourceId, scanTokenId);
	}

	/**
	 * The asset-history part of a scan's asset add or update: the history group of the scan (its
	 * token as operation identifier, so every change of one scan is one entry), its outcome, the
	 * description, the error code when there is one (errorCode -1: none), the scan type and mode
	 * as data source, and who triggered it (userTriggered: the technician, else the scan itself).
	 */
	public JSONObject getAssetHistoryJson(String scanType, String scanMode, Boolean userTriggered, String status, String comments, int errorCode, Long scanTokenId)
	{
		JSONObject history = new JSONObject();
		// Every change of one scan shares this identifier, e.g. "SCAN_17" for token 17, which
		// groups them into one history entry.
		history.put("operation_identifier", "SCAN_" + scanTokenId);
		history.put("operation_status", new JSONObject().put("name", status));
		history.put("history_description", comments);
		// -1 stands for no error, so the status code is left out.
		if (errorCode != -1)
		{
			history.put("operation_status_code", new JSONObject().put("code_id", errorCode));
		}
		// When no mode is given, the scan type serves as the mode too.
		history.put("operation_data_source_info", new JSONObject().put("scan_type", scanType).put("scan_mode", scanMode == null ? scanType : scanMode));
		// Only Boolean.TRUE counts as the technician; null and false both give "scan".
		history.put("operation_triggered_by", new JSONObject().put("name", Boolean.TRUE.equals(userTriggered) ? "user" : "scan"));
		return history;
	}

	/**
	 * Whether an asset that a scan puts in a site keeps the site of its user instead (GlobalConfig
	 * SCAN / RETAIN_USER_SITE, off unless "true").
	 */
	public Boolean getRetainUserSiteState()
	{
		// equalsIgnoreCase accepts "TRUE" as well; a missing value compares false.
		return Boolean.valueOf("true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("RETAIN_USER_SITE", "SCAN")));
	}

	/**
	 * Records a scan's outcome on its asset: the audit (SUCCESS or FAILED) with the token's run and
	 * scan type, and the audit on the token; disObj, when given, takes the asset, audit and type.
	 */
	public void updateLastScanHistory(Long resourceId, Long scanTokenId, boolean isSuccess, DiscoveryObject disObj)
	{
		// The LEFT JOIN keeps a token with no run, giving a null run but its type; an unknown
		// token gives no row, so run and type are both null.
		List<Object[]> token = CoreDB.rows("SELECT a.AUDITTOKEN, s.SCANTYPEID FROM ScanToken s LEFT JOIN AuditTokens a ON a.TOKENID = s.AUDITTOKENID WHERE s.SCANTOKENID = ?", scanTokenId);
		String auditToken = token.isEmpty() ? null : (String) token.get(0)[0];
		Long typeId = token.isEmpty() || token.get(0)[1] == null ? null : ((Number) token.get(0)[1]).longValue();
		String scanType = NodeDiscovery.getInstance().getDiscoveryConstantString(typeId);
		// The scan type text goes in as the audit comment, and the audit id is then stored on the
		// token.
		Long auditId = ScanUtil.getInstance().addAudit(resourceId, isSuccess ? "SUCCESS" : "FAILED", scanType, auditToken, 0, typeId, null, null);
		CoreDB.update("UPDATE ScanToken SET AUDITID = ? WHERE SCANTOKENID = ?", auditId, scanTokenId);
		// disObj may be null; the token and the audit are written either way.
		if (disObj != null)
		{
			disObj.setDeviceId(resourceId);
			disObj.setAuditId(auditId);
			disObj.setScanTypeId(typeId);
		}
	}

	/**
	 * The asset input of an IP phone scan (the device's DeviceInformation values, keys in lower
	 * case): its product, its name (host name, else the MAC address), serial number, MAC and IP
	 * address, firmware; a new asset starts In Store. Fields the phone's entity lacks are left out.
	 */
	public void convertIpPhoneHashmaptoJson(JSONObject input, Hashtable outputTable, Entity assetEntity, Long componentTypeId, Long productId, Long resourceId)
	{
		putField(input, assetEntity, "product", productId);
		// Only a new asset (no resourceId) gets the In Store state, so a rescan leaves the state
		// of an existing asset alone.
		if (resourceId == null)
		{
			putField(input, assetEntity, "state", CommonAssetUtil.getInstance().getAssetStateId("In Store"));
		}
		// With no host name, the MAC address names the phone.
		Object name = outputTable.get("hostname") != null ? outputTable.get("hostname") : outputTable.get("macaddress");
		putField(input, assetEntity, "name", name);
		putField(input, assetEntity, "serial_number", outputTable.get("serialnumber"));
		putField(input, assetEntity, "mac_address", outputTable.get("macaddress"));
		putField(input, assetEntity, "ip_address", outputTable.get("ipaddress"));
		putField(input, assetEntity, "firmware_version", outputTable.get("versionid"));
	}

	private static void putField(JSONObject input, Entity entity, String fieldName, Object value)
	{
		Field field = entity.getFieldByName(fieldName);
		// Fields the entity lacks, null values and empty text are skipped; a field that refers to
		// another entity takes the value as {"id": value}, e.g. product 5 becomes {"id": 5}.
		if (field != null && value != null && !"".equals(value))
		{
			input.put(fieldName, field.getRefEntity() != null ? new JSONObject().put("id", value) : value);
		}
	}

	/** The mapping of a device table of an SNMP scan, or null for a table that has none. */
	private Map<String, String> tableMapping(String table)
	{
		// Only these tables are kept; firewall, IPS and the other device types have no entry, so
		// handleSnmpScan skips their tables.
		switch (table)
		{
			case "RouterAsset": return routerAsset;
			case "NetworkDeviceInterfaces": return snmpRouterInterfaces;
			case "SwitchAsset": return switchAsset;
			case "SwitchPort": return snmpSwitchPorts;
			case "PrinterAsset": return printerAsset;
			case "PrinterInputSubUnits": return snmpPrinterInput;
			case "PrinterOutputSubUnits": return snmpPrinterOutput;
			case "PrinterMarkerSubUnits": return snmpPrinterMarker;
			case "PrinterMarkerSuppSubUnits": return snmpPrinterMarkerSupply;
			default: return null;
		}
	}

	/**
	 * The asset of the scanned device: disObj's, else the one of that name, else a new one in the
	 * site; its product is set when given. Refuses a blank or excluded name and an asset whose
	 * state has scanning off.
	 */
	private Long saveDevice(DiscoveryObject disObj, String name, Long productId, Long siteId) throws ServiceDeskException
	{
		// Blank and excluded names are refused before any lookup, so nothing is written for them.
		if (name == null || name.trim().isEmpty())
		{
			throw NodeDiscovery.error("ER_PARSING_SCANNED_XML", "The scan data names no device");
		}
		name = name.trim();
		if (DiscoveryUtil.getInstance().isExcludeFromScan(name))
		{
			throw NodeDiscovery.error("ER_WS_EXCLUDED", name + " is excluded from scan");
		}
		// The asset discovery already knows wins; otherwise the first asset of that name is used,
		// compared without regard to case.
		Long deviceId = disObj.getDeviceId() != null ? disObj.getDeviceId() : CoreDB.longValue("SELECT RESOURCEID FROM Resources WHERE LOWER(RESOURCENAME) = LOWER(?) LIMIT 1", name);
		if (deviceId == null)
		{
			// The licence is checked only when a new asset is needed; rescanning a known asset
			// never counts against it.
			if (!AssetEntityUtil.getInstance().isLicenseCountAvailable())
			{
				throw NodeDiscovery.error("ER_LICENSE_WSCOUNT_VIOLATION", "The licensed asset count allows no new asset for " + name);
			}
			deviceId = addDevice(name, productId, siteId);
		}
		else if (DiscoveryUtil.getInstance().isScanDisabled(deviceId))
		{
			throw NodeDiscovery.error("ER_STATE_SCAN_DISABLED", "Scanning is off in the state of " + name);
		}
		else if (productId != null)
		{
			CoreDB.update("UPDATE Resources SET COMPONENTID = ? WHERE RESOURCEID = ?", productId, deviceId);
		}
		// disObj keeps the id so that later steps and the caller find the same asset.
		disObj.setDeviceId(deviceId);
		return deviceId;
	}

	/** A new asset of the scanned device, In Store as a new asset starts, in the site and of the product given; its id. */
	public Long addDevice(String name, Long productId, Long siteId)
	{
		Long deviceId = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, SITEID, COMPONENTID, RESOURCESTATEID) VALUES (?, ?, ?, ?) RETURNING RESOURCEID", name, siteId, productId,
				CommonAssetUtil.getInstance().getAssetStateId("In Store"));
		// A SystemInfo row with the name is created too, so the computer scan's SystemInfo save
		// finds one stored row and takes the update path.
		CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, ?)", deviceId, name);
		return deviceId;
	}

	private void recordAudit(DiscoveryObject disObj, Long deviceId, String scanType, String auditToken, String comments)
	{
		// The scan type's constant is set on disObj together with the new audit id, so the caller
		// sees which audit this save made.
		Long typeId = NodeDiscovery.getInstance().getDiscoveryTypeConstant(scanType);
		disObj.setScanTypeId(typeId);
		disObj.setAuditId(ScanUtil.getInstance().addAudit(deviceId, "SUCCESS", comments, auditToken, 0, typeId, null, null));
		LOGGER.log(Level.INFO, "{0} of asset {1} saved", new Object[]{scanType, deviceId});
	}

	/**
	 * Replaces the computer's rows of an inventory table with the scanned ones (column to value;
	 * null values are not stored). A table of one row a computer (keyColumn null) keeps the values
	 * the scan lacks; in the others the rows are told apart by keyColumn. The changed values of a
	 * row kept (a stored value that the scan changes) go to modified, as AuditUtil reads them; the
	 * rows the scan adds and those it no longer has go to added and removed.
	 */
	private void saveRows(String table, String keyColumn, Long deviceId, List<Map<String, Object>> scanned, List<ActionInfo> modified, List<Row> added, List<Row> removed) throws Exception
	{
		// A one-row table with no scanned values is left alone; for a one-row table, scanned must
		// hold at least one map, because its first element is read.
		if (keyColumn == null && scanned.get(0).isEmpty())
		{
			return;
		}
		// rows() copies into a new list, so matched rows can be taken out of it below.
		List<Row> stored = rows(DataAccess.get(table, new Criteria(Column.getColumn(table, "WORKSTATIONID"), deviceId, QueryConstants.EQUAL)), table);
		for (Map<String, Object> values : scanned)
		{
			Row row = null;
			for (Row old : stored)
			{
				// With no key column, the first stored row is the match; otherwise the key values
				// must be equal, with null matching null.
				if (keyColumn == null || Objects.equals(old.get(keyColumn), values.get(keyColumn)))
				{
					row = old;
					break;
				}
			}
			// An unmatched scanned row becomes a Row only for the audit; the insert below writes
			// it.
			if (row == null)
			{
				Row scannedRow = new Row(table);
				scannedRow.set("WORKSTATIONID", deviceId);
				values.forEach(scannedRow::set);
				added.add(scannedRow);
				continue;
			}
			// Taking the matched row out pairs scanned and stored rows one-to-one and leaves only
			// the rows the scan dropped.
			stored.remove(row);
			for (Map.Entry<String, Object> value : values.entrySet())
			{
				// A value counts as changed only when a stored value exists and differs as text:
				// stored 4096 against scanned 4096 is unchanged, and a column that was null and is
				// now filled is not reported.
				if (row.get(value.getKey()) != null && !String.valueOf(row.get(value.getKey())).equals(String.valueOf(value.getValue())))
				{
					row.set(value.getKey(), value.getValue());
				}
			}
			// These Row objects are never written back; they only tell AuditUtil what changed, and
			// the table writes below store the values.
			if (!row.getChangedColumns().isEmpty())
			{
				modified.add(new ActionInfo(Row.UPDATE, row));
			}
		}
		// A one-row table that already has its row is updated in place with the scanned columns
		// only, so columns the scan lacks keep their values and nothing is reported removed; e.g.
		// SET OSNAME = ?, VERSION = ? WHERE WORKSTATIONID = ?.
		if (keyColumn == null && CoreDB.longValue("SELECT COUNT(*) FROM " + table + " WHERE WORKSTATIONID = ?", deviceId) > 0)
		{
			Map<String, Object> values = scanned.get(0);
			List<Object> params = new ArrayList<>(values.values());
			params.add(deviceId);
			CoreDB.update("UPDATE " + table + " SET " + String.join(" = ?, ", values.keySet()) + " = ? WHERE WORKSTATIONID = ?", params.toArray());
			return;
		}
		// Keyed tables, and a one-row table with no row yet, are rewritten: stored rows the scan
		// no longer has are reported removed, then all rows are deleted and the scanned ones
		// inserted.
		removed.addAll(stored);
		CoreDB.update("DELETE FROM " + table + " WHERE WORKSTATIONID = ?", deviceId);
		for (Map<String, Object> values : scanned)
		{
			List<Object> params = new ArrayList<>(values.values());
			params.add(0, deviceId);
			// The device id goes first to match the WORKSTATIONID column; a map with no values
			// inserts a row that holds the device id alone.
			CoreDB.update("INSERT INTO " + table + " (WORKSTATIONID" + (values.isEmpty() ? "" : ", " + String.join(", ", values.keySet())) + ") VALUES (" + CoreDB.marks(params.size()) + ")", params.toArray());
		}
	}

	/**
	 * Stores the programs of a scan as the computer's installations: a program of a name not known
	 * yet becomes a new software (SoftwareList, with the manufacturer of its vendor, else Others,
	 * and category Others); a program not installed yet is installed (SoftwareInfo, with version,
	 * location and install time), an installation the scan no longer lists is removed and kept as
	 * uninstalled (UnInsSoftwareInfo); each install and uninstall is written to the software
	 * history (SwInfoHistory, operation 1 and 3). Software and installations are written as data
	 * objects, so that the compliance of the software is recalculated (NotificationService).
	 * Returns the changes for the audit.
	 */
	private List<String> saveSoftware(Long deviceId, List<?> programs) throws Exception
	{
		// One timestamp serves every history row of this scan.
		long now = System.currentTimeMillis();
		// Keyed by software id, so two programs whose names match without regard to case collapse
		// into one entry, the later Properties winning; insertion order keeps the scan's order for
		// the installed list.
		Map<Long, Properties> scanned = new LinkedHashMap<>();
		for (Object program : programs)
		{
			Properties p = (Properties) program;
			String name = text(p, "Name");
			if (name != null)
			{
				Long softwareId = CoreDB.longValue("SELECT SOFTWAREID FROM SoftwareList WHERE LOWER(SOFTWARENAME) = LOWER(?) ORDER BY SOFTWAREID LIMIT 1", name);
				// A name not yet known becomes a new software before it is installed.
				scanned.put(softwareId != null ? softwareId : addSoftware(name, text(p, "Vendor")), p);
			}
		}
		List<String> installedNames = new ArrayList<>();
		List<String> removedNames = new ArrayList<>();
		List<Long> removedIds = new ArrayList<>();
		for (Row installation : rows(DataAccess.get("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), deviceId, QueryConstants.EQUAL)), "SoftwareInfo"))
		{
			Long softwareId = installation.getLong("SOFTWAREID");
			// remove both tests and consumes: an installation already present is left as it is,
			// with its version and location not updated, and what stays in scanned afterwards is
			// only the new installations.
			if (scanned.remove(softwareId) == null)
			{
				removedIds.add(installation.getLong("SOFTWAREINFOID"));
				removedNames.add(SoftwareUtil.getInstance().getSoftwareName(softwareId));
				// Operation 3 marks an uninstall in the history, with the location the
				// installation had.
				CoreDB.update("INSERT INTO SwInfoHistory (SOFTWAREID, WORKSTATIONID, OPERATION, AUDITTIME, LOCATION, FROMSCAN) VALUES (?, ?, 3, ?, ?, TRUE)", softwareId, deviceId, now, installation.get("LOCATION"));
				CoreDB.update("INSERT INTO UnInsSoftwareInfo (WORKSTATIONID, SOFTWAREID) VALUES (?, ?)", deviceId, softwareId);
			}
		}
		if (!removedIds.isEmpty())
		{
			// a data object of the removed installations only, as the compliance listener takes deletions
			DataObject removedInstallations = DataAccess.get("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), removedIds.toArray(), QueryConstants.IN));
			for (Row installation : rows(removedInstallations, "SoftwareInfo"))
			{
				removedInstallations.deleteRow(installation);
			}
			DataAccess.update(removedInstallations);
		}
		DataObject newInstallations = DataAccess.constructDataObject();
		for (Map.Entry<Long, Properties> program : scanned.entrySet())
		{
			Row installation = new Row("SoftwareInfo");
			installation.set("SOFTWAREID", program.getKey());
			installation.set("WORKSTATIONID", deviceId);
			installation.set("ISSUITEINSTALLATION", Boolean.FALSE);
			installation.set("FILEVERSION", text(program.getValue(), "Version"));
			installation.set("LOCATION", text(program.getValue(), "Location"));
			installation.set("FILECREATEDTIME", number(text(program.getValue(), "InstallDate")));
			newInstallations.addRow(installation);
			installedNames.add(text(program.getValue(), "Name"));
			CoreDB.update("INSERT INTO SwInfoHistory (SOFTWAREID, WORKSTATIONID, OPERATION, AUDITTIME, FILECREATEDTIME, LOCATION, FROMSCAN) VALUES (?, ?, 1, ?, ?, ?, TRUE)",
					program.getKey(), deviceId, now, installation.get("FILECREATEDTIME"), installation.get("LOCATION"));
			// A program that is installed again is no longer listed as uninstalled.
			CoreDB.update("DELETE FROM UnInsSoftwareInfo WHERE WORKSTATIONID = ? AND SOFTWAREID = ?", deviceId, program.getKey());
		}
		DataAccess.add(newInstallations);
		List<String> changes = new ArrayList<>();
		// E.g. "Software installed: A, B"; nothing is returned when the scan changed no
		// installation.
		if (!installedNames.isEmpty())
		{
			changes.add("Software installed: " + String.join(", ", installedNames));
		}
		if (!removedNames.isEmpty())
		{
			changes.add("Software uninstalled: " + String.join(", ", removedNames));
		}
		return changes;
	}

	/** Adds a software found by a scan (its manufacturer the vendor's, added when new, else Others); returns its id. */
	private Long addSoftware(String name, String vendor) throws Exception
	{
		// A null vendor looks up Others; the lookup ignores case and takes the lowest id.
		Long manufacturerId = CoreDB.longValue("SELECT SWMANUFACTURERID FROM SoftwareManufacturer WHERE LOWER(NAME) = LOWER(?) ORDER BY SWMANUFACTURERID LIMIT 1", vendor == null ? "Others" : vendor);
		if (manufacturerId == null)
		{
			// A vendor not known yet is added, and its id is read from the data object returned.
			manufacturerId = SoftwareUtil.getInstance().addSoftwareManufacturer(vendor, null, null).getFirstRow("SoftwareManufacturer").getLong("SWMANUFACTURERID");
		}
		DataObject software = DataAccess.constructDataObject();
		Row row = new Row("SoftwareList");
		row.set("SOFTWARENAME", name);
		row.set("SWMANUFACTURERID", manufacturerId);
		// The Others category with the lowest id, or null when no such category exists.
		row.set("SOFTWARECATEGORYID", CoreDB.longValue("SELECT SOFTWARECATEGORYID FROM SoftwareCategory WHERE SOFTWARECATEGORY = 'Others' ORDER BY SOFTWARECATEGORYID LIMIT 1"));
		software.addRow(row);
		DataAccess.add(software);
		// The id is read back from the row after DataAccess.add.
		return row.getLong("SOFTWAREID");
	}

	private static List<Row> rows(DataObject dataObject, String table) throws Exception
	{
		List<Row> rows = new ArrayList<>();
		// getRows is iterated into a new list, and removing from that list does not delete rows
		// from the data object.
		for (Iterator<?> it = dataObject.getRows(table); it.hasNext();)
		{
			rows.add((Row) it.next());
		}
		return rows;
	}

	/** The changes AuditUtil found, one text a category: "Operating System: Name changed from A to B". */
	private static List<String> describe(String prefix, HashMap<?, ?> changes)
	{
		List<String> lines = new ArrayList<>();
		// Each category's details must be a list of strings; e.g. prefix "Added ", category
		// Printer and details [P1, P2] give "Added Printer: P1, P2".
		changes.forEach((category, details) -> lines.add(prefix + category + ": " + String.join(", ", (List<String>) details)));
		return lines;
	}

	/** The columns of a row given as name, value pairs; pairs with no value are left out. */
	private static Map<String, Object> columns(Object... pairs)
	{
		Map<String, Object> columns = new LinkedHashMap<>();
		// Pairs are read two at a time, so the arguments must come in an even number; e.g.
		// columns("A", null, "B", 5) gives {B=5}, and the insertion order fixes the column order
		// of the SQL built from it.
		for (int i = 0; i < pairs.length; i += 2)
		{
			if (pairs[i + 1] != null && !"".equals(pairs[i + 1]))
			{
				columns.put((String) pairs[i], pairs[i + 1]);
			}
		}
		return columns;
	}

	private static String text(Properties properties, String key)
	{
		Object value = properties.get(key);
		// Values are trimmed, and blank text counts as absent.
		return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
	}

	/** A whole number given as text (a decimal part dropped), or null. */
	private static Long number(String value)
	{
		// The value must be digits with an optional decimal part: "12.75" and "12." both give 12,
		// while "-3" or "1e5" give null; a digit string too long for a long makes Long.valueOf
		// throw.
		return value == null || !value.trim().matches("\\d+(\\.\\d*)?") ? null : Long.valueOf(value.trim().replaceAll("\\..*", ""));
	}

	/** The settings-page entries of a device table's stored columns; the numeric ones named. */
	private static Map<String, Map<String, String>> columnsUI(Map<String, String> columns, String... numeric)
	{
		Map<String, Map<String, String>> ui = new LinkedHashMap<>();
		// Entries are keyed by stored column name, in the mapping's HashMap order; numeric names
		// are matched against stored names, so PORTINDEX, not INDEX, would have to be named.
		for (String column : columns.values())
		{
			Map<String, String> entry = new HashMap<>();
			// E.g. the stored column PORTINDEX gets the label key sdp.asset.snmp.column.portindex.
			entry.put("display", "sdp.asset.snmp.column." + column.toLowerCase());
			entry.put("type", Arrays.asList(numeric).contains(column) ? "ae.cmdb.newCIType.number" : "sdp.admin.customfields.text");
			ui.put(column, entry);
		}
		return ui;
	}

	private static String joined(List<String> values)
	{
		// An empty list yields null, so columns() leaves the column out.
		return values == null || values.isEmpty() ? null : String.join(",", values);
	}

	/** A mapping of scanned columns to stored ones: "A" keeps A as A, "A=B" stores A as B. */
	private static HashMap<String, String> mapping(String... columns)
	{
		HashMap<String, String> mapping = new HashMap<>();
		for (String column : columns)
		{
			String[] pair = column.split("=");
			// The last part is the stored column, so "A" maps to itself; a scanned key given twice
			// keeps its later target.
			mapping.put(pair[0], pair[pair.length - 1]);
		}
		return mapping;
	}
}
