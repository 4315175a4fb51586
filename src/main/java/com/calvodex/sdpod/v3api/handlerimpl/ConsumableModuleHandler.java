/*
 * Serves consumable product types through the v3 API module framework. Reads are cached per id and
 * handed out as clones. Conversion to a DataObject adds a ProductTypeHierarchy row when a parent
 * is given, and allowed-value lookups are narrowed to the consumable category and to
 * field-specific columns. Deleting a type first bulk-deletes its products in pages of up to 100,
 * re-querying until none remain. It then either soft-deletes the type or drops its ComponentType
 * row, depending on INTERNALNAME.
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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ConsumableModuleBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.CommonDO;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDO;
import com.calvodex.sdpod.v3api.utils.ConsumableModuleAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.ProductTypeApiUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.utils.CustomModuleCategoryUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Module Handler for Consumable Product Type.
 * 
 */
public class ConsumableModuleHandler extends ModuleHandler {

	/**
	 * ConsumableModuleHandler.
	 * 
	 * @param entity
	 *            Entity.
	 */
	public ConsumableModuleHandler(Entity entity) {
		super(entity);
	}

	/**
	 * This method returns whether the given link is to be excluded.
	 * 
	 * @param conditionsJSON
	 *            JSON as parameter.
	 * 
	 * @return boolean.
	 */
	protected boolean excludeLink(JSONObject conditionsJSON) {
		String method = conditionsJSON.optString("method");
		String name = conditionsJSON.optString("name");

		// The explicit HTTP method wins. When "method" is empty, the link's "name" is compared
		// instead. For example, {"name":"view_history"} yields "view_history".
		String method_name = !method.isEmpty() ? method : name;
		try {
			// On a remote server every link whose method is not GET's HTTP method is hidden, so a
			// "POST" link returns true here before the history check is reached.
			if (ServiceDeskUtil.getInstance().isRemoteServer()
					&& !EntityOperation.GET.getHttpMethod().equals(method_name)) {

				return true;
			} else if ("view_history".equals(name)) {
				// The history link is hidden by default: a missing config value becomes FALSE, and
				// Boolean.valueOf turns any text other than a case-insensitive "true" into FALSE.
				String showProductTypeHistory = GlobalConfigUtil.getInstance()
						.getGlobalConfigValue("SHOW_PRODUCT_TYPE_HISTORY", "asset");
				Boolean showHistory = showProductTypeHistory != null ? (Boolean.valueOf(showProductTypeHistory))
						: Boolean.FALSE;
				if (!CommonUtil.isValidBoolean(showHistory)) {
					return true;
				}
			}
		} catch (Exception operror) {

			// Any failure while reading server or config state is rethrown unchecked, since this
			// method declares no checked exceptions.
			throw new RuntimeException(operror);
		}
		return false;
	}

	/**
	 * This method returns {@link EntityBeanObject} for the given ID.
	 * 
	 * @param id
	 *            Long as parameter.
	 * 
	 * @return EntityBeanObject.
	 */
	@Override
	public EntityBeanObject get(Long id) throws Exception {

		// The cache is keyed by the entity id, so each product type is built from the database at
		// most once until its cache entry goes away.
		EntityBeanObject toRet = (EntityBeanObject) CacheUtil.getFromLRUCache("consumable_module_cache", id);
		if (toRet == null) {
			DataObject dobj = this.getEntityDO(id);
			toRet = this.get(id, dobj);
			// The table names are stored with the cached entry. Changes to entity definitions,
			// layouts or permissions are what the cached bean depends on.
			CacheUtil.addToLRUCache("consumable_module_cache", id, toRet,
					Arrays.asList("EntityDefinition", "CustomPermission", "EntityFieldMapping",
							"EntityLayoutMapping", "EntityConfigurations", "SubEntityMapping", "LayoutConfig",
							"LayoutSectionMapping", "SectionConfig"));
		}
		// A clone is returned rather than the cached instance itself, so callers never hold the
		// object kept in the cache.
		EntityBeanObject clonedToRet = toRet != null ? (EntityBeanObject) toRet.clone() : null;
		return (clonedToRet);
	}

