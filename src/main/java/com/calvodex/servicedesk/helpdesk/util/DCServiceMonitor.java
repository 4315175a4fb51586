/*
 * Tracks, in one shared instance created on first use, whether the DC server is known to be
 * reachable. The first up notification marks it reachable, starts the startup sync through
 * DCBundlingUtil and records a line in the error log.
 */
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DCServiceMonitor {

    private static Logger logger = Logger.getLogger(DCServiceMonitor.class.getName());

    private static DCServiceMonitor serviceMonitor = null;

    private boolean isDCReachable = false;

    private boolean isBacklogSyncing = false;

    private DCServiceMonitor(){

    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static DCServiceMonitor getInstance(){
        if(serviceMonitor == null){
            serviceMonitor = new DCServiceMonitor();
        }
        return serviceMonitor;
    }

    public boolean isDCReachable() throws Exception {
        logger.log(Level.INFO, "isDCReachable :: {0}", isDCReachable);

        return isDCReachable;
    }

    /**
     * To perform the actions like sync when the service is started
     */
    public void notifyDCServiceIsUp() throws Exception {

        notifyDCServiceIsUp(true);
    }

    /**
     * to perform the actions like sync when the service is started
     */
    public void notifyDCServiceIsUp(Boolean isSyncRequired) throws Exception {
        // Work happens only while the flag is false. No method of this class sets it back to
        // false, so only the first notification on this instance triggers the sync and the log
        // entry.
        if(!isDCReachable) {
            isDCReachable = true;

            DCBundlingUtil.getInstance().handleDCSyncForStartUp();

            // If writing the log entry fails, the failure is logged and swallowed, so the
            // reachable flag stays set and the sync already started is not undone.
            try {
                ServiceDeskUtil.getInstance().populateErrorLog("Inventory", DCBundlingUtil.getInstance().getIntegProdName() + " serve is up", "");
            } catch (Exception e) {
                logger.log(Level.INFO, "Error in updating dc server up to systemlog");
            }
        }
    }
}
