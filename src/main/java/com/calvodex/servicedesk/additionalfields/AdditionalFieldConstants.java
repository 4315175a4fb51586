/*
 * Holds the shared constants for additional (user-defined) fields. These are JSON keys, database
 * column names, groupings of field types, foreign-key actions, the field types that can be
 * switched into each other, input regexes and attribute display keys. Most members are string
 * literals. The collection fields are filled once by the static initializer when the class loads,
 * and are public, so callers read them directly.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.common.util.CustomModuleConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public class AdditionalFieldConstants
{
	public static final String IDS = "ids";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String INDEX = "index";
	public static final String TABLE_NAME = "table_name";
	public static final String FIELD_TYPES = "field_types";
	public static final String AGENT = "agent";
	public static final String LICENSE_MODULE = "license_module";
	public static final String ENTITIES_TO_REFER = "entities_to_refer";
	public static final String SAVE_SELECTABLE_VALUE_AS_TEXT = "save_selectable_value_as_text";
	public static final String GENERAL = "general";
	public static final String ALLOW_OPTIONS_ADDITIONAL_ATTRIBUTE = "allow_options_additional_attribute";
	/**
	 * These limit keys set how many options each selectable type may have. The
	 * MAX_*_ALLOWED_TO_SELECT keys below cap how many of those options a user may pick at once.
	 */
	public static final String PICKLIST_OPTIONS_LIMIT = "picklist_options_limit";
	public static final String RADIO_OPTIONS_LIMIT = "radio_options_limit";
	public static final String CHECKBOX_OPTIONS_LIMIT = "checkbox_options_limit";
	public static final String MULTI_SELECT_OPTIONS_LIMIT = "multi_select_options_limit";
	public static final String MAX_CHECKBOX_OPTIONS_ALLOWED_TO_SELECT = "max_checkbox_options_allowed_to_select";
	public static final String MAX_MULTI_SELECT_OPTIONS_ALLOWED_TO_SELECT = "max_multi_select_options_allowed_to_select";
	public static final String ROLES = "roles";
	public static final String OPTIONS_HAS_IMAGE = "options_has_image";
	public static final String SLINE_CHAR_LIMIT = "sline_char_limit";
	public static final String MLINE_CHAR_LIMIT = "mline_char_limit";
	public static final String DISPLAY_NAME_CHAR_LIMIT = "display_name_char_limit";
	public static final String ADDITIONAL_ENTITIES_FOR_COLUMN_CREATION = "additional_entities_for_column_creation";
	public static final String ADDITIONAL_ATTRIBUTES = "additional_attributes";
	public static final String OPTIONS_ADDITIONAL_ATTRIBUTE_CONFIG = "options_additional_attribute_config";
	public static final String PICTURES = "pictures";
	public static final String PRECISION = "precision";
	public static final String USE_NEW_API_NAME_FORMAT = "use_new_api_name_format";
	/**
	 * The plural keys hold the table lists of regular requests; the ARC_ variants below hold the
	 * same lists for archived requests.
	 */
	public static final String CURRENT_TABLES = "current_tables";
	public static final String CURRENT_MULTI_SELECT_TABLES = "current_multi_select_tables";
	public static final String ARC_CURRENT_TABLES = "archived_request_current_tables";
	public static final String ARC_CURRENT_MULTI_SELECT_TABLES = "archived_request_current_multi_select_tables";
	public static final String ADD_FIELD_TO_MICKEY_CLIENT_LIST_VIEW = "add_field_to_mickey_list_view";
	public static final String MICKEY_CLIENT_VIEW_NAME="mickey_client_view_name";
	public static final String MAX_OPTION_NAME_CHAR_LIMIT = "max_option_name_char_limit";

	// UDF Constants
	public static final String UDF_FIELD = "udf_field";
	public static final String OPTION = "option";
	public static final String COLUMN_NAME = "column_name";
	public static final String DISPLAY_NAME = "display_name";
	public static final String ADMIN_LABEL = "admin_label";
	public static final String DESCRIPTION = "description";
	public static final String FIELD_TYPE = "field_type";
	public static final String FIXED_LENGTH = "fixed_length";
	public static final String ONLY_NUMERIC = "only_numeric";
	public static final String DEFAULT_VALUE = "default_value";
	public static final String IS_PII = "is_pii";
	public static final String IS_ENCRYPTED = "is_encrypted";
	public static final String CATEGORY = "category";
	public static final String ENTITY_CATEGORY = "entity_category";
	public static final String REFERENCE_ENTITY = "reference_entity";
	public static final String REFERENCE_ENTITY_ALLOWED = "reference_entity_allowed";
	public static final String REFER_FIELD = "refer_field";
	public static final String FIELD_GROUP = "field_group";
	public static final String FK_CONSTRAINT = "fk_constraint";
	public static final String CRITERIA =  "criteria";
	public static final String MODULE = "module";
	public static final String IS_UDF = "is_udf";
	public static final String STATUS = "status";
	public static final String DRAFT = "draft";
	public static final String PUBLISHED = "published";
	public static final String ENTITY_STATUS = "entity_status";
	/**
	 * The constant name and its value differ: code that looks up this key must use the literal
	 * "details_page".
	 */
	public static final String UDF_FOR_WITH_SUSPENDED = "details_page";
	public static final String SUSPENDED = "suspended";
	/**
	 * The value stored under this name is the literal "retired".
	 */
	public static final String RETRIED = "retired";
	public static final String INTERNAL_NAME = "internal_name";
	public static final String OPTIONS = "options";
	public static final String TYPE_WISE_COUNT = "type_wise_count";
	public static final String TOTAL_FIELDS = "total_fields";
	public static final String MAX_FIELDS = "max_fields";
	public static final String LIST_INFO = "list_info";
	public static final String SEARCH_CRITERIA = "search_criteria";
	public static final String AVAILABLE_FIELDS = "available_fields";
	public static final String MAX_COLUMNS = "max_columns";

	/**
	 * These are singular counterparts of CURRENT_TABLES and CURRENT_MULTI_SELECT_TABLES, with
	 * different key strings, so the two forms are not interchangeable.
	 */
	public static final String CURRENT_TABLE = "current_table";
	public static final String CURRENT_MULTISELECT_TABLE = "current_multiselect_table";
	public static final String REPORT_SUBMODULES = "report_submodules";

	/**
	 * RESTRICT, CASCADE, SET_DEFAULT and SET_NULL hold the same strings used as values in
	 * FK_CONSTRAINTS.
	 */
	public static final String RTA_TABLE = "rta_table";
	public static final String RESTRICT = "restrict";
	public static final String CASCADE = "cascade";
	public static final String SET_DEFAULT = "set_default";
	public static final String SET_NULL = "set_null";

	public static final String BASE_TABLE = "base_table";
	public static final String PK_COLUMN = "pk_column";

	public static final String CAN_BE_REFERRED = "can_be_referred";

	public static final String FIELD = "field";

	public static final String MAX_RANGE = "max_range";
	public static final String MIN_RANGE = "min_range";

	public static final String PREV_VALUE = "previous_value";
	public static final String CURRENT_VALUE = "current_value";

	public static final String PII_ENABLED = "pii_enabled";
	public static final String ENCRYPT_ENABLED = "encrypt_enabled";
	public static final String FIELD_SHAREABLE = "field_shareable";
	public static final String TOTAL = "total";
	public static final String AVAILABLE_COUNT = "available";
	public static final String USED_COUNT = "used";
	public static final String MAX_LIMIT = "max_limit";
	public static final String SORT_ORDER = "sort_order";
	public static final String OPTION_ENTITY = "option_entity";
	public static final String DELETED = "deleted";
	public static final String PARTIAL_DATA = "_UDF_PARTIAL_DATA";
	public static final String REFERENCE_ENTITY_PREVIEW = "reference_entity_preview";
	public static final String FIELD_STATUS = "field_status";

	/**
	 * Unlike the lowercase JSON keys above, these are upper-case column-style names. The five
	 * ATTRIBUTE_n names are repeated as literals in ADDITIONAL_ATTRIBUTES_COLUMNS.
	 */
	public static final String PICKLISTID = "PickListID";
	public static final String TABLENAME = "TABLENAME";
	public static final String COLUMNNAME = "COLUMNNAME";
	public static final String FIELD_ID = "FIELD_ID";
	public static final String VALUE = "VALUE";
	public static final String VALUE_INDEX = "VALUE_INDEX";
	public static final String IS_DELETED = "IS_DELETED";
	public static final String ATTRIBUTE_1 = "ATTRIBUTE_1";
	public static final String ATTRIBUTE_2 = "ATTRIBUTE_2";
	public static final String ATTRIBUTE_3 = "ATTRIBUTE_3";
	public static final String ATTRIBUTE_4 = "ATTRIBUTE_4";
	public static final String ATTRIBUTE_5 = "ATTRIBUTE_5";
	public static final String MEDIAID = "MEDIAID";

	public static final String UDF_REFER_ENTITY_FIELDS = "udf_refer_entity_fields";
	public static final String OPTION_INDEX = "option_index";

	/**
	 * Each of these category keys has a matching list of CustomFieldType values below. For
	 * example, NUMERIC_FIELDS goes with NUMERIC_FIELD_TYPES.
	 */
	public static final String DATE_FIELDS = "date_fields";
	public static final String ATTACHMENT_FIELDS = "attachment_fields";
	public static final String LARGE_TEXT_FIELDS = "large_text_fields";
	public static final String BOOLEAN_FIELDS = "boolean_fields";
	public static final String SINGLE_SELECT_FIELDS = "single_select_fields";
	public static final String MULTI_SELECT_FIELDS = "multi_select_fields";
	public static final String NUMERIC_FIELDS = "numeric_fields";
	public static final String TEXT_FIELDS = "text_fields";
	
	/**
	 * Arrays.asList returns fixed-size lists, so add or remove on these shared lists throws
	 * UnsupportedOperationException; set is still allowed.
	 */
	public static final List<CustomModuleConstants.CustomFieldType> NUMERIC_FIELD_TYPES = Arrays.asList(CustomModuleConstants.CustomFieldType.NUMERIC, CustomModuleConstants.CustomFieldType.DECIMAL, CustomModuleConstants.CustomFieldType.PERCENT);
	public static final List<CustomModuleConstants.CustomFieldType> TEXT_FIELD_TYPES = Arrays.asList(CustomModuleConstants.CustomFieldType.SINGLE_LINE,CustomModuleConstants.CustomFieldType.PHONE ,CustomModuleConstants.CustomFieldType.EMAIL ,CustomModuleConstants.CustomFieldType.URL ,CustomModuleConstants.CustomFieldType.COLOR);
	public static final List<CustomModuleConstants.CustomFieldType> DATE_FIELD_TYPES = Arrays.asList(CustomModuleConstants.CustomFieldType.DATE_TIME,CustomModuleConstants.CustomFieldType.DATE);
	public static final List<CustomModuleConstants.CustomFieldType> ATTACHMENT_FIELD_TYPES = Arrays.asList(CustomModuleConstants.CustomFieldType.ATTACHMENT);
	public static final List<CustomModuleConstants.CustomFieldType> LARGE_TEXT_FIELD_TYPES = Arrays.asList(CustomModuleConstants.CustomFieldType.MULTI_LINE,CustomModuleConstants.CustomFieldType.HTML);
	public static final List<CustomModuleConstants.CustomFieldType> BOOLEAN_FIELD_TYPES = Arrays.asList(CustomModuleConstants.CustomFieldType.BOOLEAN);
	/**
	 * Pick List and Radio are single-select types, and MultiSelect and CheckBox are multi-select
	 * types. These are the same pairs that CHANGEABLE_FIELDS_MAP lets a field switch between.
	 */
	public static final List<CustomModuleConstants.CustomFieldType> SINGLE_SELECT_FIELD_TYPES = Arrays.asList(CustomModuleConstants.CustomFieldType.PICK_LIST, CustomModuleConstants.CustomFieldType.RADIO);
	public static final List<CustomModuleConstants.CustomFieldType> MULTI_SELECT_FIELD_TYPES = Arrays.asList(CustomModuleConstants.CustomFieldType.MULTI_SELECT, CustomModuleConstants.CustomFieldType.CHECK_BOX);

	/**
	 * This list is empty until the static initializer adds the five ATTRIBUTE_n column names. It
	 * is a mutable ArrayList, so any code can still change it.
	 */
	public static final List<String> ADDITIONAL_ATTRIBUTES_COLUMNS = new ArrayList<String>();

	/**
	 * The initial capacity of 4 matches the four entries put in the static initializer.
	 */
	public static final Map<String, String> CHANGEABLE_FIELDS_MAP = new HashMap<String, String>(4);
	/**
	 * A bidirectional map looks up both ways. get(1) returns "cascade", and getKey("cascade")
	 * returns 1. Keys and values must each be unique, so adding a second key with an existing
	 * value replaces the older entry.
	 */
	public static final BidiMap<Integer, String> FK_CONSTRAINTS = new DualHashBidiMap();
	/**
	 * These are display-form type names, with spaces and capitals as written. They are the same
	 * strings used as keys and values in CHANGEABLE_FIELDS_MAP.
	 */
	public static final List<String> SELECTABLE_FIELD_TYPES = Arrays.asList("Pick List", "Radio", "MultiSelect", "CheckBox");
	/**
	 * Maps attribute keys such as "max-len" to dotted display keys; it is filled in the static
	 * initializer.
	 */
	public static final Map<String,String> DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME=new HashMap<String, String>();

	public static final String PORTAL = "portal";
	public static final String IS_UDF_PREFIX_SUPPORTED = "is_udf_prefix_supported";
	public static final String UDF_PREFIX = "udf_";

	public static final String REGEX_EMAIL = "^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$";
	/**
	 * Allows an optional sign, at most five integer digits and at most two fraction digits. For
	 * example "-99.5" and "12345.67" match, while "12.345" and "123456" do not.
	 */
	public static final String REGEX_PERCENT = "^[-+]?[0-9]{0,5}(\\.[0-9]{1,2})?$";
	/**
	 * Allows an optional sign, up to 13 integer digits and any number of fraction digits. For
	 * example "1234567890123.456" matches. This pattern has no closing "$" anchor.
	 */
	public static final String REGEX_DECIMAL = "^[-+]?[0-9]{0,13}(\\.[0-9]+)?";
	/**
	 * Accepts one or more digits, letters, hyphens, parentheses, spaces or plus signs, so "+1
	 * (555) 010-2000" matches and "555.0100" does not.
	 */
	public static final String REGEX_PHONE = "^([0-9A-Za-z\\-\\(\\)\\ \\+])+$";

	/**
	 * Caps the generated API name of a field at 50 characters.
	 */
	public static final int MAX_LEN_FOR_API_NAME = 50;

	static {
		// Codes 0 to 3 map to the four foreign-key actions; a stored code is turned into its
		// action name here, and back with getKey.
		FK_CONSTRAINTS.put(0, "restrict");
		FK_CONSTRAINTS.put(1, "cascade");
		FK_CONSTRAINTS.put(2, "set_null");
		FK_CONSTRAINTS.put(3, "set_default");

		// The four puts form two symmetric pairs: Pick List and Radio, MultiSelect and CheckBox. A
		// single-select field can only change to the other single-select type, and a multi-select
		// field only to the other multi-select type. Types not listed have no entry, so get
		// returns null for them.
		CHANGEABLE_FIELDS_MAP.put("Pick List", "Radio");

		CHANGEABLE_FIELDS_MAP.put("MultiSelect", "CheckBox");

		CHANGEABLE_FIELDS_MAP.put("Radio", "Pick List");

		CHANGEABLE_FIELDS_MAP.put("CheckBox", "MultiSelect");

		// Insertion order is kept, so index 0 is ATTRIBUTE_1 and index 4 is ATTRIBUTE_5.
		ADDITIONAL_ATTRIBUTES_COLUMNS.add("ATTRIBUTE_1");
		ADDITIONAL_ATTRIBUTES_COLUMNS.add("ATTRIBUTE_2");
		ADDITIONAL_ATTRIBUTES_COLUMNS.add("ATTRIBUTE_3");
		ADDITIONAL_ATTRIBUTES_COLUMNS.add("ATTRIBUTE_4");
		ADDITIONAL_ATTRIBUTES_COLUMNS.add("ATTRIBUTE_5");

		// The length keys use hyphens ("max-len", "min-len"), while the others use underscores
		// ("sort_order", "min_range"). Lookups must use these exact spellings, because any other
		// spelling returns null.
		DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put("max-len","admin.udf.additional.attribute.max.len");

		DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put("min-len","admin.udf.additional.attribute.min.len");

		DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put("precision","admin.udf.additional.attribute.precision");

		DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put("sort_order","admin.udf.additional.attribute.sort.order");
		
		DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put("min_range","admin.udf.additional.attribute.min.range");

		DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put("max_range","admin.udf.additional.attribute.max.range");

	}
	
}
