package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class AssetHandler extends DynamicEntityHandler {

	@Override
	public String getReferringColumnName(Field refField) throws Exception {
		String columnName = null;
		if (CommonUtil.isValid(refField)) {
			String refFieldName = refField.getName();
			if (CommonUtil.isValidString(refFieldName)) {
				// Can fill entity specific applicable cases only, rest will be handled by super class.
				switch (refFieldName) {
					case "costs" : columnName = "RESOURCEID"; break;
					case "child_assets" : columnName = "ASSTTORESOURCEID"; break;
					case "asset_attachments" : columnName = "RESOURCEID"; break;
					case "asset_connections" : columnName = "RESOURCEID"; break;
					case "business_service_connections" : columnName = "RESOURCEID"; break;
					case "component_attachments" : columnName = "RESOURCEID"; break;
				}	
			}
			if(!CommonUtil.isValidString(columnName)){
				String refEntityName = refField.getRefEntityName();
				if (CommonUtil.isValidString(refEntityName)) {
					switch (refEntityName) {
						case "attachment" : columnName = "RESOURCEID"; break;
						case "asset_depreciation_detail" : columnName = "RESOURCEID"; break;
						case "depreciation_values" : columnName = "RESOURCEID"; break;
						case "asset_sub_cost" : columnName = "RESOURCEID"; break;
						case "contract" : columnName = "RESOURCEID"; break;
						case "asset_sub_network_adapter" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_hard_disk" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_keyboard" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_logical_drive" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_memory_module" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_monitor" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_motherboard" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_mouse" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_multimedia" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_physical_drive" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_port" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_printer" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_processor" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_usb_controller" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_user_account" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_sound_card" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_network_domain" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_network_dns" : columnName = "WORKSTATIONID"; break;
						case "remote_session_history" : columnName = "WORKSTATIONID"; break;
						case "service_pack_installation" : columnName = "WORKSTATIONID"; break;
						case "software_installation" : columnName = "WORKSTATIONID"; break;
						case "asset_sub_virtual_machine" : columnName = "HOSTID"; break;
						case "asset_sub_input_unit" : columnName = "RESOURCEID"; break;
						case "asset_sub_marker_supply_unit" : columnName = "RESOURCEID"; break;
						case "asset_sub_marker_sub_unit" : columnName = "RESOURCEID"; break;
						case "asset_sub_output_unit" : columnName = "RESOURCEID"; break;
						case "asset_sub_sensor" : columnName = "RESOURCEID"; break;
						case "asset_sub_device_interface" : columnName = "RESOURCEID"; break;
						case "asset_sub_netapp_aggregator" : columnName = "RESOURCEID"; break;
						case "asset_sub_netapp_physical_disk" : columnName = "RESOURCEID"; break;
						case "asset_sub_netapp_volume" : columnName = "RESOURCEID"; break;
						case "asset_sub_switch_port" : columnName = "RESOURCEID"; break;
						case "asset_sub_camera" : columnName = "RESOURCEID"; break;
						case "asset_sub_mobile_network" : columnName = "RESOURCEID"; break;
						case "asset_sub_mobile_certificate" : columnName = "RESOURCEID"; columnName = "RESOURCEID"; break;
						case "mobile_application_installation" : columnName = "RESOURCEID"; break;
					}	
				}	
			}
		}

		// Anything not mapped here, including a null field or a blank name, falls back to the
		// parent class.
		return CommonUtil.isValidString(columnName) ? columnName : super.getReferringColumnName(refField);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
		// Site criteria are added only for users with restricted access to Assets. Other users get
		// the query unchanged.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
			ServiceDeskUtil.getInstance().addSiteCriteria(query, null, userId);
		}

	}

	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
		SelectQuery sql = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
		Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
		// This applies the same site restriction as applyScopingRulesForSelectQuery, so
		// allowed-value lists match what list and get queries can see.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, userId);
		}
		return sql;
	}

	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		Long assetID = CommonUtil.getLongValue(id);
		if (!CommonUtil.isValidLong(assetID)) {
			throw new SDPAPIException(4001, EntityFields.getIdentifierField(entity).getName());
		}

		Field field = EntityFields.getIdentifierField(entity);
		String tableName = field.getTableName();
		String personalityName = entity.getPersonalityName();
		String colName = field.getColumnName();
		// The criteria uses the raw id, not the converted assetID, so the check above only guards
		// against ids that CommonUtil rejects.
		Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, 0);
		SelectQuery selectQuery = null;
		if (personalityName != null) {
			selectQuery = QueryConstructor.getForPersonality(personalityName, crit);
		}
		else {
			List<String> allTables = entity.getAllTablesForGetOperation();
			List<String> allTables1 = new ArrayList<>();
			allTables1.addAll(allTables);
			// EntityInstanceAssociation is dropped from the plain table list because it is joined
			// separately below through CMDBApiUtil, with the "asset_asset" entity tied to
			// Resources.RESOURCEID.
			allTables1.removeIf(table -> "EntityInstanceAssociation".equals(table));
			boolean[] isLeftJoins = new boolean[allTables1.size()];
			// Every table is joined with the left-join flag, so an asset whose rows are missing
			// from a secondary table is still returned.
			Arrays.fill(isLeftJoins, true);
			selectQuery = QueryConstructor.get(allTables1, isLeftJoins, crit);
			CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(selectQuery, "asset_asset", "Resources", "RESOURCEID");
			selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
		}

		// UDF fields
		List<Field> fields = EntityFields.getUDFHolderFields(entity);
		for (Field udfField : fields) {
			UDFValueHandler.appendTableToQuery(selectQuery, udfField, true);
		}

		APIRequest apiRequest = APIContext.getAPIRequest();
		if (EntityOperation.DELETE.equals(apiRequest.operation)) {
			// For checking whether the asset has resource associations
			Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), Column.getColumn("ResourceAssociation_delete", "RESOURCEID"), 0);
			selectQuery.addJoin(new Join("Resources", "Resources", "ResourceAssociation", "ResourceAssociation_delete", cri, 1));
			selectQuery.addSelectColumn(Column.getColumn("ResourceAssociation_delete", "*"));

			// For checking whether any unreturned loan exists for the asset
			cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), Column.getColumn("LoanResources", "RESOURCEID"), 0);		
			cri=cri.and(new Criteria(Column.getColumn("LoanResources","ISRETURNED"),false,0));
			selectQuery.addJoin(new Join("Resources", "LoanResources", cri, 1));
			selectQuery.addSelectColumn(Column.getColumn("LoanResources", "LOANRESOURCEID"));
			selectQuery.addSelectColumn(Column.getColumn("LoanResources", "LOANID"));
			selectQuery.addSelectColumn(Column.getColumn("LoanResources", "RESOURCEID"));


		}
		return selectQuery;
	}

	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		StringBuffer assetBuffer = new StringBuffer();
		// Only delete replaces the message from the parent class. For other operations, the
		// parent's map is returned as is.
		if (EntityOperation.DELETE.equals(operation)) {
			assetBuffer.append("Deleted the assets[" + resultJSON.optString("name") + "]");
			sysLogInfo.put("message", assetBuffer.toString());
		}
		return sysLogInfo;
	}

	@Override
	protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired) throws Exception {
		SelectQuery partialSql = super.getSelectQueryForPartialData(referringEntity, referringField, partialFieldsRequired);
		if (entity.isDynamicEntity()) {
			// Hierarchy scoping is merged into any existing criteria, and only for dynamic
			// entities.
			Criteria crit = hierarchyScopingCriteria();
			Criteria origCrit = partialSql.getCriteria();
			partialSql.setCriteria(SDPAPIUtil.mergeCriteria(origCrit, crit));
		}
		return partialSql;
	}

	@Override
	public  List<String> getPreRequisiteTables(String tableName){
		List<String> tableNames = super.getPreRequisiteTables(tableName);
		// Asset tables are appended to the list returned by the parent class, with no check for
		// duplicates.
		tableNames.addAll(AssetUtil.getInstance().getPreRequisiteTables(entity));

		return tableNames;
	}

	@Override
	protected void handleError(APIRequest apiRequest, SDPAPIException exception) {
		super.handleError(apiRequest, exception);
		// Error 4005 is still passed to the parent handler but is never recorded as a delete
		// issue.
		if(exception.getErrorCode() == 4005){
			return;
		}
		if (EntityOperation.DELETE.equals(apiRequest.operation)) {
			// This stores the exception under "issueWhileDeleting" after the parent handler has
			// run, so later delete steps can read it.
			apiRequest.setTransientValue("issueWhileDeleting", exception);
		}
	}

	@Override
	protected  void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		super.handleSortField(input, query);

		// Group-by columns become the sort order only when the request gives no sort field, no
		// sort fields and no allowed-values info. This way an explicit sort is never overridden.
		if(!CommonUtil.isValidString(input.getSortField()) && !CommonUtil.isValidJSONArray(input.getSortFields()) && !CommonUtil.isValid(input.getAllowedValuesInfo())) {
			List<String> fieldNames = input.getGroupByFields();
			GroupByClause groupByClause = query.getGroupByClause();

			if(CommonUtil.isValidCollection(fieldNames) && CommonUtil.isValid(groupByClause)) {

				List<Column> columns = groupByClause.getGroupByColumns();
				if (CommonUtil.isValidCollection(columns)) {

					List<SortColumn> sortColumnList = new ArrayList<SortColumn>();

					Iterator<Column> iterator = columns.iterator();
					while (iterator.hasNext()) {
						Column column = iterator.next();
						// Sort columns are added in the same order as the group-by columns.
						SortColumn sortColumn = new SortColumn(column, true, true, true);
						sortColumnList.add(sortColumn);
					}
					query.addSortColumns(sortColumnList);
				}
			}
		}
	}

	protected void addDefaultMetricColumns(SelectQuery query){
		// The count over the identifier field is both selected and sorted on. If no functional
		// column comes back, the query is left untouched.
		Column column = getFunctionalColumn(EntityFields.getIdentifierField(entity), "count");
		if(CommonUtil.isValid(column)){
			SortColumn sortColumn =  new SortColumn(column, true, true, true);
			query.addSelectColumn(column);
			query.addSortColumn(sortColumn);
		}
	}
	
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,
			NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj,
			Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
		// Extra history is written only for add or delete operations whose child data contains
		// SpaceToAssetMapping. It is written after the parent's propagation.
		if (CommonUtil.isValidString(operation) && ("add".equals(operation) || "delete".equals(operation)) && (childDO.containsTable("SpaceToAssetMapping"))) {
			// The bridge implementation is loaded by class name, and a new instance is created on
			// each qualifying call.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			sdpBridge.addHistoryForChildEntity(operation, desc, childDO);
		}
	}
    
	protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
		// This cast assumes every history bean for this entity is an AllAssetBean. Any other bean
		// type throws ClassCastException.
		AllAssetBean bean = (AllAssetBean) entityJson;
		return bean.fetchHistoryDescription(null);
	}
}
