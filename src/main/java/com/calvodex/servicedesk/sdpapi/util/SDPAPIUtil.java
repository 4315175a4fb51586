/*
 * Signs API callers in by technician key, looks up accounts, and reports failures in the older
 * API's format. authenticateTech returns the key's row, which getTechnicianID and
 * loadTechCredentials then read, so callers check the key first and build the credential from the
 * same DataObject; getAccountDO and getUserIdForUserDomainNames resolve a login name in a domain
 * to a user. The class holds no state beyond its logger and one shared instance.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Sign-in by technician key (authtoken) for the API servlets, the account of a login, and the error
 * responses of the older XML API.
 */
public class SDPAPIUtil
{
	private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());
	private static final SDPAPIUtil INSTANCE = new SDPAPIUtil();

	public static SDPAPIUtil getInstance()
	{
		return INSTANCE;
	}

	public DataObject authenticateTech(String key) throws SDPAPIException
	{
		return authenticateTech(key, null, null);
	}

	/**
	 * The TechnicianKeyDefinition row of the key (an empty DataObject for an unknown key); an expired
	 * or inactive key is refused (3005).
	 */
	public DataObject authenticateTech(String key, String apiClient, String operationName) throws SDPAPIException
	{
		try
		{
			// An unknown key raises no exception here: the DataObject simply has no
			// TechnicianKeyDefinition table, and callers must check that, for example through
			// getTechnicianID returning -1.
			DataObject keyDO = DataAccess.get("TechnicianKeyDefinition", new Criteria(Column.getColumn("TechnicianKeyDefinition", "TECHNICIAN_KEY"), key, QueryConstants.EQUAL));
			if (keyDO.containsTable("TechnicianKeyDefinition"))
			{
				Row row = keyDO.getFirstRow("TechnicianKeyDefinition");
				Long expiry = row.getLong("EXPIRYTIME");
				// A null or non-positive expiry means the key never expires; with an expiry of
				// 1000 and a current time of 2000 the key is refused.
				if (expiry != null && expiry > 0 && expiry < System.currentTimeMillis())
				{
					throw new SDPAPIException("The authtoken has expired", 3005);
				}
				// A null status passes; any other value must equal active, ignoring case.
				if (row.getString("STATUS") != null && !"active".equalsIgnoreCase(row.getString("STATUS")))
				{
					throw new SDPAPIException("The authtoken is not active", 3005);
				}
			}
			return keyDO;
		}
		catch (SDPAPIException e)
		{
			// Rethrown as is so the specific expiry or status message is not replaced by the
			// generic one below.
			throw e;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Technician key check failed", e);
			// Any other failure, such as a database error, is logged and reported with the same
			// 3005 code as a refused key.
			throw new SDPAPIException("Authentication failed", 3005);
		}
	}

	/**
	 * The technician of a key's row, or -1.
	 */
	public Long getTechnicianID(DataObject keyDO) throws Exception
	{
		if (keyDO == null || !keyDO.containsTable("TechnicianKeyDefinition"))
		{
			return -1L;
		}
		Long id = keyDO.getFirstRow("TechnicianKeyDefinition").getLong("TECHNICIANID");
		return id != null ? id : -1L;
	}

	/**
	 * The credential (login, account and roles) of the key's technician; null when the technician has
	 * no login.
	 */
	public Credential loadTechCredentials(DataObject keyDO) throws Exception
	{
		// A missing technician yields -1, which is then used as the user id in the query below.
		Long userId = getTechnicianID(keyDO);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		sq.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		// The inner join means a login without an account gives no row, and the method then
		// returns null.
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject dobj = DataAccess.get(sq);
		if (!dobj.containsTable("AaaLogin") || !dobj.containsTable("AaaAccount"))
		{
			return null;
		}
		Row login = dobj.getFirstRow("AaaLogin");
		// Only the first login and account are used if the user has several.
		Long accountId = dobj.getFirstRow("AaaAccount").getLong("ACCOUNT_ID");
		return new Credential(userId, accountId, login.getString("NAME"), login.getString("DOMAINNAME"), AuthUtil.getRoleNames(accountId));
	}

	/**
	 * The AaaLogin (with AaaAccount and AaaUser) rows of a login name in a domain ("System" or null:
	 * the local logins).
	 */
	public static DataObject getAccountDO(String loginName, String service, String domain) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		sq.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
		// Left joins keep logins that lack an account or user row, so those tables may be absent
		// from the result.
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
		// Null, blank and - all select local logins; any other domain is matched by name.
		if (domain == null || domain.trim().isEmpty() || "-".equals(domain))
		{
			// local logins are stored with the domain "-" (or none)
			crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", QueryConstants.EQUAL)));
		}
		else
		{
			crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domain, QueryConstants.EQUAL, false));
		}
		sq.setCriteria(crit);
		return DataAccess.get(sq);
	}

	/**
	 * The user of a login name in a domain ("-" or null: the local logins), or null.
	 */
	public Long getUserIdForUserDomainNames(String loginName, String domainName, Long accountId) throws Exception
	{
		DataObject dobj = getAccountDO(loginName, null, domainName);
		if (!dobj.containsTable("AaaLogin"))
		{
			return null;
		}
		// With an account id, the login owning that account among the matches is preferred;
		// otherwise, or if no account matches, the first login found is used.
		if (accountId != null && dobj.containsTable("AaaAccount"))
		{
			Row account = dobj.getRow("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			if (account != null)
			{
				return dobj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), account.get("LOGIN_ID"), QueryConstants.EQUAL)).getLong("USER_ID");
			}
		}
		return dobj.getFirstRow("AaaLogin").getLong("USER_ID");
	}

	/**
	 * Whether sign-in against Active Directory is configured (its login module is set up).
	 */
	public boolean isADAuthenticationEnabled() throws Exception
	{
		DataObject dobj = ServiceDeskUtil.getInstance().getLoginModuleDO("AD_LOGIN_MODULE_DO", "ADAuthenticationLoginModule");
		// All three checks are needed: a null or empty result, or one lacking SDPamConf, counts as
		// not configured.
		return dobj != null && !dobj.isEmpty() && dobj.containsTable("SDPamConf");
	}

	/**
	 * Writes an error of the older API as XML (or JSON when format is "json").
	 */
	public void sendXMLErrorResponse(String status, String message, String operationName, HttpServletResponse response, String format, int code, Object extra) throws IOException
	{
		// The encoding must be set before getWriter is first called, since the servlet writer
		// takes its charset at that moment.
		response.setCharacterEncoding("UTF-8");
		if ("json".equalsIgnoreCase(format))
		{
			response.setContentType("application/json");
			JSONObject result = new JSONObject().put("status", status).put("message", message).put("statuscode", code);
			JSONObject op = new JSONObject().put("name", operationName).put("result", result);
			response.getWriter().write(new JSONObject().put("operation", op).toString());
			// Returns early so the XML body is not written after the JSON.
			return;
		}
		response.setContentType("text/xml");
		response.getWriter().write("<API version=\"1.0\"><response><operation name=\"" + escape(operationName) + "\"><result><statuscode>" + code + "</statuscode><status>"
			+ escape(status) + "</status><message>" + escape(message) + "</message></result></operation></response></API>");
	}

	private static String escape(String s)
	{
		// & is replaced first; replacing it last would turn the &lt; made from < into &amp;lt;. A
		// null becomes an empty string, e.g. a null message gives an empty message element.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
