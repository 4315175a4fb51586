/*
 * Takes the kind of scan and its targets from the request and form, hands them to a DomainScanner
 * on a new thread and answers at once with a key that the progress page can poll. Targets come
 * from stored resource ids, from the hosts of a stored network address or from the domain form's
 * selection. OU listing and progress polling return without starting anything. The scan thread
 * carries the requesting user's credential and, when it ends, clears that credential and its
 * running-scan entry.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.OUHandler;
import com.adventnet.servicedesk.asset.OUImporter;
import com.adventnet.servicedesk.asset.discovery.DomainScanner;
import com.adventnet.servicedesk.asset.discovery.IpUtil;
import com.adventnet.servicedesk.asset.form.DomainForm;
import com.adventnet.servicedesk.asset.form.NetworkDiscoveryForm;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Starts the scans that DomainScanner runs, and shows their progress (forward "scanProgress";
 * the progress script is kept in the session under WS_SCAN_PROGRESS_ and the scan's key):
 * action=getwsidtoscan, a group scan of the assets wsId (ids separated by ";", from the bulk
 * save-and-scan of the scan settings), each scanned as the asset of its id; action=getOUs, the OUs of the domain id (read from its
 * directory the first time and with refresh=true; forward "showOUs", with ouError the script of its failure); action=scan, a domain scan of the domain id (its computers
 * selectedList, else all of the domain), with scanType=ou of the computers of the selected OUs;
 * action=networkScan, a network scan of the network networkId (NetworkDiscoveryForm: of the
 * network named, added when it is not stored yet); action=progress, the progress of the scan key. A scan is on the list of running
 * scans until it ends.
 */
