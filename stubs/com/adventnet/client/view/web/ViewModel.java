/*
 * Stand-in for the maker's WebClient view model (the object behind ViewContext.getModel()): the
 * configuration of one list view as the view file list-views.xml (class path) names it: its
 * controller, transformer, pre-processor, own query (the "custom view") and columns.
 */
package com.adventnet.client.view.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ViewModel
{
	public static final String VIEW_FILE = "list-views.xml";

	/** One column of a view, with its ACColumnConfiguration row. */
	public static final class ViewColumn
	{
		public final String alias;
		/** Table and column of the view's own query; null for a column the controller's query supplies or none does. */
		public final String table;
		public final String name;
		public final String transformer;
		/** Renderer properties (TYPE, COLNAME, ...); null when the column has none. */
		public final HashMap<String, String> rendererProps;
		/** The view state that the column is shown in: "name=value", or "name!=value"; null: always. */
		public final String condition;
		public final Row configRow;

		ViewColumn(String viewName, int index, Element e)
		{
			this(viewName, index, e.getAttribute("alias"), attr(e, "table"), attr(e, "name"), attr(e, "display"), attr(e, "transformer"), attr(e, "action"), attr(e, "type"),
					!"false".equals(e.getAttribute("visible")), !"false".equals(e.getAttribute("headervisible")), props(e), attr(e, "if"));
		}

		/** A column shown under its own alias, as the view file would give it without attributes. */
		public ViewColumn(String viewName, int index, String alias)
		{
			this(viewName, index, alias, null, null, null, null, null, null, true, true, null, null);
		}

		private ViewColumn(String viewName, int index, String alias, String table, String name, String display, String transformer, String action, String type, boolean visible, boolean headerVisible, HashMap<String, String> rendererProps, String condition)
		{
			this.alias = alias;
			this.table = table;
			this.name = name == null ? alias : name;
			this.transformer = transformer;
			this.rendererProps = rendererProps;
			this.condition = condition;
			// The positions are the ones the transformers read: 3 the alias, 4 the display name, 8 the action.
			Map<String, Object> v = new LinkedHashMap<String, Object>();
			v.put("VIEWNAME", viewName);
			v.put("COLUMNINDEX", Integer.valueOf(index));
			v.put("COLUMNALIAS", alias);
			v.put("DISPLAYNAME", display == null ? alias : display);
			v.put("ISVISIBLE", Boolean.valueOf(visible));
			v.put("ISHEADERVISIBLE", Boolean.valueOf(headerVisible));
			v.put("TRANSFORMER", transformer);
			v.put("ACTIONNAME", action);
			v.put("DATATYPE", type);
			configRow = Row.fromDatabase("ACColumnConfiguration", "ACColumnConfiguration", v);
		}

		private static HashMap<String, String> props(Element e)
		{
			NodeList props = e.getElementsByTagName("prop");
			HashMap<String, String> p = null;
			for (int i = 0; i < props.getLength(); i++)
			{
				p = p == null ? new HashMap<String, String>() : p;
				Element prop = (Element) props.item(i);
				p.put(prop.getAttribute("name"), prop.getAttribute("value"));
			}
			return p;
		}

		/** Whether the view's state parameters, as its controller left them, meet the column's condition. */
		public boolean isShown(ViewContext viewCtx)
		{
			if (condition == null)
			{
				return true;
			}
			String[] state = condition.split("!?=", 2);
			Object value = viewCtx.getStateParameter(state[0]);
			return condition.contains("!=") != state[1].equals(value == null ? null : value.toString());
		}

		public DataObject getColumnConfiguration()
		{
			WritableDataObject dobj = new WritableDataObject();
			dobj.addStoredRow(configRow);
			return dobj;
		}
	}

	private static Map<String, Element> menuItems;
	private static Map<String, ViewModel> views;

	private final String viewName;
	private final String controller;
	private final String transformer;
	private final String preProcessor;
	private final Element query;
	private final List<ViewColumn> columns = new ArrayList<ViewColumn>();
	private final WritableDataObject viewConfiguration = new WritableDataObject();

	private ViewModel(Element e)
	{
		viewName = e.getAttribute("name");
		controller = attr(e, "controller");
		transformer = attr(e, "transformer");
		preProcessor = attr(e, "preprocessor");
		NodeList q = e.getElementsByTagName("query");
		query = q.getLength() == 0 ? null : (Element) q.item(0);
		NodeList cols = e.getElementsByTagName("column");
		for (int i = 0; i < cols.getLength(); i++)
		{
			columns.add(new ViewColumn(viewName, i, (Element) cols.item(i)));
		}
		Map<String, Object> v = new LinkedHashMap<String, Object>();
		v.put("NAME", viewName);
		v.put("CVNAME", query == null ? null : viewName);
		viewConfiguration.addStoredRow(Row.fromDatabase("ACTableViewConfig", "ACTableViewConfig", v));
		v = new LinkedHashMap<String, Object>();
		v.put("NAME", viewName);
		v.put("COLUMNALIAS", attr(e, "pk"));
		viewConfiguration.addStoredRow(Row.fromDatabase("ServiceDeskTableView", "ServiceDeskTableView", v));
	}

	private static String attr(Element e, String name)
	{
		String v = e.getAttribute(name);
		return v.isEmpty() ? null : v;
	}

	private static synchronized void load()
	{
		if (views != null)
		{
			return;
		}
		try (InputStream in = ViewModel.class.getClassLoader().getResourceAsStream(VIEW_FILE))
		{
			if (in == null)
			{
				throw new IllegalStateException(VIEW_FILE + " is not on the class path");
			}
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
			Map<String, Element> items = new HashMap<String, Element>();
			NodeList list = root.getElementsByTagName("menu-item");
			for (int i = 0; i < list.getLength(); i++)
			{
				Element e = (Element) list.item(i);
				items.put(e.getAttribute("name"), e);
			}
			Map<String, ViewModel> v = new HashMap<String, ViewModel>();
			list = root.getElementsByTagName("view");
			for (int i = 0; i < list.getLength(); i++)
			{
				ViewModel m = new ViewModel((Element) list.item(i));
				v.put(m.viewName, m);
			}
			menuItems = items;
			views = v;
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("The view file " + VIEW_FILE + " cannot be read", e);
		}
	}

	/** The view of that name in the view file, or null. */
	public static ViewModel getViewModel(String viewName)
	{
		load();
		return viewName == null ? null : views.get(viewName);
	}

	/** The menu item (an action link with its parameters) of that name in the view file, or null. */
	public static Element getMenuItem(String name)
	{
		load();
		return menuItems.get(name);
	}

	public String getViewName()
	{
		return viewName;
	}

	/** Rows ACTableViewConfig (NAME, CVNAME) and ServiceDeskTableView (NAME, COLUMNALIAS of the key column). */
	public DataObject getViewConfiguration()
	{
		return viewConfiguration;
	}

	public String getControllerClassName()
	{
		return controller;
	}

	public String getTransformerClassName()
	{
		return transformer;
	}

	public String getPreProcessorClassName()
	{
		return preProcessor;
	}

	public List<ViewColumn> getColumns()
	{
		return Collections.unmodifiableList(columns);
	}

	/**
	 * The view's own query: its base table and joins, and the columns that name a table; null when
	 * the view has none (its controller builds the query).
	 */
	public SelectQuery getCustomViewQuery()
	{
		if (query == null)
		{
			return null;
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable(query.getAttribute("table")));
		NodeList joins = query.getElementsByTagName("join");
		for (int i = 0; i < joins.getLength(); i++)
		{
			Element j = (Element) joins.item(i);
			String refAlias = j.hasAttribute("refalias") ? j.getAttribute("refalias") : j.getAttribute("reftable");
			sq.addJoin(new Join(j.getAttribute("table"), j.getAttribute("reftable"), new String[] { j.getAttribute("column") }, new String[] { j.getAttribute("refcolumn") }, j.getAttribute("table"), refAlias, "inner".equals(j.getAttribute("type")) ? Join.INNER_JOIN : Join.LEFT_JOIN));
		}
		for (ViewColumn c : columns)
		{
			if (c.table != null)
			{
				sq.addSelectColumn(Column.getColumn(c.table, c.name, c.alias));
			}
		}
		return sq;
	}
}
