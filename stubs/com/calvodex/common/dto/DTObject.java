/*
 * Stand-in for the maker's operation result (com.calvodex.common.dto.DTObject): an HTTP-like
 * status code (200 on success), a message, or the i18n key of one.
 */
package com.calvodex.common.dto;

public class DTObject
{
	public Integer statusCode;
	public String message;
	public String i18nKey;

	public DTObject(int statusCode, String message, String i18nKey)
	{
		this.statusCode = statusCode;
		this.message = message;
		this.i18nKey = i18nKey;
	}
}
