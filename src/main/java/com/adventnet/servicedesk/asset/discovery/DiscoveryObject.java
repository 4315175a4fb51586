/*
 * Carries one device through a scan: the constructors resolve whichever of asset id and name is
 * missing from the database, and the scan code fills in the scan type, audit id, credential used
 * and per-protocol errors as it goes. isReachable runs the network check once and caches the
 * answer. It also records the trimmed name that answered, which getPingableName then hands to the
 * collectors in place of the raw name.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.CoreDB;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One device to scan: its asset id (null until it is known), its name, the name it answers
 * to on the network, the scan type, and what the scan found out on the way (reachability, the
 * credential used, the errors of the SNMP and IP-phone attempts, the audit id).
 */
public class DiscoveryObject
{
	/** Milliseconds to wait for an answer to the reachability check. */
	private static final int REACH_TIMEOUT = 3000;

	/** Ports tried when the ICMP check gets no answer: SSH, Telnet, HTTP, SMB, the scan agent. */
	private static final int[] PROBE_PORTS = {22, 23, 80, 445, 11000};

	/**
	 * Null for a device that has no asset yet; the document-saving scan sets it once the asset is
	 * matched or created.
	 */
	private Long deviceId;
	private String deviceName;
	private String pingableName;
	private Long scanTypeId;
	private Long auditId;
	private Long scannedCredential;
	private boolean isScanUsingAgentInNetworkScan;
	private ServiceDeskException exInSNMPScan;
	private ServiceDeskException exInCiscoScan;
	/**
	 * Tri-state cache for isReachable: null means not yet checked, after which it holds the first
	 * answer.
	 */
	private Boolean reachable;

	/** A device known only by its name or address. */
	public DiscoveryObject(String deviceName)
	{
		this.deviceName = deviceName;
		// The name is trimmed and matched case-insensitively. When several workstations match, the
		// lowest id wins, and a null name skips the lookup so the id stays null.
		this.deviceId = deviceName == null ? null : CoreDB.longValue("SELECT WORKSTATIONID FROM SystemInfo WHERE LOWER(WORKSTATIONNAME) = LOWER(?) ORDER BY WORKSTATIONID LIMIT 1", deviceName.trim());
	}

	/** A known asset; a null name is read from Resources. */
	public DiscoveryObject(Long deviceId, String deviceName)
	{
		this.deviceId = deviceId;
		// When the id has no Resources row, the name stays null. Scan-now callers read that as "no
		// such asset".
		this.deviceName = deviceName != null ? deviceName : CoreDB.<String>value("SELECT RESOURCENAME FROM Resources WHERE RESOURCEID = ?", deviceId);
	}

	/**
	 * Whether the device answers: an ICMP echo (or the JDK's echo-port probe), else a TCP
	 * connection to one of the usual ports. The first name that answers becomes the pingable name.
	 */
	public boolean isReachable()
	{
		// The check runs at most once per object, so later calls return the stored answer even if
		// the device has since come up or gone down.
		if (reachable == null)
		{
			// FALSE is stored first, so a null name or a failed check leaves a definite
			// "unreachable" behind rather than null.
			reachable = Boolean.FALSE;
			String name = deviceName;
			if (name != null)
			{
				try
				{
					// A name that cannot be resolved throws an IOException subclass here and ends
					// in the catch as unreachable.
					InetAddress address = InetAddress.getByName(name.trim());
					boolean answered = address.isReachable(REACH_TIMEOUT);
					// Tries each port only while nothing has answered yet and stops at the first
					// one that connects. At worst this takes 3000 ms for the echo plus 5 × 3000 ms
					// of connects, about 18 seconds.
					for (int i = 0; !answered && i < PROBE_PORTS.length; i++)
					{
						answered = connects(address, PROBE_PORTS[i]);
					}
					if (answered)
					{
						// The pingable name is set only on success, so for an unreachable device
						// getPingableName keeps returning the raw device name.
						pingableName = name.trim();
						reachable = Boolean.TRUE;
					}
				}
				catch (IOException ex)
				{
					reachable = Boolean.FALSE;
				}
			}
		}
		return reachable;
	}

	private static boolean connects(InetAddress address, int port)
	{
		try (Socket socket = new Socket())
		{
			// A completed connect counts as an answer whatever the service is; try-with-resources
			// closes the socket right away.
			socket.connect(new InetSocketAddress(address, port), REACH_TIMEOUT);
			return true;
		}
		catch (IOException ex)
		{
			return false;
		}
	}

	public Long getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(Long deviceId)
	{
		this.deviceId = deviceId;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public String getPingableName()
	{
		// Falls back to the untrimmed device name until isReachable has succeeded.
		return pingableName != null ? pingableName : deviceName;
	}

	public Long getScanTypeId()
	{
		return scanTypeId;
	}

	public void setScanTypeId(Long scanTypeId)
	{
		this.scanTypeId = scanTypeId;
	}

	public Long getAuditId()
	{
		return auditId;
	}

	public void setAuditId(Long auditId)
	{
		this.auditId = auditId;
	}

	public Long getScannedCredential()
	{
		return scannedCredential;
	}

	public void setScannedCredential(Long scannedCredential)
	{
		this.scannedCredential = scannedCredential;
	}

	public boolean isScanUsingAgentInNetworkScan()
	{
		return isScanUsingAgentInNetworkScan;
	}

	public void setIsScanUsingAgentInNetworkScan(Boolean isScanUsingAgentInNetworkScan)
	{
		// A null argument is stored as false.
		this.isScanUsingAgentInNetworkScan = Boolean.TRUE.equals(isScanUsingAgentInNetworkScan);
	}

	public ServiceDeskException getExInSNMPScan()
	{
		return exInSNMPScan;
	}

	public void setExInSNMPScan(ServiceDeskException exInSNMPScan)
	{
		this.exInSNMPScan = exInSNMPScan;
	}

	public ServiceDeskException getExInCiscoScan()
	{
		return exInCiscoScan;
	}

	public void setExInCiscoScan(ServiceDeskException exInCiscoScan)
	{
		this.exInCiscoScan = exInCiscoScan;
	}
}
