/*
 * Scans a single device described by the HashMap user object of the TaskContext. It first sets up
 * the thread context: a default helpdesk if none is bound, plus the user id and credential. Map
 * flags then choose the mode: mobile, IP (network) discovery, group (list view) discovery, trigger
 * scan, or an XML-based scan. Network and list view scans are tracked as an SDP job, which each
 * outcome closes with SUCCESS, SCAN_EXCLUDED, SCAN_DISABLED or FAILED. The thread name and
 * helpdesk id are restored in finally, and success is written back into the same map under
 * SUCCESS.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.MobileDiscoveryUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.SDPJobManager;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public class DiscoverNode implements Task{

    private static Logger logger = Logger.getLogger(DiscoverNode.class.getName());

    public void executeTask(TaskContext tc) {
        discover(tc);
    }

    /**
     * Returns a device id only for non-default (XML-based) scans. Mobile scans, default scans and
     * failures return null.
     */
    public Long discover(TaskContext tc) {
        Long wsId = null;
        HashMap os = null;
        String threadName = Thread.currentThread().getName();
        // The caller's helpdesk is saved so the finally block can put it back, including a null
        // value when none was bound.
        Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
        SDPJobManager jobManager = new SDPJobManager(); 
        Long sdpJobId = null;
        try{
            if (currHelpdeskId == null) {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }
            String workstation  = null;
            String site = null;
            String networkIdStr = null;
            String auditToken = null;
            Document xmlDocument = null;
            boolean isDefaultScan = true;
            String scanType = null;
            Boolean isAgentScan = null;
            DiscoveryObject disObj = null;
            Long dcJobID = null;
            Long dcResourceId = null;
            // The user object must be a HashMap. A missing or wrongly typed object fails before
            // the inner try, so the outer catch handles it.
            os = (HashMap)tc.getUserObject();
            Long userID = (Long)os.get("userID");
            logger.log(Level.INFO, "userID :: {0}", new Object[]{userID});
            if(userID != null) {
                MDHThreadLocal.setUserId(userID);
            }
            Credential cred = (Credential)os.get("cred");
            if(cred != null) {
                AuthUtil.setUserCredential(cred);
            }

            try {
                scanType = (String)os.get("SCAN_TYPE");

                // Any non-null ISMOBILEDEVICE value selects this branch. It returns early and
                // skips job tracking and the SUCCESS flag, although the finally block still
                // restores the thread context.
                if(os.get("ISMOBILEDEVICE") != null) {

                    xmlDocument = (Document)os.get("XML_DOC");
                    MobileDiscoveryUtil.getInstance().handleMobileScan(xmlDocument);
                    return null;

                }
                else {
                    // The branches are checked in order: IPDISCOVERY, then GROUPDISCOVERY, then
                    // the SCAN_TYPE values. Overwriting scanType here with "Network scan" is what
                    // later opens an SDP job for this device.
                    if (os.get("IPDISCOVERY") != null) {
                        // The check runs against the saved original name, so a thread already
                        // tagged NETWORK is not tagged twice.
                        if (threadName.indexOf("NETWORK")<0) {
                            Thread.currentThread().setName(threadName +":NETWORK");
                        }
                        workstation  = (String)os.get("WORKSTATIONNAME");
                        networkIdStr = (String)os.get("NETWORKID");
                        isAgentScan = (Boolean)os.get("ISAGENTSCAN");
                        auditToken = (String) os.get("AUDIT_TOKEN");
                        scanType = "Network scan";
                    }
                    else if (os.get("GROUPDISCOVERY") != null) {
                        if (threadName.indexOf("LISTVIEW")<0) {
                            Thread.currentThread().setName(threadName +":GROUP");
                        }
                        workstation  = (String)os.get("WORKSTATIONNAME");
                        auditToken = (String) os.get("AUDIT_TOKEN");
                        scanType = "List view scan";
                    }
                    else if(scanType != null && scanType.equals("TRIGGER_SCAN")) {
                        workstation  = (String)os.get("WORKSTATIONNAME");
                    }
                    else if (scanType != null && (scanType.equals("Standalone audit") || scanType.equals("Script scan") || os.get("IS_NON_SDP_SCAN") != null)) {
                        if (threadName.indexOf("XML")<0) {
                            Thread.currentThread().setName(threadName +":XML");
                        }
                        isDefaultScan = false;
                        workstation  = (String) os.get("WORKSTATIONNAME");
                        xmlDocument = (Document) os.get("XML_DOC");
                        // For non-SDP scans, an explicit AUDIT_TOKEN takes precedence. The agent
                        // flag is read only when no token is given and the type is "UEM Agent".
                        if(os.get("IS_NON_SDP_SCAN") != null && os.get("AUDIT_TOKEN") != null) {
                            auditToken = os.get("AUDIT_TOKEN").toString();
                        } else if (os.get("IS_NON_SDP_SCAN") != null && scanType.equals("UEM Agent")) {
                            isAgentScan = (Boolean) os.get("ISAGENTSCAN");
                        }
                    }

                    site  = (String)os.get("SITE");
                    ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                    // The site is taken from the XML only under an MSP license and only when the
                    // map did not already supply one.
                    if (sdUtil.isMSPLicense() && (xmlDocument != null && site == null))
                    {
                        site = MSPFactory.getMSPDeskUtil().getSiteFromXML(xmlDocument);
                    }
                    Long networkId = null;
                    // "-1" means no network. For example, "12" becomes 12L and "-1" leaves null. A
                    // non-numeric string throws NumberFormatException, which the inner generic
                    // catch reports as FAILED.
                    if(networkIdStr != null && !"-1".equals(networkIdStr)) {
                        networkId = Long.parseLong(networkIdStr);
                    }
                    Long siteId = null;
                    if(site != null && !"-1".equals(site)) {
                        siteId = Long.parseLong(site);
                    }
                    disObj = new DiscoveryObject(workstation);
                    
                    // Only network and list view scans start an SDP job. For every other scan,
                    // sdpJobId stays null in all later completeJob calls.
                    if (scanType != null && (scanType.equals("Network scan") || scanType.equals("List view scan"))) {
                    	Long devId = disObj.getDeviceId();
                    	sdpJobId = jobManager.startJob(devId, workstation, DiscoveryUtil.getInstance().getAuditTokenId(auditToken), null);
                    }                    
                    
                    if(isDefaultScan) {
                        // The agent flag is applied only when the map supplied one; otherwise the
                        // DiscoveryObject keeps its own setting.
                        if (isAgentScan != null) {
                            disObj.setIsScanUsingAgentInNetworkScan(isAgentScan);
                        }
                        if ("List view scan".equals(scanType)) {
                            NodeDiscovery.getInstance().scanDevice(disObj, null, null, networkId, siteId, false, auditToken, scanType);
                            jobManager.completeJob(sdpJobId, null, "SUCCESS", null, null, disObj.getAuditId());
                        }
                        else {
                            NodeDiscovery.getInstance().scanDevice(disObj, null, null, networkId, siteId, false, auditToken, scanType);
                            jobManager.completeJob(sdpJobId, null, "SUCCESS", null, null, disObj.getAuditId());
                        }
                    }
                    else {
                        // The DC resource and job ids are read from the XML before the scan, so
                        // the catch blocks can report them if scanDevice fails.
                        dcResourceId = XMLUtil.getInstance().getOtherAppMachineId(xmlDocument);
                        dcJobID = XMLUtil.getInstance().getDCJobId(xmlDocument);
                        NodeDiscovery.getInstance().scanDevice(disObj, xmlDocument ,siteId, auditToken, scanType);
                        wsId = disObj.getDeviceId();
                        logger.log(Level.INFO, "wsId :: {0}", new Object[]{wsId});
                    }
                    // The key set here is the same one DiscoverNodeListener.notifyListener reads
                    // to count a success.
                    os.put("SUCCESS", Boolean.TRUE);
                }
            }
            catch (ServiceDeskException ae) {
            	logger.log(Level.INFO, "workstation ID in exception {0}", new Object[]{disObj.getDeviceId()});
                String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
                logger.log(Level.SEVERE, "Error String : {0}", errorStr);

                String errorString= ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
                String comments = "/"+workstation+" : "+ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorStr);
                
                if(errorString.equals("ER_WS_EXCLUDED"))
                {
                	jobManager.completeJob(sdpJobId, dcJobID, "SCAN_EXCLUDED", disObj.getDeviceId(), null, null, dcResourceId);
                }
                else if(errorString.equals("ER_STATE_SCAN_DISABLED"))
                {
                	jobManager.completeJob(sdpJobId, dcJobID, "SCAN_DISABLED", disObj.getDeviceId(), null, null, dcResourceId);
                }
                else if (errorStr != null)
                {
                    jobManager.completeJob(sdpJobId, dcJobID, "FAILED", disObj.getDeviceId(), null, disObj.getAuditId(), dcResourceId);
                }

                ServiceDeskUtil.getInstance().populateErrorLog("Inventory", comments, "-");                
            }
            catch (Exception e) {
                e.printStackTrace();
                jobManager.completeJob(sdpJobId, dcJobID, "FAILED", disObj.getDeviceId(), null, disObj.getAuditId(), dcResourceId);
                String comments = "/"+workstation+" : "+"Problem while discovering the workstation.";
                logger.log(Level.SEVERE, comments, e);

                ServiceDeskUtil.getInstance().populateErrorLog("Inventory", comments, "-");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while discovering workstation. {0}", e);
            try {
                jobManager.completeJob(sdpJobId, null, "FAILED", null, null, null);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        finally {
            Thread.currentThread().setName(threadName);
            MDHThreadLocal.setHelpdeskId(currHelpdeskId);
        }
        logger.log(Level.INFO, "Discover Node task completed");
        return wsId;
    }


    
    public void stopTask() {
    }
}
