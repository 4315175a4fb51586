/*
 * Stand-in for the maker's cloud-directory (Microsoft Entra ID) user sync
 * (com.zoho.mickey.azure.AzureADSyncUtil). The directory is not rebuilt: the token request with a
 * client's credentials (OAuth client-credentials grant, nimbus SDK) goes to the token URL given;
 * the framework's own store of cloud-directory domains is not, so no domain's details are known
 * and a sync of a domain is refused.
 */
package com.zoho.mickey.azure;

import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.net.URI;
import java.util.HashMap;

import org.json.JSONObject;

public class AzureADSyncUtil
{
	private static final AzureADSyncUtil INSTANCE = new AzureADSyncUtil();

	public static AzureADSyncUtil getInstance()
	{
		return INSTANCE;
	}

	public void initialize(String domainName, Long domainID, Boolean isFullSync) throws Exception
	{
	}

	/** The domain's details (domainConfig) from the framework's store, which this stand-in does not keep. */
	public HashMap getDomainDetails(Long domainID) throws Exception
	{
		throw new IllegalStateException("No cloud-directory domain " + domainID);
	}

	/** A fresh token for the domain's client (clientId, clientSecret, tokenUrl of its config). */
	public HashMap getLatestAccessToken(JSONObject domainConfig) throws Exception
	{
		HashMap<String, String> result = getAccessTokenUsingAPI(domainConfig.getString("clientId"), domainConfig.getString("clientSecret"), domainConfig.getString("tokenUrl"));
		HashMap<String, Object> token = new HashMap<>(result);
		token.put("accessToken", result.get("access_token"));
		return token;
	}

	/**
	 * Asks the token URL for an application token (scope https://graph.microsoft.com/.default):
	 * status success with access_token and access_token_expiry (epoch ms), or failure with the
	 * provider's error JSON as message; status_code is the HTTP status.
	 */
	public HashMap<String, String> getAccessTokenUsingAPI(String clientId, String clientSecret, String tokenUrl) throws Exception
	{
		TokenRequest request = new TokenRequest(new URI(tokenUrl), new ClientSecretBasic(new ClientID(clientId), new Secret(clientSecret)), new ClientCredentialsGrant(), new Scope("https://graph.microsoft.com/.default"));
		HTTPResponse http = request.toHTTPRequest().send();
		HashMap<String, String> result = new HashMap<>();
		result.put("status_code", String.valueOf(http.getStatusCode()));
		TokenResponse response = TokenResponse.parse(http);
		if (!response.indicatesSuccess())
		{
			result.put("status", "failure");
			result.put("message", new JSONObject(response.toErrorResponse().getErrorObject().toJSONObject()).toString());
			return result;
		}
		AccessToken token = response.toSuccessResponse().getTokens().getAccessToken();
		result.put("status", "success");
		result.put("access_token", token.getValue());
		result.put("access_token_expiry", String.valueOf(System.currentTimeMillis() + token.getLifetime() * 1000));
		return result;
	}
}
