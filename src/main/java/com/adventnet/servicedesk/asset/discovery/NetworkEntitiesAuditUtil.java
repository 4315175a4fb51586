package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.usm.USMUserEntry;
import com.adventnet.snmp.snmp2.usm.USMUserTable;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkEntitiesAuditUtil {

    private static Logger logger = Logger.getLogger(NetworkEntitiesAuditUtil.class.getName());

    private static NetworkEntitiesAuditUtil ciscoInventoryAudit = null;
    public int successfulSnmpVersion = -1;
    public String networkIdStr = null;

    public static synchronized NetworkEntitiesAuditUtil getInstance() {
        if (ciscoInventoryAudit == null) {
            ciscoInventoryAudit = new NetworkEntitiesAuditUtil();
        }
        return ciscoInventoryAudit;
    }

    private int getPort() {
        int port = 161;
        return port;
    }

    private String getCommunity() {
        return (new String("public"));
    }

    public boolean handleNwEntitiesDiscovery(DiscoveryObject disObj, ArrayList snmpCredList, ArrayList snmpV3CredList,ArrayList sshCredList,Long siteId,HashMap props) throws Exception {
        boolean isDiscovered = false;
        if (disObj != null) {
            String deviceName = disObj.getDeviceName();
            logger.log(Level.INFO, "device name to be scanned : {0}", new Object[]{deviceName});
            if (deviceName != null) {
                if (disObj.isReachable()) {
                    deviceName = disObj.getPingableName();
                    logger.log(Level.INFO, "device name to be scanned-111 : {0}", new Object[]{deviceName});
                } else {
                    Long deviceId = disObj.getDeviceId();
                    logger.log(Level.INFO, "device name to be scanned-2222 : {0}", new Object[]{deviceId});
                    if (deviceId != null) {
                        String ipAddress = ScanUtil.getInstance().getIpAddress(deviceId);
                        logger.log(Level.INFO, "device name to be scanned-111 : {0}", new Object[]{ipAddress});
                        if (ipAddress != null) {
                        	deviceName = ipAddress.split(",")[0];
                        }
                        logger.log(Level.INFO, "IP address of the device - {0}", new Object[]{deviceName});
                    }
                }

                if ((new IpUtil().isReachable(deviceName)) == null) {
                    ServiceDeskException se = new ServiceDeskException("The device is not reachable from the server.");
                    se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_RESPONSE_FOR_PING"));
                    disObj.setExInSNMPScan(se);
                    throw se;
                }
            }
            SnmpTarget target = null;
            String sysOID = null;

            if (snmpCredList != null) {
                int snmpCredCount = snmpCredList.size();
                int snmpCredItr = 0;
            
                for (snmpCredItr = 0; snmpCredItr < snmpCredCount; snmpCredItr++) {
                    target = new SnmpTarget();
                    target.setTargetHost(deviceName);
                    Properties credProp = (Properties) snmpCredList.get(snmpCredItr);
                    String communityStr = credProp.getProperty("SNMP_COMMUNITY");
                    String portStr = credProp.getProperty("SNMP_PORT");
                    String retriesStr = credProp.getProperty("SNMP_RETRIES");
                    String timeOutStr = credProp.getProperty("SNMP_TIMEOUT");
                    int port = (portStr != null) ? Integer.parseInt(portStr) : getPort();
                    target.setTargetPort(port);
                    if (retriesStr != null) {
                        target.setRetries(Integer.parseInt(retriesStr));
                    }

                    if (timeOutStr != null) {
                        target.setTimeout(Integer.parseInt(timeOutStr));
                    }
                    if (communityStr == null || communityStr.equals("")) {
                        communityStr = getCommunity();
                    }
                    target.setCommunity(communityStr);
                    target.setAttemptPartial(true);
                    try {
                        sysOID = getObjectID(target);
                    } catch (ServiceDeskException sde) {
                        logger.log(Level.INFO, "SNMP Scan getting failed with the error {0}", sde.getMessage());
                        disObj.setExInSNMPScan(sde);
                    }

                    if (sysOID != null) {
                        disObj.setScannedCredential(Long.parseLong(credProp.getProperty("CREDENTIALID")));
                        break;
                    }
                }
            }

            if (snmpV3CredList != null && sysOID == null) {
                int snmpV3CredCount = snmpV3CredList.size();
                int snmpV3CredItr = 0;
                for (snmpV3CredItr = 0; snmpV3CredItr < snmpV3CredCount; snmpV3CredItr++) {
                    target = new SnmpTarget();
                    target.setTargetHost(deviceName);
                    target.setSnmpVersion(3);
                    Properties credProp = (Properties) snmpV3CredList.get(snmpV3CredItr);
                    String portStr = credProp.getProperty("SNMP_PORT");
                    String retriesStr = credProp.getProperty("SNMP_RETRIES");
                    String timeOutStr = credProp.getProperty("SNMP_TIMEOUT");
                    int port = (portStr != null) ? Integer.parseInt(portStr) : getPort();
                    String username = credProp.getProperty("SNMPV3_USERNAME");
                    String contextName = credProp.getProperty("SNMPV3_CONTEXTNAME");
                    String authenticationProtocol = credProp.getProperty("SNMPV3_AUTHENTICATIONPROTOCOL");
                    String authenticationPwd = credProp.getProperty("SNMPV3_AUTHENTICATIONPWD");
                    String encryptionProtocol = credProp.getProperty("SNMPV3_ENCRYPTIONPROTOCOL");
                    String encryptionPwd = credProp.getProperty("SNMPV3_ENCRYPTIONPWD");

                    target.setTargetPort(port);
                    if (retriesStr != null) {
                        target.setRetries(Integer.parseInt(retriesStr));
                    }

                    if (timeOutStr != null) {
                        target.setTimeout(Integer.parseInt(timeOutStr));
                    }

                    target.setPrincipal(username);

                    // numeric USM protocol ids expected by the SNMP library
                    if (authenticationProtocol != null) {
                        if (authenticationProtocol.equals("MD5")) {
                            target.setAuthProtocol(21);
                        } else if (authenticationProtocol.equals("SHA-256")) {
                            target.setAuthProtocol(23);
                        } else if (authenticationProtocol.equals("SHA-512")) {
                            target.setAuthProtocol(24);
                        } else {
                            target.setAuthProtocol(22);
                        }
                        target.setAuthPassword(authenticationPwd);
                    }
                    if (encryptionProtocol != null) {
                        if (encryptionProtocol.equals("DES")) {
                            target.setPrivProtocol(50);
                        } else if (encryptionProtocol.equals("AES-192")) {
                            target.setPrivProtocol(48);
                        } else if (encryptionProtocol.equals("AES-256")) {
                            target.setPrivProtocol(47);
                        } else {
                            target.setPrivProtocol(49);
                        }
                        target.setPrivPassword(encryptionPwd);
                    }

                    if (contextName != null && !"".equals(contextName)) {
                        target.setContextName(contextName);
                    }
                    target.setAttemptPartial(true);

                    // on failure, drop the cached engine and USM entries and build the v3 tables again
                    int isUSMEntryPresent = target.create_v3_tables();
                    if (isUSMEntryPresent == -3 || isUSMEntryPresent == -2) {
                        SnmpEngineTable engineTable = target.getSnmpEngineTable();
                        SnmpEngineEntry engineEntry = engineTable.getEntry(target.getTargetHost(), target.getTargetPort());
                        byte[] id = engineEntry.getEngineID();
                        engineTable.removeEntry(engineEntry);

                        USMUserTable usmtable = target.getUSMTable();
                        USMUserEntry usmEntry = usmtable.getEntry(target.getPrincipal().getBytes(), id, target.getTargetHost());
                        usmtable.removeEntry(usmEntry);
                        isUSMEntryPresent = target.create_v3_tables();
                    }

                    try {
                        sysOID = getObjectID(target);
                    } catch (ServiceDeskException sde) {
                        logger.log(Level.INFO, "SNMP V3 Scan getting failed with the error {0}", sde.getMessage());
                        disObj.setExInSNMPScan(sde);
                    }
                    logger.log(Level.INFO, "DEBUG : Printing sysOID obtained from the device using SNMPV3 {0}", new Object[]{sysOID});

                    if (sysOID != null) {
                        disObj.setScannedCredential(Long.parseLong(credProp.getProperty("CREDENTIALID")));
                        successfulSnmpVersion = 3;
                        break;
                    }
                }
            }
            if (sysOID != null) {
                String sysDescr = getValueForOID("1.1.0", target,"v1");
                String model = null;
                String unknownModel = null;
                String modelOID = null;
                Long componentTypeId = null;
                Long snmpInventoryTypeId = null;
                Long vendorId = null;
                boolean modelIdentified = false;

                Row oidRow = getTypeForOID(sysOID, sysDescr, target);
                if (oidRow != null) {
                    model = (String) oidRow.get("TYPE");
                    modelOID = (String) oidRow.get("MODELOID");
                    componentTypeId = (Long) oidRow.get("COMPONENTTYPEID");
                    snmpInventoryTypeId = (Long) oidRow.get("SNMPINVENTORYTYPEID");
                    vendorId = (Long) oidRow.get("VENDORID");
                    modelIdentified = true;
                } else {
                    boolean isPrinter = getIsPrinter(target);
                    if(isPrinter) {
                        componentTypeId = AssetUtil.getInstance().getComponentTypeId("Printer", true);
                        unknownModel = "Unknown Printer";
                    }
                    if(componentTypeId == null) {
                        boolean isRouter = getIsRouter(target);
                        if(isRouter) {
                            componentTypeId = AssetUtil.getInstance().getComponentTypeId("Router", true);
                            unknownModel = "Unknown Router";
                            }
                    }
                    if(componentTypeId == null) {
                        boolean isSwitch = getIsSwitch(target);
                        if(isSwitch) {
                            componentTypeId = AssetUtil.getInstance().getComponentTypeId("Switch", true);
                            unknownModel = "Unknown Switch";
                            }
                    }
                    if(componentTypeId != null) {
                        Row sysDescrIdentificationRow = getTypeForSysDescr(sysDescr, componentTypeId);
                        if(sysDescrIdentificationRow != null) {
                            model = (String)sysDescrIdentificationRow.get("TYPE");
                            modelOID = (String)sysDescrIdentificationRow.get("MODELOID");
                            componentTypeId = (Long)sysDescrIdentificationRow.get("COMPONENTTYPEID");
                            snmpInventoryTypeId = (Long)sysDescrIdentificationRow.get("SNMPINVENTORYTYPEID");
                        }
                    }
                }
                if(!modelIdentified && componentTypeId != null) {
                    model = unknownModel;
                }
                if(modelIdentified && modelOID!=null) {
                    String deviceModel = getValueForOID(modelOID, target, "v1");
                    if(deviceModel!=null) {
                        model = deviceModel;
                    }
                }
                if(snmpInventoryTypeId == null && componentTypeId != null) {
                    snmpInventoryTypeId = getSnmpInventoryTypeId(componentTypeId, vendorId);
                }
                if(componentTypeId != null && AssetModuleEntityUtil.getInstance().isTrashed(componentTypeId))
                {
                    String componentType = AssetModuleEntityUtil.getInstance().getDisplayName(componentTypeId);
                    if(componentType != null)
                    {
                        String err = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.scan.producttypehidden.localized.message", new Object[]{IAMEncoder.encodeHTML(componentType)});
                        ServiceDeskException se = new ServiceDeskException(err);
                        se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_HIDDEN"));
                        disObj.setExInSNMPScan(se);
                    }
                    return false;
                }
                if(componentTypeId == null) {
                    if(!modelIdentified) {
                        logger.log(Level.INFO, "ComponentTypeId is also null");
                        addToUnknownOIDType(sysOID, sysDescr, deviceName);
                        ServiceDeskException sde = new ServiceDeskException("New OID found during scan.");
                        sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_SNMP_NEW_MODEL"));
                        disObj.setExInSNMPScan(sde);
                        throw sde;
                    }
                    return false;
                }
                else
                {
	                if(snmpInventoryTypeId == null && vendorId != null) {
	                    snmpInventoryTypeId = getSnmpInventoryTypeId(componentTypeId, null);
	                }
	                if(snmpInventoryTypeId == null)
	                {
	                	snmpInventoryTypeId = getSnmpInventoryTypeId("Network Devices");
	                }
            	}
                
                
                if(snmpInventoryTypeId != null) {
                JSONObject specialParams = new JSONObject();
                specialParams.put("Device_Name", deviceName);
                if(model != null) {
                    specialParams.put("Product_Name", model);
                }
                if(componentTypeId != null) {
                    specialParams.put("Component_Type_Id", componentTypeId);
                }
                if(vendorId != null) {
                    specialParams.put("Vendor_Id", vendorId);
                }
                JSONObject snmpJson = fetchSnmpInventoryData(snmpInventoryTypeId, target,componentTypeId,deviceName, vendorId,model);
                ScanDataAPIHandler.getInstance().handleSnmpScan(disObj, snmpJson, specialParams,props);
                isDiscovered = true;
            }
                if(!modelIdentified) {
                    addToUnknownOIDType(sysOID, sysDescr, deviceName);
                    ServiceDeskException sde = new ServiceDeskException("New OID found during scan.");
                    sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_SNMP_NEW_MODEL"));
                    disObj.setExInSNMPScan(sde);
                    throw sde;
                }
            }
        }
        return isDiscovered;
    }

    private String getValueForOID(String oid, SnmpTarget target,String snmpVersion) throws ServiceDeskException {
        String valueForOid = null;
        try{
        SnmpOID[] snmpoidList = new SnmpOID[1];
        snmpoidList[0] = new SnmpOID(oid);
        int tempSnmpVersion = 0; 
        if(successfulSnmpVersion != -1) {
        	logger.log(Level.INFO, "Setting snmp version to successfulSnmpVersion {0}",successfulSnmpVersion);
        	target.setSnmpVersion(successfulSnmpVersion);
        }
        else if(snmpVersion != null && snmpVersion.equalsIgnoreCase("v2c")) {
        	logger.log(Level.INFO, "Setting snmp version to v2c");
        	target.setSnmpVersion(1);
        	tempSnmpVersion = 1;
        }
        else if(snmpVersion != null && snmpVersion.equalsIgnoreCase("v1")) {
        	logger.log(Level.INFO, "Setting snmp version to v1");
        	target.setSnmpVersion(0);
        }
        
        SnmpVar[] snmpvar = target.snmpGetList(snmpoidList);
        if(snmpvar != null) {
        	valueForOid = snmpvar[0].toString();
        	if(successfulSnmpVersion == -1) 
        	{
				successfulSnmpVersion = tempSnmpVersion;
				logger.log(Level.INFO,"Setting successfulSnmpVersion nmp version {0}",tempSnmpVersion);
        	}
        }
        else {
        	if(snmpVersion != null && snmpVersion.equalsIgnoreCase("v1")){
        	logger.log(Level.INFO, "Going to try with snmp version v2c");
        	valueForOid = getValueForOID(oid, target,"v2c");
        	}
        }
        }
        catch(Exception e) {
        	try {	
        			if(snmpVersion != null && snmpVersion.equalsIgnoreCase("v1")){
        			logger.log(Level.INFO, "Going to try with snmp version v2c");
					valueForOid = getValueForOID(oid, target,"v2c");
        			}
			}
        	catch(Exception ex) {logger.log(Level.SEVERE, "Trying with snmp version v2c from catch block failed {0}",new Object[]{ex});}        
		}
        if (valueForOid != null) {
            valueForOid = valueForOid.trim();
        }
        return valueForOid;
    }

    private Row getTypeForOID(String oid, String sysDescr, SnmpTarget target) throws Exception {
        Row row = null;
        Criteria c = new Criteria(Column.getColumn("OIDType", "OID"), oid, QueryConstants.EQUAL);
        DataObject allOIDTypeDO = getAllOIDTypeData();
        Iterator oidTypeRows = allOIDTypeDO.getRows("OIDType", c);
        Row matchedOIDTypeRow = null;
        if (oidTypeRows != null) {
            while (oidTypeRows.hasNext()) {
                matchedOIDTypeRow = (Row) oidTypeRows.next();
                logger.log(Level.INFO, "matchedOIDType: {0}, Oid: {1}, OidTypeID: {2}", new Object[]{matchedOIDTypeRow.get("TYPE"), matchedOIDTypeRow.get("OID"), matchedOIDTypeRow.get("OIDTYPEID")});
                String modelOID = (String) matchedOIDTypeRow.get("MODELOID");
                if (modelOID != null) {
                    String modelFromDevice = getValueForOID(modelOID, target, "v1");
                    String modelFromDB = (String) matchedOIDTypeRow.get("TYPE");
                    logger.log(Level.INFO, "model from Device{0}", new Object[]{modelFromDevice});
                    if (modelFromDevice != null && (modelFromDB.equalsIgnoreCase(modelFromDevice.trim()))) {
                        return matchedOIDTypeRow;
                    }
                } else {
                    if (sysDescr != null) {
                        String sysDescrFromDB = (String) matchedOIDTypeRow.get("SYSDESCR");
                        if (sysDescrFromDB != null) {
                            if (sysDescr.equalsIgnoreCase(sysDescrFromDB.trim())) {
                                return matchedOIDTypeRow;
                            }
                        }
                    }
                }
            }
        }
        return matchedOIDTypeRow;
    }

    private DataObject getAllOIDTypeData() throws Exception {

        List tableNames = new ArrayList();
        tableNames.add("OIDType");
        DataObject oidTypeDO = (DataObject) CacheUtil.getFromCache("OIDTYPE", tableNames, true);
        if (oidTypeDO == null) {
            oidTypeDO = DataAccessUtil.getInstance().get("OIDType", (Criteria) null);
            if (oidTypeDO != null) {
                CacheUtil.addToCache("OIDTYPE", oidTypeDO, tableNames);
            }
        }
        return oidTypeDO;
    }
    
    private Row getTypeForSysDescr(String sysDescr, Long componentTypeId) throws Exception {
        Row sysDescrRow = null;
        if(sysDescr != null && componentTypeId != null) {
            Criteria sysDescrCriteria = new Criteria(Column.getColumn("SysDescrIdentification", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL);
            DataObject sysDescrIdentificationDO = getAllSysDescrIdentificationData();
            Iterator sysDescrIdentificationRows =sysDescrIdentificationDO.getRows("SysDescrIdentification", sysDescrCriteria);
            while(sysDescrIdentificationRows.hasNext()) {
                Row sysDescrIdentificationRow = (Row)sysDescrIdentificationRows.next();
                String sysDescrParseString = (String)sysDescrIdentificationRow.get("SYSDESCRPARSESTRING");
                if(sysDescr.indexOf(sysDescrParseString) != -1) {
                    return sysDescrIdentificationRow;
                }
            }
        }
        return sysDescrRow;
    }
    
    private DataObject getAllSysDescrIdentificationData() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("SysDescrIdentification");
        DataObject sysDescrIdenDO = (DataObject) CacheUtil.getFromCache("SYSDESCRIDENTIFICATION", tableNames, true);
        if (sysDescrIdenDO == null) {
            sysDescrIdenDO = DataAccessUtil.getInstance().get("SysDescrIdentification", (Criteria) null);
            if (sysDescrIdenDO != null) {
                CacheUtil.addToCache("SYSDESCRIDENTIFICATION", sysDescrIdenDO, tableNames);
            }
        }
        return sysDescrIdenDO;
    }

    private void addToUnknownOIDType(String sysOid, String sysDescr, String wsName) throws Exception {
        Criteria unknownOIDCriteria = new Criteria(Column.getColumn("UnknownTypeOID", "OID"), sysOid, QueryConstants.EQUAL);
        DataObject unknownTypeOIDDO = DataAccessUtil.getInstance().get("UnknownTypeOID", unknownOIDCriteria);
        if (unknownTypeOIDDO.containsTable("UnknownTypeOID") == false) {
            Row unknownTypeOIDRow = new Row("UnknownTypeOID");
            unknownTypeOIDRow.set("OID", sysOid);
            unknownTypeOIDRow.set("SYSDESCR", sysDescr);
            unknownTypeOIDRow.set("DEVICENAME", wsName);
            unknownTypeOIDDO.addRow(unknownTypeOIDRow);
            ResourcesUtil.getInstance().update(unknownTypeOIDDO);
        }
    }

    private boolean getIsPrinter(SnmpTarget target) {
        boolean result = false;

        target.setSnmpOID(new SnmpOID("43.5.1.1.1.1"));
        String prtGeneralConfigChanges = target.snmpGet();

        try {
            Integer.parseInt(prtGeneralConfigChanges.trim());
            result = true;
        } catch (NumberFormatException ne) {
            result = false;
        } catch (NullPointerException npe) {
            result = false;
        }
        if (!result) {
            target.setSnmpOID(new SnmpOID("43.5.1.1.6.1"));
            String value = target.snmpGet();
            if (value != null && !value.equalsIgnoreCase("Null")) {
                result = true;
            }
        }
        return result;
    }

    private String getObjectID(SnmpTarget target) throws Exception {
        String oid = null;
        SnmpOID[] snmpoidList = new SnmpOID[1];
        snmpoidList[0] = new SnmpOID("1.2.0");
        SnmpVar[] snmpvar = target.snmpGetList(snmpoidList);
        logger.log(Level.INFO, "DEBUG : Getting snmp sysoid with V1 : {0}", new Object[]{snmpvar});
        if (snmpvar == null) {
            int snmpVersion = target.getSnmpVersion();
            if (snmpVersion != 3) {
                target.setSnmpVersion(1);
            }
            snmpvar = target.snmpGetList(snmpoidList);
            logger.log(Level.INFO, "DEBUG : Getting snmp sysoid with V2 : {0}", new Object[]{snmpvar});
        }
        if (snmpvar != null) {
            oid = snmpvar[0].toString();
        } else {
            String errorMSG = target.getErrorString();
            ServiceDeskException sde = new ServiceDeskException(errorMSG);
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_SNMP_CONNECTION_FAILED"));
            throw sde;
        }

        return oid;
    }

    private void queryPrinterMemory(SnmpTarget target, JSONObject printerDO) throws Exception {
    	String capKey = null;
    	String typKey = null;
    	try {
            SnmpOID[] snmpoidList = new SnmpOID[4];
            snmpoidList[0] = new SnmpOID(".1.3.6.1.4.1.11.2.3.9.4.2.1.1.4.1.1.4.0");
            snmpoidList[1] = new SnmpOID(".1.3.6.1.4.1.11.2.3.9.4.2.1.1.4.1.1.5.0");
            snmpoidList[2] = new SnmpOID(".1.3.6.1.4.1.11.2.3.9.4.2.1.1.4.1.2.4.0");
            snmpoidList[3] = new SnmpOID(".1.3.6.1.4.1.11.2.3.9.4.2.1.1.4.1.2.5.0");

            SnmpVar[] snmpvar = target.snmpGetList(snmpoidList);

            if (snmpvar != null) {
            	JSONObject printIn = null;
            	
            	if(printerDO.has("PrinterAsset")) {
    				printIn=printerDO.getJSONObject("PrinterAsset");
    			}else {
    				printIn=new JSONObject();
    			}
                
                for(Map.Entry<String,String> entry: ScanDataAPIHandler.getInstance().printerAsset.entrySet())
    			{
    				if("MEMORY_CAPACITY".equals(entry.getValue()))
    					capKey=entry.getKey();
    				else if("MEMORY_TYPE".equals(entry.getValue()))
    					typKey=entry.getKey();
    			}
    			String memoryType1 = snmpvar[0].toString();
    			String memoryCapacity1 = snmpvar[1].toString();
    			String memoryType2 = snmpvar[2].toString();
    			String memoryCapacity2 = snmpvar[3].toString();
    			if (memoryType1 != null && !memoryType1.equals("1") &&
    				!memoryType1.equals("2") && !memoryType1.equals("3") && memoryCapacity1 != null && typKey!=null)
    			{
    				printIn.put(typKey, getMemoryType(memoryType1));
    				if (memoryCapacity1 != null && !"NULL".equals(memoryCapacity1) && capKey!=null)
    					printIn.put(capKey, new Long(memoryCapacity1));
    			}
    			else if (memoryType2 != null && !memoryType2.equals("1") &&
    				!memoryType2.equals("2") && !memoryType2.equals("3") && memoryCapacity2 != null && typKey!=null)
    			{
    				printIn.put(typKey, getMemoryType(memoryType2));
    				if (memoryCapacity2 != null && !"NULL".equals(memoryCapacity2) && capKey!=null)
    					printIn.put(capKey, new Long(memoryCapacity2));
    			}
    			if (printIn!=null && !printIn.isEmpty())
    				printerDO.put("PrinterAsset",printIn);
            }
    	} catch(Exception e) { 
            logger.log(Level.SEVERE, "Exception while fetching printer memory details for printer {0}",new Object[]{e}); 
    	}
    }

    private String getMemoryType(String type) {
    	String memoryType = null;
    	if(type.equals("4")) {
    		memoryType = "ReadOnlyMemory";
        }
        else if(type.equals("5")) {
        	memoryType = "VolatileRandomAccessMemory";
        }
        else if(type.equals("9")) {
        	memoryType = "RamRom";
        }
    	return memoryType;
    }
    
    private boolean getIsSwitch(SnmpTarget target) {

        String splRootPort = null;
        try {
            target.setSnmpOID(new SnmpOID("17.2.7.0"));
            splRootPort = target.snmpGet();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while validate isSwitch {0}",new Object[]{e});
            return false;
        }
        return splRootPort != null && !splRootPort.equalsIgnoreCase("null");

    }

    private boolean getIsRouter(SnmpTarget target) {
        boolean isRouter = false;
        try {
            SnmpVar svar = target.snmpGet(new SnmpOID("4.1.0"));
            if (svar == null) {
                return false;
            }
            if (svar instanceof SnmpInt) {
                if (((Integer) svar.toValue()).intValue() == 1) {
                    isRouter = true;
                }
            }

            SnmpOID[] oid_ipAddr = new SnmpOID[1];
            oid_ipAddr[0] = new SnmpOID(".1.3.6.1.2.1.4.20.1.2");

            target.setSnmpOIDList(oid_ipAddr);
            SnmpVarBind[][] varbinds_add = target.snmpGetAllVariableBindings();
            if (varbinds_add != null && varbinds_add.length > 1 && isRouter) {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while validate Router {0}",new Object[]{e});
            return false;
        }

        return false;

    }

    public void getPrinterDetails(SnmpTarget target, JSONObject printerDO) throws Exception {
        SnmpOID[] oid_input = new SnmpOID[6];
        oid_input[0] = new SnmpOID(".1.3.6.1.2.1.43.8.2.1.13");
        oid_input[1] = new SnmpOID(".1.3.6.1.2.1.43.8.2.1.2");
        oid_input[2] = new SnmpOID(".1.3.6.1.2.1.43.8.2.1.14");
        oid_input[3] = new SnmpOID(".1.3.6.1.2.1.43.8.2.1.8");
        oid_input[4] = new SnmpOID(".1.3.6.1.2.1.43.8.2.1.9");
        oid_input[5] = new SnmpOID(".1.3.6.1.2.1.43.8.2.1.10");

        SnmpOID[] oid_output = new SnmpOID[6];
        oid_output[0] = new SnmpOID(".1.3.6.1.2.1.43.9.2.1.7");
        oid_output[1] = new SnmpOID(".1.3.6.1.2.1.43.9.2.1.2");
        oid_output[2] = new SnmpOID(".1.3.6.1.2.1.43.9.2.1.8");
        oid_output[3] = new SnmpOID(".1.3.6.1.2.1.43.9.2.1.3");
        oid_output[4] = new SnmpOID(".1.3.6.1.2.1.43.9.2.1.4");
        oid_output[5] = new SnmpOID(".1.3.6.1.2.1.43.9.2.1.5");

        SnmpOID[] oid_marker = new SnmpOID[3];
        oid_marker[0] = new SnmpOID(".1.3.6.1.2.1.43.10.2.1.2");
        oid_marker[1] = new SnmpOID(".1.3.6.1.2.1.43.10.2.1.3");
        oid_marker[2] = new SnmpOID(".1.3.6.1.2.1.43.10.2.1.4");

        SnmpOID[] oid_markerSupp = new SnmpOID[5];
        oid_markerSupp[0] = new SnmpOID(".1.3.6.1.2.1.43.11.1.1.5");
        oid_markerSupp[1] = new SnmpOID(".1.3.6.1.2.1.43.11.1.1.6");
        oid_markerSupp[2] = new SnmpOID(".1.3.6.1.2.1.43.11.1.1.7");
        oid_markerSupp[3] = new SnmpOID(".1.3.6.1.2.1.43.11.1.1.8");
        oid_markerSupp[4] = new SnmpOID(".1.3.6.1.2.1.43.11.1.1.9");

        if (successfulSnmpVersion != -1) {
            target.setSnmpVersion(successfulSnmpVersion);
        }
        queryPrinterInputDetails(target, oid_input, ".1.3.6.1.2.1.43.8.2.1.13",printerDO);
        queryPrinterOutputDetails(target, oid_output, ".1.3.6.1.2.1.43.9.2.1.7",printerDO);
        queryPrinterMarkerDetails(target, oid_marker, ".1.3.6.1.2.1.43.10.2.1.2",printerDO);
        queryPrinterMarkerSuppDetails(target, oid_markerSupp, ".1.3.6.1.2.1.43.11.1.1.5",printerDO);
        queryPrinterMemory(target,printerDO);
    }

    private void queryPrinterInputDetails(SnmpTarget target, SnmpOID[] oid,String oidVal,JSONObject printerDO) throws Exception {
        try {
            target.setSnmpOIDList(oid);
            SnmpVarBind[][] varbinds_add = target.snmpGetAllVariableBindings();
            if (varbinds_add != null) {
            	JSONArray printIns = new JSONArray();
                for (int i = 0; i < varbinds_add.length; i++) {
                	JSONObject printIn=new JSONObject();
                    String address = null;
                    String index = null;
                    String capacityUnit = null;
                    SnmpVar variable = varbinds_add[i][0].getVariable();
                    String objectID = varbinds_add[i][0].getObjectID().toString();
                    printIn.put("INPUTINDEX",objectID.substring(oidVal.length()));
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        address = variable.toString();
                        printIn.put("INPUTNAME",address);
                    }
                    variable = varbinds_add[i][1].getVariable();
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        index = variable.toString();
                        printIn.put("INPUTTYPE",getPrinterConstant(index, "prtInputType"));
                    }
                    variable = varbinds_add[i][2].getVariable();
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        index = variable.toString();
                        printIn.put("INPUTVENDORNAME",index);
                    }
                    variable = varbinds_add[i][3].getVariable();
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        capacityUnit = variable.toString();
                        capacityUnit = getPrinterConstant(capacityUnit, "PrtInputCapacityUnit");
                    }
                    variable = varbinds_add[i][4].getVariable();
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        index = variable.toString();
                        printIn.put("INPUTCAPACITY",index + " " + capacityUnit);
                    }
                    variable = varbinds_add[i][5].getVariable();
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        index = variable.toString();
                        if (index.indexOf("-") != -1) {
                            index = "0";
                        }
                        printIn.put("INPUTCURRENTLEVEL",index + " " + capacityUnit);
                    }
                    if(!printIn.isEmpty())
                    	printIns.put(printIn);
                }
                if(!printIns.isEmpty())
        			printerDO.put("PrinterInputSubUnits",printIns);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching printer input details for printer {0}",new Object[]{e});
        }
    }

	private void queryPrinterOutputDetails(SnmpTarget target, SnmpOID[] oid,String oidVal,JSONObject printerDO) throws Exception {
        try {
            target.setSnmpOIDList(oid);
            SnmpVarBind[][] varbinds_add = target.snmpGetAllVariableBindings();
            if (varbinds_add != null) {
                JSONArray printIns = new JSONArray();
                for (int i = 0; i < varbinds_add.length; i++) {
                	JSONObject printIn=new JSONObject();
                    String address = null;
                    String index = null;
                    String capacityUnit = null;
                    SnmpVar variable = varbinds_add[i][0].getVariable();
                    String objectID = varbinds_add[i][0].getObjectID().toString();
                    printIn.put("OUTPUTINDEX",objectID.substring(oidVal.length()));
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        address = variable.toString();
                        printIn.put("OUTPUTNAME",address);
                    }
                    variable = varbinds_add[i][1].getVariable();
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        index = variable.toString();
                        printIn.put("OUTPUTTYPE",getPrinterConstant(index, "prtOutputType"));
                    }
                    variable = varbinds_add[i][2].getVariable();
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        index = variable.toString();
                        printIn.put("OUTPUTVENDORNAME",index);
                    }
                    variable = varbinds_add[i][3].getVariable();
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        capacityUnit = variable.toString();
                        capacityUnit = getPrinterConstant(capacityUnit, "PrtOutputCapacityUnit");
                    }
                    variable = varbinds_add[i][4].getVariable();
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        index = variable.toString();
                        printIn.put("OUTPUTCAPACITY",index + " " + capacityUnit);
                    }
                    variable = varbinds_add[i][5].getVariable();
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        index = variable.toString();
                        if (index.indexOf("-") != -1) {
                            index = "0";
                        }
                        printIn.put("OUTPUTCURRENTLEVEL",index + " " + capacityUnit);
                    }

                    if(!printIn.isEmpty())
                    	printIns.put(printIn);
                }
                if(!printIns.isEmpty())
                	printerDO.put("PrinterOutputSubUnits",printIns);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching printer output details for printer {0}",new Object[]{e});
        }
    }

    private void queryPrinterMarkerDetails(SnmpTarget target, SnmpOID[] oid,String oidVal,JSONObject printerDO) throws Exception {
        try {
            target.setSnmpOIDList(oid);
            SnmpVarBind[][] varbinds_add = target.snmpGetAllVariableBindings();
            if (varbinds_add != null) {
            	JSONArray printIns = new JSONArray();
                for (int i = 0; i < varbinds_add.length; i++) {
                	JSONObject printIn=new JSONObject();
                    String val = null;
                    String address = null;
                    String index = null;
                    SnmpVar variable = varbinds_add[i][0].getVariable();
                    String objectID = varbinds_add[i][0].getObjectID().toString();
                    printIn.put("MARKERINDEX",objectID.substring(oidVal.length()));
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        address = variable.toString();
                        printIn.put("MARKERTECH",getPrinterConstant(address,"prtMarkerMarkTech"));
                    }
                    variable = varbinds_add[i][1].getVariable();
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        index = variable.toString();
                    }
                    variable = varbinds_add[i][2].getVariable();
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        val = variable.toString();
                        printIn.put("MARKERLIFECOUNT",val + " " + getPrinterConstant(index, "prtMarkerCounterUnit"));
                    }
                    if(!printIn.isEmpty())
                    	printIns.put(printIn);
                }
                if(!printIns.isEmpty())
                	printerDO.put("PrinterMarkerSubUnits",printIns);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching printer marker details for printer {0}",new Object[]{e});
        }
    }

    private void queryPrinterMarkerSuppDetails(SnmpTarget target, SnmpOID[] oid,String oidVal,JSONObject printerDO) throws Exception {
        try {
            target.setSnmpOIDList(oid);
            SnmpVarBind[][] varbinds_add = target.snmpGetAllVariableBindings();
            if (varbinds_add != null) {
            	JSONArray printIns = new JSONArray();
                for (int i = 0; i < varbinds_add.length; i++) {
                	JSONObject printIn=new JSONObject();
                    String val1 = null;
                    String val2 = null;
                    String address = null;
                    String index = null;
                    SnmpVar variable = varbinds_add[i][0].getVariable();
                    String objectID = varbinds_add[i][0].getObjectID().toString();
                    printIn.put("MARKERSUPPINDEX",objectID.substring(oidVal.length()));
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        address = variable.toString();
                        printIn.put("MARKERSUPPTYPE",getPrinterConstant(address, "PrtMarkerSuppliesType"));
                    }
                    variable = varbinds_add[i][1].getVariable();
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        index = variable.toString();
                        if (index != null) { 
                            printIn.put("MARKERSUPPDESC",index.replace('\u0000', ' '));
                        }
                    }
                    variable = varbinds_add[i][2].getVariable();
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        val1 = variable.toString();
                        printIn.put("MARKERSUPPSUPPLYUNIT",getPrinterConstant(val1,"PrtMarkerSuppliesSupplyUnit"));
                    }
                    variable = varbinds_add[i][3].getVariable();
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        val2 = variable.toString();
                        printIn.put("MARKERSUPPMAXCAPACITY",new Long(val2));
                    }

                    variable = varbinds_add[i][4].getVariable();
                    if (variable != null && !variable.equals("NULL") && !variable.equals("null")) {
                        val2 = variable.toString();
                        printIn.put("MARKERSUPPLEVEL",new Long(val2));
                    }
                    if(!printIn.isEmpty())
                    	printIns.put(printIn);
                }
                if(!printIns.isEmpty())
                	printerDO.put("PrinterMarkerSuppSubUnits",printIns);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching printer marker supply details for printer {0}",new Object[]{e});
        }
    }

    private String getPrinterConstant(String id, String parameter) throws Exception {

        String value = null;
        Criteria criteria = new Criteria(Column.getColumn("PrinterConstants", "PARAMETER"), parameter, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("PrinterConstants", "ID"), id, QueryConstants.EQUAL));

        DataObject dO = DataAccessUtil.getInstance().get("PrinterConstants", criteria);
        if (dO.containsTable("PrinterConstants")) {
            Row row = dO.getFirstRow("PrinterConstants");
            value = (String) row.get("VALUE");
        }
        return value;
    }
    
    private void getSwitchPorts(SnmpTarget target,JSONObject snmpJson)
    {
        try {
        	if (successfulSnmpVersion != -1) {
                target.setSnmpVersion(successfulSnmpVersion);
            }
        	String numberOfPorts=null;
    		if(snmpJson != null)
    		{
    			if(snmpJson.has("SwitchAsset"))
    			{
    				JSONObject swOBj = snmpJson.optJSONObject("SwitchAsset");
    				if(swOBj.has("NUMPORTS"))
    					numberOfPorts=swOBj.getString("NUMPORTS");
    			}
    		}
        	if(numberOfPorts!= null)
        	{
        		int numPorts = Integer.valueOf(numberOfPorts);
        		SnmpOID basePort = new SnmpOID(".1.3.6.1.2.1.2.2.1");
        		Vector portIndexArr = new Vector();
        		String portArrVal = null;
        		target.setSnmpOID(basePort);
        		SnmpOID rootoid = (target.getSnmpOIDList())[0];
        		for(int i = 0; i < numPorts; i++)
        		{
        			if(ServiceDeskUtil.getInstance().isMSPLicense() && !SnmpTarget.isInSubTree(rootoid,target.getSnmpOID())) {
                        logger.log(Level.INFO,"we are in the next subtree map:{0}", target.getSnmpOID());
                        break;
        			}
        			portArrVal = target.snmpGetNext();
        			if(portArrVal!=null && !portArrVal.equalsIgnoreCase("null") && StringUtil.isNumeric(portArrVal))
        				portIndexArr.add(new Long(portArrVal));
        		}
        		JSONArray switchPorts = new JSONArray();
        		for(int i = 0; i < portIndexArr.size(); i++)
        		{
        			JSONObject port = new JSONObject();
        			int portIfIndexVal = ((Long)portIndexArr.get(i)).intValue();
                                port.put("INDEX", ""+portIfIndexVal);
        			String descroid = ".1.3.6.1.2.1.2.2.1.2."+portIfIndexVal;
        			SnmpOID portIfDescr = new SnmpOID(descroid);
        			target.setSnmpOID(portIfDescr);
        			String val = target.snmpGet();
        			if(val!=null && !val.equalsIgnoreCase("NULL")) {
                    port.put("DESCRIPTION", val);
                    }
                    String speedoid = ".1.3.6.1.2.1.2.2.1.5."+portIfIndexVal;
        			SnmpOID portIfSpeed = new SnmpOID(speedoid);
        			target.setSnmpOID(portIfSpeed);
        			val = target.snmpGet();
        			if(val != null && !val.equalsIgnoreCase("NULL")) {
        				if(!"".equals(val)&& !"0".equals(val)) {
        					val = String.valueOf(Long.parseLong(val)/(1024*1024));
                        }
        				port.put("SPEED", val);
        			}
                    String opStoid = ".1.3.6.1.2.1.2.2.1.8."+portIfIndexVal;
                    SnmpOID portOperStatus = new SnmpOID(opStoid);
                    target.setSnmpOID(portOperStatus);
                    val = target.snmpGet();
                    if(val != null && !val.equalsIgnoreCase("NULL")){
        				port.put("OPERATIONALSTATE", val);
                    }
                    
                    String adminStoid = ".1.3.6.1.2.1.2.2.1.7."+portIfIndexVal;
        			SnmpOID portAdminStatus = new SnmpOID(adminStoid);
        			target.setSnmpOID(portAdminStatus);
        			val = target.snmpGet();
        			if(val != null && !val.equalsIgnoreCase("NULL")) {
        				port.put("ADMINSTATE", val);
                    }
                    
                    String typeoid = ".1.3.6.1.2.1.2.2.1.3."+portIfIndexVal;
        			SnmpOID type = new SnmpOID(typeoid);
        			target.setSnmpOID(type);
        			val = target.snmpGet();
        			String type_value = null;
        			if(val != null && !val.equalsIgnoreCase("NULL")){
        				type_value = NetworkEntitiesAuditUtil.getInstance().getInterfaceType(val);
        				port.put("TYPE", type_value);	
        			}
        			switchPorts.put(port);
        		}
        		if(null!=switchPorts && !switchPorts.isEmpty()) 
        			snmpJson.put("SwitchPort", switchPorts);
        	}
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception while fetching switch ports {0}",new Object[]{e});
        }
    }

    private JSONObject fetchSnmpInventoryData(Long snmpInventoryTypeId, SnmpTarget target,Long componentTypeId,String wsName,Long vendorId,String model) throws Exception {
    	JSONObject snmpJsonObject = new JSONObject();
        if (snmpInventoryTypeId != null) {
        	DataObject snmpInventoryTypeDataDO = fetchSnmpInventoryTypeData(snmpInventoryTypeId);
        	Criteria snmInventoryTypeDataCriteria = new Criteria(Column.getColumn("SnmpInventoryTypeData", "TYPE"), "Scalar", QueryConstants.EQUAL);
        	Iterator snmpInventoryTypeDataRows = snmpInventoryTypeDataDO.getRows("SnmpInventoryTypeData", snmInventoryTypeDataCriteria);
        	while (snmpInventoryTypeDataRows.hasNext()) {
        		Row snmpInventoryTypeDataRow = (Row) snmpInventoryTypeDataRows.next();
        		Long snmpInventoryTypeDataId = (Long) snmpInventoryTypeDataRow.get("SNMPINVENTORYDATAID");
        		Criteria snmpInventoryTypeCriteria = new Criteria(Column.getColumn("SnmpInventoryOIDData", "SNMPINVENTORYDATAID"), snmpInventoryTypeDataId, QueryConstants.EQUAL);
        		Row snmpInventoryOIDDataRow = snmpInventoryTypeDataDO.getRow("SnmpInventoryOIDData", snmpInventoryTypeCriteria);
        		
        		if(snmpInventoryOIDDataRow == null) {
        			continue;
        		}
        		
        		String tableName = (String)snmpInventoryOIDDataRow.get("TABLENAME");
        		String columnName = (String)snmpInventoryOIDDataRow.get("COLUMNNAME");
        		Long additionalFieldId = (Long)snmpInventoryOIDDataRow.get("ADDITIONALFIELDID");
        		Criteria cri=new Criteria(Column.getColumn("SnmpInventoryOIDData", "OID"),"-",QueryConstants.NOT_EQUAL);
        		if(tableName!=null&&columnName!=null) {
        			cri=cri.and(new Criteria(Column.getColumn("SnmpInventoryOIDData", "TABLENAME"),tableName,QueryConstants.EQUAL));
            		cri=cri.and(new Criteria(Column.getColumn("SnmpInventoryOIDData", "COLUMNNAME"),columnName,QueryConstants.EQUAL));
        		}
        		else if(additionalFieldId!=null)
        			cri=cri.and(new Criteria(Column.getColumn("SnmpInventoryOIDData", "ADDITIONALFIELDID"),additionalFieldId,QueryConstants.EQUAL));
        		// among rows for the same field, the one of the most specific inventory type wins
        		Iterator itr=snmpInventoryTypeDataDO.getRows("SnmpInventoryOIDData",cri);
        		Long maxSnmpInvTypeID=0L,newSnmpInvTypeID;
        		while(itr.hasNext()) {
        			Row row=(Row)itr.next();
        			newSnmpInvTypeID=(Long)snmpInventoryTypeDataDO.getValue("SnmpInventoryTypeData", "SNMPINVENTORYTYPEID", new Criteria(Column.getColumn("SnmpInventoryTypeData", "SNMPINVENTORYDATAID"),row.get("SNMPINVENTORYDATAID"),QueryConstants.EQUAL));
        			if(newSnmpInvTypeID>maxSnmpInvTypeID) {
        				maxSnmpInvTypeID=newSnmpInvTypeID;
        				snmpInventoryOIDDataRow=row;
        			}
        		}
        		
        		
        		String oid = (String)snmpInventoryOIDDataRow.get("OID");
        		Long dividedBy = (Long)snmpInventoryOIDDataRow.get("DIVIDEDBY");
        		Boolean isValueInHex = (Boolean)snmpInventoryOIDDataRow.get("ISVALUEINHEX");
        		String units = snmpInventoryOIDDataRow.get("UNITS")!=null?(String)snmpInventoryOIDDataRow.get("UNITS"):null;
        		if(additionalFieldId!=null) {
        			
        			Criteria additonalFieldCri= new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), additionalFieldId, QueryConstants.EQUAL);
        			Row addFieldRow = snmpInventoryTypeDataDO.getRow("ColumnAliases", additonalFieldCri);
        			columnName = (String)addFieldRow.get("API_NAME");
        			tableName=(String)addFieldRow.get("TABLENAME");
        			
        		}

        		logger.log(Level.INFO, "Table Name {0} Column Name {1}", new Object[]{tableName, columnName});
        		if(tableName != null && columnName != null) {
        			String value = null;
        			if(columnName.equals("MACADDRESS")) {
        				value = getPhysAddrOidValue(oid, target);
        			}
        			else {
        				try {
	        					
	        					value = getValueForOID(oid, target,"v1");
        					if(value != null && isValueInHex) {
        						value = hexToString(value);
        					}
        					
        					if(dividedBy != null && value!=null && !value.equals("") && !value.equals("NULL")&& !value.equals("null")) {
        						double value_double = (new Long(value)).doubleValue() / dividedBy.doubleValue();
        						value = String.valueOf((new Double(value_double)).longValue());
        					}
        				}
        				catch(Exception e) {
        					logger.log(Level.SEVERE,"Exception while fetch SNMP inventory data {0}",new Object[]{e});
        					continue;
        				}
        			}
					if((value != null) && (!value.equals("")) && (!value.equals("NULL")) && (!value.equals("null"))) {
						if(units != null && !"DRAMSIZE".equals(columnName) && !"DRAMSIZE".equals(columnName)) {
        					value = convertValue(units, value);
        				}
        				if(value != null && !value.equals("")) {
							if(columnName.equals("OSVERSION")) {
								value = alterValueForOSVersion(value);
							}
							if(snmpJsonObject.has(tableName)) {
								JSONObject available = snmpJsonObject.getJSONObject(tableName);
								available.put(columnName, value);
							} else {
								JSONObject columnValuePair = new JSONObject();
								columnValuePair.put(columnName, value);
								snmpJsonObject.put(tableName, columnValuePair);
							}
						}
        			}
					snmpInventoryTypeDataDO.deleteRows("SnmpInventoryOIDData", cri);
				}
			}

        	Criteria snmInventoryTypeDataCriteria_table = new Criteria(Column.getColumn("SnmpInventoryTypeData", "TYPE"), "Table", QueryConstants.EQUAL);
        	Iterator snmpInventoryTypeDataRows_table = snmpInventoryTypeDataDO.getRows("SnmpInventoryTypeData", snmInventoryTypeDataCriteria_table);
        	while(snmpInventoryTypeDataRows_table.hasNext()) {
        		Row snmpInventoryTypeDataRow = (Row) snmpInventoryTypeDataRows_table.next();
        		String tableName = (String)snmpInventoryTypeDataRow.get("TABLENAME");
        		String labelName = (String)snmpInventoryTypeDataRow.get("LABEL");
        		Long snmpInventoryTypeDataId = (Long) snmpInventoryTypeDataRow.get("SNMPINVENTORYDATAID");

        		if(labelName != null && labelName.equals("Interfaces")) {
        			fetchRouterInterfaceDetails(target, snmpJsonObject);
        		}

        		Criteria snmpInventoryTypeCriteria = new Criteria(Column.getColumn("SnmpInventoryOIDData", "SNMPINVENTORYDATAID"), snmpInventoryTypeDataId, QueryConstants.EQUAL);
        		Iterator snmpInventoryOIDDataRows = snmpInventoryTypeDataDO.getRows("SnmpInventoryOIDData", snmpInventoryTypeCriteria);

        		HashMap snmpInventoryOIDDataTable = new HashMap();
        		int count = 0;
        		while(snmpInventoryOIDDataRows.hasNext()) {
        			Row snmpInventoryOIDDataRow = (Row) snmpInventoryOIDDataRows.next();
        			Long snmpInventoryOIDDataId = (Long) snmpInventoryOIDDataRow.get("SNMPINVENTORYOIDDATAID");
        			String oid = (String)snmpInventoryOIDDataRow.get("OID");
        			String columnName = (String)snmpInventoryOIDDataRow.get("COLUMNNAME");
        			Long dividedBy = (Long)snmpInventoryOIDDataRow.get("DIVIDEDBY");
        			String units = (String)snmpInventoryOIDDataRow.get("UNITS");
        			Boolean isValueInHex = (Boolean)snmpInventoryOIDDataRow.get("ISVALUEINHEX");
        			Criteria snmpAllowedValuesCriteria = new Criteria(Column.getColumn("SnmpAllowedValues", "SNMPINVENTORYOIDDATAID"), snmpInventoryOIDDataId, QueryConstants.EQUAL);
        			Iterator snmpAllowedValueRows = snmpInventoryTypeDataDO.getRows("SnmpAllowedValues", snmpAllowedValuesCriteria);
        			HashMap allowedValuesMap = new HashMap();
        			while(snmpAllowedValueRows.hasNext()) {
        				Row snmpAllowedValueRow = (Row) snmpAllowedValueRows.next();
        				String deviceValue = (String)snmpAllowedValueRow.get("DEVICEVALUE");
        				String displayValue = (String)snmpAllowedValueRow.get("DISPLAYVALUE");
        				allowedValuesMap.put(deviceValue, displayValue);
        			}
        			Properties prop = new Properties();
        			prop.put("OID", oid);
        			if(columnName != null) {
        				prop.put("ColumnName", columnName);
        			}
        			if(dividedBy != null) {
        				prop.put("DividedBy", dividedBy);
        			}
        			if(isValueInHex) {
        				prop.put("IsValueInHex", "true");
        			}
        			if(units != null) {
        				prop.put("Units", units);
        			}
        			if(allowedValuesMap.size() > 0) {
        				prop.put("AllowedValues", allowedValuesMap);
        			}
        			snmpInventoryOIDDataTable.put(String.valueOf(count), prop);
        			count++;
        		}

        		SnmpOID[] oids = new SnmpOID[count];

        		for(int i = 0; i < count; i++) {
        			Properties prop = (Properties)snmpInventoryOIDDataTable.get(String.valueOf(i));
        			String oid = (String)prop.get("OID");
        			oids[i] = new SnmpOID(oid);
        		}
        		target.setSnmpOIDList(oids);
        		SnmpVarBind[][] varbinds_add = target.snmpGetAllVariableBindings();
        		if(varbinds_add != null) {
        			for(int x = 0; x < varbinds_add.length; x++) {
        				JSONObject tableJson = new JSONObject();
        				for(int y = 0; y < count; y++) {
        					SnmpVar variable = varbinds_add[x][y].getVariable();
        					if(variable != null && !variable.equals("NULL") && !variable.equals("null")) {
        						String value = variable.toString();
        						Properties prop = (Properties)snmpInventoryOIDDataTable.get(String.valueOf(y));
        						String columnName = (String)prop.get("ColumnName");
        						Long dividedBy = (Long)prop.get("DividedBy");
        						String isValueInHex = (String)prop.get("IsValueInHex");
        						if(isValueInHex != null && isValueInHex.equals("true")) {
        							value = hexToString(value);
        						}
        						if(dividedBy != null) {
        							double value_double = (new Long(value)).doubleValue() / dividedBy.doubleValue();
        							value = String.valueOf((new Double(value_double)).longValue());
        						}
        						HashMap allowedValues = (HashMap)prop.get("AllowedValues");
        						if(allowedValues != null && allowedValues.size() > 0) {
        							value = (String)allowedValues.get(value);
        						}
        						if(isLongColumn(tableName, columnName)) {         
                                    tableJson.put(columnName , Long.valueOf(value));
                                }
                                else{
                                    tableJson.put(columnName , value);
                                }
        					}
        				}
        				snmpJsonObject.accumulate(tableName, tableJson);
				}
			}
		}
	}
		Long switchComponentTypeId = AssetUtil.getInstance().getComponentTypeId("Switch",true);
		ArrayList<Long> switchChilds=CustomModuleUtil.getChildModules(switchComponentTypeId); 
		if(switchComponentTypeId.equals(componentTypeId) || switchChilds.contains(componentTypeId)) {
        	getSwitchPorts(target,snmpJsonObject);
        }
        Long printerComponentTypeId = AssetUtil.getInstance().getComponentTypeId("Printer",true);
        ArrayList<Long> printerChilds=CustomModuleUtil.getChildModules(printerComponentTypeId); 
        if(printerComponentTypeId.equals(componentTypeId) || printerChilds.contains(componentTypeId)) {
        	getPrinterDetails(target,snmpJsonObject);
        }
        getNetworkDetails(target, snmpJsonObject, wsName);
        return snmpJsonObject;
	}

    private String convertValue(String unit, String value) {

        double toReturn = 0;
        DecimalFormat newFormat = new DecimalFormat("#.##");
        if ("Byte".equals(unit)) {
            toReturn = Long.valueOf(value).longValue() / (1024.0 * 1024 * 1024);
        } else if ("KB".equals(unit))
        {
        	toReturn = Long.valueOf(value).longValue() / (1024.0 * 1024);
        } else if ("MB".equals(unit) || "GB".equals(unit)) {
            toReturn = Long.valueOf(value).longValue() / (1024.0);
        } else {
            return value;
        }

        return (String.valueOf((long) toReturn));
    }

    private boolean isLongColumn(String tableName, String columnName) throws Exception {

        if (tableName != null && columnName != null) {
            TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
            ColumnDefinition colDef = tabDef.getColumnDefinitionByName(columnName);
            String dataType = colDef.getDataType();

            if (dataType.equals("BIGINT")) {
                return true;
            }
        }
        return false;
    }

    public static String hexToString(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        int j = 0;
        for (int i = 0; i < hexString.length(); i += 2) {
            bytes[j++] = Byte.parseByte(hexString.substring(i, i + 2), 16);
        }
        return new String(bytes);
    }

    private String alterValueForOSVersion(String osversion) {
        if (osversion != null) {
            int index = osversion.indexOf("$");
            if (index != -1) {
                int length = osversion.length();
                osversion = osversion.substring(index + 1, length);
                logger.log(Level.INFO, "index {0}, length {1}, osversion222 {2}", new Object[]{Integer.valueOf(index), Integer.valueOf(length), osversion});
                if (osversion.indexOf("$") != -1) {
                    length = osversion.length();
                    osversion = osversion.substring(0, length - 1);
                    logger.log(Level.INFO, "osversion333 {0}", new Object[]{osversion});
                }
            }
        }
        return osversion;
    }
    
    private Long getSnmpInventoryTypeId(String inventoryType) throws Exception {
        Long snmpInventoryTypeId = null;
        if(inventoryType != null) {
            Criteria criteria = new Criteria(Column.getColumn("SnmpInventoryType", "INVENTORYTYPE"), inventoryType, QueryConstants.EQUAL);
            DataObject snmpInventoryTypeDO = DataAccessUtil.getInstance().get("SnmpInventoryType", criteria);
            if(snmpInventoryTypeDO.containsTable("SnmpInventoryType")) {
                Row snmpInventoryTypeRow = snmpInventoryTypeDO.getFirstRow("SnmpInventoryType");
                snmpInventoryTypeId = (Long)snmpInventoryTypeRow.get("SNMPINVENTORYTYPEID");
            }
        }
        return snmpInventoryTypeId;
    }
    
    private Long getSnmpInventoryTypeId(Long componentTypeId, Long vendorId) throws Exception {
        Row snmpInventoryTypeRow = null;
        Long snmpInventoryTypeId = null;
        Criteria snmpInventoryTypeCriteria = new Criteria(Column.getColumn("SnmpInventoryType", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL);
        if(vendorId != null) {
            snmpInventoryTypeCriteria = snmpInventoryTypeCriteria.and(new Criteria(Column.getColumn("SnmpInventoryType", "VENDORID"), vendorId, QueryConstants.EQUAL));
        }
        DataObject snmpInventoryTypeDO = DataAccessUtil.getInstance().get("SnmpInventoryType", snmpInventoryTypeCriteria);
        if(!snmpInventoryTypeDO.containsTable("SnmpInventoryType")) {
            snmpInventoryTypeCriteria = new Criteria(Column.getColumn("SnmpInventoryType", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL);
            snmpInventoryTypeDO = DataAccessUtil.getInstance().get("SnmpInventoryType", snmpInventoryTypeCriteria);
        }
        if(snmpInventoryTypeDO.containsTable("SnmpInventoryType")) {
            snmpInventoryTypeRow = snmpInventoryTypeDO.getFirstRow("SnmpInventoryType");
        }
        if(snmpInventoryTypeRow != null) {
            snmpInventoryTypeId = (Long)snmpInventoryTypeRow.get("SNMPINVENTORYTYPEID");
        }
        return snmpInventoryTypeId;
    }

    private DataObject fetchSnmpInventoryTypeData(Long snmpInventoryTypeId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SnmpInventoryTypeHierarchy"));

        String[] base = {"PARENTSNMPINVENTORYTYPEID"};
        String[] ref = {"SNMPINVENTORYTYPEID"};
        Join j = new Join("SnmpInventoryTypeHierarchy", "SnmpInventoryTypeData", base, ref, Join.LEFT_JOIN);
        sq.addJoin(j);
        String[] snmpInventoryOIDDataId= {"SNMPINVENTORYDATAID"};
        Join snmpInventoryOIDDataJoin = new Join("SnmpInventoryTypeData", "SnmpInventoryOIDData", snmpInventoryOIDDataId, snmpInventoryOIDDataId, Join.LEFT_JOIN);
        sq.addJoin(snmpInventoryOIDDataJoin);
        String[] snmpInventoryOIDId = {"SNMPINVENTORYOIDDATAID"};
        Join snmpInventoryOIDJoin = new Join("SnmpInventoryOIDData", "SnmpAllowedValues", snmpInventoryOIDId, snmpInventoryOIDId, Join.LEFT_JOIN);
        sq.addJoin(snmpInventoryOIDJoin);
        Join columnAliasesJoin=new Join("SnmpInventoryOIDData","ColumnAliases",new String[]{"ADDITIONALFIELDID"},new String[]{"COLUMNALIASESID"},Join.LEFT_JOIN);
        sq.addJoin(columnAliasesJoin);
        Criteria criteria = new Criteria(new Column("SnmpInventoryTypeHierarchy","SNMPINVENTORYTYPEID"), snmpInventoryTypeId, QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("SnmpInventoryTypeHierarchy","*"));
        sq.addSelectColumn(Column.getColumn("SnmpInventoryTypeData","*"));
        sq.addSelectColumn(Column.getColumn("SnmpInventoryOIDData","*"));
        sq.addSelectColumn(Column.getColumn("SnmpAllowedValues","*"));
        sq.addSelectColumn(Column.getColumn("ColumnAliases","*"));
        DataObject snmpInventoryTypeDataDO=DataAccessUtil.getInstance().get(sq);
        return snmpInventoryTypeDataDO;
    }
    
    public String getInterfaceAdminStatus(String adminStatusId) throws Exception {
        Hashtable adminStatusHash = new Hashtable();
        adminStatusHash.put("1", "up");
        adminStatusHash.put("2", "down");
        adminStatusHash.put("3", "testing");

        String adminStatus = (String) adminStatusHash.get(adminStatusId);
        return adminStatus;
    }
    
    public String getInterfaceOperStatus(String operStatusId) throws Exception {
        Hashtable operStatusHash = new Hashtable();
        operStatusHash.put("1", "up");
        operStatusHash.put("2", "down");
        operStatusHash.put("3", "testing");
        operStatusHash.put("4", "unknown");
        operStatusHash.put("5", "dormant");
        operStatusHash.put("6", "notPresent");
        operStatusHash.put("7", "lowerLayerDown");

        String operStatus = (String) operStatusHash.get(operStatusId);
        return operStatus;
    }
    
    public String getInterfaceType(String typeId) throws Exception {
        Hashtable typeHash = new Hashtable();
        typeHash.put("1", "other");
        typeHash.put("2", "regular1822");
        typeHash.put("3", "hdh1822");
        typeHash.put("4", "ddnX25");
        typeHash.put("5", "rfc877x25");
        typeHash.put("6", "ethernetCsmacd");
        typeHash.put("7", "iso88023Csmacd");
        typeHash.put("8", "iso88024TokenBus");
        typeHash.put("9", "iso88025TokenRing");
        typeHash.put("10", "iso88026Man");
        typeHash.put("11", "starLan");
        typeHash.put("12", "proteon10Mbit");
        typeHash.put("13", "proteon80Mbit");
        typeHash.put("14", "hyperchannel");
        typeHash.put("15", "fddi");
        typeHash.put("16", "lapb");
        typeHash.put("17", "sdlc");
        typeHash.put("18", "ds1");
        typeHash.put("19", "e1");
        typeHash.put("20", "basicISDN");
        typeHash.put("21", "primaryISDN");
        typeHash.put("22", "propPointToPointSerial");
        typeHash.put("23", "ppp");
        typeHash.put("24", "softwareLoopback");
        typeHash.put("25", "eon");
        typeHash.put("26", "ethernet3Mbit");
        typeHash.put("27", "nsip");
        typeHash.put("28", "slip");
        typeHash.put("29", "ultra");
        typeHash.put("30", "ds3");
        typeHash.put("31", "sip");
        typeHash.put("32", "frameRelay");
        typeHash.put("33", "rs232");
        typeHash.put("34", "para");
        typeHash.put("35", "arcnet");
        typeHash.put("36", "arcnetPlus");
        typeHash.put("37", "atm");
        typeHash.put("38", "miox25");
        typeHash.put("39", "sonet");
        typeHash.put("40", "x25ple");
        typeHash.put("41", "iso88022llc");
        typeHash.put("42", "localTalk");
        typeHash.put("43", "smdsDxi");
        typeHash.put("44", "frameRelayService");
        typeHash.put("45", "v35");
        typeHash.put("46", "hssi");
        typeHash.put("47", "hippi");
        typeHash.put("48", "modem");
        typeHash.put("49", "aal5");
        typeHash.put("50", "sonetPath");
        typeHash.put("51", "sonetVT");
        typeHash.put("52", "smdsIcip");
        typeHash.put("53", "propVirtual");
        typeHash.put("54", "propMultiplexor");
        typeHash.put("55", "ieee80212");
        typeHash.put("56", "fibreChannel");
        typeHash.put("57", "hippiInterface");
        typeHash.put("58", "frameRelayInterconnect");
        typeHash.put("59", "aflane8023");
        typeHash.put("60", "aflane8025");
        typeHash.put("61", "cctEmul");
        typeHash.put("62", "fastEther");
        typeHash.put("63", "isdn");
        typeHash.put("64", "v11");
        typeHash.put("65", "v36");
        typeHash.put("66", "g703at64k");
        typeHash.put("67", "g703at2mb");
        typeHash.put("68", "qllc");
        typeHash.put("69", "fastEtherFX");
        typeHash.put("70", "channel");
        typeHash.put("71", "ieee80211");
        typeHash.put("72", "ibm370parChan");
        typeHash.put("73", "escon");
        typeHash.put("74", "dlsw");
        typeHash.put("75", "isdns");
        typeHash.put("76", "isdnu");
        typeHash.put("77", "lapd");
        typeHash.put("78", "ipSwitch");
        typeHash.put("79", "rsrb");
        typeHash.put("80", "atmLogical");
        typeHash.put("81", "ds0");
        typeHash.put("82", "ds0Bundle");
        typeHash.put("83", "bsc");
        typeHash.put("84", "async");
        typeHash.put("85", "cnr");
        typeHash.put("86", "iso88025Dtr");
        typeHash.put("87", "eplrs");
        typeHash.put("88", "arap");
        typeHash.put("89", "propCnls");
        typeHash.put("90", "hostPad");
        typeHash.put("91", "termPad");
        typeHash.put("92", "frameRelayMPI");
        typeHash.put("93", "x213");
        typeHash.put("94", "adsl");
        typeHash.put("95", "radsl");
        typeHash.put("96", "sdsl");
        typeHash.put("97", "vdsl");
        typeHash.put("98", "iso88025CRFPInt");
        typeHash.put("99", "myrinet");
        typeHash.put("100", "voiceEM");
        typeHash.put("101", "voiceFXO");
        typeHash.put("102", "voiceFXS");
        typeHash.put("103", "voiceEncap");
        typeHash.put("104", "voiceOverIp");
        typeHash.put("105", "atmDxi");
        typeHash.put("106", "atmFuni");
        typeHash.put("107", "atmIma ");
        typeHash.put("108", "pppMultilinkBundle");
        typeHash.put("109", "ipOverCdlc ");
        typeHash.put("110", "ipOverClaw ");
        typeHash.put("111", "stackToStack ");
        typeHash.put("112", "virtualIpAddress ");
        typeHash.put("113", "mpc ");
        typeHash.put("114", "ipOverAtm ");
        typeHash.put("115", "iso88025Fiber ");
        typeHash.put("116", "tdlc ");
        typeHash.put("117", "gigabitEthernet ");
        typeHash.put("118", "hdlc ");
        typeHash.put("119", "lapf ");
        typeHash.put("120", "v37 ");
        typeHash.put("121", "x25mlp ");
        typeHash.put("122", "x25huntGroup ");
        typeHash.put("123", "trasnpHdlc ");
        typeHash.put("124", "interleave ");
        typeHash.put("125", "fast ");
        typeHash.put("126", "ip ");
        typeHash.put("127", "docsCableMaclayer ");
        typeHash.put("128", "docsCableDownstream ");
        typeHash.put("129", "docsCableUpstream ");
        typeHash.put("130", "a12MppSwitch ");
        typeHash.put("131", "tunnel ");
        typeHash.put("132", "coffee ");
        typeHash.put("133", "ces ");
        typeHash.put("134", "atmSubInterface ");
        typeHash.put("135", "l2vlan ");
        typeHash.put("136", "l3ipvlan ");
        typeHash.put("137", "l3ipxvlan ");
        typeHash.put("138", "digitalPowerline ");
        typeHash.put("139", "mediaMailOverIp ");
        typeHash.put("140", "dtm ");
        typeHash.put("141", "dcn ");
        typeHash.put("142", "ipForward ");
        typeHash.put("143", "msdsl ");
        typeHash.put("144", "ieee1394 ");
        typeHash.put("145", "if-gsn ");
        typeHash.put("146", "dvbRccMacLayer ");
        typeHash.put("147", "dvbRccDownstream ");
        typeHash.put("148", "dvbRccUpstream ");
        typeHash.put("149", "atmVirtual ");
        typeHash.put("150", "mplsTunnel ");
        typeHash.put("151", "srp ");
        typeHash.put("152", "voiceOverAtm ");
        typeHash.put("153", "voiceOverFrameRelay ");
        typeHash.put("154", "idsl ");
        typeHash.put("155", "compositeLink ");
        typeHash.put("156", "ss7SigLink ");
        typeHash.put("157", "propWirelessP2P ");
        typeHash.put("158", "frForward ");
        typeHash.put("159", "rfc1483 ");
        typeHash.put("160", "usb ");
        typeHash.put("161", "ieee8023adLag ");
        typeHash.put("162", "bgppolicyaccounting ");
        typeHash.put("163", "frf16MfrBundle ");
        typeHash.put("164", "h323Gatekeeper ");
        typeHash.put("165", "h323Proxy ");
        typeHash.put("166", "mpls ");
        typeHash.put("167", "mfSigLink ");
        typeHash.put("168", "hdsl2 ");
        typeHash.put("169", "shdsl ");
        typeHash.put("170", "ds1FDL ");
        typeHash.put("171", "pos ");
        typeHash.put("172", "dvbAsiIn ");
        typeHash.put("173", "dvbAsiOut ");
        typeHash.put("174", "plc ");
        typeHash.put("175", "nfas ");
        typeHash.put("176", "tr008 ");
        typeHash.put("177", "gr303RDT ");
        typeHash.put("178", "gr303IDT ");
        typeHash.put("179", "isup ");
        typeHash.put("180", "propDocsWirelessMaclayer ");
        typeHash.put("181", "propDocsWirelessDownstream ");
        typeHash.put("182", "propDocsWirelessUpstream ");
        typeHash.put("183", "hiperlan2 ");
        typeHash.put("184", "propBWAp2Mp ");
        typeHash.put("185", "sonetOverheadChannel ");
        typeHash.put("186", "digitalWrapperOverheadChannel ");
        typeHash.put("187", "aal2 ");
        typeHash.put("188", "radioMAC ");
        typeHash.put("189", "atmRadio ");
        typeHash.put("190", "imt ");
        typeHash.put("191", "mvl ");
        typeHash.put("192", "reachDSL ");
        typeHash.put("193", "frDlciEndPt ");
        typeHash.put("194", "atmVciEndPt ");
        typeHash.put("195", "opticalChannel ");
        typeHash.put("196", "opticalTransport ");
        typeHash.put("197", "propAtm ");
        typeHash.put("198", "voiceOverCable ");
        typeHash.put("199", "infiniband ");
        typeHash.put("200", "teLink ");
        typeHash.put("201", "q2931 ");
        typeHash.put("202", "virtualTg ");
        typeHash.put("203", "sipTg ");
        typeHash.put("204", "sipSig ");
        typeHash.put("205", "docsCableUpstreamChannel ");
        typeHash.put("206", "econet ");
        typeHash.put("207", "pon155 ");
        typeHash.put("208", "pon622 ");
        typeHash.put("209", "bridge ");
        typeHash.put("210", "linegroup ");
        typeHash.put("211", "voiceEMFGD ");
        typeHash.put("212", "voiceFGDEANA ");
        typeHash.put("213", "voiceDID ");
        typeHash.put("214", "mpegTransport ");
        typeHash.put("215", "sixToFour ");
        typeHash.put("216", "gtp ");
        typeHash.put("217", "pdnEtherLoop1 ");
        typeHash.put("218", "pdnEtherLoop2 ");
        typeHash.put("219", "opticalChannelGroup ");
        typeHash.put("220", "homepna ");
        typeHash.put("221", "gfp ");
        typeHash.put("222", "ciscoISLvlan ");
        typeHash.put("223", "actelisMetaLOOP ");
        typeHash.put("224", "fcipLink ");
        typeHash.put("225", "rpr ");
        typeHash.put("226", "qam ");
        typeHash.put("227", "lmp ");
        typeHash.put("228", "cblVectaStar ");
        typeHash.put("229", "docsCableMCmtsDownstream ");
        typeHash.put("230", "adsl2 ");
        typeHash.put("231", "macSecControlledIF ");
        typeHash.put("232", "macSecUncontrolledIF ");
        typeHash.put("233", "aviciOpticalEther ");
        typeHash.put("234", "atmbond ");
        typeHash.put("235", "voiceFGDOS ");
        typeHash.put("236", "mocaVersion1 ");
        typeHash.put("237", "ieee80216WMAN ");
        typeHash.put("238", "adsl2plus ");
        typeHash.put("239", "dvbRcsMacLayer ");
        typeHash.put("240", "dvbTdm ");
        typeHash.put("241", "dvbRcsTdma ");

        String type = (String) typeHash.get(typeId);
        return type;
    }
    
    private String getPhysAddrOidValue(String oid, SnmpTarget target) throws ServiceDeskException {
        String value = null;
        try {
        	if(oid != null && target != null) {
        		SnmpOID[] snmpoidList = new SnmpOID[1];
        		snmpoidList[0] = new SnmpOID(oid);
				if(successfulSnmpVersion != -1) {
					target.setSnmpVersion(successfulSnmpVersion);
                }

                SnmpVar[] snmpvar = target.snmpGetList(snmpoidList);
            
                if(snmpvar==null) {
                    String errorMSG = target.getErrorString();
                    ServiceDeskException sde = new ServiceDeskException(errorMSG);
                    throw sde;
                }
                
 				byte[] byteValue = snmpvar[0].toBytes();
			
				for(int i=0; i<byteValue.length; i++) {
					
				}		
		        byte[] Hexhars={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'}; 
		        StringBuilder s = new StringBuilder(2 * byteValue.length); 
		     	int length  = byteValue.length;  
		        for (int i = 0; i < byteValue.length; i++) 
		        { 
		            int v = byteValue[i] & 0xFF; 
		            s.append((char)Hexhars[v >> 4]); 
		            s.append((char)Hexhars[v & 15]); 
		            if(i != length-1)
		            {
		            	 s.append('-');
		            }
		        } 
		        value = s.toString();
			}
        }catch(Exception e) {
        	logger.log(Level.SEVERE, "Exception while get Physical address OID value {0}", new Object[]{e});
        }
        return value;
	}
    
    private void fetchRouterInterfaceDetails(SnmpTarget target, JSONObject snmpJson) throws Exception {
		try {
				SnmpOID[] oid_ipAddr = new SnmpOID[3];
				oid_ipAddr[0] = new SnmpOID(".1.3.6.1.2.1.4.20.1.2");
				oid_ipAddr[1] = new SnmpOID(".1.3.6.1.2.1.4.20.1.1");
				oid_ipAddr[2] = new SnmpOID(".1.3.6.1.2.1.4.20.1.3");
				
				
				if(successfulSnmpVersion != -1) {
					target.setSnmpVersion(successfulSnmpVersion);
                }
                
				target.setSnmpOIDList(oid_ipAddr);
				SnmpVarBind[][] varbinds_add = target.snmpGetAllVariableBindings();
				Hashtable ipAddrTable = new Hashtable();
				if( varbinds_add != null )
				{
					for(int i=0;i<varbinds_add.length;i++)
                    {
						Hashtable ht = new  Hashtable();
						String address = null;
						String index = null;
						SnmpVar variable = varbinds_add[i][0].getVariable();
						if(variable != null && !variable.equals("NULL") && !variable.equals("null")) 
						{
							index = variable.toString();
						}
						
						variable = varbinds_add[i][1].getVariable();
						if(variable != null && !variable.equals("NULL") && !variable.equals("null")) 
						{
							address = variable.toString();
							ht.put("address",address);
						}
						
						variable = varbinds_add[i][2].getVariable();
						if(variable != null && !variable.equals("NULL") && !variable.equals("null")) 
						{
							address = variable.toString();
							ht.put("netmask",address);
						}
						
						ipAddrTable.put(index, ht);
					}
					
				}

				SnmpOID[] oid_ifTable = new SnmpOID[7];
				oid_ifTable[0] = new SnmpOID(".1.3.6.1.2.1.2.2.1.1");
				oid_ifTable[1] = new SnmpOID(".1.3.6.1.2.1.2.2.1.2");
				oid_ifTable[2] = new SnmpOID(".1.3.6.1.2.1.2.2.1.3");
				oid_ifTable[3] = new SnmpOID(".1.3.6.1.2.1.2.2.1.5");
				oid_ifTable[4] = new SnmpOID(".1.3.6.1.2.1.2.2.1.6");
				oid_ifTable[5] = new SnmpOID(".1.3.6.1.2.1.2.2.1.7");
				oid_ifTable[6] = new SnmpOID(".1.3.6.1.2.1.2.2.1.8");

				target.setSnmpOIDList(oid_ifTable);
				varbinds_add = target.snmpGetAllVariableBindings();
			

	
				if( varbinds_add != null )
				{
					JSONArray netArray = new JSONArray();
					for(int i=0;i<varbinds_add.length;i++)
		            {
						JSONObject netObj = new JSONObject();
						String address = null;
						String index = null;
						SnmpVar variable = varbinds_add[i][0].getVariable();
						if(variable != null && !variable.equals("NULL") && !variable.equals("null")) 
						{
							index = variable.toString();
							Hashtable ht = (Hashtable)ipAddrTable.get(index);
							if(ht!=null)
							{
								String add = (String)ht.get("address");
								String netmask = (String)ht.get("netmask");
								netObj.put("ADDRESS",add);
								netObj.put("NETMASK",netmask);
							}
							netObj.put("IFINDEX",index);
						}
						
						
						variable = varbinds_add[i][1].getVariable();
						if(variable != null && !variable.equals("NULL") && !variable.equals("null")) 
						{
							address = variable.toString();
							netObj.put("IFDESCR",address);
						}
						
						variable = varbinds_add[i][2].getVariable();
						if(variable != null && !variable.equals("NULL") && !variable.equals("null")) 
						{
							address = variable.toString();
							address = NetworkEntitiesAuditUtil.getInstance().getInterfaceType(address);
							netObj.put("IFTYPE",address);
						}
						
						variable = varbinds_add[i][3].getVariable();
						if(variable != null && !variable.equals("NULL") && !variable.equals("null")) 
						{
							address = variable.toString();
							if(address !=null) 
							{
								double value_double = (new Long(address)).doubleValue() / (1024*1024);
								address = String.valueOf((new Double(value_double)).longValue());
								netObj.put("IFSPEED",address);
							}
						}
						
						variable = varbinds_add[i][4].getVariable();
						if(variable != null && !variable.equals("NULL") && !variable.equals("null")) 
						{
							address = getStringFromHex(variable);
							netObj.put("IFPHYADDR",address);
						}
						
						variable = varbinds_add[i][5].getVariable();
						if(variable != null && !variable.equals("NULL") && !variable.equals("null")) 
						{
							address = variable.toString();
							String adminStatus = NetworkEntitiesAuditUtil.getInstance().getInterfaceAdminStatus(address);
							netObj.put("IFADMINSTATUS",adminStatus);
						}
						
						variable = varbinds_add[i][6].getVariable();
						if(variable != null && !variable.equals("NULL") && !variable.equals("null")) 
						{
							address = variable.toString();
							String operStatus = NetworkEntitiesAuditUtil.getInstance().getInterfaceOperStatus(address);
							netObj.put("IFOPERSTATUS",operStatus);
						}
						
						
						netArray.put(netObj);
					}
					if(null!=netArray && !netArray.isEmpty())
						snmpJson.put("NetworkDeviceInterfaces", netArray);
				}
			}catch(Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching interfaces for router. {0}", new Object[]{e});
        }
	}
    
    /**
     * Retrieves the ip address, netmask and mac address of a network device and adds them to the scan json.
     * @param target
     * @param snmpJson
     * @param wsName
     */
    protected void getNetworkDetails(SnmpTarget target, JSONObject snmpJson, String wsName) 
    {
    	try 
    	{
			String validIndex = "-1", invalidIndex;
    		boolean networkInfoAdded = false;
    		Boolean isMachineIPRequired = true;
    		invalidIndex = "-1";
    		JSONObject curNet=new JSONObject();
            if(snmpJson.has("NetworkInfo"))
            {
            	curNet=snmpJson.optJSONObject("NetworkInfo");
            	if(curNet.has("IPADDRESS"))
            	{
            		String ipaddress = curNet.optString("IPADDRESS");
            		if(ipaddress != null && ScanUtil.getInstance().isValidIp(ipaddress))
            		{
            			isMachineIPRequired = false;
            		}
            	}
            	
            }
            if(isMachineIPRequired && wsName != null)
            {
            	if(ScanUtil.getInstance().isValidIp(wsName))
            	{
                	curNet.put("IPADDRESS", wsName);
                	snmpJson.put("NetworkInfo",curNet);
                	networkInfoAdded = true;
            	}
            	else
            	{
                	InetAddress addr = InetAddress.getByName(wsName);
                	String address = addr.getHostAddress();
                	if(ScanUtil.getInstance().isValidIp(address))
                	{
                    	curNet.put("IPADDRESS", address);
                    	snmpJson.put("NetworkInfo",curNet);
                    	networkInfoAdded = true;
                	}
            	}
            }
			SnmpOID[] oid_ipAddr = new SnmpOID[3];
			oid_ipAddr[0] = new SnmpOID(".1.3.6.1.2.1.4.20.1.2");
			oid_ipAddr[1] = new SnmpOID(".1.3.6.1.2.1.4.20.1.1");
			oid_ipAddr[2] = new SnmpOID(".1.3.6.1.2.1.4.20.1.3");
			if(successfulSnmpVersion != -1) {
				target.setSnmpVersion(successfulSnmpVersion);
            }
            
			target.setSnmpOIDList(oid_ipAddr);
			SnmpVarBind[][] varbinds_add = target.snmpGetAllVariableBindings();
			Hashtable ipAddrTable = new Hashtable();
			if( varbinds_add != null )
			{
				for(int i=0;i<varbinds_add.length;i++)
                {
					Hashtable ht = new  Hashtable();
					String address = null;
					String index = null;
					SnmpVar variable = varbinds_add[i][0].getVariable();
					if(variable != null && !variable.equals("NULL") && !variable.equals("null")) 
					{
						index = variable.toString();
					}
					
					variable = varbinds_add[i][1].getVariable();
					if(variable != null && !variable.equals("NULL") && !variable.equals("null")) 
					{
						address = variable.toString();
						ht.put("address",address);
					}
					
					variable = varbinds_add[i][2].getVariable();
					if(variable != null && !variable.equals("NULL") && !variable.equals("null")) 
					{
						address = variable.toString();
						ht.put("netmask",address);
					}
					
					if(address !=null && !address.equals("127.0.0.1"))
					{
						ipAddrTable.put(index, ht);
						validIndex = index;
					}
					else
					{
						invalidIndex = index;
					}
				}
				
			}

			SnmpOID[] oid_ifTable = new SnmpOID[2];
			oid_ifTable[0] = new SnmpOID(".1.3.6.1.2.1.2.2.1.1");
			oid_ifTable[1] = new SnmpOID(".1.3.6.1.2.1.2.2.1.6");

			target.setSnmpOIDList(oid_ifTable);
			varbinds_add = target.snmpGetAllVariableBindings();
		

			if( varbinds_add != null )
			{
				
				for(int i=0;i<varbinds_add.length;i++)
	            {
					JSONObject netInfo=null;
					String address = null,index=null;
					boolean indexAvailable = false,networkInfoupdate=false;
					SnmpVar variable = varbinds_add[i][0].getVariable();
					if(variable != null && !variable.equals("NULL") && !variable.equals("null")) 
					{
						index = variable.toString();
						if(snmpJson.has("NetworkInfo")) {
			            	netInfo=snmpJson.getJSONObject("NetworkInfo");
			            	networkInfoupdate = true;
			            }
			            else {
			            	netInfo=new JSONObject();
			            }
						Hashtable ht = (Hashtable)ipAddrTable.get(index);
						if(ht!=null && !index.equals(invalidIndex)) {
							
							indexAvailable = true;
							String add = (String)ht.get("address");
							String netmask = (String)ht.get("netmask");
							logger.log(Level.INFO, "IP Address obtained {0}",new Object[]{SecurityUtil.getInstance().getMaskedContent(add)});
							JSONObject res = snmpJson.getJSONObject("Resources");
							if(networkInfoupdate) {
								String previousIP = netInfo.optString("IPADDRESS");
								if(previousIP != null && !"".equals(previousIP) && ScanUtil.getInstance().isValidIp(previousIP.split(",")[0]))
								{
									if(add.equals(previousIP))
									{
										validIndex = index;
									}
									netInfo.put("IPADDRESS",previousIP);
									res.put("IPADDRESSES", previousIP);
								}
								else
								{
									validIndex = index;
									netInfo.put("IPADDRESS",add);
									res.put("IPADDRESSES", add);
								}
							}
							else {
								validIndex = index;
								netInfo.put("IPADDRESS",add);
								res.put("IPADDRESSES", add);
							}
							netInfo.put("IPNETMASK",netmask);
						}
					}
					if(indexAvailable) {
						String macIndex = varbinds_add[i][0].getVariable().toString();
						variable = varbinds_add[i][1].getVariable();

						if(macIndex.equals(validIndex) && variable != null && !variable.equals("NULL") && !variable.equals("null")) 
						{
							address = getStringFromHex(variable);
							logger.log(Level.INFO, "Mac Address obtained {0}",new Object[]{SecurityUtil.getInstance().getMaskedContent(address)});
							String mac = netInfo.optString("MACADDRESS");
							if (mac == null || "".equals(mac.trim()) || "-".equals(mac.trim())) {
								netInfo.put("MACADDRESS", address);
							}
						}
						snmpJson.put("NetworkInfo",netInfo);
					}
					
				}
			}
		}catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching interfaces for router. {0}", new Object[]{e});
		}
	}

	private String getStringFromHex(SnmpVar variable) throws Exception {
		byte[] byteValue = variable.toBytes();
		byte[] Hexhars={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'}; 
		StringBuilder s = new StringBuilder(2 * byteValue.length); 
		int length  = byteValue.length;  
		for (int i = 0; i < byteValue.length; i++) 
		{ 
			int v = byteValue[i] & 0xFF; 
			s.append((char)Hexhars[v >> 4]); 
			s.append((char)Hexhars[v & 15]); 
			if(i != length-1)
			{
				 s.append('-');
			}
		} 
		String value = s.toString();
		return value;
	}
}
