/*
 * Connects the service desk to a configured UEM server. It reports whether that integration is set
 * up and enabled, sends site names to the server's plugin servlet, checks the server's build
 * number against a required minimum, and removes excluded workstations on the server. Outgoing
 * calls go through fetchRemoteResponse to the GET or POST helpers. When no endpoint is passed,
 * those helpers build the URL from the saved protocol, host and port and record the connection
 * status in UEMMetaDataUtil. Instances come from getInstance, and a GlobalConfig row can
 * substitute a subclass. Each instance shares a static Properties that the constructor loads and
 * that getValue reads.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DCCommonUtil
{
    /**
     * Shared by all instances and loaded only by the constructor through getDCProsFromFile, so
     * getValue can read it only after some instance has been built.
     */
    private static Properties dcConfProperty = null;
    /**
     * Computed once at class load from the server root directory reported by SDDataManager.
     */
    public static final String DC_KEYSTORE_PATH=SDDataManager.getInstance().getRootDir()+File.separator+"conf"+File.separator+"dc_keystore.keystore";
    public static final char[] DC_KEYSTORE_PASSPHRASE={'c','h','a','n','g','e','m','e'};
    /**
     * Relative servlet path; syncSiteData starts its query string from it, and
     * getDCPluginServletURL puts the app URL in front of it.
     */
    public static final String DC_PLUGIN_URL ="/servlets/DCPluginServelet";
    
    /**
     * Built at class load from getServerHome, so it follows the server.home system property when
     * that is set.
     */
    public static final String DC_LICENSE_FILE =getServerHome()+File.separator+"licenses"+File.separator+"temp_license"+File.separator+"desktopcentral.xml";
    /**
     * Maps the name returned by UEMMetaDataUtil.getProductName to the code that prefixes the
     * ".compatible.buildnumber" key in the properties file; getUEMCompatableBuildNumber is the
     * reader.
     */
    public static final HashMap PRODUCT_NAME_TO_CODE = new HashMap();
    static {
        PRODUCT_NAME_TO_CODE.put("Remote Access Plus", "RAP");
        PRODUCT_NAME_TO_CODE.put("Patch Manager Plus", "PMP");
        PRODUCT_NAME_TO_CODE.put("Endpoint Central", "DCEE");
        PRODUCT_NAME_TO_CODE.put("Device Control Plus", "DCP");
        PRODUCT_NAME_TO_CODE.put("Application Control Plus", "ACP");
        PRODUCT_NAME_TO_CODE.put("Vulnerability Manager Plus", "VMP");
    }

    /**
     * Path used by updateRdsPromptSettingsToDC; unlike DC_PLUGIN_URL it gets its action parameter
     * written directly into the string.
     */
    public static final String SERVLET_URL="/DCRequestServlet";
    private static Logger logger = Logger.getLogger(DCCommonUtil.class.getName());
    
    /**
     * Falls back to the parent of the user directory when the server.home system property is
     * absent.
     */
    private static String getServerHome() {
        String serverHome = System.getProperty("server.home");
        if (serverHome == null) {
            serverHome = ResourcesUtil.getUserDir() + File.separator + ".." ;
        }
        return serverHome;
    }
    /**
     * Protected so that a subclass named in GlobalConfig can be created by getInstance; because
     * dcConfProperty is static, only the first instance built reads the file.
     */
    protected DCCommonUtil()
    {
        if(dcConfProperty==null)
        {
            getDCProsFromFile();
        };
    }
    /**
     * Cached instance that getInstance returns; it stays null until the first call.
     */
    private static DCCommonUtil dcCommonUtil=null;
    /**
     * On the first call, looks for a GlobalConfig row with CATEGORY UtilClassInstance and
     * PARAMETER DCCommonUtil, then builds the class named in its PARAMVALUE or falls back to this
     * class; every later call returns the cached object.
     */
    public static DCCommonUtil getInstance() throws Exception
    {
        if(dcCommonUtil == null)
        {
            // Check whether any util class instance exist?
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "UtilClassInstance",QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DCCommonUtil",QueryConstants.EQUAL));
            sq.setCriteria(crit);
    
            DataObject dObj = DataAccessUtil.getInstance().get(sq); //No I18N
            if(!dObj.isEmpty()){
                Row row = dObj.getRow("GlobalConfig");
                // Trimmed because Class.forName needs the exact class name, with no surrounding
                // spaces.
                String utilClassName = row.get("PARAMVALUE").toString().trim();
                // The named class must have an accessible no-argument constructor and must extend
                // DCCommonUtil, otherwise reflection or the cast throws and no instance is cached.
                dcCommonUtil = (DCCommonUtil) Class.forName(utilClassName).newInstance();
            }
            else
            {
                dcCommonUtil = new DCCommonUtil();
            }
        }
        return dcCommonUtil;
    }
    
    /**
     * Returns true when the UEM products integration is configured and its service is enabled.
     */
    public boolean isDCSeverAndPluginEnabled() throws Exception {
        // True only when the UEM integration exists and its service is enabled; the detour through
        // the string "true" gives the same result as testing the boolean directly.
        boolean isModeEnabled = false;
        boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
        String isDCPluginMode = (IntegrationUtil.getInstance().isServiceEnabled("UEM Products")) ? "true" : "false";
        if (isDCIntegrated && isDCPluginMode.equalsIgnoreCase("true")) {
            isModeEnabled = true;
        }
        return isModeEnabled;
    }
    
    /**
     * Sends every cached site to the server one at a time through syncSiteData. The request
     * argument is not read. The first exception stops the loop and yields false, and sites sent
     * before it remain sent. A true result only means nothing was thrown or the integration was
     * not compatible; the status parsed from each reply does not change it.
     */
    public boolean syncronizeAllSitestoDC(HttpServletRequest request) {

        boolean status = true;
        try {
            if(isCompatable())
            {
                DataObject siteData = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
                Iterator siteRows = siteData.getRows("SiteDefinition");
                while (siteRows.hasNext()) {
                    Row siteRow = (Row) siteRows.next();
                    syncSiteData(ServiceDeskUtil.getInstance().getSiteName(siteRow.get("SITEID")),null);
                }
            }
        }
        catch (Exception e) {

            logger.log(Level.WARNING, "syncronizeAllSitestoDC() Exception : ", e); //No I18N

            status = false;
        }

        return status;
    }

    /**
     * Builds a GET path such as
     * /servlets/DCPluginServelet?action=addRemoteOffice&remoteOfficeName=HQ+East& and sends it
     * through the cached instance so that a subclass override of fetchRemoteResponse applies.
     */
    private void syncSiteData(String newSiteName, String oldSiteName) throws Exception {
        String servletUrl = DC_PLUGIN_URL;

        servletUrl = addRequestParameter(servletUrl, "action", "addRemoteOffice");
        servletUrl = addRequestParameter(servletUrl, "remoteOfficeName", newSiteName);
        // Only a rename passes the old name, so the same action covers both adding a site and
        // renaming one.
        if (oldSiteName != null) {
            servletUrl = addRequestParameter(servletUrl, "oldRemoteOfficeName", oldSiteName);
        }
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
        // Returns null when the integration is not configured; createDocument then returns null
        // and getResponseStatus yields false.
        String responseFromRemote = getInstance().fetchRemoteResponse(servletUrl, headers, null, "GET");
        getResponseStatus(responseFromRemote);
    }

    /**
     * Runs the POST on the caller's client and gives true when any DCStatus element in the reply
     * carries status="success"; a reply that cannot be parsed gives false.
     */
    public boolean getResponseStatus(CloseableHttpClient httpClient, HttpPost method) throws Exception {

        HttpResponse response = httpClient.execute(method);
        boolean status = false;
        // createDocument swallows parse errors and returns null, which leads to the early false
        // below.
        Document doc = createDocument(EntityUtils.toString(response.getEntity()));
        if (doc == null)
            return status;
        Element root = doc.getDocumentElement();
        // getElementsByTagName searches descendants at any depth but not the root element itself,
        // so a root named DCStatus is not counted.
        NodeList list = root.getElementsByTagName("DCStatus");
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            NamedNodeMap map = node.getAttributes();
            Node statusNode = map.getNamedItem("status");
            String statusValue = statusNode.getNodeValue();
            // One success is enough: a reply with a "failure" element and a "success" element
            // still yields true.
            if ((statusValue != null) && (statusValue.equals("success"))) {
                status = true;
            }

        }
        return status;
    }

    /**
     * Same DCStatus check as the POST overload, applied to text that has already been fetched;
     * parsing goes through the cached instance so a subclass parser is used.
     */
    public boolean getResponseStatus(String response) throws Exception {

        // Boxed Boolean, unboxed automatically on return.
        Boolean status = false;
        Document doc = getInstance().createDocument(response);
        if (doc == null)
            return status;
        Element root = doc.getDocumentElement();
        NodeList list = root.getElementsByTagName("DCStatus");
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            NamedNodeMap map = node.getAttributes();
            Node statusNode = map.getNamedItem("status");
            String statusValue = statusNode.getNodeValue();
            if ((statusValue != null) && (statusValue.equals("success"))) {
                status = true;
            }

        }
        return status;
    }

    /**
     * Sends one newly created site; siteID is not read, and the result is false only when an
     * exception was caught.
     */
    public boolean syncronizeSiteToDC(String newSiteName, Long siteID) {

        boolean status = true;
        try {
            if(isCompatable()){
                syncSiteData(newSiteName, null);
            }
        }
        catch (Exception e) {

            logger.log(Level.WARNING, "syncronizeSiteToDC() Exception : ", e); //No I18N

            status = false;
        }

        return status;
    }

    /**
     * Passes the old name as well, so the server renames the remote office instead of adding a
     * second one.
     */
    public boolean updateSitesToDC(String newSiteName, String oldSiteName, Long siteID) {

        boolean status = true;
        try {
            if(isCompatable()){
                syncSiteData(newSiteName, oldSiteName);
            }
           
        }
        catch (Exception e) {

            logger.log(Level.WARNING, "updateSitesToDC() Exception : ", e); //No I18N

            status = false;
        }

        return status;
    }

    /**
     * Joins the saved UEM app URL with the plugin servlet path, so the base URL is expected to
     * carry no trailing slash of its own.
     */
    public String getDCPluginServletURL() throws Exception{
        String baseURL = getDCAppURL();
        String servletUrl = baseURL+DC_PLUGIN_URL; 
        return servletUrl;
    }
    
    /**
     * Skips null names and values, and also the literal text "null", which is what String.valueOf
     * produces from a null reference.
     */
    public void addRequestParameter(URIBuilder uriBuilder,String paramName, String paramValue) throws Exception {
        if (paramName != null && paramValue != null && !paramValue.equals("null")) { //No i18N
            uriBuilder.addParameter(paramName, paramValue);
        }
        
    }
    /**
     * Compatibility currently means only that the integration is configured and enabled.
     */
    public boolean isCompatable() throws Exception{
        return isDCSeverAndPluginEnabled();
    }
    
    
    
    
    
    /**
     * Always returns true and reads nothing from the request.
     */
    public boolean updateMailServerSettings(HttpServletRequest request) {

        return true;
    }
    /**
     * A null stream gives a new empty Document; a parse failure is logged and gives null, so
     * callers must check for null.
     */
    public Document createDocument(InputStream ic) {
        Document doc = null;
        try {

            DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
            if (ic == null) {
                doc = builder.newDocument();
            }
            else {
                doc = builder.parse(ic);
            }
        }
        catch (Exception ex) {

            logger.log(Level.WARNING, "createDocument() Exception : ", ex); //No I18N
        }
        return doc;
    }
    
    
    /**
     * Returns the DOMAINNAME of the AaaLogin row whose LOGIN_ID matches, or null when no row
     * matches or the query throws.
     */
    public String getLoginUserDomainName(Long loginID)
    {
        try 
        {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin")); //No I18N
            Criteria crit = new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),loginID,QueryConstants.EQUAL); //No I18N
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("AaaLogin","*")); //No I18N
            DataObject userNameDO = DataAccessUtil.getInstance().get(sq);
            // An empty result returns before getRow, so the cast below only runs when a row
            // exists.
            if (userNameDO.size("AaaLogin") <= 0 ) //No I18N
            {
                return null;
            }

            Row aaaloginRow = userNameDO.getRow("AaaLogin");
            return (String)aaaloginRow.get("DOMAINNAME"); //No I18N
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
        
    }
    
    
    /**
     * Never returns null: a missing file or a read error leaves the Properties empty, and the
     * error is only logged.
     */
    public static Properties getProperties(String confFileName){

        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            if(new File(confFileName).exists()){
                fis = new FileInputStream(confFileName);
                props.load(fis);
                // Closing here releases the file on success; the finally block covers the paths
                // that throw, and closing a FileInputStream twice has no further effect.
                fis.close();
            }
        }
        catch (Exception ex) {

            logger.log(Level.WARNING, "getProperties() Exception : ", ex); //No I18N
        }
        finally{
            try{
                if(fis != null){
                    fis.close();    
                }
            }catch(Exception exp){
                logger.log(Level.WARNING, "getProperties() fis.close() Exception : ", exp); //No I18N
            }
        }
        return props;
    }
    
    
    /**
     * Reads conf/Asset/dc_conf.properties under the home directory that ServiceDeskUtil reports,
     * which need not be the same as getServerHome.
     */
    private void getDCProsFromFile() {
        try {
            String fs = File.separator;
            String home = ServiceDeskUtil.getInstance().getServerHomeDir();
            String dcConfFileName = home + fs + "conf" + fs + "Asset" + fs + "dc_conf.properties"; //No i18N
            dcConfProperty = getProperties(dcConfFileName);
            // Writes the whole property set to the log at WARNING level on every load.
            logger.log(Level.WARNING, "dcConfProperty : {0} ", dcConfProperty);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, " getDCProsFromFile() Exception  ", e); //No I18N
        }
    }
    
    /**
     * Finds the minimum server build this integration accepts. It first reads the product's
     * configured value, then lets the server's own build range override it. Examples: build
     * 112230050 lies in the first range and gets 112230005. Build 112230200 gets 112230401. Build
     * 100000000 keeps the configured value, or 0 when none is set.
     */
    public int getUEMCompatableBuildNumber(int uemBuildNumber){
    	String uemIntegProdName = UEMMetaDataUtil.getProductName();
    	
    	// Two alternate names are folded into the one name that PRODUCT_NAME_TO_CODE maps to DCEE,
    	// so the three share one properties key.
    	if("UEM Product".equals(uemIntegProdName) || "Endpoint Central(formerly Desktop Central)".equals(uemIntegProdName)){
    		uemIntegProdName = "Endpoint Central";
    	}
        // An unknown product name maps to null and makes the key "null.compatible.buildnumber";
        // getValue then normally returns the empty string and the configured value becomes 0.
        String buildNumber = getValue(PRODUCT_NAME_TO_CODE.get(uemIntegProdName) + ".compatible.buildnumber"); 
        	
        int compatibleBuildNum = 0;
    	
        // Empty text, the text "null" and a missing key all leave the value at 0; non-numeric text
        // makes parseInt throw NumberFormatException to the caller.
        if (buildNumber != null  && !"null".equalsIgnoreCase(buildNumber) && !"".equalsIgnoreCase(buildNumber)) {
            compatibleBuildNum = Integer.parseInt(buildNumber);
        }
        
        // the UEM build range overrides the configured compatible build number
    	if(uemBuildNumber >= 101223001 && uemBuildNumber < 112230101){
        	// Inside this range the configured value is ignored whatever it is.
        	compatibleBuildNum = 112230005; 
        }else if(uemBuildNumber >= 112230101){
        	compatibleBuildNum = 112230401;
        }
    	
    	logger.log(Level.INFO, "compatibleBuildNum : {0}", compatibleBuildNum);
    	
    	return compatibleBuildNum;
    }
    
    /**
     * Returns the empty string for an absent key, never null; it needs dcConfProperty to have been
     * loaded by the constructor first.
     */
    public String getValue(String key) {
        String value = (String) dcConfProperty.get(key);
        if (value == null) {
            value = ""; //No I18N
        }
        return value;
    }
    
    /**
     * Sets the request attributes isDCIntegrated and isServerRunning, tests the connection, and
     * returns true only when the integration exists and the test passes; on a failed test it adds
     * a combined message to the page.
     */
    public boolean getDCIntegrationParams(HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        boolean isIntegrationCompatble = false;
        com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(request);
        boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
        request.setAttribute("isDCIntegrated", isDCIntegrated);         //No I18N
        // The authentication ticket is created before any check, so it is made even when the
        // integration is absent.
        SDPAuthenticationUtil.getInstance().createAuthendicationTicket(request, response);
        if (isDCIntegrated){
            boolean isServerRunning = false ;
            boolean isCertError = false;
            // Any exception from the test leaves isServerRunning false, so the failure branch
            // below runs.
            try{
                isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
            }catch(Exception ex){
                if(ex.getMessage().indexOf("PKIX") >= 0){   //No I18N
                    isCertError = true;
                }
            }
            // Set only when integrated; when the integration is absent the attribute stays unset.
            request.setAttribute("isServerRunning",isServerRunning);   //No I18N
            if(!isServerRunning){
                isIntegrationCompatble = false;
                // Joins the "saved" text and the "could not connect" text with ". " into one
                // message.
                ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.success.save")+". "+bnd.getString("sdp.admin.DCServerSettingsAction.failure.connect")); //No I18N
            }else{
                isIntegrationCompatble = true;
            };
        }
        return isIntegrationCompatble;
    }
    
    /**
     * Fetches the product metadata with the current API key and delegates; an exception here
     * returns false before the overload can update UEMMetaDataUtil or GlobalConfig.
     */
    public boolean checkDCBuildCompatability() {
        try {
            return checkDCBuildCompatability(DCAPIChannel.getInstance().getProductMeta(getDCApiKey()));
        }catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        
    }
    
    /**
     * Decides compatibility from the server's buildNumber. It stores that build and the required
     * minimum in UEMMetaDataUtil. When the build meets the minimum, it also saves productEdition
     * as the license and looks for the Tools add-on. Example: buildNumber "112230050" needs
     * 112230005 and is compatible.
     */
    public boolean checkDCBuildCompatability(JSONObject productMeta) {
        boolean isDCCompable = false;
        try {
            // Metadata without buildNumber leaves the result false but still reaches the
            // GlobalConfig write below.
            if(productMeta != null && productMeta.has("buildNumber")){                
                int uemBuildNumber = Integer.parseInt(productMeta.getString("buildNumber"));
                UEMMetaDataUtil.setBuildNumber(uemBuildNumber);
                
                // The required minimum depends on the build itself, so it is computed only after
                // the server's build is known.
                int compatibleBuildNumber = getUEMCompatableBuildNumber(uemBuildNumber);
                UEMMetaDataUtil.setCompatibleBuildNumber(compatibleBuildNumber);
                
                productMeta.getString("productCode");
                // Equal builds count as compatible.
                if(uemBuildNumber >= compatibleBuildNumber) {
                    isDCCompable = true;
                    String licenseType = productMeta.getString("productEdition");
                    updateDCLicenseToGlobalConfig(licenseType);

                    // optJSONArray gives null when the key is absent, and only an element that is
                    // exactly the string "Tools" counts.
                    JSONArray addOns = productMeta.optJSONArray("addonsEnabled");
                    boolean toolsEnabled = false;
                    if (addOns != null && addOns.length() > 0) {
						for (Object addOn : addOns) {
							if ("Tools".equals(addOn)) {
								toolsEnabled = true;
							}
						}
					}

                    if (toolsEnabled) {
                        // This method only ever sets the flag to true, so a later check in the
                        // same process never clears it.
                        UEMMetaDataUtil.isToolsAddonAvailable = true;
                    }
                    
                }
            }
            else {
                logger.log(Level.INFO, "Response does not have version info");
            }
            logger.log(Level.SEVERE, "DC Build Compatability status   : {0}", isDCCompable);
            // Stores "true" or "false" on every path that gets this far, but is skipped when an
            // exception was thrown earlier.
            ServiceDeskUtil.addOrUpdateGlobalConfig("DESKTOPCENTRAL", "DC_COMPATABLE_BUILD", String.valueOf(isDCCompable));//No i18N  
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception while getting compatibility : {0}", e.getMessage());
            e.printStackTrace();
        }      
        // Runs after the catch as well, so a failed check always leaves UEMMetaDataUtil marked
        // incompatible.
        UEMMetaDataUtil.setUEMCompatibility(isDCCompable);
        return isDCCompable; 
    }
    
    /**
     * Gives the enabled state as the strings "true" or "false".
     */
    public String getDCPluginOption() throws Exception{
        String isDCPluginMode = (IntegrationUtil.getInstance().isServiceEnabled("UEM Products")) ? "true" : "false";
        return isDCPluginMode;
    }
    /**
     * Passes three gates in order: API key valid, connection working, and build compatible. It
     * then asks the server to save the prompt setting for one workstation. The workstation is
     * named by domain and computer name looked up from wsIdStr. Every exception is logged at INFO
     * and swallowed, so callers cannot see a failure.
     */
    public void updateRdsPromptSettingsToDC(HttpServletRequest request, HttpServletResponse response,boolean isPrompt,String wsIdStr) {
       
    	try {
    		// validateAPIKey and getDCIntegrationParams both write request attributes and page
    		// messages, so their order decides what the page shows.
    		if(validateAPIKey(request, response)) {
                if (getDCIntegrationParams(request, response)) {
                	if (UEMMetaDataUtil.isUEMCompatible()){
                		String appApiKey = getDCApiKey();
		            	// Builds the query string by hand, so every value added below has to be
		            	// URL-encoded separately.
		            	String servletUrl = DCCommonUtil.SERVLET_URL+"?action=updateRdsPromptSettings";
		            	StringBuffer url = new StringBuffer(servletUrl);
		                url.append("&isPromptEnabled=");
		                if(isPrompt){
		                    url.append("true");
		                }else{
		                    url.append("false");
		                }
		                
		                // Non-numeric text such as "ws1" throws NumberFormatException, which the
		                // outer catch logs.
		                Long wsId = new Long(wsIdStr);
		                url.append("&wsDomainName=");
		                String domainName = ScanUtil.getInstance().getDomainNameForWSid(wsId);
		                // String.valueOf turns a missing domain name into the text "null", which
		                // is sent as a literal value.
		                url.append(URLEncoder.encode(String.valueOf(domainName), "UTF-8"));
		                url.append("&computerName=");
		                String computerName = AssetUtil.getInstance().getWorkstationName(wsId);
		                url.append(URLEncoder.encode(String.valueOf(computerName), "UTF-8"));
		                logger.log(Level.INFO," updateRdsPromptSettingsToDC DCCCC url : ");
		                
		                HashMap<String, String> headers = new HashMap<String, String>();
		                headers.put("Content-Type", "text/xml; charset=\"UTF-8\"");
		                // Unlike syncSiteData, this request sends the API key as the Authorization
		                // header.
		                headers.put("Authorization", appApiKey);
		                String responseFromRemote = getInstance().fetchRemoteResponse(url.toString(), headers, null, "GET");
		                Document doc = getInstance().createDocument(responseFromRemote);
		                
		                Element root = doc.getDocumentElement();
		                // This servlet reports through ServerStatus elements, not the DCStatus
		                // elements that getResponseStatus reads.
		                NodeList list = root.getElementsByTagName("ServerStatus");
		                boolean dcConfigSaved = false;
		                for(int i=0;i<list.getLength();i++){
		                    Node node = list.item(i); 
		                    String status= node.getAttributes().getNamedItem("status").getNodeValue();
		                    if(status.equals("success"))
		                    {
		                        dcConfigSaved = true;
		                    }
		                }
		                // A reply without a success status is only logged; nothing is returned or
		                // thrown.
		                if(!dcConfigSaved){
		                    logger.log(Level.INFO,"Unknown error while trying to save SDP details in DC");//No I18N
		                }
		            }
                }
	         }
    	}catch(Exception ex) { 
    			logger.log(Level.INFO,"Exception while trying to save SDP details in DC {0}",ex.getMessage()); 
    	  }
    }
    
	/**
	 * Saves the edition under DESKTOPCENTRAL/DC_LICENSE, where getDCLicense reads it back; a null
	 * edition leaves the stored value as it was.
	 */
	public void updateDCLicenseToGlobalConfig(String licenseType) {
		try {
			if (licenseType != null) {
				logger.log(Level.INFO, "Update DClicense type in Global config..DClicenseType-> {0}", licenseType);
				ServiceDeskUtil.addOrUpdateGlobalConfig("DESKTOPCENTRAL", "DC_LICENSE", licenseType);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while trying to update DC license {0}", e);
		}
	}
    
    /**
     * Returns true when the integration exists and the server's answer is anything other than
     * "false", including null. It returns false when the integration is absent or the check
     * throws; in the throwing case it also clears the isAPIvalid attribute.
     */
    public boolean validateAPIKey(HttpServletRequest request, HttpServletResponse response)
    {
     boolean isIntegrationCompatble = false;
        try{
            com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(request);
            boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
            request.setAttribute("isDCIntegrated", isDCIntegrated); 
            if(isDCIntegrated){
                // The answer is kept as text and also copied to the request for the page.
                String isAPIValid = DCBundlingUtil.getInstance().requestValidateAPIKey();
                request.setAttribute("isAPIvalid", isAPIValid); //No I18N
                if(isAPIValid != null && isAPIValid.equalsIgnoreCase("false")){
                     isIntegrationCompatble = false;
                     // The product name is HTML-encoded before it is placed into the page message.
                     ServiceDeskUtil.addSuccessMessage(request,bnd.getString("sdp.admin.DCServerSettingsAction.success.save")+". "+bnd.getString("sdp.admin.dcconfig.connection.apivalid",new Object[]{IAMEncoder.encodeHTML(DCBundlingUtil.getInstance().getIntegProdName())})); //No I18N 
                }else{
                    isIntegrationCompatble = true;
                }
            }
            
        }catch(Exception ex){
            logger.log(Level.INFO,"Exception while trying validating API Key {0}",ex); //No I18N
            request.setAttribute("isAPIvalid", null); //No I18N
        }
        return isIntegrationCompatble;
    }
    
    /**
     * Blank or all-whitespace text gives a new empty Document; null text and parse errors are
     * caught and give null.
     */
    public Document createDocument(String op) {
         Document doc = null;
         try {

             DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
             // trim means a reply holding only spaces or newlines counts as empty, not as
             // malformed XML.
             if (op.trim().isEmpty()) {
                 doc = builder.newDocument();
             }
             else {
                 doc = builder.parse(new InputSource(new StringReader(op)));
             }
         } catch (Exception ex) {

             logger.log(Level.WARNING, "createDocument() Exception : ", ex); //No I18N
         }
         return doc;
     }
    
    /**
     * Adds name=value& to the URL and starts the query with "?" only when none is present.
     * Example: "/x" with (a, "b c") gives "/x?a=b+c&", and then (d, e) gives "/x?a=b+c&d=e&". A
     * null or "null" value returns the URL unchanged.
     */
    public String addRequestParameter(String url,String paramName, String paramValue) throws Exception {
        StringBuffer buffer = new StringBuffer(url);
        if (paramName != null && paramValue != null && ! paramValue.equals("null") ) { //No i18N
            // Checks the incoming url, not the buffer, so it adds "?" at most once per call.
            if ( url.indexOf("?") < 0 ) { //No i18N
                buffer = buffer.append("?"); //No i18N
            }
            buffer.append(paramName);
            buffer.append("=");
            buffer.append(URLEncoder.encode(paramValue, "UTF-8")); //No i18N
            // The trailing "&" lets the next call append directly; the finished URL keeps one
            // trailing "&".
            buffer.append("&"); //No i18N
        }
        return buffer.toString();
    }
    
    /**
     * Base URL of the UEM app as stored in the integration configuration.
     */
    public String getDCAppURL() throws Exception {
    	return IntegrationUtil.getInstance().getMEAppURL("UEM Products");
    }

	/**
	 * Default form, which allows the administrator sync inside the overload.
	 */
	public String getDCApiKey() throws Exception {
		return getDCApiKey(false);
	}

    /**
     * Returns null when the integration is absent. Otherwise it reads the first action's
     * accesstoken, or falls back to the configuration apiKey. For products other than the three
     * named ones, it may also sync the administrator account to the server and check that
     * account's roles before returning the key.
     */
    public String getDCApiKey(boolean isSyncTech) throws Exception {

        if (IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")) {
            JSONObject serviceDetails = IntegrationUtil.getInstance().getIntegrationService("UEM Products");
            JSONObject actions = serviceDetails.getJSONArray("actions").getJSONObject(0);
            JSONObject authdetails = actions.getJSONObject("request_configs").getJSONObject("auth_details");
            // accesstoken takes precedence; the configuration apiKey is read only when
            // auth_details lacks it.
            String apiKey = authdetails.has("accesstoken") ? authdetails.getString("accesstoken") : serviceDetails.getJSONObject("configuration").getString("apiKey");
			String uemIntegProdName = UEMMetaDataUtil.getProductName();

			// The administrator sync runs only for product names outside these three.
			if (!"UEM Product".equals(uemIntegProdName) && !"Endpoint Central".equals(uemIntegProdName) && !"Endpoint Central(formerly Desktop Central)".equals(uemIntegProdName)) {// no I18N
				// A caller that passes isSyncTech true skips the sync, and so does any call made
				// after DCAPIChannel.isAdminSynched has been set.
				if(!DCAPIChannel.isAdminSynched && !isSyncTech){
					Long userID = ServiceDeskUtil.getInstance().getUserID("administrator");
					if (userID != null) {
						DCBundlingUtil.getInstance().syncTechToDC(userID);
						JSONObject userMeta = DCAPIChannel.getInstance().getUserMeta(apiKey);
						if (userMeta != null && userMeta.has("name")) {
							String userName = userMeta.getString("name");
							if (userMeta.has("allRoles")) {
								JSONArray allRoles = userMeta.getJSONArray("allRoles");
								boolean hasAssetRole = false, hasFullRole = false,hasRMC = false;
								// The role flags build up across iterations, so the three roles
								// may appear in any order and among other roles.
								for (int i = 0, length = allRoles.length(); i < length; i++) {
									String role = allRoles.getString(i);
									if ("Integ_Asset".equals(role)) {
										hasAssetRole = true;
									} else if ("Integ_Full".equals(role)) {
										hasFullRole = true;
									}else if ("Integ_RMC".equals(role)) {
										hasRMC = true;
									}
									// The shared flag is set once all three roles have been seen,
									// which stops later calls from syncing again.
									if(hasAssetRole && hasFullRole && hasRMC){
										DCAPIChannel.isAdminSynched = true;
									}
								}
							}

							// A user named anything other than "admin" also sets the flag; for
							// "admin" without all three roles the flag stays false, and the next
							// call syncs again.
							if (!"admin".equals(userName) && !DCAPIChannel.isAdminSynched) {
								DCAPIChannel.isAdminSynched = true;
								logger.log(Level.INFO, "Not trying to sync integ user to UEM.");
							} 
						}
					}
				}
			}
            return apiKey;
        }
        return null;
    }
    
    /**
     * Sends the request to the saved UEM endpoint only when the integration exists. The method
     * must be exactly "GET" or "POST"; any other value, or a missing integration, returns null.
     * The body is ignored for GET.
     */
    public String fetchRemoteResponse(String url, HashMap<String, String> httpHeaders,StringEntity body, String method) throws Exception {
        if(IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")) {
            // Passing null protocol, host and port tells the helpers to use the saved
            // configuration and to update the UEM status.
            if(method.equals("GET"))
            {
                return fetchRemoteGetResponse(null,null,null,url, httpHeaders);
            }else if(method.equals("POST"))
            {
                return fetchRemotePostResponse(null,null,null,url, httpHeaders, body);
            }
        }
        return null;
    }

    /**
     * First attempt, with no error buffer, so failures are reported only through UEMMetaDataUtil
     * or an exception.
     */
    protected String fetchRemotePostResponse(String protocol, String host, String port, String url, HashMap<String, String> httpHeaders, StringEntity body) throws Exception {
    	return fetchRemotePostResponse(protocol, host, port, url, httpHeaders, body, 0, null);
    }
    /**
	 * 
	 * @param protocol:
	 *            "http" or "https"
	 * @param host
	 *            : IP address
	 * @param port
	 * @param url
	 *            : url of the servlet
	 * @param httpHeaders
	 *            : HttpRequestHeaders
	 * @param body
	 *            : httpRequestBody
	 * @return
	 * @throws Exception
	 */
    private String fetchRemotePostResponse(String protocol, String host, String port, String url, HashMap<String, String> httpHeaders, StringEntity body, int tryAgain, StringBuilder exactError) throws Exception {
        // Sends one POST and returns the body text. With saved settings (all three null) outcomes
        // go to UEMMetaDataUtil; with an explicit endpoint they go into exactError. Known error
        // bodies are returned, while transport failures are recorded and rethrown. A PKIX
        // handshake failure, when a custom truststore is set, refreshes the trust manager and
        // retries once with tryAgain 1.
        String responseString = "";
        boolean shouldUpdateUEMMeta = false;
        try {
            String baseUrl = "";
            // All three must be null to use the saved settings; a partly filled endpoint, such as
            // a host with a null port, fails at Long.parseLong and ends in the generic catch.
            if (protocol == null && host == null && port == null) {
            	JSONObject dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
                protocol = dcAppJSON.get("protocol").toString();
                port = dcAppJSON.get("port").toString();
                host = dcAppJSON.get("server").toString();
                shouldUpdateUEMMeta = true;
            }
            // The parsed value is discarded; the call exists to throw NumberFormatException for a
            // port such as "80a", which the generic catch records as DC_NOT_RUNNING.
            Long.parseLong(port);                                    //Check whether the port is long or not
            // Only the exact text "https" keeps TLS; any other value, even "HTTPS", becomes
            // "http".
            if (protocol.equals("https")) {   //No I18N
                protocol = "https";	  //No I18N
            }
            else {
                protocol = "http";       //No I18N 
            }
            // The host is passed through removeURLCharacters before it is placed into the URL.
            host = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeURLCharacters(host);
            // The path must start with "/"; otherwise the thrown exception reaches the generic
            // catch and is recorded like a failed connection.
            if(!url.startsWith("/")) {
            	logger.log(Level.INFO, "Servlet url is not valid");
            	throw new IAMSecurityException("EMPTY_VALUE_NOT_ALLOWED");
            }
            baseUrl =protocol + "://" + host + ":" + port + url; // trusted URL
            HttpPost method = new HttpPost(baseUrl);
            if (httpHeaders != null) {
                for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
                    method.setHeader(entry.getKey(), entry.getValue());
                }
            }
            // Set after the caller's headers, so it replaces any User-Agent the caller passed.
            method.setHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
            // With no body the POST is sent with no entity.
            if(body != null) {
            	method.setEntity(body);
            }
            HttpClientBuilder clientBuilder = HttpClients.custom();
            CloseableHttpClient client = null;
            
            if (protocol.equals("https")) {
            	// The SSL setup is named for the saved connection or for a connection test,
            	// depending on where the endpoint came from.
            	DCAPIChannel.getInstance().setSSLHandshakeToHttpClient(clientBuilder, (shouldUpdateUEMMeta)?"DCAPIChannel":"DCAPIChannel-testAndSaveConnection");
            }
            client = clientBuilder.build();
            
            // A new client is built and closed on every call, and the finally block frees the
            // connection even when execute throws.
            try {
                HttpResponse response = client.execute(method);
                if(response!=null && response.getEntity()!=null) {
                	responseString = EntityUtils.toString(response.getEntity());
                }
            } finally {
                method.releaseConnection();
                client.close();
            }
            // The server's invalid-key reply still arrives as a normal body, so it is found by
            // text and returned rather than thrown.
            if(responseString.contains("IAM0001") && responseString.contains("Authentication key is invalid")) {
            	if(shouldUpdateUEMMeta) {
            		UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_APIKEY);
            		return responseString;
            	}
            	//For returning the exact error message while checking API key for json config
            	if(exactError != null) {
            		exactError.replace(0, exactError.length(), UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_APIKEY.message);
            	}
            	return responseString ;
            } else if (responseString.contains("The plain HTTP request was sent to HTTPS port")){
            	if(shouldUpdateUEMMeta) {
            		UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PROTOCOL);
            		return responseString;
            	}
                //For returning the exact error message while checking API key for json config
                if(exactError != null) {
                    exactError.replace(0, exactError.length(), UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PROTOCOL.message);
                }
                return responseString ;
            } else if(shouldUpdateUEMMeta) {
        	UEMMetaDataUtil.notifyUEMServiceUp();
            }
            return responseString; 
        } catch(SSLHandshakeException hex){
			String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
			if (hex.getMessage().contains("PKIX path building failed") && isCustomTrusted!=null && isCustomTrusted.equals("true")) {
				if(shouldUpdateUEMMeta) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PKIX_PATH);
				}
				else if(exactError != null) {
					exactError.replace(0, exactError.length(), UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PKIX_PATH.message);
				}
				// Only the first attempt retries, so a second PKIX failure is rethrown.
				if(tryAgain == 0) {
					DCBundlingUtil.getInstance().updatePKIXTrustManager();
					return fetchRemotePostResponse(protocol, host, port, url, httpHeaders, body, 1, exactError);
				}
			} 
			else {
				if (shouldUpdateUEMMeta) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
				}
				else if(exactError != null) {
					exactError.replace(0, exactError.length(), UEMMetaDataUtil.DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED.message);
				}
			}
			throw hex; 
    	}catch(MalformedURLException malEx) {
        	if(shouldUpdateUEMMeta) {
        		UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING);
        	}
        	else if(exactError != null) {
				exactError.replace(0, exactError.length(), UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING.message);
			}
        	throw malEx; 
		}catch(FileNotFoundException fnfEx) {
        	if(shouldUpdateUEMMeta) {
        		UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING);
        	}
        	else if(exactError != null) {
				exactError.replace(0, exactError.length(), UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING.message);
			}
        	throw fnfEx; 
		} catch(Exception ex){
        		UEMMetaDataUtil.DCConnectionStatus status = UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING;
				// In FIPS mode PKIXPathUtil classifies the exception. PKIX_FAILED with a custom
				// truststore follows the same single retry as above. Any other code except
				// UNKNOWN_ERROR becomes DC_SSL_HANDSHAKE_NOT_ESTABLISHED.
				if (FIPSUtil.isFIPSModeEnabled()) {
					PKIXPathUtil.ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(ex);
					String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
					if (errorCode.equals(PKIXPathUtil.ErrorCode.PKIX_FAILED) && isCustomTrusted != null && isCustomTrusted.equals("true")) {
						if (shouldUpdateUEMMeta) {
							UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PKIX_PATH);
						} else if (exactError != null) {
							exactError.replace(0, exactError.length(), UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PKIX_PATH.message);
						}
						if (tryAgain == 0) {
							DCBundlingUtil.getInstance().updatePKIXTrustManager();
							return fetchRemotePostResponse(protocol, host, port, url, httpHeaders, body, 1, exactError);
						}
					} else if (!PKIXPathUtil.ErrorCode.UNKNOWN_ERROR.equals(errorCode)) {
						status = UEMMetaDataUtil.DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED;		
					}
				}
        	// Without saved settings and without a buffer, the status is dropped and only the
        	// rethrown exception reports the failure.
        	if(shouldUpdateUEMMeta) {
        		UEMMetaDataUtil.notifyUEMServiceDown(false, status);
        	}
        	else if(exactError != null) {
				exactError.replace(0, exactError.length(), status.message);
			}
            throw ex; 
        }
    }
    
    
    /**
	 * Fetches a GET response from the UEM server. When protocol, host and port are all null,
	 * the saved UEM configuration is used and the UEM connection status is updated.
	 * 
	 * @param protocol:
	 *            "http" or "https"
	 * @param host
	 *            : IP address
	 * @param port
	 * @param url
	 *            : url of the servlet
	 * @param httpHeaders
	 *            : HttpRequestHeaders
	 * @return
	 * @throws Exception
	 */
    public String fetchRemoteGetResponse(String protocol, String host, String port, String url, HashMap<String, String> httpHeaders) throws Exception {
    	// First attempt: tryAgain 0 allows one PKIX retry, and a null buffer means status goes
    	// only to UEMMetaDataUtil or is dropped.
    	return fetchRemoteGetResponse(protocol, host, port, url, httpHeaders, 0, null);
    }
    
	/**
	 * GET counterpart of fetchRemotePostResponse with the same endpoint rules, status recording
	 * and single PKIX retry. A caller checking an endpoint before saving it passes an empty
	 * StringBuilder to receive the failure text. For example, an invalid key leaves
	 * DC_INVALID_APIKEY.message in it while the body is still returned.
	 */
	public String fetchRemoteGetResponse(String protocol, String host, String port, String url, HashMap<String, String> httpHeaders, int tryAgain, StringBuilder exactError) throws Exception {
		String responseString = "";
		boolean shouldUpdateUEMMeta = false;
		try {
			String baseUrl = "";
			// Same rule as the POST path: all three null means the saved configuration is used and
			// the shared UEM status is updated.
			if (protocol == null && host == null && port == null) {
				JSONObject dcAppJSON = IntegrationUtil.getInstance()
						.getIntegrationServiceConfiguration("UEM Products");
				protocol = dcAppJSON.get("protocol").toString();
				port = dcAppJSON.get("port").toString();
				host = dcAppJSON.get("server").toString();
				shouldUpdateUEMMeta = true;
			}
			// Discarded result; a non-numeric port throws here and ends in the generic catch as
			// DC_NOT_RUNNING.
			Long.parseLong(port); // Check whether the port is long or not
			if (protocol.equals("https")) { // No I18N
				protocol = "https"; // No I18N
			} else {
				protocol = "http"; // No I18N
			}
			host = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeURLCharacters(host);
			// A path without a leading "/" is refused before any connection is attempted.
			if (!url.startsWith("/")) {
				logger.log(Level.INFO, "Servlet url is not valid");
				throw new IAMSecurityException("EMPTY_VALUE_NOT_ALLOWED");
			}
			baseUrl = protocol + "://" + host + ":" + port + url; // trusted URL
			HttpGet method = new HttpGet(baseUrl);
			if (httpHeaders != null) {
				for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
					method.setHeader(entry.getKey(), entry.getValue());
				}
			}
			method.setHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
			HttpClientBuilder clientBuilder = HttpClients.custom();
			CloseableHttpClient client = null;
			if (protocol.equals("https")) {
				DCAPIChannel.getInstance().setSSLHandshakeToHttpClient(clientBuilder,
						(shouldUpdateUEMMeta) ? "DCAPIChannel" : "DCAPIChannel-testAndSaveConnection");
			}
			client = clientBuilder.build();
			// The client is closed in finally, so the body must be read into a string inside this
			// block.
			try {
				HttpResponse response = client.execute(method);
				if (response != null && response.getEntity() != null) {
					responseString = EntityUtils.toString(response.getEntity());
				}
			} finally {
				method.releaseConnection();
				client.close();
			}
			// Both markers must appear in the body for it to count as an invalid key.
			if (responseString.contains("IAM0001") && responseString.contains("Authentication key is invalid")) {
				if (shouldUpdateUEMMeta) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_APIKEY);
					return responseString;
				} 
				//For returning the exact error message while checking API key for json config
				if(exactError != null) {
					exactError.replace(0, exactError.length(), UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_APIKEY.message);
				}
				return responseString;
			}else if(responseString.contains("The plain HTTP request was sent to HTTPS port")) {					
				if (shouldUpdateUEMMeta) {
						UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PROTOCOL);
						return responseString;
				} 
				//For returning the exact error message while checking API key for json config
				if(exactError != null) {
					exactError.replace(0, exactError.length(), UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PROTOCOL.message);
				}
				return responseString;
					}else if (shouldUpdateUEMMeta) {
						UEMMetaDataUtil.notifyUEMServiceUp();
					}
			return responseString;
		} catch (SSLHandshakeException hex) {
			String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
			if (hex.getMessage().contains("PKIX path building failed") && isCustomTrusted!=null && isCustomTrusted.equals("true")) {
				if(shouldUpdateUEMMeta) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PKIX_PATH);
				}
				else if(exactError != null) {
					exactError.replace(0, exactError.length(), UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PKIX_PATH.message);
				}
				// tryAgain 1 on the retry prevents a second refresh and retry.
				if(tryAgain == 0) {
					DCBundlingUtil.getInstance().updatePKIXTrustManager();
					return fetchRemoteGetResponse(protocol, host, port, url, httpHeaders, 1, exactError);
				}
			} 
			else {
				if (shouldUpdateUEMMeta) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
				}
				else if(exactError != null) {
					exactError.replace(0, exactError.length(), UEMMetaDataUtil.DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED.message);
				}
			}
			throw hex;
		} catch (MalformedURLException malEx) {
			if (shouldUpdateUEMMeta) {
				UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING);
			} else if(exactError != null) {
				exactError.replace(0, exactError.length(), UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING.message);
			}
			throw malEx;
		} catch (FileNotFoundException fnfEx) {
			if (shouldUpdateUEMMeta) {
				UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING);
			} else if(exactError != null) {
				exactError.replace(0, exactError.length(), UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING.message);
			}
			throw fnfEx;
		} catch (Exception ex) {
				UEMMetaDataUtil.DCConnectionStatus status = UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING;
				if (FIPSUtil.isFIPSModeEnabled()) {
					PKIXPathUtil.ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(ex);
					String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
					if (errorCode.equals(PKIXPathUtil.ErrorCode.PKIX_FAILED) && isCustomTrusted != null && isCustomTrusted.equals("true")) {
						if (shouldUpdateUEMMeta) {
							UEMMetaDataUtil.notifyUEMServiceDown(false, UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PKIX_PATH);
						} else if (exactError != null) {
							exactError.replace(0, exactError.length(), UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_PKIX_PATH.message);
						}
						if (tryAgain == 0) {
							DCBundlingUtil.getInstance().updatePKIXTrustManager();
							return fetchRemoteGetResponse(protocol, host, port, url, httpHeaders, 1, exactError);
						}
					} else if (!PKIXPathUtil.ErrorCode.UNKNOWN_ERROR.equals(errorCode)) {
						status = UEMMetaDataUtil.DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED;
					}
				}
				// The failure is recorded in one place only: UEMMetaDataUtil for saved settings,
				// otherwise the caller's buffer when one was given.
				if (shouldUpdateUEMMeta) {
					UEMMetaDataUtil.notifyUEMServiceDown(false, status);
				} else if (exactError != null) {
					exactError.replace(0,exactError.length(), status.message);
				}
				throw ex;
		}
	}
	
	/**
	 * True only when the saved protocol, port and server equal the given strings exactly; any
	 * exception gives false.
	 */
	public boolean isSameUEMConfiguration(String protocol, String host, String port) {
		try {
			JSONObject dcAppJSON = IntegrationUtil.getInstance()
					.getIntegrationServiceConfiguration("UEM Products");
			// Missing saved values become "", so a null argument never matches and a case
			// difference such as "HTTPS" against "https" also fails.
			String oldProtocol = dcAppJSON.optString("protocol", "");
			String oldPort = dcAppJSON.optString("port", "");
			String oldHost = dcAppJSON.optString("server", "");
			// Ports are compared as text, so "08383" does not match a saved 8383.
			if(oldProtocol.equals(protocol) && oldPort.equals(port) && oldHost.equals(host)) {
				return true;
			}
			return false;
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while checking isSameUEMConfiguration", e);
			return false;
		}
	}

	/**
	 * Only a JSONException counts as invalid; the parsed object is thrown away.
	 */
	public boolean isValidJSONObject(String response) {
		try {
			new JSONObject(response);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Same test for arrays, so a JSON object text here gives false.
	 */
	public boolean isValidJSONArray(String response) {
		try {
			new JSONArray(response);
			return true;
		} catch (JSONException ne) {
			return false;
		}
	} 
    
    /**
     * Always returns true without contacting the server.
     */
    public boolean deleteMappingDetailsToDC(Long accID, Long siteId) {
	    boolean status = true;
	    return status;
    }

    /**
     * Sends the UEMRESOURCEID of every TEMPEXCLUDEDEVICELIST row to the server for deletion. For
     * each computer the server reports as retained, it adds an ExcludeDevice row with an audit
     * entry and a system log entry. It then deletes the temporary rows, keeping only those whose
     * insert failed.
     */
    public void deleteFromUEM(String apiKey) throws Exception{
    	ArrayList<Long> resIdsInDC = new ArrayList<Long>();
    			apiKey = DCAPIChannel.getInstance().getAPIKeyOfDCForUser();

    			// A null Criteria selects every row of the temporary table.
    			DataObject obj = DataAccessUtil.getInstance().get("TEMPEXCLUDEDEVICELIST", (Criteria) null);
    			Iterator tempExcludeDeviceListRows = obj.getRows("TEMPEXCLUDEDEVICELIST");
    			while (tempExcludeDeviceListRows.hasNext()) 
    			{
    				Row row = (Row) tempExcludeDeviceListRows.next();
    				resIdsInDC.add(row.getLong("UEMRESOURCEID"));
    			}

    			// A null reply skips everything below, so the temporary rows stay in place.
    			JSONObject resp = DCAPIChannel.getInstance().deleteWorkstationinDC(resIdsInDC, apiKey);

    			if (resp!=null) {

    				// A false status throws before any local change, so nothing is inserted or
    				// deleted.
    				if (!resp.getJSONObject("workstationStatus").getBoolean("status")) {
    					throw new DCAPIException("Failed to delete the asset in desktop central", null);
    				}

    				// Every device excluded in this call gets the same EXCLUDEDTIME.
    				Long currentTime = System.currentTimeMillis();
    				JSONArray retainedComputerIDs = resp.getJSONObject("workstationStatus").getJSONArray("retainedComputerIDs");
    				Iterator<Object> idIter = retainedComputerIDs.iterator();

    				HashSet<Long> failedWorkstations = new HashSet<Long>();

    				while (idIter.hasNext()) {
    					// The retained IDs are read as strings and parsed to longs to match
    					// UEMRESOURCEID.
    					Long dcId = Long.parseLong((String) idIter.next());
    					Row excludeRow = obj.getRow("TEMPEXCLUDEDEVICELIST", new Criteria(Column.getColumn("TEMPEXCLUDEDEVICELIST", "UEMRESOURCEID"), dcId, QueryConstants.EQUAL));
    					Set<String> setInsert = new HashSet<String>();

    					// Each device gets its own try, so one failed insert does not stop the
    					// others.
    					try {
    						DataObject excludeDeviceDO = ResourcesUtil.getInstance().constructDataObject();      
    						Row excludeDeviceRow = new Row("ExcludeDevice");
    						excludeDeviceRow.set("DEVICENAME", excludeRow.getString("DEVICENAME"));
    						excludeDeviceRow.set("USERID", excludeRow.getLong("USERID"));
    						excludeDeviceRow.set("EXCLUDEDTIME", currentTime);
    						excludeDeviceDO.addRow(excludeDeviceRow);

    						// The audit rows are read back from the same DataObject after the add.
    						ResourcesUtil.getInstance().add(excludeDeviceDO);

    						setInsert.add(excludeRow.getString("DEVICENAME"));

    						Iterator it = excludeDeviceDO.getRows("ExcludeDevice");

    						while (it.hasNext()) {

    							Row row = (Row)it.next();
    							HashMap<String, Object> paraMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("add","scan_settings_excludeip", row.getLong("EXCLUDEID"), row.getString("DEVICENAME"));
    							DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
    							dataObject.addRow(row);
    							AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(dataObject, null, paraMap);
    						}
    					} catch (Exception ex) {
    						// The row's EXCLUDEID is remembered so that the delete below keeps
    						// this temporary row.
    						logger.log(Level.INFO, "Exclude Duplicate value - {0} ", ex);
    						failedWorkstations.add(excludeRow.getLong("EXCLUDEID"));
    					}

    					// Logged for each retained ID, even when the insert failed; setInsert is
    					// then empty and the entry reads [].
    					ServiceDeskUtil.getInstance().populateSystemLog("AESetting", "Scan Exclude", "Added device to Exclude IP/Device list : " + setInsert, "", 2, 1);//No I18N

    				}
    				DeleteQueryImpl deleteQuery = new DeleteQueryImpl("TEMPEXCLUDEDEVICELIST"); //No I18N
    				// NOT_IN removes every temporary row whose EXCLUDEID is not in
    				// failedWorkstations, including rows for devices the server did not report as
    				// retained.
    				Criteria deleteCriteria = new Criteria(Column.getColumn("TEMPEXCLUDEDEVICELIST", "EXCLUDEID"), failedWorkstations.toArray(), QueryConstants.NOT_IN); //No I18N
    				deleteQuery.setCriteria(deleteCriteria);
    				DeleteUtil.executeDelete(deleteQuery);
    			}
     } 
    
    /**
     * Reads DESKTOPCENTRAL/DC_LICENSE from the cached GlobalConfig and returns "" when the row is
     * missing or the lookup throws.
     */
    public String getDCLicense() {
      String license = "";
      try {
          DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
          Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DESKTOPCENTRAL", QueryConstants.EQUAL); //No I18N
          crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DC_LICENSE", QueryConstants.EQUAL)); //No I18N
          
          // Filters the cached DataObject in memory instead of running a new query.
          Row row = globalConfigDO.getRow("GlobalConfig", crit);
          if (row != null) {
              license = row.get("PARAMVALUE").toString(); //No I18N
          }
      } catch (Exception ex) {
          ex.printStackTrace();
      } 
      
      return license;
    }    
    
    /**
     * True only when the server's product metadata has a productCode of DCEE, RAP or PMP; missing
     * metadata, any other code, or an exception in the check gives false.
     */
    public boolean showUsersOnRemotecontrol() {
        JSONObject responseJSON = DCAPIChannel.getInstance().getProductMeta(DCBundlingUtil.getDCAPIKey());
        try {
        	// conditon check for showing UM-users list in remote ctrl params.
			if (responseJSON == null || !responseJSON.has("productCode") || (!responseJSON.optString("productCode").equals("DCEE") && !responseJSON.optString("productCode").equals("RAP") && !responseJSON.optString("productCode").equals("PMP"))) {
				return false;
			}
			return true;
        }catch(Exception e) {
        	logger.log(Level.SEVERE, "Exception while processing showUsersOnRemotecontrol", e);
        }
        return false;
    }
    
    /**
     * Reads os.name, which the JVM sets, and tests its prefix.
     */
    public static boolean isWindows() {

        String osName = System.getProperty("os.name");

        // The test is case-sensitive and checks only the prefix, so any name beginning with
        // "Windows" matches.
        return osName.startsWith("Windows");
    }
}
