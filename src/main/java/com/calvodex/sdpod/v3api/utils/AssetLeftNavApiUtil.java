/*
 * Builds the JSON for the asset module's left navigation panel and for its search variant.
 * getAssetLeftNav puts together, in order, the top categories from AssetConstants that pass
 * isKeyExcluded, a tree of asset modules walked down from the "asset_asset" root through
 * AssetModuleEntityUtil, and the bottom categories. The bottom categories' nested sub-tabs are
 * filtered and localized, and the "groups" tab is filled with asset groups read page by page from
 * the list API. getAssetLeftNavSearch flattens the module tree into one sorted list in which each
 * module carries its ancestors' display names as "path". Both entry points wrap the result in an
 * EntityOrRelationshipResponse, recording any exception as a failure message before rethrowing it.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SortByName;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * isKeyExcluded is protected, and getInstance hands back whatever object
 * ServiceDeskUtil.getUtilClassInstance supplies under this class name, so that object decides
 * which tabs are hidden.
 */
public class AssetLeftNavApiUtil {
    protected static final Logger LOGGER = Logger.getLogger(AssetLeftNavApiUtil.class.getName());
    /**
     * Cached instance shared by every caller; it is set on the first getInstance call and reused
     * afterwards.
     */
    private static AssetLeftNavApiUtil leftNavApiUtil = null;

    /**
     * Tries the configured implementation first; if the lookup throws (logged) or yields null, it
     * falls back to a plain instance, so the method does not return null.
     */
    public static AssetLeftNavApiUtil getInstance() {
        if (leftNavApiUtil == null) {
            try {
                ServiceDeskUtil.getInstance();
                leftNavApiUtil = (AssetLeftNavApiUtil) ServiceDeskUtil.getUtilClassInstance("AssetLeftNavApiUtil", null);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to instantiate class for AssetLeftNavApiUtil:",e);
            }
            if (leftNavApiUtil == null) leftNavApiUtil = new AssetLeftNavApiUtil();
        }
        return leftNavApiUtil;
    }

