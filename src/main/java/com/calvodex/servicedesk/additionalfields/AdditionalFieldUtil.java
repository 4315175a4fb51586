/*
 * Reads the category settings file once at class load and answers settings lookups, falling back
 * to the "general" entry. It builds each category's agent by reflection from the category's
 * "agent" class name. The other static helpers serve field and option requests: status ids, a
 * field's category, an entity's UDF tables, converting option text to option ids, counting
 * options, and returning a field to draft when it loses its options. Queries go through CoreDB
 * with bound parameters, except that a table name is checked and then spliced into the SQL text.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Additional fields (UDFs) by category of entities. Each category's settings come from
 * conf/additional-field-categories.json, a key missing there from its "general" entry; "agent"
 * names the category's AdditionalFieldAgent class.
 */
public class AdditionalFieldUtil
{
	/**
	 * Loaded in the static initializer, so a missing or unreadable file fails the class's first
	 * use rather than a later lookup.
	 */
	private static final JSONObject CATEGORIES = readCategories();

	private static JSONObject readCategories()
	{
		try (InputStream in = AdditionalFieldUtil.class.getClassLoader().getResourceAsStream("conf/additional-field-categories.json"))
		{
			// A missing resource gives a null stream; its NullPointerException is caught below
			// like any read or parse error.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			// Thrown during static initialization, so the class cannot be used at all afterwards.
			throw new IllegalStateException("conf/additional-field-categories.json cannot be read", e);
		}
	}

	/** The category's setting, else the general one; null when neither has it. */
	public static Object getConfig(String category, String key)
	{
		JSONObject config = category == null ? null : CATEGORIES.optJSONObject(category);
		// The category's own key wins even when its value is JSON null. The general entry must
		// exist, or getJSONObject throws for keys that the category lacks.
		Object value = config != null && config.has(key) ? config.get(key) : CATEGORIES.getJSONObject(AdditionalFieldConstants.GENERAL).opt(key);
		// JSON null is mapped to Java null, so callers test for a single kind of absent value.
		return value == JSONObject.NULL ? null : value;
	}

	/** Whether the category stores the chosen option of a selectable field as its text. */
	public static boolean saveSelectableValueAsText(String category)
	{
		return Boolean.TRUE.equals(getConfig(category, AdditionalFieldConstants.SAVE_SELECTABLE_VALUE_AS_TEXT));
	}

	public static AdditionalFieldAgent getCategoryInstance(String category) throws Exception
	{
		String agent = (String) getConfig(category, AdditionalFieldConstants.AGENT);
		// The agent class must have a public constructor that takes the category name, because
		// getConstructor finds no other kind.
		Constructor<?> constructor = Class.forName(agent).getConstructor(String.class);
		return (AdditionalFieldAgent) constructor.newInstance(category);
	}

	/**
	 * A status's position in this list plus one is its stored id, so the order of these constants
	 * must not change.
	 */
	private static final List<String> FIELD_STATUSES = java.util.Arrays.asList(AdditionalFieldConstants.DRAFT, AdditionalFieldConstants.PUBLISHED, AdditionalFieldConstants.SUSPENDED, AdditionalFieldConstants.RETRIED, AdditionalFieldConstants.DELETED);

	/** The id of a field status as ColumnAliases.STATUS stores it (draft 1, published 2, suspended 3, retired 4, deleted 5); null for another name. */
	public static Integer getFieldStatusId(String status)
	{
		// The status is lower-cased before the list lookup; an unknown name gives index -1 and
		// therefore null.
		int index = FIELD_STATUSES.indexOf(status == null ? null : status.toLowerCase());
		return index < 0 ? null : index + 1;
	}

	/** The category of an additional field (its ColumnAliases row); null for an unknown field. */
	public static String getCategoryName(Long fieldId)
	{
		// Joins the field's ColumnAliases row to its category and returns the category name.
		return CoreDB.value("SELECT c.NAME FROM ColumnAliases a JOIN EntityCategories c ON c.CATEGORY_ID = a.CATEGORY_ID WHERE a.COLUMNALIASESID = ?", fieldId);
	}

	/**
	 * The entity's tables of the category's additional fields, each with the template table that
	 * the entity's UDF fields name.
	 */
	public static Map<String, String> getUDFTableVsTemplateTableMap(String category, String entityName)
	{
		Map<String, String> tables = new HashMap<>();
		Entity entity = Entity.getByName(entityName);
		String template = null;
		// The template is the last UDF holder field found; if there is none, every table maps to
		// null.
		for (Field field : entity.getFields())
		{
			if (field.isUDFFieldHolder())
			{
				template = field.getUdfTemplateTableName();
			}
		}
		// The category name matches without regard to case and the entity by exact API name; each
		// configuration row for that pair adds its current table.
		List<String> current = CoreDB.column("SELECT cc.CURRENT_TABLE FROM EntityCategoryConfig cc JOIN EntityCategories c ON c.CATEGORY_ID = cc.CATEGORY_ID"
				+ " JOIN EntityDefinition e ON e.ENTITY_ID = cc.ENTITY_ID WHERE LOWER(c.NAME) = LOWER(?) AND e.API_NAME = ?", category, entityName);
		for (String table : current)
		{
			tables.put(table, template);
		}
		return tables;
	}

