/*
 * Moves CI document attachments onto support group records as a scheduled task, once per helpdesk
 * listed in the cached helpdesk details. executeTask records the run's status in the system log
 * and in global config, runs the migration, and then records the final status. The migration
 * points the thread-local helpdesk id at each helpdesk before running the per-portal pass. That
 * pass queries attachments of CIs whose entity definition API name matches, finds each CI's
 * associated instance, and passes every attachment to AttachmentAPIUtil. Failures for single
 * attachments and whole portal passes are logged and skipped.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SupportGroupCMMigrationTask implements Task {
	
	static Logger logger = Logger.getLogger(SupportGroupCMMigrationTask.class.getName());
	
	
	public void executeTask(TaskContext context) throws TaskExecutionException{
		
		logger.log(Level.INFO, "Executing SupportGroupCMMigrationTask task in thread : {0}", Thread.currentThread().getName());
		Long startTime = System.currentTimeMillis();
		
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		Long currentHelpDeskID = MDHSettings.getInstance().getDefaultHelpdeskId();
		
		// Starts as Initiated and is written before any work; the finally block overwrites the
		// same global config key with the final status.
		String supportGroupCMMigrationStatus = "Initiated";
        String description = "";
        logger.log(Level.INFO, "Executing SupportGroupCMMigrationTask : Start time : "+startTime);
        try {
        	ServiceDeskUtil.getInstance().populateSystemLog("Schedule", "SupportGroupCMMigrationTask", "SupportGroupCMMigrationTask schedule is initiated", null, 2, 2);
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SupportGroupCMMigrationStatus", "ASSET", supportGroupCMMigrationStatus, description);
        	
        	MDHThreadLocal.setHelpdeskId(currentHelpDeskID);        	
        	
        	// Set before the call so it survives only if nothing throws; the catch replaces it
        	// with Failed. The per-portal method swallows its own errors, so only failures reading
        	// helpdesk details or switching helpdesks reach that catch.
        	supportGroupCMMigrationStatus = "Completed";
        	handleSupportGroupAttachementMigration();
        	
        	ServiceDeskUtil.getInstance().populateSystemLog("Schedule", "SupportGroupCMMigrationTask", "SupportGroupCMMigrationTask schedule is completed", null, 2, 2);
        	
        	
        }catch(Exception e) {
        	supportGroupCMMigrationStatus = "Failed";
        	description = e.getMessage();
        	e.printStackTrace();
        	logger.log(Level.SEVERE, "Exception while adding the missed asset history entries for helpdesk "+currentHelpDeskID);
        }finally {
        	// Restores the caller's helpdesk, because the migration loop leaves the thread-local
        	// pointing at the last helpdesk it processed.
        	MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
        	logger.log(Level.SEVERE, "Resetting threadlocal to previous helpdesk "+oldHelpDeskID);
        	// Nested so that a failure while recording status is logged here instead of escaping
        	// from the finally block.
        	try {
        		ServiceDeskUtil.getInstance().populateSystemLog("Schedule", "SupportGroupCMMigrationTask", "SupportGroupCMMigrationTask schedule is "+supportGroupCMMigrationStatus, description, 2, 2);
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SupportGroupCMMigrationStatus", "ASSET", supportGroupCMMigrationStatus, description);
            }catch(Exception e) {
            	e.printStackTrace();
                logger.log(Level.INFO, "Error while updating in globalconfig for SupportGroupCMMigrationTask " + e);
            }
        }
        
        long timeTaken = System.currentTimeMillis() - startTime;
        logger.log(Level.INFO, "Executing SupportGroupCMMigrationTask : Time Taken : "+timeTaken);
		
	}
	/**
	 * No cancellation is supported; a started run goes through every helpdesk.
	 */
	public void stopTask() throws TaskExecutionException {
		return;
	}
	
	/**
	 * Iterates the cached HelpDeskDetails rows and runs one support group attachment pass per
	 * helpdesk id, rethrowing any exception so executeTask reports Failed.
	 */
	private void handleSupportGroupAttachementMigration() throws DataAccessException {
		
		try {
			
			DataObject helpdeskDetails = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
            
            Iterator itr = helpdeskDetails.getRows("HelpDeskDetails");
            
            while(itr.hasNext()) {
            	Row row = (Row)itr.next();
            	
            	Long helpdeskId = (Long)row.get("ID");
            	
            	// The query and attachment handling in the next call read the helpdesk from this
            	// thread-local, so it must be set before each pass.
            	MDHThreadLocal.setHelpdeskId(helpdeskId);
            	
            	handleAttachementMigrationForEachPortal("support_group","cmdb_supportgroup","attachments","Attachment added during support_group attachment schedule");
            	
            }
			
			
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while moving attachment for CI Support Group ", e);
			e.printStackTrace();
			throw e;
		} 
		
		
	}
	/**
	 * Queries attachments of CIs of one CMDB entity type and re-attaches each to the associated
	 * instance of entityName under attachmentFieldName, as the system user. Any error is logged
	 * and not rethrown.
	 */
	public void handleAttachementMigrationForEachPortal(String entityName, String cmdbEntityName, String attachmentFieldName, String attachmentDesc) {
		try {
			
			
			Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DocumentAttachments"));
		
			
			// The inner join keeps only attachments linked to a CI. The EQUAL criteria on API_NAME
			// then drops rows where the left join to EntityDefinition found nothing.
			Join j1 =  new Join("DocumentAttachments", "CI" , new String[] {"CIID"}, new String[] {"CIID"}, Join.INNER_JOIN);
			Join j2 =  new Join("CI", "EntityDefinition" , new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, Join.LEFT_JOIN);
			Join j3 =  new Join("CI", "EntityInstanceAssociation" , new String[] {"CIID"}, new String[] {"INSTANCE_ID"}, Join.LEFT_JOIN);
			selectQuery.addJoin(j1);
			selectQuery.addJoin(j2);
			selectQuery.addJoin(j3);
			selectQuery.addSelectColumn(Column.getColumn("DocumentAttachments", "*"));
			selectQuery.addSelectColumn(Column.getColumn("CI", "CIID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID"));
			
			Criteria criteria = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), cmdbEntityName, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject documentObject = DataAccessUtil.getInstance().get(selectQuery);
			
			// cache of CI id to the associated entity instance id
			HashMap<Long, Long> ciIDToInstanceId = new HashMap<>();
			
			Iterator itr = documentObject.getRows("DocumentAttachments");
			
			while(itr.hasNext()) {
				Long entityId = null;
				Long sdeskAttachmentId = null;
				try {
					
					Row documentRow = (Row)itr.next();
					
					if(documentRow != null) {
						Long ciId = (Long)documentRow.get("CIID");
						
						// Caches the lookup per call, so a CI with three attachments searches
						// EntityInstanceAssociation once and reuses the id twice.
						if(ciIDToInstanceId.containsKey(ciId)) {
							entityId =  ciIDToInstanceId.get(ciId);
						} else {
							// Looks up the association row inside the already fetched DataObject
							// rather than issuing a new query.
							Row instanceRow = documentObject.getRow("EntityInstanceAssociation", new Criteria(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"), ciId, QueryConstants.EQUAL));
							entityId =  instanceRow.getLong("ASSOCIATED_INSTANCE_ID");
							ciIDToInstanceId.put(ciId, entityId);
						}
					}
					
					sdeskAttachmentId =  (Long)documentRow.get("ATTACHMENTID");
					
					// One id per call, so a failing attachment does not stop the others in this
					// loop.
					ArrayList<Long> ids = new ArrayList<Long>();
					ids.add(sdeskAttachmentId);
					AttachmentAPIUtil.getInstance().handleAttachments(ids ,(NavigationInfo) null, Entity.getByName(entityName), entityId , systemUserId, attachmentFieldName);
	            
				}catch (Exception e) {
					// Either id may still be null if the failure happened before it was assigned.
					String exceptionMessage = "Exception while moving attachment for queueid : "+entityId+" with attachmentId : "+sdeskAttachmentId;
					logger.log(Level.SEVERE, exceptionMessage);
				}
            }
			
		} catch (Exception e) {
			// Swallowed here, so a failed pass for one helpdesk still lets the loop in the caller
			// continue and the task finish as Completed.
			logger.log(Level.SEVERE, "Exception while moving attachment for CI" , e);
		} 
	}

}
