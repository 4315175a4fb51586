/*
 * Stand-in for the maker's OAuth sign-in framework (com.zoho.authentication.oauth.OAuthFeature):
 * one configured OAuth/OpenID provider sign-in (name, provider id, endpoints, client secret,
 * scope, redirect URLs, the user property matched against the product's users, proxy), built by
 * its builder.
 */
package com.zoho.authentication.oauth;

import java.net.Proxy;

public class OAuthFeature
{
	private final String name;
	private final Long pid;
	private final String resourceURL;
	private final String clientSecret;
	private final String scope;
	private final String featureRedirectURL;
	private String errorRedirectURL;
	private boolean refreshTokenSupported;
	private boolean enabled;
	private String logoutURL;
	private String mappedProperty;
	private String userProperty;
	private String protocol;
	private Proxy proxy;

	private OAuthFeature(OAuthFeatureBuilder b)
	{
		name = b.name;
		pid = b.pid;
		resourceURL = b.resourceURL;
		clientSecret = b.clientSecret;
		scope = b.scope;
		featureRedirectURL = b.featureRedirectURL;
		errorRedirectURL = b.errorRedirectURL;
		refreshTokenSupported = b.refreshTokenSupported;
		enabled = b.enabled;
		logoutURL = b.logoutURL;
		mappedProperty = b.mappedProperty;
		userProperty = b.userProperty;
		protocol = b.protocol;
		proxy = b.proxy;
	}

	public String getName() { return name; }
	public Long getPid() { return pid; }
	public String getResourceURL() { return resourceURL; }
	public String getClientSecret() { return clientSecret; }
	public String getScope() { return scope; }
	public String getFeatureRedirectURL() { return featureRedirectURL; }
	public String getErrorRedirectURL() { return errorRedirectURL; }
	public boolean isRefreshTokenSupported() { return refreshTokenSupported; }
	public boolean isEnabled() { return enabled; }
	public String getLogoutURL() { return logoutURL; }
	public String getMappedProperty() { return mappedProperty; }
	public String getUserProperty() { return userProperty; }
	public String getProtocol() { return protocol; }
	public Proxy getProxy() { return proxy; }

	public static class OAuthFeatureBuilder
	{
		private final String name;
		private final Long pid;
		private final String resourceURL;
		private final String clientSecret;
		private final String scope;
		private final String featureRedirectURL;
		private String errorRedirectURL;
		private boolean refreshTokenSupported;
		private boolean enabled;
		private String logoutURL;
		private String mappedProperty;
		private String userProperty;
		private String protocol;
		private Proxy proxy;

		public OAuthFeatureBuilder(String name, Long pid, String resourceURL, String clientSecret, String scope, String featureRedirectURL)
		{
			this.name = name;
			this.pid = pid;
			this.resourceURL = resourceURL;
			this.clientSecret = clientSecret;
			this.scope = scope;
			this.featureRedirectURL = featureRedirectURL;
		}

		public OAuthFeatureBuilder errorRedirectURL(String v) { errorRedirectURL = v; return this; }
		public OAuthFeatureBuilder isRefreshTokenSupported(boolean v) { refreshTokenSupported = v; return this; }
		public OAuthFeatureBuilder isEnabled(boolean v) { enabled = v; return this; }
		public OAuthFeatureBuilder logoutURL(String v) { logoutURL = v; return this; }
		public OAuthFeatureBuilder mappedProperty(String v) { mappedProperty = v; return this; }
		public OAuthFeatureBuilder userProperty(String v) { userProperty = v; return this; }
		public OAuthFeatureBuilder protocol(String v) { protocol = v; return this; }
		public OAuthFeatureBuilder proxy(Proxy v) { proxy = v; return this; }

		public OAuthFeature build()
		{
			return new OAuthFeature(this);
		}
	}
}
