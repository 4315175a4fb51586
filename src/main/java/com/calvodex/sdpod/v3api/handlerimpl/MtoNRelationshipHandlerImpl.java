/*
 * Handles a many-to-many relationship by handing its mapping entity to the default entity
 * handling, so mapping rows are read and written like ordinary records. The relationship is kept
 * for subclasses, and the criteria hook passes the base criteria through unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

import java.util.ArrayList;

/**
 * The handler of a many-to-many relationship: the rows of its mapping table.
 */
public class MtoNRelationshipHandlerImpl extends DefaultEntityHandler
{
	/**
	 * The relationship this handler serves; the superclass receives only its mapping entity.
	 */
	protected ManyToManyRelationship relationship;

	public MtoNRelationshipHandlerImpl(ManyToManyRelationship relationship)
	{
		super(relationship.getMappingEntity());
		this.relationship = relationship;
	}

	/**
	 * The mapping rows of the request's record.
	 */
	public DataObject getRelationshipDO(APIRequest apiRequest) throws Exception
	{
		// Reuses the inherited conversion of the request, so a subclass that overrides convertToDO
		// changes this result too.
		return convertToDO(apiRequest);
	}

	/**
	 * The criteria on the records the relationship may map to; as given by default.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		return baseCrit;
	}
}
