/*
 * Stand-in for the maker's filtered request (com.adventnet.iam.security.SecurityRequestWrapper):
 * every request passing the SecurityFilter is wrapped in it; getFilteredStreamContent gives the
 * request body as text (read once, UTF-8 unless the request names its encoding); isUserInRole
 * answers from the roles of the user signed in on the request's session; getRequestDispatcher
 * folds the empty segments of a path ("//jsp//AuthError.jsp" is "/jsp/AuthError.jsp").
 */
package com.adventnet.iam.security;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class SecurityRequestWrapper extends HttpServletRequestWrapper
{
	private String body;

	public SecurityRequestWrapper(HttpServletRequest request)
	{
		super(request);
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path)
	{
		return super.getRequestDispatcher(path == null ? null : path.replaceAll("/{2,}", "/"));
	}

	public synchronized String getFilteredStreamContent() throws IOException
	{
		if (body == null)
		{
			String enc = getCharacterEncoding();
			Charset cs = enc == null ? StandardCharsets.UTF_8 : Charset.forName(enc);
			body = new String(getInputStream().readAllBytes(), cs);
		}
		return body;
	}

	@Override
	public boolean isUserInRole(String role)
	{
		HttpSession session = getSession(false);
		Object credential = session == null ? null : session.getAttribute(AuthUtil.SESSION_CREDENTIAL);
		return credential instanceof Credential && ((Credential) credential).getRoles().contains(role);
	}
}
