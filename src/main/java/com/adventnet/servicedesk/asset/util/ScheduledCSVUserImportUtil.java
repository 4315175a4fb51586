/*
 * Runs a scheduled import of users from a CSV file, driven by an XML mapping file under the server
 * root's conf folder. userImportSchedule() first checks the GlobalConfig flag, then loads the
 * mapping into Properties. It then checks that the CSV file exists and reads its lower-cased
 * header row. After that it checks that the login, password and name columns are mapped, and
 * setForm turns mapped header names into column indexes. Then CSVUtil imports the rows and the
 * file is renamed with a timestamp so it is not imported again. Failures go to the system log and,
 * on MSP or SCP setups with the notification feature on, to a configured mail address.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.ConfirmImportForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**

 * This class has methods for schedule user import.

 */
public class ScheduledCSVUserImportUtil {

    private static Logger logger = Logger.getLogger(ScheduledCSVUserImportUtil.class.getName());
    /**
     * Cached instance shared by every caller; it is filled on the first getInstance() call.
     */
    private static ScheduledCSVUserImportUtil suiUtil = null;
    protected static String ERRORMSG = "Schedule for User CSV Import Failed - Mandatory fields are not selected. First Name, Login Name and Password are mandatory.";

    /**
     * Prefers the class registered under "SCHEDULECSV_UTIL", which can be a subclass overriding
     * hooks such as getMandatoryNameField; it falls back to this class when that lookup throws or
     * returns null.
     */
    public static ScheduledCSVUserImportUtil getInstance() {
        if (suiUtil == null) {
            try {
                suiUtil = (ScheduledCSVUserImportUtil) ServiceDeskUtil.getUtilClassInstance("SCHEDULECSV_UTIL", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (suiUtil == null) {
                suiUtil = new ScheduledCSVUserImportUtil();
            }
        }
        return suiUtil;
    }

    /**
     * Fills userMappings with CSV column indexes for each app field whose mapped value matches a
     * header, and copies file and option settings as given. It returns a message listing unmatched
     * fields, or null when every key was handled; for example, firstname mapped to "first name"
     * with headers [login, first name, pwd] stores firstName=1.
     */
    public String setForm(Properties userMappings, Vector csvHeaders, Properties mappingInfoProp) {
        logger.log(Level.FINEST, "Inside setForm.");
        StringBuffer logSB = new StringBuffer(10000);
        // Keys arrive lower-cased from getUserMappingProperties (except filePath and fileName),
        // which is why every comparison below ignores case.
        for (Enumeration propKeys = mappingInfoProp.keys(); propKeys.hasMoreElements();) {
            String key = (String) propKeys.nextElement();
            String value = mappingInfoProp.getProperty(key);
            // Headers are already trimmed and lower-cased, and so are mapping values, so this is a
            // plain exact match; -1 means the value is not a column name.
            int headerIndex = csvHeaders.indexOf(value);
            String headerIndexStr = String.valueOf(headerIndex);
            if (headerIndex != -1) {
                if (key.equalsIgnoreCase("firstName")) {
                    userMappings.setProperty("firstName", headerIndexStr);
                } else if (key.equalsIgnoreCase("middleName")) {
                    userMappings.setProperty("middleName", headerIndexStr);
                } else if (key.equalsIgnoreCase("lastName")) {
                    userMappings.setProperty("lastName", headerIndexStr);
                } else if (key.equalsIgnoreCase("empId")) {
                    userMappings.setProperty("empId", headerIndexStr);
                } else if (key.equalsIgnoreCase("emailId")) {
                    userMappings.setProperty("emailId", headerIndexStr);
                } else if (key.equalsIgnoreCase("phone")) {
                    userMappings.setProperty("phone", headerIndexStr);
                } else if (key.equalsIgnoreCase("mobile")) {
                    userMappings.setProperty("mobile", headerIndexStr);
                } else if (key.equalsIgnoreCase("department")) {
                    userMappings.setProperty("department", headerIndexStr);
                } else if (key.equalsIgnoreCase("office")) {
                    userMappings.setProperty("office", headerIndexStr);
                } else if (key.equalsIgnoreCase("userDomain")) {
                    userMappings.setProperty("userDomain", headerIndexStr);
                } else if (key.equalsIgnoreCase("jobTitle")) {
                    userMappings.setProperty("jobTitle", headerIndexStr);
                } else if (key.equalsIgnoreCase("reportingTo")) {
                    userMappings.setProperty("reportingTo", headerIndexStr);
                } else if (key.equalsIgnoreCase("reportingToEMail")) {
                    userMappings.setProperty("reportingToEMail", headerIndexStr);
                } else if (key.equalsIgnoreCase("siteId")) {
                    userMappings.setProperty("siteId", headerIndexStr);
                } else if (key.equalsIgnoreCase("login")) {
                    // The "login" mapping key is stored under the different name "userName" in the
                    // properties handed to the CSV importer.
                    userMappings.setProperty("userName", headerIndexStr);
                } else if (key.equalsIgnoreCase("password")) {
                    userMappings.setProperty("password", headerIndexStr);
                } else if (key.equalsIgnoreCase("displayName")) {
                    userMappings.setProperty("displayName", headerIndexStr);
                }
            } else {
                // Non-header values reach this branch: file location, options, or fields whose
                // named column was not found in the CSV.
                if (key.equalsIgnoreCase("fileName")) {
                    userMappings.setProperty("fileName", value);
                } else if (key.equalsIgnoreCase("filePath")) {
                    userMappings.setProperty("filePath", value);
                } else if (key.equalsIgnoreCase("moveAssetsAlso")) {
                    if (value.equalsIgnoreCase("true")) {
                        userMappings.setProperty("moveAssetsAlso", "true");
                    } else {
                        userMappings.setProperty("moveAssetsAlso", "false");
                    }
                } else if (key.equalsIgnoreCase("dateFormat")) {
                    // Mapping values were lower-cased when read, so "dd/mm/yyyy" from the XML
                    // still matches here; any unrecognised format falls back to MM/dd/yyyy.
                    if (value.equalsIgnoreCase("dd/MM/yyyy")) {
                        userMappings.setProperty("dateFormat", "dd/MM/yyyy");
                    } else if (value.equalsIgnoreCase("yyyy/MM/dd")) {
                        userMappings.setProperty("dateFormat", "yyyy/MM/dd");
                    } else {
                        userMappings.setProperty("dateFormat", "MM/dd/yyyy");
                    }
                } else {
                    // The first unmatched field gets the leading sentence, and later ones are
                    // appended after a space, giving one log line for all misses.
                    if (logSB.length() <= 0) {
                        logSB.append("Unable to find the specified field(s) among the headers in the CSV file - AppFieldName:");

                        logSB.append(key);
                        logSB.append(" CsvFieldName:");
                        logSB.append(value);
                    } else {
                        logSB.append(" AppFieldName:");
                        logSB.append(key);
                        logSB.append(" CsvFieldName:");
                        logSB.append(value);
                    }
                }
            }
        }
        if (logSB.length() <= 0) {
            return null;
        } else {
            return logSB.toString();
        }

    }

    /**
     * Parses the mapping XML and returns its USERFIELDMAPPING entries as key/value properties.
     * Keys and values are trimmed, and both are lower-cased except for the filePath and fileName
     * entries, whose case must survive to locate the file.
     */
    public Properties getUserMappingProperties() throws Exception {
        logger.log(Level.FINEST, "Inside getUserMappingProperties starts");
        final String USERFIELDMAPPING = "USERFIELDMAPPING";
        Document doc = null;
        Properties mappingInfoProp = new Properties();
        String fileName = SDDataManager.getInstance().getRootDir() + "conf" + File.separator
                + "scheduledCSVUserImportMapping.xml";
        doc = SecurityUtil.getDocumentBuilder()
                .parse(
                new InputSource(
                new InputStreamReader(new FileInputStream(fileName), "UTF-8")));
        Node rootNode = doc.getDocumentElement();
        // Every USERFIELDMAPPING element anywhere under the root is read, not only direct
        // children.
        NodeList mappingInfo = ((Element) rootNode).getElementsByTagName(USERFIELDMAPPING);
        ArrayList headers = new ArrayList();
        logger.log(Level.FINEST, "Total entries in USERFIELDMAPPING:{0}", new Object[]{mappingInfo.getLength()});
        for (int i = 0; i < mappingInfo.getLength(); i++) {
            Element mappingInfoField = (Element) mappingInfo.item(i);
            NamedNodeMap nnMap = mappingInfoField.getAttributes();
            // Each mapping element's first attribute is taken as the key and its second as the
            // value; an element with fewer than two attributes would leave a null node here.
            Node keyNode = nnMap.item(0);
            Node valueNode = nnMap.item(1);
            if (keyNode.getNodeValue().equalsIgnoreCase("filePath") || keyNode.getNodeValue().equalsIgnoreCase("fileName")) {
                mappingInfoProp.put(keyNode.getNodeValue().trim(), valueNode.getNodeValue().trim());
            } else {
                mappingInfoProp.put(keyNode.getNodeValue().trim().toLowerCase(), valueNode.getNodeValue().trim().toLowerCase());
            }
        }
        return mappingInfoProp;
    }

    /**
     * Reads the header row of the configured CSV file and returns the headers
     * trimmed and in lower case.
     *
     * @param mappingInfoProp
     */
    public Vector getHeadersFromCSV(Properties mappingInfoProp) throws Exception {
        String filePath = mappingInfoProp.getProperty("filePath");
        String fileName = mappingInfoProp.getProperty("fileName");
        FileInputStream fis1 = null;
        Vector headers = null;
        Vector noCaseHeaders = new Vector();

        try {
            // filePath is used as the parent directory and fileName as the child inside it.
            fis1 = new FileInputStream(new File(filePath, fileName));
            headers = CSVUtil.getInstance().getHeadersFromCSV(fis1);
            for (Enumeration e = headers.elements(); e.hasMoreElements();) {
                String elementStr = (String) e.nextElement();
                noCaseHeaders.add(elementStr.trim().toLowerCase());
            }
        } catch (Exception etn) {
            if (fis1 != null) {
                fis1.close();
            }
            String str = "General failure while loading file.  Unable to parse the input file.";
            logger.log(Level.SEVERE, str, etn);
            // On any read or parse failure an empty vector is returned instead of throwing, so the
            // later mandatory-field check fails and the run is reported as a mapping error.
            return noCaseHeaders;
        } finally {
            if (fis1 != null) {
                fis1.close();
            }
        }
        return noCaseHeaders;
    }

    /**
     * Reads the cached GlobalConfig row with category CSVUserImportSchedule and parameter
     * IS_ENABLED. It is true only when PARAMVALUE is "true" in any case; a missing row, empty
     * cache or null value gives false.
     */
    public boolean isUserImportScheduleEnabled() throws Exception {
        boolean scheduleEnabled = false;
        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria migCategoryCiteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "CSVUserImportSchedule", QueryConstants.EQUAL, false);
        Criteria migParameterCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_ENABLED", QueryConstants.EQUAL, false);

        if (!globalConfigDO.isEmpty()) {
            Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", migCategoryCiteria.and(migParameterCriteria));
            if (globalConfigRow != null) {
                scheduleEnabled = Boolean.valueOf((String) globalConfigRow.get("PARAMVALUE"));
            }
        }
        logger.log(Level.FINEST, "Inside csv isUserImportScheduledEnabled- scheduleEnabled:{0}", scheduleEnabled);
        return scheduleEnabled;
    }

    /**
     * Passes only when the login and name-field keys are mapped and the login, password and
     * name-field mapped values each appear among the CSV headers. An unmapped password looks up
     * null, which the header vector never holds because each entry comes from
     * trim().toLowerCase().
     */
    public boolean userImportMandatoryFieldCheck(Properties mappingInfoProp, Vector csvHeaders) {
        String nameField = getMandatoryNameField();
        if (mappingInfoProp.getProperty("login") != null && mappingInfoProp.getProperty(nameField) != null && csvHeaders.contains(mappingInfoProp.getProperty("login")) && csvHeaders.contains(mappingInfoProp.getProperty("password")) && csvHeaders.contains(mappingInfoProp.getProperty(nameField))) {
            return true;
        }
        return false;
    }

    /**
     * Lower-cased mapping key that must point at a header; subclasses can return a different
     * field.
     */
    protected String getMandatoryNameField() {
        return "firstname";
    }

    /**
     * Requires both mapping entries and a file name ending in lower-case ".csv", so "users.CSV" is
     * rejected. It then checks that the joined path exists on disk.
     */
    public boolean checkCSVFileExists(Properties mappingInfoProp) throws Exception {
        String filePath = mappingInfoProp.getProperty("filePath");
        String fileName = mappingInfoProp.getProperty("fileName");
        if (fileName != null && fileName.endsWith(".csv") && (filePath != null)) {
            File csvFile = new File(filePath + File.separator + fileName);
            if (csvFile.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entry point for the schedule: the mapping XML is read only after the GlobalConfig flag is
     * found enabled.
     */
    public void userImportSchedule() throws Exception {
        logger.log(Level.INFO, "Inside userImportSchedule from XML");
        if (isUserImportScheduleEnabled()) {
            logger.log(Level.INFO, "userImportSchedule: user import schedule enabled.");
            Properties mappingInfoProp = getUserMappingProperties();
            userImportSchedule(mappingInfoProp);
        } else {
            logger.log(Level.INFO, "User csv import schedule is disabled.");
        }
    }

    /**
     * Runs one import with an already loaded mapping. It checks the file, then the headers, then
     * the mandatory fields, and reports failures through the system log and the optional error
     * mail.
     */
    public void userImportSchedule(Properties mappingInfoProp) throws Exception {
        new ConfirmImportForm();
        if (checkCSVFileExists(mappingInfoProp)) {
            Vector csvHeaders = getHeadersFromCSV(mappingInfoProp);
            if (userImportMandatoryFieldCheck(mappingInfoProp, csvHeaders)) {
                logger.log(Level.INFO, "userImportSchedule: Mandatory entries present.");
                Properties userMappings = new Properties();
                // The unmatched-field message does not stop the import; it is appended to the
                // start log entry below.
                String formErrorLogs = setForm(userMappings, csvHeaders, mappingInfoProp);
                String filePath = mappingInfoProp.getProperty("filePath");
                String fileName = mappingInfoProp.getProperty("fileName");
                FileInputStream fis1 = new FileInputStream(new File(filePath, fileName));
                try {
                    if (formErrorLogs != null) {
                        String s = "Schedule for User Import from csv file started. " +formErrorLogs;
                        ServiceDeskUtil.getInstance().populateSystemLog("USER IMPORT SCHEDULE", "CSV", s, "", 2, 4);
                    } else {
                        ServiceDeskUtil.getInstance().populateSystemLog("USER IMPORT SCHEDULE", "CSV", "Schedule for User Import from csv file started.", "", 2, 4);
                    }
                    // mappingInfoProp is passed along with the index mappings, so the importer
                    // also sees the raw settings such as moveAssetsAlso and dateFormat.
                    CSVUtil.getInstance().importDataFromCSV(fis1, userMappings, mappingInfoProp);
                    String currentDate = new SimpleDateFormat("MM_dd_yyyy_HH_mm").format(new Date(new Date().getTime()));
                    // checkCSVFileExists already ensured the ".csv" suffix, so extIndex is never
                    // -1. For example, "users.csv" becomes "users_" plus
                    // month_day_year_hour_minute plus ".csv".
                    int extIndex = fileName.lastIndexOf(".csv");
                    String newFileName = fileName.substring(0, extIndex);
                    newFileName = newFileName + "_" + currentDate + ".csv";
                    // The stream is closed before the rename, since an open handle can block
                    // renaming a file on some platforms.
                    fis1.close();
                    new File(filePath, fileName).renameTo(new File(filePath, newFileName));
                } catch (Exception etn) {
                    fis1.close();
                    if (ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.NOTIFY_CSV_USER_IMPORT_FAILURE) {
                        sendErrorMail(mappingInfoProp, "Schedule for User CSV Import Failed", etn.getMessage());
                    }
                    // The error is rethrown after the optional mail, so the scheduler still sees
                    // the failure.
                    throw etn;
                } finally {
                    if (fis1 != null) {
                        fis1.close();
                    }
                }
            } else {
                // Reached when a required column is unmapped or missing, including when the header
                // row could not be read at all.
                logger.log(Level.INFO, ERRORMSG);
                ServiceDeskUtil.getInstance().populateSystemLog("USER IMPORT SCHEDULE", "CSV", ERRORMSG, "", 2, 4);
                if (ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.NOTIFY_CSV_USER_IMPORT_FAILURE) {
                    sendErrorMail(mappingInfoProp, "Schedule for User CSV Import Failed", ERRORMSG);
                }
            }
        } else {
            logger.log(Level.INFO, "Schedule for User CSV Import Failed - The specified CSV file not present in the specified path or the specified file might not be an CSV file.");
            ServiceDeskUtil.getInstance().populateSystemLog("USER IMPORT SCHEDULE", "CSV", "Schedule for User CSV Import Failed - The specified CSV file not present in the specified path or the specified file might not be an CSV file.", "", 2, 4);
            if (ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.NOTIFY_CSV_USER_IMPORT_FAILURE) {
                sendErrorMail(mappingInfoProp, "Schedule for User CSV Import Failed", "The specified CSV file not present in the specified path or the specified file might not be an CSV file.");
            }
        }
    }

    /**
     * Sends an HTML failure notice only when the mapping has an "errormailaddress" entry
     * (lower-cased key, as read from the XML). The support address shown depends on the license
     * type.
     */
    public void sendErrorMail(Properties mappingInfoProp, String mailSubject, String mailDescription) throws Exception {
        String toAddress = mappingInfoProp.getProperty("errormailaddress");
        
        // An empty or missing address means no mail is sent.
        if (toAddress != null && !toAddress.isEmpty()) { 
            String supportMailId = "product-help@vendor.example";
            if (ServiceDeskUtil.isSCPLicense()) {
                supportMailId = "help@helpcenter.example";
            } else if (ServiceDeskUtil.isMSPLicense()) {
                supportMailId = "msp-help@vendor.example";
            }
            String content = "<html><title></title>"
                    + "<style type=\"text/css\">table { border-width : 1px; border-spacing:2px;border-style:outset;border-color:red;border-collapse=collapse;background-color:#FAF0E6; padding:2px; }</style><body><table width=\"100%\" border=\"1px\"><tr width=\"100%\"><td width=\"20%\">Message</td>"
                    + "<td>Dear user,<br><ol>Schedule for User CSV Import Failed due to configuration errors, Kindly check the configuration once. <br> Contact support for further assistance to resolve the issue and forward this mail and support file(s) to <font color=\"#0000FF\">"
                    + XSSEncoder.getInstance().encodeHTML(supportMailId) + "<br><br>Error Message : " + XSSEncoder.getInstance().encodeHTML(mailDescription) + "<br></font></ol></td></tr>"
                    + "  </table></body></html>";
            try {
                // Both the support address and the error text are HTML-encoded above, since
                // exception messages can contain markup.
                NotificationFactory.getInstance().sendMailNotification(toAddress, mailSubject, content, null, "text/html", null);
            } catch (Exception e) {
                // Send failures are only logged, so a mail problem never replaces the import error
                // that userImportSchedule rethrows.
                logger.log(Level.INFO, "Exception occured while sending failure notification for Schedule for User CSV Import.");
                logger.log(Level.FINE, "Exception : {0}", e);
            }
        }
    }
}
