/*
 * Reads and writes the asset-scan settings through CoreDB SQL calls and DataAccess lookups, using
 * one shared instance from getInstance that keeps no state of its own. A scan run is registered as
 * a token in AuditTokens. The token's id is then stored as the latest scan of a network or domain,
 * so getLatestRunningScanForNetwork can tell whether that run is still IN_PROGRESS. Scanned assets
 * are matched to stored workstations by service tag or by name, and are checked against the
 * excluded-devices list and their resource state. Their DiscoveryDetails rows are upserted from
 * the settings form, and a new credential is made first when the request names only a protocol.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.WsScanSettingsForm;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

/**
 * Discovery settings of the asset scans: excluded devices, resource states in which scanning is
 * off, device types and scan credentials of assets (DiscoveryDetails), and scan-run tokens.
 */
public class DiscoveryUtil
{
	private static final Logger LOGGER = Logger.getLogger(DiscoveryUtil.class.getName());

	/**
	 * Created lazily by getInstance; because that method is synchronized, concurrent first calls
	 * still share one instance.
	 */
	private static DiscoveryUtil discoveryUtil = null;

	public static synchronized DiscoveryUtil getInstance()
	{
		if (discoveryUtil == null)
		{
			discoveryUtil = new DiscoveryUtil();
		}
		return discoveryUtil;
	}

	/** The id of a scan-run token, or null for an unknown one. */
	public Long getAuditTokenId(String auditToken)
	{
		// AUDITTOKEN is compared exactly, so case and whitespace matter; a null token skips the
		// query and gives null.
		return auditToken == null ? null : CoreDB.longValue("SELECT TOKENID FROM AuditTokens WHERE AUDITTOKEN = ?", auditToken);
	}

	/** Registers a scan run (token, scan type id, kind of scan); returns the token id. */
	public Long registerAuditToken(String auditToken, Long scanTypeId, String scanType)
	{
		// ON CONFLICT DO NOTHING makes a repeated token keep its first start time and status, and
		// the id returned below is then that existing row's.
		CoreDB.update("INSERT INTO AuditTokens (AUDITTOKEN, SCANTYPEID, SCANSTARTTIME, DISCOVERY_STATUS) VALUES (?, ?, ?, ?) ON CONFLICT (AUDITTOKEN) DO NOTHING",
				auditToken, scanTypeId, new java.sql.Timestamp(System.currentTimeMillis()), "IN_PROGRESS");
		LOGGER.log(Level.INFO, "{0} started with token {1}", new Object[]{scanType, auditToken});
		return getAuditTokenId(auditToken);
	}

	/** Marks the run as the network's latest scan. */
	public void updateLastScanForNetwork(Long networkId, Long auditTokenId)
	{
		// LASTSCANTIME gets epoch milliseconds as a long, unlike the Timestamp written to
		// SCANSTARTTIME; LASTDISCOVEREDTIME in the domain update gets the same.
		CoreDB.update("UPDATE Network SET LASTAUDITTOKENID = ?, LASTSCANTIME = ? WHERE NETWORKID = ?", auditTokenId, System.currentTimeMillis(), networkId);
	}

	/** Marks the run as the domain's latest scan. */
	public void updateLastScanForDomain(Long domainId, Long auditTokenId)
	{
		CoreDB.update("UPDATE DomainInfo SET LASTAUDITTOKENID = ?, LASTDISCOVEREDTIME = ? WHERE DOMAINID = ?", auditTokenId, System.currentTimeMillis(), domainId);
	}

	/** The token id of the network's latest scan while it is still running, else null. */
	public Long getLatestRunningScanForNetwork(Long networkId)
	{
		// Null both when the network has no latest run and when that run's status is no longer
		// IN_PROGRESS, so a caller sees the same result for either case.
		return CoreDB.longValue("SELECT t.TOKENID FROM Network n JOIN AuditTokens t ON t.TOKENID = n.LASTAUDITTOKENID WHERE n.NETWORKID = ? AND t.DISCOVERY_STATUS = 'IN_PROGRESS'", networkId);
	}

	/** Whether the device name (or address) is on the excluded-devices list; case is ignored. */
	public Boolean isExcludeFromScan(String deviceName)
	{
		if (deviceName == null)
		{
			return Boolean.FALSE;
		}
		// Both sides are lowercased and the input is trimmed, so " Server01 " matches a stored
		// "server01"; names must match exactly, with no patterns.
		Long count = CoreDB.longValue("SELECT COUNT(*) FROM ExcludeDevice WHERE LOWER(DEVICENAME) = LOWER(?)", deviceName.trim());
		return count > 0;
	}

