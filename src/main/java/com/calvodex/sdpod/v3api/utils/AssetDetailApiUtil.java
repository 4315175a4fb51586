/*
 * Supplies the metadata for an asset's detail view in the v3 API: fixed sets of field names, tab
 * descriptors, action names with their resource bundle keys, and permission names. The sets are
 * built once, in static initializers, when the class loads. getTabsForDetailsView starts from the
 * common tabs and adds the mobile or computer tabs according to the request entity's hierarchy. It
 * then asks isTabExcluded about each tab and gives every kept tab a localized display_name.
 * processLinks hands link processing to the scan data utility and falls back to the links it was
 * given.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetDetailApiUtil {

    /**
     * Shared instance, created on the first getInstance call; later calls return the same object.
     */
    private static AssetDetailApiUtil  assetDetailApiUtil = null;

    public static AssetDetailApiUtil getInstance(){
        if (assetDetailApiUtil == null){
            assetDetailApiUtil = new AssetDetailApiUtil();
        }
        return assetDetailApiUtil;
    }

    public static final Set<String> DETAILS_VIEW_FIELDS;
    static {
        Set<String> tempSet = new HashSet<>();
        tempSet.add("manufacturer");
        tempSet.add("part_no");
        tempSet.add("purchase_order_no");
        tempSet.add("purchase_order");
        tempSet.add("logged_on_user");
        tempSet.add("domain");

        tempSet.add("agent_installed_time");
        tempSet.add("remote_office");
        tempSet.add("last_boot_time");
        tempSet.add("agent_version");
        tempSet.add("last_contact_time");
        tempSet.add("chassis_type");
        tempSet.add("total_disk_space");
        tempSet.add("region");

        // Set.copyOf gives an unmodifiable set whose iteration order is unspecified, so callers
        // should only test membership here.
        DETAILS_VIEW_FIELDS = Set.copyOf(tempSet);
    }

    /**
     * Tabs shown for every asset type. Each tab has a "name", used by isTabExcluded, and a
     * "display_key", which is a resource bundle key. The set is unmodifiable and keeps the order
     * of these additions, which decides the order of the tabs.
     */
    public static final Set<JSONObject>  DETAILS_VIEW_TABS;

    static {
        Set<JSONObject> tempSet = new LinkedHashSet<>();

        tempSet.add(
                new JSONObject().put("name", "assetinfo").put("display_key", "sdp.inventory.ws.detail.resdetails")
        );

        tempSet.add(
                new JSONObject().put("name", "relationship").put("display_key", "sdp.inventory.ws.detail.relationships")
        );

        tempSet.add(
                new JSONObject().put("name", "contracts").put("display_key", "sdp.header.contracts")
        );

        tempSet.add(
                new JSONObject().put("name", "financials").put("display_key", "sdp.inventory.detailAsset.Financials")
        );

        tempSet.add(
                new JSONObject().put("name", "associations").put("display_key", "asset.header.associations")
        );

        tempSet.add(
                new JSONObject().put("name", "history").put("display_key", "sdp.inventory.wsDetailView.tabHeader.history")
        );

        DETAILS_VIEW_TABS = Collections.unmodifiableSet(tempSet);
    }

    public static final Set<JSONObject>  DETAILS_VIEW_COMPUTER_TABS;

    static {
        Set<JSONObject> tempSet = new LinkedHashSet<>();

        // The "fields" list is stored as a JSON array inside the tab object, so it serializes as a
        // JSON array when the tab is copied through toString.
        tempSet.add(new JSONObject().put(
                "name", "hardwares").put("display_key", "sdp.inventory.wsDetailView.tabHeader.hardware"
        ).put("fields",new ArrayList<String>(){{
            add("keyboards");
            add("hard_disks");
            add("logical_drives");
            add("memory_modules");
            add("monitors");
            add("motherboards");
            add("mouse_devices");
            add("physical_drives");
            add("ports");
            add("printer_details");
            add("processors");
            add("usb_controllers");
            add("video_cards");
            add("network_adapters");
            add("sound_cards");
        }}));

        tempSet.add(new JSONObject().put(
                "name", "softwares").put("display_key", "sdp.inventory.wsDetailView.tabHeader.software"
        ));

        tempSet.add(new JSONObject().put(
                "name", "virtual_machines").put("display_key", "sdp.inventory.wsDetailView.ws.virtualmachines"
        ));

        // The system tab lists a single field, user_accounts.
        tempSet.add(new JSONObject().put("name", "system").put("display_key", "sdp.reports.customReport.systemuser")
                .put("fields",new ArrayList<String>(){{ add("user_accounts"); } }));

        DETAILS_VIEW_COMPUTER_TABS = Collections.unmodifiableSet(tempSet);
    }

    public static final Set<JSONObject>  DETAILS_VIEW_MOBILE_TABS;

    static {

        Set<JSONObject> tempSet = new LinkedHashSet<>();

        tempSet.add(
                new JSONObject().put("name", "applications")
                        .put("display_key", "ae.mdm.detailsPage.applications.header")
                        .put("fields",new ArrayList<String>(){{ add("applications"); } })
        );

        // Set.copyOf drops the insertion order of the LinkedHashSet, which has no effect while the
        // set holds one tab.
        DETAILS_VIEW_MOBILE_TABS = Set.copyOf(tempSet);

    }

    /**
     * Maps each action name to its resource bundle key. Every name in ASSET_LIST_VIEW_ACTIONS and
     * ASSET_DETAIL_VIEW_ACTIONS has an entry here. uninstall_agent, upgrade_agent and
     * generate_barcodes appear only in this map.
     */
    public static final HashMap<String, String> ASSET_ACTIONS_DISPLAY_KEY;

    static {
        ASSET_ACTIONS_DISPLAY_KEY = new HashMap<>();

        ASSET_ACTIONS_DISPLAY_KEY.put("copy", "sdp.inventory.wsRtPanel.copyresource");
        ASSET_ACTIONS_DISPLAY_KEY.put("print_preview", "sdp.contract.addNew.PPView");
        ASSET_ACTIONS_DISPLAY_KEY.put("configure_depreciation", "sdp.asset.ws.adddepreciation");
        ASSET_ACTIONS_DISPLAY_KEY.put("modify_type", "sdp.asset.ws.modifytype");
        ASSET_ACTIONS_DISPLAY_KEY.put("attach_document", "sdp.inventory.swDetail.rtPanel.attachdocument");
        ASSET_ACTIONS_DISPLAY_KEY.put("modify_state", "sdp.inventory.listview.modifystate");
        ASSET_ACTIONS_DISPLAY_KEY.put("attach_asset", "sdp.inventory.wsRtPanel.attachAsset.title");
        ASSET_ACTIONS_DISPLAY_KEY.put("attach_component", "sdp.inventory.wsRtPanel.attachcomp.title");
        ASSET_ACTIONS_DISPLAY_KEY.put("change_scan_credential", "sdp.inventory.wsRtPanel.changecredential");
        ASSET_ACTIONS_DISPLAY_KEY.put("add_software", "sdp.inventory.breadcrumb.addSW");
        ASSET_ACTIONS_DISPLAY_KEY.put("uninstall_agent", "sdp.asset.scan.agentaction.uninstall");
        ASSET_ACTIONS_DISPLAY_KEY.put("upgrade_agent", "sdp.asset.scan.agentaction.upgrade");
        ASSET_ACTIONS_DISPLAY_KEY.put("add_to_group", "sdp.inventory.addtogroup.addtogroup");
        ASSET_ACTIONS_DISPLAY_KEY.put("generate_barcodes", "ae.barcode.addAsset.barcode");
        ASSET_ACTIONS_DISPLAY_KEY.put("assign_to_department", "sdp.inventory.listviewWS.assigntodept");
        ASSET_ACTIONS_DISPLAY_KEY.put("reconcile", "sdp.purchase.reconcile.label");
        ASSET_ACTIONS_DISPLAY_KEY.put("assign_to_site", "sdp.asset.listview.assign.site");
        ASSET_ACTIONS_DISPLAY_KEY.put("scan_now", "sdp.inventory.scanNowAction");
        ASSET_ACTIONS_DISPLAY_KEY.put("excluded_from_scan", "sdp.inventory.workstation.scan.result.scanexcluded");
    }

    public static final Set<String> ASSET_LIST_VIEW_ACTIONS;

    static {
        Set<String> tempSet = new LinkedHashSet<>();

        tempSet.add("scan_now");
        tempSet.add("excluded_from_scan");
        tempSet.add("change_scan_credential");
        tempSet.add("assign_to_department");
        tempSet.add("modify_state");
        tempSet.add("modify_type");
        tempSet.add("assign_to_site");
        tempSet.add("configure_depreciation");
        tempSet.add("add_to_group");
        tempSet.add("reconcile");

        // Set.copyOf keeps no order, so the order of the additions above does not carry into the
        // resulting set.
        ASSET_LIST_VIEW_ACTIONS = Set.copyOf(tempSet);
    }

    public static final Set<String> ASSET_DETAIL_VIEW_ACTIONS;

    static {
        Set<String> tempSet = new LinkedHashSet<>();

        tempSet.add("modify_type");
        tempSet.add("change_scan_credential");
        tempSet.add("add_software");
        tempSet.add("copy");
        tempSet.add("print_preview");
        tempSet.add("attach_document");
        tempSet.add("attach_asset");
        tempSet.add("attach_component");
        tempSet.add("configure_depreciation");

        // Unmodifiable, and in no fixed order, like the list view set.
        ASSET_DETAIL_VIEW_ACTIONS = Set.copyOf(tempSet);
    }

    public static final Set<String> ASSET_PERMISSIONS;

    static {
        Set<String> tempSet = new LinkedHashSet<>();

        tempSet.add("links_add_product_type");
        tempSet.add("links_add_product");
        tempSet.add("links_add_vendor");
        tempSet.add("links_product_vendor_association");
        tempSet.add("assign_state");
        tempSet.add("add_cost");
        tempSet.add("edit_cost");
        tempSet.add("delete_cost");
        tempSet.add("modify_state");

        // Same construction as the action sets: unmodifiable and unordered.
        ASSET_PERMISSIONS = Set.copyOf(tempSet);
    }

    /**
     * Builds the ordered tab list for one request. Worked example: a computer entity that is not
     * remote and not a component, with Contracts enabled and the ViewContract role held, yields
     * assetinfo, relationship, contracts, financials, associations (subject to its role check),
     * history, hardwares, softwares, virtual_machines and system.
     */
    public JSONArray getTabsForDetailsView(APIRequest apiRequest) throws Exception {
        // Display names are resolved in the bundle of the current user.
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        ArrayList<JSONObject> tabsArray = new ArrayList<>(DETAILS_VIEW_TABS);
        // The two hierarchy checks are independent. An entity that passes both gets the mobile
        // tabs, then the computer tabs, after the common ones.
        if (AssetModuleEntityUtil.getInstance().isMobileDeviceHierarchy(apiRequest.entity)) {
            tabsArray.addAll(DETAILS_VIEW_MOBILE_TABS);
        }
        if (AssetModuleEntityUtil.getInstance().isComputerHierarchy(apiRequest.entity)) {
            tabsArray.addAll(DETAILS_VIEW_COMPUTER_TABS);
        }
        JSONArray tabsToReturn = new JSONArray();
        for(JSONObject tabDetails : tabsArray) {
            // isTabExcluded resolves the module and asset type again on every iteration, so each
            // tab costs those lookups.
            if (!isTabExcluded(tabDetails.getString("name"), apiRequest)){
                // A deep copy through toString keeps the shared constant tab objects free of
                // display_name. Without it, each call would write into the static sets.
                JSONObject tabData = new JSONObject(tabDetails.toString());
                // The tab keeps its display_key and gains the localized text under display_name.
                tabData.put("display_name", bnd.getString(tabData.getString("display_key")));
                tabsToReturn.put(tabData);
            }
        }
        return tabsToReturn;
    }

    /**
     * The checks run in order and the first match excludes the tab. Any name that no branch
     * matches, such as history or assetinfo, is always kept.
     */
    public boolean isTabExcluded(String name, APIRequest apiRequest) throws Exception {
        // The request entity must be a DynamicEntity; any other type fails the cast with a
        // ClassCastException.
        DynamicEntity dynamicEntity = (DynamicEntity) apiRequest.entity;
        Long moduleID = dynamicEntity.getSubModuleId();
        Long assetTypeID = AssetModuleEntityUtil.getInstance(moduleID).getAssetTypeID(moduleID);
        // Both IDs must be valid before isComponent is consulted. Short-circuiting keeps an
        // invalid ID from reaching the asset type lookup. This is computed for every tab name, not
        // only relationship.
        boolean isComponent = CommonUtil.isValidLong(moduleID) && CommonUtil.isValidLong(assetTypeID) && AssetTypeEntityUtil.getInstance().isComponent(assetTypeID);
        // When AssetUtil.isRemote is set, relationship, contracts and financials are hidden
        // whatever the later rules say.
        if (AssetUtil.isRemote && (name.equals("relationship") || name.equals("contracts") || name.equals("financials"))) {
            return true;
        }
        else if (name.equals("relationship") && isComponent) {
            return true;
        }
        else if (name.equals("virtual_machines") && !AssetModuleEntityUtil.getInstance().isComputerHierarchy(apiRequest.entity)) {
            return true;
        }
        else if (name.equals("associations") && ServiceDeskUtil.getInstance().isAssetBuild() && !(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases"))) {
            return true;
        }
        else if (name.equals("contracts") && (!ServiceDeskUtil.getInstance().isModuleEnabled("Contracts") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract"))) {
            return true;
        }
        return false;
    }

    /**
     * Delegates to ScanDataAPIUtil. If that call throws, the stack trace is printed and the
     * unchanged input array is returned, so callers never see the exception.
     */
    public JSONArray processLinks(APIRequest apiRequest, JSONArray links){
        try {
            links = ScanDataAPIUtil.getInstance().processLinks(apiRequest, links);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return links;
    }

}
