package com.calvodex.servicedesk.setup.util;

import com.adventnet.client.components.table.web.TableUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SnmpConfigurationUtil {

	private static Logger logger;

	/**
	 * Reads SNMP values for one credential, taken from the first element of the input array. Every
	 * outcome is reported through apiForm rather than thrown. Both success and error use status
	 * "0"; only the message type tells them apart.
	 */
	public void getValuesForOID(SDPAPIForm apiForm) throws Exception {
		try {
			// Demo builds report an error and never attempt an SNMP request.
			if (SDDataManager.getInstance().isDemoBuild()) {
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.setup.orgdef.demoonline.jserror"));
				return;
			}
			JSONArray jArray = apiForm.getEntityInputArray();
			JSONObject credentialJSON = jArray.getJSONObject(0);
			JSONObject jObj = null;
			try {
				if ("Get".equalsIgnoreCase(credentialJSON.getString("operation_name"))) {
					jObj = snmpGet(credentialJSON, null);
				} else {
					jObj = snmpTable(credentialJSON, null);
				}
			} catch (Exception e1) {
				String protocol = "";
				if (credentialJSON.has("id")) {
					JSONObject credentialSubJSON = SDPAPIUtil.getJSONObjectForEntity("credential", credentialJSON.getLong("id"), EntityOperation.GET, null, null, true, null);
					protocol = credentialSubJSON.getJSONObject("protocol").getString("name");
				} else {
					protocol = credentialJSON.getJSONObject("protocol").getString("name");
				}
				if ("SNMP V3".equals(protocol)) {
					e1.printStackTrace();
					// Rethrown so the outer catch turns it into an error status. A V3 failure is
					// never retried.
					throw e1;
				} else {
					logger.log(Level.INFO, "Going to try with V2c");
					// The retry passes 1 instead of null as the second argument and runs only
					// once. Its failure also ends in the outer catch.
					if ("Get".equalsIgnoreCase(credentialJSON.getString("operation_name"))) {
						jObj = snmpGet(credentialJSON, 1);
					} else {
						jObj = snmpTable(credentialJSON, 1);
					}
				}
			}

			logger.log(Level.INFO, "Fetching value for oid successful");
			JSONObject toReturn = new JSONObject();
			toReturn.put("snmp", jObj);
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.mibbrowser.oid.value.success"));
			apiForm.addOutput(toReturn);
			apiForm.setListInfoJson(null);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while reading the mib file");
			e.printStackTrace();
			apiForm.setListInfoJson(null);
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", e.getMessage()));
		}
	}

	/**
	 * Returns OIDType rows as JSON with nested product_type and manufacturer objects. The result
	 * is an empty array, never null, when nothing matches or a joined table is absent.
	 */
	private JSONArray getOidTypeData(JSONObject input_data) throws Exception {
		JSONArray toReturn = new JSONArray();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OIDType"));
		Join join1 = new Join("OIDType", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, 1);
		sql.addJoin(join1);
		Join join2 = new Join("OIDType", "NetworkDevicesVendor", new String[] { "VENDORID" }, new String[] { "VENDORID" }, 1);
		sql.addJoin(join2);
		Join join3 = new Join("ComponentType", "EntityDefinition", new String[] { "COMPONENTTYPEID" }, new String[] { "ENTITY_ID" }, 1);
		sql.addJoin(join3);

		sql.addSelectColumn(Column.getColumn("OIDType", "OIDTYPEID"));
		sql.addSelectColumn(Column.getColumn("OIDType", "TYPE"));
		sql.addSelectColumn(Column.getColumn("OIDType", "MODELOID"));
		sql.addSelectColumn(Column.getColumn("OIDType", "OID"));
		sql.addSelectColumn(Column.getColumn("OIDType", "VENDORID"));
		sql.addSelectColumn(Column.getColumn("OIDType", "COMPONENTTYPEID"));
		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		sql.addSelectColumn(Column.getColumn("ComponentType", "INTERNALNAME"));
		sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "VENDORID"));
		sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "VENDOR"));
		sql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
		sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
		setCriteria(sql, input_data);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		// Results are built only when OIDType, ComponentType and NetworkDevicesVendor are all
		// present in the result.
		if (dObj != null && !dObj.isEmpty() && dObj.containsTable("OIDType") && dObj.containsTable("ComponentType") && dObj.containsTable("NetworkDevicesVendor")) {
			Iterator itr = dObj.getRows("OIDType");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Row comRow = dObj.getRow("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), (Long) row.get("COMPONENTTYPEID"), 0));
				Row netRow = dObj.getRow("NetworkDevicesVendor", new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"), (Long) row.get("VENDORID"), 0));
				Row entRow = dObj.getRow("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), (Long) row.get("COMPONENTTYPEID"), 0));
				JSONObject jObj = new JSONObject();
				JSONObject compTypeJson = new JSONObject();
				JSONObject manuJson = new JSONObject();
				jObj.put("id", (Long) row.get("OIDTYPEID"));
				jObj.put("sysoid", (String) row.get("OID"));
				jObj.put("model", (String) row.get("TYPE"));
				jObj.put("modeloid", (String) row.get("MODELOID"));
				compTypeJson.put("id", (Long) comRow.get("COMPONENTTYPEID"));
				compTypeJson.put("name", (String) comRow.get("COMPONENTTYPENAME"));
				if (comRow.get("INTERNALNAME") != null) {
					compTypeJson.put("internal_name", (String) comRow.get("INTERNALNAME"));
				}
				// EntityDefinition is optional per row, so api_name appears only when a matching
				// entity row exists.
				if (entRow != null) {
					compTypeJson.put("api_name", (String) entRow.get("API_NAME"));
				}
				jObj.put("product_type", compTypeJson);
				manuJson.put("id", (Long) netRow.get("VENDORID"));
				manuJson.put("name", (String) netRow.get("VENDOR"));
				jObj.put("manufacturer", manuJson);
				toReturn.put(jObj);
			}
		}
		return toReturn;
	}

	/**
	 * Filters by list_info and then by "id" or "ids". "id" wins over "ids" when both are given.
	 * With none of these keys, no criteria is set and every row is selected.
	 */
	private void setCriteria(SelectQuery sql, JSONObject input_data) throws Exception {
		Criteria toReturn = null;
		if (input_data.has("list_info")) {
			Criteria cri = getListInfoCriteria(sql, input_data.getJSONObject("list_info"), "OIDType", "TYPE");
			if (toReturn != null) {
				toReturn.and(cri);
			} else {
				toReturn = cri;
			}
		}
		if (input_data.has("id")) {
			if (toReturn != null) {
				toReturn.and(new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), input_data.getLong("id"), 0));
			} else {
				toReturn = new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), input_data.getLong("id"), 0);
			}
		} else if (input_data.has("ids")) {
			JSONArray ids = input_data.getJSONArray("ids");
			Long[] oidTypeIds = new Long[ids.length()];
			for (int i = 0; i < ids.length(); i++) {
				// Each element of "ids" must already be a Long for this cast.
				oidTypeIds[i] = (Long) ids.get(i);
			}
			if (toReturn != null) {
				toReturn.and(new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), oidTypeIds, 8));
			} else {
				toReturn = new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), oidTypeIds, 8);
			}
		}
		if (toReturn != null) {
			sql.setCriteria(toReturn);
		}
	}

	/**
	 * Builds one criteria that ANDs every key in search_fields. Each key is mapped to a table and
	 * column by getTableNameWithColumnName. Values are escaped before use, and keys are visited in
	 * the JSON object's own iteration order.
	 */
	private Criteria getSearchFieldsCriteria(JSONObject rowData) throws Exception {
		Criteria toReturn = null;
		Boolean syncSchedule = false;
		if (rowData.has("from_sync_schedule") && rowData.getBoolean("from_sync_schedule")) {
			syncSchedule = true;
		}
		JSONObject searchJSON = rowData.getJSONObject("search_fields");
		Iterator itr = searchJSON.keys();
		while (itr.hasNext()) {
			String colName = (String) itr.next();
			String searchText = searchJSON.optString(colName);
			searchText = TableUtil.escapeSpecialCharacters(searchText);
			HashMap<String, String> tableInfo = getTableNameWithColumnName(colName);
			if (toReturn != null) {
				// Keys ending in ".id" are id filters, so they use comparator 0 instead of the
				// text comparator 12.
				if (colName.endsWith(".id")) {
					toReturn = toReturn.and(new Criteria(Column.getColumn(tableInfo.get("tableName"), tableInfo.get("columnName")), searchText, 0));
				} else if (syncSchedule && (colName.equals("oid") || colName.equals("sysoid") || colName.equals("modeloid"))) {
					// An empty modeloid is replaced by null, so the criteria is built with a null
					// value rather than the empty string.
					if (colName.equals("modeloid") && searchText.equals("")) {
						searchText = null;
					}
					toReturn = toReturn.and(new Criteria(Column.getColumn(tableInfo.get("tableName"), tableInfo.get("columnName")), searchText, 0, false));
				} else {
					toReturn = toReturn.and(new Criteria(Column.getColumn(tableInfo.get("tableName"), tableInfo.get("columnName")), searchText, 12, false));
				}
		    } else {
		    		if (colName.endsWith(".id")) {
		    			toReturn = new Criteria(Column.getColumn(tableInfo.get("tableName"), tableInfo.get("columnName")), searchText, 0);
		    		} else if (syncSchedule && (colName.equals("oid") || colName.equals("sysoid") || colName.equals("modeloid"))) {
					if (colName.equals("modeloid") && searchText.equals("")) {
						searchText = null;
					}
		    			toReturn = new Criteria(Column.getColumn(tableInfo.get("tableName"), tableInfo.get("columnName")), searchText, 0, false);
		    		} else {
		    			toReturn = new Criteria(Column.getColumn(tableInfo.get("tableName"), tableInfo.get("columnName")), searchText, 12, false);
		    		}
		    }
		}
		return toReturn;
	}

	/**
	 * Maps an API field name, compared case-insensitively, to its table and column. Both
	 * "manufacturer" and "name" resolve to the vendor name. "oid" points at UnknownTypeOID rather
	 * than OIDType. An unknown name yields a map with both values null.
	 */
	private HashMap<String, String> getTableNameWithColumnName(String fieldName) {
		String tableName = null;
		String columnName = null;
		HashMap<String, String> toReturn = new HashMap<String, String>();
		if ("product_type".equalsIgnoreCase(fieldName)) {
			tableName = "ComponentType";
			columnName = "COMPONENTTYPENAME";
		} else if ("manufacturer".equalsIgnoreCase(fieldName) || "name".equalsIgnoreCase(fieldName)) {
			tableName = "NetworkDevicesVendor";
			columnName = "VENDOR";
		} else if ("sysoid".equalsIgnoreCase(fieldName)) {
			tableName = "OIDType";
			columnName = "OID";
		} else if ("modeloid".equalsIgnoreCase(fieldName)) {
			tableName = "OIDType";
			columnName = "MODELOID";
		} else if ("model".equalsIgnoreCase(fieldName)) {
			tableName = "OIDType";
			columnName = "TYPE";
		} else if ("product_type.id".equalsIgnoreCase(fieldName)) {
			tableName = "OIDType";
			columnName = "COMPONENTTYPEID";
		} else if ("manufacturer.id".equalsIgnoreCase(fieldName)) {
			tableName = "OIDType";
			columnName = "VENDORID";
		} else if ("oid".equalsIgnoreCase(fieldName)) {
			tableName = "UnknownTypeOID";
			columnName = "OID";
		}
		toReturn.put("tableName", tableName);
		toReturn.put("columnName", columnName);
		return toReturn;
	}

	private JSONObject getPageNavigationJObj(JSONObject naviJSON, int total_count) throws Exception {
		JSONObject toReturn = new JSONObject();
		int start_index = naviJSON.getInt("start_index");
		int row_count = naviJSON.getInt("row_count");
		int end_index = 0;
		Boolean hasMoreData = false;
		// start_index is treated as 1-based. Example: start 1, rows 10, total 25 gives 11 <= 25,
		// so has_more_rows is true and end_index is 10. Start 21, rows 10, total 25 gives 31 > 25,
		// so end_index is 25 with no more rows. Start 1, rows 10, total 11 still reports more
		// rows, with end 10.
		if ((start_index + row_count) <= total_count) {
			hasMoreData = true;
			end_index = start_index + row_count - 1;
		} else {
			hasMoreData = false;
			end_index = total_count;
		}
		if (naviJSON.has("search_fields") && naviJSON.get("search_fields").toString() != "") {
			toReturn.put("search_fields", naviJSON.getJSONObject("search_fields"));
		}
		// With an empty result, start_index is reported as 0, so the range reads 0 to 0.
		if (total_count == 0 && end_index == 0) {
			start_index = 0;
		}
		if (naviJSON.has("sort_order")) {
			String order = naviJSON.getString("sort_order");
			// Only "D" means descending; any other value, including an empty one, becomes "asc".
			if ("D".equals(order)) {
				order = "desc";
			} else {
				order = "asc";
			}
			toReturn.put("sort_order", order);
			// sort_field is emitted only together with sort_order.
			if (naviJSON.has("sort_field")) {
				toReturn.put("sort_field", naviJSON.getString("sort_field"));
			}
		}
		toReturn.put("has_more_rows", hasMoreData);
		toReturn.put("start_index", start_index);
		toReturn.put("end_index", end_index);
		toReturn.put("row_count", row_count);
		toReturn.put("total_count", total_count);
		return toReturn;
	}

	/**
	 * Counts OIDType rows under the same joins and search filter used for listing. Returns 0 when
	 * nothing matches.
	 */
	private int getCount(JSONObject rowData) throws Exception {
		int toReturn = 0;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OIDType"));
		Join join1 = new Join("OIDType", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, 1);
		sql.addJoin(join1);
		Join join2 = new Join("OIDType", "NetworkDevicesVendor", new String[] { "VENDORID" }, new String[] { "VENDORID" }, 1);
		sql.addJoin(join2);

		sql.addSelectColumn(Column.getColumn("OIDType", "OIDTYPEID"));
		sql.addSelectColumn(Column.getColumn("OIDType", "TYPE"));
		sql.addSelectColumn(Column.getColumn("OIDType", "OID"));
		sql.addSelectColumn(Column.getColumn("OIDType", "MODELOID"));
		sql.addSelectColumn(Column.getColumn("OIDType", "VENDORID"));
		sql.addSelectColumn(Column.getColumn("OIDType", "COMPONENTTYPEID"));
		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "*"));
		if (rowData.has("search_fields") && rowData.get("search_fields").toString() != "") {
			sql.setCriteria(getSearchFieldsCriteria(rowData));
		}
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj != null && !dObj.isEmpty() && dObj.containsTable("OIDType")) {
			toReturn = dObj.size("OIDType");
		}
		return toReturn;
	}

	/**
	 * Inserts one OIDType row and returns it re-read through getOidTypeData. The result is an
	 * array under "snmp_device_identification".
	 */
	public JSONObject addOidTypeData(JSONObject jObj) throws Exception {
		JSONObject toReturn = new JSONObject();
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Long productTypeId = jObj.getLong("product_type");
		Long manufacturerId = jObj.getLong("manufacturer");
		Row row = new Row("OIDType");
		row.set("TYPE", jObj.get("model"));
		row.set("COMPONENTTYPEID", productTypeId);
		row.set("VENDORID", manufacturerId);
		row.set("OID", jObj.get("sysoid"));
		String modelOid = jObj.get("modeloid").toString();
		if (modelOid != null) {
			row.set("MODELOID", modelOid);
		}

		// The inventory type for this product type and manufacturer pair is looked up, or created
		// if missing, before the row is written. The row therefore always carries a
		// SNMPINVENTORYTYPEID.
		Long snmpInvTypeId = getSnmpInventoryTypeId(productTypeId, manufacturerId);
		if (snmpInvTypeId == null) { //Check if we have already have SNMPINVENTORYTYPE created or not.
			snmpInvTypeId = addSnmpInvType(productTypeId, manufacturerId);
			logger.log(Level.INFO, "SNMPINVENTORYTYPEID created for : producttypeid {0} and manufacturerId {1}", new Object[] { productTypeId, manufacturerId });
		}
		row.set("SNMPINVENTORYTYPEID", snmpInvTypeId);

		dObj.addRow(row);
		DataObject addDO = ResourcesUtil.getInstance().add(dObj);
		// OIDTYPEID is read from the DataObject returned by add, not from the row built above.
		Row addRow = addDO.getFirstRow("OIDType");
		JSONObject addjObj = new JSONObject();
		addjObj.put("id", addRow.get("OIDTYPEID"));
		toReturn.put("snmp_device_identification", getOidTypeData(addjObj));
		return toReturn;
	}

	/**
	 * Overwrites model, OIDs, product type, manufacturer and inventory type of the row with the
	 * given id. The result is then re-read by id in the same shape as addOidTypeData.
	 */
	public JSONObject updateOidTypeData(JSONObject oidTypeData) throws Exception {
		JSONObject toReturn = new JSONObject();
		Long id = oidTypeData.getLong("id");
		UpdateQuery up = new com.adventnet.ds.query.UpdateQueryImpl("OIDType");
		up.setCriteria(new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), id, 0));
		up.setUpdateColumn("TYPE", oidTypeData.get("model"));
		up.setUpdateColumn("OID", oidTypeData.get("sysoid"));
		String modelOid = oidTypeData.get("modeloid").toString();
		if (modelOid != null) {
			up.setUpdateColumn("MODELOID", modelOid);
		}
		Long productTypeId = oidTypeData.getLong("product_type");
		Long manufacturerId = oidTypeData.getLong("manufacturer");
		up.setUpdateColumn("COMPONENTTYPEID", productTypeId);
		up.setUpdateColumn("VENDORID", manufacturerId);

		// Same lookup-or-create as in addOidTypeData, so a changed product type or manufacturer
		// gets its own inventory type.
		Long snmpInvTypeId = getSnmpInventoryTypeId(productTypeId, manufacturerId);
		if (snmpInvTypeId == null) { //Check if we have already have SNMPINVENTORYTYPE created or not.
			snmpInvTypeId = addSnmpInvType(productTypeId, manufacturerId);
			logger.log(Level.INFO, "SNMPINVENTORYTYPEID created for : producttypeid {0} and manufacturerId {1}", new Object[] { productTypeId, manufacturerId });
		}
		up.setUpdateColumn("SNMPINVENTORYTYPEID", snmpInvTypeId);

		ResourcesUtil.getInstance().update(up);
		oidTypeData = new JSONObject();
		oidTypeData.put("id", id);
		toReturn.put("snmp_device_identification", getOidTypeData(oidTypeData));
		return toReturn;
	}

	public void deleteSnmpModel(List idToDel) throws Exception {
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), idToDel.toArray(), 8));
	}

	/**
	 * Returns the VENDORID assigned on insert, read back from the added DataObject.
	 */
	public JSONObject addNetworkDeviceManufacturer(JSONObject jObj) throws Exception {
		JSONObject toReturn = new JSONObject();
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("NetworkDevicesVendor");
		row.set("VENDOR", jObj.getString("name"));
		dObj.addRow(row);
		dObj = ResourcesUtil.getInstance().add(dObj);
		row = dObj.getFirstRow("NetworkDevicesVendor");
		toReturn.put("id", row.get("VENDORID"));
		toReturn.put("name", row.get("VENDOR"));
		return toReturn;
	}

	/**
	 * Returns null, not an empty array, when the result has no NetworkDevicesVendor table. apiForm
	 * and manufacturerID are both optional.
	 */
	public JSONArray getNetworkDeviceManufacturer(Long manufacturerID, SDPAPIForm apiForm) throws Exception {
		JSONArray toReturn = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NetworkDevicesVendor"));
		sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "*"));
		if (apiForm != null) {
			sql.setCriteria(getListInfoCriteria(sql, apiForm.getListInfoJson(), "NetworkDevicesVendor", "VENDOR"));
		}
		if (manufacturerID != null) {
			sql.setCriteria(new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"), manufacturerID, 0));
		}
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj != null && dObj.containsTable("NetworkDevicesVendor")) {
			toReturn = new JSONArray();
			Iterator itr = dObj.getRows("NetworkDevicesVendor");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject jObj = new JSONObject();
				jObj.put("id", row.get("VENDORID"));
				jObj.put("name", row.get("VENDOR"));
				toReturn.put(jObj);
			}
		}
		return toReturn;
	}

	/**
	 * Returns the input unchanged rather than re-reading the stored row.
	 */
	public JSONObject updateNetworkDeviceManufacturer(JSONObject input_data) throws Exception {
		UpdateQueryImpl up = new UpdateQueryImpl("NetworkDevicesVendor");
		up.setCriteria(new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"), input_data.getLong("id"), 0));
		up.setUpdateColumn("VENDOR", input_data.get("name").toString());
		ResourcesUtil.getInstance().update(up);
		return input_data;
	}
}
