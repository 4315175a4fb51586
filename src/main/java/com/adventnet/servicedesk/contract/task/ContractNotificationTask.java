/*
 * Scheduled task that, on each run, walks every helpdesk in MDHSettings, binds that helpdesk to
 * the current thread and asks the shared ContractNotification instance to check contract expiry
 * for it. The thread-local binding is cleared after each helpdesk whether or not its check failed,
 * so one failing helpdesk does not stop the others. After the loop, backup data deletion runs once
 * in its own try block, so it still runs when contract checks fail. stopTask only logs.
 */
package com.adventnet.servicedesk.contract.task;

import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.contract.util.ContractNotification;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task to check for the nearing end of the contracts in every helpdesk and
 * escalate them. Also checks for deleting scheduled backup data.
 */
public class ContractNotificationTask implements Task
{
    private Logger logger = Logger.getLogger(ContractNotificationTask.class.getName());
    private ContractNotification contractNotification = null;

    
    /**
     * Constructor initializes the ContractNotificationTask object.
     */
    public ContractNotificationTask() {
        contractNotification = ContractNotification.getInstance();
        logger.log(Level.INFO, "ContractNotificationTask ---> Constructor called ...");
    }
    
    
    /**
     * This method gets executed at the scheduled frequency.
     * @param context
     */
    public void executeTask(TaskContext context)
    {
    	logger.log(Level.INFO, "ContractNotificationTask ---> executeTask() called ... ");
        Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
        for (Object keyObj : helpdeskDetails.keySet()) {
            try {
                // The map keys are cast to Long helpdesk IDs; a key of another type throws here,
                // lands in the catch below and skips only that helpdesk.
                MDHThreadLocal.loadHelpdeskDetails((Long) keyObj);
                logger.log(Level.INFO, "Executing Contract Notification in thread : {0}", Thread.currentThread().getName());
                contractNotification.checkForContractExpiry();
            } catch(Exception e) {
                logger.log(Level.SEVERE, " Exception while trying to check for contract expiry");
            } finally {
                // Runs after success or failure, so neither the next iteration nor the backup
                // deletion below runs with this helpdesk's context.
                MDHThreadLocal.remove();
            }
        }
        logger.log(Level.INFO, "Going to check deleting scheduled backup data.");
        try {
        	AdminUtil.getInstance().deleteBackupData();
        } catch(Exception e) {
        	logger.log(Level.SEVERE, "Exception while deleting backup schedule", e);
        }
    }

    
    /**
     * On stopping the task.
     */
    public void stopTask()
    {
		logger.log(Level.INFO, "ContractNotificationTask ---> stopTask() called ... ");
    }
}
