/*
 * Cleans up scan jobs recorded in SDPJobsInfo and closes their audit tokens. executeTask reads an
 * "action" value from the task's user object. The default cleanup path first removes duplicate job
 * rows until a stored parameter says none remain. It then fails the unfinished jobs of
 * in-progress, non-schedule-scan tokens whose scan began more than SCAN_TIMEOUT minutes ago, and
 * marks those tokens COMPLETED. The close-schedule path fails the unfinished jobs of one given
 * token and sends the configured asset notifications. Both paths then prune old SDPJobsInfo rows
 * in removeOldSDPJobInfo, which chains an AssetHistory lookup, a job-id lookup and a batched
 * delete, while the helpdesk id in MDHThreadLocal is defaulted for the run and restored
 * afterwards.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.SDPJobManager;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This Task is used to clean up the failed scan jobs details of the devices
 * from SDPJobsInfo table,marks the audit schedule as completed
 */
public class SDPJobCleanUpTask implements Task
{

   /**
    * Value of the "action" key in the task's user object that makes executeTask close one audit
    * token's schedule, named by the "AuditTokenID" key, instead of running the timeout cleanup.
    */
   public static final int CLOSE_SCHEDULE = 1;
   /**
    * Action used when the user object is null or has no "action" key; any value other than this
    * and CLOSE_SCHEDULE skips both branches and only prunes old job rows.
    */
   private static final int CLEANUP = 0;

   private Logger logger = Logger.getLogger(SDPJobCleanUpTask.class.getName());

