package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scans the computers of a domain: those chosen (scanObjects), else every computer known in the
 * domain. An OU scan needs the computers of the OUs from the directory, which this build does not
 * reach; it reports ER_NO_AD_SERVER and scans nothing.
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
		NetworkDiscoveryThread.runAs(userId, cred);
		try
		{
			if ("ou".equalsIgnoreCase(scanType))
			{
				handleOUDiscovery(domainID, scanObjects);
			}
			else
			{
				String[] computers = scanObjects;
				if (computers == null || computers.length == 0)
				{
					List<String> known = CoreDB.column("SELECT WORKSTATIONNAME FROM SystemInfo WHERE DOMAINID = ? ORDER BY WORKSTATIONNAME", Long.valueOf(domainID));
					computers = known.toArray(new String[0]);
				}
				NetworkDiscoveryThread.scanDevices(computers, scu, auditToken, null, NetworkDiscoveryThread.siteId(site), "Domain scan");
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Domain scan " + auditToken + " failed", ex);
			if (scu != null)
			{
				scu.updateErrors(ex.getMessage());
				scu.upDateTotalCount(0);
				scu.actionCompleted(false);
			}
		}
		finally
		{
			AuthUtil.setUserCredential(null);
		}
	}

	/** The computers of the OUs come from the directory, which is not reached: reported as ER_NO_AD_SERVER. */
	public void handleOUDiscovery(String domainID, String[] scanObjects) throws Exception
	{
		LOGGER.log(Level.INFO, "OU scan of domain {0}: no directory to read the OUs'' computers from", domainID);
		if (scu != null)
		{
			scu.updateErrors(ServiceDeskUtil.getInstance().getAdventNetErrorMsg("ER_NO_AD_SERVER"));
			scu.upDateTotalCount(0);
			scu.actionCompleted(false);
		}
	}
}
