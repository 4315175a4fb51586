/*
 * Reads the proxy settings from GlobalConfig into a form and turns them into a java.net.Proxy.
 * fetchProxy builds on getProxyDetails, so both always see the same stored values, including the
 * decoded password.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The proxy server the program's outgoing HTTP calls go through: GlobalConfig category
 * ProxySettings with PROXYHOST, PROXYPORT, PROXYUSER and PROXYPASSWORD (stored encoded, see
 * Encoder). No host means no proxy.
 */
public class ProxySettingsUtil
{
	private static final String CATEGORY = "ProxySettings";
	private static final ProxySettingsUtil INSTANCE = new ProxySettingsUtil();

	public static ProxySettingsUtil getInstance()
	{
		return INSTANCE;
	}

	public ProxySettingsForm getProxyDetails()
	{
		GlobalConfigUtil config = GlobalConfigUtil.getInstance();
		ProxySettingsForm form = new ProxySettingsForm();
		form.setProxyHost(config.getGlobalConfigValue("PROXYHOST", CATEGORY));
		form.setProxyPort(config.getGlobalConfigValue("PROXYPORT", CATEGORY));
		form.setProxyUserName(config.getGlobalConfigValue("PROXYUSER", CATEGORY));
		// The stored password goes through Encoder.convertFromBase before it reaches the form, so
		// callers get it in readable form and not as stored.
		form.setProxyPassword(Encoder.convertFromBase(config.getGlobalConfigValue("PROXYPASSWORD", CATEGORY)));
		return form;
	}

	/** The configured HTTP proxy, or Proxy.NO_PROXY when none is set. */
	public Proxy fetchProxy()
	{
		ProxySettingsForm form = getProxyDetails();
		String host = form.getProxyHost();
		if (host == null || host.trim().isEmpty())
		{
			return Proxy.NO_PROXY;
		}
		// An empty or missing port falls back to 80. A non-numeric port throws
		// NumberFormatException from parseInt rather than being ignored. Example: " 8080 " is
		// trimmed and gives 8080.
		int port = form.getProxyPort() == null || form.getProxyPort().trim().isEmpty() ? 80 : Integer.parseInt(form.getProxyPort().trim());
		// The address is created unresolved, so the host name is not looked up when the Proxy is
		// built.
		return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host.trim(), port));
	}
}
