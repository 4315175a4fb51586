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

/**
 * Handler for asset entities: adds asset history columns, asset-specific joins, and rules for
 * which operation links are shown or hidden.
 */
public class AssetHandler extends DynamicEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(AssetHandler.class.getName());
    List<String> defaultAssetReferEntities = Arrays.asList(new String[]{"asset_category", "asset_type", "asset_depreciation_detail", "product", "asset_module"});
    List<String> assetReferEntitiesForChildFields = Arrays.asList(new String[]{"department"});
    public static final long MAX_ASSETHISTORY = 100L;

    /**
     * Maps the API history field names to their history column names, e.g. operation_identifier to
     * OPERATION_IDENTIFIER.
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

    @Override
    protected void validateURL(APIRequest request) throws Exception {
        // The module check runs only for a valid request allowed by the current license;
        // super.validateURL always runs afterwards either way.
        if (CommonUtil.isValid(request) && isApiAllowedForCurrentLicense(request)) {
            String entityName = CommonUtil.isValid(AssetAPIRequestUtil.getEntity(request)) ? request.entity.getName() : null;
            if (CommonUtil.isValidString(entityName)) {
                AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance(entityName);
                // Operations on an inactive asset module are rejected
                Boolean isInactive = !CommonUtil.isValidBoolean(assetModuleEntityUtil.isActive(entityName));
                if (CommonUtil.isValidBoolean(isInactive)) {
                    // Falls back to "Asset" in the message when the module has no display name.
                    throw new SDPAPIException("asset.invalid.add.operation.error", new Object[]{CommonUtil.isValidString(assetModuleEntityUtil.getDisplayName(entityName)) ? assetModuleEntityUtil.getDisplayName(entityName) : "Asset"}, 4007, "module");
                }
            }
        }
        super.validateURL(request);
    }

    @Override
    public void addJoinToQuery(SelectQuery selectQuery, Field field) throws Exception {
        // With a null field or query, nothing is joined, not even by the parent handler.
        if (CommonUtil.isValid(field) && CommonUtil.isValid(selectQuery)) {
            List<Table> tables = selectQuery.getTableList();
            if (CommonUtil.isValidCollection(tables)) {
                Join join = null;
                String fieldName = field.getName();
                switch (fieldName) {
                    case "product_depreciation":
                        // Skips the join when ComponentDefinition is already in the query, so it
                        // is never joined twice.
                        if (!tables.contains(Table.getTable("ComponentDefinition"))) {
                            join = new Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 1);
                        }
                        break;
                    default:
                        String tableName = field.getTableName();
                        if (CommonUtil.isValidString(tableName) && !tables.contains(Table.getTable(tableName))) {
                            switch (tableName) {
                                case "ResourceAssociation":
                                    join = new Join("Resources", "ResourceAssociation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1);
                                    break;
                                case "ResourceOwner":
                                    join = new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                }
                // Returns after adding an asset join so the parent handler does not join the same
                // table again; fields with no asset mapping, or whose table is already present,
                // fall through to it.
                if (CommonUtil.isValid(join)) {
                    selectQuery.addJoin(join);
                    return;
                }
            }
            super.addJoinToQuery(selectQuery, field);
        }
    }

    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        // The linked set keeps the prerequisite tables first and drops duplicates from the
        // list-view tables.
        Set<String> tableNames = new LinkedHashSet<>();
        tableNames.addAll(AssetTableUtil.getInstance().getPreRequisiteTables(entity.getName()));
        tableNames.addAll(entity.getAllTablesForListView());
        tableNames.removeIf(table -> "EntityInstanceAssociation".equals(table));
        SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(new ArrayList<>(tableNames));
        ListInfo listInfo = AssetAPIRequestUtil.getListInfo();
        // List info can be null, and then the required fields are left as they are.
        if (listInfo != null) {
            List<String> fieldsRequired = listInfo.getRequiredFields();
            // is_loaned is derived from the loan period, so both loan dates are needed
            if (CommonUtil.isValidCollection(fieldsRequired) && fieldsRequired.contains("is_loaned")) {
                // Example: ["name", "is_loaned"] becomes ["name", "is_loaned", "loan_start",
                // "loan_end"]. The list is changed in place, so it must be mutable.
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
     * Adds a link to the asset this one is used by, only when the current user is allowed to see
     * that asset. Scan links are processed even for an invalid bean.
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
                    // For example, asset 42 gives "/<plural module name>/42", under the link name
                    // "asset_42".
                    String href =  "/" + moduleName  + "/" + usedByAssetID;
                    links.put(apiRequest.er.getLinkAsObject("asset_" + usedByAssetID, href, EntityOperation.GET.getHttpMethod()));
                }
            }
            ScanDataAPIUtil.getInstance().processLinks(apiRequest, links);
        } catch (Exception e) {
            // Checked failures are rethrown unchecked, so link building fails the whole response.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true when the operation link should be hidden.
     */
    protected boolean excludeLink(JSONObject oper) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        String method = oper.optString("method");
        String name = oper.optString("name");
        // An empty method falls back to the link name for the remote-server check.
        String method_name = method.isEmpty() ? name : method;
        boolean is_excluded = false;
        try {
            // A link without a name is never excluded.
            if (!CommonUtil.isValidString(name)) {
                return is_excluded;
            }
            // On a remote server, these operations are hidden unless the link is a scan link.
            if (CommonUtil.isValidString(method_name) && ServiceDeskUtil.getInstance().isRemoteServer() && AssetConstant.REMOTE_CONTROL_EXCLUDED_OPERATIONS.contains(method_name) && !AssetConstant.SCAN_LINKS.contains(name)) {
                return true;
            }

            AllAssetBean allAssetBean = AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
            // The asset_asset entity never offers reconcile, add or copy.
            if ("asset_asset".equalsIgnoreCase(apiRequest.entity.getName()) && ("reconcile".equalsIgnoreCase(name) || "add".equalsIgnoreCase(name) || "copy".equalsIgnoreCase(name))) {
                return true;
            }
            if (AssetConstant.ASSET_LINKS.contains(name)) {
                DynamicEntity dynEntity = (DynamicEntity) apiRequest.entity;
                // A sub-module id takes precedence over the module id.
                Long moduleId = CommonUtil.isValidLong(dynEntity.getSubModuleId()) ? dynEntity.getSubModuleId() : dynEntity.getModuleId();
                is_excluded = !CommonUtil.isValidBoolean(AssetModuleEntityUtil.getInstance().isAsset(moduleId));
            }
            // Each later check runs only while nothing has excluded the link yet, so the first
            // exclusion wins and skips the remaining lookups.
            if (!is_excluded && AssetConstant.ATTACH_LINKS.contains(name) && CommonUtil.isValid(allAssetBean)) {
                // Attach links are hidden when this asset is already used by another asset.
                is_excluded = CommonUtil.isValidLong(allAssetBean.fetchUsedByAssetID(null));
            }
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
            // Checked only when the asset has an assigned user; the link is hidden when that user
            // is inactive.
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

}
