/*
 * Gathers security helpers around one process-wide RSA key pair made when the class loads: the
 * public key goes to the browser, and decryptDataWithRSA reverses what the browser encrypts. Other
 * methods keep a per-request CSP nonce as a request attribute, read the attachment extension list
 * and change flag from global configuration, mask values for logs, and strip characters from file
 * names, hosts and URLs. The static file and request methods only forward to the framework class
 * of the same simple name.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;

/**
 * The product's security helpers: the RSA key pair that the browser encrypts secrets with, the
 * CSP nonce of a request, cleaning of file names, hosts and URLs, masking for logs, and the
 * file checks of the security filter.
 */
public class SecurityUtil
{
	private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());
	private static final SecurityUtil INSTANCE = new SecurityUtil();

	/** Which part of a masked value stays readable. */
	public enum MASKING_TYPE
	{
		PREFIX, SUFFIX
	}

	/**
	 * Generated anew at each start, so cipher text made with a public key from an earlier run
	 * cannot be decrypted; the key must be fetched again after a restart.
	 */
	private final KeyPair rsaKeys;

	private SecurityUtil()
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// A 2048-bit key with PKCS#1 padding limits one cipher text to 245 bytes of plain
			// text.
			generator.initialize(2048);
			rsaKeys = generator.generateKeyPair();
		}
		catch (NoSuchAlgorithmException ex)
		{
			// Wrapped in an unchecked exception because the constructor of a static instance
			// cannot throw a checked one; if it fires, class initialization fails.
			throw new IllegalStateException(ex);
		}
	}

	public static SecurityUtil getInstance()
	{
		return INSTANCE;
	}

	/** The public key (Base64 X.509) the browser encrypts secrets with. */
	public String getRSAPublicKey()
	{
		return Base64.getEncoder().encodeToString(rsaKeys.getPublic().getEncoded());
	}

	/** Decrypts a Base64 RSA cipher text made with the public key; a value that is not one is returned as given. */
	public String decryptDataWithRSA(String value)
	{
		if (value == null || value.isEmpty())
		{
			return value;
		}
		try
		{
			// A new Cipher is created on each call because Cipher objects are not thread-safe and
			// this instance is shared.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, rsaKeys.getPrivate());
			return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
		}
		catch (Exception ex)
		{
			// Invalid Base64, a wrong key or bad padding all land here, so from the result a
			// caller cannot tell decrypted text from input that was passed through.
			return value;
		}
	}

	/** The nonce of the request's content security policy, made once per request. */
	public String getCSPNonce(HttpServletRequest request)
	{
		if (request == null)
		{
			// A null request yields an empty nonce rather than an error.
			return "";
		}
		// The nonce is stored on the request, so repeated calls during one request return the same
		// value, while a new request gets a new one.
		String nonce = (String) request.getAttribute("SDPNONCE");
		if (nonce == null)
		{
			// 16 random bytes encode to a 24-character Base64 string.
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			nonce = Base64.getEncoder().encodeToString(bytes);
			request.setAttribute("SDPNONCE", nonce);
		}
		return nonce;
	}

	public static HttpServletRequest getCurrentRequest()
	{
		return com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
	}

	public static String getRequestPath(HttpServletRequest request)
	{
		return com.adventnet.iam.security.SecurityUtil.getRequestPath(request);
	}

	public static DocumentBuilder getDocumentBuilder()
	{
		return com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
	}

	public static String getMimeTypeUsingTika(File file, String fileName) throws IOException
	{
		return com.adventnet.iam.security.SecurityUtil.getMimeTypeUsingTika(file, fileName);
	}

	public static String getMimeTypeUsingTika(InputStream stream, String fileName) throws IOException
	{
		return com.adventnet.iam.security.SecurityUtil.getMimeTypeUsingTika(stream, fileName);
	}

	public static void validateFileViaApi(UploadFileRule rule, File file, String fileName, String rootPath) throws IOException
	{
		com.adventnet.iam.security.SecurityUtil.validateFileViaApi(rule, file, fileName, rootPath);
	}

	/** Records an operating-system command run by a module. */
	public static void logRemoteCommand(String module, String command)
	{
		// PREFIX keeps the first quarter readable: for example, a 12-character command shows its
		// first 3 characters followed by 9 stars.
		LOGGER.log(Level.INFO, "{0} runs: {1}", new Object[] {module, INSTANCE.getMaskedContent(command, MASKING_TYPE.PREFIX)});
	}

	/** Allowed attachment extensions and their mime types (GlobalConfig ATTACHMENT/ALLOWED_EXTENSIONS: ext=type,...). */
	public Map<String, String> getExtnVsMimeTypeList()
	{
		Map<String, String> types = new LinkedHashMap<>();
		String allowed = GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOWED_EXTENSIONS", "ATTACHMENT", "txt=text/plain,pdf=application/pdf,png=image/png,jpg=image/jpeg,gif=image/gif,csv=text/csv,xls=application/vnd.ms-excel,xlsx=application/vnd.openxmlformats-officedocument.spreadsheetml.sheet,zip=application/zip,xml=application/xml");
		for (String pair : allowed.split(","))
		{
			// A limit of 2 keeps any further = inside the type, and an entry with no = maps to
			// application/octet-stream, so "bin" gives bin=application/octet-stream; a repeated
			// extension keeps its first position but takes the last type.
			String[] parts = pair.split("=", 2);
			types.put(parts[0].trim(), parts.length > 1 ? parts[1].trim() : "application/octet-stream");
		}
		return types;
	}

	/** Whether the attachment settings changed since start (they take effect after a restart). */
	public boolean isAttachmentConfigChanged()
	{
		// Only the exact lower-case string true counts; any other value, including TRUE, reads as
		// false.
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CONFIG_CHANGED", "ATTACHMENT", "false"));
	}

	public String getMaskedContent(Object value)
	{
		return getMaskedContent(value, MASKING_TYPE.SUFFIX);
	}

	/** Masks all but a quarter of the text: the end (SUFFIX) or the start (PREFIX) stays readable. */
	public String getMaskedContent(Object value, MASKING_TYPE type)
	{
		if (value == null)
		{
			return null;
		}
		String text = String.valueOf(value);
		// Integer division: a length of 10 leaves 2 characters visible and masks 8, so SUFFIX
		// gives ******** followed by the last 2; text shorter than 4 characters is masked
		// completely.
		int visible = text.length() / 4;
		String stars = "*".repeat(text.length() - visible);
		return type == MASKING_TYPE.SUFFIX ? stars + text.substring(text.length() - visible) : text.substring(0, visible) + stars;
	}

	/** Removes path separators and ".." from a file name. */
	public String removeDirectoryTraversalChars(String name)
	{
		// Replacements run in order, so pieces joined by removing separators are then caught by
		// the .. step: "../etc" becomes "..etc" and then "etc".
		return name == null ? null : name.replace("/", "").replace("\\", "").replace("\0", "").replace("..", "");
	}

	/** Keeps only the characters a host name or address can have. */
	public String removeOSCommandInjectionChars(String host)
	{
		// Letters, digits, dot, underscore, colon and hyphen survive, so host:port pairs and IPv6
		// addresses keep their form, while "host; ls" becomes "hostls".
		return host == null ? null : host.replaceAll("[^A-Za-z0-9._:\\-]", "");
	}

	/** Removes a scheme, path, query and user part, leaving the host name. */
	public String removeURLCharacters(String server)
	{
		if (server == null)
		{
			return null;
		}
		String host = server.replaceFirst("^[A-Za-z][A-Za-z0-9+.\\-]*://", "");
		host = host.replaceFirst("^[^@/]*@", "");
		host = host.replaceAll("[/?#].*$", "");
		// Only a trailing numeric port is removed here; any colons left, such as those of an IPv6
		// address, are dropped by the final filter.
		host = host.replaceFirst(":[0-9]*$", "");
		return host.replaceAll("[^A-Za-z0-9._\\-]", "");
	}
}
