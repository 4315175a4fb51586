/*
 * Two paths feed the same sync step. handleModuleCRUDListener publishes each add, update or delete
 * of a covered record as a message. The consumer then calls consumeMQueueData, which reads the
 * source module, user and instance from a per-thread JSONObject filled by the set methods;
 * handleRunThroughFilter instead lists the source records page by page. Both end in syncRecord,
 * which builds the destination input from same-named fields, adds or updates the copy through
 * write and stores a new link, while deleteCopy removes a copy's link and, if the rule says so,
 * the copy. The per-thread map also lets isReqFromDataSync recognise internal calls made while a
 * sync runs.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data sync: the enabled rules (DataSync) copy the records of a source module into the destination
 * module, field by field of the same name, and keep the link between the two records
 * (EntityInstanceAssociation: INSTANCE_ID/ENTITY_ID the copy, ASSOCIATED_INSTANCE_ID/
 * ASSOCIATED_ENTITY_ID the source record). A change of a source record is queued on the topic
 * DataSync (consumed by SyncConsumer); a rule's run-through syncs the existing records.
 */
public class DataSyncUtil
{
	private static final Logger LOGGER = Logger.getLogger("SyncRule");
	public static final String TOPIC = "DataSync";
	private static final String LINK = "EntityInstanceAssociation";
	/**
	 * The run-through lists records 100 at a time, and a page shorter than this ends the loop.
	 */
	private static final int PAGE = 100;
	private static final DataSyncUtil INSTANCE = new DataSyncUtil();

	/** The message being consumed, by thread. */
	private final Map<Long, JSONObject> currentSyncObject = new ConcurrentHashMap<>();

	public static DataSyncUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Queues a record change of an entity that sync rules cover; the consumer is subscribed on the
	 * first change.
	 */
	public void handleModuleCRUDListener(EntityEvent event) throws Exception
	{
		Long entityId = CustomModuleUtil.getEntityID(event.getEntity().getName());
		// A source without an enabled rule is left alone: nothing is published and no consumer is
		// subscribed.
		if (getSyncRules(entityId).isEmpty())
		{
			return;
		}
		boolean delete = event.request.operation == EntityOperation.DELETE;
		// After a delete only the old bean still holds the record, so that one is sent; otherwise
		// the record as saved is sent.
		JSONObject bean = delete ? event.old_ro_beanobj : event.new_beanobj;
		// The bean is copied through its text form, so the message holds a separate JSONObject;
		// helpdesk and userid travel with the message for the consumer.
		JSONObject message = new JSONObject().put("helpdesk", MDHThreadLocal.getHelpdesk()).put("userid", event.request.userId)
			.put("source_module", entityId).put("operation", event.request.operation.name()).put("currentbean", new JSONObject(bean.toString()));
		// Runs before the publish; because consumer is static, the subscription happens only once
		// per process.
		subscribeConsumer();
		Messenger.publish(TOPIC, new JSONArray().put(message));
	}

	private static MessageListener consumer;

	/**
	 * Making the method synchronized around the null check stops two first changes on different
	 * threads from each subscribing a consumer.
	 */
	private static synchronized void subscribeConsumer() throws Exception
	{
		if (consumer == null)
		{
			// The consumer is created by reflection from its class name through its no-argument
			// constructor; if that fails, this call throws and the publish does not happen.
			consumer = (MessageListener) Class.forName("com.calvodex.sdpod.v3api.utils.SyncConsumer").getDeclaredConstructor().newInstance();
			Messenger.subscribe(TOPIC, consumer, true, null);
		}
	}

	public boolean isSyncRuleExistsForEntity(String entityName) throws Exception
	{
		// A null entity id gives an empty rule list and so false.
		return !getSyncRules(CustomModuleUtil.getEntityID(entityName)).isEmpty();
	}

