/*
 * Tests TLS handshakes to a host and keeps a per-module extra trust in table CustomTrustStore.
 * fetchChain records whatever chain a server presents, and addorUpdateCustomTrustStoreForModule
 * stores it as base64 DER lines. getSSLContextForModule rebuilds a trust store from the JDK's
 * authorities plus those lines. The handshake results are sorted by
 * checkForSSLHandshakeExceptionInFIPSMode into JSON codes, so a PKIX failure tells the caller that
 * storing the chain may help. Without a stored row, the module context trusts only the JDK's
 * authorities.
 */
package com.calvodex.servicedesk.ssl.util.common;

import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.servicedesk.utils.FIPSUtil;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Trust of servers whose certificate chain the JDK does not accept (self-signed or private CA):
 * per module (for example "DistributedAssetScan"), the chain that the server presented is stored
 * in table CustomTrustStore and trusted for that module's connections alone.
 */
public class PKIXPathUtil
{
	private static Logger logger = Logger.getLogger(PKIXPathUtil.class.getName());
	private static PKIXPathUtil instance = new PKIXPathUtil();
	/**
	 * In milliseconds, used as both the connect and the read timeout of every test socket. An
	 * unreachable host therefore fails after about 15 seconds instead of hanging.
	 */
	private static final int TIMEOUT = 15000;

	/** What an SSL failure was: the chain not trusted, another handshake failure, or something else. */
	public enum ErrorCode
	{
		/**
		 * PKIX_FAILED wins over HANDSHAKE_FAILED when both appear in one cause chain;
		 * UNKNOWN_ERROR covers anything that is neither.
		 */
		PKIX_FAILED, HANDSHAKE_FAILED, UNKNOWN_ERROR
	}

	public static PKIXPathUtil getInstance()
	{
		return instance;
	}

	/**
	 * Handshake with the JDK's trust: status "success", or "failed" with type "warning" and code
	 * 4001 when only the chain is not trusted (a custom trust store can help), type "error" and
	 * code 4002 for another handshake failure, 4000 when the server cannot be reached.
	 */
	public JSONObject getHandshakeStatus(String isProxyEnabled, String hostName, int port)
	{
		// Uses the JVM's default socket factory, so trust is whatever the default trust store and
		// any javax.net.ssl settings give.
		return handshake(hostName, port, (SSLSocketFactory) SSLSocketFactory.getDefault());
	}

	/** The same, trusting the chain stored for the module. */
	public JSONObject getHandshakeStatusWithCustomTrustStore(String hostName, int port, String isProxyEnabled, String module)
	{
		try
		{
			// A failure while building the module's context, such as a stored line that is not
			// valid base64 or not a certificate, reports code 4002 without connecting.
			return handshake(hostName, port, getSocketFactoryForModule(module));
		}
		catch (Exception ex)
		{
			return status("failed", "error", 4002, ex.getMessage());
		}
	}

	public boolean isCustomTrustStoreConfigured(String module) throws Exception
	{
		// True when at least one row exists for the module, whatever host it was stored for.
		return CoreDB.longValue("SELECT COUNT(*) FROM CustomTrustStore WHERE MODULE = ?", module) > 0;
	}

