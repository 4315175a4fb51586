package com.calvodex.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class SnmpConfigurationUtil
{
    private static Logger logger = Logger.getLogger(SnmpConfigurationUtil.class.getName());
    
    /**
     * Returns the DOMAINPASSWORD of the first PasswordInfo row with this id, or null when no row
     * matches.
     */
    private String getPasswordById(final Long passwordId) throws Exception {
        String password = null;
        final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("PasswordInfo"));
        query.addSelectColumn(Column.getColumn("PasswordInfo", "PASSWORDID"));
        query.addSelectColumn(Column.getColumn("PasswordInfo", "DOMAINPASSWORD"));
        final Criteria cr1 = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), (Object)passwordId, 0);
        query.setCriteria(cr1);
        final DataObject dObj = DataAccessUtil.getInstance().get(query);
        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("PasswordInfo")) {
            final Row row = dObj.getFirstRow("PasswordInfo");
            password = (String)row.get("DOMAINPASSWORD");
        }
        return password;
    }
    
    /**
     * Builds every input entry into one data object, and all of them are stored by a single
     * ResourcesUtil add call. The reply is built from the object that add returns, since the
     * generated UNKNOWNTYPEOIDID values are read from it.
     */
    public void addUnknowTypeOID(final SDPAPIForm apiForm) throws Exception {
        try {
            final JSONArray jArray = apiForm.getEntityInputArray();
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            final JSONArray toReturn = new JSONArray();
            String sync = null;
            // When manufacturer_from_sync_schedule is present, it sets VENDORID for every entry by
            // manufacturer name. The per-entry manufacturer values are then ignored.
            if (apiForm.getAPIInputData().has("manufacturer_from_sync_schedule")) {
                sync = apiForm.getAPIInputData().getString("manufacturer_from_sync_schedule");
            }
            for (int i = 0; i < jArray.length(); ++i) {
                final JSONObject jObj = jArray.getJSONObject(i);
                final Row row = new Row("UnknownTypeOID");
                // A missing oid throws before add is called. Nothing is stored, and the generic
                // error status is returned.
                row.set("OID", (Object)jObj.getString("oid"));
                row.set("SYSDESCR", (Object)jObj.optString("sysdescription"));
                row.set("DEVICENAME", (Object)jObj.optString("identified_in"));
                row.set("MODELOID", (Object)jObj.optString("model"));
                if (sync != null) {
                    row.set("VENDORID", (Object)checkNetworkManufacturer(sync));
                }
                else if (jObj.optLong("manufacturer") != 0L) {
                    row.set("VENDORID", (Object)Long.valueOf(jObj.optLong("manufacturer")));
                }
                dObj.addRow(row);
            }
            dObj = ResourcesUtil.getInstance().add(dObj);
            final Iterator it = dObj.getRows("UnknownTypeOID");
            while (it.hasNext()) {
                final JSONObject res = new JSONObject();
                final Row row = (Row)it.next();
                res.put("id", row.get("UNKNOWNTYPEOIDID"));
                res.put("oid", row.get("OID"));
                res.put("sysdescription", row.get("SYSDESCR"));
                res.put("identified_in", row.get("DEVICENAME"));
                res.put("model", row.get("MODELOID"));
                if (row.get("VENDORID") != null) {
                    final Long vendorId = (Long)row.get("VENDORID");
                    // Only the first manufacturer returned is shown. When none is found, the
                    // manufacturer key is left out.
                    final JSONArray vendors = this.getNetworkDeviceManufacturer(vendorId, null);
                    if (vendors.length() > 0) {
                        res.put("manufacturer", vendors.getJSONObject(0));
                    }
                }
                toReturn.put((Object)res);
            }
            final JSONObject res2 = new JSONObject().put("snmp_unknowntype_oids", (Object)toReturn);
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.snmp.add.unknowntypeoid.success"));
            apiForm.addOutput(res2);
        }
        catch (DataAccessException e) {
            SnmpConfigurationUtil.logger.log(Level.INFO, "DataAccessException occurred while adding new unknown OID");
            e.printStackTrace();
            final String message = ServiceDeskUtil.getInstance().getAdventNetErrorString(e.getErrorCode());
            // A duplicate-entry error maps to the "exists" message. Every other data access error
            // gets the generic add error.
            if ("ER_DUP_ENTRY".equals(message)) {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.add.unknowntypeoid.exists.error"));
            }
            else {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.add.unknowntypeoid.error"));
            }
        }
        catch (Exception e2) {
            SnmpConfigurationUtil.logger.log(Level.INFO, "Exception occurred while adding new unknown OID");
            e2.printStackTrace();
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.snmp.add.unknowntypeoid.error"));
        }
    }
    
    /**
     * A null listInfo leaves the query without range or sort and returns null. Otherwise
     * start_index and row_count are required, and getInt throws when either is missing. The
     * returned criteria cover only search_fields, and the caller has to apply them.
     */
    private Criteria getListInfoCriteria(final SelectQuery sql, final JSONObject listInfo, final String defaultSortTable, final String defaultSortColumn) throws Exception {
        Criteria toReturn = null;
        if (listInfo != null) {
            final Range range = new Range(listInfo.getInt("start_index"), listInfo.getInt("row_count"));
            sql.setRange(range);
            if (listInfo.has("search_fields") && !"".equals(listInfo.get("search_fields").toString())) {
                toReturn = this.getSearchFieldsCriteria(listInfo);
            }
            if (listInfo.has("sort_field") && !"".equals(listInfo.get("sort_field"))) {
                Boolean isAsc = true;
                // Only "D" sorts descending. Any other or missing sort_order sorts ascending.
                if ("D".equals(listInfo.get("sort_order"))) {
                    isAsc = false;
                }
                final HashMap<String, String> tableInfo = this.getTableNameWithColumnName(listInfo.getString("sort_field"));
                sql.addSortColumn(new SortColumn(new Column((String)tableInfo.get("tableName"), (String)tableInfo.get("columnName")), (boolean)isAsc));
            }
            else {
                // The default sort applies only when no sort_field is given.
                sql.addSortColumn(new SortColumn(new Column(defaultSortTable, defaultSortColumn), true));
            }
        }
        return toReturn;
    }
    
    /**
     * Pushes each local UnknownTypeOID row to the central server. The local row is deleted once
     * the OID is known there: as a configured OID, as an existing unknown OID, or after an
     * accepted add. Otherwise the row stays for the next run.
     */
    public void syncSNMPUnknownOIDs() {
        try {
            final SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("UnknownTypeOID"));
            sql.addSelectColumn(Column.getColumn("UnknownTypeOID", "UNKNOWNTYPEOIDID"));
            sql.addSelectColumn(Column.getColumn("UnknownTypeOID", "OID"));
            sql.addSelectColumn(Column.getColumn("UnknownTypeOID", "DEVICENAME"));
            sql.addSelectColumn(Column.getColumn("UnknownTypeOID", "SYSDESCR"));
            sql.addSelectColumn(Column.getColumn("UnknownTypeOID", "MODELOID"));
            sql.addSelectColumn(Column.getColumn("UnknownTypeOID", "VENDORID"));
            final DataObject dob = DataAccessUtil.getInstance().get(sql);
            // When no UnknownTypeOID row exists, nothing is sent.
            if (dob != null && dob.containsTable("UnknownTypeOID")) {
                final Iterator iter = dob.getRows("UnknownTypeOID");
                while (iter.hasNext()) {
                    Boolean delUEntry = false;
                    final Row r = (Row)iter.next();
                    if (r == null) {
                        continue;
                    }
                    final Long uOIDId = (Long)r.get("UNKNOWNTYPEOIDID");
                    final String uOID = (String)r.get("OID");
                    try {
                        // An OID that checkOidMoidPair reports as known locally is deleted without
                        // contacting the server.
                        if (this.checkOidMoidPair(uOID, null, null)) {
                            delUEntry = true;
                        }
                        else {
                            HttpURLConnection connection = null;
                            String message = null;
                            BufferedReader bstream = null;
                            int resp = 0;
                            final Properties serverProps = ExportImportUtil.getInstance().getServerProps(false);
                            JSONObject search = new JSONObject();
                            search.put("sysoid", (Object)uOID);
                            search.put("modeloid", (Object)"");
                            JSONObject list = new JSONObject();
                            list.accumulate("search_fields", (Object)search);
                            JSONObject input = new JSONObject();
                            input.put("from_sync_schedule", true);
                            input.accumulate("list_info", (Object)list);
                            String urlString = "/api/v3/snmp_device_identification";
                            urlString = urlString + "?input_data=" + URLEncoder.encode(input.toString());
                            urlString = urlString.replaceAll(" ", "%20");
                            connection = ExportImportUtil.getInstance().getHttpConnection(serverProps, "syncConfiguration", (String)null, "false", urlString);
                            connection.setRequestMethod("GET");
                            message = connection.getResponseMessage();
                            resp = connection.getResponseCode();
                            SnmpConfigurationUtil.logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
                            bstream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            JSONObject res = new JSONObject(bstream.readLine());
                            if (res.has("snmp_device_identification") && res.getJSONArray("snmp_device_identification").length() >= 1) {
                                SnmpConfigurationUtil.logger.log(Level.SEVERE, "Available as configured OID in central server");
                                delUEntry = true;
                            }
                            else {
                                search = new JSONObject();
                                search.put("oid", (Object)uOID);
                                list = new JSONObject();
                                list.accumulate("search_fields", (Object)search);
                                input = new JSONObject();
                                input.put("from_sync_schedule", true);
                                input.accumulate("list_info", (Object)list);
                                urlString = "/api/v3/snmp_unknowntype_oids";
                                urlString = urlString + "?input_data=" + URLEncoder.encode(input.toString());
                                urlString = urlString.replaceAll(" ", "%20");
                                connection = ExportImportUtil.getInstance().getHttpConnection(serverProps, "syncConfiguration", (String)null, "false", urlString);
                                connection.setRequestMethod("GET");
                                message = connection.getResponseMessage();
                                resp = connection.getResponseCode();
                                SnmpConfigurationUtil.logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
                                bstream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                res = new JSONObject(bstream.readLine());
                                if (res.has("snmp_unknowntype_oids") && res.getJSONArray("snmp_unknowntype_oids").length() >= 1) {
                                    SnmpConfigurationUtil.logger.log(Level.SEVERE, "Available as UNKNOWNOID in central server");
                                    delUEntry = true;
                                }
                                else {
                                    final String device = (String)r.get("DEVICENAME");
                                    final String desc = (String)r.get("SYSDESCR");
                                    final String model = (String)r.get("MODELOID");
                                    final Long manId = (Long)r.get("VENDORID");
                                    // The manufacturer travels by name under
                                    // manufacturer_from_sync_schedule. addUnknowTypeOID on the
                                    // receiving side resolves that name through
                                    // checkNetworkManufacturer.
                                    final String man = this.getSnmpManufacturerName(manId);
                                    search = new JSONObject();
                                    search.put("oid", (Object)uOID);
                                    search.put("identified_in", (Object)device);
                                    search.put("sysdescription", (Object)desc);
                                    search.put("model", (Object)model);
                                    input = new JSONObject();
                                    input.put("manufacturer_from_sync_schedule", (Object)man);
                                    input.accumulate("snmp_unknowntype_oids", (Object)search);
                                    new StringEntity(input.toString(), ContentType.APPLICATION_JSON);
                                    urlString = "/api/v3/snmp_unknowntype_oids";
                                    urlString = urlString + "?input_data=" + URLEncoder.encode(input.toString());
                                    urlString = urlString.replaceAll(" ", "%20");
                                    connection = ExportImportUtil.getInstance().getHttpConnection(serverProps, "syncConfiguration", (String)null, "false", urlString);
                                    connection.setRequestMethod("POST");
                                    message = connection.getResponseMessage();
                                    resp = connection.getResponseCode();
                                    SnmpConfigurationUtil.logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
                                    bstream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                    final JSONObject res2 = new JSONObject(bstream.readLine());
                                    // The add counts as accepted only when the reply carries a
                                    // non-empty snmp_unknowntype_oids array. The HTTP response
                                    // code is logged but not checked.
                                    if (res2.has("snmp_unknowntype_oids") && res2.getJSONArray("snmp_unknowntype_oids").length() >= 1) {
                                        SnmpConfigurationUtil.logger.log(Level.SEVERE, "added as UNKNOWNOID in central server");
                                        delUEntry = true;
                                    }
                                    else {
                                        SnmpConfigurationUtil.logger.log(Level.SEVERE, "add operation for UNKNOWNOID failed in central server: " + uOID);
                                        delUEntry = false;
                                    }
                                }
                            }
                        }
                        if (delUEntry) {
                            final Criteria criteria = new Criteria(Column.getColumn("UnknownTypeOID", "UNKNOWNTYPEOIDID"), (Object)uOIDId, 0);
                            DataAccessUtil.getInstance().delete(criteria);
                            SnmpConfigurationUtil.logger.log(Level.SEVERE, "deleted unknown OID: " + uOID);
                        }
                        else {
                            SnmpConfigurationUtil.logger.log(Level.SEVERE, "unknown OID not deleted: " + uOID);
                        }
                    }
                    catch (Exception e) {
                        SnmpConfigurationUtil.logger.log(Level.SEVERE, "Exception during sync of an unknown OID, skipping and proceeding into next entry :" + uOID);
                        e.printStackTrace();
                    }
                }
            }
            else {
                SnmpConfigurationUtil.logger.log(Level.SEVERE, "no new UNKNOWNTYPEOID found in remote server to sync with central server");
            }
        }
        catch (Exception e2) {
            SnmpConfigurationUtil.logger.log(Level.SEVERE, "fAILED TO RUN THE SYNC UNKNOWNOID SCHEDULER PROPERLY");
        }
    }
    
    /**
     * Copies the central server's snmp_device_identification list, page by page, into the local
     * OIDType table. Each entry is matched, updated or added. Rows not recorded in updatedOid are
     * handled by the final delete.
     */
    public void syncSNMPModels() throws Exception {
        final HashSet<String> probMan = new HashSet<String>();
        final HashSet<String> probProT = new HashSet<String>();
        final HashSet<String> probMod = new HashSet<String>();
        final HashSet<Long> updatedOid = new HashSet<Long>();
        final Properties serverProps = ExportImportUtil.getInstance().getServerProps(false);
        // Pages are requested 1-based in blocks of threshold, so start runs 1, 251, 501 and so on.
        // It advances only after a successful status.
        final Long threshold = 250L;
        Long start = 1L;
        Boolean proceed = true;
        HttpURLConnection connection = null;
        String message = null;
        BufferedReader bstream = null;
        do {
            final JSONObject fields = new JSONObject();
            fields.put("row_count", (Object)threshold);
            fields.put("start_index", (Object)start);
            final JSONObject input = new JSONObject();
            input.accumulate("list_info", (Object)fields);
            final String input_data = input.toString();
            String urlString = "/api/v3/snmp_device_identification";
            urlString = urlString + "?input_data=" + URLEncoder.encode(input_data);
            urlString = urlString.replaceAll(" ", "%20");
            connection = ExportImportUtil.getInstance().getHttpConnection(serverProps, "syncConfiguration", (String)null, "false", urlString);
            connection.setRequestMethod("GET");
            message = connection.getResponseMessage();
            final int resp = connection.getResponseCode();
            SnmpConfigurationUtil.logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
            bstream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first line of the body is parsed, so the server must answer with
            // single-line JSON.
            final JSONObject response = new JSONObject(bstream.readLine());
            if (response != null && response.has("response_status")) {
                final JSONObject rs = response.optJSONObject("response_status");
                // A status other than "success" ends paging. Here the continue goes straight to
                // the while check with proceed already false.
                if (rs == null || !rs.has("status") || !"success".equals(rs.optString("status"))) {
                    proceed = false;
                    continue;
                }
                start += threshold;
                if (response.has("snmp_device_identification")) {
                    final JSONArray oidArr = response.optJSONArray("snmp_device_identification");
                    for (int i = 0; i < oidArr.length(); ++i) {
                        final JSONObject eo = oidArr.getJSONObject(i);
                        final String model = eo.optString("model");
                        String pt = eo.optJSONObject("product_type").optString("name");
                        String ipt = eo.optJSONObject("product_type").optString("internal_name");
                        final String man = eo.optJSONObject("manufacturer").optString("name");
                        final String sOid = eo.optString("sysoid");
                        final String mOid = eo.optString("modeloid");
                        // Entries whose manufacturer name has no local match are skipped and
                        // collected in probMan.
                        final Long manId = this.checkNetworkManufacturer(man);
                        if (manId == null || manId.equals(0L)) {
                            probMan.add(man);
                        }
                        else {
                            // The product type is looked up by internal name and display name.
                            // When neither resolves, each non-blank name goes to probProT and the
                            // entry is skipped.
                            final Long proId = this.checkProductType(ipt, pt);
                            if (proId == null || proId.equals(0L)) {
                                if (ipt != null && !ipt.trim().equals("")) {
                                    probProT.add(ipt);
                                }
                                if (pt != null && !pt.trim().equals("")) {
                                    probProT.add(pt);
                                }
                            }
                            else {
                                final SelectQuery oidCheck = (SelectQuery)new SelectQueryImpl(Table.getTable("OIDType"));
                                oidCheck.addSelectColumn(Column.getColumn("OIDType", "OIDTYPEID"));
                                oidCheck.addSelectColumn(Column.getColumn("OIDType", "TYPE"));
                                oidCheck.addSelectColumn(Column.getColumn("OIDType", "COMPONENTTYPEID"));
                                oidCheck.addSelectColumn(Column.getColumn("OIDType", "VENDORID"));
                                oidCheck.addSelectColumn(Column.getColumn("OIDType", "OID"));
                                oidCheck.addSelectColumn(Column.getColumn("OIDType", "MODELOID"));
                                // All five fields matching means the local row already mirrors the
                                // central entry. It is only marked as kept.
                                final Criteria c1 = new Criteria(Column.getColumn("OIDType", "TYPE"), (Object)model, 0, false);
                                final Criteria c2 = new Criteria(Column.getColumn("OIDType", "COMPONENTTYPEID"), (Object)proId, 0);
                                final Criteria c3 = new Criteria(Column.getColumn("OIDType", "VENDORID"), (Object)manId, 0);
                                final Criteria c4 = new Criteria(Column.getColumn("OIDType", "OID"), (Object)sOid, 0, false);
                                final Criteria c5 = new Criteria(Column.getColumn("OIDType", "MODELOID"), (Object)mOid, 0, false);
                                oidCheck.setCriteria(c1.and(c2).and(c3).and(c4).and(c5));
                                final DataObject dObj = DataAccessUtil.getInstance().get(oidCheck);
                                if (dObj != null && !dObj.isEmpty() && dObj.containsTable("OIDType")) {
                                    final Row uRow = dObj.getFirstRow("OIDType");
                                    final Long uId = Long.valueOf(uRow.get("OIDTYPEID").toString());
                                    updatedOid.add(uId);
                                }
                                else {
                                    JSONObject in_data = new JSONObject();
                                    JSONObject return_data = new JSONObject();
                                    in_data.put("model", (Object)model);
                                    in_data.put("product_type", (Object)proId);
                                    in_data.put("manufacturer", (Object)manId);
                                    in_data.put("sysoid", (Object)sOid);
                                    in_data.put("modeloid", (Object)mOid);
                                    // The query is reused with only the model criterion. The
                                    // narrower lookups below filter this result in memory by
                                    // product type and then by vendor.
                                    oidCheck.setCriteria(c1);
                                    final DataObject dObj1 = DataAccessUtil.getInstance().get(oidCheck);
                                    if (dObj1 == null || dObj1.isEmpty() || !dObj1.containsTable("OIDType")) {
                                        return_data = this.addOidTypeData(in_data);
                                    }
                                    else {
                                        // Rows with this model but a different product type are
                                        // all replaced by one new row. If any of them was already
                                        // matched or written in this run, none are deleted. In
                                        // that case the product type name goes to probMod and
                                        // nothing is added.
                                        final DataObject dObj2 = dObj1.getDataObject("OIDType", c2);
                                        if (dObj2 == null || dObj2.isEmpty() || !dObj2.containsTable("OIDType")) {
                                            Boolean doDel = true;
                                            final ArrayList<Long> delList = new ArrayList<Long>();
                                            final Iterator it = dObj1.getRows("OIDType");
                                            while (it.hasNext()) {
                                                final Row rowObj = (Row)it.next();
                                                final Long dId = (Long)rowObj.get("OIDTYPEID");
                                                if (updatedOid.contains(dId)) {
                                                    doDel = false;
                                                    // The break leaves delList partial, but delList is
                                                    // used only when doDel stays true.
                                                    probMod.add(pt);
                                                    break;
                                                }
                                                delList.add(dId);
                                            }
                                            if (doDel) {
                                                this.deleteSnmpModel(delList);
                                                return_data = this.addOidTypeData(in_data);
                                            }
                                        }
                                        else {
                                            // Of the rows matching model and product type, only
                                            // those with the same vendor are updated in place. If
                                            // none match the vendor, a new row is added next to
                                            // them.
                                            final DataObject dObj3 = dObj2.getDataObject("OIDType", c3);
                                            if (dObj3 == null || dObj3.isEmpty() || !dObj3.containsTable("OIDType")) {
                                                return_data = this.addOidTypeData(in_data);
                                            }
                                            else {
                                                final Row uRow = dObj3.getFirstRow("OIDType");
                                                final Long uId = Long.valueOf(uRow.get("OIDTYPEID").toString());
                                                in_data.put("id", (Object)uId);
                                                // The first row with the same model, product type
                                                // and vendor is updated at most once per run. A
                                                // later entry that resolves to the same row is added
                                                // as a separate row, so an earlier update is not
                                                // overwritten.
                                                if (!updatedOid.contains(uId)) {
                                                    return_data = this.updateOidTypeData(in_data);
                                                }
                                                else {
                                                    return_data = this.addOidTypeData(in_data);
                                                }
                                            }
                                        }
                                    }
                                    // When the delete branch above was skipped, return_data is
                                    // still empty. Nothing is then recorded for this entry, and
                                    // the loop moves to the next one.
                                    if (return_data == null || !return_data.has("snmp_device_identification")) {
                                        continue;
                                    }
                                    // The id of the first returned row is kept so the final delete
                                    // leaves it in place. optLong yields 0 when the id is missing.
                                    final JSONObject rOid = return_data.optJSONArray("snmp_device_identification").getJSONObject(0);
                                    final Long rId = rOid.optLong("id");
                                    updatedOid.add(rId);
                                }
                            }
                        }
                    }
                }
                else {
                    // With no snmp_device_identification array, paging ends after the list_info
                    // check below. That check cannot set proceed back to true.
                    proceed = false;
                }
                if (response.has("list_info")) {
                    final JSONObject rs2 = response.optJSONObject("list_info");
                    // A page whose row_count equals threshold keeps the loop going. A missing
                    // list_info object or a missing row_count also keeps it going. A shorter page
                    // ends paging. The continue in this do-while jumps to the proceed check, not
                    // past it.
                    if (rs2 == null || !rs2.has("row_count") || threshold.equals(rs2.optLong("row_count"))) {
                        continue;
                    }
                    proceed = false;
                }
                else {
                    proceed = false;
                }
            }
            else {
                proceed = false;
            }
        } while (proceed);
        // Runs once after paging ends, including when paging stopped on a failed or missing
        // status. In that case updatedOid holds only the ids from the pages read before the stop.
        // Every OIDType id matched, updated or added during this sync must be in updatedOid before
        // this line.
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OIDType", "OIDTYPEID"), updatedOid.toArray(), 9));
    }
}
