package com.calvodex.servicedesk.setup.util;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.setup.SSConstants;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SecuritySettingsUtil
{
	private static Logger logger = Logger.getLogger(com.calvodex.servicedesk.setup.util.SecuritySettingsUtil.class.getName());
	private JSONObject selectedResponseHeaders = null;
	private String serverHome = System.getProperty("server.dir");
	private String separator = File.separator;

	
	public static String getPasswordWarningMessage(final String errorMsg, final HttpServletRequest request)throws Exception {
		final SDResourceBundle bnd = new SDResourceBundle(request);
		String warningSourceAttributeVal = errorMsg;
		// Only these five messages are matched, case-insensitively and in full. Any other message
		// is returned unchanged.
		if(errorMsg.equalsIgnoreCase("Old password specified does not match"))
		{
			warningSourceAttributeVal = bnd.getString("sdp.header.personalize.changepwd.failure.incorrectoldpwd");
		}
		else if(errorMsg.equalsIgnoreCase("Old password not specified"))
		{
			warningSourceAttributeVal = bnd.getString("sdp.header.personalize.changepwd.failure.oldpwdnull");
		}
		else if(errorMsg.equalsIgnoreCase("New password not specified"))
		{
			warningSourceAttributeVal = bnd.getString("sdp.header.personalize.changepwd.failure.newpwdnull");
		}
		else if(errorMsg.equalsIgnoreCase("Confirm password does not match"))
		{
			warningSourceAttributeVal = bnd.getString("sdp.header.personalize.changepwd.failure.newpwdnotequal");
		}
		else if(errorMsg.equalsIgnoreCase("Confirm password not specified"))
		{
			warningSourceAttributeVal= bnd.getString("sdp.header.personalize.changepwd.failure.cnfpwdnull");
		}
		else if(errorMsg.contains("Length of the new password is smaller than expected value of"))
		{
			// The length shown comes from the current policy's min_length, not from the message.
			warningSourceAttributeVal = bnd.getString("sdp.pwdpolicy.min.length.warning", new Object[]{(Integer)SecuritySettingsUtil.getPasswordPolicy().getInt("min_length")});
		}
		return warningSourceAttributeVal;
	}

	public static String validateForPasswordRule(final String loginName, final String newPassword) throws Exception {
		new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		String errorMessage = "success";
		// When the policy is disabled, "success" is returned without any check. Callers compare
		// against this literal.
		if (!isPasswordPolicyEnabled()) {
			return errorMessage;
		}
		try {
			final Criteria pwdRuleCrit = new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), (Object)"Normal", 0);
			final Long pwdRuleID = (Long)DBUtilities.getInstance().getResultObject("AaaPasswordRule", pwdRuleCrit, "PASSWDRULE_ID");
			final Row passRuleRow = AuthDBUtil.getRowMatching("AaaPasswordRule", "PASSWDRULE_ID", (Object)pwdRuleID);
			AuthUtil.validateForPasswordRule(loginName, newPassword, passRuleRow);
			
		} catch (Exception ex) {
			// The exception message from the rule check is turned into a localized warning for the
			// current request.
			final HttpServletRequest request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
			new SecuritySettingsUtil();
			errorMessage = getPasswordWarningMessage(ex.getMessage(), request);
		}
		return errorMessage;
	}
	
	public static boolean validateNewPassword(final JSONObject jsonObject) throws Exception {
    	// Without USERID, the logged-in user's password is checked.
    	Long userId = jsonObject.has("USERID") ? jsonObject.getLong("USERID") : ServiceDeskUtil.getInstance().getUserId().longValue();
        final String loginName = (String)ServiceDeskUtil.getInstance().getLoginNameFor(userId);
        final String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
        final String newPassword = jsonObject.getString("newPwd");
    	final DataObject accountDO = AuthDBUtil.getAccountPasswordDO(loginName, "AdventNetServiceDesk", domainName);
    	// With no password record for the account, the new password is accepted.
    	if (accountDO.isEmpty()) {
    		return true;
    	}
    	final Row passProfileRow = accountDO.getFirstRow("AaaPasswordProfile");
    	final int oldpass_remembered = (Integer)passProfileRow.get("NUMOF_OLDPASSWD");
    	// When NUMOF_OLDPASSWD is -1, neither the current nor the old passwords are compared, so
    	// any new password is accepted.
    	if (oldpass_remembered != -1) {
    		final Iterator oldPassItr = accountDO.getRows("oldPass");
    		// The new password is hashed with each stored row's own salt and algorithm, so reuse
    		// is caught even after the algorithm changed.
    		if (accountDO.getRow("currentPass")!=null &&  AuthUtil.getEncryptedPassword(newPassword, accountDO.getRow("currentPass").getString("SALT"), accountDO.getRow("currentPass").getString("ALGORITHM")).equals(accountDO.getRow("currentPass").getString("PASSWORD"))) {
    			return false;
    		}
    		Row oldPassRow = null;
    		String oldPasswd = null;
    		String salt = null;
    		while (oldPassItr.hasNext()) {
    			oldPassRow = (Row)oldPassItr.next();
    			salt = (String)oldPassRow.get("SALT");
    			oldPasswd = (String)oldPassRow.get("PASSWORD");
    			final String algorithm = (String)oldPassRow.get("ALGORITHM");
    			if (AuthUtil.getEncryptedPassword(newPassword, salt, algorithm).equals(oldPasswd)) {
    				return false;
    			}
    		}
    	}
    	return true;
    }
	
	private void updateHTTPCompression(boolean canOff) throws Exception{
		// The files are updated in order. A failure stops the rest, and files already written stay
		// changed.
		updateHTTPCompression(canOff,new File(serverHome + separator + "conf" + separator + "server.xml"));
		updateHTTPCompression(canOff,new File(serverHome + separator + "conf" + separator +"server_http.xml"));
		updateHTTPCompression(canOff,new File(serverHome + separator + "conf" + separator + "server_https.xml"));
	}
	/**
	 * Every Connector in the file gets the same compression value, and the file is always
	 * rewritten.
	 */
	private void updateHTTPCompression(boolean canOff,File file) throws Exception{
	    try {
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        Document document = VulnerabilityUtil.getInstance().applyXXEFix(factory).parse(file);
	        Element rootElement = document.getDocumentElement();
	        NodeList nodeList = rootElement.getElementsByTagName("Connector");
	        String val = canOff ? "off" : "on"; 
	        for (int i = 0; i < nodeList.getLength(); i++){
	        	Element prop = (Element) nodeList.item(i);
	        	prop.setAttribute("compression", val);
	        }
	        writeToFile(document, file);
	    } catch (Exception e){
	      e.printStackTrace();
	      throw e;
	    }
	}
	
	
	private void updateSecureAttachmentsConfig(final boolean isEnable, String securePassword) throws Exception {
		try {
			// While the attachment schedule is running, the whole update is skipped without an
			// error or an audit entry.
			if(!AttachmentUtil.getInstance().isPasswordProtectedAttachmentScheduleRunning()) {
				ArrayList fieldDiffArrayList = new ArrayList();
				if(isEnable) {
					// A change is audited as a password update only when a password is already
					// stored and differs. Otherwise, including when none is stored, it is audited
					// as protection switched from false to true.
					if(AttachmentUtil.getInstance().getSecurePasswordForHelpDesk() != null && !SecurityUtil.getInstance().decryptDataWithRSA(securePassword).equals(AttachmentUtil.getInstance().getSecurePasswordForHelpDesk())) {
						addToFieldDiff(fieldDiffArrayList, "file_attachment_password", "", "Updated");
					}
					else {
						addToFieldDiff(fieldDiffArrayList, "file_attachment_protection", "false", "true");
					}
					// The value arrives RSA-encrypted and is stored decrypted.
					securePassword = SecurityUtil.getInstance().decryptDataWithRSA(securePassword);
                    DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
                    final Row rowObj = new Row("AttachmentAuthConfig");
                    rowObj.set("AUTHENTICATIONKEY", (Object)securePassword);
                    dObject.addRow(rowObj);
                    // The row returned by add carries the generated ID used as AUTHENTICATIONID
                    // below.
                    dObject = ResourcesUtil.getInstance().add(dObject);
                    // No criteria is set on this query.
                    UpdateQuery uQuery = new UpdateQueryImpl("ESMSecureAttachmentConfig");
                    uQuery.setUpdateColumn("ISPASSWORDPROTECTED", (Object)Boolean.TRUE);
                    uQuery.setUpdateColumn("AUTHENTICATIONID",dObject.getFirstRow("AttachmentAuthConfig").getLong("ID"));
                    ResourcesUtil.getInstance().update(uQuery);
				}
				else {
					// Disabling only clears the reference; the stored AttachmentAuthConfig row is
					// not removed here.
					UpdateQuery uQuery = new UpdateQueryImpl("ESMSecureAttachmentConfig");
                    uQuery.setUpdateColumn("ISPASSWORDPROTECTED", (Object)Boolean.FALSE);
                    uQuery.setUpdateColumn("AUTHENTICATIONID",(Object)null);
                    addToFieldDiff(fieldDiffArrayList, "file_attachment_protection", "true", "false");
                    ResourcesUtil.getInstance().update(uQuery);
				}
				Map paramap = new HashMap();
            	paramap.put("module", "security_settings");
            	paramap.put("entityId", 1L);
    			paramap.put("operation", "edit");
                paramap.put("subEntityModule", "general_security_settings");
                paramap.put("name", "Security settings have been successfully updated");
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramap);
                
                String scheduleName = "PasswordProtectedAttachmentSchedule";
                String templateName = "PasswordProtectedAttachmentTemplate";
                final Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
                // Next start: tomorrow at 01:00:00.000
                final GregorianCalendar cal = new GregorianCalendar(Locale.US);
                cal.setTime(new Date(System.currentTimeMillis()));
                // Calendar field 5 is DAY_OF_MONTH and 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND
                // and MILLISECOND. Adding a day rolls over the month and year, so a call at 23:30
                // on 31 December gives 1 January of the next year at 01:00.
                cal.add(5, 1);
                cal.set(11, 1);
                cal.set(12, 0);
                cal.set(13, 0);
                cal.set(14, 0);
                Long scheduleID = PersistenceUtil.getIDByNameForSchedule(scheduleName);
                DataObject dObject= DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), (Object)scheduleID,0));
                // The start date is moved only when a Periodic row exists for this schedule.
                if(dObject.containsTable("Periodic")) {
                	Row periodicRow = dObject.getFirstRow("Periodic");
                	periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
                	dObject.updateRow(periodicRow);
                	dObject = ResourcesUtil.getInstance().update(dObject);
                }
                // The task is created with auditing on only when it has no inputs yet. Otherwise
                // admin status 4 is set to 3, and any other status is left as it is.
                if (scheduler.getAllTaskInput(scheduleName, templateName).size() == 0) {
                    final DataObject schTaskDO = ResourcesUtil.getInstance().constructDataObject();
                    final Row taskInputRow = new Row("Task_Input");
                    schTaskDO.addRow(taskInputRow);
                    scheduler.scheduleTask(scheduleName, templateName, schTaskDO, 1, 500, -1, "ServiceDeskCommon");
					scheduler.setScheduledTaskAuditStatus(scheduleName, templateName, Boolean.TRUE);
                }
				else if(scheduler.getScheduledTaskAdminStatus(scheduleName, templateName) == 4) {
					scheduler.setScheduledTaskAdminStatus(scheduleName, templateName, 3);
				}
			}
		}
		catch(Exception e) {
				logger.log(Level.INFO, "Error while updating password protected attachment configuration.");
				e.printStackTrace();
				throw new ValidationException("sdp.admin.security.settings.secure.attachments.update.error.msg", SSConstants.UNKNOWN_ERROR.intValue());
		}
	}
	
	public boolean isEmbeddedChatOriginAddedInSecuritySettings(String origin) throws Exception {
		boolean is_added = false;
		try {
			// The "https" test is already covered by "http".
			if (origin != null && (origin.startsWith("http") || origin.startsWith("https"))) {
				if (selectedResponseHeaders.has("Access-Control-Allow-Origin")) {
					String response_headers = selectedResponseHeaders.getString("Access-Control-Allow-Origin");
					// Entries are matched exactly and are not trimmed, so in "a, b" the second
					// entry keeps its leading space. A "trusted" entry accepts any origin.
					ArrayList<String> response_headers_list = new ArrayList<String>(Arrays.asList(response_headers.split(",")));
					if (response_headers_list.contains(origin) || response_headers_list.contains("trusted")) {
						is_added = true;
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return is_added;
	}

	private void updateICAPConfig(Boolean canEnableAVScan) throws Exception {
		try {
			File file = new File(serverHome + separator + "conf" + separator + "security-properties.xml");
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        Document document = VulnerabilityUtil.getInstance().applyXXEFix(factory).parse(file);
	        NodeList list = document.getElementsByTagName("property");
	        Element icapConfig = null;
	        // icapConfig is reset each time round, so after the loop it is null unless the named
	        // property was found.
	        for(int i = 0; i < list.getLength(); i++) {
	        	icapConfig = (Element)list.item(i);
	        	if("icap.av.config".equals(icapConfig.getAttribute("name"))) {
	        		break;
	        	}
	        	icapConfig = null;
	        }
	        
	        if(canEnableAVScan) {
	        	if(icapConfig == null) {
	        		icapConfig = document.createElement("property");
	        		icapConfig.setAttribute("name", "icap.av.config");
	        		icapConfig.setAttribute("value", "com.calvodex.servicedesk.security.IcapAvConfigurationImpl");
	        		// The property is appended to the first properties element. If there is none,
	        		// this throws before the file is written.
	        		document.getElementsByTagName("properties").item(0).appendChild(icapConfig);
	        	}
	        } else if(icapConfig != null) {
	        	document.getElementsByTagName("properties").item(0).removeChild(icapConfig);
	        }
	        // The file is rewritten even when nothing changed.
	        writeToFile(document, file);
	        // The global flag is updated only after the file was written. A failed write leaves
	        // both unchanged.
	        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ENABLE_AV", "SECURITY_SETTINGS", canEnableAVScan.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	private String getEquivalentString(boolean value) throws Exception {
		if(value) {
			return "true";
		}
		return "false";
	}
	
	private void addHistory(final JSONObject oldJSON, final JSONObject newJSON) throws Exception {
		logger.log(Level.FINE, "oldJSON -> {0} , newJSON-> {1}", new String[] { oldJSON.toString(), newJSON.toString() });
	    new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	    final HashMap<String,Object> paramMap = new HashMap<String, Object>();
	    final ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
	    paramMap.put("entityId", 1L);
	    paramMap.put("module", "password_policy");
	    paramMap.put("operation", "edit");
	    // A field is audited only when both sides have the key and the values differ.
	    if(newJSON.has("forcePasswordReset") && oldJSON.has("forcePasswordReset") && newJSON.getBoolean("forcePasswordReset") != oldJSON.getBoolean("forcePasswordReset")) {
	    	fieldDiffArrayList.add(new FieldDiff("force_password_reset",getEquivalentString(oldJSON.getBoolean("forcePasswordReset")),getEquivalentString(newJSON.getBoolean("forcePasswordReset"))));
	    }
	    if(newJSON.has("isPwdPolicyEnabled") && oldJSON.has("isPwdPolicyEnabled") && newJSON.getBoolean("isPwdPolicyEnabled") != oldJSON.getBoolean("isPwdPolicyEnabled")) {
	    	fieldDiffArrayList.add(new FieldDiff("enable_password_policy",getEquivalentString(oldJSON.getBoolean("isPwdPolicyEnabled")),getEquivalentString(newJSON.getBoolean("isPwdPolicyEnabled"))));
	    }
	    
	    // This throws if newJSON lacks isPwdPolicyEnabled. Policy details are audited only when
	    // the new policy is enabled.
	    if(newJSON.getBoolean("isPwdPolicyEnabled")) {
		    if(newJSON.has("min_length") && oldJSON.has("min_length") && newJSON.getInt("min_length") != oldJSON.getInt("min_length")) {
		    	fieldDiffArrayList.add(new FieldDiff("min_length",String.valueOf(oldJSON.getInt("min_length")),String.valueOf(newJSON.getInt("min_length"))));
		    }
		    // The two sides use different keys and types. The new side is an int count, and only
		    // exactly 1 counts as true, so a count of 2 is audited as false against the old
		    // boolean.
		    if(newJSON.has("numOf_splChar") && oldJSON.has("splChar")) {
		    	boolean isSplChar = false;
		    	if(newJSON.getInt("numOf_splChar") == 1) {
		    		isSplChar = true;
		    	}
		    	if(isSplChar != oldJSON.getBoolean("splChar")) {
		    		fieldDiffArrayList.add(new FieldDiff("numof_splchar",getEquivalentString(oldJSON.getBoolean("splChar")),getEquivalentString(isSplChar)));
		    	}
		    }
		    if(newJSON.has("mixed_case") && oldJSON.has("mixed_case") && newJSON.getBoolean("mixed_case") != oldJSON.getBoolean("mixed_case")) {
		    	fieldDiffArrayList.add(new FieldDiff("mixed_case",getEquivalentString(oldJSON.getBoolean("mixed_case")),getEquivalentString(newJSON.getBoolean("mixed_case"))));
		    }
		    // The new count is read from numOf_oldPass but the old one from previous_password.
		    if(newJSON.has("numOf_oldPass") && oldJSON.has("previous_password") && newJSON.getInt("numOf_oldPass") != oldJSON.getInt("previous_password")) {
		    	fieldDiffArrayList.add(new FieldDiff("numof_oldpass",String.valueOf(oldJSON.getInt("previous_password")),String.valueOf(newJSON.getInt("numOf_oldPass"))));
		    }
		    if(newJSON.has("password_age") && oldJSON.has("password_age") && newJSON.getInt("password_age") != oldJSON.getInt("password_age")) {
		    	// Unlike the other fields, the age values are passed as Integer, not String.
		    	fieldDiffArrayList.add(new FieldDiff("password_age",Integer.valueOf(oldJSON.getInt("password_age")),Integer.valueOf(newJSON.getInt("password_age"))));
		    }
		    if(newJSON.has("loginnameindepnt") && oldJSON.has("loginnameindepnt") && newJSON.getBoolean("loginnameindepnt") != oldJSON.getBoolean("loginnameindepnt")) { 
		    	fieldDiffArrayList.add(new FieldDiff("loginname_indepndt",getEquivalentString(oldJSON.getBoolean("loginnameindepnt")),getEquivalentString(newJSON.getBoolean("loginnameindepnt"))));
		    }
	    }
	    // No audit entry is written when nothing differs.
	    if(fieldDiffArrayList.size() > 0) {
	    	try {
	    		// The flag is set only around the audit call and is removed in finally, even when
	    		// the call fails.
	    		MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
	    		AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null,paramMap);
	    	}
	    	catch(Exception ex) {
	    		throw ex;
	    	}
	    	finally {
	    		MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
	    	}
	    }
	  }
	
	/**
	 * The map matches the one built in updateSecureAttachmentsConfig, plus the isCommonData flag
	 * and a caller-given operation.
	 */
	private Map getParamMapForAuditHistory(String operation,String subEntityModule) throws Exception {
		 Map paramap = new HashMap();
   		 paramap.put("module", "security_settings");
   		 paramap.put("entityId", 1L);
   		 paramap.put("operation",operation);
   		 paramap.put("isCommonData", true);
   		 paramap.put("subEntityModule", subEntityModule);
         paramap.put("name", "Security settings have been successfully updated");
		 return paramap;
	}
	
	private void addToFieldDiff(ArrayList fieldDiffArrayList, String columnName, String previousValue, String currentValue){
	    fieldDiffArrayList.add(new FieldDiff(columnName,previousValue,currentValue));
	  }
}
