/*
 * Answers small AJAX lookups for the login and domain screens, choosing the work from the action
 * parameter and writing a single text or XML value back. Domain searches run only when search is
 * non-blank. The AD flag, the mobile-app preference and the login-details lookup are reached only
 * when search is blank or absent. Each branch sets its own content type and attachment header,
 * then the shared writer at the end prints whatever value was produced.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.servicedesk.servlet.util.AjaxUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AJaxDomainServlet  extends HttpServlet
{
	private static Logger logger = Logger.getLogger(AJaxDomainServlet.class.getName());

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	{
		logger.log(Level.INFO, " AJaxDomainServlet's doPost called ... ");
		// POST is handled exactly like GET, so both verbs accept the same parameters.
		this.doGet(request, response);
	}
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			String action = request.getParameter("action");
			String search = request.getParameter("search");
			String value = null;
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			// A search made only of spaces counts as absent, so the request falls through to the
			// action checks in the else-if chain.
			if(search != null && !search.trim().equals(""))
			{
				if(action != null && action.trim().equals("searchDomain"))
				{
					logger.log(Level.FINE,"AjaxDomainServlet >> Domain Search");
					response.setContentType("text/xml");
					response.setHeader("Content-disposition","attachment; filename=domain_and_login_name.xml");
					value = AjaxUtil.getInstance().searchDomain(search);
				}
				else if(action != null && action.trim().equals("searchLocalAuthDomain"))
				{
					logger.log(Level.FINE,"AjaxDomainServlet >> searchLocalAuthDomain");
					response.setContentType("text/xml");
					response.setHeader("Content-disposition","attachment; filename=search_local_auth_domain.xml");
					value = AjaxUtil.getInstance().searchLocalAuthDomain(search);
					if(value!=null) {
						// This restores the literal '|' characters that the HTML encoder turned
						// into &#x7c;, so they reach the client unencoded.
						value = XSSEncoder.getInstance().encodeHTML(value).replaceAll("&#x7c;", "|");
					}
				}
			}
			else if(action != null && action.trim().equals("isADEnabled"))
			{
				logger.log(Level.FINE, "AjaxDomainServlet >> is Ad Authentication Enabled");
				response.setContentType("text/xml");
				response.setHeader("Content-disposition","attachment; filename=ad_authentication_enabled.xml");
				response.setCharacterEncoding("UTF-8");
				// String concatenation turns the boolean into the text true or false for the
				// client.
				value = ""+SDPAPIUtil.getInstance().isADAuthenticationEnabled();
			}
			else if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_MOBILE_APP_REDIRECTION_ENABLED && action != null && action.trim().equals("saveOpenInMobileAppPreference"))
   			{
				// This branch only stores a session preference, so value stays null, as it also
				// does when no action matches.
				saveOpenInMobileAppPreference(request);
   			}
			else if (action != null && "hideLoginDetails".equals(action.trim())) {
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				value = ServiceDeskUtil.getInstance().hideLoginDetails();
			}

			// When value is null, PrintWriter.print writes the four characters null.
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
		}
		catch (Exception e)
		{
			// Failures are only logged here and no error status is set, including the exception
			// thrown when fromPage is missing. The client gets whatever was already written.
			logger.log(Level.SEVERE,"Exception occurred while calling doget method",e);
		}
	}

	/** The page (fromPage) whose open-in-mobile-app prompt was declined no longer offers it in this session. */
	void saveOpenInMobileAppPreference(HttpServletRequest request)
	{
    			// fromPage must be present; any value other than the two page names leaves the
    			// session unchanged.
    			if (request.getParameter("fromPage").equals("LoginPage")) 
            	{
                    request.getSession().setAttribute("openInMobileAppLoginPage", "no");
            	}
            	else if (request.getParameter("fromPage").equals("ReqHeaderPage")) 
            	{
                    request.getSession().setAttribute("openInMobileAppReqHeaderPage", "no");
            	}
	}
}
