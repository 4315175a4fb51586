/*
 * Connects the application to LDAP directory servers and imports their users as requesters.
 * Connection settings live in LDAPAdapter rows, with the password encoded in a linked PasswordInfo
 * row, and enableLDAPAuthentication puts the LDAP login module into the SDPamConf chain. An import
 * runs importUsers, then importLdap, which pages through search results, then getValuesFromLdap
 * for each page, then addUsersInSDP, which adds or updates users through API calls and records
 * each user's DN, id and manager DN. importAndAssignManagers then resolves manager DNs into
 * REPORTINGTO links. Counters, usermap and the DN maps are instance fields of the shared instance,
 * so the order of these calls matters.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.ImportLdapUserForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers use the single instance from getInstance, so its fields survive between imports.
 * clearImportCount resets the counters, and importUsers and getValuesFromLdap replace the maps
 * when a new pass starts.
 */
public class LDAPUtil
{
	private static Logger logger = Logger.getLogger(LDAPUtil.class.getName());
	/**
	 * Lazily created by getInstance and never replaced afterwards.
	 */
	private static LDAPUtil util = null;
	ADAuthenticationUtil authutil = new ADAuthenticationUtil();
	/**
	 * Maps datacount, the running entry number, to that entry's TreeMap of application field name
	 * to value. getValuesFromLdap replaces it for each search, so it holds one page or one manager
	 * lookup at a time.
	 */
	TreeMap usermap = new TreeMap();
	/**
	 * The field map of the entry being read. forSplHandling writes combined values into it
	 * directly, so it must point at the current entry while getValuesFromLdap runs.
	 */
	TreeMap userlist = new TreeMap();
	int addSuccess = 0;
	/**
	 * Incremented for failed adds, failed updates and entries without a login name alike, so it is
	 * the single failure total reported by importUsers.
	 */
	int addFailure = 0;
	int updateSuccess = 0;
	/**
	 * Set from datacount at the start of addUsersInSDP, so after the last page it equals every
	 * entry read since the last clearImportCount.
	 */
	int totalEntries = 0;
	String user = null;
	String email = null;
	/**
	 * DN of the user being processed in addUsersInSDP. It is only reassigned when an entry carries
	 * a "dn" key, so otherwise it keeps the previous entry's value.
	 */
	String dn = null;
	String displayname = null;
	String department = null;
	String fullname = "Name not Provided";
	Long ldapid = null;
	/**
	 * Counts entries read since the last clearImportCount and keys usermap. It keeps growing
	 * across pages, so with 1000-entry pages the second page uses keys 1001 to 2000.
	 */
	int datacount = 0;
	
	/**
	 * User DN mapped to that user's manager DN, as taken from a ReportingTo mapping. An entry is
	 * removed once REPORTINGTO is set or once the manager cannot be fetched, which lets the loop
	 * in importAndAssignManagers end.
	 */
	HashMap<String,String> userManagerMap = new HashMap<>();
	/**
	 * User DN mapped to the application user id from the add or update. The value is null when the
	 * API call failed, and importUsers starts each import with an empty map.
	 */
	HashMap<String,Long> userDnVsUserIdMap = new HashMap<>();
	/**
	 * Static, so it reflects an import on any instance. importUsers sets it and clears it in a
	 * finally block.
	 */
	private static boolean isLdapImportInProgress = false;
	
	/**
	 * Creates the instance on first use without any locking.
	 */
	public static LDAPUtil getInstance()
	{
		if(util == null)
		{
			util = new LDAPUtil();
		}
		return util;
	}
	
