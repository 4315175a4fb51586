/*
 * Parses records with a small state machine. readRecord reads a physical line, skips blank ones
 * and strips a leading byte-order mark. It then walks the characters, toggling a quoted flag and
 * pulling in further lines while a quote is open. The first record is taken as the headers lazily,
 * on the first call to getCSVHeaders or getNextRow, trimmed and kept. getNextRow then maps each
 * later record's fields to those headers by position.
 */
package com.adventnet.servicedesk.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads a CSV file whose first record names the columns. Fields may be quoted with double quotes;
 * a quoted field may hold commas, line breaks and doubled quotes. Blank lines are skipped.
 */
public class CSVReader
{
	private final BufferedReader reader;
	/**
	 * Null until the first record is read; fixed after that for the reader's life.
	 */
	private List<String> headers;

	public CSVReader(Reader in)
	{
		reader = new BufferedReader(in);
	}

	/** The column names in file order, each mapped to its position (0-based). */
	public LinkedHashMap<String, Integer> getCSVHeaders() throws IOException
	{
		readHeaders();
		LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
		for (int i = 0; i < headers.size(); i++)
		{
			result.put(headers.get(i), i);
		}
		return result;
	}

	/**
	 * The next record as column name to value, in file order; a missing trailing field reads as
	 * null. Throws EOFException after the last record.
	 */
	public LinkedHashMap<String, String> getNextRow() throws IOException
	{
		readHeaders();
		List<String> fields = readRecord();
		if (fields == null)
		{
			throw new EOFException();
		}
		LinkedHashMap<String, String> row = new LinkedHashMap<>();
		for (int i = 0; i < headers.size(); i++)
		{
			row.put(headers.get(i), i < fields.size() ? fields.get(i) : null);
		}
		return row;
	}

	public void close() throws IOException
	{
		reader.close();
	}

	private void readHeaders() throws IOException
	{
		if (headers == null)
		{
			headers = readRecord();
			if (headers == null)
			{
				throw new EOFException("The CSV file is empty");
			}
			for (int i = 0; i < headers.size(); i++)
			{
				headers.set(i, headers.get(i).trim());
			}
		}
	}

	private List<String> readRecord() throws IOException
	{
		String line = reader.readLine();
		// Only lines that are blank before parsing are skipped; a blank line inside an open quoted
		// field is kept as part of that field.
		while (line != null && line.trim().isEmpty())
		{
			line = reader.readLine();
		}
		if (line == null)
		{
			return null;
		}
		// A byte-order mark is dropped from the first line of any record, not only from the file's
		// first line.
		if (line.startsWith("\uFEFF"))
		{
			line = line.substring(1);
		}
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int i = 0;
		while (true)
		{
			if (i == line.length())
			{
				if (!quoted)
				{
					break;
				}
				String next = reader.readLine();
				if (next == null)
				{
					throw new IOException("Unterminated quoted field in CSV record");
				}
				// The line break that readLine swallowed is put back as a single \n, whatever
				// break the file used.
				field.append('\n');
				line = next;
				i = 0;
				continue;
			}
			char c = line.charAt(i++);
			if (quoted)
			{
				// Inside quotes a doubled quote stands for one literal quote: "a""b" reads as a"b.
				if (c == '"' && i < line.length() && line.charAt(i) == '"')
				{
					field.append('"');
					i++;
				}
				else if (c == '"')
				{
					quoted = false;
				}
				else
				{
					field.append(c);
				}
			}
			else if (c == '"')
			{
				// A quote anywhere in a field starts quoting, so x"y,z" reads as the single field
				// xy,z.
				quoted = true;
			}
			else if (c == ',')
			{
				fields.add(field.toString());
				field.setLength(0);
			}
			else
			{
				field.append(c);
			}
		}
		// The last field is always added, so a line ending in a comma gives a trailing empty
		// field: a, reads as [a, ""].
		fields.add(field.toString());
		return fields;
	}
}
