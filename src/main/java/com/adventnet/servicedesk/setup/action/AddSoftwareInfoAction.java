/*
 * Serves the admin screens that add, rename and delete software types and software categories,
 * choosing the operation from the "module" request parameter. Every path first requires IT
 * helpdesk mode with the Assets module enabled, and each changing operation also requires POST;
 * when either check fails, the "AuthError" forward is returned. The work is handed to a new
 * SoftwareInfoUtil on each call. Delete and update write their answer directly to the response and
 * return null, while a successful add falls through to reload the full list and forward to a page.
 * An exception inside the operations is caught and its message is stored in the "error" request
 * attribute, and the list reload still runs afterwards.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.setup.form.AddSoftwareInfoForm;
import com.adventnet.servicedesk.setup.util.SoftwareInfoUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddSoftwareInfoAction {

    private static Logger logger = Logger.getLogger(AddSoftwareInfoAction.class.getName());

    /**
     * Returns null whenever it has written the response itself. Otherwise it returns the forward
     * looked up under the module name, so the mapping needs an entry for each module value that
     * reaches the end, such as "addswtype" or "softwareTypeView".
     */
    public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws Exception {
        // Both conditions must hold. If either is false, nothing is read from the request and the
        // caller is sent to the "AuthError" forward.
        if (MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            SDResourceBundle bnd = new SDResourceBundle(req);
            logger.log(Level.INFO, "Inside AddSoftwareInfoAction ......... ");
            req.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.admin"));
            String module = req.getParameter("module");
            AddSoftwareInfoForm f = (AddSoftwareInfoForm) form;
            // Stays empty when the module matches none of the branches below, so such a request
            // forwards with an empty "task" attribute.
            String task = new String();
            try {
                if ("addswtype".equals(module)) {
                    // Any other HTTP method is refused before the user id or any parameter is
                    // read. The same check opens each branch that changes data.
                    if (!"POST".equals(req.getMethod())) {
                        return map.findForward("AuthError");
                    }
                    task = "softwareTypeView";
                    Long loggedUser = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
                    String swtype = req.getParameter("swtype");
                    String swtypedesc = req.getParameter("swtypedescription");
                    // Boolean.parseBoolean yields true only for "true" in any letter case, so a
                    // missing or different value turns compliance calculation off.
                    boolean isComplianceCalculate = Boolean.parseBoolean(req.getParameter("isCompliaceCalculate"));
                    String swtypeid = new SoftwareInfoUtil().addSWType(loggedUser, swtype, swtypedesc, isComplianceCalculate);
                    res.setContentType("text/plain");
                    res.setCharacterEncoding("UTF-8");
                    // The add call signals failure by returning a string that contains "Error :"
                    // rather than by throwing. Any such failure is reported to the client as the
                    // localized type-already-exists message in plain text, and nothing is
                    // forwarded.
                    if (swtypeid.indexOf("Error :") >= 0) {
                        PrintWriter pout = res.getWriter();
                        pout.print(bnd.getString("sdp.admin.assetmgt.swtypeexists"));
                        pout.close();
                        return null;
                    }
                } else if ("addswcategory".equals(module)) {
                    if (!"POST".equals(req.getMethod())) {
                        return map.findForward("AuthError");
                    }
                    task = "softwareCategoryView";
                    Long loggedUser = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
                    String swcategory = req.getParameter("swcategory");
                    String swcategorydesc = req.getParameter("swcategorydescription");
                    String swcategoryid = new SoftwareInfoUtil().addSWCategory(loggedUser, swcategory, swcategorydesc);
                    res.setContentType("text/plain");
                    res.setCharacterEncoding("UTF-8");
                    // Follows the same contract as the type add: an "Error :" result becomes the
                    // localized category-already-exists message.
                    if (swcategoryid.indexOf("Error :") >= 0) {
                        PrintWriter pout = res.getWriter();
                        pout.print(bnd.getString("sdp.admin.assetmgt.swcategoryexists"));
                        pout.close();
                        return null;
                    }
                } else if ("delete_swtype".equals(module)) {
                    if (!"POST".equals(req.getMethod())) {
                        return map.findForward("AuthError");
                    }
                    task = "softwareTypeView";
                    String swtypeid = req.getParameter("swtypeid");
                    String status = new SoftwareInfoUtil().deleteSWType(swtypeid);
                    res.setContentType("text/xml");
                    res.setCharacterEncoding("UTF-8");
                    PrintWriter pout = res.getWriter();
                    // Any result other than the exact string "success", including null, is
                    // reported as status 500 with error code 102. The client gets a small XML
                    // document either way, and no page is forwarded.
                    if (!"success".equals(status)) {
                        pout.print("<result>");
                        pout.print("<status>500</status>");
                        pout.print("<errorcode>102</errorcode>");
                        pout.print("</result>");
                    } else {
                        pout.print("<result>");
                        pout.print("<status>200</status>");
                        pout.print("</result>");
                    }
                    pout.close();
                    return null;
                } else if ("delete_swcategory".equals(module)) {
                    if (!"POST".equals(req.getMethod())) {
                        return map.findForward("AuthError");
                    }
                    task = "softwareCategoryView";
                    String swcategoryid = req.getParameter("swcategoryid");
                    String status = new SoftwareInfoUtil().deleteSWCategory(swcategoryid);
                    res.setContentType("text/xml");
                    res.setCharacterEncoding("UTF-8");
                    PrintWriter pout = res.getWriter();
                    if (!"success".equals(status)) {
                        pout.print("<result>");
                        pout.print("<status>500</status>");
                        pout.print("<errorcode>102</errorcode>");
                        pout.print("</result>");
                    } else {
                        pout.print("<result>");
                        pout.print("<status>200</status>");
                        pout.print("</result>");
                    }
                    pout.close();
                    return null;
                } else if ("updateswtype".equals(module)) {
                    if (!"POST".equals(req.getMethod())) {
                        return map.findForward("AuthError");
                    }
                    task = "softwareTypeView";
                    String swtypeid = req.getParameter("swtypeid");
                    String swtype = req.getParameter("swtype");
                    String swtypedesc = req.getParameter("swtypedescription");
                    boolean isComplianceCalculate = Boolean.parseBoolean(req.getParameter("isCompliaceCalculate"));
                    String status = new SoftwareInfoUtil().updateSWType(swtypeid, swtype, swtypedesc, isComplianceCalculate);
                    res.setContentType("text/xml");
                    res.setCharacterEncoding("UTF-8");
                    PrintWriter pout = res.getWriter();
                    // For an "Error :" result the body is plain text, not XML. The user-missing
                    // message is echoed HTML-encoded, and every other error is shown as the
                    // localized type-already-exists message. Only a result without that marker
                    // yields the status 200 XML document.
                    if (status.indexOf("Error :") >= 0) {
                        if ("Error : User doesn't exist".equals(status)) {
                            pout.print(XSSEncoder.getInstance().encodeHTML(status));
                        } else {
                            pout.print(bnd.getString("sdp.admin.assetmgt.swtypeexists"));
                        }
                    } else {
                        pout.print("<result>");
                        pout.print("<status>200</status>");
                        pout.print("</result>");
                    }
                    pout.close();
                    return null;
                } else if ("updateswcategory".equals(module)) {
                    if (!"POST".equals(req.getMethod())) {
                        return map.findForward("AuthError");
                    }
                    task = "softwareCategoryView";
                    String swcategoryid = req.getParameter("swcategoryid");
                    String swcategory = req.getParameter("swcategory");
                    String swcategorydesc = req.getParameter("swcategorydescription");
                    String status = new SoftwareInfoUtil().updateSWCategory(swcategoryid, swcategory, swcategorydesc);
                    res.setContentType("text/xml");
                    res.setCharacterEncoding("UTF-8");
                    PrintWriter pout = res.getWriter();
                    // Mirrors the type update, using the category-already-exists message for other
                    // errors.
                    if (status.indexOf("Error :") >= 0) {
                        if ("Error : User doesn't exist".equals(status)) {
                            pout.print(XSSEncoder.getInstance().encodeHTML(status));
                        } else {
                            pout.print(bnd.getString("sdp.admin.assetmgt.swcategoryexists"));
                        }
                    } else {
                        pout.print("<result>");
                        pout.print("<status>200</status>");
                        pout.print("</result>");
                    }
                    pout.close();
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                req.setAttribute("error", e.getMessage());
            }
            // Reached after a successful add or for a plain view request. Example: module
            // "addswtype" with a new type skips the early return, loads all type details into
            // "SWTYPEDETAILS", sets task to "softwareTypeView" and forwards under "addswtype".
            // Module "softwareTypeView" loads the same list without changing any data.
            if ("softwareTypeView".equals(module) || "addswtype".equals(module)) {
                task = "softwareTypeView";
                req.setAttribute("SWTYPEDETAILS", new SoftwareInfoUtil().getAllSWTypeDetails(null));
            } else if ("softwareCategoryView".equals(module) || "addswcategory".equals(module)) {
                task = "softwareCategoryView";
                req.setAttribute("SWCATEGORYDETAILS", new SoftwareInfoUtil().getAllSWCategoryDetails(null));
            }
            req.setAttribute("task", task);
            // The forward name is the raw module value, not the task, so add and view requests for
            // the same list are looked up under different names.
            return map.findForward(module);
        } else {
            return map.findForward("AuthError");
        }
    }

}
