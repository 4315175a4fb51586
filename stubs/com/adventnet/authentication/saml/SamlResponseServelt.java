/*
 * Stand-in for the maker's SAML assertion consumer (com.adventnet.authentication.saml.SamlResponseServelt).
 * On a POST of SAMLResponse (Base64 XML of a SAML 2.0 Response) it checks the XML signature with
 * the JDK's XML DSig API against the certificate of the identity provider (SamlIdpConfig row
 * named by the idpId parameter, else the first one switched on), refuses an expired assertion,
 * reads the NameID, its format and the attributes of the signed assertion into an Auth, asks
 * getAccountDetails for the login ("userName", "domain") and validateUserAccount whether it may
 * sign in, signs that login in on the session, and redirects to the start page. Subclasses
 * override the two questions; failures leave SAML_errorCode on the session.
 */
package com.adventnet.authentication.saml;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.mdh.MDHDB;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SamlResponseServelt extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(SamlResponseServelt.class.getName());
	private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String encoded = request.getParameter("SAMLResponse");
		if (!"POST".equalsIgnoreCase(request.getMethod()) || encoded == null)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "SAMLResponse expected");
			return;
		}
		try
		{
			Auth auth = verify(Base64.getMimeDecoder().decode(encoded), idpCertificate(request.getParameter("idpId")));
			request.getSession(true).setAttribute("saml", auth);
			Properties props = getAccountDetails(request, auth);
			String loginName = props.getProperty("userName");
			String domain = props.getProperty("domain");
			if (validateUserAccount(loginName, domain, request, auth) && AuthUtil.signInVerified(request.getSession(), loginName, domain) != null)
			{
				request.getSession().removeAttribute("saml");
			}
		}
		catch (SamlException e)
		{
			LOGGER.log(Level.WARNING, "SAML response refused: {0}", e.getMessage());
			request.getSession(true).setAttribute("SAML_errorCode", e.getErrorCode());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "SAML response not handled", e);
			request.getSession(true).setAttribute("SAML_errorCode", 100);
		}
		response.sendRedirect(request.getContextPath() + "/");
	}

	/** The login named by the NameID (no domain). */
	protected Properties getAccountDetails(HttpServletRequest request, Auth auth) throws Exception
	{
		Properties props = new Properties();
		props.setProperty("userName", auth.getNameId());
		props.setProperty("domain", "");
		return props;
	}

	/** Whether the login exists. */
	protected boolean validateUserAccount(String loginName, String domain, HttpServletRequest request, Auth auth) throws Exception
	{
		return loginName != null && !AuthDBUtil.getAccountDO(loginName, "System", domain).isEmpty();
	}

	private static X509Certificate idpCertificate(String idpId) throws Exception
	{
		String pem = idpId != null && idpId.matches("\\d{1,18}")
			? MDHDB.value("SELECT IDP_CERTIFICATE FROM SamlIdpConfig WHERE IDP_ID = ? AND IS_ENABLED", Long.valueOf(idpId))
			: MDHDB.value("SELECT IDP_CERTIFICATE FROM SamlIdpConfig WHERE IS_ENABLED ORDER BY IDP_ID LIMIT 1");
		if (pem == null)
		{
			throw new SamlException("No identity provider with a certificate is switched on", 50);
		}
		if (!pem.contains("-----BEGIN"))
		{
			pem = "-----BEGIN CERTIFICATE-----\n" + pem.trim() + "\n-----END CERTIFICATE-----\n";
		}
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
	}

	/** The signed assertion of the response (the response itself or an assertion signed on its own). */
	static Auth verify(byte[] xml, X509Certificate certificate) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (signatures.getLength() == 0)
		{
			throw new SamlException("The response is not signed", 51);
		}
		Element signature = (Element) signatures.item(0);
		Element signed = (Element) signature.getParentNode();
		markIds(doc.getDocumentElement(), new java.util.HashSet<>());
		DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
		XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
		List<?> references = xmlSignature.getSignedInfo().getReferences();
		if (references.size() != 1 || !("#" + signed.getAttribute("ID")).equals(((Reference) references.get(0)).getURI()) || !xmlSignature.validate(context))
		{
			throw new SamlException("The response's signature does not hold", 51);
		}
		Element assertion = ASSERTION_NS.equals(signed.getNamespaceURI()) && "Assertion".equals(signed.getLocalName()) ? signed : child(signed, "Assertion");
		if (assertion == null)
		{
			throw new SamlException("The signed part holds no assertion", 51);
		}
		Element conditions = child(assertion, "Conditions");
		if (conditions != null && !conditions.getAttribute("NotOnOrAfter").isEmpty() && !Instant.now().isBefore(Instant.parse(conditions.getAttribute("NotOnOrAfter"))))
		{
			throw new SamlException("The assertion has expired", 51);
		}
		Element subject = child(assertion, "Subject");
		Element nameId = subject == null ? null : child(subject, "NameID");
		if (nameId == null)
		{
			throw new SamlException("The assertion names no subject", 51);
		}
		Map<String, List<String>> attributes = new LinkedHashMap<>();
		Element statement = child(assertion, "AttributeStatement");
		for (Node n = statement == null ? null : statement.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && "Attribute".equals(n.getLocalName()))
			{
				List<String> values = new ArrayList<>();
				for (Node v = n.getFirstChild(); v != null; v = v.getNextSibling())
				{
					if (v instanceof Element && "AttributeValue".equals(v.getLocalName()))
					{
						values.add(v.getTextContent().trim());
					}
				}
				attributes.put(((Element) n).getAttribute("Name"), values);
			}
		}
		return new Auth(nameId.getTextContent().trim(), nameId.getAttribute("Format"), attributes);
	}

	/** Marks the ID attributes for the signature's reference; a repeated ID (a wrapped signature) is refused. */
	private static void markIds(Element element, java.util.Set<String> seen) throws SamlException
	{
		if (element.hasAttribute("ID"))
		{
			if (!seen.add(element.getAttribute("ID")))
			{
				throw new SamlException("The response repeats the ID " + element.getAttribute("ID"), 51);
			}
			element.setIdAttribute("ID", true);
		}
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				markIds((Element) n, seen);
			}
		}
	}

	private static Element child(Element parent, String localName)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && ASSERTION_NS.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName()))
			{
				return (Element) n;
			}
		}
		return null;
	}
}
