/*
 * Moves legacy asset history (CIHistory and the AuditHistory, HwAuditHistory and SwAuditHistory
 * tables) into the AssetHistoryGroup, AssetHistory, AssetHistoryDiff and sub-history tables, and,
 * while Resources still has a CIID column, moves CI history into CMDBModuleHistory. executeTask
 * drives the steps in order: read a status from global config, add the tracking columns, run bulk
 * fixes on the old tables, fill the lookup maps held in instance fields, then process each
 * helpdesk in turn with the thread-local helpdesk switched to it. Progress is kept in the
 * database, not in memory: AssetMigration, CIHistory and AuditHistory rows get completed or failed
 * flags as they are handled. The movement loops therefore re-read from offset zero until a short
 * batch comes back, and a rerun skips work already flagged. The maps must be filled before any row
 * is built, because every row builder reads them.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetOperationCodeDO;
import com.calvodex.sdpod.v3api.utils.AssetOperationTriggerDO;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This task is used for migrating the current audit history tables to the new asset
 * history tables.
 */
public class MigrateAuditHistoryTask implements Task {
    static Logger logger = Logger.getLogger(MigrateAuditHistoryTask.class.getName());

    /**
     * Discovery type name to TYPEID, filled by populateDiscoveryTypesMap from
     * DiscoveryTypeConstants. getDataSourceInfoId(Row) reads the "Agent mode" and "UEM Agent"
     * entries to decide whether an audit came from an agent scan, so both names must be present
     * before any audit row is built.
     */
    private HashMap<String, Long> discoveryTypesMap = new HashMap<>();
    /**
     * Maps a CIHistoryDetails TABLENAME to the API name of an entity.
     * addHistoryDiffRowsWithAdditionalInfo uses membership in this map to pick its path: a listed
     * table becomes an AssetHistoryDiff plus AssetSubHistory and mapping rows keyed by the
     * entity's identifier field, and an unlisted one becomes a single flat diff. For example, a
     * "HardDisk" detail is looked up through the entity named asset_sub_hard_disk.
     */
    public static HashMap<String, String> entityMap = new HashMap<String, String>(){
        {
            put("Processor","asset_sub_processor");
            put("HardDisk", "asset_sub_hard_disk");
            put("Network", "asset_sub_network_adapter");
            put("Monitor", "asset_sub_monitor");
            put("Mouse","asset_sub_mouse");
            put("ResourceCost","asset_sub_cost");
            put("Keyboard","asset_sub_keyboard");
            put("Port", "asset_sub_port");
        };
    };

    /**
     * Only two keys are ever stored, "SUCCESS" and "FAILED", holding the STATUS_ID of the
     * OperationStatus rows named COMPLETE and ERROR. The keys match AuditHistory AUDITSTATUS
     * values, so audit rows can look up their status directly; any other AUDITSTATUS gives a null
     * status on the built group row.
     */
    private HashMap<String, Long> operationVsStatus = new HashMap<>();
    /**
     * Maps a CIHistory EDITMODE string to an OperationSource SOURCEID. The API, CSV and CLIENT
     * sources are stored under the EDITMODE strings CI history uses, and SCAN under "SCAN" for
     * audit-derived rows. An EDITMODE with no entry gives a null SOURCE on the group row.
     */
    private HashMap<String, Long> operation_mapping = new HashMap<>();
    /**
     * Key is a table name and a column name joined by an underscore, for example
     * "Resources_RESOURCENAME"; value is a JSON object with DISPLAY_NAME, COLUMNNAME, type and
     * IS_DISPLAY_KEY. populatedbVsFieldName only adds keys that are not yet present, so the first
     * source to define a key wins and entries stay for every later helpdesk.
     */
    private HashMap<String, JSONObject> dbVsField = new HashMap<>();
    private ArrayList<String> citypeTableNames = null;
    /**
     * IS_DELTA flag to DataSourceInfo INFO_ID; if several rows share a flag value, the last one
     * read wins.
     */
    private HashMap<Boolean, Long> isDeltaScanVsDataSourceInfo = new HashMap<>();
    /**
     * Discovery TYPEID to the TRIGGER_ID of the OperationTrigger whose DISPLAY_NAME equals that
     * type's name, or null when none matches. It supplies TRIGGERED_BY for audit groups that have
     * no data source.
     */
    private HashMap<Long, Long> discoveryTypeIdVsOperationTriggerId = new HashMap<>();

    /**
     * Table names whose CIHistoryDetails rows count as CMDB history for the current helpdesk.
     * populateCMDBTableNames rebuilds the list before each helpdesk's handleCiHistoryMovement, so
     * it must not be read for one helpdesk after switching to another.
     */
    private ArrayList<String> cmdbTables = new ArrayList<>();

    /**
     * Runs the whole migration once. The stored status decides the optional steps: "Created" first
     * seeds AssetActivityField from the old audit tables, and "Restart" or "Initiated" with a
     * known upgrade time adds the software-name repair passes at the end. Any exception from the
     * steps is caught; the finally block then restores the caller's helpdesk, writes "Completed"
     * or "Failed" with the exception message to the system log and global config, and sets
     * IS_AUDITHISTORY_MIGRATION_NEEDED to "false" whether the run succeeded or not.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.log(Level.INFO, "Executing MigrateAuditHistoryTask task in thread : {0}", Thread.currentThread().getName());
        Long startTime = System.currentTimeMillis();

        // Saved so the finally block can put back the helpdesk the calling thread had, since the
        // loop below switches the thread-local helpdesk once per helpdesk.
        Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
        Long currentHelpDeskID = null;
        String auditHistoryStatus = "Initiated";
        String description = "";
        logger.log(Level.INFO, "Executing MigrateAuditHistoryTask : Start time : " + startTime);
        try {

            String actualAuditHistoryStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("AuditHistoryMigrationTaskStatus", "ASSET", null);
            // Any casing of "Restart" becomes exactly "Restart"; other values, including null when
            // nothing is stored yet, pass through unchanged.
            auditHistoryStatus = "Restart".equalsIgnoreCase(actualAuditHistoryStatus) ? "Restart" : actualAuditHistoryStatus;

            ServiceDeskUtil.getInstance().populateSystemLog("Schedule", "MigrateAuditHistoryTask", "MigrateAuditHistoryTask schedule is initiated", null, 2, 2);

            // Only a run that finds "Created" seeds AssetActivityField. The status is then moved
            // to "Initiated" and written back on the next line, and the finally block later
            // overwrites it with "Completed" or "Failed", so a later run reads a different status
            // and does not seed again.
            if("Created".equalsIgnoreCase(auditHistoryStatus)){
                handleAssetActivityField();
                auditHistoryStatus = "Initiated";
            }

            // Recorded before the long steps start, so the stored status shows the run is under
            // way until the finally block writes the outcome.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AuditHistoryMigrationTaskStatus", "ASSET", auditHistoryStatus, description);

            // Must run before the bulk updates below, which set ISADDOPERATION on CIHistory, and
            // before the movement loops, which filter on the scheduling flags this adds.
            createColumnsForHistoryMigration();

            // Fills the status, source, discovery-type, delta-scan and trigger maps once for all
            // helpdesks; each loader rethrows, so a failure here aborts the run before any history
            // is moved.
            populateFieldMaps();

            // Fills SwAuditHistory.SOFTWARENAME from SoftwareList so software diffs and the later
            // repair pass have names to use; its errors are only logged.
            populateSoftwareName();

            // Single statement over all helpdesks; handleCIHistoryMovement later reads
            // ISADDOPERATION to choose "add" or "edit" for each CIHistory row.
            updateIsAddOperationInCIHistory();

            // Also helpdesk-wide; the CONVERSIONTYPE set here makes the diff builders render
            // ResourceLease start and end values as dates.
            updateConversionTypeInCIHistoryDetails();

            Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();

            // Each helpdesk is made current in the thread local before its queries run.
            // populatedbVsFieldName is repeated for each one but only adds keys not already
            // present, so field details found for an earlier helpdesk keep precedence.
            for(Long helpDeskID : helpdeskDetails.keySet()) {
                MDHThreadLocal.setHelpdeskId(helpDeskID);

                currentHelpDeskID = helpDeskID;

                populatedbVsFieldName();
                handleCIHistoryToAssetHistoryMovement(currentHelpDeskID);

                // Audit-history movement runs only when the current helpdesk is the IT helpdesk;
                // inside, AssetMigration is further filtered on HELPDESKID 1.
                if(MDHSettings.getInstance().isITHelpdesk()) {
                    handleAuditHistoryToAssetHistoryMovement();
                }
            }
            // With no stored status, auditHistoryStatus is null here; this check keeps the
            // equalsIgnoreCase calls below from running on null and skips the repair passes for
            // such a run.
            if (actualAuditHistoryStatus != null) {
                if (auditHistoryStatus.equalsIgnoreCase("Restart") || auditHistoryStatus.equalsIgnoreCase("Initiated")) {
                    // Both repair passes key on the upgrade start time; when getUpgradeTime finds
                    // no matching UpgradeHistory row it returns null and both are skipped.
                    if(getUpgradeTime() != null){
                        repopulateAssetHistoryForSoftwareName();
                        insertAnyMissingSWInfoRecords();
                    }
                }
            }

            // Set before the CMDB step, so an exception there still reaches the catch and replaces
            // it with "Failed".
            auditHistoryStatus = "Completed";

            // The CMDB history move runs only while Resources still has a CIID column. The column
            // is removed right after, so a later run no longer enters this block even if the move
            // ran once already.
            ArrayList<String> resourcesColumns = (ArrayList)MetaDataUtil.getTableDefinitionByName("Resources").getColumnNames();

            if (resourcesColumns.contains("CIID")) {
                handleMigrationForCMDBModuleHistory();

                if (resourcesColumns.contains("CIID")) {
                    CustomModuleUtil.removeColumn("Resources", "CIID");
                }

                ServiceDeskUtil.getInstance().populateSystemLog("Schedule", "CMDB", "CIHistory -> CMDBModuleHistory Schedule completed.", null, 2, 2);
            }

        }catch (Exception ex) {
            // Any step's exception ends here; its message becomes the description saved with the
            // "Failed" status. currentHelpDeskID is still null in the log when the failure
            // happened before the helpdesk loop.
            auditHistoryStatus = "Failed";
            description = ex.getMessage();
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while adding the missed asset history entries for helpdesk "+currentHelpDeskID);
        }
        finally {
            // Runs on success and failure alike, undoing the per-helpdesk switches made inside the
            // loop.
            MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
            logger.log(Level.SEVERE, "Resetting threadlocal to previous helpdesk "+oldHelpDeskID);

            // Errors while recording the outcome are logged and not rethrown, so they never leave
            // the task; a throw here does skip the remaining calls of this block, including the
            // flag reset.
            try {

                ServiceDeskUtil.getInstance().populateSystemLog("Schedule", "MigrateAuditHistoryTask", "MigrateAuditHistoryTask schedule is " + auditHistoryStatus, description, 2, 2);

                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AuditHistoryMigrationTaskStatus", "ASSET", auditHistoryStatus, description);

                DCBundlingUtil.getInstance().setDCParameter("IS_AUDITHISTORY_MIGRATION_NEEDED", "false");

            }catch (Exception e1){
                e1.printStackTrace();
                logger.log(Level.INFO, "Error while updating in globalconfig for MigrateAuditHistoryTask " + e1);
            }
        }

        long value = System.currentTimeMillis() - startTime;
        logger.log(Level.INFO, "Executing MigrateAuditHistoryTask : Time Taken : " + value);
    }

    /**
     * Copies SOFTWARENAME into every SwAuditHistory row from the SoftwareList row with the same
     * SOFTWAREID, using a left join so rows whose software is gone are still part of the update.
     * Errors are logged and swallowed, leaving names unset instead of stopping the migration.
     */
    private void populateSoftwareName(){
        try{
            UpdateQuery uq = new UpdateQueryImpl("SwAuditHistory");
            uq.addJoin(new Join("SwAuditHistory", "SoftwareList", new String[] {"SOFTWAREID"}, new String[] {"SOFTWAREID"}, Join.LEFT_JOIN));
            uq.setUpdateColumn("SOFTWARENAME", Column.getColumn("SoftwareList", "SOFTWARENAME"));

            updateDataAccess(uq);
        }catch (Exception e){
            logger.log(Level.SEVERE, "Error Occured during populateSoftwareName");
            e.printStackTrace();
        }

    }

    /**
     * Builds dbVsField in three passes whose order sets precedence, because a key already present
     * is never replaced: fields of entities in the "asset" category, then fields of
     * "asset_subform" entities, then APIMAPPING aliases outside cmdb_ entities. Entity fields are
     * stored with their display key, field name, field type and IS_DISPLAY_KEY true; alias entries
     * carry the alias text, the new API key, type "String" and IS_DISPLAY_KEY false. A null table
     * or column becomes an empty key part, so table null with column NAME gives the key "_NAME".
     * Errors are logged and rethrown.
     */
    private void populatedbVsFieldName() throws Exception{
        String[] categoryNames = {"asset"};
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("EntityDefinition"));
            sq.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
            sq.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
            sq.addJoin(new Join("EntityDefinition","EntityCategories", new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, Join.LEFT_JOIN));
            sq.setCriteria(new Criteria(Column.getColumn("EntityCategories","NAME"), categoryNames, QueryConstants.IN));
            DataObject entityDefDO = getDataAccessUtil(sq);

            Iterator itr = entityDefDO.getRows("EntityDefinition");
            while(itr.hasNext()){
                Row r = (Row)itr.next();
                String apiName = r.getString("API_NAME");
                List<Field> fieldList = EntityFields.getFields(Entity.getByName(apiName));
                for(Field field : fieldList) {
                    String tableName = field.getTableName();
                    String columnName = field.getColumnName();
                    // Key format shared with every lookup in this class: table name, underscore,
                    // column name.
                    String key = (tableName != null ? tableName : "")+ "_" +(columnName != null ? columnName : "");

                    if(!dbVsField.containsKey(key)){
                        JSONObject fieldDetails = new JSONObject();
                        fieldDetails.put("DISPLAY_NAME", field.getDisplayKey());
                        fieldDetails.put("COLUMNNAME", field.getName());
                        fieldDetails.put("type", field.getFieldType().name());
                        fieldDetails.put("IS_DISPLAY_KEY", true);
                        dbVsField.put(key, fieldDetails);
                    }
                }
            }

            // The same query is reused with only its criteria swapped, so the selected columns and
            // the category join stay the same for the second pass.
            categoryNames = new String[]{"asset_subform"};

            sq.setCriteria(new Criteria(Column.getColumn("EntityCategories","NAME"), categoryNames, QueryConstants.IN));
            entityDefDO = getDataAccessUtil(sq);
            itr = entityDefDO.getRows("EntityDefinition");
            while(itr.hasNext()){
                Row r = (Row)itr.next();
                String apiName = r.getString("API_NAME");
                // An entity whose API name equals the category name "asset_subform" is skipped;
                // the other entities in that category contribute their fields.
                if("asset_subform".equals(apiName)){
                    continue;
                }
                List<Field> fieldList = EntityFields.getFields(Entity.getByName(apiName));
                for(Field field : fieldList) {
                    String tableName = field.getTableName();
                    String columnName = field.getColumnName();
                    String key = (tableName != null ? tableName : "")+ "_" +(columnName != null ? columnName : "");

                    if(!dbVsField.containsKey(key)){
                        JSONObject fieldDetails = new JSONObject();
                        fieldDetails.put("DISPLAY_NAME", field.getDisplayKey());
                        fieldDetails.put("COLUMNNAME", field.getName());
                        fieldDetails.put("type", field.getFieldType().name());
                        fieldDetails.put("IS_DISPLAY_KEY", true);
                        dbVsField.put(key, fieldDetails);
                    }
                }
            }

