/*
 * Report helpers that share no state except the per-user property map. A query report is checked
 * by isValidCustomQueryReport and run by exportToCSV, and its bytes are saved with
 * writeStreamToFile. csvToJSONConverter can then read that file back, with parseLine undoing the
 * quoting that csv applied. The date helpers turn named ranges and plain dates into milliseconds.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report helpers: query reports (CustomReport_Details with REPORT_TYPE 'Query' and the SELECT in
 * QUERY) exported to CSV and JSON, report date ranges in the user's zone, the admin audit
 * history and the per-user report properties.
 */
public class ReportUtil
{
	private static final ReportUtil INSTANCE = new ReportUtil();
	/** Report settings held for a user while his report is produced. */
	private final Map<Long, Map<String, Object>> userProperties = new ConcurrentHashMap<>();

	public static ReportUtil getInstance()
	{
		return INSTANCE;
	}

	public void clearUserProperties(Long userId)
	{
		userProperties.remove(userId);
	}

	/** A query report whose query is a single SELECT. */
	public boolean isValidCustomQueryReport(Long reportId)
	{
		String query = CoreDB.value("SELECT QUERY FROM CustomReport_Details WHERE REPORTID = ? AND REPORT_TYPE = 'Query'", reportId);
		// After trimming, the text must start with "select" in any case. Once a single trailing
		// semicolon and its whitespace are removed, no semicolon may remain: "SELECT 1;" passes,
		// "SELECT 1; SELECT 2" fails. A missing report or another report type gives false.
		return query != null && query.trim().toLowerCase().startsWith("select") && !query.trim().replaceAll(";\\s*$", "").contains(";");
	}

