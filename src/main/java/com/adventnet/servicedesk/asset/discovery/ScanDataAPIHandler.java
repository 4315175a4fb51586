package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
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
	public final HashMap<String, String> snmpSwitchPorts = mapping("INDEX=PORTINDEX", "DESCRIPTION", "SPEED", "OPERATIONALSTATE", "ADMINSTATE", "TYPE=PORTTYPE");
	public final HashMap<String, String> printerAsset = mapping("MEMORY_CAPACITY", "MEMORY_TYPE");
	public final HashMap<String, String> snmpPrinterInput = mapping("INPUTINDEX", "INPUTNAME", "INPUTTYPE", "INPUTVENDORNAME", "INPUTCAPACITY", "INPUTCURRENTLEVEL");
	public final HashMap<String, String> snmpPrinterOutput = mapping("OUTPUTINDEX", "OUTPUTNAME", "OUTPUTTYPE", "OUTPUTVENDORNAME", "OUTPUTCAPACITY", "OUTPUTCURRENTLEVEL");
	public final HashMap<String, String> snmpPrinterMarker = mapping("MARKERINDEX", "MARKERTECH", "MARKERLIFECOUNT");
	public final HashMap<String, String> snmpPrinterMarkerSupply = mapping("MARKERSUPPINDEX", "MARKERSUPPTYPE", "MARKERSUPPDESC", "MARKERSUPPSUPPLYUNIT", "MARKERSUPPMAXCAPACITY", "MARKERSUPPLEVEL");
	public final HashMap<String, String> firewallAsset = mapping();
	public final HashMap<String, String> ipsAsset = mapping();
	public final HashMap<String, String> ntpAsset = mapping();
	public final HashMap<String, String> rackAsset = mapping();
	public final HashMap<String, String> upsAsset = mapping();
	public final HashMap<String, String> storageDeviceAsset = mapping();
	public final HashMap<String, String> videoEncoderAsset = mapping();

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
		return CoreDB.value("SELECT e.API_PLURAL_NAME FROM Resources r JOIN ComponentDefinition cd ON cd.COMPONENTID = r.COMPONENTID"
				+ " JOIN EntityDefinition e ON e.ENTITY_ID = cd.COMPONENTTYPEID WHERE r.RESOURCEID = ?", resourceId);
	}

	/**
	 * Saves the scan data of one computer: the Computer section (a ComputerSystemInfo) becomes an
	 * asset, or updates the asset of that name, with its service tag, maker and model; the Network
	 * section (Properties of IpAddress, Name, MACAddress, DHCPEnabled, DHCPServer, Gateway, Subnet)
	 * replaces its network adapters; a SUCCESS audit of props' scanType is recorded. Sets the device
	 * id and audit id of disObj. An excluded name or a state with scanning off is refused.
	 */
	public void handleScanData(DiscoveryObject disObj, HashMap props, Hashtable hashTable, ArrayList softwareList, Hashtable swMeteringHash) throws Exception
	{
		ComputerSystemInfo computer = (ComputerSystemInfo) hashTable.get("Computer");
		String name = computer != null && computer.getName() != null ? computer.getName().trim() : disObj.getDeviceName();
		Long deviceId = saveDevice(disObj, name, null, (Long) props.get("siteId"));
		if (computer != null)
		{
			CoreDB.update("UPDATE SystemInfo SET SERVICETAG = COALESCE(?, SERVICETAG), MANUFACTURER = COALESCE(?, MANUFACTURER), MODEL = COALESCE(?, MODEL) WHERE WORKSTATIONID = ?",
					computer.getServiceTag(), computer.getManufacturer(), computer.getModel(), deviceId);
		}
		List<?> adapters = (List<?>) hashTable.get("Network");
		if (adapters != null)
		{
			CoreDB.update("DELETE FROM NetworkInfo WHERE WORKSTATIONID = ?", deviceId);
			for (Object adapter : adapters)
			{
				Properties nic = (Properties) adapter;
				CoreDB.update("INSERT INTO NetworkInfo (WORKSTATIONID, NICNAME, MACADDRESS, IPADDRESS, IPNETMASK, GATEWAY, DHCPSERVER, IS_DHCP) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
						deviceId, nic.getProperty("Name"), nic.getProperty("MACAddress"), nic.getProperty("IpAddress"), nic.getProperty("Subnet"),
						nic.getProperty("Gateway"), nic.getProperty("DHCPServer"), Boolean.valueOf(nic.getProperty("DHCPEnabled")));
			}
		}
		recordAudit(disObj, deviceId, (String) props.get("scanType"));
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
		if (productName != null && specialParams.has("Component_Type_Id"))
		{
			Long typeId = specialParams.getLong("Component_Type_Id");
			productId = CoreDB.longValue("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTNAME = ? AND COMPONENTTYPEID = ?", productName, typeId);
			if (productId == null)
			{
				productId = CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES (?, ?) RETURNING COMPONENTID", productName, typeId);
			}
		}
		Long deviceId = saveDevice(disObj, specialParams.optString("Device_Name", disObj.getDeviceName()), productId, (Long) props.get("siteId"));
		for (String table : snmpJson.keySet())
		{
			Map<String, String> columns = "Resources".equals(table) ? snmpResources : "NetworkInfo".equals(table) ? snmpNetworksInfo : tableMapping(table);
			Object data = snmpJson.get(table);
			if (columns == null || columns.isEmpty() || !(data instanceof JSONObject || data instanceof JSONArray))
			{
				continue;
			}
			JSONArray rows = data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data);
			if ("Resources".equals(table))
			{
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
			String key = "NetworkInfo".equals(table) ? "WORKSTATIONID" : "RESOURCEID";
			CoreDB.update("DELETE FROM " + table + " WHERE " + key + " = ?", deviceId);
			for (int i = 0; i < rows.length(); i++)
			{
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
				if (values.size() > 1)
				{
					CoreDB.update("INSERT INTO " + table + " (" + names + ") VALUES (" + CoreDB.marks(values.size()) + ")", values.toArray());
				}
			}
		}
		recordAudit(disObj, deviceId, (String) props.get("scanType"));
	}

	/** The mapping of a device table of an SNMP scan, or null for a table that has none. */
	private Map<String, String> tableMapping(String table)
	{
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
		if (name == null || name.trim().isEmpty())
		{
			throw error("ER_PARSING_SCANNED_XML", "The scan data names no device");
		}
		name = name.trim();
		if (DiscoveryUtil.getInstance().isExcludeFromScan(name))
		{
			throw error("ER_WS_EXCLUDED", name + " is excluded from scan");
		}
		Long deviceId = disObj.getDeviceId() != null ? disObj.getDeviceId() : CoreDB.longValue("SELECT RESOURCEID FROM Resources WHERE LOWER(RESOURCENAME) = LOWER(?) LIMIT 1", name);
		if (deviceId == null)
		{
			deviceId = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, SITEID, COMPONENTID) VALUES (?, ?, ?) RETURNING RESOURCEID", name, siteId, productId);
			CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, ?)", deviceId, name);
		}
		else if (DiscoveryUtil.getInstance().isScanDisabled(deviceId))
		{
			throw error("ER_STATE_SCAN_DISABLED", "Scanning is off in the state of " + name);
		}
		else if (productId != null)
		{
			CoreDB.update("UPDATE Resources SET COMPONENTID = ? WHERE RESOURCEID = ?", productId, deviceId);
		}
		disObj.setDeviceId(deviceId);
		return deviceId;
	}

	private void recordAudit(DiscoveryObject disObj, Long deviceId, String scanType)
	{
		Long typeId = NodeDiscovery.getInstance().getDiscoveryTypeConstant(scanType);
		disObj.setScanTypeId(typeId);
		disObj.setAuditId(ScanUtil.getInstance().addAudit(deviceId, "SUCCESS", scanType, null, 0, typeId, null, null));
		LOGGER.log(Level.INFO, "{0} of asset {1} saved", new Object[]{scanType, deviceId});
	}

	private static ServiceDeskException error(String errorName, String message)
	{
		ServiceDeskException sde = new ServiceDeskException(message);
		sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode(errorName));
		return sde;
	}

	/** A mapping of scanned columns to stored ones: "A" keeps A as A, "A=B" stores A as B. */
	private static HashMap<String, String> mapping(String... columns)
	{
		HashMap<String, String> mapping = new HashMap<>();
		for (String column : columns)
		{
			String[] pair = column.split("=");
			mapping.put(pair[0], pair[pair.length - 1]);
		}
		return mapping;
	}
}
