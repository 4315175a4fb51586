package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.CiscoIPPhoneAuditUtil;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.ScanDataAPIHandler;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.DistributedScanLoggerAction;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportImportUtil {
    private static Logger logger;
    /**
     * Standard SAX feature flags that turn off external general and parameter entities, handed to
     * every Xml2DoConverter.transform call below. Removing them lets an imported scan file pull in
     * external entity content while it is parsed.
     */
    private static final Properties SECURITY_PROPERTIES = new Properties() {
        {
            this.put("http://xml.org/sax/features/external-general-entities", false);
            this.put("http://xml.org/sax/features/external-parameter-entities", false);
        }
    };
    /**
     * Imports the network-device scan files found in the directory `file` and returns how many
     * imports failed. A device that throws while being imported counts as one failure and the loop
     * moves on to the next device. A file whose component type is not found centrally counts as
     * one failure, and none of its devices are imported. A file with no ComponentType table is
     * skipped without being counted. Errors from listing the directory, parsing the XML or loading
     * the mapping table are not caught and end the whole import.
     */
    public int importNetworkDevices(File file, Long cTime, Long siteId, Long regionId) throws Exception {
        logger.log(Level.INFO, "Starting to import Network Devices");
        // The folder name has to match the one the scan data was unpacked into, so cTime must be
        // the same timestamp that was used when that folder was created.
        String date = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm_ss_SSS");
        String rootDir = SDDataManager.getInstance().getRootDir();
        // rootDir is joined with no separator, so it must already end with one.
        String exportDIR = rootDir+"exportimport";
        String tempDIR = exportDIR+File.separator+"scandata_" + date;
        String filePath="";
        String fileName = "";
        int failedImportNetworkDevicesCount = 0;
        JSONObject udfdetails = null;
        // These tables can hold several rows per device, so they are sent as JSON arrays. Every
        // other table is sent as one JSON object.
        HashSet collectionEntities= new HashSet(Arrays.asList(new String[]{"SwitchPort","PrinterInputSubUnits","PrinterOutputSubUnits","PrinterMarkerSubUnits","PrinterMarkerSuppSubUnits","NetworkDeviceInterfaces"}));
        // listFiles returns null when `file` is not a readable directory, and the loop would then
        // throw, so the caller must pass an existing directory.
        File[] files = file.listFiles();
        for(int i=0;i<files.length;i++){
            File completefile = files[i];
            String newFileName = completefile.getName();

            // Only files whose names contain "_networkdevices_" are imported. The additional-field
            // JSON files also contain that marker, so they are excluded next and only read as
            // companions of their XML file.
            if (newFileName.indexOf("_networkdevices_") != -1) {
                if(newFileName.indexOf("_additionalfield_")==-1){
                    // The XML is opened by name under tempDIR, not through completefile, so the
                    // listed directory has to be the scandata_<date> folder built above.
                    filePath = tempDIR + File.separator + newFileName;
                    // For example, "scandata_networkdevices_12.xml" gives "12", and the companion
                    // file looked up is "scandata_networkdevices_additionalfield_12.json". split
                    // takes a regex, so the "." in ".xml" matches any character.
                    fileName = newFileName.split("_networkdevices_")[1].split(".xml")[0];
                    File udfDetailsFile = new File(tempDIR+File.separator+"scandata_networkdevices_additionalfield_"+fileName+".json") ;
                    if(udfDetailsFile.exists()) {
                        udfdetails = APIFrameworkUtil.getJSONObjectFromFile(udfDetailsFile);
                    }
                    DataObject scannedDO=Xml2DoConverter.transform(filePath, SECURITY_PROPERTIES);
                    // Only the first ComponentType row is used. Each file is treated as holding
                    // devices of a single type.
                    if (scannedDO.containsTable("ComponentType")) {
                        Row cTypeRow = scannedDO.getFirstRow("ComponentType");
                        String cTypeName = (String)cTypeRow.get("COMPONENTTYPENAME");
                        String cTypeIntName = (String)cTypeRow.get("INTERNALNAME");
                        Long cTypeId=null;
                        // The internal name is matched first, with the display name as a fallback,
                        // so a renamed type can still be found.
                        if(cTypeIntName != null){
                            cTypeId = AssetUtil.getInstance().getComponentTypeId(cTypeIntName, true);
                        }
                        if(cTypeId == null){
                            cTypeId = AssetUtil.getInstance().getComponentTypeId(cTypeName, false);
                        }
                        List<Long> parentCts = new ArrayList<>();
                        // Loaded once per file with no criteria, then filtered in memory for each
                        // type.
                        DataObject productTypeSnmpMappingDO = DataAccessUtil.getInstance().get("ProductTypeToSnmpMapping", (Criteria) null);
                        List<String> tableNames = new ArrayList<>();
                        if (cTypeId != null) {
                            String tableName;
                            parentCts = CustomModuleUtil.getParentModules(cTypeId);
                            // The type itself is added to its ancestors so that mappings and
                            // branches defined on a parent type also apply to subtypes.
                            parentCts.add(cTypeId);
                            // Keeps only the mapping rows whose COMPONENTTYPEID is in parentCts.
                            // Each row names an extra table to export.
                            Criteria snmpMappingCriteria = new Criteria(Column.getColumn("ProductTypeToSnmpMapping", "COMPONENTTYPEID"), parentCts.toArray(), 8);
                            Iterator snmpMappingRows = productTypeSnmpMappingDO.getRows("ProductTypeToSnmpMapping", snmpMappingCriteria);
                            while (snmpMappingRows.hasNext()) {
                                Row snmpMappingRow = (Row)snmpMappingRows.next();
                                tableName = (String)snmpMappingRow.get("TABLENAME");
                                tableNames.add(tableName);
                            }
                            tableNames.add("Resources");
                            tableNames.add("NetworkInfo");
                            tableNames.add("ComponentType");
                            tableNames.add("ComponentDefinition");
                            tableNames.add("AssetAdditionalFields");
                            // These lookups go by internal name. The chain below tests them
                            // against parentCts, so a subtype lands in the branch of its nearest
                            // listed ancestor.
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
                            // The first match wins, so the order matters when a type has more than
                            // one listed ancestor. Cisco IP Phone is checked before IP Phone so
                            // that it gets both phone tables.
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
                            if (scannedDO.containsTable("Resources")) {
                                Iterator resourceRows = scannedDO.getRows("Resources");
                                while (resourceRows.hasNext()) {
                                    String deviceName = null;
                                    // A try per device means one bad device is counted and logged
                                    // without stopping the rest of the file. deviceName is
                                    // declared outside the try so the catch can name the device.
                                    // It is null if the failure happens before the name is read.
                                    try
                                    {
                                        Row resourceRow = (Row)resourceRows.next();
                                        Long resourceId = resourceRow.getLong("RESOURCEID");
                                        deviceName = resourceRow.getString("RESOURCENAME");
                                        DiscoveryObject disObj = new DiscoveryObject(deviceName);
                                        Hashtable outputTable = new Hashtable();
                                        HashMap props = new HashMap();
                                        props.put("scanType", "Distributed asset Scan");
                                        props.put("siteId", siteId);
                                        // Phone branch: builds a flat table keyed by lowercase
                                        // names for the Cisco IP phone handler, in place of the
                                        // SNMP JSON.
                                        if (parentCts.contains(componentTypeIdCisIpPhone) || parentCts.contains(componentTypeIdIpPhone)) {
                                            Row resRow = getSnmpRowFromScannedDO("Resources", resourceId, scannedDO, "RESOURCEID");
                                            outputTable.put("hostname", deviceName);
                                            if (resRow.getString("SCANSERIALNUMBER") != null) {
                                                outputTable.put("serialnumber", resRow.getString("SCANSERIALNUMBER"));
                                            }
                                            Long componentTypeId = resourceRow.getLong("ENTITY_ID");
                                            // The resource's ENTITY_ID is used as the component
                                            // type id inside the scanned file. It can differ from
                                            // the central cTypeId.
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
                                                outputTable.put("macaddress", niRow.getString("IPNETMASK"));
                                            }
                                            Row cipRow = getSnmpRowFromScannedDO("CiscoIPPhoneAsset", resourceId, scannedDO, "RESOURCEID");
                                            if (cipRow != null) {
                                                JSONObject cisJson = getJsonForRow(cipRow);
                                                Iterator<String> keys = cisJson.keys();
                                                while(keys.hasNext())
                                                {
                                                    String key = keys.next();
                                                    // Column names are lowercased to match the keys
                                                    // already in outputTable. A column whose lowercased
                                                    // name equals an earlier key replaces that value.
                                                    outputTable.put(key.toLowerCase(),cisJson.get(key));
                                                }
                                            }
                                            CiscoIPPhoneAuditUtil.getInstance().handleCiscoIPPhoneDiscovery(disObj, null, siteId, props, Boolean.valueOf(true), outputTable);
                                        } else if (parentCts.contains(componentTypeIdMDM)) {
                                            Properties osProp = new Properties();
                                            Properties deviceProp = new Properties();
                                            Properties securityProp = new Properties();
                                            Properties restrictionsProp = new Properties();
                                            List appsList = new ArrayList();
                                            List certificatesList = new ArrayList();
                                            Row devRow = getSnmpRowFromScannedDO("MobileDevices", resourceId, scannedDO);
                                            // With no MobileDevices row, the OS, device, security
                                            // and restriction groups are left without those
                                            // values, but the network, certificate and app data
                                            // are still collected.
                                            if(devRow != null) {
                                                Long osTypeId = devRow.getLong("OSTYPEID");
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
                                            Iterator<Row> certRows = getSnmpRowsFromScannedDO("MobileCertificatesInfo", resourceId, scannedDO);
                                            while (certRows.hasNext()) {
                                                Row certRow = certRows.next();
                                                Properties certProp = new Properties();
                                                setProperty(certProp, "CERTIFICATE_NAME", certRow.getString("COMMONNAME"));
                                                setProperty(certProp, "IDENTIFY", certRow.getBoolean("ISIDENTITY"));
                                                // Only certificates that produced at least one
                                                // property are passed on.
                                                if (certProp.size() > 0) {
                                                    certificatesList.add(certProp);
                                                }
                                            }

                                            Iterator<Row> appRows = getSnmpRowsFromScannedDO("MobileAppInfo", resourceId, scannedDO);
                                            while (appRows.hasNext()) {
                                                Row appRow = appRows.next();
                                                Properties appProp = new Properties();
                                                // The install size comes from the per-device
                                                // MobileAppInfo row. Name, version, identifier and
                                                // bundle size come from the shared
                                                // MobileApplications row found through APPID.
                                                setProperty(appProp, "DYNAMIC_SIZE", appRow.getLong("DYNAMICSIZE"));
                                                Row appDataRow = getSnmpRowFromScannedDO("MobileApplications", appRow.getLong("APPID"), scannedDO, "APPID");
                                                setProperty(appProp, "APP_NAME", appDataRow.getString("APPNAME"));
                                                setProperty(appProp, "APP_VERSION", appDataRow.getString("APPVERSION"));
                                                setProperty(appProp, "IDENTIFIER", appDataRow.getString("IDENTIFIER"));
                                                setProperty(appProp, "BUNDLE_SIZE", appDataRow.getLong("BUNDLESIZE"));
                                                // Apps that produced no properties are left out.
                                                if (appProp.size() > 0) {
                                                    appsList.add(appProp);
                                                }
                                            }
                                            MobileDiscoveryUtil.getInstance().handleMobileScanData(deviceProp, osProp, securityProp, restrictionsProp, certificatesList, appsList, true, siteId);
                                        } else {
                                            // Generic SNMP branch: every mapped table in
                                            // tableNames goes into one JSON object keyed by table
                                            // name.
                                            JSONObject specialParams = new JSONObject();
                                            specialParams.put("Device_Name", deviceName);
                                            // This is the central type id looked up above, not the
                                            // id stored in the scan file.
                                            specialParams.put("Component_Type_Id", cTypeId);
                                            Long componentId = resourceRow.getLong("COMPONENTID");
                                            Row prodRow = getSnmpRowFromScannedDO("ComponentDefinition", componentId, scannedDO, "COMPONENTID");
                                            specialParams.put("Product_Name", prodRow.getString("COMPONENTNAME"));
                                            JSONObject snmpJson = new JSONObject();
                                            if (tableNames.size() > 0) {
                                                for (int j = 0; j < tableNames.size(); j++) {
                                                    tableName = (String)tableNames.get(j);
                                                    HashMap apiMapping = getTableMapping(tableName);
                                                    // A table with no API mapping is never exported.
                                                    // Adding a table to tableNames has no effect without
                                                    // a mapping.
                                                    if (apiMapping != null && apiMapping.size() > 0) {
                                                        if (collectionEntities.contains(tableName)) {
                                                            JSONArray rowArr = new JSONArray();
                                                            Iterator<Row> itr = getSnmpRowsFromScannedDO(tableName, resourceId, scannedDO);
                                                            while (itr.hasNext()) {
                                                                Row tableRow = itr.next();
                                                                JSONObject rowJson = getJsonForRow(tableRow);
                                                                rowArr.put(rowJson);
                                                            }
                                                            // Collection tables with no rows for this device are
                                                            // left out of snmpJson.
                                                            if (rowArr != null && rowArr.length() > 0) {
                                                                snmpJson.put(tableName, rowArr);
                                                            }
                                                        } else if ("RouterAsset".equals(tableName)||"SwitchAsset".equals(tableName)) {
                                                            Row tableRow = getSnmpRowFromScannedDO(tableName, resourceId, scannedDO);
                                                            JSONObject rowJson = getJsonForRow(tableRow);
                                                            if(rowJson.has("FLASHSIZE")){
                                                                // A missing or non-numeric value becomes 0. 67108864
                                                                // becomes 64, and integer division drops any
                                                                // remainder, so 1.5 × 1048576 becomes 1.
                                                                long flashSize = rowJson.optLong("FLASHSIZE",0);
                                                                long flashSizeInMB = flashSize/(1024 * 1024);
                                                                rowJson.put("FLASHSIZE",flashSizeInMB);
                                                            }
                                                            if(rowJson.has("NVRAMSIZE")){
                                                                // Same rule as above: 524288 becomes 512.
                                                                long nvramSize = rowJson.optLong("NVRAMSIZE",0);
                                                                long nvramSizeInKB = nvramSize / 1024;
                                                                rowJson.put("NVRAMSIZE",nvramSizeInKB);
                                                            }
                                                            snmpJson.put(tableName, rowJson);
                                                        } else {
                                                            Row tableRow = null;
                                                            // NetworkInfo rows are linked to the device through
                                                            // WORKSTATIONID instead of the key used for the
                                                            // other tables.
                                                            if (tableName.equals("NetworkInfo")) {
                                                                tableRow = getSnmpRowFromScannedDO(tableName, resourceId, scannedDO, "WORKSTATIONID");
                                                            } else {
                                                                tableRow = getSnmpRowFromScannedDO(tableName, resourceId, scannedDO);
                                                            }
                                                            JSONObject rowJson = getJsonForRow(tableRow);
                                                            // Tables with no data for this device are left out.
                                                            if (!(rowJson.length() == 0)) {
                                                                snmpJson.put(tableName, rowJson);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // Additional-field values from the companion JSON are
                                            // keyed by resource id as a string. JSONObject.put
                                            // replaces any AssetAdditionalFields entry built from
                                            // the table above.
                                            if(udfdetails!=null&&udfdetails.has(String.valueOf(resourceId))){
                                                snmpJson.put("AssetAdditionalFields",udfdetails.get(String.valueOf(resourceId)));
                                            }
                                            ScanDataAPIHandler.getInstance().handleSnmpScan(disObj, snmpJson, specialParams, props);
                                        }
                                    }
                                    catch (Exception e){
                                        failedImportNetworkDevicesCount++;
                                        DistributedScanLoggerAction.importLog(cTypeName+" : "+deviceName,e);
                                    }
                                }
                            }
                        }
                        else {
                            // The type is not found centrally: the whole file counts as one
                            // failure and none of its devices are imported.
                            failedImportNetworkDevicesCount++;
                            // The message is localized for the current user before it is logged.
                            String err = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.scan.producttypehidden.localized.message");
                            ServiceDeskException se = new ServiceDeskException(err);
                            DistributedScanLoggerAction.importLog("Component Type not found in central"+cTypeName,se);

                        }
                    }
                }
            }
        }
        return   failedImportNetworkDevicesCount;
    }

}
