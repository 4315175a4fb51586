package com.calvodex.sdpod.v3api.bean;

/**
 * One field mapping of a data-sync rule: the (dotted) source field copied to the destination field.
 */
public class FieldMapping extends EntityBeanObject
{
	public String getSourceField()
	{
		return optString("source_field", null);
	}

	public String getDestinationField()
	{
		return optString("destination_field", null);
	}
}
