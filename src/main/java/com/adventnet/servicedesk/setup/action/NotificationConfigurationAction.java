/*
 * Serves the admin screen for viewing and saving notification templates. With no mode and a
 * notifType, it loads the stored NotificationContent row into the form, runs access checks, and
 * fills request attributes with the display name and the placeholder option lists for subject and
 * body before picking a forward. With mode "update" over POST, it repeats the checks, writes the
 * form's subject and content back, and records a field-level audit entry for some modules. Both
 * paths go through getNotificationConfiguration. Two protected hooks, getModifiedContentForMSP and
 * updateNotificationContentForMSP, let subclasses change MSP-licensed content handling; here the
 * first returns the content unchanged and the second does nothing.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.form.NotificationConfigurationForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NotificationConfigurationAction {

    private Logger logger = Logger.getLogger(NotificationConfigurationAction.class.getName());
    
    /**
     * Dispatches on the mode parameter: a null mode with a notifType renders the template,
     * "update" saves it, and any other combination falls through to the "success" forward. The
     * module lookup reads the form's notifType, whereas the catalog, MSP and approval-level checks
     * read the request parameter.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// The admin tab title is set only for Technician users.
    	if(ServiceDeskUtil.getInstance().getUserType().equals("Technician")){
        	request.setAttribute("tabName",  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        }
    	NotificationConfigurationForm f = (NotificationConfigurationForm) form;
        String notifType = request.getParameter("notifType");
        String onlyContentPage = request.getParameter("onlyContentPage");
        logger.log(Level.INFO, "Notification type : {0} - only content page "+onlyContentPage, notifType);
        String mode = request.getParameter("mode");
        String notifyModuleStr = ServiceDeskUtil.getNotificationModule(f.getNotifType());
    	// Request and Approval templates in this list are gated behind the ServiceCatalog module.
    	// For example, Approval_Request_Level3 with ServiceCatalog disabled returns AuthError
    	// before anything is loaded or saved.
    	if(("Request".equalsIgnoreCase(notifyModuleStr) || "Approval".equalsIgnoreCase(notifyModuleStr)) && notifType!=null){
    		ArrayList<String> catalogLicenseNotificationTypes = new ArrayList<String>(Arrays.asList("Auto_IM_RequestWaiting_Editor",
    				"Auto_IM_RequestWaiting_Requester","Auto_IM_RequestUpdated_Requester","Auto_IM_RequestWaiting_Requester_EditorModified","Auto_IM_RequestWaiting_EditorCancelled",
    				"Auto_IM_RequestWaiting_EditorModified","ServiceSLAUpdate_Requester_E-Mail","DCTaskUpdate","Auto_IM_RequestUpdated_Technician","ServiceSLAUpdate_Technician_E-Mail",
    				"Approval_Request_Level2","Approval_Request_Level3","Approval_Request_Level4","Approval_Request_Level5","ApproveIfAlreadyApproved"));
    		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && catalogLicenseNotificationTypes.contains(notifType)){
    			return mapping.findForward("AuthError");
    		}
    	}
        if(mode==null && notifType!=null){
            try{
            	// Besides returning the row, this call copies subject and content into the form,
            	// which the rendered page uses.
            	DataObject notDOObject = getNotificationConfiguration(notifType, f);
                if(notDOObject != null && notDOObject.containsTable("NotificationContent")){
                    Row notDORow = notDOObject.getFirstRow("NotificationContent");
                    if(notDORow!=null){
                        // Exposes the row's primary key to the page; when no row exists the
                        // attribute is simply not set.
                        Long notificationcontentid = notDORow.getLong("NOTIFICATIONCONTENTID");
                        request.setAttribute("notificationcontentid",notificationcontentid);
                    }
                }
            }
            catch(Exception e){
                // A load failure is printed and rendering continues, so the page can show an
                // unfilled form.
                e.printStackTrace();
            }
            // Under an MSP license, an SDSiteAdmin without HelpdeskConfig may open only
            // BusinessRule templates; every other type is refused.
            if(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && !notifType.contains("BusinessRule")){
                return mapping.findForward("AuthError");
            }
            // RequesterLogin_E-Mail in an MDH setup is limited to SDOrgAdmin users unless the
            // setup is an IT helpdesk. Notify_PortalOwner is refused outside MDH setups.
            if("RequesterLogin_E-Mail".equals(f.getNotifType()) && MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))
            {
                if(!MDHSettings.getInstance().isITHelpdesk())
                {
                    return mapping.findForward("AuthError");
                } 
            }
            else if("Notify_PortalOwner".equals(f.getNotifType()) && !MDHSettings.getInstance().isMDHSetup())
            {
                return mapping.findForward("AuthError");
            }
            // Purchase request notifications are only shown when purchase requests are enabled
            if(ServiceDeskUtil.getInstance().isPurchaseRequestEnabled() && ("PRPendingApprovalNotification".equals(notifType) || "PRApprovedNotification".equals(notifType) || "PRRejectedNotification".equals(notifType) || "PRCloseNotification".equals(notifType) || "PRCancelNotification".equals(notifType) || "PRReceivedNotification".equals(notifType) || "PRPartiallyReceivedNotification".equals(notifType)|| "PROverdueNotification".equals(notifType))
                    || !("PRPendingApprovalNotification".equals(notifType) || "PRApprovedNotification".equals(notifType) || "PRRejectedNotification".equals(notifType) || "PRCloseNotification".equals(notifType) || "PRCancelNotification".equals(notifType) || "PRReceivedNotification".equals(notifType) || "PRPartiallyReceivedNotification".equals(notifType)|| "PROverdueNotification".equals(notifType))){
                    try{
                        // Reloads the row, which populates the form again, and resolves its
                        // DISPLAYNAME key for the heading.
                        request.setAttribute("NotificationFor", getDisplayDescription(request, notifType, f));
                    }
                    catch(Exception e){
                        logger.log(Level.SEVERE,"Exception while fetching notification content.",e);
                    }
                    // Subject placeholders come first (forSubject true), with the choose prompt at
                    // index 0.
                    ArrayList list = getOption(request, notifType, true);
                    request.setAttribute("columnNames1", list);
                    String notifyModule = ServiceDeskUtil.getNotificationModule(f.getNotifType());
                    String module = notifyModule;
                    // Purchase templates are narrowed by the first $PR or $PO entry among the
                    // subject options, becoming PurchaseRequest or PurchaseOrder. If neither id
                    // appears, module stays Purchase.
                    if("Purchase".equalsIgnoreCase(module)) {
                        for(int i=0;i<list.size();i++) {
                            CommonListForm map = (CommonListForm) list.get(i);
                            if(map.getId().equals("$PR")) {
                                module = "PurchaseRequest";
                                break;
                            }
                            else if(map.getId().equals("$PO")) {
                                module = "PurchaseOrder";
                                break;
                            }
                        }
                    }
        			// Index 0 of the returned list is used as the entity id and index 1 as the
        			// modified entity id, so the list must hold at least two strings.
        			ArrayList entityList = DelimiterUtil.getInstance().getModifiedEntity(module);
        			String entityID = (String) entityList.get(0);
        			String modEntity = (String) entityList.get(1);
                    request.setAttribute("EntityId", entityID);
        			request.setAttribute("ModifiedEntityId", modEntity);
        			request.setAttribute("Notification_Module",notifyModule);
                    try{
                    	// If fetching the body options throws, list still holds the subject
                    	// options, so columnNames2 then repeats columnNames1.
                    	list = getOption(request, notifType,false);
        			}
                    catch(Exception ee){
        				logger.log(Level.SEVERE,"Exception while fetching notification content of type  : "+notifType,ee);
        			}
                    request.setAttribute("columnNames2", list);
            }
            String urlStr = "";
            // For BusinessRule templates the element1 and element2 parameters are carried into the
            // query string; a missing parameter is appended as the text null.
            if(notifType.startsWith("BusinessRule_EMail")||notifType.startsWith("BusinessRule_SMS")){
                String element1 = request.getParameter("element1");
                String element2 = request.getParameter("element2");
                urlStr = "?element1="+element1+"&element2="+element2;
            }
            // Content-only requests skip the asset check below. They return a new forward built
            // from the configured onlyContentPage path plus any query string, for example
            // path?element1=a&element2=b.
            if(onlyContentPage!=null && onlyContentPage.equals("yes")){
            	ActionForward af = mapping.findForward("onlyContentPage");
            	String path = af.getPath();
            	if(notifType.startsWith("BusinessRule_EMail")||notifType.startsWith("BusinessRule_SMS")){
                    path = path + urlStr;
                }
            	logger.log(Level.INFO,"The path for business rule notification redirection "+path);
            	ActionForward newAF = new ActionForward(path);
            	return newAF;
            }
            // Asset, loan, software, purchase-order and contract templates get the
            // isAssetNotifications flag and their own forward; other types fall through to
            // "success".
            if("notifyLoanExpiry".equals(notifType)||"notifyProhibitedSWToUsers".equals(notifType)||"POPartiallyReceivedNotificationForSRT".equals(notifType)||"POReceivedNotificationForSRT".equals(notifType)||"POCanceledNotificationForSRT".equals(notifType)||"PORejectedNotificationForSRT".equals(notifType)||"POCanceledNotification".equals(notifType)||"PORejectedNotification".equals(notifType)||"POApprovedNotification".equals(notifType)||"POPendingApprovalNotification".equals(notifType)||"Purchase_Notification".equals(notifType)||"Contract_Notification".equals(notifType)||"AssignOwnerNotification".equals(notifType)||"NewLoanNotification".equals(notifType)||"ReturnAssetNotification".equals(notifType)||"ExtendLoanNotification".equals(notifType)||"notifyThresholdCountCrossover".equals(notifType)){
            request.setAttribute("isAssetNotifications", "yes");
            return mapping.findForward("notificationContent");
        }
        }
        else if("update".equals(mode)){
        	// Saves are accepted only over POST.
        	if(!"POST".equals(request.getMethod())){
    			return mapping.findForward("AuthError");
			}
            try{
            	// Repeats the display-path MDH checks so that a direct save cannot bypass them.
            	if("RequesterLogin_E-Mail".equals(f.getNotifType()) && MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))
                {
                    if(!MDHSettings.getInstance().isITHelpdesk())
                    {
                        return mapping.findForward("AuthError");
                    } 
                }
                else if("Notify_PortalOwner".equals(f.getNotifType()) && !MDHSettings.getInstance().isMDHSetup())
                {
                    return mapping.findForward("AuthError");
                }
            	
    	    	String notifType1 = f.getNotifType();
    	    	if(notifType.startsWith("Approval_Request")){
    	    		// The level is the last character of the type, so Approval_Request_Level3
    	    		// gives 3, and any level above 1 needs ServiceCatalog. A last character that
    	    		// is not a digit makes parseInt throw; the catch below logs it and the method
    	    		// ends with "success".
    	    		int lvl = Integer.parseInt(notifType.substring(notifType.length()-1));
    	    		if(lvl > 1){
    	    			if(!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
    	    				return mapping.findForward("AuthError");
    	    			}
    	    		}
    	    	}
            	// This uses the same PR gate as the display path, here on the form's type. When it
            	// fails, the save is skipped without notice, but the forwards below still run.
            	if(ServiceDeskUtil.getInstance().isPurchaseRequestEnabled() && ("PRPendingApprovalNotification".equals(notifType1) || "PRApprovedNotification".equals(notifType1) || "PRRejectedNotification".equals(notifType1) || "PRCloseNotification".equals(notifType1) || "PRCancelNotification".equals(notifType1) || "PRReceivedNotification".equals(notifType1) || "PRPartiallyReceivedNotification".equals(notifType1)|| "PROverdueNotification".equals(notifType1))
                        || !("PRPendingApprovalNotification".equals(notifType1) || "PRApprovedNotification".equals(notifType1) || "PRRejectedNotification".equals(notifType1) || "PRCloseNotification".equals(notifType1) || "PRCancelNotification".equals(notifType1) || "PRReceivedNotification".equals(notifType1) || "PRPartiallyReceivedNotification".equals(notifType1)|| "PROverdueNotification".equals(notifType1))){
                		setNotificationConfiguration(f);
            	}
                String notifyModule = ServiceDeskUtil.getNotificationModule(notifType1);
                request.setAttribute("Notification_Module",notifyModule);
                // Asset, loan, booking, purchase and BusinessRule templates return to the content
                // page with updated=true so it can show the saved state. Software, Purchase and
                // Contract modules that do not match here go to the asset listing.
                if("AssetBooking".equals(notifyModule) || "PROpenNotification".equals(notifType1) || "PRPendingApprovalNotification".equals(notifType1) || "notifyThresholdCountCrossover".equals(notifType1) || "PRApprovedNotification".equals(notifType1) || "PRRejectedNotification".equals(notifType1) || "PRCloseNotification".equals(notifType1) || "PRCancelNotification".equals(notifType1) || "PRReceivedNotification".equals(notifType1) || "PRPartiallyReceivedNotification".equals(notifType1) || "PROverdueNotification".equals(notifType1) || "notifyProhibitedSWToUsers".equals(notifType1) || "Purchase_Notification".equals(notifType1) || "POCanceledNotification".equals(notifType1) || "POApprovedNotification".equals(notifType1) || "PORejectedNotificationForSRT".equals(notifType1) || "PORejectedNotification".equals(notifType1) || "POCanceledNotificationForSRT".equals(notifType1) || "POPendingApprovalNotification".equals(notifType1) || "POReceivedNotificationForSRT".equals(notifType1) || "POPartiallyReceivedNotificationForSRT".equals(notifType1) || "POCanceledNotificationForSRT".equals(notifType1) || "Contract_Notification".equals(notifType1) || notifType1.contains("BusinessRule_EMail") || notifType1.contains("BusinessRule_SMS") || "Loan".equals(notifyModule) || "Asset".equals(notifyModule)){
                	request.setAttribute("updated", "true");
                	return mapping.findForward("onlyContentPage");
                }
                else if("Software".equals(notifyModule) || "Purchase".equals(notifyModule) || "Contract".equals(notifyModule)){
                    return mapping.findForward("asset");
                }
                else if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))
                {
                	// MDH saves by an SDOrgAdmin return null, so no forward is chosen here.
                	return null;
                }
                return mapping.findForward("cancel");
            }
            catch(Exception e){
                // A save failure is logged and execution falls through to the "success" forward.
                logger.log(Level.SEVERE,"Exception while fetching notification content.",e);
            }
        }
        return mapping.findForward("success");
    }
    
    
    /**
     * Queries every NotificationContent row whose NOTIFICATIONTYPE equals notifType; callers read
     * only the first row.
     */
    protected DataObject getNotificationConfiguration(String notifType) throws Exception {
        Criteria c = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),notifType,QueryConstants.EQUAL);
        DataObject dObject = DataAccessUtil.getInstance().get("NotificationContent",c);
        return dObject;
    }

    /**
     * When a form is given, it stamps the form's notifType and copies SUBJECT and CONTENT into it,
     * with CONTENT passed through getModifiedContentForMSP. An empty result leaves the form's
     * subject and content as they were.
     */
    private DataObject getNotificationConfiguration(String notifType, NotificationConfigurationForm f) throws Exception {
        DataObject dObject = getNotificationConfiguration(notifType);
        if(f!=null){
            f.setNotifType(notifType);
            if(!dObject.isEmpty()) {
                Row r = dObject.getFirstRow("NotificationContent");
                f.setSubject((String)r.get("SUBJECT"));
                f.setContent(getModifiedContentForMSP((String)r.get("CONTENT"), notifType));
            }
        }
        return dObject;
    }

    /**
     * Subclass hook for MSP content; here the content is returned unchanged.
     */
    protected String getModifiedContentForMSP(String content, String notifType) throws Exception {
        return content;
    }

    /**
     * Normalises the form's subject and content, then inserts a new row when the type has none or
     * updates the existing one. Changes are audited for the Problem, Solution, Request and ESM
     * modules. Nothing happens for a null or empty type.
     */
    protected void setNotificationConfiguration(NotificationConfigurationForm f) throws Exception {
        String notifType = f.getNotifType();
        if(notifType!=null && !notifType.equals("")) {
            String subject = f.getSubject();
            String content = f.getContent();
            // Subjects become a single line. A CRLF turns into one space because \n is replaced
            // before \r is dropped: "A\r\nB" becomes "A\r B" and then "A B", while a bare \r is
            // removed with no space.
            subject = subject.replace("\n", " ");
            subject = subject.replace("\r", "");
            // Content is cleaned in three passes before the audit comparison, so the diff compares
            // cleaned text against the stored value.
            content = HtmlParser.getInstance().removeImageAPIURLs(content);
            content = StringUtil.getInstance().removeJunkInNotification(content);
            content = StringUtil.getInstance().getCleanHTML(content);
            DataObject dObject = getNotificationConfiguration(notifType);
            // A type with no stored row gets a new row holding only type, subject and content; no
            // audit entry is written for inserts.
            if(dObject.isEmpty()) {
                dObject = ResourcesUtil.getInstance().constructDataObject();
                Row  r = new Row("NotificationContent");
                r.set("NOTIFICATIONTYPE",notifType);
                r.set("SUBJECT",subject);
                r.set("CONTENT",content);
                dObject.addRow(r);
                ResourcesUtil.getInstance().add(dObject);
            }
            else {
                Row r = dObject.getFirstRow("NotificationContent");
                List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
                String module = r.getString("MODULE");
                List<String> historyModulesList = Arrays.asList(new String[] {"Problem", "Solution", "Request", "ESM"});
            	// isEsm stays null rather than false outside an ESM directory and is passed to the
            	// audit parameters as is.
            	Boolean isEsm = null;
            	if(MDHThreadLocal.isESMDirectory()){
            		isEsm = true;
            	}
                if(historyModulesList.contains(module)){
                	// The old values are read before the row is changed, so the diffs capture the
                	// prior text under the keys title and description.
                	String oldSubject = r.getString("SUBJECT");
                    String oldContent = r.getString("CONTENT");
                    if(!oldSubject.equals(subject)){
                    	historyDiffValues.add(new FieldDiff("title", oldSubject, subject));
                    }
                    if(!oldContent.equals(content)){
                    	historyDiffValues.add(new FieldDiff("description", oldContent, content));
                    }
                }
                // MSP licenses hand the write to updateNotificationContentForMSP, which is empty
                // in this class. The audit step below still runs.
                if(ServiceDeskUtil.getInstance().isMSPLicense()) {
                    updateNotificationContentForMSP(dObject, subject, content);
                }
                else {
                    r.set("SUBJECT",subject);
                    r.set("CONTENT",content);
                    dObject.updateRow(r);
                    ResourcesUtil.getInstance().update(dObject);
                }
                // The audit runs only when the subject or content changed. It records an edit
                // against the row id under the entity name mapped from the module.
                if(!historyDiffValues.isEmpty() && historyModulesList.contains(module)){
                	AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, 
                			null, 
                			AdminAuditHistoryUtil.getParamMapForAdminAudit("edit",
                				getAPIEntityNameForModule(module),
                				r.getLong("NOTIFICATIONCONTENTID"),
                                null,
                                null,
                                isEsm
                		));
                }
            }
        }
    }

    /**
     * Subclass hook that receives the loaded DataObject and the cleaned values; it does nothing in
     * this class.
     */
    protected void updateNotificationContentForMSP(DataObject dObject, String subject, String content) throws Exception {

    }
    
    
    /**
     * Fetches the placeholder options for the subject (forSubject true) or the body, and prepends
     * a localized choose entry with id 0, so index 0 is always the prompt.
     */
    private ArrayList getOption(HttpServletRequest request,String notifType,boolean forSubject) throws Exception{
        ArrayList list = NotificationStringParser.getInstance().getOptionsForType(request,notifType,forSubject);
        CommonListForm clf = new CommonListForm();
        clf.setId("0");
        clf.setName(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.notificationrules.customize.notify.template.choose"));
        list.add(0,clf);
        return list;
    }
    
    /**
     * Resolves DISPLAYNAME as an i18n key. Approval_Request types pass their last character as the
     * message argument, so Approval_Request_Stage1 gives "1". Without ServiceCatalog, Stage1
     * switches to a fixed approval key instead. If the lookup fails, the raw key is returned.
     */
    private String getDisplayDescription(HttpServletRequest request,String notifType,NotificationConfigurationForm f) throws Exception{ 
        SDResourceBundle bnd = new SDResourceBundle(request);
        DataObject notDO = getNotificationConfiguration(notifType, f);
        String i18nKey = (String)notDO.getFirstValue("NotificationContent","DISPLAYNAME");
        String value = i18nKey;
        try{
            if(notifType.startsWith("Approval_Request")){
                value = bnd.getString(i18nKey,new String[]{notifType.substring(notifType.length()-1)});
                if(!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && notifType.equals("Approval_Request_Stage1")){
                    value = bnd.getString("sdp.admin.notificationrules.customize.notify.approval.content");
                }
            }
            else{
                value = bnd.getString(i18nKey);
            }
        }
        catch(Exception ex){
            System.out.println("ERROR!. Value for key "+i18nKey+" not found");
        }
        return value;
    }
    /**
     * Maps a module to the entity name used by the admin audit. An ESM directory always maps to
     * esm_notification_rule whatever the module; other modules, including ESM outside an ESM
     * directory, pass through unchanged.
     */
    private String getAPIEntityNameForModule(String module) throws Exception{
    	if(MDHThreadLocal.isESMDirectory()){
    		return "esm_notification_rule";
    	}
    	else if("Problem".equalsIgnoreCase(module)){
    		return "problem_notification_rule";
    	}
    	else if("Solution".equalsIgnoreCase(module)){
    		return "solution_notification_rule";
    	}
    	else if("Request".equalsIgnoreCase(module)){
    		return "request_notification_rule";
    	}
    	else {
    		return module;
    	}
    }
}
