/*
 * Lists the placeholders a value may name; each constant's token is the word after "$" that
 * PlaceHolderUtil matches, ignoring case.
 */
package com.calvodex.servicedesk.v3api.utils;

/**
 * The placeholders ($CurrentUser, $CurrentTime) that default values, workflow field updates and
 * paths may hold instead of a value.
 */
public enum PlaceHolder
{
	CURRENT_USER("CurrentUser"), CURRENT_TIME("CurrentTime");

	private final String token;

	PlaceHolder(String token)
	{
		this.token = token;
	}

	public String getToken()
	{
		return token;
	}
}
