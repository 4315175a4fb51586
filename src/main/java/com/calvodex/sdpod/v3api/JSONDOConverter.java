/*
 * Static helpers that build a throwaway DefaultEntityHandler for the entity and delegate to it:
 * one call turns a request's record into rows, the other reads a record back from rows.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * The generic conversion between a record and the rows of its entity's table, for the handlers
 * that build their rows themselves and want the plain form of the rest.
 */
public class JSONDOConverter
{
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private JSONDOConverter()
	{
	}

	/**
	 * The new row of the request's record.
	 */
	public static DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		return new DefaultEntityHandler(apiRequest.entity).buildDataObject(apiRequest);
	}

	/**
	 * The record of the entity's row in the DataObject.
	 */
	public static EntityBeanObject convertToJSON(DataObject dataObject, Entity entity, APIRequest apiRequest) throws Exception
	{
		return new DefaultEntityHandler(entity).readBean(apiRequest, dataObject);
	}
}
