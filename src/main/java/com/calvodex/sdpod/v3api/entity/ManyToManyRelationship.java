/*
 * Holds the mapping entity of a many-to-many relationship and the two entities it links;
 * Entity.getHandlerInstance builds one for a relationship's handler.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * A many-to-many relationship between two entities, kept in the table of its mapping entity.
 */
public class ManyToManyRelationship
{
	private final String name;
	private final Entity mappingEntity;
	/**
	 * From and to may be null when their names in the metadata resolve to no entity.
	 */
	private final Entity fromEntity;
	private final Entity toEntity;

	public ManyToManyRelationship(String name, Entity mappingEntity, Entity fromEntity, Entity toEntity)
	{
		this.name = name;
		this.mappingEntity = mappingEntity;
		this.fromEntity = fromEntity;
		this.toEntity = toEntity;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The mapping table.
	 */
	public String getTableName()
	{
		return mappingEntity.getTableName();
	}

	public Entity getMappingEntity()
	{
		return mappingEntity;
	}

	public Entity getFromEntity()
	{
		return fromEntity;
	}

	public Entity getToEntity()
	{
		return toEntity;
	}
}
