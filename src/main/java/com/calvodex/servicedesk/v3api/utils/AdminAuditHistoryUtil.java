/*
 * Records an audit entry in two steps. A parameter map, usually built by getParamMapForAdminAudit,
 * supplies the header fields, and a list of FieldDiff supplies the per-field rows. The diff list
 * comes from the caller, from comparing two DataObjects, or from getFieldDiffForNonEntities with a
 * table mapping. The header row is added first so that its generated AUDITID can key the diff
 * rows. Values are stored as text through str, with null and JSONObject.NULL kept as null.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The audit of administrators' changes to settings and admin entities: one AdminAuditHistory row
 * per change (module, entity id, operation, name, user, time, client) and one AdminAuditHistoryDiff
 * row per changed field.
 */
public class AdminAuditHistoryUtil
{
	private static final AdminAuditHistoryUtil INSTANCE = new AdminAuditHistoryUtil();

	public static AdminAuditHistoryUtil getInstance()
	{
		return INSTANCE;
	}

	public static HashMap getParamMapForAdminAudit(String operation, String module, Long entityId, String name)
	{
		// The short form stores no subEntityModule and marks the entry as belonging to the
		// thread's helpdesk.
		return getParamMapForAdminAudit(operation, module, entityId, name, null, Boolean.FALSE);
	}

	/**
	 * The parameters of an audit entry: operation, module, entityId, name, subEntityModule and
	 * whether the setting is common to every portal.
	 */
	public static HashMap getParamMapForAdminAudit(String operation, String module, Long entityId, String name, String subEntityModule, Boolean isCommonData)
	{
		// Only name and subEntityModule are left out when null. populateAdminAuditHistory also
		// reads previousValue, currentValue, comment, userId and the ip and user-agent keys, which
		// callers put into the returned map themselves.
		HashMap params = new HashMap();
		params.put("operation", operation);
		params.put("module", module);
		params.put("entityId", entityId);
		if (name != null)
		{
			params.put("name", name);
		}
		if (subEntityModule != null)
		{
			params.put("subEntityModule", subEntityModule);
		}
		// Stored as a real Boolean, with null counting as false, because populateAdminAuditHistory
		// tests it with Boolean.TRUE.equals.
		params.put("isCommonData", Boolean.TRUE.equals(isCommonData));
		return params;
	}

	/**
	 * The audit entry of a change given as its changed fields.
	 */
	public Long populateAdminAuditHistory(List<FieldDiff> diffs, JSONObject additionalInfo, Map params) throws Exception
	{
		DataObject dobj = new WritableDataObject();
		Row history = new Row("AdminAuditHistory");
		history.set("SETTING", str(params.get("module")));
		// ENTITY falls back to module only when the key is absent; because containsKey is used, a
		// subEntityModule key holding null stores null.
		history.set("ENTITY", str(params.containsKey("subEntityModule") ? params.get("subEntityModule") : params.get("module")));
		history.set("OPERATION", str(params.get("operation")));
		history.set("ENTITYID", str(params.get("entityId")));
		history.set("NAME", str(params.get("name")));
		history.set("OLDVALUE", str(params.get("previousValue")));
		history.set("NEWVALUE", str(params.get("currentValue")));
		// A comment key wins over additionalInfo even when it holds null; additionalInfo is stored
		// as its JSON text.
		history.set("COMMENTS", str(params.containsKey("comment") ? params.get("comment") : additionalInfo));
		// userId may be any value whose text parses as a Long, such as a String or Integer;
		// non-numeric text throws NumberFormatException.
		history.set("USERID", params.get("userId") != null ? Long.valueOf(params.get("userId").toString()) : ServiceDeskUtil.getInstance().getUserId());
		// Common settings get a null HELPDESKID, so they are not tied to the thread's helpdesk.
		history.set("HELPDESKID", Boolean.TRUE.equals(params.get("isCommonData")) ? null : MDHThreadLocal.getHelpdesk());
		// Both spellings of the key are accepted, and the lower-case one is checked first.
		history.set("IPADDRESS", str(params.containsKey("ip_address") ? params.get("ip_address") : params.get("ip_Address")));
		history.set("USERAGENT", str(params.containsKey("user_agent") ? params.get("user_agent") : params.get("user_Agent")));
		history.set("OPERATIONTIME", System.currentTimeMillis());
		dobj.addRow(history);
		// AUDITID is read from the object returned by add, since the id exists only once the row
		// is stored.
		dobj = DataAccess.add(dobj);
		Long auditId = dobj.getFirstRow("AdminAuditHistory").getLong("AUDITID");
		// With no diffs only the header row is written.
		if (diffs != null && !diffs.isEmpty())
		{
			DataObject diffDO = new WritableDataObject();
			for (FieldDiff d : diffs)
			{
				Row row = new Row("AdminAuditHistoryDiff");
				row.set("HISTORYID", auditId);
				row.set("FIELD", d.getFieldOrColName());
				// A field that went from null to a value keeps null in PREVIOUSVALUE.
				row.set("PREVIOUSVALUE", str(d.getOldValue()));
				row.set("CURRENTVALUE", str(d.getNewValue()));
				diffDO.addRow(row);
			}
			// The diff rows go in a second add, after the header, so the HISTORYID they carry
			// already exists.
			DataAccess.add(diffDO);
		}
		return auditId;
	}

