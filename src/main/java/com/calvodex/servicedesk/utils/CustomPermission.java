/*
 * Holds the single value a custom module's permission is built from, unchanged; nothing here
 * checks that it is "All" or "Associated".
 */
package com.calvodex.servicedesk.utils;

/**
 * Who may use the records of a custom module: "All" users, or only the records "Associated" with
 * the user (those the user created).
 */
public class CustomPermission
{
	private final String allowedUsers;

	public CustomPermission(String allowedUsers)
	{
		this.allowedUsers = allowedUsers;
	}

	public String getAllowedUsers()
	{
		return allowedUsers;
	}
}
