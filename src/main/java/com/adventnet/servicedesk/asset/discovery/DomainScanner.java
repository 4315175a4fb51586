/*
 * Runs one asset discovery scan for a network range or a domain, OU or group of machines, and
 * streams its progress to the browser as JavaScript calls stored in the HTTP session. startScan
 * starts a discovery thread and hands it a RequestsSentUpdater, whose callbacks update the shared
 * counters. Each callback goes through updateCount and updateScanStatus, which append a script
 * snippet to the session attribute WS_SCAN_PROGRESS_ plus the key. startScan blocks until the
 * total has been reported and the job manager no longer shows the scan as running. It then appends
 * taskDone() and sends the configured asset notifications.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.SDPJobManager;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

/**
 *
 * This class runs independent Scan threads for Domain/Group/IP Scans.
 */

public class DomainScanner {
	/**
	 * Counters changed only by RequestsSentUpdater callbacks; success, failed and excluded
	 * together form the processed total reported as updateCount(2, ...).
	 */
	private int requestCount = 0;
	private int successRequestCount = 0;
	private int failedRequestCount = 0;
	private int excludedRequestCount = 0;
	/**
	 * Total number of targets, set once by upDateTotalCount and used as the divisor for percent.
	 */
	private int count = 0;
	private int alreadyScanned = 0;
	private boolean isCompleted = false;
	/**
	 * True while updateCount is writing a snippet; startScan waits for it to clear before
	 * appending taskDone().
	 */
	private boolean flushing = false;
	private HttpSession session = null;
	private String scanType = "";
	private String[] scanObjects;

	/* Keep the names of already counted Workstations to avoid repetition*/
	HashSet<String> scannedObjects = new HashSet<String>();

	private String domainIDStr;
	/**
	 * Serves both as the audit token for this scan and as the suffix of the session attribute
	 * holding the progress script.
	 */
	private String key = "";
	private String site = null;
	private Long networkId = null;
	private int percent = 0;
	private long domainId;
	private long auditId;
	private Long userId = null;
	private String dcAPIKey = null;
	/**
	 * Gate for startScan, set only when the discovery thread reports the total count.
	 */
	private boolean responseReceived = false;
	/**
	 * While true, updateCount writes nothing to the session.
	 */
	boolean isLicenceMaxedOut = false;

	private static Logger logger = Logger.getLogger(DomainScanner.class.getName());

	/**
	 * Only stores its arguments; the audit token is registered later through getAuditId, and
	 * domain or network ids come through the setters.
	 */
	public DomainScanner(String[] scanObjects, String scanType, String domainID, String site, String key, Long userId) {
		try {
			this.scanType = scanType;
			this.scanObjects = scanObjects;
			this.domainIDStr = domainID;
			this.site = site;
			this.key = key;
			this.userId = userId;
		}
		catch(Exception ec) {
			throw new RuntimeException(ec.getMessage(), ec);
		}
	}

	public void setDCAPIKey(String str){
		this.dcAPIKey = str;
	}

	public void setNetworkId(Long networkId) {
		this.networkId = networkId;
	}

	// Setting the 'domainId' if the scan is EXECUTED AS A 'domain scan' AND is NOT a 'group scan'.
	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	/**
	 * Registers the key as an audit token with a discovery type chosen from scanType, matched
	 * case-insensitively. "network" records it as the last scan of networkId, "domain" and "ou" as
	 * the last scan of domainId, and anything else as a group scan. The matching setter must
	 * therefore be called first.
	 */
	public Long getAuditId() throws Exception {
		if (scanType.equalsIgnoreCase("network")) {
			Long auditId = DiscoveryUtil.getInstance().registerAuditToken(key, NodeDiscovery.getInstance().getDiscoveryTypeConstant("Network scan"), "Network scan");
			DiscoveryUtil.getInstance().updateLastScanForNetwork(networkId, auditId);
			this.auditId = auditId;
		} else if (scanType.equalsIgnoreCase("domain") || scanType.equalsIgnoreCase("ou")) {

			Long auditId = DiscoveryUtil.getInstance().registerAuditToken(key, NodeDiscovery.getInstance().getDiscoveryTypeConstant("Domain scan"), "Domain scan");
			DiscoveryUtil.getInstance().updateLastScanForDomain(domainId, auditId);
			this.auditId = auditId;

		} else {

			Long auditId = DiscoveryUtil.getInstance().registerAuditToken(key, NodeDiscovery.getInstance().getDiscoveryTypeConstant("List view scan"), "Group scan");
			this.auditId = auditId;
		}

		return this.auditId;
	}

