/*
 * Integration tests that start asset scans through the running server's pages and then check the
 * rows the scans leave in the database. Each test puts resources, credentials or domain settings
 * straight into the database through CoreDB. It then starts a scan with an HTTP request over the
 * administrator session and reads back audit history, job rows or collected inventory. A test that
 * needs a live SSH, SNMP or directory server first probes for it, and is skipped rather than
 * failed when it is absent. Scans that run in the background are followed by polling the page's
 * progress action until it reports taskDone.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scans that reach a collector: SSH (bin/sshd-start.sh), SNMP (bin/snmpd-start.sh). The host,
 * user and password come from the system properties sd.test.scan.host, sd.test.ssh.user and
 * sd.test.ssh.password (defaults: localhost and the scripts' test user); a test whose server is
 * absent is skipped.
 */
public class AssetCollectorScanTest
{
	/**
	 * Every collector scan and TCP probe targets this host. The SSH test also compares the result
	 * with the local hostname and /proc/meminfo, so those checks match only when the host is the
	 * machine running the tests.
	 */
	private static final String HOST = System.getProperty("sd.test.scan.host", "localhost");

	/**
	 * Starts the server once for the class and signs in as administrator, so every request below
	 * runs with administrator rights.
	 */
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		SDTestServer.signIn("administrator");
	}

	/**
	 * Sends a GET and fails the test unless the status in r[0] is 200, using the body r[1] as the
	 * failure message; returns the body.
	 */
	private static String get(String path) throws Exception
	{
		String[] r = SDTestServer.request("GET", path, null, null);
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	/** Polls the page's progress of the scan started on the page until its script ends; the scan's key. */
	private static String awaitScan(String page) throws Exception
	{
		// Takes the text of the element with id attr-scanKey. If the page has no such element,
		// replaceAll finds no match and returns the whole page unchanged, which then becomes the
		// key.
		String key = page.replaceAll("(?s).*id=\"attr-scanKey\">([^<]*)<.*", "$1");
		String progress = "";
		// At most 120 polls half a second apart, about 60 seconds. The loop stops as soon as the
		// progress text contains taskDone, and the assertion after it fails the test if that never
		// happened.
		for (int i = 0; i < 120 && !progress.contains("taskDone"); i++)
		{
			Thread.sleep(500);
			progress = get("/DomainDiscovery.do?action=progress&key=" + key);
		}
		assertTrue(progress, progress.contains("taskDone"));
		return key;
	}

	/** An asset of that name with the scan settings (device type, credential) given. */
	private static Long asset(String name, String deviceType, Long credentialId)
	{
		// Three rows make one scannable asset: the resource in state 1, the SystemInfo row keyed
		// by the same id, and the discovery settings.
		Long id = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) VALUES (?, 1) RETURNING RESOURCEID", name);
		CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, ?)", id, name);
		// The device type is resolved by name through INSERT ... SELECT, so a name missing from
		// DeviceTypes inserts no DiscoveryDetails row. A null credential leaves CREDENTIALID
		// empty, as the SSH test needs before it saves one through the page.
		CoreDB.update("INSERT INTO DiscoveryDetails (RESOURCEID, DEVICETYPEID, CREDENTIALID) SELECT ?, DEVICETYPEID, ? FROM DeviceTypes WHERE DEVICETYPE = ?", id, credentialId, deviceType);
		return id;
	}

	/** A scan credential of the seeded protocol, as the credential library keeps it. */
	private static Long credential(String protocol, String user, String password)
	{
		// The password row is inserted first because the credential row refers to it by
		// PASSWORDID.
		Long passwordId = CoreDB.insert("INSERT INTO PasswordInfo (DOMAINPASSWORD) VALUES (?) RETURNING PASSWORDID", password);
		// The nanoTime suffix keeps credential names distinct across calls and runs, e.g.
		// SSH-123456789. The protocol id is looked up by name in the same statement.
		return CoreDB.insert("INSERT INTO Credentials (NAME, USERNAME, PROTOCOLID, PASSWORDID) SELECT ?, ?, PROTOCOLID, ? FROM Protocols WHERE PROTOCOLNAME = ? RETURNING CREDENTIALID",
				protocol + "-" + System.nanoTime(), user, passwordId, protocol);
	}

	/**
	 * Returns the status and error code of the newest Scan now audit for the workstation. Ordering
	 * by AUDITID descending puts that audit first, and the LEFT JOIN leaves the error code null
	 * when no failure info was stored. get(0) throws when the asset has no such audit.
	 */
	private static Object[] lastScanNow(Long id)
	{
		return CoreDB.rows("SELECT h.AUDITSTATUS, f.ERRORCODE FROM AuditHistory h JOIN DiscoveryTypeConstants t ON t.TYPEID = h.DISCOVERYTYPEID"
				+ " LEFT JOIN AuditFailureInfo f ON f.AUDITID = h.AUDITID WHERE h.WORKSTATIONID = ? AND t.TYPENAME = 'Scan now' ORDER BY h.AUDITID DESC", id).get(0);
	}

	/**
	 * Opens a TCP connection with a 2 second timeout. Any failure becomes an assumption failure,
	 * so JUnit reports the test as skipped rather than failed.
	 */
	private static void assumeTcp(int port)
	{
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(HOST, port), 2000);
		}
		catch (Exception e)
		{
			Assume.assumeNoException("nothing listens on " + HOST + ":" + port, e);
		}
	}

	/**
	 * Scan now of a Linux host over SSH, with the credential made on the scan settings page,
	 * stores what the SSH session collects (the host's name, its memory in bytes) with a SUCCESS audit.
	 */
	@Test
	public void scanNowOverSshStoresTheHost() throws Exception
	{
		assumeTcp(22);
		// Sets OLD_SCAN_ENABLED to true whether or not the row exists yet. The ON CONFLICT clause
		// lets the same statement run again in later tests and runs without a duplicate-key error.
		CoreDB.update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DESKTOPCENTRAL', 'OLD_SCAN_ENABLED', 'true') ON CONFLICT (CATEGORY, PARAMETER) DO UPDATE SET PARAMVALUE = 'true'");
		// No credential yet: the SSH credential is attached next by posting the scan settings form
		// for this asset.
		Long ws = asset(HOST, "Linux", null);
		// the SSH credential is made on the scan settings page
		String[] saved = SDTestServer.request("POST", "/WsScanSettings.do?wsId=" + ws, "save=Save&name=ssh-" + System.nanoTime() + "&protocolId="
				+ CoreDB.longValue("SELECT PROTOCOLID FROM Protocols WHERE PROTOCOLNAME = 'SSH'") + "&sshTelnetUsername=" + System.getProperty("sd.test.ssh.user", "sdscan")
				+ "&sshTelnetPassword=" + System.getProperty("sd.test.ssh.password", "sdscan123"), "application/x-www-form-urlencoded");
		assertEquals(saved[1], "200", saved[0]);
		get("/WS.do?action=scan&wsId=" + ws);
		// The audit is read right after the scan request returns, so the test expects the Scan now
		// request to write its audit before it answers.
		assertEquals("SUCCESS", lastScanNow(ws)[0]);
		String name = CoreDB.value("SELECT WORKSTATIONNAME FROM SystemInfo WHERE WORKSTATIONID = ?", ws);
		// The expected name is the output of the local hostname command, trimmed of its trailing
		// newline.
		assertEquals(new String(new ProcessBuilder("hostname").start().getInputStream().readAllBytes()).trim(), name);
		// The first line of /proc/meminfo holds the total in kB, and stripping every non-digit
		// leaves the number. For example, MemTotal: 16318540 kB gives 16318540, and times 1024
		// that is 16710184960 bytes, to match TOTALMEMORY.
		String kiloBytes = java.nio.file.Files.readAllLines(java.nio.file.Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
		assertEquals(Long.parseLong(kiloBytes) * 1024, (long) CoreDB.longValue("SELECT TOTALMEMORY FROM MemoryInfo WHERE WORKSTATIONID = ?", ws));
	}

	/** A wrong password fails the scan with the SSH error, and a Windows device keeps the failure of the missing WMI. */
	@Test
	public void sshLoginFailureAndWindowsDeviceAreAuditedAsFailed() throws Exception
	{
		assumeTcp(22);
		// Same user as the default SSH test user but a wrong password, so the audit status must be
		// FAILED.
		Long wrong = asset(HOST, "Linux", credential("SSH", "sdscan", "not-the-password"));
		get("/WS.do?action=scan&wsId=" + wrong);
		assertEquals("FAILED", lastScanNow(wrong)[0]);
		Long windows = asset(HOST, "Windows", credential("Windows", "administrator", "x"));
		get("/WS.do?action=scan&wsId=" + windows);
		// The check is on the error code column, which must equal what
		// ServiceDeskUtil.getAdventNetErrorCode returns for ER_AGENTLESS_NOT_SUPPORTED.
		assertEquals(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_AGENTLESS_NOT_SUPPORTED"), lastScanNow(windows)[1]);
	}

	/** Scan now of a network device over SNMP stores the device (type known by its system object id) with a SUCCESS audit. */
	@Test
	public void snmpScanStoresTheDevice() throws Exception
	{
		String sysOID;
		// Asks the agent for its object id with community public. Any exception, including no
		// answer, leaves sysOID null and skips the test.
		try
		{
			com.adventnet.snmp.beans.SnmpTarget target = new com.adventnet.snmp.beans.SnmpTarget();
			target.setTargetHost(HOST);
			target.setCommunity("public");
			target.setSnmpOID(new com.adventnet.snmp.snmp2.SnmpOID("1.2.0"));
			sysOID = target.snmpGet().toString();
		}
		catch (Exception e)
		{
			sysOID = null;
		}
		Assume.assumeTrue("no SNMP agent on " + HOST, sysOID != null);
		// the shipped product types: the agent's object id is taken for a router; the collector looks up Switch and Printer
		Long type = CoreDB.longValue("SELECT COMPONENTTYPEID FROM ComponentType WHERE INTERNALNAME = 'Router'");
		// A mapping left for the same OID by an earlier run is deleted first, so reruns do not add
		// a second one.
		CoreDB.update("DELETE FROM OIDType WHERE OID = ?", sysOID);
		// Maps the agent's object id to the Router component type. MIN over SnmpInventoryType
		// yields a single Global inventory type id even if several exist.
		CoreDB.update("INSERT INTO OIDType (OID, TYPE, COMPONENTTYPEID, SNMPINVENTORYTYPEID) SELECT ?, 'Net-SNMP agent', ?, MIN(SNMPINVENTORYTYPEID) FROM SnmpInventoryType WHERE INVENTORYTYPE = 'Global'", sysOID, type);
		// For SNMP the community string is stored in the password field, and the user name is
		// null.
		Long device = asset(HOST, "Network", credential("SNMP", null, "public"));
		get("/WS.do?action=scan&wsId=" + device);
		assertEquals("SUCCESS", lastScanNow(device)[0]);
	}

	/**
	 * The computer of ou=computers in the directory (bin/ldap-start.sh, port ldap.port), and the
	 * directory's domain made once; the test is skipped without the directory.
	 */
	private static Object[] directoryDomain() throws Exception
	{
		// Integer.getInteger reads the ldap.port system property as an int and falls back to 3389
		// when it is unset or not a number.
		int port = Integer.getInteger("ldap.port", 3389);
		String computer;
		try
		{
			java.util.Hashtable<String, String> env = new java.util.Hashtable<>();
			env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(javax.naming.Context.PROVIDER_URL, "ldap://127.0.0.1:" + port);
			javax.naming.directory.SearchControls one = new javax.naming.directory.SearchControls();
			one.setSearchScope(javax.naming.directory.SearchControls.ONELEVEL_SCOPE);
			// A one-level search under ou=computers for Computer entries, using only the first
			// entry's cn. next() on an empty result throws, so a directory without such a computer
			// also ends in the skip below.
			computer = String.valueOf(new javax.naming.directory.InitialDirContext(env).search("ou=computers,dc=sdtest,dc=local", "(objectCategory=Computer)", one).next().getAttributes().get("cn").get());
		}
		catch (Exception e)
		{
			computer = null;
		}
		Assume.assumeTrue("no directory with ou=computers on port " + port + " (bin/ldap-start.sh)", computer != null);
		// The sdtest.local domain and its SERVER and PORT settings are inserted only when missing,
		// so both directory tests share one domain. The stored port is the one in force when the
		// domain was first created.
		Long domain = CoreDB.longValue("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = 'sdtest.local'");
		if (domain == null)
		{
			domain = CoreDB.insert("INSERT INTO DomainInfo (DOMAINNAME) VALUES ('sdtest.local') RETURNING DOMAINID");
			CoreDB.update("INSERT INTO DomainBasedADConfig (DOMAINID, PARAMETER, PARAMVALUE) VALUES (?, 'SERVER', '127.0.0.1'), (?, 'PORT', ?)", domain, domain, String.valueOf(port));
		}
		// Returns {computer name, domain id}; callers cast the two elements back.
		return new Object[] {computer, domain};
	}

	/**
	 * A domain scan started from the page: the domain's OUs are read from its directory, each under
	 * its parent as the directory names it (also when read again), and the OU scan scans the
	 * computer of ou=computers until the run is completed, the page's progress script ends and the
	 * scan leaves the list of running scans.
	 */
	@Test
	public void ouScanReadsTheDirectoryAndScansItsComputers() throws Exception
	{
		Object[] directory = directoryDomain();
		String computer = (String) directory[0];
		Long domain = (Long) directory[1];
		// The first getOUs reads the OUs from the directory and stores them. The computers OU is
		// then looked up case-insensitively.
		String page = get("/DomainDiscovery.do?action=getOUs&id=" + domain);
		Long ou = CoreDB.longValue("SELECT OUID FROM ADOrganizationalUnits WHERE DOMAINID = ? AND LOWER(OUNAME) = 'computers'", domain);
		assertTrue(page, ou != null);
		get("/DomainDiscovery.do?action=getOUs&refresh=true&id=" + domain);
		// Dropping the first RDN gives the parent's name: ou=computers,dc=sdtest,dc=local becomes
		// dc=sdtest,dc=local. That must equal the DN of the parent recorded in ADOUsRelationInfo.
		assertEquals(CoreDB.<String>value("SELECT DISTINGUISHED_NAME FROM ADOrganizationalUnits WHERE OUID = ?", ou).replaceFirst("^[^,]*,", ""), CoreDB.value("SELECT p.DISTINGUISHED_NAME"
				+ " FROM ADOUsRelationInfo r JOIN ADOrganizationalUnits p ON p.OUID = r.PARENTOUID WHERE r.OUID = ?", ou));
		// Starts an OU scan of just that OU; the returned page carries the scan key used for
		// polling.
		page = get("/DomainDiscovery.do?action=scan&scanType=ou&id=" + domain + "&selectedList=" + ou);
		String key = awaitScan(page);
		// Exactly one job under this scan's audit token must name the directory's computer.
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SDPJobsInfo j JOIN AuditTokens t ON t.TOKENID = j.AUDITTOKENID WHERE t.AUDITTOKEN = ? AND j.RESOURCENAME = ?", key, computer));
		// SDPJobManager must report the run under this key as COMPLETED.
		assertEquals("COMPLETED", com.calvodex.servicedesk.asset.util.SDPJobManager.getProgressByAuditToken(key));
		// The scan may leave the running list a little after it completes, so this waits up to 40
		// × 250 ms, i.e. 10 seconds.
		for (int i = 0; i < 40 && CommonAssetUtil.getInstance().isAssetScanRunning(); i++)
		{
			Thread.sleep(250);
		}
		assertFalse("the scan stays on the running list, and holds up the scheduled scans", CommonAssetUtil.getInstance().isAssetScanRunning());
	}

	/** The OU page of a domain whose directory does not answer shows the failure as the directory import shows it, read the first time and again. */
	@Test
	public void ouPageShowsTheFailureOfADirectoryThatDoesNotAnswer() throws Exception
	{
		// A domain name unique to this run, pointed at port 9 on this machine, where the test
		// expects no directory to answer.
		Long domain = CoreDB.insert("INSERT INTO DomainInfo (DOMAINNAME) VALUES (?) RETURNING DOMAINID", "down-" + System.nanoTime() + ".invalid");
		CoreDB.update("INSERT INTO DomainBasedADConfig (DOMAINID, PARAMETER, PARAMVALUE) VALUES (?, 'SERVER', '127.0.0.1'), (?, 'PORT', '9')", domain, domain);
		// Both requests are made while the array is built, first the plain read and then the
		// refresh, and each page must carry the error.
		for (String page : new String[] {get("/DomainDiscovery.do?action=getOUs&id=" + domain), get("/DomainDiscovery.do?action=getOUs&refresh=true&id=" + domain)})
		{
			assertTrue(page, page.contains("showErrorMsg") && page.contains("Exception occurred while enumerating Organizational Units."));
		}
	}

	/**
	 * A domain scan of a computer chosen keeps the computer in the domain; one without a choice scans
	 * the computers known in the domain and those of its directory.
	 */
	@Test
	public void domainScanKeepsItsComputersAndScansThemWithTheDirectorys() throws Exception
	{
		// Needs SSH as well, since the selected computer is scanned over SSH with the test
		// credentials.
		assumeTcp(22);
		Object[] directory = directoryDomain();
		Long domain = (Long) directory[1];
		CoreDB.update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DESKTOPCENTRAL', 'OLD_SCAN_ENABLED', 'true') ON CONFLICT (CATEGORY, PARAMETER) DO UPDATE SET PARAMVALUE = 'true'");
		asset("127.0.0.1", "Linux", credential("SSH", System.getProperty("sd.test.ssh.user", "sdscan"), System.getProperty("sd.test.ssh.password", "sdscan123")));
		String key = awaitScan(get("/DomainDiscovery.do?action=scan&id=" + domain + "&selectedList=127.0.0.1"));
		// Finds the jobs of one scan through the scan key's audit token, ordered by job id; the
		// query is reused below with a different column.
		String jobs = "SELECT j.RESOURCEID FROM SDPJobsInfo j JOIN AuditTokens t ON t.TOKENID = j.AUDITTOKENID WHERE t.AUDITTOKEN = ? ORDER BY j.SDPJOBID";
		Long scanned = CoreDB.longValue(jobs, key);
		// The scanned computer must be recorded as a member of the domain.
		assertEquals(domain, CoreDB.longValue("SELECT DOMAINID FROM SystemInfoDomain WHERE WORKSTATIONID = ?", scanned));

		// Without selectedList the scan covers the whole domain.
		key = awaitScan(get("/DomainDiscovery.do?action=scan&id=" + domain));
		// Swapping the selected column reuses the same joins to list the scanned resource names.
		List<String> names = CoreDB.column(jobs.replace("j.RESOURCEID", "j.RESOURCENAME"), key);
		// The list must hold both the directory's computer and the computer that the first scan
		// placed in the domain.
		assertTrue(names.toString(), names.contains(directory[0]) && names.contains(CoreDB.value("SELECT WORKSTATIONNAME FROM SystemInfo WHERE WORKSTATIONID = ?", scanned)));
	}

	/** A network scan from the page of a network not stored yet stores the network and scans it. */
	@Test
	public void networkScanOfANewNetworkStoresAndScansIt() throws Exception
	{
		// A network name unique to this run, so no stored network has it yet.
		String network = "net-" + System.nanoTime() + ".invalid";
		String[] r = SDTestServer.request("POST", "/NetworkDiscovery.do", "name=" + network + "&scan=Scan", "application/x-www-form-urlencoded");
		assertEquals(r[1], "200", r[0]);
		String key = awaitScan(r[1]);
		// The stored network's last audit token must be this scan's, and the scan must have a job
		// for the same name.
		assertEquals(network, CoreDB.value("SELECT n.NETWORKADDRESS FROM Network n JOIN AuditTokens t ON t.TOKENID = n.LASTAUDITTOKENID WHERE t.AUDITTOKEN = ?", key));
		assertEquals(network, CoreDB.value("SELECT j.RESOURCENAME FROM SDPJobsInfo j JOIN AuditTokens t ON t.TOKENID = j.AUDITTOKENID WHERE t.AUDITTOKEN = ?", key));
	}

	/**
	 * The bulk save-and-scan of the scan settings starts a group scan of the assets chosen, each
	 * audited as a list-view scan: another asset of the same name is left alone.
	 */
	@Test
	public void bulkSaveAndScanStartsAGroupScan() throws Exception
	{
		String name = "gone-" + System.nanoTime() + ".invalid";
		// Two assets share one name and only the second is chosen, so a scan that picked assets by
		// name would also audit the first.
		Long other = asset(name, "Linux", null);
		Long gone = asset(name, "Linux", null);
		// The bulk form carries only the saveandScan button, no settings.
		String[] r = SDTestServer.request("POST", "/WsScanSettings.do?isBulk=true&wsId=" + gone, "saveandScan=Scan", "application/x-www-form-urlencoded");
		assertEquals(r[1], "200", r[0]);
		awaitScan(r[1]);
		// The chosen asset must have a failed audit of type List view scan, and the other asset no
		// audit at all.
		assertEquals("FAILED", CoreDB.value("SELECT h.AUDITSTATUS FROM AuditHistory h JOIN DiscoveryTypeConstants t ON t.TYPEID = h.DISCOVERYTYPEID WHERE h.WORKSTATIONID = ? AND t.TYPENAME = 'List view scan'", gone));
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM AuditHistory WHERE WORKSTATIONID = ?", other));
	}
}
