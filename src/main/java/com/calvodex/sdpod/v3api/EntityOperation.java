/*
 * Maps each v3 API operation to the HTTP method it answers to, and back again.
 */
package com.calvodex.sdpod.v3api;

/**
 * The four operations of the v3 API and the HTTP method each one answers to.
 */
public enum EntityOperation
{
	GET("GET"), ADD("POST"), UPDATE("PUT"), DELETE("DELETE");

	private final String httpMethod;

	EntityOperation(String httpMethod)
	{
		this.httpMethod = httpMethod;
	}

	public String getHttpMethod()
	{
		return httpMethod;
	}

	/**
	 * The operation for an HTTP method (case-insensitive); null for a method the API does not serve.
	 */
	public static EntityOperation getOperationForMethod(String method)
	{
		if (method == null)
		{
			return null;
		}
		// Searches the four constants in declaration order; for example "post" gives ADD, while
		// "PATCH" matches none and gives null.
		for (EntityOperation op : values())
		{
			if (op.httpMethod.equalsIgnoreCase(method))
			{
				return op;
			}
		}
		return null;
	}
}
