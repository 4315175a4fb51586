/*
 * Turns a request URL into the entity, record id, chain of parent records and convenience
 * operation that it addresses, starting from the entity of the first path token and stepping down
 * through reference fields.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Finds the entity and handler of an API path.
 */
public class EntityLocator
{
	private EntityLocator()
	{
	}

	public static APIHandler getEntityHandler(Entity entity) throws Exception
	{
		return entity.getHandlerInstance();
	}

	/**
	 * Parses &lt;plural&gt;[/&lt;id&gt;][/&lt;field&gt;[/&lt;id&gt;]]...[/&lt;operation&gt;[/&lt;param&gt;]] (with
	 * or without a leading /api/v3). A token after an id that is a field of the entity referring to
	 * another entity goes one level down; any other token is a convenience operation and the token
	 * after it its parameter. An unknown first token is refused with 4007.
	 */
	public static URIParseResult getURIParseResult(String url) throws SDPAPIException
	{
		String path = url == null ? "" : url.trim();
		int q = path.indexOf('?');
		if (q >= 0)
		{
			path = path.substring(0, q);
		}
		if (path.startsWith("/api/v3"))
		{
			path = path.substring("/api/v3".length());
		}
		// Slashes at both ends are stripped and repeated slashes act as one, so "/api/v3//tasks/"
		// gives the single token "tasks"; an empty path gives one empty token and 4007.
		String[] tokens = path.replaceAll("^/+|/+$", "").split("/+");
		if (tokens.length == 0 || tokens[0].isEmpty())
		{
			throw new SDPAPIException(4007);
		}
		URIParseResult result = new URIParseResult();
		result.firstTokenInPath = tokens[0];
		result.reqPath = String.join("/", tokens);
		Entity current = Entity.getByPath(tokens[0]);
		if (current == null)
		{
			throw new SDPAPIException(4007);
		}
		Long currentId = null;
		NavigationInfo nav = null;
		int i = 1;
		while (i < tokens.length)
		{
			String token = tokens[i];
			// A numeric token is taken as an id only while the current entity has none yet, so a
			// second number in a row goes on to the field and operation checks.
			if (currentId == null && token.matches("\\d+"))
			{
				currentId = Long.valueOf(token);
				i++;
				continue;
			}
			Field field = currentId != null ? current.getFieldByName(token) : null;
			// Stepping down records the parent, its id and the field in a NavigationInfo linked to
			// the previous one, then clears the id for the referred entity. A token right after
			// the plural, before any id, is never taken as a field and so becomes an operation.
			if (field != null && field.getRefEntity() != null)
			{
				nav = new NavigationInfo(current, currentId, field, nav);
				current = field.getRefEntity();
				currentId = null;
				i++;
				continue;
			}
			result.convenienceOperationName = token;
			if (i + 1 < tokens.length)
			{
				result.convenienceOperationParam = tokens[i + 1];
			}
			// With tokens [tasks, 5, close, 3], where close is not a reference field, close is the
			// operation and 3 its parameter; one more token after 3 is refused with 4007.
			if (i + 2 < tokens.length)
			{
				throw new SDPAPIException(4007);
			}
			break;
		}
		result.entity = current;
		result.entityId = currentId;
		result.navigationInfo = nav;
		return result;
	}
}
