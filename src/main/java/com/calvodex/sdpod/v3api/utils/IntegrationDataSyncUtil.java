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

/**
 * Singleton that turns device data pushed by an integrated service into device types, sync rules,
 * CI links and sync-failure records.
 */
public class IntegrationDataSyncUtil
{
	private static final  Logger LOGGER = Logger.getLogger("IntegrationDataSync");

	private static IntegrationDataSyncUtil util = null;

	private static final HashMap<Long, String> ERROR_CODEMAP = new HashMap<>();

	/**
	 * Creates the instance lazily on first use. All callers then share the service column map and
	 * the per-call result values.
	 */
	public static IntegrationDataSyncUtil getInstance()
	{
		if (util == null)
		{
			util = new IntegrationDataSyncUtil();
		}
		return util;
	}

	private JSONObject currentSyncObject = new JSONObject();

	private HashMap<String, JSONObject> serviceColumnMap = null;

	/**
	 * Keys are the same service names that getLinkedDevice compares against. Each entry names the
	 * association columns that hold that service's instance id, device type id and action id.
	 */
	private IntegrationDataSyncUtil()
	{
		serviceColumnMap = new HashMap<>();

		serviceColumnMap.put("OpManager", new JSONObject().put("instance_column", "OPM_INSTANCE_ID").put("type_column", "OPM_DEVICE_TYPE_ID").put("ACTION_ID_COLUMN", "OPM_ACTION_ID"));

		serviceColumnMap.put("UEM Products", new JSONObject().put("instance_column", "DC_INSTANCE_ID").put("type_column", "DC_DEVICE_TYPE_ID").put("ACTION_ID_COLUMN", "DC_ACTION_ID"));

		serviceColumnMap.put("Applications Manager", new JSONObject().put("instance_column", "APM_INSTANCE_ID").put("type_column", "APM_DEVICE_TYPE_ID").put("ACTION_ID_COLUMN", "APM_ACTION_ID"));

		serviceColumnMap.put("Site27_7", new JSONObject().put("instance_column", "SITE24_7_INSTANCE_ID").put("type_column", "SITE24_7_DEVICE_TYPE_ID").put("ACTION_ID_COLUMN", "SITE24_7_ACTION_ID"));
	}

	/**
	 * Fills the shared map on the first call only, and later calls return the same map. A code
	 * with no entry looks up null, which addSyncFailedDevice(Long) then records as the reason.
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
	 * Device types are read from the entity cache, not queried from the database.
	 */
	public DataObject getDeviceTypeDO() throws Exception
	{
		return ((CachedEntityHandler) Entity.getByName("integration_device_type").getHandlerInstance()).getFromCache();
	}

	/**
	 * Returns null only when the cache holds no IntegrationDeviceType table.
	 */
	public String getDeviceTypeName(Long id) throws Exception
	{
		DataObject deviceTypeDO = getDeviceTypeDO();
		if (deviceTypeDO != null && deviceTypeDO.containsTable("IntegrationDeviceType"))
		{
			Row row = deviceTypeDO.getRow("IntegrationDeviceType", new Criteria(Column.getColumn("IntegrationDeviceType", "TYPE_ID"), id, 0));
			return row.getString("NAME");
		}
		return null;
	}