	/**
	 * Handle soft delete.
	 * 
	 * @param entityDO
	 *            DataObject.
	 * @param fieldsJSON
	 *            JSON as parameter
	 * @param entityId
	 *            Long value
	 * @param navigationInfo
	 *            {@link NavigationInfo}
	 */
	protected void handleSoftDelete(DataObject entityDO, EntityBeanObject fieldsJSON, Long entityId,
			NavigationInfo navigationInfo) throws Exception {
		// Records the inactive field change in history
		Field deleteField = APIFrameworkUtil.getInactiveField(entity);

		// History is only written when history capture for deletes is enabled and the entity
		// actually defines an inactive field; otherwise nothing happens.
		if (isHistoryToBeCapturedForDelete() && deleteField != null) {
			DataObject newDO = null;
			String historyDescription = getHistoryDescription("edit", fieldsJSON);
			Boolean currentInactiveValue = fieldsJSON.optBoolean(deleteField.getName());

			// If the bean already carries the inactive value, the stored DataObject is used as the
			// new state. Otherwise a clone gets the flipped flag, so the original entityDO stays
			// as the before-image for the diff.
			if (currentInactiveValue.equals(APIFrameworkUtil.getInactiveValueForField(deleteField.getName()))) {
				newDO = entityDO;
			} else {
				newDO = (DataObject) entityDO.clone();
				Row row = newDO.getRow(deleteField.getTableName());
				// Example: a bean flag of false, when the inactive value is true, writes true into
				// the cloned row.
				row.set(deleteField.getColumnName(), !currentInactiveValue);
				newDO.updateRow(row);
			}

			List<FieldDiff> fieldDiffs = addHistoryForOperation(entityId, "edit", historyDescription,
					newDO, entityDO, navigationInfo, fieldsJSON, null);

			// The database is updated only when the history step reported at least one field
			// difference, so an unchanged record is not rewritten.
			if (CommonUtil.isValidCollection(fieldDiffs)) {
				DataAccessUtil.getInstance().update(newDO);
			}
		}

	}

	/**
	 * Deliberately empty, so the generic delete flow never flags consumable product types as
	 * deleted through this hook; removal is handled in handleDelete.
	 */
	protected void markAsDeleted(Entity entity, Long[] entityIds, List<APIRequest> delinkRequests)
			throws SDPAPIException {
		// Do not mark entity as deleted in database for consumable product type.
	}

