/*
 * Records software asset history for entity requests in two phases. Before the write, a history
 * group is taken from the parent's navigation info, or else newly created, and is stored back into
 * the request's navigation info. After the write, the sub-request's queued events are filtered to
 * those needing history, and one AssetHistoryDiff row is built for this entity with its
 * concatenated secondary key values. One mapping row per collected sub-history id links back to
 * that diff row, and everything is added in one call. beforeDBEvent and afterDBEvent return early
 * for bulk requests, whose group and mapping work runs in the bulk initiation and completion hooks
 * instead.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetHistoryGroupBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDO;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryGroupUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryUtil;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryDO;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareAssetHistoryListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

		APIRequest apiRequest = event.request;

		if (!apiRequest.isBulkOperation()) {
			eventHandlingForAssetHistoryGroup(event);
		}
	}

	@Override
	@EntityListener.ListenerEvents({@EntityListener.ListenerEvent(eventType = EventType.DELETE, policyType = EntityListener.PolicyType.ALL),
			@EntityListener.ListenerEvent(eventType = EventType.UPDATE, policyType = EntityListener.PolicyType.ALL),
			@EntityListener.ListenerEvent(eventType = EventType.ADD, policyType = EntityListener.PolicyType.ALL)})
	public void bulkInitiationEvent(EntityEvent event) throws Exception {
		eventHandlingForAssetHistoryGroup(event);
	}

	private void eventHandlingForAssetHistoryGroup(EntityEvent event) throws Exception {

		APIRequest apiRequest = event.request;

		AssetHistoryGroupUtil assetHistoryGroupUtil = AssetHistoryGroupUtil.getInstance();

		AssetHistoryGroupBean assetHistoryGroupBean = null;

		// A parent's group is reused only when navigation info is present and the parent bean
		// yields a valid group. Otherwise a new group row is made.
		if (CommonUtil.isValid(AssetAPIRequestUtil.getNavigationInfo(apiRequest))) {
			assetHistoryGroupBean = assetHistoryGroupUtil.getHistoryGroupFromParentBean(apiRequest);
		}

		if (!CommonUtil.isValid(assetHistoryGroupBean)) {
			// create new History Group as there is no common navigationInfo
			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
			assetHistoryGroupBean = assetHistoryGroupUtil.addRow(dataObject, apiRequest);
		}

		// Storing the group in the navigation info lets the later history rows of this request
		// find the same group.
		if (CommonUtil.isValid(assetHistoryGroupBean)) {
			assetHistoryGroupUtil.setHistoryGroupInNavigationInfo(apiRequest, assetHistoryGroupBean);
		}
	}

	@Override
	@EntityListener.ListenerEvents({@EntityListener.ListenerEvent(eventType = EventType.DELETE, policyType = EntityListener.PolicyType.ALL),
			@EntityListener.ListenerEvent(eventType = EventType.UPDATE, policyType = EntityListener.PolicyType.ALL),
			@EntityListener.ListenerEvent(eventType = EventType.ADD, policyType = EntityListener.PolicyType.ALL)})
	public void bulkCompletionEvent(EntityEvent event) throws Exception {
		eventHandlingForAssetSubHistoryMapping(event);

	}

	/**
	 * For bulk operations the mapping is handled in bulkCompletionEvent instead.
	 */
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

		APIRequest apiRequest = event.request;

		if (!apiRequest.isBulkOperation()) {
			eventHandlingForAssetSubHistoryMapping(event);
		}
	}

	private void eventHandlingForAssetSubHistoryMapping(EntityEvent event) throws Exception {

		APIRequest apiRequest = event.request;

		// No need to log the HistoryDiff for Asset and it's children when Asset EO is deleted.

		APIRequest parentRequest = apiRequest.isSubRequest() ? ((APIRequest.SubApiRequest)apiRequest).getParentRequest(): null;

		// Besides a deleting parent, a parent bean flagged IS_FIRST_SCAN also produces no history
		// rows.
		if( ((parentRequest != null) && (parentRequest.operation == EntityOperation.DELETE) ) || ( event.getNavigationInfo().getParentBean().has("IS_FIRST_SCAN")) ){
			return;
		}

		// One DataObject gathers the history, diff and mapping rows so they are added together
		// below.
		DataObject newDO = ResourcesUtil.getInstance().constructDataObject();

		fillHistoryDiffRowForChild(apiRequest.entity, apiRequest, newDO);

		ResourcesUtil.getInstance().add(newDO);
	}

	private void fillHistoryDiffRowForChild(Entity entityObj, APIRequest apiReq, DataObject newDO) throws Exception {

		AssetHistoryUtil assetHistoryUtil = AssetHistoryUtil.getInstance();

		List<QEvent> events = assetHistoryUtil.getSubQEvents(apiReq);

		// Keep only the events that need history.
		List<QEvent> history_needed_events = assetHistoryUtil.getHistoryNeededEvents(events, entityObj, apiReq);

		// This diff row is populated only when at least one sub-history entry is collected.
		Row addedRow = AssetHistoryDO.getInstance().getParserInstance().getRow();

		Long groupID = null;

		if (!history_needed_events.isEmpty()) {

			JSONArray assetSubHistoryArray = new JSONArray();

			// getting sub_history_ids and sec_pk_value from history_needed_events.
			for (QEvent event : history_needed_events) {

				Entity eventEntity = event.getEntity();

				// Only events for the same entity as the request contribute sub-history entries.
				// The id comes from the current bean, or from the old bean when the record no
				// longer has a current one.
				if(eventEntity.getName().equals(entityObj.getName())) {
					EntityBeanObject currentSubBean = event.getBean();
					EntityBeanObject oldSubBean = event.getOldBean();
					Object currentSecPkValue = AssetHistoryDiffUtil.getInstance().getSecPkValueFromBean(currentSubBean, event.getNavInfo().getRefField());
					Object oldSecPkValue = AssetHistoryDiffUtil.getInstance().getSecPkValueFromBean(oldSubBean, event.getNavInfo().getRefField());
					Long sub_history_id = null;
					if(currentSubBean != null) {
						sub_history_id = currentSubBean.optLong("sub_history_id");

					}else if(oldSubBean != null) {
						sub_history_id = oldSubBean.optLong("sub_history_id");
					}
					if(CommonUtil.isValidLong(sub_history_id)) {
						// The key value prefers the current bean, then the old bean, then an empty
						// string, so each valid sub-history id still yields exactly one entry.
						if(CommonUtil.isValidString(currentSecPkValue)) {
							assetSubHistoryArray.put(new JSONObject().put("sub_history_id", sub_history_id).put("sec_pk_value", currentSecPkValue));
						}else if(CommonUtil.isValidString(oldSecPkValue)) {
							assetSubHistoryArray.put(new JSONObject().put("sub_history_id", sub_history_id).put("sec_pk_value", oldSecPkValue));
						}else {
							assetSubHistoryArray.put(new JSONObject().put("sub_history_id", sub_history_id).put("sec_pk_value", ""));
						}
					}

				}

				// groupID is overwritten on each pass, so the last event in the list decides it. A
				// dynamic descendant of base_asset_template uses the event's own group, and
				// anything else uses the request's group.
				Entity assetEntity = Entity.getByName("base_asset_template");

				if( AssetAPIRequestUtil.isDynamicEntity(eventEntity) && eventEntity.isDescendantOf(assetEntity) ){
					groupID = AssetHistoryGroupUtil.getInstance().getGroupID(event);
				}else{
					groupID = AssetHistoryGroupUtil.getInstance().getGroupID(apiReq);
				}
			}

			// An existing history row for the sub-request is reused. Otherwise one is added and
			// generated values are filled so that its new id can be read back.
			Long historyID = assetHistoryUtil.getHistoryIDForSub(apiReq);

			if (!CommonUtil.isValidLong(historyID)) {
				Row assetHistoryRow = assetHistoryUtil.addRow( apiReq, newDO);
				newDO = DataAccessUtil.getInstance().fillGeneratedValues( newDO);
				historyID = AssetHistoryDO.getInstance().getHistoryID(assetHistoryRow);
			}

			if (!assetSubHistoryArray.isEmpty()) {

				// All collected key values go into one diff row. On delete the string is passed in
				// the second-to-last slot; for other operations it goes in the last slot.
				String secPkValues = CommonUtil.getConcatenatedString(assetSubHistoryArray, "sec_pk_value");

				// filling record in AssetHistoryDiff table
				AssetHistoryDO.getInstance().setGroupID(groupID, addedRow);
				AssetHistoryDO.getInstance().setHistoryID(historyID, addedRow);
				Field field = apiReq.navigationInfo.getRefField();

				Row assetHistoryDiffRow = null;

				if (apiReq.operation == EntityOperation.DELETE) {
					assetHistoryDiffRow = AssetHistoryDiffUtil.getInstance().getAssetHistoryDiff(addedRow, apiReq, newDO, field, "AssetHistoryDiff", String.valueOf(secPkValues), null);
				} else {
					assetHistoryDiffRow = AssetHistoryDiffUtil.getInstance().getAssetHistoryDiff(addedRow, apiReq, newDO, field, "AssetHistoryDiff", null, String.valueOf(secPkValues));
				}

				// Filling generated values again gives the diff row its generated values before
				// the mapping rows are built from it.
				newDO = DataAccessUtil.getInstance().fillGeneratedValues(newDO);

				// One mapping row is made per collected entry. For example, entries {31, "A"} and
				// {32, ""} give two mapping rows pointing at the same diff row.
				for (int index = 0; index < assetSubHistoryArray.length(); index++) {

					JSONObject assetSubHistory = assetSubHistoryArray.getJSONObject(index);
					Long sub_history_id = assetSubHistory.getLong("sub_history_id");
					Object sec_pk_value = assetSubHistory.getString("sec_pk_value");

					if (CommonUtil.isValidLong(sub_history_id) && CommonUtil.isValid(assetHistoryDiffRow)) {
						Row subhistoryRow = AssetSubHistoryDO.getInstance().getTempRow(sub_history_id);
						Row assetSubHistoryMappingRow = AssetSubHistoryUtil.getInstance().fillAssetSubHistoryMapping(subhistoryRow, assetHistoryDiffRow, sec_pk_value);
						newDO.addRow(assetSubHistoryMappingRow);
					}
				}
			}
		}

	}
}
