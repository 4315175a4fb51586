package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackupApproverUtil {
	/**
	 * Shared instance set on the first getInstance call and returned by every later call.
	 */
	private static BackupApproverUtil backupApprUtil = null;
	private static final Logger LOGGER = Logger.getLogger(BackupApproverUtil.class.getName());
	/**
	 * Table names given to CacheUtil together with the cached approver list; they are the two
	 * tables that list is built from.
	 */
	public static ArrayList<String> tablesForApproverCache = new ArrayList<String>();
	
	static {
		tablesForApproverCache.add("SDUser");
		tablesForApproverCache.add("POApproverDetails");
	}
	
	/**
	 * Asks ServiceDeskUtil for an instance registered under BACKUP_APPR_UTIL and falls back to a
	 * plain instance only when that gives null. The result is stored in the static field, so the
	 * lookup runs once and later calls return the same object.
	 */
	public static BackupApproverUtil getInstance() throws Exception{
		if(backupApprUtil==null) {
			backupApprUtil = (BackupApproverUtil) ServiceDeskUtil.getUtilClassInstance("BACKUP_APPR_UTIL",null);
			if(backupApprUtil == null) {
				backupApprUtil = new BackupApproverUtil();
			}
		}
		return backupApprUtil;
	}
	
	/**
	 * Cache-aside read: on a miss the list is rebuilt from the database and stored under
	 * ALL_APPROVERS_LIST, so later calls skip the query until the cache entry is gone.
	 */
	public ArrayList getAllApproversList() throws Exception {
		ArrayList approversList = (ArrayList) CacheUtil.getFromCache("ALL_APPROVERS_LIST");
		if(approversList == null) {
			approversList = getApproversList();
			CacheUtil.addToCache("ALL_APPROVERS_LIST", approversList, tablesForApproverCache);
		}
		
		return approversList;
	}
	
	/**
	 * Collects the APPROVER id of each POApproverDetails row whose SDUser is ACTIVE and whose
	 * APPROVERSTATUS is true. The inner join drops approver rows that have no matching user, and
	 * the list holds one entry per matching row.
	 */
	public ArrayList getApproversList () throws Exception {
		ArrayList approversList = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("POApproverDetails"));
		Join joinWithSDUsers = new Join("POApproverDetails","SDUser", new String[] {"APPROVER"},new String[] {"USERID"}, Join.INNER_JOIN);
        sq.addJoin(joinWithSDUsers);
        sq.addSelectColumn(Column.getColumn("POApproverDetails", "*"));
        Criteria activerUserCri = new Criteria(Column.getColumn("SDUser", "STATUS"),"ACTIVE",QueryConstants.EQUAL,false);
        activerUserCri = activerUserCri.and(new Criteria(Column.getColumn("POApproverDetails", "APPROVERSTATUS"),true,QueryConstants.EQUAL,false));
        sq.setCriteria(activerUserCri);
        DataObject purchaseApproversDO = ResourcesUtil.getInstance().get(sq);
        Iterator purchaseApprIter = purchaseApproversDO.getRows("POApproverDetails");
        while(purchaseApprIter.hasNext()) {
        	Row row = (Row)purchaseApprIter.next();
        	approversList.add((Long)row.get("APPROVER"));
        }
        return approversList; 
	}
	
	/**
	 * Finds non-cancelled (per is_cancelled) configurations that clash with a proposed one. The OR
	 * builds the people clause: rows where the approver already has a config, rows where the
	 * chosen backup is the approver in another config, and rows where the approver is already
	 * someone else's backup. The ANDs that follow wrap that whole clause. An empty result means no
	 * clash.
	 */
	public DataObject getBackupApproverDO(Long from, Long to, Long userId, Long backupApproverId, Long configId, Boolean is_cancelled, Long currentTime) throws Exception{
		SelectQuery sq= new SelectQueryImpl(Table.getTable("BackupApproverDetails"));
    	Criteria userCri = new Criteria(Column.getColumn("BackupApproverDetails","USER_ID"),userId,QueryConstants.EQUAL);
    	userCri = userCri.or(new Criteria(Column.getColumn("BackupApproverDetails","USER_ID"),backupApproverId,QueryConstants.EQUAL));//check approver is backup approver for others
    	userCri = userCri.or(new Criteria(Column.getColumn("BackupApproverDetails","BACKUP_APPROVERID"),userId,QueryConstants.EQUAL));//check backup apprver can't have multiple original approver
		
    	// Date overlap is the OR of three cases. This one is an existing range that contains the
    	// new start. For a new range 10..20, existing 5..12 matches here, existing 18..25 matches
    	// the next case (contains the end), and existing 12..15 matches the third (lies wholly
    	// inside).
    	Criteria fromCri = new Criteria(Column.getColumn("BackupApproverDetails","FROM_DATE"),from,QueryConstants.LESS_EQUAL);
		fromCri = fromCri.and(new Criteria(Column.getColumn("BackupApproverDetails","TO_DATE"),from,QueryConstants.GREATER_EQUAL));
		Criteria toCri = new Criteria(Column.getColumn("BackupApproverDetails","FROM_DATE"),to,QueryConstants.LESS_EQUAL);
		toCri = toCri.and(new Criteria(Column.getColumn("BackupApproverDetails","TO_DATE"),to,QueryConstants.GREATER_EQUAL));
		Criteria fromToCri = new Criteria(Column.getColumn("BackupApproverDetails","FROM_DATE"),from,QueryConstants.GREATER_EQUAL);
		fromToCri = fromToCri.and(new Criteria(Column.getColumn("BackupApproverDetails","TO_DATE"),to,QueryConstants.LESS_EQUAL));
		// Configurations that ended before currentTime never count as clashes, even if their dates
		// overlap.
		Criteria notPastConfigCri = new Criteria(Column.getColumn("BackupApproverDetails","TO_DATE"),currentTime,QueryConstants.GREATER_EQUAL);
		// When editing, configId excludes the config being saved, so it is not reported as
		// clashing with itself.
		if(configId !=null) {
			userCri = userCri.and(new Criteria(Column.getColumn("BackupApproverDetails","BACKUP_CONFIG_ID"),configId,QueryConstants.NOT_EQUAL));
		}
		userCri = userCri.and(new Criteria(Column.getColumn("BackupApproverDetails","IS_CANCELLED"),is_cancelled,QueryConstants.EQUAL));
		userCri = userCri.and((fromCri).or(toCri).or(fromToCri));
		userCri = userCri.and(notPastConfigCri);
		sq.setCriteria(userCri);
    	sq.addSelectColumn(Column.getColumn("BackupApproverDetails","*"));
		return ResourcesUtil.getInstance().get(sq);
	}
	
	/**
	 * Returns false only when a non-null list lacks userID. A null list from the cache gives true.
	 * The lookup relies on Long.equals, so the caller must pass a Long.
	 */
	public boolean isApprover(Long userID) throws Exception {
		ArrayList approversList = getAllApproversList();
		if(approversList != null) {
			if(!approversList.contains(userID)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the backup for userid from a non-cancelled config whose range includes this moment
	 * (both ends inclusive), or null when there is none. If several rows match, only the first row
	 * of the DataObject is used.
	 */
	public Long getBackupApproverID (Long userid) throws Exception {
		Long backupUserId = null;
		Long time=System.currentTimeMillis();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BackupApproverDetails"));
		Criteria cri = new Criteria(Column.getColumn("BackupApproverDetails","USER_ID"),userid,QueryConstants.EQUAL) ;
		cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails","IS_CANCELLED"),false,QueryConstants.EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails","FROM_DATE"),time,QueryConstants.LESS_EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails","TO_DATE"),time,QueryConstants.GREATER_EQUAL));
		sq.setCriteria(cri);
		sq.addSelectColumn(Column.getColumn("BackupApproverDetails","*"));
		DataObject dob = DataAccessUtil.getInstance().get(sq);
		if(!dob.isEmpty()) {
			Row backupUserRow = dob.getFirstRow("BackupApproverDetails");
			backupUserId = (Long)backupUserRow.get("BACKUP_APPROVERID");
		}
		return backupUserId;
	}
	
	/**
	 * True only when the user has one of the admin roles and is also an organization admin.
	 */
	public boolean hasOrgAdminAndSDAdminRoles() throws Exception{
		if(hasAdminRole() && MDHSettings.getInstance().isOrganizationAdmin()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Any one of SDAdmin, SDSiteAdmin or SDCo-ordinator is enough.
	 */
	public boolean hasAdminRole() throws Exception {
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDCo-ordinator"))  {
			return true;
		}
		return false;
	}
	
	public boolean isBackupApprovalConfiguredForUsers() throws Exception {
		return Boolean.valueOf(ApprovalConfigUtil.getInstance().getApprovalConfigValue("ISENABLED", "Backup_Approval_Config"));
	}
	
	/**
	 * Admins always pass. Other users pass only when backup approval is enabled in the approval
	 * configuration.
	 */
	public boolean hasBackupApprovalPermission() throws Exception {
		if(!hasAdminRole() && !isBackupApprovalConfiguredForUsers()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Picks up configs flagged to move pending approvals that have started, have not ended, are
	 * not cancelled and have not yet been moved. For each one it re-routes the original approver's
	 * pending purchase approvals and sets IS_PENDING_MOVED so later runs skip that row. The flags
	 * are written in a single update after the loop. If a move throws part way through, no flag is
	 * saved, and every row is picked up again on the next run.
	 */
	public void movePendingApprovals() throws Exception{
		Long time = System.currentTimeMillis();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BackupApproverDetails"));
		Criteria cri = new Criteria(Column.getColumn("BackupApproverDetails","MOVE_PENDING_APPROVALS"),true,QueryConstants.EQUAL) ;
		cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails","IS_PENDING_MOVED"),false,QueryConstants.EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails","IS_CANCELLED"),false,QueryConstants.EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails","FROM_DATE"),time,QueryConstants.LESS_EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails","TO_DATE"),time,QueryConstants.GREATER_EQUAL));
		sq.setCriteria(cri);
		sq.addSelectColumn(Column.getColumn("BackupApproverDetails","*"));
		DataObject dob = DataAccessUtil.getInstance().get(sq);
		if(!dob.isEmpty()) {
			Iterator iter =  dob.getRows("BackupApproverDetails");
			while(iter.hasNext()) {
				Row row = (Row) iter.next();
				Long apprId = (Long) row.get("USER_ID");
				Long backupApprId = (Long) row.get("BACKUP_APPROVERID");
				movePendingApprovalsToAppropriateApprover(apprId, null);
	            row.set("IS_PENDING_MOVED", true);
	            dob.updateRow(row);
			}
            DataAccessUtil.getInstance().update(dob);
		}
	}
	
	/**
	 * Fetches one page of at most 100 pending approvals from the approvals list API, starting at
	 * startIdx. apprId is passed into the call, and when oboApprId is set the list is narrowed to
	 * approvals whose obo_approver id matches it. On failure the error result is returned instead,
	 * so callers must check the JSON themselves.
	 */
	public JSONObject getPendingApprovalsForBackupConfig(Long apprId, Long oboApprId, Long startIdx) throws Exception{
		MultiLevelApprovalUtil mlaUtil = MultiLevelApprovalUtil.getInstance();
		JSONObject searchCriteria = null;
		if(oboApprId != null){
			searchCriteria = mlaUtil.getChildCriteria("obo_approver.id", oboApprId, "=", "AND");
		}
		String url = "/approvals";
		NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
		JSONObject filter = new JSONObject().put("name", "my_pending_approvals");
	    JSONObject list = new JSONObject().put("filter_by", filter).put("row_count", "100");
	    list.put("start_index", startIdx);
	    if(searchCriteria != null) {
	    	list.put("search_criteria", searchCriteria);
	    }
	    JSONObject input = new JSONObject().put("list_info", list);
	    APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("all_modules_approval", input, nav, url, null, apprId, true, false, null, null, null, true);
	    // response_status is logged for both success and error results.
	    JSONObject json = SDPAPIUtil.isAPICallSuccessfull(apiRequest) ? apiRequest.result.er.getResultJSON(EntityOperation.GET)
	    : apiRequest.er.getResultJSON(EntityOperation.GET);
	    LOGGER.log(Level.INFO,"API response status for getPendingApprovalsForBackupConfig:: {0}", json.optJSONObject("response_status"));
	    return json;
	}
	
	/**
	 * Re-sends the approval notice for one pending purchase order or purchase request to apprId's
	 * mail address, acting as the system user. The entity id is read from approval_level under the
	 * key named by associated_entity. Other entity types do nothing.
	 */
	public void movePurchaseApprovalsToAppropriateApprover(JSONObject pendingApproval, Long apprId)throws Exception{
		String assoEntity = pendingApproval.getString("associated_entity");
		JSONObject approvalLevel = pendingApproval.getJSONObject("approval_level");
		JSONObject entityInfo = approvalLevel.getJSONObject(assoEntity);
		Long entityId = entityInfo.getLong("id");
		Long userID = ServiceDeskUtil.getInstance().getSystemUser();
		String emailId = ServiceDeskUtil.getInstance().getUserEMailID(apprId);
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
		// The helpdesk is switched to the approval's portal_id for the send. It is restored in
		// finally, so the caller's thread context is unchanged even when sending throws.
		try{
			MDHThreadLocal.setHelpdeskId(pendingApproval.getLong("portal_id"));
			if(assoEntity.equals("purchase_order")){
				POUtil.getInstance().sendTOApprove(entityId,"Pending Approval",null,userID,"",emailId,null,ServiceDeskUtil.getInstance().getScheme(),true, null, "sendApprovalNotification",apprId,approvalLevel.getLong("id"));
			}else if(assoEntity.equals("purchase_request")){
				PurchaseApprovalForm formObj = new PurchaseApprovalForm();
				formObj.setModule("sendApprovalNotification");
				formObj.setApprovalLevelId(approvalLevel.getLong("id"));
				formObj.setRequestId(entityId);
				formObj.setEnableMailNotify(true);
				formObj.setMailIds(emailId);
				new PurchaseFactory("PurchaseRequest").sendApprovalNotification(formObj,"Pending Approval",apprId);
			}
		}finally{
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
		}
	}
	
	/**
	 * Pages through the approver's pending approvals: startIdx goes 1, 101, 201… while the
	 * response reports has_more_rows. Only purchase_request and purchase_order items are passed
	 * on. cancelApprId becomes the obo_approver filter. The response must contain list_info, or
	 * getJSONObject throws and the loop ends.
	 */
	public void movePendingApprovalsToAppropriateApprover(Long apprId, Long cancelApprId) throws Exception {
		Long startIdx = 1l;
		boolean hasMoreRows = false;
	    try {
	    do {
	    	JSONObject json = getPendingApprovalsForBackupConfig(apprId,cancelApprId,startIdx);
	    	JSONArray allPendingApprovals = json.optJSONArray("approvals");
		    hasMoreRows = json.getJSONObject("list_info").getBoolean("has_more_rows");
		    if(hasMoreRows){
		    	startIdx = startIdx + 100;
		    }
		    // SKIP_RESOLVE_ORG_ROLES stays on while the approvals are re-sent. The finally block
		    // sets it to FALSE, not back to any earlier value.
		    MDHThreadLocal.setAdditionalInfo("SKIP_RESOLVE_ORG_ROLES", Boolean.TRUE);
			for(int i=0;i<allPendingApprovals.length();i++){
				JSONObject pendingApproval = allPendingApprovals.getJSONObject(i);
				String assoEntity = pendingApproval.getString("associated_entity");
				JSONObject approvalLevel = pendingApproval.getJSONObject("approval_level");
				if(assoEntity.equals("purchase_request") || assoEntity.equals("purchase_order")){
					movePurchaseApprovalsToAppropriateApprover(pendingApproval,apprId);
				}
			}
	    }while(hasMoreRows);
	    }
	    finally{
			MDHThreadLocal.setAdditionalInfo("SKIP_RESOLVE_ORG_ROLES", Boolean.FALSE);
		}
	}
	
	/**
	 * Builds today's last millisecond (23:59:59.999, local calendar). A config starting on or
	 * before then has its approvals moved at once and its row marked IS_PENDING_MOVED. A later
	 * start is left for the movePendingApprovals scan. For example, a config saved at 10:00 to
	 * start at 15:00 today moves now, while one starting tomorrow 09:00 does not.
	 */
	public void movePendingIfRequired(Long configId,Long approverId,Long fromTime) throws Exception{
    	Calendar today = new GregorianCalendar();
    	today.set(today.get(Calendar.YEAR),today.get(Calendar.MONTH),today.get(Calendar.DATE),23,59,59);
    	today.set(Calendar.MILLISECOND,999);
    	Long todayEndInLong = today.getTime().getTime();
		if(fromTime <= todayEndInLong) {//move from pending approval to appropriate approvers
			// Goes through getInstance, so a registered override instance does the move.
			BackupApproverUtil.getInstance().movePendingApprovalsToAppropriateApprover(approverId, null);
			UpdateQueryImpl uql = new UpdateQueryImpl("BackupApproverDetails");
			Criteria cri = new Criteria(Column.getColumn("BackupApproverDetails", "BACKUP_CONFIG_ID"), configId, QueryConstants.EQUAL);
		    uql.setCriteria(cri);
		    uql.setUpdateColumn("IS_PENDING_MOVED",true);
		    ResourcesUtil.getInstance().update(uql);
		}
	}
	
	/**
	 * Picks the cancelled or active template from the is_cancelled key. The key must exist, since
	 * JSONObject.get throws when it is missing, and only a real Boolean true selects the cancelled
	 * template. The template is filled once and sent to both the original and the backup user.
	 */
	public void notifyUsersForBackupConfig (JSONObject backupUserInfo) throws Exception{
		String notificationName = "";
		if(Boolean.TRUE.equals(backupUserInfo.get("is_cancelled"))){
			notificationName = "BackupApproverConfigCancelled";
		}else{
			notificationName = "BackupApproverConfig";
		}
		DataObject dob = NotificationFactory.getInstance().getNotificationDetails(notificationName);/*No I18n*/
		Row nRow = dob.getRow("NotificationContent");/*No I18n*/
		// When the template is disabled, nothing is sent to either user.
		if( (Boolean) nRow.get("ISENABLED")){
			String subject = (String) nRow.get("SUBJECT");/*No I18n*/
			String description = (String) nRow.get("CONTENT");/*No I18n*/
			//Replace message with variables
			subject = replaceBackupConfigValues(subject,backupUserInfo);
			description = replaceBackupConfigValues(description,backupUserInfo);
			//send notification to Original and backup approver
			JSONObject userJSONS[] = new JSONObject[2];
			userJSONS[0] = backupUserInfo.getJSONObject("user");/*No I18n*/// original approver's details
			userJSONS[1] = backupUserInfo.getJSONObject("backup_user");/*No I18n*/
			Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
			for(JSONObject userJSON : userJSONS){
				Long userId = userJSON.getLong("id");/*No I18n*/
				String email = null;
				// The user who took the action gets no mail. A blank or missing email_id on the
				// other user also means no mail for that user.
				if(!userId.equals(loggedInUserId)){// dont send notification to the logged in user who takes action
					String mailId = userJSON.getString("email_id");/*No I18n*/
					if((mailId!=null) && (!"".equals(mailId.trim()))){/*No I18n*/
						email = mailId;
					}
				}
				if(email != null){
					// With the scheduler running, the mail is queued as a one-time approval
					// notification job. Otherwise it is sent at once as text/html.
					if(JobScheduler.isJobSchedulerRunning()){
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("ENTITY_NAME", "BackUp_Approving"); /*No i18n */
						JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
						jobInputObjectStore.addObject("email",email);/*No I18n*/
						jobInputObjectStore.addObject("subject",subject);/*No I18n*/
						jobInputObjectStore.addObject("description", description);/*No I18n*/
						JobInput jobInput = new JobInput(jsonObject);
						JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);
					}else{
						NotificationFactory.getInstance().sendMailNotification(email,subject,description,null,"text/html");
					}
				}
			}
		}
	}
	
	/**
	 * Fills the backup-config placeholders. A null template becomes an empty string. No
	 * placeholder name is a substring of another, so the replacement order does not matter.
	 * quoteReplacement keeps any $ or \ in the values literal.
	 */
	private String replaceBackupConfigValues (String message, JSONObject backupUserInfo) throws Exception {
		if(message == null) {
			return "";
		}
		String value = null;
		if(message.contains("$FromDate")) {
			// from and to are JSON objects whose long value is formatted through getDateAsString.
			value = ServiceDeskUtil.getInstance().getDateAsString(backupUserInfo.getJSONObject("from").getLong("value"), "-");
			message = RegExUtils.replaceAll(message,"\\$FromDate",Matcher.quoteReplacement(value));
		}
		if(message.contains("$ToDate")) {
			value = ServiceDeskUtil.getInstance().getDateAsString(backupUserInfo.getJSONObject("to").getLong("value"), "-");
			message = RegExUtils.replaceAll(message,"\\$ToDate",Matcher.quoteReplacement(value));
		}
		if(message.contains("$Approver")) {
			value = backupUserInfo.getJSONObject("user").getString("name");/*No I18n*/
			message = RegExUtils.replaceAll(message,"\\$Approver",Matcher.quoteReplacement(value));
		}
		if(message.contains("$BackupApprover")) {
			value = backupUserInfo.getJSONObject("backup_user").getString("name");/*No I18n*/
			message = RegExUtils.replaceAll(message,"\\$BackupApprover",Matcher.quoteReplacement(value));
		}
		// Comments are HTML-encoded before they are inserted, while the names above are inserted
		// as given. A missing or JSON-null comment gives an empty string, which clears the
		// placeholder.
		String comments = "";
		if(backupUserInfo.has("comments") && !backupUserInfo.isNull("comments")){/*No I18n*/
			comments = XSSEncoder.getInstance().encodeHTML(backupUserInfo.getString("comments"));/*No I18n*/
		}
		if(message.contains("$Comments")) {
			message = RegExUtils.replaceAll(message,"\\$Comments",Matcher.quoteReplacement(comments));
		}
		String cancelComments = "";/*No I18n*/
		if(backupUserInfo.has("cancel_comments") && !backupUserInfo.isNull("cancel_comments")){/*No I18n*/
			cancelComments = XSSEncoder.getInstance().encodeHTML(backupUserInfo.getString("cancel_comments"));/*No I18n*/
		}
		if(message.contains("$CancelComments")) {
			message = RegExUtils.replaceAll(message,"\\$CancelComments",Matcher.quoteReplacement(cancelComments));
		}
		return message;
	}
	
	/**
	 * Tells the original approver either that the backup acted (forApprovalAction) or that an
	 * approval was sent to the backup. The text is built from the template first, then sending
	 * stops silently if the approver has no mail address. Send failures are printed and written to
	 * the system log, never rethrown.
	 */
	public void notifyOriginalApprover(Long approverId,Long backupApproverId,String module,Long id,boolean forApprovalAction,boolean action)  throws Exception {
		DataObject dob;
		if(forApprovalAction) {
			dob = NotificationFactory.getInstance().getNotificationDetails("BackupApproverAction");/*No I18n*/
		}else {
			dob = NotificationFactory.getInstance().getNotificationDetails("ApprovalSendToBackupApprover");/*No I18n*/
		}
		Row nRow = dob.getRow("NotificationContent");/*No I18n*/
		if( (Boolean) nRow.get("ISENABLED")){
			String subject = (String) nRow.get("SUBJECT");/*No I18n*/
			String description = (String) nRow.get("CONTENT");/*No I18n*/
			//Replace message with variables
			subject = replaceBackupApprover(subject,backupApproverId,module,id,action);
			description = replaceBackupApprover(description,backupApproverId,module,id,action);
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			String email= sdUtil.getUserEMailID(approverId);
			String approverName = sdUtil.getUserName(approverId);
			// $ApproverName is filled only in the body, not the subject, and only after the
			// backup-approver placeholders.
			description = RegExUtils.replaceAll(description,"\\$ApproverName",approverName);
			if((email==null) || ("".equals(email.trim()))){
				return;
			}
			try{
				if(JobScheduler.isJobSchedulerRunning()){
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("ENTITY_NAME", "BackUp_Approving"); /*No i18n */
					JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
					jobInputObjectStore.addObject("email",email);/*No I18n*/
					jobInputObjectStore.addObject("subject",subject);/*No I18n*/
					jobInputObjectStore.addObject("description", description);/*No I18n*/
					// The job carries the portal of the module record, looked up from module and
					// id.
					jobInputObjectStore.addObject("helpdeskId", MultiLevelApprovalUtil.getInstance().getPortalId(module, id));
					JobInput jobInput = new JobInput(jsonObject);
					JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);
				}else{
					NotificationFactory.getInstance().sendMailNotification(email,subject,description,null,"text/html");
				}
			}catch (Exception ex){
				ex.printStackTrace();
				// ex.getCause() is null for exceptions with no cause, and the message then ends in
				// "null".
				String failedMsg = "Failed to send notification to "+email+" for "+ (forApprovalAction ? "backup approver action taken" : "approval send to backup approver") +" due to "+ex.getCause();/*No I18n*/
				sdUtil.populateSystemLog("Request","Approval","Failed to notify approver",failedMsg,1,1);/*No I18n*/
			}
		}
	}
		
	/**
	 * Fills the placeholders for approvals sent to a backup approver. $ApprovalAction only becomes
	 * the English words Approved or Rejected, depending on action.
	 */
	private String replaceBackupApprover(String message, Long backupApproverId, String module, Long id, boolean action) throws Exception {
		if(message==null) {
			return "";
		}
		String value = null;
		if(message.contains("$BackupApprover")) {
			value = ServiceDeskUtil.getInstance().getUserName(backupApproverId);
			message = RegExUtils.replaceAll(message,"\\$BackupApprover",Matcher.quoteReplacement(value));
		}
		if(message.contains("$ApprovalAction")) {
			if(action) {
				value = "Approved";/*No I18n*/
			}else {
				value = "Rejected";/*No I18n*/
			}
			message = RegExUtils.replaceAll(message,"\\$ApprovalAction",Matcher.quoteReplacement(value));
		}
		if(message.contains("$Link")) {
			value = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl();/*No I18n*/
			// Request and Change are matched ignoring case, while PO and release must match
			// exactly. Any other module links to the purchase order list page.
			if("Request".equalsIgnoreCase(module)){/*No I18n*/
				value += "/WorkOrder.do?woMode=viewWO&woID="+id;/*No I18n*/
			}else if ("Change".equalsIgnoreCase(module)) {/*No I18n*/
				value += "/ui/changes?entity_id="+id+"&mode=detail";/*No I18n*/
			}else if ("PO".equals(module)) {/*No I18n*/
				value += "/PurchaseOrder.do?module=view&poID="+id;/*No I18n*/
			}else if ("release".equals(module)){/*No I18n*/
				value += "/ui/releases?entity_id="+id+"&mode=detail";/*No I18n*/
			}
			else {
				value += "/PurchaseOrderList.do";/*No I18n*/
			}
			String url = value;
			try {
				// If the HTML setting cannot be read, the error is logged and the plain URL is
				// used.
				if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
				    url = "<a href='"+value+"'>"+value+"</a>";/*No I18n*/
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while fetching HTML email configuration.", e);/*No I18n*/
			}
			//If value replacement is done for $Link within href then the link will not work. 
			//So to escape that condition, replace href and then replace the $Link.
			message = RegExUtils.replaceAll(message,"href=\"\\$Link\"",Matcher.quoteReplacement("href='"+value+"'"));/*No I18n*/
			// Any $Link left after the href case becomes the visible URL. With HTML mail on, "Open
			// $Link" becomes "Open <a href='U'>U</a>", where U is the built link.
			message = RegExUtils.replaceAll(message,"\\$Link",Matcher.quoteReplacement(url));/*No I18n*/
		}
		if(message.contains("$ModuleDetails")) {
			// The label comes from the backup approver's locale, with the same module matching as
			// the link. For a Request with id 42 the result is the request-id label, then -42.
			ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(backupApproverId));/*No I18n*/
			if("Request".equalsIgnoreCase(module)){/*No I18n*/
				value = bnd.getString("sdp.requests.common.requestid");/*No I18n*/
			}else if ("Change".equalsIgnoreCase(module)) {/*No I18n*/
				value = bnd.getString("sdp.change.changeId");/*No I18n*/
			}else if ("PO".equals(module)) {/*No I18n*/
				value = bnd.getString("common.newpo");/*No I18n*/
			}else if ("release".equals(module)){/*No I18n*/
				value = bnd.getString("common.release");/*No I18n*/
			}
			else {
				value = bnd.getString("common.purchase.request");/*No I18n*/
			}
			value+="-"+id;/*No I18n*/
			message = RegExUtils.replaceAll(message,"\\$ModuleDetails",Matcher.quoteReplacement(value));/*No I18n*/
		}
		return message;
	}
	
	/**
	 * For configs where any of userIds is the backup approver, configs starting now or later are
	 * deleted. A running config (start before now, end after now) has its end cut to now. Configs
	 * that already ended are left alone. With now=1000: 1200..2000 is deleted, 500..1500 becomes
	 * 500..1000, and 100..900 stays.
	 */
	public void updateBackupApprovalForDeletedUsers(Long[] userIds) throws Exception{
		Long currentTime = System.currentTimeMillis();
		Criteria userCriteria = new Criteria(Column.getColumn("BackupApproverDetails", "BACKUP_APPROVERID"), userIds, QueryConstants.IN); /*No I18n */
		Criteria deleteCri = new Criteria(Column.getColumn("BackupApproverDetails","FROM_DATE"),currentTime ,QueryConstants.GREATER_EQUAL);/*No I18n*/
		ResourcesUtil.getInstance().delete(userCriteria.and(deleteCri));
		Criteria updateCri = new Criteria(Column.getColumn("BackupApproverDetails","FROM_DATE"),currentTime,QueryConstants.LESS_THAN);/*No I18n*/
		updateCri = updateCri.and(new Criteria(Column.getColumn("BackupApproverDetails","TO_DATE"),currentTime,QueryConstants.GREATER_THAN));/*No I18n*/
		UpdateQuery uQuery = new UpdateQueryImpl("BackupApproverDetails");/*No I18n*/
		uQuery.setCriteria(userCriteria.and(updateCri));
		uQuery.setUpdateColumn("TO_DATE", currentTime);
		ResourcesUtil.getInstance().update(uQuery);
	}
	
	/**
	 * Maps each approver id to the backup_user JSON of a config that is running now (from < now <
	 * to, strict) and not cancelled. When approverIds is given, only those approvers are included.
	 * Only one list call is made, with row_count 100. If two rows share an approver, the later row
	 * overwrites the earlier one in the map.
	 */
	public HashMap<Long,JSONObject> getApproverToBackupApproverMapAPI (APIRequest apiRequest,Long[] approverIds) throws Exception {
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk(); 
		Long currUserId = MDHThreadLocal.getUserId();
		Boolean isSkipUserValidation = MDHThreadLocal.skipUserValidation();
		// The helpdesk and user are cleared and user validation is skipped for the list call. All
		// three are restored in finally, even when the call throws.
		try{
			MDHThreadLocal.setHelpdeskId(null);
			MDHThreadLocal.setUserId(null);
			MDHThreadLocal.setUserSkipValidation(true);
			
		JSONObject searchCriteria = new JSONObject();
		JSONArray children_criteria = new JSONArray();
		MultiLevelApprovalUtil mlaUtil = MultiLevelApprovalUtil.getInstance();
		Long time  = System.currentTimeMillis();
		// With no ids, the from criterion becomes the root and the other conditions become its
		// children. Otherwise the user.id match is the root and the from criterion is added as its
		// first child.
		if(approverIds==null) {
			searchCriteria = mlaUtil.getChildCriteria("from",time,"lt","AND");
		}else {
			searchCriteria = new JSONObject().put("field","user.id").put("values",new JSONArray(approverIds)).put("condition","=");/*No I18n*/
			children_criteria.put(mlaUtil.getChildCriteria("from",time,"lt","AND"));
		}
		children_criteria.put(mlaUtil.getChildCriteria("is_cancelled",false,"=","AND"));
		children_criteria.put(mlaUtil.getChildCriteria("to",time,"gt","AND"));
		searchCriteria.put("children",children_criteria);
		
		
		JSONObject listInfo = new JSONObject();/*No I18n*/
		listInfo.put("search_criteria", searchCriteria);/*No I18n*/
		listInfo.put("row_count", 100);/*No I18n*/
		 
		HashMap<Long,JSONObject> approverToBackupApproverMap = new HashMap<Long,JSONObject>();
		// Fetch the approvers and backup approver details..
		JSONArray allBackupApprovers = SDPAPIUtil.invokeListAPICall("backup_approver", listInfo, null, ServiceDeskUtil.getInstance().getSystemUser(), true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("backup_approvers");
		for(int i=0;i<allBackupApprovers.length();i++){
				Long approverId = allBackupApprovers.getJSONObject(i).optJSONObject("user").getLong("id");/*No I18n*/
				JSONObject backupApproverJSON = allBackupApprovers.getJSONObject(i).optJSONObject("backup_user");/*No I18n*/
				approverToBackupApproverMap.put(approverId,backupApproverJSON);
			}
		return approverToBackupApproverMap;
		}
		finally{
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
			MDHThreadLocal.setUserId(currUserId);
	 		MDHThreadLocal.setUserSkipValidation(isSkipUserValidation);
		}	
	}
	
	/**
	 * Asks the user API for the allowed values at /backup_approvers/<userConstant> as
	 * loggedInUserId. When userIds is non-empty, the results are limited to those ids. The array
	 * under the userConstant key is read from either the success or the error result, and if that
	 * key is absent getJSONArray throws.
	 */
	public JSONArray getAllowedUsersList(Long loggedInUserId, String userConstant, List<Long> userIds) throws Exception{
		JSONArray usersList = new JSONArray();
		
		JSONObject listInfo = new JSONObject();/*No I18n*/
		JSONObject searchCriteria = new JSONObject();
		if(userIds != null && userIds.size()>0) {
			searchCriteria.put("field","id");/*No I18n*/
			searchCriteria.put("values",userIds);/*No I18n*/
			searchCriteria.put("condition","in");/*No I18n*/
			searchCriteria.put("logical_operator","and");/*No I18n*/
			listInfo.put("search_criteria", searchCriteria);/*No I18n*/
		}
		JSONObject input = new JSONObject().put("list_info", listInfo);/*No I18n*/
		//Get list of users for which the logged-in user(admin) can access backup approver settings
		String reqPath = "/backup_approvers/"+userConstant; /*No I18n */
		APIRequest usersApi = SDPAPIUtil.invokeConvenienceOperation("user", (Long) null, reqPath, EntityOperation.GET, input, loggedInUserId, "allowed_values", null, false, false, false, false, null, Boolean.FALSE);/*No I18n*/
		JSONObject resultJson = SDPAPIUtil.isAPICallSuccessfull(usersApi) ? usersApi.result.er.getResultJSON(EntityOperation.GET)
												: usersApi.er.getResultJSON(EntityOperation.GET);
		usersList.putAll(resultJson.getJSONArray(userConstant));
		return usersList;
	}
	
	/**
	 * Filters the allowed list to this one user id. Any returned entry means the logged-in user
	 * may access that user.
	 */
	public boolean canAccessUser(Long loggedInUserId, String userConstant, Long userId) throws Exception {
		JSONArray usersList = getAllowedUsersList(loggedInUserId, userConstant, Arrays.asList(userId));
		if(usersList.length() == 0) {
			return false;
		}
		return true;
	}
}
