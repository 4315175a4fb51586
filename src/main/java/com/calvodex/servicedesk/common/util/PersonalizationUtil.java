/*
 * Reads the signed-in user's preference documents. getPersonalization finds the user's row under
 * either form of the key and parses its DATA as JSON. getPersonalizedValue and
 * getUserPersonalization narrow that document to one named value, returned as an object or as
 * text.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONObject;

/**
 * The signed-in user's saved preferences (table UserPersonalize, written by the personalization
 * API): a JSON document per key, stored under the key or under the key followed by "_" and the
 * user id.
 */
public class PersonalizationUtil
{
	private static PersonalizationUtil instance = new PersonalizationUtil();

	public static PersonalizationUtil getInstance()
	{
		return instance;
	}

	/** The user's document for the key, or null when none is saved. */
	public JSONObject getPersonalization(String key) throws Exception
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Both key forms are matched, and CREATEDBY limits the rows to the user's own. For user 12
		// and the key "listview", the query looks for "listview" and "listview_12".
		Criteria criteria = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), new String[]{key, key + "_" + userId}, QueryConstants.IN)
				.and(new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"), userId, QueryConstants.EQUAL));
		DataObject dobj = DataAccess.get("UserPersonalize", criteria);
		if (dobj.isEmpty())
		{
			return null;
		}
		// When rows exist under both forms, the first row returned is used; the query does not fix
		// which one that is.
		String data = (String) dobj.getFirstRow("UserPersonalize").get("DATA");
		// Blank or missing DATA counts as no document, while text that is not valid JSON throws.
		return data == null || data.trim().isEmpty() ? null : new JSONObject(data);
	}

	/** One value of the user's document for the key, or null. */
	public Object getPersonalizedValue(String key, String name) throws Exception
	{
		JSONObject data = getPersonalization(key);
		return data == null ? null : data.opt(name);
	}

	/** One value of the user's document for the key as text, or null. */
	public String getUserPersonalization(String key, String name) throws Exception
	{
		Object value = getPersonalizedValue(key, name);
		// Numbers and booleans come back through toString, so true becomes "true".
		return value == null ? null : value.toString();
	}
}