	/** Fetches the chain the server presents and stores it as the module's trust (added when isNew, else replaced). */
	public void addorUpdateCustomTrustStoreForModule(String isProxyEnabled, String module, String hostName, int port, boolean isNew, JSONObject paramMap) throws Exception
	{
		StringBuilder pem = new StringBuilder();
		// fetchChain throws before anything is written, so an unreachable server leaves the stored
		// row untouched.
		for (X509Certificate cert : fetchChain(hostName, port))
		{
			// Each certificate becomes one line of base64 DER with no PEM header.
			// getSSLContextForModule splits on the same newline to read them back.
			pem.append(Base64.getEncoder().encodeToString(cert.getEncoded())).append('\n');
		}
		// Both key spellings are accepted, the lower-case one first and the other as its default.
		// Because the inner optString defaults to null, the value is null when neither key is
		// present.
		String userAgent = paramMap == null ? null : paramMap.optString("user_agent", paramMap.optString("user_Agent", null));
		String ipAddress = paramMap == null ? null : paramMap.optString("ip_address", paramMap.optString("ip_Address", null));
		// isNew alone chooses between INSERT and UPDATE. An UPDATE for a module with no stored row
		// matches no row, so the caller must pick correctly, for instance via
		// isCustomTrustStoreConfigured.
		if (isNew)
		{
			CoreDB.update("INSERT INTO CustomTrustStore (MODULE, HOSTNAME, PORT, CERTIFICATES, USER_AGENT, IP_ADDRESS, UPDATEDTIME) VALUES (?, ?, ?, ?, ?, ?, ?)",
					module, hostName, port, pem.toString(), userAgent, ipAddress, System.currentTimeMillis());
		}
		else
		{
			CoreDB.update("UPDATE CustomTrustStore SET HOSTNAME = ?, PORT = ?, CERTIFICATES = ?, USER_AGENT = ?, IP_ADDRESS = ?, UPDATEDTIME = ? WHERE MODULE = ?",
					hostName, port, pem.toString(), userAgent, ipAddress, System.currentTimeMillis(), module);
		}
		logger.log(Level.INFO, "Trust of {0}:{1} stored for {2}", new Object[]{hostName, port, module});
	}

	public void removeCustomTrustStore(String module, JSONObject paramMap) throws Exception
	{
		removeCustomTrustStore(module, null, paramMap);
	}

	/** Removes the module's trust; with a host name, only when it was stored for that host. */
	public void removeCustomTrustStore(String module, String hostName, JSONObject paramMap) throws Exception
	{
		// A null host removes every row of the module; otherwise only the row stored for that
		// exact host name is removed.
		if (hostName == null)
		{
			CoreDB.update("DELETE FROM CustomTrustStore WHERE MODULE = ?", module);
		}
		else
		{
			CoreDB.update("DELETE FROM CustomTrustStore WHERE MODULE = ? AND HOSTNAME = ?", module, hostName);
		}
	}

	/** Sockets that trust the JDK's authorities and the chain stored for the module. */
	public SSLSocketFactory getSocketFactoryForModule(String module) throws Exception
	{
		return getSSLContextForModule(module).getSocketFactory();
	}

