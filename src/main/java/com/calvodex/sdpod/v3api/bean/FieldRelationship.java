/*
 * Reads and writes a relationship spec whose references are stored as objects; their ids are read
 * back through getIDForRefEntity, which returns null for a missing or id-less reference.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A relationship that a data-sync rule makes for each synced record: the record's reference
 * field (source_field) names the record to relate to, through a module relationship
 * (relationship) or a relationship type (relationship_type) to records of destination_module;
 * is_inverse when the synced record is the destination end.
 */
public class FieldRelationship extends EntityBeanObject
{
	public String getSourceField()
	{
		return optString("source_field", null);
	}

	public Long getRelationshipID()
	{
		return getIDForRefEntity(opt("relationship"));
	}

	public Long getRelationshipTypeID()
	{
		return getIDForRefEntity(opt("relationship_type"));
	}

	public void setRelationshipType(Long relationshipTypeId)
	{
		// A null id stores JSON null; otherwise the reference is written as {"id": n}, the form
		// the id getters read.
		put("relationship_type", relationshipTypeId == null ? JSONObject.NULL : new JSONObject().put("id", relationshipTypeId));
	}

	public Long getDestinationModuleID()
	{
		return getIDForRefEntity(opt("destination_module"));
	}

	/** The destination module of the relationship as the mapping gives it. */
	public Long getFieldMappingDestinationModuleID()
	{
		return getDestinationModuleID();
	}

	public void setDestinationModule(Long moduleId)
	{
		// A null id is not turned into JSON null here. The stored object gets no id key, and
		// getDestinationModuleID then returns null.
		put("destination_module", new JSONObject().put("id", moduleId));
	}

	public Boolean getIsInverse()
	{
		// Gives null both when the key is missing and when it holds JSON null. Any other value
		// goes through optBoolean, so a value that is neither true nor "true" gives false.
		return isNull("is_inverse") ? null : optBoolean("is_inverse");
	}

	public void setIsInverse(boolean inverse)
	{
		put("is_inverse", inverse);
	}
}
