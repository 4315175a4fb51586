/*
 * Typed accessors over a department record. Each fetch method returns its getter's value, or the
 * given alternative when that value is null. The site is read either as a bean of the referred
 * entity or as the id inside its reference object.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A department record: its site, and the records linked to it in other portals.
 */
public class DepartmentBean extends EntityBeanObject
{
	public Long fetchID(Long alternative)
	{
		Long id = getId();
		return id != null ? id : alternative;
	}

	public EntityBeanObject getSite()
	{
		return getEntityBeanObject("site");
	}

	public EntityBeanObject fetchSite(EntityBeanObject alternative)
	{
		EntityBeanObject site = getSite();
		return site != null ? site : alternative;
	}

	public Long getSiteID()
	{
		return getIDForRefEntity(opt("site"));
	}

	public Long fetchSiteID(Long alternative)
	{
		Long id = getSiteID();
		return id != null ? id : alternative;
	}

	/**
	 * The ids of the records linked to this department in another portal, by name.
	 */
	public void setLinkedInstanceData(HashMap<String, Long> linkedInstanceData)
	{
		// A null map stores JSON null, so the key stays present but reads as null instead of being
		// removed.
		put("linked_instance_data", linkedInstanceData == null ? JSONObject.NULL : (Object) new JSONObject(linkedInstanceData));
	}
}
