/*
 * Builds reference-only records and compares JSON records. getDiff and its helper comparable
 * reduce each value to a comparable text, so two records that name the same reference in different
 * shapes do not count as changed. getTempObject and doReadOnlyCheck both work on the bean's
 * tracked keys: a reference-only record tracks none, so the read-only check never refuses it.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

/**
 * Helpers on records: a reference-only record, the differences between two records, read-only
 * checks.
 */
public class EntityBeanUtil
{
	private EntityBeanUtil()
	{
	}

	/**
	 * A record of the entity holding only its id (as a reference to it is written).
	 */
	public static EntityBeanObject getTempObject(Entity entity, Long id)
	{
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		bean.setId(id);
		// The tracked keys are cleared after setId. Otherwise the id would count as a key the
		// caller gave, and doReadOnlyCheck would refuse a read-only id field on this record.
		bean.getTrackedJSONKeys().clear();
		return bean;
	}

	public static EntityBeanObject getTempObject(String entityName, Long id)
	{
		return getTempObject(Entity.getByName(entityName), id);
	}

	/**
	 * The keys whose values differ between the two records (references and dates by id and value).
	 */
	public static Map<String, FieldDiff> getDiff(JSONObject oldBean, JSONObject newBean)
	{
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		// The keys of both records are joined in insertion order (old keys first), so a key that
		// only one side has is compared against null.
		Set<String> keys = new LinkedHashSet<>();
		if (oldBean != null)
		{
			keys.addAll(oldBean.keySet());
		}
		if (newBean != null)
		{
			keys.addAll(newBean.keySet());
		}
		for (String key : keys)
		{
			Object o = oldBean != null ? oldBean.opt(key) : null;
			Object n = newBean != null ? newBean.opt(key) : null;
			// Both values go through comparable before Objects.equals. For example, old
			// {"id":5,"name":"A"} and new {"id":"5"} both become "5", so no FieldDiff is made for
			// them. An absent key and JSONObject.NULL both become null.
			if (!Objects.equals(comparable(o), comparable(n)))
			{
				diff.put(key, new FieldDiff(key, o, n));
			}
		}
		return diff;
	}

	private static Object comparable(Object value)
	{
		if (value == null || value == JSONObject.NULL)
		{
			return null;
		}
		if (value instanceof JSONObject)
		{
			JSONObject obj = (JSONObject) value;
			// A JSON object is compared by its id, or by its value when it has no id. For example,
			// {"value":1700,"display_value":"x"} becomes "1700". An empty object counts as null,
			// and any other object is compared by its full JSON text.
			Object key = obj.has("id") ? obj.opt("id") : obj.has("value") ? obj.opt("value") : null;
			return key != null ? String.valueOf(key) : obj.similar(new JSONObject()) ? null : obj.toString();
		}
		// Scalars are compared as text, so the number 5 and the string "5" are equal here.
		return value.toString();
	}

	/**
	 * The field's value of the record as it is stored (a reference's id, a date's milliseconds).
	 */
	public static Object getCurrentValueInDB(EntityBeanObject bean, Entity entity, Field field) throws Exception
	{
		// The transformer turns the value the record gives into the stored form. A null bean gives
		// null without calling it.
		return bean == null ? null : entity.getTransformer().getValueToStore(field, bean.opt(field.getName()));
	}

	/**
	 * False when the field is read-only and the record gives it.
	 */
	public static boolean doReadOnlyCheck(Field field, EntityBeanObject bean)
	{
		// Returns true for a field that is not read-only, for a null bean, and for a read-only
		// field that the bean does not track as given.
		return !(field.isReadOnly() && bean != null && bean.getTrackedJSONKeys().contains(field.getName()));
	}
}
