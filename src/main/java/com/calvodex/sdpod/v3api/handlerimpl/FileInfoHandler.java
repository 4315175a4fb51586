/*
 * Base for handlers of file and media records. The record's rows are built as usual, then passed
 * with the request's current bean to handleHTMLContent, which subclasses override to keep HTML
 * fields in step with the files.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

/**
 * The handler base of files and media kept for records.
 */
public class FileInfoHandler extends DefaultEntityHandler
{
	public FileInfoHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * The record's rows, once its files are kept in step (handleHTMLContent).
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.convertToDO(apiRequest);
		// Called with a null field diff, so overrides must accept null here; the default does
		// nothing.
		handleHTMLContent(apiRequest.inputData.getCurrentBeanObject(), dobj, apiRequest, null);
		return dobj;
	}

	/**
	 * The HTML fields of the record that refer to its files; the media handlers keep them in step.
	 */
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception
	{
	}
}
