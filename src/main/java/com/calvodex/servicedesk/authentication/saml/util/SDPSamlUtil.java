/*
 * Manages SAML sign-on settings over SQL on SamlIdpConfig, SamlSpCertificate and ErrorLog. Most
 * request methods pick the IdP through getIdFromRequest, which falls back to the lowest IdP id.
 * Every change also writes a saml_auth ErrorLog entry through history, which getHistoryForModule
 * reads back. The field map written by addIdP decides, through getIdpFieldName, which assertion
 * attribute each user field is read from. The SP certificate is made once by generateCertificate
 * and then read by checkForCertificateExists and getSPProperties.
 */
package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SAML single sign-on settings of the service provider (this program): the identity providers
 * (SamlIdpConfig: entity id, sign-in and sign-out URLs, the IdP's certificate, the claims each
 * user field is read from, on/off), the service provider's own key and certificate
 * (SamlSpCertificate, made with the JDK's keytool) and the history of changes (ErrorLog rows of
 * type saml_auth). The assertions themselves are checked by the sign-in framework.
 */
public class SDPSamlUtil
{
	private static final SDPSamlUtil INSTANCE = new SDPSamlUtil();
	/**
	 * ErrorLog type of every entry history writes; callers of getHistoryForModule pass it as the
	 * entity to list these changes.
	 */
	private static final String HISTORY_TYPE = "saml_auth";
	/** Where an IdP posts its assertions. */
	private static final String ACS_PATH = "/SamlResponseServlet";

	public static SDPSamlUtil getInstance()
	{
		return INSTANCE;
	}

	/** The first identity provider; 0 when none is configured. */
	public static long getPrimaryIdpId()
	{
		// The lowest id counts as primary; MIN over an empty table gives null, hence 0.
		Long id = CoreDB.longValue("SELECT MIN(IDP_ID) FROM SamlIdpConfig");
		return id == null ? 0L : id;
	}

	/** The IdP named by the request's "id" (or "spId") parameter, else the primary one. */
	public Long getIdFromRequest(HttpServletRequest request)
	{
		// "id" wins when both parameters are sent.
		String id = request.getParameter("id") != null ? request.getParameter("id") : request.getParameter("spId");
		// At most 18 digits keeps Long.valueOf from overflowing. For example, " 42 " gives 42,
		// while "abc", "-3" or a 19-digit value gives the primary id.
		return id != null && id.trim().matches("\\d{1,18}") ? Long.valueOf(id.trim()) : getPrimaryIdpId();
	}

	public long getIdpId(HttpServletRequest request)
	{
		return getIdFromRequest(request);
	}

	public Long getSpId(HttpServletRequest request)
	{
		return getIdFromRequest(request);
	}

	/**
	 * Adds an IdP, or changes the one named by "id": idpName, entityId, loginUrl, logoutUrl and
	 * certificate (PEM) parameters; writes {"status":"success","id":...}. A missing entity id or
	 * sign-in URL is refused.
	 */
	public void addIdP(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String entityId = trim(request.getParameter("entityId"));
		String loginUrl = trim(request.getParameter("loginUrl"));
		if (entityId == null || loginUrl == null || !loginUrl.matches("(?i)https?://.+"))
		{
			throw new ServiceDeskException("The IdP's entity id and an http(s) sign-in URL are needed");
		}
		String id = request.getParameter("id");
		Long idpId;
		String operation;
		// Only an id that names an existing row updates it; a malformed or unknown id adds a new
		// IdP instead of failing.
		if (id != null && id.matches("\\d{1,18}") && CoreDB.longValue("SELECT IDP_ID FROM SamlIdpConfig WHERE IDP_ID = ?", Long.valueOf(id)) != null)
		{
			idpId = Long.valueOf(id);
			// COALESCE keeps the stored certificate when the certificate parameter is blank, but a
			// blank name or sign-out URL is stored as null.
			CoreDB.update("UPDATE SamlIdpConfig SET NAME = ?, ENTITY_ID = ?, LOGIN_URL = ?, LOGOUT_URL = ?, IDP_CERTIFICATE = COALESCE(?, IDP_CERTIFICATE) WHERE IDP_ID = ?",
				trim(request.getParameter("idpName")), entityId, loginUrl, trim(request.getParameter("logoutUrl")), trim(request.getParameter("certificate")), idpId);
			operation = "IdP updated";
		}
		else
		{
			// New IdPs start disabled with the default field map, so enableSaml is needed before
			// anyone can sign in through them.
			idpId = CoreDB.insert("INSERT INTO SamlIdpConfig (NAME, ENTITY_ID, LOGIN_URL, LOGOUT_URL, IDP_CERTIFICATE, FIELD_MAP, IS_ENABLED) VALUES (?, ?, ?, ?, ?, ?, FALSE) RETURNING IDP_ID",
				trim(request.getParameter("idpName")), entityId, loginUrl, trim(request.getParameter("logoutUrl")), trim(request.getParameter("certificate")), defaultFieldMap().toString());
			operation = "IdP added";
		}
		history(operation + ": " + entityId);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(new JSONObject().put("status", "success").put("id", idpId));
	}

