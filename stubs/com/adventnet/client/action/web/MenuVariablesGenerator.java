/*
 * Stand-in for the maker's WebClient menu API (com.adventnet.client.action.web.MenuVariablesGenerator):
 * the data of a menu item (an action link) named in the view file list-views.xml.
 */
package com.adventnet.client.action.web;

import com.adventnet.client.view.web.ViewModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.util.LinkedHashMap;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MenuVariablesGenerator
{
	private MenuVariablesGenerator()
	{
	}

	/**
	 * A WebMenuItem row (NAME, ACTIONLINK, TARGET) and one ACParams row (NAME, VALUE: the query
	 * column whose value the parameter takes) per parameter of the link.
	 */
	public static DataObject getCompleteMenuItemData(String menuItemName) throws Exception
	{
		Element item = ViewModel.getMenuItem(menuItemName);
		if (item == null)
		{
			throw new IllegalArgumentException("No menu item " + menuItemName + " in " + ViewModel.VIEW_FILE);
		}
		WritableDataObject dobj = new WritableDataObject();
		Map<String, Object> v = new LinkedHashMap<String, Object>();
		v.put("NAME", menuItemName);
		v.put("ACTIONLINK", item.getAttribute("link"));
		v.put("TARGET", item.getAttribute("target").isEmpty() ? null : item.getAttribute("target"));
		dobj.addStoredRow(Row.fromDatabase("WebMenuItem", "WebMenuItem", v));
		NodeList params = item.getElementsByTagName("param");
		for (int i = 0; i < params.getLength(); i++)
		{
			Element p = (Element) params.item(i);
			v = new LinkedHashMap<String, Object>();
			v.put("NAME", p.getAttribute("name"));
			v.put("VALUE", p.getAttribute("value"));
			dobj.addStoredRow(Row.fromDatabase("ACParams", "ACParams", v));
		}
		return dobj;
	}
}
