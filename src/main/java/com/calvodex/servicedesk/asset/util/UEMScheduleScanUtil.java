/*
 * Links UEM schedule scans to local audit tokens, and formats schedule and time-zone text. The
 * current UEM schedule's job id and schedule id are kept as the DC parameters
 * CURRENT_SCHEDULE_JOB_ID and CURRENT_SCHEDULE_ID. checkIfJobIDBelongsToSchedule compares an
 * incoming job id with those values. On a match it reuses the open schedule-scan token. For an
 * unregistered id it asks DCAPIChannel for the live schedule, stores the new ids, closes any
 * in-progress schedule-scan token, creates a new one and starts jobs for every resource mapped to
 * the UEM Agent. Both parameters are always written together so they stay paired.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UEMScheduleScanUtil {
	
	/**
	 * Filled lazily by getInstance. All other members are static, so the instance carries no
	 * state.
	 */
	private static UEMScheduleScanUtil util = null;

	private UEMScheduleScanUtil() {
	}

	private static Logger logger = Logger
			.getLogger(UEMScheduleScanUtil.class.getName());

	public static UEMScheduleScanUtil getInstance() throws Exception {
		if (util == null) {
			util = new UEMScheduleScanUtil();
		}
		return util;
	}

	/**
	 * Returns an audit token string, or null when the job is registered but not current, or is
	 * unrelated to the live UEM schedule.
	 */
	public static String checkIfJobIDBelongsToSchedule(Long jobID)
			throws Exception {
		Long existingJOBID = getCurrentJOBIDFromDB();
		if (existingJOBID != null && existingJOBID.equals(jobID)) {
			Long scheduleID = getCurrentScheduleIDFromDB();
			if (scheduleID != null) {
				// With false, an in-progress token is returned as is. If none exists, a new token
				// is still created and jobs are started.
				return getAuditTokenIDFromDCJobIDForSchedule(jobID, scheduleID,
						false);
			}
		} else if (!isJobIDRegistered(jobID)) {
			// An id not found in SDPJobsInfo may belong to a schedule run UEM started after the
			// stored one, so the live schedule is fetched.
			return checkAndUpdateUEMSchedule(jobID);
		}
		return null;
	}

	static Long getCurrentJOBIDFromDB() throws Exception {
		String jobIDStr = DCBundlingUtil.getInstance().getDCParameter(
				"CURRENT_SCHEDULE_JOB_ID");
		// A non-numeric stored value throws NumberFormatException to the caller.
		Long jobID = (jobIDStr == null) ? null : new Long(jobIDStr);
		return jobID;
	}

	static Long getCurrentScheduleIDFromDB() throws Exception {
		String scheduleIDStr = DCBundlingUtil.getInstance().getDCParameter(
				"CURRENT_SCHEDULE_ID");
		Long scheduleID = (scheduleIDStr == null) ? null : new Long(
				scheduleIDStr);
		return scheduleID;
	}

	static boolean isJobIDRegistered(Long jobID) throws Exception {
		// Any SDPJobsInfo row whose DCJOBID equals jobID counts as registered.
		Long sdpJobID = (Long) DBUtilities.getInstance().getResultObject(
				"SDPJobsInfo",
				new Criteria(Column.getColumn("SDPJobsInfo",
						"DCJOBID"), jobID, QueryConstants.EQUAL, false),
				"SDPJOBID");
		if (sdpJobID != null) {
			return true;
		}
		return false;
	}

	/**
	 * Failures are only printed, never thrown, so callers continue regardless of sync success.
	 */
	public static void synchScheduleInstanceWithUEM(Long scheduleID) {
		try {
			if(scheduleID != null){
				Long jobIDFromUEM = DCAPIChannel.getInstance().getJobIDForSchedule(scheduleID);
				logger.log(Level.INFO, "jobIDFromUEM : {0}", new Object[]{jobIDFromUEM});
				// Writes only when UEM reports a job other than the stored one, so repeated syncs
				// for the same run create no extra tokens.
				if(jobIDFromUEM != null && !jobIDFromUEM.equals(getCurrentJOBIDFromDB())){
					DCBundlingUtil.getInstance().setDCParameter("CURRENT_SCHEDULE_JOB_ID", jobIDFromUEM.toString());
					DCBundlingUtil.getInstance().setDCParameter("CURRENT_SCHEDULE_ID", scheduleID.toString());
					logger.log(Level.INFO, "AUDITTOKEN while synching schedule details : {0}", new Object[]{getAuditTokenIDFromDCJobIDForSchedule(jobIDFromUEM, scheduleID, true)});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	

	/**
	 * Even when the new UEM job differs from jobIDInScan, the parameters are updated and a token
	 * is created, but null is returned.
	 */
	static String checkAndUpdateUEMSchedule(Long jobIDInScan) throws Exception {
		JSONObject scheduleJSON = DCAPIChannel.getInstance().getScheduleInfo();
		if(scheduleJSON != null && scheduleJSON.has("taskID")){
			Long scheduleID = scheduleJSON.getLong("taskID");
			if(scheduleID != null){
				Long jobInUEM = DCAPIChannel.getInstance().getJobIDForSchedule(
						scheduleID);
				// A job id of 0 is treated the same as no job.
				if (jobInUEM != null && jobInUEM.longValue() != 0L && !jobInUEM.equals(getCurrentJOBIDFromDB())) {
					DCBundlingUtil.getInstance().setDCParameter("CURRENT_SCHEDULE_JOB_ID", jobInUEM.toString());
					DCBundlingUtil.getInstance().setDCParameter("CURRENT_SCHEDULE_ID", scheduleID.toString());
					String token = getAuditTokenIDFromDCJobIDForSchedule(
							jobInUEM, scheduleID, true);
					if (token != null && jobInUEM.equals(jobIDInScan)) {
						return token;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Looks up the first IN_PROGRESS token of the "Schedule scan" type. With closeExisting false
	 * and a token found, that token is returned. Otherwise any found token is marked COMPLETED and
	 * queued for cleanup, and a fresh IN_PROGRESS row is inserted in every case.
	 */
	static String getAuditTokenIDFromDCJobIDForSchedule(Long jobID,
			Long scheduleID, boolean closeExisting) throws Exception {
		SelectQuery sel = new SelectQueryImpl(Table.getTable("AuditTokens"));
		sel.addSelectColumn(Column.getColumn("AuditTokens",
				"AUDITTOKEN"));
		sel.addSelectColumn(Column.getColumn("AuditTokens",
				"TOKENID"));
		Criteria crit = new Criteria(Column.getColumn("AuditTokens",
				"DISCOVERY_STATUS"),
				"IN_PROGRESS", QueryConstants.EQUAL);
		Long scheduleScanTypeId = NodeDiscovery.getInstance()
				.getDiscoveryTypeConstant(
						"Schedule scan");
		crit = new Criteria(Column.getColumn("AuditTokens",
				"SCANTYPEID"), scheduleScanTypeId,
				QueryConstants.EQUAL).and(crit);
		sel.setCriteria(crit);
		DataObject auditDO = DataAccessUtil.getInstance().get(sel);
		Row auditTokenRow = (auditDO.containsTable("AuditTokens")) ? auditDO
				.getFirstRow("AuditTokens") : null;
		String auditToken = (auditTokenRow != null) ? (String) auditTokenRow
				.get("AUDITTOKEN") : null;
		Long auditTokenID = (auditTokenRow != null) ? (Long) auditTokenRow
				.get("TOKENID") : null;
		if (auditToken != null) {
			if (!closeExisting) {
				return auditToken;
			}
			logger.log(Level.INFO, "Closing exiting schedule: {0},{1}", new Object[]{jobID, scheduleID});
			SDPJobManager.setAuditProgress(null, auditTokenID, "COMPLETED");
			ResourcesUtil rutil = ResourcesUtil.getInstance();
			HashMap contextVariables = new HashMap();
			contextVariables.put("action", Integer.valueOf(1));
			contextVariables.put("AuditTokenID", auditTokenID);
			// The cleanup runs asynchronously with action 1 and the old token id, so it may still
			// be running after the new token is created.
			rutil.getTaskEngine()
					.executeAsynchronously(
							rutil.getTaskClassName("SDPJobCleanUpTask"),
							Long.valueOf(10),
							null,
							null,
							Integer.valueOf(-1),
							contextVariables,
							"AssetScan");
		}
		Row atRow = new Row("AuditTokens");
		// Token text is SCHEDULE_UEM_<scheduleID>_<epoch millis>. For example, schedule 12 yields
		// SCHEDULE_UEM_12_ followed by the current millis.
		atRow.set("AUDITTOKEN", "SCHEDULE_UEM_" + scheduleID + "_"
				+ System.currentTimeMillis());
		atRow.set("SCANSTARTTIME", new Timestamp(System.currentTimeMillis()));
		atRow.set("DESCRIPTION", "UEM Schedule Scan");
		atRow.set("SCANTYPEID", scheduleScanTypeId);
		DataObject otherAppResourcesDO = NodeDiscovery.getInstance()
				.getResourcesOtherAppDO("UEM Agent");
		// TOTALCOUNT equals the number of UEM Agent mapping rows, the same set later handed to
		// scheduleJobPreProcess.
		atRow.set("TOTALCOUNT", Integer.valueOf(otherAppResourcesDO
				.size("Resources_OtherAppsMap")));
		atRow.set("DISCOVERY_STATUS", "IN_PROGRESS");
		DataObject dob = DataAccessUtil.getInstance().constructDataObject();
		dob.addRow(atRow);
		dob = DataAccessUtil.getInstance().add(dob);
		// Reading back with crit (IN_PROGRESS plus schedule type) matches the new row, which is
		// the only row in dob. TOKENID is filled in by the add call.
		auditToken = (String) dob.getValue("AuditTokens", "AUDITTOKEN", crit);
		auditTokenID = (Long) dob
				.getValue("AuditTokens", "TOKENID", crit);
		scheduleJobPreProcess(otherAppResourcesDO, auditTokenID, jobID);
		return auditToken;
	}

	/**
	 * Builds a resource name to OTHERAPPID map from the Resources rows and their
	 * Resources_OtherAppsMap rows, then starts all jobs in one bulk call. A repeated resource name
	 * keeps the last row's id.
	 */
	public static void scheduleJobPreProcess(DataObject agentBasedDevices,
			Long auditTokenId, Long jobID) throws Exception {
		Iterator itr = agentBasedDevices.getRows("Resources");
		HashMap<String, Long> resourceNames = new HashMap<String, Long>();
		while (itr.hasNext()) {
			Row resRow = (Row) itr.next();
			Row otherAppRow = agentBasedDevices.getRow(
					"Resources_OtherAppsMap",
					new Criteria(Column.getColumn("Resources_OtherAppsMap",
							"RESOURCEID"), resRow
							.get("RESOURCEID"),
							QueryConstants.EQUAL));
			resourceNames.put(
					(String) resRow.get("RESOURCENAME"),
					(Long) otherAppRow.get("OTHERAPPID"));
		}
		new SDPJobManager().startJobInBulk(resourceNames, auditTokenId, jobID);
	}

	/**
	 * Despite the name, returns UEM's nextRunTime string. Returns null when UEM is unreachable or
	 * incompatible, the scheduler is disabled, nextRunTime is absent, or any call fails (logged at
	 * INFO, including a missing schedulerDisabled key).
	 */
	public static String getLastScannedTimeUEM() {
		try {
			if (!UEMMetaDataUtil.getIsReachable()
					|| !UEMMetaDataUtil.isUEMCompatible()) {
				return null;
			}
			logger.log(Level.INFO, "Going to call get schedule");
			JSONObject schedInfo = DCAPIChannel.getInstance()
					.getScheduleInfo();
			if (schedInfo != null
					&& !schedInfo
							.getBoolean("schedulerDisabled")
					&& schedInfo.has("nextRunTime")) {
				return schedInfo
						.getString("nextRunTime");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting UEM sched details : {0}", new Object[] {e.getMessage()});
		}
		return null;
	}

	/**
	 * Produces text like "(GMT+5:30) <long zone name>" by placing an instant at |rawOffset| after
	 * the epoch and reading its UTC hour and minute.
	 */
	public static String getTimeZoneDisplayName(TimeZone timeZone) {
		Date date = new Date();
		int rawOffset = timeZone.getRawOffset();
		Calendar calendar = Calendar.getInstance();
		// Negative offsets wrap past a day. For -5h, 86400000 + 18000000 = 29h, whose UTC hour is
		// 5, so the result is "GMT-5:00". For +5:30 (19800000 ms) the result is "GMT+5:30". An
		// offset of 0 lands on 24h, giving hour 0.
		date.setTime(
				(rawOffset > 0) ? (long) rawOffset : 24*60*60*1000 - rawOffset
				);
		calendar.setTime(date);
		// Setting the zone after setTime makes the following get calls report UTC fields for that
		// instant.
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder strOffset = new StringBuilder();
		int minute = calendar.get(Calendar.MINUTE);

		String offSet = strOffset.append("GMT")
				.append((rawOffset < 0) ? "-" : "+")
				.append(calendar.get(Calendar.HOUR_OF_DAY)).append(":")
				.append(minute).append((minute < 10) ? "0" : "").toString();

		// The daylight flag is evaluated at that constructed instant near the epoch, not at the
		// current time.
		strOffset = new StringBuilder().append("(").append(offSet).append(") ")
				.append(timeZone.getDisplayName(
						timeZone.inDaylightTime(date), TimeZone.LONG));

		return strOffset.toString();
	}

}
