/*
 * Typed accessors for a product record. Each fetch method returns its getter's value, or the given
 * alternative when that value is null.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A product record (the model of an asset).
 */
public class ProductBean extends EntityBeanObject
{
	public Long fetchID(Long alternative)
	{
		Long id = getId();
		return id != null ? id : alternative;
	}

	public String getName()
	{
		return optString("name", null);
	}

	public String fetchName(String alternative)
	{
		String name = getName();
		return name != null ? name : alternative;
	}

	/**
	 * The product type (asset module) of the product.
	 */
	public Long getProductTypeID()
	{
		// Null when product_type is absent, not an object, or has no id.
		return getIDForRefEntity(opt("product_type"));
	}

	public Long fetchProductTypeID(Long alternative)
	{
		Long id = getProductTypeID();
		return id != null ? id : alternative;
	}
}