	/** Whether scanning is off in the resource state of the named asset. */
	public Boolean isScanDisabled(String resourceName)
	{
		// When several asset names differ only in case, LIMIT 1 takes any one of them.
		Boolean enabled = CoreDB.value("SELECT rs.ISSCANENABLED FROM Resources r JOIN ResourceState rs ON rs.RESOURCESTATEID = r.RESOURCESTATEID WHERE LOWER(r.RESOURCENAME) = LOWER(?) LIMIT 1", resourceName);
		// FALSE.equals treats a missing asset or a null ISSCANENABLED as not disabled; only an
		// explicit false disables scanning.
		return Boolean.FALSE.equals(enabled);
	}

	/** Whether scanning is off in the resource state of the asset. */
	public Boolean isScanDisabled(Long resourceId)
	{
		Boolean enabled = CoreDB.value("SELECT rs.ISSCANENABLED FROM Resources r JOIN ResourceState rs ON rs.RESOURCESTATEID = r.RESOURCESTATEID WHERE r.RESOURCEID = ?", resourceId);
		return Boolean.FALSE.equals(enabled);
	}

	/**
	 * Whether the asset has scan settings to scan it with: a credential, or with agentOnly
	 * false, at least a device type.
	 */
	public boolean isCredentialAvailable(Long resourceId, boolean credentialOnly)
	{
		// The loop returns on the first row, so only one DiscoveryDetails row counts. For example,
		// CREDENTIALID null with DEVICETYPEID 3 gives true only when credentialOnly is false. No
		// row at all gives false.
		for (Object[] row : CoreDB.rows("SELECT CREDENTIALID, DEVICETYPEID FROM DiscoveryDetails WHERE RESOURCEID = ?", resourceId))
		{
			return row[0] != null || (!credentialOnly && row[1] != null);
		}
		return false;
	}

	/**
	 * The asset a scan document is of: the one with its service tag (unless the tag is on the
	 * invalid-tags list), else the one of that name; null for a new asset.
	 */
	public Long getExistingWorkstationId(String workstationName, String serviceTag, Document scanDocument)
	{
		// A blank tag, or one on the invalid list, skips straight to the name lookup; tags are
		// trimmed and compared in upper case.
		if (serviceTag != null && !serviceTag.trim().isEmpty()
				&& CoreDB.longValue("SELECT COUNT(*) FROM InvalidServiceTagList WHERE UPPER(SERVICETAG) = UPPER(?)", serviceTag.trim()) == 0)
		{
			// Among assets sharing a tag the lowest WORKSTATIONID wins; when no asset has the tag,
			// the name lookup below decides.
			Long id = CoreDB.longValue("SELECT WORKSTATIONID FROM SystemInfo WHERE UPPER(SERVICETAG) = UPPER(?) ORDER BY WORKSTATIONID LIMIT 1", serviceTag.trim());
			if (id != null)
			{
				return id;
			}
		}
		// Names are trimmed and compared in lower case, again taking the lowest id; a null name
		// gives null.
		return workstationName == null ? null : CoreDB.longValue("SELECT WORKSTATIONID FROM SystemInfo WHERE LOWER(WORKSTATIONNAME) = LOWER(?) ORDER BY WORKSTATIONID LIMIT 1", workstationName.trim());
	}

	/**
	 * The remote-control credential of a workstation: USERNAME, PASSWORD and DOMAINNAME (those
	 * that are set); empty when it has none.
	 */
	public Properties getRdsCredential(long workstationId)
	{
		Properties credential = new Properties();
		for (Object[] row : CoreDB.rows("SELECT c.USERNAME, p.DOMAINPASSWORD, r.DOMAINNAME FROM WsRdsCredentials w JOIN Credentials c ON c.CREDENTIALID = w.CREDENTIALID"
				+ " LEFT JOIN PasswordInfo p ON p.PASSWORDID = c.PASSWORDID LEFT JOIN RdsCredentials r ON r.CREDENTIALID = c.CREDENTIALID WHERE w.RESOURCEID = ?", workstationId))
		{
			// The query's columns come in user name, password, domain order, matching these keys.
			// A null column leaves its key absent, and when there are several rows, later rows
			// overwrite earlier values.
			String[] keys = {"USERNAME", "PASSWORD", "DOMAINNAME"};
			for (int i = 0; i < keys.length; i++)
			{
				if (row[i] != null)
				{
					credential.setProperty(keys[i], (String) row[i]);
				}
			}
		}
		return credential;
	}