public class DomainDiscoveryAction
{
	private static final Logger LOGGER = Logger.getLogger(DomainDiscoveryAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String action = request.getParameter("action");
		HttpSession session = request.getSession();
		// Progress only reads the session, so it needs no form; an unknown key, or a scan that has
		// not written anything yet, gives a null attribute.
		if ("progress".equals(action))
		{
			request.setAttribute("scanKey", request.getParameter("key"));
			request.setAttribute("scanProgress", session.getAttribute("WS_SCAN_PROGRESS_" + request.getParameter("key")));
			return mapping.findForward("scanProgress");
		}
		// Any other form, such as NetworkDiscoveryForm, is replaced by an empty DomainForm, so the
		// domain id falls back to the domainId parameter.
		DomainForm domainForm = form instanceof DomainForm ? (DomainForm) form : new DomainForm();
		String domainId = domainForm.getId() != null ? domainForm.getId() : request.getParameter("domainId");
		if ("getOUs".equals(action))
		{
			// The domain id must be numeric here; a missing one throws NumberFormatException
			// before the directory is read.
			String domainName = CoreDB.value("SELECT DOMAINNAME FROM DomainInfo WHERE DOMAINID = ?", Long.valueOf(domainId));
			try
			{
				request.setAttribute("ouList", new OUHandler().processOUInfo(domainForm.getDomainController(), domainName, domainForm.getLoginName(), domainForm.getPassword(), "computer", "true".equals(request.getParameter("refresh")), false));
			}
			catch (Exception ex)
			{
				// shown as OUImporter.startOUImport shows it: a ServiceDeskException's mapped message, else (one without a message) the general one
				LOGGER.log(Level.SEVERE, "Exception while Processing Domain OUs", ex);
				request.setAttribute("ouError", new OUImporter(domainName, null, null, null, "computer", false, false).getErrorOutput(ex instanceof ServiceDeskException ? (ServiceDeskException) ex : new ServiceDeskException()));
			}
			return mapping.findForward("showOUs");
		}
		String scanType;
		String[] scanObjects;
		Long networkId = null;
		if ("getwsidtoscan".equals(action))
		{
			scanType = "group";
			List<String> ids = new ArrayList<String>();
			// String.valueOf turns a missing wsId into the text null, which matches no id. Tokens
			// that are not digits or that have no Resources row are dropped, so 12;x;40 with only
			// 12 stored scans just 12.
			for (String id : String.valueOf(request.getParameter("wsId")).split(";"))
			{
				if (id.trim().matches("\\d+") && CoreDB.longValue("SELECT RESOURCEID FROM Resources WHERE RESOURCEID = ?", Long.valueOf(id.trim())) != null)
				{
					ids.add(id.trim());
				}
			}
			scanObjects = ids.toArray(new String[0]);
		}
		else if ("networkScan".equals(action) || form instanceof NetworkDiscoveryForm)
		{
			// A NetworkDiscoveryForm alone selects a network scan, whatever the action parameter
			// says.
			scanType = "network";
			String address = form instanceof NetworkDiscoveryForm && ((NetworkDiscoveryForm) form).getName() != null ? ((NetworkDiscoveryForm) form).getName().trim() : null;
			// The form's network name is looked up by address; without a name, the networkId
			// parameter is used directly.
			networkId = address != null ? CoreDB.longValue("SELECT NETWORKID FROM Network WHERE NETWORKADDRESS = ?", address) : Long.valueOf(request.getParameter("networkId"));
			if (networkId == null && !address.isEmpty())
			{
				networkId = CoreDB.insert("INSERT INTO Network (NETWORKADDRESS) VALUES (?) RETURNING NETWORKID", address);
			}
			// Targets come from the address stored under the final id, which also covers a network
			// inserted just above.
			scanObjects = networkAddresses(CoreDB.<String>value("SELECT NETWORKADDRESS FROM Network WHERE NETWORKID = ?", networkId));
		}
		else if ("scan".equals(action))
		{
			// Any scanType other than ou, in any case, gives a domain scan.
			scanType = "ou".equalsIgnoreCase(request.getParameter("scanType")) ? "ou" : "domain";
			scanObjects = domainForm.getSelectedList();
		}
		else
		{
			ServiceDeskUtil.addFailureMessage(request, "Invalid action triggered", true);
			return mapping.findForward("scanProgress");
		}
		// The key is the upper-cased scan type, then _SCAN_, then the current time in
		// milliseconds, for example DOMAIN_SCAN_ followed by that number.
		String key = scanType.toUpperCase() + "_SCAN_" + System.currentTimeMillis();
		String site = request.getParameter("siteId");
		final DomainScanner scanner = new DomainScanner(scanObjects, scanType, domainId, site, key, ServiceDeskUtil.getInstance().getUserId());
		scanner.setNetworkId(networkId);
		// Only domain and OU scans parse the domain id, since group and network scans may come
		// without one.
		if (!"network".equals(scanType) && !"group".equals(scanType))
		{
			scanner.setDomainId(Long.valueOf(domainId));
		}
		scanner.getAuditId();
		// The credential is read on the request thread and set on the scan thread, then cleared in
		// finally so that it does not outlive the scan.
		final Credential cred = AuthUtil.getUserCredential();
		Thread thread = new Thread(() -> {
			AuthUtil.setUserCredential(cred);
			try
			{
				// A runtime failure of the scan is logged under its key instead of ending the
				// thread unreported.
				scanner.startScan(session);
			}
			catch (RuntimeException ex)
			{
				LOGGER.log(Level.WARNING, "Scan " + key + " failed", ex);
			}
			finally
			{
				// Runs on success and failure alike, so a scan always leaves the running list when
				// its thread ends.
				CommonAssetUtil.getInstance().removeRunningScanDetail(key);
				AuthUtil.setUserCredential(null);
			}
		}, "AssetScan-" + key);
		thread.start();
		LOGGER.log(Level.INFO, "{0} scan {1} of {2} devices started", new Object[]{scanType, key, scanObjects == null ? "all" : scanObjects.length});
		request.setAttribute("scanKey", key);
		return mapping.findForward("scanProgress");
	}

	/**
	 * The addresses of a network scan: the hosts of a network address (one that its default
	 * netmask leaves as it is, for example 192.168.1.0), else the address or name itself.
	 */
	private static String[] networkAddresses(String network) throws Exception
	{
		if (network == null)
		{
			return new String[0];
		}
		String address = network.trim();
		// Anything other than four dotted numbers, such as a host name, is scanned as one target.
		if (!address.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
		{
			return new String[]{address};
		}
		String netmask = IpUtil.getDefaultNetMask(address);
		// An address that is not the network address of its default netmask is scanned as a single
		// host.
		if (!address.equals(IpUtil.getNetAddr(address, netmask)))
		{
			return new String[]{address};
		}
		long first = IpUtil.getAddrLong(address);
		long count = IpUtil.getNumIPs(address, netmask);
		// The first and last addresses of the range are left out: when getNumIPs gives 256, the
		// hosts are first + 1 through first + 254. A count of 2 or less gives none.
		String[] hosts = new String[(int) Math.max(0, count - 2)];
		for (int i = 0; i < hosts.length; i++)
		{
			hosts[i] = IpUtil.convertAddr(first + 1 + i);
		}
		return hosts;
	}
}
