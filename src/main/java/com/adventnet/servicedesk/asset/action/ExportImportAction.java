/*
 * Serves the admin page for a distributed asset scan, with two modes picked by AssetUtil.isRemote.
 * On a remote server a submitted form saves or disables the "RemoteDataProcessorSchedule" schedule
 * and its GlobalConfig settings. On the central server an uploaded zip is copied into the
 * exportimport directory, its devices are imported, and the outcome is recorded on a
 * CentralDataInfo record created before the upload is read. A separate delete request removes
 * chosen CentralDataInfo rows and their files. Every path then fills request attributes (sites,
 * messages, and schedule times on a remote server) for the page reached through the returned
 * forward.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.ExportImportForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

	/**
	 * Action with one public entry point; every other method is a private helper reached from
	 * execute, through either the remote schedule save or the remote schedule display.
	 */
	public class ExportImportAction {
    	private Logger logger = Logger.getLogger(ExportImportAction.class.getName());
    	private static final int BUFLEN = 1024;
    	/**
    	 * Runs the submit branch (schedule save or zip import), then the delete branch, then fills
    	 * page data; submit and delete are checked on their own, so one request can run both
    	 * before the common forward is built.
    	 */
    	public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
		 // Both the IT helpdesk setting and an enabled Assets module are needed; otherwise the
		 // user gets the AuthError forward and nothing else runs.
		 if (MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) 
		 {
            ExportImportForm eiForm = (ExportImportForm) form;
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			String submit=eiForm.getSubmit();
			try 
			{
				// A non-null submit value marks a posted form; a plain page load skips straight to
				// the delete check and page setup.
				if(submit!=null)
				{
					// Demo builds refuse any submitted change and return at once, without the
					// "?task=ExportImport" suffix and without the site list that later steps would
					// add.
					if(SDDataManager.getInstance().isDemoBuild()){
            			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.setup.orgdef.demoonline.jserror"), false);
            			return mapping.findForward("centralPage");
            		}
					if(AssetUtil.isRemote){
	            		// A schedule save is a state change, so it is accepted only through POST;
	            		// other methods get the AuthError forward.
	            		if(!"POST".equals(request.getMethod())){
	            			return mapping.findForward("AuthError");
	            		}
						saveScheduleDetails("RemoteDataProcessorSchedule",eiForm,request);
						request.setAttribute("operation_success",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.auditset.save.success"));
					}
	            	else { 
	            		// A running schedule compliance job blocks the import; a system log entry
	            		// is written and the wizard page comes back with a failure message before
	            		// any file is touched.
	            		if (ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()) {
	            			ServiceDeskUtil.getInstance().populateSystemLog("Scan","Export data", "Unable to scan, CAUSE : Schedule compliance is running", "",
	        		    			2, 4);
	            			logger.log(Level.INFO,"schedule compliance is running when ExportImportAction ---> execute.");
	            			String failedMessage=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.software.schedule.compliance.running.msg");
		    			    request.setAttribute("operation_failed",failedMessage);
		    			    ActionForward af = mapping.findForward("centralPage");
							String path = af.getPath();
							path = path + "?task=ExportImport";
							af = new ActionForward(path);
			    			request.setAttribute("showWizard","true");
			    			return af;
	                    }
						
						String site = eiForm.getSite();

	            		// Uploaded zips are stored under the user directory in an "exportimport"
	            		// folder; completePath starts as that folder and gets the file name
	            		// appended only after a successful upload.
	            		String filePath = ResourcesUtil.getUserDir() + File.separator + "exportimport" + File.separator;
						String completePath=filePath;
						String fileName="";
						boolean isValid=false;
	            		Long siteId=null;
	            		// A site of "-1", or no site, leaves siteId null; any other value must be
	            		// numeric, or new Long throws and the outer catch reports a general import
	            		// failure.
	            		if(site!=null && !site.equals("-1")){
	            			
	            			siteId=new Long(site);
	            		}
						// The status record is created before the upload is read, with an empty
						// file name, so a failed upload can still be marked FAILED; the real name
						// is stored later through updateCentralDataFileName.
						DataObject centralInfoDo=ExportImportUtil.getInstance().populateCentralDO(fileName,siteId);
						ArrayList<UploadedFileItem> fileList;
						
						// The multipart attribute carries the uploaded items and only the first is
						// used; without it, isValid stays false and no import is tried.
						if(request.getAttribute("MULTIPART_FORM_REQUEST") != null){
			            fileList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
			            UploadedFileItem uploadedFileItem = fileList.get(0);
			            // An upload exception is turned into a message through its error code, and
			            // the record is marked FAILED; fileName is still empty here, so the stored
			            // reason names no file.
			            if (uploadedFileItem.getException() != null){
				            String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
				            String failedMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.failedMessage");
						     request.setAttribute("operation_failed",failedMessage+str);
						     ExportImportUtil.getInstance().updateCentralDataStatus(centralInfoDo, "FAILED", "Problem while converting the zip file "+fileName+" to required format.");
				        }else{
				        	fileName = uploadedFileItem.getFileName();
				        	// The client-supplied name is checked against the target folder by
				        	// AttachmentUtil before use, and the name that comes back is the one
				        	// saved on the record and on disk.
				        	fileName=	AttachmentUtil.getInstance().checkAndUpdateFileName(filePath,fileName);
				        	ExportImportUtil.getInstance().updateCentralDataFileName(centralInfoDo, fileName);
							new File(completePath).mkdirs();
							completePath=completePath+fileName;
							try {
								// isValid turns true only after the copy succeeds, so a failed
								// copy marks the record FAILED and stops the import below.
								FileUtils.copyFile(uploadedFileItem.getUploadedFile(),new File(completePath));
								isValid=true;
								SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request),fileName,uploadedFileItem.getUploadedFile().length(),completePath ,ServiceDeskUtil.getInstance().getUserId(),"Scan : Import Remote Server Data",SDPAPIUtil.getClientIP(request),true);
			                    
			                } catch(Exception e) { 
			                	e.printStackTrace();
			                	
			                	 String failedMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.failedMessage")+"\n"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.file.notmoved");
	                             request.setAttribute("operation_failed",failedMessage);
	                             ExportImportUtil.getInstance().updateCentralDataStatus(centralInfoDo, "FAILED", "Problem while converting the zip file "+fileName+" to required format.");
	    					  } 
			            }
			            }
			            // completePath always holds a string at this point, so isValid alone
			            // decides whether importDevices runs on the copied zip.
			            if(completePath!=null && isValid)
			            {
		    				try 
		                	{
		    					String failedDeviceMessage=ExportImportUtil.getInstance().importDevices(completePath,site,request);
		    					// importDevices returns an empty string when every device was
		    					// imported; any other text lists failures and leads to the
		    					// "Partially Imported" status.
		    					if(!"".equals(failedDeviceMessage))
		    					{
		    						String partialFailedMessage=null;
		    						
		    						// The message key is chosen by build type: asset builds use
		    						// the "ae." bundle text, others the "sdp." text; both have a
		    						// "{0}" slot for the failure list.
		    						if(ServiceDeskUtil.getInstance().isAssetBuild())
		    						{
		    							partialFailedMessage=ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.scan.ditrbutedScan.partialImportMessage");
		    						}
		    						else
		    						{
		    							partialFailedMessage=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.scan.ditrbutedScan.partialImportMessage");
		    						}
		    						
		    						// The failure list is HTML-encoded before it goes into "{0}",
		    						// because the same text is shown on the page and stored as the
		    						// record's status reason.
		    						partialFailedMessage=partialFailedMessage.replace("{0}", XSSEncoder.getInstance().encodeHTML(failedDeviceMessage));
		    						
		    						ExportImportUtil.getInstance().updateCentralDataStatus(centralInfoDo, "Partially Imported", partialFailedMessage);
		    						
		    						ServiceDeskUtil.getInstance().populateSystemLog("Admin","Distributed Asset Scan","Problem while importing the some devices from zip file"+fileName ,"", 2, 4);
			    			   		request.setAttribute("operation_failed",partialFailedMessage);
		    					}
		    					else
		    					{
		    						
                                    // A clean import stores status "Imported" with an empty reason
                                    // and logs success to the system log.
                                    ExportImportUtil.getInstance().updateCentralDataStatus(centralInfoDo, "Imported", "");
				    			    ServiceDeskUtil.getInstance().populateSystemLog("Admin","Distributed Asset Scan","Distributed Asset Scan completed successfully." ,"", 2, 4);
		    						request.setAttribute("operation_success",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.scan.ditrbutedScan.ImportSuccessMessage"));
		    					}
		                	} 
		                	catch(Exception e) 
		                	{
		                		e.printStackTrace();
		                		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Distributed Asset Scan","Error while importing Asset Scan",e.getMessage(), 1, 4);
		                		 String failedMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.failedMessage");
								 request.setAttribute("operation_failed",failedMessage);
								 ExportImportUtil.getInstance().updateCentralDataStatus(centralInfoDo, "FAILED", "Problem while importing the assets from zip file "+fileName);
							} 
	                	}
					}
				}
	                // Delete uses the checkbox values as CENTRALDATAID keys in an IN criteria, so
	                // only the selected records are fetched and removed.
	                if(eiForm.getDelete()!=null) 
	                {
                        try
                        {
                            String[] selectedList=eiForm.getCheckbox();
                            logger.log(Level.INFO,"In side delete {0} ",new Object[]{selectedList});
                            SelectQueryImpl sqi=new SelectQueryImpl(Table.getTable("CentralDataInfo"));
                            sqi.addSelectColumn(Column.getColumn("CentralDataInfo","*"));
                            Criteria c=new Criteria(Column.getColumn("CentralDataInfo","CENTRALDATAID"),selectedList,QueryConstants.IN);
                            sqi.setCriteria(c);
                            DataObject dObject = DataAccessUtil.getInstance().get(sqi);
                            // Stored file names are resolved under the root directory's
                            // "exportimport" folder, one file per fetched record.
                            String filePath=SDDataManager.getInstance().getRootDir() + "exportimport" + File.separator;
                            if(dObject.containsTable("CentralDataInfo")){
                            Iterator it = dObject.getRows("CentralDataInfo");
                            while(it.hasNext())
                            {
                                Row userRow = (Row)it.next();
                                String file_Name=(String) userRow.get("DATA");
                                // Directory traversal characters are removed from the stored DATA
                                // name before it is joined to the folder; the delete result is not
                                // checked, so a missing file does not stop the loop.
                                String completePath=filePath+com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(file_Name);
                                new File(completePath).delete();
                            }
                            // Rows are deleted with the same criteria only after their files, and
                            // only when the fetch returned CentralDataInfo rows; otherwise no
                            // success message is added either.
                            ResourcesUtil.getInstance().delete(c);
                            String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.listView.DelSuccessMSG");
                            ServiceDeskUtil.addSuccessMessage(request,msg);
                        }
                    }
                    catch(DataAccessException dae){
                        logger.log(Level.SEVERE, "Exception occurred.",dae);
                        ServiceDeskUtil.addFailureMessage(request, "Database exception while deleting Zip File.",true);
                    }
                        catch(Exception e)
                        {
                            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.listView.DelFailMSG");
                            logger.log(Level.SEVERE,message, e);
                            ServiceDeskUtil.addFailureMessage(request,message,true);
                        }
	                }
	                Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		            Map userSites = null;
		            // Restricted users see only their own sites; others see every active site. The
		            // map feeds the site selector on the page.
		            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
		                userSites = ServiceDeskUtil.getInstance().getUserSites(loggedUserID);
		            } else {
		                userSites = ServiceDeskUtil.getInstance().getAllActiveSites();
		            }
		            request.setAttribute("usersites", userSites);
					// Only a remote server shows its schedule settings and whether central server
					// settings are configured; the central page needs neither.
					if(AssetUtil.isRemote){
						getConfiguredScheduleDetails(eiForm,request);
						boolean centralServerConfigured = ExportImportUtil.getInstance().isCentralServerSettingsConfigured();
						request.setAttribute("CentralServerConfigured", centralServerConfigured);
					}
			} catch (Exception e) 
			{	e.printStackTrace();
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Distributed Asset Scan","Error while importing Asset Scan",e.getMessage(), 1, 4);
				String failedMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.failedMessage");
				request.setAttribute("operation_failed",failedMessage);
			}
			// The remote page replaces the central page on a remote server; both get
			// "?task=ExportImport" and showWizard so the page opens the export/import wizard.
			ActionForward af = mapping.findForward("centralPage");
			if(AssetUtil.isRemote) {
				af = mapping.findForward("remotePage");
			}
			String path = af.getPath();
			path = path + "?task=ExportImport";
			af = new ActionForward(path);
			request.setAttribute("showWizard","true");
            return af;
		 } 	
		 else {
				return mapping.findForward("AuthError");
		 }
        
    }
    /**
     * setGlobalInformation runs first because it both fills the form's mail and status fields and
     * decides whether schedule timing needs to be loaded; a disabled or absent status leaves the
     * timing fields and times unset.
     */
    private void getConfiguredScheduleDetails(ExportImportForm form, HttpServletRequest request)throws Exception
    {
    	boolean isScheduleEnabled = setGlobalInformation(form);
    	if(isScheduleEnabled)
    	{
    		request.setAttribute("ScheduleEnabled", "true");
        	Long sc_id=getScheduleID();
    		getPeriodicDetails(form, sc_id,request);
    		setScheduleGlobalInfo(request);
    	}
    	
    }
    /**
     * Looks up the schedule by its fixed name and returns the first SCHEDULE_ID found, or null
     * when no such schedule exists.
     */
    private Long getScheduleID()throws Exception
    {
        Long sc_id = null;
        Column column = Column.getColumn("Schedule", "SCHEDULE_NAME");
        Criteria cri = new Criteria(column, "RemoteDataProcessorSchedule", QueryConstants.EQUAL);
        DataObject dObject = DataAccessUtil.getInstance().get("Schedule",cri);
        if(dObject.containsTable("Schedule"))
        {
	        Iterator it = dObject.getRows("Schedule");
	        if(it.hasNext())
	        {
	            Row userRow = (Row)it.next();
	            sc_id = (Long)userRow.get("SCHEDULE_ID");
	        }
        }
        return sc_id;
    }


    /**
     * Fills the form from the schedule's Periodic row: TIME_PERIOD is in hours and shown as whole
     * days, and START_DATE gives hour, minute and start date. For example, TIME_PERIOD 48 with a
     * start at 09:30 gives days "2", hours "9", minutes "30".
     */
    private void getPeriodicDetails(ExportImportForm ssf, Long sc_id,HttpServletRequest request)throws Exception
    {
        DataObject periodicDo = getPeriodicDO(sc_id);
        if(!periodicDo.isEmpty())
        {
            Row periodicRow = periodicDo.getFirstRow("Periodic");
            Long interval = (Long)periodicRow.get("TIME_PERIOD");
            Date date = (Date)periodicRow.get("START_DATE");
            logger.log(Level.INFO,"SSL Date = {0}",new Object[]{date});
            // A missing START_DATE falls back to the current moment, so the hour, minute and start
            // date shown are those of now.
            if(date == null)
            {
                date = new Date();
            }
            if(date != null)
            {
                GregorianCalendar cal = new GregorianCalendar(Locale.US);
                cal.setTime(date);
                ssf.setHours(""+cal.get(Calendar.HOUR_OF_DAY));
                ssf.setMinutes(""+cal.get(Calendar.MINUTE));
            }
            if(interval.toString() != null)
            {
                long inter = interval.longValue();
                // Integer division drops leftover hours: a TIME_PERIOD of 30 is shown as 1 day.
                ssf.setDays(""+(inter/(long)24));
                GregorianCalendar cal = new GregorianCalendar(Locale.US);
                cal.setTime(date);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                logger.log(Level.INFO,"SSL Interval = {0}",new Object[]{format.format(cal.getTime())});
                ssf.setRemoteScheduleStartDate(format.format(cal.getTime()));
            }
        }
        // CurrentDate is today in yyyy-MM-dd form, set whether or not a Periodic row was found.
        Date date = new Date();
        GregorianCalendar cal = new GregorianCalendar(Locale.US);
        cal.setTime(date);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        request.setAttribute("CurrentDate", format.format(cal.getTime()));
        request.setAttribute("CurrentDate", format.format(cal.getTime()));
    }

    /**
     * Reads Schedule joined to Periodic on SCHEDULE_ID; with an inner join, the result is empty
     * when the schedule has no Periodic row, and getPeriodicDetails then skips the form fields.
     */
    private DataObject getPeriodicDO(Long schedule_id) throws Exception
    {
        String table0 = "Schedule";
        String table1 = "Periodic";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
        sq.addSelectColumn(Column.getColumn(table0,"*"));
        sq.addSelectColumn(Column.getColumn(table1,"*"));
        Criteria c = new Criteria(Column.getColumn(table0,"SCHEDULE_ID"),schedule_id,QueryConstants.EQUAL);
        sq.setCriteria(c);
        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join(table0,table1,base,base,Join.INNER_JOIN);
        sq.addJoin(j0);
        DataObject periodicDO = DataAccessUtil.getInstance().get(sq);
        return periodicDO;

    }

    /**
     * Reads every GlobalConfig row in the "RemoteDataSchedule" category: NOTIFYTO fills the mail
     * field and STATUS fills the status field. The result is true only when a STATUS row holds
     * exactly "enabled"; with no STATUS row it stays false.
     */
    private boolean setGlobalInformation(ExportImportForm form) throws Exception
    {
    	boolean isEnabled = false;
    	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        sqi.addSelectColumn(Column.getColumn("GlobalConfig","*"));
        Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RemoteDataSchedule", QueryConstants.EQUAL);
        sqi.setCriteria(c);
        DataObject dObject = DataAccessUtil.getInstance().get(sqi);
        if(dObject.containsTable("GlobalConfig"))
        {
            Iterator it = dObject.getRows("GlobalConfig");
            String notifyto = "NOTIFYTO";
            String status = "STATUS";
            while(it.hasNext())
            {
                Row userRow = (Row)it.next();
                String param = (String)userRow.get("PARAMETER");
                String value = (String)userRow.get("PARAMVALUE");
                if(notifyto.equals(param))
                {
                    form.setMailto(value);

                }else if(status.equals(param))
                {
                	form.setRemoteScheduleStatus(value);
                	// The match is exact and case-sensitive, so "Enabled" or " enabled" counts as
                	// disabled.
                	if(value.equals("enabled"))
                    	isEnabled = true;
                    else
                    	isEnabled = false;

                }


            }
        }
        return isEnabled;
    }

    /**
     * Sets two display values, each "-" by default: the next run from the schedule's Task_Input
     * SCHEDULE_TIME, and the last push from the newest RemoteDataInfo row. DisplayScheduleTimes is
     * set when either one is found.
     */
    private void setScheduleGlobalInfo(HttpServletRequest request) throws Exception
    {
    	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
        sqi.addSelectColumn(Column.getColumn("Task_Input","*"));
        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join("Task_Input","Schedule",base,base,Join.INNER_JOIN);
        sqi.addJoin(j0);
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "RemoteDataProcessorSchedule", QueryConstants.EQUAL);
        sqi.setCriteria(c);
        DataObject dObject = DataAccessUtil.getInstance().get(sqi);
        String nbt="-";
        if(dObject.containsTable("Task_Input"))
        {
            Iterator it = dObject.getRows("Task_Input");
            if(it.hasNext())
            {
                Row userRow = (Row)it.next();
                if(userRow.get("SCHEDULE_TIME") != null)
                {
                	// SCHEDULE_TIME is read as a SQL Timestamp and its millisecond value is
                	// formatted for the current user, with "N/A" as the fallback text.
                	Date date = new Date(((java.sql.Timestamp)userRow.get("SCHEDULE_TIME")).getTime());
                	nbt=ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), date.getTime(), "N/A");
                	request.setAttribute("DisplayScheduleTimes", "true");
                }
            }
        }
        request.setAttribute("NEXTREMOTEDATASCHEDULETIME", nbt);
        String lbt = "-";
        sqi = new SelectQueryImpl(Table.getTable("RemoteDataInfo"));
        Column cnt = Column.getColumn("RemoteDataInfo","*");
        sqi.addSelectColumn(cnt);
        // A descending sort on REMOTEDATAID puts the row with the highest id first, and only that
        // first row is read.
        SortColumn sc = new SortColumn(Column.getColumn("RemoteDataInfo", "REMOTEDATAID"),false);
     	sqi.addSortColumn(sc);
        dObject = DataAccessUtil.getInstance().get(sqi);
        if(dObject.containsTable("RemoteDataInfo"))
        {
            Iterator it = dObject.getRows("RemoteDataInfo");
            if(it.hasNext())
            {
                Row userRow = (Row)it.next();
                if(userRow.get(3) != null)
                {
                	// DATAPUSHEDDATE is held as a Long millisecond value and formatted for the
                	// current user in the same way as the next-run time.
                	Long datel=(Long) userRow.get("DATAPUSHEDDATE");
                	lbt=ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), datel, "N/A");
                	request.setAttribute("DisplayScheduleTimes", "true");
                }
            }
        }
        request.setAttribute("LASTREMOTEDATASCHEDULETIME", lbt);
     }

    /**
     * Removes every Schedule row with the fixed name so a fresh one can be created; it is called
     * only once the new interval has passed validation.
     */
    private void deleteExistingCalendarSchedules()throws Exception
    {
		Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "RemoteDataProcessorSchedule", QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(c);
    }
    /**
     * Returns false and changes nothing when the interval is zero or negative or any step throws,
     * for example a non-numeric days field. Otherwise it disables the schedule or rebuilds it,
     * then saves the GlobalConfig settings.
     */
    private boolean saveScheduleDetails(String scheduleName,ExportImportForm ssf,HttpServletRequest request) throws Exception
    {
    	try{
    		String status = ssf.getRemoteScheduleStatus();
        	if(status != null && status.trim().equals("disabled"))
        	{
        		disableDistributedScanSchedule();
        	}else{
              int days = Integer.parseInt(ssf.getDays());
              int hours = Integer.parseInt(ssf.getHours());
              int minutes = Integer.parseInt(ssf.getMinutes());
              // The interval is checked in minutes: days 1 gives 1440 and passes, days 0 gives 0
              // and returns before the old schedule is deleted or settings are saved.
              long schedule = days*24*60;
              if(schedule > 0)
              {
              	deleteExistingCalendarSchedules();
              }else{
              	logger.log(Level.INFO,"Invalid time : {0}",new Object[]{schedule});
              	return false;
              }
              Hashtable hash = new Hashtable(5);
              hash.put("schedule_name",scheduleName);
              // The scheduler gets the interval in hours, so days 2 becomes 48, the same unit that
              // getPeriodicDetails later divides by 24.
              hash.put("schedule_interval",new Long(days*24));
              GregorianCalendar cal = new GregorianCalendar(Locale.US);
              SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
              // The start date must be in yyyy-MM-dd form; hours and minutes from the form are
              // then set on that day with seconds at zero. For example, "9" and "30" start the run
              // at 09:30:00.
              cal.setTime(format.parse(ssf.getRemoteScheduleStartDate()));
              cal.set(Calendar.HOUR_OF_DAY,hours);
              cal.set(Calendar.MINUTE, minutes);
              cal.set(Calendar.SECOND, 0);
              hash.put("START_DATE",new Timestamp(cal.getTime().getTime()));
              CalendarScheduler.handleDistributedScanScheduling(hash);
        	}
        	// Runs after both branches; after a disable the status is not "enabled", so
        	// saveGlobalInformation leaves GlobalConfig unchanged.
        	saveGlobalInformation(ssf);
    		}catch (Exception e) {
    			e.printStackTrace();
    			return false;
			}
    	return true;
    }
    
    /**
     * Sets ADMIN_STATUS to 4 on the first Task_Input row of the named schedule, then deletes every
     * "RemoteDataSchedule" GlobalConfig row, so setGlobalInformation afterwards reports the
     * schedule as not enabled.
     */
    private void disableDistributedScanSchedule()throws Exception
    {
    	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
        sqi.addSelectColumn(Column.getColumn("Task_Input","*"));
        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join("Task_Input","Schedule",base,base,Join.INNER_JOIN);
        sqi.addJoin(j0);
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "RemoteDataProcessorSchedule", QueryConstants.EQUAL);
        sqi.setCriteria(c);
        DataObject dObject = DataAccessUtil.getInstance().get(sqi);
        if(dObject.containsTable("Task_Input"))
        {
            Iterator it = dObject.getRows("Task_Input");
            if(it.hasNext())
            {
                Row userRow = (Row)it.next();
                userRow.set("ADMIN_STATUS",Integer.valueOf(4));
                dObject.updateRow(userRow);
                ResourcesUtil.getInstance().update(dObject);
            }
        }
        Criteria globalconfigCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RemoteDataSchedule", QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(globalconfigCriteria);
    }
    
    /**
     * Acts only when the form status is "enabled": it inserts or updates the NOTIFYTO and STATUS
     * rows of the "RemoteDataSchedule" category, then writes a system log entry that shows the
     * status and mail target.
     */
    private void saveGlobalInformation(ExportImportForm bsf) throws Exception
    {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        sqi.addSelectColumn(Column.getColumn("GlobalConfig","*"));
        Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RemoteDataSchedule", QueryConstants.EQUAL);
        sqi.setCriteria(c);
        DataObject dObject = DataAccessUtil.getInstance().get(sqi);
        c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NOTIFYTO", QueryConstants.EQUAL);
        Row notifyto = dObject.getRow("GlobalConfig",c);
        // status turns true when an existing row is updated; the DataObject is then saved with
        // update, and only when neither row existed is it saved with add. For example, on a first
        // save both rows are new, status stays false, and add is used.
        boolean status = false;
        StringBuffer dsBuf = new StringBuffer();
        String bkstatus = bsf.getRemoteScheduleStatus();
        dsBuf.append("Status: \""+bkstatus+"\"");
        if(bkstatus!=null && bkstatus.trim().equals("enabled")){
        	if(notifyto != null)
            {
            	status = true;
                notifyto.set("PARAMVALUE",bsf.getMailto());
                dObject.updateRow(notifyto);
            }else{
                notifyto = new Row("GlobalConfig");
                notifyto.set("CATEGORY","RemoteDataSchedule");
                notifyto.set("PARAMETER","NOTIFYTO");
                notifyto.set("PARAMVALUE",bsf.getMailto());
                dObject.addRow(notifyto);
            }
        	dsBuf.append("\nNotify to: \""+bsf.getMailto()+"\"");
        	c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "STATUS", QueryConstants.EQUAL);
        	Row bstatus = dObject.getRow("GlobalConfig",c);
            if(bstatus != null)
            {
    	    	status = true;
                bstatus.set("PARAMVALUE",bsf.getRemoteScheduleStatus());
                dObject.updateRow(bstatus);
            }else{
            	bstatus = new Row("GlobalConfig");
            	bstatus.set("CATEGORY","RemoteDataSchedule");
            	bstatus.set("PARAMETER","STATUS");
            	// A new STATUS row stores the literal "enabled", which matches the form value,
            	// since this branch only runs for "enabled".
            	bstatus.set("PARAMVALUE","enabled");
                dObject.addRow(bstatus);
            }
            if(status)
            {
                ResourcesUtil.getInstance().update(dObject);
            }else{
                ResourcesUtil.getInstance().add(dObject);
            }
            
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Distributed Scan Scheduling",dsBuf.toString(),"", 2, 2);

        }
    }
}
