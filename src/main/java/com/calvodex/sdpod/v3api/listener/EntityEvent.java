/*
 * Carries one record change to listeners. The event type is derived from the request's operation
 * when the event is built and can be reset later, for instance to MARKED_AS_DELETED. The entity
 * and navigation info are read through the request, and the delete outcome is a separate flag that
 * callers set.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A change of one record as the listeners see it: the request, the record before (read-only) and
 * after, the changed fields and the messages of the record.
 */
public class EntityEvent
{
	public APIRequest request;
	public EntityBeanObject old_ro_beanobj;
	public EntityBeanObject new_beanobj;
	/**
	 * Starts empty and keeps insertion order, so changed fields are listed in the order they were
	 * added.
	 */
	public Map<String, FieldDiff> differingValues = new LinkedHashMap<>();
	private final EntityMessages entityMessages;
	private EventType type;
	private boolean deleteSuccess;

	public EntityEvent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, EntityMessages messages)
	{
		this.request = request;
		this.old_ro_beanobj = oldBean;
		this.new_beanobj = newBean;
		this.entityMessages = messages;
		// ADD and DELETE map to their own types and any other operation maps to UPDATE; a missing
		// request or operation leaves the type null.
		this.type = typeOf(request != null ? request.operation : null);
	}

	private static EventType typeOf(EntityOperation op)
	{
		if (op == null)
		{
			return null;
		}
		switch (op)
		{
			case ADD:
				return EventType.ADD;
			case DELETE:
				return EventType.DELETE;
			default:
				return EventType.UPDATE;
		}
	}

	public EventType getType()
	{
		return type;
	}

	public void setType(EventType type)
	{
		this.type = type;
	}

	public Entity getEntity()
	{
		return request != null ? request.entity : null;
	}

	public NavigationInfo getNavigationInfo()
	{
		return request != null ? request.navigationInfo : null;
	}

	public EntityMessages getEntityMessages()
	{
		return entityMessages;
	}

	/**
	 * True only after setType has set MARKED_AS_DELETED, since the constructor never derives that
	 * type.
	 */
	public boolean isMarkedAsDeleted()
	{
		return type == EventType.MARKED_AS_DELETED;
	}

	public boolean isDeleteSuccess()
	{
		return deleteSuccess;
	}

	public void setDeleteSuccess(boolean deleteSuccess)
	{
		this.deleteSuccess = deleteSuccess;
	}
}
