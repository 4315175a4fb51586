package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

	/*
	 * The device-specific columns of each network-device type as the SNMP settings page lists
	 * them: column to its label and data type (message keys). Types with no table of their own
	 * list none.
	 */
	public final Map<String, Map<String, String>> printerUI = columnsUI(printerAsset, "MEMORY_CAPACITY");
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
	 * section (NetworkInfo of each adapter, its addresses comma-separated) replaces its network
	 * adapters; a SUCCESS audit of props' scanType is recorded. Sets the device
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
				NetworkInfo nic = (NetworkInfo) adapter;
				CoreDB.update("INSERT INTO NetworkInfo (WORKSTATIONID, NICNAME, MACADDRESS, IPADDRESS, IPNETMASK, GATEWAY, DHCPSERVER, IS_DHCP) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
						deviceId, nic.getName(), nic.getMacAddress(), joined(nic.getIpAddress()), joined(nic.getSubnet()),
						joined(nic.getGateway()), nic.getDhcpServer(), Boolean.valueOf(nic.getDhcpEnabled()));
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

	/**
	 * The scan token of one asset's scan: the one already made for this asset in the same scan run
	 * (auditToken), else a new one. A new asset has none yet (resourceId null); its token gets it
	 * after the save (fillResourceIdForScanTokens).
	 */
	public Long getOrGenerateToken(Long resourceId, String auditToken, String scanType)
	{
		Long auditTokenId = auditToken == null ? null : CoreDB.longValue("SELECT TOKENID FROM AuditTokens WHERE AUDITTOKEN = ?", auditToken);
		if (resourceId != null && auditTokenId != null)
		{
			Long tokenId = CoreDB.longValue("SELECT SCANTOKENID FROM ScanToken WHERE RESOURCEID = ? AND AUDITTOKENID = ? ORDER BY SCANTOKENID LIMIT 1", resourceId, auditTokenId);
			if (tokenId != null)
			{
				return tokenId;
			}
		}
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
		history.put("operation_identifier", "SCAN_" + scanTokenId);
		history.put("operation_status", new JSONObject().put("name", status));
		history.put("history_description", comments);
		if (errorCode != -1)
		{
			history.put("operation_status_code", new JSONObject().put("code_id", errorCode));
		}
		history.put("operation_data_source_info", new JSONObject().put("scan_type", scanType).put("scan_mode", scanMode == null ? scanType : scanMode));
		history.put("operation_triggered_by", new JSONObject().put("name", Boolean.TRUE.equals(userTriggered) ? "user" : "scan"));
		return history;
	}

	/**
	 * Whether an asset that a scan puts in a site keeps the site of its user instead (GlobalConfig
	 * SCAN / RETAIN_USER_SITE, off unless "true").
	 */
	public Boolean getRetainUserSiteState()
	{
		return Boolean.valueOf("true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("RETAIN_USER_SITE", "SCAN")));
	}

	/**
	 * Records a scan's outcome on its asset: the audit (SUCCESS or FAILED) with the token's run and
	 * scan type, and the audit on the token; disObj, when given, takes the asset, audit and type.
	 */
	public void updateLastScanHistory(Long resourceId, Long scanTokenId, boolean isSuccess, DiscoveryObject disObj)
	{
		List<Object[]> token = CoreDB.rows("SELECT a.AUDITTOKEN, s.SCANTYPEID FROM ScanToken s LEFT JOIN AuditTokens a ON a.TOKENID = s.AUDITTOKENID WHERE s.SCANTOKENID = ?", scanTokenId);
		String auditToken = token.isEmpty() ? null : (String) token.get(0)[0];
		Long typeId = token.isEmpty() || token.get(0)[1] == null ? null : ((Number) token.get(0)[1]).longValue();
		String scanType = NodeDiscovery.getInstance().getDiscoveryConstantString(typeId);
		Long auditId = ScanUtil.getInstance().addAudit(resourceId, isSuccess ? "SUCCESS" : "FAILED", scanType, auditToken, 0, typeId, null, null);
		CoreDB.update("UPDATE ScanToken SET AUDITID = ? WHERE SCANTOKENID = ?", auditId, scanTokenId);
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
		if (resourceId == null)
		{
			putField(input, assetEntity, "state", CommonAssetUtil.getInstance().getAssetStateId("In Store"));
		}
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
		if (field != null && value != null && !"".equals(value))
		{
			input.put(fieldName, field.getRefEntity() != null ? new JSONObject().put("id", value) : value);
		}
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

	/** The settings-page entries of a device table's stored columns; the numeric ones named. */
	private static Map<String, Map<String, String>> columnsUI(Map<String, String> columns, String... numeric)
	{
		Map<String, Map<String, String>> ui = new LinkedHashMap<>();
		for (String column : columns.values())
		{
			Map<String, String> entry = new HashMap<>();
			entry.put("display", "sdp.asset.snmp.column." + column.toLowerCase());
			entry.put("type", Arrays.asList(numeric).contains(column) ? "ae.cmdb.newCIType.number" : "sdp.admin.customfields.text");
			ui.put(column, entry);
		}
		return ui;
	}

	private static String joined(List<String> values)
	{
		return values == null || values.isEmpty() ? null : String.join(",", values);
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
