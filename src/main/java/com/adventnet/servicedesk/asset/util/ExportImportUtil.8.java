package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.ScanDataAPIHandler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class ExportImportUtil {
	private static Logger logger;
	
public JSONObject getRemoteSites(int tryCount, JSONObject paramMap) throws Exception {
        HttpURLConnection connection = null;
        String message = null;
        BufferedReader bstream = null;
        Boolean isPkix = false;
        JSONObject result = new JSONObject();
        try {
            Properties serverProps = getServerProps(true);
            serverProps.remove("SiteName");
            connection = getHttpConnection(serverProps, "GetSites", null, "false");
            connection.setRequestMethod("POST");
            message = connection.getResponseMessage();
            int resp = connection.getResponseCode();
            logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
            result.put("status", resp);
            if (resp != 200) {
                sendErrorMessage(connection, message, resp);
            }
            connection.getHeaderField("SiteList");
            bstream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            JSONObject jobj = new JSONObject(bstream.readLine());
            if (jobj != null && !jobj.isEmpty()) {
                result.put("sites", (Object) jobj);
            }
            return result;
        } catch (Exception e) {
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
            if (serverProtocol != null && serverProtocol.equals("https") && secure != null && secure.equals("true")) {
                if (!PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")) {
                    logger.log(Level.INFO, "Exception - Going to add trust");
                    PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxyEnabled, "DistributedAssetScan", serverName, Integer.parseInt(serverPort), true, paramMap);
                } else {
                    logger.log(Level.INFO, "Exception - Going to update trust");
                    PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxyEnabled, "DistributedAssetScan", serverName, Integer.parseInt(serverPort), false, paramMap);
                }
                return this.getRemoteSites(2, paramMap);
            }
        }
        return result;
    }

	public Long testConnection(HttpServletRequest request){
        JSONObject hStatus = new JSONObject();
		Long status_code = null;
		try {
			HttpURLConnection connection = null;
			JSONObject paramMap = new JSONObject();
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
				
			if(apiKey != null && !apiKey.equals("") && !apiKey.equals("false")){serverProps.put("apiKey",SecurityUtil.getInstance().decryptDataWithRSA(apiKey));}
			else{
				Properties Props = getServerProps(false);
				String apiKeyFromDB = (String) Props.get("apiKey");
				if(apiKeyFromDB == null || apiKeyFromDB.equals("")){logger.log(Level.SEVERE, "Api key not found");throw new Exception("Api key not found");}
				else{serverProps.put("apiKey",apiKeyFromDB);}				
			}
			
			if(secureConnection != null && secureConnection.equals("true")){serverProps.put("secureConnection","true");}
			
			if(isProxy != null && isProxy.equals("true")){
				try{
					Criteria criteria = new Criteria(new Column("NetworkProxyDetails", "HOST"), null, 1);
					DataObject proxySettingDO = DataAccessUtil.getInstance().get("NetworkProxyDetails", criteria);
					Row proxySettingRow = proxySettingDO.getFirstRow("NetworkProxyDetails");
					String proxyServerName = (String) proxySettingRow.get("HOST");
					String proxyServerPort = (String) proxySettingRow.get("PORT");
					String proxyUserName = (String) proxySettingRow.get("USERNAME");
					String proxyPassword = (String) proxySettingRow.get("PASSWORD");
					if(proxyServerName != null && !proxyServerName.equals("") && proxyServerPort != null && !proxyServerPort.equals("")){serverProps.put("IsProxyEnabled","true");}
				}catch(Exception e){logger.log(Level.SEVERE, "Exception : proxy server need to configured");status_code = 911L;return status_code;}
			}
			else{serverProps.put("IsProxyEnabled","false");}
            if("https".equals(serverProtocol)){
                hStatus = PKIXPathUtil.getInstance().getHandshakeStatus(isProxy, serverName, Integer.parseInt(serverPort));
                logger.log(Level.INFO, "Test Connection Handshake statue: {0}", new Object[]{hStatus});
                if (hStatus!=null && hStatus.has("status") && hStatus.getString("status")!=null && "success".equals(hStatus.getString("status"))) {
                    status_code = 200L;
                }else{
                    if (!hStatus.has("code") || hStatus.optLong("code")==0) {
                        status_code = 5000L;
                        return status_code;
                    }
                    status_code = hStatus.optLong("code");
                    if (secureConnection==null || !"true".equals(secureConnection) || 4001!=status_code.longValue()) {
                        return status_code;
                    }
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
            if ("true".equals(isHandshake) && "https".equals(serverProtocol) && PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScanHandshake")) {
                logger.log(Level.INFO, "Going to undo trust-h");
                PKIXPathUtil.getInstance().removeCustomTrustStore("DistributedAssetScanHandshake", null, paramMap);
            }
		}catch(Exception e){logger.log(Level.SEVERE, "EXCEPTION DURING TEST CONNECTION");e.printStackTrace();}
		return status_code;
	}

     
     public JSONObject getSNMPCentralSyncData() throws Exception{
        HttpURLConnection connection = null;
		String message = null;
		BufferedReader bstream = null;
		try {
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
			JSONObject jobj = new JSONObject(bstream.readLine());
            return jobj;
		} catch (Exception e) {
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

    private Row getRowFromScannedDO(String tableName,Object wsId,DataObject xmlDO) throws Exception{
       	return xmlDO.getRow(tableName, new Criteria(Column.getColumn(tableName, "WORKSTATIONID"), wsId, 0));
    }

    private Iterator getRowsFromScannedDO(String tableName, Object wsId, DataObject xmlDO) throws Exception{
        return xmlDO.getRows(tableName, new Criteria(Column.getColumn(tableName, "WORKSTATIONID"), wsId, 0));
    }

    private void setProperty(Properties prop,String key,String value){
        if(value!=null){
            prop.setProperty(key,value);
        }
    }

    private void setProperty(Properties prop,String key,Long value){
        if(value!=null){
            prop.setProperty(key,value.toString());
        }
    }

     private void setProperty(Properties prop,String key,Double value){
        if(value!=null){
            prop.setProperty(key,value.toString());
        }
    }

     private void setProperty(Properties prop,String key,Boolean value){
        if(value!=null){
            prop.setProperty(key,value.toString());
        }
     }

    
    private Row getSnmpRowFromScannedDO(String tableName, Object wsId, DataObject xmlDO)  throws Exception{
        return getSnmpRowFromScannedDO(tableName, wsId, xmlDO, "RESOURCEID");
    }
    
    private Row getSnmpRowFromScannedDO(String tableName, Object wsId, DataObject xmlDO, String columnName)  throws Exception{
        return xmlDO.getRow(tableName, new Criteria(Column.getColumn(tableName, columnName), wsId, 0));
    }
     
    private Iterator getSnmpRowsFromScannedDO(String tableName, Object wsId, DataObject xmlDO)  throws Exception{
        return getSnmpRowsFromScannedDO(tableName, wsId, xmlDO, "RESOURCEID");
    }
    

    private Iterator getSnmpRowsFromScannedDO(String tableName, Object wsId, DataObject xmlDO, String columnName)  throws Exception{
      return xmlDO.getRows(tableName, new Criteria(Column.getColumn(tableName, columnName), wsId, 0));
    }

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

    public boolean isCentralServerSettingsConfigured() throws Exception {
        boolean isCentralServerConfigured = false;
        DataObject serverConfigurationDO = DataAccessUtil.getInstance().get("CentralServerSettings", (Criteria)null);
        if(serverConfigurationDO.containsTable("CentralServerSettings")){
            isCentralServerConfigured = true;
        }
        return isCentralServerConfigured;
        
    }

}
