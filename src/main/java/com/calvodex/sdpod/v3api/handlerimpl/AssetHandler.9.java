package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetHandler extends DynamicEntityHandler {
	protected static final Logger LOGGER = Logger.getLogger(AssetHandler.class.getName());
	
	/**
	 * Acts only when a loan, ownership or state field changed. Any active loan is closed first,
	 * and a new loan is opened only when both loan_start and loan_end are set.
	 */
	private void handleAssetLoanChanges(AssetBean newBean, Map<String, FieldDiff> diffMap, Long performedBy) throws Exception {
		if (diffMap.containsKey("loan_start") || diffMap.containsKey("loan_end") || diffMap.containsKey("user") || diffMap.containsKey("department") || diffMap.containsKey("state")) {
			Long resourceId = newBean.getId();
			Long loan_id = AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
			if (loan_id != null) {
				// Both loan dates cleared means the asset is returned, with its state left as is.
				if (newBean.isNull("loan_start") && newBean.isNull("loan_end")) {
					AssetApiUtil.getInstance().returnLoanedAssetWithoutChangingState(resourceId, loan_id);
				}
				AssetLoanUtil.getInstance().checkAndCloseLoan(loan_id);
			}
			if (!newBean.isNull("loan_start") && !newBean.isNull("loan_end")) {
				AssetLoanUtil.getInstance().handleLoanChange(
						new Long[]{resourceId},
						newBean.getAssetStateID(),
						newBean.getUserID().toString(),
						newBean.getDepartmentID() != null ? newBean.getDepartmentID().toString() : null,
						newBean.getSiteID() != null ? newBean.getSiteID().toString() : null,
								true,
						newBean.getLoanStart().optLong("value"),
						newBean.getLoanEnd().optLong("value"),
						performedBy,
						(String) null,
						System.currentTimeMillis(),
								true);
			}
		}
	}

	private void populateStateAndOwnerChanges(DataObject dobj, APIRequest apiRequest) throws Exception {
		AssetBean newBean = (AssetBean) apiRequest.inputData.getCurrentBeanObject();
		AssetBean oldBean = (AssetBean) apiRequest.authInfo.oldBean;
		Map<String, FieldDiff> diffMap = EntityBeanUtil.getDiff(oldBean, newBean);
		Long resID = newBean.getId();
		
		Long newAssetStateId = newBean.getAssetStateID();

		Long usedByAssetId=newBean.getUsedByAssetID();

		Long resourceOwner = newBean.getUserID();
		Long resourceDept = newBean.getDepartmentID();
		
		newBean.getAssociationChange();
		
		String fromModule = (String) apiRequest.getTransientValue("from");

		Long performedBy = apiRequest.userId;
		Row resourceOwnerRow = null, resourceAssociationRow = null, resourceLeaseRow = null;
		
		DataAccessUtil.getInstance().fillGeneratedValues(dobj);
		if(dobj.containsTable("ResourceOwner")){
			resourceOwnerRow = dobj.getFirstRow("ResourceOwner");
		}
		if(dobj.containsTable("ResourceLease")) {
			resourceLeaseRow = dobj.getFirstRow("ResourceLease");
		}
		if(dobj.containsTable("ResourceAssociation")){
			resourceAssociationRow = dobj.getFirstRow("ResourceAssociation");
			// An association with no target asset is removed rather than stored.
			if(resourceAssociationRow.get("ASSTTORESOURCEID") == null){
				dobj.deleteRow(resourceAssociationRow);
				resourceAssociationRow = null;
			}
			else{
				// An association must point at an owner row, so an owner row with no user or
				// department is created to carry it.
				if(resourceOwnerRow == null){
					resourceOwnerRow = new Row("ResourceOwner");
					resourceOwnerRow.set("USERID",null);
					resourceOwnerRow.set("DEPTID", null);
					resourceOwnerRow.set("RESOURCEID", resID);
					dobj.addRow(resourceOwnerRow);
				}
				resourceAssociationRow.set("RESOURCEOWNERID", resourceOwnerRow.get("RESOURCEOWNERID"));
				dobj.updateRow(resourceAssociationRow);
			}
		}
		// An owner row with no user, no department and no association is dropped, and its lease
		// goes with it.
		if(resourceOwnerRow != null && resourceOwnerRow.get("USERID") == null && resourceOwnerRow.get("DEPTID") == null && resourceAssociationRow == null) {
			dobj.deleteRow(resourceOwnerRow);
			if(resourceLeaseRow != null){
				dobj.deleteRow(resourceLeaseRow);
				resourceLeaseRow = null;
			}
		}
    		// A lease with neither start nor end time is removed.
    		if(resourceLeaseRow != null && resourceLeaseRow.get("STARTTIME") == null && resourceLeaseRow.get("ENDTIME") == null) {
    			dobj.deleteRow(resourceLeaseRow);
    		}
    		// Clearing used_by_asset rebuilds the owner row from the bean's user and department.
    		// If both are null, no owner row is left.
    		if (diffMap.containsKey("used_by_asset") && diffMap.get("used_by_asset").getNewValue() == null) {
    			if(resourceOwnerRow != null){
    				dobj.deleteRow(resourceOwnerRow);
    			}
    			if(resourceOwner != null || resourceDept != null){
    				resourceOwnerRow = new Row("ResourceOwner");
    				resourceOwnerRow.set("USERID", resourceOwner);
    				resourceOwnerRow.set("DEPTID", resourceDept);
    				resourceOwnerRow.set("RESOURCEID", resID);
    				dobj.addRow(resourceOwnerRow);
    			}
    		}
		// History is written only for a state, user or department change, or when the asset is
		// newly used by another asset.
		if (diffMap.containsKey("state") || diffMap.containsKey("user") || diffMap.containsKey("department") || (diffMap.containsKey("used_by_asset") && usedByAssetId != null)) {
			Long stateHistoryId = (Long) AssetApiUtil.getInstance().populateAssetStateHistory(resID, newAssetStateId, oldBean.getAssetStateID(),
					performedBy, newBean.getStateComment());
			
			// The state history id links the owner and association history to the state entry just
			// written.
			AssetApiUtil.getInstance().populateAssetOwnerAndAssociationHistory(stateHistoryId, apiRequest, newBean, oldBean);
		}
	}
    
	private Long getResourceID(DataObject dobj) throws DataAccessException {
		Row resourceRow = dobj.getRow("Resources");
		Long resourceId = (Long) resourceRow.get("RESOURCEID");
		return resourceId;
	}
    
    /**
     * Only on creation is the total cost seeded from the purchase cost. Edits leave it alone.
     */
    private void updateCost(DataObject dobj, Object resourceid,boolean isNew) throws Exception {
        Row resourceToCost = dobj.getRow("ResourceToCost");
        if(isNew){
            resourceToCost.set("TOTALCOST", resourceToCost.get("PURCHASECOST"));
            dobj.updateRow(resourceToCost);
        }
    } 
    
    public JSONArray convertAssetJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        return converToJSONArray(apiRequest, query, listInfo);
	}
    
    /**
     * Reads state history 100 rows a page, newest first, then the owner history for those ids.
     * Each state entry is replaced by its owner entries in place.
     */
    private APIResult getStateHistoryDetails(Long entityId) throws Exception {
    	
    	JSONObject list_info = new JSONObject();
    	list_info.put("get_total_count", true);
    	list_info.put("row_count", 100);
    	list_info.put("sort_field", "state_start_time");
    	list_info.put("sort_order", "desc");
    	
    	EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("state_history");
        EntityMessages messages = new EntityMessages();
     
    	List<JSONObject> assetHistoryArr = new LinkedList<>();
    	List<Long> stateHistoryIds = new ArrayList<Long>();
    	JSONObject[] jarr = null;
    	int start_index = 0;
    	boolean has_more_rows = true;
	    JSONObject search_cri = new JSONObject().put("field", "resource_id").put("condition","is").put("value", entityId).put("logical_operator","AND");
	    list_info.put("search_criteria", search_cri);
    	
    	while (has_more_rows) {
    		// start_index steps by 100 to match row_count.
    		list_info.put("start_index", start_index);
    		APIRequest ownerHistoryApiResponse = SDPAPIUtil.invokeListAPICall(
    				"state_history", list_info, null, null, false, false);
    		JSONObject resultJSON = ownerHistoryApiResponse.result.getResultJSON(EntityOperation.GET);
    		JSONArray stateHistoryJSONArr = resultJSON.optJSONArray("state_history");
    		
    		if (stateHistoryJSONArr != null) {
    			for (int i = 0; i < stateHistoryJSONArr.length(); i++) {
        			JSONObject stateHistory = parseStateHistoryJSON(stateHistoryJSONArr.optJSONObject(i));
        			Long stateHistoryId = stateHistory.getLong("id");
        			stateHistoryIds.add(stateHistoryId);
        			assetHistoryArr.add(stateHistory);
        		}
    			
    			JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
    			// A page without list_info would throw here, so paging relies on the API always
    			// sending it.
    			has_more_rows = resultListJSON.optBoolean("has_more_rows");
    			start_index += 100;
    		} else {
    			has_more_rows = false;
    		}
    	}
    	
    	Map<Long, List<JSONObject>> stateOwnerHistoryMap = new HashMap<Long, List<JSONObject>>();
    	start_index = 0;
    	has_more_rows = true;
    	
    	list_info = new JSONObject();
    	list_info.put("get_total_count", true);
    	list_info.put("row_count", 100);
    	list_info.put("sort_field", "owner_start_time");
    	list_info.put("sort_order", "desc");
    	// Owner history is fetched only for the state history ids collected above.
    	search_cri = new JSONObject().put("field", "state_history_id").put("condition", "in").put("values", stateHistoryIds.toArray()).put("logical_operator","AND");
    	list_info.put("search_criteria", search_cri);
    	
    	while (has_more_rows) {
    		list_info.put("start_index", start_index);
    		APIRequest ownerHistoryApiResponse = SDPAPIUtil.invokeListAPICall(
    				"owner_history", list_info, null, null, false, false);
    		JSONObject resultJSON = ownerHistoryApiResponse.result.getResultJSON(EntityOperation.GET);
    		JSONArray ownerHistoryJSON = resultJSON.optJSONArray("owner_history");
    		
    		if (ownerHistoryJSON != null) {
    			int ownerHistoryJSONlen = ownerHistoryJSON.length();
    			// Seeded from the first row of the page, so that row opens no new group.
    			// previous_state is added only where the state history id changes from the row
    			// before, and on the page's last row.
    			Long prevStateHistoryId = -1L;
    			if (ownerHistoryJSONlen > 0) {
    				JSONObject ownerHistory = ownerHistoryJSON.optJSONObject(0);
        			prevStateHistoryId = ownerHistory.getLong("state_history_id");
    			}
    			
    			for (int i = 0; i < ownerHistoryJSONlen; i++) {
        			JSONObject ownerHistory = ownerHistoryJSON.optJSONObject(i);
        			Long stateHistoryId = ownerHistory.getLong("state_history_id");
        			
        			// state history ids are kept in descending order
        			int index = Collections.binarySearch(stateHistoryIds, stateHistoryId, Collections.reverseOrder());
        			if (index >= 0) {
    	    			// The same index works in assetHistoryArr because both lists were filled
    	    			// together in the same order.
    	    			JSONObject stateHistory = assetHistoryArr.get(index);
    	    			ownerHistory.put("current_state", stateHistory.optJSONObject("current_state"));
    	    			if (!stateHistoryId.equals(prevStateHistoryId) || (i == (ownerHistoryJSONlen - 1))) {
    		    			prevStateHistoryId = stateHistoryId;
    		    			ownerHistory.put("previous_state", stateHistory.optJSONObject("previous_state"));
    		    		}
        			}
        			
        			List<JSONObject> historyList = null;
        			// Groups owner entries by state history id, keeping their owner_start_time
        			// order.
        			if (stateOwnerHistoryMap.get(stateHistoryId) != null) {
        				historyList = stateOwnerHistoryMap.get(stateHistoryId);
        				historyList.add(parseStateHistoryJSON(ownerHistory));
        			} else {
        				historyList = new ArrayList<JSONObject>();
        				historyList.add(parseStateHistoryJSON(ownerHistory));
        			}
        			stateOwnerHistoryMap.put(stateHistoryId, historyList);
        		}
    			
    			JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
    			has_more_rows = resultListJSON.optBoolean("has_more_rows");
    			start_index += 100;
    		} else {
    			has_more_rows = false;
    		}
    	}
    	
    	// entries already inserted shift the position of later state history entries
    	int offset = 0;
    	for (int i = 0; i < stateHistoryIds.size(); i++) {
			Long stateHistoryId = stateHistoryIds.get(i);
			List<JSONObject> ownerHistoryList = stateOwnerHistoryMap.get(stateHistoryId);
    		
			if (ownerHistoryList != null) {
				// Replaces the state entry with its owner entries, which grow the list by size -
				// 1. For example, with ids [9, 7] where 9 has three owner entries, the entry for 7
				// moves from 1 to 3, which is i + offset with offset = 2.
				assetHistoryArr.remove(i + offset);
				assetHistoryArr.addAll(i + offset, ownerHistoryList);
				offset += ownerHistoryList.size() - 1;
			}
		}
    	
		// With more than 100 merged entries no data is set, so the response carries only messages
		// and the overflow is logged at FINE.
		if (100L < assetHistoryArr.size()) {
			LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
		} else {
			jarr = new JSONObject[assetHistoryArr.size()];
			jarr = assetHistoryArr.toArray(jarr);
            er.setData(jarr);
		}
		er.addMessages(messages);
        return new APIResult(er);
    }
    
    /**
     * Mutates and returns the same object. It always adds a state diff row, and other rows only
     * when the field is present.
     */
    private JSONObject parseStateHistoryJSON(JSONObject entityJSON) throws Exception {
    	entityJSON.put("operation", "edit");
    	ArrayList<JSONObject> diff=new ArrayList<JSONObject>();
	 	JSONObject field=new JSONObject();
	 	field.put("display_name", SDPAPIUtil.getI18NString("sdp.inventory.detailAsset.AssetState"));
	 	JSONObject obj=new JSONObject();
	 	obj.put("field", field);
	 	// Whichever of previous and current state is present is shown. If neither is, the row
	 	// keeps only its display name.
	 	if (!entityJSON.isNull("previous_state") && !entityJSON.isNull("current_state")) {
	 		obj.put("previous_value", entityJSON.optJSONObject("previous_state").getString("name"));
		 	obj.put("current_value",  entityJSON.optJSONObject("current_state").getString("name"));
	 	} else if (!entityJSON.isNull("previous_state")) {
	 		obj.put("previous_value", entityJSON.optJSONObject("previous_state").getString("name"));
	 	} else if (!entityJSON.isNull("current_state")) {
	 		obj.put("current_value", entityJSON.optJSONObject("current_state").getString("name"));
	 	}
	 	diff.add(obj);
	 	if (!entityJSON.isNull("associated_asset")) {
	 		field=new JSONObject();
		 	field.put("display_name", SDPAPIUtil.getI18NString("booking.associate.asset.name"));
		 	obj=new JSONObject();
		 	obj.put("field", field);
		 	obj.put("current_value", entityJSON.optJSONObject("associated_asset").getString("name"));
		 	diff.add(obj);
	 	}
	 	if (!entityJSON.isNull("assigned_to")) {
	 		field=new JSONObject();
		 	field.put("display_name", SDPAPIUtil.getI18NString("sdp.solutions.details.history.user"));
		 	obj=new JSONObject();
		 	obj.put("field", field);
		 	obj.put("current_value", entityJSON.optJSONObject("assigned_to").getString("name"));
		 	diff.add(obj);
	 	}
	 	if (!entityJSON.isNull("resource_owner")) {
	 		field=new JSONObject();
		 	field.put("display_name", SDPAPIUtil.getI18NString("sdp.solutions.details.history.user"));
		 	obj=new JSONObject();
		 	obj.put("field", field);
		 	obj.put("current_value", entityJSON.optJSONObject("resource_owner").getString("name"));
		 	diff.add(obj);
	 	}
	 	if (!entityJSON.isNull("department") || !entityJSON.isNull("department_name")) {
	 		field=new JSONObject();
		 	field.put("display_name", SDPAPIUtil.getI18NString("sdp.inventory.wsDetailView.ownerDetails.dept"));
		 	obj=new JSONObject();
		 	obj.put("field", field);
			String departmentName = entityJSON.optString("department_name");
			// The department object's name wins over department_name.
			if(!entityJSON.isNull("department")) {
				departmentName = entityJSON.optJSONObject("department").getString("name");
			}
			obj.put("current_value", departmentName);
		 	diff.add(obj);
	 	}
	 	// Shown only when is_loaned is true.
	 	if (!entityJSON.isNull("is_loaned") && entityJSON.optBoolean("is_loaned")) {
	 		field=new JSONObject();
		 	field.put("display_name", SDPAPIUtil.getI18NString("sdp.inventory.viewAssets.detailView.isLeased"));
		 	obj=new JSONObject();
		 	obj.put("field", field);
		 	obj.put("current_value", entityJSON.optString("is_loaned"));
		 	diff.add(obj);
	 	}
	 	entityJSON.put("diff", diff);
	 	// State comments win over owner comments.
	 	if (!entityJSON.isNull("state_history_comments")) {
			entityJSON.put("description", entityJSON.getString("state_history_comments"));
		} else if (!entityJSON.isNull("owner_history_comments")) {
			entityJSON.put("description", entityJSON.getString("owner_history_comments"));
		}
	 	
	 	// Owner entries carry state_history_id and take their time and user from the owner fields.
	 	// State entries use the state fields.
	 	if (!entityJSON.isNull("state_history_id")) {
	 		if (!entityJSON.isNull("owner_start_time")) {
	 			JSONObject time = entityJSON.optJSONObject("owner_start_time");
	 			entityJSON.put("time", SDPAPIUtil.getClientDateTimeObj(time.get("value")));
	 		}
		 	JSONObject user = null;
		 	if (!entityJSON.isNull("owner_assigned_by")) {
		 		user = entityJSON.optJSONObject("owner_assigned_by");
		 	}
		 	entityJSON.put("assigned_by", user);
			entityJSON.put("by", user);
	 	} else {
	 		if (!entityJSON.isNull("state_start_time")) {
	 			JSONObject time = entityJSON.optJSONObject("state_start_time");
	 			entityJSON.put("time", SDPAPIUtil.getClientDateTimeObj(time.get("value")));
	 		}
		 	JSONObject user = null;
		 	if (!entityJSON.isNull("state_assigned_by")) {
		 		user = entityJSON.optJSONObject("state_assigned_by");
		 	}
		 	entityJSON.put("assigned_by", user);
			entityJSON.put("by", user);
	 	}
	 	// A null integration_key is dropped from the output.
	 	if(entityJSON.isNull("integration_key")) {
	 		entityJSON.remove("integration_key");
	 	}
    	return entityJSON;
    }
    
}