	/**
	 * Replaces each option given as text for a selectable field of the holder by {id, name}, the
	 * stored option of that text; a text that is no option of the field is refused with 4001.
	 */
	public static void convertUdfOptionInputToIdNameJSON(Field udfHolder, JSONObject input) throws Exception
	{
		for (Field field : udfHolder.getEntity().getFields())
		{
			// Only the dynamic fields of this very holder (the same object) whose input value is
			// text are converted; ids or objects already given pass through unchanged.
			if (!(field instanceof DynamicField) || ((DynamicField) field).getUdfHolder() != udfHolder || !(input.opt(field.getName()) instanceof String))
			{
				continue;
			}
			String text = input.getString(field.getName());
			// Deleted options are excluded, so text that names a deleted option is refused like
			// unknown text.
			Long optionId = CoreDB.longValue("SELECT PICKLISTID FROM UDF_PickListValues WHERE FIELD_ID = ? AND VALUE = ? AND IS_DELETED IS NOT TRUE", ((DynamicField) field).getId(), text);
			if (optionId == null)
			{
				// The input is changed in place field by field, so fields converted before a
				// refused one stay converted.
				throw new SDPAPIException(4001, field.getName());
			}
			input.put(field.getName(), new JSONObject().put("id", optionId).put("name", text));
		}
	}

	/** A placeholder within a text, such as a path: "$(current_user)". */
	public static final Pattern PLACEHOLDER_REGEX = Pattern.compile("\\$\\(\\w+\\)");

	private static String table(String tableName)
	{
		// A table name cannot be a bound parameter, so it is spliced into the SQL text and must
		// contain only letters, digits and underscores; anything else, or null, throws
		// IllegalArgumentException.
		if (tableName == null || !tableName.matches("[A-Za-z0-9_]+"))
		{
			throw new IllegalArgumentException("Not a table name: " + tableName);
		}
		return tableName;
	}

	/** The position of a new option of the field (1 for its first): one more than its options. */
	public static int getIndexForOption(String tableName, Long fieldId)
	{
		// For example, a field with 3 options that are not deleted gives 4; the Long id is
		// unboxed, so a null id throws.
		return (int) getOptionsCountForAField(tableName, fieldId) + 1;
	}

	/** The options of the field that are not deleted. */
	public static long getOptionsCountForAField(String tableName, long fieldId)
	{
		// Deleted options are left out, so positions follow only the live options.
		return CoreDB.longValue("SELECT COUNT(*) FROM " + table(tableName) + " WHERE FIELD_ID = ? AND IS_DELETED IS NOT TRUE", fieldId);
	}

	/**
	 * The additional field whose options the request is on (the parent of its navigation), read
	 * once and kept on the navigation for the later steps of the request.
	 */
	public static EntityBeanObject getUdfFieldBean(APIRequest apiRequest, Long fieldId) throws Exception
	{
		// Reuses the bean cached on the navigation, so the field is read from its entity only on
		// the first call in a request.
		EntityBeanObject field = apiRequest.navigationInfo.getParentBean();
		if (field == null)
		{
			field = SDPAPIUtil.getEntityBeanObject("udf_field", fieldId);
			apiRequest.navigationInfo.setParentBean(field);
		}
		// Also links the authorization to the navigation as its parent, but only when the request
		// has authorization info and no parent is linked yet.
		if (apiRequest.authInfo != null && apiRequest.authInfo.parentInfo == null)
		{
			apiRequest.authInfo.parentInfo = apiRequest.navigationInfo;
		}
		return field;
	}

	/**
	 * After the options of a field change: a selectable field left without options (noOptions)
	 * goes back to draft, as it cannot be used.
	 */
	public static void updateFieldStatus(long fieldId, boolean noOptions, EntityBeanObject fieldBean)
	{
		// When options remain, the status is left as it is; when none remain, the field's
		// ColumnAliases status becomes the draft id.
		if (noOptions)
		{
			CoreDB.update("UPDATE ColumnAliases SET STATUS = ? WHERE COLUMNALIASESID = ?", getFieldStatusId(AdditionalFieldConstants.DRAFT), fieldId);
		}
	}
}
