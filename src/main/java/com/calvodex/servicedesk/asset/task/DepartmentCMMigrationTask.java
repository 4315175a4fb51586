/*
 * Moves attachments from CMDB department CIs onto department records for every helpdesk, and
 * records the run's status. executeTask writes a start log entry and sets the
 * DepartmentCMMigrationStatus global config to Initiated. It then switches to the default helpdesk
 * and calls handleDepartmentAttachementMigration. That method sets each cached helpdesk as the
 * thread-local id and calls handleAttachementMigrationForEachPortal, which finds each attachment
 * on a matching CI, resolves the CI's associated instance id, and passes the attachment to
 * AttachmentAPIUtil. The finally block restores the caller's helpdesk and stores Completed or
 * Failed with the exception message.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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

public class DepartmentCMMigrationTask implements Task {
	
	static Logger logger = Logger.getLogger(DepartmentCMMigrationTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		
		logger.log(Level.INFO, "Executing DepartmentCMMigrationTask task in thread : {0}",Thread.currentThread().getName());
		Long startTime = System.currentTimeMillis();
		// The caller's helpdesk id is saved because the per-helpdesk loop changes it repeatedly,
		// and the finally block puts it back.
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		Long currentHelpDeskID = MDHSettings.getInstance().getDefaultHelpdeskId();
		String departmentCMMigrationStatus = "Initiated";
		String  description = "";
		logger.log(Level.INFO, "Executing DepartmentCMMigrationTask : Start time : " + startTime);

		try {
			ServiceDeskUtil.getInstance().populateSystemLog("Schedule", "DepartmentCMMigrationTask",
						"DepartmentCMMigrationTask schedule is initiated", null, 2,
						2);
			// Initiated is stored with an empty description before any migration work; the finally
			// block later overwrites it with the final status.
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DepartmentCMMigrationStatus", "ASSET", departmentCMMigrationStatus, description);
			MDHThreadLocal.setHelpdeskId(currentHelpDeskID);
			// Completed is set before the call, and the catch replaces it with Failed only if the
			// call throws. Per-attachment and query failures are swallowed inside
			// handleAttachementMigrationForEachPortal, so they do not make the run Failed.
			departmentCMMigrationStatus = "Completed";
			handleDepartmentAttachementMigration();
		}
		catch(Exception e){
			departmentCMMigrationStatus = "Failed";
			description = e.getMessage();
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while adding the missed asset history entries for helpdesk "+ currentHelpDeskID );
		}
		finally{
			// Restored on success and on failure alike.
			MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
			logger.log(Level.SEVERE, "Resetting threadlocal to previous helpdesk " + oldHelpDeskID);
			// The final status write has its own try, so an error while logging or saving it does
			// not propagate out of the finally block.
			try{
				ServiceDeskUtil.getInstance().populateSystemLog("Schedule", "DepartmentCMMigrationTask",
						"DepartmentCMMigrationTask schedule is "+departmentCMMigrationStatus, description, 2,
						2);
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DepartmentCMMigrationStatus", "ASSET", departmentCMMigrationStatus, description);
			}
			catch(Exception e){
				e.printStackTrace();
				logger.log(Level.INFO, "Error while updating in globalconfig for DepartmentCMMigrationTask "+e);
			}
		}
		long value = System.currentTimeMillis() - startTime;
		logger.log(Level.INFO, "Executing DepartmentCMMigrationTask : Time Taken : " + value);

	}

	@Override
	public void stopTask() throws TaskExecutionException {
		
	}

	/**
	 * The user_add additional info is set to "true" for the whole loop and removed in finally.
	 * Exceptions are logged and rethrown so that executeTask records Failed.
	 */
	private void handleDepartmentAttachementMigration() throws DataAccessException  {

		try{
			MDHThreadLocal.setAdditionalInfo("user_add", "true");
			// Each cached HelpDeskDetails row's ID becomes the thread-local helpdesk before
			// processing. This loop does not restore it; executeTask's finally does.
			DataObject helpdeskDetails = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			Iterator itr = helpdeskDetails.getRows("HelpDeskDetails");
			while(itr.hasNext())
			{
				Row r = (Row) itr.next();
				Long helpdeskId = (Long)r.get("ID");
				MDHThreadLocal.setHelpdeskId(helpdeskId);
				handleAttachementMigrationForEachPortal("department","cmdb_departmentci", "attachments", "Attachment added during department attachment schedule");
			}
		}
		catch (Exception e) {

			logger.log(Level.SEVERE,"Exception while moving attachment for CI",e);
			e.printStackTrace();
			throw e;
		}
		finally{
			MDHThreadLocal.removeAdditionalInfo("user_add");
		}
	}

	/**
	 * Attachments are inner-joined to CI, then left-joined to EntityDefinition and to
	 * EntityInstanceAssociation, with CIID matched to INSTANCE_ID. The filter keeps CIs whose
	 * entity API_NAME equals CMDBEntityName, and every exception is caught and logged rather than
	 * thrown.
	 */
	public void handleAttachementMigrationForEachPortal(String entityName, String CMDBEntityName, String attachmentFieldName, String attachmentDesc)
	{
		try {
	
			Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
	
			SelectQuery sq  = new SelectQueryImpl(Table.getTable("DocumentAttachments"));
			
			Join j1 = new Join("DocumentAttachments", "CI", new String[]{"CIID"}, new String[]{"CIID"}, Join.INNER_JOIN);		
			Join j2 = new Join("CI", "EntityDefinition", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN);
			Join j3 = new Join("CI", "EntityInstanceAssociation", new String[]{"CIID"}, new String[]{"INSTANCE_ID"}, Join.LEFT_JOIN);

			sq.addJoin(j1);
			sq.addJoin(j2);
			sq.addJoin(j3);
			sq.addSelectColumn(Column.getColumn("DocumentAttachments", "*"));
			sq.addSelectColumn(Column.getColumn("CI", "CIID"));
			sq.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
			sq.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
			sq.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID"));
	
			// A filter on the left-joined EntityDefinition column requires a matching row, so CIs
			// without an entity definition are left out.
			Criteria cri = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"),CMDBEntityName,QueryConstants.EQUAL);
	
			sq.setCriteria(cri);
	
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			// Caches each CI id's associated instance id, so a CI with several attachments is
			// resolved only once.
			HashMap<Long,Long> ciIDToInstanceId = new HashMap<>();
			Iterator itr = dObj.getRows("DocumentAttachments");
	
			while(itr.hasNext())
			{
				Long deptId = null;
				Long sdeskAttachmentId = null;
				try{
					Row r = (Row) itr.next();
					if(r != null)
					{
						Long ciId = (Long)r.get("CIID");
						if(ciIDToInstanceId.containsKey(ciId))
						{
							deptId = ciIDToInstanceId.get(ciId);
						}
						else
						{
							// The association row is searched in the already fetched data object,
							// not through a new query. Any failure here is caught by the per-row
							// handler, and that attachment is skipped.
							Row instanceRow = dObj.getRow("EntityInstanceAssociation", new Criteria(Column.getColumn("EntityInstanceAssociation","INSTANCE_ID"), ciId, QueryConstants.EQUAL));
							deptId = instanceRow.getLong("ASSOCIATED_INSTANCE_ID");
							ciIDToInstanceId.put(ciId, deptId);
						}
					}
					// A one-element list is built per attachment, so each one is handled and
					// logged on its own.
					sdeskAttachmentId = (Long)r.get("ATTACHMENTID");
					ArrayList<Long> ids = new ArrayList();
					ids.add(sdeskAttachmentId);
					AttachmentAPIUtil.getInstance().handleAttachments(ids, (NavigationInfo) null, Entity.getByName(entityName), deptId,systemUserId,attachmentFieldName);
				}
				catch (Exception e) {
					String exceptionMessage = "Exception while moving attachment for deptid : "+ deptId+" with attachmentId : "+sdeskAttachmentId;
					logger.log(Level.SEVERE,exceptionMessage);
				}
			}
	
		} catch (Exception e) {
			// A failure of the query itself is logged and swallowed, so the caller goes on to the
			// next helpdesk.
			logger.log(Level.SEVERE,"Exception while moving attachment for CI", e);
			
		}
		
	}

}
