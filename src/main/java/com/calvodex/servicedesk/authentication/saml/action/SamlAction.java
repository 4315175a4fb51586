/*
 * Handles SAML administration requests. It checks the caller's admin roles, then dispatches on the
 * HTTP method and the "method" request parameter. POST can add an identity provider, generate the
 * service provider certificate or enable and disable SAML; GET can download the certificate, read
 * settings or read change history. Most work is done by the SDPSamlUtil singleton. This class
 * builds a JSON reply with status and message, localised through the request's resource bundle,
 * and sends it with writeResponse. execute returns null on every path, so the written response is
 * its only output.
 */
package com.calvodex.servicedesk.authentication.saml.action;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SamlAction {

    private static Logger logger = Logger.getLogger(SamlAction.class.getName());

    private static final String SAMLENTITY = "saml_auth";

    /**
     * Main Method which is implemented for the Action Class.
     *
     * @param actionmapping
     * @param actionform
     * @return always null; the response is written directly
     */
    public ActionForward execute(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "SamlAction invoked");
        SDResourceBundle bnd = new SDResourceBundle(request);
        String reqMethod = request.getMethod();
        // The request gets a 403 when the user lacks SDOrgAdmin, or when the license is MSP and
        // the user also lacks SDAdmin, so SDOrgAdmin is required in every case.
        if ((ServiceDeskUtil.isMSPLicense() && !request.isUserInRole("SDAdmin")) || !request.isUserInRole("SDOrgAdmin")) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "UNAUTHORISED");
            request.setAttribute("ErrorMsg", bnd.getString("sdp.common.header.autherror"));
            return null;
        }

        // Requests that are neither POST nor GET write no body and return null.
        if ("POST".equalsIgnoreCase(reqMethod)) {
            if ("addIDP".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - addIdPDetails");
                JSONObject idp = new JSONObject();
                try {
                    // On success nothing is written here, so the reply body is left to addIdP, and
                    // the JSON below is only sent on failure.
                    SDPSamlUtil.getInstance().addIdP(request, response);
                } catch (Exception ex) {
                    idp.put("status", "failure");
                    // A ServiceDeskException message is shown to the user as is. Any other
                    // exception gets a generic localised text, and its detail goes only to the
                    // log.
                    if (ex instanceof ServiceDeskException) {
                        idp.put("message", ex.getMessage());
                    } else {
                        idp.put("message", bnd.getString("saml.idp.update.failure") + ". " + bnd.getString("common.referlogs"));
                    }
                    logger.log(Level.SEVERE, "Exception in addIDPDetails() method while trying to add/update idp", ex);
                    writeResponse(response, idp);
                }
            } else if ("generateCertificate".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SAMLAction - generateCertificate");
                JSONObject certi = new JSONObject();
                // With a null argument, the returned string is parsed as a boolean, and "true"
                // blocks generating a second certificate.
                if (Boolean.parseBoolean(SDPSamlUtil.getInstance().checkForCertificateExists(null))) {
                    certi.put("status", "failure");
                    certi.put("message", bnd.getString("saml.certificate.duplicate"));
                } else {
                    try {
                        // The id is read before generating, so a failure to read it means no
                        // certificate is made. The SP properties returned below are fetched for
                        // this id.
                        Long id = SDPSamlUtil.getInstance().getIdFromRequest(request);
                        SDPSamlUtil.getInstance().generateCertificate();
                        certi.put("status", "success");
                        certi.put("message", bnd.getString("saml.certificate.success"));
                        certi.put("samlsp", SDPSamlUtil.getInstance().getSPProperties(bnd, id));
                    } catch (Exception e) {
                        if (e instanceof ServiceDeskException) {
                            certi.put("message", e.getMessage());
                        } else {
                            certi.put("message", bnd.getString("saml.certificate.failure") + ". " + bnd.getString("common.referlogs"));
                        }
                        certi.put("status", "failure");
                    }
                }
                writeResponse(response, certi);
            } else if ("setSamlStatus".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - setSamlStatus");
                String toEnable = request.getParameter("status");
                // Any status value other than exactly "enable", including a missing parameter,
                // disables SAML.
                boolean enableSaml = "enable".equals(toEnable);
                JSONObject status = new JSONObject();
                if (enableSaml) {
                    // enableSaml and disableSaml fill the passed status object in place before it
                    // is extended and written.
                    SDPSamlUtil.getInstance().enableSaml(request, status);
                } else {
                    SDPSamlUtil.getInstance().disableSaml(request, status);
                }
                JSONObject infoMessages = SDPSamlUtil.getInstance().getInfoWarningMessages();
                // infoMessages is added only when it has at least one entry, so clients can't
                // count on the key being present.
                if (infoMessages.length() > 0) {
                    status.put("infoMessages", infoMessages);
                }
                writeResponse(response, status);
                logger.log(Level.INFO, "status of setsamlstatus :: {0}", status);
            } else {
                JSONObject status = new JSONObject();
                status.put("status", "failure");
                status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
                writeResponse(response, status);
            }
        } else if ("GET".equalsIgnoreCase(reqMethod)) {
            if ("getCertificate".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - getCertificate");
                // With this argument the call returns the certificate content. An empty string is
                // treated as no certificate, and a plain-text message is sent instead of a file.
                String getCertificateContent = SDPSamlUtil.getInstance().checkForCertificateExists("getCertificateContent");
                if (!"".equals(getCertificateContent)) {
                    // The download is recorded with the request path, content length, user id and
                    // client IP before any bytes are written.
                    SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), "saml sp certificate", Long.valueOf(getCertificateContent.length()), "SAMLSP.CERTIFICATE", ServiceDeskUtil.getInstance().getUserId(), "saml", SDPAPIUtil.getClientIP(request), false);
                    response.setHeader("Content-Disposition", "attachment; filename=sdp_public.cer");
                    OutputStream os = response.getOutputStream();
                    // Sent as UTF-8 bytes under the fixed file name sdp_public.cer, with no
                    // content type set here.
                    os.write(getCertificateContent.getBytes(StandardCharsets.UTF_8));
                    os.close();
                } else {
                    writeResponse(response, bnd.getString("saml.certificate.none"));
                }
            } else if ("samlSettings".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - samlSettings");
                try {
                    long spId = 0;
                    if (request.getParameter("spId") != null) {
                        // A non-numeric spId makes Long.valueOf throw, which is caught below,
                        // where it is only logged.
                        spId = Long.valueOf(request.getParameter("spId"));
                    } else {
                        // Without spId, the primary IdP id is used.
                        spId = SDPSamlUtil.getPrimaryIdpId();
                    }
                    JSONObject samlObj = SDPSamlUtil.getInstance().getSamlProperties(spId, bnd);
                    writeResponse(response, samlObj);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception occured while getting saml settings", ex);
                }
            } else if ("getHistory".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - getHistory");
                String sort_order = request.getParameter("sort_order");
                // sort_order is passed on as given and is null when the parameter is absent.
                JSONObject historyJSON = SDPSamlUtil.getInstance().getHistoryForModule(SAMLENTITY, sort_order);
                writeResponse(response, historyJSON);
            } else {
                JSONObject status = new JSONObject();
                status.put("status", "failure");
                status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
                writeResponse(response, status);
            }
        }
        return null;
    }

    /**
     * Sends a JSONObject as application/json and any other value as text/plain, always in UTF-8,
     * by printing the value's string form. Exceptions are logged and not rethrown, so callers
     * can't tell whether the write failed.
     */
    public static void writeResponse(HttpServletResponse response, Object status) {
        try {
            if (status instanceof JSONObject) {
                response.setContentType("application/json");
                // This header makes browsers treat JSON replies as a download named response.txt
                // instead of showing them.
                response.setHeader("Content-disposition", "attachment; filename=response.txt");
            } else {
                response.setContentType("text/plain");
            }
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(status);
            // Closing the writer ends the body, so nothing more can be added to this response
            // afterwards.
            out.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while writing response", ex);
        }
    }
}
