/*
 * Records and reads a user audit log that is kept in one table per calendar year. addUserAuditLogs
 * works out the current year's table name and creates the table on its first write through
 * createUserAuditDynamicTable. It then maps the record's JSON keys to columns through the shared
 * COLUMNS pairs, and toJSON maps rows back along the same pairs for getuserAuditRow and
 * getUserAuditLogData. Listing reads only the current year's table, so rows written in earlier
 * years are no longer listed once the year changes. The other public methods are standalone
 * helpers over entity metadata and JSON records.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user audit log: one row per operation a user makes directly (through the API or a page),
 * kept in a table per year (UserAuditLog_YYYY) that is created on first use.
 */
public class UserAuditUtil
{
	private static final UserAuditUtil INSTANCE = new UserAuditUtil();
	private static final String PREFIX = "UserAuditLog_";
	/**
	 * Table names are concatenated into SQL text rather than bound, so only names of the exact
	 * form prefix plus four digits pass; the (?i) flag accepts any letter case.
	 */
	private static final Pattern TABLE_NAME = Pattern.compile("(?i)UserAuditLog_\\d{4}");
	/**
	 * Pairs of JSON key and column name, used for both writing and reading; a new pair needs a
	 * matching column in the CREATE TABLE text, or the write fails.
	 */
	private static final String[][] COLUMNS = {
		{"action", "ACTION"}, {"module", "MODULE"}, {"module_id", "MODULE_ID"}, {"sub_module", "SUB_MODULE"}, {"sub_module_id", "SUB_MODULE_ID"},
		{"name", "NAME"}, {"mode", "MODE"}, {"isAdminEntity", "IS_ADMIN_ENTITY"}, {"historyId", "HISTORY_ID"}};

	public static UserAuditUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The audit table of the current year.
	 */
	public String getUserAuditTableName()
	{
		// The JVM's default time zone and calendar decide the year, so a row written near the turn
		// of the year lands in the table of the server's clock.
		return PREFIX + Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * Synchronized so that two first writes in the same year do not race inside this instance; IF
	 * NOT EXISTS also makes a repeat call succeed when the table is already there.
	 */
	public synchronized void createUserAuditDynamicTable(String tableName) throws Exception
	{
		// Checked before any SQL text is built from the name.
		if (!TABLE_NAME.matcher(tableName).matches())
		{
			throw new SDPAPIException(4001, "table_name");
		}
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement())
		{
			st.execute("CREATE TABLE IF NOT EXISTS " + tableName + " (ID BIGSERIAL PRIMARY KEY, USERID BIGINT, ACTION VARCHAR(50), MODULE VARCHAR(250), MODULE_ID BIGINT,"
				+ " SUB_MODULE VARCHAR(250), SUB_MODULE_ID BIGINT, NAME VARCHAR(1000), MODE VARCHAR(100), IS_ADMIN_ENTITY BOOLEAN DEFAULT FALSE, HISTORY_ID BIGINT,"
				+ " IP_ADDRESS VARCHAR(100), USER_AGENT VARCHAR(1000), AUDITTIME BIGINT)");
		}
		// Clears any cached metadata for the name, so that a later isTableExists lookup through
		// getTableDefinitionByName can see the new table.
		MetaDataUtil.removeFromCache(tableName);
	}

	/**
	 * Whether the name is that of an existing user audit table (no other table is read).
	 */
	public boolean isTableExists(String tableName) throws Exception
	{
		return tableName != null && TABLE_NAME.matcher(tableName).matches() && MetaDataUtil.getTableDefinitionByName(tableName) != null;
	}

