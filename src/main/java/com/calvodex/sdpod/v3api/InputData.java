/*
 * Turns the several forms a request body arrives in into one model: the raw input_data JSON, an
 * array of record beans built from it, the ids, and a ListInfo parsed from list_info. Each
 * constructor fills these fields for one kind of request. A cursor over the beans (current) lets
 * the bulk pipeline step through the records, with getCurrentBeanObject and getCurrentEntityID
 * reading the same index. Params, files and the context parameter are side inputs set after
 * construction.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The input of a request: input_data (the record, or the records of a bulk request, given either
 * bare or under the entity's name, and list_info), the ids of a bulk request, the request
 * parameters, the uploaded files and the context parameter.
 */
public class InputData
{
	private final Entity entity;
	private Long entityId;
	private Long[] entityIds;
	private JSONObject inputJSON;
	private JSONObject listInfoJSON;
	private EntityBeanObject[] beans;
	/**
	 * Index into beans and entityIds, shared by the current-record methods; it starts at 0 and is
	 * reset to 0 whenever the bean array is replaced.
	 */
	private int current;
	public ListInfo listInfoObj;
	private Map params = new HashMap();
	private List fileList = new ArrayList();
	private String contextParam;

	public InputData(Entity entity)
	{
		this(entity, (JSONObject) null);
	}

	/**
	 * For a get or list: listInfo is the list_info object (or input_data holding one).
	 */
	public InputData(Entity entity, JSONObject listInfo)
	{
		this.entity = entity;
		JSONObject li = listInfo;
		if (listInfo != null && listInfo.optJSONObject("list_info") != null)
		{
			li = listInfo.getJSONObject("list_info");
		}
		// no input_data (none, or empty) leaves the input null
		if (listInfo != null && !listInfo.isEmpty())
		{
			// Only the list_info part is kept as the input; other keys of a wrapping input_data
			// are dropped.
			inputJSON = new JSONObject().put("list_info", li);
		}
		this.listInfoJSON = li;
		// A null li still gives a ListInfo with the defaults, so listInfoObj is never null after
		// this constructor.
		this.listInfoObj = new ListInfo(entity, li);
	}

	public InputData(JSONObject input, Entity entity, Long entityId)
	{
		this.entity = entity;
		this.entityId = entityId;
		this.inputJSON = input != null ? input : new JSONObject();
		JSONObject li = inputJSON.optJSONObject("list_info");
		this.listInfoObj = new ListInfo(entity, li);
		JSONObject record = inputJSON;
		// A record may be given bare or under the entity's name; when it is wrapped, only the
		// inner object becomes the bean.
		if (entity != null && inputJSON.optJSONObject(entity.getName()) != null)
		{
			record = inputJSON.getJSONObject(entity.getName());
		}
		if (input != null && entity != null)
		{
			beans = new EntityBeanObject[]{EntityBeanObject.getNewBeanObject(entity, record)};
			if (entityId != null)
			{
				beans[0].setId(entityId);
			}
		}
	}

	/**
	 * A bulk request: one record per id (ids may be null for a bulk add).
	 */
	public InputData(JSONArray input, Entity entity, Long[] ids, boolean isImport)
	{
		this.entity = entity;
		this.entityIds = ids;
		this.inputJSON = new JSONObject();
		this.listInfoObj = new ListInfo(entity, null);
		if (input != null)
		{
			// The array is kept under the entity's plural name, and ids pair with records by
			// position: ids [5, 7] with three records leave the third record without an id.
			inputJSON.put(entity.getPluralName(), input);
			beans = new EntityBeanObject[input.length()];
			for (int i = 0; i < input.length(); i++)
			{
				beans[i] = EntityBeanObject.getNewBeanObject(entity, input.getJSONObject(i));
				if (ids != null && i < ids.length)
				{
					beans[i].setId(ids[i]);
				}
			}
		}
		if (isImport)
		{
			contextParam = "import";
		}
	}

	public Entity getEntity()
	{
		return entity;
	}

	public Long getEntityId()
	{
		return entityId;
	}

