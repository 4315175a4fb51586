/*
 * Defines integer status codes for software and license operations and maps some of them to
 * resource-bundle message keys. The first call to getInstance creates the single instance and
 * fills the shared key table, so getStatusMessage returns a key only after getInstance has run.
 * Callers such as the license allocation action pass the returned key to a resource bundle to get
 * the text shown to the user. Codes with no table entry yield null.
 */
package com.adventnet.servicedesk.software;

import java.util.Hashtable;
import java.util.Map;

public class SoftwareConstants {

    /**
     * SUCCESS and NO_CHANGES lie below the error codes, which start at 1000.
     */
    public static final Integer SUCCESS = 200;
    public static final Integer NO_CHANGES = 100;

    public static final Integer LICENSES_USEDBY_WORKSTATIONS = 1000;
    public static final Integer LICENSES_ASSOCIATEDTO_AGREEMENTS = 1001;
    public static final Integer LICENSES_ASSOCIATEDTO_PURCHASEORDER = 1002;
    public static final Integer DATABASE_EXCEPTION = 1003;
    public static final Integer UNKNOWN_EXCEPTION = 1004;
    public static final Integer ALLOCATION_ERROR = 1005;
    public static final Integer NO_LICENSE_AVAILABLE = 1006;
    public static final Integer INSUFFICIENT_LICENSE = 1007;
    public static final Integer UNABLE_TO_ASSOCIATE_SOFTWARE = 1008;
    public static final Integer UNABLE_TO_ASSOCIATE_CATEGORY = 1009;
    public static final Integer UNABLE_TO_ASSOCIATE_MANUFACTURER = 1010;
    public static final Integer EMPTY_SOFTWARE_CATEGORY = 1011;
    public static final Integer EMPTY_SOFTWARE_MANUFACTURER = 1012;
    public static final Integer EMPTY_SOFTWARE_LIST = 1013;
    public static final Integer UNABLE_TO_ASSOCIATE_TYPE = 1014;
    public static final Integer UNABLE_TO_SAVE_HOTFIX = 1015;
    public static final Integer UNABLE_TO_LOAD_AGREEMENT_FORM = 1016;
    public static final Integer UNABLE_TO_ADD_LICENSES_TO_AGREEMENT = 1017;
    public static final Integer UNABLE_TO_DELETE_AGREEMENTS = 1018;
    public static final Integer UNABLE_TO_ADD_LICENSE = 1019;
    public static final Integer UNABLE_TO_UPDATE_AGREEMENT = 1020;
    public static final Integer AGREEMENT_ALREADY_EXISTS = 1021;
    public static final Integer UNABLE_TO_ADD_AGREEMENT = 1022;
    public static final Integer UNABLE_TO_ADD_SUITE = 1023;
    public static final Integer ALLOCATION_SUCCESS = 10024;
    public static final Integer UNABLE_TO_RENEW_LICENSE = 1025;
    public static final Integer LICENSE_NOT_EXIST = 1026;
    public static final String SUCCESS_MESSAGE = "success";
    public static final String SOFTWARE_PRIMARY_IMAGE = "software_primary_image";

    /**
     * Shared by every caller and filled once by updateSoftwareConstants; keys are Integer status
     * codes and values are resource-bundle key strings.
     */
    private static Map constantDetails = new Hashtable<>();
    private static SoftwareConstants swconst = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private SoftwareConstants() {

    }

    /**
     * Creates the instance and fills the message table on the first call only; later calls return
     * the same object without touching the table again.
     */
    public static SoftwareConstants getInstance() {
        if (swconst == null) {
            swconst = new SoftwareConstants();
            updateSoftwareConstants();
        }
        return swconst;
    }

    /**
     * Only the eight codes listed here get a message key; every other constant maps to nothing.
     */
    private static void updateSoftwareConstants() {
        constantDetails.put(LICENSES_ASSOCIATEDTO_PURCHASEORDER, "ae.software.license.delete.errormsg3");
        constantDetails.put(LICENSES_ASSOCIATEDTO_AGREEMENTS, "ae.software.license.delete.errormsg2");
        constantDetails.put(LICENSES_USEDBY_WORKSTATIONS, "ae.software.license.delete.errormsg1");
        constantDetails.put(INSUFFICIENT_LICENSE, "sdp.swdetailspage.workstation.notallocated");
        constantDetails.put(NO_LICENSE_AVAILABLE, "sdp.swdetailspage.workstation.nolicenseavailable");
        constantDetails.put(ALLOCATION_ERROR, "sdp.swdetailspage.workstation.swallocation.problem");
        constantDetails.put(ALLOCATION_SUCCESS, "sdp.inventory.swDetail.success.licenseallocate");
        constantDetails.put(LICENSE_NOT_EXIST, "ae.software.license.not.exist");
    }

    /**
     * Looks the code up in the shared table. For example, LICENSE_NOT_EXIST (1026) gives
     * "ae.software.license.not.exist", while SUCCESS (200) has no entry and gives null. Because
     * the table is a Hashtable, a null statusCode throws NullPointerException.
     */
    public String getStatusMessage(Integer statusCode) {
        return (String) constantDetails.get(statusCode);
    }

}
