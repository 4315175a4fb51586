/*
 * Reads the remote-gateway settings from the GatewayConf table and the HTTPS Connector in
 * conf/server.xml, and stores them in two static holders: a string map of UI flags (webRemoteConf)
 * and a Properties object for the gateway library (gatewayConfProp). loadWebRemoteConf must run
 * before startWebRemote or restartWebRemote, because getGatewayProp returns whatever
 * loadWebRemoteConf last stored, which is an empty Properties until then. For a PKCS12 connector
 * keystore, loading calls convertPFXtoJSK, which runs the bundled keytool to write a JKS copy
 * under conf. The class also persists port changes, maps RDS method names to ids, reads the
 * cleanup setting and builds a workstation's remote-session history as JSON grouped by day.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.toremote.gateway.SparkGateway;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebRemoteUtil {
	
	 private static Logger logger = Logger.getLogger(WebRemoteUtil.class.getName());
    
	/**
	 * Lazily created by getInstance; all state below is static, so every instance shares the same
	 * map and Properties.
	 */
	private static WebRemoteUtil webRemoteUtil = null;

	// Key Names
	public static String isWebRemoteRunning = "isWebRemoteRunning";
	/**
	 * These strings name keys in webRemoteConf; callers read the values through getWebRemoteHash
	 * and write them through updatedWebRemoteHash.
	 */
	public static String isSSLEnabled = "isSSLEnabled";
	public static String serverName= "serverName";
	public static String serverPort= "serverPort";
	public static String recordingON= "recordingON";
	public static String webRDPEnabled="webRDPEnabled";
	public static String webRDPPort="webRDPPort";
	public static String webSSHEnabled="webSSHEnabled";
	public static String webSSHPort="webSSHPort";
	public static String restartRequired="restartRequired";
	public static String wrPortUsed="WRPortUsed";
    public static String wrPortUpdated="WRPortUpdated";
    /**
     * File name of the JKS that convertPFXtoJSK writes under the root's conf directory.
     */
    public static String webremote_keystore = "sdp_webremote.jks";
	
	/**
	 * Values are strings such as "true", "false" or a port number; loadWebRemoteConf, updatePort
	 * and updatedWebRemoteHash write it.
	 */
	private static HashMap<String,String> webRemoteConf = new HashMap<String,String>();
	/**
	 * Replaced as a whole at the end of loadWebRemoteConf and handed unchanged to the gateway by
	 * restartWebRemote.
	 */
	private static Properties gatewayConfProp = new Properties();	
	
	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized WebRemoteUtil getInstance() {
		if(webRemoteUtil == null) {
			webRemoteUtil = new WebRemoteUtil();
		}
		return webRemoteUtil;
	}
	
	/**
	 * Builds the gateway Properties and the flag map in one pass: the SSL keystore first, when the
	 * request scheme is https, then one GatewayConf row at a time, then fixed options. Keystore
	 * problems only set isErrorInKeyCre, so the GatewayConf values are still read and
	 * gatewayConfProp is still stored before the method throws at the end.
	 */
	public void loadWebRemoteConf() throws Exception {
		 Properties props = new Properties();
		 boolean isHTTPSEnabled = false;
		 new SDClientUtil();
		 String scheme = SDClientUtil.getRequestScheme();
		 boolean isErrorInKeyCre = false;
		 Properties sslProp=new Properties();
		 
		 // These three flags are reset to "false" on each load, so values set by an earlier run do
		 // not carry over.
		 webRemoteConf.put(wrPortUpdated, "false");
		 webRemoteConf.put(restartRequired,"false");
	     webRemoteConf.put(wrPortUsed, "false");
		 
		 if(scheme.equalsIgnoreCase("https")){
			 isHTTPSEnabled = true;
			 webRemoteConf.put(isSSLEnabled, "true");			
		     props.put("ssl", "true");
		     
		     //Getting SSL connector prop
		     sslProp = getSSLConnectorProp();
		     
		     if(sslProp!=null){
		    	 	String keyStoreFilePath = sslProp.getProperty("keystoreFile");
		    	 	// The connector's keystoreFile attribute is taken as relative to the
		    	 	// installation root.
		    	 	keyStoreFilePath = SDDataManager.getInstance().getRootDir() + File.separator + keyStoreFilePath;
		    	 	
		    	 	File keyFile=new File(keyStoreFilePath);
					// Installed before the CryptoUtil.decrypt calls below, which turn the
					// connector's stored keystorePass into the password used to open the keystore.
					CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
					          
					 if(keyFile.exists()){
							 String keyStorePass = sslProp.getProperty("keystorePass");
					         String keyStoreType = sslProp.getProperty("keystoreType");
						     // Element.getAttribute returns an empty string for a missing
						     // attribute, so a connector without ciphers or sslEnabledProtocols
						     // yields "" here, not null, and the empty value is still copied into
						     // props.
						     String cipherSuites = sslProp.getProperty("ciphers");
						     String sslProtocols = sslProp.getProperty("sslEnabledProtocols");
						     
					         // Only a pkcs12 type is converted; any other type, including an empty
					         // one, is used as is. After conversion the path points at the JKS
					         // file, or is null when conversion failed.
					         if( keyStoreType!=null && keyStoreType.equalsIgnoreCase("pkcs12") ){
					         		 keyStoreFilePath = convertPFXtoJSK(keyStoreFilePath,CryptoUtil.decrypt(keyStorePass));
					         }
					         
					         if(keyStoreFilePath != null){
					        	 keyFile = new File(keyStoreFilePath);
					        	 // convertPFXtoJSK returns its path even when keytool wrote to
					        	 // stderr, so this existence check is what shows whether the JKS
					        	 // file was really written.
					        	 if( keyFile.exists() ){
						        	 props.put("keyStore",keyStoreFilePath);
								     props.put("keyStorePassword", CryptoUtil.decrypt(keyStorePass));
								     // isHTTPSEnabled is already true on this path, so only the
								     // null checks decide here.
								     if(cipherSuites !=null && isHTTPSEnabled){
								    	 props.put("cipherSuites", cipherSuites);
								     }
								     if(sslProtocols !=null && isHTTPSEnabled){
								    	 props.put("sslProtocols", sslProtocols);
								     }
					        	 }else{
					        		isErrorInKeyCre = true;
					        		logger.log(Level.INFO,"WebRemote: sdp_webremote.jsk file not exists in the given directory : {0}",keyStoreFilePath );
					        	 }
					         }else{
					        	 isErrorInKeyCre = true;
						        logger.log(Level.INFO,"WebRemote: Problem in keystore convertion : {0}",keyStoreFilePath );
					         } 
				         }else{
				        	 isErrorInKeyCre = true;
				        	 logger.log(Level.INFO,"WebRemote: PFX keystore file not exists in the given directory : {0}",keyStoreFilePath );
				         }
		     }
		 }else{
			 webRemoteConf.put(isSSLEnabled, "false");
		 }
		 Criteria no_Criteria = null;
		 
		 // A null Criteria fetches every GatewayConf row. Each row is one PARAMETER/PARAMVALUE
		 // pair, so the if/else chain below handles them in whatever order they arrive.
		 DataObject gatewayConfDO = DataAccessUtil.getInstance().get("GatewayConf", no_Criteria);
		 Iterator gatewayConfRows = gatewayConfDO.getRows("GatewayConf");
		 while (gatewayConfRows.hasNext()) 
		 {			 
			 Row gatewayConfRow = (Row) gatewayConfRows.next();
			 String parameter = (String)gatewayConfRow.get("PARAMETER");
			 if((parameter != null) && (parameter.equals("serverName"))){
				 String serverName = (String)gatewayConfRow.get("PARAMVALUE");
				 // A stored "-" is resolved to this machine's host name. If the lookup fails, "-"
				 // is kept.
				 if((serverName != null) && (serverName.equals("-"))){
					 try{
						 webRemoteConf.put(WebRemoteUtil.serverName, InetAddress.getLocalHost().getHostName());
					 }catch(Exception e){
						 webRemoteConf.put(WebRemoteUtil.serverName, "-");
					     logger.log(Level.WARNING,"Exception while getting server name for webremote",e);
					 }
		         }
		         else{
					 webRemoteConf.put(WebRemoteUtil.serverName, "-");
				 }				
			 }
			 else if((parameter != null) && (parameter.equals("serverPort"))){
				 String serverPort = (String)gatewayConfRow.get("PARAMVALUE");
				 // A null value still records 8083 in the map for display, but no "port" key is
				 // put into props, so the gateway gets no port from this row.
				 if(serverPort != null){
					 props.put("port", serverPort);
					 webRemoteConf.put(WebRemoteUtil.serverPort, serverPort);
				 }else{
					 webRemoteConf.put(WebRemoteUtil.serverPort, "8083");
				 }
			 }
			 else if((parameter != null) && (parameter.equals("sessionRecording"))){
				 String sessionRecording = (String)gatewayConfRow.get("PARAMVALUE");
				 // Only a non-null value reaches the gateway props; a null value only sets the map
				 // default "1".
				 if(sessionRecording != null){
					 props.put("recording", sessionRecording);
					 webRemoteConf.put(recordingON, sessionRecording);
				 }
				 else{
					 webRemoteConf.put(recordingON, "1");
				 }
			 }
			 else if((parameter != null) && (parameter.equals("webRDP"))){
				 String webRDP = (String)gatewayConfRow.get("PARAMVALUE");
				 // webRDP and the two default-port rows below go only into webRemoteConf, never
				 // into the gateway props.
				 if(webRDP != null){
					 
					 webRemoteConf.put(webRDPEnabled, webRDP);
				 }
				 else{
					 webRemoteConf.put(webRDPEnabled, "true");
				 }
			 }
			 else if((parameter != null) && (parameter.equals("rdpDefaultPort"))){
				 String rdpDefaultPort = (String)gatewayConfRow.get("PARAMVALUE");
				 if(rdpDefaultPort != null){
					 webRemoteConf.put(webRDPPort, rdpDefaultPort);
				 }
				 else{
					 webRemoteConf.put(webRDPPort, "3389");
				 }
			 }else if((parameter != null) && (parameter.equals("webSSH"))){
				 String webSSH = (String)gatewayConfRow.get("PARAMVALUE");
				 if(webSSH != null){
					 // Unlike webRDP, a non-null webSSH value is also passed to the gateway as
					 // "ssh".
					 props.put("ssh", webSSH);
					 webRemoteConf.put(webSSHEnabled, webSSH);
				 }
				 else{
					 webRemoteConf.put(webSSHEnabled, "true");
				 }
			 }else if((parameter != null) && (parameter.equals("sshDefaultPort"))){
				 String sshDefaultPort = (String)gatewayConfRow.get("PARAMVALUE");
				 if(sshDefaultPort != null){
					 webRemoteConf.put(webSSHPort, sshDefaultPort);
				 }
				 else{
					 webRemoteConf.put(webSSHPort, "22");
				 }
			 }else if((parameter != null) && (parameter.equals("credSSP"))){
				 String credSSP = (String)gatewayConfRow.get("PARAMVALUE");
				 // credSSP has no map entry and no default; a null value simply adds nothing.
				 if(credSSP != null){
					 props.put("credSSP", credSSP);
				 }
			 }

			 ServiceDeskUtil.getInstance().removeUserPreference(wrPortUsed, "true");
		 }
		 
		 // Adding license key
		 props.put("license",SDDataManager.getInstance().getRootDir()+File.separator+"licenses"+File.separator+"LICENSE_SPARKGATEWAY");
		 // These options are set the same way on every load, whatever GatewayConf contains. The
		 // plugin entry names a class by its fully qualified name.
		 props.put("logHttpHeader", "true");
		 props.put("showMessage", "true");
		 props.put("console", "true");
		 props.put("plugin", "com.adventnet.servicedesk.asset.util.HandshakeManager");
		 props.put("recWarning", "true");
		 props.put("recdir",SDDataManager.getInstance().getRootDir()+"webremoterecordedfiles");
		 props.put("html","html\\");
		 // The caller's Properties object is stored itself, so anything added to props after this
		 // line would also reach the gateway.
		 gatewayConfProp=props;
		  
		 // The system log entry is written before the throw, so the keystore failure is recorded
		 // even when the caller swallows the exception.
		 if(isErrorInKeyCre){
			//System log entry for webremote
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","WebRemote","Web remote service not started","Problem in keystore(JSK) generation for webremote",1,2);
		    throw new Exception("Problem in keystore(JSK) generation for webremote");
		 }	
	}
	
	/**
	 * Starts the gateway service on a new thread.
	 */

	public void startWebRemote() {
		// Returns at once. The work runs in GatewayThread on a thread named "WebRemote", which is
		// the name that shows up in thread dumps.
		Thread sThread = new Thread(new GatewayThread());
		sThread.setName("WebRemote");
		sThread.start();
	}
	
	/**
	 * Calls init before start with the Properties from the last loadWebRemoteConf. Any failure is
	 * logged and not rethrown, so callers cannot tell whether the gateway is running.
	 */
	public void restartWebRemote() {
		try{
			logger.log(Level.INFO,"Starting Gateway Service from a new thread  ...");
	        Properties props = getGatewayProp();
         	 SparkGateway.init(props); 
        	 SparkGateway.start(); 
		}catch(Exception e){
			logger.log(Level.WARNING,"Exception while starting Spark Gateway Service from a new Thread",e);
		}
	}
	
	/**
	 * Returns the shared object itself, not a copy, so changes made by a caller are seen by later
	 * restarts.
	 */
	public Properties getGatewayProp(){
		return gatewayConfProp;
	}
	
	/**
	 * Returns null for a null or empty key, and also for a key that is not in the map. Each lookup
	 * logs the key together with the whole map at INFO.
	 */
	public static String getWebRemoteHash(String key){
		if((key != null) && (!key.equals(""))){
			 logger.log(Level.INFO,"web remote conf key : {0} , hash : {1} ",new Object[]{key,webRemoteConf});
		     return webRemoteConf.get(key);
		}
		 return null;
	}
	
	/**
	 * Null or empty keys and values are ignored, so this method can neither remove an entry nor
	 * set an empty value.
	 */
	public static void updatedWebRemoteHash(String key, String value){
		if((key != null) && (!key.equals("")) && (value != null) && (!value.equals(""))){
			webRemoteConf.put(key, value);
		}
	}
	
	/**
	 * Writes the new port to the serverPort row of GatewayConf inside a user transaction, and
	 * updates the cached map only after commit. Any exception, for example when no serverPort row
	 * exists, is logged, and the cached port keeps its old value.
	 */
	public void updatePort(int portNumber){
		try{
			ResourcesUtil.getInstance().getUserTransaction().begin();
			Criteria no_Criteria = null;
			DataObject gatewayConfDO;
			gatewayConfDO = DataAccessUtil.getInstance().get("GatewayConf", no_Criteria);
			Row gatewayRow = new Row();
			// Selects the single row whose PARAMETER is serverPort out of all the fetched
			// GatewayConf rows; only its PARAMVALUE changes.
			gatewayRow = gatewayConfDO.getRow("GatewayConf", new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "serverPort", QueryConstants.EQUAL));
			gatewayRow.set("PARAMVALUE",Integer.toString(portNumber));
			gatewayConfDO.updateRow(gatewayRow);
			ResourcesUtil.getInstance().update(gatewayConfDO);
			ResourcesUtil.getInstance().getUserTransaction().commit();	
			// Only the map changes; gatewayConfProp keeps the old port until loadWebRemoteConf
			// runs again.
			webRemoteConf.put(serverPort, Integer.toString(portNumber));
		}catch(Exception e1){
			logger.log(Level.WARNING,"Exception while update new port");
			e1.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the keystore and TLS attributes of the HTTPS Connector in server.xml. It returns an
	 * empty Properties when no Connector matches and null when reading or parsing fails;
	 * loadWebRemoteConf handles these two cases differently.
	 */
	public Properties getSSLConnectorProp(){
		Properties sslProp=new Properties();
		
		try{
			// The root directory is joined to "conf" with no separator in between, unlike the
			// keystore path in loadWebRemoteConf.
			String fileName = SDDataManager.getInstance().getRootDir() + "conf"+File.separator+"server.xml";
	        File portFile = new File(fileName);
	        
	        Document document = SecurityUtil.getDocumentBuilder().parse(portFile);
	        Element rootElement = document.getDocumentElement();
	        
	        NodeList nlist = rootElement.getElementsByTagName("Connector");
	        Element element = null;
	        
	        for(int i=0; i < nlist.getLength(); i++){
	        	
	        	element = (Element) nlist.item(i);
	        	
	        	// A Connector matches only when scheme is exactly "https", SSLEnabled is exactly
	        	// "true", and the protocol class name is equal ignoring case. If several
	        	// Connectors match, the last one overwrites the earlier values.
	        	if("https".equals(element.getAttribute("scheme")) && "true".equals(element.getAttribute("SSLEnabled")) && "com.calvodex.servicedesk.protocol.ExtendedHttp11Protocol".equalsIgnoreCase(element.getAttribute("protocol"))){
	        		
	        			String keystoreFile=element.getAttribute("keystoreFile");
	        			sslProp.put("keystoreFile",keystoreFile);
	        			
	        			String keystorePass=element.getAttribute("keystorePass");
	        			sslProp.put("keystorePass",keystorePass);
	        			
	        			String keystoreType=element.getAttribute("keystoreType");
	        			sslProp.put("keystoreType",keystoreType);
	        			
	        			String ciphers=element.getAttribute("ciphers");
		        		sslProp.put("ciphers",ciphers);
		        		
		        		String sslEnabledProtocols=element.getAttribute("sslEnabledProtocols");
		        		sslProp.put("sslEnabledProtocols",sslEnabledProtocols);
	        	}
	        }
	        return sslProp;
		}catch(Exception e){
			return null;
		}
	}
	/**
	 * Looks up an RDS method id by its NAME in the cached RdsMethods data. Returns null when the
	 * cache is null, lacks the table or has no row with that name.
	 */
	public Long getRDSId(String rdsMethod) throws Exception
	{
		DataObject rdsDO = AssetUtil.getInstance().getRDSMethodsDO();
		if(rdsDO != null && rdsDO.containsTable("RdsMethods"))
		{
			Criteria c = new Criteria(Column.getColumn("RdsMethods", "NAME"), rdsMethod, QueryConstants.EQUAL  );
			Row row = rdsDO.getRow("RdsMethods", c);
			if(row != null) {
				return (Long) row.get("RDSID");
			}
		}
		return null;
	}
	
	/**
	 * Inverse of getRDSId: maps an RDSID back to its NAME, with the same null cases.
	 */
	public String getRDSMethod(Long rdsId) throws Exception
	{
		DataObject rdsDO = AssetUtil.getInstance().getRDSMethodsDO();
		if(rdsDO != null && rdsDO.containsTable("RdsMethods"))
		{
			Criteria c = new Criteria(Column.getColumn("RdsMethods", "RDSID"), rdsId, QueryConstants.EQUAL  );
			Row row = rdsDO.getRow("RdsMethods", c);
			if(row != null) {
				return (String) row.get("NAME");
			}
		}
		return null;
	}
	
	/**
	 * Returns one page of the workstation's remote sessions, newest first, as
	 * {"Remote_History_Data":[{date:[{time:{...}}, ...]}, ...]}. When there are no rows, it
	 * returns an empty JSONObject with no key at all.
	 */
	public JSONObject getCompleteRemoteHistory(int startIndex, Long wsId) throws Exception
	{
		String rdsSummary = "RdsSummary";
		String rdpSessionRec = "RDPSessionRecordInfo";
		SelectQuery sq = new SelectQueryImpl(Table.getTable(rdsSummary));

		// The first query asks for 15 summaries from startIndex, ordered by descending SUMMARYID.
		sq.setRange(new Range(startIndex, 15));
		sq.addSelectColumn(Column.getColumn(rdsSummary, "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn(rdsSummary, "SUMMARYID"), false));
		Criteria c = new Criteria(Column.getColumn(rdsSummary, "WORKSTATIONID"), wsId, QueryConstants.EQUAL );
		sq.setCriteria(c);

		// Pre-fetch to find the start of the oldest day in the page
		DataObject dObject1 = DataAccessUtil.getInstance().get(sq);
		if(dObject1 != null && !dObject1.isEmpty()) 
		{
			// Re-sorting the page in ascending order makes the first row the oldest summary on the
			// page.
			dObject1.sortRows(rdsSummary, new SortColumn[]{new SortColumn(Column.getColumn(rdsSummary, "SUMMARYID"), true)});
			Row row = dObject1.getFirstRow("RdsSummary");
			Long userId = (Long) row.get("USERID");
			Long time = (Long) row.get("STARTTIME");
			DateFormat df = new SimpleDateFormat("yyyyMMdd");
			// DateFormat.format accepts a Number as epoch milliseconds. Formatting with yyyyMMdd
			// and parsing the result back drops the time, so a start at 14:30 becomes 00:00 of the
			// same local day.
			String dateStr = df.format(time);
			Date dirDate = df.parse(dateStr);
			Long dateTime = dirDate.getTime();
			dateTime = dirDate.getTime();
			sq.setRange(new Range(startIndex, 0));
			// The criteria become WORKSTATIONID = wsId AND STARTTIME >= that midnight, so the
			// final query covers all of the oldest day on the page and no day is split. If the
			// page was empty, the original 15-row query is kept.
			Criteria c1 = new Criteria(Column.getColumn(rdsSummary, "STARTTIME"), dateTime, QueryConstants.GREATER_EQUAL );
			sq.setCriteria(c.and(c1));
		}
		
		// Joins
		String[] base = {"SUMMARYID"};
		String[] derived = {"SUMMARYID"};
		// Left joins keep summaries that have no recording, no note or no work order; the missing
		// tables just yield no matching rows later.
		Join j1 = new Join(rdsSummary, rdpSessionRec, base, derived, Join.LEFT_JOIN);
		sq.addJoin(j1);
		sq.addSelectColumn(Column.getColumn(rdpSessionRec, "*"));
		// Now joins for notes
		
		if(!ServiceDeskUtil.getInstance().isAssetBuild())
		{
				String[] summaryId = {"SUMMARYID"};
				Join join_wotosummary = new Join(rdsSummary, "WorkOrderNotesToRDSSummary", base, summaryId, Join.LEFT_JOIN);
				sq.addJoin(join_wotosummary);
				sq.addSelectColumn(Column.getColumn("WorkOrderNotesToRDSSummary", "*"));
				
				String[] notesId = {"NOTESID"};
				Join join_Notes = new Join("WorkOrderNotesToRDSSummary", "Notes", notesId, notesId, Join.LEFT_JOIN);
				
				sq.addJoin(join_Notes);
				sq.addSelectColumn(Column.getColumn("Notes", "*"));
		
				// for work order 
				sq.addJoin(new Join("Notes", "WorkOrderNotes", notesId, notesId, Join.LEFT_JOIN));
				sq.addSelectColumn(Column.getColumn("WorkOrderNotes", "*"));
				
				String[] workorderId = {"WORKORDERID"};
				sq.addJoin(new Join("WorkOrderNotes", "WorkOrder", workorderId, workorderId, Join.LEFT_JOIN));
				sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));

		}	
		String[] user_Id = {"USER_ID"};
		String[] userId = {"USERID"};
		// RdsSummary.USERID is matched against AaaUser.USER_ID; the column names differ between
		// the two tables.
		Join join_aaaUser = new Join("RdsSummary", "AaaUser", userId, user_Id, Join.LEFT_JOIN);	
		sq.addJoin(join_aaaUser);
		sq.addSelectColumn(Column.getColumn("AaaUser", "*"));	
		
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
			
		JSONObject jsonObj = new JSONObject();
		JSONArray jsonReturnArray = new JSONArray();
		if(dObject.containsTable("RdsSummary"))
		{
			Iterator RDSrows = dObject.getRows("RdsSummary");
			// The empty string marks that no date group is open yet.
			String prevDate = "";
			JSONArray jsonRDSArray = new JSONArray();
			while(RDSrows.hasNext())
			{
				Row row = (Row) RDSrows.next();
				Long startTime = (Long) row.get("STARTTIME");
				String stTime = null;
				String stDate = null;
				JSONObject rdsRowJSON = new JSONObject();
				// The date label becomes the group key and the hh:mm a time becomes the key for
				// each row. Grouping depends on rows of the same date arriving one after another:
				// rows dated A, A, B give [{A:[r1,r2]},{B:[r3]}].
				stDate = DateTime.longdateToString(startTime, "MMM dd,yyyy");
				stTime = DateTime.longdateToString(startTime, "hh:mm a");
				if(prevDate.equals("") || !(prevDate.equals(stDate)))
				{
					// When the date changes, the finished group is flushed before a new array is
					// started. The length check keeps empty groups out.
					if(!prevDate.equals("") && (jsonRDSArray.length() != 0))
					{
						JSONObject jsonTempObj = new JSONObject();
						jsonTempObj.put(prevDate, jsonRDSArray);
						jsonReturnArray.put(jsonTempObj);
					}
					prevDate = stDate;
					jsonRDSArray = new JSONArray();
				}
				Long auditId = (Long) row.get("SUMMARYID");
				rdsRowJSON.put("RDSSummaryId", auditId);
				Long usrId = (Long) row.get("USERID");
				rdsRowJSON.put("TakenBy", ServiceDeskUtil.getInstance().getUserName(usrId));
				Long rdsId = (Long) row.get("RDSID");
				// org.json's put removes the key when the value is null, so an unknown RDSID, a
				// null COMMENTS or a null USERCOMMENT leaves that field out of the row.
				rdsRowJSON.put("RemoteControl", getInstance().getRDSMethod(rdsId));
				boolean status = (Boolean) row.get("ISSUCCESS");
				rdsRowJSON.put("Status", status);
				String comments = (String) row.get("COMMENTS");
				rdsRowJSON.put("Reason", comments);
				String userComments = (String) row.get("USERCOMMENT");
				rdsRowJSON.put("UserComments", userComments);
									
				if(dObject.containsTable("RDPSessionRecordInfo")) 
				{
					Criteria recCri = new Criteria(Column.getColumn("RDPSessionRecordInfo", "SUMMARYID"), auditId, QueryConstants.EQUAL);
					// Only a recording row with a non-null FILENAME counts; a row without a file
					// yields no player link.
					recCri = recCri.and(new Criteria(Column.getColumn("RDPSessionRecordInfo", "FILENAME"), null, QueryConstants.NOT_EQUAL));
					Row rdpRow = dObject.getRow("RDPSessionRecordInfo", recCri);
					if(rdpRow != null)
					{
						Long recordAuditId = (Long) rdpRow.get("RDPSESSIONRECORDID");
						String protocol = (String) rdpRow.get("PROTOCOL");
						String fileName = (String) rdpRow.get("FILENAME");
						if(fileName != null && !fileName.equals("") && !recordAuditId.equals(new Long(0)))
						{
							// For example, protocol rdp with record id 7 gives
							// WebRemote.do?action=player&protocol=rdp&auditId=7. The link is added
							// only for a non-empty file name and a non-zero record id.
							String urlToPlay = "WebRemote.do?action=player&protocol="+protocol+"&auditId="+recordAuditId;
							rdsRowJSON.put("UrlToPlay", urlToPlay);
						}
					}
				}
				
				/*************************Code for WO details****************************/
				if( dObject.containsTable("WorkOrderNotesToRDSSummary") && dObject.containsTable("WorkOrder") && dObject.containsTable("Notes")) 
				{
					// Follows the summary to its note id, the note to its WORKORDERID, and that id
					// to the WorkOrder row. Each hop may find nothing, and then the WorkOrder
					// entry is left out.
					Row WOtoRDSRow = dObject.getRow("WorkOrderNotesToRDSSummary", new Criteria(Column.getColumn("WorkOrderNotesToRDSSummary", "SUMMARYID"), auditId, QueryConstants.EQUAL));
					if(WOtoRDSRow != null)
					{
						Long notesId = (Long) WOtoRDSRow.get("NOTESID");
						Row NotesRow = dObject.getRow("WorkOrderNotes", new Criteria(Column.getColumn("WorkOrderNotes", "NOTESID"), notesId, QueryConstants.EQUAL));
						if(NotesRow != null)
						{
							Long WOId = (Long) NotesRow.get("WORKORDERID");
							Row WORow = dObject.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), WOId, QueryConstants.EQUAL));
							if(WORow != null)
							{
								JSONObject WORowsJSON = new JSONObject();
								String WOtitle = (String) WORow.get("TITLE");
								WORowsJSON.put("WOId", WOId);
								WORowsJSON.put("Title", WOtitle);
								String shortTitle = null;
								// A title longer than 25 characters is cut to its first 25
								// characters plus "...", so a 30-character title becomes 28
								// characters; a title of exactly 25 is kept whole.
								if(WOtitle != null && WOtitle.length()>25)
								{
									shortTitle = WOtitle.substring(0,25);
									shortTitle += "...";
								}
								else
								{
									shortTitle = WOtitle;
								}
									WORowsJSON.put("ShortTitle", shortTitle);
									rdsRowJSON.put("WorkOrder", WORowsJSON);
							}
						}
					}
				}												JSONObject rdsRowsJSON = new JSONObject();
				// Each row is wrapped in its own object keyed by its time, so two sessions at the
				// same minute stay as separate array entries instead of overwriting each other.
				rdsRowsJSON.put(stTime, rdsRowJSON);
				jsonRDSArray.put(rdsRowsJSON);
			}
			// The loop only flushes a group when the date changes, so the last group has to be
			// added here.
			if(!prevDate.equals("") && (jsonRDSArray.length() != 0))
			{
				JSONObject jsonTempObj = new JSONObject();
				jsonTempObj.put(prevDate, jsonRDSArray);
				jsonReturnArray.put(jsonTempObj);
			}
		}

		if(jsonReturnArray.length() != 0)
		{
			jsonObj.put("Remote_History_Data", jsonReturnArray);
		}
		
		return jsonObj;
	}
	
	/**
	 * Reads PARAMVALUE of the GlobalConfig row with CATEGORY WEBREMOTE and PARAMETER CLEANUP from
	 * the cached global config. The value is returned as a string, not parsed. If no row matches,
	 * row is null and the get call throws.
	 */
	public String getWebRemoteCleanUpDays() throws Exception
	{	
		
		DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria crit11 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "WEBREMOTE", QueryConstants.EQUAL);
		Criteria crit22 = crit11.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLEANUP", QueryConstants.EQUAL));
		Row row = gcDO.getRow("GlobalConfig",crit22);
		String param = (String) row.get("PARAMVALUE");
	
		return param;
	}
	
	/**
	 * Writes a JKS copy of the first alias in a PKCS12 file by running keytool from the bundled
	 * jre, using the same password for the source and destination store and key. Returns the JKS
	 * path, or null when an argument is null, the file has no alias, or any exception occurs.
	 */
	public String convertPFXtoJSK(String keyStoreFilePath,String keyStorePass) {
		
		String keyToolPath = SDDataManager.getInstance().getRootDir() + File.separator+"jre"+File.separator+"bin"+File.separator+"keytool";
		String jksFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "conf" +File.separator+webremote_keystore;
		File keyFile = new File(jksFilePath);
		// Any earlier JKS is deleted first, so a failed conversion cannot leave an old file for
		// the caller's existence check to find.
		if(keyFile.exists()){
		   logger.log(Level.INFO,"deleting old sdp-_webremote.jks file");
		   keyFile.delete();
		}
		if(keyStoreFilePath != null && keyStorePass !=null){
		   try{
			   File file = new File(keyStoreFilePath);
			   InputStream fileStream = new FileInputStream(file);
			   // The file is loaded here only to read its first alias. Any further aliases are not
			   // converted.
			   KeyStore keystore = KeyStore.getInstance("PKCS12");
			   keystore.load(fileStream,keyStorePass.toCharArray());
			   Enumeration<String> enume = keystore.aliases();
			   String keyAlias = null;
			   if(enume.hasMoreElements()){
				  keyAlias  =  enume.nextElement();
	
				  ProcessBuilder procBuilder = new ProcessBuilder("\""+keyToolPath+"\"" , "-importkeystore",
					  "-srckeystore", "\""+keyStoreFilePath+"\"", "-destkeystore", "\""+jksFilePath+"\"",                                       
					  "-srcstoretype", "PKCS12", "-deststoretype", "JKS"  ,                                        
					  "-srcstorepass", "\""+keyStorePass+"\"", "-deststorepass", "\""+keyStorePass+"\"",       
					  "-srcalias", "\""+keyAlias+"\"", "-destalias", "\""+keyAlias+"\"" ,                                         
					  "-srckeypass", "\""+keyStorePass+"\"", "-destkeypass", "\""+keyStorePass+"\"" ,"-noprompt");
	                                                                                 
				  Process proc = procBuilder.start();
				  // The logged command has the same shape as the real arguments, with every
				  // password position ({3}) replaced by "*****".
				  com.calvodex.servicedesk.security.SecurityUtil.logRemoteCommand("Scan : convertPFXtoJSK", MessageFormat.format("\"{0}\" -importkeystore -srckeystore \"{1}\"  -destkeystore \"{2}\" -srcstoretype PKCS12 -deststoretype JKS -srcstorepass \"{3}\" -deststorepass \"{3}\" -srcalias \"{4}\" -destalias \"{4}\" -srckeypass \"{3}\" -destkeypass \"{3}\" -noprompt",   keyToolPath , keyStoreFilePath ,  jksFilePath , "*****" , keyAlias));
				  String errorOutput = "";
				  BufferedReader reader  = new BufferedReader(new InputStreamReader(proc.getErrorStream()));      
				  String line = null;
				  // Reading stderr until it closes holds this thread until keytool has closed its
				  // error stream. The collected text is only logged.
				  while((line=reader.readLine())!= null) {
					  errorOutput = errorOutput+line+"\n";
				  }
				  reader.close();
				  if(!errorOutput.equals("")){
				  	logger.log(Level.INFO,"Error occur {0}",new Object[]{errorOutput});
				  }
				  // The path is returned even when stderr had output, so callers must check that
				  // the file exists.
				  return jksFilePath;
			   }else{
				  logger.log(Level.INFO,"Error occur while fetcing alias from keystorefile");
				  return null;
			   }
			}catch(IOException e){
				// Every catch branch logs the same way and returns null, which loadWebRemoteConf
				// treats as a failed conversion.
				jksFilePath  = null;
				logger.log(Level.INFO,"Exception while converting pfx keystore to jks for web remote ");
				e.printStackTrace();
				return jksFilePath;
			}catch(KeyStoreException e){
				jksFilePath  = null;
				logger.log(Level.INFO,"Exception while converting pfx keystore to jks for web remote ");
				e.printStackTrace();
				return jksFilePath;
			}catch(NoSuchAlgorithmException e){
				jksFilePath  = null;
				logger.log(Level.INFO,"Exception while converting pfx keystore to jks for web remote ");
				e.printStackTrace();
				return jksFilePath;
			}catch(CertificateException e){
				jksFilePath  = null;
				logger.log(Level.INFO,"Exception while converting pfx keystore to jks for web remote ");
				e.printStackTrace();
				return jksFilePath;
			}catch(Exception e){
				jksFilePath  = null;
				logger.log(Level.INFO,"Exception while converting pfx keystore to jks for web remote ");
				e.printStackTrace();
				return jksFilePath;
			}
		  }
		  jksFilePath = null;
		  return jksFilePath;
    }
	
	/**
	 * Acts for the current user. A null user id does nothing, and exceptions are printed rather
	 * than thrown.
	 */
	public void closeActiveWebRemoteSessions() {
		try{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			if(userId!=null) {
				closeActiveWebRemoteSessions(userId);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// Looks up the user's open web remote sessions that have a recorded session id
	public void closeActiveWebRemoteSessions(Long userId) {
		if(userId != null) {
			String[] summaryId = {"SUMMARYID"};
			SelectQuery rdsQuery = new SelectQueryImpl(Table.getTable("RdsSummary"));
			// The left join is combined with SESSIONID NOT_EQUAL null below, so summaries without
			// a recording row, or whose row has no session id, are excluded. Together with USERID
			// and a null ENDTIME, this selects only the user's sessions that have no end time yet.
			Join join1 = new Join("RdsSummary", "RDPSessionRecordInfo", new String[] {"SUMMARYID"}, new String[] {"SUMMARYID"}, Join.LEFT_JOIN);
			rdsQuery.addJoin(join1);
			Criteria criteria = new Criteria(Column.getColumn("RdsSummary", "USERID"), userId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RdsSummary", "ENDTIME"), null, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("RDPSessionRecordInfo", "SESSIONID"), null, QueryConstants.NOT_EQUAL));
			
			rdsQuery.setCriteria(criteria);
			rdsQuery.addSelectColumn(Column.getColumn("RdsSummary", "*"));
			rdsQuery.addSelectColumn(Column.getColumn("RDPSessionRecordInfo", "*"));
			try {
				// The query runs through MDHSettings.getAllHelpdeskData, not DataAccessUtil as in
				// the other queries here.
				DataObject daOb = MDHSettings.getInstance().getAllHelpdeskData(rdsQuery);
				if(daOb.containsTable("RdsSummary")) {
					Iterator rows = daOb.getRows("RDPSessionRecordInfo");
					while(rows.hasNext()) {
						Row row = (Row)rows.next();
						String s = (String) row.get("SESSIONID");
					}
				}
			} catch (DataAccessException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
