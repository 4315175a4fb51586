/*
 * Flattens every section's fields into one list, in section then field order, losing which section
 * each field came from.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A form layout of a module: its sections' fields in order, read from the layout JSON
 * ({"sections": [{"fields": [{"id": .., "name": .., "mandatory": .., "unique": ..}, ...]}, ...]}).
 */
public class Layout
{
	private final List<LayoutField> fields = new ArrayList<>();

	public static Layout parse(JSONObject layout)
	{
		Layout parsed = new Layout();
		JSONArray sections = layout.optJSONArray("sections");
		// A missing sections or fields array is skipped, so an empty layout gives no fields rather
		// than an error.
		for (int s = 0; sections != null && s < sections.length(); s++)
		{
			JSONArray fields = sections.getJSONObject(s).optJSONArray("fields");
			for (int f = 0; fields != null && f < fields.length(); f++)
			{
				JSONObject field = fields.getJSONObject(f);
				// The id is null when absent or JSON null, the name is null when absent, and both
				// flags are false unless set.
				parsed.fields.add(new LayoutField(field.has("id") && !field.isNull("id") ? field.getLong("id") : null, field.optString("name", null), field.optBoolean("mandatory", false), field.optBoolean("unique", false)));
			}
		}
		return parsed;
	}

	public List<LayoutField> getFields()
	{
		// The list is the layout's own, so changes to it change the layout.
		return fields;
	}

	public List<String> getFieldNames()
	{
		// Names follow field order and may include null for a field without a name.
		return fields.stream().map(LayoutField::getName).collect(Collectors.toList());
	}
}
