/* Stand-in for the maker's OAuth sign-in framework (com.zoho.authentication.oauth.OAuthConfigTransformer): the hook that rewrites a provider's configuration before use. */
package com.zoho.authentication.oauth;

public interface OAuthConfigTransformer
{
	OAuthFeature transformFeature(OAuthFeature feature) throws OAuthException;
}
