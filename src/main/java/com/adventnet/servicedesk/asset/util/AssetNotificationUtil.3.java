package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and sends asset expiry and warranty expiry reminder mails to asset users and technicians,
 * and records per-resource notification status.
 */
public class AssetNotificationUtil {
	

	/**
	 * The bundle is bound to the user id current when this object is created; status texts and
	 * built-in header labels come from it.
	 */
	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	
	private Logger logger = null;
	
	/**
	 * Only Notify_Asset_Expiry and Notify_Asset_Warranty_Expiry add a NOTIFICATIONTYPE filter and
	 * user texts; any other notifType leaves them empty. notifyUser controls only the per-user
	 * mails, while technician mails go out regardless. Failures after the template query are
	 * logged rather than rethrown.
	 */
	public void checkAndSendNotification(String notifType, boolean notifyUser) throws Exception{
		
		//Check whether module is enabled or not,only then sending notifications
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			logger.log(Level.INFO, "Asset module not enabled,so skipping {0} Mail", new Object[]{notifType});
			return;
		}
		logger.log(Level.INFO," inside checkAndSendNotification");

		ArrayList<String> fields = new ArrayList<>();
		
		//Template for displaying the table of notification
		String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" >"+
								"<tbody>$table</tbody>"+
		 					"</table>";		
		String table = "<td style=\"text-align: Left; background:#f7f7f7;\">"
                    + "<span style=\"font-weight: bold;\">$field_name</span><br></td>";
		StringBuilder tableHeading = new StringBuilder();
		
