/*
 * Produces an inventory audit report as PDF bytes held in memory. One SQL query fetches every scan
 * recorded for the run of the audit token, and the rows are written into a four-column table under
 * a title naming the token.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.CoreDB;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The inventory audit report by workstation: for the scan run of an audit token (property
 * auditToken), each workstation's scan with its time, status and the changes recorded, as PDF.
 */
public class AuditReportUtil
{
	/** A report made for the user (the system user for the audit mails); it shows every workstation of the run. */
	public AuditReportUtil(Long userId)
	{
	}

	/** The report; an empty stream when the run recorded nothing. */
	public ByteArrayOutputStream generateCompiledReport(HttpServletRequest request, Properties prop) throws Exception
	{
		// The join to AuditTokens maps the token string to its id. The left join keeps scans whose
		// workstation has no Resources row; their name cell shows "-". Rows are sorted by
		// workstation name, then by scan time.
		List<Object[]> rows = CoreDB.rows("SELECT r.RESOURCENAME, h.AUDITTIME, h.AUDITSTATUS, h.COMMENTS FROM AuditHistory h JOIN AuditTokens t ON t.TOKENID = h.AUDITTOKENID"
				+ " LEFT JOIN Resources r ON r.RESOURCEID = h.WORKSTATIONID WHERE t.AUDITTOKEN = ? ORDER BY r.RESOURCENAME, h.AUDITTIME", prop.getProperty("auditToken"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Callers get a zero-length stream rather than a PDF with an empty table.
		if (rows.isEmpty())
		{
			return out;
		}
		Document document = new Document();
		// The writer must be bound before open so that the PDF bytes go into out.
		PdfWriter.getInstance(document, out);
		document.open();
		document.add(new Paragraph("Inventory audit changes by workstation (" + prop.getProperty("auditToken") + ")"));
		PdfPTable table = new PdfPTable(4);
		for (String heading : new String[]{"Workstation", "Scanned", "Status", "Changes"})
		{
			table.addCell(heading);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (Object[] row : rows)
		{
			table.addCell(row[0] == null ? "-" : row[0].toString());
			// AUDITTIME is read as epoch milliseconds and formatted to the minute in the JVM's
			// default zone.
			table.addCell(row[1] == null ? "-" : format.format(new Date(((Number) row[1]).longValue())));
			table.addCell(row[2] == null ? "-" : row[2].toString());
			table.addCell(row[3] == null ? "" : row[3].toString());
		}
		document.add(table);
		// Closing the document finishes the PDF, so out is complete only after this call.
		document.close();
		return out;
	}
}
