/*
 * Gate for the security-settings admin pages. Users without SDOrgAdmin or SDAdmin are forwarded to
 * the authorization error page. Otherwise the admin tab label is set and the forward named by the
 * "action" parameter is returned.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecuritySettingsAction
{
	public SecuritySettingsAction()
	{
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))
		{
			RequestDispatcher rd = request.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
			rd.forward(request, response);
			// The response was already forwarded, so no ActionForward is returned.
			return null;
		}
		
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String action = request.getParameter("action");
		// The forward name comes straight from the request, so only names present in the mapping
		// resolve.
		return mapping.findForward(action);
	}
}
