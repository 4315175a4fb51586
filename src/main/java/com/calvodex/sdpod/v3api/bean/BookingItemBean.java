/*
 * Reads a booking item. Its references come back as typed beans through typed, which
 * BookedAssetBean also uses, or as ids. The counts read 0 when missing, and the status is a nested
 * object read for its name and internal name.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One item of an asset booking: a number of assets of a product type (optionally matching a
 * criteria), the assets booked for it and how many of them are loaned.
 */
public class BookingItemBean extends EntityBeanObject
{
	/**
	 * The value as a bean of the given class (a JSON object is copied into a new one), or null.
	 */
	static <T extends EntityBeanObject> T typed(Object value, Class<T> type)
	{
		// A value already of the type is returned as is, so changes through it reach this record.
		if (type.isInstance(value))
		{
			return type.cast(value);
		}
		// Ids, strings, null and JSONObject.NULL are not JSON objects, so they give null.
		if (!(value instanceof JSONObject))
		{
			return null;
		}
		try
		{
			// The class needs an accessible no-argument constructor; a reflection failure is
			// rethrown unchecked. The new bean is a copy, so edits to it don't reach this record.
			T bean = type.getDeclaredConstructor().newInstance();
			bean.merge((JSONObject) value);
			return bean;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public Long getBookingID()
	{
		return getIDForRefEntity(opt("booking"));
	}

	public AssetBookingBean getBooking()
	{
		return typed(opt("booking"), AssetBookingBean.class);
	}

	public AssetModuleBean getProductType()
	{
		return typed(opt("product_type"), AssetModuleBean.class);
	}

	public Long getProductTypeId()
	{
		return getIDForRefEntity(opt("product_type"));
	}

	public JSONObject getCriteria()
	{
		return optJSONObject("criteria");
	}

	public int getCount()
	{
		// optInt gives 0 when the count is missing or not a number.
		return optInt("count");
	}

	public void setCount(int count)
	{
		put("count", count);
	}

	public int getLoanedCount()
	{
		return optInt("loaned_count");
	}

	public JSONArray getAssets()
	{
		// Null when booked_assets is missing.
		return optJSONArray("booked_assets");
	}

	public void setBookedAssets(JSONArray bookedAssets)
	{
		put("booked_assets", bookedAssets);
	}

	public String getStatusName()
	{
		JSONObject status = optJSONObject("status");
		return status != null ? status.optString("name", null) : null;
	}

	public String getInternalStatusName()
	{
		JSONObject status = optJSONObject("status");
		return status != null ? status.optString("internal_name", null) : null;
	}
}
