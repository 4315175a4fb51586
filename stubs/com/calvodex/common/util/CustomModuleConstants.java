/*
 * Stand-in for the maker's custom-module constants (com.calvodex.common.util.CustomModuleConstants):
 * the kinds of custom entity and the kinds of additional (user-defined) field, each field kind with
 * its display name, the prefix of the UDF columns that hold it and its API data type.
 */
package com.calvodex.common.util;

public class CustomModuleConstants
{
	/** Kinds of custom entity, by the entity-type name that module definitions carry. */
	public enum CustomEntityType
	{
		WEB_TAB("web_tab"), SUB_FORM("sub_form"), SUB_ENTITY("sub_entity"), CONFIGURATION("configuration"), ASSOCIATION("association");

		private final String typeName;

		CustomEntityType(String typeName)
		{
			this.typeName = typeName;
		}

		/** The kind for an entity-type name (case ignored), or null. */
		static CustomEntityType forTypeName(String typeName)
		{
			for (CustomEntityType type : values())
			{
				if (type.typeName.equalsIgnoreCase(typeName))
				{
					return type;
				}
			}
			return null;
		}
	}

	/** Kinds of additional field. A selectable field holds ids of its choices (or their text). */
	public enum CustomFieldType
	{
		SINGLE_LINE("Single Line", "UDF_CHAR", "string", false),
		MULTI_LINE("Multi Line", "UDF_CHAR", "string", false),
		HTML("HTML", "UDF_CHAR", "html", false),
		EMAIL("Email", "UDF_CHAR", "email", false),
		PHONE("Phone", "UDF_CHAR", "phone", false),
		URL("URL", "UDF_CHAR", "url", false),
		COLOR("Color", "UDF_CHAR", "color", false),
		NUMERIC("Numeric", "UDF_LONG", "long", false),
		DECIMAL("Decimal", "UDF_DOUBLE", "double", false),
		PERCENT("Percent", "UDF_DOUBLE", "double", false),
		DATE("Date", "UDF_DATE", "date", false),
		DATE_TIME("Date/Time", "UDF_DATE", "datetime", false),
		BOOLEAN("Boolean", "UDF_BOOLEAN", "boolean", false),
		PICK_LIST("Pick List", "UDF_LONG", null, true),
		RADIO("Radio", "UDF_LONG", null, true),
		MULTI_SELECT("MultiSelect", "UDF_LONG", null, true),
		CHECK_BOX("CheckBox", "UDF_LONG", null, true),
		ATTACHMENT("Attachment", "UDF_LONG", null, false);

		private final String fieldName;
		private final String columnName;
		private final String apiType;
		private final boolean selectable;

		CustomFieldType(String fieldName, String columnName, String apiType, boolean selectable)
		{
			this.fieldName = fieldName;
			this.columnName = columnName;
			this.apiType = apiType;
			this.selectable = selectable;
		}

		/** The kind named by its display name or constant name (case ignored). */
		public static CustomFieldType getFieldType(String name)
		{
			for (CustomFieldType type : values())
			{
				if (type.fieldName.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name))
				{
					return type;
				}
			}
			throw new IllegalArgumentException("Unknown field type " + name);
		}

		public String getFieldName()
		{
			return fieldName;
		}

		/** The label admins see: the display name. */
		public String getAdminLabel()
		{
			return fieldName;
		}

		/** The prefix of the UDF columns of this kind, e.g. UDF_CHAR for UDF_CHAR1, UDF_CHAR2, ... */
		public String getColumnName()
		{
			return columnName;
		}

		/** The API data type; null for fields that refer to other entities (choices, attachments). */
		public String getApiType()
		{
			return apiType;
		}

		public boolean isSelectable()
		{
			return selectable;
		}
	}
}
