/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.beans.ErrorMessages): the text of an
 * error code of SnmpTarget (an SNMP error status, or -1 for a request that got no answer).
 */
package com.adventnet.snmp.beans;

import org.snmp4j.PDU;

public final class ErrorMessages
{
	private ErrorMessages()
	{
	}

	public static String getErrorString(int code)
	{
		return code < 0 ? "Request failed or timed out" : PDU.toErrorStatusText(code);
	}
}
