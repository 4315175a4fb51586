/*
 * Handles the currency configuration admin request. The "fetchCurrencySymbol" operation returns
 * one currency's symbol as plain text, and every other request is forwarded to the currency list
 * page with the currency configuration task selected.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CurrencyConfigAction {
	private static Logger logger = Logger.getLogger(CurrencyConfigAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "CurrencyConfigAction.execute() called ...");
		CurrencyUtil cUtil = new CurrencyUtil();
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String forwardTo = "CurrencyListPage";
		String operation = request.getParameter("operation");
		String currencySymbol = null;
		if ("fetchCurrencySymbol".equals(operation)) {
			// Long.valueOf throws NumberFormatException for a missing or non-numeric currencyId,
			// and execute lets that exception propagate. The symbol is printed as returned, so a
			// null symbol prints as "null".
			currencySymbol = cUtil.getSymbolForCurrency(Long.valueOf(request.getParameter("currencyId")));
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(currencySymbol);
			out.close();
			return null;
		}
		// A new forward is built from the mapped path rather than changing the mapped forward. For
		// example, a mapped path "/list.do" becomes "/list.do?task=currencyConfig".
		ActionForward af = mapping.findForward(forwardTo);
		String str=af.getPath();
		str += "?task=currencyConfig";
		return new ActionForward(str);

	}

}
