/*
 * Holds the database helpers that the asset scans share. addAuditTokenForScan registers a run's
 * token. addAudit records each workstation's scan under that token in AuditHistory and
 * AuditFailureInfo and rolls the result into AssetActivityField. cleanupAuditRecords prunes that
 * history but keeps each workstation's latest audit, and isScanInSyncWithLastScan compares a scan
 * document's time with the last successful audit. The remaining methods answer lookups a scan
 * needs (device by name or IP, domains with their login rows, agent and remote-data flags, asset
 * state) and check addresses and ports. The singleton has no instance state; the only shared
 * mutable value is the static isRemoteDataProcessing flag.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Scan bookkeeping shared by the asset scans: audit history and audit tokens, domains, address
 * and port checks, and the state questions a scan asks about a workstation.
 */
public class ScanUtil
{
	private static final Logger LOGGER = Logger.getLogger(ScanUtil.class.getName());

	private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	/** Days of audit history kept when GlobalConfig AUDIT_HISTORY/RETENTION_DAYS is not set. */
	private static final int DEFAULT_AUDIT_RETENTION_DAYS = 90;

	/** Set while UpdateRemoteData processes distributed-scan data; ExportImportTask waits for it. */
	public static boolean isRemoteDataProcessing = false;

	private static ScanUtil scanUtil = null;

	/**
	 * Created lazily under the class lock, so concurrent first calls all get the same instance.
	 */
	public static synchronized ScanUtil getInstance()
	{
		if (scanUtil == null)
		{
			scanUtil = new ScanUtil();
		}
		return scanUtil;
	}

	/** A dotted IPv4 address with four parts of 0-255. */
	public boolean isValidIp(String ip)
	{
		// Surrounding spaces are trimmed before matching; null is invalid.
		return ip != null && IPV4.matcher(ip.trim()).matches();
	}

	/** A TCP/UDP port number, 1-65535. */
	public boolean isValidPort(int port)
	{
		// Rejects port 0 as well as anything above 65535.
		return port > 0 && port <= 65535;
	}

	/** Whether the asset's state is Disposed or Expired; an unknown asset answers false. */
	public boolean isDisposedORExpired(Long workstationId)
	{
		String state = CoreDB.value("SELECT rs.STATEDESC FROM Resources r JOIN ResourceState rs ON rs.RESOURCESTATEID = r.RESOURCESTATEID WHERE r.RESOURCEID = ?", workstationId);
		// Compared without regard to case; a null state answers false.
		return "Disposed".equalsIgnoreCase(state) || "Expired".equalsIgnoreCase(state);
	}

	/** The first IP address recorded for the device, or null. */
	public String getIpAddress(Long deviceId)
	{
		// The lowest NETWORKID that has an address wins, so the first recorded network is
		// preferred.
		return CoreDB.value("SELECT IPADDRESS FROM NetworkInfo WHERE WORKSTATIONID = ? AND IPADDRESS IS NOT NULL ORDER BY NETWORKID LIMIT 1", deviceId);
	}

	/** The workstation of that name (or IP address) to scan, or null when none is known. */
	public Long getDeviceIdForScan(String wsName)
	{
		if (wsName == null)
		{
			return null;
		}
		Long id = CoreDB.longValue("SELECT WORKSTATIONID FROM SystemInfo WHERE LOWER(WORKSTATIONNAME) = LOWER(?) LIMIT 1", wsName.trim());
		if (id == null && isValidIp(wsName))
		{
			id = CoreDB.longValue("SELECT WORKSTATIONID FROM NetworkInfo WHERE IPADDRESS = ? LIMIT 1", wsName.trim());
		}
		return id;
	}

	/** A domain: its row, controller (SDActiveDirectoryInfo), login (DomainLoginInfo) and that login's password. */
	private static final List<String> DOMAIN_TABLES = List.of("DomainInfo", "SDActiveDirectoryInfo", "DomainLoginInfo", "PasswordInfo");

	/** The DomainInfo row of the domain with that name, with its controller, login and password rows. */
	public DataObject getDomainInfo(String domainName) throws Exception
	{
		// Rows from all four DOMAIN_TABLES that link to the matching domain come back in a single
		// DataObject.
		return DataAccess.get(DOMAIN_TABLES, new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
	}

	/** The DomainInfo row of the domain with that id, with its controller, login and password rows. */
	public DataObject getDomainInfo(Long domainId) throws Exception
	{
		return DataAccess.get(DOMAIN_TABLES, new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, QueryConstants.EQUAL));
	}

	/** Every DomainInfo row. */
	public DataObject getAllDomainDetails() throws Exception
	{
		// A null Criteria reads the whole table.
		return DataAccess.get("DomainInfo", (Criteria) null);
	}

