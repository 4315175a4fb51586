package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled task that deletes old ErrorLog rows and their attachments in batches, using limits
 * read from global configuration.
 */
public class ErrorlogCleanupScheduleTask implements Task {

    private Logger logger = Logger.getLogger(ErrorlogCleanupScheduleTask.class.getName());
    /**
     * ERRORLOG_CLEANUP_TASK and CLEANUP_TASK are the categories passed as the second argument to
     * getGlobalConfigValue. The remaining constants are the parameter names looked up within them.
     */
    public static final String ERRORLOG_CLEANUP_TASK = "ERRORLOG_CLEANUP_TASK";
    public static final String CLEANUP_ERROR_LOG_LIMIT = "CLEANUP_ERROR_LOG_LIMIT";
    public static final String CLEANUP_TASK = "CLEANUP_TASK";
    public static final String ERROR_RETAIN_DAYS = "ERROR_RETAIN_DAYS";
    public static final String BATCH_SIZE = "BATCH_SIZE";

    @Override
    public void executeTask(TaskContext context) {
        logger.log(Level.INFO, "ErrorlogCleanupScheduleTask inside executeTask()...");
        try {
            if (!isErrorlogCleanupEnabled()) {
                logger.log(Level.INFO, " Errorlog Cleaning is disabled.");
                return;
            }
            cleanErrorLogs();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while executing ErrorlogCleanupScheduleTask", e);
        }
        logger.log(Level.INFO, "ErrorlogCleanupScheduleTask execution completed...");
    }

    /**
     * Attachments are removed first because their query filters on the joined ErrorLog columns.
     * Once the ErrorLog rows are deleted, those attachments would no longer match and would be
     * left behind.
     */
    private void cleanErrorLogs() throws Exception {
        Criteria deleteCriteria = getErrorLogCleanupCriteria();
        cleanUpErrorLogAttachments(deleteCriteria);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ErrorLog"));
        int batchSize = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(BATCH_SIZE, ERRORLOG_CLEANUP_TASK));

        // A batch size of 0 deletes all matching rows in a single call
        if (batchSize == 0) {
            DataAccessUtil.getInstance().delete(deleteCriteria);
            return;
        } else if (batchSize < 0) {
            // Any negative batch size falls back to 10000 rows per batch.
            batchSize = 10000;
        }

