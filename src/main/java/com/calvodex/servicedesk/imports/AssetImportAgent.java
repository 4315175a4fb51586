/*
 * Adapts the generic CSV import pipeline in DefaultImportAgent to assets. On the setup side it
 * reshapes the field catalogue. Multi-valued lookups such as processors and hard disks are
 * flattened into plain columns, owner login and domain columns are added, importable asset modules
 * are listed page by page, and fields are ordered along the product-type hierarchy. On the row
 * side, getInputData folds those flat columns back into nested arrays. handleOwnerShipDetails, run
 * first in preProcessDataBeforeImport, turns site, department and user names into ids, and the
 * reference lookups resolve space paths, states, domains and VM platforms. The renamed columns
 * made in getFields are the names getInputData looks for, so the two must change together.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstants;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetStateDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentDOUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads module, entity and inputFromClient, which are not declared here and come from
 * DefaultImportAgent.
 */
public class AssetImportAgent extends DefaultImportAgent {

	private static final Logger LOGGER = Logger.getLogger(AssetImportAgent.class.getName());

	public AssetImportAgent(String module) {
		super(module);
	}

	/**
	 * Starts from the parent's field map and rewrites multi-valued lookups. A lookup missing from
	 * getChildFieldsForImport is dropped. Any lookup with nested "fields" is replaced by its
	 * children, lifted to the top level with their mandatory flag stripped. Children that would
	 * clash are renamed: processors.name becomes processor_name, keyboards.type becomes
	 * keyboard_type and mouse_devices.type becomes mouse_type.
	 */
	@Override
	public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {
		SDResourceBundle bnd = null;
		try {
			bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting resource bundle", e);
		}
		JSONObject fields = super.getFields(entityName, parentEntity, parentEntityId);
		// Keys are copied into an array first because the loop adds and removes entries in fields
		// while it walks them.
		Object[] jsonKeys = fields.keySet().toArray();
		for (Object jsonKey : jsonKeys) {
			String fieldName = (String) jsonKey;
			JSONObject field = fields.getJSONObject(fieldName);

			String fieldType = field.optString("type");

			// Only multi-valued lookups are reshaped; single lookups and plain fields pass through
			// unchanged apart from the space note below.
			if ("lookup".equals(fieldType) && field.has("multiple") && (Boolean) field.get("multiple")) {
				HashMap<String, List> childEntityFieldsMap = AssetApiUtil.getInstance().getChildFieldsForImport();
				if(!childEntityFieldsMap.containsKey(fieldName)){
					fields.remove(fieldName);
				}
				// Each child is promoted under its own key unless a rename branch below claims it.
				// The parent entry is then removed, so only the flat columns remain.
				if (field.has("fields")) {
					for (String key : field.getJSONObject("fields").keySet()) {
						JSONObject fieldObject = field.getJSONObject("fields").optJSONObject(key);
						// Promoted child fields lose their mandatory flag, so a row may leave a
						// whole component blank.
						fieldObject.remove("mandatory");
						// The processor's "name" is renamed because the asset itself already has a
						// top-level name field, which is mandatory for every module.
						if(fieldName.equals("processors") && key.equals("name")){
							fields.put("processor_name", fieldObject);
							continue;
						}
						else if(fieldName.equals("hard_disks") && key.equals("disk_model")){
							fieldObject.put("display_name","ae.cmdb.importci.hddModel");
							fieldObject.put("display_name",bnd.getString("ae.cmdb.importci.hddModel"));
							fields.put("hdd_model", fieldObject);
							continue;
						}
						else if(fieldName.equals("hard_disks") && key.equals("disk_serial_number")){
							fieldObject.put("display_name","ae.cmdb.importci.hddSerialNo");
							fieldObject.put("display_name",bnd.getString("ae.cmdb.importci.hddSerialNo"));
							fields.put("hdd_serialno", fieldObject);
							continue;
						}
						else if(fieldName.equals("hard_disks") && key.equals("disk_capacity")){
							fieldObject.put("display_name","ae.cmdb.importci.hddcapacity");
							fieldObject.put("display_name",bnd.getString("ae.cmdb.importci.hddcapacity"));
							// Disk capacity keeps its own key; getInputData uses disk_capacity as
							// the anchor that decides whether a hard_disks entry is built at all.
							fields.put(key, fieldObject);
							continue;
						}
						else if("keyboards".equals(fieldName) && "type".equals(key)){
							fields.put("keyboard_type", fieldObject);
							continue;
						}
						else if("mouse_devices".equals(fieldName) && "type".equals(key)){
							fields.put("mouse_type", fieldObject);
							continue;
						}
						fields.put(key, fieldObject);
					}
					fields.remove(fieldName);
				}
			}
			// The space field carries an info icon key that points to the note explaining the
			// space path format.
			if("space".equals(fieldName)){
				field.put("info_icon", "asset.space.import.note");
			}
		}
		// Two synthetic string columns let a row name the owner by login and domain.
		// handleOwnerShipDetails consumes them, and preProcessDataBeforeImport strips them before
		// the API call.
		JSONObject user_login= new JSONObject();
		user_login.put("display_name","User Login Name");
		user_login.put("type","string");
		user_login.put("info_icon","sdp.helpdesk.csvimport.ownershipdetails.note");
		fields.put("user_login_name",user_login);
		
		JSONObject user_domain= new JSONObject();
		user_domain.put("display_name","User Domain");
		user_domain.put("type","string");
		fields.put("user_domain",user_domain);
		return fields;
	}


