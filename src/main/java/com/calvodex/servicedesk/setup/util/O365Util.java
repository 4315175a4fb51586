/*
 * Connects Office 365 accounts to the product: it manages each tenant's periodic scan schedule and
 * reads from the Office 365 service with a token made from the account's stored application
 * credentials. syncNow is the core path: it fetches the account's users, upserts each into
 * O365Users matched by mail address to a product user, and stamps LASTSYNCTIME. The scheduled
 * O365ScanTask reaches it through scanAccountOfSchedule, and API callers call it and the other
 * reads directly. Every read wraps its data in an APIResult named after the given operation.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.zoho.mickey.azure.AzureADSyncUtil;
import com.zoho.mickey.azure.GraphClient;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Office 365 accounts (O365Account, with their application credentials in
 * O365AccountCredentials): their scan schedules (O365_Tenant_<tenant id>, task O365ScanTask) and
 * the reads from the Office 365 service: the account's subscriptions, its users with their
 * licences (O365Users) and one user's licences and services.
 */
public class O365Util
{
	private static final Logger LOGGER = Logger.getLogger(O365Util.class.getName());

	private static final String SCAN_TASK = "O365ScanTask";

	private static final O365Util INSTANCE = new O365Util();

	public static O365Util getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Schedules the scan of the tenant every frequency days from the start date (epoch ms); a
	 * schedule it had is replaced. Answers the task input of the schedule (Task_Input).
	 */
	public DataObject addO365ScanSchedule(String tenantId, String startDate, String frequency) throws Exception
	{
		// The name ties the schedule to the tenant, so tenant abc gives O365_Tenant_abc; removing
		// the old schedule first lets one call both create and reschedule.
		String name = "O365_Tenant_" + tenantId;
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		scheduler.removeSchedule(name);
		// Both strings must parse as longs; parsing happens after removeSchedule, so bad input
		// leaves the tenant with no schedule.
		scheduler.addPeriodicSchedule(name, new Timestamp(Long.parseLong(startDate)), Long.parseLong(frequency), "days");
		// The returned Task_Input row is where O365ScanTask later reads SCHEDULE_ID from.
		return scheduler.scheduleTask(name, SCAN_TASK, null, 1, 500, -1, "ServiceDeskCommon");
	}

	/**
	 * Takes the full schedule name, such as O365_Tenant_ plus the tenant id, whereas
	 * addO365ScanSchedule takes only the tenant id.
	 */
	public void deleteO365ScanSchedule(String scheduleName) throws Exception
	{
		((Scheduler) BeanUtil.lookup("Scheduler")).removeSchedule(scheduleName);
	}

	/** The account's subscriptions (licence plans) from the Office 365 service. */
	public APIResult fetchGraphData(Long accountId, String operationName) throws Exception
	{
		// getAccessToken keeps no token between calls, so each read asks for a new one; in
		// org.json, putting a null array leaves subscribed_skus out of the result.
		JSONObject skus = GraphClient.getInstance().get("/subscribedSkus", getAccessToken(accountId));
		return result(operationName, new JSONObject().put("subscribed_skus", skus.optJSONArray("value")));
	}

