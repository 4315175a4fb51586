/*
 * Defines the string keys for asset fields, sub-forms, views, links and operations. It also builds
 * per-asset-type tables from those keys: the fields each list view, filter view and sync rule
 * carries, several named link sets, the fields that reports and the advanced filter leave out, and
 * the OP2OD tables that rename, group, default and exclude fields per asset entity. Plain keys are
 * compile-time String constants. The field sets are built with Set.of and Set.copyOf, so they are
 * unmodifiable and unordered, and a null element, or a duplicate passed to Set.of, stops the class
 * from initializing. Static blocks then fill SECONDARY_PK, a Properties table that gives each
 * sub-form its key field, and several HashMaps keyed by sub-form or asset entity name. Static
 * fields and blocks run top to bottom, so a field built from another one must stay below it, as
 * ACCESS_POINT_LIST_VIEW_FIELDS stays below SNMP_LIST_VIEW_FIELDS.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * Every member is public, static and final, and nothing depends on an instance, so callers read
 * keys and tables directly off the class. The String fields set from literals are compile-time
 * constants, and javac copies their text into each class that reads them. After a value changes,
 * every such class must be recompiled before it sees the new text.
 */
public class AssetConstant {

    // keys starts

    public static final String BASE_ASSET_TEMPLATE = "base_asset_template";

    /**
     * Keys the generic rename table in OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES, where mac_addresses
     * becomes mac_address and org_serial_number becomes serial_number.
     */
    public static final String ASSET_ASSET = "asset_asset";

    /**
     * Differs from ASSET_ASSET only by the trailing s. The two are separate keys, so swapping one
     * for the other still compiles but selects a different entry.
     */
    public static final String ASSET_ASSETS = "asset_assets";

    /**
     * Keys the computer entries of OP2OD_ASSET_ENTITY_MEMORY_FIELDS,
     * OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES and OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.
     * OP2OD_ASSET_ENTITY_FIELDS_GROUPING writes the same text as a literal, so editing this value
     * without that literal splits the computer keys across the maps.
     */
    public static final String ASSET_COMPUTER = "asset_computer";

    // keys ends

    // Last Operation Data Source Info starts
    public static final String FROM_SCAN = "FROM_SCAN";

    /**
     * This value and its two neighbours in this section are upper case, unlike the snake_case
     * field names. String comparison is case-sensitive, so "from_purchase_order" would not equal
     * this key.
     */
    public static final String FROM_PURCHASE_ORDER = "FROM_PURCHASE_ORDER";

    /**
     * Third value of the data-source group. Each of the three is distinct text, so a check against
     * one of them does not cover the other two.
     */
    public static final String FROM_BACKWARD_COMPATIBILITY = "FROM_BACKWARD_COMPATIBILITY";
    // Last Operation Data Source Info ends

    public static final String ASSET_ADDITIONAL_FIELDS = "asset_additional_fields";

    /**
     * The value has no underscore between column and aliases, so any code matching it must use
     * exactly this spelling.
     */
    public static final String ASSET_COLUMNALIASES = "asset_columnaliases";

    /**
     * LICENSE_KEY and GLOBAL_CONFIG_CATEGORY are defined as this constant, so editing this value
     * changes all three at once.
     */
    public static final String ASSET = "asset";
    /**
     * Holds a space and capitals, unlike the snake_case keys around it, and IT_ASSETS below
     * follows the same style. Comparisons must match this exact text, including case and spacing.
     */
    public static final String ALL_ASSETS = "All Assets";

    public static final String IT_ASSETS = "IT Assets";

    /**
     * Same text as ASSET and GLOBAL_CONFIG_CATEGORY, so the three are equal at runtime. A switch
     * statement that uses two of them as case labels fails to compile as a duplicate label.
     */
    public static final String LICENSE_KEY = ASSET;

    /**
     * An alias of ASSET. Giving the category its own value means replacing this initializer with a
     * literal, because any edit to ASSET also moves LICENSE_KEY.
     */
    public static final String GLOBAL_CONFIG_CATEGORY = ASSET;

    // keys starts

    public static final String ID = "id";

    // base fields starts
    public static final String BARCODE = "barcode";

    /**
     * The text "name" also appears as a literal in many places: as the secondary key of many
     * sub-forms in SECONDARY_PK, in the hard_disks exclusions and in several default-value maps.
     * Renaming this constant's value does not update those literals.
     */
    public static final String NAME = "name";

    /**
     * The same text is the literal secondary key that SECONDARY_PK assigns to the motherboards
     * sub-form.
     */
    public static final String PRODUCT = "product";

    /**
     * Lists such as this one and ASSET_TAG below appear by constant in every list, filter and
     * sync-rule set. Changing the value here updates all of those sets together.
     */
    public static final String ACQUISITION_DATE = "acquisition_date";

    public static final String ASSET_TAG = "asset_tag";

    /**
     * Present in every list-view and sync-rule set but in no filter-view set, so it can be shown
     * and synced but is not offered as a filter field.
     */
    public static final String DESCRIPTION = "description";

    public static final String EXPIRY_DATE = "expiry_date";

    /**
     * Appears as a literal in both FIELDS_NOT_NEEDED_IN_REPORTS and
     * FIELDS_NOT_NEEDED_IN_ADVANCED_FILTER, and in none of the view or sync sets.
     */
    public static final String IS_ASSET_DEPRECIATION = "is_asset_depreciation";

    /**
     * Among the shown sets, its only membership is FIELDS_NOT_NEEDED_IN_REPORTS, where it is
     * written as a literal.
     */
    public static final String IS_LOANABLE = "is_loanable";

    /**
     * This field and LOAN_START are in every list and filter set but in no sync-rule set.
     */
    public static final String LOAN_END = "loan_end";

    public static final String LOAN_START = "loan_start";

    public static final String LOCATION = "location";

    /**
     * For the generic asset entity, OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES renames this field to
     * "serial_number". That is the same text as SERIAL_NUMBER, which belongs to mobile devices.
     */
    public static final String ORG_SERIAL_NUMBER = "org_serial_number";

    /**
     * Together with CURRENT_COST, this is one of only two cost fields that the sync-rule sets
     * carry. OPERATIONAL_COST and TOTAL_COST appear only in list and filter sets.
     */
    public static final String PURCHASE_COST = "purchase_cost";

    /**
     * Written as a literal in FIELDS_NOT_NEEDED_IN_REPORTS and absent from every view set.
     */
    public static final String RETAIN_USER_SITE = "retain_user_site";

    public static final String STATE_HISTORY_COMMENTS = "state_history_comments";

    public static final String WARRANTY_EXPIRY = "warranty_expiry";

    /**
     * Also a SECONDARY_PK key, mapped to "depreciation_type", and a literal member of both the
     * report and advanced-filter exclusion sets.
     */
    public static final String DEPRECIATION_DETAIL = "depreciation_detail";
    // base fields ends

    // normal fields starts

    public static final String DEPARTMENT = "department";

    /**
     * Every list, filter and sync-rule set includes it. The link key ASSIGN_TO_SITE and SITE_LINKS
     * hold the separate text "assign_to_site".
     */
    public static final String SITE = "site";

    /**
     * Unlike SITE, it belongs to none of the view or sync sets. REGION_SYS_ATTRIBUTE further down
     * is a separate key with its own text.
     */
    public static final String REGION = "region";

    public static final String STATE = "state";

    public static final String USED_BY_ASSET = "used_by_asset";

    public static final String USER = "user";

    public static final String VENDOR = "vendor";

    public static final String UDF_FIELDS = "udf_fields";
    // normal fields ends

    // read only fields starts

    public static final String CREATED_TIME = "created_time";

    /**
     * Belongs to every list, filter and sync-rule set, so it is the one value under this heading
     * that every sync-rule set also carries.
     */
    public static final String CURRENT_COST = "current_cost";

    public static final String IS_DEPRECIATION_CALCULATED = "is_depreciation_calculated";

    public static final String IS_DEPRECIATION_CONFIGURED = "is_depreciation_configured";

    /**
     * Shown in every list-view set, yet FIELDS_NOT_NEEDED_IN_REPORTS names it as a literal.
     */
    public static final String IS_LOANED = "is_loaned";

    /**
     * Written as a literal in FIELDS_NOT_NEEDED_IN_ADVANCED_FILTER, and not part of any list-view
     * set, unlike LAST_SCAN_TIME.
     */
    public static final String LAST_SCAN_FAILURE_TIME = "last_scan_failure_time";

    public static final String LAST_SCAN_SUCCESS_TIME = "last_scan_success_time";

    /**
     * Belongs to every list set except ASSET_LIST_VIEW_FIELDS, and
     * FIELDS_NOT_NEEDED_IN_ADVANCED_FILTER also names it. A column can therefore be listed while
     * staying out of the advanced filter.
     */
    public static final String LAST_SCAN_TIME = "last_scan_time";

    /**
     * STORAGE_DEVICE_MANUFACTURER holds the same text. STORAGE_DEVICE_LIST_VIEW_FIELDS uses this
     * constant and STORAGE_DEVICE_SYNC_RULE_FIELDS uses the other, but both sets contain the same
     * "manufacturer" string.
     */
    public static final String MANUFACTURER = "manufacturer";

    public static final String MODIFIED_TIME = "modified_time";

    public static final String MODULE = "module";

    public static final String OPERATIONAL_COST = "operational_cost";

    public static final String PART_NO = "part_no";

    /**
     * A different key from PURCHASE_ORDER below. Only PURCHASE_ORDER appears in the list and
     * filter sets.
     */
    public static final String PURCHASE_ORDER_NO = "purchase_order_no";

    public static final String TOTAL_COST = "total_cost";

    /**
     * The list-view sets use this "asset_category" key, while the filter-view and sync-rule sets
     * use the bare literal "category". Code that moves a field between those sets must translate
     * between the two spellings.
     */
    public static final String ASSET_CATEGORY = "asset_category";

    public static final String CREATED_BY = "created_by";

    /**
     * Has the last_ prefix, unlike OPERATION_DATA_SOURCE_INFO further down, so the two are
     * separate keys. This one is excluded from the advanced filter.
     */
    public static final String LAST_OPERATION_DATA_SOURCE_INFO = "last_operation_data_source_info";

    public static final String LAST_SCAN_SUCCESS_DATASOURCE_INFO = "last_scan_success_datasource_info";

    public static final String LAST_SCAN_DATASOURCE_INFO = "last_scan_datasource_info";

    /**
     * This field, LAST_OPERATION_STATUS_CODE and the last_scan status pair are all written as
     * literals in FIELDS_NOT_NEEDED_IN_ADVANCED_FILTER.
     */
    public static final String LAST_OPERATION_STATUS = "last_operation_status";

    public static final String LAST_OPERATION_STATUS_CODE = "last_operation_status_code";

    /**
     * Present in every list-view set, including ASSET_LIST_VIEW_FIELDS, and also in
     * FIELDS_NOT_NEEDED_IN_ADVANCED_FILTER.
     */
    public static final String LAST_OPERATION_TRIGGERED_BY = "last_operation_triggered_by";

    public static final String LAST_SCAN_TRIGGERED_BY = "last_scan_triggered_by";

    public static final String LAST_SCAN_SUCCESS_TRIGGERED_BY = "last_scan_success_triggered_by";

    /**
     * This field, LAST_SCAN_TIME and LAST_SCAN_TRIGGERED_BY are the three scan columns that
     * IT_ASSET_LIST_VIEW_FIELDS adds on top of ASSET_LIST_VIEW_FIELDS.
     */
    public static final String LAST_SCAN_STATUS = "last_scan_status";

    public static final String LAST_SCAN_STATUS_CODE = "last_scan_status_code";

    public static final String MODIFIED_BY = "modified_by";

    /**
     * Named as a literal in both FIELDS_NOT_NEEDED_IN_REPORTS and
     * FIELDS_NOT_NEEDED_IN_ADVANCED_FILTER.
     */
    public static final String PRODUCT_DEPRECIATION = "product_depreciation";

    /**
     * Present in every list and filter set and in no sync-rule set.
     */
    public static final String PURCHASE_ORDER = "purchase_order";

    /**
     * The list-view sets use this "asset_type" key, while the filter-view and sync-rule sets use
     * the bare literal "type".
     */
    public static final String ASSET_TYPE = "asset_type";
    // read only fields ends

    // assisting fields starts

    public static final String ASSET_ATTACHMENTS = "asset_attachments";

    public static final String ASSET_CONNECTIONS = "asset_connections";

    /**
     * Also a SECONDARY_PK key, mapped to "name", and a literal member of
     * FIELDS_NOT_NEEDED_IN_ADVANCED_FILTER.
     */
    public static final String ATTACHMENTS = "attachments";

    public static final String BUSINESS_SERVICE_CONNECTIONS = "business_service_connections";

    public static final String COMPONENT_ATTACHMENTS = "component_attachments";

    public static final String CONTRACTS = "contracts";

    /**
     * SECONDARY_PK maps this sub-form to "cost_factor" as its key field.
     */
    public static final String COSTS = "costs";

    public static final String DEPRECIATION_VALUES = "depreciation_values";

    public static final String STATE_HISTORY = "state_history";

    /**
     * This field and LAST_SCAN_HISTORY_DESCRIPTION are both written as literals in
     * FIELDS_NOT_NEEDED_IN_ADVANCED_FILTER.
     */
    public static final String HISTORY_DESCRIPTION = "history_description";
    public static final String LAST_SCAN_HISTORY_DESCRIPTION = "last_scan_history_description";
    // assisting fields end

    public static final String BARCODE_ID = "barcode_id";

    public static final String DELETED_TIME = "deleted_time";

    public static final String PURCHASE_LOT_ID = "purchase_lot_id";

    public static final String CREATION_SOURCE = "creation_source";

    public static final String LAST_MODIFIED_SOURCE = "last_modified_source";

    public static final String PRODUCT_LAST_MODIFIED_SOURCE = "product_last_modified_source";

    public static final String PRODUCT_TYPE = "product_type";

    public static final String PRODUCT_TYPE_LAST_MODIFIED_SOURCE = "product_type_last_modified_source";

    public static final String ASSET_IDENTIFIER = "asset_identifier";

    public static final String LINKED_CI = "linked_ci";

    /**
     * Lacks the last_ prefix of LAST_OPERATION_DATA_SOURCE_INFO. The advanced-filter exclusion
     * lists only the last_ form, so this key is not covered by it.
     */
    public static final String OPERATION_DATA_SOURCE_INFO = "operation_data_source_info";

    public static final String OPERATION_TRIGGERED_BY = "operation_triggered_by";

    public static final String OPERATION_IDENTIFIER = "operation_identifier";