        int batchCount = 0;
        selectQuery.addSelectColumn(Column.getColumn("ErrorLog", "ERRORLOGID"));
        selectQuery.addSelectColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"));
        selectQuery.addSelectColumn(Column.getColumn("ErrorLog", "TYPE"));
        selectQuery.setCriteria(deleteCriteria);
        // Each pass re-runs the same query from offset 0. Rows deleted in the previous pass no
        // longer exist, so every fetch returns the next batch of still-matching rows, and the loop
        // ends when a fetch comes back empty.
        selectQuery.setRange(new Range(0, batchSize));
        // Ascending ERRORLOGID order makes each batch take the lowest remaining ids first.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ErrorLog", "ERRORLOGID"), true));

        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        while (dataObject != null && !dataObject.isEmpty() && dataObject.containsTable("ErrorLog")) {
            // A null criteria marks every ErrorLog row in the fetched DataObject for deletion, and
            // update then persists those deletions.
            dataObject.deleteRows("ErrorLog", (Criteria) null);
            DataAccessUtil.getInstance().update(dataObject);
            dataObject = DataAccessUtil.getInstance().get(selectQuery);
            // batchCount is logged before it is incremented, so the first batch is reported as 0.
            logger.log(Level.INFO, "Completed Deletion of ErrorLogs batchCount : " + batchCount);
            batchCount++;
        }
    }

    private void cleanUpErrorLogAttachments(Criteria deleteCriteria) throws Exception {
        logger.log(Level.INFO, "Inside cleanUpErrorLogAttachments");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ErrorLogAttachments"));
        // The left join attaches each attachment row to its ErrorLog row, so the ErrorLog-based
        // delete criteria can select which attachments to remove.
        selectQuery.addJoin(new Join("ErrorLogAttachments", "ErrorLog", new String[]{"ERRORLOGID"}, new String[]{"ERRORLOGID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ErrorLogAttachments", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ErrorLog", "ERRORLOGID"));
        selectQuery.addSelectColumn(Column.getColumn("ErrorLog", "TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"));
        selectQuery.setCriteria(deleteCriteria);
        int batchSize = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(BATCH_SIZE, ERRORLOG_CLEANUP_TASK));
        if (batchSize < 0) {
            batchSize = 10000;
        }
        // With a batch size of 0 no range is set, so all matching attachments are fetched and
        // deleted in one pass. The next fetch then returns empty.
        if (batchSize != 0) {
            selectQuery.setRange(new Range(0, batchSize));
        }
        int batchCount = 0;
        Iterator rowIterator;
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        while (dataObject != null && !dataObject.isEmpty() && dataObject.containsTable("ErrorLogAttachments")) {
            rowIterator = dataObject.getRows("ErrorLogAttachments");
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                // The stored attachment is deleted through AttachmentUtil for each row before the
                // ErrorLogAttachments rows themselves are removed below.
                AttachmentUtil.getInstance().deleteAttachments(row.getLong("ATTACHMENTID"), true);
                logger.log(Level.FINE, "ATTACHMENT ID to be deleted is " + row.getLong("ATTACHMENTID"));
            }
            // Only ErrorLogAttachments rows are marked here; the joined ErrorLog rows stay for
            // cleanErrorLogs to delete.
            dataObject.deleteRows("ErrorLogAttachments", (Criteria) null);
            DataAccessUtil.getInstance().update(dataObject);
            dataObject = DataAccessUtil.getInstance().get(selectQuery);
            logger.log(Level.INFO, "Completed Deletion of ErrorgLog attachments batchCount : " + batchCount);
            batchCount++;
        }
        logger.log(Level.INFO, "Completed Deletion ErrorlogAttachments");
    }

    private Criteria getErrorLogCleanupCriteria() throws Exception {
        // The non-Error retention is capped at 365 days, so a configured value of 400 still
        // deletes entries older than 365 days.
        int notErrorTimeLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(CLEANUP_ERROR_LOG_LIMIT, CLEANUP_TASK));
        notErrorTimeLimit = Math.min(notErrorTimeLimit, 365);
        Criteria occurredTimeCriteria = new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"), DateTime.getMillisBeforeDays(notErrorTimeLimit), QueryConstants.LESS_THAN);
        Criteria typeCriteria = new Criteria(Column.getColumn("ErrorLog", "TYPE"), "Error", QueryConstants.NOT_EQUAL);
        // Rows with a null TYPE are matched separately because a SQL NOT_EQUAL comparison does not
        // match nulls.
        Criteria nullCriteria = new Criteria(Column.getColumn("ErrorLog", "TYPE"), null, QueryConstants.EQUAL);
        Criteria criteria = occurredTimeCriteria.and(typeCriteria.or(nullCriteria));
        int errorTimeLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(ERROR_RETAIN_DAYS, ERRORLOG_CLEANUP_TASK));
        // A negative ERROR_RETAIN_DAYS adds no Error clause, so Error entries are never deleted.
        // For example, a value of 30 also deletes Error entries older than 30 days.
        if (errorTimeLimit >= 0) {
            Criteria errorCriteria = new Criteria(Column.getColumn("ErrorLog", "TYPE"), "Error", QueryConstants.EQUAL);
            errorCriteria = errorCriteria.and(new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"), DateTime.getMillisBeforeDays(errorTimeLimit), QueryConstants.LESS_THAN));
            criteria = criteria.or(errorCriteria);
        }
        logger.log(Level.FINE, "ErrorLog Cleanup Criteria is :: {0}", criteria);
        return criteria;
    }

    private boolean isErrorlogCleanupEnabled() throws Exception {
        // Cleanup runs only when CLEANUP_ERROR_LOG_LIMIT is zero or more; any negative value
        // disables the task.
        int limit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(CLEANUP_ERROR_LOG_LIMIT, CLEANUP_TASK));
        if (limit < 0) {
            return false;
        }
        return true;
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        logger.log(Level.INFO, "ErrorlogCleanupScheduleTask inside stopTask()...");
    }

}
