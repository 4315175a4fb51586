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

public class AssetNotificationUtil {
	/**
	 * This runs once, when the singleton is built, so the bundle keeps the user id that was
	 * current on the first getInstance call.
	 */
	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	private Logger logger = null;
	private static AssetNotificationUtil assetNotUtilObj = null;
	/**
	 * Notification names. Two of them are passed to fetchEmailIdsToNotify below to look up
	 * recipients.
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

	private AssetNotificationUtil() throws Exception 
	{
		// The logger is set before init so it is in place for every method once getInstance
		// returns.
		logger = Logger.getLogger(AssetNotificationUtil.class.getName());
		init();

	}

	private void init() throws Exception
	{
		dbUtils = DBUtilities.getInstance();
	}

	/**
	 * The lock makes sure only one instance is built. If the constructor throws, the field stays
	 * null and the next call tries again.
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
		// A null or blank token gives null, not an empty list. A token with no matches gives an
		// empty list.
		if(auditToken == null || "".equals(auditToken.trim()))
		{
			logger.log(Level.INFO, "Audit Token  is empty");
			return null;
		}
		ArrayList<Long> workstationIdsList = new ArrayList<Long>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ScanToken"));
		sql.addSelectColumn(Column.getColumn("ScanToken", "SCANTOKENID"));
		sql.addSelectColumn(Column.getColumn("ScanToken", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("ScanToken", "AUDITTOKENID"));
		sql.addSelectColumn(Column.getColumn("AuditTokens", "AUDITTOKEN"));
		// ScanToken.AUDITTOKENID is matched against AuditTokens.TOKENID, and the token text is
		// filtered there.
		Join join = new Join("ScanToken", "AuditTokens", new String[]{"AUDITTOKENID"}, new String[]{"TOKENID"}, 1);
		sql.addJoin(join);
		Criteria criteria = new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditToken, 0);
		sql.setCriteria(criteria);
		DataObject scanTokenDO = DataAccessUtil.getInstance().get(sql);
		if(scanTokenDO.containsTable("ScanToken"))
		{
			Iterator<Row> itr = scanTokenDO.getRows("ScanToken");
			while(itr.hasNext())
			{
				Row row = itr.next();
				// One entry per ScanToken row, so a resource scanned more than once with this
				// token appears more than once.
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

		Join swInfoJoin = new Join("SystemInfo", "SoftwareInfo", baseIDs, derivedIDs, 1);
		sql.addJoin(swInfoJoin);

		baseIDs = new String[]{"SOFTWAREID"};
		derivedIDs = new String[]{"SOFTWAREID"};

		Join swJoin = new Join("SoftwareInfo", "SoftwareList", baseIDs, derivedIDs, 1);
		sql.addJoin(swJoin);

		baseIDs = new String[]{"SOFTWARETYPEID"};
		derivedIDs = new String[]{"SOFTWARETYPEID"};

		Join swTypeJoin = new Join("SoftwareList", "SoftwareType", baseIDs, derivedIDs, 1);
		sql.addJoin(swTypeJoin);

		Criteria swCri = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Prohibited", 0);
		swCri = swCri.and(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceIdList.toArray(new Long[0]), 8));

		sql.setCriteria(swCri);

		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		// The software and workstation tables must both be present. If not, swMap is returned
		// unchanged.
		if(!dObj.isEmpty() && dObj.containsTable("SystemInfo") && dObj.containsTable("SoftwareList"))
		{
			Iterator iter = dObj.getRows("SoftwareList");
			while(iter.hasNext())
			{
				ArrayList<String> wsArray = new ArrayList<String>();
				Row sRow = (Row)iter.next();
				String swName = (String)sRow.get("SOFTWARENAME");
				// This reuses the list already stored for this name, so the entries below are
				// added to that same list object.
				if(swMap.containsKey(swName))
					wsArray = swMap.get(swName);

				// Only the SoftwareInfo rows linked to this software row are used. Each one leads
				// to its workstation.
				Iterator swInfoItr = dObj.getRows("SoftwareInfo", sRow);
				// Numbering carries on from entries already in the list, so workstations added
				// here follow the history entries. For example, if the software already has two
				// entries, the next ones are "3." and "4.". The count also advances when no
				// SystemInfo row is found, so that number is left out of the list.
				int wsCount = wsArray.size()+1;
				while(swInfoItr.hasNext())
				{
					Row swInfoRow = (Row)swInfoItr.next();
					Row wsRow = dObj.getRow("SystemInfo", swInfoRow);
					if(wsRow != null) {
						String wsName = (String)wsRow.get("WORKSTATIONNAME");
						wsArray.add(wsCount+"."+wsName);
					}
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
		int count = 1;
		// HashMap order is not defined, so both the software order and their numbers can differ
		// between mails.
		for (Map.Entry<String,ArrayList<String>> entry : swMap.entrySet()) 
		{
			String swName = entry.getKey();
			ArrayList<String> wsNames = entry.getValue();
			description += "\n\n"+count+"."+swName+": \n";
			String line = "";
			// The underline is the name length plus four, to cover the "1." prefix and ": "
			// suffix. For example, "Foo" gives "1.Foo: " (7 chars) and 7 '='. It lines up only
			// while the count is a single digit.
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
		HashMap<String, ArrayList<String>> swMap = new HashMap<String, ArrayList<String>>();
		ArrayList<String> wsArray = new ArrayList<String>();

		// A null or empty list ends the call here. This covers the null that
		// fetchResourceIdsByAuditToken returns for a blank token.
		if(resourceIdList == null || resourceIdList.isEmpty())
		{
			logger.log(Level.INFO, "Resource ID list for the current audit is empty");
			return;
		}

		String toAddress = fetchEmailIdsToNotify(PROHIBITED_SOFTWARE_NOTIFICATION);
		// Only an exact empty string stops the alert here.
		if("".equals(toAddress))
		{
			logger.log(Level.INFO, "Mail ID list is empty");
			return;
		}

		String title = SDDataManager.getInstance().getProductName() + " Alert - Prohibited Software Installations";
		String description = "Dear Administrator, \n\n Following prohibited software installations were identified during the recent audit.";

		SelectQuery sq = new SelectQueryImpl(Table.getTable("SwInfoHistory"));//No I18N
		sq.addSelectColumn(Column.getColumn("SwInfoHistory","SWINFOHISTORYID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SwInfoHistory","WORKSTATIONID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SwInfoHistory","SOFTWAREID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SwInfoHistory","OPERATION"));//No I18N
		Criteria c0 = new Criteria(Column.getColumn("SwInfoHistory","OPERATION"), Integer.valueOf(1), 0);//No I18N

		sq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));//No I18N
		sq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARETYPEID"));//No I18N

		String[] base = {"SOFTWAREID"};//No I18N
		String[] derived = {"SOFTWAREID"};//No I18N
		Join j1 = new Join("SwInfoHistory","SoftwareList",base,derived, 1);//No I18N
		sq.addJoin(j1);

		sq.addSelectColumn(Column.getColumn("SoftwareType","SOFTWARETYPEID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SoftwareType","SOFTWARETYPE"));//No I18N

		base = new String[]{"SOFTWARETYPEID"};//No I18N
		derived = new String[]{"SOFTWARETYPEID"};//No I18N
		Join j0 = new Join("SoftwareList", "SoftwareType", base, derived, 2);//No I18N
		sq.addJoin(j0);
		Criteria c2 = new Criteria(Column.getColumn("SoftwareType","SOFTWARETYPE"), "Prohibited" , 0);//No I18N
		c0 = c0.and(c2);

		sq.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONNAME"));//No I18N
		sq.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"),false));	

		base = new String[]{"WORKSTATIONID"};//No I18N
		derived = new String[]{"WORKSTATIONID"};//No I18N
		Join j3 = new Join("SwInfoHistory","SystemInfo",base,derived, 1);//No I18N
		sq.addJoin(j3);

		sq.setCriteria(c0);

		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		if(!dObject.isEmpty()){
			Iterator swRowsItr = dObject.getRows("SoftwareList");
			while(swRowsItr.hasNext())
			{
				Row swRow = (Row) swRowsItr.next();
				String swName = (String) swRow.get("SOFTWARENAME"); //No I18N

				Iterator swAuditRowsItr = dObject.getRows("SwInfoHistory",swRow);
				// Each software starts its own numbering at 1.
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
				// A name is kept only if at least one workstation was found. A new list is made
				// after each put so that the next software name does not add to the list just
				// stored.
				if(wsArray.size() >0) {
					swMap.put(swName, wsArray);
					wsArray = new ArrayList<String>();
				}
			}
		}

		// The history query above has no workstation criterion. Only this step filters on
		// resourceIdList, and its results are merged into the same map.
		swMap = getWSDetailsForProhibitedSW(swMap,resourceIdList);

		// No mail is sent when neither query found any prohibited software.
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

		SelectQuery sq = new SelectQueryImpl(Table.getTable("SwInfoHistory"));//No I18N
		sq.addSelectColumn(Column.getColumn("SwInfoHistory","SWINFOHISTORYID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SwInfoHistory","WORKSTATIONID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SwInfoHistory","SOFTWAREID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SwInfoHistory","OPERATION"));//No I18N
		Criteria criteria = new Criteria(Column.getColumn("SwInfoHistory","OPERATION"), Integer.valueOf(1), 0);//No I18N
		criteria = criteria.and(new Criteria(Column.getColumn("SwInfoHistory","WORKSTATIONID"), resourceIdList.toArray(new Long[0]), 8));

		sq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));//No I18N
		String[] base = {"SOFTWAREID"};//No I18N
		String[] derived = {"SOFTWAREID"};//No I18N
		Join j0 = new Join("SwInfoHistory", "SoftwareList", base, derived, 1);//No I18N
		sq.addJoin(j0);

		sq.addSelectColumn(Column.getColumn("SWComplianceType","SWCOMPLIANCETYPEID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SWComplianceType","COMPLIANCETYPE"));//No I18N

		Join j1 = new Join("SoftwareList","SWComplianceDetails",base,base, 1);//No I18N
		sq.addJoin(j1);

		base = new String[]{"SWCOMPLIANCETYPEID"};//No I18N
		derived = new String[]{"SWCOMPLIANCETYPEID"};//No I18N
		Join join2 = new Join("SWComplianceDetails", "SWComplianceType", base, derived, 1);//No I18N
		sq.addJoin(join2);
		Criteria c1 = new Criteria(Column.getColumn("SWComplianceType","COMPLIANCETYPE"), "Under Licensed", 0);//No I18N
		criteria = criteria.and(c1);

		sq.addSelectColumn(Column.getColumn("SoftwareType","SOFTWARETYPEID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SoftwareType","SOFTWARETYPE"));//No I18N

		base = new String[]{"SOFTWARETYPEID"};//No I18N
		derived = new String[]{"SOFTWARETYPEID"};//No I18N
		Join j2 = new Join("SoftwareList", "SoftwareType", base, derived, 2);//No I18N
		sq.addJoin(j2);
		Criteria c2 = new Criteria(Column.getColumn("SoftwareType","SOFTWARETYPE"), "Managed", 0);//No I18N
		criteria = criteria.and(c2);


		sq.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONID"));//No I18N
		sq.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONNAME"));//No I18N
		sq.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"),false));//No I18N	

		base = new String[]{"WORKSTATIONID"};//No I18N
		derived = new String[]{"WORKSTATIONID"};//No I18N
		Join j4 = new Join("SwInfoHistory","SystemInfo",base,derived, 1);//No I18N
		sq.addJoin(j4);
		sq.setCriteria(criteria);

		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		// Title and body are built only when the query returned rows. Otherwise no mail is sent.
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

				// Here the number and the name are separated by a space, not a dot as in
				// constructDescription.
				description += "\n\n"+count+" "+swName+": \n";
				String line = "";
				// The same rule applies here: name length plus four, matching "1 Foo: " for
				// single-digit counts.
				for(int i=0; i<swName.length(); i++)
					line += "=";
				line += "====";
				description += line+"\n";

				Iterator swAuditHistoryItr = dObject.getRows("SwInfoHistory", swRow);
				// Numbering restarts for each software and runs on across all of its history rows.
				int wsCount= 1;
				while(swAuditHistoryItr.hasNext())
				{
					Row swAuditHistoryRow = (Row) swAuditHistoryItr.next();
					// Every SystemInfo row linked to a history row is listed, each one taking the
					// next number.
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

			NotificationFactory.getInstance().sendMailNotification(toAddress, title, description);
		}
	}

}
