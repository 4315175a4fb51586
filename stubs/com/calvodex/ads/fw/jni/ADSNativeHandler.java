/*
 * Stand-in for the maker's native (JNI) directory layer (com.calvodex.ads.fw.jni.ADSNativeHandler):
 * the same searches over LDAP with the JDK's JNDI provider, against the domain's controller
 * (SERVER_NAME, else the domain name; PORT, else 389 or 636 with IS_LDAPS) with its credentials.
 * Each object comes back as Properties of attribute name to ArrayList of values (objectGUID as
 * the directory's GUID text without braces; a directory without objectGUID, such as OpenLDAP, gives
 * its entryUUID in its place, and the name of its last RDN as the object's name).
 */
package com.calvodex.ads.fw.jni;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

public class ADSNativeHandler
{
	/** The directory's control that shows deleted objects (tombstones). */
	private static final String SHOW_DELETED = "1.2.840.113556.1.4.417";

	/** The naming context of each directory and domain, as the directory spells it. */
	private static final Map<String, String> NAMING_CONTEXTS = new ConcurrentHashMap<>();

	public static ArrayList getObjectsWithOutListener(Properties domain, String baseDN, ArrayList attributes, String filter) throws Exception
	{
		return getObjectsWithOutListener(domain, baseDN, attributes, filter, false);
	}

	/** The objects under baseDN that match the filter; oneLevel limits the search to the direct children. */
	public static ArrayList getObjectsWithOutListener(Properties domain, String baseDN, ArrayList attributes, String filter, boolean oneLevel) throws Exception
	{
		return search(domain, baseDN, attributes, filter, oneLevel ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE, null);
	}

	/** Deleted objects of the domain that match the filter. */
	public static ArrayList GetDeletedObjectsWithOutListener(Properties domain, ArrayList attributes, String filter) throws Exception
	{
		String base = "CN=Deleted Objects," + domain.getProperty("DEFAULT_NAMING_CONTEXT");
		return search(domain, base, attributes, "(&(isDeleted=TRUE)" + filter + ")", SearchControls.SUBTREE_SCOPE, new Control[]{new BasicControl(SHOW_DELETED, true, null)});
	}

	/** The directory's highestCommittedUSN (root DSE): where the next delta sync starts. */
	public static String getHighestCommittedUSN(Properties domain) throws Exception
	{
		ArrayList found = search(domain, "", new ArrayList<>(List.of("highestCommittedUSN")), "(objectClass=*)", SearchControls.OBJECT_SCOPE, null);
		if (found.isEmpty() || ((Properties) found.get(0)).get("highestCommittedUSN") == null)
		{
			return null;
		}
		return (String) ((List) ((Properties) found.get(0)).get("highestCommittedUSN")).get(0);
	}

	/** The directory's naming context (root DSE namingContexts) that is the one given but for case and spaces; the given one when the directory has none such or does not answer. */
	public static String getNamingContext(Properties domain, String namingContext)
	{
		String key = domain.getProperty("SERVER_NAME", domain.getProperty("DOMAIN_NAME")) + ":" + domain.getProperty("PORT") + "/" + namingContext;
		String known = NAMING_CONTEXTS.get(key);
		if (known != null)
		{
			return known;
		}
		try
		{
			ArrayList found = search(domain, "", new ArrayList<>(List.of("namingContexts")), "(objectClass=*)", SearchControls.OBJECT_SCOPE, null);
			for (Object context : found.isEmpty() || ((Properties) found.get(0)).get("namingContexts") == null ? List.of() : (List) ((Properties) found.get(0)).get("namingContexts"))
			{
				if (new LdapName(namingContext).equals(new LdapName((String) context)))
				{
					NAMING_CONTEXTS.put(key, (String) context);
					return (String) context;
				}
			}
		}
		catch (Exception ex)
		{
			// a directory that does not answer keeps the naming context given
		}
		return namingContext;
	}

	private static ArrayList search(Properties domain, String baseDN, List attributes, String filter, int scope, Control[] controls) throws Exception
	{
		boolean ldaps = "true".equals(domain.getProperty("IS_LDAPS"));
		String host = domain.getProperty("SERVER_NAME", domain.getProperty("DOMAIN_NAME"));
		String port = domain.getProperty("PORT", ldaps ? "636" : "389");
		Hashtable<String, Object> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, (ldaps ? "ldaps://" : "ldap://") + host + ":" + port);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, domain.getProperty("USER_NAME", ""));
		env.put(Context.SECURITY_CREDENTIALS, domain.getProperty("PASSWORD", ""));
		env.put("java.naming.ldap.attributes.binary", "objectGUID");
		env.put("com.sun.jndi.ldap.connect.timeout", "15000");
		LdapContext ctx = new InitialLdapContext(env, controls);
		try
		{
			SearchControls sc = new SearchControls();
			sc.setSearchScope(scope);
			List asked = new ArrayList(attributes);
			if (asked.contains("objectGUID"))
			{
				asked.add("entryUUID");
			}
			sc.setReturningAttributes((String[]) asked.toArray(new String[0]));
			ArrayList found = new ArrayList();
			NamingEnumeration<SearchResult> results = ctx.search(baseDN, filter, sc);
			while (results.hasMore())
			{
				SearchResult result = results.next();
				Properties object = new Properties();
				object.put("distinguishedName", new ArrayList<>(List.of(result.getNameInNamespace())));
				NamingEnumeration<? extends Attribute> attrs = result.getAttributes().getAll();
				while (attrs.hasMore())
				{
					Attribute attr = attrs.next();
					ArrayList<String> values = new ArrayList<>();
					for (int i = 0; i < attr.size(); i++)
					{
						Object value = attr.get(i);
						values.add(value instanceof byte[] ? guid((byte[]) value) : String.valueOf(value));
					}
					object.put(attr.getID(), values);
				}
				if (object.get("objectGUID") == null && object.get("entryUUID") != null)
				{
					object.put("objectGUID", object.get("entryUUID"));
				}
				object.remove("entryUUID");
				if (asked.contains("name") && object.get("name") == null && !result.getNameInNamespace().isEmpty())
				{
					LdapName dn = new LdapName(result.getNameInNamespace());
					object.put("name", new ArrayList<>(List.of(String.valueOf(dn.getRdn(dn.size() - 1).getValue()))));
				}
				found.add(object);
			}
			return found;
		}
		finally
		{
			ctx.close();
		}
	}

	/** The directory's GUID text of the 16 bytes (first three groups little-endian). */
	private static String guid(byte[] b)
	{
		if (b.length != 16)
		{
			return java.util.Base64.getEncoder().encodeToString(b);
		}
		int[] order = {3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15};
		StringBuilder text = new StringBuilder();
		for (int i : order)
		{
			text.append(i < 0 ? "-" : String.format("%02x", b[i]));
		}
		return text.toString();
	}
}
