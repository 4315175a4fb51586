/*
 * Receives POST requests and, when the action parameter is syncServerInfo, pulls the integrated
 * server details from the request through DCBundlingUtil. When that update succeeds, it runs a
 * fixed sequence of follow-up steps. Failures never reach the client: a failed update is only
 * written to the error log, and any exception is printed and swallowed.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDPAERequestHandler extends HttpServlet
{
    private static Logger logger = Logger.getLogger(SDPAERequestHandler.class.getName());
    public void init(ServletConfig config) throws ServletException
    {
        super.init();
    }
    /**
     * Any other or missing action value falls through, so the response is left untouched.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,IOException
    {
    	String action=req.getParameter("action");
    	if("syncServerInfo".equals(action)){
    		syncPluginServerInfoToDC(req, res);
    	}
    }
    private void syncPluginServerInfoToDC(HttpServletRequest req, HttpServletResponse res){
		try{
			logger.log(Level.INFO, "enter syncPluginServerInfoToDC");
			// The request and response are handed over as they are, and the boolean result alone
			// decides between the follow-up sequence and the failure log entry.
			boolean isSuccess = DCBundlingUtil.getInstance().updateDCServerInfo(req, res);
			if(isSuccess){
				DCBundlingUtil.getInstance().markUEMProductAsRunning("Endpoint Central");
				// The static isAdminSynched flag is reset to false on every successful sync.
				DCAPIChannel.isAdminSynched = false;
				if(ServiceDeskUtil.isMSPLicense())
				{
				MSPFactory.getMSPDeskUtil().setMspEnableCallMadeForECMSP(false);
				}
				DCCommonUtil.getInstance().checkDCBuildCompatability();
				SecurityUtil.logRemoteCommand("Scan : DCIntegrationServlet - Adding ShutdownHook", "");
				DCBundlingUtil.getInstance().registerShutDown();
				DCBundlingUtil.getInstance().addOrUpdateDCPluginOption("true");
				StringBuffer url = DCBundlingUtil.getInstance().getServerConfigURL();
				// The flag is appended to the same buffer that is logged and then passed to
				// updateSDPServerConfigToDC, so both see it.
				url.append("&isPlugInMode=true");
				logger.log(Level.WARNING, "syncPluginServerInfoToDC()  url : "+url.toString());
				DCBundlingUtil.getInstance().updateSDPServerConfigToDC(url);
				ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "successfully executed syncserverinfo:", "");
				logger.log(Level.INFO, "syn server info successful");
			}else{
				ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Error in executing syncserverinfo: Connection failed", "");
				logger.log(Level.INFO, "Conenction to DC using failed in syn server info");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.INFO, "exit syncPluginServerInfoToDC");
	}
}