	/** The enabled sync rules of a source module. */
	private List<Row> getSyncRules(Long sourceEntityId) throws Exception
	{
		List<Row> rules = new ArrayList<>();
		if (sourceEntityId != null)
		{
			// Only enabled rules of this source count; disabled rules neither trigger queueing nor
			// run.
			Criteria c = new Criteria(Column.getColumn("DataSync", "SOURCE_ENTITY_ID"), sourceEntityId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("DataSync", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
			DataObject dobj = DataAccess.get("DataSync", c);
			for (Iterator it = dobj.getRows("DataSync"); it.hasNext();)
			{
				rules.add((Row) it.next());
			}
		}
		return rules;
	}

	public void initCurrentSyncObject()
	{
		// Starts an empty context for this thread, keyed by thread id, which the set methods fill
		// before consumeMQueueData reads it.
		currentSyncObject.put(Thread.currentThread().getId(), new JSONObject());
	}

	public void resetCurrentSyncObject()
	{
		// Must be called once the message is handled; otherwise a reused thread keeps its entry,
		// and isReqFromDataSync keeps treating that thread's internal calls as sync calls.
		currentSyncObject.remove(Thread.currentThread().getId());
	}

	private JSONObject current()
	{
		// Creates the entry on demand, so a set call works without initCurrentSyncObject and also
		// makes isReqFromDataSync true for this thread.
		return currentSyncObject.computeIfAbsent(Thread.currentThread().getId(), k -> new JSONObject());
	}

	public void setSourceModuleID(long sourceModuleID)
	{
		current().put("source_module", sourceModuleID);
	}

	public void setHelpdeskID(Long helpdeskID)
	{
		current().put("helpdesk", helpdeskID);
	}

	public void setUserID(Long userID)
	{
		current().put("userid", userID);
	}

	public void setInstanceID(long instanceID)
	{
		current().put("instance", instanceID);
	}

	/**
	 * Applies every enabled rule of the message's source module to its record: the copy is added,
	 * updated, or (after a delete, when the rule says so) deleted with its link.
	 */
	public void consumeMQueueData(JSONObject message) throws Exception
	{
		// The source module and instance come from the per-thread context, not from the message;
		// getLong throws if setSourceModuleID was not called first, or, for a delete,
		// setInstanceID.
		JSONObject cur = current();
		long sourceModule = cur.getLong("source_module");
		// optLong gives 0 when userid is missing, and that 0 becomes null, so the writes run with
		// a null user id.
		Long userId = cur.optLong("userid") == 0 ? null : cur.optLong("userid");
		// A message whose operation is anything other than DELETE, or that has no operation, is
		// handled as an add or update.
		boolean delete = EntityOperation.DELETE.name().equals(message.optString("operation"));
		for (Row rule : getSyncRules(sourceModule))
		{
			if (delete)
			{
				deleteCopy(rule, cur.getLong("instance"), userId);
			}
			else
			{
				// The whole current bean is the record, and its id becomes the source instance id
				// used for the link.
				syncRecord(rule, message.getJSONObject("currentbean"), userId);
			}
		}
	}

	/**
	 * Runs a rule over the records of its source module from startIndex on (1-based), a page at a
	 * time.
	 */
	public void handleRunThroughFilter(Long userID, Long ruleID, int startIndex, Long jobID) throws Exception
	{
		// getRow gives null when no rule has this id, which the check below handles.
		Row rule = DataAccess.get("DataSync", new Criteria(Column.getColumn("DataSync", "DATASYNC_ID"), ruleID, QueryConstants.EQUAL)).getRow("DataSync");
		if (rule == null || !Boolean.TRUE.equals(rule.get("IS_ENABLED")))
		{
			// A rule that is missing or was disabled after queueing ends the job quietly instead
			// of failing it.
			LOGGER.log(Level.INFO, "Sync rule {0} of job {1} is missing or disabled", new Object[]{ruleID, jobID});
			return;
		}
		Entity source = Entity.getByName(CustomModuleUtil.getEntityName(rule.getLong("SOURCE_ENTITY_ID")));
		// Start indexes below 1 are raised to 1, and each pass moves on by PAGE, giving 1, 101,
		// 201 and so on.
		for (int index = Math.max(startIndex, 1);; index += PAGE)
		{
			JSONObject listInfo = new JSONObject().put("start_index", index).put("row_count", PAGE);
			APIRequest list = SDPAPIUtil.invokeListAPICall(source.getName(), listInfo, null, userID, true, false);
			if (!SDPAPIUtil.isAPICallSuccessfull(list))
			{
				// A failed list stops the run with the API's result text; records synced on
				// earlier pages stay synced.
				throw new IllegalStateException("Cannot list " + source.getName() + ": " + list.result.getResultJSON(EntityOperation.GET));
			}
			JSONArray records = list.result.getResultJSON(EntityOperation.GET).optJSONArray(source.getPluralName());
			// A missing array counts as an empty page.
			for (int i = 0; records != null && i < records.length(); i++)
			{
				syncRecord(rule, records.getJSONObject(i), userID);
			}
			// A short or missing page is the last one; a page of exactly 100 records triggers one
			// more call, which comes back short or empty.
			if (records == null || records.length() < PAGE)
			{
				return;
			}
		}
	}

	/** The link row of a source record under a rule, or null. */
	private Row getLink(Row rule, Long sourceInstanceId) throws Exception
	{
		// Matching on both modules as well as the source id keeps apart the copies one source
		// record has under different destination modules.
		Criteria c = new Criteria(Column.getColumn(LINK, "ASSOCIATED_INSTANCE_ID"), sourceInstanceId, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn(LINK, "ASSOCIATED_ENTITY_ID"), rule.get("SOURCE_ENTITY_ID"), QueryConstants.EQUAL))
			.and(new Criteria(Column.getColumn(LINK, "ENTITY_ID"), rule.get("DESTINATION_ENTITY_ID"), QueryConstants.EQUAL));
		return DataAccess.get(LINK, c).getRow(LINK);
	}

	private void syncRecord(Row rule, JSONObject record, Long userId) throws Exception
	{
		// getLong throws if the record has no id; in a run-through this also stops every later
		// record.
		Long sourceId = record.getLong("id");
		Entity destination = Entity.getByName(CustomModuleUtil.getEntityName(rule.getLong("DESTINATION_ENTITY_ID")));
		JSONObject input = new JSONObject();
		for (Field f : destination.getFields())
		{
			// Copies only fields that are present in the record and writable in the destination,
			// skipping identifier, read-only and internal fields.
			if (record.has(f.getName()) && !f.isIdentifier() && !f.isReadOnly() && !f.isInternal())
			{
				input.put(f.getName(), record.get(f.getName()));
			}
		}
		Row link = getLink(rule, sourceId);
		Long copyId = link != null ? link.getLong("INSTANCE_ID") : null;
		// With a link the copy is updated under its id; without one a new copy is added with no
		// id.
		APIRequest request = write(APIRequest.getInstance(new InputData(input, destination, copyId), null, true, link != null ? EntityOperation.UPDATE : EntityOperation.ADD, false, userId));
		if (!SDPAPIUtil.isAPICallSuccessfull(request))
		{
			// Throws before any link is written, so a failed add leaves no link and the next sync
			// of the record tries the add again.
			throw new IllegalStateException("Sync of " + sourceId + " into " + destination.getName() + " failed: " + request.er.getResultJSON(request.operation));
		}
		if (link == null)
		{
			Row row = new Row(LINK);
			// The new copy's id is read from the write result; the link is what makes later syncs
			// of this source update the copy instead of adding another.
			row.set("INSTANCE_ID", ((JSONObject) request.er.getData()).getLong("id"));
			row.set("ENTITY_ID", rule.get("DESTINATION_ENTITY_ID"));
			row.set("ASSOCIATED_INSTANCE_ID", sourceId);
			row.set("ASSOCIATED_ENTITY_ID", rule.get("SOURCE_ENTITY_ID"));
			DataObject dobj = new WritableDataObject();
			dobj.addRow(row);
			DataAccess.add(dobj);
		}
	}

	/** Serves the copy's add or update as an internal call, through the in-process API pipeline. */
	protected APIRequest write(APIRequest request)
	{
		// Every add and update of a copy passes through this one method, which a subclass can
		// override.
		return SDPAPIUtil.execute(request);
	}

	private void deleteCopy(Row rule, Long sourceId, Long userId) throws Exception
	{
		Row link = getLink(rule, sourceId);
		// A source record without a copy under this rule has nothing to remove.
		if (link == null)
		{
			return;
		}
		// The copy is deleted only when the rule says so; the link row is removed in every case,
		// so a kept copy stays on as an unlinked record.
		if (Boolean.TRUE.equals(rule.get("DELETE_LINKED_INSTANCE")))
		{
			SDPAPIUtil.invokeDeleteAPI(CustomModuleUtil.getEntityName(rule.getLong("DESTINATION_ENTITY_ID")), link.getLong("INSTANCE_ID"), null, userId, true, false, false, null);
		}
		// The link is deleted by its own key, INSTANCEMAPPINGID.
		DataAccess.delete(new Criteria(Column.getColumn(LINK, "INSTANCEMAPPINGID"), link.get("INSTANCEMAPPINGID"), QueryConstants.EQUAL));
	}

	/**
	 * The records linked to an instance in the other portals of an ESM directory, by portal. ESM
	 * directories (several portals) are not part of the single-site edition.
	 */
	public HashMap<Long, HashMap<String, Long>> getLinkedInstanceDataAcrossAllPortal(Long instanceId, Long entityId)
	{
		throw new UnsupportedOperationException("ESM directories are not part of the single-site edition");
	}

	/** Whether the request is one the running data sync makes (an internal call on its thread). */
	public boolean isReqFromDataSync(APIRequest apiRequest)
	{
		// True only while this thread has a context (between init and reset, or after any set
		// call) and the request is internal; a user's own request on that thread does not count.
		return apiRequest != null && apiRequest.isInternalCall() && currentSyncObject.containsKey(Thread.currentThread().getId());
	}

	/** The record that a record of a module is linked to: linked_entity and linked_instance ids (empty when none). */
	public JSONObject getLinkedInstanceData(Long instanceId, Long entityId)
	{
		JSONObject linked = new JSONObject();
		for (Object[] row : CoreDB.rows("SELECT ASSOCIATED_ENTITY_ID, ASSOCIATED_INSTANCE_ID FROM EntityInstanceAssociation WHERE INSTANCE_ID = ? AND ENTITY_ID = ?", instanceId, entityId))
		{
			// With several link rows the last one read wins; with none the object stays empty.
			linked.put("linked_entity", row[0]).put("linked_instance", row[1]);
		}
		return linked;
	}

	/**
	 * Queues the run of a rule over the existing records of its source module as a one-time job
	 * (DataSyncOneTimeJob), tracked in SyncRunThroughJobDetails until the job ends; the id of the
	 * tracking row.
	 */
	public Long queueRunThroughJob(Long ruleID, Long userID) throws Exception
	{
		// The tracking row is created first so that its JOBID can go into the job input.
		Long jobID = CoreDB.insert("INSERT INTO SyncRunThroughJobDetails (JOBID) VALUES (nextval('SyncRunThroughJobDetails_SEQ')) RETURNING JOBID");
		// start_index 1 makes the job begin at the first record of the source module.
		JSONObject input = new JSONObject().put("rule_id", ruleID).put("initated_user", userID).put("start_index", 1).put("job_id", jobID);
		// The helpdesk is added only when the current thread has one.
		if (MDHThreadLocal.getHelpdesk() != null)
		{
			input.put("CURRENT_HELPDESKID", MDHThreadLocal.getHelpdesk());
		}
		com.calvodex.jobscheduler.JobQueue.addOneTimeJobToQueue(new com.calvodex.jobscheduler.JobInput(input), new com.calvodex.jobscheduler.JobInputObjectStore(), com.calvodex.jobscheduler.JobExecutorEnum.DATA_SYNC_ONE_TIME_JOB);
		return jobID;
	}

	/**
	 * Drops the sync rules whose source or destination is the module (a product type moved to the
	 * trash).
	 */
	public void deleteSyncRules(Long moduleId) throws Exception
	{
		// OR removes rules at either end, whether enabled or not.
		DataAccess.delete(new Criteria(Column.getColumn("DataSync", "SOURCE_ENTITY_ID"), moduleId, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("DataSync", "DESTINATION_ENTITY_ID"), moduleId, QueryConstants.EQUAL)));
	}

