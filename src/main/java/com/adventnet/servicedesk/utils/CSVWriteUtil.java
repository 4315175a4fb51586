/*
 * initializeObject must be called before write. It creates the module directory under the
 * attachment path, fixes the file and the key order, and writes the header line unless it is
 * appending to an existing file. write turns each map into cells in key order and appends all the
 * lines in one file write. line quotes a cell only when it holds a comma, a quote or a line break.
 */
package com.adventnet.servicedesk.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

/**
 * Writes report rows (for example the results of a user merge) to a CSV file kept with the
 * attachments of a module: fileAttachments/&lt;module&gt;/&lt;base name&gt;.csv. Each row is a map
 * whose values are taken in the order of the keys; the header line is written when the file is
 * started. With append, an existing file is continued instead of started anew.
 */
public class CSVWriteUtil
{
	private final boolean append;
	private File file;
	private List<?> keys;

	public CSVWriteUtil()
	{
		this(false);
	}

	public CSVWriteUtil(boolean append)
	{
		this.append = append;
	}

	public void initializeObject(String baseFileName, String module, List<?> headers, List<?> keys) throws IOException
	{
		File dir = new File(ServiceDeskUtil.getInstance().getAttachmentPath(), module);
		Files.createDirectories(dir.toPath());
		this.file = new File(dir, baseFileName + ".csv");
		this.keys = keys;
		if (!append || !file.exists())
		{
			// Without append, an existing file is replaced, since Files.write with no options
			// truncates it.
			Files.write(file.toPath(), (line(headers) + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Appends one line per map of the rows. */
	public synchronized void write(List<?> rows) throws IOException
	{
		StringBuilder text = new StringBuilder();
		for (Object row : rows)
		{
			Map<?, ?> values = (Map<?, ?>) row;
			// A key missing from a row's map gives an empty cell.
			Object[] cells = new Object[keys.size()];
			for (int i = 0; i < cells.length; i++)
			{
				cells[i] = values.get(keys.get(i));
			}
			text.append(line(java.util.Arrays.asList(cells))).append('\n');
		}
		// All rows go out in one append, and because write is synchronized, two threads sharing
		// this instance cannot interleave their lines.
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	public File getFile()
	{
		return file;
	}

	private static String line(List<?> cells)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cells.size(); i++)
		{
			String v = cells.get(i) == null ? "" : String.valueOf(cells.get(i));
			if (v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r"))
			{
				// Embedded quotes are doubled: the value a"b,c is written as "a""b,c".
				v = "\"" + v.replace("\"", "\"\"") + "\"";
			}
			sb.append(i == 0 ? "" : ",").append(v);
		}
		return sb.toString();
	}
}
