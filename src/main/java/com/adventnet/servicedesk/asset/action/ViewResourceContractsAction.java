/*
 * Prepares the contracts tab of a resource page and then forwards to wsContractDetails. It sets
 * the tab title, checks restricted-access permission, works out what kind of resource the wsId is,
 * and puts its contracts and details into request attributes. Any failure while loading is logged
 * and shown as a failure message, and the page is still forwarded. Reload parameters then add
 * flags that the view uses.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewResourceContractsAction 
{
	private static Logger logger = Logger.getLogger(ViewResourceContractsAction.class.getName());
	public ActionForward execute(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception 
	{
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));		
		// For users whose tab map value is CMDB, the CMDB label replaces the inventory tab title.
		if("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())){
                request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
            }
		String wsIdStr = request.getParameter("wsId");
		try
		{		
			// Without a wsId none of the resource attributes are set, but the forward still
			// happens.
			if(wsIdStr!=null)
			{
				// A non-numeric wsId throws NumberFormatException here, which the catch below
				// turns into a failure message.
				Long wsId =new Long(wsIdStr);
				if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), new Long(wsIdStr));
					// Denied users are forwarded to show_resource_contracts with
					// technicianAllowed=false, which skips the reload handling at the end.
					if (!isUserAllowedToViewAsset) {
						request.setAttribute("technicianAllowed", "false");
						return mapping.findForward("show_resource_contracts");
					}
				}

				boolean isWorkstation = false;
				boolean isAsset = false;
				boolean isComponent = false;
				boolean isSoftware = false;
				isWorkstation = AssetUtil.getInstance().isWorkstation(wsId);
				// The workstation check comes first; otherwise the resource is an asset and/or
				// software, and it counts as a component only when it is neither.
				if (!isWorkstation) {
					isAsset = (AssetUtil.getInstance().isAsset(wsId));
					isSoftware = (AssetUtil.getInstance().isSoftware( wsId ));
					if(!isAsset && !isSoftware)
						isComponent=true;
				}
				request.setAttribute("isWorkstation",  new Boolean(isWorkstation));
				request.setAttribute("isAsset", new Boolean(isAsset));
				request.setAttribute("isComponent",  new Boolean(isComponent));
				request.setAttribute("isSoftware",isSoftware);
				DataObject dObject =  AssetUtil.getInstance().getResourceContracts( wsId );
				request.setAttribute("Resource_contracts",  dObject);
				AssetUtil.getInstance().setWSDetails( wsId, request );
				request.setAttribute("pageName", "Contract");
				request.setAttribute("viewType", "contracts");
	        }
		}
		catch(Exception e)
		{
			// The wsId is HTML-encoded because the message is shown to the user as well as logged.
			String message="Problem while fetching contract details for resource" + XSSEncoder.getInstance().encodeHTML(wsIdStr); 
			logger.log(Level.SEVERE, message, e);
			ServiceDeskUtil.addFailureMessage(request, message, true);
		}
		// Only a reload request sets loadDetailsAlone and passes an encoded operation_success back
		// to the view.
		String refreshResource = request.getParameter("reloadWsDetails");
        if (refreshResource != null) {
            if (request.getParameter("loadDetailsPageAlone") != null) {
                request.setAttribute("loadDetailsAlone", "true");
            }
            String operation_success = request.getParameter("operation_success");
            if (operation_success != null) {
                request.setAttribute("operation_success", XSSEncoder.getInstance().encodeHTML(operation_success));
            }
        }
		return mapping.findForward("wsContractDetails");
	}
}
