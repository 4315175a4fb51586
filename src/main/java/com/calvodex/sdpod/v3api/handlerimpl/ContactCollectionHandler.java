/*
 * Handles the contact-collection admin entity, which holds one record. Add goes ahead only when no
 * contact details are stored yet. A successful add and every edit then call
 * AlertImpl.populateContactDetails to push the stored contact. History is narrowed: deletes record
 * nothing, and edits write one diff row per changed field, with country and state ids shown as
 * names. handleOperation answers the get_form_data convenience operation with admin emails,
 * country and state maps, per-status counts of verified alert emails and the last verification run
 * time; every other operation goes to the parent handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.me.security.alert.common.AlertImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ContactCollectionHandler extends AdminEntityHandler{
	
	private static Logger logger= Logger.getLogger(ContactCollectionHandler.class.getName());

	public ContactCollectionHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public void add(APIRequest apiRequest) {
		logger.log(Level.INFO,"add overridden");
		EntityMessages entityMessage= new EntityMessages();
		try
		{
			// An empty map means no contact-collection row exists yet. Any content makes this a
			// second add, which is rejected with a FAILED message and never reaches the parent
			// add.
			HashMap contactMap=ServiceDeskUtil.getInstance().getContactCollectionDetailsDO(); //method to get contact collection details
			if(contactMap.isEmpty())
			{
			super.add(apiRequest);
			// Contact details are pushed only after the parent add reports success; the returned
			// string is only logged.
			if(SDPAPIUtil.isAPICallSuccessfull(apiRequest))
			{
				AlertImpl alertImpl= new AlertImpl();
				String response=alertImpl.populateContactDetails();
				logger.log(Level.FINE, "response from creator is {0}", response);
			}
			}
			else
			{
				logger.log(Level.SEVERE, "Invalid operation , cannot add more than one entry for contact collection entity");
			    entityMessage.addLocalizedMesasge(MessageType.FAILED,"sdp.request.invalidoperation.autherror");
			    apiRequest.er.addMessages(entityMessage);
			}
		}
		catch(Exception ex)
		{
			// A failure from the lookup, the parent add or the push becomes a failure message on
			// the request's response instead of being thrown.
			logger.log(Level.SEVERE, "Exception while fetching table row count",ex);
			entityMessage.addFailure(ex);
			apiRequest.er.addMessages(entityMessage);
		}
		
	}
	
	@Override
	public void edit(APIRequest apiRequest) {
		logger.log(Level.INFO,"edit overridden");
		// Calls populateContactDetails after each edit call, without the success check that add
		// performs.
		super.edit(apiRequest);
		
		AlertImpl alertImpl= new AlertImpl();
		String response=alertImpl.populateContactDetails();
		logger.log(Level.FINE, "response from creator is {0}", response);

	}
	
	@Override
	protected boolean isHistoryToBeCapturedForDelete() {
		// Deletes of this entity write no history entry.
		return false;
	}
	
	@Override
	protected String getNameFieldValueForEntity(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		// Supplies no name value for history rows of this entity.
		return null;
	}

	@Override
	protected void fillHistoryDiffRow(Entity entityObj,List<FieldDiff> historyDiffValues,String hisDiff,DataObject newDO, DataObject oldDO, Row historyRow)throws Exception
	{
		// Diff rows are written only for "edit" operations. Other operations, or a null diff list,
		// leave newDO unchanged here.
		String operation = (String) historyRow.get(historyColumns.get("operation"));
		if ("edit".equals(operation)) {
			if(historyDiffValues != null){
				for (FieldDiff fieldDiff : historyDiffValues) {
					Row diffRow = new Row(hisDiff);
					Object oldVal = fieldDiff.getOldValue();
					Object newVal = fieldDiff.getNewValue();
					// When no entity field matches the diff name, the values are stored as they
					// are, with no id-to-name conversion.
					Field field = EntityFields.getFieldByName(entityObj, fieldDiff.getFieldOrColName());
					if(field != null) {
						// Country and state columns hold numeric ids, and both sides are swapped
						// for display names. For example, an old value "12" becomes
						// getCountryName(12L). A non-numeric value makes Long.parseLong throw,
						// which stops the whole history fill.
						if("COUNTRY_ID".equals(field.getColumnName())){
							if(oldVal!=null)
							{
								oldVal= ServiceDeskUtil.getInstance().getCountryName(Long.parseLong(oldVal.toString()));
							}
							if(newVal!=null)
							{
								newVal= ServiceDeskUtil.getInstance().getCountryName(Long.parseLong(newVal.toString()));
							}
						}
						if("STATE_ID".equals(field.getColumnName())){
							if(oldVal!=null)
							{
								oldVal= ServiceDeskUtil.getInstance().getStateName(Long.parseLong(oldVal.toString()));
							}
							if(newVal!=null)
							{
								newVal= ServiceDeskUtil.getInstance().getStateName(Long.parseLong(newVal.toString()));
							}
						}
					}
					// A null side is left unset, so a field that was newly set or cleared stores
					// only one of old_value and new_value.
					if (oldVal != null) 
					{
						diffRow.set(historyDiffColumns.get("old_value"), oldVal);
					}
					if (newVal != null) 
					{
						diffRow.set(historyDiffColumns.get("new_value"), newVal);
					}
					diffRow.set(historyDiffColumns.get("field"), fieldDiff.getFieldOrColName());
					// Copying the history id links each diff row to its parent history row.
					diffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
					newDO.addRow(diffRow);
				}
			}
		}
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception 
	{
		logger.log(Level.INFO,"handleoperation in schedulerhandler");
		
    	// Only names in this list are handled here; anything else falls through to
    	// super.handleOperation.
    	ArrayList convenienceOpList = new ArrayList();
    	convenienceOpList.add("get_form_data");
    	EntityMessages entityMessage= new EntityMessages();
    	APIResult result = null;
    	String convenienceOperationName= apiRequest.convenienceOperationName;
    	// This generic key is replaced only in the invalid-name branch, and the catch block reuses
    	// whatever key is current.
    	String errorMsgKey="sdp.api.internalerror";
    	EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("contact_collection");
    	
    	if(convenienceOpList.contains(convenienceOperationName)) 
    	{
    		try
    		{
    			if("get_form_data".equals(convenienceOperationName))
    			{
	    			// populate email list for autocomplete
	    			JSONObject formData = new JSONObject();
	    			ArrayList<String> emailList = new ArrayList<String>();
	    			// Admin emails are collected and sorted so the autocomplete list is
	    			// alphabetical. The same list later limits which verification entries are
	    			// counted.
	    			Iterator emailidIter = MDHUsers.getInstance().getSDOrgAdminUsersEmail();
	    			while (emailidIter.hasNext())
	    			{
	    				String emailID = (String) emailidIter.next();
	    				emailList.add(emailID);
	    			}
	    			if(!emailList.isEmpty()){
	    				Collections.sort(emailList);
	    			}
	    			formData.put("emailList", emailList);
	    			formData.put("countryMap", ServiceDeskUtil.getInstance().getAvailableCountry());
	    			formData.put("stateMap", ServiceDeskUtil.getInstance().getAvailableStateforUS());
	    			//End of autocomplete population
	    			
	    			//Verified Email Addresses for BoT
	    			String contactInfo = ServiceDeskUtil.getInstance().getEmailStatusForSecurityAlert();
	    			JSONObject contactInfoJSON = null;
	    			if(contactInfo != null){
	    				// The stored status is decrypted before parsing. When nothing is stored,
	    				// every count stays zero and lastSyncTime stays null.
	    				contactInfoJSON = new JSONObject(CryptoUtil.decrypt(contactInfo, 2));
	    			}
	    			JSONObject digestJSON = null;
	    			HashMap emailTimestamp  = new HashMap();
	    			ArrayList<String> pendingEmails = new ArrayList<String>();
	    			ArrayList<String> expiredEmails = new ArrayList<String>();
	    			ArrayList<String> verifiedEmails = new ArrayList<String>();
	    			String lastSyncTime = null;
	    			// The digest maps each email to an entry with a Status. Only emails still in
	    			// the admin list are sorted into Pending, Expired or Opt-in, and other
	    			// statuses are ignored. For example, two admin emails, one Pending and one
	    			// Opt-in, give counts of pending 1, expired 0 and verified 1.
	    			if(contactInfoJSON != null && !contactInfoJSON.isEmpty() && contactInfoJSON.has("digest")){
	    				digestJSON = (JSONObject)contactInfoJSON.get("digest");
		    			Set<String> configuredEmails = digestJSON.keySet();
		    			for(String emailId:configuredEmails){
		    				if(emailList.contains(emailId)){
		    					JSONObject emailJSON = digestJSON.getJSONObject(emailId);
		    					if("Pending".equals(emailJSON.getString("Status"))){
		    						pendingEmails.add(emailId);
		    					}else if("Expired".equals(emailJSON.getString("Status"))){
		    						expiredEmails.add(emailId);
		    					}else if("Opt-in".equals(emailJSON.getString("Status"))){
		    						verifiedEmails.add(emailId);
		    					}
		    				}
		    			}
		    			// The last sync time comes from Task_Input runs of the schedule named
		    			// "Security Subscribe Email Verification", joined on SCHEDULE_ID.
		    			// getFirstValue reads EXECUTION_FINISH_TIME from the first returned row.
		    			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Task_Input"));
						selectQuery.addSelectColumn(Column.getColumn("Task_Input","INSTANCE_ID"));
						selectQuery.addSelectColumn(Column.getColumn("Task_Input","EXECUTION_FINISH_TIME"));
						selectQuery.addSelectColumn(Column.getColumn("Schedule","SCHEDULE_ID"));
						selectQuery.addSelectColumn(Column.getColumn("Schedule","SCHEDULE_NAME"));
						selectQuery.addJoin((new Join("Task_Input", "Schedule", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN)));
						Criteria scheduleCriteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "Security Subscribe Email Verification", QueryConstants.EQUAL);
						selectQuery.setCriteria(scheduleCriteria);
						DataObject taskInputDO = DataAccessUtil.getInstance().get(selectQuery);
						if ((taskInputDO != null) && (!taskInputDO.isEmpty()) && (taskInputDO.containsTable("Task_Input"))) {
							Timestamp lastSyncTimeinMills = (Timestamp)taskInputDO.getFirstValue("Task_Input", "EXECUTION_FINISH_TIME");
							if (lastSyncTimeinMills != null) {
								// The timestamp is passed in epoch milliseconds, with "N/A" as the
								// fallback string for getTimeAsString.
								lastSyncTime = ServiceDeskUtil.getTimeAsString(Long.valueOf(lastSyncTimeinMills.getTime()), "N/A");
							}
						}
	    			}
	    			// Counts are always sent, but each email list is added only when non-empty, so
	    			// a missing list key goes with a count of zero.
	    			formData.put("pendingEmailsCount", pendingEmails.size());
	    			formData.put("expiredEmailsCount", expiredEmails.size());
	    			formData.put("verifiedEmailsCount", verifiedEmails.size());
	    			if(pendingEmails.size()>0)
	    				formData.put("pendingEmails", pendingEmails);
	    			if(expiredEmails.size()>0)
	    				formData.put("expiredEmails", expiredEmails);
	    			if(verifiedEmails.size()>0)
	    				formData.put("verifiedEmails", verifiedEmails);
	    			formData.put("lastSyncTime", lastSyncTime);
	    			//End of Verified Email Addresses for BoT
					response.setData(formData);
    			}
    			else
    			{
    				logger.log(Level.SEVERE,"Invalid convenience name provided");
        			errorMsgKey="common.scheduler.invalid.conveniencename";
        			entityMessage.addLocalizedMesasge(MessageType.FAILED,errorMsgKey);
    			}
    			response.addMessages(entityMessage);
    		}
    		catch(Exception e)
    		{
    			// SDPAPIException codes 4001 and 4002 keep their own failure content through
    			// addFailure. Any other code or exception type is reported under errorMsgKey and
    			// logged.
    			if (e instanceof SDPAPIException)
    			{
    				int errorCode = ((SDPAPIException) e).getErrorCode();
    				if (!((4002 == errorCode) || (4001 == errorCode)))
    				{
    					entityMessage.addLocalizedMesasge(MessageType.FAILED,errorMsgKey);
    					logger.log(Level.SEVERE,"Exception occurred",e);
    				}
    				else
    				{
    					entityMessage.addFailure(e);
    				}
    			}
    			else
    			{
    				entityMessage.addLocalizedMesasge(MessageType.FAILED,errorMsgKey);
    				logger.log(Level.SEVERE,"Exception occurred",e);
    			}
    			response.addMessages(entityMessage);
    		}
			// A result is built from the response on both the normal and the catch path, so
			// exceptions inside get_form_data are not rethrown to the caller.
			result = new APIResult(response);
    	}
    	else
    	{	  
    		result = super.handleOperation(apiRequest);
    	}

		return result;
	}
}
