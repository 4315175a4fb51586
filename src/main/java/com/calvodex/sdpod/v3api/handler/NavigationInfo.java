/*
 * Describes the parent side of a nested request, and links through grandParentInfo to form a chain
 * for deeper paths. Everything except the parent record is fixed at construction. The record
 * itself is loaded on first request from the parent entity's handler and kept in parentBean, or is
 * set directly by callers that already hold it.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Where a child request sits: the parent entity and id, the parent's field that holds the child
 * (the path token after the parent id) and the grandparent, if any.
 */
public class NavigationInfo
{
	private final Entity parentEntity;
	private final Long parentId;
	private final Field refField;
	private final NavigationInfo grandParentInfo;
	private EntityBeanObject parentBean;

	public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo grandParentInfo)
	{
		this.parentEntity = parentEntity;
		this.parentId = parentId;
		this.refField = refField;
		this.grandParentInfo = grandParentInfo;
	}

	public Entity getParentEntity()
	{
		return parentEntity;
	}

	public Long getParentId()
	{
		return parentId;
	}

	public Field getRefField()
	{
		return refField;
	}

	public NavigationInfo getGrandParentInfo()
	{
		return grandParentInfo;
	}

	/**
	 * The parent record, read through the parent entity's handler on first use (null without a
	 * parent id or when the parent does not exist).
	 */
	public EntityBeanObject getParentBean()
	{
		if (parentBean == null && parentEntity != null && parentId != null)
		{
			try
			{
				// A failed read is swallowed and the bean stays null, and so does a null result,
				// so every later call tries the read again.
				parentBean = ((EntityHandler) parentEntity.getHandlerInstance()).get(parentId);
			}
			catch (Exception e)
			{
				parentBean = null;
			}
		}
		return parentBean;
	}

	public void setParentBean(EntityBeanObject parentBean)
	{
		this.parentBean = parentBean;
	}

	/**
	 * A copy of this navigation (the grandparent chain shared): a sub-request's navigation is
	 * built on a copy rather than on the request's own.
	 */
	@Override
	public Object clone()
	{
		NavigationInfo copy = new NavigationInfo(parentEntity, parentId, refField, grandParentInfo);
		// The copy shares the parent record already loaded instead of reading it again.
		copy.parentBean = parentBean;
		return copy;
	}
}