	/**
	 * Writes one audit row for the current user; the client address and agent come from the
	 * request, or from the record's ip_address and user_agent.
	 */
	public void addUserAuditLogs(JSONObject audit, HttpServletRequest request) throws Exception
	{
		String tableName = getUserAuditTableName();
		// The existence check runs on every write, and creation happens at most once per year as
		// long as the metadata lookup sees the created table.
		if (!isTableExists(tableName))
		{
			createUserAuditDynamicTable(tableName);
		}
		Row row = new Row(tableName);
		for (String[] c : COLUMNS)
		{
			Object v = audit.opt(c[0]);
			// Absent and explicit-null keys leave the column unset, so it stays null, or FALSE for
			// IS_ADMIN_ENTITY through its column default.
			if (v != null && v != JSONObject.NULL)
			{
				// Enum values are stored as their toString text, because the columns are text
				// columns.
				row.set(c[1], v instanceof Enum ? v.toString() : v);
			}
		}
		// An explicit userId in the record wins over the current user; getLong throws if that
		// value is not numeric.
		Long userId = audit.has("userId") ? Long.valueOf(audit.getLong("userId")) : ServiceDeskUtil.getInstance().getUserId();
		row.set("USERID", userId);
		// A live request always takes precedence; without one, the record's own ip_address and
		// user_agent are used, and null when they are absent.
		row.set("IP_ADDRESS", request != null ? SDPAPIUtil.getClientIP(request) : audit.optString("ip_address", null));
		row.set("USER_AGENT", request != null ? request.getHeader("User-Agent") : audit.optString("user_agent", null));
		// The server clock in epoch milliseconds, not a time taken from the record.
		row.set("AUDITTIME", System.currentTimeMillis());
		DataObject dobj = new WritableDataObject();
		dobj.addRow(row);
		DataAccess.add(dobj);
	}

	/**
	 * Every COLUMNS key is put with JSONObject.NULL when the column is empty, because org.json
	 * drops a key that is put with a plain null. USER_AGENT is read but not returned. The user
	 * name is looked up once per row.
	 */
	private JSONObject toJSON(Row row)
	{
		JSONObject log = new JSONObject();
		log.put("id", row.get("ID"));
		for (String[] c : COLUMNS)
		{
			Object v = row.get(c[1]);
			log.put(c[0], v == null ? JSONObject.NULL : v);
		}
		log.put("user", row.get("USERID") == null ? JSONObject.NULL : (Object) new JSONObject().put("id", row.get("USERID")).put("name", ServiceDeskUtil.getInstance().getUserName(row.get("USERID"))));
		log.put("ip_address", row.get("IP_ADDRESS") == null ? JSONObject.NULL : row.get("IP_ADDRESS"));
		// A missing AUDITTIME becomes the text "null" through String.valueOf.
		log.put("time", new JSONObject().put("value", String.valueOf(row.get("AUDITTIME"))));
		return log;
	}

	private static JSONObject success()
	{
		return new JSONObject().put("status_code", 2000L).put("status", "success");
	}

