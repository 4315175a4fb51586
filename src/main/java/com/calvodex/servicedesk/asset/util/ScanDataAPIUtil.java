/*
 * Serves the REST API side of asset scanning. getScanInfoLinks, called through processLinks, adds
 * a scan_now link to a computer's response. invokeModifyType and fillRefEntityIDs prepare and send
 * the asset changes a scan makes, using the API's convenience and get operations.
 * createEntityEventsFromQEvents collects the asset's own queued record changes from an update
 * request, and triggerSyncRuleForScan later hands those events to the data sync rules, so the
 * events must be collected before they can be replayed. throwFailure turns an unsuccessful request
 * into an SDPAPIException.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scan data of assets as the REST API serves it.
 */
public class ScanDataAPIUtil
{
	/**
	 * Built eagerly. The class has no instance fields, so one shared instance serves every caller.
	 */
	private static final ScanDataAPIUtil INSTANCE = new ScanDataAPIUtil();

	public static ScanDataAPIUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Adds to the scan_info response of a computer the link that scans it again (the scan page of
	 * WSInvokeScan for the asset); other assets get none.
	 */
	public void getScanInfoLinks(APIRequest apiRequest, JSONArray links)
	{
		Long assetId = apiRequest.entityId;
		// A request with no entity id adds nothing. Otherwise the asset's module, looked up from
		// its id, must be in the computer hierarchy.
		if (assetId != null && AssetModuleEntityUtil.getInstance().isComputerHierarchy(AssetDOUtil.getInstance().getEntityID(assetId)))
		{
			// The link is a GET to the scan page with the asset id as wsId. The caller's array is
			// changed in place.
			links.put(new JSONObject().put("name", "scan_now").put("href", "/WSInvokeScan.do?wsId=" + assetId).put("method", "get"));
		}
	}

	/** The asset's links with the scan links added (see getScanInfoLinks). */
	public JSONArray processLinks(APIRequest apiRequest, JSONArray links)
	{
		// Returns the same array it was given, with possibly one more item.
		getScanInfoLinks(apiRequest, links);
		return links;
	}

	/**
	 * A host whose virtualization platform was cleared hosts no scanned virtual machines any more:
	 * its VMInfo rows go.
	 */
	public void handleVMPlatformUpdate(Long resourceId)
	{
		// Deletes every VMInfo row of that host. A null or unknown id matches no row and removes
		// nothing.
		CoreDB.update("DELETE FROM VMInfo WHERE HOSTID = ?", resourceId);
	}

