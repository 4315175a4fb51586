/*
 * Serves the admin remote-control settings page, but only when the helpdesk is an IT helpdesk and
 * the Assets module is enabled. execute reads the action parameter and takes one of three paths.
 * "edit" loads the gateway settings for the web remote method into request attributes.
 * "changeStatus" writes a JSON reply that enables or disables one RdsMethods row and records an
 * admin audit entry. Any other action puts the sorted list of RdsMethods rows on the request.
 * Anything else, or a failed check, forwards to AuthError.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RCSettingsAction{
	private static Logger logger = Logger.getLogger(RCSettingsAction.class.getName());
	/**
	 * Returns a forward for a page view, or null when changeRDSStatus has already written the
	 * whole response itself.
	 */
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
	throws IOException,ServletException,Exception
		{	
			// Both checks must pass before any parameter is read; otherwise no branch runs and the
			// caller gets AuthError.
			if(MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
			{
				try 
				{
					request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
					String action = request.getParameter("action");
					String isEdit = request.getParameter("isEdit");
					String trigger = request.getParameter("trigger");
					String changeStatus = request.getParameter("changeStatus");
					String rdsId = request.getParameter("rdsId");
					// This id is the only one the edit form accepts; it may be null, which makes
					// every edit request fall to AuthError.
					Long rdsWebRDPId = WebRemoteUtil.getInstance().getRDSId("Web Remote");
					
					if(trigger!=null)
					{
						// Sets the id of the method named by trigger, so the list page can act on
						// that entry.
						request.setAttribute("triggerRdsId", WebRemoteUtil.getInstance().getRDSId(trigger));
					}
					
					if(action!=null && "edit".equals(action))
					{
						// The id is compared as a string, so "12" matches an id of 12 but "012"
						// does not and is refused.
						if(rdsId!=null && rdsWebRDPId!=null && rdsWebRDPId.toString().equals(rdsId))
						{
							setEditWebRemoteForm(request);
							return mapping.findForward("editWebRemoteSettings");	
						}
						else
						{
							return mapping.findForward("AuthError");
						}

					}
					else if(action!=null && "changeStatus".equals(action) && changeStatus!=null && !"".equals(changeStatus))
					{
						// In a demo build the status is not changed; a JSON object holding only
						// errorStr is written and closed, and then the list forward is still
						// returned.
						if(SDDataManager.getInstance().isDemoBuild()){
						JSONObject responseError = new JSONObject();
						response.setContentType("application/json ");
						response.setHeader("Content-disposition", "attachment; filename=viewRCSettings.json");
						response.setCharacterEncoding("UTF-8");
						PrintWriter pout = response.getWriter();
						SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
						responseError.put("errorStr",bnd.getString("sdp.setup.orgdef.demoonline.jserror"));
						pout.print(responseError);
						pout.close();
						return mapping.findForward("viewRCSettings");
						}else{
							// Returns null because changeRDSStatus has already printed and closed
							// the JSON response.
							changeRDSStatus(request, response);
							return null;
						}
					}
					else
					{
						Iterator itr = getRDSMethodList();
						request.setAttribute("rdsList", itr);
					}
				} 
				catch (Exception e) 
				{
					// Any failure in the branches above is printed here, and control falls through
					// to the list view with whatever attributes were set before the failure.
					e.printStackTrace();
				}
				return mapping.findForward("viewRCSettings");
			}
			else
			{
				return mapping.findForward("AuthError");
			}
		}
	/**
	 * Reads every RdsMethods row, sorted first by ISJREPLUGINREQUIRED and then by NAME, both
	 * ascending. It returns an iterator over the rows.
	 */
	private Iterator getRDSMethodList() throws Exception
	{
		SelectQuery rdsMethodSQ = new SelectQueryImpl(Table.getTable("RdsMethods"));
		rdsMethodSQ.addSelectColumn(Column.getColumn("RdsMethods", "*"));
		
		SortColumn sc = new SortColumn(Column.getColumn("RdsMethods", "ISJREPLUGINREQUIRED"), true);
		rdsMethodSQ.addSortColumn(sc);
		sc = new SortColumn(Column.getColumn("RdsMethods", "NAME"), true);
		rdsMethodSQ.addSortColumn(sc);
     
		DataObject rdsDO =DataAccessUtil.getInstance().get(rdsMethodSQ);
		
		// When that integration is active, the display name of the row whose NAME is "UEM Product"
		// is set from the integrated product's key in PRODUCT_TO_KEY_MAP. The change is made only
		// in the fetched DataObject, so the page sees the new name, but nothing here writes it
		// back to the table.
		if(IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")){
			Criteria crit = new Criteria(Column.getColumn("RdsMethods", "NAME"), "UEM Product",QueryConstants.EQUAL);
			Row row= rdsDO.getRow("RdsMethods", crit);
			String dispName = DCBundlingUtil.PRODUCT_TO_KEY_MAP.get(DCBundlingUtil.getInstance().getIntegProdName());
			row.set("DISPLAYNAME", dispName);
			rdsDO.updateRow(row);
		}
		return rdsDO.getRows("RdsMethods");
	}
	
	/**
	 * Writes a JSON reply with ISENABLED, STATUS and RDSID after it updates ISENABLED for one
	 * method. If rdsId is absent it writes an empty object. Any failure, including a non-numeric
	 * rdsId, writes STATUS FAILED and a JS-encoded MESSAGE instead.
	 */
	private void changeRDSStatus(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject jsonObj = new JSONObject();
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-disposition", "attachment; filename=viewRCSettings.json");
		PrintWriter pout = response.getWriter();
		
		try 
		{
			String changeStatus = request.getParameter("changeStatus");
			String rdsIdStr = request.getParameter("rdsId");
			
			if(rdsIdStr!=null)
			{
				// This snapshot is read before the update so that the audit entry can compare the
				// old row with the new one.
				DataObject oldDo = ResourcesUtil.getInstance().get("RdsMethods",new Criteria(Column.getColumn("RdsMethods", "RDSID"), Long.parseLong(rdsIdStr), QueryConstants.EQUAL));
				UpdateQuery uq = new UpdateQueryImpl("RdsMethods");
				uq.setCriteria(new Criteria(Column.getColumn("RdsMethods", "RDSID"), Long.parseLong(rdsIdStr), QueryConstants.EQUAL));
				
				// Only the exact string "true" enables the method; any other value, such as "TRUE"
				// or "yes", disables it.
				if("true".equals(changeStatus))
				{
					uq.setUpdateColumn("ISENABLED", true);
					jsonObj.put("ISENABLED", "true");
				}
				else
				{
					uq.setUpdateColumn("ISENABLED", false);
					jsonObj.put("ISENABLED", "false");
				}
				ResourcesUtil.getInstance().update(uq);
				jsonObj.put("STATUS", "SUCCESS");
				jsonObj.put("RDSID", rdsIdStr);
				
				Boolean oldStatus = oldDo.getFirstRow("RdsMethods").getBoolean("ISENABLED");
				// An audit entry is written only when the status really changes. With changeStatus
				// "false" and a stored true, "false" differs from "true" and an entry is made;
				// with a stored false, no entry is made.
				if(!changeStatus.equalsIgnoreCase(oldStatus.toString())){
					DataObject newDo = ResourcesUtil.getInstance().get("RdsMethods",new Criteria(Column.getColumn("RdsMethods", "RDSID"), Long.parseLong(rdsIdStr), QueryConstants.EQUAL));
					HashMap<String, Object> paraMap = new HashMap<>();
					paraMap.put("module","remote_control");
					paraMap.put("operation","edit");
					paraMap.put("entityId",Long.parseLong(rdsIdStr));
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(newDo,oldDo,paraMap);
				}
			}
	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			jsonObj.put("STATUS", "FAILED");
			jsonObj.put("MESSAGE", XSSEncoder.getInstance().encodeJS(e.getMessage()));
		}
		// The reply is always printed and closed, on success and on failure alike.
		pout.print(jsonObj.toString());
		pout.close();
	}

	private void setEditWebRemoteForm(HttpServletRequest request) throws Exception
	{
	    // Loads all GatewayConf rows once. Each setting below is then picked from that DataObject
	    // by its PARAMETER value.
	    DataObject gatewayConfDO = DataAccessUtil.getInstance().get("GatewayConf", (Criteria)null);
	    Row gatewayRow = new Row();
	    String paramValue = new String();

	// serverName
	    gatewayRow = gatewayConfDO.getRow("GatewayConf", new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "serverName", QueryConstants.LIKE));
	    // gatewayRow comes from a LIKE match on the parameter name, and its PARAMVALUE is read as
	    // a string.
	    paramValue = (String)gatewayRow.get("PARAMVALUE");
	    // A stored "-" means no server name was set, so the local machine's host name is shown in
	    // its place.
	    if (paramValue != null && paramValue.equals("-")) paramValue = InetAddress.getLocalHost().getHostName();
	    request.setAttribute(WebRemoteUtil.serverName,paramValue);

	// serverPort
	    gatewayRow = gatewayConfDO.getRow("GatewayConf", new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "serverPort", QueryConstants.LIKE));
	    paramValue = (String)gatewayRow.get("PARAMVALUE");
	    request.setAttribute(WebRemoteUtil.serverPort,paramValue);
	    
	// Recording settings 
	    gatewayRow = gatewayConfDO.getRow("GatewayConf", new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "sessionRecording", QueryConstants.LIKE));
	    paramValue = (String)gatewayRow.get("PARAMVALUE");
	    request.setAttribute(WebRemoteUtil.recordingON,paramValue);

	// Cleanup options
        String wrCleanUpDays = WebRemoteUtil.getInstance().getWebRemoteCleanUpDays();
        // The number of clean-up days comes from WebRemoteUtil rather than from GatewayConf.
        request.setAttribute("webremote_cleanup_days", wrCleanUpDays);

	}
}