	/** The login name from the NameID's claim, the e-mail from the e-mail claim; nothing else is imported until mapped. */
	private static JSONObject defaultFieldMap()
	{
		// The domain claim is mapped but not imported; the import flags are not read by
		// getIdpFieldName.
		return new JSONObject()
			.put("login_name", new JSONObject().put("claim", "login_name").put("import", true))
			.put("email_id", new JSONObject().put("claim", "email").put("import", true))
			.put("domain", new JSONObject().put("claim", "domain").put("import", false));
	}

	/** With mode "getCertificateContent": the SP certificate (PEM) or ""; otherwise "true" or "false" for whether one exists. */
	public String checkForCertificateExists(String mode)
	{
		// With several certificates only the newest, by highest CERT_ID, is used.
		String pem = CoreDB.value("SELECT CERTIFICATE FROM SamlSpCertificate ORDER BY CERT_ID DESC LIMIT 1");
		if ("getCertificateContent".equals(mode))
		{
			return pem == null ? "" : pem;
		}
		// Any mode other than "getCertificateContent", null included, gives the text "true" or
		// "false", which getInfoWarningMessages parses.
		return String.valueOf(pem != null);
	}

	/** Makes the service provider's RSA key pair and self-signed certificate (ten years) with keytool and keeps both. */
	public void generateCertificate() throws Exception
	{
		// The key store lives in a temporary directory only until its bytes are stored.
		File dir = Files.createTempDirectory("samlsp").toFile();
		File store = new File(dir, "sp.p12");
		// 18 random bytes give a 24-character store password without padding.
		byte[] secret = new byte[18];
		new SecureRandom().nextBytes(secret);
		String pass = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
		try
		{
			// The port is cut from WEB_URL, so "host:8080" gives CN=host.
			String host = GlobalConfigUtil.getInstance().getGlobalConfigValue("WEB_URL", "SERVER", "localhost").replaceFirst(":.*", "");
			keytool("-genkeypair", "-alias", "samlsp", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA", "-validity", "3650",
				"-dname", "CN=" + host, "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", pass);
			// -rfc prints the certificate as PEM text, which is trimmed before it is stored.
			String pem = keytool("-exportcert", "-rfc", "-alias", "samlsp", "-keystore", store.getPath(), "-storepass", pass);
			// The whole PKCS12 store is kept Base64-encoded together with its password, so the
			// private key can be loaded again later.
			CoreDB.update("INSERT INTO SamlSpCertificate (CERTIFICATE, KEYSTORE, KEYSTORE_PASSWORD, CREATEDTIME) VALUES (?, ?, ?, ?)",
				pem.trim(), Base64.getEncoder().encodeToString(Files.readAllBytes(store.toPath())), pass, System.currentTimeMillis());
			history("SP certificate generated");
		}
		finally
		{
			// Runs on failure too; the directory can only be removed once the store file inside it
			// is gone.
			store.delete();
			dir.delete();
		}
	}

	private static String keytool(String... args) throws Exception
	{
		String[] command = new String[args.length + 1];
		// Uses the keytool of the running JVM rather than whatever is on the PATH.
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		// Error output is merged into the output, so a failure message carries keytool's own
		// explanation.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A run that does not finish within 60 seconds, or any non-zero exit, throws with the
		// collected output.
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
		{
			throw new Exception("keytool failed: " + out);
		}
		return out;
	}

