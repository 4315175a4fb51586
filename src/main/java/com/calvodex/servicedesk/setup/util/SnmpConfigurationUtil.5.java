package com.calvodex.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.ScanDataAPIHandler;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class SnmpConfigurationUtil {
	
	/**
	 * This builds the OID list for a component type, manufacturer or inventory type. It returns
	 * the inventory type details under "snmpinventorytype" and the entries under
	 * "snmpinventoryoids".
	 */
	public JSONObject getSnmpInventoryOIDs(JSONObject dataObj) throws Exception {
		
		Long componentTypeID = null;
		Long manufacturerID = null;
		Long snmpInventoryTypeId = null;
		
		JSONObject toReturn = new JSONObject();
		
		// An empty string counts as absent, so the id stays null.
		if (dataObj.has("product_type.id") && !"".equals(dataObj.get("product_type.id").toString())) {
			componentTypeID = dataObj.getLong("product_type.id");
		}
		if (dataObj.has("manufacturer.id") && !"".equals(dataObj.get("manufacturer.id").toString())) {
			manufacturerID = dataObj.getLong("manufacturer.id");
		}
		// A given inventory type wins over the caller's product type and manufacturer, because its
		// own values overwrite them below.
		if (dataObj.has("snmpInventoryTypeId") && !"".equals(dataObj.getString("snmpInventoryTypeId"))) {
			snmpInventoryTypeId = dataObj.getLong("snmpInventoryTypeId");

			JSONObject snmpInvTypeJson = getSnmpInventoryTypeDetails(snmpInventoryTypeId);
			toReturn.put("snmpinventorytype", snmpInvTypeJson);

			if (snmpInvTypeJson.has("product_type")) {
				componentTypeID = snmpInvTypeJson.getJSONObject("product_type").getLong("id");
			}
			if (snmpInvTypeJson.has("manufacturer")) {
				manufacturerID = snmpInvTypeJson.getJSONObject("manufacturer").getLong("id");
			}
		}
		
		DataObject dObj = getDOOFInventoryOIDs(componentTypeID, manufacturerID, snmpInventoryTypeId);
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		ArrayList<Long> additionalFieldIds = new ArrayList<Long>();
		
		JSONArray jArray = new JSONArray();
		JSONObject jObj = null;
		// This sentinel sits below any non-negative type id, so the first matching OID always
		// replaces it. It is reset after each field.
		Long maxSnmpInvTypeId = -1L;
		Map<String, Set<String>> ciAttributeData = new HashMap<>();
		
		String ctName=AssetUtil.getInstance().getComponentTypeByName(componentTypeID);
		List<Long> parentCts = CustomModuleUtil.getParentModules(componentTypeID);
		// The list holds the type itself plus its parents, so fields defined on any ancestor still
		// match.
		parentCts.add(componentTypeID);
		
		if (dObj != null && !dObj.isEmpty() && dObj.containsTable("SnmpInventoryTypeData") && dObj.containsTable("SnmpInventoryOIDData")) {
			
			Row typeHierachyRow = dObj.getFirstRow("SnmpInventoryTypeHierarchy");
			
			// The id is replaced by the first hierarchy row. When no type id came in, this is the
			// value whose details are returned at the end.
			snmpInventoryTypeId = (Long) typeHierachyRow.get("SNMPINVENTORYTYPEID");
			
			Iterator itr = dObj.getRows("SnmpInventoryOIDData");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				
				Criteria cri = null;
				String fieldType = null;
				// This is the default when the field has no admin label, or when the row is not an
				// additional field.
				String dataType = bnd.getString("sdp.admin.customfields.text"); //default type - Text field
				
				if (row.get("ADDITIONALFIELDID") != null) {
					Long eTypeId = null;
					Long eType = null;
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
					sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
					sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));
					sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
					Join join1 = new Join("ColumnAliases", "EntityFieldMapping", new String[] { "COLUMNALIASESID" }, new String[] { "FIELD_ID" }, 1);
					sql.addJoin(join1);
					Criteria criUdf = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), row.getLong("ADDITIONALFIELDID"), 0);
					criUdf = criUdf.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), parentCts.toArray(), 8));
					sql.setCriteria(criUdf);
					DataObject udfDO = DataAccessUtil.getInstance().get(sql);
					// When the field is mapped to several types in the hierarchy, the smallest
					// ENTITY_ID is used for the label. For example, mappings 7 and 12 give the
					// name of type 7.
					for (Iterator etRows = udfDO.getRows("EntityFieldMapping"); etRows.hasNext();) {
						Row etRow = (Row) etRows.next();
						eType = etRow.getLong("ENTITY_ID");
						if (eTypeId == null) {
							eTypeId = eType;
							continue;
						}
						if (eTypeId > eType) {
							eTypeId = eType;
						}
					}
					if (eTypeId != null) {
						ctName = AssetUtil.getInstance().getComponentTypeByName(eTypeId);
					}

					cri = new Criteria(Column.getColumn("SnmpInventoryOIDData", "ADDITIONALFIELDID"), row.get("ADDITIONALFIELDID"), 0);
					fieldType = ctName + " " + bnd.getString("sdp.csvimportforcis.assetadditionalfields"); // Component Type Name +" Additional fields"
				} else if (row.get("TABLENAME") != null && row.get("COLUMNNAME") != null) {
					cri = new Criteria(Column.getColumn("SnmpInventoryOIDData", "TABLENAME"), row.get("TABLENAME"), 0);
					cri = cri.and(new Criteria(Column.getColumn("SnmpInventoryOIDData", "COLUMNNAME"), row.get("COLUMNNAME"), 0));
					// Resources columns are labelled without a type prefix and are not recorded
					// for exclusion.
					if (!"Resources".equals(row.getString("TABLENAME"))) { // consider only CI fields, not default resource fields
						
						String ciTable = row.getString("TABLENAME");
						String ciColumn = row.getString("COLUMNNAME");
						
						Long parentCiType = null;
						
						// This maps a CI table to its base component type, so the label names the
						// base type rather than the requested subtype. Tables not listed keep the
						// current ctName.
						if ("PrinterAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Printer", true);
						}else if ("SwitchAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Switch", true);
						} else if ("RouterAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Router", true);
						} else if ("FirewallAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Firewall", true);
						} else if ("VideoEncoderAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Video Encoder", true);
						} else if ("IPSAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("IPS", true);
						} else if ("NTPAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("NTP", true);
						} else if ("RackAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Rack", true);
						} else if ("UPSAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Ups", true);
						} else if ("StorageDeviceAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Storage Device", true);
						} else if ("RoomSensorAsset".equalsIgnoreCase(ciTable)) {
							parentCiType = AssetUtil.getInstance().getComponentTypeId("Room Sensor", true);
						}
						if (parentCiType != null) {
							ctName = AssetUtil.getInstance().getComponentTypeByName(parentCiType);
						}

						fieldType = ctName + " " + bnd.getString("sdp.admin.snmp.default.attribute"); // Component Type Name +"	Specific Attribute"
						
						// This records table/column pairs already backed by an OID, so
						// getAssociatedCIfields does not list them a second time.
						if (ciAttributeData.containsKey(ciTable)) {
							Set<String> tableColumns = ciAttributeData.get(ciTable);
							tableColumns.add(ciColumn);
							ciAttributeData.put(ciTable, tableColumns);
						} else {
							Set<String> tableColumns = new HashSet<>();
							tableColumns.add(ciColumn);
							ciAttributeData.put(ciTable, tableColumns);
						}
						
					} else {
						fieldType = bnd.getString("sdp.admin.snmp.default.attribute");
					}
					
				}
				if (cri != null) {
					
					// Every OID row for the same field, across all inventory types in the
					// hierarchy, competes here. Only one survives into the result.
					Iterator oidItr =  dObj.getRows("SnmpInventoryOIDData", cri);
					
					while (oidItr.hasNext()) {
						Row oidRow = (Row) oidItr.next();
						Long snmpInvDataId = (Long) oidRow.get("SNMPINVENTORYDATAID");
						Row snmpDataRow = dObj.getRow("SnmpInventoryTypeData",
								new Criteria(Column.getColumn("SnmpInventoryTypeData", "SNMPINVENTORYDATAID"), snmpInvDataId, 0));
						Long newSnmpInvTypeId = (Long) snmpDataRow.get("SNMPINVENTORYTYPEID");
						// Strict comparison keeps the OID from the highest inventory type id. On a
						// tie, the first row iterated wins.
						if (newSnmpInvTypeId > maxSnmpInvTypeId) {
							maxSnmpInvTypeId = newSnmpInvTypeId;
							
							jObj = new JSONObject();
							jObj.put("oid", oidRow.get("OID"));
							jObj.put("field", oidRow.get("LABEL"));
							jObj.put("unit", oidRow.get("UNITS"));
							jObj.put("table_name", oidRow.get("TABLENAME"));
							jObj.put("column_name", oidRow.get("COLUMNNAME"));
							jObj.put("field_type", fieldType);
							jObj.put("oid_configured_for", bnd.getString("sdp.inventory.assetListViewAction.all") + " "
									+ dObj.getValue("SnmpInventoryType", "INVENTORYTYPE",
											new Criteria(Column.getColumn("SnmpInventoryType", "SNMPINVENTORYTYPEID"), maxSnmpInvTypeId, 0)));
							jObj.put("snmpinventory_oid_data_id", oidRow.get("SNMPINVENTORYOIDDATAID"));
							
						}
						
					}
					
					if (jObj != null) {
						// Only the additional-field branch builds a fieldType containing this
						// label, so this check tells the two branches apart. fieldType is always
						// set whenever cri is.
						if (fieldType.contains(bnd.getString("sdp.csvimportforcis.assetadditionalfields"))) {
							Long aFieldId = (Long) row.get("ADDITIONALFIELDID");
							jObj.put("additional_field_id", aFieldId);
							additionalFieldIds.add(aFieldId);
							
							Row colRow = dObj.getRow("ColumnAliases",
									new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), aFieldId, 0));
							if (colRow.get("ADMINLABEL") != null) {
								dataType = (String) colRow.get("ADMINLABEL");
								// The admin label chooses the type: "Date/Time Field" gives
								// datetime, "Numeric Field" gives number, and anything else gives
								// text. If the label is null, the text default from above stays.
								dataType = dataType.contains("Date/Time Field") ? bnd.getString("sdp.admin.customfields.datetime") : dataType.contains("Numeric Field") ? bnd.getString("ae.cmdb.newCIType.number") : bnd.getString("sdp.admin.customfields.text");
							}
						}
						jObj.put("data_type", dataType);
						jArray.put(jObj);
						// Removing every row for this field and restarting the outer iterator
						// reports each field once. The current row always matches cri, so it is
						// removed as well and never revisited.
						dObj.deleteRows("SnmpInventoryOIDData", cri);
						itr = dObj.getRows("SnmpInventoryOIDData");
					}
					
					// Below values make sure to consider all OIDs that are present in the highest
					// inventory type
					// 1. fetch one OID based on precedence and delete it from dobj
					// 2. fetch next precedence OIDs
					// 3. so on..
					maxSnmpInvTypeId = -1L;
					// Clearing jObj means a field with no surviving OID adds nothing and deletes
					// nothing.
					jObj = null;
				}
			}
		}
		
		// CI columns and additional fields with no OID are appended after the OID entries. Those
		// entries carry no oid key.
		getAssociatedCIfields(ciAttributeData, jArray, componentTypeID);
		getAssociatedAdditionalFields(additionalFieldIds, jArray, componentTypeID);
		
		// A type fetched from the request is not fetched again.
		if (!toReturn.has("snmpinventorytype")) {
			toReturn.put("snmpinventorytype", getSnmpInventoryTypeDetails(snmpInventoryTypeId));
		}
		toReturn.put("snmpinventoryoids", jArray);
		return toReturn;
		
	}
	
	/**
	 * This appends one entry per column of the base CI type's UI map, skipping columns already
	 * covered by an OID.
	 */
	private void getAssociatedCIfields(Map<String, Set<String>> ciAttributeData, JSONArray jArray, Long componentTypeID) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		
		Map<String, Map<String, String>> ciMap = new HashMap<>();
		
		String tableName = null;
		String fieldType = null;
		Long baseParentComponentTypeID = null;

		
		Long componentTypeIdPrinter = AssetUtil.getInstance().getComponentTypeId("Printer", true);
		Long componentTypeIdSwitch = AssetUtil.getInstance().getComponentTypeId("Switch", true);
		Long componentTypeIdRouter = AssetUtil.getInstance().getComponentTypeId("Router", true);
		Long componentTypeIdFirewall = AssetUtil.getInstance().getComponentTypeId("Firewall", true);
		Long componentTypeIdVideoencoder = AssetUtil.getInstance().getComponentTypeId("Video Encoder", true);
		Long componentTypeIdIps = AssetUtil.getInstance().getComponentTypeId("IPS", true);
		Long componentTypeIdNtp = AssetUtil.getInstance().getComponentTypeId("NTP", true);
		Long componentTypeIdRack = AssetUtil.getInstance().getComponentTypeId("Rack", true);
		Long componentTypeIdUps = AssetUtil.getInstance().getComponentTypeId("Ups", true);
		Long componentTypeIdStoragedevice = AssetUtil.getInstance().getComponentTypeId("Storage Device", true);
		Long componentTypeIdRoomsensor = AssetUtil.getInstance().getComponentTypeId("Room Sensor", true);
		
		List<Long> parentCts = CustomModuleUtil.getParentModules(componentTypeID);
		parentCts.add(componentTypeID);
		
		// The first base type found in the hierarchy decides the map. The order runs Printer,
		// Switch, Router and so on, so a type under two of them uses the earlier one.
		if (parentCts.contains(componentTypeIdPrinter)) {
			ciMap = ScanDataAPIHandler.getInstance().printerUI;
			tableName = "PrinterAsset";
			baseParentComponentTypeID = componentTypeIdPrinter;
		} else if(parentCts.contains(componentTypeIdSwitch)) {
			ciMap = ScanDataAPIHandler.getInstance().switchUI;
			tableName = "SwitchAsset";
			baseParentComponentTypeID = componentTypeIdSwitch;
		} else if (parentCts.contains(componentTypeIdRouter)) {
			ciMap = ScanDataAPIHandler.getInstance().routerUI;
			tableName = "RouterAsset";
			baseParentComponentTypeID = componentTypeIdRouter;
		} else if (parentCts.contains(componentTypeIdFirewall)) {
			ciMap = ScanDataAPIHandler.getInstance().firewallUI;
			tableName = "FirewallAsset";
			baseParentComponentTypeID = componentTypeIdFirewall;
		} else if (parentCts.contains(componentTypeIdVideoencoder)) {
			ciMap = ScanDataAPIHandler.getInstance().videoEncoderUI;
			tableName = "VideoEncoderAsset";
			baseParentComponentTypeID = componentTypeIdVideoencoder;
		} else if (parentCts.contains(componentTypeIdIps)) {
			ciMap = ScanDataAPIHandler.getInstance().ipsUI;
			tableName = "IPSAsset";
			baseParentComponentTypeID = componentTypeIdIps;
		} else if (parentCts.contains(componentTypeIdNtp)) {
			ciMap = ScanDataAPIHandler.getInstance().ntpUI;
			tableName = "NTPAsset";
			baseParentComponentTypeID = componentTypeIdNtp;
		} else if (parentCts.contains(componentTypeIdRack)) {
			ciMap = ScanDataAPIHandler.getInstance().rackUI;
			tableName = "RackAsset";
			baseParentComponentTypeID = componentTypeIdRack;
		} else if (parentCts.contains(componentTypeIdUps)) {
			ciMap = ScanDataAPIHandler.getInstance().upsUI;
			tableName = "UPSAsset";
			baseParentComponentTypeID = componentTypeIdUps;
		} else if (parentCts.contains(componentTypeIdStoragedevice)) {
			ciMap = ScanDataAPIHandler.getInstance().storageDeviceUI;
			tableName = "StorageDeviceAsset";
			baseParentComponentTypeID = componentTypeIdStoragedevice;
		} else if (parentCts.contains(componentTypeIdRoomsensor)) {
			ciMap = ScanDataAPIHandler.getInstance().roomSensorUI;
			tableName = "RoomSensorAsset";
			baseParentComponentTypeID = componentTypeIdRoomsensor;
		}
		
		// A type outside all listed base types has no CI-specific columns, so nothing is added.
		if(baseParentComponentTypeID == null) {
			return;
		}

		fieldType = AssetUtil.getInstance().getComponentTypeByName(baseParentComponentTypeID) + " "
				+ bnd.getString("sdp.admin.snmp.default.attribute"); // Component Type Name +" Specific Attribute"
		
		for (Map.Entry<String, Map<String, String>> ciMapEntry : ciMap.entrySet()) {
			
			String columnName = ciMapEntry.getKey();
			
			boolean excludeIt = false;
			
			// A column is skipped only if both its table and its column were recorded from an OID
			// row.
			if (ciAttributeData.containsKey(tableName) && ciAttributeData.get(tableName).contains(columnName)) {
				excludeIt = true;
			}
			
			if (excludeIt) {
				continue;
			}
			
			JSONObject jObj = new JSONObject();
			jObj.put("table_name", tableName);
			jObj.put("column_name", columnName);
			jObj.put("field_type", fieldType);
			
			Map<String, String> fieldData = ciMapEntry.getValue();
			for (Map.Entry<String, String> fieldDataEntry : fieldData.entrySet()) {
				String fieldDataEntryKey = fieldDataEntry.getKey();
				String fieldDataEntryValue = fieldDataEntry.getValue();
				// Both display and type hold bundle keys, which are localized here. Other keys in
				// the map are ignored.
				if ("display".equals(fieldDataEntryKey)) {
					jObj.put("field", bnd.getString(fieldDataEntryValue));
				} else if ("type".equals(fieldDataEntryKey)) {
					jObj.put("data_type", bnd.getString(fieldDataEntryValue));
				}
			}
			
			jArray.put(jObj);
			
		}
		
		
	}
	
	/**
	 * This appends user-defined additional fields of the type or its ancestors that were not
	 * returned with an OID. Only the Single Line, Numeric and Date/Time field types are included.
	 */
	public void getAssociatedAdditionalFields(ArrayList<Long> additionalFieldIds, JSONArray jArray, final Long componentTypeID ) throws Exception {
		
		String dataType = null;
		
		List<Long> parentCts = CustomModuleUtil.getParentModules(componentTypeID);
		parentCts.add(componentTypeID);
		
		String ctName = AssetUtil.getInstance().getComponentTypeByName(componentTypeID);
		
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));

		Join join1 = new Join("ColumnAliases", "EntityFieldMapping", new String[] { "COLUMNALIASESID" },new String[] { "FIELD_ID" }, 1);
		sql.addJoin(join1);

		Criteria cri = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), parentCts.toArray(), 8);
		// The ids already reported in the OID list are passed in so they can be filtered out
		// against COLUMNALIASESID.
		cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), additionalFieldIds.toArray(), 9));

		Criteria cri1 = new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), "Single Line", 0);
		cri1 = cri1.or(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), "Numeric", 0));
		cri1 = cri1.or(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), "Date/Time", 0));

		// Only user-defined aliases qualify, and only when one of the three field types matches.
		Criteria cri2 = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0);
		cri = cri.and(cri1.and(cri2));
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "ADMINLABEL"));
		sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));
		sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));

		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj != null && !dObj.isEmpty() && dObj.containsTable("ColumnAliases")) {
			Iterator itr = dObj.getRows("ColumnAliases");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				if (row.get("ADMINLABEL") != null) {
					dataType = (String) row.get("ADMINLABEL");
					dataType = dataType.contains("Date/Time Field") ? bnd.getString("sdp.admin.customfields.datetime") : dataType.contains("Numeric Field") ? bnd.getString("ae.cmdb.newCIType.number") : bnd.getString("sdp.admin.customfields.text");
				}

				JSONObject jObj = new JSONObject();
				jObj.put("additional_field_id", row.get("COLUMNALIASESID"));
				jObj.put("field", row.getString("ALIASNAME"));
				jObj.put("data_type", dataType);

				Long eTypeId = null;
				Long eType = null;
				// Only the mapping rows joined to this alias row are scanned. The smallest
				// ENTITY_ID names the owning type, as in getSnmpInventoryOIDs.
				for(Iterator etRows = dObj.getRows("EntityFieldMapping", row);etRows.hasNext();) {
					Row etRow =(Row) etRows.next();
					eType = etRow.getLong("ENTITY_ID");
					if(eTypeId == null) {
						eTypeId = eType;
						continue;
					}
					if(eTypeId > eType) {
						eTypeId = eType;
					}
				}
				if(eTypeId != null) {
					// Without mapping rows, the name of the requested componentTypeID is used.
					ctName = AssetUtil.getInstance().getComponentTypeByName(eTypeId);
				}

				jObj.put("field_type", ctName + " " + bnd.getString("sdp.csvimportforcis.assetadditionalfields"));
				jArray.put(jObj);
			}
		}
	}
	
}
