/*
 * Connects the service desk to a remote query server, keeps its settings and schedules, and
 * reports on its scans. The constructor loads stored connection settings, or seeds them from a
 * JSON file on first use. testSSLAndSave checks the TLS handshake for both the remote server and
 * this desk's own web URL and adjusts per-module custom trust stores. It then runs testConnection,
 * and on success saveConnection stores the schedules, a password row and an integration key. Scan
 * code brackets each run with updateSWScanStartAudit and updateSWScanEndAudit, and
 * getServerDetails turns the latest audit row into client messages. Every configuration read and
 * write goes through one JSON object that IntegrationUtil keeps under the service name, and the
 * static protocol, port and path fields are shared by all instances.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import jakarta.xml.bind.DatatypeConverter;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolarwindsUtil 
{
	/**
	 * Default connection settings. Because they are static, every instance and every request sees
	 * whatever init last stored here.
	 */
	private static String protocol = "HTTPS";
	private static Long port = 17778L;
	private static String path = "/SolarWinds/InformationService/v3/Json/Query";
	private static Logger logger = Logger.getLogger(SolarwindsUtil.class.getName());
	private static SolarwindsUtil solarwindsUtil= null;
	/**
	 * Keys whose presence means a server has actually been configured. A configuration that holds
	 * only the PROTOCOL/PORT/PATH seed counts as initialized but not as configured.
	 */
	String[] paramNames = {"SERVER_NAME","USER_NAME","PASSWORD","SCHEDULE_ID","AUDIT_ID"};
	
	/**
	 * Each construction reads the stored integration configuration, and on first use it also
	 * writes one, so creating an instance touches persistence.
	 */
	public SolarwindsUtil() throws Exception
	{
		init();
	}
	
	/**
	 * If nothing is stored yet, copies PROTOCOL, PORT and PATH from
	 * conf/Asset/solarwinds/solarwinds_configuration.json under the server home into the stored
	 * configuration. In that branch the static fields keep their current values. Otherwise the
	 * stored values overwrite the static fields.
	 */
	private void init() throws Exception {
		if (!isSolarwindsInitialized()) {
			JSONObject connectionObj = new JSONObject();
			String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + "conf" + File.separator + "Asset" + File.separator + "solarwinds";
			// getString and getLong throw a JSONException if the file lacks any of the three keys,
			// so construction fails.
			JSONObject configObj = CommonUtil.getInstance().readJSONFile(filePath+File.separator+"solarwinds_configuration.json");
			connectionObj.put("PROTOCOL",configObj.getString("PROTOCOL"));
			connectionObj.put("PORT",configObj.getLong("PORT"));
			connectionObj.put("PATH",configObj.getString("PATH"));
			updateSolarwindsConfiguration(connectionObj);
		}else {
			JSONObject connectionObj = getSolarwindsConfiguration();
			logger.log(Level.INFO, "Solarwinds Configuration details exists");
			protocol = connectionObj.getString("PROTOCOL");
			port = connectionObj.getLong("PORT");
			path = connectionObj.getString("PATH");
		}
	}

	/**
	 * Returns true only when a POST of a one-row query with basic authentication gets HTTP 200. A
	 * password in configurationJson wins; failing that, the PASSWORD field of the old
	 * configuration holds a PasswordInfo row id, which is resolved to the stored secret.
	 */
	public Boolean testConnection(JSONObject configurationJson, JSONObject oldConfigurationJson) throws Exception {
		
		String serverName = configurationJson.getString("SERVER_NAME");
		String userName = configurationJson.getString("USER_NAME");
		
		String password = null;
		if(configurationJson.has("PASSWORD")) {
			password = configurationJson.getString("PASSWORD");
		}else if(oldConfigurationJson.has("PASSWORD")) {
			Long passwdId = oldConfigurationJson.getLong("PASSWORD");
			password = getPassword(passwdId);
			// Writing the resolved password back means that later steps which test
			// configurationJson for a PASSWORD key, such as saveConnection, will find one.
			configurationJson.put("PASSWORD",password);
		}
		
		try {
			// Uses the shared static protocol, port and path, so only the server name and the
			// credentials come from the caller.
			HttpURLConnection connection = getHttpURLConnection(protocol,serverName,port,path);
			String userCredentials = userName + ":" + password;
			// Standard basic authentication: the UTF-8 bytes of "user:password" are base64 encoded
			// and prefixed with "Basic ".
			String basicAuth = "Basic " + new String(DatatypeConverter.printBase64Binary(userCredentials.getBytes("UTF-8")));
			connection.setRequestProperty("Authorization", basicAuth); 
			connection.setRequestProperty("Content-Type", "application/json"); 
			OutputStream os = connection.getOutputStream();
			JSONObject inputData = new JSONObject();
			// Only the status code matters and the response body is never read, so a minimal query
			// is enough to prove both reachability and credentials.
			inputData.put("query","SELECT TOP 1 NodeID from Orion.Nodes");
			// The parameters field is sent as the text "null", not as a JSON null.
			inputData.put("parameters","null");
			os.write(inputData.toString().getBytes());
			os.close();
			
			connection.connect();
			
			// Any code other than 200 gives false. Exceptions such as a refused connection, a
			// handshake failure or a 5 second timeout are printed and also give false, so callers
			// cannot tell the causes apart.
			if(connection.getResponseCode() == 200) {
				logger.log(Level.INFO, "Solarwinds Test Successfull");
				return true;
			}
			logger.log(Level.INFO, "Solarwinds Test Failed with : {0}",connection.getResponseCode());
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Validates a new or edited server, manages trust stores, and saves only when everything
	 * passes. The response carries status, an optional msg, and failedUrl, a set of URLs whose
	 * certificates need the user's consent. paramMap forwards the caller's user agent and IP
	 * address to every trust-store change.
	 */
	public JSONObject testSSLAndSave(JSONObject configurationJson,JSONObject sslConfigurationJson) throws Exception {
		
		JSONObject response = new JSONObject();
		JSONObject paramMap = new JSONObject();
		paramMap.put("user_Agent", sslConfigurationJson.optString("user_Agent"));
		paramMap.put("ip_Address", sslConfigurationJson.optString("ip_Address"));
		String newServerName = configurationJson.getString("SERVER_NAME");
		boolean isCheckBoxEnable = configurationJson.optBoolean("isCheckBoxEnable");

		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		String msg = null;
		String failedUrlsForSdp = null;

		boolean isSuccess = true;
		boolean isTestConnectionSuccess = false;
		
		boolean isSolarwindsCustomTrustStoreConfigured = false;
		// Counts as changed until the stored name matches case-insensitively. optString gives ""
		// when there is no stored name, so the very first save always counts as a change.
		boolean isSolarwindsServerChanged = true; 

		JSONObject oldConfigurationJSon = getSolarwindsConfiguration();
		// Flag left by the previous attempt when it reported untrusted URLs. It is copied into the
		// new configuration so that a save keeps it.
		boolean isTrustStoreNeeded = oldConfigurationJSon.optBoolean("isTrustStoreNeeded",false);

		String oldServerName = oldConfigurationJSon.optString("SERVER_NAME");

		configurationJson.put("isTrustStoreNeeded",isTrustStoreNeeded);

		if(oldServerName != null && oldServerName.equalsIgnoreCase(newServerName)){
			isSolarwindsServerChanged = false;
		}
		
		// The handshake probe is skipped only when the server is unchanged and the previous
		// attempt needed no trust store. Otherwise the new host is probed before any credentials
		// are sent.
		if(!isSolarwindsServerChanged && !isTrustStoreNeeded) {
			isTestConnectionSuccess=testConnection(configurationJson,oldConfigurationJSon);
		}else {
			// The shared Long port is converted to an int for the probe, for example 17778L
			// becomes 17778.
			JSONObject hStatusRes1=PKIXPathUtil.getInstance().getHandshakeStatus("false", newServerName, Integer.parseInt(String.valueOf(port)));
			logger.log(Level.INFO,"Handshake status: {0}",hStatusRes1);

			// Only the exact combination status "failed", type "warning" and code 4001 leads to
			// trust-store handling. Any other status that is not "success" ends with the hostname
			// failure message, and success or a missing status continues without trust-store
			// changes.
			if(hStatusRes1.has("status") && "failed".equals(hStatusRes1.optString("status")) &&
			hStatusRes1.has("type") && "warning".equals(hStatusRes1.optString("type")) &&
			hStatusRes1.has("code") && 4001L == Long.parseLong(hStatusRes1.optString("code"))){
				logger.log(Level.INFO,"Solarwinds server in https mode");		
				if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("solarwinds_integration")){			
					isSolarwindsCustomTrustStoreConfigured = true;
				}
				// When the checkbox is ticked, the presented certificate is stored for the module.
				// The fifth argument is true to add a new store and false to update an existing
				// one, as the log lines show. The connection is tested only after that.
				if(isCheckBoxEnable){
					if(isSolarwindsCustomTrustStoreConfigured){							
						logger.log(Level.INFO,"Going to update customTrustStore in Solarwinds server");	
						PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("false", "solarwinds_integration", newServerName, Integer.parseInt(String.valueOf(port)), false, paramMap);
					}
					else{		
						logger.log(Level.INFO,"Going to add customTrustStore in Solarwinds server");							
						PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("false", "solarwinds_integration", newServerName, Integer.parseInt(String.valueOf(port)), true, paramMap);
						isSolarwindsCustomTrustStoreConfigured=true;
					}	
					isTestConnectionSuccess=testConnection(configurationJson,oldConfigurationJSon);
				}else{
					// Without the checkbox, the save fails and failedUrl lists "server : port",
					// for example "host : 17778", plus this desk's own URL if its check also
					// failed.
					Set<String> failedUrls=new HashSet<String>();
					failedUrlsForSdp=checkSdp(isCheckBoxEnable,sslConfigurationJson);
					if(failedUrlsForSdp !=null){
						failedUrls.add(failedUrlsForSdp);
					}
					String pkixFailedUrls= newServerName + " : " + port;
					failedUrls.add(pkixFailedUrls);
					msg = bnd.getString("swintegration.testconnection.pkix.alert");
					response.put("failedUrl",failedUrls);
					response.put("status","Failure");
					isSuccess = false;
				}
			}else if(hStatusRes1.has("status") && !"success".equals(hStatusRes1.optString("status"))){
				msg = bnd.getString("swintegration.hostname.failure.testsslandsave");
				response.put("status","Failure");
				isSuccess = false;
			}else{
				logger.log(Level.INFO,"Solarwinds Handshake success");	
			}	
		}
			// Reached on a skipped probe, a successful handshake or a consented trust store. This
			// desk's own URL is checked here, and only a pass on both sides lets a successful
			// connection test save.
			if(isSuccess){
				Set<String> failedUrls=new HashSet<String>();
				failedUrlsForSdp=checkSdp(isCheckBoxEnable,sslConfigurationJson);

				if(failedUrlsForSdp !=null){
					failedUrls.add(failedUrlsForSdp);	
					response.put("failedUrl",failedUrls);
					msg = bnd.getString("swintegration.testconnection.pkix.alert");
					response.put("status","Failure");
					// On failure the module store goes back to the earlier server if the server
					// changed and a store was set for it. If there was no earlier server, both
					// module stores are removed, so a failed first setup leaves no trust store
					// behind.
					if(oldServerName != null && !oldServerName.isEmpty()){
						if(isSolarwindsServerChanged && isSolarwindsCustomTrustStoreConfigured && oldServerName != null){
							PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("false", "solarwinds_integration", oldServerName, Integer.parseInt(String.valueOf(port)), false, paramMap);
						}	
					}else{
						revertCustomTrustStore(paramMap);
					}
				}else if(isTestConnectionSuccess){
					// saveConnection's response replaces this one. Its copy of the saved
					// configuration becomes the base for the flag update below, so that update
					// keeps the newly saved keys.
					response = saveConnection(configurationJson,oldConfigurationJSon);
					oldConfigurationJSon = response.has("oldConfigurationJSon") ? response.getJSONObject("oldConfigurationJSon") : oldConfigurationJSon;
				}else{
					if(oldServerName != null && !oldServerName.isEmpty()){
						if(isSolarwindsServerChanged && isSolarwindsCustomTrustStoreConfigured && oldServerName != null){
							PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("false", "solarwinds_integration", oldServerName, Integer.parseInt(String.valueOf(port)), false, paramMap);
						}	
					}else{
						revertCustomTrustStore(paramMap);
					}
					msg = bnd.getString("swintegration.failure.testsslandsave");
					response.put("status","Failure");
				}
			}			
			
			// The trust-store flag is written only when it flips: on when any failedUrl was
			// reported, off when none was. A stored true forces the handshake probe on the next
			// attempt.
			if(response.has("failedUrl") && !isTrustStoreNeeded){
				oldConfigurationJSon.put("isTrustStoreNeeded",true);
				updateSolarwindsConfiguration(oldConfigurationJSon);
			}else if(!response.has("failedUrl") && isTrustStoreNeeded){
				oldConfigurationJSon.put("isTrustStoreNeeded",false);
				updateSolarwindsConfiguration(oldConfigurationJSon);
			}

			// msg stays null on the save path, so this does not overwrite the message that
			// saveConnection put in the response.
			if(msg != null){
				response.put("msg",msg);
			}
		
		return response;
	}

	/**
	 * Removes the trust stores for both this desk's module and the remote module. It is used when
	 * there is no earlier server to fall back to.
	 */
	private void revertCustomTrustStore(JSONObject paramMap) throws Exception {
		PKIXPathUtil.getInstance().removeCustomTrustStore("sdp_solarwinds_integration",paramMap);
		PKIXPathUtil.getInstance().removeCustomTrustStore("solarwinds_integration",paramMap);					
	}

	/**
	 * Persists a configuration that has already been tested. It edits the existing one, building
	 * audit-history diffs, or adds a new one, then makes sure a usable integration key exists. The
	 * returned status is Failure only when the key check fails.
	 */
	private JSONObject saveConnection(JSONObject configurationJson, JSONObject oldConfigurationJSon) throws Exception {
		JSONObject response = new JSONObject();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		String msg = null;
		boolean isSuccess=true;

		// Any PASSWORD key counts as a change, including one that testConnection put back after
		// resolving the stored password.
		Boolean isPasswdChanged = Boolean.FALSE;
		if(configurationJson.has("PASSWORD")) {
			isPasswdChanged = Boolean.TRUE;
		}

		if(isSwIntegrationConfigured()) {
			logger.log(Level.INFO,"Updating solarwinds configuration");
			
			// The previous schedule rows are read by the old SCHEDULE_ID before new schedules are
			// added, so the diffs compare against the old start date and period.
			DataObject periodicDO = DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"),oldConfigurationJSon.getLong("SCHEDULE_ID"),QueryConstants.EQUAL));
			DataObject taskInputDO = DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),oldConfigurationJSon.getLong("SCHEDULE_ID"),QueryConstants.EQUAL));

			// Every save adds a fresh scan schedule and a fresh clean-up schedule. The new scan
			// schedule's id becomes SCHEDULE_ID.
			DataObject schDO = addSchedule(configurationJson);
			addCleanUpSchedule(configurationJson);
			List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();

			if(periodicDO.containsTable("Periodic") && taskInputDO.containsTable("Task_Input"))
			{	
				Long startDate=((Timestamp)periodicDO.getFirstValue("Periodic", "START_DATE")).getTime();
				Long repeatFreq = (Long)periodicDO.getFirstValue("Periodic", "TIME_PERIOD");
				// TIME_PERIOD is stored in hours; the client works in days
				repeatFreq = repeatFreq/24;

				if(configurationJson.has("start_date") && configurationJson.getLong("start_date") != startDate)
				{
					SimpleDateFormat userDateFormat = new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
					// Both dates are epoch milliseconds, shown in the user's date format in the
					// history entry.
					FieldDiff diff1 = new FieldDiff("schedule_date", userDateFormat.format(startDate), userDateFormat.format(configurationJson.getLong("start_date")));
					historyDiffValues.add(diff1);
				}
				// Example: a stored TIME_PERIOD of 168 is compared as 7 days. A client value of 14
				// records a change from 7 to 14.
				if(configurationJson.has("repeat_freq") && configurationJson.getLong("repeat_freq") != repeatFreq )
				{
					FieldDiff diff2 = new FieldDiff("repeat_frequency", repeatFreq, configurationJson.getString("repeat_freq"));
					historyDiffValues.add(diff2);
				}	
			}	
			// Unlike the case-insensitive check in testSSLAndSave, name changes are detected
			// case-sensitively here.
			if(!oldConfigurationJSon.getString("SERVER_NAME").equals(configurationJson.getString("SERVER_NAME")))
			{
				FieldDiff diff3 = new FieldDiff("server_name", oldConfigurationJSon.getString("SERVER_NAME"), configurationJson.getString("SERVER_NAME"));
				historyDiffValues.add(diff3);
			}
			if(!oldConfigurationJSon.getString("USER_NAME").equals(configurationJson.getString("USER_NAME")))
			{
				FieldDiff diff4 = new FieldDiff("user_name", oldConfigurationJSon.getString("USER_NAME"), configurationJson.getString("USER_NAME"));
				historyDiffValues.add(diff4);
			}
				
			// The configuration is stored only if the scheduler returned a Task_Input row.
			// Otherwise nothing is saved, but the system log entry below is still written.
			if(schDO.containsTable("Task_Input")) {
				Long schId = (Long)schDO.getFirstValue("Task_Input", "SCHEDULE_ID");
				configurationJson.put("SCHEDULE_ID", schId.toString());
				logger.log(Level.INFO,"Schedule added with ID : {0}",schId);
				// The stored PASSWORD is the id of a PasswordInfo row, not the secret. A new
				// secret overwrites DOMAINPASSWORD in that same row, so the id never changes.
				Long passwdId = oldConfigurationJSon.getLong("PASSWORD");
					if(configurationJson.has("PASSWORD")) {
					UpdateQuery upPassword = new UpdateQueryImpl("PasswordInfo");
					upPassword.setUpdateColumn("DOMAINPASSWORD",configurationJson.getString("PASSWORD"));
					upPassword.setCriteria(new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"),passwdId,QueryConstants.EQUAL));
					ResourcesUtil.getInstance().update(upPassword);
					if(isPasswdChanged)
					{
						FieldDiff diff4 = new FieldDiff("password", false, true);
						historyDiffValues.add(diff4);
					}	
				}
				// The plain password is replaced by the row id before the merge, so the stored
				// configuration keeps only the id on this path.
				configurationJson.put("PASSWORD",passwdId);
				updateSolarwindsConfiguration(configurationJson);
				// History is written only when at least one field differed. A password change is
				// logged as false to true, without its values.
				if(!historyDiffValues.isEmpty())
				{
					HashMap<String, Object> paraMap = new HashMap();
					paraMap.put("module","solarwinds_integration");
					paraMap.put("operation","edit");
					paraMap.put("entityId", IntegrationUtil.getInstance().getIntegrationServiceID("solarwinds"));
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues,null,paraMap);
				}
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Scan","Solarwinds Integration","Solarwinds configuration updated","",2,2,ServiceDeskUtil.getInstance().getUserId());
				
		}else {
			logger.log(Level.INFO,"adding new solarwinds configuration");
			// First configuration: both schedules are created. The password is stored in a new
			// PasswordInfo row whose generated id replaces the plain value in the configuration.
			DataObject schDO = addSchedule(configurationJson);
			addCleanUpSchedule(configurationJson);
			if(schDO.containsTable("Task_Input")) {
				Long schId = (Long)schDO.getFirstValue("Task_Input", "SCHEDULE_ID");
				logger.log(Level.INFO,"Schedule added with ID : {0}",schId);
				configurationJson.put("SCHEDULE_ID",schId);
				// Start date and frequency live only in the Periodic row, and getServerDetails
				// reads them back from there.
				configurationJson.remove("start_date");
				configurationJson.remove("repeat_freq");

				Row row = new Row("PasswordInfo");
				row.set("DOMAINPASSWORD",configurationJson.get("PASSWORD"));
				DataObject passwd = ResourcesUtil.getInstance().constructDataObject();
				passwd.addRow(row);
				passwd = ResourcesUtil.getInstance().add(passwd);
				Long passwdId = passwd.getFirstRow("PasswordInfo").getLong("PASSWORDID");
				logger.log(Level.INFO,"Password added with ID : {0}",passwdId);
				configurationJson.put("PASSWORD",passwdId);

				updateSolarwindsConfiguration(configurationJson);
				HashMap<String, Object> paraMap = new HashMap();
				paraMap.put("module","solarwinds_integration");
				paraMap.put("operation","add");
				paraMap.put("entityId", IntegrationUtil.getInstance().getIntegrationServiceID("solarwinds"));
				paraMap.put("currentValue", configurationJson.getString("SERVER_NAME"));
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((List)null,null,paraMap);

				ServiceDeskUtil.getInstance().populateSystemLog("Scan","Solarwinds Integration","Solarwinds configured","",2,1,ServiceDeskUtil.getInstance().getUserId());
			}
		}


		// The integration key is found by its fixed name. Success must carry the SDAdmin role.
		// Failure, meaning no key was found, creates one. Expired fails the save. InActive renames
		// the old key to free the name and then creates a new one.
		JSONObject apiKeyJson = getApiKey();
		String apiKeyStatus = apiKeyJson.getString("status");
		if(apiKeyStatus.equalsIgnoreCase("success")) {
			if(!IntegrationKeyUtil.getInstance().isIntegrationKeyHasRole(apiKeyJson.getString("API_KEY"), "SDAdmin")) {
				logger.log(Level.SEVERE, "Integration key created for Solarwinds does not have administrator privilege");
				msg = bnd.getString("sdp.discovery.swintegration.key.nonadmin");
				isSuccess = false;
			}
		}
		else if(apiKeyStatus.equalsIgnoreCase("Failure")) {
			apiKeyStatus = addApiKey();
			// addApiKey returns null when the API result lacks the key, which fails the save. It
			// throws when the API call itself fails.
			isSuccess = (apiKeyStatus!=null)? true : false;
		}else if (apiKeyStatus.equalsIgnoreCase("Expired")) {
			msg = bnd.getString("sdp.discovery.swintegration.key.expired.save");
			isSuccess = false;                            
		}else if(apiKeyStatus.equalsIgnoreCase("InActive"))
		{
			// optLong gives 0 if getApiKey returned no uniqueId.
			Long uniqueIdForRename = apiKeyJson.optLong("uniqueId");                
			UpdateQuery integKeyUpdateQuery = new UpdateQueryImpl("IntegrationKeyDefinition");
			integKeyUpdateQuery.setUpdateColumn("NAME", "Solarwinds_Deleted_"+uniqueIdForRename);
			Criteria integKetCrit = new Criteria(Column.getColumn("IntegrationKeyDefinition","ID"),uniqueIdForRename,QueryConstants.EQUAL);
			integKeyUpdateQuery.setCriteria(integKetCrit);
			ResourcesUtil.getInstance().update(integKeyUpdateQuery); 
			logger.log(Level.INFO,"Integration key has been manually deleted in UI by user. The deleted solarwinds API key has been renamed successfully to Solarwinds_deleted_"+uniqueIdForRename);                        
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Integration Key","Integration key has been manually deleted in UI by user. The deleted solarwinds API key has been renamed successfully to Solarwinds_deleted_"+uniqueIdForRename,"",2,2);
			// isSuccess stays true on this path, so the block below sets the final status and
			// message. API_KEY remains in the response.
			response.put("status","Success");
			response.put("API_KEY",addApiKey());
		}
		if(isSuccess) {
			// Carries the configuration as just saved, with PASSWORD as a row id, back to
			// testSSLAndSave.
			response.put("oldConfigurationJSon",configurationJson);
			response.put("status","Success");
			msg = bnd.getString("sdp.discovery.swintegration.success.save");
		}
		else {
			response.put("status","Failure");
		}
		if(msg != null) {
			response.put("msg",msg);
		}
		
		return response;
	}
	
	/**
	 * Builds the client view of the configuration: schedule, next and previous run, and a readable
	 * summary of the last scan. Configured but missing schedule rows are reported as if no
	 * integration exists.
	 */
	public JSONObject getServerDetails() throws Exception
	{
		
		if(isSwIntegrationConfigured())
		{
			JSONObject res = getSolarwindsConfiguration();
			Long schId = res.getLong("SCHEDULE_ID");
			DataObject periodicDO = DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"),schId,QueryConstants.EQUAL));
			DataObject taskInputDO = DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),schId,QueryConstants.EQUAL));
			SimpleDateFormat userDateFormat = new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
			if(periodicDO.containsTable("Periodic") && taskInputDO.containsTable("Task_Input"))
			{
				Long startSch=((Timestamp)periodicDO.getFirstValue("Periodic", "START_DATE")).getTime();
				Long repeatFreq = (Long)periodicDO.getFirstValue("Periodic", "TIME_PERIOD");

				// The next run comes from Task_Input's SCHEDULE_TIME, while the start date and
				// period come from Periodic.
				Long nextSch=((Timestamp)taskInputDO.getFirstValue("Task_Input", "SCHEDULE_TIME")).getTime();
				// Hours are turned back into whole days by integer division, for example 168
				// becomes 7 and 30 becomes 1.
				repeatFreq = repeatFreq/24L;
				String nextSchedule = userDateFormat.format(nextSch);
				res.put("start_date",startSch);	
				res.put("repeat_freq",repeatFreq);

				res.put("next_schedule", nextSchedule);
				// AUDIT_ID is rewritten at every scan start, so this always describes the most
				// recent scan.
				if(res.has("AUDIT_ID"))
				{
					Long auditId = res.getLong("AUDIT_ID");
					DataObject swScanAuditDO = DataAccessUtil.getInstance().get("SolarwindsScanAudit", new Criteria(Column.getColumn("SolarwindsScanAudit", "AUDITID"),auditId,QueryConstants.EQUAL));
					if(swScanAuditDO.containsTable("SolarwindsScanAudit"))
					{
						Row swScanAuditRow = swScanAuditDO.getFirstRow("SolarwindsScanAudit");

						Long prevTime = ((Timestamp) swScanAuditRow.get("STARTTIME")).getTime();
						String prevSchedule = userDateFormat.format(prevTime);
						res.put("prev_schedule",prevSchedule);

						Boolean isRunning = swScanAuditRow.getBoolean("ISRUNNING");
						if(isRunning)
							res.put("scan_status","running");
						else{
							Boolean scanStatus = swScanAuditRow.getBoolean("SCANSTATUS");
							SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
							if(scanStatus){

								String msg="";
								res.put("scan_status","success");
								JSONObject audit = new JSONObject();
								ArrayList<String> listRows = new ArrayList();
								Long systemSuccessCount = swScanAuditRow.getLong("SYSTEMSUCCESSCOUNT");
								Long networkDevicesSuccessCount = swScanAuditRow.getLong("NETWORKDEVICESSUCCESSCOUNT");
								Long systemFailedCount = swScanAuditRow.getLong("SYSTEMFAILEDCOUNT");
								Long networkDevicesFailedCount = swScanAuditRow.getLong("NETWORKDEVICESFAILEDCOUNT");
								Long unknownOidsCount = swScanAuditRow.getLong("UNKNOWNOIDCOUNT");

								Boolean dataFlag = false;
								// Example: 5 systems and 0 network devices succeeded, so the
								// workstation message is built with 5 and then wrapped in the
								// success message. Failures build a second row the same way.
								if(systemSuccessCount > 0 || networkDevicesSuccessCount > 0)
								{													
									if(systemSuccessCount > 0 && networkDevicesSuccessCount > 0)
									{
										msg = bnd.getString("sdp.discovery.swintegration.success.alldevices", new Long[] {systemSuccessCount, networkDevicesSuccessCount});
									}

									else if(systemSuccessCount > 0)
									{
										msg = bnd.getString("sdp.discovery.swintegration.success.workstations", new Long[] {systemSuccessCount});

									}
									else
									{
										msg = bnd.getString("sdp.discovery.swintegration.success.nwdevices", new Long[] {networkDevicesSuccessCount});
									}

									msg = bnd.getString("sdp.discovery.swintegration.success.msg.success",  new String[] {msg});
									listRows.add(msg);
									dataFlag = true;
								}
								if(systemFailedCount > 0 || networkDevicesFailedCount > 0)
								{
									if(systemFailedCount > 0 && networkDevicesFailedCount > 0)
									{
										msg = bnd.getString("sdp.discovery.swintegration.success.alldevices", new Long[] {systemFailedCount, networkDevicesFailedCount});
									}

									else if(systemFailedCount > 0)
									{
										msg = bnd.getString("sdp.discovery.swintegration.success.workstations", new Long[] {systemFailedCount});

									}
									else
									{
										msg = bnd.getString("sdp.discovery.swintegration.success.nwdevices", new Long[] {networkDevicesFailedCount});
									}
									msg = bnd.getString("sdp.discovery.swintegration.success.msg.failed", new String[] {msg});
									listRows.add(msg);
									// The unknown-OID count is reported only inside the failure
									// block, so it is not shown when nothing failed.
									if(unknownOidsCount > 0)
									{
										msg = bnd.getString("sdp.discovery.swintegration.success.unknownoid", new Long[] {unknownOidsCount});
										listRows.add(msg);
									}
									dataFlag = true;
								}

								// When every count is zero, a single no-data row is returned
								// instead.
								if(!dataFlag){
									msg = bnd.getString("sdp.discovery.swintegration.success.nodata");
									listRows.add(msg);
								}
								audit.put("list_rows",listRows);
								res.put("audit", audit);
							}
							else{
								res.put("scan_status","failure");

								// COMMENT must hold JSON with errorCode, plus Msg or failedUrl for
								// some codes. Text that is not JSON makes the constructor throw,
								// and the whole call fails.
								JSONObject errorJson=new JSONObject(swScanAuditRow.getString("COMMENT"));
								JSONObject errorResponseJson=new JSONObject();
								String errorMsg=null;
								Long errorCode=errorJson.getLong("errorCode");
								errorResponseJson.put("errorCode",errorCode);
								// Each known code picks a bundle message. Codes 4 and 5 also add a
								// troubleshooting link, and codes 9 and 10 expose the failed URLs.
								// Any other code falls back to the Msg stored with the error.
								if(errorCode == 1)
								{
									errorMsg = bnd.getString("sdp.discovery.swintegration.key.inactive.save");
								}
								else if(errorCode == 2)
								{
									errorMsg = bnd.getString("sdp.discovery.swintegration.key.expired.save");
								}
								else if(errorCode == 3)
								{
									errorMsg = bnd.getString("sdp.discovery.swintegration.key.not.available");
								}
								else if(errorCode == 4)
								{
									errorResponseJson.put("href_text",bnd.getString("sdp.inventory.home.scan.troubleshoot"));
									errorResponseJson.put("href_link", "/asset/Inventory_TroubleShooting.jsp#ER_SW_SDP_SERVER_URL_NOT_REACHABLE");
									errorMsg = bnd.getString("ae.discovery.swintegration.troubleshoot.msg");
								}
								else if(errorCode == 5)
								{
									errorResponseJson.put("href_text",bnd.getString("sdp.inventory.home.scan.troubleshoot"));
									errorResponseJson.put("href_link", "/asset/Inventory_TroubleShooting.jsp#ER_SW_SDP_SERVER_URL_NOT_REACHABLE");
									errorMsg = bnd.getString("sdp.discovery.swintegration.troubleshoot.msg");
								}
								else if(errorCode == 6)
								{
									errorMsg = bnd.getString("sdp.discovery.swintegration.failure.save");
								}
								else if(errorCode == 7)
								{
									errorMsg = bnd.getString("sdp.discovery.swintegration.cleanuptask.msg");
								}
								else if(errorCode == 8)
								{
									errorMsg = bnd.getString("sdp.discovery.swintegration.key.nonadmin");
								}
								else if(errorCode == 9){
									errorMsg = bnd.getString("swintegration.customtruststore.sdp.warning");	
									// Failed URLs are shown only while the stored trust-store flag
									// is still set. getBoolean throws if the flag was never
									// stored.
									if(res.getBoolean("isTrustStoreNeeded")){
										res.put("failedUrl",errorJson.getJSONArray("failedUrl"));
									}					
								}else if(errorCode == 10){
									errorMsg = bnd.getString("swintegration.customtruststore.sw.warning");
									if(res.getBoolean("isTrustStoreNeeded")){
										res.put("failedUrl",errorJson.getJSONArray("failedUrl"));
									}	
								}
								else
								{
									errorMsg = errorJson.getString("Msg");
								}

								errorResponseJson.put("msg",errorMsg);
								res.put("audit", errorResponseJson);
							}
						}
					}
					else
					{
						res.put("prev_schedule","-");
						res.put("scan_status","-");
					}
				}
				else
				{	
					res.put("prev_schedule","-");
					res.put("scan_status","-");
				}
				res.put("integration_exists",true);
				// Only the client-facing keys survive, so the PASSWORD row id, SCHEDULE_ID,
				// AUDIT_ID, PROTOCOL, PORT and PATH are never returned.
				return removeNonClientSwValues(res); 
			}
			else
			{
				return new JSONObject().put("integration_exists",false);
			}	
		}
		return new JSONObject().put("integration_exists",false);


	}

	/**
	 * Removes the trust stores for both modules, deletes the scan schedule, the password row and
	 * every schedule named SolarwindsCleanUpSchedule, then resets the configuration to the
	 * connection seed. Audit history is written only when a server had been configured.
	 */
	public String removeServerDetails(JSONObject paramMapResponse) throws Exception {

		Long serviceId = null;
		String serverName = null;
		if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("solarwinds_integration")){			
			PKIXPathUtil.getInstance().removeCustomTrustStore("solarwinds_integration",paramMapResponse);
		}							
		if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("sdp_solarwinds_integration")){			
			PKIXPathUtil.getInstance().removeCustomTrustStore("sdp_solarwinds_integration",paramMapResponse);
		}							

		if(isSwIntegrationConfigured()) {
			JSONObject config = getSolarwindsConfiguration();
			serviceId = IntegrationUtil.getInstance().getIntegrationServiceID("solarwinds");
			serverName = config.getString("SERVER_NAME");
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),config.get("SCHEDULE_ID"),QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"),config.get("PASSWORD"),QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),"SolarwindsCleanUpSchedule",QueryConstants.EQUAL));
		}
		JSONObject connectionObj = new JSONObject();
		connectionObj.put("PROTOCOL",protocol);
		connectionObj.put("PORT",port);
		connectionObj.put("PATH",path);
		connectionObj.put("isTrustStoreNeeded",false);
		// This writes directly rather than through updateSolarwindsConfiguration, so the old keys
		// are dropped instead of merged and the integration no longer counts as configured.
		IntegrationUtil.getInstance().updateIntegrationServiceConfiguration(connectionObj,"solarwinds");
		if(serviceId != null )
		{
			HashMap<String, Object> paraMap = new HashMap();
			paraMap.put("module","solarwinds_integration");
			paraMap.put("operation","delete");
			paraMap.put("entityId", serviceId);
			paraMap.put("previousValue", serverName);
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((List)null,null,paraMap);
		}	
		ServiceDeskUtil.getInstance().populateSystemLog("Scan","Solarwinds Integration","Solarwinds configuration deleted","",2,3,ServiceDeskUtil.getInstance().getUserId());
		return "Success";
	}
	
	/**
	 * Schedules the scan workflow as an Hourly schedule whose period is repeat_freq days in hours,
	 * for example 7 becomes 168. Both values are parsed with Long.parseLong and must be
	 * whole-number text. start_date is passed on as epoch milliseconds.
	 */
	private DataObject addSchedule(JSONObject configurationJson)
	{
		CalendarScheduler scheduler = new CalendarScheduler();
		Properties prop = new Properties();
	    prop.setProperty("scheduleName","SolarwindsSchedule");
	    prop.setProperty("workflowName","SolarwindsScheduleTemplate");
	    Long repeatHrs = Long.parseLong(configurationJson.getString("repeat_freq"));
	    repeatHrs = repeatHrs*24L;
	    prop.setProperty("scheduleType","Hourly");
	    prop.setProperty("startDate",configurationJson.getString("start_date"));
	    prop.setProperty("timePeriod",repeatHrs.toString());
	    prop.setProperty("threadPool","AssetNotification");
	    prop.put("isTransactionRequired", false);
	    DataObject schDO=scheduler.addSchedule(prop);
	    return schDO;
	}
	
	/**
	 * Schedules the clean-up workflow with the same period as the scan, starting 12 hours after
	 * it: start_date + 12 × 3,600,000 ms, so 1,000,000 becomes 43,201,000.
	 */
	private DataObject addCleanUpSchedule(JSONObject configurationJson)
	{
		Long oneHour = new Long(3600000);
		// Clean-up runs 12 hours after the scan schedule
		String startDateStr = String.valueOf((Long.parseLong(configurationJson.getString("start_date")) + (12*oneHour) ));
		
		CalendarScheduler scheduler = new CalendarScheduler();
		Properties prop = new Properties();
	    prop.setProperty("scheduleName","SolarwindsCleanUpSchedule");
	    prop.setProperty("workflowName","SolarwindsCleanUpTask");
	    Long repeatHrs = Long.parseLong(configurationJson.getString("repeat_freq"));
	    repeatHrs = repeatHrs*24L;
	    prop.setProperty("scheduleType","Hourly");
	    prop.setProperty("startDate",startDateStr);
	    prop.setProperty("timePeriod",repeatHrs.toString());
	    prop.setProperty("threadPool","AssetNotification");
	    prop.put("isTransactionRequired", false);
	    DataObject schDO=scheduler.addSchedule(prop);
	    return schDO;
	}
	
	private HttpURLConnection getHttpURLConnection(String protocol,String serverName,Long port,String path) throws Exception
	{
		StringBuffer urlString = new StringBuffer();
		if(protocol != null && serverName !=null && !protocol.equals("") && !serverName.equals(""))
		{
			if(protocol.equalsIgnoreCase("https")){
				urlString = urlString.append(protocol);
			}else{
				urlString = urlString.append("http");
			}
			urlString = urlString.append("://");
			urlString = urlString.append(SecurityUtil.getInstance().removeURLCharacters(serverName));
		}
		if(port != null && !port.equals(""))
		{
			urlString = urlString.append(":");
			urlString = urlString.append(port);
		}
		
		if(!urlString.toString().equalsIgnoreCase("") && path !=null && !path.equals("")) {
			urlString.append(path);
		}
		
		// If protocol or server name is empty, the text starts with a colon and new URL throws
		// MalformedURLException.
		URL url = new URL(urlString.toString());
		HttpURLConnection connection = null; 
		if(protocol != null && protocol.equalsIgnoreCase("https")){
			// System proxies are bypassed. TLS uses the socket factory built for this module's
			// trust store.
			connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
			((HttpsURLConnection)connection).setSSLSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule("solarwinds_integration"));
			// A certificate that the user trusted for this module alone may name another host; any other must name this one.
			((HttpsURLConnection)connection).setHostnameVerifier(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("solarwinds_integration") ? new TrustAllHostNameVerifier() : HttpsURLConnection.getDefaultHostnameVerifier());
		}else{
			connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		}
		// doOutput must be set before testConnection opens the output stream. Connecting and
		// reading each time out after 5000 ms.
		connection.setDoInput(true);
		connection.setDoOutput(true);			
		connection.setRequestMethod("POST");
		connection.setReadTimeout(5000);
		connection.setConnectTimeout(5000);
		
		return connection;
	}

	/**
	 * Accepts every host name. It is installed only when this module has a custom trust store.
	 */
	public class TrustAllHostNameVerifier implements HostnameVerifier {
		@Override
    	public boolean verify(String hostname, SSLSession session) {
        	return true;
    	}
	}
	
	/**
	 * Copies only the listed keys that are present into a new object. A null or empty key list
	 * returns the input object itself, not a copy.
	 */
	private JSONObject filterSwConfigDetails(String[] condition,JSONObject configObj) throws Exception
	{	
		if(condition != null && condition.length != 0)
		{
			JSONObject result = new JSONObject();
			for(String key :condition)
			{
				if(configObj.has(key)) {
					result.put(key,configObj.get(key));
				}
			}
			return result;
		}
		else
		{
			return configObj;
		}
	
	}
	
	/**
	 * Inserts a running audit row for a starting scan and points the configuration's AUDIT_ID at
	 * it. It must run before updateSWScanEndAudit, which finds the row by the same auditToken. The
	 * help desk comes from the current thread when set, and from the default otherwise.
	 */
	public DataObject updateSWScanStartAudit(Map<String, Object> audit) throws Exception
    {   
        String auditToken = (String)audit.get("auditToken");
        Timestamp startTime = (Timestamp)audit.get("startTime");
                
        DataObject addAuditDO = ResourcesUtil.getInstance().constructDataObject();
        Row auditRow = new Row("SolarwindsScanAudit");
        
        auditRow.set("AUDITTOKEN", auditToken);
        auditRow.set("ISRUNNING", true);
        auditRow.set("STARTTIME", startTime);
        
        Long helpDeskId = MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : MDHSettings.getInstance().getDefaultHelpdeskId();
        auditRow.set("HELPDESKID", helpDeskId);
        
        addAuditDO.addRow(auditRow);          
        addAuditDO = ResourcesUtil.getInstance().add(addAuditDO);
        
        Long auditId = (Long) addAuditDO.getFirstValue("SolarwindsScanAudit", "AUDITID");
        
        updateAuditId(auditId,helpDeskId);
        return addAuditDO;
    }

    /**
     * Closes the audit row that matches auditToken with the scan's results. Each map value is cast
     * to an exact type, so for example an Integer count throws ClassCastException.
     */
    public void updateSWScanEndAudit(Map<String, Object> audits) throws Exception
    {  
        UpdateQuery updAuditQuery = new UpdateQueryImpl("SolarwindsScanAudit");
        updAuditQuery.setUpdateColumn("SCANSTATUS", (Boolean) audits.get("scanStatus"));
        updAuditQuery.setUpdateColumn("STOPTIME", (Timestamp) audits.get("endTime"));
        updAuditQuery.setUpdateColumn("DEVICESCANNEDCOUNT", (Long) audits.get("totalScanned"));
        updAuditQuery.setUpdateColumn("DEVICESUCCESSCOUNT", (Long) audits.get("totalSuccess"));
        updAuditQuery.setUpdateColumn("NEWDEVICECOUNT", (Long) audits.get("addedCount"));
        updAuditQuery.setUpdateColumn("REMOVEDDEVICECOUNT", (Long) audits.get("deletedCount"));
        updAuditQuery.setUpdateColumn("SYSTEMSUCCESSCOUNT", (Long) audits.get("systemSuccessCount"));
        updAuditQuery.setUpdateColumn("NETWORKDEVICESSUCCESSCOUNT", (Long) audits.get("networkDevicesSuccessCount"));
        updAuditQuery.setUpdateColumn("SYSTEMFAILEDCOUNT", (Long) audits.get("systemFailedCount"));
        updAuditQuery.setUpdateColumn("NETWORKDEVICESFAILEDCOUNT", (Long) audits.get("networkDevicesFailedCount"));
        updAuditQuery.setUpdateColumn("UNKNOWNOIDCOUNT", (Long) audits.get("unknownOidsCount"));
        updAuditQuery.setUpdateColumn("LASTSCANADDED", (String) audits.get("addedList"));
        updAuditQuery.setUpdateColumn("LASTSCANREMOVED", (String) audits.get("removedList"));
    
		updAuditQuery.setUpdateColumn("COMMENT", (String) audits.get("comment"));
		updAuditQuery.setUpdateColumn("ISRUNNING",false);
        Criteria c = new Criteria(Column.getColumn("SolarwindsScanAudit","AUDITTOKEN"),(String)audits.get("auditToken"),QueryConstants.EQUAL);
        // The check runs before this update is applied, so the current scan's own success does not
        // count. The first scan ever to succeed is therefore flagged ISFIRSTSCAN.
        boolean isOldScan = hasHadASuccessfulScan();
        if(!isOldScan)
        {
            updAuditQuery.setUpdateColumn("ISFIRSTSCAN", true);
        }

        updAuditQuery.setCriteria(c);
        ResourcesUtil.getInstance().update(updAuditQuery);
    }


	/**
	 * True when any audit row has SCANSTATUS true. No other filter is applied.
	 */
	private boolean hasHadASuccessfulScan() throws Exception
    {
        SelectQuery successQuery=new SelectQueryImpl(new Table("SolarwindsScanAudit"));
        successQuery.addSelectColumn(Column.getColumn("SolarwindsScanAudit", "AUDITID"));
        Criteria c=new Criteria(Column.getColumn("SolarwindsScanAudit", "SCANSTATUS"), true, QueryConstants.EQUAL);
        successQuery.setCriteria(c);
        DataObject sDO=ResourcesUtil.getInstance().get(successQuery);
        if (sDO.containsTable("SolarwindsScanAudit")){
            return true;
        }
        return false;
    }
	
	/**
	 * Creates an active key with the SDAdmin role for the current user, under the fixed name that
	 * getApiKey searches for. It returns the key text, or null if the result has none.
	 */
	private String addApiKey() throws Exception
    {
        JSONObject integrationKey = new JSONObject();
        integrationKey.put("name", "Solarwinds");
        integrationKey.put("status", "active");
        integrationKey.put("roles",new JSONArray().put(new JSONObject().put("id",UserAPIUtil.getInstance().getRoleId("SDAdmin"))));
        integrationKey.put("technician_id", ServiceDeskUtil.getInstance().getUserId());
        integrationKey.put("validity", 0L);
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("integration_key", null, integrationKey, null, true, true, false, false, null, false,false);
        if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            JSONObject result = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONObject("integration_key");
            if(result != null)
            {
                return result.getString("key");
            }
            return null;
        }else{
            throw new Exception("Exception while creating integration key");
        }
    }
	
	/**
	 * Looks up keys by the fixed name and inspects only the first match. Returns Success with the
	 * decrypted key, Expired, InActive with the key id, or Failure when there is no match or the
	 * API call fails.
	 */
	public JSONObject getApiKey() throws Exception
    {
        JSONObject response = new JSONObject();
        JSONObject search_criteria =  new JSONObject();
        search_criteria.put("field", "name");
        search_criteria.put("condition", "=");
        search_criteria.put("value", "Solarwinds");
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("integration_key", new JSONObject().put("search_criteria", search_criteria), null, null,false,false);
        if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            JSONArray result = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("integration_keys");
            if(result.length() > 0){
            	JSONObject integrationKey=result.getJSONObject(0);
            
            	if(integrationKey.getString("status").equalsIgnoreCase("active")){
            	
	            	Long currentTime=System.currentTimeMillis();
            		// org.json's NULL equals null, so a JSON-null validity skips the expiry test.
            		// A value of -1 is never treated as expired, and any other value at or before
            		// now is.
            		if( !(integrationKey.get("validity").equals(null)) &&  integrationKey.getJSONObject("validity").getLong("value") <= currentTime &&  integrationKey.getJSONObject("validity").getLong("value") != -1L){
                		response.put("status", "Expired");
                		return response;
                    }
               	
                    String apiKey = CryptoUtil.decrypt(integrationKey.getString("key"));
                    response.put("status", "Success");
                    response.put("API_KEY",apiKey);
                    return response;
                }else{
                	response.put("status", "InActive");
			Long uniqueIdForRename = integrationKey.getLong("id");
			response.put("uniqueId",uniqueIdForRename);
                    return response;
                }
        	}
        	
        }
        return response.put("status","Failure");
    }
	
	
	/**
	 * Merges the new AUDIT_ID into the stored configuration, keeping all other keys.
	 */
	private void updateAuditId(Long auditId,Long helpdeskId) throws Exception
    {
        JSONObject confObj = getSolarwindsConfiguration();
		confObj.put("AUDIT_ID", auditId);
		updateSolarwindsConfiguration(confObj);
    }
	
	/**
	 * Reads conf/SolarwindsAudit/solarwindsSummary/Solarwinds_summary_<auditId>.json and deletes
	 * it, so a second call for the same id returns null. Directory-traversal characters are
	 * stripped from the id first.
	 */
	public JSONObject getScanSummary(String auditId) throws Exception
    {
		String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + "conf" + File.separator + "SolarwindsAudit" + File.separator + "solarwindsSummary";
		File file = new File(filePath+File.separator+"Solarwinds_summary_"+SecurityUtil.getInstance().removeDirectoryTraversalChars(auditId)+".json");
		if(file.exists())
		{
			JSONObject auditObj = CommonUtil.getInstance().readJSONFile(filePath+File.separator+"Solarwinds_summary_"+SecurityUtil.getInstance().removeDirectoryTraversalChars(auditId)+".json");
			file.delete();
			return auditObj;
		}
		return null;
	}
	
	/**
	 * Returns every audit row still marked ISRUNNING, whatever its start time.
	 */
	public DataObject getAllRunningScans() throws Exception
	{
		SelectQuery auditQuery = new SelectQueryImpl(Table.getTable("SolarwindsScanAudit"));
		auditQuery.addSelectColumn(Column.getColumn("SolarwindsScanAudit","*"));
		auditQuery.setCriteria(new Criteria(Column.getColumn("SolarwindsScanAudit","ISRUNNING"),true,QueryConstants.EQUAL));
		return ResourcesUtil.getInstance().get(auditQuery);
	}
	
	/**
	 * Merges the incoming keys over the stored configuration: incoming values replace stored ones
	 * and other stored keys are kept. When nothing is stored, swConf is saved as it is. Removing a
	 * key needs a direct write, as removeServerDetails does.
	 */
	public void updateSolarwindsConfiguration(JSONObject swConf) throws Exception {
		logger.log(Level.INFO,"Update solarwinds configuration invoked");
		if(isSolarwindsInitialized()) {
			JSONObject oldConfig = getSolarwindsConfiguration();
			Iterator<String> keys = swConf.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				oldConfig.put(key,swConf.get(key));
			}
			swConf = oldConfig;
		}
		IntegrationUtil.getInstance().updateIntegrationServiceConfiguration(swConf,"solarwinds");
	}
	
	private boolean isSolarwindsInitialized() throws Exception{
		JSONObject config = getSolarwindsConfiguration();
		if(config != null && !config.isEmpty()) return true;
		return false;
	}
	
	private boolean isSwIntegrationConfigured() throws Exception
	{
		// Example: after removeServerDetails only the connection seed and the flag remain, none of
		// paramNames is present, and this returns false.
		JSONObject serverDetails = filterSwConfigDetails(paramNames,getSolarwindsConfiguration());
		if(serverDetails != null && !serverDetails.isEmpty())
		{
			return true;	
		}
		return false;
		
	}

	public JSONObject getSolarwindsConfiguration() throws Exception {
		// optJSONObject gives null when the service has no configuration object, which the callers
		// treat as not initialized.
		return IntegrationUtil.getInstance().getServiceDetails(IntegrationUtil.getInstance().getServiceID("solarwinds")).optJSONObject("configuration");
	}


	/**
	 * Whitelist of keys that may be sent to the client.
	 */
	private JSONObject removeNonClientSwValues(JSONObject config) throws Exception {
		String[] keys = {"SERVER_NAME","USER_NAME","next_schedule","start_date","repeat_freq","prev_schedule","next_schedule","scan_status","integration_exists","audit","failedUrl","isTrustStoreNeeded"};
		return filterSwConfigDetails(keys,config);
	}

	/**
	 * Looks up a stored secret by its PasswordInfo id, returning null when there is no such row.
	 */
	public String getPassword(Long passwdId) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PasswordInfo"));
		sql.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("PasswordInfo","PASSWORDID"),passwdId,QueryConstants.EQUAL));
		DataObject PasswdDO = DataAccessUtil.getInstance().get(sql);
		if(PasswdDO.containsTable("PasswordInfo")) {
			return (String)PasswdDO.getFirstValue("PasswordInfo","DOMAINPASSWORD");
		}
		return null;
	}

	/**
	 * Checks this desk's own web URL for trust problems. If the scheme is http, a desk trust store
	 * is not needed and any existing one is removed, so the result is null. Otherwise the
	 * handshake check decides, and its failed URL, if any, is returned.
	 */
	public String checkSdp(boolean isCheckBoxEnable,JSONObject sslConfigurationJson) throws Exception {
       	String sdpProtocol=ServiceDeskUtil.getInstance().getScheme();
       	try {
       	// The request scheme from security settings wins. If it cannot be read, the scheme from
       	// ServiceDeskUtil is kept.
       	SecuritySettingsUtil securitySettingsUtil = new SecuritySettingsUtil();
       	sdpProtocol= securitySettingsUtil.getRequestScheme();
       	} catch (Exception e) {
       		logger.log(Level.INFO,"sdp protocol in getScheme ::");
       	}
       	String failedurls=null;
       	JSONObject paramMap=null;
       	// paramMap stays null when no SSL details were given, and the trust-store calls receive
       	// null.
       	if(sslConfigurationJson != null && !sslConfigurationJson.isEmpty()){
       		paramMap = new JSONObject();
       		paramMap.put("user_Agent", sslConfigurationJson.optString("user_Agent"));
       		paramMap.put("ip_Address", sslConfigurationJson.optString("ip_Address"));
       	}
       	if(sdpProtocol != null && sdpProtocol.equalsIgnoreCase("http")){
       		logger.log(Level.INFO,"sdp server in http mode");
       		if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("sdp_solarwinds_integration")){
       			logger.log(Level.INFO,"Going to remove customTrustStore in sdp server");	
       			PKIXPathUtil.getInstance().removeCustomTrustStore("sdp_solarwinds_integration", paramMap);
       		}else{
       			logger.log(Level.INFO,"no need to trust customTrustStore in sdp server");	
       		}
       	}else {
       		failedurls = checkSdpHandshake(isCheckBoxEnable,sslConfigurationJson);
       	}
		return failedurls;
	}

	/**
	 * Probes this desk's own host and port with the same status, type and code test used for the
	 * remote server. With consent it adds or updates the desk trust store. Without consent, an
	 * existing store passes only if a handshake with it succeeds; otherwise the web URL is
	 * returned as failed.
	 */
	private String checkSdpHandshake(boolean isCheckBoxEnable,JSONObject sslConfigurationJson) throws Exception {
		JSONObject paramMap=null;
       	if(sslConfigurationJson != null && !sslConfigurationJson.isEmpty()){
       		paramMap = new JSONObject();
       		paramMap.put("user_Agent", sslConfigurationJson.optString("user_Agent"));
       		paramMap.put("ip_Address", sslConfigurationJson.optString("ip_Address"));
       	}
       	String pkixFailedUrls= null;
       	boolean isSdpTrustStoreConfigured = false;
       	String sdpServer = ServiceDeskUtil.getInstance().getSDWebUrl();
       		// sdpUrl always returns host:port, so the split gives the name at index 0 and the port
       		// at index 1.
       		String[] sdpServerConfs = sdpUrl(sdpServer).split(":");
       		String sdpServerName = sdpServerConfs[0];
       		int sdpPort = Integer.parseInt(sdpServerConfs[1]);
       		try {
       		JSONObject hStatusRes2=PKIXPathUtil.getInstance().getHandshakeStatus("false", sdpServerName, sdpPort);
       		logger.log(Level.INFO,"handshake status: {0}",hStatusRes2);
       		
       			if(hStatusRes2.has("status") && "failed".equals(hStatusRes2.optString("status")) &&
       			hStatusRes2.has("type") && "warning".equals(hStatusRes2.optString("type")) &&
       			hStatusRes2.has("code") && 4001L == Long.parseLong(hStatusRes2.optString("code"))){
       				logger.log(Level.INFO,"sdp server in https mode");
       				if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("sdp_solarwinds_integration")){			
       					isSdpTrustStoreConfigured = true;
       				}
       				if(isCheckBoxEnable){
       					if(isSdpTrustStoreConfigured){							
       						logger.log(Level.INFO,"Going to update customTrustStore in sdp server");	
       						PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("false", "sdp_solarwinds_integration", sdpServerName, sdpPort, false, paramMap);
       					}else{		
       						logger.log(Level.INFO,"Going to add customTrustStore in sdp server");							
       						PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("false", "sdp_solarwinds_integration", sdpServerName, sdpPort, true, paramMap);
       					}	
       				}
                    else if(isSdpTrustStoreConfigured){
       					if(isSdpCustomTrustStoreValid(sdpServerName, sdpPort)){	
       						logger.log(Level.INFO,"customTrustStore is valid for sdp server");			
       					} else {
       						// The failed entry is the web URL exactly as configured, not the
       						// normalized host:port.
       						pkixFailedUrls = sdpServer;
       					}
       				}else{
                        pkixFailedUrls = sdpServer;
       				}									
       			}else{
       				logger.log(Level.INFO,"sdp server in https mode - no need to add or update the customTrustStore");					
	            	if(isSdpTrustStoreConfigured){
	            		logger.log(Level.INFO,"Going to remove customTrustStore in sdp server");	
	            		PKIXPathUtil.getInstance().removeCustomTrustStore("sdp_solarwinds_integration", paramMap);
	            	}else{
	            		logger.log(Level.INFO,"no need to remove customTrustStore");	
	            	}		            
       			}	
       		}catch(Exception e) {
       			logger.log(Level.SEVERE,"Caught Exception while handling handshake by using SDP Server");
       			// The exception is logged and rethrown, so testSSLAndSave fails instead of
       			// treating this desk as trusted.
       			throw e;
       		}
		return pkixFailedUrls;
	}

	/**
	 * Normalizes a web URL to host:port, keeping an explicit port or defaulting to 80 for http and
	 * 443 otherwise. For example desk:8443 stays desk:8443, and desk becomes desk:443, or desk:80
	 * under http.
	 */
	public String sdpUrl(String sdpServer) throws Exception {
        String scheme = ServiceDeskUtil.getInstance().getScheme();
        try {
        	SecuritySettingsUtil securitySettingsUtil = new SecuritySettingsUtil();
        	scheme= securitySettingsUtil.getRequestScheme();
        	} catch (Exception e) {
        		logger.log(Level.INFO,"sdp protocol in getScheme ::");
        	}
        int sdpPort = 443;
        String[] serverPort = sdpServer.split(":");
        String sdpServerName = serverPort[0];
        if (serverPort.length > 1) {
            sdpPort = Integer.parseInt(serverPort[1]);
        } else if (scheme.equalsIgnoreCase("http")) {
            sdpPort = 80;
        }
        return SecurityUtil.getInstance().removeURLCharacters(sdpServerName) + ":" + sdpPort;
    }

	/**
	 * True only when a handshake using the desk module's custom trust store reports success.
	 */
	private boolean isSdpCustomTrustStoreValid(String hostName,int port){
    	JSONObject handshakeStatus = PKIXPathUtil.getInstance().getHandshakeStatusWithCustomTrustStore(hostName,port,null,"sdp_solarwinds_integration");
    	if(handshakeStatus.has("status") && "success".equals(handshakeStatus.optString("status"))){
    		return true;
    	}
    	return false;
    } 

}
