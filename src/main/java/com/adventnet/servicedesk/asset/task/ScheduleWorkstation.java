/*
 * Runs a scheduled inventory scan that hands each eligible device to a separate asynchronous
 * ScanWorkstation task. executeTask skips the run while schedule compliance is in progress.
 * Otherwise scanWorkstation records a running "ScheduleScan" entry and loops over every IT portal,
 * loading that portal into the thread-local context around each pass. Each pass fetches candidate
 * assets with getAssetsToScan, registers one audit token for the batch and dispatches a task per
 * device, pausing between batches. The finally block of executeTask then waits for the child scan
 * threads and removes the "ScheduleScan" entry.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.AssetCategoryEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeEntityUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleWorkstation implements Task
{

	private Logger logger = Logger.getLogger(ScheduleWorkstation.class.getName());

	@Override
	public void executeTask(TaskContext tc)
	{
		logger.log(Level.INFO, "Schedule workstation task called. Going to scan workstations.");
		try
		{
			// The return below still passes through the finally block. The wait loop and the
			// removal of the "ScheduleScan" entry therefore run even when no scan was started.
			if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning())
			{
				// schedule compliance is running.
				ServiceDeskUtil.getInstance().populateSystemLog("Scan","Schedule scan", "Unable to scan, CAUSE : Schedule compliance is running","",  2, 4);
				logger.log(Level.INFO, "schedule compliance is running when ScheduleWorkstation ---> execute.");
				return;
			}
			logger.log(Level.INFO, "Executing Schedule Scan workstation in thread : {0}", Thread.currentThread().getName());
			scanWorkstation();
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception while scanning workstations.", e);
		}
		finally
		{
		   	// The loop polls for up to 200 rounds with a 3000 ms sleep each, so it waits at most
		   	// about 600 seconds. After that the entry is removed even if child threads are still
		   	// running.
		   	try 
		      	{ 
		          	// wait at most 200 rounds for the child scan threads to finish
		          	for(int i=0;i<200;i++) 
		        	{ 
		            		if(CommonAssetUtil.getInstance().isOtherChildThreadRunning("ScanWorkstation")) 
		                	{ 
		                		Thread.sleep(3000); 
		                		logger.log(Level.INFO,"In ScanWorkstation Waiting for the Child thread to complete");
		                    	} 
		                    	else
		                    	{ 
		                    		break; 
		                    	}
		        	} 
		        	logger.log(Level.INFO,"In ScanWorkstation Child Thread Completed");
		        	CommonAssetUtil.getInstance().removeRunningScanDetail("ScheduleScan"); 
		    	} 
		    	catch (Exception ex) 
		    	{ 
		        	logger.log(Level.INFO,"Exception during removeScanDetail In ScheduleScan",ex); 
		        	// A second removal attempt is made so that a failure in the wait loop does not
		        	// leave the "ScheduleScan" entry behind.
		        	try
		        	{
		        		CommonAssetUtil.getInstance().removeRunningScanDetail("ScheduleScan"); 
		        	}
		        	catch(Exception e)
		        	{
		        		logger.log(Level.INFO,"Exception during removeScanDetail In ScheduleScan",ex); 
		        	}
		    	} 
		}
		logger.log(Level.INFO, "Schedule workstation completed.");
	}

	/**
	 * Fails softly per portal: any exception inside one portal's pass is logged in the catch at
	 * the end of the loop, and the next portal is still processed.
	 */
	private void scanWorkstation() throws Exception
	{
		try
		{
			// A failure here is only logged and the scan goes ahead. executeTask still tries to
			// remove this entry afterwards.
			CommonAssetUtil.getInstance().addRunningScanDetail("ScheduleScan",new Date().toLocaleString());
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception during AddingScanDetail In ScheduleScan",e);
		}
		logger.log(Level.INFO, "Schedule scan starts.");
		Map helpdeskDetails = MDHSettings.getInstance().getITPortals();
		for (Object keyObj : helpdeskDetails.keySet())
		{
			try {
				// Sets the portal context that the queries and utilities below depend on. The
				// finally at the end of the loop removes it, so no portal context is left on the
				// pooled thread between iterations.
				MDHThreadLocal.loadHelpdeskDetails((Long)keyObj);
		DataObject dObject = getAssetsToScan();
		Iterator<Row> iterator = dObject.getRows("Resources");
		
		boolean isSwComplianceNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_SW_Under_Compliance");
		boolean isAuditChangesNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_Audit_Changes");
		boolean isProhibitedSwNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_Prohibited_Software");
		// Only when at least one of the three asset notifications is enabled does the last
		// dispatched device get the LAST_WS_TO_SCAN marker.
		boolean isNotify = isSwComplianceNotify || isAuditChangesNotify || isProhibitedSwNotify;
		
		Long curTime = new Long(System.currentTimeMillis());
		String timeStamp = ""+ curTime;
		
		// The count covers every row returned, including rows skipped later as
		// distributed-collector or Windows devices.
		int workstationCount = dObject.size("Resources");
		// The token is "SCHEDULE_SCAN_" followed by the current millisecond count. Every device
		// task dispatched in this portal's pass carries the same token.
		String auditToken = "SCHEDULE_SCAN_"+ timeStamp.trim();
		ScanUtil.getInstance().addAuditTokenForScan(auditToken, workstationCount, "Schedule scan");
		
		long timeToSleep = 3000;
		DataObject globalConfig = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"SCAN_SLEEP_TIME", QueryConstants.EQUAL);
		Row sleepRow = globalConfig.getRow("Globalconfig",crit);
		
		if(sleepRow != null)
		{
			// SCAN_SLEEP_TIME overrides the 3000 ms default pause. A non-numeric value throws
			// here, and that portal's pass is abandoned by the outer catch.
			timeToSleep = new Long((String) sleepRow.get("PARAMVALUE"));
		}
		int i = 0;
		int tempCount = 0;
		
		String deviceList = null;
        
        if(ServiceDeskUtil.isMSPLicense()  ) {
        MSPFactory.getMSPDeskUtil().scheduleScanAccountSpecific();
        }
		while(iterator.hasNext())
		{
			 // i counts excluded and dispatched devices only, and tempCount is the i value at the
			 // last pause. Example: the pause happens when i reaches 20, tempCount becomes 20, and
			 // the next pause comes when i reaches 40.
			 if(i == 20 || ((i - tempCount) == 20)){
         	 	try
         		{
         			Thread.sleep(timeToSleep);
         		}
         		catch(Exception e)
         		{
         			e.printStackTrace();
         			logger.log(Level.INFO,"Putting the scan to sleep in Schedule Scan");
         		}
         		tempCount  = i;
	    	}
	    	Row row = iterator.next();
			Long wsId = (Long) row.get("RESOURCEID");
			//skip for Distributed Agents
			boolean fromDistributedCollector = ScanUtil.getInstance().isAssetFromDC(wsId);
			// Devices handled by a distributed collector are left out without incrementing i, so
			// they do not count toward the batch of 20.
			if(fromDistributedCollector){
				continue;
			}
			// The discovery and device-type rows come from the same joined DataObject, so no extra
			// query runs here. A device with no discovery row or no device type is not treated as
			// Windows.
			Row discoveryType = dObject.getRow("DiscoveryDetails", new Criteria(Column.getColumn("DiscoveryDetails","RESOURCEID"),wsId, QueryConstants.EQUAL));
            Long discoveryTypeID = discoveryType == null ? null : (Long) discoveryType.get("DEVICETYPEID");
            if(discoveryTypeID != null){
            	Row devicetype = dObject.getRow("DeviceTypes", new Criteria(Column.getColumn("DeviceTypes","DEVICETYPEID"),(Long) discoveryType.get("DEVICETYPEID"), QueryConstants.EQUAL));
                if(devicetype != null){
                    String deviceTypeStr = (String) devicetype.get("DEVICETYPE");               
                    // Any device type whose name contains "Windows" is skipped, again without
                    // counting toward the batch.
                    if(deviceTypeStr != null && deviceTypeStr.contains("Windows")){
                       logger.log(Level.INFO, "Device type is Windows");
                       continue;
                   }
                }
            }
			String wsName = (String) DBUtilities.getInstance().getResultObject("Resources",new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, QueryConstants.EQUAL, false),"RESOURCENAME");
			logger.log(Level.INFO, "Going to schedule scan for workstation {0}.", new Object[]{wsName});
			// Excluded hosts are not dispatched but are counted in i. Their names build one
			// comma-separated message, for example "Device excluded during schedule scan:
			// hostA,hostB".
			Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(wsName);
			if(isExcludeFromScan)
			{
				logger.log(Level.INFO, "schedule scan for  excluded host");
				if(deviceList == null){
							deviceList = "Device excluded during schedule scan: "+wsName;
						}
						else
						{
							deviceList = deviceList+","+wsName;
						}
				i++;
				continue;
			}
			try
			{
				// This map is the input of the ScanWorkstation task: portal id, resource id and
				// the shared audit token.
				HashMap os = new HashMap();
				os.put("HELPDESKID", (Long)keyObj);
				os.put("WORKSTATIONID", wsId);
				os.put("AUDIT_TOKEN", auditToken);				
				
				// The check is made after the current row was taken, so the marker goes to
				// whichever dispatched device happens to be the final row of the result set.
				if(!iterator.hasNext() && isNotify)
				{
					os.put("LAST_WS_TO_SCAN", "true");
				}
				
				ResourcesUtil rUtil = ResourcesUtil.getInstance();
				
                                Scheduler sc = rUtil.getTaskEngine();
                                // Scheduling is asynchronous, so this loop does not wait for the
                                // scan to finish. A dispatch failure is logged and the loop moves
                                // on to the next device.
                                sc.executeAsynchronously(rUtil.getTaskClassName("ScanWorkstation") , 10L , null , null , -1 , os ,"Asset");
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception while invoking scanning workstation during scheduled scan.",e);
			}
			
			i++;
		}	
		if(deviceList != null)
	        {
	        	// Writes one error-log entry per portal, and only if at least one host was
	        	// excluded.
	        	ServiceDeskUtil.getInstance().populateErrorLog("Inventory",deviceList,"-");
	        }
		
		} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception in schedule scan : ");
					e.printStackTrace();
		}
		finally{
			MDHThreadLocal.remove();
		}
		}
		logger.log(Level.INFO, "Schedule scan ends.");
	}

	@Override
	public void stopTask()
	{

	}
	
	/**
	 * Builds a query over Resources with left joins through component type, discovery details,
	 * device type and last-successful-scan activity. Only assets pass that are in a scan-enabled
	 * state and in the IT category of the Asset type.
	 */
	private DataObject getAssetsToScan() throws Exception
	{
		SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Resources"));
		Join resJoinEd = new Join("Resources", "EntityDefinition", new String[] {"ENTITY_ID"},new String[] {"ENTITY_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(resJoinEd);

		Join resJoinCd = new Join("EntityDefinition", "ComponentType", new String[] {"ENTITY_ID"},new String[] {"COMPONENTTYPEID"},Join.LEFT_JOIN);
		sqImpl.addJoin(resJoinCd);
		
		Join discTypeDet = new Join("Resources", "DiscoveryDetails", new String[] {"RESOURCEID"},new String[] {"RESOURCEID"},Join.LEFT_JOIN);
		sqImpl.addJoin(discTypeDet);
                
                Join deviceType = new Join("DiscoveryDetails", "DeviceTypes", new String[] {"DEVICETYPEID"},new String[] {"DEVICETYPEID"},Join.LEFT_JOIN);
		sqImpl.addJoin(deviceType);
		
		// These joins follow AssetActivityField to the trigger and the data-source middleware of
		// the last successful scan. Left joins keep assets that have no such record, and their
		// columns come back null.
		Join lastAuditInfoJoin = new Join("Resources", "AssetActivityField", new String[] {"RESOURCEID"},new String[] {"RESOURCEID"},Join.LEFT_JOIN);
                sqImpl.addJoin(lastAuditInfoJoin);
                
                Join disTypeConstJoin = new Join("AssetActivityField", "OperationTrigger", new String[] {"LAST_SCAN_SUCCESS_TRIGGER_ID"},new String[] {"TRIGGER_ID"},Join.LEFT_JOIN);        
		sqImpl.addJoin(disTypeConstJoin);
                
                Join midWare = new Join("AssetActivityField", "DataSourceInfo", new String[] {"LAST_SCAN_SUCCESS_DATASOURCE_INFO_ID"},new String[] {"INFO_ID"},Join.LEFT_JOIN);        
		sqImpl.addJoin(midWare);
                
                Join disModeConstJoin = new Join("DataSourceInfo", "Middleware", new String[] {"MIDDLEWARE_ID"},new String[] {"MIDDLEWARE_ID"},Join.LEFT_JOIN);        
		sqImpl.addJoin(disModeConstJoin);

		sqImpl.addSelectColumn(new Column("Resources", "RESOURCEID"));
		sqImpl.addSelectColumn(new Column("Resources", "ENTITY_ID"));
		sqImpl.addSelectColumn(new Column("EntityDefinition", "ENTITY_ID"));
		sqImpl.addSelectColumn(new Column("ComponentType", "COMPONENTTYPEID"));
		sqImpl.addSelectColumn(new Column("ComponentType", "INTERNALNAME"));
		sqImpl.addSelectColumn(new Column("DiscoveryDetails", "RESOURCEID"));
		sqImpl.addSelectColumn(new Column("DiscoveryDetails", "DEVICETYPEID"));
                sqImpl.addSelectColumn(new Column("DeviceTypes", "DEVICETYPEID"));
		sqImpl.addSelectColumn(new Column("DeviceTypes", "DEVICETYPE"));
                sqImpl.addSelectColumn(new Column("OperationTrigger", "TRIGGER_ID"));
		sqImpl.addSelectColumn(new Column("OperationTrigger", "DISPLAY_NAME"));
                sqImpl.addSelectColumn(new Column("DataSourceInfo", "INFO_ID"));
		sqImpl.addSelectColumn(new Column("DataSourceInfo", "MIDDLEWARE_ID"));
                sqImpl.addSelectColumn(new Column("Middleware", "MIDDLEWARE_ID"));
		sqImpl.addSelectColumn(new Column("Middleware", "DISPLAY_NAME"));
                
		
		Long[] scanableStates = ResourceStateInfoUtil.getInstance().getScanEnabledStates();
		Long assetTypeID = AssetTypeEntityUtil.getInstance().getIDForAsset();
		Long itCategoryID = AssetCategoryEntityUtil.getInstance().getIDForIT();
		Criteria criteria   = new Criteria(new Column("Resources", "RESOURCESTATEID"), scanableStates, QueryConstants.IN);
		Criteria criteria1   = new Criteria(Column.getColumn("ComponentType", "RESOURCECATEGORYID"),itCategoryID,QueryConstants.EQUAL);
		Criteria criteria2   = new Criteria(Column.getColumn("ComponentType", "RESOURCETYPEID"),assetTypeID,QueryConstants.EQUAL);
		criteria = criteria.and(criteria1.and(criteria2));
		
                Criteria lastAuditInfoCrit  = new Criteria(new Column("OperationTrigger", "DISPLAY_NAME"), null, QueryConstants.EQUAL);
                // The trigger name must be null or outside the three listed connector and
                // distributed-scan names.
                lastAuditInfoCrit  = lastAuditInfoCrit.or(new Criteria(new Column("OperationTrigger", "DISPLAY_NAME"), new String[]{"SCCM Connector","Solarwinds Connector","Distributed asset Scan"}, QueryConstants.NOT_IN));
                // The middleware name must likewise be null or something other than the UEM and
                // MDM agents.
                lastAuditInfoCrit  = lastAuditInfoCrit.and(new Criteria(new Column("Middleware", "DISPLAY_NAME"), null, QueryConstants.EQUAL).or(new Criteria(new Column("Middleware", "DISPLAY_NAME"), new String[]{"UEM Agent","MDM Agent"}, QueryConstants.NOT_IN)));
		// Despite its name, this criterion requires that at least one of the last-success
		// data-source id or trigger id is set. Assets with neither are not returned.
		Criteria notScannedSuccess = new Criteria(new Column("AssetActivityField","LAST_SCAN_SUCCESS_DATASOURCE_INFO_ID"),null,QueryConstants.NOT_EQUAL);
                notScannedSuccess = notScannedSuccess.or(new Criteria(new Column("AssetActivityField","LAST_SCAN_SUCCESS_TRIGGER_ID"),null,QueryConstants.NOT_EQUAL));
		criteria = criteria.and(lastAuditInfoCrit.and(notScannedSuccess));

		sqImpl.setCriteria(criteria);

		return DataAccessUtil.getInstance().get(sqImpl);
	}

}
