/*
 * Reads the user id from the credential AuthUtil holds; when there is no credential it returns
 * null instead of throwing.
 */
package com.calvodex.servicedesk.v3api.impl;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;

/**
 * The signed-in user of the thread, as the API framework asks for it.
 */
public class ApiCredentialImpl implements ApiCredential
{
	@Override
	public Long getUserId()
	{
		Credential credential = AuthUtil.getUserCredential();
		return credential != null ? credential.getUserId() : null;
	}
}
