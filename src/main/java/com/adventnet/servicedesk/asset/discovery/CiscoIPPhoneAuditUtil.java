/*
 * Scans an IP phone over HTTP and records it as an asset. The main scan method suspends the
 * caller's transaction and starts its own. In local mode it checks that the device is reachable
 * and probes its port. It then fetches the DeviceInformationX XML page and flattens it into a
 * table keyed by lowercase element name; in distributed mode a table that is already filled in is
 * used instead. It matches an existing asset by MAC address, settles the product and product type,
 * and adds or updates the asset through the entity API. It commits, runs sync rules, and always
 * resumes the suspended transaction.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no per-scan state; the only static fields are the shared instance and the logger, so one
 * object can serve concurrent scans.
 */
public class CiscoIPPhoneAuditUtil
{
    /**
     * Filled lazily by getInstance and then reused; the public constructor still allows other
     * instances.
     */
    private static CiscoIPPhoneAuditUtil ciscoIPPhoneAuditUtilObject = null;
    
    private static Logger logger = Logger.getLogger(CiscoIPPhoneAuditUtil.class.getName());
    
    public CiscoIPPhoneAuditUtil() {
    }
    
    /**
     * Synchronized so that two threads calling it for the first time cannot each create and store
     * an instance.
     */
    public static synchronized CiscoIPPhoneAuditUtil getInstance() {
        if (CiscoIPPhoneAuditUtil.ciscoIPPhoneAuditUtilObject == null) {
            CiscoIPPhoneAuditUtil.ciscoIPPhoneAuditUtilObject = new CiscoIPPhoneAuditUtil();
        }
        return CiscoIPPhoneAuditUtil.ciscoIPPhoneAuditUtilObject;
    }
    
    /**
     * Local-scan form: distributed is false and no table is given, so the device itself is probed
     * over HTTP.
     */
    public Long handleCiscoIPPhoneDiscovery(final DiscoveryObject disObj, final ArrayList ciscoCredList, final Long siteId, final HashMap props) throws Exception {
        return this.handleCiscoIPPhoneDiscovery(disObj, ciscoCredList, siteId, props, Boolean.FALSE, null);
    }
    
