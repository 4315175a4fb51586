/*
 * Accumulates everything one API call answers with and renders it as a JSON body. Handlers set the
 * data in one of several shapes (one object, an array of objects, a JSON array or a record bean),
 * add per-record EntityMessages and attach optional parts. getResultJSON then writes the data
 * under the response name, response_status built from the messages, and each optional part under
 * its own key. isFailed and getFinalStatus read the same message list that putResponseStatus
 * renders, so the status code and the body come from one source.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of one API call on an entity, a relationship or a convenience operation: its data
 * under the response name, the messages of each record, and the optional links, meta info,
 * permissions and allowed values.
 */
public class EntityOrRelationshipResponse
{
	protected final String name;
	/**
	 * Protected so that subclasses, and APIResult in the same package, read it; it decides whether
	 * response_status is an array or a single object.
	 */
	protected boolean isBulk;
	/**
	 * Only one shape is kept; each setData overload replaces whatever was stored before.
	 */
	private Object data;
	private final List<EntityMessages> messages = new ArrayList<>();
	/**
	 * LinkedHashMap keeps keys in the order they were added, which is the order they appear under
	 * allowed_values.
	 */
	private final Map<String, Object> allowedValues = new LinkedHashMap<>();
	private final Map<String, ListInfo> allowedValuesListInfo = new LinkedHashMap<>();
	private JSONArray links;
	private Object metaInfo;
	private Object permissions;
	private String eTag;
	private String recordName;

	public EntityOrRelationshipResponse(String name)
	{
		this(name, false);
	}

