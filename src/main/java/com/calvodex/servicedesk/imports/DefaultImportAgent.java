/*
 * Turns rows of an import file into a module entity's API input and resolves the records they
 * name. getFields and getModuleFieldForImport describe the targets a column can map to.
 * getInputData converts one row cell by cell through constructInputJsonFromMappings.
 * preProcessDataBeforeImport fills defaults on new records, and getEntityId, getRefEntityId and
 * createRefEntityAndGetId find or add records by name. The entity field is only set by
 * getModuleFieldForImport and getInputData, so subclass code reading it relies on one of them
 * having run.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The import of one module's records from a file: which fields an entity offers to map. Module
 * agents (assets, CIs) narrow the fields and add their own rules.
 */
public class DefaultImportAgent
{
	/** The module this agent imports into. */
	protected String module;

	/** The entity whose records are being imported (set as the fields or rows are read). */
	protected Entity entity;

	/**
	 * The choices made with the import: associateAssetToUserSite (an asset takes its owner's site)
	 * and addReferEntityIfNotExists (referenced records the file names are created); both off
	 * unless chosen.
	 */
	protected JSONObject inputFromClient = new JSONObject().put("associateAssetToUserSite", false).put("addReferEntityIfNotExists", false);

	/** Cell text read as a number or flag; other types keep the text. */
	private static final EnumSet<FieldType> CONVERTED = EnumSet.of(FieldType.LONG, FieldType.INT, FieldType.DOUBLE, FieldType.DECIMAL, FieldType.FLOAT, FieldType.COST, FieldType.BOOLEAN);

	/** Date forms a cell may hold, tried in turn (as the program shows dates first). */
	private static final String[] DATE_FORMATS = {"dd/MM/yyyy hh:mm a", "dd/MM/yyyy HH:mm", "dd/MM/yyyy", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

	public DefaultImportAgent(String module)
	{
		this.module = module;
	}

	/**
	 * The fields of the entity a file column can map to, by API name: display name, type,
	 * whether mandatory, and the entity a reference field points to. Internal and read-only fields
	 * are left out; an unknown entity has none.
	 */
	public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId)
	{
		JSONObject fields = new JSONObject();
		// A null name or an unknown entity both give an empty object rather than an exception.
		Entity entity = entityName == null ? null : Entity.getByName(entityName);
		if (entity == null)
		{
			return fields;
		}
		for (Field field : entity.getFields())
		{
			if (field.isInternal() || field.isReadOnly())
			{
				continue;
			}
			JSONObject description = new JSONObject();
			// The API name stands in when a field has no display name.
			description.put("display_name", field.getDisplayValue() != null ? field.getDisplayValue() : field.getName());
			description.put("type", field.getType());
			description.put("mandatory", field.isMandatory());
			if (field.getRefEntityName() != null)
			{
				description.put("ref_entity", field.getRefEntityName());
			}
			// Keyed by API name, and these are the names a mapping must use for getInputData to
			// find the field.
			fields.put(field.getName(), description);
		}
		return fields;
	}

	/**
	 * The importable fields split into "mandatoryFields" and "moduleFields", each grouped by kind:
	 * "lookup" for a reference to another entity, else the field's type.
	 */
	public JSONObject getModuleFieldForImport(String entityName, String parentEntity, Long parentEntityId)
	{
		// Sets the entity field first. getFields then looks the entity up again by name for its
		// own use.
		entity = entityName == null ? null : Entity.getByName(entityName);
		JSONObject fields = getFields(entityName, parentEntity, parentEntityId);
		JSONObject mandatory = new JSONObject();
		JSONObject others = new JSONObject();
		for (String name : fields.keySet())
		{
			JSONObject field = fields.getJSONObject(name);
			// A reference field groups under lookup whatever its type, so a mandatory reference
			// named site lands at mandatoryFields.lookup.site.
			String kind = field.has("ref_entity") ? "lookup" : field.optString("type", "string");
			JSONObject target = field.optBoolean("mandatory") ? mandatory : others;
			if (!target.has(kind))
			{
				target.put(kind, new JSONObject());
			}
			target.getJSONObject(kind).put(name, field);
		}
		return new JSONObject().put("mandatoryFields", mandatory).put("moduleFields", others);
	}

