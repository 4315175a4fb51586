/*
 * Runs a domain, group or OU scan on its own thread under the requesting user's identity. Each
 * branch builds a list of device names or ids and hands it to NetworkDiscoveryThread.scanDevices,
 * which counts, scans and completes the run. When no computers are chosen, the domain branch
 * merges the computers already tied to the domain with those the directory returns. If anything
 * throws before scanDevices finishes, the counters are reset and failed, and the audit is still
 * marked completed.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.asset.OUHandler;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.servicedesk.asset.util.SDPJobManager;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scans the computers of a domain: those chosen (scanObjects), else every computer known in the
 * domain (SystemInfoDomain) and those of its directory; a computer scanned is known in the domain
 * from then on. A group scan (of assets chosen in a list, scanObjects their ids) is a list-view
 * scan of them. An OU scan scans the computers of the OUs, read from the domain's directory.
 */
public class DomainDiscovery extends Thread
{
	private static final Logger LOGGER = Logger.getLogger(DomainDiscovery.class.getName());

	protected final String[] scanObjects;
	protected final ScanCountUpdater scu;
	protected final String scanType;
	protected final String domainID;
	protected final String auditToken;
	protected final String site;
	protected final String dcApiKey;
	protected final Long userId;
	protected final Credential cred;

	public DomainDiscovery(String[] scanObjects, ScanCountUpdater scu, String scanType, String domainID, String auditToken, String site, String dcApiKey, Long userId, Credential cred)
	{
		// The thread name carries the audit token, so log lines and thread dumps can be tied to a
		// scan run.
		super("AssetScan-Domain-" + auditToken);
		this.scanObjects = scanObjects;
		this.scu = scu;
		this.scanType = scanType;
		this.domainID = domainID;
		this.auditToken = auditToken;
		this.site = site;
		this.dcApiKey = dcApiKey;
		this.userId = userId;
		this.cred = cred;
	}

	@Override
	public void run()
	{
		// The user, credential and helpdesk must be set on this thread before any database access;
		// the finally block clears the credential again.
		NetworkDiscoveryThread.runAs(userId, cred);
		try
		{
			if ("ou".equalsIgnoreCase(scanType))
			{
				handleOUDiscovery(domainID, scanObjects);
			}
			else if ("group".equalsIgnoreCase(scanType))
			{
				// A group scan passes asset ids (byId true) and no domain id, so its devices are
				// not tied to any domain.
				NetworkDiscoveryThread.scanDevices(scanObjects, true, null, scu, auditToken, null, NetworkDiscoveryThread.siteId(site), "List view scan");
			}
			else
			{
				String[] computers = scanObjects;
				if (computers == null || computers.length == 0)
				{
					// The case-insensitive set drops duplicates that differ only in case, keeping
					// the first spelling added. For example, "PC1" from SystemInfoDomain and "pc1"
					// from the directory scan once as "PC1", and the names come out sorted.
					TreeSet<String> known = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
					// A domainID that is not a number makes Long.valueOf throw, which ends in the
					// catch below as a failed run.
					known.addAll(CoreDB.<String>column("SELECT s.WORKSTATIONNAME FROM SystemInfoDomain d JOIN SystemInfo s ON s.WORKSTATIONID = d.WORKSTATIONID WHERE d.DOMAINID = ?", Long.valueOf(domainID)));
					String[] inDirectory = new OUHandler().getComputersForRediscovery(Long.valueOf(domainID));
					// A null directory answer is treated as no computers, so the known ones are
					// still scanned.
					known.addAll(Arrays.asList(inDirectory == null ? new String[0] : inDirectory));
					computers = known.toArray(new String[0]);
				}
				NetworkDiscoveryThread.scanDevices(computers, false, Long.valueOf(domainID), scu, auditToken, null, NetworkDiscoveryThread.siteId(site), "Domain scan");
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Domain scan " + auditToken + " failed", ex);
			// The total is set to 0 and the run is reported as failed. The audit is still marked
			// COMPLETED, so the run does not stay open.
			if (scu != null)
			{
				scu.updateErrors(ex.getMessage());
				scu.upDateTotalCount(0);
				scu.actionCompleted(false);
			}
			SDPJobManager.setAuditProgress(auditToken, null, "COMPLETED");
		}
		finally
		{
			AuthUtil.setUserCredential(null);
		}
	}

	/**
	 * Scans the computers of the OUs chosen (scanObjects: OU ids), else of the OUs whose computers
	 * were scanned before (else of the whole domain), read from the domain's directory.
	 */
	public void handleOUDiscovery(String domainID, String[] scanObjects) throws Exception
	{
		OUHandler ouHandler = new OUHandler();
		String domainName = CoreDB.value("SELECT DOMAINNAME FROM DomainInfo WHERE DOMAINID = ?", Long.valueOf(domainID));
		// With no OU ids, it falls back to the computers that are due for rediscovery in the
		// domain.
		String[] computers = scanObjects == null || scanObjects.length == 0 ? ouHandler.getComputersForRediscovery(Long.valueOf(domainID))
				: ouHandler.getADComputers(null, domainName, null, null, scanObjects);
		LOGGER.log(Level.INFO, "OU scan of domain {0}: {1} computers", new Object[]{domainName, computers == null ? 0 : computers.length});
		// A null list becomes an empty one, so scanDevices still sets the total to 0 and marks the
		// run completed.
		NetworkDiscoveryThread.scanDevices(computers == null ? new String[0] : computers, false, Long.valueOf(domainID), scu, auditToken, null, NetworkDiscoveryThread.siteId(site), "Domain scan");
	}
}
