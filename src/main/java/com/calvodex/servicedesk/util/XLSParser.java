/*
 * Reads .xls workbooks through jxl. getSheet loads the whole workbook from a stream and records
 * its sheet count; the other methods read from the returned Sheet, taking row 0 as headers and
 * rows from 1 on as data. Cell texts are always trimmed.
 */
package com.calvodex.servicedesk.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * Reads the imports' Excel (.xls) sheets: a sheet of a workbook, its header row (the first row)
 * and its data rows. xlsSheetCount holds the number of sheets of the last workbook read.
 */
public class XLSParser
{
	public int xlsSheetCount = 0;

	/** The first sheet of the workbook. */
	public Sheet getSheet(InputStream in) throws Exception
	{
		return getSheet(in, 0);
	}

	/** The sheet at the index (from 0); the stream is read fully and closed. */
	public Sheet getSheet(InputStream in, int index) throws Exception
	{
		try
		{
			Workbook workbook = Workbook.getWorkbook(in);
			// The count is stored before getSheet(index) runs, so xlsSheetCount changes even when
			// that index is not valid.
			xlsSheetCount = workbook.getNumberOfSheets();
			return workbook.getSheet(index);
		}
		finally
		{
			in.close();
		}
	}

	/** The trimmed texts of the first row; empty for an empty sheet. */
	public Vector getHeaders(Sheet sheet)
	{
		Vector headers = new Vector();
		if (sheet.getRows() > 0)
		{
			for (Cell cell : sheet.getRow(0))
			{
				headers.add(cell.getContents().trim());
			}
		}
		return headers;
	}

	/** The number of data rows (after the header) holding at least one value. */
	public int getCurrentSheetRowCount(Sheet sheet)
	{
		int count = 0;
		for (int r = 1; r < sheet.getRows(); r++)
		{
			for (Cell cell : sheet.getRow(r))
			{
				// A row is counted once, at its first non-blank cell, so rows of blanks or spaces
				// are skipped: data in rows 1 and 3 with row 2 blank gives 2.
				if (!cell.getContents().trim().isEmpty())
				{
					count++;
					break;
				}
			}
		}
		return count;
	}

	/** The trimmed texts of the row, one per header column. */
	public ArrayList getRowFromSheet(Sheet sheet, int row)
	{
		ArrayList values = new ArrayList();
		for (int c = 0; c < sheet.getColumns(); c++)
		{
			// Rows shorter than the sheet's column count are padded with "", so every list has
			// getColumns() entries.
			values.add(c < sheet.getRow(row).length ? sheet.getCell(c, row).getContents().trim() : "");
		}
		return values;
	}
}
