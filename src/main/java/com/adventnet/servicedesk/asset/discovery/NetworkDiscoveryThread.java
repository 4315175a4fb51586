/*
 * Runs a network scan on its own thread, and holds the helpers the domain and group scans share:
 * runAs to set up the thread's identity, siteId to read the site, and scanDevices to do the scan
 * loop. scanDevices opens a job per entry, hands the device to NodeDiscovery, and maps the outcome
 * to a job status and a result map for DiscoverNodeListener. It marks the whole audit completed
 * only after the last entry.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.task.DiscoverNodeListener;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.SDPJobManager;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scans the devices (names or addresses) of a network scan one after another, each as a scan
 * job of the run, and reports every result to the scan's counters through DiscoverNodeListener.
 */
public class NetworkDiscoveryThread extends Thread
{
	private static final Logger LOGGER = Logger.getLogger(NetworkDiscoveryThread.class.getName());

	private final String[] scanObjects;
	private final ScanCountUpdater scu;
	private final String auditToken;
	private final String site;
	private final Long networkId;
	private final Long userId;
	private final Credential cred;

	public NetworkDiscoveryThread(String[] scanObjects, ScanCountUpdater scu, String auditToken, String site, Long networkId, Long userId, Credential cred)
	{
		super("AssetScan-Network-" + auditToken);
		// A null list becomes empty, so the run still reports a total of 0 and completes.
		this.scanObjects = scanObjects == null ? new String[0] : scanObjects;
		this.scu = scu;
		this.auditToken = auditToken;
		this.site = site;
		this.networkId = networkId;
		this.userId = userId;
		this.cred = cred;
	}

	@Override
	public void run()
	{
		runAs(userId, cred);
		try
		{
			scanDevices(scanObjects, false, null, scu, auditToken, networkId, siteId(site), "Network scan");
		}
		finally
		{
			// The credential set by runAs is cleared even when the scan throws.
			AuthUtil.setUserCredential(null);
		}
	}

	/** Sets the scan thread's user, and the default helpdesk when the thread has none. */
	static void runAs(Long userId, Credential cred)
	{
		// All three values are thread-local, so they must be set on the scan thread itself rather
		// than on the thread that created it.
		MDHThreadLocal.setUserId(userId);
		AuthUtil.setUserCredential(cred);
		if (MDHThreadLocal.getHelpdesk() == null)
		{
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		}
	}

	static Long siteId(String site)
	{
		// Only an all-digit value counts as a site after trimming. For example, " 12 " gives 12,
		// while null, "" or "main" give null. A digit string longer than a long can hold makes
		// Long.valueOf throw.
		return site == null || !site.trim().matches("\\d+") ? null : Long.valueOf(site.trim());
	}

	/**
	 * Scans each device (a name or address, or with byId an asset's id): an excluded one is counted
	 * as excluded, the others are scanned and counted as succeeded or failed with the scan's error;
	 * a device of a domain's scan (domainId) scanned is known in the domain (SystemInfoDomain).
	 * Then the run is marked completed.
	 */
	static void scanDevices(String[] devices, boolean byId, Long domainId, ScanCountUpdater scu, String auditToken, Long networkId, Long siteId, String scanType)
	{
		DiscoverNodeListener listener = new DiscoverNodeListener(scu);
		SDPJobManager jobManager = new SDPJobManager();
		// The token's id is looked up once and shared by every job of the run.
		Long tokenId = DiscoveryUtil.getInstance().getAuditTokenId(auditToken);
		if (scu != null)
		{
			// The total is reported before the first device, so progress can be shown as a
			// fraction of it.
			scu.upDateTotalCount(devices.length);
		}
		for (String entry : devices)
		{
			// With byId, each entry is parsed as an asset id and the name is read from Resources;
			// otherwise the entry is a name or address.
			DiscoveryObject disObj = byId ? new DiscoveryObject(Long.valueOf(entry), null) : new DiscoveryObject(entry);
			// Falls back to the raw entry when the id has no name, so the counters and the job
			// always have a label.
			String device = disObj.getDeviceName() != null ? disObj.getDeviceName() : entry;
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put("WORKSTATIONNAME", device);
			if (scu != null)
			{
				scu.upDateRequestCount(device);
			}
			// The job is opened before the scan so the device shows as in progress. Its id is null
			// when the device is not an asset yet.
			Long jobId = jobManager.startJob(disObj.getDeviceId(), device, tokenId, null);
			// Stays FAILED unless the device is excluded or the scan returns normally.
			String status = "FAILED";
			try
			{
				if (DiscoveryUtil.getInstance().isExcludeFromScan(device))
				{
					result.put("SCANSTATUS", "excluded");
					status = "SCAN_EXCLUDED";
				}
				else
				{
					NodeDiscovery.getInstance().scanDevice(disObj, null, null, networkId, siteId, false, auditToken, scanType);
					if (domainId != null)
					{
						// Upsert keyed on WORKSTATIONID: a workstation belongs to one domain, and
						// scanning it from another domain moves it there. The device id was set by
						// the scan's document save.
						CoreDB.update("INSERT INTO SystemInfoDomain (WORKSTATIONID, DOMAINID) VALUES (?, ?) ON CONFLICT (WORKSTATIONID) DO UPDATE SET DOMAINID = EXCLUDED.DOMAINID", disObj.getDeviceId(), domainId);
					}
					result.put("SUCCESS", Boolean.TRUE);
					status = "SUCCESS";
				}
			}
			catch (ServiceDeskException ex)
			{
				// A ServiceDeskException adds the text of its error code; any other exception is
				// logged and gives only its message.
				result.put("ERRORSTRING", ServiceDeskUtil.getInstance().getAdventNetErrorString(ex.getErrorCode()));
				result.put("ERRORMESSAGE", ex.getMessage());
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.WARNING, "Scan of " + device + " failed", ex);
				result.put("ERRORMESSAGE", ex.getMessage());
			}
			// Every entry's job is completed, whatever the outcome. The audit id is the one the
			// failure recording set on disObj, if any.
			jobManager.completeJob(jobId, null, status, disObj.getDeviceId(), device, disObj.getAuditId());
			listener.notifyListener(result);
		}
		// COMPLETED is set once, after the last device; the counters are then closed as a
		// successful run.
		SDPJobManager.setAuditProgress(auditToken, null, "COMPLETED");
		if (scu != null)
		{
			scu.actionCompleted(true);
		}
	}
}
