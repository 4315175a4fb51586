/*
 * Turns the result map of a node scan into ScanCountUpdater counter updates. Calls are serialized
 * on the listener instance, so concurrent scan threads update the counts one at a time. A true
 * SUCCESS value counts as a success. Otherwise SCANSTATUS picks termination, exclusion or failure.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.servicedesk.asset.discovery.ScanCountUpdater;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiscoverNodeListener {
        
    Logger logger = Logger.getLogger(DiscoverNodeListener.class.getName());
    private ScanCountUpdater scu = null;

    public DiscoverNodeListener(ScanCountUpdater scu) {
        this.scu = scu;
    }

    /**
     * With this constructor scu stays null, so notifyListener reads the map but updates nothing,
     * not even the error log.
     */
    public DiscoverNodeListener() { }

    public void notifyListener(Object obj) {
        synchronized (this) {
            
            HashMap os               = (HashMap)obj;
            Boolean bool = (Boolean)os.get("SUCCESS");
            // A missing SUCCESS value counts as a failure, the same as Boolean.FALSE.
            if(bool !=null && bool){
                if(scu != null) {
                    scu.upDateSuccessRequestCount((String)os.get("WORKSTATIONNAME"));
                }
            }
            else{
                String errStr            = (String)os.get("ERRORSTRING");
                String errMsg            = (String)os.get("ERRORMESSAGE");
                String scanStat          = (String)os.get("SCANSTATUS");
                if(scu != null) {
                    // The status comparisons ignore case, so "STOP" and "Stop" both end the scan.
                    if(scanStat != null && "stop".equalsIgnoreCase(scanStat)) {
                        scu.updateScanTermination();
                    }
                    else if(scanStat != null && "excluded".equalsIgnoreCase(scanStat)) {
                        String error = "Device excluded during scan :"+(String)os.get("WORKSTATIONNAME");
                        // A failure to write the error log is only logged, so the excluded count
                        // is still incremented.
                        try {
                            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", error, "-");
                        }
                        catch(Exception e) {
                            logger.log(Level.INFO, "Exception while addRow in errorLog: {0}",e);
                        }
                        scu.upDateExcludedRequestCount((String)os.get("WORKSTATIONNAME"), false);
                    }
                    else {
                        // Any other status, null included, counts as a failure and passes along
                        // the ERRORSTRING and ERRORMESSAGE values from the map.
                        scu.upDateFailedRequestCount((String)os.get("WORKSTATIONNAME"), errStr, errMsg);
                    }
                }

            }
        }
    }
}
