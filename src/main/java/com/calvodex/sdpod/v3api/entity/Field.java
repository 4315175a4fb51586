/*
 * Wraps one field's metadata object and answers each question by reading a key from it on every
 * call, with a default derived from other keys when the key is missing. Several rules imply
 * others: identifiers are read-only and partial, references default to type long and to standalone
 * records, password fields count as encrypted, and the table falls back to the owning entity's
 * table.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/**
 * One field of an API entity, from the entity metadata: its column (and table, by default the
 * entity's), its type, the entity it refers to, and its rules (identifier, mandatory, unique,
 * read-only, internal, searchable, partial, ...).
 */
public class Field
{
	protected final String name;
	protected final JSONObject meta;
	/**
	 * Not final, so that setEntity can attach the field to its entity after construction. A field
	 * built from metadata alone has no entity, so its table comes only from its own "table" key.
	 */
	protected Entity entity;

	public Field(JSONObject meta)
	{
		// Here the name comes from the metadata's "name" key, and is an empty string when that key
		// is missing.
		this(null, meta.optString("name"), meta);
	}

	public Field(Entity entity, JSONObject meta)
	{
		this(entity, meta.optString("name"), meta);
	}

	public Field(Entity entity, String name, JSONObject meta)
	{
		this.entity = entity;
		this.name = name;
		this.meta = meta != null ? meta : new JSONObject();
	}

	public String getName()
	{
		return name;
	}

	public Entity getEntity()
	{
		return entity;
	}

	void setEntity(Entity entity)
	{
		this.entity = entity;
	}

	public String getTableName()
	{
		String table = meta.optString("table", null);
		return table != null ? table : (entity != null ? entity.getTableName() : null);
	}

	public String getColumnName()
	{
		return meta.optString("column", null);
	}

	public String getAttachmetColumnName()
	{
		return meta.optString("attachment_column", null);
	}

	/**
	 * The type name ("long", "string", "date", ...); a reference field is "long".
	 */
	public String getType()
	{
		return getFieldType().getTypeAsStr();
	}

	public FieldType getFieldType()
	{
		String type = meta.optString("type", null);
		if (type == null)
		{
			// Without a "type" key, a reference field is LONG, since it holds the referred
			// record's id, and any other field is STRING. A type name that FieldType does not know
			// throws IllegalArgumentException.
			return getRefEntityName() != null ? FieldType.LONG : FieldType.STRING;
		}
		return FieldType.getFieldType(type);
	}

	public String getDisplayType()
	{
		return meta.optString("display_type", null);
	}

	public String getDisplayKey()
	{
		return meta.optString("display_key", null);
	}

	/**
	 * The field's display name: its display key in the product bundle, else its name.
	 */
	public String getDisplayValue()
	{
		String key = getDisplayKey();
		return key != null ? SDPAPIUtil.getI18NString(key) : name;
	}

	public Object getDefaultValue()
	{
		return meta.opt("default_value");
	}

	public String getGroup()
	{
		return meta.optString("group", null);
	}

	public String getRefEntityName()
	{
		return meta.optString("ref_entity", null);
	}

	public Entity getRefEntity()
	{
		String ref = getRefEntityName();
		// Resolved through Entity.getByName on every call, so it may also find a run-time entity;
		// the result is null for an unknown name.
		return ref != null ? Entity.getByName(ref) : null;
	}

	/**
	 * "before" or "after": whether a new referred record given inline is added before or after this
	 * record; null when inline adds are not allowed.
	 */
	public String getAddRefEntity()
	{
		return meta.optString("add_ref_entity", null);
	}

	public boolean isAddRefEntityEnabled()
	{
		return getAddRefEntity() != null;
	}

	public String getUdfModuleName()
	{
		return meta.optString("udf_module", null);
	}

	public String getUdfTemplateTableName()
	{
		return meta.optString("udf_template_table", null);
	}

	public String getUdfTemplateTablePK()
	{
		return meta.optString("udf_template_table_pk", null);
	}

	public boolean isIdentifier()
	{
		return meta.optBoolean("identifier", false);
	}

	public boolean isMandatory()
	{
		return meta.optBoolean("mandatory", false);
	}

	public boolean isUnique()
	{
		return meta.optBoolean("unique", false);
	}

	public boolean isReadOnly()
	{
		// Identifiers are always read-only, whatever "read_only" says.
		return meta.optBoolean("read_only", false) || isIdentifier();
	}

	public boolean isNonEditable()
	{
		return meta.optBoolean("non_editable", false);
	}

	public boolean isInternal()
	{
		return meta.optBoolean("internal", false);
	}

	public boolean isCollection()
	{
		return meta.optBoolean("collection", false);
	}

	public boolean isNullable()
	{
		// Defaults to the opposite of mandatory, but an explicit "nullable" wins, so a field may
		// be both mandatory and nullable.
		return meta.optBoolean("nullable", !isMandatory());
	}

	public boolean isEncrypted()
	{
		return meta.optBoolean("encrypted", false) || getFieldType() == FieldType.PASSWORD;
	}

	public boolean isHtml()
	{
		return getFieldType() == FieldType.HTML;
	}

	public boolean isSearchableColumn()
	{
		// By default a field is searchable when it has a column and is neither a collection nor
		// encrypted, which also excludes password fields.
		return meta.optBoolean("searchable", getColumnName() != null && !isCollection() && !isEncrypted());
	}

	public boolean isSelectable()
	{
		return meta.optBoolean("selectable", getColumnName() != null);
	}

	/**
	 * Whether the field is part of the short form of a record (as a reference shows it).
	 */
	public boolean isPartialField()
	{
		return meta.optBoolean("partial", isIdentifier());
	}

	/**
	 * A reference whose records are kept on their own (not created or deleted with this record).
	 */
	public boolean isStandaloneCRUD()
	{
		// Defaults to true for every reference field and false for any other field.
		return meta.optBoolean("standalone_crud", getRefEntityName() != null);
	}

	public boolean isGroupHolder()
	{
		return meta.optBoolean("group_holder", false);
	}

	public boolean isUDFFieldHolder()
	{
		return meta.optBoolean("udf_holder", false);
	}

	public boolean isDynamicField()
	{
		return false;
	}

	public boolean isNonDBReference()
	{
		return meta.optBoolean("non_db_reference", false);
	}

	public boolean isDummyColumn()
	{
		return meta.optBoolean("dummy", false);
	}

	public Integer getMaxLength()
	{
		// Null when unset; a value that is not a number makes getInt throw JSONException.
		return meta.has("max_length") ? meta.getInt("max_length") : null;
	}

	public JSONObject getMeta()
	{
		return meta;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
