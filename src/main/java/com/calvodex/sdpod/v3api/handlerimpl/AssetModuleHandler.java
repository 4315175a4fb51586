/*
 * Implements the API entity handler for asset modules: it decides which links are shown, adds
 * missing table joins to queries, caches fetched beans and hands out clones, and builds the rows
 * written on save, including product type hierarchy rows that tie a module to its parent and every
 * ancestor. Deletion is spread over cooperating methods: getDeleteCascadeData recursively gathers
 * child delete requests, handleError records delete failures on the request under
 * "issueWhileDeleting", and handleDelete reads that value back after bulk-deleting dependent
 * resources and products and before removing or soft-deleting the module. Allowed-value lookups,
 * reference checks and authorization extend the parent handler with asset category and layout
 * criteria.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityUtil;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.metadata.DynamicTableJoinUtil;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetEntityDefinitionDO;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeDO;
import com.calvodex.sdpod.v3api.utils.AssetTypeEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonDO;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDO;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeApiUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeHierarchyDO;
import com.calvodex.sdpod.v3api.utils.ProductTypeMetricsDOUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler bound to one asset module Entity passed to the parent constructor; most methods refine a
 * ModuleHandler hook rather than add new entry points.
 */
public class AssetModuleHandler extends ModuleHandler {
	
	public AssetModuleHandler(Entity entity) {
		super(entity);
	}

