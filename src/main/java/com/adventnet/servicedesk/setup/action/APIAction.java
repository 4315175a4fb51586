/*
 * Serves the admin screens for API settings: it loads the stored settings row into the form for
 * display, saves posted settings and custom status-code texts, and deletes selected access-log
 * entries. The two write actions answer with plain text, "success" or "Failed : " plus the error
 * message, and return null so no page forward happens. Every other action value is used as the
 * forward name.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.APIForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class APIAction {

	private static Logger logger = Logger.getLogger(APIAction.class
			.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Set before any branch so the admin tab label is available to whichever page the action
		// forwards to.
		request
				.setAttribute(
						"tabName",
						ResourcesUtil.getInstance().getResourceBundle(request)
								.getString("sdp.header.admin"));
		String action = request.getParameter("action");
		APIForm apiForm = (APIForm)form;
		if ("apisettings".equals(action) || "apisettingsinclude".equals(action)) {
			DataObject dObj = SDPAPIXMLUtil.getInstance().getAPISettings();
			// The form is filled only when a settings row exists; otherwise it keeps its own
			// values and the page still renders.
			if (dObj.containsTable("APISettings")) {
				Row row = dObj.getFirstRow("APISettings");
				apiForm.setAllowAPI((Boolean) row.get("ISAPIENABLED"));
				apiForm.setLogAPI((Boolean) row.get("ENABLEAPILOGS"));
				apiForm
						.setAllowAPIRegistration((Boolean) row.get("ISNEWAPIREGENABLED"));
				apiForm.setFetchRecordSize((Integer) row.get("FETCH_SIZE"));
				apiForm.setFetchFieldSize((Integer) row
						.get("DEFAULT_RETURN_COLUMNS"));
				apiForm.setReplaceNullAs((String) row.get("REPLACENULLAS"));				
				apiForm.setDateFormat((String) row.get("COMPARE_DATE_FORMAT"));
			}
		} else if ("updateapisettings".equals(action)) {
			DataObject dObj = SDPAPIXMLUtil.getInstance().getAPISettings();
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			// When no settings row exists nothing is saved and the response body stays empty,
			// reporting neither success nor failure.
			if (dObj.containsTable("APISettings")) {
				try {
					Row row = dObj.getFirstRow("APISettings");
					row.set("ISAPIENABLED", apiForm.isAllowAPI());
					row.set("ENABLEAPILOGS", apiForm.isLogAPI());
					row.set("ISNEWAPIREGENABLED", apiForm
							.isAllowAPIRegistration());
					row
							.set("FETCH_SIZE", apiForm
									.getFetchRecordSize());
					row.set("DEFAULT_RETURN_COLUMNS", apiForm
							.getFetchFieldSize());
					row.set("REPLACENULLAS", apiForm.getReplaceNullAs());
					row.set("COMPARE_DATE_FORMAT", apiForm.getDateFormat());
					dObj.updateRow(row);
					// The settings update runs before the status-code texts are handled, so a
					// failure in that later step is reported as Failed after the settings have
					// already been written.
					ResourcesUtil.getInstance().update(dObj);
					// update the customized status code descriptions, if any were posted
					HashMap<String, String> modifiedErrorMsg = new LinkedHashMap<String, String>();
					String paramName = "MODIFIED_CUSTOM_";
					String param = null;
					for (final Enumeration paramNames = request
							.getParameterNames(); paramNames.hasMoreElements();) {
						param = (String) paramNames.nextElement();
						// The code is the text after the prefix, so a parameter
						// MODIFIED_CUSTOM_4001 maps code 4001 to its posted text; the map's keys
						// become the IN list for the lookup below.
						if (param.indexOf(paramName) >= 0) {
							modifiedErrorMsg.put(param
									.split(paramName)[1], request
									.getParameter(param));
						}
					}
					if (modifiedErrorMsg.size() > 0) {
						dObj = DataAccessUtil.getInstance().get(
									"APIStatusCodes",
									new Criteria(Column
											.getColumn("APIStatusCodes",
													"CODE"), modifiedErrorMsg
											.keySet().toArray(),
											QueryConstants.IN));
						if (dObj.containsTable("APIStatusCodes")) {
							for (final Iterator it = dObj
									.getRows("APIStatusCodes"); it.hasNext();) {
								// Each matching row reads its text again from the request by
								// rebuilding the parameter name from its CODE; codes that were
								// posted but have no row are ignored.
								row = (Row) it.next();
								row
										.set("DESCRIPTION", request
												.getParameter(paramName
														+ row
																.get("CODE")));
								dObj.updateRow(row);
							}
							ResourcesUtil.getInstance().update(dObj);
						}
					}
					out.print("success");
				} catch (Exception ex) {
					ex.printStackTrace();
					out.println("Failed : " + ex.getMessage());
				}
			}
			out.close();
			return null;
		} else if ("deleteaccesslogs".equals(action)) {
			String[] logIds = request.getParameterValues("logIds");
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			try {
				// Removes every ErrorLog row whose ERRORLOGID is among the posted logIds in one
				// criteria-based delete.
				ResourcesUtil.getInstance().delete(
						new Criteria(Column.getColumn(
								"ErrorLog", "ERRORLOGID"),
								logIds, QueryConstants.IN));
				out.print("success");
			} catch (Exception ex) {
				ex.printStackTrace();
				out.println("Failed : " + ex.getMessage());
			}
			out.close();
			return null;
		}
		// Action values not handled above, including apisettings and apisettingsinclude, are used
		// directly as the forward name.
		return mapping.findForward(action);
	}
}
