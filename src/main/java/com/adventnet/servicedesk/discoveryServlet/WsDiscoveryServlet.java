package com.adventnet.servicedesk.discoveryServlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.task.DiscoverNode;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class WsDiscoveryServlet extends HttpServlet {

	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(WsDiscoveryServlet.class.getName());
	private static String eol = System.getProperty("line.separator");
	private static Long maxSize = 1000000L;// 1000000L which is 1MB
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		try{
			// Checks whether xml import using this servlet is disabled or not
			DataObject gcDO		= ServiceDeskUtil.getInstance().getGlobalConfigCache();
			Criteria criSize		= new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "discovery", QueryConstants.LIKE,false);
			criSize = criSize.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "xml_import_size", QueryConstants.LIKE,false));
						Long xmlSize			= Long.parseLong(gcDO.getValue("GlobalConfig", "PARAMVALUE", criSize).toString());
			Criteria cri		= new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "discovery", QueryConstants.LIKE,false);
			cri	= cri.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "xml_import", QueryConstants.LIKE,false));
			String str					= (String)gcDO.getValue("GlobalConfig","PARAMVALUE",cri);

			if(!(str == null || !"true".equalsIgnoreCase(str))){
				logger.log(Level.INFO, "xml import via this servlet was disabled.");

				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				
				JSONObject resJSON	= responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.discoveryservlet.xmlscan.disabled"), 4010L);
				
				response.setHeader("Content-disposition", "attachment; filename=WsDiscoveryServlet.json");
				
				PrintWriter pout			=  response.getWriter();
				pout.write(resJSON.toString());
				pout.close();
				
			} else {
				logger.log(Level.INFO, "xml import via this servlet is enabled, so proceed...");

				logger.log(Level.INFO," WsDiscoveryServlet's doPost called ... ");
				
				String fileName = request.getParameter("computerName");
				boolean isNonSDPScan = false;
				
				if(fileName == null) { fileName = request.getParameter("COMPUTERNAME"); }
				if(fileName == null) { fileName = request.getParameter("deviceName"); }
				if(fileName == null) { fileName = request.getParameter("machineId"); 
					if(fileName != null) {
						isNonSDPScan = true;
					}
				}
				
				if (fileName == null) {
					fileName = request.getRemoteHost();
				}

				fileName = replaceSpecialChar(fileName); 
				fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
				
				Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(fileName);
				if(isExcludeFromScan) {
					String deviceList  = "Device Excluded during standalone workstation audit: "+fileName;
					ServiceDeskUtil.getInstance().populateErrorLog("Inventory", deviceList, "-");
					ServiceDeskException se = new ServiceDeskException();
					se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
					throw se;
				}
				
				Boolean isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(fileName);
				if(isScanDisabled) {
					String deviceList  = "Device excluded during standalone workstation audit as workstation is in a resource state for which scan is disabled :  "+fileName;
					DataObject errorLog = ResourcesUtil.getInstance().constructDataObject();
					errorLog.addRow(AssetUtil.getInstance().getErrorRow(deviceList, "Inventory", "-"));
					ResourcesUtil.getInstance().add(errorLog);
					ServiceDeskException se = new ServiceDeskException();
					se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
					throw se;
				}

				// Just an additional check to fetch the site id in case this is an MSP installation.
				String siteId = null;
				if(ServiceDeskUtil.getInstance().isMSPLicense()){
					String siteName = request.getParameter("siteName");
					String accountName = request.getParameter("accountName");
					if(siteName != null && accountName != null){
						try{
							Long siteIdl = MSPFactory.getAccountUtil().getSiteId(accountName, siteName);
							siteId = siteIdl.toString();
						}catch(Exception siteexp){
							siteexp.printStackTrace();
						}
					}
				}
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=WsDiscoveryServlet.json");
				
				PrintWriter pout		=  response.getWriter();
				JSONObject resJSON = new JSONObject();
				resJSON = responseJSONObject("Success", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.deltascan.success"), 4000L);
				
				String reqInStream = ((SecurityRequestWrapper)request).getFilteredStreamContent(); 
				if(reqInStream != null && !"".equals(reqInStream)){
					if(!reqInStream.startsWith("<?xml version=")){
						resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.api.errormessage.invalidxmlformat"), 4002L);
						pout.println(new SDResourceBundle(request).getString("sdp.api.errormessage.invalidxmlformat"));
						pout.close();
						return;
					}
					int reqInStreamLength = reqInStream.getBytes().length;
					if(reqInStreamLength ==  0){
						resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.common.minattach.message", new Object[]{"10"}), 4004L);
						pout.println(new SDResourceBundle(request).getString("sdp.common.minattach.message", new Object[]{"10"}));
						pout.close();
						return;
					}
					if(reqInStreamLength >  xmlSize){
						resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.common.maxattach.message", new Object[]{"10"}), 4003L);
						pout.println(new SDResourceBundle(request).getString("sdp.common.maxattach.message.kb", new Object[]{xmlSize/1000}));
						pout.close();
						logger.log(Level.INFO, "Size of file is higher than the maximum size allowed in DB. So not processed");
						return;
					}
					if(reqInStreamLength >  maxSize){
						resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.common.maxattach.message", new Object[]{"10"}), 4003L);
						pout.println(new SDResourceBundle(request).getString("sdp.common.maxattach.message.kb", new Object[]{"1000"}));
						pout.close();
						logger.log(Level.INFO, "Maximum size of the file is 1000 KB. So not processed");
						return;
					}
				StringBuffer xmldata = new StringBuffer(reqInStream);
				
				// Append the optional identifiers so that machines sharing a hostname get distinct file names
				String serviceTag = replaceSpecialChar(request.getParameter("serviceTag"));
				if(request.getParameter("serviceTag") != null) {
					fileName = fileName + "#__#" + serviceTag ;
				}
				
				if(request.getParameter("macAddress")!=null){
					fileName = fileName + "#__#" + replaceSpecialChar(request.getParameter("macAddress")).replaceAll(":", "__");
				}
				
				if(request.getParameter("UDID")!=null){
					fileName = fileName +"#_#"+ replaceSpecialChar(request.getParameter("platform")) +"_"+  replaceSpecialChar(request.getParameter("UDID")).replaceAll(":", "__");
				}
				
				String xmlDir = SDDataManager.getInstance().getRootDir()+ "scannedxmls"; 
				new File(xmlDir).mkdirs();
				BufferedWriter writer = null;
				if(ServiceDeskUtil.getInstance().isMSPLicense())
				{
					fileName = fileName + "__SITE"+ siteId;
				}
				Long portalId = MDHThreadLocal.getHelpdesk();
				if(portalId != null && !MDHSettings.getInstance().isDefaultHelpdesk(portalId)){
					fileName =fileName + "#__portal__#"+ portalId;
				}
				fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
				if(!isNonSDPScan) {
					writer = new BufferedWriter(new FileWriter(new File(xmlDir + File.separator + SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) + ".xml")));
					String xmlContent = xmldata.toString();
					writer.write(xmlContent, 0, xmlContent.length());
					writer.flush();
					writer.close();
					}
				else {
					try {
						Document doc = XMLUtil.getInstance().parseAndCreateDocument(new ByteArrayInputStream(xmldata.toString().getBytes()));
						Hashtable ht = XMLUtil.getInstance().getPrimaryNodeData(doc,"ScanAgentInfo");
						DiscoverNode dno = new DiscoverNode();
						HashMap os=new HashMap();
						String scanAgentName = null;
							if (!ht.isEmpty()) {
								Properties prop = (Properties) ht.get("ScanAgentInfo");
								if (prop != null) {
									scanAgentName = prop.getProperty("Agent");
									if(scanAgentName.equals("DC Agent")){
										scanAgentName = "UEM Agent";
									}
								}
							}
							if(scanAgentName != null) {
								os.put("IS_NON_SDP_SCAN", true);
							}
							DataObject disType = DiscoveryUtil.getInstance().getDiscoveryTypeConstantsDO();
							Criteria disTypecri = new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"),scanAgentName,QueryConstants.EQUAL,false);
							String scanType = (String)disType.getValue("DiscoveryTypeConstants", "TYPENAME", disTypecri);
							if(scanType == null){
								logger.log(Level.INFO,"The scan is taking place using an unknown agent. Therefore the process is being terminated.");
								return ;
							}
						if (scanType != null && doc != null && XMLUtil.getInstance().isDeltaData(doc)) {
							File fullScanFile = null;
							FileInputStream xmlData = null;
							os.put("SCAN_TYPE",scanType);
							String workstation = null;
							boolean fullScanFailed = false;
							String fullScanFileName=null;							
							try {
								if("UEM Agent".equals(scanType)){
									fullScanFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) + "_DC.xml";									
								}
								else if("SCCM Connector".equals(scanType)){
									fullScanFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) + "_SCCM.xml";
								}
								else {
									fullScanFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) + ".xml";
								}
								fullScanFile = new File(SDDataManager.getInstance().getRootDir() + File.separator + "scannedxmls" + File.separator+fullScanFileName);
								xmlData = new FileInputStream(fullScanFile);
								request.setAttribute("IsXMLPresent", "true");
								Document fullDoc = XMLUtil.getInstance().parseAndCreateDocument(xmlData);
								workstation = XMLUtil.getInstance().getWorkstationName(fullDoc);
								os.put("WORKSTATIONNAME", workstation);
								os.put("XML_DOC", fullDoc);
								TaskContext context=new TaskContext();
								context.setUserObject(os);
								Long wsId = dno.discover(context);
								if (wsId == null) {
									resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.fullscan.error"), 4005L);
									fullScanFailed = true;
								}
							} catch (FileNotFoundException e){
								logger.log(Level.INFO, " Scannex xml file not found for machineId {0}", new Object[]{e});
							} catch (Exception e) {
								resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.fullscan.error"), 4005L);
								fullScanFailed = true;
								if("true".equals(request.getAttribute("IsXMLPresent"))) {
									logger.log(Level.INFO, " Since the full XML scan failed, the delta scan file has also been discarded.");
								}
								ServiceDeskUtil.getInstance().populateSystemLog("Inventory",  "-", "Full XML scan failed in "+scanType+" mode", "", 1, 1);
							} finally {
								if (xmlData != null) {
									xmlData.close();
								}
								if(fullScanFile != null){
									fullScanFile.delete();
								}
							}
							try {
								if (!fullScanFailed) {
									workstation = XMLUtil.getInstance().getWorkstationName(doc);
									if (workstation != null && AssetUtil.getInstance().getWorkstationId(workstation) == null) {
										resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.machinenotfound.error"), 4007L);
									} else {
										os.put("WORKSTATIONNAME", workstation);
										os.put("XML_DOC", doc);
										TaskContext context=new TaskContext();
										context.setUserObject(os);
										Long wsId = dno.discover(context);
										if (wsId == null) {
											resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.deltascan.error"), 4006L);
										}
									}
									 
								}
							} catch (Exception e) {
								resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.deltascan.error"), 4006L);
								request.setAttribute("isSuccess","false");
								request.setAttribute("operation_failed",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.importwsdetails.error"));
								logger.log(Level.INFO,"An error occurred while scanning/importing the diff data");
								ServiceDeskUtil.getInstance().populateSystemLog("Inventory",  "-", "Delta/diff XML scan failed in "+scanType+" mode", "", 1, 2);
							}
						} else if (scanType != null && doc != null && !XMLUtil.getInstance().isDeltaData(doc)) {
							writer = null;
							String writerName = null;
							if("UEM Agent".equals(scanType)){
								writerName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) + "_DC.xml";
							}
							else if("SCCM Connector".equals(scanType)){
								writerName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) + "_SCCM.xml";
							}
							else {
								writerName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) + ".xml";
							}
							writer = new BufferedWriter(new FileWriter(new File(xmlDir + File.separator + writerName)));
							String xmlContent = xmldata.toString();
							writer.write(xmlContent, 0, xmlContent.length());
							writer.flush();
							writer.close();
						} else {
							request.setAttribute("isSuccess","false");
							request.setAttribute("operation_failed",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.importwsdetails.error"));
						}
					} catch (Exception e) {
						resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.common.error"), 4008L);
						request.setAttribute("isSuccess","false");
						request.setAttribute("operation_failed",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.importwsdetails.common.error"));
						logger.log(Level.INFO, "A general failure occurred while performing the scan");
						ServiceDeskUtil.getInstance().populateSystemLog("Inventory",  "-", "General failure occurred while scanning this machine", "", 1, 2);
					}
				}
				xmldata = null;
				
				pout.print(resJSON);
				pout.close();
				}else
				{
					resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.common.attach.noData"), 4001L);
					pout.println(new SDResourceBundle(request).getString("sdp.common.attach.noData"));
					pout.close();
					return;
				}
			} 
		} catch(ServiceDeskException ae){
			try {
				String errorString=ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
				if(errorString != null && ( errorString.equals("ER_WS_EXCLUDED") || errorString.equals("ER_STATE_SCAN_DISABLED")) ) {				
					String errMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
					ServiceDeskUtil.addFailureMessage(request,errMsg,false);
				} 
			}catch(Exception e) {
				e.printStackTrace();
			} 
		} catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	private String replaceSpecialChar(String parameter) {
		String toReturn = "";
		if(parameter != null){ 
			toReturn = parameter.replaceAll("\\\\", "_"); 
			toReturn = toReturn.replaceAll("\\/", "_");
			toReturn = toReturn.replaceAll("\\.\\.", "");
			toReturn = toReturn.replaceAll("\\u0000", "");
		}
		return toReturn;
	}
	
	private JSONObject responseJSONObject(String status,String message, Long statusCode ) throws JSONException{
		JSONObject returnJSON	= new JSONObject();
		JSONObject resJson=new JSONObject();
		JSONObject msgObj =new JSONObject();
		JSONArray jsonArr = new JSONArray();
		
		if(status!=null && message!=null && statusCode!=null){
			
			msgObj.put("message",message);
			msgObj.put("statuscode",statusCode);
			jsonArr.put(msgObj);
			
			resJson.put("status", status);
			resJson.put("messages", jsonArr);
			
			returnJSON.put("response_status", resJson);
		}
		
		return returnJSON;
	}
}
