/*
 * Turns a mobile device scan report into an asset record and its installed-application rows.
 * handleMobileScan reads the first MobilePlatform, DeviceInfo, SecurityInfo, restriction,
 * installed-application and certificate elements of an XML document into Properties objects and
 * passes them to handleMobileScanData. handleMobileScanData matches the device to an existing
 * resource by UDID, then IMEI, then serial number, and resolves the product and product type. It
 * then adds or updates the asset through the entity API inside a transaction it begins itself,
 * diffs the scanned applications against stored MobileAppInfo rows, and sends bulk add, update and
 * delete calls in batches of 100. OS-type and product-identification lookups are cached under
 * fixed keys, and setValueForField shapes every value into the JSON input the entity API expects.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.ScanDataAPIHandler;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetOperationSourceDO;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDO;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Filters;
import com.zoho.mickey.ds.Index;
import com.zoho.mickey.ds.Indexes;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordStore;
import com.zoho.mickey.ds.RecordStores;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless apart from its cached lookups, so one lazily created instance serves every scan; all
 * entry points are instance methods reached through getInstance, except the static
 * setValueForField.
 */
public class MobileDiscoveryUtil {
    /**
     * Created by the first getInstance call and reused afterwards; the private constructor
     * prevents other instances.
     */
    private static MobileDiscoveryUtil util = null;
    /**
     * Static but assigned only in the private constructor, so it stays null until getInstance has
     * run once; the static setValueForField logs through it and therefore depends on an instance
     * already existing.
     */
    private static Logger logger = null;
    /**
     * Maps each entity API field name (key) to the attribute name read from an App element
     * (value); generateMdmApplicationInputJson walks it, reading appProp by value and writing the
     * field named by key. Iteration order of a HashMap is unspecified, so field order in the JSON
     * is not fixed.
     */
    public static final HashMap<String,String> MDM_SOFTWARE_INFO = new HashMap<String,String>();

    static{
        MDM_SOFTWARE_INFO.put("name","APP_NAME");
        MDM_SOFTWARE_INFO.put("app_version","APP_VERSION");
        MDM_SOFTWARE_INFO.put("identifier","IDENTIFIER");
        MDM_SOFTWARE_INFO.put("dynamic_size","DYNAMIC_SIZE");
        MDM_SOFTWARE_INFO.put("bundle_size","BUNDLE_SIZE");
        // MOBILE_OS_TYPE is normally not an App attribute; when it is absent,
        // generateMdmApplicationInputJson fills the mobile_os_type field from the platform's OS
        // type id instead.
        MDM_SOFTWARE_INFO.put("mobile_os_type","MOBILE_OS_TYPE");
    }
    /**
     * Private so that getInstance is the only way in; its one job is to give the shared static
     * logger a value.
     */
    private MobileDiscoveryUtil() throws Exception {
        logger = Logger.getLogger(MobileDiscoveryUtil.class.getName());
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances or assign the logger
     * twice.
     */
    public static synchronized MobileDiscoveryUtil getInstance() throws Exception {
        if (util == null) {
            util = new MobileDiscoveryUtil();
        }
        return util;
    }

    /**
     * Returns a two-way map of OSTYPEID to OS name, loaded once and then served from the cache
     * under the MOBILEOSTYPE key with the MobileOSType table name registered beside it. A bidi map
     * keeps each value unique, so if two rows share an OS name only the row read last stays
     * reachable from that name.
     */
    private DualHashBidiMap getOSTypeMap() throws Exception {
        DualHashBidiMap osTypeMap = (DualHashBidiMap) CacheManager.getCacheRepository().getFromCache("MOBILEOSTYPE");
        if(osTypeMap == null) {
            osTypeMap = new DualHashBidiMap();
            List<String> tableNames = Collections.singletonList("MobileOSType");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("MobileOSType"));
            sq.addSelectColumn(Column.getColumn("MobileOSType", "OSTYPEID"));
            sq.addSelectColumn(Column.getColumn("MobileOSType", "OS"));
            // Keeps rows without an OS name out of the map, so every stored value is a usable name
            // for the reverse lookup in getOsTypeId.
            Criteria criteria = new Criteria(Column.getColumn("MobileOSType", "OS"), null, QueryConstants.NOT_EQUAL);
            sq.setCriteria(criteria);
            DataObject mobileOSTypeDO = DataAccessUtil.getInstance().get(sq);
            Iterator itr = mobileOSTypeDO.getRows("MobileOSType");
            while(itr.hasNext()) {
                Row row = (Row) itr.next();
                osTypeMap.put(row.getLong("OSTYPEID"), row.getString("OS"));
            }
            CacheManager.getCacheRepository().addToCache("MOBILEOSTYPE",osTypeMap, tableNames);
        }
        return osTypeMap;
    }

    /**
     * Reverse lookup from OS name to id through the inverse view; the match is exact and
     * case-sensitive, and a null or unknown name yields null, which setValueForField then skips.
     */
    private Long getOsTypeId(String osType) throws Exception {
        if(osType != null) {
            return (Long) getOSTypeMap().inverseBidiMap().get(osType);
        }
        return null;
    }

    /**
     * Forward lookup from id to OS name; a null id returns null without touching the cache.
     */
    public String getOsTypeName(Long osTypeId) throws Exception {
        if(osTypeId != null) {
            return (String) getOSTypeMap().get(osTypeId);
        }
        return null;
    }

    /**
     * Returns every MobileProductIdentification row as a record store indexed on IDENTIFICATIONID,
     * cached under MOBILEIDENTIFICATION with the table name list passed alongside.
     * getDiscoveredPTId searches it by NAMEFROMDEVICE with a filter, reading COMPONENTTYPEID and
     * GENERALNAME from the first match.
     */
    private RecordStore getMobileIdentificationRecords() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("MobileProductIdentification");
        RecordStore mobileIdentificationRecords = (RecordStore)CacheUtil.getFromCache("MOBILEIDENTIFICATION",tableNames,true);
        if(mobileIdentificationRecords == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("MobileProductIdentification"));
            sql.addSelectColumn(Column.getColumn("MobileProductIdentification", "IDENTIFICATIONID"));
            sql.addSelectColumn(Column.getColumn("MobileProductIdentification", "NAMEFROMDEVICE"));
            sql.addSelectColumn(Column.getColumn("MobileProductIdentification", "GENERALNAME"));
            sql.addSelectColumn(Column.getColumn("MobileProductIdentification", "COMPONENTTYPEID"));


