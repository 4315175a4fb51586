/*
 * Syncs asset data between a remote server and a central server on each scheduled run. The
 * IsRemoteServer and RemoteDataSchedule settings in GlobalConfig pick the direction. On a remote
 * server with the schedule enabled, devices are exported and sent to the central server. Every
 * other case, including missing settings, takes the central path, which imports each
 * CentralDataInfo row with status Received under its own portal context.
 * ScanUtil.isRemoteDataProcessing is set to true for the duration of that import.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UpdateRemoteData implements Task
{

	private Logger logger = Logger.getLogger(UpdateRemoteData.class.getName());

	@Override
	public void executeTask(TaskContext arg0)
	{
		logger.log(Level.INFO, "Executing UpdateRemoteData in thread : {0}", Thread.currentThread().getName());
		// These defaults mean that when no matching GlobalConfig rows exist, the task acts as a
		// central server.
		String isRemoteServer = "false", remoteDataSchedule = "disabled";
		try
		{
		    //get Remote data status from GC
			Criteria criteria   = new Criteria(new Column("GlobalConfig", "CATEGORY"), "IsRemoteServer", QueryConstants.EQUAL);
			Criteria criteria2   = new Criteria(new Column("GlobalConfig", "CATEGORY"), "RemoteDataSchedule", QueryConstants.EQUAL);
            criteria2 = criteria2.and(new Criteria(new Column("GlobalConfig", "PARAMETER"), "STATUS", QueryConstants.EQUAL));
            // Matches any IsRemoteServer row, or the RemoteDataSchedule row whose parameter is
            // STATUS.
            criteria = criteria.or(criteria2);
            
            DataObject gcDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
            if (gcDO.containsTable("GlobalConfig"))
            {
            	Iterator<Row> globalConfigRows = gcDO.getRows("GlobalConfig");
            	while (globalConfigRows.hasNext())
            	{
            		Row gcRow = globalConfigRows.next();
            		String category = (String) gcRow.get("CATEGORY");
            		String paramvalue = (String) gcRow.get("PARAMVALUE");
            		// Because the query allows only those two categories, any row that is not
            		// IsRemoteServer is taken as the schedule status.
            		if(category.equals("IsRemoteServer"))
					{
						isRemoteServer = paramvalue ;
					}
            		else
            		{
            			remoteDataSchedule = paramvalue ;
            		}
            	}
            }
            // A remote server whose schedule is not "enabled" does nothing, and it never falls
            // through to the central import.
            if(isRemoteServer.equals("true"))
            {
                if(remoteDataSchedule.equals("enabled"))
                {
                    pushDataToCentralServer();
                }
            }
            else
            {
                // The flag is reset in finally, so it returns to false even when the import
                // throws.
                ScanUtil.isRemoteDataProcessing = true;
                try
                {
                    processReceivedDataInCentralServer();
                }
                finally
                {
                    ScanUtil.isRemoteDataProcessing = false;
                }
            }
		}
		catch (Exception e)
		{
		    // isRemoteServer keeps whatever value was read before the failure, so the message
		    // names the path that was chosen. A failure during the GlobalConfig read is logged as
		    // a central-server error.
		    if(isRemoteServer.equals("true"))
            {
                logger.log(Level.SEVERE, "Exception while exporting and pushing data to central server.", e);
            }
            else
            {
                logger.log(Level.SEVERE, "Exception while processing data in the central server.", e);
            }
		}
	}

	private void pushDataToCentralServer() throws Exception
	{
	    logger.log(Level.INFO, "Exporting and pushing data to central server started.");
	    // The export returns a file name, which is then handed to the send call together with
	    // labels that identify this scheduled job as the sender.
	    String fileName = ExportImportUtil.getInstance().exportDevices();
	    JSONObject paramMap = new JSONObject();
        paramMap.put("user_agent","Updated via UpdateRemoteData schedule");
        paramMap.put("ip_address","localhost");
	    ExportImportUtil.getInstance().sendDataToServer(fileName, true, 1, paramMap);
	}
	
	/***
     * Process the received import data in the central server.
     * Update the status of imported data.
     * If any exceptions occurs update status as importFailed.
     * 
     * @throws Exception
     */
    private void processReceivedDataInCentralServer() throws Exception
    {
        logger.log(Level.INFO, "Processing Imported data to central server started.");
        Criteria criteria   = new Criteria(new Column("CentralDataInfo", "IMPORTSTATUS"), "Received", QueryConstants.EQUAL);
        DataObject cdsDO = DataAccessUtil.getInstance().get("CentralDataInfo", criteria);
        if (cdsDO.containsTable("CentralDataInfo"))
        {
            String exportDir = SDDataManager.getInstance().getRootDir()+"remotedata";
            Iterator<Row> cdsRows = cdsDO.getRows("CentralDataInfo");
            while (cdsRows.hasNext())
            {
                Row cdsRow = cdsRows.next();
                String data = (String) cdsRow.get("DATA");
                String site = null;
                Long siteId = (Long) cdsRow.get("SITEID");
                Long portalId = (Long) cdsRow.get("HELPDESKID");
                // Rows without a portal id are imported under the default helpdesk.
                if(portalId == null) {
                    portalId = MDHSettings.getInstance().getDefaultHelpdeskId();
                }
                if(siteId != null) {
                    site = siteId.toString();
                }
                try
                {
                    MDHThreadLocal.loadHelpdeskDetails(portalId);
                   
                    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                    // The import file is resolved under the remotedata folder of the root
                    // directory. An empty returned message means every device was imported, and
                    // any other text lists the failures.
                    String failedMessage = ExportImportUtil.getInstance().importDevices(exportDir+File.separator+data, site);
                    if (!("".equals(failedMessage)))
                    {
                        String partialFailedMessage = "";
                        if(ServiceDeskUtil.getInstance().isAssetBuild())
                        {
                            // The localized template is chosen by build type. The failure text is
                            // HTML-encoded before it replaces the {0} placeholder.
                            partialFailedMessage = bnd.getString("ae.scan.ditrbutedScan.partialImportMessage");
                        }
                        else
                        {
                            partialFailedMessage = bnd.getString("sdp.scan.ditrbutedScan.partialImportMessage");
                        }
                        partialFailedMessage = partialFailedMessage.replace("{0}", XSSEncoder.getInstance().encodeHTML(failedMessage));
                        ExportImportUtil.getInstance().updateCentralDataStatus(cdsRow, "Partially Imported", partialFailedMessage);
                    }
                    else
                    {
                        ExportImportUtil.getInstance().updateCentralDataStatus(cdsRow, "Imported", "");
                    }
                }
                catch (Exception e)
                {
                    // On an exception the source zip is renamed with a _failed suffix and the row
                    // is marked Import Failed, with the exception message as its detail.
                    renameFailedRemoteData(data);
                    ExportImportUtil.getInstance().updateCentralDataStatus(cdsRow, "Import Failed", e.getMessage());
                    e.printStackTrace();
                }
                finally
                {
                    MDHThreadLocal.remove();
                }
            }
            // After each pass the method calls itself to query again for rows still marked
            // Received. The recursion stops only when the result has no CentralDataInfo table.
            processReceivedDataInCentralServer();
        }
        
    }
    
    private void renameFailedRemoteData(String zipFile)throws Exception
    {
        // Directory-traversal characters are stripped from the stored name before it is joined to
        // the remotedata path.
        zipFile = SecurityUtil.getInstance().removeDirectoryTraversalChars(zipFile);
        String exportDire = SDDataManager.getInstance().getRootDir()+"remotedata";
            
        // The new name is built from the part before ".zip". Example: "batch.zip" gives "batch",
        // and the file becomes "batch_failed.zip". If the rename returns false, nothing is logged
        // and no error is raised.
        String name[] = zipFile.split(".zip");    
        String zip = name[0];
        File oldFile = new File(exportDire+File.separator+zipFile);
        File newFile = new File(exportDire+File.separator+zip+"_failed"+".zip");
        if(oldFile.renameTo(newFile))
        {
            logger.log(Level.INFO, "File name renamed successfully");
        }
    }

	@Override
	public void stopTask()
	{

	}
}
