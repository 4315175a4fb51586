/*
 * Holds one entity record as a JSONObject and ties it to the entity's metadata, so keys can be
 * read by Field as well as by name. Reference values can also be turned into beans of the referred
 * entity. The factory methods pick the subclass the entity names, fall back to a plain bean when
 * that class is absent, and record which keys the caller supplied. Setting the read-only flag
 * makes put and remove throw. Dates travel as {value: text} objects, and ids may be numbers or
 * numeric text.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One record of an entity as JSON. The entity's metadata may name a bean class (a subclass with
 * typed getters); getNewBeanObject creates that class. A read-only bean (the record as stored
 * before a change) refuses puts.
 */
public class EntityBeanObject extends JSONObject
{
	private static final Logger LOGGER = Logger.getLogger(EntityBeanObject.class.getName());

	/**
	 * Null when the bean was built without an entity; field lookups then find nothing, and
	 * converted references get no entity either.
	 */
	private Entity entity;
	private boolean readOnly;
	private boolean partialObject;
	private boolean notFilled;
	private NavigationInfo parentInfo;
	/**
	 * Filled only by the factory that copies a JSON object, so a bean filled later through put,
	 * setters or merge tracks none of those keys.
	 */
	private List<String> trackedKeys = new ArrayList<>();

	public static EntityBeanObject getNewBeanObject(Entity entity)
	{
		EntityBeanObject bean = null;
		String beanClass = entity != null ? entity.getBeanClassName() : null;
		if (beanClass != null)
		{
			try
			{
				// Needs an accessible no-argument constructor. A missing class falls back to a
				// plain bean, while other reflection failures become IllegalStateException.
				bean = (EntityBeanObject) Class.forName(beanClass).getDeclaredConstructor().newInstance();
			}
			catch (ClassNotFoundException | NoClassDefFoundError e)
			{
				// The entity's bean class is not in the build: the record is a plain bean.
				LOGGER.log(Level.WARNING, "Bean class {0} of {1} not available", new Object[]{beanClass, entity.getName()});
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException("Cannot create the bean " + beanClass + " of " + entity.getName(), e);
			}
		}
		if (bean == null)
		{
			bean = new EntityBeanObject();
		}
		bean.entity = entity;
		return bean;
	}

