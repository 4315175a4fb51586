/*
 * Backs the admin home. One method resets the wizard state, records that the user is on the Admin
 * tab and forwards to the admin landing page. The other streams the admin home page details as a
 * downloadable JSON file, and replaces a failure while building that data with an object holding
 * only an "Error" message.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.AdminSettingsUtil;

import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminHomeAction {
        
        Logger logger = Logger.getLogger(AdminHomeAction.class.getName());
    public ActionForward unspecified(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("showWizard", "false");
        request.setAttribute("wizardName", null);
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        // The shared userTabMap is keyed by the logged-in user's id, so each user's latest tab
        // replaces the earlier entry rather than adding a new one.
        ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request),"Admin");
        return mapping.findForward("viewhome");
    }
    
    /**
     * Writes the response itself and returns nothing. The headers are set before the writer is
     * obtained so that the UTF-8 encoding and the attachment file name apply to the body.
     */
    public void adminSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException {
        
                JSONObject jObj;
        PrintWriter out=null;
        try {
                        response.setContentType("application/json");
                        response.setHeader("Content-Disposition", "attachment; filename=adminSettings.json");
                        response.setCharacterEncoding("UTF-8");
                        out  = response.getWriter();
                        jObj = AdminSettingsUtil.getInstance().getAdminHomePageDetails(request);
                 }
                 catch(Exception e){
                         jObj = new JSONObject();
                 String errorMessage = null;
                 SDResourceBundle rb =null;
                 try{
                                 rb = new SDResourceBundle(request);
                         errorMessage = rb.getString("sdp.common.failed");
                  }
                 catch(Exception ex) 
                                  {
                         ex.printStackTrace();
                         errorMessage = "Exception occured while getting Admin Settings";
                                  }
                 finally{
                                         jObj.put("Error", errorMessage);                               
                                 }
                 
                 
             }
                out.println(jObj.toString());
                 out.flush();
        
    }
}
