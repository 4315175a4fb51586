/*
 * Adds an OAuth SSO check to the inherited field validation of login configuration records. The
 * category and parameter are read from the stored bean, but the new value is read from the diff,
 * so the check runs only when a request actually sets the OAUTH_SSO "ENABLED" parameter to "true".
 * The request is then rejected with error 4510 if no OAuth login feature is available.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.authentication.oauthsso.OAuthSsoUtil;

import java.util.Map;

public class LoginConfigEntityValidator extends DefaultEntityValidator
{
	public LoginConfigEntityValidator(Entity entity)
	{
		super(entity);
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception
	{
		// The inherited checks run first, the SSO check only applies when they pass, and their
		// result is returned unchanged.
		boolean status = super.doFieldValidation(diff, apiRequest, currentBean);
		String category = currentBean.getString("category");
		String param_name = currentBean.getString("parameter");
		
		// OAuth SSO cannot be enabled while no login feature is available
		if (status && "OAUTH_SSO".equals(category) && "ENABLED".equals(param_name) && diff.get("param_value") != null && "true".equals(diff.get("param_value").getNewValue()) )
		{
			if (OAuthSsoUtil.getLoginFeatures().isEmpty())
			{
				// The error text is the localised message for "auth.oauth.none.enabled", looked up
				// through the API interface implementation.
				throw new SDPAPIException(4510, ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("auth.oauth.none.enabled"));
			}
		}
		return status;
	}
}
