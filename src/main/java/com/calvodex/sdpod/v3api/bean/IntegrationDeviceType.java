/*
 * Read accessors for a device type record. The service is a nested reference object, and both its
 * id and its name are read from that same object.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A device type reported by an integrated monitoring tool (its service): its name, its type and
 * the description of its attributes (meta_info, as JSON text).
 */
public class IntegrationDeviceType extends EntityBeanObject
{
	public String getName()
	{
		return optString("name", null);
	}

	public String getDeviceType()
	{
		return optString("device_type", null);
	}

	public String getMetaInfo()
	{
		Object meta = opt("meta_info");
		// The value is returned as text whatever its stored form, so a JSON object comes back
		// serialised.
		return meta == null || meta == JSONObject.NULL ? null : meta.toString();
	}

	public JSONObject getService()
	{
		return optJSONObject("service");
	}

	public Long getServiceId()
	{
		return getIDForRefEntity(opt("service"));
	}

	public String getServiceName()
	{
		JSONObject service = getService();
		return service != null ? service.optString("name", null) : null;
	}
}
