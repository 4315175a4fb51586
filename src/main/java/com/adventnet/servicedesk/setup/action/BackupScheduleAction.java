/*
 * Serves the admin page for scheduled backups, switching on the "module" request parameter to save
 * a schedule, delete backup files or render the stored settings. A save checks the backup folder,
 * the backup password, the start time and the notification fields. It then rebuilds the calendar
 * schedule named "BackupSchedule" through CalendarScheduler and rewrites the BACKUPSCHEDULE rows
 * of GlobalConfig. It also records an admin audit diff between the settings read before the save
 * and the posted form. Reads join Schedule, Periodic and Task_Input to fill the form and the next
 * run time, and read the BackupSchedule table for past runs. Save and delete answer with
 * "code#message" text written straight to the response instead of forwarding to a view.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.BackupScheduleForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.tools.BackUp;
import com.calvodex.servicedesk.tools.BackUpRestorePasswordProvider;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class BackupScheduleAction {

    private static Logger logger = Logger.getLogger(BackupScheduleAction.class.getName());
    private SelectQueryImpl sql = null;

    public BackupScheduleAction() {
    }

 	/**
 	 * Only organization admins get past the first check; others are forwarded to the auth error
 	 * page. A null return tells the framework the response is already complete, which is also how
 	 * every branch that writes to the PrintWriter ends.
 	 */
 	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception {

 		logger.log(Level.INFO, "Inside BackupScheduleAction ... ");
 		if (!MDHSettings.getInstance().isOrganizationAdmin()) {
 			RequestDispatcher rd = request.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
 			rd.forward(request, response);
 			return null;
 		}
 		request.setAttribute("tabName",com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
   		BackupScheduleForm ssf = (BackupScheduleForm) form;


   		
		// On demo builds every module, reads included, stops here and the page is shown with the
		// failure text in both the message list and the "operation_not_supported" attribute.
		if (SDDataManager.getInstance().isDemoBuild()) {
			logger.log(Level.INFO, "Disabling the feature for Demo Build... ");
			String errorMessage = "Backup scheduling is disabled for Online Demo version of CalvoDex ServiceDesk Plus.";
			ServiceDeskUtil.addFailureMessage(request, errorMessage, false);
			request.setAttribute("operation_not_supported", errorMessage);
			return mapping.findForward("BackupSchedule");
		}
        
   		String module = request.getParameter("module");
   		logger.log(Level.INFO, " MODULE = {0}", module);
   		// Saving changes state, so any method other than POST gets a 400 status and the AuthError
   		// forward before anything is read or written.
   		if ("save_schedule".equals(module)) {
   			if (!"post".equalsIgnoreCase(request.getMethod())) {
   		   		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return mapping.findForward("AuthError");
   		   	}
   			PrintWriter pout = response.getWriter();
   			String backloc = ssf.getBackupLocation();
   			String message = null;
			if (backloc != null && !backloc.trim().equals("")) {
				 // get the old form before updating
				BackupScheduleForm oldForm = new BackupScheduleForm();
				// The stored settings are loaded into a separate form before anything is written,
				// so the audit diff built after a successful save compares the prior state with
				// the posted one.
				getConfiguredScheduleDetails(oldForm, request);
				
				Path backupPath = Paths.get(backloc);
				Path targetPath;
				// If the given path is a symbolic link, its target is what gets validated and
				// created. readSymbolicLink throws for a path that is not a link or does not
				// exist, and the catch then falls back to the path as typed.
				try {
					targetPath = Files.readSymbolicLink(Paths.get(backloc));
				} catch (Exception e) {
					targetPath = backupPath;
				}
				 try {
					 String orgBackupDirPath = targetPath.toFile().getCanonicalPath();
					 String rootDirPath = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
					 // Canonical paths resolve ".." and links before comparing, so a location
					 // under the application root is refused unless it is exactly root/backup or
					 // root/trimmedbackup. Example with root R: R/backup passes, R/backup/daily is
					 // refused because it only starts with R, and a folder on another drive
					 // passes.
					 if (orgBackupDirPath.startsWith(rootDirPath) && !(orgBackupDirPath.equals(rootDirPath+File.separator+"backup") || orgBackupDirPath.equals(rootDirPath+File.separator+"trimmedbackup"))) {
						pout.print("errorBackupLocation#Please specify a valid location, either external or within the application\u2019s backup/trimmedbackup folder to proceed.");
						logger.log(Level.INFO, "Invalid Path: Backup location cannot be inside the application home directory except backup/trimmedbackup folder.");
						pout.close();
				   		return null;
					 }
					// createDirectories also creates missing parents and does nothing for an
					// existing folder. A failure here, such as an unavailable drive, lands in the
					// catch below and returns the same "errorPathAccessible" reply as a folder
					// that is not writable.
					Files.createDirectories(targetPath);
				
					boolean isWriteAble = Files.isWritable(targetPath);
					if(!isWriteAble){
						pout.print("errorPathAccessible#Invalid Path: The specified location cannot be accessed. Please ensure the path exists, the drive is available, and you have the necessary permissions.");
						logger.log(Level.INFO, "The directory does not have write permissions.");
						pout.close();
						return null;
					}
					File file = new File(orgBackupDirPath);
					file.getCanonicalPath();
					
				 } catch (Exception e) {
					 	pout.print("errorPathAccessible#Invalid Path: The specified location cannot be accessed. Please ensure the path exists, the drive is available, and you have the necessary permissions.");
						logger.log(Level.INFO, "Exception while validating the backup location",e);
						pout.close();
				   		return null;
				}
				
				// The page sends the password RSA-encrypted, and a blank value is left blank
				// rather than decrypted. A null value means the field was not posted, and then
				// every password check is skipped.
				String newBackupPassword = ssf.getBackupPassword();
				if (newBackupPassword != null) {
					newBackupPassword = newBackupPassword.trim();
					if (!newBackupPassword.equals("")) {
						newBackupPassword = SecurityUtil.getInstance().decryptDataWithRSA(newBackupPassword);
					}
					
					// Only a changed password is validated: it must be non-empty, match the
					// allowed character set and differ from the default. Keeping the stored
					// password passes only once the default password has been changed, so the
					// default can never be saved as is.
					if (!(new BackUpRestorePasswordProvider().getScheduledBackupConfiguredPassword().equals(newBackupPassword))) {
						if ("".equals(newBackupPassword)) {
							logger.log(Level.SEVERE, "Cannot update empty password for scheduled backup.");
							pout.print("Cannot update empty password for scheduled backup.");
							pout.close();
				   			return null;
						}
						// Pattern.matches needs the whole string to match, so one space, quote or
						// comma anywhere rejects it; for example "abc 1" fails while "abc_1!"
						// passes.
						if(!	Pattern.matches("[\\w~`!@#\\$%\\^&\\*_\\+\\-\\=;]+",newBackupPassword)){
							logger.log(Level.SEVERE, "Incorrect format supplied for backup password.");
							pout.print("Incorrect format supplied for backup password.");
							pout.close();
				   			return null;
						}
							//Check, if the password is default
							if(newBackupPassword.equals(BackUp.getInstance().getDefaultBackupPassword())){
								pout.print("errorBackupPassword#Backup password cannot be the default password.Kindly change it...");
								logger.log(Level.SEVERE, "Default password cannot be supplied for backup password");
								pout.close();
					   			return null;
							}
					} else {
						boolean backupPassword = ServiceDeskUtil.getInstance().isDefaultBackupPwdChanged();
						if(!backupPassword){
							pout.print("errorBackupPassword#Backup password cannot be the default password.Kindly change it...");
							logger.log(Level.SEVERE, "Backup password cannot be the default password.");
							pout.close();
					   		return null;
						}
					}
				}
				
   			   String status = ssf.getBackupstatus();
   			   // The time checks run only when the schedule is being enabled; a disabled or
   			   // missing status counts as a valid time.
   			   Boolean isValidBackupTime = (status != null && status.trim().equals("enabled"))? checkNextBackupTime(ssf, request) : true;

   			   // to validate configurations in BackUP SCheduling
   			    Boolean isValidConfiguration = true;
   			   // The three configuration checks are exclusive, so only the first failing one sets
   			   // the form's error text. The old calendar schedule is deleted only when all of them
   			   // pass, just before saveScheduleDetails builds the new one.
   			   if (status != null && status.trim().equals("enabled") && isValidBackupTime)
   			   {
   				   if (ssf.getNotifyPassword().equalsIgnoreCase("Yes") && (ssf.getPasswordMailto() == null || "".equals(ssf.getPasswordMailto().trim()))) {
   				   		logger.log(Level.INFO, "PasswordMailto shouldn't be empty while Notify password update enalbed");
   				   		ssf.updateErrorMsg("PasswordMailto shouldn't be empty while Notify password update enalbed");
		   			    isValidConfiguration = false;
   				   }
   				   else if(!ssf.isAttachmentEnabled() && !ssf.isDatabaseEnabled()) {
   				   		logger.log(Level.INFO, " Backup type not found , kindly choose backuptype .");
    					ssf.updateErrorMsg(" Backup type not found , kindly choose backuptype .");
    					isValidConfiguration = false;
   				   }
   				   else if (ssf.getMailto() == null || "".equals(ssf.getMailto().trim())) { 
   				   		logger.log(Level.INFO, "Mailto shouldn't be empty,Kindly provide the mailId");
    					ssf.updateErrorMsg("Mailto shouldn't be empty,Kindly provide the mailId");
    					isValidConfiguration = false;
   				   }
   				   else{ 
   				   		// The enabled path removes the existing "BackupSchedule" rows so
   				   		// CalendarScheduler can create a fresh schedule. The disabled path never
   				   		// reaches this and instead marks the Task_Input row in
   				   		// disableBackupSchedule.
   				   		deleteExistingCalendarSchedules();
   				   }
   			    	
   			   }
   			   // The && chain short-circuits, so nothing is saved unless both validations passed,
   			   // and a false from saveScheduleDetails also leads to the error reply.
   			   if (isValidBackupTime && isValidConfiguration && saveScheduleDetails("BackupSchedule", ssf, request)) {
   				   // setScheduleGlobalInfo stores NEXTBACKUPTIME on the request, and the success
   				   // message reads that attribute two steps later, so this call must come first.
   				   setScheduleGlobalInfo(request, ssf);
				   // populate audit log for edit backup schedule
   				   List<FieldDiff> historyDiffValues = getBackupDetailsFieldDiffFromFormForHistory(oldForm, ssf, request);
   				   // The audit entry is logged as an edit of backup_schedule with id 1, carrying
   				   // only the fields whose values differ.
   				   AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "backup_schedule", 1L, null, null, true));

   				   message = "success#" + request.getAttribute("NEXTBACKUPTIME");
   			   }
   			   else {
   			   		// The reply is the form's own error text when a check set one, for example
   			   		// "errorNextBackupTime#..." from checkNextBackupTime, and a generic error
   			   		// otherwise.
   			   		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					if (ssf.viewErrorMsg() != null) {
						message = ssf.viewErrorMsg();
					} else {
						message = "error#Unable to save the schedule settings...";
					}
				}
			}
			else {
				pout.print("error#Backup location can't be empty...");
				pout.close();
	   			return null;
			}
			pout.print(message);
			pout.close();
	   		return null;
   		}
   		else if ("delete_backup".equals(module)) {
   			if (!"post".equalsIgnoreCase(request.getMethod())) {
   		   		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return mapping.findForward("AuthError");
   		   	}
			PrintWriter pout = response.getWriter();
			// The raw backup_ids parameter is handed to AdminUtil.deleteBackup, and its boolean
			// result picks the "success#" or "error#" reply.
			String backup_ids = request.getParameter("backup_ids");
			String message = null;
			if(AdminUtil.getInstance().deleteBackup(backup_ids)) {
				message = "success#Deleted successfully";
			} else {
				message = "error#Unable to delete the selected backup file(s)...";
			}
			pout.print(message);
			pout.close();
	   		return null;
   		}
   		else {
			// Any other module value, including none, falls back to the schedule page: past
			// backups, stored settings, and next and last run times are put on the request before
			// forwarding.
			module = "BackupSchedule";
			request.setAttribute("DETAILED_INFO", getBackupDetailInfo());
			getConfiguredScheduleDetails(ssf, request);
			setScheduleGlobalInfo(request, ssf);
   		}
   		return mapping.findForward(module);
   }
 	
	/**
	 * Returns the two sub-schedule ids of the first Composite row for the given schedule, as
	 * {SUB_SCHEDULE_ID1, SUB_SCHEDULE_ID2}, or null when no such row exists.
	 */
	public Long[] getScheduleIDs(Long sc_id) throws Exception {
		Long[] l = new Long[2];
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Composite"));
		Column column = Column.getColumn("Composite", "SCHEDULE_ID");
		Criteria cri = new Criteria(column, sc_id, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("Composite", "*"));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if (dObject.containsTable("Composite")) {
			Iterator it = dObject.getRows("Composite");
			if(it.hasNext()) {
				Row compositeRow = (Row) it.next();
				l[0] = (Long) compositeRow.get("SUB_SCHEDULE_ID1");
				l[1] = (Long) compositeRow.get("SUB_SCHEDULE_ID2");
				return l;
			}
		}
		return null;
	}
	/**
	 * The inner join on SCHEDULE_ID means a schedule without a Periodic row yields an empty
	 * DataObject, which getPeriodicDetails checks before reading.
	 */
	private DataObject getPeriodicDO(Long schedule_id) throws Exception {
		String table0 = "Schedule";
		String table1 = "Periodic";

		SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
		sq.addSelectColumn(Column.getColumn(table0, "*"));
		sq.addSelectColumn(Column.getColumn(table1, "*"));

		Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_ID"),
				schedule_id, QueryConstants.EQUAL);
		sq.setCriteria(c);

		String[] base = { "SCHEDULE_ID" };
		Join j0 = new Join(table0, table1, base, base, Join.INNER_JOIN);
		sq.addJoin(j0);

		DataObject periodicDO = DataAccessUtil.getInstance().get(sq);
		return periodicDO;
	}

	/**
	 * Fills the form from storage: first the timing fields from the Periodic row, then the
	 * BACKUPSCHEDULE settings and the configured password.
	 */
	private void getConfiguredScheduleDetails(BackupScheduleForm form,
			HttpServletRequest request) throws Exception {
		Long sc_id = getScheduleID();
		getPeriodicDetails(form, sc_id, request);
		setGlobalInformation(form);
	}

	/**
	 * Reads every BACKUPSCHEDULE row of GlobalConfig except the file size and file count
	 * parameters, and copies each known parameter onto its form field. Unknown parameters are
	 * ignored. The password is set only when at least one row was found.
	 */
	private void setGlobalInformation(BackupScheduleForm form) throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
		Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BACKUPSCHEDULE", QueryConstants.EQUAL);

		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),
			new String[] {"BACKFILESIZE", "ALLOWED_NO_OF_FILES"}, QueryConstants.NOT_IN);
		c = c.and(c1);
		sqi.setCriteria(c);
		DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData(sqi);
		if (dObject.containsTable("GlobalConfig")) {
			Iterator it = dObject.getRows("GlobalConfig");
			String attachment = "ATTACHMENT";
			String database = "DATABASE";
			String backupdir = "BACKUPDIR";
			String notifyto = "NOTIFYTO";
			String status = "STATUS";
			String cleanup = "CLEANUP";
			String notifypassword = "NOTIFYPASSWORD";

			while(it.hasNext())
			{
				Row configRow = (Row) it.next();
				String param = (String) configRow.get("PARAMETER");
				String value = (String) configRow.get("PARAMVALUE");
				// A non-null attachment or database field is what saveGlobalInformation later
				// treats as selected, so a "false" row leaves the field unset instead of clearing
				// it.
				if (attachment.equals(param)) {
					if("true".equals(value.trim())) {
						form.setAttachment("attachment");
					}
				}
				else if (database.equals(param)) {
					if("true".equals(value.trim())) {
						form.setDatabase("database");
					}
				}
				else if (backupdir.equals(param)) {
					form.setBackupLocation(value);
				}
				else if (notifyto.equals(param)) {
					form.setMailto(value);
				}
				else if (status.equals(param)) {
					form.setBackupstatus(value);
				}
				else if (cleanup.equalsIgnoreCase(param)) {
					form.setCleanupInterval(value);
				}
				else if (notifypassword.equalsIgnoreCase(param)) {
					form.setPasswordMailto(value);
				}
			}
			form.setBackupPassword(new BackUpRestorePasswordProvider().getScheduledBackupConfiguredPassword());
		}
	}

	/**
	 * TIME_PERIOD holds the interval in hours, and the page shows it as whole days. The start date
	 * gives the hour, minute and date shown in the server's default zone, and a missing start date
	 * falls back to the current time.
	 */
	private void getPeriodicDetails(BackupScheduleForm ssf, Long sc_id , HttpServletRequest request) throws Exception {

		DataObject periodicDo =  getPeriodicDO(sc_id);
		if (!periodicDo.isEmpty()) {
			Row periodicRow = periodicDo.getFirstRow("Periodic");
			Long interval = (Long) periodicRow.get("TIME_PERIOD");
			Date date = (Date) periodicRow.get("START_DATE");
			logger.log(Level.INFO, "SSL Date = {0}", date);
			if (date == null) {
				date = new Date();
			}
			if (date != null) {
				GregorianCalendar cal = new GregorianCalendar(Locale.US);
				cal.setTime(date);
				ssf.setHours("" + cal.get(Calendar.HOUR_OF_DAY));
				ssf.setMinutes("" + cal.get(Calendar.MINUTE));
			}

			if (interval.toString() != null) {
				long inter = interval.longValue();
				// Integer division drops partial days: 72 hours gives "3" and 30 hours gives "1",
				// matching saveScheduleDetails, which stores days multiplied by 24.
				ssf.setDays("" + inter/(24));
				GregorianCalendar cal = new GregorianCalendar(Locale.US);
				cal.setTime(date);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				logger.log(Level.INFO, "SSL Interval = " + format.format(cal.getTime()));
				ssf.setBackupStartDate(format.format(cal.getTime()));	
			}
		}
	
		// CurrentDate, today in yyyy-MM-dd form, is set whether or not a stored schedule was
		// found.
		Date date = new Date();
		System.out.println("dateeeeeeeeeee " + date);
		GregorianCalendar cal = new GregorianCalendar(Locale.US);
		cal.setTime(date);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		request.setAttribute("CurrentDate", format.format(cal.getTime()));
		request.setAttribute("CurrentDate", format.format(cal.getTime()));
	}
	
	/**
	 * Returns the SCHEDULE_ID of the first Schedule row named "BackupSchedule", or null when none
	 * exists.
	 */
	private Long getScheduleID() throws Exception {
		Long sc_id = null;
		Column column = Column.getColumn("Schedule", "SCHEDULE_NAME");
		Criteria cri = new Criteria(column, "BackupSchedule", QueryConstants.EQUAL);
		DataObject dObject = DataAccessUtil.getInstance().get("Schedule", cri);
		if (dObject.containsTable("Schedule")) {
			Iterator it = dObject.getRows("Schedule");
			if(it.hasNext())
			{
				Row scheduleRow = (Row) it.next();
				sc_id = (Long) scheduleRow.get("SCHEDULE_ID");
			}
		}
		return sc_id;
	}

	/**
	 * A disabled status marks the existing task, and any other status builds a new periodic
	 * schedule from the form. In both cases the global settings are saved afterwards. Any
	 * exception is logged and turned into false. The isCommonNotification thread-local flag covers
	 * the whole save and is removed in finally so it does not stay on the thread after this call.
	 */
	private boolean saveScheduleDetails(String scheduleName, BackupScheduleForm ssf , HttpServletRequest request) throws Exception {
		try {
			MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
			String status = ssf.getBackupstatus();
			if (status!= null && status.trim().equals("disabled")) {
				disableBackupSchedule();
			}
			else {
				int days = Integer.parseInt(ssf.getDays());
				int hours = Integer.parseInt(ssf.getHours());
				int minutes = Integer.parseInt(ssf.getMinutes());
				// The product in minutes is only checked for being positive, so days of 0 or less
				// return false before anything is scheduled.
				long schedule = days * 24 * 60;
				if(schedule <= 0 ){
					logger.log(Level.INFO, "Invalid time : {0}", schedule);
					return false;
				}
				Long conversionFactor = 0L;
				// The start time is shifted by the server zone offset plus the
				// clientTimeZoneOffset parameter, both in milliseconds. Example: a server offset
				// of 19800000 and a client value of -3600000 add 16200000 ms. A missing or
				// non-numeric parameter throws, and the catch returns false.
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
					TimeZone timezone = TimeZone.getDefault();
					Long serverTimeZoneOffset =  new Long(timezone.getOffset(new Date().getTime())); 
					Long clientTimeZoneOffset = Long.parseLong(request.getParameter("clientTimeZoneOffset"));
					 conversionFactor = serverTimeZoneOffset + clientTimeZoneOffset;
				}
				Hashtable hash = new Hashtable(5);
				hash.put("schedule_name", scheduleName);
				// The interval is stored in hours, so 2 days becomes 48, which getPeriodicDetails
				// divides back by 24.
				hash.put("schedule_interval", new Long(days*24));
				GregorianCalendar cal = new GregorianCalendar(Locale.US);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				// The yyyy-MM-dd start date is parsed in the server's default zone, then hour and
				// minute come from the form and seconds are zeroed. Hours 2 and minutes 30 give
				// 02:30:00 on that date before the offset shift.
				cal.setTime(format.parse(ssf.getBackupStartDate()));
				cal.set(Calendar.HOUR_OF_DAY,hours);
				cal.set(Calendar.MINUTE,minutes);
				cal.set(Calendar.SECOND, 0);

				Long time = cal.getTime().getTime() + conversionFactor; 
				hash.put("START_DATE",new Timestamp(time));
				CalendarScheduler.HandleBackupScheduling(hash); 
			}
			// The global settings are written for both enabled and disabled saves, after the
			// schedule itself.
			saveGlobalInformation(ssf);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while saving the Backup Schedule", e);
			return false;
		} 
		finally {
			MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
		}
		return true;
	}

	/**
	 * Sets ADMIN_STATUS to 4 on the first Task_Input row joined to the "BackupSchedule" schedule
	 * and persists it. When no such row exists nothing changes.
	 */
	private void disableBackupSchedule() throws Exception {

		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
		sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));
		String[] base = {"SCHEDULE_ID"};
		Join j0 = new Join("Task_Input", "Schedule", base, base, Join.INNER_JOIN);
		sqi.addJoin(j0);
		Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", QueryConstants.EQUAL);
		sqi.setCriteria(c);
		DataObject dObject = DataAccessUtil.getInstance().get(sqi);
		if(dObject.containsTable("Task_Input"))	{
			Iterator it = dObject.getRows("Task_Input");
			if(it.hasNext()) {
				Row taskInputRow = (Row) it.next();
				taskInputRow.set("ADMIN_STATUS",new Integer(4));
				dObject.updateRow(taskInputRow);
				ResourcesUtil.getInstance().update(dObject);
			}
		}
	}

	/**
	 * Updates or adds each BACKUPSCHEDULE row from the form on one DataObject and persists it with
	 * a single call. It then changes the password if needed and writes a system log entry.
	 * backupBuf gathers the human-readable summary of what was saved for that log.
	 */
	private void saveGlobalInformation(BackupScheduleForm bsf) throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
		Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BACKUPSCHEDULE", QueryConstants.EQUAL);

		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),
			new String[] {"BACKFILESIZE", "ALLOWED_NO_OF_FILES", "DAILYPGBACKUP", "IS_DB_CORRUPTED"}, QueryConstants.NOT_IN);
		c = c.and(c1);
		sqi.setCriteria(c);
		DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData(sqi);
		c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NOTIFYTO", QueryConstants.EQUAL);
		Row notifyto = dObject.getRow("GlobalConfig", c);
		// status turns true once an existing NOTIFYTO or STATUS row is modified. It then selects
		// ResourcesUtil.update for the whole DataObject, and otherwise addAllHelpdeskData for the
		// new rows.
		boolean status = false;
		StringBuilder backupBuf = new StringBuilder();
		String bkstatus = bsf.getBackupstatus();
		backupBuf.append("Status: ").append("\"").append(bkstatus).append("\"");
		// Only an enabled save writes the mail list, folder, backup types and cleanup interval. A
		// disabled save touches just the status, the password mail list and the log.
		if(bkstatus != null && bkstatus.trim().equals("enabled"))
		{
			if (notifyto != null){
				status = true;
				notifyto.set("PARAMVALUE",bsf.getMailto());
				dObject.updateRow(notifyto);
			}
			else {
				notifyto = new Row("GlobalConfig");
				notifyto.set("CATEGORY", "BACKUPSCHEDULE");
				notifyto.set("PARAMETER", "NOTIFYTO");
				notifyto.set("PARAMVALUE",bsf.getMailto());
				dObject.addRow(notifyto);
			}
			backupBuf.append("\nNotify to: ").append("\"").append(bsf.getMailto()).append("\"");
			c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "BACKUPDIR", QueryConstants.EQUAL);
			Row backupdir = dObject.getRow("GlobalConfig", c);
			// An existing BACKUPDIR row with a blank location falls back to a "backup" folder
			// beside the parent of the user directory. execute already refuses a blank location,
			// so from that path the posted value is stored.
			if (backupdir != null){
				if(bsf.getBackupLocation() != null && !(bsf.getBackupLocation().trim()).equals("")) {
					backupdir.set("PARAMVALUE",bsf.getBackupLocation());
				}
				else {
					backupdir.set("PARAMVALUE",new File(ResourcesUtil.getUserDir()).getParent() + File.separator + "backup");
				}
				dObject.updateRow(backupdir);
			}
			else {
				backupdir = new Row("GlobalConfig");
				backupdir.set("CATEGORY", "BACKUPSCHEDULE");
				backupdir.set("PARAMETER", "BACKUPDIR");
				backupdir.set("PARAMVALUE",bsf.getBackupLocation());
				dObject.addRow(backupdir);
			}
			backupBuf.append("\nBackup Location: ").append("\"").append(bsf.getBackupLocation()).append("\"");
			c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ATTACHMENT", QueryConstants.EQUAL);
			Row attachment = dObject.getRow("GlobalConfig", c);
			// An existing row gets the string "true" or "false" based on whether the field is
			// null, while a new row gets the value of isAttachmentEnabled.
			if (attachment != null){
				if(bsf.getAttachment() != null) {
					attachment.set("PARAMVALUE", "true");
					backupBuf.append("\nAttachment : ").append("\"true\"");
				}
				else {
					attachment.set("PARAMVALUE", "false");
					backupBuf.append("\nAttachment : ").append("\"false\"");
				}
				dObject.updateRow(attachment);
			}
			else {
				attachment = new Row("GlobalConfig");
				attachment.set("CATEGORY", "BACKUPSCHEDULE");
				attachment.set("PARAMETER", "ATTACHMENT");
				attachment.set("PARAMVALUE",bsf.isAttachmentEnabled());
				dObject.addRow(attachment);
				backupBuf.append("\nAttachment : ").append("\""+bsf.isAttachmentEnabled()+"\"");
			}
			c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DATABASE", QueryConstants.EQUAL);
			Row database = dObject.getRow("GlobalConfig", c);
			if (database != null){
				if(bsf.getDatabase() != null) {
					database.set("PARAMVALUE", "true");
					backupBuf.append("\nDatabase : ").append("\"true\"");
				}
				else {
					database.set("PARAMVALUE", "false");
					backupBuf.append("\nDatabase : ").append("\"false\"");
				}
				dObject.updateRow(database);
			}
			else {
				database = new Row("GlobalConfig");
				database.set("CATEGORY", "BACKUPSCHEDULE");
				database.set("PARAMETER", "DATABASE");
				database.set("PARAMVALUE",bsf.isDatabaseEnabled());
				dObject.addRow(database);
				backupBuf.append("\nDatabase : ").append("\""+bsf.isDatabaseEnabled()+"\"");
			}

			c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLEANUP", QueryConstants.LIKE, false);
			Row cleanupInterval = dObject.getRow("GlobalConfig", c);
			backupBuf.append("\nCleanup Interval : ").append(bsf.getCleanupInterval());
			// The cleanup value is written as given, blank included, and a new row also gets a
			// description of what the interval means.
			if(cleanupInterval == null) {
				cleanupInterval = new Row("GlobalConfig");
				cleanupInterval.set("CATEGORY", "BACKUPSCHEDULE");
				cleanupInterval.set("PARAMETER", "CLEANUP");
				cleanupInterval.set("PARAMVALUE",bsf.getCleanupInterval());
				cleanupInterval.set("DESCRIPTION","Backup data older than the mentioned days will be automatically deleted.");
				dObject.addRow(cleanupInterval);
			}
			else {
				cleanupInterval.set("PARAMVALUE",bsf.getCleanupInterval());
				dObject.updateRow(cleanupInterval);
			}
		}

		c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "STATUS", QueryConstants.EQUAL);
		Row bstatus = dObject.getRow("GlobalConfig", c);
		// An existing STATUS row takes the form's status. When no row exists, one is added with
		// the value "enabled".
		if (bstatus != null){
			status = true;
			bstatus.set("PARAMVALUE",bsf.getBackupstatus());
			dObject.updateRow(bstatus);
		}
		else {
			bstatus = new Row("GlobalConfig");
			bstatus.set("CATEGORY", "BACKUPSCHEDULE");
			bstatus.set("PARAMETER", "STATUS");
			bstatus.set("PARAMVALUE",("enabled"));
			dObject.addRow(bstatus);
		}

		c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NOTIFYPASSWORD", QueryConstants.EQUAL);
		Row notifypassword = dObject.getRow("GlobalConfig", c);
		// The password mail list is written only when notification is "Yes"; otherwise the stored
		// list is left as it was. getNotifyPassword must not be null here.
		if (bsf.getNotifyPassword().equalsIgnoreCase("Yes")) {
			if (notifypassword != null) {
				notifypassword.set("PARAMVALUE", bsf.getPasswordMailto());
				dObject.updateRow(notifypassword);
			}
			else {
				notifypassword = new Row("GlobalConfig");
				notifypassword.set("CATEGORY", "BACKUPSCHEDULE");
				notifypassword.set("PARAMETER", "NOTIFYPASSWORD");
				notifypassword.set("PARAMVALUE", bsf.getPasswordMailto());
				dObject.addRow(notifypassword);
			}
		}
		// The settings are persisted before the password step, so a failure while changing the
		// password leaves them saved even though saveScheduleDetails then returns false.
		if(status) {
			ResourcesUtil.getInstance().update(dObject);
		}
		else {
			MDHSettings.getInstance().addAllHelpdeskData(dObject);
		}

		// the backup password is updated only when the schedule is enabled
		if(bkstatus != null && bkstatus.trim().equals("enabled")) {
			String newBackupPassword = bsf.getBackupPassword();
			if (newBackupPassword != null) {
				newBackupPassword = newBackupPassword.trim();
				if (!newBackupPassword.equals("")) {
					newBackupPassword = SecurityUtil.getInstance().decryptDataWithRSA(newBackupPassword);
				}
				
				if (!(new BackUpRestorePasswordProvider().getScheduledBackupConfiguredPassword().equals(newBackupPassword))) {
					updateScheduledBackupPassword(newBackupPassword);
					backupBuf.append("\nBackup Password updated.");
					
					if (bsf.getNotifyPassword().trim().equalsIgnoreCase("Yes") &&
							sendNotificationForBackupPasswordUpdate(true, bsf.getPasswordMailto(), newBackupPassword, false)) {
						backupBuf.append("\nNotification for password update sent to the configured email addresses.");
					}
				}
			}
		}
		
		// A system log entry is written on every save, holding the status and, for enabled saves,
		// the details gathered above.
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Backup Scheduling", backupBuf.toString(), "", 2, 2);
	}

	
	/**
	 * Removes every Schedule row named "BackupSchedule" through ResourcesUtil, so the next
	 * CalendarScheduler call starts from no schedule.
	 */
	private void deleteExistingCalendarSchedules()throws Exception{
		Criteria c = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),"BackupSchedule",QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(c);
	}

	
	/**
	 * Puts NEXTBACKUPTIME, FORMATTEDNEXTBACKUPTIME and LASTBACKUPTIME on the request. For an
	 * enabled schedule it also rewrites the form's start date, hours and minutes to the next
	 * stored run in the user's time zone. Any exception is logged and swallowed, so attributes set
	 * before the failure stay and later ones are missing.
	 */
	private void setScheduleGlobalInfo(HttpServletRequest request, BackupScheduleForm ssf){
		
		try
		{
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
			sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));
			String[] base = {"SCHEDULE_ID"};
			Join j0 = new Join("Task_Input", "Schedule", base, base, Join.INNER_JOIN);
			sqi.addJoin(j0);
			Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", QueryConstants.EQUAL);
			sqi.setCriteria(c);
			DataObject dObject = DataAccessUtil.getInstance().get(sqi);

			// "-" is kept when the schedule is disabled, when no task row exists, or when the task
			// has no SCHEDULE_TIME. In those cases FORMATTEDNEXTBACKUPTIME stays null.
			String nextBackupTime = "-";
			String formattedDate = null;
			String status = ssf.getBackupstatus();
			if(status != null && status.trim().equals("enabled"))
			{
				if(dObject.containsTable("Task_Input")) {
					Iterator it = dObject.getRows("Task_Input");
					if(it.hasNext()) {
						Row taskInputRow = (Row) it.next();
						if(taskInputRow.get("SCHEDULE_TIME") != null) {
							Date date = new Date(((Timestamp)(taskInputRow.get("SCHEDULE_TIME"))).getTime());
							nextBackupTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), date.getTime(), "N/A");
							String userDateFormat = ServiceDeskUtil.getTimeFormatForUser(ServiceDeskUtil.getInstance().getUserId());
							SimpleDateFormat originalFormat = new SimpleDateFormat(userDateFormat);
							SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							// The user-formatted string is parsed back with the same pattern and
							// reformatted as yyyy-MM-dd'T'HH:mm:ss, so the result carries only the
							// precision that the user's pattern shows.
							Date nextRunDate = originalFormat.parse(nextBackupTime);
							formattedDate = targetFormat.format(nextRunDate);

							String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId());
							TimeZone timeZone = TimeZone.getTimeZone(timeZoneCode);
							GregorianCalendar gC = new GregorianCalendar(timeZone);
							gC.setTime(new Date(date.getTime()));

							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
							format.setTimeZone(timeZone);

							String nextScheduleTime = format.format(gC.getTime());
							ssf.setBackupStartDate(nextScheduleTime);

							ssf.setHours("" + gC.get(Calendar.HOUR_OF_DAY));
							int minutes = gC.get(Calendar.MINUTE);
							// Minutes are rounded down to a multiple of five to match the page's
							// choices: 37 becomes 35, 40 stays 40.
							minutes = minutes % 5 == 0 ? minutes : (minutes / 5) * 5;
							ssf.setMinutes("" + minutes);
						}
						else{
							nextBackupTime = "-";
						}
					}
				}
			}
			
			request.setAttribute("NEXTBACKUPTIME", nextBackupTime);
            request.setAttribute("FORMATTEDNEXTBACKUPTIME", formattedDate);
			String lastBackupTime = "-";
			sqi = new SelectQueryImpl(Table.getTable("BackupSchedule"));
			Column allColumns = Column.getColumn("BackupSchedule", "*");
			sqi.addSelectColumn(allColumns);
			// Sorting BACKUPID in descending order puts the newest backup first, and only that row
			// is read. Its column at position 3 is taken as epoch milliseconds.
			SortColumn sc = new SortColumn(Column.getColumn("BackupSchedule", "BACKUPID"), false);
			sqi.addSortColumn(sc);
			logger.log(Level.FINE, "QUERY = {0}", RelationalAPI.getInstance().getSelectSQL(sqi));
			dObject = DataAccessUtil.getInstance().get(sqi);
			logger.log(Level.FINE, "DATAOBJECT = {0}", dObject);
			if (dObject.containsTable("BackupSchedule")) {
				Iterator it = dObject.getRows("BackupSchedule");
				if (it.hasNext()) {
					Row backupRow = (Row) it.next();
					if (backupRow.get(3) != null) {
						Long lastBackupMillis = (Long) backupRow.get(3);
						lastBackupTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), lastBackupMillis, "N/A");
					}
				}
			}
			request.setAttribute("LASTBACKUPTIME", lastBackupTime);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while setting backup schedule Global Info", e);
		}
	}

	/**
	 * Builds one map per BackupSchedule row, newest CREATEDDATE first and limited by the range set
	 * below, with path, names, creation time, status, version, id and password. Any exception is
	 * logged and the rows collected so far are returned.
	 */
	private Vector getBackupDetailInfo() {
		Vector v = new Vector();
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("BackupSchedule"));
			sqi.addSelectColumn(Column.getColumn("BackupSchedule", "*"));
			SortColumn sc = new SortColumn(Column.getColumn("BackupSchedule", "CREATEDDATE"), false);
			sqi.addSortColumn(sc);

			Range range = new Range(1, 0);
			sqi.setRange(range);

			DataObject DO = DataAccessUtil.getInstance().get(sqi);
			if(DO.containsTable("BackupSchedule")) {
				Iterator it1 = DO.getRows("BackupSchedule");
				while(it1.hasNext()) {
					HashMap hash = new LinkedHashMap();
					Row row = (Row) it1.next();
					String filepath = row.get("BACKUPFILEPATH").toString();
					// BACKUPFILEPATH holds a folder followed by comma-separated file names:
					// "dir/a.zip,b.zip" gives folder "dir" and names "a.zip" and "b.zip". A value
					// without a separator makes substring throw, which ends the loop through the
					// outer catch.
					String backupdir = filepath.substring(0,filepath.lastIndexOf(File.separator));
					String allfilenames = filepath.substring(filepath.lastIndexOf(File.separator)+1);
					String filenames[] = allfilenames.split(",");
					boolean isfound = false;
					int num_of_files = filenames.length;
					// isfound ends true only if every listed file exists. The first missing file
					// sets it false and stops the loop.
					for(int k=0 ; k<num_of_files ; k++){
						if(!(new File(backupdir + File.separator + filenames[k])).exists()){
							isfound = false;
							break;
						}
						isfound = true;
					}
					File file = new File(backupdir);
					hash.put("FILE_PATH", file.getCanonicalPath() + File.separator + allfilenames);
					hash.put("FILE_NAME", allfilenames);
					hash.put("CREATED_TIME", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) row.get("CREATEDDATE"), "N/A"));
					// Status choice: with all parts present, the stored STATUS is shown.
					// Otherwise, if the whole path exists as one file, its own name and the stored
					// status are shown. Failing that, a stored "OK" is shown as "File Not Found",
					// and any other stored status is shown unchanged.
					if(isfound) {
						hash.put("STATUS",row.get("STATUS"));
					}
					else if((new File(row.get("BACKUPFILEPATH").toString())).exists()) {
						hash.put("FILE_NAME", ((new File(row.get("BACKUPFILEPATH").toString())).getName()));
						hash.put("STATUS",row.get("STATUS"));
					}
					else if((row.get("STATUS").toString()).equals("OK")) {
						hash.put("STATUS","File Not Found");
					}
					else {
						hash.put("STATUS",row.get("STATUS").toString());
					}
					

					hash.put("VERSION",row.get("VERSION"));
					hash.put("BACKUPID",row.get("BACKUPID"));
					String backupPassword = (String) row.get("PASSWORD");
					// A null stored password becomes an empty string so the page always gets a
					// String.
					if (backupPassword == null) {
						backupPassword = "";
					}
					hash.put("PASSWORD",backupPassword);

					v.add(hash);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while getting Backup Details", e);
		}
		return v;
	}

	/**
	 * Overwrites DOMAINPASSWORD on the PasswordInfo row whose id is stored as text in GlobalConfig
	 * under category SCHEDULE_BACKUP_PASSWORD and parameter "-". A blank password is refused with
	 * a log line. A missing or blank id only logs, leaving the old password in place.
	 */
	private void updateScheduledBackupPassword(String passwordString) throws Exception {
		passwordString = passwordString.trim();
		if ("".equals(passwordString)) {
			logger.log(Level.SEVERE, "Empty password cannot be updated for scheduled backup.");
			return;
		}
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
		Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SCHEDULE_BACKUP_PASSWORD", QueryConstants.EQUAL);
		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "-", QueryConstants.EQUAL);
		c = c.and(c1);
		sqi.setCriteria(c);
		DataObject dob = MDHSettings.getInstance().getAllHelpdeskData(sqi);
		String passwordIdStr =  null;
		if(dob.size("GlobalConfig") != -1) {
			passwordIdStr = (String) dob.getFirstValue("GlobalConfig", "PARAMVALUE");
		}
		if (passwordIdStr != null && !"".equals(passwordIdStr.trim())) {
			SelectQuery passwordSq = new SelectQueryImpl(Table.getTable("PasswordInfo"));
			passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "PASSWORDID"));
			passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "DOMAINPASSWORD"));
			// A stored id that is not a number makes parseLong throw, which reaches
			// saveScheduleDetails and makes the save report failure.
			Criteria passwordCr = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), Long.parseLong(passwordIdStr), QueryConstants.EQUAL);
			passwordSq.setCriteria(passwordCr);
			DataObject passwordDO = DataAccessUtil.getInstance().get(passwordSq);
			if (passwordDO != null) {
				Row passwordRow = passwordDO.getFirstRow("PasswordInfo");
				passwordRow.set("DOMAINPASSWORD", passwordString);
				passwordDO.updateRow(passwordRow);
				ResourcesUtil.getInstance().update(passwordDO);
			}
		}
		else {
			logger.log(Level.SEVERE, "Cannot update scheduled backup password. Please restart the server to reset the password to the default password.");
		}
	}

	/**
	 * Creates a PasswordInfo row and fills its generated PASSWORDID before adding it, so the id is
	 * known in time to store it in GlobalConfig. It is stored under the same category and "-"
	 * parameter that updateScheduledBackupPassword looks up.
	 */
	public void addScheduledBackupPassword(String passwordString) throws Exception {
		DataObject passwordDO = new WritableDataObject();
		Row pwdRow = new Row("PasswordInfo");
		pwdRow.set("DOMAINPASSWORD", passwordString);
		passwordDO.addRow(pwdRow);
		passwordDO = DataAccess.fillGeneratedValues(passwordDO);
		Row passwordRow = passwordDO.getRow("PasswordInfo");
		Long passwordId = (Long) passwordRow.get("PASSWORDID");
		ResourcesUtil.getInstance().getPersistenceLite().add(passwordDO);
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("-", "SCHEDULE_BACKUP_PASSWORD",passwordId.toString());
	}
	
	
	/**
	 * Mails a password-change notice naming who made the change, "System" when isSystem is set. It
	 * goes to the current user when requested and to each comma-separated address in mailIdList.
	 * Returns true only if at least one mail was sent and no exception followed. Any failure
	 * resets the result to false even after earlier mails went out.
	 */
	public boolean sendNotificationForBackupPasswordUpdate(boolean includeCurrentlyLoggedInUser, String mailIdList, String backupPassword, boolean isSystem) throws Exception {
		String toAddress = null;
		boolean notificationStatus = false;
		Long curUser = ServiceDeskUtil.getInstance().getUserId();
		String curUserName = null;
		if(isSystem){
			curUserName = "System";
		}
		else{
			curUserName = ServiceDeskUtil.getInstance().getUserName(curUser);
		}
		if (includeCurrentlyLoggedInUser) {
			toAddress = ServiceDeskUtil.getInstance().getUserEMailID(curUser);
		}
		logger.log(Level.FINE, "Initiator recipient email: {0}, mailing list : {1}", new Object[]{toAddress, mailIdList});
		String productName = ServiceDeskUtil.getInstance().getProductName();
		if (!RebrandUtil.getInstance().isRebrand()) {
			// Outside rebranded builds the product name is expected to contain the fixed prefix,
			// and only the text after it is used in the title and body.
			productName = productName.split("AdventNet ")[1];
		}
		String emailTitle = "Backup password updated in "+productName;
		StringBuilder emailContent = new StringBuilder();
		emailContent.append("<html>");
		
		emailContent.append("<title>").append(emailTitle).append("</title>");
		emailContent.append("<body>");
		emailContent.append("Hi {email_recipient},").append("<br><br>");
		emailContent.append("Backup Password Updated.").append("Get the latest password from ").append(curUserName);
		emailContent.append("<br><br>You will need to use this password to access the scheduled and manual backup files generated in ").append(productName);
		emailContent.append("<br><br>Thanks");
		emailContent.append("</body>").append("</html>");

		try {
			if (toAddress != null) {
				// The greeting uses the part before "@". An address without "@" makes indexOf
				// return -1, substring throws, and the generic catch reports failure.
				String recipient = toAddress.substring(0, toAddress.indexOf("@"));
				NotificationFactory.getInstance().sendMailNotification(toAddress, emailTitle, emailContent.toString().replace("{email_recipient}", recipient), null, "text/html", null);
				notificationStatus = true;
			}
			if (mailIdList != null && !"".equals(mailIdList.trim())) {
				String[] emailIds = mailIdList.split(",");
				for (String emailId : emailIds) {
					String recipient = emailId.substring(0, emailId.indexOf("@"));
					// An address equal to the current user's is skipped so that user is not mailed
					// twice. The comparison is exact, and split keeps any spaces after the commas,
					// so a spaced entry counts as a different address.
					if (!emailId.equals(toAddress)) {
						NotificationFactory.getInstance().sendMailNotification(emailId, emailTitle, emailContent.toString().replace("{email_recipient}", recipient), null, "text/html", null);
						notificationStatus = true;
					}
				}
			}
		}
		catch (ServiceDeskException sde) {
			notificationStatus = false;
			if (sde.getErrorCode() == 18010) {      //OUTGOING NOT CONFIGURED
				logger.log(Level.INFO, "Outgoing mail not configured. Hence unable to send notification for password update.");
			}
			else{
				logger.log(Level.SEVERE, "Exception while trying to send notification for password update", sde);
			}
		}
		catch (Exception e) {
			notificationStatus = false;
			logger.log(Level.SEVERE, "Exception while trying to send notification for password update", e);
		}
		if (!notificationStatus) {
			logger.log(Level.WARNING, "No notification emails sent to notify password change.");
		}
		return notificationStatus;
	}
	
	
	/**
	 * Compares the listed bean properties of the old and new forms through their getters and
	 * returns one FieldDiff per changed field, then one for a changed start time. String.valueOf
	 * turns a null value into "null". HashMap iteration gives no fixed order, so the diffs come
	 * back in no guaranteed order.
	 */
	private List<FieldDiff> getBackupDetailsFieldDiffFromFormForHistory(BackupScheduleForm oldForm, BackupScheduleForm newForm, HttpServletRequest request) throws Exception {
		List<FieldDiff> historyDiffValues = new ArrayList<>();
		HashMap<String, String> beanToApiFieldMap = new HashMap<String, String>() {{
			put("backupstatus", "backup_status");
			put("mailto", "mail_to");
			put("notifyPassword", "notify_password");
			put("attachment", "attachment");
			put("database", "database");
			put("passwordMailto", "password_mail_to");
			put("backupLocation", "backup_location");
			put("cleanupInterval", "cleanup_interval");
			put("days", "days");
			put("backupPassword", "password");
		}};
		Iterator<String> iterateKeyMap = beanToApiFieldMap.keySet().iterator();
        while (iterateKeyMap.hasNext()) {
            String fieldName = iterateKeyMap.next();
            // PropertyDescriptor needs both a getter and a setter for each name; a property
            // missing either throws IntrospectionException out of the save.
            PropertyDescriptor oldPd = new PropertyDescriptor(fieldName, oldForm.getClass());
            PropertyDescriptor newPd = new PropertyDescriptor(fieldName, newForm.getClass());
            String oldValue = String.valueOf(oldPd.getReadMethod().invoke(oldForm));
            String newValue = String.valueOf(newPd.getReadMethod().invoke(newForm));
            // The new form holds the RSA-encrypted password as posted, while the old form holds
            // the configured one, so the new value is decrypted before comparing. A change is then
            // logged with both sides masked.
            if("backupPassword".equals(fieldName)){
                  newValue = SecurityUtil.getInstance().decryptDataWithRSA(newValue.trim());
            }
            if (!oldValue.equals(newValue)) {
	        	if("backupPassword".equals(fieldName)){
	                 newValue = "xxxxxxx";
	                 oldValue = "xxxxxxx";
	            }
	             else if ("notifyPassword".equals(fieldName)){
	                 // notifyPassword "Yes" is logged as "true" and any other value as "false". A
	                 // null attachment or database field, which String.valueOf turned into "null",
	                 // is logged as "false" and anything else as "true".
	                 oldValue = oldValue.equals("Yes") ? "true" : "false";
	                 newValue = newValue.equals("Yes") ? "true" : "false";
	             }
	             else if("attachment".equals(fieldName) || "database".equals(fieldName)){
	            	 oldValue = oldValue.equals("null") ? "false" : "true";
	            	 newValue = newValue.equals("null") ? "false" : "true";
	             }
	             else{
	            	 // For the remaining fields an empty string is logged as null so an empty
	            	 // value and a missing one look alike in the history.
	            	 oldValue = (oldValue != null && !oldValue.equals("")) ? oldValue : null;
				 	 newValue = (newValue != null && !newValue.equals("")) ? newValue : null;
	             }
                historyDiffValues.add(new FieldDiff(beanToApiFieldMap.get(fieldName), oldValue, newValue));
            }
        }
        
        // Both start times are computed exactly as saveScheduleDetails computes them, including
        // the client offset, so a change in date, hour or minute shows up as "backup_start_date".
        Long oldTime = getTimeMillis(oldForm, request);
        Long newTime = getTimeMillis(newForm, request);
        
        if(!oldTime.equals(newTime)) {
        	historyDiffValues.add(new FieldDiff("backup_start_date", oldTime, newTime));
        }
			
		return historyDiffValues;
	}
	
	/**
	 * Repeats the start-time computation of saveScheduleDetails for the given form: the yyyy-MM-dd
	 * date plus hours and minutes, seconds zeroed, shifted by the offsets in service-desk builds.
	 * All of days, hours, minutes and the start date must parse, or an exception is thrown.
	 */
	private Long getTimeMillis(BackupScheduleForm ssf, HttpServletRequest request) throws Exception {
		Long conversionFactor = 0L;
        int days = Integer.parseInt(ssf.getDays());
		int hours = Integer.parseInt(ssf.getHours());
		int minutes = Integer.parseInt(ssf.getMinutes());
		long schedule = days * 24 * 60;
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
			TimeZone timezone = TimeZone.getDefault();
			Long serverTimeZoneOffset = new Long(timezone.getOffset(new Date().getTime()));
			Long clientTimeZoneOffset = Long.parseLong(request.getParameter("clientTimeZoneOffset"));
			conversionFactor = serverTimeZoneOffset + clientTimeZoneOffset;
		}
		GregorianCalendar cal = new GregorianCalendar(Locale.US);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		cal.setTime(format.parse(ssf.getBackupStartDate()));
		cal.set(Calendar.HOUR_OF_DAY, hours);
		cal.set(Calendar.MINUTE, minutes);
		cal.set(Calendar.SECOND, 0);

		Long time = cal.getTime().getTime() + conversionFactor;
		return time;
	}

	/**
	 * Returns the SCHEDULE_TIME of the first "BackupSchedule" task plus one calendar day, or null
	 * when there is no task or no time. Date.setDate rolls over month and year ends, so the last
	 * day of a month moves to the first of the next.
	 */
	public Long getNextBackupTime() throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
		sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));
		String[] base = {"SCHEDULE_ID"};
		Join j0 = new Join("Task_Input", "Schedule", base, base, Join.INNER_JOIN);
		sqi.addJoin(j0);
		Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", QueryConstants.EQUAL);
		sqi.setCriteria(c);
		DataObject dObject = DataAccessUtil.getInstance().get(sqi);
		Long nextBackupTime = null;
		Iterator it = dObject.getRows("Task_Input");
		if (it.hasNext()) {
			Row taskInputRow = (Row) it.next();
			if (taskInputRow.get("SCHEDULE_TIME") != null) {
				Date date = new Date(((Timestamp) (taskInputRow.get("SCHEDULE_TIME"))).getTime());
				date.setDate(date.getDate() + 1);
				nextBackupTime = date.getTime();
			}
		}
		return nextBackupTime;
	}
	
	
	/**
	 * Builds the configured start time the way saveScheduleDetails does and rejects it with a
	 * "code#message" error on the form. On PostgreSQL it first checks the cleanup interval and the
	 * next stored run, then for every database it rejects a time already past. Returns true only
	 * when every check passes.
	 */
	public boolean checkNextBackupTime(BackupScheduleForm ssf, HttpServletRequest request) throws Exception {
		int hours = Integer.parseInt(ssf.getHours());
		int minutes = Integer.parseInt(ssf.getMinutes());

		Long conversionFactor = 0L;
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
			TimeZone timezone = TimeZone.getDefault();
			Long serverTimeZoneOffset = new Long(timezone.getOffset(new Date().getTime()));
			Long clientTimeZoneOffset = Long.parseLong(request.getParameter("clientTimeZoneOffset"));
			conversionFactor = serverTimeZoneOffset + clientTimeZoneOffset;
		}

		GregorianCalendar cal = new GregorianCalendar(Locale.US);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		cal.setTime(format.parse(ssf.getBackupStartDate()));
		cal.set(Calendar.HOUR_OF_DAY, hours);
		cal.set(Calendar.MINUTE, minutes);
		cal.set(Calendar.SECOND, 0);

		Long configuredTime = cal.getTime().getTime() + conversionFactor;
		if ("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
			String cleanUpInterval = ssf.getCleanupInterval();
			// A blank cleanup interval is accepted; otherwise it must be all digits and at least
			// 2. So "" passes, "1" and "-3" fail, and "7" passes.
			boolean isCleanUpIntervalValid = !(cleanUpInterval.isEmpty())
					?
					StringUtils.isNumeric(cleanUpInterval)
							?
							Integer.parseInt(cleanUpInterval) >= 2
							:
							false
					:
					true;
			if (!isCleanUpIntervalValid) {
				String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("backupschedule.postgres.delete.interval");
				logger.log(Level.INFO, "Invalid Cleanup Interval: {0}", errMsg);
				ssf.updateErrorMsg("errorInvalidCleanUpInterval#"+errMsg);
				return false;
			}
			// DAILYPGBACKUP is read as a number of days from now and is used only when no next run
			// is stored. For example, 1 with no task means a limit one day after the current
			// moment.
			String dailyPg = String.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("DAILYPGBACKUP", "BACKUPSCHEDULE"));
			Long nextBackup = getNextBackupTime();
			Long currentDate = new Date().getTime();
			Date date = null;
			if (nextBackup == null) {
				date = new Date();
				date.setDate(date.getDate() + Integer.parseInt(dailyPg));
				nextBackup = date.getTime();
			}
			// A configured time later than the next run is refused. While the current time is
			// still before that run it is reported as an invalid date. Once the current time has
			// passed it, the backup is reported as in progress. Times at or before the next run
			// fall through to the general check.
			if (configuredTime > nextBackup) {
				if (currentDate < nextBackup) {
					String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.backup.postgres.errmsg.invalidtimedateexception");
					logger.log(Level.INFO, "CurrentTime : {0} ConfiguredTime : {1} NextBackupTime: {2}", new Object[]{currentDate, configuredTime, nextBackup});
					ssf.updateErrorMsg("errorNextBackupTime#"+errMsg);
				} else {
					String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("backup.postgres.errormsg.backupinprogress");
					logger.log(Level.INFO, "The backup is already in progress");
					logger.log(Level.INFO, "CurrentTime : {0} ConfiguredTime : {1} NextBackupTime: {2}", new Object[]{currentDate, configuredTime, nextBackup});
					ssf.updateErrorMsg("errorBackupInProgress#"+errMsg);
				}
				return false;
			}
		}
		// For any database a configured time before the current moment is refused, so the first
		// run can never be in the past.
		if (configuredTime < System.currentTimeMillis()) {
			String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.errmsg.invalidtimedateexception");
			logger.log(Level.INFO, "Invalid time : {0}", configuredTime);
			ssf.updateErrorMsg("errorInvalidTime#"+errMsg);
			return false;
		}
		return true;
	}

}
