/*
 * Static lookups over an entity's fields, each a linear scan of the entity's own fields in field
 * order; only getFieldByName also reaches fields inherited through "base". The list methods return
 * new lists, empty when nothing matches, and the single-field methods return the first match or
 * null.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Field lookups on an entity's metadata.
 */
public class EntityFields
{
	private EntityFields()
	{
	}

	public static Field getFieldByName(Entity entity, String name)
	{
		return entity.getFieldByName(name);
	}

	/**
	 * The field of a group (a field whose metadata names the group holder it belongs to).
	 */
	public static Field getFieldFromGroup(Entity entity, String groupName, String fieldName)
	{
		for (Field f : entity.getFields())
		{
			// Name and group must both match exactly, so a field name that recurs in several
			// groups is told apart by its group.
			if (fieldName.equals(f.getName()) && groupName.equals(f.getGroup()))
			{
				return f;
			}
		}
		return null;
	}

	public static Field getFieldByColumnName(Entity entity, String columnName)
	{
		for (Field f : entity.getFields())
		{
			// Column and table names compare without case, and only fields on the entity's own
			// table count, so a same-named column of another table is not returned.
			if (columnName.equalsIgnoreCase(f.getColumnName()) && entity.getTableName().equalsIgnoreCase(f.getTableName()))
			{
				return f;
			}
		}
		return null;
	}

	public static List<Field> getFieldsByType(Entity entity, FieldType type)
	{
		List<Field> list = new ArrayList<>();
		for (Field f : entity.getFields())
		{
			if (f.getFieldType() == type)
			{
				list.add(f);
			}
		}
		return list;
	}

	/**
	 * The field of the parent entity that holds records of the child entity.
	 */
	public static Field getRelationshipField(Entity parent, Entity child)
	{
		for (Field f : parent.getFields())
		{
			// When the parent has several fields referring to the child, the first in field order
			// wins.
			if (child.getName().equals(f.getRefEntityName()))
			{
				return f;
			}
		}
		return null;
	}

	/**
	 * The fields whose records are deleted with the record ("delete_on_cascade").
	 */
	public static List<Field> getDeleteOnCascadeFields(Entity entity)
	{
		List<Field> list = new ArrayList<>();
		for (Field f : entity.getFields())
		{
			// Cascading fields are split by udf_holder: this list leaves the holders out,
			// getDeleteOnCascadeUDFFields returns only them, and together the two cover every
			// cascading field.
			if (f.getMeta().optBoolean("delete_on_cascade", false) && !f.isUDFFieldHolder())
			{
				list.add(f);
			}
		}
		return list;
	}

	public static List<Field> getDeleteOnCascadeUDFFields(Entity entity)
	{
		List<Field> list = new ArrayList<>();
		for (Field f : entity.getFields())
		{
			if (f.getMeta().optBoolean("delete_on_cascade", false) && f.isUDFFieldHolder())
			{
				list.add(f);
			}
		}
		return list;
	}

	public static Map<String, Field> getFieldMap(Entity entity)
	{
		return entity.getFieldMap();
	}

	public static List<Field> getFields(Entity entity)
	{
		return entity.getFields();
	}

	/**
	 * The fields of a relationship's mapping entity.
	 */
	public static List<Field> getFields(ManyToManyRelationship relationship)
	{
		return relationship.getMappingEntity().getFields();
	}

	public static Field getIdentifierField(Entity entity)
	{
		return entity.getIdentifierField();
	}

	public static List<Field> getHtmlFields(Entity entity)
	{
		List<Field> list = new ArrayList<>();
		for (Field f : entity.getFields())
		{
			if (f.isHtml())
			{
				list.add(f);
			}
		}
		return list;
	}

	public static List<Field> getMemoryFields(Entity entity)
	{
		List<Field> list = new ArrayList<>();
		for (Field f : entity.getFields())
		{
			if (f.getFieldType() == FieldType.MEMORY)
			{
				list.add(f);
			}
		}
		return list;
	}

	public static List<Field> getPartialFields(Entity entity)
	{
		List<Field> list = new ArrayList<>();
		for (Field f : entity.getFields())
		{
			// An identifier is always part of the short form, even when its metadata sets
			// "partial" to false.
			if (f.isPartialField() || f.isIdentifier())
			{
				list.add(f);
			}
		}
		return list;
	}

	public static List<Field> getRefEntityFields(Entity entity)
	{
		List<Field> list = new ArrayList<>();
		for (Field f : entity.getFields())
		{
			if (f.getRefEntityName() != null)
			{
				list.add(f);
			}
		}
		return list;
	}

	public static List<Field> getUDFHolderFields(Entity entity)
	{
		List<Field> list = new ArrayList<>();
		for (Field f : entity.getFields())
		{
			if (f.isUDFFieldHolder())
			{
				list.add(f);
			}
		}
		return list;
	}
}
