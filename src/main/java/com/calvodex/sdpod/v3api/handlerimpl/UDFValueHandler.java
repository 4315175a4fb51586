/*
 * Static helpers for user-defined fields. Definitions are read from the ColumnAliases rows of the
 * holder's table that are flagged IS_UDF and turned into DynamicField objects. Values live in the
 * holder's table, joined on the entity's identifier column. A lookup of one field rereads every
 * definition, and a delete removes the record's row from each holder table.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The additional (user-defined) fields of a record: defined in ColumnAliases (one row per field of
 * a UDF holder's table, IS_UDF) and kept in the holder's table, one row per record.
 */
public class UDFValueHandler
{
	private UDFValueHandler()
	{
	}

	/**
	 * Joins the holder field's table to the query on the entity's identifier column and selects its
	 * values.
	 */
	public static void appendTableToQuery(SelectQuery query, Field udfHolder, boolean leftJoin)
	{
		Field id = udfHolder.getEntity().getIdentifierField();
		String udfTable = udfHolder.getTableName();
		// Both sides of the join use the same column name, so the holder table must name its key
		// like the entity's identifier column; a left join keeps records that have no
		// additional-field row.
		query.addJoin(new Join(id.getTableName(), udfTable, new String[]{id.getColumnName()}, new String[]{id.getColumnName()}, leftJoin ? Join.LEFT_JOIN : Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(udfTable, "*"));
	}

	/**
	 * The additional fields of a holder by API name.
	 */
	public static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception
	{
		Map<String, Field> fields = new LinkedHashMap<>();
		// The table name is matched with the case flag set to false, and only rows whose IS_UDF is
		// true are read.
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfHolder.getTableName(), QueryConstants.EQUAL, false)
			.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL));
		DataObject dobj = DataAccess.get("ColumnAliases", crit);
		if (dobj.containsTable("ColumnAliases"))
		{
			Iterator it = dobj.getRows("ColumnAliases");
			while (it.hasNext())
			{
				Row row = (Row) it.next();
				// The API name falls back to the lower-cased column name, so UDF_CHAR1 becomes
				// udf_char1; a later row with the same name replaces the earlier one in the map.
				String name = row.getString("API_NAME") != null ? row.getString("API_NAME") : row.getString("COLUMNNAME").toLowerCase();
				JSONObject meta = new JSONObject().put("table", row.getString("TABLENAME")).put("column", row.getString("COLUMNNAME"))
					.put("type", typeOf(row.getString("FIELD_TYPE"))).put("display_type", row.getString("FIELD_TYPE") == null ? JSONObject.NULL : row.getString("FIELD_TYPE"))
					.put("display_name", row.getString("ALIASNAME") == null ? name : row.getString("ALIASNAME"));
				// default_value is added only when a value is stored, so a missing key means there
				// is no default.
				if (row.get("DEFAULT_VALUE") != null)
				{
					meta.put("default_value", row.get("DEFAULT_VALUE"));
				}
				fields.put(name, new DynamicField(udfHolder.getEntity(), row.getLong("COLUMNALIASESID"), name, meta, udfHolder));
			}
		}
		return fields;
	}

	/**
	 * Maps the stored display type to a value type: "Numeric" gives long; "Decimal", "Currency"
	 * and "Percentage" give double; "Date/Time" gives datetime and "Date" gives date; null or any
	 * other type gives string.
	 */
	private static String typeOf(String displayType)
	{
		if (displayType == null)
		{
			return "string";
		}
		switch (displayType)
		{
			case "Numeric":
				return "long";
			case "Decimal":
			case "Currency":
			case "Percentage":
				return "double";
			case "Date/Time":
				return "datetime";
			case "Date":
				return "date";
			default:
				return "string";
		}
	}

	public static DynamicField getDynamicField(Field udfHolder, String name)
	{
		try
		{
			// Rereads every definition of the holder to find one name and returns null for an
			// unknown name. The checked exception of the read is wrapped in an
			// IllegalStateException, so callers need not declare it.
			return (DynamicField) getDynamicFields(udfHolder).get(name);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot read the additional fields of " + udfHolder.getName(), e);
		}
	}

	/**
	 * The additional fields of the entity that refer to records of other entities.
	 */
	public static List<Field> getReferEntityUDFFields(Entity entity) throws Exception
	{
		// Collects from every UDF holder of the entity, so the result can mix fields from several
		// tables.
		List<Field> fields = new ArrayList<>();
		for (Field holder : EntityFields.getUDFHolderFields(entity))
		{
			for (Field f : getDynamicFields(holder).values())
			{
				if (f.getRefEntityName() != null)
				{
					fields.add(f);
				}
			}
		}
		return fields;
	}

	/**
	 * Deletes the additional-field rows of the record.
	 */
	public static void deleteUDFData(Entity entity, Long id) throws Exception
	{
		Field idField = entity.getIdentifierField();
		for (Field holder : EntityFields.getUDFHolderFields(entity))
		{
			// The criteria names only the holder table's identifier column, so each holder's row
			// for this id is deleted; an entity with no holders deletes nothing.
			DataAccess.delete(new Criteria(Column.getColumn(holder.getTableName(), idField.getColumnName()), id, QueryConstants.EQUAL));
		}
	}
}
