/*
 * Stand-in for the maker's OAuth sign-in framework (com.zoho.authentication.oauth.OAuthUtil): the
 * configured providers and features (tables OAuthProviders, OAuthFeatures) with a cache of the
 * features, and the OAuth variables of the HTTP session (the state and feature of a sign-in, set
 * by the framework's sign-in start, which is not rebuilt here).
 */
package com.zoho.authentication.oauth;

import com.calvodex.mdh.MDHDB;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class OAuthUtil
{
	/** Session attributes of a sign-in in progress: the state sent to the provider and the feature id. */
	public static final String SESSION_STATE = "OAUTH_STATE";
	public static final String SESSION_FEATURE = "OAUTH_FID";

	private static final Map<Long, OAuthFeature> FEATURES = new ConcurrentHashMap<>();

	/** Reloads the features of every provider into the cache. */
	public static void initCache()
	{
		Map<Long, OAuthFeature> loaded = new HashMap<>();
		for (Map<String, Object> r : MDHDB.query("SELECT ID, NAME, PROVIDER_ID, RESOURCE_URL, CLIENT_SECRET, SCOPE, FEATURE_REDIRECT_URL, ERROR_REDIRECT_URL, MAPPED_PROPERTY, USER_PROPERTY, IS_ENABLED FROM OAuthFeatures WHERE PROVIDER_ID IS NOT NULL"))
		{
			Long pid = ((Number) r.get("PROVIDER_ID")).longValue();
			loaded.put(((Number) r.get("ID")).longValue(), new OAuthFeature.OAuthFeatureBuilder((String) r.get("NAME"), pid, (String) r.get("RESOURCE_URL"), (String) r.get("CLIENT_SECRET"), (String) r.get("SCOPE"), (String) r.get("FEATURE_REDIRECT_URL"))
				.errorRedirectURL((String) r.get("ERROR_REDIRECT_URL"))
				.mappedProperty((String) r.get("MAPPED_PROPERTY"))
				.userProperty((String) r.get("USER_PROPERTY"))
				.isEnabled(Boolean.TRUE.equals(r.get("IS_ENABLED")))
				.build());
		}
		FEATURES.keySet().retainAll(loaded.keySet());
		FEATURES.putAll(loaded);
	}

	public static long getProviderID(String providerName) throws OAuthException
	{
		List<Number> ids = MDHDB.column("SELECT ID FROM OAuthProviders WHERE NAME = ?", providerName);
		if (ids.isEmpty())
		{
			throw new OAuthException("No OAuth provider named " + providerName, 10);
		}
		return ids.get(0).longValue();
	}

	/** The id of the provider's feature of this name (e.g. AUTHENTICATION). */
	public static long getFeature(String featureName, long providerID) throws OAuthException
	{
		List<Number> ids = MDHDB.column("SELECT ID FROM OAuthFeatures WHERE NAME = ? AND PROVIDER_ID = ?", featureName, providerID);
		if (ids.isEmpty())
		{
			throw new OAuthException("No OAuth feature " + featureName + " for provider " + providerID, 11);
		}
		return ids.get(0).longValue();
	}

	public static OAuthFeature getFeatureFromCache(Long fid) throws OAuthException
	{
		OAuthFeature feature = fid == null ? null : FEATURES.get(fid);
		if (feature == null && fid != null)
		{
			initCache();
			feature = FEATURES.get(fid);
		}
		if (feature == null)
		{
			throw new OAuthException("No OAuth feature " + fid, 11);
		}
		return feature;
	}

	/** The OAuth variables of the request's session ("state", "fid"), creating the session if needed. */
	public static Map<String, Object> getSessionVariables(HttpServletRequest request)
	{
		HttpSession session = request.getSession();
		Map<String, Object> variables = new HashMap<>();
		variables.put("state", session.getAttribute(SESSION_STATE));
		variables.put("fid", session.getAttribute(SESSION_FEATURE));
		return variables;
	}
}
