/*
 * Builds and reads the OAuth state value. The constructor copies the parameters and adds a random
 * nonce when none is given. toString encodes the map as JSON in URL-safe Base64, and parse decodes
 * it back. Because equality compares the whole map including the nonce, a parsed answer equals
 * only the state that was sent.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The OAuth "state" of an authorisation request: the flow's own parameters (module, credential
 * id, ...) plus a random nonce, carried as URL-safe Base64 of their JSON. The provider hands the
 * state back with the code; parse restores it, and equal states have equal parameters.
 */
public class OauthState
{
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Map key of the nonce; a caller-supplied value under this key is kept rather than replaced.
	 */
	static final String NONCE = "nonce";

	private final Map<String, String> params;

	public OauthState(Map<String, String> params)
	{
		// The copy keeps later changes to the caller's map from altering the state, its encoding
		// or its hash.
		this.params = new HashMap<>(params);
		// parse passes the decoded nonce back in, and keeping it is what makes the parsed state
		// equal the one sent.
		if (!this.params.containsKey(NONCE))
		{
			// 16 bytes encode to 22 URL-safe characters without padding, so every new state
			// differs.
			byte[] nonce = new byte[16];
			RANDOM.nextBytes(nonce);
			this.params.put(NONCE, Base64.getUrlEncoder().withoutPadding().encodeToString(nonce));
		}
	}

	public static OauthState parse(String state)
	{
		// Text that is not Base64 throws IllegalArgumentException, and a non-string JSON value
		// makes getString throw, so a forged or damaged state fails here.
		JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(state), StandardCharsets.UTF_8));
		Map<String, String> params = new HashMap<>();
		for (String key : json.keySet())
		{
			params.put(key, json.getString(key));
		}
		return new OauthState(params);
	}

	public Map<String, String> getParams()
	{
		return params;
	}

	/** The state value sent to the provider. */
	@Override
	public String toString()
	{
		// Without padding and with URL-safe characters the value needs no escaping as a query or
		// form parameter.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof OauthState && params.equals(((OauthState) other).params);
	}

	@Override
	public int hashCode()
	{
		return params.hashCode();
	}
}
