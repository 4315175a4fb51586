package com.adventnet.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAdminUtil {
	private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());
	public static void addingObjectGUIDForUser(Long userid, String objectGuid,String disN,String lookupObjectGUID, String userPrincialName,boolean userUpdatedBasedOnGUID)
	{
		try 
		{
			
			Row r1 = new Row("ADUserProps");
			r1.set("USERID",userid);
			
			DataObject adImportDO = DataAccessUtil.getInstance().get("ADUserProps", r1);
			r1.set("DISTINGUISHEDNAME", disN);
			r1.set("OBJECTGUID", objectGuid);
			r1.set("LOOKUP_OGUID",lookupObjectGUID);
			r1.set("USERPRINCIPALNAME",userPrincialName);
			
			// An existing row for this user turns an add into an update, so a user never gets a
			// second ADUserProps row.
			if(!userUpdatedBasedOnGUID)	
			{
				if(adImportDO.containsTable("ADUserProps"))
				{
					userUpdatedBasedOnGUID=true;
							
					logger.log(Level.INFO,"USER ID {0} is not updated based on objectguid and already an entry exist in aduserprops for that userid",userid);
				}
				else
				{
					adImportDO.addRow(r1);	
					ResourcesUtil.getInstance().add(adImportDO);
				}
			}
			
			
			if(userUpdatedBasedOnGUID)
			{
				logger.log(Level.INFO,"User ID {0} is updated based on object guid",userid);
				adImportDO.updateRow(r1);
				ResourcesUtil.getInstance().update(adImportDO);
			}

		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while adding entry in ADUSERPROPS table {0}",e.getMessage());
			e.printStackTrace();
		}
	}
	
	public static Long checkForReportingTo(String managerDisN)
	{
		Long managerUserID = null;
		try
		{
				SelectQueryImpl  sq = new SelectQueryImpl(Table.getTable("SDUser"));
				sq.addSelectColumn(Column.getColumn("ADUserProps", "*"));
				sq.addSelectColumn(Column.getColumn("SDUser", "*"));
				Join j = new Join("SDUser","ADUserProps",new String [] {"USERID"},new String [] {"USERID"},1);
				sq.addJoin(j);
				
				Criteria crit =  new Criteria(Column.getColumn("ADUserProps", "DISTINGUISHEDNAME"), managerDisN, 0);
				crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
				crit  = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
				sq.setCriteria(crit);
				
				DataObject getUserIDForDisN = DataAccessUtil.getInstance().get(sq);
				
				// A manager is returned only when exactly one active user has this distinguished
				// name; zero or several matches give null.
				if(!getUserIDForDisN.isEmpty() && getUserIDForDisN.containsTable("ADUserProps") && getUserIDForDisN.size("ADUserProps") == 1)
				{
					Row r1 = getUserIDForDisN.getFirstRow("ADUserProps");
					managerUserID = (Long)r1.get("USERID");
				}
			
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while checking for manager based on DisN {0}",e);
		}
		return managerUserID;		
	}
	
	//To get all user roles
	public Map getUserRoles() throws Exception {
		SelectQuery sqImpl = null;
		// Results are cached under USER_ROLES, tied to AaaRole and SDRoles so that changes to
		// either table can drop the entry. LinkedHashMap keeps the query's row order.
		Map roles = (Map) CacheUtil.getFromCache("USER_ROLES");
		if (roles == null) {
			roles = new LinkedHashMap();
			sqImpl = AdminSelectQueryUtil.getInstance().getRoleSelectQuery();
			DataObject dObject = ResourcesUtil.getInstance().get(sqImpl);

			if (dObject.containsTable("AaaRole")) {
				Iterator it = dObject.getRows("AaaRole");
				while (it.hasNext()) {
					Row roleRow = (Row) it.next();
					Long role_id = (Long) roleRow.get("ROLE_ID");
					String role_Name = (String) roleRow.get("NAME");
					roles.put(role_id, role_Name);
				}
			}
			List tableNames = new ArrayList();
			tableNames.add("AaaRole");
			tableNames.add("SDRoles");
			CacheUtil.addToCache("USER_ROLES", roles, tableNames);
		}
		return roles;
	}
	
	//To get requester's secondary mail IDs
	public Vector getRequesterSecondaryEmail(Long userID) throws Exception{
		Vector mailvector = new Vector();
		try{
			Criteria userCrit = new Criteria(Column.getColumn("RequesterEMailIDs","USERID"),(Object)userID,0);
			mailvector = DBUtilities.getInstance().getResultVector("RequesterEMailIDs",userCrit,"EMAILID");
			return mailvector;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return mailvector;
	}
	
	//To get requester's secondary mail IDs, one per line
	public String getSecondaryEmailofRequester(Long userID) throws Exception{
		Vector mailList = getRequesterSecondaryEmail(userID);
		StringBuilder mailIdSB=new StringBuilder();
		int mailSize = mailList.size();
		for(int j=0;j<mailSize;j++) {
			// A newline goes only between entries, so there is no trailing newline, and an empty
			// list gives "".
			if(j !=0 && j < mailSize) {
				mailIdSB.append("\n");
			}
			mailIdSB.append(mailList.get(j));
		}
		return mailIdSB.toString();
	}
		
	//To check if secondary mail id already exists
	public boolean checkSecondaryReqEmail(Long userID, String[] mailArray) throws Exception{
		try{
				Criteria userCrit = new Criteria(Column.getColumn("RequesterEMailIDs","USERID"),(Object)userID,0);
				Criteria mailcrit =new Criteria(Column.getColumn("RequesterEMailIDs","EMAILID"),mailArray,8);
				DataObject dataObject = DataAccessUtil.getInstance().get("RequesterEMailIDs", userCrit.and(mailcrit));
			// True when any of the given addresses is already stored for this user; false also on
			// error.
			return dataObject.containsTable("RequesterEMailIDs");
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	//To update requester's secondary mail IDs
	private void updateRequesterEmailIdsToDB(DataObject doToAddMail, String emailList, Long userId, Boolean isImportedUser) throws Exception {
		// Non-imported users have their alternate addresses deleted first, so the new list
		// replaces them; imported users get the new ones added to what exists. A null
		// isImportedUser throws on unboxing.
		if (!isImportedUser) {
			deleteUserAlternateMailIds(userId);
		}
		addRequesterEmailIdsToDB(doToAddMail, emailList, userId);
	}

	//To add requester's secondary mail IDs
	private void addRequesterEmailIdsToDB(DataObject userDO, String emailList, Object userId) throws Exception {
		// Splits on commas, and StringTokenizer drops empty tokens. The literal token "null" is
		// skipped. Rows are only added to userDO; persisting them is left to the caller.
		if (emailList != null) {
			StringTokenizer emails = new StringTokenizer(emailList, ",");
			Row requesterEmail = null;
			while (emails.hasMoreTokens()) {
				String listMailId = emails.nextToken();
				if(!"null".equals(listMailId)) {
					requesterEmail = new Row("RequesterEMailIDs");
					requesterEmail.set("USERID", userId);
					requesterEmail.set("EMAILID", listMailId);
					userDO.addRow(requesterEmail);
				}
			}
		}
	}
	
	public void deleteUserAlternateMailIds(Long userID) throws Exception {
		// Removes every alternate address for the user.
		Criteria emailCrit = new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), userID, 0);
		ResourcesUtil.getInstance().delete(emailCrit);
	}
	
	private static Integer syncInt = new Integer(1);
	public ArrayList getVipUserList() throws Exception {
		ArrayList vipUsers = (ArrayList)CacheUtil.getFromCache("VIPUSERS_LIST");
		if (vipUsers == null) {
			// Double-checked: the cache is read again under the lock so only one thread runs the
			// query when the entry is missing.
			synchronized (syncInt) {
				vipUsers = (ArrayList)CacheUtil.getFromCache("VIPUSERS_LIST");
				if (vipUsers == null) {
					vipUsers = new ArrayList();
					SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDUser"));
					sqi.addSelectColumn(Column.getColumn("SDUser", "USERID"));
					Criteria crit = new Criteria(Column.getColumn("SDUser", "ISVIPUSER"), Boolean.valueOf(true), 0);
					sqi.setCriteria(crit);
					DataObject vipUserDO = DataAccessUtil.getInstance().get(sqi);
					if (vipUserDO.containsTable("SDUser")) {
						Iterator it = vipUserDO.getRows("SDUser");
						while (it.hasNext()) {
							Row vipUserRow = (Row) it.next();
							vipUsers.add((Long) vipUserRow.get("USERID"));
						}
					}
					List tableNames = new ArrayList();
					tableNames.add("SDUser");
					CacheUtil.addToCache("VIPUSERS_LIST", vipUsers, tableNames);

				}
			}
		}
		return vipUsers;
	}	
	
	public JSONObject getLicenseDetailsJson() throws Exception {
		ConcurrentHashMap prop = ServiceDeskUtil.getInstance().getLicenseProperties();
		JSONObject licenceInfo = new JSONObject();
		String noOfUsers = (String) prop.get("NoOfUsers");
		licenceInfo.put("LICENSE_VIOLATED", false);
		// An "unlimited" license, or an SDOrgAdmin on an MDH setup, skips the count check and
		// leaves only LICENSE_VIOLATED=false. Otherwise NoOfUsers must be numeric.
		if (!"unlimited".equals(noOfUsers) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup())) {
			int noUsers = Integer.parseInt(noOfUsers);
			int techCount = getTechnicianCount();
			if (techCount > noUsers) {
				licenceInfo.put("LICENSE_VIOLATED", true);
			}
			// TECHNICIAN_ACTUAL_COUNT holds the licensed limit; TECHNICIAN_LOGIN_COUNT holds the
			// current technician count.
			licenceInfo.put("TECHNICIAN_ACTUAL_COUNT", noUsers);
			licenceInfo.put("TECHNICIAN_LOGIN_COUNT", techCount);
		}
		return licenceInfo;
	}
	
	//To validate the given user info is valid user or not for API
	public Long validateAndGetUserIdForAPI(JSONObject userJSON,Long currentUserId) throws Exception {
		Long userId = null;
		// email_id takes precedence over name. When the lookup finds nobody but the value matches
		// the current user case-insensitively, the current user's id is returned.
		if (userJSON.has("email_id")) {
			String userEmail = userJSON.getString("email_id");
			userId = ServiceDeskUtil.getInstance().getUserIdForMail(userEmail);
			if (userId == null) {
				String currentUserEmail = ServiceDeskUtil.getInstance().getUserEMailID(currentUserId);
				if (userEmail.equalsIgnoreCase(currentUserEmail)) {
					return currentUserId;
				}
			}
		} else if (userJSON.has("name")) {
			String userName = userJSON.getString("name");
			userId = ServiceDeskUtil.getInstance().getUserIdForName(userName);
			if (userId == null) {
				String currentUserName = ServiceDeskUtil.getInstance().getUserName(currentUserId);
				if (userName.equalsIgnoreCase(currentUserName)) {
					return currentUserId;
				}
			}
		}
		return userId;
	}
	
	//To validate the given tech info is valid tech or not for API
	public Long validateAndGetTechIdForAPI(JSONObject techJSON,Long siteId,Long currentTechId) throws Exception {
		ServiceDeskUtil sdUtil =  ServiceDeskUtil.getInstance();
		// -1 marks "no id given"; email_id is then tried before name.
		Long techId = techJSON.optLong("id",-1L);
		if(techId.equals(-1L)) {
			String techEmail = techJSON.optString("email_id",null);
			if(techEmail != null) {
				techId = ServiceDeskUtil.getInstance().getUserIdForMail(techEmail);
			} else {
				String techName = techJSON.optString("name",null);
				if(techName != null) {
					techId = sdUtil.getUserIdForName(techName);
				}
			}
		}
		if(techId != null && !techId.equals(-1L)) {
			// The current technician is accepted without any site check.
			if (techId.equals(currentTechId)) {
				return currentTechId;
			}
			if (!ServiceDeskUtil.isMSPLicense()) {
				siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 7);
			}
			// A site id of 0 is treated as no site before validation.
			if (siteId != null && siteId.equals(0L)) {
				siteId = null;
			}
			if(TechSiteMappingUtil.getInstance().validateSiteTech(siteId, techId)) {
				return techId;
			}
		}
		return null;
	}
	
	//To validate the given tech info is valid tech or not for Work Order API
	public Long validateAndGetTechIdForWorkOrderAPI(JSONObject techJSON,Long siteId) throws Exception {
		// Same resolution as validateAndGetTechIdForAPI, but the current technician gets no bypass
		// and always goes through the site check.
		ServiceDeskUtil sdUtil =  ServiceDeskUtil.getInstance();
		Long techId = techJSON.optLong("id",-1L);
		if(techId.equals(-1L)) {
			String techEmail = techJSON.optString("email_id",null);
			if(techEmail != null) {
				techId = sdUtil.getUserIdForMail(techEmail);
			} else {
				String techName = techJSON.optString("name",null);
				if(techName != null) {
					techId = sdUtil.getUserIdForName(techName);
				}
			}
		}
		if(techId != null && !techId.equals(-1L)) {
			if (!ServiceDeskUtil.isMSPLicense()) {
				siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 7);
			}
			if (siteId != null && siteId.equals(0L)) {
				siteId = null;
			}
			if(TechSiteMappingUtil.getInstance().validateSiteTech(siteId, techId)) {
				return techId;
			}
		}
		return null;
	}
	
	//API to get trimmed user details
	public JSONObject getTrimmedUserForAPI(Long userId, Boolean selectAll) throws Exception {
		if (userId != null) {
			DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
			boolean isSystemUser = userId.equals(ServiceDeskUtil.getInstance().getSystemUser());
			// The system user is returned even without a PortalUsers row and skips the status
			// check. Other users must be ACTIVE unless selectAll is set; a null selectAll throws
			// on unboxing.
			if (userDO.containsTable("PortalUsers") || isSystemUser) {
				if (!selectAll && !isSystemUser) {
					String isActive = (String) userDO.getFirstValue("PortalUsers", "STATUS");
					if (!"ACTIVE".equals(isActive)) {
						return null;
					}
				}
				String userName = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
				String emailId = null;
				if (userDO.containsTable("AaaContactInfo")) {
					emailId = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
				}
				Boolean isVIPUser = (Boolean) userDO.getFirstValue("SDUser", "ISVIPUSER");
				Set<String> allowedUserFields = UserAPIUtil.getInstance().getAllowedAPIKeys();
				JSONObject userJSON = new JSONObject().put("id", userId).put("name", userName);
				if (allowedUserFields.contains("email_id")) {
					userJSON.put("email_id", emailId == null ? JSONObject.NULL : emailId);
				}
				if (allowedUserFields.contains("is_vipuser")) {
					userJSON.put("is_vipuser", isVIPUser);
				}
				// The default picture path is used when the field is not allowed or no picture is
				// found.
				if(allowedUserFields.contains("profile_pic")) {
					JSONObject profile_pic = UserAPIUtil.getInstance().getUserProfilePicPath(userId, "user");
					if(profile_pic == null || profile_pic.equals(null)) {
						profile_pic = new JSONObject().put("content-url", "/images/default-profile-pic2.svg");
					}
					userJSON.put("profile_pic", profile_pic);
				}else {
					userJSON.put("profile_pic", new JSONObject().put("content-url", "/images/default-profile-pic2.svg"));
				}
				return userJSON;
			}
		} 
		return null;
	}
	
	//API to get trimmed technician details
	public JSONObject getTrimmedTechForAPI(Long userId) throws Exception {
		JSONObject userJSON = null;
		if(userId != null) {
			Map allTech = ServiceDeskUtil.getInstance().getAllTechnician();
			// Null when the id is not among all technicians.
			if(allTech.containsKey(userId)) {
				userJSON = new JSONObject().put("id",userId).put("name",allTech.get(userId));
			}
		}
		return userJSON;
	}
	
	/**
	 * Returns ids of users that have at least one help desk technician entry, as strings. Every
	 * element must parse as a long, or NumberFormatException is thrown.
	 */
	public ArrayList getTechList(ArrayList userids) throws Exception{
		ArrayList<Long> userIDs=new ArrayList<Long>();
		for (Object userid : userids) {
			userIDs.add(Long.parseLong(userid.toString()));
		}
		// Batch size defaults to 10000 and is replaced by BATCH_VALUE from the AD configuration
		// when present; that value must parse as an int.
		int div_number = 10000;
		logger.log(Level.FINE,"USERID TO ISTECHLIST IS "+userids);
		ArrayList techList = new ArrayList();
		HashMap adconfigvalues = ADUtil.getInstance().getADConfigDetails();
		if (adconfigvalues.containsKey("BATCH_VALUE")) {
			div_number = Integer.parseInt((String) adconfigvalues.get("BATCH_VALUE"));
		}
		int orig_size = 0;
		int flag=div_number;
		if(userIDs.size() >=  div_number )
		{
			
			// Batches walk the list in windows of the batch size; with 25000 ids and batch 10000
			// the windows are [0,10000), [10000,20000), then [20000,25000), after which div_number
			// equals the size and the loop breaks. An exact multiple such as 20000 gives two full
			// windows.
			while (div_number <= userIDs.size()) {
				ArrayList<Long> subList = new ArrayList(userIDs.subList(orig_size, div_number));
				JSONObject techIds =UserAPIUtil.getInstance().getPortalTechnicianHelpDeskIDs(subList) ;
				if(techIds != null && techIds.length() > 0) {
					for(Long userID : subList) {
						// getJSONArray throws when the key is absent, so the response must carry a
						// key for every id in the batch.
						JSONArray temp =  techIds.getJSONArray(userID.toString());
						if(temp != null && temp.length() > 0) {
							techList.add(String.valueOf(userID));	
						}
					}
					
				}
				if (div_number == userIDs.size()) {
					break;
				}
				if(div_number + flag < userIDs.size()){
					orig_size += flag;
					div_number += flag;
				}else{
					orig_size += flag;
					div_number = userIDs.size();
				}
			}
		}
		else{
			JSONObject techIds =UserAPIUtil.getInstance().getPortalTechnicianHelpDeskIDs(userIDs) ;
			if(techIds != null && techIds.length() > 0) {
				for(Long userID : userIDs) {
					JSONArray temp =  techIds.getJSONArray(userID.toString());
					if(temp != null && temp.length() > 0) {
						techList.add(String.valueOf(userID));	
					}
				}
				
			}
			
		}
		return techList;
	}
	
	public ArrayList isTechList(String[] userid) throws Exception{
		int div_number=10000;
		logger.log(Level.FINE, "USERID TO ISTECHLIST IS " + userid);
		ArrayList techList = new ArrayList();
		HashMap adconfigvalues = ADUtil.getInstance().getADConfigDetails();
		if(adconfigvalues.containsKey("BATCH_VALUE")) {
			div_number = Integer.parseInt((String) adconfigvalues.get("BATCH_VALUE"));
		}
		int orig_size = 0;
		int flag=div_number;
		if(userid.length>=div_number){
			// Same windowing as getTechList: each window becomes one query with its own criteria
			// on USERID.
			while (div_number <= userid.length) {
				String[] result_userid = Arrays.copyOfRange(userid, orig_size, div_number);
				SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable("PortalUsers"));
				sqImpl.addJoin(new Join("PortalUsers", "PortalTechnicians",new String[] { "ID" },new String[] { "ID" },2));
				Criteria crit=new Criteria(new Column("PortalUsers","USERID"),result_userid,8);
				sqImpl.setCriteria(crit);
				sqImpl.addSelectColumn(Column.getColumn("PortalUsers","*"));
				DataObject dobj=DataAccessUtil.getInstance().get(sqImpl);
				if(dobj.containsTable("PortalUsers")){
					Iterator it=dobj.getRows("PortalUsers");
					while(it.hasNext()){
						Row r=(Row)it.next();
						techList.add(String.valueOf((Long)r.get("USERID")));
					}
				}
				if(div_number==userid.length){
					break;
				}
				if(div_number+flag<userid.length){
					orig_size+=flag;
					div_number+=flag;
				}else{
					orig_size+=flag;
					div_number=userid.length;
				}
			}
		}
		else{
			SelectQuery sqImpl=new SelectQueryImpl(Table.getTable("PortalTechnicians"));
			sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians","ID"));
			MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
			Column portalTechDerviedCol=new DerivedColumn("ID",sqImpl);
			Criteria cri=new Criteria(Column.getColumn("PortalUsers","USERID"),userid,8);
			cri=cri.and(new Criteria(Column.getColumn("PortalUsers","ID"),portalTechDerviedCol,8));
			DataObject dobj=DataAccessUtil.getInstance().get("PortalUsers",cri);
			if(dobj.containsTable("PortalUsers")){
				Iterator it=dobj.getRows("PortalUsers");
				while(it.hasNext()){
					Row r=(Row)it.next();
					techList.add(String.valueOf((Long)r.get("USERID")));
				}
			}
		}
		logger.log(Level.INFO, "THE TECH ARRAY IS  " + techList);
		return techList;
	}

	public ArrayList isTechList(ArrayList userid) throws Exception{
		// Every element must be a String, or toArray fails with ArrayStoreException.
		return this.isTechList((String[])userid.toArray(new String[userid.size()]));
	}
	
	public String[] getReqOnlyArray(String[] userid) throws Exception {
		ArrayList techList = this.isTechList(userid);
		if (techList.isEmpty()) {
			// The caller's own array is returned here, not a copy.
			return userid;
		}
		// The result is sized as input length minus the technician count, which assumes each
		// technician id appears once in the input.
		String[] tempUserArray = new String[userid.length - techList.size()];
		int j = 0;
		for (String eachUser : userid) {
			// Matching is by string equality against String.valueOf of the stored Long, so ids
			// must be in plain decimal form ("007" never matches 7).
			if (!techList.contains(eachUser)) {
				tempUserArray[j] = eachUser;
				j++;
			}
		}
		return tempUserArray;
	}
}