	/** What an IdP needs to know of this service provider: its entity id, assertion URL, sign-out URL and certificate. */
	public JSONObject getSPProperties(SDResourceBundle bundle, Long idpId)
	{
		String base = GlobalConfigUtil.getInstance().getGlobalConfigValue("SCHEME", "SERVER", "http") + "://" + GlobalConfigUtil.getInstance().getGlobalConfigValue("WEB_URL", "SERVER", "localhost:8080");
		// With an id the assertion URL names the IdP; for example, idpId 3 gives
		// base/SamlResponseServlet?idpId=3.
		return new JSONObject().put("id", idpId).put("entity_id", base).put("acs_url", base + ACS_PATH + (idpId == null ? "" : "?idpId=" + idpId))
			.put("logout_url", base + "/logout").put("certificate", checkForCertificateExists("getCertificateContent"));
	}

	/** The IdP's settings with the service provider's, or {"status":"failure"} when there is no such IdP. */
	public JSONObject getSamlProperties(long idpId, SDResourceBundle bundle)
	{
		List<Object[]> rows = CoreDB.rows("SELECT NAME, ENTITY_ID, LOGIN_URL, LOGOUT_URL, IDP_CERTIFICATE, IS_ENABLED FROM SamlIdpConfig WHERE IDP_ID = ?", idpId);
		JSONObject result = new JSONObject();
		if (rows.isEmpty())
		{
			// Even on failure the SP settings are returned, without an IdP in the assertion URL.
			return result.put("status", "failure").put("samlsp", getSPProperties(bundle, null));
		}
		Object[] r = rows.get(0);
		JSONObject idp = new JSONObject().put("id", idpId).put("name", orNull(r[0])).put("entity_id", orNull(r[1])).put("login_url", orNull(r[2]))
			.put("logout_url", orNull(r[3])).put("certificate", orNull(r[4])).put("enabled", Boolean.TRUE.equals(r[5]));
		return result.put("status", "success").put("samlidp", idp).put("samlsp", getSPProperties(bundle, idpId)).put("field_map", getSamlFieldMapFromCache(idpId));
	}

	/** Turns sign-in through the IdP on; refused while no IdP is set up. */
	public void enableSaml(HttpServletRequest request, JSONObject status)
	{
		long idpId = getIdFromRequest(request);
		// Zero updated rows means the id names no IdP, so no history is written.
		if (CoreDB.update("UPDATE SamlIdpConfig SET IS_ENABLED = TRUE WHERE IDP_ID = ?", idpId) == 0)
		{
			status.put("status", "failure").put("message", "No identity provider is configured");
			return;
		}
		history("SAML enabled");
		status.put("status", "success").put("enabled", true);
	}

	public void disableSaml(HttpServletRequest request, JSONObject status)
	{
		// The row count is not checked, so an unknown id still reports success and writes history.
		CoreDB.update("UPDATE SamlIdpConfig SET IS_ENABLED = FALSE WHERE IDP_ID = ?", getIdFromRequest(request));
		history("SAML disabled");
		status.put("status", "success").put("enabled", false);
	}

	/** Warnings about the settings: SAML on without the service provider's certificate, or on with an IdP lacking its certificate. */
	public JSONObject getInfoWarningMessages()
	{
		JSONObject messages = new JSONObject();
		// Checks if any IdP is enabled at all, not only the primary one.
		boolean enabled = CoreDB.longValue("SELECT COUNT(*) FROM SamlIdpConfig WHERE IS_ENABLED") > 0;
		if (enabled && !Boolean.parseBoolean(checkForCertificateExists(null)))
		{
			messages.put("sp_certificate", "Sign-out requests are not signed until the service provider's certificate is generated");
		}
		if (CoreDB.longValue("SELECT COUNT(*) FROM SamlIdpConfig WHERE IS_ENABLED AND IDP_CERTIFICATE IS NULL") > 0)
		{
			messages.put("idp_certificate", "The identity provider's certificate is missing; its assertions cannot be verified");
		}
		return messages;
	}

