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

/**
 * Singleton that writes scan data for export into a per-minute folder under the server root's
 * exportimport directory.
 */
public class ExportImportUtil {
    private static ExportImportUtil util = null;
    private DBUtilities dbUtils;
    private String baseTable = "SystemInfo";
    private String idColumn = "WORKSTATIONID";
    private ResourcesUtil persistenceRemote;
    private static Logger logger;
    private static final Properties SECURITY_PROPERTIES = new Properties() {
        {
            put("http://xml.org/sax/features/external-general-entities", false); //NO I18N
            put("http://xml.org/sax/features/external-parameter-entities", false); //NO I18N
        }
    };


    /**
     * logger is static but assigned only here, so it is set only after the first getInstance call;
     * the instance methods that log rely on that.
     */
    private ExportImportUtil() throws Exception {
        logger = Logger.getLogger(ExportImportUtil.class.getName());
        init();
    }

    private void init() throws Exception {
        persistenceRemote = ResourcesUtil.getInstance();
        dbUtils = DBUtilities.getInstance();
    }

    /**
     * Synchronized so concurrent first calls build just one instance. If the constructor throws,
     * util stays null and the next call tries again.
     */
    public static synchronized ExportImportUtil getInstance() throws Exception {
        if (util == null) {
            util = new ExportImportUtil();
        }
        return util;
    }

    /**
     * Despite the name, this accepts a host only when the default verifier captured at
     * construction accepts it; with no default verifier it rejects every host. Being an inner
     * class, it needs an ExportImportUtil instance to be created.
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
        // Every helper gets this same timestamp and rebuilds the folder path from it at minute
        // precision, so it must be passed unchanged or a helper would write into a different
        // folder. Two exports started in the same minute map to the same folder name.
        long currentTime = System.currentTimeMillis();
        String dateTime = DateTime.longdateToString(currentTime, "yyyy_MM_dd_HH_mm"); //NO I18N
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport"; //NO I18N
        if (!new File(exportDir).exists()) {
            new File(exportDir).mkdir();
        }
        String directory = exportDir + File.separator + "scandata" + "_" + dateTime; //NO I18N
        File file = new File(directory);
        file.mkdir();

        copyFile(directory + File.separator + "buildInfo.xml", SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "buildInfo.xml");

        // Every export step must finish before the compress call below, since the zip is built
        // from whatever the folder holds at that point.
        exportWorkstations(currentTime);
        exportVMRelationships(currentTime);
        exportNetworkDevices(currentTime);
        exportUsers(currentTime);

        InetAddress ipAddress = InetAddress.getLocalHost();
        String nodeName = ipAddress.getCanonicalHostName();
        // Canonical host names can end with a dot; left in, the file name would end in "..zip".
        if (nodeName.endsWith(".")) //NO I18N
        {
            nodeName = nodeName.substring(0, nodeName.length() - 1);
        }
        // The host name comes from name resolution, not from this code, so it goes through
        // removeDirectoryTraversalChars before it becomes part of a file name; ".zip" is appended
        // after that.
        String zipFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars("scandata" + "_" + dateTime + "_" + nodeName) + ".zip";//NO I18N
        JarCompressor.compress(new File(directory), new File(exportDir + File.separator + zipFileName));
        logger.log(Level.INFO, "Time taken to export devices {0}", new Object[]{(System.currentTimeMillis() - currentTime)});
        return zipFileName;
    }

    private void exportITAssetProductTypes(Long cTime) throws Exception {
        String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm"); //NO I18N
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport"; //NO I18N
        String directory = exportDir + File.separator + "scandata" + "_" + dateTime; //NO I18N
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType")); //NO I18N
        String[] resourceTypeId = {"RESOURCETYPEID"};
        Join resourceTypeJoin = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 1);
        sqImpl.addJoin(resourceTypeJoin);
        String[] resourceCategoryId = {"RESOURCECATEGORYID"};
        Join resourceCategoryJoin = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 1);
        sqImpl.addJoin(resourceCategoryJoin);
        String[] componentTypeId = {"COMPONENTTYPEID"};

        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));

        Criteria criteria = new Criteria(new Column("ResourceType", "TYPE"), "Asset", 0); //NO I18N
        criteria = criteria.and(new Criteria(new Column("ResourceCategory", "CATEGORY"), "IT", 0));//NO I18N

        sqImpl.setCriteria(criteria);

        DataObject componentTypeDO = DataAccessUtil.getInstance().get(sqImpl);
        componentTypeDO = removeAllUnwantedCharacters(componentTypeDO);
        Do2XmlConverter.transform(componentTypeDO, new FileOutputStream(directory + File.separator + "ProductTypes.xml"), "scandata", false, null, true, "UTF-8");
    }

    /**
     * Exports every IT asset component type except Computer and its child types. Each type gets
     * one XML file per batch of up to 25 resources, plus a JSON file of additional fields when the
     * batch has any.
     */
    public void exportNetworkDevices(Long cTime) throws Exception {
        // The whole mapping table is read once and filtered in memory for each type below, instead
        // of one query per type.
        DataObject productTypeSnmpMappingDO = DataAccessUtil.getInstance().get("ProductTypeToSnmpMapping", (Criteria) null); //NO I18N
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

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType")); //NO I18N
        Join cTypeJoin = new Join("ComponentType", "EntityDefinition", new String[]{"COMPONENTTYPEID"}, new String[]{"ENTITY_ID"}, 1);
        sqImpl.addJoin(cTypeJoin);

        Join resourceTypeJoin = new Join("ComponentType", "ResourceType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, 1);
        sqImpl.addJoin(resourceTypeJoin);

        Join resourceCategoryJoin = new Join("ComponentType", "ResourceCategory", new String[]{"RESOURCECATEGORYID"}, new String[]{"RESOURCECATEGORYID"}, 1);
        sqImpl.addJoin(resourceCategoryJoin);

        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));

        Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", 0); //NO I18N
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"), "IT", 0));//NO I18N

