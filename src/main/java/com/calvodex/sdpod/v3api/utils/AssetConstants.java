/*
 * Collects the shared lookup data for asset handling: string constants for product types, states
 * and operation keys; lists of entity, sub-entity and field names; maps that translate between
 * table names, entity names, display keys and column names; and the nested JSON and map structures
 * that describe left-navigation categories and their links. Nothing here computes anything at call
 * time. Every collection is filled once by static field initializers and static blocks, which Java
 * runs in the order they appear, on the first access that initializes the class. Only four lists
 * are wrapped as unmodifiable. Every other map, list and JSON object is an ordinary mutable
 * container shared by all callers, so a change made through any reference is seen by every later
 * reader.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and the class declares no constructor, so Java supplies a public
 * no-argument one; an instance reaches nothing that the class name doesn't already reach.
 */
public class AssetConstants {
    /**
     * Basic Product Types
     */
    public static final String ROUTER = "Router";
    /**
     * Product type values are matched as exact, case-sensitive strings, spaces included.
     * DEFAULT_PRODUCTTYPES, EXTENDED_ENTITIES and INTERNAL_COMPONENTTYPE spell the same words as
     * fresh literals instead of referring to these fields, so editing a value here leaves those
     * collections unchanged.
     */
    public static final String PRINTER = "Printer";
    public static final String WORKSTATION = "Workstation";
    public static final String SERVER = "Server";
    public static final String ASSET = "Asset";
    public static final String CONSUMABLE = "Consumable";
    public static final String COMPONENT = "Component";
    public static final String IT = "IT";
    /**
     * The stored value is "NON-IT" with a hyphen, not the underscore form of the field name.
     */
    public static final String NON_IT = "NON-IT";
    public static final String SOFTWARE = "Software";
    public static final String PRODUCT = "Product";
    public static final String SWITCH = "Switch";
    /**
     * These three are lower-case snake_case keys, unlike the capitalized product type names above,
     * and a value need not echo its field name: COPY_ASSET holds "asset_copy".
     */
    public static final String SCAN="scan";
    public static final String COPY_ASSET="asset_copy";
    public static final String CONFIG_DEPRECIATION="configure_depreciation";

    /**
     * The value contains a space, so it equals the "Smart Phone" entries in DEFAULT_PRODUCTTYPES
     * and INTERNAL_COMPONENTTYPE but not a form such as "SmartPhone".
     */
    public static final String SMARTPHONE = "Smart Phone";
    /**
     * Mobile device types
     */
    public static final String TABLET = "Tablet";

    /**
     * State constants
     */
    public static final String IN_STORE="In Store";
    /**
     * State values are display-style strings with spaces, so equals needs the exact text: "In Use"
     * matches, while "IN_USE" and "in use" do not.
     */
    public static final String IN_USE="In Use";
    public static final String IN_REPAIR="In Repair";
    public static final String EXPIRED="Expired";
    public static final String DISPOSED="Disposed";
    public static final String MANAGED="Managed";


    public static final String TYPE="type";
    public static final String CATEGORY="category";

    /**
     * Virtual machine types
     */
    public static final Integer VM_TYPE_NONE = 0;
    /**
     * These are boxed Integers, not int constants, so compare them with equals or against an
     * unboxed int. They are declared out of numeric order: VHOST is 2 and VMACHINE is 1. Because
     * they are not constant variables under Java's rules, reading one initializes the whole class
     * and runs every static block below, which reading a String constant such as ROUTER does not
     * do.
     */
    public static final Integer VM_TYPE_VHOST = 2;
    public static final Integer VM_TYPE_VMACHINE = 1;
    public static final String HYPERV="HyperV";

    public static final String GET_UNASSOCIATED_PRODUCTS = "get_unassociated_products";
    public static final String GET_UNASSOCIATED_VENDORS = "get_unassociated_vendors";
    public static final String UDF_REFER_ENTITY_FIELDS = "udf_refer_entity_fields";

