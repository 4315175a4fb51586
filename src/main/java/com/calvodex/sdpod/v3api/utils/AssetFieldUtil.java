/*
 * Picks which field-name sets an asset entity uses for its filter view, list view and sync rules,
 * formats timestamps as display dates, and answers lookups about the asset category's column
 * aliases. Each of the three set pickers resolves the entity's closest template API name and maps
 * it to a constant from AssetConstant, falling back to a generic set. The alias lookups all start
 * from getCMDBAdditionalFieldData, which runs one database query, builds an id index and a name
 * index, and caches the result. Later lookups read the cached copy until the cache entry is gone.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AssetFieldUtil {

	protected static final Logger LOGGER = Logger.getLogger(AssetFieldUtil.class.getName());

	/**
	 * Shared instance, created on the first call to getInstance; the class keeps no instance
	 * fields, so every instance behaves the same.
	 */
	private static AssetFieldUtil util = null;
	
	public static AssetFieldUtil getInstance() {	
		if(util == null) {
			try {
				if(util == null) {
					util = new AssetFieldUtil();
				}
			} catch(Exception e) { /* No Exception */ }
		}
		return util;
	}
	/**
	 * To get Filter view fields set of instance of Entity passed - Module based View
	 * @param entity, APIRequest
	 * @return Set<String>
	 */

	public Set<String> getFilterViewFieldList(Entity entity, APIRequest request) {
		// Generic default, kept when the template name is invalid, matches no case, or its lookup
		// throws.
		Set<String> list = AssetConstant.ASSET_FILTER_VIEW_FIELDS;
		try {
			String apiName = entity.getName();

			// The set is chosen by the closest template's API name, not by the entity's own name,
			// so a custom entity built on a template gets that template's fields.
			String templateApiName = AssetModuleEntityUtil.getInstance().getApiNameOfClosestTemplate(apiName, request);
			if(CommonUtil.isValidString(templateApiName)) {
				// In this switch, access point, IP phone and room sensor map to the generic set.
				// An unmatched name such as "asset_other" leaves the default in place.
				switch(templateApiName) {
				case "asset_access_point": list = AssetConstant.ASSET_FILTER_VIEW_FIELDS;	break;
				case "asset_computer": list = AssetConstant.COMPUTER_FILTER_VIEW_FIELDS;	break;
				case "asset_firewall": list = AssetConstant.FIREWALL_FILTER_VIEW_FIELDS;	break;
				case "asset_ip_phone": list = AssetConstant.ASSET_FILTER_VIEW_FIELDS;	break;
				case "asset_cisco_ip_phone": list = AssetConstant.CISCO_IP_PHONE_FILTER_VIEW_FIELDS;	break;
				case "asset_ips": list = AssetConstant.IPS_FILTER_VIEW_FIELDS;	break;
				case "asset_mobile_device": list = AssetConstant.MOBILE_DEVICE_FILTER_VIEW_FIELDS;	break;
				case "asset_ntp": list = AssetConstant.NTP_FILTER_VIEW_FIELDS; break;
				case "asset_printer": list = AssetConstant.PRINTER_FILTER_VIEW_FIELDS; break;
				case "asset_rack": list = AssetConstant.RACK_FILTER_VIEW_FIELDS; break;
				case "asset_room_sensor": list = AssetConstant.ASSET_FILTER_VIEW_FIELDS; break;
				case "asset_router": list = AssetConstant.ROUTER_FILTER_VIEW_FIELDS;	break;
				case "asset_storage_device": list = AssetConstant.STORAGE_DEVICE_FILTER_VIEW_FIELDS; break;
				case "asset_switch": list = AssetConstant.SWITCH_FILTER_VIEW_FIELDS;	break;
				case "asset_ups": list = AssetConstant.UPS_FILTER_VIEW_FIELDS; break;
				case "asset_video_encoder": list =  AssetConstant.VIDEO_ENCODER_FILTER_VIEW_FIELDS; break;
				}
			}

		} catch(Exception ex) {
			// Failures are logged and the default set is returned; nothing is thrown to the
			// caller.
			LOGGER.log(Level.SEVERE,"Exception",ex);
		}
		return list;
	}
	/**
	 * To get List view fields set of instance of Entity passed - Module based View
	 * @param entity, APIRequest
	 * @return Set<String>
	 */

	public Set<String> getListViewFieldList(Entity entity, APIRequest request) {
		Set<String> list = AssetConstant.ASSET_LIST_VIEW_FIELDS;
		try {
			String apiName = entity.getName();
			String templateApiName = AssetModuleEntityUtil.getInstance().getApiNameOfClosestTemplate(apiName, request);
			if(CommonUtil.isValidString(templateApiName)) {
				switch(templateApiName) {
				// Unlike the filter and sync-rule pickers, each case here has its own list-view
				// set, including access point, IP phone and room sensor.
				case "asset_access_point": list = AssetConstant.ACCESS_POINT_LIST_VIEW_FIELDS;	break;
				case "asset_computer": list = AssetConstant.COMPUTER_LIST_VIEW_FIELDS;	break;
				case "asset_firewall": list = AssetConstant.FIREWALL_LIST_VIEW_FIELDS;	break;
				case "asset_ip_phone": list = AssetConstant.IP_PHONE_LIST_VIEW_FIELDS;	break;
				case "asset_cisco_ip_phone": list = AssetConstant.CISCO_IP_PHONE_LIST_VIEW_FIELDS;	break;
				case "asset_ips": list = AssetConstant.IPS_LIST_VIEW_FIELDS;	break;
				case "asset_mobile_device": list = AssetConstant.MOBILE_DEVICE_LIST_VIEW_FIELDS;	break;
				case "asset_ntp": list = AssetConstant.NTP_LIST_VIEW_FIELDS; break;
				case "asset_printer": list = AssetConstant.PRINTER_LIST_VIEW_FIELDS; break;
				case "asset_rack": list = AssetConstant.RACK_LIST_VIEW_FIELDS; break;
				case "asset_room_sensor": list = AssetConstant.ROOM_SENSOR_LIST_VIEW_FIELDS; break;
				case "asset_router": list = AssetConstant.ROUTER_LIST_VIEW_FIELDS;	break;
				case "asset_storage_device": list = AssetConstant.STORAGE_DEVICE_LIST_VIEW_FIELDS; break;
				case "asset_switch": list = AssetConstant.SWITCH_LIST_VIEW_FIELDS;	break;
				case "asset_ups": list = AssetConstant.UPS_LIST_VIEW_FIELDS; break;
				case "asset_video_encoder": list = AssetConstant.VIDEO_ENCODER_LIST_VIEW_FIELDS; break;
				}
			}

		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception",ex);
		} finally {
			// The finally block runs after both the normal path and the catch. The identity check
			// (==) asks whether list still holds the default object, that is, whether no case
			// assigned a set. Example: the template name is empty, so list stays
			// ASSET_LIST_VIEW_FIELDS; if the entity is dynamic and its sub-module is an IT asset,
			// it gets SNMP_LIST_VIEW_FIELDS instead.
			if(list == AssetConstant.ASSET_LIST_VIEW_FIELDS) {
				// The cast to DynamicEntity depends on isDynamicEntity being tested first; the
				// short-circuit && skips the cast for other entities.
				if(entity.isDynamicEntity() && AssetModuleEntityUtil.getInstance().isITAsset(((DynamicEntity)entity).getSubModuleId())) {
					list = AssetConstant.SNMP_LIST_VIEW_FIELDS;
				}
			}
		}
		return list;
	}
	/**
	 * To get sync rule field set of instance of Entity passed - Module based View
	 * @param entity, APIRequest
	 * @return Set<String>
	 */

	public Set<String> getSyncRuleList(Entity entity, APIRequest request) {
		Set<String> list = AssetConstant.ASSET_SYNC_RULE_FIELDS;
		try {
			String apiName = entity.getName();
			String templateApiName = AssetModuleEntityUtil.getInstance().getApiNameOfClosestTemplate(apiName, request);

			if(CommonUtil.isValidString(templateApiName)) {
				switch(templateApiName) {
				// As in the filter-view picker, access point, IP phone and room sensor fall back
				// to the generic sync-rule set.
				case "asset_access_point": list = AssetConstant.ASSET_SYNC_RULE_FIELDS;	break;
				case "asset_computer": list = AssetConstant.COMPUTER_SYNC_RULE_FIELDS;	break;
				case "asset_firewall": list = AssetConstant.FIREWALL_SYNC_RULE_FIELDS;	break;
				case "asset_ip_phone": list = AssetConstant.ASSET_SYNC_RULE_FIELDS;	break;
				case "asset_cisco_ip_phone": list = AssetConstant.CISCO_IP_PHONE_SYNC_RULE_FIELDS;	break;
				case "asset_ips": list = AssetConstant.IPS_SYNC_RULE_FIELDS;	break;
				case "asset_mobile_device": list = AssetConstant.MOBILE_DEVICE_SYNC_RULE_FIELDS;	break;
				case "asset_ntp": list = AssetConstant.NTP_SYNC_RULE_FIELDS; break;
				case "asset_printer": list = AssetConstant.PRINTER_SYNC_RULE_FIELDS; break;
				case "asset_rack": list = AssetConstant.RACK_SYNC_RULE_FIELDS; break;
				case "asset_room_sensor": list = AssetConstant.ASSET_SYNC_RULE_FIELDS; break;
				case "asset_router": list = AssetConstant.ROUTER_SYNC_RULE_FIELDS;	break;
				case "asset_storage_device": list = AssetConstant.STORAGE_DEVICE_SYNC_RULE_FIELDS; break;
				case "asset_switch": list = AssetConstant.SWITCH_SYNC_RULE_FIELDS;	break;
				case "asset_ups": list = AssetConstant.UPS_SYNC_RULE_FIELDS; break;
				case "asset_video_encoder": list = AssetConstant.VIDEO_ENCODER_SYNC_RULE_FIELDS; break;
				}
			}

		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception",ex);
		}
		return list;
	}
	/**
	 * To get copy of date field to be used as varaible to get display value
	 * @return Field
	 */
	public static Field getDateField() {
		// Builds a new throwaway Field on every call, named temp_date_field with type date on the
		// entity named "dummy". It exists only so FieldType.DATE has a field to format against.
		Field  tempDateField = null;
		JSONObject fieldObject = new JSONObject();
		fieldObject.put("name", "temp_date_field");
		fieldObject.put("type", "date");
		tempDateField = new Field(Entity.getByName("dummy"), fieldObject);
		return tempDateField;
	}
	/**
	 * To get display value from timestamp of date field.
	 * @param timestamp
	 * @return String
	 */

	public static String getDisplayValueFromTimeStamp(Long timestamp) {
		String displayValue = null;
		// A timestamp that fails isValidLong skips all formatting, and the method returns null.
		if(CommonUtil.isValidLong(timestamp)) {
			try {
				Field tempDateField =  getDateField();
				// The formatter's result is turned into a JSONObject, and only its display_value
				// entry is used. An invalid object or an empty display value leaves the result
				// null.
				JSONObject dateObject = CommonUtil.getJSONObject(FieldType.DATE.getValueToDisplay(timestamp, tempDateField));
				if(CommonUtil.isValidJSONObject(dateObject)) {
					String dateDisplayValue = dateObject.optString("display_value");
					if(CommonUtil.isValidString(dateDisplayValue)) {
						displayValue = dateDisplayValue;
					}
				}
			} catch(Exception ex) {
				// Fallback when formatting throws: the timestamp is formatted with the fixed
				// pattern below, using the JVM's default locale and time zone. For example,
				// 86400000 gives "Jan 02, 1970" when the default zone is UTC.
				LOGGER.log(Level.SEVERE, "Exception while getting display value from timestamp.", ex);
				Date date = new Date(timestamp);
				if(CommonUtil.isValid(date)) {
					// A new SimpleDateFormat is made for each call, so no formatter instance is
					// shared between threads.
					SimpleDateFormat dateformat = new SimpleDateFormat("MMM dd, yyyy");
					String formattedDate = dateformat.format(date);
					if(CommonUtil.isValidString(formattedDate)) {
						displayValue = formattedDate;
					}
				}
			}
		}
		return displayValue;
	}

	/**
	 * Function that used to prepare JSON Object containing CMDB related additional field's information
	 * @return JSONObject
	 * @throws Exception
	 */
	public JSONObject getCMDBAdditionalFieldData() throws Exception {
		// A cache hit returns the stored object as is. The query below runs only when the
		// "asset_additional_fields" entry is missing.
		JSONObject ciTypeField = (JSONObject) CacheUtil.getFromCache("asset_additional_fields");
		if (ciTypeField == null) {
			ciTypeField = new JSONObject();
			JSONObject idMap = new JSONObject();
			JSONObject nameMap = new JSONObject();
			// Only aliases whose CATEGORY_ID equals the "asset" category's id are selected.
			Long cmdbCategoryID =  CustomModuleUtil.getCategoryId("asset");
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			// A left join keeps aliases that have no reference entity. Those rows have no
			// EntityDefinition match, so refer_field is left out of their JSON.
			Join join = new Join("ColumnAliases", "EntityDefinition",new String[]{"REFERENCE_ENTITY_ID"},new String[]{"ENTITY_ID"},Join.LEFT_JOIN);
			Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), cmdbCategoryID, QueryConstants.EQUAL); 
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "IS_UDF"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
			selectQuery.setCriteria(criteria); 
			selectQuery.addJoin(join);
			DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(selectQuery);
			Iterator<Row> rowIterator = dataObject.getRows("ColumnAliases");
			while(rowIterator.hasNext()) {
				Row row = rowIterator.next();
				Long fieldID = row.getLong("COLUMNALIASESID");
				String fieldName = row.getString("API_NAME");
				String fieldType = row.getString("FIELD_TYPE");
				Boolean isUDF = row.getBoolean("IS_UDF");
				JSONObject fieldObj = new JSONObject();
				fieldObj.put("id", fieldID);
				fieldObj.put("name", fieldName);
				fieldObj.put("field_type", fieldType);
				fieldObj.put("is_udf", isUDF);
				// Fetches the EntityDefinition row joined to this alias row; it is null when the
				// left join found no match.
				Row entityRow = dataObject.getRow("EntityDefinition", row);
				if(entityRow != null) {
					String entityName = entityRow.getString("API_NAME");
					fieldObj.put("refer_field", entityName);
				}
				// The same fieldObj goes into both maps. idMap keys are the string form of the id,
				// so the lookups below must use String.valueOf(fieldId) to match. If two aliases
				// share an API name, the later row replaces the earlier one in nameMap, while
				// idMap keeps both.
				idMap.put(String.valueOf(fieldID), fieldObj);
				nameMap.put(fieldName, fieldObj);
			}
			ciTypeField.put("idMap", idMap);
			ciTypeField.put("nameMap", nameMap);
			// The built object is stored under the same key that is read above, registered against
			// the ColumnAliases table name.
			CacheUtil.addToCache("asset_additional_fields",ciTypeField, Arrays.asList(new String[] {"ColumnAliases"}));
		}
		return ciTypeField;
	}

	/**
	 * Function that used to get CMDB Additional Field's column aliase ID by the column name.
	 * @param name
	 * @return Long
	 * @throws Exception
	 */
	public Long getFieldIdByName(String name) throws Exception {
		// Returns null when the name has no entry. getLong throws if the stored object has no id.
		JSONObject ciTypeField = getCMDBAdditionalFieldData();
		JSONObject nameMap = ciTypeField.optJSONObject("nameMap");
		if (nameMap != null) {
			JSONObject fieldObj = nameMap.optJSONObject(name);
			if (fieldObj != null) {
				return fieldObj.getLong("id");
			}
		}
		return null;
	}

	/**
	 * Function that used to get field type of a CMDB Additional Field by their column alias ID
	 * @param fieldId
	 * @return String
	 * @throws Exception
	 */
	public String getFieldTypeById(Long fieldId) throws Exception {
		// The id is turned into the same string key used when idMap was built. An id with no entry
		// gives null.
		JSONObject ciTypeField = getCMDBAdditionalFieldData();
		JSONObject idMap = ciTypeField.optJSONObject("idMap");
		if (idMap != null) {
			JSONObject fieldObj = idMap.optJSONObject(String.valueOf(fieldId));
			if (fieldObj != null) {
				// org.json drops a key when it is put with a null value. So if FIELD_TYPE was
				// null, field_type is absent here and getString throws a JSONException.
				return fieldObj.getString("field_type");
			}
		}
		return null;
	}

	/**
	 * Function that used to check if the CI type field belongs to UDF category by column aliase ID
	 * @param fieldId
	 * @return Boolean
	 * @throws Exception
	 */
	public Boolean isUDFByID(Long fieldId) throws Exception {
		JSONObject ciTypeField = getCMDBAdditionalFieldData();
		JSONObject idMap = ciTypeField.optJSONObject("idMap");
		if (idMap != null) {
			JSONObject fieldObj = idMap.optJSONObject(String.valueOf(fieldId));
			if (fieldObj != null) {
				// There are three outcomes: true, false, or null for an unknown id. optBoolean
				// gives false when is_udf was never stored, for example when IS_UDF was null.
				return fieldObj.optBoolean("is_udf");
			}
		}
		return null;
	}
}