	/** Every scan type (DiscoveryTypeConstants). */
	public DataObject getDiscoveryTypeConstantsDO() throws Exception
	{
		return DataAccess.get("DiscoveryTypeConstants", (Criteria) null);
	}

	/** Every device type (DeviceTypes). */
	public DataObject getDeviceTypeDO() throws Exception
	{
		return DataAccess.get("DeviceTypes", (Criteria) null);
	}

	/**
	 * Loads all device types and converts them with the overload below.
	 */
	public ArrayList<LinkedHashMap<String, Object>> getDeviceTypeList() throws Exception
	{
		return getDeviceTypeList(getDeviceTypeDO());
	}

	/** The device types as a list of {DEVICETYPEID, DEVICETYPE} maps, for a select box. */
	public ArrayList<LinkedHashMap<String, Object>> getDeviceTypeList(DataObject deviceTypes) throws Exception
	{
		ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>();
		for (Iterator<?> it = deviceTypes.getRows("DeviceTypes"); it.hasNext();)
		{
			Row row = (Row) it.next();
			// LinkedHashMap keeps DEVICETYPEID before DEVICETYPE, and the list keeps the
			// DataObject's row order.
			LinkedHashMap<String, Object> type = new LinkedHashMap<String, Object>();
			type.put("DEVICETYPEID", row.get("DEVICETYPEID"));
			type.put("DEVICETYPE", row.get("DEVICETYPE"));
			list.add(type);
		}
		return list;
	}

	/**
	 * Stores the scan settings of the form's assets (ids separated by ";"): device type,
	 * credential and network from the request parameters DeviceTypeId, credentialId, networkId.
	 * Without a credentialId (or with -1), a credential of the protocol protocolId named name is
	 * made first from the fields of its protocol (see newCredential).
	 */
	public void saveWsScanSettings(WsScanSettingsForm form, HttpServletRequest request) throws Exception
	{
		String ids = form.getWsId();
		if (ids == null || ids.trim().isEmpty())
		{
			throw new IllegalArgumentException("No asset to save scan settings for");
		}
		// toLong gives null for absent or non-digit values, including "-1", and the COALESCE below
		// then leaves that setting unchanged.
		Long deviceTypeId = toLong(request.getParameter("DeviceTypeId"));
		Long credentialId = toLong(request.getParameter("credentialId"));
		// A credential is created only when no usable credentialId is sent but protocolId is a
		// number; that one credential is then shared by every asset in the list.
		if (credentialId == null && toLong(request.getParameter("protocolId")) != null)
		{
			credentialId = newCredential(request);
		}
		Long networkId = toLong(request.getParameter("networkId"));
		// Example: "12;;15 " updates assets 12 and 15; the empty piece is skipped and each id is
		// trimmed.
		for (String id : ids.split(";"))
		{
			if (id.trim().isEmpty())
			{
				continue;
			}
			// COALESCE keeps the stored value for any setting passed as null, so an upsert never
			// clears a field; an asset without a row gets one with nulls for what is missing.
			CoreDB.update("INSERT INTO DiscoveryDetails (RESOURCEID, DEVICETYPEID, CREDENTIALID, NETWORKID) VALUES (?, ?, ?, ?) ON CONFLICT (RESOURCEID) DO UPDATE"
					+ " SET DEVICETYPEID = COALESCE(EXCLUDED.DEVICETYPEID, DiscoveryDetails.DEVICETYPEID), CREDENTIALID = COALESCE(EXCLUDED.CREDENTIALID, DiscoveryDetails.CREDENTIALID),"
					+ " NETWORKID = COALESCE(EXCLUDED.NETWORKID, DiscoveryDetails.NETWORKID)", Long.valueOf(id.trim()), deviceTypeId, credentialId, networkId);
		}
	}

