/*
 * Stand-in for the maker's persistence XML export (com.adventnet.persistence.xml.Do2XmlConverter):
 * writes the rows of a DataObject as elements named after their table under a root element, one
 * attribute per non-null column. Xml2DoConverter reads the same form back.
 */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.OutputStream;
import java.util.Iterator;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public final class Do2XmlConverter
{
	private Do2XmlConverter()
	{
	}

	public static void transform(DataObject dataObject, OutputStream out, String rootName, boolean unused) throws DataAccessException
	{
		transform(dataObject, out, rootName, unused, null, false, "UTF-8");
	}

	/** Writes and closes the stream. */
	public static void transform(DataObject dataObject, OutputStream out, String rootName, boolean unused, Object dtd, boolean indent, String encoding) throws DataAccessException
	{
		try
		{
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, encoding);
			w.writeStartDocument(encoding, "1.0");
			w.writeStartElement(rootName);
			for (Object t : dataObject.getTableNames())
			{
				for (Iterator<?> it = dataObject.getRows((String) t); it.hasNext();)
				{
					Row row = (Row) it.next();
					if (indent)
					{
						w.writeCharacters("\n  ");
					}
					w.writeEmptyElement(row.getTableName());
					for (Object col : row.getColumns())
					{
						Object v = row.get((String) col);
						if (v != null)
						{
							w.writeAttribute((String) col, v.toString());
						}
					}
				}
			}
			if (indent)
			{
				w.writeCharacters("\n");
			}
			w.writeEndElement();
			w.writeEndDocument();
			w.close();
			out.close();
		}
		catch (XMLStreamException | java.io.IOException e)
		{
			throw new DataAccessException("Cannot write the DataObject as XML", e);
		}
	}
}
