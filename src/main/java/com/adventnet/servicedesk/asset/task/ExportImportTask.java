/*
 * Schedules the UpdateRemoteData task on the task engine instead of doing the export itself. It
 * does nothing while ScanUtil.isRemoteDataProcessing is set, and skips a run, with only a log
 * line, while scheduled compliance calculation is running.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ExportImportTask implements Task {

    private Logger logger = Logger.getLogger(ExportImportTask.class.getName());

    public void executeTask(TaskContext tc) {
        try{
            
            // This check comes before the compliance check, so while remote processing is active
            // not even the skip message is logged.
            if(ScanUtil.isRemoteDataProcessing){
                return;
            }
            if(!ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()){
                logger.log(Level.INFO,"Executing Export and Import task in thread : {0}", Thread.currentThread().getName());
                ResourcesUtil rUtil = ResourcesUtil.getInstance();
                Scheduler sc = rUtil.getTaskEngine();
                // The work runs asynchronously, so executeTask returns before the export finishes,
                // and failures inside UpdateRemoteData are not caught here.
                sc.executeAsynchronously(rUtil.getTaskClassName("UpdateRemoteData"), 10L, null, null, new Integer(-1), null, "Asset");
            }
            else{
                logger.log(Level.INFO,"schedule compliance is running when ExportImportTask ---> execute.");
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception while exporting and pushing data to central server.", e);
        }
    }

    public void stopTask() {
        
    }
}
