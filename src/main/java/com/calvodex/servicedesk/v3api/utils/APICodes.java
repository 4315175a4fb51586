/*
 * Not instantiable; each CodeEnum constant carries its numeric API code, read with getCode, so
 * callers use the name and the number stays in one place.
 */
package com.calvodex.servicedesk.v3api.utils;

/**
 * Named API status codes beyond the common ones (their texts are apicodes.NNNN).
 */
public class APICodes
{
	private APICodes()
	{
	}

	public enum CodeEnum
	{
		INVALID_API_NAME(4001), PIXEL_SIZE_LIMIT_EXCEEDED(21002), ATTACHMENT_PATH_NOT_AVAILABLE(21003), OLD_ATTACHMENT_PATH_NOT_AVAILABLE(21004);

		private final int code;

		CodeEnum(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}
	}
}
