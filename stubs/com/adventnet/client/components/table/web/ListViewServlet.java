/*
 * Stand-in for the maker's WebClient list-view rendering: serves the list view named by the path
 * (/listview/<view name>) as an HTML table. A view of the view file list-views.xml either has a
 * controller (TableRetrieverAction) whose SelectQuery is run and whose columns go through their
 * transformers (DefaultTransformer), or a pre-processor (FlexiPreprocess) that changes the view's
 * own query and renders its cells. A controller's view leaves out the columns whose condition its
 * view state does not meet. Request parameters fromIndex and toIndex (1-based) choose the
 * rows shown; export=csv gives a pre-processor view's export instead, and fetchData=<data>
 * (with column=<column>) the filter data that the pre-processor gives for a column of the view.
 * A column search (cSearch=true) keeps a pre-processor view's rows whose column FC (a column's
 * alias, or Table.COLUMN of a table of the query) compares by FO (a comparator code) with FV.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewModel;
import com.adventnet.client.view.web.ViewModel.ViewColumn;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.calvodex.flexilistview.util.FlexColumn;
import com.calvodex.flexilistview.util.FlexiPreprocess;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListViewServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(ListViewServlet.class.getName());

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// A page that includes the list (jsp:include of /listview/<view>) names the view in the include path.
		String path = request.getAttribute("javax.servlet.include.path_info") != null ? (String) request.getAttribute("javax.servlet.include.path_info") : request.getPathInfo();
		String viewName = path == null ? "" : path.substring(1);
		ViewModel model = ViewModel.getViewModel(viewName);
		if (model == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "There is no list view " + viewName);
			return;
		}
		try
		{
			ViewContext viewCtx = ViewContext.getViewContext(viewName, viewName, request);
			StringBuilder html;
			if (model.getPreProcessorClassName() != null)
			{
				html = renderFlexiView(model, viewCtx, response);
			}
			else
			{
				html = renderTableView(model, viewCtx, response);
			}
			if (html != null && !response.isCommitted())
			{
				response.setContentType("text/html;charset=UTF-8");
				response.getWriter().write(html.toString());
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "The list view " + viewName + " failed", e);
			if (!response.isCommitted())
			{
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The list view " + viewName + " failed");
			}
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		doGet(request, response);
	}

	private static Object newInstance(String className) throws Exception
	{
		return Class.forName(className, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
	}

	/** The rows asked for by fromIndex/toIndex; null when the request asks for none. */
	private static Range requestedRange(HttpServletRequest request)
	{
		String from = request.getParameter("fromIndex");
		if (from == null || from.isEmpty())
		{
			return null;
		}
		int start = Integer.parseInt(from);
		String to = request.getParameter("toIndex");
		return new Range(start, to == null || to.isEmpty() ? 0 : Integer.parseInt(to) - start + 1);
	}

	private static StringBuilder startPage(String title, String viewName)
	{
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>");
		sb.append(TableUtil.escapeHTML(title)).append("</title></head><body>\n<table class=\"listview\" id=\"").append(TableUtil.escapeHTML(viewName)).append("\">\n<thead><tr>");
		return sb;
	}

	private StringBuilder renderTableView(ViewModel model, ViewContext viewCtx, HttpServletResponse response) throws Exception
	{
		String className = model.getControllerClassName();
		TableRetrieverAction controller = className == null ? new TableRetrieverAction() : (TableRetrieverAction) newInstance(className);
		HttpServletRequest request = viewCtx.getRequest();
		controller.processPreRendering(viewCtx, request, response, request.getRequestURI());
		if (response.isCommitted())
		{
			return null;
		}
		SelectQuery query = controller.fetchAndCacheSelectQuery(viewCtx);
		controller.setCriteria(query, viewCtx);
		Range range = requestedRange(request);
		if (range != null)
		{
			query.setRange(range);
		}
		CVTableModelImpl data = (CVTableModelImpl) new CustomViewManager().getData(new CustomViewRequest(query)).getModel();
		int rows = data.getRowCount();
		List<String> headers = new ArrayList<String>();
		List<String[]> cells = new ArrayList<String[]>();
		List<ViewColumn> columns = model.getColumns();
		if (columns.isEmpty())
		{
			// A view that lists no columns shows every column of its query.
			columns = new ArrayList<ViewColumn>();
			for (Column c : data.getColumns())
			{
				columns.add(new ViewColumn(model.getViewName(), columns.size(), c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName()));
			}
		}
		for (ViewColumn column : columns)
		{
			if (!column.isShown(viewCtx))
			{
				continue;
			}
			String transformerName = column.transformer != null ? column.transformer : model.getTransformerClassName();
			DefaultTransformer transformer = transformerName == null ? new DefaultTransformer() : (DefaultTransformer) newInstance(transformerName);
			DefaultTransformerContext ctx = new DefaultTransformerContext(viewCtx, column, data);
			ctx.setRowIndex(rows > 0 ? 0 : -1);
			if (!Boolean.TRUE.equals(column.configRow.get("ISVISIBLE")) || !transformer.checkIfColumnRendererable(ctx))
			{
				continue;
			}
			ctx.setRowIndex(-1);
			transformer.renderHeader(ctx);
			headers.add(cellHtml("th", ctx.getRenderedAttributes()));
			transformer.initCellRendering(ctx);
			String[] columnCells = new String[rows];
			for (int i = 0; i < rows; i++)
			{
				ctx.setRowIndex(i);
				transformer.renderCell(ctx);
				columnCells[i] = cellHtml("td", ctx.getRenderedAttributes());
			}
			cells.add(columnCells);
		}
		StringBuilder sb = startPage(controller.getTitle(viewCtx), model.getViewName());
		headers.forEach(sb::append);
		sb.append("</tr></thead>\n<tbody>\n");
		for (int i = 0; i < rows; i++)
		{
			sb.append("<tr>");
			for (String[] columnCells : cells)
			{
				sb.append(columnCells[i]);
			}
			sb.append("</tr>\n");
		}
		sb.append("</tbody></table>\n<div class=\"navigation\" data-from=\"").append(data.getStartIndex()).append("\" data-to=\"").append(data.getEndIndex())
				.append("\" data-total=\"").append(data.getTotalRecordsCount()).append("\"></div>\n</body></html>\n");
		return sb;
	}

	/** VALUE (or TRIMMED_VALUE, titled with ACTUAL_VALUE) as HTML, in a link unless NOLINK, with CSSCLASS. */
	private static String cellHtml(String tag, HashMap attrs)
	{
		StringBuilder sb = new StringBuilder("<").append(tag);
		if (attrs.get("CSSCLASS") != null)
		{
			sb.append(" class=\"").append(TableUtil.escapeHTML(attrs.get("CSSCLASS").toString())).append('"');
		}
		sb.append('>');
		Object value = attrs.get("TRIMMED_VALUE") != null ? attrs.get("TRIMMED_VALUE") : attrs.get("VALUE");
		String text = value == null ? "" : value.toString();
		Object link = attrs.get("LINK") != null ? attrs.get("LINK") : attrs.get("ACTION_LINK");
		if (attrs.get("TRIMMED_VALUE") != null && attrs.get("ACTUAL_VALUE") != null)
		{
			text = "<span title=\"" + TableUtil.escapeHTML(attrs.get("ACTUAL_VALUE").toString()) + "\">" + text + "</span>";
		}
		if (link != null && attrs.get("NOLINK") == null)
		{
			Object linkAttr = attrs.get("LINK_ATTR");
			text = "<a href=\"" + TableUtil.escapeHTML(link.toString()) + "\"" + (linkAttr == null ? "" : " " + linkAttr) + ">" + text + "</a>";
		}
		return sb.append(text).append("</").append(tag).append('>').toString();
	}

	private StringBuilder renderFlexiView(ViewModel model, ViewContext viewCtx, HttpServletResponse response) throws Exception
	{
		HttpServletRequest request = viewCtx.getRequest();
		FlexiPreprocess pre = (FlexiPreprocess) newInstance(model.getPreProcessorClassName());
		pre.initialize(request, model.getViewName());
		if (request.getParameter("fetchData") != null)
		{
			return renderFetchData(pre, model.getViewName(), request.getParameter("fetchData"), request.getParameter("column"));
		}
		String pk = (String) model.getViewConfiguration().getFirstValue("ServiceDeskTableView", "COLUMNALIAS");
		ArrayList<FlexColumn> columns = new ArrayList<FlexColumn>();
		List<FlexColumn> shown = new ArrayList<FlexColumn>();
		for (ViewColumn c : model.getColumns())
		{
			String type = c.table == null ? "custom" : (String) c.configRow.get("DATATYPE");
			FlexColumn column = new FlexColumn(c.name, (String) c.configRow.get("DISPLAYNAME"), type == null ? "char" : type, c.table, c.alias, c.alias.equals(pk));
			columns.add(column);
			if (!column.ispkcolumn && Boolean.TRUE.equals(c.configRow.get("ISVISIBLE")))
			{
				shown.add(column);
			}
		}
		SelectQuery query = model.getCustomViewQuery();
		addColumnSearch(query, model, request);
		Range range = requestedRange(request);
		if (range != null)
		{
			query.setRange(range);
		}
		query = pre.getModifiedSQL(query);
		if ("csv".equals(request.getParameter("export")))
		{
			writeExport(pre.getExportSQLString(query, columns), response);
			return null;
		}
		Credential credential = AuthUtil.getUserCredential();
		Long userId = credential == null ? null : credential.getUserId();
		StringBuilder sb = startPage(model.getViewName(), model.getViewName());
		for (FlexColumn c : shown)
		{
			sb.append("<th>").append(TableUtil.escapeHTML(c.display)).append("</th>");
		}
		sb.append("</tr></thead>\n<tbody>\n");
		try (Connection conn = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn))
		{
			while (ds.next())
			{
				sb.append("<tr>");
				for (FlexColumn c : shown)
				{
					Object value = "custom".equals(c.type) ? null : ds.getValue(c.alias);
					sb.append("<td>").append(pre.renderCellValue(c, model.getViewName(), userId, value, ds)).append("</td>");
				}
				sb.append("</tr>\n");
			}
		}
		return sb.append("</tbody></table>\n</body></html>\n");
	}

	/** The column search of the request (cSearch=true, FC, FO, FV) as criteria of the query; like (2) and not like (3) match the value anywhere. */
	private static void addColumnSearch(SelectQuery query, ViewModel model, HttpServletRequest request)
	{
		String name = request.getParameter("FC");
		String value = request.getParameter("FV");
		if (!"true".equals(request.getParameter("cSearch")) || name == null || value == null)
		{
			return;
		}
		Column column = null;
		for (ViewColumn c : model.getColumns())
		{
			if (c.table != null && name.equalsIgnoreCase(c.alias))
			{
				column = Column.getColumn(c.table, c.name);
			}
		}
		for (Table t : query.getTableList())
		{
			String alias = t.getTableAlias() == null ? t.getTableName() : t.getTableAlias();
			if (column == null && name.toLowerCase().startsWith(alias.toLowerCase() + "."))
			{
				column = Column.getColumn(alias, name.substring(alias.length() + 1).toUpperCase());
			}
		}
		if (column == null)
		{
			LOGGER.log(Level.WARNING, "No column {0} in the view {1}", new Object[] {name, model.getViewName()});
			return;
		}
		int comparator = request.getParameter("FO") == null ? QueryConstants.LIKE : Integer.parseInt(request.getParameter("FO"));
		Criteria search = new Criteria(column, comparator == QueryConstants.LIKE || comparator == QueryConstants.NOT_LIKE ? "*" + value + "*" : value, comparator, false);
		query.setCriteria(query.getCriteria() == null ? search : query.getCriteria().and(search));
	}

	/** The rows of the filter data of a column, one table column per selected column. */
	private static StringBuilder renderFetchData(FlexiPreprocess pre, String viewName, String data, String column) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(data));
		if (column != null)
		{
			query.addSelectColumn(Column.getColumn(data, column));
		}
		query = pre.updateFetchDataSQL(null, data, column, query);
		StringBuilder sb = startPage(viewName + " " + data, data);
		try (Connection conn = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn))
		{
			int n = ds.getColumnCount();
			for (int i = 1; i <= n; i++)
			{
				sb.append("<th>").append(TableUtil.escapeHTML(ds.getColumnName(i))).append("</th>");
			}
			sb.append("</tr></thead>\n<tbody>\n");
			while (ds.next())
			{
				sb.append("<tr>");
				for (int i = 1; i <= n; i++)
				{
					Object value = ds.getValue(i);
					sb.append("<td>").append(value == null ? "" : TableUtil.escapeHTML(String.valueOf(value))).append("</td>");
				}
				sb.append("</tr>\n");
			}
		}
		return sb.append("</tbody></table>\n</body></html>\n");
	}

	/** The export's rows as CSV, headed by the column labels. */
	private static void writeExport(String sql, HttpServletResponse response) throws Exception
	{
		response.setContentType("text/csv;charset=UTF-8");
		PrintWriter out = response.getWriter();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			int n = rs.getMetaData().getColumnCount();
			for (int i = 1; i <= n; i++)
			{
				out.print((i > 1 ? "," : "") + csv(rs.getMetaData().getColumnLabel(i)));
			}
			out.print("\r\n");
			while (rs.next())
			{
				for (int i = 1; i <= n; i++)
				{
					out.print((i > 1 ? "," : "") + csv(rs.getString(i)));
				}
				out.print("\r\n");
			}
		}
	}

	private static String csv(String s)
	{
		return s == null ? "" : "\"" + s.replace("\"", "\"\"") + "\"";
	}
}
