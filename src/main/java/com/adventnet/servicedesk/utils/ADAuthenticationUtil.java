/*
 * Reads and changes the sign-in setup through CoreDB SQL. A login module counts as configured when
 * SDPamConf holds a row joined to an AaaPamModule of that name. The AD domain id is kept as text
 * in GlobalConfig and resolved to its name through DomainInfo.
 */
package com.adventnet.servicedesk.utils;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sign-in against the directory: whether AD or LDAP authentication is configured in SDPamConf
 * (the login modules in execution order), the domain used for AD authentication (GlobalConfig
 * ADAuthentication / DOMAINID) and turning LDAP authentication off again.
 */
public class ADAuthenticationUtil
{
	private static final Logger LOGGER = Logger.getLogger(ADAuthenticationUtil.class.getName());
	/**
	 * Built eagerly; the class keeps no other state, so one shared instance serves all callers.
	 */
	private static final ADAuthenticationUtil INSTANCE = new ADAuthenticationUtil();

	public static ADAuthenticationUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isADAuthenticationEnabled() throws Exception
	{
		return isModuleConfigured("ADAuthenticationLoginModule");
	}

	/** Removes the LDAP login module from SDPamConf and puts the product's own login back. */
	public void disableLDAPAuthentication() throws Exception
	{
		CoreDB.update("DELETE FROM SDPamConf WHERE PAMMODULE_ID IN (SELECT PAMMODULE_ID FROM AaaPamModule WHERE NAME = ?)", "LDAPLoginModule");
		// The product's own login is added back only when absent, so SDPamConf never gets it twice
		// from this path; it goes in with EXECORDER 1.
		if (!isModuleConfigured("SDRelationalLoginModule"))
		{
			// INSERT ... SELECT adds nothing when no AaaPamModule row has that name.
			CoreDB.update("INSERT INTO SDPamConf (PAMMODULE_ID, EXECORDER) SELECT PAMMODULE_ID, 1 FROM AaaPamModule WHERE NAME = ?", "SDRelationalLoginModule");
		}
		LOGGER.log(Level.INFO, "LDAP authentication disabled");
	}

	/** Domain (name), Server and DomainId of the domain chosen for AD authentication, when there is one. */
	public Properties getADInfo() throws Exception
	{
		Properties prop = new Properties();
		String domainId = GlobalConfigUtil.getInstance().getGlobalConfigValue("DOMAINID", "ADAuthentication");
		if (domainId == null || domainId.trim().isEmpty())
		{
			return prop;
		}
		// Long.valueOf throws NumberFormatException if the stored value is not numeric.
		List<Object[]> rows = CoreDB.rows("SELECT DOMAINNAME FROM DomainInfo WHERE DOMAINID = ?", Long.valueOf(domainId.trim()));
		// A missing domain row leaves the properties empty, just as with no configured domain;
		// only Domain and DomainId are ever set here.
		if (!rows.isEmpty() && rows.get(0)[0] != null)
		{
			prop.setProperty("Domain", (String) rows.get(0)[0]);
			prop.setProperty("DomainId", domainId.trim());
		}
		return prop;
	}

	public void saveDomainForADAuthentication(Long domainId) throws Exception
	{
		// An upsert on (CATEGORY, PARAMETER): the first save inserts the row and later saves
		// overwrite PARAMVALUE.
		CoreDB.update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?) ON CONFLICT (CATEGORY, PARAMETER) DO UPDATE SET PARAMVALUE = EXCLUDED.PARAMVALUE", "ADAuthentication", "DOMAINID", String.valueOf(domainId));
	}

	private boolean isModuleConfigured(String moduleName) throws Exception
	{
		Long count = CoreDB.longValue("SELECT COUNT(*) FROM SDPamConf c JOIN AaaPamModule m ON m.PAMMODULE_ID = c.PAMMODULE_ID WHERE m.NAME = ?", moduleName);
		// A null count is treated as not configured.
		return count != null && count > 0;
	}
}
