/*
 * Reads and changes module relationships. ModuleRelationship rows are keyed by ENTITY_ID and name
 * a source and a destination module plus an optional AssociationType, which holds a name and an
 * inverse name. Record-level links live in InstanceRelationship, and the fields of a new
 * relationship are built as ColumnAliases and EntityFieldMapping rows in a caller's DataObject.
 * Module details come from CustomModuleUtil, and every query goes through CoreDB.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * Relationships between modules (ModuleRelationship, keyed by the association module's ENTITY_ID)
 * and their relationship types (AssociationType).
 */
public class AssociationUtil
{
	private static final AssociationUtil INSTANCE = new AssociationUtil();

	public static AssociationUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The relationship type's name, or its inverse name (the relationship read from the other
	 * side); null for an unknown type.
	 */
	public String getAssociationTypeNameForId(Long associationTypeId, boolean inverse)
	{
		// The column is chosen from two fixed names, so only the flag changes the statement.
		return CoreDB.value("SELECT " + (inverse ? "INVERSE_TYPE_NAME" : "TYPE_NAME") + " FROM AssociationType WHERE ASSOCIATION_TYPEID = ?", associationTypeId);
	}

	/**
	 * The relationships that the module takes part in, at either end.
	 */
	public List<Long> getModRelIdForModule(Long moduleId)
	{
		// A self-relationship has the module at both ends but is listed once, because the two ends
		// are joined by OR.
		return CoreDB.column("SELECT ENTITY_ID FROM ModuleRelationship WHERE SOURCE_MODULEID = ? OR DESTINATION_MODULEID = ? ORDER BY ENTITY_ID", moduleId, moduleId);
	}

	public boolean isSelfAssociation(ModuleRelationship relationship)
	{
		// A relationship with a null source module is never a self-association.
		return relationship.getSourceModuleID() != null && relationship.getSourceModuleID().equals(relationship.getDestinationModuleID());
	}

	/**
	 * The relationship of that id: its modules, how each end is labelled (the module's display
	 * name unless the relationship names it otherwise) and its relationship type; null when there
	 * is none.
	 */
	public ModuleRelationship getModuleRelationshipBean(Long moduleRelationshipId)
	{
		// The left join keeps a relationship whose type row is missing. Only the first row
		// returned is used.
		List<Object[]> rows = CoreDB.rows("SELECT mr.SOURCE_MODULEID, mr.DESTINATION_MODULEID, mr.SOURCE_DISPLAY_NAME, mr.DESTINATION_DISPLAY_NAME, mr.ASSOCIATION_TYPEID, t.TYPE_NAME, t.INVERSE_TYPE_NAME"
			+ " FROM ModuleRelationship mr LEFT JOIN AssociationType t ON t.ASSOCIATION_TYPEID = mr.ASSOCIATION_TYPEID WHERE mr.ENTITY_ID = ?", moduleRelationshipId);
		if (rows.isEmpty())
		{
			return null;
		}
		Object[] row = rows.get(0);
		ModuleRelationship bean = new ModuleRelationship();
		bean.setId(moduleRelationshipId);
		// The module details may be null. The code below then leaves out the names rather than
		// failing.
		SDModuleDetail source = CustomModuleUtil.getModuleDetails(((Number) row[0]).longValue());
		SDModuleDetail destination = CustomModuleUtil.getModuleDetails(((Number) row[1]).longValue());
		bean.put(ModuleRelationship.ModuleRelationshipField.SOURCE_MODULE.getName(), moduleJSON(((Number) row[0]).longValue(), source));
		bean.put(ModuleRelationship.ModuleRelationshipField.DESTINATION_MODULE.getName(), moduleJSON(((Number) row[1]).longValue(), destination));
		// The name stored on the relationship wins; otherwise the module's singular display name
		// is used; otherwise null.
		bean.setSourceDisplayName(row[2] != null ? (String) row[2] : source != null ? source.getDisplaySingularName() : null);
		bean.setDestinationDisplayName(row[3] != null ? (String) row[3] : destination != null ? destination.getDisplaySingularName() : null);
		// association_type is set only when the relationship has a type id. A missing type row
		// gives JSON nulls for both names.
		if (row[4] != null)
		{
			bean.put("association_type", new JSONObject().put("id", row[4]).put("name", row[5] != null ? row[5] : JSONObject.NULL).put("inverse_name", row[6] != null ? row[6] : JSONObject.NULL));
		}
		return bean;
	}

	private static JSONObject moduleJSON(Long id, SDModuleDetail module)
	{
		JSONObject json = new JSONObject().put("id", id);
		if (module != null)
		{
			json.put("name", module.getName()).put("display_name", module.getDisplaySingularName());
		}
		return json;
	}

	/**
	 * Removes every relationship of the record to records of other modules (both ends).
	 */
	public void dissociateAllAssociations(Entity entity, Long instanceId)
	{
		// Every relationship in which the record's module takes part is visited, at either end.
		// Each delete removes the record's InstanceRelationship rows for that relationship,
		// whichever side the record is on.
		List<Long> relationships = getModRelIdForModule(CustomModuleUtil.getEntityID(entity.getName()));
		for (Long relationship : relationships)
		{
			CoreDB.update("DELETE FROM InstanceRelationship WHERE MODULE_RELATIONSHIPID = ? AND (SOURCE_INSTANCE_ID = ? OR DESTINATION_INSTANCE_ID = ?)", relationship, instanceId, instanceId);
		}
	}

	/** Whether the relationships of the relationship's category share their additional fields. */
	public Boolean isFieldSharable(ModuleRelationship relationship)
	{
		// A missing setting, or any value other than Boolean true, counts as not shared.
		return Boolean.TRUE.equals(AdditionalFieldUtil.getConfig(CustomModuleUtil.getCategoryName(relationship.getCategoryId()), "field_shareable"));
	}

	/**
	 * The table of additional fields that a new relationship reuses: with shared fields, that of
	 * another relationship between the same two modules; else none (null), and it gets its own.
	 */
	public String getTableNameForAssociationMapping(ModuleRelationship relationship)
	{
		if (!isFieldSharable(relationship))
		{
			return null;
		}
		// Only relationships with the same source and destination, in that order, are matched.
		// With several matches, the config with the lowest CONFIGID gives the table.
		return CoreDB.value("SELECT c.CURRENT_TABLE FROM EntityCategoryConfig c JOIN ModuleRelationship mr ON mr.ENTITY_ID = c.ENTITY_ID"
			+ " WHERE mr.SOURCE_MODULEID = ? AND mr.DESTINATION_MODULEID = ? ORDER BY c.CONFIGID LIMIT 1", relationship.getSourceModuleID(), relationship.getDestinationModuleID());
	}

	/**
	 * Adds to the data object the field of one end of a relationship (not an additional field):
	 * its alias in the relationship's table (the first end added is the source, SOURCE_ID; the
	 * second the destination) and its mapping to the module at that end.
	 */
	public void createNonUDFFeild(String tableName, String apiName, String apiPluralName, String displayName, Long refEntityId, Long moduleRelationshipId, Long categoryId, DataObject dataObject) throws Exception
	{
		// second becomes true when the data object already holds any alias row for this
		// relationship. The first call for a relationship therefore maps SOURCE_ID and every later
		// call maps DESTINATION_ID. For example, with no aliases present, the alias gets
		// SOURCE_ID; called again on the same data object, it gets DESTINATION_ID.
		boolean second = false;
		for (java.util.Iterator<?> rows = dataObject.getRows("ColumnAliases"); rows.hasNext();)
		{
			second |= moduleRelationshipId.equals(((Row) rows.next()).get("REFERENCE_ENTITY_ID"));
		}
		Row alias = new Row("ColumnAliases");
		alias.set("TABLENAME", tableName);
		alias.set("COLUMNNAME", second ? "DESTINATION_ID" : "SOURCE_ID");
		alias.set("ALIASNAME", displayName);
		alias.set("API_NAME", apiPluralName);
		alias.set("FIELD_TYPE", "lookup");
		alias.set("IS_UDF", Boolean.FALSE);
		alias.set("CATEGORY_ID", categoryId);
		alias.set("REFERENCE_ENTITY_ID", moduleRelationshipId);
		dataObject.addRow(alias);
		Row mapping = new Row("EntityFieldMapping");
		mapping.set("ENTITY_ID", refEntityId);
		// The alias row is added before the mapping, and its COLUMNALIASESID is read from the row
		// as it stands after that add.
		mapping.set("FIELD_ID", alias.get("COLUMNALIASESID"));
		dataObject.addRow(mapping);
	}
}
