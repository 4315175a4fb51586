/*
 * Builds the Active Directory settings page after turning away demo builds and users who are
 * neither organization admins nor MSP account admins. For allowed users it gathers the AD
 * authentication state, whether any domain has OU or group import enabled, the full-sync and
 * delete-sync schedules with their next and previous run times, stored import details, and the
 * domains whose OUs have imported users. Nearly all of this goes into one JSONObject, stored as
 * the jsonResponse request attribute before forwarding to the ActiveDirectory page. The schedule
 * query is built by createSQLforPeriodicSchedule on first use and cached in the instance field sql
 * for later requests.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ActiveDirectoryAction {

	private static Logger logger = Logger.getLogger(ActiveDirectoryAction.class.getName());

	/**
	 * Cached query for the ADFullUserSyncSchedule schedule joined with its Periodic and Task_Input
	 * rows; null until the first execute call builds it.
	 */
	private SelectQueryImpl sql = null ;
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		JSONObject reqJSON = new JSONObject();
		ADAuthenticationUtil authUtil = null;
		boolean isADAuthentication = false;
		// Demo builds get a message for their edition and the page forward, without loading any AD
		// data.
		if (SDDataManager.getInstance().isDemoBuild()){
			logger.log(Level.INFO, "Disabling the feature for Demo Build... ");
			String errorMessage = "Active Directory Authentication is disabled for Online Demo version of CalvoDex ServiceDesk Plus.";//No I18N
			if(ServiceDeskUtil.getInstance().isMSPLicense()){
				errorMessage = "Active Directory Authentication is disabled for Online Demo version of CalvoDex ServiceDesk Plus MSP.";//No I18N
			}else if(ServiceDeskUtil.getInstance().isSCPLicense()){
				errorMessage = "Active Directory Authentication is disabled for Online Demo version of CalvoDex SupportCenter Plus.";//No I18N
			}
			ServiceDeskUtil.addFailureMessage(request, errorMessage, false);
			request.setAttribute("operation_not_supported", errorMessage);//No I18N
			return mapping.findForward("ActiveDirectory");//No I18N
		}
		else if(!MDHSettings.getInstance().isOrganizationAdmin()){
			// Users outside the organization admin role may continue only with an MSP license plus
			// the SDAccountAdmin role; anyone else is redirected to the authorization error page
			// and no forward is returned.
			if(!(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin"))){
				response.sendRedirect("/jsp/AuthError.jsp");//No I18N
				return null;
			}
		}
		
		try{
			authUtil = ADAuthenticationUtil.getInstance();
			isADAuthentication = authUtil.isADAuthenticationEnabled();
			// When AD authentication is off and no public domain record exists, IsPublicDomain is
			// reported as false; failures here are only logged so the rest of the page still
			// loads.
			if(!isADAuthentication)
			{
				DataObject dObj = ADUtil.getInstance().getPublicDomainDO();

				if(dObj.isEmpty()){
					reqJSON.put("IsPublicDomain", false);						
				}
			}
			reqJSON.put("ADAuthEnabled", isADAuthentication);				
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception in AD Util instance",ex);
		}
		
		
		/**
		 * Automatic sync settings for AD are disabled if import is done without OU and Group
		 */
		try
		{
			DataObject adouDOCache = ADUtil.getInstance().getDomainBasedADConfigCache();
			// Selects rows whose PARAMETER is OU_BASED_IMPORT_ENABLED or
			// GROUP_BASED_IMPORT_ENABLED, joined by and with PARAMVALUE true, and runs the filter
			// on the cached config data object instead of a new query.
			Criteria ouOrGroupCriteria = new Criteria(Column.getColumn("DomainBasedADConfig", "PARAMETER"), "OU_BASED_IMPORT_ENABLED", QueryConstants.EQUAL);
			ouOrGroupCriteria = ouOrGroupCriteria.or(new Criteria(Column.getColumn("DomainBasedADConfig", "PARAMETER"), "GROUP_BASED_IMPORT_ENABLED", QueryConstants.EQUAL));
			ouOrGroupCriteria = ouOrGroupCriteria.and(new Criteria(Column.getColumn("DomainBasedADConfig", "PARAMVALUE"), true, QueryConstants.EQUAL));
			DataObject adouDO = (adouDOCache).getDataObject("DomainBasedADConfig" , ouOrGroupCriteria);
			if(adouDO.containsTable("DomainBasedADConfig" ))
			{
				//atleast one domain has OU or Group enabled
				request.setAttribute("isADImported", true);
				reqJSON.put("isADImported", true); //No I18N
			}
			else
			{
				logger.log(Level.INFO,"Users have not been imported yet. So automatic AD syncronization will be disabled");
			}
		}
		catch(Exception adImpExp)
		{
			logger.log(Level.SEVERE,"Exception occured while setting the isADImported parameter",adImpExp);
		}
		
		
		
		//Displaying AD Import Settings
		if(sql == null){
			createSQLforPeriodicSchedule();
		}
		DataObject formDO = DataAccessUtil.getInstance().get(sql);

		Row task_inputRow = null;
		if(formDO != null && !formDO.isEmpty())
		{
			// Task_Input holds the full sync's scheduled and last execution times used below; it
			// stays null when the query returns no rows.
			task_inputRow = formDO.getRow("Task_Input");
		}
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if(AdminUtil.getInstance().isScheduleEnabled("ADFullUserSyncTemplate"))
		{
			reqJSON.put("schedule", true);
			logger.log(Level.INFO,"ADFullUserSyncSchedule is Enabled");
			Row periodicRow = formDO.getRow("Periodic");
			if(periodicRow!=null)
			{
				Long timePeriod = (Long) periodicRow.get("TIME_PERIOD");
				// Integer division turns the stored period into whole days, so 168 gives 7 and 36
				// gives 1.
				timePeriod = timePeriod/24;
				reqJSON.put("scheduleDays", timePeriod.toString());
			}
			if(task_inputRow != null)
			{
				// Next run times are sent both as raw milliseconds and as text formatted for the
				// current user, with N/A as the fallback text.
				Long date = ((Timestamp) task_inputRow.get("SCHEDULE_TIME")).getTime();
				String personalizedNxtSch = ServiceDeskUtil.getTimeAsString(userId,date,"N/A");
				reqJSON.put("nextScheduleTime",String.valueOf(date));
				reqJSON.put("personalizedNxtSch", personalizedNxtSch);
				// The delta sync's next run is shown only inside the enabled full-sync branch,
				// only when the full sync has a Task_Input row and a delta row exists.
				Row deltaSyncRow = ADUtil.getInstance().getTaskInputTableRow("ADDeltaUserSyncSchedule");
				if(deltaSyncRow != null){
					date = ((Timestamp) deltaSyncRow.get("SCHEDULE_TIME")).getTime();
					String personalizedNextDeltaSch = ServiceDeskUtil.getTimeAsString(userId,date,"N/A");
					reqJSON.put("personalizedNextDeltaSch", personalizedNextDeltaSch);
				}

			}
		}
		else{
			reqJSON.put("schedule", false);
			logger.log(Level.INFO,"ADFullUserSyncSchedule is Disabled");
		}

		//Previous full and delta sync times
		if(task_inputRow != null)
		{
			// A missing EXECUTION_START_TIME becomes 0, which skips the entry, so a schedule that
			// has never run shows no previous time.
			Long date = task_inputRow.get("EXECUTION_START_TIME") != null ? ((Timestamp) task_inputRow.get("EXECUTION_START_TIME")).getTime() : 0L;
			if(date!=0){
				String personalizedPreviousFullSch = ServiceDeskUtil.getTimeAsString(userId,date,"N/A");
				reqJSON.put("personalizedPreviousFullSch", personalizedPreviousFullSch);
			}
			Row deltaSyncRow = ADUtil.getInstance().getTaskInputTableRow("ADDeltaUserSyncSchedule");
			if(deltaSyncRow != null){
				date = deltaSyncRow.get("EXECUTION_START_TIME") != null ? ((Timestamp) deltaSyncRow.get("EXECUTION_START_TIME")).getTime() : 0L;
				if(date!=0){
					String personalizedPreviousDeltaSch = ServiceDeskUtil.getTimeAsString(userId,date,"N/A");
					reqJSON.put("personalizedPreviousDeltaSch", personalizedPreviousDeltaSch);
				}
			}

		}
		// DeleteSyncADDetails Schedule
		DataObject deleteSyncDO = ADUtil.getInstance().getScheduleObject("DeleteSyncADUserSchedule");

		Row task_inputRowDelete = null;
		if(deleteSyncDO != null && ! deleteSyncDO.isEmpty())
		{
			task_inputRowDelete = deleteSyncDO.getRow("Task_Input");
		}
		if(AdminUtil.getInstance().isScheduleEnabled("DeleteSyncADUserTemplate"))
		{
			reqJSON.put("delSchedule", true);
			logger.log(Level.INFO,"DeleteSyncADUserSchedule is Enabled");
			Row periodicRow = deleteSyncDO.getRow("Periodic");
			if(periodicRow!=null)
			{
				Long timePeriod = (Long) periodicRow.get("TIME_PERIOD");
				timePeriod = timePeriod/24;
				reqJSON.put("delScheduleDays", timePeriod.toString());
			}
			if(task_inputRowDelete != null)
			{
				Long date = ((Timestamp) task_inputRowDelete.get("SCHEDULE_TIME")).getTime();
				String personalizedDelScheduleDate = ServiceDeskUtil.getTimeAsString(userId,date,"N/A");
				reqJSON.put("delScheduleDate", String.valueOf(date));
				reqJSON.put("personalizedDelScheduleDate",personalizedDelScheduleDate);
			}
		}
		else
		{
			reqJSON.put("delSchedule", false);
			logger.log(Level.INFO,"DeleteSyncADUserSchedule is Disabled");
		}
		if(task_inputRowDelete != null)
		{
			Long date = task_inputRowDelete.get("EXECUTION_START_TIME") != null ? ((Timestamp) task_inputRowDelete.get("EXECUTION_START_TIME")).getTime() : 0L;
			if(date!=0){
				String personalizedPreviousFullSch = ServiceDeskUtil.getTimeAsString(userId,date,"N/A");
				reqJSON.put("previousDelScheduleDate", personalizedPreviousFullSch );
			}
		}

		Long timezoneoffset = ADUtil.getInstance().getClientTimeZoneOffset();
		reqJSON.put("logggedInUserTZOffset", timezoneoffset);

		HashMap hm = ADUtil.getInstance().getADConfigDetails();
		String deleteSync = (String)hm.get("SYNC_DELETED_USER");
		String deleteOption = (String)hm.get("DELETE_USER_TYPE");
		String lastImportedBy =  (String)hm.get("LAST_IMPORTED_BY");
		// An empty LAST_IMPORTED_BY skips the lookup; otherwise it is parsed as a user id and sent
		// as that user's name.
		if(!"".equals(lastImportedBy)){
			String lastImportedUserName = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(Long.parseLong(lastImportedBy)));
			reqJSON.put("lastImportedBy", lastImportedUserName);
		}
		String lastImportedTime = (String)hm.get("LAST_IMPORTED_AT");
		reqJSON.put("deleteSync", Boolean.parseBoolean(deleteSync));
		reqJSON.put("deleteOption", deleteOption);
		
		// The import time is shown only when it is a non-empty value other than "0", so 0
		// milliseconds counts as never imported.
		if(!"".equals(lastImportedTime) && lastImportedTime !=null && !"0".equals(lastImportedTime)){ 
			String lastImpTime=ServiceDeskUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),Long.valueOf(Long.parseLong(lastImportedTime)), "N/A");
			reqJSON.put("lastImportedTime", lastImpTime);
		}
		//Last Delete Count details Displaying
		String reqDelCount = (String)hm.get("DELETED_REQ_COUNT");
		String techDelCount = (String)hm.get("DELETED_TECH_COUNT");
		if(reqDelCount!=null){
			reqJSON.put("reqDelCount", reqDelCount);
		}
		if(techDelCount!=null){
			reqJSON.put("techDelCount", techDelCount);
		}
		
		// This request attribute carries all domain info, while the JSON domainList set below
		// holds only the names of domains with imported users.
		request.setAttribute("domainList", ScanUtil.getInstance().getAllDomainInfo());
		// Selects distinct DOMAINID with OUID from OUs whose users were imported, giving the ids
		// of domains with at least one imported OU.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
		Column col = Column.getColumn("ADOrganizationalUnits", "DOMAINID").distinct();
		col.setColumnName("DOMAINID");
		col.setColumnAlias("DOMAINID");
		col.setTableAlias("ADOrganizationalUnits");
		sq.addSelectColumn(col);
		sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "OUID"));
		Criteria crit = new Criteria(Column.getColumn("ADOrganizationalUnits", "ISUSERSIMPORTED"), Boolean.TRUE,QueryConstants.EQUAL);
		sq.setCriteria(crit);
		DataObject domIdDO = DataAccessUtil.getInstance().get(sq);
		ArrayList<Long> domId = new ArrayList<Long>();
		if(domIdDO!=null &&  domIdDO.containsTable("ADOrganizationalUnits")){
			for(Iterator it= domIdDO.getRows("ADOrganizationalUnits"); it.hasNext();){
				Row r = (Row) it.next();
				domId.add((Long)r.get("DOMAINID"));
			}
		}
	
		ArrayList alDomainNames = new ArrayList();
		//Getting the ADdomains details from asset table as the info is same for AD domains.
		DataObject domainObject = ScanUtil.getInstance().getAllDomainDetails() ;
		if(domainObject!=null && domainObject.containsTable("DomainInfo")){
			// Only domains in that id list are named in domainList, and the key is left out
			// entirely when no DomainInfo table is returned.
			Criteria cc = new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domId.toArray(),QueryConstants.IN);
			for(Iterator domains = domainObject.getRows("DomainInfo",cc); domains.hasNext();){
				Row row = (Row)domains.next();
				String domainName = (String)row.get("DOMAINNAME");
				alDomainNames.add(domainName);
			}
			reqJSON.put("domainList", alDomainNames);
		}
		reqJSON.put("isRandomPWD", ServiceDeskUtil.getInstance().isRandomPasswordEnabled());		
		// The JSON object itself, not a string form of it, is stored as the attribute for the page
		// to read.
		request.setAttribute("jsonResponse", reqJSON);
		return mapping.findForward("ActiveDirectory");//No I18N
	}


	/**
	 * Selects all columns of Schedule, Periodic and Task_Input, inner-joined on SCHEDULE_ID, for
	 * the schedule named ADFullUserSyncSchedule; because the joins are inner, a schedule missing
	 * either child row returns nothing.
	 */
	private void createSQLforPeriodicSchedule(){
		try{
			sql = new SelectQueryImpl(Table.getTable("Schedule"));
			sql.addSelectColumn(Column.getColumn("Schedule", "*"));
			sql.addSelectColumn(Column.getColumn("Periodic", "*"));
			sql.addSelectColumn(Column.getColumn("Task_Input", "*"));

			String[] baseTableColumns = {"SCHEDULE_ID"};

			String[] referencedTableColumns = {"SCHEDULE_ID"};
			Join join = new Join("Schedule", "Periodic",
					baseTableColumns, referencedTableColumns, Join.INNER_JOIN);

			sql.addJoin(join);
			Join join1 = new Join("Schedule", "Task_Input",
					baseTableColumns, referencedTableColumns, Join.INNER_JOIN);
			sql.addJoin(join1);

			Criteria cr = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ADFullUserSyncSchedule", QueryConstants.EQUAL);
			sql.setCriteria(cr);
			RelationalAPI.getInstance().getSelectSQL(sql);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception occurred while preparing SQL statement", e );
		}
	}
}