   /**
    * Runs the selected action and then removeOldSDPJobInfo; an exception anywhere in the cleanup
    * branch is caught by the outer handler, which skips pruning for that run.
    */
   @Override
   public void executeTask(TaskContext tc) throws TaskExecutionException {
       logger.log(Level.INFO, "#############SDP Job clean up Task has been started #############");

       // Saved so the finally block can put back the caller's helpdesk id, including null, after
       // the default helpdesk was set for this run.
       Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
       try {
           if (currHelpdeskId == null) {
               MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
           }
           HashMap uObj = (HashMap) tc.getUserObject();

           // The value is unboxed by cast, so it must be stored as an Integer; any other type
           // throws here and the run ends in the outer catch.
           int action = (uObj != null && uObj.containsKey("action")) ? (int) uObj.get("action") : CLEANUP;

           if(action == CLEANUP) {

               // Duplicate removal handles one audit token per call and sets JOBS_CLEANUP_DONE
               // only once a call finds no duplicate group, so this check keeps calling it on
               // later runs until the table is clean.
               if(!"true".equals(DCBundlingUtil.getInstance().getDCParameter("JOBS_CLEANUP_DONE"))){
                   deleteDuplicateJobsInBulk();
               }

               // SCAN_TIMEOUT is read as minutes: a value of 30 gives a cutoff 30 * 60 * 1000 =
               // 1,800,000 ms before now. A non-numeric value throws here and ends the run in the
               // outer catch.
               Long timeoutValue = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("SCAN_TIMEOUT", "DESKTOPCENTRAL"));

               SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AuditTokens"));
               selQuery.addSelectColumn(Column.getColumn("AuditTokens", "TOKENID"));
               selQuery.addSelectColumn(Column.getColumn("AuditTokens", "SCANSTARTTIME"));
               selQuery.addSelectColumn(Column.getColumn("AuditTokens", "AUDITTOKEN"));

               // Only tokens still IN_PROGRESS and whose scan type is not the "Schedule scan"
               // discovery type are considered.
               Criteria c = new Criteria(Column.getColumn("AuditTokens", "DISCOVERY_STATUS"), "IN_PROGRESS", QueryConstants.EQUAL);
               c = c.and(new Criteria(Column.getColumn("AuditTokens", "SCANTYPEID"), NodeDiscovery.getInstance().getDiscoveryTypeConstant("Schedule scan"), QueryConstants.NOT_EQUAL));

               selQuery.setCriteria(c);

               DataObject tokenDO = DataAccessUtil.getInstance().get(selQuery);

               if (tokenDO.containsTable("AuditTokens")) {
                   Iterator<Row> auditIter = tokenDO.getRows("AuditTokens");
                   while (auditIter.hasNext()) {
                       Row currRow = auditIter.next();
                       Timestamp scanTime = (Timestamp) currRow.get("SCANSTARTTIME");
                       // A token is handled only if its scan started before now minus the timeout;
                       // newer in-progress tokens stay untouched until a later run.
                       if (scanTime.before(new Timestamp(System.currentTimeMillis() - (timeoutValue * 60 * 1000)))) {
                           Long tokenId = (Long) currRow.get("TOKENID");
                           String auditToken = (String) currRow.get("AUDITTOKEN");

                           DataObject jobDO = getJobDOforTokenID(tokenId);
                           if (jobDO.containsTable("SDPJobsInfo")) {
                               Iterator<Row> jobIter = jobDO.getRows("SDPJobsInfo");
                               while (jobIter.hasNext()) {
                                   Row jobRow = jobIter.next();
                                   // Rows without a DCJOBID are skipped, since completeJob below
                                   // addresses the job by that id.
                                   if (jobRow.get("DCJOBID") != null) {
                                       Long sdpJobId = (Long) jobRow.get("SDPJOBID");
                                       Long statusId = (Long) jobRow.get("STATUSID");
                                       String wsName = (String) jobRow.get("RESOURCENAME");
                                       Long deviceId = (Long) jobRow.get("RESOURCEID");
                                       Long dcJobId = (Long) jobRow.get("DCJOBID");

                                       // Jobs already in a final state are left alone; only
                                       // unfinished ones are failed.
                                       if (!SDPJobManager.isJobStateFinal(statusId)) {

                                           SDPJobManager jobManager = new SDPJobManager();
                                           logger.log(Level.INFO,"DC Job Found not completed over timeout ::::: tokenid --> {0}, sdpjobid --> {1}", new Object[]{tokenId, sdpJobId});

                                           // Either the name or the device id may be missing on
                                           // the job row; each is filled from the other so
                                           // DiscoveryObject gets both.
                                           if(wsName==null){
                                               wsName = AssetUtil.getInstance().getAssetName(deviceId);
                                           }

                                           if(deviceId==null){
                                               deviceId = ScanUtil.getInstance().getDeviceIdForScan(wsName);
                                           }

                                           // The timeout exception carries the
                                           // ER_AGENT_DC_TIMEOUT_ERROR code; the next lines turn
                                           // that code back into its error string, code and
                                           // message for the failed-device record.
                                           ServiceDeskException sde = new ServiceDeskException("Time out while getting data from DC");
                                           sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_AGENT_DC_TIMEOUT_ERROR"));

                                           DiscoveryObject disObj = new DiscoveryObject(deviceId, wsName);
                                           // An unreachable workstation is only logged and its job
                                           // keeps its unfinished status, but the token is still
                                           // marked COMPLETED below, so later timeout runs no
                                           // longer select it.
                                           if (disObj.isReachable()) {

                                               String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));
                                               Integer sdpErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode(errorString);
                                               String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);

                                               try {
                                                   // Any exception from recording the failed device is
                                                   // logged as a license-limit message and swallowed,
                                                   // so completeJob below still runs for this job.
                                                   deviceId = NodeDiscovery.getInstance().addUpdateFailedDevices(disObj, null, null, null, sde, "FAILED", errorMsg, auditToken, sdpErrorCode, NodeDiscovery.getInstance().getDiscoveryTypeConstant("UEM Agent"),null);
                                               } catch (Exception e) {
                                                   logger.log(Level.SEVERE, "License limit Exceeded for scanning the workstations.");
                                               }

                                               // Marks the job FAILED by its DCJOBID, passing the
                                               // workstation name and the audit id held by disObj.
                                               jobManager.completeJob(null, dcJobId, "FAILED", null, wsName, disObj.getAuditId());

                                           } else {
                                               logger.log(Level.INFO, "Workstation Not reachable ");
                                           }
                                       }
                                   }
                               }
                           }

                           // The token is marked COMPLETED after all its jobs are visited,
                           // whatever happened to each job, so it drops out of the IN_PROGRESS
                           // selection on later runs.
                           Criteria c2 = new Criteria(Column.getColumn("AuditTokens", "TOKENID"), tokenId, QueryConstants.EQUAL);
                           UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");

                           upQuery.setUpdateColumn("DISCOVERY_STATUS", "COMPLETED");
                           upQuery.setCriteria(c2);

                           DataAccessUtil.getInstance().update(upQuery);
                       }
                   }
               }
           }else if(action == CLOSE_SCHEDULE){
               // The token id must be stored as a Long under "AuditTokenID"; another type makes
               // this cast throw and the run ends in the outer catch.
               closeUEMSchedule((Long)uObj.get("AuditTokenID"));
           }

           // Pruning runs after either action; its own failures are logged inside it and do not
           // reach the outer catch.
           removeOldSDPJobInfo();

           logger.log(Level.INFO, "#############SDP Job clean up Task has been completed #############");
       }catch(Exception e){
           logger.log(Level.INFO,"Error occurred in SDP Job clean up task");
           e.printStackTrace();
       }finally {
           MDHThreadLocal.setHelpdeskId(currHelpdeskId);
       }



   }

    /**
     * Method to remove old SDPJobInfo records based on global config value
     */
    private void removeOldSDPJobInfo() {

        // Prunes in three steps: find the newest SCAN history entry older than the cutoff, map its
        // HISTORYID to the highest SDPJOBID whose AUDITID is not greater, then delete every job
        // row up to that id. SDP_JOB_INFO_REMOVAL_INTERVAL is in days: 7 gives 7 * 24 * 60 * 60 *
        // 1000 = 604,800,000 ms, and the Long operand keeps the product in long arithmetic.
        try {
            // Get the global config value for how many days before to remove SDPJobInfo
            Long intervalDays = Long.parseLong(GlobalConfigUtil.getInstance()
                    .getGlobalConfigValue("SDP_JOB_INFO_REMOVAL_INTERVAL", "DESKTOPCENTRAL"));

            // Calculate the cutoff time (current time - intervalDays in milliseconds)
            long cutoffTime = System.currentTimeMillis() - (intervalDays * 24 * 60 * 60 * 1000);

            // Build the select query to find old SDPJobInfo records
            SelectQueryImpl query = buildOldJobInfoSelectQuery(cutoffTime);

            // Execute the query
            DataObject dataObject = DataAccessUtil.getInstance().get(query);

            // Check if there are records to delete
            if (dataObject == null || !dataObject.containsTable("AssetHistory")) {
                logger.log(Level.INFO, "No old SDPJobInfo found to remove");
                return;
            }

            // The query's range holds one row, so this first row is the single newest qualifying
            // history entry.
            Row rows = dataObject.getFirstRow("AssetHistory");

            if (rows != null) {
                Long historyId = (Long) rows.get("HISTORYID");

                logger.log(Level.INFO, "Old SDPJobInfo found to remove with historyId : {0}", historyId);
                Long sdpJobId = getSDPJobIdForHistoryId(historyId);

                // A null id means no job row has an AUDITID at or below this history id, so
                // nothing is deleted in this run.
                if (sdpJobId != null) {
                    logger.log(Level.INFO, "Old SDPJobInfo found to remove with jobId : {0}", sdpJobId);
                    deleteSDPJobInfoByJobId(sdpJobId);
                } else {
                    logger.log(Level.INFO, "No SDPJobInfo found to remove for historyId : {0}", historyId);
                }

            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while removing old SDPJobInfo", e);
        }
    }

    /**
     * Builds the select query to find old SDPJobInfo records
     */
    private SelectQueryImpl buildOldJobInfoSelectQuery(long cutoffTime) {
        // The joins link AssetHistory.GROUP_ID to AssetHistoryGroup.HISTORYID and
        // AssetHistoryGroup.SOURCE to OperationSource.SOURCEID; although both are left joins, the
        // NAME = "SCAN" criterion keeps only rows that match through both.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AssetHistory"));
        sq.addSelectColumn(Column.getColumn("AssetHistory", "HISTORYID"));
        sq.addSelectColumn(Column.getColumn("AssetHistory", "OPERATIONTIME"));

        // Join with AssetHistoryGroup
        sq.addJoin(new Join("AssetHistory", "AssetHistoryGroup", new String[]{"GROUP_ID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN));

        // Join with OperationSource
        sq.addJoin(new Join("AssetHistoryGroup", "OperationSource", new String[]{"SOURCE"}, new String[]{"SOURCEID"}, Join.LEFT_JOIN));

        // Criteria for NAME = "SCAN" and OPERATIONTIME < cutoffTime
        Criteria criteria = new Criteria(Column.getColumn("OperationSource", "NAME"), "SCAN", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AssetHistory", "OPERATIONTIME"), cutoffTime, QueryConstants.LESS_THAN));

        sq.setCriteria(criteria);

        // Order by HISTORYID desc and get only one Row
        sq.addSortColumn(new SortColumn(Column.getColumn("AssetHistory", "HISTORYID"), false));
        // The single row returned is the boundary for the whole prune: every job row at or below
        // its mapped SDPJOBID is removed.
        sq.setRange(new Range(0, 1));

        return sq;
    }

    /**
     * Deletes SDPJobInfo records up to and including the specified jobId in batches of 1000
     */
    private void deleteSDPJobInfoByJobId(Long jobId) throws Exception {
        // Batches of 1000 keep each IN list and each fetched result bounded in size.
        int batchSize = 1000;
        boolean hasMoreData;
        long totalDeleted = 0;

        do {
            // Build the select query to find SDPJobInfo records to delete
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
            selectQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "SDPJOBID"));

            // Criteria for SDPJOBID <= JOBID provided
            Criteria jobIdCriteria = new Criteria(
                    Column.getColumn("SDPJobsInfo", "SDPJOBID"), jobId, QueryConstants.LESS_EQUAL);
            selectQuery.setCriteria(jobIdCriteria);

            // Always fetch from index 0 since deleted records will be excluded in next iteration
            selectQuery.setRange(new Range(0, batchSize));

            // Execute the query
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

            // Check if there are records to delete
            if (dataObject == null || !dataObject.containsTable("SDPJobsInfo")) {
                break;
            }

            // Get the list of job IDs to delete
            List<Long> jobIdsToDelete = new ArrayList<>();
            Iterator<Row> rows = dataObject.getRows("SDPJobsInfo");

            while (rows.hasNext()) {
                Row row = rows.next();
                Long deleteJobId = (Long) row.get("SDPJOBID");
                jobIdsToDelete.add(deleteJobId);
            }

            // Delete the records if any found
            if (!jobIdsToDelete.isEmpty()) {
                // Build the delete query
                DeleteQuery deleteQuery = new DeleteQueryImpl(Table.getTable("SDPJobsInfo"));

                // Add criteria for SDPJOBID IN provided list
                Criteria deleteCriteria = new Criteria(
                        Column.getColumn("SDPJobsInfo", "SDPJOBID"),
                        jobIdsToDelete.toArray(), QueryConstants.IN);
                deleteQuery.setCriteria(deleteCriteria);

                // Execute the delete query
                DataAccessUtil.getInstance().delete(deleteQuery);
                totalDeleted += jobIdsToDelete.size();

            }

            // A full batch means more rows may remain, while a short batch ends the loop. With
            // 2,500 matching rows the loop deletes 1,000, 1,000, then 500 and stops; with exactly
            // 2,000 it runs a third query, finds no rows and stops.
            hasMoreData = (jobIdsToDelete.size() == batchSize);

        } while (hasMoreData);
        logger.log(Level.INFO, "deleteSDPJobInfoByJobId finished for cutoff jobId {0}. Total deleted: {1}", 
                   new Object[]{jobId, totalDeleted});
    }

    /**
     * Maps a history id to a job id: the highest SDPJOBID among job rows whose AUDITID is at or
     * below the given value, or null when there is none. The parameter receives a HISTORYID from
     * removeOldSDPJobInfo and is compared directly with AUDITID.
     */
    private Long getSDPJobIdForHistoryId(Long auditId) throws Exception {
        // Build the select query to find the latest SDPJobInfo record up to the historyId
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
        selectQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "SDPJOBID"));

        // Criteria for AUDITID <= historyId
        Criteria criteria = new Criteria(
                Column.getColumn("SDPJobsInfo", "AUDITID"), auditId, QueryConstants.LESS_EQUAL);
        selectQuery.setCriteria(criteria);

        // Order by SDPJOBID desc and get only one Row
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("SDPJobsInfo", "SDPJOBID"), false));
        selectQuery.setRange(new Range(0, 1));

        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

        if (dataObject != null && dataObject.containsTable("SDPJobsInfo")) {
            Row row = dataObject.getFirstRow("SDPJobsInfo");
            return (Long) row.get("SDPJOBID");
        }

        return null;
    }



   /**
    * Fails the unfinished, reachable jobs of one audit token the same way as the timeout branch of
    * executeTask, then sends notifications for that token. Unlike that branch, the failed-device
    * record gets error code 0. An exception from it is not caught per job, so it ends the loop and
    * skips the notifications, and the token's DISCOVERY_STATUS is not changed here.
    */
   private void closeUEMSchedule(Long tokenId) {
       try {
           logger.log(Level.INFO,"closeUEMSchedule invoked");
           // Reads the token's AUDITTOKEN string, which the failed-device records and the
           // notification lookups are keyed by.
           String auditToken = (String) DBUtilities.getInstance().getResultObject("AuditTokens", new Criteria(Column.getColumn("AuditTokens", "TOKENID"), tokenId, QueryConstants.EQUAL, false), "AUDITTOKEN");
           DataObject jobDO = getJobDOforTokenID(tokenId);
           if (jobDO.containsTable("SDPJobsInfo")) {
               Iterator<Row> jobIter = jobDO.getRows("SDPJobsInfo");
               while (jobIter.hasNext()) {
                   Row jobRow = jobIter.next();
                   if (jobRow.get("DCJOBID") != null) {
                       Long statusId = (Long) jobRow.get("STATUSID");
                       String wsName = (String) jobRow.get("RESOURCENAME");
                       Long deviceId = (Long) jobRow.get("RESOURCEID");
                       Long dcJobId = (Long) jobRow.get("DCJOBID");

                       if (!SDPJobManager.isJobStateFinal(statusId)) {

                           SDPJobManager jobManager = new SDPJobManager();

                           if (wsName == null) {
                               wsName = AssetUtil.getInstance().getAssetName(deviceId);
                           }

                           if (deviceId == null) {
                               deviceId = ScanUtil.getInstance().getDeviceIdForScan(wsName);
                           }

                           ServiceDeskException sde = new ServiceDeskException("Time out while getting data from DC");
                           sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_AGENT_DC_TIMEOUT_ERROR"));

                           DiscoveryObject disObj = new DiscoveryObject(deviceId, wsName);
                           if (disObj.isReachable()) {
                               String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));
                               Integer sdpErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode(errorString);
                               String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
                               deviceId = NodeDiscovery.getInstance().addUpdateFailedDevices(disObj, null, null, null, sde, "FAILED", errorMsg, auditToken, 0, NodeDiscovery.getInstance().getDiscoveryTypeConstant("UEM Agent"),null);
                               jobManager.completeJob(null, dcJobId, "FAILED", null, wsName, disObj.getAuditId());
                           } else {
                               logger.log(Level.INFO, "Workstation Not reachable ");
                           }
                       }
                   }
               }
           }
           // Each notification is sent only when its asset notification setting is enabled; the
           // two software notifications work on resource ids fetched by the audit token, the
           // audit-changes one on the token itself.
           boolean isSwComplianceNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_SW_Under_Compliance");
           boolean isAuditChangesNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_Audit_Changes");
           boolean isProhibitedSwNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_Prohibited_Software");
           AssetNotificationUtil anuObj = AssetNotificationUtil.getInstance();
           ArrayList<Long> resourceIdList = anuObj.fetchResourceIdsByAuditToken(auditToken);
           if(isProhibitedSwNotify) anuObj.notifyProhibitedSoftware(resourceIdList);
           if(isSwComplianceNotify) anuObj.notifyUnderCompliantSoftware(resourceIdList);
           if(isAuditChangesNotify) anuObj.notifyAuditChangesforUEMSched(auditToken);
           logger.log(Level.INFO,"UEM Schedule closed for token : {0}", new Object[]{auditToken});
       }catch(Exception e){
           logger.log(Level.INFO,"Exception while closing old shcedule : {0}", new Object[]{e.getMessage()});
       }
   }

   /**
    * Returns the SDPJobsInfo rows of one audit token with the five columns both callers read;
    * callers check containsTable before iterating the rows.
    */
   public DataObject getJobDOforTokenID(Long tokenId) throws Exception
   {
      SelectQuery selJobQuery = new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
      selJobQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "SDPJOBID"));
      selJobQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "DCJOBID"));
      selJobQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "STATUSID"));
      selJobQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "RESOURCENAME"));
      selJobQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "RESOURCEID"));

      Criteria c1 = new Criteria(Column.getColumn("SDPJobsInfo", "AUDITTOKENID"), tokenId, QueryConstants.EQUAL);
      selJobQuery.setCriteria(c1);

      return DataAccessUtil.getInstance().get(selJobQuery);
   }


   /**
    * Nothing is checked against a stop request, so calling this has no effect on a run of
    * executeTask already in progress.
    */
   @Override
   public void stopTask() throws TaskExecutionException
   {
      // No implementations
   }

   /**
    * Bulk cleanup of SDPJobsInfo duplicates per audit token and resource name,
    * retaining the lowest SDPJOBID of each group
    */
   private void deleteDuplicateJobsInBulk() {
       // Each call clears one audit token. The first query finds one (AUDITTOKENID, RESOURCENAME)
       // group with more than one row. The second, restricted to that group's token, lists every
       // duplicated resource name of it with its lowest SDPJOBID. Only when the first query finds
       // nothing is JOBS_CLEANUP_DONE set, so remaining tokens are handled on later runs.
       try {
           logger.log(Level.INFO, "Cleanup starts.");
           SelectQuery sqlImp = (SelectQuery) new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
           Column col = Column.getColumn("SDPJobsInfo", "SDPJOBID");
           String columnName = col.getColumnName();
           String tableAlias = col.getTableAlias();
           // The count takes over the SDPJOBID column name and table alias, and the HAVING
           // criterion below refers to this same column object.
           col = col.count();
           col.setColumnName(columnName);
           col.setTableAlias(tableAlias);

           sqlImp.addSelectColumn(col);
           sqlImp.addSelectColumn(Column.getColumn("SDPJobsInfo", "AUDITTOKENID"));
           sqlImp.addSelectColumn(Column.getColumn("SDPJobsInfo", "RESOURCENAME"));

           Criteria havingCriteria =  new Criteria(col, 1l, QueryConstants.GREATER_THAN);
           List list = new ArrayList(2);
           list.add(Column.getColumn("SDPJobsInfo", "AUDITTOKENID"));
           list.add(Column.getColumn("SDPJobsInfo", "RESOURCENAME"));

           GroupByClause gbc = new GroupByClause(list, havingCriteria);
           sqlImp.setGroupByClause(gbc);

           // Only one duplicate group is fetched; its row is [count, AUDITTOKENID, RESOURCENAME],
           // so index 1 below is the token id.
           sqlImp.setRange(new Range(0, 1));

           List<Object[]> dupliCateRows = DButilities.getInstance().executeAndGetValueFromDB(sqlImp, false);
           if(dupliCateRows != null  && dupliCateRows.size() > 0) {
               Object[] duplicateRow = dupliCateRows.get(0);
               // Dropping the range and adding MIN(SDPJOBID) as index 3 keeps the grouping and
               // HAVING clause, so each returned row is one duplicated resource name of this token
               // with the id to retain. Example: token 5 with rows 10, 12 and 15 for one name
               // gives minimum 10, and the delete removes 12 and 15.
               sqlImp.setRange(null);
               sqlImp.addSelectColumn(Column.getColumn("SDPJobsInfo", "SDPJOBID").minimum());
               Criteria auditTokenCrit = new Criteria(Column.getColumn("SDPJobsInfo", "AUDITTOKENID"),duplicateRow[1], QueryConstants.EQUAL);
               sqlImp.setCriteria(auditTokenCrit);
               List<Object[]> rowsForAtoken = DButilities.getInstance().executeAndGetValueFromDB(sqlImp, false);
               int size = rowsForAtoken.size();
               DeleteQuery sdpJobIdsQuery = new DeleteQueryImpl(Table.getTable("SDPJobsInfo"));
               for(int i=0;i<size;i++){
                   Object[] resourNameRows = rowsForAtoken.get(i);
                   String resourceName = (String) resourNameRows[2];
                   Long jobIDToRetain = (Long) resourNameRows[3];

                   // Deletes every row of this token and resource name except the retained id; the
                   // same DeleteQuery object is reused with new criteria on each pass.
                   Criteria deleteCriteria =  new Criteria(Column.getColumn("SDPJobsInfo", "SDPJOBID"),jobIDToRetain, QueryConstants.NOT_EQUAL);
                   deleteCriteria = deleteCriteria.and(auditTokenCrit);
                   deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("SDPJobsInfo", "RESOURCENAME"), resourceName, QueryConstants.EQUAL, false));

                   sdpJobIdsQuery.setCriteria(deleteCriteria);
                   DeleteUtil.executeDelete(sdpJobIdsQuery);
               }
           }else {
               logger.log(Level.INFO, "No duplicate jobs any more. Its clean.");
               // Reached only when no group with more than one row exists, so the flag stops
               // further calls from executeTask.
               DCBundlingUtil.getInstance().setDCParameter("JOBS_CLEANUP_DONE","true");
           }
       } catch(Exception e) {
           logger.log(Level.INFO, "Exception cleaning up SDPJobs in bulk : ");
           e.printStackTrace();
       }
       logger.log(Level.INFO, "Cleanup ends.");

   }

}
