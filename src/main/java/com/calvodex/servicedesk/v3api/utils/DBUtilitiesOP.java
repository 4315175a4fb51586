/*
 * Gives one shared instance of the inherited database helpers, which callers reach through
 * getInstance instead of constructing their own.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.utils.DButilities;

/**
 * The API's database helpers for this (on-premises) installation: the product's DButilities over the
 * local database.
 */
public class DBUtilitiesOP extends DButilities
{
	private static final DBUtilitiesOP INSTANCE = new DBUtilitiesOP();

	public static DBUtilitiesOP getInstance()
	{
		return INSTANCE;
	}
}
