/*
 * Assigns assets to sites by matching each asset's IP addresses against the single addresses and
 * address ranges configured per site. executeTask is the scheduled entry point: it runs only when
 * at least one mapping exists for a site that is not deleted, then visits every IT helpdesk with
 * that helpdesk loaded into MDHThreadLocal. For each one it reads the SITE_IP_MAP settings in
 * GlobalConfig and picks either every scan-enabled device (getAllDevices) or only those whose
 * network data changed since the last run (getModifiedDevices). It passes the result to update,
 * which sends the site changes through the bulk asset API in batches of 100, and then writes the
 * settings back for the next run. updateDuringApi runs the same matching on one asset JSON object
 * and writes the site into it. Both update methods read MDHThreadLocal.getHelpdesk(), so a
 * helpdesk must be loaded before either is called.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.IpUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteIpMapTask implements Task {

    /**
     * Shared by the static helpers as well as the task instance, so all log lines from a run go to
     * one logger.
     */
    private static Logger logger = Logger.getLogger(SiteIpMapTask.class.getName());

    @Override
    public void executeTask(TaskContext tc) throws TaskExecutionException {
        // Taken once, before any helpdesk is processed, and later stored as LAST_SCAN_TIME for
        // every helpdesk. Because the value is the run's start time and not its end, history
        // written while this run is still going has an OPERATIONTIME at or after it, so the next
        // partial scan picks that history up.
        Long nextScanDiffcheckTime=Calendar.getInstance().getTimeInMillis();
        // These three are declared outside the helpdesk loop and reset at the start of each
        // helpdesk, so a value read for one helpdesk does not carry into the next.
        Boolean scanType=null;
        Boolean includeDistributed=null;
        Long timeMilli=null;
        // Only a holder for the raw LAST_SCAN_TIME text. Unlike the three values above, it is not
        // reset per helpdesk, but it is read only straight after it is assigned.
        String hypen=null;
        try {
            // On a remote server of an asset build the task only logs and returns; the mapping
            // work runs only on the central server.
            if ((ServiceDeskUtil.getInstance().isAssetBuild()) && (AssetUtil.isRemote)) {
                logger.log(Level.INFO, "|----------------|\tSITE_IP_MAPPING_SCHEDULE only for central server  |----------------|");
            } else {
                DataObject dobCheck = null;
                // A quick existence check across all mappings with no helpdesk filter: if no
                // mapping row joins to a site whose ISDELETED is false, no helpdesk is visited at
                // all.
                SelectQuery sqlCheck = new SelectQueryImpl(Table.getTable("SiteIPMapping"));
                sqlCheck.addSelectColumn(Column.getColumn("SiteIPMapping", "ID"));
                sqlCheck.addSelectColumn(Column.getColumn("SiteIPMapping", "SITEID"));
                sqlCheck.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
                sqlCheck.addSelectColumn(Column.getColumn("SiteDefinition", "ISDELETED"));
                Join siteCheck = new Join("SiteIPMapping", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN);
                sqlCheck.addJoin(siteCheck);
                sqlCheck.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
                dobCheck = DataAccessUtil.getInstance().get(sqlCheck);

                if (dobCheck != null && dobCheck.containsTable("SiteIPMapping")) {
                    logger.log(Level.INFO, "|----------------|  SITE_IP_MAPPING_SCHEDULE    |----------------|");
                    // Map of helpdesk ids to details; only the keys are used, and each key is cast
                    // to Long for the thread-local load.
                    Map helpdeskDetails = MDHSettings.getInstance().getITPortals();
                    for (Object keyObj : helpdeskDetails.keySet()) {
                        try {
                            // Loads the helpdesk into the thread-local context. The later
                            // getHelpdesk() calls, including the mapping query inside update,
                            // depend on this call having run.
                            MDHThreadLocal.loadHelpdeskDetails((Long) keyObj);
                            scanType=null;
                            includeDistributed=null;
                            timeMilli=null;
                            /* Fetching details of scan done from GlobalConfig tables*/
                            try {
                                // All three settings come from one query on category SITE_IP_MAP
                                // and are then picked out of the DataObject by their PARAMETER
                                // value.
                                SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
                                sql.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
                                sql.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SITE_IP_MAP", QueryConstants.EQUAL));
                                DataObject dDob = DataAccessUtil.getInstance().get(sql);
                                if (dDob != null && dDob.containsTable("GlobalConfig")) {
                                    Row r1 = null;
                                    Row r2 = null;
                                    Row r3 = null;
                                    r1 = dDob.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NEED_FULL_SCAN", QueryConstants.EQUAL));
                                    if (r1 != null) {
                                        // Boolean.parseBoolean gives true only for "true",
                                        // ignoring case. Any other stored text gives false and so
                                        // leads to the partial-scan path, not the failure path.
                                        scanType = Boolean.parseBoolean(r1.get("PARAMVALUE").toString());
                                    }
                                    // LAST_SCAN_TIME matters only for a partial scan, so it is not
                                    // read when a full scan is requested or NEED_FULL_SCAN is
                                    // missing.
                                    if(scanType!=null && !scanType){
                                        r2 = dDob.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "LAST_SCAN_TIME", QueryConstants.EQUAL));
                                        if (r2 != null) {
                                            hypen = r2.get("PARAMVALUE").toString();
                                            // A stored "-" means no scan time has been recorded
                                            // yet. timeMilli then stays null, so a partial scan
                                            // cannot start this time, but LAST_SCAN_TIME is still
                                            // written below, which lets the next run proceed.
                                            if(hypen!=null && !"-".equals(hypen)){
                                                timeMilli=Long.parseLong(hypen);
                                            }
                                            
                                        }
                                    }
                                    // Read regardless of the scan type. When the row is missing,
                                    // includeDistributed stays null, and neither scan branch below
                                    // can run.
                                    r3=dDob.getRow("GlobalConfig",new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"INCLUDE_DISTRIBUTED_SCAN_ASSETS",QueryConstants.EQUAL));
                                    if(r3!=null){
                                        includeDistributed=Boolean.parseBoolean(r3.get("PARAMVALUE").toString());
                                    }
                                    
                                }
                            } 
                            catch (Exception e) {
                                // A failure here only leaves some of the three values null. The
                                // branch check below then routes the helpdesk to the failure log
                                // instead of aborting the loop.
                                ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Exception occured while fetching scan data for IT Helpdesk: " + MDHThreadLocal.getHelpdesk(), "Unknown exception", 3, 4);
                                logger.log(Level.INFO, "|----------------|  Exception while fetching configurations of the scan in HelpDesk ID: {0} |----------------|", new Object[]{keyObj.toString()});
                                e.printStackTrace();
                            }
                            // Example decisions: NEED_FULL_SCAN=true with
                            // INCLUDE_DISTRIBUTED_SCAN_ASSETS=false runs a full scan;
                            // NEED_FULL_SCAN=false, LAST_SCAN_TIME=1700 and include=true runs a
                            // partial scan from 1700; NEED_FULL_SCAN=false with LAST_SCAN_TIME="-"
                            // is logged as invalid conditions. The non-null check on
                            // includeDistributed matters because both device queries unbox it.
                            if(scanType!=null && scanType && includeDistributed!=null){
                                ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Started Full scan for IT Helpdesk: " + MDHThreadLocal.getHelpdesk(), "LOG INFO", 2, 4);
                                logger.log(Level.INFO, "|----------------|\tScanning all devices for HelpDesk ID: {0}|----------------|", new Object[]{keyObj.toString()});
                                update(getAllDevices(includeDistributed));
                                ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Finished Full scan for IT Helpdesk: " + MDHThreadLocal.getHelpdesk(), "LOG INFO", 2, 4);
                            } else if (scanType!=null && !scanType && timeMilli!=null && includeDistributed!=null) {
                                ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Started Partial scan for IT Helpdesk: " + MDHThreadLocal.getHelpdesk(), "LOG INFO", 2, 4);
                                logger.log(Level.INFO, "|----------------|\tScanning only modified devices for HelpDesk ID: {0}|----------------|", new Object[]{keyObj.toString()});
                                update(getModifiedDevices(timeMilli, includeDistributed));
                                ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Finished Partial scan for IT Helpdesk: " + MDHThreadLocal.getHelpdesk(), "LOG INFO", 2, 4);

                            }
                            else {
                                ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Failed to start for IT Helpdesk: " + MDHThreadLocal.getHelpdesk(), "GlobalConfig variables have invalid conditions", 3, 4);
                                logger.log(Level.INFO, "|----------------|\tFailed to start SITE_IP_MAPPING_SCHEDULE (Invalid conditions) for HelpDesk ID: {0}|----------------|", new Object[]{keyObj.toString()});
                            }
                            try {
                                // A full scan is a one-off request. Setting NEED_FULL_SCAN back to
                                // "false" makes the following runs partial until something sets it
                                // to true again.
                                if(scanType!=null && scanType){
                                    UpdateQuery uq=new UpdateQueryImpl("GlobalConfig");
                                    uq.setUpdateColumn("PARAMVALUE","false");
                                    Criteria uqc=new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"NEED_FULL_SCAN",QueryConstants.EQUAL);
                                    uq.setCriteria(uqc.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SITE_IP_MAP",QueryConstants.EQUAL)));
                                    DataAccessUtil.getInstance().update(uq);
                                }
                                // Runs for every outcome above, including the invalid-conditions
                                // branch, so a helpdesk whose time was "-" gets a usable start
                                // time for its next run.
                                UpdateQuery uq2=new UpdateQueryImpl("GlobalConfig");
                                // Stored as a Long, and read back on the next run through toString
                                // and Long.parseLong.
                                uq2.setUpdateColumn("PARAMVALUE",nextScanDiffcheckTime);
                                Criteria uqc2=new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"LAST_SCAN_TIME",QueryConstants.EQUAL);
                                uq2.setCriteria(uqc2.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SITE_IP_MAP",QueryConstants.EQUAL)));
                                DataAccessUtil.getInstance().update(uq2);
                            } 
                            catch (Exception e) {
                                ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Exception occured while configuring next scan data for IT Helpdesk: " + MDHThreadLocal.getHelpdesk(), "Unknown exception", 3, 4);
                                logger.log(Level.INFO, "|----------------|  Exception while configuring next scan for HelpDesk ID: {0} |----------------|", new Object[]{keyObj.toString()});
                                e.printStackTrace();
                            }
                        } 
                        catch (Exception e) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Exception occured during scan for IT Helpdesk: " + MDHThreadLocal.getHelpdesk(), "Unknown exception", 3, 4);
                            logger.log(Level.INFO, "|----------------|  Stopped SITE_IP_MAPPING_SCHEDULE (Due to Ecxception) for HelpDesk ID: {0} |----------------|", new Object[]{keyObj.toString()});
                            e.printStackTrace();
                        } 
                        finally {
                            // Clears the thread-local context after each helpdesk, whatever the
                            // outcome, so the next iteration or a later task on this thread does
                            // not see a stale helpdesk.
                            MDHThreadLocal.remove();
                        }
                    }
                    logger.log(Level.INFO, "|----------------|  Completed SITE_IP_MAPPING_SCHEDULE for all HelpDesks    |----------------|");
                } else {
                    logger.log(Level.INFO, "|----------------|\tSITE_IP_MAPPING_SCHEDULE not started since site_ip_mappings not configured\t|----------------|");
                }
            }

        } 
        catch (Exception e) {
            // Reached only if something outside the per-helpdesk try fails, such as the existence
            // check; the loop is then not entered or is cut short.
            logger.log(Level.SEVERE, "|----------------|   Failed to initiate SITE_IP_MAPPING_SCHEDULE |----------------|");
            e.printStackTrace();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }

    /* Fetching all the devices to scan for change of site */
    public static DataObject getAllDevices(Boolean includeDistributed) throws Exception {
        // The INNER join to NetworkInfo keeps only resources that have a NetworkInfo row. The
        // other joins are LEFT joins, so a resource missing state, audit or activity data is still
        // returned unless a criterion filters it out.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
        Join networkinfo = new Join("Resources", "NetworkInfo", new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN);
        sql.addJoin(networkinfo);
        Join state = new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, Join.LEFT_JOIN);
        sql.addJoin(state);
        Join lastscan = new Join("Resources", "LastAuditInfo", new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, Join.LEFT_JOIN);
        sql.addJoin(lastscan);
        Join lastSuccessAudit = new Join("LastAuditInfo", "AssetHistory", new String[]{"LAST_SUCCESS_AUDITID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN);
        sql.addJoin(lastSuccessAudit);
        Join activityFieldJoin = new Join("Resources", "AssetActivityField", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
        sql.addJoin(activityFieldJoin);
        Join operationTriggerJoin = new Join("AssetActivityField", "OperationTrigger", new String[]{"LAST_SCAN_SUCCESS_TRIGGER_ID"}, new String[]{"TRIGGER_ID"}, Join.LEFT_JOIN);
        sql.addJoin(operationTriggerJoin);
        // Only resources whose state has scanning enabled are candidates.
        Criteria c1 = new Criteria(Column.getColumn("ResourceState", "ISSCANENABLED"), true, QueryConstants.EQUAL);
        // Holds for a resource with no recorded last successful scan trigger, or whose trigger is
        // not named distributed_asset_scan. Added to the criteria, it drops assets last scanned
        // successfully by that trigger.
        Criteria c2=new Criteria(Column.getColumn("AssetActivityField", "LAST_SCAN_SUCCESS_TRIGGER_ID"), null, QueryConstants.EQUAL);
        c2=c2.or(new Criteria(Column.getColumn("OperationTrigger", "NAME"), "distributed_asset_scan", QueryConstants.NOT_EQUAL));
        // Unboxes the flag; executeTask calls this only after checking that includeDistributed is
        // non-null.
        if(!includeDistributed){
            c1=c1.and(c2);
        }
        sql.setCriteria(c1);
        // update reads RESOURCEID and IPADDRESSES from the Resources rows, so these two columns
        // are required.
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "IPADDRESSES"));
        // Under an MSP license the account mapping is joined and selected so that update can fetch
        // each resource's ACCOUNTID with getRow("ResourceAccountMapping", row).
        if(ServiceDeskUtil.isMSPLicense()){
            Join accMapping = new Join("Resources", "ResourceAccountMapping", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
            sql.addJoin(accMapping);
            sql.addSelectColumn(Column.getColumn("ResourceAccountMapping", "*"));
        }
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.INFO, "Site IP Address mapper -- Finished running Scan for all devices");
        return dob;
    }

    /* Fetching all the modified devices to scan for change of site */
    public static DataObject getModifiedDevices(Long timeMilli, Boolean includeDistributed) throws Exception {
        // Uses the same base joins and filters as getAllDevices, plus a check that the resource's
        // network data changed on or after timeMilli.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
        Join networkinfo = new Join("Resources", "NetworkInfo", new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN);
        sql.addJoin(networkinfo);
        Join state = new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, Join.LEFT_JOIN);
        sql.addJoin(state);
        Join lastscan = new Join("Resources", "LastAuditInfo", new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, Join.LEFT_JOIN);
        sql.addJoin(lastscan);
        Join lastSuccessAudit = new Join("LastAuditInfo", "AssetHistory", new String[]{"LAST_SUCCESS_AUDITID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN);
        sql.addJoin(lastSuccessAudit);
        // A second, aliased AssetHistory join, named AnyAudit, linked by RESOURCEID. It reaches
        // every history entry of the resource, not only the last successful audit reached through
        // LastAuditInfo.
        Join anyAudit = new Join("Resources", "AssetHistory", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, "Resources", "AnyAudit", Join.LEFT_JOIN);
        sql.addJoin(anyAudit);
        // Attaches the diff rows of each AnyAudit entry, so the criteria below can ask which table
        // an entry changed.
        Join hwaudit = new Join("AssetHistory", "AssetHistoryDiff", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, "AnyAudit", "AssetHistoryDiff", Join.LEFT_JOIN);
        sql.addJoin(hwaudit);
        Join activityFieldJoin = new Join("Resources", "AssetActivityField", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
        sql.addJoin(activityFieldJoin);
        Join operationTriggerJoin = new Join("AssetActivityField", "OperationTrigger", new String[]{"LAST_SCAN_SUCCESS_TRIGGER_ID"}, new String[]{"TRIGGER_ID"}, Join.LEFT_JOIN);
        sql.addJoin(operationTriggerJoin);
        
        Criteria resState=new Criteria(Column.getColumn("ResourceState", "ISSCANENABLED"), true, QueryConstants.EQUAL);
        Criteria disAsset=new Criteria(Column.getColumn("AssetActivityField", "LAST_SCAN_SUCCESS_TRIGGER_ID"), null, QueryConstants.EQUAL);
        disAsset=disAsset.or(new Criteria(Column.getColumn("OperationTrigger", "NAME"), "distributed_asset_scan", QueryConstants.NOT_EQUAL));
        // Example: with timeMilli 1700, a history entry at 1800 qualifies and one at 1600 does
        // not. Combined with the TABLE_NAME criterion, a resource is returned only when some entry
        // at or after the last run has a NetworkInfo diff.
        Criteria cAudit=new Criteria(Column.getColumn("AnyAudit", "OPERATIONTIME"), timeMilli, QueryConstants.GREATER_EQUAL);
        Criteria c2=new Criteria(Column.getColumn("AssetHistoryDiff", "TABLE_NAME"), "NetworkInfo", QueryConstants.EQUAL, false);
        // The scan-enabled, time and NetworkInfo conditions are always ANDed; the
        // distributed-trigger filter is added only when distributed assets are excluded.
        Criteria modifiedCri=resState.and(cAudit).and(c2);
        if(!includeDistributed){
            modifiedCri=modifiedCri.and(disAsset);
        }
        // Same MSP account join as in getAllDevices, needed by update's account lookup.
        if(ServiceDeskUtil.isMSPLicense()){
            Join accMapping = new Join("Resources", "ResourceAccountMapping", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
            sql.addJoin(accMapping);
            sql.addSelectColumn(Column.getColumn("ResourceAccountMapping", "*"));
        }
        sql.setCriteria(modifiedCri);
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        sql.addSelectColumn(Column.getColumn("Resources", "IPADDRESSES"));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.INFO, "Site IP Address mapper -- Finished running Scan only on modified devices");
        return dob;
    }


    /* Method to update the site details of the device*/
    public static void update(DataObject resourceDob) throws Exception {
        // Works in two phases: first it loads the current helpdesk's mappings for sites that are
        // not deleted into per-site lists of single addresses and ranges, then it matches each
        // resource's addresses against them and collects a payload for every resource whose
        // matched site differs from its current one. The bulk update is sent only after all
        // resources have been matched. An exception from the mapping query is not caught here, so
        // it propagates to the caller.
        logger.log(Level.INFO, "Started updating site info of assets based on IP Address-------------->");
        DataObject dob = null;
        // Both maps are keyed by SITEID: singleIp holds exact addresses and rangeIp holds
        // "start-end" strings for the same site.
        HashMap<Long, ArrayList<String>> singleIp = new HashMap<Long, ArrayList<String>>();
        HashMap<Long, ArrayList<String>> rangeIp = new HashMap<Long, ArrayList<String>>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SiteIPMapping"));
        sql.addSelectColumn(Column.getColumn("SiteIPMapping", "ID"));
        sql.addSelectColumn(Column.getColumn("SiteIPMapping", "SITEID"));
        sql.addSelectColumn(Column.getColumn("SiteIPMapping", "IPADDRESS"));
        sql.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
        sql.addSelectColumn(Column.getColumn("SiteDefinition", "ISDELETED"));
        Join siteCheck = new Join("SiteIPMapping", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN);
        sql.addJoin(siteCheck);
        Criteria actSite=new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, QueryConstants.EQUAL);
        // Unlike the existence check in executeTask, this query is limited to the helpdesk loaded
        // in MDHThreadLocal.
        sql.setCriteria(actSite.and(new Criteria(Column.getColumn("SiteIPMapping", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)));
        dob = DataAccessUtil.getInstance().get(sql);
        if (dob != null && dob.containsTable("SiteIPMapping")) {
            Iterator iter = dob.getRows("SiteIPMapping");
            while (iter.hasNext()) {
                Row r = null;
                r = (Row) iter.next();
                if (r != null) {
                    String alreadyAssignedIPs = (String) r.get("IPADDRESS");
                    Long site = (Long) r.get("SITEID");
                    StringTokenizer csAlreadyAssignedip = new StringTokenizer(alreadyAssignedIPs, ",");
                    ArrayList<String> range = new ArrayList<String>();
                    ArrayList<String> single = new ArrayList<String>();
                    while (csAlreadyAssignedip.hasMoreElements()) {
                        String alreadyAssignedIP = ((String) csAlreadyAssignedip.nextElement()).trim();
                        StringTokenizer alreadyAssignedIPRange=new StringTokenizer(alreadyAssignedIP, "-");
                        // Exactly two dash-separated parts make a range; any other count is
                        // treated as a single address and has to pass isValidIp.
                        int count=alreadyAssignedIPRange.countTokens();
                        if(count==2){
                            String alreadyAssignedIP1=(String)alreadyAssignedIPRange.nextElement();
                            String alreadyAssignedIP2=(String)alreadyAssignedIPRange.nextElement();
                            if(!ScanUtil.getInstance().isValidIp(alreadyAssignedIP1)){
                                logger.log(Level.INFO, "Invalid IP(in DB)");
                                continue;
                            }
                            if(!ScanUtil.getInstance().isValidIp(alreadyAssignedIP2)){
                                logger.log(Level.INFO, "Invalid IP(in DB)");
                                continue;
                            }
                            if (IpUtil.getAddrLong(alreadyAssignedIP1) >= IpUtil.getAddrLong(alreadyAssignedIP2)){
                                logger.log(Level.INFO, "Invalid IP range(in DB)");
                                continue;
                            }
                            // Stored joined again with "-" and split once more at match time.
                            range.add(alreadyAssignedIP1 + "-" + alreadyAssignedIP2);
                        }
                        else{
                            if (!ScanUtil.getInstance().isValidIp(alreadyAssignedIP)) {
                                logger.log(Level.INFO, "Invalid IP(in DB)");
                                continue;
                            }
                            single.add(alreadyAssignedIP);

                        }
                    }
                    // Every mapping row puts both lists, even empty ones, so each site id appears
                    // as a key in both maps.
                    singleIp.put(site, single);
                    rangeIp.put(site, range);
                }
            }

        }
               
        /* Main logic to compare IP addresses and update site details for an asset*/
        JSONArray inputData = new JSONArray();
        if (resourceDob != null && resourceDob.containsTable("Resources")) {
            Iterator it = resourceDob.getRows("Resources");
            while (it.hasNext()) {
                // Each resource is processed in its own try, so a failure on one row is logged and
                // the loop continues with the next resource.
                try {
                    String ipAddress = null;
                    Row rowObj = null;
                    rowObj = (Row) it.next();
                    if (rowObj != null) {
                        Long previousSite = null;
                        Long ciId = null;
                        Long resourceId = (Long) rowObj.get("RESOURCEID");
                        String ipAddresses = (String) rowObj.get("IPADDRESSES");
                        // The asset's current site, compared below so that assets already on the
                        // matched site are not sent.
                        previousSite = CommonAssetUtil.getInstance().getAssetSiteId(new Long(resourceId));
                        ciId = null;
                        Long accId=null;
                        // Under MSP, matching is limited to sites belonging to the resource's
                        // account; this depends on the ResourceAccountMapping columns that both
                        // device queries select.
                        if(ServiceDeskUtil.isMSPLicense()){
                            Row accRow = resourceDob.getRow("ResourceAccountMapping", rowObj);
                            accId=accRow.getLong("ACCOUNTID");
                        }
                        logger.log(Level.INFO, "Checking Resource:");
                        // Addresses are examined in listed order; invalid tokens are skipped.
                        StringTokenizer regexcsIP = new StringTokenizer(ipAddresses, ",");
                        while (regexcsIP.hasMoreElements()) {
                            ipAddress = ((String) regexcsIP.nextElement()).trim();
                            if (ScanUtil.getInstance().isValidIp(ipAddress)) {
                                Long newSiteId = null;
                                Boolean presentInSingle = false;
                                // Exact matches against single addresses are tried first. A site
                                // of another account is skipped under MSP before its list is
                                // searched.
                                for (Map.Entry<Long, ArrayList<String>> ee : singleIp.entrySet()) {
                                    Long key = ee.getKey();
                                    if(ServiceDeskUtil.isMSPLicense()){
                                        if(!accId.equals(MSPFactory.getAccountUtil().getAccountForSite(key))){
                                            continue;
                                        }
                                    }
                                    ArrayList<String> values = ee.getValue();
                                    for (int i = 0; i < values.size(); i++) {
                                        if (ipAddress != null && ipAddress.equals(values.get(i).toString())) {
                                            newSiteId = key;
                                            presentInSingle = true;
                                            break;
                                        }
                                    }                                    
                                }                                    
                                // Ranges are consulted only when no single address matched, so an
                                // exact mapping takes precedence over a range that also covers the
                                // address.
                                if (!presentInSingle) {
                                    for (Map.Entry<Long, ArrayList<String>> ee : rangeIp.entrySet()) {
                                        Long key = ee.getKey();
                                        if(ServiceDeskUtil.isMSPLicense()){
                                            if(!accId.equals(MSPFactory.getAccountUtil().getAccountForSite(key))){
                                                continue;
                                            }
                                        }
                                        ArrayList<String> values = ee.getValue();
                                        for (int i = 0; i < values.size(); i++) {
                                            String regexip = values.get(i).toString();
                                            StringTokenizer regexipRange = new StringTokenizer(regexip, "-");
                                            int counts = regexipRange.countTokens();
                                            if (counts == 2) {
                                                String regexip1 = regexipRange.nextElement().toString().trim();
                                                String regexip2 = regexipRange.nextElement().toString().trim();
                                                if (IpUtil.isAddressInRange(ipAddress, regexip1, regexip2)) {                                                
                                                    newSiteId = key;                                                
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // The first address that matches any site decides. If that site is
                                // already the asset's site, the asset is left alone and its
                                // remaining addresses are not checked.
                                if (newSiteId != null && previousSite != null && newSiteId.equals(previousSite)) {
                                    logger.log(Level.INFO, "Resource: already on correct site-------------->");
                                    break;
                                }
                                else if (newSiteId != null) {
                                    // Builds the per-asset payload; accumulate on a fresh object
                                    // simply sets "site" to the nested object.
                                    JSONObject siteip = new JSONObject();
                                    siteip.put("id", resourceId);
                                    JSONObject site = new JSONObject();
                                    site.put("id", newSiteId);
                                    siteip.accumulate("site", site);
                                    inputData.put(siteip);
                                    break;
                                } 
                                else{
                                    // This address matched no site, so the next address is tried;
                                    // an asset with no matching address produces no payload.
                                    continue;
                                }
                            } 
                            else {
                                continue;
                            }
                        }

                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occured while processing info of resource");
                    e.printStackTrace();
                }
            }
        }
        
        // The bulk updates are issued as the system user, not as any logged-in user.
        Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();

        /* Send the collected updates in batches of 100 assets */
        int rem = inputData.length();
        // Example: 250 payloads give batches 0-99, 100-199 and 200-249, with rem going 250, 150,
        // 50, 0. When nothing needs changing, rem starts at 0 and no API call is made.
        int perHit = 100;
        int start = 0;
        while (rem > 0) {
            int hit = 0;
            if (rem < perHit) {
                hit = rem;
                rem = 0;
            } else {
                hit = perHit;
                rem = rem - perHit;
            }
            JSONArray assetInputData = new JSONArray();
            int end = start + hit;
            for (int i = start; i < end; i++) {
                assetInputData.put(inputData.getJSONObject(i));
            }
            try {
                // Each batch is sent separately; a failing batch is logged and the following
                // batches are still sent.
                APIRequest apiReq = SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", null, assetInputData, systemUserId, true, true, false, false, null, false, Boolean.FALSE);
                apiReq.er.getResultJSON(EntityOperation.UPDATE);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception during handle state change schedule:");
                e.printStackTrace();
            }
            // Advances the window by the size of the batch just sent, whether or not that call
            // succeeded.
            start = start + hit;
        }
        
        logger.log(Level.INFO, "Finished updating site info of assets based on IP Address-------------->");
    }
    
    /* Adds the site matching the asset's IP addresses to the given input data */
    public static void updateDuringApi(JSONObject inputData) throws Exception {
        // Uses the same mapping parse as update, but for a single asset given as JSON with "id"
        // and "ip_addresses", and with no MSP account filtering. On a match to a different site it
        // adds a "site" object to the input in place and sends nothing itself. As in update, a
        // failing mapping query propagates, while failures during matching are only logged.
        logger.log(Level.INFO, "Started updating site info of assets based on IP Address-------------->");
        DataObject dob = null;
        HashMap<Long, ArrayList<String>> singleIp = new HashMap<Long, ArrayList<String>>();
        HashMap<Long, ArrayList<String>> rangeIp = new HashMap<Long, ArrayList<String>>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SiteIPMapping"));
        sql.addSelectColumn(Column.getColumn("SiteIPMapping", "ID"));
        sql.addSelectColumn(Column.getColumn("SiteIPMapping", "SITEID"));
        sql.addSelectColumn(Column.getColumn("SiteIPMapping", "IPADDRESS"));
        sql.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
        sql.addSelectColumn(Column.getColumn("SiteDefinition", "ISDELETED"));
        Join siteCheck = new Join("SiteIPMapping", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN);
        sql.addJoin(siteCheck);
        Criteria actSite=new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, QueryConstants.EQUAL);
        sql.setCriteria(actSite.and(new Criteria(Column.getColumn("SiteIPMapping", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)));
        dob = DataAccessUtil.getInstance().get(sql);
        if (dob != null && dob.containsTable("SiteIPMapping")) {
            Iterator iter = dob.getRows("SiteIPMapping");
            while (iter.hasNext()) {
                Row r = null;
                r = (Row) iter.next();
                if (r != null) {
                    String alreadyAssignedIPs = (String) r.get("IPADDRESS");
                    Long site = (Long) r.get("SITEID");
                    StringTokenizer csAlreadyAssignedip = new StringTokenizer(alreadyAssignedIPs, ",");
                    ArrayList<String> range = new ArrayList<String>();
                    ArrayList<String> single = new ArrayList<String>();
                    while (csAlreadyAssignedip.hasMoreElements()) {
                        String alreadyAssignedIP = ((String) csAlreadyAssignedip.nextElement()).trim();
                        StringTokenizer alreadyAssignedIPRange=new StringTokenizer(alreadyAssignedIP, "-");
                        int count=alreadyAssignedIPRange.countTokens();
                        if(count==2){
                            String alreadyAssignedIP1=(String)alreadyAssignedIPRange.nextElement();
                            String alreadyAssignedIP2=(String)alreadyAssignedIPRange.nextElement();
                            if(!ScanUtil.getInstance().isValidIp(alreadyAssignedIP1)){
                                logger.log(Level.INFO, "Invalid IP(in DB)");
                                continue;
                            }
                            if(!ScanUtil.getInstance().isValidIp(alreadyAssignedIP2)){
                                logger.log(Level.INFO, "Invalid IP(in DB)");
                                continue;
                            }
                            if (IpUtil.getAddrLong(alreadyAssignedIP1) >= IpUtil.getAddrLong(alreadyAssignedIP2)){
                                logger.log(Level.INFO, "Invalid IP range(in DB)");
                                continue;
                            } 
                            range.add(alreadyAssignedIP1 + "-" + alreadyAssignedIP2);
                        }
                        else{
                            if (!ScanUtil.getInstance().isValidIp(alreadyAssignedIP)) {
                                logger.log(Level.INFO, "Invalid IP(in DB)");
                                continue;
                            }
                            single.add(alreadyAssignedIP);
                        }
                    }
                    singleIp.put(site, single);
                    rangeIp.put(site, range);
                }
            }

        }
        try {
            String ipAddress = null;
            Long previousSite = null;
            Long ciId = null;
            // optLong gives 0 when "id" is absent, so the site lookup below then runs with id 0.
            Long resourceId = inputData.optLong("id");
            // optString gives an empty string when "ip_addresses" is absent; the tokenizer then
            // yields nothing and the input is left unchanged.
            String ipAddresses = inputData.optString("ip_addresses");
            if(resourceId!=null){
                previousSite = CommonAssetUtil.getInstance().getAssetSiteId(new Long(resourceId));
            }
            ciId = null;
            logger.log(Level.INFO, "Checking Resource:");
            StringTokenizer regexcsIP = new StringTokenizer(ipAddresses, ",");
            while (regexcsIP.hasMoreElements()) {
                ipAddress = ((String) regexcsIP.nextElement()).trim();
                if (ScanUtil.getInstance().isValidIp(ipAddress)) {
                    Long newSiteId=null;
                    Boolean presentInSingle = false;
                    for (Map.Entry<Long, ArrayList<String>> ee : singleIp.entrySet()) {
                        Long key = ee.getKey();
                        ArrayList<String> values = ee.getValue();
                        for(int i=0;i<values.size();i++){
                            if(ipAddress!=null && ipAddress.equals(values.get(i).toString())){
                                newSiteId=key;
                                presentInSingle = true;
                                break;
                            }
                        }
                        
                    }
                    // As in update, ranges are searched only after the exact-address lists found
                    // nothing.
                    if(presentInSingle==false){
                        for (Map.Entry<Long, ArrayList<String>> ee : rangeIp.entrySet()) {
                            Long key = ee.getKey();
                            ArrayList<String> values = ee.getValue();

                            for (int i = 0; i < values.size(); i++) {
                                String regexip = values.get(i).toString();
                                StringTokenizer regexipRange = new StringTokenizer(regexip, "-");
                                int counts = regexipRange.countTokens();
                                if (counts == 2) {

                                    String regexip1 = regexipRange.nextElement().toString().trim();
                                    String regexip2 = regexipRange.nextElement().toString().trim();

                                    if (IpUtil.isAddressInRange(ipAddress, regexip1, regexip2)) {
                                        newSiteId=key;
                                        break;
                                    }
                                } 
                            }
                        }
                    }
                    // When the first matching address maps to the asset's current site, the input
                    // is returned without a "site" key.
                    if (newSiteId != null && previousSite != null && newSiteId.equals(previousSite)) {
                        logger.log(Level.INFO, "Resource: already on correct site-------------->");
                        break;
                    }
                    else if(newSiteId!=null){
                        JSONObject site = new JSONObject();
                        site.put("id", newSiteId);
                        // accumulate sets "site" when the key is absent. If the caller already put
                        // a "site" value in the input, org.json turns it into an array holding
                        // both values.
                        inputData.accumulate("site", site);
                        break;
                    }
                    
                }   
            } 
            logger.log(Level.INFO, "Finished updating site info of assets based on IP Address-------------->");
        } 
        catch (Exception e) {
            // Any failure while matching is logged and swallowed, so the caller continues with the
            // input as it stood at that point.
            logger.log(Level.SEVERE, "Exception occured while processing info of resource");
            e.printStackTrace();
        }
    }

}