	/**
	 * The audit entry of a change given as the rows after and before it (an add has no rows before,
	 * a delete none after): the columns whose values differ.
	 */
	public Long populateAdminAuditHistory(DataObject newDO, DataObject oldDO, Map params) throws Exception
	{
		List<FieldDiff> diffs = new ArrayList<>();
		List<String> tables = new ArrayList<>();
		// The tables are the union of both objects, new ones first; only the first row of each
		// table is compared, so further rows never produce diffs.
		if (newDO != null)
		{
			tables.addAll(newDO.getTableNames());
		}
		if (oldDO != null)
		{
			for (String t : oldDO.getTableNames())
			{
				if (!tables.contains(t))
				{
					tables.add(t);
				}
			}
		}
		for (String table : tables)
		{
			Row n = newDO != null && newDO.containsTable(table) ? newDO.getFirstRow(table) : null;
			Row o = oldDO != null && oldDO.containsTable(table) ? oldDO.getFirstRow(table) : null;
			List<String> cols = new ArrayList<>();
			if (n != null)
			{
				cols.addAll(n.getColumns());
			}
			if (o != null)
			{
				for (Object c : o.getColumns())
				{
					if (!cols.contains(c))
					{
						cols.add((String) c);
					}
				}
			}
			for (String col : cols)
			{
				Object nv = n != null ? n.get(col) : null;
				Object ov = o != null ? o.get(col) : null;
				// Objects.equals also compares types, so Integer 1 and Long 1 count as changed.
				// Example: old NAME "A" and new NAME "B" give FieldDiff(NAME, A, B), and an add
				// yields a diff from null for every non-null new column.
				if (!Objects.equals(nv, ov))
				{
					diffs.add(new FieldDiff(col, ov, nv));
				}
			}
		}
		// No additionalInfo is passed, so COMMENTS comes only from a comment parameter.
		return populateAdminAuditHistory(diffs, null, params);
	}

	/**
	 * The changed fields of rows that are not API entities. mapping: table to [{identifiers:
	 * {column: value} choosing the row, targets: {column: field name}}].
	 */
	public static ArrayList<FieldDiff> getFieldDiffForNonEntities(DataObject oldDO, DataObject newDO, JSONObject mapping) throws Exception
	{
		ArrayList<FieldDiff> diffs = new ArrayList<>();
		for (String table : mapping.keySet())
		{
			JSONArray specs = mapping.getJSONArray(table);
			for (int i = 0; i < specs.length(); i++)
			{
				JSONObject spec = specs.getJSONObject(i);
				// Without identifiers, findRow returns the first row of the table.
				JSONObject ids = spec.optJSONObject("identifiers");
				Row o = findRow(oldDO, table, ids);
				Row n = findRow(newDO, table, ids);
				JSONObject targets = spec.getJSONObject("targets");
				for (String col : targets.keySet())
				{
					// A row missing on one side reads as null, so an added or removed row shows
					// every target with a value.
					Object ov = o != null ? o.get(col) : null;
					Object nv = n != null ? n.get(col) : null;
					// Values are compared as text here, unlike the DataObject comparison, so 1 and
					// "1" count as equal. The FieldDiff keeps the raw values, named by the target
					// field instead of the column.
					if (!Objects.equals(str(ov), str(nv)))
					{
						diffs.add(new FieldDiff(targets.getString(col), ov, nv));
					}
				}
			}
		}
		return diffs;
	}

	private static Row findRow(DataObject dobj, String table, JSONObject identifiers) throws Exception
	{
		if (dobj == null || !dobj.containsTable(table))
		{
			return null;
		}
		Iterator it = dobj.getRows(table);
		while (it.hasNext())
		{
			Row row = (Row) it.next();
			boolean match = true;
			// A null identifiers object yields no columns to test, so match stays true and the
			// first row is returned.
			for (String col : identifiers != null ? identifiers.keySet() : new JSONObject().keySet())
			{
				// A row matches only if every identifier column equals its value as text.
				match &= Objects.equals(str(row.get(col)), str(identifiers.get(col)));
			}
			if (match)
			{
				return row;
			}
		}
		return null;
	}

	private static String str(Object value)
	{
		// JSONObject.NULL is org.json's JSON null; it and Java null both become null, so they
		// compare equal.
		return value == null || value == JSONObject.NULL ? null : value.toString();
	}
}
