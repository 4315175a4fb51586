package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bad-login configuration: saving the lock settings, recording what changed,
 * reading the current configuration, and unlocking accounts.
 * Criteria comparators used below: 0 = equal, 1 = not equal, 8 = in.
 */
public class SecuritySettingsUtil {

	/**
	 * Diffs collect here across calls; the shown methods only append to it.
	 */
	private ArrayList<FieldDiff> fieldDiffForGeneralSettings = new ArrayList<FieldDiff>();

	private void updateBadLoginConfiguration(int attempt, int unlockTime, String lockedMessage, boolean emailNotify,
			boolean techSpaceNotify, String isUserBasedLock) throws Exception
	{
		try	{
			LoginUtil loginUtilObj = new LoginUtil();
			// Old values are read before the updates below, so the changes can be recorded as
			// diffs.
			int old_unlockTime =  loginUtilObj.getUnlockIntervalTime();
			DataObject dObj  = DataAccessUtil.getInstance().get("AaaAccAdminProfile",new Criteria(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"), 2L, 0));
			// This assumes the profile row with id 2 exists; the updates below target the same
			// row.
			int oldAttempt =  (Integer) dObj.getFirstRow("AaaAccAdminProfile").get("ALLOWED_BADLOGIN");

			UpdateQuery uquery = new UpdateQueryImpl("AaaAccAdminProfile");
			uquery.setCriteria(new Criteria(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"),2L, 0));
			uquery.setUpdateColumn("ALLOWED_BADLOGIN", attempt);
			ResourcesUtil.getInstance().update(uquery);

			uquery = new UpdateQueryImpl("AaaPasswordProfile");
			uquery.setCriteria(new Criteria(Column.getColumn("AaaPasswordProfile", "PASSWDPROFILE_ID"),2L, 0));
			uquery.setUpdateColumn("UPDATE_INTERVAL", unlockTime);

			ResourcesUtil.getInstance().update(uquery);

			// Only raising the limit calls this, which clears IS_CAPTCHA_AUTH_ENABLED on locked
			// rows that have it set.
			if(oldAttempt < attempt){
				increaseNoOfAttempt();
			}
			if("true".equals(isUserBasedLock) ){
				disableCaptchaAuthFoLockedUsers();
			}
			

			if(oldAttempt != attempt || old_unlockTime != unlockTime || !(isUserBasedLock.equals(loginUtilObj.isAccountLockUserBased().toString())))
			{	
				if(!isUserBasedLock.equals(loginUtilObj.isAccountLockUserBased().toString()))
				{
					if("true".equals(isUserBasedLock)) {
						addToFieldDiff(fieldDiffForGeneralSettings,"user_based_lock","false","true");
						addToFieldDiff(fieldDiffForGeneralSettings,"ip_based_lock","true","false");
					}
					else {
						addToFieldDiff(fieldDiffForGeneralSettings,"user_based_lock","true","false");
						addToFieldDiff(fieldDiffForGeneralSettings,"ip_based_lock","false","true");
					}
				}
				// Cached bad-login counts and captcha text are dropped whenever the limit, the
				// unlock time or the lock mode changes.
				loginUtilObj.removeAllremoveBadLoginCountForInvalidUserFromCache();
				loginUtilObj.removeAllCaptchaTextFromCache();
			}
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_ACCOUNT_LOCK_USER_BASED" , "SECURITY_SETTINGS", isUserBasedLock);
			boolean isbadLoginEnabled = Boolean.TRUE;
			// Lock settings count as configured only when both values are positive. Zero or a
			// negative value in either turns locking off and clears existing locks.
			if(attempt > 0 && unlockTime > 0){
				if(! "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_BAD_LOGIN_CONFIGURED", "SECURITY_SETTINGS")))
				{
					addToFieldDiff(fieldDiffForGeneralSettings,"bad_login_configured","false","true");
				}
				if(oldAttempt != attempt)
				{
					// The old value is a bare number and the new one has a unit, for example "3"
					// to "5 attempts".
					addToFieldDiff(fieldDiffForGeneralSettings,"noofattempt_for_user",String.valueOf(oldAttempt),String.valueOf(attempt)+" attempts");
				}
				if(old_unlockTime != unlockTime)
				{
					addToFieldDiff(fieldDiffForGeneralSettings,"unlock_time_for_lockeduser",String.valueOf(old_unlockTime),String.valueOf(unlockTime)+" minutes");
				}
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_BAD_LOGIN_CONFIGURED" , "SECURITY_SETTINGS", "true");
			}
			else
			{
				if(! "false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_BAD_LOGIN_CONFIGURED", "SECURITY_SETTINGS")))
				{
					// isbadLoginEnabled becomes false only when the stored flag was not already
					// "false". Only then are the message and notification diffs below suppressed.
					isbadLoginEnabled = Boolean.FALSE;
					addToFieldDiff(fieldDiffForGeneralSettings,"bad_login_configured","true","false");
				}
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_BAD_LOGIN_CONFIGURED" , "SECURITY_SETTINGS", "false");
				DataObject dObject = DataAccessUtil.getInstance().get("LockedAccountDetails", (Criteria) null);
				Iterator it = null;
				Row rowObj = null;
				ArrayList lockIds = new ArrayList();
				if(dObject.containsTable("LockedAccountDetails")){
					it = dObject.getRows("LockedAccountDetails");
					while(it.hasNext()){
						rowObj = (Row) it.next();
						lockIds.add((Long) rowObj.get("LOCK_ID"));
					}
				}
				if(lockIds.size() > 0){
					deleteAccountLockTechnicianNotification(lockIds);
					// Comparator 1 against null matches every row. This clears all lock records
					// and all bad-login statuses, not just the ones collected above.
					DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("LockedAccountDetails", "LOCK_ID"), null, 1));
					DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), null, 1));
				}
			}
			String oldLockedMsg = GlobalConfigUtil.getInstance().getGlobalConfigValue("ACCOUNT_LOCKED_INFO_MESSAGE", "SECURITY_SETTINGS");
			// The comparison ignores case. No diff is recorded while no old message is stored.
			if(isbadLoginEnabled && oldLockedMsg!=null && !oldLockedMsg.equalsIgnoreCase(lockedMessage))
			{	
				addToFieldDiff(fieldDiffForGeneralSettings,"locked_message",oldLockedMsg,lockedMessage);
			}
			String oldEmailNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("EMAIL_NOTIFICATION", "SECURITY_SETTINGS");
			if(isbadLoginEnabled && oldEmailNotify!=null && !oldEmailNotify.equalsIgnoreCase(Boolean.toString(emailNotify)))
			{	
				if("true".equalsIgnoreCase(oldEmailNotify))
				{
					addToFieldDiff(fieldDiffForGeneralSettings,"email_for_lockeduser","true","false");
				}
				else
				{
					addToFieldDiff(fieldDiffForGeneralSettings,"email_for_lockeduser","false","true");
				}
			}
			String oldTechspaceNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("TECHNICIAN_SPACE_NOTIFICATION", "SECURITY_SETTINGS");
			if(isbadLoginEnabled && oldTechspaceNotify!=null && !oldTechspaceNotify.equalsIgnoreCase(Boolean.toString(techSpaceNotify)))
			{
				if("true".equalsIgnoreCase(oldTechspaceNotify))
				{
					addToFieldDiff(fieldDiffForGeneralSettings,"tech_notification_lockeduser","true","false");
				}
				else
				{
					addToFieldDiff(fieldDiffForGeneralSettings,"tech_notification_lockeduser","false","true");
				}
			}
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ACCOUNT_LOCKED_INFO_MESSAGE" , "SECURITY_SETTINGS", lockedMessage);
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EMAIL_NOTIFICATION" , "SECURITY_SETTINGS", Boolean.toString(emailNotify));
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("TECHNICIAN_SPACE_NOTIFICATION" , "SECURITY_SETTINGS", Boolean.toString(techSpaceNotify));

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns IS_CAPTCHA_AUTH_ENABLED off on every LockedAccountDetails row that has it on, then
	 * writes all those rows back in one update.
	 */
	private void increaseNoOfAttempt() throws Exception{
		try{
			DataObject dObject = DataAccessUtil.getInstance().get("LockedAccountDetails",
					new Criteria(Column.getColumn("LockedAccountDetails", "IS_CAPTCHA_AUTH_ENABLED"), Boolean.TRUE, 0));
			if(dObject.containsTable("LockedAccountDetails")){
				Row accountRow = null;
				Iterator it = dObject.getRows("LockedAccountDetails");
				while (it.hasNext()) {
					accountRow = (Row) it.next();
					if((Boolean) accountRow.get("IS_CAPTCHA_AUTH_ENABLED")) {
						accountRow.set("IS_CAPTCHA_AUTH_ENABLED", Boolean.FALSE);
						dObject.updateRow(accountRow);
					}
				}
				DataAccessUtil.getInstance().update(dObject);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Brings the NotifyLockedAccountTo table in line with the given technicians. A null or empty
	 * array deletes every row.
	 */
	private void updateNotifyTechnicianDetails(JSONArray notifyTechniciansArray) throws Exception{
		try{


			if(notifyTechniciansArray == null || notifyTechniciansArray.length()<= 0){
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("NotifyLockedAccountTo", "TECHNICIANID"), null, 1));
			}
			else{

				ArrayList<Long> existingNotifyTechnicianList = new ArrayList<Long>();
				Row rowObj = null;
				DataObject dObject = DataAccessUtil.getInstance().get("NotifyLockedAccountTo", (Criteria) null);
				if(dObject.containsTable("NotifyLockedAccountTo")){
					rowObj =  null;
					Iterator it = dObject.getRows("NotifyLockedAccountTo");
					while(it.hasNext()){
						rowObj = (Row) it.next();
						existingNotifyTechnicianList.add((Long) rowObj.get("TECHNICIANID"));
					}
				}	
				JSONObject techDetails = null;
				ArrayList<Long> inputNotifyTechnicianList = new ArrayList<Long>();
				for(int i=0; i<notifyTechniciansArray.length(); i++){
					techDetails = notifyTechniciansArray.getJSONObject(i);
					if(techDetails.has("id")){
						// Ids are read with getInt and widened to Long.
						inputNotifyTechnicianList.add(Long.valueOf(techDetails.getInt("id")));
					}
				}
				ArrayList<Long> addObj = new ArrayList<Long>();
				ArrayList<Long> delObj = new ArrayList<Long>();
				Long techId = null;
				Long existingTechId = null;

				for(int j=0; j<inputNotifyTechnicianList.size(); j++){
					techId = inputNotifyTechnicianList.get(j);
					for(int k=0; k<existingNotifyTechnicianList.size(); k++){
						existingTechId = Long.valueOf(existingNotifyTechnicianList.get(k).toString());
						if(! (addObj.contains(techId) || existingNotifyTechnicianList.contains(techId))){
							addObj.add(techId);
						}
						// Deletions are found only inside the input loop. If no input entry
						// carries an "id", nothing is removed.
						if( ! (delObj.contains(existingTechId) || inputNotifyTechnicianList.contains(existingTechId))){
							delObj.add(existingTechId);
						}
					}
					// When no technicians are stored yet, the inner loop never runs, so new ids
					// are added only by this check.
					if(! (addObj.contains(techId) || existingNotifyTechnicianList.contains(techId))){
						addObj.add(techId);
					}
				}
				if(addObj.size() > 0){
					dObject = DataAccessUtil.getInstance().constructDataObject();
					for(int k=0; k<addObj.size(); k++){
						techId = addObj.get(k);
						rowObj = new Row("NotifyLockedAccountTo");
						rowObj.set("TECHNICIANID", techId);
						dObject.addRow(rowObj);
					}
					DataAccessUtil.getInstance().add(dObject);
				}
				if(delObj.size() > 0 ){
					// Comparator 8 deletes every technician id in delObj at once.
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("NotifyLockedAccountTo", "TECHNICIANID"), delObj.toArray(), 8));
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reports the current configuration. If the profile row is missing or the unlock time is -1,
	 * both limits are reported as the string "null". On an exception, whatever was filled in so
	 * far is returned.
	 */
	private JSONObject getBadLoginConfig() throws Exception{

		JSONObject badLoginConfig =  new JSONObject();
		try{
			int noOfAttempt =-1;
			int unlockTime = new LoginUtil().getUnlockIntervalTime();

			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccAdminProfile"));
			query.addSelectColumn(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"));
			query.addSelectColumn(Column.getColumn("AaaAccAdminProfile", "ALLOWED_BADLOGIN"));
			query.setCriteria(new Criteria(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"), new Long(2), 0));
			DataObject dObject = DataAccessUtil.getInstance().get(query);
			if(dObject.containsTable("AaaAccAdminProfile")){
				

				noOfAttempt = Integer.valueOf(dObject.getFirstRow("AaaAccAdminProfile").get("ALLOWED_BADLOGIN").toString());
			}
			if(noOfAttempt == -1  ||  unlockTime == -1){
				badLoginConfig.put("no_of_bad_login_allowed", "null");
				badLoginConfig.put("auto_unlock_interval_time", "null");
			}
			else{
				badLoginConfig.put("no_of_bad_login_allowed", noOfAttempt);
				badLoginConfig.put("auto_unlock_interval_time", unlockTime);
			}
			String lockedMessage = GlobalConfigUtil.getInstance().getGlobalConfigValue("ACCOUNT_LOCKED_INFO_MESSAGE", "SECURITY_SETTINGS");
			if(lockedMessage == null){
				lockedMessage = "Your Account has been locked. Please contact your administrator or try later";
			}
			String emailNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("EMAIL_NOTIFICATION", "SECURITY_SETTINGS");
			if(emailNotify == null){
				// Only an exact, case-sensitive "true" maps to "yes"; anything else, including
				// null, becomes "no".
				emailNotify = "no";
			}
			else if("true".equals(emailNotify)){
				emailNotify = "yes";
			}
			else{
				emailNotify = "no";
			}

			String techSpaceNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("TECHNICIAN_SPACE_NOTIFICATION", "SECURITY_SETTINGS");
			if(techSpaceNotify == null){
				techSpaceNotify = "no";
			}
			else if("true".equals(techSpaceNotify)){
				techSpaceNotify = "yes";
			}
			else{
				techSpaceNotify = "no";
			}
			JSONArray notifyTechnicians = new LoginUtil().getNotifyTechniciansDetails();

			badLoginConfig.put("message_for_locked_account", lockedMessage);
			badLoginConfig.put("email_notify", emailNotify);
			badLoginConfig.put("technician_space_notify", techSpaceNotify);
			badLoginConfig.put("notify_locked_account_to",notifyTechnicians);
			badLoginConfig.put("isUserBasedLock",new LoginUtil().isAccountLockUserBased());
			return badLoginConfig;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return badLoginConfig;
	}


	/**
	 * Unlocks only those listed lock ids whose row is still marked as locked. User-based locks
	 * clear the bad-login status once per account; IP-based locks clear it per account and host.
	 */
	public static void unlockAccounts(ArrayList lockIds) throws Exception{
		try{
			Criteria criteria = new Criteria(Column.getColumn("LockedAccountDetails", "LOCK_ID"), lockIds.toArray(), 8);
			Criteria accLockCriteria = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, 0);

			DataObject accountLockDO  = DataAccessUtil.getInstance().get("LockedAccountDetails",criteria.and(accLockCriteria));
			if(accountLockDO.containsTable("LockedAccountDetails")){

				Boolean isAccLockUserBased = new LoginUtil().isAccountLockUserBased();

				// This is left null in IP-based mode and is used only when the lock is user-based.
				ArrayList<Long> accountIds = isAccLockUserBased ? new ArrayList<Long>() : null;
				Row rowObj = null;
				Long accountId = null;
				String ipaddress = null;
				Criteria cri = null;
				Iterator it = accountLockDO.getRows("LockedAccountDetails");
				while(it.hasNext())
				{
					rowObj = (Row)it.next();
					accountId = (Long) rowObj.get("ACCOUNT_ID");
					cri = new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), accountId, 0);
					if(isAccLockUserBased)
					{
						if(!accountIds.contains(accountId)){
							accountIds.add(accountId);
						}
						else{
							// A repeated account has already had its status deleted, so it is
							// skipped.
							continue;
						}
					}
					else
					{
						ipaddress = (String) rowObj.get("IPADDRESS");
						cri= cri.and(Column.getColumn("AaaAccBadLoginStatus", "HOST"), ipaddress, 0);
					}
					ResourcesUtil.getInstance().delete(cri);
				}
				if(isAccLockUserBased && accountIds.size() > 0)
				{
					// In user-based mode this also deletes every LockedAccountDetails row of the
					// unlocked accounts, not just the listed lock ids.
					criteria = criteria.or(new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountIds.toArray(),8));
				}
				else
				{
					criteria = criteria.and(accLockCriteria);
				}
				ResourcesUtil.getInstance().delete(criteria);
				deleteAccountLockTechnicianNotification(lockIds);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}


}