    public static final String OPERATION_STATUS = "operation_status";

    public static final String OPERATION_STATUS_CODE = "operation_status_code";

    public static final String HISTORY_ID = "history_id";

    public static final String HISTORY_GROUP = "history_group";

    public static final String REGION_SYS_ATTRIBUTE = "region_sys_attribute";

    public static final String TECHNICIAN_SYS_ATTRIBUTE = "technician_sys_attribute";

    public static final String SPACE = "space";

    /**
     * Present in every filter set, in every sync-rule set, and in every list set except
     * ASSET_LIST_VIEW_FIELDS.
     */
    public static final String IP_ADDRESSES = "ip_addresses";

    /**
     * In every sync-rule set and in every list set except ASSET_LIST_VIEW_FIELDS, but in no filter
     * set. For the generic asset entity, OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES renames it to
     * "mac_address".
     */
    public static final String MAC_ADDRESSES = "mac_addresses";

    /**
     * The reverse of MAC_ADDRESSES: in every filter set and in every list set except
     * ASSET_LIST_VIEW_FIELDS, but in no sync-rule set.
     */
    public static final String PRIMARY_IP = "primary_ip";

    /**
     * Used three ways in this class: SECONDARY_PK keys it by "mac_address",
     * CHILD_FIELDS_FOR_IMPORT lists its ip_address and mac_address children, and it is the one
     * member of IT_ASSET_SUB_FORM_LIST.
     */
    public static final String NETWORK_ADAPTERS = "network_adapters";

    /**
     * Added to the SNMP-based list sets together with the four sys_ fields. It is not part of
     * OP2OD_ASSET_SNMP_FIELDS, which holds only those four.
     */
    public static final String DISCOVERED_SERIAL_NUMBER = "discovered_serial_number";

    /**
     * This field, SYS_LOCATION, SYS_NAME and SYS_UPTIME make up OP2OD_ASSET_SNMP_FIELDS, and all
     * four join every SNMP-derived list set. The computer and mobile list sets leave them out.
     */
    public static final String SYS_DESCRIPTION = "sys_description";

    public static final String SYS_LOCATION = "sys_location";

    public static final String SYS_NAME = "sys_name";

    public static final String SYS_UPTIME = "sys_uptime";

    /**
     * The four BIOS fields belong to COMPUTER_LIST_VIEW_FIELDS and also appear as literals in the
     * computer_system group of OP2OD_ASSET_ENTITY_FIELDS_GROUPING.
     */
    public static final String BIOS_DATE = "bios_date";

    public static final String BIOS_MANUFACTURER = "bios_manufacturer";

    public static final String BIOS_NAME = "bios_name";

    public static final String BIOS_VERSION = "bios_version";

    /**
     * Listed in the operating_system group for computers and in COMPUTER_LIST_VIEW_FIELDS, but not
     * in any filter or sync set.
     */
    public static final String BUILD_NUMBER = "build_number";

    public static final String LAST_LOGGED_USER = "last_logged_user";

    public static final String LOGICAL_CPU_COUNT = "logical_cpu_count";

    /**
     * Belongs to the computer_system group in OP2OD_ASSET_ENTITY_FIELDS_GROUPING, which also
     * contains model and system_manufacturer.
     */
    public static final String RAM_SLOTS_COUNT = "ram_slots_count";

    /**
     * For the computer entity, OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES renames this field to "os",
     * and "os" is the name that the operating_system group lists.
     */
    public static final String OS_NAME = "os_name";

    /**
     * Six constants hold this exact text: this one and the mobile, router, storage, switch and NTP
     * variants. Lookups cannot tell them apart, and the computer rename to "version" matches any
     * of them.
     */
    public static final String OS_VERSION = "os_version";

    /**
     * Appears in the computer operating_system group but in none of the view or sync sets. The
     * same holds for the license status and system drive keys below, which also appear in no view
     * or sync set.
     */
    public static final String OS_LICENSE_TYPE = "os_license_type";

    public static final String OS_LICENSE_STATUS = "os_license_status";

    public static final String OS_SYSTEM_DRIVE = "os_system_drive";

    /**
     * Used by name in three computer tables: COMPUTER_LIST_VIEW_FIELDS, the asset_computer entry
     * of OP2OD_ASSET_ENTITY_MEMORY_FIELDS, and the memory group of
     * OP2OD_ASSET_ENTITY_FIELDS_GROUPING.
     */
    public static final String PHYSICAL_MEMORY = "physical_memory";

    public static final String PRODUCT_ID = "product_id";

    public static final String SERVICE_PACK = "service_pack";

    /**
     * Belongs to the computer list, filter and sync sets and, as a literal, to the computer_system
     * group.
     */
    public static final String SERVICE_TAG = "service_tag";

    public static final String SM_BIOS_VERSION = "sm_bios_version";

    /**
     * NTP_SYSTEM_TYPE has the same text. COMPUTER_SYNC_RULE_FIELDS and NTP_SYNC_RULE_FIELDS
     * therefore both hold an identical "system_type" element.
     */
    public static final String SYSTEM_TYPE = "system_type";

    /**
     * Appears with PHYSICAL_MEMORY in the computer memory tables, and the computer memory group
     * adds it by this constant rather than by a literal.
     */
    public static final String VIRTUAL_MEMORY = "virtual_memory";

    /**
     * Built with Set.of alone, yet it is just as unmodifiable as the Set.copyOf sets. Its three
     * literals equal ATTACH_ASSET, ATTACH_COMPONENT and RECONCILE, which are declared further
     * down, so changing those constants does not change this set.
     */
    public static final Set<String> ASSET_LINKS = Set.of(
            "attach_asset",
            "attach_component",
            "reconcile"
    );

    /**
     * Holds only the "attach_asset" member of ASSET_LINKS, so contains("attach_component") is true
     * for ASSET_LINKS and false here.
     */
    public static final Set<String> ATTACH_LINKS = Set.of(
            "attach_asset"
    );

    // additional fields starts

    public static final String AGENT_INSTALLED_TIME = "agent_installed_time";

    /**
     * The agent and hardware-summary fields from AGENT_INSTALLED_TIME through CHASSIS_TYPE appear
     * in COMPUTER_LIST_VIEW_FIELDS, and in no computer filter or sync set.
     */
    public static final String AGENT_VERSION = "agent_version";

    public static final String FREE_SLOTS = "free_slots";

    public static final String LAST_BOOT_TIME = "last_boot_time";

    public static final String LAST_CONTACT_TIME = "last_contact_time";

    public static final String LAST_AGENT_SCAN_TIME = "last_agent_scan_time";

    public static final String LOGGED_ON_USER = "logged_on_user";

    /**
     * MOBILE_DEVICE_MODEL and ROUTER_MODEL hold this same "model" text. The mobile filter and sync
     * sets use this constant while the mobile list set uses MOBILE_DEVICE_MODEL, and all three
     * contain the same element.
     */
    public static final String MODEL = "model";

    public static final String PROCESSOR_NAMES = "processor_names";

    /**
     * Belongs to COMPUTER_LIST_VIEW_FIELDS and to the asset_computer entry of
     * OP2OD_ASSET_ENTITY_MEMORY_FIELDS, next to physical and virtual memory.
     */
    public static final String TOTAL_DISK_SPACE = "total_disk_space";

    public static final String TOTAL_PROCESSOR_CORE_COUNT = "total_processor_core_count";

    public static final String TOTAL_PROCESSOR_COUNT = "total_processor_count";

    public static final String REMOTE_OFFICE = "remote_office";

    public static final String CHASSIS_TYPE = "chassis_type";

    /**
     * Of the shown sets, only COMPUTER_LIST_VIEW_FIELDS contains it. NETWORK_DOMAIN below is a
     * different key that names a sub-form in SECONDARY_PK.
     */
    public static final String DOMAIN = "domain";

    public static final String REMOTE_SESSION_HISTORY = "remote_session_history";

    /**
     * Appears only as a literal in the computer_system group and in none of the view sets.
     */
    public static final String SYSTEM_MANUFACTURER = "system_manufacturer";

    public static final String SCAN_SCRIPT_VERSION = "scan_script_version";


    /**
     * This key and NETWORK_DOMAIN are SECONDARY_PK keys whose key field is "name".
     */
    public static final String NETWORK_DNS = "network_dns";

    public static final String NETWORK_DOMAIN = "network_domain";


    public static final String ICON = "icon";

    /**
     * Alias of MODEL with the same "model" text. Putting both constants into one Set.of call would
     * throw IllegalArgumentException during class initialization.
     */
    public static final String MOBILE_DEVICE_MODEL = "model";

    /**
     * The mobile inventory_details group lists it, and it is one of the five mobile extras that
     * OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS does not exclude.
     */
    public static final String IMEI = "imei";

    /**
     * Present in every mobile device set and excluded in the asset_mobile_device entry of
     * OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.
     */
    public static final String UD_ID = "ud_id";

    /**
     * Its text equals the rename target of ORG_SERIAL_NUMBER for the generic asset entity. Mobile
     * devices exclude this field in OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.
     */
    public static final String SERIAL_NUMBER = "serial_number";

    /**
     * For mobile devices, OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES renames it to
     * "modem_firmware_version". It is neither excluded nor grouped there.
     */
    public static final String FIRMWARE_VERSION = "firmware_version";

    public static final String IS_PERSONAL = "is_personal";

    /**
     * For mobile devices this field is renamed to "platform_type", and the os_information group
     * lists that renamed form.
     */
    public static final String MOBILE_OS_TYPE = "mobile_os_type";

    /**
     * The mobile os_information group lists it together with os_version and platform_type.
     */
    public static final String BUILD_VERSION = "build_version";

    /**
     * Alias of OS_VERSION with the same text. It sits in the mobile os_information group.
     */
    public static final String MOBILE_DEVICE_OS_VERSION = "os_version";

    /**
     * Each constant from this one through DEVICE_ADMIN belongs to the mobile list, filter and
     * sync-rule sets. Each is also written as a literal in the asset_mobile_device entry of
     * OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.
     */
    public static final String HARDWARE_ENCRYPTION = "hardware_encryption";

    public static final String PASSCODE_COMPLIANT = "passcode_compliant";

    public static final String PASSCODE_COMPLIANT_PROFILE = "passcode_compliant_profile";

    public static final String PASSCODE_PRESENT = "passcode_present";

    public static final String ALLOW_ADD_GAME_FRIENDS = "allow_add_game_friends";

    public static final String ALLOW_APP_INSTALLATION = "allow_app_installation";

    public static final String ALLOW_APP_PURCHASE = "allow_app_purchase";

    public static final String ALLOW_CAMERA = "allow_camera";

    public static final String ALLOW_FACETIME = "allow_facetime";

    public static final String ALLOW_MULTI_PLAYER_GAME = "allow_multi_player_game";

    public static final String ALLOW_SCREENCAPTURE = "allow_screencapture";

    public static final String ALLOW_SYNC = "allow_sync";

    public static final String ALLOW_VOICE_DIALING = "allow_voice_dialing";

    public static final String FORCE_BACKUP = "force_backup";

    public static final String ACCEPT_COOKIES = "accept_cookies";

    public static final String ALLOW_ITUNES = "allow_itunes";

    public static final String ALLOW_SAFARI = "allow_safari";

    public static final String ALLOW_YOUTUBE = "allow_youtube";

    public static final String ALLOW_POPUPS = "allow_popups";

    public static final String ENABLE_AUTOFILL = "enable_autofill";

    public static final String ENABLE_JAVASCRIPT = "enable_javascript";

    public static final String EXPLICIT_MUSIC_PODCAST = "explicit_music_podcast";

    public static final String FORCE_FRAUD_WARNING = "force_fraud_warning";

    public static final String ACTIVATE_DATA_NETWORK = "activate_data_network";

    public static final String ALLOW_BACKGROUND_DATA = "allow_background_data";

    public static final String ALLOW_BLUETOOTH = "allow_bluetooth";

    public static final String ALLOW_NFC = "allow_nfc";

    public static final String DEVICE_ADMIN = "device_admin";

    /**
     * Shares its "total_capacity" text with TOTAL_CAPACITY. It belongs to
     * MOBILE_DEVICE_LIST_VIEW_FIELDS but to neither the mobile filter nor the mobile sync set.
     */
    public static final String MOBILE_TOTAL_CAPACITY = "total_capacity";

    /**
     * Together with MOBILE_TOTAL_CAPACITY it forms the asset_mobile_device entry of
     * OP2OD_ASSET_ENTITY_MEMORY_FIELDS, and both appear in the mobile inventory_details group.
     */
    public static final String MOBILE_AVAILABLE_CAPACITY = "available_capacity";

    public static final String NETWORK = "network";

    /**
     * SECONDARY_PK gives this sub-form the key field "name".
     */
    public static final String CERTIFICATES = "certificates";

    public static final String INSTALLED_APPLICATIONS = "installed_applications";

    /**
     * Belongs to the printer list, filter and sync sets, and the printer entry of
     * OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS adds it by this constant.
     */
    public static final String PRINTER_SERIAL_NUMBER = "printer_serial_number";

    /**
     * For printers, OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES renames it to "capacity". It is in the
     * printer list and filter sets but not in PRINTER_SYNC_RULE_FIELDS.
     */
    public static final String MEMORY_CAPACITY = "memory_capacity";

    /**
     * The printer memory group lists it together with the renamed "capacity".
     */
    public static final String MEMORY_TYPE = "memory_type";

    /**
     * This key and the three printer unit keys below each use "index" as their key field in
     * SECONDARY_PK, and all four are printer exclusions in OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.
     */
    public static final String INPUT_UNITS = "input_units";

    public static final String MARKER_SUPPLY_UNITS = "marker_supply_units";

    public static final String MARKER_SUB_UNITS = "marker_sub_units";

    public static final String OUTPUT_UNITS = "output_units";

    /**
     * SECONDARY_PK gives this key the key field "name".
     */
    public static final String SENSORS = "sensors";

    /**
     * SWITCH_CONFIG_REGISTER holds the same text. The router exclusion list writes it as a
     * literal.
     */
    public static final String CONFIG_REGISTER = "config_register";

    /**
     * SWITCH_CPU has the same "cpu" text, so router and switch sets built from either constant
     * contain an identical element.
     */
    public static final String CPU = "cpu";

    public static final String CPU_REVISION = "cpu_revision";

    public static final String DRAM_SIZE = "dram_size";

    public static final String ESTIMATED_BANDWIDTH = "estimated_bandwidth";

    public static final String FIRMWARE_REVISION = "firmware_revision";

    public static final String FLASH_SIZE = "flash_size";

    /**
     * A third alias of MODEL. The router exclusion list removes "model", which the computer_system
     * and mobile inventory_details groups still list.
     */
    public static final String ROUTER_MODEL = "model";