    /**
     * Returns the resource id of the added or updated asset, or null when disObj is null. When
     * disObj is set, props must not be null because auditToken is read from it. In distributed
     * mode outputTableDistributed must hold COMPONENTTYPENAME and macaddress. Any exception rolls
     * back this method's own transaction and is rethrown to the caller.
     */
    public Long handleCiscoIPPhoneDiscovery(final DiscoveryObject disObj, final ArrayList ciscoCredList, final Long siteId, final HashMap props, final Boolean isDistributed, final Hashtable outputTableDistributed) throws Exception {
        TransactionManager txnNew = null;
        Transaction txnOld = null;
        Long existingWSID = null;
        List<EntityEvent> currentScanEvents = new ArrayList<EntityEvent>();
        try {
            // Suspending first keeps the caller's work out of this scan's commit or rollback. If
            // no transaction was active, suspend returns null and the finally block skips the
            // resume.
            txnOld = ResourcesUtil.getInstance().getUserTransaction().suspend();
            txnNew = ResourcesUtil.getInstance().getUserTransaction();
            txnNew.begin();
            if (disObj != null) {
                String deviceName = disObj.getDeviceName();
                CiscoIPPhoneAuditUtil.logger.log(Level.INFO, "device name to be scanned : {0}", deviceName);
                Hashtable outputTable = null;
                // The component type id for IP phones; in local mode it becomes the asset's
                // product type unless a compatible existing type is kept below.
                final Long compId = AssetUtil.getInstance().getComponentTypeId("Cisco IP Phone", true);
                Long finalCompId = null;
                if (!isDistributed) {
                    if (deviceName != null) {
                        // A reachable device is addressed by its pingable name. Otherwise the
                        // stored IP of its device id is used, and the original name is kept when
                        // no IP is stored.
                        if (disObj.isReachable()) {
                            deviceName = disObj.getPingableName();
                        }
                        else {
                            final Long deviceId = disObj.getDeviceId();
                            if (deviceId != null) {
                                final String ipAddress = ScanUtil.getInstance().getIpAddress(deviceId);
                                if (ipAddress != null) {
                                    deviceName = ipAddress;
                                }
                                CiscoIPPhoneAuditUtil.logger.log(Level.INFO, "IP Address of the device - {0}", deviceName);
                            }
                        }
                        // A null result from the second reachability check means no response. The
                        // error is attached to disObj so the caller can read it, and is also
                        // thrown.
                        final IpUtil ipUtil = new IpUtil();
                        final String reachableAddress = ipUtil.isReachable(deviceName);
                        if (reachableAddress == null) {
                            final ServiceDeskException se = new ServiceDeskException("The device is not reachable from the server.");
                            se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_RESPONSE_FOR_PING"));
                            disObj.setExInCiscoScan(se);
                            throw se;
                        }
                    }
                    // The defaults are port 80 and 60000 ms, used when no credential entry is
                    // given.
                    boolean isPortOpen = false;
                    int port = this.getPort();
                    int timeout = this.getTimeOut();
                    // Only the first credential entry is read. CISCO_TIMEOUT is in seconds: "30"
                    // gives 30000 ms, and a missing value gives 60000 / 1000 = 60, which becomes
                    // 60000 ms again. A non-numeric port or timeout throws NumberFormatException,
                    // which is rolled back and rethrown.
                    if (ciscoCredList != null && ciscoCredList.size() > 0) {
                        final Properties credProp = (Properties)ciscoCredList.get(0);
                        final String postStr = credProp.getProperty("CISCO_HTTP_PORT");
                        final String timeOutStr = credProp.getProperty("CISCO_TIMEOUT");
                        port = ((postStr != null) ? Integer.parseInt(postStr) : this.getPort());
                        timeout = ((timeOutStr != null) ? Integer.parseInt(timeOutStr) : (this.getTimeOut() / 1000));
                        timeout *= 1000;
                        // The port probe runs only when credentials exist; its job here is to fail
                        // early with ER_HTTP_CONNECTION_FAILED and record the error on disObj.
                        try {
                            isPortOpen = this.isPortOpenForDevice(deviceName, port, timeout);
                        }
                        catch (ServiceDeskException sde) {
                            CiscoIPPhoneAuditUtil.logger.log(Level.INFO, "Cisco IP Phone scan fails with the error {0}", sde.getMessage());
                            disObj.setExInCiscoScan(sde);
                            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_HTTP_CONNECTION_FAILED"));
                            throw sde;
                        }
                    }
                    // getInventoryData already throws when the device cannot be read. An empty
                    // table means the page parsed but had no text-valued children, so the device
                    // is treated as not being a phone.
                    outputTable = this.getInventoryData(deviceName, port, timeout);
                    if (outputTable == null || outputTable.size() < 1) {
                        final ServiceDeskException sde = new ServiceDeskException("Discovery information is empty, Device may not be a Cisco IP phone");
                        sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_HTTP_CONNECTION_FAILED"));
                        throw sde;
                    }
                    finalCompId = compId;
                }
                else {
                    // Distributed mode trusts the table a remote scanner produced and resolves the
                    // product type from its COMPONENTTYPENAME entry.
                    outputTable = outputTableDistributed;
                    finalCompId = AssetUtil.getInstance().getComponentTypeId(outputTable.get("COMPONENTTYPENAME").toString(), false);
                }
                // The whole EntityDefinition table is loaded once. It serves the API-name lookup
                // below and is passed into any product type change.
                final DataObject entDob = DataAccessUtil.getInstance().get("EntityDefinition", (Criteria)null);
                final JSONObject input_data = new JSONObject();
                Long prodId = null;
                String apiURL = null;
                // scannedMacAddress keeps the raw value for the asset lookup. The table gets the
                // formatted form whenever the raw value has no colon; the value is prefixed with
                // 0x before formatting.
                String mac_address = (String)outputTable.get("macaddress");
                final String scannedMacAddress = mac_address;
                if (!"".equals(mac_address) && mac_address.indexOf(":") == -1) {
                    final LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
                    mac_address = parserObject.formatMacAddress("0x" + mac_address);
                    outputTable.put("macaddress", mac_address);
                }
                String model = (String)outputTable.get("modelnumber");
                // Looks up the raw form; the lookup method itself also tries the colon form, so an
                // asset stored either way is found.
                existingWSID = this.getResourceIDUsingMacAddress(scannedMacAddress);
                final Long auditId = null;
                final SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                String auditComments = bnd.getString("sdp.asset.scan.inventory.success");
                final String auditToken = (String)props.get("auditToken");
                String scanTypeString = null;
                // The scan type comes from disObj's type id when set, otherwise from the scanType
                // entry in props.
                if (disObj.getScanTypeId() != null) {
                    scanTypeString = NodeDiscovery.getInstance().getDiscoveryConstantString(disObj.getScanTypeId());
                }
                else {
                    scanTypeString = (String)props.get("scanType");
                }
                // Ties a scan token to the existing asset, or to none for a new one; a new asset's
                // id is attached to the token after the add succeeds.
                final Long scanTokenId = ScanDataAPIHandler.getInstance().getOrGenerateToken(existingWSID, auditToken, scanTypeString);
                if (existingWSID != null) {
                    auditComments = bnd.getString("sdp.asset.scan.inventory.success.updated");
                }
                // History entries are marked COMPLETE, with a comment that tells a new asset from
                // an updated one; they are merged into the API input further down.
                final JSONObject assetHistoryJson = ScanDataAPIHandler.getInstance().getAssetHistoryJson(scanTypeString, null, null, "COMPLETE", auditComments, -1, scanTokenId);
                // Only new assets are blocked when the license count is used up; updates to assets
                // already known still go through.
                final boolean isLicenseExhausted = !AssetUtil.getInstance().isLicenseCountAvailable();
                if (existingWSID == null && isLicenseExhausted) {
                    CiscoIPPhoneAuditUtil.logger.log(Level.INFO, "Asset license maxed out");
                    final ServiceDeskException se = new ServiceDeskException();
                    se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_LICENSE_WSCOUNT_VIOLATION"));
                    throw se;
                }
                // The exclusion check uses the final device name. In local mode that may be the
                // pingable name or the stored IP, not the name first given.
                final Boolean isExcludeFromScanPing = DiscoveryUtil.getInstance().isExcludeFromScan(deviceName);
                if (isExcludeFromScanPing) {
                    final String deviceList = "Asset Excluded during audit: (ping) " + deviceName;
                    CiscoIPPhoneAuditUtil.logger.log(Level.INFO, deviceList);
                    final ServiceDeskException se = new ServiceDeskException();
                    se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                    throw se;
                }
                Boolean isScanDisabled = false;
                // Scan-disabled is a property of a stored asset, so it is only checked when a
                // match was found.
                if (existingWSID != null) {
                    isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(existingWSID);
                }
                if (isScanDisabled) {
                    final ServiceDeskException se = new ServiceDeskException();
                    se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
                    throw se;
                }
                DataObject assetDO = null;
                // The SOURCEID of the SCAN operation source. It is compared with the source that
                // last set the asset's product type, to decide whether a scan may change that
                // type.
                final Long scanSourceId = (Long)DataAccessUtil.getInstance().get("OperationSource", new Criteria(Column.getColumn("OperationSource", "NAME"), "SCAN", QueryConstants.EQUAL)).getFirstRow("OperationSource").get("SOURCEID");
                Long oldProductTypeId = null;
                Long lastProdTypeModifiedSource = null;
                // Loads the matched asset only to read its current product type and who last
                // changed it.
                if (existingWSID != null) {
                    assetDO = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), existingWSID, QueryConstants.EQUAL));
                    oldProductTypeId = (Long)assetDO.getFirstRow("Resources").get("ENTITY_ID");
                    lastProdTypeModifiedSource = (Long)assetDO.getFirstRow("Resources").get("PRODUCT_TYPE_LAST_MODIFIED_SOURCE");
                }
                final HashMap<String, Boolean> transientMap = new HashMap<String, Boolean>();
                transientMap.put("FROM_SCAN", Boolean.TRUE);
                // The scan decides the type for a new asset, or when the scan itself last set the
                // type. Otherwise the type was set some other way and is kept whenever it is
                // compatible.
                if (existingWSID == null || scanSourceId.equals(lastProdTypeModifiedSource)) {
                    // A blank or "-" model becomes "Unknown " followed by the name of the scanned
                    // component type, so a product can still be found or created.
                    if (model == null || model.trim().equals("") || model.trim().equals("-")) {
                        final DataObject proTypeDob = DataAccessUtil.getInstance().get("ComponentType", (Criteria)null);
                        final String compDisplayName = (String)proTypeDob.getDataObject("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), finalCompId, QueryConstants.EQUAL)).getFirstRow("ComponentType").get("COMPONENTTYPENAME");
                        model = "Unknown " + compDisplayName;
                    }
                    // First looks up an existing product by model. A found product must have the
                    // scanned type or one compatible with it, or the scan fails with
                    // ER_PRODUCTTYPE_PRODUCT_MISMATCH. If none is found, a product is added under
                    // the scanned type with a fixed manufacturer name.
                    final JSONObject productJsonRes = AssetUtil.getInstance().getOrAddProduct(true, model, null, null);
                    if (productJsonRes != null) {
                        prodId = productJsonRes.getLong("id");
                        final Long productProdId = productJsonRes.getJSONObject("all_product_type").getLong("id");
                        if (!productProdId.equals(finalCompId) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(productProdId, finalCompId)) {
                            final ServiceDeskException se = new ServiceDeskException();
                            se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
                            throw se;
                        }
                    }
                    else {
                        final JSONObject productJsonRes2 = AssetUtil.getInstance().getOrAddProduct(false, model, "Cisco", finalCompId);
                        if (productJsonRes2 != null) {
                            prodId = productJsonRes2.getLong("id");
                        }
                    }
                    // An existing asset whose stored type differs is moved to the scanned type
                    // before the update is sent.
                    if (existingWSID != null && !oldProductTypeId.equals(finalCompId)) {
                        ScanDataAPIUtil.getInstance().invokeModifyType(entDob, prodId, finalCompId, oldProductTypeId, existingWSID, null, transientMap, assetHistoryJson);
                    }
                }
                else {
                    Boolean modifyType = false;
                    // With an incompatible type the scan proceeds only when the global
                    // MODIFY_TYPE_IF_INCOMPATIBLE setting for SCAN is "true", and the type is then
                    // changed. With a matching or compatible type, finalCompId takes the stored
                    // type, so the asset keeps the type it was given.
                    if (!oldProductTypeId.equals(finalCompId) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(oldProductTypeId, finalCompId)) {
                        if (!"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("MODIFY_TYPE_IF_INCOMPATIBLE", "SCAN"))) {
                            final ServiceDeskException se = new ServiceDeskException();
                            se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
                            throw se;
                        }
                        modifyType = true;
                    }
                    else {
                        finalCompId = oldProductTypeId;
                    }
                    // This falls back to adding a product under finalCompId when the lookup finds
                    // none; unlike the other branch, no manufacturer name is passed.
                    JSONObject productJsonRes = AssetUtil.getInstance().getOrAddProduct(true, model, null, null);
                    if (productJsonRes == null) {
                        productJsonRes = AssetUtil.getInstance().getOrAddProduct(false, model, null, finalCompId);
                    }
                    if (productJsonRes != null) {
                        // optLong yields 0 when the id is absent, where the other branch's getLong
                        // would throw.
                        prodId = productJsonRes.optLong("id");
                        final Long productProdId = productJsonRes.getJSONObject("all_product_type").getLong("id");
                        if (!productProdId.equals(finalCompId) && !ProductTypeEntityUtil.getInstance().isCompatibleForInstance(productProdId, finalCompId)) {
                            final ServiceDeskException se = new ServiceDeskException();
                            se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_PRODUCT_MISMATCH"));
                            throw se;
                        }
                    }
                    // The type change waits until the product is resolved so that its prodId can
                    // be passed along.
                    if (modifyType) {
                        ScanDataAPIUtil.getInstance().invokeModifyType(entDob, prodId, finalCompId, oldProductTypeId, existingWSID, null, transientMap, assetHistoryJson);
                    }
                }
                // Maps the final product type to its API entity name; that entity supplies the
                // name and path used for the add or update call.
                apiURL = (String)entDob.getValue("EntityDefinition", "API_NAME", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), finalCompId, QueryConstants.EQUAL));
                final Entity assetEntity = Entity.getByName(apiURL);
                if (!isDistributed) {
                    // A second HTTP fetch, of NetworkConfigurationX. getIPAddress returns null on
                    // any failure, and the ipaddress entry is replaced only by a valid IP, so a
                    // failure here never stops the scan.
                    final String ip = this.getIPAddress(deviceName);
                    if (ip != null && ScanUtil.getInstance().isValidIp(ip)) {
                        outputTable.put("ipaddress", ip);
                    }
                }
                // History keys are copied after the table is converted, so any key present in both
                // takes the history value.
                ScanDataAPIHandler.getInstance().convertIpPhoneHashmaptoJson(input_data, outputTable, assetEntity, finalCompId, prodId, existingWSID);
                for (final String key : assetHistoryJson.keySet()) {
                    input_data.put(key, assetHistoryJson.get(key));
                }
                if (siteId != null) {
                    final JSONObject siteJson = new JSONObject();
                    siteJson.put("id", siteId);
                    // accumulate turns "site" into an array if the conversion already set that
                    // key; otherwise it stores the plain object.
                    input_data.accumulate("site", siteJson);
                    input_data.put("retain_user_site", ScanDataAPIHandler.getInstance().getRetainUserSiteState());
                }
                boolean isOldAsset = false;
                APIRequest addReq = null;
                EntityOperation operation = null;
                // SKIP_SYNC_RULE_EXECUTION stops the API from running sync rules inside the
                // transaction. Their events are collected and run after the commit below.
                final HashMap transientObj = new HashMap();
                transientObj.put("FROM_SCAN", Boolean.TRUE);
                transientObj.put("SKIP_SYNC_RULE_EXECUTION", Boolean.TRUE);
                if (existingWSID == null) {
                    operation = EntityOperation.ADD;
                    addReq = SDPAPIUtil.invokeAddAPI(assetEntity.getName(), assetEntity.getPath(), input_data, MDHThreadLocal.getUserId(), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), transientObj, Boolean.valueOf(false), Boolean.valueOf(false));
                }
                else {
                    isOldAsset = true;
                    operation = EntityOperation.UPDATE;
                    // Before an update, reference ids already held by the asset are filled into
                    // the input, so that related records are matched rather than added again.
                    ScanDataAPIUtil.getInstance().fillRefEntityIDs(existingWSID, input_data, apiURL);
                    addReq = SDPAPIUtil.invokeUpdateAPI(assetEntity.getName(), existingWSID, assetEntity.getPath(), input_data, MDHThreadLocal.getUserId(), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), transientObj, Boolean.valueOf(false), Boolean.valueOf(false));
                }
                // On success the new or updated asset's id is read from the object keyed by the
                // entity name. This is what lets a newly added asset's id be returned.
                JSONObject responseObj = addReq.er.getResultJSON(operation);
                if (addReq.er.getFinalStatus() == MessageType.SUCCESS) {
                    CiscoIPPhoneAuditUtil.logger.log(Level.INFO, "CISCO IP success");
                    responseObj = responseObj.getJSONObject(assetEntity.getName());
                    existingWSID = responseObj.getLong("id");
                    currentScanEvents.addAll(ScanDataAPIUtil.getInstance().createEntityEventsFromQEvents(addReq));
                }
                else if (addReq.er.getFinalStatus() == MessageType.FAILED) {
                    // Logs the input data. It throws with the error code and JSON of the first
                    // message of the first entity message set; if that set has no messages, it
                    // throws with code 4004.
                    CiscoIPPhoneAuditUtil.logger.log(Level.INFO, "CISCO IP failed");
                    ScanUtil.getInstance().printScannedInputData(input_data);
                    final List<EntityMessages> errMsgs = addReq.er.getMessages();
                    final EntityMessages entityMsg = errMsgs.get(0);
                    final List<Message> messages = entityMsg.getMessages();
                    if (messages.size() > 0) {
                        CiscoIPPhoneAuditUtil.logger.log(Level.SEVERE, "Error message in API : " + entityMsg.getMessages().get(0).getMessageJSON());
                        final int errorCode = entityMsg.getMessages().get(0).getErrorCode();
                        throw new SDPAPIException(errorCode, entityMsg.getMessages().get(0).getMessageJSON());
                    }
                    throw new SDPAPIException(4004);
                }
                // The last-scan history is updated for every asset. Only a new asset's id is
                // attached to the scan token, since an existing id was already given when the
                // token was obtained.
                ScanDataAPIHandler.getInstance().updateLastScanHistory(existingWSID, scanTokenId, true, disObj);
                if (!isOldAsset) {
                    ScanDataAPIHandler.getInstance().fillResourceIdForScanTokens(scanTokenId, existingWSID);
                }
                if (txnNew != null) {
                    // Commits before sync rules run, so the rules see the stored asset. A rule
                    // failure is only logged and does not undo the scan.
                    txnNew.commit();
                }
                try {
                    ScanDataAPIUtil.getInstance().triggerSyncRuleForScan(currentScanEvents);
                }
                catch (Exception e) {
                    CiscoIPPhoneAuditUtil.logger.log(Level.SEVERE, "Exception while triggering sync rule for scan {0}", new Object[] { e });
                }
            }
            return existingWSID;
        }
        catch (Exception e) {
            // Every failure rolls back this scan's own transaction before rethrowing; the
            // suspended one is left untouched until the finally block resumes it.
            if (txnNew != null) {
                txnNew.rollback();
            }
            throw e;
        }
        finally {
            // Resumes the caller's transaction on both success and failure.
            if (txnOld != null) {
                ResourcesUtil.getInstance().getUserTransaction().resume(txnOld);
            }
        }
    }
    
    private HashMap getDefaultAttribtesMapForForm(final Hashtable outputTable, final Long ciTypeId) throws Exception {
        final HashMap dataMap = new HashMap();
        final String tableName = null;
        DataObject dObj = null;
        return dataMap;
    }
    
    /**
     * Always uses the default port and timeout, not the ones from the credentials. Reads the whole
     * response and parses it as XML. Any exception, including a page without a
     * NetworkConfiguration element (item(0) then gives null), ends in the catch, and the method
     * returns null.
     */
    private String getIPAddress(final String deviceName) throws Exception {
        String ipAddress = null;
        HttpURLConnection connection = null;
        final StringBuffer buffer = new StringBuffer();
        final int portNo = this.getPort();
        final int timeout = this.getTimeOut();
        final String urlStr = "http://" + deviceName + ":" + portNo + "/NetworkConfigurationX";
        CiscoIPPhoneAuditUtil.logger.log(Level.INFO, "Debug:Message urlStr to get IP Address  {0}", urlStr);
        try {
            connection = this.openConnection(urlStr, timeout);
            final URL url = new URL(urlStr);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            reader.close();
            final String xmlResponse = buffer.toString();
            final InputStream stream = new ByteArrayInputStream(xmlResponse.getBytes("UTF-8"));
            final Document document = SecurityUtil.getDocumentBuilder().parse(stream);
            if (document != null) {
                // "#text" is the DOM name for text nodes such as whitespace between elements;
                // skipping them leaves only child elements.
                final String emptyTagValue = "#text";
                final NodeList nodelist = document.getElementsByTagName("NetworkConfiguration");
                if (nodelist != null) {
                    final NodeList nlist = nodelist.item(0).getChildNodes();
                    final int nodeLength = nlist.getLength();
                    if (nodeLength > 0) {
                        for (int i = 0; i < nodeLength; ++i) {
                            final Node node = nlist.item(i);
                            if (!node.getNodeName().equals(emptyTagValue)) {
                                final String nodeName = node.getNodeName();
                                if (node.getFirstChild() != null) {
                                    final String nodeValue = node.getFirstChild().getNodeValue();
                                    // The element name is matched case-insensitively; if several
                                    // match, the last one wins because the loop keeps going.
                                    if (nodeValue != null && nodeName.toLowerCase().trim().equals("ipaddress")) {
                                        ipAddress = nodeValue.trim();
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    CiscoIPPhoneAuditUtil.logger.log(Level.INFO, "NetworkConfiguration tag not found in the xml, either not a valid xml or null  ");
                }
            }
        }
        catch (Exception e) {
            this.closeConnection(connection);
            CiscoIPPhoneAuditUtil.logger.log(Level.SEVERE, "Device {0} is not reachable in {1} to get IP Address details ", new Object[] { deviceName, portNo });
        }
        return ipAddress;
    }
    
    /**
     * Any connection, read or parse failure, including one raised by the parser method, is turned
     * into a ServiceDeskException with ER_HTTP_CONNECTION_FAILED. The finally block closes the
     * connection in every case.
     */
    private Hashtable getInventoryData(final String deviceName, final int portNo, final int timeout) throws Exception {
        Hashtable outputTable = new Hashtable();
        HttpURLConnection connection = null;
        final StringBuffer buffer = new StringBuffer();
        final String urlStr = "http://" + deviceName + ":" + portNo + "/DeviceInformationX";
        CiscoIPPhoneAuditUtil.logger.log(Level.INFO, "Debug:Message urlStr {0}", urlStr);
        try {
            connection = this.openConnection(urlStr, timeout);
            final URL url = new URL(urlStr);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            reader.close();
            final String xmlResponse = buffer.toString();
            final InputStream stream = new ByteArrayInputStream(xmlResponse.getBytes("UTF-8"));
            final Document document = SecurityUtil.getDocumentBuilder().parse(stream);
            outputTable = this.parseDeviceXMLResponse(document);
        }
        catch (Exception e) {
            e.printStackTrace();
            this.closeConnection(connection);
            CiscoIPPhoneAuditUtil.logger.log(Level.SEVERE, "Device {0} is not reachable in {1}", new Object[] { deviceName, portNo });
            final ServiceDeskException sde = new ServiceDeskException("Device " + deviceName + " is not reachable in port " + portNo);
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_HTTP_CONNECTION_FAILED"));
            throw sde;
        }
        finally {
            this.closeConnection(connection);
        }
        return outputTable;
    }
    
    /**
     * Each child element with a text first child adds one entry: <MACAddress> with " 00AB "
     * becomes key "macaddress" with value "00AB". Elements whose first child is not text have a
     * null node value and are skipped. A later element with the same name overwrites an earlier
     * one.
     */
    private Hashtable parseDeviceXMLResponse(final Document document) throws Exception {
        final Hashtable outputTable = new Hashtable();
        if (document != null) {
            final String emptyTagValue = "#text";
            final NodeList nodelist = document.getElementsByTagName("DeviceInformation");
            if (nodelist != null) {
                final NodeList nlist = nodelist.item(0).getChildNodes();
                final int nodeLength = nlist.getLength();
                if (nodeLength > 0) {
                    for (int i = 0; i < nodeLength; ++i) {
                        final Node node = nlist.item(i);
                        if (!node.getNodeName().equals(emptyTagValue)) {
                            final String nodeName = node.getNodeName();
                            if (node.getFirstChild() != null) {
                                final String nodeValue = node.getFirstChild().getNodeValue();
                                if (nodeValue == null) {
                                    continue;
                                }
                                outputTable.put(nodeName.toLowerCase().trim(), nodeValue.trim());
                            }
                        }
                    }
                }
                return outputTable;
            }
            throw new Exception("XML tag DeviceInformation is not found, Not a valid XML response");
        }
        throw new Exception("XML Response is null, Error occurred while parsing XML response");
    }
    
    /**
     * Succeeds only on HTTP 200. A read timeout while getting the response code leaves respCode at
     * 0, so it counts as a failure. The inner catch also catches the exception thrown just above
     * it and wraps it again with the same message and error code.
     */
    private boolean isPortOpenForDevice(final String deviceName, final int portNo, final int timeout) throws Exception {
        boolean isDeviceExists = false;
        HttpURLConnection connection = null;
        final String url = "http://" + deviceName + ":" + portNo;
        try {
            try {
                connection = this.openConnection(url, timeout);
                if (connection == null) {
                    return false;
                }
                int respCode = 0;
                try {
                    respCode = connection.getResponseCode();
                }
                catch (SocketTimeoutException ste) {
                    ste.printStackTrace();
                }
                if (respCode != 200) {
                    CiscoIPPhoneAuditUtil.logger.log(Level.SEVERE, "Device {0} is not reachable in {1}", new Object[] { deviceName, portNo });
                    final ServiceDeskException sde = new ServiceDeskException("Device " + deviceName + " is not reachable in port " + portNo);
                    sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_HTTP_CONNECTION_FAILED"));
                    this.closeConnection(connection);
                    throw sde;
                }
            }
            catch (Exception e) {
                final String errorMsg = e.getMessage();
                final ServiceDeskException sde = new ServiceDeskException(errorMsg);
                sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_HTTP_CONNECTION_FAILED"));
                this.closeConnection(connection);
                throw sde;
            }
            isDeviceExists = true;
            return isDeviceExists;
        }
        finally {
            this.closeConnection(connection);
        }
    }
    
    /**
     * Only configures the connection; the network call happens on the first getResponseCode or
     * getInputStream. The same millisecond value bounds both connecting and reading.
     */
    private HttpURLConnection openConnection(final String urlStr, final int timeout) throws Exception {
        final URL urlObj = new URL(urlStr);
        final HttpURLConnection connection = (HttpURLConnection)urlObj.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/xml");
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        return connection;
    }
    
    /**
     * Null is ignored, so callers may close in both a catch and a finally block without checking.
     */
    private void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
    
    /**
     * Default HTTP port, used when no credential port is given and always by getIPAddress.
     */
    private int getPort() {
        final int port = 80;
        return port;
    }
    
    /**
     * Default timeout in milliseconds (60 seconds); the credential path converts its seconds value
     * to the same unit.
     */
    private int getTimeOut() {
        final int timeout = 60000;
        return timeout;
    }
    
    /**
     * The MAC address must not be null. The left join links Resources.RESOURCEID to
     * NetworkInfo.WORKSTATIONID. When the given address has no colon, the query matches both the
     * raw and the colon-formatted forms. With several matches, the first Resources row's id is
     * returned; with none, null.
     */
    private Long getResourceIDUsingMacAddress(final String macAddress) throws Exception {
        final LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
        String macAddressWithColon = "";
        if (macAddress.indexOf(":") == -1) {
            macAddressWithColon = parserObject.formatMacAddress("0x" + macAddress);
        }
        final SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
        final Join join = new Join("Resources", "NetworkInfo", new String[] { "RESOURCEID" }, new String[] { "WORKSTATIONID" }, Join.LEFT_JOIN);
        sqImpl.addJoin(join);
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "NETWORKID"));
        sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "MACADDRESS"));
        Criteria criteria = new Criteria(Column.getColumn("NetworkInfo", "MACADDRESS"), macAddress, QueryConstants.EQUAL);
        // Also match the colon-separated form when the given address had no colons
        if (!macAddressWithColon.equals("")) {
            criteria = criteria.or(new Criteria(Column.getColumn("NetworkInfo", "MACADDRESS"), macAddressWithColon, QueryConstants.EQUAL));
        }
        sqImpl.setCriteria(criteria);
        final DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        if (dObj.containsTable("Resources")) {
            final Row row = dObj.getFirstRow("Resources");
            return (Long)row.get("RESOURCEID");
        }
        return null;
    }
}
