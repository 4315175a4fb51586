/*
 * Runs a data migration over asset tables as a scheduled task. executeTask switches the thread to
 * the default helpdesk and then calls the steps in a fixed order. The steps null out blank text
 * values, fill missing cost rows, and take created time and creator from the first state-history
 * entry. They also copy the textual RAM slot count into a numeric column, rebuild comma-joined IP
 * and MAC lists, compute free RAM slots and summed disk capacity per workstation, and summarise
 * processors into a count, a core total and a deduplicated name list. Most steps page through
 * their tables and write back per page. The run's status goes to the system log and to a global
 * config entry as Initiated, then Completed or Failed, and a stored Completed status leads to
 * dropping the SystemInfo RAMSLOTSCOUNT column.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task-engine entry point; all work runs synchronously inside executeTask, and the class holds no
 * instance state, so every helper reads from and writes to the database directly.
 */
public class AssetCMMigrationTask implements Task{
    static Logger logger = Logger.getLogger(AssetCMMigrationTask.class.getName());

    /**
     * Runs the steps under the default helpdesk and records the outcome; the status moves from
     * Initiated to Completed, or to Failed with the exception message as description, and is
     * written again in finally so the last state is stored either way.
     */
    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {

        logger.log(Level.INFO, "Executing AssetCMMigrationTask task in thread : {0}", new Object[]{Thread.currentThread().getName()});
        Long startTime = System.currentTimeMillis();
        // Saved so the finally block can give the thread back the helpdesk it arrived with.
        Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
        Long currentHelpDeskID =  MDHSettings.getInstance().getDefaultHelpdeskId();
        String assetCMMigrationStatus = "Initiated";
        String description = "";
        logger.log(Level.INFO, "Executing AssetCMMigrationTask : Start time : "+startTime);
        try {
            // Recorded before any data changes and before the helpdesk switch; the finally block
            // overwrites it with the final status.
            ServiceDeskUtil.getInstance().populateSystemLog("Schedule", "AssetCMMigrationTask", "AssetCMMigrationTask schedule is initiated", null, 2, 2);
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AssetCMMigrationStatus", "ASSET", assetCMMigrationStatus, description);
            MDHThreadLocal.setHelpdeskId(currentHelpDeskID); // switch to the default help desk
            // Every call below wraps its work in its own catch of Exception and only logs it, so
            // an exception inside a step neither stops the later steps nor keeps the status from
            // becoming Completed.
            setDefaultValues();
            handleAssetCreatedTimeAndCreatedBy();
            updateSystemInfoRamslotCount();
            setIPAndMacAddressDetails();
            setFreeSlots();
            setHarDiskDetails();
            setProcessorDetails();
            assetCMMigrationStatus = "Completed";
        } catch (Exception e) {
            assetCMMigrationStatus = "Failed";
            description = e.getMessage();
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while adding the missed asset history entries for helpdesk {0}",currentHelpDeskID);
        } finally {
            // Restored before the status writes, so those writes run under the original helpdesk,
            // as the Initiated write above did.
            MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
            logger.log(Level.SEVERE, "Resetting threadlocal to previous helpdesk {0}",oldHelpDeskID);
            // Separate try so a failure to record the status cannot stop the column-drop check
            // below.
            try {
                ServiceDeskUtil.getInstance().populateSystemLog("Schedule", "AssetCMMigrationTask", "AssetCMMigrationTask schedule is "+assetCMMigrationStatus, description, 2, 2);
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AssetCMMigrationStatus", "ASSET", assetCMMigrationStatus, description);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Error while updating in globalconfig for AssetCMMigrationTask "+e);
            }
        }

        try{
            // Reads back the stored value rather than the local status, so the drop only happens
            // if the finally block managed to save Completed.
            String finalScheduleStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("AssetCMMigrationStatus","asset");
            // RAMSLOTSCOUNT is dropped only after a "Completed" run.
            // Anything that still reads it has to run inside the try block above.
            if("Completed".equalsIgnoreCase(finalScheduleStatus)) {
                // Sits outside the main try, so a failure here is only logged and leaves the
                // stored status as it is.
                CustomModuleUtil.removeColumn("SystemInfo", "RAMSLOTSCOUNT");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while updating the default values in static tables");
        }

        // Elapsed wall-clock milliseconds for the whole run, column drop included.
        Long value = System.currentTimeMillis() - startTime.longValue();
        logger.log(Level.INFO, "Executing AssetCMMigrationTask : Time Taken : " + value);
    }

