/*
 * Builds and runs select queries over the CMDB tables, and turns request text into epoch
 * milliseconds, through one shared instance. getDataObject assembles a SelectQuery from a base
 * table, optional joins, the selected columns and a criteria, then hands it to DataAccess.
 * convertDateToLong accepts a raw number or an ISO date and yields null rather than throwing when
 * a date cannot be parsed.
 */
package com.calvodex.servicedesk.api.cmdb.ci;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.List;

/**
 * Helpers of the XML CMDB API executors: queries over the CMDB tables and values given as text.
 */
public class CIExecutor
{
	private static final CIExecutor INSTANCE = new CIExecutor();

	public static CIExecutor getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The rows of the columns from the table and the tables joined to it that meet the criteria.
	 */
	public DataObject getDataObject(Table table, List<Column> columns, Criteria criteria, List<Join> joins) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(table);
		// Joins are optional; a null list leaves the query on the base table alone.
		if (joins != null)
		{
			for (Join join : joins)
			{
				query.addJoin(join);
			}
		}
		// The column list is iterated without a check, so it must not be null; an empty list adds
		// no select column.
		for (Column column : columns)
		{
			query.addSelectColumn(column);
		}
		query.setCriteria(criteria);
		return DataAccess.get(query);
	}

	/**
	 * A date given as epoch milliseconds or as an ISO date (yyyy-MM-dd, optionally with a time) in
	 * the server's time zone, as epoch milliseconds; null for empty or unreadable text.
	 */
	public Long convertDateToLong(String date)
	{
		if (date == null || date.trim().isEmpty())
		{
			return null;
		}
		String text = date.trim();
		// Digits with an optional minus are taken as epoch milliseconds as they are; Long.valueOf
		// runs outside the try, so a digit string too long for a long throws NumberFormatException
		// to the caller.
		if (text.matches("-?\\d+"))
		{
			return Long.valueOf(text);
		}
		try
		{
			// More than ten characters means a time part follows the date (yyyy-MM-ddTHH:mm and
			// longer) and is parsed as LocalDateTime; plain yyyy-MM-dd is exactly ten characters
			// and becomes midnight of that day.
			LocalDateTime time = text.length() > 10 ? LocalDateTime.parse(text) : LocalDate.parse(text).atStartOfDay();
			// The local time is read in the JVM's default zone, so the same text gives different
			// milliseconds on servers in different zones.
			return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		}
		catch (DateTimeParseException e)
		{
			return null;
		}
	}
}