            // Builds the store with a non-unique index on IDENTIFICATIONID; NAMEFROMDEVICE, the
            // column the filter reads, has no index of its own here.
            mobileIdentificationRecords=RecordStores.indexedStoreBuilder().addIndex(new Index[]{ Indexes.createNonUniqueIndex("IDENTIFICATIONID")}).asIndexStore();
            // The query result is loaded as in-memory records before caching, so the cached store
            // holds the rows themselves.
            mobileIdentificationRecords.addAll(Records.query(sql).type(Record.Type.IN_MEMORY)::stream);
            CacheUtil.addToCache("MOBILEIDENTIFICATION",mobileIdentificationRecords, tableNames);
        }
        return  mobileIdentificationRecords;
    }

    /**
     * Copies every attribute of the node into Properties as name to value; child elements and text
     * are ignored, and a node with no attributes yields an empty Properties rather than null.
     */
    private Properties getInfoProperty(Node n) throws Exception {
        Properties prop = new Properties();
        if(n.hasAttributes()){
            NamedNodeMap nodeMap = n.getAttributes();
            for(int i=0;i<nodeMap.getLength();i++){
                Node nTemp = nodeMap.item(i);
                String nKey = nTemp.getNodeName();
                String nValue = nTemp.getNodeValue();
                prop.setProperty(nKey,nValue);
            }
        }
        return prop;
    }

    /**
     * Loads one resource and its related rows in a single query. Each join is a left join, so the
     * Resources row comes back even when no location, mobile device, CI, OS type, network or
     * certificate row exists; every column of each joined table is selected.
     */
    public DataObject getMobileDeviceDetails(Long resourceId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
        // Both arrays name RESOURCEID; they serve as the left and right join columns for each
        // RESOURCEID-based join below.
        String[] rId = {"RESOURCEID"};
        String[] resId = {"RESOURCEID"};
        Join resourceLocationJoin = new Join("Resources","ResourceLocation",resId,rId,Join.LEFT_JOIN);
        sqImpl.addJoin(resourceLocationJoin);
        Join mobDevicesJoin = new Join("Resources", "MobileDevices", resId, rId, Join.LEFT_JOIN);
        sqImpl.addJoin(mobDevicesJoin);
        String[] ciId = {"CIID"};
        sqImpl.addJoin(new Join("Resources", "CI", ciId, ciId, Join.LEFT_JOIN));
        String[] osTypeId = {"OSTYPEID"};
        sqImpl.addJoin(new Join("MobileDevices", "MobileOSType", osTypeId, osTypeId, Join.LEFT_JOIN));
        Join mobileNetworkInfoJoin = new Join("MobileDevices", "MobileNetworkInfo", rId, rId, Join.LEFT_JOIN);
        sqImpl.addJoin(mobileNetworkInfoJoin);
        Join mobileCertificatesInfoJoin = new Join("MobileDevices", "MobileCertificatesInfo", rId, rId, Join.LEFT_JOIN);
        sqImpl.addJoin(mobileCertificatesInfoJoin);
        Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        sqImpl.setCriteria(criteria);

        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSelectColumn(Column.getColumn("CI", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceLocation", "*"));
        sqImpl.addSelectColumn(Column.getColumn("MobileDevices", "*"));
        sqImpl.addSelectColumn(Column.getColumn("MobileOSType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("MobileNetworkInfo", "*"));
        sqImpl.addSelectColumn(Column.getColumn("MobileCertificatesInfo", "*"));

        DataObject mobileDevicesDO = DataAccessUtil.getInstance().get(sqImpl);
        return mobileDevicesDO;
    }

    /**
     * Returns the RESOURCEID of a MobileDevices row with this UDID, or null when none exists; if
     * several rows match, getFirstRow decides which one is used.
     */
    private Long getDeviceResourceID(String devUDID) throws Exception{
        Criteria cri = new Criteria(Column.getColumn("MobileDevices", "UDID"),devUDID,QueryConstants.EQUAL);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("MobileDevices"));
        sql.addSelectColumn(Column.getColumn("MobileDevices", "RESOURCEID"));
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Long resourceID = null;
        if(dObj.containsTable("MobileDevices")){
            Row row = dObj.getFirstRow("MobileDevices");
            resourceID = (Long)row.get("RESOURCEID");
        }
        return resourceID;
    }

    /**
     * Same lookup keyed on IMEI; used only as a fallback after the UDID search finds nothing.
     */
    private Long getDeviceResourceIDByIMEI(String iMEI) throws Exception{
        Criteria cri = new Criteria(Column.getColumn("MobileDevices", "IMEI"),iMEI,QueryConstants.EQUAL);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("MobileDevices"));
        sql.addSelectColumn(Column.getColumn("MobileDevices", "RESOURCEID"));
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Long resourceID = null;
        if(dObj.containsTable("MobileDevices")){
            Row row = dObj.getFirstRow("MobileDevices");
            resourceID = (Long)row.get("RESOURCEID");
        }
        return resourceID;
    }

    /**
     * Third matching step after UDID and IMEI; returns the RESOURCEID of the first Resources row
     * returned for the serial-number criterion, or null when the result holds no Resources table.
     */
    public Long getDeviceResourceIDBySERIALNUMBER(String serialNumber) throws Exception{
        Criteria cri = new Criteria(Column.getColumn("MobileDevices", "SERIALNUMBER"),serialNumber,QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("Resources", cri);
        Long resourceID = null;
        if(dObj.containsTable("Resources")){
            Row row = dObj.getFirstRow("Resources");
            resourceID = (Long)row.get("RESOURCEID");
        }
        return resourceID;
    }

    /**
     * Reads only the first list element; each direct child whose name is App (any case) becomes
     * one Properties of its attributes, and whitespace text nodes and other children are skipped.
     * A null or empty list returns an empty list, which leads handleMobileScanData down its
     * no-apps path.
     */
    public List getMobileAppsList(NodeList appInfoList) throws Exception {
        List appsList = new ArrayList();
        if (appInfoList != null && appInfoList.getLength() > 0){
            Node aNode = appInfoList.item(0);
            NodeList childNodes = aNode.getChildNodes();
            for(int j = 0; j < childNodes.getLength(); j++){
                Node childNode = childNodes.item(j);
                String nodeName = childNode.getNodeName();
                if(nodeName.equalsIgnoreCase("App")){
                    Properties appProp = getInfoProperty(childNode);
                    appsList.add(appProp);
                }
            }
        }
        return appsList;
    }
    
    /**
     * Returns null, not empty Properties, when no DeviceInfo element exists; handleMobileScanData
     * reads deviceProp without a null check, so a DeviceInfo element is required.
     */
    public Properties getdeviceInfoProp(NodeList deviceInfoList) throws Exception{
        Properties deviceProp = null;
        if (deviceInfoList != null && deviceInfoList.getLength() > 0){
            Node aNode = deviceInfoList.item(0);
            deviceProp = getInfoProperty(aNode);
        }
        return deviceProp;
    }

    /**
     * Parses the scan document section by section, taking only the first element of each tag, then
     * delegates with isDistributed false and no site; every section except DeviceInfo defaults to
     * empty Properties or an empty list when its element is missing.
     */
    public void handleMobileScan(Document xmlDocument) throws Exception {
        Properties osProp = new Properties();
        NodeList mobilePlatformsList = xmlDocument.getElementsByTagName("MobilePlatform");
        if (mobilePlatformsList != null && mobilePlatformsList.getLength() > 0
        ) {
            Node firstNode = mobilePlatformsList.item(0);
            osProp = getInfoProperty(firstNode);
        }
        // The MobilePlatform Type attribute must be present, because the restriction selection
        // below calls equals on it.
        String os = (String) osProp.get("Type");

        // Device Info Prop
        Properties deviceProp = getdeviceInfoProp(xmlDocument.getElementsByTagName("DeviceInfo"));

        // Security Prop
        Properties securityProp = new Properties();
        NodeList securityInfoList = xmlDocument.getElementsByTagName("SecurityInfo");
        if (securityInfoList != null && securityInfoList.getLength() > 0) {
            Node aNode = securityInfoList.item(0);
            securityProp = getInfoProperty(aNode);
        }

        // Restrictions Prop
        Properties restrictionsProp = new Properties();
        NodeList restrictionsInfoList = xmlDocument.getElementsByTagName("Restrictions");
        // For "android" the restrictions are read from the element named AndoridRestrictions
        // instead, exactly as spelled here, replacing the Restrictions lookup; the same os value
        // later chooses addAndroidRestrictionsInfo over addRestrictionsInfo.
        if (os.equals("android")) {
            restrictionsInfoList = xmlDocument.getElementsByTagName("AndoridRestrictions");
        }
        if (restrictionsInfoList != null && restrictionsInfoList.getLength() > 0) {
            Node aNode = restrictionsInfoList.item(0);
            restrictionsProp = getInfoProperty(aNode);
        }

        // Mobile Apps List
        NodeList appInfoList = xmlDocument.getElementsByTagName("InstalledApplicationList");
        List appsList = getMobileAppsList(appInfoList);

        // Mobile Certificate List
        NodeList certificateInfoList = xmlDocument.getElementsByTagName("CertificateList");
        // Same pattern as getMobileAppsList: direct children named Certificate (any case) of the
        // first CertificateList element become Properties of their attributes.
        List certificatesList = new ArrayList();
        if (certificateInfoList != null && certificateInfoList.getLength() > 0) {
            Node aNode = certificateInfoList.item(0);
            NodeList childNodes = aNode.getChildNodes();
            for (int j = 0; j < childNodes.getLength(); j++) {
                Node childNode = childNodes.item(j);
                String nodeName = childNode.getNodeName();
                if (nodeName.equalsIgnoreCase("Certificate")) {
                    Properties certificateProp = getInfoProperty(childNode);
                    certificatesList.add(certificateProp);
                }
            }
        }

        handleMobileScanData(deviceProp, osProp, securityProp, restrictionsProp, certificatesList, appsList, false, null);
    }

    /**
     * Validates the device, suspends the caller's transaction and starts a new one, resolves
     * product type and product, adds or updates the asset, reconciles its applications, records
     * the scan and commits; only then are sync rules triggered for the collected events. Any
     * exception rolls back the new transaction and is rethrown, and the finally block resumes the
     * caller's transaction. Checks that throw before the transaction starts leave nothing to roll
     * back.
     */
    public void handleMobileScanData(Properties deviceProp,Properties osProp,Properties securityProp,Properties restrictionsProp,List certificatesList,List appsList, Boolean isDistributed, Long siteId) throws Exception {
        // txnNew is the manager on which this scan's transaction is begun and txnOld the caller's
        // transaction suspended from it; both stay null when a validation check throws before the
        // suspend.
        TransactionManager txnNew = null;
        Transaction txnOld = null;
        try {
            Long resourceId = null;
            Long wsID = null;
            String os = (String)osProp.get("Type");
            APIRequest addReq = null;
            EntityOperation operation = null;
            String workstationFinal = null;
            List<EntityEvent> currentScanEvents = new ArrayList<EntityEvent>();
            // Flags passed to the single asset add or update call; sync-rule execution is skipped
            // there and run later for currentScanEvents, after the commit.
            HashMap<String, Boolean> transientObj = new HashMap<>();
            transientObj.put("FROM_SCAN", Boolean.TRUE);
            transientObj.put("SKIP_SYNC_RULE_EXECUTION", Boolean.TRUE);

            String deviceName = null;
            String deviceName2 = null;


            JSONObject input_data = new JSONObject();
            Long newProductTypeId = null;
            // deviceName is the raw NAME; deviceName2 is NAME plus the UDID in parentheses, or the
            // plain NAME for distributed scans. Example: NAME "Sales Phone" and UDID "A1B2" give
            // "Sales Phone (A1B2)". Either stays null when NAME or UDID is missing or empty.
            if (deviceProp.get("NAME") != null && !deviceProp.getProperty("NAME").isEmpty()) {
                deviceName = deviceProp.getProperty("NAME");
                if (osProp.get("UDID")!=null&& !osProp.get("UDID").toString().isEmpty()) {
                    if (isDistributed) {
                        deviceName2 = deviceName;
                    } else {
                        deviceName2 = deviceProp.get("NAME") + " (" + osProp.get("UDID") + ")";
                    }
                }
            }
            // Both the raw and the decorated name are checked against the exclusion list; an
            // excluded device throws ER_WS_EXCLUDED before any lookup or transaction, so nothing
            // is written.
            Boolean isExcludeFromScan =DiscoveryUtil.getInstance().isExcludeFromScan(deviceName);
            if (isExcludeFromScan) {
                String deviceList = "Asset Excluded during audit: (ping) " + deviceName;
                logger.log(Level.INFO, deviceList);
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                throw se;
            }
            Boolean isExcludeFromScanPing =DiscoveryUtil.getInstance().isExcludeFromScan(deviceName2);
            if (isExcludeFromScanPing) {
                String deviceList = "Asset Excluded during audit: (ping) " + deviceName2;
                logger.log(Level.INFO, deviceList);
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                throw se;
            }
            String devUDID = osProp.getProperty("UDID");
            logger.log(Level.INFO, "UDID Value is  : {0}", new Object[]{devUDID});
            // A missing or empty UDID stops the scan with a plain Exception, since UDID is the
            // first and required match key.
            if (devUDID == null || "".equals(devUDID)) {
                throw new Exception("UDID not avilable");
            } else {
                // Matching order is UDID, then IMEI only if nothing was found and IMEI is
                // non-empty, then serial number under the same rule; the first hit wins and later
                // keys are not consulted.
                resourceId = getDeviceResourceID(devUDID);
                String iMEI = deviceProp.getProperty("IMEI");
                if (((resourceId == null) && (iMEI != null)) && (!"".equals(iMEI))) {
                    resourceId = getDeviceResourceIDByIMEI(iMEI);
                }
                String SERIAL_NUMBER = deviceProp.getProperty("SERIAL_NUMBER");
                logger.log(Level.INFO, "SERIAL_NUMBER Value is  : {0}", new Object[]{SERIAL_NUMBER});
                if (((resourceId == null) && (SERIAL_NUMBER != null)) && (!"".equals(SERIAL_NUMBER))) {
                    resourceId = getDeviceResourceIDBySERIALNUMBER(SERIAL_NUMBER);
                }
            }

            // The license limit blocks only new devices; a device already matched to a resource is
            // still updated when the count is exhausted.
            boolean isLicenseExhausted = !AssetUtil.getInstance().isLicenseCountAvailable();
            if ((resourceId == null) && isLicenseExhausted) {
                logger.log(Level.INFO, "Asset license maxed out");
                throw new ServiceDeskException("License maxed out");
            }
            
            Boolean isScanDisabled=false;
            // Only an existing asset can have scanning disabled; a disabled asset throws
            // ER_STATE_SCAN_DISABLED before the transaction begins.
            if(resourceId!=null){
                isScanDisabled=DiscoveryUtil.getInstance().isScanDisabled(resourceId);
            }
            if(isScanDisabled){
                ServiceDeskException se = new ServiceDeskException();
                se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
                throw se;
            }
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            // The audit text comes from the current user's resource bundle, with a separate key
            // for updates so history tells a first inventory from a rescan.
            String auditComments = bnd.getString("sdp.asset.scan.inventory.success");
            if (resourceId != null) {
                auditComments = bnd.getString("sdp.asset.scan.inventory.success.updated");
            }


            // Suspends whatever transaction the caller has open and begins a fresh one on the same
            // manager; every write up to the commit below runs inside it, and the finally block
            // resumes the suspended one.
            txnOld = ResourcesUtil.getInstance().getUserTransaction().suspend();
            txnNew = ResourcesUtil.getInstance().getUserTransaction();
            txnNew.begin();

            String scanType = "Automatic Scan";
            String scanMode = "UEM Agent";
            // Distributed scans are recorded with their own scan type; the type feeds both the
            // scan token and the history JSON.
            if(isDistributed) {
                scanType = "Distributed asset Scan";
            }

            // resourceId is null for a new device; once the asset is added,
            // fillResourceIdForScanTokens links this token to the new id.
            Long scanTokenId = ScanDataAPIHandler.getInstance().getOrGenerateToken(resourceId, null, scanType);

            // The history fields built here are merged into the asset input and copied onto the
            // parent bean used by the bulk application calls, so all of them carry the same
            // operation details.
            JSONObject assetHistoryJson = ScanDataAPIHandler.getInstance().getAssetHistoryJson(scanType, scanMode, Boolean.FALSE, "COMPLETE", auditComments, -1, scanTokenId);

            DataObject assetDO = null;   DataObject entDob = null;

            // SOURCEID of the OperationSource row named SCAN, compared below with the source that
            // last changed the asset's product type.
            Long scanSourceId = (Long) AssetOperationSourceDO.getInstance().getDataObjectWithAllRecords().getValue("OperationSource", "SOURCEID", new Criteria(Column.getColumn("OperationSource", "NAME"), "SCAN", QueryConstants.EQUAL));
            Long oldProductTypeId = null;
            Long lastProdTypeModifiedSource = null;
            
            if (resourceId != null) {
                // For an existing asset, ENTITY_ID holds its current product type and
                // PRODUCT_TYPE_LAST_MODIFIED_SOURCE the source that set it.
                assetDO = getResourcesTableData(resourceId);
                oldProductTypeId = (Long) assetDO.getFirstRow("Resources").get("ENTITY_ID");
                lastProdTypeModifiedSource = (Long) assetDO.getFirstRow("Resources").get("PRODUCT_TYPE_LAST_MODIFIED_SOURCE");
            }

            Long prodId = null;
            String productName = (String) deviceProp.get("PRODUCT_NAME");
            // Besides returning the type id, getDiscoveredPTId may store generalName in
            // deviceProp, which the branch below uses as the product name.
            newProductTypeId = getDiscoveredPTId(productName, deviceProp);

            entDob = ComponentTypeDO.getInstance().getDataObjectWithAllRecords();

            HashMap<String, Boolean> transientMap = new HashMap<>();
            transientMap.put("FROM_SCAN",Boolean.TRUE);

            // Taken for an existing asset whose type was last set by something other than a scan.
            // Here an equal or compatible scanned type keeps the old type, and an incompatible one
            // either changes the type, when MODIFY_TYPE_IF_INCOMPATIBLE is the string "true", or
            // stops with ER_PRODUCTTYPE_PRODUCT_MISMATCH. New devices and scan-typed assets take
            // the else branch.
            if (resourceId != null && !scanSourceId.equals(lastProdTypeModifiedSource)) {
                    Boolean modifyType = false;
                    if (!oldProductTypeId.equals(newProductTypeId) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(oldProductTypeId, newProductTypeId)) {
                        if ("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("MODIFY_TYPE_IF_INCOMPATIBLE", "SCAN"))) {
                            modifyType = true;
                        }
                        else {
                            ServiceDeskException se = new ServiceDeskException();
                            se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
                            throw se;
                        }
                    }
                    else {
                        newProductTypeId = oldProductTypeId;
                    }
                    // The product is first requested with true and no type; only if that returns
                    // null is it requested again with false and the resolved type. This branch
                    // uses the raw PRODUCT_NAME, not generalName.
                    JSONObject productJsonRes = AssetUtil.getInstance().getOrAddProduct(true, productName, null, null);
                    if (productJsonRes == null) {
                        productJsonRes = AssetUtil.getInstance().getOrAddProduct(false, productName, null, newProductTypeId);
                    }
                    if (productJsonRes != null) {
                        prodId = productJsonRes.optLong("id");
                        Long productProdId = productJsonRes.getJSONObject("all_product_type").getLong("id");
                        // A product that already exists must belong to the resolved type or a
                        // compatible one; otherwise the scan fails with
                        // ER_PRODUCTTYPE_PRODUCT_MISMATCH.
                        if (!productProdId.equals(newProductTypeId) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(productProdId, newProductTypeId)) {
                            ServiceDeskException se = new ServiceDeskException();
                            se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
                            throw se;
                        }
                    }
                    // The type is changed only when the incompatibility was allowed by
                    // configuration; a compatible type leaves the asset's type untouched.
                    if (modifyType) {
                        ScanDataAPIUtil.getInstance().invokeModifyType(entDob, prodId, newProductTypeId, oldProductTypeId, resourceId, null, transientMap, assetHistoryJson);
                    }
            }

            else {
                // The general name from the identification table, when getDiscoveredPTId found
                // one, replaces the device-reported product name.
                if (deviceProp.containsKey("generalName")) {
                    productName = (String) deviceProp.get("generalName");
                }
                // A null, blank or "-" name becomes "Unknown" plus the type's display name fetched
                // through the GET API; a type displayed as "Smartphone" gives "Unknown
                // Smartphone".
                if (productName == null || productName.trim().equals("") || productName.trim().equals("-")) {
                    APIRequest componentApiRequest = SDPAPIUtil.invokeGetAPI("product_type", newProductTypeId, null, null, false, false, false, null);
                    String compDisplayName = componentApiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("product_type").getString("name");
                    productName = "Unknown " + compDisplayName;
                }
                // Outside iOS (compared ignoring case) and outside distributed scans, a non-empty
                // MODEL is appended, so "Phone X" with model "M-200" becomes "Phone X M-200".
                if (!"iOS".equalsIgnoreCase(os) && (!isDistributed)) {
                    String model = deviceProp.getProperty("MODEL");
                    if ((model != null) && (!"".equals(model))) {
                        productName = productName + " " + deviceProp.get("MODEL");
                    }
                }
                // Same lookup-then-create order as above; an existing product must match or be
                // compatible with the resolved type, while a newly created one gets that type
                // directly.
                JSONObject productJsonRes = AssetUtil.getInstance().getOrAddProduct(true, productName, null, null);
                if (productJsonRes != null) {
                    prodId = productJsonRes.getLong("id");
                    Long productTypeIdFromExisting = productJsonRes.getJSONObject("all_product_type").getLong("id");
                    if (!productTypeIdFromExisting.equals(newProductTypeId) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(productTypeIdFromExisting, newProductTypeId)) {
                        ServiceDeskException se = new ServiceDeskException();
                        se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
                        throw se;
                    }
                }
                else {
                    JSONObject productJsonRes2 = AssetUtil.getInstance().getOrAddProduct(false, productName, null, newProductTypeId);
                    if (productJsonRes2 != null) {
                        prodId = productJsonRes2.getLong("id");
                    }
                }

                // In this branch an existing asset's type is changed whenever the resolved type
                // differs, with no compatibility check, because its type was last set by a scan.
                if (resourceId != null && !oldProductTypeId.equals(newProductTypeId)) {
                    ScanDataAPIUtil.getInstance().invokeModifyType(entDob, prodId, newProductTypeId, oldProductTypeId, resourceId, null, transientMap, assetHistoryJson);
                }
            }

            // The API name of the resolved type selects the entity whose field definitions shape
            // all of the asset input built below.
            String apiURL = getModuleAPIName(newProductTypeId);

            Entity assetEntity = Entity.getByName(apiURL);

            setValueForField(assetEntity, assetEntity.getFieldByName("product"), prodId, input_data);


            // Each helper adds its fields to input_data; a property that is absent is simply not
            // sent, except in the restriction helpers, which send false.
            addDeviceInfo(input_data, assetEntity, osProp, deviceProp, resourceId);

            addNetworkInfo(input_data, assetEntity, osProp, deviceProp, resourceId);

            addSecurityInfo(input_data, assetEntity, securityProp);

            addCertificatesInfo(input_data, assetEntity, certificatesList);
            // The same os value that chose the restrictions element during parsing picks the
            // matching field set here.
            if (!os.equals("android")) {
                addRestrictionsInfo(input_data, assetEntity, restrictionsProp);
            } else {
                addAndroidRestrictionsInfo(input_data, assetEntity, restrictionsProp);
            }

            // History keys are merged last, so they replace any key of the same name already set
            // in input_data.
            for(String key : assetHistoryJson.keySet()) {
                input_data.put(key, assetHistoryJson.get(key));
            }

            // Site data is sent only when a site id is given; accumulate stores the object as a
            // plain value while "site" is still absent.
            if(siteId!=null) {
                JSONObject siteJson = new JSONObject();
                siteJson.put("id", siteId);
                input_data.accumulate("site", siteJson);
                input_data.put("retain_user_site", ScanDataAPIHandler.getInstance().getRetainUserSiteState());
            }

            Boolean isOldAsset = false;
            // An existing resource is updated in place and a new one added; isOldAsset later
            // decides whether stored applications are loaded for diffing.
            if (resourceId != null) {
                isOldAsset = true;
                logger.log(Level.INFO, "Going to Update Asset ");
                operation = EntityOperation.UPDATE;
                ScanDataAPIUtil.getInstance().fillRefEntityIDs(resourceId, input_data, apiURL);
                addReq = SDPAPIUtil.invokeUpdateAPI(assetEntity.getName(), resourceId, assetEntity.getPath(), input_data, MDHThreadLocal.getUserId(), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), transientObj, Boolean.valueOf(false), Boolean.valueOf(false));
            } else {
                logger.log(Level.INFO, "Going to Add Asset ");
                operation = EntityOperation.ADD;
                addReq = SDPAPIUtil.invokeAddAPI(assetEntity.getName(), assetEntity.getPath(), input_data, MDHThreadLocal.getUserId(), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), transientObj, Boolean.valueOf(false), Boolean.valueOf(false));
            }
            // On success the id and name are read from the object under the entity's name and the
            // queued events are kept for the sync rules; on failure the first message's error code
            // is thrown, or 4004 when there is no message.
            JSONObject responseObj = addReq.er.getResultJSON(operation);
            if (addReq.er.getFinalStatus() == MessageType.SUCCESS) {
                responseObj = responseObj.getJSONObject(assetEntity.getName());
                wsID = responseObj.getLong("id");
                workstationFinal = responseObj.getString("name");
                currentScanEvents.addAll(ScanDataAPIUtil.getInstance().createEntityEventsFromQEvents(addReq));
                logger.log(Level.INFO, "Operation : {0} on {1} : {2} - {3} completed successfully!", new Object[]{operation.name(), assetEntity.getName(), wsID, workstationFinal});
            } else if (addReq.er.getFinalStatus() == MessageType.FAILED) {
                logger.log(Level.INFO, "Operation : {0} on {1} : {2} has failed!", new Object[]{operation.name(), assetEntity.getName()});
                ScanUtil.getInstance().printScannedInputData(input_data);
                List<EntityMessages> errMsgs = addReq.er.getMessages();
                EntityMessages entityMsg = errMsgs.get(0);
                List<Message> messages = entityMsg.getMessages();
                if (messages.size() > 0) {
                    int errorCode = entityMsg.getMessages().get(0).getErrorCode();
                    throw new SDPAPIException(errorCode, entityMsg.getMessages().get(0).getMessageJSON());
                }
                throw new SDPAPIException(4004);
            }

            // Path of the asset's applications sub-resource used by every bulk call, e.g.
            // "asset_smartphone/42/applications" for asset 42.
            String assetURL = getModuleAPIName(newProductTypeId);
            String url = assetURL + "/" + wsID + "/applications";
            // alreadyInstalled maps app name to MOBILEAPPINFOID and alreadyInstalledApplicationIds
            // maps app name to APPID. alreadyInstalled2 starts as a copy and loses every name the
            // scan reports, so whatever remains is uninstalled. Keying by name means two stored
            // installations with the same app name keep only the last one read.
            HashMap<String, Long> alreadyInstalled = new HashMap<>();
            HashMap<String, Long> alreadyInstalled2 = new HashMap<>();

            HashMap<String, Long> alreadyInstalledApplicationIds = new HashMap<>();
            DataObject alreadyInstalledDO = null;
            // Stored applications are loaded only for an existing asset; a new asset has none to
            // compare against.
            if (isOldAsset) {



                SelectQuery sql = new SelectQueryImpl(Table.getTable("MobileAppInfo"));

                sql.addSelectColumn(Column.getColumn("MobileAppInfo", "MOBILEAPPINFOID"));
                sql.addSelectColumn(Column.getColumn("MobileAppInfo", "RESOURCEID"));
                sql.addSelectColumn(Column.getColumn("MobileAppInfo", "APPID"));
                sql.addSelectColumn(Column.getColumn("MobileAppInfo", "DYNAMICSIZE"));

                sql.addSelectColumn(Column.getColumn("MobileApplications", "APPID"));
                sql.addSelectColumn(Column.getColumn("MobileApplications", "APPNAME"));
                sql.addSelectColumn(Column.getColumn("MobileApplications", "BUNDLESIZE"));
                sql.addSelectColumn(Column.getColumn("MobileApplications", "IDENTIFIER"));
                sql.addSelectColumn(Column.getColumn("MobileApplications", "APPVERSION"));

                // Inner join, so installation rows with no matching application row are left out
                // of the comparison.
                Join mobJoin = new Join("MobileAppInfo", "MobileApplications", new String[]{"APPID"}, new String[]{"APPID"}, Join.INNER_JOIN);
                sql.addJoin(mobJoin);

                sql.setCriteria(new Criteria(Column.getColumn("MobileAppInfo", "RESOURCEID"), wsID, QueryConstants.EQUAL));
                alreadyInstalledDO = DataAccessUtil.getInstance().get(sql);
                if ((alreadyInstalledDO != null) && (alreadyInstalledDO.containsTable("MobileAppInfo"))) {
                    Iterator iter = alreadyInstalledDO.getRows("MobileAppInfo");
                    while (iter.hasNext()) {
                        Row r = null;
                        r = (Row) iter.next();
                        if (r != null) {
                            Long sId = (Long) r.get("MOBILEAPPINFOID");
                            // Fetches the MobileApplications row joined to this installation row,
                            // which supplies the app's name and APPID.
                            Row s = alreadyInstalledDO.getRow("MobileApplications", r);
                            Long slId = (Long) s.get("APPID");
                            String sName = (String) s.get("APPNAME");
                            alreadyInstalled.put(sName, sId);
                            alreadyInstalledApplicationIds.put(sName, slId);
                        }
                    }
                }
                alreadyInstalled2.putAll(alreadyInstalled);
            }
            // Targets the applications field of the asset just written; the parent bean then
            // receives the history fields so every bulk call records the same operation details.
            NavigationInfo navInfo = new NavigationInfo(assetEntity, wsID, assetEntity.getFieldByName("applications"), null);


            EntityBeanObject parentBean = navInfo.getParentBean();
            parentBean.put("operation_status", assetHistoryJson.opt("operation_status"));
            parentBean.put("operation_identifier", assetHistoryJson.optString("operation_identifier"));
            parentBean.put("operation_data_source_info", assetHistoryJson.opt("operation_data_source_info"));
            parentBean.put("operation_status_code", assetHistoryJson.opt("operation_status_code"));
            parentBean.put("operation_triggered_by",assetHistoryJson.opt("operation_triggered_by"));
            parentBean.put("history_description",assetHistoryJson.optString("history_description"));

            // A new asset, or an existing one with no stored apps, has every scanned app added in
            // bulk. Otherwise the diff path runs, and when the scan lists no apps that path skips
            // the comparison and deletes every stored installation. A new asset with no apps also
            // lands there but has nothing to delete.
            if (((!isOldAsset) || ((isOldAsset) && (alreadyInstalled.isEmpty()))) && ((appsList != null) && (appsList.size() != 0))) {
                JSONArray app_input_data = generateMdmApplicationInputJson(appsList,osProp);
                bulkMdmApplicationAdd(app_input_data, url, navInfo);
            } else {
                JSONArray app_input_data = new JSONArray();
                if ((appsList != null) && (appsList.size() != 0)) {
                    app_input_data = generateMdmApplicationInputJson(appsList,osProp);

                    JSONArray toAdd = new JSONArray();
                    JSONArray toUpdate = new JSONArray();
                    // A scanned app whose name is stored gets both ids set and is updated only if
                    // hasApplicationDiff finds a change; either way it leaves alreadyInstalled2.
                    // Unknown names are added. Example: stored {A, B} and scanned {A, C} add C,
                    // update A only if changed, and delete B.
                    for(int j=0;j<app_input_data.length();j++) {
                        JSONObject appRow = app_input_data.getJSONObject(j);
                        String appName = appRow.optJSONObject("application").optString("name");
                        if (alreadyInstalled.containsKey(appName)) {
                            appRow.optJSONObject("application").put("id",alreadyInstalledApplicationIds.get(appName));
                            appRow.put("id", alreadyInstalled.get(appName));
                            if(hasApplicationDiff(appRow,alreadyInstalledDO)) {
                                toUpdate.put(appRow);
                            }
                            alreadyInstalled2.remove(appName);
                        }
                        else {
                            toAdd.put(appRow);
                        }
                    }
                    if(!toAdd.isEmpty()){
                        bulkMdmApplicationAdd(toAdd, url, navInfo);
                    }
                    if(!toUpdate.isEmpty()){
                        bulkMdmApplicationUpdate(toUpdate, url, navInfo);
                    }
                }

                // The installation ids still in alreadyInstalled2 are copied into an array for the
                // bulk delete.
                int iter = 0;
                Long uninstalledList[] = new Long[alreadyInstalled2.size()];
                for(Map.Entry<String,Long> set : alreadyInstalled2.entrySet()) {
                    uninstalledList[iter++] = set.getValue();
                }
                if(uninstalledList.length > 0) {
                    bulkMdmApplicationDelete(uninstalledList, url, navInfo);
                }

            }

            // Marks the scan token's history as completed successfully for this asset.
            ScanDataAPIHandler.getInstance().updateLastScanHistory(wsID, scanTokenId, true, null);

            // A new asset's id becomes known only after the add, so the token created with a null
            // resource is linked to it here.
            if (!isOldAsset) {
                ScanDataAPIHandler.getInstance().fillResourceIdForScanTokens(scanTokenId, wsID);
            }


            // Commit temp Transaction..
            if (txnNew != null) {
                txnNew.commit();
            }

            try{
                ScanDataAPIUtil.getInstance().triggerSyncRuleForScan(currentScanEvents);
            }catch(Exception e){
                logger.log(Level.SEVERE,"Exception while triggering sync rule for mobile scan {0}",new Object[]{e});
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while handle mobile scan data {0}", new Object[]{e});
            if(txnNew != null) {
                txnNew.rollback();
            }
            throw e;
        } finally {
            // Runs on success and failure alike, so the caller's transaction is always resumed
            // when one was suspended.
            if(txnOld != null) {
                ResourcesUtil.getInstance().getUserTransaction().resume(txnOld); // Resume old transaction..
            }
        }
    }
    /**
     * Builds one JSON object per scanned app: installation fields such as dynamic_size at the top
     * level and application fields nested under "application". Apps whose application part has no
     * name are dropped.
     */
    private JSONArray generateMdmApplicationInputJson(List appList, Properties osProp) throws Exception  {
        JSONArray app_input = new JSONArray();

        Entity appInfoEntity = Entity.getByName("mobile_application_installation");
        Entity appEntity = Entity.getByName("mobile_application");

        // Reads the OS type from TYPE first and falls back to Type, the attribute the
        // MobilePlatform element supplies.
        String os = (String)osProp.get("TYPE");
        if (os == null){
            os = (String) osProp.get("Type");
        }
        // Resolved once for all apps; an unknown OS gives null, and setValueForField then leaves
        // mobile_os_type out.
        Long osTypeId = getOsTypeId(os);

        for(int i=0;i<appList.size();i++) {
            Properties appProp = (Properties) appList.get(i);
            JSONObject appInfoJson = new JSONObject();
            JSONObject appJson = new JSONObject();
            // key is the App attribute name read from appProp and apiKey the entity field it is
            // written to.
            for(Map.Entry<String,String> entry : MDM_SOFTWARE_INFO.entrySet()) {
                String key = entry.getValue();
                String apiKey = entry.getKey();
                Object apiValue = appProp.get(key);
                if(apiValue != null) {
                    // Dynamic size belongs to the installation entity, so it goes into
                    // appInfoJson; every other value describes the application and goes into
                    // appJson.
                    if(key.equals("DYNAMIC_SIZE")) {
                        setValueForField(appInfoEntity,appInfoEntity.getFieldByName(apiKey),apiValue,appInfoJson);
                    }
                    else if(key.equals("BUNDLE_SIZE")) {
                        // A bundle size of "-1" is sent as 0. Long.valueOf means a non-numeric
                        // BUNDLE_SIZE string throws NumberFormatException and aborts the whole
                        // scan.
                        if(apiValue instanceof String && Long.valueOf((String) apiValue) == -1) {
                            apiValue = Integer.valueOf(0);
                        }
                        setValueForField(appEntity,appEntity.getFieldByName(apiKey),apiValue,appJson);
                    }
                    else {
                        setValueForField(appEntity,appEntity.getFieldByName(apiKey),apiValue,appJson);
                    }
                }
                else{
                    //mobile os type
                    if(key.equals("MOBILE_OS_TYPE")) {
                        setValueForField(appEntity, appEntity.getFieldByName(apiKey), osTypeId, appJson);
                    }
                }
            }
            // An app without a name is skipped entirely, since the diff in handleMobileScanData
            // matches installations by that name.
            if(appJson.has("name")) {
                appInfoJson.accumulate("application", appJson);
                app_input.put(appInfoJson);

            }
        }
        return app_input;
    }

    /**
     * Sends the records as new installations through the shared batching routine.
     */
    private void bulkMdmApplicationAdd(JSONArray app_input_data, String url, NavigationInfo navInfo) throws Exception {
        bulkMdmApplicationOperations(app_input_data,null,url,navInfo,EntityOperation.ADD);
    }

    /**
     * Sends records whose id fields were set from the stored installations, so the API updates
     * those rows.
     */
    private void bulkMdmApplicationUpdate(JSONArray app_input_data, String url, NavigationInfo navInfo) throws Exception {
        bulkMdmApplicationOperations(app_input_data,null,url,navInfo,EntityOperation.UPDATE);
    }

    /**
     * Deletes by MOBILEAPPINFOID; an empty array makes no call at all.
     */
    private void bulkMdmApplicationDelete(Long uninstalledList[], String url, NavigationInfo navInfo) throws Exception {
        if(uninstalledList.length != 0) {
            bulkMdmApplicationOperations(null,uninstalledList,url,navInfo,EntityOperation.DELETE);
        }
    }

    /**
     * Sends records in batches of at most 100: DELETE copies ids from uninstalledList, the other
     * operations copy JSON objects from appInputData. Example: 250 records go as 100, 100, then
     * 50. The do-while always makes at least one call, so zero items would still send one empty
     * batch; the callers above pass only non-empty input.
     */
    private void bulkMdmApplicationOperations(JSONArray appInputData, Long uninstalledList[], String url, NavigationInfo navInfo, EntityOperation operation) throws Exception{
        APIRequest apiRequest = null;
        int perHit = 100;
        int start = 0;
        int rem = operation == EntityOperation.DELETE ? uninstalledList.length : appInputData.length();
        int hit = 0;
        HashMap<String, Boolean> transientMap = new HashMap<>();
        transientMap.put("FROM_SCAN",Boolean.TRUE);
        transientMap.put("SKIP_GET",true);

        do {
            JSONArray applications = null;
            Long[] applicationIds = null;
            // hit is this batch's size and start the offset of its first item; start advances only
            // after the batch has been copied.
            hit = Math.min(rem,perHit);
            rem -= hit;
            if(operation == EntityOperation.DELETE) {
                applicationIds = new Long[hit];
                System.arraycopy(uninstalledList,start,applicationIds,0,hit);
            }
            else {
                applications = new JSONArray();
                for(int j = start ; j < start + hit ; j++) {
                    applications.put(appInputData.getJSONObject(j));
                }
            }
            start += hit;

            logger.log(Level.INFO, "MDM Applications "+operation.toString().toLowerCase()+" api call operation: ");
            // The application ids are used for DELETE and the JSON batch for ADD and UPDATE; the
            // unused one stays null.
            apiRequest = SDPAPIUtil.invokeBulkOperation("mobile_application_installation", applicationIds, operation, applications, navInfo,url, null, true, false, null, null, null, true, false,transientMap, false, false);
            // The first failing batch throws, with the first message's code or 4004, and the
            // exception reaches handleMobileScanData, which rolls back; remaining batches are not
            // sent.
            if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                logger.log(Level.INFO, "Operation: MDM Applications {0} in progress - failed", operation.toString().toLowerCase());
                List<EntityMessages> errMsgs = apiRequest.er.getMessages();
                EntityMessages entityMsg = null;
                List<Message> messages = null;
                if(!errMsgs.isEmpty()) {
                    entityMsg = errMsgs.get(0);
                    messages = entityMsg.getMessages();
                    if(!messages.isEmpty()) {
                        logger.log(Level.SEVERE, "Error message in API: " + messages.get(0).getMessageJSON());
                        int errorCode = messages.get(0).getErrorCode();
                        throw new SDPAPIException(errorCode,messages.get(0).getMessageJSON());
                    }
                }

                throw new SDPAPIException(4004);
            }
            logger.log(Level.INFO, "Operation: MDM Applications {0} in progress - success", operation.toString().toLowerCase());
        } while(rem > 0);
    }

    /**
     * Fills the asset's own device fields; a property that is missing is not sent, because
     * setValueForField ignores null values.
     */
    private void addDeviceInfo(JSONObject input_data, Entity assetEntity, Properties osProp, Properties deviceProp, Long resourceId) throws Exception {
        if (resourceId == null) {
            // Only a new asset gets the "In Store" state, so a rescan never resets the state of an
            // existing one.
            setValueForField(assetEntity, assetEntity.getFieldByName("state"), CommonAssetUtil.getInstance().getAssetStateId("In Store").toString(), input_data);
        }

        String resourceName = null;
        // The name is NAME plus " (UDID)" unless NAME already contains that suffix, so "Phone
        // (A1B2)" with UDID "A1B2" stays unchanged. If NAME or UDID is missing the name stays null
        // and is not sent.
        if ((deviceProp.get("NAME") != null) && (osProp.get("UDID") != null)) {
            if (!((String) deviceProp.get("NAME")).contains("(" + (String) osProp.get("UDID") + ")")){
                resourceName = deviceProp.get("NAME") + " (" + osProp.get("UDID") + ")";
            } else
                resourceName = "" + deviceProp.get("NAME");
        }
        setValueForField(assetEntity, assetEntity.getFieldByName("name"), resourceName, input_data);
        if (deviceProp.get("IMEI") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("imei"), (String) deviceProp.get("IMEI"), input_data);
        }
        if (deviceProp.get("MODEL") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("model"), (String) deviceProp.get("MODEL"), input_data);
        }
        if (deviceProp.get("MODEM_FIRMWARE_VERSION") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("firmware_version"), (String) deviceProp.get("MODEM_FIRMWARE_VERSION"), input_data);
        }
        if (deviceProp.get("SERIAL_NUMBER") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("serial_number"), (String) deviceProp.get("SERIAL_NUMBER"), input_data);
        }
        if (osProp.get("UDID") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("ud_id"), (String) osProp.get("UDID"), input_data);
        }
        // Same TYPE-then-Type fallback as for applications; an unknown OS leaves mobile_os_type
        // unset.
        String os = (String) osProp.get("TYPE");
        if (os == null) {
            os = (String) osProp.get("Type");
        }
        Long osTypeId = getOsTypeId(os);

        setValueForField(assetEntity, assetEntity.getFieldByName("mobile_os_type"), osTypeId, input_data);

        if (deviceProp.get("OS_VERSION") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("os_version"), (String) deviceProp.get("OS_VERSION"), input_data);
        }

        if (deviceProp.get("BUILD_VERSION") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("build_version"), (String) deviceProp.get("BUILD_VERSION"), input_data);
        }
    }

    /**
     * Builds one network record from the asset_sub_mobile_network field definitions and stores it
     * as a one-element "networks" array, only when at least one network property was present.
     */
    private void addNetworkInfo(JSONObject input, Entity assetMobileEntity, Properties osProp, Properties deviceProp, Long resourceId) throws Exception{
        JSONObject input_data = new JSONObject();
        Entity assetEntity = Entity.getByName("asset_sub_mobile_network");

        if (deviceProp.get("BLUETOOTH_MAC") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("bluetooth_mac"), (String) deviceProp.get("BLUETOOTH_MAC"), input_data);
        }
        if (deviceProp.get("CARRIER_SETTINGS_VERSION") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("carrier_setting_version"), (String) deviceProp.get("CARRIER_SETTINGS_VERSION"), input_data);
        }
        if (deviceProp.get("CELLULAR_TECHNOLOGY") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("cellular_technology"),(String) deviceProp.get("CELLULAR_TECHNOLOGY"), input_data);
        }
        if (deviceProp.get("CURRENT_CARRIER_NETWORK") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("current_carrier_network"), (String) deviceProp.get("CURRENT_CARRIER_NETWORK"), input_data);
        }
        if (deviceProp.get("CURRENT_MCC") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("current_mcc"), (String) deviceProp.get("CURRENT_MCC"), input_data);
        }

        if (deviceProp.get("CURRENT_MNC") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("current_mnc"), (String) deviceProp.get("CURRENT_MNC"), input_data);
        }

        if (deviceProp.get("ICCID") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("icc_id"), (String) deviceProp.get("ICCID"), input_data);
        }
        if (deviceProp.get("DATA_ROAMING_ENABLED") != null) {
            // Values are passed as the raw strings from the scan; the entity transformer in
            // setValueForField converts them to the stored form.
            setValueForField(assetEntity, assetEntity.getFieldByName("is_data_roaming_enabled"), (String) deviceProp.get("DATA_ROAMING_ENABLED"), input_data);
        }

        if (deviceProp.get("IS_ROAMING") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("is_roaming_enabled"), (String) deviceProp.get("IS_ROAMING"), input_data);
        }
        if (deviceProp.get("VOICE_ROAMING_ENABLED") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("is_voice_roaming_enabled"), (String) deviceProp.get("VOICE_ROAMING_ENABLED"), input_data);
        }

        if (deviceProp.get("PHONE_NUMBER") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("phone_number"), (String) deviceProp.get("PHONE_NUMBER"), input_data);
        }

        if (deviceProp.get("SUBSCRIBER_MCC") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("subscriber_mcc"), (String) deviceProp.get("SUBSCRIBER_MCC"), input_data);
        }

        if (deviceProp.get("SUBSCRIBER_MNC") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("subscriber_mnc"), (String) deviceProp.get("SUBSCRIBER_MNC"), input_data);
        }

        if (deviceProp.get("WIFI_MAC") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("wifi_mac"), (String) deviceProp.get("WIFI_MAC"), input_data);
        }
        if (deviceProp.get("SIM_CARRIER_NETWORK") != null) {
            setValueForField(assetEntity, assetEntity.getFieldByName("sim_carrier_network"), (String) deviceProp.get("SIM_CARRIER_NETWORK"), input_data);
        }

        // No networks key is added when the scan carried no network data.
        if(input_data.length() > 0){
            JSONArray netArr = new JSONArray();
            netArr.put(input_data);
            input.put("networks",netArr);
        }
    }

    /**
     * Copies the four security properties onto asset fields using the property names exactly as
     * the scan reports them; checked exceptions from setValueForField are rethrown unchecked.
     */
    private void addSecurityInfo(JSONObject input_data, Entity assetEntity, Properties prop) {
        try {

            if (prop.get("HARDWARE_ENCRYPTION_CAPS") != null) {
                setValueForField(assetEntity, assetEntity.getFieldByName("hardware_encryption"), (String) prop.get("HARDWARE_ENCRYPTION_CAPS"), input_data);
            }

            if (prop.get("PASSCODE_COMPLAINT") != null) {
                setValueForField(assetEntity, assetEntity.getFieldByName("passcode_compliant"), (String) prop.get("PASSCODE_COMPLAINT"), input_data);
            }

            if (prop.get("PASSCODE_COMPLAINT_PROFILES") != null) {
                setValueForField(assetEntity, assetEntity.getFieldByName("passcode_compliant_profile"), (String) prop.get("PASSCODE_COMPLAINT_PROFILES"), input_data);
            }

            if (prop.get("PASSCODE_PRESENT") != null) {
                setValueForField(assetEntity, assetEntity.getFieldByName("passcode_present"), (String) prop.get("PASSCODE_PRESENT"), input_data);
            }
        }
        catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the "certificates" array, one object per certificate with its name and is_identity
     * flag. The key is always written, as an empty array when the scan lists none, and a
     * certificate with neither attribute still adds an empty object.
     */
    private void addCertificatesInfo(JSONObject mobileDeviceDO, Entity parentEntity, List certificatesList) {
        try {
            Entity assetEntity = Entity.getByName("asset_sub_mobile_certificate");

            JSONArray arrCer = new JSONArray();
            for (int i = 0; i < certificatesList.size(); i++) {
                JSONObject cer = new JSONObject();
                Properties prop = (Properties) certificatesList.get(i);
                if (prop.get("CERTIFICATE_NAME") != null) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("name"), (String) prop.get("CERTIFICATE_NAME"), cer);
                }

                if (prop.get("IDENTIFY") != null){
                    setValueForField(assetEntity, assetEntity.getFieldByName("is_identity"),(String) prop.get("IDENTIFY"), cer);
                }
                arrCer.put(cer);
            }
            mobileDeviceDO.put("certificates",arrCer);
        }
        catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Every restriction field is always sent: Boolean.valueOf yields true only for "true" in any
     * case, so "TRUE" becomes true while "yes", any other text or a missing property becomes
     * false.
     */
    private void addRestrictionsInfo(JSONObject input_data,Entity assetEntity, Properties restrictionsProp) {
        try {
            if (restrictionsProp.get("ALLOW_APP_INSTALLATION") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_APP_INSTALLATION")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_app_installation"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_app_installation"), Boolean.FALSE, input_data);
                }
            } else {
                // A restriction the device did not report is stored as false rather than left
                // unchanged; the same holds for every field below.
                setValueForField(assetEntity, assetEntity.getFieldByName("allow_app_installation"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("ALLOW_CAMERA") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_CAMERA")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_camera"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_camera"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("allow_camera"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("ALLOW_FACETIME") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_FACETIME")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_facetime"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_facetime"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("allow_facetime"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("ALLOW_SCREEN_CAPTURE") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_SCREEN_CAPTURE")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_screencapture"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_screencapture"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("allow_screencapture"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("ALLOW_SYNC_WHILE_ROAMING") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_SYNC_WHILE_ROAMING")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_sync"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_sync"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("allow_sync"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("ALLOW_VOICE_DIALING") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_VOICE_DIALING")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_voice_dialing"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_voice_dialing"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("allow_voice_dialing"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("ALLOW_INAPP_PURCHASE") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_INAPP_PURCHASE")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_app_purchase"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_app_purchase"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("allow_app_purchase"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("ALLOW_MULTIPLAYER_GAMING") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_MULTIPLAYER_GAMING")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_multi_player_game"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_multi_player_game"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("allow_multi_player_game"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("ALLOW_ADDING_GAME_FRIENDS") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_ADDING_GAME_FRIENDS")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_add_game_friends"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_add_game_friends"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("allow_add_game_friends"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("FORCE_ENCRYPTED_BACKUP") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("FORCE_ENCRYPTED_BACKUP")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("force_backup"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("force_backup"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("force_backup"), Boolean.FALSE, input_data);
            }
            // Same true-only-for-"true" conversion as the fields above.
            if (restrictionsProp.get("ALLOW_YOUTUBE") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_YOUTUBE")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_youtube"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_youtube"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("allow_youtube"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("ALLOW_ITUNES") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_ITUNES")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_itunes"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_itunes"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("allow_itunes"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("ALLOW_SAFARI") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_SAFARI")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_safari"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_safari"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("allow_safari"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("SAFARI_ALLOW_AUTO_FILL") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("SAFARI_ALLOW_AUTO_FILL")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("enable_autofill"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("enable_autofill"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("enable_autofill"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("SAFARI_FORCE_FRAUD_WARNING") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("SAFARI_FORCE_FRAUD_WARNING")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("force_fraud_warning"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("force_fraud_warning"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("force_fraud_warning"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("SAFARI_ALLOW_JAVASCRIPT") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("SAFARI_ALLOW_JAVASCRIPT")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("enable_javascript"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("enable_javascript"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("enable_javascript"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("SAFARI_ALLOW_POPUPS") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("SAFARI_ALLOW_POPUPS")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("block_popups"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("block_popups"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("block_popups"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("SAFARI_ACCEPT_COOKIES") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("SAFARI_ACCEPT_COOKIES")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("accept_cookies"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("accept_cookies"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("accept_cookies"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("ALLOW_EXPLICIT_CONTENT") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_EXPLICIT_CONTENT")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("explicit_music_podcast"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("explicit_music_podcast"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("explicit_music_podcast"), Boolean.FALSE, input_data);
            }
        }
        catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Android variant with its own six fields; the same rule applies, so absent or non-"true"
     * values are sent as false.
     */
    private void addAndroidRestrictionsInfo(JSONObject input_data,Entity assetEntity, Properties restrictionsProp) {
        try {
            if (restrictionsProp.get("ALLOW_CAMERA") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_CAMERA")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_camera"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_camera"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("allow_camera"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("ALLOW_BACKGROUND_DATA") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_BACKGROUND_DATA")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_background_data"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_background_data"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("allow_background_data"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("ACTIVATE_DATA_NETWORK") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ACTIVATE_DATA_NETWORK")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("activate_data_network"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("activate_data_network"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("activate_data_network"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("ALLOW_BLUETOOTH") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_BLUETOOTH")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_bluetooth"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_bluetooth"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("allow_bluetooth"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("ALLOW_NFC") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("ALLOW_NFC")).booleanValue()) {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_nfc"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("allow_nfc"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("allow_nfc"), Boolean.FALSE, input_data);
            }
            if (restrictionsProp.get("DEVICE_ADMIN_ENABLED") != null) {
                if (Boolean.valueOf((String) restrictionsProp.get("DEVICE_ADMIN_ENABLED")).booleanValue()){
                    setValueForField(assetEntity, assetEntity.getFieldByName("device_admin"), Boolean.TRUE, input_data);
                } else {
                    setValueForField(assetEntity, assetEntity.getFieldByName("device_admin"), Boolean.FALSE, input_data);
                }
            } else {
                setValueForField(assetEntity, assetEntity.getFieldByName("device_admin"), Boolean.FALSE, input_data);
            }
        }
        catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts a scanned value into the JSON shape the entity API expects and writes it into
     * result, returning the same object. A null field or null value leaves result unchanged.
     * MEMORY fields are parsed as a long and converted through the field type's display
     * conversion, so non-numeric text throws NumberFormatException. Other values go through the
     * entity transformer.
     */
    public static JSONObject setValueForField(Entity destinationEntity ,Field destinationField, Object currValue, JSONObject result) throws Exception{
        if (destinationField != null) {
            if (currValue != null) {
                EntityTransformer transformer = destinationEntity.getTransformer();
                logger.log(Level.SEVERE, destinationField.getName());
                Object value = null;
                if(destinationField.getFieldType() == FieldType.MEMORY){
                    JSONObject temp = (JSONObject) destinationField.getFieldType().getValueToDisplay(Long.parseLong(currValue.toString()),destinationField);
                    value = temp;
                }
                else{
                    value = transformer.getValueToStore(destinationField, currValue);
                    // Reference fields are sent as {"id": value}; a non-null DATE value, or any
                    // DATETIME value, is sent as {"value": value}.
                    if(destinationField.getRefEntity() != null && value != null){
                        JSONObject temp = new JSONObject();
                        temp.put("id",value);
                        value = temp;
                    }
                    else if(value != null && destinationField.getFieldType() == FieldType.DATE || destinationField.getFieldType() == FieldType.DATETIME){
                        JSONObject temp = new JSONObject();
                        temp.put("value",value);
                        value =temp;
                    }
                }
                // Grouped fields go into an object named after the group, dynamic fields into
                // their holder's object, and others at the top level. An existing holder is
                // reused, so two fields of group g end up as {"g": {"a": ..., "b": ...}}.
                if (destinationField.getGroup() != null) {
                    String groupholder = destinationField.getGroup();
                    JSONObject holder = result.optJSONObject(groupholder) == null ? new JSONObject() : result.optJSONObject(groupholder);
                    result.put(groupholder, holder);
                    holder.put(destinationField.getName(), value);
                } else if (destinationField.isDynamicField()) {
                    String groupholder = ((DynamicField) destinationField).getUdfHolder().getName();
                    JSONObject holder = result.optJSONObject(groupholder) == null ? new JSONObject() : result.optJSONObject(groupholder);
                    result.put(groupholder, holder);
                    holder.put(destinationField.getName(), value);
                } else {
                    result.put(destinationField.getName(), value);
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Looks the product name up in the identification table; a match supplies the component type
     * and stores GENERALNAME in deviceProp. Without a match, a MODEL_TYPE of "Smartphones" or the
     * phone-model text in the name gives the smartphone type, and "Tablets" or the tablet-model
     * text gives tablet; otherwise MODEL_NAME decides. A null name always gives smartphone.
     */
    private Long getDiscoveredPTId(String productName, Properties deviceProp) throws Exception {
        Long componentTypeId;
        if(productName != null) {
            RecordStore mobileIdentificationRecordStore = getMobileIdentificationRecords();
            Filter filter = Filters.equal("NAMEFROMDEVICE", productName);
            // NAMEFROMDEVICE must equal the device name exactly; when several rows match, the
            // first the store returns is used.
            Record record = mobileIdentificationRecordStore.findFirst(filter).orElse(null);
            if(record != null) {
                componentTypeId = record.getLong("COMPONENTTYPEID");
                // GENERALNAME must be non-null here, since Properties, being a Hashtable, rejects
                // null values.
                deviceProp.put("generalName",record.getString("GENERALNAME"));
            }
            else {
                String modelType = (String) deviceProp.get("MODEL_TYPE");
                if (("Smartphones".equals(modelType)) || (productName.contains("iPhone"))) {
                    componentTypeId = getModuleId("asset_smartphone");
                } else if ("Tablets".equals(modelType) || (productName.contains("iPad"))) {
                    componentTypeId = getModuleId("asset_tablet");
                }
                else {
                    if ("2".equals(deviceProp.get("MODEL_NAME"))) {
                        componentTypeId = getModuleId("asset_tablet");
                    } else {
                        componentTypeId = getModuleId("asset_smartphone");
                    }
                }
            }
        } else {
            componentTypeId = getModuleId("asset_smartphone");
        }
        return componentTypeId;
    }

    /**
     * ENTITY_ID of the EntityDefinition row with this API name, read from the cached
     * component-type DataObject; null when no row matches.
     */
    private Long getModuleId(String module) throws Exception{
        DataObject entityDefDO = ComponentTypeDO.getInstance().getDataObjectWithAllRecords();
        Long moduleId = (Long) entityDefDO.getValue("EntityDefinition", "ENTITY_ID", new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), module, QueryConstants.EQUAL));
        return moduleId;
    }
    /**
     * Reverse of getModuleId: maps a product type id back to the API name used to look up the
     * Entity and build URLs.
     */
    private String getModuleAPIName(Long entityId) throws Exception{
        DataObject entityDefDO = ComponentTypeDO.getInstance().getDataObjectWithAllRecords();
        String apiName = (String) entityDefDO.getValue("EntityDefinition", "API_NAME", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
        return apiName;
    }
    /**
     * Loads only the columns handleMobileScanData needs to decide on product and type changes,
     * mainly ENTITY_ID and PRODUCT_TYPE_LAST_MODIFIED_SOURCE.
     */
    private DataObject getResourcesTableData(Long resourceId) throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "ENTITY_ID"));
        sql.addSelectColumn(Column.getColumn("Resources", "PRODUCT_LAST_MODIFIED_SOURCE"));
        sql.addSelectColumn(Column.getColumn("Resources", "PRODUCT_TYPE_LAST_MODIFIED_SOURCE"));
        sql.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));

        Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Reports whether a scanned app differs from its stored installation and application rows.
     * Each value is compared only when both sides have it, and the first difference returns true.
     * Sizes are compared as text against the "value" member of the JSON objects setValueForField
     * built, so a stored 2048 matches a scanned {"value": "2048"}.
     */
    private boolean hasApplicationDiff(JSONObject appJSON, DataObject alreadyInstalledDO) throws Exception {

        // id is the MOBILEAPPINFOID set on the record from alreadyInstalled, so this row is always
        // one of the loaded installations.
        Long id = appJSON.getLong("id");
        Row mobileAppInfoRow = alreadyInstalledDO.getRow("MobileAppInfo",new Criteria(Column.getColumn("MobileAppInfo",
                "MOBILEAPPINFOID"), id, QueryConstants.EQUAL));

        Long dynamicSizeFromRow = mobileAppInfoRow.getLong("DYNAMICSIZE");

        if(dynamicSizeFromRow != null && appJSON.has("dynamic_size")) {
            if(!dynamicSizeFromRow.toString().equals(appJSON.getJSONObject("dynamic_size").getString("value"))) {
                return true;
            }
        }

        Long mobileApplicationId = mobileAppInfoRow.getLong("APPID");
        Row mobileApplicationRow = alreadyInstalledDO.getRow("MobileApplications",new Criteria(Column.getColumn("MobileApplications",
                "APPID"), mobileApplicationId, QueryConstants.EQUAL));

        JSONObject mobileApplicationJSON = appJSON.getJSONObject("application");

        Long bundleSizeFromRow = mobileApplicationRow.getLong("BUNDLESIZE");
        if(bundleSizeFromRow != null && mobileApplicationJSON.has("bundle_size")) {
            if(!bundleSizeFromRow.toString().equals(mobileApplicationJSON.getJSONObject("bundle_size").getString("value"))) {
                return true;
            }
        }

        // Identifier and version are compared as exact, case-sensitive strings.
        String identifierFromRow = mobileApplicationRow.getString("IDENTIFIER");
        if(identifierFromRow != null && mobileApplicationJSON.has("identifier")) {
            if(!identifierFromRow.equals(mobileApplicationJSON.getString("identifier"))) {
                return true;
            }
        }

        String appVersionFromRow = mobileApplicationRow.getString("APPVERSION");
        if(appVersionFromRow != null && mobileApplicationJSON.has("app_version")) {
            if(!appVersionFromRow.equals(mobileApplicationJSON.getString("app_version"))) {
                return true;
            }
        }
        return false;
    }
}
