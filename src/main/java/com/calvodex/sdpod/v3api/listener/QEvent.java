/*
 * An unchanging snapshot of one record change: the operation, the entity, the record after and
 * before the change, and the navigation it came through. All fields are final and only read back
 * through getters.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * A record change kept on the request (APIRequest.qEvents) after it reached the database, for work
 * that runs once the whole request is done (history of sub-records, for example).
 */
public class QEvent
{
	private final EntityOperation operation;
	private final Entity entity;
	private final EntityBeanObject bean;
	private final EntityBeanObject oldBean;
	private final NavigationInfo navInfo;

	/**
	 * Values are stored exactly as given, with no checks, so any getter returns null when null was
	 * passed in.
	 */
	public QEvent(EntityOperation operation, Entity entity, EntityBeanObject bean, EntityBeanObject oldBean, NavigationInfo navInfo)
	{
		this.operation = operation;
		this.entity = entity;
		this.bean = bean;
		this.oldBean = oldBean;
		this.navInfo = navInfo;
	}

	public EntityOperation getOperation()
	{
		return operation;
	}

	public Entity getEntity()
	{
		return entity;
	}

	public EntityBeanObject getBean()
	{
		return bean;
	}

	public EntityBeanObject getOldBean()
	{
		return oldBean;
	}

	public NavigationInfo getNavInfo()
	{
		return navInfo;
	}
}
