package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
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
		return CoreDB.value("SELECT " + (inverse ? "INVERSE_TYPE_NAME" : "TYPE_NAME") + " FROM AssociationType WHERE ASSOCIATION_TYPEID = ?", associationTypeId);
	}

	/**
	 * The relationships that the module takes part in, at either end.
	 */
	public List<Long> getModRelIdForModule(Long moduleId)
	{
		return CoreDB.column("SELECT ENTITY_ID FROM ModuleRelationship WHERE SOURCE_MODULEID = ? OR DESTINATION_MODULEID = ? ORDER BY ENTITY_ID", moduleId, moduleId);
	}

	public boolean isSelfAssociation(ModuleRelationship relationship)
	{
		return relationship.getSourceModuleID() != null && relationship.getSourceModuleID().equals(relationship.getDestinationModuleID());
	}

	/**
	 * The relationship of that id: its modules, how each end is labelled (the module's display
	 * name unless the relationship names it otherwise) and its relationship type; null when there
	 * is none.
	 */
	public ModuleRelationship getModuleRelationshipBean(Long moduleRelationshipId)
	{
		List<Object[]> rows = CoreDB.rows("SELECT mr.SOURCE_MODULEID, mr.DESTINATION_MODULEID, mr.SOURCE_DISPLAY_NAME, mr.DESTINATION_DISPLAY_NAME, mr.ASSOCIATION_TYPEID, t.TYPE_NAME, t.INVERSE_TYPE_NAME"
			+ " FROM ModuleRelationship mr LEFT JOIN AssociationType t ON t.ASSOCIATION_TYPEID = mr.ASSOCIATION_TYPEID WHERE mr.ENTITY_ID = ?", moduleRelationshipId);
		if (rows.isEmpty())
		{
			return null;
		}
		Object[] row = rows.get(0);
		ModuleRelationship bean = new ModuleRelationship();
		bean.setId(moduleRelationshipId);
		SDModuleDetail source = CustomModuleUtil.getModuleDetails(((Number) row[0]).longValue());
		SDModuleDetail destination = CustomModuleUtil.getModuleDetails(((Number) row[1]).longValue());
		bean.put(ModuleRelationship.ModuleRelationshipField.SOURCE_MODULE.getName(), moduleJSON(((Number) row[0]).longValue(), source));
		bean.put(ModuleRelationship.ModuleRelationshipField.DESTINATION_MODULE.getName(), moduleJSON(((Number) row[1]).longValue(), destination));
		bean.setSourceDisplayName(row[2] != null ? (String) row[2] : source != null ? source.getDisplaySingularName() : null);
		bean.setDestinationDisplayName(row[3] != null ? (String) row[3] : destination != null ? destination.getDisplaySingularName() : null);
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
}
