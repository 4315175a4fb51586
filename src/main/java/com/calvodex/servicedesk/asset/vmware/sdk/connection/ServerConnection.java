/*
 * Holds one SOAP session against a fixed URL. invoke wraps a method and its body in an envelope,
 * posts it, keeps the session cookie from any Set-Cookie header, and returns the response element;
 * it throws on HTTP errors or SOAP faults. retrieveProperties builds a RetrievePropertiesEx call
 * for named properties of one object and returns their val elements by name, and toBean turns such
 * elements into vim25 objects by reflection. The cookie is the shared state: a login made through
 * invoke must come first so that later calls run in that session, and logout clears it. first and
 * children find elements by local name for all of the parsing.
 */
package com.calvodex.servicedesk.asset.vmware.sdk.connection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.vmware.vim25.ManagedObjectReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A session with a hypervisor host or manager over its SOAP API (namespace urn:vim25) at
 * <protocol>://<host>:<port>/sdk: calls, the session cookie, and the mapping of the answers'
 * XML onto the com.vmware.vim25 data classes (element names are their field names; xsi:type
 * picks a subclass).
 */
public class ServerConnection
{
	private static Logger logger = Logger.getLogger(ServerConnection.class.getName());
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * Used for both the connect and the read timeout, in milliseconds: one minute each.
	 */
	private static final int TIMEOUT = 60000;

	private final URL url;
	/**
	 * Holds only the name=value part of the latest Set-Cookie header. It is null before any call
	 * that sets one and after logout.
	 */
	private String cookie;
	/**
	 * Used only by logout; while it is unset, logout just drops the cookie.
	 */
	private ManagedObjectReference sessionManager;

	/**
	 * Package-private, so instances come from this package, which also supplies the session
	 * manager.
	 */
	ServerConnection(URL url)
	{
		this.url = url;
	}

	void setSessionManager(ManagedObjectReference sessionManager)
	{
		this.sessionManager = sessionManager;
	}

	/** Ends the session; a failure only is logged. */
	public void logout()
	{
		try
		{
			// Skipped when there is no session. The cookie is cleared either way, so later calls
			// go out without it.
			if (sessionManager != null && cookie != null)
			{
				invoke("Logout", moRef("_this", sessionManager));
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, "Logout from {0} failed: {1}", new Object[]{url, ex.getMessage()});
		}
		cookie = null;
	}

	/** Calls the method with the body's XML; the answer's returnval elements' parent (the response element). */
	public Element invoke(String method, String body) throws Exception
	{
		// Opens a new connection for each call; only the cookie ties calls together.
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// Uses the VMwareDiscovery module's socket factory, and only for HTTPS when that module
		// has a trust store configured.
		if (con instanceof HttpsURLConnection && PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("VMwareDiscovery"))
		{
			((HttpsURLConnection) con).setSSLSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule("VMwareDiscovery"));
		}
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		con.setRequestProperty("SOAPAction", "urn:vim25/6.0");
		if (cookie != null)
		{
			con.setRequestProperty("Cookie", cookie);
		}
		// The method name and body are inserted unescaped, so the body must already be well-formed
		// XML. The default namespace urn:vim25 applies to the method element and its children.
		String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"urn:vim25\"><soapenv:Body><"
				+ method + ">" + body + "</" + method + "></soapenv:Body></soapenv:Envelope>";
		try (OutputStream out = con.getOutputStream())
		{
			out.write(envelope.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the status completes the request. The cookie is taken before the body is read,
		// so a failed call still updates it.
		int status = con.getResponseCode();
		String setCookie = con.getHeaderField("Set-Cookie");
		if (setCookie != null)
		{
			// Drops everything after the first ';'; for example "s=abc; Path=/" is stored as
			// "s=abc".
			cookie = setCookie.split(";", 2)[0];
		}
		byte[] answer;
		// Statuses of 400 and above read the error stream, because getInputStream throws for them.
		// A missing stream gives an empty answer, which then fails to parse.
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream())
		{
			answer = in == null ? new byte[0] : in.readAllBytes();
		}
		Document doc = SecurityUtil.getDocumentBuilder().parse(new ByteArrayInputStream(answer));
		// A Fault anywhere in the document marks the call as failed, even with a 2xx status.
		Element fault = first(doc.getDocumentElement(), "Fault");
		if (status >= 400 || fault != null)
		{
			Element reason = fault == null ? null : first(fault, "faultstring");
			// The message uses the faultstring when there is one, otherwise the status; for
			// example "Logout failed on <url>: HTTP 500".
			throw new Exception(method + " failed on " + url + ": " + (reason != null ? reason.getTextContent() : "HTTP " + status));
		}
		// Returns null when no <method>Response element is found.
		return first(doc.getDocumentElement(), method + "Response");
	}

	/** The named properties of a managed object, each as its val element. */
	public Map<String, Element> retrieveProperties(ManagedObjectReference propertyCollector, ManagedObjectReference obj, String... properties) throws Exception
	{
		// all=false limits the answer to the listed paths; with no properties given, no pathSet is
		// sent.
		StringBuilder body = new StringBuilder(moRef("_this", propertyCollector)).append("<specSet><propSet><type>").append(obj.getType()).append("</type><all>false</all>");
		for (String property : properties)
		{
			body.append("<pathSet>").append(property).append("</pathSet>");
		}
		body.append("</propSet><objectSet>").append(moRef("obj", obj)).append("<skip>false</skip></objectSet></specSet><options/>");
		Map<String, Element> values = new HashMap<>();
		Element response = invoke("RetrievePropertiesEx", body.toString());
		// Properties of every returned object go into one map keyed by name, and a repeated name
		// keeps the last value. A property missing from the answer is missing from the map.
		for (Element returnval : children(response, "returnval"))
		{
			for (Element objects : children(returnval, "objects"))
			{
				for (Element propSet : children(objects, "propSet"))
				{
					values.put(first(propSet, "name").getTextContent(), first(propSet, "val"));
				}
			}
		}
		return values;
	}