	public SSLContext getSSLContextForModule(String module) throws Exception
	{
		// An empty in-memory key store is built afresh on each call, so a change to
		// CustomTrustStore takes effect on the next context.
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		store.load(null, null);
		TrustManagerFactory jdk = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Initialising with null loads the JDK's default trust store. Its authorities are copied
		// into the new store because a factory initialised with that store trusts only what the
		// store holds.
		jdk.init((KeyStore) null);
		int n = 0;
		for (TrustManager tm : jdk.getTrustManagers())
		{
			if (tm instanceof X509TrustManager)
			{
				for (X509Certificate ca : ((X509TrustManager) tm).getAcceptedIssuers())
				{
					// One counter numbers both the JDK entries and the custom ones, so aliases
					// never collide. Example: after 140 JDK authorities, the stored chain gets
					// custom140, custom141 and so on.
					store.setCertificateEntry("ca" + n++, ca);
				}
			}
		}
		// Only one CERTIFICATES value is read for the module. When the query gives null, only the
		// JDK authorities are trusted.
		String pem = CoreDB.value("SELECT CERTIFICATES FROM CustomTrustStore WHERE MODULE = ?", module);
		if (pem != null)
		{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (String line : pem.split("\n"))
			{
				// Blank lines are skipped, so a trailing newline or empty line does not fail
				// decoding.
				if (!line.trim().isEmpty())
				{
					store.setCertificateEntry("custom" + n++, cf.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(line.trim()))));
				}
			}
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// With no key managers the context presents no client certificate, and a null SecureRandom
		// lets the provider use its default.
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}

	public ErrorCode checkForSSLHandshakeExceptionInFIPSMode(Exception ex)
	{
		boolean handshake = false;
		// Walks the whole cause chain, because a certificate path failure typically arrives
		// wrapped inside an SSLHandshakeException.
		for (Throwable t = ex; t != null; t = t.getCause())
		{
			// The message test also catches validator exceptions of other types whose text names
			// the PKIX path.
			if (t instanceof CertPathBuilderException || t instanceof CertPathValidatorException
					|| (t.getMessage() != null && t.getMessage().contains("PKIX path")))
			{
				return ErrorCode.PKIX_FAILED;
			}
			// A handshake exception is only remembered, so a PKIX cause deeper in the chain still
			// wins.
			handshake |= t instanceof SSLHandshakeException;
		}
		return handshake ? ErrorCode.HANDSHAKE_FAILED : ErrorCode.UNKNOWN_ERROR;
	}

	/** True when the exception is an SSL failure other than the given kind; with fipsOnly, only in FIPS mode. */
	public boolean detectSSLHandshakeErrorFIPS(ErrorCode ignored, boolean fipsOnly, Exception ex)
	{
		if (fipsOnly && !FIPSUtil.isFIPSModeEnabled())
		{
			return false;
		}
		ErrorCode code = checkForSSLHandshakeExceptionInFIPSMode(ex);
		// Example: with ignored PKIX_FAILED, an untrusted chain gives false and a plain handshake
		// failure gives true. UNKNOWN_ERROR, such as a refused connection, is always false.
		return code != ErrorCode.UNKNOWN_ERROR && code != ignored;
	}

	private JSONObject handshake(String hostName, int port, SSLSocketFactory factory)
	{
		try (SSLSocket socket = (SSLSocket) factory.createSocket())
		{
			// Connecting explicitly before the handshake lets the 15-second connect timeout apply.
			// setSoTimeout then bounds each read during the handshake.
			socket.connect(new InetSocketAddress(hostName, port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			socket.startHandshake();
			return status("success", null, 0, null);
		}
		catch (Exception ex)
		{
			ErrorCode code = checkForSSLHandshakeExceptionInFIPSMode(ex);
			logger.log(Level.INFO, "Handshake with {0}:{1} failed: {2}", new Object[]{hostName, port, code});
			if (code == ErrorCode.PKIX_FAILED)
			{
				return status("failed", "warning", 4001, ex.getMessage());
			}
			// Anything not sorted as a TLS failure, such as a refused connection or an unknown
			// host, becomes 4000.
			return status("failed", "error", code == ErrorCode.HANDSHAKE_FAILED ? 4002 : 4000, ex.getMessage());
		}
	}

	private static JSONObject status(String status, String type, int code, String message)
	{
		// Codes are stored as strings. A success carries only the status key, because its type is
		// null.
		JSONObject json = new JSONObject().put("status", status);
		if (type != null)
		{
			json.put("type", type).put("code", String.valueOf(code)).put("message", message);
		}
		return json;
	}

	/** The chain that the server presents, accepted whatever its issuer so that it can be stored. */
	private List<X509Certificate> fetchChain(String hostName, int port) throws Exception
	{
		List<X509Certificate> chain = new ArrayList<>();
		// This trust manager accepts any server chain and only records it. It is used for this one
		// socket and for no other connection.
		X509TrustManager recorder = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] certs, String authType)
			{
				throw new UnsupportedOperationException("Server trust only");
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType)
			{
				// Clearing first keeps only the chain from the latest check if it is called more
				// than once.
				chain.clear();
				for (Certificate cert : certs)
				{
					chain.add((X509Certificate) cert);
				}
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		};
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[]{recorder}, null);
		try (SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket())
		{
			socket.connect(new InetSocketAddress(hostName, port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			// The socket is closed right after the handshake; nothing is sent, since only the
			// certificate chain is wanted.
			socket.startHandshake();
		}
		if (chain.isEmpty())
		{
			// An empty chain means checkServerTrusted was never called. It becomes an
			// SSLHandshakeException, so callers treat it as a handshake failure.
			throw new SSLHandshakeException("No certificate from " + hostName + ":" + port);
		}
		return chain;
	}
}