	/**
	 * One row of the file as the API input of a record: each mapped field (field name to column
	 * header) from its cell. A mapped name that is no field of the entity keeps its text, for the
	 * module agents to fold into child records.
	 */
	public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception
	{
		this.entity = entity;
		JSONObject inputJSON = new JSONObject();
		for (String name : mappings.stringPropertyNames())
		{
			// The mapping's value, a column header, goes to ImportUtil with the headers and the
			// row to read this field's cell.
			String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, mappings.getProperty(name), rowData);
			Field field = entity.getFieldByName(name);
			// Known fields are converted by type. An unknown name keeps only non-empty text,
			// untouched.
			if (field != null)
			{
				constructInputJsonFromMappings(inputJSON, cellValue, field, reqPath);
			}
			else if (cellValue != null && !cellValue.isEmpty())
			{
				inputJSON.put(name, cellValue);
			}
		}
		return inputJSON;
	}

	/**
	 * Puts the cell as the field's API value: a reference by {"name": cell}, a date as
	 * {"value": ms} (left out when the text is no date), numbers and flags converted (text that is
	 * none fails the row), other values as text. An empty cell puts nothing.
	 */
	public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception
	{
		// Returns before any conversion, so a blank numeric column never fails the row.
		if (cellValue == null || cellValue.isEmpty())
		{
			return;
		}
		FieldType type = field.getFieldType();
		// The reference check comes first, so a reference field is always sent by name, even if
		// its type is a number or a date.
		if (field.getRefEntityName() != null)
		{
			inputJSON.put(field.getName(), new JSONObject().put("name", cellValue));
		}
		else if (FieldType.isDate(type))
		{
			// A null default drops date text that fits no form without failing the row, unlike bad
			// numbers.
			Long date = getDate(cellValue, null);
			if (date != null)
			{
				inputJSON.put(field.getName(), new JSONObject().put("value", date));
			}
		}
		else if (CONVERTED.contains(type))
		{
			try
			{
				// An IllegalArgumentException from type.valueOf becomes an SDPAPIException naming
				// the value, the field and the type. Other exceptions pass through.
				inputJSON.put(field.getName(), type.valueOf(field, cellValue));
			}
			catch (IllegalArgumentException ex)
			{
				throw new SDPAPIException("Value " + cellValue + " of " + field.getName() + " is not a valid " + type.getTypeAsStr());
			}
		}
		else
		{
			inputJSON.put(field.getName(), cellValue);
		}
	}

	/** The time (epoch ms) a cell's text gives, in milliseconds or one of the date forms; otherwise the default. */
	protected Long getDate(String value, Long defaultValue)
	{
		String text = value.trim();
		// Ten or more digits are read as epoch milliseconds as they stand. Shorter digit strings
		// go on to the date forms.
		if (text.matches("\\d{10,}"))
		{
			return Long.valueOf(text);
		}
		for (String format : DATE_FORMATS)
		{
			// Each attempt builds its own parser, so no SimpleDateFormat, which is not
			// thread-safe, is shared between calls. The JVM default time zone applies.
			SimpleDateFormat parser = new SimpleDateFormat(format);
			// Strict parsing rejects out-of-range parts, such as month 13. Longer forms come first
			// because parse ignores trailing text. A day/month/year cell with a 24-hour time fails
			// the AM/PM form and matches the second form; tried with dd/MM/yyyy first, it would
			// lose its time.
			parser.setLenient(false);
			try
			{
				return parser.parse(text).getTime();
			}
			catch (ParseException ex)
			{
				// the next form
			}
		}
		return defaultValue;
	}

	/** Whether a cell holds a value: not empty and not the placeholder "-". */
	protected boolean isValidValue(String value)
	{
		// Trims before both checks, so " - " also counts as no value.
		return value != null && !value.trim().isEmpty() && !"-".equals(value.trim());
	}

	/** The id of the referenced record: the one given, or the record of that name (any case); null when none. */
	public Long getRefEntityId(Entity referEntity, Field field, String reqPath, JSONObject inputData) throws Exception
	{
		// An explicit id wins over the name and is not checked against the table.
		if (inputData.has("id"))
		{
			return inputData.getLong("id");
		}
		return findByName(referEntity, inputData.optString("name", null));
	}

	/** Adds the referenced record through the API as the signed-in user; its id. */
	public Long createRefEntityAndGetId(Entity referEntity, Field field, JSONObject referEntityJSON) throws Exception
	{
		// The record is added through the API's add path as the signed-in user that SDPAPIUtil
		// returns.
		APIRequest request = SDPAPIUtil.invokeAddAPI(referEntity.getName(), null, referEntityJSON, SDPAPIUtil.getLoggedInUser(), Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.TRUE, Boolean.FALSE);
		JSONObject response = request.er.getResultJSON(EntityOperation.ADD);
		// The result is read before the success check, so the failure message can include it.
		if (!SDPAPIUtil.isAPICallSuccessfull(request))
		{
			throw new SDPAPIException(referEntity.getName() + " " + referEntityJSON.optString("name") + " not created: " + response);
		}
		// On success, the new id is read from the object keyed by the entity's name in the result.
		return response.getJSONObject(referEntity.getName()).getLong("id");
	}

	/** Before a new record is added, its missing fields take the defaults chosen for the import (field name to text). */
	public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, Long entityID, Properties entityDefaultValueMappings) throws Exception
	{
		Entity target = Entity.getByName(entityName);
		// Defaults apply only on ADD. Updates keep the row as given.
		if (operation == EntityOperation.ADD && entityDefaultValueMappings != null && target != null)
		{
			for (String name : entityDefaultValueMappings.stringPropertyNames())
			{
				Field field = target.getFieldByName(name);
				// A field the row already sets keeps its value. Defaults go through the same
				// conversion as cells, so a bad numeric default fails the row.
				if (field != null && !inputData.has(name))
				{
					constructInputJsonFromMappings(inputData, entityDefaultValueMappings.getProperty(name), field, null);
				}
			}
		}
		return inputData;
	}

	/** The record a row updates: the one of the same name, or null for a new record. */
	public Long getEntityId(Entity entity, JSONObject inputJSON, Long impHistoryId)
	{
		// Matching uses the row's name alone, so two rows with the same name both resolve to the
		// same record.
		return findByName(entity, inputJSON.optString("name", null));
	}

	private Long findByName(Entity target, String name)
	{
		Field nameField = target.getFieldByName("name");
		// No name, or an entity without a name column, means no match rather than a query error.
		if (name == null || nameField == null || nameField.getColumnName() == null)
		{
			return null;
		}
		// Table and column names come from the entity's metadata, and the trimmed name goes as the
		// ? argument. LOWER on both sides makes the match ignore case. ORDER BY 1 LIMIT 1 takes
		// the lowest identifier when names repeat.
		return CoreDB.longValue("SELECT " + target.getIdentifierField().getColumnName() + " FROM " + target.getTableName() + " WHERE LOWER(" + nameField.getColumnName()
				+ ") = LOWER(?) ORDER BY 1 LIMIT 1", name.trim());
	}
}
