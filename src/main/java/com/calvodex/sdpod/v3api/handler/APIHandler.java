/*
 * A single void entry point: callers inspect the request after the call instead of reading a
 * return value.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Serves an API request; the response is left in request.result (and request.er).
 */
public interface APIHandler
{
	void handleAPICall(APIRequest request) throws Exception;
}
