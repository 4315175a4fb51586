/*
 * Handles API requests for product types, which are entity definitions in the asset, consumable
 * and software_product categories. Every list and lookup query gets a category filter on
 * EntityDefinition.CATEGORY_ID. Allowed-value lookups for the category, parent and fields
 * references are narrowed further. For fields, the filter combines field mappings, field sharing,
 * parent layouts and request input. History search JSON is turned into criteria over the entity's
 * history and history-diff tables. Fetched beans are served from an LRU cache as clones;
 * DataObject conversion and delete are rejected with error 4020, and authorization is relaxed for
 * non-admins only under a "product" parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ProductTypeBean;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.metadata.DynamicTableJoinUtil;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.utils.CommonDO;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.ProductTypeApiUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Category IDs are looked up by name through CustomModuleUtil inside each method and are not kept
 * in fields.
 */
public class ProductTypeHandler extends ModuleHandler {

    public ProductTypeHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void applyEntityScope(SelectQuery query) {
        // The superclass scope is applied first. The category filter below is then merged onto the
        // query's resulting criteria instead of replacing them.
        super.applyEntityScope(query);

        Long assetCategoryID     = CustomModuleUtil.getCategoryId("asset");
        Long consumableCategoryID        = CustomModuleUtil.getCategoryId("consumable");
        Long softwareCategoryID       = CustomModuleUtil.getCategoryId("software_product");

        Criteria criteria = query.getCriteria();

        // Only the asset, consumable and software_product categories define product types here.
        // The asset_subentity and asset_subform categories listed by getSubEntitiesCategoryIds are
        // not part of this scope.
        Criteria scopeCriteria = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), new Long[]{assetCategoryID , consumableCategoryID , softwareCategoryID}, QueryConstants.IN);

        // The criteria were read before this point and are merged with the category filter, so
        // filters already on the query keep applying.
        query.setCriteria(SDPAPIUtil.mergeCriteria(scopeCriteria, criteria));
    }

    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
    }

    protected List<Long> getSubEntitiesCategoryIds() {
        // Returns five category IDs: the three used by applyEntityScope, plus asset_subentity and
        // asset_subform, in the order they are added.
        List<Long> categoryIDs = new ArrayList<>();
        categoryIDs.add(CustomModuleUtil.getCategoryId("asset"));
        categoryIDs.add(CustomModuleUtil.getCategoryId("asset_subentity"));
        categoryIDs.add(CustomModuleUtil.getCategoryId("asset_subform"));
        categoryIDs.add(CustomModuleUtil.getCategoryId("consumable"));
        categoryIDs.add(CustomModuleUtil.getCategoryId("software_product"));
        return categoryIDs;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operationName = apiRequest.convenienceOperationName;

        // Only get_dependencies_count is answered here, through a new ProductTypeApiUtil instance.
        // Every other operation name, including a null one, goes to the superclass.
        if ("get_dependencies_count".equalsIgnoreCase(operationName)) {
            return new ProductTypeApiUtil().getDependenciesCount(apiRequest);
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCriteria, Entity referEntity, Long id, Field referringField, Object referEntityData, Object currentValueInDB,
                                                                 ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria criteria = baseCriteria;
        // A null referring field gives a null name, which fails isValidString. In that case the
        // base criteria come back unchanged and the superclass hook is not called.
        String referringFieldName = referringField == null ? null : referringField.getName();

        if (CommonUtil.isValidString(referringFieldName)) {
            Criteria tempCriteria = null;
            Long assetCategoryID = null;
            Long consumableCategoryID = null;
            Long softwareCategoryID = null;

            switch (referringFieldName) {
                case "category":
                    // This returns early, so the superclass hook at the end is skipped. Category
                    // choices are limited to asset and consumable; software_product is not
                    // offered.
                    assetCategoryID = CustomModuleUtil.getCategoryId("asset");
                    consumableCategoryID = CustomModuleUtil.getCategoryId("consumable");

                    tempCriteria = new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), new Long[]{assetCategoryID, consumableCategoryID}, QueryConstants.IN);
                    criteria = SDPAPIUtil.mergeCriteria(baseCriteria, tempCriteria);
                    return criteria;

                case "parent":
                    // This also returns early. Only component types whose IS_CHILD_ALLOWED is true
                    // can be chosen as a parent.
                    tempCriteria = new Criteria(Column.getColumn("ComponentType", "IS_CHILD_ALLOWED"), true, QueryConstants.EQUAL);
                    criteria = SDPAPIUtil.mergeCriteria(baseCriteria, tempCriteria);
                    return criteria;

                case "fields":
                    Criteria fieldCriteria = null;
                    // A valid id means an existing product type. Its own fields and its parents'
                    // fields are the starting set.
                    if (CommonUtil.isValidLong(id)) {
                        Collection<Long> productTypeIDs = null;

                        // The filter covers the parent IDs plus the type's own ID. For example,
                        // type 42 with parent IDs [7] gives ENTITY_ID IN (7, 42). When
                        // getParentIDs returns a non-empty collection, the id is added to that
                        // same collection object.
                        Collection<Long> parentModuleIDs = ProductTypeEntityUtil.getInstance().getParentIDs(id);
                        if (CommonUtil.isValidCollection(parentModuleIDs)) {
                            productTypeIDs = parentModuleIDs;
                        } else {
                            productTypeIDs = new ArrayList<>();
                        }

                        productTypeIDs.add(id);

                        Criteria entityFieldCriteria = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), productTypeIDs.toArray(new Long[productTypeIDs.size()]), QueryConstants.IN);

                        // The left join goes into the caller's joins list so that the
                        // EntityFieldMapping column used by entityFieldCriteria can be reached.
                        // The caller has to add these joins to the query it builds.
                        Join entityFieldMappingJoin = new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN);
                        joins.add(entityFieldMappingJoin);

                        // With field sharing on, default fields still need a mapping to this type
                        // or a parent. Additional (UDF) fields are matched by category instead of
                        // by mapping.
                        if (CommonUtil.getBooleanValue(AdditionalFieldUtil.getConfig(getCategoryName(), "field_shareable"))) {
                            //included default fields
                            Criteria defaultFieldCriteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), false, QueryConstants.EQUAL);

                            defaultFieldCriteria = entityFieldCriteria.and(defaultFieldCriteria);

                            //included only additional fields belongs to same category
                            Criteria categoryCriteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), ProductTypeEntityUtil.getInstance().getCategoryID(id), QueryConstants.EQUAL);
                            Criteria additionalFieldCriteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL);

                            additionalFieldCriteria = categoryCriteria.and(additionalFieldCriteria);

                            // The result is (mapped AND not UDF) OR (UDF AND in this type's
                            // category). A UDF belonging to another product type in the same
                            // category is therefore offered even without a mapping.
                            fieldCriteria = defaultFieldCriteria.or(additionalFieldCriteria);
                        } else {
                            // Without sharing, only fields mapped to this type or its parents are
                            // offered, whether they are UDFs or not.
                            fieldCriteria = entityFieldCriteria;
                        }
                    } else {
                        // There is no valid id here, for example before the type exists. With
                        // sharing on, every UDF from the three product categories is allowed.
                        // Without sharing, fieldCriteria stays null and only the layout and input
                        // filters below apply.
                        if (CommonUtil.getBooleanValue(AdditionalFieldUtil.getConfig(getCategoryName(), "field_shareable"))) {
                            assetCategoryID = CustomModuleUtil.getCategoryId("asset");
                            consumableCategoryID = CustomModuleUtil.getCategoryId("consumable");
                            softwareCategoryID = CustomModuleUtil.getCategoryId("software_product");

                            //create category/module specific criteria
                            Criteria categoryCriteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), new Long[]{assetCategoryID, consumableCategoryID, softwareCategoryID}, QueryConstants.IN);

                            //It should check/validate only UDF fields
                            Criteria additionalFieldCriteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL);
                            fieldCriteria = categoryCriteria.and(additionalFieldCriteria);
                        }
                    }

                    // Fields already placed on the parent layouts are excluded. That helper
                    // returns null unless the operation is allowed_values with a valid id.
                    Criteria layoutFieldCriteria = getExcludedLayoutFieldsCriteria(baseCriteria, referEntity, id, referringField, referEntityData, currentValueInDB, joins, apiRequest);
                    fieldCriteria = SDPAPIUtil.mergeCriteria(fieldCriteria, layoutFieldCriteria);

                    // Fields named in the request input are then folded in through
                    // ProductTypeApiUtil, after the layout exclusion has been merged.
                    Criteria inputFieldCriteria = ProductTypeApiUtil.getInstance().getIncludedInputFieldsCriteria(baseCriteria, referEntity, id, referringField, referEntityData, currentValueInDB, joins, apiRequest);
                    fieldCriteria = SDPAPIUtil.mergeCriteria(fieldCriteria, inputFieldCriteria);

                    criteria = SDPAPIUtil.mergeCriteria(baseCriteria, fieldCriteria);
                    break;

                default:
                    break;
            }
            // For fields and any other referring field name, the superclass criteria are built
            // from the original base criteria and merged onto the result, so both sets of filters
            // apply.
            tempCriteria = super.modifyCriteriaForReferEntityAllowedValues(baseCriteria, referEntity, id, referringField, referEntityData, currentValueInDB, joins, apiRequest);
            criteria = SDPAPIUtil.mergeCriteria(criteria, tempCriteria);
        }
        return criteria;
    }

    public Long checkAllowedValueAndGetID(com.calvodex.sdpod.v3api.entity.Entity referringEntity, com.calvodex.sdpod.v3api.entity.Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        // A null JSON value means no reference was sent, so null is returned. An empty object is
        // rejected with 4001 naming the field.
        if (thisEntityJSON == null) {
            return null;
        }
        if (thisEntityJSON.length() == 0) {
            throw new SDPAPIException(4001, referringField.getName());
        }
        Field identifierField = EntityFields.getIdentifierField(this.entity);
        // optLong gives 0 when the identifier key is missing or not numeric.
        Long entityId = thisEntityJSON.optLong(identifierField.getName());

        // Both values are compared as strings so that a null current value can be tested. For
        // example, 15 against a stored 15 returns 15 without a query, so an already stored
        // reference stays accepted even if it now falls outside the scope. A missing id gives "0",
        // which never equals "null".
        if (String.valueOf(entityId).equals(String.valueOf(currentValueInDB))) {
            return currentValueInDB;
        }

        try {
            com.adventnet.ds.query.SelectQuery query = this.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, APIContext.getAPIRequest());

            // The same category scope as list queries is applied, so only IDs of asset, consumable
            // or software product types can be returned.
            this.applyEntityScope(query);

            Field field = EntityFields.getIdentifierField(this.entity);
            // The identifier column is inserted at index 0 so that row[0] below holds the ID.
            query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), field.getName()), 0);

            // Joins are added after the criteria and columns are in place, because addMissingJoins
            // scans both to find the tables it needs.
            this.addMissingJoins(query);
            List<Object[]> list = DButilities.getInstance().executeAndGetValueFromDB(query, false);
            // An empty result means the ID is not among the allowed values, which is reported as
            // invalid input for the field.
            if (list.isEmpty()) {
                LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}", new Object[]{referringEntity, referringField, referringEntityId, currentValueInDB});
                throw new SDPAPIException(4001, referringField.getName());
            }
            // Only the first row is read. The ID it holds is returned, whatever the requested ID
            // was.
            Object[] row = list.get(0);
            return (Long) row[0];
        } catch (SDPAPIException apiex) {
            // API errors pass through unchanged. Any other failure is logged and turned into error
            // 4004.
            throw apiex;

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in checkAllowedValueAndGetID", e);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Returns the allowed values using the default lookup; if that fails, builds them from the list response instead.
     */
    @Override
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB, ListInfo listInfo) throws SDPAPIException {
        try {
            // The allowed-values criteria are built first. Search criteria from the list info are
            // ANDed onto them, or used alone when the base is null.
            Criteria criteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, null, currentValueInDB, com.calvodex.sdpod.v3api.APIContext.getAPIRequest(), null);
            if (listInfo != null) {
                Criteria searchCriteria = this.getSearchCriteria(listInfo, null);
                if (searchCriteria != null) {
                    if (criteria == null) {
                        criteria = searchCriteria;
                    } else {
                        criteria = criteria.and(searchCriteria);
                    }
                }
            }

            // A compound criteria is passed to CommonDO.getTableName before the superclass lookup.
            // An exception from any step in this try block switches to the list-based path below.
            if (criteria.getLeftCriteria() != null && criteria.getRightCriteria() != null) {
                CommonDO.getTableName(criteria);
            }
            return super.getAllowedValues(referringEntity, referringField, referringEntityId, params, currentValueInDB, listInfo);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
            String[] fields = getFieldsForAllowedValues();
            AllowedValues allowedValuesList = null;

            APIRequest request = APIContext.getAPIRequest();
            try {
                if (listInfo == null) {
                    // When no list info was passed, a ListInfo built with (1, 100) is used.
                    listInfo = new ListInfo(1, 100);
                }
                // Requested fields are replaced by getFieldsForAllowedValues when none were asked
                // for. They are also replaced for every allowed_values_for_fields request, even if
                // fields were given.
                if (listInfo.getRequiredFields() == null || request.convenienceOperationName.equals("allowed_values_for_fields")) {
                    listInfo.setFieldsRequired(Arrays.asList(fields));
                }

                // This attaches the referring entity, field, ID and current value to the list info
                // so that getList can read them.
                listInfo.setAllowedValuesInfo(referringEntity, referringField, referringEntityId, currentValueInDB);

                allowedValuesList = new com.calvodex.sdpod.v3api.AllowedValues(referringField.getName(), listInfo);
                ListResponse getListResponse = this.getList(listInfo, request);
                JSONObject resp = getListResponse.getResultJSON(EntityOperation.GET);
                // Records are read under the plural name taken from the request's navigation info.
                // If that key is missing, the list stays empty before appendAllowedValues runs.
                String respName = getPluralName(request.navigationInfo);

                if (resp.has(respName)) {
                    JSONArray tempArr = resp.getJSONArray(respName);
                    for (int i = 0; i < tempArr.length(); i++) {
                        // Each record is copied key by key into a map. Nested values are kept as
                        // the JSON objects that opt returns.
                        HashMap<String, Object> tempMap = new HashMap<>();
                        JSONObject tempObj = tempArr.optJSONObject(i);
                        Iterator iterator = tempObj.keySet().iterator();

                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            tempMap.put(key, tempObj.opt(key));
                        }

                        allowedValuesList.add(tempMap);
                    }
                }
                // appendAllowedValues runs after all list records have been added, so whatever it
                // appends follows them.
                this.appendAllowedValues(referringEntity, referringField, allowedValuesList, listInfo);

                return allowedValuesList;
            } catch (Exception exception1) {
                // If the fallback fails as well, the error is logged and reported as 4004.
                LOGGER.log(Level.SEVERE, exception1.getMessage(), exception1);
                throw new SDPAPIException(4004);
            }
        }
    }

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        // The superclass result is cast to ProductTypeBean, which throws ClassCastException for
        // any other bean type. The same object is then filled by populateModuleBeanObject and
        // returned.
        ProductTypeBean productTypeBeanObject = (ProductTypeBean) super.getPartialData(id);
        ProductTypeEntityUtil.getInstance().populateModuleBeanObject(productTypeBeanObject);
        return productTypeBeanObject;
    }

    /**
     * Converting JSON array to Object array
     *
     * @param jsonArray
     * @return formatted Object[]
     */
    private Object[] convertJsonArrayToObjectArray(JSONArray jsonArray) {
        // Each element is unwrapped through BaseType. When the unwrapped value is a JSONObject,
        // its "id" string is stored instead of the object. The result has the same length and
        // order as the input array.
        Object[] objArray = new Object[jsonArray.length()];
        for (int index = 0; index < jsonArray.length(); index++) {
            Object value = BaseType.getBaseType(jsonArray.get(index)).getValue();
            if (value instanceof JSONObject) {
                objArray[index] = ((JSONObject) value).getString("id");
            } else {
                objArray[index] = value;
            }
        }

        return objArray;
    }

    @Override
    public String[] getFieldsForAllowedValues() {
        String[] fields = super.getFieldsForAllowedValues();
        return fields;
    }

    @Override
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        // The search input is validated before any parsing, so badly formed list info fails first.
        validateSearchCriteria(input);
        Criteria historySearchCriteria = null;

        // Without a search rule, only the entity restriction at the end is returned.
        if (input.getSearchRule() != null) {
            JSONArray searchCriteria = new JSONArray();
            // search_criteria can be an array or a single object. A single object is wrapped in a
            // new array so the loop handles both forms.
            Object search = input.getListInfo().get("search_criteria");

            if (search instanceof JSONArray) {
                searchCriteria = (JSONArray) search;
            } else {
                JSONObject jsonObject = (JSONObject) search;
                searchCriteria = new JSONArray();
                searchCriteria.put(jsonObject);
            }


            for (int index = 0; index < searchCriteria.length(); index++) {
                JSONObject jsonObject = searchCriteria.getJSONObject(index);

                String fieldName = jsonObject.getString("field");
                Column column = null;
                String columnName;
                // The field is looked up first in the history columns, which use the history
                // table, and then in the diff columns, which use the diff table. The name "value"
                // is allowed with no column; any other unknown field is rejected with 4001.
                if (historyColumns.get(fieldName) != null) {
                    columnName = historyColumns.get(fieldName);
                    column = new Column(this.entity.getHistoryTable(), columnName);
                } else if (historyDiffColumns.get(fieldName) != null) {
                    columnName = historyDiffColumns.get(fieldName);
                    column = new Column(this.entity.getHistoryDiffTable(), columnName);
                } else {
                    if (!"value".equals(fieldName)) {
                        throw new SDPAPIException(4001, "list_info.search_criteria");
                    }
                    columnName = "VALUE";
                }

                if (columnName != null) {
                    Criteria criteria = null;
                    String condition = jsonObject.getString("condition");
                    Object value = null;
                    int queryConditionValue = 0;

                    // The condition is mapped to the numeric comparison code that is passed to
                    // Criteria. "in" and "between" also read the values array, and any other
                    // condition is rejected with 4001.
                    switch (condition) {
                        case "is":
                            queryConditionValue = 0;
                            break;
                        case "is not":
                            queryConditionValue = 1;
                            break;
                        case "like":
                            queryConditionValue = 2;
                            break;
                        case "contains":
                            queryConditionValue = 12;
                            break;
                        case "in":
                            queryConditionValue = 8;
                            value = convertJsonArrayToObjectArray(jsonObject.getJSONArray("values"));
                            break;
                        case "between":
                            queryConditionValue = 14;
                            value = convertJsonArrayToObjectArray(jsonObject.getJSONArray("values"));
                            break;
                        default:
                            throw new SDPAPIException(4001, "list_info.search_criteria.condition");
                    }

                    /*
                     * if condition is 'in' or 'between', use parsed
                     * 'value' for filter criteria, else use 'value'
                     * property from JSON meta object
                     */
                    if (value == null) {
                        // For is, is not, like and contains, the "by" field still reads the values
                        // array, while every other field takes the single value string.
                        if ("by".equals(fieldName)) {
                            value = convertJsonArrayToObjectArray(jsonObject.getJSONArray("values"));
                        } else {
                            value = jsonObject.getString("value");
                            // A "-1" for site_id, when that field is a history column, is replaced
                            // by null. The comparison is then made against null.
                            if ("-1".equals(value) && historyColumns.get(fieldName) != null && fieldName.equals("site_id")) {
                                value = null;
                            }
                        }
                    }

                    if (column != null) {
                        // "by" always uses IN, whatever the condition, because its value is an
                        // array.
                        if (fieldName.equals("by")) {
                            criteria = new Criteria(column, value, QueryConstants.IN);
                        } else {
                            criteria = new Criteria(column, value, queryConditionValue);
                        }

                        // A new Row of the diff table is built only to check which columns that
                        // table defines.
                        Row historyDiffRow = new Row(this.entity.getHistoryDiffTable());

                        // When the diff table has an encrypted copy of the matched column, the
                        // same value and comparison are ORed in against PREV_ENCRYPTED_VALUE or
                        // CURRENT_ENCRYPTED_VALUE.
                        if (columnName.equals("PREV_VALUE") && historyDiffRow.getColumns().contains("PREV_ENCRYPTED_VALUE")) {
                            Criteria prevEncryptedValueCriteria = new Criteria(Column.getColumn(this.entity.getHistoryDiffTable(), "PREV_ENCRYPTED_VALUE"), value, queryConditionValue);
                            criteria = criteria.or(prevEncryptedValueCriteria);
                        } else if (columnName.equals("CURRENT_VALUE") && historyDiffRow.getColumns().contains("CURRENT_ENCRYPTED_VALUE")) {
                            Criteria newEncryptedValueCriteria = new Criteria(Column.getColumn(this.entity.getHistoryDiffTable(), "CURRENT_ENCRYPTED_VALUE"), value, queryConditionValue);
                            criteria = criteria.or(newEncryptedValueCriteria);
                        }
                    } else {
                        /*
                         * if 'column' is null then concern JSON
                         * object will have only 'value' attribute.
                         * So filter both 'prev_value' and
                         * 'current_value' column in the entity's
                         * history diff table
                         */
                        Criteria prevValCrit = new Criteria(Column.getColumn(this.entity.getHistoryDiffTable(), "PREV_VALUE"), value, queryConditionValue);
                        Criteria currValCrit = new Criteria(Column.getColumn(this.entity.getHistoryDiffTable(), "CURRENT_VALUE"), value, queryConditionValue);
                        Row historyDiffRow = new Row(this.entity.getHistoryDiffTable());

                        // The encrypted columns are added only when the diff table has both of
                        // them. For example, contains "abc" then matches any of the four value
                        // columns.
                        if (historyDiffRow.getColumns().contains("PREV_ENCRYPTED_VALUE") && historyDiffRow.getColumns().contains("CURRENT_ENCRYPTED_VALUE")) {
                            Criteria prevEncryptValCrit = new Criteria(Column.getColumn(this.entity.getHistoryDiffTable(), "PREV_ENCRYPTED_VALUE"), value, queryConditionValue);
                            Criteria currEncryptValCrit = new Criteria(Column.getColumn(this.entity.getHistoryDiffTable(), "CURRENT_ENCRYPTED_VALUE"), value, queryConditionValue);
                            criteria = prevValCrit.or(currValCrit).or(prevEncryptValCrit).or(currEncryptValCrit);
                        } else {
                            criteria = prevValCrit.or(currValCrit);
                        }
                    }

                    // The first criterion starts the expression. Each later one is joined by its
                    // own logical_operator; any other operator value leaves the expression as it
                    // is, and a missing key throws from getString.
                    if (historySearchCriteria == null) {
                        historySearchCriteria = criteria;
                    } else if (jsonObject.getString("logical_operator").equals("and")) {
                        historySearchCriteria = historySearchCriteria.and(criteria);
                    } else if (jsonObject.getString("logical_operator").equals("or")) {
                        historySearchCriteria = historySearchCriteria.or(criteria);
                    }
                }
            }
        }

        // The result is always limited to history rows whose ENTITY is one of the three module
        // names. This filter is merged with the search filter, which is still null when no search
        // rule was given.
        historySearchCriteria = SDPAPIUtil.mergeCriteria(new Criteria(Column.getColumn(this.entity.getHistoryTable(), "ENTITY"), new String[]{"asset_module", "consumable_module", "software_module"}, QueryConstants.IN), historySearchCriteria);
        return historySearchCriteria;
    }

    protected boolean canCopyMediaTypeValue(Row mediaDetailRow, Field referringField, Long referringEntityId) {
        // Media-type values can be copied whatever the row, field or referring entity ID.
        return true;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // Every attempt to turn a request into a DataObject fails with 4020, so any operation that
        // depends on this conversion is rejected for product types.
        throw new SDPAPIException(4020);
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria criteria, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria categoryCriteria = null;
        Long entityID = CommonUtil.getLong(currentValueInDB);

        // When both the referring ID and the current value are valid, choices are limited to the
        // category of the currently stored product type. For example, a stored consumable type
        // only offers consumable types. Otherwise all three categories are allowed.
        if (CommonUtil.isValidLong(referringEntityId) && CommonUtil.isValidLong(entityID)) {
            Long categoryID = ProductTypeEntityUtil.getInstance().getCategoryID(entityID);
            categoryCriteria = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), categoryID, QueryConstants.EQUAL);
        } else {
            Long assetCategoryId = CustomModuleUtil.getCategoryId("asset");
            Long consumableCategoryId = CustomModuleUtil.getCategoryId("consumable");
            Long softwareCategoryId = CustomModuleUtil.getCategoryId("software_product");
            categoryCriteria = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), new Long[]{assetCategoryId, consumableCategoryId, softwareCategoryId}, QueryConstants.IN);
        }
        // The category filter is merged before the superclass call, so the superclass builds its
        // base criteria on top of it.
        criteria = SDPAPIUtil.mergeCriteria(criteria, categoryCriteria);
        return super.getBaseCriteriaForAllowedValues(criteria, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
    }

    @Override
    protected void addJoinForTableAliases(SelectQuery selectQuery, List<String> tables) throws Exception {
        super.addJoinForTableAliases(selectQuery,tables);
    }

    protected void addMissingJoins(SelectQuery selectQuery) throws Exception {
        if (SDPAPIUtil.isDynamicTableJoinAllowed(entity)) {
            // Aliases of tables already in the query are collected. The consumer below skips any
            // table name that matches one of them.
            Set<String> alreadyJoinedTablesAndTableAlias = selectQuery.getTableList().stream().flatMap(table -> Stream.of(table.getTableAlias(), table.getTableAlias())).collect(Collectors.toSet());
            // UDF tables mapped to one of their fields, used to join multi-field columns
            Map<String, Field> udfTableToFields = new HashMap<>();
            // Each UDF table is mapped to the first dynamic field seen for it across all UDF
            // holder fields; putIfAbsent keeps that first field. A join through one field reaches
            // the whole multi-field table.
            for (Field udfHolder: EntityFields.getUDFHolderFields(entity)) {
                for (Field udfField: UDFValueHandler.getDynamicFields(udfHolder).values()) {
                    udfTableToFields.putIfAbsent(udfField.getTableName(), udfField);
                }
            }
            List<String> needToJoinTables = new ArrayList<>();
            // For each referenced table that is not joined yet, a UDF join is tried through its
            // mapped field, and otherwise a multi-field join. If either throws, the name is queued
            // for the alias-based join at the end.
            Consumer<String> addToAddTables = tableName -> {
                // multi-field tables are also treated as tables in selectquery
                // so selectQuery.getTableList() has multi-field tables also
                if (!alreadyJoinedTablesAndTableAlias.contains(tableName))
                    try {
                        // separate check as of now for UDF tables
                        // as it has multi-field columns those linking can't be fetched
                        if(udfTableToFields.containsKey(tableName)) {
                            addJoinToQuery(selectQuery, udfTableToFields.get(tableName));
                        }
                        else {
                            // try to join table as multi-field table
                            DynamicTableJoinUtil.addJoinToSelectQueryUsingTables(selectQuery, entity, Collections.singletonList(tableName));
                        }
                    }
                    // tables that could not be joined above are joined through their aliases
                    catch (Exception ignored) {
                        needToJoinTables.add(tableName);
                    }
            };
            // Have to add the tables to retrieve the multi-fields
            DynamicTableJoinUtil.getColumnTableAliases(selectQuery.getCriteria(), addToAddTables, 0);
            DynamicTableJoinUtil.getColumnTableAliases(selectQuery.getSelectColumns(), addToAddTables);
            // This has to run after both scans, because they are what fill needToJoinTables.
            addJoinForTableAliases(selectQuery, needToJoinTables);
        }
    }

    @Override
    public EntityBeanObject get(Long id) throws Exception {
        // Beans are cached by ID under "all_product_type_cache". On a miss, the DataObject is
        // loaded, a bean is built, and it is stored together with the listed tables.
        EntityBeanObject toRet = (EntityBeanObject) CacheUtil.getFromLRUCache("all_product_type_cache", id);
        if(toRet == null) {
            DataObject dobj = getEntityDO(id);
            toRet = get(id, dobj);
            CacheUtil.addToLRUCache("all_product_type_cache", id, toRet, Arrays.asList("EntityDefinition","CustomPermission", "EntityFieldMapping",
                                            "EntityLayoutMapping", "EntityConfigurations", "SubEntityMapping","LayoutConfig","LayoutSectionMapping","SectionConfig"));
        }
        // A clone is returned instead of the cached instance. The result is null when no bean
        // could be built.
        EntityBeanObject clonedToRet = toRet != null ? (EntityBeanObject) toRet.clone() : null;
        return clonedToRet;
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        // Every delete request for a product type fails with 4020.
        throw new SDPAPIException(4020);
    }

    /**
     * When the default authorization fails, non-admin access through a non-dynamic parent entity
     * is allowed only if that parent is "product".
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
        // When no role check is requested and the request skips authorization, skips basic
        // validation, or is an import, access is granted without calling the superclass check.
        if(!apiRequest.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK)
                && (apiRequest.requestPolicy.skipAuthorization
                || apiRequest.requestPolicy.skipBasicValidation
                || apiRequest.requestPolicy.isImport)) {
            return true;
        }
        boolean isAuthorized = super.isAuthorized(info, definedRoles, bean, apiRequest);
        if(!isAuthorized) {
// for allowed values where navigationInfo is used from parentInfo
            NavigationInfo navigationInfo = info.parentInfo != null ? info.parentInfo : (!info.childOperation ? apiRequest.navigationInfo : null);
            if(navigationInfo != null) {
                Entity parentEntity = navigationInfo.getParentEntity();
                // SDAdmin users, and requests with no parent entity, keep the superclass result. A
                // non-admin under a parent is allowed only when that parent is not dynamic and is
                // named "product"; any dynamic parent leads to denial.
                if(parentEntity != null && !apiRequest.isUserInRole("SDAdmin")) {
                    isAuthorized = false;
                    String parentEntityName = parentEntity.getName();
                    if (!parentEntity.isDynamicEntity()) {
                        isAuthorized = "product".equals(parentEntityName);
                    }
                }
            }
        }
        return isAuthorized;
    }

    protected boolean excludeLink(JSONObject oper) {
        String method = oper.optString("method");
        String name = oper.optString("name");
        // The method field is used when it is non-empty, and the name is used otherwise.
        String method_name = !method.isEmpty() ? method : name;
        try {
            // On a remote server, every link that is not a GET is excluded, and view_history is
            // always excluded.
            if ((ServiceDeskUtil.getInstance().isRemoteServer() && (!EntityOperation.GET.getHttpMethod().equals(method_name) || "view_history".equals(name)))) {
                return true;
            } else if ("view_history".equals(name)) {
                // Elsewhere, view_history is kept only when isValidBoolean accepts the parsed
                // SHOW_PRODUCT_TYPE_HISTORY setting under "asset". A missing setting becomes
                // FALSE.
                String showProductTypeHistory = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_PRODUCT_TYPE_HISTORY", "asset");
                Boolean showHistory = showProductTypeHistory != null ? Boolean.valueOf(showProductTypeHistory) : Boolean.FALSE;
                return CommonUtil.isValidBoolean(showHistory) ? false : true;
            }
            return false;
        } catch (Exception e) {
            // Checked exceptions from the config and server lookups are rethrown as
            // RuntimeException, because this method declares none.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject entityJSON, String operation) {
        JSONArray nonEditableList = super.getNonEditableFields(eid, entityJSON, operation);
        // Only edits of a valid bean add anything here. Other operations return the superclass
        // list unchanged.
        if ("edit".equals(operation) && CommonUtil.isValidEntityBeanObject(entityJSON)) {
            ProductTypeBean productTypeBean = (ProductTypeBean) entityJSON;
            // asset_category and asset_type are locked when the type is a default one, inactive,
            // or not at hierarchy level 2. A bean with no level fetches 0, so those fields are
            // locked too.
            if (CommonUtil.isValidBoolean(productTypeBean.fetchIsDefault(null)) || CommonUtil.isValidBoolean(productTypeBean.fetchInactive(null)) || 2 != productTypeBean.fetchHierarchyLevel(0)) {
                nonEditableList.put("asset_category");
                nonEditableList.put("asset_type");
            }
        }
        return nonEditableList;
    }

    public Criteria getExcludedLayoutFieldsCriteria(Criteria baseCriteria, Entity referEntity, Long id, Field referringField, Object referEntityData, Object currentValueInDB,
                                                    ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria criteria = null;
        // Layout exclusion only applies to allowed_values requests for the fields reference that
        // come with a valid product type ID. In every other case this returns null.
        if (referringField != null && "fields".equals(referringField.getName()) && apiRequest != null && "allowed_values".equals(apiRequest.convenienceOperationName) && CommonUtil.isValidLong(id)) {
            String entityName = CustomModuleUtil.getEntityName(id);
            // The entity name is resolved from the ID and the entity is cast to DynamicEntity,
            // which throws ClassCastException for any other entity type. Its parent layouts are
            // read next.
            DynamicEntity dynamicEntity = (DynamicEntity) Entity.getByName(entityName);
            JSONArray layouts = getParentLayouts(dynamicEntity);
            List<Long> ids = new ArrayList<>();
            List<String> apiNames = new ArrayList<>();

            for (int i = 0, len = layouts.length(); i < len; i++) {
                Layout layout = Layout.parse(layouts.getJSONObject(i));
                List<LayoutField> layoutFields = layout.getFields();
                Iterator<LayoutField> layoutFieldsIterator = layoutFields.iterator();
                while (layoutFieldsIterator.hasNext()) {
                    LayoutField layoutField = layoutFieldsIterator.next();
                    // Layout fields that have a valid ID are excluded by ID. Fields without one
                    // are excluded by name, and fields with neither are ignored.
                    Long layoutFieldID = layoutField.getId();
                    if (CommonUtil.isValidLong(layoutFieldID)) {
                        ids.add(layoutFieldID);
                    } else {
                        String layoutFieldName = layoutField.getName();
                        if (CommonUtil.isValidString(layoutFieldName)) {
                            apiNames.add(layoutFieldName);
                        }
                    }
                }
            }

            // For example, layout fields with IDs 5 and 9 plus one field named "cost" without an
            // ID give COLUMNALIASESID NOT IN (5, 9) AND API_NAME NOT IN ("cost").
            if (CommonUtil.isValidCollection(ids)) {
                criteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), ids.toArray(), QueryConstants.NOT_IN);
            }

            if (CommonUtil.isValidCollection(apiNames)) {
                Criteria apiNameCriteria = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), apiNames.toArray(), QueryConstants.NOT_IN);
                // The ID and name filters are combined with AND. If no layout fields were found,
                // the result stays null.
                criteria = (criteria == null) ? apiNameCriteria : criteria.and(apiNameCriteria);
            }
        }
        return criteria;
    }
}
