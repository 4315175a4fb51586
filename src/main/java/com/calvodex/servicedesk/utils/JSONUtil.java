/*
 * Holds independent helpers for external actions. findDiffJSONObject compares two records key by
 * key, and createJSONFileForExternalIntegration writes a script's input to a temporary file and
 * returns its path. isJSONObjectString tests whether text parses as an object.
 */
package com.calvodex.servicedesk.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers of the workflows' external actions: the diff of two records and the input file of
 * a script.
 */
public class JSONUtil
{
	private static final JSONUtil INSTANCE = new JSONUtil();

	public static JSONUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The keys whose values differ between the records, each {"old_value", "new_value"}; with the
	 * first flag set, nested objects are compared key by key.
	 */
	public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON, LinkedList<Boolean> flags)
	{
		// Only the first flag is read, and the same list is passed into every nested call.
		boolean nested = flags != null && !flags.isEmpty() && Boolean.TRUE.equals(flags.getFirst());
		JSONObject diff = new JSONObject();
		// Keys of the old record come first, then keys found only in the new one, in the insertion
		// order of the LinkedHashSet.
		java.util.Set<String> keys = new java.util.LinkedHashSet<>(oldJSON.keySet());
		keys.addAll(newJSON.keySet());
		for (String key : keys)
		{
			Object oldValue = oldJSON.opt(key);
			Object newValue = newJSON.opt(key);
			// Example: old {"a":1,"b":{"c":2}} and new {"a":1,"b":{"c":3}} give
			// {"b":{"c":{"old_value":2,"new_value":3}}} when nested, but the whole b objects as
			// old and new values otherwise; an empty inner diff is left out.
			if (nested && oldValue instanceof JSONObject && newValue instanceof JSONObject)
			{
				JSONObject inner = findDiffJSONObject((JSONObject) oldValue, (JSONObject) newValue, flags);
				if (inner.length() > 0)
				{
					diff.put(key, inner);
				}
			}
			else if (oldValue == null ? newValue != null : newValue == null || !oldValue.toString().equals(newValue.toString()))
			{
				// Values are compared by their text, so 5 and "5" count as equal; a key on one
				// side only is reported with JSONObject.NULL on the other.
				diff.put(key, new JSONObject().put("old_value", oldValue == null ? JSONObject.NULL : oldValue).put("new_value", newValue == null ? JSONObject.NULL : newValue));
			}
		}
		return diff;
	}

	/** Writes the script input (completeJSON) to a temporary file and returns its path. */
	public String createJSONFileForExternalIntegration(String entityID, JSONObject data, JSONObject diff, Object unused1, Map additionalProps, JSONObject completeJSON, String module, String operation, Long actionID, Object unused2) throws Exception
	{
		// Only entityID, module and completeJSON shape the file. Module "request" and entityID
		// "42" give a name like request_42_<random>.json in the system temp directory, with "new"
		// used for a null id. Nothing here deletes the file.
		File file = File.createTempFile(module + "_" + (entityID != null ? entityID : "new") + "_", ".json");
		Files.write(file.toPath(), completeJSON.toString().getBytes(StandardCharsets.UTF_8));
		return file.getAbsolutePath();
	}

	/** Whether the text is a JSON object. */
	public static boolean isJSONObjectString(String text)
	{
		// Text that does not start with '{' after trimming is rejected before parsing, so JSON
		// arrays and plain values return false.
		if (text == null || !text.trim().startsWith("{"))
		{
			return false;
		}
		try
		{
			new JSONObject(text);
			return true;
		}
		catch (JSONException e)
		{
			return false;
		}
	}
}