	 /**
	  * Does nothing when the LDAP module is already configured. Otherwise it removes the
	  * RememberMe module from SDPamConf, also removes the relational module when AD authentication
	  * is on, and adds LDAPLoginModule at execution order 1. It then writes a system log entry and
	  * an audit entry with the flag changing from false to true.
	  */
	 public void enableLDAPAuthentication() throws Exception
	{
		 String pammoduletoDelete = "RememberMeLoginModule";
		 if(!isLDAPAuthenticationEnabled())
		 {
			deleteAuthModule_LDAP(pammoduletoDelete);
			if(authutil.isADAuthenticationEnabled())
			{
				deleteAuthModule_LDAP("SDRelationalLoginModule");
			}
			 insertAuthModule_LDAP("LDAPLoginModule");
			 //Adding system log for history of LDAP Authentication enabled
			 ErrorLogUtil instance = ErrorLogUtil.getInstance();
			 ServiceDeskUtil.getInstance();
			 int a = 2;
			 ServiceDeskUtil.getInstance();
			 int b = 2;
			 instance.populateCommonSystemLog("Admin", "LDAP", "LDAP Authentication enabled", "", a, b);

			 List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
			 historyDiffValues.add(new FieldDiff("is_ldap_auth_enabled", false, true)); //No I18N
			 HashMap paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("ldap_auth_edit", "ldap", (long)1, null, null, true); //No I18N
			 AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, paramMap);
		 }
	 }
	 
	 /**
	  * Looks up the module's PAMMODULE_ID by name in AaaPamModule and adds an SDPamConf row for it
	  * with EXECORDER 1, which places it in the active login chain.
	  */
	 private void insertAuthModule_LDAP(String moduleName) throws Exception
	{
		 logger.log(Level.INFO, "Going to insert Auth module : {0}", moduleName);                 //No I18N
		 String tableName = "AaaPamModule";                //No I18N
		 DataObject loginModule = getLoginModuleData(moduleName);
		 Row row = loginModule.getFirstRow(tableName);
		 Long moduleID = (Long) row.get("PAMMODULE_ID");    //No I18N
		 DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
		 Row confRow = new Row("SDPamConf");       //No I18N
		 confRow.set("PAMMODULE_ID", moduleID);    //No I18N
		 confRow.set("EXECORDER", 1);              //No I18N
		 dobj.addRow(confRow);
		 dobj = ResourcesUtil.getInstance().add(dobj);
	 }
	
	 /**
	  * Deletes every SDPamConf row that carries the named module's PAMMODULE_ID. The AaaPamModule
	  * definition itself stays in place.
	  */
	 private void deleteAuthModule_LDAP(String moduleName) throws Exception
	{
		logger.log(Level.INFO, "Going to delete Auth module : {0}", moduleName);              //No I18N
		String tableName = "AaaPamModule";              //No I18N
		DataObject loginModule = getLoginModuleData(moduleName);
		Row row = loginModule.getFirstRow(tableName);
		Long moduleID = (Long) row.get("PAMMODULE_ID");          //No I18N
		Criteria ct1 = new Criteria(Column.getColumn("SDPamConf", "PAMMODULE_ID"), moduleID, QueryConstants.EQUAL);   //No I18N
		DBUtilities.getInstance().deleteRecord(ct1);
		
	 }
	
	/**
	 * Selects the id and name of AaaPamModule rows whose NAME equals the given module name. The
	 * callers read the first row of the result.
	 */
	private DataObject getLoginModuleData(String loginModule) throws Exception
	{
		String tableName = "AaaPamModule";                           //No I18N
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName,"PAMMODULE_ID")); //No I18N
        sq.addSelectColumn(Column.getColumn(tableName,"NAME"));         //No I18N
        Criteria c = new Criteria(Column.getColumn("AaaPamModule", "NAME"), loginModule, QueryConstants.EQUAL);     //No I18N
        sq.setCriteria(c);
        return DataAccessUtil.getInstance().get(sq);
	}

	/**
	 * Reads the LDAPAdapter row for the id without changing it. saveLdap handles edits; this row
	 * is what getLdapEnumeration and the form setup use.
	 */
	public Row editLdap(String ldapId)throws Exception
	{
		Criteria cri = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"),ldapId,QueryConstants.EQUAL);       //No I18N
		DataObject ldapDo = DataAccessUtil.getInstance().get("LDAPAdapter",cri);        //No I18N
		Row row = ldapDo.getRow("LDAPAdapter");                  //No I18N
		return row;
	}
	/**
	 * Deletes the LDAPAdapter rows whose ids are ticked on the form and writes one audit entry per
	 * deleted domain controller plus one system log entry. A checkbox value that is not a number
	 * throws before the try block and reaches the caller. A database failure inside the try is
	 * logged and not rethrown.
	 */
	public void deleteLdap(ImportLdapUserForm ldapUserForm)throws Exception
	{	      
        String[] checkbox = ldapUserForm.getCheckbox();
        String[] temp = {};
		// Clears the selection on the form before deleting, so a redisplayed form has no boxes
		// ticked.
		ldapUserForm.setCheckbox(temp);

		StringBuffer ldapId = new StringBuffer();
        if(checkbox != null && checkbox.length > 0)
        {
			Long[] ldapList = new Long[checkbox.length];
			for(int m=0; m<checkbox.length; m++){
				ldapList[m] = new Long(checkbox[m]);
				ldapId.append(ldapList[m]+" ,");                     //No I18N
			}
			// Drops only the last character. Ids 4 and 7 give "4 ,7 ," and then "4 ,7 " for the
			// log text.
			ldapId.deleteCharAt(ldapId.length()-1);
			try{
				// The select has no criteria, so it reads every LDAPAdapter row into memory. This
				// snapshot is taken before the delete so that the deleted rows' domain controllers
				// can still be audited afterwards.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LDAPAdapter"));  //No I18N
				selectQuery.addSelectColumn(Column.getColumn("LDAPAdapter", "LDAP_ID"));       //No I18N
				selectQuery.addSelectColumn(Column.getColumn("LDAPAdapter", "DOMAINCONTROLLER"));  //No I18N
				Criteria delcri = new Criteria(Column.getColumn("LDAPAdapter","LDAP_ID"), ldapList, QueryConstants.IN);  //No I18N
				DataObject ldapDO = ResourcesUtil.getInstance().get(selectQuery);
				ResourcesUtil.getInstance().delete(delcri);
				
				// Applies the same IN criteria to the in-memory snapshot, which picks out exactly
				// the rows that were just deleted.
				Iterator it = ldapDO.getDataObject("LDAPAdapter",delcri).getRows("LDAPAdapter");  //No I18N
				while(it.hasNext()) {
		            List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
		            Row curRow=(Row)it.next();
		            historyDiffValues.add(new FieldDiff("ldap_domain_controller", curRow.getString("DOMAINCONTROLLER"), null));  //No I18N
					HashMap paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("delete", "ldap_domain_controller", curRow.getLong("LDAP_ID"), null, null, true);  //No I18N
		            paramMap.put("previousValue", curRow.getString("DOMAINCONTROLLER")); //No I18N
		            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, paramMap);
		        }
				//Adding system log for LDAP deletion
				ErrorLogUtil instance = ErrorLogUtil.getInstance();
				String s = "Deleted LDAP, LDAPId(s):"+ldapId; //No I18N
				ServiceDeskUtil.getInstance();
				int i = 2;
				ServiceDeskUtil.getInstance();
				int j = 3;
				instance.populateCommonSystemLog("Admin", "LDAP", s, "", i, j);
			}
			catch(Exception e){
				logger.log(Level.SEVERE, "Error in deleting LDAP domain controller" ,e);
				//Adding system log for LDAP deletion failure
				ErrorLogUtil instance = ErrorLogUtil.getInstance();
				String s = e.toString();
				ServiceDeskUtil.getInstance();
				int i = 3;
				ServiceDeskUtil.getInstance();
				int j = 1;
				instance.populateCommonSystemLog("Admin", "LDAP", "Failure while deleting LDAP", s, j, i);
			}
		}

	}
	/**
	 * Adds a new LDAPAdapter row when the form has no id, or updates the existing one. It logs and
	 * audits the change, then opens a JNDI context with the submitted settings as a connection
	 * test. The row is saved before the test, so a failed connection still leaves it stored while
	 * the exception goes back to the caller.
	 */
	public LdapContext saveLdap(ImportLdapUserForm ldapUserForm,String changePwd)throws Exception
	{
        DataObject oldDO = null;
        DataObject newDO = null;
		String ldapID = ldapUserForm.getLdapId();
		String DomainController = ldapUserForm.getDomainController();
		logger.log(Level.INFO, "ldapid:::::::{0}", ldapID);              //No I18N
		String ldapDomainName = ldapUserForm.getLdapDomainName();
		logger.log(Level.FINE, "saveLdap ldapDomainName::::::: {0}", SecurityUtil.getInstance().getMaskedContent(ldapDomainName)); //No I18N
		String authType = "";                   //No I18N
		String userName = ldapUserForm.getUserName();
		// A non-empty bind user selects SIMPLE authentication and an empty one selects NONE. The
		// same value is stored in IS_SECURED and passed to JNDI.
		if(userName != null && !userName.equals(""))
		{
			authType = "SIMPLE";              //No I18N
		}
		else
		{
			authType = "NONE";               //No I18N
		}
		String password = ldapUserForm.getUserPassword();
		// The form sends the password RSA-encrypted. It is decrypted here, and blank values are
		// left as they are.
		if(password != null && !password.trim().equals("")) {
			password = SecurityUtil.getInstance().decryptDataWithRSA(password);
		}
		String baseDN = ldapUserForm.getBaseDn();
		String searchFilter = ldapUserForm.getSearchFilter();
		String factoryName = ldapUserForm.getInitialContextFactory();
		String samAccountName = ldapUserForm.getLoginAttribute();
		String mail = ldapUserForm.getMailAttribute();
		String distinguishedname = ldapUserForm.getDnAttribute();
		String ldapType = ldapUserForm.getLdapType();
		String connectionmode = "";                     //No I18N
		if(DomainController.endsWith("636"))            //No I18N
		{
			connectionmode = "SSL";                     //No I18N
		}

		boolean isupdate = false;
		// Builds the text for the system log from every submitted setting except the password.
		StringBuffer ldapbuf = new StringBuffer();
		ldapbuf.append("authType:"+authType+" ,userName:"+userName+" ,Base DN:"+baseDN+" ,");                            //No I18N
		ldapbuf.append("searchFilter:"+searchFilter+" ,factoryName:"+factoryName+" ,samAccountName:"+samAccountName+" ,"); //No I18N
		ldapbuf.append("mail:"+mail+" ,distinguishedname:"+distinguishedname+" ,ldapType:"+ldapType+" ,connectionmode:"+connectionmode+ ", domainname:"+ldapDomainName); //No I18N

		// A non-blank id means an edit. The row is cloned before any change so the audit diff can
		// compare old and new values.
		if(ldapID != null && !ldapID.trim().equals("")) {
			Criteria cri = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapID, QueryConstants.EQUAL); //No I18N
			DataObject dataObj = DataAccessUtil.getInstance().get("LDAPAdapter", cri); //No I18N
			oldDO = (DataObject) dataObj.clone();
			Row ldapRow = dataObj.getRow("LDAPAdapter"); //No I18N
			ldapid=(Long)ldapRow.get("LDAP_ID");
			// The stored factory is always the JDK LDAP factory, whatever the form supplied.
			ldapRow.set("INITIAL_CONTEXT_FACTORY", "com.sun.jndi.ldap.LdapCtxFactory"); //No I18N
			ldapRow.set("DOMAINCONTROLLER", DomainController); //No I18N
			ldapRow.set("IS_SECURED", authType); //No I18N
			ldapRow.set("USERNAME", userName); //No I18N
			// Any non-blank value other than "false" re-encodes the new password into the existing
			// PasswordInfo row. Otherwise the stored password is loaded so the connection test
			// below still has credentials.
			if(changePwd != null && !changePwd.trim().equals("") && !changePwd.equals("false")) //No I18N
			{

				Long passid = (Long)ldapRow.get("PASSWORDID");  //No I18N
				Criteria crit1 = new Criteria(Column.getColumn("PasswordInfo","PASSWORDID"), passid, QueryConstants.EQUAL); //No I18N
				DataObject passDO = DataAccessUtil.getInstance().get("PasswordInfo", crit1); //No I18N
				Row passRow = passDO.getRow("PasswordInfo"); //No I18N
				passRow.set("DOMAINPASSWORD",Encoder.convertToNewBase(password));	
				passDO.updateRow(passRow);
				ResourcesUtil.getInstance().update(passDO);
			    ldapRow.set("PASSWORDID", passRow.get("PASSWORDID")); //No I18N
			}
			else
			{
				password = getLDAPPassword(ldapRow.get("LDAP_ID").toString());
			}
			ldapRow.set("BASE_DN", baseDN); //No I18N
			ldapRow.set("SEARCH_FILTER", searchFilter); //No I18N
			ldapRow.set("LOGIN_ATTRIBUTE",  samAccountName); //No I18N
			ldapRow.set("MAIL_ATTRIBUTE", mail); //No I18N
			ldapRow.set("DN_ATTRIBUTE", distinguishedname); //No I18N
			ldapRow.set("LDAPSERVER_TYPE", ldapType); //No I18N
			// Every save resets the imported flag. setImportedTrue sets it again only after an
			// import completes.
			ldapRow.set("ISIMPORTED", false); //No I18N
			ldapRow.set("DOMAINNAME", ldapDomainName); //No I18N
			dataObj.updateRow(ldapRow);
			ResourcesUtil.getInstance().update(dataObj);
			newDO = dataObj;
			ldapUserForm.setLdapId(ldapRow.get("LDAP_ID").toString());
	        isupdate = true;
		}
		else
		{
			// The PasswordInfo row and the LDAPAdapter row go into one DataObject and one add
			// call. The adapter row points at the password row through the PASSWORDID read from
			// the unsaved row.
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			Row passRow = new Row("PasswordInfo"); //No I18N
			passRow.set("DOMAINPASSWORD", Encoder.convertToNewBase(password));//No I18N
			dObj.addRow(passRow);
			Row ldapRow = new Row("LDAPAdapter"); //No I18N
			ldapRow.set("INITIAL_CONTEXT_FACTORY", "com.sun.jndi.ldap.LdapCtxFactory"); //No I18N
			ldapRow.set("DOMAINCONTROLLER", DomainController); //No I18N
			ldapRow.set("IS_SECURED", authType); //No I18N
			ldapRow.set("USERNAME", userName); //No I18N
			ldapRow.set("PASSWORDID", passRow.get("PASSWORDID")); //No I18N
			ldapRow.set("BASE_DN", baseDN); //No I18N
			ldapRow.set("SEARCH_FILTER", searchFilter); //No I18N
			ldapRow.set("LOGIN_ATTRIBUTE",  samAccountName); //No I18N
			ldapRow.set("MAIL_ATTRIBUTE", mail); //No I18N
			ldapRow.set("DN_ATTRIBUTE", distinguishedname); //No I18N
			ldapRow.set("LDAPSERVER_TYPE", ldapType); //No I18N
			ldapRow.set("ISIMPORTED", false); //No I18N
			ldapRow.set("DOMAINNAME", ldapDomainName); //No I18N
			dObj.addRow(ldapRow);
			ResourcesUtil.getInstance().add(dObj);
			// LDAP_ID is read only after the add, once the row has been stored.
			ldapid = (Long)ldapRow.get("LDAP_ID");
			ldapUserForm.setLdapId(ldapRow.get("LDAP_ID").toString());
			newDO = dObj;
			isupdate = false;
		}

		// Only an add records the new domain controller as the audit's current value.
		String currentValue = null;
		String operation;
		if(isupdate)
		{
			ErrorLogUtil instance = ErrorLogUtil.getInstance();
			String s = ldapbuf.toString();
			ServiceDeskUtil.getInstance();
			int i = 2;
			ServiceDeskUtil.getInstance();
			int j = 2;
			instance.populateCommonSystemLog("Admin", "LDAP", s, "", i, j);
			operation = "edit"; //No I18N
		}
		else
		{
			ErrorLogUtil instance = ErrorLogUtil.getInstance();
			String s = ldapbuf.toString();
			ServiceDeskUtil.getInstance();
			int i = 2;
			ServiceDeskUtil.getInstance();
			int j = 1;
			instance.populateCommonSystemLog("Admin", "LDAP", s, "", i, j);
			operation = "add"; //No I18N
			currentValue = String.valueOf(newDO.getFirstValue("LDAPAdapter", "DOMAINCONTROLLER")); //No I18N
		}

		// Compares the audited LDAPAdapter columns between the old and new data. oldDO is null on
		// an add.
		List<FieldDiff> historyDiffValues = getDomainControllerHistoryFieldDiffList(oldDO, newDO);
		AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit(operation, "ldap_domain_controller", Long.valueOf(newDO.getFirstValue("LDAPAdapter", "LDAP_ID").toString()), currentValue, null, true)); //No I18N

		int count=0;
		Hashtable<String, String> env = new Hashtable<String, String>();  
		// The fixed factory put later under the same key replaces this value, so the context is
		// always built with the JDK LDAP factory.
		env.put(Context.INITIAL_CONTEXT_FACTORY, factoryName);   
		env.put(Context.PROVIDER_URL,DomainController);  
		env.put("java.naming.security.authentication",authType);     //No I18N
		env.put(Context.SECURITY_PRINCIPAL,userName);  
		env.put(Context.SECURITY_CREDENTIALS,password);  
		env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");  //No I18N
		
		// Selects the SSL protocol, ignores referrals and points the JVM-wide key and trust store
		// properties at the jssecacerts file under the product's JRE. These properties affect
		// every SSL connection in the process, not only this one.
		if(connectionmode!=null && !connectionmode.equals("null") && "SSL".equals(connectionmode))
		{
			env.put(Context.SECURITY_PROTOCOL, "ssl");      //No I18N
			env.put("java.naming.referral", "ignore");      //No I18N
			String rootDir = SDDataManager.getInstance().getRootDir();
			String keystore = rootDir+File.separator+"jre"+File.separator+"lib"+File.separator+"security"+File.separator+"jssecacerts"; 
			System.setProperty("javax.net.ssl.keyStore",keystore); //No I18N
			System.setProperty("javax.net.ssl.keyStorePassword","changeit");     //No I18N
			System.setProperty("javax.net.ssl.trustStore",keystore);             //No I18N
			System.setProperty("javax.net.ssl.trustStorePassword","changeit");   //No I18N
		}  
		else
		{
			// For non-SSL controllers the JVM-wide SSL store properties are removed again, so an
			// earlier SSL save does not leave them set.
			Properties prop =  System.getProperties();
			prop.remove("javax.net.ssl.keyStore");
			prop.remove("javax.net.ssl.keyStorePassword");
			prop.remove("javax.net.ssl.trustStore");
			prop.remove("javax.net.ssl.trustStorePassword");
			System.setProperties(prop);
		}   
		try {
			LdapContext context;
			// Creating the context connects and binds with the given credentials, so a bad URL or
			// bad credentials surface here as a NamingException.
			context = new InitialLdapContext(env, null);
			return context;
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Error in checking LDAP Domain controller connection", e);
			if(isupdate)
			{
				ErrorLogUtil instance = ErrorLogUtil.getInstance();
				String s = "Error while updating LDAP - "+ldapbuf.toString();  //No I18N
				String s1 = e.toString();
				ServiceDeskUtil.getInstance();
				int i = 1;
				ServiceDeskUtil.getInstance();
				int j = 2;
				instance.populateCommonSystemLog("Admin", "LDAP", s, s1, i, j);
			}
			else
			{
				ErrorLogUtil instance = ErrorLogUtil.getInstance();
				String s = "Error while Adding LDAP - "+ldapbuf.toString();    //No I18N
				String s1 = e.toString();
				ServiceDeskUtil.getInstance();
				int i = 1;
				ServiceDeskUtil.getInstance();
				int j = 1;
				instance.populateCommonSystemLog("Admin", "LDAP", s, s1, i, j);
			}
			// The failure is logged as an update or an add error and then rethrown. The saved row
			// is not rolled back.
			throw e;
		}
	}
	
  /**
   * Returns every SDLdapFieldMap row, because the criteria is null. The result is cached under
   * SDLDAPFIELDMAP and registered against that table, so later calls read the cache.
   */
  public DataObject getSDLdapDataObject() throws Exception
    {
        String cacheName = "SDLDAPFIELDMAP";          //No I18N
        String tableName = "SDLdapFieldMap";          //No I18N
		DataObject dobj = (DataObject)CacheUtil.getFromCache(cacheName);
		if(dobj == null) {
			Criteria c = null;
			dobj = DataAccessUtil.getInstance().get(tableName, c);
			ArrayList tables = new ArrayList();
			tables.add(tableName);
			CacheUtil.addToCache(cacheName, dobj, tables);
		}
        return dobj;
    }

	/**
	 * Returns the application field names mapped to upper-cased LDAP attribute names for the
	 * directory's rows marked IMPORT. For example, a row (email, mail) yields "email" mapped to
	 * "MAIL". When the directory has no rows of its own, the rows with a null LDAP_ID act as the
	 * default mapping, and if those are also missing an exception is thrown. For a repeated
	 * SDFIELDNAME the last row read wins.
	 */
	public HashMap getFieldMappingForLdapId(Long ldapId) throws Exception
	{
		String tableName = "SDLdapFieldMap";                  //No I18N
		String columnName = "LDAP_ID";                        //No I18N
		DataObject dobj = getSDLdapDataObject();
		Criteria crit = new Criteria(Column.getColumn(tableName, columnName), ldapId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn(tableName, "IMPORT"), true, QueryConstants.EQUAL)); //No I18N
		Iterator iterator = dobj.getRows(tableName, crit);
		if (!iterator.hasNext()) {
			crit = new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(tableName, "IMPORT"), true, QueryConstants.EQUAL)); //No I18N
			iterator = dobj.getRows(tableName, crit);
		}
		if (!iterator.hasNext())
		{
			throw new Exception("No Entry found for importing in SDLdapFieldMap table for Ldap to Requester field mapping.");
		}
		HashMap hm = new HashMap();
		while (iterator.hasNext())
		{
			Row row = (Row) iterator.next();
			String sdField = (String) row.get("SDFIELDNAME"); //No I18N
			String ldapField = (String) row.get("LDAPFIELDNAME");   //No I18N
			hm.put(sdField, ldapField.toUpperCase());
		}
		return hm;

	}
	
	/**
	 * Marks the directory as imported. A failure is only logged, so the import that called it
	 * still reports success.
	 */
	public void setImportedTrue(String ldapID)
	{
		try
		{
			Criteria cri = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapID, QueryConstants.EQUAL); //No I18N
			DataObject ldapDo = DataAccessUtil.getInstance().get("LDAPAdapter", cri);                               //No I18N
			Row row = ldapDo.getRow("LDAPAdapter");                                                                 //No I18N
			row.set("ISIMPORTED", true);                    //No I18N
			ldapDo.updateRow(row);
			ResourcesUtil.getInstance().update(ldapDo);

		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while setting isimported true in LdapAdapter table", ex);
		}
	}
	
	/**
	 * Runs a whole import and returns the added, overwritten, failed and total counts. On any
	 * exception it logs the error and returns whatever countMap holds, which is empty if the
	 * failure came before the manager pass. The finally block always clears the in-progress flag.
	 */
	public  TreeMap importUsers(LdapContext context,ImportLdapUserForm ldapUserForm){
		TreeMap countMap = new TreeMap();
		try {
			isLdapImportInProgress = true;
			String ldapID = ldapUserForm.getLdapId();         			//userid(Primarykey of LDAPAdapter Table)
			String baseDN = ldapUserForm.getBaseDn();
			String searchFilter = ldapUserForm.getSearchFilter();    	//Filter for searching
			String ldapType = ldapUserForm.getLdapType();
			String ldapDomainName = ldapUserForm.getLdapDomainName();

			String ldapDC = ldapUserForm.getDomainController();
			logger.log(Level.INFO,"Ldap Type : {0};  importLdap ldapDomainName : {1}",new Object[]{ldapType, SecurityUtil.getInstance().getMaskedContent(ldapDomainName)});  //No I18N

			String SystemLogMessage = "LDAP import started for " + ldapDC;  //No I18N
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "LDAP", SystemLogMessage, "", 2, 4);  //No I18N
			
			HashMap importFieldMap = getFieldMappingForLdapId(new Long(ldapID));
			Iterator iter = importFieldMap.values().iterator();
			boolean needsSpecialHandling = false;
			// Marks the import for combined attributes when any mapped attribute has a "+" after
			// its first character, such as "GIVENNAME+SN". A leading "+" does not count, because
			// indexOf must be greater than 0.
			while (iter.hasNext()) {
				String key = (String) iter.next();
				if (key.indexOf("+") > 0) //No I18N
				{
					needsSpecialHandling = true;
				}
			}
			// A fresh DN-to-id map per import keeps ids from an earlier import from resolving this
			// import's managers.
			userDnVsUserIdMap = new HashMap<String,Long>();

			// Counters and datacount must be zero before the first pass, because addUsersInSDP
			// derives totalEntries from datacount.
			clearImportCount();
			importLdap(context,ldapUserForm,ldapType,baseDN,searchFilter,importFieldMap,needsSpecialHandling);
			// Must run after importLdap, because it resolves the manager DNs and user ids that
			// importLdap recorded. It returns the first-pass counts plus the counts from the
			// manager rounds.
			countMap = importAndAssignManagers(context,ldapUserForm,ldapType,baseDN,searchFilter,importFieldMap,needsSpecialHandling);

			setImportedTrue(ldapID);
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((List<FieldDiff>) null, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("import", "ldap_domain_controller", Long.valueOf(ldapID), null, null, true)); //No I18N

				//Log message after LDAP import
			SystemLogMessage = "LDAP import completed successfully.\nDC: " + ldapDC + "\nTotal records: "+countMap.get("totalEntries")+"\nAdded records: "+countMap.get("addSuccess")+"\nOverwritten records: "+countMap.get("updateSuccess")+"\nFailed records: "+countMap.get("addFailure");  //No I18N
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "LDAP", SystemLogMessage, "", 2, 4);  //No I18N

			if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				com.adventnet.servicedesk.util.AeSdpBridgeInterface sdpBridge = (com.adventnet.servicedesk.util.AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();  //No I18N
				sdpBridge.msSubscriptionAction("reupdate");        //No I18N
			}
			
			
		}
		catch(Exception ex)
		{	
			logger.log(Level.SEVERE, "Error in importing users from the domain controller", ex);
			return countMap;
		}
		finally   //Resetting the ldap import flag
		{
			isLdapImportInProgress = false;
		}
		return countMap;
	}
	
	/**
	 * For MSP licenses it first replaces a "<lastNdays>" placeholder in the filter with an LDAP
	 * generalized time N days before now in UTC. It then pages through the search, handing each
	 * page to getValuesFromLdap. When ldapType is null nothing is searched. Errors are written to
	 * the system log and rethrown.
	 */
	public void importLdap(LdapContext context,ImportLdapUserForm ldapUserForm,String ldapType,String baseDN,String searchFilter,HashMap importFieldMap,boolean needsSpecialHandling)throws Exception
	{
		
		try {
			if(ServiceDeskUtil.getInstance().isMSPLicense()) {
				logger.log(Level.INFO, "###Test searchFilter:{0}", searchFilter);
				String regex = "last(\\d+)days";
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(searchFilter);
				// With "<last7days>" in the filter the regex captures 7, and the bracketed
				// placeholder is replaced by a timestamp in the form yyyyMMddHHmmss, then a
				// one-digit fraction, then "Z". Text matching the regex without the angle brackets
				// is left unchanged by the replace.
				if (matcher.find())
				{
					int numberOfDays = Integer.parseInt(matcher.group(1));
					logger.log(Level.INFO, "###Test number of days extracted from regex match:{0}", numberOfDays);
					Instant daysAgo = Instant.now().minus(numberOfDays, ChronoUnit.DAYS);
					LocalDateTime localDateTime = LocalDateTime.ofInstant(daysAgo, ZoneOffset.UTC);
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss.S'Z'");
					String generalizedTime = localDateTime.format(formatter);
					searchFilter = searchFilter.replace("<last"+numberOfDays+"days>",generalizedTime);
				}
				logger.log(Level.INFO, "###Test replaced searchFilter:{0}", searchFilter);
			}

			if(ldapType != null){
					// The default page size of 1000 is replaced by the PARAMVALUE of the
					// GlobalConfig LDAP/PAGE_SIZE row when that row exists. A non-numeric value
					// throws and ends the import.
					int pageSize = 1000;
					DataObject globalDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
					Criteria globalCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LDAP", QueryConstants.LIKE);
					globalCriteria = globalCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "PAGE_SIZE", QueryConstants.LIKE));
					Row globalRow = globalDO.getRow("GlobalConfig", globalCriteria);

					if(globalRow != null) {
						pageSize = Integer.valueOf(globalRow.getString("PARAMVALUE"));
					}

                    //Importing users from the ldap in batches
                    byte[] cookie = null;
                    // The first request asks for paging as a non-critical control, so a server
                    // without paging support still returns results as one page.
                    context.setRequestControls(new Control[]{new PagedResultsControl(pageSize, false)});
                    do {
                        // Each page is searched and its users are added before the next page is
                        // requested. This keeps usermap to one page at a time.
                        getValuesFromLdap(context, baseDN, searchFilter, ldapUserForm, importFieldMap, needsSpecialHandling);

                        // When the server returns no paging response control, the cookie stays
                        // null and the loop stops after this page.
                        Control[] cont = context.getResponseControls();
                        if (cont != null) {
                            for (int i = 0; i < cont.length; i++) {
                                if (cont[i] instanceof PagedResultsResponseControl) {
                                    PagedResultsResponseControl prrc = (PagedResultsResponseControl) cont[i];
                                    int total = prrc.getResultSize();
                                    if (total != 0) {
                                        logger.log(Level.INFO, "total : {0}", total);              //No I18N
                                    } else {
                                        logger.log(Level.INFO, "total: unknown");      //No I18N
                                    }
                                    // The server returns a null cookie after the last page, which
                                    // ends the do-while loop.
                                    cookie = prrc.getCookie();
                                }
                            }
                        } else {
                            logger.log(Level.INFO, "No controls were sent from the server");  //No I18N
                        }
                        // Later requests carry the server's cookie so the search resumes where the
                        // previous page ended. They are marked critical.
                        context.setRequestControls(new Control[]{new PagedResultsControl(pageSize, cookie, true)});
                    } while (cookie != null);
			}
		}
		catch(Exception e)
		{
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", "Error while importing users in LDAP", e.toString(), 1, 4);
			throw e;
		}
	}
	/**
	 * Returns the first-pass counts saved before clearing, plus the counts from fetching managers
	 * that were not in the first pass. Each round, getManagerCount links users whose managers
	 * already have ids. Each remaining manager DN is then used as a subtree search base with the
	 * original filter, which imports that manager entry. A manager that cannot be fetched loses
	 * its link, so every round either resolves or drops links and the loop ends.
	 */
	public TreeMap importAndAssignManagers(LdapContext context,ImportLdapUserForm ldapUserForm,String ldapType,String baseDN,String searchFilter,HashMap importFieldMap,boolean needsSpecialHandling)
	{
		TreeMap countMap = getImportCount();
		clearImportCount();
		if(userManagerMap.isEmpty())
		{
			return countMap;
		}
		int managerCount = getManagerCount();
		while(managerCount>0)
		{
			// Iterates over a copy because failures remove keys from userManagerMap inside the
			// loop.
			HashMap<String,String> managerMap = (HashMap<String,String>)userManagerMap.clone();
			usermap = new TreeMap();
			Iterator itr = managerMap.keySet().iterator();
			while(itr.hasNext())
			{
				String key = itr.next().toString();
				baseDN = String.valueOf(managerMap.get(key));
				// A manager already imported in this round, for example by an earlier subtree
				// search, is not searched again.
				if(!userDnVsUserIdMap.containsKey(baseDN)) {
					try
					{
						boolean result = getValuesFromLdap(context,baseDN,searchFilter,ldapUserForm,importFieldMap,needsSpecialHandling);
						// false means the search with the manager's DN as base found nothing. The
						// link is dropped so the loop can finish.
						if(!result)
						{
							userManagerMap.remove(key);
							throw new Exception("user details could not be fetched from LDAP domain controller");
						}
					}
					catch(Exception ex)
					{
						 userManagerMap.remove(key);
						 logger.log(Level.SEVERE, "Manager - "+SecurityUtil.getInstance().getMaskedContent(baseDN, SecurityUtil.MASKING_TYPE.SUFFIX)+" could not be imported", ex);
					}
				}
			}
			managerCount = getManagerCount();
		}
		TreeMap countMapAfterImportingManagers = getImportCount();
		// Manager rounds add their add, failure and update counts to the total. First-pass total
		// 50 plus rounds with 3 added, 1 failed and 2 updated gives 56.
		countMap.put("totalEntries",((int)countMap.get("totalEntries"))+((int)countMapAfterImportingManagers.get("addSuccess"))+((int)countMapAfterImportingManagers.get("addFailure"))+((int)countMapAfterImportingManagers.get("updateSuccess"))); 			  //No I18N
		countMap.put("addSuccess",((int)countMap.get("addSuccess"))+((int)countMapAfterImportingManagers.get("addSuccess")));						 //No I18N
		countMap.put("addFailure",((int)countMap.get("addFailure"))+((int)countMapAfterImportingManagers.get("addFailure"))); 							 //No I18N
		countMap.put("updateSuccess",((int)countMap.get("updateSuccess"))+((int)countMapAfterImportingManagers.get("updateSuccess")));				 //No I18N
		return countMap;
	}
	/**
	 * For each user whose manager DN is now in userDnVsUserIdMap, sets REPORTINGTO and drops the
	 * link. It returns how many links are still unresolved. A manager whose add failed is mapped
	 * to null, so its link is dropped without any update, because setReportingTo skips null ids.
	 */
	public int getManagerCount()
		{
			// Iterates over a copy so that removing keys from userManagerMap during the loop is
			// allowed.
			HashMap<String, String> userManagerMapTemp = (HashMap<String, String>) userManagerMap.clone();
			Iterator itr = userManagerMapTemp.keySet().iterator();
			while(itr.hasNext()) {
				String key = (String)itr.next();
				if(userDnVsUserIdMap.containsKey(userManagerMap.get(key))) {
					setReportingTo(userDnVsUserIdMap.get(key), userDnVsUserIdMap.get(userManagerMap.get(key)));
					userManagerMap.remove(key);
				}
			}
			return userManagerMap.size();
		}
	/**
	 * Also resets datacount, so usermap keys restart at 1 and the first entry is checked again for
	 * a distinguishedName attribute.
	 */
	public void clearImportCount(){
        totalEntries = 0;
        datacount = 0;
		addSuccess = 0;
		addFailure = 0;
		updateSuccess = 0;
	}
	/**
	 * Sets SDUser.REPORTINGTO for one user with a direct update query. It does nothing when either
	 * id is null, and database errors are only logged.
	 */
	public void setReportingTo(Long userID,Long reportingToID)
	{
			if(reportingToID != null && userID != null)
			{
				try
				{
					UpdateQuery uq = new UpdateQueryImpl("SDUser"); //No I18N
					uq.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL)); //No I18N
					uq.setUpdateColumn("REPORTINGTO", reportingToID); //No I18N
					ResourcesUtil.getInstance().update(uq);
				}
				catch(Exception ex)
				{
					logger.log(Level.SEVERE, "Exception while trying to update the reportingto id ::" + reportingToID + ":: for the user with id ::" + userID, ex);
				}
			}
	}
	/**
	 * Returns a snapshot of the four counters under the keys that importUsers and
	 * importAndAssignManagers read.
	 */
	public TreeMap getImportCount(){
            TreeMap<String,Integer> tm = new TreeMap();
            tm.put("addSuccess",addSuccess);
            tm.put("addFailure",addFailure);
            tm.put("updateSuccess",updateSuccess);
            tm.put("totalEntries",totalEntries);
            return tm;
	}

	 /**
	  * Turns each entry in usermap into a JSON user payload and adds it or updates it through the
	  * user API. It looks for an existing user by login name, or by email when that is enabled. It
	  * counts outcomes and records the entry's DN against the resulting id, and its manager DN for
	  * the later manager pass. A failure on one entry is logged and the loop moves on to the next
	  * entry.
	  */
	 public void addUsersInSDP(ImportLdapUserForm ldapUserForm,HashMap importFieldMap)
	{
		String office = null;
		Long accID = null;
		String defSiteName = null;
		String ldapDomainName = ldapUserForm.getLdapDomainName();
		String domainName = "-";
		HashMap toBeImportedSDFieldMap = new HashMap();
		Iterator itr = importFieldMap.keySet().iterator();

		// Upper-cases the mapped field names so checks such as containsKey("EMAIL") work whatever
		// case the mapping table uses.
		while (itr.hasNext()) {
			String key = String.valueOf(itr.next());
			toBeImportedSDFieldMap.put(key.toUpperCase(), importFieldMap.get(key));
		}

		try
		{
			// For MSP licenses the form's account name is parsed as the account id, and its
			// default site becomes the fallback office. The LDAP domain name is used for the login
			// lookup. Other licenses look up logins whose DOMAINNAME is "-".
			if(ServiceDeskUtil.getInstance().isMSPLicense()) {
				accID = new Long(ldapUserForm.getAccountName());
				defSiteName = ServiceDeskUtil.getInstance().getSiteName(MSPFactory.getAccountUtil().getDefaultSiteForAccount(accID));
				domainName = ldapDomainName;
			}
			totalEntries = datacount;

			boolean overrideUserSite = false;
			Map<String,Long> loginNameVsUserdsMap = null;

			if(ServiceDeskUtil.getInstance().isMSPLicense() ) {
				overrideUserSite = MSPFactory.getMSPDeskUtil().overrideUserSite();
				// Login names already known for the account, used when the AaaLogin lookup by name
				// and domain finds nothing.
				loginNameVsUserdsMap = MSPFactory.getMSPDeskUtil().getLoginNamesVsUserIdsForAccount(accID);
			}

			Set set = usermap.keySet();
			itr = set.iterator();
			TreeMap userDataList = new TreeMap();
			boolean isUserExists = false;

			while(itr.hasNext())
			{
				if(ServiceDeskUtil.getInstance().isMSPLicense()) {
					office = defSiteName;
				}
				JSONObject userInputData = new JSONObject();

				// Cleared per entry so a name from the previous entry cannot leak into this one.
				user = null;
				fullname = null;
				try
				{
					userDataList=(TreeMap) usermap.get(itr.next());
					// A working copy from which each handled field is removed. Only the keys that
					// remain reach the ReportingTo and additional-field handling further down.
					// "cn" is removed at once because it is used only to frame the DN.
					TreeMap udfFieldList = (TreeMap)userDataList.clone();
					udfFieldList.remove("cn");

					// The display name is preferred. Without it the lower-cased login name becomes
					// the user's name.
					if(userDataList.containsKey("displayname") || userDataList.containsKey("user")) {	//No I18N
						if(userDataList.get("displayname") != null)		//No I18N
						{
							fullname = (String)userDataList.get("displayname");	  //No I18N
						}
						else
						{
							fullname = userDataList.get("user").toString().toLowerCase(); //No I18N
						}
						udfFieldList.remove("displayname");
						userInputData.put("name",fullname); //No I18N
					}
					if(userDataList.containsKey("firstName")) {
						userInputData.put("first_name",userDataList.get("firstName").toString());    //No I18N
						udfFieldList.remove("firstName");
					}
					if(userDataList.containsKey("middleName")) {
						userInputData.put("middle_name",userDataList.get("middleName").toString()); //No I18N
						udfFieldList.remove("middleName");
					}
					if(userDataList.containsKey("lastName")){
						userInputData.put("last_name",userDataList.get("lastName").toString()); //No I18N
						udfFieldList.remove("lastName");
					}
					userInputData.put("isFrom","LDAP"); //No I18N

					if(userDataList.containsKey("ldapid")) {
						userInputData.put("ldap_id",userDataList.get("ldapid").toString()); //No I18N
						udfFieldList.remove("ldapid");
					}
					if(userDataList.containsKey("dn")) {
						dn = (String)userDataList.get("dn");
						userInputData.put("dn",dn); //No I18N
						udfFieldList.remove("dn");
					}
					// Email, phone, mobile, job title and employee id are sent only when they are
					// mapped for import. Unmapped ones stay in udfFieldList but are skipped there,
					// because they do not start with "udf_".
					if(userDataList.containsKey("email") && (toBeImportedSDFieldMap).containsKey(("email").toUpperCase())) {	//No I18N
						userInputData.put("email_id",(String)userDataList.get("email")); //No I18N
						udfFieldList.remove("email");
					}
					if (userDataList.containsKey("phone") && (toBeImportedSDFieldMap).containsKey(("phone").toUpperCase())) {
						userInputData.put("phone", (String) userDataList.get("phone")); //No I18N
						udfFieldList.remove("phone");
					}
					if (userDataList.containsKey("mobile") && (toBeImportedSDFieldMap).containsKey(("mobile").toUpperCase())) {
						userInputData.put("mobile", (String) userDataList.get("mobile")); //No I18N
						udfFieldList.remove("mobile");
					}
					if (userDataList.containsKey("jobTitle") && (toBeImportedSDFieldMap).containsKey(("jobTitle").toUpperCase())) {
						userInputData.put("jobtitle", userDataList.get("jobTitle"));    //No I18N
						udfFieldList.remove("jobTitle");
					}
					if (userDataList.containsKey("employeeid") && (toBeImportedSDFieldMap).containsKey(("employeeid").toUpperCase())) {
						userInputData.put("employee_id", userDataList.get("employeeid"));    //No I18N
						udfFieldList.remove("employeeid");
					}

					if(userDataList.containsKey("user")) {	//No I18N
						user = (String)userDataList.get("user");	  //No I18N
						if(user != null) {
							Long userId = null;
							// An existing user is one with the same login name in the same domain.
							// When email-based import is on and no login matches, a user with the
							// same email is reused. Outside MSP, such a user is reused only if its
							// login domain is empty or "-".
							Criteria c2 = new Criteria(Column.getColumn("AaaLogin", "NAME"), user, QueryConstants.EQUAL, false);  //No I18N
							Criteria cri2 = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false);  //No I18N
							c2 = c2.and(cri2);
							userId = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", c2, "USER_ID");   //No I18N
							if(ServiceDeskUtil.getInstance().isMSPLicense() && userId == null) {
								userId = loginNameVsUserdsMap.get(user);
							}
							boolean isEmailIDBased = ServiceDeskUtil.getInstance().isEmailIDBasedUserImportEnabled();
							if(isEmailIDBased && userId == null && userDataList.get("email") != null)	//No I18N  If user with same loginname is present userId is not null
							{
								userId = UserAdminUtil.getInstance().findUserByEmailId((String)userDataList.get("email"));
								if(!ServiceDeskUtil.getInstance().isMSPLicense())	//A user found by email id is not reused when that user belongs to a domain
								{
									Criteria dcri = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL, false);  //No I18N
									String domain = (String) DBUtilities.getInstance().getResultObject("AaaLogin", dcri, "DOMAINNAME");   //No I18N
									if(domain != null && !domain.equals("-")) //No I18N
									{
										userId = null;
									}
								}
							}
							logger.log(Level.INFO, "userid::::::::::{0}", userId);             //No I18N
							// A new user gets a lower-cased login name and the configured
							// password. An existing user gets its id for the update, and a
							// password only when it has no login name yet.
							if(userId == null )
							{
								
								isUserExists = false;
								userInputData.put("login_name",user.toLowerCase()); //No I18N
								userInputData.put("password",ServiceDeskUtil.getInstance().getUserExactPassword());//No I18N
							}
							else {
								isUserExists = true;
								userInputData.put("login_name",user.toLowerCase()); //No I18N
								if(ServiceDeskUtil.getInstance().getLoginNameFor(userId) == null){
									userInputData.put("password",ServiceDeskUtil.getInstance().getUserExactPassword());//No I18N
								}
								userInputData.put("id",userId.toString()); //No I18N
							}
						}
						udfFieldList.remove("user");
					}

					String deptId = null;
					// Runs when department is both present and mapped. The office starts empty
					// outside MSP and from the default site under MSP, and an existing user starts
					// from its current site. A mapped LDAP office then replaces it. Under MSP this
					// happens only for new users or when the user site may be overridden. Blank
					// names become null before the department id is looked up for the office and
					// account.
					if(userDataList.containsKey("department") && (toBeImportedSDFieldMap).containsKey(("department").toUpperCase())) {	//No I18N
						department = null;
						if(!ServiceDeskUtil.getInstance().isMSPLicense()) {
							office = null;
						}

						if(userDataList.get("department") != null)  //No I18N
						{
							department = (String)userDataList.get("department");	//No I18N
						}

						if(department != null)
						{
							department = department.trim();
							if("".equals(department))
							{
								department = null;
							}
						}

						if(isUserExists){      //An existing user starts from the site already assigned to it
							Long userPreSiteID =  ServiceDeskUtil.getInstance().getRequesterSite(new Long(userInputData.getString("id"))); //No I18N
							office = ServiceDeskUtil.getInstance().getAllSite().get(userPreSiteID);
						}
						if ((toBeImportedSDFieldMap).containsKey(("office").toUpperCase())) {	//No I18N
							if (userDataList.get("office") == null) //No I18N
							{
                                if (ServiceDeskUtil.getInstance().isMSPLicense() && (!isUserExists || overrideUserSite)) {
                                    office = defSiteName;
                                }
							}
							else {
                                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                                    if (!isUserExists || overrideUserSite) {
                                        office = (String) userDataList.get("office");    //No I18N
                                    }
                                }
                                else {
                                    office = (String) userDataList.get("office");    //No I18N
                                }
							}
						}
						if (office != null)
                        {
							office = office.trim();
							if ("".equals(office))
                            {
								office = null;
							}
						}

                        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                            deptId = CSVUtil.getInstance().getDepartmentID(department, office, accID.toString());
                        } else {
                            deptId = CSVUtil.getInstance().getDepartmentID(department, office, null, null, null, "LDAPImport"); // No I18N
                        }
						udfFieldList.remove("department");
					}

					// Outside MSP, when the department is missing or not mapped but a mapped
					// office is present, the department id is looked up from the office alone.
					if(!ServiceDeskUtil.getInstance().isMSPLicense()) {
						if (!((toBeImportedSDFieldMap).containsKey(("department").toUpperCase()) && userDataList.containsKey("department")) && userDataList.containsKey("office") && userDataList.get("office") != null && (toBeImportedSDFieldMap).containsKey(("office").toUpperCase())) {	//No I18N
							department = null;
							office = (String) userDataList.get("office");	//No I18N

							if (office != null)
							{
								office = office.trim();
								if ("".equals(office))
								{
									office = null;
								}
							}
							deptId = CSVUtil.getInstance().getDepartmentID(department, office, null, null, null, "LDAPImport"); // No I18N
						}
					}
					else {
						// Under MSP, when no department was resolved and the site may be set, the
						// department id is looked up from the LDAP office, or from the default
						// site when the entry has none.
						if (ServiceDeskUtil.getInstance().isMSPLicense() && deptId == null && (!isUserExists || overrideUserSite)) {
							if((toBeImportedSDFieldMap).containsKey(("office").toUpperCase()))	//No I18N
							{
								if(userDataList.get("office") == null) {
									office = defSiteName;
								}
								else{
									office = (String)userDataList.get("office");	//No I18N
								}
							}
							deptId = CSVUtil.getInstance().getDepartmentID(null, office,accID.toString());
						}
					}
					// Only a resolved department id is sent. "None" from the lookup is treated as
					// no department.
					if (deptId != null && !"None".equals(deptId))    //No I18N
					{
						JSONObject deptJSON = new JSONObject();
						deptJSON.put("id",deptId);    //No I18N
						userInputData.put("department",deptJSON); //No I18N
					}
					udfFieldList.remove("office");

					JSONObject additionalFieldJSON = new JSONObject();

					if(udfFieldList.size()>0) {
						Set udfset = udfFieldList.keySet();
						Iterator udfitr = udfset.iterator();
						while (udfitr.hasNext()) {
							String sdUDFKey = String.valueOf(udfitr.next());

							// Records this entry's DN against its manager's DN. The link is
							// resolved after all users exist, because the manager may not be
							// imported yet.
							if("ReportingTo".equalsIgnoreCase(sdUDFKey) && (toBeImportedSDFieldMap).containsKey("REPORTINGTO")) //No I18N
							{
								String managerDN = String.valueOf(udfFieldList.get(sdUDFKey));
								userManagerMap.put(dn,managerDN);
							}
							else {

								Boolean isUpdated = false;
								getAttributeColumnName(sdUDFKey, toBeImportedSDFieldMap);

								String value = String.valueOf(udfFieldList.get(sdUDFKey));

								// Only keys starting with "udf_" become additional fields. Any
								// other leftover key is dropped.
								if (!isUpdated && sdUDFKey.startsWith("udf_") && value != null) {
									try {

										// A picklist field's attribute id is the last "_" segment
										// of its key, so "udf_pick_301" gives 301. A value not yet
										// in the list is added to the picklist before the user is
										// saved, so the saved value is one of the allowed options.
										if (sdUDFKey.startsWith("udf_pick")) {
											String[] arr = sdUDFKey.split("_");
											Long attributeId = Long.parseLong(arr[arr.length - 1]);
											String entityName = com.calvodex.mdh.MDHSettings.getInstance().isMDHSetup() ? "orguser" : "user";
											JSONObject jsonobj = new JSONObject();
											try {
												jsonobj = com.calvodex.servicedesk.utils.UserImportUtil.getAttributeProperties(sdUDFKey, com.calvodex.sdpod.v3api.entity.Entity.getByName(entityName));
											} catch (Exception e) {
												logger.log(Level.SEVERE, "Error obtained while getting the picklist values", e);
											}

											// If the properties lookup failed, the empty object
											// has no "values" key and this get throws. The
											// surrounding catch logs it and the value is still
											// sent.
											java.util.ArrayList<String> pickListValues = new java.util.ArrayList<String>(java.util.Arrays.asList((String[]) jsonobj.get("values")));
											if (!pickListValues.contains(value) && value != null) {
												java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();
												map.put("templateId", String.valueOf(jsonobj.get("templateId")));
												map.put("attributeId", String.valueOf(attributeId));
												map.put("attName", String.valueOf(jsonobj.get("fieldName")));
												map.put("attDefaultValue", String.valueOf(jsonobj.get("defaultValue")));
												map.put("fieldType", String.valueOf(jsonobj.get("fieldType")));
												map.put("addPick", value.toString());
												Long uid = com.calvodex.servicedesk.utils.UserImportUtil.updateCIAttribute(map);
												if (uid == -1) {
													logger.log(Level.SEVERE, "Failed while updating the picklist");
												}
											}
										}
									} catch (Exception e) {
										logger.log(Level.SEVERE,"Exception occurred while handling picklist field",e);
									}
									if (sdUDFKey.startsWith("udf_mline")) {
										// Multi-line values have CRLF line ends turned into LF
										// before they are sent.
										value = value.replaceAll("\\r\\n", "\n");
									}
									additionalFieldJSON.put(sdUDFKey, value);
								}
							}
						}
						if(additionalFieldJSON.length()>0) {
							userInputData.put("user_udf_fields", additionalFieldJSON);
						}

					}

					Long userID = null;
					if(user != null){
						DataObject dObject = null;
						if(!isUserExists ){
							try{
							userInputData.optString("password");

								APIRequest apiRequest = null;
								userInputData.put("dataFrom", "LDAP");
								Object isSchedule = com.calvodex.mdh.MDHThreadLocal.getAdditionalInfo("isSchedule");
								// In an MDH setup the add goes through the org-user API only for
								// org-admin operations or scheduled runs. Any other MDH call is
								// refused by an exception that is counted as a failure. Outside
								// MDH the plain user API is used.
								if(com.calvodex.mdh.MDHSettings.getInstance().isMDHSetup() && com.calvodex.mdh.MDHThreadLocal.isOrgAdminOperationEnabled() || (com.calvodex.mdh.MDHSettings.getInstance().isMDHSetup() && isSchedule != null && "true".equals(isSchedule))){
									apiRequest = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeAPICall("orguser", null, com.calvodex.sdpod.v3api.EntityOperation.ADD, userInputData, null, null, null, false, false, false, com.calvodex.mdh.MDHThreadLocal.getUserId(), true, null, true, true);
								} else {
									if (com.calvodex.mdh.MDHSettings.getInstance().isMDHSetup()){
										throw new Exception("User cannot be added");
									}
									apiRequest = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeAPICall("user", null, com.calvodex.sdpod.v3api.EntityOperation.ADD, userInputData, null, null, null, false, false, false, com.calvodex.mdh.MDHThreadLocal.getUserId(), true, null, true, true);
								}
								JSONObject status = apiRequest.er.getResultJSON(com.calvodex.sdpod.v3api.EntityOperation.ADD);
								if (!apiRequest.er.getFinalStatus().equals(com.calvodex.sdpod.v3api.message.MessageType.SUCCESS)) {
									JSONObject jObj = apiRequest.result.er.getResultJSON(com.calvodex.sdpod.v3api.EntityOperation.ADD).optJSONObject("response_status");
									if (jObj.optString("status").equals("failed")) {
										logger.log(Level.INFO, "API Response : {0}", apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages"));
									}
									throw new Exception("User : " + SecurityUtil.getInstance().getMaskedContent(userInputData.getString("name")) + " not imported in LDAP");
								}
								addSuccess++;
								// The new id sits under "orguser" or "user", depending on which
								// API handled the add.
								JSONObject userResponseJSON = (JSONObject) status.opt("orguser");
								if (userResponseJSON == null) {
									userResponseJSON = (JSONObject) status.opt("user");
								}
								userID = userResponseJSON.getLong("id");
							}
							catch (Exception e)
							{					
								logger.log(Level.SEVERE, "Error in Importing User (ADD). Continuing...",e);
								addFailure++;		
							}
							finally {
								// Always clears the notification flag from the thread-local data,
								// whether the add worked or failed.
								com.calvodex.mdh.MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
							}
						}
						else
						{
							try
							{
									// The id moves from the payload into the API call's id
									// argument, which the update operation needs.
									userID = userInputData.getLong("id"); //No I18N
									userInputData.remove("id"); //No I18N
								userInputData.put("dataFrom", "LDAP");

								APIRequest apiRequest = null;
								Object isSchedule = com.calvodex.mdh.MDHThreadLocal.getAdditionalInfo("isSchedule");
								if (com.calvodex.mdh.MDHSettings.getInstance().isMDHSetup() && com.calvodex.mdh.MDHThreadLocal.isOrgAdminOperationEnabled() || (com.calvodex.mdh.MDHSettings.getInstance().isMDHSetup() && isSchedule != null && "true".equals(isSchedule))) {
									apiRequest = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeAPICall("orguser", userID, com.calvodex.sdpod.v3api.EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, com.calvodex.mdh.MDHThreadLocal.getUserId(), true, null, true, true);
								}
								else {
									if (com.calvodex.mdh.MDHSettings.getInstance().isMDHSetup())
									{
										throw new Exception("User cannot be updated");
									}else {
										apiRequest = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeAPICall("user", userID, com.calvodex.sdpod.v3api.EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, com.calvodex.mdh.MDHThreadLocal.getUserId(), true, null, true, true);
									}
								}
								if (!apiRequest.er.getFinalStatus().equals(com.calvodex.sdpod.v3api.message.MessageType.SUCCESS)) {
									JSONObject jObj = apiRequest.result.er.getResultJSON(com.calvodex.sdpod.v3api.EntityOperation.UPDATE).optJSONObject("response_status");
									if (jObj.optString("status").equals("failed")) {
										logger.log(Level.INFO, "API Response: {0}", apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages"));
									}
									throw new Exception("User : " + SecurityUtil.getInstance().getMaskedContent(userInputData.getString("name")) + " not updated through LDAP");
								}
								logger.log(Level.INFO, "user Updated Successfully using API");
								updateSuccess++;
									}
							catch (Exception e)
							{
								logger.log(Level.SEVERE, "Error in Importing User (UPDATE). Continuing...",e);
								addFailure++;
							}
						}

					}
					else {
						// An entry without a login attribute cannot be added or matched, so it is
						// counted as a failure.
						if(fullname != null) {
							logger.log(Level.SEVERE, "Error in Importing User without loginname - {0}", SecurityUtil.getInstance().getMaskedContent(fullname));
						}
						else {
							logger.log(Level.SEVERE, "Error in Importing User without loginname");
						}
						addFailure++;
					}
					// Records the id, which is null after a failure, so getManagerCount can tell
					// that this DN was already processed.
					userDnVsUserIdMap.put(dn,userID);
				}
				catch(Exception e)
				{
					// An unexpected error on one entry skips it without touching any counter, and
					// the remaining entries are still processed.
					logger.log(Level.SEVERE, "Error in processing user imported from LDAP domain controller",e);
				}
			}

		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Error in adding users in the application",ex);
		}
	}

	/**
	 * Returns "IMPACTID" only for a mapped BusinessImpact field, and an empty string for anything
	 * else, including unmapped fields.
	 */
	public String getAttributeColumnName(String sdfield, HashMap toBeImportedSDFieldMap)
	{

		if (!toBeImportedSDFieldMap.containsKey(sdfield.toUpperCase())) {
			return "";
		}
		if("BusinessImpact".equalsIgnoreCase(sdfield) && (toBeImportedSDFieldMap).containsKey("BUSINESSIMPACT")) //No I18N
		{
			return "IMPACTID";	//No I18N
		}
		return "";
	}

	/**
	 * Inner-joins LDAPAdapter to PasswordInfo on PASSWORDID and returns the decoded plain password
	 * of the directory's bind user.
	 */
	public String getLDAPPassword(String ldapID) throws Exception
	{
			String pwd = null;
			SelectQueryImpl selq = new SelectQueryImpl(new Table("LDAPAdapter")); //No I18N
			selq.addSelectColumn(new Column("LDAPAdapter","LDAP_ID")); //No I18N
			selq.addSelectColumn(new Column("PasswordInfo","DOMAINPASSWORD")); //No I18N
			selq.addSelectColumn(new Column("PasswordInfo","PASSWORDID")); //No I18N
			Criteria crit = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapID, QueryConstants.EQUAL); //No I18N
			selq.setCriteria(crit);
			String[] baseTableColumns1 = {"PASSWORDID"};              //No I18N
			Join joinid = new Join("LDAPAdapter","PasswordInfo",baseTableColumns1,baseTableColumns1,Join.INNER_JOIN);  //No I18N
			selq.addJoin(joinid);
			DataObject daob = ResourcesUtil.getInstance().get(selq);
			Row passwordRow = daob.getFirstRow("PasswordInfo");      //No I18N
			pwd = Encoder.convertFromBase((String)passwordRow.get("DOMAINPASSWORD")); //No I18N
			 return pwd;
	}

	/**
	 * Opens a JNDI context from a stored LDAPAdapter row, binding with the stored user and decoded
	 * password. It also puts the id on the form. Unlike saveLdap, it never sets the SSL protocol
	 * and always removes the JVM-wide SSL store properties.
	 */
	public LdapContext getLdapEnumeration(String ldapID, ImportLdapUserForm ldapUserForm)throws Exception
	 {

			Row row = editLdap(ldapID);
			String DomainController = (String)row.get("DOMAINCONTROLLER"); //No I18N
			String authType = "";                                         //No I18N
			String userName = (String)row.get("USERNAME"); //No I18N
			if(userName != null && !userName.equals(""))
			{
				authType = "SIMPLE";       //No I18N
			}
			else
			{
				authType = "NONE";         //No I18N
			}
			String ldapType = (String)row.get("LDAPSERVER_TYPE"); //No I18N
			String password = getLDAPPassword(ldapID);
			String baseDN = (String)row.get("BASE_DN"); //No I18N
			String searchFilter = (String)row.get("SEARCH_FILTER"); //No I18N
			String factoryName = (String)row.get("INITIAL_CONTEXT_FACTORY"); //No I18N
			ldapUserForm.setLdapId(ldapID);
			logger.log(Level.INFO, "Ldap Type : {0}", ldapType);              //No I18N
			int count=0;
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.PROVIDER_URL,DomainController);
			env.put("java.naming.security.authentication",authType); //No I18N
			env.put(Context.SECURITY_PRINCIPAL,userName);
			env.put(Context.SECURITY_CREDENTIALS,password);
			env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory"); //No I18N
			Properties prop =  System.getProperties();
			prop.remove("javax.net.ssl.keyStore");       //No I18N
			prop.remove("javax.net.ssl.keyStorePassword");  //No I18N
			prop.remove("javax.net.ssl.trustStore");        //No I18N
			prop.remove("javax.net.ssl.trustStorePassword");  //No I18N
			System.setProperties(prop);
			try {
				LdapContext context = new InitialLdapContext(env, null);
				return context;
			}
			catch(Exception e) {
				logger.log(Level.SEVERE, "Error in getting LDAP context", e);
				throw e; 
			}

	}
	/**
	 * Returns true when any directory has completed an import, as recorded by setImportedTrue.
	 */
	public Boolean isLDAPImported() throws Exception
	{
		Criteria cri = new Criteria(Column.getColumn("LDAPAdapter", "ISIMPORTED"), true, QueryConstants.EQUAL);                    //No I18N
		DataObject ldapDO = DataAccessUtil.getInstance().get("LDAPAdapter", cri);                                                  //No I18N
		if(!ldapDO.isEmpty())
		{
			return true;
		}
		return false;
	}
	/**
	 * Fills the edit form from a stored LDAPAdapter row, including the decoded bind password. The
	 * domain name is copied only under MSP licenses.
	 */
	public void setLDAPFormValues(String ldapId, ImportLdapUserForm ldapUserForm, Row ldapRow) throws Exception
	{
		ldapUserForm.setLdapId(ldapId);
		ldapUserForm.setDomainController((String) ldapRow.get("DOMAINCONTROLLER"));        //No I18N
		ldapUserForm.setSecurityAuthentication((String) ldapRow.get("IS_SECURED"));         //No I18N
		ldapUserForm.setUserName((String) ldapRow.get("USERNAME"));                         //No I18N
		ldapUserForm.setUserPassword(getLDAPPassword(ldapId));
		ldapUserForm.setBaseDn((String) ldapRow.get("BASE_DN"));                            //No I18N
		ldapUserForm.setSearchFilter((String) ldapRow.get("SEARCH_FILTER"));                //No I18N
		ldapUserForm.setInitialContextFactory((String) ldapRow.get("INITIAL_CONTEXT_FACTORY")); //No I18N
		ldapUserForm.setLoginAttribute((String) ldapRow.get("LOGIN_ATTRIBUTE"));            //No I18N
		ldapUserForm.setMailAttribute((String) ldapRow.get("MAIL_ATTRIBUTE"));              //No I18N
		ldapUserForm.setDnAttribute((String) ldapRow.get("DN_ATTRIBUTE"));                  //No I18N
		ldapUserForm.setLdapType((String) ldapRow.get("LDAPSERVER_TYPE"));                  //No I18N
		ldapUserForm.setIsSecured((String) ldapRow.get("IS_SECURED"));                      //No I18N
		
		if(ServiceDeskUtil.getInstance().isMSPLicense()) {
			ldapUserForm.setLdapDomainName((String) ldapRow.get("DOMAINNAME"));                      //No I18N
		}
	}

	/**
	 * Runs one search, which is one page when a paging control is set on the context. It collects
	 * each entry's attributes by their upper-case ids and maps them onto application field names
	 * in usermap. It then calls addUsersInSDP for the entries found. It returns false when the
	 * search finds nothing, and importAndAssignManagers uses that to drop a manager it cannot
	 * find.
	 */
	private boolean getValuesFromLdap(LdapContext context, String baseDN, String searchFilter, ImportLdapUserForm ldapUserForm, HashMap fieldMap, boolean needsSpecialHandling) throws Exception
	{
		HashMap variableMap = null;
		usermap = new TreeMap();
		String samAccountName = (ldapUserForm.getLoginAttribute()).toUpperCase();
		String distinguishedname = (ldapUserForm.getDnAttribute()).toUpperCase();
		String ldapType = ldapUserForm.getLdapType();
		String ldapID = ldapUserForm.getLdapId();

		// Maps application field names to the LDAP attribute to read. The login and DN attributes
		// come from the form and are upper-cased so they match the upper-cased attribute ids
		// collected below.
		HashMap<String,String> baseProps = new HashMap<String,String>();
		baseProps.put("user",samAccountName); //No I18N
		baseProps.put("distinguishedname",distinguishedname); //No I18N
		baseProps.put("ldapid",ldapID); //No I18N
		baseProps.put("cn","CN"); //No I18N
		baseProps.put("ou","OU"); //No I18N

		HashMap<String, String> customProps = new HashMap<String, String>();
		Iterator customIter1 = fieldMap.keySet().iterator();
		while (customIter1.hasNext()) {

			String key = (String) customIter1.next();
			String value = (String) fieldMap.get(key);
			customProps.put(key, value);
		}

		// When no mapped value equals "displayname", both displayname and fullname are requested,
		// so a name is available for the "name" field.
		if (!customProps.containsValue("displayname")) //No I18N
		{
			customProps.put("displayname", "DISPLAYNAME"); //No I18N
			customProps.put("fullname","FULLNAME");
		}

		// Mapped fields replace the base entries with the same key, so a mapping for "user"
		// overrides the login attribute taken from the form.
		baseProps.putAll(customProps);

		boolean isOpenOrNovell = false;

		if(ldapType != null && (ldapType.equals("Novell eDirectory") || ldapType.equals("OpenLDAP") )) { //No I18N
			isOpenOrNovell = true;
		}
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// Only the listed attributes are requested, so an attribute that is neither a base field
		// nor mapped never reaches variableMap.
		controls.setReturningAttributes(baseProps.values().toArray(new String[0]));
		NamingEnumeration answer = context.search(baseDN, searchFilter,
		    controls);
		if(!answer.hasMoreElements())
		{
			logger.log(Level.INFO,"No User is available for Base DN - {0} with Search Filter - {1}",new Object[]{SecurityUtil.getInstance().getMaskedContent(baseDN),searchFilter});
			return false;
		}
		while (answer.hasMoreElements())
		{
			variableMap = new HashMap();
			datacount++;
			userlist = new TreeMap();
			SearchResult sr = (SearchResult)answer.next();
			String searchstr = sr.toString();
			// A SearchResult's text starts with the entry name relative to the search base,
			// followed by ":". An entry that is the base itself, as in a manager lookup, has an
			// empty name.
			String openLDAPCN = searchstr.substring(0, searchstr.indexOf(":")); //No I18N
			Attributes attribs = sr.getAttributes();
			NamingEnumeration en = attribs.getIDs();
			// Only the first entry read since clearImportCount is checked. When it has no
			// distinguishedName attribute, DNs for this search are built from the entry name
			// instead.
			if(datacount == 1) {
				attribs.getIDs();
				/*
				* Without a "distinguishedName" attribute the server is not treated as MS AD,
				* and the dn is framed from the entry name and the base DN.
				*/
				Attribute dnAttr = attribs.get("distinguishedName"); //No I18N
				if(dnAttr == null){
					isOpenOrNovell = true;
				}
			}



			// Attribute ids are upper-cased, so "mail" is stored as "MAIL". For a multi-valued
			// attribute each value overwrites the last, leaving the final one, and null values are
			// skipped.
			while (en.hasMore()) {
				Attribute attrib = (attribs.get(((String) en.next())));
				NamingEnumeration values = attrib.getAll();
				while (values.hasMore()) {
					Object currentObj = values.next();
					String currentValue = null;
					if(currentObj != null)
					{
						currentValue = currentObj.toString();
						currentValue = currentValue.trim();
						variableMap.put(attrib.getID().toUpperCase(),currentValue);
					}
				}
			}
			Iterator propsIterator = baseProps.keySet().iterator();
			while (propsIterator.hasNext())
			{
				String fieldName = (String) propsIterator.next(); 
				String ldapField = baseProps.get(fieldName); 

				if(variableMap.get(ldapField) != null ) {
					// The DN is stored under "dn", which is the key addUsersInSDP and the manager
					// maps read.
					if("distinguishedname".equalsIgnoreCase(fieldName)) {
						fieldName = "dn";
					}
					userlist.put(fieldName,variableMap.get(ldapField));

					// On OpenLDAP or eDirectory, a field mapped to CN, such as user mapped to CN,
					// is also treated as CN, so the DN is still framed for that entry.
					if(isOpenOrNovell && ("CN").equals(ldapField) && !("CN").equals(fieldName.toUpperCase())) {
						fieldName = "CN";
					}

					if(isOpenOrNovell && (fieldName.toUpperCase().equals("CN") || fieldName.toUpperCase().equals("FULLNAME") || fieldName.toUpperCase().equals("OU"))) //No I18N
					{
						splHandlingForOpenOrNovell(fieldName.toUpperCase(),(String)variableMap.get(ldapField),baseDN, openLDAPCN, userlist);
					}
				}
			}

			// Every entry carries the directory id, which addUsersInSDP sends as ldap_id.
			userlist.put("ldapid",ldapID);
			if(needsSpecialHandling)
			{
				forSplHandling(fieldMap,variableMap);
			}
			// Keyed by the running count, so the entries of one page never overwrite each other.
			usermap.put(datacount,userlist);
			displayname = null;
			department = null;
		}
		// Users are saved once per search, so each page is written before the next page is
		// requested.
		addUsersInSDP(ldapUserForm,fieldMap);
		return true;
	}

	/**
	 * Fills values that OpenLDAP or eDirectory entries may lack. CN frames the DN as the relative
	 * name plus the base DN, so "cn=a" under "ou=staff,dc=x" becomes "cn=a,ou=staff,dc=x". For a
	 * manager lookup the empty name makes the DN equal the base, which matches the DN stored in
	 * userManagerMap. FULLNAME and OU fill displayname and department only when those are missing.
	 */
	private void splHandlingForOpenOrNovell(String fieldName, String currentValue, String baseDN, String openLDAPCN, TreeMap userlist)
	{
		if(fieldName.equals("CN")) {
			//The dn is framed from the entry's relative name and the base DN
			String dn = openLDAPCN.isEmpty() ? baseDN : openLDAPCN + "," + baseDN; //No I18N
			userlist.put("dn", dn); //No I18N
		}
		else if(fieldName.equals("FULLNAME")) {
			if(userlist.get("displayname") == null) //No I18N
			{
				userlist.put("displayname", currentValue);
			}
		}
		else if(fieldName.equals("OU")) {
			if(userlist.get("department") == null)
			{
				userlist.put("department", currentValue); //No I18N
			}
		}
	}

	/**
	 * For each mapped value such as "givenName+sn", it looks up each upper-cased part and joins
	 * the parts that are present with single spaces. So GIVENNAME "X" and SN "Y" give "X Y". The
	 * result overwrites the field in the current userlist, and nothing is written when no part is
	 * present.
	 */
	private void forSplHandling(HashMap fieldMap, HashMap variableMap ) throws Exception{

			Iterator fieldIter = fieldMap.keySet().iterator();
			while(fieldIter.hasNext())
			{
				String key = (String)fieldIter.next();
				String ldapValue = (String)fieldMap.get(key);
				if(ldapValue.indexOf("+") > 0) //No I18N
				{
					String[] keySet = ldapValue.split("\\+");
					String finalValue = "";
					for(int l=0; l<keySet.length; l++) {
						String sepKey = keySet[l].trim();
						String sepVal = (String)variableMap.get(sepKey.toUpperCase());
						if(sepVal != null)
						{
							finalValue = finalValue + sepVal+ " ";
						}

					}
					if(!finalValue.trim().equals("")){
						userlist.put(key, finalValue.trim());
					}
				}

			}

	}

	/**
	 * True when the cached login-module data for LDAPLoginModule is non-empty and includes
	 * SDPamConf rows, meaning the module is in the login chain. Lookup errors are logged and
	 * rethrown.
	 */
	public boolean isLDAPAuthenticationEnabled() throws Exception
	{
		boolean result = false;
		try
		{
			DataObject dObject = ServiceDeskUtil.getInstance().getLoginModuleDO("LDAP_LOGIN_MODULE_DO", "LDAPLoginModule");
			if(!dObject.isEmpty() && dObject.containsTable("SDPamConf")) //No I18N
			{
				result = true;
			}
			return result;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while getting isLDAPAuthentication", e);
			throw e;       
		}
	}

	/**
	 * Reads the static flag, so it reports an import started through any instance.
	 */
	public boolean isLdapImportInProgress()
	{
		return isLdapImportInProgress;
	}

	/**
	 * Builds the history mapping for the LDAPAdapter row named by LDAP_ID. The eight compared
	 * columns are mapped to their audit names. The password, IS_SECURED, DOMAINNAME and ISIMPORTED
	 * are not compared. oldDO is null when the row was just added.
	 */
	private static ArrayList<FieldDiff> getDomainControllerHistoryFieldDiffList(DataObject oldDO, DataObject newDO) throws Exception {
		JSONObject historyMapping = new JSONObject();

		JSONObject identifierJson = new JSONObject();
		identifierJson.put("LDAP_ID",String.valueOf(newDO.getFirstValue("LDAPAdapter", "LDAP_ID"))); //No I18N

		JSONObject targetJson = new JSONObject();
		targetJson.put("DOMAINCONTROLLER","domain_controller"); //No I18N
		targetJson.put("USERNAME","username"); //No I18N
		targetJson.put("BASE_DN","base_dn"); //No I18N
		targetJson.put("SEARCH_FILTER","search_filter"); //No I18N
		targetJson.put("LOGIN_ATTRIBUTE","login_attribute");                  //No OTI
		targetJson.put("MAIL_ATTRIBUTE","mail_attribute"); //No I18N
		targetJson.put("DN_ATTRIBUTE","dn_attribute"); //No I18N
		targetJson.put("LDAPSERVER_TYPE","ldapserver_type"); //No I18N

		JSONArray tableFields = new JSONArray();
		JSONObject field = new JSONObject();
		field.put("identifiers",identifierJson);        //No OTI
		field.put("targets",targetJson);        //No OTI
		tableFields.put(field);

		historyMapping.put("LDAPAdapter",tableFields);

		return AdminAuditHistoryUtil.getFieldDiffForNonEntities(oldDO, newDO, historyMapping);
	}

}
