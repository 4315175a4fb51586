/*
 * Reads and sets a booked-asset record. References come back either as ids through
 * getIDForRefEntity or as typed beans through BookingItemBean.typed, which copies a plain JSON
 * object into a new bean.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * An asset booked for an item of a booking, and whether it has been loaned.
 */
public class BookedAssetBean extends EntityBeanObject
{
	public Long getAssetBookingId()
	{
		return getIDForRefEntity(opt("asset_booking"));
	}

	public AssetBookingBean getAssetBooking()
	{
		return BookingItemBean.typed(opt("asset_booking"), AssetBookingBean.class);
	}

	public void setAssetBooking(AssetBookingBean booking)
	{
		// A null booking is stored as JSONObject.NULL, so the key stays with an explicit null;
		// setAsset does the same.
		put("asset_booking", booking == null ? JSONObject.NULL : booking);
	}

	public BookingItemBean getBookingItem()
	{
		return BookingItemBean.typed(opt("booking_item"), BookingItemBean.class);
	}

	public Long getBookingItemId()
	{
		return getIDForRefEntity(opt("booking_item"));
	}

	public Long getAssetId()
	{
		return getIDForRefEntity(opt("asset"));
	}

	public void setAsset(AssetBean asset)
	{
		put("asset", asset == null ? JSONObject.NULL : asset);
	}

	public boolean isLoaned()
	{
		// A missing flag reads as not loaned.
		return optBoolean("is_loaned", false);
	}
}
