/*
 * Keeps a sync rule's source and destination fields as plain names in the row and shows them to
 * the API as {"name": ...} objects, converting in both directions. Every other field is handled by
 * DefaultEntityTransformer.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/**
 * A field mapping of an integration sync rule names its device field and its destination field as
 * {"name": ...} (as the sync builds and reads them); the row keeps the names.
 */
public class IntegrationFieldMappingTransformer extends DefaultEntityTransformer
{
	public IntegrationFieldMappingTransformer(Entity entity)
	{
		super(entity);
	}

	private static boolean isNamedField(Field field)
	{
		return "source_field".equals(field.getName()) || "destination_field".equals(field.getName());
	}

	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception
	{
		// A stored "serial" is shown as {"name":"serial"}; a null value is not wrapped and goes to
		// the base class.
		return isNamedField(field) && value != null ? new JSONObject().put("name", value) : super.getTransformedValue(field, value, listInfo);
	}

	@Override
	public Object getValueToStore(Field field, Object jsonValue) throws Exception
	{
		// A value that is not a JSONObject, such as a bare string, is handled by the base class;
		// an object without "name" is stored as null.
		return isNamedField(field) && jsonValue instanceof JSONObject ? ((JSONObject) jsonValue).optString("name", null) : super.getValueToStore(field, jsonValue);
	}
}
