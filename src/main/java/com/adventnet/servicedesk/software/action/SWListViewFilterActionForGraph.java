/*
 * Prepares the software list for a drill-down from a graph. It sets the tab title from the
 * resource bundle and the left panel name, copies the manufacturer and compliance type filters
 * from the request into request attributes, and forwards to the software list.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SWListViewFilterActionForGraph
{
    private static Logger logger = Logger.getLogger(SWListViewFilterActionForGraph.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception
    {
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.software"));
        request.setAttribute("leftPanelView","Software");
        // Both filters are copied unchecked, so a missing parameter becomes a null attribute
        // rather than an error.
        String manufacturer = request.getParameter("manufacturer");
        request.setAttribute("manufacturer", manufacturer);
        String complianceType = request.getParameter("complianceType");
        request.setAttribute("complianceType", complianceType);
        return mapping.findForward("showListsoftware");
    }

}
