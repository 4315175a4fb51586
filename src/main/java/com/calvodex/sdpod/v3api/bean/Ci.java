/*
 * Gives typed access to a configuration item bean. Each CiField constant holds a JSON key and
 * resolves it, on every use, to the ci entity's Field metadata; set, get, has, isNull and remove
 * pass that Field to the inherited keyed operations. Getters return a value only when the key is
 * present and not JSON null, casting it to the expected type. Most String setters store
 * JSONObject.NULL for a null input. The static factories build a generic bean for the ci entity
 * and cast it to Ci.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ci extends EntityBeanObject {

	public static final String ENTITY_NAME = "ci";

	protected static final Logger LOGGER = Logger.getLogger(Ci.class.getName());

	public static Ci getNewBeanObject() throws Exception
	{
		return (Ci) getNewBeanObject(Entity.getByName(ENTITY_NAME));
	}

	public static Ci getNewBeanObject(NavigationInfo parentInfo) throws Exception
	{
		return (Ci) getNewBeanObject(Entity.getByName(ENTITY_NAME), parentInfo);
	}

	public static Ci getNewBeanObject(JSONObject inputData) throws Exception
	{
		return (Ci) getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData);
	}

	public static Ci getNewBeanObject(JSONObject inputData, NavigationInfo parentInfo) throws Exception
	{
		return (Ci) getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData, parentInfo);
	}

	/**
	 * Returns this so calls can be chained, as the typed setters do.
	 */
	public Ci set(CiField fieldEnum, Object value)
	{
		Field field = fieldEnum.getField();
		put(field, value);
		return this;
	}

	public Object get(CiField fieldEnum)
	{
		Field field = fieldEnum.getField();
		return opt(field);
	}

	public boolean has(CiField fieldEnum)
	{
		Field field = fieldEnum.getField();
		return has(field);
	}

	public boolean isNull(CiField fieldEnum)
	{
		Field field = fieldEnum.getField();
		return isNull(field);
	}

	public void remove(CiField fieldEnum)
	{
		Field field = fieldEnum.getField();
		remove(field);
	}

	public Ci setDynamicField(DynamicField dynamicField, Object value)
	{
		put(dynamicField, value);
		return this;
	}

	public Object getDynamicField(DynamicField dynamicField)
	{
		return opt(dynamicField);
	}

	/**
	 * setId holds the id as a String, so a String is parsed back, while a Long stored directly is
	 * returned as is. For example, setId(42L) stores "42" and getId returns 42L.
	 */
	@Override
	public Long getId()
	{
		Object value = get(CiField.ID);
		if (has(CiField.ID) && !isNull(CiField.ID))
		{
			return (value instanceof String) ? Long.valueOf((String) value) : (Long) value;
		}
		return null;
	}

	/**
	 * A null input is stored as JSONObject.NULL, so has(ID) stays true while isNull(ID) reports it
	 * and getId returns null.
	 */
	public Ci setId(Long input)
	{
		set(CiField.ID, (input != null) ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	/**
	 * The value must be a String; any other stored type makes the cast throw.
	 */
	public String getName()
	{
		Object value = get(CiField.NAME);
		if (has(CiField.NAME) && !isNull(CiField.NAME))
		{
			return String.valueOf((String) value);
		}
		return null;
	}

	public JSONObject getLinkedEntity()
	{
		Object value = get(CiField.LINKED_ENTITY);
		if (has(CiField.LINKED_ENTITY) && !isNull(CiField.LINKED_ENTITY))
		{
			return (JSONObject) value;
		}
		return null;
	}

	/**
	 * A bare id is wrapped, so a stored 7 comes back as {"id":7}; an object is returned as stored.
	 */
	public JSONObject getLinkedInstance()
	{
		Object value = get(CiField.LINKED_INSTANCE);
		if (has(CiField.LINKED_INSTANCE) && !isNull(CiField.LINKED_INSTANCE))
		{
			return value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("id", value);
		}
		return null;
	}

	public String getLastUpdatedBy()
	{
		Object value = get(CiField.LAST_UPDATED_BY);
		if (has(CiField.LAST_UPDATED_BY) && !isNull(CiField.LAST_UPDATED_BY))
		{
			return String.valueOf((String) value);
		}
		return null;
	}

	public String getLastUpdatedTime()
	{
		Object value = get(CiField.LAST_UPDATED_TIME);
		if (has(CiField.LAST_UPDATED_TIME) && !isNull(CiField.LAST_UPDATED_TIME))
		{
			return String.valueOf((String) value);
		}
		return null;
	}

	public Ci setName(String input)
	{
		set(CiField.NAME, (input != null) ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	public JSONObject getModule()
	{
		Object value = get(CiField.MODULE);
		if (has(CiField.MODULE) && !isNull(CiField.MODULE))
		{
			return (JSONObject) value;
		}
		return null;
	}

	/**
	 * The module must have been stored as an EntityBeanObject, since the object returned by
	 * getModule is cast to one before its id is read.
	 */
	public Long getModuleID() {
		Long id = null;
		JSONObject temp = getModule();
		if(temp != null && temp != JSONObject.NULL) {
			id = getIDForRefEntity((EntityBeanObject)temp);
		}
		return id;
	}

	public String getDescription()
	{
		Object value = get(CiField.DESCRIPTION);
		if (has(CiField.DESCRIPTION) && !isNull(CiField.DESCRIPTION))
		{
			return String.valueOf((String) value);
		}
		return null;
	}

	public Ci setDescription(String input)
	{
		set(CiField.DESCRIPTION, (input != null) ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	/**
	 * The stored value must be a UserBean; getCreatedByID then reads its id through the inherited
	 * reference-id lookup.
	 */
	public UserBean getCreatedBy()
	{
		Object value = get(CiField.CREATED_BY);
		if (has(CiField.CREATED_BY) && !isNull(CiField.CREATED_BY))
		{
			return (UserBean) value;
		}
		return null;
	}

	public Ci setCreatedBy(UserBean input)
	{
		set(CiField.CREATED_BY, input);
		return this;
	}

	public Long getCreatedByID() {
		Long id = null;
		UserBean temp = getCreatedBy();
		if(temp != null && temp != JSONObject.NULL) {
			id = getIDForRefEntity(temp);
		}
		return id;
	}

	/**
	 * Time fields are stored as objects and turned into a number by the inherited
	 * getDateTimeValue; setCreatedTime writes them through setDateTimeValue.
	 */
	public Long getCreatedTime()
	{
		Object value = get(CiField.CREATED_TIME);
		if (has(CiField.CREATED_TIME) && !isNull(CiField.CREATED_TIME))
		{
			CiField.CREATED_TIME.getField();
			return getDateTimeValue((JSONObject)value);
		}
		return null;
	}

	public Ci setCreatedTime(Long input)
	{
		Field field = CiField.CREATED_TIME.getField();
		setDateTimeValue(field, input);
		return this;
	}

	public UserBean getUpdatedBy()
	{
		Object value = get(CiField.UPDATED_BY);
		if (has(CiField.UPDATED_BY) && !isNull(CiField.UPDATED_BY))
		{
			return (UserBean) value;
		}
		return null;
	}

	public Long getUpdatedByID() {
		Long id = null;
		UserBean temp = getUpdatedBy();
		if(temp != null && temp != JSONObject.NULL) {
			id = getIDForRefEntity(temp);
		}
		return id;
	}

	public Long getUpdatedTime()
	{
		Object value = get(CiField.UPDATED_TIME);
		if (has(CiField.UPDATED_TIME) && !isNull(CiField.UPDATED_TIME))
		{
			CiField.UPDATED_TIME.getField();
			return getDateTimeValue((JSONObject)value);
		}
		return null;
	}

	public Ci setUpdatedTime(Long input)
	{
		Field field = CiField.UPDATED_TIME.getField();
		setDateTimeValue(field, input);
		return this;
	}

	public JSONObject getSite()
	{
		Object value = get(CiField.SITE);
		if (has(CiField.SITE) && !isNull(CiField.SITE))
		{
			return value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("id", value);
		}
		return null;
	}

	/**
	 * setSiteID stores a plain Long, which is returned straight away; only an object form goes
	 * through getSite and the reference-id lookup.
	 */
	public Long getSiteID() {
		Object value = get(CiField.SITE);
		if (value instanceof Long) {
			return (Long) value;
		}
		Long id = null;
		JSONObject temp = getSite();
		if(temp != null && temp != JSONObject.NULL) {
			id = getIDForRefEntity((EntityBeanObject)temp);
		}
		return id;
	}

	/**
	 * Unlike setName, a null input is passed to put unchanged rather than replaced with
	 * JSONObject.NULL.
	 */
	public Ci setSiteID(Long input)
	{
		set(CiField.SITE, input);
		return this;
	}

	public JSONArray getAttachments()
	{
		Object value = get(CiField.ATTACHMENTS);
		if (has(CiField.ATTACHMENTS) && !isNull(CiField.ATTACHMENTS))
		{
			return (JSONArray) value;
		}
		return null;
	}

	public Ci setAttachments(JSONArray input)
	{
		set(CiField.ATTACHMENTS, input);
		return this;
	}

	public JSONObject getUdfFields()
	{
		Object value = get(CiField.UDF_FIELDS);
		if (has(CiField.UDF_FIELDS) && !isNull(CiField.UDF_FIELDS))
		{
			return (JSONObject) value;
		}
		return null;
	}

	public Ci setUdfFields(JSONObject input)
	{
		set(CiField.UDF_FIELDS, input);
		return this;
	}


	/**
	 * Every constant here uses the one-argument constructor, so groupName stays null and getField
	 * looks the name up directly on the ci entity.
	 */
	public enum CiField
	{
		ID("id"),
		NAME("name"),
		MODULE("module"),
		DESCRIPTION("description"),
		CREATED_BY("created_by"),
		CREATED_TIME("created_time"),
		UPDATED_BY("updated_by"),
		UPDATED_TIME("updated_time"),
		LAST_UPDATED_BY("last_updated_by"),
		LAST_UPDATED_TIME("last_updated_time"),
		SITE("site"),
		LINKED_ENTITY("linked_entity"),
		LINKED_INSTANCE("linked_instance"),
		ATTACHMENTS("attachments"),
		UDF_FIELDS("udf_fields");

		private String fieldName;
		private String groupName = null;

		CiField(String groupName, String fieldName)
		{
			this.groupName = groupName;
			this.fieldName = fieldName;
			
		}

		CiField(String fieldName)
		{
			this.fieldName = fieldName;
		}

		/**
		 * With a group name, the field is looked up inside that group instead of by name alone.
		 */
		public Field getField()
		{
			if(groupName == null){
				return EntityFields.getFieldByName(Entity.getByName(ENTITY_NAME), fieldName);
			}
			else{
				return EntityFields.getFieldFromGroup(Entity.getByName(ENTITY_NAME), groupName, fieldName);
			}
		}

		public String getName()
		{
			return fieldName;
		}

		/**
		 * Resolves the same key on another named entity and ignores any group.
		 */
		public Field getField(String entityName)
		{
			return EntityFields.getFieldByName(Entity.getByName(entityName), fieldName);
		}

		/**
		 * Does a linear scan that resolves each constant's Field and compares it with equals;
		 * gives null when no constant matches.
		 */
		public static CiField getFieldEnum(Field field)
		{
			for(CiField fieldEnum: values()){
				if(fieldEnum.getField().equals(field)){
					return fieldEnum;
				}
			}
			return null;
		}


	}

}