    public static final String GET_DEPENDENCIES_COUNT = "get_dependencies_count";
    public static final String ACTIVATE="activate";
    public static final String DEACTIVATE="deactivate";
    public static final String COMMENTS="comments";
    public static final String FROM="from";
    /*
     * To get dependent  items
     * */
    public static final String OWNED_BY_ASSET="parent_asset";
    /**
     * Pairs with OWNED_BY_ASSET. Both are lower-case keys naming the kind of owner of dependent
     * items, an asset or a user.
     */
    public static final String OWNED_BY_USER="parent_user";
    /*
     * for delete process
     * */
    public static final String USER_DELETION = "user_deletion";
    /**
     * Built with the double-brace idiom: an anonymous ArrayList subclass whose instance
     * initializer adds the names, then wrapped by Collections.unmodifiableList, so add, remove or
     * set through this field throws UnsupportedOperationException. Its contents differ from
     * ASSET_ENTITY_LIST near the end of the class. That list has virtual_host and virtual_machine,
     * lacks printer, switch and router, and stays mutable.
     */
    public static final List<String> ASSET_ENTITES_LIST = Collections.unmodifiableList(new ArrayList<String>() {
        // Each double-brace list is an anonymous subclass of the Serializable ArrayList, so it
        // declares its own serialVersionUID to keep that id fixed.
        private static final long serialVersionUID = 1L;

        {
            add("asset");
            add("printer");
            add("switch");
            add("workstation");
            add("router");
            add("assetci");
            add("workstationci");
        }
    });
    /**
     * Holds the same words as WORKSTATION, SERVER, SOFTWARE, SMARTPHONE and TABLET, in that order,
     * but as separate literals. A contains check here is sensitive to both case and spaces.
     */
    public static final List<String> DEFAULT_PRODUCTTYPES = Collections.unmodifiableList(new ArrayList<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("Workstation");
            add("Server");
            add("Software");
            add("Smart Phone");
            add("Tablet");
        }
    });
    /**
     * Unmodifiable, and contains is an exact match: "modified_time" is in the list, but
     * "modifiedTime" is not.
     */
    public static final List<String> IGNORE_FIELDS_FOR_HISTORY_DIFF = Collections.unmodifiableList(new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            add("barcode_id");
            add("model");
            add("modified_time");
            add("modified_by");
        }
    });
    /**
     * Capitalized like PRINTER, ROUTER and SWITCH, whereas ASSET_ENTITES_LIST uses lower-case
     * forms, so "printer" is in that list but not in this one.
     */
    public static final List<String> EXTENDED_ENTITIES = Collections.unmodifiableList(new ArrayList<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("Switch");
            add("Printer");
            add("Router");
        }
    });

    /**
     * Maps an entity name to a dotted resource-key string, not to display text.
     * ASSET_ENTITIES_DISPLAY_NAMES holds literal English labels for mostly the same entity names.
     * The ci variants reuse the keys of their base entities.
     */
    public static final HashMap<String, String> ENTITY_DISPLAY_NAMES = new HashMap<String, String>();
    /**
     * Field type labels, mutable and filled in the first static block below. A membership check
     * needs the exact label, such as "Pick List" with its space.
     */
    public static final ArrayList<String> ASSET_UDF_FOR_LUCENE = new ArrayList<String>();
    /**
     * Entity name to table name, filled in the first static block. It runs the opposite way from
     * TABLENAMEVSENTITYNAME, but the two are not inverses of each other.
     */
    public static final HashMap<String, String> ASSET_REF_ENTITIES_MAP = new HashMap<>();

    /**
     * Keyed by asset_sub_ entity names, with one column name for each. A lookup for any entity not
     * put below returns null.
     */
    public static final HashMap<String, String> ASSET_SUB_ENTITIES_SECPKCOLUMN = new HashMap<>();
    /**
     * Table name to entity name. Several tables map to the same entity, so the relation is
     * many-to-one and can't be reversed to recover a single table.
     */
    public static final HashMap<String,String> TABLENAMEVSENTITYNAME=new HashMap<>();
    /**
     * Literal English labels for the same entity names that ENTITY_DISPLAY_NAMES maps to resource
     * keys.
     */
    public static final HashMap<String,String> ASSET_ENTITIES_DISPLAY_NAMES=new HashMap<>();
    /**
     * Keys are the strings "1", "2" and "3", not numbers. get("2") gives "Update", but get(2)
     * boxes to an Integer, which never equals a String key, so it returns null; convert a numeric
     * code with String.valueOf first.
     */
    public static final HashMap<String, String> AUDITOPERATION_STRINGS = new HashMap<String, String>();
   /**
    * Declared blank final, so the first static block must assign it exactly once before class
    * initialization ends. As a LinkedHashMap it iterates in the order the types are put below.
    */
   public static final LinkedHashMap<String, JSONObject> INTERNAL_COMPONENTTYPE;
    /**
     * Also blank final and assigned in the same block. It maps a category key to a JSONArray of
     * link entries, with one exception at the end of the block.
     */
    public static final JSONObject LEFT_NAV_OTHER_CATEEGORIES;
    static {
        // Runs once, during class initialization, after the field initializers declared above it.
        // Each map it fills was already created by its own initializer, so those declarations must
        // stay ahead of this block.
        ASSET_UDF_FOR_LUCENE.add("Single Line");
        ASSET_UDF_FOR_LUCENE.add("Multi Line");
        ASSET_UDF_FOR_LUCENE.add("Pick List");
        ASSET_UDF_FOR_LUCENE.add("Radio");
        ASSET_UDF_FOR_LUCENE.add("Email");
        ASSET_UDF_FOR_LUCENE.add("Url");
        ASSET_UDF_FOR_LUCENE.add("Phone");
        ENTITY_DISPLAY_NAMES.put("asset", "common.asset");
        ENTITY_DISPLAY_NAMES.put("workstation", "sdp.header.workstation");
        ENTITY_DISPLAY_NAMES.put("assetci", "common.asset");
        ENTITY_DISPLAY_NAMES.put("workstationci", "sdp.header.workstation");
        ENTITY_DISPLAY_NAMES.put("workstation_processor","sdp.inventory.detailWS.processorTitle");
        ENTITY_DISPLAY_NAMES.put("workstation_motherboard","detailWS.motherboardTitle");
        ENTITY_DISPLAY_NAMES.put("workstation_user_account","sdp.header.user");
        ENTITY_DISPLAY_NAMES.put("workstation_memory_module","sdp.inventory.wsDetailView.hw.insMemTitle");
        ENTITY_DISPLAY_NAMES.put("workstation_hard_disk","sdp.inventory.wsDetailView.hw.hdTitle");
        ENTITY_DISPLAY_NAMES.put("workstation_logical_drive","sdp.inventory.wsDetailView.logicaldrives");
        ENTITY_DISPLAY_NAMES.put("workstation_physical_drive","sdp.inventory.wsDetailView.hw.phyDriveTitle");
        ENTITY_DISPLAY_NAMES.put("workstation_printer","asset.printer.name");
        ENTITY_DISPLAY_NAMES.put("workstation_mouse","sdp.inventory.detailWS.mouseTitle");
        ENTITY_DISPLAY_NAMES.put("workstation_multimedia","sdp.inventory.wsDetailView.hw.multimedia");
        ENTITY_DISPLAY_NAMES.put("workstation_monitor","sdp.inventory.detailWS.monitorTitle");
        ENTITY_DISPLAY_NAMES.put("workstation_port","sdp.inventory.wsDetailView.hw.portTitle");
        ENTITY_DISPLAY_NAMES.put("workstation_usb_controller","sdp.inventory.wsDetailView.hw.usbcontrollers");
        ENTITY_DISPLAY_NAMES.put("network_adapter","sdp.inventory.wsDetailView.ws.nwTitle");
        ENTITY_DISPLAY_NAMES.put("asset_cost","sdp.itil.common.service.cost");
        // Only four sub-entities have an entry here. Each value names a field of that sub-entity's
        // records; the hard disk entry, for example, names disk_model.
        ASSET_SUB_ENTITIES_SECPKCOLUMN.put("asset_sub_hard_disk","disk_model");
        ASSET_SUB_ENTITIES_SECPKCOLUMN.put("asset_sub_memory_module","module_tag");
        ASSET_SUB_ENTITIES_SECPKCOLUMN.put("asset_sub_mouse","mouse_type");
        ASSET_SUB_ENTITIES_SECPKCOLUMN.put("asset_sub_monitor","monitor_type");
        TABLENAMEVSENTITYNAME.put("DriveInfo","workstation_logical_drive");
        TABLENAMEVSENTITYNAME.put("HardDiskInfo","workstation_hard_disk");
        TABLENAMEVSENTITYNAME.put("PhysicalDriveInfo","workstation_physical_drive");
        TABLENAMEVSENTITYNAME.put("NetworkInfo","network_adapter");
        TABLENAMEVSENTITYNAME.put("ProcessorInfo","workstation_processor");
        TABLENAMEVSENTITYNAME.put("MotherBoardInfo","workstation_motherboard");
        TABLENAMEVSENTITYNAME.put("MultiMediaInfo","workstation_video_card");
        TABLENAMEVSENTITYNAME.put("MemoryModuleInfo","workstation_memory_module");
        TABLENAMEVSENTITYNAME.put("MemoryModuleInfo","workstation_memory_module");
        TABLENAMEVSENTITYNAME.put("UsbInfo","workstation_usb_controller");
        TABLENAMEVSENTITYNAME.put("PortInfo","workstation_port");
        TABLENAMEVSENTITYNAME.put("MouseInfo","workstation_mouse");
        TABLENAMEVSENTITYNAME.put("PrinterInfo","workstation_printer");
        // SoundCardInfo, MemoryInfo, OsInfo, SystemInfo, KeyboardInfo and SystemInfoDomain all
        // resolve to the parent "workstation" entity, and Barcodes and Resources both resolve to
        // "asset". A lookup by table name therefore tells which entity a table belongs to, not
        // which sub-entity it holds.
        TABLENAMEVSENTITYNAME.put("SoundCardInfo","workstation");
        TABLENAMEVSENTITYNAME.put("MemoryInfo","workstation");
        TABLENAMEVSENTITYNAME.put("OsInfo","workstation");
        TABLENAMEVSENTITYNAME.put("SystemInfo","workstation");
        TABLENAMEVSENTITYNAME.put("MonitorInfo","workstation_monitor");
        TABLENAMEVSENTITYNAME.put("KeyboardInfo","workstation");
        TABLENAMEVSENTITYNAME.put("SystemInfoDomain","workstation");
        TABLENAMEVSENTITYNAME.put("Barcodes","asset");
        TABLENAMEVSENTITYNAME.put("Resources","asset");
        TABLENAMEVSENTITYNAME.put("ResourceCost","asset_cost");
        // VMInfo and VMHosts map to virtual_machine and virtual_host. Both names appear in
        // ASSET_ENTITY_LIST but have no entry in either display-name map.
        TABLENAMEVSENTITYNAME.put("VMInfo","virtual_machine");
        TABLENAMEVSENTITYNAME.put("VMHosts","virtual_host");
        // Each entry names the table that stores that sub-entity. The round trip
        // workstation_processor to ProcessorInfo and back holds, but it does not hold for every
        // key: workstation_user_account maps to UsersAccountInfo, which TABLENAMEVSENTITYNAME has
        // no entry for, so the reverse lookup returns null.
        ASSET_REF_ENTITIES_MAP.put("workstation_processor", "ProcessorInfo");
        ASSET_REF_ENTITIES_MAP.put("workstation_motherboard", "MotherBoardInfo");
        ASSET_REF_ENTITIES_MAP.put("workstation_memory_module", "MemoryModuleInfo");
        ASSET_REF_ENTITIES_MAP.put("network_adapter", "NetworkInfo");
        ASSET_REF_ENTITIES_MAP.put("workstation_hard_disk", "HardDiskInfo");
        ASSET_REF_ENTITIES_MAP.put("workstation_logical_drive", "DriveInfo");
        ASSET_REF_ENTITIES_MAP.put("workstation_physical_drive", "PhysicalDriveInfo");
        ASSET_REF_ENTITIES_MAP.put("workstation_mouse", "MouseInfo");
        ASSET_REF_ENTITIES_MAP.put("workstation_multimedia", "MultiMediaInfo");
        ASSET_REF_ENTITIES_MAP.put("workstation_port", "PortInfo");
        ASSET_REF_ENTITIES_MAP.put("workstation_usb_controller", "UsbInfo");
        ASSET_REF_ENTITIES_MAP.put("workstation_printer", "PrinterInfo");
        ASSET_REF_ENTITIES_MAP.put("workstation_monitor", "MonitorInfo");
        ASSET_REF_ENTITIES_MAP.put("asset_cost","ResourceCost");
        ASSET_REF_ENTITIES_MAP.put("workstation_user_account","UsersAccountInfo");


        // Plain English labels keyed like ENTITY_DISPLAY_NAMES. Both ci variants reuse the label
        // of their base entity. Entities absent here, such as virtual_machine, get null from get.
        ASSET_ENTITIES_DISPLAY_NAMES.put("asset","Asset");
        ASSET_ENTITIES_DISPLAY_NAMES.put("workstation","Workstation");
        ASSET_ENTITIES_DISPLAY_NAMES.put("workstationci","Workstation");
        ASSET_ENTITIES_DISPLAY_NAMES.put("assetci","Asset");
        ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_processor","Processor");
        ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_motherboard","Motherboard");
        ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_hard_disk","Hard Disk");
        ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_memory_module","Memory Module");
        ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_logical_drive","Logical Drive");
        ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_physical_drive","Physical Drive");
        ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_printer","Printer");
        ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_mouse","Mouse");
        ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_multimedia","Multimedia");
        ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_monitor","Monitor");
        ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_port","Port");
        ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_usb_controller","USB Controller");
        ASSET_ENTITIES_DISPLAY_NAMES.put("network_adapter","Network Adapter");
        ASSET_ENTITIES_DISPLAY_NAMES.put("asset_cost","Cost");
        ASSET_ENTITIES_DISPLAY_NAMES.put("workstation_user_account","User");

        AUDITOPERATION_STRINGS.put("1", "Insert");
        AUDITOPERATION_STRINGS.put("2", "Update");
        AUDITOPERATION_STRINGS.put("3", "Delete");

        // Created here rather than at the declaration because the field is blank final. Each value
        // is a JSONObject whose "order" is a string, so a numeric sort needs Integer.parseInt;
        // compared as text, "10" sorts before "2".
        INTERNAL_COMPONENTTYPE= new LinkedHashMap<>();
        INTERNAL_COMPONENTTYPE.put("Access Point",new JSONObject().put("order","1"));
        INTERNAL_COMPONENTTYPE.put("Printer",new JSONObject().put("order","2"));
        INTERNAL_COMPONENTTYPE.put("Router",new JSONObject().put("order","3"));
        INTERNAL_COMPONENTTYPE.put("Switch",new JSONObject().put("order","4"));
        // Only Workstation carries a "children" JSONArray. It has four entries, Laptop, Desktop,
        // Tablet and Others, with order "1" to "4". Each href's computer_group value equals that
        // entry's order, and all four pass is_server=false.
        INTERNAL_COMPONENTTYPE.put("Workstation",new JSONObject().put("order","5").put("children",new JSONArray().put(new JSONObject().put("display_name","Laptop").put("order","1").put("href","/Assets.do?&module=workstations&computer_group=1&is_server=false")).put(new JSONObject().put("display_name","Desktop").put("order","2").put("href","/Assets.do?module=workstations&computer_group=2&is_server=false")).put(new JSONObject().put("display_name","Tablet").put("order","3").put("href","/Assets.do?module=workstations&computer_group=3&is_server=false")).put(new JSONObject().put("display_name","Others").put("order","4").put("href","/Assets.do?module=workstations&computer_group=4&is_server=false"))));
        INTERNAL_COMPONENTTYPE.put("Server",new JSONObject().put("order","6"));
        INTERNAL_COMPONENTTYPE.put("Firewall",new JSONObject().put("order","7"));
        INTERNAL_COMPONENTTYPE.put("IP Phone",new JSONObject().put("order","8"));
        INTERNAL_COMPONENTTYPE.put("IPS",new JSONObject().put("order","9"));
        INTERNAL_COMPONENTTYPE.put("NTP",new JSONObject().put("order","10"));
        INTERNAL_COMPONENTTYPE.put("Rack",new JSONObject().put("order","11"));
        INTERNAL_COMPONENTTYPE.put("Room Sensor",new JSONObject().put("order","12"));
        INTERNAL_COMPONENTTYPE.put("Smart Phone",new JSONObject().put("order","13"));
        INTERNAL_COMPONENTTYPE.put("Storage Device",new JSONObject().put("order","14"));
        INTERNAL_COMPONENTTYPE.put("Tablet",new JSONObject().put("order","15"));
        INTERNAL_COMPONENTTYPE.put("UPS",new JSONObject().put("order","16"));
        INTERNAL_COMPONENTTYPE.put("Video Encoder",new JSONObject().put("order","17"));

        // The order numbering restarts here. Projector, Scanner and Switch Ports take "1" to "3",
        // and Keyboard takes "1" again, so "order" values repeat across the map and don't identify
        // an entry. Iteration still follows insertion, so Keyboard comes last.
        INTERNAL_COMPONENTTYPE.put("Projector",new JSONObject().put("order","1"));
        INTERNAL_COMPONENTTYPE.put("Scanner",new JSONObject().put("order","2"));
        INTERNAL_COMPONENTTYPE.put("Switch Ports",new JSONObject().put("order","3"));
        INTERNAL_COMPONENTTYPE.put("Keyboard",new JSONObject().put("order","1"));
        // Assigned once, here. The two arrays below are built next and then attached, because the
        // asset_loan entry nests them as children.
        LEFT_NAV_OTHER_CATEEGORIES =new JSONObject();

        // Four loan links with orders "1" to "4", each a JSONObject holding a message key, its
        // order and an href. This array becomes the children of the second asset_loan group, so it
        // must exist before that put.
        JSONArray loanJSON = new JSONArray().put(new JSONObject().put("key", "sdp.asset.loan.registry").put("order", "1").put("href", "/AssetLoanListView.do?assetType=LoanRegistry"))
                .put(new JSONObject().put("key", "sdp.inventory.assetListViewAction.leasedAssetsFilter").put("order", "2").put("href", "/AssetLoanListView.do?assetType=LoanedAssets"))
                .put(new JSONObject().put("key", "sdp.asset.loan.loanableAssets").put("order", "3").put("href", "/AssetLoanListView.do?assetType=LoanableAssets"))
                .put(new JSONObject().put("key", "sdp.inventory.home.leaseExpiredAssets").put("order", "4").put("href", "/AssetLoanListView.do?assetType=LoanExpiredAssets"));

        // Two booking links that become the children of the first asset_loan group.
        JSONArray bookingJSON = new JSONArray().put(new JSONObject().put("key","booking.registry").put("order","1").put("href","/ui/assets/bookings?mode=list"))
                .put(new JSONObject().put("key","booking.settings").put("order","2").put("href","/ui/assets/bookings?mode=settings#specification"));
        // asset_loan holds two group entries, booking with order "1" and loan with order "2". Each
        // sets key and display_name to the same string and adds a children array. The links inside
        // those children carry their label under key, not display_name, so a reader has to check
        // both names.
        LEFT_NAV_OTHER_CATEEGORIES.put("asset_loan",new JSONArray().put(new JSONObject().put("order","1").put("key","booking.title").put("display_name","booking.title").put("children",bookingJSON))
                .put(new JSONObject().put("order","2").put("display_name","sdp.asset.loan.title").put("key","sdp.asset.loan.title").put("children", loanJSON)));
        // Like the categories after it, this one holds flat link entries with display_name, order
        // and href and no children; asset_replenishment also adds a key.
        LEFT_NAV_OTHER_CATEEGORIES.put("virtual_hosts_VMs",new JSONArray().put(new JSONObject().put("display_name", "sdp.inventory.asset.vmhostslistview.vmhosts").put("order", "1").put("href", "/Assets.do?module=virtual_hosts&mode=get"))
                .put(new JSONObject().put("display_name", "sdp.inventory.asset.vmlistview.vms").put("order", "2").put("href", "/Assets.do?module=virtual_machines&mode=get")));
        // Six software links, ordered "1" to "6". The same six hrefs appear again in
        // LEFT_NAV_BOTTOM_CATEGORIES with their own ids and a different sequence. The two
        // structures are separate, so a link changed in one stays as it was in the other.
        LEFT_NAV_OTHER_CATEEGORIES.put("software",new JSONArray().put(new JSONObject().put("display_name","sdp.inventory.lhsViews.sw").put("order","1").put("href","/SoftwareListView.do"))
                .put(new JSONObject().put("display_name","sdp.inventory.breadcrumb.software").put("order","2").put("href","/SoftwareHome.do?operation=showhomepage"))
                .put(new JSONObject().put("display_name","sdp.software.license.agreement.linkname").put("order","3").put("href","/LicenseAgreement.do?operation=showlist"))
                .put(new JSONObject().put("display_name","sdp.inventory.lhsViews.sl").put("order","4").put("href","/SoftwareLicenseListView.do?action=view"))
                .put(new JSONObject().put("display_name","ae.admin.o365").put("order","5").put("href","/ui/software/office365"))
                .put(new JSONObject().put("display_name","sdp.common.leftnav.ServicePacks").put("order","6").put("href","/HotfixListView.do?action=view")));
        LEFT_NAV_OTHER_CATEEGORIES.put("barcode",new JSONArray().put(new JSONObject().put("display_name","ae.barcode.generation").put("order","1").put("href","/BarcodeScanAction.do?method=showHome"))
                .put(new JSONObject().put("display_name","ae.barcode.printBarcodes").put("order","2").put("href","/BarcodeScanAction.do?method=print"))
                .put(new JSONObject().put("display_name","ae.barcode.history").put("order","3").put("href","/BarcodeScanAction.do?method=history")));
        LEFT_NAV_OTHER_CATEEGORIES.put("groups",new JSONArray().put(new JSONObject().put("display_name","sdp.inventory.breadcrumb.managegroups").put("order","1").put("href","/ManageGroups.do?mode=get"))
                .put(new JSONObject().put("display_name","sdp.inventory.breadcrumb.newgroups").put("order","2").put("href","/GroupResourcesDef.do?mode=get")));
        LEFT_NAV_OTHER_CATEEGORIES.put("asset_replenishment",new JSONArray().put(new JSONObject().put("display_name","asset.replenishments.title").put("order","1").put("key", "asset_replenishment").put("href","/ui/asset_replenishment")));
        // summary maps to an empty JSONObject, not a JSONArray like every other key, so
        // getJSONArray("summary") throws JSONException. Code that walks all categories has to
        // check each value's type.
        LEFT_NAV_OTHER_CATEEGORIES.put("summary",new JSONObject());
    }
    /**
     * An ArrayList of plain HashMaps. The list keeps its entries in the order added, while the
     * keys inside each HashMap have no defined order.
     */
    public static final ArrayList<HashMap<String, Object>> LEFT_NAV_TOP_CATEGORIES = new ArrayList<HashMap<String, Object>>();
   
    static{
        // The single top entry is a leaf, with href and id set directly and no children. Its id
        // and tabName are both "summary", matching the summary key of LEFT_NAV_OTHER_CATEEGORIES.
        LEFT_NAV_TOP_CATEGORIES.add(new HashMap<String, Object>(){{
            put("display_key", "update.summary");
            put("icon","/images/asset-summary.svg");
            put("href","/InventoryHome.do?module=summary");
            put("id","summary");
            put("tabName","summary");
        }});
    }  
     /**
      * Entries are either leaves with href and id (asset_replenishment, groups) or parents with a
      * children list. booking_loan goes one level deeper, so a reader must handle children whose
      * own entries hold children instead of an href.
      */
     public static final ArrayList<HashMap<String, Object>> LEFT_NAV_BOTTOM_CATEGORIES = new ArrayList<HashMap<String, Object>>();
     static{
         // Software parent. Each of its six children carries display_key, href and id, and here
         // hotfix comes before o365, the reverse of LEFT_NAV_OTHER_CATEEGORIES.
         LEFT_NAV_BOTTOM_CATEGORIES.add(new HashMap<String, Object>(){{
            put("display_key", "sdp.inventory.breadcrumb.softwareDetail");
            put("icon","/images/asset-software.svg");
            put("tabName","software");
            put("children",new ArrayList<HashMap<String,String>>(){{                 
                 add(new HashMap<String, String>(){{
                     put("display_key", "sdp.inventory.lhsViews.sw");
                     put("href","/SoftwareListView.do");
                     put("id","Software_list");
                 }});
                 add(new HashMap<String, String>(){{
                     put("display_key", "sdp.inventory.breadcrumb.software");
                     put("href","/SoftwareHome.do?operation=showhomepage");
                     put("id","Software_home");
                 }});
                 add(new HashMap<String, String>(){{
                     put("display_key", "sdp.software.license.agreement.linkname");
                     put("href","/LicenseAgreement.do?operation=showlist");
                     put("id","Software_show");
                 }});
                 add(new HashMap<String, String>(){{
                     put("display_key", "sdp.inventory.lhsViews.sl");
                     put("href","/SoftwareLicenseListView.do?action=view");
                     put("id","Software_licence");
                 }});
                 add(new HashMap<String, String>(){{
                     put("display_key", "sdp.common.leftnav.ServicePacks");
                     put("href","/HotfixListView.do?action=view");
                     put("id","Software_hotfix");
                 }});
                 add(new HashMap<String, String>(){{
                     put("display_key", "ae.admin.o365");
                     put("href","/ui/software/office365");
                     put("id","Software_o365");
                 }});
             }});
         }});
             // Asset loan tab. Its four children use the same hrefs as the loan group nested in
             // booking_loan below but different ids (loan_reg here, loan_registry there), so a
             // lookup by id finds one copy and a lookup by href finds both.
             LEFT_NAV_BOTTOM_CATEGORIES.add(new HashMap<String, Object>(){{
                put("display_key", "sdp.asset.loan.title");
                put("icon","/images/asset-loan.svg");
                put("tabName","asset_loan");
                put("children",new ArrayList<HashMap<String,String>>(){{                 
                      add(new HashMap<String, String>(){{
                         put("display_key", "sdp.asset.loan.registry");
                         put("href","/AssetLoanListView.do?assetType=LoanRegistry");
                         put("id","loan_reg");
                     }});
                     add(new HashMap<String, String>(){{
                         put("display_key", "sdp.inventory.assetListViewAction.leasedAssetsFilter");
                         put("href","/AssetLoanListView.do?assetType=LoanedAssets");
                         // This child's id "asset_loan" equals its parent's tabName, though it is
                         // stored under a different key.
                         put("id","asset_loan");
                     }});
                     add(new HashMap<String, String>(){{
                         put("display_key", "sdp.asset.loan.loanableAssets");
                         put("href","/AssetLoanListView.do?assetType=LoanableAssets");
                         put("id","loan_list");
                     }});
                     add(new HashMap<String, String>(){{
                         put("display_key", "sdp.inventory.home.leaseExpiredAssets");
                         put("href","/AssetLoanListView.do?assetType=LoanExpiredAssets");
                         put("id","lease_expired");
                     }});
                 }});
             }});
            // Only booking_loan nests two levels. Its children are group maps, typed
            // HashMap<String,Object>, that hold a display_key and their own children list; neither
            // group has an href or id.
            LEFT_NAV_BOTTOM_CATEGORIES.add(new HashMap<String,Object>(){{
             put("display_key", "booking.loan.title");
             put("icon","/images/asset-loan.svg");
             put("tabName","booking_loan");
             put("children",new ArrayList<HashMap<String,Object>>(){{
                add(new HashMap<String,Object>() {{
                    put("display_key","booking.title");
                    put("children",new ArrayList<HashMap<String,String>>(){{
                        add(new HashMap<String,String>(){{
                            put("display_key","booking.registry");
                            put("href","/ui/assets/bookings?mode=list");
                            put("id","booking_registry");
                        }});
                        add(new HashMap<String,String>(){{
                            put("display_key","booking.settings");
                            put("href","/ui/assets/bookings?mode=settings#specification");
                            put("id","booking_settings");
                        }});

                    }});
                }});
                add(new HashMap<String,Object>() {{
                    put("display_key","sdp.asset.loan.title");
                    put("children",new ArrayList<HashMap<String,String>>(){{
                        add(new HashMap<String,String>(){{
                            put("display_key","sdp.asset.loan.registry");
                            put("href","/AssetLoanListView.do?assetType=LoanRegistry");
                            put("id","loan_registry");
                        }});
                        add(new HashMap<String,String>(){{
                            put("display_key","sdp.inventory.assetListViewAction.leasedAssetsFilter");
                            put("href","/AssetLoanListView.do?assetType=LoanedAssets");
                            put("id","loaned_assets");
                        }});
                        add(new HashMap<String,String>(){{
                            put("display_key","sdp.asset.loan.loanableAssets");
                            put("href","/AssetLoanListView.do?assetType=LoanableAssets");
                            put("id","loanable_assets");
                        }});
                        add(new HashMap<String,String>(){{
                            put("display_key","sdp.inventory.home.leaseExpiredAssets");
                            put("href","/AssetLoanListView.do?assetType=LoanExpiredAssets");
                            put("id","loan_expired");
                        }});
                    }});
                }});
             }});
            }});
            // A leaf tab with href and id at the top level and no children. Its id, tabName and
            // href path all use asset_replenishment.
            LEFT_NAV_BOTTOM_CATEGORIES.add(new HashMap<String, Object>(){{
             put("display_key", "asset.replenishments.title");
             put("icon","/images/asset-replenishment.svg");
             put("tabName","asset_replenishment");
             put("id","asset_replenishment");
             put("href","/ui/asset_replenishment");
         }});
         // Barcode tab with three children. Their hrefs match the barcode entries of
         // LEFT_NAV_OTHER_CATEEGORIES, in the same order.
         LEFT_NAV_BOTTOM_CATEGORIES.add(new HashMap<String, Object>(){{
             put("display_key", "sdp.inventory.workstation.listview.barcode");
             put("icon","/images/asset-barcode.svg");
             put("tabName","barcode");
             put("children",new ArrayList<HashMap<String,String>>(){{      
                 add(new HashMap<String, String>(){{
                     put("display_key", "ae.barcode.generation");
                     put("href","/BarcodeScanAction.do?method=showHome");
                     put("id","barcode_scan");
                 }});
                 add(new HashMap<String, String>(){{
                     put("display_key", "ae.barcode.printBarcodes");
                     put("href","/BarcodeScanAction.do?method=print");
                     put("id","barcode_print");
                 }});
                 add(new HashMap<String, String>(){{
                     put("display_key", "ae.barcode.history");
                     put("href","/BarcodeScanAction.do?method=history");
                     put("id","barcode_history");
                 }});
             }});
         }});

        // Leaf tab whose href is the first of the two group links in LEFT_NAV_OTHER_CATEEGORIES.
        // The second link there, GroupResourcesDef.do, has no entry in this list.
        LEFT_NAV_BOTTOM_CATEGORIES.add(new HashMap<String, Object>(){{
            put("display_key", "sdp.inventory.breadcrumb.groups");
            put("icon","/images/asset-groups.svg");
            put("tabName","groups");
            put("href","/ManageGroups.do?mode=get");
            put("id","groups");
        }}); 
    };     
    /**
     * Plural, lower-case sub-entity names, a different form from the workstation_ entity names
     * above ("processors" versus "workstation_processor"). They therefore can't serve as keys into
     * those maps as they stand.
     */
    public static final ArrayList<String> WS_SUBENTITY_LIST = new ArrayList<String>();

    static{
        WS_SUBENTITY_LIST.add("processors"); 
        WS_SUBENTITY_LIST.add("motherboards"); 
        WS_SUBENTITY_LIST.add("user_accounts"); 
        WS_SUBENTITY_LIST.add("memory_modules"); 
        WS_SUBENTITY_LIST.add("hard_disks"); 
        WS_SUBENTITY_LIST.add("logical_drives"); 
        WS_SUBENTITY_LIST.add("physical_drives"); 
        WS_SUBENTITY_LIST.add("printer_details"); 
        WS_SUBENTITY_LIST.add("mouse"); 
        WS_SUBENTITY_LIST.add("video_card"); 
        WS_SUBENTITY_LIST.add("monitors"); 
        WS_SUBENTITY_LIST.add("ports"); 
        WS_SUBENTITY_LIST.add("usb_controllers");   
    }
    /**
     * Three sub-entity names for generic assets, kept apart from WS_SUBENTITY_LIST. Both lists are
     * mutable.
     */
    public static final ArrayList<String> ASSET_SUBENTITY_LIST = new ArrayList<String>();
    static{
        ASSET_SUBENTITY_LIST.add("network_adapters"); 
        ASSET_SUBENTITY_LIST.add("device_type"); 
        ASSET_SUBENTITY_LIST.add("ci");
    }
    /**
     * A mutable list of field names tied to no entity. Some of them, such as description and
     * mac_address, also appear in the asset_asset import group, but the two collections are
     * independent.
     */
    public static final ArrayList<String> EXCLUDE_FIELD_LIST = new ArrayList<String>();
    static{
        EXCLUDE_FIELD_LIST.add("purchase_order_no");
        EXCLUDE_FIELD_LIST.add("description");
        EXCLUDE_FIELD_LIST.add("free_slots");
        EXCLUDE_FIELD_LIST.add("disk_space");
        EXCLUDE_FIELD_LIST.add("mac_address");

    }
    /**
     * Prefixes for user-defined column names. Each ends with an underscore, so
     * name.startsWith(UDF_SLINE) matches "udf_sline_" followed by any suffix; UDF_FIELD below has
     * no trailing underscore.
     */
    public static final String UDF_LONG = "udf_long_";
    public static final String UDF_SLINE = "udf_sline_";
    public static final String EXACT_LENGTH = "exact_length";
    public static final String MAX_LENGTH = "max_length";
    public static final String NUMBER_ONLY = "number_only";
    public static final String UDF_MLINE = "udf_mline_";
    public static final String UDF_PICK = "udf_pick_";
    public static final String UDF_DATE = "udf_date_";
    public static final String UDF_FIELD = "udf_field";

    /**
     * Maps an import group key, always asset_ followed by a type name, to that group's field
     * names. A group key not put below gives null from get, not an empty list.
     */
    public static final HashMap<String,ArrayList<String>> ASSET_IMPORT_FIELDS_HASHMAP =  new HashMap<>();
    static{
        String[] assetArrayList={"asset_tag","org_serial_number","barcode","vendor","purchase_cost","acquisition_date","warranty_expiry",
                "expiry_date","description","ip_address","mac_address","state","user_login_name","user_domain","user","department","site","location",
                "sys_name","sys_location","sys_uptime","sys_description","discovered_serial_number"};
        // Each group's names are first written as a String array and then copied into a new
        // ArrayList. Arrays.asList alone returns a fixed-size list, and the copy makes each value
        // growable.
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_asset",new ArrayList<String>(Arrays.asList(assetArrayList)));

        String[] computerArrayList={"service_tag","bios_name","last_logged_user","bios_version","bios_date","bios_manufacturer","sm_bios_version",
                "physical_memory","virtual_memory","domain","logical_cpu_count","ram_slots_count","os_name","os_version","service_pack","product_id","build_number",
                "system_type","os_license_type","os_license_status","os_system_drive","processor_name","speed","hdd_model","hdd_serialno","disk_capacity","keyboard_type",
                "mouse_type"};
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_computer",new ArrayList<String>(Arrays.asList(computerArrayList)));

        // Names repeat across groups. os_version is in asset_computer, asset_mobile_device,
        // asset_ntp, asset_router, asset_storage_device and asset_switch, and firmware is in four
        // groups, so a field name alone does not identify its group.
        String[] firewallArrayList={"firmware"};
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_firewall",new ArrayList<String>(Arrays.asList(firewallArrayList)));
        
        String[] ciscoIPPhoneArrayList={"phone_dn","version","fips_mode_enabled","message_waiting","boot_load_id","pool_free_memory",
                "hardware_revision","system_free_memory","app_load_id", "heap_free_memory","unique_device_identifier","timezone"};
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_cisco_ip_phone",new ArrayList<String>(Arrays.asList(ciscoIPPhoneArrayList)));

        String[] ipsArrayList={"hardware_version","software_version"};
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_ips",new ArrayList<String>(Arrays.asList(ipsArrayList)));
        
        // model is in both asset_mobile_device and asset_router, and also in
        // IGNORE_FIELDS_FOR_HISTORY_DIFF.
        String[] mobileDevicesArrayList={"model","imei","firmware_version","ud_id","serial_number","available_capacity","total_capacity","mobile_os_type","build_version",
        "os_version","hardware_encryption"};
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_mobile_device",new ArrayList<String>(Arrays.asList(mobileDevicesArrayList)));

        String[] ntpArrayList={"os_version","system_type"};
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_ntp",new ArrayList<String>(Arrays.asList(ntpArrayList)));
        
        String[] printerArrayList={"printer_serial_number","memory_type","memory_capacity"};
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_printer",new ArrayList<String>(Arrays.asList(printerArrayList)));

        String[] rackArrayList={"rack_in_use","assigned_to","rack_unit","foot_print","power_consumption"};
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_rack",new ArrayList<String>(Arrays.asList(rackArrayList)));
        
        String[] routerArrayList={"firmware_revision","os_version","estimated_bandwidth","cpu","os_type",
            "flash_size","dram_size","nvram_size","config_register","cpu_revision","model"};
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_router",new ArrayList<String>(Arrays.asList(routerArrayList)));

        String[] storageDevicesArrayList={"storage_device_type","os_version","model_number","allocated_disks","total_disk",
            "spared_disk","failed_disk","number_of_drives","volume","total_capacity","total_aggregate","firmware"};
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_storage_device",new ArrayList<String>(Arrays.asList(storageDevicesArrayList)));

        String[] switchArrayList={"config_register","cpu","estimated_bandwidth","cpu_type","flash_size","dram_size",
            "nvram_size","firmware_revision","num_ports","os_version","os_type","processor_board_id"};
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_switch",new ArrayList<String>(Arrays.asList(switchArrayList)));

        String[] upsArrayList={"battery_time_remaining","battery_capacity","battery_current","battery_voltage","firmware"};
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_ups",new ArrayList<String>(Arrays.asList(upsArrayList)));

        String[] videoEncoderArrayList={"firmware"};
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_video_encoder",new ArrayList<String>(Arrays.asList(videoEncoderArrayList)));
    }


    /**
     * Maps a unit label to the field names whose values are in that unit. No field appears under
     * two units: pool_free_memory and nvram_size are KB, and the six fields in MBList are MB.
     * Finding the unit of flash_size means scanning the entries until a list contains it, here
     * "MB". HashMap iteration order over the six units isn't defined, which stays harmless only
     * while the lists are disjoint.
     */
    public static final HashMap<String,ArrayList<String>> ASSET_MODULE_MEMORY_FIELDS = new HashMap<String,ArrayList<String>>();
    static{
        ArrayList<String> KBList = new ArrayList<String>();
        KBList.add("pool_free_memory");
        KBList.add("nvram_size");
        ArrayList<String> MBList = new ArrayList<String>();
        MBList.add("system_free_memory");
        MBList.add("heap_free_memory");
        MBList.add("cpu");
        MBList.add("flash_size");
        MBList.add("memory_reservation");
        MBList.add("memory_limit");
        
        // B, GB, TB and PB get empty lists rather than no entry, so get on any of the six labels
        // returns a list, never null. A label outside those six, or one in different case such as
        // "mb", returns null.
        ASSET_MODULE_MEMORY_FIELDS.put("B", new ArrayList<String>());
        ASSET_MODULE_MEMORY_FIELDS.put("KB", KBList);  
        ASSET_MODULE_MEMORY_FIELDS.put("MB", MBList);
        ASSET_MODULE_MEMORY_FIELDS.put("GB", new ArrayList<String>());        
        ASSET_MODULE_MEMORY_FIELDS.put("TB", new ArrayList<String>()); 
        ASSET_MODULE_MEMORY_FIELDS.put("PB", new ArrayList<String>());
    }

    /**
     * A JSONArray of two entries. Each holds a message key under name, an identifier under key and
     * the same role string.
     */
    public static final JSONArray REMOTE_CONTROL_SETTINGS = new JSONArray();
    static{
        REMOTE_CONTROL_SETTINGS.put(new JSONObject().put("name","sdp.inventory.remote.changecredential").put("key","change_credential").put("role","AERemoteControl"));//NO I18N
        REMOTE_CONTROL_SETTINGS.put(new JSONObject().put("name","common.help").put("key","help").put("role","AERemoteControl"));//NO I18N
    }
    /**
     * Built with double braces but never wrapped, so it stays mutable, unlike ASSET_ENTITES_LIST.
     * It holds the four entity names that also key ASSET_ENTITIES_DISPLAY_NAMES, plus virtual_host
     * and virtual_machine.
     */
    public static final ArrayList<String> ASSET_ENTITY_LIST = new ArrayList<String>(){
        {
            add("asset");
            add("workstation");
            add("assetci");
            add("workstationci");
            add("virtual_host");
            add("virtual_machine");
        }   
    };
    /**
     * Filled during class initialization, in textual order with the other static initializers, so
     * its contents are fixed from the moment the class loads.
     */
    public static final ArrayList<String> ASSET_UDF_REQUIRED_FIELDS = new ArrayList<String>(){{
        add("name");
        add("barcode");
        add("asset_tag");
        add("state");
        add("module");
        add("product");
        add("user");
        add("site");
        add("department");
        add("vendor");
        add("virtual_machines");
        // ServiceDeskUtil.isMSPLicense() is called once, when the class initializes, and "account"
        // is added only if it returned true at that moment; a later change in its result isn't
        // reflected. If the call throws, class initialization fails with
        // ExceptionInInitializerError, and later uses of the class fail with NoClassDefFoundError.
        if(ServiceDeskUtil.isMSPLicense()){
            add("account");
        }
    }};
    /**
     * A mutable list of vendor field names. id also appears in DEPARTMENT_UDF_UNREQUIRED_FIELDS,
     * but the two lists are separate objects.
     */
    public static final ArrayList<String> VENDOR_UDF_UNREQUIRED_FIELDS = new ArrayList<String>(){{
        add("created_time");
        add("id");
    }};
    /**
     * Five department field names, mutable like the vendor list. contains checks are exact matches
     * on these lower-case keys.
     */
    public static final ArrayList<String> DEPARTMENT_UDF_UNREQUIRED_FIELDS = new ArrayList<String>(){{
        add("id");
        add("deleted");
        add("linked_entity");
        add("linked_instance");
        add("attachments");
    }};
}
