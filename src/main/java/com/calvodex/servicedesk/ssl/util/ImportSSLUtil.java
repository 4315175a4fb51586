/*
 * Parses the server's conf/server.xml to find its SSL connector, then judges from that connector's
 * keystore settings whether the served certificate is self-signed. readServerXMLFile feeds
 * getSummaryInformation: its map of connector attributes is the input. Its null result for a
 * missing server.xml must not be passed on, because getSummaryInformation calls isEmpty on the
 * map.
 */
package com.calvodex.servicedesk.ssl.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The web server's SSL set-up as written in conf/server.xml under the server directory
 * (system property server.dir): the attributes of its SSL connector, and whether the server
 * answers HTTPS with a certificate of its own making.
 */
public class ImportSSLUtil
{
	private static final ImportSSLUtil INSTANCE = new ImportSSLUtil();

	public static ImportSSLUtil getInstance()
	{
		return INSTANCE;
	}

	/** The attributes of the first connector with SSL on (scheme https or SSLEnabled), an empty map when none has it, null when server.xml is missing. */
	public HashMap<String, String> readServerXMLFile() throws Exception
	{
		// server.dir falls back to the working directory, so conf/server.xml is then looked up
		// relative to where the program was started.
		File file = new File(System.getProperty("server.dir", "."), "conf" + File.separator + "server.xml");
		if (!file.isFile())
		{
			return null;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Refusing DOCTYPE declarations keeps the parser from processing DTDs or external
		// entities. A server.xml carrying a DOCTYPE fails to parse, and the exception reaches the
		// caller.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		NodeList connectors = factory.newDocumentBuilder().parse(file).getElementsByTagName("Connector");
		HashMap<String, String> props = new HashMap<>();
		for (int i = 0; i < connectors.getLength(); i++)
		{
			Element connector = (Element) connectors.item(i);
			// getAttribute returns "" for an absent attribute, so connectors with neither
			// attribute are skipped. Either scheme="https" or SSLEnabled="true", case ignored,
			// qualifies.
			if ("https".equalsIgnoreCase(connector.getAttribute("scheme")) || "true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")))
			{
				NamedNodeMap attributes = connector.getAttributes();
				for (int a = 0; a < attributes.getLength(); a++)
				{
					props.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
				}
				// Only the first qualifying connector counts; later SSL connectors are ignored.
				break;
			}
		}
		return props;
	}

	/** isHTTPS: an SSL connector is set up; isSelfSigned: its keystore's certificate names itself as issuer (or cannot be read). */
	public JSONObject getSummaryInformation(HashMap<String, String> props) throws Exception
	{
		boolean https = !props.isEmpty();
		// The flag starts as self-signed. Any path that skips the comparison (no keystoreFile, no
		// alias, no entry, a non-X.509 certificate) reports self-signed, while a keystore that
		// fails to open or load throws instead.
		boolean selfSigned = true;
		String keystore = props.get("keystoreFile");
		if (https && keystore != null)
		{
			File file = new File(keystore);
			// A relative keystoreFile is resolved against server.dir. Example: "conf/keystore.jks"
			// becomes conf/keystore.jks under that directory.
			if (!file.isAbsolute())
			{
				file = new File(System.getProperty("server.dir", "."), keystore);
			}
			// A missing keystorePass becomes an empty password, and a missing keystoreType becomes
			// the JVM's default keystore type.
			String password = props.getOrDefault("keystorePass", "");
			KeyStore store = KeyStore.getInstance(props.getOrDefault("keystoreType", KeyStore.getDefaultType()));
			try (InputStream in = new FileInputStream(file))
			{
				store.load(in, password.toCharArray());
				Enumeration<String> aliases = store.aliases();
				// keyAlias from server.xml wins. Otherwise the first alias the store enumerates is
				// used.
				String alias = props.containsKey("keyAlias") ? props.get("keyAlias") : (aliases.hasMoreElements() ? aliases.nextElement() : null);
				Certificate cert = alias == null ? null : store.getCertificate(alias);
				if (cert instanceof X509Certificate)
				{
					X509Certificate x509 = (X509Certificate) cert;
					// Self-signed here means the issuer and subject names are equal; the signature
					// itself is not verified.
					selfSigned = x509.getIssuerX500Principal().equals(x509.getSubjectX500Principal());
				}
			}
		}
		return new JSONObject().put("isHTTPS", https).put("isSelfSigned", selfSigned);
	}
}
