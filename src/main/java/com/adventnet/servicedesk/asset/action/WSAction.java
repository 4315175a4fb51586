/*
 * Starts an on-demand scan of one asset and always returns to the list view unless authorisation
 * fails. execute requires the "Scan Now" permission, copies the "wsId" parameter into the form,
 * and accepts only the action "scan". Under restricted access it also checks that the user may see
 * the asset before calling handleScan. handleScan reads the id back from the form, looks up the
 * resource name, and refuses excluded or scan-disabled devices by throwing a ServiceDeskException
 * with an error code. The matching catch turns that code into an info message for the user.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.discovery.ScanDataAPIHandler;
import com.adventnet.servicedesk.asset.form.WSForm;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSAction 
{
	private static Logger logger = Logger.getLogger(WSAction.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, Exception 
			{
			// The permission is checked before anything else, so unpermitted users never have the
			// form or request touched.
			if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "Scan Now"))
			{
				return mapping.findForward("AuthError");
			}
			request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
			WSForm userForm = (WSForm)form;
			String wsIdStr = request.getParameter("wsId");
			logger.log(Level.INFO,"Workstation id as parameter : {0}",new Object[]{wsIdStr});
			// The form carries the id into handleScan; a missing parameter stays null there and
			// produces the id-missing message.
			userForm.setWorkstationId(wsIdStr);
			String actionName = request.getParameter("action");
			// The action is trimmed and compared without regard to case, so " SCAN " is accepted.
			if(actionName != null && "scan".equalsIgnoreCase(actionName.trim()))
			{
				// With no wsId the access check is skipped, and handleScan reports the missing id
				// instead.
				if(wsIdStr!=null && ServiceDeskUtil.getInstance().isRestrictedAccess()){					
					Long wsId = new Long(wsIdStr);
					boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),wsId);
					if(!isUserAllowedToViewAsset){
						request.setAttribute("technicianAllowed", "false");
						return mapping.findForward("AuthError");									
					}							
				}
				handleScan(request,userForm);
				logger.log(Level.INFO,"{0}",new Object[]{request.getAttribute("wsId")});
			}
			else
			{
				// Any other action still forwards to showlist, with a failure message added.
				ServiceDeskUtil.addFailureMessage(request, "Invalid action triggered", true);
			}
			return mapping.findForward("showlist");
		}
	private void handleScan(HttpServletRequest request, WSForm form)
	{
		// Declared outside the try so the ServiceDeskException handler can read the device id for
		// the assetModule attribute.
		DiscoveryObject disObj=null;
		try 
		{
			String wsIdStr = form.getWorkstationId();
			if(wsIdStr != null)
			{
				String wsName=null;
				try 
				{
					Long wsId = new Long(wsIdStr);
					disObj = new DiscoveryObject(wsId, null);
					wsName = (String) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, QueryConstants.EQUAL, false), "RESOURCENAME");
					// Exclusion is tested before scan-disabled, so a device matching both is
					// reported as excluded.
					if(DiscoveryUtil.getInstance().isExcludeFromScan(wsName))
					{
						ServiceDeskException sde = new ServiceDeskException();
						sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
						throw sde;
					}
					else if(DiscoveryUtil.getInstance().isScanDisabled(wsName)){
						ServiceDeskException sde = new ServiceDeskException();
						sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
						throw sde;	
					}
					
					NodeDiscovery.getInstance().scanDevice(Long.valueOf(Long.parseLong(wsIdStr)),null,request,"Scan now");
				} 
				catch (ServiceDeskException ae) {
					// The code is mapped back to its name and compared with the two names thrown
					// above. Any other ServiceDeskException, for example one from scanDevice, gets
					// no user message, though assetModule is still set.
					String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
					
					if(request!=null){
						request.setAttribute("assetModule",ScanDataAPIHandler.getInstance().getAssetModuleApiPluralName(disObj.getDeviceId()));
					}
					
					if(errorString!=null){
						if(errorString.equals("ER_WS_EXCLUDED")){
							String deviceList="Excluded Device from Scan now in Asset details page: "+wsName;
							ServiceDeskUtil.getInstance().populateErrorLog("Inventory", deviceList, "-");

							String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.listview.excludedDevice.errorMsg");
							ServiceDeskUtil.addInfoMessage(request,errMsg);
	
						}
						else if(errorString.equals("ER_STATE_SCAN_DISABLED")){
							String deviceList="Excluded Device from Scan now in Asset details page: "+wsName;
							ServiceDeskUtil.getInstance().populateErrorLog("Inventory", deviceList, "-");

							String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.listview.scanDisabled.excludedDevice.errorMsg");
							ServiceDeskUtil.addInfoMessage(request,errMsg);
	
						}
					}
				}
				catch (Exception e1) {
					e1.printStackTrace(); 
				}
			}
			else
			{
				String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.scanWSAction.idMissingMsg");
				ServiceDeskUtil.addFailureMessage(request, message, false);
				logger.log(Level.SEVERE,message);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			try 
			{
				String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstation.scan.err.msg.generalfailure");
				ServiceDeskUtil.addFailureMessage(request, message, true);
				logger.log(Level.SEVERE, message);
			} 
			catch (Exception e1) 
			{
				e1.printStackTrace();
				ServiceDeskUtil.addFailureMessage(request, "General failure while performing the operation.", true);
			}
		}
	}
}