	/**
	 * A custom association is the open relationship between CIs whose type is chosen for each
	 * link (no module relationship, or one without a relationship type).
	 */
	public boolean isCustomAssociation(ModuleRelationship relationship)
	{
		return relationship == null || relationship.getAssociationType() == null;
	}

	/**
	 * The module relationships (ModuleRelationship) that apply to the module: those with the
	 * module or one of its parents at either end.
	 */
	public Criteria getModuleRelationshipCriteria(SDModuleDetail module)
	{
		List<Long> modules = CustomModuleUtil.getParentModules(module.getId());
		modules.add(module.getId());
		// The same id list covers both ends: for example, parent 2 and module 9 give
		// SOURCE_MODULEID IN (2, 9) OR DESTINATION_MODULEID IN (2, 9).
		return new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"), modules.toArray(), QueryConstants.IN)
			.or(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"), modules.toArray(), QueryConstants.IN));
	}

	/**
	 * The entities whose records a synced field may relate a CI to: the source modules of the
	 * data-sync rules, whose records are themselves synced.
	 */
	public ArrayList<String> getAllowedEntites()
	{
		// There is no IS_ENABLED condition, so sources of disabled rules are included; DISTINCT
		// lists a source used by several rules once, and the result is copied into a new
		// ArrayList.
		return new ArrayList<>(CoreDB.<String>column("SELECT DISTINCT e.API_NAME FROM DataSync d JOIN EntityDefinition e ON e.ENTITY_ID = d.SOURCE_ENTITY_ID ORDER BY e.API_NAME"));
	}
}