	/**
	 * A scan credential made from the request: name, description, the protocol protocolId and
	 * its user and secret fields (the secret as the page sends it, RSA-encrypted): SNMP snmpRead
	 * (the community); SNMP v3 snmpV3UserName, snmpV3AuthPwd; SSH and Telnet sshTelnetUsername,
	 * sshTelnetPassword; VMware vmUsername, vmPassword; others userName, password.
	 */
	private static Long newCredential(HttpServletRequest request)
	{
		Long protocolId = toLong(request.getParameter("protocolId"));
		// String.valueOf turns the null of an unknown protocol id into "null", which falls through
		// to the userName and password fields.
		String protocol = String.valueOf(CoreDB.<String>value("SELECT PROTOCOLNAME FROM Protocols WHERE PROTOCOLID = ?", protocolId));
		// fields[0] names the user parameter and fields[1] the secret parameter; SNMP has no user,
		// only the community in snmpRead. matches tests the whole string, so only exactly "SSH" or
		// "Telnet" takes the shared fields.
		String[] fields = protocol.equals("SNMP") ? new String[]{null, "snmpRead"} : protocol.equals("SNMP v3") ? new String[]{"snmpV3UserName", "snmpV3AuthPwd"}
				: protocol.matches("SSH|Telnet") ? new String[]{"sshTelnetUsername", "sshTelnetPassword"} : protocol.equals("VMware") ? new String[]{"vmUsername", "vmPassword"}
				: new String[]{"userName", "password"};
		String secret = SecurityUtil.getInstance().decryptDataWithRSA(request.getParameter(fields[1]));
		// A null decrypted secret creates no PasswordInfo row and leaves PASSWORDID null.
		Long passwordId = secret == null ? null : CoreDB.insert("INSERT INTO PasswordInfo (DOMAINPASSWORD) VALUES (?) RETURNING PASSWORDID", secret);
		return CoreDB.insert("INSERT INTO Credentials (NAME, DESCRIPTION, USERNAME, PROTOCOLID, PASSWORDID) VALUES (?, ?, ?, ?, ?) RETURNING CREDENTIALID",
				request.getParameter("name"), request.getParameter("description"), fields[0] == null ? null : request.getParameter(fields[0]), protocolId, passwordId);
	}

	/** Replaces the excluded-devices list with the comma- or newline-separated names given. */
	public void addExcluedDeviceList(String excludeList, Long userId)
	{
		// Every row is deleted first, so a null list leaves the excluded-devices list empty.
		CoreDB.update("DELETE FROM ExcludeDevice");
		if (excludeList != null)
		{
			// Runs of commas, CR and LF act as one separator; for example, "a,\r\nb" gives a and
			// b. A leading separator yields an empty first name, which handleAddScanExclude skips.
			handleAddScanExclude(excludeList.split("[,\\r\\n]+"), userId);
		}
	}

	/** Adds devices to the excluded-devices list: names, or asset ids that are looked up. */
	public void handleAddScanExclude(String[] devices, Long userId)
	{
		// One timestamp is taken for the whole batch, so all names added together share
		// EXCLUDEDTIME.
		long now = System.currentTimeMillis();
		for (String device : devices)
		{
			String name = device == null ? "" : device.trim();
			// An all-digit entry is read as an asset id. For example, "42" becomes asset 42's
			// RESOURCENAME, or stays "42" when there is no such asset.
			if (name.matches("\\d+"))
			{
				String resourceName = CoreDB.value("SELECT RESOURCENAME FROM Resources WHERE RESOURCEID = ?", Long.valueOf(name));
				name = resourceName != null ? resourceName : name;
			}
			if (!name.isEmpty())
			{
				// Names already on the list are left as they are, keeping their first USERID and
				// time.
				CoreDB.update("INSERT INTO ExcludeDevice (DEVICENAME, USERID, EXCLUDEDTIME) VALUES (?, ?, ?) ON CONFLICT (DEVICENAME) DO NOTHING", name, userId, now);
			}
		}
	}

	/**
	 * The address to keep of a scanned network adapter whose IPADDRESS may list several
	 * (comma, semicolon or space separated, IPv4 and IPv6 mixed): the first IPv4 address, else
	 * the first one given; null or blank stays as given.
	 */
	public String getValidIpAddress(String ipAddress)
	{
		if (ipAddress == null || ipAddress.trim().isEmpty())
		{
			return ipAddress;
		}
		String[] addresses = ipAddress.trim().split("[,;\\s]+");
		for (String address : addresses)
		{
			if (address.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)"))
			{
				return address;
			}
		}
		return addresses[0];
	}

	/** The id of a memory type name (MemoryType), added when new; null for a blank name. */
	public Long getMemoryTypeId(String memoryType)
	{
		if (memoryType == null || memoryType.trim().isEmpty())
		{
			return null;
		}
		// Inserting when absent and then selecting gives the id of a new or an existing name
		// alike; the name is trimmed both times so the two statements match.
		CoreDB.update("INSERT INTO MemoryType (MEMORYTYPE) VALUES (?) ON CONFLICT (MEMORYTYPE) DO NOTHING", memoryType.trim());
		return CoreDB.longValue("SELECT MEMORYTYPEID FROM MemoryType WHERE MEMORYTYPE = ?", memoryType.trim());
	}

	private static Long toLong(String value)
	{
		// Only plain digit strings convert; signs, decimals and blanks give null.
		return value == null || !value.trim().matches("\\d+") ? null : Long.valueOf(value.trim());
	}
}
