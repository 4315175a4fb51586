package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.setup.util.SDPTrustManager;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import java.io.File;
import java.io.FileInputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import org.w3c.dom.Document;

public class ExportImportUtil {
    private ResourcesUtil persistenceRemote;
    private static Logger logger;

    /**
     * Defers to the default HostnameVerifier; it does not accept every host.
     */
    public class TrustAllHostNameVerifier implements HostnameVerifier {
		@Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

	public HttpURLConnection getHttpConnection(Properties serverProps, String operation, String test, String handShake, String snmpRequestURL) throws Exception{
		String serverName = (String) serverProps.get("ServerName");
		String serverPort = (String)  serverProps.get("ServerPort");
		String serverProtocol = (String)  serverProps.get("ServerProtocol");
		String apiKey = (String) serverProps.get("apiKey");
		String site = (String) serverProps.get("Site");
		String siteName = (String) serverProps.get("SiteName");
		// Anything other than "https" in any case, including null, becomes plain http.
		if ("https".equalsIgnoreCase(serverProtocol)){
			serverProtocol= "https";
		}else{
			serverProtocol = "http";
		}
		if(serverName != null) {
			serverName = SecurityUtil.getInstance().removeURLCharacters(serverName);
		}
		if(serverPort != null) {
			// The parsed value is discarded; this only makes a non-numeric port fail with
			// NumberFormatException before any URL is built.
			Long.parseLong(serverPort);             //For invalid integers NumberFormatException will be thrown
		}
		if (apiKey != null && !"".equals(apiKey)){
			String remoteDataPath = "";
			String urlString = serverProtocol + "://" + serverName +":"+ serverPort;
			// syncPT and syncConfiguration append the caller's snmpRequestURL and authenticate
			// with the TECHNICIAN_KEY header. Every other operation goes to RemoteDataServlet with
			// a query string and uses the apiKey header.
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
				param += "&buildnumber="+ SDDataManager.getInstance().getBuildNumber();
				param +="&PORTALID="+ MDHSettings.getInstance().getDefaultHelpdeskId();
				if(test != null && test.equals("true")){
					param += "&test="+ URLEncoder.encode("true");
				}
				urlString = urlString + param;
			}
			// URLEncoder already turned spaces in siteName into '+', so this only touches the
			// unencoded parts such as snmpRequestURL, operation and site.
			urlString = urlString.replaceAll(" ", "%20");
			URL url = new URL(urlString);
			HttpURLConnection connection = null;
			if (urlString.startsWith("https")) {
				// IsProxyEnabled falls back to "false" when absent because getProxy calls equals
				// on it.
				connection = (HttpsURLConnection ) url.openConnection(getProxy( serverProps.get("IsProxyEnabled") ==null  ? "false": (String) serverProps.get("IsProxyEnabled"))); 
				// handShake "false" and "true" pick separate module trust stores. Any other value,
				// or a module with no custom store, falls through to the JRE trust store.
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
					  // jssecacerts is preferred over cacerts when present, the same lookup order
					  // the JDK uses.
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
						  // Only the first trust manager from the factory is wrapped. Load or init
						  // failures are logged and rethrown to the caller.
						  X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
						  SDPTrustManager tm = new SDPTrustManager(defaultTrustManager);
						  sc.init(null, new TrustManager[] {tm}, null);
						  ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
					  }catch(Exception ex){
						  logger.log(Level.INFO,"Exception - https mode - using standard");
						  ex.printStackTrace();
						  throw ex;
					  }
				}

			}else {
				connection = (HttpURLConnection) url.openConnection(getProxy( serverProps.get("IsProxyEnabled") ==null  ? "false": (String) serverProps.get("IsProxyEnabled")));
			}
			connection.setDoInput(true);
			connection.setDoOutput(true);
			if(operation  == "syncPT" || operation == "syncConfiguration"){
				connection.setRequestProperty("TECHNICIAN_KEY", apiKey);
			}else{
				connection.setRequestProperty("apiKey", apiKey);
			}
			// The boundary exists only inside the Content-Type header, so whoever writes a
			// PushData body has to read it back from there.
			String boundary = "===" + System.currentTimeMillis() + "===";
			if("PushData".equalsIgnoreCase(operation)){
				connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			}else {
				connection.setRequestProperty("Content-Type", "plain/text"); //No I18N			
			}
			// Both timeouts are 5000 ms, or 5 seconds.
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);
			return connection;

		} else{
			throw new Exception("API Key Missing");
		}
	}
	/**
	 * Only the first CentralServerSettings row is used. If the table is absent and throwException
	 * is false, the result is empty, and getHttpConnection then fails with "API Key Missing".
	 */
	public Properties getServerProps(boolean throwException) throws Exception{
		Properties prop = new Properties();
		Criteria criteria = new Criteria(new Column("CentralServerSettings", "SERVERNAME"), null, 1);
		    DataObject serverConfigDO =  DataAccessUtil.getInstance().get("CentralServerSettings", criteria); 

		if(serverConfigDO.containsTable("CentralServerSettings")){
			Row serverConfigRow = serverConfigDO.getFirstRow("CentralServerSettings");
			if (serverConfigRow != null){
				String siteName = (String)serverConfigRow.get("SITENAME");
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
				String serverProtocol = serverConfigRow.getBoolean("ISHTTPS") ?"https" :"http";
				if(serverProtocol != null) {
					prop.put("ServerProtocol", serverProtocol);		
				}
				String isProxyEnabled = Boolean.toString(serverConfigRow.getBoolean("ISPROXYSERVER"));
				if(isProxyEnabled != null) {
					prop.put("IsProxyEnabled",isProxyEnabled);
				}
				String isTrusted = Boolean.toString(serverConfigRow.getBoolean("ISTRUSTED"));
				if(isTrusted !=null) {
					// ISTRUSTED is stored under the key "secureConnection", not under its column
					// name.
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
	 * A null connection is ignored.
	 */
	private void close(HttpURLConnection connection){
		if (connection != null) {
			connection.disconnect();
			connection =null;
		}
	}

	private Proxy getProxy(String isProxyEnabled) throws Exception{
		if(isProxyEnabled.equals("true")){
			ProxySettingsForm psf = ProxySettingsUtil.getInstance().getProxyDetails();
			Proxy proxyVal = null;
			String proxyServerName = psf.getProxyHost();
			String proxyServerPort = psf.getProxyPort();
			String proxyUserName = psf.getProxyUserName();
			String proxyPassword = psf.getProxyPassword();
			if(proxyServerPort != null) {
				// Checked before the host test, so a bad proxy port fails even when no proxy host
				// is set.
				Long.parseLong(proxyServerPort);		//For invalid integers NumberFormatException will be thrown
			}
			if(proxyServerName != null && !proxyServerName.isEmpty()){
				proxyServerName = SecurityUtil.getInstance().removeURLCharacters(proxyServerName);
				final String proxyUsername = proxyUserName; 
				final String proxypassword = proxyPassword;
				String proxyServer = proxyServerName;
				int proxyPort = new Integer( proxyServerPort.trim() ).intValue();
				SocketAddress sockAddress = new InetSocketAddress(proxyServer, proxyPort);
				proxyVal = new Proxy(Proxy.Type.HTTP, sockAddress);		
				if ( proxyUsername != null  && proxyPassword != null )
				{
					// Authenticator.setDefault is JVM-wide, so these credentials answer
					// authentication challenges for every connection in the process, not just this
					// one. It is installed only when both user name and password are non-null.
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
		// Returned when proxying is off or no proxy host is set, so callers always get a usable
		// Proxy.
		return  Proxy.NO_PROXY;
	}
	public void populateRemoteStatus(String status, String message) throws Exception {
	    DataObject remoteDataInfoDO = ResourcesUtil.getInstance().constructDataObject();
	    Row remoteDataInfoRow = new Row("RemoteDataInfo");
	    remoteDataInfoRow.set("DATAPUSHEDDATE", Long.valueOf(System.currentTimeMillis()));
	    remoteDataInfoRow.set("DATAPUSHSTATUS", status);
	    remoteDataInfoRow.set("DATAPUSHCOMMENTS", message);
	    remoteDataInfoDO.addRow(remoteDataInfoRow);
	    ResourcesUtil.getInstance().add(remoteDataInfoDO);
	}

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
	 * Unlike populateCentralDetails, the row starts as "Processing", and the object returned by
	 * add is passed back rather than the one built here.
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
	 * Re-reads the row by CENTRALDATAID before updating. A null row, or an id no longer in the
	 * table, leaves everything unchanged.
	 */
	public void updateCentralDataStatus(Row centralDataRow, String status, String message) throws Exception {
	    if (centralDataRow != null) {
	      Long centralDataId = (Long)centralDataRow.get("CENTRALDATAID");
	      Criteria criteria = new Criteria(new Column("CentralDataInfo", "CENTRALDATAID"), centralDataId, 0);
			DataObject cdsDO = DataAccessUtil.getInstance().get("CentralDataInfo", criteria);
			if(cdsDO.containsTable("CentralDataInfo")){
	    	  updateCentralDataStatus(cdsDO, status, message);
	      }
	    }
	}
	
	/**
	 * IMPORTEDTIME is stamped with the current time on every status change.
	 */
	public void updateCentralDataStatus(DataObject centralDataDo, String status, String message) throws Exception{
		 Row centralInfoRow = centralDataDo.getFirstRow("CentralDataInfo");
	      centralInfoRow.set("IMPORTSTATUS", status);
	      centralInfoRow.set("COMMENTS", message);
	      centralInfoRow.set("IMPORTEDTIME", Long.valueOf(System.currentTimeMillis()));
	      centralDataDo.updateRow(centralInfoRow);
	      ResourcesUtil.getInstance().update(centralDataDo);
	}
	  
	public void updateCentralDataFileName(DataObject centralDataDo, String fileName) throws Exception{
		 Row centralInfoRow = centralDataDo.getFirstRow("CentralDataInfo");
	      centralInfoRow.set("DATA", fileName);
	      centralDataDo.updateRow(centralInfoRow);
	      ResourcesUtil.getInstance().update(centralDataDo);
	}
	
	/**
	 * Maps the user's department in the scanned data to a department of the same name on the given
	 * site. A null siteId matches rows whose SITEID is null.
	 */
	private Long getDepartmentId(DataObject scannedDO, Long siteId, Object user_Id, boolean isUserAlreadyAvailable) throws Exception{
		Long returnDeptId = null;
		Row userDepartmentRow = new Row("UserDepartment");
		userDepartmentRow.set("USERID", user_Id);
		userDepartmentRow = scannedDO.findRow(userDepartmentRow);
		Row deptDefRow = null;
		if(userDepartmentRow != null){
			Object deptId = userDepartmentRow.get("DEPTID");
			deptDefRow = new Row("DepartmentDefinition");
			deptDefRow.set("DEPTID", deptId);
			deptDefRow = scannedDO.findRow(deptDefRow);
		}
		if (!isUserAlreadyAvailable){
			if(deptDefRow != null){
				String deptName = (String) deptDefRow.get("DEPTNAME");
				Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition",
						"DEPTNAME"), deptName, 0, false);
				if(siteId != null){
					deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0));
				}else{
					deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
				}
				DataObject  deptDO = persistenceRemote.get("DepartmentDefinition", deptCriteria);
				return (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
			}else if (deptDefRow == null && siteId != null){
				SelectQuery sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
				sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));	
				Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition",
						"DEPTNAME"), "General", 0);
				deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0));
				sql.setCriteria(deptCriteria);
				DataObject deptDO = DataAccessUtil.getInstance().get(sql);
				// If the site has no "General" department, control falls through and null is
				// returned.
				if (deptDO.containsTable("DepartmentDefinition")){
					return (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
				}
			}
		}else{
			if(deptDefRow != null){
				String deptName = (String) deptDefRow.get("DEPTNAME");
				Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition",
						"DEPTNAME"), deptName, 0, false);
				if(siteId != null){
					deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0));
				}else{
					deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
				}
				DataObject  deptDO = persistenceRemote.get("DepartmentDefinition", deptCriteria);
				return (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
			}else if (deptDefRow == null && siteId != null){
				Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition",
						"DEPTNAME"), "General", 0);
				deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0));
				DataObject deptDO = persistenceRemote.get("DepartmentDefinition",deptCriteria);
				return (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
			}
		}
		logger.log(Level.INFO, "returnDeptId .....{0}", new Object[]{returnDeptId}); //No I18N
		return returnDeptId;
	}

	/**
	 * Reads exportimport/scandata_<cTime as yyyy_MM_dd_HH_mm_ss_SSS>/buildInfo.xml under the root
	 * dir. No separator is added after getRootDir, so it must already end with one.
	 */
	private String getBuildNumber(Long cTime) throws Exception {
		String fileName = File.separator + "buildInfo.xml";
		String dateTime = DateTime.longdateToString( cTime, "yyyy_MM_dd_HH_mm_ss_SSS");
		String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
		String directory = exportDir + File.separator + "scandata_" + dateTime;
		fileName= directory+ fileName;
		DocumentBuilder docBuilder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
		Document doc = docBuilder.parse(fileName);
		// Takes the number attribute of the first BUILD element. A file with no BUILD element
		// throws NullPointerException.
		return doc.getElementsByTagName("BUILD").item(0).getAttributes().getNamedItem("number").getNodeValue();
	}
	
}