	public JSONObject getuserAuditRow(String tableName, Long id) throws Exception
	{
		DataObject dobj = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, "ID"), id, QueryConstants.EQUAL));
		JSONObject result = new JSONObject();
		// Nothing matched the id, so the result carries a failure status of 4000 and no
		// user_audit_log key.
		if (!dobj.containsTable(tableName))
		{
			return result.put("response_status", new JSONObject().put("status_code", 4000L).put("status", "failure"));
		}
		return result.put("user_audit_log", toJSON(dobj.getFirstRow(tableName))).put("response_status", success());
	}

	/**
	 * A page of this year's audit log, newest first (input_data list_info: row_count, start_index,
	 * search_fields module, action, user id), with its total count.
	 */
	public JSONObject getUserAuditLogData(HttpServletRequest req) throws Exception
	{
		String tableName = getUserAuditTableName();
		String text = req.getParameter("input_data");
		// A missing or blank input_data is treated as an empty object; text that is not valid JSON
		// throws.
		JSONObject input = text != null && !text.trim().isEmpty() ? new JSONObject(text) : new JSONObject();
		ListInfo listInfo = new ListInfo(null, input.optJSONObject("list_info"));
		listInfo.validate();
		JSONArray logs = new JSONArray();
		long total = 0;
		// Before the first write of the year there is no table, so the page is empty and
		// total_count is 0.
		if (isTableExists(tableName))
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
			Criteria crit = null;
			JSONObject search = input.optJSONObject("list_info") != null ? input.getJSONObject("list_info").optJSONObject("search_fields") : null;
			if (search != null)
			{
				if (search.has("module"))
				{
					crit = SDPAPIUtil.mergeCriteria(crit, new Criteria(Column.getColumn(tableName, "MODULE"), search.getString("module"), QueryConstants.EQUAL));
				}
				if (search.has("action"))
				{
					// The false flag makes the action match case-insensitive, while module and
					// user stay exact matches.
					crit = SDPAPIUtil.mergeCriteria(crit, new Criteria(Column.getColumn(tableName, "ACTION"), search.getString("action"), QueryConstants.EQUAL, false));
				}
				if (search.has("user"))
				{
					// getLong throws if the user value is not numeric.
					crit = SDPAPIUtil.mergeCriteria(crit, new Criteria(Column.getColumn(tableName, "USERID"), search.getLong("user"), QueryConstants.EQUAL));
				}
			}
			if (crit != null)
			{
				sq.setCriteria(crit);
			}
			// This first fetch has no sort or range, so it loads every matching row just to count
			// them for total_count.
			DataObject all = DataAccess.get(sq);
			total = all.containsTable(tableName) ? all.size(tableName) : 0;
			// The sort and range are added only after counting, so the total is not cut down to
			// one page. ID is a BIGSERIAL key that grows with each insert, so descending ID puts
			// the newest rows first.
			sq.addSortColumn(new SortColumn(Column.getColumn(tableName, "ID"), false));
			sq.setRange(new Range(listInfo.getStartIndex(), listInfo.getRowCount()));
			DataObject page = DataAccess.get(sq);
			if (page.containsTable(tableName))
			{
				Iterator it = page.getRows(tableName);
				while (it.hasNext())
				{
					logs.put(toJSON((Row) it.next()));
				}
			}
		}
		JSONObject li = listInfo.getListInfo();
		// Start index is 1-based here: with start_index 21, 10 rows returned and total 35, 20 + 10
		// < 35 gives has_more_rows true; with total 30 it gives false.
		li.put("total_count", total).put("has_more_rows", listInfo.getStartIndex() - 1 + logs.length() < total).put("row_count", logs.length());
		return new JSONObject().put("user_audit_logs", logs).put("list_info", li).put("response_status", success());
	}

	/**
	 * The entities that can be audited: "modules" the top-level ones, "sub_modules" those reached
	 * under a parent; each API name with the bundle key of its display name.
	 */
	public Map<String, Object> getAuditCustomEntityProps(String action)
	{
		Map<String, Object> props = new LinkedHashMap<>();
		// Any action other than "sub_modules", null included, selects the top-level entities.
		boolean sub = "sub_modules".equals(action);
		for (Entity e : Entity.getAllEntities())
		{
			if ((e.getParentEntityName() != null) == sub)
			{
				// The name is the fallback when display_key is missing. A repeated entity name
				// replaces the earlier value but keeps its first position, which is how
				// LinkedHashMap behaves.
				props.put(e.getName(), e.getMeta().optString("display_key", e.getName()));
			}
		}
		return props;
	}

	/**
	 * The name a record is audited under: its name, title or subject, else its id.
	 */
	public String getEntityName(JSONObject record)
	{
		for (String key : new String[]{"name", "title", "subject"})
		{
			// Only String values count, so a numeric name falls through to title, subject and then
			// id.
			if (record.opt(key) instanceof String)
			{
				return record.getString(key);
			}
		}
		// A record with no usable name and no id yields the text "null".
		return String.valueOf(record.opt("id"));
	}

	/**
	 * The objects sorted by the key's text, case-insensitive.
	 */
	public JSONArray sortJsonArray(JSONArray array, String key)
	{
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
		{
			// getJSONObject throws when an element is not an object.
			list.add(array.getJSONObject(i));
		}
		// A missing key sorts as the empty string, so such objects come first; List.sort is
		// stable, so equal keys keep their input order.
		list.sort((a, b) -> a.optString(key).compareToIgnoreCase(b.optString(key)));
		return new JSONArray(list);
	}
}