	/**
	 * Pages through the asset_module list API 100 rows at a time, sorted by name, excluding the
	 * module whose internal_name is Asset. One import descriptor is built per module that has an
	 * api_name. Example: 230 modules are read with start_index 1, 101 and 201, and reading stops
	 * once has_more_rows is false. Any exception ends the loop and returns the descriptors
	 * gathered so far.
	 */
	public JSONArray finaliseEntitiesListForUser(JSONArray userAllowedEntities) {
		JSONArray userAllowedEntities1 = new JSONArray();
		Long start_index = 1L;

		JSONObject resultObject;
		try {
			do {
				JSONObject listInfo = new JSONObject();
				listInfo.put("sort_field", "name");
				listInfo.put("row_count", 100).put("start_index", start_index);
				listInfo.put("search_criteria",
						new JSONObject().put("field", "internal_name").put("values", new JSONArray().put("Asset"))
								.put("condition", "is not").put("logical_operator", "AND"));
				resultObject = SDPAPIUtil
						.invokeListAPICall("asset_module", listInfo, null, ServiceDeskUtil.getInstance().getUserId(),
								true, false)
						.er.getResultJSON(EntityOperation.GET);
				JSONArray productTypesData = resultObject.getJSONArray("asset_modules");

				for (int ind = 0; ind < productTypesData.length(); ind++) {

					// The non-importable list is rebuilt for each module because mobile devices
					// append network_adapters to it; reusing one list would carry that entry into
					// later modules.
					String[] fields = { "attachments", "depreciation_detail", "history_description", "linked_entity",
							"linked_instance", "loan_end", "loan_start", "id", "module", "operation_data_source_info",
							"operation_status", "operation_status_code", "state_history_comments", "used_by_asset",
							"vm_platform", "allowed_vms", "installed_vms" };
					JSONArray nonImportableFields = new JSONArray(fields);
					JSONObject productType = productTypesData.getJSONObject(ind);
					JSONObject entityImport = new JSONObject();
					// Modules whose api_name is JSON null get no descriptor. Every descriptor
					// marks name and product as mandatory.
					if (productType.get("api_name") != JSONObject.NULL) {
						if ("asset_mobile_device".equalsIgnoreCase(productType.getString("api_name"))) {
							nonImportableFields.put("network_adapters");
						}
						entityImport.put("mandatory_fields", new JSONArray().put("name").put("product"));
						entityImport.put("non_importable_fields", nonImportableFields);
						entityImport.put("entity", productType.getString("api_name"));
						entityImport.put("display_name", productType.getString("display_name"));
						userAllowedEntities1.put(entityImport);
					}
				}
				// The start index only advances when more rows exist, and the loop condition
				// re-reads the same flag to decide whether to fetch again.
				if (resultObject.getJSONObject("list_info").getBoolean("has_more_rows")) {
					start_index = start_index + 100L;
				}
			} while (resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));
		}

		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching product types", e);
		}
		return userAllowedEntities1;
	}

	/**
	 * Path of the JSP used for the asset field-mapping step.
	 */
	public String getMappingUrl() {
		return "/import/AssetMapFields.jsp";
	}

	/**
	 * Replaces the parent's mandatory group with the two-key form from getMandatoryFieldsInOrder.
	 * The module fields are flattened and ordered for the given entity by getFieldsInOrder.
	 */
	@Override
	public JSONObject getModuleFieldForImport(String entityName, String parentEntity, Long parentEntityId) {
		JSONObject fields = super.getModuleFieldForImport(entityName, parentEntity, parentEntityId);
		if (fields.has("mandatoryFields")) {
			fields.put("mandatoryFields", getMandatoryFieldsInOrder(fields.getJSONObject("mandatoryFields")));
		}
		if (fields.has("moduleFields")) {
			fields.put("moduleFields", getFieldsInOrder(fields.getJSONObject("moduleFields"), entityName));
		}
		return fields;
	}

	/**
	 * Only the upload operation with a non-null entity yields a path, built from the entity's
	 * plural name: a plural name P gives "P/_upload?for=import". Every other case returns an empty
	 * string.
	 */
	public String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName) {
		String reqPath = "";
		if ("upload".equals(convenienceOperationName) && entity != null) {
			reqPath = Entity.getByName(entity).getPluralName() + "/_upload?for=import";
		}
		return reqPath;
	}

	/**
	 * Uses the entity when it is non-null, non-empty and not the literal text "undefined";
	 * otherwise it falls back to the module.
	 */
	public String getUrlToUploadFile(String module, String entity) {
		if (entity != null && !entity.isEmpty() && !"undefined".equals(entity)) {
			return entity;
		} else {
			return module;
		}
	}

	/**
	 * After the parent builds the row JSON, the synthetic flat columns are folded back into the
	 * single-element arrays the API expects. For example, mapped ip_address and mac_address cells
	 * become network_adapters [{ip_address, mac_address}]. The anchor cells are the IP address,
	 * processor name and disk capacity. When an anchor cell is blank, no array is built, but its
	 * flat key is still removed from the input.
	 */
	@Override
	public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings,
			Vector headers, Vector rowData, String reqPath) throws Exception {
		JSONObject inputJSON = super.getInputData(parentEntityName, parentEntityId, entity, mappings, headers, rowData, reqPath);
		if (mappings.containsKey("ip_address")) {
			String importedFieldNameIPAddress = mappings.getProperty("ip_address");
			String cellValueForIPAddress = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldNameIPAddress, rowData);
			// The MAC address is attached only when an IP address cell is present, since the
			// adapter object is created from the IP value.
			if (cellValueForIPAddress != null && !cellValueForIPAddress.isEmpty()) {
				JSONObject networkAdapterObj = new JSONObject().put("ip_address", cellValueForIPAddress);
				if (mappings.containsKey("mac_address")) {
					String importedFieldNameMACAddress = mappings.getProperty("mac_address");
					String cellValueForMACAddress = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldNameMACAddress, rowData);
					if (cellValueForMACAddress != null && !cellValueForMACAddress.isEmpty()) {
						networkAdapterObj.put("mac_address", cellValueForMACAddress);
					}
				}
				inputJSON.put("network_adapters", new JSONArray().put(networkAdapterObj));
			}
			// Removed even when the cell was blank, so the flat name never reaches the API.
			inputJSON.remove("ip_address");
		}
		if(mappings.containsKey("mouse_type")){
			String importedFieldName = mappings.getProperty("mouse_type");
			String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
			if (cellValue != null && !cellValue.isEmpty()) {
				inputJSON.put("mouse_devices", new JSONArray().put( new JSONObject().put("type",cellValue)));
			}
			inputJSON.remove("mouse_type");
		}
		if(mappings.containsKey("keyboard_type")){
			String importedFieldName = mappings.getProperty("keyboard_type");
			String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
			if (cellValue != null && !cellValue.isEmpty()) {
				inputJSON.put("keyboards", new JSONArray().put( new JSONObject().put("type",cellValue)));
			}
			inputJSON.remove("keyboard_type");
		}
		// Serial number and model are added only when capacity is present. Capacity is parsed with
		// new Double, so a non-numeric cell throws NumberFormatException out of this method. The
		// unit is fixed to GB.
		if(mappings.containsKey("disk_capacity")){
			String capacity = mappings.getProperty("disk_capacity");
			String capacityVal = ImportUtil.getInstance().getCellValueFromRow(headers, capacity, rowData);
			if(capacityVal!=null && !capacityVal.isEmpty()) {
				JSONObject capacityObj = new JSONObject().put("unit", "GB").put("value", new Double(capacityVal));
				inputJSON.put("hard_disks", new JSONArray().put( new JSONObject().put("disk_capacity",capacityObj)));
				if(mappings.containsKey("disk_serial_number")){
					String importedFieldName = mappings.getProperty("disk_serial_number");
					String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
					if (cellValue != null && !cellValue.isEmpty()) {
						// Writes into the single hard_disks element created just above, at index
						// 0.
						inputJSON.getJSONArray("hard_disks").getJSONObject(0).put("disk_serial_number",cellValue);
					}
					inputJSON.remove("disk_serial_number");
				}

				if(mappings.containsKey("hdd_model")){
					String importedFieldName = mappings.getProperty("hdd_model");
					String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
					if (cellValue != null && !cellValue.isEmpty()) {
						inputJSON.getJSONArray("hard_disks").getJSONObject(0).put("disk_model",cellValue);
					}
					inputJSON.remove("hdd_model");
				}

				// hdd_serialno is the renamed disk_serial_number from getFields. When both are
				// mapped, this later value is the one kept in the disk entry.
				if(mappings.containsKey("hdd_serialno")){
					String importedFieldName = mappings.getProperty("hdd_serialno");
					String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
					if (cellValue != null && !cellValue.isEmpty()) {
						inputJSON.getJSONArray("hard_disks").getJSONObject(0).put("disk_serial_number",cellValue);
					}
					inputJSON.remove("hdd_serialno");
				}
			}
			inputJSON.remove("disk_capacity");
		}

		// Speed is folded into the processor entry only when a processor name is present, and it
		// is parsed as a Double the same way capacity is.
		if(mappings.containsKey("processor_name")){
			String importedFieldName = mappings.getProperty("processor_name");
			String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
			if(cellValue!=null && !cellValue.isEmpty()) {
				inputJSON.put("processors", new JSONArray().put( new JSONObject().put("name",cellValue)));
				if(mappings.containsKey("speed")){
					importedFieldName = mappings.getProperty("speed");
					cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
					if (cellValue != null && !cellValue.isEmpty()) {
						inputJSON.getJSONArray("processors").getJSONObject(0).put("speed",new Double(cellValue));
					}
					inputJSON.remove("speed");
				}
			}
			inputJSON.remove("processor_name");
		}
		// Login name and domain are stored trimmed as plain strings for handleOwnerShipDetails; a
		// blank cell adds nothing.
		if(mappings.containsKey("user_login_name")){
			String importedFieldName = mappings.getProperty("user_login_name");
			String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
			if(cellValue!=null && !cellValue.isEmpty()) {
				inputJSON.put("user_login_name",cellValue.trim());
			}
		}
		if(mappings.containsKey("user_domain")){
			String importedFieldName = mappings.getProperty("user_domain");
			String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
			if(cellValue!=null && !cellValue.isEmpty()) {
				inputJSON.put("user_domain",cellValue.trim());
			}
		}
		return inputJSON;
	}

	/**
	 * User, department and site cells become {name: value} references unless the key is already
	 * set, so handleOwnerShipDetails can later resolve them by name. Every other field goes
	 * through the parent first and then gets the asset-specific shaping below.
	 */
	@Override
	public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception {
		String fieldName = field.getName();
		if (("user".equalsIgnoreCase(fieldName) || "department".equalsIgnoreCase(fieldName) || "site".equalsIgnoreCase(fieldName)) && cellValue != null && !inputJSON.has(field.getName())) {
			JSONObject referEntityJSON = new JSONObject().put("name", cellValue);
			inputJSON.put(field.getName(), referEntityJSON);
		} else {
			super.constructInputJsonFromMappings(inputJSON, cellValue, field, reqPath);
			// If the parent left a datetime field unset, the cell is parsed with getDate using a
			// default of 0. A result of 0 is treated as unparseable, so nothing is written.
			if (FieldType.DATETIME.equals(field.getFieldType()) && cellValue != null	&& !inputJSON.has(fieldName)) {
				Long date = getDate(cellValue, 0L);
				if (date != 0L) {
					Object value = new JSONObject().put("value", date);
					inputJSON.put(fieldName, value);
				}
			}

			// Memory fields are always rewritten as {value, unit}, using the field's base unit
			// from AssetUtil, and this replaces whatever the parent wrote.
			if (field.getFieldType().equals(FieldType.MEMORY)) {
				JSONObject memoryJSON = new JSONObject();
				memoryJSON.put("value", cellValue);
				memoryJSON.put("unit", AssetUtil.getInstance().getBaseUnitForMemoryField(field.getName()));
				inputJSON.put(fieldName, memoryJSON);
			}

			// A barcode that arrives as the text "null" is stored as JSON null instead of that
			// text.
			if (fieldName.equals("barcode") && inputJSON.has("barcode") && inputJSON.get("barcode") != JSONObject.NULL && inputJSON.getString("barcode").equals("null")) {
				inputJSON.put("barcode", JSONObject.NULL);
			}
		}
	}

	/**
	 * For computer-hierarchy entities with a service_tag, an existing asset is matched through
	 * SystemInfo, and its WORKSTATIONID is returned only when exactly one row matches. Zero or
	 * several matches, or a failed lookup, fall back to the parent's matching.
	 */
	@Override
	public Long getEntityId(Entity entity, JSONObject inputJSON, Long impHistoryId) {
		if (AssetModuleEntityUtil.getInstance().isComputerHierarchy(entity) && inputJSON.has("service_tag")) {
			String serviceTag = inputJSON.getString("service_tag");
			DataObject computerDO = getComputerDOFromServiceTag(serviceTag);
			try {
				if (computerDO != null && computerDO.containsTable("SystemInfo") && computerDO.size("SystemInfo") == 1) {
					Row systemInfoRow = computerDO.getFirstRow("SystemInfo");
					return systemInfoRow.getLong("WORKSTATIONID");
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting computer id from service tag", e);
			}
		}
		return super.getEntityId(entity, inputJSON, impHistoryId);
	}

	/**
	 * A space value is a slash path of exactly five segments: site/campus/building/floor/room. The
	 * deepest segment that passes isValidValue picks the target module and name, and shallower
	 * valid segments become parent filters. Example: "HQ/North//F2/R1" gives module space_room,
	 * name R1, site HQ, space_campus North and space_floor F2. String.split drops trailing empty
	 * parts, so "HQ/North//F2/" has four parts and is rejected.
	 */
	@Override
	public Long getRefEntityId(Entity referEntity, Field field, String reqPath, JSONObject inputData) throws Exception {
		String fieldName = field.getName();
		if("space".equals(fieldName) ){
			String space_data = inputData.getString("name");
			String [] spaces = space_data.split("/");
			if(spaces.length!=5){
				throw new SDPAPIException("Provided space data : "+space_data+" is invalid");
			}
			Long spaceId  = null;
			JSONObject spaceObj = new JSONObject();
			String module = null;
			String name = null;
			if(isValidValue(spaces[4])){
				name = spaces[4];
				module = "space_room";
			}else if(isValidValue(spaces[3])){
				name = spaces[3];
				module = "space_floor";
			}else if(isValidValue(spaces[2])){
				name = spaces[2];
				module = "space_structure";
			}else if(isValidValue(spaces[1])){
				name = spaces[1];
				module = "space_campus";
			}
			if(module!=null){
				if(isValidValue(spaces[0])) {
					spaceObj.putOpt("site",spaces[0]);
				}
				if(isValidValue(spaces[1])&& !"space_campus".equals(module)) {
					spaceObj.putOpt("space_campus",spaces[1]);
				}
				if(isValidValue(spaces[2])&& !"space_structure".equals(module)) {
					spaceObj.putOpt("space_building", spaces[2]);
				}
				if(isValidValue(spaces[3])&& !"space_floor".equals(module)) {
					spaceObj.putOpt("space_floor", spaces[3]);
				}
				spaceObj.putOpt("name", name );
				// The bridge implementation is loaded reflectively by class name and asked for the
				// space id that matches the filters and module.
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				spaceId = (Long) sdpBridge.getSpaceIDForImport(spaceObj, module);
			}

			// Also reached when no segment after the site was valid, because then no module was
			// chosen and no lookup ran.
			if(spaceId==null){
				throw new SDPAPIException("Provided space data : "+space_data+" is invalid");
			}
			return spaceId;
		}
		// For other fields the parent resolves the id. A null id is an error for state and for
		// vm_platform pointing at virtual_server_type. For a domain reference, a null id falls
		// back to getDomainId, which may create the domain.
		Long refEntityId = super.getRefEntityId(referEntity, field, reqPath, inputData);
		if (fieldName.equals("state") && refEntityId == null) {
			String stateName = inputData.optString("name").trim();
			throw new SDPAPIException("Asset state name : " + stateName + " is not valid");
		} else if ("domain".equalsIgnoreCase(fieldName) && refEntityId == null && "domain".equalsIgnoreCase(referEntity.getName())) {
			Long domainId = getDomainId((String) inputData.get("name"));
			return domainId;
		} else if("vm_platform".equalsIgnoreCase(fieldName) && refEntityId==null &&"virtual_server_type".equalsIgnoreCase(referEntity.getName())) {
			throw new SDPAPIException("VM Platform is not a valid entry");
		}
		return refEntityId;
	}

	/**
	 * Under an MDH setup, site and department are never auto-created. Created sites and users get
	 * a description noting the import. New products are tied to the current entity's product type
	 * id, and new vendors get the base currency id.
	 */
	@Override
	public Long createRefEntityAndGetId(Entity referEntity, Field field, JSONObject referEntityJSON) throws Exception {
		String fieldName = field.getName();
		if (MDHSettings.getInstance().isMDHSetup() && ("site".equalsIgnoreCase(fieldName) || "department".equalsIgnoreCase(fieldName))) {
			throw new SDPAPIException(fieldName + " can't be created inside the portal kindly create " + fieldName + " manually and try import");
		}
		if ("site".equalsIgnoreCase(fieldName) || "user".equalsIgnoreCase(fieldName)) {
			referEntityJSON.put("description", "This " + fieldName + " is created during asset import");
		}
		if(fieldName.equals("product")){
			referEntityJSON.put("all_product_type", new JSONObject().put("id", CustomModuleUtil.getEntityID(entity.getName())));
		}
		else if(fieldName.equals("vendor")){
			referEntityJSON.put("currency", new JSONObject().put("id",new CurrencyUtil().getBaseCurrencyID().toString()));
		}
		return super.createRefEntityAndGetId(referEntity, field, referEntityJSON);
	}

	/**
	 * Ownership must be resolved before the parent runs, because handleOwnerShipDetails turns
	 * site, department and user into id references and may throw on bad owner data.
	 */
	@Override
	public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, Long entityID, Properties entityDefaultValueMappings) throws Exception {
		handleOwnerShipDetails(inputData);
		JSONObject finalInputData = super.preProcessDataBeforeImport(entityName, inputData, operation, entityID, entityDefaultValueMappings);
		if(finalInputData.has("user_login_name"))
			finalInputData.remove("user_login_name");
		if(finalInputData.has("user_domain"))
			finalInputData.remove("user_domain");
		// After ownership resolution, a row with a user or department but no state gets state "In
		// Use", unless the existing asset's current state already allows ownership. New records
		// always get "In Use" in this case.
		if (!inputData.has("state") && (inputData.has("user") || inputData.has("department")) && (entityID == null || !currentStateIsOnwerShipState(entityID))) {
			finalInputData.put("state", new JSONObject().put("name", "In Use"));
		}
		// Every record sent through this agent is tagged as triggered by csv_import.
		finalInputData.put("operation_triggered_by", new JSONObject().put("name", "csv_import"));
		return finalInputData;
	}

	public Boolean isRetrospectiveImport() {
		return true;
	}

	/**
	 * Resolves the row's site, department and user names into id references in inputData, and a
	 * "-" cell clears that value. With a login name, the user and department come from the login
	 * lookup and an unknown login throws. Without one, the department is found by name, and
	 * missing departments and users are created when creation is allowed. The retain_user_site
	 * flag is written into inputData for the API call.
	 */
	private void handleOwnerShipDetails(JSONObject inputData) throws Exception {
		String siteName = inputData.has("site")? inputData.getJSONObject("site").getString("name").trim(): null;
		String deptName = inputData.has("department")? inputData.getJSONObject("department").getString("name").trim(): null;
		String userName = inputData.has("user")? inputData.getJSONObject("user").getString("name").trim(): null;
		String userDomain = inputData.has("user_domain")? inputData.getString("user_domain").trim() : null;
		String userLoginName = inputData.has("user_login_name")? inputData.getString("user_login_name").trim() : null;
		// associateAssetToUserSite must be present in inputFromClient, since JSONObject.getBoolean
		// throws when the key is missing.
		Boolean retainUserSite = inputFromClient.getBoolean("associateAssetToUserSite");

		userName = "-".equalsIgnoreCase(userName) ? null : userName;
		deptName = "-".equalsIgnoreCase(deptName) ? null : deptName;
		userDomain = "-".equalsIgnoreCase(userDomain) ? null : userDomain;
		userLoginName = "-".equalsIgnoreCase(userLoginName) ? null : userLoginName;
		siteName = "-".equalsIgnoreCase(siteName) ? null : siteName;
		Long userId = null, deptId = null;
		// The site id is looked up before branching so both paths can tell a named but unknown
		// site (null id, non-null name) from no site at all.
		Long siteId = ServiceDeskUtil.getInstance().getSiteId(siteName);
		// Creating missing references needs both the module-level switch and the client's
		// addReferEntityIfNotExists flag.
		Boolean createReferEntity = ImportUtil.isReferEntityCreationEnabled(module) && inputFromClient.getBoolean("addReferEntityIfNotExists");
		inputData.put("retain_user_site", retainUserSite);
		if(userLoginName!=null && !userLoginName.isEmpty()){
			JSONObject userDetails = getUserDetailsFromLoginName(userLoginName, userDomain);
			// An empty result means no active login matched the given name and domain.
			if(userDetails.isEmpty()){
				throw new SDPAPIException("the owner login Name you mentioned : "+userLoginName+" may not present in the domain or the domain name : "+ userDomain+" itself may not exist.");
			}
			if(userDetails.has("userId")){
				userId = userDetails.getLong("userId");
				inputData.put("user",new JSONObject().put("id", userId));
			}
			// getUserDetailsFromLoginName leaves deptId out when the user has no department, so in
			// that case any department named in the row is dropped.
			if(userDetails.has("deptId")){
				deptId=userDetails.getLong("deptId");
				inputData.put("department",new JSONObject().put("id", deptId));
			}
			else{
				inputData.remove("department");
			}
			// The row's site is applied only when assets are not tied to the user's site. An
			// unknown site is created only if creation is allowed, and otherwise no site is set.
			if(!retainUserSite && siteName!=null){
				//How to check for the conflict with site id got using userDetails.
				if(siteId == null && createReferEntity){
					siteId = createRefEntityAndGetId(Entity.getByName("site"), entity.getFieldByName("site"), new JSONObject().put("name", siteName));
				}
				if(siteId!=null){//siteId stays null if the site doesn't exist and creating it is not allowed.
					inputData.put("site", new JSONObject().put("id", siteId));
				}
			}
		}else{
			// The department lookup is scoped to the site name only when that site already exists.
			deptId = DepartmentDOUtil.getInstance().getDepartmentID(deptName, siteId != null ? siteName : null);

			// A missing site is created first when sites are not retained from the user, or when
			// the department is missing and so may be created under that site.
			if ((!retainUserSite || (deptId == null && deptName != null)) && createReferEntity && siteId == null && siteName != null) {

				siteId = createRefEntityAndGetId(Entity.getByName("site"), entity.getFieldByName("site"), new JSONObject().put("name", siteName));
			}

			if (createReferEntity) {
				if (deptId == null && deptName != null) {
					if (MDHSettings.getInstance().isMDHSetup()) {
						throw new SDPAPIException("department can't be created inside the portal kindly create department manually and try import");
					}
					deptId = (Long) CSVAssetUtil.getInstance().getDeptIdForImport(deptName, siteName);
				}
				if (userName != null) {
					// An existing user is matched by name, department and site, and ambiguity
					// throws from getUserIdForImport. Only a no-match leads to creating the user,
					// linked to the department when its id is known.
					userId = getUserIdForImport(userName, deptName, siteName);
					if (userId == null) {
						JSONObject referEntityJSON = new JSONObject().put("name", userName);
						if (deptId != null) {
							referEntityJSON.put("department", new JSONObject().put("id", deptId));
						}
						Field userField = Entity.getByName("user").getFieldByName("name");
						userId = createRefEntityAndGetId(Entity.getByName("user"), userField, referEntityJSON);
					}
				}
			}

			// When the user's site is retained but no user, department or site resolved, the named
			// site is still created so the asset keeps a site.
			if (retainUserSite && (createReferEntity && userId == null && deptId == null && siteId == null) && siteName != null) {
				siteId = createRefEntityAndGetId(Entity.getByName("site"), entity.getFieldByName("site"), new JSONObject().put("name", siteName));
			}

			// Unresolved names are removed rather than sent on as names, so only id references
			// reach the API.
			if (siteId != null) {
				inputData.put("site", new JSONObject().put("id", siteId));
			} else {
				inputData.remove("site");
			}
			if (deptId != null) {
				inputData.put("department", new JSONObject().put("id", deptId));
			} else {
				inputData.remove("department");
			}
			if (userId != null) {
				inputData.put("user", new JSONObject().put("id", userId));
			} else {
				inputData.remove("user");
			}
		}
		// With the user's site retained, an explicit site is dropped whenever a user or department
		// id was resolved, leaving the site to follow them.
		if (retainUserSite && ((userId != null || deptId != null) && siteId != null)) {
			inputData.remove("site");
		}

	}

	/**
	 * Looks up users by full name and widens the search when data is blank. It tries name,
	 * department and site first, then drops the site if the site is blank, then drops the
	 * department too if the department is blank. check records which search produced the result,
	 * so the ambiguity message can ask for the missing detail. Example: a blank site with no first
	 * match retries without the site (check=1), and two hits there throw the site message. Exactly
	 * one AaaUser row gives its USER_ID, and no row gives null.
	 */
	private Long getUserIdForImport(String userFullName, String deptName, String siteName) throws Exception {
		Long userId = null;

		DataObject userObject = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getRequesterId(userFullName, deptName, siteName, "CSVAssetUtil");

		int check =0;
		boolean isEmptySite = (siteName == null || (siteName!=null && "".equals(siteName.trim())));
		if (userObject.isEmpty() && isEmptySite) {
			userObject = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getRequesterId(userFullName, deptName, null, "CSVAssetUtil");
			check =1;
		}

		boolean isEmptyDept = (deptName == null || (deptName!=null && "".equals(deptName.trim())));
		if (userObject.isEmpty() && isEmptyDept) {
			userObject = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getRequesterId(userFullName, null, null, "CSVAssetUtil");
			check =2;
		}

		if (userObject != null && userObject.size("AaaUser") > 1) {

			if(check ==1){
				throw new SDPAPIException("There are same User,Department combination under different Sites,So please provide site to which this asset is associated.");
			}
			if(check==2){
				throw new SDPAPIException("There multiple Users with same name and having no department,So please provide appropriate data so that user can be diffrentiated.");
			}
			if(check ==0){
				throw new SDPAPIException("There multiple Users with same name in the given department and site combination kindly provide the user login name and user domain to uniquely identify the user");
			}
		}
		if (userObject != null && userObject.size("AaaUser") == 1) {
			userId = userObject.getFirstRow("AaaUser").getLong("USER_ID");
		}
		return userId;
	}


	/**
	 * Keeps only the lookup and string groups, with lookup renamed to "Lookup"; any other group in
	 * the input is dropped.
	 */
	private JSONObject getMandatoryFieldsInOrder(JSONObject mandatoryFields) {
		JSONObject newMandatoryFields = new JSONObject();
		newMandatoryFields.put("Lookup", mandatoryFields.opt("lookup"));
		newMandatoryFields.put("string", mandatoryFields.opt("string"));
		return newMandatoryFields;
	}


	/**
	 * True when the asset's current state permits an owner; preProcessDataBeforeImport uses this
	 * to keep such a state instead of forcing "In Use".
	 */
	private Boolean currentStateIsOnwerShipState(Long entityId) {
		Long stateId = AssetDOUtil.getInstance().getAssetStateID(entityId);
		return AssetStateDOUtil.getInstance().getIsOwnershipAllowed(stateId);
	}

	/**
	 * Matches DomainInfo by name with LIKE. If no domain is found and the current user has the
	 * SDAdmin role, a DomainInfo row is added and its DOMAINID is read back from the returned
	 * DataObject. Otherwise the result is null.
	 */
	private Long getDomainId(String domainName) throws Exception {
		Long domainId = (Long) DBUtilities.getInstance().getResultObject("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.LIKE, false), "DOMAINID");
		if (domainId == null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			Row domainInfoRow = new Row("DomainInfo");
			domainInfoRow.set("DOMAINNAME", domainName);
			domainInfoRow.set("COMMENTS", "This domain created during asset import");
			DataObject domainDO = ResourcesUtil.getInstance().constructDataObject();
			domainDO.addRow(domainInfoRow);
			domainDO = ResourcesUtil.getInstance().add(domainDO);
			if (domainDO.containsTable("DomainInfo")) {
				domainId = (Long) domainDO.getFirstValue("DomainInfo", "DOMAINID");
			}
		}
		return domainId;
	}

	/**
	 * Joins login, user, service-desk user and department tables, filtered by login name, domain,
	 * ACTIVE status and the MDH user criteria. The first AaaLogin row supplies userId, and deptId
	 * and deptSiteId are added when the user has a UserDepartment row. A blank login or no match
	 * returns an empty object.
	 */
	private JSONObject getUserDetailsFromLoginName(String ownerLoginName, String ownerDomainName) throws Exception {
		JSONObject userDetails = new JSONObject();
		if (ownerLoginName != null && !"".equals(ownerLoginName)) {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));

			sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
			sq.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID"));
			sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));

			sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

			sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
			sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));

			sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
			sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
			sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));

			sq.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.LEFT_JOIN));

			sq.addJoin(new Join("AaaLogin", "UserDepartment", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.LEFT_JOIN));
			sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, Join.LEFT_JOIN));

			Criteria ownerLoginNameCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), ownerLoginName, QueryConstants.LIKE, false);
			// A blank domain is searched as the literal "-".
			if (ownerDomainName == null || "".equals(ownerDomainName)) {
				ownerDomainName = "-";
			}
			
			Criteria ownerDomainNameCriteria = new Criteria(new Column("AaaLogin", "DOMAINNAME"), ownerDomainName, QueryConstants.LIKE, false);
			Criteria ownerStatusCriteria = new Criteria(new Column("SDUser", "STATUS"), "ACTIVE", QueryConstants.LIKE, false);
			ownerStatusCriteria = ownerStatusCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));

			Criteria finalCriteria = ownerLoginNameCriteria.and(ownerDomainNameCriteria).and(ownerStatusCriteria);
			sq.setCriteria(finalCriteria);

			DataObject userDetailsDO = DataAccessUtil.getInstance().get(sq);
			if(userDetailsDO != null && userDetailsDO.containsTable("AaaLogin")){
				// If several logins match, only the first row is used.
				Row aaaLoginRow = userDetailsDO.getFirstRow("AaaLogin");
				Long userId = (Long) aaaLoginRow.get("USER_ID");
				Long deptSiteId = null;
				Long deptId = null;
				userDetails.put("userId", userId);
				if(userId!= null && userDetailsDO.containsTable("UserDepartment")){
					Criteria userDepartmentCriteria = new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL);
					Row userDepartmentRow = userDetailsDO.getRow("UserDepartment", userDepartmentCriteria);
					if(userDepartmentRow != null){
						deptId = (Long) userDepartmentRow.get("DEPTID");
						if(deptId!=null && userDetailsDO.containsTable("DepartmentDefinition")){
							Criteria departmentDefinitionCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL);
							Row departmentDefinitionRow = userDetailsDO.getRow("DepartmentDefinition", departmentDefinitionCriteria);
							if(departmentDefinitionRow != null){
								deptSiteId = (Long) departmentDefinitionRow.get("SITEID");
							}
						}	
					}
					userDetails.put("deptId", deptId);
					userDetails.put("deptSiteId", deptSiteId);
				}
			}
		}
		return userDetails;
	}

	/**
	 * Flattens the type-grouped field map into one map, then lists fields in a fixed order. First
	 * come the ASSET_IMPORT_FIELDS_HASHMAP entries for each parent product type, in reverse of the
	 * order getParentApiNames returns them, then the entity's own entry, then every remaining
	 * non-udf field in map order. All fields go into one "default" group, and list_order records
	 * the sequence. A udf field not named in those lists is left out.
	 */
	private JSONObject getFieldsInOrder(JSONObject fields, String entityName) {
		JSONObject temp = new JSONObject();

		for (String type : fields.keySet()) {
			JSONObject fieldTypeJSON = fields.getJSONObject(type);
			// If the same key appears under two types, the group read later wins.
			for (String key : fieldTypeJSON.keySet()) {
				temp.put(key, fieldTypeJSON.getJSONObject(key));
			}
		}

		fields = temp;

		HashMap<String, ArrayList<String>> fieldsHashmap = AssetConstants.ASSET_IMPORT_FIELDS_HASHMAP;

		ArrayList<String> orderList = new ArrayList<>();

		Collection<String> parentAPINames = null;
		try {
			parentAPINames = ProductTypeEntityUtil.getInstance().getParentApiNames(entityName);
		} catch (Exception ignored) {
		}

		Collections.reverse((List<?>) parentAPINames);

		ArrayList<String> fieldsList = new ArrayList<>();

		if (CommonUtil.isValidCollection(parentAPINames)) {

			for (String parentAPIName : parentAPINames) {
				if (fieldsHashmap.containsKey(parentAPIName)) {
					fieldsList.addAll(fieldsHashmap.get(parentAPIName));
				}
			}
		}

		if (fieldsHashmap.containsKey(entityName)) {
			fieldsList.addAll(fieldsHashmap.get(entityName));
		}

		JSONObject fieldsTypeWise = new JSONObject();

		fieldsTypeWise.put("default", new JSONObject());

		for (String orderedField : fieldsList) {
			// Each placed field is removed from the flat map. A name listed twice is therefore
			// placed once, and the final loop sees only the fields not yet placed.
			if (fields.has(orderedField)) {
				JSONObject field = fields.getJSONObject(orderedField);
				String fieldType = "default";

				JSONObject jsonObj = fieldsTypeWise.getJSONObject(fieldType);
				jsonObj.put(orderedField, field);
				fieldsTypeWise.put(fieldType, jsonObj);
				orderList.add(orderedField);
				fields.remove(orderedField);
			}
		}
		String key;
		for (Iterator itr = fields.keys(); itr.hasNext();) {
			key = (String) itr.next();
			JSONObject field = fields.getJSONObject(key);
			String fieldType = field.getString("type");
			if (!fieldType.equals("udf")) {
				fieldType = "default";
				JSONObject jsonObj = fieldsTypeWise.getJSONObject(fieldType);
				jsonObj.put(key, field);
				fieldsTypeWise.put(fieldType, jsonObj);
				orderList.add(key);
			}
		}
		fieldsTypeWise.put("list_order", orderList);
		return fieldsTypeWise;
	}

	/**
	 * Queries SystemInfo by exact service tag only when MDHSettings reports an IT helpdesk setup.
	 * Otherwise an empty DataObject is returned, which getEntityId treats as no match. Failures
	 * are logged and return null.
	 */
	private DataObject getComputerDOFromServiceTag(String serviceTag) {
		DataObject computerDO = null;
		try {
			computerDO = DataAccessUtil.getInstance().constructDataObject();
			if (MDHSettings.getInstance().isITHelpdesk()) {
				SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
				sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
				sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
				sq.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
				sq.setCriteria(new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serviceTag, QueryConstants.EQUAL));
				computerDO = DataAccessUtil.getInstance().get(sq);
			}
			return computerDO;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting computer DO from service tag", e);
			e.printStackTrace();
			return null;
		}
	}

}