	/**
	 * The link's HTTP method is taken from "method", falling back to "name" when that is empty. On
	 * a remote server any link whose method is not GET is excluded. Otherwise only the
	 * "view_history" link can be excluded, and it is hidden unless the SHOW_PRODUCT_TYPE_HISTORY
	 * config in the "asset" scope reads true. Any checked failure is rethrown unchecked.
	 */
	protected boolean excludeLink(JSONObject oper) {
		String method = oper.optString("method");
		String name = oper.optString("name");
		String method_name = !method.isEmpty()?method:name;
		try {
			if (ServiceDeskUtil.getInstance().isRemoteServer() && !EntityOperation.GET.getHttpMethod().equals(method_name)) {
				return true;
			}
			if(!"view_history".equals(name)) { //No I18N
				return false;
			}
			String showProductTypeHistory = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_PRODUCT_TYPE_HISTORY","asset"); //No I18N
			// Boolean.valueOf gives true only for "true" in any letter case, so a missing value or
			// any other text such as "yes" keeps the history link hidden.
			Boolean showHistory = showProductTypeHistory !=null ? Boolean.valueOf(showProductTypeHistory) : Boolean.FALSE ;
			
			if(CommonUtil.isValidBoolean(showHistory)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Delegates unchanged; addMissingJoins calls it at the end to join tables that could not be
	 * joined individually.
	 */
	@Override
	protected void addJoinForTableAliases(SelectQuery selectQuery, List<String> tables) throws Exception {
		super.addJoinForTableAliases(selectQuery, tables);
	}
	
	/**
	 * Only runs when dynamic table joins are allowed for this entity. Every table alias that the
	 * criteria or the select columns use but the query has not joined yet gets a join: a UDF table
	 * is joined through one of its fields, any other table through DynamicTableJoinUtil. Tables
	 * whose join throws are gathered and passed to addJoinForTableAliases at the end.
	 */
	protected void addMissingJoins(SelectQuery selectQuery) throws Exception {

		if (SDPAPIUtil.isDynamicTableJoinAllowed(this.entity)) {			
			// Aliases already in the FROM list, used so a table referenced many times is not
			// joined again.
			Set<String> alreadyJoinedTablesAndTableAlias = selectQuery.getTableList().stream().flatMap(table -> Stream.of(table.getTableAlias(),table.getTableAlias()) ).collect(Collectors.toSet());
			Map<String, Field> udfTableToFields = new HashMap<>();
			for (Field udfHolder:EntityFields.getUDFHolderFields(entity)) {
				// putIfAbsent keeps the first field found for each table, so a table holding
				// several UDF fields is joined through that first field.
				UDFValueHandler.getDynamicFields(udfHolder).values().forEach(udfField->udfTableToFields.putIfAbsent(udfField.getTableName(), udfField));
			}
			List<String> needToJoinTables = new ArrayList<>();

			// Called once per alias found; a failing join is swallowed here so one bad table does
			// not stop the scan of the others.
			Consumer<String> addToAddTables = tableName -> {
				if (!alreadyJoinedTablesAndTableAlias.contains(tableName)) {
					try {
						if (udfTableToFields.containsKey(tableName)) {
							addJoinToQuery(selectQuery,udfTableToFields.get(tableName));
						} else DynamicTableJoinUtil.addJoinToSelectQueryUsingTables(selectQuery, this.entity,
								Collections.singletonList(tableName));
					} catch (Exception ignored) {
						// The table is deferred to the batch join below instead of failing the
						// query build.
						needToJoinTables.add(tableName);
					}
				}
			};
			// Criteria aliases are scanned before select-column aliases; both scans must finish
			// before the deferred list is used.
			DynamicTableJoinUtil.getColumnTableAliases(selectQuery.getCriteria(), addToAddTables, 0);
			DynamicTableJoinUtil.getColumnTableAliases(selectQuery.getSelectColumns(), addToAddTables);
			// Runs last so it sees every table that failed during both scans; with an empty list
			// it has nothing to join.
			addJoinForTableAliases(selectQuery, needToJoinTables);
		}

	}
	
	@Override
	public EntityBeanObject get(Long id) throws Exception {
		EntityBeanObject toRet = (EntityBeanObject) CacheUtil.getFromLRUCache("asset_module_cache", id);
		
		if(toRet == null) {
			
			DataObject dobj = getEntityDO(id);
			toRet = get(id,dobj);
			
			CacheUtil.addToLRUCache("asset_module_cache", id, toRet, 
				Arrays.asList("EntityDefinition", "CustomPermission",
					"EntityFieldMapping", "EntityLayoutMapping", "EntityConfigurations", "SubEntityMapping",
					"LayoutConfig", "LayoutSectionMapping", "SectionConfig"
				));
		}
		
		EntityBeanObject clonedToRet = toRet !=null ? (EntityBeanObject) toRet.clone() : null;
		return clonedToRet;
	}
	@Override
	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
		Criteria criteria = super.getCriteriaForTrashEntities(excludeTrashCriteria);
		if (excludeTrashCriteria) {
			ComponentTypeDO componentTypeDO = ComponentTypeDO.getInstance();
			Criteria trashCriteria = componentTypeDO.getCriteria();
			criteria = SDPAPIUtil.mergeCriteria(criteria,trashCriteria);
		}
		return criteria;
	}

	/**
	 * Builds a map from each entity to the (id, delete request) pairs that must be deleted with
	 * the parent. Cascade fields named layouts, permission and sub_entities are skipped, cascade
	 * UDF fields are added, and fields with no referenced entity are ignored. Each child gets a
	 * DELETE sub-request flagged as cascade, and its own descendants are gathered first by calling
	 * the child handler recursively, so the map holds the whole subtree. An id already queued for
	 * an entity is not queued again.
	 */
	protected HashMap<Entity, List<Pair<Long,APIRequest>>> getDeleteCascadeData(APIRequest apiRequest, Entity parentEntity, Long parentID) throws Exception {
		HashMap<Entity,List<Pair<Long,APIRequest>>> deleteCascadeData = new HashMap<>();
		List<Field> filteredDeleteOnCascadeFields = new ArrayList<>();
		List<Field> deleteOnCascadeFields = EntityFields.getDeleteOnCascadeFields(entity);
		if(deleteOnCascadeFields != null) {
			for(Iterator<Field> iterator = deleteOnCascadeFields.iterator();iterator.hasNext();) {
				Field field = iterator.next();
				String fieldName = field.getName();
				if(!("layouts".equals(fieldName) || "permission".equals(fieldName) || "sub_entities".equals(fieldName))) { //No I18N
					filteredDeleteOnCascadeFields.add(field);
				}
			}
		}
		List<Field> deleteOnCascadeUDFFields = EntityFields.getDeleteOnCascadeUDFFields(entity);
		filteredDeleteOnCascadeFields.addAll(deleteOnCascadeUDFFields);
		for (Field field : filteredDeleteOnCascadeFields) {
			Entity refEntity = field.getRefEntity();
			if(refEntity == null){
				continue;
			}
			List<Long> childIDs = SDPAPIUtil.getChildIDsForParent(parentID, parentEntity, field);
			List<Pair<Long,APIRequest>> childList = new ArrayList<>();
			for (Long childID : childIDs) {
				//object for particular child entity is obtained
				EntityHandler handler = (EntityHandler) refEntity.getHandlerInstance();
				
				// Input carries no field data, just the referenced entity and the child id to
				// delete.
				InputData refEntityDeleteData = new InputData(null,refEntity,childID);
				APIRequest subRequest = apiRequest.addSubRequest(field, refEntityDeleteData, true);
				subRequest.operation = EntityOperation.DELETE;
				subRequest.requestPolicy.isCascadeDelete = true;
				
				// setting NavigationInfo for deleteCascade call
				NavigationInfo subNavInfo = null;
	            // Wraps a clone of the parent's navigation info so the child request records the
	            // full parent chain without changing the parent's object; with none, the chain
	            // starts at this entity.
	            if (apiRequest.navigationInfo != null) {
	                subNavInfo = (NavigationInfo) apiRequest.navigationInfo.clone();
	                subNavInfo = new NavigationInfo(entity, parentID, field, subNavInfo);
	                subRequest.navigationInfo = subNavInfo;
	            } else {
	                subNavInfo = new NavigationInfo(entity, parentID, field, null);
	                subRequest.navigationInfo = subNavInfo;
	            }
	            
	            // The path is derived from the sub-request, so it must be computed after
	            // navigationInfo is set.
	            subRequest.reqPath = SDPAPIUtil.getPath(subRequest);
			
				HashMap<Entity, List<Pair<Long, APIRequest>>> deleteCascadeDataForChild = ((PreDefaultEntityHandler)handler).getDeleteCascadeData(subRequest,refEntity, childID);
				for(Map.Entry<Entity, List<Pair<Long,APIRequest>>> entry : deleteCascadeDataForChild.entrySet()) {
					Entity e = entry.getKey();
					// For an entity already in the map, only pairs whose id is not yet queued are
					// appended; a new entity takes the child's list object directly, so later
					// appends for that entity go into that same list.
					if(deleteCascadeData.containsKey(e)) {
						List<Pair<Long,APIRequest>> currentEntryList = deleteCascadeDataForChild.get(e);
						for (Pair<Long,APIRequest> pair : currentEntryList) {
							if (!isIdPresentForDeletion(deleteCascadeData, e, pair.getLeft())) {
								deleteCascadeData.get(e).add(pair);
							}
						}
					}else {
						deleteCascadeData.put(e, entry.getValue());
					}
				}
				
				// A child already queued, for example one reached first through another field or
				// through a descendant, is not added a second time.
				if(!isIdPresentForDeletion(deleteCascadeData, refEntity,childID)) {
					childList.add(Pair.of(childID,subRequest));
				}
			}
			// The children of this field are appended after the loop, after all of their
			// descendants have been merged.
			if(deleteCascadeData.containsKey(refEntity)) {
				deleteCascadeData.get(refEntity).addAll(childList);
			}else {
				deleteCascadeData.put(refEntity, childList);
			}
		}
		return deleteCascadeData;
	}

	@Override
	protected void handleError(APIRequest apiRequest, SDPAPIException exception) {
		super.handleError(apiRequest, exception);		
		if(exception.getErrorCode() == 4005) {// return entity not found exeception which is more plausible.
			return;
		}
		if(apiRequest.operation == EntityOperation.DELETE){
			apiRequest.setTransientValue("issueWhileDeleting", exception);
		}
	}

	/**
	 * Records a soft delete as an "edit" history entry, and does so only when history is captured
	 * for delete and the entity has an inactive field. If the bean already holds the inactive
	 * value, the new DO is the same object as the old one; otherwise a clone has the flag flipped.
	 * The DO is written only when the history step returns field diffs. Example: flag false and
	 * inactive value true gives a clone with true, a diff, and an update.
	 */
	protected void handleSoftDelete(DataObject entityDO, EntityBeanObject beanObj, Long id, NavigationInfo navigationInfo) throws Exception {
		Field deleteField = SDPAPIUtil.getInactiveField(this.entity);
		if (isHistoryToBeCapturedForDelete() && deleteField != null) { //only capturing history for historical record
			String historyDescription = getHistoryDescription("edit", beanObj);
			Boolean currentInactiveValue = beanObj.optBoolean(deleteField.getName());
			DataObject newDO = null;
			if (currentInactiveValue.equals(SDPAPIUtil.getInactiveValueForField(deleteField.getName()))) {
				newDO = entityDO;
			} else {
				newDO = (DataObject) entityDO.clone();
				Row row = newDO.getRow(deleteField.getTableName());
				// Negating the current value is the same as setting the inactive value here,
				// because this branch runs only when the two differ.
				row.set(deleteField.getColumnName(), !currentInactiveValue);
				newDO.updateRow(row);
			}

			List<FieldDiff> fieldDiffs = addHistoryForOperation(id, "edit", historyDescription, newDO, entityDO, navigationInfo, beanObj, null);
			if (CommonUtil.isValidCollection(fieldDiffs)) {
				DataAccessUtil.getInstance().update(newDO);
			}
		}
	}
	
	/**
	 * Asset modules always take part in trash handling.
	 */
	protected boolean isTrashable() {
		return true;
	}
	
	@Override 
	protected boolean isTrashedInstance(EntityBeanObject entityBeanObject) {
		if(CommonUtil.isValidEntityBeanObject(entityBeanObject)) { //delete called with trashed object
			AssetModuleBean assetModuleBean = (AssetModuleBean) entityBeanObject;
			Boolean inactiveValue = assetModuleBean.fetchInactive(null);
			//null-safe check since the value can be null in some cases.
			return Boolean.TRUE.equals(inactiveValue);
		}
		return super.isTrashedInstance(entityBeanObject);
	}
	
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
		//marking asset modules in bulk as deleted currently does nothing
	}

	/**
	 * Media values are always copied, whatever row, field or id is passed.
	 */
	protected boolean canCopyMediaTypeValue(Row mediaDetailRow, Field referringField, Long referringEntityId) {
		return true;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dataObject = super.convertToDO(apiRequest);
		AssetEntityDefinitionDO entityDefinitionDO = AssetEntityDefinitionDO.getInstance();
		ComponentTypeDO componentTypeDO = ComponentTypeDO.getInstance();
		EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
		if (currentBean != null) {
			AssetModuleBean moduleBean = (AssetModuleBean) currentBean;
			Long parentID = moduleBean.getParentID();
			if (CommonUtil.isValidLong(parentID)) {
				if (entityDefinitionDO.isValid(dataObject) && componentTypeDO.isValid(dataObject)) {
					Row entityDefinitionRow = entityDefinitionDO.getFirstRow(dataObject);
					Row componentTypeRow = componentTypeDO.getFirstRow(dataObject);
					// The network adapter sub-entity is attached only to modules at hierarchy
					// level 2 whose category and type are IT assets.
					if (moduleBean.fetchHierarchyLevel(0) == 2 && AssetDOUtil.getInstance().isITAsset(moduleBean.getAssetCategoryID(), moduleBean.getAssetTypeID())) {
						// The mapping ties the "asset_sub_network_adapter" entity to this module's
						// ENTITY_ID as a collection subform through NetworkInfo.NETWORKID, with a
						// tuple limit of 100; the flags are stored as the strings "true".
						Row subEntityMappingRow = new Row("SubEntityMapping");
						subEntityMappingRow.set("DISPLAY_NAME", "network.adapter");
						subEntityMappingRow.set("IS_COLLECTION", "true");
						subEntityMappingRow.set("IS_SUBFORM", "true");
						subEntityMappingRow.set("NAME", "network_adapters");
						subEntityMappingRow.set("PARENT_ENTITY_ID", entityDefinitionRow.get("ENTITY_ID"));
						subEntityMappingRow.set("RELATIONAL_MAPPING","NetworkInfo.NETWORKID");
						subEntityMappingRow.set("SINGULAR_NAME","network_adapter");
						subEntityMappingRow.set("SUB_ENTITY_ID",CustomModuleUtil.getEntityID("asset_sub_network_adapter"));
						subEntityMappingRow.set("TUPLE_PROPERTIES","{\"limit\":100}");
						dataObject.addRow(subEntityMappingRow);
					}
					// The direct parent gets level 1 and each further ancestor gets the next
					// level. Example: parent P whose getParentIDs returns [A, B] yields rows
					// (P,1), (A,2), (B,3), all with this module's component type ID as child, so
					// the level follows the iteration order of that collection.
					int hierarchy = 1;
					ProductTypeHierarchyDO productTypeHierarchyDO = ProductTypeHierarchyDO.getInstance();
					Row productTypeHierarchyRow = productTypeHierarchyDO.getRow();
					productTypeHierarchyDO.setParentID(parentID, productTypeHierarchyRow);
					productTypeHierarchyDO.setChildID(componentTypeDO.getID(dataObject), productTypeHierarchyRow);
					productTypeHierarchyDO.setHierarchy(hierarchy, productTypeHierarchyRow);
					productTypeHierarchyDO.addRow(productTypeHierarchyRow, dataObject);
					Collection<Long> ids = AssetModuleEntityUtil.getInstance().getParentIDs(parentID);
					if (CommonUtil.isValidCollection(ids)) {
						Iterator<Long> idIterator = ids.iterator();
						while (idIterator.hasNext()) {
							hierarchy++;
							Long assetModuleID = idIterator.next();
							productTypeHierarchyRow = productTypeHierarchyDO.getRow();
							productTypeHierarchyDO.setParentID(assetModuleID, productTypeHierarchyRow);
							productTypeHierarchyDO.setChildID(componentTypeDO.getID(dataObject),productTypeHierarchyRow);
							productTypeHierarchyDO.setHierarchy(hierarchy, productTypeHierarchyRow);
							productTypeHierarchyDO.addRow(productTypeHierarchyRow, dataObject);
						}
					}
					String displayName = moduleBean.fetchDisplayName(null);
					if (CommonUtil.isValidString(displayName)) {
						componentTypeDO.setComponentTypeName(displayName,componentTypeRow);
					}
					String description = moduleBean.fetchDescription(null);
					if (CommonUtil.isValidString(description)) {
						componentTypeDO.setDescription(description,componentTypeRow);
					}
					// Registers the name and description changes made to the row with the
					// DataObject; with neither value valid the row is updated unchanged.
					dataObject.updateRow(componentTypeRow);
				}
				return dataObject;
			}
		}
		return null;
	}
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria criteria, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB,
			ArrayList<Join> joins,  APIRequest apiRequest) throws Exception {
		criteria = super.getBaseCriteriaForAllowedValues(criteria, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
		Criteria categoryCriteria = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), getCategoryID(), QueryConstants.EQUAL);
		return SDPAPIUtil.mergeCriteria(criteria, categoryCriteria);
	}
	@Override
	protected void handleDelete(DataObject entityDO,APIRequest apiRequest,EntityBeanObject entityJSON) throws Exception {
		AssetModuleBean assetModuleBean = (AssetModuleBean) entityJSON;
		Long productTypeId = assetModuleBean.getId();
		Row ptRow = entityDO.getFirstRow("ComponentType");
		Boolean isDefaultProductType = Boolean.FALSE;
		// A type counts as default when CommonUtil.isValid accepts its INTERNALNAME; default types
		// are soft-deleted below instead of removed.
		if (CommonUtil.isValid(ptRow.getString("INTERNALNAME"))) {
			isDefaultProductType = Boolean.TRUE;
		}
		if (CommonUtil.isValidLong(productTypeId)) {
			Collection<Long> childIDs = AssetModuleEntityUtil.getInstance().getAllChildrenIDs(productTypeId);
			if (CommonUtil.isValid(childIDs) && !childIDs.isEmpty()) {
				throw new SDPAPIException("product.type.delete.with.child.error",4001);
			}
			ProductTypeMetricsDOUtil productTypeMetricsDOUtil = ProductTypeMetricsDOUtil.getInstance();
			JSONObject resultObj=productTypeMetricsDOUtil.getDependenciesCountObject(productTypeId);
			if(CommonUtil.isValid(resultObj)) {
				Long assetCount = resultObj.getLong("resource_count");
				// Example: a resource_count of 101 is refused with 4001, while 100 continues to
				// the resource fetch below.
				if(assetCount > 100L) {
					throw new SDPAPIException("product.type.delete.with.assets.error",4001);
				}
			}
			Row entityDefRow = entityDO.getFirstRow("EntityDefinition");
			String apiName = entityDefRow.getString("API_NAME");
			HashMap<String, Object> transObj = new HashMap<>();
			transObj.put("OperationFrom", "ProductTypeDelete");
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
			sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			Criteria cri = new Criteria(Column.getColumn("Resources", "ENTITY_ID"), productTypeId, QueryConstants.EQUAL);
			sq.setCriteria(cri);
			// The fetch is limited to 100 rows, the same ceiling the count check above enforces,
			// and resources are fetched a single time rather than in a loop.
			sq.setRange(new Range(0,100));
			DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
			if(dObj.containsTable("Resources")){
				Iterator itr = dObj.getRows("Resources");
				int size = dObj.size("Resources");
				if(size > 0){
					if(5000 < size){
						LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
						throw new SDPAPIException(4004);
					}
					Long[] resourceIds = new Long[size];
					int i = 0;
					while(itr.hasNext()){
						Row row = (Row) itr.next();
						resourceIds[i] = row.getLong("RESOURCEID");
						i++;
					}
					// Deletes the fetched resources through this entity's API name with
					// ProductTypeDelete as OperationFrom; the flags are passed as is. The stored
					// failure is read before the success check runs, and is rethrown after it.
					APIRequest req = SDPAPIUtil.invokeBulkDelete(apiName, resourceIds, null, ServiceDeskUtil.getInstance().getUserId(), true, true, false, transObj,false);
					SDPAPIException transValue = (SDPAPIException) req.getTransientValue("issueWhileDeleting");
					AssetModuleAPIRequestUtil.getInstance().checkIfAllDeleteOperationsAreSuccess(req);
					if (CommonUtil.isValid(transValue)) {
						throw transValue;
					}
				}
			}
			// A fresh transient map is built for the product deletes rather than reusing the one
			// handed to the resource bulk delete.
			transObj = new HashMap<>();
			transObj.put("OperationFrom", "ProductTypeDelete");
			sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
			sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
			cri = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), productTypeId, QueryConstants.EQUAL);
			sq.setCriteria(cri);
			sq.setRange(new Range(0,100));
			dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
			// Repeats the same query after each batch; deleted products no longer match, so each
			// pass gets the next rows, and the loop ends once the result has no
			// ComponentDefinition table.
			while(dObj.containsTable("ComponentDefinition")) {
				Iterator itr = dObj.getRows("ComponentDefinition");
				int size = dObj.size("ComponentDefinition");
				if(size > 0){
					if(5000 < size){
						LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
						throw new SDPAPIException(4004);
					}
					Long[] productIds = new Long[size];
					int i = 0;
					while(itr.hasNext()){
						Row row = (Row) itr.next();
						productIds[i] = row.getLong("COMPONENTID");
						i++;
					}
					APIRequest req = SDPAPIUtil.invokeBulkDelete("product", productIds, null, ServiceDeskUtil.getInstance().getUserId(), true, true, false, transObj,false);
					SDPAPIException transValue = (SDPAPIException) req.getTransientValue("issueWhileDeleting");
					AssetModuleAPIRequestUtil.getInstance().checkIfAllDeleteOperationsAreSuccess(req);
					if (CommonUtil.isValid(transValue)) {
						throw transValue;
					}
				}
				dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
			}
			// Default types are soft-deleted and their data sync and integration sync rules are
			// removed; other types have their ComponentType row deleted from the DO before the
			// parent's delete runs, so that row is removed along with the rest of the DO.
			if (isDefaultProductType) {
				handleSoftDelete(entityDO,entityJSON,productTypeId,apiRequest.navigationInfo);
				DataSyncUtil.getInstance().deleteSyncRules(productTypeId);
				IntegrationDataSyncUtil.getInstance().deleteIntegrationSyncRules(productTypeId);
			}
			else {
				Row rowToBeDeleted = new Row("ComponentType");
				rowToBeDeleted.set("COMPONENTTYPEID", productTypeId);
				entityDO.deleteRow(rowToBeDeleted);
				super.handleDelete(entityDO, apiRequest, entityJSON);
			}
		}
	}
	
	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		Boolean isEnabled = SDPAPIUtil.validateLicenseForEntity("asset");
		
		// Bypassing the license check for internal calls that create sample entries
		if(!isEnabled && apiRequest != null && apiRequest.isInternalCall()) {
			if(MDHThreadLocal.getAdditionalInfo("SAMPLE_ENTRIES") != null) {
				isEnabled = true;
			}
		}
		
		return isEnabled;
	}
	
	/**
	 * Resolves a referenced asset module to its ID. A null reference returns null and an empty
	 * JSON object fails with 4001 naming the field. If the given identifier equals the stored
	 * value, that value is returned with no query. Otherwise the allowed-values query, narrowed by
	 * entity scope and completed with missing joins, must return a row, and the first row's
	 * identifier is returned. Errors other than SDPAPIException become 4004.
	 */
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		if (thisEntityJSON == null) {
			return null;
		}else if(thisEntityJSON.length()==0){
			throw new SDPAPIException(4001,referringField.getName());
		}
		Field identifierField = EntityFields.getIdentifierField(this.entity);
		Long entityId = thisEntityJSON.optLong(identifierField.getName());
		// Compared as strings, so a stored null ("null") never matches; a missing identifier reads
		// as 0 through optLong. Example: identifier 7 with stored 7 returns 7 at once.
		if(String.valueOf(entityId).equals(String.valueOf(currentValueInDB))) {
			return currentValueInDB;
		}
		try {
			SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB,APIContext.getAPIRequest());
			applyEntityScope(query);
			Field field = EntityFields.getIdentifierField(this.entity);
			// Inserted at position 0 so the first element of each result row is the identifier
			// read below, whatever columns the query already selects.
			query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), field.getName()),0);
			addMissingJoins(query);
			List<Object[]> list = DButilities.getInstance().executeAndGetValueFromDB(query, false);
			if (list.isEmpty()) {
				LOGGER.log(Level.INFO,"Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}" , new Object[] {referringEntity,referringField,referringEntityId,currentValueInDB});
				throw new SDPAPIException(4001,referringField.getName());
			}
			else {
				Object[] row = list.get(0);
				return (Long)row[0];
			}
		}catch (SDPAPIException apiex) {
			throw apiex;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in checkAllowedValueAndGetID",e);
			throw new SDPAPIException(4004);
		}
	}
	
	@Override
	public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB, ListInfo listInfo) throws SDPAPIException {
		try {

			Criteria criteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, null, currentValueInDB, APIContext.getAPIRequest(), null);
			if(listInfo != null) {
				Criteria searchCriteria = getSearchCriteria(listInfo,null);
				SDPAPIUtil.mergeCriteria(criteria, searchCriteria);
			}
			if(criteria.getLeftCriteria()!=null && criteria.getRightCriteria()!=null) {
				CommonDO.getTableName(criteria);
			}
			return super.getAllowedValues(referringEntity, referringField, referringEntityId, params, currentValueInDB, listInfo);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
		}
		String[] fields = getFieldsForAllowedValues();
		AllowedValues allowedValuesList = null;
		APIRequest request = APIContext.getAPIRequest();
		try{
			if(listInfo == null) {
				// When no list info is supplied, a ListInfo(1,100) is created for the listing.
				listInfo = new ListInfo(1,100);
			}
			// The allowed-value fields replace the requested ones when none were requested or when
			// the operation is allowed_values_for_fields.
			if(listInfo.getRequiredFields()==null || request.convenienceOperationName.equals("allowed_values_for_fields")) { //No I18N
				listInfo.setFieldsRequired(Arrays.asList(fields));
			}
			listInfo.setAllowedValuesInfo(referringEntity, referringField, referringEntityId, currentValueInDB);
			allowedValuesList = new AllowedValues(referringField.getName(), listInfo);
			ListResponse getListResponse = getList(listInfo,request);
			JSONObject resp = getListResponse.getResultJSON(EntityOperation.GET);
			// Rows are read from the key named by the plural name; if the response lacks it, only
			// the values appended below are returned.
			String respName = getPluralName(request.navigationInfo);
			if(resp.has(respName)){
				JSONArray tempArr = resp.getJSONArray(respName);
				for(int i=0; i<tempArr.length(); i++){
					HashMap<String, Object> tempMap = new HashMap<>();
					JSONObject tempObj = tempArr.optJSONObject(i);
					for(Iterator iterator = tempObj.keySet().iterator(); iterator.hasNext();) {
						String key = (String) iterator.next();
						tempMap.put(key, tempObj.opt(key));
					}
					allowedValuesList.add(tempMap);
				}
			}
			appendAllowedValues(referringEntity, referringField, allowedValuesList, listInfo);
			return allowedValuesList;
		}catch(Exception exception){
			LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
			throw new SDPAPIException(4004);
		}
	}

	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception {
		AssetModuleBean moduleBeanObject = (AssetModuleBean) super.getPartialData(id);	
		AssetModuleEntityUtil.getInstance().populateModuleBeanObject(moduleBeanObject);
		return moduleBeanObject;
	}
	
	/**
	 * Leaves the query unchanged, so no scoping rules are added here.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
		
	}
	
	@Override
	protected String getCategoryName() {
		return "asset";
	}

	/**
	 * Reports that UDFs are not category specific for this handler.
	 */
	protected boolean getCategorySpecificUDF() {
		return false;
	}

	/**
	 * The list holds three category IDs in this order: asset, asset_subentity, asset_subform.
	 */
	protected List<Long> getSubEntitiesCategoryIds() {
		List<Long> categoryIDs = new ArrayList<>();
		categoryIDs.add(CustomModuleUtil.getCategoryId("asset"));
		categoryIDs.add(CustomModuleUtil.getCategoryId("asset_subentity"));
		categoryIDs.add(CustomModuleUtil.getCategoryId("asset_subform"));
		return categoryIDs;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName = apiRequest.convenienceOperationName;
		if("get_dependencies_count".equalsIgnoreCase(operationName)) {
			return new ProductTypeApiUtil().getDependenciesCount(apiRequest);
		}
		else if("activate".equalsIgnoreCase(operationName)) {
			new ProductTypeApiUtil().activate(apiRequest);
			return new APIResult(apiRequest.er);
		}else if("new_form".equals(operationName)){
			APIResult apiResult = super.handleOperation(apiRequest);
			String maxCountOfFieldsObj = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_COUNT_OF_FIELDS_IN_LAYOUT","asset"); //No I18N
			String maxCountOfReferFieldsObj = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT","asset"); //No I18N
			// Limits come from the "asset" config scope and default to 50 fields and 5 refer
			// fields. Example: MAX_COUNT_OF_FIELDS_IN_LAYOUT set to "80" gives max_fields 80. A
			// value that is not a whole number makes Long.valueOf throw NumberFormatException.
			Long maxLimitOfFields = maxCountOfFieldsObj != null ? Long.valueOf(maxCountOfFieldsObj) : 50L;
			Long maxLimitOfReferFields = maxCountOfReferFieldsObj != null ? Long.valueOf(maxCountOfReferFieldsObj) : 5L;
			JSONArray udfFieldObject = new JSONArray().put(
					new JSONObject().put("udf_fields",
							new JSONObject()
							.put("max_fields", maxLimitOfFields)
							.put("max_refer_fields", maxLimitOfReferFields)));
			EntityOrRelationshipResponse entityOrRelationshipResponse = apiResult.er;
			Object erData = entityOrRelationshipResponse.getData();
			// The limits are put into the response data object itself, so they reach the caller
			// through apiResult; data that is not a JSON object gets nothing.
			if(CommonUtil.isValidJSONObject(erData)) {
				((JSONObject)entityOrRelationshipResponse.getData()).put("tuple_limits",udfFieldObject); //No I18N
			}
			return apiResult;
		}
		return super.handleOperation(apiRequest);
	}
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {

		if(apiRequest.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK)) {
			//role check is required, so the skip flags are not honoured
		}else if(apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation || apiRequest.requestPolicy.isImport) {
			return true;
		}
		boolean isAuthorized = super.isAuthorized(info, definedRoles, bean, apiRequest);
		if(!isAuthorized) {
			// The parent link comes from info.parentInfo if set, else from the request's
			// navigation info for non-child operations, else there is none.
			NavigationInfo navigationInfo = info.parentInfo!=null ? info.parentInfo : (info.childOperation==false ? apiRequest.navigationInfo : null); 
			if(navigationInfo != null) {
				Entity parentEntity = navigationInfo.getParentEntity();
				if(parentEntity != null && !apiRequest.isUserInRole("SDAdmin")) { //No I18N
					isAuthorized = false;
					String parentEntityName = parentEntity.getName();
					if(parentEntity.isDynamicEntity()) {
						String templateEntityName = EntityUtil.getTemplateEntityName((DynamicEntity) (Object) parentEntity);
						isAuthorized = "base_asset_template".equals(templateEntityName) || "ci".equals(templateEntityName);
					}else {
						isAuthorized = "booking_field".equals(parentEntityName) || "booking_item".equals(parentEntityName);
					}
				}
			}
		}
		return isAuthorized;
	}
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCriteria,Entity referEntity,Long id,Field referringField,Object referEntityData,Object currentValueInDB,ArrayList<Join> joins,APIRequest apiRequest) throws Exception {
		Criteria criteria = baseCriteria;
		String referringFieldName = referringField == null ? null : referringField.getName();
		if (CommonUtil.isValidString(referringFieldName)) {
			Criteria tempCriteria = null;
			switch (referringFieldName) {
				case "category":
					Long categoryID  = getCategoryID();
					if (CommonUtil.isValidLong(categoryID)) {
						tempCriteria = new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), categoryID, QueryConstants.EQUAL);
						criteria = SDPAPIUtil.mergeCriteria(baseCriteria,tempCriteria);
					}
					break;
				case "parent":
					tempCriteria = new Criteria(Column.getColumn("ComponentType", "IS_CHILD_ALLOWED"),true,QueryConstants.EQUAL);
					criteria = SDPAPIUtil.mergeCriteria(baseCriteria,tempCriteria);
					break;
				case "asset_type":
					tempCriteria = AssetTypeDO.getInstance().getCriteria(AssetTypeEntityUtil.getInstance().getIDsForAssetCategory());
					criteria = SDPAPIUtil.mergeCriteria(baseCriteria,tempCriteria);
					break;
				case "fields":
					Criteria additionalFieldCriteria = new Criteria(Column.getColumn("ColumnAliases","IS_UDF"),true,QueryConstants.EQUAL);
					tempCriteria = super.modifyCriteriaForReferEntityAllowedValues(baseCriteria,referEntity,id,referringField,referEntityData,currentValueInDB,joins,apiRequest);
					criteria = SDPAPIUtil.mergeCriteria(additionalFieldCriteria,tempCriteria);
					criteria = SDPAPIUtil.mergeCriteria(baseCriteria,criteria);
					break;
				default:
					tempCriteria = super.modifyCriteriaForReferEntityAllowedValues(baseCriteria,referEntity,id,referringField,referEntityData,currentValueInDB,joins,apiRequest);
					criteria = SDPAPIUtil.mergeCriteria(baseCriteria,tempCriteria);
					break;
			}
		}
		return criteria;
	}

	/**
	 * Looks the asset category ID up on each call rather than storing it.
	 */
	protected Long getCategoryID() {
		return AssetModuleEntityUtil.getInstance().getCategoryID("asset");
	}

	/**
	 * Applies only when the referring field is "fields", the operation is "allowed_values" and id
	 * is valid; otherwise it returns null. It reads every parent layout of the entity with that id
	 * and builds NOT IN criteria for their fields: by COLUMNALIASESID when a layout field has a
	 * valid ID, by API_NAME when it only has a name. Example: fields with ID 11 plus one named
	 * "foo" give COLUMNALIASESID NOT IN (11) merged with API_NAME NOT IN ("foo").
	 */
	public Criteria getExcludedLayoutFieldsCriteria(Criteria baseCriteria, Entity referEntity, Long id, Field referringField,
													Object referEntityData, Object currentValueInDB, ArrayList<Join> joins,
													APIRequest apiRequest) throws Exception {
		Criteria criteria = null;
		if(referringField!=null && "fields".equals(referringField.getName()) && apiRequest != null && "allowed_values".equals(apiRequest.convenienceOperationName) &&
				CommonUtil.isValidLong(id)) {
			String entityName = CustomModuleUtil.getEntityName(id);
			// The cast assumes the entity for this id is a DynamicEntity; any other entity type
			// makes it fail.
			DynamicEntity dynamicEntity = (DynamicEntity) (Object) Entity.getByName(entityName);
			JSONArray layouts = getParentLayouts(dynamicEntity);
			List<Long> ids = new ArrayList<>();
			List<String > apiNames = new ArrayList<>();
			for(int i = 0,len=layouts.length();i<len;i++) {
				Layout layout = Layout.parse(layouts.getJSONObject(i));
				List<LayoutField> layoutFields = layout.getFields();
				for(Iterator<LayoutField> layoutFieldsIterator = layoutFields.iterator();layoutFieldsIterator.hasNext();) {
					LayoutField layoutField = layoutFieldsIterator.next();
					Long layoutFieldID = layoutField.getId();
					if(CommonUtil.isValidLong(layoutFieldID)) {
						ids.add(layoutFieldID);
					}else {
						String layoutFieldName = layoutField.getName();
						if(CommonUtil.isValidString(layoutFieldName)) {
							apiNames.add(layoutFieldName);
						}
					}
				}
			}

			// exclude fields already present in the parent layouts
			if(CommonUtil.isValidCollection(ids)) {
				criteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), ids.toArray(), QueryConstants.NOT_IN);
			}

			if(CommonUtil.isValidCollection(apiNames)) {
				Criteria apiNameCriteria = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), apiNames.toArray(), QueryConstants.NOT_IN);
				criteria = SDPAPIUtil.mergeCriteria(criteria,apiNameCriteria);
			}
		}
		return criteria;
	}

}
