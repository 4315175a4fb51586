/*
 * Moves asset scan data between a remote server and the central server. On the sending side,
 * workstations, VM links, network devices and users are read from the database in fixed-size
 * batches. Each batch is written as XML, with JSON for device additional fields, into one
 * timestamped scandata folder, which is then zipped together with buildInfo.xml. On the receiving
 * side, the zip's entry paths are checked, the zip is unpacked, the build range is checked, and
 * every record is fed to the scan handlers or the user API while failures are counted. The
 * remaining methods build proxy- and trust-aware HTTP(S) connections to the central server to list
 * sites, test settings, fetch SNMP sync data and upload the zip. Every export step rebuilds the
 * folder path from the caller's cTime, and so does every import step, so all steps of one run must
 * receive the same time value.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.tools.update.installer.JarCompressor;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import org.json.JSONObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.util.DistributedScanLoggerAction;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.update.installer.JarExtractor;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.ScanDataAPIHandler;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import java.util.StringTokenizer;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.CiscoIPPhoneAuditUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import java.util.Arrays;
import java.util.HashSet;
import org.json.JSONArray;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.setup.util.SDPTrustManager;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import org.w3c.dom.Document;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Singleton holder for the export, import and central-server calls. Instances come only from
 * getInstance, because the private constructor is also what assigns the static logger that every
 * method here writes to.
 */
public class ExportImportUtil {
    /**
     * The one shared instance. It stays null until the first getInstance call whose construction
     * succeeds, so a constructor that throws leaves it null and the next call tries again.
     */
    private static ExportImportUtil util = null;
    private DBUtilities dbUtils;
    private String baseTable = "SystemInfo";
    private String idColumn = "WORKSTATIONID";
    /**
     * Used for reads and writes against this server's stored data during import: looking up sites,
     * software, hotfixes, domains and departments by name, and adding new hotfix and domain rows.
     */
    private ResourcesUtil persistenceRemote;
    /**
     * Static, but set in the private constructor, so it is null until getInstance has built the
     * instance once.
     */
    private static Logger logger;

    /**
     * Parser features passed to every Xml2DoConverter.transform in the import methods. They turn
     * off external general and parameter entities, so parsing an extracted scandata file never
     * loads content named by entity declarations inside it.
     */
    private static final Properties SECURITY_PROPERTIES = new Properties() {{
        put("http://xml.org/sax/features/external-general-entities",false);
        put("http://xml.org/sax/features/external-parameter-entities",false);
    }};


    /**
     * Sets the logger before init, so a failure inside init can still be logged by callers that
     * hold the class's logger.
     */
    private ExportImportUtil() throws Exception {
        logger = Logger.getLogger(ExportImportUtil.class.getName());
        init();
    }

    /**
     * Caches the singleton utilities used for storage calls; persistenceRemote is the one that the
     * import methods use directly.
     */
    private void init() throws Exception {
        persistenceRemote = ResourcesUtil.getInstance();
        dbUtils = DBUtilities.getInstance();
    }

    /**
     * Synchronized so that two threads making the first call at the same moment build a single
     * instance. Later calls return the cached object without building anything.
     */
    public static synchronized ExportImportUtil getInstance() throws Exception {
        if (util == null) {
            util = new ExportImportUtil();
        }
        return util;
    }

