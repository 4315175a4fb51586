/*
 * Records asset sub-entity changes in asset history. getDiff drops asset-level history fields from
 * the inherited diff. addHistoryForOperation skips history for grouped adds and otherwise stores
 * the generated sub-history ID on both beans. fillHistoryDiffRowForChild gathers sub-history IDs
 * from the request's queued events and makes sure a parent asset history row exists. It then
 * writes one diff row on the navigation reference field and links each sub-history to that diff
 * row through mapping rows. constructHistoryDiffJSON renders a diff row as JSON entries tagged
 * with the parent field's display name and secondary key.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetSubBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryConstant;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDO;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryGroupUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryUtil;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryDO;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryUtil;
import com.calvodex.sdpod.v3api.utils.CommonAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetSubHandler extends DefaultEntityHandler{
	
	public AssetSubHandler(Entity entity) {
		super(entity);
	}
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception{
		// The matching diffs are collected first and removed after the loop, because removing them
		// while iterating the same list would fail.
		List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
		List<FieldDiff> removeFields = new ArrayList<>(); 
		if(CommonUtil.isValidCollection(historyDiffValues)){
			for(FieldDiff diff : historyDiffValues) {
				String fieldName = diff.getFieldOrColName();
				// Fields listed in ASSET_HISTORY_FIELDS are dropped, so a sub-entity diff never
				// reports them.
				if(CommonUtil.isValidString(fieldName) && AssetHistoryConstant.ASSET_HISTORY_FIELDS.contains(fieldName)) {
					removeFields.add(diff);
				}
			}
			historyDiffValues.removeAll(removeFields);
		}
		return historyDiffValues;
	}
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception{
		List<FieldDiff> diff = new ArrayList<>();

		AssetSubHistoryUtil assetSubHistoryUtil = AssetSubHistoryUtil.getInstance();
		// A group add returns an empty diff without calling super, so no history row is written
		// for it here.
		if(assetSubHistoryUtil.isGroupAddOperation(newBean)){
			return diff;
		}
		diff = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
		// Generated values are filled first so that the history ID of the row just added can be
		// read on the next line.
		newdo = DataAccessUtil.getInstance().fillGeneratedValues(newdo);
		Object subHistoryIDObject = AssetSubHistoryDO.getInstance().getHistoryID(newdo);
		if(CommonUtil.isValid(subHistoryIDObject)) {
			// The ID is set only when one was generated, and it is recorded on both the old and
			// the new bean.
			AssetSubHistoryUtil.getInstance().setSubHistoryID(subHistoryIDObject, oldBean, newBean);
		}
		return diff;
	}
	/**
	 * Returns false when a sub request's parent request is a DELETE, or when a top-level DELETE
	 * targets a dynamic entity descending from base_asset_template; with no request in context it
	 * returns true.
	 */
	protected boolean isHistoryToBeCapturedForDelete() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		Entity currentEntity = apiRequest != null ? apiRequest.entity : null;
		Entity assetEntity = Entity.getByName("base_asset_template");
		if(apiRequest != null){
			if(apiRequest.isSubRequest()) {
				// For a sub request, the parent request is dereferenced without a null check.
				APIRequest parentRequest = CommonAPIRequestUtil.getParentAPIRequest(apiRequest);
				if(EntityOperation.DELETE == parentRequest.operation){
					return false;
				}
			}else if(AssetAPIRequestUtil.isDynamicEntity(currentEntity) && currentEntity.isDescendantOf(assetEntity)){
				if(EntityOperation.DELETE.equals(apiRequest.operation)){
					return false;
				}
			}
		}
    	return true;
	}
	/**
	 * Always true, so diff rows are also produced for add and delete operations.
	 */
	protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
		return true;
	}
	
	@Override
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(CommonUtil.isValidCollection(historyDiffValues)){
			for(FieldDiff fieldDiff : historyDiffValues) {
				// A diff whose field cannot be resolved for entityObj is skipped, and each
				// resolved field is written into the shared historyRow.
				Field field = AssetHistoryUtil.getInstance().getField(entityObj, fieldDiff);
				if(CommonUtil.isValid(field)) {
					AssetSubHistoryDiffUtil.getInstance().getHistoryDiff(historyRow, apiRequest, newDO, field, entityObj.getHistoryDiffTable(), fieldDiff.getOldValue(), fieldDiff.getNewValue());
				}
			}
		}
	}
	public void fillHistoryDiffRowForChild(Entity entityObj, APIRequest apiReq, DataObject newDO) throws Exception {
		AssetHistoryUtil assetHistoryUtil = AssetHistoryUtil.getInstance();
		
		List<QEvent> events = assetHistoryUtil.getSubQEvents(apiReq);
		// Nothing is written unless at least one event is judged to need history.
		List<QEvent> history_needed_events = assetHistoryUtil.getHistoryNeededEvents(events, entityObj, apiReq);
		
		// This scratch row only carries the group and history IDs into getAssetHistoryDiff, and
		// this method never adds it to newDO.
		Row historyRow = AssetHistoryDO.getInstance().getParserInstance().getRow(); //TEMP ROW
		Long groupID = null;
		if(!history_needed_events.isEmpty()) {
			JSONArray assetSubHistoryArray = new JSONArray();
			for(QEvent event : history_needed_events) {
				//---- to handle combined creation of sub entity ------
				Entity eventEntity = event.getEntity();
				// Only events for this same entity contribute sub-history entries, while every
				// event still updates groupID below.
				if(eventEntity.getName().equals(entityObj.getName())) {
					AssetSubBean currentSubBean = (AssetSubBean)event.getBean(); //TODO avoid type cast
					AssetSubBean oldSubBean = (AssetSubBean)event.getOldBean(); //TODO avoid type cast
					Object currentSecPkValue =  AssetHistoryDiffUtil.getInstance().getSecPkValueFromBean(currentSubBean,event.getNavInfo().getRefField());
					Object oldSecPkValue =  AssetHistoryDiffUtil.getInstance().getSecPkValueFromBean(oldSubBean,event.getNavInfo().getRefField());
					//fetchSubHistoryID to be constrained to be invoked from api result
					Long sub_history_id = null;
					// The current bean is preferred and the old bean is the fallback. An entry is
					// added only when a valid ID is found.
					if(currentSubBean != null) {
						sub_history_id = currentSubBean.fetchSubHistoryID(null);
					}else if(oldSubBean != null) {
						sub_history_id = oldSubBean.fetchSubHistoryID(null);
					}
					if(CommonUtil.isValidLong(sub_history_id)) {
						// The key falls back from the current value to the old value and then to
						// an empty string, so every entry has the sec_pk_value key that getString
						// reads later.
						if(CommonUtil.isValidString(currentSecPkValue)) {
							assetSubHistoryArray.put(new JSONObject().put("sub_history_id", sub_history_id).put("sec_pk_value", currentSecPkValue));
						}else if(CommonUtil.isValidString(oldSecPkValue)){
							assetSubHistoryArray.put(new JSONObject().put("sub_history_id", sub_history_id).put("sec_pk_value", oldSecPkValue));
						}else{
							assetSubHistoryArray.put(new JSONObject().put("sub_history_id", sub_history_id).put("sec_pk_value", ""));
						}
					}
				}
					
				Entity assetEntity = Entity.getByName("base_asset_template");
				if(AssetAPIRequestUtil.isDynamicEntity(eventEntity) && eventEntity.isDescendantOf(assetEntity)){ //TODO refactor get GroupID logic
					// groupID is overwritten on every iteration, so the last history-needed event
					// decides the group.
					groupID = AssetHistoryGroupUtil.getInstance().getGroupID(event);
				}else{
					groupID = AssetHistoryGroupUtil.getInstance().getGroupID(apiReq);
				}
			}
			Long historyID = assetHistoryUtil.getHistoryIDForSub(apiReq);	
			// A parent asset history row is created only when the request has none and delete
			// capture is allowed. Its ID is read after generated values are filled.
			if((!CommonUtil.isValidLong(historyID)) && isHistoryToBeCapturedForDelete()){
				Row assetHistoryRow = assetHistoryUtil.addRow(apiReq, newDO);
				newDO = DataAccessUtil.getInstance().fillGeneratedValues(newDO);
				historyID = AssetHistoryDO.getInstance().getHistoryID(assetHistoryRow);
			}
			// The sec_pk_value of every entry is concatenated into the single value stored on the
			// diff row.
			String secPkValues = CommonUtil.getConcatenatedString(assetSubHistoryArray,"sec_pk_value"); 
			
			AssetHistoryDO.getInstance().setGroupID(groupID, historyRow);
			AssetHistoryDO.getInstance().setHistoryID(historyID, historyRow);
			
			Field field = apiReq.navigationInfo.getRefField();
			Row assetHistoryDiffRow = null;
			// For a DELETE the concatenated keys go into the old-value slot; for every other
			// operation they go into the new-value slot.
			if(apiReq.operation == EntityOperation.DELETE) {
				assetHistoryDiffRow = AssetHistoryDiffUtil.getInstance().getAssetHistoryDiff(historyRow ,apiReq ,newDO, field, "AssetHistoryDiff", String.valueOf(secPkValues), null);
			}else {
				assetHistoryDiffRow = AssetHistoryDiffUtil.getInstance().getAssetHistoryDiff(historyRow ,apiReq ,newDO, field, "AssetHistoryDiff", null, String.valueOf(secPkValues));
			}
			
			// Generated values are filled again so that the diff row's ID is available to the
			// mapping rows built below.
			newDO = DataAccessUtil.getInstance().fillGeneratedValues(newDO);
			for(int index=0;index<assetSubHistoryArray.length();index++) {
				JSONObject assetSubHistory = assetSubHistoryArray.getJSONObject(index);
				Long sub_history_id = assetSubHistory.getLong("sub_history_id");
				Object sec_pk_value = assetSubHistory.getString("sec_pk_value");
				// Mapping rows are added only when a diff row was produced; each one links one
				// sub-history row to that diff row together with its secondary key.
				if(CommonUtil.isValidLong(sub_history_id) && CommonUtil.isValid(assetHistoryDiffRow) ) {
					Row subhistoryRow = AssetSubHistoryDO.getInstance().getTempRow(sub_history_id);
					Row assetSubHistoryMappingRow = AssetSubHistoryUtil.getInstance().fillAssetSubHistoryMapping(subhistoryRow,assetHistoryDiffRow,sec_pk_value);
					newDO.addRow(assetSubHistoryMappingRow);
				}
			}
		}
	}
	/**
	 * transformHistoryDiffRow may return one JSONObject or a JSONArray, and each element becomes a
	 * separate entry appended to diff. isEncrypted is always false here.
	 */
	public void constructHistoryDiffJSON(String parentFieldDisplayName,String secPKValue, String fieldName, Object previousValue, Object currentValue,String operationName, JSONArray diff, Row diffrow) throws Exception
	{
		boolean isEncrypted = false;
		Object transformedObj = transformHistoryDiffRow(diffrow, operationName, fieldName, previousValue, currentValue, isEncrypted);
		
		if (transformedObj instanceof JSONObject) 
		{
			JSONObject dr = getJSONForDiffRow(((JSONObject) transformedObj).getString("COLUMNNAME"), ((JSONObject) transformedObj).opt("CURRENT_VALUE"), ((JSONObject) transformedObj).opt("PREV_VALUE"), diffrow);
			// Only entries that pass isValidJSONObject are annotated with the parent display name
			// and secondary key and then appended.
			if (CommonUtil.isValidJSONObject(dr)) 
			{
				dr = AssetHistoryDiffUtil.getInstance().appendParentDisplayName(diffrow,dr,parentFieldDisplayName,secPKValue);
				diff.put(dr);
			}
		}
		else if (transformedObj instanceof JSONArray) 
		{
			JSONArray tempArr = (JSONArray)transformedObj;
			for(int i = 0; i < tempArr.length(); i++) 
			{
				JSONObject tempObj = tempArr.getJSONObject(i);
				JSONObject dr = getJSONForDiffRow(tempObj.getString("COLUMNNAME"), tempObj.opt("CURRENT_VALUE"), tempObj.opt("PREV_VALUE"), diffrow);
				if (CommonUtil.isValidJSONObject(dr))
				{
					dr = AssetHistoryDiffUtil.getInstance().appendParentDisplayName(diffrow,dr,parentFieldDisplayName,secPKValue);
					diff.put(dr);
				}
			}
		}
	}
}
