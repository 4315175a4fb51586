/*
 * Stand-in for the maker's directory-sync framework's domain registry (com.calvodex.ads.fw.common.
 * domain.ADSDomainHandler): a domain's connection as the product stores it (DomainInfo and its
 * DomainBasedADConfig rows USERNAME, PASSWORD, SERVER, PORT, LDAPS); the naming context is the
 * domain name's (example.com gives DC=example,DC=com) as the directory spells it.
 */
package com.calvodex.ads.fw.common.domain;

import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class ADSDomainHandler
{
	/** DOMAIN_ID, DOMAIN_NAME, DEFAULT_NAMING_CONTEXT, USER_NAME, PASSWORD, SERVER_NAME, PORT, IS_LDAPS; an unknown domain throws. */
	public static Properties getDomainCredentialValues(String domainName) throws Exception
	{
		List<Map<String, Object>> rows = CommonUtil.query("SELECT DOMAINID, DOMAINNAME FROM DomainInfo WHERE LOWER(DOMAINNAME) = LOWER(?)", domainName);
		if (rows.isEmpty())
		{
			throw new IllegalArgumentException("Unknown domain " + domainName);
		}
		Long domainId = ((Number) rows.get(0).get("DOMAINID")).longValue();
		Properties props = new Properties();
		props.put("DOMAIN_ID", domainId);
		props.put("DOMAIN_NAME", rows.get(0).get("DOMAINNAME"));
		String[][] keys = {{"USERNAME", "USER_NAME"}, {"PASSWORD", "PASSWORD"}, {"SERVER", "SERVER_NAME"}, {"PORT", "PORT"}, {"LDAPS", "IS_LDAPS"}};
		for (String[] key : keys)
		{
			for (Map<String, Object> row : CommonUtil.query("SELECT PARAMVALUE FROM DomainBasedADConfig WHERE DOMAINID = ? AND PARAMETER = ?", domainId, key[0]))
			{
				if (row.get("PARAMVALUE") != null)
				{
					props.put(key[1], row.get("PARAMVALUE"));
				}
			}
		}
		props.put("DEFAULT_NAMING_CONTEXT", ADSNativeHandler.getNamingContext(props, "DC=" + String.valueOf(rows.get(0).get("DOMAINNAME")).replace(".", ",DC=")));
		return props;
	}

	public static JSONObject getDomainDetails(String domainName) throws Exception
	{
		JSONObject details = new JSONObject();
		for (Map.Entry<Object, Object> entry : getDomainCredentialValues(domainName).entrySet())
		{
			if (!"PASSWORD".equals(entry.getKey()))
			{
				details.put((String) entry.getKey(), entry.getValue());
			}
		}
		return details;
	}

	public static boolean isLDAPSSLEnabled(String domainName) throws Exception
	{
		return "true".equals(getDomainCredentialValues(domainName).getProperty("IS_LDAPS"));
	}

	/** Switches LDAPS (port 636) for the domain; result[0] tells whether it was stored. */
	public static void updateLDAPSSL(String domainName, boolean isLdaps, boolean[] result) throws Exception
	{
		Long domainId = (Long) getDomainCredentialValues(domainName).get("DOMAIN_ID");
		int n = CommonUtil.update("INSERT INTO DomainBasedADConfig (DOMAINID, PARAMETER, PARAMVALUE) VALUES (?, 'LDAPS', ?)"
				+ " ON CONFLICT (DOMAINID, PARAMETER) DO UPDATE SET PARAMVALUE = EXCLUDED.PARAMVALUE", domainId, String.valueOf(isLdaps));
		if (result != null && result.length > 0)
		{
			result[0] = n > 0;
		}
	}
}
