/*
 * Sets the admin tab title, then sends notification-definition requests for the Asset module to
 * the asset default-config page and all others to the notificationRules forward.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.setup.form.NotificationDefForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NotificationDefAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, 
									HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		NotificationDefForm f = (NotificationDefForm)form;
		String forwardPath = "notificationRules";
		String notMod = request.getParameter("notificationModule");	
		// forwardPath is fixed at notificationRules, so only notificationModule decides; any value
		// other than exactly Asset, including null, takes the mapped forward.
		if(forwardPath.equals("notificationRules") && notMod!=null && "Asset".equals(notMod)){
			return new ActionForward("/AssetDefaultConfigDef.do?defModule=assetNotDefconfig");
		}
		return mapping.findForward(forwardPath);
	}
}
