/*
 * Pushes devices reported by integration services into asset or CI modules and keeps them linked.
 * handleModuleCRUDListener rewrites incoming device ids and sends deletions to deleteInstance or
 * handleDelinkAndStateUpdate. Otherwise it picks an enabled sync rule by identifier match, name
 * search or filter, and executeIntegrationRule applies that rule to create or update a record and
 * store the link in IntegrationEntityInstanceAssociation. Status, error, result, prob name and URL
 * are kept per thread in currentSyncObject, so initCurrentSyncObject and setProbName or
 * setServiceURL must run first on a thread, and resetCurrentSyncObject last. Relationship sync,
 * module and field creation, and cleanup reuse these lookups.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.IntegrationDeviceType;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.IntegrationFieldMapping;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import java.util.logging.Level;
import com.calvodex.sdpod.v3api.rule.Operation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.RegExUtils;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DeleteUtil;
import java.util.regex.Pattern;

public class IntegrationDataSyncUtil
{
	private static final  Logger LOGGER = Logger.getLogger("IntegrationDataSync");

	/**
	 * Created on first use by getInstance and then shared; per-call results are not kept in fields
	 * but in the per-thread entries of currentSyncObject.
	 */
	private static IntegrationDataSyncUtil util = null;

	/**
	 * Maps IntegrationSyncRuleConstants codes to the reason text saved with a failed device; it
	 * stays empty until getErrorCodeMap fills it on first use.
	 */
	private static final HashMap<Long, String> ERROR_CODEMAP = new HashMap<>();

	/**
	 * Creates the shared instance on the first call; later calls return that same object, so
	 * serviceColumnMap is built once.
	 */
	public static IntegrationDataSyncUtil getInstance()
	{
		if (util == null)
		{
			util = new IntegrationDataSyncUtil();
		}
		return util;
	}

	// Sync state per thread, keyed by the current thread's id
	private JSONObject currentSyncObject = new JSONObject();

	/**
	 * Per service name, the names of the three IntegrationEntityInstanceAssociation columns that
	 * hold that service's device id, device type id and action id. One association row stands for
	 * one destination record and may carry the columns of several services at once.
	 * isMappedToOtherThanCurrentService, checkIfOtherColumnsExist and preDeleteAction rely on that
	 * to choose between clearing one service's columns and deleting the row. The key spelling
	 * differs: instance_column and type_column are lower case, ACTION_ID_COLUMN is upper case.
	 */
	private HashMap<String,JSONObject> serviceColumnMap = null;

	private IntegrationDataSyncUtil()
	{
		// Registers the four known service names; the lookups that read this map by service name
		// cover only these four.
		serviceColumnMap = new HashMap<>();

		serviceColumnMap.put("OpManager", new JSONObject().put("instance_column", "OPM_INSTANCE_ID").put("type_column", "OPM_DEVICE_TYPE_ID").put("ACTION_ID_COLUMN", "OPM_ACTION_ID"));

		serviceColumnMap.put("UEM Products", new JSONObject().put("instance_column", "DC_INSTANCE_ID").put("type_column", "DC_DEVICE_TYPE_ID").put("ACTION_ID_COLUMN", "DC_ACTION_ID"));

		serviceColumnMap.put("Applications Manager", new JSONObject().put("instance_column", "APM_INSTANCE_ID").put("type_column", "APM_DEVICE_TYPE_ID").put("ACTION_ID_COLUMN", "APM_ACTION_ID"));

		serviceColumnMap.put("Site27_7", new JSONObject().put("instance_column", "SITE24_7_INSTANCE_ID").put("type_column", "SITE24_7_DEVICE_TYPE_ID").put("ACTION_ID_COLUMN", "SITE24_7_ACTION_ID"));
	}

	/**
	 * Fills the map on the first call, when it is empty. addSyncFailedDevice(JSONObject, Long,
	 * Long) reads the reason text from here, so a code that is not registered below gives a null
	 * reason.
	 */
	public static HashMap<Long, String> getErrorCodeMap()
	{
		if (ERROR_CODEMAP.isEmpty())
		{
			ERROR_CODEMAP.put(IntegrationSyncRuleConstants.RULE_NOT_AVAILBLE, "Integration rule is not available for source device type");
			ERROR_CODEMAP.put(IntegrationSyncRuleConstants.RULE_CRITERIA_NOT_MATCHING, "None of the integration rule is matching with device information");
			ERROR_CODEMAP.put(IntegrationSyncRuleConstants.UNKNOWN_ERROR, "Unknown error occur while processing the device information");
			ERROR_CODEMAP.put(IntegrationSyncRuleConstants.DELETE_NOT_CONFIGURED, "Delete instance is not configured for the service");
			ERROR_CODEMAP.put(IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE, "The device is not available in SDP");
			ERROR_CODEMAP.put(IntegrationSyncRuleConstants.SERVICE_NOT_ENABLED, "The service is not enabled for integration");
			ERROR_CODEMAP.put(IntegrationSyncRuleConstants.RELATIONSHIP_NOT_AVAILABLE, "No relationship is defined for the devices");
			ERROR_CODEMAP.put(IntegrationSyncRuleConstants.RELATIONSHIP_AVAILABLE, "Already relationship is available for the devices");
			ERROR_CODEMAP.put(IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_SUCCESS, "All relationships deleted");
			ERROR_CODEMAP.put(IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_FAILURE, "Error while deleting all relationships");
		}
		return ERROR_CODEMAP;
	}

	/**
	 * Reads every device type from the in-memory cache of the integration_device_type handler; the
	 * name, id, service and meta info lookups below filter this DataObject instead of querying the
	 * database.
	 */
	public DataObject getDeviceTypeDO() throws Exception
	{
		return ((CachedEntityHandler) Entity.getByName("integration_device_type").getHandlerInstance()).getFromCache();
	}

	/**
	 * Looks up the display NAME for a TYPE_ID in the cached device types; returns null when the
	 * cache has no IntegrationDeviceType table.
	 */
	public String getDeviceTypeName(Long id) throws Exception
	{
		DataObject deviceTypeDO = getDeviceTypeDO();
		if (deviceTypeDO != null && deviceTypeDO.containsTable("IntegrationDeviceType"))
		{
			Row row = deviceTypeDO.getRow("IntegrationDeviceType", new Criteria(Column.getColumn("IntegrationDeviceType", "TYPE_ID"), id, QueryConstants.EQUAL));
			return row.getString("NAME");
		}
		return null;
	}

	/**
	 * Matches DEVICE_TYPE and SERVICE_ID together, so the same device type key reported by two
	 * services resolves to two different ids. Returns null when no row matches, which
	 * handleModuleCRUDListener treats as a new device type.
	 */
	public Long getDeviceTypeID(String deviceName, Long serviceID) throws Exception
	{
		DataObject deviceTypeDO = getDeviceTypeDO();
		if (deviceTypeDO != null && deviceTypeDO.containsTable("IntegrationDeviceType"))
		{
			Criteria cri = new Criteria(Column.getColumn("IntegrationDeviceType", "DEVICE_TYPE"), deviceName, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceID, QueryConstants.EQUAL));
			Row row = deviceTypeDO.getRow("IntegrationDeviceType", cri);
			if (row != null)
			{
				return row.getLong("TYPE_ID");
			}
		}
		return null;
	}

	/**
	 * Creates a device type through the add API as the system user. metaInfo must hold device_type
	 * and name; the whole object is stored as meta_info, which getMetaInfo and isDifferentMetainfo
	 * later read. On failure the first message of the first entity message becomes the
	 * SDPAPIException text with code 4004, so the calling sync stops.
	 */
	public IntegrationDeviceType addDeviceType(Long serviceID, JSONObject metaInfo) throws Exception
	{
		JSONObject inputData = new JSONObject();
		inputData.put("service", new JSONObject().put("id", serviceID));
		inputData.put("device_type", metaInfo.getString("device_type"));
		inputData.put("name", metaInfo.getString("name"));
		inputData.put("meta_info", metaInfo);
		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("integration_device_type", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false), Boolean.valueOf(false));
		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
		{
			List<EntityMessages> ems = apiRequest.er.getMessages();
			String errormessage = "";
			// Only the first message is used; a response with several field errors reports just
			// one of them.
			if (ems != null && ems.get(0) != null)
			{
				EntityMessages em = ems.get(0);
				List<Message> msgList = em.getMessages();
				if (msgList != null && msgList.get(0) != null)
				{
					Message emsg = msgList.get(0);
					JSONObject msg = emsg.getMessageJSON();
					errormessage = "Field - " + msg.optString("field") + " :  Message - " + msg.optString("message") + " " + msg.optString("status_code");
				}
			}
			throw new SDPAPIException(errormessage, 4004);
		}
		// The created record is read back in the GET result shape and returned as the device type
		// bean, whose id, name and service getDefaultConfiguration then uses.
		JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
		return (IntegrationDeviceType) resultJSON.getJSONObject("integration_device_type");
	}

	/**
	 * Adds the type to integration_unknown_device_type, the list that isUnknownDeviceTypeAdded
	 * reads from cache; it marks a type for which no sync rule exists.
	 */
	public void addUnknownDeviceType(Long deviceTypeID) throws Exception
	{
		JSONObject inputData = new JSONObject();
		inputData.put("device_type", new JSONObject().put("id", deviceTypeID));
		SDPAPIUtil.invokeAddAPI("integration_unknown_device_type", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false), Boolean.valueOf(false));
	}

	public void addSyncFailedDevice(JSONObject deviceJSON, Long errorCode, Long deviceTypeID) throws Exception
	{
		// Converts the code to its reason text through getErrorCodeMap before recording.
		addSyncFailedDevice(deviceJSON, getErrorCodeMap().get(errorCode), deviceTypeID);
	}

	/**
	 * deviceJSON must carry id and name. Earlier failure rows for the same device id within the
	 * same service are deleted first, so a repeated failure replaces the old record instead of
	 * adding a second one. The new row stores the reason and the device type.
	 */
	public void addSyncFailedDevice(JSONObject deviceJSON, String errorMessage, Long deviceTypeID) throws Exception
	{
		deleteIntegrationRuleFailureForDevice(deviceJSON.getLong("id"), deviceTypeID);
		JSONObject inputData = new JSONObject();
		inputData.put("device_type", new JSONObject().put("id", deviceTypeID));
		inputData.put("device_id", deviceJSON.getLong("id"));
		inputData.put("name", deviceJSON.getString("name"));
		inputData.put("reason", errorMessage);
		SDPAPIUtil.invokeAddAPI("integration_sync_failure", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false), Boolean.valueOf(false));
	}

	/**
	 * Entry point for one add, update or delete report from a service. inputData is changed in
	 * place: validateAndPreprocessInputData turns its device ids into numeric ids before anything
	 * reads them. Deletes return one map per device from handleDelete or
	 * removeMappingAndHandleStateChange. Adds and updates return a single map built from the
	 * thread state that the called methods set.
	 */
	public List<HashMap<String, Object>> handleModuleCRUDListener(JSONObject inputData, Long serviceID) throws Exception
	{
		HashMap<String, Object> toReturnMap = new HashMap<>();
		validateAndPreprocessInputData(inputData, serviceID);
		if (inputData.has("to_be_deleted"))
		{
			HashMap<String, Object> serviceConf = getServiceConf(serviceID);
			// delete_instance decides what a deletion means. When true, the destination record is
			// removed unless another service also maps to it. When false, only this service's link
			// is dropped and, for asset sync, the record is moved to the configured asset state.
			if (((Boolean) serviceConf.get("delete_instance")).booleanValue())
			{
				return handleDelete(inputData, serviceID);
			}
			return removeMappingAndHandleStateChange(inputData, serviceID);
		}
		// meta_info.device_type is the key of the device type; meta_info is also what
		// handleMetainfoUpdate compares against the stored copy.
		String deviceTypeName = inputData.getJSONObject("meta_info").getString("device_type");
		Long deviceTypeID = getDeviceTypeID(deviceTypeName, serviceID);
		// Known type: refresh the stored meta info if it changed, then resolve and apply a rule.
		// This path takes no lock.
		if (deviceTypeID != null)
		{
			handleMetainfoUpdate(deviceTypeID, inputData);
			handleIntegrationRuleForDeviceType(deviceTypeID, inputData, serviceID);
		}
		else
		{
			// Look up again under the lock so a device type is added only once
			synchronized (this)
			{
				deviceTypeID = getDeviceTypeID(deviceTypeName, serviceID);
				if (deviceTypeID != null)
				{
					handleMetainfoUpdate(deviceTypeID, inputData);
					handleIntegrationRuleForDeviceType(deviceTypeID, inputData, serviceID);
				}
				else
				{
					handleNewDeviceType(inputData, serviceID);
				}
			}
		}

		// Reads what the deeper calls left in thread state: createLink sets the destination id and
		// bean, and invokeAPICall and handleSyncFailure set the status code. For example, a device
		// that matched no rule comes back with RULE_CRITERIA_NOT_MATCHING or RULE_NOT_AVAILBLE and
		// a null sdp_device_id.
		toReturnMap.put("status_code", getStatusCode());
		toReturnMap.put("sdp_device_id", getSDPDeviceID());
		toReturnMap.put("response", getSDPBean());
		// Resets the thread state to 2000 and nulls so the next report handled on this thread does
		// not see this one's results. Setting null removes the key, which makes the getters return
		// null.
		setStatusCode(2000L);
		setSDPDeviceID(null);
		setSDPBean(null);
		setErrorMsg(null);

		// A one-element list keeps the same shape as the delete paths, which return one map per
		// device.
		return Arrays.asList(new HashMap[] { toReturnMap });
	}

	/**
	 * Handles the first report of a device type. The type is created, then a rule is sought from
	 * the IntegrationDefaultConfiguration template for its service and name. Without a template, a
	 * name-to-name rule is generated only when the device carries a ciid or the
	 * AUTO_CONFIG_SYNC_RULE_FOR_INTEGRATION global setting is true (default false). Without any
	 * rule, the type is marked unknown and the device is recorded as failed with
	 * RULE_NOT_AVAILBLE, which also becomes the returned status.
	 */
	private void handleNewDeviceType(JSONObject inputData, Long serviceID) throws Exception
	{
		IntegrationDeviceType deviceTypeBean = addDeviceType(serviceID, inputData.getJSONObject("meta_info"));
		IntegrationSyncRule integrationRule = getDefaultConfiguration(deviceTypeBean);
		JSONObject deviceInfo = inputData.getJSONObject("device_info");
		boolean autoConfigSyncRuleForIntegration = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("AUTO_CONFIG_SYNC_RULE_FOR_INTEGRATION", "CMDB", "false"));
		if (integrationRule == null && (deviceInfo.has("ciid") || autoConfigSyncRuleForIntegration))
		{
			integrationRule = getDefaultConfigurationForCustomTypes(deviceTypeBean);
		}
		// The new rule is not applied directly; handleIntegrationRuleForDeviceType looks rules up
		// again through the list API, which returns only rules whose is_enabled is true.
		if (integrationRule != null)
		{
			handleIntegrationRuleForDeviceType(deviceTypeBean.getId(), inputData, serviceID);
		}
		else
		{
			addUnknownDeviceType(deviceTypeBean.getId());
			addSyncFailedDevice(deviceInfo, IntegrationSyncRuleConstants.RULE_NOT_AVAILBLE, deviceTypeBean.getId());
			setStatusCode(IntegrationSyncRuleConstants.RULE_NOT_AVAILBLE);
		}
	}

	/**
	 * Chooses how to apply a rule from the device's existing link for the current action. With no
	 * link, the rule is found by identifier, name or filter search. When the link has a different
	 * device type, a filter rule is chosen and the record is moved to that rule's module before
	 * being updated. When the link has the same type, the rule for this type and the record's
	 * current module is used. When no rule fits, handleSyncFailure records why.
	 */
	private void handleIntegrationRuleForDeviceType(Long deviceTypeID, JSONObject inputData, Long serviceID) throws Exception
	{
		JSONObject deviceInfoObj = inputData.getJSONObject("device_info");
		Long deviceID = deviceInfoObj.getLong("id");
		HashMap<String, Long> linkedDevice = getLinkedDevice(deviceID, serviceID);
		HashMap<String, Object> serviceConf = getServiceConf(serviceID);
		String syncTo = (String) serviceConf.get("sync_to");
		// For CI sync, a device that is not yet linked can name its CI directly through ciid. That
		// CI is adopted as the link when it exists and no other device of this service is already
		// linked to it.
		if (linkedDevice == null &&
				"cmdb".equals(syncTo))
		{
			// optLong yields 0 when ciid is missing, and the zero check below then skips adoption;
			// the CI type is looked up before that check.
			Long ciID = Long.valueOf(deviceInfoObj.optLong("ciid"));
			Long ciTypeID = CMDBApiUtil.getInstance().getEntityIDForCIID(ciID);
			if (ciID.longValue() != 0L)
			{
				if (ciTypeID != null)
				{
					if (!checkIfCILinkedWithOtherDevice(ciID, ciTypeID, serviceID))
					{
						// The built link uses the current device type, so it falls into the
						// same-type branch below and the CI is updated with the rule for this type
						// and the CI's module.
						linkedDevice = new HashMap<>();
						linkedDevice.put("instance_id", ciID);
						linkedDevice.put("entity_id", CMDBApiUtil.getInstance().getEntityIDForCIID(ciID));
						linkedDevice.put("device_type", deviceTypeID);
					}
				}
			}
		}
		IntegrationSyncRule integrationRule = null;
		if (linkedDevice == null)
		{
			// The same id is passed as the rule source and as the device type stored with the
			// link, since rules are keyed by device type.
			handleIntegrationRuleForSource(deviceTypeID, deviceInfoObj, serviceID, deviceTypeID);
		}
		else if (!linkedDevice.get("device_type").equals(deviceTypeID))
		{
			// The device type changed since it was linked, so a rule is picked by filter for the
			// new type. modifyType moves the record into that rule's module first, so the field
			// mapping is applied against the new module's fields.
			integrationRule = getSyncRuleBasedOnFilter(deviceTypeID, inputData.getJSONObject("device_info"));
			if (integrationRule == null)
			{
				handleSyncFailure(deviceTypeID, serviceID, deviceInfoObj);
				return;
			}
			modifyType(linkedDevice.get("instance_id"), linkedDevice.get("entity_id"), integrationRule.getDestinationModuleID(), serviceID, deviceInfoObj, integrationRule);
			executeIntegrationRule(integrationRule, deviceInfoObj, linkedDevice.get("instance_id"), serviceID, deviceTypeID);
		}
		else
		{
			// The rule must match both the device type and the module the linked record is in now;
			// a rule that targets another module is not considered here.
			integrationRule = getSyncRuleForSourceAndDestination(deviceTypeID, linkedDevice.get("entity_id"));
			if (integrationRule != null)
			{
				executeIntegrationRule(integrationRule, deviceInfoObj, linkedDevice.get("instance_id"), serviceID, deviceTypeID);
			}
			else
			{
				handleSyncFailure(deviceTypeID, serviceID, deviceInfoObj);
			}
		}
	}

	/**
	 * Reads the cached unknown device types and reports whether this type is already among them;
	 * handleSyncFailure uses it to avoid adding a type a second time.
	 */
	private Boolean isUnknownDeviceTypeAdded(Long deviceTypeID) throws Exception
	{
		DataObject dObj = ((CachedEntityHandler)Entity.getByName("integration_unknown_device_type").getHandlerInstance()).getFromCache();
		if (dObj != null && dObj.containsTable("IntegrationUnknownDeviceType"))
		{
			Row row = dObj.getRow("IntegrationUnknownDeviceType", new Criteria(Column.getColumn("IntegrationUnknownDeviceType", "TYPE_ID"), deviceTypeID, QueryConstants.EQUAL));
			if (row != null)
			{
				return  Boolean.valueOf(true);
			}
		}
		return  Boolean.valueOf(false);
	}

	/**
	 * Queries IntegrationDataSync directly for any rule with this source device type, enabled or
	 * not. handleSyncFailure uses the answer to tell "rules exist but none matched" from "no rule
	 * at all".
	 */
	private Boolean isRuleConfigured(Long deviceTypeID) throws Exception
	{
		DataObject dObj = DataAccessUtil.getInstance().get("IntegrationDataSync", new Criteria(Column.getColumn("IntegrationDataSync", "SOURCE_ENTITY_ID"), deviceTypeID, QueryConstants.EQUAL));
		if (dObj != null && dObj.containsTable("IntegrationDataSync"))
		{
			return  Boolean.valueOf(true);
		}
		return  Boolean.valueOf(false);
	}

	/**
	 * Finds the association row by this service's device id and device type columns and returns
	 * its instance and entity ids; a service name not listed here raises 4001 Unknown Service.
	 * Unlike the two-argument overload, it does not match the action id and does not return the
	 * device type.
	 */
	private HashMap<String, Long> getLinkedDevice(Long deviceID, Long deviceTypeID, Long serviceID) throws Exception
	{
		HashMap<String, Long> toReturnMap = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
		sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCEMAPPINGID"));
		sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"));
		sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"));
		String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		Criteria cri = null;
		if ("OpManager".equals(serviceName))
		{
			cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "OPM_INSTANCE_ID"), deviceID, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "OPM_DEVICE_TYPE_ID"), deviceTypeID, QueryConstants.EQUAL));
		}
		else if ("UEM Products".equals(serviceName))
		{
			cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "DC_INSTANCE_ID"), deviceID, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "DC_DEVICE_TYPE_ID"), deviceTypeID, QueryConstants.EQUAL));
		}
		else if ("Applications Manager".equals(serviceName))
		{
			cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "APM_INSTANCE_ID"), deviceID, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "APM_DEVICE_TYPE_ID"), deviceTypeID, QueryConstants.EQUAL));
		}
		else if ("Site27_7".equals(serviceName))
		{
			cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "SITE24_7_INSTANCE_ID"), deviceID, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "SITE24_7_DEVICE_TYPE_ID"), deviceTypeID, QueryConstants.EQUAL));
		}
		else
		{
			throw new SDPAPIException("Unknown Service", 4001);
		}
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj != null && dObj.containsTable("IntegrationEntityInstanceAssociation"))
		{
			toReturnMap = new HashMap<>();
			Row row = dObj.getFirstRow("IntegrationEntityInstanceAssociation");
			toReturnMap.put("instance_id", row.getLong("INSTANCE_ID"));
			toReturnMap.put("entity_id", row.getLong("ENTITY_ID"));
		}
		return toReturnMap;
	}

	/**
	 * Builds list_info for integration_sync_rule: enabled rules of the source device type,
	 * optionally narrowed to one destination module, 100 per page and sorted by index ascending,
	 * so the order set by applyReorder decides which rule wins. start_index is 1-based, so pages
	 * start at 1, 101, 201 and so on.
	 */
	private JSONObject getSearchCriteriaForSyncRule(Long sourceModuleID, Long destinationModuleID, int start_index)
	{
		JSONArray searchArray = new JSONArray();
		JSONObject jObj = new JSONObject();
		jObj.put("field", "source_module");
		jObj.put("condition", "is");
		jObj.put("value", sourceModuleID);
		jObj.put("logical_operator", "and");
		searchArray.put(jObj);
		if (destinationModuleID != null)
		{
			jObj = new JSONObject();
			jObj.put("field", "destination_module");
			jObj.put("condition", "is");
			jObj.put("value", destinationModuleID);
			jObj.put("logical_operator", "and");
			searchArray.put(jObj);
		}
		JSONObject searchObj = new JSONObject();
		searchObj.put("row_count", Integer.valueOf(100));
		searchObj.put("sort_field", "index");
		searchObj.put("sort_order", "asc");
		searchObj.put("start_index", Integer.valueOf(start_index));
		// The enabled filter is the parent criterion, and the source and destination conditions
		// are its children.
		searchObj.put("search_criteria", (new JSONObject()).put("field", "is_enabled").put("condition", "is").put("value", "true").put("children", searchArray));
		return searchObj;
	}

	/**
	 * Returns the first enabled rule, by index, for this source and destination pair, or null.
	 * Only the first page is read, which is enough because only its first entry is used.
	 */
	private IntegrationSyncRule getSyncRuleForSourceAndDestination(Long sourceModuleID, Long destinationModuleID) throws Exception
	{
		JSONObject listInfo = getSearchCriteriaForSyncRule(sourceModuleID, destinationModuleID,  1);
		Long serviceID  = getServiceID(sourceModuleID);
		JSONObject inputData = new JSONObject().put("list_info", listInfo);
		// The rule list is requested under the device type's service, found through getServiceID.
		inputData.put("service", new JSONObject().put("id", serviceID));
		APIResult apiResult = SDPAPIUtil.invokeListAPICall("integration_sync_rule", inputData, null, null, null, ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(false), Boolean.valueOf(false), null, null, null, Boolean.valueOf(false)).result;
		JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
		JSONArray syncRuleArray = (JSONArray) resultJSON.get("integration_sync_rules");
		if (syncRuleArray.length() > 0)
		{
			IntegrationSyncRule syncRule = (IntegrationSyncRule) syncRuleArray.getJSONObject(0);
			return syncRule;
		}
		return null;
	}

	private void handleIntegrationRuleForSource(Long sourceModuleID, JSONObject currentBean, Long serviceID, Long deviceTypeID) throws Exception
	{
		IntegrationSyncRule integrationRule = null;
		Long destinationDeviceID = null;

		// Try the identifier match first, then the name search, then the rule filters
		HashMap hashMap = getSyncRuleBasedOnIdentifier(sourceModuleID, currentBean);
		if (hashMap != null)
		{
			// An identifier or name match gives both a rule and an existing destination record, so
			// executeIntegrationRule updates that record.
			integrationRule = (IntegrationSyncRule) hashMap.get("integration_sync_rule");
			destinationDeviceID = Long.valueOf(hashMap.get("instance_id").toString());
		}
		else
		{
			hashMap = getSyncRuleBasedOnNameSearch(sourceModuleID, currentBean);

			if (hashMap == null)
			{
				// A filter match gives a rule but no record, leaving destinationDeviceID null, so
				// executeIntegrationRule creates a new one.
				integrationRule = getSyncRuleBasedOnFilter(sourceModuleID, currentBean);
			}
			else
			{
				integrationRule = (IntegrationSyncRule) hashMap.get("integration_sync_rule");
				destinationDeviceID = Long.valueOf(hashMap.get("instance_id").toString());
			}
		}
		if (integrationRule != null)
		{
			executeIntegrationRule(integrationRule, currentBean, destinationDeviceID, serviceID, deviceTypeID);
		}
		else
		{
			handleSyncFailure(sourceModuleID, serviceID, currentBean);
		}
	}

    /**
     * Applies one rule to one device. It refreshes the rule, builds the destination bean from the
     * device name and the field mappings, then updates the given record or creates one, and on
     * success links the device to it. On failure the thread's error message is moved into a sync
     * failure record and thrown as 4004, which ends the report.
     */
    private void executeIntegrationRule(IntegrationSyncRule integrationRule,JSONObject currentBean, Long destinationDeviceID,Long serviceID,Long deviceTypeID)
            throws Exception
    {
        // Runs first so the mappings are current before use. Fields dropped from the device type's
        // meta info are removed, and when the service allows adding attributes, newly reported
        // fields get module fields and mappings in this same sync.
        integrationRule = updateIntegrationSyncRule(integrationRule);
        SDModuleDetail destinationModule = CustomModuleUtil.getModuleDetails(integrationRule.getDestinationModuleID());
        Entity destinationEntity = Entity.getByName(destinationModule.getName());

        // Starts from a bean holding only the device name, then layers the mapped fields on top.
        EntityBeanObject inputBean = constructInputData(destinationEntity,currentBean);
        inputBean = copyDataForFieldMapping(inputBean, destinationEntity, currentBean, integrationRule);

        EntityBeanObject bean = null;
        if(destinationDeviceID != null)
            bean = updateInstance(destinationEntity,inputBean,destinationDeviceID,serviceID);
        else
            bean = createInstance(destinationEntity, inputBean,serviceID);

        if(bean != null) {
            createLink(currentBean.getLong("id"),bean,serviceID,deviceTypeID);
        }
        else {
            // invokeAPICall sets this message when the API reports an error; when it failed by
            // catching an exception it sets none, and the message here is null. It is cleared
            // before recording so a later call on this thread does not see it.
            String currentErrorMsg = getErrorMsg();
            setErrorMsg(null);

            addSyncFailedDevice(currentBean,currentErrorMsg,deviceTypeID);
            throw  new SDPAPIException(currentErrorMsg, 4004);
        }
    }

    /**
     * Records that a device of this service is synced into a destination record. Rows are keyed by
     * destination INSTANCE_ID and ENTITY_ID: an existing row keeps other services' columns and has
     * only this service's three columns overwritten; otherwise a new row is added. Afterwards the
     * device's failure record is cleared, and the destination id and bean are put into thread
     * state for the response.
     */
    private void createLink(Long sourceId, EntityBeanObject bean, Long serviceID,Long deviceTypeID) throws Exception{
        Long destinationID = bean.getId();
        Long destinationEntityID = bean.getJSONObject("module").getLong("id");
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        // The action id comes from getServiceConf, which picks the action by this thread's prob
        // name or URL; the two-argument getLinkedDevice later finds the link by this same id.
        final Long serviceActionId = getServiceActionId(serviceID);

        Criteria cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"),destinationID,QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"),destinationEntityID,QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get("IntegrationEntityInstanceAssociation",cri);
        Row row = null;
        Boolean isAdd =true;
        if(dObj != null && dObj.containsTable("IntegrationEntityInstanceAssociation")){
            row = dObj.getFirstRow("IntegrationEntityInstanceAssociation");
            isAdd = false;
        }else{
            row = new Row("IntegrationEntityInstanceAssociation");
            row.set("INSTANCE_ID",destinationID);
            row.set("ENTITY_ID",destinationEntityID);
        }

        // A service name outside these four sets no service columns on the row.
        if ("OpManager".equals(serviceName)) {
            row.set("OPM_INSTANCE_ID",sourceId);
            row.set("OPM_DEVICE_TYPE_ID",deviceTypeID);
            row.set("OPM_ACTION_ID",serviceActionId);
        }
        else if ("Applications Manager".equals(serviceName)) {
            row.set("APM_INSTANCE_ID",sourceId);
            row.set("APM_DEVICE_TYPE_ID",deviceTypeID);
            row.set("APM_ACTION_ID",serviceActionId);
        }
        else if ("UEM Products".equals(serviceName)) {
        	row.set("DC_INSTANCE_ID",sourceId);
            row.set("DC_DEVICE_TYPE_ID",deviceTypeID);
            row.set("DC_ACTION_ID",serviceActionId);
        }
        else if ("Site27_7".equals(serviceName)) {
        	row.set("SITE24_7_INSTANCE_ID",sourceId);
            row.set("SITE24_7_DEVICE_TYPE_ID",deviceTypeID);
            row.set("SITE24_7_ACTION_ID",serviceActionId);
        }

        // Both cases go through the DataObject fetched above, so a single update call saves either
        // the insert or the change.
        if(isAdd){
            dObj.addRow(row);
        }else{
            dObj.updateRow(row);
        }

        DataAccessUtil.getInstance().update(dObj);
        // A successful sync clears the device's earlier failure record for this service.
        deleteIntegrationRuleFailureForDevice(sourceId, deviceTypeID);
        setSDPDeviceID(destinationID);
        setSDPBean(bean);
    }

    /**
     * Creates a record with the sync-rule flag set; no id is needed for ADD.
     */
    private EntityBeanObject createInstance(Entity destinationEntity,EntityBeanObject inputData,Long serviceID){
        return invokeAPICall(destinationEntity,inputData,EntityOperation.ADD,null,false,serviceID);
    }

    /**
     * Updates record destinationDeviceID with the sync-rule flag set.
     */
    private EntityBeanObject updateInstance(Entity destinationEntity,EntityBeanObject inputData, Long destinationDeviceID,Long serviceID){
        return invokeAPICall(destinationEntity,inputData,EntityOperation.UPDATE,destinationDeviceID,false,serviceID);
    }

    /**
     * Runs one ADD, UPDATE, DELETE or GET as the system user and returns the entity object from a
     * successful response, else null. The transient map passes the service name as data_from and
     * asks the API layer to skip layout validation; fromIntegrationRule is added unless
     * skipFromSyncRule is true. On an error status, the first message is logged, put into thread
     * state with the status code, and written to the system log. Exceptions are logged and end in
     * null without setting an error message.
     */
    private EntityBeanObject invokeAPICall(Entity entity, EntityBeanObject beanObj,EntityOperation operation,Long entityID,Boolean skipFromSyncRule,Long serviceID){
        APIRequest request = null;

        try {
            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
            final HashMap transientMap = new HashMap();
            if(!skipFromSyncRule) {
                transientMap.put("fromIntegrationRule", "true");
            }
            transientMap.put("skip_layout_validation", true);
            transientMap.put("data_from",serviceName);

            // Records in asset-category modules get history fields on add and update; DELETE and
            // GET carry no bean.
            if((operation == EntityOperation.ADD || operation == EntityOperation.UPDATE) && beanObj != null){
                SDModuleDetail sdmd = CustomModuleUtil.getModuleDetails(entity.getName());
                String category = sdmd.getCategoryName();
                if("asset".equals(category)){
                    updateInputForAssetHistory(beanObj, transientMap, serviceName);
                }
            }

            if (operation == EntityOperation.ADD) {
                request = SDPAPIUtil.invokeAddAPI(entity.getName(), null, beanObj, ServiceDeskUtil.getInstance().getSystemUser(), false,false, false,false, transientMap,false,false);
            } else if (operation == EntityOperation.UPDATE) {
                request = SDPAPIUtil.invokeUpdateAPI(entity.getName(), entityID, null, beanObj, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false,false, transientMap,false,false);
            } else if (operation == EntityOperation.DELETE) {
                request = SDPAPIUtil.invokeDeleteAPI(entity.getName(), entityID, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, transientMap);
            } else if (operation == EntityOperation.GET) {
                request = SDPAPIUtil.invokeGetAPI(entity.getName(), entityID, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, transientMap);
            }

            // The status of the final result is stored on success as well, so
            // handleModuleCRUDListener reports the API's own code for a normal create or update.
            if (request.er.getFinalStatus() == MessageType.SUCCESS) {
                JSONObject obj = request.result.er.getResultJSON(request.operation);
                JSONObject responseObj = obj.optJSONObject(entity.getName());
                setStatusCode((long)request.er.getFinalStatus().getStatusCode());
                // A success whose result has no object under the entity name also ends in null.
                // deleteInstance therefore judges a DELETE by the error message, not by the
                // returned value.
                if(responseObj != null)
                    return (EntityBeanObject) responseObj;
            }
            else {
                String errormessage = null;
                List<EntityMessages> ems = request.er.getMessages();
                if(ems != null && ems.get(0) != null) {
                    EntityMessages em = ems.get(0);
                    List<Message> msgList = em.getMessages();
                    if(msgList != null && msgList.get(0) != null) {
                        Message emsg = msgList.get(0);
                        JSONObject msg = emsg.getMessageJSON();
                        errormessage = "Field - " + msg.optString("field") + " :  " + "Message - " + msg.optString("message") + " " + msg.optString("status_code");
                    }
                }
                // For example, an UPDATE failing on a field gives "Unable to UPDATE instance for
                // entity :<name> : Message : - Field - <field> :  Message - <text> <code>".
                String errorMessage = "Unable to " + operation.name() + " instance for entity :" + entity.getName() + " : " + "Message : - " + errormessage;
                LOGGER.log(Level.INFO, errorMessage);

                setErrorMsg(errorMessage);
                setStatusCode((long)request.er.getFinalStatus().getStatusCode());
                ServiceDeskUtil.getInstance().populateSystemLog("integration_sync_rules", "-", errorMessage, "-", 2, 1);
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO, "Unable to add/update/delete instance for entity :" + entity.getName() + " : " + "Message :  " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Creates an empty bean of the destination entity and puts the device name into its name
     * field, or into title when the entity has no name field; a device {name: srv01} gives {name:
     * srv01}.
     */
    private EntityBeanObject constructInputData(Entity destinationEntity,JSONObject currentBean) throws Exception{
        EntityBeanObject toReturnBean = destinationEntity.getNewBeanObject();
        Field destinationPrimaryField = destinationEntity.getFieldByName("name");
        if(destinationPrimaryField == null)
            destinationPrimaryField = destinationEntity.getFieldByName("title");

        toReturnBean.put(destinationPrimaryField.getName(),currentBean.getString("name"));
        return toReturnBean;
    }

    /**
     * Copies each mapped source value into the bean. Mappings whose destination field does not
     * exist in the entity are skipped, as are values that are null or print as the text null.
     * Values for dynamic fields go inside their holder object and others go at the top level: a
     * dynamic field f with holder H ends up as {H: {f: value}}.
     */
    private EntityBeanObject copyDataForFieldMapping(EntityBeanObject inputData, Entity destinationEntity,JSONObject currentBean,IntegrationSyncRule syncRule)
            throws Exception
    {
        List<IntegrationFieldMapping> fieldMappingList = syncRule.getFieldMappingList();
        Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
        if(fieldMappingList != null && fieldMappingList.size() > 0){
            Field destinationField = null;
            String destinationHolderName=null;JSONObject jObj;Object sourceValue=null;
            for(IntegrationFieldMapping fieldMapping : fieldMappingList){
                destinationField = EntityFields.getFieldByName(destinationEntity,fieldMapping.getDestinationField());
                if(destinationField != null){
                    sourceValue = getSourceFieldValue(currentBean, fieldMapping.getSourceField(),0, destinationField,syncRule.canAddReferEntity(),systemUserId,syncRule.getSourceModuleID());
                    if(sourceValue != null && !"null".equals(sourceValue.toString())) {
                        if(destinationField.isDynamicField()){
                            destinationHolderName = ((DynamicField)destinationField).getUdfHolder().getName();
                            // The holder object is created once and reused, so several
                            // dynamic-field mappings collect in the same object.
                            if(!inputData.has(destinationHolderName)){
                                inputData.put(destinationHolderName, new JSONObject());
                            }
                            jObj = inputData.getJSONObject(destinationHolderName);
                            jObj.put(destinationField.getName(),sourceValue);
                            inputData.put(destinationHolderName,jObj);
                        } else {
                            inputData.put(destinationField.getName(),sourceValue);
                        }
                    }
                }
            }
        }
        return inputData;
    }

    /**
     * Resolves a dotted source key against the device JSON, one segment per recursion level: for
     * key a.b, index 0 reads a and, when that is not the last segment and not null, recurses into
     * it for b. A segment starting with pick_ names an object whose name is taken. At the last
     * segment, or as soon as a value is null, a non-collection reference field gets {id: ...} for
     * a found or newly created record, or {name: ...} when none could be resolved. Collection and
     * plain fields keep the raw value.
     */
    private Object getSourceFieldValue(JSONObject currentBean, String sourceKey,int index, Field field,Boolean canAddReferEntity,Long userId,Long sourceDeviceTypeID)
            throws Exception
    {
        String[] sourceKeys = sourceKey.split("\\.");
        String key = sourceKeys[index];
        Object sourceValue = null;
        if(key.startsWith("pick_")) {
            sourceValue = currentBean.getJSONObject(key).get("name");
        }
        else
        {
            sourceValue = currentBean.opt(key);
        }

        if ( index == ( sourceKeys.length - 1 ) || sourceValue == null || "null".equals(sourceValue.toString())) {
            if ( field.getRefEntity() != null && sourceValue != null )
            {
                if(!field.isCollection()){
                    Long refEntityId = getRefEntityId(field, sourceValue.toString());
                    // Creation is tried only when lookup by name found nothing and the rule allows
                    // adding referenced records; createRefEntityAndGetId creates only options and
                    // products.
                    if(refEntityId == null && canAddReferEntity){
                        JSONObject referEntityJSON = new JSONObject().put("name",sourceValue.toString());
                        Boolean isAssetFieldProductField = "asset".equals(CustomModuleUtil.getModuleDetails(field.getEntity().getName()).getCategoryName());
                        // A product needs a product type. For a field on an asset-category entity,
                        // that entity itself is used. Otherwise it is the asset module whose
                        // display name equals the device type name, or asset_computer for devices
                        // of the service named in the check. When no product type is found, the
                        // name alone is returned and nothing is created.
                        if("product".equals(field.getRefEntity().getName())){
                            Long entityID = CustomModuleUtil.getEntityID(field.getEntity().getName());
                            if(!isAssetFieldProductField){
                                String deviceTypeName = getDeviceTypeName(sourceDeviceTypeID);
                                entityID = AssetModuleEntityDOUtil.getInstance().getIDFromDisplayName(deviceTypeName);
                                if (IntegrationUtil.getInstance().getServiceID("Applications Manager").equals(getServiceID(sourceDeviceTypeID))) {
                                    entityID = CustomModuleUtil.getEntityID("asset_computer");
                                }
                            }

                            if(entityID == null)
                                return new JSONObject().put("name",sourceValue.toString());
                            referEntityJSON.put("all_product_type", new JSONObject().put("id", entityID));
                        }
                        refEntityId = createRefEntityAndGetId(field.getRefEntity(),field,referEntityJSON,userId);
                    }

                    // Unresolved references are sent by name, leaving the API to match or reject
                    // them.
                    if(refEntityId == null)
                        sourceValue = new JSONObject().put("name", sourceValue.toString());
                    else
                        sourceValue = new JSONObject().put("id", refEntityId);
                }else{
                    //Ignoring collection types
                }
            }
        }
        else {
            return getSourceFieldValue((JSONObject) sourceValue, sourceKey,index+1, field,canAddReferEntity,userId,sourceDeviceTypeID);
        }
        return sourceValue;
    }

    /**
     * Searches the referenced entity for a record whose name equals value, with the extra
     * conditions from getRuleToSearchReferEntity, and returns the first match's id or null. The
     * list result is read under the entity's API plural name.
     */
    private Long getRefEntityId(Field field,String value) throws Exception {
        Entity parentEntity = field.getEntity();
        Entity referEntity = field.getRefEntity();
        String refEntityPluralName = CustomModuleUtil.getModuleDetails(referEntity.getName()).getApiPluralName();
        field.getName();
        Long refEntityId = null;
        JSONObject criteriaObject = getRuleToSearchReferEntity(parentEntity, referEntity, "name", value,field);

        JSONObject inputData = new JSONObject();
        inputData.put("list_info",new JSONObject().put("search_criteria",criteriaObject));

        APIResult result = SDPAPIUtil.invokeListAPICall(referEntity.getName(), new JSONObject().put("search_criteria",criteriaObject), null, ServiceDeskUtil.getInstance().getSystemUser(), false, false).result;

        JSONObject resultJSON = result.getResultJSON(EntityOperation.GET);
        JSONArray resultArray = (JSONArray)resultJSON.get(refEntityPluralName);
        if(resultArray.length() > 0){
            // The id arrives as a string in list results, hence the parse.
            refEntityId = Long.parseLong((String) resultArray.getJSONObject(0).get("id"));
        }
        return refEntityId;
    }

    /**
     * Builds a name-equals criterion and returns null for an empty value. User references exclude
     * users whose status is RESIGNED. Option records are narrowed to the selectable field being
     * filled, using the dynamic field's id; if that lookup throws, the exception is ignored and
     * the criterion stays without the field condition.
     */
    private JSONObject getRuleToSearchReferEntity(Entity parentEntity, Entity referEntity, String fieldName, String value, Field field) {
        if(value.isEmpty()) {
            return null;
        }
        JSONObject search = RuleParser.getCriteriaObject(fieldName, value, QueryConstants.EQUAL);
        if("user".equals(referEntity.getName())) {
            RuleParser.combine(search, RuleParser.getCriteriaObject("status", "RESIGNED", QueryConstants.NOT_EQUAL), " AND ".trim());
        }
        try {
            if(referEntity.getName().equals("option") || referEntity.isDescendantOf(Entity.getByName("option"))){
                Long selectableFieldId = ((DynamicField)EntityFields.getFieldByName(parentEntity, field.getName())).getId();
                RuleParser.combine(search, RuleParser.getCriteriaObject("field", selectableFieldId, QueryConstants.EQUAL), " AND ".trim());
            }
        }catch (Exception ignored){}
        return search;
    }

    /**
     * Creates a missing referenced record and returns its id. Options, and entities descending
     * from option, are posted under the dynamic field's udf_fields/<id>/options path; products use
     * the default path; every other entity returns null at once. The id is read only when the
     * final HTTP status is 200 or 201.
     */
    public Long createRefEntityAndGetId(Entity referEntity,Field field,JSONObject referEntityJSON,Long userId) throws Exception {
        Long refEntityId = null;
        String reqPath = null;
        Entity optionEntity = Entity.getByName("option");
        if((referEntity.getName().equals("option") || referEntity.isDescendantOf(optionEntity))){
            reqPath = "udf_fields/"+((DynamicField)field).getId()+"/options";
        }
        else if("product".equals(referEntity.getName())) {

        } else {
            return null;
        }

        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(referEntity.getName(), reqPath, referEntityJSON, userId, false, false, true,false, null,false,false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
            APIResult result = new APIResult(apiRequest.er);
            JSONObject response = result.getResultJSON(EntityOperation.ADD);
            if(result.getFinalHttpStatusCode(EntityOperation.ADD) == 200 ||   result.getFinalHttpStatusCode(EntityOperation.ADD) == 201){
                response.remove("response_status");
                // With response_status removed, the response's remaining key is the created
                // entity, whose id is parsed from its string form.
                refEntityId = Long.parseLong((String)response.getJSONObject(response.keys().next()).get("id"));
            }
        }else {
            LOGGER.log(Level.INFO,"Unable to create refer entity for entity :" + referEntity.getName() + " : " + "Message :  " + apiRequest.result.getResultJSON(EntityOperation.ADD));
        }
        return refEntityId;
    }

    /**
     * Records why no rule applied. If the source type has any rule in IntegrationDataSync, the
     * reason and returned status are RULE_CRITERIA_NOT_MATCHING; otherwise they are
     * RULE_NOT_AVAILBLE. A type without rules is also added to the unknown device types unless it
     * is already there.
     */
    private void handleSyncFailure(Long sourceModuleID, Long serviceID, JSONObject currentBean)
            throws Exception
    {
            if (isRuleConfigured(sourceModuleID)) {
                addSyncFailedDevice(currentBean, IntegrationSyncRuleConstants.RULE_CRITERIA_NOT_MATCHING, sourceModuleID);
                setStatusCode(IntegrationSyncRuleConstants.RULE_CRITERIA_NOT_MATCHING);
            } else {
                addSyncFailedDevice(currentBean, IntegrationSyncRuleConstants.RULE_NOT_AVAILBLE, sourceModuleID);
                setStatusCode(IntegrationSyncRuleConstants.RULE_NOT_AVAILBLE);
            }
            if (!isUnknownDeviceTypeAdded(sourceModuleID) && !isRuleConfigured(sourceModuleID)) {
                addUnknownDeviceType(sourceModuleID);
            }
    }


    /**
     * Returns the first enabled rule, in index order, whose condition accepts the device, or null.
     * Pages of 100 are read until a match is found or has_more_rows is false. Example: with 150
     * rules and the 120th as the first match, page 1 (start 1) has none, and page 2 (start 101)
     * matches at its 20th entry.
     */
    private IntegrationSyncRule getSyncRuleBasedOnFilter(Long sourceModuleID,JSONObject currentBean)
            throws Exception
    {
        IntegrationSyncRule syncRule = null;
        String deviceType = getDeviceTypeName(sourceModuleID);

        Boolean isValid = false;
        Boolean hasMoreRow =false;

        int start_index=1;

        do{
            JSONObject listInfo = getSearchCriteriaForSyncRule(sourceModuleID,null,start_index);

            Long serviceID = getServiceID(sourceModuleID);
            JSONObject inputData = new JSONObject().put("list_info", listInfo);
            inputData.put("service", new JSONObject().put("id",serviceID));

            APIResult apiResult = SDPAPIUtil.invokeListAPICall("integration_sync_rule", inputData, null, null, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, null, null, null, false).result;
            JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);

            hasMoreRow = resultJSON.getJSONObject("list_info").getBoolean("has_more_rows");
            JSONArray syncRuleArray = (JSONArray)resultJSON.get("integration_sync_rules");

            for(int index = 0; index < syncRuleArray.length() ;index++){
                IntegrationSyncRule bean = (IntegrationSyncRule) syncRuleArray.getJSONObject(index);
                // Cleared again on a miss, so when the last rule of the last page fails nothing is
                // returned.
                syncRule = bean;
                isValid = isBeanMatchingForFilter((JSONArray) bean.getCondition(), currentBean, deviceType);

                if(isValid) {
                    break;
                }
                else {
                    syncRule = null;
                }
            }
            start_index += 100;
        }while (!isValid && hasMoreRow);

        return syncRule;
    }

    /**
     * A rule with no condition (null, JSON null or empty) accepts any device. Otherwise the
     * condition is parsed into a Rule and evaluated on a holder built from the device type name
     * and the device JSON.
     */
    private Boolean isBeanMatchingForFilter(JSONArray condition,JSONObject currentBean,String deviceType) throws Exception{
        Boolean isValid=false;

        if(condition == null || condition == JSONObject.NULL || condition.length()  <= 0) {
            isValid = true;
        }
        else
        {
            IntegrationEntityDOHolder holder = new IntegrationEntityDOHolder(deviceType, null,currentBean);
            Rule rule = RuleParser.getRule(condition);
            if (rule.eval(holder)) {
                isValid = true;
            }
        }
        return isValid;
    }

	/**
	 * Searches enabled rules in index order for one whose identifier rule finds an existing
	 * destination record, and returns that record's id and the rule, or null. Pages of 100 are
	 * read until a hit or the last page. If exactly one rule was examined and its identifier
	 * fields were empty on the device, the report fails with 4001 instead of falling back to name
	 * search and filters; with several rules it falls through.
	 */
	private HashMap getSyncRuleBasedOnIdentifier(Long sourceModuleID, JSONObject currentBean) throws Exception {
		int start_index = 1;
		Boolean hasMoreRow = false;
		IntegrationSyncRule syncRule = null;
		Long destinationDeviceID = null;
		HashMap toReturnMap = null;
		int syncRuleCount = 0;
		ArrayList<Boolean> hasNullValueFromIdentificationRule = new ArrayList<>();
		do { //List All Sync rule from source module ID.
			JSONObject listInfo = getSearchCriteriaForSyncRule(sourceModuleID, null, start_index);
			Long serviceID = getServiceID(sourceModuleID);
			JSONObject inputData = new JSONObject().put("list_info", listInfo);
			inputData.put("service", new JSONObject().put("id", serviceID));
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("integration_sync_rule", inputData, null, null, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, null, null, null,false).result;
			JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
			hasMoreRow = resultJSON.getJSONObject("list_info").getBoolean("has_more_rows");
			JSONArray syncRuleArray = (JSONArray) resultJSON.get("integration_sync_rules");
			//Get Matching bean
			for (int index = 0; index < syncRuleArray.length(); index++) {
				syncRuleCount++;
				syncRule = (IntegrationSyncRule) (Object) syncRuleArray.getJSONObject(index);
				// The list passed in gets a true entry whenever a rule's identifier fields were
				// empty on the device.
				destinationDeviceID = getSdpDeviceIDFromIdentifyRule(syncRule, currentBean, hasNullValueFromIdentificationRule);
				if (destinationDeviceID != null) {
					break;
				}
			}
			if (destinationDeviceID != null || !hasMoreRow) {
				break;
			}
			start_index += 100;
		} while (true);
		if (destinationDeviceID != null) {
			toReturnMap = new HashMap<>();
			toReturnMap.put("instance_id", destinationDeviceID);
			toReturnMap.put("integration_sync_rule", syncRule);
		}
		else if(syncRuleCount == 1 && !hasNullValueFromIdentificationRule.isEmpty() && hasNullValueFromIdentificationRule.get(0)) {
			throw new SDPAPIException("The specified field in the identification rule is empty. Ensure data is available in integrated product or update the rule to use a valid field.",4001);
		}
		return toReturnMap;
	}

	/**
	 * Finds the destination record a device already corresponds to under one rule's identifier
	 * rule, or returns null. A rule with no identifier rule gives null. Identifier fields that are
	 * empty on the device cause a sync failure record naming them, a true entry in the flag list,
	 * and null. Otherwise the destination entity is listed with the built criteria, and the first
	 * candidate that also passes the IP check is returned.
	 */
	private Long getSdpDeviceIDFromIdentifyRule(IntegrationSyncRule integrationSyncRule, JSONObject currentBean, ArrayList<Boolean> hasNullValueFromIdentificationRule) throws Exception {
		JSONArray identificationRule = (JSONArray) integrationSyncRule.getIdentifierRule();
		if(identificationRule == null || identificationRule == JSONObject.NULL || identificationRule.isEmpty()) {
			return (Long) null;
		}
		Entity destinationEntity = Entity.getByName(integrationSyncRule.getDestinationModule().getString("name"));
		ArrayList<String>  nullValueFields = new ArrayList<String>();
		JSONArray searchCriteria = getSearchCriteriaForIdentificationRule((JSONArray) integrationSyncRule.getIdentifierRule(), currentBean, destinationEntity,integrationSyncRule.getSourceModuleID(),nullValueFields);
		if(!nullValueFields.isEmpty()) {
			 // Display names are joined with no separator, so empty fields with display names A
			 // and B appear as (AB).
			 String errorMsg="The specified field in the identification rule ("+nullValueFields.stream().collect(Collectors.joining())+") is empty. Ensure data is available in integrated product or update the rule to use a valid field.";
		     addSyncFailedDevice(currentBean, errorMsg, integrationSyncRule.getSourceModuleID());
	         hasNullValueFromIdentificationRule.add(true);
			 return (Long) null;
		}
		JSONObject desListInfo = getListInfo(searchCriteria);
		// Only the first page of up to 100 candidates, sorted by name, is examined.
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(destinationEntity.getName(), desListInfo, null, ServiceDeskUtil.getInstance().getSystemUser(), true, false);
		if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			return (Long) null;
		}
		JSONObject desResultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
		JSONArray destinationArray = (JSONArray) desResultJSON.get(destinationEntity.getPluralName());
		if (!destinationArray.isEmpty()) {
			for (int i = 0; i < destinationArray.length(); i++) {
				JSONObject jObj = destinationArray.getJSONObject(i);
				if (checkIfBeanMatchingIPAddressWithContainsCondition(identificationRule, currentBean, jObj, destinationEntity)) {
					return jObj.getLong("id");
				}
			}
		}
		return (Long) null;
	}

	/**
	 * Requests one page of 100 destination records, ids only, sorted by name.
	 */
	private JSONObject getListInfo(JSONArray searchCriteria) {
		JSONObject searchObj = new JSONObject();
		searchObj.put("row_count", 100);
		searchObj.put("fields_required", new JSONArray().put("id"));
		searchObj.put("sort_field", "name");
		searchObj.put("sort_order", "asc");
		searchObj.put("start_index", 1);
		searchObj.put("search_criteria", searchCriteria);
		return searchObj;
	}

	/**
	 * Turns identifier rules into list search criteria for the destination entity. Each rule's
	 * destination field becomes the search field, prefixed with its holder name for dynamic fields
	 * (H.f), and the device value goes into a one-element values array. Nested children are
	 * converted recursively and share the same nullValueFields list. A name rule with starts-with
	 * also gets a sibling OR criterion that tests equality.
	 */
	private JSONArray getSearchCriteriaForIdentificationRule(JSONArray identificationRuleArray, JSONObject currentBean, Entity destinationEntity,Long sourceModuleID,ArrayList<String> nullValueFields) throws Exception {
		JSONArray jsonArray = new JSONArray();
		for (int index = 0; index < identificationRuleArray.length(); index++) {
			JSONObject jObj = new JSONObject();
			JSONObject ruleObj = identificationRuleArray.getJSONObject(index);
			String sourceFieldName = ruleObj.getString("source_field");
			String condition = ruleObj.getString("condition");
			// A missing key and a JSON null value both count as empty.
			Object value = currentBean.has(sourceFieldName) ? currentBean.get(sourceFieldName) : null;
			if(value == null || value == JSONObject.NULL) {
				// An empty sline_dns_name rule is dropped from the criteria: it neither fails the
				// sync nor narrows the search.
				if("sline_dns_name".equals(sourceFieldName)) {
					continue;
				}else {
					// Other empty fields are collected by display name. The criterion is still
					// built, but getSdpDeviceIDFromIdentifyRule stops before searching when this
					// list is not empty.
					nullValueFields.add(getDisplayNameOfDeviceTypeField(sourceFieldName,sourceModuleID));
				}
			}
			String destinationFieldName = ruleObj.getString("destination_field");
			Field destinationField = EntityFields.getFieldByName(destinationEntity, destinationFieldName);
			if (destinationField.isDynamicField()) {
				DynamicField dynamicField = (DynamicField) destinationField;
				destinationFieldName = dynamicField.getUdfHolder().getName() + "." + destinationFieldName;
			}
			jObj.put("field", destinationFieldName);
			jObj.put("condition", condition);
			jObj.put("logical_operator", ruleObj.getString("logical_operator"));
			if(value == null) {
				jObj.put("value",JSONObject.NULL);
				}else {
					jObj.put("values", new JSONArray().put(value));
				}
			if (ruleObj.optJSONArray("children") != null && !ruleObj.optJSONArray("children").isEmpty()) {
				jObj.put("children", getSearchCriteriaForIdentificationRule(ruleObj.getJSONArray("children"), currentBean, destinationEntity,sourceModuleID,nullValueFields));
			}
			jsonArray.put(jObj);
			// The extra criterion uses the destination field name without a holder prefix and puts
			// the value array under value, not values.
			if ("name".equals(sourceFieldName) && Operation.Conditions.SW.getKey().equals(condition)) {
				JSONObject equalCondition = new JSONObject();
				equalCondition.put("field", ruleObj.getString("destination_field"));
				equalCondition.put("condition", Operation.Conditions.IS.getKey());
				equalCondition.put("logical_operator", "OR");
				equalCondition.put("value", new JSONArray().put(value));
				jsonArray.put(equalCondition);
			}
		}
		return jsonArray;
	}

	/**
	 * Sets the evaluation order of a device type's rules. index lists DATASYNC_IDs in the wanted
	 * order, and position i gets INDEX i+1: [42, 17] gives rule 42 index 1 and rule 17 index 2.
	 * The list must name every rule of the source type and nothing else, otherwise 4001 is thrown;
	 * nothing is saved until all rows are checked. Services that isAuthorizedForService rejects
	 * get 4002.
	 */
	public void applyReorder(JSONObject inputData)throws Exception {
		Long srcEntId = inputData.getJSONObject("source_module").getLong("id");
		JSONArray index = inputData.getJSONArray("index");
		HashMap<Long, Long> indexMap = new HashMap<Long, Long>();
		Long serviceID = IntegrationDataSyncUtil.getInstance().getServiceID(srcEntId);
		if(!isAuthorizedForService(serviceID)) {
			throw new SDPAPIException(4002);
		}
		for(int i = 0; i < index.length(); i++)
		{
			indexMap.put(index.getLong(i), (long)(i+1));
		}
		Criteria searchCriteria = new Criteria(Column.getColumn("IntegrationDataSync", "SOURCE_ENTITY_ID"),srcEntId, QueryConstants.EQUAL);
		DataObject dataObject=DataAccessUtil.getInstance().get("IntegrationDataSync", searchCriteria);
		Iterator iterator = dataObject.getRows("IntegrationDataSync");
		while(iterator.hasNext()) {
			Row currRow = (Row)iterator.next();
			Long dataSyncId = currRow.getLong("DATASYNC_ID");
			if(!indexMap.containsKey(dataSyncId)) {
				throw new SDPAPIException(4001);
			}
			currRow.set("INDEX", indexMap.get(dataSyncId));
			dataObject.updateRow(currRow);
			// Removing matched ids leaves only ids that belong to no rule of this type, which the
			// check after the loop rejects.
			indexMap.remove(dataSyncId);
		}
		if(!indexMap.isEmpty()) {
			throw new SDPAPIException(4001);
		}
		DataAccessUtil.getInstance().update(dataObject);
	}

	/**
	 * Updates the stored device type only when its name or its set of fields changed, so unchanged
	 * reports cost no write.
	 */
	private void handleMetainfoUpdate(Long deviceTypeID, JSONObject inputData)throws Exception {
		JSONObject newMetaInfo = inputData.getJSONObject("meta_info");
		JSONObject oldMetaInfo = getMetaInfo(deviceTypeID);
		if (isDifferentMetainfo(oldMetaInfo, newMetaInfo)) {
			updateMetaInfo(deviceTypeID, inputData);
		}
	}

	/**
	 * Parses META_INFO of a cached device type.
	 */
	public JSONObject getMetaInfo(Long id)throws Exception {
		DataObject deviceTypeDO = getDeviceTypeDO();
		if(deviceTypeDO!=null && deviceTypeDO.containsTable("IntegrationDeviceType")) {
			Row row = deviceTypeDO.getRow("IntegrationDeviceType", new Criteria(Column.getColumn("IntegrationDeviceType", "TYPE_ID"), id,QueryConstants.EQUAL));
			return new JSONObject(row.getString("META_INFO"));
		}
		return null;
	}

	/**
	 * Returns DEVICE_TYPE, the key the service sends in meta_info, whereas getDeviceTypeName
	 * returns the display NAME.
	 */
	public String getDeviceAPIName(Long deviceTypeID)throws Exception {
		DataObject deviceTypeDO = getDeviceTypeDO();
		if(deviceTypeDO!=null && deviceTypeDO.containsTable("IntegrationDeviceType")) {
			Row row = deviceTypeDO.getRow("IntegrationDeviceType", new Criteria(Column.getColumn("IntegrationDeviceType", "TYPE_ID"), deviceTypeID,QueryConstants.EQUAL));
			return row.getString("DEVICE_TYPE");
		}
		return null;
	}

	/**
	 * Writes the new name and meta_info to the device type. A failure is recorded against the
	 * device and thrown as 4004, so the report stops before any rule runs.
	 */
	private void updateMetaInfo(Long deviceTypeID, JSONObject inputData)throws Exception {
		JSONObject metaInfo = inputData.getJSONObject("meta_info");
		JSONObject deviceInputData = new JSONObject();
		deviceInputData.put("name", metaInfo.getString("name"));
		deviceInputData.put("meta_info", metaInfo);
		APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("integration_device_type", deviceTypeID, null, deviceInputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false,false);
		if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			List<EntityMessages> ems= apiRequest.er.getMessages();
			String errormessage="";
			if(ems!=null && ems.get(0)!=null) {
				EntityMessages em=ems.get(0);
				List<Message> msgList = em.getMessages();
				if(msgList!=null && msgList.get(0)!=null) {
					Message emsg = msgList.get(0);
					JSONObject msg=emsg.getMessageJSON();
					errormessage="Field - "+msg.optString("field")+" :  Message - "+msg.optString("message")+" "+msg.optString("status_code");
				}
			}
			addSyncFailedDevice(inputData.getJSONObject("device_info"), errormessage, deviceTypeID);
			throw new SDPAPIException(errormessage,4004);
		}
		LOGGER.log(Level.INFO, "Meta info updated for device type : "+getDeviceAPIName(deviceTypeID));
	}

	/**
	 * Brings a rule's field mapping in line with the device type before the rule is applied.
	 * Mappings whose source field is gone from meta_info.fields are removed. When the service
	 * allows adding attributes, module fields are ensured and a mapping is added for each reported
	 * field whose source and destination are both still unmapped. If anything changed, only the
	 * field mapping is saved and the saved rule is returned; if the save fails, the locally
	 * changed bean is returned and used for this sync.
	 */
	private IntegrationSyncRule updateIntegrationSyncRule(IntegrationSyncRule bean)throws Exception {
		Long deviceTypeID = bean.getSourceModuleID();
		Long destinationModuleID = bean.getDestinationModuleID();
		Long serviceID = getServiceID(deviceTypeID);
		String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		Map<String, Object> conf = getServiceConf(serviceID);
		Boolean canAddAttribute = (Boolean) conf.get("add_attribute_if_not_exists");
		String syncTo = (String) conf.get("sync_to");
		Boolean isFieldMappingChanged = false;
		JSONObject metaInfo = IntegrationDataSyncUtil.getInstance().getMetaInfo(deviceTypeID);
		isFieldMappingChanged = removeDeletedFieldsFromFieldMapping(bean,metaInfo);
		// Returns null when attribute creation is off, which skips the mapping additions below.
		HashMap<String, String> fieldMap = updateModuleWithFields(metaInfo, serviceName,
				canAddAttribute, syncTo,destinationModuleID);
		if(fieldMap !=null && ! fieldMap.isEmpty() ) {
			JSONArray fieldMapping = bean.getFieldMapping();
			Set<String> existingFieldsInMapping = new HashSet<>();
			Set<String> existingSDPFieldsInMapping = new HashSet<>();
			if(fieldMapping!=null){
				fieldMapping.forEach(mapField->{
					JSONObject fieldMappingJson = (JSONObject) mapField;
					existingFieldsInMapping.add(fieldMappingJson.optJSONObject("source_field").getString("name"));
					existingSDPFieldsInMapping.add(fieldMappingJson.optJSONObject("destination_field").getString("name"));
				});
			}
			for(String field:fieldMap.keySet()) {
				// A new pair is skipped when either side is already mapped. With fieldMap
				// {sline_ram: udf_ram} and an existing mapping from sline_mem to udf_ram, udf_ram
				// is taken and no mapping is added.
				if(!existingFieldsInMapping.contains(field) && !existingSDPFieldsInMapping.contains(fieldMap.get(field))) {
					JSONObject fieldMappingJson = new JSONObject();
					fieldMappingJson.put("source_field", new JSONObject().put("name", field));
					fieldMappingJson.put("destination_field", new JSONObject().put("name", fieldMap.get(field)));
					EntityBeanObject integrationFieldMapping = EntityBeanObject.getNewBeanObject(Entity.getByName("integration_field_mapping"),fieldMappingJson);
					if(fieldMapping == null) {
						fieldMapping = new JSONArray();
					}
					fieldMapping.put(integrationFieldMapping);
					isFieldMappingChanged = true;
				}
			}
			if(isFieldMappingChanged) {
				bean.setFieldMapping(fieldMapping);
			}
		}
		if(isFieldMappingChanged) {
			// A fresh rule bean carrying only field_mapping keeps the update from rewriting other
			// rule properties.
			IntegrationSyncRule syncRuleBean = (IntegrationSyncRule) EntityBeanObject.getNewBeanObject(Entity.getByName("integration_sync_rule"));
			syncRuleBean.setFieldMapping(modifyInputDataForFieldMapping(bean));
			APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("integration_sync_rule", bean.getId(), null, syncRuleBean, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false,
					null, false,false);//No I18N
			if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				LOGGER.log(Level.INFO, "Field mapping updated for device type : "+getDeviceAPIName(deviceTypeID));
				return (IntegrationSyncRule)apiRequest.result.getResultJSON(EntityOperation.UPDATE).get("integration_sync_rule");
			}
			return bean;
		}
		return bean;
	}

	/**
	 * Strips id and the display names so the update sends mappings by field name only. The objects
	 * are changed in place, so the bean's own field_mapping loses these keys as well.
	 */
	private JSONArray modifyInputDataForFieldMapping(IntegrationSyncRule inputData) {
		JSONArray jsonArray =inputData.getFieldMapping();
		JSONArray toReturnArray = new JSONArray();
		for(int index=0;index<jsonArray.length();index++) {
			JSONObject jObj = jsonArray.getJSONObject(index);
			jObj.getJSONObject("source_field").remove("display_name");
			jObj.remove("id");
			jObj.getJSONObject("destination_field").remove("display_name");
			toReturnArray.put(jObj);
		}
		return toReturnArray;
	}


	/**
	 * Removes, in place, mappings whose source field is not in metaInfo.fields, and reports
	 * whether any were removed.
	 */
	private boolean removeDeletedFieldsFromFieldMapping(IntegrationSyncRule integrationSyncRule, JSONObject metaInfo) throws Exception {
		JSONArray fieldMapping=integrationSyncRule.getFieldMapping();
		int oldFieldMappingLength = fieldMapping != null ? fieldMapping.length() : 0;
		int newFieldMappingLength = oldFieldMappingLength;
		if(fieldMapping!=null) {
			for(int i=0;i<fieldMapping.length();i++) {
				JSONObject fieldMappingJson = fieldMapping.getJSONObject(i);
				String sourceField = fieldMappingJson.getJSONObject("source_field").getString("name");
				if(!metaInfo.getJSONObject("fields").has(sourceField)) {
					fieldMapping.remove(i);
					newFieldMappingLength--;
					// Stepping back re-reads the same position after a removal: in [a, b, c] with
					// a removed, b moves to index 0 and is checked next.
					i--;
				}
			}
			if(newFieldMappingLength!=oldFieldMappingLength) {
				integrationSyncRule.setFieldMapping(fieldMapping);
			}
		}
		return !(oldFieldMappingLength == newFieldMappingLength);
	}

	/**
	 * True when the name differs or the field sets differ. Fields are compared as
	 * key(display_type), so a type change counts: cpu(Text) and cpu(Number) differ. The sizes are
	 * checked first, then membership in both directions.
	 */
	private boolean isDifferentMetainfo(JSONObject oldMetaInfo, JSONObject newMetaInfo)throws Exception {
		if(!oldMetaInfo.getString("name").equals(newMetaInfo.getString("name"))) {
			return true;
		}
		List<String> oldFieldNames = getFieldNameFromMetainfo(oldMetaInfo);
		List<String> newFieldNames = getFieldNameFromMetainfo(newMetaInfo);
		if(oldFieldNames.size()!=newFieldNames.size()) {
			return true;
		}
		for(String temp:oldFieldNames) {
			if(!newFieldNames.contains(temp)) {
				return true;
			}
		}
		for(String temp:newFieldNames) {
			if(!oldFieldNames.contains(temp)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists each field as key(display_type) for isDifferentMetainfo.
	 */
	private List<String> getFieldNameFromMetainfo(JSONObject metaInfo)throws Exception {
		List<String> fieldNames = new ArrayList<String>();
		JSONObject fields = metaInfo.getJSONObject("fields");
		for(String key:fields.keySet()) {
			JSONObject field = fields.getJSONObject(key);
			String fieldName =key+"("+field.getString("display_type")+")";
			fieldNames.add(fieldName);
		}
		return fieldNames;
	}

	/**
	 * Creates a rule from the IntegrationDefaultConfiguration template that matches the type's
	 * service and NAME. checkIfDestinationModuleExists finds or creates the destination module and
	 * may fill field mappings, and the source is set to the new type. Returns the created rule, or
	 * null when there is no template or the add fails, which is logged.
	 */
	private IntegrationSyncRule getDefaultConfiguration(IntegrationDeviceType deviceType)throws Exception {
		Long deviceTypeID = deviceType.getId();
		String deviceTypeName = deviceType.getName();
		Long serviceId=deviceType.getServiceId();
		Criteria criteria = new Criteria(Column.getColumn("IntegrationDefaultConfiguration", "SERVICEID"), serviceId, QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("IntegrationDefaultConfiguration", "SOURCE_DEVICE_NAME"),deviceTypeName,QueryConstants.EQUAL);
		DataObject dObj = DataAccessUtil.getInstance().get("IntegrationDefaultConfiguration", criteria);
		if(dObj!=null && dObj.containsTable("IntegrationDefaultConfiguration")) {
			Row row=dObj.getFirstRow("IntegrationDefaultConfiguration");
			JSONObject inputData =new JSONObject(row.getString("CONFIG_JSON"));
			inputData = checkIfDestinationModuleExists(inputData, deviceType);
			inputData.put("source_module", new JSONObject().put("id", deviceTypeID));
			LOGGER.log(Level.INFO, "Adding default sync rule for device type : "+deviceTypeName);
			APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("integration_sync_rule", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false,false);
			if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.ADD);
				return (IntegrationSyncRule) (Object) resultJSON.getJSONObject("integration_sync_rule");
			}else {
				LOGGER.log(Level.INFO, "Failed to add default sync rule for "+deviceTypeName);
				LOGGER.log(Level.INFO, "Error : "+apiRequest.result.getResultJSON(EntityOperation.ADD).toString());
			}
		}
		return null;
	}

	/**
	 * Completes a rule template with a destination module id. The module name comes from the
	 * template, or from the device type key for the service named in the check. getOrCreateModule
	 * finds it by display name or creates it, with sync_to taken from the service's first action.
	 * When adding attributes is allowed, field_mapping is replaced by the device-to-module field
	 * map and identifier rule destinations are renamed to match; the template must then hold
	 * identifier_rule.
	 */
	private JSONObject checkIfDestinationModuleExists(JSONObject inputData,IntegrationDeviceType deviceType) throws Exception {
		String destinationModuleName = inputData.optJSONObject("destination_module").optString("name");
		Long destinationModuleId = null;
		HashMap<String,Object> conf = getFirstServiceConf(deviceType.getServiceId());
		String syncTo = (String) conf.get("sync_to");
		Boolean canAddAttribute = (Boolean) conf.get("add_attribute_if_not_exists");

		if("Applications Manager".equals(deviceType.getServiceName())){
			destinationModuleName = deviceType.getDeviceType();
		}


		// The device type's meta info is passed so that a missing module can be created under the
		// parent that meta info names.
		destinationModuleId = getOrCreateModule(destinationModuleName,deviceType.getServiceName(),conf,new JSONObject(deviceType.getMetaInfo()));

		if(canAddAttribute) {
			HashMap<String,String> fieldMap = updateModuleWithFields(new JSONObject(deviceType.getMetaInfo()),deviceType.getService().getString("name"),canAddAttribute,syncTo,destinationModuleId);
			if(fieldMap!=null && !fieldMap.isEmpty()) {
				JSONArray fieldMapping = new JSONArray();
				JSONArray identifierRule = inputData.getJSONArray("identifier_rule");
				for(String field : fieldMap.keySet()){
					JSONObject fieldMappingJson = new JSONObject();
					fieldMappingJson.put("source_field",new JSONObject().put("name",field));
					fieldMappingJson.put("destination_field",new JSONObject().put("name",fieldMap.get(field)));
					EntityBeanObject integrationFieldMapping = EntityBeanObject.getNewBeanObject(Entity.getByName("integration_field_mapping"),fieldMappingJson);
					if(fieldMapping == null){
						fieldMapping = new JSONArray();
					}
					fieldMapping.put(integrationFieldMapping);
				}
				// update the fields in the identifier rule as well which have changed name
				for(int i=0;i<identifierRule.length();i++){
					String oldFieldName = identifierRule.getJSONObject(i).getString("source_field");
					boolean isNameField = identifierRule.getJSONObject(i).getString("destination_field").equals("name");
					// Example: a rule from sline_ip to ip_address, with fieldMap mapping sline_ip
					// to udf_ip_address, now targets udf_ip_address. Rules whose destination is
					// name keep it.
					if(fieldMap.containsKey(oldFieldName) && !isNameField){
						identifierRule.getJSONObject(i).put("destination_field",fieldMap.get(oldFieldName));
					}
				}
				inputData.put("field_mapping",fieldMapping);
			}
		}
		inputData.put("destination_module",new JSONObject().put("id",destinationModuleId));
		return inputData;
	}

	/**
	 * Looks for a CI type or asset module, depending on sync_to, whose display name equals
	 * searchModuleName, and returns the first one's id; otherwise creates one through
	 * createDestinationModuleEquivalentToDeviceType.
	 */
	private Long getOrCreateModule(String searchModuleName, String serviceName, HashMap<String, Object> conf, JSONObject metaInfo) throws Exception {
		JSONObject searchCriteria = new JSONObject();
		searchCriteria.put("field", "display_name");
		searchCriteria.put("value", searchModuleName);
		searchCriteria.put("condition", "is");
		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria", searchCriteria);
		String entityName = null;
		String entityPluralName = null;

		String syncTo = (String) conf.get("sync_to");

		if("cmdb".equals(syncTo)) {
			entityName = "ci_type";
			entityPluralName = "ci_types";
		} else {
			entityName = "asset_module";
			entityPluralName = "asset_modules";
		}
		APIResult apiResult = SDPAPIUtil.invokeListAPICall(entityName, listInfo, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false).result;
		JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
		JSONArray destinationArray = (JSONArray) resultJSON.get(entityPluralName);
		if(destinationArray.length() > 0) {
			JSONObject jObj = destinationArray.getJSONObject(0);
			return jObj.getLong("id");
		}

		return createDestinationModuleEquivalentToDeviceType(metaInfo,serviceName,conf,searchModuleName);
	}

	/**
	 * Creates a CI type or asset module for a device type and returns its id. The parent is the
	 * base module (cmdb or asset_asset) unless metaInfo names a parent, which is found or created
	 * first, recursively up that parent's own chain. API names get a prefix and are lowercased,
	 * with characters outside a-z, 0-9 and _ turned into _: Load Balancer for cmdb gives
	 * cmdb_load_balancer and plural cmdb_load_balancers, unless a clash makes
	 * getAvailableNameValue alter them. Failure throws 4001 for destination_module.
	 */
	private Long createDestinationModuleEquivalentToDeviceType(JSONObject metaInfo,String serviceName, HashMap<String, Object> conf, String destinationModuleName) throws Exception {
		SDModuleDetail parentModule = null;
		String prefix = null;
		String entityName = null;
		String pluralName = null;
		Object syncTo = conf.get("sync_to");
		if("cmdb".equals(syncTo)) {
			parentModule = CustomModuleUtil.getModuleDetails("cmdb");
			prefix = "cmdb_";
			entityName = "ci_type";
			pluralName = "ci_types";
		}else{
			parentModule = CustomModuleUtil.getModuleDetails("asset_asset");
			prefix = "custom_asset_";
			entityName = "asset_module";
			pluralName = "asset_modules";
		}

		String parentModuleName = metaInfo.has("parent") ? metaInfo.getJSONObject("parent").getString("name") : null;

		if(parentModuleName != null){
			Long moduleID = getOrCreateModule(parentModuleName,serviceName,conf,metaInfo.optJSONObject("parent"));
			parentModule = CustomModuleUtil.getModuleDetails(moduleID);
		}

		String category = parentModule.getCategoryName();
		JSONObject inputData = new JSONObject();

		String trimmedName = RegExUtils.replaceAll(destinationModuleName.trim().toLowerCase(), "[^a-z0-9_]", "_");
		String trimmedServiceName = RegExUtils.replaceAll(serviceName.toLowerCase().trim(), "[^a-z0-9_]", "_");
		// Every name is checked against EntityDefinition within the parent's category; the API
		// names use the cleaned service name and the display names use the raw one.
		String name = getAvailableNameValue("API_NAME", prefix+trimmedName, "cmdb", category, trimmedServiceName, 'a', false, null, false);
		String apiPluralName = getAvailableNameValue("API_PLURAL_NAME", prefix+trimmedName, "cmdb", category, trimmedServiceName, 'a', false, null, true);
		String displayName = getAvailableNameValue("DISPLAY_NAME", destinationModuleName, "cmdb", category, serviceName, 'a', true, null, false);
		String displayPluralName = getAvailableNameValue("DISPLAY_PLURAL_NAME", destinationModuleName, "cmdb", category, serviceName, 'a', true, null, true);

		inputData.put("name", name);
		inputData.put("api_plural_name", apiPluralName);
		inputData.put("display_name", displayName);
		inputData.put("display_plural_name", displayPluralName);

		inputData.put("parent",new JSONObject().put("id",parentModule.getId()));
		if(parentModule.getIcon() != null) {
			inputData.put("icon", new JSONObject().put("id", parentModule.getIcon()));
		}

		// Asset modules also need an asset type and category; CI types do not.
		if("asset".equals(syncTo)){
			inputData.put("asset_type", new JSONObject().put("name","Asset"));
			inputData.put("asset_category", new JSONObject().put("name","IT"));
		}

		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(entityName, pluralName, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false,false, false, null, false,false);
		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			throw new SDPAPIException(4001, "destination_module");
		}
		JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.ADD);
		return resultJSON.getJSONObject(entityName).getLong("id");
    }

	/**
	 * Maps one device field to a module field and returns a field name to attach to the module, or
	 * null. A field whose display name is Description maps to the built-in description. Otherwise
	 * a UDF of the category with the same display name and field type is reused, or a new UDF is
	 * created. Null is returned when the module already has the field. Because the method is
	 * synchronized on the shared instance, this search-then-create runs for one field at a time
	 * across threads.
	 */
	private synchronized String checkIfFieldExistsInCategory(JSONObject field, String category, String serviceName, Entity parentEntity, HashMap<String, String> fieldMapping) throws Exception {
		String name = field.getString("display_name");

		if("Description".equals(name)) {
			fieldMapping.put(field.getString("name"), "description");
			return null;
		}

		JSONObject nameCriteria = new JSONObject();
		nameCriteria.put("field", "display_name");
		nameCriteria.put("value", name);
		nameCriteria.put("condition", "is");
		nameCriteria.put("logical_operator", "AND");

		JSONObject typeCriteria = new JSONObject();
		typeCriteria.put("field", "field_type");
		typeCriteria.put("value", field.getString("display_type"));
		typeCriteria.put("condition", "is");
		typeCriteria.put("logical_operator", "AND");

		JSONArray searchCriteria = new JSONArray();
		searchCriteria.put(nameCriteria);
		searchCriteria.put(typeCriteria);
		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria", searchCriteria);
		JSONObject inputData = new JSONObject();
		inputData.put("list_info", listInfo);
		inputData.put("category", new JSONObject().put("name",category));

		APIResult udfResult = SDPAPIUtil.invokeListAPICall("udf_field", inputData, null, null, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, null, null, null, false).result;
		JSONObject resultJSON = udfResult.getResultJSON(EntityOperation.GET);
		JSONArray udfArray = (JSONArray) resultJSON.get("udf_fields");

		if(udfArray.length() > 0) {
			JSONObject jObj = udfArray.getJSONObject(0);
			String fieldName = jObj.getString("name");
			fieldMapping.put(field.getString("name"), fieldName);

			// The mapping is kept either way, but a field the module already has is not attached
			// again.
			if(EntityFields.getFieldByName(parentEntity, fieldName) != null) {
				return null;
			}
			return fieldName;
		}

		String fieldName = createFieldInCategory(field,category,serviceName);
		if(EntityFields.getFieldByName(parentEntity, fieldName) != null) {
			return null;
		}
		fieldMapping.put(field.getString("name"), fieldName);
		return fieldName;
	}

    /**
     * Creates a UDF in the category and returns its name, or null when the add fails. If an
     * existing UDF has the same display name and type, its name is returned instead. The API name
     * is built from the device field name: sline_cpu_count loses its first segment to become
     * cpu_count, becomes udf_cpu_count for the uniqueness check, and cpu_count is what the add
     * receives.
     */
    private String createFieldInCategory(JSONObject field, String category, String serviceName) throws Exception {
    	JSONObject inputData = new JSONObject();
		String trimmedServiceName = RegExUtils.replaceAll(serviceName.toLowerCase().trim(), "[^a-z0-9_]", "_");
		String fieldType = field.getString("display_type");
		String displayName = getAvailableNameValue("ALIASNAME", field.getString("display_name"), "udf_field", category, serviceName, 'a', true, fieldType, false);
		// getAvailableNameValue returns APINameReturned_udf_x for a reusable field; cutting after
		// the first underscore yields udf_x.
		if(displayName.startsWith("APINameReturned_")) {
			return displayName.substring(displayName.indexOf('_')+1);
		}
		String fieldName = field.getString("name");
    	fieldName = fieldName.substring(fieldName.indexOf('_')+1);
    	fieldName = "udf_"+fieldName;
    	String udfFieldName = getAvailableNameValue("API_NAME", fieldName, "udf_field", category, trimmedServiceName, 'a', false, null, false);
    	udfFieldName = udfFieldName.substring(udfFieldName.indexOf('_')+1);

		inputData.put("display_name", displayName);
		inputData.put("field_type", fieldType);
		inputData.put("name", udfFieldName);
		inputData.put("category", new JSONObject().put("name",category));

		APIRequest udfRequest = SDPAPIUtil.invokeAddAPI("udf_field", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false,false);
		if (SDPAPIUtil.isAPICallSuccessfull(udfRequest)) {
			JSONObject resultJSON = udfRequest.result.getResultJSON(EntityOperation.ADD);
			return resultJSON.getJSONObject("udf_field").getString("name");
		}
		LOGGER.log(Level.INFO,"Failed to add field : "+field.getString("display_name"));
		LOGGER.log(Level.INFO,"Error : "+udfRequest.result.getResultJSON(EntityOperation.ADD).toString());
		return null;
	}

    /**
     * Returns value, adjusted until no row of the category's table has it in column field. UDFs
     * are checked in ColumnAliases (limits 2000 for display names, 50 for API names), other
     * modules in EntityDefinition (50 display, 25 API). The value is cut to the limit and
     * pluralised if asked. API names also have runs of underscores collapsed and a trailing one
     * dropped. On a clash the service name is appended, then a letter, and the method recurses
     * with the next letter.
     */
    private String getAvailableNameValue(String field, String value, String entity, String category, String serviceName, char i, boolean isDisplayName, String fieldType, boolean isPluralName) throws Exception {
    	String tableName = null;
		String pkColumn = null;
		String categoryColumn = null;
		boolean checkingForUDF = false;
		int maxLenOfString = isDisplayName ? 50 : 25;

    	if("udf_field".equals(entity)) {
    		checkingForUDF = true;
			maxLenOfString = isDisplayName ? 2000 : 50;
    		tableName = "ColumnAliases";
    		pkColumn = "COLUMNALIASESID";
    		categoryColumn = "CATEGORY_ID";
    	} else {
        	tableName = "EntityDefinition";
    		pkColumn = "ENTITY_ID";
    		categoryColumn = "CATEGORY_ID";
    	}

    	Long categoryId = CustomModuleUtil.getCategoryId(category);
    	SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
    	sql.addSelectColumn(Column.getColumn(tableName, pkColumn));
    	sql.addSelectColumn(Column.getColumn(tableName, field));
    	if(checkingForUDF) {
    		sql.addSelectColumn(Column.getColumn(tableName, "API_NAME"));
			sql.addSelectColumn(Column.getColumn(tableName, "FIELD_TYPE"));
    	}

    	value = value.length() > maxLenOfString ? value.substring(0, Math.min(value.length(), maxLenOfString)) : value;
		if(isPluralName){
			// if the value is already at the max length, replace its last character with the trailing 's'
			value = value.length() == maxLenOfString ? value.substring(0, maxLenOfString - 1) + "s" : value + "s";
		}
		// API names only: cmdb__x_ becomes cmdb_x.
		if(!isDisplayName && value.contains("_")){
			value = value.replaceAll("_+", "_");
		}
		if(!isDisplayName && value.endsWith("_")){
			value = value.substring(0,(value.length()) - 1);
		}

    	sql.setCriteria(new Criteria(Column.getColumn(tableName, field), value, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(tableName, categoryColumn), categoryId, QueryConstants.EQUAL)));
    	DataObject dObj = DataAccessUtil.getInstance().get(sql);
    	if(dObj != null && dObj.containsTable(tableName)) {
			if(!isDisplayName) {
				// API name clash, with service svc: cmdb_server becomes cmdb_server_svc. If that
				// is taken too, the part up to _svc is kept and _a is appended, giving
				// cmdb_server_svc_a, then _b on the next clash.
				if (value.contains("_" + serviceName)) {
					value = appendAndTrimToMaxLen(value.substring(0, value.indexOf("_" + serviceName) + 1 + serviceName.length()), "_" + Character.toLowerCase(i), maxLenOfString);
					i++;
				} else {
					value = appendAndTrimToMaxLen(value, "_" + serviceName, maxLenOfString);
				}
			} else {
				// For a UDF display name clash with the same field type, the existing field is
				// reused instead of renamed.
				if (checkingForUDF) {
					String fieldTypeValue = dObj.getRow(tableName).getString("FIELD_TYPE");
					if (fieldTypeValue.equals(fieldType)) {
						// since the field type is also same, return the name of the UDF field from UDF Table, since it means, both name & type are same
						return "APINameReturned_" + dObj.getFirstRow("ColumnAliases").getString("API_NAME");
					}
				}
				// Display names use a space and an upper-case letter instead: Server, then Server
				// svc, then Server svc A.
				if (value.contains(" " + serviceName)) {
					value = appendAndTrimToMaxLen(value.substring(0, value.indexOf(" " + serviceName) + 1 + serviceName.length()), " " + Character.toUpperCase(i), maxLenOfString);
					i++;
				} else {
					value = appendAndTrimToMaxLen(value, " " + serviceName, maxLenOfString);
				}
			}
    		return getAvailableNameValue(field, value, entity, category, serviceName,i, isDisplayName, fieldType, isPluralName);
    	}
		return value;
    }

	/**
	 * Makes room for the suffix only when value is already exactly at the limit. At 25 characters
	 * with suffix _svc, the first 21 characters are kept, a trailing underscore is dropped, and
	 * _svc is added.
	 */
	private String appendAndTrimToMaxLen(String value, String valueToAppend, int maxLenOfString) throws Exception {
		if(value.length() == maxLenOfString){
			int lenToReduce = valueToAppend.length();
			value = value.substring(0, maxLenOfString - lenToReduce);
			if(value.endsWith("_")){
				value = value.substring(0,(value.length()) - 1);
			}
		}
		return value+valueToAppend;
	}

	/**
	 * Walks meta_info.fields and returns the module fields to attach under fields and the
	 * device-to-module field map under DEVICE_VS_MODULE_FIELDS_MAP. The name field is skipped.
	 * sline_product_name maps to product for asset modules, or to the CI module's own product
	 * field when one exists. Other fields go through checkIfFieldExistsInCategory, and each
	 * returned name is added once even if several device fields map to it.
	 */
	private HashMap<String,Object> getFieldsArrayForCIType(JSONObject metaInfo, String category, String serviceName, Entity parentEntity) throws Exception {
    	HashMap<String,Object> toReturnMap = new HashMap<>();
    	HashSet<String> fieldsTobeAdded = new HashSet<>();
		JSONArray fieldArrayForCIType = new JSONArray();
		JSONObject fields = metaInfo.getJSONObject("fields");
		HashMap<String,String> fieldMapping = new HashMap<>();
		for(String key : fields.keySet()){
			if("name".equals(key)) {
				continue;
			}
			if ("asset".equals(category) && "sline_product_name".equals(key)) {
					fieldMapping.put(key, "product");
					continue;
			}else if("cmdb".equals(category) && "sline_product_name".equals(key)){
				// map to the module's own product field when it has one
				String productFieldApiName = getCMDBProductFieldApiName(parentEntity);
				if(productFieldApiName != null){
					fieldMapping.put(key, productFieldApiName);
					continue;
				}
			}
			JSONObject field = fields.getJSONObject(key);
			// checkIfFieldExistsInCategory reads the device field name from the object, so the key
			// is copied in; this also changes the meta info object passed in.
			field.put("name", key);

			String fieldName = checkIfFieldExistsInCategory(field, category, serviceName, parentEntity, fieldMapping);
			if(fieldName != null){
				if(!fieldsTobeAdded.contains(fieldName)){
					fieldArrayForCIType.put(new JSONObject().put("name", fieldName));
					fieldsTobeAdded.add(fieldName);
				}
			}
		}
		toReturnMap.put("fields",fieldArrayForCIType);
		toReturnMap.put("DEVICE_VS_MODULE_FIELDS_MAP",fieldMapping);
		return toReturnMap;
	}

	/**
	 * Attaches the needed UDFs to the destination CI type or asset module and returns the
	 * device-to-module field map. With canAddAttribute false, nothing is changed and null is
	 * returned. A failed update is logged at SEVERE, and the map is still returned.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String,String> updateModuleWithFields(JSONObject metaInfo,String serviceName,Boolean canAddAttribute,String syncTo,Long destinationModuleId) throws Exception {
		String entityName = null, reqPath = "", category = null;
		HashMap<String,String> fieldMap = null;
		SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(destinationModuleId);

		if("cmdb".equals(syncTo)) {
			entityName = "ci_type";
			reqPath = "ci_types";
			category = "cmdb";
		} else {
			entityName = "asset_module";
			reqPath = "asset_modules";
			category = "asset";
		}
		JSONArray fieldArrayForCIType = new JSONArray();
		if(canAddAttribute) {
			HashMap<String,Object> fieldConf = getFieldsArrayForCIType(metaInfo, category, serviceName, Entity.getByName(moduleDetail.getName()));
			fieldArrayForCIType = (JSONArray) fieldConf.get("fields");
			fieldMap = (HashMap<String,String>) fieldConf.get("DEVICE_VS_MODULE_FIELDS_MAP");
		}

		if(!fieldArrayForCIType.isEmpty()) {
			JSONObject inputData = new JSONObject();
			inputData.put("id", destinationModuleId);
			inputData.put("fields",fieldArrayForCIType);

			APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(entityName, destinationModuleId, reqPath, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false,false);
			if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				LOGGER.log(Level.SEVERE,"Error while updating module with fields");
			}
		}
		return fieldMap;
	}

	public String getDisplayNameOfDeviceTypeField(String sourceFieldName, Long deviceTypeID) throws Exception {
	    	JSONObject metaInfo = getMetaInfo(deviceTypeID);
	    	if(metaInfo.optJSONObject("fields").optJSONObject(sourceFieldName) != null)
			return metaInfo.optJSONObject("fields").optJSONObject(sourceFieldName).optString("display_name");
	    	return null;
	}

    /**
     * Modifies the CI type or asset module of an existing instance.
     */
    private void modifyType(Long currentInstanceId, Long currentEntityId, Long newEntityId, Long serviceID, JSONObject deviceInfoObj, IntegrationSyncRule integrationSyncRule) throws Exception {
        // For CI modules, the record's CI type is changed through _modify_ci_type on the current
        // module. For asset modules, the modify_type operation gets the new module, a product
        // resolved from the rule's product mapping, and history fields. A failed call throws 4004,
        // so the device is not updated into the new module.
        SDModuleDetail currentModule = CustomModuleUtil.getModuleDetails(currentEntityId);
        SDModuleDetail newModule = CustomModuleUtil.getModuleDetails(newEntityId);
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        HashMap transientMap = new HashMap();
        transientMap.put("data_from",serviceName);
        APIRequest apiRequest = null;
        if ("cmdb".equals(currentModule.getCategoryName())) {
            JSONObject inputData = new JSONObject().put("ci_type", new JSONObject().put("id", newModule.getId()));
            String url = "/" + currentModule.getApiPluralName() + "/_modify_ci_type";            
            apiRequest = SDPAPIUtil.invokeConvenienceOperation(currentModule.getName(), currentInstanceId, url, EntityOperation.UPDATE, inputData, ServiceDeskUtil.getInstance().getSystemUser(), "modify_ci_type", null, false, false,false,false, transientMap,false);
        } else {
            // Resolving against the new module's product field lets a product be found or created
            // for that module; the value is null when the rule maps no product.
            Object product = getProductId(integrationSyncRule, deviceInfoObj, newModule.getName());
            JSONObject inputData = new JSONObject();
            inputData.put("module", new JSONObject().put("id", newModule.getId()));            
            inputData.put("product", product);
            updateInputForAssetHistory(inputData, transientMap, serviceName);
            apiRequest = SDPAPIUtil.invokeConvenienceOperation(currentModule.getName(), Arrays.asList(currentInstanceId).toArray(new Long[0]), null, EntityOperation.UPDATE, inputData, ServiceDeskUtil.getInstance().getSystemUser(), true, true, "modify_type", null, false,false,transientMap,Boolean.FALSE);
        }
        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            LOGGER.log(Level.SEVERE, "Error in API call while modifying type.");
            LOGGER.log(Level.SEVERE, apiRequest.er.getResultJSON(EntityOperation.UPDATE).toString());
            throw new SDPAPIException("Error while modifying type", 4004);
        }
    }

    /**
     * Resolves the value of the first mapping whose destination is product, against the product
     * field of the named module; null when there is no mapping list or no such mapping.
     */
    private Object getProductId(IntegrationSyncRule integrationSyncRule, JSONObject deviceObj, String destinationModuleName) throws Exception {
        List<IntegrationFieldMapping> fieldMappingList = integrationSyncRule.getFieldMappingList();
        Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
        if (fieldMappingList != null && !fieldMappingList.isEmpty()) {
            Field destinationField = EntityFields.getFieldByName(Entity.getByName(destinationModuleName), "product");
            Object sourceValue = null;
            for (IntegrationFieldMapping fieldMapping : fieldMappingList) {
                if ("product".equals(fieldMapping.getDestinationField())) {
                    sourceValue = getSourceFieldValue(deviceObj, fieldMapping.getSourceField(), 0, destinationField, integrationSyncRule.canAddReferEntity(), systemUserId, integrationSyncRule.getSourceModuleID());
                    break;
                }
            }
            return sourceValue;
        }
        return null;
    }

    /**
     * Delete DataSync Rule Link
     */
    public void deleteLink(Long instanceId, Long entityId) throws Exception {
        // Deletes the whole association row for the record, including any other service's columns
        // on it.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"), entityId, QueryConstants.EQUAL)));
    }

    /**
     * Update DataSync Rule Link
     */
    public void updateLink(Long instanceId, Long currentEntityId, Long newEntityId) throws Exception {
        // Keeps the row, its instance id and every service's columns, changing only the module id
        // the row points to.
        UpdateQuery updateQuery = new UpdateQueryImpl("IntegrationEntityInstanceAssociation");
        updateQuery.setUpdateColumn("ENTITY_ID", newEntityId);
        updateQuery.setCriteria(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"), currentEntityId, QueryConstants.EQUAL)));
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Get the instance ID, entity ID and device type the device is mapped to
     */
    private HashMap<String, Long> getLinkedDevice(Long deviceID, Long serviceID) throws Exception {
        // Finds the device's link for the current action. The service's instance column must equal
        // deviceID, and its action column must equal the action id that getServiceConf picks from
        // this thread's prob name or URL, so links made under another action of the same service
        // are not found. Returns instance_id, entity_id and device_type from the first matching
        // row, or null when there is none or any of the three is null.
        HashMap<String, Long> toReturnMap = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCEMAPPINGID"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"));
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        // The device type column is selected too so it can be read from the row below.
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", serviceColumnMap.get(serviceName).getString("type_column")));
        Long serviceActionID = getServiceActionId(serviceID);
        Criteria cri = null;
        if (serviceColumnMap.containsKey(serviceName)) {
            String instanceColumn = serviceColumnMap.get(serviceName).getString("instance_column");
            String actionIDColumn = serviceColumnMap.get(serviceName).getString("ACTION_ID_COLUMN");
            cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", instanceColumn), deviceID, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", actionIDColumn), serviceActionID, QueryConstants.EQUAL));
            sql.setCriteria(cri);
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if (dObj != null && dObj.containsTable("IntegrationEntityInstanceAssociation")) {
                toReturnMap = new HashMap<>();
                Row row = dObj.getFirstRow("IntegrationEntityInstanceAssociation");
                Long instanceId = row.getLong("INSTANCE_ID");
                Long entityId = row.getLong("ENTITY_ID");
                Long deviceType = row.getLong(serviceColumnMap.get(serviceName).getString("type_column"));
                if(instanceId == null || entityId == null || deviceType == null){
                    return null;
                }
                toReturnMap.put("instance_id",instanceId);
                toReturnMap.put("entity_id",entityId);
                toReturnMap.put("device_type",deviceType);
            }
            return toReturnMap;
        } else {
            throw new SDPAPIException("Unknown Service", 4001);
        }
    }

    /**
     * Reports whether the association row of this record also holds a device id for a service
     * other than the current one. Callers use it to choose between clearing only this service's
     * columns and removing the record or row altogether.
     */
    private boolean isMappedToOtherThanCurrentService(Long instanceId, Long entityId, Long serviceId) throws Exception {
        String currentServiceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
        selectQuery.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCEMAPPINGID"));
        Criteria criteria = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation","INSTANCE_ID"),instanceId,QueryConstants.EQUAL);
        criteria = SDPAPIUtil.mergeCriteria(criteria,new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation","ENTITY_ID"),entityId,QueryConstants.EQUAL));
        Criteria instanceCriteria = null;
        for(String serviceName : serviceColumnMap.keySet()){
            if(!currentServiceName.equals(serviceName)) {
                String instanceColumn = serviceColumnMap.get(serviceName).getString("instance_column");
                instanceCriteria = SDPAPIUtil.mergeCriteria(instanceCriteria, new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", instanceColumn), null, QueryConstants.NOT_EQUAL), false);
            }
        }
        criteria = SDPAPIUtil.mergeCriteria(criteria,instanceCriteria);
        selectQuery.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(selectQuery);
        return !dObj.isEmpty();
    }

    /**
     * Deletes destination records for one device (to_be_deleted as an object) or several (as an
     * array), returning a result map per device. That map has status 2000 with the destination id
     * and its last state, or DEVICE_NOT_AVAILABLE when the device has no link. For the service
     * that uses moID mapping, the mapping row is removed too. An exception from deleteInstance
     * ends the whole call, and devices handled before it stay deleted.
     */
    private List<HashMap<String,Object>> handleDelete(JSONObject inputData,Long serviceId) throws Exception {
        Long deviceId = null;
        if(inputData.optJSONObject("to_be_deleted") != null){
            deviceId = inputData.optJSONObject("to_be_deleted").optLong("id");
            JSONObject response = deleteInstance(deviceId,serviceId);
            if(response != null) {
                deleteOPMMOIdToDeviceIDMapping(deviceId, serviceId);
                HashMap<String, Object> toReturnMap = new HashMap<>();
                // Both the single-object form and the array form report 2000 for a deleted device.
                toReturnMap.put("status_code", 2000l);
                toReturnMap.put("sdp_device_id", response.getLong("id"));
                toReturnMap.put("response", response);
                toReturnMap.put("id", deviceId);
                return Arrays.asList(toReturnMap);
            } else {
                HashMap<String, Object> toReturnMap = new HashMap<>();
                toReturnMap.put("status_code", IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
                toReturnMap.put("id", deviceId);
                return Arrays.asList(toReturnMap);
            }
        } else {
            JSONArray array = inputData.optJSONArray("to_be_deleted");
            List<HashMap<String,Object>> toReturnList = new ArrayList<>();
            for(Object obj: array){
                deviceId = ((JSONObject)obj).optLong("id");
                JSONObject response = deleteInstance(deviceId,serviceId);
                if(response != null) {
                    deleteOPMMOIdToDeviceIDMapping(deviceId, serviceId);
                    HashMap<String, Object> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", 2000l);
                    toReturnMap.put("sdp_device_id", response.getLong("id"));
                    toReturnMap.put("id", deviceId);
                    toReturnMap.put("response", response);
                    toReturnList.add(toReturnMap);
                } else {
                    HashMap<String, Object> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
                    toReturnMap.put("id", deviceId);
                    toReturnList.add(toReturnMap);
                }
            }
            return toReturnList;
        }
    }

    /**
     * Removes the destination record linked to a device and returns its last state, or null when
     * the device has no link. When another service also maps to the record, only this service's
     * link is dropped, through handleDelinkAndStateUpdate.
     */
    private JSONObject deleteInstance(Long deviceId, Long serviceId) throws Exception {
        HashMap<String, Long> linkedDevice = getLinkedDevice(deviceId, serviceId);
        if (linkedDevice != null) {
            Long instanceId = linkedDevice.get("instance_id");
            Long entityId = linkedDevice.get("entity_id");
            if (isMappedToOtherThanCurrentService(instanceId, entityId, serviceId)) {
                return handleDelinkAndStateUpdate(deviceId, serviceId);
            } else {
                String entityName = CustomModuleUtil.getEntityName(entityId);
                HashMap transientMap = new HashMap();
                transientMap.put("data_from", IntegrationUtil.getInstance().getIntegrationServiceName(serviceId));
                // Fetched before deleting so the returned state, and its id used as sdp_device_id,
                // still exist afterwards.
                JSONObject deleteResponse = invokeAPICall(Entity.getByName(entityName), null, EntityOperation.GET, instanceId, false,serviceId);
                // Cleared so that an error left by the GET is not taken for a delete failure.
                setErrorMsg(null);
                invokeAPICall(Entity.getByName(entityName), null, EntityOperation.DELETE, instanceId, false,serviceId);
                String currentErrorMsg = getErrorMsg();
                if (currentErrorMsg != null) {
                    setErrorMsg(null);
                    throw new SDPAPIException(currentErrorMsg, 4004);
                }
                return deleteResponse;
            }
        }
        return null;
    }

    /**
     * Criteria for the destination modules available to a sync rule of the device type
     */
    public Criteria getDestinationModuleCriteriaForSyncRule(APIRequest apiRequest) throws Exception {
        // Restricts the destination modules a sync rule may target to modules of the service's
        // sync_to category. The base module and modules this device type already has a rule for
        // are excluded. On GET, the device type comes from list_info.filter_by.id and the service
        // from the input; with no service the method returns null and applies no restriction, and
        // without filter_by no module is excluded. On other operations both come from the rule
        // being saved.
        Long deviceTypeId = null;
        Long serviceID = null;
        if(apiRequest.operation == EntityOperation.GET) {
            deviceTypeId = getFilterID(apiRequest);
            serviceID = getServiceIDFromAPIRequest(apiRequest);
            if(serviceID == null){
                return null;
            }
        } else {
            IntegrationSyncRule syncRule = (IntegrationSyncRule) apiRequest.inputData.getCurrentBeanObject();
            deviceTypeId = syncRule.getSourceModuleID();
            serviceID = getServiceID(deviceTypeId);
        }
        Criteria criteria = getModuleCriteria(serviceID);
        ArrayList<Long> destinationModuleIDs = getAssociatedDestinationModuleIDs(deviceTypeId);
        if (destinationModuleIDs.size() != 0) {
            return criteria.and(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), destinationModuleIDs.toArray(), QueryConstants.NOT_IN));
        }
        return criteria;
    }

    /**
     * get filter ID
     */
    public Long getFilterID(APIRequest apiRequest) throws Exception {
        // Returns list_info.filter_by.id, or null when there is no input or no filter id;
        // list_info must be present whenever input is.
        if (apiRequest.inputData == null || apiRequest.inputData.getInputJSON() == null) {
            return null;
        }
        JSONObject inputJSON = apiRequest.inputData.getInputJSON().getJSONObject("list_info");
        if(inputJSON.has("filter_by") && inputJSON.getJSONObject("filter_by").has("id")){
            return inputJSON.getJSONObject("filter_by").getLong("id");
        }
        return null;
    }

    /**
     * get Destination module IDs
     */
    public ArrayList<Long> getAssociatedDestinationModuleIDs(Long deviceTypeId) throws Exception {
        // Collects the destination modules of every rule, enabled or not, whose source is this
        // device type.
        ArrayList<Long> toReturnIDs = new ArrayList<>();
        HashMap<Long, HashMap<String, Long>> syncRulesData = getAllSyncRuleData();
        for (Long dataSyncId : syncRulesData.keySet()) {
            HashMap<String, Long> syncRule = syncRulesData.get(dataSyncId);
            if (syncRule.get("source_module").equals(deviceTypeId)) {
                toReturnIDs.add(syncRule.get("destination_module"));
            }
        }
        return toReturnIDs;
    }

    /**
     * get All SyncRuleData Cached
     */
    public HashMap<Long, HashMap<String, Long>> getAllSyncRuleData() throws Exception {
        // Returns every rule as DATASYNC_ID mapped to source_module, destination_module and
        // is_enabled (1 or 0), from the cache under INTEGRATION_SYNC_RULE_DATA. On a miss the
        // table is read and cached against IntegrationDataSync, so the cache entry is tied to that
        // table.
        HashMap<Long, HashMap<String, Long>> syncRuleData = (HashMap<Long, HashMap<String, Long>>) CacheUtil.getFromCache("INTEGRATION_SYNC_RULE_DATA");
        if (syncRuleData == null) {
            syncRuleData = new HashMap<Long, HashMap<String, Long>>();
            SelectQuery sql = new SelectQueryImpl(Table.getTable("IntegrationDataSync"));
            sql.addSelectColumn(Column.getColumn("IntegrationDataSync", "DATASYNC_ID"));
            sql.addSelectColumn(Column.getColumn("IntegrationDataSync", "SOURCE_ENTITY_ID"));
            sql.addSelectColumn(Column.getColumn("IntegrationDataSync", "DESTINATION_ENTITY_ID"));
            sql.addSelectColumn(Column.getColumn("IntegrationDataSync", "IS_ENABLED"));
            DataObject syncDO = DataAccessUtil.getInstance().get(sql);
            Iterator iterator = syncDO.getRows("IntegrationDataSync");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long sourceEntityID = row.getLong("SOURCE_ENTITY_ID");
                Long destinationEntityID = row.getLong("DESTINATION_ENTITY_ID");
                Long dataSyncId = row.getLong("DATASYNC_ID");
                Boolean isEnabled = row.getBoolean("IS_ENABLED");
                HashMap<String, Long> syncRule = new HashMap<>();
                syncRule.put("source_module", sourceEntityID);
                syncRule.put("destination_module", destinationEntityID);
                syncRule.put("is_enabled", isEnabled ? 1L : 0l);
                syncRuleData.put(dataSyncId, syncRule);
            }
            ArrayList<String> tableNames = new ArrayList<>();
            tableNames.add("IntegrationDataSync");
            CacheUtil.addToCache("INTEGRATION_SYNC_RULE_DATA", syncRuleData, tableNames);
        }
        return syncRuleData;
    }

    /**
     * Service ID of the device type
     */
    public Long getServiceID(Long deviceTypeId) throws Exception {
        // Throws 4001 naming device_type when the cached device types do not contain the id.
        DataObject deviceTypeDO = getDeviceTypeDO();
        Criteria criteria = new Criteria(Column.getColumn("IntegrationDeviceType","TYPE_ID"),deviceTypeId,QueryConstants.EQUAL);
        Row row = deviceTypeDO.getRow("IntegrationDeviceType",criteria);
        if(row == null){
            throw new SDPAPIException("device_type", 4001);
        }
        return row.getLong("SERVICE_ID");
    }

    /**
     * Get module criteria
     */
    private Criteria getModuleCriteria(Long serviceID) throws Exception {
        // Matches modules in the category given by the first action's sync_to, excluding that
        // category's base module itself (asset_asset or cmdb), so only modules below it qualify.
        HashMap<String, Object> serviceConf = getFirstServiceConf(serviceID);
        Long catId = null;
        Long baseEntityId = null;
        if ("asset".equals(serviceConf.get("sync_to"))) {
            catId = CustomModuleUtil.getCategoryId("asset");
            baseEntityId = CustomModuleUtil.getEntityID("asset_asset");
        } else if ("cmdb".equals(serviceConf.get("sync_to"))) {
            catId = CustomModuleUtil.getCategoryId("cmdb");
            baseEntityId = CustomModuleUtil.getEntityID("cmdb");
        }
        Criteria moduleCri = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
        moduleCri = SDPAPIUtil.mergeCriteria(moduleCri, new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), baseEntityId, QueryConstants.NOT_EQUAL));
        return moduleCri;
    }

    /**
     * Gets Service Conf
     */
    public HashMap<String, Object> getServiceConf(Long serviceID) throws Exception {
        // Returns the configuration of the action this thread is working for: the first action
        // whose name equals the prob name, ignoring case, or whose URL without a trailing slash
        // equals the service URL. Both values come from thread state and must have been set, since
        // getProbName fails on a missing key. Returns null when no action matches.
        JSONObject serviceData = IntegrationUtil.getInstance().getFullServiceData(serviceID);
        JSONArray actions = serviceData.getJSONArray("actions");
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        for (Object action : actions) {
            JSONObject actionObj = (JSONObject) action;
            JSONObject requestConf = actionObj.getJSONObject("request_configs").getJSONObject("request_params");
            String url = requestConf.getString("url");
            // A URL ending in /api/ is compared as /api.
            if (url.endsWith("/")) {
                url = url.substring(0, url.lastIndexOf("/"));
            }
            String actionName = actionObj.getString("name");
            if (!actionName.equalsIgnoreCase(getProbName()) && !url.equals(getServiceURL())) {
                continue;
            }
            String syncTo = null;
            // The service named here syncs to CMDB whatever is configured; others use
            // sync_to.name, or an empty string when sync_to is absent.
            if ("Applications Manager".equals(serviceName)) {
                syncTo = "cmdb";
            } else {
                syncTo = requestConf.optJSONObject("sync_to") != null ? requestConf.optJSONObject("sync_to").getString("name") : "";
            }
            Boolean deleteInstance = requestConf.getBoolean("delete_instance");
            Boolean canAddAttribute = requestConf.getBoolean("add_attribute_if_not_exists");
            // An asset state is read only for asset sync that keeps records;
            // handleDelinkAndStateUpdate moves unlinked records into it.
            Long assetStateId = ("asset".equals(syncTo) && !deleteInstance) ? requestConf.optJSONObject("asset_state").optLong("id") : null;
            HashMap<String, Object> serviceConf = new HashMap<>();
            serviceConf.put("ACTION_ID", actionObj.getLong("id"));
            serviceConf.put("sync_to", syncTo);
            serviceConf.put("delete_instance", deleteInstance);
            serviceConf.put("asset_state", assetStateId);
            serviceConf.put("add_attribute_if_not_exists",canAddAttribute);
            return serviceConf;
        }
        return null;
    }

    /**
     * Get First Service Conf
     */
    public HashMap<String, Object> getFirstServiceConf(Long serviceID) throws Exception {
        // Builds the same configuration shape as getServiceConf, but from the first action and
        // without consulting thread state; null when the service has no actions.
        JSONObject serviceData = IntegrationUtil.getInstance().getFullServiceData(serviceID);
        JSONArray actions = serviceData.getJSONArray("actions");
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        if (actions.isEmpty()) {
            return null;
        }
        JSONObject requestConf = actions.getJSONObject(0).getJSONObject("request_configs").getJSONObject("request_params");
        String syncTo = null;
        if ("Applications Manager".equals(serviceName)) {
            syncTo = "cmdb";
        } else {
            syncTo = requestConf.optJSONObject("sync_to") != null ? requestConf.optJSONObject("sync_to").getString("name") : "";
        }
        Boolean deleteInstance = requestConf.getBoolean("delete_instance");
        Boolean canAddAttribute = requestConf.getBoolean("add_attribute_if_not_exists");
        Long assetStateId = ("asset".equals(syncTo) && !deleteInstance) ? requestConf.optJSONObject("asset_state").optLong("id") : null;
        HashMap<String, Object> serviceConf = new HashMap<>();
        serviceConf.put("ACTION_ID", actions.getJSONObject(0).getLong("id"));
        serviceConf.put("sync_to", syncTo);
        serviceConf.put("delete_instance", deleteInstance);
        serviceConf.put("asset_state", assetStateId);
        serviceConf.put("add_attribute_if_not_exists",canAddAttribute);
        return serviceConf;
    }

    /**
     * Adds or deletes relationships between the records two devices are linked to.
     * integration_relationship may be one object or an array, and each entry adds one result map;
     * a failing entry is reported and the rest continue. Entries either name devices by id, where
     * * matches any, or give CI ids directly. The relationship type is found by name and inverse
     * name, or created when an inverse name is given; otherwise the status is 4007. The method is
     * synchronized, so one call runs at a time.
     */
    public synchronized List<HashMap<String, Long>> handleRelationshipCRUDOperation(JSONObject inputData, Long serviceId, String operation) throws Exception {
        JSONArray inputArray = new JSONArray();
        List<HashMap<String, Long>> toReturnList = new ArrayList<>();
        if (inputData.optJSONArray("integration_relationship") != null) {
            inputArray = inputData.getJSONArray("integration_relationship");
        } else {
            inputArray.put(inputData.getJSONObject("integration_relationship"));
        }
        for (Object input : inputArray) {
            JSONObject inputObj = (JSONObject) input;
            Long sourceCIID = inputObj.getJSONObject("source_device").optLong("ciid");
            Long destinationCIID = inputObj.getJSONObject("destination_device").optLong("ciid");
            HashMap<String, Long> sourceLinkedDevice = null;
            HashMap<String, Long> destinationLinkedDevice = null;

            Long sourceDeviceId = null;
            Long destinationDeviceId = null;

            // Only the source ciid decides the mode; in CI mode a missing destination ciid yields
            // 0 from optLong.
            if (sourceCIID.longValue() == 0) {
                // ciid not passed in input data
                validateAndPreprocessInputData(inputObj, serviceId);

                sourceDeviceId = inputObj.getJSONObject("source_device").getLong("id");
                destinationDeviceId = inputObj.getJSONObject("destination_device").getLong("id");

                if (sourceDeviceId != -1) {
                    // get the SDP instance corresponding to this device id and service
                    sourceLinkedDevice = getLinkedDevice(sourceDeviceId, serviceId);
                }
    
                if (destinationDeviceId != -1) {
                    // get the SDP instance corresponding to this device id and service
                    destinationLinkedDevice = getLinkedDevice(destinationDeviceId, serviceId);
                }

                // Two wildcards give no record to act on.
                if (sourceDeviceId == -1 && destinationDeviceId == -1) {
                    HashMap<String, Long> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_FAILURE);
                    toReturnList.add(toReturnMap);
                    continue;
                }
            } else {
                // ciid passed in input data
                sourceLinkedDevice = new HashMap<>();
                // In CI mode the CI id itself is the instance id, and its CI type gives the
                // module.
                sourceLinkedDevice.put("instance_id", sourceCIID);

                Long ciTypeID = CMDBApiUtil.getInstance().getEntityIDForCIID(sourceCIID);
                if (ciTypeID == null) {
                    HashMap<String, Long> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
                    toReturnMap.put("id", sourceCIID);
                    toReturnList.add(toReturnMap);
                    continue;
                }
                sourceLinkedDevice.put("entity_id", ciTypeID);

                //For destination
                destinationLinkedDevice = new HashMap<>();
                destinationLinkedDevice.put("instance_id", destinationCIID);
                ciTypeID = CMDBApiUtil.getInstance().getEntityIDForCIID(destinationCIID);
                if (ciTypeID == null) {
                    HashMap<String, Long> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
                    toReturnMap.put("id", destinationCIID);
                    toReturnList.add(toReturnMap);
                    continue;
                }
                destinationLinkedDevice.put("entity_id", ciTypeID);
            }

            String relationshipType = inputObj.getJSONObject("relationship_type").getString("name");
            String inverseRelationshipType = inputObj.getJSONObject("relationship_type").optString("inverse_name");

            // A side is null when it was a wildcard or its device has no link for this action.
            Long sourceInstanceId = sourceLinkedDevice != null ? sourceLinkedDevice.get("instance_id") : null;
            Long sourceEntityId = sourceLinkedDevice != null ? sourceLinkedDevice.get("entity_id") : null;
            Long destinationInstanceId = destinationLinkedDevice != null ? destinationLinkedDevice.get("instance_id") : null;
            Long destinationEntityId = destinationLinkedDevice != null ? destinationLinkedDevice.get("entity_id") : null;

            JSONObject response = null;

            HashMap<String, Object> relationshipTypeObj = getRelationshipTypeDetails(relationshipType, inverseRelationshipType);
            Long relationshipTypeId = null;

            if (relationshipTypeObj != null) {
                relationshipTypeId = (Long) relationshipTypeObj.get("id");
            } else if (inverseRelationshipType != null && !inverseRelationshipType.isEmpty()) {
                relationshipTypeId =  addRelationshipTypeAndGetId(relationshipType, inverseRelationshipType);
            }

            if (relationshipTypeId == null) {
                //Neither relationship nor inverserelationship type was available and was not able to add inverse
                HashMap<String, Long> toReturnMap = new HashMap<>();
                toReturnMap.put("status_code", 4007L);
                toReturnList.add(toReturnMap);
                continue;
            }

            // Searches both directions, since getRelationshipId treats the pair as unordered.
            Long currentRelationshipId = getRelationshipId(sourceInstanceId, destinationInstanceId, relationshipTypeId);

            if ("delete".equals(operation)) {
                if (currentRelationshipId == null) {
                    HashMap<String, Long> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", 4007L);
                    toReturnList.add(toReturnMap);
                    continue;
                }

                // With one side null, every relationship of this type that touches the other
                // side's record is removed. Example: source * with a destination linked to record
                // 900 removes all such relationships where 900 is source or destination.
                if(sourceInstanceId == null) {
                    response = deleteAllRelationship(destinationInstanceId, destinationEntityId, relationshipTypeId, serviceId);
                } else if(destinationInstanceId == null) {
                    response = deleteAllRelationship(sourceInstanceId, sourceEntityId, relationshipTypeId, serviceId);
                } else
                {
                    response = deleteRelationship(sourceInstanceId, sourceEntityId, currentRelationshipId, serviceId);
                }

                // deleteAllRelationship reports its own codes, RELATIONSHIP_BULK_DELETE_SUCCESS or
                // the failure code, instead of 2000, so its outcome is returned from this branch
                // together with the relationship id found above.
                if (response.getLong("status_code") != 2000) {
                    HashMap<String, Long> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", response.getLong("status_code"));
                    toReturnMap.put("id", currentRelationshipId);
                    toReturnList.add(toReturnMap);
                    continue;
                }
            } else {
                if (currentRelationshipId != null) {
                    // Relationship already present, do not proceed further. Send response error.
                    HashMap<String, Long> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_AVAILABLE);
                    toReturnMap.put("id", currentRelationshipId);
                    toReturnList.add(toReturnMap);
                    continue;
                } else {
                    // With different relationshipTypeId also we need to check whether the relation is available
                    currentRelationshipId = getRelationshipId(sourceInstanceId, destinationInstanceId, null);
                    if (currentRelationshipId != null) {
                        // Delete it and do further action
                        JSONObject deleteResponse = deleteRelationship(sourceInstanceId, sourceEntityId, currentRelationshipId, serviceId);
                        if (deleteResponse.getLong("status_code") != 2000) {
                            HashMap<String, Long> toReturnMap = new HashMap<>();
                            toReturnMap.put("status_code", deleteResponse.getLong("status_code"));
                            toReturnMap.put("id", currentRelationshipId);
                            toReturnList.add(toReturnMap);
                            continue;
                        }
                    }
                    response = addRelationship(sourceInstanceId, sourceEntityId, destinationInstanceId, destinationEntityId, relationshipType, inverseRelationshipType, serviceId);
                    // Runs after the add whatever its outcome, and acts only for the two
                    // virtualization relationship names.
                    handleVMRelationship(sourceInstanceId, destinationInstanceId, relationshipType, serviceId);
                }
            }

            HashMap<String, Long> toReturnMap = new HashMap<>();
            toReturnMap.put("status_code", response.getLong("status_code"));
            toReturnMap.put("source_instance_id",sourceInstanceId);
            toReturnMap.put("destination_instance_id",destinationInstanceId);
            toReturnMap.put("source_device_id",sourceDeviceId);
            toReturnMap.put("destination_device_id",destinationDeviceId);
            if (response.has("id")) {
                toReturnMap.put("id", response.getLong("id"));
            }
            toReturnList.add(toReturnMap);
        }
        return toReturnList;
    }

    /**
     * Returns the InstanceRelationship INSTANCE_ID of the first relationship between the two
     * records in either direction, optionally of one type, or null. A null side drops its
     * conditions, so the search then covers any relationship of the other record.
     */
    private Long getRelationshipId(Long sourceInstanceID, Long destinationInstanceID, Long relationshipTypeID) throws Exception {
        // Need to check with both source and destination
        Criteria cri = sourceInstanceID != null ? new Criteria(Column.getColumn("InstanceRelationship","SOURCE_INSTANCE_ID"), sourceInstanceID, QueryConstants.EQUAL) : null;
        cri = SDPAPIUtil.mergeCriteria(cri, destinationInstanceID != null?new Criteria(Column.getColumn("InstanceRelationship","DESTINATION_INSTANCE_ID"), destinationInstanceID, QueryConstants.EQUAL):null);


        Criteria criteria = destinationInstanceID != null ? new Criteria(Column.getColumn("InstanceRelationship","SOURCE_INSTANCE_ID"), destinationInstanceID, QueryConstants.EQUAL) : null;
        criteria = SDPAPIUtil.mergeCriteria(criteria, sourceInstanceID != null ? new Criteria(Column.getColumn("InstanceRelationship","DESTINATION_INSTANCE_ID"), sourceInstanceID, QueryConstants.EQUAL) : null);

        cri = SDPAPIUtil.mergeCriteria(criteria, cri, false);

        if (relationshipTypeID != null) {
            cri = cri.and(new Criteria(Column.getColumn("InstanceRelationship","ASSOCIATION_TYPEID"), relationshipTypeID, QueryConstants.EQUAL));
        }

        DataObject dataObject = DataAccessUtil.getInstance().get("InstanceRelationship", cri);

        if (dataObject.isEmpty()) {
            return null;
        }

        Row row = dataObject.getFirstRow("InstanceRelationship");

        return row.getLong("INSTANCE_ID");
    }

    /**
     * Finds a non-deleted association type. With an inverse name, both names must match; without
     * one, the name may match either TYPE_NAME or INVERSE_TYPE_NAME. isInverse is true when it
     * matched as the inverse: with a stored type Hosts whose inverse is Hosted by, asking for
     * Hosted by yields that type with isInverse true.
     */
    private HashMap<String, Object> getRelationshipTypeDetails(String typeName, String inverseName) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AssociationType"));
        selectQuery.addSelectColumn(Column.getColumn("AssociationType", "ASSOCIATION_TYPEID"));
        selectQuery.addSelectColumn(Column.getColumn("AssociationType", "TYPE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("AssociationType", "INVERSE_TYPE_NAME"));

        Criteria criteria = new Criteria(Column.getColumn("AssociationType", "TYPE_NAME"), typeName, QueryConstants.EQUAL);

        if (inverseName != null && !inverseName.isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("AssociationType", "INVERSE_TYPE_NAME"), inverseName, QueryConstants.EQUAL));
        } else {
            criteria = criteria.or(new Criteria(Column.getColumn("AssociationType", "INVERSE_TYPE_NAME"), typeName, QueryConstants.EQUAL));
        }

        criteria = criteria.and(new Criteria(Column.getColumn("AssociationType", "IS_DELETED"), false, QueryConstants.EQUAL));

        selectQuery.setCriteria(criteria);

        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

        if (dataObject.isEmpty()) {
            return null;
        }

        Row row = dataObject.getFirstRow("AssociationType");
        Long typeId = row.getLong("ASSOCIATION_TYPEID");
        HashMap<String, Object> toReturnMap = new HashMap<>();
        toReturnMap.put("id", typeId);
        if (typeName.equals(row.getString("TYPE_NAME"))) {
            toReturnMap.put("isInverse", false);
        } else {
            toReturnMap.put("isInverse", true);
        }
        return toReturnMap;
    }

    /**
     * Creates a relationship from the source record to the destination record through the source
     * module's assoc_ci_relationships path, setting is_inverse when the name matched a type's
     * inverse. On success, the response_status is returned with both instance ids, the type id and
     * the new relationship id added. On failure only the response_status is returned, and null
     * when no type could be found or created.
     */
    private JSONObject addRelationship(Long sourceInstanceId, Long sourceEntityId, Long destinationInstanceId, Long destinationEntityId, String relationshipType, String inverseRelationshipType, Long serviceID ) throws Exception {
        HashMap<String, Object> relationshipMap =  getRelationshipTypeDetails(relationshipType, inverseRelationshipType);
        Long relationshipTypeId = null;
        Boolean isInverse = false;
        if (relationshipMap != null) {
            relationshipTypeId = (Long) relationshipMap.get("id");
            isInverse = (Boolean) relationshipMap.get("isInverse");
        } else if (relationshipMap == null && inverseRelationshipType != null && !inverseRelationshipType.isEmpty()) {
            relationshipTypeId = addRelationshipTypeAndGetId(relationshipType, inverseRelationshipType);
        }

        if (relationshipTypeId != null) {
            JSONObject inputData = new JSONObject();
            inputData.put("destination", new JSONObject().put("id", destinationInstanceId));
            inputData.put("relationship_type", new JSONObject().put("id", relationshipTypeId));
            if (isInverse) {
                inputData.put("is_inverse", true);
            }
            String url = "/" + CustomModuleUtil.getModuleDetails(sourceEntityId).getApiPluralName() + "/" + sourceInstanceId + "/assoc_ci_relationships";

            HashMap transientMap = new HashMap<>();
            transientMap.put("data_from", IntegrationUtil.getInstance().getIntegrationServiceName(serviceID));
            APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("association_ci_relationship",url,inputData,ServiceDeskUtil.getInstance().getSystemUser(),false,false,false,false, transientMap,false,false);
            if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                JSONObject response = apiRequest.result.getResultJSON(EntityOperation.ADD);
                Long id = response.getJSONObject("assoc_ci_relationships").getLong("id");
                JSONObject resultJSON = response.getJSONObject("response_status");
                resultJSON.put("source_instance_id", sourceInstanceId);
                resultJSON.put("destination_instance_id", destinationInstanceId);
                resultJSON.put("relationship_type_id", relationshipTypeId);
                resultJSON.put("id", id);
                return resultJSON;
            } else {
                JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.ADD);
                return resultJSON.getJSONObject("response_status");
            }
        }

        return null;
    }

    /**
     * Deletes one relationship through the source record's path and returns the response_status,
     * whose status_code callers compare with 2000.
     */
    private JSONObject deleteRelationship(Long sourceInstanceId, Long sourceEntityId, Long relationshipId, Long serviceID) throws Exception {
        String url = "/" + CustomModuleUtil.getModuleDetails(sourceEntityId).getApiPluralName() + "/" + sourceInstanceId + "/assoc_ci_relationships/" + relationshipId;

        HashMap transientMap = new HashMap<>();
        transientMap.put("data_from", IntegrationUtil.getInstance().getIntegrationServiceName(serviceID));
        APIResult deleteResult = SDPAPIUtil.invokeDeleteAPI("association_ci_relationship", relationshipId, url, ServiceDeskUtil.getInstance().getSystemUser(),false,false,false, transientMap).result;
        JSONObject resultJSON = deleteResult.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status");
        return resultJSON;
    }

    /**
     *
     * @param deviceTypeId ASSET or CI Device type ID
     * @return sync to value for the given service
     */
    public String getSyncToByDeviceTypeID(Long deviceTypeId) throws Exception {
        Long serviceID = getServiceID(deviceTypeId);
        // Takes sync_to from the service's first action, not from the thread-matched one.
        HashMap<String, Object> serviceConf = getFirstServiceConf(serviceID);
        return (String) serviceConf.get("sync_to");
    }

    /**
     * Remove the device mapping and handle the state change (in case of ASSET).
     * For every device that is not available, the error info is added to the returned list
     * and the iteration continues.
     */
    private List<HashMap<String, Object>> removeMappingAndHandleStateChange(JSONObject inputData, Long serviceId) throws Exception {

        //Input can be either a JSONObject or a JSONArray

        Long deviceId = null;
        // A single object and an array give the same per-device result; the message tells the
        // caller that the device was removed from the service while the destination record was
        // kept.
        if (inputData.optJSONObject("to_be_deleted") != null) {
            deviceId = inputData.optJSONObject("to_be_deleted").optLong("id");
            // Returns the record's state after unlinking, or null when the device had no link.
            JSONObject response = handleDelinkAndStateUpdate(deviceId, serviceId);
            if (response != null) {
                //if response is null then the respective entry is not available in the database so no need to delete
                deleteOPMMOIdToDeviceIDMapping(deviceId, serviceId);
                HashMap<String, Object> toReturnMap = new HashMap<>();
                toReturnMap.put("status_code",2000L);
                toReturnMap.put("sdp_device_id",response.getLong("id"));
                toReturnMap.put("id",deviceId);
                toReturnMap.put("response",response);
                toReturnMap.put("message","Deleted in "+ IntegrationUtil.getInstance().getIntegrationServiceName(serviceId) +" but not in SDP");
                return Arrays.asList(toReturnMap);
            } else {
                HashMap<String, Object> toReturnMap = new HashMap<>();
                toReturnMap.put("status_code",IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
                toReturnMap.put("id",deviceId);
                return Arrays.asList(toReturnMap);
            }
        } else {
            JSONArray array = inputData.optJSONArray("to_be_deleted");

            List<HashMap<String, Object>> toReturnList = new ArrayList<>();
            for (Object obj : array) {
                deviceId = ((JSONObject) obj).optLong("id");
                JSONObject response = handleDelinkAndStateUpdate(deviceId, serviceId);
                if (response != null) {
                    //if response is null then the respective entry is not available in the database so no need to delete
                    deleteOPMMOIdToDeviceIDMapping(deviceId, serviceId);
                    HashMap<String, Object> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code",2000L);
                    toReturnMap.put("sdp_device_id",response.getLong("id"));
                    toReturnMap.put("id",deviceId);
                    toReturnMap.put("message","Deleted in "+ IntegrationUtil.getInstance().getIntegrationServiceName(serviceId) +" but not in SDP");
                    toReturnMap.put("response",response);
                    toReturnList.add(toReturnMap);
                } else {
                    //If response is null then not available in the database so not able to update product type or state
                    HashMap<String, Object> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code",IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
                    toReturnMap.put("id",deviceId);
                    toReturnList.add(toReturnMap);
                }
            }
            return toReturnList;
        }
    }

    /**
     * Unlinks a device without deleting its record and returns the record's state, or null when
     * there is no link. A row shared with another service loses only this service's three columns;
     * otherwise the row is deleted. The device is then recorded as failed with a
     * deleted-in-service reason. For asset sync the record is moved to the configured asset state,
     * and a failed update is recorded and thrown as 4004; for other sync the record is fetched.
     * Both calls set skipFromSyncRule, so fromIntegrationRule is not sent.
     */
    private JSONObject handleDelinkAndStateUpdate(Long deviceId, Long serviceID) throws Exception {
        HashMap<String, Long> linkedDevice = getLinkedDevice(deviceId,serviceID);
        if(linkedDevice == null){
            return null;
        }
        Long instanceId = linkedDevice.get("instance_id");
        Long entityId = linkedDevice.get("entity_id");

        if(isMappedToOtherThanCurrentService(instanceId,entityId,serviceID)) {
            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);

            UpdateQuery updateQuery = new UpdateQueryImpl("IntegrationEntityInstanceAssociation");

            updateQuery.setUpdateColumn(serviceColumnMap.get(serviceName).getString("instance_column"), null);
            updateQuery.setUpdateColumn(serviceColumnMap.get(serviceName).getString("type_column"), null);
            updateQuery.setUpdateColumn(serviceColumnMap.get(serviceName).getString("ACTION_ID_COLUMN"),null);
            Criteria criteria =  new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL);
            criteria =  criteria.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
            updateQuery.setCriteria(criteria);
            ResourcesUtil.getInstance().update(updateQuery);
        } else {
            Criteria toDeleteMapping = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation","INSTANCE_ID"), instanceId, QueryConstants.EQUAL);
            toDeleteMapping = toDeleteMapping.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation","ENTITY_ID"), entityId, QueryConstants.EQUAL));
            ResourcesUtil.getInstance().delete(toDeleteMapping);
        }

        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);

        // The instance id is used as the device name
        addSyncFailedDevice(new JSONObject().put("id", deviceId).put("name", instanceId.toString()),"Deleted in "+ serviceName +" product not in SDP",linkedDevice.get("device_type"));

        HashMap<String, Object> serviceConf = getServiceConf(serviceID);
        String syncTo = (String) serviceConf.get("sync_to");

        String entityName = CustomModuleUtil.getEntityName(entityId);
        Entity entity = Entity.getByName(entityName);

        // sync_to comes from the thread-matched action and may be empty, which takes the fetch
        // branch.
        if(syncTo.equals("asset")) {
            Long assetStateId = (Long) serviceConf.get("asset_state");

            JSONObject stateUpdateData = new JSONObject();
            stateUpdateData.put("state", new JSONObject().put("id", assetStateId));
            EntityBeanObject productTypeUpdate = EntityBeanObject.getNewBeanObject(entity, stateUpdateData);

            JSONObject response = invokeAPICall(entity, productTypeUpdate, EntityOperation.UPDATE, instanceId, true, serviceID);
            if (response == null) {
                String currentErrorMsg = getErrorMsg();
                setErrorMsg(null);
                addSyncFailedDevice(new JSONObject().put("id", deviceId).put("name", instanceId.toString()),currentErrorMsg,linkedDevice.get("device_type"));
                // Stop processing further devices when the state update fails
                throw new SDPAPIException(currentErrorMsg, 4004);
            }
            return response;
        } else {
            return invokeAPICall(entity, null, EntityOperation.GET, instanceId, true, serviceID);
        }

    }

	
	/**
	 * Returns the category of the destination module of the first rule whose source device type
	 * belongs to the service, or null when the service has no rules; validateSyncTo compares it
	 * with a new sync_to.
	 */
	public String getPreviousCategoryConf(Long serviceId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationDataSync"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDataSync", "DATASYNC_ID"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDataSync", "DESTINATION_ENTITY_ID"));
		
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDeviceType", "TYPE_ID"));
		Join join = new Join("IntegrationDataSync", "IntegrationDeviceType", new String[] { "SOURCE_ENTITY_ID" }, new String[] { "TYPE_ID" }, Join.LEFT_JOIN);
		Join entityDefJoin  = new Join("IntegrationDataSync", "EntityDefinition", new String[] { "DESTINATION_ENTITY_ID" }, new String[] { "ENTITY_ID" }, Join.LEFT_JOIN);
		
		Criteria criteria = new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceId, QueryConstants.EQUAL);
		selectQuery.addJoin(join);
		selectQuery.addJoin(entityDefJoin);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		if(dataObject.isEmpty()){
			return null;
		}
		Row row = dataObject.getFirstRow("IntegrationDataSync");
		Long destinationEntityId = row.getLong("DESTINATION_ENTITY_ID");
		return (CustomModuleUtil.getModuleDetails(destinationEntityId).getCategoryName());
	}	

	
	/**
	 * When a service's sync_to is changed to a category other than the one its existing rules
	 * target, the service's device types are deleted. An unchanged category, or a service without
	 * rules, leaves them in place.
	 */
	public void validateSyncTo(String syncTo,String serviceName) throws Exception{
		Long serviceId = IntegrationUtil.getInstance().getServiceID(serviceName);
		String previousCategory = getPreviousCategoryConf(serviceId);
		if(previousCategory != null && !previousCategory.equals(syncTo)){
			deleteAllDeviceTypes(serviceId);
		}
		
	}

	
	/**
	 * Deletes the service's device types in batches of 100: 250 ids go as 0-99, 100-199 and
	 * 200-249. The first failed batch throws 4004, and earlier batches stay deleted.
	 */
	private void deleteAllDeviceTypes(Long serviceId) throws Exception{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationDeviceType"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDeviceType", "TYPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"));
		Criteria criteria = new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceId, QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		if(dataObject.isEmpty()){
			return;
		}
		ArrayList<Long> deviceTypeIds = new ArrayList<Long>();
		Iterator itr = dataObject.getRows("IntegrationDeviceType");
		while(itr.hasNext()){
			Row row = (Row) itr.next();
			Long deviceTypeId = row.getLong("TYPE_ID");
			deviceTypeIds.add(deviceTypeId);
		}
		int size = deviceTypeIds.size();
		int limit = 100;
		for (int count = 0; count < size; ) {
			int end = count + limit;
			if (end > size) {
				end = size;
			}
			List<Long> subList = deviceTypeIds.subList(count, end);
			APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("integration_device_type", subList.toArray(new Long[0]), null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false,null, false);
			if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				throw new SDPAPIException( 4004, "Exception while deleting previous synced devicetypes");
			}
			count = end;
		}

	}

	
	/**
	 * Restricts the delete by service through the device type join, so the same device id reported
	 * by another service keeps its failure rows; rows under every device type of this service are
	 * removed.
	 */
	public void deleteIntegrationRuleFailureForDevice(Long deviceId, Long deviceTypeID) throws Exception {
		Long serviceId = getServiceID(deviceTypeID);
		DeleteQuery deleteQuery = new DeleteQueryImpl(Table.getTable("IntegrationSyncFailureInfo"));
		deleteQuery.addJoin(new Join("IntegrationSyncFailureInfo", "IntegrationDeviceType", new String[] { "TYPE_ID" }, new String[] { "TYPE_ID" }, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("IntegrationSyncFailureInfo", "DEVICE_ID"), deviceId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceId, QueryConstants.EQUAL));
		deleteQuery.setCriteria(criteria);
		DeleteUtil.executeDelete(deleteQuery);
	}	

	
	/**
	 * Creates the empty state entry for the calling thread. Every state getter and setter below
	 * reads this entry through optJSONObject, which returns null when the entry is missing, so
	 * this must run first on each thread that syncs.
	 */
	public void initCurrentSyncObject() throws Exception {
		synchronized (currentSyncObject) {
			currentSyncObject.put(String.valueOf(Thread.currentThread().getId()), new JSONObject());
		}
	}

	/**
	 * Drops the calling thread's entry; without this call the shared object keeps one entry per
	 * thread id that ever synced.
	 */
	public void resetCurrentSyncObject() {
		synchronized (currentSyncObject) {
			currentSyncObject.remove(String.valueOf(Thread.currentThread().getId()));
		}
	}

	
	public void setProbName(String probNameAttr) {
		currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("Prob-Name", probNameAttr);

	}

	/**
	 * getString throws when no prob name was set on this thread; getServiceConf calls this for
	 * each action it checks.
	 */
	public String getProbName() {
		return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getString("Prob-Name");
	}

	public void setServiceURL(String serviceURLAttr) {
		currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("url", serviceURLAttr);

	}

	/**
	 * Also throws when unset; getServiceConf reaches this only when the prob name does not match.
	 */
	public String getServiceURL() {
		return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getString("url");
	}	

	
	/**
	 * Putting null removes the key in org.json, so setErrorMsg(null) makes getErrorMsg return
	 * null.
	 */
	public void setErrorMsg(String errorMsg) {
		currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("error_msg", errorMsg);

	}

	public String getErrorMsg() {
		if(currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).has("error_msg")){
		return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getString("error_msg");
		}
		return null;
	}	

	
	/**
	 * Passing null removes the key, so getSDPDeviceID then returns null.
	 */
	public void setSDPDeviceID(Long sdpDeviceID) {
		currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("sdp_device_id", sdpDeviceID);

	}

	public Long getSDPDeviceID() {
		if(currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).has("sdp_device_id")){
		return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getLong("sdp_device_id");
		}
		return null;
	}

	
	/**
	 * The bean is stored as the object itself, which getSDPBean returns.
	 */
	public void setSDPBean(EntityBeanObject sdpBean) {
		currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("sdp_bean", sdpBean);

	}

	public EntityBeanObject getSDPBean() {
		if(currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).has("sdp_bean")){
		return (EntityBeanObject) currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).get("sdp_bean");
		}
		return null;
	}

	
	/**
	 * Set by invokeAPICall, handleSyncFailure and handleNewDeviceType; handleModuleCRUDListener
	 * resets it to 2000 after each report.
	 */
	public void setStatusCode(Long statusCode) {
		currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("status_code", statusCode);

	}

	public Long getStatusCode() {
		if(currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).has("status_code")){
		return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getLong("status_code");
		}
		return null;
	}	

	
	/**
	 * Returns the action id of the thread-matched action, which createLink stores and
	 * getLinkedDevice matches on.
	 */
	public Long getServiceActionId(Long serviceId) throws Exception{
		HashMap<String, Object> serviceConf = getServiceConf(serviceId);
		return (Long) serviceConf.get("ACTION_ID");
	}	

	
	/**
	 * Returns the source device type of a rule from the cached rule map, or null for an unknown
	 * rule id.
	 */
	public Long getSourceDeviceTypeIDForSyncRule(Long dataSyncID)throws Exception{
		HashMap<Long,HashMap<String,Long>> syncRulesData =  getAllSyncRuleData();
		return syncRulesData.containsKey(dataSyncID) ? syncRulesData.get(dataSyncID).get("source_module"):null;
	}

	
	/**
	 * isNull is true for a missing service as well as a JSON null one, and both give null.
	 */
	public Long getServiceIDFromAPIRequest(APIRequest apiRequest) throws Exception{
		JSONObject inputData = apiRequest.inputData.getInputJSON();
		if(!inputData.isNull("service")){
			JSONObject serviceObj=inputData.getJSONObject("service");
			return serviceObj.getLong("id");
		}
		return null;
	}

	/**
	 * Only two services are authorized, each by the modules enabled: one needs the CMDB module,
	 * the other needs CMDB or Assets. Every other service gets false.
	 */
	public boolean isAuthorizedForService(Long serviceID) throws Exception{
		String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		if("Applications Manager".equals(serviceName)){
			return ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule");
		}else if("OpManager".equals(serviceName)){
			return ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") || ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
		}
		return false;
	}

	
	/**
	 * On GET, limits source device types to the service in the input; other operations get null,
	 * meaning no restriction.
	 */
	public Criteria getSourceModuleCriteriaForSyncRule(APIRequest apiRequest) throws Exception {
		if(apiRequest.operation == EntityOperation.GET){
			Long serviceID = getServiceIDFromAPIRequest(apiRequest);
			return new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceID, QueryConstants.EQUAL);
		}
		return null;
	}

	
	/**
	 * Creates an association type with a name and an inverse name and returns its id, or null on
	 * failure.
	 */
	public Long addRelationshipTypeAndGetId(String typeName, String inverseTypeName) throws Exception {
		JSONObject inputData = new JSONObject().put("name", typeName).put("inverse_name", inverseTypeName);
		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("association_type", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);
		if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			JSONObject response = apiRequest.result.getResultJSON(EntityOperation.ADD);
			return (response.optJSONObject("association_type").getLong("id"));
		}else{
			return null;
		}
	}	

	
	/**
	 * Rewrites every device id in the input, in place, to the numeric id used internally. Three
	 * shapes are handled: to_be_deleted as an object or array; a relationship entry with
	 * source_device and destination_device, where * becomes -1; and device_info for add and
	 * update.
	 */
	private void validateAndPreprocessInputData(JSONObject inputData,Long serviceID) throws Exception{
		if(inputData.has("to_be_deleted")){
			JSONArray toBeDeleted = inputData.optJSONArray("to_be_deleted");
			if(toBeDeleted == null){
				// The wrapping array holds the same object, so the id written below reaches
				// inputData.
				toBeDeleted = new JSONArray().put(inputData.getJSONObject("to_be_deleted"));
			}
			for(int i = 0; i < toBeDeleted.length(); i++){
				JSONObject entry = toBeDeleted.getJSONObject(i);
				// toString accepts ids sent as numbers or as text.
				String moID = entry.get("id").toString();
				Long deviceId = getOrPopulateDeviceID(moID,serviceID);
				entry.put("id", deviceId);
			}
			
		}else if(inputData.has("source_device")){
			if(inputData.optJSONObject("source_device").has("id")){
				String moID = inputData.getJSONObject("source_device").getString("id");
				// "*" matches any device and is stored as -1
				if("*".equals(moID)){
					inputData.getJSONObject("source_device").put("id", -1l);
				}else{
					Long deviceId = getOrPopulateDeviceID(moID,serviceID);
					inputData.getJSONObject("source_device").put("id", deviceId);
				}
			}
			if(inputData.optJSONObject("destination_device").has("id")){
				String moID = inputData.getJSONObject("destination_device").getString("id");
				if("*".equals(moID)){
					inputData.getJSONObject("destination_device").put("id", -1l);
				}else{
					Long deviceId = getOrPopulateDeviceID(moID,serviceID);
					inputData.getJSONObject("destination_device").put("id", deviceId);
				}
			
			}
		}else{
			String moID = inputData.getJSONObject("device_info").getString("id");
			Long deviceId = getOrPopulateDeviceID(moID,serviceID);
			inputData.getJSONObject("device_info").put("id", deviceId);
		}
	}

	
	
	/**
	 * For services other than the one checked, the id must be numeric text and is used as is;
	 * anything else throws 4001 for device_info. For that one service, ids are text moIDs that are
	 * mapped to numeric ids through OPMMOIdToDeviceIdMapping, and an unseen moID gets a new
	 * mapping row and id.
	 */
	private Long getOrPopulateDeviceID(String moID, Long serviceID) throws Exception{
		if(!serviceID.equals(IntegrationUtil.getInstance().getServiceID("OpManager"))){
			try {
				 Long.parseLong(moID);
				
			 }
			 catch(NumberFormatException e) { 
				 throw new SDPAPIException("device_info", 4001);
			 }
			return Long.parseLong(moID);
		}else{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OPMMOIdToDeviceIdMapping"));
			selectQuery.addSelectColumn(Column.getColumn("OPMMOIdToDeviceIdMapping", "DEVICE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("OPMMOIdToDeviceIdMapping", "MOID"), moID, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			if(dataObject.isEmpty()){
				Long deviceId= populateDeviceIDForOPM(moID);
				return deviceId;
			}
			else{
				Row row = dataObject.getFirstRow("OPMMOIdToDeviceIdMapping");
				return row.getLong("DEVICE_ID");
			}
		}
		
	}

	
	
	/**
	 * Inserts a mapping row with only the moID; DEVICE_ID is read back from the added row, so it
	 * is generated on insert.
	 */
	private Long populateDeviceIDForOPM(String moID) throws Exception{
		Row row = new Row("OPMMOIdToDeviceIdMapping");
		row.set("MOID", moID);
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		DataObject addedDataObject = ResourcesUtil.getInstance().add(dataObject); 
		return addedDataObject.getFirstRow("OPMMOIdToDeviceIdMapping").getLong("DEVICE_ID");
	}

	
	/**
	 * Removes the moID mapping of a deleted device for the moID-based service, so a later report
	 * of that moID gets a new id.
	 */
	private void deleteOPMMOIdToDeviceIDMapping(Long deviceId, Long serviceID) throws Exception{
		
		if("OpManager".equals(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID))){
			Criteria criteria = new Criteria(Column.getColumn("OPMMOIdToDeviceIdMapping", "DEVICE_ID"), deviceId, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(criteria); 
		}
	}

	
	/**
	 * Deletes every rule, enabled or not, whose destination is the module, in batches of 100
	 * through the bulk delete API. The first failed batch throws 4004, and earlier batches stay
	 * deleted.
	 */
	public void deleteIntegrationSyncRules(Long moduleID) throws Exception {
		ArrayList<Long> assetSyncRuleIDs = new ArrayList<Long>();
		HashMap<Long, HashMap<String, Long>> syncRulesData = getAllSyncRuleData();
		for(Map.Entry<Long, HashMap<String, Long>> entry: syncRulesData.entrySet()){
			
			Long syncRuleID = entry.getKey();
			HashMap<String, Long> syncRuleMap = entry.getValue();
			
			Long destinationModuleID = syncRuleMap.get("destination_module");
			
			if(moduleID.equals(destinationModuleID)){
				assetSyncRuleIDs.add(syncRuleID);
			}
		}
		
		int size = assetSyncRuleIDs.size();
		int limit = 100;
		for (int count = 0; count < size; ) {
			int end = count + limit;
			if (end > size) {
				end = size;
			}
			List<Long> subList = assetSyncRuleIDs.subList(count, end);
			APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("integration_sync_rule", subList.toArray(new Long[0]), null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false,null, false);
			if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				throw new SDPAPIException( 4004, "Exception while deleting integration sync rule");
			}
			count = end;
		}
	}

	
	/**
	 * Cleans up before a service action is removed. For the moID-based service, the whole moID
	 * mapping table is emptied, not only this action's entries. Association rows with this action
	 * id lose this service's three columns when another service's columns are still set; other
	 * rows are deleted. All changes are saved in one update.
	 */
	public void preDeleteAction(Long serviceID, Long actionID) throws Exception{
		if("OpManager".equals(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID))){
			DeleteQuery deleteQuery = new DeleteQueryImpl("OPMMOIdToDeviceIdMapping");
			DataAccessUtil.getInstance().delete(deleteQuery);
		}
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "*"));
		String actionColumn = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("ACTION_ID_COLUMN");
		String instanceColumn = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("instance_column");
		String typeColumn = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("type_column");
		Criteria criteria = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", actionColumn), actionID, QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		ArrayList<Row> rowsTobeDeleted = new ArrayList<Row>();
		Iterator iterator = dataObject.getRows("IntegrationEntityInstanceAssociation");
		while(iterator.hasNext()){
			Row row = (Row) iterator.next();
			boolean isOtherExist = checkIfOtherColumnsExist(row, serviceID);
			// Rows still used by another service only lose this service's columns
			if(isOtherExist){
				row.set(instanceColumn, null);
				row.set(typeColumn, null);
				row.set(actionColumn, null);
				dataObject.updateRow(row);	
			}else{
				rowsTobeDeleted.add(row);
			}
		}
		if(!rowsTobeDeleted.isEmpty()){
			for(Row row : rowsTobeDeleted){
				dataObject.deleteRow(row);
			}
		}
		ResourcesUtil.getInstance().update(dataObject);
		
	}

	
	/**
	 * True when any of another service's instance, type or action columns is set on the row.
	 */
	private boolean checkIfOtherColumnsExist(Row row, Long serviceID) throws Exception{
		String currentServiceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		for(Map.Entry<String, JSONObject> entry : serviceColumnMap.entrySet()){
			String serviceName =  entry.getKey();
			if(!currentServiceName.equals(serviceName)){
				String instanceColumn = entry.getValue().getString("instance_column");
				String typeColumn = entry.getValue().getString("type_column");
				String actionColumn = entry.getValue().getString("ACTION_ID_COLUMN");
				if(!(row.get(instanceColumn) == null) || (!(row.get(typeColumn) == null) )|| (!(row.get(actionColumn) == null)) ){
					return true;
				}
			}
		}
		return false;
	}

		
		/**
		 * Re-evaluates identifier rules against one candidate record, testing only contains
		 * conditions whose device value is an IPv4 address. For those, the destination field, read
		 * inside its holder for dynamic fields, is split on commas and must hold the value exactly
		 * after trimming. Other rules count as matching, and rules with an empty device value are
		 * skipped. A rule with children takes the children's result. Results combine left to right
		 * with each rule's own operator, without precedence.
		 */
		private boolean checkIfBeanMatchingIPAddressWithContainsCondition(JSONArray identificationRuleArray, JSONObject currentBean, JSONObject matchingBean, Entity destinationEntity) throws Exception {
			boolean isMatching = true;
			for(int index = 0;index < identificationRuleArray.length(); index++) {
				boolean currentRuleMatching = true;
				JSONObject ruleObj = identificationRuleArray.getJSONObject(index);
				String condition = ruleObj.getString("condition");
				String logicalOperator = ruleObj.getString("logical_operator");
				if("contains".equals(condition)) {
					String sourceFieldName = ruleObj.getString("source_field");
					Object value = currentBean.has(sourceFieldName) ? currentBean.get(sourceFieldName) : null;
					if(value == null || value == JSONObject.NULL) {
						continue;
					}
					if(isValidIPAddress(value.toString())){
						currentRuleMatching = false;
						String destinationFieldName = ruleObj.getString("destination_field");
						Field destinationField = EntityFields.getFieldByName(destinationEntity, destinationFieldName);
						String matchingString = null;
						if(destinationField.isDynamicField()) {
							DynamicField dynamicField = (DynamicField) destinationField;
							matchingString = matchingBean.optJSONObject(dynamicField.getUdfHolder().getName()).getString(destinationFieldName);
						}
						else {
							matchingString = matchingBean.getString(destinationFieldName);
						}
						
						// The destination field holds a comma separated list of IP addresses
						String[] splittedValue = matchingString.split(",");
						for(String ip : splittedValue){
							if(value.toString().trim().equals(ip.trim())){
								currentRuleMatching = true;
								break;
							}
							else {
								currentRuleMatching =false;
							}
						}
					}
					
				}
				if(ruleObj.optJSONArray("children") !=null && !ruleObj.optJSONArray("children").isEmpty()) {
					currentRuleMatching= checkIfBeanMatchingIPAddressWithContainsCondition(ruleObj.getJSONArray("children"), currentBean, matchingBean, destinationEntity);
				}
				// Example: A true, then B false with and, then C true with or gives (true and
				// false) or true, which is true. When the first rule is skipped, the next one is
				// combined with the starting true.
				if(index == 0) {
					isMatching = currentRuleMatching;
				}
				else {
					isMatching = logicalOperator.equalsIgnoreCase("and") ? isMatching && currentRuleMatching : isMatching || currentRuleMatching;
				}
			}
			return isMatching;
		}

     public boolean isValidIPAddress(String ip) { 

    	    String IPV4_PATTERN = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
    	    Pattern pattern = Pattern.compile(IPV4_PATTERN); 

		if (ip == null) { 
			return false; 
			} 
		 return pattern.matcher(ip).matches(); 
		} 

	/**
	 * Logs the message, exception class and every stack frame as one SEVERE entry.
	 */
	public void printStackTrace(Exception ex)
	{
		StackTraceElement[] ste = ex.getStackTrace();
		String exceptionReason = ex.getMessage();
		String exceptionName = ex.getClass().getName();

		StringBuilder errorMessage = new StringBuilder();
		errorMessage.append(exceptionReason).append(" ").append(exceptionName).append("\n");
		for(final StackTraceElement stackElement : ste) 
		{
			errorMessage.append("\t").append(stackElement.toString()).append("\n");
		}
		LOGGER.log(Level.SEVERE, errorMessage.toString());
	}

	/**
	 * Deletes all relationships of one type in which the record is source or destination; with
	 * none, RELATIONSHIP_NOT_AVAILABLE is returned. Ids are deleted in chunks of 100 through the
	 * record's assoc_ci_relationships path. The first failed chunk returns
	 * RELATIONSHIP_BULK_DELETE_FAILURE, with earlier chunks already deleted; otherwise the result
	 * is RELATIONSHIP_BULK_DELETE_SUCCESS.
	 */
	private JSONObject deleteAllRelationship(Long sourceInstId,Long sourceEntityID,Long association_type_id,Long serviceID) throws Exception
	{
		JSONObject resultJSON = new JSONObject();
		ArrayList<Long> relationshipIds = new ArrayList<>();

		Criteria criteria = new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), sourceInstId, QueryConstants.EQUAL);
		criteria = criteria.or(new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), sourceInstId, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("InstanceRelationship", "ASSOCIATION_TYPEID"), association_type_id, QueryConstants.EQUAL));

		SelectQuery relationQuery = new SelectQueryImpl(Table.getTable("InstanceRelationship"));
		relationQuery.addSelectColumn(Column.getColumn("InstanceRelationship", "INSTANCE_ID"));
		relationQuery.setCriteria(criteria);

		DataObject dobj = DataAccessUtil.getInstance().get(relationQuery);

		if(dobj.isEmpty()){
			resultJSON.put("status_code",IntegrationSyncRuleConstants.RELATIONSHIP_NOT_AVAILABLE);
			return resultJSON;
		}

		for(Iterator ite = dobj.getRows("InstanceRelationship"); ite.hasNext();)
		{
			Row row = (Row) ite.next();
			relationshipIds.add(row.getLong("INSTANCE_ID"));
		}

		int sizeOfList = relationshipIds.size();
		int chunkSize = 100;
		int pendingListLength = sizeOfList;
		String moduleName = CustomModuleUtil.getModuleDetails(sourceEntityID).getApiPluralName();
		String url = moduleName+"/"+sourceInstId+"/assoc_ci_relationships";

		HashMap integrationMap = new HashMap<>();
		String service_name = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		integrationMap.put("data_from",service_name);

		for(int i=0;i < pendingListLength;i=i+chunkSize) 
		{
			int nextChunkSize = i + chunkSize;
			if(nextChunkSize>sizeOfList)
			{
				nextChunkSize=sizeOfList;
			}
			List<Long> tempList = relationshipIds.subList(i,nextChunkSize);
			APIRequest deleteRelationApiRequest = SDPAPIUtil.invokeBulkDelete("association_ci_relationship", tempList.toArray(new Long[0]), url, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, integrationMap, false);

			if(!(SDPAPIUtil.isAPICallSuccessfull(deleteRelationApiRequest)))
			{
				resultJSON.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_FAILURE);
				return resultJSON;
			}
		}
		resultJSON.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_SUCCESS);
		return resultJSON;
	}

	/**
	 * Looks in the base CMDB or asset module, chosen by the first action's sync_to, for an
	 * existing record whose name equals the device name, or also its DNS name for the service
	 * named in the check. For another named service, only the listed OS device types are searched,
	 * and records already linked to one of its devices are passed over. The first remaining
	 * candidate decides: a rule for the device type and that record's module is returned with the
	 * record; if none exists, a failure is recorded and 4001 thrown.
	 */
	private HashMap getSyncRuleBasedOnNameSearch(Long deviceTypeID, JSONObject inputObj) throws Exception
	{
		HashMap toReturnMap = null;

		String nameValue = inputObj.getString("name");

		JSONObject searchCriteriaObj = new JSONObject();
		searchCriteriaObj.put("value", nameValue);
		searchCriteriaObj.put("field", "name");
		searchCriteriaObj.put("condition", "is");
		searchCriteriaObj.put("logical_operator", "or");

		String syncTo = getSyncToByDeviceTypeID(deviceTypeID);
		SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails("cmdb");
		if("asset".equals(syncTo))
		{
			moduleDetail = CustomModuleUtil.getModuleDetails("asset_asset");
		}
		Long serviceId = getServiceID(deviceTypeID);
		String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);

		String deviceTypeName = getDeviceAPIName(deviceTypeID);
		if("OpManager".equals(serviceName) && !inputObj.optString("sline_dns_name","").isEmpty())
		{
			JSONObject additionalJSON = new JSONObject();
			additionalJSON.put("value", inputObj.optString("sline_dns_name"));
			additionalJSON.put("field", "name");
			additionalJSON.put("condition", "is");
			additionalJSON.put("logical_operator", "or");

			searchCriteriaObj.put("children", new JSONArray().put(additionalJSON));
		}

		// Compared with DEVICE_TYPE, the key returned by getDeviceAPIName.
		HashSet<String> acceptedDevicesSet = new HashSet<>(Arrays.asList("Windows Cluster","SUN","Windows","Novell","Mac OS","HP-UX / Tru64","FreeBSD","AIX","Linux"));

		if("Applications Manager".equals(serviceName) && !acceptedDevicesSet.contains(deviceTypeName))
		{
			return null;
		}

		boolean hasMoreRows = false;
		int startIndex = 1;
		JSONObject inputJSON = new JSONObject().put("row_count", 100).put("search_criteria", searchCriteriaObj);

		do{
			inputJSON.put("start_index", startIndex);
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(moduleDetail.getName(), inputJSON, null, ServiceDeskUtil.getInstance().getSystemUser(), true,false);

			if(!(SDPAPIUtil.isAPICallSuccessfull(apiRequest)))
			{
				return toReturnMap;
			}

			JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
			JSONArray dataJSONArray = resultJSON.getJSONArray(moduleDetail.getApiPluralName());
			hasMoreRows = resultJSON.optJSONObject("list_info").optBoolean("has_more_rows");

			// The next start index is set before this page is scanned; a returned hit ends the
			// loop early.
			if(hasMoreRows)
			{
				startIndex = startIndex+100;
			}

			if(!(dataJSONArray.isEmpty()))
			{
				for(int i = 0; i < dataJSONArray.length();i++)
				{
					JSONObject dataObj = dataJSONArray.getJSONObject(i);
					Long destinationInstanceId = dataObj.getLong("id");
					Long destinationEntityId = dataObj.optJSONObject("module").getLong("id");

					if("Applications Manager".equals(serviceName))
					{
						if(checkIfCILinkedWithOtherDevice(destinationInstanceId, destinationEntityId, serviceId))
						{
							continue;
						}
					}

					IntegrationSyncRule integrationSyncRule = getSyncRuleForSourceAndDestination(deviceTypeID, destinationEntityId);
					if(integrationSyncRule == null)
					{
						//Add matched CI in Device Table for sync failure
						String errorMsg = getErrorCodeMap().get(IntegrationSyncRuleConstants.RULE_CRITERIA_NOT_MATCHING);
						addSyncFailedDevice(inputObj, errorMsg, deviceTypeID);
						throw new SDPAPIException(errorMsg,4001);
					}      
					toReturnMap = new HashMap<>();
					toReturnMap.put("instance_id", destinationInstanceId);
					toReturnMap.put("integration_sync_rule", integrationSyncRule);
					return toReturnMap;
				}
			}
		}
		while(hasMoreRows);
		return toReturnMap;
	}

	/**
	 * Returns the API name of the field marked by an AliasChanges row commented
	 * CMDB_PRODUCT_FIELD, when the CI module has that field; null otherwise.
	 */
	private String getCMDBProductFieldApiName(Entity cmdbEntity) throws Exception
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AliasChanges"));
		selectQuery.addSelectColumn(Column.getColumn("AliasChanges", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("AliasChanges", "COMMENT"), "CMDB_PRODUCT_FIELD", QueryConstants.EQUAL));

		DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);

		if(!dataObject.isEmpty())
		{
			Long columnAliasesId = dataObject.getRow("AliasChanges").getLong("COLUMNALIASESID");

			selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasesId, QueryConstants.EQUAL));

			dataObject = ResourcesUtil.getInstance().get(selectQuery);

			if(!dataObject.isEmpty())
			{
				String fieldName = dataObject.getRow("ColumnAliases").getString("API_NAME");
				if(EntityFields.getFieldByName(cmdbEntity, fieldName)!=null)
				{
					return fieldName;
				}
			}
		}
		return null;
	}

	/**
	 * Keeps a VM host's asset record in step with a Virtualizes or Virtualized by relationship
	 * between two CIs. The host's virtual_machines list is rebuilt with only the allowed
	 * properties and the VM appended, unless the VM is already listed. Every exception is logged
	 * and swallowed, so the relationship result is not affected.
	 */
	private void handleVMRelationship(Long sourceCIID, Long destinationCIID, String association_type, Long serviceId) throws Exception
	{
		try
		{
			Set<String> VM_PROPERTIES_REQD = new HashSet<>(Arrays.asList("ip_address", "virtual_machine", "vm_name", "cpu_configured", "cpu_limit", "cpu_limit_percentage", "cpu_reservation", "cpu_reservation_percentage", "cpu_sharelevel", "cpu_shares", "memory_configured", "memory_limit", "memory_reservation", "memory_sharelevel", "memory_shares", "id"));
			String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);
			HashMap transientMap = new HashMap();
			transientMap.put("fromIntegrationRule", "true");
			transientMap.put("data_from", serviceName);

			if("Virtualizes".equals(association_type) || "Virtualized by".equals(association_type))
			{
				// Virtualized by points from the VM to the host, so the ids are swapped to make
				// the source the host.
				if("Virtualized by".equals(association_type))
				{
					Long temp = sourceCIID;
					sourceCIID = destinationCIID;
					destinationCIID = temp;
				}
				// Both CIs must have asset records; otherwise only a log line is written.
				Long hostId = CMDBApiUtil.getInstance().getAssetIDForCIID(sourceCIID); // VM Host
				Long vmid = CMDBApiUtil.getInstance().getAssetIDForCIID(destinationCIID); // VM

				if(hostId!=null && vmid!=null)
				{
					LOGGER.log(Level.INFO,"Handling VM relationship for hostId = "+hostId+" and vmid = "+vmid);
					Long productTypeID = AssetDOUtil.getInstance().getEntityID(hostId);
					SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(productTypeID);
					APIRequest apiRequest = SDPAPIUtil.invokeGetAPI(moduleDetail.getName(), hostId, null, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, transientMap);
					if(SDPAPIUtil.isAPICallSuccessfull(apiRequest))
					{
						JSONObject assetObject = (JSONObject) apiRequest.result.er.getData();
						JSONObject updateData = new JSONObject();
						JSONArray virtual_machines = new JSONArray();

						if(assetObject.has("vm_platform") && !assetObject.isNull("vm_platform"))
						{
							if(assetObject.has("virtual_machines") && !assetObject.isNull("virtual_machines"))
							{
								JSONArray existingArray = assetObject.getJSONArray("virtual_machines");
								for(int i = 0; i < existingArray.length(); i++)
								{
									JSONObject existingObject = existingArray.getJSONObject(i);
									JSONObject filteredObject = new JSONObject();
									for(String key : existingObject.keySet())
									{
										if(VM_PROPERTIES_REQD.contains(key))
										{
											if("virtual_machine".equals(key))
											{
												// virtual_machine is reduced to its id; finding the
												// VM here ends the method without an update.
												JSONObject vmObject = existingObject.optJSONObject(key);
												if(vmObject!=null && !vmObject.isEmpty())
												{
													Long id = vmObject.getLong("id");
													existingObject.put(key, new JSONObject().put("id", id));
													if(id.equals(vmid))
													{
														LOGGER.log(Level.INFO,"VM already associated with VM Host");
														return;
													}
												}
											}			
											else if("memory_reservation".equals(key))
											{
												// memory_reservation is reduced to its value and
												// unit before being copied.
												JSONObject memoryObject = existingObject.optJSONObject(key);
												if(memoryObject!=null && !memoryObject.isEmpty())
												{
													existingObject.put(key, new JSONObject().put("value", memoryObject.getLong("value")).put("unit", memoryObject.getString("unit")));
												}
											}
											filteredObject.put(key, existingObject.get(key));
										}
									}
									virtual_machines.put(filteredObject);
								}
							}
							virtual_machines.put(new JSONObject().put("virtual_machine", new JSONObject().put("id", vmid)));
							updateData.put("virtual_machines", virtual_machines);
						}
						else
						{
							// A host with no VM platform gets platform Others and a list holding
							// only the new VM.
							virtual_machines.put(new JSONObject().put("virtual_machine", new JSONObject().put("id", vmid)));
							updateData.put("virtual_machines", virtual_machines);
							updateData.put("vm_platform", new JSONObject().put("name", "Others"));
						}

						updateInputForAssetHistory(updateData, transientMap, serviceName);
						APIRequest updateVMHostApiRequest = SDPAPIUtil.invokeUpdateAPI(moduleDetail.getName(), hostId, null, updateData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, transientMap, false, true);
						if(!(SDPAPIUtil.isAPICallSuccessfull(updateVMHostApiRequest)))
						{
							LOGGER.log(Level.INFO,"Error occured while updating vm host details ->"+updateVMHostApiRequest.er.getResultJSON(EntityOperation.UPDATE).toString());
						}
						else{
							LOGGER.log(Level.INFO,"VM relationship handled successfully for hostId = "+hostId+" and vmid = "+vmid);
						}
					}
					else
					{
						LOGGER.log(Level.INFO,"Error occured while fetching vm host details ->"+apiRequest.er.getResultJSON(EntityOperation.GET).toString());
					}		
				}
				else{
					LOGGER.log(Level.INFO,"VM Host or VM not found for sourceCIID = "+sourceCIID + " and destinationCIID = "+destinationCIID);
				}
			}
		}
		catch(Exception exception)
		{
			getInstance().printStackTrace(exception);
			LOGGER.log(Level.SEVERE,"Exception while handling VM relationship",exception);
		}
	}    

	/**
	 * True when the association row of this CI has this service's instance and type columns set,
	 * meaning a device of this service is already linked to it.
	 */
	private boolean checkIfCILinkedWithOtherDevice(Long CIID, Long CITypeID, Long serviceID) throws Exception 
	{
		String instanceColumnName = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("instance_column");    
		String typeColumnName = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("type_column");

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation","INSTANCEMAPPINGID"));

		Criteria criteria = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation","INSTANCE_ID"),CIID,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation","ENTITY_ID"),CITypeID,QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation",instanceColumnName),null,QueryConstants.NOT_EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation",typeColumnName),null,QueryConstants.NOT_EQUAL));
		selectQuery.setCriteria(criteria);

		DataObject dobj = DataAccessUtil.getInstance().get(selectQuery);

		if(dobj.isEmpty())
		{
			return false;
		}
		else{
			return true;
		}
	}

	/**
	 * Builds a rule for a type that has no template: its identifier rule matches name to name, and
	 * its destination module is named after the type's NAME. checkIfDestinationModuleExists finds
	 * or creates the module and may add field mappings, and the rule is then added. Returns the
	 * created rule, or null after logging a failure.
	 */
	private IntegrationSyncRule getDefaultConfigurationForCustomTypes(IntegrationDeviceType deviceType) throws Exception
	{
		JSONObject inputData = new JSONObject();

		JSONObject defaultIdentifierRule = new JSONObject();
		defaultIdentifierRule.put("source_field", "name");
		defaultIdentifierRule.put("destination_field","name");
		defaultIdentifierRule.put("condition", "is");
		defaultIdentifierRule.put("logical_operator","and");

		inputData.put("destination_module",new JSONObject().put("name",deviceType.getName()));
		inputData.put("identifier_rule",new JSONArray().put(defaultIdentifierRule));

		inputData = checkIfDestinationModuleExists(inputData,deviceType);

		inputData.put("source_module",new JSONObject().put("id",deviceType.getId()));

		LOGGER.log(Level.INFO, "Adding default sync rule for device type : "+deviceType.getName());

		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("integration_sync_rule", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false,false,false,false,null,false,false);

		if((SDPAPIUtil.isAPICallSuccessfull(apiRequest)))
		{
			JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.ADD);
			IntegrationSyncRule integrationSyncRule =(IntegrationSyncRule) resultJSON.getJSONObject("integration_sync_rule");
			return integrationSyncRule;
		}
		else{
			LOGGER.log(Level.INFO,"Failed to add default sync rule for "+deviceType.getName());
			LOGGER.log(Level.INFO,"Error : "+apiRequest.result.getResultJSON(EntityOperation.ADD).toString());
			return null;
		}
	}

	/**
	 * Adds a history description and a triggering source to the input, with the source chosen from
	 * two fixed names by service name. The transient request_attributes mark the call as coming
	 * from an integration and skip mandatory-field validation.
	 */
	private void updateInputForAssetHistory(JSONObject inputData, HashMap transientMap, String serviceName) throws Exception
	{
		String operationSource = (("Applications Manager".equals(serviceName)) ? "apm_integration" : "opm_integration");

		inputData.put("history_description", "Operation done via "+serviceName);
		inputData.put("operation_triggered_by", new JSONObject().put("name", operationSource));

		JSONObject transientObj = new JSONObject();
		transientObj.put("from", "INTEGRATION");
		transientObj.put("skip_validation", new JSONArray().put("mandatory")); // NO I18N			
		transientMap.put("request_attributes", transientObj);
	}

}
