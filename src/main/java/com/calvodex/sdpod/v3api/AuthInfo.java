/*
 * Gathers the inputs of one authorisation check in a single object; its fields are public and
 * filled as needed, with only fromLinks behind accessors.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What an authorisation check is asked about: the operation (and the name of a convenience
 * operation), the record before the change, the parent the request came through, the field that
 * refers to this entity (for allowed values), and whether it is for a list or for links.
 */
public class AuthInfo
{
	public String operationName;
	public EntityOperation originalEntityOperation;
	public EntityBeanObject oldBean;
	public NavigationInfo parentInfo;
	public Field referringField;
	public boolean isGetList;
	public boolean childOperation;
	public EntityOperation parentOpertionToCheck;
	private boolean fromLinks;

	/**
	 * Leaves every field null or false; callers set the public fields they need.
	 */
	public AuthInfo()
	{
	}

	/**
	 * Fills the operation, operation name, old record and parent; referringField and the flags
	 * stay unset.
	 */
	public AuthInfo(EntityOperation operation, String operationName, EntityBeanObject oldBean, NavigationInfo parentInfo)
	{
		this.originalEntityOperation = operation;
		this.operationName = operationName;
		this.oldBean = oldBean;
		this.parentInfo = parentInfo;
	}

	public boolean isFromLinks()
	{
		return fromLinks;
	}

	public void setFromLinks(boolean fromLinks)
	{
		this.fromLinks = fromLinks;
	}
}