	/**
	 * A bean of the entity holding a copy of the JSON's keys; the keys are tracked as the ones the
	 * caller gave.
	 */
	public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json)
	{
		EntityBeanObject bean = getNewBeanObject(entity);
		if (json != null)
		{
			for (String key : json.keySet())
			{
				Object value = json.get(key);
				Field f = entity != null ? entity.getFieldByName(key) : null;
				// Only single-valued reference fields become nested beans, and they are converted
				// recursively. Collections, plain values, beans already built and keys the entity
				// does not know are stored as given. For example, a key whose field refers to
				// another entity and holds {"id": 5} becomes a bean of that entity with id 5.
				if (value instanceof JSONObject && !(value instanceof EntityBeanObject) && f != null && f.getRefEntityName() != null && !f.isCollection())
				{
					value = getNewBeanObject(f.getRefEntity(), (JSONObject) value);
				}
				bean.put(key, value);
				// JSON keys are unique, so each key is tracked once per copy.
				bean.trackedKeys.add(key);
			}
		}
		return bean;
	}

	/**
	 * A new record of the entity under the parent it is reached through.
	 */
	public static EntityBeanObject getNewBeanObject(Entity entity, NavigationInfo parentInfo)
	{
		EntityBeanObject bean = getNewBeanObject(entity);
		bean.parentInfo = parentInfo;
		return bean;
	}

	public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json, NavigationInfo parentInfo)
	{
		EntityBeanObject bean = getNewBeanObject(entity, json);
		bean.parentInfo = parentInfo;
		return bean;
	}

	public JSONObject put(Field field, Object value)
	{
		return put(field.getName(), value);
	}

	public Object get(Field field)
	{
		return get(field.getName());
	}

	public JSONArray optJSONArray(Field field)
	{
		return optJSONArray(field.getName());
	}

	public JSONObject optJSONObject(Field field)
	{
		return optJSONObject(field.getName());
	}

	public Object opt(Field field)
	{
		return opt(field.getName());
	}

	public boolean has(Field field)
	{
		return has(field.getName());
	}

	public boolean isNull(Field field)
	{
		return isNull(field.getName());
	}

	public Object remove(Field field)
	{
		return remove(field.getName());
	}

	public Entity getEntity()
	{
		return entity;
	}

	public void setEntity(Entity entity)
	{
		this.entity = entity;
	}

	public String getEntityOrRelationName()
	{
		return entity != null ? entity.getName() : null;
	}

	public Long getId()
	{
		Object id = opt("id");
		if (id == null || id == JSONObject.NULL)
		{
			return null;
		}
		// A missing or JSON-null id gives null. A text id such as "42" is parsed to 42, and text
		// that is not a number throws NumberFormatException.
		return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
	}

	public EntityBeanObject setId(Long id)
	{
		put("id", id == null ? JSONObject.NULL : (Object) id);
		return this;
	}

	@Override
	public JSONObject put(String key, Object value)
	{
		// Every write through put comes here, including the Field overload and the setters of
		// subclasses, so one flag blocks them all.
		if (readOnly)
		{
			throw new UnsupportedOperationException("The record is read-only: " + key);
		}
		return super.put(key, value);
	}

	@Override
	public Object remove(String key)
	{
		if (readOnly)
		{
			throw new UnsupportedOperationException("The record is read-only: " + key);
		}
		return super.remove(key);
	}

	/**
	 * Guards both put and remove. getEntityBeanObject still works on a read-only bean, but it then
	 * builds a fresh conversion on every call.
	 */
	public void markreadonly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public boolean isPartialObject()
	{
		return partialObject;
	}

	public void setPartialObject(boolean partialObject)
	{
		this.partialObject = partialObject;
	}

	public boolean isNotFilled()
	{
		return notFilled;
	}

	public void setNotFilled(boolean notFilled)
	{
		this.notFilled = notFilled;
	}

	public NavigationInfo getParentInfo()
	{
		return parentInfo;
	}

	public void setParentInfo(NavigationInfo parentInfo)
	{
		this.parentInfo = parentInfo;
	}

	/**
	 * The keys the caller gave for this record.
	 */
	public List<String> getTrackedJSONKeys()
	{
		return trackedKeys;
	}

	/**
	 * The value of a reference key as a bean of the referred entity (null when absent or null).
	 */
	public EntityBeanObject getEntityBeanObject(String key)
	{
		Object value = opt(key);
		if (value instanceof EntityBeanObject)
		{
			return (EntityBeanObject) value;
		}
		if (!(value instanceof JSONObject))
		{
			return null;
		}
		Field f = entity != null ? entity.getFieldByName(key) : null;
		// When no field matches the key, the converted bean has no entity, and its own references
		// stay plain.
		EntityBeanObject ref = getNewBeanObject(f != null ? f.getRefEntity() : null, (JSONObject) value);
		if (!readOnly)
		{
			// Caches the converted bean in place of the raw JSON, so later calls return the same
			// object. super.put skips the read-only guard, and the check above keeps a read-only
			// bean's contents unchanged.
			super.put(key, ref);
		}
		return ref;
	}

	public EntityBeanObject getEntityBeanObject(Field field)
	{
		return getEntityBeanObject(field.getName());
	}

	public Long getIDForRefEntity(Object bean)
	{
		if (!(bean instanceof JSONObject))
		{
			return null;
		}
		Object id = ((JSONObject) bean).opt("id");
		if (id == null || id == JSONObject.NULL)
		{
			return null;
		}
		return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
	}

	public String getAPIName()
	{
		return optString("api_name", null);
	}

	public String fetchAPIName(String alternative)
	{
		String name = getAPIName();
		return name != null ? name : alternative;
	}

	public String fetchDisplayName(String alternative)
	{
		String name = optString("display_name", null);
		return name != null ? name : alternative;
	}

	public String getDomainNameForRefEntity(Object bean)
	{
		return bean instanceof JSONObject ? ((JSONObject) bean).optString("name", null) : null;
	}

	/**
	 * The epoch-millisecond value of a date key ({value: ...} or a number).
	 */
	public Long getDateTimeValue(String key)
	{
		return getDateTimeValue(opt(key));
	}

	public Long getDateTimeValue(Object value)
	{
		if (value instanceof JSONObject)
		{
			value = ((JSONObject) value).opt("value");
		}
		// An empty text value counts as no date, like a missing or JSON-null one. {"value":
		// "1000"} and the number 1000 both give 1000.
		if (value == null || value == JSONObject.NULL || value.toString().isEmpty())
		{
			return null;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	public void setDateTimeValue(String key, Long value)
	{
		// Writes the value as text inside {value: ...}, the form getDateTimeValue reads back: 1000
		// becomes {"value": "1000"}, and null stores JSON null.
		put(key, value == null ? JSONObject.NULL : (Object) new JSONObject().put("value", String.valueOf(value)));
	}

	public void setDateTimeValue(Field field, Long value)
	{
		setDateTimeValue(field.getName(), value);
	}

	/**
	 * Copies the keys of the other record over this one's.
	 */
	public void merge(JSONObject other)
	{
		if (other != null)
		{
			for (String key : other.keySet())
			{
				// Keys of the other record overwrite same-named keys here, and keys it lacks are
				// left untouched. Merged keys are not added to the tracked list, and on a
				// read-only bean the first put throws.
				put(key, other.get(key));
			}
		}
	}

	public void merge(EntityBeanObject other)
	{
		merge((JSONObject) other);
	}

	@Override
	public Object clone()
	{
		// Copying through the JSON factory re-wraps plain reference objects but shares nested
		// beans and other values. The tracked list is then replaced by a copy of this bean's own,
		// so untracked keys stay untracked. The read-only and not-filled flags are not carried
		// over.
		EntityBeanObject copy = getNewBeanObject(entity, this);
		copy.trackedKeys = new ArrayList<>(trackedKeys);
		copy.partialObject = partialObject;
		copy.parentInfo = parentInfo;
		return copy;
	}
}
