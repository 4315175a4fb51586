/*
 * Holds the pieces that path parsing fills in and request handling reads. The fields are public
 * and unchecked, and any part the path lacks stays null.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * A parsed API path /api/v3/&lt;plural&gt;[/&lt;id&gt;][/&lt;child&gt;[/&lt;id&gt;]][/&lt;operation&gt;[/&lt;param&gt;]].
 */
public class URIParseResult
{
	public Entity entity;
	public Long entityId;
	public NavigationInfo navigationInfo;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public String firstTokenInPath;
	public String reqPath;
}
