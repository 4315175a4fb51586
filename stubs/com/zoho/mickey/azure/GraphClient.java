/*
 * Stand-in for the cloud directory and Office 365 service (Microsoft Graph) that the maker's
 * framework reads. The service is not part of this program: a GET goes to the Graph address of the
 * setting graph.url (a system property), with the bearer token; without that setting every call
 * is refused.
 */
package com.zoho.mickey.azure;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;

public class GraphClient
{
	private static final GraphClient INSTANCE = new GraphClient();

	public static GraphClient getInstance()
	{
		return INSTANCE;
	}

	/** The JSON answer of the Graph resource (a path such as "/users/{id}/memberOf"). */
	public JSONObject get(String path, String accessToken) throws Exception
	{
		String base = System.getProperty("graph.url");
		if (base == null || base.isEmpty())
		{
			throw new IllegalStateException("The Office 365 service is not reachable: no graph.url is set");
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Bearer " + accessToken).GET().build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() / 100 != 2)
		{
			throw new IllegalStateException("Graph answered " + response.statusCode() + ": " + response.body());
		}
		return new JSONObject(response.body());
	}
}