	/** The changes of the SAML settings, oldest first unless sortOrder is "desc". */
	public JSONObject getHistoryForModule(String entity, String sortOrder)
	{
		JSONArray history = new JSONArray();
		// Only "desc" in any case selects DESC, and anything else gives ASC, so just those two
		// constants reach the SQL text. ERRORLOGID orders entries that share a time. The LEFT JOIN
		// keeps entries whose user row is gone, with a null name.
		for (Object[] r : CoreDB.rows("SELECT e.MESSAGE, e.OCCURREDTIME, e.USERID, u.FIRST_NAME FROM ErrorLog e LEFT JOIN AaaUser u ON u.USER_ID = e.USERID WHERE e.TYPE = ? ORDER BY e.OCCURREDTIME "
			+ ("desc".equalsIgnoreCase(sortOrder) ? "DESC" : "ASC") + ", e.ERRORLOGID", entity))
		{
			history.put(new JSONObject().put("operation", r[0]).put("time", r[1]).put("done_by", new JSONObject().put("id", orNull(r[2])).put("name", orNull(r[3]))));
		}
		return new JSONObject().put("history", history);
	}

	/** The user fields of the IdP, each with the claim it is read from and whether it is imported. */
	public static JSONObject getSamlFieldMapFromCache(long idpId)
	{
		// Reads the row on every call; a missing IdP and a null FIELD_MAP both give an empty
		// object.
		String map = CoreDB.value("SELECT FIELD_MAP FROM SamlIdpConfig WHERE IDP_ID = ?", idpId);
		return map == null ? new JSONObject() : new JSONObject(map);
	}

	/** The claim that the user field is read from (the field's own name when unmapped). */
	public static String getIdpFieldName(long idpId, String fieldName)
	{
		JSONObject field = getSamlFieldMapFromCache(idpId).optJSONObject(fieldName);
		// With the default map "email_id" gives "email", while an unmapped field such as
		// "first_name" gives "first_name".
		return field == null ? fieldName : field.optString("claim", fieldName);
	}

	/** The first value of the field's claim; throws when the assertion lacks it. */
	public static String getIdpClaimValue(long idpId, Map<String, List<String>> attributes, String fieldName) throws Exception
	{
		List<String> values = attributes.get(getIdpFieldName(idpId, fieldName));
		// Blank first values count as missing, and later values are never consulted.
		if (values == null || values.isEmpty() || values.get(0) == null || values.get(0).trim().isEmpty())
		{
			throw new Exception("The assertion has no value for " + fieldName);
		}
		return values.get(0).trim();
	}

	/** As the static form; with required false a missing claim gives null. The service provider id is the IdP's. */
	public String getIdpClaimValue(Long spId, long idpId, Map<String, List<String>> attributes, String fieldName, boolean required) throws Exception
	{
		try
		{
			return getIdpClaimValue(idpId, attributes, fieldName);
		}
		catch (Exception missing)
		{
			if (required)
			{
				throw missing;
			}
			return null;
		}
	}

	/** The account of the login whose domain matches, when exactly one login has it. */
	public Long getAccountIDFromLoginDomain(String domain)
	{
		List<Object> ids = CoreDB.column("SELECT a.ACCOUNT_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE UPPER(l.DOMAINNAME) = UPPER(?)", domain);
		// Domains are compared without regard to case, and zero or several matching accounts both
		// give null.
		return ids.size() == 1 ? ((Number) ids.get(0)).longValue() : null;
	}

	/** Accounts belong to no service provider in the single-site edition. */
	public Long getAccountIDFromSpId(Long spId)
	{
		return null;
	}

	private static void history(String message)
	{
		// Writing under HISTORY_TYPE is what makes the entry appear in
		// getHistoryForModule("saml_auth", ...).
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", HISTORY_TYPE, message, null, 2, 2);
	}

	private static String trim(String value)
	{
		// Blank input becomes null; addIdP relies on this for its required checks and for COALESCE
		// keeping the certificate.
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	private static Object orNull(Object value)
	{
		// org.json drops a key that is put with a null value; JSONObject.NULL keeps the key
		// present as null.
		return value == null ? JSONObject.NULL : value;
	}
}
