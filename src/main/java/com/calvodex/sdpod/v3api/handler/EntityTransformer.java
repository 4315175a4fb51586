/*
 * Handlers call it per field while building a record (putInJSONObject, putInJSONArray,
 * putRefObjectForListView) and per input value while writing rows (getValueToStore). Both
 * directions go through the field's FieldType, and reference fields are handled apart. On the way
 * out a reference becomes the referred record's short form, read through DefaultEntityHandler. On
 * the way in, a reference object without an id is resolved to an id by the referred entity's
 * handler. transformEntityJSON and initListRendering are empty hooks for subclasses.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shapes an entity's values between the database and the API: stored values to API values
 * (references as the referred record's short form, dates as {value, display_value}), API values to
 * stored ones, and the final touches on a record (transformEntityJSON).
 */
public class EntityTransformer
{
	protected Entity entity;

	public EntityTransformer(Entity entity)
	{
		this.entity = entity;
	}

	/**
	 * Final touches on a record before it is answered; none by default.
	 */
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
	}

	/**
	 * Called once before the records of a list are shaped, with the raw rows by id.
	 */
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception
	{
	}

	/**
	 * The API value of a stored value.
	 */
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception
	{
		if (value == null)
		{
			return JSONObject.NULL;
		}
		// Only references backed by a database column are expanded; a non-DB reference falls
		// through to its field type. When the referred entity cannot be resolved, or its record no
		// longer exists, the output still keeps the id as {id}, so the value is never dropped.
		if (field.getRefEntityName() != null && !field.isNonDBReference())
		{
			Entity ref = field.getRefEntity();
			if (ref == null)
			{
				return new JSONObject().put("id", value);
			}
			// The stored value is turned into a Long through its text, so the referred id must be
			// numeric.
			EntityBeanObject partial = DefaultEntityHandler.readPartialData(ref, Long.valueOf(value.toString()));
			return partial != null ? partial : new JSONObject().put("id", value);
		}
		return field.getFieldType().getValueToDisplay(value, field);
	}

	/**
	 * The stored value of an API value; a value the field's type cannot hold, or a reference to no
	 * record, is refused with 4001.
	 */
	public Object getValueToStore(Field field, Object jsonValue) throws Exception
	{
		if (jsonValue == null || jsonValue == JSONObject.NULL)
		{
			return null;
		}
		// A reference given without an id, for example as {name}, is looked up and replaced by the
		// referred record's id. One that carries an id goes to the field type like any other
		// value.
		if (field.getRefEntityName() != null && jsonValue instanceof JSONObject && !((JSONObject) jsonValue).has("id"))
		{
			Entity ref = field.getRefEntity();
			return DefaultEntityHandler.getReferenceHandler(ref).checkAllowedValueAndGetID(entity, field, null, (JSONObject) jsonValue, null);
		}
		try
		{
			return field.getFieldType().valueOf(field, jsonValue);
		}
		catch (RuntimeException e)
		{
			throw new SDPAPIException(4001, field.getName());
		}
	}

	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception
	{
		entityJSON.put(field.getName(), getTransformedValue(field, value, listInfo));
	}

	public void putInJSONArray(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception
	{
		// The first value creates the array under the field's name and later values append to it,
		// so calling this once per row gathers a multi-valued field into one array.
		JSONArray arr = entityJSON.optJSONArray(field.getName());
		if (arr == null)
		{
			arr = new JSONArray();
			entityJSON.put(field.getName(), arr);
		}
		arr.put(getTransformedValue(field, value, listInfo));
	}

	/**
	 * Puts a referred record's value in a list row: the field of the referred entity under the
	 * reference key.
	 */
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception
	{
		JSONObject ref = entityJSON.optJSONObject(currentField.getName());
		if (ref == null)
		{
			ref = new JSONObject();
			entityJSON.put(currentField.getName(), ref);
		}
		// A null value becomes JSON null so the key is still present. Several fields of the same
		// reference fill one shared nested object.
		ref.put(fieldInRefEntity.getName(), value == null ? JSONObject.NULL : value);
	}

	protected APIRequest getRequest()
	{
		return APIContext.getAPIRequest();
	}
}
