package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.snmp.mibs.MibModule;
import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.mibs.MibTC;
import com.adventnet.snmp.mibs.MibTrap;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

// SNMP inventory type lookups, MIB file loading, and building tree data for MIB browsing.
public class SnmpConfigurationUtil {

    private String homeDir = null;
    private static Logger logger;
    private MibOperations mibOps = new MibOperations();

    public void deleteNetworkDeviceManufacturer(List manufacturerIDs) throws Exception {
        ResourcesUtil.getInstance()
                .delete(new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"), manufacturerIDs.toArray(), 8));
    }

    /**
     * Returns null when no SnmpInventoryType matches both ids, and the first row when several do.
     */
    public Long getSnmpInventoryTypeId(Long componentTypeId, Long manufacturerID) throws Exception {
        Long toReturn = null;
        Criteria cri = new Criteria(Column.getColumn("SnmpInventoryType", "COMPONENTTYPEID"), componentTypeId,
                0);
        cri = cri.and(new Criteria(Column.getColumn("SnmpInventoryType", "VENDORID"), manufacturerID, 0));
        DataObject dObj = DataAccessUtil.getInstance().get("SnmpInventoryType", cri);
        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("SnmpInventoryType")) {
            Row row = dObj.getFirstRow("SnmpInventoryType");
            toReturn = (Long) row.get("SNMPINVENTORYTYPEID");
        }
        return toReturn;
    }

