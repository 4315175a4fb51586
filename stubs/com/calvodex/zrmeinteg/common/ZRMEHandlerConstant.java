/*
 * Stand-in for the maker's analytics integration (com.calvodex.zrmeinteg.common.ZRMEHandlerConstant):
 * the kinds of change the analytics recorder is told about.
 */
package com.calvodex.zrmeinteg.common;

public final class ZRMEHandlerConstant
{
	public static final int OPERATION_ADD = 1;
	public static final int OPERATION_UPDATE = 2;
	public static final int OPERATION_DELETE = 3;

	private ZRMEHandlerConstant()
	{
	}
}
