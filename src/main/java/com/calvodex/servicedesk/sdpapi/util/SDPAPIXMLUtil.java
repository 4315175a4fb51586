/*
 * Builds and reads the XML documents of the version 1 API. getAddRecords walks every record
 * element of a request into XmlRecordDetails maps of parameter name to trimmed value. A reply is
 * assembled in a fixed order: updateTagInformation creates the API, response and operation
 * elements, then updateSuccessInformation appends a result under the first operation element, so
 * it must run second. getDeleteResponseAsXML chains both for a delete, taking the reply version
 * from the APISettings row, and getDocumentAsString serializes the finished document with
 * indentation.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The settings and XML replies of the XML (v1) API. A request is
 * {@code <API><records><record><parameter><name>..</name><value>..</value></parameter>..</record>..</records></API>};
 * a reply is {@code <API version=".."><response><operation name=".."><result><statuscode/><status/><message/></result>
 * <Details>..</Details></operation></response></API>}.
 */
public class SDPAPIXMLUtil
{
	/**
	 * Created when the class loads; the class has no other fields, so one shared instance serves
	 * every caller.
	 */
	private static final SDPAPIXMLUtil INSTANCE = new SDPAPIXMLUtil();

	public static SDPAPIXMLUtil getInstance()
	{
		return INSTANCE;
	}

	/** The API settings (the APISettings row: enabled, logging, fetch sizes, version ...). */
	public DataObject getAPISettings() throws DataAccessException
	{
		// A null criteria reads the table with no filter, so every APISettings row comes back;
		// callers take the first value they need, as getDeleteResponseAsXML does for APIVERSION.
		return DataAccessUtil.getInstance().get("APISettings", (Criteria) null);
	}

	/** The records of a request, each as its parameters' names and values (trimmed). */
	public ArrayList<XmlRecordDetails> getAddRecords(Document inputXML, APIResourceBundle bnd)
	{
		ArrayList<XmlRecordDetails> records = new ArrayList<>();
		// getElementsByTagName searches all descendants, so record elements are found at any
		// depth, not only under records; each one becomes an entry, and a record with no
		// parameters gives an empty map.
		NodeList recordList = inputXML.getElementsByTagName("record");
		for (int i = 0; i < recordList.getLength(); i++)
		{
			XmlRecordDetails record = new XmlRecordDetails();
			NodeList parameters = ((Element) recordList.item(i)).getElementsByTagName("parameter");
			for (int j = 0; j < parameters.getLength(); j++)
			{
				// A parameter with no name element is skipped, and one with no value element
				// stores null; when two parameters share a name, the later one overwrites the
				// earlier in the map.
				String name = text((Element) parameters.item(j), "name");
				if (name != null)
				{
					record.getRecords().put(name, text((Element) parameters.item(j), "value"));
				}
			}
			records.add(record);
		}
		return records;
	}

	private static String text(Element parent, String tag)
	{
		// Only the first matching descendant in document order counts, and the search is deep, so
		// a same-named element nested further down is found if it comes first; trimming drops
		// surrounding white space such as indentation in pretty-printed input.
		Node node = parent.getElementsByTagName(tag).item(0);
		return node == null ? null : node.getTextContent().trim();
	}

	/** The reply's API tag (made when missing) with the version, and its response's operation. */
	public void updateTagInformation(Document doc, String version, String operationName)
	{
		// An existing API element is reused, so this works on a fresh or a partly built document;
		// each call still appends a new response and operation, and updateSuccessInformation fills
		// only the first operation.
		Element api = (Element) doc.getElementsByTagName("API").item(0);
		if (api == null)
		{
			api = doc.createElement("API");
			doc.appendChild(api);
		}
		api.setAttribute("version", version);
		Element response = doc.createElement("response");
		api.appendChild(response);
		Element operation = doc.createElement("operation");
		operation.setAttribute("name", operationName);
		response.appendChild(operation);
	}

	/** The result of a successful operation: status code 200. */
	public void updateSuccessInformation(Document doc, String message, Locale locale, Long technicianId)
	{
		// The status text comes from the locale's bundle key sdp.common.success.
		updateSuccessInformation(doc, message, locale, technicianId, "200", new APIResourceBundle(locale).getString("sdp.common.success"));
	}

	/** The result of the operation with its status code, status and message. */
	public void updateSuccessInformation(Document doc, String message, Locale locale, Long technicianId, String statusCode, String status)
	{
		Element result = doc.createElement("result");
		// An empty replaceNullAs means a null or empty value still produces an element, so the
		// result always has statuscode, status and message in that order.
		createValueNode(doc, result, "statuscode", statusCode, null, -1, technicianId, "", false);
		createValueNode(doc, result, "status", status, null, -1, technicianId, "", false);
		createValueNode(doc, result, "message", message, null, -1, technicianId, "", false);
		// item(0) is null when the document has no operation element, and the call then throws
		// NullPointerException, so updateTagInformation must already have run on this document.
		doc.getElementsByTagName("operation").item(0).appendChild(result);
	}

	/** The reply to a delete: success when a record was deleted. */
	public Document getDeleteResponseAsXML(int deletedRecords, Locale locale, Long technicianId) throws Exception
	{
		APIResourceBundle bnd = new APIResourceBundle(locale);
		Document doc = SecurityUtil.getDocumentBuilder().newDocument();
		// The version is the first APIVERSION value of the settings table, and the operation is
		// always named delete.
		updateTagInformation(doc, (String) getAPISettings().getFirstValue("APISettings", "APIVERSION"), "delete");
		// A count of zero or below is reported with code 3001, with the failed text used as both
		// message and status.
		if (deletedRecords > 0)
		{
			updateSuccessInformation(doc, bnd.getString("sdp.admin.common.deletedsuccessfully"), locale, technicianId);
		}
		else
		{
			updateSuccessInformation(doc, bnd.getString("sdp.common.failed"), locale, technicianId, "3001", bnd.getString("sdp.common.failed"));
		}
		return doc;
	}

	/**
	 * Appends {@code <tag>value</tag>} to the parent; a null or empty value is written as
	 * replaceNullAs. The data type, position and encoding flag are taken as the callers give them
	 * (none, at the end, plain text).
	 */
	public Element createValueNode(Document doc, Element parent, String tag, String value, String dataType, int position, Long technicianId, String replaceNullAs, boolean encoded)
	{
		Element node = doc.createElement(tag);
		// Empty and null are treated alike: for example, value "" with replaceNullAs "-" writes
		// <tag>-</tag>.
		node.appendChild(doc.createTextNode(value == null || value.isEmpty() ? replaceNullAs : value));
		parent.appendChild(node);
		return node;
	}

	public String getDocumentAsString(Document doc) throws SDPAPIException
	{
		try
		{
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// INDENT only adds line breaks and indentation to the output; the document itself is
			// unchanged.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		}
		catch (javax.xml.transform.TransformerException e)
		{
			// Any transformation failure is rethrown as an SDPAPIException that carries only the
			// message and code 3001.
			throw new SDPAPIException(e.getMessage(), 3001);
		}
	}
}
