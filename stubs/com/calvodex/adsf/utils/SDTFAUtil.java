/*
 * Stand-in for the maker's two-factor sign-in settings (com.calvodex.adsf.utils.SDTFAUtil). The
 * second-factor providers (authenticator apps, mail or SMS codes) are not rebuilt: no login is
 * enrolled for a second factor, so two-factor sign-in is off for every login.
 */
package com.calvodex.adsf.utils;

public class SDTFAUtil
{
	private static final SDTFAUtil INSTANCE = new SDTFAUtil();

	public static SDTFAUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isTwoFactorAuthEnabled(String loginName, String domainName)
	{
		return false;
	}
}
