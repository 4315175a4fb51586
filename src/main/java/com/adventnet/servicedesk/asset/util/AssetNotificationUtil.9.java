package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDO;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetNotificationUtil {

	/**
	 * Built for the current user at construction and used to localize the non-UDF display names in
	 * constructTRForAssetData.
	 */
	SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	private Logger logger = null;

	public void updateUdfFields(String tableName,ArrayList removedColumns) throws Exception{

		// Template fields for dropped columns are deleted first. An empty list skips the delete
		// entirely, so the IN criteria never gets an empty array.
		if(removedColumns.size()>0){
			Criteria cr=new Criteria(Column.getColumn("NotificationTemplateFields", "TABLENAME"), tableName ,QueryConstants.EQUAL);
			cr=cr.and(new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"),
					removedColumns.toArray(), QueryConstants.IN));
			ResourcesUtil.getInstance().delete(cr);
		}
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
				String columnName=(String)row.getString("COLUMNNAME");
				String field_type=(String)row.getString("FIELD_TYPE");
				// Multi Line fields are removed from the template fields. Every other aliased
				// column gets its DISPLAYNAME synced to the alias. Both changes stay in memory
				// until the update below.
				if(field_type.equalsIgnoreCase("Multi Line")){
					dob.deleteRows("NotificationTemplateFields",new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"),
							columnName,QueryConstants.EQUAL));
                                        continue;
					}
					dob.set("NotificationTemplateFields","DISPLAYNAME",row.getString("ALIASNAME"),
						new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"), columnName ,QueryConstants.EQUAL));
			

			}
			
		}
		// One update writes all deletions and renames made on dob. It runs even when ColumnAliases
		// has no rows for the table.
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

		// Returns both the technicians tied to the notification type and its free-form email list,
		// as {"emailIds": "...", "technicianList": [{"techId", "emailId"}]}.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));

		/**
		 * Tables and join conditions setup:
		 */
		String[] columns = new String[]{"ESCALATETOID"};
		sq.addJoin(new Join("NotificationContent", "EscalateToN", columns, columns, 1));

		String[] sduserUserid = new String[]{"USERID"};
		String[] escalatetonUserid = new String[]{"USERID"};
		sq.addJoin(new Join("EscalateToN", "SDUser", escalatetonUserid, sduserUserid, 1));

		String[] aaauserUserid = new String[]{"USER_ID"};
		sq.addJoin(new Join("SDUser", "AaaUser", sduserUserid, aaauserUserid, 1));

		String[] aaausercontactinfoUserid = new String[]{"USER_ID"};
		sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", aaauserUserid, aaausercontactinfoUserid, 1));

		String[] contactinfo_id = new String[]{"CONTACTINFO_ID"};
		sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", contactinfo_id, contactinfo_id, 1));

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


		// Only active users that fall within the current user's site criteria are considered.
		Criteria activeUsersCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);

		JSONArray technicianList = new JSONArray();

		Criteria userSitesCriteria = MDHSettings.getInstance().getUserCriteria("SDUser");

		activeUsersCriteria = activeUsersCriteria.and(userSitesCriteria);

		if (technicianContactInfoDO.containsTable("SDUser")) {

			Iterator activeSdUserRows = technicianContactInfoDO.getRows("SDUser", activeUsersCriteria);

			while (activeSdUserRows.hasNext()) {

				Row activeSdUserRow = (Row) activeSdUserRows.next();
				Long userId = (Long) activeSdUserRow.get("USERID");

				// A technician is listed only if the whole chain resolves: user to contact info,
				// contact info to a non-blank trimmed email. Any missing link skips that user
				// silently.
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

		StringBuilder emailIds = new StringBuilder();

		if (technicianContactInfoDO.containsTable("NotificationContent")) {
			
			// Only the first NotificationContent row's EMAILIDS is read.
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

	private String getAssetDataForTechnician(HashMap<Long, String> resRows, Long techId, String assetData, String headingRow) throws Exception{
		StringBuilder populateData = new StringBuilder(headingRow);
		// Visibility rule: a null techId or an SDAdmin gets every asset row. A "Restrict site
		// access" technician gets only rows whose resource is in their sites. Anyone else gets the
		// heading row with no asset rows.
		if(techId==null || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", techId)){
			for(String resRow : resRows.values()){
				populateData.append(resRow);
			}
			assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData.toString(),"table");
		}
		else if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", techId)){
			// Only the resource ids present in resRows are checked, so the result is always a
			// subset of resRows' keys.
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

	public HashSet<Long> getAllowedResourcesForTechnician(Object[] resourceIds, Long techId) throws Exception{
		HashSet<Long> allowedResIds = new HashSet<>();
		ArrayList<Long> technicianSites = TechSiteMappingUtil.getInstance().getAssociatedSites(techId);

		if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site",techId)){
		   // With this role, a null entry joins the technician's mapped sites in the SITEID list
		   // built below.
		   technicianSites.add(null);
		}		

		SelectQuery sq= new  SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		Criteria cri = new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceIds,QueryConstants.IN);
		cri = cri.and(new Criteria(Column.getColumn("Resources", "SITEID"),technicianSites.toArray(),QueryConstants.IN));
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
				String fieldReq = (String)row.get("FIELDNAME");
				String displayName = "";
				// UDF columns keep their stored display name and get prefixed names. A FIELDNAME
				// of "cost" yields field "udf_cost" and required field "udf_fields.cost". Other
				// columns are localized through the bundle.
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

			// The header cells are wrapped in one table row. Without template fields the heading
			// stays empty, but the asset lists are still fetched.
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
		for(int asset = 0 ; asset < assetArray.length() ; asset ++){
			JSONObject resourceDetails = assetArray.optJSONObject(asset);
			String end_time = resourceDetails.optJSONObject("end_time").optString("display_value");
			Long entityId = resourceDetails.optJSONObject("asset").optJSONObject("module").optLong("id");
			Long assetId = resourceDetails.optJSONObject("asset").optLong("id");
			// Groups asset ids by module entity id so each module gets one list call. For example,
			// assets 5 and 9 in module 3 and asset 7 in module 4 become {3=[5,9], 4=[7]}.
			productTypeToResourceMap.put(entityId, productTypeToResourceMap.getOrDefault(entityId, new ArrayList<Long>()));
			productTypeToResourceMap.get(entityId).add(assetId);
			// The end time is kept by asset id so it can be put back on each asset returned by the
			// list call.
			resourceToEndTimeMap.put(assetId, end_time);
		}
		for(Map.Entry<Long, ArrayList<Long>> resource: productTypeToResourceMap.entrySet()){
			Long entityId = resource.getKey();
			ArrayList<Long> resourceIds = resource.getValue();
			Row productType = productTypeDO.getRow("EntityDefinition", new Criteria(Column.getColumn(
					"EntityDefinition", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
			String entityName = (String) productType.getString("API_NAME");
			String entityPluralName = (String) productType.getString("API_PLURAL_NAME");
			// search_criteria, and input_data below, are shared across modules. Each pass
			// overwrites "values" and "list_info", so no ids from an earlier module carry over.
			search_criteria.put("values", resourceIds.toArray());
			JSONObject list_info = new JSONObject();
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
				// Each asset's data is added on top of the text built so far, starting from the
				// heading row, so rows follow module order and then list order.
				populateLoanData = populateData(fields, populateLoanData, assetJSON);
			}
		}
		return populateLoanData;

	}

	/**
	 * Errors are logged and swallowed, so a failed notification never reaches the scan caller.
	 * Mail is sent only when outgoing mail is configured.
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
	 * Same flow as the SCCM notice, but the caller supplies the mail body.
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