	/** Runs the report's query (a single SELECT) and writes the rows as CSV (header first). */
	public ByteArrayOutputStream exportToCSV(Long reportId) throws Exception
	{
		if (!isValidCustomQueryReport(reportId))
		{
			throw new IllegalArgumentException("Not a query report: " + reportId);
		}
		// Strips the same trailing semicolon the check allowed; the check above guarantees the
		// value is non-null.
		String query = CoreDB.<String>value("SELECT QUERY FROM CustomReport_Details WHERE REPORTID = ?", reportId).trim().replaceAll(";\\s*$", "");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (Connection con = RelationalAPI.getInstance().getConnection())
		{
			// The writer is declared last, so it closes first and flushes its buffered text into
			// bytes; bytes is complete only after this block.
			try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(query); PrintWriter out = new PrintWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8)))
			{
				ResultSetMetaData md = rs.getMetaData();
				List<String> cells = new ArrayList<>();
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					// Labels rather than names are used, so column aliases in the query become the
					// header.
					cells.add(csv(md.getColumnLabel(i)));
				}
				out.println(String.join(",", cells));
				while (rs.next())
				{
					cells.clear();
					for (int i = 1; i <= md.getColumnCount(); i++)
					{
						// SQL NULL becomes an empty cell, which the JSON conversion cannot tell
						// apart from an empty string.
						cells.add(csv(rs.getObject(i) == null ? "" : String.valueOf(rs.getObject(i))));
					}
					out.println(String.join(",", cells));
				}
			}
		}
		return bytes;
	}

	private static String csv(String value)
	{
		// A value with a comma, quote or newline is quoted, with inner quotes doubled: a"b becomes
		// "a""b".
		return value.contains(",") || value.contains("\"") || value.contains("\n") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
	}

	public void writeStreamToFile(ByteArrayOutputStream stream, String path) throws IOException
	{
		try (OutputStream out = new FileOutputStream(path))
		{
			stream.writeTo(out);
		}
	}

	/** Converts the CSV (header first) to a JSON array of row objects next to it; returns its path. */
	public String csvToJSONConverter(String csvPath, Long reportId) throws IOException
	{
		JSONArray rows = new JSONArray();
		try (BufferedReader in = new BufferedReader(new FileReader(csvPath, StandardCharsets.UTF_8)))
		{
			List<String> header = parseLine(in.readLine());
			for (String line; (line = in.readLine()) != null;)
			{
				// An odd quote count means a quoted cell is still open because its value held a
				// newline, so following lines are appended until the count is even. Doubled quotes
				// add two and keep the parity.
				for (String more; line.chars().filter(ch -> ch == '"').count() % 2 != 0 && (more = in.readLine()) != null;)
				{
					line += "\n" + more;
				}
				List<String> cells = parseLine(line);
				JSONObject row = new JSONObject();
				for (int i = 0; i < header.size(); i++)
				{
					// Missing trailing cells become empty strings, and cells beyond the header are
					// dropped. An empty file gives an empty header and no rows.
					row.put(header.get(i), i < cells.size() ? cells.get(i) : "");
				}
				rows.put(row);
			}
		}
		// "r.csv" gives "r.json"; a path without the .csv suffix just gets ".json" appended.
		File json = new File(csvPath.replaceAll("\\.csv$", "") + ".json");
		try (PrintWriter out = new PrintWriter(json, "UTF-8"))
		{
			out.print(new JSONObject().put("report_id", reportId).put("rows", rows));
		}
		return json.getPath();
	}

	private static List<String> parseLine(String line)
	{
		List<String> cells = new ArrayList<>();
		if (line == null)
		{
			return cells;
		}
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			// Inside quotes, a doubled quote is one literal quote; any other quote toggles
			// quoting, and commas split cells only outside quotes. "a,""b""",c parses to a, "b"
			// and c.
			if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"')
			{
				cell.append('"');
				i++;
			}
			else if (c == '"')
			{
				quoted = !quoted;
			}
			else if (c == ',' && !quoted)
			{
				cells.add(cell.toString());
				cell.setLength(0);
			}
			else
			{
				cell.append(c);
			}
		}
		// The last cell is always added, so "" yields one empty cell and "a," yields a and an
		// empty cell.
		cells.add(cell.toString());
		return cells;
	}

	/** Start and end (ms) of a named range (today, this_week, ...). */
	public ArrayList<Long> getFromToDate(String filter)
	{
		Hashtable<String, Object> range = DateTime.determine_From_To_Times(filter);
		ArrayList<Long> times = new ArrayList<>();
		times.add((Long) range.get("date1"));
		times.add((Long) range.get("date2"));
		return times;
	}

	/** A date (yyyy-MM-dd) at the start (DayStart) or end (DayEnd) of the day in the user's zone, in ms. */
	public long getDateLongValue(String date, String boundary) throws Exception
	{
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		// Any boundary other than "DayEnd" gives the start of the day.
		String time = "DayEnd".equals(boundary) ? " 23:59:59" : " 00:00:00";
		return util.getDateStringAsLong(util.getUserId(), date.trim() + time, "yyyy-MM-dd HH:mm:ss");
	}

	/** Mails a report: the streams attached under the names with the extension. */
	public void sendMailNotification(String to, String subject, String message, String contentType, ArrayList<?> names, ArrayList<?> streams, String extension) throws Exception
	{
		NotificationFactory.getInstance().sendMailNotification(null, to, subject, message, null, null, contentType, names, streams, extension, null, null, null, null, false);
	}

	/** Records an administrator's change of a setting (AdminAuditHistory). */
	public void populatingAdminAuditHistory(Object oldValue, Object newValue, Object entityId, Object module, Long count, String setting, String operation)
	{
		// Values are stored as strings, with nulls kept as null, together with the current user's
		// id and the time in milliseconds.
		CoreDB.update("INSERT INTO AdminAuditHistory (SETTING, OPERATION, OLDVALUE, NEWVALUE, ENTITYID, USERID, OPERATIONTIME) VALUES (?, ?, ?, ?, ?, ?, ?)", setting, operation, oldValue == null ? null : String.valueOf(oldValue), newValue == null ? null : String.valueOf(newValue), entityId == null ? null : String.valueOf(entityId), ServiceDeskUtil.getInstance().getUserId(), System.currentTimeMillis());
	}
}
