/*
 * Handles POST calls from remote servers. It reads an API key from a header or a parameter,
 * resolves it to a technician and requires that technician to hold the SDAdmin role. It then
 * branches on the "operation" value to return the site list as JSON, store an uploaded data file
 * for a site, or return the central SNMP sync settings as JSON. Each rejection sets status 406 and
 * a header whose name states the reason, then returns without writing a body.
 */
package com.adventnet.servicedesk.discoveryServlet;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class RemoteDataServlet extends HttpServlet{

	private static Logger logger = Logger.getLogger(RemoteDataServlet.class.getName());
	
	private static HashMap remoteServerKeys = new LinkedHashMap();

	/**
	 * Runs authentication once per request before any operation branch, so every operation needs a
	 * key that resolves to a technician with the SDAdmin role. An operation value matching no
	 * branch ends with the default response and nothing written.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) {

		logger.log(Level.INFO," Remote Data iServlet's doPost called ... ");

		BufferedOutputStream bos = null;
		ObjectOutputStream ostream = null;

		try{
			// The parameter takes precedence; the header named "operation" is read only when no
			// such parameter exists.
			String operation = request.getParameter("operation");
			if(operation==null){
				operation = request.getHeader("operation");
			}
			String siteName = request.getParameter("siteName");
			request.getParameter("accountName");
			String buildNumber = request.getParameter("buildnumber");

			String apiKey = request.getHeader("apiKey");
			
			logger.log(Level.INFO,"API Key is received from the headers for remoteDataServlet");
			// An empty header value counts as absent, so the request parameter is tried next; only
			// when both are null or empty is the call rejected.
			if(apiKey == null || "".equals(apiKey)){
				apiKey = request.getParameter("apiKey");
				
				logger.log(Level.INFO,"API Key is received from the Params for remoteDataServlet");
				if(apiKey == null || "".equals(apiKey)){
					response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
					response.setHeader("API Key Missing", "true");
					
					logger.log(Level.INFO,"API Key is Missing for remoteDataServlet");
					return;
				}
			}
			
			DataObject keyDO = null;
			try{
				// An invalid key surfaces as SDPAPIException rather than a null result, so it gets
				// its own 406 "Authentication Failed" response here.
				keyDO = SDPAPIUtil.getInstance().authenticateTech(apiKey);
			}catch(SDPAPIException apie){
				logger.log(Level.INFO,"Exception in API Key authentication : {0}",apie.getMessage());
				response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
				response.setHeader("Authentication Failed", "true");
				return;
			}
			
			boolean authenticated = true;
			
			Long userId = null;
			// A null or empty key record, or a technician id of -1, both fall through to the
			// shared "Authentication Failed" rejection below.
			if(keyDO!=null && !keyDO.isEmpty()){
				userId = SDPAPIUtil.getInstance().getTechnicianID(keyDO);;
				if(userId==-1){
					authenticated = false;
				}
				else{
					if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)){
						logger.log(Level.INFO,"Not enough privilege to add asset");
						response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
						response.setHeader("Not enough privilege to add asset", "true");
						return;
					}
				}
			}
			else{
				authenticated = false;
			}
		
			if(!authenticated){
				response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
				response.setHeader("Authentication Failed", "true");
				return;
			}
		
			if("GetSites".equals(operation)){

				response.setContentType("application/json");
				response.setCharacterEncoding("utf-8");
				response.setHeader("Content-disposition", "attachment; filename=GetSites.json" );
				PrintWriter pout = response.getWriter();

				Map map = getSitesForRemote(request,userId);
				// Without an MSP license the JSON gains an extra entry under key 0 holding the
				// localized "no site" label, alongside the real sites.
				if(!ServiceDeskUtil.isMSPLicense()){
					map.put(0L, ResourcesUtil.getInstance().getResourceBundle(request).getString("common.site.nosite"));
				}
				JSONObject site = new JSONObject(map);

				pout.print(site);
				pout.flush();
				pout.close();
			}
			else if("PushData".equals(operation)){

				Long siteId = null;
				// The literal text "null", compared case-insensitively, is treated like a missing
				// siteId; a value that fails to parse is logged and leaves siteId null.
				if(request.getParameter("siteId")!=null && !"null".equalsIgnoreCase(request.getParameter("siteId"))){
					try{
						siteId = new Long(request.getParameter("siteId"));
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
				
				// Under an MSP license the siteName lookup always replaces any parsed siteId, and
				// gives null when the name is not in the map.
				if(ServiceDeskUtil.isMSPLicense()){
					Map hash = MSPFactory.getAccountUtil().getSiteIDWithAccountSiteName();
					siteId = (Long)hash.get(siteName);
				}
				// Falls back to an organization lookup by exact name only when a usable siteName
				// exists and no id was resolved; an unknown name ends the request with "Site Not
				// Available".
				if (siteName!=null && !"null".equalsIgnoreCase(siteName) && siteId ==null) {
					Criteria c = new Criteria(new Column("SDOrganization","NAME"), siteName, QueryConstants.EQUAL);
					DataObject siteDO = DataAccessUtil.getInstance().get("SDOrganization",c);
					if(!siteDO.containsTable("SDOrganization")){
						response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
						response.setHeader("Site Not Available", "true");
						return;
					}
					else{
						siteId = (Long)siteDO.getFirstValue("SDOrganization","ORG_ID");					
					}						
				}

				// A result of 0 means compatible. For -1 the header asks the remote side to
				// upgrade; any other nonzero value asks the central side to upgrade. Both headers
				// carry this server's build number. Without a buildnumber parameter the check is
				// skipped.
				if(buildNumber!=null){
					int buildCompatibility = ExportImportUtil.getInstance().checkBuildCompatabilityForImport(buildNumber);
					logger.log(Level.INFO, "buildCompatibility :: {0}", buildCompatibility);
					if(buildCompatibility !=0 ){
						response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
						if(buildCompatibility == -1){
							response.setHeader("Build doesnt match, upgrade remote", SDDataManager.getInstance().getBuildNumber());
						}
						else{
							response.setHeader("Build doesnt match, upgrade central", SDDataManager.getInstance().getBuildNumber());
						}
						return;
					}
				}
				
				// Pushes are refused while scheduled compliance runs, and the refusal is also
				// written to the system log.
				if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()){
					
					ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Remote data", "Unable to scan, CAUSE : Schedule compliance is running", "" ,2 , 4);
					logger.log(Level.INFO,"schedule compliance is running when Export and push action ---> execute.");
					
					response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
					response.setHeader("compliance running", "true");								
					return;
				}
				// Uploaded files are stored under the server home in a "remotedata" directory; the
				// path keeps its trailing separator so the file name can be appended directly.
				String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"remotedata"+File.separator;
				String completePath = filePath;
				boolean isValid = false;

				// Only the first item of the uploaded list is used; if the upload carries an
				// exception, the response is 406 "Writing to file failed" and nothing is stored.
				if(request.getAttribute("MULTIPART_FORM_REQUEST") != null){
					ArrayList<UploadedFileItem> fileList=(ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
					UploadedFileItem uploadedFileItem = fileList.get(0);
					if(uploadedFileItem.getException() != null){
						AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.failedMessage");
						response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
						response.setHeader("Writing to file failed", "true");		
					}
					else{

						String fileName = uploadedFileItem.getFileName();
						fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(filePath, fileName);
						// mkdirs creates the directory chain when it is absent and has no effect
						// when it already exists.
						new File(completePath).mkdirs();
						completePath = completePath + fileName;

						File file = new File(completePath);
						FileUtils.copyFile(uploadedFileItem.getUploadedFile(), file);
						isValid=true;
						// The stored file name is recorded together with the resolved site id,
						// which is still null if neither siteId nor siteName resolved one.
						ExportImportUtil.getInstance().populateCentralDetails(fileName, siteId);
					}
				}
			}else if("getSNMPCentralSyncData".equals(operation)){
				logger.log(Level.INFO," Remote Data Servlet - getSNMPCentralSyncData ... ");
				
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=getSNMPCentralSyncData.json");

				response.setCharacterEncoding("utf-8");

				PrintWriter pout = response.getWriter();

				// A config value that is not numeric makes Long.valueOf throw, which lands in the
				// outer catch after the writer has already been obtained.
				Long cModel = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("CENTRAL_SNMP_MODEL", "SNMP_SYNC"));
				Long cField = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("CENTRAL_SNMP_FIELD", "SNMP_SYNC"));
				JSONObject sync = new JSONObject();
				sync.put("CENTRAL_SNMP_MODEL", cModel);
				sync.put("CENTRAL_SNMP_FIELD", cField);
				
				pout.print(sync);
				pout.flush();
				pout.close();
			}
		}catch(Exception e){
			e.printStackTrace();
			response.setHeader("Writing to file failed", "true");
		} finally
	    {
	      // Each close sits in its own try so that a failure closing the first stream does not
	      // skip closing the second.
	      try
	      {
	        if (bos != null)
	          bos.close();
	      }
	      catch (Exception ex)
	      {
	        ex.printStackTrace();
	      }
	      try {
	        if (ostream != null)
	          ostream.close();
	      }
	      catch (Exception ex)
	      {
	        ex.printStackTrace();
	      }
	    }
	}
	
	/**
	 * When a "test" parameter, or failing that a "test" header, equals "true", returns only
	 * {"status":"success"} as a connectivity check. Otherwise it returns every site from
	 * getAllSite(true).
	 */
	public Map getSitesForRemote(HttpServletRequest request,Long userId) throws Exception {
		Map map = new HashMap();
		
		String test = request.getParameter("test");
		if(test==null){
			test = request.getHeader("test");
		}
		if(test!=null && "true".equals(test)){
			map.put("status", "success");
		}
		else{
			map.putAll(ServiceDeskUtil.getInstance().getAllSite(true));
		}
		return map;
	}
}
