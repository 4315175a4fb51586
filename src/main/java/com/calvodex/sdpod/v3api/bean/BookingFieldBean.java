/*
 * Reads a booking field record and sets its product type and display name; product_type is read
 * back as an id.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A field of a product type that bookings may ask for (by field name, within its group).
 */
public class BookingFieldBean extends EntityBeanObject
{
	public String getFieldName()
	{
		return optString("field_name", null);
	}

	public String getGroupName()
	{
		return optString("group_name", null);
	}

	public Long getProductTypeId()
	{
		return getIDForRefEntity(opt("product_type"));
	}

	public void setProductType(AssetModuleBean productType)
	{
		// A null product type removes the key, and getProductTypeId then has no reference to read.
		put("product_type", productType);
	}

	public void setDisplayName(String displayName)
	{
		put("display_name", displayName);
	}
}
