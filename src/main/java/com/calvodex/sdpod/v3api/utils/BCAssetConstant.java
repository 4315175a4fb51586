/*
 * Holds fixed tables that translate between the names of the earlier asset API and those of the
 * current asset entities. The maps are filled once, in the static block, when the class is first
 * loaded. BCUtil reads ASSET_BC_REFER_ENTITY_FIELD, in both directions.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * The names of the earlier asset API (the asset and workstation paths) against those of the asset
 * entities that serve it now.
 */
public class BCAssetConstant
{
	/** Transient values of the requests re-issued for the earlier API. */
	public static final HashMap<String, Object> TRANSIENT_OBJECTS = new HashMap<>();

	/** Record fields: earlier name to current name. */
	public static final Map<String, String> OLD_VS_NEW_FIELD_MAPPING = new LinkedHashMap<>();

	/** Reference fields whose allowed values the earlier API asked for under another name. */
	public static final HashMap<String, String> ALLOWED_VALUES_OLD_VS_NEW_FIELD_MAPPING = new HashMap<>();

	/** The entity whose records a reference field takes. */
	public static final HashMap<String, String> FIELD_TO_ENTITY_NAME_MAPPING = new HashMap<>();

	/** Per reference field: the keys of its allowed values, current name to earlier name (in this order). */
	public static final HashMap<String, HashMap<String, String>> ASSET_BC_REFER_ENTITY_FIELD = new HashMap<>();

	/** The name a single allowed value is answered under. */
	public static final HashMap<String, String> ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING = new HashMap<>();

	/** The fields of the software installed on an asset that the earlier API listed. */
	public static final JSONArray ASSET_SOFTWARE_BC_FIELDS_REQUIRED = new JSONArray().put("id").put("software");

	static
	{
		// Requests re-issued for the earlier API carry this flag among their transient values.
		TRANSIENT_OBJECTS.put("FROM_BACKWARD_COMPATIBILITY", true);
		// For example, a record's "product_type" key corresponds to "module" in the current
		// entity.
		OLD_VS_NEW_FIELD_MAPPING.put("product_type", "module");
		ALLOWED_VALUES_OLD_VS_NEW_FIELD_MAPPING.put("asset_state", "state");
		ALLOWED_VALUES_ENTITY_GET_FIELD_MAPPING.put("asset_state", "state");
		FIELD_TO_ENTITY_NAME_MAPPING.put("product", "product");
		FIELD_TO_ENTITY_NAME_MAPPING.put("product_type", "asset_module");
		FIELD_TO_ENTITY_NAME_MAPPING.put("state", "asset_state");
		FIELD_TO_ENTITY_NAME_MAPPING.put("site", "site");
		FIELD_TO_ENTITY_NAME_MAPPING.put("department", "department");
		FIELD_TO_ENTITY_NAME_MAPPING.put("user", "user");
		FIELD_TO_ENTITY_NAME_MAPPING.put("software", "software_installation");
		// The insertion order matters because BCUtil.postProcessData renames in map order. A
		// record {name: "laptop", display_name: "Laptop"} first becomes {api_name: "laptop",
		// display_name: "Laptop"}, then {api_name: "laptop", name: "Laptop"}. In the other order,
		// display_name would become name and then api_name, and the first value would be lost.
		LinkedHashMap<String, String> productType = new LinkedHashMap<>();
		productType.put("name", "api_name");
		productType.put("display_name", "name");
		ASSET_BC_REFER_ENTITY_FIELD.put("product_type", productType);
	}
}
