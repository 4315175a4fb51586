/*
 * Stand-in for the maker's OAuth sign-in framework (com.zoho.authentication.oauth.AuthResponse):
 * the servlet at the providers' redirect URL. It checks the returned state against the session's,
 * exchanges the code for a token, reads the user details, finds the user through the product's
 * hooks (or adds him), and signs him in to the session.
 */
package com.zoho.authentication.oauth;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.mdh.MDHDB;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class AuthResponse extends HttpServlet
{
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			handleResponse(request, response);
		}
		catch (OAuthException e)
		{
			throw new ServletException(e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGet(request, response);
	}

	public void handleResponse(HttpServletRequest request, HttpServletResponse response) throws IOException, OAuthException
	{
		Map<String, Object> variables = OAuthUtil.getSessionVariables(request);
		String state = request.getParameter("state");
		if (state == null || !state.equals(variables.get("state")))
		{
			throw new OAuthException("Invalid state", 1);
		}
		request.getSession().removeAttribute(OAuthUtil.SESSION_STATE);
		if (request.getParameter("error") != null)
		{
			throw new OAuthException(request.getParameter("error"), 2);
		}
		String code = request.getParameter("code");
		if (code == null || code.isEmpty())
		{
			throw new OAuthException("Authorization code is null.", 6);
		}
		OAuthFeature feature = OAuthUtil.getFeatureFromCache((Long) variables.get("fid"));
		OAuthImpl impl = new OAuthImpl(feature.getPid());
		JSONObject details = impl.getUserDetails(impl.getToken(code, feature).getString("access_token"), feature);
		String value = feature.getUserProperty() == null ? null : details.optString(feature.getUserProperty(), null);
		if (value == null || value.isEmpty())
		{
			throw new OAuthException("Expected value about user not received", 3);
		}
		long userId;
		if (authenticate(value))
		{
			userId = getUserID(value);
		}
		else if (validateNewUser(details, value))
		{
			userId = addUserDO(details, feature);
		}
		else
		{
			throw new OAuthException("No user", 60);
		}
		List<Map<String, Object>> logins = MDHDB.query("SELECT NAME, DOMAINNAME FROM AaaLogin WHERE USER_ID = ?", userId);
		try
		{
			if (logins.isEmpty() || AuthUtil.signInVerified(request.getSession(), (String) logins.get(0).get("NAME"), (String) logins.get(0).get("DOMAINNAME")) == null)
			{
				throw new OAuthException("The account has no login", 61);
			}
		}
		catch (OAuthException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new OAuthException("Sign-in failed", e);
		}
		response.sendRedirect(request.getContextPath() + "/");
	}

	/** Whether the user property's value names an existing user (false lets a new user be added). */
	protected abstract boolean authenticate(String value) throws OAuthException;

	protected abstract long getUserID(String value) throws OAuthException;

	protected abstract boolean validateNewUser(JSONObject details, String key);

	protected abstract long addUserDO(JSONObject userInputJson, OAuthFeature feature) throws OAuthException;
}
