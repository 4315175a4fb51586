/*
 * Tracks one scan job per device in SDPJobsInfo and works out a run's progress from those jobs. A
 * scan first starts its jobs as IN_PROGRESS, through startJob for one device or startJobInBulk for
 * devices handed to the endpoint-management server. completeJob later finds each job, either by
 * its own id or by the server's job id plus the device, and writes the final status and end time.
 * getProgressByAuditToken reads the token's row in AuditTokens and counts its running jobs, so a
 * run reads COMPLETED only once every job has passed through completeJob or setAuditProgress has
 * marked the token. Status names and ids convert through STATUSES, where id = index + 1.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.CoreDB;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scan jobs (SDPJobsInfo): one per device of a scan run, started before the scan and completed
 * with its result; a run (audit token) is complete when none of its jobs is still running.
 * A job handed to the endpoint-management server carries that server's job id.
 */
public class SDPJobManager
{
	private static final Logger LOGGER = Logger.getLogger(SDPJobManager.class.getName());

	/** Status names by STATUSID - 1. */
	private static final List<String> STATUSES = Arrays.asList("IN_PROGRESS", "SUCCESS", "FAILED", "SCAN_EXCLUDED", "SCAN_DISABLED");

	/**
	 * Equals index 0 of STATUSES plus one, so getScanStatusId("IN_PROGRESS") also gives 1; keep
	 * the two in step if the list is reordered.
	 */
	public static final long STATUS_IN_PROGRESS = 1;

	/** Starts the jobs of a run handed to the endpoint-management server: device names with that server's resource ids. */
	public void startJobInBulk(Map<String, Long> dcResourceIdsByName, Long auditTokenId, Long dcJobId)
	{
		// Each device gets its own row, with the server's resource id but no RESOURCEID. The
		// generated ids are dropped, so completeJob must later find these rows by DCJOBID with
		// DCRESOURCEID or name. An empty map inserts nothing.
		for (Map.Entry<String, Long> device : dcResourceIdsByName.entrySet())
		{
			CoreDB.insert("INSERT INTO SDPJobsInfo (RESOURCENAME, DCRESOURCEID, AUDITTOKENID, DCJOBID, STATUSID, STARTTIME) VALUES (?, ?, ?, ?, ?, ?) RETURNING SDPJOBID",
					device.getKey(), device.getValue(), auditTokenId, dcJobId, STATUS_IN_PROGRESS, System.currentTimeMillis());
		}
	}

	/** Starts the job of one device of a run; returns its id. */
	public Long startJob(Long deviceId, String deviceName, Long auditTokenId, Long dcJobId)
	{
		// Stores the local device id in RESOURCEID and leaves DCRESOURCEID empty, so a later
		// lookup by server job id finds this row through its name, or through the both-null branch
		// when the name is null too.
		return CoreDB.insert("INSERT INTO SDPJobsInfo (RESOURCEID, RESOURCENAME, AUDITTOKENID, DCJOBID, STATUSID, STARTTIME) VALUES (?, ?, ?, ?, ?, ?) RETURNING SDPJOBID",
				deviceId, deviceName, auditTokenId, dcJobId, STATUS_IN_PROGRESS, System.currentTimeMillis());
	}

	/**
	 * Passes no dcResourceId, so a lookup by server job id matches on the device name alone, or
	 * takes the newest row of that server job when the name is also null.
	 */
	public Long completeJob(Long sdpJobId, Long dcJobId, String status, Long deviceId, String deviceName, Long auditId)
	{
		return completeJob(sdpJobId, dcJobId, status, deviceId, deviceName, auditId, null);
	}

