/*
 * Holds the fixed field sets that asset history checks. There are the bookkeeping fields to ignore
 * and the diff fields common to every asset. Each template's diff set is the common set plus its
 * own fields, and some sub entities are never tracked. All sets are immutable.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Field sets of the asset history: the bookkeeping fields left out of it, the fields whose changes
 * each asset template records as diffs, and the sub entities never tracked.
 */
public final class AssetHistoryConstant
{
	/**
	 * Only constants; no instances are made.
	 */
	private AssetHistoryConstant()
	{
	}

	/** Fields every save touches; their changes are no history of their own. */
	public static final Set<String> ASSET_HISTORY_FIELDS = Set.of("id", "created_time", "created_by", "last_updated_time", "last_updated_by", "last_scan_time", "last_success_scan", "scan_state", "history", "state_history", "owner_history");

	/** Fields whose changes any asset records. */
	public static final Set<String> ASSET_HISTORY_DIFF_FIELDS = Set.of("name", "asset_tag", "serial_number", "org_serial_number", "barcode", "product", "product_type", "vendor", "state", "user", "department", "site", "location", "purchase_cost", "acquisition_date", "expiry_date", "warranty_expiry", "is_loanable", "description", "parent_asset", "assigned_to");

	/**
	 * These initialisers call with, which copies ASSET_HISTORY_DIFF_FIELDS. That set must be
	 * declared above them, or it would still be null and class loading would fail.
	 */
	public static final Set<String> COMPUTER_HISTORY_DIFF_FIELDS = with("ip_address", "mac_address", "domain", "os", "service_tag", "physical_memory", "virtual_memory", "bios_date", "vm_platform");
	public static final Set<String> FIREWALL_HISTORY_DIFF_FIELDS = with("ip_address", "mac_address", "firmware_version");
	public static final Set<String> CISCO_IP_PHONE_HISTORY_DIFF_FIELDS = with("ip_address", "mac_address", "phone_number", "firmware_version");
	public static final Set<String> IPS_HISTORY_DIFF_FIELDS = with("ip_address", "mac_address", "firmware_version");
	public static final Set<String> MOBILE_DEVICE_HISTORY_DIFF_FIELDS = with("imei", "phone_number", "os", "model");
	public static final Set<String> NTP_HISTORY_DIFF_FIELDS = with("ip_address", "mac_address");
	public static final Set<String> PRINTER_HISTORY_DIFF_FIELDS = with("ip_address", "mac_address", "printer_type");
	public static final Set<String> RACK_HISTORY_DIFF_FIELDS = with("rack_units", "facility");
	public static final Set<String> ROUTER_HISTORY_DIFF_FIELDS = with("ip_address", "mac_address", "firmware_version");
	public static final Set<String> STORAGE_DEVICE_HISTORY_DIFF_FIELDS = with("ip_address", "capacity");
	public static final Set<String> SWITCH_HISTORY_DIFF_FIELDS = with("ip_address", "mac_address", "number_of_ports", "firmware_version");
	public static final Set<String> UPS_HISTORY_DIFF_FIELDS = with("ip_address", "capacity");
	public static final Set<String> VIDEO_ENCODER_HISTORY_DIFF_FIELDS = with("ip_address", "mac_address");

	/** Sub entities whose rows are rewritten by every scan: no history is kept for them. */
	public static final Set<String> ASSET_SUB_SKIP_LIST = Set.of("asset_sub_user_account", "asset_sub_sensor", "asset_sub_switch_port");

	/**
	 * Fields already in the common set are merged once, since the copy is a HashSet. For example,
	 * NTP adds ip_address and mac_address to the 21 common fields, giving 23. A field repeated
	 * within one call's arguments would make Set.of throw at class load.
	 */
	private static Set<String> with(String... templateFields)
	{
		Set<String> fields = new HashSet<>(ASSET_HISTORY_DIFF_FIELDS);
		fields.addAll(Set.of(templateFields));
		// Set.copyOf makes the result unmodifiable, like the Set.of constants.
		return Set.copyOf(fields);
	}
}
