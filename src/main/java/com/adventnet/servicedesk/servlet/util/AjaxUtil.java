/*
 * Looks up, by login name, the domains that hold that login and returns them as text for the login
 * page. searchDomain returns XML built from DomainInfo joined to AaaLogin, and
 * searchLocalAuthDomain returns a '|'-joined list from AaaLogin alone. The name is trimmed first,
 * and name and domain matches ignore case.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.servicedesk.utils.CoreDB;

import java.util.List;

/**
 * Answers of the login page's domain look-ups (AJaxDomainServlet): the directory domains, and
 * the domains of the local logins, that hold a login name.
 */
public class AjaxUtil
{
	private static final AjaxUtil INSTANCE = new AjaxUtil();

	public static AjaxUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The directory domains (DomainInfo) in which the login name exists, as
	 * &lt;domains login="name"&gt;&lt;domain&gt;NAME&lt;/domain&gt;...&lt;/domains&gt;.
	 */
	public String searchDomain(String loginName)
	{
		List<String> domains = CoreDB.column("SELECT DISTINCT d.DOMAINNAME FROM DomainInfo d JOIN AaaLogin l ON UPPER(l.DOMAINNAME) = UPPER(d.DOMAINNAME)"
			+ " WHERE LOWER(l.NAME) = LOWER(?) ORDER BY d.DOMAINNAME", loginName.trim());
		// Values pass through xml(), so a login a&b appears as login="a&amp;b"; when nothing
		// matches, the result is still an empty domains element.
		StringBuilder xml = new StringBuilder("<domains login=\"").append(xml(loginName.trim())).append("\">");
		for (String domain : domains)
		{
			xml.append("<domain>").append(xml(domain)).append("</domain>");
		}
		return xml.append("</domains>").toString();
	}

	/**
	 * The domains of the logins of that name separated by '|'; a login without a domain gives
	 * "Not in Domain". Null when there is no such login.
	 */
	public String searchLocalAuthDomain(String loginName)
	{
		List<String> domains = CoreDB.column("SELECT CASE WHEN DOMAINNAME IS NULL OR DOMAINNAME = '-' THEN 'Not in Domain' ELSE DOMAINNAME END FROM AaaLogin"
			+ " WHERE LOWER(NAME) = LOWER(?) ORDER BY 1", loginName.trim());
		// Rows are sorted by the shown text, so a login jdoe in CORP and another without a domain
		// give CORP|Not in Domain.
		return domains.isEmpty() ? null : String.join("|", domains);
	}

	private static String xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