	/**
	 * Reads the account's users with their licences from the Office 365 service into O365Users
	 * (each linked to the program's user of the same mail address) and stamps the sync time.
	 */
	public APIResult syncNow(Long accountId, String operationName) throws Exception
	{
		// $select limits each user to the fields used below; a missing value array leaves users
		// null, so the loop reads nothing and only the sync time changes.
		JSONArray users = GraphClient.getInstance().get("/users?$select=id,displayName,userPrincipalName,mail,assignedLicenses", getAccessToken(accountId)).optJSONArray("value");
		int count = 0;
		for (int i = 0; users != null && i < users.length(); i++)
		{
			JSONObject user = users.getJSONObject(i);
			// Mail is matched case-insensitively, falling back to userPrincipalName when mail is
			// absent; when several product users share the address, MIN picks the lowest USER_ID,
			// and with no match MIN yields SQL NULL.
			Long userId = CoreDB.longValue("SELECT MIN(uc.USER_ID) FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE LOWER(c.EMAILID) = LOWER(?)", user.optString("mail", user.optString("userPrincipalName")));
			// The upsert keys on account and object id, so a repeated sync updates each user's row
			// instead of adding another; users no longer returned keep their rows, and absent
			// assignedLicenses is stored as the text null.
			CoreDB.update("INSERT INTO O365Users (ACCOUNTID, OBJECT_ID, DISPLAYNAME, USERPRINCIPALNAME, USERID, LICENSES) VALUES (?, ?, ?, ?, ?, ?)"
				+ " ON CONFLICT (ACCOUNTID, OBJECT_ID) DO UPDATE SET DISPLAYNAME = EXCLUDED.DISPLAYNAME, USERPRINCIPALNAME = EXCLUDED.USERPRINCIPALNAME, USERID = EXCLUDED.USERID, LICENSES = EXCLUDED.LICENSES",
				accountId, user.getString("id"), user.optString("displayName"), user.optString("userPrincipalName"), userId, String.valueOf(user.optJSONArray("assignedLicenses")));
			count++;
		}
		// Stamped only after every user is written, so an exception part way through leaves
		// LASTSYNCTIME unchanged.
		CoreDB.update("UPDATE O365Account SET LASTSYNCTIME = ? WHERE ACCOUNTID = ?", System.currentTimeMillis(), accountId);
		LOGGER.log(Level.INFO, "Office 365 account {0}: {1} users read", new Object[] {accountId, count});
		return result(operationName, new JSONObject().put("users_synced", count));
	}

	/** The licences and service plans of one user of an account, from the Office 365 service. */
	public APIResult fetchUserLicensesServicesDetails(Long o365UserId, String operationName) throws Exception
	{
		// Looks up by the table's own ID, not the service object id, and an unknown id throws with
		// code 4007.
		List<Object[]> rows = CoreDB.rows("SELECT ACCOUNTID, OBJECT_ID FROM O365Users WHERE ID = ?", o365UserId);
		if (rows.isEmpty())
		{
			throw new SDPAPIException(4007);
		}
		// Reading through Number accepts whatever numeric type the driver returns for ACCOUNTID.
		Long accountId = ((Number) rows.get(0)[0]).longValue();
		JSONObject details = GraphClient.getInstance().get("/users/" + rows.get(0)[1] + "/licenseDetails", getAccessToken(accountId));
		return result(operationName, new JSONObject().put("licenses", details.optJSONArray("value")));
	}

	/** The scan of the schedule's account (O365ScanTask). */
	public void scanAccountOfSchedule(Long scheduleId) throws Exception
	{
		// A schedule without an account syncs nothing and raises no error; the sync runs under the
		// operation name sync_now.
		Long accountId = CoreDB.longValue("SELECT ACCOUNTID FROM O365Account WHERE SCHEDULE_ID = ?", scheduleId);
		if (accountId != null)
		{
			syncNow(accountId, "sync_now");
		}
	}

	/** A token of the account's application (its credentials) from the directory. */
	private static String getAccessToken(Long accountId) throws Exception
	{
		// Client id, secret and token URL are read through the account's credential link, and an
		// account without credentials throws with code 4007.
		List<Object[]> rows = CoreDB.rows("SELECT c.CLIENTID, c.CLIENTSECRET, c.TOKENURL FROM O365Account a JOIN O365AccountCredentials c ON c.CREDENTIALID = a.O365CREDENTIALID WHERE a.ACCOUNTID = ?", accountId);
		if (rows.isEmpty())
		{
			throw new SDPAPIException(4007);
		}
		HashMap<String, String> token = AzureADSyncUtil.getInstance().getAccessTokenUsingAPI((String) rows.get(0)[0], (String) rows.get(0)[1], (String) rows.get(0)[2]);
		// Any status other than exactly success throws, carrying the directory's message but not
		// the secret.
		if (!"success".equals(token.get("status")))
		{
			throw new IllegalStateException("The directory refused the account's credentials: " + token.get("message"));
		}
		return token.get("access_token");
	}

	private static APIResult result(String name, JSONObject data)
	{
		// The caller's operation name names the response entity, for example sync_now for
		// scheduled scans.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
		er.setData(data);
		return new APIResult(er);
	}
}
