/*
 * Serves API calls for software installation records, which are SoftwareInfo rows linking a
 * software to a workstation, by overriding hooks of DefaultEntityHandler. Queries are narrowed by
 * the user's site and to resources that are not Disposed or Expired, and access to a record is
 * checked against its workstation's site. In remote mode some columns and fields are dropped, and
 * request context values reshape the metadata. Adds, edits and deletes write AssetSubHistory rows
 * and mirror add/delete history to both the software and the workstation side. The
 * EntityInstanceAssociation join is added only where it is needed.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.AssetOperationSourceEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetStateDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryDO;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIConstants;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareInfoHandler extends DefaultEntityHandler {
	
	public SoftwareInfoHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * Unrestricted "Assets" users pass. Restricted users pass only if they can reach the
	 * workstation's site, or, for a workstation with no site, if they hold the "Resources not in
	 * any site" role. The site is looked up before the restriction check, so a lookup error denies
	 * even unrestricted users, because every exception is logged and returns false.
	 */
	public boolean restrictedAccessValidation(Long wsId) {
		try {
			Object wsSiteId = SoftwareUtil.getInstance().getWorkstationSite(wsId);
			ServiceDeskUtil sdeskUtil = ServiceDeskUtil.getInstance();
			Long userId = sdeskUtil.getUserId();
			boolean restrictedAccess=false;
			restrictedAccess = sdeskUtil.isRestrictedAccess("Assets", userId);
			if(!restrictedAccess) {
				return true;
			}
			else if(wsSiteId !=null){
				// The site lookup returns Object; a value that is not a Long fails this cast and
				// lands in the catch, denying access.
				return TechSiteMappingUtil.getInstance().siteTechAccessibility((Long)wsSiteId, userId);
			}
			else {
				boolean isNotinanySiteRole = ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site");
				if(!isNotinanySiteRole) {
					return false;
				}
				return true;
			}
		}catch(Exception e){
			LOGGER.log(Level.INFO,"Exception while authorization in software Info validation",e);
			return false;
		}
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Only restricted users get the site filter; the state filter below applies to every user.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(query, null, ServiceDeskUtil.getInstance().getUserId());
		}
		Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), new long[] {AssetStateDOUtil.getInstance().getResourceStateID("Disposed").longValue(),AssetStateDOUtil.getInstance().getResourceStateID("Expired").longValue()}, QueryConstants.NOT_IN);
        // ANDing onto the existing criteria keeps earlier filters, including the site criteria
        // just added; calling setCriteria with cri alone would discard them.
        cri = query.getCriteria() != null ? query.getCriteria().and(cri) : cri;
        query.setCriteria(cri);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) {
		try {
			// The workstation gate runs only when the bean carries a workstation object; a missing
			// or non-numeric id throws and is caught as a denial.
			if ((eob!=null) && eob.has("workstation")){
				JSONObject wsObj = eob.getJSONObject("workstation");
				Long wsId = wsObj.getLong("id");
				if(!restrictedAccessValidation(wsId)) {
					return false;
				}
			}
			NavigationInfo nav = apiRequest.navigationInfo;
			// Denies navigation where the reference field's name equals the grandparent entity's
			// name, for example a path that comes back through a field named "software" under a
			// "software" grandparent.
			if(nav != null && nav.getRefField() != null) {
				String refEntityName = nav.getRefField().getName();
				NavigationInfo grandNav = nav.getGrandParentInfo();
				if(grandNav != null && grandNav.getParentId() != null) {
					Entity parentEntity = grandNav.getParentEntity();
					String parentEntityName = parentEntity.getName();
					if(parentEntityName != null && refEntityName != null && parentEntityName.equals(refEntityName)) {
						return false;
					}
				}
			}
			// Only after the site and navigation checks pass do the inherited role checks decide.
			return super.isAuthorized(authInfo, definedRoles, eob, apiRequest);
		}catch(Exception e){
			LOGGER.log(Level.INFO,"Exception while authorization in software info",e);
			return false;
		}
	}
	
	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		super.handleAPICall(request);
	}
	
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException{
		   Criteria criteria = super.getFilterCriteria(sq,input, navigationInfo);
		   // Under a parent (non-null parent id) rows flagged ISSUITEINSTALLATION are excluded;
		   // top-level lists keep the inherited criteria unchanged.
		   if(navigationInfo!=null){
			   Long parentID = navigationInfo.getParentId();
			   if(parentID!=null){
				   if(criteria!=null){
					   criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false,QueryConstants.EQUAL));
				   }
				   else{
					   criteria = new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false,QueryConstants.EQUAL);
				   }
				   return criteria;       
			   }
		   }	               
		   return criteria;
	}
	
	/**
	 * Constant true for this entity's delete-history hook.
	 */
	protected boolean isHistoryToBeCapturedForDelete() {
	   return true;
	}

	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception {
		EntityBeanObject beanObj =  super.getPartialData(id);
		APIRequest apiRequest=APIContext.getAPIRequest();
		// For CMDB paths the nested software and workstation objects get their names filled from
		// their ids; if either object is absent, optJSONObject yields null and the call throws.
		if(apiRequest!=null && beanObj!=null) {
			if(apiRequest.firstTokenInPath != null && apiRequest.firstTokenInPath.contains("cmdb")) {
				beanObj.optJSONObject("software").put("name", SoftwareUtil.getInstance().getSoftwareName(beanObj.optJSONObject("software").getLong("id")));
				beanObj.optJSONObject("workstation").put("name",AssetUtil.getInstance().getWorkstationName(beanObj.optJSONObject("workstation").getLong("id")));
			}
		}
		return beanObj;
	}
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception{
		super.addSelectColumnsToSelectQuery(query,input);
		// TYPEID and TYPENAME columns are removed in remote mode
		if(AssetUtil.isRemote) {
			List selectColumns = query.getSelectColumns();
			Iterator itr = selectColumns.iterator();
			while (itr.hasNext()) {
				Column column =(Column)itr.next();
				if(("TYPEID").equals(column.getColumnName())||("TYPENAME").equals(column.getColumnName())){
					query.removeSelectColumn(column);
				}
			}
		}
	}
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception { 
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		JSONObject fields = metaInfo.optJSONObject("fields");
		// Usage field is removed in remote mode
		if(AssetUtil.isRemote && fields.has("usage")) {
			fields.remove("usage");
		}
		JSONObject inputJson = apiRequest.inputData.getInputJSON();
		if (inputJson != null){
			String forValue = inputJson.optString("for");
			// Replaces the whole field map. Each child field of "software" is re-keyed with the
			// prefix, so "name" becomes "software.name". The "software" object itself is kept, and
			// every other installation field is dropped.
			if ("udf_refer_entity_fields".equalsIgnoreCase(forValue)) {
				// including the fields of "software" directly in the response with a "software." prefix
				JSONObject udfFieldsForMetaInfo = fields.optJSONObject("software").optJSONObject("fields");
				String prefix = "software.";
				JSONObject alteredFieldsForMetaInfo = new JSONObject();
				udfFieldsForMetaInfo.keySet().forEach(fieldName -> alteredFieldsForMetaInfo.put(prefix + fieldName, udfFieldsForMetaInfo.get(fieldName)));
				alteredFieldsForMetaInfo.put("software", fields.optJSONObject("software"));
				metaInfo.put("fields",alteredFieldsForMetaInfo);
			}
			else if ("sync_rule".equalsIgnoreCase(forValue)) {
				// Keeping only the fields of the sync_rule context
				fields.keySet().removeIf(fieldName -> !(SoftwareAPIConstants.SOFTWARE_INSTALLATION_SYNC_RULE_FIELDS.contains(fieldName)));
			}
		}
		return metaInfo;
	}
	@Override
	protected boolean includeChildFields (Field f, Field childfield, InputData inputData) {
		// Based on the context value the UDF field ids are included in the refer field
		if (inputData != null && "udf_refer_entity_fields".equalsIgnoreCase(inputData.getContextParam()) && "software".equalsIgnoreCase(f.getRefEntityName())){
			String childFieldName = childfield.getName();
			if (SoftwareAPIConstants.SOFTWARE_INSTALLATION_UDF_REFER_FIELDS.contains(childFieldName)) {
				return true;	
			}
		}
		return super.includeChildFields(f, childfield, inputData);
	}

	protected String getNameFieldValueForEntity (Entity entity, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		// History names this record by the entity's own name, the same for every record; the DO
		// and diff arguments are ignored.
		return entity.getName();
	}

	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String , Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		if (info != null && info.getParentEntity() != null) {
			// Direction follows the parent. From software 5 with a row holding SOFTWAREID 5 and
			// WORKSTATIONID 9, src is "software" with id 5 and dest is "workstation" with id 9.
			// From any other parent the roles swap.
			Boolean fromSw = info.getParentEntity().getName().equalsIgnoreCase("software");
			String src = fromSw ? "software" : "workstation", dest = fromSw ? "workstation" : "software";
			Row row = childDO.getFirstRow("SoftwareInfo");
			Long srcId = fromSw ? row.getLong("SOFTWAREID") : row.getLong("WORKSTATIONID");
			Long destId = fromSw ? row.getLong("WORKSTATIONID") : row.getLong("SOFTWAREID"); 

			EntityBeanObject srcTempBean = EntityBeanUtil.getTempObject(entity, (Long)id);
			EntityBeanObject destTempBean = EntityBeanUtil.getTempObject(entity, (Long)id);
			srcTempBean.put(dest, destId);
			destTempBean.put(src, srcId);

			List<FieldDiff> srcHistoryDiff = historyDiffValues, destHistoryDiff = historyDiffValues;
			FieldDiff srcDiff = null, destDiff = null;
			// On add, srcDiff records dest changing from null to its id, for example "workstation"
			// null to 9; delete records the reverse. For any other operation both diffs stay null.
			if ("add".equals(operation)) {
				srcDiff = new FieldDiff(dest, null, destId);
				destDiff = new FieldDiff(src, null, srcId);
			} else if ("delete".equals(operation)) {
				srcDiff = new FieldDiff(dest, destId, null);
				destDiff = new FieldDiff(src, srcId, null);
			}
			
			// New lists are built so appending the extra diff leaves the caller's
			// historyDiffValues unchanged.
			srcHistoryDiff = new ArrayList<>();
			destHistoryDiff = new ArrayList<>();
			if (historyDiffValues != null) {
				srcHistoryDiff.addAll(historyDiffValues);
				destHistoryDiff.addAll(historyDiffValues);
			}
			srcHistoryDiff.add(srcDiff);
			destHistoryDiff.add(destDiff);
			
			// The navigation parent gets history first, with the extra diff and a temp bean
			// carrying the other side's id.
			super.propagateHistoryToParent(id, operation, desc, childDO, info, srcHistoryDiff, srcTempBean, entityIDMap, additionalInfo);

			Field field = info.getRefField();
			// Resolves the other side's entity from the dest-named field on the entity that the
			// reference field points to.
			Entity parentEntity = EntityFields.getFieldByName(field.getRefEntity(), dest).getRefEntity();

			// Repoints the id map from the current parent to the other side, using destId, before
			// building navigation for that side.
			entityIDMap.remove(info.getParentEntity().getName());
			entityIDMap.put(parentEntity.getName(), destId);
			NavigationInfo navigationInfo = new NavigationInfo(parentEntity, destId, info.getRefField(), info);

			// The map is copied into a LinkedHashMap, keeping insertion order, before this
			// record's own name and id are added.
			if (!entityIDMap.containsKey(entity)) {
				Map tmp = new LinkedHashMap();
				tmp.putAll(entityIDMap);
				entityIDMap = tmp;
				entityIDMap.put(entity.getName(), (Long)id);
			}
			APIHandler handler = navigationInfo.getParentEntity().getHandlerInstance();
			// Only add and delete are mirrored, and only when the other side's handler is a
			// PreDefaultEntityHandler. The operation is passed as the entity name plus "_add" or
			// "_delete".
			if ((operation.equals("add") || operation.equals("delete")) && handler instanceof PreDefaultEntityHandler) {
				((PreDefaultEntityHandler)handler).addHistoryForChildOperation(navigationInfo.getParentId(), entity, entity.getName()+"_"+operation, desc, partialObj, childDO, entityIDMap);
			}
		}
		else {
			// Without a parent there is no second side, so the inherited behaviour runs unchanged.
			super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
		}
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		String historyTable = "AssetSubHistory", hisdiff = "AssetSubHistoryDiff";
		List<FieldDiff> historyDiffValues = null;
		// Diffs are skipped for deletes and computed only when this entity or its parent needs
		// history. A non-null info is assumed to have a parent entity.
		if (!operation.equals("delete") && (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded()))) {
			historyDiffValues = getDiff(olddo, newdo);
			getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
		}
		if (newdo != null) {
			Row row = null;
			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
			// An edit that changed no field, or had no diff computed, writes no history row.
			if (!operation.equals("edit") || (historyDiffValues != null && !historyDiffValues.isEmpty())) {
				row = new Row(historyTable);
				fillHistoryRow(row, getOperationNameForHistory(entity, operation, entityIDMap), userId, desc, newdo, null, entityIDMap, null);
				// SUBRESOURCEID ties the history row to this installation's id.
				row.set("SUBRESOURCEID", id);
				newdo.addRow(row);
				if(hisdiff!=null) {
					fillHistoryDiffRow(entity, historyDiffValues, hisdiff, newdo, olddo, row);
				}
			}
		}
		// Generated values are filled so that the sub history id can be set on the bean
		newdo = DataAccessUtil.getInstance().fillGeneratedValues(newdo);
		// After generated values are filled, the sub history id is read from the DO. It goes on
		// the old bean for deletes and on the new bean otherwise, since a delete has no new state.
		Long subHistoryID = (Long) AssetSubHistoryDO.getInstance().getHistoryID(newdo);
		EntityBeanObject beanObject = operation.equals("delete") ? oldBean : newBean;
		beanObject.put("sub_history_id", subHistoryID);
		// Null for deletes, since no diff is computed then.
		return historyDiffValues;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject entityDO=super.convertToDO(apiRequest);
		// Any installation write stamps the owning workstation's AssetActivityField row with the
		// source, user and time; if no such row exists, nothing is stamped.
		if(entityDO.containsTable("SoftwareInfo")) {
			Row row = entityDO.getFirstRow("SoftwareInfo");
			Long workstationId = row.getLong("WORKSTATIONID");
			DataObject DO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("AssetActivityField", new Criteria(Column.getColumn("AssetActivityField", "RESOURCEID"), workstationId, QueryConstants.EQUAL));
			if(DO.containsTable("AssetActivityField")) {
				Row assetActivityFieldRow = DO.getFirstRow("AssetActivityField");
				assetActivityFieldRow.set("LAST_MODIFIED_SOURCE", new AssetOperationSourceEntityUtil().getId(apiRequest));
				assetActivityFieldRow.set("MODIFIEDBY", apiRequest.userId);
				assetActivityFieldRow.set("MODIFIEDTIME", System.currentTimeMillis());
				// The stamped row is queued on the same DO with updateBlindly rather than being
				// written separately.
				entityDO.updateBlindly(assetActivityFieldRow);
			}
		}
		return entityDO;
	}

	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		// Excluding the EntityInstanceAssociation table since the join to that table is appended in applyEntityScope when needed
		List listViewTables = new ArrayList();
		// Copying first leaves the entity's own table list unchanged when
		// EntityInstanceAssociation is removed.
		listViewTables.addAll(entity.getAllTablesForListView());
		listViewTables.removeIf(table -> "EntityInstanceAssociation".equals(table));
		SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
		return query;
	}


	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception{
		Field field = EntityFields.getIdentifierField(entity);
		String tableName = field.getTableName();
		String colName = field.getColumnName();
		Criteria crit = new Criteria(Column.getColumn(tableName, colName),  id, QueryConstants.EQUAL);
		SelectQuery query = null;
		List<String> allTables = new ArrayList<>();
		allTables.addAll(entity.getAllTablesForGetOperation());
		// Excluding the EntityInstanceAssociation table since join to that table is appended below
		allTables.removeIf(table -> "EntityInstanceAssociation".equals(table));
		// Every table is left-joined, so a missing related row does not drop the record from a
		// single-record read.
		boolean[] isLeftJoins = new boolean[allTables.size()];
		Arrays.fill(isLeftJoins, true);
		query = QueryConstructor.get(allTables, isLeftJoins, crit);
		// Adding join to the EntityInstanceAssociation table
		CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, "software_installation", "SoftwareInfo", "SOFTWAREINFOID");
		// Adding the select columns present in EntityInstanceAssociation
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
	    return query;
	}
	
	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
		// The join is added only when the list-view tables include the association and the list
		// input asks for a linked entity.
		if (entity.getAllTablesForListView().contains("EntityInstanceAssociation")) {
			Field idField = entity.getIdentifierField();
			try { 
				APIRequest apiRequest = APIContext.getAPIRequest();
				ListInfo input = apiRequest.inputData != null ? apiRequest.inputData.getListInfo() : null;
				if (CMDBApiUtil.getInstance().isLinkedEntityInInput(input)) {
					CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, entity.getName(), idField.getTableName(), idField.getColumnName());
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
				}
			} catch (Exception ignored) {}
		}
	}

	public void constructHistoryDiffJSON(String parentFieldDisplayName, String secPKValue, String fieldName, Object previousValue, Object currentValue, String operationName, JSONArray diff, Row diffrow) throws Exception {
		// Encryption is always passed as false here.
		boolean isEncrypted = false;
		Object transformedObj = transformHistoryDiffRow(diffrow, operationName, fieldName, previousValue, currentValue, isEncrypted);
		// The transform yields either one diff object or an array of them. Each becomes a JSON
		// row, is kept only if valid, and gets the parent display name appended. Results of any
		// other type are dropped.
		if(transformedObj instanceof JSONObject){
			JSONObject dr = getJSONForDiffRow(((JSONObject)transformedObj).getString("COLUMNNAME"), ((JSONObject) transformedObj).opt("CURRENT_VALUE"), ((JSONObject) transformedObj).opt("PREV_VALUE"), diffrow);
			if(CommonUtil.isValidJSONObject(dr)){
				dr = AssetHistoryDiffUtil.getInstance().appendParentDisplayName(diffrow, dr, parentFieldDisplayName, secPKValue);
				diff.put(dr);
			}
		} 
		else if (transformedObj instanceof JSONArray) {
			JSONArray tempArr = (JSONArray)transformedObj;
			for (int i = 0; i < tempArr.length(); i++) {
				JSONObject tempObj = tempArr.getJSONObject(i);
				JSONObject dr = getJSONForDiffRow(tempObj.getString("COLUMNNAME"), tempObj.opt("CURRENT_VALUE"), tempObj.opt("PREV_VALUE"), diffrow);
				if(CommonUtil.isValidJSONObject(dr)){
					dr = AssetHistoryDiffUtil.getInstance().appendParentDisplayName(diffrow, dr, parentFieldDisplayName, secPKValue);
					diff.put(dr);
				}
			}
		}
	}

	@Override
	protected HashMap<Entity, List<Pair<Long, APIRequest>>> getDeleteCascadeData(APIRequest apiRequest, Entity parentEntity, Long parentID) throws Exception {
		HashMap<Entity, List<Pair<Long, APIRequest>>> returnMap = super.getDeleteCascadeData(apiRequest, parentEntity, parentID);
		// Carrying the isMergeOperation flag of the current request over to the cascade delete request
		APIRequest parentRequest = APIContext.getAPIRequest();
		// The cascade request is separate from the current context request, so the merge flag is
		// copied onto it explicitly.
		if(parentRequest != null && parentRequest.getTransientValue("isMergeOperation") != null) {
			apiRequest.setTransientValue("isMergeOperation", parentRequest.getTransientValue("isMergeOperation"));
		}
    	return returnMap;
	}
	
	@Override
	public EntityBeanObject get(Long id) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// A missing SKIP_GET value counts as false.
		Boolean skipGet=apiRequest.getTransientValue("SKIP_GET")!=null?(Boolean) apiRequest.getTransientValue("SKIP_GET"):false;
		if(skipGet) {
			// With SKIP_GET true, a minimal bean with only the id and the parent bean's
			// workstation object is returned without a database read; this needs navigation info
			// with a parent bean.
			EntityBeanObject beanObject = EntityBeanObject.getNewBeanObject(Entity.getByName("software_installation"));
			beanObject.put("id", id);
			beanObject.put("workstation", apiRequest.navigationInfo.getParentBean().optJSONObject("workstation"));
			return beanObject;
		}
		else {
			return super.get(id);	
		}
	}
}