    public static final String NVRAM_SIZE = "nvram_size";

    /**
     * SWITCH_OS_TYPE holds the same text. "os_type" appears in the printer, router and switch
     * inventory_details groups rather than in any exclusion list.
     */
    public static final String OS_TYPE = "os_type";

    /**
     * Of the eleven router extras, this field and OS_TYPE are the two that the router exclusion
     * list leaves out, and they form the router inventory_details group.
     */
    public static final String ROUTER_OS_VERSION = "os_version";

    /**
     * SECONDARY_PK gives this key the key field "index".
     */
    public static final String INTERFACES = "interfaces";

    /**
     * The storage fields from this constant through VOLUME make up the extras of the storage list
     * and filter sets. The storage exclusion list names all of them plus "manufacturer".
     */
    public static final String ALLOCATED_DISKS = "allocated_disks";

    public static final String STORAGE_DEVICE_TYPE = "storage_device_type";

    public static final String FAILED_DISK = "failed_disk";

    /**
     * VIDEO_ENCODER_FIRMWARE and UPS_FIRMWARE are defined as this constant and follow any change
     * to it. FIREWALL_FIRMWARE holds the same text as its own literal and would not follow.
     */
    public static final String FIRMWARE = "firmware";

    /**
     * Alias of MANUFACTURER. The storage sync set uses this constant, while the storage list set
     * uses MANUFACTURER.
     */
    public static final String STORAGE_DEVICE_MANUFACTURER = "manufacturer";

    public static final String MODEL_NUMBER = "model_number";

    public static final String NUMBER_OF_DRIVES = "number_of_drives";

    public static final String STORAGE_DEVICE_OS_VERSION = "os_version";

    public static final String SPARED_DISK = "spared_disk";

    public static final String TOTAL_AGGREGATE = "total_aggregate";

    /**
     * Shares its text with MOBILE_TOTAL_CAPACITY. The storage list and filter sets include it, but
     * STORAGE_DEVICE_SYNC_RULE_FIELDS does not.
     */
    public static final String TOTAL_CAPACITY = "total_capacity";

    public static final String TOTAL_DISK = "total_disk";

    public static final String VOLUME = "volume";

    /**
     * This key and the two netapp keys below each have their own index field in SECONDARY_PK:
     * aggregator_index, raid_index and volume_index.
     */
    public static final String NETAPP_AGGREGATORS = "netapp_aggregators";

    public static final String NETAPP_PHYSICAL_DISKS = "netapp_physical_disks";

    public static final String NETAPP_VOLUMES = "netapp_volumes";

    /**
     * The switch constants from here on mostly repeat router text ("config_register", "cpu",
     * "dram_size" and so on). A switch and a router field with the same name are the same string.
     */
    public static final String SWITCH_CONFIG_REGISTER = "config_register";

    public static final String SWITCH_CPU = "cpu";

    public static final String CPU_TYPE = "cpu_type";

    public static final String SWITCH_DRAM_SIZE = "dram_size";

    public static final String SWITCH_ESTIMATED_BANDWIDTH = "estimated_bandwidth";

    public static final String SWITCH_FIRMWARE_REVISION = "firmware_revision";

    public static final String SWITCH_FLASH_SIZE = "flash_size";

    /**
     * For switches, OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES renames it to "number_of_ports", and the
     * asset_switch inventory_details group lists that renamed form.
     */
    public static final String NUM_PORTS = "num_ports";

    public static final String SWITCH_NVRAM_SIZE = "nvram_size";

    public static final String SWITCH_OS_TYPE = "os_type";

    public static final String SWITCH_OS_VERSION = "os_version";

    public static final String PROCESSOR_BOARD_ID = "processor_board_id";

    /**
     * SECONDARY_PK gives this sub-form the key field "index".
     */
    public static final String SWITCH_PORTS = "switch_ports";

    /**
     * Defined as FIRMWARE, so both the video encoder sets and the storage sets contain the same
     * "firmware" element.
     */
    public static final String VIDEO_ENCODER_FIRMWARE = FIRMWARE;

    /**
     * SECONDARY_PK gives this key the key field "name".
     */
    public static final String CAMERAS = "cameras";

    /**
     * The eleven phone constants from this one through VERSION, plus a "timezone" literal, form
     * the extras of the Cisco IP phone list set. The Cisco IP phone exclusion list names those
     * same twelve strings.
     */
    public static final String APP_LOAD_ID = "app_load_id";

    public static final String BOOT_LOAD_ID = "boot_load_id";

    public static final String FIPS_MODE_ENABLED = "fips_mode_enabled";

    public static final String HARDWARE_REVISION = "hardware_revision";

    /**
     * Together with POOL_FREE_MEMORY and SYSTEM_FREE_MEMORY, this field is in the Cisco IP phone
     * list and filter sets but not in the sync set.
     */
    public static final String HEAP_FREE_MEMORY = "heap_free_memory";

    public static final String MESSAGE_WAITING = "message_waiting";

    public static final String PHONE_DN = "phone_dn";

    public static final String POOL_FREE_MEMORY = "pool_free_memory";

    public static final String SYSTEM_FREE_MEMORY = "system_free_memory";

    public static final String UNIQUE_DEVICE_IDENTIFIER = "unique_device_identifier";

    /**
     * Its "version" text is also the computer rename target of os_version and a member of the
     * operating_system group. A "version" entry in those maps cannot be told apart from this phone
     * field.
     */
    public static final String VERSION = "version";

    public static final String IP_PHONE_ID = "ip_phone_id";

    /**
     * Same "firmware" text as FIRMWARE, but written as its own literal. The firewall exclusion
     * list adds it by this constant.
     */
    public static final String FIREWALL_FIRMWARE = "firmware";

    /**
     * This field and SOFTWARE_VERSION are the two IPS extras, and the asset_ips exclusion list
     * repeats both as literals.
     */
    public static final String HARDWARE_VERSION = "hardware_version";

    public static final String SOFTWARE_VERSION = "software_version";

    /**
     * Alias of OS_VERSION. This field and NTP_SYSTEM_TYPE are the two NTP extras and the two
     * entries of the asset_ntp exclusion list.
     */
    public static final String NTP_OS_VERSION = "os_version";

    public static final String NTP_SYSTEM_TYPE = "system_type";

    /**
     * The five rack fields from here through ASSIGNED_TO appear in the rack list, filter and sync
     * sets, and the asset_rack exclusion list names all five.
     */
    public static final String FOOT_PRINT = "foot_print";

    public static final String POWER_CONSUMPTION = "power_consumption";

    public static final String RACK_IN_USE = "rack_in_use";

    public static final String RACK_UNIT = "rack_unit";

    public static final String ASSIGNED_TO = "assigned_to";

    /**
     * The four battery fields belong to all three UPS sets. UPS_FIRMWARE joins the list and filter
     * sets but not the sync set.
     */
    public static final String BATTERY_CAPACITY = "battery_capacity";

    public static final String BATTERY_CURRENT = "battery_current";

    public static final String BATTERY_TIME_REMAINING = "battery_time_remaining";

    public static final String BATTERY_VOLTAGE = "battery_voltage";

    /**
     * Defined as FIRMWARE. The asset_ups exclusion list writes "firmware" as a literal next to the
     * four battery fields.
     */
    public static final String UPS_FIRMWARE = FIRMWARE;

    /**
     * This field and the two VM count fields below belong to the computer list and sync sets.
     * ALLOWED_VMS and INSTALLED_VMS are also computer exclusions in
     * OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.
     */
    public static final String VM_PLATFORM = "vm_platform";

    public static final String ALLOWED_VMS = "allowed_vms";

    public static final String INSTALLED_VMS = "installed_vms";

    /**
     * A SECONDARY_PK key, with "vm_name" (equal to VM_NAME) as its key field. Among the sets
     * shown, only COMPUTER_SYNC_RULE_FIELDS includes it, and the computer exclusion list names it.
     */
    public static final String VIRTUAL_MACHINES = "virtual_machines";

    /**
     * The singular form is separate text from VIRTUAL_MACHINES, and none of the tables here use
     * it.
     */
    public static final String VIRTUAL_MACHINE = "virtual_machine";

    /**
     * The CPU and memory allocation keys from here through MEMORY_SHARES belong to none of the
     * sets or maps in this class.
     */
    public static final String CPU_CONFIGURED = "cpu_configured";

    public static final String CPU_LIMIT = "cpu_limit";

    public static final String CPU_LIMIT_PERCENTAGE = "cpu_limit_percentage";

    public static final String CPU_RESERVATION = "cpu_reservation";

    public static final String CPU_RESERVATION_PERCENTAGE = "cpu_reservation_percentage";

    public static final String CPU_SHARELEVEL = "cpu_sharelevel";

    public static final String CPU_SHARES = "cpu_shares";

    public static final String MEMORY_CONFIGURED = "memory_configured";

    public static final String MEMORY_LIMIT = "memory_limit";

    public static final String MEMORY_RESERVATION = "memory_reservation";

    public static final String MEMORY_SHARELEVEL = "memory_sharelevel";

    public static final String MEMORY_SHARES = "memory_shares";

    /**
     * Its text matches the key field that SECONDARY_PK assigns to virtual_machines.
     */
    public static final String VM_NAME = "vm_name";

    /**
     * Belongs to every list-view set, including ASSET_LIST_VIEW_FIELDS, and to no filter or
     * sync-rule set.
     */
    public static final String VM_HOST = "vm_host";

    // additional fields end

    // sub-form starts

    public static final String HARD_DISKS = "hard_disks";

    /**
     * This key, MOUSE_DEVICES and MONITORS each use "type" as their SECONDARY_PK key field.
     * Keyboards and mouse devices also list "type" as their one import child field.
     */
    public static final String KEYBOARDS = "keyboards";

    /**
     * The logical drive default map sets both capacity fields to Integer 0 and each text field to
     * "-", and the exclusion list drops four fields, among them "id".
     */
    public static final String LOGICAL_DRIVES = "logical_drives";

    /**
     * SECONDARY_PK keys this sub-form by "module_tag", and its default-value map fills module_tag
     * with "-" so the key field is never absent after defaults are applied.
     */
    public static final String MEMORY_MODULES = "memory_modules";

    /**
     * Listed in COMPUTER_SUB_FORM_LIST, with SECONDARY_PK key field "type", but none of the OP2OD
     * sub-form tables name it.
     */
    public static final String MONITORS = "monitors";

    public static final String MOUSE_DEVICES = "mouse_devices";

    public static final String MOTHERBOARDS = "motherboards";

    /**
     * SECONDARY_PK keys this sub-form by "name", and its default map gives five text fields the
     * value "-". The OP2OD exclusions drop drive_type.
     */
    public static final String PHYSICAL_DRIVES = "physical_drives";

    public static final String PORTS = "ports";

    /**
     * OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES stores a map under this key twice, and the later put,
     * with four "-" fields, is the one that remains.
     */
    public static final String PRINTER_DETAILS = "printer_details";

    /**
     * SECONDARY_PK keys this sub-form by "name". CHILD_FIELDS_FOR_IMPORT lists name and speed for
     * it, and its default map sets name to "-".
     */
    public static final String PROCESSORS = "processors";

    /**
     * The OP2OD tables use the singular "sound_card", which is the computer rename target of this
     * value. A lookup by this plural key does not find those entries.
     */
    public static final String SOUND_CARDS = "sound_cards";

    public static final String USB_CONTROLLERS = "usb_controllers";

    /**
     * SECONDARY_PK keys this sub-form by "sid".
     */
    public static final String USER_ACCOUNTS = "user_accounts";

    /**
     * As with sound cards, the OP2OD memory and default tables use the singular rename target
     * "video_card" rather than this value.
     */
    public static final String VIDEO_CARDS = "video_cards";

    /**
     * Its value is plural, "softwares". SECONDARY_PK maps it to "software", and it is not part of
     * COMPUTER_SUB_FORM_LIST.
     */
    public static final String SOFTWARE = "softwares";

    // sub-form ends