	public void setEntityId(Long entityId)
	{
		this.entityId = entityId;
		// Only a single-record input has its bean updated; for a bulk input the beans keep their
		// own ids.
		if (beans != null && beans.length == 1 && entityId != null)
		{
			beans[0].setId(entityId);
		}
	}

	public Long[] getEntityIDs()
	{
		// A single id is offered as a one-element array, so callers can treat single and bulk
		// requests alike.
		if (entityIds == null && entityId != null)
		{
			return new Long[]{entityId};
		}
		return entityIds;
	}

	public void setEntityIDs(Long[] ids)
	{
		this.entityIds = ids;
	}

	public JSONObject getInputJSON()
	{
		return inputJSON;
	}

	public JSONObject getListInfoJSON()
	{
		// With no input, the list_info handed to the constructor is returned; otherwise it is read
		// back from the input JSON.
		return inputJSON == null ? listInfoJSON : inputJSON.optJSONObject("list_info");
	}

	public ListInfo getListInfo()
	{
		return listInfoObj;
	}

	public void setListInfo(ListInfo listInfo)
	{
		this.listInfoObj = listInfo;
	}

	/**
	 * The record given; with no input_data an empty record of the entity (its fields all unset), while
	 * getInputJSON stays null.
	 */
	public EntityBeanObject getBeanObjectInInput()
	{
		if (beans == null || beans.length == 0)
		{
			// The empty bean is built anew on each call and not stored, so changes made to it are
			// not kept.
			return entity == null ? null : EntityBeanObject.getNewBeanObject(entity);
		}
		return beans[0];
	}

	public EntityBeanObject[] getBeanObjectArrayInInput()
	{
		return beans;
	}

	/**
	 * The record being served now (for a bulk request, the one the pipeline is at).
	 */
	public EntityBeanObject getCurrentBeanObject()
	{
		return beans == null || current >= beans.length ? null : beans[current];
	}

	public void setCurrentIndex(int index)
	{
		this.current = index;
	}

	public void setCurrentBeanObject(EntityBeanObject bean)
	{
		// Past the end, or with no beans, the whole array is replaced by this one bean and the
		// index goes back to 0.
		if (beans == null || current >= beans.length)
		{
			beans = new EntityBeanObject[]{bean};
			current = 0;
		}
		else
		{
			beans[current] = bean;
		}
	}

	public void setEntityBeanObject(EntityBeanObject bean)
	{
		beans = new EntityBeanObject[]{bean};
		current = 0;
	}

	public void setEntityBeanObjects(EntityBeanObject[] beans)
	{
		this.beans = beans;
		current = 0;
	}

	/**
	 * The id of the record being served now (for a bulk request, the one the pipeline is at).
	 */
	public Long getCurrentEntityID()
	{
		// Order of preference is the id at the current index, then the current bean's id, then
		// entityId; with ids [5, 7] and current 1 the result is 7.
		Long[] ids = getEntityIDs();
		if (ids != null && current < ids.length)
		{
			return ids[current];
		}
		EntityBeanObject bean = getCurrentBeanObject();
		return bean != null ? bean.getId() : entityId;
	}

	/**
	 * Whether list_info fields_required asks for the key (true when it names no fields).
	 */
	public boolean isKeyInInclude(String key)
	{
		// An absent fields_required, or no ListInfo at all, means every key is wanted; an empty
		// fields_required array matches no key.
		return listInfoObj == null || listInfoObj.getRequiredFields() == null || listInfoObj.getRequiredFields().contains(key);
	}

	public Map getParams()
	{
		return params;
	}

	public void setParams(Map params)
	{
		this.params = params != null ? params : new HashMap();
	}

	public List getFileList()
	{
		return fileList;
	}

	public void setFileList(List fileList)
	{
		this.fileList = fileList != null ? fileList : new ArrayList();
	}

	public String getContextParam()
	{
		return contextParam;
	}

	public void setContextParam(String contextParam)
	{
		this.contextParam = contextParam;
	}
}
