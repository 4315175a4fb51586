package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class contains all Asset Notification related methods
 */
public class AssetNotificationUtil {

	private Logger logger = null;
	
	/**
	 * @param assetNotificationName ( String )
	 * @return selected email Ids, delimited by ", "
	 * @throws RemoteException, DataAccessException, Exception 
	 */
	public String getSelectedEmailIDsForNotificationType(String assetNotificationName) throws RemoteException,DataAccessException,Exception{
		// This returns an empty string when no row matches or EMAILIDS is null. Stored commas gain
		// a following space, so "a@x,b@x" becomes "a@x, b@x".
		String resultString = "";		
		Criteria searchCri = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),assetNotificationName,2);
		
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
		
		// This returns null when no row matches or notifyColumn is not one of the three names.
		// Names are matched ignoring case.
		Long result = null; 
		Criteria searchCri = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),assetNotificationName,2);
		
		DataObject expiryDO = DataAccessUtil.getInstance().get("NotificationContent", searchCri);//No I18N
		
		if(!expiryDO.isEmpty() && expiryDO.containsTable("NotificationContent")){
			Row row =  expiryDO.getFirstRow("NotificationContent");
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
	 * Sends loan expiry mails and in-app notifications for assets on loan, based on the
	 * LoanExpiryNotification settings.
	 */
	public void checkAndSendLoanExpiryNotification() throws Exception {
		// Nothing is sent when the Assets module is disabled.
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
			logger.log(Level.INFO,"Asset module not enabled,so skipping Asset Loan Expiry Notification Mail");//NO I18N
			return;
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));//No I18N
		Criteria cri = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"LoanExpiryNotification",0);//No I18N
		sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},1));//No I18N
		sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},1));//No I18N
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","*"));
		sql.addSelectColumn(Column.getColumn("NotificationContent","*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields","ORDER_BY"),true));//No I18N
		// Only selected template fields are kept, sorted by ORDER_BY. dob is later passed to
		// constructTRForAssetData to build the table rows.
		cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields","ISSELECTED"),true,0));//No I18N
		sql.setCriteria(cri);
		
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		// Without a LoanExpiryNotification configuration row, nothing is sent.
		if (dob.containsTable("NotificationContent")) {//No I18N
			Row assetNotificationRow = dob.getFirstRow("NotificationContent");//No I18N
			Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");//No I18N
			Long escalateBefore = (Long) assetNotificationRow.get("ESCALATEBEFORE");//No I18N
			Long escalateAfter = (Long) assetNotificationRow
					.get("ESCALATEAFTER");//No I18N
			Long frequency = (Long) assetNotificationRow.get("FREQUENCY");//No I18N
			if (isEnabled) {
				try {
					JSONObject techList = AssetNotificationUtil.getInstance().getSelectedTechniciansListForNotificationType("LoanExpiryNotification");//No I18N
					JSONArray leaseExpiryTechsList = techList.getJSONArray("technicianList");//No I18N
					Date now = new Date();
					now.setHours(0);
					now.setMinutes(0);
					now.setSeconds(0);
					long todaysTime = now.getTime();
					// setHours/setMinutes/setSeconds leave the milliseconds untouched, so this
					// strips them to get exact local midnight. Example: 00:00:00.437 gives a value
					// ending in 437, and subtracting 437 leaves the midnight value.
					todaysTime = todaysTime - (todaysTime % 1000);
					long escalationPeriodAfter = todaysTime;
					// The window ends at the start of the day after the last "before" day, so that
					// whole day is included. Example: escalateBefore = 3 gives midnight + 4 *
					// 86,400,000 = midnight + 345,600,000 ms.
					long escalationPeriodEndTime = todaysTime + ((escalateBefore + 1) * 24 * 60 * 60 * 1000);
					if (escalateAfter != null) {
						// With no escalateAfter, the lower bound stays at today's midnight, so
						// loans that ended before today fall outside the window. Example:
						// escalateAfter = 2 gives midnight - 172,800,000 ms.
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
					JSONObject search_cri = new JSONObject().put("field", "status")//No I18N
									.put("condition", "=")//No I18N
									.put("values", "On Loan")//No I18N
									.put("logical_operator", "AND");//No I18N

					// In one-time mode the server filters for loans not yet escalated whose
					// extended_to lies in the window. In periodic mode every On Loan loan is
					// fetched, and each asset is judged by its own dates further down.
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
					// The loans are paged 100 at a time until list_info reports no more rows. A
					// response without asset_loans ends the loop.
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
							has_more_rows = resultListJSON.optBoolean("has_more_rows");
							start_index += row_count;
						} else {
							has_more_rows = false;
						}
					}
					JSONObject asset_list = new JSONObject();
					JSONArray loanResourceIds = new JSONArray();
					// Loaned assets are only fetched when at least one loan matched. With no
					// loans, asset_list stays empty and no mail is sent.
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
						// This limits the loaned assets to the loans collected above.
						res_child_cri.put(new JSONObject().put("field", "asset_loan.id")//No I18N
								.put("condition", "=")//No I18N
								.put("values", assetLoanIds)//No I18N
								.put("logical_operator", "AND"));//No I18N
						res_search_cri.put("children", res_child_cri);
						// The paging state is reused from the loan query, so it must be reset
						// before the asset query.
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
									// Periodic mode sends only on specific days. daysDiff counts
									// days from today to the loan end: positive means the end is
									// still ahead, and negative means it is overdue.
									if (isNotifyPeriodically("LoanExpiryNotification")) {

										Long endTime = assetLoan.optJSONObject("end_time").optLong("value");
										Long startTime = assetLoan.optJSONObject("start_time").optLong("value");
										isAssetExpired = false;
										long daysDiff = AssetUtil.getInstance().printDiff(new Date(todaysTime), new Date(endTime), null, null);
										// Before the end, a notice goes out every frequency days,
										// counted from the first "before" day. It only applies
										// when the loan lasts at least escalateBefore days.
										// Example: escalateBefore = 5 and frequency = 2 send at
										// daysDiff 5, 3 and 1.
										if (daysDiff > 0 && daysDiff <= escalateBefore) {

											long totalLoanDays = AssetUtil.getInstance().printDiff(new Date(startTime),
															new Date(endTime), null, null);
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
									// Matching assets are grouped by loan id, so each loan gets
									// one mail listing all of its assets. loanResourceIds collects
									// the assets of every loan and is passed in full for each loan
									// below.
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
							// This is rebuilt for every loan because the technicians appended
							// below depend on that loan's assets. It starts from the configured
							// emailIds.
							StringBuilder leaseExpiryTechs = new StringBuilder(techList.getString("emailIds"));//No I18N
							JSONObject loanJSON = loans.optJSONObject(i);
							String user = XSSEncoder.getInstance().encodeHTML(loanJSON
											.optJSONObject("loaned_to").optString("name"));//No I18N
							Long createdBy = loanJSON.optJSONObject("created_by").optLong("id");//No I18N
							Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");//No I18N
							String techMailID = loanJSON.optJSONObject("created_by").optString("email_id");//No I18N
							String userMailID = loanJSON.optJSONObject("loaned_to").optString("email_id");//No I18N
							String loanId = loanJSON.optString("id");//No I18N
							Long customLoanId = loanJSON.optLong("custom_id");//No I18N
							String from = loanJSON.getJSONObject("start_time").getString("display_value");//No I18N
							String to = loanJSON.getJSONObject("extended_to").getString("display_value");//No I18N
							// The mail goes to the borrower and the loan creator. If both
							// addresses are empty, it falls back to the configured technician
							// list.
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
							// A loan with no matching assets sends nothing. In periodic mode, this
							// is where loans not due today drop out.
							if (assetArray != null && !assetArray.isEmpty()) {

								String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";//No I18N
								ArrayList<Long> assetIds = new ArrayList<Long>();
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
										// restricted site access are copied only when they may see
										// every asset in the loan. Other technicians are not
										// appended.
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
								// The asset table is filled first, so the whole table can be put
								// into the message as a single placeholder. The Loan placeholder
								// receives the custom id, not the internal id.
								assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateLoanData, "table");//No I18N
								String mesgToUser = NotificationFactory.getInstance().getNotificationConfigEntry("LoanExpiryNotification", "CONTENT");//No I18N
								String subToUser = NotificationFactory.getInstance().getNotificationConfigEntry("LoanExpiryNotification", "SUBJECT");//No I18N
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
								// "-" stays in place when the user lookup fails. That failure is
								// only logged, and the mail is still sent.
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
									String message = NotificationFactory.getInstance().sendMailNotification(null,
											mailTo, subToUser, mesgToUser,
											leaseExpiryTechs.toString(), null, "text/html",
											null, null, null,
											null, null, "Loan", new Long(loanId), true);
									// A null result means the mail was not sent. In that case no
									// history, no stored notification and no push is recorded.
									if (message != null) {
										Long notificationId = NotificationFactory.getInstance().populateNotificationTable(null,
												null, subToUser, mesgToUser,
												"LoanExpiryNotification", message, mailTo, leaseExpiryTechs.toString(),
												null, null, "Loan"); //No I18N								

										AssetLoanUtil.getInstance().updateNotificationHistory("LoanExpiryNotification", new Long(loanId), loanResourceIds, true, notificationId);

										DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();//No I18N
										Row notifyRow = new Row("DynamicNotifications");//No I18N
										notifyRow.set("MODULEID", loanId);//No I18N
										notifyRow.set("CUSTOMID", customLoanId);//No I18N
										notifyRow.set("MODULE", "Loan");//No I18N
										notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());//No I18N
										notifyRow.set("NOTIFY_TYPE", "Loan-Expired");//No I18N
										notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());//No I18N
										notifDO.addRow(notifyRow);																			
										
										Row users_notifyRow = new Row("UserNotifications");//No I18N
										// The child rows are linked to the parent row's key within
										// the same DataObject before it is added.
										users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));//No I18N
										users_notifyRow.set("USERID", createdBy);//No I18N
										users_notifyRow.set("ISREAD", false);//No I18N
										notifDO.addRow(users_notifyRow);
										
										// This avoids a second row for the same user when the
										// creator is also the borrower.
										if (!createdBy.equals(userId)) {
											users_notifyRow = new Row("UserNotifications");//No I18N
											users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));//No I18N
											users_notifyRow.set("USERID", userId);//No I18N
											users_notifyRow.set("ISREAD", false);//No I18N
											notifDO.addRow(users_notifyRow);
										}

										DataObject addedDO = ResourcesUtil.getInstance().add(notifDO);
										NotificationActionInvoker.getInstance().pushNotification(addedDO);										
										// The cache is only updated when the notification rows
										// were actually added.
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
							logger.log(Level.SEVERE, "Exception while trying to fecth loan and asset details", e);//No I18N
						}

					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while trying to send Loan Expiry Notification to users", e);//No I18N
				}
			}
		}
	}
}
