/*
 * Backs the web remote settings page by saving the submitted form or answering a port-availability
 * check. On a demo build it only adds a failure message. A "Submit" action writes the form into
 * GatewayConf rows and the web-remote cleanup setting inside one user transaction. After the
 * commit it refreshes WebRemoteUtil cache entries, writes a system log entry and, when any value
 * changed, an admin audit entry built from the collected FieldDiff list. Errors during the save
 * roll back and set an "operation_failed" request attribute instead of propagating, and every path
 * returns the "rcsettings" forward.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.server.utils.PortCheckerUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.WebRemoteSettingsForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebRemoteSettingsAction {
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(WebRemoteSettingsAction.class.getName());
	
	/**
	 * Picks one path from the "action" request parameter: "Submit" saves, "portcheck" with a
	 * "serverPortCheck" value writes an XML answer, and any other value only returns the forward.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception{
		
		
		String forwardStr = "rcsettings";
		WebRemoteSettingsForm rcForm = (WebRemoteSettingsForm)form;
		String action = request.getParameter("action");
		logger.log(Level.INFO, " Edit web Remote form invoked : {0}",action);
		String port = request.getParameter("serverPortCheck");
		// The demo check comes first, so on a demo build neither the save nor the port check runs,
		// whatever the action.
		if(SDDataManager.getInstance().isDemoBuild()){
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.setup.orgdef.demoonline.jserror"), false);
			return mapping.findForward(forwardStr);
		}
		else if(action != null && "Submit".equals(action)){
			updateWebRemoteSettings(rcForm,request);
		}else if(action != null && "portcheck".equals(action) && port != null){
			// A non-numeric port makes parseInt throw NumberFormatException, which leaves execute
			// uncaught because nothing here catches it.
			int serverPortCheck = Integer.parseInt(port);
			logger.log(Level.INFO, " Web remote server port available check invoked : {0}",serverPortCheck);
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			// The XML goes out as an attachment named rcsettings.xml.
			response.setHeader("Content-disposition", "attachment; filename=" + "rcsettings.xml");
			PrintWriter out = response.getWriter();
			boolean status = false;
			// An invalid port leaves status false without probing availability, so the body is
			// then "<status>false</status>".
			if(ScanUtil.getInstance().isValidPort(serverPortCheck)){
				status = PortCheckerUtil.getInstance().checkPortAvailability(serverPortCheck);
			}
			
			out.print("<status>" + status + "</status>");
			out.close();
		}
		return mapping.findForward(forwardStr);
	}
	
	
	/**
	 * All changes are collected in one GatewayConf DataObject and persisted together, and each
	 * changed value adds a FieldDiff for the audit entry.
	 */
	private void updateWebRemoteSettings(WebRemoteSettingsForm rcForm, HttpServletRequest request) throws Exception{
			try{
				// The transaction starts before the first read, so the reads, row updates and
				// global config update are committed or rolled back together.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				List<FieldDiff> fieldDiffList = new ArrayList<>();
				// A null criteria loads every GatewayConf row, and each setting is then picked
				// from this object by its PARAMETER name.
				DataObject gatewayConfDO = DataAccessUtil.getInstance().get("GatewayConf",(Criteria)null);
				
				// Only changes to the server port or to session recording set this flag; web RDP
				// and the RDP port do not.
				boolean isRestartRequired = false;
				int serverPort = rcForm.getServerPort();
				
				Row gatewayRow = new Row();
				
				// Validation throws before any row is touched, and the catch block turns the
				// bundle message into the failure attribute.
				if(!ScanUtil.getInstance().isValidPort(serverPort)){
					throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.webrdpsettings.porterror"));
				}
				
				gatewayRow = gatewayConfDO.getRow("GatewayConf",new Criteria(Column.getColumn("GatewayConf", "PARAMETER"),"serverPort",QueryConstants.LIKE));
				String parameter = (String) gatewayRow.get("PARAMVALUE");
				// The stored value is text, so it is compared with the port's string form; a
				// stored "8443" and a form value of 8443 count as equal and nothing is written.
				if(!parameter.equalsIgnoreCase(String.valueOf(serverPort))){
					gatewayRow.set("PARAMVALUE",serverPort);
					gatewayConfDO.updateRow(gatewayRow);
					isRestartRequired = true;
					FieldDiff diff = new FieldDiff("server_port",(parameter),serverPort);
					fieldDiffList.add(diff);
				}
				
				String sessionRecording = rcForm.getSessionRecording();
				// Only the exact value "on" maps to "1"; null, empty or any other value maps to
				// "0".
				if(sessionRecording != null && !sessionRecording.equals("") && sessionRecording.equals("on")){
					sessionRecording = "1";
					
				}else{
					sessionRecording = "0";
				}
				gatewayRow = gatewayConfDO.getRow("GatewayConf",new Criteria(Column.getColumn("GatewayConf", "PARAMETER"),"sessionRecording",QueryConstants.LIKE));
				String parameter1 = (String) gatewayRow.get("PARAMVALUE");
				if(!parameter1.equalsIgnoreCase(sessionRecording)){
					gatewayRow.set("PARAMVALUE",sessionRecording);
					gatewayConfDO.updateRow(gatewayRow);
					isRestartRequired = true;
					// The audit entry shows "off"/"on" instead of the stored "0"/"1".
					FieldDiff diff = new FieldDiff("session_recording",(parameter1.equalsIgnoreCase("0") ? "off" : "on") ,(sessionRecording.equalsIgnoreCase("0") ? "off" : "on"));
					fieldDiffList.add(diff);
				}
				
				String webRDP = rcForm.getWebRDP();
				
				if(webRDP != null && !webRDP.equals("") && webRDP.equals("on")){
					webRDP = "true";
					
				}else{
					webRDP = "false";
				}
				
				// The cached web remote value changes only after the commit below.
				
				gatewayRow = gatewayConfDO.getRow("GatewayConf",new Criteria(Column.getColumn("GatewayConf", "PARAMETER"),"webRDP",QueryConstants.LIKE));
				// A diff is recorded only when the value differs, but the row is set and updated
				// below either way.
				if(!webRDP.equalsIgnoreCase(gatewayRow.getString("PARAMVALUE"))){
					FieldDiff diff = new FieldDiff("web_rdp",(gatewayRow.getString("PARAMVALUE").equalsIgnoreCase("true") ? "on" : "off") , (webRDP.equalsIgnoreCase("true") ? "on" : "off"));
					fieldDiffList.add(diff);
				}
				gatewayRow.set("PARAMVALUE",webRDP);
				gatewayConfDO.updateRow(gatewayRow);
				
				int rdpDefaultPort = rcForm.getRdpDefaultPort();
				// The RDP port is validated and stored only while web RDP is enabled; turning it
				// off leaves the stored port as it was.
				if(webRDP != null && webRDP.equals("true")){
					if(!ScanUtil.getInstance().isValidPort(rdpDefaultPort)){
						throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.webrdpsettings.porterror"));
					}
					gatewayRow = gatewayConfDO.getRow("GatewayConf",new Criteria(Column.getColumn("GatewayConf", "PARAMETER"),"rdpDefaultPort",QueryConstants.LIKE));
					// The stored text is parsed as a long; a non-numeric stored value throws and
					// rolls back the whole save.
					if(rdpDefaultPort != Long.parseLong(gatewayRow.getString("PARAMVALUE"))){
						FieldDiff diff = new FieldDiff("rdp_default_port",(gatewayRow.getString("PARAMVALUE")),(rdpDefaultPort));
						fieldDiffList.add(diff);
					}
					gatewayRow.set("PARAMVALUE",rdpDefaultPort);
					gatewayConfDO.updateRow(gatewayRow);
				}
				
				int cleanUpDays = rcForm.getCleanUpDays();
				// Cleanup days are compared with the value WebRemoteUtil reports and saved through
				// GlobalConfigUtil, not through a GatewayConf row.
				if(!WebRemoteUtil.getInstance().getWebRemoteCleanUpDays().equals(String.valueOf(cleanUpDays))) {
					FieldDiff diff = new FieldDiff("web_remote_cleanup", WebRemoteUtil.getInstance().getWebRemoteCleanUpDays(), String.valueOf(cleanUpDays));
					fieldDiffList.add(diff);
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("CLEANUP", "WEBREMOTE", String.valueOf(cleanUpDays));
				}
				
				// Writes all row updates made to gatewayConfDO in one call, then commits.
				ResourcesUtil.getInstance().update(gatewayConfDO);
				ResourcesUtil.getInstance().getUserTransaction().commit();
				
				WebRemoteUtil.updatedWebRemoteHash(WebRemoteUtil.webRDPEnabled,webRDP);
				if(webRDP.equals("true")){
					// The port is cached only when web RDP is on, matching the save rule above.
					WebRemoteUtil.updatedWebRemoteHash(WebRemoteUtil.webRDPPort,String.valueOf(rdpDefaultPort));
				}
				
				if(isRestartRequired){
					logger.log(Level.INFO, "important fields are updated. so application restarted required.");
					// This method only ever sets the restart flag to "true" and never clears it.
					WebRemoteUtil.updatedWebRemoteHash(WebRemoteUtil.restartRequired,Boolean.toString(isRestartRequired));
				}
				ServiceDeskUtil.getInstance().populateSystemLog("Remote Control Settings","Web remote","Updated details info. Port: "+WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.serverPort)+" to "+serverPort+" session recored :  "+WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.recordingON)+" to "+sessionRecording+" WebRemote enable : "+WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.webRDPEnabled)+" to "+webRDP+" Web Remote Port : "+WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.webRDPPort)+" to "+String.valueOf(rdpDefaultPort), "", 2, 2);
				request.setAttribute("operation_success", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.webrdpsettings.update.success"));
				
				// The audit entry needs the RDSID of the "Web Remote" row, so it is written only
				// when that row exists and at least one diff was collected.
				DataObject webRemoteDo = ResourcesUtil.getInstance().get("RdsMethods", new Criteria(Column.getColumn("RdsMethods","NAME"),"Web Remote",QueryConstants.EQUAL));
				if(!fieldDiffList.isEmpty() && webRemoteDo.containsTable("RdsMethods")) {
					HashMap<String, Object> paraMap = new HashMap<>();
					paraMap.put("module", "remote_control");
					paraMap.put("operation", "edit");
					paraMap.put("entityId", webRemoteDo.getFirstRow("RdsMethods").getLong("RDSID"));
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList,null,paraMap);
				}
			}catch(Exception e){
				// The rollback is wrapped so that a rollback failure is logged at FINE and does
				// not replace the original error.
				try{
					ResourcesUtil.getInstance().getUserTransaction().rollback();
				}catch(Exception rollbackEx){
					logger.log(Level.FINE, "Transaction rollback not performed", rollbackEx);
				}
				// The user sees the localized failure text followed directly by the exception
				// message.
				request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.failure")+e.getMessage());
				e.printStackTrace();
			}
	}
}
