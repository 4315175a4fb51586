/*
 * Processes every file in the scannedxmls folder whose name contains ".xml", oldest first, handing
 * each parsed document to DiscoverNode. It refuses to start while scheduled compliance calculation
 * is running, and otherwise registers itself as a running scan. At the end it waits for other XML
 * child threads and then unregisters. For each file it picks the helpdesk from the file name,
 * repairs a truncated closing root tag if parsing fails, and under an MSP license moves the
 * account and site details into MSPThreadLocal and a Site element. Every file is deleted after its
 * attempt. A failure is first recorded as a failed audit by updateScanFails, and both
 * thread-locals are reset for each file.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScannedXMLDataTask implements Task {

	private Logger logger= Logger.getLogger(ScannedXMLDataTask.class.getName());
	private static Integer syncInt = new Integer(0);
	public void executeTask(TaskContext context) {
		try{
			// While compliance runs, the task only writes a system log entry and returns without
			// touching the folder, so the files wait for a later run.
			if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()){
				ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Scanned XML", "Unable to scan, CAUSE : Schedule compliance is running", "",2,4);
				logger.log(Level.INFO, "schedule compliance is running when ScannedXMLDataTask ---> execute."); //No I18N
				return;
			}
			// A failure to register the running scan is only logged, and processing goes ahead
			// anyway.
			CommonAssetUtil.getInstance().addRunningScanDetail("ScannedXML",(new Date()).toLocaleString());
		}catch(Exception e){
			logger.log(Level.INFO, "Exception during AddingScanDetail In Scanned XML",e);
		}
		logger.log(Level.INFO,"***===========START PROCESSING  SCANNED XML DATA ==============***");
		SDDataManager dataManager = SDDataManager.getInstance();
		// The root path is joined to the folder name with no separator added.
		File file=new File(dataManager.getRootDir()+"scannedxmls");
		if(!file.isDirectory())
		{
			file.mkdirs();
		}

		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
				// The match is case-insensitive and can fall anywhere in the name, so "a.XML.bak"
				// is also accepted.
				if(file.getName().toLowerCase().indexOf(".xml") >= 0) {
					return true;
				}
				return false;
			}
		};
		// listFiles returns null if the path is not a readable directory; then no file is
		// processed and checkScanXML stays false.
		File[] xmls=file.listFiles(fileFilter);
		boolean checkScanXML = false;
		
		if(xmls != null){
			// Ascending last-modified order, so older scans are fed to discovery before newer
			// ones; equal times compare as 0.
			Arrays.sort(xmls, new Comparator(){
				public int compare(Object o1, Object o2){
					if(((File)o1).lastModified()<((File)o2).lastModified()){
						return -1;
					}else if(((File)o1).lastModified()>((File)o2).lastModified()){
						return 1;
					}else{
						return 0;
					}
				}
			});
			int count=xmls.length;
			boolean isdelete = true;
			logger.log(Level.INFO,"Total No Of Scanned XML(s) = {0}",count);
			int i=1;
			for(File scannedXml : xmls){
				FileInputStream ins = null;
				FileInputStream ins1 = null;
				String xmlName = null;
				Boolean isRenameXML = false;
				String scanType = null;
				try{
					xmlName = scannedXml.getName();
					i++;
					// Files already named with "Failed_" skip the body, but the finally block
					// below still deletes them.
					if(xmlName.indexOf("Failed_") == -1){
						Long portalId=null;
						// The portal id is the text between the marker and ".xml", for example
						// "PC1#__portal__#42.xml" gives 42. A non-numeric value throws and sends
						// the file down the failure path.
						if(xmlName.indexOf("#__portal__#") != -1){
							String[] params = xmlName.split("#__portal__#");
							params[1]=params[1].substring(0,params[1].indexOf(".xml"));
							portalId=Long.valueOf(params[1]);
						}
						portalId=portalId==null?MDHSettings.getInstance().getDefaultHelpdeskId():portalId;
						MDHThreadLocal.loadHelpdeskDetails(portalId);
						checkScanXML = true;
						logger.log(Level.INFO,"XML Name = {0}",xmlName);
						ins = new FileInputStream(scannedXml);
						DiscoverNode dno = null;
						Document doc = null;
						scanType = "Script scan";
						try{							
							// On a parse failure the file is reread and retried once, after a
							// possible repair.
							doc = XMLUtil.getInstance().parseAndCreateDocument(ins);
						}
						catch(Exception e) {
							logger.log(Level.SEVERE, "Exception while parsing xml file {0}", e.toString());
							ins1 = new FileInputStream(scannedXml);
							// Lines are joined with no newline between them; the content only
							// needs to parse, not keep its layout.
							StringBuffer xmlcontent = new StringBuffer();
							String data = null;
							BufferedReader br = null;
							try {
								br = new BufferedReader(new InputStreamReader(ins1));
								while ((data = br.readLine()) != null) {
									xmlcontent.append(data);
								}
							} 
							catch(Exception e1) {
								logger.log(Level.SEVERE, "Exception while reading data from the file {0} : {1}", new Object[] {xmlName, e1.toString()});
								throw e1;
							}
							finally {
								br.close();
							}
							// Only a closing tag cut off just before its ">" is repaired. For
							// example, content ending in "...</DocRoot" gets ">" appended and is
							// reparsed. Anything else rethrows the original parse error to the
							// per-file catch.
							if(xmlcontent != null && xmlcontent.indexOf("</DocRoot>") == -1 && xmlcontent.indexOf("</DocRoot") != -1) {
								logger.log(Level.INFO, "Parsexml after appending the char '>'");
								xmlcontent.append(">");
								doc = XMLUtil.getInstance().parseAndCreateDocument(new ByteArrayInputStream(xmlcontent.toString().getBytes()));
							}
							else {
								throw e;
							}
						}
						if(doc != null) {
							String siteId = null;
							if(ServiceDeskUtil.isMSPLicense()){
								NodeList accountInfo = doc.getElementsByTagName("Account_Info");
								if(accountInfo.getLength() != 0){
									Node accountNode = accountInfo.item(0);
									NamedNodeMap map = accountNode.getAttributes();
									// AccountName is required; if the attribute is missing this
									// throws and the file is treated as failed.
									String account  = map.getNamedItem("AccountName").getNodeValue();
									Long siteIdL = null;
									if(map.getNamedItem("SiteName") != null){
										String site = map.getNamedItem("SiteName").getNodeValue();
										siteIdL = MSPFactory.getAccountUtil().getSiteId(account, site);
										logger.log(Level.INFO,"Account Name{0}::siteName{1}", new Object[]{account,site});
									}
									// Concatenation turns a failed lookup into the string "null",
									// which is why that text triggers the fallback to the
									// AccountId attribute.
									String accountId = "" + MSPFactory.getAccountUtil().getMSPAccountId(account);
									if(accountId == null || "null".equals(accountId)){
										if(map.getNamedItem("AccountId") != null){
											accountId = map.getNamedItem("AccountId").getNodeValue();
										}
									}
									// A site looked up by account and site name wins; the SiteId
									// attribute is used only when that lookup gave nothing.
									if(siteIdL == null){
										if(map.getNamedItem("SiteId") != null){
											String siteIdStr = map.getNamedItem("SiteId").getNodeValue();
											siteIdL = Long.parseLong(siteIdStr);
										}
									}
									// This map is installed in MSPThreadLocal for the rest of this
									// file's processing and cleared in the finally block.
									HashMap hmap = new HashMap();
									hmap.put("1",accountId);
									hmap.put("10","DUMMY");
									hmap.put("11",true);
									hmap.put("13",new ArrayList());
									hmap.put("14",true);
									MSPThreadLocal.set(hmap);
									// The account node is removed from the document, and its site
									// information is carried on in the Site element added below.
									doc.getDocumentElement().removeChild(accountNode);
									if(siteIdL != null){
										siteId = siteIdL.toString();
									}
									else{
										// Without any site id, the account's default site is used;
										// an accountId of "null" makes the Long conversion throw,
										// which fails the file.
										siteId = MSPFactory.getAccountUtil().getDefaultSiteForAccount(new Long(accountId)) + "";
									}
								}
								if(!ServiceDeskUtil.isMSPLicense() && siteId == null){
									try{
										siteId = xmlName.substring(xmlName.indexOf("SITE")+4,xmlName.indexOf("."));
									}catch(Exception ex){
										ex.printStackTrace();
									}
								}
								// The Site element is added only for a real id, never for the
								// "null" text produced by concatenation.
								if(siteId != null && !siteId.equals("null")){
									Element site = doc.createElement("Site");	
									site.setAttribute("SiteId",siteId);					
									doc.getDocumentElement().appendChild(site);										
								}
							}
							dno = new DiscoverNode();
							HashMap os = new HashMap();
							// A mobile device is flagged instead of being given a workstation
							// name.
							boolean isMobileDevice = XMLUtil.getInstance().isMobileDevice(doc);
							if(isMobileDevice) {
								os.put("ISMOBILEDEVICE", isMobileDevice);
							}
							else {
								String workstation = XMLUtil.getInstance().getWorkstationName(doc);
								os.put("WORKSTATIONNAME",workstation);
							}
							// Any ScanAgentInfo block marks the scan as not native. Its Agent
							// value picks the scan type, and the two connector values also pass on
							// their own audit token. One agent value is renamed before the
							// comparisons, and a missing Agent property throws here.
							Hashtable ht= XMLUtil.getInstance().getPrimaryNodeData(doc,"ScanAgentInfo");
							String scanAgent = null;
							if(!ht.isEmpty()){
								os.put("IS_NON_SDP_SCAN", true);
								Properties p =(Properties)ht.get("ScanAgentInfo");
								if(p!=null){
									scanAgent = p.getProperty("Agent").equals("DC Agent") ? "UEM Agent" : p.getProperty("Agent"); // for compatibility with DC
									if(scanAgent.equals("SCCMConnector")){ // scanned xml of sccm connector
										scanType = "SCCM Connector";
										String sccmSiteId = p.getProperty("SiteId");
										os.put("SITE",sccmSiteId);
										String auditId = p.getProperty("AuditToken");
										os.put("AUDIT_TOKEN", auditId);
									}
									else if(scanAgent.equals("UEM Agent")){
										scanType = "UEM Agent";
										os.put("ISAGENTSCAN",true);
									}
									else if(scanAgent.equals("Solarwinds Connector")){ // scanned xml of solarwinds connector
										scanType = "Solarwinds Connector";
										String auditId = p.getProperty("AuditToken");
										os.put("AUDIT_TOKEN", auditId);		
									}
								}
							}
							// The scan type stays "Script scan" unless agent info changed it. The
							// context's user object is replaced, so discover reads exactly this
							// map.
							os.put("SCAN_TYPE", scanType);
							os.put("XML_DOC" , doc);
							context.setUserObject(os);
							dno.discover(context);	
						}
						doc = null;dno=null;
					}
				}
				catch(Exception e) {
					// scanType is still null if the failure happened before parsing began, for
					// example a bad portal id, and updateScanFails passes it on as it is.
					isRenameXML = true;
					updateScanFails(scannedXml, e.getMessage(), scanType);
					e.printStackTrace();
				}
				finally {
					if(ins != null) {
						try {
							ins.close();
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					if(ins1 != null) {
						try {
							ins1.close();
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					try {
						// Deletion happens whether the file succeeded, failed or was skipped, so a
						// file is never picked up twice.
						scannedXml.delete();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					// Reset for each file so the next file does not inherit this file's helpdesk
					// or account context.
					MDHThreadLocal.remove();
					MSPThreadLocal.set(null);
				}
			}
		}
		try{
			if(checkScanXML){
				// Polls every 3 seconds and gives up after 200 tries, so it waits about 600
				// seconds at most before unregistering anyway.
				int retryCount = 0;
				while(CommonAssetUtil.getInstance().isOtherChildThreadRunning("XML")){ //NO I18N
					Thread.sleep(3000); 	
					logger.log(Level.INFO,"Scanned XML task is waiting for other child threads to complete.");
					if(++retryCount == 200){
						break;
					}
				}
				logger.log(Level.INFO,"In Scanned XML Thread Completed");
				CommonAssetUtil.getInstance().removeRunningScanDetail("ScannedXML");
			}
			else{
				CommonAssetUtil.getInstance().removeRunningScanDetail("ScannedXML");
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception during removeScanDetail In Scanned XML",e);
			// Unregistering is retried once so a failed wait check does not leave the scan marked
			// as running.
			try{
				CommonAssetUtil.getInstance().removeRunningScanDetail("ScannedXML");
			}catch(Exception ex){
				logger.log(Level.INFO, "Exception during removeScanDetail In Scanned XML",ex);
			}
		}
		logger.log(Level.INFO,"=================ALL SCANNED XML DATA PROCESSED=============");
	}

	public void stopTask() {
	}

	/**
	 * File names split by "#__#" into exactly three parts are looked up by workstation name,
	 * service tag and MAC portion. Any other name is looked up by its text before ".xml". The
	 * audit message starts with "/" plus the first part, or the whole name when there is no
	 * separator, and uses the parse-error code and the discovery type for scanType. Lookup or
	 * audit errors are only printed.
	 */
	private void updateScanFails(File xmlFile, String errorMessage, String scanType) {
		try {
			String fileName = xmlFile.getName();
			String[] params = fileName.split("#__#");
			if(params != null) {
				Long wsId = null;
				if(params.length == 3) {
					String[] tmp = params[2].split("###");
					int i=0;
					for(String mac : tmp) {
						tmp[i] = tmp[i].replaceAll("__", ":");
						i++;
					}
					HashMap map = new LinkedHashMap();
					map.put("SERVICETAG", params[1]);
					map.put("WSNAME", params[0]);
					map.put("MACADDRESS", params[2]);
					wsId = AssetUtil.getInstance().getWorkstationIdToUpdate(map);
				}
				else {
					wsId = AssetUtil.getInstance().getWorkstationId(fileName.substring(0,fileName.indexOf(".xml")));
				}
				logger.log(Level.INFO, "WorkstationId to update the error :{0}", wsId);
				if(wsId != null) {
					ScanUtil.getInstance().addAudit(wsId, "FAILED", "/"+params[0]+" : [XML Parser error] : "+errorMessage, null, ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PARSING_SCANNED_XML"), NodeDiscovery.getInstance().getDiscoveryTypeConstant(scanType), null, null);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