    /**
     * Decides whether a nav entry is hidden; key is the top-level tabName, and obj is null for the
     * tab itself or the sub-tab being checked, matched by its display_key. The rules are tried in
     * order and the first match returns true. Because top-level calls pass null, the obj clauses
     * only apply while processSubTabs walks sub-tabs. The unnumbered software rule hides the
     * software sub-tab whose display key is "sdp.inventory.breadcrumb.software" in an asset build,
     * and hides every software entry when neither an asset build nor IT helpdesk.
     */
    protected  boolean isKeyExcluded(String key, JSONObject obj) throws Exception {
        // In remote mode these five tabs are hidden outright, whatever obj holds, so their
        // sub-tabs never get checked.
        if (AssetUtil.isRemote && (key.equals("groups") || key.equals("asset_loan") || key.equals("barcode") || key.equals("asset_replenishment") || key.equals("summary"))) {
            return true;
        }
        else if(key.equals("barcode") && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS") && !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")) {
            return true;
        }
        else if(key.equals("groups") && ServiceDeskUtil.isMSPLicense() && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") || (obj != null && obj.optString("display_key").equals("sdp.inventory.breadcrumb.managegroups")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") || (obj != null && obj.optString("display_key").equals("sdp.inventory.breadcrumb.newgroups")) && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS"))){
            return true;
        }
        else if(key.equals("software") && ServiceDeskUtil.getInstance().isAssetBuild() && obj != null && obj.optString("display_key").equals("sdp.inventory.breadcrumb.software") || key.equals("software") && !MDHSettings.getInstance().isITHelpdesk() && !ServiceDeskUtil.getInstance().isAssetBuild())
            return true;
        else if(!(!ServiceDeskUtil.getInstance().isAssetBuild() && (ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician"))) && key.equals("booking_loan")){
            return true;
        }else if(!ServiceDeskUtil.getInstance().isAssetBuild() && (ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician")) && key.equals("asset_loan")){
            return true;
        } else if(key.equals("booking_loan") && obj != null && obj.optString("display_key").equals("booking.settings") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return true;
        } else if (AssetUtil.isRemote && key.equals("software") && obj != null && (obj.optString("display_key").equals("sdp.inventory.lhsViews.sl")||obj.optString("display_key").equals("sdp.inventory.lhsViews.sl")||obj.optString("display_key").equals("sdp.software.license.agreement.linkname")||obj.optString("display_key").equals("ae.admin.o365"))) {
            return true;
        } else if(key.equals("summary") && !MDHSettings.getInstance().isITHelpdesk()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Recursively turns one module bean and its descendants into a tree node with id (API plural
     * name), api_name, text, href, icon and, when child ids exist, a "children" set. It returns
     * null for an invalid bean; callers validate the bean first, so null does not reach the sets.
     */
    private Map getMapForTreeView(Long id, AssetModuleBean beanObject) throws Exception {
        Map assetModuleMap = null;
        if(CommonUtil.isValidEntityBeanObject(beanObject)) {
            assetModuleMap = new HashMap();
            assetModuleMap.put("id", beanObject.fetchAPIPluralName(null));
            assetModuleMap.put("api_name", beanObject.fetchName(null));
            assetModuleMap.put("text", beanObject.fetchDisplayPluralName(null));
            assetModuleMap.put("href", "/ui/asset?module=" + beanObject.fetchAPIPluralName(null) + "&mode=get");
            assetModuleMap.put("icon",beanObject.fetchIconURL(null));
            // The util is looked up per id; inside the loop the variable is reassigned for each
            // child, so every child is resolved by its own util.
            AssetModuleEntityUtil entityUtil = AssetModuleEntityUtil.getInstance(id);
            if(CommonUtil.isValid(entityUtil)) {
                Collection<Long> childIDs = entityUtil.getChildIDs(id);
                if(CommonUtil.isValidCollection(childIDs)) {
                    // TreeSet keeps siblings ordered by SortByName, and entries the comparator
                    // ranks equal are stored only once.
                    Set<Map> children = new TreeSet<Map>(new SortByName());
                    for(Long childID: childIDs) {
                        entityUtil = AssetModuleEntityUtil.getInstance(childID);
                        if(CommonUtil.isValid(entityUtil)) {
                            AssetModuleBean childBeanObject = entityUtil.getBeanObject(childID);
                            if(CommonUtil.isValidEntityBeanObject(childBeanObject)) {
                                children.add(getMapForTreeView(childID, childBeanObject));
                            }
                        }
                    }
                    assetModuleMap.put("children", children);
                }
            }
        }
        return assetModuleMap;
    }

    /**
     * Builds the "All assets" root of the module tree from the direct children of "asset_asset".
     * Outside an asset build and outside IT helpdesk, modules are grouped only as assets or
     * components; otherwise each of those is further split into IT and non-IT. The root is always
     * returned with the fixed id "asset_assets", and its "children" key is present only when some
     * group has entries.
     */
    public Map getAssetModuleHierarchyTree() throws Exception {
        Map assetModuleMap = null;
        SDResourceBundle sdResourceBundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        if(!ServiceDeskUtil.getInstance().isAssetBuild() && ! MDHSettings.getInstance().isITHelpdesk()) {
            Set<Map> assetsSet = new TreeSet<Map>(new SortByName());
            Set<Map> componentsSet = new TreeSet<Map>(new SortByName());
            AssetModuleEntityUtil entityUtil = AssetModuleEntityUtil.getInstance("asset_asset");
            if(CommonUtil.isValid(entityUtil)) {
                Collection<Long> childIDs = entityUtil.getChildIDs("asset_asset");
                if(CommonUtil.isValidCollection(childIDs)) {
                    for(Long childID: childIDs) {
                        entityUtil = AssetModuleEntityUtil.getInstance(childID);
                        if(CommonUtil.isValid(entityUtil)) {
                            AssetModuleBean childBeanObject = entityUtil.getBeanObject(childID);
                            if(CommonUtil.isValidEntityBeanObject(childBeanObject)) {
                                // A child module that is neither an asset nor a component is left
                                // out of the tree.
                                if(entityUtil.isAsset(childID)) {
                                    assetsSet.add(getMapForTreeView(childID, childBeanObject));
                                } else if(entityUtil.isComponent(childID)) {
                                    componentsSet.add(getMapForTreeView(childID, childBeanObject));
                                }
                            }
                        }
                    }
                }
            }
            // Group headers carry only text and children, no id or href; an empty group is not
            // added at all.
            List allAssetsList = new ArrayList();
            if(CommonUtil.isValidCollection(assetsSet)) {
                Map assetsMap = new HashMap();
                assetsMap.put("text", sdResourceBundle.getString("sdp.header.resources"));
                assetsMap.put("children", assetsSet);
                allAssetsList.add(assetsMap);
            }
            if(CommonUtil.isValidCollection(componentsSet)) {
                Map componentsMap = new HashMap();
                componentsMap.put("text", sdResourceBundle.getString("sdp.inventory.listviewWS.components"));
                componentsMap.put("children", componentsSet);
                allAssetsList.add(componentsMap);
            }
            Map allAssetsMap = new HashMap();
            allAssetsMap.put("text", sdResourceBundle.getString("sdp.inventory.assets.all"));
            allAssetsMap.put("icon","/images/asset-it-assets.svg");
            allAssetsMap.put("href", "/ui/asset?module=asset_assets&mode=get");
            allAssetsMap.put("id", "asset_assets");
            allAssetsMap.put("api_name", "asset_asset");
            // With no assets and no components the root is sent without a "children" key rather
            // than with an empty list.
            if(allAssetsList.size()  > 0) {
                allAssetsMap.put("children", allAssetsList);
            }
            assetModuleMap = allAssetsMap;
        } else {
            // Extra nesting level: root, then Resources or Components, then IT or non-IT groups,
            // then modules.
            Set<Map> iTAssetSet = new TreeSet<Map>(new SortByName());
            Set<Map> nonITAssetSet = new TreeSet<Map>(new SortByName());
            Set<Map> iTComponentSet = new TreeSet<Map>(new SortByName());
            Set<Map> nonITComponentSet = new TreeSet<Map>(new SortByName());
            AssetModuleEntityUtil entityUtil = AssetModuleEntityUtil.getInstance("asset_asset");
            if(CommonUtil.isValid(entityUtil)) {
                Collection<Long> childIDs = entityUtil.getChildIDs("asset_asset");
                if(CommonUtil.isValidCollection(childIDs)) {
                    for(Long childID: childIDs) {
                        entityUtil = AssetModuleEntityUtil.getInstance(childID);
                        if(CommonUtil.isValid(entityUtil)) {
                            AssetModuleBean childBeanObject = entityUtil.getBeanObject(childID);
                            if(CommonUtil.isValidEntityBeanObject(childBeanObject)) {
                                // A module flagged neither IT nor non-IT is dropped even if it is
                                // an asset or component.
                                if(entityUtil.isIT(childID)) {
                                    if(entityUtil.isAsset(childID)) {
                                        iTAssetSet.add(getMapForTreeView(childID, childBeanObject));
                                    } else if(entityUtil.isComponent(childID)) {
                                        iTComponentSet.add(getMapForTreeView(childID, childBeanObject));
                                    }
                                } else if(entityUtil.isNONIT(childID)) {
                                    if(entityUtil.isAsset(childID)) {
                                        nonITAssetSet.add(getMapForTreeView(childID, childBeanObject));
                                    } else if(entityUtil.isComponent(childID)) {
                                        nonITComponentSet.add(getMapForTreeView(childID, childBeanObject));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Example: if only IT assets exist, the root's children become [Resources {children:
            // [IT assets {children: modules}]}] and no Components header appears.
            List allAssetsList = new ArrayList();

            List assetsList = new ArrayList();
            if(CommonUtil.isValidCollection(iTAssetSet)) {
                Map iTAssetsMap = new HashMap();
                iTAssetsMap.put("text", sdResourceBundle.getString("sdp.inventory.breadcrumb.itassets"));
                iTAssetsMap.put("children", iTAssetSet);
                assetsList.add(iTAssetsMap);
            }
            if(CommonUtil.isValidCollection(nonITAssetSet)) {
                Map nonITAssetsMap = new HashMap();
                nonITAssetsMap.put("text", sdResourceBundle.getString("sdp.inventory.breadcrumb.nonitassets"));
                nonITAssetsMap.put("children", nonITAssetSet);
                assetsList.add(nonITAssetsMap);
            }
            // The Resources header is added only when at least one of its IT or non-IT groups was
            // added.
            if(CommonUtil.isValidCollection(assetsList)) {
                Map assetsMap = new HashMap();
                assetsMap.put("text", sdResourceBundle.getString("sdp.header.resources"));
                assetsMap.put("children", assetsList);
                allAssetsList.add(assetsMap);
            }

            List componentsList = new ArrayList();
            if(CommonUtil.isValidCollection(iTComponentSet)) {
                Map iTComponentsMap = new HashMap();
                iTComponentsMap.put("text", sdResourceBundle.getString("asset.left.panel.it.components"));
                iTComponentsMap.put("children", iTComponentSet);
                componentsList.add(iTComponentsMap);
            }
            if(CommonUtil.isValidCollection(nonITComponentSet)) {
                Map nonITComponentsMap = new HashMap();
                nonITComponentsMap.put("text", sdResourceBundle.getString("asset.left.panel.nonit.components"));
                nonITComponentsMap.put("children", nonITComponentSet);
                componentsList.add(nonITComponentsMap);
            }
            if(CommonUtil.isValidCollection(componentsList)) {
                Map componentsMap = new HashMap();
                componentsMap.put("text", sdResourceBundle.getString("sdp.inventory.listviewWS.components"));
                componentsMap.put("children", componentsList);
                allAssetsList.add(componentsMap);
            }

            Map allAssetsMap = new HashMap();
            allAssetsMap.put("text", sdResourceBundle.getString("sdp.inventory.assets.all"));
            allAssetsMap.put("icon","/images/asset-it-assets.svg");
            allAssetsMap.put("href", "/ui/asset?module=asset_assets&mode=get");
            allAssetsMap.put("id", "asset_assets");
            allAssetsMap.put("api_name", "asset_asset");
            if(allAssetsList.size() > 0 ) {
                allAssetsMap.put("children",allAssetsList);
            }
            assetModuleMap = allAssetsMap;
        }
        return assetModuleMap;
    }

    /**
     * Appends one {id, text, href} entry per asset group to the given array, which is mutated and
     * returned. It pages through the asset_group list API 100 rows at a time: with 250 groups the
     * calls use start_index 1, 101 and 201, and the loop stops once the list info reports
     * has_more_rows false.
     */
    private JSONArray leftNavGroups(JSONArray groups) throws Exception{
        APIRequest apiRequest = null;
        long startIndex = 1;
        long rowCount = 100;
        do{
            apiRequest = SDPAPIUtil.invokeListAPICall("asset_group", new JSONObject().put("row_count", rowCount).put("start_index", startIndex), null, null, false, false);
            JSONArray groupList = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("asset_groups");
            for(int i=0 ; i<groupList.length() ;i++){
                JSONObject obj=groupList.getJSONObject(i);
                JSONObject gObj=new JSONObject();
                gObj.put("id",obj.get("id"));
                gObj.put("text",obj.get("name"));
                // The link opens the group list view keyed by the group's id.
                gObj.put("href", "/GroupListView.do?mode=get&Group="+obj.get("id"));
                groups.put(gObj);
            }
            startIndex += rowCount;
        }while((Boolean)apiRequest.inputData.listInfoObj.getListInfo().get("has_more_rows"));
        return groups;
    }

    /**
     * Builds the "data" array in a fixed order: surviving top categories, then the module tree,
     * then bottom categories. Each top category is copied into a new JSONObject and given
     * localized text from its display_key.
     */
    private JSONObject getAssetLeftNavObject() throws Exception {
        SDResourceBundle sdResourceBundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

        JSONArray data = new JSONArray();
        ArrayList<HashMap<String,Object>>topCategories = AssetConstants.LEFT_NAV_TOP_CATEGORIES;
        for(HashMap<String,Object>  category : topCategories) {
            // Top-level checks pass a null obj, so only the tab-wide rules of isKeyExcluded apply
            // here.
            if(isKeyExcluded(category.get("tabName").toString(),null)) {
                continue;
            }
            JSONObject topCategory = new JSONObject(category);
            topCategory.put("text", sdResourceBundle.getString(topCategory.optString("display_key")));
            data.put(topCategory);
        }
        Map assetModuleHierarchyTreeMap = getAssetModuleHierarchyTree();
        // getAssetModuleHierarchyTree always returns a root map, so this check decides nothing in
        // the code shown but guards against an empty result.
        if(CommonUtil.isValidMap(assetModuleHierarchyTreeMap)) {
            data.put(assetModuleHierarchyTreeMap);
        }
        data = processBottomCategories(data,false);

        JSONObject res = new JSONObject()
                .put("data", data);
        return res;
    }

    /**
     * Wraps the nav data in a response named "asset_left_nav". On failure the exception is
     * recorded in the messages and rethrown, so the caller gets the exception rather than the
     * response; the finally block attaches messages on both paths.
     */
    public APIResult getAssetLeftNav() throws Exception {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("asset_left_nav",false);
        try {
            JSONObject data = getAssetLeftNavObject();
            er.setData(data);
        }
        catch(Exception exception) {
            em.addFailure(exception);
            throw exception;
        }
        finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    /**
     * Same node fields as getMapForTreeView but without children, since the search view is flat;
     * null for an invalid bean.
     */
    private Map getMapForSearchView(Long id, AssetModuleBean beanObject) {
        Map assetModuleMap = null;
        if(CommonUtil.isValidEntityBeanObject(beanObject)) {
            assetModuleMap = new HashMap();
            assetModuleMap.put("id", beanObject.fetchAPIPluralName(null));
            assetModuleMap.put("api_name", beanObject.fetchName(null));
            assetModuleMap.put("text", beanObject.fetchDisplayPluralName(null));
            assetModuleMap.put("href", "/ui/asset?module=" + beanObject.fetchAPIPluralName(null) + "&mode=get");
            assetModuleMap.put("icon",beanObject.fetchIconURL(null));
        }
        return assetModuleMap;
    }

    /**
     * Maps the ancestor beans, root first, to their display names, skipping invalid beans; it
     * returns null when the list is not a valid collection.
     */
    public List<String> getPath(ArrayList<AssetModuleBean> parentList) {
        List<String> result = null;
        if(CommonUtil.isValidCollection(parentList)) {
            result = new ArrayList<String>();
            for(AssetModuleBean beanObject: parentList) {
                if(CommonUtil.isValidEntityBeanObject(beanObject)) {
                    result.add(beanObject.fetchDisplayName(null))
                    ;
                }
            }
        }
        return result;
    }

    /**
     * Depth-first walk that adds every module in the subtree, not only the leaves, to result as
     * flat search nodes. parentList works as an ancestor stack: the current bean is pushed before
     * descending into each child and popped afterwards, so when a node's path is built the list
     * holds exactly its ancestors. Example for A > B > C: C gets path [A, B], B gets [A]. The bean
     * must be valid, since a null map from getMapForSearchView would fail at the put below.
     */
    public void populateAssetModuleforSearchObject(Long id, AssetModuleBean beanObject, ArrayList<AssetModuleBean> parentList, Set result) throws Exception{
        Map assetModuleMap = getMapForSearchView(id, beanObject);
        AssetModuleEntityUtil entityUtil = AssetModuleEntityUtil.getInstance(id);
        if(CommonUtil.isValid(entityUtil)) {
            Collection<Long> childIDs = entityUtil.getChildIDs(id);
            if(CommonUtil.isValidCollection(childIDs)) {
                for(Long childID: childIDs) {
                    entityUtil = AssetModuleEntityUtil.getInstance(childID);
                    if(CommonUtil.isValid(entityUtil)) {
                        AssetModuleBean childBeanObject = entityUtil.getBeanObject(childID);
                        if(CommonUtil.isValidEntityBeanObject(childBeanObject)) {
                            parentList.add(beanObject);
                            populateAssetModuleforSearchObject(childID, childBeanObject, parentList, result);
                            // Popping restores the list before the next sibling, so siblings do
                            // not see each other in their paths.
                            parentList.remove(beanObject);
                        }
                    }
                }
            }
        }
        // The path is computed after the children are visited; the list is back to this node's
        // ancestors by then because each push was paired with a pop.
        assetModuleMap.put("path", getPath(parentList));
        result.add(assetModuleMap);
    }


    /**
     * Collects every module under "asset_asset", at any depth, into one set sorted by SortByName
     * under an "All assets" root; modules the comparator ranks equal collapse into one entry. It
     * returns null when nothing was found, and the caller then leaves the root out.
     */
    public JSONObject getAssetModuleSearchObject() throws Exception {
        JSONObject assetModuleObject = null;
        Set<Map> resultSet = new TreeSet<Map>(new SortByName());
        AssetModuleEntityUtil entityUtil = AssetModuleEntityUtil.getInstance("asset_asset");
        if(CommonUtil.isValid(entityUtil)) {
            Collection<Long> childIDs = entityUtil.getChildIDs("asset_asset");
            if(CommonUtil.isValidCollection(childIDs)) {
                for(Long childID: childIDs) {
                    entityUtil = AssetModuleEntityUtil.getInstance(childID);
                    if(CommonUtil.isValid(entityUtil)) {
                        AssetModuleBean beanObject = entityUtil.getBeanObject(childID);
                        if(CommonUtil.isValidEntityBeanObject(beanObject)) {
                            // Each top-level module starts with a fresh empty ancestor list.
                            populateAssetModuleforSearchObject(childID, beanObject, new ArrayList<AssetModuleBean>(), resultSet);
                        }
                    }
                }
            }
        }
        if(CommonUtil.isValidSet(resultSet)) {
            // The JSONArray constructor wraps each map in the sorted set as a JSONObject, keeping
            // the sorted order.
            JSONArray allAssetsArray = new JSONArray(resultSet);
            JSONObject allAssetsObject = new JSONObject();
            SDResourceBundle sdResourceBundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            allAssetsObject.put("id","asset_assets");
            allAssetsObject.put("text",sdResourceBundle.getString("sdp.inventory.assets.all"));
            allAssetsObject.put("icon","/images/asset-it-assets.svg");
            allAssetsObject.put("children",allAssetsArray);
            assetModuleObject = allAssetsObject;
        }
        return assetModuleObject;
    }

    /**
     * Search variant of the nav data: the flat module root, if any, followed by the same bottom
     * categories as the normal nav.
     */
    public JSONObject getAssetLeftNavSearchObject() throws Exception {
        JSONArray data = new JSONArray();
        JSONObject assetModuleSearchObject = getAssetModuleSearchObject();
        if(assetModuleSearchObject != null) {
            data.put(assetModuleSearchObject);
        }
        data = processBottomCategories(data,true);


        JSONObject res = new JSONObject()
                .put("data", data);
        return res;

    }

    /**
     * Same wrapping as getAssetLeftNav under the name "asset_left_nav_search": the failure is
     * recorded, then rethrown.
     */
    public APIResult getAssetLeftNavSearch() throws Exception {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("asset_left_nav_search",false);
        try {
            JSONObject data = getAssetLeftNavSearchObject();
            er.setData(data);
        }
        catch(Exception exception) {
            em.addFailure(exception);
            throw exception;
        }
        finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    /**
     * Appends each bottom category that passes isKeyExcluded to data and returns that same array.
     * For each one it copies the constant entry, localizes its text, and filters and localizes its
     * sub-tabs under the parent tabName. A "children" key is set only when something remains.
     */
    public JSONArray processBottomCategories(JSONArray data, Boolean forSearch) throws Exception {
        SDResourceBundle sdResourceBundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

        ArrayList<HashMap<String, Object>> bottomCategories = AssetConstants.LEFT_NAV_BOTTOM_CATEGORIES;
        for (HashMap<String, Object> tab : bottomCategories) {
            String tabName = tab.get("tabName").toString();
            if(isKeyExcluded(tabName,null)) {
                continue;
            }
            JSONObject bottomCategory = new JSONObject(tab);
            bottomCategory.put("text", sdResourceBundle.getString(bottomCategory.optString("display_key")));
            JSONArray subTabs = bottomCategory.optJSONArray("children");
            // A tab without configured children starts from an empty array, so the groups tab can
            // still receive fetched groups.
            subTabs = subTabs != null ? subTabs : new JSONArray();
            subTabs = processSubTabs(subTabs,tabName);
            // Fetched groups are appended after the configured sub-tabs and skip processSubTabs,
            // so they get no exclusion check or localization.
            if(tabName.equalsIgnoreCase("groups")) {
                subTabs = leftNavGroups(subTabs);
            }
            if (!subTabs.isEmpty()) {
                bottomCategory.put("children", subTabs);
            }
            data.put(bottomCategory);
        }
        return data;
    }
    /**
     * Filters and localizes the sub-tab array in place, recursing into nested "children". Every
     * level is checked with the top-level tabName plus the sub-tab object, so display_key rules
     * apply at any depth. Kept entries with a display_key get localized text.
     */
    public JSONArray processSubTabs(JSONArray subTabs,String tabName) throws Exception {
        SDResourceBundle sdResourceBundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

        if(!subTabs.isEmpty()) {
            for (int i = 0; i < subTabs.length(); i++) {
                JSONObject subTab = (JSONObject) subTabs.opt(i);
                if (isKeyExcluded(tabName, subTab)) {
                    // JSONArray.remove shifts later elements left, so the loop bound from length()
                    // shrinks with each removal.
                    subTabs.remove(i);
                    // stay on the same index after the removal
                    i--;
                } else if(subTab.has("display_key")){
                    subTab.put("text", sdResourceBundle.getString(subTab.optString("display_key")));
                }
                // Nested arrays are changed in place, so the recursive call's return value is not
                // needed.
                if (subTab.has("children")) {
                    processSubTabs(subTab.optJSONArray("children"),tabName);
                }
            }
        }
        return subTabs;
    }
}
