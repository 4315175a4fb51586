/*
 * Shows the workstation auto-assign screens. Callers without the ModifyInventoryWS permission, or
 * any call when the IT helpdesk setting is off, get the AuthError forward. When the assign
 * parameter is true, the form goes to the progress view. Otherwise the wizard view gets the server
 * OS name and the AD user import value.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.servicedesk.asset.form.AutoAssignForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AutoAssignAction {

	private Logger logger = Logger.getLogger(AutoAssignAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		
		if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS") || !MDHSettings.getInstance().isITHelpdesk())
        {
            return mapping.findForward("AuthError");
        }
		
		String assign = request.getParameter("assign");
		
		// The value is trimmed, so " true " also counts. Any other value, or none, falls through
		// to the wizard.
		if(assign !=null && "true".equals(assign.trim()))
		{
			AutoAssignForm aaForm = (AutoAssignForm)form;
			request.setAttribute("FORM", aaForm);
			request.setAttribute("REQUEST", request);
			return mapping.findForward("showAssignProgress");
		}

		String lastADImport = AssetUtil.getInstance().isADUsersImported();
		
		String osName = System.getProperty("os.name");
		// Any OS name that contains windows, in any case, is reduced to Windows, so "Windows
		// Server 2019" becomes Windows. Other names pass through unchanged.
		if(osName != null && osName.toLowerCase().indexOf("windows")!=-1)
		{
			osName = "Windows";
		}
		
		request.setAttribute("OS", osName);
		request.setAttribute("LAST_AD_IMPORT", lastADImport);
		return mapping.findForward("showAutoAssignWiz");
	}

}