        Long comTypeId = AssetUtil.getInstance().getComponentTypeId("Computer", true);
        ArrayList<Long> computerChilds = CustomModuleUtil.getChildModules(comTypeId);
        computerChilds.add(comTypeId);

        // computers and their child types are left out
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), computerChilds.toArray(), 9)); //NO I18N
        sqImpl.setCriteria(criteria);

        DataObject cTypesDO = DataAccessUtil.getInstance().get(sqImpl);


        if (cTypesDO.containsTable("ComponentType")) //NO I18N
        {
            HashMap<String, String> udfApinameMap = ScanUtil.getInstance().getAssetAdditionalfieldMapping();
            Iterator cTypeRows = cTypesDO.getRows("ComponentType"); //NO I18N
            while (cTypeRows.hasNext()) {
                Row cTypeRow = (Row) cTypeRows.next();
                String cType = (String) cTypeRow.get("COMPONENTTYPENAME"); //NO I18N
                Long cTypeId = (Long) cTypeRow.get("COMPONENTTYPEID");
                List<Long> parentCts = CustomModuleUtil.getParentModules(cTypeId);
                // Adding the type itself makes a direct match and an ancestor match count the
                // same, so a custom child of Printer also gets PrinterAsset.
                parentCts.add(cTypeId);
                List<String> tableNames = new ArrayList<>();



                // Only the first matching branch adds tables, so the order of these tests decides
                // which tables a type gets.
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
                    // MobileAppInfo must be added before MobileApplications, because the batch
                    // query joins MobileApplications through MobileAppInfo on APPID.
                    tableNames.add("MobileDevices");
                    tableNames.add("MobileNetworkInfo");
                    tableNames.add("MobileCertificatesInfo");
                    tableNames.add("MobileAppInfo");
                    tableNames.add("MobileApplications");
                }

                if (cTypeId != null) {
                    // Mapped tables of the type and of each of its ancestors are appended after
                    // the fixed tables chosen above.
                    Criteria snmpMappingCriteria = new Criteria(Column.getColumn("ProductTypeToSnmpMapping", "COMPONENTTYPEID"), parentCts.toArray(), 8); //NO I18N
                    Iterator snmpMappingRows = productTypeSnmpMappingDO.getRows("ProductTypeToSnmpMapping", snmpMappingCriteria); //NO I18N
                    while (snmpMappingRows.hasNext()) {
                        Row snmpMappingRow = (Row) snmpMappingRows.next();
                        String tableName = (String) snmpMappingRow.get("TABLENAME");
                        tableNames.add(tableName);

                    }
                }
                exportEachNetworkDevices(tableNames, cTypeId, cTime, cType, udfApinameMap);
            }
        }
    }
    
    private void exportEachNetworkDevices(List tableNames, Long cTypeId, Long cTime, String cType, HashMap<String, String> udfApinameMap) throws Exception {
        logger.log(Level.INFO, "ciType {0}", new Object[]{cType});
        String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm"); //NO I18N
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport"; //NO I18N
        String directory = exportDir + File.separator + "scandata" + "_" + dateTime; //NO I18N

        // Only resources whose ENTITY_ID is exactly this type are read; resources of a child type
        // are exported when the caller's loop reaches that child type.
        Criteria ctCri = new Criteria(Column.getColumn("Resources", "ENTITY_ID"), cTypeId, 0);//NO I18N
        DataObject networkDeviceDO = DataAccessUtil.getInstance().get("Resources", ctCri); //NO I18N
        // A type with no resources writes no files.
        if(networkDeviceDO.containsTable("Resources")) //NO I18N
        {
            // Compared with totalCount to flush a final short batch; for example, 60 resources
            // give batches of 25, 25 and 10.
            int totalRowsCount = networkDeviceDO.size("Resources"); //NO I18N
            int totalCount = 0;
            int count = 0;
            Long[] wsIdArray = new Long[25];
            Iterator routerRows = networkDeviceDO.getRows("Resources"); //NO I18N
            while (routerRows.hasNext()) {
                Row routerRow = (Row) routerRows.next();
                Long routerciId = routerRow.getLong("RESOURCEID");
                if (count < 25) {
                    wsIdArray[count] = routerciId;
                }
                count++;
                totalCount++;

                // resources are exported in batches of 25, the last batch may be smaller
                if (count == 25 || totalCount == totalRowsCount) {

						SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources")); //NO I18N

						Join compDefJoin = new Join("Resources", "ComponentDefinition", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, 1); //NO I18N
						sqImpl.addJoin(compDefJoin);
						Join networkInfoJoin = new Join("Resources", "NetworkInfo", new String[] { "RESOURCEID" }, new String[] { "WORKSTATIONID" },
								1);
						sqImpl.addJoin(networkInfoJoin);

						Join compTypeJoin = new Join("ComponentDefinition", "ComponentType", new String[] { "COMPONENTTYPEID" }, //NO I18N
								new String[] { "COMPONENTTYPEID" }, 1); //NO I18N
						sqImpl.addJoin(compTypeJoin);

						Join udfJoin = new Join("Resources", "AssetAdditionalFields", new String[] { "RESOURCEID" }, //NO I18N
								new String[] { "RESOURCEID" }, 1); //NO I18N
						sqImpl.addJoin(udfJoin);

						sqImpl.addSelectColumn(Column.getColumn("Resources", "*")); //NO I18N
						sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*")); //NO I18N
						sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*")); //NO I18N
						sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "*")); //NO I18N
						sqImpl.addSelectColumn(Column.getColumn("AssetAdditionalFields", "*")); //NO I18N

						if (tableNames.size() > 0) {

							for (int i = 0; i < tableNames.size(); i++) {
								String tableName = (String) tableNames.get(i);

								Join snmpCIJoin = null;
								// MobileApplications has no RESOURCEID link here; it hangs off
								// MobileAppInfo, which must already be joined.
								if (tableName.equals("MobileApplications")) {
									snmpCIJoin = new Join("MobileAppInfo", tableName, new String[] { "APPID" }, new String[] { "APPID" },
											1);
								}
								else {
									snmpCIJoin = new Join("Resources", tableName, new String[] { "RESOURCEID" }, //NO I18N
											new String[] { "RESOURCEID" }, 1); //NO I18N
								}

								sqImpl.addJoin(snmpCIJoin);
								sqImpl.addSelectColumn(Column.getColumn(tableName, "*")); //NO I18N
							}
						}

						// wsIdArray always has length 25; in a short last batch the unused slots
						// are null.
						Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsIdArray, 8); //NO I18N
						sqImpl.setCriteria(criteria);

						DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);

						scanDO = removeAllUnwantedCharacters(scanDO);
						// This only changes the logged element name; the file names use cTypeId.
						if (cType.indexOf(" ") != -1) {
							cType = cType.replace(" ", "_");
						}

						logger.log(Level.INFO, "directory " + directory + File.separator + "scandata" + "_" + cTypeId + "_" + routerciId + ".xml"); //NO I18N
						logger.log(Level.INFO, "element name scandata_" + cType + "_" + routerciId); //NO I18N
						scanDO = removeAllUnwantedCharacters(scanDO);
						// The file is named after the last resource id of the batch, so each batch
						// of a type gets its own file. With 60 resources, three files are written,
						// named after the 25th, 50th and 60th ids.
						Do2XmlConverter.transform(scanDO,
								new FileOutputStream(
										directory + File.separator + "scandata_networkdevices_" + cTypeId + "_" + routerciId + ".xml"),
								"scandata", true, null, true, "UTF-8"); //NO I18N

						JSONObject udfList = new JSONObject();
						Iterator<Row> udfRows = scanDO.getRows("AssetAdditionalFields"); //NO I18N
						while (udfRows.hasNext()) {
							Row udfRow = udfRows.next();

							JSONObject rowJson = getJsonForRow(udfRow);
							JSONObject udfJson = new JSONObject();
							Set columnList = rowJson.keySet();
							// RESOURCEID becomes the outer key, so it is kept out of the
							// per-resource field map.
							columnList.remove("RESOURCEID"); //NO I18N

							for (Object columnName : columnList) {
								// Column names are turned into API names. Every remaining column
								// needs an entry in udfApinameMap, since org.json refuses a null
								// key.
								udfJson.put(udfApinameMap.get((String) columnName), rowJson.optString((String) columnName));
							}

							// Resulting shape is {resourceId: {apiName: value}} for every resource
							// in this batch.
							udfList.put(String.valueOf(udfRow.get("RESOURCEID")), udfJson); //NO I18N
						}

						if (udfList != null && !udfList.isEmpty()) {
							FileWriter fw = null;
							BufferedWriter bw = null;

							try {
								fw = new FileWriter(directory + File.separator + "scandata_networkdevices_additionalfield_"
										+ cTypeId + "_" + routerciId + ".json");
								bw = new BufferedWriter(fw);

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

						count = 0;
						// A fresh array keeps ids of the finished batch out of the unused slots of
						// a short final batch.
						wsIdArray = new Long[25];
					}
                }
        }
    }
}
