/*
 * Task-engine entry point that delegates the pruning of old audit records to ScanUtil and logs the
 * outcome. Any exception is caught and logged at INFO, so the task always returns normally.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanupAuditRecords  implements Task {

    private Logger logger = Logger.getLogger(CleanupAuditRecords.class.getName());

    /**
     * This task is used to cleanup the old audit records in database
     * @param tc
     */
    @Override
    public void executeTask(TaskContext tc) {
        logger.log(Level.INFO, "CleanupAuditRecords task called. Going to clean up audit records..");
        try {
            ScanUtil.getInstance().cleanupAuditRecords();
            logger.log(Level.INFO, "Audit records clean up completed.");
        } catch (final Exception e) {
            logger.log(Level.INFO, "Exception while cleaning up audit records.", e);
        }
    }

    /**
     * There is nothing to interrupt; the cleanup runs synchronously inside executeTask.
     */
    @Override
    public void stopTask() {
    }
}
