package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and queues the asset loan e-mail notifications and renders the table rows that list
 * loaned assets in them.
 */
public class AssetNotificationUtil {
	private Logger logger = null;
	
	/**
	 * Sends one "ExtendLoanNotification" per loan id, covering every asset of that loan. Nothing
	 * is sent unless the first NotificationContent row for that type exists and has ISENABLED set.
	 */
	public void notifyAssetLoanExtendInfo(JSONArray resources) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "ExtendLoanNotification", 0);
		sql.addJoin(new Join("NotificationContent", "NotificationTemplate",  new String[] {"NOTIFICATIONCONTENTID"}, new String[] {"NOTIFICATIONCONTENTID"}, 1));
		sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"}, 1));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		// Only selected template fields are read, in ascending ORDER_BY order. The whole
		// DataObject is passed on so the table rows follow that order.
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
		cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
		sql.setCriteria(cri);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		// The $table placeholder is filled separately for each loan; this string itself is never
		// changed.
		String assetData = (String) "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
		if(dob.containsTable("NotificationContent")) {
			// Only the first matching NotificationContent row supplies the subject, content and
			// enabled flag.
			Row assetNotificationRow = (Row) dob.getFirstRow("NotificationContent");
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
							// Entries with an empty e-mail id are dropped, so a loan whose assets
							// all lack an address gets no mail.
							if(!emailId.isEmpty() && loanId != null) {
								JSONArray assets = new JSONArray();
								// Groups assets by the loan id string. For example, three assets
								// on loan "5" and one on loan "7" give two mails, with 3 and 1
								// table rows.
								if(notifications.has(loanId)) {
									assets = notifications.optJSONArray(loanId);
								}
								assets.put(resLoanJSON);
								notifications.put(loanId, assets);
							}
						}
					}					
				}							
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
					// Subject and content are re-read for every loan because the replacements
					// below overwrite these locals.
					String mesgToUser=(String)assetNotificationRow.get("CONTENT");
					String subToUser=(String)assetNotificationRow.get("SUBJECT");
					JSONArray assets = notifications.optJSONArray(loanId);
					if(!assets.isEmpty()) {
						// Recipient, user, dates and custom loan id are overwritten on each pass,
						// so the last asset in the group decides them. The assets are expected to
						// share one loan.
						for(int i=0;i<assets.length();i++) {
							JSONObject resLoanJSON = assets.optJSONObject(i);
							assetIds.put(resLoanJSON.optLong("id"));
							JSONObject loanJSON = resLoanJSON.optJSONObject("asset_loan");
							// The name goes into HTML, so it is encoded. The e-mail address is
							// only used as the recipient.
							user = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
							toAddress = loanJSON.optJSONObject("loaned_to").optString("email_id");
							userId = loanJSON.optJSONObject("loaned_to").optLong("id");
							to = resLoanJSON.optJSONObject("end_time").optString("display_value");
							from = loanJSON.getJSONObject("start_time").getString("display_value");
							customLoanId = loanJSON.optLong("custom_id");
						}
						String populateData = constructTRForAssetData(assets, dob);
						// fill a fresh copy of the table template for each loan
						String loanedAssets = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, loanedAssets, "Loaned Assets");
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");						
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "ExtendedTime");
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, loanedAssets, "Loaned Assets");					
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "ExtendedTime");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
						String firstName = "-";
						String lastName = "-";
						String middleName = "-";
						JSONObject userJSON = null;
						// If the user lookup throws, the name placeholders keep "-" and the mail
						// is still queued.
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
							// MODULEID carries the loan id; the return notification has no single
							// loan and omits it.
							notificationObject.put("MODULEID", loanId);
							notificationObject.put("ASSETID", assetIds);
							notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
							notificationObject.put("USERID", userId);
							notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());
							ResourcesUtil resUtil = ResourcesUtil.getInstance();
							// Queued asynchronously under "AssetNotification". A failure here is
							// only logged, and the remaining loans are still processed.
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
	 * Sends one "ReturnAssetNotification" per loaned-to name. Each mail lists all of that person's
	 * returned assets and the distinct custom loan ids they came from.
	 */
	public void notifyReturnAssets(JSONArray resources) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "ReturnAssetNotification", 0);
		sql.addJoin(new Join("NotificationContent", "NotificationTemplate",  new String[] {"NOTIFICATIONCONTENTID"}, new String[] {"NOTIFICATIONCONTENTID"}, 1));
		sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"}, 1));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
		cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
		sql.setCriteria(cri);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		String assetData = (String)  "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
		if(dob.containsTable("NotificationContent")) {
			Row assetNotificationRow = (Row) dob.getFirstRow("NotificationContent");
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
								// The key is the raw, unencoded name, so two people with the same
								// name share one mail.
								if(notifications.has(user)) {
									if(notifications.optJSONObject(user).has("assets")) {
										assets = notifications.optJSONObject(user).optJSONArray("assets");
									}
									if(notifications.optJSONObject(user).has("loans")) {
										loans = notifications.optJSONObject(user).optJSONArray("loans");
									}
								}
								assets.put(resLoanJSON);
								boolean isAddLoan = true;
								// Linear scan keeps custom loan ids unique. For example, assets
								// from loans 12, 12 and 15 give loans [12, 15].
								for(int j=0;j<loans.length();j++) {
									if(customLoanId.equals(loans.optLong(j))) {
										isAddLoan = false;
									}
								}
								if(isAddLoan) {
									loans.put(customLoanId);
								}
								// The entry is rebuilt with the updated arrays on every pass so a
								// new user gets both keys.
								notifications.put(user, new JSONObject().put("assets", assets).put("loans", loans));
								if(!loanIds.contains(loanId))
									loanIds.add(loanId);
							}
						}
					}					
				}
				Iterator itr = notifications.keys();
				while(itr.hasNext()) {
					String userName = (String) itr.next();
					String toAddress = null;
					Long userId = null;
					String from = null;
					String to = null;					
					JSONArray assetIds = new JSONArray();
					String mesgToUser=(String)assetNotificationRow.get("CONTENT");
					String subToUser=(String)assetNotificationRow.get("SUBJECT");
					// These lookups must use the raw key before the loop below replaces userName
					// with the encoded name.
					JSONArray assets = notifications.optJSONObject(userName).optJSONArray("assets");
					JSONArray loans = notifications.optJSONObject(userName).optJSONArray("loans");
					for(int i=0;i<assets.length();i++) {
						JSONObject resLoanJSON = assets.optJSONObject(i);
						assetIds.put(resLoanJSON.optLong("id"));
						JSONObject loanJSON = resLoanJSON.optJSONObject("asset_loan");
						// From here userName holds the HTML-encoded name for the User placeholder.
						// Recipient, user id and dates come from the last asset listed.
						userName = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
						toAddress = loanJSON.optJSONObject("loaned_to").optString("email_id");
						userId = loanJSON.optJSONObject("loaned_to").optLong("id");
						from = resLoanJSON.optJSONObject("start_time").optString("display_value");
						to = resLoanJSON.optJSONObject("end_time").optString("display_value");
					}
					String populateData = constructTRForAssetData(assets, dob);
					// fill a fresh copy of the table template for each user
					String loanedAssets = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
					// The whole loans array is substituted, so "Loan" lists every custom loan id
					// for this user.
					mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, loans, "Loan");
					mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, loanedAssets, "Loaned Assets");
					mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, userName, "User");					
					mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
					mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");
					subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, loans, "Loan");
					subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, userName, "User");
					subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
					subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");
					subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, loanedAssets, "Loaned Assets");					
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
	 * Returns true when at least one NotificationContent row matches both criteria; an empty
	 * result gives false.
	 */
	public Boolean isNotifyPeriodically(String notifyType) throws Exception {
		Object object = null;
		Criteria crit = new Criteria(new Column("NotificationContent","NOTIFICATIONTYPE"),notifyType,2,false);
		crit = crit.and(new Criteria(new Column("NotificationContent","FREQUENCY"),object,1));
		DataObject dObj = DataAccessUtil.getInstance().get("NotificationContent",crit);
		if(dObj.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Appends one table row to template: "<tr>", then one cell per entry of fields in the given
	 * order, then "</tr>". Each cell value is HTML-encoded before it is inserted.
	 */
	public String populateData(ArrayList<String> fields,String template,JSONObject data) throws Exception{
		HashMap<String,String> field_map = new HashMap<String,String>();
		// Object-valued fields listed here show their display_value or display_name member. Any
		// other object field shows its "name" member.
		field_map.put("acquisition_date","display_value");
		field_map.put("warranty_expiry","display_value");
		field_map.put("expiry_date","display_value");
		field_map.put("loan_end","display_value");
		field_map.put("module","display_name");
		template = template + "<tr>";
		String table = (String)"<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
		try{
			// The builder is copied back only after every field succeeds. If any field throws, the
			// cells are discarded and an empty "<tr></tr>" is appended instead.
			StringBuilder templateBuilder= new StringBuilder(template);
			for(String field:fields) {
				Object value = "-";
				// "udf_" fields are read from the nested udf_fields object without the
				// four-character prefix. For example, "udf_cost" reads udf_fields.cost.
				if(field.startsWith("udf_")) {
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
								// Array values are joined by their "name" members. For example,
								// [{"name":"A"},{"name":"B"}] gives "A, B".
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
								// Object values prefer display_value and fall back to name.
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
							value = object_data.get(field_map.getOrDefault(field,"name"));
						}else {
							value = data.get(field);
						}
					}
				}
				// A null or empty-string value is shown as "-", the same as a missing field.
				if(value == null || value.equals("")) {
					value = (String) "-";
				}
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
}
