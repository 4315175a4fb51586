/*
 * Runs the OAuth authorisation-code flow. getAuthUri builds the URI the browser is sent to,
 * carrying the encoded OauthState. parseCodeResponse checks the provider's form-posted answer
 * against the state that was sent. obtainTokensFromCode exchanges the resulting code at the token
 * URL. All three read the client settings from the JSON that getOauthClientJson returns, so that
 * JSON has to be loaded first.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The authorisation-code flow against an OAuth / OpenID Connect provider (nimbus OAuth SDK): the
 * authorisation URI (answer posted back as a form), the checked code of the provider's answer and
 * the code's exchange for tokens at the token URL.
 */
public class OauthUtil
{
	private static final OauthUtil INSTANCE = new OauthUtil();

	public static OauthUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Same JSON as OauthMailUtil, including the decoded secret that obtainTokensFromCode needs.
	 */
	public JSONObject getOauthClientJson(Object credId) throws Exception
	{
		return OauthMailUtil.getInstance().getOauthClientJson(credId);
	}

	/** The provider's authorisation URI for the code, carrying the state and the custom parameters. */
	public URI getAuthUri(JSONObject oauthJson, Scope scope, OauthState state, Properties customProperties, String redirectUri) throws Exception
	{
		// Asks for a code delivered by form POST to redirectUri. The state travels as
		// OauthState.toString, which is the exact text parseCodeResponse later decodes;
		// redirectUri has to match the one given to obtainTokensFromCode.
		AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(new ResponseType(ResponseType.Value.CODE), new ClientID(oauthJson.getString("clientid")))
			.scope(scope).state(new State(state.toString())).redirectionURI(new URI(redirectUri)).responseMode(ResponseMode.FORM_POST)
			.endpointURI(new URI(oauthJson.getString("authurl")));
		// Each property is added as a further request parameter; for example, prompt=consent is
		// added to the query unchanged.
		for (String name : customProperties.stringPropertyNames())
		{
			builder.customParameter(name, customProperties.getProperty(name));
		}
		return builder.build().toURI();
	}

	/** The code of the provider's answer; an error answer or a state other than the one sent is refused. */
	public AuthorizationCode parseCodeResponse(Map<String, String[]> parameters, OauthState expectedState) throws Exception
	{
		// Servlet parameter arrays become lists, the form the SDK's parse accepts; a repeated
		// parameter keeps all its values.
		Map<String, List<String>> params = new HashMap<>();
		for (Map.Entry<String, String[]> entry : parameters.entrySet())
		{
			params.put(entry.getKey(), Arrays.asList(entry.getValue()));
		}
		// The parameters alone decide whether this is a success or an error answer.
		AuthorizationResponse response = AuthorizationResponse.parse(URI.create("urn:oauth:response"), params);
		if (!response.indicatesSuccess())
		{
			// Only the provider's error code goes into the message, never the code or state.
			throw new IllegalStateException("Authorisation refused: " + response.toErrorResponse().getErrorObject().getCode());
		}
		// Compares the decoded maps rather than strings, so the nonce and every flow parameter
		// must match. A missing state, a null expected state or an undecodable state all refuse
		// the answer.
		if (response.getState() == null || expectedState == null || !expectedState.equals(OauthState.parse(response.getState().getValue())))
		{
			throw new IllegalStateException("The state of the answer does not match the request");
		}
		return response.toSuccessResponse().getAuthorizationCode();
	}

	/**
	 * Exchanges the code for tokens at the token URL, the client authenticated by its secret (in
	 * the form body or as HTTP basic), with the PKCE verifier and custom parameters when given.
	 */
	public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code, CodeVerifier codeVerifier, boolean secretInBody, Map<String, List<String>> customParams, String redirectUri) throws Exception
	{
		ClientID clientId = new ClientID(oauthJson.getString("clientid"));
		Secret secret = new Secret(oauthJson.getString("clientsecret"));
		// secretInBody sends id and secret as form fields; otherwise they go in the HTTP basic
		// Authorization header.
		ClientAuthentication auth = secretInBody ? new ClientSecretPost(clientId, secret) : new ClientSecretBasic(clientId, secret);
		// The code verifier may be null when no PKCE challenge was sent; the two nulls leave
		// optional request fields out.
		TokenRequest request = new TokenRequest(new URI(oauthJson.getString("tokenurl")), auth, new AuthorizationCodeGrant(code, new URI(redirectUri), codeVerifier), null, null, customParams);
		// The OpenID Connect parser also accepts plain OAuth token responses, which gives
		// OIDCTokens only when an ID token is present.
		TokenResponse response = OIDCTokenResponseParser.parse(request.toHTTPRequest().send());
		if (!response.indicatesSuccess())
		{
			throw new IllegalStateException("Token request refused: " + response.toErrorResponse().getErrorObject().getCode());
		}
		Tokens tokens = response.toSuccessResponse().getTokens();
		// Plain OAuth tokens give a null ID token.
		return new OauthTokens(tokens.getAccessToken(), tokens.getRefreshToken(), tokens instanceof OIDCTokens ? ((OIDCTokens) tokens).getIDTokenString() : null);
	}
}
