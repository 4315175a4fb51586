/*
 * Handles a remote-control request for one workstation: it checks the module licence and the
 * user's permission, then acts on the "action" parameter. It can write an XML list of
 * remote-control credentials straight to the response, save which credential a workstation uses,
 * or look up the credential already linked to the workstation. In the last case it picks a
 * forward: the list view, or the credential-entry view. Results reach the forwarded page only
 * through request attributes and success or failure messages. saveRemoteCredential runs inside a
 * user transaction and replaces the workstation's WsRdsCredentials link with either an existing
 * credential or one it creates.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConnectRemoteHostAction {

    private static Logger logger = Logger.getLogger(ConnectRemoteHostAction.class.getName());

    /**
     * Returns the name of a forward, or null when the credential-list XML has already been written
     * to the response. The licence check comes first, then the permission check. The per-asset
     * scope check can only run after wsId has been parsed.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        // Set before any early return, so the tab name is present on every forward, including the
        // licence and authorisation error pages.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop")) {
            request.setAttribute("license_failed", "true");
            return mapping.findForward("displayLicenseError");
        }
        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AERemoteControl")) {
            return mapping.findForward("AuthError");
        }
        String fwdString = "rcshowlist";
        boolean isCredAvble = true;
        Long wsId = null;
        boolean isChangeCred = false;
        try {
            String action = request.getParameter("action");
            // This branch returns before wsId is read or parsed, so the XML list can be fetched
            // without a workstation id.
            if ((action != null) && ("getCredentialsList".equalsIgnoreCase(action))) {
                setCredentialsList(response);
                return null;
            }
            request.getParameter("saveCredential");
            String wsName = request.getParameter("wsName");
            String wsIdStr = request.getParameter("wsId");
            String rdsIdStr = request.getParameter("rdsId");
            logger.log(Level.INFO, "Workstation Id in Invoker for Remote Control : {0}", wsIdStr);
            request.setAttribute("wsName", wsName);
            request.setAttribute("wsId", wsIdStr);
            request.setAttribute("rdsId", rdsIdStr);
            // A missing or non-numeric wsId throws NumberFormatException here, which the outer
            // catch turns into a failure message. Trace: isCredAvble stays true and isChangeCred
            // false, so the request falls through to the "rcshowlist" forward with no CredentialId
            // attribute.
            wsId = Long.parseLong(wsIdStr);
            //userScope technician scope
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId);
                if (!isUserAllowedToViewAsset) {
                    request.setAttribute("technicianAllowed", "false");
                    return mapping.findForward("AuthError");
                }
            }
            // Save failures are reported as messages, not rethrown, and every save attempt ends on
            // "rcgetCredentials". A DataAccessException whose table name is "credentials" (any
            // case) gets the credential-exists message with flag false. Any other failure gets the
            // generic save-error message with flag true.
            if ((action != null) && ("save".equalsIgnoreCase(action))) {
                try {
                    this.saveRemoteCredential(request);
                    ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.remote.changecred.success"));
                } catch (DataAccessException dae) {
                    logger.log(Level.SEVERE, "Exception during save remote control credential");
                    dae.printStackTrace();
                    String errMsg;
                    if (dae.getTableName() != null && dae.getTableName().equalsIgnoreCase("credentials")) {
                        errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.credentialslibrary.cred.exist");
                        ServiceDeskUtil.addFailureMessage(request, errMsg, false);
                    } else {
                        errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.archive.adminSetup.saveErrorMsg");
                        ServiceDeskUtil.addFailureMessage(request, errMsg, true);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception during save remote control credential");
                    e.printStackTrace();
                    String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.archive.adminSetup.saveErrorMsg");
                    ServiceDeskUtil.addFailureMessage(request, errMsg, true);
                }
                return mapping.findForward("rcgetCredentials");
            }
            // changeCred only sets a flag here; the forward decision further down uses it to send
            // the user to credential entry even when a credential is already linked.
            if ((action != null) && ("changeCred".equalsIgnoreCase(action))) {
                isChangeCred = true;
                request.setAttribute("isChangeCred", "true");
            }
            // get the associated credential for this. If not get it
            Long credId = (Long) DBUtilities.getInstance().getResultObject("WsRdsCredentials", new Criteria(Column.getColumn("WsRdsCredentials", "RESOURCEID"), wsId, QueryConstants.EQUAL), "CREDENTIALID");
            if (credId != null) {
                request.setAttribute("CredentialId", credId);
            } else {
                isCredAvble = false;
            }
        } catch (Exception e) {
            // The exception message is used as the resource-bundle key. A null message or an
            // unknown key falls back to the scan-credentials failure key.
            String errorKey = e.getMessage();
            if(errorKey == null){
                logger.log(Level.SEVERE, "Exception while fetching Logininfo for ws : {0}", wsId);
                errorKey = "sdp.inventory.fetch.scan.credentials.failed";
            }
            String errMsg;
            try {
                errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString(errorKey);
            } catch (MissingResourceException mre) {
                errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.fetch.scan.credentials.failed");
            }
            e.printStackTrace();
            ServiceDeskUtil.addFailureMessage(request, errMsg, true);
        }
        // Forward choice: no linked credential, or action=changeCred, gives "rcgetCredentials"
        // along with the request's actionFor value; otherwise "rcshowlist". For example, wsId 7
        // with a linked credential and no action shows the list.
        request.setAttribute("isCred", isCredAvble);
        if ((!isCredAvble) || isChangeCred) { // get credentials for the device
            logger.log(Level.INFO, "The device is not reachable or the credential is not available for Ws : {0}   Hence fwd to get credential", wsId);
            String actionFor = request.getParameter("actionFor");
            request.setAttribute("actionFor", actionFor);
            fwdString = "rcgetCredentials";
        }
        return mapping.findForward(fwdString);
    }

    /**
     * Writes every credential whose joined Protocols row is named "Remote Control". Because the
     * filter is on the joined table, credentials with no protocol row drop out despite the left
     * join. The body has the form <Credentials><CredentialList><Credential CredentialId=".."
     * CredentialName=".."/>...</CredentialList></Credentials>. With no matching rows it is just
     * <Credentials></Credentials>.
     */
    private void setCredentialsList(HttpServletResponse response) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Credentials"));
        Join crJoinPr = new Join("Credentials", "Protocols",
                new String[]{"PROTOCOLID"},
                new String[]{"PROTOCOLID"},
                Join.LEFT_JOIN);
        sq.addJoin(crJoinPr);
        sq.addSelectColumn(Column.getColumn("Credentials", "CREDENTIALID"));
        sq.addSelectColumn(Column.getColumn("Credentials", "NAME"));
        sq.addSelectColumn(Column.getColumn("Credentials", "PROTOCOLID"));
        sq.addSelectColumn(Column.getColumn("Protocols", "PROTOCOLID"));
        sq.setCriteria(new Criteria(Column.getColumn("Protocols", "PROTOCOLNAME"), "Remote Control", QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);

        StringBuffer credSB = new StringBuffer();
        if (!dObj.isEmpty() && dObj.containsTable("Credentials")) {
            StringBuffer sb = new StringBuffer("<CredentialList>");
            Iterator itr = dObj.getRows("Credentials");
            while (itr.hasNext()) {
                Row nwRow = (Row) itr.next();
                Long nwId = (Long) nwRow.get("CREDENTIALID");
                String nwName = (String) nwRow.get("NAME");
                // Only the name is XML-encoded; the id is a Long, so it cannot contain markup
                // characters.
                sb.append("<Credential " + "CredentialId=\"").append(nwId).append("\" CredentialName=\"").append(XSSEncoder.getInstance().encodeXML(nwName)).append("\"/>");
            }
            sb.append("</CredentialList>");
            credSB.append(sb);
        }
        // Sent as a UTF-8 XML attachment named getCredentialsList.xml; the writer is closed after
        // a single print.
        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=getCredentialsList.xml");
        PrintWriter out = response.getWriter();
        out.print("<Credentials>" + credSB + "</Credentials>");
        out.close();
    }

    /**
     * Opens a user transaction, then deletes every WsRdsCredentials row for the workstation, so
     * the workstation keeps at most the one link written next. With no wsId parameter nothing is
     * deleted or added and commit is not reached. Exceptions are logged with their cause and
     * rethrown to execute's save handler.
     */
    private void saveRemoteCredential(HttpServletRequest request) throws Exception {
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            String wsId = request.getParameter("wsId");
            String credId = request.getParameter("credentialId");

            if (wsId != null) {
                Long wsIdL = Long.parseLong(wsId);
                Criteria wsIdCri = new Criteria(Column.getColumn("WsRdsCredentials", "RESOURCEID"), wsIdL, QueryConstants.EQUAL);
                DeleteUtil.executeDelete("WsRdsCredentials", wsIdCri);
                DataObject wsRdsDO = ResourcesUtil.getInstance().constructDataObject();
                // A credentialId other than "-1" links the workstation to that existing
                // credential. A null or "-1" value builds a new credential from the form fields.
                if (credId != null && !"-1".equals(credId)) {
                    Row wsRdsRow = new Row("WsRdsCredentials");
                    wsRdsRow.set("RESOURCEID", wsIdL);
                    wsRdsRow.set("CREDENTIALID", Long.parseLong(credId));
                    wsRdsDO.addRow(wsRdsRow);
                } else {
                    String credName = request.getParameter("name");
                    String desc = request.getParameter("description");
                    String domainName = request.getParameter("rdsDomainName");
                    String userName = request.getParameter("rdsUserName");
                    String password = request.getParameter("rdsPassword");

                    // Blank or whitespace-only fields become null rather than empty strings; for
                    // example, a name of "  " is stored as null, and "  admin " as "admin".
                    credName = (credName == null || "".equals(credName.trim())) ? null : credName.trim();
                    desc = (desc == null || "".equals(desc.trim())) ? null : desc.trim();
                    domainName = (domainName == null || "".equals(domainName.trim())) ? null : domainName.trim();
                    userName = (userName == null || "".equals(userName.trim())) ? null : userName.trim();
                    password = (password == null || "".equals(password.trim())) ? null : password.trim();
                    Row pwdRow = null;
                    // A PasswordInfo row is added only when a password was sent. The value arrives
                    // RSA-encrypted and is decrypted before it is set.
                    if (password != null) {
                        pwdRow = new Row("PasswordInfo");
                        pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(password));  //the password arrives RSA encrypted and is decrypted before storing
                        wsRdsDO.addRow(pwdRow);
                    }

                    // Uses the same "Remote Control" protocol name that setCredentialsList filters
                    // on, so a new credential shows up in that list.
                    Long rdsProtocolId = (Long) DBUtilities.getInstance().getResultObject("Protocols", new Criteria(Column.getColumn("Protocols", "PROTOCOLNAME"), "Remote Control", QueryConstants.EQUAL), "PROTOCOLID");
                    Row credRow = new Row("Credentials");
                    credRow.set("NAME", credName);
                    credRow.set("DESCRIPTION", desc);
                    credRow.set("USERNAME", userName);
                    credRow.set("PROTOCOLID", rdsProtocolId);
                    // Rows are linked by copying key values between rows before anything is added.
                    // Credentials takes PASSWORDID from the PasswordInfo row, and RdsCredentials
                    // and WsRdsCredentials both take CREDENTIALID from the Credentials row.
                    if (pwdRow != null) {
                        credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
                    }
                    wsRdsDO.addRow(credRow);
                    Row rdsCredrow = new Row("RdsCredentials");
                    rdsCredrow.set("DOMAINNAME", domainName);
                    rdsCredrow.set("CREDENTIALID", credRow.get("CREDENTIALID"));
                    wsRdsDO.addRow(rdsCredrow);
                    Row wsRdsRow = new Row("WsRdsCredentials");
                    wsRdsRow.set("RESOURCEID", wsIdL);
                    wsRdsRow.set("CREDENTIALID", credRow.get("CREDENTIALID"));
                    wsRdsDO.addRow(wsRdsRow);
                }
                // All rows built above go in through a single add before the commit.
                ResourcesUtil.getInstance().add(wsRdsDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while saving the credential during remote control {0}", e.getCause());
            throw e;
        } finally {
            AssetUtil.rollback();
        }
    }
}
