/*
 * Rebuilds an OAuth feature before the OAuth library uses it. The stored client secret is replaced
 * by the value that the password field type of the oauth_feature entity's client_secret field
 * gives for display, and the current proxy settings are attached. Every other property is copied
 * unchanged through the builder. If any step inside the try fails, the error is logged and the
 * caller gets back the original feature instead of the rebuilt one.
 */
package com.calvodex.servicedesk.authentication.oauth;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.zoho.authentication.oauth.OAuthConfigTransformer;
import com.zoho.authentication.oauth.OAuthException;
import com.zoho.authentication.oauth.OAuthFeature;

import java.net.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDOAuthTransformer implements OAuthConfigTransformer
{
    private static final Logger LOGGER = Logger.getLogger(SDOAuthTransformer.class.getName());

    @Override
    public OAuthFeature transformFeature(OAuthFeature oAuthFeature) throws OAuthException 
    {
        // This lookup is outside the try, so if it fails the error goes to the caller instead of
        // falling back to the original feature.
        Field field = Entity.getByName("oauth_feature").getFieldByName("client_secret");

        try
        {
            String clientSecret = (String) FieldType.PASSWORD.getValueToDisplay(oAuthFeature.getClientSecret(), field);
            Proxy proxy = ProxySettingsUtil.getInstance().fetchProxy();
            // Only the properties copied here carry over, and a property left out would be lost
            // from the rebuilt feature.
            return new OAuthFeature.OAuthFeatureBuilder(oAuthFeature.getName(), oAuthFeature.getPid(), oAuthFeature.getResourceURL(), clientSecret, oAuthFeature.getScope(), oAuthFeature.getFeatureRedirectURL())
                                        .errorRedirectURL(oAuthFeature.getErrorRedirectURL())
                                        .isRefreshTokenSupported(oAuthFeature.isRefreshTokenSupported())
                                        .isEnabled(oAuthFeature.isEnabled())
                                        .logoutURL(oAuthFeature.getLogoutURL())
                                        .mappedProperty(oAuthFeature.getMappedProperty())
                                        .userProperty(oAuthFeature.getUserProperty())
                                        .protocol(oAuthFeature.getProtocol())
                                        .proxy(proxy)
                                        .build();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating feature cache", e);
        }
        
        // Reached only when the rebuild threw.
        return oAuthFeature;
    }
}
