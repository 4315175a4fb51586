/*
 * Stand-in for the maker's OAuth sign-in framework (com.zoho.authentication.oauth.OAuthImpl): the
 * calls to a provider, made for real over HTTP: the authorization-code token request to the
 * provider's token URL (client id from OAuthProviders, secret and redirect URL from the feature)
 * and the user-details request to the feature's resource URL with the access token.
 */
package com.zoho.authentication.oauth;

import com.calvodex.mdh.MDHDB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthImpl
{
	private final long providerID;

	public OAuthImpl(long providerID)
	{
		this.providerID = providerID;
	}

	public JSONObject getToken(String code, OAuthFeature feature) throws OAuthException
	{
		List<Map<String, Object>> rows = MDHDB.query("SELECT CLIENT_ID, TOKEN_URL FROM OAuthProviders WHERE ID = ?", providerID);
		if (rows.isEmpty() || rows.get(0).get("TOKEN_URL") == null)
		{
			throw new OAuthException("No token URL for provider " + providerID, 10);
		}
		String form = "grant_type=authorization_code&code=" + encode(code) + "&redirect_uri=" + encode(feature.getFeatureRedirectURL())
			+ "&client_id=" + encode((String) rows.get(0).get("CLIENT_ID")) + "&client_secret=" + encode(feature.getClientSecret());
		JSONObject token = call((String) rows.get(0).get("TOKEN_URL"), form, null, feature.getProxy());
		if (!token.has("access_token"))
		{
			throw new OAuthException("Token request refused: " + token.optString("error") + " " + token.optString("error_description"), 5);
		}
		return token;
	}

	public JSONObject getUserDetails(String accessToken, OAuthFeature feature) throws OAuthException
	{
		JSONObject details = call(feature.getResourceURL(), null, accessToken, feature.getProxy());
		if (details.has("error"))
		{
			throw new OAuthException("User details refused: " + details.opt("error"), 7);
		}
		return details;
	}

	private static String encode(String value)
	{
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	/** A POST of the form (or a GET when form is null) with an optional bearer token; the answer as JSON. */
	private static JSONObject call(String url, String form, String bearer, Proxy proxy) throws OAuthException
	{
		try
		{
			HttpURLConnection con = (HttpURLConnection) (proxy == null ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			con.setRequestProperty("Accept", "application/json");
			if (bearer != null)
			{
				con.setRequestProperty("Authorization", "Bearer " + bearer);
			}
			if (form != null)
			{
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = con.getOutputStream())
				{
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = con.getResponseCode();
			String body;
			try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream())
			{
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				if (in != null)
				{
					in.transferTo(buf);
				}
				body = buf.toString(StandardCharsets.UTF_8);
			}
			try
			{
				return new JSONObject(body);
			}
			catch (JSONException e)
			{
				throw new OAuthException("Unexpected answer (HTTP " + status + ") from " + url, 4);
			}
		}
		catch (IOException e)
		{
			throw new OAuthException("OAuth request to " + url + " failed: " + e.getMessage(), e);
		}
	}
}
