/*
 * A field built at run time that carries its id and UDF holder field beside the metadata. Its
 * other properties are read straight from the meta JSON on each call, so a change to the meta
 * shows at once.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A field defined at run time (an additional field of a module), with its id, status, allowed
 * values and the UDF holder field it belongs to.
 */
public class DynamicField extends Field
{
	private final Long id;
	private final Field udfHolder;

	public DynamicField(Entity entity, Long id, String name, JSONObject meta, Field udfHolder)
	{
		super(entity, name, meta);
		this.id = id;
		this.udfHolder = udfHolder;
	}

	public Long getId()
	{
		return id;
	}

	public Field getUdfHolder()
	{
		return udfHolder;
	}

	public JSONObject getAdditionalInfo()
	{
		return meta.optJSONObject("additional_info");
	}

	public JSONArray getAllowedValues()
	{
		return meta.optJSONArray("allowed_values");
	}

	public String getDescription()
	{
		return meta.optString("description", null);
	}

	public String getStatus()
	{
		return meta.optString("status", null);
	}

	public boolean isPIIField()
	{
		// A field without the pii flag counts as not holding personal data; the other meta getters
		// give null for absent keys.
		return meta.optBoolean("pii", false);
	}

	@Override
	public boolean isDynamicField()
	{
		return true;
	}
}