	public EntityOrRelationshipResponse(String name, boolean isBulk)
	{
		this.name = name;
		this.isBulk = isBulk;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Marks the response of a request whose records or ids were given as an array (even of one):
	 * response_status then holds one entry per record, as the callers of such requests read it.
	 */
	public void setBulk(boolean isBulk)
	{
		this.isBulk = isBulk;
	}

	/**
	 * The name under which a single record is answered when the response was named for a list
	 * (a handler that answers a list request with one record).
	 */
	public void setRecordName(String recordName)
	{
		this.recordName = recordName;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(JSONObject data)
	{
		this.data = data;
	}

	public void setData(EntityBeanObject data)
	{
		this.data = data;
	}

	public void setData(JSONObject[] data)
	{
		this.data = data;
	}

	public void setData(JSONArray data)
	{
		this.data = data;
	}

	public List<EntityMessages> getMessages()
	{
		return messages;
	}

	public void addMessages(EntityMessages em)
	{
		// A null group is dropped rather than stored, so the list read by isFailed and
		// putResponseStatus holds no nulls.
		if (em != null)
		{
			messages.add(em);
		}
	}

	public void addMessages(List<EntityMessages> ems)
	{
		if (ems != null)
		{
			for (EntityMessages em : ems)
			{
				addMessages(em);
			}
		}
	}

	public Map<String, Object> getAllowedValues()
	{
		return allowedValues;
	}

	public void addAllowedValues(String key, Object values)
	{
		allowedValues.put(key, values);
	}

	public void addListInfoForAllowedValues(String key, ListInfo listInfo)
	{
		allowedValuesListInfo.put(key, listInfo);
	}

	public void setLinks(JSONArray links)
	{
		this.links = links;
	}

	public void setMetaInfo(Object metaInfo)
	{
		this.metaInfo = metaInfo;
	}

	public void setPermissions(Object permissions)
	{
		this.permissions = permissions;
	}

	public String getETag()
	{
		return eTag;
	}

	public void setETag(String eTag)
	{
		this.eTag = eTag;
	}

	/**
	 * True when any record of the response failed.
	 */
	public boolean isFailed()
	{
		for (EntityMessages em : messages)
		{
			if (em.isFailed())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * SUCCESS when no record failed, FAILED when every record failed, else WARNING (a bulk request
	 * that partly failed).
	 */
	public MessageType getFinalStatus()
	{
		int failed = 0;
		for (EntityMessages em : messages)
		{
			if (em.isFailed())
			{
				failed++;
			}
		}
		// With three groups of which one failed the result is WARNING, and with all three failed
		// it is FAILED; an empty list counts no failures and gives SUCCESS.
		if (failed == 0)
		{
			return MessageType.SUCCESS;
		}
		return failed == messages.size() ? MessageType.FAILED : MessageType.WARNING;
	}

	/**
	 * Takes the other response's messages and allowed values (and its data when this has none).
	 */
	public void merge(EntityOrRelationshipResponse other)
	{
		// Messages are appended after this response's own; an allowed-values key present in both
		// takes the other's value.
		addMessages(other.getMessages());
		allowedValues.putAll(other.allowedValues);
		if (data == null)
		{
			data = other.data;
		}
	}

	/**
	 * Removes the entity's internal fields from the data.
	 */
	public void removeInternalFields(Entity entity)
	{
		// Collects the JSONObjects of every data shape so that one loop can strip the fields. The
		// objects are edited in place, non-object array elements are skipped, and data held as an
		// EntityBeanObject is left as is.
		List<JSONObject> records = new ArrayList<>();
		if (data instanceof JSONObject)
		{
			records.add((JSONObject) data);
		}
		else if (data instanceof JSONObject[])
		{
			records.addAll(Arrays.asList((JSONObject[]) data));
		}
		else if (data instanceof JSONArray)
		{
			for (int i = 0; i < ((JSONArray) data).length(); i++)
			{
				if (((JSONArray) data).opt(i) instanceof JSONObject)
				{
					records.add(((JSONArray) data).getJSONObject(i));
				}
			}
		}
		for (JSONObject record : records)
		{
			for (Field f : entity.getFields())
			{
				if (f.isInternal())
				{
					record.remove(f.getName());
				}
			}
		}
	}

	public JSONObject getLinkAsObject(String rel, String href, String method)
	{
		// Writes rel under the name key, so a link given as {rel, href} comes out as {name, href};
		// method is left out when null.
		JSONObject link = new JSONObject().put("name", rel).put("href", href);
		if (method != null)
		{
			link.put("method", method);
		}
		return link;
	}

	/**
	 * The response body: the data under the response name, response_status (an object, or one entry
	 * per record for bulk responses), and the links, meta info, permissions and allowed values set.
	 */
	public JSONObject getResultJSON(EntityOperation operation)
	{
		JSONObject result = new JSONObject();
		// A JSONObject[] is wrapped in a JSONArray so it serialises as a list; other shapes are
		// put as they are.
		if (data instanceof JSONObject[])
		{
			result.put(name, new JSONArray(data));
		}
		else if (data != null)
		{
			// recordName replaces the key only for a single JSONObject; arrays keep the response
			// name.
			result.put(recordName != null && data instanceof JSONObject ? recordName : name, data);
		}
		putResponseStatus(result);
		if (links != null)
		{
			JSONArray out = new JSONArray();
			for (int i = 0; i < links.length(); i++)
			{
				// Entries with a rel key are rebuilt through getLinkAsObject, and a missing href
				// ends up absent; any other entry, object or not, is copied unchanged.
				JSONObject l = links.optJSONObject(i);
				out.put(l != null && l.has("rel") ? getLinkAsObject(l.getString("rel"), l.optString("href", null), l.optString("method", null)) : links.get(i));
			}
			result.put("_links", out);
		}
		if (metaInfo != null)
		{
			result.put("meta_info", metaInfo);
		}
		if (permissions != null)
		{
			result.put("permissions", permissions);
		}
		if (!allowedValues.isEmpty())
		{
			JSONObject av = new JSONObject();
			for (Map.Entry<String, Object> e : allowedValues.entrySet())
			{
				av.put(e.getKey(), e.getValue());
			}
			result.put("allowed_values", av);
		}
		// This list_info maps each allowed-values key to its paging; subclasses that put their own
		// list_info replace it.
		if (!allowedValuesListInfo.isEmpty())
		{
			JSONObject li = new JSONObject();
			for (Map.Entry<String, ListInfo> e : allowedValuesListInfo.entrySet())
			{
				li.put(e.getKey(), e.getValue().getListInfo());
			}
			result.put("list_info", li);
		}
		return result;
	}

	protected void putResponseStatus(JSONObject result)
	{
		// Bulk: one entry per message group, in order, each built with getMessagesJSON(null,
		// true). With no groups, a single entry from an empty EntityMessages is added so the array
		// is never empty.
		if (isBulk)
		{
			JSONArray statuses = new JSONArray();
			for (EntityMessages em : messages)
			{
				statuses.put(em.getMessagesJSON(null, true));
			}
			if (messages.isEmpty())
			{
				statuses.put(new EntityMessages().getMessagesJSON(null, false));
			}
			result.put("response_status", statuses);
		}
		else
		{
			// Non-bulk: every message of every group is gathered into one EntityMessages and
			// rendered once as an object.
			EntityMessages all = new EntityMessages();
			for (EntityMessages em : messages)
			{
				for (Message m : em.getMessages())
				{
					all.addMessageObj(m);
				}
			}
			result.put("response_status", all.getMessagesJSON(null, false));
		}
	}
}
