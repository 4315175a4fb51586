/*
 * Handles the asset scan settings admin page. execute first checks for an IT helpdesk with the
 * Assets module on, then routes by request parameters to one of these: a confirm-popup forward,
 * XML replies for device exclusion, handling of duplicate service tags or mismatched product
 * types, or the full settings save. The save runs inside one user transaction and rewrites the
 * invalid service tag list, the general scan flags kept in GlobalConfig and the compliance
 * schedule, writing audit diffs and system log entries as it goes. After commit, the setter
 * helpers reload the tag list, excluded devices and scan flags into the form and request for the
 * settings page.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.setup.form.AESettingsForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no instance fields, only static ones, so all per-request state lives in locals, the form
 * and request attributes.
 */
public class AESettingsAction {
	/**
	 * Records from this class are logged under its own name (there is no SettingsAction class).
	 */
	private static Logger logger = Logger.getLogger(AESettingsAction.class.getName());
	private static final int BUF_LEN = 1024;
    
    /**
     * Returns null after writing an XML body itself for the scan-exclude and popup exclude-save
     * requests, so no view is rendered for them; every other path returns a named forward.
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		
		// Both conditions must hold; otherwise nothing is read or changed and the request goes
		// straight to the AuthError forward at the end.
		if(MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
        logger.log(Level.INFO," Inside SettingsAction ..........");
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        AESettingsForm settings=(AESettingsForm)form;
        String excludeFromScanConfirmPopup=request.getParameter("excludeFromScanConfirmPopup");
        String excludeDeviceSave = settings.getExcludeDeviceSave();
        // Only the presence of the parameter matters; any value, even an empty one, sets the flag
        // for the view.
        String isFromNwDomainPopup = request.getParameter("isFromNwDomainPopup");
        if(isFromNwDomainPopup!=null){
            request.setAttribute("isFromNwDomainPopup", "true");
            }
        // Checked first, so a confirm-popup request only shows the popup, without saving or
        // excluding anything.
        if(excludeFromScanConfirmPopup!=null){
            logger.log(Level.INFO, "Add to ExcludedFromScanList invoked.");
            return mapping.findForward("excludeFromScanConfirmPopup");
        }
        else if (request.getParameter("exclude") == null && request.getParameter("excludePopUp") == null) {
            // A non-null scanFromExclude value marks a call that expects the small XML reply built
            // here rather than a page.
            if(settings.getScanFromExclude() != null) {
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-disposition", "attachment; filename=excludeFromScanConfirmPopup.xml");
                PrintWriter out = response.getWriter();
                out.print("<data>");
                logger.log(Level.INFO, "scan Exclude invoked.");
                // The ids arrive as one semicolon-separated string, e.g. "101;102" gives two
                // entries; each is later parsed with Long.valueOf, so every part must be numeric
                // when delete is requested.
                String[] selectedList = request.getParameter("scanExcludeWSIds").split(";");
                Long currentLoginId = ServiceDeskUtil.getInstance().getLoggedInUserID(request).longValue();
                // The devices are added to the scan-exclude list before any delete is tried, so a
                // failing delete below does not undo their exclusion here.
                DiscoveryUtil.getInstance().handleAddScanExclude(selectedList, currentLoginId);
                String isServer = request.getParameter("isServer");
                String msg = "";
                String status = "success";
                msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.AESettings.excludeDevice.configuredsuccess");
                // With delete present, each excluded device is also removed through the API after
                // resolving its entity id and API name. The first exception stops the loop, sets
                // status to fail and swaps in the failure message, and later ids are not
                // attempted.
                if(request.getParameter("delete")!=null){
                    try{
                        for (int i = 0; i < selectedList.length; i++) {
                            Long resourceId = Long.valueOf(selectedList[i]);
                            Long entityId=AssetDOUtil.getInstance().getEntityID(resourceId);
                            String entityName=ProductTypeEntityUtil.getInstance().getApiName(entityId);
                            SDPAPIUtil.invokeDeleteAPI(entityName, resourceId, null,
                                    ServiceDeskUtil.getInstance().getUserId(), Boolean.TRUE, Boolean.TRUE,
                                    Boolean.FALSE, null);
                        }
                        msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.AESettings.excludeDevice.configuredanddeletedsuccess");
                        status = "success";
                    }catch(Exception e){
                        logger.log(Level.INFO, "Exception"+e);
                        status = "fail";
                        msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.AESettings.excludeDevice.configuredfailuremsg");
                    }
                }
                logger.log(Level.INFO, "msg: "+ msg +" status : "+ status);
                // The reply is always a status and a message inside a data element, e.g.
                // <data><status>fail</status><message>…</message></data>.
                out.print("<status>"+ status +"</status>");
                out.print("<message>"+ msg +"</message>");
                out.print("</data>");
                out.close();
                return null;
            }
            else if(request.getParameter("action")!= null && request.getParameter("action").equals("mismatchproducttype")){
                String[] mismatchPrimIds=request.getParameterValues("checkbox1");
                if(mismatchPrimIds != null){
                    if(request.getParameter("delete") != null){
                        AssetUtil.getInstance().removeMismatchProductTypes(mismatchPrimIds);
                    }else{
                        AssetUtil.getInstance().moveToOldProductType(mismatchPrimIds);
                        AssetUtil.getInstance().removeMismatchProductTypes(mismatchPrimIds);
                    }
                }
            } else {
                // Any other request treats checkbox1 as service tags: keeping them records each as
                // invalid before clearing the duplicates, while delete just clears them. With no
                // box checked nothing happens, and this work runs before the transaction below
                // begins.
                String[] serviceTags = request.getParameterValues("checkbox1");
                if (serviceTags != null) {
                    if (request.getParameter("delete") != null) {
                        AssetUtil.getInstance().removeDuplicateServiceTag(serviceTags);
                    } else {
                        AssetUtil.getInstance().addInvalidServiceTag(serviceTags);
                        AssetUtil.getInstance().removeDuplicateServiceTag(serviceTags);
                    }
                }
            }
        // Everything up to the commit shares one user transaction; an exception escaping any save
        // step lands in the outer catch, which rolls back and shows the generic failure message.
        try {
           ResourcesUtil.getInstance().getUserTransaction().begin();
		String save=settings.getSave();
		// Settings are saved only when the form's save field is set; a plain page load goes
		// straight to the exclusion check and the reload helpers.
		if(save!= null)
                {
                    String loginfo = null;
                    String serviceTagString = settings.getServiceTagString();
                    // The tag list is saved before the scan flags; both throw to the outer catch,
                    // so a failure in either one discards both.
                    addInvalidServiceTagList(serviceTagString);
                    saveOtherScanSettings(request);
                      
                   
                    // Messages for the compliance part come from the current user's bundle, with
                    // placeholders filled from the Object arrays below.
                    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                    // This inner try catches its own errors, so a compliance failure shows a
                    // message and is logged but does not roll back the tag and scan-flag changes
                    // made above.
                    try
                    {
                    	String error=null;
            	        boolean isScheduleComplianceCalculation = settings.isScheduleComplianceCalculation();           
                        // The stored value is the text "true" or "false", so the form's boolean is
                        // turned into a string to compare. A difference becomes one audit entry
                        // under entity id 1, e.g. stored "false" with the box checked gives false
                        // -> true.
                        if(!(String.valueOf(isScheduleComplianceCalculation).equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("SCHEDULE_COMPLIANCE_CALCULATION", "SOFTWARE")))) {
                        	List<FieldDiff> diffs = new ArrayList<>(); 
                            FieldDiff diff = new FieldDiff("software_compliance_schedule", Boolean.valueOf(Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SCHEDULE_COMPLIANCE_CALCULATION", "SOFTWARE"))),
                                    Boolean.valueOf(isScheduleComplianceCalculation));
                                diffs.add(diff);
                                HashMap<String, Object> paraMap = new HashMap<>();
                                paraMap.put("module", "scan_settings");
                                paraMap.put("operation", "edit");
                                paraMap.put("entityId", 1);
                                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(diffs, null, paraMap);
                        }
            	        if(isScheduleComplianceCalculation) {
            	        	loginfo = "Schedule based Software Compliance Calculation enabled: true ";
            	        	// The flag is written only when it currently reads "false"; a stored
            	        	// "true" needs no write.
            	        	if(("false").equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("SCHEDULE_COMPLIANCE_CALCULATION", "SOFTWARE"))) {
            	        		GlobalConfigUtil.getInstance().updateGlobalConfigValue("SCHEDULE_COMPLIANCE_CALCULATION", "SOFTWARE", "true"); }
                	            int timePeriod = settings.getTimePeriod();
                	            String unitOfTime = settings.getUnitOfTime();
                	            // A missing unit or a period of zero or less is rejected with the
                	            // generic save-failure message, and the schedule is left alone.
                	            if(timePeriod > 0 && unitOfTime!= null) {
                    	            Long periodicTimeInMillis = null;
                	            	Long scheduleId = getScheduleID("ComplianceCalculation");
                		        	// The current Periodic row is loaded before validation so the
                		        	// old period and unit can be compared below.
                		        	Criteria cri = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
                		        	DataObject scheduleScanDO = DataAccessUtil.getInstance().get("Periodic", cri);
                	            	// Allowed ranges are 5 to 59 minutes and 1 to 168 hours, and
                	            	// the next run is set one period from now. For example, 30
                	            	// Minutes gives now + 1,800,000 ms, and 168 Hours gives now +
                	            	// 604,800,000 ms, which still fits the int product before it
                	            	// is added to the long.
                	            	if("Minutes".equals(unitOfTime)) {
                	            		if(timePeriod >= 5 && timePeriod <= 59) {
                	            			periodicTimeInMillis = System.currentTimeMillis() + (timePeriod * 60 * 1000);
                	            		} else {
                	            			error = bnd.getString("sdp.admin.scansettings.schedule.compliance.timeperiod.restricted.msg", new Object[] {"5", "59", unitOfTime});
                	            		}
                	            	} else if("Hours".equals(unitOfTime)) {
                	            		if(timePeriod >= 1 && timePeriod <= 168) {
                	            			periodicTimeInMillis = System.currentTimeMillis() + (timePeriod * 60 * 60 * 1000);
                	            		} else {
                	            			error = bnd.getString("sdp.admin.scansettings.schedule.compliance.timeperiod.restricted.msg", new Object[] {"1", "168", unitOfTime});
                	            		}
                	            	} else {
                	            		// Any unit other than Minutes or Hours gets the message
                	            		// behind the autherror key and leaves periodicTimeInMillis
                	            		// null, so no schedule update happens.
                	            		error = bnd.getString("sdp.common.operation.autherror");
                	            	}
                		                if(scheduleScanDO != null && scheduleScanDO.containsTable("Periodic") && periodicTimeInMillis != null) {
                		                	// Integer.parseInt on the stored TIME_PERIOD text is
                		                	// what the NumberFormatException catch below covers.
                		                	int oldtimePeriod = Integer.parseInt(scheduleScanDO.getFirstRow("Periodic").get("TIME_PERIOD").toString());
                		                	String oldUnitOfTime = (String) scheduleScanDO.getFirstRow("Periodic").get("UNIT_OF_TIME");	
                		                	// The schedule is rewritten only when a Periodic row
                		                	// exists, the period passed its range check, and the
                		                	// period or unit actually changed; resubmitting the
                		                	// same 2 Hours leaves the next run time untouched.
                		                	if(!(oldtimePeriod == timePeriod && oldUnitOfTime.equals(unitOfTime))) {
                		                		Timestamp scheduleStartTime = new Timestamp(periodicTimeInMillis);
                		                		updateScheduletimePeriod(timePeriod,unitOfTime,scheduleStartTime);
                		                	}
                		                }
                	            	} else {
                	    		        	error = bnd.getString("sdp.admin.SettingsAction.failure.save");
                	    			    }
            	            	} else {
    	            	        // Turning the feature off writes "false" unconditionally; the
    	            	        // Periodic schedule row is not touched in this case.
    	            	        GlobalConfigUtil.getInstance().updateGlobalConfigValue("SCHEDULE_COMPLIANCE_CALCULATION", "SOFTWARE", "false"); 
    	            	        loginfo = "Schedule based Software Compliance Calculation enabled: false ";
            	            	}
                    	        // error stays null unless one of the checks above set it, so
                    	        // success is reported even when updateScheduletimePeriod caught an
                    	        // exception internally.
                    	        if(error==null)
                    	        {
                    	        	ServiceDeskUtil.addSuccessMessage(request,bnd.getString("sdp.admin.SettingsAction.success.save"));
                    	        	loginfo = loginfo + "(Saved)";
                    	        }
                    	        else
                    	        {
                    	        	ServiceDeskUtil.addFailureMessage(request,error, false);
                    	        	loginfo = loginfo +"(Error)";
                    	        }
                    }
                    catch(NumberFormatException nfe)
                    {
                            // Reported the same way as other errors, but tagged separately in the
                            // system log line.
                            nfe.printStackTrace();
			    ServiceDeskUtil.addFailureMessage(request,bnd.getString("sdp.admin.SettingsAction.failure.save"), true);
                            loginfo =loginfo+ "(Number Format Exception)";
                    }
                    catch(Exception e)
                    {
			    e.printStackTrace();
			    ServiceDeskUtil.addFailureMessage(request,bnd.getString("sdp.admin.SettingsAction.failure.save"), true);
                            loginfo =loginfo+ "(Exception)";
                    }
                    // One system log entry per save, recording whether compliance scheduling was
                    // turned on or off plus the outcome suffix.
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Scan Settings - General", loginfo +" for IT Helpdesk: "+ MDHThreadLocal.getHelpdesk(), "LOG INFO", 2, 2);
                }
                // The exclusion list saved from the main settings page joins the same transaction,
                // unlike the popup path further down, which replies with XML.
                if (excludeDeviceSave != null) {
                    request.setAttribute("excludeDeviceSave", "excludeDeviceSave");
                    String excludeListString = settings.getExcludeListString();
                    logger.log(Level.INFO, "excludeListString - {0}", excludeListString);
                    Long currentLoginId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                    DiscoveryUtil.getInstance().addExcluedDeviceList(excludeListString, currentLoginId);
                    ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
               }
		// The reload helpers run after commit so the page shows the values now stored rather than
		// the raw submission.
		ResourcesUtil.getInstance().getUserTransaction().commit();
                setInvalidServiceTagList(settings);
                setExcludedDeviceList(request);
                setOtherScanSettings(request);
           }catch(Exception e){
               // This catch also covers the reload helpers after the commit, so a read failure
               // there shows the same save-failure message.
               AssetUtil.rollback();
               e.printStackTrace();
               logger.log(Level.SEVERE, "Exception while saving AE settings ", e);
               ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
           }
           return mapping.findForward("showSettingsPage");
        } else {
           // Popup save of the exclusion list: the XML reply carries only a message element with
           // no status, and no page is rendered.
           if (excludeDeviceSave != null) {
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-disposition", "attachment; filename=excludeFromScanConfirmPopup.xml");
                PrintWriter out = response.getWriter();
               out.print("<data>"); 
                String excludeListString = settings.getExcludeListString();
                logger.log(Level.INFO, "excludeListString - {0}", excludeListString);
                Long currentLoginId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                DiscoveryUtil.getInstance().addExcluedDeviceList(excludeListString, currentLoginId);
                String msg = "";
                msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.AESettings.excludeDevice.configuredsuccess");
                out.print("<message>"+msg+"</message>");
                out.print("</data>");
                out.close();
                return null;
            }
          // Without a popup save, the exclude-settings page is shown with the current excluded
          // device names.
          setExcludedDeviceList(request);
	return mapping.findForward("excludeSettingPage");
        }
		}
		// Reached only when the helpdesk or module check fails.
		return mapping.findForward("AuthError");

  }
	/**
	 * Loads every InvalidServiceTagList row, with no criteria, into a Vector of tag strings on the
	 * form; with no rows the form gets an empty Vector rather than null.
	 */
	private void setInvalidServiceTagList(AESettingsForm form) throws Exception{
        Vector invalidServiceTagList= new Vector(); 
        DataObject invalidServiceTagListDO = null;
        invalidServiceTagListDO = DataAccessUtil.getInstance().get("InvalidServiceTagList",(Criteria)null);
		if(invalidServiceTagListDO != null && invalidServiceTagListDO.containsTable("InvalidServiceTagList")){
                    Iterator invalidServiceTagListRows= invalidServiceTagListDO.getRows("InvalidServiceTagList");
                    while(invalidServiceTagListRows.hasNext()){
                        Row invalidServiceTagListRow= (Row)invalidServiceTagListRows.next();
                        String serviceTag = (String)invalidServiceTagListRow.get("SERVICETAG");
                        invalidServiceTagList.add(serviceTag);
                    }
                }
		form.setInvalidServiceTagList(invalidServiceTagList);
	}