	/**
	 * Ends a job with its status (SUCCESS, FAILED, SCAN_EXCLUDED, SCAN_DISABLED). Without our id
	 * the job is found by the endpoint-management server's job id, and made if there is none.
	 * Known device, name and audit are written; the others are kept. Returns the job id.
	 */
	public Long completeJob(Long sdpJobId, Long dcJobId, String status, Long deviceId, String deviceName, Long auditId, Long dcResourceId)
	{
		// Runs before any query, so an unknown status throws IllegalArgumentException before a row
		// is read or inserted.
		long statusId = getScanStatusId(status);
		if (sdpJobId == null && dcJobId != null)
		{
			// Candidates are rows of the server job that match this device's server id or name, or
			// rows with neither set. Among them an IN_PROGRESS row comes first, then the highest
			// id. For example, rows 5 (SUCCESS) and 7 (IN_PROGRESS) give 7, and rows 7 (SUCCESS)
			// and 5 (IN_PROGRESS) give 5.
			if (dcResourceId != null || deviceName != null)
			{
				sdpJobId = CoreDB.longValue("SELECT SDPJOBID FROM SDPJobsInfo WHERE DCJOBID = ? AND (DCRESOURCEID = ? OR RESOURCENAME = ? OR (DCRESOURCEID IS NULL AND RESOURCENAME IS NULL))"
						+ " ORDER BY CASE WHEN STATUSID = ? THEN 0 ELSE 1 END, SDPJOBID DESC LIMIT 1", dcJobId, dcResourceId, deviceName, STATUS_IN_PROGRESS);
			}
			else
			{
				// With nothing identifying the device, the newest row of that server job is taken,
				// whatever its status.
				sdpJobId = CoreDB.longValue("SELECT SDPJOBID FROM SDPJobsInfo WHERE DCJOBID = ? ORDER BY SDPJOBID DESC LIMIT 1", dcJobId);
			}
		}
		// Reached when no id was given or no row matched. A row is inserted with no audit token
		// only so the update below has a target, so this job is created and ended in the same
		// call.
		if (sdpJobId == null)
		{
			sdpJobId = startJob(deviceId, deviceName, null, dcJobId);
		}
		// COALESCE keeps the stored value wherever the argument is null, so callers pass only what
		// they know. The audit flag becomes true when either the new or the stored AUDITID is set.
		CoreDB.update("UPDATE SDPJobsInfo SET STATUSID = ?, ENDTIME = ?, RESOURCEID = COALESCE(?, RESOURCEID), RESOURCENAME = COALESCE(?, RESOURCENAME),"
				+ " AUDITID = COALESCE(?, AUDITID), IS_SDPJOBS_AUDITID_UPDATED = (COALESCE(?, AUDITID) IS NOT NULL), DCJOBID = COALESCE(?, DCJOBID),"
				+ " DCRESOURCEID = COALESCE(?, DCRESOURCEID) WHERE SDPJOBID = ?",
				statusId, System.currentTimeMillis(), deviceId, deviceName, auditId, auditId, dcJobId, dcResourceId, sdpJobId);
		LOGGER.log(Level.FINE, "Scan job {0} ended: {1}", new Object[]{sdpJobId, status});
		return sdpJobId;
	}

	/** The audit token of the run that a job of the endpoint-management server belongs to. */
	public static String getAuditTokenForJobId(Long dcJobId)
	{
		return CoreDB.value("SELECT t.AUDITTOKEN FROM SDPJobsInfo j JOIN AuditTokens t ON t.TOKENID = j.AUDITTOKENID WHERE j.DCJOBID = ? ORDER BY j.SDPJOBID DESC LIMIT 1", dcJobId);
	}

	/**
	 * Progress of a run: null for an unknown token, COMPLETED when its status says so or none of
	 * its jobs is still running, else IN_PROGRESS.
	 */
	public static String getProgressByAuditToken(String auditToken)
	{
		List<Object[]> token = CoreDB.rows("SELECT TOKENID, DISCOVERY_STATUS FROM AuditTokens WHERE AUDITTOKEN = ?", auditToken);
		if (token.isEmpty())
		{
			return null;
		}
		// A token that setAuditProgress marked COMPLETED answers at once, without counting jobs.
		if ("COMPLETED".equals(token.get(0)[1]))
		{
			return "COMPLETED";
		}
		// A token with no jobs at all counts 0 and so reads as COMPLETED.
		Long running = CoreDB.longValue("SELECT COUNT(*) FROM SDPJobsInfo WHERE AUDITTOKENID = ? AND STATUSID = ?", token.get(0)[0], STATUS_IN_PROGRESS);
		return running == 0 ? "COMPLETED" : "IN_PROGRESS";
	}

	/** Sets the progress of a run, by token or token id. */
	public static void setAuditProgress(String auditToken, Long auditTokenId, String progress)
	{
		// Either key may be null. A null parameter matches no row in its half of the OR, so the
		// other key alone selects the token.
		CoreDB.update("UPDATE AuditTokens SET DISCOVERY_STATUS = ? WHERE AUDITTOKEN = ? OR TOKENID = ?", progress, auditToken, auditTokenId);
	}

	public static String getScanStatusString(long statusId)
	{
		// Reverses getScanStatusId: 1 gives IN_PROGRESS and 5 gives SCAN_DISABLED. Ids outside 1
		// to 5, such as 0, 6 or negatives, give null instead of throwing.
		return statusId >= 1 && statusId <= STATUSES.size() ? STATUSES.get((int) statusId - 1) : null;
	}

	public static long getScanStatusId(String status)
	{
		// Matches exactly and is case-sensitive, so "success" or null throws.
		int index = STATUSES.indexOf(status);
		if (index < 0)
		{
			throw new IllegalArgumentException("Unknown scan status " + status);
		}
		return index + 1;
	}

	/** Whether a job with that status has ended. */
	public static boolean isJobStateFinal(Long statusId)
	{
		// Final means a known status other than IN_PROGRESS, that is ids 2 to 5. Null, 1 and
		// unknown ids are not final.
		return statusId != null && statusId != STATUS_IN_PROGRESS && getScanStatusString(statusId) != null;
	}
}
