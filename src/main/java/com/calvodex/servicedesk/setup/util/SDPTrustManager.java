/*
 * Wraps an X509TrustManager and forwards the client check, the server check and the issuer list to
 * it unchanged. It adds no rule of its own, so whatever trust manager the caller passes in
 * decides.
 */
package com.calvodex.servicedesk.setup.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for outgoing HTTPS to the central server: hands every check to the trust
 * manager of the configured key store, so only certificates that store trusts pass.
 */
public class SDPTrustManager implements X509TrustManager
{
	/**
	 * The delegate every call goes to. It must be non-null, since each method dereferences it
	 * without a check.
	 */
	private final X509TrustManager defaultTrustManager;

	public SDPTrustManager(X509TrustManager defaultTrustManager)
	{
		this.defaultTrustManager = defaultTrustManager;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		defaultTrustManager.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return defaultTrustManager.getAcceptedIssuers();
	}
}
