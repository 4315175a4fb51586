/*
 * Reads the two directional names of an association type, each null when missing.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A relationship type between configuration items, read both ways (e.g. "Depends on" and its
 * inverse "Used by").
 */
public class AssociationTypeBean extends EntityBeanObject
{
	public String getName()
	{
		return optString("name", null);
	}

	public String getInverseName()
	{
		return optString("inverse_name", null);
	}
}