	/**
	 * This method returns {@link DataObject} for the given entity.
	 * 
	 * @param apiRequest
	 *            {@link APIRequest}
	 * 
	 * @return DataObject.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// Starts from the generic conversion, then enriches the ComponentType row and hierarchy
		// only when the request bean carries a parent.
		DataObject dataObject = super.convertToDO(apiRequest);

		// add parent hierarchy of json to do
		EntityBeanObject currentBean = CommonAPIRequestUtil.getCurrentBeanObject(apiRequest);
		if (CommonUtil.isValid(currentBean)) {
			// The current bean must be a ConsumableModuleBean; any other bean type fails here with
			// a ClassCastException.
			ConsumableModuleBean moduleBean = (ConsumableModuleBean) currentBean;
			Long parentID = moduleBean.getParentID();
			if (parentID != null) {

				ComponentTypeDO componentTypeDO = ComponentTypeDO.getInstance();
				// Without a ComponentType row in the converted object there is nothing to name or
				// link, so the parent is silently ignored.
				if (componentTypeDO.isValid(dataObject)) {
					Row componentTypeRow = componentTypeDO.getFirstRow(dataObject);
					String displayName = moduleBean.fetchDisplayName(null);

					// Name and description are only overwritten when non-empty, so a blank value
					// keeps whatever the generic conversion produced.
					if (CommonUtil.isValidString(displayName)) {
						componentTypeDO.setComponentTypeName(displayName, componentTypeRow);
					}

					String description = moduleBean.fetchDescription(null);

					if (CommonUtil.isValidString(description)) {
						componentTypeDO.setDescription(description, componentTypeRow);
					}
					dataObject.updateRow(componentTypeRow);

					// Each link created here is a direct parent-child pair, recorded with depth 1.
					int hierarchy = 1;
					Row productTypeHierarchyRow = new Row("ProductTypeHierarchy");
					productTypeHierarchyRow.set("PARENT_ID", parentID);
					// The child is the product type's own COMPONENTTYPEID taken from the row just
					// updated, linking it under parentID.
					productTypeHierarchyRow.set("CHILD_ID", componentTypeRow.get("COMPONENTTYPEID"));
					productTypeHierarchyRow.set("HIERARCHY", hierarchy);
					dataObject.addRow(productTypeHierarchyRow);

				}
			}
		}

		return dataObject;
	}

	/**
	 * Restricts allowed values to entities of the consumable category by merging an
	 * EntityDefinition.CATEGORY_ID filter with the incoming criteria before the generic handling
	 * runs.
	 */
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField,
			Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins,
			APIRequest apiRequest) throws Exception {

		Criteria criteria = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"),
				CustomModuleCategoryUtil.getEntityCategoryID(getCategoryName()), QueryConstants.EQUAL);

		crit = SDPAPIUtil.mergeCriteria(crit, criteria);

		return super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId,
				thisEntityData, currentValueInDB, joins, apiRequest);

	}

	/**
	 * Deletes the products of the product type in batches, then soft deletes a
	 * default product type or deletes its Row in ComponentType table.
	 * 
	 * @param entityDO
	 *            DataObject
	 * @param apiRequest
	 *            {@link APIRequest}
	 * @param entityJSON
	 *            JSONOBJECT
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)
			throws DataAccessException, Exception {

		ConsumableModuleBean consumableModuleBean = (ConsumableModuleBean) entityJSON;
		Long productTypeId = consumableModuleBean.getId();

		Row ptRow = entityDO.getFirstRow("ComponentType");
		Boolean isDefaultProductType = Boolean.FALSE;

		// A non-empty INTERNALNAME marks a default product type, which is later soft-deleted
		// instead of removed.
		if (CommonUtil.isValidString(ptRow.getString("INTERNALNAME"))) {
			isDefaultProductType = Boolean.TRUE;
		}

		// With no id in the bean, nothing is deleted at all.
		if (productTypeId != null) {

			HashMap<String, Object> transObj = new HashMap<String, Object>();
			// This marker is passed to every bulk product delete, so those deletes can tell they
			// were triggered by a product-type delete.
			transObj.put("OperationFrom", "ConsumableProductTypeDelete");
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
			sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));

			Criteria cri = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), productTypeId, QueryConstants.EQUAL);
			sq.setCriteria(cri);
			// Products are fetched in pages of up to 100 ids, which bounds the size of each bulk
			// delete call.
			sq.setRange(new Range(0, 100));
			DataObject dObj = DataAccessUtil.getInstance().get(sq);

			// The same query is rerun after each batch. Deleted products no longer match, so each
			// run returns the next page, and the loop ends once the result has no
			// ComponentDefinition table.
			while (dObj.containsTable("ComponentDefinition")) {
				Iterator itr = dObj.getRows("ComponentDefinition");
				int size = dObj.size("ComponentDefinition");

				if (size > 0) {
					// A batch larger than 5000 rows is rejected with error 4004 before any delete
					// is attempted.
					if (5000 < size) {
						LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
						throw new SDPAPIException(4004);
					}

					Long[] productIds = new Long[size];
					int i = 0;
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						productIds[i] = row.getLong("COMPONENTID");
						i++;
					}

					// The products found in this page are removed through the generic bulk delete
					// of the "product" entity, run as the current user.
					APIRequest req = SDPAPIUtil.invokeBulkDelete("product", productIds, null,
							ServiceDeskUtil.getInstance().getUserId(), Boolean.TRUE, Boolean.TRUE, Boolean.FALSE,
							transObj, Boolean.FALSE);

					// The transient issue is read before the success check runs. If that check
					// does not throw, the recorded problem is still rethrown below, which stops
					// the loop.
					SDPAPIException transValue = (SDPAPIException) req.getTransientValue("issueWhileDeleting");
					ConsumableModuleAPIRequestUtil.getInstance().checkIfAllDeleteOperationsAreSuccess(req);
					
					if (CommonUtil.isValid(transValue)) {
						throw transValue;
					}
				}
				dObj = DataAccessUtil.getInstance().get(sq);
			}

			// Default types keep their row and only have the inactive flag recorded in history.
			// Other types get their ComponentType row, keyed by the id, deleted from entityDO
			// before the generic delete runs.
			if (isDefaultProductType) {
				handleSoftDelete(entityDO, entityJSON, productTypeId, apiRequest.navigationInfo);
			} else {
				Row rowToBeDeleted = new Row("ComponentType");

				rowToBeDeleted.set("COMPONENTTYPEID", productTypeId);
				entityDO.deleteRow(rowToBeDeleted);

				super.handleDelete(entityDO, apiRequest, entityJSON);
			}
		}
	}

	/**
	 * This method validates whether the API is allowed for the current license or
	 * not.
	 * 
	 * @param apiRequest
	 *            {@link APIRequest}
	 * @return boolean
	 */
	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		// Product-type APIs are permitted only when the license allows the "asset" entity.
		return SDPAPIUtil.validateLicenseForEntity("asset");
	}

	/**
	 * This method allows to check allowed value and get ID.
	 * 
	 * @param referringEntity
	 *            {@link Entity}
	 * @param referringField
	 *            {@link Field}
	 * @param referringEntityId
	 *            Long as parameter
	 * @param thisEntityJSON
	 *            JSONObject as parameter
	 * @param currentValueInDB
	 *            Long as value
	 * 
	 * @return Long.
	 */
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId,
			JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		// A null reference means no value was supplied and yields null. An empty object {} is
		// instead treated as an invalid value for the referring field.
		if (thisEntityJSON == null) {
			return null;
		}

		if (thisEntityJSON.length() == 0) {
			throw new SDPAPIException(4001, referringField.getName());
		}
		Field identifierField = EntityFields.getIdentifierField(entity);
		// optLong gives 0 when the identifier key is absent, so a reference without an id goes on
		// to the database lookup.
		Long entityId = thisEntityJSON.optLong(identifierField.getName());

		// When the referenced id equals the stored one, it is accepted without a query. For
		// example, {"id":12} with 12 in the database returns 12.
		if (String.valueOf(entityId).equals(String.valueOf(currentValueInDB))) {
			return currentValueInDB;
		}

		try {
			SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId,
					thisEntityJSON, currentValueInDB, APIContext.getAPIRequest());
			
			// The allowed-values query is narrowed by entity scope before execution, so ids
			// outside scope are not found and are reported as invalid.
			applyEntityScope(query);

			Field field = EntityFields.getIdentifierField(entity);
			// The identifier column is inserted at position 0, which is why the first element of
			// the first row is read as the id below.
			query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), field.getName()), 0);
			List<Object[]> list = DButilities.getInstance().executeAndGetValueFromDB(query, false);

			if (list.isEmpty()) {
				LOGGER.log(Level.INFO,
						"Error in getting reference object for Referering entity:{0},"
								+ "refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}",
						new Object[] { referringEntity, referringField, referringEntityId, currentValueInDB });

				throw new SDPAPIException(4001, referringField.getName());
			}
			Object[] row = list.get(0);
			return (Long) row[0];
		} catch (SDPAPIException apiex) {
			// API errors such as 4001 pass through unchanged; any other failure is logged and
			// reported as the generic error 4004.
			throw apiex;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in checkAllowedValueAndGetID", e);
			throw new SDPAPIException(4004);
		}

	}

	/**
	 * Update getAllowedValues method to compute criteria based on secondary fields.
	 *
	 * @param referringEntity
	 *            {@link Entity}
	 * @param referringField
	 *            {@link Field}
	 * @param referringEntityId
	 *            Long as parameter
	 * @param referringEntityJSON
	 *            JSONObject as parameter
	 * @param currentValueInDB
	 *            Object as parameter
	 * @param listInfo
	 *            {@link ListInfo}
	 * 
	 * @return AllowedValues
	 */
	@Override
	public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId,
			JSONObject referringEntityJSON, Object currentValueInDB, ListInfo listInfo) throws SDPAPIException {

		try {

			// The whole criteria-based path, including the generic lookup, is attempted first. Any
			// exception from it falls through to the list-based fallback in the catch block.
			Criteria criteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, null,
					currentValueInDB, APIContext.getAPIRequest(), null);

			if (listInfo != null) {
				Criteria searchCriteria = getSearchCriteria(listInfo, null);
				SDPAPIUtil.mergeCriteria(criteria, searchCriteria);
			}

			// The table lookup runs only for compound criteria that have both a left and a right
			// side.
			if (criteria.getLeftCriteria() != null && criteria.getRightCriteria() != null) {
				CommonDO.getTableName(criteria);
			}
			return super.getAllowedValues(referringEntity, referringField, referringEntityId, referringEntityJSON,
					currentValueInDB, listInfo);
		} catch (Exception e) {

			String[] fields = getFieldsForAllowedValues();
			AllowedValues allowedValuesList = null;

			APIRequest request = APIContext.getAPIRequest();

			try {
				if (listInfo == null) {
					// Without list info the fallback uses a default ListInfo(1, 100).
					listInfo = new ListInfo(1, 100);
				}

				// The allowed-values field set replaces the requested fields when none were
				// requested or when the convenience operation is "allowed_values_for_fields".
				if (listInfo.getRequiredFields() == null
						|| request.convenienceOperationName.equals("allowed_values_for_fields")) {
					listInfo.setFieldsRequired(Arrays.asList(fields));
				}

				listInfo.setAllowedValuesInfo(referringEntity, referringField, referringEntityId, currentValueInDB);
				allowedValuesList = new AllowedValues(referringField.getName(), listInfo);

				ListResponse getListResponse = getList(listInfo, request);

				JSONObject resp = getListResponse.getResultJSON(EntityOperation.GET);
				final String respName = getPluralName(request.navigationInfo);

				// Records are read from the response under the module's plural name. If that key
				// is missing, the result holds no records beyond what appendAllowedValues adds.
				if (resp.has(respName)) {
					JSONArray tempArr = resp.getJSONArray(respName);

					for (int i = 0; i < tempArr.length(); i++) {
						final HashMap<String, Object> tempMap = new HashMap<>();
						JSONObject tempObj = tempArr.optJSONObject(i);

						// Each record's keys are copied one by one into a map, so every entry is a
						// plain HashMap of the fields returned by the list call.
						for (Iterator iterator = tempObj.keySet().iterator(); iterator.hasNext();) {
							String key = (String) iterator.next();
							tempMap.put(key, tempObj.opt(key));
						}
						allowedValuesList.add(tempMap);

					}

				}

				appendAllowedValues(referringEntity, referringField, allowedValuesList, listInfo);

			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				// Any failure in the fallback is logged and surfaced as the generic error 4004.
				throw new SDPAPIException(4004);
			}

			return (allowedValuesList);
		}
	}

	/**
	 * applyScopingRulesForSelectQuery. No scoping rules are applied.
	 * 
	 * @param sq
	 *            select query
	 * @param apiRequest
	 *            {@link APIRequest}
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery sq, APIRequest apiRequest) throws Exception {
	}

	/**
	 * getCategoryName.
	 * 
	 * @return String as consumable.
	 */
	@Override
	protected String getCategoryName() {

		// This category name drives both the allowed-values category filter and the CategoryConfig
		// lookup in getCategoryID.
		return "consumable";
	}
	
	/**
	 * Get sub entities supported for the module
	 * 
	 * @return List<Long> Category IDs of sub entities
	 */
	protected List<Long> getSubEntitiesCategoryIds() {
		List<Long> categoryIds = new ArrayList<>();
		// Only the consumable category is offered as a sub-entity category, so the list always has
		// exactly one entry.
		categoryIds.add(CustomModuleUtil.getCategoryId("consumable"));
		return categoryIds;
	}

	/**
	 * Method to support operations like:
	 * <ul>
	 * <li>get_dependencies_count - returns dependencies count of record with given
	 * ID.</li>
	 * <li>activate - activates a record with given ID, that was deactivated
	 * before.</li>
	 * </ul>
	 * 
	 * @param apiRequest is {@link APIRequest} object.
	 * @return if operation is get_dependencies_count then will return
	 *         dependencies_count of a record with given ID.
	 * @exception SDPAPIException
	 * @exception Exception
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		EntityOperation operation = apiRequest.operation;
		String operationName = apiRequest.convenienceOperationName;

		// Operation names are matched case-insensitively. Only these two are handled here, and
		// every other request goes to the generic module handler.
		if ("get_dependencies_count".equalsIgnoreCase(operationName)) {
			return new ProductTypeApiUtil().getDependenciesCount(apiRequest);
		} else if ("activate".equalsIgnoreCase(operationName)) {
			new ProductTypeApiUtil().activate(apiRequest);
			// Activation returns no data of its own, only a result built from the request's er
			// value.
			return new APIResult(apiRequest.er);
		}

		return super.handleOperation(apiRequest);

	}

	/**
	 * Adds one extra filter depending on the referring field. Because a field name can match only
	 * one of "category", "parent" or "asset_type", at most one branch applies, and other fields
	 * keep the base criteria.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCriteria, Entity referEnt, Long id,
			Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,
			APIRequest apiRequest) throws Exception {

		Criteria criteria = baseCriteria;

		if ("category".equalsIgnoreCase(referringField.getName())) {
			Long categoryID = getCategoryID();
			// The category filter is applied only when getCategoryID yields a valid Long;
			// otherwise category values are left unfiltered.
			if (CommonUtil.isValidLong(categoryID)) {
				Criteria tempCriteria = new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), categoryID,
						QueryConstants.EQUAL);
				criteria = SDPAPIUtil.mergeCriteria(baseCriteria, tempCriteria);
			}
		}

		if ("parent".equalsIgnoreCase(referringField.getName())) {
			// Only product types with IS_CHILD_ALLOWED set to true are offered as parents.
			Criteria tempCriteria = new Criteria(Column.getColumn("ComponentType", "IS_CHILD_ALLOWED"),
					Boolean.valueOf(true), QueryConstants.EQUAL);
			criteria = SDPAPIUtil.mergeCriteria(baseCriteria, tempCriteria);
		}

		if ("asset_type".equalsIgnoreCase(referringField.getName())) {
			// Asset-type choices are narrowed to the single ResourceType id that
			// AssetTypeEntityUtil returns for "Consumable".
			Criteria tempCriteria = new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"),
					AssetTypeEntityUtil.getInstance().getID("Consumable"), QueryConstants.EQUAL);
			criteria = SDPAPIUtil.mergeCriteria(baseCriteria, tempCriteria);
		}

		return criteria;
	}

	/**
	 * Get categoryID from CategoryConfig by entityModule name.
	 * 
	 * @return categoryID.
	 */
	protected Long getCategoryID() {
		// Resolves the category id from the fixed "consumable" category name rather than from the
		// request.
		return ProductTypeEntityUtil.getInstance().getCategoryID(getCategoryName());
	}

}