	public static String moRef(String element, ManagedObjectReference ref)
	{
		// Type and value are inserted as given, without escaping.
		return "<" + element + " type=\"" + ref.getType() + "\">" + ref.getValue() + "</" + element + ">";
	}

	/** The XML element as an object of the class, or of the subclass its xsi:type names. */
	@SuppressWarnings("unchecked")
	public static <T> T toBean(Element element, Class<T> type) throws Exception
	{
		if (element == null)
		{
			return null;
		}
		// Simple types are read from the trimmed text; complex types ignore it.
		String text = element.getTextContent().trim();
		if (type == String.class)
		{
			return (T) text;
		}
		if (type == long.class || type == Long.class)
		{
			return (T) Long.valueOf(text);
		}
		if (type == int.class || type == Integer.class)
		{
			return (T) Integer.valueOf(text);
		}
		if (type == short.class || type == Short.class)
		{
			return (T) Short.valueOf(text);
		}
		if (type == boolean.class || type == Boolean.class)
		{
			return (T) Boolean.valueOf(text);
		}
		if (type == javax.xml.datatype.XMLGregorianCalendar.class)
		{
			return (T) DatatypeFactory.newInstance().newXMLGregorianCalendar(text);
		}
		if (type.isEnum())
		{
			// Enums are built through their static fromValue(String), so an enum without that
			// method throws NoSuchMethodException.
			return (T) type.getMethod("fromValue", String.class).invoke(null, text);
		}
		if (type == ManagedObjectReference.class)
		{
			ManagedObjectReference ref = new ManagedObjectReference();
			set(ref, "type", element.getAttribute("type"));
			set(ref, "value", text);
			return (T) ref;
		}
		Class<?> actual = type;
		// getAttributeNS returns an empty string when the attribute is absent, which keeps the
		// declared type.
		String xsiType = element.getAttributeNS(XSI, "type");
		if (!xsiType.isEmpty())
		{
			Class<?> named;
			try
			{
				// Strips the prefix and looks the name up in the declared type's package; for a
				// declared type in package p, "ns:Name" tries the class p.Name.
				named = Class.forName(type.getPackage().getName() + "." + xsiType.substring(xsiType.indexOf(':') + 1));
			}
			catch (ClassNotFoundException ex)
			{
				named = type;
			}
			// An unknown or unrelated class keeps the declared type, so xsi:type can only narrow
			// it.
			if (type.isAssignableFrom(named))
			{
				actual = named;
			}
		}
		// The chosen class needs a no-argument constructor.
		Object bean = actual.getDeclaredConstructor().newInstance();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				// Child elements are matched to fields by local name, searching up the
				// superclasses. Elements with no matching field are ignored.
				Field field = field(actual, n.getLocalName() != null ? n.getLocalName() : n.getNodeName());
				if (field == null)
				{
					continue;
				}
				field.setAccessible(true);
				// List fields are filled through their get<Name> getter, with one item added per
				// repeated child; the item class comes from the field's generic type argument. A
				// field named propSet, for example, uses getPropSet().
				if (List.class.isAssignableFrom(field.getType()))
				{
					Class<?> item = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
					List<Object> list = (List<Object>) actual.getMethod("get" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1)).invoke(bean);
					list.add(toBean((Element) n, item));
				}
				else
				{
					// Other fields are overwritten, so a repeated element for a non-list field
					// keeps the last value.
					field.set(bean, toBean((Element) n, field.getType()));
				}
			}
		}
		return (T) bean;
	}

	private static void set(Object bean, String name, Object value) throws Exception
	{
		Field field = field(bean.getClass(), name);
		field.setAccessible(true);
		field.set(bean, value);
	}

	private static Field field(Class<?> type, String name)
	{
		// Walks from the class up to, but not including, Object, and the nearest declaration wins.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
		{
			try
			{
				return c.getDeclaredField(name);
			}
			catch (NoSuchFieldException ex)
			{
				// declared further up
			}
		}
		return null;
	}

	/** The first descendant element with the local name, or null. */
	public static Element first(Node parent, String localName)
	{
		// Direct children are checked first, then each child's subtree in order. So in
		// <a><b><c><x/></c></b><d><x/></d></a>, the x under b is returned before the shallower x
		// under d.
		List<Element> found = children(parent, localName);
		if (!found.isEmpty())
		{
			return found.get(0);
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			Element deeper = n instanceof Element ? first(n, localName) : null;
			if (deeper != null)
			{
				return deeper;
			}
		}
		return null;
	}

	/** The child elements with the local name. */
	public static List<Element> children(Node parent, String localName)
	{
		List<Element> found = new java.util.ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// Falls back to the node name when getLocalName is null, as for nodes from a parser
			// that is not namespace-aware.
			if (n instanceof Element && localName.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName()))
			{
				found.add((Element) n);
			}
		}
		return found;
	}
}