	/** The names of the domains that are not public ones, sorted. */
	public ArrayList<String> getAllDomainInfo()
	{
		// IS NOT TRUE keeps domains whose ISPUBLIC is false or null.
		return new ArrayList<String>(CoreDB.<String>column("SELECT DOMAINNAME FROM DomainInfo WHERE ISPUBLIC IS NOT TRUE ORDER BY DOMAINNAME"));
	}

	/** Domain id to domain name of every domain. */
	public Hashtable<Long, String> getAllDomains()
	{
		Hashtable<Long, String> domains = new Hashtable<Long, String>();
		// Nameless domains are filtered out because Hashtable rejects null values. Ids are read as
		// Number, so any integer column type converts.
		for (Object[] row : CoreDB.rows("SELECT DOMAINID, DOMAINNAME FROM DomainInfo WHERE DOMAINNAME IS NOT NULL"))
		{
			domains.put(((Number) row[0]).longValue(), (String) row[1]);
		}
		return domains;
	}

	/** The domain the workstation belongs to, or null. */
	public String getDomainNameForWSid(Long workstationId)
	{
		return CoreDB.value("SELECT d.DOMAINNAME FROM SystemInfoDomain s JOIN DomainInfo d ON d.DOMAINID = s.DOMAINID WHERE s.WORKSTATIONID = ?", workstationId);
	}

	/** Whether the endpoint agent of the named workstation is installed. */
	public boolean isAgentInstalled(String wsName)
	{
		// Matches the name without regard to case. Counting means several agent rows still answer
		// true and none answers false.
		Long count = CoreDB.longValue("SELECT COUNT(*) FROM AgentInfo a JOIN SystemInfo s ON s.WORKSTATIONID = a.WORKSTATIONID WHERE LOWER(s.WORKSTATIONNAME) = LOWER(?) AND a.AGENTID IS NOT NULL", wsName);
		return count != null && count > 0;
	}

	/** Whether the asset came in from a remote server of a distributed scan (it is scanned there). */
	public boolean isAssetFromDC(Long workstationId)
	{
		// A null flag answers false.
		Boolean remote = CoreDB.value("SELECT ISREMOTEDATA FROM SystemInfo WHERE WORKSTATIONID = ?", workstationId);
		return remote != null && remote;
	}

	/** Workstations whose state is not In Use (their usage is not counted). */
	public Long[] getInActiveWorkstationIds()
	{
		// The inner joins drop workstations that lack a Resources or ResourceState row, so those
		// are treated as active.
		List<Number> ids = CoreDB.column("SELECT s.WORKSTATIONID FROM SystemInfo s JOIN Resources r ON r.RESOURCEID = s.WORKSTATIONID JOIN ResourceState rs ON rs.RESOURCESTATEID = r.RESOURCESTATEID WHERE rs.STATEDESC <> 'In Use'");
		Long[] result = new Long[ids.size()];
		for (int i = 0; i < result.length; i++)
		{
			// Ids arrive as Number and are converted to Long one at a time.
			result[i] = ids.get(i).longValue();
		}
		return result;
	}

	/** Registers the token of a scan run with its device count, type and start time. */
	public Long addAuditTokenForScan(String auditToken, int deviceCount, String scanType)
	{
		// An unknown scan type leaves typeId null, and the token is stored without a type.
		Long typeId = CoreDB.longValue("SELECT TYPEID FROM DiscoveryTypeConstants WHERE TYPENAME = ?", scanType);
		// A token that is already registered is left as it is: its first count and start time
		// stay, and the id returned below is that existing token's id.
		CoreDB.update("INSERT INTO AuditTokens (AUDITTOKEN, SCANTYPEID, SCANSTARTTIME, TOTALCOUNT, DISCOVERY_STATUS) VALUES (?, ?, ?, ?, ?) ON CONFLICT (AUDITTOKEN) DO NOTHING",
				auditToken, typeId, new java.sql.Timestamp(System.currentTimeMillis()), deviceCount, "IN_PROGRESS");
		return CoreDB.longValue("SELECT TOKENID FROM AuditTokens WHERE AUDITTOKEN = ?", auditToken);
	}

