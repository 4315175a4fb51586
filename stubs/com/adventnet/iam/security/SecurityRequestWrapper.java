/*
 * Stand-in for the maker's filtered request (com.adventnet.iam.security.SecurityRequestWrapper):
 * every request passing the SecurityFilter is wrapped in it; getFilteredStreamContent gives the
 * request body as text (read once, UTF-8 unless the request names its encoding).
 */
package com.adventnet.iam.security;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper
{
	private String body;

	public SecurityRequestWrapper(HttpServletRequest request)
	{
		super(request);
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
}