    /**
     * Left empty: it sets no flag, and none of the steps check for a stop request.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
    }

    /**
     * Overwrites each asset's CREATEDTIME and CREATEDBY with STARTTIME and USERID from its
     * ResourceStateHistory entry that has no previous state, paging the joined result 100 rows at
     * a time by ascending RESOURCEID.
     */
    public void handleAssetCreatedTimeAndCreatedBy() throws Exception {
        logger.log(Level.INFO, "==================handleAssetCreatedTimeAndCreatedBy Started====================");
        try {
            int iterationCount = 0;
            // Guard on the paging loop; because of the post-increment check, 100001 pages are
            // processed before the break fires.
            int maxIterations = 100000;
            SelectQueryImpl sq = new SelectQueryImpl (Table.getTable("Resources"));
            sq.addJoin(new Join("Resources","ResourceStateHistory", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            sq.addSelectColumn(Column.getColumn("Resources", "CREATEDTIME"));
            sq.addSelectColumn(Column.getColumn("Resources", "CREATEDBY"));
            sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
            sq.addSelectColumn(Column.getColumn("ResourceStateHistory", "STATEHISTORYID"));
            sq.addSelectColumn(Column.getColumn("ResourceStateHistory", "RESOURCEID"));
            sq.addSelectColumn(Column.getColumn("ResourceStateHistory", "STARTTIME"));
            sq.addSelectColumn(Column.getColumn("ResourceStateHistory", "USERID"));
            int startIndex = 0;
            int numOfObjects = 100;
            Range range = new Range(startIndex,numOfObjects);
            sq.setRange(range);
            // A null PREVRESOURCESTATEID limits the join to history entries with no earlier state,
            // the ones this method treats as the creation record.
            Criteria cri = new Criteria (Column.getColumn("ResourceStateHistory", "PREVRESOURCESTATEID"), null,QueryConstants.EQUAL);
            sq.setCriteria(cri);
            // A fixed sort keeps successive offset queries returning pages in the same order, so
            // pages neither overlap nor skip rows.
            sq.addSortColumn(new SortColumn("Resources", "RESOURCEID", true));

            DataObject dataObject = DataAccess.get(sq);
            // Ends when a page comes back without Resources rows, meaning the offset has passed
            // the last match.
            while (dataObject !=null && dataObject.containsTable("Resources")) {
                if (iterationCount++ > maxIterations) {
                    logger.log(Level.SEVERE, "Max iterations reached. Exiting loop to prevent infinite execution.");
                    break;
                }
                Boolean operationNeeded = false;
                Iterator itr = dataObject.getRows("Resources");
                while (itr.hasNext()) {
                    Row row = (Row)itr.next();
                    Long resourceId = (Long)row.get("RESOURCEID");
                    // Looks up the history row in the same page's DataObject, so no extra query is
                    // issued per asset.
                    JSONObject creatorJSON = getCreatorJSON(resourceId, dataObject);
                    if (creatorJSON != null) {
                        // org.json removes a key that is put with a null value, so a null
                        // STARTTIME or USERID arrives here as an absent key and is written back as
                        // null.
                        Long createdTime = creatorJSON.has("createdTime") ? creatorJSON.getLong("createdTime") : null;
                        Long createdBy = creatorJSON.has("createdBy") ? creatorJSON.getLong("createdBy") : null;
                        row.set("CREATEDTIME", createdTime);
                        row.set("CREATEDBY", createdBy);
                        // Only marks the row as changed in memory; nothing reaches the database
                        // until the per-page update below.
                        dataObject.updateRow(row);
                        operationNeeded = true;
                    }
                }
                if (operationNeeded) {
                    // One write per page, skipped when no row in the page had a matching history
                    // row.
                    DataAccess.update(dataObject);
                }
                startIndex = startIndex + numOfObjects;
                range = new Range(startIndex, numOfObjects);
                sq.setRange(range);
                dataObject = DataAccess.get(sq);
            }
        } catch (Exception e) {
            // Any exception ends the remaining pages; it is logged and not rethrown, so
            // executeTask goes on to the next step.
            logger.log(Level.SEVERE, "Exception while updating the created time and created by in resources table");
            e.printStackTrace();
        }
        logger.log(Level.INFO, "==================handleAssetCreatedTimeAndCreatedBy Completed====================");
    }

    /**
     * Returns STARTTIME and USERID of the ResourceStateHistory row that getRow finds in dataObject
     * for resourceId, or null when there is no such row or the lookup throws.
     */
    public JSONObject getCreatorJSON(Long resourceId,DataObject dataObject) {
        JSONObject creatorJSON = null;
        try {
            Criteria cri = new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"),resourceId, QueryConstants.EQUAL);
            Row row = dataObject.getRow("ResourceStateHistory", cri);
            if (row != null) {
                creatorJSON = new JSONObject();
                Long createdTime = (Long)row.get("STARTTIME");
                Long createdBy = (Long)row.get("USERID");
                creatorJSON.put("createdTime", createdTime);
                creatorJSON.put("createdBy", createdBy);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting the creator details from resource state history");
        }
        return creatorJSON;
    }

    /**
     * Sets FREESLOTS on each SystemInfo row to its RAMSLOTSCOUNT minus the number of
     * MemoryModuleInfo rows for that workstation, 500 workstations per page.
     */
    public void setFreeSlots() throws Exception{
        try {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("SystemInfo"));
            sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            sql.addSelectColumn(Column.getColumn("SystemInfo", "RAMSLOTSCOUNT"));
            sql.addSelectColumn(Column.getColumn("SystemInfo", "FREESLOTS"));
            int count = 500;
            int startIndex = 0;
            sql.setRange(new Range(startIndex,count));
            // Built once and reused; only its criteria is replaced for each page.
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("MemoryModuleInfo"));
            sqlImpl.addSelectColumn(Column.getColumn("MemoryModuleInfo", "MEMORYMODULEID"));
            sqlImpl.addSelectColumn(Column.getColumn("MemoryModuleInfo", "WORKSTATIONID"));

            DataObject workstationObject = DataAccessUtil.getInstance().get(sql);
            while(workstationObject.containsTable("SystemInfo")){
                ArrayList <Long> workstationIds = new ArrayList<>();
                // Collects this page's workstation ids so a single IN query can fetch the modules
                // of the whole page.
                workstationObject.getRowsAsStream("SystemInfo").forEach(row -> {
                    workstationIds.add(row.getLong("WORKSTATIONID"));
                });
                Criteria cri = new Criteria(Column.getColumn("MemoryModuleInfo","WORKSTATIONID"),workstationIds.toArray(),QueryConstants.IN);
                sqlImpl.setCriteria(cri);
                DataObject memoryModuleObject = DataAccessUtil.getInstance().get(sqlImpl);
                // When none of the page's workstations has a module row, the page is skipped and
                // its FREESLOTS values stay as they were.
                if(memoryModuleObject.containsTable("MemoryModuleInfo")){
                    // Counts module rows per workstation; for example, three rows for workstation
                    // 12 leave 12 mapped to 3.
                    HashMap<Long,Long> memoryModuleDetails = new HashMap<Long,Long>();
                    memoryModuleObject.getRowsAsStream("MemoryModuleInfo").forEach(row -> {
                        Long workstationId = row.getLong("WORKSTATIONID");
                        if(memoryModuleDetails.containsKey(workstationId)){
                            Long existingCount = memoryModuleDetails.get(workstationId);
                            memoryModuleDetails.put(workstationId,existingCount+1);
                        } else {
                            memoryModuleDetails.put(workstationId,1L);
                        }
                    });
                    updateSystemInfoDetails(memoryModuleDetails, "FreeSlot", workstationObject);
                }

                // The query is rebuilt rather than only re-ranged; the offsets used are 0, 500,
                // 1000 and so on.
                sql = new SelectQueryImpl(new Table("SystemInfo"));
                sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
                sql.addSelectColumn(Column.getColumn("SystemInfo", "RAMSLOTSCOUNT"));
                sql.addSelectColumn(Column.getColumn("SystemInfo", "FREESLOTS"));
                startIndex = startIndex+count;
                sql.setRange(new Range(startIndex,count));
                workstationObject = DataAccessUtil.getInstance().get(sql);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the free slots in systeminfo table");
            e.printStackTrace();
        }
    }

    /**
     * Writes one derived value into every SystemInfo row of the page: FREESLOTS for "FreeSlot" and
     * DISKSPACE for "DiskSpace". details maps WORKSTATIONID to a module count or a summed
     * capacity. A workstation missing from details counts as 0 occupied slots or 0 disk space. Any
     * other column name only marks the rows as updated.
     */
    private void updateSystemInfoDetails(HashMap<Long, Long> details, String columnName, DataObject workstationObject) throws Exception {
        Iterator iterator = workstationObject.getRows("SystemInfo");
        while (iterator.hasNext()) {
            Row workstationRow = (Row) iterator.next();
            Long workstationId = (Long) workstationRow.get("WORKSTATIONID");
            if (columnName.equalsIgnoreCase("FreeSlot")) {
                String ramSlot = (String) workstationRow.get("RAMSLOTSCOUNT");
				// A null, empty or "-" slot count is read as 0 slots.
				if (ramSlot == null || "".equalsIgnoreCase(ramSlot) || "-".equalsIgnoreCase(ramSlot)) {
                    ramSlot = "0";
                }
                // Long.valueOf throws NumberFormatException on any other non-numeric text, which
                // ends the whole setFreeSlots pass through its catch.
                Long ramSlotCount = Long.valueOf(ramSlot) == null ? 0L : Long.valueOf(ramSlot);
                Long occupiedSlots = details.containsKey(workstationId) ? details.get(workstationId) : 0L;
                // Example: RAMSLOTSCOUNT "4" with 3 modules gives 1, and "2" with 3 modules gives
                // -1, since no lower bound is applied.
                workstationRow.set("FREESLOTS", ramSlotCount - occupiedSlots);
            } else if (columnName.equalsIgnoreCase("DiskSpace")) {
                // A workstation with no HardDiskInfo row gets 0.
                Long diskSpace = details.containsKey(workstationId) ? details.get(workstationId) : 0L;
                workstationRow.set("DISKSPACE", diskSpace);
                workstationObject.updateRow(workstationRow);
            }
            workstationObject.updateRow(workstationRow);
        }
        if (workstationObject.containsTable("SystemInfo")) {
            // One write per page, covering every row of the page, whether or not its value
            // changed.
            DataAccessUtil.getInstance().update(workstationObject);
        }
    }

    /**
     * Sets DISKSPACE to the sum of CAPACITY over a workstation's HardDiskInfo rows, paging
     * SystemInfo 500 rows at a time in the same pattern as setFreeSlots.
     */
    public void setHarDiskDetails() throws Exception {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("SystemInfo"));
            sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            sql.addSelectColumn(Column.getColumn("SystemInfo", "DISKSPACE"));
            int count = 500;
            int startIndex = 0;
            sql.setRange(new Range(startIndex,count));
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("HardDiskInfo"));
            sqlImpl.addSelectColumn(Column.getColumn("HardDiskInfo", "DISKID"));
            sqlImpl.addSelectColumn(Column.getColumn("HardDiskInfo", "WORKSTATIONID"));
            sqlImpl.addSelectColumn(Column.getColumn("HardDiskInfo", "CAPACITY"));

            DataObject workstationObject = DataAccessUtil.getInstance().get(sql);
            while(workstationObject.containsTable("SystemInfo")){
                ArrayList <Long> workstationIds = new ArrayList<>();
                workstationObject.getRowsAsStream("SystemInfo").forEach(row -> {
                    workstationIds.add(row.getLong("WORKSTATIONID"));
                });
                Criteria cri = new Criteria(Column.getColumn("HardDiskInfo","WORKSTATIONID"),workstationIds.toArray(),QueryConstants.IN);
                sqlImpl.setCriteria(cri);
                DataObject hardDiskDataObject = DataAccessUtil.getInstance().get(sqlImpl);
                // When none of the page's workstations has a disk row, DISKSPACE on that page is
                // left untouched rather than set to 0.
                if(hardDiskDataObject.containsTable("HardDiskInfo")){
                    HashMap<Long,Long> harddiskDetails = new HashMap<Long,Long>();
                    hardDiskDataObject.getRowsAsStream("HardDiskInfo").forEach(row -> {
                        Long workstationId = row.getLong("WORKSTATIONID");
                        // A null capacity adds 0; for example, disks of 500, null and 250 sum to
                        // 750.
                        Long capacity = row.get("CAPACITY") == null ? 0L : row.getLong("CAPACITY");
                        if(harddiskDetails.containsKey(workstationId)){
                            Long existingCapacity = harddiskDetails.get(workstationId);
                            harddiskDetails.put(workstationId,capacity+ existingCapacity);
                        } else {
                            harddiskDetails.put(workstationId,capacity);
                        }
                    });
                    updateSystemInfoDetails(harddiskDetails,"DiskSpace", workstationObject);
                }
                sql = new SelectQueryImpl(new Table("SystemInfo"));
                sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
                sql.addSelectColumn(Column.getColumn("SystemInfo", "DISKSPACE"));
                startIndex = startIndex+count;
                sql.setRange(new Range(startIndex,count));
                workstationObject = DataAccessUtil.getInstance().get(sql);
            }
        } catch(Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while updating the disk space in systeminfo table");
        }
    }

    /**
     * Rebuilds Resources.IPADDRESSES and MACADDRESSES as comma-joined lists from the NetworkInfo
     * rows whose WORKSTATIONID equals the RESOURCEID, 1000 resources per page, with one
     * NetworkInfo query per resource.
     */
    public void setIPAndMacAddressDetails(){
        try {
            logger.log(Level.INFO, "==================setIPAddressDetails Started====================");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
            sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            sq.addSelectColumn(Column.getColumn("Resources", "IPADDRESSES"));
            sq.addSelectColumn(Column.getColumn("Resources", "MACADDRESSES"));
            int count = 1000;
            int startIndex = 0;
            sq.setRange(new Range(startIndex,count));
            DataObject resourcesDO = DataAccessUtil.getInstance().get(sq);
            while(resourcesDO.containsTable("Resources")) {
                Iterator itr = resourcesDO.getRows("Resources");
                Boolean updateNeeded = false;
                while (itr.hasNext()) {
                    Row resourceRow = (Row)itr.next();
                    Long resourceId = (Long)resourceRow.get("RESOURCEID");
                    // The RESOURCEID value is matched directly against NetworkInfo.WORKSTATIONID.
                    Criteria networkInfoCri = new Criteria(Column.getColumn("NetworkInfo","WORKSTATIONID"),resourceId,QueryConstants.EQUAL);
                    DataObject networkInfoDO = DataAccessUtil.getInstance().get("NetworkInfo",networkInfoCri);
                    if (networkInfoDO.containsTable("NetworkInfo")) {
                        Iterator networkInfoItr = networkInfoDO.getRows("NetworkInfo");
                        String ipAddresses = "";
                        String macAddresses = "";
                        while(networkInfoItr.hasNext()){
                            Row networkInfoRow = (Row)networkInfoItr.next();
                            String ipAddress = networkInfoRow.getString("IPADDRESS");
                            if(ipAddress != null && !ipAddress.isEmpty()) {
                                ipAddresses = ipAddresses.isEmpty() ? ipAddress : ipAddresses + "," + ipAddress;
                            }
                            String macAddress = networkInfoRow.getString("MACADDRESS");
                            if(macAddress != null && !macAddress.isEmpty()) {
                                macAddresses = macAddresses.isEmpty() ? macAddress : macAddresses + "," + macAddress;
                            }
                        }
                        // Both lists must be non-empty for the row to change, so a resource with
                        // IPs but no MACs, or the other way round, keeps its stored values.
                        if(!ipAddresses.isEmpty() && !macAddresses.isEmpty()){
                            if(!ipAddresses.isEmpty()) {
                                resourceRow.set("IPADDRESSES",ipAddresses);
                            }
                            if(!macAddresses.isEmpty()) {
                                resourceRow.set("MACADDRESSES", macAddresses);
                            }
                            resourcesDO.updateRow(resourceRow);
                            updateNeeded = true;
                        }
                    }
                }
                // One write per page, only when at least one resource in it changed.
                if(updateNeeded){
                    DataAccessUtil.getInstance().update(resourcesDO);
                }
                // The query is rebuilt with offsets 0, 1000, 2000 and so on until a page comes
                // back empty.
                sq = new SelectQueryImpl(Table.getTable("Resources"));
                sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                sq.addSelectColumn(Column.getColumn("Resources", "IPADDRESSES"));
                sq.addSelectColumn(Column.getColumn("Resources", "MACADDRESSES"));
                startIndex = startIndex+count;
                sq.setRange(new Range(startIndex,count));
                resourcesDO = DataAccessUtil.getInstance().get(sq);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the ipaddress details in systeminfo table");
            e.printStackTrace();
        }
    }

    /**
     * Gathers a per-workstation JSON of processor count, total cores and CPU names across all
     * ProcessorInfo pages, holding the whole map in memory. It writes to SystemInfo only after
     * every page has been read.
     */
    public void setProcessorDetails() throws Exception{
        try {
            SelectQueryImpl query = new SelectQueryImpl(new Table("ProcessorInfo"));
            query.addSelectColumn(Column.getColumn("ProcessorInfo", "PROCESSORID"));
            query.addSelectColumn(Column.getColumn("ProcessorInfo", "NUMBEROFCORES"));
            query.addSelectColumn(Column.getColumn("ProcessorInfo", "WORKSTATIONID"));
            query.addSelectColumn(Column.getColumn("ProcessorInfo", "CPUNAME"));

            int count = 1000;
            int startIndex = 0;
            // The offsets passed here and in the re-query are 1, 1001, 2001 and so on, because
            // startIndex advances only after each re-query.
            query.setRange(new Range(1,count));
            DataObject processorDataObject = DataAccessUtil.getInstance().get(query);
            // Taken from the first page alone; when that page is empty, nothing is written to
            // SystemInfo.
            Boolean needed = processorDataObject.containsTable("ProcessorInfo");
            HashMap<Long,JSONObject> processorDetails = new HashMap<Long,JSONObject>();
            while(processorDataObject.containsTable("ProcessorInfo")){
                Iterator itr = processorDataObject.getRows("ProcessorInfo");
                while (itr.hasNext()) {
                    Row processorRow = (Row)itr.next();
                    Long workstationId = (Long)processorRow.get("WORKSTATIONID");
                    Long noOfCores = (Long)processorRow.get("NUMBEROFCORES");
                    // A missing core count adds 0 cores.
                    noOfCores = noOfCores == null ? 0 : noOfCores;
                    String processor = (String)processorRow.get("CPUNAME");
                    if(processorDetails.containsKey(workstationId)){
                        JSONObject processorInfo = processorDetails.get(workstationId);
                        // optLong returns 0 for an absent key, and the result is boxed, so the
                        // null checks never see null.
                        Long processorCount = processorInfo.optLong("processor_count");
                        processorCount = processorCount == null ? 0 : processorCount;
                        JSONArray processorArray = processorInfo.optJSONArray("processors");
                        Long coreCount = processorInfo.optLong("core_count");
                        coreCount = coreCount == null ? 0 : coreCount;
                        // Example: rows (X, 4 cores) and (X, 4 cores) for one workstation end as
                        // processor_count 2, core_count 8 and processors [X, X].
                        processorInfo.put("processor_count",processorCount+1);
                        processorInfo.put("core_count",coreCount+noOfCores);
                        processorArray.put(processor);
                    } else {
                        JSONObject processorInfo = new JSONObject();
                        JSONArray processorArrays = new JSONArray();
                        processorArrays.put(processor);
                        processorInfo.put("processors",processorArrays);
                        processorInfo.put("core_count",noOfCores);
                        processorInfo.put("processor_count",1);
                        processorDetails.put(workstationId,processorInfo);
                    }
                }
                query = new SelectQueryImpl(new Table("ProcessorInfo"));
                query.addSelectColumn(Column.getColumn("ProcessorInfo", "PROCESSORID"));
                query.addSelectColumn(Column.getColumn("ProcessorInfo", "NUMBEROFCORES"));
                query.addSelectColumn(Column.getColumn("ProcessorInfo", "WORKSTATIONID"));
                query.addSelectColumn(Column.getColumn("ProcessorInfo", "CPUNAME"));
                query.setRange(new Range(startIndex+count+1, count));
                processorDataObject = DataAccessUtil.getInstance().get(query);
                startIndex = startIndex+count;
            }
            if(needed) {
                updateWSProcessorInfo(processorDetails);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the processor details in systeminfo table");
            e.printStackTrace();
        }
    }

    /**
     * Copies the text RAMSLOTSCOUNT into the numeric RAM_SLOTS_COUNT wherever it parses as a whole
     * number, 1000 rows per page.
     */
    public void updateSystemInfoRamslotCount() throws Exception {
        try {
            logger.log(Level.INFO, "==================updateSystemInfoRamslotCount Started====================");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
            sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            sq.addSelectColumn(Column.getColumn("SystemInfo", "RAMSLOTSCOUNT"));
            sq.addSelectColumn(Column.getColumn("SystemInfo", "RAM_SLOTS_COUNT"));
            int startIndex = 0;
            int numOfObjects = 1000;
            Range range = new Range(startIndex,numOfObjects);
            sq.setRange(range);
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            while (dataObject.containsTable("SystemInfo")) {
                Iterator iterator = dataObject.getRows("SystemInfo");
                while (iterator.hasNext()) {
                    Row row = (Row)iterator.next();
                    String ramSlotCount = (String)row.get("RAMSLOTSCOUNT");
                    Long ramSlotCountNum = null;
                    // Any parse failure, including null, "-" or "4GB", leaves ramSlotCountNum null
                    // and the row unchanged, while "4" becomes 4.
                    try {
                        ramSlotCountNum = new Long(ramSlotCount);
                    } catch (Exception ex) {
                    }
                    if (ramSlotCountNum != null) {
                        row.set("RAM_SLOTS_COUNT", ramSlotCountNum);
                        dataObject.updateRow(row);
                    }
                }
                // Called for every page, even when no row in it parsed.
                DataAccessUtil.getInstance().update(dataObject);
                sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
                sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
                sq.addSelectColumn(Column.getColumn("SystemInfo", "RAMSLOTSCOUNT"));
                sq.addSelectColumn(Column.getColumn("SystemInfo", "RAM_SLOTS_COUNT"));
                startIndex = startIndex + numOfObjects;
                range = new Range(startIndex, numOfObjects);
                sq.setRange(range);
                dataObject = DataAccessUtil.getInstance().get(sq);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the ramslot count in systeminfo table");
            e.printStackTrace();
        }
    }

    /**
     * Copies the aggregated processor data into SystemInfo in batches of 100 workstation ids, with
     * one select and one update per batch.
     */
    private void updateWSProcessorInfo(HashMap<Long, JSONObject> processorDetails) throws Exception{
        ArrayList <Long> workstationIds = new ArrayList<>();
        Set<Long> ids =  processorDetails.keySet();
        for(Long id : ids){
            workstationIds.add(id);
        }
        int size = workstationIds.size();
        // Example: 250 ids give the batches [0,100), [100,200) and [200,250).
        for (int i=0; i < size; i += 100) {
            int endIndex = Math.min(i + 100, size);
            List<Long> subList = workstationIds.subList(i, endIndex);
            Criteria criteria = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),subList.toArray(), QueryConstants.IN);
            DataObject workstationObject = DataAccessUtil.getInstance().get("SystemInfo",criteria);
            Iterator iterator = workstationObject.getRows("SystemInfo");
            while(iterator.hasNext()){
                Row workstationRow = (Row)iterator.next();
                Long workstationId = (Long)workstationRow.get("WORKSTATIONID");
                // Every fetched row matched a batch id, and every batch id is a key of
                // processorDetails, so this lookup finds an entry.
                JSONObject processorInfo = processorDetails.get(workstationId);
                workstationRow.set("PROCESSORCORECOUNT",processorInfo.opt("core_count"));
                workstationRow.set("PROCESSORCOUNT",processorInfo.opt("processor_count"));
                // PROCESSOR receives a comma-separated name list in which repeated names are
                // collapsed into a count.
                String processors = getProcessors(processorInfo.optJSONArray("processors"));
                workstationRow.set("PROCESSOR",processors);
                workstationObject.updateRow(workstationRow);
            }
            DataAccessUtil.getInstance().update(workstationObject);
        }
    }

    /**
     * Turns the JSON name array into one comma-separated string, with repeated names collapsed to
     * the form name (n).
     */
    private String getProcessors(JSONArray jsonArray) {
        // join wraps each string entry in double quotes, so the names A and B become the text
        // "A","B", and split yields the quoted pieces that getUniqueProcessorList later unquotes.
        String processors = jsonArray.join(",");
        ArrayList<String> processorList = new ArrayList<String>(
                Arrays.asList(processors.split(",")));
        ArrayList<String> uniqueProcessorList = getUniqueProcessorList(processorList);
        StringBuilder processor = new StringBuilder("");
        for (String language : uniqueProcessorList) {
            processor.append(language).append(",");
        }
        String processorValue = processor.toString();
        // Removes the trailing comma left by the loop; the length check keeps an empty list as an
        // empty string.
        if (processorValue.length() > 0) {
            processorValue = processorValue.substring(0, processorValue.length() - 1);
        }
        return processorValue;
    }

    /**
     * Removes the surrounding quote characters from each entry and, when any entry repeats,
     * collapses the repeats into name (count); for example, quoted A, A and B give A (2) and B.
     */
    public ArrayList<String> getUniqueProcessorList(ArrayList<String> processorList){
        Set<String> uniqueProcessorsSet = new HashSet<>(processorList);
        int defaultCount = 1;
        ArrayList<String> uniqueProcessorList = new ArrayList<String>();
        // The sizes differ only when some entry repeats, and the repeat is detected on the quoted
        // forms.
        if (processorList.size() != uniqueProcessorsSet.size()) {
            HashMap<String, Integer> duplicateProcessors = new HashMap<>();
            // Refilled with the unquoted names, so the set and the count map share the same keys.
            uniqueProcessorsSet = new HashSet<>();
            for (String processorName : processorList) {
                int count;
                // strip the surrounding quotes added by JSONArray.join
                processorName = processorName.substring(1,processorName.length()-1);
                if(uniqueProcessorsSet.add(processorName)) {
                    duplicateProcessors.put(processorName,defaultCount);
                } else {
                    count = duplicateProcessors.get(processorName);
                    duplicateProcessors.put(processorName,count+1);
                }
            }

            // In this branch the output follows HashSet iteration order, while the branch below
            // keeps the input order.
            for(String processor : uniqueProcessorsSet){
                int count = duplicateProcessors.get(processor);
                if(count != 1) {
                    uniqueProcessorList.add((processor+" ("+count+")").toString());
                } else {
                    uniqueProcessorList.add(processor);
                }
            }
        } else {
            for (String processorName : processorList) {
                // Entries of two characters or fewer, such as a quoted empty name, are left out
                // here.
                if(processorName.length()>2) {
                    processorName = processorName.substring(1,processorName.length()-1);
                    uniqueProcessorList.add(processorName);
                }
            }
        }
        return uniqueProcessorList;
    }

    /**
     * Normalises default values in three independent blocks, each with its own catch, so a failure
     * in one still lets the next run. The first turns empty strings into null in fixed text
     * columns. The second creates missing ResourceToCost rows and sets null costs to 0.0. The
     * third turns empty strings into null in additional-field columns found through APIMAPPING.
     */
    public void setDefaultValues(){
        try {
            HashMap<String,String> columnNameVsTableName = new HashMap<>();
            columnNameVsTableName.put("ASSETTAG", "Resources");
            columnNameVsTableName.put("DESCRIPTION", "Resources");
            columnNameVsTableName.put("ASSET_DESCRIPTION", "Resources");
            columnNameVsTableName.put("SERIALNO", "Resources");
            columnNameVsTableName.put("SERVICETAG", "SystemInfo");
            // One bulk UPDATE per column; an exception on one column skips whichever columns
            // remain in this map, whose iteration order is unspecified.
            for (Map.Entry<String, String> entry : columnNameVsTableName.entrySet()) {
                String columnName = entry.getKey();
                String tableName = entry.getValue();
                UpdateQuery uq = new UpdateQueryImpl(tableName);
                uq.setUpdateColumn(columnName, null);
                // Only exact empty strings match, so values made of spaces stay as they are.
                Criteria cri = new Criteria (Column.getColumn(tableName, columnName), "",QueryConstants.EQUAL);
                uq.setCriteria(cri);
                DataAccess.update(uq);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the default values in static tables");
            e.printStackTrace();
        }

        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
            sq.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
            // The left join plus a null ResourceToCost.RESOURCEID keep only resources that have no
            // cost row yet.
            Join j1 = new Join("Resources","ResourceToCost", new String []{"RESOURCEID"},new String []{"RESOURCEID"},Join.LEFT_JOIN);
            sq.addJoin(j1);
            Criteria cri0 = new Criteria(Column.getColumn("ResourceToCost","RESOURCEID"),null,QueryConstants.EQUAL);
            sq.setCriteria(cri0);
            // The insert-from-select adds one ResourceToCost row for each such resource and
            // supplies only RESOURCEID.
            InsertQueryImpl iq = new InsertQueryImpl("ResourceToCost",new String[]{"RESOURCEID"},sq);
            DataAccess.add(iq);
            HashMap<String,String> columnNameVsTableName = new HashMap<>();
            columnNameVsTableName.put("PURCHASECOST", "ResourceToCost");
            columnNameVsTableName.put("CURRENTCOST", "ResourceToCost");
            columnNameVsTableName.put("OPERATIONALCOST", "ResourceToCost");
            columnNameVsTableName.put("TOTALCOST", "ResourceToCost");
            // Runs after the insert, so new rows whose cost columns are null are also set to 0.0.
            for (Map.Entry<String, String> entry : columnNameVsTableName.entrySet()) {
                String columnName = entry.getKey();
                String tableName = entry.getValue();
                UpdateQuery uq = new UpdateQueryImpl(tableName);
                uq.setUpdateColumn(columnName, 0.0);
                Criteria cri = new Criteria (Column.getColumn(tableName, columnName), null,QueryConstants.EQUAL);
                uq.setCriteria(cri);
                DataAccess.update(uq);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the default long values in static tables");
            e.printStackTrace();
        }

        try {
            // Finds additional-field columns of the resource and workstation field tables whose
            // alias is a single- or multi-line text type, and reads from APIMAPPING the table and
            // column where each one now lives.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APIMAPPING"));
            Join j1 = new Join("APIMAPPING","ColumnAliases", new String []{"COLUMNALIASESID"},new String []{"COLUMNALIASESID"},Join.LEFT_JOIN);
            sq.addJoin(j1);
            sq.addSelectColumn(Column.getColumn("APIMAPPING","APIMAPPINGID"));
            sq.addSelectColumn(Column.getColumn("APIMAPPING","COLUMNALIASESID"));
            sq.addSelectColumn(Column.getColumn("APIMAPPING","NEWTABLENAME"));
            sq.addSelectColumn(Column.getColumn("APIMAPPING","NEWCOLUMNNAME"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
            Criteria cri = new Criteria(Column.getColumn("APIMAPPING","OLDTABLENAME"),new String []{"Resource_Fields","Workstation_Fields"},QueryConstants.IN);
            cri = cri.and(new Criteria(Column.getColumn("ColumnAliases","FIELD_TYPE"),new String []{"Single Line","Multi Line"},QueryConstants.IN));
            sq.setCriteria(cri);
            DataObject dObj = DataAccess.get(sq);
            if (dObj.containsTable("APIMAPPING")) {
                Iterator iterator = dObj.getRows("APIMAPPING");
                while (iterator.hasNext()) {
                    Row row = (Row)iterator.next();
                    String newTableName = (String)row.get("NEWTABLENAME");
                    String newColumnName = (String)row.get("NEWCOLUMNNAME");
                    Long columnAliasId = (Long)row.get("COLUMNALIASESID");
                    // Mappings with no target table, column or alias id are skipped; each
                    // remaining mapping gets its own bulk UPDATE that turns empty strings into
                    // null.
                    if (newTableName != null && newColumnName != null && columnAliasId != null) {
                        UpdateQuery uq = new UpdateQueryImpl(newTableName);
                        uq.setUpdateColumn(newColumnName, null);
                        Criteria criteria = new Criteria (Column.getColumn(newTableName, newColumnName), "",QueryConstants.EQUAL);
                        uq.setCriteria(criteria);
                        DataAccess.update(uq);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the default values in additional fields tables");
            e.printStackTrace();
        }
    }
}