	/**
	 * Returns the SCHEDULE_ID of the first Schedule row with the given name, or null when none
	 * matches or the lookup throws. The exception is printed, not rethrown, so callers must treat
	 * null as not found.
	 */
	private Long getScheduleID(String scheduleName) {
		try {
			Long scheduleId = null;
			Criteria cri = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);
			DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", cri);
			if (scheduleDO != null && scheduleDO.containsTable("Schedule")) {
				scheduleId = (Long) scheduleDO.getFirstRow("Schedule").get("SCHEDULE_ID");
			}
			return scheduleId;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies the compliance schedule's period and unit into the properties; when no schedule id or
	 * Periodic row is found, both keys stay absent.
	 */
	private void setScheduleComplianceDetails(Properties scanSettingsProp) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), getScheduleID("ComplianceCalculation"), QueryConstants.EQUAL);
		DataObject dObj = DataAccessUtil.getInstance().get("Periodic", cri);
		if(dObj != null && dObj.containsTable("Periodic")) {
			// TIME_PERIOD goes in as its text form, e.g. a stored 30 becomes "30".
			scanSettingsProp.setProperty("timePeriod", dObj.getFirstRow("Periodic").get("TIME_PERIOD").toString());
			scanSettingsProp.setProperty("unitOfTime", (String) dObj.getFirstRow("Periodic").get("UNIT_OF_TIME"));
		} 
	}
	
	/**
	 * Reads all ExcludeDevice rows sorted by DEVICENAME with the ascending flag true and exposes
	 * just the names under the request attribute excluedDeviceList, which the view must read under
	 * that exact spelling.
	 */
	private void setExcludedDeviceList(HttpServletRequest request) throws Exception{
        LinkedList<String> excludedDeviceList = new LinkedList<String>();
        DataObject excludedDeviceListDO = null;
        SelectQuery excludedDeviceListSQ = new SelectQueryImpl(Table.getTable("ExcludeDevice"));
        excludedDeviceListSQ.addSelectColumn(Column.getColumn("ExcludeDevice", "*"));
        excludedDeviceListSQ.addSortColumn(new SortColumn(Column.getColumn("ExcludeDevice", "DEVICENAME"),true));
        excludedDeviceListDO = DataAccessUtil.getInstance().get(excludedDeviceListSQ);
        if(excludedDeviceListDO != null && excludedDeviceListDO.containsTable("ExcludeDevice")){
            Iterator excludedDeviceListRows= excludedDeviceListDO.getRows("ExcludeDevice");
            while(excludedDeviceListRows.hasNext()){
                Row excludedDeviceListRow= (Row)excludedDeviceListRows.next();
                String excludedDevice = (String)excludedDeviceListRow.get("DEVICENAME");
                excludedDeviceList.add(excludedDevice);
            }
        }
        request.setAttribute("excluedDeviceList", excludedDeviceList);
	}
	
	/**
	 * Reads the eight scan flags from the cached GlobalConfig DataObject instead of querying the
	 * table, then adds the compliance schedule and publishes it all as the ScanSettings request
	 * attribute.
	 */
	private void setOtherScanSettings(HttpServletRequest request) throws Exception{
        Properties scanSettingsProp = new Properties();
        DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        String isScanLinuxSW=(String) gcDO.getValue("GlobalConfig","PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Scan_Linux_SW" , QueryConstants.EQUAL, false));
        String isPingDisabled=(String) gcDO.getValue("GlobalConfig","PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"DISABLE_PING" , QueryConstants.EQUAL, false));
        String sysnameOverDnsname=(String) gcDO.getValue("GlobalConfig","PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"SYSNAME_OVER_DNSNAME" , QueryConstants.EQUAL, false));
        String addUnknownWorkstation=(String) gcDO.getValue("GlobalConfig","PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"ADD_UNKNOWN_WORKSTATION" , QueryConstants.EQUAL, false));
        String autoAssignToState=(String) gcDO.getValue("GlobalConfig","PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"AUTO_ASSIGN_TO_STATE" , QueryConstants.EQUAL, false));
        String autoAssignPeriod=(String) gcDO.getValue("GlobalConfig","PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"NUMBER_OF_DAYS" , QueryConstants.EQUAL, false));
        String autoAssignIsDeleteEnabled=(String) gcDO.getValue("GlobalConfig","PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"IS_DELETE_ENABLED" , QueryConstants.EQUAL, false));
        String dontAllowXMLImportWithoutLogin=(String) gcDO.getValue("GlobalConfig","PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"xml_import" , QueryConstants.EQUAL, false));
        
        
        // Properties rejects null values, so each of these parameters must be present in the cache
        // or setProperty throws a NullPointerException.
        scanSettingsProp.setProperty("isScanLinuxSW", isScanLinuxSW);
        scanSettingsProp.setProperty("isPingDisabled", isPingDisabled);
        scanSettingsProp.setProperty("sysnameOverDnsname", sysnameOverDnsname);
        scanSettingsProp.setProperty("addUnknownWorkstation", addUnknownWorkstation);
        scanSettingsProp.setProperty("autoAssignToState", autoAssignToState);
        scanSettingsProp.setProperty("autoAssignPeriod", autoAssignPeriod);
        scanSettingsProp.setProperty("autoAssignIsDeleteEnabled", autoAssignIsDeleteEnabled);
        scanSettingsProp.setProperty("dontAllowXMLImportWithoutLogin", dontAllowXMLImportWithoutLogin);
        
        setScheduleComplianceDetails(scanSettingsProp);
        request.setAttribute("ScanSettings", scanSettingsProp); 
           
	}
	
	/**
	 * Fetches the eight GlobalConfig rows in one OR query, then for each flag compares the stored
	 * text with the request parameter, records an audit FieldDiff on a change and sets the new
	 * value on the row. The rows are written back in one update, the auto-assign schedule is
	 * created or its task input deleted when that flag flips, and the Linux scan switch is
	 * refreshed. Every row must exist, since getRow results are used without null checks.
	 */
	private void saveOtherScanSettings(HttpServletRequest request) throws Exception{
		Criteria scanLinuxSwCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Scan_Linux_SW", QueryConstants.EQUAL, false);
        Criteria pingDisableCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DISABLE_PING", QueryConstants.EQUAL, false);
        Criteria sysnameOverDnsnamecri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SYSNAME_OVER_DNSNAME", QueryConstants.EQUAL, false);
        Criteria addUnknownWorkstationCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ADD_UNKNOWN_WORKSTATION", QueryConstants.EQUAL, false);
        Criteria autoAssignToStateCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AUTO_ASSIGN_TO_STATE", QueryConstants.EQUAL, false);
        Criteria autoAssignPeriodCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NUMBER_OF_DAYS", QueryConstants.EQUAL, false);
        Criteria autoAssignIsDeleteEnabledCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_DELETE_ENABLED", QueryConstants.EQUAL, false);
        Criteria dontAllowXMLImportWithoutLoginCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "xml_import", QueryConstants.EQUAL, false);
        DataObject gcDO = DataAccessUtil.getInstance().get("GlobalConfig", scanLinuxSwCri.or(pingDisableCri).or(sysnameOverDnsnamecri).or(addUnknownWorkstationCri).or(autoAssignToStateCri).or(autoAssignPeriodCri).or(autoAssignIsDeleteEnabledCri).or(dontAllowXMLImportWithoutLoginCri));
        logger.log(Level.INFO, "DEBUG : gcDOOOOOOOOO - {0}",gcDO);
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        Row scanLinuxSWRow=gcDO.getRow("GlobalConfig",scanLinuxSwCri);
        String scanSwLinux = request.getParameter("swScanEnabled");
        // Compared as text but recorded as booleans, so "true" against "TRUE" counts as a change
        // here even though both parse to true in the diff.
        if(!scanLinuxSWRow.getString("PARAMVALUE").equals(scanSwLinux)) {
            FieldDiff diff1 = new FieldDiff("scan_software_in_linux", Boolean.valueOf(Boolean.parseBoolean(scanLinuxSWRow.getString("PARAMVALUE"))), Boolean.valueOf(Boolean.parseBoolean(scanSwLinux)));
                historyDiffValues.add(diff1);
        } 
        scanLinuxSWRow.set("PARAMVALUE", scanSwLinux );
        Row pingDisableRow=gcDO.getRow("GlobalConfig",pingDisableCri);
        String pingDisabled = request.getParameter("pingDisabled");
        if(!pingDisableRow.getString("PARAMVALUE").equals(pingDisabled)) {
            FieldDiff diff2 = new FieldDiff("disable_ping", Boolean.valueOf(Boolean.parseBoolean(pingDisableRow.getString("PARAMVALUE"))), Boolean.valueOf(Boolean.parseBoolean(pingDisabled)));
                historyDiffValues.add(diff2);
        } 
        pingDisableRow.set("PARAMVALUE", pingDisabled );
        Row sysnameOverDnsnameRow=gcDO.getRow("GlobalConfig",sysnameOverDnsnamecri);
        String sysnameOverDnsnameFromDb = sysnameOverDnsnameRow.getString("PARAMVALUE");
        String sysnameOverDnsname = request.getParameter("sysnameOverDnsname");
        if(!sysnameOverDnsnameFromDb.equals(sysnameOverDnsname)) {
        	// Codes are mapped to labels for the audit entry: "0" is DNS name, "1" is system name,
        	// anything else IP address. For example, changing "0" to "2" records Prioritize 'DNS
        	// Name' -> 'IP Address'.
        	String oldVal =  "0".equals(sysnameOverDnsnameFromDb) ? "Prioritize 'DNS Name'" : "1".equals(sysnameOverDnsnameFromDb) ? "Prioritize 'Sys Name'" : "Prioritize 'IP Address'";
        	String newVal =  "0".equals(sysnameOverDnsname) ? "'DNS Name'" : "1".equals(sysnameOverDnsname) ? "'Sys Name'" : "'IP Address'";
                  FieldDiff diff3 = new FieldDiff("sysname_over_dns", oldVal, newVal);
                  historyDiffValues.add(diff3);
          }
        sysnameOverDnsnameRow.set("PARAMVALUE", sysnameOverDnsname);  
        Row autoAssignToStateRow = gcDO.getRow("GlobalConfig", autoAssignToStateCri);
        // The old value is kept in its own variable because, after the rows are updated, it
        // decides whether the auto-assign schedule must be created or removed.
        String autoAssignToStateOldValue = (String) autoAssignToStateRow.get("PARAMVALUE");
        String autoAssignToState = request.getParameter("autoAssignToState");
        if(!autoAssignToStateOldValue.equals(autoAssignToState)) {
        	FieldDiff diff4 = new FieldDiff("auto_assign_to_state", Boolean.valueOf(Boolean.parseBoolean(autoAssignToStateOldValue)), Boolean.valueOf(Boolean.parseBoolean(autoAssignToState)));
        	historyDiffValues.add(diff4);
        }
        autoAssignToStateRow.set("PARAMVALUE", autoAssignToState);
        Row autoAssignPeriodRow=gcDO.getRow("GlobalConfig",autoAssignPeriodCri);
        String autoAssignPeriod = request.getParameter("autoAssignPeriod");
        // The period is compared and audited here in every case, while its row is only set inside
        // the enabled branch below.
        if(!autoAssignPeriodRow.getString("PARAMVALUE").equals(autoAssignPeriod)) {
            FieldDiff diff5 = new FieldDiff("auto_assign_days", autoAssignPeriodRow.getString("PARAMVALUE"), autoAssignPeriod);
            historyDiffValues.add(diff5);
        }
        Row dontAllowXMLImportWithoutLoginRow=gcDO.getRow("GlobalConfig",dontAllowXMLImportWithoutLoginCri);
        String dontAllowXMLImportWithoutLogin = request.getParameter("dontAllowXMLImportWithoutLogin");
        if(!dontAllowXMLImportWithoutLoginRow.getString("PARAMVALUE").equals(dontAllowXMLImportWithoutLogin)) {
            FieldDiff diff6 = new FieldDiff("stop_upload_xml_via_non_login_urls", Boolean.valueOf(Boolean.parseBoolean(dontAllowXMLImportWithoutLoginRow.getString("PARAMVALUE"))), Boolean.valueOf(Boolean.parseBoolean(dontAllowXMLImportWithoutLogin)));
                historyDiffValues.add(diff6);
        } 
        dontAllowXMLImportWithoutLoginRow.set("PARAMVALUE", dontAllowXMLImportWithoutLogin);  
        Row autoAssignIsDeleteEnabledRow=gcDO.getRow("GlobalConfig",autoAssignIsDeleteEnabledCri);
        String autoAssignIsDeleteEnabled = request.getParameter("autoAssignIsDeleteEnabled");
        // The day count and the delete-or-dispose choice are written only while auto-assign is on;
        // when it is off, the stored values stay as they were.
        if(autoAssignToState != null && "true".equals(autoAssignToState)) {
        	 if(!autoAssignIsDeleteEnabledRow.getString("PARAMVALUE").equals(autoAssignIsDeleteEnabled)) {
                 // The audit shows the action name instead of the boolean: true means Delete,
                 // false means Disposed.
                 FieldDiff diff8 = new FieldDiff("asset_state", Boolean.parseBoolean(autoAssignIsDeleteEnabledRow.getString("PARAMVALUE")) ? "Delete" : "Disposed", Boolean.parseBoolean(autoAssignIsDeleteEnabled) ? "Delete" : "Disposed");
                 historyDiffValues.add(diff8);
             }
	        autoAssignPeriodRow.set("PARAMVALUE", autoAssignPeriod);  
	        autoAssignIsDeleteEnabledRow.set("PARAMVALUE", autoAssignIsDeleteEnabled);  
        }       
        
        Row addUnknownWorkstationRow=gcDO.getRow("GlobalConfig",addUnknownWorkstationCri);
        String addUnknownWorkstation = request.getParameter("addUnknownWorkstation");
        if(!addUnknownWorkstationRow.getString("PARAMVALUE").equals(addUnknownWorkstation)) {
            FieldDiff diff7 = new FieldDiff("add_unknown_assets", Boolean.valueOf(Boolean.parseBoolean(addUnknownWorkstationRow.getString("PARAMVALUE"))), Boolean.valueOf(Boolean.parseBoolean(addUnknownWorkstation)));
                historyDiffValues.add(diff7);
        } 
        addUnknownWorkstationRow.set("PARAMVALUE", addUnknownWorkstation);  
        
        gcDO.updateRow(scanLinuxSWRow);
        gcDO.updateRow(pingDisableRow);
        gcDO.updateRow(sysnameOverDnsnameRow);
        gcDO.updateRow(addUnknownWorkstationRow);
        gcDO.updateRow(autoAssignToStateRow);
        // Same condition as above, so with auto-assign off the period and delete rows are left out
        // of the update.
        if(autoAssignToState != null && "true".equals(autoAssignToState)) {
	        gcDO.updateRow(autoAssignPeriodRow);
	        gcDO.updateRow(autoAssignIsDeleteEnabledRow);
        }
        gcDO.updateRow(dontAllowXMLImportWithoutLoginRow);
        // Only a change of the auto-assign flag touches scheduling: switching on schedules the
        // AutoAssignSchedule task, and switching off deletes its Task_Input rows. The off branch
        // unboxes the looked-up SCHEDULE_ID, so that Schedule row must exist.
        if(!autoAssignToStateOldValue.equals(autoAssignToState)) {
        	if(autoAssignToState != null && "true".equals(autoAssignToState)) {
        		 ServiceDeskUtil.scheduleTask("AutoAssignSchedule", "AutoAssignTemplate", "CommonActivities" );
        	} else {
        		 long scheduleId = (Long) DBUtilities.getInstance().getResultObject("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "AutoAssignSchedule", QueryConstants.EQUAL), "SCHEDULE_ID");
        		 DeleteUtil.executeDelete("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        		 logger.log(Level.INFO, "Deleted the task instance for the scheduleName : AutoAssignSchedule");
        	}
        }
        // All row changes reach the database here, after the schedule work above, inside the
        // transaction begun in execute.
        ResourcesUtil.getInstance().update(gcDO);
        if (!historyDiffValues.isEmpty()) {
            HashMap<String, Object> paraMap = new HashMap<>();
            paraMap.put("module", "scan_settings");
            paraMap.put("operation", "edit");
            // The audit entity is whichever of the eight GlobalConfig rows the DataObject returns
            // first.
            paraMap.put("entityId", gcDO.getFirstRow("GlobalConfig")
                    .getLong("GLOBALCONFIGID"));
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, paraMap);
        }
        
        // Boolean.valueOf(String) yields true only for "true" ignoring case, so a missing
        // swScanEnabled parameter turns this shared static switch off; it changes before execute
        // commits.
        NodeDiscovery.scan_sw_linux = Boolean.valueOf(scanSwLinux);
        // The log text lists the values as submitted, so a parameter that was not sent shows as
        // null.
        String loginfo= "Scan software in Solaris and AIX machines enabled: "+ scanSwLinux +"\n";
        loginfo += "Disable Ping: "+ pingDisabled +"\n";
        loginfo += "Add Unknown Assets: "+addUnknownWorkstation+"\n";
        loginfo += "Delete/Dispose workstations and servers that have not been scanned in the last N days: "+autoAssignToState+"\n";
        loginfo += "sysname over DNSname: "+ sysnameOverDnsname +"\n";        
        loginfo += "Stop uploading scanned XMLs via non-login URL: "+ dontAllowXMLImportWithoutLogin +"\n";
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Scan Settings - General", loginfo + "updated for IT Helpdesk: "+ MDHThreadLocal.getHelpdesk(), "LOG INFO", 2, 2);
	}
	
	/**
	 * Rewrites the ComplianceCalculation Periodic row with the new period and unit, moves its
	 * Task_Input SCHEDULE_TIME to the given start, and audits period and unit changes under the
	 * schedule id. Does nothing when the schedule is not found, and any exception is printed and
	 * swallowed, so the caller sees no failure.
	 */
	private void updateScheduletimePeriod(int timePeriod,String unitOfTime, Timestamp scheduleStartTime) throws Exception
	{
		try{
			Long scheduleId = getScheduleID("ComplianceCalculation");
			if(scheduleId != null) 
	        {
	            UpdateQuery uquery = new UpdateQueryImpl("Periodic");
	    		uquery.setCriteria(new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL));
	    		List<FieldDiff> diffValues = new ArrayList<FieldDiff>();
	    		DataObject dataObject = ResourcesUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL));
	    		// TIME_PERIOD is read as a long and compared to the int, e.g. stored 2 and new 3
	    		// gives a compliance_time_period diff of 2 -> 3.
	    		if(dataObject.getFirstRow("Periodic").getLong("TIME_PERIOD") != timePeriod) {
	            	FieldDiff diff1 = new FieldDiff("compliance_time_period", dataObject.getFirstRow("Periodic").getLong("TIME_PERIOD"), timePeriod);
	          		   diffValues.add(diff1);
	            }
	    		// Both columns are set on every call, changed or not; the diffs decide only what
	    		// is audited.
	    		uquery.setUpdateColumn("TIME_PERIOD",timePeriod);	    		
	    		if(!dataObject.getFirstRow("Periodic").getString("UNIT_OF_TIME").equals(unitOfTime)) {
	    			FieldDiff diff2 = new FieldDiff("compliance_unit_of_time", dataObject.getFirstRow("Periodic").getString("UNIT_OF_TIME"), unitOfTime);
	  		   		diffValues.add(diff2);
	    		}
	    		uquery.setUpdateColumn("UNIT_OF_TIME",unitOfTime);
	    		ResourcesUtil.getInstance().update(uquery);
	    		// A fresh UpdateQuery is needed for the second table; the start time is written to
	    		// every Task_Input row of this schedule.
	    		uquery = new UpdateQueryImpl("Task_Input");
	    		uquery.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL));
	    		uquery.setUpdateColumn("SCHEDULE_TIME",scheduleStartTime);
	    		ResourcesUtil.getInstance().update(uquery);
	    		 if(!diffValues.isEmpty()) {
		              HashMap<String, Object> paraMap = new HashMap<String, Object>();
		              paraMap.put("module", "scan_settings");
		              paraMap.put("operation", "edit");
		              paraMap.put("entityId", scheduleId);
		              AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(diffValues, null, paraMap);
		          }
	        }
		}
			catch(Exception e){
				e.printStackTrace();
		}
    }
	
	

	/**
	 * Synchronizes InvalidServiceTagList with the submitted tags, separated by #_#: stored tags
	 * absent from the submission are deleted, and submitted tags not yet stored are added. For
	 * example, stored A and B with input "B#_#C" deletes A, keeps B, adds C and logs [A, C]. With
	 * null input nothing changes, but a log entry with an empty list is still written.
	 */
	private void addInvalidServiceTagList(String servicetagString) throws Exception {
		DataObject oldServiceTagDo = ResourcesUtil.getInstance().get("InvalidServiceTagList", (Criteria) null);
		List deletedList = new ArrayList();
		List list = new ArrayList();
		if (servicetagString != null) {
			// tmp is a mutable copy because matched tags are removed from it, leaving only the new
			// ones after the loop.
			List tmp=new ArrayList(Arrays.asList(servicetagString.split("#_#")));
			Iterator it = oldServiceTagDo.getRows("InvalidServiceTagList");
			Row row=null;
			String serviceTag=null;
			while (it.hasNext()) {
				row = (Row) it.next();
				serviceTag=row.getString("SERVICETAG");
				// Matching uses the untrimmed input parts, while new rows below are stored
				// trimmed.
				if (tmp.contains(serviceTag)) {
					tmp.remove(row.getString("SERVICETAG"));
				} else {
					deletedList.add(serviceTag);
					list.add(serviceTag);
				}
			}
			for (int i = 0; i < tmp.size(); i++) {
				serviceTag=((String) tmp.get(i)).trim();
				Row servicetagRow = new Row("InvalidServiceTagList");
				servicetagRow.set("SERVICETAG", serviceTag);
				oldServiceTagDo.addRow(servicetagRow);
				list.add(serviceTag);
			}
			// The rows to delete are fetched before they are deleted, so their INVALIDSERVICETAGID
			// values are still available for the audit entries below.
			DataObject serviceTagDelDo = ResourcesUtil.getInstance().get("InvalidServiceTagList", new Criteria(Column.getColumn("InvalidServiceTagList", "SERVICETAG"), deletedList.toArray(), QueryConstants.IN));
			oldServiceTagDo.deleteRows("InvalidServiceTagList", new Criteria(Column.getColumn("InvalidServiceTagList", "SERVICETAG"), deletedList.toArray(), QueryConstants.IN));
			ResourcesUtil.getInstance().update(oldServiceTagDo);
			if (tmp.size() > 0) {
				// Added rows are read back after the update to get the INVALIDSERVICETAGID values
				// assigned on insert; each gets its own audit entry, wrapped in a one-row
				// DataObject.
				DataObject serviceTagAddDo = ResourcesUtil.getInstance().get("InvalidServiceTagList", new Criteria(Column.getColumn("InvalidServiceTagList", "SERVICETAG"), tmp.toArray(), QueryConstants.IN));
				it = serviceTagAddDo.getRows("InvalidServiceTagList");
				while (it.hasNext()) {
					 row = (Row) it.next();
		              HashMap<String, Object> paraMap = new HashMap<String, Object>();
		              paraMap.put("module", "invalid_service_tag");
		              paraMap.put("operation", "invalid_service_tag_add");
		              paraMap.put("entityId", row.getLong("INVALIDSERVICETAGID"));
		              DataObject serviceTagAddSDo = ResourcesUtil.getInstance().constructDataObject();
				      serviceTagAddSDo.addRow(row);
		              AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(serviceTagAddSDo, null, paraMap);
				}
			}
			if (deletedList.size() > 0) {
				it = serviceTagDelDo.getRows("InvalidServiceTagList");
				while (it.hasNext()) {
					row = (Row) it.next();
		              HashMap<String, Object> paraMap = new HashMap<String, Object>();
		              paraMap.put("module", "invalid_service_tag");
		              paraMap.put("operation", "invalid_service_tag_delete");
		              paraMap.put("entityId", row.getLong("INVALIDSERVICETAGID"));
		              DataObject serviceTagDelSDo = ResourcesUtil.getInstance().constructDataObject();
				      serviceTagDelSDo.addRow(row);
		              // Deletions pass the one-row DataObject as the second argument and additions
		              // as the first, each with its own operation name.
		              AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, serviceTagDelSDo, paraMap);
				}
			}
		}
		// Lists deleted and added tags together in one line, without marking which is which.
		String loginfo= "Invalid Tags updated:\n"+list.toString()+"\nfor IT Helpdesk: "+ MDHThreadLocal.getHelpdesk();
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Scan Settings - General", loginfo, "LOG INFO", 2, 2);
	}
}
