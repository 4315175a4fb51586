/*
 * Prepares and sends an e-mail to the users of one software item. With action "view" and a swId,
 * it looks up the software name, pre-fills the form's subject and description, and builds a
 * comma-separated recipient list from the contact rows of that software's users, optionally
 * narrowed by the wsId and userId request parameters. With action "send", it mails the form's to,
 * subject and description values and reports the outcome as a success, failure or error-code
 * message. The page is shown again through the "mail_sw_user" forward after either branch. The
 * "AuthError" forward is returned when the settings check fails or a requested workstation is
 * refused.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.NotifySWUserForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NotifySWUserAction {

    private static Logger logger = Logger.getLogger(NotifySWUserAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The whole page depends on the MDHSettings isITHelpdesk flag. Without it, nothing else
        // runs and the request goes straight to AuthError.
        if (!MDHSettings.getInstance().isITHelpdesk()) {
            return mapping.findForward("AuthError");
        }
        // Every bundle string on this page has "&#39;" stripped before use. The same replaceAll
        // follows each lookup below.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory").replaceAll("&#39;", ""));
        // The form carries values both ways. The send branch reads to, subject and desc from it,
        // and the view branch writes swName, subject, desc and to into it for the page to show.
        NotifySWUserForm uf = (NotifySWUserForm) form;
        String swId = request.getParameter("swId");
        String action = request.getParameter("action");
        // The action is compared ignoring case, so "SEND" or "Send" also takes this branch.
        if (action != null && action.equalsIgnoreCase("send")) {
            String toAddress = uf.getTo();
            String title = uf.getSubject();
            String content = uf.getDesc();
            String messageID = null;
            try {
                // sendMailNotification returns a message id when the mail goes out. A null id is
                // treated as a failure without any exception, so both outcomes leave a user-facing
                // message on the request.
                messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, content);
                if (messageID != null) {
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.sentMsg").replaceAll("&#39;", "");
                    ServiceDeskUtil.addSuccessMessage(request, msg);
                } else {
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.problemMsg").replaceAll("&#39;", "");
                    ServiceDeskUtil.addFailureMessage(request, msg, true);
                }
            } catch (ServiceDeskException sde) {
                logger.log(Level.SEVERE, "Exception : ", sde);
                // The table pairs error-code keys with localized texts and is handed to
                // AssetUtil.handleException together with the exception's error code.
                // Default_Message reuses the same generic problem text as the null-id case.
                Hashtable ht = new Hashtable();

                String errMsg_1 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.noConfigMsg").replaceAll("&#39;", "");
                ht.put("ER_OUTGOING_MAILSERVER_NAME", errMsg_1);
                String errMsg_2 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.fetchProblemMsg").replaceAll("&#39;", "");
                ht.put("ER_GETTING_FROM_ADDRESS", errMsg_2);
                String errMsg_3 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.eMailFormatMsg").replaceAll("&#39;", "");
                ht.put("ER_WRONGLY_FORMATTED_ADDRESS", errMsg_3);
                String errMsg_4 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.problemMsg").replaceAll("&#39;", "");
                ht.put("Default_Message", errMsg_4);

                AssetUtil.handleException(sde.getErrorCode(), request, ht);
            } catch (Exception e) {
                // Any other failure during the send is logged and shown as the generic problem
                // message, so it does not propagate out of this branch.
                logger.log(Level.SEVERE, "Exception while sending e-mail notification : {0}", e);
                String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.problemMsg").replaceAll("&#39;", "");
                ServiceDeskUtil.addFailureMessage(request, errMsg, true);
            }
            // The software name is looked up again by id so the page can show it after sending,
            // which means the send request must also carry swId.
            request.setAttribute("swName", SoftwareUtil.getInstance().getSoftwareName(Long.parseLong(swId)));
            return mapping.findForward("mail_sw_user");
        } else if (swId != null && action != null && action.equalsIgnoreCase("view")) {
            try {
                Long softwareId = Long.valueOf(swId);
                // getSWName takes an array of ids. An empty DataObject means no software row
                // matched, which is reported and ends the request early.
                DataObject dObject = SoftwareUtil.getInstance().getSWName(new Long[]{softwareId});
                String swName = null;

                if (dObject.isEmpty()) {
                    String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.noSoftwareMsg").replaceAll("&#39;", "");
                    ServiceDeskUtil.addFailureMessage(request, errMsg, false);
                    return mapping.findForward("mail_sw_user");
                } else {
                    // Only the first SoftwareList row is read, since a single id was requested.
                    Row row = dObject.getFirstRow("SoftwareList");
                    swName = (String) row.get("SOFTWARENAME");
                }
                request.setAttribute("swName", swName);
                uf.setSwName(swName);
                // The localized notify text is concatenated directly with swName, and the same
                // string pre-fills both the subject and the description.
                String notification = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.notifyMsg").replaceAll("&#39;", "") + swName;
                uf.setSubject(notification);
                uf.setDesc(notification);

                // A null array means no filter was sent, and it is passed to getUsersOfSw as null
                // rather than as an empty array.
                Long[] workstationIds = null;
                if (request.getParameter("wsId") != null) {
                    String[] tmp = request.getParameterValues("wsId");
                    workstationIds = new Long[tmp.length];
                    int index = 0;

                    // For site-restricted users, each workstation id must be allowed for the
                    // current user, and one refused id rejects the whole request. Disposed or
                    // expired workstations are refused for every user.
                    Boolean isSiteRestrictedUser = ServiceDeskUtil.getInstance().isRestrictedAccess();
                    for (String wsId : tmp) {
                        if (isSiteRestrictedUser && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(wsId))) {
                            return mapping.findForward("AuthError");
                        }
                        if (ScanUtil.getInstance().isDisposedORExpired(Long.valueOf(wsId))){
                                return mapping.findForward("AuthError");
                       }
                        // Each id is parsed with Long.valueOf. A non-numeric value throws
                        // NumberFormatException, which the outer catch reports as the fetch-users
                        // problem.
                        workstationIds[index++] = Long.valueOf(wsId);
                    }
                }

                Long[] userIds = null;
                if (request.getParameter("userId") != null) {
                    String[] tmp = request.getParameterValues("userId");
                    userIds = new Long[tmp.length];
                    int index = 0;
                    for (String userId : tmp) {
                        userIds[index++] = Long.valueOf(userId);
                    }
                }
                dObject = SoftwareUtil.getInstance().getUsersOfSw(softwareId, workstationIds, userIds);
                // The result is checked for an AaaContactInfo table rather than for emptiness.
                // When that table is absent, an info message naming the software is shown instead
                // of recipients.
                if (!dObject.containsTable("AaaContactInfo")) {
                    String infoMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.noUserMsg").replaceAll("&#39;", "");
                    // swName is HTML-encoded here because it is appended to a message shown on the
                    // page.
                    ServiceDeskUtil.addInfoMessage(request, infoMsg + XSSEncoder.getInstance().encodeHTML(swName));
                } else {
                    Iterator iterator = dObject.getRows("AaaContactInfo");
                    String toAddress = null;
                    String eMailId = null;
                    // Null or blank e-mail ids are skipped and the rest are joined with ", ". For
                    // example, rows holding A, a blank and B give "A, B". If no row has an
                    // address, toAddress stays null and is still set on the form.
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        eMailId = (String) row.get("EMAILID");
                        if (eMailId != null && !eMailId.trim().equals("")) {
                            if (toAddress == null) {
                                toAddress = eMailId;
                            } else {
                                toAddress = toAddress + ", " + eMailId;
                            }
                        }
                    }
                    uf.setTo(toAddress);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching user mail info.", e);
                String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.fetchUsersProblemMsg").replaceAll("&#39;", "");
                ServiceDeskUtil.addFailureMessage(request, errMsg, true);
            }
        }
        // Reached after a view request that finished or failed inside its try block, and for any
        // action other than send or view.
        return mapping.findForward("mail_sw_user");
    }
}
