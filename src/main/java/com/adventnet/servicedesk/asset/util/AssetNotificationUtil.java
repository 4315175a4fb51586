/*
 * Builds and sends the asset module's notifications: software audit alerts, asset and warranty
 * expiry reminders, stock replenishment alerts, loan, return and ownership mails, and scan failure
 * alerts. Recipients come from the NotificationContent row of each notification type, joined
 * through EscalateToN to active technicians' contact e-mails, plus that row's free-text EMAILIDS
 * list. The scheduled checks find due items through database queries or the list API. They render
 * HTML tables from the template fields marked ISSELECTED and fill template variables with
 * StringUtil.replaceNotificationVariable. They then either mail directly through
 * NotificationFactory or queue a JSON payload on the task engine. Per-asset sent flags in
 * AssetNotificationsStatus are seeded by populateAssetNotificationsStatus, set by
 * sendAssetNotifications and cleared by updateAssetNotifStatus, so one-shot expiry reminders are
 * not repeated; instances come only from getInstance.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.utils.AuditReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.text.DateFormat;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.LinkedList;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.ds.query.QueryConstants;

public class AssetNotificationUtil {


    /**
     * Resource bundle used for template field labels and expiry status texts. It is built once,
     * with the user id that ServiceDeskUtil reports when the single instance is created, and every
     * later lookup through any caller reuses that same bundle.
     */
    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	/**
	 * Assigned in the constructor, so it is set for every instance that getInstance hands out.
	 */
	private Logger logger = null;
	/**
	 * Lazily created single instance; it is read and written only inside the synchronized
	 * getInstance.
	 */
	private static AssetNotificationUtil assetNotUtilObj = null;
	/**
	 * Notification type names, matched against NotificationContent.NOTIFICATIONTYPE to load each
	 * type's recipients, template fields, subject, content and schedule settings. Several methods
	 * below write the same names as string literals instead of using these constants, so renaming
	 * a type means changing both places.
	 */
	public static final String AUDIT_CHANGE_NOTIFICATION = "Notify_Audit_Changes";
	public static final String PROHIBITED_SOFTWARE_NOTIFICATION = "Notify_Prohibited_Software";
	public static final String SW_UNDER_COMPLIANCE_NOTIFICATION = "Notify_SW_Under_Compliance";
	public static final String ASSET_LEASE_EXPIRY_NOTIFICATION = "LoanExpiryNotification";
	public static final String ASSET_EXPIRY_NOTIFICATION = "Notify_Asset_Expiry";
	public static final String ASSET_WARRANTY_EXPIRY_NOTIFICATION = "Notify_Asset_Warranty_Expiry";
	public static final String WARN_PROHIBITED_SW_TO_USERS_NOTIFICATION = "notifyProhibitedSWToUsers";
	public static final String ASSIGN_OWNER_NOTIFICATION = "AssignOwnerNotification";
	public static final String DE_ASSIGN_OWNER_NOTIFICATION = "DeAssignOwnerNotification";
	public static final String NEW_LOAN_NOTIFICATION = "NewLoanNotification";
	public static final String RETURN_ASSET_NOTIFICATION = "ReturnAssetNotification";
	public static final String EXTEND_LOAN_NOTIFICATION = "ExtendLoanNotification";
	/**
	 * Accepted values of the notifyColumn argument of getExpiryDaysForNotificationType, compared
	 * ignoring case; they select ESCALATEBEFORE, ESCALATEAFTER and FREQUENCY of the type's row.
	 */
	public static final String NOTIFY_BEFORE = "notifyBefore";
	public static final String NOTIFY_AFTER = "notifyAfter";
	public static final String NOTIFY_FREQUENCY = "notifyFrequency";
	public static final String ASSET_REPLENISHMENT_NOTIFICATION = "notifyThresholdCountCrossover";
	public static final String NEW_BOOKING_NOTIFICATION = "New_Booking_Notification";
	public static final String RESCHEDULE_BOOKING_NOTIFICATION = "Reschedule_Booking_Notification";
	public static final String CANCEL_BOOKING_NOTIFICATION = "Cancel_Booking_Notification";
	public static final String PICKUP_ASSET_NOTIFICATION = "Notify_Ready_For_Pickup_Asset";
	public static final String BOOKING_ALLOCATE_NOTIFICATION = "Booking_Allocate_Notification";
	public static final String NOTIFY_SCCM_FAILURE = "Notify_Sccm_Failure";
	public static final String NOTIFY_SOLARWINDS_FAILURE = "Notify_Solarwinds_Failure";
	/**
	 * Key names for the JSON payload that the loan and ownership methods queue on the task engine;
	 * those methods write the same keys as string literals, so the two must stay in step.
	 */
	public static final String NOTIFICATION_TO = "to";
	public static final String NOTIFICATION_SUBJECT = "subject";
	public static final String NOTIFICATION_MESSAGE = "message";
	public static final String NOTIFICATION_CC = "cc";
	public static final String NOTIFICATION_NAME = "notification_name";
	public static final String NOTIFICATION_PORTALID = "PORTALID";
	public static final String NOTIFICATION_ASSETID = "ASSETID";
	public static final String NOTIFICATION_TASKUSERID = "TASKUSERID";
	public static final String NOTIFICATION_USERID = "USERID";
	public static final String NOTIFICATION_MODULEID = "MODULEID";
	public static final String NOTIFICATION_MODULE = "MODULE";
	public static final String NOTIFICATION_CUSTOMID = "CUSTOMID";
	public static final String NOTIFICATION_ISDYNAMIC = "send_dynamic_notification";
	private DBUtilities dbUtils;

	/**
	 * Private, so instances come only from getInstance; an exception thrown by init propagates out
	 * of getInstance and leaves no instance stored.
	 */
	private AssetNotificationUtil() throws Exception 
	{
		logger = Logger.getLogger(AssetNotificationUtil.class.getName());
		init();

	}

	/**
	 * Caches the DBUtilities singleton; it is called once, from the constructor.
	 */
	private void init() throws Exception
	{
		dbUtils = DBUtilities.getInstance();
	}

	/**
	 * Synchronized lazy initialisation: the first caller builds the instance and every later
	 * caller gets the same object. If construction throws, the field stays null and the next call
	 * tries again.
	 */
	public static synchronized AssetNotificationUtil getInstance() throws Exception
	{
		if(assetNotUtilObj == null)
			assetNotUtilObj = new AssetNotificationUtil();

		return assetNotUtilObj;
	}

	/**
	 * Will fetch all resources that were processed using the audit token
	 */
	public ArrayList<Long> fetchResourceIdsByAuditToken(String auditToken) throws Exception
	{
		// A null or blank token returns null rather than an empty list; a token with no scans
		// gives an empty list. The notify methods of this class treat null and empty input alike
		// and return early.
		if(auditToken == null || "".equals(auditToken.trim()))
		{
			logger.log(Level.INFO, "Audit Token  is empty");
			return null;
		}
		ArrayList<Long> workstationIdsList = new ArrayList<Long>();
		// The scan id and token columns are selected for the join, but only RESOURCEID is read
		// from the result.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ScanToken"));
		sql.addSelectColumn(Column.getColumn("ScanToken", "SCANTOKENID"));
		sql.addSelectColumn(Column.getColumn("ScanToken", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("ScanToken", "AUDITTOKENID"));
		sql.addSelectColumn(Column.getColumn("AuditTokens", "AUDITTOKEN"));
		// Left join from ScanToken to AuditTokens on AUDITTOKENID = TOKENID; the equality
		// criterion on AUDITTOKEN then drops scans whose token row is missing, so only scans made
		// under the given token remain.
		Join join = new Join("ScanToken", "AuditTokens", new String[]{"AUDITTOKENID"}, new String[]{"TOKENID"}, Join.LEFT_JOIN);
		sql.addJoin(join);
		Criteria criteria = new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditToken, QueryConstants.EQUAL);
		sql.setCriteria(criteria);
		DataObject scanTokenDO = DataAccessUtil.getInstance().get(sql);
		if(scanTokenDO.containsTable("ScanToken"))
		{
			// One id per ScanToken row, so a resource scanned more than once under the token
			// appears more than once; nothing here removes duplicates.
			Iterator<Row> itr = scanTokenDO.getRows("ScanToken");
			while(itr.hasNext())
			{
				Row row = itr.next();
				Long workstationId = row.getLong("RESOURCEID");
				workstationIdsList.add(workstationId);
			}
		}
		return workstationIdsList;
	}

	/**
	 * Construction of prohibited Software list for the resources on which prohibited Software installations were identified.
	 */
	private HashMap<String, ArrayList<String>> getWSDetailsForProhibitedSW(HashMap<String, ArrayList<String>> swMap, ArrayList<Long> resourceIdList) throws Exception
	{
		// Starts from SystemInfo and follows left joins to SoftwareInfo, SoftwareList and
		// SoftwareType; the criteria keep only software typed Prohibited that is currently
		// installed on the given workstations. resourceIdList must be non-null and non-empty,
		// which notifyProhibitedSoftware checks before calling.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));

		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARETYPEID"));

		sql.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"));

		sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
		sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));

		String[] baseIDs = new String[]{"WORKSTATIONID"};
		String[] derivedIDs = new String[]{"WORKSTATIONID"};

		Join swInfoJoin = new Join("SystemInfo", "SoftwareInfo", baseIDs, derivedIDs, Join.LEFT_JOIN);
		sql.addJoin(swInfoJoin);

		baseIDs = new String[]{"SOFTWAREID"};
		derivedIDs = new String[]{"SOFTWAREID"};

		Join swJoin = new Join("SoftwareInfo", "SoftwareList", baseIDs, derivedIDs, Join.LEFT_JOIN);
		sql.addJoin(swJoin);

		baseIDs = new String[]{"SOFTWARETYPEID"};
		derivedIDs = new String[]{"SOFTWARETYPEID"};

		Join swTypeJoin = new Join("SoftwareList", "SoftwareType", baseIDs, derivedIDs, Join.LEFT_JOIN);
		sql.addJoin(swTypeJoin);

		Criteria swCri = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Prohibited", QueryConstants.EQUAL);
		swCri = swCri.and(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceIdList.toArray(new Long[0]), QueryConstants.IN));

		sql.setCriteria(swCri);

		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		// Needs both SystemInfo and SoftwareList rows in the result; otherwise swMap comes back
		// exactly as the install history query in notifyProhibitedSoftware left it.
		if(!dObj.isEmpty() && dObj.containsTable("SystemInfo") && dObj.containsTable("SoftwareList"))
		{
			Iterator iter = dObj.getRows("SoftwareList");
			while(iter.hasNext())
			{
				ArrayList<String> wsArray = new ArrayList<String>();
				Row sRow = (Row)iter.next();
				String swName = (String)sRow.get("SOFTWARENAME");
				// Software already reported from the install history keeps its list, and current
				// installs are appended to that same list object, so the existing map entry is
				// extended in place rather than replaced.
				if(swMap.containsKey(swName))
					wsArray = swMap.get(swName);

				// Returns the SoftwareInfo rows of this result that are joined to the current
				// software row; no new query runs per software.
				Iterator swInfoItr = dObj.getRows("SoftwareInfo", sRow);
				// Numbering continues after the entries already present. Example: the history
				// query gave [1.PC-A, 2.PC-B], so the first current install found for that
				// software is numbered 3.
				int wsCount = wsArray.size()+1;
				while(swInfoItr.hasNext())
				{
					Row swInfoRow = (Row)swInfoItr.next();
					Row wsRow = dObj.getRow("SystemInfo", swInfoRow);
					if(wsRow != null) {
						String wsName = (String)wsRow.get("WORKSTATIONNAME");
						wsArray.add(wsCount+"."+wsName);
					}
					// The counter advances even when no SystemInfo row is joined to the install
					// row, so numbers can skip in that case.
					wsCount++;
				}
				swMap.put(swName, wsArray);
			}
		}
		return swMap;
	}

	/**
	 * Construction of description for Prohibited Software alert notification.
	 */
	private String constructDescription(String description, HashMap<String, ArrayList<String>> swMap)
	{
		// Appends one numbered block per software name to the greeting text and returns the
		// result; the input map is not changed. Numbering follows HashMap iteration order, not the
		// order in which names were added to the map.
		int count = 1;
		for (Map.Entry<String,ArrayList<String>> entry : swMap.entrySet()) 
		{
			String swName = entry.getKey();
			ArrayList<String> wsNames = entry.getValue();
			// Block layout: a blank line, then 'n.name: ', then an underline, then one line per
			// workstation entry indented by five spaces.
			description += "\n\n"+count+"."+swName+": \n";
			String line = "";
			// The underline is four '=' characters longer than the name. Example: the name Foo (3
			// characters) gets a 7-character underline of '='.
			for(int i=0; i<swName.length(); i++)
				line += "=";
			line += "====";
			description += line+"\n";
			for(String wsName : wsNames)
				description += "     "+wsName+"\n";
			count++;
		}
		return description;
	}

	/**
	 * Sends alert notification for prohibited Software. 
	 */
	public void notifyProhibitedSoftware(ArrayList<Long> resourceIdList) throws Exception
	{
		// Map from software name to its numbered workstation entries; wsArray is the list being
		// filled for the current software and is swapped for a new list each time one is stored in
		// the map.
		HashMap<String, ArrayList<String>> swMap = new HashMap<String, ArrayList<String>>();
		ArrayList<String> wsArray = new ArrayList<String>();

		if(resourceIdList == null || resourceIdList.isEmpty())
		{
			logger.log(Level.INFO, "Resource ID list for the current audit is empty");
			return;
		}

		// fetchEmailIdsToNotify returns an empty string, never null, when no active escalation
		// technician or configured address exists, so this equality test is the only guard needed
		// before any query runs.
		String toAddress = fetchEmailIdsToNotify(PROHIBITED_SOFTWARE_NOTIFICATION);
		if("".equals(toAddress))
		{
			logger.log(Level.INFO, "Mail ID list is empty");
			return;
		}

		// The title starts with the product name from SDDataManager; the description is the fixed
		// greeting, to which constructDescription later appends one block per software.
		String title = SDDataManager.getInstance().getProductName() + " Alert - Prohibited Software Installations";
		String description = "Dear Administrator, \n\n Following prohibited software installations were identified during the recent audit.";

		// Looks up install history: SwInfoHistory rows with OPERATION equal to 1 on the audited
		// workstations whose software is typed Prohibited. The inner join to SoftwareType together
		// with the type criterion drops software that has no type row.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SwInfoHistory"));//No I18N
		sq.addSelectColumn(Column.getColumn("SwInfoHistory","SWINFOHISTORYID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SwInfoHistory","WORKSTATIONID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SwInfoHistory","SOFTWAREID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SwInfoHistory","OPERATION"));//No I18N
		Criteria c0 = new Criteria(Column.getColumn("SwInfoHistory","OPERATION"), Integer.valueOf(1), QueryConstants.EQUAL);//No I18N
		c0 = c0.and(new Criteria(Column.getColumn("SwInfoHistory","WORKSTATIONID"), resourceIdList.toArray(new Long[0]), QueryConstants.IN));

		sq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));//No I18N
		sq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARETYPEID"));//No I18N

		String[] base = {"SOFTWAREID"};//No I18N
		String[] derived = {"SOFTWAREID"};//No I18N
		Join j1 = new Join("SwInfoHistory","SoftwareList",base,derived, Join.LEFT_JOIN);//No I18N
		sq.addJoin(j1);

		sq.addSelectColumn(Column.getColumn("SoftwareType","SOFTWARETYPEID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SoftwareType","SOFTWARETYPE"));//No I18N

		base = new String[]{"SOFTWARETYPEID"};//No I18N
		derived = new String[]{"SOFTWARETYPEID"};//No I18N
		Join j0 = new Join("SoftwareList", "SoftwareType", base, derived, Join.INNER_JOIN);//No I18N
		sq.addJoin(j0);
		Criteria c2 = new Criteria(Column.getColumn("SoftwareType","SOFTWARETYPE"), "Prohibited" , QueryConstants.EQUAL);//No I18N
		c0 = c0.and(c2);

		sq.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONNAME"));//No I18N
		sq.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"),false));	

		base = new String[]{"WORKSTATIONID"};//No I18N
		derived = new String[]{"WORKSTATIONID"};//No I18N
		Join j3 = new Join("SwInfoHistory","SystemInfo",base,derived, Join.LEFT_JOIN);//No I18N
		sq.addJoin(j3);

		sq.setCriteria(c0);

		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		// For each software row, its related SwInfoHistory rows give the workstations; entries are
		// numbered from 1 per software, and the counter advances even when no SystemInfo row is
		// joined.
		if(!dObject.isEmpty()){
			Iterator swRowsItr = dObject.getRows("SoftwareList");
			while(swRowsItr.hasNext())
			{
				Row swRow = (Row) swRowsItr.next();
				String swName = (String) swRow.get("SOFTWARENAME"); //No I18N

				Iterator swAuditRowsItr = dObject.getRows("SwInfoHistory",swRow);
				int wsCount= 1;
				while(swAuditRowsItr.hasNext())
				{
					Row swAuditRow = (Row) swAuditRowsItr.next();
					Row wsRow = dObject.getRow("SystemInfo",swAuditRow);
					if(wsRow != null) {
						String wsName = (String) wsRow.get("WORKSTATIONNAME"); //No I18N
						wsArray.add(wsCount+"."+wsName);
					}
					wsCount++;
				}
				// Only software with at least one named workstation is stored; an empty list is
				// kept and reused for the next software, so it never reaches the map.
				if(wsArray.size() >0) {
					swMap.put(swName, wsArray);
					wsArray = new ArrayList<String>();
				}
			}
		}

		// The history query above and this step both filter on resourceIdList, and their
		// results are merged into the same map.
		swMap = getWSDetailsForProhibitedSW(swMap,resourceIdList);

		// The mail is sent only when either query found at least one prohibited software name;
		// otherwise the method ends silently with nothing logged.
		if(!swMap.isEmpty())
		{
			description = constructDescription(description,swMap);
			NotificationFactory.getInstance().sendMailNotification(toAddress, title, description);
		}
	}

	/**
	 * Sends alert notification for under compliant software.
	 */
	public void notifyUnderCompliantSoftware(ArrayList<Long> resourceIdList) throws Exception
	{
		// Same early returns as notifyProhibitedSoftware: an empty id list or an empty address
		// list ends the call before any query runs.
		if(resourceIdList == null || resourceIdList.isEmpty())
		{
			logger.log(Level.INFO, "Resource ID list for the current audit is empty");
			return;
		}

		String toAddress = fetchEmailIdsToNotify(SW_UNDER_COMPLIANCE_NOTIFICATION);
		if("".equals(toAddress))
		{
			logger.log(Level.INFO, "Mail ID list is empty");
			return;
		}

		// Selects SwInfoHistory rows with OPERATION equal to 1 on the audited workstations whose
		// software has compliance type Under Licensed and software type Managed. The compliance
		// chain is left-joined, but its type criterion means only software with a matching
		// compliance row survives.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SwInfoHistory"));//No I18N
		sq.addSelectColumn(Column.getColumn("SwInfoHistory","SWINFOHISTORYID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SwInfoHistory","WORKSTATIONID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SwInfoHistory","SOFTWAREID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SwInfoHistory","OPERATION"));//No I18N
		Criteria criteria = new Criteria(Column.getColumn("SwInfoHistory","OPERATION"), Integer.valueOf(1), QueryConstants.EQUAL);//No I18N
		criteria = criteria.and(new Criteria(Column.getColumn("SwInfoHistory","WORKSTATIONID"), resourceIdList.toArray(new Long[0]), QueryConstants.IN));

		sq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));//No I18N
		String[] base = {"SOFTWAREID"};//No I18N
		String[] derived = {"SOFTWAREID"};//No I18N
		Join j0 = new Join("SwInfoHistory", "SoftwareList", base, derived, Join.LEFT_JOIN);//No I18N
		sq.addJoin(j0);

		sq.addSelectColumn(Column.getColumn("SWComplianceType","SWCOMPLIANCETYPEID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SWComplianceType","COMPLIANCETYPE"));//No I18N

		// base is still {SOFTWAREID} at this point and is used for both sides, so SoftwareList
		// joins SWComplianceDetails on SOFTWAREID; base is reassigned only afterwards.
		Join j1 = new Join("SoftwareList","SWComplianceDetails",base,base, Join.LEFT_JOIN);//No I18N
		sq.addJoin(j1);

		base = new String[]{"SWCOMPLIANCETYPEID"};//No I18N
		derived = new String[]{"SWCOMPLIANCETYPEID"};//No I18N
		Join join2 = new Join("SWComplianceDetails", "SWComplianceType", base, derived, Join.LEFT_JOIN);//No I18N
		sq.addJoin(join2);
		Criteria c1 = new Criteria(Column.getColumn("SWComplianceType","COMPLIANCETYPE"), "Under Licensed", QueryConstants.EQUAL);//No I18N
		criteria = criteria.and(c1);

		sq.addSelectColumn(Column.getColumn("SoftwareType","SOFTWARETYPEID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SoftwareType","SOFTWARETYPE"));//No I18N

		base = new String[]{"SOFTWARETYPEID"};//No I18N
		derived = new String[]{"SOFTWARETYPEID"};//No I18N
		Join j2 = new Join("SoftwareList", "SoftwareType", base, derived, Join.INNER_JOIN);//No I18N
		sq.addJoin(j2);
		Criteria c2 = new Criteria(Column.getColumn("SoftwareType","SOFTWARETYPE"), "Managed", QueryConstants.EQUAL);//No I18N
		criteria = criteria.and(c2);


		sq.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONNAME"));//No I18N
		sq.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"),false));//No I18N	

		base = new String[]{"WORKSTATIONID"};//No I18N
		derived = new String[]{"WORKSTATIONID"};//No I18N
		Join j4 = new Join("SwInfoHistory","SystemInfo",base,derived, Join.LEFT_JOIN);//No I18N
		sq.addJoin(j4);
		sq.setCriteria(criteria);

		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		// The subject and body are built only when rows came back; with no match no mail goes out.
		if(!dObject.isEmpty()){

			String title = SDDataManager.getInstance().getProductName() + " Alert - Under Compliant Software Installations."; 
			String description = "Dear Administrator, \n\n Following software installations were identified as under-compliant during the recent audit.";
			int count = 1;

			Iterator swRowsItr = dObject.getRows("SoftwareList");//No I18N
			while(swRowsItr.hasNext())
			{

				Row swRow = (Row) swRowsItr.next();
				Long swId = (Long) swRow.get("SOFTWAREID");//No I18N
				String swName = (String) swRow.get("SOFTWARENAME");//No I18N

				// Header format is 'n name: ' with a space after the number, unlike the 'n.name: '
				// form of constructDescription; the underline is again the name length plus four
				// '=' characters.
				description += "\n\n"+count+" "+swName+": \n";
				String line = "";
				for(int i=0; i<swName.length(); i++)
					line += "=";
				line += "====";
				description += line+"\n";

				// Walks the history rows of this software, then every SystemInfo row joined to
				// each. The counter is per software and advances only for rendered names, so
				// numbering has no gaps. Example: installs on PC-A and PC-B give '     1. PC-A'
				// and '     2. PC-B'.
				Iterator swAuditHistoryItr = dObject.getRows("SwInfoHistory", swRow);
				int wsCount= 1;
				while(swAuditHistoryItr.hasNext())
				{
					Row swAuditHistoryRow = (Row) swAuditHistoryItr.next();
					Iterator wsItr = dObject.getRows("SystemInfo",swAuditHistoryRow);
					while(wsItr.hasNext())
					{
						Row wsRow = (Row) wsItr.next();
						String wsName = (String) wsRow.get("WORKSTATIONNAME");//No I18N
						description += "     "+wsCount+". "+wsName+"\n";
						wsCount++;
					}
				}
				count ++;
			}

			// One mail lists all matching software of the whole audit batch, sent to the single
			// address list fetched at the start.
			NotificationFactory.getInstance().sendMailNotification(toAddress, title, description);
		}
	}

    /**
     * Clears the sent flag of assets whose expiry (or warranty expiry) date is set and still after
     * the current time, and whose flag is currently true. When the type is not periodic,
     * getAssetListForNotification only selects assets whose flag is false or null, so a cleared
     * flag makes the asset eligible for a reminder again, for example after its date has moved
     * later.
     */
    public static void updateAssetNotifStatus(String notificationName) throws Exception {
        UpdateQuery uq = new UpdateQueryImpl("AssetNotificationsStatus");
        // The inner join to Resources lets the criteria test the asset's dates, while the update
        // itself targets AssetNotificationsStatus rows.
        uq.addJoin(new Join("AssetNotificationsStatus", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN));
        Criteria cr = null;
        Long presentDate = System.currentTimeMillis();
        // Only the two expiry type names set a criteria and an update column; any other name
        // reaches the update with neither of them set.
        if ("Notify_Asset_Expiry".equals(notificationName)) {
            cr = new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), null, QueryConstants.NOT_EQUAL);
            cr = cr.and(new Criteria(Column.getColumn("AssetNotificationsStatus", "ASSETEXPIRYNOTIFICATIONSTATUS"), true,
                QueryConstants.EQUAL));
            cr = cr.and(new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), presentDate, QueryConstants.GREATER_THAN));
            uq.setCriteria(cr);
            uq.setUpdateColumn("ASSETEXPIRYNOTIFICATIONSTATUS", false);
        }
        else if ("Notify_Asset_Warranty_Expiry".equals(notificationName)) {
            cr = new Criteria(Column.getColumn("Resources", "WARRANTYEXPIRY"), null, QueryConstants.NOT_EQUAL);
            cr = cr.and(new Criteria(Column.getColumn("AssetNotificationsStatus", "WARRANTYEXPIRYNOTIFICATIONSTATUS"), true,
                QueryConstants.EQUAL));
            cr = cr.and(new Criteria(Column.getColumn("Resources", "WARRANTYEXPIRY"), presentDate, QueryConstants.GREATER_THAN));
            uq.setCriteria(cr);
            uq.setUpdateColumn("WARRANTYEXPIRYNOTIFICATIONSTATUS", false);
        }
        // A single bulk update through ResourcesUtil; no rows are read first.
        ResourcesUtil.getInstance().update(uq);
    }

    public void notifyAuditChanges(String auditToken) throws Exception {
        // The token and address checks return before generateReport, so no report is compiled when
        // nobody would receive it.
        if (auditToken == null || "".equals(auditToken.trim())) {
            logger.log(Level.INFO, "Audit Token  is empty");
            return;
        }
        String toMailID = fetchEmailIdsToNotify("Notify_Audit_Changes");
        if ("".equals(toMailID)) {
            logger.log(Level.INFO, "Mail ID list is empty");
            return;
        }
        // generateReport returns the compiled audit report for this token as PDF bytes; a null or
        // empty stream is treated as 'no changes'.
        ByteArrayOutputStream byteArrayOutputStream = generateReport(auditToken);

        String mailSubject = SDDataManager.getInstance().getProductName() + " Alert - Inventory Audit Changes.";
        // A random attachment name, so mails for different audits carry distinct file names.
        String attachedFileName = UUID.randomUUID().toString();

        String message = null;
        if (byteArrayOutputStream == null || byteArrayOutputStream.size() == 0) {
            message = "Dear Administrator, \n\n No changes identified during the recent audit.";
            // The no-change mail is plain text without an attachment. The other branch goes
            // through ReportUtil to attach the PDF, passing parallel single-element lists of file
            // names and byte streams plus the 'pdf' extension.
            NotificationFactory.getInstance().sendMailNotification(toMailID, mailSubject, message, null, null, null);
        }
        else {
            message = "Dear Administrator, \n\n The Inventory changes identified during the recent audit is attached as pdf.";
            ReportUtil.getInstance().sendMailNotification(toMailID, mailSubject, message, "text/plain", new ArrayList(Arrays.asList(attachedFileName)), 
                new ArrayList(Arrays.asList(byteArrayOutputStream)), "pdf");
        }

    }

    //Notification for Audit based on UEM schedule

     public void notifyAuditChangesforUEMSched(String auditToken) throws Exception {
        // Same flow as notifyAuditChanges and the same Notify_Audit_Changes recipients; only the
        // subject and message texts differ, and the attachment name list holds the mail subject
        // instead of a random UUID.
        if (auditToken == null || "".equals(auditToken.trim())) {
            logger.log(Level.INFO, "Audit Token  is empty");
            return;
        }
        String toMailID = fetchEmailIdsToNotify("Notify_Audit_Changes");
        if ("".equals(toMailID)) {
            logger.log(Level.INFO, "Mail ID list is empty");
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = generateReport(auditToken);   

        String mailSubject = SDDataManager.getInstance().getProductName() + " Alert - Inventory Audit Changes for UEM agent-based devices.";
        String message = null;
        if (byteArrayOutputStream == null || byteArrayOutputStream.size() == 0) {
            message = "Dear Administrator, \n\n No changes identified during the recent UEM agent-based schedule scan.";
            NotificationFactory.getInstance().sendMailNotification(toMailID, mailSubject, message, null, null, null);
        }
        else {
            message = "Dear Administrator, \n\n The Inventory changes identified during the recent UEM  is attached as pdf.";
            ReportUtil.getInstance().sendMailNotification(toMailID, mailSubject, message, "text/plain", new ArrayList(Arrays.asList(mailSubject)), 
                new ArrayList(Arrays.asList(byteArrayOutputStream)), "pdf");
        }

    }

    private ByteArrayOutputStream generateReport(String auditToken) throws Exception {
        // Finds the REPORTID of the custom report named sdp.folder.auditreport.byWS, then runs it
        // as the system user with the audit token, the PDF format and the company logo path passed
        // as report properties.
        Long reportId = (Long) DBUtilities.getInstance().getResultObject("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORT_NAME"), "sdp.folder.auditreport.byWS", QueryConstants.EQUAL, true),
            "REPORTID");
        Long userId = ServiceDeskUtil.getInstance().getSystemUser();
        String reportFormat = "PDF";
        Properties prop = new Properties();
        // Properties holds string values only, hence the concatenation with an empty string for
        // the numeric ids.
        prop.setProperty("user_id", "" + userId);
        prop.setProperty("reportId", "" + reportId);
        prop.setProperty("report_type", reportFormat);
        prop.setProperty("auditToken", auditToken);
        String icon = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
        prop.setProperty("logo", icon);

        AuditReportUtil autil = new AuditReportUtil(userId);
        ByteArrayOutputStream byteArrayOutputStream = autil.generateCompiledReport(null, prop);
        // Clears the report properties stored for the system user once the PDF bytes are in hand;
        // the returned stream is already complete at this point.
        ReportUtil.getInstance().clearUserProperties(userId);
        return byteArrayOutputStream;
    }

    /**
     * Builds a comma-separated recipient string for one type: the trimmed contact e-mails of its
     * active escalation technicians, followed by the type's raw EMAILIDS text. Example:
     * technicians a@x and b@y plus EMAILIDS 'c@z' give 'a@x,b@y,c@z'; with EMAILIDS null the
     * result is 'a@x,b@y'. It returns an empty string, never null, when nothing is found, and
     * duplicates are kept.
     */
    private String fetchEmailIdsToNotify(String notificationName) throws RemoteException, DataAccessException, Exception {
        String emailIds = "";
        // Left joins chain NotificationContent to EscalateToN, SDUser, AaaUser, AaaUserContactInfo
        // and AaaContactInfo, so one query returns the type row, its technicians and their contact
        // rows together.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
        String[] columns = new String[] { "ESCALATETOID" };
        Join join1 = new Join("NotificationContent", "EscalateToN", columns, columns, Join.LEFT_JOIN);
        String[] SDUserCols = new String[] { "USERID" };
        String[] EscalateToCols = new String[] { "USERID" };
        Join join2 = new Join("EscalateToN", "SDUser", EscalateToCols, SDUserCols, Join.LEFT_JOIN);
        String[] AaaUserCols = new String[] { "USER_ID" };
        Join join3 = new Join("SDUser", "AaaUser", SDUserCols, AaaUserCols, Join.LEFT_JOIN);
        String[] scols = new String[] { "USER_ID" };
        Join join4 = new Join("AaaUser", "AaaUserContactInfo", AaaUserCols, scols, Join.LEFT_JOIN);
        String[] AaaContactInfoCols = new String[] { "CONTACTINFO_ID" };
        Join join5 = new Join("AaaUserContactInfo", "AaaContactInfo", AaaContactInfoCols, AaaContactInfoCols, Join.LEFT_JOIN);
        sq.addJoin(join1);
        sq.addJoin(join2);
        sq.addJoin(join3);
        sq.addJoin(join4);
        sq.addJoin(join5);
        // The type name is matched exactly here, while the getSelected* methods further down match
        // it with LIKE.
        Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        DataObject technicianContactInfoDO = DataAccessUtil.getInstance().get(sq);
        // The ACTIVE status and the MDHSettings user criteria are applied to the fetched SDUser
        // rows in memory, not in the query, so inactive technicians are still fetched but skipped
        // here.
        Criteria activeUsersCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        activeUsersCriteria=activeUsersCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
        StringBuffer emailsBuff = new StringBuffer();
        if(technicianContactInfoDO.containsTable("SDUser")){
            Iterator activeSdUserRows = technicianContactInfoDO.getRows("SDUser", activeUsersCriteria);
            while (activeSdUserRows.hasNext()) {
                Row activeSdUserRow = (Row) activeSdUserRows.next();
                Long userId = (Long) activeSdUserRow.get("USERID");
                // Each step looks up the next row by key inside the same DataObject: user id to
                // contact-info link, link to contact info, contact info to EMAILID. A missing row
                // or a null value at any step skips that technician.
                if (userId != null && technicianContactInfoDO.containsTable("AaaUserContactInfo")) {
                    Criteria aaaUserContactInfoCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL);
                    Row aaaUserContactInfoRow = technicianContactInfoDO.getRow("AaaUserContactInfo", aaaUserContactInfoCriteria);
                    if (aaaUserContactInfoRow != null) {
                        Long aaaUserContactInfoID = (Long) aaaUserContactInfoRow.get("CONTACTINFO_ID");
                        if (aaaUserContactInfoID != null && technicianContactInfoDO.containsTable("AaaContactInfo")) {
                            Criteria aaaContactInfoCriteria = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), aaaUserContactInfoID, QueryConstants.EQUAL);
                            Row aaaContactInfoRow = technicianContactInfoDO.getRow("AaaContactInfo", aaaContactInfoCriteria);
                            if (aaaContactInfoRow != null) {
                                String emailID = (String) aaaContactInfoRow.get("EMAILID");
                                if (emailID != null) {
                                    emailID = emailID.trim();
                                    if (!"".equals(emailID)) {
                                        emailsBuff.append(emailID);
                                        emailsBuff.append(",");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if(technicianContactInfoDO.containsTable("NotificationContent")){
            // Only the first NotificationContent row is read, and its EMAILIDS text is appended
            // without trimming or splitting.
            Row row = technicianContactInfoDO.getFirstRow("NotificationContent");
            if (row.get("EMAILIDS") != null) {
                emailsBuff.append((String) row.get("EMAILIDS"));
            }
        }
        emailIds = emailsBuff.toString();
        // Removes a single trailing comma, left either by the last technician when EMAILIDS is
        // null or by an EMAILIDS value that itself ends in a comma.
        if (emailIds.length() > 0 && emailIds.endsWith(",")) {
            emailIds = emailIds.substring(0, emailIds.length() - 1);
        }

        return emailIds;
    }

    /**
     * Inserts an AssetNotificationsStatus row holding only RESOURCEID for each asset that has none
     * yet and whose expiry or warranty expiry is now or later. The flag columns are not set here,
     * and getAssetListForNotification treats a null flag as not yet notified.
     */
    public void populateAssetNotificationsStatus() throws Exception {
        Long presentDate = System.currentTimeMillis();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sq.addJoin(new Join("Resources", "AssetNotificationsStatus", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
        // The left join plus 'AssetNotificationsStatus.RESOURCEID is null' selects only assets
        // without a status row, so repeated runs do not insert a second row for the same asset.
        Criteria cr = new Criteria(Column.getColumn("AssetNotificationsStatus", "RESOURCEID"), null, QueryConstants.EQUAL);
        Criteria cr2 = new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), presentDate, QueryConstants.GREATER_EQUAL);
        cr2 = cr2.or(new Criteria(Column.getColumn("Resources", "WARRANTYEXPIRY"), presentDate, QueryConstants.GREATER_EQUAL));
        sq.setCriteria(cr.and(cr2));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        if (dObj != null && dObj.containsTable("Resources")) {
            Iterator it = dObj.getRows("Resources");
            DataObject statusObject = DataAccessUtil.getInstance().constructDataObject();
            int rowCount = 0;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long resId = (Long) row.get("RESOURCEID");
                Row statusRow = new Row("AssetNotificationsStatus");
                statusRow.set("RESOURCEID", resId);
                statusObject.addRow(statusRow);
                // Flushes when rowCount is already 500 at the moment a row is added, so each full
                // batch holds 501 rows. Example: 1200 assets give adds of 501, 501 and a final
                // 198.
                if (rowCount == 500) {
                    DataAccessUtil.getInstance().add(statusObject);
                    statusObject = DataAccessUtil.getInstance().constructDataObject();
                    rowCount = 0;
                }
                else {
                    rowCount++;
                }
            }
            // A freshly constructed DataObject has no AssetNotificationsStatus table until a row
            // is added, so this skips the final add when the last batch flush left it empty.
            if (statusObject != null && statusObject.containsTable("AssetNotificationsStatus")) {
                DataAccessUtil.getInstance().add(statusObject);
            }
        }
    }

    /**
     * replenishmentInfo maps a site id (null for assets in no site) to rows, each a map from
     * portal id to the ready-made HTML cells of one replenishment line; repIds are the
     * AssetReplenishments ids to mark as sent. Every configured address gets its own mail holding
     * only the sites its user may see, and after a mail is accepted the matching rows are flagged
     * ISNOTIFICATIONSENT.
     */
    public void sendReplenishmentNotifications(HashMap<Long, ArrayList<HashMap<Long, String>>> replenishmentInfo, Object[] repIds) throws Exception {
        String notificationName = "notifyThresholdCountCrossover";
        String mailSubject = NotificationFactory.getInstance().getNotificationConfigEntry(notificationName, "SUBJECT");
        String techMailIDs = fetchEmailIdsToNotify(notificationName);
        String messageId = null;
        if(techMailIDs != null && !"".equals(techMailIDs))
        {
            // Addresses come from fetchEmailIdsToNotify, split on commas; each is resolved back to
            // a user id, which is null for an address that belongs to no user.
            String[] mailIDs = techMailIDs.split(",");
            for (int ind = 0; ind < mailIDs.length; ind++)
            {
                // Sites refused to this address; they are later left out of the ISNOTIFICATIONSENT
                // update, so their rows are not flagged by this address's mail.
                ArrayList<Long> restrictedSites = new ArrayList();
                String mailID = mailIDs[ind];
                String replenishmentStr = "";
                Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(mailID);
                // The template is read again for each address because the variable replacement
                // below produces a per-address copy; reusing a filled copy would leave no
                // placeholder to replace.
                String mailContent = NotificationFactory.getInstance().getNotificationConfigEntry(notificationName, "CONTENT");
                Iterator replenishmentItr = replenishmentInfo.keySet().iterator();
                try {
                    while (replenishmentItr.hasNext()) {
                        Long siteId = (Long) replenishmentItr.next();
                        ArrayList<HashMap<Long, String>> repData = replenishmentInfo.get(siteId);
                        boolean isFirstRow = true;
                        int rowCount = 1;
                        for (int index = 0; index < repData.size(); index++) {
                            HashMap<Long, String> repInfo = repData.get(index);
                            // Only cells for the current portal from MDHThreadLocal are used. A
                            // row is considered when MDH is not set up, the address has no user,
                            // or the user can reach this portal; otherwise the row is skipped
                            // without marking its site as refused.
                            Long portalId = MDHThreadLocal.getHelpdesk();
                            if(!MDHSettings.getInstance().isMDHSetup()|| userId == null || MDHSettings.getInstance().getAccessiblePortals(userId).containsKey(portalId)){
                                if(userId != null) {
                                    // A known user needs SDAdmin; failing that, site-less rows
                                    // need the 'Resources not in any site' role and other rows
                                    // need the site among the user's accessible Assets sites. A
                                    // refused site is recorded once and the row skipped with
                                    // continue, and the check repeats for every row of that site.
                                    if(siteId == null) {
                                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", userId)) {
                                            if(!restrictedSites.contains(siteId)) {
                                                restrictedSites.add(siteId);
                                            }
                                            continue;
                                        }
                                    }
                                    else if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) && !TechSiteMappingUtil.getInstance().getAccessibleSites(userId, "Assets").contains(siteId)) {
                                        if(!restrictedSites.contains(siteId)) {
                                            restrictedSites.add(siteId);
                                        }
                                        continue;
                                    }
                                }
                                String siteRepData = repInfo.get(portalId);
                                // The first visible row of a site writes the site heading and the
                                // table header. Under an MSP license the heading also names the
                                // site's account and shows '-' for site-less rows; otherwise
                                // site-less rows read 'Not associated to any site'. A site with no
                                // visible row adds nothing.
                                if(isFirstRow){
                                    if(ServiceDeskUtil.isMSPLicense()) {
                                        Long accountId = MSPFactory.getAccountUtil().getAccountForSite(siteId);
                                        String accountName = MSPFactory.getAccountUtil().getAccountName(accountId);
                                        replenishmentStr += "<b>Site : " + accountName + ", " + (siteId != null ?
                                                ServiceDeskUtil.getInstance().getSiteName(siteId) : "-") + "</b><br><br>";
                                    }
                                    else {
                                        replenishmentStr += "<b>Site : " +( siteId != null ?
                                                ServiceDeskUtil.getInstance().getSiteName(siteId) : "Not associated to any site") + "</b><br><br>";
                                    }
                                    replenishmentStr += "<table cellpadding=\"1\" cellspacing=\"0\" border=\"1\" style=\"width: 100%; font-family: &quot;PT Sans&quot;, Arial, Helvetica, sans-serif; color: black;\"><tr>"
                                        + "<td style=\"border-bottom:solid 1px #eee;vertical-align: top;\"><b>S. No.</b></td>"
                                        + "<td style=\"border-bottom:solid 1px #eee;vertical-align: top;\"><b>Product Type</b></td>"
                                        + "<td style=\"border-bottom:solid 1px #eee;vertical-align: top;\"><b>Product</b></td>"
                                        + "<td style=\"border-bottom:solid 1px #eee;vertical-align: top;\"><b>Threshold Count</b></td>"
                                        + "<td style=\"border-bottom:solid 1px #eee;vertical-align: top;\"><b>Inventory Count</b></td>"
                                        + "</tr>";
                                    isFirstRow = false;
                                }
                                // rowCount restarts at 1 for each site, so serial numbers run per
                                // site table.
                                String serialNumber = "<td style=\"border-bottom:solid 1px #eee;vertical-align: top;\">"+rowCount++ +"</td>";//No I18N
                                replenishmentStr += "<tr>" + serialNumber + siteRepData + "</tr>";//No I18N
                            }
                        }
                        if(!isFirstRow){
                            replenishmentStr += "</table><br>";
                        }
                    }
                }
                catch (Exception ex) {
                    // A failure while building rows is logged, and the mail is still built from
                    // whatever HTML was produced so far.
                    logger.log(Level.SEVERE, "Exception was thrown", ex);
                }
                // The whole HTML, possibly several site tables, replaces the ReplenishmentInfo
                // variable of this address's copy of the template.
                mailContent = StringUtil.getInstance().replaceNotificationVariable(mailContent, replenishmentStr, "ReplenishmentInfo");//No I18n
            try
            {
                // No mail goes to an address that could see none of the rows.
                if(!"".equals(replenishmentStr)) {
                    messageId = NotificationFactory.getInstance().sendMailNotification(mailID, mailSubject, mailContent, null, "text/html"); //No I18N
                    // A null message id means the mail was not sent; then nothing is recorded and
                    // no replenishment row is flagged.
                    if(messageId != null)
                    {
                        // The sent mail is recorded in the notification table before any
                        // replenishment row is flagged.
                        NotificationFactory.getInstance().populateNotificationTable(null, null, mailSubject, mailContent, notificationName, messageId, mailID, null);
                        // Marks replenishment rows in pages of 100. The first page selects by id
                        // and site filter only; after each update the criteria gain
                        // ISNOTIFICATIONSENT = false, so re-running the same first-100 range
                        // returns the next unsent rows, and the loop ends when a page comes back
                        // empty. Example: 250 matching rows are updated as 100, 100 and 50.
                        SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetReplenishments"));//No I18N
                        sq.addSelectColumn(Column.getColumn("AssetReplenishments", "*"));//No I18N
                        Criteria c = new Criteria(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"), repIds, QueryConstants.IN);//No I18N
                        if(restrictedSites!= null && restrictedSites.size()>0) {
                            // Rows of refused sites are left out. When null is not among the
                            // refused sites, site-less rows are added back explicitly, since a NOT
                            // IN test does not match a null SITEID.
                            Criteria siteCri = new Criteria(Column.getColumn("AssetReplenishments", "SITEID"), restrictedSites.toArray(), QueryConstants.NOT_IN);//No I18n
                            if (!restrictedSites.contains(null)) {
                                siteCri = siteCri.or(new Criteria(Column.getColumn("AssetReplenishments", "SITEID"), null, QueryConstants.EQUAL));
                            }
                            c = c.and(siteCri);
                        }
                        sq.setCriteria(c);
                        // The range never moves; progress comes from the changing criteria, not
                        // from advancing the start index.
                        sq.setRange(new Range(0, 100));
                        for (DataObject notifSuccessDO = DataAccessUtil.getInstance().get(sq); notifSuccessDO.containsTable("AssetReplenishments"); notifSuccessDO = DataAccessUtil.getInstance().get(sq))//No I18N
                        {
                            Iterator it = notifSuccessDO.getRows("AssetReplenishments");//No I18N
                            while (it.hasNext())
                            {
                                Row assetRepRow = (Row) it.next();
                                assetRepRow.set("ISNOTIFICATIONSENT", true);//No i18N
                                notifSuccessDO.updateRow(assetRepRow);
                            }
                            // The flags of this page are persisted before the next select, which
                            // is what lets the unsent-only criteria return the following rows.
                            ResourcesUtil.getInstance().update(notifSuccessDO);
                            Criteria cri = new Criteria(Column.getColumn("AssetReplenishments", "ISNOTIFICATIONSENT"), false, QueryConstants.EQUAL);//No I18N
                            cri = cri.and(new Criteria(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"), repIds, QueryConstants.IN));//No I18N
                            if(restrictedSites!= null && restrictedSites.size()>0) {
                                Criteria siteCri = new Criteria(Column.getColumn("AssetReplenishments", "SITEID"), restrictedSites.toArray(), QueryConstants.NOT_IN);//No I18n
                                if (!restrictedSites.contains(null)) {
                                    siteCri = siteCri.or(new Criteria(Column.getColumn("AssetReplenishments", "SITEID"), null, QueryConstants.EQUAL));//No I18n
                                }
                                cri = cri.and(siteCri);
                            }
                            sq.setCriteria(cri);
                        }
                    }
                    else
                    {
                        logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sent{0}", new Object[]
                            {
                                notificationName
                            });
                    }
                }
            }
            catch (Exception e)
            {
                // A failure for one address is logged and the loop moves on to the next address.
                logger.log(Level.SEVERE, "Exception while trying to send {0} notify technicians", new Object[]
                    {
                        notificationName
                    });
            }
        }
    }
  }

	
	/**
	 * Entry point for the expiry and warranty expiry reminders. It loads the template fields
	 * marked ISSELECTED for the type, collects due assets through getAssetListForNotification and
	 * hands everything to sendAssetNotifications; notifyUser additionally mails each asset's user.
	 */
	public void checkAndSendNotification(String notifType, boolean notifyUser) throws Exception{
		
		//Check whether module is enabled or not,only then sending notifications
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			logger.log(Level.INFO, "Asset module not enabled,so skipping {0} Mail", new Object[]{notifType});
			return;
		}
		logger.log(Level.INFO," inside checkAndSendNotification");

		
		//Get selected fields to display in notification email		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		// Left joins from NotificationContent through NotificationTemplate to its fields; the
		// criteria keep the selected fields of the chosen type, sorted by ORDER_BY with the
		// ascending flag set.
		sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},Join.LEFT_JOIN));
		sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
		Criteria cri = new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"),Boolean.valueOf(true),QueryConstants.EQUAL);
		
		String mesgToUser="";
		String subToUser="";
		String concernedColumn="";
		// Technician subject and body come from the notification configuration;
		// sendAssetNotifications reads them again before each send.
		String mesgToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "CONTENT");
		String subToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "SUBJECT");
		
		// The user-facing phrases and the NOTIFICATIONTYPE filter are set only for
		// Notify_Asset_Expiry and Notify_Asset_Warranty_Expiry.
		if("Notify_Asset_Expiry".equals(notifType)){
			mesgToUser="The asset ";
			subToUser=" expiry reminder";
			concernedColumn="Expiry Date";
			cri = cri.and(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Notify_Asset_Expiry", QueryConstants.EQUAL));
		}
		else if("Notify_Asset_Warranty_Expiry".equals(notifType)){
			subToUser=" warranty expiry reminder";
			mesgToUser="Warranty for the asset ";
			concernedColumn="Warranty Expiry";
			cri = cri.and(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Notify_Asset_Warranty_Expiry", QueryConstants.EQUAL));
		}
		sql.setCriteria(cri);
		
		// dob feeds both getAssetListForNotification, which looks for selected custom fields, and
		// sendAssetNotifications, which takes headings and column order from it.
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		
		ArrayList<HashMap<String, Object>> assetsList = null;
		// A failure while building the asset list is logged and written to the error log; the
		// method then returns without sending, since assetsList stays null.
		try{
			assetsList = getAssetListForNotification(notifType, dob);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while trying to get asset list for " + notifType ,e);
			try{
				ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "Asset Notification failed.");
			}catch(Exception se){
				logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, on failing to send notification "+notifType,se);
			}
		}
		if (assetsList != null && !assetsList.isEmpty()) {
			sendAssetNotifications(notifType, notifyUser, dob, assetsList, mesgToUser, subToUser, mesgToTechnician, subToTechnician);
		}
	}

	/**
	 * Mails the assets found for notifType: each asset's user (when notifyUser) and the notification's
	 * technicians and addresses, with the table of the template's selected fields (dob); then marks the
	 * assets as notified.
	 */
	private void sendAssetNotifications(String notifType, boolean notifyUser, DataObject dob, ArrayList<HashMap<String, Object>> assetsList, String mesgToUser, String subToUser, String mesgToTechnician, String subToTechnician)
	{
		// Field names of the selected template columns in ORDER_BY order; each asset row emits one
		// cell per entry in this order, so cells line up with the heading row.
		ArrayList<String> fields = new ArrayList<>();
		
		//Template for displaying the table of notification
		String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" >"+
								"<tbody>$table</tbody>"+
		 					"</table>";		
		// Cell template; $field_name is replaced with a heading label or a cell value. assetData's
		// $table placeholder later receives the heading row plus the asset rows.
		String table = "<td style=\"text-align: Left; background:#f7f7f7;\">"
                    + "<span style=\"font-weight: bold;\">$field_name</span><br></td>";
		StringBuilder tableHeading = new StringBuilder();
			try{
				if (dob.containsTable("NotificationTemplateFields")) {
					Iterator itr = dob.getRows("NotificationTemplateFields");	
					while(itr.hasNext()){
						Row row = (Row) itr.next();
						String field = (String) row.get("FIELDNAME");
						String column = (String) row.get("COLUMNNAME");
						String displayName = "";
						// Custom field labels are user-entered text and are HTML-encoded; built-in
						// labels are resource keys resolved through bnd.
						if (column.startsWith("UDF_")) {
	                        displayName = XSSEncoder.getInstance().encodeHTML(row.getString("DISPLAYNAME"));

	                    } else {
	                        displayName = bnd.getString(row.getString("DISPLAYNAME"));
	                    }
						fields.add(field);
						tableHeading.append(StringUtil.getInstance().replaceNotificationVariable(table,displayName,"field_name"));
					}
					// The heading cells are wrapped in a single row only when the template has
					// fields; otherwise the heading stays empty.
					tableHeading = new StringBuilder("<tr>" +tableHeading+ "</tr>");
				}

				//Base Urls to form hyperlink for resource and contract
				String assetBaseURL = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl();
				// The contract link ends with contractID=, and each contract's id is appended when
				// its link is built.
				String contractBaseURL = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/ContractDef.do?contractMode=viewContract&contractID=";
				
				// technicianList holds {techId, emailId} for each active escalation technician,
				// and emailIds the type's configured address list; each receives a separately
				// filtered table below.
				JSONObject emailJson = AssetNotificationUtil.getInstance().getSelectedTechniciansListForNotificationType(notifType);
				JSONArray technicianList = emailJson.getJSONArray("technicianList");
				String emailIds = emailJson.getString("emailIds");
				// One finished row per asset, keyed by resource id, so getAssetDataForTechnician
				// can filter rows by site per technician. Being a HashMap, the row order in the
				// mail follows its iteration, not the name order of the query.
				HashMap<Long,String> resourceRows = new HashMap<>();

				
				for(HashMap<String, Object> details : assetsList){
	
					StringBuilder populateData = new StringBuilder();
					String resourceName = (String) details.get("resourceName");
					String moduleName = (String) details.get("moduleName");
					Long resourceId = (Long)details.get("resourceId");
					Long endTime = (Long) details.get("endTime");
					String userName = (String) details.get("userName");
					Long userId = (Long) details.get("RecipientID");
					String userMailId = (String) details.get("userMailId");
					// Dates use the default medium format of the JVM's default locale, as given by
					// DateFormat.getDateInstance.
					DateFormat dateFormat = DateFormat.getDateInstance();
					String leaseEndDate = dateFormat.format(new Date(endTime));

					//Send Notifications to asset user regarding asset expiry or warranty expiry
					try{
						// The user mail is skipped when notifyUser is false or the asset has no
						// user e-mail ('-' is the placeholder getAssetListForNotification stores).
						// A failure here is logged and recorded but does not stop the technician
						// mails.
						if(notifyUser && !"-".equals(userMailId)){
									
							// User mail body: a greeting with the HTML-encoded user name, the type
							// phrase, the bold encoded asset name and the end date. The subject is
							// the asset name plus the type suffix, for example 'PC-7 expiry
							// reminder'.
							String content="Dear "+ XSSEncoder.getInstance().encodeHTML(userName)+",<br>"
									+ "&nbsp;&nbsp;&nbsp; &nbsp;&nbsp;&nbsp; &nbsp;&nbsp;&nbsp; "+ mesgToUser
									+ "<b>"
									+ XSSEncoder.getInstance().encodeHTML(resourceName)
									+ "</b>"
									+" expires on "+ leaseEndDate +".This is just a reminder, kindly do not reply to this mail. <br>"
									+"Regards<br>"
									+"IT Department";
							String messageId = NotificationFactory.getInstance()
									.sendMailNotification(userMailId,resourceName + subToUser, content, null,
											"text/html");
							// Recorded against the user's RecipientID, which is null when the
							// asset has no user.
							NotificationFactory.getInstance()
									.populateNotificationTable(userId, null, resourceName + subToUser,
																	content, notifType, messageId, userMailId, null);
						}
					}catch (Exception e) {
		                logger.log(Level.SEVERE, "Exception while trying to send {0} notification.", new Object[]{notifType});
		                try {
		                	ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "");
		                } catch (Exception se) {
		                    logger.log(Level.SEVERE, "Exception while trying to populateErrorLog on failing to send {0} notificatoin.", new Object[]{notifType});
		                }
					}

					String userLandLineNumber = (String) details.get("userLandLineNumber");
					String userMobileNumber = (String) details.get("userMobileNumber");
					// The landline is preferred; the mobile number is used when the landline is
					// the '-' placeholder.
					String contactNumber = userLandLineNumber;
					if(userLandLineNumber.equals("-")){
						contactNumber = userMobileNumber;
					}
					
					//code to display contract details
					StringBuilder contract = new StringBuilder();
					// contractDetails is null when the asset has no contract, and the cell shows
					// '-'. Otherwise each contract becomes a numbered link to its contract page
					// with its expiry text, joined by <hr>. Example: two contracts give '1. link /
					// date<hr>2. link / date'.
					if (details.get("contractDetails") != null) {
						JSONArray contractDetails = (JSONArray) details.get("contractDetails");
						int numOfContracts = contractDetails.length();
						for(int iterationVariable=0;iterationVariable<numOfContracts;iterationVariable++){
							JSONObject contractTemp = contractDetails.getJSONObject(iterationVariable);
							String customContractID = contractTemp.get("contractCustomID").toString();
							String contractExpiryDate = contractTemp.get("contractExpiryDate").toString();
							Long contractID = contractTemp.getLong("contractID");
							String contractweburl = contractBaseURL+contractID;
							contract.append(iterationVariable+1).append(". <a href = \"").append(contractweburl).append("\" rel=\"noopener noreferrer\" >").append(XSSEncoder.getInstance().encodeHTML(customContractID)).append(" </a> / ").append(XSSEncoder.getInstance().encodeHTML(contractExpiryDate));
							if(iterationVariable<numOfContracts-1){
								contract.append("<hr>");
							}
						}
					}else{
						contract.append("-");
					}

					// The day difference is taken from the current time, not from midnight, and
					// the code below reads a negative value as already expired.
					long currentTime = System.currentTimeMillis();
					Date currentDate = new Date(currentTime);
					Date endDate = new Date(endTime);

					//Days left until (or since) expiry, used for the status column
					int daysDiff = AssetUtil.getInstance().printDiff(currentDate, endDate, null, null);		
					String status;
					// Mapping of the day difference: 0 gives the 'expire today' text, 1 'expire
					// tomorrow', a negative value the 'expired N days' text with N its absolute
					// value, and any other positive value the 'exceededBy' text with the day
					// count. Example: an asset that ended three days ago, daysDiff -3, shows the
					// expired text with 3.
					if (daysDiff == 0) {
						status = bnd.getString("sdp.asset.loan.expire.today");
					}else if (daysDiff == 1) {
						status = bnd.getString("sdp.asset.loan.expire.tomorrow");
					}else if (daysDiff < 0) {
						status = bnd.getString("sdp.asset.loan.status.expired.days", new String[] { String.valueOf(Math.abs(daysDiff)) });
					}else {
						status = bnd.getString("sdp.asset.loan.exceededBy") + " " + daysDiff + " " + bnd.getString("sdp.contract.addNew.day");

					}

					// Link to the asset's page, built from the web URL, the module's API plural
					// name and the resource id.
					String ciweburl = assetBaseURL+"/ui/asset?module="+XSSEncoder.getInstance().encodeHTML(moduleName)+"&entity_id="+resourceId+"&mode=get";
	
					// Computed or formatted values for fields that need more than a plain copy;
					// they take precedence over the same key in details.
					HashMap<String,String> field_map = new HashMap<>();
					String leaseStartDate="-";	
					if (details.get("acquisition_date") != null) {
						leaseStartDate = dateFormat.format(new Date((Long) details.get("acquisition_date")));
					}
					field_map.put("endTime", leaseEndDate);
					field_map.put("contract", contract.toString());
					field_map.put("status", status);
					// The name cell is a link whose text is the encoded asset name.
					field_map.put("name", "<a href = \"" + ciweburl + "\" rel=\"noopener noreferrer\" >" + XSSEncoder.getInstance().encodeHTML(resourceName) +" </a>");
					field_map.put("acquisition_date", leaseStartDate);
					field_map.put("contactNumber", XSSEncoder.getInstance().encodeHTML(contactNumber));
							
					populateData.append("<tr>");
					//Extracting the data to display in the mail in the order of the selected fields
					for (String field : fields) {
					    if (field_map.containsKey(field)) {
					        populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, field_map.get(field), "field_name"));
					    } else {
					        // Other fields come straight from details and are HTML-encoded; a
					        // missing or null value shows '-'. Custom fields match because
					        // getAssetListForNotification stores them under their bare field name.
					        if (details.containsKey(field)) {
					            if (details.get(field) != null) {
					                populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, XSSEncoder.getInstance().encodeHTML(String.valueOf(details.get(field))), "field_name"));
					            } else {
					                populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, "-", "field_name"));
					            }
					        } else {
					            populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, "-", "field_name"));
					        }
					    }
					}
					populateData.append("</tr>");
					resourceRows.put(resourceId,populateData.toString());
				}	
						
				// Send Notification to Techicians
				if (!technicianList.isEmpty()) {
					// Each technician gets the table filtered for them: all rows for SDAdmin, only
					// rows of allowed sites under 'Restrict site access', and just the heading
					// otherwise.
					for (Object obj : technicianList) {
						JSONObject tech = (JSONObject) obj;
						Long techId = tech.getLong("techId");
						String emailId = tech.getString("emailId");
						// getInstance returns this same singleton, so this call reaches this
						// object's own method.
						String technicianAssetData = getInstance().getAssetDataForTechnician(resourceRows, techId, assetData,  tableHeading.toString());

						String subject = subToTechnician;
						String content = mesgToTechnician;
						
						
						// The subject and body passed in are replaced by a fresh read from the
						// configuration, and the filled table goes into the 'Expired Assets'
						// variable of both.
						subject = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "SUBJECT");
						content = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "CONTENT");
						
						// 'Expired Assets' is filled in the subject as well, so a subject template
						// that uses that variable receives the whole HTML table.
						subject = StringUtil.getInstance().replaceNotificationVariable(subject, technicianAssetData, "Expired Assets");
						content = StringUtil.getInstance().replaceNotificationVariable(content, technicianAssetData, "Expired Assets");

						try {
							
							// A null message id is logged as a disabled mailbox, yet the sent
							// flags of every asset in assetsList are still set right after the
							// send; this runs once per technician mail.
							String messageId = NotificationFactory.getInstance().sendMailNotification(emailId,
									subject, content, null, "text/html");
							//Checking for which notificaitonType the mail is sent and populating it in db accordingly
							modifyAssetNotificationStatus(assetsList,notifType);
							if (messageId != null) {
								NotificationFactory.getInstance().populateNotificationTable(null, null, subject, content, notifType, messageId, emailId, null);
							} else {
								logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sent{0}", new Object[]{notifType});
							}

						} catch (Exception e) {
						
							logger.log(Level.SEVERE, "Exception while trying to send {0} notify technicians", new Object[]{notifType});
						
						}
					}
				}

				// The configured address list gets the unfiltered table (techId null). assetData
				// is overwritten here, so this step has to stay after the technician loop, which
				// needs the unfilled $table placeholder.
				if (!emailIds.isEmpty()) {
					assetData = getInstance().getAssetDataForTechnician(resourceRows, null, assetData,  tableHeading.toString());
					String subject = subToTechnician;
					String content = mesgToTechnician;
					
					subject = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "SUBJECT");
					content = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "CONTENT");
					
					subject = StringUtil.getInstance().replaceNotificationVariable(subject, assetData, "Expired Assets");
					content = StringUtil.getInstance().replaceNotificationVariable(content, assetData, "Expired Assets");

					try{
					
						String messageId = NotificationFactory.getInstance().sendMailNotification(emailIds,
										subject,
										content, null, "text/html");
						//Checking for which notificaitonType the mail is sent and populating it in db accordingly
						modifyAssetNotificationStatus(assetsList,notifType);
						if (messageId != null) {
							NotificationFactory.getInstance().populateNotificationTable(null, null, subject, content, notifType, messageId, emailIds, null);
						}else{
							logger.log(Level.SEVERE,"Mail Box disabled for some mailIDs and so Message is not sent"+notifType);
						}
	
					}catch (Exception e) {
	                    logger.log(Level.SEVERE, "Exception while trying to send " + notifType + " notify technicians", e);
					}
					
				}
			}catch(Exception fe){
				// A failure outside the per-mail try blocks, such as reading the technician list,
				// ends all remaining sending for this run and is only logged.
				logger.log(Level.SEVERE,"Exception while fetching EmailIDs to notify {0} notification. ", new Object[]{notifType});
			}
	}

	
	/**
	 * Sets the given flag column to true for the listed assets: first an update of the status rows
	 * that exist, then an insert of rows, with the flag already true, for listed assets that have
	 * none. The update touches only existing rows, which is why the insert step follows.
	 */
	private void assetNotificationStatusBulkUpdation(ArrayList<Long> resourceIds,String column) throws Exception{
		
		UpdateQuery uq = new UpdateQueryImpl("AssetNotificationsStatus");
		// The column name comes from modifyAssetNotificationStatus: ASSETEXPIRYNOTIFICATIONSTATUS
		// or WARRANTYEXPIRYNOTIFICATIONSTATUS.
		uq.setUpdateColumn(column, true);
		uq.setCriteria(new Criteria(Column.getColumn("AssetNotificationsStatus","RESOURCEID"), resourceIds.toArray(), QueryConstants.IN));
		ResourcesUtil.getInstance().update(uq);

		//Inserting Resource Notification status for new Resources who doesn't have value in bulk
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sq.addJoin(new Join("Resources", "AssetNotificationsStatus", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
		Criteria cr = new Criteria(Column.getColumn("AssetNotificationsStatus", "RESOURCEID"), null ,QueryConstants.EQUAL);
		cr = cr.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceIds.toArray(), QueryConstants.IN));
		sq.setCriteria(cr);
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		if(dObj != null && dObj.containsTable("Resources")){
			Iterator it = dObj.getRows("Resources");
			DataObject statusObject = DataAccessUtil.getInstance().constructDataObject();	
			while(it.hasNext()){
				Row row = (Row)it.next();
				Long resourceId = (Long)row.get("RESOURCEID");
				Row statusRow = new Row("AssetNotificationsStatus");
				statusRow.set("RESOURCEID", resourceId);
				// New rows are created with this flag already true; the other flag column is not
				// set.
				statusRow.set(column, Boolean.valueOf(true));
				statusObject.addRow(statusRow);
			}
			if(statusObject!=null && statusObject.containsTable("AssetNotificationsStatus")){
				DataAccessUtil.getInstance().add(statusObject);
			}
		}

	}

	//method to populate status when asset notification is sent	
	private void modifyAssetNotificationStatus(ArrayList<HashMap<String,Object>> assetsList,String notifType) throws Exception{
		
		// Marks every asset in the list as notified for the given type, calling the bulk update
		// per batch.
		ArrayList<Long> resourceIds = new ArrayList<>();
		int count = 0;
		String column = "";
		// Picks the flag column for the two expiry types.
		if("Notify_Asset_Expiry".equals(notifType)){
			column = "ASSETEXPIRYNOTIFICATIONSTATUS";
		}else if("Notify_Asset_Warranty_Expiry".equals(notifType)){
			column = "WARRANTYEXPIRYNOTIFICATIONSTATUS";
		}


		// Collects non-null resource ids and flushes every 50. Example: 120 assets give updates of
		// 50, 50 and a final 20. The list is cleared after each call; the bulk method has already
		// copied the ids into its criteria with toArray.
		for(int i=0;i<assetsList.size();i++){
			HashMap<String,Object> assetMap = assetsList.get(i);
			Long resId = null;
			if(assetMap.containsKey("resourceId")){
				resId = (Long) assetMap.get("resourceId");
				if(resId != null){
					resourceIds.add(resId);
					count=count+1;
				}				
			}
			//Update in batches of 50 resources
			if(count == 50){
				count = 0;
				assetNotificationStatusBulkUpdation(resourceIds,column);
				resourceIds.clear();
			}
		}
		if(resourceIds != null && resourceIds.size() != 0){
			assetNotificationStatusBulkUpdation(resourceIds,column);
		}
		
	}

    /**
     * Returns one map per due asset with the display values that sendAssetNotifications renders. A
     * database query picks candidate assets and their contracts; the full asset data comes from
     * the list API, called per asset entity type in batches of 100 ids. The list is empty when the
     * type's row is missing or disabled.
     */
    private ArrayList<HashMap<String, Object>> getAssetListForNotification(String notifType, DataObject notiFields)
        throws Exception
    {
        ArrayList<HashMap<String, Object>> assetList = new ArrayList<HashMap<String, Object>>();
        DataObject assetsDO = null;
        this.logger.log(Level.INFO, " Inside getAssetListForNotification for {0}", new Object[] { notifType });
        Criteria assetNotificationCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifType, QueryConstants.EQUAL);
        // Settings come from the first NotificationContent row with exactly this type name.
        DataObject assetNotificationDO = DataAccessUtil.getInstance().get("NotificationContent", assetNotificationCriteria);
        if (assetNotificationDO.containsTable("NotificationContent"))
        {
            Row assetNotificationRow = assetNotificationDO.getFirstRow("NotificationContent");
            Long escalateBefore = (Long)assetNotificationRow.get("ESCALATEBEFORE");
            Long escalateAfter = (Long)assetNotificationRow.get("ESCALATEAFTER");
            Long frequency = (Long)assetNotificationRow.get("FREQUENCY");
            Boolean isEnabled = (Boolean)assetNotificationRow.get("ISENABLED");
            // ISENABLED is unboxed here and ESCALATEBEFORE below, so both columns must hold values
            // for the type.
            if (isEnabled.booleanValue())
            {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
                String[] columns = { "RESOURCEID" };
                // Left joins keep assets without contracts; an asset can have several
                // ContractDetails rows, and two can name the same contract, which the contract
                // loop below filters out.
                sq.addJoin(new Join("Resources", "ContractDetails", columns, columns, Join.LEFT_JOIN));
                String[] contractid = { "CONTRACTID" };
                sq.addJoin(new Join("ContractDetails", "MaintenanceContract", contractid, contractid, Join.LEFT_JOIN));
                sq.addJoin(new Join("Resources", "AssetNotificationsStatus", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
                sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                sq.addSelectColumn(Column.getColumn("Resources", "ENTITY_ID"));
                sq.addSelectColumn(Column.getColumn("ContractDetails", "CDID"));
                sq.addSelectColumn(Column.getColumn("ContractDetails", "CONTRACTID"));
                sq.addSelectColumn(Column.getColumn("ContractDetails", "RESOURCEID"));
                sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTID"));
                sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CUSTOMCONTRACTID"));
                sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTNAME"));
                sq.addSelectColumn(Column.getColumn("MaintenanceContract", "TODATE"));
                sq.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
                Column condCol = null;
                Criteria notificationStatus = null;
                if ("Notify_Asset_Expiry".equals(notifType))
                {
                    condCol = Column.getColumn("Resources", "EXPIRYDATE");
                    sq.addSelectColumn(condCol);
                    // In one-shot mode (no FREQUENCY set) only assets whose sent flag is false or
                    // null are candidates; periodic mode ignores the flag.
                    if (!isNotifyPeriodically(notifType).booleanValue())
                    {
                        notificationStatus = new Criteria(Column.getColumn("AssetNotificationsStatus", "ASSETEXPIRYNOTIFICATIONSTATUS"), Boolean.valueOf(false), QueryConstants.EQUAL);
                        notificationStatus = notificationStatus.or(new Criteria(Column.getColumn("AssetNotificationsStatus", "ASSETEXPIRYNOTIFICATIONSTATUS"), null, QueryConstants.EQUAL));
                    }
                }
                else if ("Notify_Asset_Warranty_Expiry".equals(notifType))
                {
                    condCol = Column.getColumn("Resources", "WARRANTYEXPIRY");
                    sq.addSelectColumn(condCol);
                    if (!isNotifyPeriodically(notifType).booleanValue())
                    {
                        notificationStatus = new Criteria(Column.getColumn("AssetNotificationsStatus", "WARRANTYEXPIRYNOTIFICATIONSTATUS"), Boolean.valueOf(false), QueryConstants.EQUAL);
                        notificationStatus = notificationStatus.or(new Criteria(Column.getColumn("AssetNotificationsStatus", "WARRANTYEXPIRYNOTIFICATIONSTATUS"), null, QueryConstants.EQUAL));
                    }
                }
                // Midnight today in the default time zone: the deprecated setters clear hours,
                // minutes and seconds, and the modulo strips the leftover milliseconds.
                Date now = new Date();
                now.setHours(0);
                now.setMinutes(0);
                now.setSeconds(0);
                long todaysTime = now.getTime();
                todaysTime -= todaysTime % 1000L;
                long escalationPeriodAfter = todaysTime;
                // The window is [today - ESCALATEAFTER days, today + (ESCALATEBEFORE + 1) days),
                // so the whole last day counts. Example: before 7 and after 2 cover dates from two
                // days ago up to the end of the seventh day ahead. With ESCALATEAFTER null the
                // window starts at today's midnight, so dates before today are excluded.
                long escalationPeriodEndTime = todaysTime + (escalateBefore.longValue() + 1L) * 24L * 60L * 60L * 1000L;
                if (escalateAfter != null) {
                    escalationPeriodAfter = todaysTime - escalateAfter.longValue() * 24L * 60L * 60L * 1000L;
                }
                Criteria criteria2 = new Criteria(condCol, Long.valueOf(escalationPeriodEndTime), QueryConstants.LESS_THAN);
                criteria2 = criteria2.and(new Criteria(condCol, Long.valueOf(escalationPeriodAfter), QueryConstants.GREATER_EQUAL));
                if (!isNotifyPeriodically(notifType).booleanValue()) {
                    criteria2 = criteria2.and(notificationStatus);
                }
                sq.setCriteria(criteria2);
                // API fields fetched for each asset; selected custom fields are appended below as
                // 'udf_fields.<name>', and their bare names are kept in udf_fields to pick values
                // from the response.
                JSONArray fields_required = new JSONArray(new String[] { "name", "org_serial_number", "asset_tag", "ip_addresses", "acquisition_date", "site", "location", "user", "department", "product", "barcode", "purchase_cost", "service_tag", "os_name", "expiry_date", "warranty_expiry" });

                HashSet<String> udf_fields = new HashSet<String>();
                if (notiFields.containsTable("NotificationTemplateFields"))
                {
                    Iterator itr = notiFields.getRows("NotificationTemplateFields");
                    while (itr.hasNext())
                    {
                        Row row = (Row)itr.next();
                        String field = (String)row.get("FIELDNAME");
                        String column = (String)row.get("COLUMNNAME");
                        if (column.startsWith("UDF_"))
                        {
                            udf_fields.add(field);
                            field = "udf_fields." + field;
                            fields_required.put(field);
                        }
                    }
                }
                JSONObject input_data = new JSONObject();
                JSONObject search_criteria = new JSONObject();

                // Search by id IN the current batch; the values are set per batch below.
                search_criteria.put("field", "id");
                search_criteria.put("condition", "in");

                JSONObject list_info = new JSONObject();
                list_info.put("sort_field", "name");
                list_info.put("sort_order", "asc");
                list_info.put("fields_required", fields_required);

                // Candidate assets with their contract rows; later steps read contracts only from
                // this DataObject.
                assetsDO = DataAccessUtil.getInstance().get(sq);

                // Assets are fetched per entity type so each API call targets the right module
                DataObject productTypeDO = ComponentTypeDO.getInstance().getDataObjectWithAllRecords();
                // Every EntityDefinition row is tried; a type with no candidate asset produces no
                // API call.
                Iterator entDef = productTypeDO.getRows("EntityDefinition");

                while(entDef.hasNext()){

                    Row entityDefROw = (Row)entDef.next();
                    // API_NAME names the entity for the list call, and API_PLURAL_NAME both the
                    // response array and the moduleName used in asset links.
                    String entityName = entityDefROw.getString("API_NAME");
                    String entityPluralName = entityDefROw.getString("API_PLURAL_NAME");
                    Criteria cri = new Criteria(Column.getColumn("Resources", "ENTITY_ID"),
                            entityDefROw.get("ENTITY_ID"), QueryConstants.EQUAL);

                    Iterator resourceItr = assetsDO.getRows("Resources", cri);

                    LinkedList<Long> resourceIds = new LinkedList();

                    while(resourceItr.hasNext()){

                        Row resourceRow = (Row) resourceItr.next();
                        Long resId = (Long) resourceRow.get("RESOURCEID");
                        resourceIds.add(resId);
                        // Call the list API in batches of 100 ids, plus the remainder
                        if(resourceIds.size() == 100 || !resourceItr.hasNext()) {
                            // The request objects are shared across batches and entity types; each
                            // put overwrites the ids and row count, and resourceIds is replaced
                            // with a new list after each call. Example: 230 assets of one type
                            // make calls of 100, 100 and 30.
                            search_criteria.put("values", resourceIds.toArray());
                            list_info.put("search_criteria", search_criteria);
                            list_info.put("row_count",resourceIds.size() );
                            input_data.put("list_info", list_info);
                            // Called as the system user; the response array is read under the
                            // entity's API plural name.
                            APIResult result = SDPAPIUtil.invokeListAPICall(entityName, input_data, null, null, null, MDHUsers.getInstance().getSystemUser(), Boolean.valueOf(true), Boolean.valueOf(true), null, null, null, Boolean.valueOf(true)).result;
                            JSONArray list = result.getResultJSON(EntityOperation.GET).getJSONArray(entityPluralName);

                            for (int i = 0; i < list.length(); i++) {
                                long endTime = 0L;
                                boolean isAssetExpired = true;
                                JSONObject asset = list.getJSONObject(i);

                                // endTime is the API's numeric value of expiry_date or
                                // warranty_expiry; no other response field feeds the date.
                                if ("Notify_Asset_Expiry".equals(notifType))
                                    endTime = asset.getJSONObject("expiry_date").getLong("value");
                                else if ("Notify_Asset_Warranty_Expiry".equals(notifType)) {
                                    endTime = asset.getJSONObject("warranty_expiry").getLong("value");
                                }
                                // Periodic mode sends on a fixed stride counted from the first
                                // reminder day, ESCALATEBEFORE days before the expiry. Example:
                                // before 10 and frequency 3; an asset expiring in 4 days had its
                                // first reminder day 6 days ago, 6 % 3 = 0, so it is included,
                                // while one expiring in 5 days gives 5 % 3 = 2 and is skipped.
                                if (isNotifyPeriodically(notifType).booleanValue()) {
                                    isAssetExpired = false;
                                    long initial_notification = endTime - escalateBefore.longValue() * 24L * 60L * 60L * 1000L;
                                    long daysDiff = AssetUtil.getInstance().printDiff(new Date(todaysTime), new Date(initial_notification), null, null);
                                    long check = Math.abs(daysDiff) % frequency.longValue();
                                    if (check == 0L)
                                        isAssetExpired = true;
                                }
                                if (isAssetExpired) {

                                    HashMap<String, Object> resourceDetails = new HashMap<String, Object>();

                                    // The API id is the resource id; it is used both as the map's
                                    // resourceId and to find the asset's contract rows.
                                    long resourceId = asset.getLong("id");

                                    String resource_name = asset.getString("name");
                                    // JSONObject.isNull is true for missing keys as well as for
                                    // JSON null, so absent and null fields both become '-'.
                                    String org_serial_number = !asset.isNull("org_serial_number") ? asset.getString("org_serial_number") : "-";
                                    String asset_tag = !asset.isNull("asset_tag") ? asset.getString("asset_tag") : "-";
                                    String ip_addresses = asset.has("ip_addresses") ? !asset.isNull("ip_addresses") ? asset.getString("ip_addresses") : "-" : "-";

                                    Long acquisition_date = !asset.isNull("acquisition_date") ? Long.valueOf(asset.getJSONObject("acquisition_date").getLong("value")) : null;
                                    String site_name = !asset.isNull("site") ? asset.getJSONObject("site").getString("name") : "-";
                                    String location = !asset.isNull("location") ? asset.getString("location") : "-";

                                    Long recipient_id = null;
                                    String user_name = "-";
                                    String user_mail_id = "-";
                                    String user_land_line_number = "-";
                                    String user_mobile_number = "-";
                                    String dept_name = "-";

                                    // Asset user fields default to '-'; RecipientID is stored only
                                    // when the asset has a user.
                                    JSONObject user = !asset.isNull("user") ? asset.getJSONObject("user") : null;
                                    JSONObject department = !asset.isNull("department") ? asset.getJSONObject("department") : null;

                                    if (user != null) {
                                        recipient_id = Long.valueOf(user.getLong("id"));
                                        user_name = user.getString("name");
                                        user_mail_id = !user.isNull("email_id") ? user.getString("email_id") : "-";
                                        user_land_line_number = !user.isNull("phone") ? user.getString("phone") : "-";
                                        user_mobile_number = !user.isNull("mobile") ? user.getString("mobile") : "-";
                                    }
                                    if (department != null) {
                                        dept_name = department.getString("name");
                                    }

                                    JSONObject product = asset.getJSONObject("product");

                                    String product_name = product.getString("name");
                                    String manufacturer_name = product.has("manufacturer") ? !product.isNull("manufacturer") ? product.getString("manufacturer") : "-" : "-";
                                    String product_type = product.getJSONObject("all_product_type").getString("display_name");


                                    String barcode = !asset.isNull("barcode") ? asset.getString("barcode") : "-";
                                    String purchase_cost = !asset.isNull("purchase_cost") ? asset.getString("purchase_cost") : "-";
                                    // service_tag and os_name stay empty when the key is absent
                                    // and are then not stored, and sendAssetNotifications shows
                                    // '-' for fields missing from the map. os_name is stored under
                                    // the key operating_system.
                                    String service_tag = "";
                                    if (asset.has("service_tag"))
                                        service_tag = !asset.isNull("service_tag") ? asset.getString("service_tag") : "-";
                                    String os_name = "";
                                    if (asset.has("os_name")) {
                                        os_name = !asset.isNull("os_name") ? asset.getString("os_name") : "-";
                                    }

                                    // Contracts are read from the query result above by this
                                    // asset's id; contract ids already seen are skipped, so each
                                    // contract is listed once.
                                    JSONArray contractDetails = new JSONArray();
                                    LinkedList<Long> toRemoveDuplicateContractDetails = new LinkedList();
                                    Criteria contractDetailsCriteria = new Criteria(Column.getColumn("ContractDetails", "RESOURCEID"), Long.valueOf(resourceId), QueryConstants.EQUAL);
                                    Iterator itr = assetsDO.getRows("ContractDetails", contractDetailsCriteria);

                                    while (itr.hasNext()) {

                                        Row contractDetailsRow = (Row) itr.next();

                                        if (contractDetailsRow != null) {

                                            Long contractId = (Long) contractDetailsRow.get("CONTRACTID");

                                            if (!toRemoveDuplicateContractDetails.contains(contractId)) {
                                                JSONObject contractTemp = new JSONObject();

                                                if (contractId != null) {

                                                    contractTemp.put("contractID", contractId);

                                                    Criteria maintenanceContractCriteria = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);

                                                    Row maintenanceContractRow = assetsDO.getRow("MaintenanceContract", maintenanceContractCriteria);

                                                    String customcontractname = (String) maintenanceContractRow.get("CONTRACTNAME");
                                                    contractTemp.put("contractName", customcontractname);
                                                    Long contractExpiryDate = (Long) maintenanceContractRow.get("TODATE");
                                                    // The contract expiry is formatted as 'dd MMM yyyy';
                                                    // a missing date or custom id shows '-'.
                                                    if (contractExpiryDate != null) {
                                                        String datedisplayedFormat = new SimpleDateFormat("dd MMM yyyy").format(new Date(contractExpiryDate.longValue()));
                                                        contractTemp.put("contractExpiryDate", datedisplayedFormat);
                                                    } else {
                                                        contractTemp.put("contractExpiryDate", "-");
                                                    }
                                                    String customContractID = (String) maintenanceContractRow.get("CUSTOMCONTRACTID");
                                                    if ((customContractID != null) && (!customContractID.isEmpty())) {
                                                        contractTemp.put("contractCustomID", customContractID);
                                                    } else {
                                                        contractTemp.put("contractCustomID", "-");
                                                    }
                                                } else {
                                                    contractTemp.put("contractID", 0L);
                                                    contractTemp.put("contractName", "-");
                                                    contractTemp.put("customContractID", "-");
                                                    contractTemp.put("contractExpiryDate", "-");
                                                }
                                                contractDetails.put(contractTemp);
                                                toRemoveDuplicateContractDetails.add(contractId);
                                            }
                                        }
                                    }
                                    // null rather than an empty array when no contract exists,
                                    // which sendAssetNotifications renders as '-'.
                                    resourceDetails.put("contractDetails", !contractDetails.isEmpty() ? contractDetails : null);
                                    resourceDetails.put("resourceName", resource_name);

                                    // moduleName is the plural API name, later used in the asset
                                    // link; module holds the product type display name.
                                    resourceDetails.put("moduleName", entityPluralName);
                                    resourceDetails.put("resourceId", resourceId);
                                    resourceDetails.put("org_serial_number", org_serial_number);
                                    resourceDetails.put("asset_tag", asset_tag);
                                    resourceDetails.put("ip_addresses", ip_addresses);
                                    resourceDetails.put("acquisition_date", acquisition_date);
                                    resourceDetails.put("endTime", Long.valueOf(endTime));
                                    resourceDetails.put("siteName", site_name);
                                    resourceDetails.put("location", location);
                                    resourceDetails.put("userName", user_name);
                                    resourceDetails.put("userMailId", user_mail_id);
                                    resourceDetails.put("userLandLineNumber", user_land_line_number);
                                    resourceDetails.put("userMobileNumber", user_mobile_number);
                                    resourceDetails.put("deptName", dept_name);
                                    resourceDetails.put("product", product_name);
                                    resourceDetails.put("manufacturer", manufacturer_name);
                                    resourceDetails.put("module", product_type);
                                    resourceDetails.put("barcode", barcode);
                                    resourceDetails.put("purchase_cost", purchase_cost);

                                    if (recipient_id != null) {
                                        resourceDetails.put("RecipientID", recipient_id);
                                    }
                                    if (!service_tag.isEmpty()) {
                                        resourceDetails.put("service_tag", service_tag);
                                    }
                                    if (!os_name.isEmpty()) {
                                        resourceDetails.put("operating_system", os_name);
                                    }
                                    // Custom field values are flattened to text: strings as they
                                    // are, booleans as true or false, arrays of objects as their
                                    // names joined by ', ', objects as display_value or else name.
                                    // Any other type, including JSON null, leaves an empty string.
                                    // Values are stored under the bare field name, matching
                                    // FIELDNAME in the template.
                                    JSONObject udfFieldObj = asset.has("udf_fields") ? asset.getJSONObject("udf_fields") : new JSONObject();
                                    Iterator<String> keys = udfFieldObj.keys();

                                    while (keys.hasNext()) {
                                        String key = keys.next();

                                        if (udf_fields.contains(key)) {

                                            Object value = udfFieldObj.get(key);
                                            StringBuilder field_value = new StringBuilder();

                                            if (value == null)
                                                field_value = new StringBuilder("-");
                                            else {
                                                if ((value instanceof String)) {
                                                    field_value = new StringBuilder((String) value);
                                                } else if ((value instanceof Boolean)) {
                                                    field_value = new StringBuilder(((Boolean) value).toString());
                                                } else if ((value instanceof JSONArray)) {
                                                    JSONArray array = (JSONArray) value;
                                                    for (int j = 0; j < array.length(); j++) {
                                                        JSONObject obj = array.getJSONObject(j);
                                                        if (j != 0) {
                                                            field_value.append(", ");
                                                        }
                                                        field_value.append(obj.getString("name"));
                                                    }
                                                } else if ((value instanceof JSONObject)) {
                                                    JSONObject obj = (JSONObject) value;
                                                    String val = obj.has("display_value") ? obj.getString("display_value") : obj.getString("name");

                                                    field_value = new StringBuilder(val);
                                                }
                                            }
                                            resourceDetails.put(key, field_value.toString());
                                        }
                                    }
                                    // Only assets that pass the periodic stride, or every returned
                                    // asset in one-shot mode, are added.
                                    assetList.add(resourceDetails);
                                }
                            }
                            resourceIds = new LinkedList();
                        }
                    }
                }

            }
        }
        return assetList;
    }

    /**
     * Lists active technicians configured for a type as [{id, name}], sorted by first name, where
     * id is the AaaUser USER_ID. The type is matched with LIKE, and the status and MDHSettings
     * user criteria are part of the query, unlike fetchEmailIdsToNotify, which filters in memory.
     */
    public JSONArray getSelectedTechniciansForNotificationType(String assetNotificationName) throws RemoteException, Exception
    {
        String[] joinCol1 = { "ESCALATETOID" };
        String[] joinCol2 = { "ESCALATETOID" };
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
        sq.addJoin(new Join("NotificationContent", "EscalateToN", joinCol1, joinCol2, Join.LEFT_JOIN));
        String[] joinCol4 = { "USERID" };
        String[] joinCol3 = { "USERID" };
        sq.addJoin(new Join("EscalateToN", "SDUser", joinCol4, joinCol3, Join.LEFT_JOIN));
        String[] joinCol5 = { "USER_ID" };
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        sq.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
        sq.addJoin(new Join("SDUser", "AaaUser", joinCol3, joinCol5, Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
        sq.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
        sq.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATETOID"));
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        Criteria searchCri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), assetNotificationName, QueryConstants.LIKE);
        Criteria excludeResignedMembersCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        searchCri = searchCri.and(excludeResignedMembersCriteria);
        searchCri = searchCri.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
        sq.setCriteria(searchCri);
        DataObject useridNamesDO = DataAccessUtil.getInstance().get(sq);
        JSONArray users = new JSONArray();
        if (useridNamesDO != null)
        {
            Iterator usernamesitr = useridNamesDO.getRows("AaaUser");
            while (usernamesitr.hasNext())
            {
                Row row = (Row)usernamesitr.next();
                String firstname = (String)row.get("FIRST_NAME");
                users.put(new JSONObject().put("id", (Long)row.get("USER_ID")).put("name", firstname));
            }
        }
        return users;
    }

	
	/**
	 * @param assetNotificationName ( String )
	 * @return selected email Ids, delimited by ", "
	 * @throws RemoteException, DataAccessException, Exception 
	 */
	public String getSelectedEmailIDsForNotificationType(String assetNotificationName) throws RemoteException,DataAccessException,Exception{
		// Only the first matching NotificationContent row counts; ', ' replaces each comma for
		// display, so 'a@x,b@y' becomes 'a@x, b@y'. An empty string comes back when no row or no
		// EMAILIDS exists.
		String resultString = "";		
		Criteria searchCri = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),assetNotificationName,QueryConstants.LIKE);
		
		DataObject emailidsDO = DataAccessUtil.getInstance().get("NotificationContent", searchCri);//No I18N
		
		if(!emailidsDO.isEmpty() && emailidsDO.containsTable("NotificationContent")){
			Row row =  emailidsDO.getFirstRow("NotificationContent");
			
			if( row.get("EMAILIDS") !=null){
			resultString = (String)row.get("EMAILIDS");
			resultString = resultString.replaceAll(",", ", ");
			}
		}
		
		return resultString;
	}

	
	/**
	 * @param assetNotificationName ( String ), notifyColumn (notifyBefore/notifyAfter/notifyFrequency)  
	 * @return Expiry Days
	 * @throws RemoteException, DataAccessException, Exception
	 */
	public Long getExpiryDaysForNotificationType(String assetNotificationName, String notifyColumn) throws RemoteException,DataAccessException,Exception{
		
		Long result = null; 
		Criteria searchCri = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),assetNotificationName,QueryConstants.LIKE);
		
		DataObject expiryDO = DataAccessUtil.getInstance().get("NotificationContent", searchCri);//No I18N
		
		if(!expiryDO.isEmpty() && expiryDO.containsTable("NotificationContent")){
			Row row =  expiryDO.getFirstRow("NotificationContent");
			// notifyColumn is compared ignoring case; a value matching none of the three, or a
			// null column value, leaves the result null.
			if( notifyColumn.equalsIgnoreCase("notifyBefore") ){
				result = (Long)row.get("ESCALATEBEFORE");
			}
			if( notifyColumn.equalsIgnoreCase("notifyAfter") ){
				result = (Long)row.get("ESCALATEAFTER");
			}
			if( notifyColumn.equalsIgnoreCase("notifyFrequency") ){
				result = (Long)row.get("FREQUENCY");
			}
		}
		
		return result;
	}

	
	/**
	 * Scheduled loan expiry reminder. It reads the LoanExpiryNotification settings and selected
	 * template fields, finds loans that are on loan, picks the due loaned assets of each, and
	 * sends one mail per loan to its borrower and creator with permitted technicians in CC. A sent
	 * mail is also recorded in the notification table, in the loan's notification history and as
	 * in-app notifications for the creator and borrower.
	 */
	public void checkAndSendLoanExpiryNotification() throws Exception {
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
			logger.log(Level.INFO,"Asset module not enabled,so skipping Asset Loan Expiry Notification Mail");//NO I18N
			return;
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));//No I18N
		Criteria cri = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"LoanExpiryNotification",QueryConstants.EQUAL);//No I18N
		sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},Join.LEFT_JOIN));//No I18N
		sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},Join.LEFT_JOIN));//No I18N
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","*"));
		sql.addSelectColumn(Column.getColumn("NotificationContent","*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields","ORDER_BY"),true));//No I18N
		cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields","ISSELECTED"),true,QueryConstants.EQUAL));//No I18N
		sql.setCriteria(cri);
		
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if (dob.containsTable("NotificationContent")) {//No I18N
			Row assetNotificationRow = dob.getFirstRow("NotificationContent");//No I18N
			// ESCALATEBEFORE is unboxed in the window arithmetic and FREQUENCY in the periodic
			// checks, so both must hold values whenever they are reached.
			Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");//No I18N
			Long escalateBefore = (Long) assetNotificationRow.get("ESCALATEBEFORE");//No I18N
			Long escalateAfter = (Long) assetNotificationRow
					.get("ESCALATEAFTER");//No I18N
			Long frequency = (Long) assetNotificationRow.get("FREQUENCY");//No I18N
			if (isEnabled) {
				try {
					// emailIds of techList is the type's EMAILIDS text; technicianList holds the
					// escalation technicians, filtered by role per loan below.
					JSONObject techList = AssetNotificationUtil.getInstance().getSelectedTechniciansListForNotificationType("LoanExpiryNotification");//No I18N
					JSONArray leaseExpiryTechsList = techList.getJSONArray("technicianList");//No I18N
					Date now = new Date();
					now.setHours(0);
					now.setMinutes(0);
					now.setSeconds(0);
					long todaysTime = now.getTime();
					todaysTime = todaysTime - (todaysTime % 1000);
					long escalationPeriodAfter = todaysTime;
					// Same window as getAssetListForNotification, but the API searches below use
					// lte and gte, so both ends are inclusive. Example: before 3 and after 1 give
					// today minus one day up to today plus four days.
					long escalationPeriodEndTime = todaysTime + ((escalateBefore + 1) * 24 * 60 * 60 * 1000);
					if (escalateAfter != null) {
						escalationPeriodAfter = todaysTime - (escalateAfter * 24 * 60 * 60 * 1000);
					}
					int start_index = 0;
					int row_count = 100;
					boolean has_more_rows = true;
					JSONArray assetLoanIds = new JSONArray();//No I18N
					JSONArray loans = new JSONArray();//No I18N
					JSONObject list_info = new JSONObject();
					list_info.put("get_total_count", true);
					list_info.put("row_count", row_count);//No I18N
					list_info.put("sort_field", "id");//No I18N
					list_info.put("sort_order", "asc");//No I18N
					// Loans with status On Loan; in one-shot mode also not yet escalated and with
					// extended_to inside the window. Periodic mode fetches every on-loan loan and
					// decides per asset below.
					JSONObject search_cri = new JSONObject().put("field", "status")//No I18N
									.put("condition", "=")//No I18N
									.put("values", "On Loan")//No I18N
									.put("logical_operator", "AND");//No I18N

					if (!isNotifyPeriodically("LoanExpiryNotification")) {

						JSONArray child_cri = new JSONArray();

						child_cri.put(new JSONObject().put("field", "is_escalated")//No I18N
								.put("condition", "=")//No I18N
								.put("values", "false")//No I18N
								.put("logical_operator", "AND"));//No I18N
						child_cri.put(new JSONObject().put("field", "extended_to")//No I18N
								.put("condition", "lte")//No I18N
								.put("values", new JSONArray().put(escalationPeriodEndTime))//No I18N
								.put("logical_operator", "AND"));//No I18N

						child_cri.put(new JSONObject().put("field", "extended_to")//No I18N
								.put("condition", "gte")//No I18N
								.put("values", new JSONArray().put(escalationPeriodAfter))//No I18N
								.put("logical_operator", "AND"));//No I18N
						search_cri.put("children", child_cri);
					}
					// Pages through loans 100 at a time, moving start_index until the response's
					// has_more_rows is false or no asset_loans array comes back. Example: 230
					// loans take pages starting at 0, 100 and 200.
					while (has_more_rows) {
						list_info.put("start_index", start_index);
						JSONObject resultJSON = AssetLoanUtil.getInstance().getAssetLoans(search_cri, list_info);
						JSONArray loansJSON = resultJSON.optJSONArray("asset_loans");
						if (loansJSON != null) {
							for (int i = 0; i < loansJSON.length(); i++) {
								JSONObject assetLoan = loansJSON.optJSONObject(i);
								Long loanId = assetLoan.getLong("id");//No I18N
								assetLoanIds.put(loanId);
								loans.put(assetLoan);
							}
							JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
							// A missing has_more_rows reads as false through optBoolean, which
							// ends paging.
							has_more_rows = resultListJSON.optBoolean("has_more_rows");
							start_index += row_count;
						} else {
							has_more_rows = false;
						}
					}
					JSONObject asset_list = new JSONObject();
					JSONArray loanResourceIds = new JSONArray();
					// Loaned assets are looked up only when some loan was found: not returned,
					// belonging to one of the found loans and, in one-shot mode, not escalated and
					// ending by the window end.
					if (!assetLoanIds.isEmpty()) {

						JSONObject res_list_info = new JSONObject();
						res_list_info.put("get_total_count", true);
						res_list_info.put("row_count", row_count);//No I18N
						res_list_info.put("sort_field", "id");//No I18N
						res_list_info.put("sort_order", "asc");//No I18N
						JSONObject res_search_cri = new JSONObject().put("field", "is_returned")//No I18N
										.put("condition", "=")//No I18N
										.put("value", false)//No I18N
										.put("logical_operator", "AND");//No I18N
						JSONArray res_child_cri = new JSONArray();
						if (!isNotifyPeriodically("LoanExpiryNotification")) {
							res_child_cri.put(new JSONObject().put("field", "is_escalated")//No I18N
									.put("condition", "=")//No I18N
									.put("value", false)//No I18N
									.put("logical_operator", "AND"));//No I18N
							res_child_cri.put(new JSONObject().put("field", "end_time")//No I18N
									.put("condition", "lte")//No I18N
									.put("values", new JSONArray().put(escalationPeriodEndTime))//No I18N
									.put("logical_operator", "AND"));//No I18N
						}
						res_child_cri.put(new JSONObject().put("field", "asset_loan.id")//No I18N
								.put("condition", "=")//No I18N
								.put("values", assetLoanIds)//No I18N
								.put("logical_operator", "AND"));//No I18N
						res_search_cri.put("children", res_child_cri);
						start_index = 0;
						has_more_rows = true;
						while (has_more_rows) {
							res_list_info.put("start_index", start_index);
							JSONObject resultJSON = AssetLoanUtil.getInstance().getLoanedAssets(res_search_cri,
											res_list_info);
							if (resultJSON != null) {
								JSONArray assetArray = resultJSON.optJSONArray("loaned_assets");
								for (int i = 0; i < assetArray.length(); i++) {
									JSONObject assetLoan = assetArray.optJSONObject(i);
									Long assetId = assetLoan.optLong("id");//No I18N
									boolean isAssetExpired = true;
									// Periodic decision from daysDiff between today and the
									// asset's end. Within ESCALATEBEFORE days ahead, if the loan
									// is at least that long, it sends every FREQUENCY days from
									// the first reminder day; on the end day it always sends; when
									// overdue it sends on day ESCALATEAFTER and every FREQUENCY
									// days after. Example: before 7, frequency 3 sends at 7, 4 and
									// 1 days ahead; after 2 sends at 2, 5 and 8 days overdue.
									if (isNotifyPeriodically("LoanExpiryNotification")) {

										Long endTime = assetLoan.optJSONObject("end_time").optLong("value");
										Long startTime = assetLoan.optJSONObject("start_time").optLong("value");
										isAssetExpired = false;
										long daysDiff = AssetUtil.getInstance().printDiff(new Date(todaysTime), new Date(endTime), null, null);
										// An asset more than ESCALATEBEFORE days ahead, or overdue
										// while ESCALATEAFTER is null, is left out; startTime only
										// measures the loan length.
										if (daysDiff > 0 && daysDiff <= escalateBefore) {

											long totalLoanDays = AssetUtil.getInstance().printDiff(new Date(startTime),
															new Date(endTime), null, null);
											// A loan shorter than ESCALATEBEFORE days gets no
											// reminder before its end day, but still gets one on
											// the end day and when overdue.
											if (totalLoanDays >= escalateBefore) {
												long daysBeforeAnchor = escalateBefore - daysDiff;
												if ((daysBeforeAnchor % frequency == 0) || frequency == 1) {
													isAssetExpired = true;
												}
											}
										} else if (daysDiff == 0) {

											isAssetExpired = true;
										} else if (daysDiff < 0 && escalateAfter != null) {
											long absDiff = Math.abs(daysDiff);
											if (absDiff <= escalateAfter) {
												if (absDiff == escalateAfter) {
													isAssetExpired = true;
												}
											} else {
												long daysAfterEscalate = absDiff - escalateAfter;
												if ((daysAfterEscalate % frequency == 0) || frequency == 1) {
													isAssetExpired = true;
												}
											}

										}

									}
									// Matched assets are grouped by loan id string;
									// loanResourceIds collects the matched asset ids of every loan
									// in this run.
									if (isAssetExpired) {
										loanResourceIds.put(assetId);
										String loanId = assetLoan.optJSONObject("asset_loan").optString("id");
										JSONArray assets = new JSONArray();
										if (asset_list.has(loanId)) {
											assets = asset_list.optJSONArray(loanId);
										}
										assets.put(assetLoan);
										asset_list.put(loanId, assets);
									}
								}
								JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
								has_more_rows = resultListJSON.optBoolean("has_more_rows");
								start_index += row_count;
							} else {
								has_more_rows = false;
							}
						}
					}
					for (int i = 0; i < loans.length(); i++) {
						try {
							// Rebuilt from the configured addresses for each loan, so CC additions
							// for one loan do not carry over to the next.
							StringBuilder leaseExpiryTechs = new StringBuilder(techList.getString("emailIds"));//No I18N
							JSONObject loanJSON = loans.optJSONObject(i);
							String user = XSSEncoder.getInstance().encodeHTML(loanJSON
											.optJSONObject("loaned_to").optString("name"));//No I18N
							// Ids of the loan's creator and borrower; optLong gives 0 when an id
							// is absent.
							Long createdBy = loanJSON.optJSONObject("created_by").optLong("id");//No I18N
							Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");//No I18N
							String techMailID = loanJSON.optJSONObject("created_by").optString("email_id");//No I18N
							String userMailID = loanJSON.optJSONObject("loaned_to").optString("email_id");//No I18N
							String loanId = loanJSON.optString("id");//No I18N
							Long customLoanId = loanJSON.optLong("custom_id");//No I18N
							String from = loanJSON.getJSONObject("start_time").getString("display_value");//No I18N
							String to = loanJSON.getJSONObject("extended_to").getString("display_value");//No I18N
							// To: the borrower's e-mail, plus the creator's when both exist; only
							// the creator's when the borrower has none; the configured addresses
							// when neither exists.
							String mailTo = "";//No I18N
							if (!"".equals(userMailID)) {//No I18N
								mailTo = userMailID;
								if (!"".equals(techMailID)) {//No I18N
									mailTo = mailTo.concat(",").concat(techMailID);//No I18N
								}
							} else if (!"".equals(techMailID)) {//No I18N
								mailTo = techMailID;
							}
							if("".equals(mailTo)) {
								mailTo = leaseExpiryTechs.toString();
							}
							JSONArray assetArray = asset_list.optJSONArray(loanId);
							// A loan with no due asset gets no mail.
							if (assetArray != null && !assetArray.isEmpty()) {

								String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";//No I18N
								ArrayList<Long> assetIds = new ArrayList<Long>();
								// The table is rendered once per loan and shared by everyone on
								// that mail.
								String populateLoanData = constructTRForAssetData(assetArray, dob);
								for (int j = 0; j < assetArray.length(); j++) {
									JSONObject asset = assetArray.optJSONObject(j);
									Long assetId = asset.optLong("id");//No I18N
									assetIds.add(assetId);
								}
								if (!leaseExpiryTechsList.isEmpty()) {
									for (Object obj : leaseExpiryTechsList) {

										JSONObject technician = (JSONObject) obj;
										Long techId = technician.getLong("techId");//No I18N
										String technicianMailId = technician.getString("emailId");//No I18N

										// SDAdmin technicians are always copied. Technicians with
										// 'Restrict site access' are copied only when every due
										// asset of the loan lies in a site they may see, which
										// equal set sizes confirm; technicians with neither role
										// are not copied.
										if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", techId)) {//No I18N
											leaseExpiryTechs.append(",").append(technicianMailId);
											continue;
										}

										if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", techId)) {//No I18N

											HashSet<Long> assetIdsForTechnician = getAllowedResourcesForTechnician(assetIds.toArray(), techId);
											if (assetIds.size() == assetIdsForTechnician.size()) {
												leaseExpiryTechs.append(",").append(technicianMailId);
											}
										}

									}
								}
								assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateLoanData, "table");//No I18N
								String mesgToUser = NotificationFactory.getInstance().getNotificationConfigEntry("LoanExpiryNotification", "CONTENT");//No I18N
								String subToUser = NotificationFactory.getInstance().getNotificationConfigEntry("LoanExpiryNotification", "SUBJECT");//No I18N
								// The same variables are filled in subject and body; the name
								// parts fall back to '-' when the user lookup fails.
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Loan Expired Assets");//No I18N
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");//No I18N
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");//No I18N
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");//No I18N
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");//No I18N
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");//No I18N
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetData, "Loan Expired Assets");//No I18N		
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");//No I18N
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");//No I18N
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");//No I18N
								String firstName = "-";
								String lastName = "-";
								String middleName = "-";
								JSONObject userJSON = null;
								try {
									userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
								} catch (Exception e) {
									logger.log(Level.SEVERE, "Exception while trying to get user details for :{0}", new Object[] { userId});
								}
								if (userJSON != null) {
									firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));//No I18N
									middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));//No I18N
									lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));//No I18N
								}
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");//No I18N
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");//No I18N
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");//No I18N
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");//No I18N
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");//No I18N
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");//No I18N
								try {
									// Sent with module Loan and the loan id; mailTo is the primary
									// recipient and the technician list the CC.
									String message = NotificationFactory.getInstance().sendMailNotification(null,
											mailTo, subToUser, mesgToUser,
											leaseExpiryTechs.toString(), null, "text/html",
											null, null, null,
											null, null, "Loan", new Long(loanId), true);
									if (message != null) {
										Long notificationId = NotificationFactory.getInstance().populateNotificationTable(null,
												null, subToUser, mesgToUser,
												"LoanExpiryNotification", message, mailTo, leaseExpiryTechs.toString(),
												null, null, "Loan"); //No I18N								

										// The loan's notification history receives every id in
										// loanResourceIds. Then one DynamicNotifications row and
										// UserNotifications rows for the creator and, if
										// different, the borrower are added in one call; the user
										// rows copy DYNAMICNOTIFICATIONID from the row built just
										// before. The added DataObject is pushed and, when it
										// holds DynamicNotifications, written to the user
										// notification cache.
										AssetLoanUtil.getInstance().updateNotificationHistory("LoanExpiryNotification", new Long(loanId), loanResourceIds, true, notificationId);

										DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();//No I18N
										Row notifyRow = new Row("DynamicNotifications");//No I18N
										// MODULEID is the loan id string, NOTIFY_TYPE is
										// Loan-Expired and OWNERID is the system user.
										notifyRow.set("MODULEID", loanId);//No I18N
										notifyRow.set("CUSTOMID", customLoanId);//No I18N
										notifyRow.set("MODULE", "Loan");//No I18N
										notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());//No I18N
										notifyRow.set("NOTIFY_TYPE", "Loan-Expired");//No I18N
										notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());//No I18N
										notifDO.addRow(notifyRow);																			
										
										Row users_notifyRow = new Row("UserNotifications");//No I18N
										users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));//No I18N
										users_notifyRow.set("USERID", createdBy);//No I18N
										users_notifyRow.set("ISREAD", false);//No I18N
										notifDO.addRow(users_notifyRow);
										
										if (!createdBy.equals(userId)) {
											users_notifyRow = new Row("UserNotifications");//No I18N
											users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));//No I18N
											users_notifyRow.set("USERID", userId);//No I18N
											users_notifyRow.set("ISREAD", false);//No I18N
											notifDO.addRow(users_notifyRow);
										}

										DataObject addedDO = ResourcesUtil.getInstance().add(notifDO);
										NotificationActionInvoker.getInstance().pushNotification(addedDO);										
										if(addedDO.containsTable("DynamicNotifications")){//No I18N
											NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
										}
									} else {
										logger.log(Level.SEVERE,
												"Mail Box disabled for some mailIDs and so Message is not sentNotify_AssetLoan");//No I18N
									}
								} catch (Exception e) {
									logger.log(Level.SEVERE, "Exception while trying to send Loan Expiry Notification to users", e);//No I18N
								}
							}
						} catch (Exception e) {
							// An error on one loan is logged and the loop continues with the next
							// loan.
							logger.log(Level.SEVERE, "Exception while trying to fecth loan and asset details", e);//No I18N
						}

					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while trying to send Loan Expiry Notification to users", e);//No I18N
				}
			}
		}
	}

    /**
     * Queues a DeAssignOwnerNotification for the user an asset was taken from. When the type is
     * enabled it builds a one-row table of the asset's selected fields, fills the variables of the
     * stored subject and content, and hands the payload to the task engine. Nothing is queued when
     * the user or asset lookup fails or the user has no e-mail.
     */
    public void notifyDeAssignOwnerInfo(Long resourceId,Long userId) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "DeAssignOwnerNotification", QueryConstants.EQUAL);
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), Boolean.valueOf(true), QueryConstants.EQUAL));
        sql.setCriteria(cri);

        DataObject dob = DataAccessUtil.getInstance().get(sql);

        ArrayList<String> fields = new ArrayList<String>();
        String assetDetails = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
        StringBuilder populateData = new StringBuilder();

        HashMap<String, String> field_map = new HashMap<String, String>();
        field_map.put("acquisition_date", "display_value");
        field_map.put("warranty_expiry", "display_value");
        field_map.put("expiry_date", "display_value");
        field_map.put("module", "display_name");

        if (dob.containsTable("NotificationContent"))
        {
            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");

            if (isEnabled)
            {
                if (dob.containsTable("NotificationTemplateFields"))
                {
                    Iterator itr = dob.getRows("NotificationTemplateFields");
                    while (itr.hasNext())
                    {
                        Row row = (Row) itr.next();
                        String field = (String) row.get("FIELDNAME");
                        String column = (String) row.get("COLUMNNAME");
                        String displayName = "";
                        if (column.startsWith("UDF_"))
                        {
                            // Custom fields get the 'udf_' prefix that populateData uses to read
                            // them from the asset's udf_fields; their display name is used as
                            // typed, while built-in names are resource keys.
                            field = "udf_" + field;
                            displayName = (String) row.get("DISPLAYNAME");
                        }
                        else
                        {
                            displayName = bnd.getString((String) row.get("DISPLAYNAME"));
                        }
                        fields.add(field);
                        populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name"));
                    }
                    populateData = new StringBuilder("<tr>" + populateData + "</tr>");
                }
                                               
                JSONObject assetJSON = null;
                JSONObject userJSON = null;
                try {
                    userJSON = SDPAPIUtil.getJSONObjectForEntity("user", 
                            userId, EntityOperation.GET, null, null, true, null);
                    // The asset's API entity name comes from its ENTITY_ID, so the lookup works
                    // for any asset type.
                    Long entityId = AssetDOUtil.getInstance().getEntityID(resourceId);
                    String entityName =  ProductTypeEntityUtil.getInstance().getApiName(entityId);
                    assetJSON = SDPAPIUtil.getJSONObjectForEntity(entityName, resourceId, 
                                                                    EntityOperation.GET, null, null, false, null);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to get asset list for assign owner notification", e);
                    try {
                        ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "");
                    } catch (Exception se) {
                        logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, on failing to send notification Notify_AssetLoan", se);
                    }
                }
                if(assetJSON != null && userJSON != null && userJSON.has("email_id") && !userJSON.isNull("email_id")) {
                    
                    // populateData appends the asset's row after the heading row already held in
                    // populateData.
                    populateData =new StringBuilder(populateData(fields, populateData.toString(), assetJSON));
                    assetDetails = StringUtil.getInstance().replaceNotificationVariable(assetDetails, populateData.toString(), "table");
                    String mesgToUser = assetNotificationRow.getString("CONTENT");
                    String subToUser = assetNotificationRow.getString("SUBJECT");

                    try
                    {
                        String user_mail = userJSON.optString("email_id");
                        String user = XSSEncoder.getInstance().encodeHTML(userJSON.optString("name"));
                        String dept = userJSON.optJSONObject("department")!=null ? XSSEncoder.getInstance().encodeHTML(userJSON.optJSONObject("department").optString("name")) : "";

                        // Variables filled in body and subject: Assigned Assets, User, Department
                        // and the name parts. Names are HTML-encoded, and a user without a
                        // department leaves Department empty.
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetDetails,"Assigned Assets");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user,"User");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, dept,"Department");

                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user,"User");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetDetails,"Assigned Assets");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, dept,"Department");

                         String firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
                        String middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
                        String lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));

                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName,"FirstName");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName,"MiddleName");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName,"LastName");

                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName,"FirstName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName,"MiddleName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName,"LastName");

                        try
                        {
                            // Payload keys match the NOTIFICATION_* constants; it is handed to the
                            // task class registered as AssetNotificationTemplate.
                            JSONObject notificationObject = new JSONObject();

                            notificationObject.put("notification_name", "DeAssignOwnerNotification");
                            notificationObject.put("to", user_mail);
                            notificationObject.put("subject", subToUser);
                            notificationObject.put("message", mesgToUser);
                            notificationObject.put("ASSETID",resourceId);
                            notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
                            notificationObject.put("USERID", userId);
                            notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());

                            ResourcesUtil resUtil = ResourcesUtil.getInstance();
                            resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetNotificationTemplate"), 10L, null, null, -1, notificationObject, "AssetNotification");
                        }
                        catch (Exception e)
                        {
                            logger.log(Level.SEVERE, "Exception while trying to send notification for the assetDeAssignOwnerNotification", e);
                        }
                    }
                    catch (Exception fe)
                    {
                        logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify Notify_Extend_Loan notification. ", fe);
                    }
                }
            }
        }
    }

    /**
     * Queues one AssignOwnerNotification for a user covering several assets: one table row per
     * resource id, then the same variable filling and task hand-off as notifyDeAssignOwnerInfo.
     */
    public void notifyAssignOwnerInfo(Long[] resourceIds,Long userId) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "AssignOwnerNotification", QueryConstants.EQUAL);
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), Boolean.valueOf(true), QueryConstants.EQUAL));
        sql.setCriteria(cri);

        DataObject dob = DataAccessUtil.getInstance().get(sql);

        ArrayList<String> fields = new ArrayList<String>();
        String assetDetails = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
        StringBuilder populateData = new StringBuilder();

        HashMap<String, String> field_map = new HashMap<String, String>();
        field_map.put("acquisition_date", "display_value");
        field_map.put("warranty_expiry", "display_value");
        field_map.put("expiry_date", "display_value");
        field_map.put("module", "display_name");

        if (dob.containsTable("NotificationContent"))
        {
            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");

            if (isEnabled)
            {
                // Heading cells and 'udf_' prefixes are built the same way as in
                // notifyDeAssignOwnerInfo.
                if (dob.containsTable("NotificationTemplateFields"))
                {
                    Iterator itr = dob.getRows("NotificationTemplateFields");
                    while (itr.hasNext())
                    {
                        Row row = (Row) itr.next();
                        String field = (String) row.get("FIELDNAME");
                        String column = (String) row.get("COLUMNNAME");
                        String displayName = "";
                        if (column.startsWith("UDF_"))
                        {
                            displayName = row.getString("DISPLAYNAME");
                            field = "udf_" + field;
                        }
                        else
                        {
                            displayName = bnd.getString((String) row.get("DISPLAYNAME"));
                        }
                        fields.add(field);
                        populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name"));
                    }
                    populateData = new StringBuilder("<tr>" + populateData + "</tr>");
                }
                                               
                JSONObject assetsJSON = null;
                JSONObject userJSON = null;
                try {
                    userJSON = SDPAPIUtil.getJSONObjectForEntity("user", 
                            userId, EntityOperation.GET, null, null, true, null);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to get asset list for assign owner notification", e);
                    try {
                        ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "");
                    } catch (Exception se) {
                        logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, on failing to send notification Notify_AssetLoan", se);
                    }
                }
                // Runs only when the user lookup succeeded and the user JSON has an email_id key.
                if(userJSON != null && userJSON.has("email_id") && userJSON.optString("email_id")!=null) {
                // Each asset is looked up by its own entity type and its row appended to the
                // running table; a failed lookup is logged and the row is still built from
                // assetsJSON as it stands.
                for(long id : resourceIds) {
                try {
                    Long entityId = AssetDOUtil.getInstance().getEntityID(id);
                    String entityName =  ProductTypeEntityUtil.getInstance().getApiName(entityId);
                    assetsJSON = SDPAPIUtil.getJSONObjectForEntity(entityName, id, EntityOperation.GET, null, null, false, null);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to get asset data for assign owner notification", e);
                }
                    populateData =new StringBuilder(populateData(fields, populateData.toString(), assetsJSON));
                } 
                // The heading row and every asset row fill the single $table placeholder.
                assetDetails = StringUtil.getInstance().replaceNotificationVariable(assetDetails, populateData.toString(), "table");
                    String mesgToUser = (String) assetNotificationRow.get("CONTENT");
                    String subToUser = (String) assetNotificationRow.get("SUBJECT");

                    try
                    {
                        String user_mail = userJSON.optString("email_id");
                        String user = XSSEncoder.getInstance().encodeHTML(userJSON.optString("name"));
                        String dept = userJSON.optJSONObject("department")!=null ? XSSEncoder.getInstance().encodeHTML(userJSON.optJSONObject("department").optString("name")) : "";

                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetDetails,"Assigned Assets");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user,"User");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, dept,"Department");

                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user,"User");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetDetails,"Assigned Assets");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, dept,"Department");

                         String firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
                        String middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
                        String lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));

                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName,"FirstName");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName,"MiddleName");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName,"LastName");

                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName,"FirstName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName,"MiddleName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName,"LastName");

                        try
                        {
                            JSONObject notificationObject = new JSONObject();
                            JSONArray assetList = new JSONArray();
                            // ASSETID carries every resource id as a JSON array, unlike the single
                            // id sent on de-assignment.
                            for(Long resourceId : resourceIds) {
                                assetList.put(resourceId);
                            }
                            
                            notificationObject.put("notification_name", "AssignOwnerNotification");
                            notificationObject.put("to", user_mail);
                            notificationObject.put("subject", subToUser);
                            notificationObject.put("message", mesgToUser);
                            notificationObject.put("ASSETID",assetList);
                            notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());
                            notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
                            notificationObject.put("USERID", userId);

                            ResourcesUtil resUtil = ResourcesUtil.getInstance();
                            resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetNotificationTemplate"), 10L, null, null, -1, notificationObject, "AssetNotification");
                        }
                        catch (Exception e)
                        {
                            logger.log(Level.SEVERE, "Exception while trying to send notification for the assetAssignOwnerNotification", e);
                        }
                    }
                    catch (Exception fe)
                    {
                        logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify Notify_Extend_Loan notification. ", fe);
                    }
                }
            }
        }
    }

    /**
     * Queues a NewLoanNotification for the borrower when the type is enabled and the loan JSON has
     * a loaned_to with a non-empty email_id. Table rows come from constructTRForAssetData over
     * loaned_assets; Loan is the custom id, and From and To are the start_time and extended_to
     * display values.
     */
    public void notifyNewLoanInfo(JSONObject loanJSON)throws Exception{
        SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri =new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "NewLoanNotification", QueryConstants.EQUAL);
        sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},Join.LEFT_JOIN));
        sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields","ORDER_BY"),true));
        cri =cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, QueryConstants.EQUAL));
        sql.setCriteria(cri);
        DataObject dob=DataAccessUtil.getInstance().get(sql);
        String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        if(dob.containsTable("NotificationContent")){
            Row assetNotificationRow =dob.getFirstRow("NotificationContent");
            Boolean isEnabled =(Boolean)assetNotificationRow.get("ISENABLED");
            if(isEnabled && loanJSON != null && loanJSON.has("loaned_to")){
                // optLong gives 0 when a key is absent, so a loan without id or custom_id still
                // proceeds with 0.
                Long loanId = loanJSON.optLong("id");
                Long customLoanId = loanJSON.optLong("custom_id");
                String emailId=loanJSON.optJSONObject("loaned_to").optString("email_id");
                if(!emailId.isEmpty()){

                    String mesgToUser=(String)assetNotificationRow.get("CONTENT");
                    String subToUser =(String) assetNotificationRow.get("SUBJECT");
                    try{

                        String user =XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
                        Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");
                          String from =loanJSON.optJSONObject("start_time").optString("display_value");
                          String to = loanJSON.optJSONObject("extended_to").optString("display_value");
                          JSONArray assetArray =  loanJSON.optJSONArray("loaned_assets");

                            // constructTRForAssetData takes dob's selected fields both for the
                            // heading and for the API fields to fetch.
                            String populateData = constructTRForAssetData(assetArray,dob);

                            assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
                            // Variables filled in body and subject: Loaned Assets, Loan, User,
                            // From and To, then FirstName, MiddleName and LastName.
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Loaned Assets");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from  , "From");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to  , "To");

                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetData, "Loaned Assets");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from , "From");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,to , "To");
                            String firstName="-";
                            String lastName = "-";
                            String middleName = "-";
                            JSONObject userJSON =  null;
                            // The name parts default to '-' when the user lookup fails.
                            try {
                                userJSON = SDPAPIUtil.getJSONObjectForEntity("user",userId, EntityOperation.GET,null,null,true, null);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE,"Exception while trying to get user details for :{0}",new Object[]{userId});
                            }
                            if(userJSON != null){
                                firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
                                middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
                                lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
                            }
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName  , "FirstName");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName  , "MiddleName");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName  , "LastName");

                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName  , "FirstName");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName  , "MiddleName");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName  , "LastName");

                  try {
                            JSONObject notificationObject = new JSONObject();
                            notificationObject.put("notification_name", "NewLoanNotification");
                            notificationObject.put("to", emailId);
                            notificationObject.put("subject", subToUser);
                            notificationObject.put("message", mesgToUser);
                            // MODULEID ties the queued notification to the loan; no ASSETID is
                            // sent here.
                            notificationObject.put("MODULEID",loanId);
                            notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
                            notificationObject.put("USERID",userId);
                            notificationObject.put("PORTALID",MDHThreadLocal.getHelpdesk());
                            ResourcesUtil resUtil = ResourcesUtil.getInstance();
                            resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetNotificationTemplate"), 10L, null, null, -1, notificationObject, "AssetNotification");
                        }catch(Exception e){
                            logger.log(Level.SEVERE, "Exception while trying to send Notify_AssetLoan notify users", e);
                        }

                    }catch(Exception fe){
                         logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify Notify_AssetLoan notification. ", fe);
                    }
                }
            }
        }
    }

    /**
     * Queues an ExtendLoanNotification for the borrower, as notifyNewLoanInfo does, but the new
     * end from extended_to fills ExtendedTime, and nothing is queued when loaned_assets is empty.
     */
    public void notifyExtendLoanInfo(JSONObject loanJSON)throws Exception{
        SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri =new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "ExtendLoanNotification", QueryConstants.EQUAL);
        sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},Join.LEFT_JOIN));
        sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields","ORDER_BY"),true));
        cri =cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, QueryConstants.EQUAL));
        sql.setCriteria(cri);
        DataObject dob=DataAccessUtil.getInstance().get(sql);
        String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        if(dob.containsTable("NotificationContent")){
            Row assetNotificationRow =dob.getFirstRow("NotificationContent");
            Boolean isEnabled =(Boolean)assetNotificationRow.get("ISENABLED");
            if(isEnabled && loanJSON != null && loanJSON.has("loaned_to")) {
                // getLong throws when id is missing; it sits outside the try blocks, so that
                // exception reaches the caller instead of being logged.
                Long loanId = loanJSON.getLong("id");
                Long customLoanId = loanJSON.optLong("custom_id");
                String emailId=loanJSON.optJSONObject("loaned_to").optString("email_id");
                        if(!emailId.isEmpty()){
                           String mesgToUser=(String)assetNotificationRow.get("CONTENT");
                           String subToUser =(String) assetNotificationRow.get("SUBJECT");
            try{
                String user =XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
                Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");
                String to = loanJSON.optJSONObject("extended_to").optString("display_value");
                String from =loanJSON.getJSONObject("start_time").getString("display_value");
                JSONArray assetArray =  loanJSON.optJSONArray("loaned_assets");
                       // An empty loaned_assets array queues nothing and logs nothing.
                       if(!assetArray.isEmpty()){
                           String populateData = constructTRForAssetData(assetArray,dob);
                           assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
                           mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Loaned Assets");
                           mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
                           mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,user, "User");
                           // ExtendedTime receives the new end text from extended_to; From is the
                           // start of the loan.
                           mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "ExtendedTime");
                           mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from  , "From");
                           subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetData, "Loaned Assets");
                           subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
                           subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
                           subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "ExtendedTime");
                           subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from  , "From");
                           String firstName="-";
                            String lastName = "-";
                            String middleName = "-";
                            JSONObject userJSON =  null;
                            try {
                                userJSON = SDPAPIUtil.getJSONObjectForEntity("user",userId, EntityOperation.GET,null,null,true, null);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE,"Exception while trying to get user details for :{0}",new Object[]{userId});
                            }
                            if(userJSON != null){
                                firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
                                middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
                                lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
                            }
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName  , "FirstName");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName  , "MiddleName");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName  , "LastName");

                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName  , "FirstName");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName  , "MiddleName");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName  , "LastName");

                           try{

                           JSONObject notificationObject = new JSONObject();
                           notificationObject.put("notification_name", "ExtendLoanNotification");
                           notificationObject.put("to", emailId);
                           notificationObject.put("subject", subToUser);
                           notificationObject.put("message", mesgToUser);
                           notificationObject.put("MODULEID",loanId);
                           notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
                           notificationObject.put("USERID",userId);
                           notificationObject.put("PORTALID",MDHThreadLocal.getHelpdesk());
                           ResourcesUtil resUtil =  ResourcesUtil.getInstance();
                            resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetNotificationTemplate"), 10L, null, null, -1, notificationObject, "AssetNotification");


                            }catch(Exception e){
                                logger.log(Level.SEVERE, "Exception while trying to send Notify_Extend_Loan notify users", e);
                            }

                }
            }catch(Exception fe){
                 logger.log(Level.SEVERE,"Exception while fetching EmailIDs to notify Notify_Extend_Loan notification. ", fe);
            }
                    }
            }
        }
    }

	
	/**
	 * Queues one ExtendLoanNotification per loan for a batch of extended loaned assets. Each entry
	 * is a loaned-asset JSON carrying its asset_loan; entries are grouped by loan id, and each
	 * loan's mail lists its assets with ExtendedTime taken from an entry's own end_time.
	 */
	public void notifyAssetLoanExtendInfo(JSONArray resources) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "ExtendLoanNotification", QueryConstants.EQUAL);
		sql.addJoin(new Join("NotificationContent", "NotificationTemplate",  new String[] {"NOTIFICATIONCONTENTID"}, new String[] {"NOTIFICATIONCONTENTID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"}, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
		cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, QueryConstants.EQUAL));
		sql.setCriteria(cri);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
		if(dob.containsTable("NotificationContent")) {
			Row assetNotificationRow = dob.getFirstRow("NotificationContent");
			Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
			if(isEnabled) {
				JSONObject notifications = new JSONObject();				
				if(!resources.isEmpty()) {
					for(int i=0;i<resources.length();i++) {
						JSONObject resLoanJSON = resources.optJSONObject(i);
						if(resLoanJSON != null && resLoanJSON.optJSONObject("asset_loan").optJSONObject("loaned_to").optString("email_id") != null) {
							JSONObject loanJSON = resLoanJSON.optJSONObject("asset_loan");
							String emailId = loanJSON.optJSONObject("loaned_to").optString("email_id");
							String loanId = loanJSON.optString("id");
							// Entries with an empty borrower e-mail are dropped before grouping.
							if(!emailId.isEmpty() && loanId != null) {
								JSONArray assets = new JSONArray();
								if(notifications.has(loanId)) {
									assets = notifications.optJSONArray(loanId);
								}
								assets.put(resLoanJSON);
								notifications.put(loanId, assets);
							}
						}
					}					
				}							
				// Keys are loan id strings; iteration follows the JSONObject's key order, not the
				// input order.
				Iterator itr = notifications.keys();
				while(itr.hasNext()) {
					String loanId = (String) itr.next();
					String toAddress = null;
					Long userId = null;
					String to = null;
					String user = null;
					Long customLoanId = null;
					String from = null;
					JSONArray assetIds = new JSONArray();
					String mesgToUser=(String)assetNotificationRow.get("CONTENT");
					String subToUser=(String)assetNotificationRow.get("SUBJECT");
					JSONArray assets = notifications.optJSONArray(loanId);
					if(!assets.isEmpty()) {
						// Borrower, address, times and custom id are overwritten on each pass, so
						// the last entry of the loan supplies them; ASSETID collects every entry's
						// id.
						for(int i=0;i<assets.length();i++) {
							JSONObject resLoanJSON = assets.optJSONObject(i);
							assetIds.put(resLoanJSON.optLong("id"));
							JSONObject loanJSON = resLoanJSON.optJSONObject("asset_loan");
							user = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
							toAddress = loanJSON.optJSONObject("loaned_to").optString("email_id");
							userId = loanJSON.optJSONObject("loaned_to").optLong("id");
							to = resLoanJSON.optJSONObject("end_time").optString("display_value");
							from = loanJSON.getJSONObject("start_time").getString("display_value");
							customLoanId = loanJSON.optLong("custom_id");
						}
						// One table per loan holding every grouped entry.
						String populateData = constructTRForAssetData(assets, dob);
						// fill a fresh copy of the table template for each loan
						String loanedAssets = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, loanedAssets, "Loaned Assets");
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");						
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "ExtendedTime");
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, loanedAssets, "Loaned Assets");					
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "ExtendedTime");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
						String firstName = "-";
						String lastName = "-";
						String middleName = "-";
						JSONObject userJSON = null;
						try {
							userJSON = SDPAPIUtil.getJSONObjectForEntity("user",userId, EntityOperation.GET, null, null, true, null);
						}
						catch(Exception e) {
							logger.log(Level.SEVERE, "Exception while trying to get user details for :{0}", new Object[] {userId});
						}
						if(userJSON != null) {
							firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
							middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
							lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
						}
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");
						try {
							JSONObject notificationObject = new JSONObject();
							notificationObject.put("notification_name", "ExtendLoanNotification");
							notificationObject.put("to", toAddress);
							notificationObject.put("subject", subToUser);
							notificationObject.put("message", mesgToUser);
							// MODULEID is the loan id and ASSETID the ids of the grouped entries.
							notificationObject.put("MODULEID", loanId);
							notificationObject.put("ASSETID", assetIds);
							notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
							notificationObject.put("USERID", userId);
							notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());
							ResourcesUtil resUtil = ResourcesUtil.getInstance();
							resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetNotificationTemplate"), 10L, null, null, -1, notificationObject, "AssetNotification");
						}
						catch(Exception e) {
							logger.log(Level.SEVERE, "Exception while trying to send Notify_AssetLoan notify users", e);
						}
					}
				}
			}

		}
	}

	
	/**
	 * Sends one "ReturnAssetNotification" per loaned-to e-mail address. Each mail lists all of that person's
	 * returned assets and the distinct custom loan ids they came from.
	 */
	public void notifyReturnAssets(JSONArray resources) throws Exception {
		// Loads the ReturnAssetNotification settings with its selected template fields; nothing is
		// queued when the type row is missing or disabled.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "ReturnAssetNotification", QueryConstants.EQUAL);
		sql.addJoin(new Join("NotificationContent", "NotificationTemplate",  new String[] {"NOTIFICATIONCONTENTID"}, new String[] {"NOTIFICATIONCONTENTID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"}, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
		cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, QueryConstants.EQUAL));
		sql.setCriteria(cri);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
		if(dob.containsTable("NotificationContent")) {
			Row assetNotificationRow = dob.getFirstRow("NotificationContent");
			Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
			if(isEnabled) {
				JSONObject notifications = new JSONObject();
				ArrayList<Long> loanIds = new ArrayList<>();
				if(!resources.isEmpty()) {
					for(int i=0;i<resources.length();i++) {
						JSONObject resLoanJSON = resources.optJSONObject(i);
						if(resLoanJSON != null && resLoanJSON.optJSONObject("asset_loan").optJSONObject("loaned_to").optString("email_id") != null) {
							JSONObject loanJSON = resLoanJSON.optJSONObject("asset_loan");
							String emailId = loanJSON.optJSONObject("loaned_to").optString("email_id");
							String user = loanJSON.optJSONObject("loaned_to").optString("name");
							Long loanId = loanJSON.optLong("id");
							Long customLoanId = loanJSON.optLong("custom_id");
							if(!emailId.isEmpty() && user != null) {
								JSONArray assets = new JSONArray();
								JSONArray loans = new JSONArray();
								// The key is the recipient's e-mail address, so people who only
								// share a name get separate mails.
								if(notifications.has(emailId)) {
									if(notifications.optJSONObject(emailId).has("assets")) {
										assets = notifications.optJSONObject(emailId).optJSONArray("assets");
									}
									if(notifications.optJSONObject(emailId).has("loans")) {
										loans = notifications.optJSONObject(emailId).optJSONArray("loans");
									}
								}
								assets.put(resLoanJSON);
								boolean isAddLoan = true;
								// Custom loan ids are de-duplicated by a linear scan. Example:
								// returns from loans 12, 12 and 15 leave loans as [12, 15].
								for(int j=0;j<loans.length();j++) {
									if(customLoanId.equals(loans.optLong(j))) {
										isAddLoan = false;
									}
								}
								if(isAddLoan) {
									loans.put(customLoanId);
								}
								// Re-wraps the arrays each time; when the key already existed they
								// are the same array objects taken from the stored entry.
								notifications.put(emailId, new JSONObject().put("assets", assets).put("loans", loans));
								if(!loanIds.contains(loanId))
									loanIds.add(loanId);
							}
						}
					}					
				}
				Iterator itr = notifications.keys();
				while(itr.hasNext()) {
					// userName first holds the e-mail key; the inner loop then overwrites it with
					// the HTML-encoded borrower name of the last entry, which fills the User
					// variable.
					String userName = (String) itr.next();
					String toAddress = null;
					Long userId = null;
					String from = null;
					String to = null;					
					JSONArray assetIds = new JSONArray();
					// The template text is re-read per recipient because each replacement returns
					// a filled copy.
					String mesgToUser=(String)assetNotificationRow.get("CONTENT");
					String subToUser=(String)assetNotificationRow.get("SUBJECT");
					JSONArray assets = notifications.optJSONObject(userName).optJSONArray("assets");
					JSONArray loans = notifications.optJSONObject(userName).optJSONArray("loans");
					for(int i=0;i<assets.length();i++) {
						JSONObject resLoanJSON = assets.optJSONObject(i);
						assetIds.put(resLoanJSON.optLong("id"));
						JSONObject loanJSON = resLoanJSON.optJSONObject("asset_loan");
						userName = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
						toAddress = loanJSON.optJSONObject("loaned_to").optString("email_id");
						userId = loanJSON.optJSONObject("loaned_to").optLong("id");
						// From and To come from the last entry's own start_time and end_time.
						from = resLoanJSON.optJSONObject("start_time").optString("display_value");
						to = resLoanJSON.optJSONObject("end_time").optString("display_value");
					}
					String populateData = constructTRForAssetData(assets, dob);
					// fill a fresh copy of the table template for each user
					String loanedAssets = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
					mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, loanedAssets, "Loaned Assets");
					mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, loans, "Loan");
					mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, userName, "User");					
					mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
					mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");
					subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, loanedAssets, "Loaned Assets");					
					subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, loans, "Loan");
					subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, userName, "User");
					subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
					subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");
					String firstName = "-";
					String lastName = "-";
					String middleName = "-";
					JSONObject userJSON = null;
					try {
						userJSON = SDPAPIUtil.getJSONObjectForEntity("user",userId, EntityOperation.GET, null, null, true, null);
					}
					catch(Exception e) {
						logger.log(Level.SEVERE, "Exception while trying to get user details for :{0}", new Object[] {userId});
					}
					if(userJSON != null) {
						firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
						middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
						lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
					}
					mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
					mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
					mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");
					subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
					subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
					subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");
					try {
						JSONObject notificationObject = new JSONObject();
						notificationObject.put("notification_name", "ReturnAssetNotification");
						notificationObject.put("to", toAddress);
						notificationObject.put("subject", subToUser);
						notificationObject.put("message", mesgToUser);
						// ASSETID lists every returned entry of this recipient; no MODULEID is
						// sent, since one mail can span several loans.
						notificationObject.put("ASSETID", assetIds);
						notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
						notificationObject.put("USERID", userId);
						notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());
						ResourcesUtil resUtil = ResourcesUtil.getInstance();
						resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetNotificationTemplate"), 10L, null, null, -1, notificationObject, "AssetNotification");
					}
					catch(Exception e) {
						logger.log(Level.SEVERE, "Exception while trying to send Notify_AssetLoan notify users", e);
					}
				}
			}
		}
	}

	
	/**
	 * A type counts as periodic when a NotificationContent row matches its name with LIKE and has
	 * a non-null FREQUENCY; no matching row, or only rows with a null FREQUENCY, gives false.
	 */
	public Boolean isNotifyPeriodically(String notifyType) throws Exception {
		Object object = null;
		Criteria crit = new Criteria(new Column("NotificationContent","NOTIFICATIONTYPE"),notifyType,QueryConstants.LIKE,false);
		crit = crit.and(new Criteria(new Column("NotificationContent","FREQUENCY"),object,QueryConstants.NOT_EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get("NotificationContent",crit);
		if(dObj.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	
	/**
	 * Appends one table row to template, one cell per field in order, from an asset JSON. Names
	 * starting with 'udf_' are read without the prefix from udf_fields and flattened as in
	 * getAssetListForNotification; other fields use the plain value, or for a JSON object its
	 * display_value, display_name or name as field_map says. Null or empty values become '-', and
	 * every value is HTML-encoded.
	 */
	public String populateData(ArrayList<String> fields,String template,JSONObject data) throws Exception{
		HashMap<String,String> field_map = new HashMap<String,String>();
		field_map.put("acquisition_date","display_value");
		field_map.put("warranty_expiry","display_value");
		field_map.put("expiry_date","display_value");
		field_map.put("loan_end","display_value");
		field_map.put("module","display_name");
		// '<tr>' is added before the try and '</tr>' after it, so a failure drops the cells built
		// so far and leaves an empty but closed row.
		template = template + "<tr>";
		String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
		try{
			StringBuilder templateBuilder= new StringBuilder(template);
			for(String field:fields) {
				Object value = "-";
				if(field.startsWith("udf_")) {
					// A 'udf_' field with no udf_fields object or no such key keeps the '-'
					// default.
					if(data.has("udf_fields") && !data.isNull("udf_fields")) {
						JSONObject udf_fields = data.optJSONObject("udf_fields");
						field = field.substring(4);
						if(udf_fields.has(field)) {
							Object val = udf_fields.get(field);
							StringBuilder field_value=new StringBuilder();
							if(val == null) {
								field_value=new StringBuilder("-");
							}else if (val instanceof String) {
								field_value=new StringBuilder((String) val);
							}else if (val instanceof Boolean) {
								field_value=new StringBuilder(((Boolean) val).toString());
							}else if (val instanceof JSONArray) {
								JSONArray array=(JSONArray) val;
								for(int j=0;j<array.length();j++) {
									JSONObject obj = array.getJSONObject(j);
									if(j!=0) {
										field_value.append(", ");
									}
									field_value.append(obj.getString("name"));
								}
							}else if (val instanceof JSONObject) {
								JSONObject obj= (JSONObject) val;
								String displayValue= obj.has("display_value") ? obj.getString("display_value") : obj.getString("name");
								field_value=new StringBuilder(displayValue);
							}
							value = field_value;
						}
					}
				}else {
					if(data.has(field) && !data.isNull(field)) {
						if(data.get(field) instanceof JSONObject) {
							JSONObject object_data = data.getJSONObject(field);
							// Example: site {"name": "HQ"} gives HQ, and module {"display_name":
							// "Workstation"} gives Workstation.
							value = object_data.get(field_map.getOrDefault(field,"name"));
						}else {
							value = data.get(field);
						}
					}
				}
				if(value == null || value.equals("")) {
					value = "-";
				}
				// IAMEncoder encodes every cell text, the '-' default included.
				templateBuilder.append(StringUtil.getInstance().replaceNotificationVariable(table, IAMEncoder.encodeHTML(value.toString()), "field_name"));
			}
			template = templateBuilder.toString();
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception  populateData:",e);
		}
		template = template + "</tr>";
		return template;
	}

	/**
	 * Keeps the template fields of a table in step with its custom columns: deletes template
	 * fields of removed columns, drops Multi Line custom fields from the loaded list, and copies
	 * each remaining alias name into DISPLAYNAME.
	 */
	public void updateUdfFields(String tableName,ArrayList removedColumns) throws Exception{

		// Nothing is deleted when removedColumns is empty; the alias sync still runs.
		if(removedColumns.size()>0){
			Criteria cr=new Criteria(Column.getColumn("NotificationTemplateFields", "TABLENAME"), tableName ,QueryConstants.EQUAL);
			cr=cr.and(new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"),
					removedColumns.toArray(), QueryConstants.IN));
			ResourcesUtil.getInstance().delete(cr);
		}
		// The delete runs before NotificationTemplateFields is read, so the DataObject read below
		// no longer holds the removed columns.
		SelectQueryImpl query= new SelectQueryImpl(Table.getTable("ColumnAliases"));
		query.setCriteria(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),tableName, QueryConstants.EQUAL));
		query.addSelectColumn(Column.getColumn("ColumnAliases","*"));
		DataObject dobject=DataAccessUtil.getInstance().get(query);

		SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("NotificationTemplateFields"));
		sq.setCriteria(new Criteria(Column.getColumn("NotificationTemplateFields","TABLENAME"),tableName, QueryConstants.EQUAL));
		sq.addSelectColumn(Column.getColumn("NotificationTemplateFields","*"));
		DataObject dob=DataAccessUtil.getInstance().get(sq);

		if(dobject.containsTable("ColumnAliases")){
			Iterator udfItr=dobject.getRows("ColumnAliases");
			while(udfItr.hasNext()){
				Row row=(Row)udfItr.next();
				String columnName=row.getString("COLUMNNAME");
				String field_type=row.getString("FIELD_TYPE");
				// Multi Line fields are removed from the loaded rows and skipped; every other
				// alias sets DISPLAYNAME on the loaded rows with its column name.
				if(field_type.equalsIgnoreCase("Multi Line")){
					dob.deleteRows("NotificationTemplateFields",new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"),
							columnName,QueryConstants.EQUAL));
                                        continue;
					}
					dob.set("NotificationTemplateFields","DISPLAYNAME",row.getString("ALIASNAME"),
						new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"), columnName ,QueryConstants.EQUAL));
			

			}
			
		}
		// The changed DataObject, with its deleted rows and new display names, goes to a single
		// update.
		ResourcesUtil.getInstance().update(dob);
		
	}

	/**
	 * The method getSelectedTechniciansListForNotificationType will fetch the technician email ids of the technicians selected
	 * for the type of notification being configured.
	 * @param notificationName
	 * @return technician email ids selected for the notification.
	 * @throws Exception
	 */
	public JSONObject getSelectedTechniciansListForNotificationType(String notificationName) throws Exception {

		// Same joins as fetchEmailIdsToNotify, reaching each escalation technician's contact
		// e-mail for the given type.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));

		/**
		 * Tables and join conditions setup:
		 */
		String[] columns = new String[]{"ESCALATETOID"};
		sq.addJoin(new Join("NotificationContent", "EscalateToN", columns, columns, Join.LEFT_JOIN));

		String[] sduserUserid = new String[]{"USERID"};
		String[] escalatetonUserid = new String[]{"USERID"};
		sq.addJoin(new Join("EscalateToN", "SDUser", escalatetonUserid, sduserUserid, Join.LEFT_JOIN));

		String[] aaauserUserid = new String[]{"USER_ID"};
		sq.addJoin(new Join("SDUser", "AaaUser", sduserUserid, aaauserUserid, Join.LEFT_JOIN));

		String[] aaausercontactinfoUserid = new String[]{"USER_ID"};
		sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", aaauserUserid, aaausercontactinfoUserid, Join.LEFT_JOIN));

		String[] contactinfo_id = new String[]{"CONTACTINFO_ID"};
		sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", contactinfo_id, contactinfo_id, Join.LEFT_JOIN));

		/**
		 * Columns and criteria setup:
		 */
		Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, QueryConstants.EQUAL);

		sq.setCriteria(criteria);

		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		sq.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));

		DataObject technicianContactInfoDO = DataAccessUtil.getInstance().get(sq);


		// Same in-memory ACTIVE and MDHSettings filter and row-by-row contact lookup as
		// fetchEmailIdsToNotify, but each technician is kept as {techId, emailId} instead of being
		// joined into one string.
		Criteria activeUsersCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);

		JSONArray technicianList = new JSONArray();

		Criteria userSitesCriteria = MDHSettings.getInstance().getUserCriteria("SDUser");

		activeUsersCriteria = activeUsersCriteria.and(userSitesCriteria);

		if (technicianContactInfoDO.containsTable("SDUser")) {

			Iterator activeSdUserRows = technicianContactInfoDO.getRows("SDUser", activeUsersCriteria);

			while (activeSdUserRows.hasNext()) {

				Row activeSdUserRow = (Row) activeSdUserRows.next();
				Long userId = (Long) activeSdUserRow.get("USERID");

				if (userId != null && technicianContactInfoDO.containsTable("AaaUserContactInfo")) {
					
					Criteria aaaUserContactInfoCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL);

					Row aaaUserContactInfoRow = technicianContactInfoDO.getRow("AaaUserContactInfo", aaaUserContactInfoCriteria);

					if (aaaUserContactInfoRow != null) {
						
						Long aaaUserContactInfoID = (Long) aaaUserContactInfoRow.get("CONTACTINFO_ID");

						if (aaaUserContactInfoID != null && technicianContactInfoDO.containsTable("AaaContactInfo")) {
							
							Criteria aaaContactInfoCriteria = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), aaaUserContactInfoID, QueryConstants.EQUAL);

							Row aaaContactInfoRow = technicianContactInfoDO.getRow("AaaContactInfo", aaaContactInfoCriteria);

							if (aaaContactInfoRow != null) {
								
								String emailID = (String) aaaContactInfoRow.get("EMAILID");

								if (emailID != null) {
									
									emailID = emailID.trim();
									
									if (!emailID.isEmpty()) {
										
										JSONObject technician = new JSONObject();
										technician.put("techId", userId);
										technician.put("emailId", emailID);
										technicianList.put(technician);
									}
								}
							}
						}
					}

				}


			}


		}

		// emailIds holds only the type's EMAILIDS text, with one trailing comma removed;
		// technician addresses are not part of it.
		StringBuilder emailIds = new StringBuilder();

		if (technicianContactInfoDO.containsTable("NotificationContent")) {
			
			Row row = technicianContactInfoDO.getFirstRow("NotificationContent");

			if (row.get("EMAILIDS") != null) {

				String emailIdsList = (String) row.get("EMAILIDS");
				emailIds.append(emailIdsList);
				
			}

		}

		if(emailIds.length() > 0 && emailIds.toString().endsWith(",")){
			
			emailIds = new StringBuilder(emailIds.substring(0, emailIds.length() - 1));

		}

		JSONObject emailIdsJson = new JSONObject();
		emailIdsJson.put("emailIds", emailIds.toString());
		emailIdsJson.put("technicianList", technicianList);


		return emailIdsJson;

	}

	/**
	 * Fills the $table placeholder of assetData with the heading row and the rows this technician
	 * may see: all rows when techId is null or the user has SDAdmin, only rows of allowed
	 * resources under 'Restrict site access', and only the heading otherwise. Example: rows for
	 * assets 5 and 9 with only 9 allowed leave the heading plus the row of 9.
	 */
	private String getAssetDataForTechnician(HashMap<Long, String> resRows, Long techId, String assetData, String headingRow) throws Exception{
		StringBuilder populateData = new StringBuilder(headingRow);
		if(techId==null || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", techId)){
			for(String resRow : resRows.values()){
				populateData.append(resRow);
			}
			assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData.toString(),"table");
		}
		else if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", techId)){
			HashSet<Long> allowedResIds = getAllowedResourcesForTechnician(resRows.keySet().toArray(), techId);
			for(Map.Entry<Long, String> data: resRows.entrySet()){
				Long resId = data.getKey();
				if(allowedResIds.contains(resId)){
					populateData.append(data.getValue());
				}
			}
			assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData.toString(), "table");
		}
		else{
			assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData.toString(),"table");
		}
		return assetData;
	}

	/**
	 * Returns the subset of resourceIds whose SITEID is one of the technician's associated sites.
	 * With the 'Resources not in any site' role, resources without a site are allowed too, and
	 * when the technician has no site only those are.
	 */
	public HashSet<Long> getAllowedResourcesForTechnician(Object[] resourceIds, Long techId) throws Exception{
		HashSet<Long> allowedResIds = new HashSet<>();
		ArrayList<Long> technicianSites = TechSiteMappingUtil.getInstance().getAssociatedSites(techId);

		Criteria siteCri = new Criteria(Column.getColumn("Resources", "SITEID"),technicianSites.toArray(),QueryConstants.IN);
		if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site",techId)){
		   // With this role, resources with no site are allowed along with the technician's
		   // mapped sites.
		   Criteria noSiteCri = new Criteria(Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL);
		   siteCri = technicianSites.isEmpty() ? noSiteCri : siteCri.or(noSiteCri);
		}		

		SelectQuery sq= new  SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		Criteria cri = new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceIds,QueryConstants.IN);
		cri = cri.and(siteCri);
		sq.setCriteria(cri);

		DataObject dob = DataAccessUtil.getInstance().get(sq);
		if(dob.containsTable("Resources")){
			Iterator itr = dob.getRows("Resources");
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				allowedResIds.add(row.getLong("RESOURCEID"));
			}
		}
		return allowedResIds;
	}

	/**
	 * Renders loaned-asset entries as a heading row plus one row per asset. Entries are grouped by
	 * the asset's module id, each group is fetched in one list API call with only the template
	 * fields, and each returned asset gets its entry's end_time text before populateData renders
	 * it.
	 */
	public String constructTRForAssetData(JSONArray assetArray, DataObject dObj) throws Exception{

		String table="<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
		ArrayList<String> fields = new  ArrayList<String>();
		ArrayList<String> fields_required = new ArrayList<String>();
		StringBuilder populateData=new StringBuilder();

		if(dObj.containsTable("NotificationTemplateFields")){

			Iterator itr=dObj.getRows("NotificationTemplateFields");
			while(itr.hasNext()){
				Row row=(Row)itr.next();
				String field=(String)row.get("FIELDNAME");
				String column=(String)row.get("COLUMNNAME");
				// Two names per template field: fields_required uses 'udf_fields.<name>' for the
				// API request, while fields uses 'udf_<name>', the form populateData reads.
				String fieldReq = (String)row.get("FIELDNAME");
				String displayName = "";
				if(column.startsWith("UDF_") ){
					displayName = (String)row.get("DISPLAYNAME");
					fieldReq = "udf_fields." + field;
					field = "udf_" + field;
				}
				else{
					displayName = bnd.getString((String)row.get("DISPLAYNAME"));
				}
				fields.add(field);
				fields_required.add(fieldReq);
				populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name"));

			}

			populateData = new StringBuilder("<tr>" + populateData+"</tr>");
		}

		JSONObject input_data = new JSONObject();
		JSONObject search_criteria = new JSONObject();
		search_criteria.put("field", "id");
		search_criteria.put("condition", "in");

		DataObject productTypeDO = ComponentTypeDO.getInstance().getDataObjectWithAllRecords();
		HashMap<Long, ArrayList<Long>> productTypeToResourceMap = new HashMap<Long, ArrayList<Long>>();
		HashMap<Long, String> resourceToEndTimeMap = new HashMap<Long, String>();
		String populateLoanData = populateData.toString();
		// Each entry's end_time display text is kept by asset id so it can be put on the matching
		// API asset as a plain string under end_time.
		for(int asset = 0 ; asset < assetArray.length() ; asset ++){
			JSONObject resourceDetails = assetArray.optJSONObject(asset);
			String end_time = resourceDetails.optJSONObject("end_time").optString("display_value");
			Long entityId = resourceDetails.optJSONObject("asset").optJSONObject("module").optLong("id");
			Long assetId = resourceDetails.optJSONObject("asset").optLong("id");
			// getOrDefault plus put makes sure the group list exists before the id is added.
			productTypeToResourceMap.put(entityId, productTypeToResourceMap.getOrDefault(entityId, new ArrayList<Long>()));
			productTypeToResourceMap.get(entityId).add(assetId);
			resourceToEndTimeMap.put(assetId, end_time);
		}
		for(Map.Entry<Long, ArrayList<Long>> resource: productTypeToResourceMap.entrySet()){
			Long entityId = resource.getKey();
			ArrayList<Long> resourceIds = resource.getValue();
			// The module id of each entry has to exist as an EntityDefinition row; that row
			// supplies the API names for the call and the response.
			Row productType = productTypeDO.getRow("EntityDefinition", new Criteria(Column.getColumn(
					"EntityDefinition", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
			String entityName = productType.getString("API_NAME");
			String entityPluralName = productType.getString("API_PLURAL_NAME");
			search_criteria.put("values", resourceIds.toArray());
			JSONObject list_info = new JSONObject();
			// Each call asks for at most 100 rows sorted by name, so rows are in name order within
			// a module group, while groups follow HashMap order.
			list_info.put("row_count", 100);
			list_info.put("sort_field", "name");
			list_info.put("sort_order", "asc");
			list_info.put("fields_required", fields_required);
			list_info.put("search_criteria", search_criteria);
			input_data.put("list_info", list_info);
			APIResult result = SDPAPIUtil.invokeListAPICall(entityName, input_data, null, null, null, MDHUsers.getInstance().getSystemUser(), true, true, null, null, null, true).result;
			JSONArray list = result.getResultJSON(EntityOperation.GET).getJSONArray(entityPluralName);
			for(int i = 0; i < list.length(); i++){
				JSONObject assetJSON = list.getJSONObject(i);
				Long assetId = assetJSON.getLong("id");
				String end_time = resourceToEndTimeMap.get(assetId);
				assetJSON.put("end_time", end_time);
				// populateData returns the text plus one more row, so rows accumulate in
				// populateLoanData.
				populateLoanData = populateData(fields, populateLoanData, assetJSON);
			}
		}
		return populateLoanData;

	}

	/**
	 * Mails the Notify_Sccm_Failure recipients that a scan for the named configuration could not
	 * connect. Sending happens only when outgoing mail is configured; any exception is logged and
	 * not rethrown.
	 */
	public void notifySccmScheduleFailure(String sccmName) {
		try {
			String toAddress = fetchEmailIdsToNotify("Notify_Sccm_Failure");
			String mailSubject = "SCCM Scan failed for the SCCM configuration: "+sccmName;
			String mailDescription = "SCCM Scan failed as the connection to the SCCM could not be established.";
			if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
				logger.log(Level.INFO,"Sending: SCCM failure notification");
				NotificationFactory.getInstance().sendMailNotification(toAddress,mailSubject,mailDescription);
			}	    	
	    	else{
	    		logger.log(Level.SEVERE,"Note: Outgoing mail server settings is not configured, so not sending the mail");
	    	}
	    	
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Note: Exception occurred while attempting to send the mail");
		}
		
	}

	
	

	/**
	 * Same as notifySccmScheduleFailure but for Notify_Solarwinds_Failure, with a fixed subject
	 * and the caller's text as the body.
	 */
	public void notifySolarwindsScheduleFailure(String descMsg) {
		try {
			String toAddress = fetchEmailIdsToNotify("Notify_Solarwinds_Failure");
			String mailSubject = "Solarwinds Scan failed";
			if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
				logger.log(Level.INFO,"Sending: Solarwinds failure notification");
				NotificationFactory.getInstance().sendMailNotification(toAddress,mailSubject,descMsg);
			}	    	
	    	else{
	    		logger.log(Level.SEVERE,"Note: Outgoing mail server settings is not configured, so not sending the mail");
	    	}
	    	
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Note: Exception occurred while attempting to send the mail");
		}
		
	}

}
