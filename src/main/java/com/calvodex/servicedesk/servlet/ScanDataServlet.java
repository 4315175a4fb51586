package com.calvodex.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.task.DiscoverNode;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.MobileDiscoveryUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.SDPJobManager;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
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
import org.w3c.dom.NodeList;

public class ScanDataServlet extends HttpServlet
{

    private static Logger logger = Logger.getLogger(ScanDataServlet.class.getName());
    private static final Long MAXSIZE = 10 * 1024 * 1024L;

    private static final HashMap ERRORMAP = new HashMap();

    static {
        ERRORMAP.put("2002", "ER_DC_ACCESS_ERROR");
        ERRORMAP.put("2003", "ER_DC_TIMEOUT_ERROR");
        ERRORMAP.put("2004", "ER_DC_LOCK_ERROR");
        ERRORMAP.put("2006", "ER_DC_CONTROL_BLOCK_ERROR");
        ERRORMAP.put("2007", "ER_DC_NW_PATH_ERROR");
        ERRORMAP.put("2008", "ER_DC_WMI_CONNECTION_ERROR");
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.INFO, " Scan Data Servlet doPost called ... "); // No I18N
        try {
            String action = request.getParameter("action"); // No I18N
            logger.log(Level.INFO, "action :: {0}", new Object[]{action});
            if (action.equals("postSuccessData")){ // No I18N
                scanDataProcess(request, response);
            }
            else if (action.equals("postFailureData")){ // No I18N
                assetErrorReporting(request);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void scanDataProcess(HttpServletRequest request, HttpServletResponse response) {
        try {
            logger.log(Level.INFO, "Parsing XML!"); // No I18N
            boolean isNonSDPScan = false;
            String fileName = request.getParameter("machineId");
            if (fileName != null) {
                isNonSDPScan = true;
            }

            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8"); // No I18N
            response.setHeader("Content-disposition", "attachment; filename=ScanDataServlet.json");
            PrintWriter pout = response.getWriter();
            JSONObject resJSON = new JSONObject();
            resJSON = responseJSONObject("Success", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.deltascan.success"), 4000L);
            String  reqInStream = ((SecurityRequestWrapper)request).getFilteredStreamContent() ;
            if (reqInStream == null || "".equals(reqInStream)) {
                resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.common.attach.noData"), 4001L);
                pout.println(new SDResourceBundle(request).getString("sdp.common.attach.noData"));
                pout.close();
                return;
            }

            if (!reqInStream.startsWith("<?xml version=")) {
                resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.api.errormessage.invalidxmlformat"), 4002L);
                pout.println(new SDResourceBundle(request).getString("sdp.api.errormessage.invalidxmlformat"));
                pout.close();
                return;
            }

            int reqInStreamLength = reqInStream.getBytes().length;
            if (reqInStreamLength == 0) {
                resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.common.minattach.message", new Object[]{"10"}), 4004L);
                pout.println(new SDResourceBundle(request).getString("sdp.common.minattach.message", new Object[]{"10"}));
                pout.close();
                return;
            }
            if (reqInStreamLength > MAXSIZE) {
                resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.common.maxattach.message", new Object[]{"10"}), 4003L);
                pout.println(new SDResourceBundle(request).getString("sdp.common.maxattach.message", new Object[]{"10"}));
                pout.close();
                return;
            }
            StringBuffer xmldata = new StringBuffer(reqInStream);

            String xmlDir = SDDataManager.getInstance().getRootDir() + "scannedxmls";
            new File(xmlDir).mkdirs();

            //to handle MT
            Long portalId = MDHThreadLocal.getHelpdesk();
            if (portalId != null && !MDHSettings.getInstance().isDefaultHelpdesk(portalId)) {
                fileName = fileName + "#__portal__#" + portalId;
            }
            fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
            boolean isLicenseExhausted = (!AssetUtil.getInstance().isLicenseCountAvailable());
            Document xmlDocument = XMLUtil.getInstance().parseAndCreateDocument(new ByteArrayInputStream(xmldata.toString().getBytes()));
            boolean isProcessXMLLater = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("PROCESS_XML_LATER", "DESKTOPCENTRAL", "false"));

            if (xmlDocument != null && XMLUtil.getInstance().isMobileDevice(xmlDocument)) {
                logger.log(Level.INFO, "Processing Mobile device data");

                if (isLicenseExhausted) {
                    NodeList deviceInfoList = xmlDocument.getElementsByTagName("DeviceInfo");
                    Properties deviceProp = MobileDiscoveryUtil.getInstance().getdeviceInfoProp(deviceInfoList);
                    String devUDID = deviceProp.getProperty("UDID");
                    logger.log(Level.INFO, "UDID : {0}", new Object[]{devUDID});

                    String iMEI = deviceProp.getProperty("IMEI");
                    logger.log(Level.INFO, "IMEI Value is  : {0}", new Object[]{iMEI});
                    boolean deviceExists = doesMobileDeviceExist(devUDID, iMEI);

                    if (!deviceExists) {
                        response.setContentType("application/json");
                        response.setCharacterEncoding("UTF-8"); // No I18N
                        response.setHeader("Content-disposition", "attachment; filename=ScanDataServletMobileDeviceData.json");
                        PrintWriter out = response.getWriter();
                        logger.log(Level.INFO, "License maxed out");
                        String message = new SDResourceBundle(request).getString("sdp.dc.scanservlet.response.licenseexceeded");
                        ServiceDeskUtil.getInstance().populateErrorLog("Inventory", message, ""); // No I18N
                        JSONObject resp = responseJSONObject("failure", message, 4010L);
                        out.write(resp.toString());
                        out.close();
                        return;
                    }
                }
                if (!isProcessXMLLater) {
                    Long wsId = populateXMLData(null, xmlDocument, "UEM Agent", true); // No I18N
                    logger.log(Level.INFO, "workstation ID: {0}", new Object[]{wsId});
                } else {
                    logger.log(Level.INFO, "Saving xml to process later.");
                    String writerName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) + "_DC.xml"; // No I18N
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(xmlDir + File.separator + writerName)));) {
                        String xmlContent = xmldata.toString();
                        writer.write(xmlContent, 0, xmlContent.length());
                        writer.flush();
                    } catch (IOException ioe) {
                        logger.log(Level.SEVERE, "Exception in saving xml"); // No I18N
                    }
                }
            } else if(isNonSDPScan){
                Long existingWSID = null;
                Long scanTypeId = null;
                try {
                    XMLUtil xmlUtil = XMLUtil.getInstance();
                    Document doc = xmlUtil.parseAndCreateDocument(new ByteArrayInputStream(xmldata.toString().getBytes()));
                    boolean isDelta = xmlUtil.isDeltaData(doc);
                    logger.log(Level.INFO, "isDelta :: {0}", new Object[]{isDelta});
                    String workstation = xmlUtil.getWorkstationName(doc);
                    String serviceTag = null;
                    if (isDelta) {
                        existingWSID = DiscoveryUtil.getInstance().getExistingWorkstationId(workstation, serviceTag, null);
                    }
                    else {
                        serviceTag = xmlUtil.getServiceTag(doc);
                        existingWSID = DiscoveryUtil.getInstance().getExistingWorkstationId(workstation, serviceTag, doc);
                    }

                    if (isLicenseExhausted && !isDelta) {
                        // A non-numeric machine id fails here
                        Long.parseLong(request.getParameter("machineId"));
                        if (existingWSID == null) {
                            response.setContentType("application/json");
                            response.setCharacterEncoding("UTF-8"); // No I18N
                            response.setHeader("Content-disposition", "attachment; filename=isDelta_ScanDataServlet.json");
                            PrintWriter out = response.getWriter();
                            logger.log(Level.INFO, "License maxed out");
                            String message = new SDResourceBundle(request).getString("sdp.dc.scanservlet.response.licenseexceeded");
                            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", message, ""); // No I18N
                            JSONObject resp = responseJSONObject("failure", message, 4010L);
                            out.write(resp.toString());
                            out.close();
                            return;
                        }
                    }

                    Hashtable ht = xmlUtil.getPrimaryNodeData(doc, "ScanAgentInfo"); // No I18N
                    Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(workstation);
                    if (isExcludeFromScan ) {
                        String deviceList = "Device Excluded during standalone workstation audit: " + workstation;
                        logger.log(Level.INFO, deviceList);
                        resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.exclude.error"), 4009L);
                        ServiceDeskUtil.getInstance().populateErrorLog("Inventory", deviceList, "-");
                        ServiceDeskException se = new ServiceDeskException();
                        se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
                        throw se;
                    }
                    Boolean isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(workstation);
                    if (isScanDisabled) {
                        Long wsId = AssetUtil.getInstance().getWorkstationId(workstation);
                        logger.log(Level.INFO, "Scan disabled for the assets which are in the disposed or expired states {0}", new Object[]{wsId});
                        resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.scandisabled.error"), 4009L);
                        ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Scan disabled for the assets which are in the disposed or expired states", "-");
                        ServiceDeskException se = new ServiceDeskException();
                        se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
                        throw se;
                    }

                    String scanAgentName = null;
                    if (!ht.isEmpty()) {
                        Properties prop = (Properties) ht.get("ScanAgentInfo"); // No I18N
                        if (prop != null) {
                            scanAgentName = prop.getProperty("Agent");
                            if (scanAgentName.equals("DC Agent")) {
                                scanAgentName = "UEM Agent"; // No I18N
                            }
                        }
                    }
                    DataObject disType = DiscoveryUtil.getInstance().getDiscoveryTypeConstantsDO();
                    Criteria disTypecri = new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"), scanAgentName, QueryConstants.EQUAL, false);
                    String scanType = (String) disType.getValue("DiscoveryTypeConstants", "TYPENAME", disTypecri); // No I18N
                    if(scanType == null){
                        logger.log(Level.INFO, "The scan is taking place using an unknown agent. Therefore the process is being terminated.");
                        return;
                    }
                    scanTypeId = (Long) disType.getValue("DiscoveryTypeConstants", "TYPEID", disTypecri);
                    if (scanType != null && doc != null && isDelta) {
                        File fullScanFile = null;
                        FileInputStream xmlData = null;
                        boolean fullScanFailed = false;
                        String fullScanFileName = null;
                        try {
                            fullScanFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) + "_DC.xml"; // No I18N
                            fullScanFile = new File(xmlDir + File.separator + fullScanFileName);
                            xmlData = new FileInputStream(fullScanFile);
                            request.setAttribute("IsXMLPresent", "true");
                            Document fullDoc = xmlUtil.parseAndCreateDocument(xmlData);
                            workstation = xmlUtil.getWorkstationName(fullDoc);
                            Long wsId = populateXMLData(workstation, fullDoc, scanType, false);
                            if (wsId == null) {
                                resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.fullscan.error"), 4005L);
                                fullScanFailed = true;
                            }
                        } catch (FileNotFoundException ex) {
                            logger.log(Level.INFO, " Scannex xml file not found for machineId {0}", new Object[]{ex});
                        } catch (Exception ex) {
                            resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.fullscan.error"), 4005L);
                            fullScanFailed = true;
                            if ("true".equals(request.getAttribute("IsXMLPresent"))) {
                                logger.log(Level.INFO, " Since the full XML scan failed, the delta scan file has also been discarded.");
                            }
                            ServiceDeskUtil.getInstance().populateSystemLog("Inventory", "-", "Full XML scan failed in " + scanType + " mode", "", 1, 1); // No I18N
                        }
                        finally {
                            if (xmlData != null) {
                                xmlData.close();
                            }
                            if (fullScanFile != null) {
                                fullScanFile.delete();
                            }
                        }
                        try {
                            // Add code to check scan inter-leaving in case of DC(delta) scan
                            if (!fullScanFailed) {
                                workstation = xmlUtil.getWorkstationName(doc);
                                Long workstationId = AssetUtil.getInstance().getWorkstationId(workstation);
                                if (workstation != null && workstationId == null) {
                                    resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.machinenotfound.error"), 4007L);
                                } else if (!com.calvodex.servicedesk.asset.util.ScanUtil.getInstance().isScanInSyncWithLastScan(doc, workstationId)) {
                                    resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.scantimesync.error"), 4011L);
                                    logger.log(Level.INFO, "Delta scan failed to identify sync with previous scan and is rejected for workstation: {0}", new Object[]{workstation});
                                } else {
                                	logger.log(Level.INFO, "Delta scan validated pre checks, proceeding ahead...");
                                    Long wsId = populateXMLData(workstation, doc, scanType, false);
                                    if (wsId == null) {
                                        resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.deltascan.error"), 4006L);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.deltascan.error"), 4006L);
                            request.setAttribute("isSuccess", "false");
                            request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.importwsdetails.error"));
                            logger.log(Level.INFO, "An error occurred while scanning/importing the diff data");
                            ServiceDeskUtil.getInstance().populateSystemLog("Inventory", "-", "Delta/diff XML scan failed in " + scanType + " mode", "", 1, 2); // No I18N
                        }
                    } else if(scanType != null && doc != null && !isDelta){
                        File fullScanFile = null;
                        String fullScanFileName = null;
                        try{
                            fullScanFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) + "_DC.xml"; // No I18N
                            fullScanFile = new File(SDDataManager.getInstance().getRootDir()+File.separator+"scannedxmls"+File.separator +fullScanFileName);
                            if(fullScanFile != null){
                                fullScanFile.delete();
                            }
                        } catch (Exception ex) {
                            logger.log(Level.INFO, "Exception in old xml delete :: {0}", new Object[]{ex.getMessage()});
                        }
                        if (!isProcessXMLLater) {
                            Long wsId = populateXMLData(workstation, doc, scanType, false);
                            logger.log(Level.INFO, "WsID after processing xml : {0}", new Object[]{wsId});
                        } else {
                            logger.log(Level.INFO, "Saving xml to process later.");
                            String writerName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) + "_DC.xml"; // No I18N
                            try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(xmlDir + File.separator + writerName)));) {
                                String xmlContent = xmldata.toString();
                                writer.write(xmlContent, 0, xmlContent.length());
                                writer.flush();
                            } catch (IOException ioe) {
                                logger.log(Level.SEVERE, "Exception in saving xml"); // No I18N
                            }
                        }
                    } else {
                        request.setAttribute("isSuccess", "false");
                        request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.importwsdetails.error"));
                    }
                } catch (ServiceDeskException ae) {
                    try {
                        String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
                        String errMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
                        logger.log(Level.INFO, "Exception in processing xml 1 : {0}", new Object[]{errMsg});
                        if (errorString != null && (errorString.equals("ER_WS_EXCLUDED") || errorString.equals("ER_STATE_SCAN_DISABLED"))) {
                            ServiceDeskUtil.addFailureMessage(request, errMsg, false);
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    resJSON = responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.common.error"), 4008L);
                    request.setAttribute("isSuccess", "false");
                    request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.importwsdetails.common.error"));
                    logger.log(Level.INFO, "A general failure occurred while performing the scan : {0}", new Object[]{ex.getMessage()});
                    ServiceDeskUtil.getInstance().populateSystemLog("Inventory", "-", "General failure occurred while scanning this machine", "", 1, 2); // No I18N
                }
            }
            else {
                BufferedWriter writer = new BufferedWriter(new FileWriter(new File(xmlDir + File.separator + SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) + ".xml")));
                String xmlContent = xmldata.toString();
                writer.write(xmlContent, 0, xmlContent.length());
                writer.flush();
                writer.close();
            }
            xmldata = null;
            pout.print(resJSON);
            pout.close();
            return;
        } catch (ServiceDeskException ae) {
            try {
                String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
                logger.log(Level.INFO, "Outer exception in xml processing :: {0}", new Object[] { errorString });
                if (errorString != null && (errorString.equals("ER_WS_EXCLUDED") || errorString.equals("ER_STATE_SCAN_DISABLED"))) {
                    String errMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
                    ServiceDeskUtil.addFailureMessage(request, errMsg, false);
                }
                return;
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
                return;
            }
        } catch (Exception ex3) {
            ex3.printStackTrace();
            return;
        }
    }
    private Long populateXMLData(String workstation, Document doc, String scanType, boolean isMobileDevice) throws Exception {
        logger.log(Level.INFO, "Going to populate XML data for scanType :: {0} and workstation : {1}", new Object[]{scanType, workstation});
        XMLUtil.getInstance().getDCJobId(doc);
        String token = null;
        HashMap os = new HashMap();
        os.put("SCAN_TYPE", scanType); // No I18N
        os.put("XML_DOC", doc); // No I18N
        os.put("ISAGENTSCAN", true);    // No I18N
        os.put("IS_NON_SDP_SCAN", true);    // No I18N
        if (token != null) {
            os.put("AUDIT_TOKEN", token); // No I18N
        }
        if (isMobileDevice) {
            os.put("ISMOBILEDEVICE", isMobileDevice);
        }
        else {
            os.put("WORKSTATIONNAME", workstation);// No I18N
        }
        DiscoverNode dno = new DiscoverNode();
        TaskContext context = new TaskContext();
        context.setUserObject(os);
        Long wsId = dno.discover(context);
        if(isMobileDevice) {
            wsId = 1L;
        }
        return wsId;
    }
    private String replaceSpecialChar(String parameter) {
        String toReturn = ""; // No I18N
        if (parameter != null) {
            toReturn = parameter.replaceAll("\\\\", "_"); // No I18N
            toReturn = toReturn.replaceAll("/", "_"); // No I18N
            toReturn = toReturn.replaceAll("\\.\\.", ""); // No I18N
            toReturn = toReturn.replaceAll("\\u0000", ""); // No I18N
        }
        return toReturn;
    }
    private JSONObject responseJSONObject(String status, String message, Long statusCode) throws JSONException {
        JSONObject returnJSON = new JSONObject(); // { "response_status" : { "status" : "Success", "messages" : [{"message":"ws created"}...] } }
        JSONObject resJson = new JSONObject();
        JSONObject msgObj = new JSONObject();
        JSONArray jsonArr = new JSONArray();
        if (status != null && message != null && statusCode != null) {
            msgObj.put("message", message); // No I18N
            msgObj.put("statuscode", statusCode); // No I18N
            jsonArr.put(msgObj);
            resJson.put("status", status); // No I18N
            resJson.put("messages", jsonArr); // No I18N
            returnJSON.put("response_status", resJson); // No I18N
        }
        return returnJSON;
    }

    private void assetErrorReporting(HttpServletRequest request) {
        try {
            logger.log(Level.INFO, "assetErrorReporting called");
            if ("application/json".equals(request.getContentType())) { // No I18N
                StringBuffer jb = new StringBuffer();
                String line = null;
                BufferedReader requestReader = request.getReader();
                while ((line = requestReader.readLine()) != null) {
                    jb.append(line);
                }
                JSONObject requestObject = new JSONObject(jb.toString());
                logger.log(Level.INFO, "requestObject : {0}", new Object[]{requestObject}); // No I18N

                SDPJobManager jobManager = new SDPJobManager();
                JSONArray failedList = requestObject.getJSONArray("failed_asset_info"); // No I18N

                for (int i = 0; i < failedList.length(); i++) {
                    JSONObject currJson = failedList.getJSONObject(i);
                    Long jobId = currJson.has("jobId") ? currJson.getLong("jobId") : null; // No I18N
                    String kbLink = currJson.getString("error_kb"); // No I18N
                    String errorMessage = currJson.getString("error_message"); // No I18N
                    String errorCode = currJson.getString("error_code"); // No I18N
                    String wsName = currJson.getString("workstation_name"); // No I18N
                    Long dcID = currJson.getLong("workstation_id"); // No I18N
                    ServiceDeskException sde = null;
                    Long deviceId = null;
                    deviceId = ScanUtil.getInstance().getDeviceIdForScan(wsName);
                    DiscoveryObject disObj = new DiscoveryObject(deviceId, wsName);
                    if (disObj.isReachable()) {
                        if (errorCode != null) {
                            if (ERRORMAP.containsKey(errorCode)) {
                                logger.log(Level.INFO, "error code: {0}", new Object[]{ERRORMAP.get(errorCode)});
                                sde = new ServiceDeskException(errorMessage);
                                sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode((String) ERRORMAP.get(errorCode)));
                            }
                        } else {
                            sde = new ServiceDeskException("Agent is not installed in the machine.");
                            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_AGENT_NOT_AGENTLESS"));
                        }
                        if (sde != null) {
                            String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));
                            Integer sdpErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode(errorString);
                            String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
                            String audittokens = null;
                            if(jobId != null) {
                                audittokens = SDPJobManager.getAuditTokenForJobId(jobId);
                            }
                            deviceId = NodeDiscovery.getInstance().addUpdateFailedDevices(disObj, null, null, null, sde, "FAILED", errorMsg,
                                    audittokens, sdpErrorCode, NodeDiscovery.getInstance().getDiscoveryTypeConstant("UEM Agent"), null);
                        }
                    }
                    Long sdpJobId = jobManager.completeJob(null, jobId, "FAILED", null, wsName, disObj.getAuditId(), dcID);
                    if (sdpJobId != null) {
                        SelectQuery selQuery = new SelectQueryImpl(Table.getTable("SDPJobsInfo")); // No I18N
                        selQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "SDPJOBID")); // No I18N
                        selQuery.setCriteria(new Criteria(Column.getColumn("SDPJobsInfo", "SDPJOBID"), sdpJobId, QueryConstants.EQUAL)); // No I18N
                        DataObject dobj = DataAccessUtil.getInstance().get(selQuery);
                        if (dobj.containsTable("SDPJobsInfo")) {
                            Row updRow = dobj.getFirstRow("SDPJobsInfo"); // No I18N
                            updRow.set("DCKBLINK", kbLink); // No I18N
                            updRow.set("DCERRORCODE", errorCode); // No I18N
                            updRow.set("DCERRORMESSAGE", errorMessage); // No I18N
                            dobj.updateRow(updRow);
                            DataAccessUtil.getInstance().update(dobj);
                        }
                        logger.log(Level.INFO, "Updated error details for asset {0}", new Object[]{wsName});
                    }
                }
            }
        } catch (java.io.IOException io) {
            io.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean doesMobileDeviceExist(String devUDID, String iMEI) throws Exception {

        Criteria cri = new Criteria(Column.getColumn("MobileDevices", "UDID"), devUDID, QueryConstants.EQUAL)
                .or(Column.getColumn("MobileDevices", "IMEI"), iMEI, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("Resources", cri);
        if (dObj != null) {
            if (dObj.containsTable("Resources")) {
                return true;
            }
        }
        return false;
    }
}
