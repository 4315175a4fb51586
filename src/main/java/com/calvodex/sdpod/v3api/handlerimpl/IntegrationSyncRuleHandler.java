/*
 * Handles the admin REST entity for integration sync rules, which link a source module, looked up
 * as a device type, to a destination module. Authorization, select queries and history are all
 * scoped to the service that owns the rule's source device type, resolved through
 * IntegrationDataSyncUtil. Two extra operations, reorder and get_previous_conf, are served in
 * handleOperation after checkAuthForConvenientOperation runs isAuthorized. A new rule gets the
 * next INDEX among rules with the same source module. Each history row written gets a mapping row
 * to its rule and service, which getHistoryScopeCriteria later filters on.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationSyncRuleHandler extends AdminEntityHandler
{
	public IntegrationSyncRuleHandler(Entity entity) 
	{
		super(entity);
	}

	@Override
	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception 
	{
		// Only the rule entity itself gets a name from the base handler; any other entity passed
		// in yields an empty string.
		if("integration_sync_rule".equals(entityObj.getName()))
		{
			return super.getNameFieldValueForEntity(entityObj, dataObject, historyDiffValues);
		}
		return "";
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception 
	{
		String operationName = apiRequest.convenienceOperationName;
		if("reorder".equals(operationName))
		{
			// Authorization runs before the input is checked, so an unauthorized caller gets 4002
			// even when the input is malformed.
			checkAuthForConvenientOperation(apiRequest); 
			// Missing input or a missing reorder key raises 4012 naming the absent part. The
			// reorder object is handed whole to applyReorder, and the response carries only an
			// empty message set.
			if(apiRequest.inputData == null)
			{
				throw new SDPAPIException("apicodes.4012", 4012, "input_data");
			}
            if (!apiRequest.inputData.getInputJSON().has("reorder")) 
			{
                throw new SDPAPIException("apicodes.4012", 4012, "reorder");
            }
            IntegrationDataSyncUtil.getInstance().applyReorder(apiRequest.inputData.getInputJSON().getJSONObject("reorder"));
			EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
			EntityMessages em = new EntityMessages();
			tempER.addMessages(em);
			return new APIResult(tempER);
		}
		else if("get_previous_conf".equals(apiRequest.convenienceOperationName))
		{
			// isAuthorized lets get_previous_conf through without a service check, so the service
			// named in the input is checked here, and a caller without access gets 4002.
			checkAuthForConvenientOperation(apiRequest); 
			JSONObject inputData = apiRequest.inputData.getInputJSON();
			// Reads get_previous_conf.service.id from the input and answers with data of the form
			// {"name": ...} holding the previous category name for that service.
			Long serviceID = inputData.optJSONObject("get_previous_conf").getJSONObject("service").getLong("id");
			if(!IntegrationDataSyncUtil.getInstance().isAuthorizedForService(serviceID))
			{
				throw new SDPAPIException(4002);
			}
			String previousCategoryName = IntegrationDataSyncUtil.getInstance().getPreviousCategoryConf(serviceID);

			JSONObject result = new JSONObject().put("name", previousCategoryName);
			EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
			tempER.setData(result);
			EntityMessages em = new EntityMessages();
			tempER.addMessages(em);
			return new APIResult(tempER);
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception 
	{
		DataObject dataObject = super.convertToDO(apiRequest);
		// Only adds are changed: the new rule is placed after every existing rule that shares its
		// source module.
		if(EntityOperation.ADD.equals(apiRequest.operation))
		{
			IntegrationSyncRule inputData = (IntegrationSyncRule) apiRequest.inputData.getCurrentBeanObject();
			Long srcModuleId = inputData.getSourceModuleID();

			Row newAddRow = dataObject.getFirstRow("IntegrationDataSync");
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationDataSync"));
			Column maxPriorityColumn = Column.getColumn("IntegrationDataSync", "INDEX");
			// MAX is taken over INDEX among rows with the same SOURCE_ENTITY_ID; for example, with
			// indexes 1, 2 and 4 the new row gets INDEX 5.
			selectQuery.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("IntegrationDataSync", "DATASYNC_ID")));
			selectQuery.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(maxPriorityColumn));
			selectQuery.setCriteria(new Criteria(Column.getColumn("IntegrationDataSync", "SOURCE_ENTITY_ID"), srcModuleId, QueryConstants.EQUAL));

			DataObject syncRuleDO = DataAccessUtil.getInstance().get(selectQuery);
			Long currMaxpriority = null;
			// When no row comes back, the INDEX set by the base conversion is kept, and updateRow
			// writes the row back into the data object either way.
			if(!syncRuleDO.isEmpty()) 
			{
				Row row = syncRuleDO.getFirstRow("IntegrationDataSync");
				currMaxpriority = row.getLong("INDEX") + 1L;
			}
			if(currMaxpriority != null)
			{
				newAddRow.set("INDEX", currMaxpriority);
			}
			dataObject.updateRow(newAddRow);
		}
		return dataObject;
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData,
			Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception 
	{
		// Only the two module lookup fields are narrowed, by merging in the criteria
		// IntegrationDataSyncUtil builds for this request; all other referring fields keep the
		// base criteria.
		if("destination_module".equals(referringField.getName()))
		{
			Criteria moduleCriteria = IntegrationDataSyncUtil.getInstance().getDestinationModuleCriteriaForSyncRule(apiRequest);
			baseCrit = SDPAPIUtil.mergeCriteria(baseCrit, moduleCriteria);
		}
		else if("source_module".equals(referringField.getName()))
		{
			Criteria moduleCriteria = IntegrationDataSyncUtil.getInstance().getSourceModuleCriteriaForSyncRule(apiRequest);
			baseCrit = SDPAPIUtil.mergeCriteria(baseCrit, moduleCriteria);
		}
		return baseCrit;
	}

	
	
	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) 
	{
		try 
		{
			// Returns false for non-service-desk builds or when both Assets and CMDBModule are
			// disabled; an exception here is printed, and the decision is left to the base
			// handler.
			if(!ServiceDeskUtil.getInstance().isServiceDeskBuild() || (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")))
			{
				return false;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return super.isApiAllowedForCurrentLicense(apiRequest);
	}

	/**
	 * The additional table named here is the mapping table that fillHistoryRow fills and
	 * getHistoryScopeCriteria queries, which is how history entries are tied to a service.
	 */
	protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo) 
	{
		Map<String, String> historyTables = new HashMap<String, String>();
		historyTables.put("historyTable", "AdminAuditHistory");
		historyTables.put("historyDiffTable", "AdminAuditHistoryDiff");
		historyTables.put("additionalTable", "IntegrationSyncRuleHistoryMapping");
		return historyTables;
	}

	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception 
	{
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);

		Object dataSyncID = null;
		Long deviceTypeID = null;

		// A rule's own data object supplies its DATASYNC_ID and source device type directly; a
		// field mapping change takes them from the parent rule bean in the current request's
		// navigation info.
		if(currentOrChildEntityDO.containsTable("IntegrationDataSync"))
		{
			dataSyncID = currentOrChildEntityDO.getFirstValue("IntegrationDataSync", "DATASYNC_ID");
			deviceTypeID = (Long) currentOrChildEntityDO.getFirstValue("IntegrationDataSync", "SOURCE_ENTITY_ID");
		}
		else if(currentOrChildEntityDO.containsTable("IntegrationDataFieldMapping"))
		{
			IntegrationSyncRule parentBean = (IntegrationSyncRule)APIContext.getAPIRequest().navigationInfo.getParentBean();
			dataSyncID = parentBean.getId();
			deviceTypeID = parentBean.getSourceModuleID();
		}

		// The mapping row links this history row's HISTORYID to the rule and its service, so the
		// entry can later be found by service.
		Long serviceID = IntegrationDataSyncUtil.getInstance().getServiceID(deviceTypeID);
		Row row = new Row("IntegrationSyncRuleHistoryMapping");
		row.set("HISTORYID", historyRow.get("HISTORYID"));
		row.set("DATASYNC_ID", dataSyncID);
		row.set("SERVICE_ID", serviceID);
		currentOrChildEntityDO.addRow(row);
	}

	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception 
	{
		// Without a service in the request there is nothing to scope by, so 4012 is raised instead
		// of returning unscoped history.
		Criteria baseCriteria = super.getHistoryScopeCriteria(navigationInfo);
		Long serviceID = IntegrationDataSyncUtil.getInstance().getServiceIDFromAPIRequest(APIContext.getAPIRequest());
		if(serviceID == null) {
			throw new SDPAPIException(4012, "service");
		}

		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("IntegrationSyncRuleHistoryMapping"));
		subQuery.addSelectColumn(Column.getColumn("IntegrationSyncRuleHistoryMapping", "HISTORYID"));
		subQuery.setCriteria(new Criteria(Column.getColumn("IntegrationSyncRuleHistoryMapping", "SERVICE_ID"), serviceID, QueryConstants.EQUAL));
		DerivedColumn subDerivedColumn = new DerivedColumn("historyID", subQuery);
		// History is kept only when its HISTORYID appears among the mapping rows for this service,
		// and field mapping add and delete entries are dropped even then.
		Criteria subCriteria = new Criteria(Column.getColumn("AdminAuditHistory", "HISTORYID"), subDerivedColumn, QueryConstants.IN);

		Criteria fieldMappingCri = new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), new String[] {"integration_field_mapping_add", "integration_field_mapping_delete"}, QueryConstants.NOT_IN);
		subCriteria = subCriteria.and(fieldMappingCri);

		return SDPAPIUtil.mergeCriteria(baseCriteria, subCriteria);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception 
	{
		boolean isAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);

		if(!isAuth) 
		{
			return false;
		}
		
		Long loggerInUser = ServiceDeskUtil.getInstance().getUserId();
		if(loggerInUser != null && !loggerInUser.equals(ServiceDeskUtil.getInstance().getSystemUser()) && !MDHSettings.getInstance().isITHelpdesk()) 
		{
			throw new SDPAPIException("This entity is not applicable for portals other than IT helpdesk.", 4002);
		}
		
		// reorder and get_previous_conf join metainfo and _links in skipping the service check
		// below; handleOperation checks the service for get_previous_conf itself.
		Set<String> operationsWithoutLicenseAuth = new HashSet<String>(Arrays.asList("metainfo", "_links", "reorder", "get_previous_conf"));
		if(operationsWithoutLicenseAuth.contains(info.operationName) || info.isFromLinks()) 
		{
			return true;
		}
		if("integration_sync_rule".equals(apiRequest.entity.getName())) {
			Long serviceID = null;
			// By Java precedence this is ADD or (GET and not a list), using the incoming bean's
			// source_module. A list GET fails both branches and takes the service from the
			// request, as does a single request with a referring field. A single UPDATE or DELETE
			// with no referring field uses the old bean. Any other single operation without a
			// referring field leaves serviceID null and ends in 4012.
			if(EntityOperation.ADD.equals(info.originalEntityOperation) || EntityOperation.GET.equals(info.originalEntityOperation) && !info.isGetList) 
			{
				Long deviceTypeID = eob.optJSONObject("source_module").getLong("id");
				serviceID = IntegrationDataSyncUtil.getInstance().getServiceID(deviceTypeID);
			}
			else if(!info.isGetList && info.referringField == null)
			{
				if(EntityOperation.UPDATE.equals(info.originalEntityOperation) || EntityOperation.DELETE.equals(info.originalEntityOperation)) 
				{
					EntityBeanObject bean = info.oldBean;
					Long deviceTypeID = bean.optJSONObject("source_module").getLong("id");
					serviceID = IntegrationDataSyncUtil.getInstance().getServiceID(deviceTypeID);
				}
			}
			else
			{
				serviceID = IntegrationDataSyncUtil.getInstance().getServiceIDFromAPIRequest(apiRequest);
			}
			if(serviceID == null) {
				throw new SDPAPIException(4012, "service");
			}

			// A service the caller cannot access turns the result false instead of throwing,
			// unlike the missing-service case.
			if(!IntegrationDataSyncUtil.getInstance().isAuthorizedForService(serviceID)) 
			{
				isAuth = false;
			}
		}
		return isAuth;
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception 
	{
		Long serviceID = IntegrationDataSyncUtil.getInstance().getServiceIDFromAPIRequest(apiRequest);
		Criteria criteria = new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceID, QueryConstants.EQUAL);
		// The join maps IntegrationDataSync.SOURCE_ENTITY_ID to IntegrationDeviceType.TYPE_ID and
		// is added only if that table is absent, so the SERVICE_ID criteria has a column to test.
		if(!query.getTableList().contains(Table.getTable("IntegrationDeviceType"))) 
		{
			Join deviceTypeJoin = new Join("IntegrationDataSync", "IntegrationDeviceType", new String[] {"SOURCE_ENTITY_ID"}, new String[] {"TYPE_ID"}, Join.LEFT_JOIN);
			query.addJoin(deviceTypeJoin);
		}
		query.setCriteria(criteria);
	}
	
	public void checkAuthForConvenientOperation(APIRequest apiRequest) throws Exception {
		AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
		EntityBeanObject bean = null;
		// A temporary bean is loaded only when the request targets one record; requests without an
		// entity ID pass a null bean, along with null roles, to isAuthorized.
		if(apiRequest.entityId != null) {
			bean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
		}
		if(!isAuthorized(authInfo, null, bean, apiRequest))
		{
			throw new SDPAPIException(4002);
		}
	}

	protected void modifyQueryForGetHistoryRecord(SelectQuery query) throws Exception 
	{
		Long serviceID = IntegrationDataSyncUtil.getInstance().getServiceIDFromAPIRequest(APIContext.getAPIRequest());
		if(serviceID == null) {
			throw new SDPAPIException(4012, "service");
		}
		// The subquery yields the device type IDs of the request's service, and only sync rules
		// whose source module is one of them are kept.
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("IntegrationDeviceType"));
		Criteria criteria = new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceID, QueryConstants.EQUAL);
		subQuery.addSelectColumn(Column.getColumn("IntegrationDeviceType", "TYPE_ID"));
		subQuery.setCriteria(criteria);

		DerivedColumn derivedColumn = new DerivedColumn("type_id", subQuery);
		Criteria mainCriteria = new Criteria(Column.getColumn("IntegrationDataSync", "SOURCE_ENTITY_ID"), derivedColumn, QueryConstants.IN);
		query.setCriteria(mainCriteria);
	}
}
