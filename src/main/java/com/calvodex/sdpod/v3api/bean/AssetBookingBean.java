/*
 * Wraps an asset booking's JSON and reads or writes its keys. Nested references such as booked_by,
 * department, site and status are read as objects that hold an id. Times are kept as objects whose
 * value holds the number and whose display_value holds the text. setDepartmentAndSite and
 * getUserName both start from the booked_by id and call the user utilities, so booked_by must be
 * set before either is used.
 */
package com.calvodex.sdpod.v3api.bean;

import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBookingBean extends EntityBeanObject{

	private static final Logger LOGGER = Logger.getLogger(AssetBookingBean.class.getName());

	/**
	 * Returns null for a missing reference; otherwise the reference must be a JSONObject, and its
	 * id is read with optLong, which gives 0 when id is absent or not numeric.
	 */
	public Long getIDForRefEntity(Object bean)
	{
		if(bean==null)
		{	
			return null;
		}
		return ((JSONObject)bean).optLong("id");
	}
	
	public Long getUserID()
	{
		return getIDForRefEntity(getBookingUser());
	}
	
	public Long getDeptID()
	{
		return getIDForRefEntity(optJSONObject("department"));
	}
	
	public JSONObject getBookingUser() {
		return optJSONObject("booked_by");
	}

	/**
	 * Looks up the booking user's site and department and replaces both keys. An id of null, 0 or
	 * -1 counts as none, so that key is put as null. If a lookup throws, the error is logged and
	 * the keys still get whatever was built before the throw, for example site alone if the
	 * department lookup failed.
	 */
	public void setDepartmentAndSite()
	{
		EntityBeanObject siteJSON = null, deptJSON = null;
		try {
			Long siteId = UserAdminUtil.getInstance().getUserSite(getUserID());
			Long deptId = UserAdminUtil.getInstance().getUserDepartment(getUserID());
			if (siteId != null && siteId != 0 && siteId != -1) {
				EntityBeanObject siteData = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
				siteData.put("id", siteId);
				siteJSON = siteData;
			}
			if (deptId != null && deptId != 0 && deptId != -1) {
				EntityBeanObject deptData = EntityBeanObject.getNewBeanObject(Entity.getByName("department"));
				deptData.put("id", deptId);
				deptJSON = deptData;
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while setting booking user's department and site: ", e);
		}
		put("site", siteJSON);
		put("department", deptJSON);
	}

	/**
	 * Needs start_time to be present as an object; a missing value inside it gives 0.
	 */
	public Long getStartTime() {
		return optJSONObject("start_time").optLong("value");
	}
	
	public Long getEndTime() {
		return optJSONObject("end_time").optLong("value");
	}

	public Long getCreatedTime() {
		return optJSONObject("created_on").optLong("value");
	}

	public void setDisplayId(Long display_id) {
		put("display_id", display_id);

	}

	public Long getDisplayId() {
		return optLong("display_id");
	}

	public String getStartTimeDisplay() {
		return optJSONObject("start_time").optString("display_value");
	}

	public String getEndTimeDisplay() {
		return optJSONObject("end_time").optString("display_value");
	}

	public JSONArray getBookedAssets() {
		return optJSONArray("booked_assets");
	}

	public JSONArray getBookingItems() {
		return optJSONArray("booking_items");
	}

	public Long getSiteID() {
		JSONObject siteJSON = optJSONObject("site");
		return getIDForRefEntity(siteJSON);
	}

	/**
	 * Null when status is absent or has no name key.
	 */
	public String getStatusName() {

		String statusname = null;
		JSONObject status = optJSONObject("status");

		if (status != null && status != JSONObject.NULL && status.has("name")) {
			statusname = status.optString("name");
		}

		return statusname;

	}
	
	public String getInternalStatusName() {
		String statusname = null;
		JSONObject status = optJSONObject("status");

		if (status != null && status != JSONObject.NULL && status.has("internal_name")) {
			statusname = status.optString("internal_name");
		}
		return statusname;
	}

	/**
	 * Gives an empty string rather than null when the lookup throws, and the log records only the
	 * user id.
	 */
	public String getUserName()
	{
		String name = "";
		Long userID = getUserID();
		try{
			name = UserAPIUtil.getInstance().getUserPartialData(userID,"user").optString("name");
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while getting booking user details: {0}",userID);
		}
		
		return name;
	}

	public String getComments() {
		return optString("comments");
	}

	/**
	 * Replaces the whole start_time object with one holding only value, so any display_value read
	 * by getStartTimeDisplay is gone until the object is rebuilt.
	 */
	public void setStartTime(Long startTime) {
		JSONObject startTimeJSON = new JSONObject();
		startTimeJSON.put("value", startTime);
		put("start_time", startTimeJSON);
	}

	public void setEndTime(Long endTime) {
		JSONObject endTimeJSON = new JSONObject();
		endTimeJSON.put("value", endTime);
		put("end_time", endTimeJSON);
	}

	public void setComments(String comments) {
		put("comments", comments);
	}
	
	public void setBookingItems(JSONArray newAssets)
	{
		put("booking_items", newAssets);
	}
	
	public void setDisplayName(JSONArray display) {
		put("product_types", display);
	}

	public Long getStatusId() {
		
		Long statusId = null;
		JSONObject status = optJSONObject("status");

		if (status != null && status != JSONObject.NULL && status.has("id")) {
			statusId = status.optLong("id");
		}
		
		return statusId;

	}
	
	public void setStatus(EntityBeanObject status) {
		put("status", status);
	}


	
}