	/**
	 * Matches on both the device type string and the service id, so one type name under two
	 * services gives two ids. Returns null when no row matches.
	 */
	public Long getDeviceTypeID(String deviceName, Long serviceID) throws Exception
	{
		DataObject deviceTypeDO = getDeviceTypeDO();
		if (deviceTypeDO != null && deviceTypeDO.containsTable("IntegrationDeviceType"))
		{
			Criteria cri = new Criteria(Column.getColumn("IntegrationDeviceType", "DEVICE_TYPE"), deviceName, 0);
			cri = cri.and(new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceID, 0));
			Row row = deviceTypeDO.getRow("IntegrationDeviceType", cri);
			if (row != null)
			{
				return row.getLong("TYPE_ID");
			}
		}
		return null;
	}

	/**
	 * Adds the type through the add API as the system user. On failure, the first message's field,
	 * message and status code become the exception text, thrown with code 4004. The text stays
	 * empty when the response carries no message.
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
		JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
		return (IntegrationDeviceType) resultJSON.getJSONObject("integration_device_type");
	}

	/**
	 * Marks the type as one for which no sync rule could be found.
	 */
	public void addUnknownDeviceType(Long deviceTypeID) throws Exception
	{
		JSONObject inputData = new JSONObject();
		inputData.put("device_type", new JSONObject().put("id", deviceTypeID));
		SDPAPIUtil.invokeAddAPI("integration_unknown_device_type", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false), Boolean.valueOf(false));
	}

	public void addSyncFailedDevice(JSONObject deviceJSON, Long errorCode, Long deviceTypeID) throws Exception
	{
		addSyncFailedDevice(deviceJSON, (String) getErrorCodeMap().get(errorCode), deviceTypeID);
	}

	/**
	 * An earlier failure for this device and type is deleted first, so the new reason replaces it
	 * instead of sitting beside it.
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
	 * Entry point for a device change from a service. Deletions go by the service's
	 * delete_instance setting and return at once, without reading or resetting the result values
	 * below.
	 */
	public List<HashMap<String, Object>> handleModuleCRUDListener(JSONObject inputData, Long serviceID) throws Exception
	{
		HashMap<String, Object> toReturnMap = new HashMap<>();
		validateAndPreprocessInputData(inputData, serviceID);
		if (inputData.has("to_be_deleted"))
		{
			HashMap<String, Object> serviceConf = getServiceConf(serviceID);
			if (((Boolean) serviceConf.get("delete_instance")).booleanValue())
			{
				return handleDelete(inputData, serviceID);
			}
			return removeMappingAndHandleStateChange(inputData, serviceID);
		}
		String deviceTypeName = inputData.getJSONObject("meta_info").getString("device_type");
		// The first lookup takes no lock, so devices of an already known type never wait on the
		// lock.
		Long deviceTypeID = getDeviceTypeID(deviceTypeName, serviceID);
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

		// The result values are read and then reset to 2000 and null. Without the reset, the next
		// call would report this call's status, device id and bean.
		toReturnMap.put("status_code", getStatusCode());
		toReturnMap.put("sdp_device_id", getSDPDeviceID());
		toReturnMap.put("response", getSDPBean());
		setStatusCode(2000L);
		setSDPDeviceID(null);
		setSDPBean(null);
		setErrorMsg(null);

		// Always a single-element list.
		return Arrays.asList(new HashMap[] { toReturnMap });
	}

	/**
	 * A new type first tries its default rule. The custom-type default is tried only when the
	 * device carries a ciid or the CMDB setting AUTO_CONFIG_SYNC_RULE_FOR_INTEGRATION is true
	 * (default false). If both fail, the type is marked unknown and the device is recorded as
	 * failed with RULE_NOT_AVAILBLE.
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
		if (integrationRule != null)
		{
			// The rule found here is not passed on. The handler looks up the rule again by type
			// id.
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
	 * Three cases by the device's link. With no link, a rule is searched for the source type. A
	 * link to another type needs a filter rule, and the linked instance's type is changed before
	 * the rule runs. A link to the same type uses the rule for that source and destination.
	 */
	private void handleIntegrationRuleForDeviceType(Long deviceTypeID, JSONObject inputData, Long serviceID) throws Exception
	{
		JSONObject deviceInfoObj = inputData.getJSONObject("device_info");
		Long deviceID = deviceInfoObj.getLong("id");
		HashMap<String, Long> linkedDevice = getLinkedDevice(deviceID, serviceID);
		HashMap<String, Object> serviceConf = getServiceConf(serviceID);
		String syncTo = (String) serviceConf.get("sync_to");
		// An existing CI is linked from the device's ciid only when sync_to is "cmdb" and the
		// device has no link yet. optLong gives 0 when ciid is absent, so 0 means no CI. A CI
		// already linked to another device of this service is not reused.
		if (linkedDevice == null &&
				"cmdb".equals(syncTo))
		{
			Long ciID = Long.valueOf(deviceInfoObj.optLong("ciid"));
			Long ciTypeID = CMDBApiUtil.getInstance().getEntityIDForCIID(ciID);
			if (ciID.longValue() != 0L)
			{
				if (ciTypeID != null)
				{
					if (!checkIfCILinkedWithOtherDevice(ciID, ciTypeID, serviceID))
					{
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
			handleIntegrationRuleForSource(deviceTypeID, deviceInfoObj, serviceID, deviceTypeID);
		}
		else if (!linkedDevice.get("device_type").equals(deviceTypeID))
		{
			integrationRule = getSyncRuleBasedOnFilter(deviceTypeID, inputData.getJSONObject("device_info"));
			if (integrationRule == null)
			{
				handleSyncFailure(deviceTypeID, serviceID, deviceInfoObj);
				// Stops here so no type change or rule runs after a recorded failure.
				return;
			}
			modifyType(linkedDevice.get("instance_id"), linkedDevice.get("entity_id"), integrationRule.getDestinationModuleID(), serviceID, deviceInfoObj, integrationRule);
			executeIntegrationRule(integrationRule, deviceInfoObj, linkedDevice.get("instance_id"), serviceID, deviceTypeID);
		}
		else
		{
			integrationRule = getSyncRuleForSourceAndDestination(deviceTypeID, (Long) linkedDevice.get("entity_id"));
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
	 * Checked against the cached unknown-type table.
	 */
	private Boolean isUnknownDeviceTypeAdded(Long deviceTypeID) throws Exception
	{
		DataObject dObj = ((CachedEntityHandler)Entity.getByName("integration_unknown_device_type").getHandlerInstance()).getFromCache();
		if (dObj != null && dObj.containsTable("IntegrationUnknownDeviceType"))
		{
			Row row = dObj.getRow("IntegrationUnknownDeviceType", new Criteria(Column.getColumn("IntegrationUnknownDeviceType", "TYPE_ID"), deviceTypeID, 0));
			if (row != null)
			{
				return  Boolean.valueOf(true);
			}
		}
		return  Boolean.valueOf(false);
	}

	/**
	 * Queries the database directly. The result is true when any IntegrationDataSync row has this
	 * source.
	 */
	private Boolean isRuleConfigured(Long deviceTypeID) throws Exception
	{
		DataObject dObj = DataAccessUtil.getInstance().get("IntegrationDataSync", new Criteria(Column.getColumn("IntegrationDataSync", "SOURCE_ENTITY_ID"), deviceTypeID, 0));
		if (dObj != null && dObj.containsTable("IntegrationDataSync"))
		{
			return  Boolean.valueOf(true);
		}
		return  Boolean.valueOf(false);
	}

	/**
	 * The criteria columns depend on the service name. An unknown service throws 4001 before any
	 * query runs. When several rows match, only the first one is used.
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
			cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "OPM_INSTANCE_ID"), deviceID, 0);
			cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "OPM_DEVICE_TYPE_ID"), deviceTypeID, 0));
		}
		else if ("UEM Products".equals(serviceName))
		{
			cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "DC_INSTANCE_ID"), deviceID, 0);
			cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "DC_DEVICE_TYPE_ID"), deviceTypeID, 0));
		}
		else if ("Applications Manager".equals(serviceName))
		{
			cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "APM_INSTANCE_ID"), deviceID, 0);
			cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "APM_DEVICE_TYPE_ID"), deviceTypeID, 0));
		}
		else if ("Site27_7".equals(serviceName))
		{
			cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "SITE24_7_INSTANCE_ID"), deviceID, 0);
			cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "SITE24_7_DEVICE_TYPE_ID"), deviceTypeID, 0));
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
	 * Builds list_info for enabled rules of the source module, optionally narrowed to one
	 * destination module. The rules are sorted by index ascending, with up to 100 per page from
	 * start_index.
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
		searchObj.put("search_criteria", (new JSONObject()).put("field", "is_enabled").put("condition", "is").put("value", "true").put("children", searchArray));
		return searchObj;
	}

	/**
	 * Reads one page from start index 1 and takes its first element, so the enabled rule with the
	 * lowest index wins. Returns null when no rule matches.
	 */
	private IntegrationSyncRule getSyncRuleForSourceAndDestination(Long sourceModuleID, Long destinationModuleID) throws Exception
	{
		JSONObject listInfo = getSearchCriteriaForSyncRule(sourceModuleID, destinationModuleID,  1);
		Long serviceID  = getServiceID(sourceModuleID);
		JSONObject inputData = new JSONObject().put("list_info", listInfo);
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
			integrationRule = (IntegrationSyncRule) hashMap.get("integration_sync_rule");
			// The instance id is parsed from its string form, so a number or a numeric string both
			// work. When only the filter yields a rule, the destination id stays null.
			destinationDeviceID = Long.valueOf(hashMap.get("instance_id").toString());
		}
		else
		{
			hashMap = getSyncRuleBasedOnNameSearch(sourceModuleID, currentBean);

			if (hashMap == null)
			{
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
			// Reached only when the identifier, name and filter searches all fail.
			handleSyncFailure(sourceModuleID, serviceID, currentBean);
		}
	}

}
