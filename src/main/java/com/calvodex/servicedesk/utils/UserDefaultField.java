/*
 * Each constant pairs the key a user field has in request and import data with the resource key of
 * its label. Lookups go by fieldName, not by the constant's name.
 */
package com.calvodex.servicedesk.utils;

/**
 * The user fields that the sign-up paths (SAML, OAuth, directory and CSV imports) fill from the
 * identity provider's claims: the field's key in the user API and the resource key of its label.
 */
public enum UserDefaultField
{
	LOGIN_NAME("login_name", "sdp.admin.user.loginname"),
	DISPLAY_NAME("name", "sdp.common.name"),
	PASSWORD("password", "sdp.common.password"),
	EMAIL("email_id", "sdp.common.emailid"),
	DOMAIN("domain", "sdp.common.domain"),
	DEPARTMENT("department", "sdp.common.department"),
	SITE("site", "sdp.common.site"),
	ACCOUNT("account", "sdp.common.account");

	private final String fieldName;
	private final String displayKey;

	UserDefaultField(String fieldName, String displayKey)
	{
		this.fieldName = fieldName;
		this.displayKey = displayKey;
	}

	public String fieldName()
	{
		return fieldName;
	}

	public String displayKey()
	{
		return displayKey;
	}

	/**
	 * Compares with the constants' field names, so "domain" and "login_name" match but "DOMAIN"
	 * does not; a null fieldName gives false.
	 */
	public static boolean isDomainOrLoginName(String fieldName)
	{
		return DOMAIN.fieldName.equals(fieldName) || LOGIN_NAME.fieldName.equals(fieldName);
	}

	public static boolean isEmail(String fieldName)
	{
		return EMAIL.fieldName.equals(fieldName);
	}
}