    /**
     * Returns an empty object when the id has no row. product_type and manufacturer are added only
     * when their joined rows are present.
     */
    public JSONObject getSnmpInventoryTypeDetails(Long snmpInventoryTypeId) throws Exception {
        JSONObject toReturn = new JSONObject();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SnmpInventoryType"));
        Join join = new Join("SnmpInventoryType", "ComponentType",
                new String[] {
                    "COMPONENTTYPEID"
                }, new String[] {
                    "COMPONENTTYPEID"
                }, 1);
        sql.addJoin(join);
        Join join2 = new Join("SnmpInventoryType", "NetworkDevicesVendor",
                new String[] {
                    "VENDORID"
                }, new String[] {
                    "VENDORID"
                }, 1);
        sql.addJoin(join2);
        sql.addSelectColumn(Column.getColumn("SnmpInventoryType", "*"));
        sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("SnmpInventoryType", "SNMPINVENTORYTYPEID"), snmpInventoryTypeId,
                0));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj != null && dObj.containsTable("SnmpInventoryType")) {
            Row row = dObj.getFirstRow("SnmpInventoryType");
            toReturn.put("id", row.get("SNMPINVENTORYTYPEID"));
            toReturn.put("inventory_type_name", row.get("INVENTORYTYPE"));

            Row comTypeRow = dObj.getRow("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), row.get("COMPONENTTYPEID"), 0));
            if (comTypeRow != null) {
                JSONObject comTypeJSON = new JSONObject();
                comTypeJSON.put("id", comTypeRow.get("COMPONENTTYPEID"));
                comTypeJSON.put("name", comTypeRow.get("COMPONENTTYPENAME"));
                toReturn.put("product_type", comTypeJSON);
            }
            Row manuRow = dObj.getRow("NetworkDevicesVendor",
                    new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDORID"), row.get("VENDORID"), 0));
            if (manuRow != null) {
                JSONObject manuJSON = new JSONObject();
                manuJSON.put("id", manuRow.get("VENDORID"));
                manuJSON.put("name", manuRow.get("VENDOR"));
                toReturn.put("manufacturer", manuJSON);
            }
        }
        return toReturn;
    }

    /**
     * Returns null when there are no vendors. Otherwise it returns at most noOfRecord entries of
     * VENDORID to VENDOR, in VENDOR order. noOfRecord must not be null, because it is unboxed in
     * the loop test.
     */
    public Map getSNMPDeviceManufacurerMap(String searchText, Integer noOfRecord) throws Exception {
        
        Map hMap = null;
        List tableNames = new ArrayList();
        tableNames.add("NetworkDevicesVendor");
        // On a cache miss, the sorted vendor list is read once and cached under the same key and
        // table list.
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("SNMPDEVICE_MANUFACTURERDO",
                tableNames, true);
        if (dObj == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NetworkDevicesVendor"));
            sql.addSelectColumn(Column.getColumn("NetworkDevicesVendor", "*"));
            sql.addSortColumn(new SortColumn(new Column("NetworkDevicesVendor", "VENDOR"), true));
            dObj = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("SNMPDEVICE_MANUFACTURERDO", dObj, tableNames);
        }

        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("NetworkDevicesVendor")) {
            // LinkedHashMap keeps the VENDOR sort order of the rows.
            hMap = new LinkedHashMap();
            Iterator itr = null;
            if (searchText != null) {
                // Wildcards on both sides match a VENDOR that contains searchText anywhere.
                itr = dObj.getRows("NetworkDevicesVendor", new Criteria(Column.getColumn("NetworkDevicesVendor", "VENDOR"),
                        "*" + searchText + "*", 2, false));
            } else {
                itr = dObj.getRows("NetworkDevicesVendor");
            }
            // Starting at 1 with "<=" admits exactly noOfRecord rows; for example, 5 gives rows 1
            // to 5.
            int rowCount = 1;
            while (itr.hasNext() && rowCount <= noOfRecord) {
                rowCount++;
                Row row = (Row) itr.next();
                hMap.put(row.get("VENDORID"), row.get("VENDOR"));
            }
        }

        return hMap;
    }

    /**
     * On failure the ids are replaced by a localized "errorStr" instead of an exception.
     */
    public JSONObject getResourceTypeAndCategoryID() throws Exception {
        JSONObject toReturn = new JSONObject();
        try {
            toReturn.put("Asset", AssetUtil.getInstance().getResourceTypeId("Asset"));
            toReturn.put("IT", AssetUtil.getInstance().getCategoryId("IT"));
        } catch (Exception e) {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            logger.log(Level.INFO, "Exception occurred while getting resource type and category id");
            e.printStackTrace();
            toReturn.put("errorStr", bnd.getString("sdp.admin.snmp.resourcetype.category.id"));
        }
        return toReturn;
    }

    public MibModule loadMib(String fileName) throws Exception {
        try {
            String mibDir = getHomeDir() + "snmp" + File.separator + "mibs" + File.separator;
            String url = mibDir + fileName;
            File baseDir = new File(mibDir).getCanonicalFile();
            File mibFile = new File(url).getCanonicalFile();
            // Canonical paths resolve ".." and symbolic links, so a name like "../x" that lands
            // outside the mibs directory is refused before any load is tried.
            if (!mibFile.toPath().startsWith(baseDir.toPath())) {
                throw new IllegalArgumentException("Invalid mib file name: " + fileName);
            }
            // The module is loaded from the path as given, not from the canonical form checked
            // above.
            MibModule mod = mibOps.loadMibModule(url);
            if (mod == null) {
                logger.log(Level.INFO, "Unable to load mib file");
            }
            return mod;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while loading the mib file");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Every entry in the mibs directory is listed, with its file name used as both key and value.
     * A missing directory gives an empty "resultStr".
     */
    public JSONObject getMibList() throws Exception {
        JSONObject toReturn = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        try {
            JSONObject mibList = new JSONObject();
            String homeDir = getHomeDir() + "snmp" + File.separator + "mibs" + File.separator;
            File file = new File(homeDir);
            if (file.exists()) {
                String[] names = file.list();
                for (String name : names) {
                    mibList.put(name, name);
                }
            }
            toReturn.put("resultStr", mibList);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while getting the mib list");
            e.printStackTrace();
            toReturn.put("errorStr", bnd.getString("sdp.admin.snmp.mibbrowser.mibfile.list"));
        }
        return toReturn;
    }

    /**
     * Fills obj with one node and appends its children recursively. Only the first call (trCount
     * 0) writes the node's own fields. trCount is already 1 in every recursive call, so children
     * built by the loop are never rewritten.
     */
    private void getMIBNodeData(MibModule mod, MibNode node, JSONObject obj, int trCount)
            throws Exception {
        JSONArray childArray = new JSONArray();
        if (trCount == 0) {
            String syntax = "--";
            obj.put("text", node.getLabel());
            obj.put("Is scalar", node.isScalar());
            if (node.getSyntax() != null) {
                syntax = node.getSyntax().getDescription();
            }
            obj.put("syntax", syntax);
            obj.put("status", node.getStatus());
            obj.put("Description", node.getDescription());
            obj.put("Numbered OID", node.getNumberedOIDString());
            obj.put("Is table", node.isTable());
            if (!node.isTable()) {
                // checkNumeric is false only when the syntax description starts with
                // DisplayString.
                boolean checkNumeric = !syntax.startsWith("DisplayString");
                obj.put("checkNumeric", checkNumeric);
            }
            String[] imgStr = getIconSource(node);
            obj.put("icon", imgStr[1]);
            obj.put("nodeType", imgStr[0]);
            
            obj.put("children", childArray);
            trCount++;
        }
        Vector list = node.getChildList();
        for (int i = 0; i < list.size(); i++) {
            String syntax = "--";
            MibNode childNode = (MibNode) list.get(i);
            JSONObject childObj = new JSONObject();
            childObj.put("text", childNode.getLabel());
            childObj.put("Is scalar", childNode.isScalar());
            if (childNode.getSyntax() != null) {
                childObj.put("synatx", childNode.getSyntax().getDescription());
            }
            childObj.put("status", childNode.getStatus());
            childObj.put("Description", childNode.getDescription());
            childObj.put("Number OID", childNode.getNumberedOIDString());
            childObj.put("is table", childNode.isTable());
            String[] imgStr = getIconSource(childNode);
            childObj.put("icon", imgStr[1]);
            childObj.put("nodeType", imgStr[0]);
            if (!childNode.isTable()) {
                boolean checkNumeric = !syntax.startsWith("DisplayString");
                childObj.put("checkNumeric", checkNumeric);
            }
            // The "children" key is added only when there are child nodes, so leaves carry no
            // empty array.
            if (childNode.getChildList() != null && !childNode.getChildList().isEmpty()) {
                childObj.put("children", new JSONArray());
            }
            // A child that the module cannot find by its label is left out of the tree, and so is
            // its whole subtree. trCount becomes 1 but is not used again in this loop.
            if (mod.getMibNodeByName(childNode.getLabel()) == null) {
                trCount = 1;
            } else {
                ((JSONArray) obj.get("children")).put(childObj);
                getMIBNodeData(mod, childNode, childObj, trCount);
            }
        }
    }

    /**
     * Returns {node type, image path}. The checks run in order, so an imported leaf is shown as
     * EXT_INDEX even if its parent also lists it as an index.
     */
    public String[] getIconSource(MibNode x) {
        String[] toRet = new String[2];
        if (x.isLeaf()) {
            MibNode y = x.getParent();
            Vector v = new Vector();
            // A leaf is marked INDEX when its parent's index names contain its label.
            v = y.getIndexNames();
            if (x.isImportedNode()) {
                toRet[0] = "EXT_INDEX";
                toRet[1] = getTreeIcons().getProperty("EXT_INDEX_IMAGE");
            } else if ((v != null) && (v.contains(x.getLabel()))) {
                toRet[0] = "INDEX";
                toRet[1] = getTreeIcons().getProperty("INDEX_IMAGE");
            } else if (x.isWriteable()) {
                toRet[0] = "LEAF";
                toRet[1] = getTreeIcons().getProperty("LEAF_IMAGE");
            } else if (x.isReadable()) {
                toRet[0] = "RESTRICTED";
                toRet[1] = getTreeIcons().getProperty("RESTRICTED_IMAGE");
            } else {
                toRet[0] = "BACK";
                toRet[1] = getTreeIcons().getProperty("BACK_IMAGE");
            }
        } else if (x.isTable()) {
            toRet[0] = "TABLE";
            toRet[1] = getTreeIcons().getProperty("TABLE_IMAGE");
        } else if (x.isTableEntry()) {
            toRet[0] = "ENTRY";
            toRet[1] = getTreeIcons().getProperty("ENTRY_IMAGE");
        } else {
            // A node that is neither a leaf, a table nor an entry is a folder if it has children,
            // otherwise a dot.
            Vector v = x.getChildList();
            if ((v != null) && (v.size() > 0)) {
                toRet[0] = "FOLDER_CLOSED";
                toRet[1] = getTreeIcons().getProperty("FOLDER_CLOSED_IMAGE");
            } else {
                toRet[0] = "DOT";
                toRet[1] = getTreeIcons().getProperty("DOT_IMAGE");
            }
        }
        return toRet;
    }

    /**
     * Builds a new Properties on every call. Keys must match the "..._IMAGE" names used in
     * getIconSource.
     */
    public Properties getTreeIcons() {
        Properties treeImages = new Properties();
        String imgDir = "/images/";
        treeImages.put("DOT_IMAGE", imgDir + "mib_directory.gif");
        treeImages.put("BACK_IMAGE", imgDir + "goback.png");
        treeImages.put("FOLDER_CLOSED_IMAGE", imgDir + "folder_1.gif");
        treeImages.put("EXT_INDEX_IMAGE", imgDir + "mib_extkey.gif");
        treeImages.put("INDEX_IMAGE", imgDir + "mib_key.gif");
        treeImages.put("LEAF_IMAGE", imgDir + "mib_node.gif");
        treeImages.put("RESTRICTED_IMAGE", imgDir + "mib_Nonode.gif");
        treeImages.put("TABLE_IMAGE", imgDir + "mib_table.gif");
        treeImages.put("ENTRY_IMAGE", imgDir + "mib_entry.gif");
        treeImages.put("TRAP_LIST_IMAGE", imgDir + "mib_trap.gif");
        treeImages.put("TC_LIST_IMAGE", imgDir + "mib_textcon.gif");

        return treeImages;
    }

    /**
     * Result order is the node tree, then textual conventions, then traps. Each part is left out
     * when it is empty or null.
     */
    public JSONArray getJSONObjectForMIB(String fileName) throws Exception {
        JSONObject toReturn = new JSONObject();
        MibModule mod = null;
        int trCount = 0;
        JSONObject parentJson = new JSONObject();
        JSONObject tcJSON = new JSONObject();
        JSONObject trapJson = new JSONObject();
        mod = loadMib(fileName);
        // Every root node is written into the same parentJson with trCount 0.
        Enumeration enumer2 = mod.getRootNodes().elements();
        while (enumer2.hasMoreElements()) {
            MibNode node = (MibNode) enumer2.nextElement();
            getMIBNodeData(mod, node, parentJson, trCount);
        }
        tcJSON = getAllTCChildren(mod);
        trapJson = getAllTrapChildren(mod);
        JSONArray jArray = new JSONArray();
        if (parentJson != null && parentJson.length() > 0) {
            jArray.put(parentJson);
        }
        if (tcJSON != null) {
            jArray.put(tcJSON);
        }
        if (trapJson != null) {
            jArray.put(trapJson);
        }
        return jArray;
    }

    /**
     * Returns null when the module defines no textual conventions, so the caller can skip the
     * group. Missing fields show as "--", and a missing name shows as an empty text.
     */
    private JSONObject getAllTCChildren(MibModule mod)
            throws Exception {
        JSONArray jArray = new JSONArray();
        JSONObject toReturn = new JSONObject();
        Enumeration en = mod.getDefinedTCs();

        while (en.hasMoreElements()) {
            MibTC node = (MibTC) en.nextElement();
            String syntax = "--";
            String status = "--";
            String description = "--";
            String text = "";

            if (node.getSyntax() != null) {
                syntax = node.getSyntax().toString();
            }
            if (node.getStatus() != null) {
                status = node.getStatus();
            }
            if (node.getTCDescription() != null) {
                description = node.getTCDescription();
            }
            if (node.getName() != null) {
                text = node.getName();
            }
            JSONObject jObj = new JSONObject();
            jObj.put("text", text);
            jObj.put("Syntax", syntax);
            jObj.put("Status", status);
            jObj.put("Description", description);
            jObj.put("ObjectID", "--");
            jObj.put("icon", "/images/spacer.gif");
            jArray.put(jObj);
        }
        if (jArray != null && jArray.length() != 0) {
            toReturn.put("text", "TEXTUALCONVENTION");
            toReturn.put("children", jArray);
            toReturn.put("icon", "icon-textualconvention");
        } else {
            toReturn = null;
        }
        
        return toReturn;
    }

    /**
     * Returns null when the module defines no traps. The enterprise string is shown under
     * "Syntax", and "Status" is always "--".
     */
    private JSONObject getAllTrapChildren(MibModule mod)
            throws Exception {
        JSONArray jArray = new JSONArray();
        JSONObject toReturn = new JSONObject();
        Enumeration en = mod.getDefinedTraps();
        while (en.hasMoreElements()) {
            MibTrap node = (MibTrap) en.nextElement();
            String syntax = "--";
            String status = "--";
            String description = "--";
            String text = "";
            if (node.getEnterpriseString() != null) {
                syntax = node.getEnterpriseString();
            }
            if (node.getDescription() != null) {
                description = node.getDescription();
            }
            if (node.getName() != null) {
                text = node.getName();
            }
            JSONObject jObj = new JSONObject();
            jObj.put("text", text);
            jObj.put("Syntax", syntax);
            jObj.put("Status", status);
            jObj.put("Description", description);
            jObj.put("icon", "/images/spacer.gif");
            jArray.put(jObj);
        }
        if (jArray != null && jArray.length() != 0) {
            toReturn.put("text", "TRAP");
            toReturn.put("children", jArray);
            toReturn.put("icon", "icon-trap");
        } else {
            toReturn = null;
        }

        return toReturn;
    }
}
