/*
 * Stand-in for the maker's authentication helper (com.zoho.authentication.AuthenticationUtil):
 * the login account of the user signed in on the current thread.
 */
package com.zoho.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

public class AuthenticationUtil
{
	/** The signed-in user's account id; null when nobody is signed in. */
	public static Long getAccountID()
	{
		Credential credential = AuthUtil.getUserCredential();
		return credential == null ? null : credential.getAccountId();
	}
}
