/*
 * Runs the scheduled asset expiry checks once for each helpdesk in the MDH settings. Before the
 * checks, the helpdesk is bound to the current thread through MDHThreadLocal. The notification
 * status is refreshed, and then loan expiry, asset expiry and warranty expiry notifications are
 * sent in that order. The thread-local is cleared after each helpdesk, so the next iteration
 * starts from a clean context.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetLeaseExpiryNotificationTask implements Task {

    private Logger logger = Logger.getLogger(AssetLeaseExpiryNotificationTask.class.getName());

    public AssetLeaseExpiryNotificationTask() {
        logger.log(Level.INFO, "AssetLeaseExpiryNotificationTask instantiated. ");
    }

    @Override
    public void executeTask(TaskContext tc) {
        logger.log(Level.INFO, "AssetLeaseExpiryNotificationTask ---> executeTask() called ... ");
        try {
            // Each key of the settings map is taken as a helpdesk id. A key that is not a Long
            // fails the cast, which the per-helpdesk catch logs before the loop moves on.
            Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
            for (Object keyObj : helpdeskDetails.keySet()) {
                try {
                    Long helpdeskId = (Long) keyObj;
                    MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                    // The status refresh runs before any of the three checks and outside their own
                    // try blocks. If it fails, all three checks are skipped for that helpdesk.
                    AssetNotificationUtil.getInstance().populateAssetNotificationsStatus();
                    // Each notification type has its own try block, so a failure in one is logged
                    // and the remaining types still run for the same helpdesk.
                    try {
                        logger.log(Level.INFO, "Executing Asset Lease Expiry Notification in thread : {0}", Thread.currentThread().getName());
                        AssetNotificationUtil.getInstance().checkAndSendLoanExpiryNotification();
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, " Exception while trying to send notification for loan expiry of the assets.", ex.getMessage());
                    }
                    try {
                        logger.log(Level.INFO, "Executing Asset Expiry Notification in thread : {0}", Thread.currentThread().getName());
                        AssetNotificationUtil.getInstance().checkAndSendNotification("Notify_Asset_Expiry", false);
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, " Exception while trying to send notification for asset expiry of the assets.", ex.getMessage());
                    }
                    try {
                        logger.log(Level.INFO, "Executing Asset Warranty Expiry Notification in thread : {0}", Thread.currentThread().getName());
                        AssetNotificationUtil.getInstance().checkAndSendNotification("Notify_Asset_Warranty_Expiry", false);
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, " Exception while trying to send notification for warranty expiry of the assets.", ex.getMessage());
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while trying to send notification for expiry of the assets.{0}", new Object[]{e.getMessage()});
                } finally {
                    // The thread-local is removed whether the iteration succeeds or fails. This
                    // stops a later helpdesk, or a reused worker thread, from running under this
                    // helpdesk's details.
                    MDHThreadLocal.remove();
                }
            }
        } catch (final Exception e) {
            logger.log(Level.SEVERE, " Exception while trying to check for PO expiry");
        }
    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO, "AssetLeaseExpiryNotificationTask ---> stopTask() called ... ");
    }

}