    public static final Set<String> FILTER_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CURRENT_COST,
            MANUFACTURER,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            "category",
            PURCHASE_ORDER,
            "type",
            OS_NAME,
            PHYSICAL_MEMORY,
            SERVICE_TAG,
            VIRTUAL_MEMORY,
            IP_ADDRESSES,
            PRIMARY_IP
    ));

    /**
     * Base list of 35 columns that the other list-view sets repeat in full instead of referencing,
     * so adding a column to every list view means editing each set. Set.of rejects a repeated
     * element at class load. For example, listing MODEL and MOBILE_DEVICE_MODEL together would
     * fail, since both are "model". Set.copyOf then keeps the set unmodifiable. Iteration order is
     * unspecified, so column order cannot come from this set.
     */
    public static final Set<String> ASSET_LIST_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            DESCRIPTION,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CREATED_TIME,
            CURRENT_COST,
            IS_LOANED,
            MANUFACTURER,
            MODIFIED_TIME,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            ASSET_CATEGORY,
            CREATED_BY,
            LAST_OPERATION_TRIGGERED_BY,
            MODIFIED_BY,
            PURCHASE_ORDER,
            ASSET_TYPE,
            VM_HOST

    ));

    /**
     * Adds six names to the 35 base columns for 41 in all: IP_ADDRESSES, MAC_ADDRESSES, PRIMARY_IP
     * and the three last_scan columns. The computer and mobile list sets repeat this 41-name
     * block.
     */
    public static final Set<String> IT_ASSET_LIST_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            DESCRIPTION,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CREATED_TIME,
            CURRENT_COST,
            IS_LOANED,
            MANUFACTURER,
            MODIFIED_TIME,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            ASSET_CATEGORY,
            CREATED_BY,
            LAST_OPERATION_TRIGGERED_BY,
            MODIFIED_BY,
            PURCHASE_ORDER,
            ASSET_TYPE,
            VM_HOST,
            IP_ADDRESSES,
            MAC_ADDRESSES,
            PRIMARY_IP,
            LAST_SCAN_STATUS,
            LAST_SCAN_TIME,
            LAST_SCAN_TRIGGERED_BY


    ));

    /**
     * Repeats the 41 IT columns and adds DISCOVERED_SERIAL_NUMBER and the four sys_ fields, for 46
     * names. The access point, IP phone and room sensor sets copy this set directly.
     */
    public static final Set<String> SNMP_LIST_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            DESCRIPTION,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CREATED_TIME,
            CURRENT_COST,
            IS_LOANED,
            MANUFACTURER,
            MODIFIED_TIME,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            ASSET_CATEGORY,
            CREATED_BY,
            LAST_OPERATION_TRIGGERED_BY,
            MODIFIED_BY,
            PURCHASE_ORDER,
            ASSET_TYPE,
            VM_HOST,
            IP_ADDRESSES,
            MAC_ADDRESSES,
            PRIMARY_IP,
            LAST_SCAN_STATUS,
            LAST_SCAN_TIME,
            LAST_SCAN_TRIGGERED_BY,

            DISCOVERED_SERIAL_NUMBER,
            SYS_LOCATION,
            SYS_UPTIME,
            SYS_DESCRIPTION,
            SYS_NAME
    ));


    /**
     * Built from SNMP_LIST_VIEW_FIELDS, so that field must already be set when this initializer
     * runs. Moving this line above it would hand Set.copyOf a null and throw NullPointerException
     * at class load.
     */
    public static final Set<String> ACCESS_POINT_LIST_VIEW_FIELDS = Set.copyOf(SNMP_LIST_VIEW_FIELDS);

    /**
     * Starts from the 41 IT columns without the sys_ fields, then adds three groups: 18 OS and
     * BIOS fields, 12 agent and hardware-summary fields, and the VM platform and count fields.
     */
    public static final Set<String> COMPUTER_LIST_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            DESCRIPTION,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CREATED_TIME,
            CURRENT_COST,
            IS_LOANED,
            MANUFACTURER,
            MODIFIED_TIME,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            ASSET_CATEGORY,
            CREATED_BY,
            LAST_OPERATION_TRIGGERED_BY,
            MODIFIED_BY,
            PURCHASE_ORDER,
            ASSET_TYPE,
            VM_HOST,
            IP_ADDRESSES,
            MAC_ADDRESSES,
            PRIMARY_IP,
            LAST_SCAN_STATUS,
            LAST_SCAN_TIME,
            LAST_SCAN_TRIGGERED_BY,


            OS_NAME,
            PHYSICAL_MEMORY,
            SERVICE_TAG,
            VIRTUAL_MEMORY,
            BIOS_DATE,
            BIOS_MANUFACTURER,
            BIOS_NAME,
            BIOS_VERSION,
            BUILD_NUMBER,
            LAST_LOGGED_USER,
            LOGICAL_CPU_COUNT,
            RAM_SLOTS_COUNT,
            OS_VERSION,
            PRODUCT_ID,
            SERVICE_PACK,
            SM_BIOS_VERSION,
            SYSTEM_TYPE,
            DOMAIN,


            AGENT_INSTALLED_TIME,
            AGENT_VERSION,
            FREE_SLOTS,
            LAST_BOOT_TIME,
            LAST_CONTACT_TIME,
            LOGGED_ON_USER,
            PROCESSOR_NAMES,
            TOTAL_DISK_SPACE,
            TOTAL_PROCESSOR_CORE_COUNT,
            TOTAL_PROCESSOR_COUNT,
            REMOTE_OFFICE,
            CHASSIS_TYPE,


            VM_PLATFORM,
            INSTALLED_VMS,
            ALLOWED_VMS


    ));

    /**
     * The 46 SNMP columns plus FIREWALL_FIRMWARE, whose text "firmware" appears in no other part
     * of this set.
     */
    public static final Set<String> FIREWALL_LIST_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            DESCRIPTION,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CREATED_TIME,
            CURRENT_COST,
            IS_LOANED,
            MANUFACTURER,
            MODIFIED_TIME,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            ASSET_CATEGORY,
            CREATED_BY,
            LAST_OPERATION_TRIGGERED_BY,
            MODIFIED_BY,
            PURCHASE_ORDER,
            ASSET_TYPE,
            VM_HOST,
            IP_ADDRESSES,
            MAC_ADDRESSES,
            PRIMARY_IP,
            LAST_SCAN_STATUS,
            LAST_SCAN_TIME,
            LAST_SCAN_TRIGGERED_BY,

            DISCOVERED_SERIAL_NUMBER,
            SYS_LOCATION,
            SYS_UPTIME,
            SYS_DESCRIPTION,
            SYS_NAME,
            FIREWALL_FIRMWARE
    ));

    /**
     * A second copy of the SNMP list, equal to it element for element. A later change to the SNMP
     * literal list reaches this set, because the copy is taken at initialization.
     */
    public static final Set<String> IP_PHONE_LIST_VIEW_FIELDS = Set.copyOf(SNMP_LIST_VIEW_FIELDS);

    /**
     * The 46 SNMP columns plus twelve phone fields, one of which is the literal "timezone" that
     * has no constant. The Cisco IP phone exclusion list names exactly those twelve.
     */
    public static final Set<String> CISCO_IP_PHONE_LIST_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            DESCRIPTION,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CREATED_TIME,
            CURRENT_COST,
            IS_LOANED,
            MANUFACTURER,
            MODIFIED_TIME,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            ASSET_CATEGORY,
            CREATED_BY,
            LAST_OPERATION_TRIGGERED_BY,
            MODIFIED_BY,
            PURCHASE_ORDER,
            ASSET_TYPE,
            VM_HOST,
            IP_ADDRESSES,
            MAC_ADDRESSES,
            PRIMARY_IP,
            LAST_SCAN_STATUS,
            LAST_SCAN_TIME,
            LAST_SCAN_TRIGGERED_BY,

            DISCOVERED_SERIAL_NUMBER,
            SYS_LOCATION,
            SYS_UPTIME,
            SYS_DESCRIPTION,
            SYS_NAME,

            APP_LOAD_ID,
            BOOT_LOAD_ID,
            FIPS_MODE_ENABLED,
            HARDWARE_REVISION,
            HEAP_FREE_MEMORY,
            MESSAGE_WAITING,
            PHONE_DN,
            POOL_FREE_MEMORY,
            SYSTEM_FREE_MEMORY,
            UNIQUE_DEVICE_IDENTIFIER,
            VERSION,
            "timezone"
    ));

    /**
     * The 46 SNMP columns plus the two IPS version fields, for 48 names.
     */
    public static final Set<String> IPS_LIST_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            DESCRIPTION,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CREATED_TIME,
            CURRENT_COST,
            IS_LOANED,
            MANUFACTURER,
            MODIFIED_TIME,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            ASSET_CATEGORY,
            CREATED_BY,
            LAST_OPERATION_TRIGGERED_BY,
            MODIFIED_BY,
            PURCHASE_ORDER,
            ASSET_TYPE,
            VM_HOST,
            IP_ADDRESSES,
            MAC_ADDRESSES,
            PRIMARY_IP,
            LAST_SCAN_STATUS,
            LAST_SCAN_TIME,
            LAST_SCAN_TRIGGERED_BY,

            DISCOVERED_SERIAL_NUMBER,
            SYS_LOCATION,
            SYS_UPTIME,
            SYS_DESCRIPTION,
            SYS_NAME,

            HARDWARE_VERSION,
            SOFTWARE_VERSION
    ));

    /**
     * The 46 SNMP columns plus the NTP os_version and system_type aliases, for 48 names.
     */
    public static final Set<String> NTP_LIST_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            DESCRIPTION,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CREATED_TIME,
            CURRENT_COST,
            IS_LOANED,
            MANUFACTURER,
            MODIFIED_TIME,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            ASSET_CATEGORY,
            CREATED_BY,
            LAST_OPERATION_TRIGGERED_BY,
            MODIFIED_BY,
            PURCHASE_ORDER,
            ASSET_TYPE,
            VM_HOST,
            IP_ADDRESSES,
            MAC_ADDRESSES,
            PRIMARY_IP,
            LAST_SCAN_STATUS,
            LAST_SCAN_TIME,
            LAST_SCAN_TRIGGERED_BY,

            DISCOVERED_SERIAL_NUMBER,
            SYS_LOCATION,
            SYS_UPTIME,
            SYS_DESCRIPTION,
            SYS_NAME,

            NTP_OS_VERSION,
            NTP_SYSTEM_TYPE
    ));
    /**
     * Starts from the 41 IT columns, not the SNMP ones, then adds "model", the 36 mobile fields
     * from IMEI through DEVICE_ADMIN and the two capacity fields. No element repeats, so Set.of
     * accepts it.
     */
    public static final Set<String> MOBILE_DEVICE_LIST_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            DESCRIPTION,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CREATED_TIME,
            CURRENT_COST,
            IS_LOANED,
            MANUFACTURER,
            MODIFIED_TIME,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            ASSET_CATEGORY,
            CREATED_BY,
            LAST_OPERATION_TRIGGERED_BY,
            MODIFIED_BY,
            PURCHASE_ORDER,
            ASSET_TYPE,
            VM_HOST,
            IP_ADDRESSES,
            MAC_ADDRESSES,
            PRIMARY_IP,
            LAST_SCAN_STATUS,
            LAST_SCAN_TIME,
            LAST_SCAN_TRIGGERED_BY,
            MOBILE_DEVICE_MODEL,

            IMEI,
            UD_ID,
            SERIAL_NUMBER,
            FIRMWARE_VERSION,
            IS_PERSONAL,
            MOBILE_OS_TYPE,
            BUILD_VERSION,
            MOBILE_DEVICE_OS_VERSION,
            HARDWARE_ENCRYPTION,
            PASSCODE_COMPLIANT,
            PASSCODE_COMPLIANT_PROFILE,
            PASSCODE_PRESENT,
            ALLOW_ADD_GAME_FRIENDS,
            ALLOW_APP_INSTALLATION,
            ALLOW_APP_PURCHASE,
            ALLOW_CAMERA,
            ALLOW_FACETIME,
            ALLOW_MULTI_PLAYER_GAME,
            ALLOW_SCREENCAPTURE,
            ALLOW_SYNC,
            ALLOW_VOICE_DIALING,
            FORCE_BACKUP,
            ACCEPT_COOKIES,
            ALLOW_ITUNES,
            ALLOW_SAFARI,
            ALLOW_YOUTUBE,
            ALLOW_POPUPS,
            ENABLE_AUTOFILL,
            ENABLE_JAVASCRIPT,
            EXPLICIT_MUSIC_PODCAST,
            FORCE_FRAUD_WARNING,
            ACTIVATE_DATA_NETWORK,
            ALLOW_BACKGROUND_DATA,
            ALLOW_BLUETOOTH,
            ALLOW_NFC,
            DEVICE_ADMIN,
            MOBILE_TOTAL_CAPACITY,
            MOBILE_AVAILABLE_CAPACITY


    ));
    /**
     * The 46 SNMP columns plus the printer serial number and the two memory fields.
     */
    public static final Set<String> PRINTER_LIST_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            DESCRIPTION,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CREATED_TIME,
            CURRENT_COST,
            IS_LOANED,
            MANUFACTURER,
            MODIFIED_TIME,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            ASSET_CATEGORY,
            CREATED_BY,
            LAST_OPERATION_TRIGGERED_BY,
            MODIFIED_BY,
            PURCHASE_ORDER,
            ASSET_TYPE,
            VM_HOST,
            IP_ADDRESSES,
            MAC_ADDRESSES,
            PRIMARY_IP,
            LAST_SCAN_STATUS,
            LAST_SCAN_TIME,
            LAST_SCAN_TRIGGERED_BY,

            DISCOVERED_SERIAL_NUMBER,
            SYS_LOCATION,
            SYS_UPTIME,
            SYS_DESCRIPTION,
            SYS_NAME,

            PRINTER_SERIAL_NUMBER,
            MEMORY_CAPACITY,
            MEMORY_TYPE
    ));

    /**
     * The 46 SNMP columns plus the five rack fields, for 51 names.
     */
    public static final Set<String> RACK_LIST_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            DESCRIPTION,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CREATED_TIME,
            CURRENT_COST,
            IS_LOANED,
            MANUFACTURER,
            MODIFIED_TIME,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            ASSET_CATEGORY,
            CREATED_BY,
            LAST_OPERATION_TRIGGERED_BY,
            MODIFIED_BY,
            PURCHASE_ORDER,
            ASSET_TYPE,
            VM_HOST,
            IP_ADDRESSES,
            MAC_ADDRESSES,
            PRIMARY_IP,
            LAST_SCAN_STATUS,
            LAST_SCAN_TIME,
            LAST_SCAN_TRIGGERED_BY,

            DISCOVERED_SERIAL_NUMBER,
            SYS_LOCATION,
            SYS_UPTIME,
            SYS_DESCRIPTION,
            SYS_NAME,

            FOOT_PRINT,
            POWER_CONSUMPTION,
            RACK_IN_USE,
            RACK_UNIT,
            ASSIGNED_TO

    ));

    /**
     * Another direct copy of the SNMP list, with the same ordering rule as
     * ACCESS_POINT_LIST_VIEW_FIELDS.
     */
    public static final Set<String> ROOM_SENSOR_LIST_VIEW_FIELDS = Set.copyOf(SNMP_LIST_VIEW_FIELDS);

    /**
     * The 46 SNMP columns plus eleven router fields. Several of these, such as "cpu" and
     * "os_version", have the same text as switch and computer fields.
     */
    public static final Set<String> ROUTER_LIST_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            DESCRIPTION,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CREATED_TIME,
            CURRENT_COST,
            IS_LOANED,
            MANUFACTURER,
            MODIFIED_TIME,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            ASSET_CATEGORY,
            CREATED_BY,
            LAST_OPERATION_TRIGGERED_BY,
            MODIFIED_BY,
            PURCHASE_ORDER,
            ASSET_TYPE,
            VM_HOST,
            IP_ADDRESSES,
            MAC_ADDRESSES,
            PRIMARY_IP,
            LAST_SCAN_STATUS,
            LAST_SCAN_TIME,
            LAST_SCAN_TRIGGERED_BY,

            DISCOVERED_SERIAL_NUMBER,
            SYS_LOCATION,
            SYS_UPTIME,
            SYS_DESCRIPTION,
            SYS_NAME,

            CONFIG_REGISTER,
            CPU,
            CPU_REVISION,
            DRAM_SIZE,
            ESTIMATED_BANDWIDTH,
            FIRMWARE_REVISION,
            FLASH_SIZE,
            ROUTER_MODEL,
            NVRAM_SIZE,
            OS_TYPE,
            ROUTER_OS_VERSION


    ));

    /**
     * The 46 SNMP columns plus twelve storage fields. "manufacturer" is already among the base
     * columns, so STORAGE_DEVICE_MANUFACTURER cannot also be listed here without a duplicate
     * error.
     */
    public static final Set<String> STORAGE_DEVICE_LIST_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            DESCRIPTION,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CREATED_TIME,
            CURRENT_COST,
            IS_LOANED,
            MANUFACTURER,
            MODIFIED_TIME,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            ASSET_CATEGORY,
            CREATED_BY,
            LAST_OPERATION_TRIGGERED_BY,
            MODIFIED_BY,
            PURCHASE_ORDER,
            ASSET_TYPE,
            VM_HOST,
            IP_ADDRESSES,
            MAC_ADDRESSES,
            PRIMARY_IP,
            LAST_SCAN_STATUS,
            LAST_SCAN_TIME,
            LAST_SCAN_TRIGGERED_BY,

            DISCOVERED_SERIAL_NUMBER,
            SYS_LOCATION,
            SYS_UPTIME,
            SYS_DESCRIPTION,
            SYS_NAME,

            ALLOCATED_DISKS,
            STORAGE_DEVICE_TYPE,
            FAILED_DISK,
            FIRMWARE,
            MODEL_NUMBER,
            NUMBER_OF_DRIVES,
            STORAGE_DEVICE_OS_VERSION,
            SPARED_DISK,
            TOTAL_AGGREGATE,
            TOTAL_CAPACITY,
            TOTAL_DISK,
            VOLUME


    ));

    /**
     * The 46 SNMP columns plus twelve switch fields, most of them aliases of the router text.
     */
    public static final Set<String> SWITCH_LIST_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            DESCRIPTION,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CREATED_TIME,
            CURRENT_COST,
            IS_LOANED,
            MANUFACTURER,
            MODIFIED_TIME,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            ASSET_CATEGORY,
            CREATED_BY,
            LAST_OPERATION_TRIGGERED_BY,
            MODIFIED_BY,
            PURCHASE_ORDER,
            ASSET_TYPE,
            VM_HOST,
            IP_ADDRESSES,
            MAC_ADDRESSES,
            PRIMARY_IP,
            LAST_SCAN_STATUS,
            LAST_SCAN_TIME,
            LAST_SCAN_TRIGGERED_BY,

            DISCOVERED_SERIAL_NUMBER,
            SYS_LOCATION,
            SYS_UPTIME,
            SYS_DESCRIPTION,
            SYS_NAME,

            SWITCH_CONFIG_REGISTER,
            SWITCH_CPU,
            CPU_TYPE,
            SWITCH_DRAM_SIZE,
            SWITCH_ESTIMATED_BANDWIDTH,
            SWITCH_FIRMWARE_REVISION,
            SWITCH_FLASH_SIZE,
            NUM_PORTS,
            SWITCH_NVRAM_SIZE,
            SWITCH_OS_TYPE,
            SWITCH_OS_VERSION,
            PROCESSOR_BOARD_ID
    ));

    /**
     * The 46 SNMP columns plus the four battery fields and UPS_FIRMWARE, for 51 names.
     */
    public static final Set<String> UPS_LIST_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            DESCRIPTION,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CREATED_TIME,
            CURRENT_COST,
            IS_LOANED,
            MANUFACTURER,
            MODIFIED_TIME,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            ASSET_CATEGORY,
            CREATED_BY,
            LAST_OPERATION_TRIGGERED_BY,
            MODIFIED_BY,
            PURCHASE_ORDER,
            ASSET_TYPE,
            VM_HOST,
            IP_ADDRESSES,
            MAC_ADDRESSES,
            PRIMARY_IP,
            LAST_SCAN_STATUS,
            LAST_SCAN_TIME,
            LAST_SCAN_TRIGGERED_BY,

            DISCOVERED_SERIAL_NUMBER,
            SYS_LOCATION,
            SYS_UPTIME,
            SYS_DESCRIPTION,
            SYS_NAME,

            BATTERY_CAPACITY,
            BATTERY_CURRENT,
            BATTERY_TIME_REMAINING,
            BATTERY_VOLTAGE,
            UPS_FIRMWARE
    ));

    /**
     * The 46 SNMP columns plus VIDEO_ENCODER_FIRMWARE, which resolves to the shared "firmware"
     * text.
     */
    public static final Set<String> VIDEO_ENCODER_LIST_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            DESCRIPTION,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CREATED_TIME,
            CURRENT_COST,
            IS_LOANED,
            MANUFACTURER,
            MODIFIED_TIME,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            ASSET_CATEGORY,
            CREATED_BY,
            LAST_OPERATION_TRIGGERED_BY,
            MODIFIED_BY,
            PURCHASE_ORDER,
            ASSET_TYPE,
            VM_HOST,
            IP_ADDRESSES,
            MAC_ADDRESSES,
            PRIMARY_IP,
            LAST_SCAN_STATUS,
            LAST_SCAN_TIME,
            LAST_SCAN_TRIGGERED_BY,

            DISCOVERED_SERIAL_NUMBER,
            SYS_LOCATION,
            SYS_UPTIME,
            SYS_DESCRIPTION,
            SYS_NAME,

            VIDEO_ENCODER_FIRMWARE
    ));

    /**
     * Base filter list of 29 names. Compared with the list views it drops DESCRIPTION, the created
     * and modified fields, IS_LOANED and VM_HOST, and it uses the literals "category" and "type"
     * instead of the asset_ keys.
     */
    public static final Set<String> ASSET_FILTER_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CURRENT_COST,
            MANUFACTURER,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            "category",
            PURCHASE_ORDER,
            "type",
            IP_ADDRESSES,
            PRIMARY_IP


    ));

    /**
     * The 29 base filter names plus OS_NAME, PHYSICAL_MEMORY, SERVICE_TAG and VIRTUAL_MEMORY.
     * Those 33 are the same elements as FILTER_VIEW_FIELDS, so the two sets are equal.
     */
    public static final Set<String> COMPUTER_FILTER_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CURRENT_COST,
            MANUFACTURER,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            "category",
            PURCHASE_ORDER,
            "type",
            IP_ADDRESSES,
            PRIMARY_IP,


            OS_NAME,
            PHYSICAL_MEMORY,
            SERVICE_TAG,
            VIRTUAL_MEMORY
    ));

    /**
     * The 29 base filter names plus the firewall's own "firmware" literal.
     */
    public static final Set<String> FIREWALL_FILTER_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CURRENT_COST,
            MANUFACTURER,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            "category",
            PURCHASE_ORDER,
            "type",
            IP_ADDRESSES,
            PRIMARY_IP,

            FIREWALL_FIRMWARE
    ));

    /**
     * The 29 base filter names plus the eleven phone constants. The "timezone" literal from the
     * list set is not included here.
     */
    public static final Set<String> CISCO_IP_PHONE_FILTER_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CURRENT_COST,
            MANUFACTURER,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            "category",
            PURCHASE_ORDER,
            "type",
            IP_ADDRESSES,
            PRIMARY_IP,

            APP_LOAD_ID,
            BOOT_LOAD_ID,
            FIPS_MODE_ENABLED,
            HARDWARE_REVISION,
            HEAP_FREE_MEMORY,
            MESSAGE_WAITING,
            PHONE_DN,
            POOL_FREE_MEMORY,
            SYSTEM_FREE_MEMORY,
            UNIQUE_DEVICE_IDENTIFIER,
            VERSION
    ));

    /**
     * The 29 base filter names plus the two IPS version fields.
     */
    public static final Set<String> IPS_FILTER_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CURRENT_COST,
            MANUFACTURER,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            "category",
            PURCHASE_ORDER,
            "type",
            IP_ADDRESSES,
            PRIMARY_IP,

            HARDWARE_VERSION,
            SOFTWARE_VERSION
    ));

    /**
     * The 29 base filter names plus the NTP os_version and system_type aliases.
     */
    public static final Set<String> NTP_FILTER_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CURRENT_COST,
            MANUFACTURER,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            "category",
            PURCHASE_ORDER,
            "type",
            IP_ADDRESSES,
            PRIMARY_IP,

            NTP_OS_VERSION,
            NTP_SYSTEM_TYPE
    ));

    /**
     * The 29 base filter names plus "model" and the 36 mobile fields. Unlike the mobile list set,
     * it leaves out the two capacity fields.
     */
    public static final Set<String> MOBILE_DEVICE_FILTER_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CURRENT_COST,
            MANUFACTURER,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            "category",
            PURCHASE_ORDER,
            "type",
            IP_ADDRESSES,
            PRIMARY_IP,
            MODEL,

            IMEI,
            UD_ID,
            SERIAL_NUMBER,
            FIRMWARE_VERSION,
            IS_PERSONAL,
            MOBILE_OS_TYPE,
            BUILD_VERSION,
            MOBILE_DEVICE_OS_VERSION,
            HARDWARE_ENCRYPTION,
            PASSCODE_COMPLIANT,
            PASSCODE_COMPLIANT_PROFILE,
            PASSCODE_PRESENT,
            ALLOW_ADD_GAME_FRIENDS,
            ALLOW_APP_INSTALLATION,
            ALLOW_APP_PURCHASE,
            ALLOW_CAMERA,
            ALLOW_FACETIME,
            ALLOW_MULTI_PLAYER_GAME,
            ALLOW_SCREENCAPTURE,
            ALLOW_SYNC,
            ALLOW_VOICE_DIALING,
            FORCE_BACKUP,
            ACCEPT_COOKIES,
            ALLOW_ITUNES,
            ALLOW_SAFARI,
            ALLOW_YOUTUBE,
            ALLOW_POPUPS,
            ENABLE_AUTOFILL,
            ENABLE_JAVASCRIPT,
            EXPLICIT_MUSIC_PODCAST,
            FORCE_FRAUD_WARNING,
            ACTIVATE_DATA_NETWORK,
            ALLOW_BACKGROUND_DATA,
            ALLOW_BLUETOOTH,
            ALLOW_NFC,
            DEVICE_ADMIN


    ));

    /**
     * The 29 base filter names plus the three printer fields, including MEMORY_CAPACITY, which the
     * printer sync set leaves out.
     */
    public static final Set<String> PRINTER_FILTER_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CURRENT_COST,
            MANUFACTURER,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            "category",
            PURCHASE_ORDER,
            "type",
            IP_ADDRESSES,
            PRIMARY_IP,

            PRINTER_SERIAL_NUMBER,
            MEMORY_CAPACITY,
            MEMORY_TYPE
    ));

    /**
     * The 29 base filter names plus the five rack fields.
     */
    public static final Set<String> RACK_FILTER_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CURRENT_COST,
            MANUFACTURER,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            "category",
            PURCHASE_ORDER,
            "type",
            IP_ADDRESSES,
            PRIMARY_IP,

            FOOT_PRINT,
            POWER_CONSUMPTION,
            RACK_IN_USE,
            RACK_UNIT,
            ASSIGNED_TO
    ));

    /**
     * The 29 base filter names plus all eleven router fields, including the dram, flash and nvram
     * sizes that the router sync set drops.
     */
    public static final Set<String> ROUTER_FILTER_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CURRENT_COST,
            MANUFACTURER,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            "category",
            PURCHASE_ORDER,
            "type",
            IP_ADDRESSES,
            PRIMARY_IP,

            CONFIG_REGISTER,
            CPU,
            CPU_REVISION,
            DRAM_SIZE,
            ESTIMATED_BANDWIDTH,
            FIRMWARE_REVISION,
            FLASH_SIZE,
            ROUTER_MODEL,
            NVRAM_SIZE,
            OS_TYPE,
            ROUTER_OS_VERSION

    ));

    /**
     * The 29 base filter names plus the twelve storage fields. "manufacturer" comes in through the
     * base block.
     */
    public static final Set<String> STORAGE_DEVICE_FILTER_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CURRENT_COST,
            MANUFACTURER,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            "category",
            PURCHASE_ORDER,
            "type",
            IP_ADDRESSES,
            PRIMARY_IP,

            ALLOCATED_DISKS,
            STORAGE_DEVICE_TYPE,
            FAILED_DISK,
            FIRMWARE,
            MODEL_NUMBER,
            NUMBER_OF_DRIVES,
            STORAGE_DEVICE_OS_VERSION,
            SPARED_DISK,
            TOTAL_AGGREGATE,
            TOTAL_CAPACITY,
            TOTAL_DISK,
            VOLUME
    ));

    /**
     * The 29 base filter names plus all twelve switch fields.
     */
    public static final Set<String> SWITCH_FILTER_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CURRENT_COST,
            MANUFACTURER,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            "category",
            PURCHASE_ORDER,
            "type",
            IP_ADDRESSES,
            PRIMARY_IP,

            SWITCH_CONFIG_REGISTER,
            SWITCH_CPU,
            CPU_TYPE,
            SWITCH_DRAM_SIZE,
            SWITCH_ESTIMATED_BANDWIDTH,
            SWITCH_FIRMWARE_REVISION,
            SWITCH_FLASH_SIZE,
            NUM_PORTS,
            SWITCH_NVRAM_SIZE,
            SWITCH_OS_TYPE,
            SWITCH_OS_VERSION,
            PROCESSOR_BOARD_ID
    ));

    /**
     * The 29 base filter names plus the four battery fields and UPS_FIRMWARE.
     */
    public static final Set<String> UPS_FILTER_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CURRENT_COST,
            MANUFACTURER,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            "category",
            PURCHASE_ORDER,
            "type",
            IP_ADDRESSES,
            PRIMARY_IP,

            BATTERY_CAPACITY,
            BATTERY_CURRENT,
            BATTERY_TIME_REMAINING,
            BATTERY_VOLTAGE,
            UPS_FIRMWARE
    ));

    /**
     * The 29 base filter names plus the shared "firmware" text.
     */
    public static final Set<String> VIDEO_ENCODER_FILTER_VIEW_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOAN_END,
            LOAN_START,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            SITE,
            STATE,
            USED_BY_ASSET,
            USER,
            VENDOR,
            CURRENT_COST,
            MANUFACTURER,
            OPERATIONAL_COST,
            PART_NO,
            TOTAL_COST,
            "category",
            PURCHASE_ORDER,
            "type",
            IP_ADDRESSES,
            PRIMARY_IP,

            VIDEO_ENCODER_FIRMWARE
    ));


    /**
     * Base sync-rule list of 23 names. Unlike the filter lists, it keeps DESCRIPTION and
     * MAC_ADDRESSES and drops the loan dates, MANUFACTURER, PART_NO, PRIMARY_IP, PURCHASE_ORDER
     * and the operational and total costs.
     */
    public static final Set<String> ASSET_SYNC_RULE_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            DESCRIPTION,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            USED_BY_ASSET,
            USER,
            SITE,
            STATE,
            VENDOR,
            CURRENT_COST,
            "category",
            "type",
            IP_ADDRESSES,
            MAC_ADDRESSES
    ));

    /**
     * The 23 sync names plus ten computer fields. VIRTUAL_MACHINES appears here and in no list or
     * filter set.
     */
    public static final Set<String> COMPUTER_SYNC_RULE_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            DESCRIPTION,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            USED_BY_ASSET,
            USER,
            SITE,
            STATE,
            VENDOR,
            CURRENT_COST,
            "category",
            "type",
            IP_ADDRESSES,
            MAC_ADDRESSES,

            OS_NAME,
            OS_VERSION,
            SYSTEM_TYPE,
            PHYSICAL_MEMORY,
            SERVICE_TAG,
            VIRTUAL_MEMORY,
            VIRTUAL_MACHINES,
            VM_PLATFORM,
            INSTALLED_VMS,
            ALLOWED_VMS


    ));

    /**
     * The 23 sync names plus the firewall's "firmware" literal.
     */
    public static final Set<String> FIREWALL_SYNC_RULE_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            DESCRIPTION,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            USED_BY_ASSET,
            USER,
            SITE,
            STATE,
            VENDOR,
            CURRENT_COST,
            "category",
            "type",
            IP_ADDRESSES,
            MAC_ADDRESSES,

            FIREWALL_FIRMWARE
    ));

    /**
     * The 23 sync names plus eight phone fields. The three free-memory readings and "timezone" are
     * left out.
     */
    public static final Set<String> CISCO_IP_PHONE_SYNC_RULE_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            DESCRIPTION,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            USED_BY_ASSET,
            USER,
            SITE,
            STATE,
            VENDOR,
            CURRENT_COST,
            "category",
            "type",
            IP_ADDRESSES,
            MAC_ADDRESSES,

            APP_LOAD_ID,
            BOOT_LOAD_ID,
            FIPS_MODE_ENABLED,
            HARDWARE_REVISION,

            MESSAGE_WAITING,
            PHONE_DN,

            UNIQUE_DEVICE_IDENTIFIER,
            VERSION
    ));

    /**
     * The 23 sync names plus the two IPS version fields.
     */
    public static final Set<String> IPS_SYNC_RULE_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            DESCRIPTION,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            USED_BY_ASSET,
            USER,
            SITE,
            STATE,
            VENDOR,
            CURRENT_COST,
            "category",
            "type",
            IP_ADDRESSES,
            MAC_ADDRESSES,

            HARDWARE_VERSION,
            SOFTWARE_VERSION
    ));

    /**
     * The 23 sync names plus the two NTP aliases.
     */
    public static final Set<String> NTP_SYNC_RULE_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            DESCRIPTION,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            USED_BY_ASSET,
            USER,
            SITE,
            STATE,
            VENDOR,
            CURRENT_COST,
            "category",
            "type",
            IP_ADDRESSES,
            MAC_ADDRESSES,

            NTP_OS_VERSION,
            NTP_SYSTEM_TYPE
    ));
    /**
     * The 23 sync names plus "model" and the 36 mobile fields, without the capacity fields.
     */
    public static final Set<String> MOBILE_DEVICE_SYNC_RULE_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            DESCRIPTION,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            USED_BY_ASSET,
            USER,
            SITE,
            STATE,
            VENDOR,
            CURRENT_COST,
            "category",
            "type",
            IP_ADDRESSES,
            MAC_ADDRESSES,

            MODEL,

            IMEI,
            UD_ID,
            SERIAL_NUMBER,
            FIRMWARE_VERSION,
            IS_PERSONAL,
            MOBILE_OS_TYPE,
            BUILD_VERSION,
            MOBILE_DEVICE_OS_VERSION,
            HARDWARE_ENCRYPTION,
            PASSCODE_COMPLIANT,
            PASSCODE_COMPLIANT_PROFILE,
            PASSCODE_PRESENT,
            ALLOW_ADD_GAME_FRIENDS,
            ALLOW_APP_INSTALLATION,
            ALLOW_APP_PURCHASE,
            ALLOW_CAMERA,
            ALLOW_FACETIME,
            ALLOW_MULTI_PLAYER_GAME,
            ALLOW_SCREENCAPTURE,
            ALLOW_SYNC,
            ALLOW_VOICE_DIALING,
            FORCE_BACKUP,
            ACCEPT_COOKIES,
            ALLOW_ITUNES,
            ALLOW_SAFARI,
            ALLOW_YOUTUBE,
            ALLOW_POPUPS,
            ENABLE_AUTOFILL,
            ENABLE_JAVASCRIPT,
            EXPLICIT_MUSIC_PODCAST,
            FORCE_FRAUD_WARNING,
            ACTIVATE_DATA_NETWORK,
            ALLOW_BACKGROUND_DATA,
            ALLOW_BLUETOOTH,
            ALLOW_NFC,
            DEVICE_ADMIN


    ));

    /**
     * The 23 sync names plus the printer serial number and MEMORY_TYPE. MEMORY_CAPACITY is not
     * included.
     */
    public static final Set<String> PRINTER_SYNC_RULE_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            DESCRIPTION,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            USED_BY_ASSET,
            USER,
            SITE,
            STATE,
            VENDOR,
            CURRENT_COST,
            "category",
            "type",
            IP_ADDRESSES,
            MAC_ADDRESSES,

            PRINTER_SERIAL_NUMBER,
            MEMORY_TYPE
    ));

    /**
     * The 23 sync names plus the five rack fields.
     */
    public static final Set<String> RACK_SYNC_RULE_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            DESCRIPTION,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            USED_BY_ASSET,
            USER,
            SITE,
            STATE,
            VENDOR,
            CURRENT_COST,
            "category",
            "type",
            IP_ADDRESSES,
            MAC_ADDRESSES,

            FOOT_PRINT,
            POWER_CONSUMPTION,
            RACK_IN_USE,
            RACK_UNIT,
            ASSIGNED_TO
    ));


    /**
     * The 23 sync names plus eight of the router fields. DRAM_SIZE, FLASH_SIZE and NVRAM_SIZE are
     * left out.
     */
    public static final Set<String> ROUTER_SYNC_RULE_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            DESCRIPTION,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            USED_BY_ASSET,
            USER,
            SITE,
            STATE,
            VENDOR,
            CURRENT_COST,
            "category",
            "type",
            IP_ADDRESSES,
            MAC_ADDRESSES,

            CONFIG_REGISTER,
            CPU,
            CPU_REVISION,
            ESTIMATED_BANDWIDTH,
            FIRMWARE_REVISION,
            ROUTER_MODEL,
            OS_TYPE,
            ROUTER_OS_VERSION

    ));

    /**
     * The 23 sync names plus twelve storage fields. Because the base sync block has no
     * "manufacturer", STORAGE_DEVICE_MANUFACTURER can be listed here without a duplicate.
     * TOTAL_CAPACITY is left out.
     */
    public static final Set<String> STORAGE_DEVICE_SYNC_RULE_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            DESCRIPTION,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            USED_BY_ASSET,
            USER,
            SITE,
            STATE,
            VENDOR,
            CURRENT_COST,
            "category",
            "type",
            IP_ADDRESSES,
            MAC_ADDRESSES,

            ALLOCATED_DISKS,
            STORAGE_DEVICE_TYPE,
            FAILED_DISK,
            FIRMWARE,
            STORAGE_DEVICE_MANUFACTURER,
            MODEL_NUMBER,
            NUMBER_OF_DRIVES,
            STORAGE_DEVICE_OS_VERSION,
            SPARED_DISK,
            TOTAL_AGGREGATE,
            TOTAL_DISK,
            VOLUME
    ));

    /**
     * The 23 sync names plus nine switch fields. The three size fields are left out, as in the
     * router sync set.
     */
    public static final Set<String> SWITCH_SYNC_RULE_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            DESCRIPTION,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            USED_BY_ASSET,
            USER,
            SITE,
            STATE,
            VENDOR,
            CURRENT_COST,
            "category",
            "type",
            IP_ADDRESSES,
            MAC_ADDRESSES,

            SWITCH_CONFIG_REGISTER,
            SWITCH_CPU,
            CPU_TYPE,
            SWITCH_ESTIMATED_BANDWIDTH,
            SWITCH_FIRMWARE_REVISION,
            NUM_PORTS,
            SWITCH_OS_TYPE,
            SWITCH_OS_VERSION,
            PROCESSOR_BOARD_ID
    ));

    /**
     * The 23 sync names plus the four battery fields, without UPS_FIRMWARE.
     */
    public static final Set<String> UPS_SYNC_RULE_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            DESCRIPTION,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            USED_BY_ASSET,
            USER,
            SITE,
            STATE,
            VENDOR,
            CURRENT_COST,
            "category",
            "type",
            IP_ADDRESSES,
            MAC_ADDRESSES,

            BATTERY_CAPACITY,
            BATTERY_CURRENT,
            BATTERY_TIME_REMAINING,
            BATTERY_VOLTAGE
    ));

    /**
     * The 23 sync names plus the shared "firmware" text.
     */
    public static final Set<String> VIDEO_ENCODER_SYNC_RULE_FIELDS = Set.copyOf(Set.of(
            BARCODE,
            NAME,
            DESCRIPTION,
            PRODUCT,
            MODULE,
            ACQUISITION_DATE,
            ASSET_TAG,
            EXPIRY_DATE,
            LOCATION,
            ORG_SERIAL_NUMBER,
            PURCHASE_COST,
            WARRANTY_EXPIRY,
            DEPARTMENT,
            USED_BY_ASSET,
            USER,
            SITE,
            STATE,
            VENDOR,
            CURRENT_COST,
            "category",
            "type",
            IP_ADDRESSES,
            MAC_ADDRESSES,

            VIDEO_ENCODER_FIRMWARE
    ));
    // list fields ends

    // secondary key field of each sub-form
    public static final Properties SECONDARY_PK;

    static {
        // The field is a blank final, so this is its one assignment. Properties extends Hashtable,
        // so put throws NullPointerException on a null key or value, and a repeated key keeps only
        // the last value. getProperty returns the String value, or null for a key that is absent.
        SECONDARY_PK = new Properties();
        // The key field "disk_model" is also the one text field in the hard disk default map,
        // where it defaults to "-".
        SECONDARY_PK.put("hard_disks", "disk_model");
        SECONDARY_PK.put("keyboards", "type");
        SECONDARY_PK.put("logical_drives", "name");
        SECONDARY_PK.put("memory_modules", "module_tag");
        SECONDARY_PK.put("motherboards", "product");
        SECONDARY_PK.put("monitors", "type");
        SECONDARY_PK.put("mouse_devices", "type");
        SECONDARY_PK.put("physical_drives", "name");
        SECONDARY_PK.put("ports", "name");
        SECONDARY_PK.put("printer_details", "name");
        SECONDARY_PK.put("processors", "name");
        SECONDARY_PK.put("usb_controllers", "name");
        // Every key here is a literal. It equals the matching sub-form constant, for example
        // USER_ACCOUNTS, but does not follow an edit to that constant.
        SECONDARY_PK.put("user_accounts", "sid");
        SECONDARY_PK.put("video_cards", "chipset");
        // The four printer unit sub-forms all use "index", as do interfaces and switch_ports, so
        // the field name by itself does not show which sub-form it belongs to.
        SECONDARY_PK.put("input_units", "index");
        SECONDARY_PK.put("marker_supply_units", "index");
        SECONDARY_PK.put("marker_sub_units", "index");
        SECONDARY_PK.put("output_units", "index");
        SECONDARY_PK.put("sensors", "name");
        SECONDARY_PK.put("interfaces", "index");
        // The three netapp keys use distinct key fields, unlike the shared "index" used above.
        SECONDARY_PK.put("netapp_aggregators", "aggregator_index");
        SECONDARY_PK.put("netapp_physical_disks", "raid_index");
        SECONDARY_PK.put("netapp_volumes", "volume_index");
        SECONDARY_PK.put("switch_ports", "index");
        SECONDARY_PK.put("cameras", "name");
        SECONDARY_PK.put("sound_cards", "name");
        // The network_domain and network_dns keys match the NETWORK_DOMAIN and NETWORK_DNS
        // constants, and both use "name".
        SECONDARY_PK.put("network_domain", "name");
        SECONDARY_PK.put("network_dns", "name");
        // "mac_address" is also one of the two network_adapters children in
        // CHILD_FIELDS_FOR_IMPORT.
        SECONDARY_PK.put("network_adapters", "mac_address");
        SECONDARY_PK.put("costs", "cost_factor");
        SECONDARY_PK.put("depreciation_detail", "depreciation_type");
        SECONDARY_PK.put("certificates", "name");
        // The applications, service_packs and networks keys have no matching constant in this
        // class, so they exist only as these literals.
        SECONDARY_PK.put("applications", "application");
        SECONDARY_PK.put("attachments", "name");
        SECONDARY_PK.put("softwares", "software");
        SECONDARY_PK.put("service_packs", "service_pack");
        SECONDARY_PK.put("networks", "bluetooth_mac");
        // Its value matches VM_NAME, and its key matches VIRTUAL_MACHINES.
        SECONDARY_PK.put("virtual_machines","vm_name");
    }

    /**
     * The keys from here through ALL_ASSET_ENTITY are snake_case, apart from AUTOASSIGN, whose
     * mixed case must be matched exactly.
     */
    public static final String DISPOSED_ASSETS = "disposed_assets";

    public static final String NOT_IN_CONTRACT = "not_in_contract";

    /**
     * The only key in this group with capitals. A lower-case "autoassign" would not be equal to
     * it.
     */
    public static final String AUTOASSIGN = "AutoAssign";

    public static final String DEPRECIATED_ASSETS = "depreciated_assets";

    public static final String UNACCOUNTED_ASSETS = "unaccounted_assets";

    public static final String COMPUTER_FAILED_SCAN = "computer_failed_scan";

    public static final String COMPUTER_UNSCANNED = "computer_unscanned";

    public static final String WS_FOR_UNKNOWN_PROCESSORS = "ws_for_unknown_processors";

    /**
     * Unlike VM_PLATFORM, none of the view sets include this key.
     */
    public static final String VM_SERVER_TYPE = "vm_server_type";

    public static final String ALL_ASSET_ENTITY = "all_asset_entity";

    public static final String ASSET_FILTER_BY = "asset_filter_by";

    public static final String IMPORT = "import";

    public static final String ADVANCED_FILTER = "advanced_filter";

    public static final String HISTORY = "history";

    public static final String REPORTS = "reports";

    /**
     * SYNC_RULE and REVERSE_SYNC_RULE are distinct keys. The *_SYNC_RULE_FIELDS sets carry no
     * reverse counterparts.
     */
    public static final String SYNC_RULE = "sync_rule";

    public static final String REVERSE_SYNC_RULE = "reverse_sync_rule";

    /**
     * The three FOR_ keys name the detail, list and filter views. The *_LIST_VIEW_FIELDS and
     * *_FILTER_VIEW_FIELDS sets correspond to the last two by name.
     */
    public static final String FOR_DETAIL_VIEW = "for_detail_view";

    public static final String FOR_LIST_VIEW = "for_list_view";

    public static final String FOR_FILTER_VIEW = "for_filter_view";

    // keys ends

    // keys starts

    public static final String REORDER_SUBFORMS = "REORDER_SUBFORMS";

    /**
     * "add" is also one of the five members of REMOTE_CONTROL_EXCLUDED_OPERATIONS.
     */
    public static final String ADD_OPERATION = "add";

    /**
     * Its text is a member of NON_DISPOSED_LINKS, written there as a literal.
     */
    public static final String COPY = "copy";

    public static final String PRINT_PREVIEW = "print_preview";

    public static final String CONFIGURE_DEPRECIATION = "configure_depreciation";

    public static final String MODIFY_TYPE = "modify_type";

    public static final String ATTACH_DOCUMENT = "attach_document";

    public static final String MODIFY_STATE = "modify_state";

    /**
     * IN_ACTIVE_USER is built from this constant. ASSET_LINKS, ATTACH_LINKS and NON_DISPOSED_LINKS
     * repeat the text as literals.
     */
    public static final String ATTACH_ASSET = "attach_asset";

    public static final String ATTACH_COMPONENT = "attach_component";

    /**
     * SCAN_LINKS contains this text. COMPUTER_ONLY_LINKS has the different key
     * "change_credential", so the two sets share no credential entry.
     */
    public static final String CHANGE_SCAN_CREDENTIAL = "change_scan_credential";

    /**
     * The text "add_software" appears in COMPUTER_ONLY_LINKS, NON_DISPOSED_LINKS and
     * NON_VIRTUAL_HOST_LINKS. Membership in one of those sets does not keep it out of the others.
     */
    public static final String ADD_SOFTWARE = "add_software";

    public static final String UNINSTALL_AGENT = "uninstall_agent";

    public static final String UPGRADE_AGENT = "upgrade_agent";

    public static final String ADD_TO_GROUP = "add_to_group";

    public static final String GENERATE_BARCODES = "generate_barcodes";

    public static final String ASSIGN_TO_DEPARTMENT = "assign_to_department";

    /**
     * Its text is the third member of ASSET_LINKS and is not part of ATTACH_LINKS.
     */
    public static final String RECONCILE = "reconcile";

    /**
     * The one member of SITE_LINKS, written there as a literal.
     */
    public static final String ASSIGN_TO_SITE = "assign_to_site";

    /**
     * A separate key from SCAN_NOW. Only SCAN_NOW's text is in SCAN_LINKS.
     */
    public static final String LIST_VIEW_SCAN_NOW = "list_view_scan_now";

    /**
     * Listed as a literal in SCAN_LINKS.
     */
    public static final String EXCLUDED_FROM_SCAN = "excluded_from_scan";

    //operations
    public static final String LINKS_ADD_PRODUCT_TYPE = "links_add_product_type";

    /**
     * The four links_ keys through LINKS_PRODUCT_VENDOR_ASSOCIATION share a prefix with
     * LINKS_GET_CI and with the "links_scan" entry of SCAN_LINKS, but no set here groups them.
     */
    public static final String LINKS_ADD_PRODUCT = "links_add_product";

    public static final String LINKS_ADD_VENDOR = "links_add_vendor";

    public static final String LINKS_PRODUCT_VENDOR_ASSOCIATION = "links_product_vendor_association";

    public static final String ASSIGN_STATE = "assign_state";

    /**
     * The add, edit and delete cost keys are separate strings. The generic "add" in ADD_OPERATION
     * does not equal "add_cost".
     */
    public static final String ADD_COST = "add_cost";

    public static final String EDIT_COST = "edit_cost";

    public static final String DELETE_COST = "delete_cost";

    /**
     * A member of SCAN_LINKS, unlike LIST_VIEW_SCAN_NOW.
     */
    public static final String SCAN_NOW = "scan_now";

    /**
     * Has the links_ prefix, whereas GET_UNKNOWN_DEVICES below does not.
     */
    public static final String LINKS_GET_CI = "links_get_ci";
    public static final String GET_UNKNOWN_DEVICES = "get_unknown_devices";

    // keys ends

    public static final Set<String> COMPUTER_ONLY_LINKS = Set.copyOf(Set.of(
            "remote_control_links",
            "web_rdp",
            "change_credential",
            "agent_remote_setting",
            "dc_actions",

            "add_software"
    ));

    /**
     * Holds five lower-case names. contains is case-sensitive, so contains("post") is true while
     * contains("POST") is false.
     */
    public static final Set<String> REMOTE_CONTROL_EXCLUDED_OPERATIONS = Set.copyOf(Set.of("post", "put", "delete", "add", "edit"));

    /**
     * Mixes the attach links, "add_software", "copy" and two connect_ keys. Only some of these
     * match constants in this class, such as ATTACH_ASSET and COPY.
     */
    public static final Set<String> NON_DISPOSED_LINKS = Set.copyOf(Set.of(
            "attach_asset",
            "attach_component",

            "add_software",

            "copy",


            "connect_asset",
            "connect_business_service"

    ));

    /**
     * A single-element set that shares its one member, "add_software", with COMPUTER_ONLY_LINKS
     * and NON_DISPOSED_LINKS.
     */
    public static final Set<String> NON_VIRTUAL_HOST_LINKS = Set.copyOf(Set.of(
            "add_software"
    ));

    /**
     * Holds only the text of ASSIGN_TO_SITE, written as a literal.
     */
    public static final Set<String> SITE_LINKS = Set.copyOf(Set.of(
            "assign_to_site"
    ));
    // links ends

    public static final Set<String> FIELDS_NOT_NEEDED_IN_REPORTS = Set.copyOf(Set.of(
            "depreciation_detail",
            "product_depreciation",
            "is_asset_depreciation",
            "is_loanable",
            "is_loaned",
            "retain_user_site"

    ));

    /**
     * Holds 19 literal names. Some of them, such as last_scan_time and
     * last_operation_triggered_by, are list-view columns, so leaving a field out of the advanced
     * filter does not hide it as a column.
     */
    public static final Set<String> FIELDS_NOT_NEEDED_IN_ADVANCED_FILTER = Set.copyOf(Set.of(
            "depreciation_detail",
            "is_asset_depreciation",
            "last_scan_failure_time",
            "history_description",
            "last_operation_data_source_info",
            "last_operation_status",
            "last_operation_status_code",
            "last_operation_triggered_by",

            "last_scan_datasource_info",
            "last_scan_history_description",
            "last_scan_status",
            "last_scan_status_code",
            "last_scan_success_datasource_info",
            "last_scan_success_triggered_by",
            "last_scan_time",
            "last_scan_success_time",
            "last_scan_triggered_by",
            "product_depreciation",
            "attachments"

    ));

    /**
     * Mixes the excluded_from_scan, change_scan_credential and scan_now texts with "links_scan",
     * which has no constant here.
     */
    public static final Set<String> SCAN_LINKS = Set.copyOf(Set.of(
            "excluded_from_scan",

            "change_scan_credential",
            "scan_now",

            "links_scan"

    ));

    // fields at top level with their child fields. required during import
    public static final HashMap<String, ArrayList<String>> CHILD_FIELDS_FOR_IMPORT;

    static {
        // A blank final HashMap filled once in this block. Each child list is built as an
        // anonymous ArrayList subclass whose initializer runs the add calls, so the list keeps the
        // order of those calls.
        CHILD_FIELDS_FOR_IMPORT = new HashMap<>();
        // These two children are the network_adapters fields, and "mac_address" is also that
        // sub-form's SECONDARY_PK key field.
        CHILD_FIELDS_FOR_IMPORT.put("network_adapters", new ArrayList<>() {{
            add("ip_address");
            add("mac_address");
        }});
        // "name" is also the processors key field in SECONDARY_PK.
        CHILD_FIELDS_FOR_IMPORT.put("processors", new ArrayList<>() {{
            add("name");
            add("speed");
        }});
        // The first child, disk_model, is the hard_disks key field in SECONDARY_PK, and the list
        // adds the serial number and capacity after it.
        CHILD_FIELDS_FOR_IMPORT.put("hard_disks", new ArrayList<>() {{
            add("disk_model");
            add("disk_serial_number");
            add("disk_capacity");
        }});
        // Mouse devices and keyboards each have one child, "type", which is also the SECONDARY_PK
        // key field of both.
        CHILD_FIELDS_FOR_IMPORT.put("mouse_devices", new ArrayList<>() {{
            add("type");
        }});
        CHILD_FIELDS_FOR_IMPORT.put("keyboards", new ArrayList<>() {{
            add("type");
        }});

    }
    // fetching asset sub form
    public static final Set<String> IT_ASSET_SUB_FORM_LIST = Set.copyOf(Set.of(

            "network_adapters"

    ));

    /**
     * The fifteen names equal the sub-form constants HARD_DISKS through VIDEO_CARDS, and each one
     * has a key field in SECONDARY_PK. SOFTWARE ("softwares") is not included.
     */
    public static final Set<String> COMPUTER_SUB_FORM_LIST = Set.copyOf(Set.of(

            "hard_disks",
            "keyboards",
            "logical_drives",
            "memory_modules",
            "monitors",
            "mouse_devices",
            "motherboards",
            "physical_drives",
            "ports",
            "printer_details",
            "processors",
            "sound_cards",
            "usb_controllers",
            "user_accounts",
            "video_cards"

    ));

    /**
     * Built from the ATTACH_ASSET and ATTACH_COMPONENT constants, so it contains the same two
     * texts as the first two members of ASSET_LINKS.
     */
    public static final Set<String> IN_ACTIVE_USER = Set.copyOf(Set.of(
            ATTACH_ASSET,
            ATTACH_COMPONENT
    ));

    /**
     * Maps an asset entity name to its memory-valued fields. The lists are anonymous ArrayList
     * subclasses filled in declaration order.
     */
    public static final HashMap<String, ArrayList<String>> OP2OD_ASSET_ENTITY_MEMORY_FIELDS = new HashMap<>();

    static {
        // All three fields are constants defined in this class. Total disk space sits next to the
        // two memory readings.
        OP2OD_ASSET_ENTITY_MEMORY_FIELDS.put(ASSET_COMPUTER, new ArrayList<>() {{
            add(PHYSICAL_MEMORY);
            add(VIRTUAL_MEMORY);
            add(TOTAL_DISK_SPACE);
        }});
        // These are the two mobile capacity fields, which the mobile inventory_details group also
        // lists.
        OP2OD_ASSET_ENTITY_MEMORY_FIELDS.put("asset_mobile_device", new ArrayList<>() {{
            add(MOBILE_TOTAL_CAPACITY);
            add(MOBILE_AVAILABLE_CAPACITY);
        }});
        // "capacity" is the printer rename target of memory_capacity in
        // OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES, so this entry uses the renamed form of that
        // field.
        OP2OD_ASSET_ENTITY_MEMORY_FIELDS.put("asset_printer", new ArrayList<>() {{
            add("capacity");
        }});
    }

    /**
     * Maps a computer sub-form name to its memory-valued child fields. Most keys are sub-form
     * constants, but the last one is a literal.
     */
    public static final HashMap<String, ArrayList<String>> OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS = new HashMap<>();

    static {
        // Both hard disk fields also get the default Integer 0 in
        // OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.
        OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS.put(HARD_DISKS, new ArrayList<>() {{
            add("free_space");
            add("disk_capacity");
        }});
        // Both logical drive fields also default to Integer 0 in the default-value map.
        OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS.put(LOGICAL_DRIVES, new ArrayList<>() {{
            add("drive_capacity");
            add("free_space");
        }});
        // "memory_capacity" also defaults to 0 for memory modules. It is the same text that
        // printers rename to "capacity".
        OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS.put("memory_modules", new ArrayList<>() {{
            add("memory_capacity");
        }});
        // Keyed by the singular "video_card", the computer rename target of video_cards.
        // get("video_cards") returns null, while get("video_card") returns the one-element list
        // ["memory"].
        OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS.put("video_card", new ArrayList<>() {{
            add("memory");
        }});
    }

    /**
     * Maps a computer sub-form name to a map of field defaults. Values are Integer 0 for numeric
     * fields and "-" for text fields, so readers must check a value's type before casting it.
     */
    public static final HashMap<String, HashMap<String, Object>> OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES = new HashMap<>();

    static {
        // disk_model defaults to "-", so the SECONDARY_PK key field for hard disks is present even
        // when no model is known.
        HashMap<String, Object> hardDisks = new HashMap<>();
        hardDisks.put("disk_capacity", 0);
        hardDisks.put("free_space", 0);
        hardDisks.put("disk_model", "-");
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put(HARD_DISKS, hardDisks);

        // Sets six defaults: the two capacity fields as 0 and four text fields as "-", including
        // name, which is this sub-form's SECONDARY_PK key field.
        HashMap<String, Object> logicalDrives = new HashMap<>();
        logicalDrives.put("drive_capacity", 0);
        logicalDrives.put("free_space", 0);
        logicalDrives.put("file_system", "-");
        logicalDrives.put("drive_serial_number", "-");
        logicalDrives.put("drive_type", "-");
        logicalDrives.put("name", "-");
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put(LOGICAL_DRIVES, logicalDrives);

        // This one-field map is stored under PRINTER_DETAILS, but the printer_details map built
        // further down is stored under the same key and replaces it.
        HashMap<String, Object> printerDetails = new HashMap<>();
        printerDetails.put("is_default", "-");
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put(PRINTER_DETAILS, printerDetails);

        // module_tag, the SECONDARY_PK key field of memory modules, defaults to "-", and the
        // capacity defaults to 0.
        HashMap<String, Object> memoryModules = new HashMap<>();
        memoryModules.put("memory_capacity", 0);
        memoryModules.put("socket", "-");
        memoryModules.put("module_tag", "-");
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put(MEMORY_MODULES, memoryModules);

        // Every default here is "-". name is the physical drives key field in SECONDARY_PK.
        HashMap<String, Object> physicalDrives = new HashMap<>();
        physicalDrives.put("name", "-");
        physicalDrives.put("description", "-");
        physicalDrives.put("drive_manufacturer", "-");
        physicalDrives.put("version", "-");
        physicalDrives.put("provider", "-");
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put(PHYSICAL_DRIVES, physicalDrives);

        // The single status default of "-" is the only default that ports get.
        HashMap<String, Object> ports = new HashMap<>();
        ports.put("status", "-");
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put(PORTS, ports);

        // HashMap.put replaces the value held under PRINTER_DETAILS. After this block,
        // get(PRINTER_DETAILS) holds four keys, is_default, name, server and type, each set to
        // "-".
        HashMap<String, Object> printer_details = new HashMap<>();
        printer_details.put("is_default", "-");
        printer_details.put("name", "-");
        printer_details.put("server", "-");
        printer_details.put("type", "-");
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put(PRINTER_DETAILS, printer_details);

        // Only name is defaulted. It is also the processors key field in SECONDARY_PK.
        HashMap<String, Object> processors = new HashMap<>();
        processors.put("name", "-");
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put(PROCESSORS, processors);

        // Stored under the singular "sound_card", the computer rename target of sound_cards, not
        // under SOUND_CARDS.
        HashMap<String, Object> sound_card = new HashMap<>();
        sound_card.put("name", "-");
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put("sound_card", sound_card);

        // Stored under "video_card". The memory default of 0 matches the "memory" entry in
        // OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS, and the rest default to "-".
        HashMap<String, Object> video_card = new HashMap<>();
        video_card.put("name", "-");
        video_card.put("chipset", "-");
        video_card.put("bios_version", "-");
        video_card.put("memory", 0);
        OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.put("video_card", video_card);
    }

    /**
     * Maps a computer sub-form name to child fields left out of the OP2OD output. Each list keeps
     * its add order.
     */
    public static final HashMap<String, ArrayList<String>> OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS = new HashMap<>();

    static {
        // Hard disks drop id, name and disk_usage. disk_model, their SECONDARY_PK key field, is
        // not dropped.
        OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS.put(HARD_DISKS, new ArrayList<>() {{
            add("id");
            add("name");
            add("disk_usage");
        }});


        // Logical drives drop the two remote_ fields, drive_usage and id.
        OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS.put(LOGICAL_DRIVES, new ArrayList<>() {{
            add("remote_path");
            add("remote_host");
            add("drive_usage");
            add("id");
        }});

        // Memory modules drop frequency and memory_type. module_tag and memory_capacity are kept.
        OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS.put(MEMORY_MODULES, new ArrayList<>() {{
            add("frequency");
            add("memory_type");
        }});

        // Physical drives drop only drive_type.
        OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS.put(PHYSICAL_DRIVES, new ArrayList<>() {{
            add("drive_type");
        }});

        // Processors drop core_count and cpu_manufacturer.
        OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS.put(PROCESSORS, new ArrayList<>() {{
            add("core_count");
            add("cpu_manufacturer");
        }});
        // Keyed by the singular "sound_card", like the matching default-value entry.
        OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS.put("sound_card", new ArrayList<>() {{
            add("manufacturer");
        }});
    }


    /**
     * Maps an asset entity name to its own map of field renames, from the name used in this class
     * to the OP2OD name.
     */
    public static final HashMap<String, HashMap<String, String>> OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES = new HashMap<>();

    static {
        // For example, computerFields.get("os_name") returns "os". The sub-form renames produce
        // the singular keys, such as "video_card", that the other OP2OD sub-form tables are keyed
        // by.
        HashMap<String, String> computerFields = new HashMap<>();
        computerFields.put("keyboards", "keyboard");
        computerFields.put("sound_cards", "sound_card");
        computerFields.put("mouse_devices", "mouse");
        computerFields.put("video_cards", "video_card");
        computerFields.put("os_name", "os");
        computerFields.put("os_version", "version");
        OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES.put(ASSET_COMPUTER, computerFields);
        // Both generic renames are stored under ASSET_ASSET.
        HashMap<String, String> assetFields = new HashMap<>();
        assetFields.put("mac_addresses", "mac_address");
        assetFields.put("org_serial_number", "serial_number");
        OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES.put(ASSET_ASSET, assetFields);

        // The one switch rename, to "number_of_ports", matches the name that the asset_switch
        // inventory_details group lists.
        HashMap<String, String> switchFields = new HashMap<>();
        switchFields.put("num_ports", "number_of_ports");
        OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES.put("asset_switch", switchFields);

        // The printer rename produces "capacity", which the printer memory group and printer
        // memory-field list both use.
        HashMap<String, String> printerFields = new HashMap<>();
        printerFields.put("memory_capacity", "capacity");
        OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES.put("asset_printer", printerFields);


        // "platform_type" appears in the mobile os_information group. "modem_firmware_version"
        // appears in no group.
        HashMap<String, String> mobileDeviceFields = new HashMap<>();
        mobileDeviceFields.put("firmware_version", "modem_firmware_version");
        mobileDeviceFields.put("mobile_os_type", "platform_type");
        OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES.put("asset_mobile_device", mobileDeviceFields);


    }


    /**
     * Maps an asset entity name to named groups of fields. The groups use post-rename names such
     * as "os", "version" and "capacity", so they line up with the output of
     * OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES.
     */
    public static final HashMap<String, HashMap<String, ArrayList<String>>> OP2OD_ASSET_ENTITY_FIELDS_GROUPING = new HashMap<>();

    static {
        // Printers get a memory group and an inventory_details group.
        HashMap<String, ArrayList<String>> printerFieldsGrouping = new HashMap<>();
        ArrayList<String> printerFields1 = new ArrayList<>();
        printerFields1.add("memory_type");
        printerFields1.add("capacity");
        printerFieldsGrouping.put("memory", printerFields1);
        // A fresh list is needed before filling the next group. Adding os_type to the list already
        // stored under "memory" would change that group too.
        printerFields1 = new ArrayList<>();
        printerFields1.add("os_type");
        printerFieldsGrouping.put("inventory_details", printerFields1);
        OP2OD_ASSET_ENTITY_FIELDS_GROUPING.put("asset_printer", printerFieldsGrouping);


        // The router group lists os_type and os_version, the two router extras that the router
        // exclusion list leaves out.
        HashMap<String, ArrayList<String>> routerFieldsGrouping = new HashMap<>();
        ArrayList<String> routerFields = new ArrayList<>();
        routerFields.add("os_type");
        routerFields.add("os_version");
        routerFieldsGrouping.put("inventory_details", routerFields);
        OP2OD_ASSET_ENTITY_FIELDS_GROUPING.put("asset_router", routerFieldsGrouping);


        // The mobile device os_information group, followed by an inventory_details group below.
        HashMap<String, ArrayList<String>> mobileDeviceFieldsGrouping = new HashMap<>();
        ArrayList<String> mobileDeviceFields = new ArrayList<>();
        mobileDeviceFields.add("build_version");
        mobileDeviceFields.add("os_version");
        mobileDeviceFields.add("platform_type");
        mobileDeviceFieldsGrouping.put("os_information", mobileDeviceFields);

        // Reassigned to a new list so that the os_information list already in the map keeps only
        // its three fields.
        mobileDeviceFields = new ArrayList<>();
        mobileDeviceFields.add("imei");
        mobileDeviceFields.add("model");
        mobileDeviceFields.add("available_capacity");
        mobileDeviceFields.add("total_capacity");
        mobileDeviceFieldsGrouping.put("inventory_details", mobileDeviceFields);
        OP2OD_ASSET_ENTITY_FIELDS_GROUPING.put("asset_mobile_device", mobileDeviceFieldsGrouping);

        // Three computer groups are built in turn: operating_system, computer_system and memory.
        HashMap<String, ArrayList<String>> computerFieldsGrouping = new HashMap<>();

        ArrayList<String> workstation_fields = new ArrayList<>();
        workstation_fields.add("version");
        workstation_fields.add("os");
        workstation_fields.add("system_type");
        workstation_fields.add("service_pack");
        workstation_fields.add("product_id");
        workstation_fields.add("build_number");
        workstation_fields.add("os_license_type");
        computerFieldsGrouping.put("operating_system", workstation_fields);
        // A new list is made for computer_system so that the operating_system group stays as
        // filled.
        workstation_fields = new ArrayList<>();
        workstation_fields.add("sm_bios_version");
        workstation_fields.add("bios_name");
        workstation_fields.add("system_manufacturer");
        workstation_fields.add("service_tag");
        workstation_fields.add("ram_slots_count");
        workstation_fields.add("bios_manufacturer");
        workstation_fields.add("model");
        workstation_fields.add("bios_date");
        workstation_fields.add("bios_version");
        computerFieldsGrouping.put("computer_system", workstation_fields);
        // The memory group uses the VIRTUAL_MEMORY and PHYSICAL_MEMORY constants, while the other
        // groups use literals.
        workstation_fields = new ArrayList<>();
        workstation_fields.add(VIRTUAL_MEMORY);
        workstation_fields.add(PHYSICAL_MEMORY);
        computerFieldsGrouping.put("memory", workstation_fields);
        OP2OD_ASSET_ENTITY_FIELDS_GROUPING.put("asset_computer", computerFieldsGrouping);

        // This group, filled below, is stored under "asset_switch", and its number_of_ports entry
        // is the switch rename target of num_ports.
        HashMap<String, ArrayList<String>> ntpFieldsGrouping = new HashMap<>();

        ArrayList<String> nptFields = new ArrayList<>();
        nptFields.add("os_type");
        nptFields.add("os_version");
        nptFields.add("number_of_ports");
        ntpFieldsGrouping.put("inventory_details", nptFields);
        // The entry key here is the literal "asset_switch", the same key used by the switch rename
        // and exclusion entries.
        OP2OD_ASSET_ENTITY_FIELDS_GROUPING.put("asset_switch", ntpFieldsGrouping);


    }

    /**
     * Maps an asset entity name to the top-level fields left out. For most device types, each
     * extra field is either listed here or placed in a group in
     * OP2OD_ASSET_ENTITY_FIELDS_GROUPING.
     */
    public static final HashMap<String, ArrayList<String>> OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS = new HashMap<>();

    static {
        // Computers drop the three VM fields here, including virtual_machines, which appears among
        // the shown sets only in COMPUTER_SYNC_RULE_FIELDS.
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put(ASSET_COMPUTER, new ArrayList<>() {{
            add("allowed_vms");
            add("installed_vms");
            add("virtual_machines");
        }});

        // These twelve names are exactly the extras of CISCO_IP_PHONE_LIST_VIEW_FIELDS, "timezone"
        // included.
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_cisco_ip_phone", new ArrayList<>() {{
            add("pool_free_memory");
            add("phone_dn");
            add("message_waiting");
            add("heap_free_memory");
            add("hardware_revision");
            add("fips_mode_enabled");
            add("boot_load_id");
            add("app_load_id");
            add("system_free_memory");
            add("unique_device_identifier");
            add("timezone");
            add("version");

        }});

        // Uses FIREWALL_FIRMWARE, whose text "firmware" is also excluded for storage, UPS and
        // video encoder entities.
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_firewall", new ArrayList<>() {{
            add(FIREWALL_FIRMWARE);


        }});

        // Drops the same two version fields that the IPS list, filter and sync sets add.
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_ips", new ArrayList<>() {{


            add("hardware_version");
            add("software_version");

        }});

        // Drops the two NTP extras, written here as literals.
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_ntp", new ArrayList<>() {{

            add("os_version");
            add("system_type");

        }});

        // All five rack extras are dropped, so none of them remain for grouping.
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_rack", new ArrayList<>() {{
            add("power_consumption");

            add("foot_print");
            add("assigned_to");

            add("rack_unit");
            add("rack_in_use");

        }});

        // The twelve storage extras plus "manufacturer". The storage sync set is the only set here
        // that lists the manufacturer under its storage alias.
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_storage_device", new ArrayList<>() {{
            add("manufacturer");
            add("allocated_disks");
            add("number_of_drives");
            add("os_version");
            add("spared_disk");
            add("total_aggregate");
            add("total_capacity");
            add("total_disk");
            add("volume");
            add("model_number");
            add("firmware");
            add("failed_disk");
            add("storage_device_type");
        }});

        // The four battery fields plus "firmware", so the UPS_FIRMWARE column is dropped too.
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_ups", new ArrayList<>() {{
            add("battery_capacity");
            add("battery_current");
            add("battery_time_remaining");
            add("battery_voltage");
            add("firmware");
        }});


        // Drops the single video encoder extra.
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_video_encoder", new ArrayList<>() {{
            add("firmware");
        }});

        // Drops seven switch fields. num_ports is renamed instead, and os_type and os_version go
        // into the inventory_details group.
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_switch", new ArrayList<>() {{
            add("cpu_type");
            add("dram_size");
            add("estimated_bandwidth");
            add("firmware_revision");
            add("flash_size");
            add("nvram_size");
            add("processor_board_id");
        }});

        // Drops nine of the eleven router extras. The two kept, os_type and os_version, form the
        // router inventory_details group.
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_router", new ArrayList<>() {{
            add("config_register");
            add("cpu");
            add("cpu_revision");
            add("estimated_bandwidth");
            add("firmware_revision");
            add("model");
            add("nvram_size");
            add("dram_size");
            add("flash_size");

        }});


        // Drops the serial number and the four printer unit sub-forms. memory_type and the renamed
        // capacity go into the printer memory group.
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_printer", new ArrayList<>() {{
            add(PRINTER_SERIAL_NUMBER);
            add("marker_sub_units");
            add("input_units");
            add("output_units");
            add("marker_supply_units");
        }});
        // Drops 31 of the 36 mobile extras. The five kept are imei, build_version and os_version,
        // which are grouped, firmware_version, which is renamed, and mobile_os_type, which is
        // renamed to platform_type and then grouped.
        OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.put("asset_mobile_device", new ArrayList<>() {{
            add("ud_id");
            add("serial_number");
            add("is_personal");
            add("hardware_encryption");
            add("passcode_compliant");
            add("passcode_compliant_profile");
            add("passcode_present");
            add("allow_add_game_friends");
            add("allow_app_installation");
            add("allow_app_purchase");
            add("allow_camera");
            add("allow_facetime");
            add("allow_multi_player_game");
            add("allow_screencapture");
            add("allow_sync");
            add("allow_voice_dialing");
            add("force_backup");
            add("accept_cookies");
            add("allow_itunes");
            add("allow_safari");
            add("allow_youtube");
            add("allow_popups");
            add("enable_autofill");
            add("enable_javascript");
            add("explicit_music_podcast");
            add("force_fraud_warning");
            add("activate_data_network");
            add("allow_background_data");
            add("allow_bluetooth");
            add("allow_nfc");
            add("device_admin");

        }});
    }

    /**
     * An ordered list rather than a set, so the four SNMP field names keep the order of the add
     * calls below.
     */
    public static final ArrayList<String> OP2OD_ASSET_SNMP_FIELDS = new ArrayList<>();

    static {
        // Holds the four sys_ fields and not DISCOVERED_SERIAL_NUMBER, which the SNMP list sets
        // add alongside them.
        OP2OD_ASSET_SNMP_FIELDS.add("sys_uptime");
        OP2OD_ASSET_SNMP_FIELDS.add("sys_name");
        OP2OD_ASSET_SNMP_FIELDS.add("sys_location");
        OP2OD_ASSET_SNMP_FIELDS.add("sys_description");

    }

}