	/**
	 * Records one scan of a workstation in AuditHistory, and its error in AuditFailureInfo when
	 * the status is not SUCCESS; the workstation's scan activity (AssetActivityField: last scan,
	 * last success or failure, status COMPLETE or ERROR, and the trigger of the last scan and of the
	 * last successful one, the OperationTrigger named as the scan type, an endpoint agent's the
	 * automatic scan), which the scan filters of
	 * the asset lists, the dashboard, auto-assign and the schedule scan read, follows it. Returns
	 * the audit id.
	 */
	public Long addAudit(Long workstationId, String status, String comments, String auditToken, int errorCode, Object discoveryType, Long scanTime, String errorMessage)
	{
		// A token never registered through addAuditTokenForScan leaves AUDITTOKENID null.
		Long tokenId = auditToken == null ? null : CoreDB.longValue("SELECT TOKENID FROM AuditTokens WHERE AUDITTOKEN = ?", auditToken);
		// Any object whose text is a whole number works, such as Integer 3 or "3". Other text
		// throws NumberFormatException.
		Long typeId = discoveryType == null ? null : Long.valueOf(discoveryType.toString());
		// Defaults to now, in epoch milliseconds. The same value goes into every time column
		// below, so the history and activity times agree.
		long time = scanTime == null ? System.currentTimeMillis() : scanTime;
		Long auditId = CoreDB.insert("INSERT INTO AuditHistory (WORKSTATIONID, AUDITSTATUS, COMMENTS, AUDITTOKENID, DISCOVERYTYPEID, AUDITTIME) VALUES (?, ?, ?, ?, ?, ?) RETURNING AUDITID",
				workstationId, status, comments, tokenId, typeId, time);
		// Any status other than SUCCESS (in any case), including null, counts as a failure.
		boolean success = "SUCCESS".equalsIgnoreCase(status);
		if (!success)
		{
			// Falls back to the comments when no error message is given.
			CoreDB.update("INSERT INTO AuditFailureInfo (AUDITID, ERRORCODE, ERRORMESSAGE) VALUES (?, ?, ?)", auditId, errorCode, errorMessage != null ? errorMessage : comments);
		}
		if (workstationId != null)
		{
			// Creates the activity row on a workstation's first scan, so the update below always
			// finds a row.
			CoreDB.update("INSERT INTO AssetActivityField (RESOURCEID) VALUES (?) ON CONFLICT (RESOURCEID) DO NOTHING", workstationId);
			// Picks the OperationTrigger whose display name equals the scan type's name, except
			// that the agent type maps to 'Automatic Scan'. The lowest trigger id wins if several
			// match, and an unmatched type gives null.
			Long triggerId = typeId == null ? null : CoreDB.longValue("SELECT o.TRIGGER_ID FROM OperationTrigger o JOIN DiscoveryTypeConstants t"
					+ " ON o.DISPLAY_NAME = CASE t.TYPENAME WHEN 'UEM Agent' THEN 'Automatic Scan' ELSE t.TYPENAME END WHERE t.TYPEID = ? ORDER BY o.TRIGGER_ID LIMIT 1", typeId);
			// Only one of the success and failure time columns changes per call, so the other
			// keeps its earlier value. For example, a failure after a success leaves
			// LAST_SCAN_SUCCESS_TIME alone.
			CoreDB.update("UPDATE AssetActivityField SET LAST_SCAN_TIME = ?, " + (success ? "LAST_SCAN_SUCCESS_TIME" : "LAST_SCAN_FAILURE_TIME") + " = ?, SCAN_STATUS_ID = (SELECT STATUS_ID FROM OperationStatus WHERE NAME = ?), LAST_SCAN_TRIGGER_ID = ? WHERE RESOURCEID = ?",
					time, time, success ? "COMPLETE" : "ERROR", triggerId, workstationId);
			if (success)
			{
				// Only successful scans move this trigger, so it keeps naming the trigger of the
				// last successful scan.
				CoreDB.update("UPDATE AssetActivityField SET LAST_SCAN_SUCCESS_TRIGGER_ID = ? WHERE RESOURCEID = ?", triggerId, workstationId);
			}
		}
		return auditId;
	}

	/**
	 * Deletes audit history older than the retention days (GlobalConfig AUDIT_HISTORY /
	 * RETENTION_DAYS, 90 by default), keeping each workstation's latest audit.
	 */
	public int cleanupAuditRecords()
	{
		int days = DEFAULT_AUDIT_RETENTION_DAYS;
		String configured = GlobalConfigUtil.getInstance().getGlobalConfigValue("RETENTION_DAYS", "AUDIT_HISTORY");
		// Only a plain string of digits overrides the default: "30" gives 30 days, while "-5" or
		// "30d" keep 90.
		if (configured != null && configured.trim().matches("\\d+"))
		{
			days = Integer.parseInt(configured.trim());
		}
		// Computed as a long (24L) because the day count in milliseconds passes the int range; 90
		// days is 7,776,000,000 ms.
		long before = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
		// An audit counts as old when it is before the cutoff and is not its workstation's highest
		// AUDITID, so a workstation scanned once long ago keeps that row. Audits with no
		// workstation compare against a null maximum and are never selected.
		String old = "SELECT a.AUDITID FROM AuditHistory a WHERE a.AUDITTIME < ? AND a.AUDITID <> (SELECT MAX(b.AUDITID) FROM AuditHistory b WHERE b.WORKSTATIONID = a.WORKSTATIONID)";
		// Failure rows are deleted first, with the same cutoff, so no AuditFailureInfo row is left
		// pointing at a deleted audit.
		CoreDB.update("DELETE FROM AuditFailureInfo WHERE AUDITID IN (" + old + ")", before);
		int deleted = CoreDB.update("DELETE FROM AuditHistory WHERE AUDITID IN (" + old + ")", before);
		LOGGER.log(Level.INFO, "Deleted {0} audit records older than {1} days", new Object[]{deleted, days});
		return deleted;
	}

