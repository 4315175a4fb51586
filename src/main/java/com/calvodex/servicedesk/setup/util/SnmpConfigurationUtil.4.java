package com.calvodex.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.snmp.beans.ErrorMessages;
import com.adventnet.snmp.beans.SnmpTable;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class SnmpConfigurationUtil {

    private static Logger logger;

    private MibOperations mibOps = new MibOperations();

    /**
     * Builds an HTML grid of every row of the MIB table named by "oid". The host, oid and mib name
     * are read before credentialJSON may be swapped for the stored entity, so they always come
     * from the request.
     */
    public JSONObject snmpTable(JSONObject credentialJSON, Integer version) throws Exception {
        String hostName = credentialJSON.getString("host_name");
        String selectedOID = credentialJSON.getString("oid");
        String mibName = credentialJSON.getString("mib_name");

        SnmpTable table = new SnmpTable();
        JSONObject toReturn = new JSONObject();

        // With an id, the stored credential replaces the request's fields. The later has("id")
        // checks then test the fetched object, not the request.
        if (credentialJSON.has("id")) {
            JSONObject entityJSON = SDPAPIUtil.getJSONObjectForEntity("snmp_credential", credentialJSON.getLong("id"), EntityOperation.GET, null, null, true, null);
            credentialJSON = entityJSON;
        }

        loadMib(mibName);

        table.setTargetHost(hostName);
        table.setDebug(true);
        // The v3 path never applies the version argument; it is fixed at 3.
        if ("SNMP V3".equals((credentialJSON).getJSONObject("protocol").getString("name"))) {
            table.setPrincipal(credentialJSON.getString("snmpv3_username"));
            table.setSnmpVersion(3);
            table.setTargetPort(credentialJSON.getInt("snmpv3_port_number"));
            table.setRetries(credentialJSON.getInt("snmpv3_retries"));
            table.setTimeout(credentialJSON.getInt("snmpv3_time_out"));
            // A JSON null prints as "null", so both checks are needed. When auth is absent, no
            // auth protocol or password is set. Any value other than "MD5" gets the second code.
            if (credentialJSON.get("snmpv3_authentication_protocol").toString() != null && !"null".equals(credentialJSON.get("snmpv3_authentication_protocol").toString())) {
                if ((credentialJSON).getString("snmpv3_authentication_protocol").equals("MD5")) {
                    table.setAuthProtocol(21);
                } else {
                    table.setAuthProtocol(22);
                }
                if (credentialJSON.has("id")) {
                    table.setAuthPassword(getPasswordById(credentialJSON.getJSONObject("snmpv3_auth_password_info").getLong("password_id")));
                } else {
                    table.setAuthPassword(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmpv3_auth_password_info").getString("password")));
                }
            }
            // Privacy is set independently of auth. An unlisted protocol name falls to the last
            // code.
            if (credentialJSON.get("snmpv3_encryption_protocol").toString() != null && !"null".equals(credentialJSON.get("snmpv3_encryption_protocol").toString())) {
                if ("DES".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
                    table.setPrivProtocol(50);
                } else if ("AES-192".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
                    table.setPrivProtocol(48);
                } else if ("AES-256".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
                    table.setPrivProtocol(47);
                } else {
                    table.setPrivProtocol(49);
                }
                if (credentialJSON.has("id")) {
                    table.setPrivPassword(getPasswordById(credentialJSON.getJSONObject("snmpv3_encryption_password_info").getLong("password_id")));
                } else {
                    table.setPrivPassword(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmpv3_encryption_password_info").getString("password")));
                }
            }
            String contextName = credentialJSON.get("snmpv3_contextname").toString();
            if (contextName != null && !"".equals(contextName) && !"null".equals(contextName)) {
                table.setContextName(contextName);
            }
            // This runs after every v3 setter above, so new v3 settings must stay above it.
            table.create_v3_tables();
        } else {
            // A null version leaves the SnmpTable default in place.
            if (version != null) {
                table.setSnmpVersion(version);
            }
            if (credentialJSON.has("id")) {
                table.setCommunity(getPasswordById(credentialJSON.getJSONObject("snmp_password_info").getLong("password_id")));
            } else {
                table.setCommunity(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmp_password_info").getString("password")));
            }
            table.setTargetPort(credentialJSON.getInt("snmp_port_number"));
            table.setRetries(credentialJSON.getInt("snmp_retries"));
            table.setTimeout(credentialJSON.getInt("snmp_time_out"));
        }

        SnmpOID oid = mibOps.getSnmpOID(selectedOID);

        MibNode node = mibOps.getMibNode(oid);
        // A null node or a non-table node both end in the "enter.table.oid" error.
        if (node != null && node.isTable()) {
            Vector column = node.getTableItems();
            // An OID whose node lists no table items is retried one level up, at its parent. If
            // the parent has none either, the request fails.
            if (column == null || column.size() == 0) {
                node = node.getParent();
                column = node.getTableItems();
                if (column == null || column.size() == 0) {
                    throw new Exception("adp.admin.snmp.errormessage.not.table");
                }
            }

            // Columns are requested in the MIB's item order, and the header cells below use the
            // same order.
            SnmpOID snmpOids[] = new SnmpOID[column.size()];
            for (int i = 0; i < column.size(); i++) {
                snmpOids[i] = mibOps.getSnmpOID((String) column.elementAt(i));
            }
            table.setSnmpOIDList(snmpOids);

            SnmpVarBind result[][] = table.snmpGetAllVariableBindings();
            if (result != null) {
                StringBuffer buf = new StringBuffer();

                buf.append("<div class=\"listview\">");

                buf.append("<div class=\"tablelist\">");

                buf.append("<table class=\"tableComponent\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" >");
                for (int i = 0; i < column.size(); i++) {
                    buf.append("<th>");
                    buf.append("<div>");
                    buf.append(column.elementAt(i));
                    buf.append("</div>");

                    buf.append("</th>");
                }
                for (int i = 0; i < result.length; i++) {
                    buf.append("<tr>");
                    for (int j = 0; j < result[i].length; j++) {
                        buf.append("<td>");
                        buf.append("<div>");
                        // Cell values are trimmed and HTML-encoded before they go into the markup.
                        buf.append(XSSEncoder.getInstance().encodeHTML(mibOps.toString(result[i][j].getVariable(), result[i][j].getObjectID()).trim()));
                        buf.append("</div>");
                        buf.append("</td>");
                    }
                    buf.append("</tr>");

                }
                buf.append("</table>");
                buf.append("</div>");
                buf.append("</div>");
                toReturn.put("snmp_table", buf.toString());
            } else {
                throw new Exception(getErrorStringForCode(table.getErrorCode()));
            }
        } else {
            throw new Exception("sdp.admin.snmp.errormessage.enter.table.oid");
        }
        return toReturn;
    }

    /**
     * Reads one value or walks a subtree, returning lines of "oid-->value". The mib name is
     * optional here, and no MIB is loaded when it is missing or empty.
     */
    public JSONObject snmpGet(JSONObject credentialJSON, Integer version) throws Exception {
        JSONObject toReturn = new JSONObject();

        String hostName = credentialJSON.getString("host_name");
        String selectedOID = credentialJSON.getString("oid");
        String mibName = credentialJSON.has("mib_name") ? credentialJSON.getString("mib_name") : null;

        com.adventnet.snmp.snmp2.SnmpVarBind result[][] = null;
        com.adventnet.snmp.snmp2.SnmpVarBind resultVarBind = null;
        String instance = "none";

        if (credentialJSON.has("id")) {
            JSONObject entityJSON = SDPAPIUtil.getJSONObjectForEntity("snmp_credential", credentialJSON.getLong("id"), EntityOperation.GET, null, null, true, null);
            credentialJSON = entityJSON;
        }

        if (mibName != null && !"".equals(mibName)) {
            loadMib(mibName);
        }

        SnmpTarget target = getSnmpTarget(credentialJSON, hostName);

        com.adventnet.snmp.snmp2.SnmpOID oid = mibOps.getSnmpOID(selectedOID);

        com.adventnet.snmp.mibs.MibNode node = mibOps.getMibNode(oid);
        target.setSnmpOID(oid);
        // This is applied after getSnmpTarget, so a non-null version also overrides the 3 set for
        // v3 credentials.
        if (version != null) {
            target.setSnmpVersion(version);
        }
        if (node != null) {
            instance = mibOps.getInstanceString(oid);
            // An OID that already carries an instance suffix is fetched directly.
            if (instance != null && !"".equals(instance)) {
                resultVarBind = target.snmpGetVariableBinding();
            } else {
                if (node.isScalar()) {
                    oid = mibOps.getSnmpOID(selectedOID);
                    target.setSnmpOID(oid);
                    resultVarBind = target.snmpGetVariableBinding();

                    // A scalar given without its instance is retried with ".0" appended, e.g.
                    // "sysDescr" becomes "sysDescr.0".
                    if (resultVarBind == null) {
                        selectedOID = selectedOID + ".0";
                        oid = mibOps.getSnmpOID(selectedOID);
                        target.setSnmpOID(oid);
                        resultVarBind = target.snmpGetVariableBinding();
                    }
                } else {
                    // A non-scalar node without an instance is walked instead of fetched.
                    result = target.snmpGetAllVariableBindings();
                }
            }
        } else {
            // For an OID unknown to the loaded MIBs, both a get and a walk are tried. A failed get
            // is retried with ".0".
            target.setSnmpOID(oid);
            resultVarBind = target.snmpGetVariableBinding();
            result = target.snmpGetAllVariableBindings();
            if (resultVarBind == null) {
                oid = mibOps.getSnmpOID(selectedOID + ".0");
                target.setSnmpOID(oid);
                resultVarBind = target.snmpGetVariableBinding();
            }
        }
        // A single binding takes precedence over a walk result. An exception is thrown only when
        // both are null.
        if (resultVarBind != null) {
            // The cleaning may escape the "-->" separator, so "--&gt;" is turned back into "-->".
            toReturn.put("snmp_get", resultVarBind.getObjectID() + "-->" + StringUtil.getInstance().getCleanHTML(mibOps.toString(resultVarBind)).replace("--&gt;", "-->"));
        } else if (result == null) {
            throw new Exception(getErrorStringForCode(target.getErrorCode()));
        } else {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < result.length; i++) {
                for (int j = 0; j < result[i].length; j++) {
                    // Each walked binding becomes its own line ending in "\n".
                    buf.append(result[i][j].getObjectID() + "-->" + StringUtil.getInstance().getCleanHTML(mibOps.toString(result[i][j])).replace("--&gt;", "-->") + "\n");
                }
            }
            toReturn.put("snmp_get", buf.toString());
        }
        return toReturn;
    }

    /**
     * Maps an SNMP error code to a message key and never returns null. Several codes share one
     * key. Codes not listed are logged with the library's text and reported as "discover.failed".
     */
    private String getErrorStringForCode(int errorCode) throws Exception {
        String toReturn = null;
        if (errorCode == 51) {
            toReturn = "sdp.admin.snmp.errormessage.discover.failed";
        } else if (errorCode == 52) {
            toReturn = "sdp.admin.snmp.errormessage.time.out";
        } else if (errorCode == 49) {
            toReturn = "sdp.admin.snmp.errormessage.time.out";
        } else if (errorCode == 46) {
            toReturn = "sdp.admin.snmp.errormessage.uknown.username.error";
        } else if (errorCode == 26 || errorCode == 24) {
            toReturn = "sdp.admin.snmp.errormessage.empty.data";
        } else if (errorCode == 33) {
            toReturn = "sdp.admin.snmp.errormessage.illegal.arg";
        } else if (errorCode == 42) {
            toReturn = "sdp.admin.snmp.errormessage.invalid.contextid";
        } else if (errorCode == 41) {
            toReturn = "sdp.admin.snmp.errormessage.invalid.contextid";
        } else if (errorCode == 39) {
            toReturn = "sdp.admin.snmp.errormessage.invalid.table.oid";
        } else if (errorCode == 35) {
            toReturn = "sdp.admin.snmp.errormessage.ipaddr.not.specified";
        } else if (errorCode == 30) {
            toReturn = "sdp.admin.snmp.errormessage.mibnode.unavail";
        } else if (errorCode == 53) {
            toReturn = "sdp,admin.snmp.errormessage.wrong.privpassword";
        } else if (errorCode == 22) {
            toReturn = "sdp.admin.snmp.errormessage.req.timeoud";
        } else {
            logger.log(Level.INFO, "Error message @#: {0}", new Object[]{ErrorMessages.getErrorString(errorCode)});
            toReturn = "sdp.admin.snmp.errormessage.discover.failed";
        }

        return toReturn;
    }

    /**
     * Builds an SnmpTarget from the same fields and rules as the SnmpTable setup in snmpTable, so
     * changes to one should be mirrored in the other. The non-v3 path leaves the version for the
     * caller to set.
     */
    private SnmpTarget getSnmpTarget(JSONObject credentialJSON, String hostName) throws Exception {
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost(hostName);

        if ("SNMP V3".equals((credentialJSON).getJSONObject("protocol").getString("name"))) {
            target.setSnmpVersion(3);
            target.setPrincipal((credentialJSON).getString("snmpv3_username"));

            target.setTargetPort((credentialJSON).getInt("snmpv3_port_number"));
            target.setRetries(credentialJSON.getInt("snmpv3_retries"));
            target.setTimeout(credentialJSON.getInt("snmpv3_time_out"));
            if (credentialJSON.get("snmpv3_authentication_protocol").toString() != null && !"null".equals(credentialJSON.get("snmpv3_authentication_protocol").toString())) {
                if ((credentialJSON).getString("snmpv3_authentication_protocol").equals("MD5")) {
                    target.setAuthProtocol(21);
                } else {
                    target.setAuthProtocol(22);
                }
                if (credentialJSON.has("id")) {
                    target.setAuthPassword(getPasswordById(credentialJSON.getJSONObject("snmpv3_auth_password_info").getLong("password_id")));
                } else {
                    target.setAuthPassword(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmpv3_auth_password_info").getString("password")));
                }
            }
            if (credentialJSON.get("snmpv3_encryption_protocol").toString() != null && !"null".equals(credentialJSON.get("snmpv3_encryption_protocol").toString())) {
                if ("DES".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
                    target.setPrivProtocol(50);
                } else if ("AES-192".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
                    target.setPrivProtocol(48);
                } else if ("AES-256".equals(credentialJSON.getString("snmpv3_encryption_protocol"))) {
                    target.setPrivProtocol(47);
                } else {
                    target.setPrivProtocol(49);
                }
                if (credentialJSON.has("id")) {
                    target.setPrivPassword(getPasswordById(credentialJSON.getJSONObject("snmpv3_encryption_password_info").getLong("password_id")));
                } else {
                    target.setPrivPassword(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmpv3_encryption_password_info").getString("password")));
                }
            }
            String contextName = credentialJSON.get("snmpv3_contextname").toString();
            if (contextName != null && !"".equals(contextName) && !"null".equals(contextName)) {
                target.setContextName(contextName);
            }
            target.create_v3_tables();
        } else {
            // With an id, the community string is loaded by password id. Otherwise it is
            // RSA-decrypted from the request.
            if (credentialJSON.has("id")) {
                target.setCommunity(getPasswordById(credentialJSON.getJSONObject("snmp_password_info").getLong("password_id")));
            } else {
                target.setCommunity(SecurityUtil.getInstance().decryptDataWithRSA(credentialJSON.getJSONObject("snmp_password_info").getString("password")));

            }

            target.setTargetPort((credentialJSON).getInt("snmp_port_number"));
            target.setRetries((credentialJSON).getInt("snmp_retries"));
            target.setTimeout((credentialJSON).getInt("snmp_time_out"));
        }

        return target;
    }

    /**
     * Returns the inventory OIDs for a type, falling back from a model-specific type to a
     * product-type-only one and then to the global one. A non-null snmpInvTypeId skips the lookup
     * by product and manufacturer.
     */
    public DataObject getDOOFInventoryOIDs(Long productTypeId, Long manufacturerId, Long snmpInvTypeId) throws Exception {
        if (snmpInvTypeId == null) {
            snmpInvTypeId = getSnmpInventoryTypeId(productTypeId, manufacturerId);
        }
        DataObject dObj = null;

        if (snmpInvTypeId != null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SnmpInventoryTypeHierarchy"));

            // Joining on PARENTSNMPINVENTORYTYPEID gathers the OID data of every parent type in
            // the hierarchy of snmpInvTypeId, not only its own.
            Join join1 = new Join("SnmpInventoryTypeHierarchy", "SnmpInventoryTypeData", new String[]{"PARENTSNMPINVENTORYTYPEID"}, new String[]{"SNMPINVENTORYTYPEID"}, 1);
            sql.addJoin(join1);

            Join join2 = new Join("SnmpInventoryTypeData", "SnmpInventoryOIDData", new String[]{"SNMPINVENTORYDATAID"}, new String[]{"SNMPINVENTORYDATAID"}, 1);
            sql.addJoin(join2);

            Join join4 = new Join("SnmpInventoryOIDData", "ColumnAliases", new String[]{"ADDITIONALFIELDID"}, new String[]{"COLUMNALIASESID"}, 1);
            sql.addJoin(join4);

            Join join5 = new Join("SnmpInventoryTypeHierarchy", "SnmpInventoryType", new String[]{"PARENTSNMPINVENTORYTYPEID"}, new String[]{"SNMPINVENTORYTYPEID"}, 1);
            sql.addJoin(join5);

            // Only hierarchy rows for the requested type are selected.
            sql.setCriteria(new Criteria(Column.getColumn("SnmpInventoryTypeHierarchy", "SNMPINVENTORYTYPEID"), snmpInvTypeId, 0));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryTypeHierarchy", "*"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryTypeData", "SNMPINVENTORYDATAID"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryTypeData", "SNMPINVENTORYTYPEID"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "SNMPINVENTORYOIDDATAID"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "SNMPINVENTORYDATAID"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "OID"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "TABLENAME"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "COLUMNNAME"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "LABEL"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "UNITS"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryOIDData", "ADDITIONALFIELDID"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryType", "SNMPINVENTORYTYPEID"));
            sql.addSelectColumn(Column.getColumn("SnmpInventoryType", "INVENTORYTYPE"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "ADMINLABEL"));

            dObj = DataAccessUtil.getInstance().get(sql);
        }
        // A missing, empty or hierarchy-less result triggers the fallback. This includes an
        // explicitly passed snmpInvTypeId that matches nothing.
        if (dObj == null || dObj.isEmpty() || !dObj.containsTable("SnmpInventoryTypeHierarchy")) {
            // With both ids, the retry keeps the product type and drops the manufacturer. Any
            // other combination retries with all three ids null.
            if (productTypeId != null && manufacturerId != null) { //we are finding support for global inv type in case there is no support for model specific inv type.
                dObj = getDOOFInventoryOIDs(productTypeId, null, null);
            } else {
                dObj = getDOOFInventoryOIDs(null, null, null); //now searching the fallback global support
            }
        }
        return dObj;
    }

}