            SelectQuery sq1 = new SelectQueryImpl(Table.getTable("APIMAPPING"));
            sq1.addJoin(new Join("APIMAPPING","ColumnAliases", new String[] {"COLUMNALIASESID"}, new String[] {"COLUMNALIASESID"}, Join.LEFT_JOIN));
            sq1.addSelectColumn(Column.getColumn("APIMAPPING", "APIMAPPINGID"));
            sq1.addSelectColumn(Column.getColumn("APIMAPPING", "COLUMNALIASESID"));
            sq1.addSelectColumn(Column.getColumn("APIMAPPING", "NEWCOLUMNNAME"));
            sq1.addSelectColumn(Column.getColumn("APIMAPPING", "NEWTABLENAME"));
            sq1.addSelectColumn(Column.getColumn("APIMAPPING", "NEWAPIKEY"));
            sq1.addSelectColumn(Column.getColumn("APIMAPPING", "ENTITYNAME"));
            sq1.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            sq1.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));

            // Reads only mappings that have a column alias and whose ENTITYNAME does not match the
            // pattern cmdb_*, so CMDB aliases do not enter the asset field map.
            Criteria cri = new Criteria(Column.getColumn("APIMAPPING","COLUMNALIASESID"), null, QueryConstants.NOT_EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("APIMAPPING","ENTITYNAME"), "cmdb_*", QueryConstants.NOT_LIKE));

            sq1.setCriteria(cri);
            DataObject dObj = DataAccess.get(sq1);

            Iterator it = dObj.getRows("APIMAPPING");
            while(it.hasNext()){
                Row r = (Row)it.next();
                Long columnAliasesId = r.getLong("COLUMNALIASESID");
                String newColumnName = r.getString("NEWCOLUMNNAME");
                String newTableName = r.getString("NEWTABLENAME");
                String newAPIKey = r.getString("NEWAPIKEY");
                // The alias row is found by COLUMNALIASESID inside the same DataObject, which the
                // left join filled alongside the mapping rows.
                Row columnAliasesRow = dObj.getRow("ColumnAliases", new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"), columnAliasesId, QueryConstants.EQUAL));
                String displayName = columnAliasesRow.getString("ALIASNAME");

                String key = (newTableName != null ? newTableName : "")+ "_" +(newColumnName != null ? newColumnName : "");

                if(!dbVsField.containsKey(key)){
                    JSONObject fieldDetails = new JSONObject();
                    fieldDetails.put("DISPLAY_NAME", displayName);
                    fieldDetails.put("COLUMNNAME", newAPIKey);
                    fieldDetails.put("type", "String");
                    fieldDetails.put("IS_DISPLAY_KEY", false);
                    dbVsField.put(key, fieldDetails);

                }
            }

        }catch (Exception e){
            logger.log(Level.SEVERE, "Error Occured during populatedbVsFieldName");
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Translates OperationStatus names into the keys AuditHistory uses: the COMPLETE status id is
     * stored under "SUCCESS" and the ERROR status id under "FAILED"; other statuses are ignored. A
     * row with a null NAME makes the string switch throw a NullPointerException, which is logged
     * and rethrown like any other error.
     */
    private void updateOperationStatusValue() throws Exception{
        try{
            DataObject operationStatusDO = getDataAccessUtil("OperationStatus", null);

            Iterator itr = operationStatusDO.getRows("OperationStatus");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                String operationStatusName = row.getString("NAME");
                Long operationStatusId = row.getLong("STATUS_ID");
                switch (operationStatusName){
                    case "COMPLETE":
                        operationVsStatus.put("SUCCESS", operationStatusId);
                        break;
                    case "ERROR":
                        operationVsStatus.put("FAILED", operationStatusId);
                        break;
                }
            }
        }catch (Exception e){
            logger.log(Level.SEVERE, "Error Occured during updateOperationStatusValue");
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Keys the OperationSource ids by the strings the row builders look up: CIHistory EDITMODE
     * values for API, CSV and CLIENT, and "SCAN" for audit-derived rows. Sources with other names
     * are not stored, and any error is logged and rethrown.
     */
    private void populateoperation_mapping() throws Exception{
        try{
            logger.log(Level.INFO, "started populateoperation_mapping");
            DataObject operationSourceDO = getDataAccessUtil("OperationSource", null);

            Iterator itr = operationSourceDO.getRows("OperationSource");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                String operationName = row.getString("NAME");
                Long operationId = row.getLong("SOURCEID");
                switch (operationName){
                    case "API":
                        operation_mapping.put("sdp.admin.api.key.head", operationId);
                        break;
                    case "CSV":
                        operation_mapping.put("sdp.history.csv.import", operationId);
                        break;
                    case "CLIENT":
                        operation_mapping.put("sdp.history.manual", operationId);
                        break;
                    case "SCAN":
                        operation_mapping.put("SCAN", operationId);
                        break;
                }
            }
        }catch (Exception e){
            logger.log(Level.SEVERE, "Error Occured during populateoperation_mapping");
            e.printStackTrace();
            throw e;
        }
    }



    /**
     * Sets ISADDOPERATION to true on every CIHistory row that has a detail with ATTRIBUTE "added"
     * on TABLENAME "CI". The inner join leaves history rows without details untouched, and the
     * flag is only ever set to true here, never cleared, so running it again changes nothing
     * already set.
     */
    private void updateIsAddOperationInCIHistory() throws Exception{
        try{
            logger.log(Level.INFO, "started updateOperationInCIHistory for all helpdesk");

            UpdateQuery uq = new UpdateQueryImpl("CIHistory");
            uq.addJoin(new Join("CIHistory", "CIHistoryDetails", new String[] {"HISTORYID"}, new String[] {"HISTORYID"}, Join.INNER_JOIN));
            Criteria cri = new Criteria(Column.getColumn("CIHistoryDetails", "ATTRIBUTE"), "added", QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("CIHistoryDetails", "TABLENAME"), "CI", QueryConstants.EQUAL));
            cri = cri.and(new Criteria(Column.getColumn("CIHistoryDetails","CIHISTORYID"), null, QueryConstants.NOT_EQUAL));
            uq.setUpdateColumn("ISADDOPERATION", true);
            uq.setCriteria(cri);
            updateDataAccess(uq);

            logger.log(Level.INFO, "completed updateOperationInCIHistory for all helpdesk");
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception while updating the operation in CIHistory for all helpdesk");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Sets CONVERSIONTYPE "Date" on ResourceLease details whose ATTRIBUTE is STARTTIME or ENDTIME,
     * so the diff builders pass their stored values through getDateValueToDisplay.
     */
    private void updateConversionTypeInCIHistoryDetails()throws Exception{
        try{
            logger.log(Level.INFO, "started updateConversionTypeInCIHistoryDetails for all helpdesk ");
            UpdateQuery uq = new UpdateQueryImpl("CIHistoryDetails");
            Criteria cri = new Criteria(Column.getColumn("CIHistoryDetails", "TABLENAME"), "ResourceLease", QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("CIHistoryDetails", "ATTRIBUTE"),new String[] {"STARTTIME","ENDTIME"},QueryConstants.IN));
            uq.setUpdateColumn("CONVERSIONTYPE", "Date");
            uq.setCriteria(cri);
            updateDataAccess(uq);
            logger.log(Level.INFO, "completed updateConversionTypeInCIHistoryDetails for all helpdesk ");
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception while updating the conversion type in CIHistoryDetails for all helpdesk ");
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Walks AssetMigration rows not yet marked CI-history migrated or failed, 1000 at a time, and
     * moves each asset's CIHistory. handleCIHistoryMovement sets one of the two flags on each row
     * and the batch is saved in the finally block, so the next query from offset 0 returns only
     * rows still pending. A batch shorter than 1000 ends the loop; for example 2350 pending rows
     * are read as 1000, 1000 and 350.
     */
    private void handleCIHistoryToAssetHistoryMovement(Long currentHelpDeskID) throws Exception{

        try{
            logger.log(Level.INFO, "started handleCIHistoryToAssetHistoryMovement");
            int startIndex = 0;
            int numOfObjects = 1000;
            int processedCount = 0;

            SelectQuery sq = getSelectQueryForCIHistoryMovement(startIndex, numOfObjects);

            DataObject dObj = getDataAccessUtil(sq);

            while (dObj != null && dObj.containsTable("AssetMigration")){

                Iterator itr = dObj.getRows("AssetMigration");
                // Saved in finally even when a row throws, so flags already set on earlier rows of
                // the batch are written before the exception propagates.
                Boolean operationNeeded = false;

                try {
                    while (itr.hasNext()) {
                        Row r = (Row) itr.next();
                        Long ciid = r.getLong("CIID");
                        Long resourceId = r.getLong("RESOURCEID");
                        Long entityId = r.getLong("ENTITY_ID");

                        handleCIHistoryMovement(r,dObj,ciid, resourceId, entityId,currentHelpDeskID);
                        operationNeeded = true;

                        processedCount++;
                    }
                }catch (Exception e){
                    logger.log(Level.SEVERE, "Exception occured during handleCIHistoryToAssetHistoryMovement");
                    e.printStackTrace();
                    throw e;
                }finally {
                    //add or update at end of each 1000 records
                    if(operationNeeded) {
                        updateDataAccess(dObj);
                    }
                }
                // A full batch means more rows may remain; the query is rebuilt with offset 0
                // again because rows handled in this batch no longer match its criteria.
                if(processedCount == numOfObjects) {
                    sq = getSelectQueryForCIHistoryMovement(startIndex, numOfObjects);
                    dObj = getDataAccessUtil(sq);
                }else{
                    dObj = null;
                }

                processedCount = 0;
            }
            logger.log(Level.INFO, "completed handleCIHistoryToAssetHistoryMovement");
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception occured during handleCIHistoryToAssetHistoryMovement");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Moves one CI's unprocessed CIHistory rows, 100 at a time, into AssetHistoryGroup,
     * AssetHistory and diff rows. Each history row gets its own group, and the pair is kept only
     * when at least one detail produced a diff row; otherwise the history row is flagged failed.
     * New rows for a batch are written together, and if that write throws, every history row of
     * the batch is flagged failed. The finally block marks the AssetMigration row migrated on
     * normal completion or failed after an exception, only in memory; the caller writes that
     * DataObject.
     */
    private void handleCIHistoryMovement(Row assetMigrationRow, DataObject assetMigrationDO, Long ciid, Long resourceId, Long entityId, Long currentHelpDeskID)
    {
        Boolean isOperationSuccessFull = false;
        Boolean isOperationCompleted = false;
        try {

            int startIndex = 0;
            int numOfObjects = 100;
            int processedCount = 0;

            // Subquery of the table names of CI types that have a MAPTO value and belong to this
            // helpdesk or to none; details on those tables, and on BaseElement, are left out of
            // the migration.
            SelectQuery derivedSQL = new SelectQueryImpl(Table.getTable("CIType"));
            derivedSQL.addSelectColumn(Column.getColumn("CIType", "TABLENAME"));
            Criteria derivedCri = new Criteria(Column.getColumn("CIType", "MAPTO"), null, QueryConstants.NOT_EQUAL);
            Criteria helpdeskCri = new Criteria(Column.getColumn("CIType", "HELPDESKID"), currentHelpDeskID, QueryConstants.EQUAL);
            helpdeskCri = helpdeskCri.or(new Criteria(Column.getColumn("CIType", "HELPDESKID"), null, QueryConstants.EQUAL));
            derivedCri = derivedCri.and(helpdeskCri);
            derivedSQL.setCriteria(derivedCri);

            // The completed and failed flags on CIHistory keep rows handled earlier out of the
            // query, which is what lets every pass restart from offset 0.
            Criteria cri = new Criteria(Column.getColumn("CIHistory", "CIID"), ciid, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("CIHistory", "IS_ASSET_SCHEDULE_COMPLETED"), false, QueryConstants.EQUAL));
            cri = cri.and(new Criteria(Column.getColumn("CIHistory", "IS_ASSET_SCHEDULE_FAILED"), false, QueryConstants.EQUAL));

            // Subquery with the same criteria and range as sq, so the details fetched through it
            // are those of the history rows selected for the current batch; the two queries must
            // be changed together.
            SelectQuery derivedCIHistory = new SelectQueryImpl(Table.getTable("CIHistory"));
            derivedCIHistory.addSelectColumn(Column.getColumn("CIHistory", "HISTORYID"));
            derivedCIHistory.setCriteria(cri);
            derivedCIHistory.setRange(new Range(startIndex, numOfObjects));

            SelectQuery sq = new SelectQueryImpl(Table.getTable("CIHistory"));
            sq.addSelectColumn(Column.getColumn("CIHistory", "*"));
            sq.setCriteria(cri);
            sq.setRange(new Range(startIndex, numOfObjects));

            DataObject dObj = getDataAccessUtil(sq);

            // Details are loaded once per batch for all its history rows and then filtered per row
            // in memory.
            Criteria ciHistoryDetailsCri = new Criteria(Column.getColumn("CIHistoryDetails", "TABLENAME"), new DerivedColumn("TABLENAME", derivedSQL), QueryConstants.NOT_IN);
            ciHistoryDetailsCri = ciHistoryDetailsCri.and(new Criteria(Column.getColumn("CIHistoryDetails", "TABLENAME"), "BaseElement", QueryConstants.NOT_EQUAL));
            ciHistoryDetailsCri = ciHistoryDetailsCri.and(new Criteria(Column.getColumn("CIHistoryDetails", "HISTORYID"), new DerivedColumn("HISTORYID", derivedCIHistory), QueryConstants.IN));

            DataObject ciHistoryDetailsDO = getDataAccessUtil("CIHistoryDetails", ciHistoryDetailsCri);

            while (dObj != null && dObj.containsTable("CIHistory")) {
                // A fresh DataObject per batch, so a failed write only loses this batch's new
                // rows.
                DataObject assetHistoryDO = DataAccessUtil.getInstance().constructDataObject();

                Iterator itr = dObj.getRows("CIHistory");

                while (itr.hasNext()) {
                    Row ciHistoryRow = (Row) itr.next();
                    try {
                        // ISADDOPERATION, set earlier by updateIsAddOperationInCIHistory, chooses
                        // "add" or "edit" for both the group row and the history row.
                        Boolean isAddOperation = ciHistoryRow.getBoolean("ISADDOPERATION");
                        Long operationTime = ciHistoryRow.getLong("OPERATIONTIME");
                        Long operationBy = ciHistoryRow.getLong("USERID");

                        Row assetHistoryGroup = constructRowForAssetHistoryGroupFromCIHistory(ciHistoryRow,resourceId,entityId, isAddOperation);

                        // The group's HISTORYID is read from the unsaved row and used to link the
                        // history row and its diff rows before anything is written.
                        Object groupId = assetHistoryGroup.get("HISTORYID");

                        Row assetHistoryRow = constructRowForAssetHistoryForCIHistory(ciHistoryRow, resourceId, isAddOperation, groupId, entityId);
                        Object newAssetHistoryId = assetHistoryRow.get("HISTORYID");

                        Boolean rowsAddedInDiffTables = false;
                        // Selects this history row's details out of the batch-wide DataObject
                        // instead of querying for each row.
                        Criteria ciHistoryDetailsCri1 = new Criteria(Column.getColumn("CIHistoryDetails", "HISTORYID"), ciHistoryRow.get("HISTORYID"), QueryConstants.EQUAL);

                        Iterator ciHistoryDetailsItr = ciHistoryDetailsDO.getRows("CIHistoryDetails", ciHistoryDetailsCri1);

                        while (ciHistoryDetailsItr.hasNext()) {
                            Row ciHistoryDetailsRow = (Row) ciHistoryDetailsItr.next();
                            // The |= keeps the flag true once any detail adds a diff row; a detail
                            // that adds nothing, or fails inside addHistoryDiffRowsInDO and
                            // returns false, does not clear it.
                            rowsAddedInDiffTables |= addHistoryDiffRowsInDO(assetHistoryDO, ciHistoryDetailsRow, newAssetHistoryId, groupId, operationTime, operationBy);
                        }
                        // History and group rows are added only together with their diffs, so an
                        // entry with no displayable change leaves nothing in the new tables and is
                        // flagged failed instead.
                        if(rowsAddedInDiffTables) {
                            assetHistoryDO.addRow(assetHistoryRow);
                            assetHistoryDO.addRow(assetHistoryGroup);

                            ciHistoryRow.set("IS_ASSET_SCHEDULE_COMPLETED",true);
                            dObj.updateRow(ciHistoryRow);
                        }else{
                            logger.log(Level.SEVERE, "No rows added in diff tables for cihistoryid : "+ciHistoryRow.getLong("HISTORYID"));
                            ciHistoryRow.set("IS_ASSET_SCHEDULE_FAILED",true);
                            dObj.updateRow(ciHistoryRow);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occured during handleCIHistoryMovement for cihistoryid : "+ciHistoryRow.getLong("HISTORYID"));
                        e.printStackTrace();
                        ciHistoryRow.set("IS_ASSET_SCHEDULE_FAILED", true);
                        dObj.updateRow(ciHistoryRow);
                    }

                    processedCount++;
                }

                //add at end of each 100 records
                if(!assetHistoryDO.isEmpty()) {
                    // If the batch write throws, every history row of this batch, including those
                    // just marked completed, is flagged failed and un-completed, because their new
                    // rows were not written.
                    try {
                        updateDataAccess(assetHistoryDO);
                    }catch (Exception e){
                        logger.log(Level.SEVERE, "Exception occured during handleCIHistoryMovement");
                        e.printStackTrace();

                        itr = dObj.getRows("CIHistory");
                        while(itr.hasNext()) {
                            Row r = (Row)itr.next();
                            r.set("IS_ASSET_SCHEDULE_FAILED", true);
                            r.set("IS_ASSET_SCHEDULE_COMPLETED", false);
                            dObj.updateRow(r);
                        }
                    }
                }

                // Flags are written even when the batch built no new rows, so failed rows stop
                // matching the query and the loop moves on.
                updateDataAccess(dObj);

                // A full batch of 100 triggers a re-read of both the history rows and their
                // details; the same queries work because flagged rows drop out of both.
                if(processedCount == numOfObjects) {
                    dObj = getDataAccessUtil(sq);
                    ciHistoryDetailsDO = getDataAccessUtil("CIHistoryDetails", ciHistoryDetailsCri);
                }else{
                    dObj = null;
                }

                processedCount = 0;
            }
            // Reached only when the whole loop finished; an exception from a query outside the
            // per-row handling skips these lines and the catch marks the CI failed.
            isOperationSuccessFull = true;
            isOperationCompleted = true;
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception occured during handleCIHistoryMovement");
            e.printStackTrace();
            isOperationSuccessFull = false;
            isOperationCompleted = true;
        }
        finally {
            // isOperationCompleted is true after both the normal path and the catch, so the
            // AssetMigration row always gets one of the two flags unless an Error escapes.
            if(isOperationCompleted){
                if(isOperationSuccessFull){
                    assetMigrationRow.set("IS_CIHISTORY_MIGRATED", true);
                }else {
                    assetMigrationRow.set("IS_CIHISTORY_FAILED", true);
                }

                try {
                    assetMigrationDO.updateRow(assetMigrationRow);

                }catch (Exception e){
                    logger.log(Level.SEVERE, "Exception occured during handleCIHistoryMovement");
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Turns one CIHistoryDetails row into diff rows and reports whether any were added. Details
     * with a meaningful ADDITIONALINFO (not null, empty or "-") go to
     * addHistoryDiffRowsWithAdditionalInfo, except the ResourceCost "Purchase Cost" detail, which
     * always takes the plain path. The plain path writes one AssetHistoryDiff with the attribute
     * as both column and display name and the old and new values, turned into display dates when
     * CONVERSIONTYPE is "Date". Exceptions are logged and become false, so one bad detail does not
     * fail the history row when another detail succeeded.
     */
    private Boolean addHistoryDiffRowsInDO(DataObject assetHistoryDO, Row ciHistoryDetailsRow, Object newAssetHistoryId, Object groupid, Long operationTime, Long operationBy) throws Exception {
        try {
            String ciHistoryTableName = ciHistoryDetailsRow.getString("TABLENAME");
            String ciHistoryAttribute = ciHistoryDetailsRow.getString("ATTRIBUTE");
            // Only the CI table's "added" attribute counts as an add, compared case-insensitively;
            // every other detail is recorded as an edit.
            Boolean isAddOperation = ("ci".equalsIgnoreCase(ciHistoryTableName) && "added".equalsIgnoreCase(ciHistoryAttribute));

            String ciHistoryAdditionalInfo = ciHistoryDetailsRow.getString("ADDITIONALINFO");

            // The ResourceCost "Purchase Cost" detail keeps its old and new values even when
            // ADDITIONALINFO is set, because the plain path is the one that records PREV_VALUE.
            Boolean specialCase = "ResourceCost".equalsIgnoreCase(ciHistoryTableName) && "Purchase Cost".equalsIgnoreCase(ciHistoryAttribute);

            if (!"-".equals(ciHistoryAdditionalInfo) && ciHistoryAdditionalInfo != null && !"".equals(ciHistoryAdditionalInfo) && !specialCase) {
                return addHistoryDiffRowsWithAdditionalInfo(assetHistoryDO, ciHistoryDetailsRow, newAssetHistoryId, groupid, operationTime, operationBy, isAddOperation);
            } else {

                String attribute = ciHistoryDetailsRow.getString("ATTRIBUTE");
                String oldValue = ciHistoryDetailsRow.getString("OLDVALUE");
                String currentValue = ciHistoryDetailsRow.getString("NEWVALUE");
                String conversionType = ciHistoryDetailsRow.getString("CONVERSIONTYPE");
                String additionalInfo = ciHistoryDetailsRow.getString("ADDITIONALINFO");

                // Applies to the ResourceLease STARTTIME and ENDTIME details tagged earlier;
                // values that are not numbers come back unchanged.
                if ("Date".equalsIgnoreCase(conversionType)) {
                    oldValue = getDateValueToDisplay(oldValue);
                    currentValue = getDateValueToDisplay(currentValue);
                }

                Row assetHistoryDiffRow = new Row("AssetHistoryDiff");
                assetHistoryDiffRow.set("HISTORYID", newAssetHistoryId);
                assetHistoryDiffRow.set("GROUP_ID", groupid);
                assetHistoryDiffRow.set("COLUMNNAME", attribute);
                assetHistoryDiffRow.set("DISPLAY_NAME", attribute);
                assetHistoryDiffRow.set("IS_DISPLAY_KEY", false);
                assetHistoryDiffRow.set("PREV_VALUE", oldValue);
                assetHistoryDiffRow.set("CURRENT_VALUE", currentValue);
                assetHistoryDiffRow.set("OPERATION", isAddOperation ? "add" : "edit");
                assetHistoryDiffRow.set("ADDITIONALINFO", additionalInfo);

                assetHistoryDO.addRow(assetHistoryDiffRow);
                return true;
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception occured during addHistoryDiffRowsInDO");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Parses the stored value as a long and formats it through ServiceDeskUtil.getTimeAsString.
     * Anything that fails, including null or non-numeric text such as "-", is returned unchanged,
     * so an odd value is shown as stored rather than failing the row.
     */
    public String getDateValueToDisplay(String value) {
        try {
            return ServiceDeskUtil.getTimeAsString(null, Long.parseLong(value), "-");
        } catch (Exception e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * Chooses among three shapes by table name. Memory (any case) and Os (exact case) details
     * become one edit diff whose current value is ADDITIONALINFO. Tables listed in entityMap
     * become a sub-history: an AssetHistoryDiff keyed to the entity's identifier field, an
     * AssetSubHistory and a mapping row linking the two, with OPERATION 1 as add and any other
     * value as delete. Other tables give one flat diff with ADDITIONALINFO as the current value.
     * False is returned when a listed entity has no identifier field or that field has no
     * dbVsField entry, or when an unlisted table name or attribute is "-".
     */
    private Boolean addHistoryDiffRowsWithAdditionalInfo(DataObject assetHistoryDO, Row ciHistoryDetailsRow, Object newAssetHistoryId, Object groupid, Long operationTime, Long operationBy, Boolean isAddOperation) throws Exception {

        String additionalInfo = ciHistoryDetailsRow.getString("ADDITIONALINFO");
        String ciHistoryTableName = ciHistoryDetailsRow.getString("TABLENAME");
        String attributeName = ciHistoryDetailsRow.getString("ATTRIBUTE");
        String primaryKey = ciHistoryDetailsRow.getString("PRIMARYKEY");
        Long operation = ciHistoryDetailsRow.getLong("OPERATION");
        String conversionType = ciHistoryDetailsRow.getString("CONVERSIONTYPE");

        Boolean toReturn = false;

        if ("Memory".equalsIgnoreCase(ciHistoryTableName) || "Os".equals(ciHistoryTableName)) {
            Row assetHistoryDiffRow = new Row("AssetHistoryDiff");
            assetHistoryDiffRow.set("HISTORYID", newAssetHistoryId);
            assetHistoryDiffRow.set("GROUP_ID", groupid);
            assetHistoryDiffRow.set("COLUMNNAME", ciHistoryTableName);
            assetHistoryDiffRow.set("DISPLAY_NAME", ciHistoryTableName);
            assetHistoryDiffRow.set("IS_DISPLAY_KEY", false);
            assetHistoryDiffRow.set("CURRENT_VALUE", additionalInfo);
            assetHistoryDiffRow.set("PREV_VALUE", null);
            assetHistoryDiffRow.set("OPERATION", "edit");
            assetHistoryDiffRow.set("ADDITIONALINFO", additionalInfo);

            assetHistoryDO.addRow(assetHistoryDiffRow);
            return true;
        } else {
            // A "-" table name or attribute leaves nothing to show, so the detail is rejected, but
            // only for tables outside entityMap; listed tables go on to the identifier check.
            if (!entityMap.containsKey(ciHistoryTableName) && ("-".equals(ciHistoryTableName) || "-".equals(attributeName))) {
                return false;
            }
            if(entityMap.containsKey(ciHistoryTableName)){

                String entityName = entityMap.get(ciHistoryTableName);

                // Without an identifier field there is no key column to record for the sub-record,
                // so the detail adds nothing.
                if(Entity.getByName(entityName).getIdentifierField() == null){
                    return false;
                }

                String tableName = Entity.getByName(entityName).getIdentifierField().getTableName();
                String columnName = Entity.getByName(entityName).getIdentifierField().getColumnName();

                if(dbVsField.containsKey((tableName+"_"+columnName))) {
                    // When PRIMARYKEY is null, empty or "-", ADDITIONALINFO is used as the key
                    // value for both the diff and the mapping row.
                    if(primaryKey == null || "".equalsIgnoreCase(primaryKey) || "-".equalsIgnoreCase(primaryKey)) {
                        primaryKey = additionalInfo;
                    }

                    JSONObject fieldDetails = dbVsField.get(tableName+"_"+columnName);
                    Row assetHistoryDiffRow = new Row("AssetHistoryDiff");
                    assetHistoryDiffRow.set("HISTORYID", newAssetHistoryId);
                    assetHistoryDiffRow.set("GROUP_ID",groupid);
                    assetHistoryDiffRow.set("TABLE_NAME",tableName);
                    assetHistoryDiffRow.set("TABLE_COLUMN_NAME",columnName);
                    assetHistoryDiffRow.set("COLUMNNAME",fieldDetails.get("COLUMNNAME"));
                    assetHistoryDiffRow.set("DISPLAY_NAME", fieldDetails.get("DISPLAY_NAME"));
                    assetHistoryDiffRow.set("CURRENT_VALUE", primaryKey);
                    assetHistoryDiffRow.set("PREV_VALUE", null);
                    // OPERATION is unboxed by the comparison, so a null value throws here and the
                    // caller turns the detail into false.
                    assetHistoryDiffRow.set("OPERATION",operation == 1 ? "add":"delete");
                    assetHistoryDiffRow.set("ADDITIONALINFO",additionalInfo);

                    Row assetSubHistoryRow = new Row("AssetSubHistory");
                    assetSubHistoryRow.set("OPERATIONTIME", operationTime);
                    assetSubHistoryRow.set("OPERATIONOWNERID", operationBy);
                    assetSubHistoryRow.set("OPERATION",operation == 1 ? "add":"delete");

                    // DIFFID and the sub-history HISTORYID are read from the unsaved rows so the
                    // mapping row can reference both when the three rows are written together.
                    Object assetHistoryDiffId = assetHistoryDiffRow.get("DIFFID");
                    Object assetSubHistoryId = assetSubHistoryRow.get("HISTORYID");

                    Row assetSubHistoryMappingRow = new Row("AssetSubHistoryMapping");
                    assetSubHistoryMappingRow.set("SEC_PK_VALUE", primaryKey);
                    assetSubHistoryMappingRow.set("ASSETSUBHISTORYID", assetSubHistoryId);
                    assetSubHistoryMappingRow.set("ASSETHISTORYDIFFID", assetHistoryDiffId);

                    assetHistoryDO.addRow(assetHistoryDiffRow);
                    assetHistoryDO.addRow(assetSubHistoryRow);
                    assetHistoryDO.addRow(assetSubHistoryMappingRow);
                    return true;
                }else{
                    return toReturn;
                }
            }else{
                // Only the current value is date-converted; ADDITIONALINFO is stored as it was on
                // the same row.
                String currentValueAdditionalInfo = additionalInfo;
                if ("Date".equalsIgnoreCase(conversionType)) {
                    currentValueAdditionalInfo = getDateValueToDisplay(additionalInfo);
                }

                // An "added" attribute is shown as "Asset Name", and any detail on the Barcode
                // table as "Barcode"; the second rename wins when both apply.
                attributeName = "added".equalsIgnoreCase(attributeName)  ? "Asset Name" : attributeName;
                attributeName = "Barcode".equalsIgnoreCase(ciHistoryTableName) ? "Barcode" : attributeName;

                Row assetHistoryDiffRow = new Row("AssetHistoryDiff");
                assetHistoryDiffRow.set("HISTORYID", newAssetHistoryId);
                assetHistoryDiffRow.set("GROUP_ID", groupid);
                assetHistoryDiffRow.set("COLUMNNAME", attributeName);
                assetHistoryDiffRow.set("DISPLAY_NAME", attributeName);
                assetHistoryDiffRow.set("IS_DISPLAY_KEY", false);
                assetHistoryDiffRow.set("CURRENT_VALUE",currentValueAdditionalInfo);
                assetHistoryDiffRow.set("PREV_VALUE", null);
                assetHistoryDiffRow.set("OPERATION", isAddOperation ? "add" : "edit");
                assetHistoryDiffRow.set("ADDITIONALINFO", additionalInfo);

                assetHistoryDO.addRow(assetHistoryDiffRow);
                return true;
            }
        }
    }

    /**
     * Builds the AssetHistory row for one CIHistory entry from its OPERATIONTIME and USERID, with
     * "add" or "edit" chosen by ISADDOPERATION; GROUP_ID ties it to the group row built just
     * before.
     */
    private Row constructRowForAssetHistoryForCIHistory(Row ciHistoryRow, Long resourceId, Boolean isAddOperation, Object groupId, Long entityId){
        Long operationTime = ciHistoryRow.getLong("OPERATIONTIME");
        Long operationBy = ciHistoryRow.getLong("USERID");
        Long status = operationVsStatus.get("SUCCESS");
        String operation =  isAddOperation ? "add" : "edit";
        Long source = operation_mapping.get(ciHistoryRow.getString("EDITMODE"));

        return constructRowForAssetHistory(resourceId, operationTime,operationBy,status, operation, source, groupId, entityId);
    }

    /**
     * Audit-derived history rows are always "edit", have no owner on this row and take their time
     * from AUDITTIME.
     */
    private Row constructRowForAssetHistoryForAuditHistory(Row auditHistoryRow, Long resourceId, Object newAssetHistoryGroupId, Long entityId){
        Long operationTime = auditHistoryRow.getLong("AUDITTIME");
        Long operationBy = null;
        Long status = operationVsStatus.get(auditHistoryRow.getString("AUDITSTATUS"));
        String operation = "edit";
        Long source = operation_mapping.get("SCAN");

        return constructRowForAssetHistory(resourceId, operationTime,operationBy,status, operation, source, newAssetHistoryGroupId, entityId);
    }

    /**
     * Common builder for both history sources; the row's HISTORYID is left for the persistence
     * layer, and the callers read it from the unsaved row to link diff rows.
     */
    private Row constructRowForAssetHistory(Long rId, Long operationTime, Long operationBy, Long status, String operation, Long source, Object groupId, Long entityId){
        Row assetHistoryRow = new Row("AssetHistory");
        assetHistoryRow.set("RESOURCEID", rId);
        assetHistoryRow.set("OPERATIONTIME", operationTime);
        assetHistoryRow.set("ENTITY_ID", entityId);
        assetHistoryRow.set("OPERATIONOWNERID", operationBy);
        assetHistoryRow.set("OPERATION", operation);
        assetHistoryRow.set("GROUP_ID", groupId);

        return assetHistoryRow;
    }

    /**
     * The group row is where STATUS and SOURCE are kept for an entry; the history row points to it
     * through GROUP_ID.
     */
    private Row constructRowForAssetHistoryGroup(Long rId, Long operationTime, Long operationBy, Long operationStatus, String operation, Long source, Long entityId){
        Row assetHistoryGroup = new Row("AssetHistoryGroup");
        assetHistoryGroup.set("RESOURCEID", rId);
        assetHistoryGroup.set("OPERATIONTIME", operationTime);
        assetHistoryGroup.set("ENTITY_ID", entityId);
        assetHistoryGroup.set("OPERATIONOWNERID",operationBy);
        assetHistoryGroup.set("STATUS", operationStatus);
        assetHistoryGroup.set("OPERATION", operation);
        assetHistoryGroup.set("SOURCE", source);

        return assetHistoryGroup;
    }

    /**
     * CI-derived groups always get the "SUCCESS" status id, and their source comes from the row's
     * EDITMODE through operation_mapping.
     */
    private Row constructRowForAssetHistoryGroupFromCIHistory(Row ciHistoryRow, Long resourceId, Long entityId, Boolean isAddOperation){
        Long operationTime = ciHistoryRow.getLong("OPERATIONTIME");
        Long operationBy = ciHistoryRow.getLong("USERID");
        Long status = operationVsStatus.get("SUCCESS");
        String operation =  isAddOperation ? "add" : "edit";
        Long source = operation_mapping.get(ciHistoryRow.getString("EDITMODE"));

        return constructRowForAssetHistoryGroup(resourceId,operationTime,operationBy,status,operation,source, entityId);
    }

    /**
     * Builds the group row for one audit: system user as owner, status from AUDITSTATUS, source
     * "SCAN", operation "edit". DATASOURCE_INFO_ID and TRIGGERED_BY are exclusive: agent scans get
     * a data source and a null trigger, other scans get the trigger mapped from SCANTYPE. A
     * failure record's error code is translated into an OPERATION_CODE_ID, and AUDITTOKEN becomes
     * the operation identifier.
     */
    private Row constructRowForAssetHistoryGroupFromAuditHistory(Row auditHistoryRow, Long resourceId, Long entityId) throws Exception{
        Long operationTime = auditHistoryRow.getLong("AUDITTIME");
        Long operationBy = ServiceDeskUtil.getInstance().getSystemUser();
        Long status = operationVsStatus.get(auditHistoryRow.getString("AUDITSTATUS"));
        String operation = "edit";
        Long source = operation_mapping.get("SCAN");

        Row assetHistoryRow = constructRowForAssetHistoryGroup(resourceId,operationTime,operationBy,status,operation,source, entityId);

        Long dataSourceInfoId = getDataSourceInfoId(auditHistoryRow);

        // getDataSourceInfoId returns null for non-agent scans, so this branch covers agent scans
        // only.
        if(dataSourceInfoId != null) {
            assetHistoryRow.set("DATASOURCE_INFO_ID", dataSourceInfoId);
            assetHistoryRow.set("TRIGGERED_BY", null);
        }else{
            assetHistoryRow.set("DATASOURCE_INFO_ID",null);
            assetHistoryRow.set("TRIGGERED_BY", discoveryTypeIdVsOperationTriggerId.get(auditHistoryRow.getLong("SCANTYPE")));
        }

        Long auditId = auditHistoryRow.getLong("AUDITID");

        // -1 means no AuditFailureInfo row or a failed lookup; OPERATION_CODE is then set to null
        // rather than to 0.
        long error_code = getErrorCode(auditId);

        long operation_code_id = 0L;
        if(error_code != -1) {
            operation_code_id = AssetOperationCodeDO.getInstance().getDataObject(error_code).getFirstRow("OperationCode").getLong("OPERATION_CODE_ID");
        }

        assetHistoryRow.set("OPERATION_CODE", (error_code == -1 ? null : operation_code_id));

        String operationIdentifier = auditHistoryRow.getString("AUDITTOKEN");
        String description = null;

        // Comments are copied into DESCRIPTION only for audits whose AUDITSTATUS is SUCCESS in any
        // case; other audits get a null description.
        if(auditHistoryRow.getString("AUDITSTATUS").equalsIgnoreCase("SUCCESS")){
            description = auditHistoryRow.getString("COMMENTS");
        }

        assetHistoryRow.set("OPERATION_IDENTIFIER", operationIdentifier);
        assetHistoryRow.set("DESCRIPTION", description);

        return assetHistoryRow;
    }


    /**
     * Walks AssetMigration rows with HELPDESKID 1 that are neither audit-migrated nor
     * audit-failed, 1000 at a time. For each asset it moves hardware and software audit rows into
     * asset history, then copies its SwAuditHistory rows into SwInfoHistory. Flags set by
     * handleSWAndHWHistoryMovement take rows out of the next query, so the offset stays 0 and a
     * short batch ends the loop. When IS_AUDITHISTORY_MIGRATION_NEEDED is "true", the references
     * in LastAuditInfo and SDPJobsInfo are then cleaned up and tied to AssetHistory by foreign
     * keys.
     */
    private void handleAuditHistoryToAssetHistoryMovement() throws Exception{
        try{
            logger.log(Level.INFO, "started handleAuditHistoryToAssetHistoryMovement");
            int startIndex = 0;
            int numOfObjects = 1000;
            int processedCount = 0;
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetMigration"));
            sq.addSelectColumn(Column.getColumn("AssetMigration","RESOURCEID"));
            sq.addSelectColumn(Column.getColumn("AssetMigration","ENTITY_ID"));
            sq.setRange(new Range(startIndex,numOfObjects));

            Criteria cri = new Criteria(Column.getColumn("AssetMigration","IS_AUDIT_MIGRATED"), false, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("AssetMigration","IS_AUDIT_FAILED"), false, QueryConstants.EQUAL));
            cri = cri.and(new Criteria(Column.getColumn("AssetMigration","HELPDESKID"), (Long)1L, QueryConstants.EQUAL));

            sq.setCriteria(cri);

            DataObject dObj = getDataAccessUtil(sq);

            while (dObj != null && dObj.containsTable("AssetMigration")) {
                Iterator itr = dObj.getRows("AssetMigration");
                Boolean operationNeeded = false;

                try {
                    while (itr.hasNext()) {
                        Row r = (Row) itr.next();
                        Long resourceId = r.getLong("RESOURCEID");
                        Long entityId = r.getLong("ENTITY_ID");


                        // Sets the audit-migrated or audit-failed flag on r in memory; the finally
                        // block below writes the whole batch.
                        handleSWAndHWHistoryMovement(r,dObj,resourceId, entityId);
                        // Runs after the history move for the same asset; it catches its own
                        // errors, so a failure here does not change the AssetMigration flags.
                        handleSWAuditHistoryMovement(resourceId);

                        operationNeeded = true;

                        processedCount++;
                    }
                }catch (Exception e){
                    logger.log(Level.SEVERE, "Exception occured during handleAuditHistoryToAssetHistoryMovement");
                    e.printStackTrace();
                    throw e;
                }finally {
                    //add or update at end of each 1000 records
                    if(operationNeeded) {
                        updateDataAccess(dObj);
                    }
                }
                // A full batch re-reads from offset 0, since the flagged rows no longer match.
                if(processedCount == numOfObjects) {
                    dObj = getDataAccessUtil(sq);
                }else{
                    dObj = null;
                }

                processedCount = 0;
            }
            logger.log(Level.INFO, "completed handleAuditHistoryToAssetHistoryMovement");
            // The foreign-key step runs only when the reference rewriting in
            // handleSWAndHWHistoryMovement was active, because only then do LastAuditInfo and
            // SDPJobsInfo hold AssetHistory ids.
            if("true".equals(DCBundlingUtil.getInstance().getDCParameter("IS_AUDITHISTORY_MIGRATION_NEEDED"))){
                updateFkAndRemoveDynamicColumns();
            }
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception occured during handleAuditHistoryToAssetHistoryMovement");
            e.printStackTrace();
            throw e;
        }
    }



    /**
     * Prepares LastAuditInfo and SDPJobsInfo for foreign keys to AssetHistory.HISTORYID. Values
     * with no matching AssetHistory row are nulled, or the whole LastAuditInfo row is deleted when
     * its LAST_AUDITID is unmatched, so the constraints added at the end find no orphan values.
     * The migration's progress columns are dropped in between. Errors are logged and rethrown.
     */
    private void updateFkAndRemoveDynamicColumns() throws Exception {
        try{
            // Left join plus a null HISTORYID test selects references with no AssetHistory match;
            // LAST_SUCCESS_AUDITID is only nulled, keeping the row.
            UpdateQueryImpl uq = new UpdateQueryImpl("LastAuditInfo");
            uq.addJoin(new Join("LastAuditInfo","AssetHistory",new String[] {"LAST_SUCCESS_AUDITID"},new String[] {"HISTORYID"},Join.LEFT_JOIN));
            uq.setCriteria(new Criteria(Column.getColumn("AssetHistory","HISTORYID"), null, QueryConstants.EQUAL));
            uq.setUpdateColumn("LAST_SUCCESS_AUDITID", null);
            updateDataAccess(uq);

            // Unmatched LAST_AUDITID removes the whole LastAuditInfo row; a null LAST_AUDITID
            // matches nothing in the left join, so such rows are removed as well.
            DeleteQuery deleteQuery = new DeleteQueryImpl(Table.getTable("LastAuditInfo"));
            deleteQuery.addJoin(new Join("LastAuditInfo","AssetHistory",new String[] {"LAST_AUDITID"},new String[] {"HISTORYID"},Join.LEFT_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("AssetHistory","HISTORYID"), null, QueryConstants.EQUAL);
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);

            // SDPJobsInfo rows are kept and only their unmatched AUDITID is nulled.
            uq = new UpdateQueryImpl("SDPJobsInfo");
            uq.addJoin(new Join("SDPJobsInfo","AssetHistory",new String[] {"AUDITID"},new String[] {"HISTORYID"},Join.LEFT_JOIN));
            uq.setCriteria(new Criteria(Column.getColumn("AssetHistory","HISTORYID"), null, QueryConstants.EQUAL));
            uq.setUpdateColumn("AUDITID", null);
            updateDataAccess(uq);

            logger.log(Level.INFO, "started removing custom columns for tables: LastAuditInfo, SdpJobsInfo");
            // The progress flags are no longer needed once all references were rewritten or
            // cleared above.
            CustomModuleUtil.removeColumn("LastAuditInfo", "IS_LAST_AUDITID_UPDATED");
            CustomModuleUtil.removeColumn("LastAuditInfo", "IS_LAST_SUCCESS_AUDITID_UPDATED");
            CustomModuleUtil.removeColumn("SDPJobsInfo", "IS_SDPJOBS_AUDITID_UPDATED");
            logger.log(Level.INFO, "completed removing custom columns for tables: LastAuditInfo, SdpJobsInfo");

            logger.log(Level.INFO, "LastAuditInfo: Last_AuditID --> AssetHistory: HistoryID");
            // Added last, after the orphan values were cleared, so the constraints meet only
            // matching or null values.
            CustomModuleUtil.addForeignKey("LastAuditInfo", "AssetHistory","LAST_AUDITID","HISTORYID", 1);
            logger.log(Level.INFO, "LastAuditInfo: Last_Success_AuditID --> AssetHistory: HistoryID");
            CustomModuleUtil.addForeignKey("LastAuditInfo", "AssetHistory","LAST_SUCCESS_AUDITID","HISTORYID", 1);
            logger.log(Level.INFO, "SdpJobsInfo: AuditID --> AssetHistory: HistoryID");
            CustomModuleUtil.addForeignKey("SDPJobsInfo", "AssetHistory","AUDITID","HISTORYID", 1);
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception occured during updateFkAndRemoveDynamicColumns");
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Moves one workstation's unprocessed AuditHistory rows, 100 at a time, into asset history.
     * Each audit always becomes a group and a history row, plus diff and sub-history rows for its
     * software changes and its filtered hardware changes. When IS_AUDITHISTORY_MIGRATION_NEEDED is
     * "true", LastAuditInfo and SDPJobsInfo references to the batch's audit ids are rewritten to
     * the new AssetHistory ids and flagged. Each audit is flagged completed or failed; the
     * AssetMigration row is marked audit-migrated or audit-failed in memory, and the caller writes
     * it.
     */
    public void handleSWAndHWHistoryMovement(Row assetMigrationRow, DataObject assetMigrationDO, Long resourceId, Long entityId){
        Boolean isOperationSuccessFull = false;
        Boolean isOperationCompleted = false;
        try {
            int startIndex = 0;
            int numOfObjects = 100;
            int processedCount = 0;

            Criteria mainCri = new Criteria(Column.getColumn("AuditHistory", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL);
            mainCri = mainCri.and(new Criteria(Column.getColumn("AuditHistory", "IS_ASSET_SCHEDULE_COMPLETED"), false, QueryConstants.EQUAL));
            mainCri = mainCri.and(new Criteria(Column.getColumn("AuditHistory", "IS_ASSET_SCHEDULE_FAILED"), false, QueryConstants.EQUAL));

            SelectQuery derivedAuditHistory = new SelectQueryImpl(Table.getTable("AuditHistory"));
            derivedAuditHistory.setCriteria(new Criteria(Column.getColumn("AuditHistory", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL));
            derivedAuditHistory.addSelectColumn(Column.getColumn("AuditHistory", "AUDITID"));
            // The subquery shares sq's final criteria and range, so its AUDITIDs are those of the
            // current batch; software and hardware rows are fetched through it.
            derivedAuditHistory.setCriteria(mainCri);
            derivedAuditHistory.setRange(new Range(startIndex, numOfObjects));

            SelectQuery sq = new SelectQueryImpl(Table.getTable("AuditHistory"));
            sq.setCriteria(new Criteria(Column.getColumn("AuditHistory", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL));
            sq.addSelectColumn(Column.getColumn("AuditHistory", "*"));

            sq.setCriteria(mainCri);
            sq.setRange(new Range(startIndex, numOfObjects));

            Criteria baseCri = new Criteria(Column.getColumn("HwAuditHistory", "AUDITID"), null, QueryConstants.EQUAL);
            Criteria hwCri = new Criteria(Column.getColumn("HwAuditHistory", "TABLENAME"), "SystemInfo", QueryConstants.EQUAL);

            Criteria hwSubCri1 = new Criteria(Column.getColumn("HwAuditHistory", "OPERATION"), new Long[] { 1L , 3L}, QueryConstants.IN);
            hwSubCri1 = hwSubCri1.and(new Criteria(Column.getColumn("HwAuditHistory", "COLUMNNAME"), "WORKSTATIONID", QueryConstants.EQUAL));

            Criteria hwSubCri2 = new Criteria(Column.getColumn("HwAuditHistory", "OPERATION"), 2L, QueryConstants.EQUAL);

            Criteria hwWithOutSystemInfo = new Criteria(Column.getColumn("HwAuditHistory", "TABLENAME"), "SystemInfo", QueryConstants.NOT_EQUAL);
            Criteria hwDerivedCri = new Criteria(Column.getColumn("HwAuditHistory", "AUDITID"), new DerivedColumn("AUDITID", derivedAuditHistory), QueryConstants.IN);

            // Hardware rows kept: every SystemInfo change, and for other tables either a row with
            // OPERATION 1 or 3 recorded under COLUMNNAME WORKSTATIONID or any row with OPERATION
            // 2. SystemInfoDomain rows are excluded, and the audit must belong to the current
            // batch.
            baseCri = baseCri.or(hwCri.or(hwWithOutSystemInfo.and(hwSubCri1.or(hwSubCri2))));

            baseCri = baseCri.and(new Criteria(Column.getColumn("HwAuditHistory", "TABLENAME"), "SystemInfoDomain", QueryConstants.NOT_EQUAL));
            baseCri = baseCri.and(hwDerivedCri);

            DataObject dObj = getDataAccessUtil(sq);

            DataObject lastAuditInfoDO = null;
            HashSet<Long> workstationIdsFromLastAuditInfo = null;

            DataObject lastSuccessAuditInfoDO = null;

            DataObject sdpJobsInfoDO = null;
            HashSet<Long> sdpJobsFromLastAuditInfo = null;

            List<Long> auditIds = null;

            List<String> lastAuditInfoColumns = null;
            List<String> lastSuccessAuditInfoColumns = null;
            List<String> sdpJobsInfoColumns = null;
            // Reference rows are fetched for the first batch here and again after each later
            // batch. auditIds keeps growing across batches, so later fetches include earlier ids,
            // but rows already rewritten drop out because the fetch requires their flag to be
            // false.
            if("true".equals(DCBundlingUtil.getInstance().getDCParameter("IS_AUDITHISTORY_MIGRATION_NEEDED"))) {
                auditIds = new ArrayList<>();
                Iterator it = dObj.getRows("AuditHistory");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long auditId = row.getLong("AUDITID");

                    auditIds.add(auditId);
                }


                lastAuditInfoColumns = Arrays.asList("WORKSTATIONID","LAST_AUDITID", "IS_LAST_AUDITID_UPDATED");
                lastAuditInfoDO = fetchAuditDataObject("LastAuditInfo", lastAuditInfoColumns, "IS_LAST_AUDITID_UPDATED", "LAST_AUDITID", auditIds, false);
                workstationIdsFromLastAuditInfo  = new HashSet<>();
                // Workstation and job ids are collected so that a failed batch write can delete
                // those reference rows outright.
                if(lastAuditInfoDO != null) {
                    Iterator it1 = lastAuditInfoDO.getRows("LastAuditInfo");
                    while (it1.hasNext()) {
                        Row row = (Row) it1.next();
                        Long workstationId = row.getLong("WORKSTATIONID");
                        workstationIdsFromLastAuditInfo.add(workstationId);
                    }
                }

                lastSuccessAuditInfoColumns = Arrays.asList("WORKSTATIONID","LAST_SUCCESS_AUDITID", "IS_LAST_SUCCESS_AUDITID_UPDATED");
                lastSuccessAuditInfoDO = fetchAuditDataObject("LastAuditInfo", lastSuccessAuditInfoColumns, "IS_LAST_SUCCESS_AUDITID_UPDATED", "LAST_SUCCESS_AUDITID", auditIds, false);
                if(lastSuccessAuditInfoDO != null) {
                    Iterator it1 = lastSuccessAuditInfoDO.getRows("LastAuditInfo");
                    while (it1.hasNext()) {
                        Row row = (Row) it1.next();
                        Long workstationId = row.getLong("WORKSTATIONID");
                        workstationIdsFromLastAuditInfo.add(workstationId);
                    }
                }

                sdpJobsInfoColumns = Arrays.asList("SDPJOBID","AUDITID", "IS_SDPJOBS_AUDITID_UPDATED");
                sdpJobsInfoDO = fetchAuditDataObject("SDPJobsInfo", sdpJobsInfoColumns, "IS_SDPJOBS_AUDITID_UPDATED", "AUDITID", auditIds, false);
                sdpJobsFromLastAuditInfo  = new HashSet<>();
                if(sdpJobsInfoDO != null) {
                    Iterator it1 = sdpJobsInfoDO.getRows("SDPJobsInfo");
                    while (it1.hasNext()) {
                        Row row = (Row) it1.next();
                        Long sdpjobId = row.getLong("SDPJOBID");
                        sdpJobsFromLastAuditInfo.add(sdpjobId);
                    }
                }
            }
            while (dObj != null && dObj.containsTable("AuditHistory")) {
                Iterator itr = dObj.getRows("AuditHistory");

                // Software and hardware rows are loaded once per batch through the subquery and
                // then filtered per audit in memory.
                DataObject swDObj = getDataAccessUtil("SwAuditHistory", new Criteria(Column.getColumn("SwAuditHistory", "AUDITID"), new DerivedColumn("AUDITID", derivedAuditHistory), QueryConstants.IN));

                DataObject hwDObj = getDataAccessUtil("HwAuditHistory", baseCri);

                DataObject assetHistoryDO = DataAccessUtil.getInstance().constructDataObject();

                while (itr.hasNext()) {

                    Long auditId = null;
                    Row auditHistoryRow = (Row) itr.next();
                    try {
                        auditId = auditHistoryRow.getLong("AUDITID");
                        Long operationTime = auditHistoryRow.getLong("AUDITTIME");
                        Long operationBy = ServiceDeskUtil.getInstance().getSystemUser();
                        // The group is built first because the history row needs its HISTORYID as
                        // GROUP_ID.
                        Row assetHistoryGroup = constructRowForAssetHistoryGroupFromAuditHistory(auditHistoryRow, resourceId, entityId);

                        Object newAssetHistoryGroupId = assetHistoryGroup.get("HISTORYID");

                        Row assetHistoryRow = constructRowForAssetHistoryForAuditHistory(auditHistoryRow, resourceId, newAssetHistoryGroupId, entityId);

                        // When any reference row may need the new id, the history row is put in a
                        // separate DataObject and passed to fillGeneratedValues, and the HISTORYID
                        // read from that result is written into the reference rows holding this
                        // audit id, all in memory.
                        if("true".equals(DCBundlingUtil.getInstance().getDCParameter("IS_AUDITHISTORY_MIGRATION_NEEDED"))) {
                            if((lastAuditInfoDO != null && !lastAuditInfoDO.isEmpty()) || lastSuccessAuditInfoDO != null && !lastSuccessAuditInfoDO.isEmpty() || sdpJobsInfoDO != null && !sdpJobsInfoDO.isEmpty()) {

                                DataObject fillUVHDO = DataAccessUtil.getInstance().constructDataObject();
                                fillUVHDO.addRow(assetHistoryRow);
                                fillUVHDO = DataAccessUtil.getInstance().fillGeneratedValues(fillUVHDO);
                                Long assetHistoryId = fillUVHDO.getFirstRow("AssetHistory").getLong("HISTORYID");

                                //search and update last audit info
                                updateAuditRecordsIfPresent(lastAuditInfoDO, "LastAuditInfo", "LAST_AUDITID", auditId, assetHistoryId, "IS_LAST_AUDITID_UPDATED");

                                //search and update last success audit info
                                updateAuditRecordsIfPresent(lastSuccessAuditInfoDO, "LastAuditInfo", "LAST_SUCCESS_AUDITID", auditId, assetHistoryId, "IS_LAST_SUCCESS_AUDITID_UPDATED");

                                //search and update last sdp jobs info
                                updateAuditRecordsIfPresent(sdpJobsInfoDO, "SDPJobsInfo", "AUDITID", auditId, assetHistoryId, "IS_SDPJOBS_AUDITID_UPDATED");
                            }
                        }
                        Object newAssetHistoryId = assetHistoryRow.get("HISTORYID");

                        // Each software row gives a diff, a sub-history and a mapping; OPERATION 1
                        // is an add and any other value a delete, and SOFTWARENAME is the key
                        // value recorded on the diff and the mapping.
                        Criteria swMainCri = new Criteria(Column.getColumn("SwAuditHistory", "AUDITID"), auditId, QueryConstants.EQUAL);
                        Iterator swAuditHistoryItr = swDObj.getRows("SwAuditHistory", swMainCri);

                        // History and group rows are added for every audit, even one with no
                        // software or hardware diffs, unlike the CI path.
                        assetHistoryDO.addRow(assetHistoryRow);
                        assetHistoryDO.addRow(assetHistoryGroup);
                        while (swAuditHistoryItr.hasNext()) {

                            Row swAuditHistoryRow = (Row) swAuditHistoryItr.next();

                            Long operation = swAuditHistoryRow.getLong("OPERATION");
                            String pkValue =  swAuditHistoryRow.getString("SOFTWARENAME");

                            Row assetSubHistoryRow = constructRowForAssetSubHistory(swAuditHistoryRow, operationTime);

                            Row assetHistoryDiffRow = constructRowForAssetHistoryDiffSW(newAssetHistoryId,newAssetHistoryGroupId,( operation.equals(1L) ? "add" : "delete" ), pkValue);

                            Object assetSubHistoryId = assetSubHistoryRow.get("HISTORYID");

                            Object assetHistoryDiffId = assetHistoryDiffRow.get("DIFFID");

                            Row assetSubHistoryMappingRow = constructAssetSubHistoryMapping(assetHistoryDiffId, assetSubHistoryId, pkValue);

                            assetHistoryDO.addRow(assetHistoryDiffRow);
                            assetHistoryDO.addRow(assetSubHistoryRow);
                            assetHistoryDO.addRow(assetSubHistoryMappingRow);
                        }

                        Criteria hwMainCri = new Criteria(Column.getColumn("HwAuditHistory", "AUDITID"), auditId, QueryConstants.EQUAL);
                        Iterator hwAuditHistoryItr = hwDObj.getRows("HwAuditHistory", hwMainCri);

                        // Per audit, maps table name plus SECPKVALUE to the AssetSubHistory id
                        // already created, so several column changes on one sub-record share one
                        // sub-history. For example, two OPERATION 2 changes on the same table with
                        // SECPKVALUE 5 give one AssetHistoryDiff, one AssetSubHistory and two
                        // AssetSubHistoryDiff rows.
                        HashMap<String, Object> hwAuditHistoryMap = new HashMap<>();
                        while (hwAuditHistoryItr.hasNext()) {
                            Row hwAuditHistoryRow = (Row) hwAuditHistoryItr.next();
                            Long operation = hwAuditHistoryRow.getLong("OPERATION");

                            String tableName = hwAuditHistoryRow.getString("TABLENAME");
                            String columnName = hwAuditHistoryRow.getString("COLUMNNAME");

                            JSONObject fieldJSON = null;

                            // SystemInfo and MemoryInfo changes are flat edits on the asset
                            // itself; every other table is treated as a sub-record identified by
                            // SECPKVALUE.
                            if(tableName.equalsIgnoreCase("SystemInfo") || tableName.equalsIgnoreCase("MemoryInfo")){

                                // column change from WORKSTATIONNAME to RESOURCENAME and from RAMSLOTSCOUNT to RAM_SLOTS_COUNT
                                if("SystemInfo".equalsIgnoreCase(tableName) && "WORKSTATIONNAME".equalsIgnoreCase(columnName)){
                                    tableName = "Resources";
                                    columnName = "RESOURCENAME";
                                }
                                columnName = "RAMSLOTSCOUNT".equalsIgnoreCase(columnName) ? "RAM_SLOTS_COUNT" : columnName;

                                fieldJSON = dbVsField.containsKey(tableName+"_"+columnName) ? dbVsField.get(tableName+"_"+columnName) : null;

                                // Columns with no dbVsField entry do not appear in the new history
                                // and are skipped.
                                if(fieldJSON == null){
                                    continue;
                                }
                                Row assetHistoryDiffRow = new Row("AssetHistoryDiff");
                                assetHistoryDiffRow.set("HISTORYID", newAssetHistoryId);
                                assetHistoryDiffRow.set("GROUP_ID",newAssetHistoryGroupId);
                                assetHistoryDiffRow.set("TABLE_NAME",tableName);
                                // TABLE_COLUMN_NAME keeps the column as stored in HwAuditHistory,
                                // while the field lookup above used the renamed column.
                                assetHistoryDiffRow.set("TABLE_COLUMN_NAME",hwAuditHistoryRow.getString("COLUMNNAME"));
                                assetHistoryDiffRow.set("COLUMNNAME",fieldJSON.get("COLUMNNAME"));
                                assetHistoryDiffRow.set("DISPLAY_NAME",fieldJSON.get("DISPLAY_NAME"));
                                assetHistoryDiffRow.set("IS_DISPLAY_KEY",fieldJSON.get("IS_DISPLAY_KEY"));
                                assetHistoryDiffRow.set("PREV_VALUE",hwAuditHistoryRow.get("COLUMNOLDVALUE"));
                                assetHistoryDiffRow.set("CURRENT_VALUE",hwAuditHistoryRow.get("COLUMNVALUE"));
                                assetHistoryDiffRow.set("OPERATION","edit");
                                assetHistoryDO.addRow(assetHistoryDiffRow);
                            }
                            else if(operation == 2L){

                                // From here on OPERATION 2 is handled as a column change inside a
                                // sub-record: the sub-record is identified by the first
                                // primary-key column in the table's metadata and by SECPKVALUE,
                                // and the changed column becomes an AssetSubHistoryDiff under that
                                // sub-history.
                                String subEntityPKColumnName = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0);
                                fieldJSON= dbVsField.containsKey(tableName+"_"+subEntityPKColumnName) ? dbVsField.get(tableName+"_"+subEntityPKColumnName) : null;

                                String secPKValue = hwAuditHistoryRow.getString("SECPKVALUE");

                                if(fieldJSON == null){
                                    continue;
                                }

                                // First change on this sub-record in this audit creates the diff,
                                // sub-history and mapping; later changes reuse the stored
                                // sub-history id.
                                if(!hwAuditHistoryMap.containsKey(tableName+"_"+secPKValue)) {

                                    Row assetHistoryDiffRow = new Row("AssetHistoryDiff");
                                    assetHistoryDiffRow.set("HISTORYID", newAssetHistoryId);
                                    assetHistoryDiffRow.set("GROUP_ID", newAssetHistoryGroupId);
                                    assetHistoryDiffRow.set("TABLE_NAME", tableName);
                                    assetHistoryDiffRow.set("TABLE_COLUMN_NAME", subEntityPKColumnName);
                                    assetHistoryDiffRow.set("COLUMNNAME", fieldJSON.get("COLUMNNAME"));
                                    assetHistoryDiffRow.set("DISPLAY_NAME", fieldJSON.get("DISPLAY_NAME"));
                                    assetHistoryDiffRow.set("IS_DISPLAY_KEY", fieldJSON.get("IS_DISPLAY_KEY"));
                                    assetHistoryDiffRow.set("CURRENT_VALUE", secPKValue);
                                    assetHistoryDiffRow.set("OPERATION", "edit");

                                    Row assetSubHistoryRow = new Row("AssetSubHistory");
                                    assetSubHistoryRow.set("OPERATIONTIME",operationTime);
                                    assetSubHistoryRow.set("OPERATIONOWNERID", operationBy);
                                    assetSubHistoryRow.set("OPERATION", "edit");
                                    assetSubHistoryRow.set("SUBRESOURCEID", 1L);

                                    Object assetHistoryDiffId = assetHistoryDiffRow.get("DIFFID");
                                    Object assetSubHistoryRowId = assetSubHistoryRow.get("HISTORYID");

                                    Row assetSubHistoryMappingRow = new Row("AssetSubHistoryMapping");
                                    assetSubHistoryMappingRow.set("ASSETHISTORYDIFFID", assetHistoryDiffId);
                                    assetSubHistoryMappingRow.set("ASSETSUBHISTORYID", assetSubHistoryRowId);
                                    assetSubHistoryMappingRow.set("SEC_PK_VALUE", secPKValue);

                                    assetHistoryDO.addRow(assetHistoryDiffRow);
                                    assetHistoryDO.addRow(assetSubHistoryRow);
                                    assetHistoryDO.addRow(assetSubHistoryMappingRow);

                                    hwAuditHistoryMap.put(tableName+"_"+secPKValue, assetSubHistoryRowId);
                                }

                                Object assetSubHistoryId = hwAuditHistoryMap.get(tableName+"_"+secPKValue);

                                // A changed column without a dbVsField entry is skipped after its
                                // sub-history rows were added, so a sub-history can end up with no
                                // diff rows.
                                fieldJSON = dbVsField.containsKey(tableName+"_"+columnName) ? dbVsField.get(tableName + "_" + columnName) : null;

                                if(fieldJSON == null){
                                    continue;
                                }

                                Row assetSubHistoryDiffRow = new Row("AssetSubHistoryDiff");
                                assetSubHistoryDiffRow.set("HISTORYID",assetSubHistoryId);
                                assetSubHistoryDiffRow.set("TABLE_NAME",tableName);
                                assetSubHistoryDiffRow.set("TABLE_COLUMN_NAME",columnName);
                                assetSubHistoryDiffRow.set("COLUMNNAME",fieldJSON.get("COLUMNNAME"));
                                assetSubHistoryDiffRow.set("DISPLAY_NAME",fieldJSON.get("DISPLAY_NAME"));
                                assetSubHistoryDiffRow.set("IS_DISPLAY_KEY",fieldJSON.get("IS_DISPLAY_KEY"));
                                assetSubHistoryDiffRow.set("CURRENT_VALUE", hwAuditHistoryRow.get("COLUMNVALUE"));
                                assetSubHistoryDiffRow.set("PREV_VALUE",hwAuditHistoryRow.get("COLUMNOLDVALUE"));
                                assetHistoryDO.addRow(assetSubHistoryDiffRow);
                            }else{

                                // Any other OPERATION on a sub-record table adds or removes the
                                // whole sub-record: 1 is add and any other value delete, and only
                                // the key value is recorded. Without a dbVsField entry for the key
                                // column the row is skipped silently.
                                String subEntityPKColumnName = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0);
                                fieldJSON= dbVsField.containsKey(tableName+"_"+subEntityPKColumnName) ? dbVsField.get(tableName+"_"+subEntityPKColumnName) : null;

                                String secPKValue = hwAuditHistoryRow.getString("SECPKVALUE");

                                if(fieldJSON != null && fieldJSON.has("DISPLAY_NAME")){
                                    Row assetHistoryDiffRow = new Row("AssetHistoryDiff");
                                    assetHistoryDiffRow.set("HISTORYID", newAssetHistoryId);
                                    assetHistoryDiffRow.set("GROUP_ID",newAssetHistoryGroupId);
                                    assetHistoryDiffRow.set("TABLE_NAME",tableName);
                                    assetHistoryDiffRow.set("TABLE_COLUMN_NAME",subEntityPKColumnName);
                                    assetHistoryDiffRow.set("COLUMNNAME",fieldJSON.get("COLUMNNAME"));
                                    assetHistoryDiffRow.set("DISPLAY_NAME",fieldJSON.get("DISPLAY_NAME"));
                                    assetHistoryDiffRow.set("IS_DISPLAY_KEY",fieldJSON.get("IS_DISPLAY_KEY"));
                                    assetHistoryDiffRow.set("CURRENT_VALUE", secPKValue);
                                    assetHistoryDiffRow.set("OPERATION", operation == 1 ? "add" : "delete");

                                    Row assetSubHistoryRow = new Row("AssetSubHistory");
                                    assetSubHistoryRow.set("OPERATIONTIME",operationTime);
                                    assetSubHistoryRow.set("SUBRESOURCEID", 1L);
                                    assetSubHistoryRow.set("OPERATIONOWNERID", operationBy);
                                    assetSubHistoryRow.set("OPERATION", operation == 1 ? "add" : "delete");

                                    Object assetHistoryDiffId = assetHistoryDiffRow.get("DIFFID");
                                    Object assetSubHistoryRowId = assetSubHistoryRow.get("HISTORYID");

                                    Row assetSubHistoryMappingRow = new Row("AssetSubHistoryMapping");
                                    assetSubHistoryMappingRow.set("ASSETHISTORYDIFFID", assetHistoryDiffId);
                                    assetSubHistoryMappingRow.set("ASSETSUBHISTORYID", assetSubHistoryRowId);
                                    assetSubHistoryMappingRow.set("SEC_PK_VALUE", secPKValue);

                                    assetHistoryDO.addRow(assetHistoryDiffRow);
                                    assetHistoryDO.addRow(assetSubHistoryRow);
                                    assetHistoryDO.addRow(assetSubHistoryMappingRow);
                                }

                            }
                        }

                        auditHistoryRow.set("IS_ASSET_SCHEDULE_COMPLETED", true);
                        dObj.updateRow(auditHistoryRow);
                    }
                    catch(Exception e) {
                        logger.log(Level.SEVERE, "Exception occured during handleSWAndHWHistoryMovement audit Id: "+auditId);
                        e.printStackTrace();
                        auditHistoryRow.set("IS_ASSET_SCHEDULE_FAILED", true);
                        dObj.updateRow(auditHistoryRow);
                    }
                    processedCount++;
                }
                //add at end of each 100 records
                if(!assetHistoryDO.isEmpty()) {
                    // If the batch insert throws, every audit in the batch is flagged failed and
                    // un-completed. With reference rewriting on, the LastAuditInfo rows of the
                    // collected workstations and the collected SDPJobsInfo rows are deleted and
                    // their DataObjects dropped, so the updates below do not write ids of history
                    // rows that were never inserted.
                    try {
                        addDataAccessUtil(assetHistoryDO);
                    }catch (Exception e){
                        logger.log(Level.SEVERE, "Exception occured during handleSWAndHWHistoryMovement resourceId: "+resourceId);
                        e.printStackTrace();

                        itr = dObj.getRows("AuditHistory");
                        while(itr.hasNext()) {
                            Row r = (Row)itr.next();
                            r.set("IS_ASSET_SCHEDULE_FAILED", true);
                            r.set("IS_ASSET_SCHEDULE_COMPLETED", false);
                            dObj.updateRow(r);
                        }

                        // Both delete criteria use the id sets collected since the first batch,
                        // not only this batch's.
                        if("true".equals(DCBundlingUtil.getInstance().getDCParameter("IS_AUDITHISTORY_MIGRATION_NEEDED"))) {
                            Criteria deleteCriteriaForLastAuditInfo = new Criteria(Column.getColumn("LastAuditInfo","WORKSTATIONID"), (workstationIdsFromLastAuditInfo).toArray(), QueryConstants.IN);

                            DataAccessUtil.getInstance().delete(deleteCriteriaForLastAuditInfo);

                            Criteria deleteCriteriaForSDPJobsInfo = new Criteria(Column.getColumn("SDPJobsInfo","SDPJOBID"), (sdpJobsFromLastAuditInfo).toArray(), QueryConstants.IN);

                            DataAccessUtil.getInstance().delete(deleteCriteriaForSDPJobsInfo);

                            lastAuditInfoDO = null;
                            lastSuccessAuditInfoDO = null;
                            sdpJobsInfoDO = null;
                        }
                    }
                    // Reference rows are written after the history rows they now point to were
                    // added.
                    if("true".equals(DCBundlingUtil.getInstance().getDCParameter("IS_AUDITHISTORY_MIGRATION_NEEDED"))) {
                        if (lastAuditInfoDO != null && !lastAuditInfoDO.isEmpty()) {
                            DataAccessUtil.getInstance().update(lastAuditInfoDO);
                        }
                        if (lastSuccessAuditInfoDO != null && !lastSuccessAuditInfoDO.isEmpty()) {
                            DataAccessUtil.getInstance().update(lastSuccessAuditInfoDO);
                        }
                        if (sdpJobsInfoDO != null && !sdpJobsInfoDO.isEmpty()) {
                            DataAccessUtil.getInstance().update(sdpJobsInfoDO);
                        }
                    }
                }

                // Writes the completed and failed flags of this batch so those audits leave the
                // next query.
                updateDataAccess(dObj);

                // A short batch swaps in an empty DataObject, which ends the loop because it has
                // no AuditHistory table and skips the reference re-fetch below.
                if(processedCount == numOfObjects) {
                    dObj = getDataAccessUtil(sq);
                }else{
                    dObj = DataAccessUtil.getInstance().constructDataObject();
                }

                processedCount = 0;

                // For the next batch its audit ids join auditIds and the three reference sets are
                // fetched again.
                if(!dObj.isEmpty() && "true".equals(DCBundlingUtil.getInstance().getDCParameter("IS_AUDITHISTORY_MIGRATION_NEEDED"))) {

                    Iterator it = dObj.getRows("AuditHistory");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        Long auditId = row.getLong("AUDITID");

                        auditIds.add(auditId);
                    }

                    lastAuditInfoDO = fetchAuditDataObject("LastAuditInfo", lastAuditInfoColumns, "IS_LAST_AUDITID_UPDATED", "LAST_AUDITID", auditIds, false);
                    lastSuccessAuditInfoDO = fetchAuditDataObject("LastAuditInfo", lastSuccessAuditInfoColumns, "IS_LAST_SUCCESS_AUDITID_UPDATED", "LAST_SUCCESS_AUDITID", auditIds, false);
                    sdpJobsInfoDO = fetchAuditDataObject("SDPJobsInfo", sdpJobsInfoColumns, "IS_SDPJOBS_AUDITID_UPDATED", "AUDITID", auditIds, false);
                }
            }
            isOperationSuccessFull = true;
            isOperationCompleted = true;
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception occured during handleSWAndHWHistoryMovement resourceId: "+resourceId);
            e.printStackTrace();
            isOperationSuccessFull = false;
            isOperationCompleted = true;
        }
        finally {
            // isOperationCompleted is true after both the normal path and the catch, so the
            // AssetMigration row always gets one of the two flags unless an Error escapes.
            if(isOperationCompleted){
                if(isOperationSuccessFull){
                    assetMigrationRow.set("IS_AUDIT_MIGRATED", true);
                }else {
                    assetMigrationRow.set("IS_AUDIT_FAILED", true);
                }

                try {
                    assetMigrationDO.updateRow(assetMigrationRow);

                }catch (Exception e){
                    logger.log(Level.SEVERE, "Exception occured during handleCIHistoryMovement");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Links one diff row to one sub-history row; SEC_PK_VALUE holds the sub-record's key, here a
     * software name.
     */
    private Row constructAssetSubHistoryMapping(Object assetHistoryDiffId, Object assetSubHistoryId, String pkValue) {
        Row assetSubHistoryMappingRow = new Row("AssetSubHistoryMapping");
        assetSubHistoryMappingRow.set("ASSETHISTORYDIFFID", assetHistoryDiffId);
        assetSubHistoryMappingRow.set("ASSETSUBHISTORYID", assetSubHistoryId);
        assetSubHistoryMappingRow.set("SEC_PK_VALUE", pkValue);
        return assetSubHistoryMappingRow;

    }

    /**
     * Sub-history row for one software change, owned by the system user at the audit's time;
     * OPERATION 1 is "add" and any other value "delete".
     */
    private Row constructRowForAssetSubHistory(Row swAuditHistoryRow, Long operationTime) throws Exception {
        Row assetSubHistoryRow = new Row("AssetSubHistory");
        assetSubHistoryRow.set("SUBRESOURCEID", 1);
        assetSubHistoryRow.set("OPERATIONTIME" ,operationTime);
        assetSubHistoryRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
        Long operation = swAuditHistoryRow.getLong("OPERATION");
        if(operation.equals(1L)){
            assetSubHistoryRow.set("OPERATION", "add");
        }
        else{
            assetSubHistoryRow.set("OPERATION", "delete");
        }
        return assetSubHistoryRow;
    }

    /**
     * Software diffs use fixed table, column and display values;
     * repopulateAssetHistoryForSoftwareName and its helpers search on these same values, so they
     * must stay in step.
     */
    private Row constructRowForAssetHistoryDiffSW(Object newAssetHistoryId, Object newAssetHistoryGroupId, String operation, String softwareName) {
        Row assetHistoryDiffRow = new Row("AssetHistoryDiff");
        assetHistoryDiffRow.set("HISTORYID", newAssetHistoryId);
        assetHistoryDiffRow.set("GROUP_ID",newAssetHistoryGroupId);
        assetHistoryDiffRow.set("TABLE_NAME","SoftwareInfo");
        assetHistoryDiffRow.set("TABLE_COLUMN_NAME","SOFTWAREID");
        assetHistoryDiffRow.set("COLUMNNAME","softwares");
        assetHistoryDiffRow.set("DISPLAY_NAME","common.software");
        assetHistoryDiffRow.set("IS_DISPLAY_KEY",true);
        assetHistoryDiffRow.set("OPERATION", operation);
        assetHistoryDiffRow.set("CURRENT_VALUE", softwareName);
        return assetHistoryDiffRow;
    }

    /**
     * Seeds AssetActivityField from the old audit tables, once, when the task status is "Created".
     * A first update copies last scan time, last success time, last operation code and comments
     * through LastAuditInfo and the two AuditHistory rows it points to. Ten conditional updates
     * then set the scan status, the data source for delta and full agent scans, and the scan
     * triggers for the last and the last successful audit; a final update copies the failure time
     * for audits with status FAILED. Errors are logged and rethrown, which aborts the task.
     */
    private void handleAssetActivityField() throws Exception{
        try{

            logger.log(Level.INFO, "Started handleAssetActivityField");
            UpdateQuery uq = new UpdateQueryImpl("AssetActivityField");
            uq.addJoin(new Join("AssetActivityField", "LastAuditInfo", new String[] {"RESOURCEID"}, new String[] {"WORKSTATIONID"}, Join.INNER_JOIN));
            // AuditHistory is joined twice under separate aliases, one for LAST_AUDITID and one
            // for LAST_SUCCESS_AUDITID, so one update can read both audits; the failure code comes
            // from the last audit only.
            uq.addJoin(new Join("LastAuditInfo", "AuditHistory", new String[] {"LAST_AUDITID"}, new String[] {"AUDITID"}, "LastAuditInfo", "AuditHistory_LAST", Join.LEFT_JOIN));
            uq.addJoin(new Join("LastAuditInfo", "AuditHistory", new String[] {"LAST_SUCCESS_AUDITID"}, new String[] {"AUDITID"},"LastAuditInfo", "AuditHistory_SUCCESS", Join.LEFT_JOIN));
            uq.addJoin(new Join("AuditHistory", "AuditFailureInfo", new String[] {"AUDITID"}, new String[] {"AUDITID"}, "AuditHistory_LAST", "AuditFailureInfo", Join.LEFT_JOIN));
            uq.addJoin(new Join("AuditFailureInfo", "OperationCode", new String[] {"ERRORCODE"}, new String[] {"CODE_ID"}, Join.LEFT_JOIN));
            uq.setUpdateColumn("LAST_SCAN_TIME" , Column.getColumn("AuditHistory_LAST", "AUDITTIME"));
            uq.setUpdateColumn("LAST_SCAN_SUCCESS_TIME", Column.getColumn("AuditHistory_SUCCESS", "AUDITTIME"));
            uq.setUpdateColumn("LAST_SCAN_CODE_ID", Column.getColumn("OperationCode", "OPERATION_CODE_ID"));
            uq.setUpdateColumn("HISTORY_DESCRIPTION", Column.getColumn("AuditHistory_LAST", "COMMENTS"));
            uq.setUpdateColumn("LAST_SCAN_HISTORY_DESCRIPTION", Column.getColumn("AuditHistory_LAST", "COMMENTS"));

            updateDataAccess(uq);

            // The ids are read from the database before the update queries are built, since the
            // queries carry them as fixed values.
            Long errorStatusId = getOperationStatusId("ERROR");
            Long successStatusId = getOperationStatusId("COMPLETE");
            Long deltaTrueInfoId = getDataSourceInfoId(true);
            Long deltaFalseInfoId = getDataSourceInfoId(false);
            Long automaticScanTriggerId = getOperationTriggerId("automatic_scan");

            // One list of joins is shared by all the queries below; its aliases differ from those
            // used in the first update above.
            ArrayList<Join> commonJoins = createCommonJoinsForAssetActivityFields();
            List<UpdateQuery> assetActivityUpdateQueries = new ArrayList<>();

            // SUCCESS and FAILED audits get the COMPLETE and ERROR status ids; any other
            // AUDITSTATUS leaves SCAN_STATUS_ID as it was.
            assetActivityUpdateQueries.add(createScanStatusUpdate(successStatusId, "SUCCESS", commonJoins));
            assetActivityUpdateQueries.add(createScanStatusUpdate(errorStatusId, "FAILED", commonJoins));
            // Four data-source updates cover delta and full scans for the last audit and for the
            // last successful audit; each writes only rows of its own alias and delta flag.
            assetActivityUpdateQueries.add(createDataSourceUpdate(deltaTrueInfoId, true, commonJoins, "AuditHistory_LAST"));
            assetActivityUpdateQueries.add(createDataSourceUpdate(deltaFalseInfoId, false, commonJoins, "AuditHistory_LAST"));
            assetActivityUpdateQueries.add(createDataSourceUpdate(deltaTrueInfoId, true, commonJoins, "AuditHistory_SUCCESS_LAST"));
            assetActivityUpdateQueries.add(createDataSourceUpdate(deltaFalseInfoId, false, commonJoins, "AuditHistory_SUCCESS_LAST"));
            // The display-name trigger updates run before the automatic_scan ones in the loop
            // below.
            assetActivityUpdateQueries.add(createOperationTriggerUpdate(commonJoins,"AuditHistory_LAST", null));
            assetActivityUpdateQueries.add(createOperationTriggerUpdate(commonJoins, "AuditHistory_SUCCESS_LAST", null));
            // Runs after the display-name updates, so UEM Agent scans end up with the
            // automatic_scan trigger even where a display-name match set another id first.
            assetActivityUpdateQueries.add(createOperationTriggerUpdate(commonJoins, "AuditHistory_LAST", automaticScanTriggerId));
            assetActivityUpdateQueries.add(createOperationTriggerUpdate(commonJoins, "AuditHistory_SUCCESS_LAST", automaticScanTriggerId));

            // Failure time comes from the last audit only when its AUDITSTATUS is FAILED; other
            // rows keep their value.
            UpdateQuery scanFailureTimeUpdate = new UpdateQueryImpl("AssetActivityField");
            commonJoins.forEach(scanFailureTimeUpdate::addJoin);
            scanFailureTimeUpdate.setUpdateColumn("LAST_SCAN_FAILURE_TIME", Column.getColumn("AuditHistory_LAST", "AUDITTIME"));
            scanFailureTimeUpdate.setCriteria(new Criteria(Column.getColumn("AuditHistory_LAST", "AUDITSTATUS"), "FAILED", QueryConstants.EQUAL));
            assetActivityUpdateQueries.add(scanFailureTimeUpdate);

            // The updates run one by one in list order, and the order matters for the trigger
            // columns as noted above.
            for (UpdateQuery updateQuery : assetActivityUpdateQueries) {
                updateDataAccess(updateQuery);
            }

            logger.log(Level.INFO, "Completed handleAssetActivityField");

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred during handleAssetActivityField", e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * TYPENAME to TYPEID from the discovery constants; duplicate names keep the last id read.
     * Errors are logged and rethrown.
     */
    private void populateDiscoveryTypesMap() throws Exception {
        try {
            logger.log(Level.INFO, "Started populateDiscoveryTypesMap");

            DataObject dObj = DiscoveryUtil.getInstance().getDiscoveryTypeConstantsDO();
            Iterator it = dObj.getRows("DiscoveryTypeConstants");
            while (it.hasNext()) {
                Row row = (Row)it.next();
                String discoveryTypeName = row.getString("TYPENAME");
                Long typeId = row.getLong("TYPEID");
                discoveryTypesMap.put(discoveryTypeName, typeId);
            }

            logger.log(Level.INFO, "Completed populateDiscoveryTypesMap");

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured during populateDiscoveryTypesMap");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reads every DataSourceInfo row into isDeltaScanVsDataSourceInfo; getDataSourceInfoId(Row)
     * then maps an audit's ISDELTASCAN flag to an INFO_ID.
     */
    private void populateDeltaScanInfo() throws Exception {
        try {
            logger.log(Level.INFO, "Started populateDeltaScanInfo");

            SelectQuery sq = new SelectQueryImpl(Table.getTable("DataSourceInfo"));
            sq.addSelectColumn(Column.getColumn("DataSourceInfo", "INFO_ID"));
            sq.addSelectColumn(Column.getColumn("DataSourceInfo", "IS_DELTA"));

            DataObject dObj = getDataAccessUtil(sq);
            Iterator it = dObj.getRows("DataSourceInfo");

            while(it.hasNext()) {
                Row row = (Row)it.next();
                Boolean isDelta = row.getBoolean("IS_DELTA");
                Long infoId = row.getLong("INFO_ID");

                isDeltaScanVsDataSourceInfo.put(isDelta, infoId);
            }

            logger.log(Level.INFO, "Completed populateDeltaScanInfo");

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured during populateDeltaScanInfo");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * For each discovery type, finds the trigger whose DISPLAY_NAME equals the type name; types
     * without one are stored with null, which later leaves TRIGGERED_BY null on their groups.
     */
    private void populateDiscoveryTypeIdVsOperationTriggerId() throws Exception {
        try {
            logger.log(Level.INFO, "Started populateDiscoveryTypeIdVsOperationTriggerId");

            DataObject DiscoveryTypeDO = DiscoveryUtil.getInstance().getDiscoveryTypeConstantsDO();
            DataObject OperationTriggerDO = AssetOperationTriggerDO.getInstance().getDataObjectWithAllRecords();

            Iterator it = DiscoveryTypeDO.getRows("DiscoveryTypeConstants");

            while(it.hasNext()) {
                Row row = (Row)it.next();
                String discoveryTypeName = row.getString("TYPENAME");
                Long typeId = row.getLong("TYPEID");

                Criteria operationTriggerCri = new Criteria(Column.getColumn("OperationTrigger", "DISPLAY_NAME"), discoveryTypeName, QueryConstants.EQUAL);
                Row operationTriggerRow =  OperationTriggerDO.getRow("OperationTrigger", operationTriggerCri);
                Long operationTriggerId = operationTriggerRow != null ? operationTriggerRow.getLong("TRIGGER_ID") : null;

                discoveryTypeIdVsOperationTriggerId.put(typeId, operationTriggerId);

            }

            logger.log(Level.INFO, "Completed populateDiscoveryTypeIdVsOperationTriggerId");

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured during populateDiscoveryTypeIdVsOperationTriggerId");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reads the STATUS_ID of the OperationStatus row with this NAME directly from the database
     * rather than from operationVsStatus.
     */
    private Long getOperationStatusId(String statusName) throws Exception{
        SelectQuery operationStatusQuery = new SelectQueryImpl(Table.getTable("OperationStatus"));
        operationStatusQuery.addSelectColumn(Column.getColumn("OperationStatus", "STATUS_ID"));
        operationStatusQuery.setCriteria(new Criteria(Column.getColumn("OperationStatus", "NAME"), statusName, QueryConstants.EQUAL));
        return getDataAccessUtil(operationStatusQuery).getRow("OperationStatus").getLong("STATUS_ID");
    }

    /**
     * Database lookup of the INFO_ID for one IS_DELTA value, used by handleAssetActivityField; the
     * overload below uses the cached map instead.
     */
    private Long getDataSourceInfoId(Boolean isDelta) throws Exception{
        SelectQuery dataSourceInfoQuery = new SelectQueryImpl(Table.getTable("DataSourceInfo"));
        dataSourceInfoQuery.addSelectColumn(Column.getColumn("DataSourceInfo", "INFO_ID"));
        dataSourceInfoQuery.setCriteria(new Criteria(Column.getColumn("DataSourceInfo", "IS_DELTA"), isDelta, QueryConstants.EQUAL));
        return getDataAccessUtil(dataSourceInfoQuery).getRow("DataSourceInfo").getLong("INFO_ID");
    }

    /**
     * Returns a data source only for agent scans: the audit qualifies when its SCANMODE equals the
     * "Agent mode" type id or its SCANTYPE equals the "UEM Agent" type id, otherwise null comes
     * back and the caller sets TRIGGERED_BY instead. For a qualifying audit, ISDELTASCAN picks the
     * INFO_ID; a delta scan gets the id cached under true.
     */
    private Long getDataSourceInfoId(Row auditHistoryRow) throws Exception{

        Long scanMode = auditHistoryRow.getLong("SCANMODE"); //Discovery_ScanMode
        Long scanType = auditHistoryRow.getLong("SCANTYPE"); //DiscoveryTypeConstants

        Long discoveryTypeAgentMode = discoveryTypesMap.get("Agent mode");
        Long discoveryTypeUEMAgent = discoveryTypesMap.get("UEM Agent");

        // The cached ids are on the left of equals, so a null SCANMODE or SCANTYPE on the audit
        // simply fails to match.
        if(!(discoveryTypeAgentMode.equals(scanMode) || discoveryTypeUEMAgent.equals(scanType))) {
            return null;
        }

        Boolean isDelta = auditHistoryRow.getBoolean("ISDELTASCAN");
        return isDeltaScanVsDataSourceInfo.get(isDelta);
    }

    /**
     * Returns the ERRORCODE of the first AuditFailureInfo row for the audit, or -1 when there is
     * no row or the query fails; the caller treats -1 as having no operation code.
     */
    private int getErrorCode(Long auditId){
        try {
            SelectQuery sq  = new SelectQueryImpl(Table.getTable("AuditFailureInfo"));
            sq.addSelectColumn(Column.getColumn("AuditFailureInfo", "AUDITID"));
            sq.addSelectColumn(Column.getColumn("AuditFailureInfo", "ERRORCODE"));

            sq.setCriteria(new Criteria(Column.getColumn("AuditFailureInfo", "AUDITID"), auditId, QueryConstants.EQUAL));

            DataObject dObj = getDataAccessUtil(sq);
            // A DataObject without the table means the query found no failure row.
            if(!dObj.containsTable("AuditFailureInfo")){
                return -1;
            }

            Row row = dObj.getFirstRow("AuditFailureInfo");

            return row.getInt("ERRORCODE");

        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception occured during getErrorCode auditId: "+auditId);
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads the TRIGGER_ID of the OperationTrigger row with this NAME from the database.
     */
    private Long getOperationTriggerId(String triggerName) throws Exception {
        SelectQuery operationTriggerQuery = new SelectQueryImpl(Table.getTable("OperationTrigger"));
        operationTriggerQuery.addSelectColumn(Column.getColumn("OperationTrigger", "TRIGGER_ID"));
        operationTriggerQuery.setCriteria(new Criteria(Column.getColumn("OperationTrigger", "NAME"), triggerName, QueryConstants.EQUAL));
        return getDataAccessUtil(operationTriggerQuery).getRow("OperationTrigger").getLong("TRIGGER_ID");
    }

    /**
     * Joins shared by the activity-field updates: Resources is inner-joined so only
     * AssetActivityField rows with a resource are updated, then LastAuditInfo and two aliased
     * AuditHistory joins, AuditHistory_LAST and AuditHistory_SUCCESS_LAST, which the criteria and
     * column choices refer to by name.
     */
    private ArrayList<Join> createCommonJoinsForAssetActivityFields() {
        ArrayList<Join> joins = new ArrayList<>();
        joins.add(new Join("AssetActivityField", "Resources", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));
        joins.add(new Join("Resources", "LastAuditInfo", new String[] {"RESOURCEID"}, new String[] {"WORKSTATIONID"}, Join.LEFT_JOIN));
        joins.add(new Join("LastAuditInfo", "AuditHistory", new String[] {"LAST_AUDITID"}, new String[] {"AUDITID"}, "LastAuditInfo", "AuditHistory_LAST", Join.LEFT_JOIN));
        joins.add(new Join("LastAuditInfo", "AuditHistory", new String[] {"LAST_SUCCESS_AUDITID"}, new String[] {"AUDITID"},"LastAuditInfo", "AuditHistory_SUCCESS_LAST", Join.LEFT_JOIN));
        return joins;
    }

    /**
     * Sets SCAN_STATUS_ID to statusId where the last audit's AUDITSTATUS equals auditStatus.
     */
    private UpdateQuery createScanStatusUpdate(Long statusId, String auditStatus, ArrayList<Join> joins) {
        UpdateQuery scanStatusUpdate = new UpdateQueryImpl("AssetActivityField");
        joins.forEach(scanStatusUpdate::addJoin);
        scanStatusUpdate.setUpdateColumn("SCAN_STATUS_ID", statusId);
        scanStatusUpdate.setCriteria(new Criteria(Column.getColumn("AuditHistory_LAST", "AUDITSTATUS"), auditStatus, QueryConstants.EQUAL));
        return scanStatusUpdate;
    }

    /**
     * Sets a data source id for agent scans of the audit behind alias: the scan's SCANTYPE, joined
     * as DiscoveryTypeConstants, must be "UEM Agent" or its SCANMODE, joined as
     * Discovery_ScanMode, must be "Agent mode", and ISDELTASCAN must equal isDelta. The alias also
     * picks the column: "AuditHistory_LAST" updates the last-scan column, any other alias the
     * last-success one.
     */
    private UpdateQuery createDataSourceUpdate(Long infoId, Boolean isDelta, List<Join> joins, String alias) {
        UpdateQuery dataSourceUpdate = new UpdateQueryImpl("AssetActivityField");
        joins.forEach(dataSourceUpdate::addJoin);
        dataSourceUpdate.addJoin(new Join("AuditHistory", "DiscoveryTypeConstants", new String[] {"SCANTYPE"}, new String[] {"TYPEID"}, alias, "DiscoveryTypeConstants", Join.LEFT_JOIN));
        dataSourceUpdate.addJoin(new Join("AuditHistory", "DiscoveryTypeConstants", new String[] {"SCANMODE"}, new String[] {"TYPEID"}, alias, "Discovery_ScanMode", Join.LEFT_JOIN));

        Criteria criteria = new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"), "UEM Agent", QueryConstants.EQUAL, false)
                .or(new Criteria(Column.getColumn("Discovery_ScanMode", "TYPENAME"), "Agent mode", QueryConstants.EQUAL, false))
                .and(new Criteria(Column.getColumn(alias, "ISDELTASCAN"), isDelta, QueryConstants.EQUAL));
        dataSourceUpdate.setCriteria(criteria);

        String columnToUpdate = alias.equals("AuditHistory_LAST") ? "LAST_SCAN_DATASOURCE_INFO_ID" : "LAST_SCAN_SUCCESS_DATASOURCE_INFO_ID";
        dataSourceUpdate.setUpdateColumn(columnToUpdate, infoId);
        return dataSourceUpdate;
    }

    private UpdateQuery createOperationTriggerUpdate(ArrayList<Join> joins, String alias, Long automaticScanTriggerId) {
        UpdateQuery operationTriggerUpdate = new UpdateQueryImpl("AssetActivityField");
        joins.forEach(operationTriggerUpdate::addJoin);
        operationTriggerUpdate.addJoin(new Join("AuditHistory", "DiscoveryTypeConstants", new String[] {"SCANTYPE"}, new String[] {"TYPEID"}, alias, "DiscoveryTypeConstants", Join.LEFT_JOIN));

        String columnToUpdate = alias.equals("AuditHistory_LAST") ? "LAST_SCAN_TRIGGER_ID" : "LAST_SCAN_SUCCESS_TRIGGER_ID";
        // With a trigger id, that id is written for UEM Agent scans only; without one, the trigger
        // is taken from the OperationTrigger whose DISPLAY_NAME equals the scan type's name.
        if (automaticScanTriggerId != null) {
            operationTriggerUpdate.setCriteria(new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"), "UEM Agent", QueryConstants.EQUAL, false));
            operationTriggerUpdate.setUpdateColumn(columnToUpdate, automaticScanTriggerId);
        } else {
            // The join plus the equality criterion restrict the update to scan types that have a
            // matching trigger, so rows without one keep their value.
            operationTriggerUpdate.addJoin(new Join("DiscoveryTypeConstants", "OperationTrigger", new String[] {"TYPENAME"}, new String[] {"DISPLAY_NAME"}, Join.LEFT_JOIN));
            operationTriggerUpdate.setCriteria(new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"), Column.getColumn("OperationTrigger", "DISPLAY_NAME"), QueryConstants.EQUAL));
            operationTriggerUpdate.setUpdateColumn(columnToUpdate, Column.getColumn("OperationTrigger", "TRIGGER_ID"));
        }
        return operationTriggerUpdate;
    }

    /**
     * Does nothing; a running migration is not interrupted through this call.
     */
    public void stopTask() throws TaskExecutionException {
    }

    /**
     * Rebuilds cmdbTables for the helpdesk set in the thread local: every CIType table of that
     * helpdesk, then CI and BaseElement. Errors are logged, leaving only the names added before
     * the failure.
     */
    private void populateCMDBTableNames() {
        try {
            cmdbTables = new ArrayList<>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CIType"));
            sq.addSelectColumn(Column.getColumn("CIType", "TABLENAME"));
            sq.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
            sq.setCriteria(new Criteria(Column.getColumn("CIType", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
            DataObject dObj = getDataAccessUtil(sq);
            dObj.getRowsAsStream("CIType").forEach(row -> {
                cmdbTables.add(row.getString("TABLENAME"));
            });
            // CI and BaseElement are always included so detail rows on those tables count as CMDB
            // history.
            cmdbTables.add("CI");
            cmdbTables.add("BaseElement");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occured during populatecmdbTypeTableNames");
            e.printStackTrace();
        }
    }

    /**
     * Copies the current helpdesk's CIHistory rows into CMDBModuleHistory and
     * CMDBModuleHistoryDiff, 1000 history rows per query. A row qualifies when it is not yet moved
     * and a detail is on a cmdbTables table or has OPERATION 1. Each moved row gets
     * IS_CMDBMODULEHISTORY_MOVEMENT_COMPLETED, so the same query from offset 0 returns the next
     * rows, and an empty result ends the loop.
     */
    private void handleCiHistoryMovement() throws Exception {
        int limit = 1000;
        int rowInseerCount = 0;
        boolean hasMoreRows = true;
        while(hasMoreRows) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("CIHistory"));
            sql.addSelectColumn(Column.getColumn("CIHistory", "HISTORYID").distinct());
            sql.addSelectColumn(Column.getColumn("CIHistory", "EDITMODE"));
            sql.addSelectColumn(Column.getColumn("CIHistory", "OPERATIONTIME"));
            sql.addSelectColumn(Column.getColumn("CIHistory", "USERID"));
            sql.addSelectColumn(Column.getColumn("CIHistory", "HISTORYID"));
            sql.addSelectColumn(Column.getColumn("CIHistory", "CIID"));
            sql.addSelectColumn(Column.getColumn("CIHistoryDetails", "CIHISTORYID"));
            sql.addSelectColumn(Column.getColumn("CIHistoryDetails", "HISTORYID"));
            sql.addSelectColumn(Column.getColumn("CIHistoryDetails", "ATTRIBUTE"));
            sql.addSelectColumn(Column.getColumn("CIHistoryDetails", "OLDVALUE"));
            sql.addSelectColumn(Column.getColumn("CIHistoryDetails", "NEWVALUE"));
            sql.addSelectColumn(Column.getColumn("CIHistoryDetails", "OPERATION"));

            sql.addJoin(new Join("CIHistory", "CIHistoryDetails", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN));
            sql.addJoin(new Join("CIHistory", "CI", new String[]{"CIID"}, new String[]{"CIID"}, Join.LEFT_JOIN));
            // Requires cmdbTables to have been filled for this helpdesk first, as
            // handleMigrationForCMDBModuleHistory does.
            Criteria criteria = new Criteria(Column.getColumn("CIHistoryDetails", "TABLENAME"), cmdbTables.toArray(), QueryConstants.IN);
            criteria = criteria.or(new Criteria(Column.getColumn("CIHistoryDetails", "OPERATION"), 1L, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("CIHistory", "IS_CMDBMODULEHISTORY_MOVEMENT_COMPLETED"), false, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("CI", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
            sql.setCriteria(criteria);
            // Always offset 0; rows flagged as moved no longer match, so each pass returns new
            // rows.
            sql.setRange(new Range(0, limit));
            SortColumn sortColumn = new SortColumn(Column.getColumn("CIHistory", "HISTORYID"), true);
            sql.addSortColumn(sortColumn);
            DataObject ciHistoryDobj = getDataAccessUtil(sql);

            DataObject cmdbModuleHistoryDobj = DataAccessUtil.getInstance().constructDataObject();
            DataObject cmdbModuleHistoryDiffDobj = DataAccessUtil.getInstance().constructDataObject();

            // An empty result is the only exit from the loop.
            if (!ciHistoryDobj.isEmpty()) {
                Iterator ciHistoryItr = ciHistoryDobj.getRows("CIHistory");
                while (ciHistoryItr.hasNext()) {
                    Row ciHistoryRow = (Row) ciHistoryItr.next();
                    Long historyId = ciHistoryRow.getLong("HISTORYID");
                    Long ciId = ciHistoryRow.getLong("CIID");
                    String editMode = ciHistoryRow.getString("EDITMODE");
                    Long operationTime = ciHistoryRow.getLong("OPERATIONTIME");
                    Long userId = ciHistoryRow.getLong("USERID");
                    // Only the first detail found decides the operation: OPERATION 1 on it makes
                    // the whole entry an add, written without diff rows; otherwise every detail of
                    // that history becomes a diff.
                    Row ciHistoryDetailsRow = ciHistoryDobj.getRow("CIHistoryDetails", new Criteria(Column.getColumn("CIHistoryDetails", "HISTORYID"), historyId, QueryConstants.EQUAL));

                    Long operation = ciHistoryDetailsRow.getLong("OPERATION");

                    Row cmdbModuleHistoryRow = new Row("CMDBModuleHistory");
                    cmdbModuleHistoryRow.set("CIID", ciId);
                    cmdbModuleHistoryRow.set("OPERATION", operation == 1 ? "add" : "edit");
                    cmdbModuleHistoryRow.set("EDITMODE", editMode);
                    cmdbModuleHistoryRow.set("OPERATIONTIME", operationTime);
                    cmdbModuleHistoryRow.set("OPERATIONOWNERID", userId);
                    cmdbModuleHistoryDobj.addRow(cmdbModuleHistoryRow);
                    if (operation != 1) {
                        addCMDBModuleHistoryDiffRows(historyId, cmdbModuleHistoryDiffDobj, ciHistoryDobj, cmdbModuleHistoryRow);
                    }
                    rowInseerCount++;
                    ciHistoryRow.set("IS_CMDBMODULEHISTORY_MOVEMENT_COMPLETED", true);
                    ciHistoryDobj.updateRow(ciHistoryRow);
                    // Every 100 history rows the inserts and flags are flushed and the two insert
                    // DataObjects replaced; ciHistoryDobj is kept and written again at the end
                    // with the remaining flags.
                    if (rowInseerCount == 100) {
                        addDataAccessUtil(cmdbModuleHistoryDobj);
                        addDataAccessUtil(cmdbModuleHistoryDiffDobj);
                        updateDataAccess(ciHistoryDobj);
                        rowInseerCount = 0;
                        cmdbModuleHistoryDobj = DataAccessUtil.getInstance().constructDataObject();
                        cmdbModuleHistoryDiffDobj = DataAccessUtil.getInstance().constructDataObject();
                    }
                }
                // Flushes the remainder, e.g. a query of 250 history rows flushes at 100 and 200
                // and writes the last 50 here.
                if (rowInseerCount > 0) {
                    addDataAccessUtil(cmdbModuleHistoryDobj);
                    addDataAccessUtil(cmdbModuleHistoryDiffDobj);
                    updateDataAccess(ciHistoryDobj);
                }
            } else {
                hasMoreRows = false;
                logger.log(Level.INFO, "CMDBModuleHistory table migration completed successfully for " + MDHThreadLocal.getHelpdesk());
            }
        }
    }

    /**
     * One CMDBModuleHistoryDiff per detail of the history, linked by the HISTORYID read from the
     * unsaved CMDBModuleHistory row; attribute and values are copied as stored, without date
     * conversion.
     */
    private void addCMDBModuleHistoryDiffRows(Long historyid, DataObject cmdbModuleHistoryDiffDobj, DataObject ciHistoryDobj, Row cmdbModuleHistoryRow) throws Exception {
        Iterator itr = ciHistoryDobj.getRows("CIHistoryDetails", new Criteria(Column.getColumn("CIHistoryDetails", "HISTORYID"), historyid, QueryConstants.EQUAL));
        while (itr.hasNext()) {
            Row ciHistoryDetailsRow = (Row) itr.next();
            Object newHistoryId = cmdbModuleHistoryRow.get("HISTORYID");
            String attribute = ciHistoryDetailsRow.getString("ATTRIBUTE");
            String oldValue = ciHistoryDetailsRow.getString("OLDVALUE");
            String newValue = ciHistoryDetailsRow.getString("NEWVALUE");
            Row cmdbModuleHistoryDiff = new Row("CMDBModuleHistoryDiff");
            cmdbModuleHistoryDiff.set("HISTORYID", newHistoryId);
            cmdbModuleHistoryDiff.set("PREV_VALUE", oldValue);
            cmdbModuleHistoryDiff.set("CURRENT_VALUE", newValue);
            cmdbModuleHistoryDiff.set("COLUMNNAME", attribute);
            cmdbModuleHistoryDiffDobj.addRow(cmdbModuleHistoryDiff);
        }
    }

    /**
     * Runs handleCiHistoryMovement for each helpdesk, then uses raw SQL to set CI creation date
     * and creator from the 'add' history and last-modified time and user from the latest 'edit'
     * history. Success records CMDBModuleHistoryMigrationTaskStatus as "Completed" and calls
     * dropCIHistoryTable with "CIType"; any failure records "Failed" and rethrows. The helpdesk in
     * the thread local is restored either way.
     */
    private void handleMigrationForCMDBModuleHistory() throws Exception {
        Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
        try {
            Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
            // cmdbTables is rebuilt for each helpdesk before its rows move, since it holds only
            // that helpdesk's CI type tables.
            for (Long helpDeskID : helpdeskDetails.keySet()) {
                MDHThreadLocal.setHelpdeskId(helpDeskID);
                populateCMDBTableNames();
                handleCiHistoryMovement();
            }
            // Runs once for all helpdesks after every helpdesk's history has been moved.
            String sql = "UPDATE CI SET CREATEDDATE = OPERATIONTIME,CREATED_BY = OPERATIONOWNERID from CMDBMODULEHISTORY where CI.CIID=CMDBMODULEHISTORY.CIID and CMDBMODULEHISTORY.OPERATION='add';";
            SDQueryExecutor.execUpdate(sql);
            // The statement text differs by database: on Postgres the owner subquery is limited
            // with LIMIT 1, elsewhere with TOP 1. Both take the owner of the latest edit and only
            // touch CIs that have an edit.
            if ("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
                sql = "UPDATE ci SET lastmodified = ( SELECT MAX(cmh.operationtime) FROM cmdbmodulehistory cmh WHERE cmh.ciid = ci.ciid  AND cmh.operation = 'edit'), last_updated_by = ( SELECT cmh.operationownerid FROM cmdbmodulehistory cmh WHERE cmh.ciid = ci.ciid  AND cmh.operation = 'edit'";
                sql += " ORDER BY cmh.operationtime DESC LIMIT 1 ) WHERE EXISTS ( SELECT 1 FROM cmdbmodulehistory cmh WHERE cmh.ciid = ci.ciid  AND cmh.operation = 'edit');";
            } else {
                sql = "UPDATE ci SET lastmodified = ( SELECT MAX(cmh.operationtime) FROM cmdbmodulehistory cmh WHERE cmh.ciid = ci.ciid AND cmh.operation = 'edit' ), last_updated_by = ( SELECT TOP 1 cmh.operationownerid FROM cmdbmodulehistory cmh WHERE cmh.ciid = ci.ciid  AND cmh.operation = 'edit'";
                sql += " ORDER BY cmh.operationtime DESC ) WHERE EXISTS ( SELECT 1 FROM cmdbmodulehistory cmh WHERE cmh.ciid = ci.ciid  AND cmh.operation = 'edit');";
            }
            SDQueryExecutor.execUpdate(sql);
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CMDBModuleHistoryMigrationTaskStatus", "CMDB", "Completed",
                    "CiHistory, Cihistorydetails table data moved to CMDBModuleHistory and CMDBModuleHistoryDiff ");
            // Reached only after both updates succeeded and the status was recorded.
            dropCIHistoryTable("CIType");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occurred while populating CMDB Module history");
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CMDBModuleHistoryMigrationTaskStatus", "CMDB", "Failed",
                    "CiHistory, Cihistorydetails table data moved to CMDBModuleHistory and CMDBModuleHistoryDiff ");
            e.printStackTrace();
            throw e;
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
        }
    }

    /**
     * Calls ResourcesUtil.dropTable for the named table, then deletes its rows in DynamicTables
     * and TableDetails by that name.
     */
    private void dropCIHistoryTable(String tableName) throws Exception {
        ResourcesUtil.getInstance().dropTable(tableName);
        Criteria cr = new Criteria(new Column("DynamicTables", "TABLENAME"), tableName, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(cr);
        cr = new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(cr);
    }

    private Long getMaxCount(String tableName, String columnName) throws Exception{

        Long toReturnID = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CI"));
        sql.addJoin(new Join("CI", "CMDBModuleHistory", new String[] {"CIID"}, new String[] {"CIID"}, Join.INNER_JOIN));
        if("CMDBModuleHistoryDiff".equalsIgnoreCase(tableName)){
            sql.addJoin(new Join("CMDBModuleHistory", "CMDBModuleHistoryDiff", new String[] { "HISTORYID" }, new String[] { "HISTORYID" }, Join.INNER_JOIN));
        }
        Column col = Column.getColumn(tableName, columnName).maximum();
        col.setTableAlias(tableName);
        col.setColumnName(columnName);
        col.setColumnAlias(columnName);
        sql.addSelectColumn(col);
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);

        toReturnID = DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
        return toReturnID;
    }

    /**
     * Selects the given columns of rows whose flag column equals criteriaValue and whose audit-id
     * column is in auditIds. A null or empty list returns null, which callers treat as nothing to
     * rewrite. Every caller passes false, which keeps rows already rewritten out of the result.
     */
    private DataObject fetchAuditDataObject(String tableName, List<String> selectColumns, String criteriaColumn, String auditIdColumn, List<Long> auditIds, boolean criteriaValue) throws Exception {
        if (auditIds == null || auditIds.isEmpty()) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        for (String column : selectColumns) {
            query.addSelectColumn(Column.getColumn(tableName, column));
        }
        Criteria criteria = new Criteria(Column.getColumn(tableName, criteriaColumn), criteriaValue, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(tableName, auditIdColumn), auditIds.toArray(new Long[0]), QueryConstants.IN));
        query.setCriteria(criteria);
        return getDataAccessUtil(query);
    }

    /**
     * Finds the row in dataObject whose columnToUpdate still holds auditId, replaces that value
     * with the new AssetHistory id and sets updateFlag, in memory only; writing is left to the
     * caller. Null or empty DataObjects are ignored.
     */
    private void updateAuditRecordsIfPresent(DataObject dataObject, String tableName, String columnToUpdate, Long auditId, Long assetHistoryId, String updateFlag) throws Exception {
        if (dataObject == null || dataObject.isEmpty()) {
            return;
        }
        Row row = dataObject.getRow(tableName, new Criteria(Column.getColumn(tableName, columnToUpdate), auditId, QueryConstants.EQUAL));
        if (row != null) {
            row.set(columnToUpdate, assetHistoryId);
            row.set(updateFlag, true);
            dataObject.updateRow(row);
        }
    }
    /**
     * Adds, only when missing, the tracking columns the migration relies on: ISADDOPERATION and
     * the schedule flags on CIHistory, the schedule flags on AuditHistory, SOFTWARENAME on
     * SwAuditHistory, and the updated flags on LastAuditInfo and SDPJobsInfo. The completed and
     * failed flags, which the batch queries filter on, also get indexes. Because each column is
     * checked first, a rerun after a partial run does not add a column twice.
     */
    private void createColumnsForHistoryMigration() throws Exception{
        try{
            ArrayList<String> ciHistoryColumns = (ArrayList)MetaDataUtil.getTableDefinitionByName("CIHistory").getColumnNames();
            if(!ciHistoryColumns.contains("ISADDOPERATION")){
                CustomModuleUtil.addDynamicColumn("CIHistory", "ISADDOPERATION", "BOOLEAN", -1);
            }
            if(!ciHistoryColumns.contains("IS_ASSET_SCHEDULE_COMPLETED")){
                CustomModuleUtil.addDynamicColumn("CIHistory", "IS_ASSET_SCHEDULE_COMPLETED", "BOOLEAN", -1);
                CustomModuleUtil.addIndexColumn("CIHistory", "IS_ASSET_SCHEDULE_COMPLETED");
            }
            if(!ciHistoryColumns.contains("IS_ASSET_SCHEDULE_FAILED")){
                CustomModuleUtil.addDynamicColumn("CIHistory", "IS_ASSET_SCHEDULE_FAILED", "BOOLEAN", -1);
                CustomModuleUtil.addIndexColumn("CIHistory", "IS_ASSET_SCHEDULE_FAILED");
            }

            if(!ciHistoryColumns.contains("IS_CMDBMODULEHISTORY_MOVEMENT_COMPLETED")){
                CustomModuleUtil.addDynamicColumn("CIHistory", "IS_CMDBMODULEHISTORY_MOVEMENT_COMPLETED", "BOOLEAN", -1);
            }
            ArrayList<String> auditHistoryColumns = (ArrayList)MetaDataUtil.getTableDefinitionByName("AuditHistory").getColumnNames();
            if(!auditHistoryColumns.contains("IS_ASSET_SCHEDULE_COMPLETED")){
                CustomModuleUtil.addDynamicColumn("AuditHistory", "IS_ASSET_SCHEDULE_COMPLETED", "BOOLEAN", -1);
                CustomModuleUtil.addIndexColumn("AuditHistory", "IS_ASSET_SCHEDULE_COMPLETED");
            }
            if(!auditHistoryColumns.contains("IS_ASSET_SCHEDULE_FAILED")){
                CustomModuleUtil.addDynamicColumn("AuditHistory", "IS_ASSET_SCHEDULE_FAILED", "BOOLEAN", -1);
                CustomModuleUtil.addIndexColumn("AuditHistory", "IS_ASSET_SCHEDULE_FAILED");
            }

            ArrayList<String> swAuditHistoryColumns = (ArrayList)MetaDataUtil.getTableDefinitionByName("SwAuditHistory").getColumnNames();
            if(!swAuditHistoryColumns.contains("SOFTWARENAME")){
                CustomModuleUtil.addDynamicColumn("SwAuditHistory", "SOFTWARENAME", "CHAR", -1);
            }

            ArrayList<String> lastAuditInfoColumns = (ArrayList)MetaDataUtil.getTableDefinitionByName("LastAuditInfo").getColumnNames();
            if(!lastAuditInfoColumns.contains("IS_LAST_AUDITID_UPDATED")){
                CustomModuleUtil.addDynamicColumn("LastAuditInfo", "IS_LAST_AUDITID_UPDATED", "BOOLEAN", -1);
            }
            if(!lastAuditInfoColumns.contains("IS_LAST_SUCCESS_AUDITID_UPDATED")){
                CustomModuleUtil.addDynamicColumn("LastAuditInfo", "IS_LAST_SUCCESS_AUDITID_UPDATED", "BOOLEAN", -1);
            }

            ArrayList<String> sdpJobsInfoColumns = (ArrayList)MetaDataUtil.getTableDefinitionByName("SDPJobsInfo").getColumnNames();
            if(!sdpJobsInfoColumns.contains("IS_SDPJOBS_AUDITID_UPDATED")){
                CustomModuleUtil.addDynamicColumn("SDPJobsInfo", "IS_SDPJOBS_AUDITID_UPDATED", "BOOLEAN", -1);
            }
        }catch (Exception e){
            logger.log(Level.SEVERE, "Error Occured during createColumnsForHistoryMigration");
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Fills the five lookup maps; each loader reads its own tables and writes its own field, and
     * any failure is rethrown before history is moved.
     */
    private void populateFieldMaps() throws Exception{
        updateOperationStatusValue();
        populateoperation_mapping();
        populateDiscoveryTypesMap();
        populateDeltaScanInfo();
        populateDiscoveryTypeIdVsOperationTriggerId();
    }

    /**
     * Builds the batch query for AssetMigration rows still pending CI-history migration, neither
     * migrated nor failed, limited to numOfObjects rows from startIndex.
     */
    private SelectQuery getSelectQueryForCIHistoryMovement(int startIndex, int numOfObjects){
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetMigration"));
            sq.addSelectColumn(Column.getColumn("AssetMigration", "RESOURCEID"));
            sq.addSelectColumn(Column.getColumn("AssetMigration", "CIID"));
            sq.addSelectColumn(Column.getColumn("AssetMigration", "ENTITY_ID"));

            Criteria cri = new Criteria(Column.getColumn("AssetMigration", "IS_CIHISTORY_MIGRATED"), false, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("AssetMigration", "IS_CIHISTORY_FAILED"), false, QueryConstants.EQUAL));

            sq.setCriteria(cri);

            sq.setRange(new Range(startIndex, numOfObjects));

            return sq;

        }catch (Exception e){
            logger.log(Level.SEVERE, "Error Occured during getSelectQueryForCIHistoryMovement");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Runs an update query through DataAccess; the catch rethrows the exception unchanged.
     */
    private void updateDataAccess(UpdateQuery uq) throws DataAccessException{
        try {
            DataAccess.update(uq);
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * Runs a select through DataAccessUtil; the catch rethrows unchanged.
     */
    private DataObject getDataAccessUtil(SelectQuery sq) throws Exception {
        try {
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            return dObj;
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * Selects every column of one table under the given criteria; callers pass null when they want
     * the whole table, as for OperationStatus and OperationSource.
     */
    private DataObject getDataAccessUtil(String tableName ,Criteria cri) throws Exception {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            sq.setCriteria(cri);
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            return dObj;
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * Writes a DataObject through ResourcesUtil's update; the CI path uses it both for flag
     * changes and for its new asset history rows.
     */
    private void updateDataAccess(DataObject dObj) throws Exception{
        try{
            ResourcesUtil.getInstance().update(dObj);
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * Writes a DataObject through ResourcesUtil's add; the audit and CMDB paths use it for their
     * new rows.
     */
    private void addDataAccessUtil(DataObject dObj) throws Exception{
        try{
            ResourcesUtil.getInstance().add(dObj);
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * Copies all of a workstation's SwAuditHistory rows into SwInfoHistory with one
     * insert-from-select, reusing SWAUDITID as SWINFOHISTORYID and taking AUDITTIME and
     * WORKSTATIONID from the joined AuditHistory row. A second update then sets FROMSCAN on the
     * copied rows through that shared id. Errors are logged and swallowed, so the AssetMigration
     * row is not affected.
     */
    private void handleSWAuditHistoryMovement(Long resourceId){
        try {
            // SwInfoHistory table movement
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SwAuditHistory"));
            Join j1 = new Join("SwAuditHistory","AuditHistory",new String[]{"AUDITID"},new String[]{"AUDITID"},Join.INNER_JOIN);
            sq.addJoin(j1);
            sq.setCriteria(new Criteria(Column.getColumn("AuditHistory", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "SWAUDITID"));
            sq.addSelectColumn(Column.getColumn("AuditHistory", "AUDITTIME"));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "OPERATION"));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "SOFTWAREID"));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "FILECREATEDTIME"));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "FILESIZE"));
            sq.addSelectColumn(Column.getColumn("AuditHistory", "WORKSTATIONID"));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "LOCATION"));

            // Positional with the select columns above: SWAUDITID fills SWINFOHISTORYID, AUDITTIME
            // fills AUDITTIME and so on, so the two lists must keep the same order.
            String [] columns = {"SWINFOHISTORYID", "AUDITTIME", "OPERATION", "SOFTWAREID", "FILECREATEDTIME", "FILESIZE", "WORKSTATIONID", "LOCATION"};
            InsertQueryImpl iq = new InsertQueryImpl("SwInfoHistory", columns, sq);
            DataAccess.add(iq);

            //Update From Scan
            UpdateQuery uq = new UpdateQueryImpl("SwInfoHistory");
            uq.addJoin(new Join("SwInfoHistory", "SwAuditHistory", new String[] {"SWINFOHISTORYID"},
                    new String[] {"SWAUDITID"}, Join.INNER_JOIN));
            uq.setUpdateColumn("FROMSCAN", true);
            Criteria cri = new Criteria(Column.getColumn("SwInfoHistory","WORKSTATIONID"), resourceId, QueryConstants.EQUAL);
            // Only SwInfoHistory rows whose id matches a SwAuditHistory row are marked, which
            // limits the update to rows copied from audit history.
            cri = cri.and(new Criteria(Column.getColumn("SwAuditHistory", "SWAUDITID"), null, QueryConstants.NOT_EQUAL));

            uq.setCriteria(cri);
            DataAccess.update(uq);
        }catch (Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error Occured during handleSWAuditHistoryMovement for resourceId: "+resourceId);
        }
    }

    private Long getAuditCleanUpIntervalTime(){
        try{
            logger.log(Level.INFO, "Fetching Cleanup Time from Scan Schedule");
            if(!AdminUtil.getInstance().isAuditCleanupEnabled()) {
                logger.log(Level.INFO, "Clean up is not enabled");
                return null;
            }

            Criteria crit  = null;

            DataObject dObject = DataAccessUtil.getInstance().get("AuditConfiguration", crit);
            if(dObject.isEmpty()) {
                logger.log(Level.INFO, "No data in the cleanup details");
                return null;
            }

            Row row = dObject.getFirstRow("AuditConfiguration");
            Long cleanupInterval = (Long)row.get("CLEANUPINTERVAL");

            return (cleanupInterval * 24 * 60 * 60 * 1000);
        }catch (Exception e){
            logger.log(Level.INFO, "Error while fetching cleanup interval time");
            return null;
        }
    }

    /**
     * Fills in software names on scan-sourced software history created before the upgrade start
     * time whose mapping SEC_PK_VALUE is still null. For each matching AssetHistory row it loads
     * the unnamed add mappings and the unnamed delete mappings for the same resource and time, and
     * assigns names from SwAuditHistory rows with OPERATION 1 and 3 respectively, in the order
     * both queries return them. Errors stop the pass and are only logged.
     */
    private void repopulateAssetHistoryForSoftwareName(){
        try{
            Long operationTime = getUpgradeTime();

            if(operationTime == null){
                return;
            }

            int operationCount = 0;

            SelectQuery assetHistoryQuery = new SelectQueryImpl(Table.getTable("AssetHistory"));
            assetHistoryQuery.addJoin(new Join("AssetHistory", "AssetHistoryGroup", new String[] {"GROUP_ID"}, new String[] {"HISTORYID"}, Join.INNER_JOIN));
            assetHistoryQuery.addJoin(new Join("AssetHistory", "AssetHistoryDiff", new String[] {"HISTORYID"}, new String[] { "HISTORYID" }, Join.INNER_JOIN));
            assetHistoryQuery.addJoin(new Join("AssetHistoryDiff", "AssetSubHistoryMapping", new String[] { "DIFFID" }, new String[] { "ASSETHISTORYDIFFID" }, Join.INNER_JOIN));
            assetHistoryQuery.addJoin(new Join("AssetHistoryGroup", "OperationSource", new String[] { "SOURCE" }, new String[] { "SOURCEID" }, Join.INNER_JOIN));

            Criteria assetHistoryCri = new Criteria(Column.getColumn("OperationSource", "NAME"), "SCAN", QueryConstants.EQUAL);
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetSubHistoryMapping", "SEC_PK_VALUE"), null, QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "TABLE_NAME"), "SoftwareInfo", QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "TABLE_COLUMN_NAME"), "SOFTWAREID", QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "COLUMNNAME"), "softwares", QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "DISPLAY_NAME"), "common.software", QueryConstants.EQUAL));
            // Only history recorded before the upgrade start time is repaired.
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistory", "OPERATIONTIME"), operationTime, QueryConstants.LESS_THAN));

            assetHistoryQuery.setCriteria(assetHistoryCri);

            assetHistoryQuery.addSelectColumn(Column.getColumn("AssetHistory", "*"));

            int startIndex = 0;
            int noOfObjects = 100;

            // The range starts at offset 0. Mappings that get a SEC_PK_VALUE no longer match, so
            // the same query returns the remaining rows on the next pass. A page holding only rows
            // already handled moves the range on past them.
            assetHistoryQuery.addSortColumn(new SortColumn(Column.getColumn("AssetHistory", "HISTORYID"), true));
            assetHistoryQuery.setRange(new Range(startIndex, noOfObjects));
            // A HISTORYID is handled once per run, even when its mappings stay unnamed and it
            // keeps matching the query.
            HashSet<Long> handledHistoryIds = new HashSet<>();

            // The first page is read before the loop; each pass re-reads at the end, with the
            // range advanced only when the page brought nothing new.
            DataObject assetHistoryDO =  DataAccess.get(assetHistoryQuery);

            while (assetHistoryDO != null && assetHistoryDO.containsTable("AssetHistory")) {


                // This counts query passes, not rows. Suppose a page's mappings cannot all be
                // filled, for example because no software names are found. That page matches again,
                // and the range then moves past its rows; this cap only bounds the pass count.
                if (operationCount > 100000000) {
                    logger.log(Level.WARNING, "Operation count exceeded 100000000, stopping the repopulation of asset history for software names.");
                    return;
                }
                operationCount++;

                Iterator itr = assetHistoryDO.getRows("AssetHistory");
                boolean newRowsFound = false;

                while (itr.hasNext()) {

                    Row assetHistoryRow = (Row) itr.next();
                    // add returns false for an id already handled, so the row is skipped.
                    if (!handledHistoryIds.add(assetHistoryRow.getLong("HISTORYID"))) {
                        continue;
                    }
                    newRowsFound = true;
                    Long resourceId = assetHistoryRow.getLong("RESOURCEID");
                    Long auditOperationTime =  assetHistoryRow.getLong("OPERATIONTIME");
                    // Mappings are matched to the history row by resource and exact operation
                    // time, not by HISTORYID.
                    DataObject fetchSWAssetHistoryAddRecords = getSWAssetHistoryAddRecords(resourceId, auditOperationTime);


                    if(fetchSWAssetHistoryAddRecords != null && fetchSWAssetHistoryAddRecords.containsTable("AssetSubHistoryMapping")) {
                        Iterator swAssetHistoryRowsAdd = fetchSWAssetHistoryAddRecords.getRows("AssetSubHistoryMapping");
                        ArrayList<String> swNamesAdd = fetchSWNamesFromSWAuditHistoryAdd(resourceId, auditOperationTime);
                        int counter = 0;
                        // Names are paired with mappings by position: 3 unnamed mappings and 2
                        // names leave the third mapping unnamed, while 2 mappings and 3 names
                        // leave the extra name unused.
                        while (swAssetHistoryRowsAdd.hasNext() && counter < swNamesAdd.size()) {
                            Row swAssetHistoryRow = (Row) swAssetHistoryRowsAdd.next();
                            swAssetHistoryRow.set("SEC_PK_VALUE", swNamesAdd.get(counter));
                            ++counter;
                            fetchSWAssetHistoryAddRecords.updateRow(swAssetHistoryRow);
                        }
                        // Writes only when at least one mapping received a name.
                        if (counter > 0) {
                            DataAccess.update(fetchSWAssetHistoryAddRecords);
                        }
                    }

                    // Same pairing as for adds, using the unnamed delete mappings and the
                    // OPERATION 3 names.
                    DataObject fetchSWAssetHistoryDeleteRecords = getSWAssetHistoryDeleteRecords(resourceId, auditOperationTime);
                    if(fetchSWAssetHistoryDeleteRecords != null && fetchSWAssetHistoryDeleteRecords.containsTable("AssetSubHistoryMapping")) {
                        Iterator swAssetHistoryRows = fetchSWAssetHistoryDeleteRecords.getRows("AssetSubHistoryMapping");
                        ArrayList<String> swNamesDelete = fetchSWNamesFromSWAuditHistoryDelete(resourceId, auditOperationTime);
                        int counter = 0;
                        while (swAssetHistoryRows.hasNext() && counter < swNamesDelete.size()) {
                            Row swAssetHistoryRow = (Row) swAssetHistoryRows.next();
                            swAssetHistoryRow.set("SEC_PK_VALUE", swNamesDelete.get(counter));
                            ++counter;
                            fetchSWAssetHistoryDeleteRecords.updateRow(swAssetHistoryRow);
                        }
                        if (counter > 0) {
                            DataAccess.update(fetchSWAssetHistoryDeleteRecords);
                        }
                    }
                }
                // A page with only repeats moves the range forward by one page; otherwise the same
                // offset is read again, since filled mappings no longer match.
                if (!newRowsFound) {
                    startIndex += noOfObjects;
                    assetHistoryQuery.setRange(new Range(startIndex, noOfObjects));
                }
                assetHistoryDO = DataAccess.get(assetHistoryQuery);
            }
        }
        catch (Exception e){
            logger.log(Level.SEVERE, "Error Occured during repopulateAssetHistoryForSoftwareName");
            e.printStackTrace();
        }
    }

    /**
     * Returns the unnamed software-add mappings of scan history for one resource at exactly this
     * operation time, with their HISTORYID; any error returns null, which the caller treats as
     * nothing to fill.
     */
    public DataObject getSWAssetHistoryAddRecords(Long resourceId, Long operationTime){
        try {
            SelectQuery assetHistoryQuery = new SelectQueryImpl(Table.getTable("AssetHistory"));
            assetHistoryQuery.addJoin(new Join("AssetHistory", "AssetHistoryGroup", new String[] {"GROUP_ID"}, new String[] {"HISTORYID"}, Join.INNER_JOIN));
            assetHistoryQuery.addJoin(new Join("AssetHistory", "AssetHistoryDiff", new String[] {"HISTORYID"}, new String[] { "HISTORYID" }, Join.INNER_JOIN));
            assetHistoryQuery.addJoin(new Join("AssetHistoryDiff", "AssetSubHistoryMapping", new String[] { "DIFFID" }, new String[] { "ASSETHISTORYDIFFID" }, Join.INNER_JOIN));
            assetHistoryQuery.addJoin(new Join("AssetHistoryGroup", "OperationSource", new String[] { "SOURCE" }, new String[] { "SOURCEID" }, Join.INNER_JOIN));

            Criteria assetHistoryCri = new Criteria(Column.getColumn("OperationSource", "NAME"), "SCAN", QueryConstants.EQUAL);
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetSubHistoryMapping", "SEC_PK_VALUE"), null, QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "TABLE_NAME"), "SoftwareInfo", QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "TABLE_COLUMN_NAME"), "SOFTWAREID", QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "COLUMNNAME"), "softwares", QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "DISPLAY_NAME"), "common.software", QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "OPERATION"), "add", QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistory", "OPERATIONTIME"), operationTime, QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistory", "RESOURCEID"), resourceId, QueryConstants.EQUAL));

            assetHistoryQuery.setCriteria(assetHistoryCri);

            assetHistoryQuery.addSelectColumn(Column.getColumn("AssetSubHistoryMapping", "*"));
            assetHistoryQuery.addSelectColumn(Column.getColumn("AssetHistory", "HISTORYID"));

            DataObject dObj = DataAccess.get(assetHistoryQuery);

            return dObj;
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * Same as the add lookup but for diffs with OPERATION "delete"; any error returns null.
     */
    public DataObject getSWAssetHistoryDeleteRecords(Long resourceId, Long operationTime){
        try {
            SelectQuery assetHistoryQuery = new SelectQueryImpl(Table.getTable("AssetHistory"));
            assetHistoryQuery.addJoin(new Join("AssetHistory", "AssetHistoryGroup", new String[] {"GROUP_ID"}, new String[] {"HISTORYID"}, Join.INNER_JOIN));
            assetHistoryQuery.addJoin(new Join("AssetHistory", "AssetHistoryDiff", new String[] {"HISTORYID"}, new String[] { "HISTORYID" }, Join.INNER_JOIN));
            assetHistoryQuery.addJoin(new Join("AssetHistoryDiff", "AssetSubHistoryMapping", new String[] { "DIFFID" }, new String[] { "ASSETHISTORYDIFFID" }, Join.INNER_JOIN));
            assetHistoryQuery.addJoin(new Join("AssetHistoryGroup", "OperationSource", new String[] { "SOURCE" }, new String[] { "SOURCEID" }, Join.INNER_JOIN));

            Criteria assetHistoryCri = new Criteria(Column.getColumn("OperationSource", "NAME"), "SCAN", QueryConstants.EQUAL);
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetSubHistoryMapping", "SEC_PK_VALUE"), null, QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "TABLE_NAME"), "SoftwareInfo", QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "TABLE_COLUMN_NAME"), "SOFTWAREID", QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "COLUMNNAME"), "softwares", QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "DISPLAY_NAME"), "common.software", QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "OPERATION"), "delete", QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistory", "OPERATIONTIME"), operationTime, QueryConstants.EQUAL));
            assetHistoryCri = assetHistoryCri.and(new Criteria(Column.getColumn("AssetHistory", "RESOURCEID"), resourceId, QueryConstants.EQUAL));

            assetHistoryQuery.setCriteria(assetHistoryCri);

            assetHistoryQuery.addSelectColumn(Column.getColumn("AssetSubHistoryMapping", "*"));
            assetHistoryQuery.addSelectColumn(Column.getColumn("AssetHistory", "HISTORYID"));

            DataObject dObj = DataAccess.get(assetHistoryQuery);

            return dObj;
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * Returns the non-null SOFTWARENAME values of software rows with OPERATION 1 from the
     * workstation's audits at exactly auditOperationTime; an error returns the names gathered
     * before it, possibly none.
     */
    public ArrayList<String> fetchSWNamesFromSWAuditHistoryAdd(Long resourceId, Long auditOperationTime) {
        ArrayList<String> swNames = new ArrayList<>();

        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AuditHistory"));

            sq.addJoin(new Join("AuditHistory", "SwAuditHistory", new String[]{"AUDITID"}, new String[]{"AUDITID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "SOFTWARENAME"));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "SWAUDITID"));

            sq.setCriteria(
                    new Criteria(Column.getColumn("AuditHistory", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("AuditHistory", "AUDITTIME"), auditOperationTime, QueryConstants.EQUAL))
                            .and(new Criteria(Column.getColumn("SwAuditHistory", "OPERATION"), 1, QueryConstants.EQUAL))
            );

            DataObject swAuditHistoryDO = DataAccess.get(sq);

            if (swAuditHistoryDO != null && swAuditHistoryDO.containsTable("SwAuditHistory") && !swAuditHistoryDO.isEmpty()) {
                Iterator<Row> swAuditRows = swAuditHistoryDO.getRows("SwAuditHistory");

                while (swAuditRows.hasNext()) {
                    Row swAuditRow = swAuditRows.next();
                    String softwareName = swAuditRow.getString("SOFTWARENAME");
                    if (softwareName != null) {
                        swNames.add(softwareName);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while fetching software names from SwAuditHistory for resourceId: " + resourceId + " and operationTime: " + auditOperationTime, e);
            e.printStackTrace();
        }

        return swNames;
    }

    /**
     * Returns the non-null SOFTWARENAME values of software rows with OPERATION 3 from the
     * workstation's audits at exactly auditOperationTime; an error returns the names gathered
     * before it.
     */
    public ArrayList<String> fetchSWNamesFromSWAuditHistoryDelete(Long resourceId, Long auditOperationTime) {
        ArrayList<String> swNames = new ArrayList<>();

        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AuditHistory"));

            sq.addJoin(new Join("AuditHistory", "SwAuditHistory", new String[]{"AUDITID"}, new String[]{"AUDITID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "SOFTWARENAME"));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "SWAUDITID"));

            sq.setCriteria(
                    new Criteria(Column.getColumn("AuditHistory", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("AuditHistory", "AUDITTIME"), auditOperationTime, QueryConstants.EQUAL))
                            .and(new Criteria(Column.getColumn("SwAuditHistory", "OPERATION"), 3, QueryConstants.EQUAL))
            );

            DataObject swAuditHistoryDO = DataAccess.get(sq);

            if (swAuditHistoryDO != null && swAuditHistoryDO.containsTable("SwAuditHistory") && !swAuditHistoryDO.isEmpty()) {
                Iterator<Row> swAuditRows = swAuditHistoryDO.getRows("SwAuditHistory");

                while (swAuditRows.hasNext()) {
                    Row swAuditRow = swAuditRows.next();
                    String softwareName = swAuditRow.getString("SOFTWARENAME");
                    if (softwareName != null) {
                        swNames.add(softwareName);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while fetching software names from SwAuditHistory for resourceId: " + resourceId + " and operationTime: " + auditOperationTime, e);
            e.printStackTrace();
        }

        return swNames;
    }

    /**
     * Returns UPGRADE_START_TIME of an UpgradeHistory row whose TO value is 15100 when
     * isServiceDeskBuild is true, or 7700 otherwise, with PATCH_NUMBER null or 1. Null comes back
     * when no row matches or the query fails; with several matches the first row's time is used.
     */
    public Long getUpgradeTime(){
        try{
            // get upgrade time and use in where condition
            SelectQuery sq = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
            sq.addSelectColumn(Column.getColumn("UpgradeHistory", "*"));

            Boolean isSDPBuild = ServiceDeskUtil.getInstance().isServiceDeskBuild();

            Criteria cri = null;
            if(isSDPBuild) {
                cri = new Criteria(Column.getColumn("UpgradeHistory", "TO"), 15100, QueryConstants.EQUAL);
            }
            else{
                cri = new Criteria(Column.getColumn("UpgradeHistory", "TO"), 7700, QueryConstants.EQUAL);
            }
            // Accepts a PATCH_NUMBER of null or 1 for the chosen TO value.
            cri = cri.and(new Criteria(Column.getColumn("UpgradeHistory", "PATCH_NUMBER"), null, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("UpgradeHistory", "PATCH_NUMBER"), 1, QueryConstants.EQUAL)));


            sq.setCriteria(cri);

            DataObject upgradeHistoryDO = DataAccess.get(sq);

            // Null, a missing table and an empty result all mean no matching upgrade, so the
            // caller skips the repair passes.
            if(upgradeHistoryDO == null || !upgradeHistoryDO.containsTable("UpgradeHistory") || upgradeHistoryDO.isEmpty()){
                return null;
            }

            Row upgradeHistoryRow = upgradeHistoryDO.getFirstRow("UpgradeHistory");

            if(upgradeHistoryRow == null){
                return null;
            }
            return upgradeHistoryRow.getLong("UPGRADE_START_TIME");
        }catch (Exception e){
                logger.log(Level.SEVERE, "Error Occured during getUpgradeTime");
                e.printStackTrace();
                return null;
        }
    }

    /**
     * For SwAuditHistory rows whose SwInfoHistory copy, linked by SWAUDITID equal to
     * SWINFOHISTORYID, has a different AUDITTIME, inserts another SwInfoHistory row built from the
     * audit's time and workstation and the software row's details, marked FROMSCAN. Unlike the
     * movement loops, this pass moves its offset forward by 100 after every page. Any exception
     * ends the pass without logging.
     */
    private void insertAnyMissingSWInfoRecords() {
        try {
            // Fetching SwAuditHistory records whose SwInfoHistory record has a different audit time
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SwAuditHistory"));
            sq.addJoin(new Join("SwAuditHistory", "SwInfoHistory", new String[]{"SWAUDITID"}, new String[]{"SWINFOHISTORYID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "*"));

            // Criteria to match SwInfoHistory records with a differing AUDITTIME
            Criteria cri = new Criteria(Column.getColumn("SwInfoHistory","SWINFOHISTORYID"),null,QueryConstants.NOT_EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("SwAuditHistory","AUDITTIME"),Column.getColumn("SwInfoHistory","AUDITTIME"),QueryConstants.NOT_EQUAL));
            sq.setCriteria(cri);

            // Setting initial range for pagination
            int startIndex = 0;
            int noOfObjects = 100;
            sq.setRange(new com.adventnet.ds.query.Range(startIndex, noOfObjects));

            // Fetching the first set of records
            DataObject dObj = DataAccess.get(sq);

            // An empty page, a missing table or null all end the loop.
            while (dObj != null && dObj.containsTable("SwAuditHistory") && !dObj.isEmpty()) {
                // Iterate through each SwAuditHistory record
                Iterator<Row> swAuditRows = dObj.getRows("SwAuditHistory");
                DataObject insertDO = DataAccess.constructDataObject();
                Boolean operationNeeded = false;
                while (swAuditRows.hasNext()) {
                    Row swAuditRow = swAuditRows.next();

                    // Fetch corresponding values from AuditHistory
                    Long auditId = swAuditRow.getLong("AUDITID");
                    // One query per software row to read its audit; a missing audit is logged by
                    // getAuditRow and the row is skipped.
                    Row auditRow = getAuditRow(auditId);

                    if(auditRow == null){
                        continue;
                    }
                    // Extract values from AuditHistory
                    Long workstationId = auditRow.getLong("WORKSTATIONID");
                    Long auditTime = auditRow.getLong("AUDITTIME");

                    // Construct the new row for SwInfoHistory
                    Row swInfoHistoryRow = new Row("SwInfoHistory");
                    swInfoHistoryRow.set("AUDITTIME", auditTime);  // From AuditHistory
                    swInfoHistoryRow.set("WORKSTATIONID", workstationId);  // From AuditHistory
                    swInfoHistoryRow.set("OPERATION", swAuditRow.get("OPERATION"));  // From SwAuditHistory
                    swInfoHistoryRow.set("SOFTWAREID", swAuditRow.get("SOFTWAREID"));  // From SwAuditHistory
                    swInfoHistoryRow.set("FILECREATEDTIME", swAuditRow.get("FILECREATEDTIME"));  // From SwAuditHistory
                    swInfoHistoryRow.set("FILESIZE", swAuditRow.get("FILESIZE"));  // From SwAuditHistory
                    swInfoHistoryRow.set("LOCATION", swAuditRow.get("LOCATION"));  // From SwAuditHistory
                    swInfoHistoryRow.set("FROMSCAN", true);  // Mark as from scan

                    insertDO.addRow(swInfoHistoryRow);
                    operationNeeded = true;
                }
                // Inserts only when the page produced rows, so a page whose audits are all gone
                // writes nothing.
                if(!insertDO.isEmpty() && operationNeeded) {
                    DataAccess.add(insertDO);
                }
                // The offset advances after every page, whether or not rows were inserted.
                startIndex += noOfObjects;
                sq.setRange(new com.adventnet.ds.query.Range(startIndex, noOfObjects));
                dObj = DataAccess.get(sq);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Loads the AuditHistory row with this AUDITID; returns null, with a log entry, when none
     * exists or the read throws DataAccessException.
     */
    public Row getAuditRow(Long auditId) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AuditHistory"));
        sq.addSelectColumn(Column.getColumn("AuditHistory", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("AuditHistory", "AUDITID"), auditId, QueryConstants.EQUAL));

        DataObject dataObject = null;
        try {
            dataObject = DataAccess.get(sq);
            if (dataObject != null && dataObject.containsTable("AuditHistory") && !dataObject.isEmpty()) {
                return dataObject.getFirstRow("AuditHistory");
            } else {
                logger.log(Level.WARNING, "No AuditHistory found for auditId: " + auditId);
                return null;
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Error while fetching AuditHistory for auditId: " + auditId, e);
            return null;
        }
    }
}