    /**
     * Hostname verifier installed on HTTPS connections that use a custom trust store (see
     * getHttpConnection). It is an inner, non-static class, so every instance belongs to the
     * singleton. Its verify method accepts a host only when the JVM's default verifier, captured
     * at construction, accepts it. When there was no default verifier, it rejects every host.
     */
    public class TrustAllHostNameVerifier implements HostnameVerifier {
        // verifier that was the default when this instance was created
        private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return defaultVerifier != null && defaultVerifier.verify(hostname, session);
        }
    }

    /*
     * Export Devices
     */
    public String exportDevices() throws Exception {
        // A single timestamp names both the folder and the zip. Each export step rebuilds the
        // folder path from it using the same pattern, so all four calls below must receive this
        // exact value. The pattern has minute resolution, so two exports started in the same
        // minute share one folder name and one zip name.
        long currentTime = System.currentTimeMillis();
        String dateTime = DateTime.longdateToString(currentTime, "yyyy_MM_dd_HH_mm"); //NO I18N
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport"; //NO I18N
        // Creates the exportimport folder the first time it is needed. mkdir creates only this
        // last level, so the root directory returned by SDDataManager must already exist.
        if (!new File(exportDir).exists()) {
            new File(exportDir).mkdir();
        }
        // The folder is named scandata_yyyy_MM_dd_HH_mm. exportWorkstations,
        // exportVMRelationships, exportNetworkDevices and exportUsers each recompute this same
        // path from cTime, and none of them creates it, so it has to be made here first.
        String directory = exportDir + File.separator + "scandata" + "_" + dateTime; //NO I18N
        File file = new File(directory);
        file.mkdir();

        // buildInfo.xml goes into the folder first. On import, getBuildNumber reads the number
        // attribute of its BUILD element and checkBuildCompatabilityForImport compares that number
        // with the central range, so an archive without this file cannot pass import.
        copyFile(directory + File.separator + "buildInfo.xml", SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "buildInfo.xml");

        // Each step writes its own file names into the shared folder. exportWorkstations also
        // writes scandata_domainInfo.xml, which importDomains and importWorkstations read before
        // any device. exportVMRelationships writes the file that importWorkstations uses to name
        // virtual machines.
        exportWorkstations(currentTime);
        exportVMRelationships(currentTime);
        exportNetworkDevices(currentTime);
        exportUsers(currentTime);

        // The local host name becomes the last part of the zip name, so the central side can tell
        // which server an archive came from.
        InetAddress ipAddress = InetAddress.getLocalHost();
        String nodeName = ipAddress.getCanonicalHostName();
        // A canonical name may end in a dot when it is fully qualified. For example, "node1.corp."
        // is trimmed to "node1.corp" so the zip name carries no stray dot.
        if (nodeName.endsWith(".")) //NO I18N
        {
            nodeName = nodeName.substring(0, nodeName.length() - 1);
        }
        // The name takes the form scandata_<time>_<host>. It passes through
        // removeDirectoryTraversalChars before ".zip" is appended. The returned name is relative
        // to the exportimport folder, which is where sendDataToServer looks for the file.
        String zipFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars("scandata" + "_" + dateTime + "_" + nodeName) + ".zip";//NO I18N
        // The whole scandata folder is compressed into a zip beside it in exportimport. The
        // uncompressed folder is left on disk afterwards.
        JarCompressor.compress(new File(directory), new File(exportDir + File.separator + zipFileName));
        // The logged duration covers the copy, all four exports and the compression.
        logger.log(Level.INFO, "Time taken to export devices {0}", new Object[]{(System.currentTimeMillis() - currentTime)});
        return zipFileName;
    }

    /**
     * Copies sourceFile to destinationFile, replacing it; the callers name the target first.
     */
    private void copyFile(String destinationFile, String sourceFile) throws Exception {
        // Both paths are built by the callers. REPLACE_EXISTING lets a second export in the same
        // minute overwrite the earlier buildInfo.xml instead of failing.
        Files.copy(new File(sourceFile).toPath(), new File(destinationFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Removes from every string value the characters XML 1.0 cannot carry (control characters
     * other than tab, line feed and carriage return, lone surrogates, U+FFFE and U+FFFF), so that
     * the written file parses on import. The rows are changed in place.
     */
    private DataObject removeAllUnwantedCharacters(DataObject dataObject) throws Exception {
        // Every table present in the DataObject is walked, so one call cleans every table merged
        // into the batch, whichever queries filled it.
        for (Object tableName : dataObject.getTableNames()) {
            Iterator rows = dataObject.getRows((String) tableName);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    if (value instanceof String) {
                        String cleaned = ((String) value).replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "");
                        // Only values that actually changed are written back, so rows holding
                        // clean text are not touched by set.
                        if (!cleaned.equals(value)) {
                            row.set((String) column, cleaned);
                        }
                    }
                }
            }
        }
        // The same object is returned, so callers may either reassign it or ignore the result.
        return dataObject;
    }

    /**
     * Writes the IT asset product types to ProductTypes.xml in the export folder: ComponentType
     * rows whose resource type is Asset and whose category is IT, together with their ResourceType
     * and ResourceCategory rows. The folder path is rebuilt from cTime exactly as exportDevices
     * built it.
     */
    private void exportITAssetProductTypes(Long cTime) throws Exception {
        String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm"); //NO I18N
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport"; //NO I18N
        String directory = exportDir + File.separator + "scandata" + "_" + dateTime; //NO I18N
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType")); //NO I18N
        String[] resourceTypeId = {"RESOURCETYPEID"};
        // Both joins are LEFT joins, but the criteria below filter on columns of the joined
        // tables, so only types that have both a matching type row and a matching category row are
        // written.
        Join resourceTypeJoin = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, Join.LEFT_JOIN);
        sqImpl.addJoin(resourceTypeJoin);
        String[] resourceCategoryId = {"RESOURCECATEGORYID"};
        Join resourceCategoryJoin = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, Join.LEFT_JOIN);
        sqImpl.addJoin(resourceCategoryJoin);
        String[] componentTypeId = {"COMPONENTTYPEID"};

        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));

        Criteria criteria = new Criteria(new Column("ResourceType", "TYPE"), "Asset", QueryConstants.EQUAL); //NO I18N
        criteria = criteria.and(new Criteria(new Column("ResourceCategory", "CATEGORY"), "IT", QueryConstants.EQUAL));//NO I18N

        sqImpl.setCriteria(criteria);

        DataObject componentTypeDO = DataAccessUtil.getInstance().get(sqImpl);
        // Control characters in type names would make the XML unreadable on import, so they are
        // stripped before writing.
        componentTypeDO = removeAllUnwantedCharacters(componentTypeDO);
        Do2XmlConverter.transform(componentTypeDO, new FileOutputStream(directory + File.separator + "ProductTypes.xml"), "scandata", false, null, true, "UTF-8");
    }

    /**
     * Exports every IT asset type except computers, one call to exportEachNetworkDevices per type.
     * Before each call it works out which extra tables hold that type's data: one fixed asset
     * table, or a group of tables, chosen from the type's ancestry, plus every table the
     * ProductTypeToSnmpMapping rows list for the type or its ancestors.
     */
    public void exportNetworkDevices(Long cTime) throws Exception {
        // The whole mapping table is read once, then filtered in memory for each type inside the
        // loop, which avoids one database query per type.
        DataObject productTypeSnmpMappingDO = DataAccessUtil.getInstance().get("ProductTypeToSnmpMapping", (Criteria) null); //NO I18N
        // The built-in type ids are looked up by internal name (second argument true). A type
        // whose ancestry contains one of these ids gets that id's fixed table. Any id that is not
        // found stays null and then matches nothing.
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
        Long componentTypeIdCisIpPhone = AssetUtil.getInstance().getComponentTypeId("Cisco IP Phone", true);
        Long componentTypeIdIpPhone = AssetUtil.getInstance().getComponentTypeId("IP Phone", true);
        Long componentTypeIdMDM = AssetUtil.getInstance().getComponentTypeId("Mobile Device", true);

        // Lists only the id and name of each IT asset type. Each device's full data is read later,
        // per batch, in exportEachNetworkDevices.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType")); //NO I18N
        Join cTypeJoin = new Join("ComponentType", "EntityDefinition", new String[]{"COMPONENTTYPEID"}, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(cTypeJoin);

        Join resourceTypeJoin = new Join("ComponentType", "ResourceType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(resourceTypeJoin);

        Join resourceCategoryJoin = new Join("ComponentType", "ResourceCategory", new String[]{"RESOURCECATEGORYID"}, new String[]{"RESOURCECATEGORYID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(resourceCategoryJoin);

        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));

        Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", QueryConstants.EQUAL); //NO I18N
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"), "IT", QueryConstants.EQUAL));//NO I18N

        // The computer type id is fetched so that it and its custom children can be excluded. The
        // id is added to its own child list, so the NOT_IN list below covers both the computer
        // type and everything derived from it.
        Long comTypeId = AssetUtil.getInstance().getComponentTypeId("Computer", true);
        ArrayList<Long> computerChilds = CustomModuleUtil.getChildModules(comTypeId);
        computerChilds.add(comTypeId);

        // computers and their child types are left out
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), computerChilds.toArray(), QueryConstants.NOT_IN)); //NO I18N
        sqImpl.setCriteria(criteria);

        // One row per remaining IT asset type, including custom types defined under the built-in
        // ones.
        DataObject cTypesDO = DataAccessUtil.getInstance().get(sqImpl);


        // With no types left after the filter, nothing is exported and no network-device files are
        // written.
        if (cTypesDO.containsTable("ComponentType")) //NO I18N
        {
            // Maps AssetAdditionalFields column names to their API names. exportEachNetworkDevices
            // uses it to rename every additional-field value in the JSON it writes.
            HashMap<String, String> udfApinameMap = ScanUtil.getInstance().getAssetAdditionalfieldMapping();
            Iterator cTypeRows = cTypesDO.getRows("ComponentType"); //NO I18N
            while (cTypeRows.hasNext()) {
                Row cTypeRow = (Row) cTypeRows.next();
                String cType = (String) cTypeRow.get("COMPONENTTYPENAME"); //NO I18N
                Long cTypeId = (Long) cTypeRow.get("COMPONENTTYPEID");
                // The type plus all its ancestors, so a custom type derived from Printer is
                // treated as a printer. The list is extended in place with the type's own id
                // before the chain below checks it.
                List<Long> parentCts = CustomModuleUtil.getParentModules(cTypeId);
                parentCts.add(cTypeId);
                List<String> tableNames = new ArrayList<>();



                // The chain runs in order and only the first match adds tables. Both IP phone
                // variants add IPPhoneAsset. Mobile devices add five tables, listed with
                // MobileAppInfo before MobileApplications because the latter is joined through the
                // former. A type that matches none gets only its SNMP mapping tables.
                if (parentCts.contains(componentTypeIdPrinter)) {
                    tableNames.add("PrinterAsset");
                }
                else if (parentCts.contains(componentTypeIdSwitch)) {
                    tableNames.add("SwitchAsset");
                }
                else if (parentCts.contains(componentTypeIdRouter)) {
                    tableNames.add("RouterAsset");
                }
                else if (parentCts.contains(componentTypeIdFirewall)) {
                    tableNames.add("FirewallAsset");
                }
                else if (parentCts.contains(componentTypeIdVideoencoder)) {
                    tableNames.add("VideoEncoderAsset");
                }
                else if (parentCts.contains(componentTypeIdIps)) {
                    tableNames.add("IPSAsset");
                }
                else if (parentCts.contains(componentTypeIdNtp)) {
                    tableNames.add("NTPAsset");
                }
                else if (parentCts.contains(componentTypeIdRack)) {
                    tableNames.add("RackAsset");
                }
                else if (parentCts.contains(componentTypeIdUps)) {
                    tableNames.add("UPSAsset");
                }
                else if (parentCts.contains(componentTypeIdStoragedevice)) {
                   tableNames.add("StorageDeviceAsset");
                }
                else if (parentCts.contains(componentTypeIdRoomsensor)) {
                   tableNames.add("RoomSensorAsset");
                }
                else if(parentCts.contains(componentTypeIdCisIpPhone)){
                    tableNames.add("CiscoIPPhoneAsset");
                    tableNames.add("IPPhoneAsset");
                }
                else if(parentCts.contains(componentTypeIdIpPhone)){
                    tableNames.add("IPPhoneAsset");
                }
                else if( parentCts.contains(componentTypeIdMDM)) {
                    tableNames.add("MobileDevices");
                    tableNames.add("MobileNetworkInfo");
                    tableNames.add("MobileCertificatesInfo");
                    tableNames.add("MobileAppInfo");
                    tableNames.add("MobileApplications");
                }

                // Every mapping row whose COMPONENTTYPEID is the type or any ancestor adds its
                // TABLENAME. As a result, a child type also exports the SNMP tables defined for
                // its parent types.
                if (cTypeId != null) {
                    Criteria snmpMappingCriteria = new Criteria(Column.getColumn("ProductTypeToSnmpMapping", "COMPONENTTYPEID"), parentCts.toArray(), QueryConstants.IN); //NO I18N
                    Iterator snmpMappingRows = productTypeSnmpMappingDO.getRows("ProductTypeToSnmpMapping", snmpMappingCriteria); //NO I18N
                    while (snmpMappingRows.hasNext()) {
                        Row snmpMappingRow = (Row) snmpMappingRows.next();
                        String tableName = (String) snmpMappingRow.get("TABLENAME");
                        tableNames.add(tableName);

                    }
                }
                // Called for every type, even one with no resources. In that case
                // exportEachNetworkDevices finds no Resources rows and writes no file.
                exportEachNetworkDevices(tableNames, cTypeId, cTime, cType, udfApinameMap);
            }
        }
    }
    
    /**
     * Exports every Resources row whose ENTITY_ID equals the type id, in batches of 25. Each batch
     * is one query joining the base tables with the given extra tables, and it is written to
     * scandata_networkdevices_<typeId>_<lastResourceId>.xml. When any resource in the batch has
     * additional fields, a matching
     * scandata_networkdevices_additionalfield_<typeId>_<lastResourceId>.json is written beside it.
     */
    private void exportEachNetworkDevices(List tableNames, Long cTypeId, Long cTime, String cType, HashMap<String, String> udfApinameMap) throws Exception {
        logger.log(Level.INFO, "ciType {0}", new Object[]{cType});
        // Rebuilds the export folder path from cTime using the same pattern as exportDevices. The
        // folder must already exist, since nothing here creates it.
        String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm"); //NO I18N
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport"; //NO I18N
        String directory = exportDir + File.separator + "scandata" + "_" + dateTime; //NO I18N

        // Exact type match only. Child types are not included here, because exportNetworkDevices
        // makes a separate call for each of them.
        Criteria ctCri = new Criteria(Column.getColumn("Resources", "ENTITY_ID"), cTypeId, QueryConstants.EQUAL);//NO I18N
        DataObject networkDeviceDO = DataAccessUtil.getInstance().get("Resources", ctCri); //NO I18N
        if(networkDeviceDO.containsTable("Resources")) //NO I18N
        {
            // The total is used to spot the last resource, so that a final batch smaller than 25
            // is still exported.
            int totalRowsCount = networkDeviceDO.size("Resources"); //NO I18N
            int totalCount = 0;
            int count = 0;
            // Holds the ids of one batch and is replaced with a fresh array after each export. For
            // example, 60 resources give batches ending at the 25th, 50th and 60th resource. In
            // the third batch, slots 10 to 24 remain null inside the IN list.
            Long[] wsIdArray = new Long[25];
            Iterator routerRows = networkDeviceDO.getRows("Resources"); //NO I18N
            while (routerRows.hasNext()) {
                Row routerRow = (Row) routerRows.next();
                Long routerciId = routerRow.getLong("RESOURCEID");
                // count is reset to 0 as soon as it reaches 25, so this guard always holds when it
                // is reached.
                if (count < 25) {
                    wsIdArray[count] = routerciId;
                }
                count++;
                totalCount++;

                // resources are exported in batches of 25, the last batch may be smaller
                if (count == 25 || totalCount == totalRowsCount) {

						// One query per batch: Resources left-joined to ComponentDefinition,
						// NetworkInfo, ComponentType and AssetAdditionalFields, plus the type's
						// extra tables. A device with no row in one of these tables is therefore
						// still exported.
						SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources")); //NO I18N

						Join compDefJoin = new Join("Resources", "ComponentDefinition", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, Join.LEFT_JOIN); //NO I18N
						sqImpl.addJoin(compDefJoin);
						// NetworkInfo stores the device id in WORKSTATIONID, so it is matched to
						// Resources.RESOURCEID. importNetworkDevices reads it back with the same
						// key.
						Join networkInfoJoin = new Join("Resources", "NetworkInfo", new String[] { "RESOURCEID" }, new String[] { "WORKSTATIONID" },
								Join.LEFT_JOIN);
						sqImpl.addJoin(networkInfoJoin);

						// ComponentType comes in through ComponentDefinition, so each file carries
						// the type row that importNetworkDevices uses to resolve the type on the
						// central side.
						Join compTypeJoin = new Join("ComponentDefinition", "ComponentType", new String[] { "COMPONENTTYPEID" }, //NO I18N
								new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN); //NO I18N
						sqImpl.addJoin(compTypeJoin);

						Join udfJoin = new Join("Resources", "AssetAdditionalFields", new String[] { "RESOURCEID" }, //NO I18N
								new String[] { "RESOURCEID" }, Join.LEFT_JOIN); //NO I18N
						sqImpl.addJoin(udfJoin);

						sqImpl.addSelectColumn(Column.getColumn("Resources", "*")); //NO I18N
						sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*")); //NO I18N
						sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*")); //NO I18N
						sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "*")); //NO I18N
						sqImpl.addSelectColumn(Column.getColumn("AssetAdditionalFields", "*")); //NO I18N

						// Extra tables join on RESOURCEID, except MobileApplications, which joins
						// to MobileAppInfo on APPID. MobileAppInfo comes earlier in the list, so
						// that join's source table is already part of the query when
						// MobileApplications is added.
						if (tableNames.size() > 0) {

							for (int i = 0; i < tableNames.size(); i++) {
								String tableName = (String) tableNames.get(i);

								Join snmpCIJoin = null;
								if (tableName.equals("MobileApplications")) {
									snmpCIJoin = new Join("MobileAppInfo", tableName, new String[] { "APPID" }, new String[] { "APPID" },
											Join.LEFT_JOIN);
								}
								else {
									snmpCIJoin = new Join("Resources", tableName, new String[] { "RESOURCEID" }, //NO I18N
											new String[] { "RESOURCEID" }, Join.LEFT_JOIN); //NO I18N
								}

								sqImpl.addJoin(snmpCIJoin);
								sqImpl.addSelectColumn(Column.getColumn(tableName, "*")); //NO I18N
							}
						}

						// Limits the query to this batch's ids; the unused slots hold null.
						Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsIdArray, QueryConstants.IN); //NO I18N
						sqImpl.setCriteria(criteria);

						DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);

						// Strips characters that XML 1.0 cannot carry before writing, so the file
						// can be parsed by Xml2DoConverter on import.
						scanDO = removeAllUnwantedCharacters(scanDO);
						// Spaces are replaced only in the name used by the log line below. The
						// file name uses the numeric type id.
						if (cType.indexOf(" ") != -1) {
							cType = cType.replace(" ", "_");
						}

						logger.log(Level.INFO, "directory " + directory + File.separator + "scandata" + "_" + cTypeId + "_" + routerciId + ".xml"); //NO I18N
						logger.log(Level.INFO, "element name scandata_" + cType + "_" + routerciId); //NO I18N
						scanDO = removeAllUnwantedCharacters(scanDO);
						// For example, type 12 with last resource 345 writes
						// scandata_networkdevices_12_345.xml. importNetworkDevices takes "12_345"
						// from this name to find the additional-field JSON with the same suffix.
						Do2XmlConverter.transform(scanDO,
								new FileOutputStream(
										directory + File.separator + "scandata_networkdevices_" + cTypeId + "_" + routerciId + ".xml"),
								"scandata", true, null, true, "UTF-8"); //NO I18N

						// JSON keyed by resource id as a string. Each value maps the field's API
						// name to the column value, and the RESOURCEID column itself is left out.
						// For example, {"345": {"<api name>": "value"}}.
						JSONObject udfList = new JSONObject();
						Iterator<Row> udfRows = scanDO.getRows("AssetAdditionalFields"); //NO I18N
						while (udfRows.hasNext()) {
							Row udfRow = udfRows.next();

							// getJsonForRow skips null columns, so only fields that hold a value
							// are carried over.
							JSONObject rowJson = getJsonForRow(udfRow);
							JSONObject udfJson = new JSONObject();
							Set columnList = rowJson.keySet();
							// Removing from the key set also drops RESOURCEID from rowJson, so it
							// is not written as a field.
							columnList.remove("RESOURCEID"); //NO I18N

							for (Object columnName : columnList) {
								// optString writes every value as text, so a number such as 5
								// reaches the JSON as "5".
								udfJson.put(udfApinameMap.get((String) columnName), rowJson.optString((String) columnName));
							}

							udfList.put(String.valueOf(udfRow.get("RESOURCEID")), udfJson); //NO I18N
						}

						// The JSON file is written only when at least one additional-field row
						// exists. importNetworkDevices checks whether the file exists before
						// reading it.
						if (udfList != null && !udfList.isEmpty()) {
							FileWriter fw = null;
							BufferedWriter bw = null;

							try {
								fw = new FileWriter(directory + File.separator + "scandata_networkdevices_additionalfield_"
										+ cTypeId + "_" + routerciId + ".json");
								bw = new BufferedWriter(fw);

								// The whole object is written as one line of text, which
								// APIFrameworkUtil.getJSONObjectFromFile later reads back.
								bw.write(udfList.toString());
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
							finally {
								if (bw != null) {
									bw.close();
								}
							}
						}

						// Starts the next batch with an empty array, so ids from this batch never
						// carry over into the next one.
						count = 0;
						wsIdArray = new Long[25];
					}
                }
        }
    }

    /**
     * Writes scandata_domainInfo.xml, then exports every SystemInfo workstation in batches of 25.
     * For each batch, a number of queries with the same IN criteria are merged into one
     * DataObject, which is written to scandata_workstation_<lastId>.xml. cTime must be the value
     * exportDevices used to create the folder.
     */
    public void exportWorkstations(Long cTime) throws Exception {
        logger.log(Level.INFO, "exportWorkstations called");
        // This local start time is used only for the duration logged at the end. File names use
        // cTime.
        long currentTime = System.currentTimeMillis();
        String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        // Domains together with their AD organizational units and OU relations. addDomainInfo
        // reads these three tables back from the domain file on import.
        SelectQueryImpl sqImpl_domain = new SelectQueryImpl(Table.getTable("DomainInfo"));
        String dId[] = {"DOMAINID"};
        Join dJoin = new Join("DomainInfo","ADOrganizationalUnits",dId, dId, Join.LEFT_JOIN);
        sqImpl_domain.addJoin(dJoin);
        String ouId[] = {"OUID"};
        Join adOUJoin = new Join("ADOrganizationalUnits","ADOUsRelationInfo",ouId, ouId, Join.LEFT_JOIN);
        sqImpl_domain.addJoin(adOUJoin);
        sqImpl_domain.addSelectColumn(Column.getColumn("DomainInfo", "*"));
        sqImpl_domain.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "*"));
        sqImpl_domain.addSelectColumn(Column.getColumn("ADOUsRelationInfo", "*"));
        DataObject domainDO = DataAccessUtil.getInstance().get(sqImpl_domain);
        // A CentralServerSettings row with a site name is merged into the domain file.
        // importDomains reads its SITENAME and matches it against organization names on the
        // central server to choose the site.
        Criteria serverConfigCriteria = new Criteria(new Column("CentralServerSettings", "SITENAME"), null, QueryConstants.NOT_EQUAL);
        DataObject serverConfigDO = DataAccessUtil.getInstance().get("CentralServerSettings",serverConfigCriteria);
        if(!serverConfigDO.isEmpty()){
            domainDO.merge(serverConfigDO);
        }
        // No file is written when there are no domains and no site settings. The import side then
        // treats the domain step as empty.
        if(!domainDO.isEmpty()){
            domainDO = this.removeAllUnwantedCharacters(domainDO);
            Do2XmlConverter.transform(domainDO, new FileOutputStream(directory + File.separator + "scandata_domainInfo.xml"),"scandata_domainInfo",false,null,true, "UTF-8");
        }
        // All workstations are loaded at once, but only their ids are used. The full data for each
        // batch is re-queried below.
        DataObject systemInfoDO = DataAccessUtil.getInstance().get("SystemInfo", (Criteria) null);
        if(systemInfoDO.containsTable("SystemInfo")){
            int totalRowsCount = systemInfoDO.size("SystemInfo");
            int totalCount = 0;
            int count = 0;
            // Ids of the current batch, replaced after each export. For example, 30 workstations
            // give batches of 25 and 5, and the second batch leaves 20 null slots.
            Long wsIdArray[] = new Long[25];
            Iterator systemInfoRows = systemInfoDO.getRows("SystemInfo");
            while(systemInfoRows.hasNext()){
                Row systemInfoRow = (Row) systemInfoRows.next();
                Long wsId = (Long) systemInfoRow.get("WORKSTATIONID");
                if(count < 25){
                    wsIdArray[count] = wsId;
                }
                count++;totalCount++;
                // Workstations are exported in batches of 25, plus a final partial batch
                if(count==25||totalCount==totalRowsCount){
                    // First of several queries sharing the same IN criteria. Each starts from
                    // SystemInfo with LEFT joins, so workstations that have no rows in a joined
                    // table stay in the result, and merge collects everything into scanDO.
                    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    String workstationId[] = {"WORKSTATIONID"};
                    Join join = new Join("SystemInfo","SystemInfoDomain",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(join);
                    String domainId[] = {"DOMAINID"};
                    Join domainJoin = new Join("SystemInfoDomain","DomainInfo",domainId, domainId, Join.LEFT_JOIN);
                    sqImpl.addJoin(domainJoin);
                    String resourceId[] = {"RESOURCEID"};
                    // A workstation's Resources row shares its id, which is why WORKSTATIONID is
                    // joined to RESOURCEID. importWorkstations relies on this when it looks up the
                    // Resources row by RESOURCEID equal to the workstation id.
                    Join resourceJoin = new Join("SystemInfo","Resources",workstationId, resourceId, Join.LEFT_JOIN);
                    sqImpl.addJoin(resourceJoin);
                    String componentId[] = {"COMPONENTID"};
                    Join compDefJoin = new Join("Resources","ComponentDefinition",componentId, componentId, Join.LEFT_JOIN);
                    sqImpl.addJoin(compDefJoin);
                    String resourceStateId[] = {"RESOURCESTATEID"};
                    Join resourceStateJoin = new Join("Resources","ResourceState",resourceStateId, resourceStateId, Join.LEFT_JOIN);
                    sqImpl.addJoin(resourceStateJoin);
                    // The logged-on user rows are exported along with the core tables.
                    // importWorkstations itself reads LOGGEDUSER and LOGGEDONUSER from SystemInfo.
                    Join systemUserInfoJoin = new Join("SystemInfo","SystemUserInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(systemUserInfoJoin);
                    sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("ResourceState", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("DomainInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("SystemUserInfo", "*"));
                    // This criteria object is reused by every SystemInfo-based query below, so all
                    // of them cover exactly the same batch.
                    Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsIdArray,QueryConstants.IN);
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);
                    sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join memoryInfoJoin = new Join("SystemInfo","MemoryInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(memoryInfoJoin);
                    Join memoryModuleInfoJoin = new Join("SystemInfo","MemoryModuleInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(memoryModuleInfoJoin);
                    Join osInfoJoin = new Join("SystemInfo","OsInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(osInfoJoin);
                    Join osHotfixInfoJoin = new Join("SystemInfo","OsHotFixInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(osHotfixInfoJoin);
                    Join networkInfoJoin = new Join("SystemInfo","NetworkInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(networkInfoJoin);
                    sqImpl.addSelectColumn(Column.getColumn("MemoryInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("MemoryModuleInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("OsInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("OsHotFixInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
                    sqImpl.setCriteria(criteria);
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO_hw23 = DataAccessUtil.getInstance().get(sqImpl);
                    // merge adds the hardware rows into scanDO, so the single file written at the
                    // end holds every table of the batch.
                    scanDO.merge(scanDO_hw23);
                    
                    sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join processorInfoJoin = new Join("SystemInfo","ProcessorInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(processorInfoJoin);
                    Join motherboardInfoJoin = new Join("SystemInfo","MotherBoardInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(motherboardInfoJoin);
                    Join keyboardInfoJoin = new Join("SystemInfo","KeyboardInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(keyboardInfoJoin);
                    sqImpl.addSelectColumn(Column.getColumn("ProcessorInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("MotherBoardInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("KeyboardInfo", "*"));
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO_hw1 = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(scanDO_hw1);
                    
                    // Drive, hard disk and physical drive rows are queried straight from their own
                    // tables by WORKSTATIONID, with no SystemInfo join. Each therefore needs its
                    // own criteria on its own column.
                    Criteria driveCriteria = new Criteria(Column.getColumn("DriveInfo", "WORKSTATIONID"), wsIdArray,QueryConstants.IN);
                    sqImpl = new SelectQueryImpl(Table.getTable("DriveInfo"));
                    sqImpl.addSelectColumn(Column.getColumn("DriveInfo", "*"));
                    sqImpl.setCriteria(driveCriteria);
                    DataObject driveInfoDO = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(driveInfoDO);
                            
                    Criteria hdCriteria = new Criteria(Column.getColumn("HardDiskInfo", "WORKSTATIONID"), wsIdArray,QueryConstants.IN);
                    sqImpl = new SelectQueryImpl(Table.getTable("HardDiskInfo"));
                    sqImpl.addSelectColumn(Column.getColumn("HardDiskInfo", "*"));
                    sqImpl.setCriteria(hdCriteria);
                    DataObject hardDiskInfoDO = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(hardDiskInfoDO);
                    
                    Criteria pdCriteria = new Criteria(Column.getColumn("PhysicalDriveInfo", "WORKSTATIONID"), wsIdArray,QueryConstants.IN);
                    sqImpl = new SelectQueryImpl(Table.getTable("PhysicalDriveInfo"));
                    sqImpl.addSelectColumn(Column.getColumn("PhysicalDriveInfo", "*"));
                    sqImpl.setCriteria(pdCriteria);
                    DataObject physicalDriveDO = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(physicalDriveDO);
                    
                    sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join monitorInfoJoin = new Join("SystemInfo","MonitorInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(monitorInfoJoin);
                    Join mouseInfoJoin = new Join("SystemInfo","MouseInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(mouseInfoJoin);
                    Join networkDomainInfoJoin = new Join("SystemInfo","NetworkDomainInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(networkDomainInfoJoin);
                    Join networkDnsInfoJoin = new Join("SystemInfo","NetworkDnsInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(networkDnsInfoJoin);
                    Join printerInfoJoin = new Join("SystemInfo","PrinterInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(printerInfoJoin);
                    sqImpl.addSelectColumn(Column.getColumn("MonitorInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("MouseInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("NetworkDomainInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("NetworkDnsInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("PrinterInfo", "*"));
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO_hw2 = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(scanDO_hw2);
                    
                    sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join portInfoJoin = new Join("SystemInfo","PortInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(portInfoJoin);
                    Join multimediaInfoJoin = new Join("SystemInfo","MultiMediaInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(multimediaInfoJoin);
                    Join soundCardInfoJoin = new Join("SystemInfo","SoundCardInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(soundCardInfoJoin);
                    Join usbInfoJoin = new Join("SystemInfo","UsbInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(usbInfoJoin);
                    Join agentInfoJoin = new Join("SystemInfo","AgentInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(agentInfoJoin);
                    Join userAccountsJoin = new Join("SystemInfo","UsersAccountInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(userAccountsJoin);
                    Join vmHostsJoin = new Join("SystemInfo","VMHosts",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(vmHostsJoin);
                    // VMServerTypes is joined from VMHosts.SERVERTYPEID to its TYPEID.
                    // importWorkstations uses the same pair to read SERVERTYPE for a host.
                    String typeId[] = {"SERVERTYPEID"};
                    String serverTypeId[] = {"TYPEID"};
                    Join vmServerTypeJoin = new Join("VMHosts","VMServerTypes",typeId, serverTypeId, Join.LEFT_JOIN);
                    sqImpl.addJoin(vmServerTypeJoin);
                    // The exported VMInfo rows are those whose WORKSTATIONID is in the batch. On
                    // import, importWorkstations selects VMInfo rows by HOSTID and names each VM
                    // through scandata_vmrelationships.xml.
                    Join vmInfoJoin = new Join("SystemInfo","VMInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(vmInfoJoin);
                    sqImpl.addSelectColumn(Column.getColumn("PortInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("MultiMediaInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("SoundCardInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("UsbInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("AgentInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("UsersAccountInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("VMHosts", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("VMServerTypes", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("VMInfo", "*"));
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO_hw3 = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(scanDO_hw3);
                    
                    // AD organizational units and the discovery network of each workstation,
                    // joined through the SystemADOUInfo and SystemInfoNetwork link tables.
                    sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join systemADOUInfoJoin = new Join("SystemInfo","SystemADOUInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(systemADOUInfoJoin);
                    String ouid[] = {"OUID"};
                    Join ADOrgUnitsJoin = new Join("SystemADOUInfo","ADOrganizationalUnits",ouid, ouid, Join.LEFT_JOIN);
                    sqImpl.addJoin(ADOrgUnitsJoin);
                    Join systemInfoNetworkJoin = new Join("SystemInfo","SystemInfoNetwork",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl.addJoin(systemInfoNetworkJoin);
                    String networkId[] = {"NETWORKID"};
                    Join discoveryConfJoin = new Join("SystemInfoNetwork","DiscoveryConfiguration",networkId, networkId, Join.LEFT_JOIN);
                    sqImpl.addJoin(discoveryConfJoin);
                    sqImpl.addSelectColumn(Column.getColumn("SystemADOUInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("SystemInfoNetwork", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "*"));
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO_hw4 = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(scanDO_hw4);
                    
                    // Software and everything linked to it: the software list with its
                    // manufacturer, uninstalled software, usage metering with the user account it
                    // belongs to, and installation keys. importWorkstations looks up each of these
                    // tables by id, so leaving one out here drops that part of the data on import.
                    SelectQueryImpl sqImpl1 = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join softwareInfoJoin = new Join("SystemInfo","SoftwareInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl1.addJoin(softwareInfoJoin);
                    String softwareId[] = {"SOFTWAREID"};
                    Join softwareListJoin = new Join("SoftwareInfo","SoftwareList",softwareId, softwareId, Join.LEFT_JOIN);
                    sqImpl1.addJoin(softwareListJoin);
                    String swMfgIds[] = {"SWMANUFACTURERID"};
                    Join swMfg = new Join("SoftwareList","SoftwareManufacturer",swMfgIds, swMfgIds, Join.LEFT_JOIN);
                    sqImpl1.addJoin(swMfg);
                    Join unInsSoftwareInfoJoin = new Join("SystemInfo","UnInsSoftwareInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl1.addJoin(unInsSoftwareInfoJoin);
                    String softwareInfoId[] = {"SOFTWAREINFOID"};
                    // The same two-part id array serves as the key for both the source and target
                    // columns in each of these joins.
                    Join swMeteringDataJoin = new Join("SoftwareInfo","SWMeteringData",softwareInfoId, softwareInfoId, Join.LEFT_JOIN);
                    sqImpl1.addJoin(swMeteringDataJoin);
                    String userId[] = {"USERID"};
                    Join userJoin = new Join("SWMeteringData","UsersAccountInfo",userId, userId, Join.LEFT_JOIN);
                    sqImpl1.addJoin(userJoin);
                    Join swInstallationKeyInfoJoin = new Join("SoftwareInfo","SWInstallationKeyInfo",softwareInfoId, softwareInfoId, Join.LEFT_JOIN);
                    sqImpl1.addJoin(swInstallationKeyInfoJoin);
                    sqImpl1.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("SoftwareList", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("SoftwareManufacturer", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("UnInsSoftwareInfo", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("SWMeteringData", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "*"));
                    sqImpl1.setCriteria(criteria);
                    DataObject scanDO1 = DataAccessUtil.getInstance().get(sqImpl1);
                    scanDO.merge(scanDO1);
                    
                    // Hotfixes installed on each workstation, the hotfix list, and the software
                    // each hotfix applies to. For hotfixes new to the central server,
                    // importWorkstations remaps HotFixSoftwareInfo to central software ids.
                    sqImpl1 = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join systemHotfixInfoJoin = new Join("SystemInfo","SystemHotFixInfo",workstationId, workstationId, Join.LEFT_JOIN);
                    sqImpl1.addJoin(systemHotfixInfoJoin);
                    String hotfixId[] = {"HOTFIXID"};
                    Join hotfixListJoin = new Join("SystemHotFixInfo","HotFixList",hotfixId, hotfixId, Join.LEFT_JOIN);
                    sqImpl1.addJoin(hotfixListJoin);
                    // HotFixSoftwareInfo is joined on HOTFIXID, and SoftwareList then on
                    // SOFTWAREID, giving the chain the import walks in the other direction.
                    Join hotfixSWInfoJoin = new Join("HotFixList","HotFixSoftwareInfo",hotfixId, hotfixId, Join.LEFT_JOIN);
                    sqImpl1.addJoin(hotfixSWInfoJoin);
                    Join swJoin = new Join("HotFixSoftwareInfo","SoftwareList",softwareId, softwareId, Join.LEFT_JOIN);
                    sqImpl1.addJoin(swJoin);
                    sqImpl1.addSelectColumn(Column.getColumn("SystemHotFixInfo", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("HotFixList", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("HotFixSoftwareInfo", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("SoftwareList", "*"));
                    sqImpl1.setCriteria(criteria);
                    DataObject scanDO_hotfixDO = DataAccessUtil.getInstance().get(sqImpl1);
                    scanDO.merge(scanDO_hotfixDO);
                    
                    
                    // Each workstation's last asset activity row, together with its operation
                    // status found through SCAN_STATUS_ID = STATUS_ID. importWorkstations turns
                    // these into the "status" and "auditComment" entries.
                    SelectQueryImpl sqImpl2 = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join auditHistoryJoin = new Join("SystemInfo","AssetActivityField",workstationId, resourceId, Join.LEFT_JOIN);
                    sqImpl2.addJoin(auditHistoryJoin);
                    String scanStatusId[] = {"SCAN_STATUS_ID"};
                    String statusId[] = {"STATUS_ID"};
                    Join operationStatusJoin = new Join("AssetActivityField","OperationStatus",scanStatusId, statusId, Join.LEFT_JOIN);
                    sqImpl2.addJoin(operationStatusJoin);
                    sqImpl2.addSelectColumn(Column.getColumn("OperationStatus", "*"));
                    sqImpl2.addSelectColumn(Column.getColumn("AssetActivityField", "*"));
                    sqImpl2.setCriteria(criteria);
                    DataObject scanDO2 = DataAccessUtil.getInstance().get(sqImpl2);
                    scanDO.merge(scanDO2);
                    
                    // Cleaning runs once on the fully merged object, so text from every query
                    // above is covered.
                    scanDO = this.removeAllUnwantedCharacters(scanDO);
                    // The file and its root element are named after the last workstation of the
                    // batch, not the first. importWorkstations selects files only by the
                    // "_workstation_" part of the name.
                    Do2XmlConverter.transform(scanDO, new FileOutputStream(directory + File.separator + "scandata_workstation_" + wsId + ".xml"),"scandata_workstation_" + wsId,false,null,true, "UTF-8");
                    // Resets the batch. The iterator continues with the next SystemInfo row.
                    count = 0;
                    wsIdArray = new Long[25];
                }
            }
        }
        logger.log(Level.INFO, "Time taken to export workstations {0}", new Object[]{(System.currentTimeMillis() - currentTime)});
    }

    
    
    /**
     * This method exports all the VM relationships data
     */
    public void exportVMRelationships(Long cTime) throws Exception {

        // Rebuilds the shared export folder path from cTime. exportDevices must have created the
        // folder before this runs.
        String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        String directory = exportDir + File.separator + "scandata_" + dateTime;

        // Builds a lookup list that pairs each VMInfo id with the workstation record of the VM
        // itself.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("VMInfo"));
        String[] workstationId = new String[]{"WORKSTATIONID"};
        // An INNER join, so VMInfo rows without a matching SystemInfo row are left out and such
        // VMs get no name on import.
        Join systemInfoJoin = new Join("VMInfo", "SystemInfo", workstationId, workstationId, Join.INNER_JOIN);
        sqImpl.addJoin(systemInfoJoin);
       
        sqImpl.addSelectColumn(new Column("VMInfo", "VMINFOID"));//NO I18N
        sqImpl.addSelectColumn(new Column("VMInfo", "WORKSTATIONID"));//NO I18N
        sqImpl.addSelectColumn(new Column("SystemInfo", "WORKSTATIONID"));//NO I18N
        sqImpl.addSelectColumn(new Column("SystemInfo", "WORKSTATIONNAME"));//NO I18N
        // Only four columns are selected. importWorkstations needs only VMINFOID, WORKSTATIONID
        // and WORKSTATIONNAME from this file.
        DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);
        // With no VM rows, no file is written. importWorkstations then leaves vmRelationDO null
        // and sends VMs without a "Name".
        if (scanDO.containsTable("VMInfo")) {//NO I18N
            scanDO = removeAllUnwantedCharacters(scanDO);
            Do2XmlConverter.transform(scanDO, new FileOutputStream(directory + File.separator + "scandata_vmrelationships.xml"), "scandata_vmrelationships", false, null, true, "UTF-8");
        }
    }

     /**
     * This method exports all the users data
     */
    public void exportUsers(Long cTime) throws Exception {

        // Logs the start so the user export can be told apart from the other steps in the log.
        logger.log(Level.INFO, "exportUsers called");
        String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        long currentTime = System.currentTimeMillis();
        // Only the USER_ID of these rows is used here. Each batch then re-reads the full user data
        // with a join query.
        DataObject aaaUserDO = ServiceDeskUtil.getInstance().getAllActiveUser(-1L); 
         // With no users at all, no user files are written and the duration is still logged.
         if (aaaUserDO.containsTable("AaaUser")) {//NO I18N
            int totalRowsCount = aaaUserDO.size("AaaUser"); //NO I18N
            int totalCount = 0;
            int count = 0;
            // Users are batched in groups of 50, not 25. For example, 120 users give files for
            // batches of 50, 50 and 20, and the last batch leaves 30 null slots.
            Long[] wsIdArray = new Long[50];
            Iterator aaaUserRows = aaaUserDO.getRows("AaaUser");//NO I18N
            while (aaaUserRows.hasNext()) {
                Row aaaUserRow = (Row) aaaUserRows.next();
                // The file name uses the id of the last user placed in the batch.
                Long aaaUserId = (Long) aaaUserRow.get("USER_ID");//NO I18N
                if(count < 50){
                    wsIdArray[count] = aaaUserId; 
                }
                count++;
                totalCount++;
                // Users are exported in batches of 50, the last batch may be smaller
                if(count == 50 || totalCount == totalRowsCount){
                
                    // Joins the user tables from status, SDUser and contact info through
                    // department to the login, account and password chain. importUsers walks
                    // AaaLogin, AaaAccount, AaaAccPassword and AaaPassword in that order to read
                    // the stored password and salt, so these tables must be exported together.
                    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));//NO I18N
                    String[] user_Id = new String[]{"USER_ID"};//NO I18N
                    Join aaaUserJoin = new Join("AaaUser","AaaUserStatus",user_Id,user_Id,Join.LEFT_JOIN);//NO I18N
                    sqImpl.addJoin(aaaUserJoin);
                    String[] userId = new String[]{"USERID"};//NO I18N
                    // SDUser stores the user in USERID while the Aaa tables use USER_ID, so this
                    // join pairs the two differently named columns.
                    Join sdUserJoin = new Join("AaaUser","SDUser",user_Id,userId,Join.LEFT_JOIN);//NO I18N
                     sqImpl.addJoin(sdUserJoin);
                    Join aaaUserContactInfoJoin = new Join("AaaUser","AaaUserContactInfo",user_Id,user_Id,Join.LEFT_JOIN);
                    sqImpl.addJoin(aaaUserContactInfoJoin);
                    String[] contactInfo_Id = new String[]{"CONTACTINFO_ID"};
                    Join aaaContactInfoJoin =  new Join("AaaUserContactInfo","AaaContactInfo",contactInfo_Id,contactInfo_Id,Join.LEFT_JOIN);//NO I18N
                    sqImpl.addJoin(aaaContactInfoJoin);
                    Join userDeptJoin = new Join("SDUser","UserDepartment",userId,userId,Join.LEFT_JOIN);//NO I18N
                    sqImpl.addJoin(userDeptJoin);
                    String[] deptId = new String[]{"DEPTID"};//NO I18N
                    Join deptDefJoin = new Join("UserDepartment","DepartmentDefinition",deptId,deptId,Join.LEFT_JOIN);   //NO I18N
                    sqImpl.addJoin(deptDefJoin);
                    // AaaLogin supplies the login name and domain that importUsers uses to match
                    // an existing user, and it leads on to the account and password rows.
                    Join aaaLoginJoin = new Join("AaaUser","AaaLogin",user_Id,user_Id,Join.LEFT_JOIN);
                    sqImpl.addJoin(aaaLoginJoin);
                    String[] login_Id = new String[]{"LOGIN_ID"};
                    Join aaaAccountJoin = new Join("AaaLogin","AaaAccount",login_Id,login_Id,Join.LEFT_JOIN);
                    sqImpl.addJoin(aaaAccountJoin);
                    String[] account_Id = new String[]{"ACCOUNT_ID"};//NO I18N
                    Join aaaAccountStatusJoin = new Join("AaaAccount","AaaAccountStatus",account_Id,account_Id,Join.LEFT_JOIN);//NO I18N
                    sqImpl.addJoin(aaaAccountStatusJoin);
                    Join aaaAccPasswordJoin = new Join("AaaAccount","AaaAccPassword",account_Id,account_Id,Join.LEFT_JOIN);
                    sqImpl.addJoin(aaaAccPasswordJoin);
                    String[] passwordId = new String[]{"PASSWORD_ID"};
                    Join aaaPasswordJoin = new Join("AaaAccPassword","AaaPassword",passwordId,passwordId,Join.LEFT_JOIN);
                    sqImpl.addJoin(aaaPasswordJoin);
                    String[] password_Id = new String[]{"PASSWORD_ID"};
                    Join aaaPasswordStatusJoin = new Join("AaaPassword","AaaPasswordStatus",password_Id,password_Id,Join.LEFT_JOIN);
                    sqImpl.addJoin(aaaPasswordStatusJoin);
                    sqImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));//NO I18N

                    sqImpl.addSelectColumn(Column.getColumn("SDUser", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("UserDepartment", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));//NO I18N
                  
                    sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("AaaAccount", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("AaaPassword", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("AaaAccPassword", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("AaaPasswordStatus", "*"));//NO I18N
                    // Uses the batch's id array, null slots included, so only users collected in
                    // this batch are queried.
                    Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), wsIdArray, QueryConstants.IN);//NO I18N

                    sqImpl.setCriteria(criteria);    
                    DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);
                    // An empty result writes no file. The counters are still reset below, so the
                    // next batch starts fresh.
                    if (!scanDO.isEmpty()) {
                        		scanDO = removeAllUnwantedCharacters(scanDO);
                        				// Named scandata_user_<lastUserId>.xml. importUsers
                        				// selects files by the "_user_" part of the name.
                        				Do2XmlConverter.transform(scanDO, new FileOutputStream(directory + File.separator + "scandata_user_" + aaaUserId + ".xml"), "scandata_user_" + aaaUserId, false, null, true, "UTF-8");
                    }
                    count = 0;
                    wsIdArray = new Long[50]; 
                }
            }
         }
     logger.log(Level.INFO, "Time taken to export users {0}", new Object[]{(System.currentTimeMillis() - currentTime)});
    }


    /**
     * Variant without a request. getImportDeviceFailedMessage and the build-mismatch message then
     * look up resource bundles with a null request.
     */
    public String importDevices(String zipFile, String site) throws Exception {
        return importDevices(zipFile, site,null);
    }

    
    /**
     * This method imports the data from the exported zip file
     * @param zipFile - zip file name
     * @return - message listing the counts of failed imports
     */
    public String importDevices(String zipFile, String site,HttpServletRequest request) throws Exception {
        // Unpacks the zip into a new scandata folder named with millisecond time, checks the
        // build, settles the site, then imports workstations, network devices and users in that
        // order. It returns the failure summary from getImportDeviceFailedMessage, where an empty
        // string means every record was imported.
        logger.log(Level.INFO, "Starting import devices");
        // Used only for the start and end lines of the import log.
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        DistributedScanLoggerAction.importLog("************Import Devices Started On : "+dateFormat.format(new Date()) +" with zipped file name : " +new File(zipFile).getName()+" ************");
        long currentTime = System.currentTimeMillis();
        // Records the start in the system log. A matching "completed" entry is written only when
        // the import finishes without throwing.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Distributed Asset Scan", "Distributed scan import started.", "", 2, 4);//No I18N//No I18N//No I18N
         // Millisecond resolution, unlike the export's minute pattern, so that two imports started
         // in the same minute get separate folders. importDomains, importWorkstations,
         // importNetworkDevices, importUsers and getBuildNumber rebuild this path from currentTime
         // with the same pattern.
         String dateTime = DateTime.longdateToString(currentTime, "yyyy_MM_dd_HH_mm_ss_SSS");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        if (!(new File(exportDir).exists())){
            (new File(exportDir)).mkdir();
        }
        // The extraction folder. Each import step rebuilds the same path from currentTime instead
        // of receiving this string.
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        File file = new File(directory);
        
    	// Opening further Zip Input Stream For Validating Contents in manner expected.
        
        File homePath = new File(SDDataManager.getInstance().getRootDir());
        // Canonical form of the root, ending with a separator, used as the prefix of the two
        // allowed zip locations below.
        String root = homePath.getCanonicalPath() + File.separator ;
    	String zipDirectory = zipFile;
        File zipFileDir = new File(zipDirectory);	
    	// The canonical form resolves "..", "." and symbolic links, so the prefix test below works
    	// on the path the zip really has.
    	String zipCanonicalDestinationDirPath = zipFileDir.getCanonicalPath();
    	String zipCanonicalDestinationDirPath1 = root + "bin" + File.separator + "exportimport" +File.separator ;
    	String zipCanonicalDestinationDirPath2 = root  + "remotedata" + File.separator;
    	// The zip itself must lie under <root>/bin/exportimport/ or <root>/remotedata/. Any other
    	// location makes the import stop before the zip is opened.
    	if(!zipCanonicalDestinationDirPath.startsWith(zipCanonicalDestinationDirPath1) && !zipCanonicalDestinationDirPath.startsWith(zipCanonicalDestinationDirPath2)) {
    		throw new Exception("Entry is outside of the target directory for export ZIP");
    	}
		// Every entry is checked before anything is extracted. One entry whose target would fall
		// outside the new folder aborts the import, and no file is written.
		ZipInputStreamWrapper zis = new ZipInputStreamWrapper(new FileInputStream(zipFile));
		ZSecZipEntry ze = zis.getNextEntry();
		while(ze!=null){
			String canonicalDestinationDirPath = file.getCanonicalPath();
            String fileName = ze.getName();
            // The entry name passes through checkAndUpdateFileName with the target folder before
            // its path is resolved, and the check below runs on the resulting name.
            fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(directory, fileName);
	    	File newFile = new File(directory + File.separator + fileName );
	        String canonicalDestinationFile = newFile.getCanonicalPath();
	        // The target must lie strictly inside the folder. The trailing separator also rejects
	        // a name that resolves to the folder itself, or to a sibling such as scandata_<time>x.
	        if (!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator)) {
	            throw new Exception("Entry is outside of the target dir: " + ze.getName());
	        }
	        ze = zis.getNextEntry();
		}
        // The folder is created only after every entry has passed the check, so a rejected zip
        // leaves no folder behind.
        file.mkdir();        
        // Unpacks the whole zip into the checked folder. The files are then found by name in that
        // folder.
        JarExtractor.extract(new File(zipFile), new File(directory));
        // Reads the build number from the extracted buildInfo.xml. The folder name is rebuilt from
        // currentTime, so it must match the directory above.
        String buildNumberInZipFile = getBuildNumber(currentTime);
        int isBuildCompatible = this.checkBuildCompatabilityForImport(buildNumberInZipFile);
        // Any result other than 0 means the archive's build is below or above the configured
        // range, and the import stops with the localized message before any data is read.
        if(isBuildCompatible !=0){
          String exceptionMessage=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImport.centralData.exceptionMessage");
          throw new Exception(exceptionMessage);
        }
        Long siteId = null;
        Long regionId = null;
        // A null site or "-1" means no site was chosen. Otherwise the site id is parsed and its
        // region is read from SiteDefinition, so a non-numeric value throws NumberFormatException.
        if(site != null && site != "-1" && !site.equals("-1")){
            siteId = new Long(site);
            Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
            DataObject siteDefDO = persistenceRemote.get("SiteDefinition", c);
            if(siteDefDO.containsTable("SiteDefinition")){
                // When the site has no SiteDefinition row, regionId stays null. The import methods
                // receive it but do not use it.
                Row siteDefRow = siteDefDO.getFirstRow("SiteDefinition");
                regionId = (Long)siteDefRow.get("REGIONID");
            }
        }

        // importDomains stores new domains and may map the zip's own site name to a local
        // organization. An explicitly chosen site takes precedence, and the returned id is used
        // only when none was chosen.
        Long siteIdInZipFile = importDomains(file, currentTime, siteId, regionId);
        if(siteId == null && siteIdInZipFile != null){
            siteId = siteIdInZipFile;
        }
        // These counters stay 0 if an import step throws. That exception is rethrown below, so the
        // summary is never built for that run.
        String failedDeviceMessage = "";
        int failedImportWorkstationsCount = 0;
        int failedImportNetworkDevicesCount = 0;
        int failedImportUsersCount = 0;
        Hashtable failedCountHT = new Hashtable();
        try {
            // Marks a remote scan as running. The finally block removes the marker, so it is
            // cleared even when a step throws.
            CommonAssetUtil.getInstance().addRunningScanDetail("remotescan", new Date().toLocaleString()); //NO I18N
             // Each step catches per-record failures and returns a count. An exception that
             // escapes one step, such as a file that cannot be parsed, skips the steps that
             // follow.
             failedImportWorkstationsCount = importWorkstations(file, currentTime, siteId, regionId);
             failedImportNetworkDevicesCount = importNetworkDevices(file, currentTime, siteId, regionId);
             failedImportUsersCount = importUsers(file, currentTime, siteId, regionId);
             failedCountHT.put("failedWSCount",new Integer(failedImportWorkstationsCount));
             failedCountHT.put("failedNDCount",new Integer(failedImportNetworkDevicesCount));
             failedCountHT.put("failedUsersCount",new Integer(failedImportUsersCount));

             // The three counts travel in a Hashtable under fixed keys, which
             // getImportDeviceFailedMessage reads back as Integers.
             failedDeviceMessage = getImportDeviceFailedMessage(request,failedCountHT);
             
        } catch (Exception e) {
        	// Logged here and then rethrown unchanged, so the caller receives the original
        	// exception.
        	logger.log(Level.INFO, "Exeception while Scan remote : {0}", new Object[]{e});//No I18N
           throw e;
        } finally {
        	// The extracted folder is deleted whether or not the import succeeded. The zip is left
        	// where it was.
        	recursiveDelete(new File(directory));
            CommonAssetUtil.getInstance().removeRunningScanDetail("remotescan");//No I18N
        }
        logger.log(Level.INFO, "Time taken to import devices {0}", new Object[]{(System.currentTimeMillis() - currentTime)});
        DistributedScanLoggerAction.importLog("*****Import Devices Ends : " + dateFormat.format(new Date())  +" with zipped file name : " + new File(zipFile).getName()+" *****");
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Distributed Asset Scan", "Distributed scan import completed.", "", 2, 4);//NO I18N//NO I18N//NO I18N
        // An empty string means all three counts were 0.
        return failedDeviceMessage;
    }

    /**
     * Depth-first delete. A missing path returns at once, so it can be called on a folder that was
     * never created.
     */
    private void recursiveDelete(File file) {
        if (!file.exists()){
            return;
        }
        // Children are deleted before the folder because File.delete removes only empty
        // directories. Failed deletes are ignored.
        if (file.isDirectory()) { 
            for (File f : file.listFiles()){
                recursiveDelete(f);
            }
        }
        file.delete();
    }

   /**
     * This method will return the failed component message and the count of failures for each components.
     * @param :request,failedCountHT
     */
    public String getImportDeviceFailedMessage(HttpServletRequest request,Hashtable failedCountHT) throws Exception {
        // Joins the non-zero counts in the order workstations, network devices, users. Parts are
        // separated by ", " and each count is followed by its localized label. For example, counts
        // 2, 0 and 3 give "2 <workstations label>, 3 <users label>", and all zeros give "". All
        // three keys must be present with Integer values, or the unboxing throws.
        SDResourceBundle bnd = new SDResourceBundle(request);
        int failedImportWorkstationsCount =  ((Integer)failedCountHT.get("failedWSCount")).intValue();
        int failedImportNetworkDevicesCount =  ((Integer)failedCountHT.get("failedNDCount")).intValue();
        int failedImportUsersCount =  ((Integer)failedCountHT.get("failedUsersCount")).intValue();
        String failedDeviceMessage ="";
            // A zero count adds nothing, so a type with no failures does not appear in the
            // message.
            if(failedImportWorkstationsCount!=0){
              if(!"".equals(failedDeviceMessage)){
                failedDeviceMessage +=", "+failedImportWorkstationsCount+" "+bnd.getString("sdp.inventory.scan.heading.ws");
              }
              else{
               failedDeviceMessage +=failedImportWorkstationsCount+" "+bnd.getString("sdp.inventory.scan.heading.ws");
              }
            }
            if(failedImportNetworkDevicesCount!=0){
              if(!"".equals(failedDeviceMessage)){
               failedDeviceMessage +=", "+failedImportNetworkDevicesCount+" "+bnd.getString("ae.scan.ditrbutedScan.networkDevices");
              }
              else{
               failedDeviceMessage +=failedImportNetworkDevicesCount+" "+bnd.getString("ae.scan.ditrbutedScan.networkDevices");
              }
            }
            if(failedImportUsersCount!=0){
              if(!"".equals(failedDeviceMessage)){
                failedDeviceMessage +=", "+failedImportUsersCount+" "+bnd.getString("ae.scan.ditrbutedScan.users");
              }
              else{
                failedDeviceMessage +=failedImportUsersCount+" "+bnd.getString("ae.scan.ditrbutedScan.users");
              }
            }
            
            return failedDeviceMessage;
    }

   /**
     * This method check Export and Import server build number compatability.
     */
     public int checkBuildCompatabilityForImport(String buildNumberInZipFile) throws Exception
    {
        // The number from buildInfo.xml must be a decimal integer, otherwise this throws
        // NumberFormatException.
        int buildNoInZipFile = new Integer(buildNumberInZipFile).intValue();
        // The accepted range is stored as a single GlobalConfig row in the
        // DISTRIBUTEDASSETSCANINFO category, read from its PARAMVALUE.
        Criteria criteria = new Criteria(new Column("GlobalConfig","CATEGORY"),"DISTRIBUTEDASSETSCANINFO",QueryConstants.EQUAL); //No I18N
        DataObject buildNodObj=DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        Integer lowerLimit = null;
        Integer upperLimit = null;
        String csbuildNumberOfCentralServer = null;
        if(buildNodObj.containsTable("GlobalConfig")){
            Row row1 = buildNodObj.getFirstRow(("GlobalConfig"));
            csbuildNumberOfCentralServer = row1.get("PARAMVALUE").toString(); //No I18N
        }
        // The configured value is either a single build number or a "lower-upper" range
        if(csbuildNumberOfCentralServer != null && csbuildNumberOfCentralServer.contains("-")){
            // Split on "-" into lower and upper limits. For example, "9100-9200" accepts 9100 to
            // 9200 inclusive: 9150 gives 0, 9050 gives -1 and 9300 gives 1.
            String[] csLimits = csbuildNumberOfCentralServer.split("-");
            lowerLimit = new Integer(csLimits[0]);
            upperLimit = new Integer(csLimits[1]);
        }
        else if(csbuildNumberOfCentralServer != null){
            // A single number serves as both limits, so only that exact build is accepted.
            lowerLimit = new Integer(csbuildNumberOfCentralServer);
            upperLimit = new Integer(csbuildNumberOfCentralServer);
        }

        logger.log(Level.INFO,"build no from zip : {0} ,lowerLimit is {1} upperLimit is {2} ",new Object[]{buildNoInZipFile,lowerLimit,upperLimit});
        // Returns -1 below the range, 1 above it and 0 inside it. importDevices rejects any result
        // other than 0.
        if (buildNoInZipFile < lowerLimit)
            return -1;
        else if (buildNoInZipFile > upperLimit)
            return 1;
        return 0;
    }

    /**
     * Reads scandata_domainInfo.xml when it exists. If its CentralServerSettings row names a site
     * matching an SDOrganization NAME, that ORG_ID replaces siteId. New domains are then stored
     * for the resulting site, or for its account under an MSP license. Returns the possibly
     * replaced siteId; without the file, the argument comes back unchanged.
     */
    public Long importDomains(File file, Long cTime, Long siteId, Long regionId) throws Exception
    {
        logger.log(Level.INFO, "Starting importDomains");
        DataObject domainDO = null;
        // Same millisecond pattern as importDevices, so with the same cTime this points at the
        // extracted folder.
        String dateTime =  DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm_ss_SSS");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        long currentTime = System.currentTimeMillis();
        String domainInfoFilePath = directory + File.separator + "scandata_domainInfo.xml";
        File domainFile = new File(domainInfoFilePath);
        // An archive without domains or site settings has no domain file. This step then only
        // returns siteId.
        if(domainFile.exists()){
                domainDO = Xml2DoConverter.transform(domainInfoFilePath, SECURITY_PROPERTIES);
                // The row carries the sending server's SITENAME, written by exportWorkstations
                // from its central server settings.
                if (domainDO.containsTable("CentralServerSettings")) {
                    Row serverConfigRow = domainDO.getFirstRow("CentralServerSettings");
                    String site = (String)serverConfigRow.get("SITENAME");
                    // No organization named like the site leaves siteId as it was passed in.
                    if(site != null){
                        Criteria c = new Criteria(new Column("SDOrganization","NAME"), site, QueryConstants.EQUAL);
                        DataObject siteDO = DataAccessUtil.getInstance().get("SDOrganization",c);

                        if(siteDO.containsTable("SDOrganization")) //NOI18N
                            siteId = (Long)siteDO.getFirstValue("SDOrganization", "ORG_ID");
                    }
                }
                // Domains are stored only when the file contains DomainInfo rows.
                if (domainDO.containsTable("DomainInfo")) {
                    // Under an MSP license, addDomainInfo receives the account that owns the site,
                    // so the DomainAccountMapping rows it creates point at that account.
                    if(ServiceDeskUtil.getInstance().isMSPLicense())
                        addDomainInfo(domainDO, MSPFactory.getAccountUtil().getAccountForSite(siteId));
                    else
                        addDomainInfo(domainDO, siteId);
        }
        }
       
        // The caller uses this id only when no site was chosen explicitly.
        return siteId;
    }

    private int importITAssetProductTypes(Long cTime) throws Exception
    {
        String dateTime =  DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm_ss_SSS");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        int failedImportProductTypesCount =0;
        String productTypeFilePath = directory + File.separator + "ProductTypes.xml";
        File productTypeFile = new File(productTypeFilePath);
        if(productTypeFile.exists()){
            DataObject productTypeDO = Xml2DoConverter.transform(productTypeFilePath, SECURITY_PROPERTIES);
            if (productTypeDO.containsTable("ComponentType")) {//NO I18N
                String category =AssetUtil.getInstance().getCategoryId("IT").toString() ;
                String type = AssetUtil.getInstance().getResourceTypeId("Asset").toString() ;
            Iterator productTypeRows = productTypeDO.getRows("ComponentType");//NO I18N
            while(productTypeRows.hasNext())
            {
                String componentTypeName = null;
                try {
                Row productTypeRow = (Row)productTypeRows.next();
                productTypeRow.get("COMPONENTTYPEID");//NO I18N
                componentTypeName = (String) productTypeRow.get("COMPONENTTYPENAME");//NO I18N
                String internalComponentType = null;
                
                    if (!checkIfProductTypeToBeAdded(componentTypeName, internalComponentType)) {
                    SetUpCommonForm f = new SetUpCommonForm();
                    f.setName(componentTypeName);
                    f.setCategory(category);
                    f.setResourceType(type);
                   
                }
            } 
                catch (Exception e) {
                    failedImportProductTypesCount+=1;
                    DistributedScanLoggerAction.importLog("Asset Product Type : "+componentTypeName,e);
                }  
            }
            }
            
            }
        return failedImportProductTypesCount;
    }

    private boolean checkIfProductTypeToBeAdded(String componentTypeName,String internalComponentType) throws Exception
    {
            return false;
        }

    /**
     * Stores missing domains again, loads the VM relationship file, then turns every SystemInfo
     * row of each extracted file containing "_workstation_" into the section table handled by
     * ScanDataAPIHandler.handleScanData. A failure in one workstation is logged and counted, and
     * the loop goes on. An error while reading a file, outside the per-workstation try, escapes to
     * importDevices.
     */
    public int importWorkstations(File file,Long cTime,Long siteId,Long regionId) throws Exception{
		logger.log(Level.INFO,"Starting importWorkstations");

         // Same millisecond pattern as importDevices. The directory built from cTime must be the
         // same folder as the file argument.
         String dateTime= DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm_ss_SSS");

         String exportDir = SDDataManager.getInstance().getRootDir()+"exportimport";
         String directory = exportDir + File.separator +"scandata_"+dateTime;

        int failedImportWorkstationsCount = 0;

        long currentTime = System.currentTimeMillis();

        // The domain file is read here again, after importDomains has already handled it.
        String domainInfoFilePath= directory + File.separator +"scandata_domainInfo.xml";
        File domainFile = new File(domainInfoFilePath);
        if(domainFile.exists()){
            DataObject domainDO = Xml2DoConverter.transform(domainInfoFilePath,SECURITY_PROPERTIES);
            if(domainDO.containsTable("DomainInfo")){
                // addDomainInfo stores only domains whose names are not yet present. After
                // importDomains, this call adds nothing new for domains already stored, and it
                // passes the plain siteId.
                addDomainInfo(domainDO,siteId);
            }
        }

        // Lookup list from exportVMRelationships, used to give each virtual machine the
        // workstation name of the VM.
        String vmFilePath= directory + File.separator +"scandata_vmrelationships.xml";
        File vmFile = new File(vmFilePath);
        DataObject vmRelationDO = null;
        if(vmFile.exists()){
            vmRelationDO = Xml2DoConverter.transform(vmFilePath,SECURITY_PROPERTIES);
        }

        // Lists the extracted folder that was passed in, but each path below is rebuilt from
        // directory, so both must name the same folder.
        File[] files = file.listFiles();
                  for ( int i=0; i<files.length; i++)
                  {
                      File completefile= files[i];
                      String newFileName =completefile.getName();
                      // Only workstation batch files are handled here. The domain, VM,
                      // network-device and user files are skipped.
                      if(newFileName.indexOf("_workstation_") !=-1){
                         String filePath= directory + File.separator + newFileName;

                         // One parsed file holds every table of one batch of up to 25
                         // workstations.
                         DataObject scannedDO= Xml2DoConverter.transform(filePath, SECURITY_PROPERTIES);

							// Every NetworkInfo IPADDRESS is replaced with the result of
							// DiscoveryUtil.getValidIpAddress before any row is read below, so the
							// network list and the MAC lookup see the adjusted rows.
							if (scannedDO.containsTable("NetworkInfo")) {
								Iterator nwInfoRows = scannedDO.getRows("NetworkInfo");
								while (nwInfoRows.hasNext()) {
									Row nwInfoRow = (Row) nwInfoRows.next();
									String nwIpAdd = (String) nwInfoRow.get("IPADDRESS");
									String validIP = DiscoveryUtil.getInstance().getValidIpAddress(nwIpAdd);
									nwInfoRow.set("IPADDRESS", validIP);
									scannedDO.updateRow(nwInfoRow);
								}
							}

                        // One section table is built per workstation row, and that workstation's
                        // rows are selected from the shared batch tables by its id.
                        if(scannedDO.containsTable("SystemInfo")){
                            Iterator systemInfoRows= scannedDO.getRows("SystemInfo");    
					        while(systemInfoRows.hasNext()){
                                String wsName = null;
                            try {
                                // Maps section names such as "Computer", "Network", "CPU" and
                                // "HotFix" to their data. A section's key is added only when it
                                // has content, so handleScanData sees no key for an empty section.
                                Hashtable hashTable = new Hashtable();
                                Row systemInfoRow = (Row)(systemInfoRows.next());
                                wsName = (String) systemInfoRow.get("WORKSTATIONNAME");
                                // The id from the source server. It is used only to find this
                                // workstation's rows inside the file and is not passed on.
                                Object wsId = systemInfoRow.get("WORKSTATIONID");

                                String serviceTag = (String) systemInfoRow.get("SERVICETAG");

                                // Resources shares the workstation's id. A workstation with no
                                // Resources row in the file fails at the next line and is counted
                                // as failed.
                                Row resourceRow = scannedDO.getRow("Resources", new Criteria(new Column("Resources", "RESOURCEID"), wsId, QueryConstants.EQUAL));

                                // Leads to the ComponentDefinition row whose COMPONENTNAME becomes
                                // the computer model.
                                Object componentId = resourceRow.get("COMPONENTID");
                                Row domainRow = null;
                                // getFirstRow takes the first DomainInfo row in the file,
                                // whichever workstation in the batch it was joined with.
                                if (scannedDO.containsTable("DomainInfo")) {
                                    domainRow = scannedDO.getFirstRow("DomainInfo");
                                }


                                // getRowFromScannedDO returns the row whose WORKSTATIONID equals
                                // wsId, or null when none exists. A null row is skipped by the
                                // checks below.
                                Row memoryrow = getRowFromScannedDO("MemoryInfo", wsId, scannedDO);
                                Row osiInfoRow = getRowFromScannedDO("OsInfo", wsId, scannedDO);

                                // Looked up by the resource's COMPONENTID. A missing definition
                                // makes setModel below throw, and the workstation counts as
                                // failed.
                                Row componentDefinitionRow = scannedDO.getRow("ComponentDefinition", new Criteria(new Column("ComponentDefinition", "COMPONENTID"), componentId, QueryConstants.EQUAL));


                                // The "Computer" section: identity, BIOS, agent, network and
                                // timing fields read from SystemInfo and Resources.
                                ComputerSystemInfo csiInfo = new ComputerSystemInfo();
                                csiInfo.setName(wsName);
                                csiInfo.setServiceTag(serviceTag);
                                csiInfo.setModel(componentDefinitionRow.getString("COMPONENTNAME"));
                                csiInfo.setManufacturer(systemInfoRow.getString("MANUFACTURER"));
                                csiInfo.setUserName(systemInfoRow.getString("LOGGEDUSER"));

                                csiInfo.setBiosManufacturer(systemInfoRow.getString("BIOSMANUFACTURER"));
                                csiInfo.setBiosName(systemInfoRow.getString("BIOSNAME"));
                                csiInfo.setBiosVersion(systemInfoRow.getString("BIOSVERSION"));
                                csiInfo.setSmBiosVersion(systemInfoRow.getString("SMBIOSVERSION"));
                                csiInfo.setBiosDate(systemInfoRow.getString("BIOSDATE"));
                                // String.valueOf turns the Long into text before it is stored.
                                csiInfo.setMemorySlotsCount(String.valueOf(systemInfoRow.getLong("RAM_SLOTS_COUNT")));
                                csiInfo.setAgentId(systemInfoRow.getString("AGENTID"));
                                csiInfo.setLastAgentScanTime(systemInfoRow.getString("LASTAGENTSCANTIME"));
								// The chassis type id is stored as its decimal text, for the same
								// reason.
								csiInfo.setChassisType(String.valueOf(resourceRow.getLong("CHASSISTYPEID")));
                                csiInfo.setPrimaryIP(resourceRow.getString("PRIMARYIPADDRESS"));
                                csiInfo.setAgentVersion(systemInfoRow.getString("AGENTVERSION"));
                                csiInfo.setRemoteOffice(systemInfoRow.getString("REMOTEOFFICE"));
                                csiInfo.setLoggedOnUser(systemInfoRow.getString("LOGGEDONUSER"));
                                // DOMAINNAME takes precedence, CANONICALNAME is the fallback, and
                                // with neither the domain name is left unset.
                                if (domainRow != null) {
                                    if(domainRow.getString("DOMAINNAME")!=null){
                                        csiInfo.setDomainName(domainRow.getString("DOMAINNAME"));
                                    }
                                    else if(domainRow.getString("CANONICALNAME") != null){
                                        csiInfo.setDomainName(domainRow.getString("CANONICALNAME"));
                                    }
                                }
								csiInfo.setLogicalCPUCount(systemInfoRow.getLong("LOGICALCPUCOUNT"));
                                // The times are stored as text holding epoch numbers. A
                                // non-numeric value throws NumberFormatException and the
                                // workstation counts as failed.
                                if(systemInfoRow.getString("LASTBOOTTIME")!=null)
                                {
                                   csiInfo.setLastBootTime(Long.valueOf(systemInfoRow.getString("LASTBOOTTIME")));
                                }
                                if(systemInfoRow.getString("LASTCONTACTTIME")!=null)
                                {
                                   csiInfo.setLastContactTime(Long.valueOf(systemInfoRow.getString("LASTCONTACTTIME")));
                                }
                                if(systemInfoRow.getString("AGENTINSTALLEDTIME")!=null)
                                {
                                     csiInfo.setAgentInstalledTime(Long.valueOf(systemInfoRow.getString("AGENTINSTALLEDTIME")));
                                }

                                // Total physical memory is passed as text. A missing MemoryInfo
                                // row or a null value leaves it unset.
                                if (memoryrow != null) {
                                    if (memoryrow.getLong("TOTALMEMORY") != null) {
                                        csiInfo.setTotalPhysicalMemory(memoryrow.getLong("TOTALMEMORY").toString());

                                    }
                                }


                                // Always present, because every workstation that gets this far has
                                // its Computer section.
                                hashTable.put("Computer", csiInfo);

                                    // The "Network" key is written again for every NIC that
                                    // converts, but it always holds the same list object, so it
                                    // appears once with all NICs.
                                    ArrayList networkInfoList = new ArrayList();
                                    Iterator<Row> networkInfoRows = getRowsFromScannedDO("NetworkInfo", wsId, scannedDO);
                                      while(networkInfoRows.hasNext()){
                                          Row networkRow = networkInfoRows.next();
                                          Properties networkInfoProp = new Properties();
                                          setProperty(networkInfoProp, "IpAddress",networkRow.getString("IPADDRESS"));
                                          setProperty(networkInfoProp, "Name",networkRow.getString("NICNAME"));
                                          setProperty(networkInfoProp, "MACAddress",networkRow.getString("MACADDRESS"));
                                          setProperty(networkInfoProp, "DHCPEnabled",networkRow.get("IS_DHCP").toString());
                                          setProperty(networkInfoProp, "DHCPServer",networkRow.getString("DHCPSERVER"));
                                          setProperty(networkInfoProp, "Gateway",networkRow.getString("GATEWAY")); 
                                          setProperty(networkInfoProp, "Subnet",networkRow.getString("IPNETMASK")); 
                                          // setProperty skips null values, so a NIC row whose read
                                          // columns are all null gives an empty Properties and is
                                          // dropped.
                                          if( networkInfoProp.size()>0 ){
                                              NetworkInfo nwInfo = XMLUtil.getInstance().getNetworkInfo(networkInfoProp);
                                              if(nwInfo!=null){
												networkInfoList.add(nwInfo);
												hashTable.put("Network",networkInfoList);
											  }
                                          }
                                    }


                                // The "OperatingSystem" section is added only when the workstation
                                // has an OsInfo row.
                                if (osiInfoRow != null) {
                                    OperatingSystemInfo osiInfo = new OperatingSystemInfo();
                                    osiInfo.setName(osiInfoRow.getString("OSNAME"));
                                    osiInfo.setVersion(osiInfoRow.getString("VERSION"));
                                    osiInfo.setBuildNumber(osiInfoRow.getString("BUILDNUMBER"));
                                    osiInfo.setServicePackMajor(osiInfoRow.getString("SERVICEPACK"));
                                    osiInfo.setProductId(osiInfoRow.getString("PRODUCTID"));
                                    osiInfo.setOsArchitecture(osiInfoRow.getString("SYSTEMTYPE"));
									if (memoryrow != null) {
                                    if (memoryrow.getLong("VIRTUALMEMORY") != null) {
                                        // VIRTUALMEMORY is divided by 1024 with integer division
                                        // before it is passed on. For example, 8388608 becomes
                                        // "8192".
                                        osiInfo.setTotalVirtualMemory(String.valueOf(memoryrow.getLong("VIRTUALMEMORY").longValue()/1024));

                                    }
									}
                                    hashTable.put("OperatingSystem", osiInfo);
                                }

                                // One Properties per ProcessorInfo row. The "CPU" key is added
                                // only when at least one row produced a value.
                                ArrayList processorList = new ArrayList();
                                Iterator<Row> cpuInfo = getRowsFromScannedDO("ProcessorInfo", wsId, scannedDO);
                                while(cpuInfo.hasNext()){
                                    Row cpuRow  =  cpuInfo.next();            
                                    Properties cpuProp = new Properties();
                                    setProperty(cpuProp, "CPUName",cpuRow.getString("CPUNAME"));
                                    setProperty(cpuProp, "Manufacturer",cpuRow.getString("CPUVENDORINFO"));
                                    setProperty(cpuProp, "CPUManufacturer",cpuRow.getString("VENDOR"));
                                    setProperty(cpuProp, "CPUModel",cpuRow.getString("CPUMODEL"));
                                    setProperty(cpuProp, "CPUSerialNo",cpuRow.getString("CPUSERIALNUMBER"));
                                    setProperty(cpuProp, "CPUStepping",cpuRow.getString("CPUSTEPPING"));
                                    setProperty(cpuProp, "CPUCount",cpuRow.getLong("PROCESSORCOUNT"));
                                    setProperty(cpuProp, "NumberOfCores",cpuRow.getLong("NUMBEROFCORES"));
                                    // SPEED is multiplied by 1000 and stored with Double.toString.
                                    // For example, 2.4 becomes "2400.0".
                                    Double cpuSpeed = cpuRow.getDouble("SPEED");
                                    if(cpuSpeed!=null){
                                      setProperty(cpuProp, "CPUSpeed",(cpuSpeed*1000));
                                    }
                                    // A processor row with no readable values is left out of the
                                    // list.
                                    if (cpuProp.size()>0){
                                        processorList.add(cpuProp);
                                        
                                    }                                                    
                                }
                                if(processorList.size()>0){
                                    hashTable.put("CPU",processorList);
                                }

                                // Same pattern as the CPU list: one Properties per MotherBoardInfo
                                // row, and a "MotherBoard" key only when the list is non-empty.
                                ArrayList motherboardList = new ArrayList();
                                Iterator<Row> motherboardInfo = getRowsFromScannedDO("MotherBoardInfo", wsId, scannedDO);
                                while(motherboardInfo.hasNext()){
                                    Row motherboardRow  =  motherboardInfo.next();            
                                    Properties motherboardProp = new Properties();
                                    setProperty(motherboardProp, "SerialNumber",motherboardRow.getString("SERIALNUMBER"));
                                    setProperty(motherboardProp, "Manufacturer",motherboardRow.getString("MANUFACTURER"));
                                    setProperty(motherboardProp, "Model",motherboardRow.getString("MODEL"));
                                    setProperty(motherboardProp, "Product",motherboardRow.getString("PRODUCT"));
                                    setProperty(motherboardProp, "Version",motherboardRow.getString("VERSION"));
                                    setProperty(motherboardProp, "InstalledDate",motherboardRow.getLong("INSTALLEDDATE"));
                                    setProperty(motherboardProp, "PartNumber",motherboardRow.getString("PARTNUMBER"));
                                    setProperty(motherboardProp, "PrimaryBusType",motherboardRow.getString("PRIMARYBUSTYPE"));
                                    setProperty(motherboardProp, "SecondaryBusType",motherboardRow.getString("SECONDARYBUSTYPE"));
                                    setProperty(motherboardProp, "DeviceStatus",motherboardRow.getString("DEVICESTATUS"));
                                    setProperty(motherboardProp, "Description",motherboardRow.getString("DESCRIPTION"));

                                    if (motherboardProp.size()>0){
                                        motherboardList.add(motherboardProp);
                                    }
                                }
                                if(motherboardList.size()>0){
                                    hashTable.put("MotherBoard",motherboardList);
                                }

                                // Memory modules. MEMORYTYPE text is converted to an id by
                                // DiscoveryUtil.getMemoryTypeId before it is stored.
                                ArrayList memoryModuleList = new ArrayList();
                                Iterator<Row> memoryModule = getRowsFromScannedDO("MemoryModuleInfo", wsId, scannedDO);
                                while(memoryModule.hasNext()){
                                    Row memoryModuleRow  =  memoryModule.next();            
                                    Properties memoryModuleProp = new Properties();
                                    setProperty(memoryModuleProp, "Capacity",memoryModuleRow.getLong("CAPACITY"));
                                    setProperty(memoryModuleProp, "DeviceLocator",memoryModuleRow.getString("SOCKETLABEL"));
                                    setProperty(memoryModuleProp, "BankLabel",memoryModuleRow.getString("BANKLABEL"));
                                    setProperty(memoryModuleProp, "MemoryType",DiscoveryUtil.getInstance().getMemoryTypeId(memoryModuleRow.getString("MEMORYTYPE")));
                                    setProperty(memoryModuleProp, "Name",memoryModuleRow.getString("MODULETAG"));
                                    setProperty(memoryModuleProp, "Speed",memoryModuleRow.getLong("FREQUENCY"));
                                    if (memoryModuleProp.size()>0){
                                        memoryModuleList.add(memoryModuleProp);
                                    }                                
                                }
                                if(memoryModuleList.size()>0){
                                    hashTable.put("MemoryModule",memoryModuleList);
                                }

                                // The "HardDisk" section comes from HardDiskInfo: model, capacity,
                                // serial number and manufacturer.
                                ArrayList hardDriveList = new ArrayList();
                                Iterator<Row> hardDriveInfo = getRowsFromScannedDO("HardDiskInfo", wsId, scannedDO);
                                while(hardDriveInfo.hasNext()){
                                        Row hardDriveRow  =  hardDriveInfo.next();            
                                        Properties hardDriveProp = new Properties();
                                        setProperty(hardDriveProp, "HDModel",hardDriveRow.getString("MODELNUMBER"));
                                        setProperty(hardDriveProp, "HDSize",hardDriveRow.getLong("CAPACITY"));
                                        setProperty(hardDriveProp, "HDSerialNumber",hardDriveRow.getString("SERIALNUMBER"));
                                        setProperty(hardDriveProp, "HDManufacturer",hardDriveRow.getString("MANUFACTURER"));
                                        if (hardDriveProp.size()>0){
                                            hardDriveList.add(hardDriveProp);
                                        }
                                }
                                if(hardDriveList.size()>0){
                                    hashTable.put("HardDisk",hardDriveList);
                                }

                                // The "PhysicalDrive" section. DRIVE_TYPE is passed as the
                                // description.
                                ArrayList physicalDriveInfoList = new ArrayList();
                                Iterator<Row> physicalDriveInfo = getRowsFromScannedDO("PhysicalDriveInfo", wsId, scannedDO);
                                while(physicalDriveInfo.hasNext()){
                                        Row physicalDriveInfoRow  =  physicalDriveInfo.next();            
                                        Properties physicalDriveInfoProp = new Properties();
                                        setProperty(physicalDriveInfoProp, "Name",physicalDriveInfoRow.getString("DRIVENAME"));
                                        setProperty(physicalDriveInfoProp, "Description",physicalDriveInfoRow.getString("DRIVE_TYPE"));
                                        setProperty(physicalDriveInfoProp, "Manufacturer",physicalDriveInfoRow.getString("MANUFACTURER"));
                                        setProperty(physicalDriveInfoProp, "Driver",physicalDriveInfoRow.getString("DRIVERVERSION"));
                                        if (physicalDriveInfoProp.size()>0){
                                            physicalDriveInfoList.add(physicalDriveInfoProp);
                                        }
                                }
                                if(physicalDriveInfoList.size()>0){
                                    hashTable.put("PhysicalDrive",physicalDriveInfoList);
                                }

                                // The "LogicDrive" section from DriveInfo, including remote host
                                // and path for network drives.
                                ArrayList driveInfoList = new ArrayList();
                                Iterator<Row> driveInfo = getRowsFromScannedDO("DriveInfo", wsId, scannedDO);
                                while(driveInfo.hasNext()){
                                        Row driveInfoRow  =  driveInfo.next();            
                                        Properties driveInfoProp = new Properties();
                                        setProperty(driveInfoProp, "Name",driveInfoRow.getString("DRIVENAME"));
                                        setProperty(driveInfoProp, "Type",driveInfoRow.getString("DRIVETYPE"));
                                        setProperty(driveInfoProp, "Size",driveInfoRow.getLong("CAPACITY"));
                                        setProperty(driveInfoProp, "FreeSpace",driveInfoRow.getLong("FREESPACE"));
                                        setProperty(driveInfoProp, "SerialNumber",driveInfoRow.getString("SERIALNUMBER"));
                                        setProperty(driveInfoProp, "FileSystem",driveInfoRow.getString("FILESYSTEM"));
                                        setProperty(driveInfoProp, "RemoteHost",driveInfoRow.getString("REMOTEHOST"));
                                        setProperty(driveInfoProp, "RemotePath",driveInfoRow.getString("REMOTEPATH"));
                                        if (driveInfoProp.size()>0){
                                            driveInfoList.add(driveInfoProp);
                                        }
                                }
                                if(driveInfoList.size()>0){
                                    hashTable.put("LogicDrive",driveInfoList);
                                }

                                // The "Printer" section. The printer type is passed under the key
                                // "Network" and the default flag under "Default".
                                ArrayList printerInfoList = new ArrayList();
                                Iterator<Row> printerInfo = getRowsFromScannedDO("PrinterInfo", wsId, scannedDO);
                                while(printerInfo.hasNext()){
                                        Row printerInfoRow  =  printerInfo.next();            
                                        Properties printerInfoProp = new Properties();
                                        setProperty(printerInfoProp, "Name",printerInfoRow.getString("PRINTERNAME"));
                                        setProperty(printerInfoProp, "ServerName",printerInfoRow.getString("SERVERNAME"));
                                        setProperty(printerInfoProp, "Network",printerInfoRow.getString("PRINTERTYPE"));
                                        setProperty(printerInfoProp, "Default",printerInfoRow.getString("ISDEFAULTPRINTER"));
                                        setProperty(printerInfoProp, "Model",printerInfoRow.getString("PRINTERMODEL"));
                                        setProperty(printerInfoProp, "Location",printerInfoRow.getString("PRINTERLOCATION"));
                                        if (printerInfoProp.size()>0){
                                            printerInfoList.add(printerInfoProp);
                                        }
                                }
                                if(printerInfoList.size()>0){
                                    hashTable.put("Printer",printerInfoList);
                                }

                                // Keyboard, mouse and sound card each go in as a single Properties
                                // rather than a list, because only the first matching row is read.
                                Row keyboardInfoRow = getRowFromScannedDO("KeyboardInfo", wsId, scannedDO);
                                        if(keyboardInfoRow!=null){
                                            Properties keyboardProp = new Properties();
                                            setProperty(keyboardProp, "Name",keyboardInfoRow.getString("KEYBOARDTYPE"));
                                            if (keyboardProp.size()>0){
                                                hashTable.put("KeyBoard",keyboardProp);
                                            }
                                    }

                                // "Mouse" holds the type, button count and manufacturer of the
                                // first MouseInfo row.
                                Row mouseInfoRow = getRowFromScannedDO("MouseInfo", wsId, scannedDO);
                                        if(mouseInfoRow!=null){
                                            Properties mouseInfoProperty = new Properties();
                                            setProperty(mouseInfoProperty, "Name",mouseInfoRow.getString("MOUSETYPE"));
                                            setProperty(mouseInfoProperty, "ButtonsCount",mouseInfoRow.getLong("MOUSEBUTTONS"));  
                                            setProperty(mouseInfoProperty, "Manufacturer",mouseInfoRow.getString("MOUSEMANUFACTURER"));
                                            if (mouseInfoProperty.size()>0){
                                                hashTable.put("Mouse",mouseInfoProperty);
                                            }
                                    }


                                // "Monitor" holds one Properties per MonitorInfo row.
                                ArrayList monitorInfoList = new ArrayList();
                                Iterator<Row> monitorInfo = getRowsFromScannedDO("MonitorInfo", wsId, scannedDO);
                                while(monitorInfo.hasNext()){
                                        Row monitorInfoRow  =  monitorInfo.next();
                                        Properties monProperty = new Properties();
                                        setProperty(monProperty, "MonitorType",monitorInfoRow.getString("MONITORTYPE"));
                                        setProperty(monProperty, "Manufacturer",monitorInfoRow.getString("MANUFACTURER"));
                                        setProperty(monProperty, "Resolution",monitorInfoRow.getString("MAXRESOLUTION"));
                                        setProperty(monProperty, "SerialNumber",monitorInfoRow.getString("SERIALNUMBER"));
                                        if (monProperty.size()>0){
                                            monitorInfoList.add(monProperty);
                                        }
                                    }
                                if(monitorInfoList.size()>0){
                                    hashTable.put("Monitor", monitorInfoList);
                                }

                                // The "VideoCard" list comes from MultiMediaInfo.
                                ArrayList videoCardList = new ArrayList();
                                Iterator<Row> videoCard = getRowsFromScannedDO("MultiMediaInfo", wsId, scannedDO);
                                while(videoCard.hasNext()){
                                        Row videoCardRow  =  videoCard.next();
                                        Properties videoCardProp = new Properties();
                                        setProperty(videoCardProp, "VideoCardName",videoCardRow.getString("VIDOECARDNAME"));
                                        setProperty(videoCardProp, "VideoCardChipset",videoCardRow.getString("VIDOECARDCHIPSET"));
                                        setProperty(videoCardProp, "VideoCardMemory",videoCardRow.getLong("VIDEOCARDMEMORY"));
                                        if (videoCardProp.size()>0){
                                            videoCardList.add(videoCardProp);
                                        }
                                }
                                if(videoCardList.size()>0){
                                    hashTable.put("VideoCard", videoCardList);
                                }

                                // "SoundCard" holds only the name from the first SoundCardInfo
                                // row.
                                Row soundCard = getRowFromScannedDO("SoundCardInfo", wsId, scannedDO);
                                        if(soundCard!=null){
                                            Properties soundCardProp = new Properties();
                                            setProperty(soundCardProp, "SoundCardName",soundCard.getString("SOUNDCARDNAME"));
                                            if (soundCardProp.size()>0){
                                                hashTable.put("SoundCard", soundCardProp);
                                            }
                                    }

                                // The "SerialPort" list holds each PortInfo row's name and status.
                                ArrayList serialPortList = new ArrayList();
                                Iterator<Row> serialPort = getRowsFromScannedDO("PortInfo", wsId, scannedDO);
                                while(serialPort.hasNext()){
                                        Row serialPortRow  =  serialPort.next();            
                                        Properties serialPortProp = new Properties();
                                        setProperty(serialPortProp, "Name",serialPortRow.getString("PORTNAME"));
                                        setProperty(serialPortProp, "Status",serialPortRow.getString("PORTSTATUS"));
                                        if (serialPortProp.size()>0){
                                            serialPortList.add(serialPortProp);
                                        }
                                }
                                if(serialPortList.size()>0){
                                   hashTable.put("SerialPort",serialPortList);
                                }


                                // "USB" holds one Properties per UsbInfo row, with the name only.
                                ArrayList USBList = new ArrayList();
                                Iterator<Row> USBs = getRowsFromScannedDO("UsbInfo", wsId, scannedDO);
                                while(USBs.hasNext()){
                                        Row USB  =  USBs.next();            
                                        Properties USBProp = new Properties();
                                        setProperty(USBProp, "Name",USB.getString("USBNAME"));
                                        if (USBProp.size()>0){
                                            USBList.add(USBProp);
                                        }
                                }
                                if(USBList.size()>0){
                                   hashTable.put("USB",USBList);
                                }

                                
                                // Local and domain user accounts found on the workstation.
                                // LocalAccount is stored as the text of the Boolean.
                                ArrayList usersAccountList = new ArrayList();
                                Iterator<Row> usersAccount = getRowsFromScannedDO("UsersAccountInfo", wsId, scannedDO);
                                while(usersAccount.hasNext()){
                                        Row usersAccountRow  =  usersAccount.next();            
                                        Properties usersAccountProp = new Properties();
                                        setProperty(usersAccountProp, "SID",usersAccountRow.getString("SID"));
                                        setProperty(usersAccountProp, "Name",usersAccountRow.getString("USERNAME"));
                                        setProperty(usersAccountProp, "Domain",usersAccountRow.getString("DOMAINNAME"));
                                        setProperty(usersAccountProp, "FullName",usersAccountRow.getString("FULLNAME"));
                                        setProperty(usersAccountProp, "Description",usersAccountRow.getString("DESCRIPTION"));
                                        setProperty(usersAccountProp, "Status",usersAccountRow.getString("STATUS"));
                                        setProperty(usersAccountProp, "LocalAccount",usersAccountRow.getBoolean("LOCALACCOUNT"));
                                        if (usersAccountProp.size()>0){
                                            usersAccountList.add(usersAccountProp);
                                        }
                                }
                                if(usersAccountList.size()>0){
                                   hashTable.put("UsersAccount",usersAccountList);
                                }
                                     
                                
                                // Agent details go under "AgentTaskInfo" as a one-element list,
                                // and only when at least one of them is set.
                                Properties resProps = new Properties();
    							if (wsName != null) {
                                    resProps.setProperty("ComputerName", wsName);
                                }
                                if (serviceTag != null) {
                                    resProps.setProperty("serviceTag", serviceTag);
                                }
                                String agentId=systemInfoRow.getString("AGENTID");
                                if (agentId != null) {
                                    resProps.setProperty("AgentId", agentId);
                                }
                                String agentPort=systemInfoRow.getString("AGENTPORT");
                                if (agentPort != null) {
                                    resProps.setProperty("AgentPort", agentPort);
                                }
                                String lastAgentScanTime=systemInfoRow.getString("LASTAGENTSCANTIME");
                                if (lastAgentScanTime != null) { 
                                    resProps.setProperty("LastScanTime", lastAgentScanTime);
                                }
                                String agentVersion=systemInfoRow.getString("AGENTVERSION");
                                if (agentVersion != null) {
                                    resProps.setProperty("Version", agentVersion);
                                }	
                                
                                
                                // Only the first NetworkInfo row of the workstation supplies the
                                // MAC address for the agent details.
                                Row networkinfo = getRowFromScannedDO("NetworkInfo", wsId, scannedDO);
                                if (networkinfo != null) {
                                    String netinfo = networkinfo.getString("MACADDRESS");
                                    if (netinfo != null) {
                                        // StringTokenizer treats each '#' as a delimiter and takes
                                        // the first token. For example, "AA-BB###CC-DD" gives
                                        // "AA-BB", and a value with no '#' is kept whole.
                                        StringTokenizer st = new StringTokenizer(netinfo, "###");
                                        resProps.setProperty("MacAddress", st.hasMoreTokens() ? st.nextToken() : netinfo);
                                    }
                                }
                                // resProps can end up empty only when every field above is null.
                                if (!resProps.isEmpty()) {
                                    ArrayList agentInfoList = new ArrayList();
                                    agentInfoList.add(resProps);
                                    hashTable.put("AgentTaskInfo", agentInfoList);
                                }
								
                                
                                // The warranty, acquisition and expiry dates of the resource are
                                // passed as epoch numbers in text form under "Resources_Info".
                                Properties resInfoProp = new Properties();
                                Long warrantyExpiryDate = resourceRow.getLong("WARRANTYEXPIRY");
                                if(warrantyExpiryDate!=null){
									resInfoProp.setProperty("WarrantyExpiry", String.valueOf(warrantyExpiryDate));
								}
                                Long acquisitionDate = resourceRow.getLong("ACQUISITIONDATE");
                                if(acquisitionDate!=null){
									resInfoProp.setProperty("AcquisitionDate", String.valueOf(acquisitionDate));
								}
                                Long expiryDate = resourceRow.getLong("EXPIRYDATE");
                                if(expiryDate!=null){
									resInfoProp.setProperty("ExpiryDate", String.valueOf(expiryDate));
								}
								if (!resInfoProp.isEmpty()) {
									ArrayList resourceInfoList = new ArrayList();
                                    resourceInfoList.add(resInfoProp);
                                    hashTable.put("Resources_Info", resourceInfoList);
                                }

                                // "scanScriptInfo" carries the scan script version when the source
                                // server recorded one.
                                String scanscriptversion = systemInfoRow.getString("SCANSCRIPTVERSION");
                                if(scanscriptversion!=null){
                                Properties scanScriptInfo = new Properties();
                                scanScriptInfo.setProperty("version", scanscriptversion);

                                hashTable.put("scanScriptInfo", scanScriptInfo);
                                }

                                // A workstation with a VMHosts row is a VM host. "VMHost" is set
                                // to true, and the server type and installed VM count follow when
                                // they are present.
                                if (scannedDO.containsTable("VMHosts")) {
                                Row vmHostRow = scannedDO.getRow("VMHosts", new Criteria(Column.getColumn("VMHosts","WORKSTATIONID"), wsId, QueryConstants.EQUAL));
                                if (vmHostRow != null) {
                                    hashTable.put("VMHost", true);
                                    Object serverTypeId = vmHostRow.get("SERVERTYPEID");
                                    // The server type name comes from VMServerTypes, keyed by the
                                    // TYPEID that VMHosts.SERVERTYPEID refers to.
                                    String serverType = (String) scannedDO.getValue("VMServerTypes","SERVERTYPE", new Criteria(Column.getColumn("VMServerTypes","TYPEID"), serverTypeId, QueryConstants.EQUAL));
                                    if (serverType != null) {
                                        hashTable.put("VMHostType", serverType);
                                    }
                                    Long vmC = vmHostRow.getLong("INSTALLEDVMS");
                                    if (vmC != null) {
                                    hashTable.put("InstalledVms", vmC);
                                    }
                                }
                                }

            					// The VMs hosted here are the VMInfo rows whose HOSTID equals this
            					// workstation's id in the file.
            					ArrayList vmList = new ArrayList();
                                Iterator<Row> vmInfo = scannedDO.getRows("VMInfo",new Criteria(Column.getColumn("VMInfo","HOSTID"),wsId, QueryConstants.EQUAL));
                                while(vmInfo.hasNext()){

                                    Row row = vmInfo.next();
                                    String vmname = null;
                                    // The VM's own workstation name is looked up in the
                                    // relationships file: the VM's VMINFOID selects its VMInfo row
                                    // there, and that row's WORKSTATIONID selects the SystemInfo
                                    // row. A missing row at any step throws and fails the whole
                                    // workstation.
                                    if(vmRelationDO !=null){
                                        // Must be done before vmProp is filled, because the name
                                        // found here becomes the "Name" key.
                                        Object vmInfoId = row.get("VMINFOID");

                                        Object vmWorkstationId = vmRelationDO.getRow("VMInfo", new Criteria(Column.getColumn("VMInfo","VMINFOID"),vmInfoId, QueryConstants.EQUAL)).get("WORKSTATIONID");

                                        vmname = vmRelationDO.getRow("SystemInfo",new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),vmWorkstationId, QueryConstants.EQUAL)).getString("WORKSTATIONNAME");
                                    }
            						// setVMProp keeps each value's own type, so these entries hold
            						// Long, Integer and String objects rather than text.
            						Properties vmProp = new Properties();
            						setVMProp(vmProp, "VMName", (String) row.get("VMNAME"));
                                    if(vmname!=null)  setVMProp(vmProp, "Name", vmname);
            						setVMProp(vmProp, "VMIPAddress",  (String) row.get("VMIPADDRESS"));
            						setVMProp(vmProp, "CPUReservation",  (Long) row.get("CPURESERVATION"));
            						setVMProp(vmProp, "CPULimit",  (String) row.get("CPULIMIT"));
            						setVMProp(vmProp, "CPUReservationInPercentage",  (Integer)row.get("CPURESERVATIONINPERCENTAGE"));
            						setVMProp(vmProp, "CPULimitInPercentage",  (Integer) row.get("CPULIMITINPERCENTAGE"));
            						setVMProp(vmProp, "CPUShares",  (Integer) row.get("CPUSHARES"));
            						setVMProp(vmProp, "CPUSharesLevel",  (String) row.get("CPUSHARESLEVEL"));
            						setVMProp(vmProp, "CPUConfigured",  (String) row.get("CPUCONFIGURED"));
                                    // MEMORYRESERVATION is divided by 1048576 with integer
                                    // division. For example, 2147483648 becomes 2048, and 1500000
                                    // becomes 1.
                                    if(row.get("MEMORYRESERVATION")!=null){
                                        Long memoryReservation = (Long)row.get("MEMORYRESERVATION");
                                        Long memoryReservationInMB = memoryReservation/(long)(1048576);
                                        setVMProp(vmProp, "MemoryReservation",  memoryReservationInMB);
                                    }
            			    		setVMProp(vmProp, "MemoryLimit",  (String) row.get("MEMORYLIMIT"));
            						setVMProp(vmProp, "MemoryShares",  (Integer) row.get("MEMORYSHARES"));
            						setVMProp(vmProp, "MemorySharesLevel",  (String) row.get("MEMORYSHARESLEVEL"));
            						setVMProp(vmProp, "MemoryConfigured",  (String) row.get("MEMORYCONFIGURED"));
                                    if (vmProp.size() > 0) {
                                        vmList.add(vmProp);
            				    	}
                                }
            				    if (!vmList.isEmpty()) {
                                    hashTable.put    ("VirtualMachines", vmList);
            					}

                                // The workstation's AssetActivityField row is keyed by RESOURCEID,
                                // which equals the workstation id.
                                Row assetActivityFieldRow = scannedDO.getRow("AssetActivityField", new Criteria(Column.getColumn("AssetActivityField","RESOURCEID"), wsId, QueryConstants.EQUAL));
                                if (assetActivityFieldRow != null) {
                                    Row operationStatusRow = scannedDO.getRow("OperationStatus",  assetActivityFieldRow);

                                    // Missing status or history text becomes an empty string, so
                                    // both keys are always set once the activity row exists.
                                    hashTable.put("status", operationStatusRow==null ? "" :operationStatusRow.getString("NAME"));
                                    hashTable.put("auditComment", assetActivityFieldRow.getString("HISTORY_DESCRIPTION") ==null?"" : assetActivityFieldRow.getString("HISTORY_DESCRIPTION"));
                                }

   
                                // softwareLt receives one Properties per distinct software name.
                                // softwareData caches name to central id, and swMeteringHash
                                // collects usage per software name.
                                ArrayList softwareLt = new ArrayList();
                                Hashtable softwareData = new Hashtable();
								Hashtable swMeteringHash = new Hashtable();
                                // criteria is reused further down for the central SoftwareList
                                // lookups.
                                Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"), wsId, QueryConstants.EQUAL);
                                Iterator softwareInfoRows  =  scannedDO.getRows("SoftwareInfo", criteria);
                                while(softwareInfoRows.hasNext()) {
                                        Row softwareInfoRow  =  (Row)softwareInfoRows.next();
                                        Object softwareId  =  softwareInfoRow.get("SOFTWAREID");


                                        // findRow matches on the columns set in the template row,
                                        // here SOFTWAREID, inside the parsed file.
                                        Row softwareListRow  =  new Row("SoftwareList");
                                        softwareListRow.set("SOFTWAREID", softwareId);
                                        softwareListRow = scannedDO.findRow(softwareListRow);
                                        if (softwareListRow != null) {
                                                String softwareName  =  (String)softwareListRow.get("SOFTWARENAME");
                                                // A reconciled name replaces the scanned one, so two
                                                // scanned titles that reconcile to the same software
                                                // become one entry.
                                                Long swId = SoftwareUtil.getInstance().getReconciledSwId(softwareName);
                                                if (swId != null) {
                                                    softwareName = SoftwareUtil.getInstance().getSoftwareName(swId);
                                                }
                                                // A name already cached from the central lookup is
                                                // skipped. continue moves on to the next
                                                // SoftwareInfo row, so the metering block below is
                                                // also skipped for it.
                                                swId = (Long)softwareData.get(softwareName);
                                                if(swId  !=  null){
                                                        continue;
                                                }
                                                // Looks up the central SoftwareList by name. Only
                                                // names found there are cached, so a name that is
                                                // not stored centrally is looked up again every time
                                                // it recurs.
                                                criteria = new Criteria(Column.getColumn("SoftwareList","SOFTWARENAME"), softwareName,QueryConstants.EQUAL, false);
                                                DataObject swListDO = persistenceRemote.get("SoftwareList", criteria);
                                                if (swListDO.containsTable("SoftwareList")) {
                                                    Row swListRow = swListDO.getFirstRow("SoftwareList");
                                                    swId = (Long) swListRow.get("SOFTWAREID");
                                                    softwareData.put(softwareName, swId);
                                                }

                                                // The vendor name comes from the manufacturer row in
                                                // the file, found by SWMANUFACTURERID.
                                                Row softwareMfgRow  =  new Row("SoftwareManufacturer");
                                                softwareMfgRow.set("SWMANUFACTURERID", softwareListRow.get("SWMANUFACTURERID"));
                                                softwareMfgRow = scannedDO.findRow(softwareMfgRow);
                                                String sMan = null;
                                                if (softwareMfgRow != null){
                                                        sMan = softwareMfgRow.getString("NAME");
                                                }

                                                String sDesc = (String)softwareListRow.get("DESCRIPTION");
                                                String sLocation = softwareInfoRow.getString("LOCATION");
                                                String sSize = softwareInfoRow.getString("FILESIZE");
                                                String sVersion = softwareInfoRow.getString("FILEVERSION");
                                                Long sTime = softwareInfoRow.getLong("FILECREATEDTIME");
                                                String productId = null;
                                                String productKey = null;

                                                // The product id and key come from
                                                // SWInstallationKeyInfo, matched on this
                                                // installation's SOFTWAREINFOID.
                                                Row swinstallationKeyInfoRow  =  new Row("SWInstallationKeyInfo");
                                                swinstallationKeyInfoRow.set("SOFTWAREINFOID", softwareInfoRow.get("SOFTWAREINFOID"));
                                                swinstallationKeyInfoRow = scannedDO.findRow(swinstallationKeyInfoRow);
                                                if (swinstallationKeyInfoRow != null){
                                                productId = swinstallationKeyInfoRow.getString("PRODUCTID");
                                                productKey = swinstallationKeyInfoRow.getString("PRODUCTKEY");
                                                }
                                                // Only non-null values are put, because Properties,
                                                // as a Hashtable, rejects null values.
                                                Properties softProp = new Properties();
                                                softProp.put("Name", softwareName);
                                                if(sLocation != null){
                                                softProp.put("Location", sLocation);
                                                }
                                                if(sTime != null){
                                                softProp.put("InstallDate", sTime);
                                                }
                                                if(sVersion != null){
                                                softProp.put("Version", sVersion);
                                                }
                                                if(sSize != null){
                                                softProp.put("Size", sSize);
                                                }
                                                if(sDesc != null){
                                                softProp.put("Description", sDesc);
                                                }
                                                if(sMan != null){
                                                softProp.put("Vendor", sMan);
                                                }
                                                if(productId != null){
                                                softProp.put("ProductID", productId);
                                                }
                                                if(productKey != null){
                                                softProp.put("ProductKey", productKey);
                                                }
                                                // Software in the Operating System category gets the
                                                // usage type "Frequently".
                                                if(CommonAssetUtil.getInstance().getSoftwareCategoryId("Operating System").equals(softwareListRow.getLong("SOFTWARECATEGORYID"))) {
                                                    softProp.put("SOFTWAREUSAGETYPEID", "Frequently");
                                                }
                                                // Always true, because Name was put above, so every
                                                // software row that reaches this point is added.
                                                if(softProp.containsKey("Name")){
                                                softwareLt.add(softProp);
                                                }
                                        }

										/**Software Metering Details */
										ArrayList meterUsersList = new ArrayList();       
										// Metering rows for this software installation, selected
										// by SOFTWAREINFOID.
										Criteria c1 = new Criteria(Column.getColumn("SWMeteringData","SOFTWAREINFOID"),softwareInfoRow.get("SOFTWAREINFOID"),QueryConstants.EQUAL);
										Iterator rows = scannedDO.getRows("SWMeteringData",c1);					
										while (rows.hasNext()) {
											Row meteringRow = (Row) rows.next();
											Long startUsedTime = meteringRow.getLong("STARTUSEDTIME");
											Long lastUsed = meteringRow.getLong("LASTUSED");
											Long runCount = meteringRow.getLong("RUNCOUNT");
											Long runTime = meteringRow.getLong("RUNTIME");
											Object userId = meteringRow.get("USERID");

											// The account is found in the file by USERID. A
											// metering row whose user account is missing makes
											// getString throw, and the whole workstation counts as
											// failed.
											Row userAccRow = new Row("UsersAccountInfo");
											userAccRow.set("USERID", userId);
											userAccRow = scannedDO.findRow(userAccRow);
											String sid = userAccRow.getString("SID");

											Properties softMetProp = new Properties();
											if (startUsedTime != null) {
												softMetProp.setProperty("StartTime", String.valueOf(startUsedTime));
											}
											if (lastUsed != null) {
												softMetProp.setProperty("LastUsed", String.valueOf(lastUsed));
											}
											if (runCount != null) {
												softMetProp.setProperty("RunCount", String.valueOf(runCount));
											}
											if (runTime != null) {
												softMetProp.setProperty("RunTime", String.valueOf(runTime));
											}
											if (sid != null) {
												softMetProp.setProperty("SID", sid);
											}
											// Each metering row adds one Properties, even when all
											// of its values are null.
											meterUsersList.add(softMetProp);
										}
										// Keyed by the scanned SOFTWARENAME, not by the reconciled
										// name used in softwareLt.
										if (!meterUsersList.isEmpty()) {
											String softwareName = (String) softwareListRow.get("SOFTWARENAME");
											swMeteringHash.put(softwareName, meterUsersList);
										}
										/**End of Software Metering Details */
                                }


                                // Hotfixes are matched to the central HotFixList by name. Hotfixes
                                // not present centrally are added there first.
                                ArrayList hotfixArrList = new ArrayList();
                                Criteria hotfixCriteria  =  new Criteria(Column.getColumn("SystemHotFixInfo","WORKSTATIONID"), wsId, QueryConstants.EQUAL);
                                Iterator systemHotfixInfoRows =  scannedDO.getRows("SystemHotFixInfo", hotfixCriteria);
                                while(systemHotfixInfoRows.hasNext()){
                                        Row  systemHotfixInfoRow =    (Row)systemHotfixInfoRows.next();
                                        Object hotfixId =  systemHotfixInfoRow.get("HOTFIXID");


                                        // The hotfix row in the file is found by the id that
                                        // SystemHotFixInfo refers to.
                                        Row hotfixListRow  =  new Row("HotFixList");
                                        hotfixListRow.set("HOTFIXID",hotfixId);
                                        hotfixListRow = scannedDO.findRow(hotfixListRow);
                                        if(hotfixListRow != null){
                                                String hotfixName = (String)hotfixListRow.get("HOTFIXNAME");
                                                // Looked up by HOTFIXNAME. The fourth Criteria
                                                // argument is false here, as in the software lookup.
                                                hotfixCriteria  =  new Criteria(Column.getColumn("HotFixList", "HOTFIXNAME"),hotfixName, QueryConstants.EQUAL, false);
                                                DataObject hfListDO = persistenceRemote.get("HotFixList", hotfixCriteria);
                                                if (hfListDO.containsTable("HotFixList")) {
                                                    Row hfListRow = hfListDO.getFirstRow("HotFixList");
                                                    Long hfId = (Long)hfListRow.get("HOTFIXID");
                                                    // These set calls change only the in-memory row of
                                                    // the parsed file. Nothing in this method writes
                                                    // SystemHotFixInfo to the database.
                                                    systemHotfixInfoRow.set("HOTFIXID", hfId);
                                                    systemHotfixInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
                                                    Properties hotfixProp = new Properties();
												
                                                    String HotFixID = hfListRow.getString("HOTFIXNAME");
                                                    String  Description = hfListRow.getString("DESCRIPTION");
                                                    String InstalledBy = systemHotfixInfoRow.getString("INSTALLEDBY");
                                                    String InstalledOn = systemHotfixInfoRow.getString("INSTALLEDON");
                                                    if(HotFixID != null){
                                                        hotfixProp.put("HotFixID", HotFixID);
                                                    }
                                                    if(Description != null){
                                                        hotfixProp.put("Description", Description);
                                                    }
                                                    if(InstalledBy != null){
                                                        hotfixProp.put("InstalledBy", InstalledBy);
                                                    }
                                                    if(InstalledOn != null){
                                                        hotfixProp.put("InstalledOn", InstalledOn);
                                                    }
                                                    hotfixArrList.add(hotfixProp);                                               
                                                }
                                                else{
                                                    // A hotfix unknown to the central server is added
                                                    // from the row in the file, and the stored row
                                                    // returned by add supplies the HOTFIXID used from
                                                    // here on.
                                                    DataObject temDO  =  persistenceRemote.constructDataObject();
                                                    temDO.addRow(hotfixListRow);
                                                    temDO  =  persistenceRemote.add(temDO);
                                                    hotfixListRow = temDO.getFirstRow("HotFixList");
                                                    systemHotfixInfoRow.set("HOTFIXID", hotfixListRow.get("HOTFIXID"));
                                                    systemHotfixInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
                                                    Properties hotfixProp = new Properties();
												
                                                    String HotFixID = hotfixListRow.getString("HOTFIXNAME");
                                                    String  Description = hotfixListRow.getString("DESCRIPTION");
                                                    String InstalledBy = systemHotfixInfoRow.getString("INSTALLEDBY");
                                                    String InstalledOn = systemHotfixInfoRow.getString("INSTALLEDON");
                                                    if(HotFixID != null){
                                                        hotfixProp.put("HotFixID", HotFixID);
                                                    }
                                                    if(Description != null){
                                                        hotfixProp.put("Description", Description);
                                                    }
                                                    if(InstalledBy != null){
                                                        hotfixProp.put("InstalledBy", InstalledBy);
                                                    }
                                                    if(InstalledOn != null){
                                                        hotfixProp.put("InstalledOn", InstalledOn);
                                                    }
                                                    hotfixArrList.add(hotfixProp);
                                                    // HotFixSoftwareInfo rows in the file are selected
                                                    // using the id returned by the add.
                                                    Object hofixId=hotfixListRow.get("HOTFIXID");
                                                    Criteria hotfixSWInfoCriteria  =  new Criteria(Column.getColumn("HotFixSoftwareInfo","HOTFIXID"), hofixId, QueryConstants.EQUAL);
                                                    Iterator hotfixSoftwareInfoRows  =  scannedDO.getRows("HotFixSoftwareInfo", hotfixSWInfoCriteria);
                                                    while(hotfixSoftwareInfoRows.hasNext()) {
                                                            Row hotfixSoftwareInfoRow  =  (Row)hotfixSoftwareInfoRows.next();
                                                            Object softwareId  =  hotfixSoftwareInfoRow.get("SOFTWAREID");

                                                            Row swListRow  =  new Row("SoftwareList");
                                                            swListRow.set("SOFTWAREID", softwareId);

                                                            swListRow = scannedDO.findRow(swListRow);
                                                            String softwareName  =  (String)swListRow.get("SOFTWARENAME");
                                                            // Uses the name cache filled by the software loop
                                                            // above, and falls back to a central SoftwareList
                                                            // lookup by name.
                                                            Long swId = (Long)softwareData.get(softwareName);
                                                            if(swId==null) {
                                                                criteria = new Criteria(Column.getColumn("SoftwareList","SOFTWARENAME"), softwareName,QueryConstants.EQUAL, false);
                                                                DataObject swListDO = persistenceRemote.get("SoftwareList", criteria);
                                                                if (swListDO.containsTable("SoftwareList")) {
                                                                    swListRow = swListDO.getFirstRow("SoftwareList");
                                                                    swId = (Long) swListRow.get("SOFTWAREID");
                                                                    softwareData.put(softwareName, swId);
                                                                }
                                                            }

                                                            // Rows whose software is not present centrally keep
                                                            // the SOFTWAREID they had in the file.
                                                            if(swId != null) {
                                                            hotfixSoftwareInfoRow.set("SOFTWAREID", swId);
                                                            }

                                                    }


                                                }
                                             }

                                   }

                                // "HotFix" is added only when at least one hotfix was built.
                                if(hotfixArrList.isEmpty()){
                                } else{
                                hashTable.put("HotFix", hotfixArrList);
                                }

                                // The workstation name labels the discovery object. props carries
                                // the name, service tag, a fixed scan type and the site chosen for
                                // this import.
                                DiscoveryObject disObj = new DiscoveryObject(wsName);                                
                                HashMap props = new HashMap();
                                props.put("workstation", wsName);
                                props.put("serviceTag", serviceTag);
                                props.put("scanType","Distributed asset Scan");
                                props.put("siteId",siteId);
                                
                                // Hands the sections, the software list and the metering table to
                                // ScanDataAPIHandler. An exception from it counts this workstation
                                // as failed.
                                ScanDataAPIHandler.getInstance().handleScanData(disObj, props, hashTable, softwareLt, swMeteringHash);
                            }
                            catch (Exception e) {
                                // Logged with the workstation name, and the loop continues with
                                // the next SystemInfo row.
                                failedImportWorkstationsCount++;
                                logger.log(Level.INFO,"Wsname : "+wsName);
                                e.printStackTrace();
                                DistributedScanLoggerAction.importLog("Workstation : "+wsName+ e.getMessage());
                            }
                        }
                    }
                }
            }
        // The duration covers every workstation file in the folder.
        logger.log(Level.INFO,"Time taken to import workstations "+(System.currentTimeMillis()-currentTime));
        return  failedImportWorkstationsCount;

    }

    /**
     * Unlike setProperty, keeps the value's own type, so VM entries hold Long or Integer objects
     * rather than text. Null values are skipped because Properties rejects them.
     */
    private void setVMProp(Properties prop, String key, Object value) throws Exception {
		if(value!=null)
		{
			prop.put(key, value);
		}
	}

    /**
     * For each network-device XML in the folder, resolves the component type locally, then sends
     * every Resources row to one of three handlers: IP phones to CiscoIPPhoneAuditUtil, mobile
     * devices to MobileDiscoveryUtil, and every other type to ScanDataAPIHandler.handleSnmpScan as
     * JSON. Per-device failures are counted and the loop continues. A file whose type cannot be
     * resolved counts as one failure.
     */
    public int importNetworkDevices(File file, Long cTime, Long siteId, Long regionId) throws Exception {
        logger.log(Level.INFO, "Starting to import Network Devices");
        String date = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm_ss_SSS");
        String rootDir = SDDataManager.getInstance().getRootDir();
        String exportDIR = rootDir+"exportimport";
        String tempDIR = exportDIR+File.separator+"scandata_" + date;
        String filePath="";
        String fileName = "";
        int failedImportNetworkDevicesCount = 0;
        JSONObject udfdetails = null;
        // Tables that hold many rows per device. They are sent as JSON arrays, while every other
        // mapped table is sent as a single object.
        HashSet collectionEntities= new HashSet(Arrays.asList(new String[]{"SwitchPort","PrinterInputSubUnits","PrinterOutputSubUnits","PrinterMarkerSubUnits","PrinterMarkerSuppSubUnits","NetworkDeviceInterfaces"}));
        // The folder that was passed in is listed, and paths are rebuilt from tempDIR, so both
        // must be the same extracted folder.
        File[] files = file.listFiles();
        for(int i=0;i<files.length;i++){
            File completefile = files[i];
            String newFileName = completefile.getName();

            if (newFileName.indexOf("_networkdevices_") != -1) {
                // The additional-field JSON files share the "_networkdevices_" part of the name.
                // They are skipped here and read alongside their XML file instead.
                if(newFileName.indexOf("_additionalfield_")==-1){
                    filePath = tempDIR + File.separator + newFileName;
                    // For example, "scandata_networkdevices_12_345.xml" gives "12_345", which
                    // names "scandata_networkdevices_additionalfield_12_345.json".
                    fileName = newFileName.split("_networkdevices_")[1].split(".xml")[0];
                    File udfDetailsFile = new File(tempDIR+File.separator+"scandata_networkdevices_additionalfield_"+fileName+".json") ;
                    if(udfDetailsFile.exists()) {
                        udfdetails = APIFrameworkUtil.getJSONObjectFromFile(udfDetailsFile);
                    }
                    // One file holds up to 25 devices of a single component type, as written by
                    // exportEachNetworkDevices.
                    DataObject scannedDO=Xml2DoConverter.transform(filePath, SECURITY_PROPERTIES);
                    // Files without a ComponentType row are skipped without being counted.
                    if (scannedDO.containsTable("ComponentType")) {
                        Row cTypeRow = scannedDO.getFirstRow("ComponentType");
                        String cTypeName = (String)cTypeRow.get("COMPONENTTYPENAME");
                        String cTypeIntName = (String)cTypeRow.get("INTERNALNAME");
                        Long cTypeId=null;
                        // The internal name is tried first (second argument true), then the
                        // display name, because a type's local id may differ from its id on the
                        // source server.
                        if(cTypeIntName != null){
                            cTypeId = AssetUtil.getInstance().getComponentTypeId(cTypeIntName, true);
                        }
                        if(cTypeId == null){
                            cTypeId = AssetUtil.getInstance().getComponentTypeId(cTypeName, false);
                        }
                        // Stays empty when the type cannot be resolved, which leads to the failure
                        // branch at the end.
                        List<Long> parentCts = new ArrayList<>();
                        // The mapping table is re-read for every device file.
                        DataObject productTypeSnmpMappingDO = DataAccessUtil.getInstance().get("ProductTypeToSnmpMapping", (Criteria) null);
                        List<String> tableNames = new ArrayList<>();
                        if (cTypeId != null) {
                            String tableName;
                            parentCts = CustomModuleUtil.getParentModules(cTypeId);
                            parentCts.add(cTypeId);
                            Criteria snmpMappingCriteria = new Criteria(Column.getColumn("ProductTypeToSnmpMapping", "COMPONENTTYPEID"), parentCts.toArray(), QueryConstants.IN);
                            Iterator snmpMappingRows = productTypeSnmpMappingDO.getRows("ProductTypeToSnmpMapping", snmpMappingCriteria);
                            while (snmpMappingRows.hasNext()) {
                                Row snmpMappingRow = (Row)snmpMappingRows.next();
                                tableName = (String)snmpMappingRow.get("TABLENAME");
                                tableNames.add(tableName);
                            }
                            // The base tables each device carries. Only those with an API mapping
                            // from getTableMapping end up in the SNMP JSON.
                            tableNames.add("Resources");
                            tableNames.add("NetworkInfo");
                            tableNames.add("ComponentType");
                            tableNames.add("ComponentDefinition");
                            tableNames.add("AssetAdditionalFields");
                            // Same built-in type ids and the same first-match chain as
                            // exportNetworkDevices, so the same extra tables are expected in the
                            // file.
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
                            Long componentTypeIdCisIpPhone = AssetUtil.getInstance().getComponentTypeId("Cisco IP Phone", true);
                            Long componentTypeIdIpPhone = AssetUtil.getInstance().getComponentTypeId("IP Phone", true);
                            Long componentTypeIdMDM = AssetUtil.getInstance().getComponentTypeId("Mobile Device", true);
                            if (parentCts.contains(componentTypeIdPrinter)) {
                                tableNames.add("PrinterAsset");
                            } else if (parentCts.contains(componentTypeIdSwitch)) {
                                tableNames.add("SwitchAsset");
                            } else if (parentCts.contains(componentTypeIdRouter)) {
                                tableNames.add("RouterAsset");
                            } else if (parentCts.contains(componentTypeIdFirewall)) {
                                tableNames.add("FirewallAsset");
                            } else if (parentCts.contains(componentTypeIdVideoencoder)) {
                                tableNames.add("VideoEncoderAsset");
                            } else if (parentCts.contains(componentTypeIdIps)) {
                                tableNames.add("IPSAsset");
                            } else if (parentCts.contains(componentTypeIdNtp)) {
                                tableNames.add("NTPAsset");
                            } else if (parentCts.contains(componentTypeIdRack)) {
                                tableNames.add("RackAsset");
                            } else if (parentCts.contains(componentTypeIdUps)) {
                                tableNames.add("UPSAsset");
                            } else if (parentCts.contains(componentTypeIdStoragedevice)) {
                                tableNames.add("StorageDeviceAsset");
                            } else if (parentCts.contains(componentTypeIdRoomsensor)) {
                                tableNames.add("RoomSensorAsset");
                            } else if (parentCts.contains(componentTypeIdCisIpPhone)) {
                                tableNames.add("CiscoIPPhoneAsset");
                                tableNames.add("IPPhoneAsset");
                            } else if (parentCts.contains(componentTypeIdIpPhone)) {
                                tableNames.add("IPPhoneAsset");
                            } else if (parentCts.contains(componentTypeIdMDM)) {
                                tableNames.add("MobileDevices");
                                tableNames.add("MobileNetworkInfo");
                                tableNames.add("MobileCertificatesInfo");
                                tableNames.add("MobileAppInfo");
                                tableNames.add("MobileApplications");
                            }
                            // Files with no Resources rows import nothing and count nothing.
                            if (scannedDO.containsTable("Resources")) {
                                Iterator resourceRows = scannedDO.getRows("Resources");
                                while (resourceRows.hasNext()) {
                                    // Declared outside the try so the failure log can name the
                                    // device.
                                    String deviceName = null;
                                    try
                                    {
                                        Row resourceRow = (Row)resourceRows.next();
                                        // Keyed by this id, the device's rows in the other tables
                                        // are found: by RESOURCEID, by WORKSTATIONID in
                                        // NetworkInfo, and by APPID for mobile applications.
                                        Long resourceId = resourceRow.getLong("RESOURCEID");
                                        deviceName = resourceRow.getString("RESOURCENAME");
                                        DiscoveryObject disObj = new DiscoveryObject(deviceName);
                                        Hashtable outputTable = new Hashtable();
                                        // Passed to every handler: the scan type and the site
                                        // chosen for this import.
                                        HashMap props = new HashMap();
                                        props.put("scanType", "Distributed asset Scan");
                                        props.put("siteId", siteId);
                                        // Both IP phone variants take this branch. Their values go
                                        // into a flat Hashtable with lowercase keys.
                                        if (parentCts.contains(componentTypeIdCisIpPhone) || parentCts.contains(componentTypeIdIpPhone)) {
                                            // The device's Resources row, its type, its product
                                            // and its NetworkInfo row are each expected in the
                                            // file. A missing one throws, and the device counts as
                                            // failed.
                                            Row resRow = getSnmpRowFromScannedDO("Resources", resourceId, scannedDO, "RESOURCEID");
                                            outputTable.put("hostname", deviceName);
                                            if (resRow.getString("SCANSERIALNUMBER") != null) {
                                                outputTable.put("serialnumber", resRow.getString("SCANSERIALNUMBER"));
                                            }
                                            Long componentTypeId = resourceRow.getLong("ENTITY_ID");
                                            Row ctRow = getSnmpRowFromScannedDO("ComponentType", componentTypeId, scannedDO, "COMPONENTTYPEID");
                                            outputTable.put("COMPONENTTYPENAME", ctRow.getString("COMPONENTTYPENAME"));
                                            Long componentId = resourceRow.getLong("COMPONENTID");
                                            Row cdRow = getSnmpRowFromScannedDO("ComponentDefinition", componentId, scannedDO, "COMPONENTID");
                                            outputTable.put("modelnumber", cdRow.getString("COMPONENTNAME"));
                                            Row niRow = getSnmpRowFromScannedDO("NetworkInfo", resourceId, scannedDO, "WORKSTATIONID");
                                            if (niRow.getString("IPADDRESS") != null) {
                                                outputTable.put("ipaddress", niRow.getString("IPADDRESS"));
                                            }
                                            if (niRow.getString("MACADDRESS") != null) {
                                                outputTable.put("macaddress", niRow.getString("MACADDRESS"));
                                            }
                                            if (niRow.getString("IPNETMASK") != null) {
                                                outputTable.put("ipnetmask", niRow.getString("IPNETMASK"));
                                            }
                                            // Every non-null column of the phone table is copied
                                            // under its lowercase name.
                                            Row cipRow = getSnmpRowFromScannedDO("CiscoIPPhoneAsset", resourceId, scannedDO, "RESOURCEID");
                                            if (cipRow != null) {
                                                JSONObject cisJson = getJsonForRow(cipRow);
                                                Iterator<String> keys = cisJson.keys();
                                                while(keys.hasNext())
                                                {
                                                    String key = keys.next();
                                                    // Lowercasing may collide with keys set above. For
                                                    // example, a column named IPADDRESS would replace
                                                    // the NetworkInfo value, because later puts
                                                    // overwrite earlier ones.
                                                    outputTable.put(key.toLowerCase(),cisJson.get(key));
                                                }
                                            }
                                            // The handler receives a null second argument, the
                                            // site, a true flag and the assembled table.
                                            CiscoIPPhoneAuditUtil.getInstance().handleCiscoIPPhoneDiscovery(disObj, null, siteId, props, Boolean.valueOf(true), outputTable);
                                        } else if (parentCts.contains(componentTypeIdMDM)) {
                                            // The mobile branch fills separate Properties for OS,
                                            // device, security and restrictions, plus lists of
                                            // certificates and apps.
                                            Properties osProp = new Properties();
                                            Properties deviceProp = new Properties();
                                            Properties securityProp = new Properties();
                                            Properties restrictionsProp = new Properties();
                                            List appsList = new ArrayList();
                                            List certificatesList = new ArrayList();
                                            // A missing MobileDevices row leaves the OS, security
                                            // and restriction sections empty, and the device is
                                            // still sent.
                                            Row devRow = getSnmpRowFromScannedDO("MobileDevices", resourceId, scannedDO);
                                            if(devRow != null) {
                                                Long osTypeId = devRow.getLong("OSTYPEID");
                                                // OSTYPEID is turned into an OS name by
                                                // MobileDiscoveryUtil before it is stored.
                                                String osName = MobileDiscoveryUtil.getInstance().getOsTypeName(osTypeId);
                                                setProperty(osProp, "Type", osName);
                                                setProperty(osProp, "UDID", devRow.getString("UDID"));
                                                setProperty(deviceProp, "NAME", deviceName);
                                                setProperty(deviceProp, "IMEI", devRow.getString("IMEI"));
                                                setProperty(deviceProp, "MODEL", devRow.getString("MODEL"));
                                                setProperty(deviceProp, "MODEM_FIRMWARE_VERSION", devRow.getString("MODEMFIRMWAREVERSION"));
                                                setProperty(deviceProp, "SERIAL_NUMBER", devRow.getString("SERIALNUMBER"));
                                                setProperty(deviceProp, "OS_VERSION", devRow.getString("OSVERSION"));
                                                setProperty(deviceProp, "BUILD_VERSION", devRow.getString("BUILDVERSION"));
                                                Long componentId = resourceRow.getLong("COMPONENTID");
                                                // The product name comes from the
                                                // ComponentDefinition row found by the device's
                                                // COMPONENTID.
                                                Row prodRow = getSnmpRowFromScannedDO("ComponentDefinition", componentId, scannedDO, "COMPONENTID");
                                                setProperty(deviceProp, "PRODUCT_NAME", prodRow.getString("COMPONENTNAME"));
                                                setProperty(securityProp, "HARDWARE_ENCRYPTION_CAPS", devRow.getString("HARDWAREENCRYPTIONSCAPS"));
                                                setProperty(securityProp, "PASSCODE_COMPLAINT", devRow.getBoolean("PASSCODECOMPLIANT"));
                                                setProperty(securityProp, "PASSCODE_COMPLAINT_PROFILES", devRow.getBoolean("PASSCODECOMPLIANTWITHPROFILES"));
                                                setProperty(securityProp, "PASSCODE_PRESENT", devRow.getBoolean("PASSCODEPRESENT"));
                                                setProperty(restrictionsProp, "ALLOW_CAMERA", devRow.getBoolean("ALLOW_CAMERA"));
                                                setProperty(restrictionsProp, "ALLOW_BACKGROUND_DATA", devRow.getBoolean("ALLOW_BACKGROUND_DATA"));
                                                setProperty(restrictionsProp, "ACTIVATE_DATA_NETWORK", devRow.getBoolean("ACTIVATE_DATA_NETWORK"));
                                                setProperty(restrictionsProp, "ALLOW_BLUETOOTH", devRow.getBoolean("ALLOW_BLUETOOTH"));
                                                setProperty(restrictionsProp, "ALLOW_NFC", devRow.getBoolean("ALLOW_NFC"));
                                                setProperty(restrictionsProp, "DEVICE_ADMIN_ENABLED", devRow.getBoolean("DEVICE_ADMIN_ENABLED"));
                                                setProperty(restrictionsProp, "ALLOW_APP_INSTALLATION", devRow.getBoolean("ALLOW_APPINSTALLATION"));
                                                setProperty(restrictionsProp, "ALLOW_FACETIME", devRow.getBoolean("ALLOW_FACETIME"));
                                                setProperty(restrictionsProp, "ALLOW_SCREEN_CAPTURE", devRow.getBoolean("ALLOW_SCREENCAPTURE"));
                                                setProperty(restrictionsProp, "ALLOW_SYNC_WHILE_ROAMING", devRow.getBoolean("ALLOW_SYNCWHILEROAMING"));
                                                setProperty(restrictionsProp, "ALLOW_VOICE_DIALING", devRow.getBoolean("ALLOW_VOICEDIALING"));
                                                setProperty(restrictionsProp, "ALLOW_INAPP_PURCHASE", devRow.getBoolean("ALLOW_INAPPPURCHASE"));
                                                setProperty(restrictionsProp, "ALLOW_MULTIPLAYER_GAMING", devRow.getBoolean("ALLOW_MULTIPLAYERGAMING"));
                                                setProperty(restrictionsProp, "ALLOW_ADDING_GAME_FRIENDS", devRow.getBoolean("ALLOW_ADDINGGAMEFRIENDS"));
                                                setProperty(restrictionsProp, "FORCE_ENCRYPTED_BACKUP", devRow.getBoolean("FORCE_ENCRYPTEDBACKUP"));
                                                setProperty(restrictionsProp, "ALLOW_YOUTUBE", devRow.getBoolean("ALLOW_YOUTUBE"));
                                                setProperty(restrictionsProp, "ALLOW_ITUNES", devRow.getBoolean("ALLOW_ITUNES"));
                                                setProperty(restrictionsProp, "ALLOW_SAFARI", devRow.getBoolean("ALLOW_SAFARI"));
                                                setProperty(restrictionsProp, "SAFARI_ALLOW_AUTO_FILL", devRow.getBoolean("SAFARI_ALLOW_AUTOFILL"));
                                                setProperty(restrictionsProp, "SAFARI_FORCE_FRAUD_WARNING", devRow.getBoolean("SAFARI_FORCE_FRAUDWARNING"));
                                                setProperty(restrictionsProp, "SAFARI_ALLOW_JAVASCRIPT", devRow.getBoolean("SAFARI_ALLOW_JAVASCRIPT"));
                                                setProperty(restrictionsProp, "SAFARI_ALLOW_POPUPS", devRow.getBoolean("SAFARI_ALLOW_POPUPS"));
                                                setProperty(restrictionsProp, "SAFARI_ACCEPT_COOKIES", devRow.getBoolean("SAFARI_ACCEPT_COOKIES"));
                                                setProperty(restrictionsProp, "ALLOW_EXPLICIT_CONTENT", devRow.getBoolean("ALLOW_EXPLICITCONTENTS"));
                                            }

                                            // The network details go into deviceProp rather than a
                                            // separate section.
                                            Row mNetRow = getSnmpRowFromScannedDO("MobileNetworkInfo", resourceId, scannedDO);
                                            if(mNetRow != null){
                                                setProperty(deviceProp, "BLUETOOTH_MAC", mNetRow.getString("BLUETOOTHMAC"));
                                                setProperty(deviceProp, "CARRIER_SETTINGS_VERSION", mNetRow.getString("CARRIERSETTINGSVERSION"));
                                                setProperty(deviceProp, "CELLULAR_TECHNOLOGY", mNetRow.getString("CELLULARTECHNOLOGY"));
                                                setProperty(deviceProp, "CURRENT_CARRIER_NETWORK", mNetRow.getString("CURRENTCARRIERNETWORK"));
                                                setProperty(deviceProp, "CURRENT_MCC", mNetRow.getString("CURRENTMCC"));
                                                setProperty(deviceProp, "CURRENT_MNC", mNetRow.getString("CURRENTMNC"));
                                                setProperty(deviceProp, "ICCID", mNetRow.getString("ICCID"));
                                                setProperty(deviceProp, "DATA_ROAMING_ENABLED", mNetRow.getBoolean("DATAROAMINGENABLED"));
                                                setProperty(deviceProp, "IS_ROAMING", mNetRow.getBoolean("ISROAMING"));
                                                setProperty(deviceProp, "VOICE_ROAMING_ENABLED", mNetRow.getBoolean("VOICEROAMINGENABLED"));
                                                setProperty(deviceProp, "PHONE_NUMBER", mNetRow.getString("PHONENUMBER"));
                                                setProperty(deviceProp, "SUBSCRIBER_MCC", mNetRow.getString("SUBSCRIBERMCC"));
                                                setProperty(deviceProp, "SUBSCRIBER_MNC", mNetRow.getString("SUBSCRIBERMNC"));
                                                setProperty(deviceProp, "WIFI_MAC", mNetRow.getString("WIFIMAC"));
                                                setProperty(deviceProp, "SIM_CARRIER_NETWORK", mNetRow.getString("SIMCARRIERNETWORK"));

                                            }
                                            // One Properties per certificate row of the device.
                                            Iterator<Row> certRows = getSnmpRowsFromScannedDO("MobileCertificatesInfo", resourceId, scannedDO);
                                            while (certRows.hasNext()) {
                                                Row certRow = certRows.next();
                                                Properties certProp = new Properties();
                                                setProperty(certProp, "CERTIFICATE_NAME", certRow.getString("COMMONNAME"));
                                                setProperty(certProp, "IDENTIFY", certRow.getBoolean("ISIDENTITY"));
                                                if (certProp.size() > 0) {
                                                    certificatesList.add(certProp);
                                                }
                                            }

                                            // Each app row gets its name, version, identifier and
                                            // bundle size from the MobileApplications row with the
                                            // same APPID.
                                            Iterator<Row> appRows = getSnmpRowsFromScannedDO("MobileAppInfo", resourceId, scannedDO);
                                            while (appRows.hasNext()) {
                                                Row appRow = appRows.next();
                                                Properties appProp = new Properties();
                                                setProperty(appProp, "DYNAMIC_SIZE", appRow.getLong("DYNAMICSIZE"));
                                                // A MobileApplications row missing from the file
                                                // makes the next line throw, and the device counts
                                                // as failed.
                                                Row appDataRow = getSnmpRowFromScannedDO("MobileApplications", appRow.getLong("APPID"), scannedDO, "APPID");
                                                setProperty(appProp, "APP_NAME", appDataRow.getString("APPNAME"));
                                                setProperty(appProp, "APP_VERSION", appDataRow.getString("APPVERSION"));
                                                setProperty(appProp, "IDENTIFIER", appDataRow.getString("IDENTIFIER"));
                                                setProperty(appProp, "BUNDLE_SIZE", appDataRow.getLong("BUNDLESIZE"));
                                                if (appProp.size() > 0) {
                                                    appsList.add(appProp);
                                                }
                                            }
                                            // The flag is true and the site chosen for the import
                                            // is passed last.
                                            MobileDiscoveryUtil.getInstance().handleMobileScanData(deviceProp, osProp, securityProp, restrictionsProp, certificatesList, appsList, true, siteId);
                                        } else {
                                            // specialParams names the device, the locally resolved
                                            // type id and the product name. snmpJson holds one
                                            // entry per mapped table.
                                            JSONObject specialParams = new JSONObject();
                                            specialParams.put("Device_Name", deviceName);
                                            specialParams.put("Component_Type_Id", cTypeId);
                                            Long componentId = resourceRow.getLong("COMPONENTID");
                                            Row prodRow = getSnmpRowFromScannedDO("ComponentDefinition", componentId, scannedDO, "COMPONENTID");
                                            specialParams.put("Product_Name", prodRow.getString("COMPONENTNAME"));
                                            JSONObject snmpJson = new JSONObject();
                                            // Tables without a mapping from getTableMapping are
                                            // skipped, so ComponentType, ComponentDefinition and
                                            // AssetAdditionalFields never appear here.
                                            if (tableNames.size() > 0) {
                                                for (int j = 0; j < tableNames.size(); j++) {
                                                    tableName = tableNames.get(j);
                                                    HashMap apiMapping = getTableMapping(tableName);
                                                    if (apiMapping != null && apiMapping.size() > 0) {
                                                        // Collection tables become arrays, and a table with
                                                        // no rows for the device is left out.
                                                        if (collectionEntities.contains(tableName)) {
                                                            JSONArray rowArr = new JSONArray();
                                                            Iterator<Row> itr = getSnmpRowsFromScannedDO(tableName, resourceId, scannedDO);
                                                            while (itr.hasNext()) {
                                                                Row tableRow = itr.next();
                                                                JSONObject rowJson = getJsonForRow(tableRow);
                                                                rowArr.put(rowJson);
                                                            }
                                                            if (rowArr != null && rowArr.length() > 0) {
                                                                snmpJson.put(tableName, rowArr);
                                                            }
                                                        } else if ("RouterAsset".equals(tableName)||"SwitchAsset".equals(tableName)) {
                                                            // Router and switch rows have their sizes converted
                                                            // and are put even when the row is missing, in which
                                                            // case an empty object is sent.
                                                            Row tableRow = getSnmpRowFromScannedDO(tableName, resourceId, scannedDO);
                                                            JSONObject rowJson = getJsonForRow(tableRow);
                                                            // FLASHSIZE is divided by 1048576 with integer
                                                            // division. For example, 16777216 becomes 16.
                                                            if(rowJson.has("FLASHSIZE")){
                                                                long flashSize = rowJson.optLong("FLASHSIZE",0);
                                                                long flashSizeInMB = flashSize/(1024 * 1024);
                                                                rowJson.put("FLASHSIZE",flashSizeInMB);
                                                            }
                                                            // NVRAMSIZE is divided by 1024. For example, 131072
                                                            // becomes 128.
                                                            if(rowJson.has("NVRAMSIZE")){
                                                                long nvramSize = rowJson.optLong("NVRAMSIZE",0);
                                                                long nvramSizeInKB = nvramSize / 1024;
                                                                rowJson.put("NVRAMSIZE",nvramSizeInKB);
                                                            }
                                                            snmpJson.put(tableName, rowJson);
                                                        } else {
                                                            Row tableRow = null;
                                                            // NetworkInfo keeps the device id in WORKSTATIONID,
                                                            // while every other table here uses RESOURCEID.
                                                            if (tableName.equals("NetworkInfo")) {
                                                                tableRow = getSnmpRowFromScannedDO(tableName, resourceId, scannedDO, "WORKSTATIONID");
                                                            } else {
                                                                tableRow = getSnmpRowFromScannedDO(tableName, resourceId, scannedDO);
                                                            }
                                                            JSONObject rowJson = getJsonForRow(tableRow);
                                                            // A missing row gives an empty object, and that is
                                                            // not added.
                                                            if (!(rowJson.length() == 0)) {
                                                                snmpJson.put(tableName, rowJson);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // Additional fields come from the JSON file whose name
                                            // suffix matches this XML, looked up by the resource
                                            // id as a string.
                                            if(udfdetails!=null&&udfdetails.has(String.valueOf(resourceId))){
                                                snmpJson.put("AssetAdditionalFields",udfdetails.get(String.valueOf(resourceId)));
                                            }
                                            // The handler receives the discovery object, the table
                                            // JSON, the special parameters and the shared props.
                                            ScanDataAPIHandler.getInstance().handleSnmpScan(disObj, snmpJson, specialParams, props);
                                        }
                                    }
                                    catch (Exception e){
                                        // Counted per device and logged with the type name and
                                        // device name.
                                        failedImportNetworkDevicesCount++;
                                        DistributedScanLoggerAction.importLog(cTypeName+" : "+deviceName,e);
                                    }
                                }
                            }
                        }
                        else {
                            // One failure is counted for the whole file, whatever its number of
                            // devices, and none of its devices is imported.
                            failedImportNetworkDevicesCount++;
                            String err = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.scan.producttypehidden.localized.message");
                            ServiceDeskException se = new ServiceDeskException(err);
                            DistributedScanLoggerAction.importLog("Component Type not found in central"+cTypeName,se);

                        }
                    }
                }
            }
        }
        // The total of failed devices and unresolved files.
        return   failedImportNetworkDevicesCount;
    }

    /**
     * Reads every extracted file containing "_user_" and sends each user to the user API as an add
     * or an update. It decides between them by matching email, login name and domain against
     * existing users, and applies MSP account checks and password rules first. Each user is
     * handled in its own try block, so one failure is counted and the next user is processed.
     */
    public int importUsers(File file, Long cTime, Long siteId, Long regionId) throws Exception {
        logger.log(Level.INFO, "Starting importUsers");

        // Same millisecond pattern as importDevices, so the path matches the extracted folder that
        // was passed in.
        String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm_ss_SSS");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        String directory = exportDir + File.separator + "scandata" + "_" + dateTime;
        int failedImportUsersCount = 0;

        System.currentTimeMillis();
        // The folder is listed; file paths are rebuilt from directory.
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            File completefile = files[i];
            String newFileName = completefile.getName();
            // Only user batch files, scandata_user_<id>.xml.
            if (newFileName.indexOf("_user_") != -1) {
                String filePath = directory + File.separator + newFileName;
                // One file holds up to 50 users together with all their linked tables.
                DataObject scannedDO = Xml2DoConverter.transform(filePath, SECURITY_PROPERTIES);
                //Remove System user
                String sysUserName = "System";

                // Files with no AaaUser rows are skipped without being counted.
                if (scannedDO.containsTable("AaaUser")) {
                    Iterator aaaUserRows = scannedDO.getRows("AaaUser");
                    while (aaaUserRows.hasNext()) {
                        String userName = null;
                        String domainName = null;
                        String emailId = null;
                        try {
                            Row aaaUserRow = (Row) aaaUserRows.next();

                            // The match on FIRST_NAME is exact and case-sensitive, and such a row
                            // is skipped without being counted.
                            if (sysUserName.equals(aaaUserRow.get("FIRST_NAME"))) {
                                continue;
                            }

                            // This is the user's id on the source server, used only to find the
                            // user's rows inside the file.
                            Object user_Id = aaaUserRow.get("USER_ID");
                            boolean isUserAlreadyAvailable = false;
                            boolean canAddUser = true;
                            Long userId = null;
                            // When several AaaLogin rows match, the loop keeps the last one.
                            Criteria c3 = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), user_Id, QueryConstants.EQUAL);
                            Iterator aaaLoginRows = scannedDO.getRows("AaaLogin", c3);
                            Row aaaloginRow = null;
                            while (aaaLoginRows.hasNext()) {//getting aaalogin row of particular user id
                                aaaloginRow = (Row) aaaLoginRows.next();//for particular user
                            }

                            if (aaaloginRow != null) {
                                userName = (String) aaaloginRow.get("NAME");
                                domainName = (String) aaaloginRow.get("DOMAINNAME");
                            }

                            // The contact row leads to AaaContactInfo, which supplies the email
                            // used to match existing users.
                            Row aaaUserContactInfoRow = null;
                            Row aaaContactInfoRow = null;
                            Criteria aaaUserConInfoCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), user_Id, QueryConstants.EQUAL);
                            Iterator aaaUserConInfoRows = scannedDO.getRows("AaaUserContactInfo", aaaUserConInfoCriteria);
                            while (aaaUserConInfoRows.hasNext()) {//getting aaauser contact info row of particular user_id
                                aaaUserContactInfoRow = (Row) aaaUserConInfoRows.next();
                            }

                            // No contact row means emailId stays null, and matching then relies on
                            // the login name and domain.
                            if (aaaUserContactInfoRow != null) {
                                Object contactInfo_Id = aaaUserContactInfoRow.get("CONTACTINFO_ID");
                                aaaContactInfoRow = new Row("AaaContactInfo");
                                aaaContactInfoRow.set("CONTACTINFO_ID", contactInfo_Id);
                                aaaContactInfoRow = scannedDO.findRow(aaaContactInfoRow);
                                if (aaaContactInfoRow != null) {
                                    emailId = (String) aaaContactInfoRow.get("EMAILID");
                                }
                            }

                            // Check if the user is already present in the SQL DB. If yes update the userDetails with Remote Server info
                            userId = UserAdminUtil.getInstance().getUserIdToUpdate(emailId, userName, domainName);

                            // A null userId means no existing user matched, and the user is added
                            // rather than updated.
                            logger.log(Level.INFO, "DEBUG :USERIDDDDDDDDDDDDDD : {0}", userId);
                            RequesterDefForm rdf = new RequesterDefForm();
                            // A matched user decides the form type and marks the user as existing.
                            // Under an MSP license, a technician or a requester from another
                            // account is refused here as well.
                            if (userId != null) {
                                boolean isTechnician = UserAdminUtil.getInstance().isTechnician(new Long(userId));
                                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                                    if (isTechnician) {
                                        DistributedScanLoggerAction.importLog("Ignoring " + userId + " : Technicians cannot be imported from remote AE");
                                        canAddUser = false;
                                    } else if (!(MSPFactory.getAccountUtil().getAccountForSite(siteId)).equals(MSPFactory.getAccountUtil().getRequesterAccount(userId))) {
                                        DistributedScanLoggerAction.importLog("Failure " + userId + " : Requester doesn't belong to the site used for import");
                                        failedImportUsersCount++;
                                        canAddUser = false;
                                    }
                                }
                                logger.log(Level.INFO, "DEBUG :set isUserAlreadyAvailable as true");
                                isUserAlreadyAvailable = true;

                                // Technicians use TechnicianDefForm. The form is read only when a
                                // refused user is logged below.
                                if (isTechnician) {
                                    rdf = new TechnicianDefForm();
                                }
                            }

                            JSONObject userInputData = new JSONObject();

                            // The display name is taken from FIRST_NAME of AaaUser.
                            userInputData.put("name", (String) aaaUserRow.get("FIRST_NAME"));

                            // A null or empty description is sent as "-".
                            if (aaaUserRow.get("DESCRIPTION") != null && !"".equals((String) aaaUserRow.get("DESCRIPTION"))) {
                                userInputData.put("description", (String) aaaUserRow.get("DESCRIPTION"));
                            } else {
                                userInputData.put("description", "-");
                            }

                            // Email, phone and mobile are sent only when a contact info row
                            // exists.
                            if (aaaContactInfoRow != null) {
                                userInputData.put("email_id", (String) aaaContactInfoRow.get("EMAILID"));
                                userInputData.put("phone", (String) aaaContactInfoRow.get("LANDLINE"));
                                userInputData.put("mobile", (String) aaaContactInfoRow.get("MOBILE"));
                            }

                            // getDepartmentId resolves the department within the site. A null
                            // result omits the department from the request.
                            Long userDeptId = getDepartmentId(scannedDO, siteId, user_Id, isUserAlreadyAvailable);

                            if (userDeptId != null) {
                                JSONObject deptJSON = new JSONObject();
                                deptJSON.put("id", userDeptId.toString());
                                userInputData.put("department", deptJSON);
                            }

                            // Employee id, titles, name parts and SMS mail come from SDUser, when
                            // the file has that row.
                            Row sduser = scannedDO.getRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), user_Id, QueryConstants.EQUAL));
                            if (sduser != null) {
                                userInputData.put("employee_id", (String) sduser.get("EMPLOYEEID"));
                                userInputData.put("jobtitle", (String) sduser.get("JOBTITLE"));
                                userInputData.put("first_name", (String) sduser.get("FIRSTNAME"));
                                userInputData.put("middle_name", (String) sduser.get("MIDDLENAME"));
                                userInputData.put("last_name", (String) sduser.get("LASTNAME"));
                                userInputData.put("sms_mail_id", (String) sduser.get("SMSMAILID"));
                            }

                            Criteria c = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), user_Id, QueryConstants.EQUAL);
                            Iterator aaaloginRows = scannedDO.getRows("AaaLogin", c);
                            Row aaalogin = null;
                            while (aaaloginRows.hasNext()) {//getting aaalogin row of particular user id
                                aaalogin = (Row) aaaloginRows.next();//for particular user
                            }

                            // A user with a login must have a complete account, account-password
                            // and password chain. Otherwise the exception below counts the user as
                            // failed. A user with no AaaLogin row is sent with no login, password
                            // or domain.
                            if (aaalogin != null) {

                                userInputData.put("login_name", (String) aaalogin.get("NAME"));

                                String userPassword = null;
                                String salt = null;

                                // Each step of the chain keeps the last matching row, as with the
                                // login rows.
                                Criteria accountCri = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), aaalogin.get("LOGIN_ID"), QueryConstants.EQUAL);
                                Iterator aaaAccountRows = scannedDO.getRows("AaaAccount", accountCri);
                                Row aaaAccount = null;
                                while (aaaAccountRows.hasNext()) {
                                    aaaAccount = (Row) aaaAccountRows.next();
                                }
                                if (aaaAccount != null) {
                                    Criteria accountPassCri = new Criteria(Column.getColumn("AaaAccPassword", "ACCOUNT_ID"), aaaAccount.get("ACCOUNT_ID"), QueryConstants.EQUAL);
                                    Iterator aaaAccPasswordRows = scannedDO.getRows("AaaAccPassword", accountPassCri);
                                    Row aaaAccPassword = null;
                                    while (aaaAccPasswordRows.hasNext()) {
                                        aaaAccPassword = (Row) aaaAccPasswordRows.next();
                                    }
                                    if (aaaAccPassword != null) {

                                        Criteria passCri = new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), aaaAccPassword.get("PASSWORD_ID"), QueryConstants.EQUAL);
                                        Iterator AaaPasswordRows = scannedDO.getRows("AaaPassword", passCri);
                                        Row AaaPassword = null;
                                        while (AaaPasswordRows.hasNext()) {
                                            AaaPassword = (Row) AaaPasswordRows.next();
                                        }

                                        if (AaaPassword != null) {
                                            userPassword = (String) AaaPassword.get("PASSWORD");
                                            salt = (String) AaaPassword.get("SALT");
                                        }

                                    }
                                }

                                // Both the password and the salt are required for any user that
                                // has a login row.
                                if (userPassword == null || salt == null) {
                                    throw new Exception("Password has not been set");
                                }
                                // The stored password and salt from the source server are sent
                                // together with the "REMOTEDATA" marker.
                                userInputData.put("isFrom", "REMOTEDATA");
                                userInputData.put("password", userPassword);
                                userInputData.put("salt", salt);

                                String domainNameStr = (String) aaalogin.get("DOMAINNAME");

                                JSONObject domainJSON = new JSONObject();
                                // A real domain name is resolved to a local domain id through
                                // CSVAssetUtil, with the second argument true. A null name or "-"
                                // sends JSON null.
                                if (domainNameStr != null && !domainNameStr.equals("-")) {
                                    Long domainID = CSVAssetUtil.getInstance().getDomainId(domainNameStr, true);
                                    domainJSON.put("id", domainID);
                                    domainJSON.put("name", domainNameStr);
                                    userInputData.put("domain", domainJSON);
                                } else if (domainNameStr == null || domainNameStr.equals("-")) {
                                    userInputData.put("domain", JSONObject.NULL);
                                }
                            }

                            // Check if the user is already present in the SQL DB. If yes update the userDetails with Remote Server info
                            userId = UserAdminUtil.getInstance().getUserIdToUpdate(emailId, userName, domainName);
                            // The match is repeated after the request has been built, so the MSP
                            // checks below use this result.
                            logger.log(Level.INFO, "DEBUG : USERID ExportImport : {0}", userId);
                            userInputData.put("dataFrom", "RemoteServer");
                            // With no user bound to the thread, the "isSchedule" flag is set for
                            // the API calls. The finally block removes it under the same
                            // condition.
                            if (MDHThreadLocal.getUserId() == null) {
                                MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
                            }
                            // A matched user is updated. Otherwise the user is added.
                            if (userId != null) {
                                logger.log(Level.INFO, "User Already Exists");

                                boolean isTechnician = UserAdminUtil.getInstance().isTechnician(new Long(userId));
                                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                                    if (isTechnician) {
                                        DistributedScanLoggerAction.importLog("Ignoring " + userId + " : Technicians cannot be imported from remote AE");
                                        canAddUser = false;
                                    } else if (!(MSPFactory.getAccountUtil().getAccountForSite(siteId)).equals(MSPFactory.getAccountUtil().getRequesterAccount(userId))) {
                                        DistributedScanLoggerAction.importLog("Failure " + userId + " : Requester doesn't belong to the site used for import");
                                        failedImportUsersCount++;
                                        canAddUser = false;
                                    }

                                    // A refused user is written to the system log with the reason
                                    // and skipped. continue still runs the finally block.
                                    if (!canAddUser) {
                                        StringBuffer addBuf = new StringBuffer();
                                        addBuf.append("UserName:" + ((rdf.getUserName() != null && !rdf.getUserName().trim().equals("")) ? rdf.getUserName() : "-") + " ,EmployeeID:" + ((rdf.getEmployeeID() != null && !rdf.getEmployeeID().trim().equals("")) ? rdf.getEmployeeID() : "-") + " ,Title:" + ((rdf.getTitle() != null && !rdf.getTitle().trim().equals("")) ? rdf.getTitle() : "-") + " ,FullName:" + ((rdf.getFullName() != null && !rdf.getFullName().trim().equals("")) ? rdf.getFullName() : "-") + " ,Email:" + ((rdf.getEmail() != null && !rdf.getEmail().trim().equals("")) ? rdf.getEmail() : "-") + " ,Phone:" + ((rdf.getPhone() != null && !rdf.getPhone().trim().equals("")) ? rdf.getPhone() : "-") + " ,Mobile:" + ((rdf.getMobile() != null && !rdf.getMobile().trim().equals("")) ? rdf.getMobile() : "-") + " ,DeptId:" + ((rdf.getDeptName() != null && !rdf.getDeptName().trim().equals("")) ? rdf.getDeptName() : "-") + " ,JobTitle:" + ((rdf.getJobTitle() != null && !rdf.getJobTitle().trim().equals("")) ? rdf.getJobTitle() : "-") + " ,FromAD:" + ((rdf.getImportFromAD() == null) ? "false" : rdf.getImportFromAD()) + " ,UserDomain:" + ((rdf.getUserDomain() != null && !rdf.getUserDomain().trim().equals("")) ? rdf.getUserDomain() : "-") + " ,smsID:" + ((rdf.getSmsID() != null && !rdf.getSmsID().trim().equals("")) ? rdf.getSmsID() : "-") + " ,Ldap_Id:" + ((rdf.getLdapId() != null && !rdf.getLdapId().trim().equals("")) ? rdf.getLdapId() : "-"));
                                        if (isTechnician) {
                                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "REQUESTERS", addBuf.toString() + " has not been imported as this user is already present as a technician.", "", 1, 1);
                                        } else {
                                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "REQUESTERS", addBuf.toString() + " has not been imported as this user is already present in a different account.", "", 1, 1);
                                        }
                                        continue;
                                    }
                                }

                                // The CI type of the existing user's CI is sent along with the
                                // update.
                                Long userCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getCIIDForUser(userId));
                                userInputData.put("citype_id", userCITypeId);

                                APIRequest apiRequest = null;
                                // A user who already has a login name keeps the current password
                                // and salt.
                                Object loginName = ServiceDeskUtil.getInstance().getLoginNameFor(userId);

                                if (loginName != null) { //Means the requester already logged into SDP, so we should avoid the MIGRATION of password/salt from AE
                                    userInputData.remove("password");
                                    userInputData.remove("salt");
                                }
                                // An MDH setup uses the "orguser" entity, and any other setup uses
                                // "user".
                                if (MDHSettings.getInstance().isMDHSetup()) {
                                    apiRequest = SDPAPIUtil.invokeAPICall("orguser", userId, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
                                } else {
                                    apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
                                }
                                // Only the final status of the request is checked. On failure the
                                // first message's JSON is logged and the user is counted.
                                if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                                    logger.log(Level.INFO, "user Updated Successfully using API while processing Remote Data");
                                } else {
                                    logger.log(Level.INFO, "user Update failed using API while processing Remote Data");
                                    logger.log(Level.INFO, "Error while updating user :{0}", apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages"));
                                    failedImportUsersCount++;
                                    DistributedScanLoggerAction.importLog("User : " + userName + " DomainName : " + domainName + " EmailId : " + emailId);
                                }
                            } else {
                                // A new user is added. This call passes one more true flag than
                                // the update call.
                                APIRequest apiRequest = null;
                                if (MDHSettings.getInstance().isMDHSetup()) {
                                    apiRequest = SDPAPIUtil.invokeAPICall("orguser", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
                                } else {
                                    apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
                                }
                                if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                                    logger.log(Level.INFO, "user Imported Successfully using API while processing Remote Data");
                                } else {
                                    logger.log(Level.INFO, "user Imported failed using API while processing Remote Data");
                                    logger.log(Level.INFO, "Error while addding user :{0}", apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages"));
                                    failedImportUsersCount++;
                                    DistributedScanLoggerAction.importLog("User : " + userName + " DomainName : " + domainName + " EmailId : " + emailId);
                                }
                            }

                        } catch (Exception e) {
                            // Any exception counts the user as failed and logs the name, domain
                            // and email gathered so far.
                            failedImportUsersCount++;
                            DistributedScanLoggerAction.importLog("User : " + userName + " DomainName : " + domainName + " EmailId : " + emailId, e);
                        } finally {
                            // Removes the flag only when it could have been set for this thread.
                            if (MDHThreadLocal.getUserId() == null) {
                                MDHThreadLocal.removeAdditionalInfo("isSchedule");
                            }
                        }
                    }

                }

            }
        }

        // Includes users refused for a different account, users whose API call failed and users
        // that threw.
        return failedImportUsersCount;
    }

    /**
     * Stores the domains in domainDO that this server does not yet hold by DOMAINNAME, together
     * with their organizational units and OU relation rows, in a single add. Under an MSP license
     * each new domain also gets a DomainAccountMapping row that links its DOMAINID to siteID.
     */
    private void addDomainInfo(DataObject domainDO, Long siteID) throws Exception {
        Criteria domainCriteria = null;
        // Rows to add are collected here so that the whole set is stored in one add at the end.
        DataObject allDomainDO = persistenceRemote.constructDataObject();

        Iterator domainRows = domainDO.getRows("DomainInfo");
        while (domainRows.hasNext()) {
            Row domainRow = (Row) domainRows.next();
            String domainName = (String) domainRow.get("DOMAINNAME");
            domainCriteria = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), (Object) domainName, QueryConstants.EQUAL, false);
            // The lookup runs per domain, so a domain listed twice in the file is added twice if
            // it is not yet stored.
            DataObject available_domainDO = persistenceRemote.get("DomainInfo", domainCriteria);
            if (!available_domainDO.containsTable("DomainInfo")) {
                // The row is added as it came from the file, so its exported DOMAINID is used for
                // the mapping and OU rows below.
                allDomainDO.addRow(domainRow);

                Object domainId = domainRow.get("DOMAINID");

                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    Row damRow = new Row("DomainAccountMapping");
                    damRow.set("DOMAINID", domainId);
                    damRow.set("ACCOUNTID", siteID);
                    allDomainDO.addRow(damRow);
                }

                // OU rows are selected from the file by the exported DOMAINID, so they stay linked
                // to the domain row added above.
                domainCriteria = new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainId, QueryConstants.EQUAL);
                Iterator adOrgUnitRows = domainDO.getRows("ADOrganizationalUnits", domainCriteria);
                while (adOrgUnitRows.hasNext()) {
                    Row adOrgUnitRow = (Row) adOrgUnitRows.next();
                    allDomainDO.addRow(adOrgUnitRow);

                    Object ouid = adOrgUnitRow.get("OUID");

                    Row adOUsRelationInfoRow = new Row("ADOUsRelationInfo");
                    adOUsRelationInfoRow.set("OUID", ouid);
                    // Only the first relation row with the OU's OUID is added.
                    adOUsRelationInfoRow = domainDO.findRow(adOUsRelationInfoRow);

                    if (adOUsRelationInfoRow != null) {
                        allDomainDO.addRow(adOUsRelationInfoRow);
                    }
                }
            }
        }
        // Nothing is written when every domain already exists.
        if (allDomainDO.containsTable("DomainInfo")) {
            persistenceRemote.add(allDomainDO);
        }
    }

	/**
	 * Variant without an SNMP request path, for operations sent to RemoteDataServlet.
	 */
	public HttpURLConnection getHttpConnection(Properties serverProps, String operation, String test, String handShake) throws Exception{
		return getHttpConnection(serverProps, operation, test, handShake, null);
	}

	/**
	 * Returns an unconnected connection to the central server. The caller sets the method, writes
	 * any body and reads the response. The URL points either at RemoteDataServlet with an
	 * operation query or, for syncPT and syncConfiguration, at the given path. HTTPS trust comes
	 * from a module trust store or from the JRE store, depending on handShake. Without an apiKey
	 * it throws.
	 */
	public HttpURLConnection getHttpConnection(Properties serverProps, String operation, String test, String handShake, String snmpRequestURL) throws Exception{
		String serverName = (String) serverProps.get("ServerName");
		String serverPort = (String)  serverProps.get("ServerPort");
		String serverProtocol = (String)  serverProps.get("ServerProtocol");
		String apiKey = (String) serverProps.get("apiKey");
		String site = (String) serverProps.get("Site");
		String siteName = (String) serverProps.get("SiteName");
		// Any protocol other than "https", in any case, including null, becomes "http".
		if ("https".equalsIgnoreCase(serverProtocol)){
			serverProtocol= "https";
		}else{
			serverProtocol = "http";
		}
		if(serverName != null) {
			serverName = SecurityUtil.getInstance().removeURLCharacters(serverName);
		}
		if(serverPort != null) {
			// The result is discarded. The call only makes a non-numeric port fail before a URL is
			// built.
			Long.parseLong(serverPort);             //For invalid integers NumberFormatException will be thrown
		}
		// An empty or missing key skips everything below and throws "API Key Missing".
		if (apiKey != null && !"".equals(apiKey)){
			String remoteDataPath = "";
			String urlString = serverProtocol + "://" + serverName +":"+ serverPort;
			// The two sync operations append snmpRequestURL to the host and port as given, and
			// send no query parameters.
			if(operation  == "syncPT" || operation == "syncConfiguration"){
				urlString = urlString +snmpRequestURL;
			}else{
				remoteDataPath = "/discoveryServlet/RemoteDataServlet";
				urlString = urlString + remoteDataPath;
				String param = null;
				param = "?operation="+operation;
				if(siteName != null){
					param = param+"&siteName="+ URLEncoder.encode(siteName);
				}
				if(site != null){
					param = param+"&siteId="+ site;
				}
				// This server's build number is always sent along with the request.
				param += "&buildnumber="+ SDDataManager.getInstance().getBuildNumber();
				param +="&PORTALID="+ MDHSettings.getInstance().getDefaultHelpdeskId();
				if(test != null && test.equals("true")){
					param += "&test="+ URLEncoder.encode("true");
				}
				urlString = urlString + param;
			}
			// Spaces remaining in the host or path are encoded, so new URL accepts them.
			urlString = urlString.replaceAll(" ", "%20");
			URL url = new URL(urlString);
			HttpURLConnection connection = null;
			if (urlString.startsWith("https")) {
				// The proxy flag comes from the properties, and a missing flag counts as "false".
				connection = (HttpsURLConnection ) url.openConnection(getProxy( serverProps.get("IsProxyEnabled") ==null  ? "false": (String) serverProps.get("IsProxyEnabled"))); 
				// handShake "false" with a configured DistributedAssetScan store uses that store.
				// handShake "true" with a configured DistributedAssetScanHandshake store uses that
				// one. Both set TrustAllHostNameVerifier. Any other case falls back to the JRE
				// store.
				if ("false".equals(handShake) && PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")) {
		        	logger.log(Level.INFO,"https mode - using custom trust");
					((HttpsURLConnection) connection).setSSLSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule("DistributedAssetScan"));
					((HttpsURLConnection) connection).setHostnameVerifier( new TrustAllHostNameVerifier());
				}else if("true".equals(handShake) && PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScanHandshake")){
					logger.log(Level.INFO,"https mode - using custom trust");
					((HttpsURLConnection) connection).setSSLSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule("DistributedAssetScanHandshake"));
					((HttpsURLConnection) connection).setHostnameVerifier( new TrustAllHostNameVerifier());
				}
				else {
					logger.log(Level.INFO,"https mode - using standard");
					  // jssecacerts in the product's jre/lib/security folder is preferred, and
					  // cacerts is used when it is absent.
					  String keyStoreFilePath = SDDataManager.getInstance().getRootDir() + File.separator +"jre" + File.separator + "lib" + File.separator + "security" +
							  File.separator ;
					  File file = new File(keyStoreFilePath+"jssecacerts");
					  if(file.exists()){
						  keyStoreFilePath = keyStoreFilePath + "jssecacerts";
					  }else {
						  keyStoreFilePath = keyStoreFilePath + "cacerts";
					  }
					  try(FileInputStream fis = new FileInputStream(keyStoreFilePath)){
						  KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
						  ks.load(fis, "changeit".toCharArray());
						  SSLContext sc = SSLContext.getInstance("TLS");
						  TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
						  tmf.init(ks);
						  // The factory's first trust manager is wrapped in SDPTrustManager and
						  // becomes the only trust manager of this TLS context.
						  X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
						  SDPTrustManager tm = new SDPTrustManager(defaultTrustManager);
						  sc.init(null, new TrustManager[] {tm}, null);
						  ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
					  }catch(Exception ex){
						  // Logged, then rethrown, so no connection is returned without the socket
						  // factory set.
						  logger.log(Level.INFO,"Exception - https mode - using standard");
						  ex.printStackTrace();
						  throw ex;
					  }
				}

			}else {
				connection = (HttpURLConnection) url.openConnection(getProxy( serverProps.get("IsProxyEnabled") ==null  ? "false": (String) serverProps.get("IsProxyEnabled")));
			}
			// Output is enabled for every operation, so callers can write a request body.
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// The sync operations send the key in the TECHNICIAN_KEY header, and every other
			// operation sends it in apiKey.
			if(operation  == "syncPT" || operation == "syncConfiguration"){
				connection.setRequestProperty("TECHNICIAN_KEY", apiKey);
			}else{
				connection.setRequestProperty("apiKey", apiKey);
			}
			// For example, "===<millis>===". sendDataToServer reads it back from the Content-Type
			// header, after "boundary=", to frame the upload.
			String boundary = "===" + System.currentTimeMillis() + "===";
			if("PushData".equalsIgnoreCase(operation)){
				connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			}else {
				connection.setRequestProperty("Content-Type", "plain/text"); //No I18N			
			}
			// Connect and read each time out after 5 seconds.
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);
			return connection;

		} else{
			throw new Exception("API Key Missing");
		}
	}

	/**
	 * Reads the first CentralServerSettings row that has a SERVERNAME and maps it to the keys
	 * getHttpConnection expects: SiteName, ServerName, ServerPort, ServerProtocol, IsProxyEnabled,
	 * secureConnection and apiKey. Without such a row it returns empty Properties, or throws when
	 * throwException is true.
	 */
	public Properties getServerProps(boolean throwException) throws Exception{
		Properties prop = new Properties();
		Criteria criteria = new Criteria(new Column("CentralServerSettings", "SERVERNAME"), null, QueryConstants.NOT_EQUAL);
		    DataObject serverConfigDO =  DataAccessUtil.getInstance().get("CentralServerSettings", criteria); 

		if(serverConfigDO.containsTable("CentralServerSettings")){
			Row serverConfigRow = serverConfigDO.getFirstRow("CentralServerSettings");
			if (serverConfigRow != null){
				String siteName = (String)serverConfigRow.get("SITENAME");
				// Empty site and server names are left out instead of being stored as "".
				if(siteName != null && !"".equals(siteName)){
					prop.put("SiteName", siteName);
				}
				String serverName = (String)serverConfigRow.get("SERVERNAME");
				if(serverName != null && !"".equals(serverName)){
					prop.put("ServerName", serverName);
				}
				String serverPort = Long.toString(serverConfigRow.getLong("SERVERPORT"));
				if(serverPort !=null) {
					prop.put("ServerPort", serverPort);
				}
				// ISHTTPS chooses the protocol text that getHttpConnection checks.
				String serverProtocol = serverConfigRow.getBoolean("ISHTTPS") ?"https" :"http";
				if(serverProtocol != null) {
					prop.put("ServerProtocol", serverProtocol);		
				}
				// Stored as "true" or "false", and getProxy compares it with "true".
				String isProxyEnabled = Boolean.toString(serverConfigRow.getBoolean("ISPROXYSERVER"));
				if(isProxyEnabled != null) {
					prop.put("IsProxyEnabled",isProxyEnabled);
				}
				// ISTRUSTED is exposed as secureConnection. getRemoteSites and sendDataToServer
				// update the trust store after a PKIX failure only when it is "true".
				String isTrusted = Boolean.toString(serverConfigRow.getBoolean("ISTRUSTED"));
				if(isTrusted !=null) {
					prop.put("secureConnection",isTrusted);
				}
				String APIKey = (String) serverConfigRow.get("APIKEY");
				if(APIKey != null){
					prop.put("apiKey", APIKey);
				}
			}
		}else if(throwException){
			throw new Exception("Central Server Settings is not configured. This needs to be configured for pushing data to the central server");
		}
		return prop;
	}

	/**
	 * Null-tolerant, so finally blocks may call it when building the connection failed.
	 */
	private void close(HttpURLConnection connection){
		if (connection != null) {
			connection.disconnect();
			connection =null;
		}
	}

	/**
	 * Returns Proxy.NO_PROXY unless the flag is exactly "true" and a proxy host is configured. In
	 * that case it returns an HTTP proxy at that host and port.
	 */
	private Proxy getProxy(String isProxyEnabled) throws Exception{
		if(isProxyEnabled.equals("true")){
			ProxySettingsForm psf = ProxySettingsUtil.getInstance().getProxyDetails();
			Proxy proxyVal = null;
			String proxyServerName = psf.getProxyHost();
			String proxyServerPort = psf.getProxyPort();
			String proxyUserName = psf.getProxyUserName();
			String proxyPassword = psf.getProxyPassword();
			if(proxyServerPort != null) {
				// The value is discarded. The call only rejects a non-numeric port before any
				// proxy is built.
				Long.parseLong(proxyServerPort);		//For invalid integers NumberFormatException will be thrown
			}
			if(proxyServerName != null && !proxyServerName.isEmpty()){
				// The host passes through removeURLCharacters before it is used as the socket
				// address.
				proxyServerName = SecurityUtil.getInstance().removeURLCharacters(proxyServerName);
				final String proxyUsername = proxyUserName; 
				final String proxypassword = proxyPassword;
				int proxyPort = new Integer( proxyServerPort.trim() ).intValue();
				SocketAddress sockAddress = new InetSocketAddress(proxyServerName, proxyPort);
				proxyVal = new Proxy(Proxy.Type.HTTP, sockAddress);		
				if ( proxyUsername != null  && proxyPassword != null )
				{
					// Authenticator.setDefault replaces the JVM-wide authenticator, so these
					// credentials then answer authentication requests from every HttpURLConnection
					// in the process.
					Authenticator.setDefault( 
							new Authenticator() {
								@Override
                                protected PasswordAuthentication getPasswordAuthentication() 
								{

									return new PasswordAuthentication( proxyUsername , proxypassword.toCharArray() );
								}
							}
							);
				}
				return proxyVal;

			} 
		}
		return  Proxy.NO_PROXY;
	}

	/**
	 * Adds one RemoteDataInfo row per call with the current time. sendDataToServer calls it for
	 * scheduled pushes with "Success" and the file name, or with "Failed" and the error message.
	 */
	public void populateRemoteStatus(String status, String message) throws Exception {
	    DataObject remoteDataInfoDO = ResourcesUtil.getInstance().constructDataObject();
	    Row remoteDataInfoRow = new Row("RemoteDataInfo");
	    remoteDataInfoRow.set("DATAPUSHEDDATE", Long.valueOf(System.currentTimeMillis()));
	    remoteDataInfoRow.set("DATAPUSHSTATUS", status);
	    remoteDataInfoRow.set("DATAPUSHCOMMENTS", message);
	    remoteDataInfoDO.addRow(remoteDataInfoRow);
	    ResourcesUtil.getInstance().add(remoteDataInfoDO);
	}

	/**
	 * Records a received central data file for a site with status "Received" and the current time.
	 */
	public void populateCentralDetails(String fileName, Long siteId) throws Exception {
	    DataObject centralDataInfoDetailsDO = ResourcesUtil.getInstance().constructDataObject();
	    Row centralDataInfoDetailsRow = new Row("CentralDataInfo");
	    centralDataInfoDetailsRow.set("DATA", fileName);
	    centralDataInfoDetailsRow.set("SITEID", siteId);
	    centralDataInfoDetailsRow.set("RECEIVEDTIME", Long.valueOf(System.currentTimeMillis()));
	    centralDataInfoDetailsRow.set("IMPORTSTATUS", "Received");
	    centralDataInfoDetailsDO.addRow(centralDataInfoDetailsRow);
	    ResourcesUtil.getInstance().add(centralDataInfoDetailsDO);
	}

	
	/**
	 * Same row with status "Processing". It returns the added DataObject, so the caller can later
	 * pass it to updateCentralDataStatus or updateCentralDataFileName.
	 */
	public DataObject populateCentralDO(String fileName, Long siteId)throws Exception {
	    DataObject centralDataInfoDetailsDO = ResourcesUtil.getInstance().constructDataObject();
	    Row centralDataInfoDetailsRow = new Row("CentralDataInfo");
	    centralDataInfoDetailsRow.set("DATA", fileName);
	    centralDataInfoDetailsRow.set("SITEID", siteId);
	    centralDataInfoDetailsRow.set("IMPORTSTATUS", "Processing");
	    centralDataInfoDetailsRow.set("RECEIVEDTIME", Long.valueOf(System.currentTimeMillis()));
	    centralDataInfoDetailsDO.addRow(centralDataInfoDetailsRow);
	    centralDataInfoDetailsDO = ResourcesUtil.getInstance().add(centralDataInfoDetailsDO);
	    return centralDataInfoDetailsDO;
	  }

	/**
	 * Reloads the stored row by CENTRALDATAID before updating it. A null row or an id that is no
	 * longer stored changes nothing.
	 */
	public void updateCentralDataStatus(Row centralDataRow, String status, String message) throws Exception {
	    if (centralDataRow != null) {
	      Long centralDataId = (Long)centralDataRow.get("CENTRALDATAID");
	      Criteria criteria = new Criteria(new Column("CentralDataInfo", "CENTRALDATAID"), centralDataId, QueryConstants.EQUAL);
			DataObject cdsDO = DataAccessUtil.getInstance().get("CentralDataInfo", criteria);
			if(cdsDO.containsTable("CentralDataInfo")){
	    	  updateCentralDataStatus(cdsDO, status, message);
	      }
	    }
	}

	
	/**
	 * Updates the first CentralDataInfo row with the status, the comment and the current time as
	 * IMPORTEDTIME.
	 */
	public void updateCentralDataStatus(DataObject centralDataDo, String status, String message) throws Exception{
		 Row centralInfoRow = centralDataDo.getFirstRow("CentralDataInfo");
	      centralInfoRow.set("IMPORTSTATUS", status);
	      centralInfoRow.set("COMMENTS", message);
	      centralInfoRow.set("IMPORTEDTIME", Long.valueOf(System.currentTimeMillis()));
	      centralDataDo.updateRow(centralInfoRow);
	      ResourcesUtil.getInstance().update(centralDataDo);
	}

	  
	/**
	 * Replaces only the DATA value of the first CentralDataInfo row.
	 */
	public void updateCentralDataFileName(DataObject centralDataDo, String fileName) throws Exception{
		 Row centralInfoRow = centralDataDo.getFirstRow("CentralDataInfo");
	      centralInfoRow.set("DATA", fileName);
	      centralDataDo.updateRow(centralInfoRow);
	      ResourcesUtil.getInstance().update(centralDataDo);
	}

	
	/**
	 * Resolves the local department id for an imported user. A department named in the file is
	 * looked up by DEPTNAME within siteId, or among departments with no site when siteId is null.
	 * With no department in the file and a site given, the site's "General" department is used.
	 * With neither, it returns null.
	 */
	private Long getDepartmentId(DataObject scannedDO, Long siteId, Object user_Id, boolean isUserAlreadyAvailable) throws Exception{
		Long returnDeptId = null;
		Row userDepartmentRow = new Row("UserDepartment");
		userDepartmentRow.set("USERID", user_Id);
		// The user's UserDepartment row in the file is found by the source user id.
		userDepartmentRow = scannedDO.findRow(userDepartmentRow);
		Row deptDefRow = null;
		if(userDepartmentRow != null){
			Object deptId = userDepartmentRow.get("DEPTID");
			deptDefRow = new Row("DepartmentDefinition");
			deptDefRow.set("DEPTID", deptId);
			deptDefRow = scannedDO.findRow(deptDefRow);
		}
		// New and existing users are resolved the same way. They differ only in the "General"
		// lookup, which uses DataAccessUtil with an emptiness check for new users and
		// persistenceRemote for existing ones.
		if (!isUserAlreadyAvailable){
			if(deptDefRow != null){
				String deptName = (String) deptDefRow.get("DEPTNAME");
				Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition",
						"DEPTNAME"), deptName, QueryConstants.EQUAL, false);
				if(siteId != null){
					deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
				}else{
					deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL));
				}
				DataObject  deptDO = persistenceRemote.get("DepartmentDefinition", deptCriteria);
				return (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
			}else if (deptDefRow == null && siteId != null){
				SelectQuery sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
				sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));	
				Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition",
						"DEPTNAME"), "General", QueryConstants.EQUAL);
				deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
				sql.setCriteria(deptCriteria);
				DataObject deptDO = DataAccessUtil.getInstance().get(sql);
				if (deptDO.containsTable("DepartmentDefinition")){
					return (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
				}
			}
		}else{
			if(deptDefRow != null){
				String deptName = (String) deptDefRow.get("DEPTNAME");
				Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition",
						"DEPTNAME"), deptName, QueryConstants.EQUAL, false);
				if(siteId != null){
					deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
				}else{
					deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL));
				}
				DataObject  deptDO = persistenceRemote.get("DepartmentDefinition", deptCriteria);
				return (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
			}else if (deptDefRow == null && siteId != null){
				Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition",
						"DEPTNAME"), "General", QueryConstants.EQUAL);
				deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
				DataObject deptDO = persistenceRemote.get("DepartmentDefinition",deptCriteria);
				return (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
			}
		}
		// Reached only when no department lookup ran, so the logged value is null.
		logger.log(Level.INFO, "returnDeptId .....{0}", new Object[]{returnDeptId}); //No I18N
		return returnDeptId;
	}

	/**
	 * Parses buildInfo.xml in the extracted folder and returns the number attribute of its first
	 * BUILD element. A missing file, element or attribute throws. cTime must be the importDevices
	 * time so the folder path matches.
	 */
	private String getBuildNumber(Long cTime) throws Exception {
		String fileName = File.separator + "buildInfo.xml";
		String dateTime = DateTime.longdateToString( cTime, "yyyy_MM_dd_HH_mm_ss_SSS");
		String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
		String directory = exportDir + File.separator + "scandata_" + dateTime;
		fileName= directory+ fileName;
		// The DocumentBuilder comes from the security utility instead of being built here.
		DocumentBuilder docBuilder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
		Document doc = docBuilder.parse(fileName);
		return doc.getElementsByTagName("BUILD").item(0).getAttributes().getNamedItem("number").getNodeValue();
	}

	
/**
 * Asks the central server for its sites with a GetSites POST. It returns JSON holding "status"
 * (the HTTP code, or 4001 after a PKIX failure) and "sites" when the body is a non-empty object.
 * Errors are logged, not thrown, so the caller sees only the status. After a PKIX failure over a
 * trusted https setup, it updates the trust store and retries once.
 */
public JSONObject getRemoteSites(int tryCount, JSONObject paramMap) throws Exception {
        HttpURLConnection connection = null;
        String message = null;
        BufferedReader bstream = null;
        Boolean isPkix = false;
        JSONObject result = new JSONObject();
        try {
            Properties serverProps = getServerProps(true);
            // Removing SiteName means getHttpConnection sends no siteName parameter in this
            // request.
            serverProps.remove("SiteName");
            connection = getHttpConnection(serverProps, "GetSites", null, "false");
            connection.setRequestMethod("POST");
            // Reading the response message sends the request; the response code follows from the
            // same exchange.
            message = connection.getResponseMessage();
            int resp = connection.getResponseCode();
            logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
            result.put("status", resp);
            // A non-200 code becomes an exception from sendErrorMessage, which the catch below
            // turns into a result without sites.
            if (resp != 200) {
                sendErrorMessage(connection, message, resp);
            }
            connection.getHeaderField("SiteList");
            bstream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // The whole site list is expected on the first line of the body.
            JSONObject jobj = new JSONObject(bstream.readLine());
            if (jobj != null && !jobj.isEmpty()) {
                result.put("sites", (Object) jobj);
            }
            return result;
        } catch (Exception e) {
            // A PKIX failure is recognised by its message text and reported as status 4001. It
            // then triggers the trust update below.
            if (e.getMessage().contains("PKIX path building failed")) {
                isPkix = true;
                result.put("status", 4001);
            }
            if (e instanceof UnknownHostException) {
                message = "Unknown host " + e.getMessage() + ", kindly check if the central server is exist or not!!!";
            } else if (e instanceof ConnectException) {
                message = "Unable to connect the central server, please check the host name and port number!!!";
            } else {
                message = e.getMessage();
            }
            e.printStackTrace();
        } finally {
            if (bstream != null) {
                try {
                    bstream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.close(connection);
        }
        // On a PKIX failure over a secure connection, add or update the trust store entry and retry once
        if (isPkix && tryCount <= 1) {
            logger.log(Level.INFO, "PKIX Exception - re try");
            Properties serverProps = getServerProps(false);
            String serverName = (String) serverProps.get("ServerName");
            String serverPort = (String) serverProps.get("ServerPort");
            String serverProtocol = (String) serverProps.get("ServerProtocol");
            String secure = (String) serverProps.get("secureConnection");
            String isProxyEnabled = (String) serverProps.get("IsProxyEnabled");
            // The trust store is changed only for https when secureConnection is "true". Otherwise
            // the 4001 result is returned as it is.
            if (serverProtocol != null && serverProtocol.equals("https") && secure != null && secure.equals("true")) {
                if (!PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")) {
                    logger.log(Level.INFO, "Exception - Going to add trust");
                    // Adds the central server's certificate for the DistributedAssetScan module. A
                    // store that already exists is updated instead, in the next branch.
                    PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxyEnabled, "DistributedAssetScan", serverName, Integer.parseInt(serverPort), true, paramMap);
                } else {
                    logger.log(Level.INFO, "Exception - Going to update trust");
                    PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxyEnabled, "DistributedAssetScan", serverName, Integer.parseInt(serverPort), false, paramMap);
                }
                // The retry passes tryCount 2, so a second PKIX failure returns without another
                // retry.
                return this.getRemoteSites(2, paramMap);
            }
        }
        return result;
    }

	/**
	 * Checks central server settings taken from the request, not the saved ones. It returns the
	 * HTTP code of a test GetSites call, 911 when a proxy is requested but no proxy row can be
	 * read, 5000 for a failed handshake without a code, or the handshake's own failure code. When
	 * an exception escapes, it returns whatever was last set, or null.
	 */
	public Long testConnection(HttpServletRequest request){
        JSONObject hStatus = new JSONObject();
		Long status_code = null;
		try {
			HttpURLConnection connection = null;
			JSONObject paramMap = new JSONObject();
			// The user agent and client address go into paramMap, which is passed along to every
			// trust store update made below.
			String userAgent = request.getHeader("user-Agent");
			if(userAgent!=null){
				paramMap.put("user_agent",userAgent);
			}
			String ipAddress = request.getRemoteAddr();
			if(ipAddress!=null){
				paramMap.put("ip_address",ipAddress);
			}
			String serverName = request.getParameter("serverName");
			String serverPort = request.getParameter("serverPort");
			String serverProtocol = request.getParameter("serverProtocol");
			String apiKey = request.getParameter("apiKey");
			String isProxy = request.getParameter("isProxy");
			String secureConnection = request.getParameter("secureConnection");
            String isHandshake = request.getParameter("isHandshake");
			Properties serverProps = new Properties();
			
			if(serverName == null || serverName.equals("")){logger.log(Level.SEVERE, "ServerName not found");throw new Exception("ServerName not found");}
			else{serverProps.put("ServerName",serverName);}
			
			if(serverPort == null || serverPort.equals("")){logger.log(Level.SEVERE, "ServerPort not found");throw new Exception("ServerPort not found");}
			else{serverProps.put("ServerPort",serverPort);}
			
			if(serverProtocol == null || serverProtocol.equals("")){logger.log(Level.SEVERE, "ServerProtocol not found");throw new Exception("ServerProtocol not found");}
			else{serverProps.put("ServerProtocol",serverProtocol);}
				
			// A key from the request is decrypted with RSA. An empty key or "false" falls back to
			// the saved key, and with none saved the check fails.
			if(apiKey != null && !apiKey.equals("") && !apiKey.equals("false")){serverProps.put("apiKey",SecurityUtil.getInstance().decryptDataWithRSA(apiKey));}
			else{
				Properties Props = getServerProps(false);
				String apiKeyFromDB = (String) Props.get("apiKey");
				if(apiKeyFromDB == null || apiKeyFromDB.equals("")){logger.log(Level.SEVERE, "Api key not found");throw new Exception("Api key not found");}
				else{serverProps.put("apiKey",apiKeyFromDB);}				
			}
			
			if(secureConnection != null && secureConnection.equals("true")){serverProps.put("secureConnection","true");}
			
			// Proxy use requires a stored NetworkProxyDetails row with a host. Any error reading
			// it returns 911 at once.
			if(isProxy != null && isProxy.equals("true")){
				try{
					Criteria criteria = new Criteria(new Column("NetworkProxyDetails", "HOST"), null, QueryConstants.NOT_EQUAL);
					DataObject proxySettingDO = DataAccessUtil.getInstance().get("NetworkProxyDetails", criteria);
					Row proxySettingRow = proxySettingDO.getFirstRow("NetworkProxyDetails");
					String proxyServerName = (String) proxySettingRow.get("HOST");
					String proxyServerPort = (String) proxySettingRow.get("PORT");
					String proxyUserName = (String) proxySettingRow.get("USERNAME");
					String proxyPassword = (String) proxySettingRow.get("PASSWORD");
					// The proxy flag is set only when both host and port are non-empty. The
					// connection itself then takes its proxy details from ProxySettingsUtil.
					if(proxyServerName != null && !proxyServerName.equals("") && proxyServerPort != null && !proxyServerPort.equals("")){serverProps.put("IsProxyEnabled","true");}
				}catch(Exception e){logger.log(Level.SEVERE, "Exception : proxy server need to configured");status_code = 911L;return status_code;}
			}
			else{serverProps.put("IsProxyEnabled","false");}
            // For https, a TLS handshake runs first, so a certificate problem is reported before
            // any request is made.
            if("https".equals(serverProtocol)){
                hStatus = PKIXPathUtil.getInstance().getHandshakeStatus(isProxy, serverName, Integer.parseInt(serverPort));
                logger.log(Level.INFO, "Test Connection Handshake statue: {0}", new Object[]{hStatus});
                if (hStatus!=null && hStatus.has("status") && hStatus.getString("status")!=null && "success".equals(hStatus.getString("status"))) {
                    status_code = 200L;
                }else{
                    // A failed handshake without a usable code returns 5000.
                    if (!hStatus.has("code") || hStatus.optLong("code")==0) {
                        status_code = 5000L;
                        return status_code;
                    }
                    status_code = hStatus.optLong("code");
                    // Only a 4001 from a secure setup continues. Every other failure code is
                    // returned as it is.
                    if (secureConnection==null || !"true".equals(secureConnection) || 4001!=status_code.longValue()) {
                        return status_code;
                    }
                    // With isHandshake "true", the certificate is added to the handshake store,
                    // which getHttpConnection uses when handShake is "true". Otherwise only the
                    // request below runs.
                    if ("true".equals(isHandshake)) {
                        logger.log(Level.INFO, "handshake only");
                        if (!PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScanHandshake")) {
                            logger.log(Level.INFO, "Going to add trust-h");
                            PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxy, "DistributedAssetScanHandshake", serverName, Integer.parseInt(serverPort), true, paramMap);
                        }else{
                            logger.log(Level.INFO, "Going to update trust-h");
                            PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxy, "DistributedAssetScanHandshake", serverName, Integer.parseInt(serverPort), false, paramMap);
                        }
                    }else{
                        logger.log(Level.INFO, "connection handshake");
                    }
                }
            }
			// Sends GetSites with test=true. The isHandshake value chooses the trust store in
			// getHttpConnection.
			connection = getHttpConnection(serverProps,"GetSites","true",isHandshake);
			connection.setRequestMethod("POST");
			int resp = connection.getResponseCode();
            try {
                status_code = (long) resp;
                logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
            }
            catch (Exception e) {
                logger.log(Level.INFO, "Connection Response changed to general ");
                status_code = 5000L;
            }
            // The handshake store is removed after the test, so trust added for it lasts only for
            // this call.
            if ("true".equals(isHandshake) && "https".equals(serverProtocol) && PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScanHandshake")) {
                logger.log(Level.INFO, "Going to undo trust-h");
                PKIXPathUtil.getInstance().removeCustomTrustStore("DistributedAssetScanHandshake", null, paramMap);
            }
		}catch(Exception e){logger.log(Level.SEVERE, "EXCEPTION DURING TEST CONNECTION");e.printStackTrace();}
		return status_code;
	}

     
     /**
      * Fetches the central server's SNMP sync data as a single JSON line. Any failure is written
      * to the system log under "Scan" / "SNMP data sync" and rethrown as an Exception carrying the
      * message. There is no PKIX retry here.
      */
     public JSONObject getSNMPCentralSyncData() throws Exception{
        HttpURLConnection connection = null;
		String message = null;
		BufferedReader bstream = null;
		try {
            // Throws at once when no central server is configured.
            Properties serverProps = getServerProps(true);
            serverProps.remove("SiteName");
            connection = getHttpConnection(serverProps,"getSNMPCentralSyncData",null, "false");
			connection.setRequestMethod("POST");
			message = connection.getResponseMessage();
			int resp = connection.getResponseCode();
			logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
			if (resp != 200) {
				sendErrorMessage(connection, message,resp);
			}
			bstream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// Only the first line of the body is parsed.
			JSONObject jobj = new JSONObject(bstream.readLine());
            return jobj;
		} catch (Exception e) {
            // Host and connection errors get a short prefix; all others keep their own message.
            if(e instanceof UnknownHostException || e instanceof ConnectException){
				message = "Unable to connect the central server ," + e.getMessage();
			}else{
                message = e.getMessage();
			}
            ServiceDeskUtil.getInstance().populateSystemLog("Scan", "SNMP data sync", message, "", 2, 4);
			throw new Exception(message);
		} finally {
			if (bstream != null) {
				try {
					bstream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			close(connection);
		}

    }

	/**
	 * Turns a refused call into an Exception. RemoteDataServlet names the reason in a response
	 * header set to "true", or to the central server's build number when the builds differ.
	 */
	private void sendErrorMessage(HttpURLConnection connection, String message, int resp) throws Exception {
		// Checked in this order, so the first reason header found decides the message. The build
		// mismatch headers come next, because their value carries the central build number.
		String[] reasons = {"API Key Missing", "Authentication Failed", "Not enough privilege to add asset", "Site Not Available", "compliance running", "Writing to file failed"};
		for (String reason : reasons) {
			if (getReasonHeader(connection, reason) != null) {
				throw new Exception("Central server refused the request: " + reason);
			}
		}
		String centralBuild = getReasonHeader(connection, "Build doesnt match, upgrade remote");
		if (centralBuild != null) {
			throw new Exception("Build doesnt match, upgrade this server to the central server's build " + centralBuild);
		}
		centralBuild = getReasonHeader(connection, "Build doesnt match, upgrade central");
		if (centralBuild != null) {
			throw new Exception("Build doesnt match, upgrade the central server (build " + centralBuild + ")");
		}
		// No known reason header: the message carries the status code and the server's response
		// message.
		throw new Exception("Central server responded " + resp + " " + message);
	}

	/**
	 * The value of a reason header of RemoteDataServlet, or null. Its names hold spaces, so
	 * HttpURLConnection keeps such a line whole under no name; it is found there by its name.
	 */
	private String getReasonHeader(HttpURLConnection connection, String name) {
		String value = connection.getHeaderField(name);
		List<String> unnamed = connection.getHeaderFields().get(null);
		for (int i = 0; value == null && unnamed != null && i < unnamed.size(); i++) {
			String line = unnamed.get(i);
			// The name and colon are compared without regard to case. For example, the line "Site
			// Not Available: true" gives "true".
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
				value = line.substring(name.length() + 1).trim();
			}
		}
		return value;
	}

	/**
	 * A manual push: it is not scheduled, and it starts as the first try.
	 */
	public void sendDataToServer(String fileName, JSONObject paramMap) throws Exception {
		sendDataToServer(fileName, false, 1, paramMap);
	}

	/**
	 * Uploads the exported zip fileName (under the exportimport folder) to the central server's
	 * RemoteDataServlet as a multipart PushData request. A scheduled push records its outcome in
	 * RemoteDataInfo. On a PKIX failure over a trusted https connection the central server's
	 * certificate is added to the DistributedAssetScan trust store and the push is tried once more,
	 * as in getRemoteSites.
	 */
	public void sendDataToServer(String fileName, boolean isScheduled, int tryCount, JSONObject paramMap) throws Exception {
		HttpURLConnection connection = null;
		String message = null;
		try {
			// The upload always uses the DistributedAssetScan trust choice (handShake "false"),
			// and throws when no central server is configured.
			connection = getHttpConnection(getServerProps(true), "PushData", null, "false");
			connection.setRequestMethod("POST");
			// Reads back the boundary that getHttpConnection placed in the Content-Type for
			// PushData.
			String boundary = connection.getRequestProperty("Content-Type").split("boundary=")[1];
			// fileName is taken relative to the exportimport folder, where exportDevices writes
			// the zip.
			File zipFile = new File(SDDataManager.getInstance().getRootDir() + "exportimport" + File.separator + fileName);
			try (OutputStream out = connection.getOutputStream()) {
				// A single form part named "file" with the zip's name, framed by CRLF lines as
				// multipart/form-data requires.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + zipFile.getName() + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
				// The zip is streamed straight to the connection, without being loaded into
				// memory.
				Files.copy(zipFile.toPath(), out);
				out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			}
			// Reading the code completes the request after the body has been closed.
			int resp = connection.getResponseCode();
			logger.log(Level.INFO, "Connection Response {0} ", new Object[]{resp});
			// The servlet's general failure only adds its header and may leave the status at 200.
			if (resp != 200 || getReasonHeader(connection, "Writing to file failed") != null) {
				sendErrorMessage(connection, connection.getResponseMessage(), resp);
			}
			// Only scheduled pushes record their result in RemoteDataInfo.
			if (isScheduled) {
				populateRemoteStatus("Success", fileName);
			}
			return;
		} catch (Exception e) {
			if (e instanceof UnknownHostException) {
				message = "Unknown host " + e.getMessage() + ", kindly check if the central server is exist or not!!!";
			} else if (e instanceof ConnectException) {
				message = "Unable to connect the central server, please check the host name and port number!!!";
			} else {
				message = e.getMessage();
			}
			logger.log(Level.SEVERE, "Exception while pushing data to central server", e);
		} finally {
			close(connection);
		}
		// A PKIX failure on the first try, over https with secureConnection "true", updates the
		// DistributedAssetScan store and tries once more with tryCount 2.
		if (tryCount <= 1 && message != null && message.contains("PKIX path building failed")) {
			Properties serverProps = getServerProps(false);
			if ("https".equals(serverProps.get("ServerProtocol")) && "true".equals(serverProps.get("secureConnection"))) {
				// Adds a new store when none is configured for the module, and otherwise updates
				// the existing one.
				boolean isNew = !PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan");
				PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule((String) serverProps.get("IsProxyEnabled"), "DistributedAssetScan", (String) serverProps.get("ServerName"), Integer.parseInt((String) serverProps.get("ServerPort")), isNew, paramMap);
				sendDataToServer(fileName, isScheduled, 2, paramMap);
				return;
			}
		}
		// Any failure that is not retried is recorded for scheduled pushes and thrown to the
		// caller.
		if (isScheduled) {
			populateRemoteStatus("Failed", message);
		}
		throw new Exception(message);
	}

    /**
     * Returns the row of tableName whose WORKSTATIONID equals wsId in the parsed file. Callers
     * treat null as no row.
     */
    private Row getRowFromScannedDO(String tableName,Object wsId,DataObject xmlDO) throws Exception{
       	return xmlDO.getRow(tableName, new Criteria(Column.getColumn(tableName, "WORKSTATIONID"), wsId, QueryConstants.EQUAL));
    }

    /**
     * All rows of tableName for one workstation, used for the list sections in importWorkstations.
     */
    private Iterator getRowsFromScannedDO(String tableName, Object wsId, DataObject xmlDO) throws Exception{
        return xmlDO.getRows(tableName, new Criteria(Column.getColumn(tableName, "WORKSTATIONID"), wsId, QueryConstants.EQUAL));
    }

    /**
     * Null values are skipped because Properties, as a Hashtable, throws on a null value.
     */
    private void setProperty(Properties prop,String key,String value){
        if(value!=null){
            prop.setProperty(key,value);
        }
    }

    /**
     * Stored as text, for example 512 becomes "512".
     */
    private void setProperty(Properties prop,String key,Long value){
        if(value!=null){
            prop.setProperty(key,value.toString());
        }
    }

     /**
      * Stored as text with Double.toString, for example 2400.0 stays "2400.0".
      */
     private void setProperty(Properties prop,String key,Double value){
        if(value!=null){
            prop.setProperty(key,value.toString());
        }
    }

     /**
      * Stored as "true" or "false".
      */
     private void setProperty(Properties prop,String key,Boolean value){
        if(value!=null){
            prop.setProperty(key,value.toString());
        }
     }

    
    /**
     * RESOURCEID is the device key in most SNMP tables. NetworkInfo callers pass WORKSTATIONID
     * explicitly.
     */
    private Row getSnmpRowFromScannedDO(String tableName, Object wsId, DataObject xmlDO)  throws Exception{
        return getSnmpRowFromScannedDO(tableName, wsId, xmlDO, "RESOURCEID");
    }

    
    private Row getSnmpRowFromScannedDO(String tableName, Object wsId, DataObject xmlDO, String columnName)  throws Exception{
        return xmlDO.getRow(tableName, new Criteria(Column.getColumn(tableName, columnName), wsId, QueryConstants.EQUAL));
    }

     
    /**
     * Rows for the collection tables and the mobile certificate and app tables, keyed by
     * RESOURCEID.
     */
    private Iterator getSnmpRowsFromScannedDO(String tableName, Object wsId, DataObject xmlDO)  throws Exception{
        return getSnmpRowsFromScannedDO(tableName, wsId, xmlDO, "RESOURCEID");
    }

    

    private Iterator getSnmpRowsFromScannedDO(String tableName, Object wsId, DataObject xmlDO, String columnName)  throws Exception{
      return xmlDO.getRows(tableName, new Criteria(Column.getColumn(tableName, columnName), wsId, QueryConstants.EQUAL));
    }

    /**
     * Returns the API field mapping ScanDataAPIHandler holds for each SNMP table
     * importNetworkDevices can send. Any other table name gets null, and importNetworkDevices then
     * leaves that table out of the JSON.
     */
    private HashMap getTableMapping(String key){
        ScanDataAPIHandler scanApi = ScanDataAPIHandler.getInstance();
        if("Resources".equals(key)){
            return scanApi.snmpResources;
        }
        else if("NetworkInfo".equals(key)){
            return scanApi.snmpNetworksInfo;
        }
        else if("RouterAsset".equals(key)){
            return scanApi.routerAsset;
        }
        else if("NetworkDeviceInterfaces".equals(key)){
            return scanApi.snmpRouterInterfaces;
        }
        else if("SwitchAsset".equals(key)){
            return scanApi.switchAsset;
        }
        else if("SwitchPort".equals(key)){
            return scanApi.snmpSwitchPorts;
        }
        else if("PrinterAsset".equals(key)){
            return scanApi.printerAsset;
        }
        else if("PrinterInputSubUnits".equals(key)){
            return scanApi.snmpPrinterInput;
        }
        else if("PrinterOutputSubUnits".equals(key)){
            return scanApi.snmpPrinterOutput;
        }
        else if("PrinterMarkerSubUnits".equals(key)){
            return scanApi.snmpPrinterMarker;
        }
        else if("PrinterMarkerSuppSubUnits".equals(key)){
            return scanApi.snmpPrinterMarkerSupply;
        }
        else if("FirewallAsset".equals(key)){
            return scanApi.firewallAsset;
        }
        else if("IPSAsset".equals(key)){
            return scanApi.ipsAsset;
        }
        else if("NTPAsset".equals(key)){
            return scanApi.ntpAsset;
        }
        else if("RackAsset".equals(key)){
            return scanApi.rackAsset;
        }
        else if("UPSAsset".equals(key)){
            return scanApi.upsAsset;
        }
        else if("StorageDeviceAsset".equals(key)){
            return scanApi.storageDeviceAsset;
        }
        else if("VideoEncoderAsset".equals(key)){
            return scanApi.videoEncoderAsset;
        }
        return null;
    }

    /**
     * Copies every non-null column of the row into JSON under its column name. A null row gives an
     * empty object, which callers check with length or has.
     */
    public JSONObject getJsonForRow(Row row){
        JSONObject rowJson = new JSONObject();
        if(row != null){
            List<String> cols = row.getColumns();
            for (String col : cols) {
                if(row.get(col) != null){
                    rowJson.put(col, row.get(col));
                }
            }
        }
        return rowJson;
    }

    /**
     * True when any CentralServerSettings row exists, even one without a server name, unlike
     * getServerProps, which needs SERVERNAME.
     */
    public boolean isCentralServerSettingsConfigured() throws Exception {
        boolean isCentralServerConfigured = false;
        DataObject serverConfigurationDO = DataAccessUtil.getInstance().get("CentralServerSettings", (Criteria)null);
        if(serverConfigurationDO.containsTable("CentralServerSettings")){
            isCentralServerConfigured = true;
        }
        return isCentralServerConfigured;
        
    }
}
