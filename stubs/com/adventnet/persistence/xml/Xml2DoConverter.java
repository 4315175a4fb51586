/*
 * Stand-in for the maker's persistence XML import (com.adventnet.persistence.xml.Xml2DoConverter):
 * reads a file in the form Do2XmlConverter writes into a DataObject of new rows (values converted
 * to the column types). The properties are parser features (for example external entities off);
 * DOCTYPE declarations are refused.
 */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.io.File;
import java.util.Map;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Xml2DoConverter
{
	private Xml2DoConverter()
	{
	}

	public static DataObject transform(String filePath, Properties parserFeatures) throws DataAccessException
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			if (parserFeatures != null)
			{
				for (Map.Entry<Object, Object> e : parserFeatures.entrySet())
				{
					f.setFeature(e.getKey().toString(), Boolean.parseBoolean(e.getValue().toString()));
				}
			}
			f.setExpandEntityReferences(false);
			Element root = f.newDocumentBuilder().parse(new File(filePath)).getDocumentElement();
			DataObject dobj = new WritableDataObject();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n.getNodeType() == Node.ELEMENT_NODE)
				{
					Row row = new Row(n.getNodeName());
					NamedNodeMap attrs = n.getAttributes();
					for (int i = 0; i < attrs.getLength(); i++)
					{
						row.set(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
					}
					dobj.addRow(row);
				}
			}
			return dobj;
		}
		catch (Exception e)
		{
			throw new DataAccessException("Cannot read " + filePath + " as a DataObject", e);
		}
	}
}