		//Get selected fields to display in notification email		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},1));
		sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},1));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
		// Only selected template fields are listed, sorted by ORDER_BY; that order becomes the
		// column order of the header and of every data row.
		Criteria cri = new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"),Boolean.valueOf(true),0);
		
		String mesgToUser="";
		String subToUser="";
		String concernedColumn="";
		String mesgToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "CONTENT");
		String subToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "SUBJECT");
		
		if("Notify_Asset_Expiry".equals(notifType)){
			mesgToUser="The asset ";
			subToUser=" expiry reminder";
			concernedColumn="Expiry Date";
			cri = cri.and(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Notify_Asset_Expiry", 0));
		}
		else if("Notify_Asset_Warranty_Expiry".equals(notifType)){
			subToUser=" warranty expiry reminder";
			mesgToUser="Warranty for the asset ";
			concernedColumn="Warranty Expiry";
			cri = cri.and(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Notify_Asset_Warranty_Expiry", 0));
		}
		sql.setCriteria(cri);
		
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		
		// If loading assets fails, the error is logged and recorded, and assetsList stays null, so
		// no mail is sent.
		ArrayList<HashMap<String, Object>> assetsList = null;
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
			try{
				if (dob.containsTable("NotificationTemplateFields")) {
					Iterator itr = dob.getRows("NotificationTemplateFields");	
					while(itr.hasNext()){
						Row row = (Row) itr.next();
						String field = (String) row.get("FIELDNAME");
						String column = (String) row.get("COLUMNNAME");
						String displayName = "";
						// UDF_ columns carry a user-entered display name, which is HTML-encoded as
						// is; other columns hold a bundle key that is translated.
						if (column.startsWith("UDF_")) {
	                        displayName = XSSEncoder.getInstance().encodeHTML(row.getString("DISPLAYNAME"));

	                    } else {
	                        displayName = bnd.getString(row.getString("DISPLAYNAME"));
	                    }
						fields.add(field);
						tableHeading.append(StringUtil.getInstance().replaceNotificationVariable(table,displayName,"field_name"));
					}
					// The header cells are wrapped in a single row only after all are appended;
					// fields keeps the same order for the data rows.
					tableHeading = new StringBuilder("<tr>" +tableHeading+ "</tr>");
				}

				//Base Urls to form hyperlink for resource and contract
				String assetBaseURL = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl();
				String contractBaseURL = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/ContractDef.do?contractMode=viewContract&contractID=";
				
				JSONObject emailJson = AssetNotificationUtil.getInstance().getSelectedTechniciansListForNotificationType(notifType);
				JSONArray technicianList = emailJson.getJSONArray("technicianList");
				String emailIds = emailJson.getString("emailIds");
				// Keyed by resource id, so a later asset with the same id replaces the earlier
				// row.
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
					// Each asset map must carry endTime, since it is unboxed here.
					DateFormat dateFormat = DateFormat.getDateInstance();
					String leaseEndDate = dateFormat.format(new Date(endTime));

					//Send Notifications to asset user regarding asset expiry or warranty expiry
					try{
						// "-" marks a missing mail address, and such users get no mail.
						if(notifyUser && !"-".equals(userMailId)){
									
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
					// The landline is preferred; the mobile number is used only when the landline
					// is "-". userLandLineNumber must not be null.
					String contactNumber = userLandLineNumber;
					if(userLandLineNumber.equals("-")){
						contactNumber = userMobileNumber;
					}
					
					//code to display contract details
					StringBuilder contract = new StringBuilder();
					if (details.get("contractDetails") != null) {
						JSONArray contractDetails = (JSONArray) details.get("contractDetails");
						int numOfContracts = contractDetails.length();
						for(int iterationVariable=0;iterationVariable<numOfContracts;iterationVariable++){
							JSONObject contractTemp = contractDetails.getJSONObject(iterationVariable);
							String customContractID = contractTemp.get("contractCustomID").toString();
							String contractExpiryDate = contractTemp.get("contractExpiryDate").toString();
							Long contractID = contractTemp.getLong("contractID");
							String contractweburl = contractBaseURL+contractID;
							// Contracts are numbered from 1 and separated by <hr>, e.g. three
							// contracts give "1. ...<hr>2. ...<hr>3. ...". Only the numeric
							// contract id goes into the link unencoded.
							contract.append(iterationVariable+1).append(". <a href = \"").append(contractweburl).append("\" rel=\"noopener noreferrer\" >").append(XSSEncoder.getInstance().encodeHTML(customContractID)).append(" </a> / ").append(XSSEncoder.getInstance().encodeHTML(contractExpiryDate));
							if(iterationVariable<numOfContracts-1){
								contract.append("<hr>");
							}
						}
					}else{
						contract.append("-");
					}

					long currentTime = System.currentTimeMillis();
					Date dateTest = new Date(currentTime);
					Date datTest1 = new Date(endTime);

					//Days left until (or since) expiry, used for the status column
					int daysDiff = AssetUtil.getInstance().printDiff(dateTest, datTest1, null, null);		
					String status;
					// 0 means today and 1 tomorrow. A negative value shows the expired text with
					// its absolute value, e.g. -3 shows 3 days. Larger values use the exceededBy
					// text with the count.
					if (daysDiff == 0) {
						status = bnd.getString("sdp.asset.loan.expire.today");
					}else if (daysDiff == 1) {
						status = bnd.getString("sdp.asset.loan.expire.tomorrow");
					}else if (daysDiff < 0) {
						status = bnd.getString("sdp.asset.loan.status.expired.days", new String[] { String.valueOf(Math.abs(daysDiff)) });
					}else {
						status = bnd.getString("sdp.asset.loan.exceededBy") + " " + daysDiff + " " + bnd.getString("sdp.contract.addNew.day");

					}

					// resourceId is a Long, so it goes into the link as is.
					String ciweburl = assetBaseURL+"/ui/asset?module="+XSSEncoder.getInstance().encodeHTML(moduleName)+"&entity_id="+resourceId+"&mode=get";
	
					// Keys here take precedence over a same-named field in details; every value is
					// already HTML-safe.
					HashMap<String,String> field_map = new HashMap<>();
					String leaseStartDate="-";	
					if (details.get("acquisition_date") != null) {
						leaseStartDate = dateFormat.format(new Date((Long) details.get("acquisition_date")));
					}
					field_map.put("endTime", leaseEndDate);
					field_map.put("contract", contract.toString());
					field_map.put("status", status);
					field_map.put("name", "<a href = \"" + ciweburl + "\" rel=\"noopener noreferrer\" >" + XSSEncoder.getInstance().encodeHTML(resourceName) +" </a>");
					field_map.put("acquisition_date", leaseStartDate);
					field_map.put("contactNumber", XSSEncoder.getInstance().encodeHTML(contactNumber));
							
					populateData.append("<tr>");
					//Extracting the data to display in the mail in the order of the selected fields
					for (String field : fields) {
					    if (field_map.containsKey(field)) {
					        populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, field_map.get(field), "field_name"));
					    } else {
					        // A field that is null or absent from details shows "-", so every row
					        // keeps one cell per header column.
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
					for (Object obj : technicianList) {
						JSONObject tech = (JSONObject) obj;
						Long techId = tech.getLong("techId");
						String emailId = tech.getString("emailId");
						String technicianAssetData = getInstance().getAssetDataForTechnician(resourceRows, techId, assetData,  tableHeading.toString());

						String subject = subToTechnician;
						String content = mesgToTechnician;
						
						
						subject = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "SUBJECT");
						content = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "CONTENT");
						
						// The asset table replaces the Expired Assets variable in both subject and
						// content.
						subject = StringUtil.getInstance().replaceNotificationVariable(subject, technicianAssetData, "Expired Assets");
						content = StringUtil.getInstance().replaceNotificationVariable(content, technicianAssetData, "Expired Assets");

						try {
							
							String messageId = NotificationFactory.getInstance().sendMailNotification(emailId,
									subject, content, null, "text/html");
							//Checking for which notificaitonType the mail is sent and populating it in db accordingly
							modifyAssetNotificationStatus(assetsList,notifType);
							// A null messageId means no mail went out, so nothing is written to
							// the notification table.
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

				// The emailIds recipients share one mail whose table is built with a null techId.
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
				logger.log(Level.SEVERE,"Exception while fetching EmailIDs to notify {0} notification. ", new Object[]{notifType});
			}
		}
	}
	
	/**
	 * Sets the given status column to true for one batch of resources.
	 * modifyAssetNotificationStatus only calls it with a non-empty list.
	 */
	private void assetNotificationStatusBulkUpdation(ArrayList<Long> resourceIds,String column) throws Exception{
		
		UpdateQuery uq = new UpdateQueryImpl("AssetNotificationsStatus");
		uq.setUpdateColumn(column, true);
		// Resources that already have a status row get the flag set here; resources without one
		// get a new row below.
		uq.setCriteria(new Criteria(Column.getColumn("AssetNotificationsStatus","RESOURCEID"), resourceIds.toArray(), 8));
		ResourcesUtil.getInstance().update(uq);

		//Inserting Resource Notification status for new Resources who doesn't have value in bulk
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sq.addJoin(new Join("Resources", "AssetNotificationsStatus", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1));
		// Together with the update above, every resource in the batch ends up with the flag set to
		// true, whether or not it had a status row before.
		Criteria cr = new Criteria(Column.getColumn("AssetNotificationsStatus", "RESOURCEID"), null ,0);
		cr = cr.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceIds.toArray(), 8));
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
				statusRow.set(column, Boolean.valueOf(true));
				statusObject.addRow(statusRow);
			}
			// Add is called only when at least one new row was built.
			if(statusObject!=null && statusObject.containsTable("AssetNotificationsStatus")){
				DataAccessUtil.getInstance().add(statusObject);
			}
		}

	}

	//method to populate status when asset notification is sent	
	private void modifyAssetNotificationStatus(ArrayList<HashMap<String,Object>> assetsList,String notifType) throws Exception{
		
		// Marks every asset in the list as notified for notifType. For any type other than the two
		// expiry types, the column stays empty.
		ArrayList<Long> resourceIds = new ArrayList<>();
		int count = 0;
		String column = "";
		if("Notify_Asset_Expiry".equals(notifType)){
			column = "ASSETEXPIRYNOTIFICATIONSTATUS";
		}else if("Notify_Asset_Warranty_Expiry".equals(notifType)){
			column = "WARRANTYEXPIRYNOTIFICATIONSTATUS";
		}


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
				// Only non-null ids are counted, so each batch holds exactly 50 ids; e.g. 120 ids
				// give batches of 50 and 50, and the final 20 are flushed after the loop.
				count = 0;
				assetNotificationStatusBulkUpdation(resourceIds,column);
				// The list is cleared only after the update has read it, and it is then reused for
				// the next batch.
				resourceIds.clear();
			}
		}
		// This flushes the remainder. It is skipped when the id count was an exact multiple of 50,
		// since the list was already cleared.
		if(resourceIds != null && resourceIds.size() != 0){
			assetNotificationStatusBulkUpdation(resourceIds,column);
		}
		
	}
}