	/**
	 * Moves a scanned asset to the product type the scan found (the modify_type operation of the
	 * asset's present type), with its product and the scan's history; a refusal is thrown as the
	 * API's first error.
	 */
	public void invokeModifyType(DataObject entityDefinitions, Long productId, Long newTypeId, Long oldTypeId, Long resourceId, String reqPath, Map transientMap, JSONObject assetHistoryJson) throws Exception
	{
		// The operation targets the API name of the old type, because the asset is still stored
		// under it. The type id is resolved from the entity definitions passed in.
		String entityName = (String) entityDefinitions.getValue("EntityDefinition", "API_NAME", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), oldTypeId, QueryConstants.EQUAL));
		// Copied through its string form, so adding product and module below leaves the caller's
		// history JSON unchanged.
		JSONObject input = new JSONObject(assetHistoryJson.toString());
		input.put("product", new JSONObject().put("id", productId));
		input.put("module", new JSONObject().put("id", newTypeId));
		// Runs as the user set in the current thread's MDHThreadLocal.
		APIRequest request = SDPAPIUtil.invokeConvenienceOperation(entityName, new Long[]{resourceId}, reqPath, EntityOperation.UPDATE, input, MDHThreadLocal.getUserId(),
				true, true, "modify_type", null, true, false, transientMap, false);
		// A refused request becomes an exception here; nothing else reads the returned request.
		throwFailure(request);
	}

	/**
	 * Before a scan updates an asset: each record the scan sends again for a sub-record list the
	 * asset has (networks, ...) takes the id of the stored record at the same place, so the update
	 * changes it instead of adding another.
	 */
	public void fillRefEntityIDs(Long resourceId, JSONObject input, String apiName) throws Exception
	{
		// Both the entity lookup and the GET of the stored asset run first. If the entity is
		// unknown or the GET failed, the input is left as sent.
		Entity entity = Entity.getByName(apiName);
		APIRequest current = SDPAPIUtil.invokeGetAPI(apiName, resourceId, null, MDHThreadLocal.getUserId(), true, true, false, null);
		if (entity == null || !SDPAPIUtil.isAPICallSuccessfull(current))
		{
			return;
		}
		// The stored asset sits under the entity's name. If it is absent, no ids are filled.
		JSONObject stored = current.er.getResultJSON(EntityOperation.GET).optJSONObject(entity.getName());
		for (String key : input.keySet())
		{
			Field field = entity.getFieldByName(key);
			JSONArray sent = input.optJSONArray(key);
			JSONArray had = stored == null ? null : stored.optJSONArray(key);
			// Only collection fields that were sent as arrays and that the stored asset also has
			// are matched. Scalar fields and unknown keys are skipped.
			if (field == null || !field.isCollection() || sent == null || had == null)
			{
				continue;
			}
			// Records are matched by position only, up to the shorter array. With 3 stored
			// networks and 2 sent, sent[0] and sent[1] take the ids of stored[0] and stored[1],
			// and stored[2] is untouched. With 2 stored and 3 sent, sent[2] gets no id and is
			// added as new.
			for (int i = 0; i < sent.length() && i < had.length(); i++)
			{
				JSONObject record = sent.optJSONObject(i);
				JSONObject storedRecord = had.optJSONObject(i);
				// A sent record that already carries an id keeps it, so a caller can target a
				// specific stored record.
				if (record != null && storedRecord != null && !record.has("id") && storedRecord.has("id"))
				{
					record.put("id", storedRecord.get("id"));
				}
			}
		}
	}

	/**
	 * The record changes of a scan's asset add or update (the request's queued events of the asset
	 * itself), kept so that the sync rules run on them after the scan commits.
	 */
	public List<EntityEvent> createEntityEventsFromQEvents(APIRequest request)
	{
		List<EntityEvent> events = new ArrayList<>();
		for (QEvent queued : request.qEvents)
		{
			// Events queued for other entities by the same request are left out, and the check
			// compares entity names. A request with no entity yields an empty list.
			if (queued.getEntity() != null && request.entity != null && queued.getEntity().getName().equals(request.entity.getName()))
			{
				// Each event carries the bean before and after the change.
				events.add(new EntityEvent(request, queued.getOldBean(), queued.getBean(), null));
			}
		}
		return events;
	}

	/** Hands a committed scan's asset changes to the sync rules of the asset's module. */
	public void triggerSyncRuleForScan(List<EntityEvent> events) throws Exception
	{
		// Events run one at a time in list order; an exception from one skips the rest.
		for (EntityEvent event : events)
		{
			DataSyncUtil.getInstance().handleModuleCRUDListener(event);
		}
	}

	/**
	 * Uses the error code and JSON of the first message in the first message group. If there are
	 * no messages, a bare SDPAPIException with code 4004 is thrown.
	 */
	private static void throwFailure(APIRequest request) throws SDPAPIException
	{
		if (SDPAPIUtil.isAPICallSuccessfull(request))
		{
			return;
		}
		List<EntityMessages> messages = request.er.getMessages();
		if (!messages.isEmpty() && !messages.get(0).getMessages().isEmpty())
		{
			Message first = messages.get(0).getMessages().get(0);
			throw new SDPAPIException(first.getErrorCode(), first.getMessageJSON());
		}
		throw new SDPAPIException(4004);
	}
}
