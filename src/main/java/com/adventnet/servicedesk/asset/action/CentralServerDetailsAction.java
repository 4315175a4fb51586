/*
 * Saves and shows the central server connection settings used by a remote installation. execute
 * turns away any install that is not remote. When the form carries a fetch value, it calls
 * addCentralServerDetails, which builds one CentralServerSettings row from the form and replaces
 * the stored rows with it. That method then adds, updates or removes the custom trust store for
 * the DistributedAssetScan module. setServerDetails then loads the stored server properties back
 * into the form for display. execute sets the shared field bnd before addCentralServerDetails
 * reads it, so that order must hold.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.CentralServerDetailsForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CentralServerDetailsAction {
	private Logger logger = Logger.getLogger(CentralServerDetailsAction.class.getName());
    private static final int BUFLEN = 1024;
    /**
     * Resource bundle built for the current request in execute; addCentralServerDetails uses it to
     * recognise the no-site label, so it must be assigned before that call.
     */
    SDResourceBundle bnd = null;
    /**
     * Copies the user agent and remote address into the form so the trust-store calls can pass
     * them on, saves when a fetch value is present, then always reloads the stored settings and
     * forwards to the settings page.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception  {
		
    	CentralServerDetailsForm eiForm = (CentralServerDetailsForm) form;
		String userAgent = request.getHeader("user-Agent");
	    if (userAgent != null) {
	    	eiForm.setUserAgent(userAgent);
	    }
	    String ipAddress = request.getRemoteAddr();
	    if (ipAddress != null) {
	    	eiForm.setIpaddress(ipAddress);
	    }
		
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		bnd = new SDResourceBundle(request);
		eiForm.getSubmit();
		String fetch = eiForm.getFetch();
		
		// The remote check runs before any save or read, so a non-remote install never touches the
		// settings.
		if(!AssetUtil.isRemote){
			return mapping.findForward("AuthError");
		}
		
		try {
			// A null fetch means a plain page view: nothing is saved, and only the stored values
			// are shown.
			if( fetch != null ) {
                boolean messageAdded = false;
                try {
					addCentralServerDetails(eiForm);
					request.setAttribute("formSaved", "true");
					// Any non-null fetch saves; a fetch of "true" in any case also sets fetchSite
					// and resets formSaved. For example, fetch "TRUE" leaves formSaved false and
					// fetchSite true.
					if ("true".equalsIgnoreCase(fetch)) {
						request.setAttribute("formSaved", "false");
						request.setAttribute("fetchSite", "true");
					}
                } catch (ServiceDeskException sde) {
					logger.log(Level.SEVERE, "Exception : ", sde);
					Hashtable ht = new Hashtable();
					// Maps the save's error code through this table; a code not listed uses the
					// default message.
					ht.put("ER_PASSWORD_ENCRYPT_FAILED", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.invalid.password"));
					ht.put("Default_Message", "Error while update the central server settings.");
					AssetUtil.handleException(sde.getErrorCode(), request, ht);
                    messageAdded = true;
				} catch(Exception ae) {
                    ae.printStackTrace();
                    String message  = "Problem while adding central server details " +ae.getMessage();
                    // addCentralServerDetails throws an exception with exactly this text when
                    // proxy details cannot be read, and the match is by string, so both texts must
                    // change together.
                    if("Need to configure proxy".equals(ae.getMessage())) {
                        message = "Configure proxy";
                        request.setAttribute("needToConfigureProxy","true");
                    }
                    ServiceDeskUtil.addFailureMessage(request, message, true);
                    messageAdded = true;
				}
				// The success message is added only when neither catch block ran.
				if( !messageAdded ) {
					String message = "Central server details added successfully.";
					ServiceDeskUtil.addSuccessMessage(request, message);
				}
			}
                // Runs after any save so the form shows what was stored; if it fails, the outer
                // catch sets operation_failed and still forwards to the same page.
                setServerDetails(eiForm, request);
			    return mapping.findForward("centralServerSettingsPage");
		} catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("operation_failed", "Problem while fetching central server details : "+e.getMessage());
			return mapping.findForward("centralServerSettingsPage");
		}
		
	}

    /**
     * Reads the properties from getServerProps(false); only non-empty values overwrite the form,
     * and the site name falls back to the no-site label.
     */
    private void setServerDetails(CentralServerDetailsForm csdForm, HttpServletRequest request) throws Exception {
        Properties serverProps = ExportImportUtil.getInstance().getServerProps(false);
        String serverName = SecurityUtil.getInstance().removeURLCharacters((String)serverProps.get("ServerName"));
        if(serverName != null && !serverName.equals("")) {
            csdForm.setServerName(serverName);
        }
        String serverPort = (String)serverProps.get("ServerPort");
        if(serverPort != null && !serverPort.equals("")) {
            // rejects a non-numeric stored port
            Long.parseLong(serverPort);
            csdForm.setServerPort(serverPort);
        }
        String serverProtocol = (String)serverProps.get("ServerProtocol");
        if(serverProtocol != null && !serverProtocol.equals("")) {
            // Any value other than exactly "http" is shown as https; for example, "HTTP" is shown
            // as https.
            if(serverProtocol.equals("http")){
                csdForm.setServerProtocol("http");
            } else {
                csdForm.setServerProtocol("https");
            }
        }
        String siteName = (String)serverProps.get("SiteName");
        // The chosen site name, fallback included, is set both on the request attribute siteName
        // and on the form.
        if(siteName == null || siteName.equals("")){
            siteName = ResourcesUtil.getInstance().getResourceBundle(request).getString("common.site.nosite");
        }
        request.setAttribute("siteName", siteName);
        csdForm.setSiteName(siteName);
        String secureConnection = (String) serverProps.get("secureConnection");
        // Only the exact string "true" sets these flags; any other value clears them to null.
        if(secureConnection != null && secureConnection.equals("true")){
        	csdForm.setSecureConnection("true");
        } else {
        	csdForm.setSecureConnection(null);
        }
        String isProxyEnabled = (String) serverProps.get("IsProxyEnabled");
        if(isProxyEnabled != null && isProxyEnabled.equals("true")) {
            csdForm.setIsProxyEnabled("true");
        } else {
        	csdForm.setIsProxyEnabled(null);
        }
    }

    /**
     * Builds a single settings row from the form and marks it for saving through toAdd. It then
     * deletes every stored row with a server name, adds the new one, and adjusts the trust store
     * to match the protocol.
     */
    private void addCentralServerDetails(CentralServerDetailsForm csdForm) throws Exception {
    	boolean toAdd = false;
    	DataObject serverConfigDO = ResourcesUtil.getInstance().constructDataObject();
    	// The cleaned server name is used both for storage and for the handshake check below.
    	String serverName = SecurityUtil.getInstance().removeURLCharacters(csdForm.getServerName());
        Row serverConfigurationRow =  new Row("CentralServerSettings");
        if(serverName != null && !serverName.equals("")) {
        	serverConfigurationRow.set("SERVERNAME", serverName);
        	toAdd = true;
        }
    	String serverPort = csdForm.getServerPort();
    	if(serverPort != null && !serverPort.equals("")) {
    		// A non-numeric port throws NumberFormatException here, before anything is written;
    		// execute's generic catch turns it into a failure message.
    		long sPort = Long.parseLong(serverPort);
        	serverConfigurationRow.set("SERVERPORT",sPort);
        	toAdd = true;
    	}
    	String serverProtocol = csdForm.getServerProtocol();
    	String secure = csdForm.getSecureConnection();
    	if(serverProtocol != null && !serverProtocol.equals("")) {
    		// Any protocol except exactly "https" stores ISHTTPS as false.
    		Boolean isHttps = (serverProtocol.equals("https"))?true:false;
        	serverConfigurationRow.set("ISHTTPS",isHttps);
        	toAdd = true;
    	} 
    	// ISTRUSTED is set in both branches, true for any non-empty secure value, so toAdd is
    	// always true from here on.
    	if(secure != null && !secure.equals("")) {
        	serverConfigurationRow.set("ISTRUSTED",true);
        	toAdd = true;
    	} else {
    		serverConfigurationRow.set("ISTRUSTED",false);
    		toAdd = true;
    	}
    	String apiKey = csdForm.getApiKey();
    	// The form's key arrives RSA-encrypted and is decrypted before it is compared with the
    	// stored key.
    	if(apiKey != null && !apiKey.equals("")){
    		apiKey = SecurityUtil.getInstance().decryptDataWithRSA(csdForm.getApiKey());
    	}
    	Properties Props  = ExportImportUtil.getInstance().getServerProps(false);
    	String currentAPIKey = (String)Props.get("apiKey");
    	// A new key is stored only if it is non-empty, not "false" and different from the current
    	// one. Otherwise the current key is carried into the new row, because the delete below
    	// removes the old row. Example: empty form key with current "abc" stores "abc".
    	if(apiKey != null && !apiKey.equals("") && !apiKey.equals("false") && (currentAPIKey == null || !currentAPIKey.equals(apiKey))){	
    		serverConfigurationRow.set("APIKEY",apiKey);
        	toAdd = true;
    	} else {
    		if(currentAPIKey != null && !currentAPIKey.equals("")){
    			serverConfigurationRow.set("APIKEY",currentAPIKey);
            	toAdd = true;
    		}
    	}
    	String siteName = csdForm.getSiteName();
    	// Site "0" clears the site name, so no SITENAME is set.
    	if( csdForm.getSite() != null && csdForm.getSite().equals("0")) {
    		siteName = null;
    	}
    	// Names containing the no-site label are not stored, which keeps the display fallback out
    	// of the table.
    	if(siteName != null && siteName.indexOf(bnd.getString("common.site.nosite")) == -1) {
    		serverConfigurationRow.set("SITENAME",siteName);
        	toAdd = true;
    	}
        String isProxyEnabled = csdForm.getIsProxyEnabled();
    	// With proxy enabled, ISPROXYSERVER is set true only when the first NetworkProxyDetails
    	// row has both HOST and PORT. Otherwise the column is left unset. Any failure reading that
    	// row becomes the "Need to configure proxy" exception that execute matches.
    	if(isProxyEnabled != null && !isProxyEnabled.equals("")) {
           	try {
                DataObject proxySettingDO = DataAccessUtil.getInstance().get("NetworkProxyDetails", (Criteria) null);
                Row proxySettingRow = proxySettingDO.getFirstRow("NetworkProxyDetails");
                String proxyServerName = (String)proxySettingRow.get("HOST");
                String proxyServerPort = (String)proxySettingRow.get("PORT");
                if(proxyServerName != null && !proxyServerName.equals("") && proxyServerPort != null && !proxyServerPort.equals("")) {
                    serverConfigurationRow.set("ISPROXYSERVER",true);
                    toAdd = true;
                }
            } catch(Exception e) {
                logger.log(Level.SEVERE,"Error while getting proxy details",e);
                throw new Exception("Need to configure proxy");
            }
    	} else {
    		serverConfigurationRow.set("ISPROXYSERVER",false);
            toAdd = true;
    	}
    	serverConfigDO.addRow(serverConfigurationRow);
    	if(toAdd){
            JSONObject paramMap = new JSONObject();
            paramMap.put("user_agent",csdForm.getUserAgent());
            paramMap.put("ip_address",csdForm.getIpaddress());
            logger.log(Level.SEVERE,"Going to save central server configurations");
            // comparison 1 against null: every row with a server name
            Criteria serverConfigCriteria = new Criteria(new Column("CentralServerSettings","SERVERNAME"),null,QueryConstants.NOT_EQUAL);
            // Deleting before adding leaves the new row as the only one with a server name.
            ResourcesUtil.getInstance().delete(serverConfigCriteria);
            ResourcesUtil.getInstance().add(serverConfigDO);
            // Trust handling runs after the save, and its exceptions are only logged, so the saved
            // settings remain. A missing port makes parseInt throw into this catch and skips trust
            // handling.
            try{
                logger.log(Level.INFO,"Going to handle custom trust store");
                if(serverProtocol != null && serverProtocol.equals("https")){
                    logger.log(Level.INFO,"https mode");
                    JSONObject hStatusRes = PKIXPathUtil.getInstance().getHandshakeStatus(isProxyEnabled, serverName, Integer.parseInt(serverPort));
                    logger.log(Level.INFO,"Handshake statue: {0}",hStatusRes);
                    // Trust is added or updated only for a failed warning handshake with code 4001
                    // and a secure value of "on"; any other https result removes an existing trust
                    // store.
                    if(hStatusRes.has("status") && "failed".equals(hStatusRes.optString("status")) && hStatusRes.has("type") && "warning".equals(hStatusRes.optString("type")) && hStatusRes.has("code") && 4001 == Long.parseLong(hStatusRes.optString("code")) && secure != null && secure.equals("on")){
                        logger.log(Level.INFO,"https mode - going to add trust");
                        if(!PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")){
                            logger.log(Level.INFO,"Going to add trust");
                            // The boolean argument is true when no custom trust store exists yet
                            // and false when one is being updated.
                            PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxyEnabled, "DistributedAssetScan", serverName, Integer.parseInt(serverPort), true, paramMap);
                        } else {
                            logger.log(Level.INFO,"Going to update trust");
                            PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxyEnabled, "DistributedAssetScan", serverName, Integer.parseInt(serverPort), false, paramMap);
                        }
                    } else {
                        logger.log(Level.INFO,"https mode - no need to add trust");
                        if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")){
                            logger.log(Level.INFO,"Going to undo trust");
                            PKIXPathUtil.getInstance().removeCustomTrustStore("DistributedAssetScan", null, paramMap);
                        } else {
                            logger.log(Level.INFO,"no trust to undo");
                        }
                    }
                } else if(serverProtocol != null && serverProtocol.equals("http")){
                    logger.log(Level.INFO,"http mode");
                    if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")){
                        logger.log(Level.INFO,"Going to undo trust");
                        PKIXPathUtil.getInstance().removeCustomTrustStore("DistributedAssetScan", null, paramMap);
                    } else {
                        logger.log(Level.INFO,"no trust to undo");
                    }
                }
            } catch(Exception e){
                logger.log(Level.SEVERE,"Caught Exception while handling trust: HARMLESS");
                e.printStackTrace();
            }
    	}
    } 
}