	/**
	 * Whether a scan document is not older than the workstation's last successful scan: its
	 * ScanTime attribute (epoch ms) against the latest audit. A document without one is in sync.
	 */
	public boolean isScanInSyncWithLastScan(Document doc, Long workstationId)
	{
		Long scanTime = null;
		NodeList nodes = doc.getElementsByTagName("*");
		// Searches every element in document order and stops at the first numeric ScanTime.
		for (int i = 0; i < nodes.getLength() && scanTime == null; i++)
		{
			String value = ((Element) nodes.item(i)).getAttribute("ScanTime");
			// getAttribute returns an empty string when the attribute is missing, which fails the
			// digit check, so such elements are skipped.
			if (value != null && value.matches("\\d+"))
			{
				scanTime = Long.valueOf(value);
			}
		}
		Long last = CoreDB.longValue("SELECT MAX(AUDITTIME) FROM AuditHistory WHERE WORKSTATIONID = ? AND AUDITSTATUS = 'SUCCESS'", workstationId);
		// For example, a document time of 1000 against a last success of 2000 is out of sync. A
		// document with no time, or a workstation with no successful audit yet, counts as in sync.
		return scanTime == null || last == null || scanTime >= last;
	}

	/** Stores one remote-session summary: technician, session, workstation, client, start and result. */
	public DataObject addRDSSummary(Properties props, boolean status) throws Exception
	{
		DataObject dataObject = DataAccess.constructDataObject();
		Row row = new Row("RdsSummary");
		// Missing or non-numeric ids and start time are stored as null instead of failing the
		// insert.
		row.set("USERID", toLong(props.getProperty("userId")));
		row.set("RDSID", toLong(props.getProperty("rdsId")));
		row.set("WORKSTATIONID", toLong(props.getProperty("wsIdStr")));
		row.set("STARTTIME", toLong(props.getProperty("STARTTIME")));
		row.set("CLIENTIP", props.getProperty("clientIP"));
		row.set("COMMENTS", props.getProperty("errorStr"));
		row.set("USERCOMMENT", props.getProperty("userComment"));
		row.set("ISSUCCESS", status);
		dataObject.addRow(row);
		return DataAccess.add(dataObject);
	}

	private static Long toLong(String value)
	{
		// After trimming, accepts an optional minus and digits: " 42 " gives 42 and "4.2" gives
		// null. Digits beyond the long range still throw NumberFormatException.
		return value == null || !value.trim().matches("-?\\d+") ? null : Long.valueOf(value.trim());
	}

	/** Turns off the scan schedules of the standard edition (GlobalConfig WorkstationSchedule STATUS). */
	public void disableScanScheduleForStd()
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("STATUS", "WorkstationSchedule", "disabled");
	}

	/** Additional asset fields: column name to API name. */
	public HashMap<String, String> getAssetAdditionalfieldMapping()
	{
		HashMap<String, String> mapping = new HashMap<String, String>();
		// Only aliases from the Resources_Fields table are read. If a column name repeats, the
		// last alias read wins.
		for (Object[] row : CoreDB.rows("SELECT COLUMNNAME, ALIASNAME FROM ColumnAliases WHERE TABLENAME = ?", "Resources_Fields"))
		{
			mapping.put((String) row[0], (String) row[1]);
		}
		return mapping;
	}

	/** Logs the scan data sent to the API, with passwords left out. */
	public void printScannedInputData(JSONObject inputData)
	{
		// Returns before any copying when FINE logging is off, so the JSON is serialized only when
		// it will be logged.
		if (!LOGGER.isLoggable(Level.FINE) || inputData == null)
		{
			return;
		}
		// Works on a copy, so removing keys leaves the caller's input intact. Only top-level keys
		// are checked, and any key whose name contains "password" in any case is dropped.
		JSONObject copy = new JSONObject(inputData.toString());
		for (Iterator<String> keys = copy.keys(); keys.hasNext();)
		{
			if (keys.next().toLowerCase().contains("password"))
			{
				keys.remove();
			}
		}
		LOGGER.log(Level.FINE, "Scanned input data: {0}", copy);
	}
}
