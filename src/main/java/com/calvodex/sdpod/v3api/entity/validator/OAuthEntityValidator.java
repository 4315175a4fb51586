/*
 * Extends the inherited field validation for OAuth feature sub-requests. Unless the only change is
 * is_enabled, a feature that maps users by "email" or "upn" (outside asset builds) needs a login
 * name. The oauth_provider.additional_fields in the parent request's input must map
 * default_fields.login_name to a non-empty provider field, otherwise error 4012 is thrown. The
 * inherited result is returned unchanged.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OAuthEntityValidator extends DefaultEntityValidator {

	public OAuthEntityValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		boolean status = super.doFieldValidation(diff, apiRequest, currentBean);
		// Only sub-requests for oauth_feature are checked, because the provider field mappings
		// live in the parent request's input.
		if (status && (apiRequest instanceof APIRequest.SubApiRequest) && "oauth_feature".equals(apiRequest.getEntityOrRelationshipName()))
		{
			// A change of only the enabled flag needs no further checks
			if (diff == null || diff.size() != 1 || diff.get("is_enabled") == null)
			{
				InputData inputData = ((APIRequest.SubApiRequest)apiRequest).getParentRequest().inputData;
				JSONObject inputJSON = inputData.getInputJSON();

				String mappedProperty = currentBean.getString("mapped_property");
				if (diff != null && diff.get("mapped_property") != null)
				{
					// A mapped_property in the diff overrides the stored value, so the check uses
					// the value being saved.
					mappedProperty = (String) diff.get("mapped_property").getNewValue();
				}
				// Mapping by email or UPN requires the provider to supply a login name
				if (!ServiceDeskUtil.getInstance().isAssetBuild() && ("email".equals(mappedProperty) || "upn".equals(mappedProperty)))
				{
					boolean isValidLoginName = false;
					// A missing oauth_provider or additional_fields in the parent input leaves
					// the login name unset, which fails the check.
					JSONObject oauthProvider = inputJSON.optJSONObject("oauth_provider");
					JSONArray additionalFields = oauthProvider == null ? null : oauthProvider.optJSONArray("additional_fields");
					// The scan stops at the first login_name entry with an empty oauth_field_name,
					// leaving the check failed. getString throws if an entry lacks sd_field_name
					// or, on a login_name entry, oauth_field_name.
					for (int i = 0, length = additionalFields == null ? 0 : additionalFields.length(); i < length; i++)
					{
						JSONObject additionalField = additionalFields.getJSONObject(i);
						if ("default_fields.login_name".equals(additionalField.getString("sd_field_name")))
						{
							if (additionalField.getString("oauth_field_name").isEmpty())
							{
								break;
							}
							isValidLoginName = true;
						}
						
					}
					if (!isValidLoginName)
					{
						throw new SDPAPIException(4012, "default_fields.login_name");
					}
				}
			}
		}

		return status;
	}
	
}
