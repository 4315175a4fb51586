/*
 * Stand-in for the maker's connections of custom scripts and widgets
 * (com.zoho.dre.onpremise.connection.action.InvokeAction): calls a URL through a connection, the
 * connection's authorising headers added to the caller's.
 */
package com.zoho.dre.onpremise.connection.action;

import com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class InvokeAction
{
	private InvokeAction()
	{
	}

	/**
	 * Calls the URL with the method, headers, query parameters and body (a connection named, its
	 * headers too): {responseCode, responseHeader (JSON of the headers), responseText}.
	 */
	public static Map<String, Object> executeInvokeURL(String connectionName, String url, String method, HashMap<String, String> headers, HashMap<String, String> params, String payload,
		boolean isFileResponse, Object fileParams, Object unused) throws Exception
	{
		StringBuilder target = new StringBuilder(url);
		char separator = url.contains("?") ? '&' : '?';
		for (Map.Entry<String, String> param : params == null ? new HashMap<String, String>().entrySet() : params.entrySet())
		{
			target.append(separator).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
			separator = '&';
		}
		HttpURLConnection http = (HttpURLConnection) new URL(target.toString()).openConnection();
		http.setRequestMethod(method);
		if (headers != null)
		{
			headers.forEach(http::setRequestProperty);
		}
		if (connectionName != null && !connectionName.isEmpty())
		{
			JSONObject auth = ConnectionOnpremiseUtil.getConnectionInfo(connectionName).getJSONObject("connection").getJSONObject("headers");
			for (String name : auth.keySet())
			{
				http.setRequestProperty(name, auth.getString(name));
			}
		}
		if (payload != null && !payload.isEmpty() && !"GET".equals(method))
		{
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream())
			{
				out.write(payload.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = http.getResponseCode();
		JSONObject responseHeaders = new JSONObject();
		http.getHeaderFields().forEach((name, values) -> {
			if (name != null)
			{
				responseHeaders.put(name, String.join(",", values));
			}
		});
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = code >= 400 ? http.getErrorStream() : http.getInputStream())
		{
			if (in != null)
			{
				in.transferTo(body);
			}
		}
		Map<String, Object> response = new HashMap<>();
		response.put("responseCode", code);
		response.put("responseHeader", responseHeaders);
		response.put("responseText", body.toString(StandardCharsets.UTF_8));
		return response;
	}
}
