/*
 * Holds what one token exchange returned: the access and refresh tokens as parsed, and the raw ID
 * token string wrapped as a typeless token. Any of them may be null when the provider did not send
 * it.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TypelessToken;

/**
 * The tokens a provider's token endpoint returned for an authorisation code: access token (with
 * its lifetime), refresh token and, for OpenID Connect, the ID token; absent ones are null.
 */
public class OauthTokens
{
	private final AccessToken accessToken;
	private final RefreshToken refreshToken;
	private final TypelessToken idToken;

	public OauthTokens(AccessToken accessToken, RefreshToken refreshToken, String idToken)
	{
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		// A missing ID token, as in a plain OAuth response, stays null instead of being wrapped.
		this.idToken = idToken == null ? null : new TypelessToken(idToken);
	}

	public AccessToken getAccessToken()
	{
		return accessToken;
	}

	public RefreshToken getRefreshToken()
	{
		return refreshToken;
	}

	public TypelessToken getIdToken()
	{
		return idToken;
	}
}
