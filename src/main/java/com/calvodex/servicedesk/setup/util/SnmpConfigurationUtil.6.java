package com.calvodex.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and maintains SNMP inventory types, their hierarchy and OID configuration, MIB uploads and
 * unknown device OIDs. Changes to OID or model data stamp SNMP_SYNC with the current time unless
 * AssetUtil.isRemote is set.
 */
public class SnmpConfigurationUtil {

	private static Logger logger = Logger.getLogger(SnmpConfigurationUtil.class.getName());

	/**
	 * Method to get dataobject contains SnmpInventoryTypeData, SnmpInventoryOIDData details
	 * @param snmpInvTypeId
	 * @return
	 * @throws Exception
	 */
	public DataObject getDOForSnmpInvOIDData(Long snmpInvTypeId) throws Exception {
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("SnmpInventoryTypeHierarchy"));
		Join join1=new Join("SnmpInventoryTypeHierarchy","SnmpInventoryTypeData",new String[]{"PARENTSNMPINVENTORYTYPEID"},new String[]{"SNMPINVENTORYTYPEID"},1);
        sql.addJoin(join1);
        Join join2=new Join("SnmpInventoryTypeData","SnmpInventoryOIDData",new String[]{"SNMPINVENTORYDATAID"},new String[]{"SNMPINVENTORYDATAID"},1);
        sql.addJoin(join2);
        sql.addSelectColumn(Column.getColumn("SnmpInventoryTypeHierarchy", "*"));
        sql.addSelectColumn(Column.getColumn("SnmpInventoryTypeData", "*"));
        sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "*"));
        Criteria cri	= new Criteria(Column.getColumn("SnmpInventoryTypeHierarchy","SNMPINVENTORYTYPEID"),snmpInvTypeId,QueryConstants.EQUAL);
        // Both criteria name the same id, so only the type's self row of the hierarchy matches,
        // and the joined data and OID rows are this type's own, not those inherited from parent
        // types.
        cri		= cri.and(new Criteria(Column.getColumn("SnmpInventoryTypeHierarchy","PARENTSNMPINVENTORYTYPEID"),snmpInvTypeId,QueryConstants.EQUAL));
        sql.setCriteria(cri);
        DataObject dObj 	= DataAccessUtil.getInstance().get(sql);
        return dObj;
	}
	
	/**
	 * Adds, edits or deletes the OID configured for an attribute of an snmp inventory type
	 * @param jObj
	 * @return
	 * @throws Exception
	 */
	public JSONObject configureOIDToAttribute(JSONObject jObj) throws Exception{
		Long productTypeId 	= jObj.has("product_type") ? jObj.getLong("product_type") : null;
		Long manufacturerId	= jObj.has("manufacturer") ? jObj.getLong("manufacturer") : null;
		
		Long snmpInvTypeId 	= jObj.has("snmpInvTypeId") ? jObj.getLong("snmpInvTypeId") : null;
		//If no snmp inventory type is given, get it from product type and manufacturer. If no data presents, create new one.
		if(snmpInvTypeId == null && productTypeId != null){
			snmpInvTypeId		= getSnmpInventoryTypeId(productTypeId,manufacturerId);
			if(snmpInvTypeId == null){
				snmpInvTypeId	= addSnmpInvType(productTypeId, manufacturerId); //add new entry for snmpInventoryType in SnmpInventoryType table
			}
		}
		JSONObject snmpInvTypeJson	= getSnmpInventoryTypeDetails(snmpInvTypeId);
		jObj.put("snmpinventorytype", snmpInvTypeJson);
		if(snmpInvTypeJson.has("product_type")){
			productTypeId = snmpInvTypeJson.getJSONObject("product_type").getLong("id");
		}
		if(snmpInvTypeJson.has("manufacturer")){
			manufacturerId = snmpInvTypeJson.getJSONObject("manufacturer").getLong("id");
		}
		
		SDResourceBundle bnd	= new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		//Configuring new/existing OIDs to attribute
		JSONObject attrJSON			= new JSONObject(jObj.get("configure_oid").toString());
		String givenOID				= attrJSON.has("oid") ? attrJSON.getString("oid") : null;
		Long snmpInvOIDdataID		= attrJSON.has("snmpinventory_oid_data_id") ? attrJSON.getLong("snmpinventory_oid_data_id") : null;
		Boolean isUpdated			= false;
		JSONObject toReturn			= new JSONObject();
		DataObject dObj				= getDOForSnmpInvOIDData(snmpInvTypeId);
		//get oid id to check for edit or delete action for that oid data in the same snmpinventory type
		if(snmpInvOIDdataID != null && dObj != null && !dObj.isEmpty() && dObj.containsTable("SnmpInventoryOIDData")){
			Row row	= dObj.getRow("SnmpInventoryOIDData", new Criteria(Column.getColumn("SnmpInventoryOIDData", "SNMPINVENTORYOIDDATAID"), snmpInvOIDdataID, QueryConstants.EQUAL));
			if(row != null){
				// An OID of "-", or no OID at all, means delete. Any other value replaces the
				// stored OID.
				if(givenOID != null && !"-".equals(givenOID)){ //edit action
					row.set("OID", givenOID);
					if(attrJSON.has("unit")){
						row.set("UNITS", attrJSON.getString("unit"));
					}else{
						// A request without "unit" clears the stored unit rather than keeping the
						// old one.
						row.set("UNITS", null);
					}
					dObj.updateRow(row);
					DataAccessUtil.getInstance().update(dObj);
					toReturn	= getConfiguredOIDInfo(row,jObj);
				}else{	//delete action
					// Deletes the SnmpInventoryTypeData row that the OID row belongs to, matched
					// by its SNMPINVENTORYDATAID.
					DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SnmpInventoryTypeData", "SNMPINVENTORYDATAID"), (Long)row.get("SNMPINVENTORYDATAID"), QueryConstants.EQUAL));
					toReturn.put("result", "sdp.admin.snmp.delete.oid");
				}
				isUpdated	= true;
			}
		}
		if(!isUpdated && givenOID != null && !"-".equals(givenOID)){ //new entry for oid
			toReturn	= addNewEntryForAttribute(snmpInvTypeId, jObj, bnd);
			isUpdated	= true;
		}
		// Reached with nothing changed when a delete names an id not found for this type, or when
		// neither an id nor a usable OID was given.
		if(!isUpdated){
			toReturn.put("error", "sdp.admin.snmp.delete.parent.error");
		}else if(!AssetUtil.isRemote)  {
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("CENTRAL_SNMP_FIELD","SNMP_SYNC", String.valueOf(Calendar.getInstance().getTimeInMillis()), MDHThreadLocal.getHelpdesk());
		}
		return toReturn;
	}
	private JSONObject addNewEntryForAttribute(Long snmpInvTypeId, JSONObject jObj, SDResourceBundle bnd) throws Exception{
		return addNewEntryForAttribute(snmpInvTypeId,jObj,bnd,null,null);
	}
	private JSONObject addNewEntryForAttribute(Long snmpInvTypeId, JSONObject jObj, SDResourceBundle bnd,Boolean sync,String field) throws Exception{
		JSONObject attrJSON		= jObj.getJSONObject("configure_oid");
		String fieldType			= attrJSON.getString("field_type");
		DataObject newdObj = DataAccessUtil.getInstance().constructDataObject();
		Row typeDataRow	= new Row("SnmpInventoryTypeData");
		typeDataRow.set("SNMPINVENTORYTYPEID", snmpInvTypeId);
		typeDataRow.set("TYPE", "Scalar");
		newdObj.addRow(typeDataRow);
		Row snmpOIDDataRow	= new Row("SnmpInventoryOIDData");
		// The type data row has not been added yet. Its key is copied so that both rows go into
		// the store in the single add call below and stay linked.
		snmpOIDDataRow.set("SNMPINVENTORYDATAID", typeDataRow.get("SNMPINVENTORYDATAID"));
		snmpOIDDataRow.set("OID", attrJSON.getString("oid"));
		if(attrJSON.has("unit")){
			snmpOIDDataRow.set("UNITS", attrJSON.getString("unit"));
		}else{
			snmpOIDDataRow.set("UNITS", null);
		}
		snmpOIDDataRow.set("LABEL", attrJSON.getString("field"));
		// The field type is compared with the current user's localized default-attribute label. A
		// match stores table and column names; anything else needs additional_field_id.
		if(fieldType.contains(bnd.getString("sdp.admin.snmp.default.attribute"))){
			snmpOIDDataRow.set("TABLENAME", attrJSON.getString("table_name"));
			snmpOIDDataRow.set("COLUMNNAME",attrJSON.getString("column_name"));
		}else{
			snmpOIDDataRow.set("ADDITIONALFIELDID", attrJSON.getLong("additional_field_id"));
		}
		newdObj.addRow(snmpOIDDataRow);
		newdObj = DataAccessUtil.getInstance().add(newdObj);
		Row newRow	= newdObj.getFirstRow("SnmpInventoryOIDData");
		JSONObject toReturn	= getConfiguredOIDInfo(newRow,jObj);
		return toReturn;
	}
	/**
	 * Expects jObj to carry "snmpinventorytype", set by configureOIDToAttribute, and
	 * "configure_oid". A null row yields an empty object.
	 */
	private JSONObject getConfiguredOIDInfo(Row row, JSONObject jObj) throws Exception{
		JSONObject toReturn	= new JSONObject();
		if(row != null){
			JSONObject snmpInvOID	= new JSONObject();
			snmpInvOID.put("oid", row.get("OID"));
			snmpInvOID.put("field", row.get("LABEL"));
			snmpInvOID.put("unit", row.get("UNITS"));
			snmpInvOID.put("table_name", row.get("TABLENAME"));
			snmpInvOID.put("column_name", row.get("COLUMNNAME"));
			snmpInvOID.put("additional_field_id", row.get("ADDITIONALFIELDID"));
			snmpInvOID.put("field_type", jObj.getJSONObject("configure_oid").getString("field_type"));
			snmpInvOID.put("oid_configured_for", jObj.getJSONObject("snmpinventorytype").getString("inventory_type_name"));
			snmpInvOID.put("snmpinventory_oid_data_id", row.get("SNMPINVENTORYOIDDATAID"));

			toReturn.put("snmpinventorytype", jObj.getJSONObject("snmpinventorytype"));
			toReturn.put("snmpinventoryoid", snmpInvOID);
		}
		return toReturn;
	}
	/**
	 *  Create inventory template hierarchy
	 * @param productTypeId
	 * @param manufacturerId
	 * @param snmpInvTypeId
	 * @throws Exception 
	 */
	public void addSnmpTypeHierarchy(Long productTypeId, Long manufacturerId, Long snmpInvTypeId) throws Exception {
		//maps parent snmp inventory type id to snmpInvTypeId
		HashMap<Long, Long> hMap	= new HashMap<Long, Long>();
		// Links the type to the general type, to its product-type entry when both ids are given,
		// and to itself. The map is keyed by parent, so a parent equal to snmpInvTypeId yields a
		// single row. A product-type entry with no manufacturer gets rows to the general type and
		// to itself only.
		hMap.put(getSnmpInventoryTypeId(null, null), snmpInvTypeId); //general
		
		if(productTypeId != null && manufacturerId != null){
			hMap.put(getSnmpInventoryTypeId(productTypeId, null), snmpInvTypeId); //product type	
		}
		hMap.put(snmpInvTypeId, snmpInvTypeId); //self
		DataObject dObj	= DataAccessUtil.getInstance().constructDataObject();
		for (Map.Entry<Long, Long> entry : hMap.entrySet()) {
			Row row	= new Row("SnmpInventoryTypeHierarchy");
			row.set("SNMPINVENTORYTYPEID", entry.getValue());
			row.set("PARENTSNMPINVENTORYTYPEID", entry.getKey());
			dObj.addRow(row);
		}
		DataAccessUtil.getInstance().add(dObj);
	}
	/**
	 * add manufacturer with producttype data
	 * @param productTypeId
	 * @param manufacturerID
	 * @throws Exception
	 */
	public Long addSnmpInvType(Long productTypeId, Long manufacturerID) throws Exception {
		// Creates one or two SnmpInventoryType rows. Without a manufacturer, it adds one
		// product-type row. With a manufacturer whose product-type row exists, it adds one
		// manufacturer row. With a manufacturer and no product-type row, len is 2: the
		// product-type row comes first, then the manufacturer row, since isParentTypeIdExist turns
		// true after the first pass.
		Boolean isParentTypeIdExist	= false;
		Long toReturn				= null;
		int len						= 1;
		String componentTypeName	= AssetUtil.getInstance().getComponentTypeByName(productTypeId);
		String manufacturerName		= null;
		if(manufacturerID != null){
			manufacturerName 		= getSnmpManufacturerName(manufacturerID);
			if(getSnmpInventoryTypeId(productTypeId, null) != null){
				isParentTypeIdExist	= true;
			}else{
				len	= 2;
			}
		}
		DataObject dObj	= DataAccessUtil.getInstance().constructDataObject();
		for(int i=0; i<len; i++){
			Row row	= new Row("SnmpInventoryType");
			if(!isParentTypeIdExist){ //General & product type entry
				row.set("INVENTORYTYPE", componentTypeName);
				row.set("VENDORID", null);
			}else{ //manufacturer entry
				// For example, vendor "V1" with component type "Router" gives "V1 Router"; with no
				// vendor name it is just "Router".
				row.set("INVENTORYTYPE", (manufacturerName != null ? (manufacturerName + " ") : "")+componentTypeName);
				row.set("VENDORID", manufacturerID);
			}
			row.set("COMPONENTTYPEID", productTypeId);
			dObj.addRow(row);
			isParentTypeIdExist	= true;
		}
		DataAccessUtil.getInstance().add(dObj);
		// Ids are read back only after the add above has stored the rows. The product-type
		// hierarchy is built first, so the manufacturer hierarchy can find it as a parent. The
		// last id read is returned, which is the manufacturer entry when a manufacturer is given.
		for(int i=0; i<len; i++){
			if(len == 2 && i == 0){
				toReturn	= getSnmpInventoryTypeId(productTypeId, null);
				addSnmpTypeHierarchy(productTypeId, null, toReturn);
			}else{
				toReturn	= getSnmpInventoryTypeId(productTypeId, manufacturerID);
				addSnmpTypeHierarchy(productTypeId, manufacturerID, toReturn);
			}
		}
		return toReturn;
	}
	/**
	 * get manufacturer name
	 * @param manufacturerId
	 * @return
	 * @throws Exception 
	 */
	public String getSnmpManufacturerName(Long manufacturerId) throws Exception{
		// Returns null when no vendor row matches.
		String manufacturerName			= null;
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("NetworkDevicesVendor"));
		sql.setCriteria(new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"),manufacturerId,QueryConstants.EQUAL));
		sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "*"));
		DataObject dObj 				= DataAccessUtil.getInstance().get(sql);
		if(dObj != null && !dObj.isEmpty()){
			Row row						= dObj.getFirstRow("NetworkDevicesVendor");
			manufacturerName			= row.get("VENDOR").toString();
		}
		return manufacturerName;
	}
	public JSONObject uploadMIBFile(UploadedFileItem fileItem) throws Exception{
		JSONObject toReturn	= new JSONObject();
		InputStream is			= null;
    	OutputStream os			= null;
    	try{
    		File file					= fileItem.getUploadedFile();
    		SDResourceBundle bnd	= new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    	    // getName drops any directory part of the client-supplied name, so the file is written
    	    // directly under the mibs folder. An existing file of that name is never overwritten.
    	    String fileName			= FilenameUtils.getName(fileItem.getFileName());
    	    String filePath				= getHomeDir()+"snmp" +File.separator+"mibs"+File.separator+fileName;
    	    if(new File(filePath).exists()){
    	    	toReturn.put("errorStr", bnd.getString("sdp.admin.snmp.mib.already.exist"));
    	    }else{
    	    	// Extensions are matched case-insensitively, and a name with no extension is also
    	    	// accepted.
    	    	if(fileName.toLowerCase().endsWith(".mib") || fileName.toLowerCase().endsWith(".txt")
    	    			|| fileName.toLowerCase().endsWith(".my") || fileName.toLowerCase().endsWith(".mi2")
    	    			|| "".equals(FilenameUtils.getExtension(fileName))){
	    	    	is						= new FileInputStream(file);
			    	os						= new FileOutputStream(filePath);
			    	byte[] buffer 			= new byte[1024]; 
			        int length;
			        while ((length = is.read(buffer)) > 0) {
			            os.write(buffer, 0, length);
			        }
	    	    	toReturn.put("resultStr", bnd.getString("sdp.admin.snmp.mib.uploaded.success"));
	    	    	toReturn.put("fileName", fileName);
	    	    	// The MIB name is recorded only after the file has been copied.
	    	    	addMIBNameInTable(fileName);
    	    	}else{
    	    		toReturn.put("errorStr", bnd.getString("sdp.admin.snmp.mib.upload.extension"));
    	    	}
    	    }
    	}catch(Exception e){
    		e.printStackTrace();
    		// Any failure is returned as errorStr instead of being thrown, and the streams are
    		// still closed below.
    		toReturn.put("errorStr", e.getMessage());
    	}finally {
    		if (is!= null){
    			is.close();
    		}
    		if (os != null) {
    			os.close();
            }
        }
    	return toReturn;
	}
	private void addMIBNameInTable(String mibName) throws Exception{
		Row row = new Row("UploadedMIB");
		row.set("MIBNAME", mibName);
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		dObj.addRow(row);
		DataAccessUtil.getInstance().add(dObj);
	}
	public JSONArray getUnknownTypeOIDList(Long unknownTypeOIDID,SDPAPIForm apiForm) throws Exception {
		JSONArray toReturn					= new JSONArray();
		ArrayList<String> productSearchColumns	= new ArrayList<>();
		SelectQuery sq	= new SelectQueryImpl(Table.getTable("UnknownTypeOID"));
		sq.addSelectColumn(Column.getColumn("UnknownTypeOID", "*"));
		// Without apiForm no criteria is set, and every UnknownTypeOID row is read.
		if(apiForm != null) {
			JSONObject list_info = apiForm.getListInfoJson();
			JSONObject input_data = apiForm.getAPIInputData();
			// from_sync_schedule is copied into the list info so that getListInfoCriteria can see
			// it.
			if(input_data.has("from_sync_schedule") && input_data.getBoolean("from_sync_schedule")) {
				 list_info.put("from_sync_schedule", true);
			}
			sq.setCriteria(getListInfoCriteria(sq, list_info,"UnknownTypeOID","OID"));
		}
		DataObject invalidTypeOIDDO	= DataAccessUtil.getInstance().get(sq);
		if(invalidTypeOIDDO != null && invalidTypeOIDDO.containsTable("UnknownTypeOID")){
			Iterator invalidTypeOIDRows	= null;
			// The id filter is applied in memory to the fetched rows, after any list-info
			// criteria.
			if(unknownTypeOIDID != null){
				invalidTypeOIDRows	= invalidTypeOIDDO.getRows("UnknownTypeOID",new Criteria(Column.getColumn("UnknownTypeOID", "UNKNOWNTYPEOIDID"), unknownTypeOIDID, QueryConstants.EQUAL));
			}
			else{
				invalidTypeOIDRows	= invalidTypeOIDDO.getRows("UnknownTypeOID");
			}
			while(invalidTypeOIDRows.hasNext()){
				Row invalidTypeOIDRow	= (Row) invalidTypeOIDRows.next();
				JSONObject unknownOID	= new JSONObject();
				unknownOID.put("id", (Long)invalidTypeOIDRow.get("UNKNOWNTYPEOIDID"));
				unknownOID.put("oid", (String)invalidTypeOIDRow.get("OID"));
				unknownOID.put("identified_in", (String)invalidTypeOIDRow.get("DEVICENAME"));
				unknownOID.put("model", (String)invalidTypeOIDRow.get("MODELOID"));
				if(invalidTypeOIDRow.get("VENDORID") != null){
					Long vendorId	= (Long)invalidTypeOIDRow.get("VENDORID");
					JSONArray vendors = getNetworkDeviceManufacturer(vendorId, null);
					if(vendors.length() > 0){
						unknownOID.put("manufacturer", vendors.getJSONObject(0));
					}
				}
				Object sysDescr	= invalidTypeOIDRow.get("SYSDESCR");
				if(sysDescr == null){
					// A missing system description is reported as "-".
					sysDescr	= "-";
				}
				unknownOID.put("sysdescription", sysDescr.toString());
				toReturn.put(unknownOID);
			}
		}
		return toReturn;
	}
	public JSONObject associateUnknownTypeOIDs(SDPAPIForm apiForm) throws Exception{
		JSONArray jArray	= apiForm.getEntityInputArray();
		if(jArray.length() > 0){
			DataObject dObj				= null;
			DataObject outputDobj		= null;
			ArrayList<Long> deleteOIDs	= new ArrayList<Long>();
			dObj	= DataAccessUtil.getInstance().constructDataObject();
			for(int i=0; i<jArray.length(); i++){
				JSONObject jObj			= jArray.getJSONObject(i);
				// getJSONObject(0) throws when no unknown OID has this id, which aborts the whole
				// batch.
				JSONObject unknownTypeJobj = getUnknownTypeOIDList(jObj.getLong("id"), null).getJSONObject(0);
				String model			= jObj.getString("model");
				Long producttypeid		= jObj.getLong("product_type");
				// Items failing either check get an error status and are skipped, and their
				// unknown OID rows are kept.
				if(isModelPresent(producttypeid, model)){
					apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.new.model.exists.failure"));
					continue;
				}
				String sysOid			= jObj.optString("sysoid");
				String modelOid			= jObj.optString("modeloid");
				if(checkOidMoidPair(sysOid,modelOid,null)){
					apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.oid.moid.present"));
					continue;
				}
				Long manufacturerId	= jObj.getLong("manufacturer");
				Row row	= new Row("OIDType");
				row.set("OID", unknownTypeJobj.getString("oid"));
				row.set("SYSDESCR", unknownTypeJobj.getString("sysdescription"));
				row.set("COMPONENTTYPEID", producttypeid);
				row.set("TYPE", jObj.getString("model"));
				row.set("VENDORID", manufacturerId);
				Long snmpInvTypeId	= getSnmpInventoryTypeId(producttypeid, manufacturerId);
				
				// A new inventory type is stored at once, separately from the OIDType rows added
				// below.
				if(snmpInvTypeId == null){
					snmpInvTypeId	= addSnmpInvType(producttypeid, manufacturerId);
					logger.log(Level.INFO,"SNMPINVENTORYTYPEID created for : producttypeid {0} and manufacturerId {1}",new Object[]{producttypeid,manufacturerId});
				}
				row.set("SNMPINVENTORYTYPEID", snmpInvTypeId);
				dObj.addRow(row);
				deleteOIDs.add(jObj.getLong("id"));
			}
			
			// This is false when every item was skipped. The method then returns null, as it does
			// for empty input.
			if(dObj.containsTable("OIDType")){
				if(!AssetUtil.isRemote) {
					// The sync timestamp is bumped before the rows are added, and only when not
					// remote.
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("CENTRAL_SNMP_MODEL","SNMP_SYNC", String.valueOf(Calendar.getInstance().getTimeInMillis()), MDHThreadLocal.getHelpdesk());
				}
				outputDobj	= ResourcesUtil.getInstance().add(dObj);
				
				// Only the unknown OIDs that were turned into OIDType rows are deleted.
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UnknownTypeOID", "UNKNOWNTYPEOIDID"), deleteOIDs.toArray(), QueryConstants.IN));
				return getAssociatedOIDTypeData(outputDobj);
			}
		}
		return null;
	}
	public JSONObject getAssociatedOIDTypeData(DataObject dObj) throws Exception{
		JSONObject toReturn				= new JSONObject();
		JSONObject input_data 			= new JSONObject();
		// The OIDType rows carry the ids generated by the add, which are passed to getOidTypeData
		// as "ids".
		Iterator itr					= dObj.getRows("OIDType");
		JSONArray ids					= new JSONArray();
		while(itr.hasNext()){
			Row row	= (Row)itr.next();
			ids.put(row.get("OIDTYPEID"));
		}
		input_data.put("ids", ids);
		toReturn.put("snmp_unknowntype_oids", getOidTypeData(input_data));
		return toReturn;
	}
	
}
