/*
 * Stand-in for the hypervisor SDK's data class com.vmware.vim25.SharesLevel (JAX-WS style: protected
 * fields named as the SDK's XML elements, getters, lists created on first use); no registry
 * serves these classes with that shape. Filled from SOAP answers by the product's
 * vmware.sdk.connection.ServerConnection.
 */
package com.vmware.vim25;

public enum SharesLevel
{
	LOW, NORMAL, HIGH, CUSTOM;

	/** The constant of the SDK's XML value (low, normal, high, custom). */
	public static SharesLevel fromValue(String value)
	{
		// Accepts any letter case here, while the SDK matches only the lowercase value and throws
		// IllegalArgumentException otherwise; a null value throws NullPointerException here.
		return valueOf(value.toUpperCase(java.util.Locale.ROOT));
	}
}
