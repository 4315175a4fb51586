/*
 * Serves the v3 REST API for asset entities. It extends the dynamic entity handler with
 * asset-specific query building, site scoping, reference-field filtering, metadata shaping, add
 * and edit persistence, delete routing and history handling. Read requests flow through the query
 * hooks (joins, prerequisite tables, scoping, filters) and are then converted to JSON. Writes flow
 * through convertToDO on add and updateDOForEdit on edit, and then into the history hooks, which
 * write AssetHistory, group, diff and sub-history rows. Hooks share state through the request from
 * APIContext and its transient values: getSelectQueryForEntityGet adds delete-only joins whose
 * rows convertToJSON later turns into the transient parentId and loan_id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstant;
import com.calvodex.sdpod.v3api.utils.AssetEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetTableUtil;
import com.calvodex.sdpod.v3api.utils.AssetUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.AssetField;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetDetailApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetFieldUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeEntityUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashMap;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import java.util.Iterator;
import java.util.Map;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.CommonAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.TabResponse;
import com.calvodex.sdpod.v3api.utils.AssetActivityDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetAssociationDO;
import com.calvodex.sdpod.v3api.utils.AssetAssociationUtil;
import com.calvodex.sdpod.v3api.utils.AssetContractAssociationDO;
import com.calvodex.sdpod.v3api.utils.AssetDO;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetEntityDefinitionDO;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.AssetStateDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeDOUtil;
import com.calvodex.sdpod.v3api.utils.ComponentDOUtil;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDOUtil;
import java.util.Collection;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.AssetActivityUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstants;
import com.calvodex.sdpod.v3api.utils.AssetHistoryConstant;
import com.calvodex.sdpod.v3api.utils.AssetHistoryGroupUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryUtil;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryDiffDO;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryMappingDO;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import java.io.File;
import java.util.logging.Level;
import org.json.JSONException;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetCopyUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleDetailUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIUtil;
import java.util.Comparator;
import java.util.HashSet;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import java.util.Collections;
import java.util.LinkedList;

public class AssetHandler extends DynamicEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(AssetHandler.class.getName());
    /**
     * Referred entities whose partial, non-identifier, non-internal fields are offered as child
     * fields by includeChildFields, both in the advanced filter context and in the default
     * context; the department list below is added only in the default context.
     */
    List<String> defaultAssetReferEntities = Arrays.asList(new String[]{"asset_category", "asset_type", "asset_depreciation_detail", "product", "asset_module"});
    List<String> assetReferEntitiesForChildFields = Arrays.asList(new String[]{"department"});
    /**
     * Upper bound on the merged state and owner history built by getStateHistoryDetails; when more
     * entries than this are collected, no data is set on the response and only a fine-level log
     * line is written.
     */
    public static final long MAX_ASSETHISTORY = 100L;

    /**
     * Maps API history field names to AssetHistory columns in the inherited historyColumns map.
     * Keys ending in "_entity" are later resolved by getHistoryJSON into partial objects of a
     * referred entity and renamed, while plain keys such as description are passed through
     * transformHistoryValue.
     */
    public AssetHandler(Entity entity) {
        super(entity);
        historyColumns.put("description", "DESCRIPTION");
        historyColumns.put("operation_identifier", "OPERATION_IDENTIFIER");
        historyColumns.put("asset_operation_source_entity", "SOURCE");
        historyColumns.put("asset_operation_status_entity", "STATUS");
        historyColumns.put("asset_operation_trigger_entity", "TRIGGERED_BY");
        historyColumns.put("asset_operation_data_source_info_entity", "DATASOURCE_INFO_ID");
    }

    /**
     * The module check runs only for a valid request whose license allows the API; in every case
     * the request then continues to the inherited URL validation.
     */
    @Override
    protected void validateURL(APIRequest request) throws Exception {
        if (CommonUtil.isValid(request) && isApiAllowedForCurrentLicense(request)) {
            String entityName = CommonUtil.isValid(AssetAPIRequestUtil.getEntity(request)) ? request.entity.getName() : null;
            if (CommonUtil.isValidString(entityName)) {
                AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance(entityName);
                // Operations on an inactive asset module are rejected
                Boolean isInactive = !CommonUtil.isValidBoolean(assetModuleEntityUtil.isActive(entityName));
                // isInactive is true unless isActive returns a valid true Boolean, so a null
                // result also counts as inactive and raises error 4007; the display name falls
                // back to "Asset" when the module has none.
                if (CommonUtil.isValidBoolean(isInactive)) {
                    throw new SDPAPIException("asset.invalid.add.operation.error", new Object[]{CommonUtil.isValidString(assetModuleEntityUtil.getDisplayName(entityName)) ? assetModuleEntityUtil.getDisplayName(entityName) : "Asset"}, 4007, "module");
                }
            }
        }
        super.validateURL(request);
    }

    /**
     * Adds only the joins that the asset tables need and that the query does not already hold,
     * checked through getTableList so no table is joined twice. When this method adds a join it
     * returns without calling the inherited version; fields needing no special join, and queries
     * with an empty table list, go to the inherited logic. A null field or query leaves the query
     * untouched.
     */
    @Override
    public void addJoinToQuery(SelectQuery selectQuery, Field field) throws Exception {
        if (CommonUtil.isValid(field) && CommonUtil.isValid(selectQuery)) {
            List<Table> tables = selectQuery.getTableList();
            if (CommonUtil.isValidCollection(tables)) {
                Join join = null;
                String fieldName = field.getName();
                switch (fieldName) {
                    // Product depreciation values live on the product definition, so the join goes
                    // from Resources to ComponentDefinition on COMPONENTID instead of on the
                    // resource id.
                    case "product_depreciation":
                        if (!tables.contains(Table.getTable("ComponentDefinition"))) {
                            join = new Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.LEFT_JOIN);
                        }
                        break;
                    default:
                        String tableName = field.getTableName();
                        // Only ResourceAssociation and ResourceOwner get a join here, both from
                        // Resources on RESOURCEID; any other table name leaves join null so the
                        // inherited method handles it.
                        if (CommonUtil.isValidString(tableName) && !tables.contains(Table.getTable(tableName))) {
                            switch (tableName) {
                                case "ResourceAssociation":
                                    join = new Join("Resources", "ResourceAssociation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
                                    break;
                                case "ResourceOwner":
                                    join = new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                }
                if (CommonUtil.isValid(join)) {
                    selectQuery.addJoin(join);
                    return;
                }
            }
            super.addJoinToQuery(selectQuery, field);
        }
    }

    /**
     * Builds the list-view base query from the prerequisite tables followed by the list-view
     * tables. The LinkedHashSet keeps that order and drops names that appear in both lists.
     */
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        Set<String> tableNames = new LinkedHashSet<>();
        tableNames.addAll(AssetTableUtil.getInstance().getPreRequisiteTables(entity.getName()));
        tableNames.addAll(entity.getAllTablesForListView());
        // EntityInstanceAssociation is left out of the base tables; applyEntityScope and
        // getSelectQueryForEntityGet join it through CMDBApiUtil when linked instances are needed.
        tableNames.removeIf(table -> "EntityInstanceAssociation".equals(table));
        SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(new ArrayList<>(tableNames));
        ListInfo listInfo = AssetAPIRequestUtil.getListInfo();
        if (listInfo != null) {
            List<String> fieldsRequired = listInfo.getRequiredFields();
            // is_loaned is derived from the loan period, so both loan dates are needed
            if (CommonUtil.isValidCollection(fieldsRequired) && fieldsRequired.contains("is_loaned")) {
                // The list info from the request is changed in place: for example required fields
                // [name, is_loaned] become [name, is_loaned, loan_start, loan_end]. The query
                // returned is not affected by this block.
                if (!fieldsRequired.contains("loan_start")) {
                    fieldsRequired.add("loan_start");
                }
                if (!fieldsRequired.contains("loan_end")) {
                    fieldsRequired.add("loan_end");
                }
                listInfo.setFieldsRequired(fieldsRequired);
            }
        }
        return query;
    }

    /**
     * Adds a link to the asset this asset is used by, but only when the request user may access
     * that asset, and then lets the scan-data utility add its links to the same array. Checked
     * exceptions are rethrown unchecked.
     */
    protected void addCustomLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList, JSONArray links, String path) {
        try {
            if (CommonUtil.isValidEntityBeanObject(eob)) {
                Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
                AllAssetBean allAssetBean = (AllAssetBean) eob;
                Long usedByAssetID = allAssetBean.fetchUsedByAssetID(null);
                if (CommonUtil.isValidLong(usedByAssetID) && AssetUtil.getInstance().isUserAllowed(userId, usedByAssetID)) {
                    AllAssetBean usedByAssetBean = allAssetBean.fetchUsedByAsset(null);
                    String moduleName = AssetModuleEntityUtil.getInstance().getApiPluralName(usedByAssetBean.getModuleID());
                    // For example, a used-by asset 42 in a module whose plural API name is
                    // "computers" gives href "/computers/42" and link name "asset_42", with the
                    // HTTP method of a GET.
                    String href =  "/" + moduleName  + "/" + usedByAssetID;
                    links.put(apiRequest.er.getLinkAsObject("asset_" + usedByAssetID, href, EntityOperation.GET.getHttpMethod()));
                }
            }
            ScanDataAPIUtil.getInstance().processLinks(apiRequest, links);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true to hide an operation link. The early returns come first, then each later check
     * runs only while nothing has excluded the link yet, so the first rule that matches decides.
     * Exceptions are rethrown unchecked.
     */
    protected boolean excludeLink(JSONObject oper) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        String method = oper.optString("method");
        String name = oper.optString("name");
        // An operation is matched against the excluded remote-control operations by its method
        // when it has one, otherwise by its name.
        String method_name = method.isEmpty() ? name : method;
        boolean is_excluded = false;
        try {
            // Links without a name are never excluded.
            if (!CommonUtil.isValidString(name)) {
                return is_excluded;
            }
            // On a remote server the remote-control operations are hidden, except for the links
            // listed as scan links.
            if (CommonUtil.isValidString(method_name) && ServiceDeskUtil.getInstance().isRemoteServer() && AssetConstant.REMOTE_CONTROL_EXCLUDED_OPERATIONS.contains(method_name) && !AssetConstant.SCAN_LINKS.contains(name)) {
                return true;
            }

            AllAssetBean allAssetBean = AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
            // The aggregate asset_asset entity never offers reconcile, add or copy; the plain
            // asset_asset check comes before the bean-based rules, so those rules need no bean for
            // these names.
            if ("asset_asset".equalsIgnoreCase(apiRequest.entity.getName()) && ("reconcile".equalsIgnoreCase(name) || "add".equalsIgnoreCase(name) || "copy".equalsIgnoreCase(name))) {
                return true;
            }
            // Asset-only links are hidden when the entity's module, or its sub-module when one is
            // set, is not an asset module. This assignment does not check an earlier result, but
            // it is the first rule that can set the flag.
            if (AssetConstant.ASSET_LINKS.contains(name)) {
                DynamicEntity dynEntity = (DynamicEntity) apiRequest.entity;
                Long moduleId = CommonUtil.isValidLong(dynEntity.getSubModuleId()) ? dynEntity.getSubModuleId() : dynEntity.getModuleId();
                is_excluded = !CommonUtil.isValidBoolean(AssetModuleEntityUtil.getInstance().isAsset(moduleId));
            }
            // Attach links are hidden for an asset that is already used by another asset.
            if (!is_excluded && AssetConstant.ATTACH_LINKS.contains(name) && CommonUtil.isValid(allAssetBean)) {
                is_excluded = CommonUtil.isValidLong(allAssetBean.fetchUsedByAssetID(null));
            }
            // Links that need a non-disposed asset are hidden when the asset's state is one of the
            // states excluded for links.
            if (!is_excluded && AssetConstant.NON_DISPOSED_LINKS.contains(name) && CommonUtil.isValid(allAssetBean)) {
                Long stateId = allAssetBean.fetchAssetStateID(null);
                is_excluded = AssetEntityUtil.getInstance().isStateExcludedForLinks(stateId);
            }
            if (!is_excluded && AssetConstant.SITE_LINKS.contains(name)) {
                is_excluded = !ServiceDeskUtil.getInstance().isSiteEnabled();
            }
            if(!is_excluded && AssetConstant.COMPUTER_ONLY_LINKS.contains(name)) {
                is_excluded = !AssetModuleEntityUtil.getInstance().isComputerHierarchy(entity);
            }
            if(!is_excluded && "links_get_ci".equals(name)) {
                is_excluded = !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule");
            }
            // Links tied to the asset's user are hidden when that user is not active; an asset
            // without a user keeps these links.
            if(!is_excluded && AssetConstant.IN_ACTIVE_USER.contains(name) && CommonUtil.isValid(allAssetBean) && CommonUtil.isValidLong(allAssetBean.getUserID())) {
                if (!AssetApiUtil.getInstance().isActiveUser(allAssetBean.getUserID())) {
                        is_excluded = true;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return is_excluded;
    }


	/**
	 * Starts from the inherited allowed-values criteria and, when the request has navigation info,
	 * narrows the candidate Resources by referring field and parent entity. In each branch the
	 * grandparent id is the asset being edited, so it is excluded from its own candidates. The
	 * branches for child_asset and used_by_asset also leave out resources with an unreturned loan.
	 */
	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB,APIRequest apiRequest) throws Exception {
		Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB,apiRequest);
		NavigationInfo navInfo = AssetAPIRequestUtil.getNavigationInfo(apiRequest);
		if (navInfo != null) {
			String parentEntityName = AssetAPIRequestUtil.getParentEntityName(apiRequest);
			String referFieldName = referringField.getName();
			// A child asset to attach must be of the asset type, must not be the asset itself, and
			// must not appear in ResourceAssociation on either side, as a child (RESOURCEID) or as
			// a parent (ASSTTORESOURCEID).
			if ("child_asset".equals(referFieldName) && "asset_attachment".equals(parentEntityName)) {
				Long entityId = navInfo.getGrandParentInfo().getParentId();
				Long assetTypeId = AssetTypeEntityUtil.getInstance().getIDForAsset();
				Criteria assetCriteria = QueryUtil.getCriteria("Resources", "RESOURCETYPEID", assetTypeId);
				assetCriteria = assetCriteria.and(QueryUtil.getCriteria("Resources", "RESOURCEID", entityId, QueryConstants.NOT_EQUAL));
				criteria=SDPAPIUtil.mergeCriteria(criteria,assetCriteria);

				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation", "RESOURCEID"));
				Column associatedColumn = new DerivedColumn("RESOURCEID", associatedQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", associatedColumn, QueryConstants.NOT_IN);
				SelectQuery associatedToQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedToQuery.addSelectColumn(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"));
				Column associatedToColumn = new DerivedColumn("ASSTTORESOURCEID", associatedToQuery);
				Criteria assetAssociatedToCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", associatedToColumn, QueryConstants.NOT_IN);
				criteria = criteria.and(assetAssociatedCriteria).and(assetAssociatedToCriteria);

				SelectQuery usedByAssetQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
				usedByAssetQuery.addSelectColumn(Column.getColumn("LoanResources", "RESOURCEID"));
				// ISRETURNED false marks an unreturned loan, so the NOT IN keeps out every
				// resource that is currently on loan.
				usedByAssetQuery.setCriteria(QueryUtil.getCriteria("LoanResources", "ISRETURNED", false, QueryConstants.EQUAL));
				Criteria usedByAssetCri = QueryUtil.getCriteria("Resources", "RESOURCEID", new DerivedColumn("RESOURCEID", usedByAssetQuery), QueryConstants.NOT_IN);
				criteria = SDPAPIUtil.mergeCriteria(criteria, usedByAssetCri);
			}
			else if ("child_asset".equals(referFieldName) && "component_attachment".equals(parentEntityName)) {
				Long entityId = navInfo.getGrandParentInfo().getParentId();
				Long componentTypeId = AssetTypeEntityUtil.getInstance().getIDForComponent();
				Criteria componentCriteria = QueryUtil.getCriteria("Resources", "RESOURCETYPEID", componentTypeId);
				componentCriteria = componentCriteria.and(QueryUtil.getCriteria("Resources", "RESOURCEID", entityId, QueryConstants.NOT_EQUAL));
				criteria=SDPAPIUtil.mergeCriteria(criteria,componentCriteria);

				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation", "RESOURCEID"));
				associatedQuery.setCriteria(QueryUtil.getCriteria("ResourceAssociation", "ASSTTORESOURCEID", entityId));
				Column associatedColumn = new DerivedColumn("RESOURCEID", associatedQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", associatedColumn, QueryConstants.NOT_IN);
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetAssociatedCriteria);

				SelectQuery usedByAssetQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
				usedByAssetQuery.addSelectColumn(Column.getColumn("LoanResources", "RESOURCEID"));
				usedByAssetQuery.setCriteria(QueryUtil.getCriteria("LoanResources", "ISRETURNED", false, QueryConstants.EQUAL));
				Criteria usedByAssetCri = QueryUtil.getCriteria("Resources", "RESOURCEID", new DerivedColumn("RESOURCEID", usedByAssetQuery), QueryConstants.NOT_IN);
				criteria = SDPAPIUtil.mergeCriteria(criteria, usedByAssetCri);
			}else if("parent_asset".equals(referFieldName)&&"asset_attachment".equals(parentEntityName)){
				Long entityId=navInfo.getGrandParentInfo().getParentId();
				Long assetTypeId=AssetTypeEntityUtil.getInstance().getIDForAsset();
				Criteria assetCriteria = QueryUtil.getCriteria("Resources", "RESOURCETYPEID", assetTypeId);
				assetCriteria = assetCriteria.and(QueryUtil.getCriteria("Resources", "RESOURCEID", entityId, QueryConstants.NOT_EQUAL));
				criteria=SDPAPIUtil.mergeCriteria(criteria,assetCriteria);

				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation", "RESOURCEID"));
				associatedQuery.setCriteria(QueryUtil.getCriteria("ResourceAssociation", "ASSTTORESOURCEID", entityId));
				Column associatedColumn = new DerivedColumn("RESOURCEID", associatedQuery);
				// Passes IN where the child_asset branches pass NOT_IN, so the same subquery
				// shape restricts parent candidates differently.
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", associatedColumn, QueryConstants.IN);
				criteria=SDPAPIUtil.mergeCriteria(criteria,assetAssociatedCriteria);
			}else if("parent_asset".equals(referFieldName)&&"component_attachment".equals(parentEntityName)){
				Long entityId=navInfo.getGrandParentInfo().getParentId();
				Long componentTypeId=AssetTypeEntityUtil.getInstance().getIDForComponent();
				Criteria componentCriteria = QueryUtil.getCriteria("Resources", "RESOURCETYPEID", componentTypeId);
				componentCriteria = componentCriteria.and(QueryUtil.getCriteria("Resources", "RESOURCEID", entityId, QueryConstants.NOT_EQUAL));
				criteria=SDPAPIUtil.mergeCriteria(criteria,componentCriteria);

				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation", "RESOURCEID"));
				associatedQuery.setCriteria(QueryUtil.getCriteria("ResourceAssociation", "ASSTTORESOURCEID", entityId));
				Column associatedColumn = new DerivedColumn("RESOURCEID",associatedQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", associatedColumn, QueryConstants.IN);
				criteria=SDPAPIUtil.mergeCriteria(criteria,assetAssociatedCriteria);
			}else if("child_asset".equals(referFieldName)&&"asset_connection".equals(parentEntityName)){
				Long entityId=navInfo.getGrandParentInfo().getParentId();
				Long assetTypeId=AssetTypeEntityUtil.getInstance().getIDForAsset();
				Criteria assetCriteria = QueryUtil.getCriteria("Resources", "RESOURCETYPEID", assetTypeId);
				assetCriteria = assetCriteria.and(QueryUtil.getCriteria("Resources", "RESOURCEID", entityId, QueryConstants.NOT_EQUAL));
				criteria=SDPAPIUtil.mergeCriteria(criteria,assetCriteria);

				SelectQuery connectedQuery=new SelectQueryImpl(Table.getTable("ResourceConnection"));
				connectedQuery.addSelectColumn(Column.getColumn("ResourceConnection","RESOURCEID"));
				Column connectedColumn = new DerivedColumn("RESOURCEID", connectedQuery);
				Criteria assetConnectedCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", connectedColumn, QueryConstants.NOT_IN);
				SelectQuery connectedToQuery=new SelectQueryImpl(Table.getTable("ResourceConnection"));
				connectedToQuery.addSelectColumn(Column.getColumn("ResourceConnection", "CONNECTEDRESOURCEID"));
				Column connectedToColumn = new DerivedColumn("CONNECTEDRESOURCEID", connectedToQuery);
				Criteria assetConnectedToCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", connectedToColumn, QueryConstants.NOT_IN);
				criteria = criteria.and(assetConnectedCriteria).and(assetConnectedToCriteria);

				SelectQuery usedByAssetQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
				usedByAssetQuery.addSelectColumn(Column.getColumn("LoanResources", "RESOURCEID"));
				usedByAssetQuery.setCriteria(QueryUtil.getCriteria("LoanResources", "ISRETURNED", false, QueryConstants.EQUAL));
				Criteria usedByAssetCri = QueryUtil.getCriteria("Resources", "RESOURCEID", new DerivedColumn("RESOURCEID", usedByAssetQuery), QueryConstants.NOT_IN);
				criteria = SDPAPIUtil.mergeCriteria(criteria, usedByAssetCri);
			} else if("parent_asset".equals(referFieldName)&&"asset_connection".equals(parentEntityName)){
				Long entityId=navInfo.getGrandParentInfo().getParentId();

				SelectQuery connectedQuery=new SelectQueryImpl(Table.getTable("ResourceConnection"));
				connectedQuery.addSelectColumn(Column.getColumn("ResourceConnection","RESOURCEID"));
				connectedQuery.setCriteria(QueryUtil.getCriteria("ResourceConnection","CONNECTEDRESOURCEID",entityId));
				Column connectedColumn=new DerivedColumn("RESOURCEID",connectedQuery);
				Criteria assetConnectedCriteria=QueryUtil.getCriteria("Resources","RESOURCEID",connectedColumn,QueryConstants.IN);

				criteria=SDPAPIUtil.mergeCriteria(criteria,assetConnectedCriteria);
			}
			else if ("used_by_asset".equals(referFieldName)) {

				SelectQuery usedByAssetQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
				usedByAssetQuery.addSelectColumn(Column.getColumn("LoanResources", "RESOURCEID"));
				usedByAssetQuery.setCriteria(QueryUtil.getCriteria("LoanResources", "ISRETURNED", false, QueryConstants.EQUAL));
				Criteria usedByAssetCri = QueryUtil.getCriteria("Resources", "RESOURCEID", new DerivedColumn("RESOURCEID", usedByAssetQuery), QueryConstants.NOT_IN);
				criteria = SDPAPIUtil.mergeCriteria(criteria, usedByAssetCri);

				SelectQuery associatedtoQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedtoQuery.addSelectColumn(Column.getColumn("ResourceAssociation", "RESOURCEID"));
				Column associatedColumn = new DerivedColumn("RESOURCEID", associatedtoQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", associatedColumn, QueryConstants.NOT_IN);
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetAssociatedCriteria);

			}
			else if ("virtual_machine".equals(referFieldName)) {
				SelectQuery vmQuery = new SelectQueryImpl(Table.getTable("Resources"));
				vmQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
				// Both joins go from Resources.RESOURCEID to WORKSTATIONID as left joins, and
				// the null checks below filter on those joined columns.
				vmQuery.addJoin(new Join("Resources", "VMInfo", new String[] { "RESOURCEID" }, new String[] { "WORKSTATIONID" }, Join.LEFT_JOIN));
				vmQuery.addJoin(new Join("Resources", "VMHosts", new String[] { "RESOURCEID" }, new String[] { "WORKSTATIONID" }, Join.LEFT_JOIN));
				// Together the two null checks keep only resources that have no VMInfo row and no
				// VMHosts row, so the candidates are neither guests nor hosts already.
				Criteria vmCriteria = new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"), null, QueryConstants.EQUAL);
				vmCriteria = vmCriteria.and(new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), null, QueryConstants.EQUAL));
				vmQuery.setCriteria(vmCriteria);
				Column vmColumn = new DerivedColumn("RESOURCEID", vmQuery);
				Criteria vmCrit = QueryUtil.getCriteria("Resources", "RESOURCEID", vmColumn, QueryConstants.IN);
				criteria = SDPAPIUtil.mergeCriteria(criteria, vmCrit);
			}
		}
		return criteria;
	}

	/**
	 * Adds asset-specific UI attributes on top of the inherited ones. Processor speed gets the
	 * unit GHz; memory fields get their base unit only in the import context; the three view flags
	 * come from the detail, filter and list view field lists; and fields shown as Percentage get a
	 * progress bar flag.
	 */
	@Override
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest,
			NavigationInfo parentInfo) {
		JSONObject customAttributeObject = super.getCustomAttributesForField(f, includeSubFields, apiRequest, parentInfo);
		if (CommonUtil.isValid(f)) {
			Entity entity = f.getEntity();
			if (CommonUtil.isValid(entity)) {
				String fieldName = f.getName();
				String entityName = entity.getName();
				if("asset_sub_processor".equals(entityName) && "speed".equals(fieldName)) {
					customAttributeObject.put("unit", "GHz");
				}
				if(apiRequest != null && apiRequest.inputData != null  && "import".equals(apiRequest.inputData.getContextParam()) && FieldType.MEMORY.equals(f.getFieldType())) {
					customAttributeObject.put("unit", AssetUtil.getInstance().getBaseUnitForMemoryField(f.getName()));
				}
				customAttributeObject.put("for_detail_view", AssetField.includedForView(f, "for_detail_view", AssetDetailApiUtil.DETAILS_VIEW_FIELDS));
				customAttributeObject.put("for_filter_view", AssetField.includedForView(f, "for_filter_view", AssetFieldUtil.getInstance().getFilterViewFieldList(entity, apiRequest)));
				customAttributeObject.put("for_list_view", AssetField.includedForView(f, "for_list_view", AssetFieldUtil.getInstance().getListViewFieldList(entity, apiRequest)));
				
				if("Percentage".equals(f.getDisplayType())) {
					customAttributeObject.put("show_progress_bar", true);
				}
			}
		}
		return customAttributeObject;
	}

	
	/**
	 * Decides which child fields of a reference field are exposed. In the import context only the
	 * child fields listed for the parent field in CHILD_FIELDS_FOR_IMPORT are included and nothing
	 * falls through. Other contexts fall back to the inherited rule when no branch here returns.
	 */
	@Override
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		if(CommonUtil.isValid(f) && CommonUtil.isValid(childfield)) {
			String contextParam = AssetAPIRequestUtil.getContextParam(inputData);
			if("import".equals(contextParam)) {
				HashMap<String, ArrayList<String>> childEntityFieldsMap = AssetConstant.CHILD_FIELDS_FOR_IMPORT;
				List<String> fields = childEntityFieldsMap.get(f.getName());
				if(fields != null && fields.contains(childfield.getName())) {
					return true;
				}
				return false;
			} else if(f.isCollection() && f.isAddRefEntityEnabled() && !f.isInternal()) {
				if(!childfield.isInternal() && !childfield.isIdentifier()) {
					return true;
				}
			}
			else if ("advanced_filter".equals(contextParam)) {
				//for advanced filter, referring entities contribute their partial fields except media ones
				Entity referEntity = f.getRefEntity();
				if(CommonUtil.isValid(referEntity)) {
					String referEntityName = referEntity.getName();
					if(defaultAssetReferEntities.contains(referEntityName)) {
						return childfield.isPartialField() && !childfield.isIdentifier() && !childfield.isInternal() && !"media".equals(childfield.getRefEntityName());
					}
				}
			} else {
				Entity referEntity = f.getRefEntity();
				if(CommonUtil.isValid(referEntity)) {
					String referEntityName = referEntity.getName();
					// Outside import and advanced filter, department is added to the default
					// referred entities, and only partial, non-identifier, non-internal child
					// fields are included.
					if(defaultAssetReferEntities.contains(referEntityName) || assetReferEntitiesForChildFields.contains(referEntityName)) {
						return childfield.isPartialField() && !childfield.isIdentifier() && !childfield.isInternal();
					}
				}
			}
		}
		return super.includeChildFields(f, childfield, inputData);
	}

	
	/**
	 * When the allowed-values request comes from booked_asset, ten booking-related fields are
	 * appended to the inherited list. For example, an inherited list of length 2 grows to 12, with
	 * "product" at index 2 and "loan_end" at index 11. The request taken from APIContext must not
	 * be null.
	 */
	@Override
	public String[] getFieldsForAllowedValues() {
		String[] fields = super.getFieldsForAllowedValues();
		APIRequest apiRequest = APIContext.getAPIRequest();
		NavigationInfo navInfo = apiRequest.navigationInfo;
		if (navInfo != null) {
			String name = apiRequest.navigationInfo.getParentEntity().getName();
			if ("booked_asset".equals(name)) {
				String[] extraFields = Arrays.copyOf(fields, fields.length + 10);
				extraFields[fields.length] = "product";
				extraFields[fields.length + 1] = "product_type";
				extraFields[fields.length + 2] = "user";
				extraFields[fields.length + 3] = "department";
				extraFields[fields.length + 4] = "site";
				extraFields[fields.length + 5] = "is_loanable";
				extraFields[fields.length + 6] = "barcode";
				extraFields[fields.length + 7] = "org_serial_number";
				extraFields[fields.length + 8] = "loan_start";
				extraFields[fields.length + 9] = "loan_end";
				return extraFields;
			}
		}
		return fields;
	}

	
	/**
	 * Any non-empty child table name gets a column here, with RESOURCEID as the default; only a
	 * null or empty name reaches the inherited method. VMInfo links through HOSTID, and the system
	 * tables link through WORKSTATIONID.
	 */
	@Override
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
		if(CommonUtil.isValidString(childTable)) {
			switch (childTable) {

				case "ResourceCost":
					return "RESOURCEID";
				case "VMInfo":
					return "HOSTID";
				case "SoftwareInfo":
					return "WORKSTATIONID";
				case "SystemInfo":
					return "WORKSTATIONID";
				case "SystemHotFixInfo":
					return "WORKSTATIONID";
				case "MobileAppInfo":
					return "RESOURCEID";
				default:
					return "RESOURCEID";
			}
		}
		return super.getParentColumnName(identifierField, parentTable, childTable);
	}

	/**
	 * Looks up the column in three steps: first the field name, then the referred entity name, and
	 * only when both give nothing, the inherited method. For example "child_assets" maps to
	 * ASSTTORESOURCEID without looking at its referred entity, computer sub-entities map to
	 * WORKSTATIONID, and asset_sub_virtual_machine maps to HOSTID.
	 */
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

		return CommonUtil.isValidString(columnName) ? columnName : super.getReferringColumnName(refField);
	}

	/**
	 * Replaces the inherited scoping: the only restriction applied is the site criteria, and only
	 * when the user has restricted access to Assets.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
		if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
			ServiceDeskUtil.getInstance().addSiteCriteria(query, null, userId);
		}

	}

	/**
	 * Allowed-values queries get the same site restriction as list queries, so a restricted user
	 * cannot pick assets from sites outside their scope.
	 */
	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
		SelectQuery sql = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
		Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
		if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, userId);
		}
		return sql;
	}

	/**
	 * Builds the single-asset query. An id that is not a valid long raises 4001, naming the
	 * identifier field. A personality query is used when the entity defines one; otherwise a query
	 * over the get-operation tables is built.
	 */
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		Long assetID = CommonUtil.getLongValue(id);
		if (!CommonUtil.isValidLong(assetID)) {
			throw new SDPAPIException(4001, EntityFields.getIdentifierField(entity).getName());
		}

		Field field = EntityFields.getIdentifierField(entity);
		String tableName = field.getTableName();
		String personalityName = entity.getPersonalityName();
		String colName = field.getColumnName();
		Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, QueryConstants.EQUAL);
		SelectQuery selectQuery = null;
		if (personalityName != null) {
			selectQuery = QueryConstructor.getForPersonality(personalityName, crit);
		}
		else {
			List<String> allTables = entity.getAllTablesForGetOperation();
			List<String> allTables1 = new ArrayList<>();
			allTables1.addAll(allTables);
			// All tables are left joined so that a missing optional row does not drop the asset.
			// EntityInstanceAssociation is removed from the plain list and joined again through
			// CMDBApiUtil, with its three columns selected.
			allTables1.removeIf(table -> "EntityInstanceAssociation".equals(table));
			boolean[] isLeftJoins = new boolean[allTables1.size()];
			Arrays.fill(isLeftJoins, true);
			selectQuery = QueryConstructor.get(allTables1, isLeftJoins, crit);
			CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(selectQuery, "asset_asset", "Resources", "RESOURCEID");
			selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
		}

		// UDF fields
		List<Field> fields = EntityFields.getUDFHolderFields(entity);
		// Each UDF holder field appends its value table so that custom field values come back in
		// the same query.
		for (Field udfField : fields) {
			UDFValueHandler.appendTableToQuery(selectQuery, udfField, true);
		}

		APIRequest apiRequest = APIContext.getAPIRequest();
		// The delete-only joins below are read back by convertToJSON, which stores the parent
		// association id and the open loan id as transient values on the request.
		if (EntityOperation.DELETE.equals(apiRequest.operation)) {
			// For checking whether the asset has resource associations
			Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), Column.getColumn("ResourceAssociation_delete", "RESOURCEID"), QueryConstants.EQUAL);
			// ResourceAssociation is joined under the alias ResourceAssociation_delete so it does
			// not clash with any ResourceAssociation table already in the query.
			selectQuery.addJoin(new Join("Resources", "Resources", "ResourceAssociation", "ResourceAssociation_delete", cri, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("ResourceAssociation_delete", "*"));

			// For checking whether any unreturned loan exists for the asset
			cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), Column.getColumn("LoanResources", "RESOURCEID"), QueryConstants.EQUAL);		
			// The loan join condition itself requires ISRETURNED false, so only an unreturned loan
			// row comes back; returned loans leave the LoanResources columns null.
			cri=cri.and(new Criteria(Column.getColumn("LoanResources","ISRETURNED"),false,QueryConstants.EQUAL));
			selectQuery.addJoin(new Join("Resources", "LoanResources", cri, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("LoanResources", "LOANRESOURCEID"));
			selectQuery.addSelectColumn(Column.getColumn("LoanResources", "LOANID"));
			selectQuery.addSelectColumn(Column.getColumn("LoanResources", "RESOURCEID"));


		}
		return selectQuery;
	}

	/**
	 * Only delete replaces the system log message, for example "Deleted the assets[Laptop-01]";
	 * other operations keep the inherited entry.
	 */
	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		StringBuffer assetBuffer = new StringBuffer();
		if (EntityOperation.DELETE.equals(operation)) {
			assetBuffer.append("Deleted the assets[" + resultJSON.optString("name") + "]");
			sysLogInfo.put("message", assetBuffer.toString());
		}
		return sysLogInfo;
	}

	/**
	 * For dynamic entities, partial-data queries also get the hierarchy scoping criteria, so
	 * referenced assets are limited the same way as the list views.
	 */
	@Override
	protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired) throws Exception {
		SelectQuery partialSql = super.getSelectQueryForPartialData(referringEntity, referringField, partialFieldsRequired);
		if (entity.isDynamicEntity()) {
			Criteria crit = hierarchyScopingCriteria();
			Criteria origCrit = partialSql.getCriteria();
			partialSql.setCriteria(SDPAPIUtil.mergeCriteria(origCrit, crit));
		}
		return partialSql;
	}

	/**
	 * Appends the asset prerequisite tables to the inherited list; applyEntityScope uses this list
	 * to decide which tables to join from Resources.
	 */
	@Override
	public  List<String> getPreRequisiteTables(String tableName){
		List<String> tableNames = super.getPreRequisiteTables(tableName);
		tableNames.addAll(AssetUtil.getInstance().getPreRequisiteTables(entity));

		return tableNames;
	}

	/**
	 * The inherited handling always runs first. Error 4005 stops here, and any other error during
	 * a delete is kept as the transient issueWhileDeleting for later steps of the request.
	 */
	@Override
	protected void handleError(APIRequest apiRequest, SDPAPIException exception) {
		super.handleError(apiRequest, exception);
		if(exception.getErrorCode() == 4005){
			return;
		}
		if (EntityOperation.DELETE.equals(apiRequest.operation)) {
			apiRequest.setTransientValue("issueWhileDeleting", exception);
		}
	}

	/**
	 * When the request gives no sort field, no sort list and no allowed-values info, a grouped
	 * list is sorted by each group-by column in group order. An explicit sort is left to the
	 * inherited handling alone.
	 */
	@Override
	protected  void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		super.handleSortField(input, query);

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
						SortColumn sortColumn = new SortColumn(column, true, true, true);
						sortColumnList.add(sortColumn);
					}
					query.addSortColumns(sortColumnList);
				}
			}
		}
	}

	/**
	 * The count of the identifier field is both selected and used as a sort column; when
	 * getFunctionalColumn returns nothing, the query is left unchanged.
	 */
	protected void addDefaultMetricColumns(SelectQuery query){
		Column column = getFunctionalColumn(EntityFields.getIdentifierField(entity), "count");
		if(CommonUtil.isValid(column)){
			SortColumn sortColumn =  new SortColumn(column, true, true, true);
			query.addSelectColumn(column);
			query.addSortColumn(sortColumn);
		}
	}

	
	/**
	 * After the inherited propagation, child adds and deletes whose data object holds a
	 * SpaceToAssetMapping row also get space history through a bridge class. The bridge is loaded
	 * by name and created anew on each call.
	 */
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,
			NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj,
			Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
		if (CommonUtil.isValidString(operation) && ("add".equals(operation) || "delete".equals(operation)) && (childDO.containsTable("SpaceToAssetMapping"))) {
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			sdpBridge.addHistoryForChildEntity(operation, desc, childDO);
		}
	}

    
	/**
	 * The operation is not used: the text is whatever the bean holds, which handleOperation sets
	 * before writing the copy history row.
	 */
	protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
		AllAssetBean bean = (AllAssetBean) entityJson;
		return bean.fetchHistoryDescription(null);
	}

	/**
	 * Turns history rows into API JSON. Each row gets its mapped column values, any
	 * ADDITIONAL_INFO keys, a transformed operation name, and a diff array built from the matching
	 * diff rows. User objects and partial entity objects are cached per id in partialDataHolder,
	 * so rows by the same user or for the same entity share one JSON object.
	 */
	@Override
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
		Iterator<Row> iter = dob.getRows(historyTable);
		JSONArray list = new JSONArray();
		Map<String, JSONObject> partialDataHolder = new HashMap<String, JSONObject>();
		String historyFKColumnName = getHistoryFKColumnName();
		while (iter.hasNext()) {
			Row r = iter.next();
			JSONObject row = new JSONObject();
			String operationName = null;
			Map<String, String> historyCols = getHistoryColumns();
			Iterator<String> hisIter = historyCols.keySet().iterator();
			while (hisIter.hasNext()) {
				String hisField = hisIter.next();
				String colName = historyCols.get(hisField);
				Object val = r.get(colName);
				if ("by".equals(hisField)) {
					// With hisField "by", colName comes from the same map entry, so this check
					// holds whenever a "by" mapping exists and the cached-user branch runs.
					if (historyCols.get("by").equals(colName)) {
						long userId = (Long) r.get(historyCols.get("by"));
						if (partialDataHolder.get("user_partial_data" + userId) != null) {
							val = partialDataHolder.get("user_partial_data" + userId);
						} else {
							val = getPartialObjForHistory(dob, historyTable, colName, r,null);
							partialDataHolder.put("user_partial_data" + userId, (JSONObject) val);
						}
					} else {
						val = getPartialObjForHistory(dob, historyTable, colName, r,null);
					}
				} else if (hisField.contains("_entity")) {
					// An "_entity" key names the referred entity; the key is then shortened to its
					// history field name, so for example asset_operation_status_entity becomes the
					// field holding the status object.
					Entity refEntity = APIFrameworkUtil.getRefEntityInHistory(hisField);
					hisField = APIFrameworkUtil.getFieldNameForHistory(hisField);
					val = getPartialObjForHistory(dob, historyTable, colName, r,refEntity);
				} else {
					val = transformHistoryValue(hisField, val);
				}
				if ("operation".equals(hisField)) {
					operationName = (String) val;
				}
				else if ("time".equals(hisField)) {
					val = com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.getDateTimeObject(val);
				}
				// Null values are left out of the row instead of being written as JSON null.
				if (val != null) {
					row.put(hisField, val);
				}
			}
			// Partial fields of the owning entity are read from the same data object by matching
			// the identifier column to the history row's foreign key; the object is added only
			// when at least one partial field was found.
			if (partialFields != null) {
				Long id = (Long) r.get(historyFKColumnName);
				if (partialDataHolder.get(entity.getName() + "_" + id) != null) {
					row.put(entity.getName(), partialDataHolder.get(entity.getName() + "_" + id));
				} else {
					JSONObject tempObj = new JSONObject();
					for (Field pField : partialFields) {
						String pFieldTable = pField.getTableName();
						String pFieldCol = pField.getColumnName();
						Criteria partialDataCriteria = new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), r.get(entity.getHistoryFKCol()), QueryConstants.EQUAL);
						Row pRow = dob.getRow(pFieldTable, partialDataCriteria);
						if (pRow != null) {
							Object tempVal = pRow.get(pFieldCol);
							tempObj.put(pField.getName(), APIFrameworkUtil.convertDataType(tempVal));
						}
					}
					if (tempObj.length() > 0) {
						row.put(entity.getName(), tempObj);
						partialDataHolder.put(entity.getName() + "_" + id, tempObj);
					}
				}

			}
			// ADDITIONAL_INFO is optional: a null or unparsable value throws and is ignored, and
			// parsed keys are copied into the row, replacing any key already set.
			try {
				JSONObject additionalInfo = new JSONObject(r.get("ADDITIONAL_INFO").toString());
				Iterator keys = additionalInfo.keys();
				while (keys.hasNext()) {
					String key = keys.next().toString();
					row.put(key, additionalInfo.get(key));
				}
			} catch (Exception e) {
				//additional info not available for this history
			}
			// The operation name is transformed with the diff rows of this history only, selected
			// by HISTORYID; with no diff data object, null is passed.
			operationName = transformOperationName(operationName, (historyDiffDO == null || historyDiffDO.isEmpty()) ? null : historyDiffDO.getDataObject(hisdiff, new Criteria(Column.getColumn(hisdiff, "HISTORYID"), r.get("HISTORYID"), QueryConstants.EQUAL)));
			row.put("operation", operationName);
			if (historyDiffDO != null && !historyDiffDO.isEmpty()) {
				Iterator<Row> diffiter = historyDiffDO.getRows(hisdiff, r); // this gives you all the diff related to the current history row.
				JSONArray diff = null;
				diff = new JSONArray();
				while (diffiter.hasNext()) {
					Row diffrow = diffiter.next();
					String fieldName = (String) diffrow.get("COLUMNNAME");
					// The display name prefers the entity field's current display value and falls
					// back to the FIELD_DISPLAY_NAME stored on the diff row when the column no
					// longer matches a field.
					Field field = EntityFields.getFieldByName(entity, fieldName);
					String diffOperationName = diffrow.getString("OPERATION");
					String secPKValue = null;
					String fieldDisplayName = diffrow.getString("FIELD_DISPLAY_NAME");
					if (field != null) {
						fieldDisplayName = field.getDisplayValue();
					}

					HashMap<Long, String> subHistoryIDtoSecPK = new HashMap<>();
					// Sub-history mappings link a diff row to sub-entity histories by their
					// secondary key. For operations other than edit, each mapping becomes its own
					// diff entry carrying only sec_pk_value; edits are expanded below from
					// AssetSubHistoryDiff.
					if (historyDiffDO.containsTable("AssetSubHistoryMapping")) {
						Criteria subHistoryMappingcriteria = new Criteria(new Column("AssetSubHistoryMapping", "ASSETHISTORYDIFFID"), diffrow.get("DIFFID"), QueryConstants.EQUAL);
						Iterator<Row> subHistoryMappingIterator = historyDiffDO.getRows("AssetSubHistoryMapping", subHistoryMappingcriteria);
						while (subHistoryMappingIterator.hasNext()) {
							Row subHistoryMappingRow = subHistoryMappingIterator.next();
							Long subHistoryID = subHistoryMappingRow.getLong("ASSETSUBHISTORYID");
							secPKValue = (subHistoryMappingRow.getString("SEC_PK_VALUE") != null) ? subHistoryMappingRow.getString("SEC_PK_VALUE") : "";
							subHistoryIDtoSecPK.put(subHistoryID, secPKValue);
							if (!"edit".equals(diffOperationName)) {
								constructHistoryDiffJSON(fieldName, null, new JSONObject().put("sec_pk_value", secPKValue), diffOperationName, diff, diffrow);
							}
						}
						// For edits, each sub-history diff row is passed to the handler of the
						// field's referred entity; when the field is unknown, the
						// asset_sub_template handler is used.
						if (diffOperationName != null && "edit".equals(diffOperationName) && historyDiffDO.containsTable("AssetSubHistoryDiff") && !subHistoryIDtoSecPK.isEmpty()) { //edit diff 
							Criteria subHistoryDiffCriteria = new Criteria(new Column("AssetSubHistoryDiff", "HISTORYID"), subHistoryIDtoSecPK.keySet().toArray(), QueryConstants.IN);
							Iterator<Row> subHistoryDiffIterator = historyDiffDO.getRows("AssetSubHistoryDiff", subHistoryDiffCriteria);
							while (subHistoryDiffIterator.hasNext()) {
								Row subHistoryDiffRow = subHistoryDiffIterator.next();
								Long subHistoryIDFromRow = subHistoryDiffRow.getLong("HISTORYID"); //fetch individual diff row
								String subFieldName = (String) subHistoryDiffRow.get("COLUMNNAME");
								Object previousValue = subHistoryDiffRow.get("PREV_VALUE");
								Object currentValue = subHistoryDiffRow.get("CURRENT_VALUE");
								String secPKValueFromRow = subHistoryIDtoSecPK.get(subHistoryIDFromRow); // fetch subhistory diff id and compare with the diff row
								String refEntityName = (field != null) ? field.getRefEntityName() : "asset_sub_template";
								Object handlerInstance = (field != null) ? field.getRefEntity().getHandlerInstance() : Entity.getByName("asset_sub_template").getHandlerInstance();
								switch (refEntityName) {
									case "software_installation":
										((SoftwareInfoHandler) handlerInstance).constructHistoryDiffJSON(fieldDisplayName, secPKValueFromRow, subFieldName, previousValue, currentValue, diffOperationName, diff, subHistoryDiffRow);
										break;
									case "service_pack_installation":
										((ServicePackEntityHandler) handlerInstance).constructHistoryDiffJSON(fieldDisplayName, secPKValueFromRow, subFieldName, previousValue, currentValue, diffOperationName, diff, subHistoryDiffRow);
										break;
									case "mobile_application_installation":
										((MobileApplicationInstallationHandler) handlerInstance).constructHistoryDiffJSON(fieldDisplayName, secPKValueFromRow, subFieldName, previousValue, currentValue, diffOperationName, diff, subHistoryDiffRow);
										break;
									default: // asset_sub_template diff constructions goes here (new child entity can be added )
										((AssetSubHandler) handlerInstance).constructHistoryDiffJSON(fieldDisplayName, secPKValueFromRow, subFieldName, previousValue, currentValue, diffOperationName, diff, subHistoryDiffRow);
										break;
								}
							}
						}
						// A diff row without any sub-history mapping, or a data object without the
						// mapping table, is rendered as a plain previous and current value diff.
						if (subHistoryIDtoSecPK.isEmpty()) {
							constructHistoryDiffJSON(fieldName, diffrow.get("PREV_VALUE"), diffrow.get("CURRENT_VALUE"), diffOperationName, diff, diffrow);
						}
					} else {
						Object previousValue = diffrow.get("PREV_VALUE");
						Object currentValue = diffrow.get("CURRENT_VALUE");
						constructHistoryDiffJSON(fieldName, previousValue, currentValue, diffOperationName, diff, diffrow);
					}
				}
				row.put("diff", diff);
			}
			list.put(transformHistoryJson(row, r));
		}
		return list;
	}

	/**
	 * The "by" column resolves to the user object. Any other column resolves to the row of the
	 * referred entity's identifier table that relates to the history row; when no such row exists,
	 * null is returned and the caller omits the field. Partial fields are passed through this
	 * entity's transformer.
	 */
	protected JSONObject getPartialObjForHistory(DataObject dobj, String historyTable, String historyCol, Row historyRow,Entity refEntity) throws Exception {
		JSONObject obj = new JSONObject();
		Map<String, String> historyCols = getHistoryColumns();
		if (historyCols.containsKey("by") && historyCols.get("by").equals(historyCol)) {
			Long userId = (Long) historyRow.get(historyCols.get("by"));
			obj = getUserObject(dobj, userId);
		} else {
			Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
			Row row = dobj.getRow(refEntityIdField.getTableName(), historyRow); // getting table with all the partial data.
			if(row == null){
				return null;
			}
			List<Field> partialFields = EntityFields.getPartialFields(refEntity);
			for (Field field : partialFields) {
				if (field.getTableName() != null) {
					Object val = row.get(field.getColumnName());
					EntityTransformer transformer = entity.getTransformer();

					Object value = transformer.getTransformedValue(field, val, null);
					obj.put(field.getName(), value);
				}

			}
		}
		return obj;
	}

	/**
	 * An unlicensed asset API is still allowed for internal calls while the thread-local
	 * additional info holds a SAMPLE_ENTRIES value.
	 */
	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		Boolean isEnabled=SDPAPIUtil.validateLicenseForEntity("asset");
		if(!isEnabled && apiRequest != null && apiRequest.isInternalCall() && MDHThreadLocal.getAdditionalInfo("SAMPLE_ENTRIES") != null) {
			isEnabled=true;
		}
		return isEnabled;
	}

	/**
	 * Skipping authorization by request policy returns true at once. A user with restricted asset
	 * access is refused any asset they are not allowed to see. The file role checks below then run
	 * even after the inherited check, and can only turn the result into false.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (isAuthorized) {
			Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
			boolean isAssetRestricted = ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId);
			if (isAssetRestricted && eob instanceof AssetBean) {
				Long resourceID = ((AssetBean)eob).fetchID(null);

				if (CommonUtil.isValidLong(resourceID)&& !AssetUtil.getInstance().isUserAllowed(userId, resourceID)) {
					return false;
				}
			}
		}
	String operationName = info.operationName;
		String entityName = apiRequest.entity.getName();
		// An upload needs ModifyInventoryWS, reading an attachment needs ViewInventoryWS, and
		// deleting one needs ModifyInventoryWS or DeleteInventoryWS.
		if (apiRequest.operation == EntityOperation.UPDATE && "upload".equals(operationName) && !apiRequest.isUserInRole("ModifyInventoryWS")) { // checking permission for file upload
				return false;
		}
		if (apiRequest.operation == EntityOperation.GET && "attachment".equals(entityName) && !apiRequest.isUserInRole("ViewInventoryWS")) { // checking permission for file get
				return false;
		}
		if (apiRequest.operation == EntityOperation.DELETE && "attachment".equals(entityName) && !apiRequest.isUserInRole("ModifyInventoryWS") && !apiRequest.isUserInRole("DeleteInventoryWS")) { // checking permission for file delete
				return false;
		}

		return isAuthorized;
	}

	/**
	 * Every allowed-values query for assets gets the technician site restriction on
	 * Resources.SITEID merged into the criteria it is given.
	 */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
		Criteria siteRestrictionCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userId, "Resources", "SITEID");
		toReturn = SDPAPIUtil.mergeCriteria(toReturn, siteRestrictionCriteria);
		return toReturn;
	}

	/**
	 * An empty or missing search string means no search criteria. A search string with the search
	 * index turned off raises 4001. asset_asset uses the inherited search, asset_computer searches
	 * the asset_asset index limited to the "computer" entity, and any other asset entity gets no
	 * search criteria.
	 */
	@Override
	protected Criteria getGlobalSearchCriteria(ListInfo input,SelectQuery query) throws Exception{
		if (input== null || input.getGlobalSearchString() == null || "".equals(input.getGlobalSearchString())){
			return null;
		}
		if(!LuceneIndexUtil.getInstance().isLuceneSearchEnabled()){
			throw new SDPAPIException("Search will be applied only when lucene is enabled", 4001);
		}
		else if(entity.getName().equals("asset_asset")){
			return super.getGlobalSearchCriteria(input, query);
		}
		else if(entity.getName().equals("asset_computer")){
			JSONObject input_data=new JSONObject();
			String [] stringArray = {"computer"};
			input_data.put("entity",stringArray);
			LuceneIndexUtil luceneIndexUtil=LuceneIndexUtil.getInstance();
			List<Long> ids=luceneIndexUtil.search(luceneIndexUtil.getSearchModuleID("asset_asset"),input.getGlobalSearchString(),null,input_data);
        	// For example, index hits 5 and 9 become Resources.RESOURCEID IN (5, 9).
        	return new Criteria(Column.getColumn("Resources", "RESOURCEID"),ids.toArray() , QueryConstants.IN);
		}
		return null;
	}

	/**
	 * Applies the side effects of an asset edit to the data object, using the field diff between
	 * the stored bean and the incoming bean. Steps run in order: name sync, barcode, product, VM
	 * platform, space, site, loans, state and owner rows, associated assets, linked CI instance,
	 * and finally the asset utility's update.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		AssetBean newBean = (AssetBean) apiRequest.inputData.getCurrentBeanObject();
		AssetBean oldBean = (AssetBean) apiRequest.authInfo.oldBean;
		Map<String, FieldDiff> diffMap = EntityBeanUtil.getDiff(oldBean, newBean);
		Long resID = null;
		Long resourceStateId = null;
		Long resourceOwner = null;
		Long resourceDept = null;
		Long productId = null;
		Long entityID = null;

		Long resourceID = getResourceID(dobj);

		Row resourceRow = dobj.getRow("Resources");
		Long newSiteId = newBean.fetchSiteID(null);
		Long oldSiteId = oldBean.fetchSiteID(null);

		productId = (Long) dobj.getRow("Resources").get("COMPONENTID");
		resourceStateId = (Long) dobj.getRow("Resources").get("RESOURCESTATEID");
		entityID = (Long) dobj.getRow("Resources").get("ENTITY_ID");
		resID = resourceID;

		Long taskUserId = ServiceDeskUtil.getInstance().getUserId();
		boolean isComputerHierarchy =  AssetModuleEntityUtil.getInstance().isComputerHierarchy(entityID);
		String convenienceOperationName = CommonAPIRequestUtil.getConvenienceOperationName(apiRequest);

		if (diffMap.containsKey("name") || "modify_type".equals(convenienceOperationName)) {
			String name = (String) resourceRow.get("RESOURCENAME");

			// Computer assets keep their name in SystemInfo.WORKSTATIONNAME as well; when
			// SystemInfo is not in the data object it is fetched by WORKSTATIONID and merged
			// first, so the update is part of the same save.
			if (isComputerHierarchy) {
				Row computerRow = null;
				if(!dobj.containsTable("SystemInfo")){
					DataObject computerObject = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceID, QueryConstants.EQUAL));
					computerRow = computerObject.getFirstRow("SystemInfo");
					dobj.merge(computerObject);
				}
				else{
					computerRow = dobj.getRow("SystemInfo");
				}
				computerRow.set("WORKSTATIONNAME", name);
				dobj.updateRow(computerRow);
			}
			handleRecentItem(apiRequest, newBean);
		}
		// The resource id is stored as a transient for later steps of this request.
		apiRequest.setTransientValue("resId", resID);
		if (diffMap.containsKey("barcode") && dobj.containsTable("Barcodes")) {
			Row barcodeRow = dobj.getRow("Barcodes");
			String barcode = (String) barcodeRow.get("BARCODE");
			Object barcodeId = resourceRow.get("BARCODEID");
			// A barcode newly entered on an asset without BARCODEID links the Barcodes row to
			// Resources; a barcode cleared to empty deletes the Barcodes row.
			if (barcodeId == null && CommonUtil.isValidString(barcode)) {
				resourceRow.set("BARCODEID", barcodeRow.get("BARCODEID"));
				dobj.updateRow(resourceRow);

			}

			if(!CommonUtil.isValidStringValue(barcode))	{
				dobj.deleteRow(dobj.getFirstRow("Barcodes"));
			}
		}

		if (diffMap.get("product") != null) {

			Long newCompID = (Long) resourceRow.get("COMPONENTID");
			// When the new product is a component, the DiscoveryDetails row is removed from the
			// data object.
			if (dobj.containsTable("DiscoveryDetails") && com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isComponent(newCompID)) {
				dobj.deleteRow(dobj.getFirstRow("DiscoveryDetails"));
			}
		}

		if(diffMap.containsKey("vm_platform") && dobj.containsTable("VMHosts") && newBean.isNull("vm_platform")) {
			ScanDataAPIUtil.getInstance().handleVMPlatformUpdate(resourceID);
		}

		if (diffMap != null && diffMap.containsKey("space") && newBean.isNull("space")) {
			if(dobj.containsTable("SpaceToAssetMapping"))
			{
				dobj.deleteRow(dobj.getRow("SpaceToAssetMapping"));
			}
		}
		// SITEID is written when the site was added, removed or changed, for example 3 to null
		// writes null; an unchanged site leaves the column as loaded.
		if ((oldSiteId != null && newSiteId != null && newSiteId.intValue() != oldSiteId.intValue()) || (oldSiteId != null && newSiteId == null) || (oldSiteId == null && newSiteId != null)){

			resourceRow.set("SITEID", newSiteId);
		}

		// Loan changes are skipped when the edit comes from the asset_loan module, which handles
		// the loan itself.
		if(!"asset_loan".equals(apiRequest.getTransientValue("from_module"))) {
			handleAssetLoanChanges(newBean, diffMap, taskUserId);
		}
		
		this.populateStateAndOwnerChanges(dobj, apiRequest);



		handleAssociatedAssetChanges(newBean, oldBean, diffMap, taskUserId);

		// Clearing both linked_instance and linked_entity deletes the asset's
		// EntityInstanceAssociation rows; setting both, when that table is in the data object,
		// updates the association row to the new CI instance.
		if (newBean.has("linked_instance") && newBean.get("linked_instance") == null && newBean.get("linked_entity") == null) {
			Criteria cri = new Criteria(Column.getColumn("EntityInstanceAssociation","INSTANCE_ID"),newBean.getId(),QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("EntityInstanceAssociation","ENTITY_ID"),newBean.getModuleID(),QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(cri);
		} else if (newBean.has("linked_instance") && newBean.has("linked_entity") && newBean.get("linked_instance") != null && newBean.get("linked_entity") != null  && dobj.containsTable("EntityInstanceAssociation")) {
			Object associatedInstanceId = dobj.getFirstValue("Resources", "RESOURCEID");
			Object associatedEntityId = newBean.getJSONObject("module").getLong("id");
			Object instanceId = newBean.getJSONObject("linked_instance").getLong("id");
			Object entityId = newBean.getJSONObject("linked_entity").getLong("id");
			CMDBApiUtil.getInstance().updateEntityInstanceAssociationRow(dobj, instanceId, entityId, associatedInstanceId, associatedEntityId);
		}

		AssetApiUtil assetApiUtil = AssetApiUtil.getInstance();
		assetApiUtil.update(newBean, oldBean, diffMap, dobj, apiRequest);
	}

	/**
	 * Adds state filtering and named filters on top of the inherited criteria. Unless all states
	 * are requested or a search string is present, disposed_assets returns only the disposed
	 * state, and every other filter first gets the excluded-state criteria merged in. So the later
	 * filter branches return that exclusion together with their own criteria.
	 */
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		Criteria criteria = super.getFilterCriteria(sq, input, navigationInfo);
		String filterByName = AssetAPIRequestUtil.getAssetFilterByName(input);
		AssetDOUtil assetDOUtil = AssetDOUtil.getInstance();
		AssetActivityDOUtil assetActivityDOUtil = AssetActivityDOUtil.getInstance();
		if (!"all_states".equals(filterByName) && (input.getGlobalSearchString() == null || "".equals(input.getGlobalSearchString()))) {
			if ("disposed_assets".equals(filterByName)) {
				AssetStateDOUtil assetStateDOUtil = AssetStateDOUtil.getInstance();
				Long disposedResourceStateID = assetStateDOUtil.getResourceStateIDForDisposed();
				return SDPAPIUtil.mergeCriteria(criteria, assetDOUtil.getStateCriteria(disposedResourceStateID));
			}
			else {
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetDOUtil.getExcludeStateCriteria());
			}
		}

		if (CommonUtil.isValid(filterByName)) {
			switch (filterByName) {
				// AutoAssign adds no criteria; it only sets the transient "for" to auto_assign and
				// falls through to the computer filters.
				case "AutoAssign":
					APIRequest apiRequest =APIContext.getAPIRequest();
					apiRequest.setTransientValue("for", "auto_assign");
					break;
				case "depreciated_assets":
					return SDPAPIUtil.mergeCriteria(criteria, assetDOUtil.getDepreciationCalculatedCriteria(Boolean.TRUE));
				case "unaccounted_assets":
					return SDPAPIUtil.mergeCriteria(criteria, assetDOUtil.getDepreciationCalculatedCriteria(Boolean.FALSE));
				// Assets not in any contract need the contract association join; it is added only
				// when isJoinNeeded reports that the query lacks it.
				case "not_in_contract":
					AssetContractAssociationDO assetContractAssociationDO = AssetContractAssociationDO.getInstance();
					List<Join> joins = sq.getJoins();
					if (joins != null) {
						Boolean isJoinNeeded = assetContractAssociationDO.isJoinNeeded(joins);
						if (CommonUtil.isValidBoolean(isJoinNeeded)) {
							Join join = assetContractAssociationDO.getResourceContractAssociationJoin();
							sq.addJoin(join);
						}
					}
					return SDPAPIUtil.mergeCriteria(criteria, assetContractAssociationDO.getExcludeResourceCriteria());
			}
			boolean isComputerHierarchy = AssetModuleEntityUtil.getInstance().isComputerHierarchy(entity);
			// The scan filters combine their own criteria with the scan-enabled states, so assets
			// in other states never show up as failed or unscanned.
			if (isComputerHierarchy) {
				Criteria scanStateCriteria = assetDOUtil.getStateCriteria(AssetStateDOUtil.getInstance().getScanEnabledStates());
				switch (filterByName) {
					case "computer_failed_scan":
						Criteria failedScanCriteria = assetActivityDOUtil.getComputerFailedScanCriteria();
						return SDPAPIUtil.mergeCriteria(criteria, failedScanCriteria.and(scanStateCriteria));
					case "computer_unscanned":
						String filterByDays = AssetAPIRequestUtil.getAssetFilterByDays(input);
						Criteria unScannedCriteria = assetActivityDOUtil.getComputerUnscannedCriteria(filterByDays);
						return SDPAPIUtil.mergeCriteria(criteria, unScannedCriteria.and(scanStateCriteria));
					case "ws_for_unknown_processors":
						// Computers without any processor row: ProcessorInfo is left joined and
						// only rows with no match are kept.
						if (!sq.getTableList().contains(Table.getTable("ProcessorInfo"))) {
							sq.addJoin(new Join("SystemInfo", "ProcessorInfo", new String[] {"WORKSTATIONID"}, new String[] {"WORKSTATIONID"}, Join.LEFT_JOIN));
						}
						Criteria filterCriteria = new Criteria(Column.getColumn("ProcessorInfo", "WORKSTATIONID"), null, QueryConstants.EQUAL);
						return SDPAPIUtil.mergeCriteria(criteria, filterCriteria);
					case "vm_server_type":
						Long filterId = AssetAPIRequestUtil.getAssetFilterByID(input);
						if (CommonUtil.isValidLong(filterId)) {
							if (!sq.getTableList().contains(Table.getTable("VMHosts", "VMHosts"))) {
								sq.addJoin(new Join("SystemInfo", "VMHosts", new String[] {"WORKSTATIONID"}, new String[] {"WORKSTATIONID"}, Join.LEFT_JOIN));
							}
							Criteria vmfilterCriteria = new Criteria(Column.getColumn("VMHosts", "SERVERTYPEID"), filterId, QueryConstants.EQUAL);
							return SDPAPIUtil.mergeCriteria(criteria, vmfilterCriteria);
						}
						// An invalid filter id ends the switch, and the criteria without the VM
						// filter is returned.
						break;
				}
			}
		}
		return criteria;
	}

	/**
	 * On delete, the first rows of the aliased association join and the loan join added by
	 * getSelectQueryForEntityGet are read. ASSTTORESOURCEID becomes the transient parentId and
	 * LOANID becomes loan_id, before the inherited conversion runs.
	 */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		if (apiRequest.operation == EntityOperation.DELETE) {
			Row resourceAssociationRow;
			if (dobj.containsTable("ResourceAssociation_delete")) {
				resourceAssociationRow = dobj.getFirstRow("ResourceAssociation_delete");
				if (resourceAssociationRow != null) {
					apiRequest.setTransientValue("parentId", resourceAssociationRow.get("ASSTTORESOURCEID"));
				}
			}
			Row loanRow;
			if (dobj.containsTable("LoanResources")) {
				loanRow = dobj.getFirstRow("LoanResources");
				if (loanRow != null) {
					apiRequest.setTransientValue("loan_id", loanRow.get("LOANID"));
				}
			}
		}
		return super.convertToJSON(apiRequest, dobj);
	}

	/**
	 * Narrows the allowed values of asset reference fields on top of the inherited criteria. Each
	 * case returns its merged criteria; site and vm_host break and return the base criteria when
	 * they have nothing to add.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		if(referringField != null) {
			Criteria criteria =null;
			String referringFieldName = referringField.getName();
			if (CommonUtil.isValidString(referringFieldName)) {
				ComponentTypeDOUtil componentTypeDOUtil = ComponentTypeDOUtil.getInstance();
				switch (referringFieldName) {
					case "product":
						Long moduleID = AssetAPIRequestUtil.getModuleID(apiRequest);
						ComponentDOUtil componentDOUtil = ComponentDOUtil.getInstance();
						// A product list specific to the module is used when the module yields
						// one; otherwise products of the asset category are offered.
						criteria = componentDOUtil.getCriteriaForAsset(moduleID);
						if (CommonUtil.isValid(criteria))
							return SDPAPIUtil.mergeCriteria(baseCrit, criteria);
						criteria = componentTypeDOUtil.getCriteriaForAssetCategory();
						return SDPAPIUtil.mergeCriteria(baseCrit, criteria);
					case "module":
					case "product_type":
						AssetEntityDefinitionDO assetEntityDefinitionDO = AssetEntityDefinitionDO.getInstance();
						criteria = componentTypeDOUtil.getCriteriaForAssetCategory();
						String contextParam = AssetAPIRequestUtil.getContextParam(apiRequest);
						if ("computer_failed_scan".equals(contextParam) || "computer_unscanned".equals(contextParam)) {
							Collection<Long> computerModuleIDs = AssetModuleEntityUtil.getInstance().getComputerHierarchyIDs();
							criteria = SDPAPIUtil.mergeCriteria(criteria, assetEntityDefinitionDO.getCriteria(computerModuleIDs));
						} else if("snmp".equals(contextParam)) {
							criteria = SDPAPIUtil.mergeCriteria(criteria, componentTypeDOUtil.getCriteriaForITAsset());
							Collection<Long> ciscoIPPhoneModuleIDs = AssetModuleEntityUtil.getInstance().getCiscoIPPhoneHierarchyIDs();
							Collection<Long> computerModuleIDs = AssetModuleEntityUtil.getInstance().getComputerHierarchyIDs();
							Collection<Long> mobileDeviceModuleIDs = AssetModuleEntityUtil.getInstance().getMobileDeviceHierarchyIDs();
							ArrayList<Long> excludedModuleIDs = new ArrayList<>();
							excludedModuleIDs.addAll(ciscoIPPhoneModuleIDs);
							excludedModuleIDs.addAll(computerModuleIDs);
							excludedModuleIDs.addAll(mobileDeviceModuleIDs);
							criteria = SDPAPIUtil.mergeCriteria(criteria, assetEntityDefinitionDO.getExcludeCriteria(excludedModuleIDs));
						}
						return SDPAPIUtil.mergeCriteria(baseCrit, criteria);
					case "used_by_asset":
						AssetDOUtil assetDOUtil = AssetDOUtil.getInstance();
						criteria = SDPAPIUtil.mergeCriteria(criteria, assetDOUtil.getCriteriaForAsset());
						// When editing an existing asset, the asset itself and its current used-by
						// asset are excluded; for example, editing asset 10 that is used by asset
						// 7 excludes ids 10 and 7.
						if (CommonUtil.isValidLong(id)) {
							Long usedByAssetID = CommonUtil.getLong(currentValueInDB);
							if (CommonUtil.isValidLong(usedByAssetID)) {
								criteria = SDPAPIUtil.mergeCriteria(criteria, assetDOUtil.getExcludeCriteria(new Long[] { id, usedByAssetID }));
							} else {
								criteria = SDPAPIUtil.mergeCriteria(criteria, assetDOUtil.getExcludeCriteria(id));
							}
							if (CommonUtil.isValidBoolean(AssetAPIRequestUtil.isAsset(entity))) {
								AssetAssociationUtil assetAssociationUtil = AssetAssociationUtil.getInstance();
								Criteria excludeCriteria = assetAssociationUtil.getExcludeChildCriteria();
								if (CommonUtil.isValid(excludeCriteria)) {
									criteria = SDPAPIUtil.mergeCriteria(criteria, excludeCriteria);
									if (joins != null) {
										AssetAssociationDO assetAssociationDO = AssetAssociationDO.getInstance();
										Boolean isJoinNeeded = assetAssociationDO.isJoinNeeded(joins);
										if(CommonUtil.isValidBoolean(isJoinNeeded)) {
											Join join = assetAssociationDO.getResourceAssociationChildJoin();
											joins.add(join);
										}
									}
								}
							}
							// The assets this asset is attached to as a child are merged with
							// mergeCriteria's third argument set to false, unlike every other
							// merge here.
							SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
							associatedQuery.setCriteria(new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEID"), id, QueryConstants.EQUAL));
							associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"));

							Column associatedColumn = new DerivedColumn("RESOURCEID", associatedQuery);
							Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", associatedColumn, QueryConstants.IN);
					
							criteria = SDPAPIUtil.mergeCriteria(criteria, assetAssociatedCriteria, false);
						}
						// Disposed and expired assets, and assets owned by users whose status is
						// RESIGNED in the current helpdesk, are never offered as the used-by
						// asset.
						Criteria expiredAndDisposedCri = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), AssetStateDOUtil.getInstance().getResourceStateIDsForDisposedAndExpired().toArray(), QueryConstants.NOT_IN);
						criteria = SDPAPIUtil.mergeCriteria(criteria, expiredAndDisposedCri);
						SelectQuery inActiveUserQuery = new SelectQueryImpl(Table.getTable("ResourceOwner"));
						inActiveUserQuery.addJoin(new Join("ResourceOwner", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
						inActiveUserQuery.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
						Criteria inActiveUserSubCriteria = QueryUtil.getCriteria("PortalUsers", "STATUS", "RESIGNED", QueryConstants.EQUAL);
						inActiveUserSubCriteria = inActiveUserSubCriteria.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
						inActiveUserQuery.setCriteria(inActiveUserSubCriteria);
						Column inActiveUserColumn = new DerivedColumn("RESOURCEID", inActiveUserQuery);
						Criteria inActiveUserCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", inActiveUserColumn, QueryConstants.NOT_IN);
						criteria = SDPAPIUtil.mergeCriteria(criteria, inActiveUserCriteria);
	
						return SDPAPIUtil.mergeCriteria(baseCrit, criteria);
					case "asset_type":
						AssetTypeDOUtil doUtil = AssetTypeDOUtil.getInstance();
						return SDPAPIUtil.mergeCriteria(baseCrit, doUtil.getCriteriaForAssetCategory());
					case "site":
						// Sites are limited to those mapped to the logged-in technician; no
						// mapping criteria leaves the base criteria as it is.
						criteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(MDHThreadLocal.getUserId(), "SiteDefinition", "SITEID");
						if (criteria != null) 
							return SDPAPIUtil.mergeCriteria(baseCrit, criteria);
						break;
					case "vm_host":
						if (CommonUtil.isValidLong(id)) {
							criteria = AssetDO.getInstance().getCriteria(QueryConstants.NOT_EQUAL,id);
							return SDPAPIUtil.mergeCriteria(baseCrit, criteria);
							
						}
						break;
				}
			}
		}
		return baseCrit;
	}

	/**
	 * Obtains entity details and updates the individual user recently accessed items.
	 *
	 * @param apiRequest APIRequest object
	 * @param ebo EntityBeanObject of the asset
	 * @throws Exception When the recent items update is not successful.
	 */
	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
		// The bean must hold a name and a module object with api_plural_name. For example, module
		// "computers" and id 15 give "ui/asset?module=computers&entity_id=15&mode=get".
		Long entityId = ebo.getId();
		String title = ebo.getString("name");
		String module = "Asset";
		String image = null;
		String url = "ui/asset?module=" + ebo.getJSONObject("module").getString("api_plural_name") + "&entity_id=" + entityId.toString() + "&mode=get";
		Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
		ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId, module, userId, url, title, image);
	}

	/**
	 * Removes the "Asset" recent item for the user taken from the API context.
	 */
	@Override
	public void deleteRecentItems(Long id, Entity entity) throws Exception {
		String module = "Asset";
		ServiceDeskUtil.getInstance().deleteRecentItems(id, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), module);
	}

	// Keeps only the diffs of non-identifier fields configured for asset history.
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		// Each diff is checked against the history diff fields of the closest template of this
		// entity; identifier fields are always dropped.
		List<FieldDiff> historyDiffValues=super.getDiff(olddo, newdo);
		List<FieldDiff> removeFields=new ArrayList<>();
			for(FieldDiff diff:historyDiffValues) {
				String fieldName = diff.getFieldOrColName();
				Field field=EntityFields.getFieldByName(entity, fieldName);
				String apiName=entity.getName();
				String templateApiName=AssetModuleEntityUtil.getInstance().getApiNameOfClosestTemplate(apiName,null);
				Set<String> fieldList=AssetHistoryDiffUtil.getInstance().getHistoryDiffFields(templateApiName);
				if(!field.isIdentifier() && AssetField.isHistoryDiffNeeded(field, fieldList)) {
					continue;
				}
				removeFields.add(diff);
			}
			// Rejected diffs are collected first and removed after the loop, because removing
			// during the for-each would break the iteration.
			historyDiffValues.removeAll(removeFields);
		return historyDiffValues;
	}

	/**
	 * When tabs or links are included, the response is wrapped in a TabResponse before the
	 * inherited get runs, and tabs are computed first. After the get, is_loaned is set true when
	 * either loan date is present; for example, a loan start with no loan end still counts as
	 * loaned.
	 */
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		if (apiRequest.inputData.isKeyInInclude("tabs")) {
			try {
				JSONArray tabsArray = AssetDetailApiUtil.getInstance().getTabsForDetailsView(apiRequest); 
				TabResponse tabResponse = new TabResponse(apiRequest, apiRequest.er);
				tabResponse.setTabs(tabsArray);
				apiRequest.er=tabResponse;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		if (apiRequest.inputData.isKeyInInclude("links") && !apiRequest.inputData.isKeyInInclude("tabs")) {
			TabResponse linkResponse = new TabResponse(apiRequest, apiRequest.er);
			apiRequest.er=linkResponse;
		}
		APIResult result = super.getEntity(id,apiRequest);
		AllAssetBean beanObject = AssetAPIRequestUtil.getResultData(result);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			Boolean isLoaned=CommonUtil.isValid(beanObject.getLoanStart()) || CommonUtil.isValid(beanObject.getLoanEnd());
			beanObject.setIsLoaned(isLoaned);
		}
		return new APIResult(result.er);
	}

    /**
     * Filters the fields shown in meta info by the context parameter. Internal fields are always
     * hidden. import, advanced_filter, reports and udf_refer_entity_fields apply their own rules,
     * and history decides outright. The linked CI fields are checked last before the inherited
     * rule.
     */
    @Override
    protected boolean includeFieldInMetainfo(Field field,InputData inputData, NavigationInfo parentInfo){
        if(CommonUtil.isValid(field)) {

            if (field.isInternal()) {
                return false;
            }
            
        	String context = AssetAPIRequestUtil.getContextParam(inputData);
            // Import hides read-only fields, fields without a display key, non-dynamic booleans,
            // and network adapters of mobile devices; child fields listed for import are always
            // shown.
            if ("import".equals(context)) {
                if (field.isReadOnly()) {
                    return false;
                }
                if (field.getDisplayKey() == null) {
                    return false;
                }
                if(FieldType.BOOLEAN.equals(field.getFieldType()) && !field.isDynamicField()){
                    return false;
                }
                if (entity!=null && "asset_mobile_devices".equalsIgnoreCase(entity.getName()) && "network_adapters".equalsIgnoreCase(field.getName())) {
                    return false;
                }
                HashMap<String, List> childEntityFieldsMap = AssetApiUtil.getInstance().getChildFieldsForImport();
                if(childEntityFieldsMap.containsKey(field.getName())) {
                    return true;
                }
            }else if("advanced_filter".equals(context)) {

                if(AssetConstant.FIELDS_NOT_NEEDED_IN_ADVANCED_FILTER.contains(field.getName())){
                    return false;
                }
                if(field.isUDFFieldHolder()){
                    return true;
                }

                if(field.isAddRefEntityEnabled() && field.isCollection()){
                    return true;
                }
                if(field.isIdentifier() || field.isDummyColumn() || field.isEncrypted()){
                    return false;
                }
                // In advanced filter, a field that is not searchable is shown only when it is a
                // date, datetime, double or memory field, so it can be filtered by range.
                if(!field.isSearchableColumn()){
                    return FieldType.DATE.equals(field.getFieldType()) || FieldType.DATETIME.equals(field.getFieldType()) || FieldType.DOUBLE.equals(field.getFieldType()) || FieldType.MEMORY.equals(field.getFieldType());
                }

            }else if("history".equals(context)){
                return AssetField.includedForView(field, "for_list_view", AssetFieldUtil.getInstance().getListViewFieldList(entity, AssetAPIRequestUtil.getAPIRequest())) || AssetField.includedForView(field, "for_detail_view", AssetDetailApiUtil.DETAILS_VIEW_FIELDS);
            }else if("reports".equalsIgnoreCase(context)){
                if (field.getDisplayKey() == null) {
                    return false;
                }
                if (field.isCollection()) {
                    return false;
                }
                if (field.isIdentifier()) {
                    return false;
                }
                if(AssetConstant.FIELDS_NOT_NEEDED_IN_REPORTS.contains(field.getName())){
                    return false;
                }
            }else if("udf_refer_entity_fields".equalsIgnoreCase(context)){
                // In this context only the fields in ASSET_UDF_REQUIRED_FIELDS are shown, and
                // nothing falls through.
                ArrayList REQUIRED_FIELDS = AssetConstants.ASSET_UDF_REQUIRED_FIELDS;
                String fieldName = field.getName();
                if(REQUIRED_FIELDS.contains(fieldName)){
                    return true;
                }
                return false;
            }
			else if (field.isCollection() && field.isAddRefEntityEnabled()) {
                return true;
            }


            String fieldName = field.getName();
            // Linked CI fields need the ViewAssociatedCI role, a license other than Professional,
            // and the CMDB module; an error during these checks is logged and hides the field.
            if((fieldName.equals("linked_instance")||fieldName.equals("linked_entity"))){
                try {

                    Boolean isLinkedInstancesAllowed = (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedCI")) && !ServiceDeskUtil.getInstance().getLicenseType().equals("Professional") && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule");
                    if(!isLinkedInstancesAllowed) {
                        return false;
                    }
                } catch(Exception e){
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    return false;
                }
            }
        }
        return super.includeFieldInMetainfo(field,inputData,parentInfo);
    }

    /**
     * Attachments are collected before the rows are deleted, and a failure there is only logged so
     * the delete still goes ahead. A personality entity deletes its rows through the data object
     * and updates it; otherwise the Resources row is deleted by id, UDF data is removed and a
     * system log is written. Cache, HTML content, recent items and CI associations are then
     * cleaned in every case.
     */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {

        Field idField = EntityFields.getIdentifierField(entity);
        Long id = apiRequest.inputData.getCurrentEntityID();

        ArrayList<Long> htmlAttachments = new ArrayList<>();
        ArrayList<File> historyAttachments = new ArrayList<>();

        try {
            // get the attachment before deleting
            getAttachmentstoDelete(htmlAttachments, historyAttachments);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        if (entity.getPersonalityName() != null) {
            List<String> tableNames = entityDO.getTableNames();
            for(String table: tableNames){
                Row rowToBeDeleted = entityDO.getRow(table);
                if(rowToBeDeleted != null){
                    entityDO.deleteRow(rowToBeDeleted);
                }
            }
            ResourcesUtil.getInstance().update(entityDO);
        }
        else {
            new Row(idField.getTableName());
            Criteria cri = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), new Long[]{id}, QueryConstants.IN);
            ResourcesUtil.getInstance().delete(cri);

            UDFValueHandler.deleteUDFData(entity, id);

            populateSystemLog(entityJSON, EntityOperation.DELETE);
        }
        if (entity.isCacheable()) {
            ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, entityJSON, id, EntityOperation.DELETE); // to support the cachable entity to remove from cache
        }

        deleteHTMLContent(id, apiRequest, htmlAttachments);

        this.deleteRecentItems(id, entity);

        Long[] temp = new Long[]{id};
        CMDBApiUtil.getInstance().deleteEntityInstanceAssociation(temp, CustomModuleUtil.getEntityID(entity.getName()), false);
    }

    /**
     * Only delete writes a system log entry for assets; other operations write none from here.
     */
    @Override
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldOrColDiff) {
        if(operation.equals(EntityOperation.DELETE)) {
            super.populateSystemLog(resultJSON, operation, fieldOrColDiff);
        }
    }

    /**
     * Generated values are filled on a temporary data object so the history row has its generated
     * columns before being grouped. The row joins the group already recorded on the request, or a
     * group row from fillHistoryGroupRow. The asset history details, with GROUP_ID, replace the
     * additional info given to the inherited fill.
     */
    @Override
    protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalinfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();

        // Fill the generated values of the history row
        DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
        tempDO.addRow(r);
        tempDO = DataAccessUtil.getInstance().fillGeneratedValues(tempDO);

        Long historyGroupId = AssetHistoryGroupUtil.getInstance().getGroupID(apiRequest);
        Row groupRow = new Row("AssetHistoryGroup");
        if (historyGroupId != null) {
            groupRow.set("HISTORYID", historyGroupId);
        } else {
            groupRow = fillHistoryGroupRow(r, apiRequest, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalinfo);
        }

        JSONObject assetHistoryDetails = AssetHistoryUtil.getInstance().getAssetHistoryDetail(apiRequest, additionalinfo);
        assetHistoryDetails.put("GROUP_ID", groupRow.get("HISTORYID"));

        super.fillHistoryRow(r, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, assetHistoryDetails);
    }

    /**
     * Sub-history diffs are written elsewhere, so this method stops when the module is a
     * sub-history entity. Fields listed in ASSET_HISTORY_FIELDS get no diff. With a parent field
     * on the request, only the first identifier diff is written, under the parent field, and the
     * loop stops there; otherwise every remaining field gets a diff row.
     */
    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        APIRequest apiReq = APIContext.getAPIRequest();
        SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(entityObj.getName());
        if(CommonUtil.isValidCollection(historyDiffValues)) {
            if(AssetHistoryDiffUtil.getInstance().isSubHistoryDiff(moduleDetail, entityObj)) { // returns on detecting the sub_history_diff
                return;
            }
            Field parent_field = CommonAPIRequestUtil.getParentField(apiReq);
            for (FieldDiff fieldDiff : historyDiffValues) {
                Field field = AssetHistoryUtil.getInstance().getField(entityObj, fieldDiff);
                if(CommonUtil.isValid(field) && !AssetHistoryConstant.ASSET_HISTORY_FIELDS.contains(field.getName())) {
                    if(newDO.containsTable("AssetHistory")){
                        AssetHistoryUtil.getInstance().fillHistoryFilter(newDO.getFirstRow("AssetHistory"), field);
                    }

                    if (CommonUtil.isValid(parent_field)) {
                        if (field.isIdentifier()) {
                            AssetHistoryDiffUtil.getInstance().getAssetHistoryDiff(historyRow, apiReq, newDO, parent_field, entity.getHistoryDiffTable(), fieldDiff.getOldValue(), fieldDiff.getNewValue());
                            break;
                        }
                    } else {
                        AssetHistoryDiffUtil.getInstance().getAssetHistoryDiff(historyRow, apiReq, newDO, field, entity.getHistoryDiffTable(), fieldDiff.getOldValue(), fieldDiff.getNewValue());
                    }
                }
            }
        }
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        Long userId = APIContext.getLoggedInUserId();
        String hisdiff = entity.getHistoryDiffTable();
        List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
        // Diffs are computed for every operation except delete, when this entity or the navigation
        // parent keeps history.
        if(!operation.equals("delete") && (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded()))) {
            historyDiffValues = getDiff(olddo, newdo);
            getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
        }
        if (entity.isHistoryNeeded() && newdo != null) {
            Row row = null;
            Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);

            // An edit without any difference adds no history
            if (!operation.equals("edit") || !historyDiffValues.isEmpty()) {
                row = new Row("AssetHistory");
                row.set(entity.getHistoryFKCol(), id);
                fillHistoryRow(row, getOperationNameForHistory(entity, operation, entityIDMap), userId, desc, newdo, null, entityIDMap, null);
                newdo.addRow(row);

                // Generated values are filled right after the history row is added, so sub
                // requests and the diff rows can refer to its id.
                newdo = DataAccessUtil.getInstance().fillGeneratedValues(newdo);

                APIRequest apiRequest = APIContext.getAPIRequest();
                AssetHistoryUtil.getInstance().setHistoryDetailsForSubRequest(apiRequest, row);
                if (CommonUtil.isValidString(hisdiff)) {
                    fillHistoryDiffRow(entity, historyDiffValues, hisdiff, newdo, olddo, row);
                }
            }
        }

        // Edits in a service desk build with the Space module on a facility portal also record
        // space history, from the old and new space ids; either id is null when the space was
        // unset.
        if (operation.equals("edit") && ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("Space") && ("facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk()))) {
            Long oldSpaceId = null;
            Long newSpaceId = null;
            if (oldBean.has("space") && !oldBean.isNull("space")) {
                oldSpaceId = Long.parseLong(oldBean.getJSONObject("space").get("id").toString());
            }
            if (newBean.has("space") && !newBean.isNull("space")) {
                newSpaceId = Long.parseLong(newBean.getJSONObject("space").get("id").toString());
            }
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            sdpBridge.addHistoryForSpaceAssetAsso(oldSpaceId, newSpaceId, (Long) id);
        }
        return historyDiffValues;
    }

    /**
     * A child operation inside a sub request whose parent is an ADD writes no history here.
     * Attachment changes also update the asset activity record before the history is written.
     */
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest.isSubRequest() && EntityOperation.ADD.equals(((APIRequest.SubApiRequest) apiRequest).getParentRequest().operation)){
            return;
        }
        List<FieldDiff> differingValues = getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO);
        if(childEntity.getName().equals("attachment")){
            AssetActivityUtil.getInstance().updateForModify(APIContext.getAPIRequest());
        }
        addHistoryForAssetChildEntity(childEntity, operation, desc, differingValues, childDO, entityIDMap);
    }

    /**
     * Child updates reuse the differing values computed by the caller and go through the same
     * asset child history path as child operations.
     */
    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalinfo) throws Exception {
        addHistoryForAssetChildEntity(childEntity, operationName, desc, differingValues, newdo, entityIDMap);
    }

    /**
     * Each key of the partial child object becomes one diff, with reference values replaced by
     * their names. ADD records (null, value), DELETE records (value, null), and other operations
     * give an empty list. For example, adding {name: "Dock"} yields a diff from null to "Dock".
     */
    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
        List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
        Iterator<?> iterator = partialObj.keys();
        APIRequest apiRequest = APIContext.getAPIRequest();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value = partialObj.get(key);
            Field field = childEntity.getFieldByName(key);
            String fieldOrColName = getColumnNameForHistoryDiff(field);
            if(CommonUtil.isValid(value) && field.getRefEntityName() != null){
                value = getNameForReferEntity(value, field);
            }
            EntityOperation operation = apiRequest.operation;
            if (EntityOperation.ADD.equals(operation)) {
                historyDiffValues.add(new FieldDiff(fieldOrColName, null, value));
            } else if (EntityOperation.DELETE.equals(operation)) {
                historyDiffValues.add(new FieldDiff(fieldOrColName, value, null));
            }
        }
        return historyDiffValues;
    }

    @Override
    protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {
        // The sub-history tables are appended to the caller's list itself, so getHistoryJSON can
        // read AssetSubHistoryMapping and AssetSubHistoryDiff rows from the result.
        tableList.add("AssetSubHistoryMapping");
        tableList.add("AssetSubHistory");
        tableList.add("AssetSubHistoryDiff");
        SelectQuery selectQuery = super.buildHistorySelectQuery(tableList,navigationInfo);
        selectQuery.addSelectColumns(AssetSubHistoryMappingDO.getInstance().getSubHistoryDiffViewColumns());
        selectQuery.addSelectColumns(AssetSubHistoryDiffDO.getInstance().getSubHistoryDiffViewColumns());
        return selectQuery;
    }

    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception
    {
        APIRequest apiRequest = APIContext.getAPIRequest();

        // In a sub request under an IT asset, the parent asset's ID is taken for the matching reference field
        if(apiRequest.isSubRequest() && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest) ) ) {
            Entity parentEntity = CommonAPIRequestUtil.getParentEntity(apiRequest);
            String parentEntityName = parentEntity.getName();
            String referringFieldName = referringField.getName();
            Long referEntityID = CommonAPIRequestUtil.getParentID(apiRequest);
            AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance();

            // Each branch pairs a hierarchy with its field name. For example, a sub request under
            // a printer with referring field "printer" returns the printer's id without the
            // inherited allowed-value check, and "asset" matches under any IT asset parent.
            if(CommonUtil.isValidString(parentEntityName) && CommonUtil.isValidString(referringFieldName) && CommonUtil.isValidLong(referEntityID) && assetModuleEntityUtil.isITAsset(parentEntityName)) {
                if ("asset".equals(referringFieldName)) {
                    return referEntityID;
                } else if (assetModuleEntityUtil.isComputerHierarchy(parentEntity) && "computer".equals(referringFieldName)) {
                    return referEntityID;
                } else if (assetModuleEntityUtil.isMobileDeviceHierarchy(parentEntity) && "mobile_device".equals(referringFieldName)) {
                    return referEntityID;
                } else if (assetModuleEntityUtil.isPrinterHierarchy(parentEntity) && "printer".equals(referringFieldName)) {
                    return referEntityID;
                } else if (assetModuleEntityUtil.isRoomSensorHierarchy(parentEntity) && "room_sensor".equals(referringFieldName)) {
                    return referEntityID;
                } else if (assetModuleEntityUtil.isRouterHierarchy(parentEntity) && "router".equals(referringFieldName)) {
                    return referEntityID;
                } else if (assetModuleEntityUtil.isStorageDeviceHierarchy(parentEntity) && "storage_device".equals(referringFieldName)) {
                    return referEntityID;
                } else if (assetModuleEntityUtil.isSwitchHierarchy(parentEntity) && "switch".equals(referringFieldName)) {
                    return referEntityID;
                } else if (assetModuleEntityUtil.isVideoEncoderHierarchy(parentEntity) && "video_encoder".equals(referringFieldName)) {
                    return referEntityID;
                }
            }
        }

        return super.checkAllowedValueAndGetID(referringEntity, referringField,referringEntityId,  thisEntityJSON, currentValueInDB);
    }

    /**
     * With the all_asset_entity filter, dynamic entities are scoped to the asset_asset module and
     * all its child modules, and non-dynamic entities get no scoping. Any other filter uses the
     * inherited scoping.
     */
    @Override
    protected Criteria hierarchyScopingCriteria()
    {
        String filterByName = AssetAPIRequestUtil.getAssetFilterByName();

        if ("all_asset_entity".equals(filterByName)) {
            if (!entity.isDynamicEntity()) {
                return null;
            }
            Long moduleID = AssetModuleEntityUtil.getInstance().getID("asset_asset");
            ArrayList<Long> childrensList = CustomModuleUtil.getChildModules(moduleID);
            childrensList.add(moduleID);
            // For example, module 1 with child modules 4 and 6 gives ENTITY_ID IN (4, 6, 1).
            return new Criteria(Column.getColumn("Resources", "ENTITY_ID"), childrensList.toArray(), QueryConstants.IN);
        }

        return super.hierarchyScopingCriteria();
    }

    public boolean fetchFieldsFromDB(SDModuleDetail module)
    {
        return false;
    }

    /**
     * getMetaDataFor fetches module details and layouts through this asset_module entity.
     */
    @Override
    public Entity getModuleEntity(){
        return Entity.getByName("asset_module");
    }

    /**
     * For modules in the asset category, the parent name is the template name of the module; other
     * categories, and errors, which are logged, fall back to the inherited name.
     */
    @Override
    public String getParentNameForGivenModule(SDModuleDetail moduleDetail) {
        try{
            AssetModuleDetailUtil moduleUtil = AssetModuleDetailUtil.getInstance();
            String categoryName = moduleUtil.getCategoryName(moduleDetail);
            if("asset".equals(categoryName)){
                Long id = moduleUtil.getModuleID(moduleDetail);
                String apiName = moduleUtil.getApiName(moduleDetail);
                AssetModuleEntityUtil entityUtil = AssetModuleEntityUtil.getInstance();
                return entityUtil.getTemplateName(id,apiName,AssetAPIRequestUtil.getAPIRequest());
            }
        }
        catch(Exception exception){
            LOGGER.log(Level.SEVERE,"Exception while getting Parent Name For Module.",exception);
        }
        return super.getParentNameForGivenModule(moduleDetail);
    }

    /**
     * After the inherited scope, the linked CI join is added when the list input asks for a linked
     * entity; any failure there is ignored. When the query has tables but no Resources, Resources
     * is joined to the first table that has a RESOURCEID or WORKSTATIONID column.
     */
    @Override
    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        if(this.entity.getAllTablesForListView().contains("EntityInstanceAssociation")){
            Field idField = this.entity.getIdentifierField();
            try{
                APIRequest apiRequest = APIContext.getAPIRequest();
                ListInfo input = apiRequest.inputData != null?apiRequest.inputData.getListInfo():null;
                if(CMDBApiUtil.getInstance().isLinkedEntityInInput(input)){
                    CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query,this.entity.getName(),idField.getTableName(),idField.getColumnName());
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation","INSTANCEMAPPINGID"));
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation","INSTANCE_ID"));
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation","ENTITY_ID"));
                }
            }
            catch(Exception e){
                
            }
        }
        //Implicitly add the Resources table
        Boolean addResourcesJoin = null;
        List<Table> queryTables = query.getTableList();
        if(CommonUtil.isValidList(queryTables)){
            // Only if the Resources table is not present in the query, then the code block must be executed.
            if(!queryTables.contains(Table.getTable("Resources"))){
                addResourcesJoin = false;
                Iterator<Table> tablesIterator = queryTables.iterator();
                
                Table table;
                String tableName;           
                while(tablesIterator.hasNext()){
                    table = tablesIterator.next();
                    tableName = table.getTableName();
                    try {
                        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                        List<String> columnNames = tableDefinition.getColumnNames();
                        if(columnNames.contains("RESOURCEID")){
                            query.addJoin(new Join(tableName,"Resources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
                            // The table list is read again after the join so that the prerequisite
                            // check below sees Resources and the new join.
                            queryTables = query.getTableList();
                            addResourcesJoin = true;
                            break;
                        }
                        else if(columnNames.contains("WORKSTATIONID")){
                            query.addJoin(new Join(tableName,"Resources",new String[]{"WORKSTATIONID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
                            queryTables = query.getTableList();
                            addResourcesJoin = true;
                            break;
                        }
                    } 
                    catch (MetaDataException exception) {
                        LOGGER.log(Level.SEVERE,exception.getMessage(),exception);
                    }
                }
            }
            // Prerequisite tables are joined only after this method added Resources; a query that
            // already had Resources leaves the flag null and gets none. SystemInfo, VMHosts and
            // VMInfo join from RESOURCEID to WORKSTATIONID, and the others on RESOURCEID.
            if(CommonUtil.isValidBoolean(addResourcesJoin)){
                List<String> preRequisiteTableNames = this.getPreRequisiteTables("Resources");
                if(CommonUtil.isValidList(preRequisiteTableNames) && CommonUtil.isValidList(queryTables)){
                    Iterator<String> tableNamesIterator = preRequisiteTableNames.iterator();
                    String tableName;
                    while(tableNamesIterator.hasNext()){
                        tableName = tableNamesIterator.next();
                        if(!queryTables.contains(Table.getTable(tableName))){
                            if("SystemInfo".equals(tableName) || "VMHosts".equals(tableName) || "VMInfo".equals(tableName)){
                                query.addJoin(new Join("Resources",tableName,new String[] {"RESOURCEID"},new String[] {"WORKSTATIONID"},Join.LEFT_JOIN));
                            }
                            else{
                                query.addJoin(new Join("Resources",tableName,new String[] {"RESOURCEID"},new String[] {"RESOURCEID"},Join.LEFT_JOIN));
                            }
                        }
                    }
                }
            }
        }
        
    }

    /**
     * Completes the add data object for an asset: category and type come from the sub-module when
     * set, else the module. It then handles copy naming, owner and association rows, the initial
     * state history, barcode, cost, the asset utility's add, associated costs, space mapping and
     * linked CI.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dataObject = super.convertToDO(apiRequest);
        DynamicEntity dynEntity = (DynamicEntity) entity;
        Long moduleId = dynEntity.getSubModuleId() != null ? dynEntity.getSubModuleId() : dynEntity.getModuleId();
        Long assetCategoryId = AssetModuleEntityUtil.getInstance().getAssetCategoryID(moduleId);
        Long assetTypeId = AssetModuleEntityUtil.getInstance().getAssetTypeID(moduleId);
        Row resourceRow = dataObject.getRow("Resources");
        resourceRow.set("RESOURCECATEGORYID",assetCategoryId);
        resourceRow.set("RESOURCETYPEID",assetTypeId);
        Object resourceId = resourceRow.get("RESOURCEID");

        // For a copy, a clone of the Resources row gets generated values and its generated id is
        // appended to the name. For example, "Laptop" with generated id 3005 becomes "Laptop-3005"
        // in Resources, SystemInfo and the input bean.
        if(apiRequest.getTransientValue("from") != null && apiRequest.getTransientValue("from").equals("CopyOperation")) {
            Row resourceRowClone = resourceRow.clone();
            DataObject tempDO = DataAccessUtil.getInstance().constructDataObject();
            tempDO.addRow(resourceRowClone);
            tempDO = DataAccessUtil.getInstance().fillGeneratedValues(tempDO);
            resourceRowClone = tempDO.getFirstRow("Resources");
            Object resourceGenId = resourceRowClone.get("RESOURCEID");

            String assetName = resourceRow.getString("RESOURCENAME");
            String assetNewName = assetName + "-" + resourceGenId;
            resourceRow.set("RESOURCENAME", assetNewName);
            dataObject.updateRow(resourceRow);

            if(dataObject.containsTable("SystemInfo")) {
                Row systeminfoRow = dataObject.getFirstRow("SystemInfo");
                systeminfoRow.set("WORKSTATIONNAME",assetNewName);
                dataObject.updateRow(systeminfoRow);
            }
            apiRequest.inputData.getCurrentBeanObject().put("name",assetNewName);
        }

        if(dataObject.containsTable("ResourceAssociation")) {
            Row resourceAssociationRow = dataObject.getRow("ResourceAssociation");
            Object resourceOwnerid = resourceAssociationRow.get("RESOURCEOWNERID");
            // An association row with no owner gets a new ResourceOwner row for the same resource,
            // and the association points at that row's RESOURCEOWNERID.
            if(resourceOwnerid == null) {
                Row resourceOwnerRow = new Row("ResourceOwner");
                resourceOwnerRow.set("RESOURCEID",resourceAssociationRow.get("RESOURCEID"));
                dataObject.addRow(resourceOwnerRow);
                resourceAssociationRow.set("RESOURCEOWNERID",resourceOwnerRow.get("RESOURCEOWNERID"));
                dataObject.updateRow(resourceAssociationRow);
            }

        }

        Long resourceStateId = (Long)resourceRow.get("RESOURCESTATEID");
        DataObject ownerDO = null;
        Long userId = APIContext.getLoggedInUserId() == null ? ServiceDeskUtil.getInstance().getUserId() : APIContext.getLoggedInUserId();
        if(dataObject.containsTable("ResourceOwner")) {
                Row resOwnerRow = dataObject.getFirstRow("ResourceOwner");
                resOwnerRow.get("RESOURCEID");
                Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId);
                // When the state allows ownership, owner rows are rebuilt from the input. A state
                // that mandates ownership with no owner given raises 4012. The submitted owner
                // row, and the lease row when the new details carry one, are replaced by the
                // merged details.
                if(isOwnershipEnabled){
                    Boolean isOwnerMandatory = ResourceStateInfoUtil.getInstance().isOwnershipMandatory(resourceStateId);
                    ownerDO = AssetApiUtil.getAssetOwnerDetails(apiRequest.inputData,userId,resourceRow);
                    if(isOwnerMandatory && !(ownerDO.containsTable("ResourceOwner"))) {
                        new SDResourceBundle(userId);
                        throw new SDPAPIException(4012, "Asset state has mandated the ownership");
                    }
                    Row resourceOwnerRow = dataObject.getFirstRow("ResourceOwner");
                    dataObject.deleteRow(resourceOwnerRow);
                    if(dataObject.containsTable("ResourceLease") && ownerDO != null){
                        if(ownerDO.containsTable("ResourceLease")){
                        Row resourceLeaseRow = dataObject.getFirstRow("ResourceLease");
                        dataObject.deleteRow(resourceLeaseRow);
                        }
                    }
                    dataObject.merge(ownerDO);
                }

                Row resourceOwner = null;
                resourceOwner = dataObject.getFirstRow("ResourceOwner");  //Getting the changed data object after adding user/group details
                Long resourceOwnerId = (Long)resourceOwner.get("USERID"); 
                Long deptId = (Long)resourceOwner.get("DEPTID");
                // A user owner is kept as the transients isUser, userId and resStateID for later
                // steps of this request.
                if(resourceOwnerId != null) {
                    apiRequest.setTransientValue("isUser", true);
                    apiRequest.setTransientValue("userId", resourceOwnerId);
                    apiRequest.setTransientValue("resStateID", resourceStateId);
                }
            }
            else {
                // An asset added without an owner starts its state history here: current state,
                // the current time as STARTTIME, the acting user, and any state_history_comments.
                Row stateHistoryRow = new Row("ResourceStateHistory");
                stateHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                stateHistoryRow.set("RESOURCESTATEID", resourceStateId);
                stateHistoryRow.set("STARTTIME", new Long(System.currentTimeMillis()));
                stateHistoryRow.set("USERID",userId);
                stateHistoryRow.set("COMMENTS",apiRequest.inputData.getCurrentBeanObject().opt("state_history_comments"));
                dataObject.addRow(stateHistoryRow);
        }
        if(dataObject.containsTable("Barcodes")) {
            AssetApiUtil.addBarcodeRowToDO(dataObject,resourceId);
        }
        
        if(dataObject.containsTable("ResourceToCost")) {
            updateCost(dataObject,resourceId,true);
        }
		
        AssetBean bean = (AssetBean) apiRequest.inputData.getCurrentBeanObject();
        AssetApiUtil assetApiUtil = AssetApiUtil.getInstance();
        assetApiUtil.add(bean,dataObject,apiRequest);
        // When the owner details attach the asset to a parent, the parent's costs are updated with
        // this asset.
        if(ownerDO != null && ownerDO.containsTable("ResourceAssociation"))
        {
        	Row asstRow = ownerDO.getFirstRow("ResourceAssociation");
        	Long asstAssetId = (Long)asstRow.get("ASSTTORESOURCEID");
	        AssetApiUtil.getInstance().updateAssetCosts(dataObject,asstAssetId,true);
        }

        //Update the space of the asset
        if(dataObject.containsTable("SpaceToAssetMapping")) {
            Row spaceRow = dataObject.getRow("SpaceToAssetMapping");
            // A space mapping without SPACEID is dropped so no empty mapping is saved.
            if(spaceRow.get("SPACEID") == null) {
                dataObject.deleteRow(spaceRow);
            }
        }

        if(bean.has("linked_instance") && bean.has("linked_entity") && bean.get("linked_instance") != null && bean.get("linked_entity") != null){
            Object associatedInstanceId = dataObject.getFirstValue("Resources","RESOURCEID");
            Object associatedEntityId = dataObject.getFirstValue("Resources","ENTITY_ID");
            Object instanceId = bean.getJSONObject("linked_instance").getLong("id");
            Object entityId = bean.getJSONObject("linked_entity").getLong("id");
            CMDBApiUtil.getInstance().updateEntityInstanceAssociationRow(dataObject, instanceId, entityId, associatedInstanceId, associatedEntityId);
        }
        
        return dataObject;
    }

    /**
     * Handles the asset custom operations copy, modify_type, assign_to_department, scan_info,
     * state_history and get_unknown_devices; anything else, including a copy without input, goes
     * to the inherited handler.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        EntityOperation operation = apiRequest.operation;
        String operationName = apiRequest.convenienceOperationName;
        if(operationName.equals("copy")){
            InputData input = apiRequest.inputData;
            JSONObject inputObj = input.getInputJSON();
            if(inputObj != null){
            	Long userID = AssetAPIRequestUtil.getUserID(apiRequest);
            	AssetBean entityBeanObject = (AssetBean) SDPAPIUtil.getEntityBeanObject(apiRequest.entity.getName(), apiRequest.entityId);
            	Long stateID = entityBeanObject.getAssetStateID();
            	// Copying needs a source asset whose state is not excluded for links, and a user
            	// who either has unrestricted asset access or is allowed this asset; otherwise
            	// error 4002 is thrown.
            	if(!AssetEntityUtil.getInstance().isStateExcludedForLinks(stateID) && (!ServiceDeskUtil.getInstance().isRestrictedAccess("Assets",userID) || (AssetUtil.getInstance().isUserAllowed(userID,apiRequest.entityId))))
            	{
		            int i = Integer.parseInt((String)inputObj.getJSONObject("copy").get("number_copies"));
		
		            // number_copies is read as a string and parsed; zero or a negative count
		            // returns a response carrying the localized message instead of copying.
		            if (i <= 0) {
		                EntityMessages em = new EntityMessages();
		                em.addLocalizedSuccessMessage("sdp.security.settings.api.negative.value.errmsg");
		                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("copy_asset",false);
		                er.addMessages(em);
		                return new APIResult(er);
		            }
		
		            Long allowedAssetCount = AssetEntityUtil.getInstance().getAllowedLicenseCount();
		            if(allowedAssetCount != null && MDHSettings.getInstance().isITHelpdesk()) {
		                if(AssetDOUtil.getInstance().isITAsset(entityBeanObject.getAssetCategoryID(),entityBeanObject.getAssetTypeID())){
		                    long assetCount = AssetEntityUtil.getInstance().getLicensedAssetCount(0l);
		                    // For IT assets in an IT helpdesk, the copies must fit the license:
		                    // allowed 100 with 98 assets and 3 copies gives 101, which raises
		                    // 7001.
		                    if(allowedAssetCount < (assetCount + i)) {
		                        throw new SDPAPIException("asset.it.add.license.error",new Object[] {allowedAssetCount},7001,(String) null);
		                    }
		                }
		            }

		            JSONObject metaInfo = this.getMetaInfoFor(apiRequest);
		            JSONObject inpObj = AssetCopyUtil.getInstance().getInputForCopy(metaInfo, entityBeanObject);
		            
		            String apiName = apiRequest.entity.getName();
		            JSONArray arr = new JSONArray();
		            for (int x = 0; x < i; x++) {
		                // Each copy gets its own JSONObject built from the template map, so later
		                // changes to one input do not reach the others.
		                arr.put(new JSONObject(inpObj.toMap()));
		            }
		
		            HashMap transKeys = AssetCopyUtil.getInstance().getTransKeys(entityBeanObject);
		
		            APIRequest res = SDPAPIUtil.invokeBulkAddAPI(apiName, null, arr, userID, false, false, true, false, transKeys, false, true);
		            if(!res.er.getMessages().isEmpty()) {
				int result_count = 0;
	                	for (EntityMessages message : res.er.getMessages()) {
		                // Successful copies are counted from the bulk add messages; at least one
		                // success writes a single AssetHistory row "Number Of Copies : n" for the
		                // source asset.
		                if(message.getMessagesJSON(null,true).get("status").equals(MessageType.SUCCESS.name().toLowerCase())) {
		                    result_count++;
		                }
	                	}
				if(result_count > 0) {
				    entityBeanObject.setHistoryDescription("Number Of Copies : "+ result_count);
				    DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
				    Row assetHistoryRow = new Row("AssetHistory");
                	            fillHistoryRow(assetHistoryRow, apiRequest.convenienceOperationName,userID,this.getHistoryDescription(apiRequest.convenienceOperationName,entityBeanObject),dataObject,null,null,new JSONObject().put("RESOURCEID",apiRequest.entityId));
		                    dataObject.addRow(assetHistoryRow);
				    ResourcesUtil.getInstance().add(dataObject);
				}
				
		            }
		            return new APIResult(res.er);
            	}
            	else
            	{
            		throw new SDPAPIException(4002);
            	}
            }
        } else if ("modify_type".equals(operationName) || "assign_to_department".equals(operationName)) {
           this.edit(apiRequest);
           return new APIResult(apiRequest.er);
        }else if ("scan_info".equals(operationName)) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("scan_info");
            EntityMessages messages = new EntityMessages();
            JSONObject result = AssetApiUtil.getInstance().getScanInfoData();
            JSONArray links = AssetApiUtil.getInstance().getScanInfoLinks(apiRequest);
            er.setLinks(links);
            er.setData(result);
            er.addMessages(messages);
            return new APIResult(er);
        }
	     else if ("state_history".equals(apiRequest.convenienceOperationName)) {
	    	 // State history needs the user to be allowed this asset; otherwise a response with an
	    	 // unauthorised failure message is returned.
	    	 if(!AssetUtil.getInstance().isUserAllowed(apiRequest.userId,apiRequest.entityId)){
	    		 EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("scan_info");
		         EntityMessages messages = new EntityMessages();
		         SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);
		         messages.addFailure(new SDPAPIException(bnd.getString("api.validation.unauthorised"), 4002));
		         er.addMessages(messages);
		         return new APIResult(er);
	    	 }
	         return getStateHistoryDetails(apiRequest.entityId);
	     }
           else if("get_unknown_devices".equals(apiRequest.convenienceOperationName)) {
            return CMDBApiUtil.getInstance().getUnknownDevices(apiRequest);
             }
        return super.handleOperation(apiRequest);
    }

	/**
	 * Assembles module details, meta info, hierarchy, layout and links for the entity.
	 * module_details comes from an internal GET of the module with layouts and fields removed, and
	 * is left out when that call fails.
	 */
	protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception
	{
		JSONObject metadataJson = new JSONObject();

		DynamicEntity dynamicEntity = (DynamicEntity) entity;

		Long moduleId = dynamicEntity.getSubModuleId() != null ? dynamicEntity.getSubModuleId() : dynamicEntity.getModuleId();

		Entity moduleEntity = getModuleEntity();

		ArrayList<Long> parentModuleList = CustomModuleUtil.getParentModules(moduleId);

		APIRequest req = SDPAPIUtil.invokeGetAPI(moduleEntity.getName(), moduleId, moduleEntity.getPath() + "/" + moduleId, null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null);

		//module_details
		if(SDPAPIUtil.isAPICallSuccessfull(req)) 
		{
			JSONObject obj = req.result.getResultJSON(EntityOperation.GET).getJSONObject(moduleEntity.getName());
			obj.remove("layouts");
			obj.remove("fields");

			metadataJson.put("module_details", obj);
		}

		//metainfo
		JSONObject metaInfoObj = getMetaInfoFor(apiRequest);

		metadataJson.put("metainfo", metaInfoObj);

		metadataJson.put("hierarchy", metaInfoObj.optJSONObject("parents"));

		//layout
		JSONArray sections=new JSONArray();

		int sectionRow = 1;

		// The module's own layout comes after its parents, in the order returned by
		// getParentModules; modules without a layout or sections are skipped.
		parentModuleList.add(moduleId);

		for (Long parentId : parentModuleList) {

			JSONObject parentLayout = CustomModuleUtil.getDefaultLayout(moduleEntity, parentId);

			if (parentLayout == null) {
				continue;
			}

			if (parentLayout.isNull("sections")) {
				continue;
			}

			JSONArray sectionsArr = parentLayout.getJSONArray("sections");

			List<JSONObject> jsonObjects = new ArrayList<>();

			for (int i = 0; i < sectionsArr.length(); i++) {

				jsonObjects.add(sectionsArr.getJSONObject(i));
			}

			// Sections are sorted by their stored row within each module and then renumbered
			// across all modules. For example, parent rows [2, 1] and module rows [1] become rows
			// 1, 2 and 3 in the order parent 1, parent 2, module 1.
			jsonObjects.sort(Comparator.comparingInt(o -> o.getJSONObject("position").getInt("row")));

			for (JSONObject section : jsonObjects) {

				section.getJSONObject("position").put("row", sectionRow++);

				sections.put(section);
			}
		}

		metadataJson.put("layout", new JSONObject().put("sections", sections));

		//Links
		JSONArray links=new JSONArray();      

		Long entityID = apiRequest.entityId;

		// Links are built against a TabResponse; with no entity id they are list-level links,
		// otherwise links for a temporary bean of that entity.
		apiRequest.er = new TabResponse(apiRequest, apiRequest.er);

		if (entityID == null) {

			links = getLinks(null, apiRequest, null, true, null);
		}
		else {

			links = getLinks(entityID, apiRequest, EntityBeanUtil.getTempObject(apiRequest.entity, entityID), false, null);
		}

		metadataJson.put("_links", links);
		return metadataJson;
	}

	/**
	 * Adjusts the inherited meta info per context. In advanced_filter, the state lookup href is
	 * given a filter that leaves out the Disposed state. Computer BIOS dates are not sortable.
	 * Site is mandatory for restricted users without the "Resources not in any site" role. In the
	 * sync rule contexts, fields the rules cannot use are removed.
	 */
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
	{
		JSONObject metaInfoObject = super.getMetaInfoFor(apiRequest);
		JSONObject fieldsObject = getFieldsObject(metaInfoObject);
		String contextParam = AssetAPIRequestUtil.getContextParam(apiRequest);

		if (CommonUtil.isValidJSONObject(fieldsObject)) {
			JSONObject stateObject = fieldsObject.optJSONObject("state");

			if(CommonUtil.isValidJSONObject(stateObject) && "advanced_filter".equals(contextParam)){
				String href = stateObject.optString("href");

				if(CommonUtil.isValidString(href)){
					String newHref = href + "?input_data={\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"condition\":\"is not\",\"value\":\"Disposed\"}}}";

					stateObject.put("href", newHref);
				}
			}

			JSONObject biosDateObject = fieldsObject.optJSONObject("bios_date");

			if(AssetModuleEntityUtil.getInstance().isComputerHierarchy(apiRequest.entity) && CommonUtil.isValidJSONObject(biosDateObject)){
				biosDateObject.put("sortable", false);
			}

			JSONObject siteObject = fieldsObject.optJSONObject("site");

			if(CommonUtil.isValidJSONObject(siteObject)) {

				Long userID = AssetAPIRequestUtil.getUserID(apiRequest);

				if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userID) && 
						!ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){

					siteObject.put("mandatory", true);
				}
			}

			if("sync_rule".equals(contextParam)) 
			{
				ArrayList<String> excludeKeys = new ArrayList<>();

				Set<String> syncRuleSet = AssetFieldUtil.getInstance().getSyncRuleList(entity, apiRequest);

				Set<String> list = new HashSet<>(syncRuleSet);

				// Keys to remove are collected first and removed after the loop, because removing
				// while iterating keySet would break the iteration; UDF fields are always kept.
				for(String key : fieldsObject.keySet()) {

					JSONObject field = fieldsObject.optJSONObject(key, null);

					if(!CommonUtil.isEqual("udf", field.optString("type")) && !AssetField.isSyncRuleField(key, list))
					{
						excludeKeys.add(key);
					}
				}

				//removed fields which are not supported for sync rules
				if(!excludeKeys.isEmpty()) 
				{
					Iterator<String> keyIterator = excludeKeys.iterator();

					while(keyIterator.hasNext()) {

						String key = keyIterator.next();

						fieldsObject.remove(key);									
					}
				}				
			}

			if("reverse_sync_rule".equals(contextParam)) 
			{
				ArrayList<String> excludeKeys = new ArrayList<>();

				Set<String> syncRuleSet = AssetFieldUtil.getInstance().getSyncRuleList(entity, apiRequest);

				Set<String> list = new HashSet<>(syncRuleSet);

				if (list != null)
				{
					// Reverse sync rules use the sync rule list minus these twelve fields, so they
					// are dropped unless they are UDF fields.
					list.remove("user");
					list.remove("barcode");
					list.remove("department");
					list.remove("used_by_asset");
					list.remove("virtual_memory");
					list.remove("physical_memory");
					list.remove("module");
					list.remove("state");
					list.remove("vendor");
					list.remove("current_cost");
					list.remove("purchase_cost");
					list.remove("ip_addresses");
				}

				for(String key : fieldsObject.keySet()) {

					JSONObject field = fieldsObject.optJSONObject(key, null);

					if(!CommonUtil.isEqual("udf", field.optString("type")) && !AssetField.isSyncRuleField(key, list))
					{
						excludeKeys.add(key);
					}
				}

				//removed fields which are not supported for reverse sync rules
				if(!excludeKeys.isEmpty()) 
				{
					Iterator<String> keyIterator = excludeKeys.iterator();

					while(keyIterator.hasNext()) {

						String key = keyIterator.next();

						fieldsObject.remove(key);									
					}
				}				
			}
		}

		return metaInfoObject;
	}

	/**
	 * Renders one diff row into the diff array, passing false as the encryption flag.
	 * transformHistoryDiffRow returns one object or an array; each part goes to getJSONForDiffRow
	 * with current before previous. A missing field display name falls back to the stored
	 * FIELD_DISPLAY_NAME, localized.
	 */
	public void constructHistoryDiffJSON(String fieldName,Object previousValue,Object currentValue,String operationName,JSONArray diff,Row diffrow) throws Exception
	{
		Object prevVal=previousValue,curVal=currentValue;	

		boolean isEncrypted = false;

		Object transformedObj = transformHistoryDiffRow(diffrow,operationName,fieldName,prevVal,curVal,isEncrypted);

		if (transformedObj instanceof JSONObject){

			JSONObject dr = getJSONForDiffRow(((JSONObject)transformedObj).getString("COLUMNNAME"),((JSONObject)transformedObj).opt("CURRENT_VALUE"),((JSONObject)transformedObj).opt("PREV_VALUE"),diffrow);

			if(CommonUtil.isValidJSONObject(dr)){

				if(dr.has("field") && dr.get("field") instanceof JSONObject){

					if(!dr.getJSONObject("field").has("display_name")){
						dr.getJSONObject("field").put("display_name", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(diffrow.getString("FIELD_DISPLAY_NAME")));
					}

					// Module values are stored as API names and are shown with the module display
					// name, but only when a display name is found.
					if("module".equals(fieldName)){

						if(CommonUtil.isValidString(previousValue)){

							String previousDisplayValue = AssetModuleAPIUtil.getInstance().getDisplayName(AssetModuleEntityUtil.getInstance().getID(CommonUtil.getString(previousValue)));

							if(CommonUtil.isValidString(previousDisplayValue)){
								dr.put("previous_value", previousDisplayValue);
							}
						}

						if(CommonUtil.isValidString(currentValue)){

							String currentDisplayValue = AssetModuleAPIUtil.getInstance().getDisplayName(AssetModuleEntityUtil.getInstance().getID(CommonUtil.getString(currentValue)));

							if(CommonUtil.isValidString(currentDisplayValue)){
								dr.put("current_value", currentDisplayValue);
							}
						}
					}

					// A sub-entity add or delete arrives as an object holding sec_pk_value; the
					// value is flattened, and the display name gets the localized added or deleted
					// suffix.
					if(dr.has("current_value") && dr.get("current_value") instanceof JSONObject && ((JSONObject)dr.get("current_value")).has("sec_pk_value")){

						Object secPkValue = ((JSONObject)dr.get("current_value")).get("sec_pk_value");

						dr.put("current_value", secPkValue);

						String display_name =  dr.getJSONObject("field").getString("display_name");

						if("add".equals(operationName)){
							dr.getJSONObject("field").put("display_name", display_name+" "+ServiceDeskUtil.getInstance().getI18nMessageUserLocale("sdp.history.added"));

						}
						else if("delete".equals(operationName)){
							dr.getJSONObject("field").put("display_name", display_name+" "+ServiceDeskUtil.getInstance().getI18nMessageUserLocale("asset.history.deleted"));
						}
					}
				}

				diff.put(dr);
			}

		}else if (transformedObj instanceof JSONArray){
			JSONArray tempArr = (JSONArray) transformedObj;

			for(int i=0;i<tempArr.length();i++){
				JSONObject tempObj = tempArr.getJSONObject(i);
				JSONObject dr = getJSONForDiffRow(tempObj.getString("COLUMNNAME"),tempObj.opt("CURRENT_VALUE"),tempObj.opt("PREV_VALUE"),diffrow);
				if(dr != null){
					if(dr.has("field") && dr.get("field") instanceof JSONObject && !dr.getJSONObject("field").has("display_name")){
						dr.getJSONObject("field").put("display_name", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(diffrow.getString("FIELD_DISPLAY_NAME")));
					}
					diff.put(dr);
				}
			}
		}

	}

	/**
	 * Finds or creates the AssetHistoryGroup row for a history row. The group's RESOURCEID is
	 * copied onto the history row; when an OPERATION_IDENTIFIER matches an existing group row,
	 * that row is returned and nothing is added.
	 */
	public Row fillHistoryGroupRow(Row assetHistoryRow,APIRequest apiRequest, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
		AssetHistoryGroupUtil assetHistoryGroupUtil = AssetHistoryGroupUtil.getInstance();
		JSONObject assetHistoryGroupDetails = assetHistoryGroupUtil.getAssetHistoryGroupDetail(apiRequest,additionalInfo);
		Row assetHistoryGroupRow = new Row("AssetHistoryGroup");

		if (assetHistoryGroupDetails.has("RESOURCEID") && CommonUtil.isValid(assetHistoryGroupDetails.get("RESOURCEID")))
		{
			assetHistoryRow.set("RESOURCEID", assetHistoryGroupDetails.get("RESOURCEID"));
		}

		if(CommonUtil.isValid(assetHistoryGroupDetails.opt("OPERATION_IDENTIFIER"))){
			Row group_row = AssetHistoryGroupUtil.getInstance().getExistingGroupRow(assetHistoryRow,assetHistoryGroupDetails.optString("OPERATION_IDENTIFIER"));

			if(group_row != null){
				return group_row;
			}
		}

		assetHistoryGroupRow.set("RESOURCEID",assetHistoryRow.get("RESOURCEID"));

		// The inherited fill is called directly; this class's fillHistoryRow would call this
		// method again for the group row.
		super.fillHistoryRow(assetHistoryGroupRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap,assetHistoryGroupDetails);

		currentOrChildEntityDO.addRow(assetHistoryGroupRow);

		return assetHistoryGroupRow;
	}

	/**
	 * Writes history for a child of an asset when both history and sub-entity history are enabled.
	 * A request that already carries a group id and history id reuses them. Otherwise, when there
	 * are diffs, a new edit history row is saved at once and its ids are stored on the request and
	 * navigation info for later sub requests. Diff rows are then written and saved.
	 */
	private void addHistoryForAssetChildEntity(Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap) throws DataAccessException, Exception
	{
		if(entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded())
		{
			String historyTable = "AssetHistory";
			String diffTable = entity.getHistoryDiffTable();
			Row historyRow = new Row("AssetHistory");
			APIRequest apiRequest = APIContext.getAPIRequest();
			Long historyGroupId = AssetHistoryGroupUtil.getInstance().getGroupID(apiRequest);
			Long historyID = AssetHistoryUtil.getInstance().getHistoryIDForSub(apiRequest);

			if(CommonUtil.isValidLong(historyGroupId) && CommonUtil.isValidLong(historyID)){

				historyRow.set("GROUP_ID", historyGroupId);

				historyRow.set("HISTORYID",historyID);
			}else if(!differingValues.isEmpty()){

				Row assetHistoryRow = new Row(historyTable);		
				fillHistoryRow(assetHistoryRow, "edit", APIContext.getLoggedInUserId(), desc, newdo, null, entityIDMap,fillFKMappingsForChildHistory(operationName, childEntity.getName(), entityIDMap));

				newdo.addRow(assetHistoryRow);

				if(newdo.containsTable("AssetHistory")){						

					historyRow = newdo.getRow("AssetHistory");
					newdo = DataAccessUtil.getInstance().fillGeneratedValues(newdo);
					DataAccessUtil.getInstance().update(newdo);
					AssetHistoryUtil.getInstance().setHistoryDetailsForSubRequest(apiRequest,historyRow);
					AssetHistoryUtil.getInstance().setHistoryDetailsInNavigationInfo(apiRequest,historyRow);
				}
			}
			if (diffTable != null && !differingValues.isEmpty())
			{
				fillHistoryDiffRow(childEntity, differingValues,diffTable, newdo,null, historyRow);				
				DataAccessUtil.getInstance().update(newdo);
			}
		}
	}

	/** 
	 * Gets the fieldsObject from the Metainfo object
	 * @param metaInfoObject
	 * @return fieldsObject
	 * 
	 */	
	public JSONObject getFieldsObject(JSONObject metaInfoObject)
	{
		return CommonUtil.isValidJSONObject(metaInfoObject) ? metaInfoObject.optJSONObject("fields") : null;
	}

	/**
	 * Gives the name of the base asset entity
	 * @return {String}
	 * 
	 */	
	public String getBaseEntityName()
	{
		return "base_asset_template";
	}

	public boolean fetchAssociationFieldsFromDB(SDModuleDetail module)
	{
		return false;
	}

	/**
	 * Routes delete operations on asset_asset to the handler of each asset's own module
	 * @param APIRequest
	 * @return {void}
	 * 
	 */
	@Override
	public void handleAPICall(APIRequest request) throws Exception
	{
		// Deleting through asset_asset is routed to each asset's own module, so module-specific
		// delete logic runs.
		if(AssetAPIRequestUtil.isDeleteOperation(request) && entity.getName().equals("asset_asset")){
			if(request.isBulkOperation()){
				Long[] entityIDs = request.inputData.getEntityIDs();

				if(CommonUtil.isValidArray(entityIDs)){
					// Each id is deleted through its own module's delete API, or through
					// asset_asset when no module name is found; all messages are gathered into one
					// result.
					for(Long id : entityIDs){
						Long moduleID =	AssetDOUtil.getInstance().getEntityID(id);

						String entityName = AssetModuleEntityUtil.getInstance().getApiName(moduleID);

						if(CommonUtil.isValid(entityName)){
							APIRequest newAPIRequest = SDPAPIUtil.invokeDeleteAPI(entityName,id, null,request.userId, false, false, false,null);

							request.er.addMessages(newAPIRequest.er.getMessages());
						}
						else{
							APIRequest newAPIRequest = SDPAPIUtil.invokeDeleteAPI(entity.getName(),id, null,request.userId, false, false, false,null);

							request.er.addMessages(newAPIRequest.er.getMessages());
						}
					}
					request.setResult(new APIResult(request.er));
				}else{
					super.handleAPICall(request);
				}
			}
			else if(CommonUtil.isValidLong(request.entityId)){

				Long moduleID =	AssetDOUtil.getInstance().getEntityID(request.entityId);

				String entityName = AssetModuleEntityUtil.getInstance().getApiName(moduleID);

				if(CommonUtil.isValid(entityName)){
					Entity newEntity = Entity.getByName(entityName);

					// The module entity's handler is cast to AssetHandler and receives the
					// original request.
					AssetHandler handler = (AssetHandler) newEntity.getHandlerInstance();

					handler.handleAPICall(request);
				}
				else{
					super.handleAPICall(request);
				}
			}
			else{
				super.handleAPICall(request);
			}
		}else{
			super.handleAPICall(request);
		}
	}

	/**
	 * Dissociates or updates the ownership of the associated resources
	 * @param AssetBean newBean, AssetBean oldBean, Map diffMap, Long performedBy
	 * @return {void}
	 * 
	 */
	private void handleAssociatedAssetChanges(AssetBean newBean, AssetBean oldBean, Map<String, FieldDiff> diffMap, Long performedBy) throws Exception
	{
		// A change into a dissociate state, or a product change from a non-component to a
		// component, dissociates the associated resources. Failing that, any change of user,
		// department or site passes the new ownership and state to the associated resources.
		boolean dissociateAssets = false;
		boolean changeStateForAssociatedAssets = false;
		String dissociateAssetsComments = null;
		String associatedAssetsComments = null;
		Long resourceId = newBean.getId();
		Long newAssetStateId = newBean.getAssetStateID();
		List<Long> disposedAndExpiredStates = AssetStateDOUtil.getInstance().getDissociateAssetStates();
		Long newCompID = newBean.getProductID();

		//Moving to a dissociate state or changing the product to a component dissociates all the associated assets

		if(diffMap.containsKey("state") && disposedAndExpiredStates.contains(newAssetStateId))
		{	
			dissociateAssets = true;
			dissociateAssetsComments = "When main asset is moved to Expired/Disposed state, the associated resources are moved to In Store state.";
		}
		else if(!newCompID.equals(oldBean.getProductID()) && com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isComponent(newCompID)&& !com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isComponent(oldBean.getProductID()))
		{
			dissociateAssets = true;
			dissociateAssetsComments = "After changing the product of the main asset the associated resources are moved to In Store state.";
		}

		if(dissociateAssets)
		{
			AssetApiUtil.getInstance().dissociateAssets(resourceId,performedBy, dissociateAssetsComments);
		}
		else if(!CommonUtil.isEqual(oldBean.getUserID(), newBean.getUserID()) || !CommonUtil.isEqual(oldBean.getDepartmentID(), newBean.getDepartmentID()) || !CommonUtil.isEqual(oldBean.getSiteID(), newBean.getSiteID()))
		{
			associatedAssetsComments = "After changing the owner of main asset the associated resources ownership will be changed";
			AssetApiUtil.getInstance().changeStateForAssociatedResources(resourceId, newBean.getUserID(), newBean.getDepartmentID(), newBean.getSiteID(), newAssetStateId, ServiceDeskUtil.getInstance().getUserId(), associatedAssetsComments);
		}
	}

	
	/**
	 * Runs only when the loan dates, user, department or state changed. An active loan is returned
	 * without changing state when both dates are cleared, and is then checked for closing. When
	 * both dates are set, the loan is recorded again with the new owner and the dates' millisecond
	 * values.
	 */
	private void handleAssetLoanChanges(AssetBean newBean, Map<String, FieldDiff> diffMap, Long performedBy) throws Exception {
		if (diffMap.containsKey("loan_start") || diffMap.containsKey("loan_end") || diffMap.containsKey("user") || diffMap.containsKey("department") || diffMap.containsKey("state")) {
			Long resourceId = newBean.getId();
			Long loan_id = AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
			if (loan_id != null) {
				if (newBean.isNull("loan_start") && newBean.isNull("loan_end")) {
					AssetApiUtil.getInstance().returnLoanedAssetWithoutChangingState(resourceId, loan_id);
				}
				AssetLoanUtil.getInstance().checkAndCloseLoan(loan_id);
			}
			if (!newBean.isNull("loan_start") && !newBean.isNull("loan_end")) {
				AssetLoanUtil.getInstance().handleLoanChange(
						new Long[]{resourceId},
						newBean.getAssetStateID(),
						newBean.getUserID().toString(),
						newBean.getDepartmentID() != null ? newBean.getDepartmentID().toString() : null,
						newBean.getSiteID() != null ? newBean.getSiteID().toString() : null,
								true,
						newBean.getLoanStart().optLong("value"),
						newBean.getLoanEnd().optLong("value"),
						performedBy,
						(String) null,
						System.currentTimeMillis(),
								true);
			}
		}
	}

	/**
	 * Tidies owner, lease and association rows after an edit and records state and owner history.
	 * Generated values are filled first so that new rows have ids to link.
	 */
	private void populateStateAndOwnerChanges(DataObject dobj, APIRequest apiRequest) throws Exception {
		AssetBean newBean = (AssetBean) apiRequest.inputData.getCurrentBeanObject();
		AssetBean oldBean = (AssetBean) apiRequest.authInfo.oldBean;
		Map<String, FieldDiff> diffMap = EntityBeanUtil.getDiff(oldBean, newBean);
		Long resID = newBean.getId();
		
		Long newAssetStateId = newBean.getAssetStateID();

		Long usedByAssetId=newBean.getUsedByAssetID();

		Long resourceOwner = newBean.getUserID();
		Long resourceDept = newBean.getDepartmentID();
		
		newBean.getAssociationChange();
		
		String fromModule = (String) apiRequest.getTransientValue("from");

		Long performedBy = apiRequest.userId;
		Row resourceOwnerRow = null, resourceAssociationRow = null, resourceLeaseRow = null;
		
		DataAccessUtil.getInstance().fillGeneratedValues(dobj);
		if(dobj.containsTable("ResourceOwner")){
			resourceOwnerRow = dobj.getFirstRow("ResourceOwner");
		}
		if(dobj.containsTable("ResourceLease")) {
			resourceLeaseRow = dobj.getFirstRow("ResourceLease");
		}
		if(dobj.containsTable("ResourceAssociation")){
			resourceAssociationRow = dobj.getFirstRow("ResourceAssociation");
			// An association without a parent is deleted. One with a parent needs an owner row, so
			// an empty owner row is created when none exists and the association is linked to it.
			if(resourceAssociationRow.get("ASSTTORESOURCEID") == null){
				dobj.deleteRow(resourceAssociationRow);
				resourceAssociationRow = null;
			}
			else{
				if(resourceOwnerRow == null){
					resourceOwnerRow = new Row("ResourceOwner");
					resourceOwnerRow.set("USERID",null);
					resourceOwnerRow.set("DEPTID", null);
					resourceOwnerRow.set("RESOURCEID", resID);
					dobj.addRow(resourceOwnerRow);
				}
				resourceAssociationRow.set("RESOURCEOWNERID", resourceOwnerRow.get("RESOURCEOWNERID"));
				dobj.updateRow(resourceAssociationRow);
			}
		}
		// An owner row with no user, no department and no association is removed together with its
		// lease; a lease with neither start nor end time is removed as well.
		if(resourceOwnerRow != null && resourceOwnerRow.get("USERID") == null && resourceOwnerRow.get("DEPTID") == null && resourceAssociationRow == null) {
			dobj.deleteRow(resourceOwnerRow);
			if(resourceLeaseRow != null){
				dobj.deleteRow(resourceLeaseRow);
				resourceLeaseRow = null;
			}
		}
    		if(resourceLeaseRow != null && resourceLeaseRow.get("STARTTIME") == null && resourceLeaseRow.get("ENDTIME") == null) {
    			dobj.deleteRow(resourceLeaseRow);
    		}
    		// Clearing used_by_asset replaces the owner row with one holding the bean's user and
    		// department, or none when both are null.
    		if (diffMap.containsKey("used_by_asset") && diffMap.get("used_by_asset").getNewValue() == null) {
    			if(resourceOwnerRow != null){
    				dobj.deleteRow(resourceOwnerRow);
    			}
    			if(resourceOwner != null || resourceDept != null){
    				resourceOwnerRow = new Row("ResourceOwner");
    				resourceOwnerRow.set("USERID", resourceOwner);
    				resourceOwnerRow.set("DEPTID", resourceDept);
    				resourceOwnerRow.set("RESOURCEID", resID);
    				dobj.addRow(resourceOwnerRow);
    			}
    		}
		// A change of state, user or department, or a newly set used_by_asset, writes a state
		// history row and then owner and association history linked to it.
		if (diffMap.containsKey("state") || diffMap.containsKey("user") || diffMap.containsKey("department") || (diffMap.containsKey("used_by_asset") && usedByAssetId != null)) {
			Long stateHistoryId = (Long) AssetApiUtil.getInstance().populateAssetStateHistory(resID, newAssetStateId, oldBean.getAssetStateID(),
					performedBy, newBean.getStateComment());
			
			AssetApiUtil.getInstance().populateAssetOwnerAndAssociationHistory(stateHistoryId, apiRequest, newBean, oldBean);
		}
	}

    
	private Long getResourceID(DataObject dobj) throws DataAccessException {
		Row resourceRow = dobj.getRow("Resources");
		Long resourceId = (Long) resourceRow.get("RESOURCEID");
		return resourceId;
	}

    
    /**
     * On a new record TOTALCOST starts equal to PURCHASECOST, for example 1200 becomes 1200; with
     * isNew false nothing changes.
     */
    private void updateCost(DataObject dobj, Object resourceid,boolean isNew) throws Exception {
        Row resourceToCost = dobj.getRow("ResourceToCost");
        if(isNew){
            resourceToCost.set("TOTALCOST", resourceToCost.get("PURCHASECOST"));
            dobj.updateRow(resourceToCost);
        }
    } 

    
    /**
     * Exposes the inherited list conversion, so asset queries built elsewhere can be turned into
     * API JSON.
     */
    public JSONArray convertAssetJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        return converToJSONArray(apiRequest, query, listInfo);
	}

    
    /**
     * Builds a combined state and owner timeline for one asset. State history is paged 100 rows at
     * a time, newest start time first; owner history for those state ids is then paged the same
     * way. Each state entry is replaced by its owner entries, and the merged list is returned as
     * long as it stays within MAX_ASSETHISTORY.
     */
    private APIResult getStateHistoryDetails(Long entityId) throws Exception {
    	
    	JSONObject list_info = new JSONObject();
    	list_info.put("get_total_count", true);
    	list_info.put("row_count", 100);
    	list_info.put("sort_field", "state_start_time");
    	list_info.put("sort_order", "desc");
    	
    	EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("state_history");
        EntityMessages messages = new EntityMessages();
     
    	List<JSONObject> assetHistoryArr = new LinkedList<>();
    	List<Long> stateHistoryIds = new ArrayList<Long>();
    	JSONObject[] jarr = null;
    	int start_index = 0;
    	boolean has_more_rows = true;
	    JSONObject search_cri = new JSONObject().put("field", "resource_id").put("condition","is").put("value", entityId).put("logical_operator","AND");
	    list_info.put("search_criteria", search_cri);
    	
    	while (has_more_rows) {
    		list_info.put("start_index", start_index);
    		APIRequest ownerHistoryApiResponse = SDPAPIUtil.invokeListAPICall(
    				"state_history", list_info, null, null, false, false);
    		JSONObject resultJSON = ownerHistoryApiResponse.result.getResultJSON(EntityOperation.GET);
    		JSONArray stateHistoryJSONArr = resultJSON.optJSONArray("state_history");
    		
    		if (stateHistoryJSONArr != null) {
    			for (int i = 0; i < stateHistoryJSONArr.length(); i++) {
        			// stateHistoryIds and assetHistoryArr are filled in the same order, so an
        			// index found in one is valid in the other.
        			JSONObject stateHistory = parseStateHistoryJSON(stateHistoryJSONArr.optJSONObject(i));
        			Long stateHistoryId = stateHistory.getLong("id");
        			stateHistoryIds.add(stateHistoryId);
        			assetHistoryArr.add(stateHistory);
        		}
    			
    			JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
    			has_more_rows = resultListJSON.optBoolean("has_more_rows");
    			start_index += 100;
    		} else {
    			has_more_rows = false;
    		}
    	}
    	
    	Map<Long, List<JSONObject>> stateOwnerHistoryMap = new HashMap<Long, List<JSONObject>>();
    	start_index = 0;
    	has_more_rows = true;
    	
    	list_info = new JSONObject();
    	list_info.put("get_total_count", true);
    	list_info.put("row_count", 100);
    	list_info.put("sort_field", "owner_start_time");
    	list_info.put("sort_order", "desc");
    	search_cri = new JSONObject().put("field", "state_history_id").put("condition", "in").put("values", stateHistoryIds.toArray()).put("logical_operator","AND");
    	list_info.put("search_criteria", search_cri);
    	
    	while (has_more_rows) {
    		list_info.put("start_index", start_index);
    		APIRequest ownerHistoryApiResponse = SDPAPIUtil.invokeListAPICall(
    				"owner_history", list_info, null, null, false, false);
    		JSONObject resultJSON = ownerHistoryApiResponse.result.getResultJSON(EntityOperation.GET);
    		JSONArray ownerHistoryJSON = resultJSON.optJSONArray("owner_history");
    		
    		if (ownerHistoryJSON != null) {
    			int ownerHistoryJSONlen = ownerHistoryJSON.length();
    			Long prevStateHistoryId = -1L;
    			if (ownerHistoryJSONlen > 0) {
    				JSONObject ownerHistory = ownerHistoryJSON.optJSONObject(0);
        			prevStateHistoryId = ownerHistory.getLong("state_history_id");
    			}
    			
    			for (int i = 0; i < ownerHistoryJSONlen; i++) {
        			JSONObject ownerHistory = ownerHistoryJSON.optJSONObject(i);
        			Long stateHistoryId = ownerHistory.getLong("state_history_id");
        			
        			// state history ids are kept in descending order
        			int index = Collections.binarySearch(stateHistoryIds, stateHistoryId, Collections.reverseOrder());
        			if (index >= 0) {
    	    			JSONObject stateHistory = assetHistoryArr.get(index);
    	    			ownerHistory.put("current_state", stateHistory.optJSONObject("current_state"));
    	    			// For example, state ids [9, 9, 7, 7] on one page: prev starts at 9, so
    	    			// index 0 gets no previous state; index 2 changes to 7 and gets one; index
    	    			// 3 gets one as the last entry.
    	    			if (!stateHistoryId.equals(prevStateHistoryId) || (i == (ownerHistoryJSONlen - 1))) {
    		    			prevStateHistoryId = stateHistoryId;
    		    			ownerHistory.put("previous_state", stateHistory.optJSONObject("previous_state"));
    		    		}
        			}
        			
        			List<JSONObject> historyList = null;
        			if (stateOwnerHistoryMap.get(stateHistoryId) != null) {
        				historyList = stateOwnerHistoryMap.get(stateHistoryId);
        				historyList.add(parseStateHistoryJSON(ownerHistory));
        			} else {
        				historyList = new ArrayList<JSONObject>();
        				historyList.add(parseStateHistoryJSON(ownerHistory));
        			}
        			stateOwnerHistoryMap.put(stateHistoryId, historyList);
        		}
    			
    			JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
    			has_more_rows = resultListJSON.optBoolean("has_more_rows");
    			start_index += 100;
    		} else {
    			has_more_rows = false;
    		}
    	}
    	
    	// entries already inserted shift the position of later state history entries
    	int offset = 0;
    	for (int i = 0; i < stateHistoryIds.size(); i++) {
			Long stateHistoryId = stateHistoryIds.get(i);
			List<JSONObject> ownerHistoryList = stateOwnerHistoryMap.get(stateHistoryId);
    		
			if (ownerHistoryList != null) {
				// For example, ids [9, 7] with 2 owner entries for 9 and 1 for 7: i=0 replaces
				// index 0 with two entries (offset 1); i=1 replaces index 2 with one (offset stays
				// 1).
				assetHistoryArr.remove(i + offset);
				assetHistoryArr.addAll(i + offset, ownerHistoryList);
				offset += ownerHistoryList.size() - 1;
			}
		}
    	
		if (MAX_ASSETHISTORY < assetHistoryArr.size()) {
			LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
		} else {
			jarr = new JSONObject[assetHistoryArr.size()];
			jarr = assetHistoryArr.toArray(jarr);
            er.setData(jarr);
		}
		er.addMessages(messages);
        return new APIResult(er);
    }

    
    /**
     * Shapes a state or owner history entry like an edit history row. It always adds a state diff,
     * even when both states are null, and adds diffs for associated asset, assignee, owner,
     * department and a true is_loaned. Entries with a state_history_id are owner entries and take
     * the owner start time and assigner; others take the state ones.
     */
    private JSONObject parseStateHistoryJSON(JSONObject entityJSON) throws Exception {
    	entityJSON.put("operation", "edit");
    	ArrayList<JSONObject> diff=new ArrayList<JSONObject>();
	 	JSONObject field=new JSONObject();
	 	field.put("display_name", SDPAPIUtil.getI18NString("sdp.inventory.detailAsset.AssetState"));
	 	JSONObject obj=new JSONObject();
	 	obj.put("field", field);
	 	if (!entityJSON.isNull("previous_state") && !entityJSON.isNull("current_state")) {
	 		obj.put("previous_value", entityJSON.optJSONObject("previous_state").getString("name"));
		 	obj.put("current_value",  entityJSON.optJSONObject("current_state").getString("name"));
	 	} else if (!entityJSON.isNull("previous_state")) {
	 		obj.put("previous_value", entityJSON.optJSONObject("previous_state").getString("name"));
	 	} else if (!entityJSON.isNull("current_state")) {
	 		obj.put("current_value", entityJSON.optJSONObject("current_state").getString("name"));
	 	}
	 	diff.add(obj);
	 	if (!entityJSON.isNull("associated_asset")) {
	 		field=new JSONObject();
		 	field.put("display_name", SDPAPIUtil.getI18NString("booking.associate.asset.name"));
		 	obj=new JSONObject();
		 	obj.put("field", field);
		 	obj.put("current_value", entityJSON.optJSONObject("associated_asset").getString("name"));
		 	diff.add(obj);
	 	}
	 	if (!entityJSON.isNull("assigned_to")) {
	 		field=new JSONObject();
		 	field.put("display_name", SDPAPIUtil.getI18NString("sdp.solutions.details.history.user"));
		 	obj=new JSONObject();
		 	obj.put("field", field);
		 	obj.put("current_value", entityJSON.optJSONObject("assigned_to").getString("name"));
		 	diff.add(obj);
	 	}
	 	if (!entityJSON.isNull("resource_owner")) {
	 		field=new JSONObject();
		 	field.put("display_name", SDPAPIUtil.getI18NString("sdp.solutions.details.history.user"));
		 	obj=new JSONObject();
		 	obj.put("field", field);
		 	obj.put("current_value", entityJSON.optJSONObject("resource_owner").getString("name"));
		 	diff.add(obj);
	 	}
	 	if (!entityJSON.isNull("department") || !entityJSON.isNull("department_name")) {
	 		field=new JSONObject();
		 	field.put("display_name", SDPAPIUtil.getI18NString("sdp.inventory.wsDetailView.ownerDetails.dept"));
		 	obj=new JSONObject();
		 	obj.put("field", field);
			// A department object's name takes precedence over department_name.
			String departmentName = entityJSON.optString("department_name");
			if(!entityJSON.isNull("department")) {
				departmentName = entityJSON.optJSONObject("department").getString("name");
			}
			obj.put("current_value", departmentName);
		 	diff.add(obj);
	 	}
	 	if (!entityJSON.isNull("is_loaned") && entityJSON.optBoolean("is_loaned")) {
	 		field=new JSONObject();
		 	field.put("display_name", SDPAPIUtil.getI18NString("sdp.inventory.viewAssets.detailView.isLeased"));
		 	obj=new JSONObject();
		 	obj.put("field", field);
		 	obj.put("current_value", entityJSON.optString("is_loaned"));
		 	diff.add(obj);
	 	}
	 	entityJSON.put("diff", diff);
	 	if (!entityJSON.isNull("state_history_comments")) {
			entityJSON.put("description", entityJSON.getString("state_history_comments"));
		} else if (!entityJSON.isNull("owner_history_comments")) {
			entityJSON.put("description", entityJSON.getString("owner_history_comments"));
		}
	 	
	 	if (!entityJSON.isNull("state_history_id")) {
	 		if (!entityJSON.isNull("owner_start_time")) {
	 			JSONObject time = entityJSON.optJSONObject("owner_start_time");
	 			entityJSON.put("time", SDPAPIUtil.getClientDateTimeObj(time.get("value")));
	 		}
		 	JSONObject user = null;
		 	if (!entityJSON.isNull("owner_assigned_by")) {
		 		user = entityJSON.optJSONObject("owner_assigned_by");
		 	}
		 	entityJSON.put("assigned_by", user);
			entityJSON.put("by", user);
	 	} else {
	 		if (!entityJSON.isNull("state_start_time")) {
	 			JSONObject time = entityJSON.optJSONObject("state_start_time");
	 			entityJSON.put("time", SDPAPIUtil.getClientDateTimeObj(time.get("value")));
	 		}
		 	JSONObject user = null;
		 	if (!entityJSON.isNull("state_assigned_by")) {
		 		user = entityJSON.optJSONObject("state_assigned_by");
		 	}
		 	entityJSON.put("assigned_by", user);
			entityJSON.put("by", user);
	 	}
	 	// A null integration_key is removed rather than left as JSON null.
	 	if(entityJSON.isNull("integration_key")) {
	 		entityJSON.remove("integration_key");
	 	}
    	return entityJSON;
    }

}
