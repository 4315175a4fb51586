/*
 * Serves the software-license pages and AJAX calls of the asset module through one execute method
 * that reads the form's operation and branches to add, edit, update, renew, delete, CSV import,
 * allocation and lookup handlers. Most branches first check a permission through
 * SDAuthorizationUtil and, under restricted access, site or per-resource access, before calling
 * SoftwareUtil, SoftwareLicenseFactory or CommonAssetUtil. AJAX branches write XML or plain text
 * to the response and return null; page branches put attributes on the request and return a named
 * forward. CSV import runs in steps: parseCSVHeader stores the upload and lists its headers,
 * importSoftwareLicenses processes a stored file and writes per-user failure files, and the
 * failedlicenses operations send those files back.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.dto.SoftwareDataTransferObject;
import com.adventnet.servicedesk.software.form.AllocateSWLicenseForm;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.util.CSVReader;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class SoftwareLicenseAction {

    /**
     * Logs at INFO when a failure file cannot be read in full, and at SEVERE for CSV header parse
     * failures and for any exception that reaches the outer handler of execute.
     */
    private Logger logger = Logger.getLogger(SoftwareLicenseAction.class.getName());

    /**
     * Returns null when a branch has already written or redirected the response; otherwise returns
     * the forward named by the local forward value, which starts as newForm. Any exception that
     * reaches the outer catch rolls back the current transaction, logs the failure text held in
     * message, adds it to the request and still returns that forward.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Both the IT helpdesk setting and the Assets module must be on; otherwise the request
        // goes to AuthError before the form is read.
        if (!(MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))) {
            return mapping.findForward("AuthError");
        }
        String forward = "newForm";
        // Failure text used only by the outer catch blocks; it starts as the localized add error.
        String message = ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.asset.software.license.adderror");
        try {

            req.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.software"));
            // Every operation expects a SoftwareLicenseForm; any other form type throws
            // ClassCastException, which the outer catch turns into the failure message and the
            // newForm forward.
            SoftwareLicenseForm f = (SoftwareLicenseForm) form;

            SDAuthorizationUtil sdautil = ServiceDeskUtil.getSDAuthorizationUtil();
            String operation = f.getOperation();
            req.setAttribute("operation", operation);
            // Each branch tests the operation and its permission together, so an operation the
            // user lacks permission for does not stop here but falls through the later tests and
            // ends in the final else, which forwards to AuthError.
            if ("add".equals(operation) && sdautil.isUserPermitted(req, "CreateInventoryWS")) {
                // Under restricted access the target site must be reachable: a site value of -1
                // passes only with the "Resources not in any site" role or an MSP license, any
                // other site needs a tech-site mapping for the current user, and a request with no
                // site parameter needs the role.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    if (req.getParameter("site") != null) {
                        // A non-numeric site value throws NumberFormatException, which the outer
                        // catch reports with the add error text.
                        Long siteId = Long.parseLong(req.getParameter("site"));
                        if (siteId == -1 && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && !ServiceDeskUtil.isMSPLicense()) {
                            return mapping.findForward("AuthError");
                        } else if ((siteId != -1) && !TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId, ServiceDeskUtil.getInstance().getUserId())) {
                            return mapping.findForward("AuthError");
                        }
                    } else if (!ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                        return mapping.findForward("AuthError");
                    }
                }
                String[] tempList = f.getAllocateToWSList();
                // The whole add is refused if the single target workstation, or any workstation in
                // the list, is disposed or expired; the update branch instead drops such entries
                // from the list.
                if (f.getAllocateToWorkstation() != null && f.getAllocateToWorkstation() > 0 && ScanUtil.getInstance().isDisposedORExpired(f.getAllocateToWorkstation())) {
                    return mapping.findForward("AuthError");
                } else if (tempList != null) {
                    for (String element : tempList) {
                        // Each list entry is a comma-separated value whose first field is the
                        // workstation id, so an entry "12,34" is checked as workstation 12.
                        String wsID = element.split(",")[0];
                        if (ScanUtil.getInstance().isDisposedORExpired(Long.parseLong(wsID))) {
                            return mapping.findForward("AuthError");
                        }
                    }
                }
                // When called from the software details page, the softwareId parameter becomes the
                // component id so the new license is attached to that software.
                if (req.getParameter("fromSWDetailsPage") != null) {
                    f.setComponentID(Long.parseLong(req.getParameter("softwareId")));
                }
                Long licenseId = null;
                // Only the standard and upgrade categories create a license; any other category
                // skips the factory calls and licenseId stays null in the redirect URL below.
                if ("standard".equals(f.getLicenseCategory())) {

                    // The downgrade rows are read from the request and set on the form before the
                    // factory call so they are saved together with the new license.
                    Map downgradeSoftwares = getDowngradeSoftwareDetails(req);
                    f.setDowngradeSoftwares(downgradeSoftwares);

                    // The factory returns a SoftwareDataTransferObject whose license id is the
                    // newly created resource, used as the wsId of the details page below.
                    SoftwareDataTransferObject dtObject = (SoftwareDataTransferObject) new SoftwareLicenseFactory().addSoftwareLicense(f);
                    licenseId = dtObject.getLicenseId();
                } else if ("upgrade".equals(f.getLicenseCategory())) {

                    Map downgradeSoftwares = getDowngradeSoftwareDetails(req);
                    f.setDowngradeSoftwares(downgradeSoftwares);

                    SoftwareDataTransferObject dtObject = (SoftwareDataTransferObject) new SoftwareLicenseFactory().addOtherSoftwareLicense(f);
                    licenseId = dtObject.getLicenseId();
                }
                // A caller from the software details page is redirected straight back to the
                // workstation list of that software, and null is returned because the response is
                // already committed.
                if (req.getParameter("fromSWDetailsPage") != null) {
                    res.sendRedirect("/SWWorkstationListView.do?criteria=" + req.getParameter("softwareId"));
                    return null;
                }
                forward = "newForm";
                return new ActionForward("/ViewWSDetails.do?wsId=" + licenseId);
            } else if ("delete".equals(operation) && sdautil.isUserPermitted(req, "DeleteInventoryWS")) {
                Long licenseId = Long.valueOf(req.getParameter("licenseId"));
                // A disposed license is refused before any restricted-access check or deletion.
                if(SoftwareUtil.getInstance().isLicenseDisposed(licenseId)){ 
                    return mapping.findForward("AuthError"); 
                }
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    if (!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId)) {
                    	return mapping.findForward("AuthError");
                    }
                }
                // deleteLicenses takes an array, so the single id is wrapped; the result carries a
                // status code and either a message key or a native error message.
                DataTransferObject resObj = CommonAssetUtil.getInstance().deleteLicenses(new Long[]{licenseId});
                res.setContentType("text/xml");
                res.setCharacterEncoding("UTF-8");
                PrintWriter out = res.getWriter();
                out.println("<data>");
                // A non-null message is treated as a resource bundle key and replaced with its
                // localized text; if the lookup throws, the key itself is written. With no
                // message, the native error message is written instead.
                if (resObj.message != null) {
                    try {
                        resObj.message = ResourcesUtil.getInstance().getResourceBundle(req).getString(resObj.message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    resObj.message = resObj.nativeErrorMessage;
                }
                // The status code and message are written as plain element text inside the data
                // element.
                out.println("<status>" + resObj.statusCode + "</status>");
                out.println("<message>" + resObj.message + "</message>");
                out.println("</data>");
                out.close();
                return null;
            } else if ("failedlicenseslistwitherrors".equals(operation) || "failedlicenseslist".equals(operation)) {
                // The file name joins the operation and the logged-in user id, for example
                // failedlicenseslist_5.csv, relative to the working directory; these are the same
                // names the import branch writes.
                String filePath = operation + "_" + ServiceDeskUtil.getInstance().getLoggedInUserID(req) + ".csv";
                File file = new File(filePath);
                // If the user has never run an import the file is missing and
                // FileNotFoundException goes to the outer catch.
                InputStream is = new FileInputStream(file);

                // Get the size of the file
                byte[] bytes = new byte[(int) file.length()];

                // Read in the bytes
                int offset = 0;
                int numRead = 0;
                // read returns -1 at end of stream, which stops the loop; otherwise offset
                // advances by the bytes read until the buffer is full, for example 4 then 6 bytes
                // for a 10-byte file.
                while (offset < bytes.length
                        && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                    offset += numRead;
                }

                // Ensure all the bytes have been read in
                if (offset < bytes.length) {
                    logger.log(Level.INFO, "File is too large to process");
                    return null;
                }

                // Close the input stream
                is.close();
                // Content length matches the bytes read, and the attachment name is the operation
                // plus .csv, without the user id.
                res.setContentLength(bytes.length);
                res.setHeader("Content-disposition", "attachment; filename=" + operation + ".csv");
                res.setHeader("Pragma", "public");
                res.setHeader("Cache-Control", "max-age=0");
                OutputStream outi = res.getOutputStream();
                outi.write(bytes);
                outi.close();
                // Records the download with the request path, file name, size, user and client IP.
                SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(req), filePath, file.length(), filePath, ServiceDeskUtil.getInstance().getUserId(), "Software : Download Failed License CSV - " + operation, SDPAPIUtil.getClientIP(req), false);
                return null;
            } else if ("importSoftwareLicenses".equals(operation) && sdautil.isUserPermitted(req, "CreateInventoryWS")) {
                // Only POST requests are accepted; any other method goes to AuthError.
                if (!"POST".equals(req.getMethod())) {
                    return mapping.findForward("AuthError");
                }

                // Every request parameter name except operation and csvfile is taken as a selected
                // column and passed to addOrUpdateLicense with each row.
                ArrayList<String> selectedColumns = new ArrayList<String>();
                String column = null;
                for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
                    column = (String) e.nextElement();
                    selectedColumns.add(column);
                }
                // remove(indexOf) throws IndexOutOfBoundsException when either parameter is
                // absent, because indexOf returns -1; the outer catch then reports the failure.
                selectedColumns.remove(selectedColumns.indexOf("operation"));
                selectedColumns.remove(selectedColumns.indexOf("csvfile"));
                String csvfile = req.getParameter("csvfile");

                Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
                // The csvfile value passes through removeDirectoryTraversalChars before it is
                // joined to the path.
                String fileName = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(csvfile);
                // The file is looked up at serverHome/bin/Attachments/<logged-in user
                // id>/csv/<name>.
                String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "bin" + File.separator + "Attachments" + File.separator + loggedUserID.toString() + File.separator + "csv" + File.separator + fileName;
                File file = new File(filePath);
                // A missing file sends the user back to the header page with a file-not-found
                // message instead of processing.
                if (file.exists()) {
                    BufferedWriter failedRecords = null;
                    BufferedWriter failedRecordsWithError = null;
                    try {
                        // Both failure files are created in the working directory with UTF8
                        // encoding and replace any earlier file for the same user; the plain list
                        // gets the header line and raw rows, the other gets numbered error
                        // messages followed by the row.
                        failedRecords = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File("failedlicenseslist_" + loggedUserID + ".csv")), "UTF8"));
                        failedRecordsWithError = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File("failedlicenseslistwitherrors_" + loggedUserID + ".csv")), "UTF8"));
                        CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(filePath)));
                        // The header line for the failure file is rebuilt by joining the header
                        // map keys with commas in the map's iteration order.
                        HashMap data = reader.getCSVHeaders();
                        String row = null;
                        Iterator it = data.keySet().iterator();
                        while (it.hasNext()) {
                            if (row != null) {
                                row += "," + it.next();
                            } else {
                                row = it.next().toString();
                            }
                        }

                        // The header line is written only when the file had at least one header,
                        // and row is reset so the failed-row builder below starts empty.
                        if (row != null) {
                            failedRecords.write(row + "\n");
                            row = null;
                        }
                        int totalRecord = 0;
                        int failedRecord = 0;
                        // Runs until getNextRow throws EOFException; every other exception from a
                        // row is counted as a failed record and the loop continues with the next
                        // row.
                        while (true) {
                            try {
                                data = reader.getNextRow();
                                // The count rises before processing, so a row that fails is
                                // counted in both totalRecord and failedRecord.
                                totalRecord++;
                                new SoftwareUtil().addOrUpdateLicense(data, selectedColumns, req, f);
                            } catch (EOFException eof) {
                                data = null;
                                break;
                            } catch (Exception ex) {
                                failedRecord++;
                                ex.printStackTrace();
                                // The failed row is rebuilt by joining the row map values with
                                // commas in key iteration order; values are written as they are,
                                // without quoting.
                                Iterator it1 = data.keySet().iterator();
                                while (it1.hasNext()) {
                                    if (row != null) {
                                        row += "," + data.get(it1.next());
                                    } else {
                                        row = data.get(it1.next()).toString();
                                    }
                                }
                                if (row != null) {
                                    failedRecords.write(row + "\n");
                                    // Each error entry is numbered by the running failure count,
                                    // for example "3) <message>" on one line and the row on the
                                    // next.
                                    failedRecordsWithError.write(failedRecord + ") " + ex.getMessage() + "\n" + row + "\n");
                                }
                                // row is reset so the next failed record starts a fresh line.
                                row = null;
                            }
                        }
                        // The reader is closed and both writers flushed before the counts are set,
                        // so the download branch finds complete files.
                        reader.close();
                        failedRecords.flush();
						failedRecordsWithError.flush();
                        req.setAttribute("fromIframe", true);
                        // Counts are stored as Long; with 10 rows and 3 failures, toalRecords is
                        // 10, successRecords 7 and failedRecords 3.
                        req.setAttribute("toalRecords", (new Long(totalRecord)));
                        req.setAttribute("successRecords", (new Long(totalRecord - failedRecord)));
                        req.setAttribute("failedRecords", (new Long(failedRecord)));
                        SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(req), csvfile, file.length(), filePath, ServiceDeskUtil.getInstance().getUserId(), "Software : Import License as CSV - Import", SDPAPIUtil.getClientIP(req), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The writers are closed in finally whether or not the import completed.
                        if (failedRecords != null) {
							failedRecords.close();
						}
                        if (failedRecordsWithError != null) {
							failedRecordsWithError.close();
						}
                    }
                    forward = "result";
                } else {
                    req.setAttribute("operation_failed", "File not found error");
                    forward = "parseCSVHeader";

                    // The forwardTo flag is passed back so the header page can keep the caller's
                    // navigation choice.
                    if (req.getParameter("forwardTo") != null) {
                        req.setAttribute("forwardTo", "true");
                    }
                }

            } else if ("importswlicensewizard1".equals(operation) && sdautil.isUserPermitted(req, "CreateInventoryWS")) {
                // These two operations only show a page whose forward name equals the operation.
                forward = operation;
            } else if ("showLicenseTypePage".equals(operation)) {
                forward = operation;
            } else if ("parseCSVHeader".equals(operation) && sdautil.isUserPermitted(req, "CreateInventoryWS")) {
                String fileName = "";
                String filePath = "";

                // The uploaded items arrive as a request attribute; only the first item is used.
                // Without this attribute fileName and filePath stay empty and the open below
                // fails, which sets the parse-failure message.
                if (req.getAttribute("MULTIPART_FORM_REQUEST") != null) {
                    ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) req.getAttribute("MULTIPART_FORM_REQUEST");
                    UploadedFileItem uploadedFileItem = fileList.get(0);
                    // An upload error code is turned into its message and the user is sent
                    // straight back to the same page.
                    if (uploadedFileItem.getException() != null) {
                        String str = AttachmentAPIUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
                        req.setAttribute("operation_failed", str);
                        return mapping.findForward(operation);
                    }
                    fileName = uploadedFileItem.getFileName();
                    // Target folder is ./Attachments/<userID from the session>/csv/, relative to
                    // the working directory.
                    filePath = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append(Long.valueOf(req.getSession().getAttribute("userID").toString())).append(File.separator).append("csv").append(File.separator).toString();
                    File directory = new File(filePath);
                    // mkdirs creates any missing folders; its return value is not checked, so a
                    // failure shows up later when the copy throws.
                    directory.mkdirs();
                    // checkAndUpdateFileName may change the name based on files already in the
                    // folder; the returned name is the one stored and handed back as csvfile for
                    // the import step.
                    fileName = AttachmentAPIUtil.getInstance().checkAndUpdateFileName(filePath, fileName);
                    try {
                        // A copy failure sets the localized not-moved message and returns to the
                        // same page without parsing.
                        FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(filePath, fileName));
                        SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(req), fileName, uploadedFileItem.getFileSize(), filePath, ServiceDeskUtil.getInstance().getUserId(), "Software : Import License as CSV - Parse Header", SDPAPIUtil.getClientIP(req), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        req.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.common.file.notmoved"));
                        return mapping.findForward(operation);
                    }
                    req.setAttribute("csvfile", fileName);
                }

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(new File(filePath, fileName));
                    CSVReader reader = new CSVReader(new InputStreamReader(fis));
                    ArrayList headers = new ArrayList();
                    // Header names are taken from the key set of the header map, so their order is
                    // the map's iteration order.
                    Iterator it = reader.getCSVHeaders().keySet().iterator();
                    while (it.hasNext()) {
                        headers.add((String) it.next());
                    }
                    req.setAttribute("headers", headers);
                    req.setAttribute("fromIframe", true);
                    // An empty header list is reported as an empty file while headers is still set
                    // on the request.
                    if (headers == null || headers.size() == 0) {
                        req.setAttribute("operation_failed", "No header information available seems to be empty file!!!");
                    }
                    reader.close();
                } catch (Exception e) {
                    String str = ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.inventory.importAssetAction.parseFailure");
                    logger.log(Level.SEVERE, str, e);
                    req.setAttribute("operation_failed", str);
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
                if (req.getParameter("forwardTo") != null) {
                    req.setAttribute("forwardTo", "true");
                }
                forward = operation;
            } else if ("fetch_downgrade_licenses".equals(operation)) {

                Boolean licenseAssigned = true;
                Long licenseid = null;

                // Without a licenseId parameter, null is passed to the lookup and checks below.
                if (req.getParameter("licenseId") != null) {
                    licenseid = Long.valueOf(req.getParameter("licenseId"));
                }

                // The DataObject is fetched before the disposed and access checks, but nothing is
                // written to the response until both have passed.
                DataObject dObj = new SoftwareUtil().getDowngradeLicenseDetails(licenseid);

                if(SoftwareUtil.getInstance().isLicenseDisposed(licenseid)){ 
                    return mapping.findForward("AuthError"); 
                }
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    if (!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseid)) {
                    	return mapping.findForward("AuthError");
                    }
                }

                res.setContentType("text/xml");
                res.setCharacterEncoding("UTF-8");
                PrintWriter out = res.getWriter();
                out.println("<data>");
                // With no SoftwareLicenses rows the response is just an empty data element.
                if (dObj.containsTable("SoftwareLicenses")) {
                    Row row = null;
                    Long licenseId = null;
                    Long softwareId = null;
                    Long componentId = null;
                    String licenseKey = null;
                    Boolean isAllocated = null;
                    Iterator it = dObj.getRows("SoftwareLicenses");
                    while (it.hasNext()) {
                        row = (Row) it.next();
                        licenseId = (Long) row.get("RESOURCEID");
                        licenseKey = (String) row.get("LICENSEKEY");
                        // A missing license key is shown as "-".
                        licenseKey = licenseKey == null ? "-" : licenseKey;
                        // ALLOCATED is read through toString so any numeric column type works; a
                        // value above zero gives true, for example 2 gives true and 0 gives false.
                        isAllocated = (Long.valueOf(row.get("ALLOCATED").toString())>0?Boolean.TRUE:Boolean.FALSE);
                        // The software id is found in two lookups inside the same DataObject: the
                        // Resources row of the license gives COMPONENTID, and the
                        // ComponentDefinitionSoftware row with that component gives SOFTWAREID, so
                        // the DataObject must carry matching rows for every license.
                        componentId = (Long) dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseId, QueryConstants.EQUAL)).get("COMPONENTID");
                        softwareId = (Long) dObj.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), componentId, QueryConstants.EQUAL)).get("SOFTWAREID");
                        // Only the license key is XML-encoded; the ids and the allocation flag are
                        // written as their string forms.
                        out.println("<downgrade licenseid='" + licenseId + "' softwareid='" + softwareId + "' licensekey='"+XSSEncoder.getInstance().encodeXML(licenseKey)+"' isallocated='"+isAllocated+"'/>");
                    }
                }
                out.println("</data>");
                out.close();
                return null;
            } else if ("addlicenseoption".equals(operation) && sdautil.isUserPermitted(req, "CreateInventoryWS")) {
                new Long(req.getParameter("swmanufacturer"));
                // A missing or non-numeric licenseType throws NumberFormatException before the
                // response is opened, and the outer catch handles it.
                Long licenseType = new Long(req.getParameter("licenseType"));
                String licenseOption = req.getParameter("optionName");
                res.setContentType("text/xml");
                res.setCharacterEncoding("UTF-8");
                PrintWriter out = res.getWriter();
                out.println("<data>");

                // Answers status 200 with the new option id and name on success; any exception
                // from the add is answered with status 404 and the already-added error text.
                try {
                    long licenseOptionId = new SoftwareUtil().addSoftwareLicenseOption(licenseOption, licenseType);

                    out.println("<status>200</status>");
                    out.println("<licenseOptionId>" + licenseOptionId + "</licenseOptionId>");
                    out.println("<licenseOption>" + XSSEncoder.getInstance().encodeXML(licenseOption) + "</licenseOption>");
                } catch (Exception e) {

                    e.printStackTrace();
                    out.println("<status>404</status>");
                    out.println("<error>License option '" + XSSEncoder.getInstance().encodeXML(licenseOption) + "' is already added.</error>");
                }
                out.println("</data>");
                out.close();
                return null;
            } else if ("removeCAL".equals(operation) && sdautil.isUserPermitted(req, "ModifyInventoryWS")) {
                String status = "success";
                try {
                    // All calId values are passed together in one deleteCAL call.
                    String[] selectedCALIds = req.getParameterValues("calId");
                    new SoftwareUtil().deleteCAL(selectedCALIds);
                } catch (Exception e) {
                    e.printStackTrace();
                    status = ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.cal.unable.delete.message") + " : " + e.getMessage();
                }
                res.setContentType("text/xml");
                res.setCharacterEncoding("UTF-8");
                PrintWriter out = res.getWriter();
                out.print(status);
                out.close();
                return null;
            } else if ("checkForDuplicateLicenseKey".equals(operation) && sdautil.isUserPermitted(req, "ViewInventoryWS")) {
                String licenseKey = req.getParameter("licenseKey");
                Boolean isAvailable = Boolean.FALSE;
                if (licenseKey != null && !licenseKey.trim().equals("")) {
                    Long licenseId = new SoftwareUtil().isLicenseAlreadyAdded(licenseKey);
                    if (licenseId != null) {
                        isAvailable = Boolean.TRUE;
                    }
                }
                res.setContentType("text/xml");
                res.setCharacterEncoding("UTF-8");
                PrintWriter out = res.getWriter();
                out.print(isAvailable);
                out.close();
                return null;
            } else if ("renew".equals(operation) && sdautil.isUserPermitted(req, "ModifyInventoryWS")) {
                Long licenseId = f.getLicenseID();
                req.setAttribute("notFromSWDetailsPage", "yes");
                req.setAttribute("licenseId", licenseId);
                req.setAttribute("swmanufacturers", new SoftwareRepository().getSoftwareManufacturerList().getRows("SoftwareManufacturer"));

                if (licenseId != null) {
                    // getLicenseInformation returns a Hashtable whose keys, such as
                    // softwareManufacturerId and LicenseTypeID, drive the lookups below.
                    Hashtable licenseHt = SoftwareUtil.getInstance().getLicenseInformation(licenseId, true);
                    new SoftwareUtil().setSWLicenseDetails(licenseHt, f);
                    req.setAttribute("licenseCategory", licenseHt.get("licenseCategory"));
                    // Software list, license types and options are all loaded for the license's
                    // own manufacturer and type so the page can show its current choices.
                    req.setAttribute("componentArrayList", new SoftwareUtil().getAllManagedSoftwares((Long) licenseHt.get("softwareManufacturerId")));
                    DataObject licenseTypes = new SoftwareUtil().getSoftwareLicenseType((Long) licenseHt.get("softwareManufacturerId"));
                    req.setAttribute("licenseTypes", licenseTypes.getRows("SoftwareLicenseTypes"));
                    DataObject licenseOptions = new SoftwareUtil().getSoftwareLicenseOptions((Long) licenseHt.get("LicenseTypeID"));
                    if (licenseOptions.containsTable("SoftwareLicenseOptions")) {
                        req.setAttribute("licenseOptions", licenseOptions.getRows("SoftwareLicenseOptions"));
                    }
                }
            } else if ("edit".equals(operation) && sdautil.isUserPermitted(req, "ModifyInventoryWS")) {

                Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
                Long licenseId = f.getLicenseID();

                // A disposed license is refused before anything is loaded.
                if(SoftwareUtil.getInstance().isLicenseDisposed(licenseId)){
                    return mapping.findForward("AuthError");
                }

                SoftwareUtil sutil = new SoftwareUtil();
                Map userSites = null;
                // Restricted users see only their own sites; other users see all active sites.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    userSites = ServiceDeskUtil.getInstance().getUserSites(loggedUserID);
                } else {
                    userSites = ServiceDeskUtil.getInstance().getAllActiveSites();
                }
                req.setAttribute("organizationName", CommonAssetUtil.getInstance().getOrganizationName());
                req.setAttribute("notFromSWDetailsPage", "yes");
                req.setAttribute("licenseId", licenseId);
                req.setAttribute("usersites", userSites);
                req.setAttribute("userdepts", AssetUtil.getInstance().getSiteDeptList(loggedUserID));
                req.setAttribute("additionalfields", CommonAssetUtil.getInstance().getAdditionalFields("SoftwareLicense_Fields"));
                req.setAttribute("udfpickvalues", sutil.getAdditionalFieldPickValues("SoftwareLicense_Fields"));

                DataObject swManufacturer = new SoftwareRepository().getSoftwareManufacturerList();
                req.setAttribute("swmanufacturers", swManufacturer.getRows("SoftwareManufacturer"));
                Hashtable licenseHt = null;
                // License-specific attributes are set only when the form carries a license id.
                if (licenseId != null) {
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        if (!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId)) {
                        	return mapping.findForward("AuthError");
                        }
                    }
                    licenseHt = SoftwareUtil.getInstance().getLicenseInformation(licenseId, true);

                    // The vendor list is the active vendors plus the license's current vendor when
                    // that vendor is no longer active, so the page can still show it; for example
                    // a license with inactive vendor 7 adds 7 with its name.
                    Long vendorID = (Long) licenseHt.get("VendorId");
                    HashMap<Long, String> vendorMap = VendorUtil.getInstance().getActiveVendors(null);
                    if (vendorID != null && !vendorMap.containsKey(vendorID)) {
                        vendorMap.put(vendorID, VendorUtil.getInstance().getVendorName(vendorID));
                    }
                    req.setAttribute("vendorList", vendorMap);

                    // The license's department name and deletedDeptId are passed through so the
                    // page can show a department that no longer exists.
                    req.setAttribute("deletedDeptName", licenseHt.get("department"));
                    req.setAttribute("deletedDeptId", licenseHt.get("deletedDeptId"));

                    DataObject LicenseTypes = sutil.getSoftwareLicenseType((Long) licenseHt.get("softwareManufacturerId"));
                    req.setAttribute("licenseTypes", LicenseTypes.getRows("SoftwareLicenseTypes"));
                    DataObject licenseOptions = sutil.getSoftwareLicenseOptions((Long) licenseHt.get("LicenseTypeID"));
                    if (licenseOptions.containsTable("SoftwareLicenseOptions")) {
                        req.setAttribute("licenseOptions", licenseOptions.getRows("SoftwareLicenseOptions"));
                    }
                    req.setAttribute("installedIn", licenseHt.get("InstalledIn"));
                    // For a node-locked license, installedWS lists workstations where the software
                    // is installed at the license site, merged with those of the upgradedFromId
                    // software when that query returned Resources rows.
                    if ((Boolean) licenseHt.get("ISNODELOCKED")) {
                        DataObject installedWS = sutil.getInstalledWorkstations((Long) licenseHt.get("SoftwareId"), (Long) licenseHt.get("site"));
                        if (licenseHt.get("upgradedFromId") != null) {
                            DataObject tmpDO = sutil.getInstalledWorkstations((Long) licenseHt.get("upgradedFromId"), (Long) licenseHt.get("site"));
                            if (tmpDO.containsTable("Resources")) {
                                installedWS.merge(tmpDO);
                            }
                        }
                        req.setAttribute("installedWS", installedWS);
                        // isNodeLockedAllocated is set to the used count only when it is above
                        // zero.
                        Long allocatedCount = CommonAssetUtil.getInstance().getUsedLicenseCount(licenseId);
                        if (allocatedCount > 0) {
                            req.setAttribute("isNodeLockedAllocated", allocatedCount);
                        }
                    }
                    // For a CAL license, installedWS is replaced by the installations of the
                    // license's own software only, even if the node-locked block above set it.
                    if ("CAL".equals((String) licenseHt.get("TRACKBY"))) {
                        req.setAttribute("installedWS", sutil.getInstalledWorkstations((Long) licenseHt.get("SoftwareId"), (Long) licenseHt.get("site")));
                    }
                    req.setAttribute("licenseCategory", licenseHt.get("licenseCategory"));
                    req.setAttribute("componentArrayList", new SoftwareUtil().getAllManagedSoftwares((Long) licenseHt.get("softwareManufacturerId")));

                    // downgraded software details
                    if ("downgrade".equals((String) licenseHt.get("licenseCategory"))) {
                        // baseLicenseId is read through toString so it converts whatever type the
                        // Hashtable holds.
                        Long baseLicenseId = Long.valueOf(licenseHt.get("baseLicenseId").toString());
                        f.setAlreadyPurchasedLicense(baseLicenseId);
                        f.setAlreadyPurchasedLicenseKey(getLicenseKey(baseLicenseId));
                    } else {
                        Map downgradedSoftwareDetails = (Map) licenseHt.get("downgradedSoftwareDetails");
                        req.setAttribute("downgradedSoftwareDetails", downgradedSoftwareDetails);
                    }
                    // Copies the loaded license values onto the form for display.
                    sutil.setSWLicenseDetails(licenseHt, f);

                    if (licenseHt.get("agreementNumber") != null) {
                        req.setAttribute("agreementNumber", licenseHt.get("agreementNumber"));
                    }
                }

                // TRACKBY picks how usage is shown: CAL shows CAL allocation and allocated users
                // and assets, User lists active users of the form's site with licenseUsageStatus
                // false and puts allocated users on the form, and any other value uses the
                // user-device allocation check.
                if ("CAL".equals((String) licenseHt.get("TRACKBY"))) {
                    req.setAttribute("licenseUsageStatus", sutil.isCALAllocated(licenseId));		//checking if CAL license is already allocated or not 
                    req.setAttribute("allocatedWS", sutil.getAllocatedUserAndAsset(licenseId));		//get allocated list of workstation with concurrent client access
                } else if ("User".equals((String) licenseHt.get("TRACKBY"))) {
                    req.setAttribute("allusers", ServiceDeskUtil.getInstance().getAllActiveUser(f.getSite()));
                    req.setAttribute("licenseUsageStatus", Boolean.FALSE);
                    f.setAllUserList(new SoftwareUtil().getLicenseAllocatedUsers(f.getLicenseID()));
                } else {
                    req.setAttribute("licenseUsageStatus", CommonAssetUtil.getInstance().isUDLicenseAllocated(licenseId));		//checking if the license is already allocated or not
                }
                forward = "newForm";
                message = ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.asset.software.license.editerror");
            } else if ("removeAllocatedLicence".equals(operation) && sdautil.isUserPermitted(req, "ModifyInventoryWS")) {
                Long[] installationIds = f.getInstallationIds();
                // When a software id is given, the form's ids are treated as workstation ids and
                // turned into the installation ids of that software; for workstations 11 and 12
                // and software 5, the SoftwareInfo rows with WORKSTATIONID in (11, 12) and
                // SOFTWAREID 5 are used.
                if (f.getSoftwareID() != null) {
                    installationIds = getInstallationIds(f.getSoftwareID(), installationIds);
                }
                // Any installation on a disposed or expired workstation refuses the whole removal.
                if (installationIds != null) {
                    for (Long installationId : installationIds) {
                        Long wsId = SoftwareUtil.getInstance().getWsIdForSWInstallation(installationId);
                        if (ScanUtil.getInstance().isDisposedORExpired(wsId)) {
                            return mapping.findForward("AuthError");
                        }
                    }
                }
                // Under restricted access the user must be allowed on the workstation of every
                // installation.
                if (installationIds != null && installationIds.length != 0 && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    for (Long installationId : installationIds) {
                        Long wsId = SoftwareUtil.getInstance().getWsIdForSWInstallation(installationId);
                        if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId)){
                            return mapping.findForward("AuthError");
                       }
                    }
                }
                // handleRemoveLicense returns the status text; a null result is written as
                // "failure".
                String status = new SoftwareUtil().handleRemoveLicense(installationIds, req);
                status = status == null ? "failure" : status;
                res.setContentType("text/plain");
                res.setCharacterEncoding("UTF-8");
                PrintWriter out = res.getWriter();
                out.print(status);
                out.close();
                return null;
            }
            else if ("autoAllocateLicense".equals(operation) && sdautil.isUserPermitted(req, "ModifyInventoryWS")) {
                res.setContentType("text/plain");
                res.setCharacterEncoding("UTF-8");
                PrintWriter out = res.getWriter();
                SDResourceBundle bnd = new SDResourceBundle(req);

                Long siteId = Long.valueOf(req.getParameter("selectedSiteId"));
                // A site value of -2 under restricted access needs the "Resources not in any site"
                // role and then also goes through the mapping check below; only -1 skips the
                // tech-site mapping check.
                if (siteId == -2 && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                    out.print(bnd.getString("sdp.common.noprivilege"));
                    out.close();
                    return null;
                }
                if (siteId != -1 && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    if (!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId, ServiceDeskUtil.getInstance().getUserId())) {
                        out.print(bnd.getString("sdp.common.noprivilege"));
                        out.close();
                        return null;
                    }
                }
                Long softwareId = Long.valueOf(req.getParameter("softwareId"));
                // Only site, software and allocateOption are set, so the factory picks the
                // licenses and workstations itself.
                AllocateSWLicenseForm formObj = new AllocateSWLicenseForm();
                formObj.setSiteId(siteId);
                formObj.setSoftwareId(softwareId);
                formObj.setAllocateOption(req.getParameter("allocateOption"));
                DataTransferObject dtObject = new SoftwareLicenseFactory().handleAutoAssignLicense(formObj);
                String status = dtObject.message;
                // On ALLOCATION_SUCCESS the DTO message is written as is; otherwise the status
                // code is mapped to a bundle key and localized, and a code with no key ends as
                // "failure".
                if (dtObject.statusCode != SoftwareConstants.ALLOCATION_SUCCESS) {
                    status =  SoftwareConstants.getInstance().getStatusMessage(dtObject.statusCode);
                    if(status!=null)
                        status = ResourcesUtil.getInstance().getResourceBundle(req).getString(status);
                }
                status = status == null ? "failure" : status;
                out.print(status);
                out.close();
                return null;
            } else if ("allocateLicense".equals(operation) && sdautil.isUserPermitted(req, "ModifyInventoryWS")) {
                String status;
                try {
                    Long siteId = Long.valueOf(req.getParameter("selectedSiteId"));
                    if (siteId == -2 && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                        return mapping.findForward("AuthError");
                    }
                    if (siteId != -1 && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        if (!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId, ServiceDeskUtil.getInstance().getUserId())) {
                            return mapping.findForward("AuthError");
                        }
                    }
                    // Each wsId must pass the per-workstation access check under restricted
                    // access; a disposed or expired workstation throws with localized unauthorised
                    // text, which the catch below writes as "failure : <text>".
                    String[] selectedWSList = req.getParameterValues("wsId");
                    Long[] wsIds = new Long[selectedWSList.length];
                    Boolean isSiteRestrictedUser = ServiceDeskUtil.getInstance().isRestrictedAccess();
                    int i = 0;
                    for (String wsId : selectedWSList) {
                        if (isSiteRestrictedUser) {
                            if (!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(wsId))) {
                                return mapping.findForward("AuthError");
                            }
                        }
                        if(ScanUtil.getInstance().isDisposedORExpired(Long.valueOf(wsId))){
                            throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("api.validation.unauthorised"));
                        }
                        wsIds[i++] = Long.valueOf(wsId);
                    }
                    Long swId = Long.valueOf(req.getParameter("softwareId"));
                    // The license id comes from the form, and from the licenseId parameter only
                    // when the form has none.
                    Long licenseId = f.getLicenseID();
                    if (licenseId == null && req.getParameter("licenseId") != null) {
                        licenseId = Long.valueOf(req.getParameter("licenseId"));
                    }
                    // A disposed or expired license is refused.
                    if(SoftwareUtil.getInstance().isLicenseDisposed(licenseId) || SoftwareUtil.getInstance().isLicenseExpired(licenseId)){
                        return mapping.findForward("AuthError");
                    }
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        if (!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId)) {
                        	return mapping.findForward("AuthError");
                        }
                    }
                    AllocateSWLicenseForm formObj = new AllocateSWLicenseForm();
                    formObj.setWsId(wsIds);
                    formObj.setLicenseId(licenseId);
                    formObj.setSiteId(siteId);
                    formObj.setSoftwareId(swId);
                    // Unlike autoAllocateLicense, the workstations and license are given
                    // explicitly, and the option is always "available".
                    formObj.setAllocateOption("available");
                    DataTransferObject dtObject = new SoftwareLicenseFactory().handleAutoAssignLicense(formObj);
                    status = dtObject.message;
                    if (dtObject.statusCode != SoftwareConstants.ALLOCATION_SUCCESS) {
                        status =  SoftwareConstants.getInstance().getStatusMessage(dtObject.statusCode);
                        if(status!=null)
                            status = ResourcesUtil.getInstance().getResourceBundle(req).getString(status);
                    }
                    status = status == null ? "failure" : status;
                    res.setContentType("text/plain");
                    res.setCharacterEncoding("UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception in this branch becomes "failure : " followed by its message.
                    status = "failure : " + e.getMessage();
                }
                PrintWriter out = res.getWriter();
                out.print(status);
                out.close();
                return null;
            } else if ("allocateCAL".equals(operation) && sdautil.isUserPermitted(req, "ModifyInventoryWS")) {
                String status = "success";
                try {
                    ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
                    String[] wsList = f.getAllocateToWSList();
                    // Unless the license option name is "Per Seat - User" (case-insensitive),
                    // disposed or expired workstations are dropped from the list rather than
                    // refusing the request.
                    if (wsList != null && !new SoftwareUtil().getLicenseOptionName(f.getLicenseOption()).equalsIgnoreCase("Per Seat - User")) {
                        List<String> workstationList = new ArrayList<String>(Arrays.asList(wsList));
                        Iterator<String> it = workstationList.iterator();
                        while (it.hasNext()) {
                            String element = it.next();
                            // As in the add branch, the first comma field of each entry is the
                            // workstation id.
                            String wsId = element.split(",")[0];
                            if (ScanUtil.getInstance().isDisposedORExpired(Long.parseLong(wsId))) {
                                it.remove();
                            }
                        }
                        wsList = workstationList.toArray(new String[0]);
                    }
                    Long licenseId = Long.valueOf(req.getParameter("licenseId"));
                    // A disposed or expired license is refused before the access checks.
                    if(SoftwareUtil.getInstance().isLicenseDisposed(licenseId) || SoftwareUtil.getInstance().isLicenseExpired(licenseId)) {
                        return mapping.findForward("AuthError");
                    }
                    // Under restricted access the user must be allowed on the license and on every
                    // remaining workstation entry.
                    if (sdutil.isRestrictedAccess()) {
                        Long userId = sdutil.getUserId();
                        if (!AssetUtil.getInstance().isUserAllowed(userId, new Long(req.getParameter("licenseId")))) {
                        	return mapping.findForward("AuthError");
                        }
                        if (wsList != null) {
                            for (String ws : wsList) {
                                if (!AssetUtil.getInstance().isUserAllowed(userId, Long.parseLong(ws))) {
                                	return mapping.findForward("AuthError");
                                }
                            }
                        }
                    }
                    // License, software, availableCAL and licenseOption come from request
                    // parameters, each parsed as Long; a missing or non-numeric one throws into
                    // the catch below and becomes the error status.
                    new SoftwareUtil().allocateCAL(
                            new Long(req.getParameter("licenseId")),
                            new Long(req.getParameter("softwareId")),
                            new Long(req.getParameter("availableCAL")),
                            wsList,
                            new Long(req.getParameter("licenseOption")));
                } catch (Exception e) {
                    e.printStackTrace();
                    status = ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.asset.software.license.calallocerror") + " : " + e.getMessage();
                }
                res.setContentType("text/plain");
                res.setCharacterEncoding("UTF-8");
                PrintWriter out = res.getWriter();
                out.print(status);
                out.close();
                return null;
            } else if ("createrenew".equals(operation) && sdautil.isUserPermitted(req, "ModifyInventoryWS")) {

                Long licenseId = f.getLicenseID();
                SoftwareDataTransferObject dtObject = (SoftwareDataTransferObject) new SoftwareLicenseFactory().renewLicense(f);
                if (dtObject.statusCode == SoftwareConstants.SUCCESS) {
                    ActionForward af = mapping.findForward("showLicenseDetails");
                    forward = af.getPath() + "?wsId=" + dtObject.getLicenseId();
                    return new ActionForward(forward);
                }
            } else if ("update".equals(operation) && sdautil.isUserPermitted(req, "ModifyInventoryWS")) {

                Long licenseId = f.getLicenseID();
                // A disposed license or one the restricted user may not access is refused before
                // any change.
                if(SoftwareUtil.getInstance().isLicenseDisposed(licenseId)) {
                    return mapping.findForward("AuthError");
                }
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    if (!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId)) {
                    	return mapping.findForward("AuthError");
                    }
                }
                // The site check runs only under restricted access and when a site parameter is
                // sent; the rules for -1 match the add branch.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess() && req.getParameter("site") != null) {
                    Long siteId = Long.parseLong(req.getParameter("site"));
                    if (siteId == -1 && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && !ServiceDeskUtil.isMSPLicense()) {
                        return mapping.findForward("AuthError");
                    } else if ((siteId != -1) && !TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)) {
                        return mapping.findForward("AuthError");
                    }
                }
                String tempList[] = f.getAllocateToWSList();
                // The single target workstation being disposed or expired refuses the update,
                // while such entries in the list are dropped and the reduced list is written back
                // to the form.
                if (f.getAllocateToWorkstation() != null && f.getAllocateToWorkstation() > 0 && ScanUtil.getInstance().isDisposedORExpired(f.getAllocateToWorkstation())) {
                    return mapping.findForward("AuthError");
                } else if (tempList != null) {
                    List<String> wsList = new ArrayList<String>(Arrays.asList(tempList));
                    Iterator<String> it = wsList.iterator();
                    while (it.hasNext()) {
                        String element = it.next();
                        String wsId = element.split(",")[0];
                        if (ScanUtil.getInstance().isDisposedORExpired(Long.parseLong(wsId))) {
                            it.remove();
                        }
                    }
                    tempList = wsList.toArray(new String[0]);
                    f.setAllocateToWSList(tempList);
                }
                // The stored license row gives the previous type; with no row, -1 is used for the
                // type lookup.
                Long licenseType = f.getLicenseType();
                Long prevLicenseType = null;
                Criteria swLicenseCr = new Criteria(new Column("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL);
                DataObject SWDobj = DataAccessUtil.getInstance().get("SoftwareLicenses", swLicenseCr);
                if (SWDobj.containsTable("SoftwareLicenses")) {
                    Row swliceRow = SWDobj.getFirstRow("SoftwareLicenses");
                    prevLicenseType = (Long) swliceRow.get("LICENSETYPEID");
                }
                long previousLicenseType = (prevLicenseType == null ? -1L : prevLicenseType.longValue());
                // trackBy and the node-locked flag below describe the previous license type, so
                // deallocation follows the old tracking rules.
                DataObject swLicTypeDetails = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(previousLicenseType);
                String trackBy = null;
                if (swLicTypeDetails.containsTable("SoftwareComplianceTracking")) {
                    trackBy = (String) swLicTypeDetails.getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
                }
                // The SoftwareLicenseTypes row is read without a containsTable check, so the type
                // lookup must return one.
                Row swlicensetyperow = swLicTypeDetails.getFirstRow("SoftwareLicenseTypes");
                String licenseTypeName = (String) swlicensetyperow.get("LICENSETYPE");
                try {
                    // The transaction covers deallocation, downgrade handling and the update so
                    // they commit together; on any failure it is rolled back and the exception
                    // rethrown to the outer handler, which logs it and sets the failure message.
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    // Changing the type clears allocations first: every tracking mode runs
                    // deAllocateLicenses, CAL adds CAL deallocation, User adds user deallocation,
                    // and a node-locked previous type adds node-locked deallocation. For a CAL
                    // type changed to another type, both the general and CAL deallocations run.
                    if (previousLicenseType != licenseType.longValue()) {
                        if (!"CAL".equals(trackBy)) {
                            new SoftwareLicenseFactory().deAllocateLicenses(licenseId);
                        } else if ("CAL".equals(trackBy)) {
                            new SoftwareLicenseFactory().deAllocateLicenses(licenseId);
                            new SoftwareUtil().deAllocateCALLicenses(licenseId);
                        }
                        if ("User".equals(trackBy)) {
                            new SoftwareUtil().deAllocateUserLicenses(licenseId);
                        }
                        if (swlicensetyperow.get("ISNODELOCKED") != null && (Boolean) swlicensetyperow.get("ISNODELOCKED")) {
                            new SoftwareUtil().deAllocateNodeLockedLicenses(licenseId);
                        }
                    }
                    // for downgrade licenses
                    Map downgradeSoftwares = getDowngradeSoftwareDetails(req, Boolean.valueOf(true));
                    f.setDowngradeSoftwares(downgradeSoftwares);

                    new SoftwareUtil().updateLicenseDetails(f);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                } catch (Exception exp) {
                    exp.printStackTrace();
                    ServiceDeskUtil.rollback("Exception while updating software license.");
                    throw exp;
                }
                // On success the forward is the showLicenseDetails path with ?wsId= and the
                // updated license id.
                ActionForward af = mapping.findForward("showLicenseDetails");
                forward = af.getPath() + "?wsId=" + licenseId;
                return new ActionForward(forward);
            } else if ("new".equals(operation) && sdautil.isUserPermitted(req, "CreateInventoryWS")) {
                req.setAttribute("leftPanelView", "New License");
                SoftwareUtil sutil = new SoftwareUtil();
                HashMap swproducts = null;
                Long softwareId = f.getSoftwareID();
                Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
                Map userSites = null;
                // Site list follows the same restricted or all-active rule as the edit branch.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    userSites = ServiceDeskUtil.getInstance().getUserSites(loggedUserID);
                } else {
                    userSites = ServiceDeskUtil.getInstance().getAllActiveSites();
                }
                req.setAttribute("notFromSWDetailsPage", "yes");
                req.setAttribute("organizationName", CommonAssetUtil.getInstance().getOrganizationName());
                req.setAttribute("usersites", userSites);
                req.setAttribute("vendorList", VendorUtil.getInstance().getActiveVendors(null));

                DataObject swManufacturer = new SoftwareRepository().getSoftwareManufacturerList();
                Long swMfgId = null;
                // The manufacturer comes from the chosen software; without one, manufacturer id 1
                // is used.
                if (softwareId != null) {
                    swMfgId = new SoftwareUtil().getSoftwareManufacturer(softwareId);
                } else {
                    swMfgId = 1L;
                }
                req.setAttribute("swManufacturer", swMfgId);
                DataObject licenseTypes = sutil.getSoftwareLicenseType(swMfgId);

                req.setAttribute("licenseTypes", licenseTypes.getRows("SoftwareLicenseTypes"));
                req.setAttribute("swmanufacturers", swManufacturer.getRows("SoftwareManufacturer"));
                // The default type is the row named "Individual" when present, otherwise the first
                // type row; its tracking, installation, perpetual, free, company-wide, node-locked
                // and access values are copied onto the form.
                Row swLicenseTypeRow = licenseTypes.getRow("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE"), "Individual", QueryConstants.EQUAL));
                if (swLicenseTypeRow == null) {
                    swLicenseTypeRow = licenseTypes.getFirstRow("SoftwareLicenseTypes");
                }
                f.setTrackby(sutil.getComplianceTrack((Long) swLicenseTypeRow.get("TRACKBYID")));
                if (swLicenseTypeRow.get("INSTALLATIONTYPEID") != null) {
                    f.setInstallationType(sutil.getInstallationType((Long) swLicenseTypeRow.get("INSTALLATIONTYPEID")));
                }
                f.setIsperpetual((Boolean) swLicenseTypeRow.get("ISPERPETUAL"));
                f.setIsfreelicense((Boolean) swLicenseTypeRow.get("ISFREELICENSE"));
                f.setIsfreesupport((Boolean) swLicenseTypeRow.get("ISFREESUPPORT"));
                f.setIscompanylicense((Boolean) swLicenseTypeRow.get("ISCOMPANYWIDE"));
                f.setIsnodelockedlicense((Boolean) swLicenseTypeRow.get("ISNODELOCKED"));
                f.setUserAccessType((Long) swLicenseTypeRow.get("USERACCESSTYPEID"));
                f.setLicenseTypeName((String) swLicenseTypeRow.get("LICENSETYPE"));
                f.setLicenseType((Long) swLicenseTypeRow.get("LICENSETYPEID"));
                DataObject licenseOptions = sutil.getSoftwareLicenseOptions((Long) swLicenseTypeRow.get("LICENSETYPEID"));
                if (licenseOptions.containsTable("SoftwareLicenseOptions")) {
                    req.setAttribute("licenseOptions", licenseOptions.getRows("SoftwareLicenseOptions"));
                }
                // A positive software id preselects that software and its name; otherwise the
                // component id is set to 0.
                if (softwareId != null && !softwareId.toString().trim().equals("") && softwareId > 0) {
                    f.setComponentID(softwareId);
                    req.setAttribute("softwareId", softwareId);
                    req.setAttribute("SWNAME", SoftwareUtil.getInstance().getSoftwareName(softwareId));
                } else {
                    f.setComponentID((long) 0);
                }
                // For the upgrade category the managed software list is fetched with the extra
                // Boolean true argument.
                if ("upgrade".equals(f.getLicenseCategory())) {
                    swproducts = new SoftwareUtil().getAllManagedSoftwares(swMfgId, Boolean.valueOf(true));
                } else {
                    swproducts = new SoftwareUtil().getAllManagedSoftwares(swMfgId);
                }
                f.setSoftwareManufacturer(swMfgId);
                req.setAttribute("componentArrayList", swproducts);
                req.setAttribute("additionalfields", CommonAssetUtil.getInstance().getAdditionalFields("SoftwareLicense_Fields"));
                req.setAttribute("udfpickvalues", sutil.getAdditionalFieldPickValues("SoftwareLicense_Fields"));

                // Default values of the license additional fields are applied to the form so the
                // new-license page starts with them.
                CommonAssetUtil.getInstance().setAdditionalFields(f, sutil.getAdditionalFieldDefaultVaues("SoftwareLicense_Fields"));
            } else if ("showunlicensedinstallations".equals(operation) && !SoftwareUtil.getInstance().isLicenseDisposed(Long.valueOf(Long.parseLong(req.getParameter("licenseId"))))) {
                return mapping.findForward("showunlicensedinstallations");
            } else {
                forward = "AuthError";
            }
        } catch (DataAccessException dae) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, add new sw License form.");
            dae.printStackTrace();
            logger.log(Level.SEVERE, message, dae);
            ServiceDeskUtil.addFailureMessage(req, message, true);
        } catch (Exception e) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, add new sw License form.");
            logger.log(Level.SEVERE, message, e);
            ServiceDeskUtil.addFailureMessage(req, message, true);
        }

        return mapping.findForward(forward);
    }

    /**
     * Keeps every downgrade row, adding the upgradedFrom entries for rows that carry a license id.
     */
    private Map getDowngradeSoftwareDetails(HttpServletRequest req) throws Exception {
        return this.getDowngradeSoftwareDetails(req, false);
    }

    /**
     * Builds the downgrade map from numbered request parameters: each name containing "software_"
     * gives a software id and a row index, and the matching licenseKey_<index> and
     * licenseId_<index> parameters fill the entries. Keys mix Long software ids with String keys,
     * and the LinkedHashMap keeps the parameter iteration order. For software_2=15,
     * licenseKey_2=ABC and licenseId_2=-1 the map is {15: ABC, upgradedFromSoftware_15: 15,
     * upgradedFromSoftware_license15: -1}.
     */
    private Map getDowngradeSoftwareDetails(HttpServletRequest req, Boolean fetchNewlyAddedDowngradeAlone) throws Exception {
        Map inputData = req.getParameterMap();
        String paramName = null, softwareId = null;
        String softwareParam = "software_";
        String licenseIdParam = "licenseId_";
        String licenseKeyParam = "licenseKey_";
        String upgradedFromSoftware = "upgradedFromSoftware_";
        String upgradedFromSoftwareLicense = "upgradedFromSoftware_license";
        String underScore = "_";
        Long licenseRowIndex = 0l;
        Map downgradeSoftwares = new LinkedHashMap();
        for (Iterator it = inputData.keySet().iterator(); it.hasNext();) {
            paramName = (String) it.next();
            if (paramName.indexOf(softwareParam) >= 0) {
                softwareId = ((String[]) inputData.get(paramName))[0];
                // The index is the text after the first underscore, so software_2 gives 2; a
                // non-numeric index or software id throws NumberFormatException to the caller.
                licenseRowIndex = Long.valueOf(paramName.split(underScore)[1]);
                // Rows with a software id of zero or less are skipped.
                if (Long.valueOf(softwareId) > 0) {
                    // The license key is stored under the Long software id, so a later row with
                    // the same software replaces the earlier key.
                    downgradeSoftwares.put(Long.valueOf(softwareId), req.getParameter(licenseKeyParam + licenseRowIndex));
                    if (req.getParameter(licenseIdParam + licenseRowIndex) != null) {
                        Long baseSoftwareId = Long.valueOf(softwareId);
                        if (baseSoftwareId > 0) {
                            Long licenseId = Long.valueOf(req.getParameter(licenseIdParam + licenseRowIndex));
                            // With the flag true this reduces to licenseId >= 0, and such a row's
                            // software entry is removed; with the flag false, or a negative
                            // license id, the upgradedFrom entries are added. For software 15 with
                            // licenseId_2=40 and the flag true, 15 is dropped.
                            if (fetchNewlyAddedDowngradeAlone && (!fetchNewlyAddedDowngradeAlone || licenseId >= 0)) {
                                downgradeSoftwares.remove(Long.valueOf(softwareId));
                            } else {
                                downgradeSoftwares.put(upgradedFromSoftware + softwareId, baseSoftwareId);
                                downgradeSoftwares.put(upgradedFromSoftwareLicense + softwareId, licenseId);
                            }
                        }
                    }
                }
            }
        }
        return downgradeSoftwares;
    }

    /**
     * Reads the LICENSEKEY of the SoftwareLicenses row with this resource id; the row must exist,
     * as getFirstRow is used directly on the result.
     */
    private String getLicenseKey(Long licenseId) throws Exception {
        return (String) DataAccessUtil.getInstance().get("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL)).getFirstRow("SoftwareLicenses").get("LICENSEKEY");
    }

    /**
     * Finds the SoftwareInfo ids of one software installed on any of the given workstations with
     * an IN criteria on WORKSTATIONID joined by AND to SOFTWAREID. Returns null when no rows
     * match, otherwise an array with one id per row in the order the rows are returned.
     */
    private Long[] getInstallationIds(Long softwareId, Long[] workstationIds) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationIds, QueryConstants.IN);
        cri = cri.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Long[] installationIds = null;
        if (dObj.containsTable("SoftwareInfo")) {
            // The array length equals the row count, so the index fills it exactly with no empty
            // slots.
            installationIds = new Long[dObj.size("SoftwareInfo")];
            int index = 0;
            for (Iterator it = dObj.getRows("SoftwareInfo"); it.hasNext();) {
                installationIds[index++] = (Long) ((Row) it.next()).get("SOFTWAREINFOID");
            }
        }
        return installationIds;
    }

}
