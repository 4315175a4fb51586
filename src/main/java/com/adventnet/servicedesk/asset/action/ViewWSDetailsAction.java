/*
 * Shows the detail page for one asset, taking its id from the "wsId" parameter or, when that is
 * absent or empty, from the form, then filling request attributes that the chosen view reads. The
 * checks run in a fixed order: the asset must exist, restricted-access users must be allowed to
 * see it, and software licenses are sent to their own page before any detail loading starts. After
 * that the asset is classified, its details are loaded, and print mode also loads histories,
 * contracts, costs and VM data. The local attribute holds the forward name: "wsDetails" by
 * default, "printWS" in print preview.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.form.ViewWSDetailsForm;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.VMHostUtil;
import com.calvodex.sdpod.v3api.utils.VMServerTypeDOUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ViewWSDetailsAction
{
	private static Logger logger = Logger.getLogger(ViewWSDetailsAction.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception
	{
		// The tab label defaults to the inventory heading and is replaced by the CMDB heading only
		// when the user's tab map value is "CMDB".
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		if("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())){
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());	
		}
		
		ViewWSDetailsForm f = (ViewWSDetailsForm) form;
		String wsIdStr = request.getParameter("wsId");
		if("true".equals(request.getAttribute("hideForMapView"))){
			request.setAttribute("hideForMapView", "true");
		}
		if (wsIdStr == null || wsIdStr.equals(""))
		{
			wsIdStr = f.getWsId();
		}
		// A value that is not a decimal long, including a null from both sources, makes the Long
		// constructor throw NumberFormatException; this sits outside every try, so the exception
		// leaves execute.
		Long wsId = new Long(wsIdStr);
		Long vmHostServerTypeID = VMHostUtil.getInstance().getVMHostServerTypeID(wsId);

		// HyperV is true only when the host's server type id matches the id looked up for the
		// "HyperV" type; every other host, or no match, gets FALSE.
		if(CommonUtil.isEqualEntity(vmHostServerTypeID,VMServerTypeDOUtil.getInstance().getVMServerTypeID("HyperV"))) {

			request.setAttribute("HyperV",Boolean.TRUE);
		}
		else {
			request.setAttribute("HyperV",Boolean.FALSE);
		}

		// Stop if the asset no longer exists
		try {
			String assetName = AssetUtil.getInstance().getAssetName(wsId);
			// A missing asset name ends the request. Outside IT-helpdesk mode it goes to AuthError
			// with ErrorMsg set; in IT-helpdesk mode it goes back to the list view. A lookup
			// exception also goes to the list view with the same message.
			if(assetName==null) {
				String message = ResourceBundle.getBundle(ResourcesUtil.BUNDLE,request.getLocale()).getString("sdp.inventory.assetDefAction.noAsset");
				ServiceDeskUtil.addFailureMessage(request, message,false);
				if(!MDHSettings.getInstance().isITHelpdesk())
				{
					request.setAttribute("ErrorMsg",message);
					return mapping.findForward("AuthError");
				}
				return mapping.findForward("workstationListView");
		}
		} catch(Exception ex) {
				ex.printStackTrace();
				String message = ResourceBundle.getBundle(ResourcesUtil.BUNDLE,request.getLocale()).getString("sdp.inventory.assetDefAction.noAsset");
				ServiceDeskUtil.addFailureMessage(request, message,false);
				return mapping.findForward("workstationListView");
		}

		// The permission check runs only under restricted access; other users reach any existing
		// asset id.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){									
			boolean isUserAllowedToViewAsset = com.calvodex.sdpod.v3api.utils.AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),wsId);
			if(!isUserAllowedToViewAsset){
				String ErrorMsg = ResourceBundle.getBundle(ResourcesUtil.BUNDLE, request.getLocale()).getString("sdp.common.userprivilege");
				request.setAttribute("technicianAllowed", "false");
				request.setAttribute("ErrorMsg", ErrorMsg);
				return mapping.findForward("AuthError");									
			}	
		}		
		
		boolean isPrintPreview = false;
		String attribute = "wsDetails";
		try
		{
			String wsMode = request.getParameter("wsMode");
			if (wsMode != null && wsMode.equals("printWS"))
			{
				isPrintPreview = true;
			}
			// Licenses leave this page. Given a forward path "/lic.do" and wsId 42, the redirect
			// becomes "/lic.do?resourceId=42". A disposed license goes to AuthError instead, and
			// in both cases the user's tab is switched to Software first.
			boolean isSWLicense = AssetUtil.getInstance().isSWLicense(wsId);
			if (isSWLicense)
			{
				ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request),"Software");
				if(!SoftwareUtil.getInstance().isLicenseDisposed(wsId)){
					ActionForward af = mapping.findForward("showSWLicenseDetails");
					String path = af.getPath();
					path = path + "?resourceId=" + wsId ;
					af = new ActionForward(path);
					return af;
				}
				return mapping.findForward("AuthError"); 
			}
			// Exactly one flag ends up true: workstation is checked first, then asset, and
			// anything that is neither is treated as a component.
			boolean isWorkstation = false;
			boolean isAsset = false;
			boolean isComponent = false;
			isWorkstation = AssetUtil.getInstance().isWorkstation(wsId);
			if (!isWorkstation)
			{
				isAsset = AssetUtil.getInstance().isAsset(wsId);
				if (!isAsset)
					isComponent = true;
			}
			request.setAttribute("isWorkstation", new Boolean(isWorkstation));
			request.setAttribute("isAsset", new Boolean(isAsset));
			request.setAttribute("isComponent", new Boolean(isComponent));
			Long ciId = CMDBUtil.getInstance().getConfigurationItemID(wsId);
			request.setAttribute("ciId", ciId);

			AssetUtil.getInstance().setWSDetails(wsId, request);	
			// The success message is shown only when the caller passes fromcmdbadd=add after a
			// manual CMDB addition.
			if (request.getParameter("fromcmdbadd")!= null && request.getParameter("fromcmdbadd").equals("add"))
			{
				SDResourceBundle bnd = new SDResourceBundle(request);
				request.setAttribute("operation_success", bnd.getString("ae.cmdb.manualaddition.successMSG"));
			}

			if (isPrintPreview)
			{
				attribute = "printWS";
				request.setAttribute("printWS", "true");
				DataObject auditDO = DataAccessUtil.getInstance().constructDataObject();
				request.setAttribute("Audit_History", auditDO);
				// Both history start indices are the string "0", so print preview begins each
				// history at its first entry.
				request.setAttribute("StartIndex", String.valueOf(0));

				JSONObject remoteJSON = WebRemoteUtil.getInstance().getCompleteRemoteHistory(0, wsId);
				request.setAttribute("Remote_History", remoteJSON);
				request.setAttribute("remoteStartIndex", String.valueOf(0));

				String wrCleanUpDays = WebRemoteUtil.getInstance().getWebRemoteCleanUpDays();
				request.setAttribute("webremote_cleanup_days", wrCleanUpDays);

				request.setAttribute("isPrintPreview", "true");
				request.setAttribute("wsIdStr", wsIdStr);
				DataObject stateDO = AssetUtil.getInstance().getResourceOwnerHistory(wsId);
				request.setAttribute("State_history", stateDO);

				SelectQueryUtil cv = SelectQueryUtil.getInstance();
				CVTableModelImpl model = (CVTableModelImpl) cv.getAssetForWSCVModel(wsId);
				// listAssetForWS is set only for a non-null model, so the print view must cope
				// with the attribute being absent.
				if (model != null)
				{
					request.setAttribute("listAssetForWS", model);
				}
				DataObject dObject = AssetUtil.getInstance().getResourceContracts(wsId);
				request.setAttribute("Resource_contracts", dObject);

				DataObject dObject1 = AssetUtil.getInstance().getResourceCosts(wsId);
				request.setAttribute("Resource_costs", dObject1);
				
				DataObject compDO = AssetUtil.getInstance().getResourceComponentCosts(wsId);
				request.setAttribute("Component_Costs", compDO);

				HashMap<String, Double> costs = AssetCostUtil.getInstance().getAssetCostsAsHashMap(wsId);
				request.setAttribute("Resource_costs_hashmap", costs);

				DataObject vmsData = AssetSelectQueryUtil.getInstance().getVMsData(wsId);
				List vms = AssetUtil.getInstance().getVMDataForView(vmsData);
				request.setAttribute("VMs",vms);
			}
			String refreshResource = request.getParameter("reloadWsDetails");
			// Any non-null reloadWsDetails forces the forward back to "wsDetails", even when
			// printWS was also requested, and echoes operation_success after HTML-encoding it.
			if (refreshResource != null)
			{
				if(request.getParameter("loadDetailsPageAlone") != null){
					request.setAttribute("loadDetailsAlone", "true");
				}
				attribute = "wsDetails";				
				String operation_success = request.getParameter("operation_success");
				if(operation_success != null){					
					request.setAttribute("operation_success", XSSEncoder.getInstance().encodeHTML(operation_success));					
				}
			}
			// After an agent install, only the HTML-encoded success message is passed on; the
			// forward is left as it was.
			String isAgentInstalled = request.getParameter("installAgent");
			if(isAgentInstalled != null) {
				String operation_success = request.getParameter("operation_success");
				if(operation_success != null){					
					request.setAttribute("operation_success", XSSEncoder.getInstance().encodeHTML(operation_success));					
				}
				
			}
			
			// Holds null when the cost map has no "TotalCost" entry. In print mode the cost map is
			// built a second time here.
			Double totalCost = AssetCostUtil.getInstance().getAssetCostsAsHashMap(wsId).get("TotalCost");
			request.setAttribute("cost", totalCost);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return mapping.findForward(attribute);
	}
}
