/*
 * Keeps the software-compliance bookkeeping for one shared instance, then runs or steers the
 * compliance calculation. It holds an in-memory map of changed software, a pending-list table of
 * newly added software, a cached list of disposed or expired workstations, and two status flags
 * set from outside. calculate() picks one CalculateCompliance mode from GlobalConfig flags, in a
 * fixed order. The remaining methods read GlobalConfig switches, format a schedule's next run
 * time, list the pending software, and merge duplicate installations of the same software on the
 * same workstation.
 */
package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceCalculationUtil{	
	/**
	 * Created lazily by getInstance(); the constructor stays public, so other instances, each with
	 * its own map, list and flags, can still be made.
	 */
	private static ComplianceCalculationUtil complianceCalculationUtil = null;
	private static Logger logger = Logger.getLogger(ComplianceCalculationUtil.class.getName());
	/**
	 * Keyed by software id, most recent details win. ConcurrentHashMap rejects null keys and
	 * values, so a null id or null details makes put throw before anything else in
	 * addSoftwareToModifiedList runs.
	 */
	private Map<Long, Object> modifiedSoftwareList = new ConcurrentHashMap<Long, Object>();
	/**
	 * Filled once by the constructor and then changed only through addExpiredComputersList and
	 * removeExpiredComputersList; it is not re-read from the database after that.
	 */
	private List<Long> expiredComputers = null;
	/**
	 * Written only through setDeleteProcessed and read by the wait loop in
	 * addSoftwareToModifiedList.
	 */
	private boolean isSoftwareComplianceInProcess = false;
	private boolean isScheduleComplianceRunning = false;
	/**
	 * Runs a database query, so the first getInstance() call pays for loading the disposed and
	 * expired workstation list.
	 */
	public ComplianceCalculationUtil(){
		loadDisposedExpiredComputers();
	}
	
	/**
	 * Returns the cached instance, creating it on first call; the constructor catches its own
	 * failures, so a failed load still yields an instance with an empty or partial expired list.
	 */
	public static ComplianceCalculationUtil getInstance() throws Exception {
		if(complianceCalculationUtil == null){
			complianceCalculationUtil  = new ComplianceCalculationUtil();
		}		
		return complianceCalculationUtil;		
	}
	
	/**
	 * Only one mode runs per call: a RESCHEDULE_COMPLIANCE_CALCULATION row wins, then a true
	 * COMPLIANCE_MISMATCH value, else the default run. Any exception is printed and swallowed, so
	 * callers never see it.
	 */
	public void calculate(){
		try{
			if(isComplianceRescheduleConfigured()){
				CalculateCompliance calculateComp = new CalculateCompliance();
				calculateComp.calculate();
			}else if(isComplianceMismatch()){
				CalculateCompliance calculateComp = new CalculateCompliance();
				calculateComp.calculateMismatchCompliance();
			}else{
				CalculateCompliance calculateComp = new CalculateCompliance();
				// While an asset scan runs, software scanned in the last minute is left for later.
				boolean isAssetScanRunning = CommonAssetUtil.getInstance().isAssetScanRunning();
				calculateComp.calculate(isAssetScanRunning);
			}
			// Runs after every mode, not just the reschedule one, so the reschedule request is
			// consumed once any calculation finishes; if the calculation throws, this is skipped
			// and the request stays for the next call.
			removeComplianceRescheduleConfiguration();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The software is always recorded in the in-memory map; only when isNewlyAdded is true is it
	 * also written to CompliancePendingList. Errors from that write are logged and swallowed, so
	 * only a null argument to the map makes this method throw.
	 */
	public void addSoftwareToModifiedList(Long softwareId,Object discoverDetails, boolean isNewlyAdded) throws Exception{
		modifiedSoftwareList.put(softwareId,discoverDetails);
        try{
        	if(isNewlyAdded){
        		// Polls once a second while the in-process flag is set, giving up after 10 polls
        		// (about 10 seconds), and then goes on whether or not the flag has cleared.
        		if(isSoftwareComplianceInProcess){
        			int count = 0;
        			while(true){
        				if(!isSoftwareComplianceInProcess){
        					break;
        				}
        				count++;
        				Thread.sleep(1000);
        				if(count == 10){
        					break;
        				}
        			}
        		}
    			// The pending-list check keeps a software id from being inserted twice when it is
    			// reported as new more than once.
    			boolean isSoftwareInPendingList = SoftwareUtil.getInstance().isSoftwareInPendingList(softwareId);
    			if(!isSoftwareInPendingList){
    				DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
    				Row rowObj = new Row("CompliancePendingList");
    				rowObj.set("SOFTWAREID", softwareId);
    				dObj.addRow(rowObj);
    				DataAccessUtil.getInstance().add(dObj);
    			}        		
            }
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO,"Error when adding software id to compliance calculation pending list : ",e.getMessage());
		}
		logger.log(Level.INFO,"MODIFIED SOFTWARE LIST",modifiedSoftwareList);
     }
	
	/**
	 * Returns the live concurrent map, not a copy, so callers' changes show up here too.
	 */
	public Map getModifiedSoftwareList(){
		return modifiedSoftwareList;
	}
	
	/**
	 * Defaults to true when the GlobalConfig table or the SCHEDULE_COMPLIANCE_CALCULATION row is
	 * missing; only a stored value other than "true" (case-insensitive) turns it off.
	 */
	public boolean isScheduleComplianceCalculationEnabled() throws Exception{
        DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Row rowObj;
        if(dObj.containsTable("GlobalConfig"))
        {
            rowObj = dObj.getRow("GlobalConfig",new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"SCHEDULE_COMPLIANCE_CALCULATION",QueryConstants.EQUAL));
            if(rowObj!=null){
      		// Boolean.parseBoolean yields false for any text other than "true" in any case, e.g.
      		// "yes" or "1" read as disabled.
      		boolean isEnabled =	Boolean.parseBoolean(rowObj.get("PARAMVALUE").toString());
      			return isEnabled;
            }
        }
        return true;
	}
	
	public boolean getComplianceCalculationStatus() throws Exception{
        DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Row rowObj;
        if(dObj.containsTable("GlobalConfig"))
        {
            rowObj = dObj.getRow("GlobalConfig",new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"COMPLIANCE_CALCULATION",QueryConstants.EQUAL));
            if(rowObj!=null){
      		boolean isEnabled =	Boolean.parseBoolean(rowObj.get("PARAMVALUE").toString());
      			return isEnabled;
            }
        }
        return true;
	}

	/**
	 * Only the presence of the row matters; its PARAMVALUE is never read, so even a row holding
	 * "false" triggers the full calculation.
	 */
	public boolean isComplianceRescheduleConfigured() throws Exception {
		boolean reschedule = false;
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		if(globalConfigDO != null) {
			Row rowObj = globalConfigDO.getRow("GlobalConfig",new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"RESCHEDULE_COMPLIANCE_CALCULATION",QueryConstants.EQUAL));
			if(rowObj!=null){
				reschedule = true;
			}
		}
		return reschedule;
	}
	
	/**
	 * Deletes the flag row from the database directly through ResourcesUtil; whether the cached
	 * GlobalConfig that isComplianceRescheduleConfigured reads is refreshed depends on that
	 * utility.
	 */
	private void removeComplianceRescheduleConfiguration() throws Exception {
			ResourcesUtil.getInstance().delete(new Criteria(new Column("GlobalConfig","PARAMETER"),"RESCHEDULE_COMPLIANCE_CALCULATION",QueryConstants.EQUAL));
	}
	
	/**
	 * Despite its name, this sets the in-process flag that addSoftwareToModifiedList waits on.
	 */
	public void setDeleteProcessed(boolean process){
		isSoftwareComplianceInProcess = process;
	}

	/**
	 * Returns "N/A" when no matching schedule row is found, when the schedule has no
	 * SCHEDULE_TIME, or on any exception, which is printed rather than thrown.
	 */
	public String getNextScheduleTime(String scheduleName){
    	String scheduleNextTime = "N/A"; 
        try 
        {
        	SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("Schedule"));
    		query.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
    		query.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
    		query.addSelectColumn(Column.getColumn("Periodic", "SCHEDULE_ID"));
    		query.addSelectColumn(Column.getColumn("Periodic", "TIME_PERIOD"));
    		query.addSelectColumn(Column.getColumn("Periodic", "UNIT_OF_TIME"));
    		query.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
    		query.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_ID"));
    		query.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"));
    		query.addSelectColumn(Column.getColumn("Task_Input", "EXECUTION_START_TIME"));
    		query.addSelectColumn(Column.getColumn("Task_Input", "EXECUTION_FINISH_TIME"));
    		query.addSelectColumn(Column.getColumn("Task_Input", "ADMIN_STATUS"));
    		query.addJoin(new Join("Schedule","Periodic",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN));
    		query.addJoin(new Join("Periodic","Task_Input",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN));
    		Criteria cri = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),scheduleName,QueryConstants.EQUAL);
    		// Only Task_Input rows whose ADMIN_STATUS equals 3 count; schedules without one give
    		// no Periodic rows and so "N/A".
    		cri = cri.and(Column.getColumn("Task_Input", "ADMIN_STATUS"), new Integer(3),QueryConstants.EQUAL);
    		query.setCriteria(cri);
        	DataObject dObj = DataAccessUtil.getInstance().get(query);
        	Row rowObj =null;
        	if(dObj.containsTable("Periodic"))
        	{
        		// Takes the first Periodic row, then finds its Task_Input row by SCHEDULE_ID in
        		// the same result set.
        		rowObj = dObj.getRow("Periodic");
        		Long scheduleId = (Long)rowObj.get("SCHEDULE_ID");
        		Long timePeriod = (Long)rowObj.get("TIME_PERIOD");
        		String unitOfTime = (String)rowObj.get("UNIT_OF_TIME");
        		
        		rowObj = dObj.getRow("Task_Input",new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL));
        		Date scheduleTime = (Date)rowObj.get("SCHEDULE_TIME");
        		if(scheduleTime != null)
        		{
                    
                     SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy 'at' hh:mm:ss aaa", Locale.US); 
                     ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                     // The time is rendered for the current user through getTimeAsString, with
                     // "N/A" passed as its fallback text.
                     scheduleNextTime = ServiceDeskUtil.getTimeAsString(sdUtil.getUserId(),new Long(scheduleTime.getTime()),"N/A");
        		}
        	}
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return scheduleNextTime;        
	}
	
	public void setScheduleComplianceStatus(boolean isRunning){
		isScheduleComplianceRunning = isRunning;
	}
	
	public boolean isScheduleComplianceRunning(){
		return isScheduleComplianceRunning;
	}
	
	/**
	 * Builds a map from each pending software id to its SoftwareList name; an empty pending table
	 * gives an empty map.
	 */
	public Map getCompliancePendingList() throws Exception{
		
		SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("CompliancePendingList"));
		query.addSelectColumn(Column.getColumn("CompliancePendingList", "SOFTWAREID"));
		query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		Join compPending_SW = new Join("CompliancePendingList", "SoftwareList",
				new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"},
				Join.LEFT_JOIN);
		query.addJoin(compPending_SW);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		Row rowObj = null;
		// LinkedHashMap keeps the order in which the DataObject returns pending rows.
		Map pendingSWList = new LinkedHashMap();
		if (dObj.containsTable("CompliancePendingList")) {
			Long softwareId=null;
			String softwareName=null;
			Iterator it = dObj.getRows("CompliancePendingList");
			while (it.hasNext()) {
				rowObj = (Row) it.next();
				softwareId = (Long) rowObj.get("SOFTWAREID");
				// rowObj is reused for the matching SoftwareList row, looked up by SOFTWAREID
				// within the same joined result.
				rowObj = dObj.getRow("SoftwareList", new Criteria(Column
										.getColumn("SoftwareList",
										"SOFTWAREID"), softwareId,
										QueryConstants.EQUAL));
				softwareName = (String) rowObj.get("SOFTWARENAME");
				pendingSWList.put(softwareId,softwareName);
			}
		}
		return pendingSWList;
		
	}
	
	/**
	 * Collects RESOURCEID values of workstations whose resource state is Disposed or Expired; any
	 * failure is printed and leaves the list with whatever was added so far.
	 */
	private void loadDisposedExpiredComputers(){
		//fetching workstations which are disposed or expired 
		expiredComputers = new ArrayList<Long>();
		try{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
			Join resources = new Join("SystemInfo","Resources",new String[]{"WORKSTATIONID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN);
			sql.addJoin(resources);
			sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
			// State ids are resolved by name through CommonAssetUtil and combined with OR, so
			// either state qualifies.
			Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"),CommonAssetUtil.getInstance().getAssetStateId("Disposed"),QueryConstants.EQUAL);
			criteria = criteria.or(Column.getColumn("Resources", "RESOURCESTATEID"),CommonAssetUtil.getInstance().getAssetStateId("Expired"),QueryConstants.EQUAL);
			sql.setCriteria(criteria);
			DataObject dObject =ResourcesUtil.getInstance().getPersistenceLite().get(sql);
			if(dObject.containsTable("Resources")){
				Iterator it = dObject.getRows("Resources");
				while(it.hasNext()){
					expiredComputers.add((Long)((Row)it.next()).get("RESOURCEID"));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the cached list itself, so callers see later additions and removals.
	 */
	public List getExpiredComputersList(){
		return expiredComputers;
	}
	
	public void addExpiredComputersList(Long resourceId) throws Exception{
		// No duplicate check: adding the same id twice stores it twice.
		expiredComputers.add(resourceId);
	}
	
	public void removeExpiredComputersList(Long resourceId) throws Exception{
		// With a Long argument, List.remove(Object) is chosen over remove(int), so this removes
		// the first equal id rather than an index; a missing id is a no-op.
		expiredComputers.remove(resourceId);
	}
	
	/**
	 * False when the cache is null, the row is absent, or PARAMVALUE is anything but "true"
	 * case-insensitively.
	 */
	public boolean isComplianceMismatch() throws Exception{
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		if(globalConfigDO != null) {
			Row mismatchRow = globalConfigDO.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"COMPLIANCE_MISMATCH",QueryConstants.EQUAL));  
			if(mismatchRow != null){
				return Boolean.parseBoolean(mismatchRow.getString("PARAMVALUE"));
			}
		}
		return false;
	}
	
	/**
	 * Reads straight from the database rather than the cache, and clears the flag by writing false
	 * instead of deleting the row, so isComplianceMismatch() returns false afterwards.
	 */
	public void removeComplianceMismatch() throws Exception{
		DataObject mismatchDO = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"COMPLIANCE_MISMATCH",QueryConstants.EQUAL));
		if(mismatchDO != null && mismatchDO.containsTable("GlobalConfig")){     		
			Row mismatchRow = mismatchDO.getRow("GlobalConfig");
			mismatchRow.set("PARAMVALUE", false);
			mismatchDO.updateRow(mismatchRow);
			DataAccessUtil.getInstance().update(mismatchDO);
		}
	}

	/**
	 * Merges duplicate installations (same workstation, same software, different SOFTWAREINFOID)
	 * into one kept row and returns the SOFTWAREINFOID values it deleted, not software ids. Pairs
	 * where both sides are licensed are only logged and left in place.
	 */
	public ArrayList<Long> deleteDuplicateSoftwareInstallations() throws Exception {
		logger.log(Level.INFO, "***Deletion of duplicate installation has started***");
		ArrayList<Long> softwareIds = new ArrayList<>();
		long softwareInfoID = 0;
		try{
			Row originalInstallationWorkstation = null;
			Row originalInstallationSw = null;
			Row duplicateSWMetering;
			Row originalSWMetering;
			Row duplicateServerCal;
			Row originalServerCalRow;
			
			SelectQuery selectSwList = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
			// The self-join on the alias SoftwareInfo2 keeps only installations that have at least
			// one twin, matched by workstation and software with a different SOFTWAREINFOID.
			Criteria workstationIdCriteria =new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"),
					Column.getColumn("SoftwareInfo2", "WORKSTATIONID"), QueryConstants.EQUAL);
			Criteria swInfoIdCriteria = workstationIdCriteria.and(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"),
									Column.getColumn("SoftwareInfo2", "SOFTWAREINFOID"), QueryConstants.NOT_EQUAL));
			Criteria swIdCriteria = swInfoIdCriteria.and(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),
					Column.getColumn("SoftwareInfo2", "SOFTWAREID"), QueryConstants.EQUAL));
			
			Join swInfoJoin = new Join("SoftwareInfo", "SoftwareInfo", "SoftwareInfo", "SoftwareInfo2", swIdCriteria,	Join.INNER_JOIN);
			selectSwList.addJoin(swInfoJoin);
			
			Join swListJoin = new Join("SoftwareInfo", "SoftwareList",new String[] { "SOFTWAREID" },new String[] { "SOFTWAREID" }, Join.LEFT_JOIN);
			selectSwList.addJoin(swListJoin);
			
			Join workstationJoin = new Join("SoftwareInfo", "SystemInfo",new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" },Join.LEFT_JOIN);
			selectSwList.addJoin(workstationJoin);
			
			Join serverCalInfoJoin = new Join("SoftwareInfo", "ServerCALInfo",new String[] { "SOFTWAREINFOID" }, new String[] { "SOFTWAREINFOID" },Join.LEFT_JOIN);
			selectSwList.addJoin(serverCalInfoJoin);
			
			Join meteringMappingJoin = new Join("SoftwareList", "MeteringConfigToSWMapping",new String[] { "SOFTWAREID" }, new String[] { "SOFTWAREID" }, Join.LEFT_JOIN);
			selectSwList.addJoin(meteringMappingJoin);
			
			Join meteringDataJoin = new Join("SoftwareInfo", "SWMeteringData",new String[] { "SOFTWAREINFOID" }, new String[] { "SOFTWAREINFOID" }, Join.LEFT_JOIN);
			selectSwList.addJoin(meteringDataJoin);
			
			selectSwList.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").distinct());
			selectSwList.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
			selectSwList.addSelectColumn(Column.getColumn("SoftwareList", "*"));
			selectSwList.addSelectColumn(Column.getColumn("SystemInfo", "*"));
			selectSwList.addSelectColumn(Column.getColumn("ServerCALInfo", "*"));
			selectSwList.addSelectColumn(Column.getColumn("SWMeteringData", "*"));
			selectSwList.addSortColumn(new SortColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), true));
			
			// The first pass starts above id 0 and skips software that has a
			// MeteringConfigToSWMapping row, since CONFIGID must be null.
			swInfoIdCriteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), softwareInfoID, QueryConstants.GREATER_THAN)
			.and(new Criteria(Column.getColumn("MeteringConfigToSWMapping", "CONFIGID"),null,QueryConstants.EQUAL)); 
			selectSwList.setCriteria(swInfoIdCriteria);

			DataObject selectSwDuplicateInstallation = DataAccessUtil.getInstance().get(selectSwList);
			// Each pass takes the lowest remaining SOFTWAREINFOID as the original; the query is
			// sorted ascending and the next pass filters on the id recorded in the loop below, so
			// that id must be set before the re-query at the loop's end.
			while (selectSwDuplicateInstallation.containsTable("SoftwareInfo")) {
				Iterator duplicateList = selectSwDuplicateInstallation.getRows("SoftwareInfo");
				if (duplicateList.hasNext()) {
					// The lowest remaining id is taken as the original. Example: ids 5 and 9 are
					// twins, and 12 and 20 are twins. Pass one keeps 5 and deletes 9. The re-query
					// for ids above 5 then returns only 12 and 20, because 9 is gone. If 9 had
					// been kept instead, it would no longer have a twin, so the self-join would
					// drop it.
					Row originalInstallation = (Row) duplicateList.next();
					softwareInfoID = (Long) originalInstallation.get("SOFTWAREINFOID");
					
					originalInstallationSw = getRow(selectSwDuplicateInstallation, (Long) originalInstallation.get("SOFTWAREID"), "SoftwareList", "SOFTWAREID");
					originalInstallationWorkstation = getRow(selectSwDuplicateInstallation, (Long) originalInstallation.get("WORKSTATIONID"), "SystemInfo", "WORKSTATIONID");
					originalServerCalRow = getRow(selectSwDuplicateInstallation, softwareInfoID, "ServerCALInfo", "SOFTWAREINFOID");
					// A row counts as licensed when it has a LICENSEID or any ServerCALInfo row;
					// this branch only logs.
					if (originalInstallation.get("LICENSEID") != null
							|| originalServerCalRow !=  null) {
						logger.log(Level.SEVERE,"Licensed Installation Found for software : {0} in workstation ID: {1} With SoftwareInfoID : {2}", 
								new Object[] {
										originalInstallationSw.get("SOFTWARENAME"),
										originalInstallationWorkstation.get("WORKSTATIONID"),
										softwareInfoID
								    });	
					}
					
					Long originalSwInfoID = (Long) originalInstallation.get("SOFTWAREINFOID");
					Criteria workstationId = new Criteria(	Column.getColumn("SoftwareInfo", "WORKSTATIONID"),
										originalInstallation.get("WORKSTATIONID"),QueryConstants.EQUAL);
					Criteria swInfoId = workstationId.and(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"),
													originalSwInfoID,QueryConstants.NOT_EQUAL));
					Criteria swId = swInfoId.and(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),
													originalInstallation.get("SOFTWAREID"),QueryConstants.EQUAL));
					
					// Searches the rows already fetched for twins of the current original, so no
					// extra query runs per duplicate.
					Iterator secondDuplicate = selectSwDuplicateInstallation.getRows("SoftwareInfo",swId, serverCalInfoJoin);
					while (secondDuplicate.hasNext()) {
						try {
							Row duplicateInstallation = (Row) secondDuplicate.next();
							duplicateServerCal = getRow(selectSwDuplicateInstallation, (Long) duplicateInstallation.get("SOFTWAREINFOID"), "ServerCALInfo", "SOFTWAREINFOID");
							
							logger.log(Level.SEVERE,"Duplicate Installation Found for software : {0} in workstation ID: {1} With SoftwareInfoID : {2}", 
									new Object[] {
											originalInstallationSw.get("SOFTWARENAME"),
											originalInstallationWorkstation.get("WORKSTATIONID"),
											duplicateInstallation.get("SOFTWAREINFOID")
							});
							
							/* Case1: If original and duplicate both are licensed */
							if ((duplicateInstallation.get("LICENSEID") != null && originalInstallation.get("LICENSEID") != null)||
									(originalServerCalRow != null && duplicateServerCal != null)) {
								// Both sides carry a licence of the same kind here, so neither row
								// is merged or deleted.
								logger.log(Level.SEVERE,"duplicate and original installation are licensed ");
							}
							
							else {	// Case 2: Either original or duplicate is licensed
								
								// Swaps when only the duplicate is licensed, so the licensed row
								// becomes the one kept; the swapped row stays the original for
								// later duplicates in this pass.
								if (originalInstallation.get("LICENSEID") == null && 
										(duplicateInstallation.get("LICENSEID") != null || duplicateServerCal != null)) {
									logger.log(Level.SEVERE,"Duplicate installation is licensed But original is unlicensed, So swapping each other");
									Row temp = originalInstallation;
									originalInstallation = duplicateInstallation;
									duplicateInstallation = temp;
								}
								
								// SWMeteringData is matched to each installation row within the
								// fetched result; this check runs after the licence swap, so when
								// only the other row has metering data it becomes the kept row.
								originalSWMetering = selectSwDuplicateInstallation.getRow("SWMeteringData", originalInstallation);
								duplicateSWMetering = selectSwDuplicateInstallation.getRow("SWMeteringData", duplicateInstallation);
								
								// keep the installation that has metering data as the original
								if (originalSWMetering == null && duplicateSWMetering != null) {
									Row temp = originalInstallation;
									originalInstallation = duplicateInstallation;
									duplicateInstallation = temp;
								}
								
								long originalId = (Long) originalInstallation.get("SOFTWAREINFOID");
								long duplicateId = (Long) duplicateInstallation.get("SOFTWAREINFOID");
								
								//ServerCALInfo
								SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ServerCALInfo"));
								// Re-points every ServerCALInfo row of the duplicate to the kept
								// id before the duplicate is deleted, so CAL assignments survive
								// the merge.
								Criteria criteria = new Criteria(new Column("ServerCALInfo", "SOFTWAREINFOID"), duplicateId,QueryConstants.EQUAL);
								selectQuery.setCriteria(criteria);
								selectQuery.addSelectColumn(Column.getColumn("ServerCALInfo", "*"));
								DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
								if (dataObject.containsTable("ServerCALInfo")) {
									Iterator rows = dataObject.getRows("ServerCALInfo");
									while (rows.hasNext()) {
										Row row = (Row) rows.next();
										logger.log(Level.INFO, "Updating for Cal ID : {0}", new Object[]{row.get("SERVERCALID")});
										logger.log(Level.INFO, "Before Update SoftwareInfoID : {0}",new Object[] { row.get("SOFTWAREINFOID") });
										row.set("SOFTWAREINFOID", originalId);
										logger.log(Level.INFO, "After Update SoftwareInfoID : {0}",new Object[] { row.get("SOFTWAREINFOID") });
								    	dataObject.updateRow(row);
									}
								}
								
								// The update is sent even when no ServerCALInfo rows were found;
								// the DataObject then carries no changes.
								ResourcesUtil.getInstance().update(dataObject);
								
								//SWInstallationKeyInfo
								updateRelationalTables(originalId, duplicateId, "SWInstallationKeyInfo", "SOFTWAREINFOID", false);
								//SWUsageInfo
								updateRelationalTables(originalId, duplicateId, "SWUsageInfo", "SOFTWAREINFOID", true);
			
									
								//deleting the duplicate installation in related data objects
								Criteria deleteCriteria = new Criteria(Column.getColumn("ServerCALInfo","SOFTWAREINFOID"), duplicateId,QueryConstants.EQUAL);
								// Drops the duplicate's ServerCALInfo rows from the fetched
								// result, so lookups later in this pass no longer see them.
								selectSwDuplicateInstallation.deleteRows("ServerCALInfo", deleteCriteria);
								
								deleteCriteria = new Criteria(Column.getColumn("SWInstallationKeyInfo", "SOFTWAREINFOID"), duplicateId, QueryConstants.EQUAL);
								// SWInstallationKeyInfo and SWUsageInfo rows still tied to the
								// duplicate are deleted here, including any that
								// updateRelationalTables did not move because both ids already had
								// rows.
								ResourcesUtil.getInstance().delete(deleteCriteria);
								
								deleteCriteria = new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"), duplicateId, QueryConstants.EQUAL);
								ResourcesUtil.getInstance().delete(deleteCriteria);
								
								Criteria swInfoDelete = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"),duplicateId,QueryConstants.EQUAL);
								// The SoftwareInfo row goes last, after its dependent rows have
								// been moved or deleted.
								ResourcesUtil.getInstance().delete(swInfoDelete);
								softwareIds.add(duplicateId);
								
							}
						} catch (Exception e) {
							// The error is logged and rethrown, which ends the whole run;
							// deletions already made in earlier iterations are not undone in this
							// method.
							logger.log(Level.SEVERE,"Rolling Back : {0}", e.toString());
							throw e;
						}
					}// second while loop ends
				}

				// Later passes filter on SOFTWAREINFOID alone; the MeteringConfigToSWMapping
				// CONFIGID condition set before the loop applies to the first pass only.
				swInfoIdCriteria = new Criteria(Column.getColumn("SoftwareInfo",
						"SOFTWAREINFOID"), softwareInfoID,QueryConstants.GREATER_THAN);
				selectSwList.setCriteria(swInfoIdCriteria);
				// Loops until a query returns no SoftwareInfo rows, meaning no twinned
				// installation is left above the last original id.
				selectSwDuplicateInstallation = DataAccessUtil.getInstance().get(selectSwList);

			}// first while loop ends
			logger.log(Level.INFO, "***Deletion of duplicate installation has completed***");
			return softwareIds;
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while deleting duplicate Installation", e.toString());
			e.printStackTrace();
			throw e;
		}
		
	}

	/**
	 * Moves a dependent row from the duplicate to the kept installation only when exactly one row
	 * exists across both ids and it belongs to the duplicate. Example: one row for duplicate 42
	 * and none for kept 17 gives SOFTWAREINFOID 17. With two rows, or when the single row already
	 * holds 17, nothing changes.
	 */
	private void updateRelationalTables(long originalId, long duplicateId, String tableName, String columnName, boolean insert) throws Exception{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		Criteria criteria = new Criteria(new Column(tableName, columnName), duplicateId, QueryConstants.EQUAL);
		criteria = criteria.or(new Criteria(new Column(tableName, columnName), originalId, QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		if (dataObject.containsTable(tableName) && dataObject.size(tableName) == 1) {
			Row row = dataObject.getFirstRow(tableName);
			// The Long is unboxed for the comparison with the long, so values are compared, not
			// references.
			if(((Long) row.get(columnName)) != originalId){
				row.set(columnName, originalId);
				dataObject.updateRow(row);
				if(insert){
					// When insert is true the changed DataObject goes to add rather than update;
					// the duplicate's original row is deleted afterwards by the caller.
					ResourcesUtil.getInstance().add(dataObject);
				}else{
					ResourcesUtil.getInstance().update(dataObject);
				}
			}
		}
	}
	
	/**
	 * Returns the first row in the already fetched DataObject whose column equals the value, or
	 * null when none matches; callers rely on that null to mean no licence or no metering data.
	 */
	private Row getRow(DataObject dataObject, long value, String table, String column) throws Exception {
		Criteria sw = new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
		return dataObject.getRow(table, sw);
	}

	
	
}
