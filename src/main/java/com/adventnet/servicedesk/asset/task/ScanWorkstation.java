/*
 * Runs one scheduled scan of a single workstation described by the task context's user map, inside
 * the helpdesk named by that map. executeTask only delegates to scanWorkstation and logs what
 * escapes it. scanWorkstation loads the helpdesk into MDHThreadLocal, tags the thread name, asks
 * NodeDiscovery to scan the device, and turns scan failures into Inventory error-log entries
 * through addErrorLog. When the map marks this workstation as the last of the run, it also sends
 * the asset notifications tied to the run's shared audit token. The finally block restores the
 * thread name and clears MDHThreadLocal, so a pooled thread carries no helpdesk state into its
 * next task.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScanWorkstation implements Task {

	private Logger logger = Logger.getLogger(ScanWorkstation.class.getName());

	@Override
    public void executeTask(TaskContext context) {
		try {
			scanWorkstation(context);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while scanning workstation.", e);
		}
	}

	private void scanWorkstation(TaskContext context) throws Exception {
		logger.log(Level.INFO, "Schedule workstation task called. Going to scan workstations.");
		String threadName = Thread.currentThread().getName();
		try {
			// The user object must be a HashMap; a missing map or a wrong value type throws here
			// and lands in the outer catch, while the finally block still runs.
			HashMap envObject = (HashMap) context.getUserObject();
			Long currHelpDeskId = (Long) envObject.get("HELPDESKID");
			MDHThreadLocal.loadHelpdeskDetails(currHelpDeskId);
			// An unknown or null HELPDESKID leaves no helpdesk loaded, so the default helpdesk id
			// is used and the scan still runs in some helpdesk context.
			if(MDHThreadLocal.getHelpdesk() == null){
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			}
			// The tag is added only when absent, so a name already carrying it is not extended
			// twice.
			if(threadName.indexOf("ScanWorkstation") < 0){
				logger.log(Level.INFO, "Executing DiscoverNode in thread : {0}", threadName);
				Thread.currentThread().setName(threadName+":ScanWorkstation");
			}
			Long wsId = (Long) envObject.get("WORKSTATIONID");
			String wsName = (String) envObject.get("WORKSTATIONNAME");
			String auditToken = (String) envObject.get("AUDIT_TOKEN");
			// Only the exact string "true" marks the last workstation; null or any other value
			// means more scans follow.
			String isLastWs = (String) envObject.get("LAST_WS_TO_SCAN");
			try {
				if(wsId != null) {
					logger.log(Level.INFO, "Going to invoke scan workstation for id : {0}", wsId);
					NodeDiscovery.getInstance().scanDevice(wsId, auditToken, null, "Schedule scan");
					logger.log(Level.INFO, "Scan for the workstation with id : {0} completed.", wsId);
				}
				else {
					logger.log(Level.SEVERE, "Workstation identifier is missing for scanning.");
				}
			}
			catch(ServiceDeskException se) {	
				// The numeric error code is mapped to its key. An excluded device gets an
				// exclusion entry and then also falls into the generic branch below, while the
				// scan-disabled state only records its own note and is not rethrown.
				String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(se.getErrorCode()));
				if (errorString.equals("ER_WS_EXCLUDED")) {
					ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Device excluded during schedule scan:" + wsName, "-");
				}
				if (!errorString.equals("ER_STATE_SCAN_DISABLED")) {
					se.printStackTrace();
					addErrorLog(se, wsId, wsName);
					// Rethrowing jumps to the outer catch, which only prints it. For the last
					// workstation the error is kept here instead, so the notification block below
					// still runs for the whole run.
					if (!"true".equals(isLastWs)) {
						throw se;
					}
				} else {
					ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Device excluded during schedule scan as the device is in a resource state for which scan is disabled:" + wsName, "-");
				}
			}
			catch(DataAccessException dae) {
				dae.printStackTrace();
				addErrorLog(dae, wsId, wsName);
			}
			catch(Exception e) {
				e.printStackTrace();
				addErrorLog(e, wsId, wsName);
			}

			try {
				// Runs once per run, on the last workstation; each of the three notification types
				// is sent only if its own setting is on, and the prohibited and compliance checks
				// cover every resource recorded under the shared audit token.
				if(isLastWs != null && "true".equals(isLastWs)) {
					boolean isSwComplianceNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_SW_Under_Compliance");
					boolean isAuditChangesNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_Audit_Changes");		
					boolean isProhibitedSwNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_Prohibited_Software");  //NO I18N
					
					//Notification
					AssetNotificationUtil anuObj = AssetNotificationUtil.getInstance();
					ArrayList<Long> resourceIdList = anuObj.fetchResourceIdsByAuditToken(auditToken);
					if(isProhibitedSwNotify){    //No I18N
						anuObj.notifyProhibitedSoftware(resourceIdList); 
						
					}
					if(isSwComplianceNotify){
						anuObj.notifyUnderCompliantSoftware(resourceIdList);
					}
					if(isAuditChangesNotify){
						anuObj.notifyAuditChanges(auditToken);
					}
				}
			}
			catch(Exception ne) {
				// Notification failures are only logged; the scan itself has already finished by
				// this point.
				String message = "Workstations successfully scanned. But problem while sending Notifications";
				logger.log(Level.SEVERE, message, ne);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally{
				Thread.currentThread().setName(threadName);
				MDHThreadLocal.remove();
		}
	}
	
	/**
	 * The error code comes from a DataAccessException or ServiceDeskException and stays 0 for
	 * other exceptions. For example, name PC1 and id 5 give "Exception on scanning workstation :
	 * PC1 (workstation id : 5)", and any looked-up message is appended with no separator.
	 */
	private void addErrorLog(Exception e, Long wsId, String wsName) throws Exception {
		int errorcode = 0;
		if(e instanceof DataAccessException) {
			DataAccessException dae = (DataAccessException) e;
			errorcode = dae.getErrorCode();
		}
		if(e instanceof ServiceDeskException) {
			ServiceDeskException se = (ServiceDeskException) e;
			errorcode = se.getErrorCode();
		}
    	String exceptionStr = "Exception on scanning workstation : ";
    	if(wsName != null) {
    		exceptionStr = exceptionStr+wsName+" (workstation id : "+wsId+")";
    	}
    	else {
    		exceptionStr = exceptionStr+" workstation id : "+wsId;
    	}
        logger.log(Level.SEVERE, exceptionStr, e);
        String errmsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorcode);
		if(errmsg != null) {
			exceptionStr = exceptionStr+errmsg;
		}
		ServiceDeskUtil.getInstance().populateErrorLog("Inventory", exceptionStr, "-"); //NO I18N
    }

	@Override
	public void stopTask() {		
	}

}
