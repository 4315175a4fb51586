/*
 * Holds, in static fields shared by the whole process, the state of the UEM server connection:
 * whether it is configured, reachable and compatible, its build numbers, product name and
 * editions, and the last connection status. notifyUEMServiceUp and notifyUEMServiceDown move the
 * server between reachable and unreachable. The up path starts the startup sync once per change,
 * and both paths write an error-log line. setIsConfigured(false) returns the server details to
 * their starting values.
 */
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UEMMetaDataUtil {
    private static Logger logger = Logger.getLogger(UEMMetaDataUtil.class.getName());
    /**
     * isCompatible starts true, so the server counts as compatible until
     * setUEMCompatibility(false) is called.
     */
    private static boolean isConfigured = false, isReachable = false, isCompatible = true;
    private static int buildNumber = 0, compatibleBuildNumber = 0;
    private static String productName = "UEM Product";
    public static String productEdition = null;
    public static String licenseEdition = null;
    /**
     * Stays null until a notify method or setDcConnectionStatus assigns it.
     */
    private static DCConnectionStatus dcConnectionStatus = null;

    public static boolean isToolsAddonAvailable = false;
    public static boolean isFIPSEnabled = false;

    /**
     * Each constant pairs a boolean with a message key. The boolean is true for running, failed
     * SSL handshake and invalid API key, and false for not running, invalid protocol and invalid
     * PKIX path.
     */
    public enum DCConnectionStatus {
        DC_CONFIGURED_AND_RUNNING (true, "sdp.dc.deployment.success"),
        DC_NOT_RUNNING (false, "sdp.dc.header.dcdown.admin"),
        DC_SSL_HANDSHAKE_NOT_ESTABLISHED (true,"sdp.uem.sslhandshake.failed"),
        DC_INVALID_APIKEY (true,"sdp.uem.apikey.invalid"),
        DC_INVALID_PROTOCOL (false,"sdp.uem.protocol.invalid"),
        DC_INVALID_PKIX_PATH (false, "sdp.uem.pkix.path.invalid");

        public boolean status;
        public String message;

        DCConnectionStatus(boolean status, String message) {
            this.status = status;
            this.message = message;
        }
    }

    public static boolean getIsReachable(){
        return isReachable;
    }

    public static void setIsConfigured(boolean isConfigured) {
        UEMMetaDataUtil.isConfigured = isConfigured;
        // Clearing the configuration also drops reachability and resets build number, product name
        // and both editions. compatibleBuildNumber, isCompatible, the connection status and the
        // FIPS and add-on flags keep their values.
        if(!isConfigured) {
            isReachable = false;
            buildNumber = 0;
            productName = "UEM Product";
            productEdition = null;
            licenseEdition=null;
        }
    }

    public static int getCompatibleBuildNumber(){
        return compatibleBuildNumber;
    }

    public static void setCompatibleBuildNumber(int number){
        compatibleBuildNumber = number;
    }

    public static int getBuildNumber(){
        return buildNumber;
    }

    public static void setBuildNumber(int buildNumber){
        UEMMetaDataUtil.buildNumber = buildNumber;
    }

    public static void setUEMCompatibility(boolean isCompatible){
        UEMMetaDataUtil.isCompatible = isCompatible;
        // Only a true value moves the bundling status to installed; false leaves that status as it
        // was.
        if(isCompatible) {
            DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_INSTALLED);
        }
    }

    public static boolean isUEMCompatible(){
        return isCompatible;
    }

    public static void setProductEdition(String productEdition) {
        UEMMetaDataUtil.productEdition = productEdition;
    }

    public static String getProductName(){
        return productName;
    }

    public static void setProductName(String productName){
        // A name outside the fixed list of seven accepted values is ignored and the previous name
        // is kept. A null argument throws NullPointerException at the first equals call.
        if(productName.equals("Endpoint Central") || productName.equals("Patch Manager Plus") ||
                productName.equals("Remote Access Plus") || productName.equals("Application Control Plus") ||
                productName.equals("Vulnerability Manager Plus") || productName.equals("Device Control Plus") || productName.equals("UEM Product")) {
            UEMMetaDataUtil.productName = productName;
        }
    }

    public static void notifyUEMServiceDown(boolean checkAgain){
        // A running status is downgraded to not running before delegating. A more specific failure
        // status already recorded, such as an invalid API key, is kept and passed on unchanged.
        if(getDcConnectionStatus() == DCConnectionStatus.DC_CONFIGURED_AND_RUNNING){
            setDcConnectionStatus(DCConnectionStatus.DC_NOT_RUNNING);
        }
        notifyUEMServiceDown(checkAgain, getDcConnectionStatus());
    }

    public static void notifyUEMServiceDown(boolean checkAgain, DCConnectionStatus connStatus){
        // If asked to recheck while the server is still marked reachable, a successful test
        // connection returns early, and connStatus is not applied. Only a failing test, or a call
        // without a recheck, marks the server unreachable.
        if(checkAgain && isReachable){
            try {
                DCBundlingUtil.getInstance().testDCConnection();
                return;
            }catch (Exception e){
                logger.log(Level.INFO, "Exception while testing connection : {0}", e.getMessage());
            }
        }
        isReachable = false;
        setDcConnectionStatus(connStatus);
        try {
            // Unlike the up path, this entry is written on every call that gets this far, not only
            // when reachability changes.
            ServiceDeskUtil.getInstance().populateErrorLog("Inventory", productName + " serve is down", "");
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in updating dc server up to systemlog");
        }
    }

    public static void notifyUEMServiceUp() {
        isConfigured = true;
        setDcConnectionStatus(DCConnectionStatus.DC_CONFIGURED_AND_RUNNING);
        // The sync and the log entry run only on the change from unreachable to reachable;
        // repeated up notifications only refresh isConfigured and the status. If the sync throws,
        // the log entry is skipped but isReachable stays true.
        if (!isReachable) {
            isReachable = true;
            try {
                //Call the sync method
                DCBundlingUtil.getInstance().handleDCSyncForStartUp();
                ServiceDeskUtil.getInstance().populateErrorLog("Inventory", productName + " serve is up", "");
            } catch (Exception e) {
                logger.log(Level.INFO, "Error in updating dc server up to systemlog");
            }
        }
    }

    public static boolean getIsConfigured() {
        return isConfigured;
    }

    public static void setDcConnectionStatus(DCConnectionStatus status) {
        dcConnectionStatus = status;
    }

    public static DCConnectionStatus getDcConnectionStatus() {
        return dcConnectionStatus;
    }
    public static boolean isFIPSEnabled() {
		return isFIPSEnabled;
	}

	public static void setIsFIPSEnabled(boolean isFIPSEnabled) {
		UEMMetaDataUtil.isFIPSEnabled = isFIPSEnabled;
	}

}