	/**
	 * Blocks the calling thread for the whole scan. The helpdesk id in MDHThreadLocal is saved
	 * first and restored on both the normal and the exception path.
	 */
	public void startScan(HttpSession session) {
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();

		try {
			MDHThreadLocal.setUserId(userId);
			if(currHelpdeskId == null){
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			}
			AssetNotificationUtil anuObj = AssetNotificationUtil.getInstance();
			this.session = session;
			String accid = null;
			if(ServiceDeskUtil.getInstance().isMSPLicense()){
				// In MSP mode the session must carry persistentAccountId, which is passed on to
				// MSPDomainDiscovery.
				accid = session.getAttribute("persistentAccountId").toString();
			}
			// Clears the script left by any earlier scan under the same key, so the page starts
			// from an empty progress log.
			this.session.removeAttribute("WS_SCAN_PROGRESS_" + key);
			logger.log(Level.INFO,"SCANNER::Start scan called with scantype::: {0}", scanType);
			Long curTime = new Long(System.currentTimeMillis());
			String auditToken = key;

			String timeStamp = ""+curTime;

			// Add to RUNNING SCANS List that the scan has started.
			CommonAssetUtil.getInstance().addRunningScanDetail(auditToken, new Date().toLocaleString());

			Credential cred = AuthUtil.getUserCredential();

			// Network scans run NetworkDiscoveryThread; every other scanType goes through
			// getDomainDiscovery. Each discovery object receives a new RequestsSentUpdater bound
			// to this scanner.
			if (scanType.equalsIgnoreCase("network")) {
				NetworkDiscoveryThread ndh = new NetworkDiscoveryThread(scanObjects, new RequestsSentUpdater(), auditToken, site, networkId, userId,cred);
				ndh.start();
			} else {
				getDomainDiscovery(auditToken, accid, userId, cred);
			}

			// Polls every 3 seconds until upDateTotalCount has set responseReceived; without it
			// the job-status check below could run before the job is known.
			while (!responseReceived) {
				Thread.sleep(3000);
			}

			boolean wait = true;
			while(wait) {
				Thread.sleep(1000);
				// Keeps waiting while the job manager reports any status other than COMPLETED; a
				// null status is also treated as finished.
				String status = SDPJobManager.getProgressByAuditToken(auditToken);
				if( status!=null && !"COMPLETED".equals(status) ) {
					continue;
				}
				logger.log(Level.INFO, "Scan Completed, moving on to Notifications");
				wait = false;
			}
			while(flushing) {
				Thread.sleep(2000);
			}
			logger.log(Level.INFO,"Sending TASK DONE command");
			String pwOutput = " taskDone(); ";
			// taskDone() is appended last, after all counter snippets, so the page sees the final
			// counts before the completion call.
			updateScanStatus(pwOutput);

			boolean isNotify=ServiceDeskUtil.getInstance().getAssetNotification("Notify_Prohibited_Software");
			// The notifications all work on the resources recorded under this audit token, and
			// each one is sent only when its setting is enabled.
			ArrayList<Long> resourceIdList = anuObj.fetchResourceIdsByAuditToken(auditToken);
			if(isNotify) {
				// notify about prohibited software found in the scanned resources.
				anuObj.notifyProhibitedSoftware(resourceIdList);
			}
			isNotify=ServiceDeskUtil.getInstance().getAssetNotification("Notify_SW_Under_Compliance");
			if(isNotify) {
			    anuObj.notifyUnderCompliantSoftware(resourceIdList);
			}
			isNotify=ServiceDeskUtil.getInstance().getAssetNotification("Notify_Audit_Changes");
			if(isNotify) {
			    anuObj.notifyAuditChanges(auditToken);
			}
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
		}
		catch (Exception e) {
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Maps a callback kind to script text: 1 sends the total, 3 a success, 4 a failure, 5 a
	 * licence failure, 6 a request to fetch OUs again, 7 termination, and 8 an excluded device. No
	 * case handles 2, so for that kind only the flushing flag toggles. Kinds 3, 4, 5 and 8 also
	 * append updateCount(2, total), so with 3 successes and 1 failure a new success emits
	 * updateCount(3,3,...) followed by updateCount(2,4,...).
	 */
	private void updateCount(int counter, String wsName, String errStr, String errMsg) {
		if(!isLicenceMaxedOut){
		flushing = true;
            		switch (counter) {
			case 1: updateScanStatus(" updateCount(1,"+count+",'dummy','dummy','dummy'); ");
			break;

			case 3:
			//success request
			int total = successRequestCount+failedRequestCount+excludedRequestCount;
			percent = (total/count)*100;
			try{
			// Workstation names and messages go through encodeJS because they are placed inside
			// quoted JavaScript string arguments.
			StringBuffer st = new StringBuffer(" updateCount(3,"+successRequestCount+",'"+ XSSEncoder.getInstance().encodeJS(wsName) +"','dummy','dummy');");
			st.append(" updateCount(2,"+total+",'dummy','dummy','dummy'); ");
			updateScanStatus(st.toString());
			}catch(Exception e){e.printStackTrace();}
			break;

			case 4:
			//failed request
			total = successRequestCount+failedRequestCount+excludedRequestCount;
			percent = (total/count)*100;
			if(errMsg == null){
				errMsg = "Unknown Failure";
			}
			String errString = "ER_DISCOVERY_FAILURE";
			if(errStr != null){
				errString = errStr.trim();
			}
			try{
			// A missing message becomes "Unknown Failure" and a missing code ER_DISCOVERY_FAILURE;
			// a given code is trimmed.
			StringBuffer st = new StringBuffer(" updateCount(4,"+failedRequestCount+",'"+XSSEncoder.getInstance().encodeJS(wsName)+"','"+XSSEncoder.getInstance().encodeJS(errMsg)+"' , '"+XSSEncoder.getInstance().encodeJS(errString)+"'); ");
			st.append(" updateCount(2,"+total+",'dummy','dummy','dummy'); ");
			updateScanStatus(st.toString());
			}catch(Exception e){e.printStackTrace();}
			break;

			case 5:
			logger.log(Level.INFO,"Lincense maxed out...");
			total = successRequestCount+failedRequestCount+excludedRequestCount;
			percent = (total/count)*100;
			if(errMsg == null){
				errMsg = "Licence maxed out.";
			}
			errString = "ER_LICENSE_WSCOUNT_VIOLATION";
			if(errStr != null){
				errString = errStr.trim();
			}
			try{
			StringBuffer st = new StringBuffer(" updateCount(4,"+failedRequestCount+",'"+XSSEncoder.getInstance().encodeJS(wsName)+"','"+XSSEncoder.getInstance().encodeJS(errMsg)+"' , '"+XSSEncoder.getInstance().encodeJS(errString)+"'); ");
			st.append(" updateCount(2,"+total+",'dummy','dummy','dummy'); ");
			// Emits the same failure row as case 4, then licenceMaxedOut() so the page can react
			// to the licence limit.
			st.append(" licenceMaxedOut(); ");
			updateScanStatus(st.toString());
			}catch(Exception e){e.printStackTrace();}
			break;
			case 6://error case
			logger.log(Level.INFO,"Exception occured , Fetch OUs again...");
			updateScanStatus("updateCount(6, 0 ,'dummy','"+errStr+"','dummy');");
			break;

			case 7:
			// Termination carries no counts, only the kind 7 marker.
			updateScanStatus("updateCount(7, 0 ,'','');");
			break;

			case 8:
			try{
			total = successRequestCount+failedRequestCount+excludedRequestCount;
			percent = (total/count)*100;
			if(errStr == "")errStr = "dummy";
			StringBuffer st = new StringBuffer(" updateCount(8,"+excludedRequestCount+",'"+XSSEncoder.getInstance().encodeJS(wsName)+"','"+errStr+"','dummy');");
			st.append(" updateCount(2,"+total+",'dummy','dummy','dummy'); ");
			updateScanStatus(st.toString());
			}catch (Exception e) {
			}
			break;

		}
		// Cleared whether or not a snippet was written, so startScan's wait loop can finish.
		flushing = false;
	}

	}

	private RequestsSentUpdater rsu = null;

	/**
	 * Inner class, so every instance reads and writes the outer scanner's counters, scannedObjects
	 * and flags. The discovery thread calls these methods while startScan sleeps.
	 */
	class RequestsSentUpdater implements ScanCountUpdater {
		public RequestsSentUpdater() {
		}

		/**
		 * Increments requestCount, but kind 2 matches no case in updateCount, so nothing is
		 * written to the session.
		 */
		public void upDateRequestCount(String wsName) {
			requestCount++;
			updateCount(2, wsName, "", "");
		}

		public void upDateFailedRequestCount(String wsName, String errStr, String errMsg) {
			// Only the first report for a workstation name counts; later success, failure or
			// exclusion reports for the same name are ignored.
			if(scannedObjects == null || ((scannedObjects != null) && !scannedObjects.contains(wsName))) {
				scannedObjects.add(wsName);
				failedRequestCount++;
				// A licence count violation takes kind 5, which adds the licence marker; every
				// other failure takes kind 4.
				if(errStr != null && errStr.equals("ER_LICENSE_WSCOUNT_VIOLATION")){
					logger.log(Level.INFO,"License maxed out !!!!!");
					updateCount(5, wsName, errStr, errMsg);
				}else{
					updateCount(4, wsName, errStr, errMsg);
				}
			}
		}

		public void upDateSuccessRequestCount(String wsName) {
			if(scannedObjects == null || ((scannedObjects != null) && !scannedObjects.contains(wsName))) {
				scannedObjects.add(wsName);
				successRequestCount++;
				updateCount(3, wsName, "", "");
			}
		}

		public void upDateExcludedRequestCount(String wsName, boolean isScanDisabled){
			if(scannedObjects == null || ((scannedObjects != null) && !scannedObjects.contains(wsName))) {
				// isScanDisabled true reports STATE_SCAN_DISABLED, false reports DEVICE_EXCLUDED,
				// and the code is passed as errStr for kind 8.
				String errMsg = "STATE_SCAN_DISABLED";
				scannedObjects.add(wsName);
				if(!isScanDisabled) {
					errMsg = "DEVICE_EXCLUDED";
				}
				excludedRequestCount++;
				logger.log(Level.INFO,"Requestsend updater ecludeRequestCount: {0}", excludedRequestCount);

				updateCount(8, wsName, errMsg, "");
			}
		}

		/**
		 * Sets count before releasing startScan's first wait, and emits the total via kind 1.
		 */
		public void upDateTotalCount(int requests) {
			responseReceived = true;
			count = requests;
			updateCount(1, "", "", "");
		}

		public void actionCompleted(boolean completed) {
		}

		/**
		 * Counts as a success without adding the name to scannedObjects, so a later report for
		 * that name can still be counted.
		 */
		public void alreadyScanned(String wsName) {
				successRequestCount++;
				updateCount(3, wsName, "", "");
		}


		/**
		 * Only the FETCHOUS_AGAIN code produces output; any other error string is dropped.
		 */
		public void updateErrors(String errStr) {
			if(errStr != null && errStr.equals("FETCHOUS_AGAIN")) {
				updateCount(6, "", errStr, "");
			}


		}

		public void updateScanTermination(){
			updateCount(7, "", "", "");
		}
	}


	/**
	 * Returns the script accumulated so far, or an empty buffer when the attribute is absent or
	 * empty.
	 */
	private StringBuffer getOperations() {
		String str = "";
		str = (String) session.getAttribute("WS_SCAN_PROGRESS_" + key);
		if (str != null && !str.equals(""))
			return new StringBuffer(str);
		else
			return new StringBuffer();
	}

	private void setOperations(StringBuffer sb) {
		session.setAttribute("WS_SCAN_PROGRESS_" + key, sb.toString());
	}

	/**
	 * Synchronized because several callbacks may append at once; the read, append and write back
	 * must not interleave, or a snippet would be lost.
	 */
	public synchronized void updateScanStatus(String str) {
		logger.log(Level.INFO,"SCRIPT CODE >> {0}", new Object[]{str});
		StringBuffer sb = getOperations();
		sb.append(str);

		setOperations(sb);
	}

	/**
	 * Picks MSPDomainDiscovery under an MSP licence and DomainDiscovery otherwise, then starts it
	 * and returns without waiting for it.
	 */
	public void getDomainDiscovery(String auditToken, String accid, Long userId, Credential cred) throws Exception{
		DomainDiscovery dd = null;
			if(ServiceDeskUtil.getInstance().isMSPLicense()) {
				dd = new MSPDomainDiscovery(scanObjects, new RequestsSentUpdater(), scanType, domainIDStr, auditToken, site, accid, userId, cred, dcAPIKey);
			}
			else {
				dd = new DomainDiscovery(scanObjects, new RequestsSentUpdater(), scanType, domainIDStr, auditToken, site, dcAPIKey, userId, cred);
			}
			dd.start();
	}
}
